package com.solravio;

/**
 * Decides when to stop listening: once the hang time has passed since the
 * last loud level, or NO_SPEECH_MS after the start if nothing loud came at
 * all. A level counts as loud above MIN_SPEECH and above three times a
 * running noise floor.
 */
public final class VoxStop {
    /** Lowest level that counts as speech. */
    public static final int MIN_SPEECH = 1500;

    private final long startMs;
    private final long hangMs;
    private double floor = -1;
    private boolean spoke;
    private long lastLoudMs;

    public VoxStop(long hangMs, long nowMs) {
        this.hangMs = hangMs;
        startMs = nowMs;
        lastLoudMs = nowMs;
    }

    /**
     * @return true once the hang has elapsed since the last loud level,
     *         or NO_SPEECH_MS has elapsed since the start if speech never
     *         came at all.
     */
    public boolean level(int peak, long nowMs) {
        if (floor < 0) floor = peak;
        // Floor drops fast and rises slowly, so a burst of sound barely
        // raises it.
        floor += (peak - floor) * (peak < floor ? 0.3 : 0.002);
        if (peak > Math.max(MIN_SPEECH, floor * 3)) {
            spoke = true;
            lastLoudMs = nowMs;
        }
        return spoke ? nowMs - lastLoudMs >= hangMs : nowMs - startMs >= NO_SPEECH_MS;
    }

    /** How long to wait before deciding nobody spoke. */
    public static final long NO_SPEECH_MS = 6000;

    public boolean spoke() {
        return spoke;
    }
}
