/*
 * Decides, buffer by buffer, whether 8000 Hz mono PCM should be played. configure() picks the
 * CTCSS tone path or the noise path and resets both detectors. onRetune(), awaitRxStart() and
 * rxStarted() set time limits during which process() returns false; the first buffer after those
 * limits resets the detectors once. After that, the chosen detector's verdict opens the gate, and
 * the gate closes only after detection has been absent for longer than the hang time.
 */
package com.zalbemex.radio.dsp;

/**
 * Soft squelch on a 16-bit mono PCM stream: decides whether audio is
 * passed on. With a detect tone configured it opens on CTCSS presence
 * ({@link CtcssDetector}); otherwise it uses the noise squelch
 * ({@link NoiseSquelchDetector}) at the configured level. Closing waits
 * for a hang time so brief dropouts don't chatter, and audio right after
 * a retune or re-arm is ignored.
 */
public final class SoftSquelch {

    private volatile boolean enabled = false;
    private volatile int level = 5;        // 1..9 noise squelch level; higher needs a quieter high band to open
    private volatile double toneHz = -1;
    // Adjacent tones used by the tone detector's adjacent-ratio check.
    private volatile double adjLow = -1, adjHigh = -1;
    /** Switch for the tone path: when false, configure() never selects tone detection. */
    public volatile boolean toneDetect = true;

    /**
     * Both detectors assume an 8000 Hz sample rate, so input at another rate would shift every
     * tone they measure.
     */
    private final CtcssDetector tone = new CtcssDetector(8000);
    private final NoiseSquelchDetector noise = new NoiseSquelchDetector(8000);
    private volatile long hangMs = 350;   // close delay after detection drops
    private volatile long blackoutUntil = 0;   // ms; audio before this is ignored
    private volatile long rxStartDeadline = 0; // ms; audio before this is ignored until rxStarted() lifts it
    private boolean blackoutPending;           // detectors are reset once the blackout ends

    private boolean open = false;
    private long lastOpenMs = 0;

    /** Blackout after a frequency retune. */
    public static final long BLACKOUT_MS = 800;
    /** Max wait for audio to start after a retune or re-arm. */
    public static final long RX_START_CAP_MS = 2500;
    /** Quiet time kept after audio starts. */
    public static final long POST_RX_START_MS = 250;

    public void setNoiseTable(double[] openThreshByLevel, double closeCap) {
        noise.setTable(openThreshByLevel, closeCap);
    }

    public void setNoiseBand(double[] hzBands) { noise.setBand(hzBands); }

    /** Set the hang time in milliseconds; values <= 0 restore the default. */
    public void setHangMs(long ms) { hangMs = (ms <= 0) ? 350 : ms; }
    public long hangMs() { return hangMs; }

    /** Configure the soft squelch.
     *
     *  @param enabled         squelch on?
     *  @param level           noise squelch level, clamped to 1..9
     *  @param toneMode        tone mode; 1 = detect the CTCSS tone
     *  @param detectToneIndex CTCSS table index of the tone to detect */
    public void configure(boolean enabled, int level,
                          int toneMode, int detectToneIndex) {
        this.enabled = enabled;
        // Clamped so the noise threshold lookup always has a valid level.
        this.level = Math.max(1, Math.min(9, level));
        if (toneMode == 1 && toneDetect) {
            // The adjacent-ratio check uses the neighbouring table entries at index ±1.
            this.toneHz = ToneTable.ctcssHz(detectToneIndex);
            this.adjLow = ToneTable.ctcssHz(detectToneIndex - 1);
            this.adjHigh = ToneTable.ctcssHz(detectToneIndex + 1);
        } else {
            // The adjacent values are left as they were; process() uses them only when toneHz is
            // positive.
            this.toneHz = -1;
        }
        // Every reconfiguration restarts detection with the gate closed.
        tone.reset();
        noise.reset();
        open = false;
        lastOpenMs = 0;
    }

    public boolean isEnabled() { return enabled; }
    public int level() { return level; }
    /** True when disabled or the gate is open. */
    public boolean isOpen() { return !enabled || open; }

    /** Tell the gate a retune just happened; ignore audio for BLACKOUT_MS and wait for audio to start. */
    public void onRetune() {
        // Two limits: a blackout of 800 ms and a wait of up to 2500 ms for audio to start;
        // process() stays closed until both have passed.
        blackoutUntil = System.currentTimeMillis() + BLACKOUT_MS;
        rxStartDeadline = System.currentTimeMillis() + RX_START_CAP_MS;   // lifted by rxStarted() or after the cap
        blackoutPending = true;
        open = false;
        lastOpenMs = 0;
    }

    /** Wait again for audio to start (up to RX_START_CAP_MS). */
    public void awaitRxStart() {
        // Leaves blackoutUntil and the open state unchanged; only the start wait is set again.
        rxStartDeadline = System.currentTimeMillis() + RX_START_CAP_MS;
        blackoutPending = true;
    }

    /** Audio started: lifts the start wait and keeps POST_RX_START_MS of quiet. */
    public void rxStarted() {
        // A deadline of 0 lifts the start wait; the blackout is only extended, e.g. after a retune
        // at t and rxStarted() at t+100 it stays at t+800, not t+350.
        rxStartDeadline = 0;
        blackoutUntil = Math.max(blackoutUntil,
                System.currentTimeMillis() + POST_RX_START_MS);
        blackoutPending = true;
    }

    /** Push a 16-bit LE MONO PCM buffer.
     *  Returns true if the gate is OPEN (caller should play the audio), false otherwise. */
    public boolean process(byte[] pcm, int bytesRead) {
        // Disabled squelch passes every buffer and leaves the detectors untouched.
        if (!enabled) return true;

        // The clock is read once per call for the blackout and start-wait checks.
        long now = System.currentTimeMillis();
        // Blackout or start wait: stay closed.
        if (now < blackoutUntil || now < rxStartDeadline) return false;

        // First audio after a blackout: start the detectors fresh.
        if (blackoutPending) {
            // Cleared first so the detectors are reset only once per blackout, not on every
            // buffer.
            blackoutPending = false;
            tone.reset();
            noise.reset();
        }

        boolean detected;
        if (toneHz > 0) {
            // Called on every buffer; the detector returns early when nothing changed, so its
            // window is not restarted.
            tone.setFrequency(toneHz, adjLow, adjHigh);
            tone.process(pcm, bytesRead);
            detected = tone.isPresent();
        } else {
            noise.process(pcm, bytesRead, level);
            detected = noise.isSignal();
        }

        // Hang time: close only after detection has been absent for hangMs.
        long n2 = System.currentTimeMillis();
        // Example with hangMs 350: detection last seen at t keeps the gate open for buffers up to
        // t+350 and closes it on the first buffer after that.
        if (detected) { open = true; lastOpenMs = n2; }
        else if (open && (n2 - lastOpenMs) > hangMs) { open = false; }
        return open;
    }

    public void reset() {
        tone.reset();
        noise.reset();
        open = false;
        lastOpenMs = 0;
    }

    /** One-line detector state for logging. */
    public String describe() {
        // Tone path: reports the detector's ratios; otherwise it reports the noise amplitudes and
        // the level.
        if (toneHz > 0) return String.format(java.util.Locale.US,
                "tone %.1f Hz voice=%.1f adj=%.1f present=%b",
                toneHz, tone.lastVoiceRatio(), tone.lastAdjRatio(),
                tone.isPresent());
        return String.format(java.util.Locale.US,
                "noise hi=%.0f smoothed=%.0f level=%d signal=%b",
                noise.highAmp(), noise.smoothed(), level, noise.isSignal());
    }

    /** Closes the gate immediately and clears the detector state. */
    public void closeNow() {
        // Same effect as reset().
        open = false;
        lastOpenMs = 0;
        tone.reset();
        noise.reset();
    }
}
