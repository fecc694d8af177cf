/*
 * Checks for one configured CTCSS tone over windows of sampleRate/3 samples. setFrequency()
 * computes Goertzel coefficients for the target, four reference bins at ±15 and ±25 Hz, and the
 * optional adjacent tones, and restarts the window. process() runs all these filters on each
 * sample and, when a window fills, turns them into a reference ("voice") ratio and an
 * adjacent-tone ratio, updates the present flag with hysteresis, and clears the taps. Until a
 * positive frequency is set, process() does nothing.
 */
package com.zalbemex.radio.dsp;

/**
 * CTCSS tone presence detector for one configured tone. Compares the
 * Goertzel power of the target tone with the mean power of reference bins
 * offset from it ("voice" ratio) and with the stronger of the two
 * adjacent tones ("adjacent" ratio). Both ratios must pass, with
 * hysteresis, for the tone to count as present.
 */
public final class CtcssDetector {

    private final int sampleRate;
    private final int window;

    private double freq = -1d;   // target (Hz); <= 0 = disabled
    private double adjLo = -1d;  // adjacent lower tone (Hz); <= 0 = none
    private double adjHi = -1d;  // adjacent higher tone (Hz); <= 0 = none
    private double cT, cLo, cHi; // Goertzel coefficients (2*cos(2π f / fs)); cLo/cHi 0 = no adjacent probe
    private double sT1, sT2, sLo1, sLo2, sHi1, sHi2;
    // Reference bins offset from the target tone (Hz); their mean power is the voice-ratio reference.
    private static final double[] OFFSETS = { -25.0d, -15.0d, 15.0d, 25.0d };
    private final double[] cO = new double[OFFSETS.length];
    private final double[] sO1 = new double[OFFSETS.length];
    private final double[] sO2 = new double[OFFSETS.length];
    private int sampleCount;

    // Ratio thresholds; the "off" values apply while a tone is present (hysteresis).
    private double onVoice = 50d, offVoice = 20d;
    private double onAdj = 1.4d, offAdj = 1.1d;

    // Presence verdict + last ratios for diagnostics.
    private volatile boolean present;
    private volatile double lastVoice, lastAdj;

    /** Adjusts the presence thresholds. */
    public void setThresholds(double onVoice, double offVoice,
                              double onAdj, double offAdj) {
        this.onVoice = onVoice;
        this.offVoice = offVoice;
        this.onAdj = onAdj;
        this.offAdj = offAdj;
    }

    public CtcssDetector(int sampleRate) {
        this.sampleRate = sampleRate;
        // At 8000 Hz this gives 2666 samples per window.
        this.window = Math.max(1, sampleRate / 3);   // ≈0.33 s analysis window
    }

    /** Set the target and its adjacent tones (reference bins follow). Resets on change. */
    public void setFrequency(double hz, double adjLo, double adjHi) {
        // An unchanged configuration returns early, so callers may call this on every buffer
        // without restarting the window.
        if (hz == freq && adjLo == this.adjLo && adjHi == this.adjHi) return;
        freq = hz;
        this.adjLo = adjLo;
        this.adjHi = adjHi;
        // A non-positive target keeps the old coefficients; process() ignores them because it
        // returns early.
        if (hz > 0d) {
            cT = coef(hz);
            // Reference bins follow the target, e.g. 100 Hz gives probes at 75, 85, 115 and 125
            // Hz.
            for (int i = 0; i < OFFSETS.length; i++) cO[i] = coef(OFFSETS[i] + hz);
            // A coefficient of 0 marks a missing adjacent tone; a real tone gets 0 only at fs/4
            // (2000 Hz at 8000 Hz).
            cLo = adjLo > 0d ? coef(adjLo) : 0d;
            cHi = adjHi > 0d ? coef(adjHi) : 0d;
        }
        resetWindow();
        present = false;
    }

    public void reset() { resetWindow(); present = false; }

    private double coef(double f) { return 2.0d * Math.cos(2.0d * Math.PI * f / sampleRate); }

    private void resetWindow() {
        sT1 = sT2 = sLo1 = sLo2 = sHi1 = sHi2 = 0;
        for (int i = 0; i < sO1.length; i++) sO1[i] = sO2[i] = 0;
        sampleCount = 0;
    }

    /** Feed 16-bit LE mono PCM. */
    public void process(byte[] pcm, int len) {
        if (freq <= 0d) return;
        if (len > pcm.length) len = pcm.length;
        // Mono input: one 16-bit little-endian sample every 2 bytes.
        for (int i = 0; i + 1 < len; i += 2) {
            double x = (short) ((pcm[i + 1] << 8) | (pcm[i] & 0xFF));
            double s;
            s = cT * sT1 + x - sT2; sT2 = sT1; sT1 = s;
            for (int k = 0; k < OFFSETS.length; k++) {
                s = cO[k] * sO1[k] + x - sO2[k]; sO2[k] = sO1[k]; sO1[k] = s;
            }
            // Missing adjacent probes are never advanced, so their taps stay zero.
            if (cLo != 0d) { s = cLo * sLo1 + x - sLo2; sLo2 = sLo1; sLo1 = s; }
            if (cHi != 0d) { s = cHi * sHi1 + x - sHi2; sHi2 = sHi1; sHi1 = s; }
            if (++sampleCount >= window) {
                // Powers are read before resetWindow() at the end of this block clears the taps.
                double pT = pw(sT1, sT2, cT);
                double pO = 0; for (int k = 0; k < OFFSETS.length; k++) pO += pw(sO1[k], sO2[k], cO[k]);
                pO /= OFFSETS.length;              // mean reference-bin power
                double pLo = cLo != 0d ? pw(sLo1, sLo2, cLo) : 0d;
                double pHi = cHi != 0d ? pw(sHi1, sHi2, cHi) : 0d;
                // Only the stronger neighbour counts, so the target must beat both adjacent tones.
                double adj = Math.max(pLo, pHi);
                // Example: pT 5e8 over a reference mean of 1e7 gives 50, which just meets the
                // default onVoice; a near-zero reference gives 999 or 0.
                lastVoice = pO > 1.0d ? pT / pO : (pT > 1.0d ? 999.0d : 0d);
                // Example: pT 1.4e8 against a neighbour of 1e8 gives 1.4, which meets onAdj; with
                // no adjacent tones set, adj is 0 and any pT above 1 counts as 999.
                lastAdj   = adj > 1.0d ? pT / adj : (pT > 1.0d ? 999.0d : 0d);
                // Presence needs both the reference-bin ratio and the adjacent-tone ratio
                // to pass; the lower "off" thresholds apply while the tone is present.
                boolean voiceOk = lastVoice >= (present ? offVoice : onVoice);
                boolean adjOk   = lastAdj   >= (present ? offAdj   : onAdj);
                // present changes only here, at window ends; between windows it keeps the last
                // verdict.
                present = voiceOk && adjOk;
                resetWindow();
            }
        }
    }

    private static double pw(double s1, double s2, double c) {
        return Math.max(0d, s1 * s1 + s2 * s2 - c * s1 * s2);
    }

    public boolean isPresent() { return present; }
    public double lastVoiceRatio() { return lastVoice; }
    public double lastAdjRatio() { return lastAdj; }
}
