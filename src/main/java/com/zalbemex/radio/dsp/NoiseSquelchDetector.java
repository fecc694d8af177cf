/*
 * Estimates high-frequency audio noise with Goertzel filters at four monitor tones and latches a
 * squelch state from it. process() runs the filters over windows of a quarter of the sample rate.
 * At each window end it averages the tone amplitudes, smooths the result across windows, and picks
 * an open threshold from the installed table or the built-in one by squelch level. It then opens
 * or closes the gate with a 1.3× hysteresis band. setBand() recomputes the coefficients and fully
 * resets the state; setTable() swaps thresholds without a reset.
 */
package com.zalbemex.radio.dsp;

/**
 * Noise squelch anchored to the configured squelch level.
 *
 * <p>Measures the average Goertzel amplitude of a few high audio tones
 * (the band, {@link #HI} by default) over 0.25 s windows and smooths it
 * across windows. A quiet high band means a signal is present: the gate
 * opens when the smoothed amplitude falls below the level's open
 * threshold and closes when it rises above 1.3 × that threshold (capped).
 * Windows whose total energy is very low leave the state unchanged.
 */
public final class NoiseSquelchDetector {

    // Default monitor tones (Hz).
    static final double[] HI = { 3300.0d, 3450.0d, 3600.0d, 3750.0d };
    // Smoothing factor of the amplitude average across windows.
    private static final double EMA = 0.5d;
    private final int window;
    private final int sampleRate;
    private double[] band = HI;     // current monitor tones
    private final double[] c;        // 2·cos(2π·f/fs) per band tone
    private final double[] s1, s2;
    private int sampleCount;
    private double totalEnergy;     // sum of squared samples in the current window

    public NoiseSquelchDetector(int sampleRate) {
        // Arrays are sized by HI.length; setBand() accepts only bands of that length, so the
        // coefficients always fit.
        c = new double[HI.length];
        s1 = new double[HI.length];
        s2 = new double[HI.length];
        this.sampleRate = sampleRate;
        this.window = Math.max(1, sampleRate / 4);  // 0.25 s windows
        // setBand(null) selects HI and calls reset(), which also initialises the gate and
        // smoothing state.
        setBand(null);   // one coefficient path for constructor + setter
    }

    public void reset() {
        for (int i = 0; i < HI.length; i++) { s1[i] = 0; s2[i] = 0; }
        sampleCount = 0;
        totalEnergy = 0;
        signal = false;
        // 999 marks an unmeasured amplitude; the smoothed > 900 test in process() relies on this.
        highAmp = 999.0d;   // 999 = not measured yet
        smoothed = 999.0d;
    }

    private void resetWindow() {
        // Per-window clear only: the gate state and the smoothed amplitude carry over to the next
        // window.
        for (int i = 0; i < HI.length; i++) { s1[i] = 0; s2[i] = 0; }
        sampleCount = 0;
        totalEnergy = 0;
    }

    /** Feed 16-bit LE mono PCM. */
    public void process(byte[] pcm, int len, int squelchLevel) {
        if (len > pcm.length) len = pcm.length;
        for (int i = 0; i + 1 < len; i += 2) {
            double x = (short) ((pcm[i + 1] << 8) | (pcm[i] & 0xFF));
            for (int k = 0; k < c.length; k++) {
                double s0 = c[k] * s1[k] + x - s2[k];
                s2[k] = s1[k];
                s1[k] = s0;
            }
            totalEnergy += x * x;
            if (++sampleCount >= window) {
                double amp = 0;
                for (int k = 0; k < c.length; k++) {
                    // Goertzel magnitude² → amplitude scale
                    double power = s1[k] * s1[k] + s2[k] * s2[k]
                            - c[k] * s1[k] * s2[k];
                    // For a sinusoid of amplitude A at a bin frequency, the Goertzel magnitude
                    // over N samples is about A·N/2, so sqrt(power)/N·2 recovers roughly A.
                    amp += Math.sqrt(Math.max(0d, power)) / window * 2d;
                }
                amp /= c.length;
                // Example smoothing with factor 0.5: a previous 30 and a new 20 give 25.
                highAmp = amp;
                // Smooth across windows; a value above 900 means "not measured yet",
                // so the first window is taken as it is.
                smoothed = smoothed > 900d ? amp : (EMA * amp + (1d - EMA) * smoothed);
                double[] table = this.table;
                // The level is clamped to 1..9 for both paths, e.g. level 5 uses table[4] or the
                // built-in 29.
                double thresh = table != null
                        ? table[Math.max(1, Math.min(9, squelchLevel)) - 1]
                        : threshFor(squelchLevel);
                // Close threshold: 1.3 × open, capped.
                double close = Math.min(1.3d * thresh, table != null ? closeCap : 46.0d);
                // Nearly silent windows leave the state unchanged.
                boolean quiet = totalEnergy < window * 2500.0d;
                if (!quiet) {
                    // Opens below thresh and closes above close; values between them keep the
                    // current state.
                    if (!signal && smoothed < thresh) signal = true;
                    else if (signal && smoothed > close) signal = false;
                }
                resetWindow();
            }
        }
    }

    /** Latched noise-gate state (hysteresis). */
    private volatile boolean signal;
    public boolean isSignal() { return signal; }
    /** High-band amplitude of the most recent analysis window (diagnostics). */
    private volatile double highAmp = 999.0d;
    /** value of {@link #highAmp}. */
    public double highAmp() { return highAmp; }
    /** EMA-smoothed value of {@link #highAmp}. */
    private volatile double smoothed = 999.0d;   // EMA-smoothed amplitude (what the gate compares)
    public double smoothed() { return smoothed; }

    // Built-in open thresholds indexed by squelch level 1..9 (index 0 never opens).
    private static final double[] OPEN_THRESH = {
        1_000_000_000.0d, 38.0, 35.0, 32.0, 29.0, 27.0, 24.0, 22.0, 19.0, 16.0,
    };

    /** Installs per-level open thresholds (9 entries for levels 1..9, else built-in) and the close cap. */
    public void setTable(double[] table, double cap) {
        // The array is cloned so later changes by the caller do not affect thresholds; any length
        // other than 9 falls back to the built-in table.
        this.table = (table != null && table.length == 9)
                ? table.clone() : null;
        // A non-positive cap restores the default of 46.
        this.closeCap = cap > 0 ? cap : 46.0;
    }

    public synchronized void setBand(double[] hzBands) {
        // A band of the wrong length or null falls back to HI; reset() then drops the gate and
        // smoothing, since old values came from other tones.
        band = (hzBands != null && hzBands.length == HI.length) ? hzBands.clone() : HI;
        for (int k = 0; k < band.length; k++) c[k] = 2.0 * Math.cos(2 * Math.PI * band[k] / sampleRate);
        reset();
    }

    private volatile double[] table = null;          // null = built-in OPEN_THRESH
    private volatile double closeCap = 46.0;   // close-threshold cap when a table is installed
    private static double threshFor(int level) {
        // Out-of-range levels clamp to 1 or 9, so index 0 is never used.
        if (level < 1) return OPEN_THRESH[1];
        if (level > 9) return OPEN_THRESH[9];
        return OPEN_THRESH[level];
    }

}
