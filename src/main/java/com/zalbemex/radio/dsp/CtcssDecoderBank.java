/*
 * Detects whichever standard CTCSS tone is present by running one Goertzel filter per tone over
 * fixed windows of `window` samples. process() or processMono() feeds each sample into every
 * filter's two tap registers (s1, s2) and adds it to the window energy. When a window fills,
 * evaluate() turns the taps into powers, checks that one bin clearly wins, and confirms that
 * result over consecutive windows. resetWindow() then clears the taps for the next window, while
 * the detection state (candidate, runs, detectedIndex) carries over between windows. Results and
 * diagnostics are published through volatile fields that the accessors read.
 */
package com.zalbemex.radio.dsp;

/**
 * Whole-range CTCSS tone decoder.
 *
 * <p>Measures the power of every standard CTCSS tone from
 * {@link ToneConverter} with a bank of Goertzel filters and reports the
 * one that leads the others by a wide margin over consecutive windows.
 * It does not depend on a programmed tone: whatever sub-audible tone is
 * present is reported.
 *
 * <p>{@link #process} applies a Hann window before the Goertzel taps to
 * reduce spectral leakage between the closely spaced tone bins. A
 * detection needs a ratio over the mean of the other bins (with
 * hysteresis), a margin over both neighbouring bins, an absolute energy
 * floor and the same result in consecutive windows.
 */
public final class CtcssDecoderBank {

    private final int sampleRate;
    private final int window;
    private final double[] freqs;
    private final String[] labels;
    private final double[] coeff;
    private final double[] s1, s2;
    private int windowPos;
    private double energy;

    private volatile double[] lastPowers;
    private volatile double lastPeak;
    private volatile double lastRatio;
    private volatile double lastEnergy;
    private volatile int detectedIndex = -1;
    private int candidate = -1;
    private int runs = 0;

    // Default absolute energy floor (mean squared sample per window): below
    // it the ratio ranking is not trusted. Adjustable via setEnergyMin().
    public static final double ENERGY_MIN = 400_000.0d;

    private volatile double energyMin = ENERGY_MIN;

    /** Sets the absolute energy floor (at least 1). */
    public void setEnergyMin(double min) { energyMin = Math.max(1.0d, min); }

    /** Diagnostic counters reported by {@link #debugTop(int)}. */
    private volatile long windowsEvaluated = 0;
    private volatile long samplesFed = 0;

    public CtcssDecoderBank(int sampleRate) {
        this.sampleRate = sampleRate;
        // Window length is in consumed samples, e.g. 8000 Hz gives 6000 samples; the minimum of 1
        // keeps the Hann phase and energy division defined for tiny rates.
        this.window = Math.max(1, (sampleRate * 3) / 4);   // ≈0.75 s analysis window

        int n = ToneConverter.ctcssCount();
        freqs = new double[n];
        labels = new String[n];
        coeff = new double[n];
        s1 = new double[n];
        s2 = new double[n];
        for (int i = 0; i < n; i++) {
            freqs[i] = ToneConverter.ctcssHz(i);
            labels[i] = ToneConverter.ctcssLabelAt(i);
            // Goertzel coefficient per tone bin, e.g. 100 Hz at 8000 Hz gives 2·cos(0.0785) ≈
            // 1.9938.
            coeff[i] = 2.0d * Math.cos(2.0d * Math.PI * freqs[i] / sampleRate);
        }
    }

    /**
     * Feed 16-bit LE PCM. Uses one 16-bit sample out of every 4 bytes,
     * applies a Hann window and runs all filters on it.
     */
    public void process(byte[] pcm, int len) {
        // A len larger than the buffer is clamped so the loop never reads past pcm.
        if (len > pcm.length) len = pcm.length;
        final double twoPi = 2.0d * Math.PI;
        // Steps 4 bytes but reads only bytes i and i+1, so bytes i+2 and i+3 of each group are
        // skipped; i + 1 < len guarantees both bytes of the sample exist.
        for (int i = 0; i + 1 < len; i += 4) {
            // Little-endian assembly; the short cast sign-extends, e.g. bytes 0x00, 0x80 give
            // -32768.
            double x = (short) ((pcm[i + 1] << 8) | (pcm[i] & 0xFF));
            // Energy is summed before the Hann weight so the floor compares raw signal power.
            energy += x * x;
            samplesFed++;
            // Hann window (pos/window) then the bank.
            x *= 0.5d - 0.5d * Math.cos(windowPos * twoPi / window);
            for (int k = 0; k < coeff.length; k++) {
                // Goertzel recurrence s0 = coeff·s1 + x − s2; s2 and s1 must be shifted in this
                // order after computing s0.
                double s0 = coeff[k] * s1[k] + x - s2[k];
                s2[k] = s1[k];
                s1[k] = s0;
            }
            // evaluate() reads the taps and energy, so it must run before resetWindow() clears
            // them.
            if (++windowPos >= window) {
                evaluate();
                resetWindow();
            }
        }
    }

    private void evaluate() {
        double peak = -1, second = -1, total = 0;
        int best = -1;
        for (int k = 0; k < coeff.length; k++) {
            // Goertzel power: s1² + s2² − coeff·s1·s2
            double q = s1[k] * s1[k] + s2[k] * s2[k] - coeff[k] * s1[k] * s2[k];
            if (q < 0) q = 0;                 // rounding can make it slightly negative
            total += q;
            if (q > peak) { second = peak; peak = q; best = k; }
            else if (q > second) second = q;
        }
        // Full power table for debugTop().
        double[] powers = new double[coeff.length];
        for (int k = 0; k < coeff.length; k++) powers[k] = power(k);
        lastPowers = powers;
        windowsEvaluated++;

        // Peak against the mean of all other bins.
        double otherMean = (total - peak) / Math.max(1, coeff.length - 1);
        // With near-zero other bins the ratio would explode, so any peak above 1 counts as 999 and
        // a silent window as 0.
        double conf = otherMean > 1.0 ? peak / otherMean
                : (peak > 1.0 ? 999.0 : 0.0);
        // Mean squared sample per window; the default floor of 400000 corresponds to an RMS of
        // about 632.
        double winEnergy = energy / Math.max(1, window);

        lastPeak = peak;
        lastRatio = conf;
        lastEnergy = winEnergy;

        // Two-tier qualification with hysteresis: while a tone is detected
        // the ratio may fall to RATIO_OFF, otherwise RATIO_ON is needed.
        boolean latched = detectedIndex >= 0;
        // Hysteresis: a tone that is already reported stays while the ratio is at least 25, but a
        // new one needs 50.
        double need = latched ? RATIO_OFF : RATIO_ON;
        boolean qualifies = best >= 0 && winEnergy >= energyMin
                && conf >= need && beatsNeighbours(best);
        // A failing window counts as the "no tone" candidate -1, so silence is confirmed the same
        // way as a tone.
        if (!qualifies) best = -1;

        // The same winner (or "no tone") must repeat in consecutive windows.
        if (best == candidate) {
            // Capped at CONFIRM so the counter cannot grow without bound during a long steady
            // tone.
            if (runs < CONFIRM) runs++;
        } else {
            candidate = best;
            runs = 1;
        }

        // Reported after CONFIRM matching windows, including the release.
        if (runs >= CONFIRM) {
            // Example: windows A, A report A; a following -1 leaves A reported (runs 1) and a
            // second -1 clears it, so each change takes two full windows.
            detectedIndex = candidate;
        }
    }

    // Consecutive matching windows needed to change the detected tone.
    private static final int CONFIRM = 2;
    // Peak-to-others ratio needed to detect a tone, and to keep one detected.
    private static final double RATIO_ON  = 50.0d;
    private static final double RATIO_OFF = 25.0d;
    // The peak must exceed each adjacent tone bin by this factor.
    private static final double NEIGHBOUR = 1.2d;

    /** Does the peak bin beat BOTH neighbours by the consistency margin? */
    private boolean beatsNeighbours(int bin) {
        double p = power(bin);
        // Edge bins have only one neighbour and pass on the missing side; with margin 1.2 a
        // neighbour power of 1e9 requires a peak above 1.2e9.
        boolean up = bin == 0 || p > power(bin - 1) * NEIGHBOUR;
        boolean down = bin == coeff.length - 1
                || p > power(bin + 1) * NEIGHBOUR;
        return up && down;
    }

    /** One Goertzel output (power), recomputed from the tap registers. */
    private double power(int k) {
        // Same formula as in evaluate(); valid only while the taps still hold the finished window,
        // i.e. before resetWindow().
        double q = s1[k] * s1[k] + s2[k] * s2[k] - coeff[k] * s1[k] * s2[k];
        return q < 0 ? 0 : q;
    }

    /**
     * Clears only per-window accumulation; the reported tone and the confirmation run survive.
     */
    private void resetWindow() {
        windowPos = 0;
        energy = 0;
        java.util.Arrays.fill(s1, 0.0d);
        java.util.Arrays.fill(s2, 0.0d);
    }

    /**
     * Feed 16-bit LE mono PCM, every sample, without the Hann window.
     */
    public void processMono(byte[] pcm, int len) {
        // Advances one 2-byte sample per step, so at the same window length a window spans half as
        // many bytes as in process(); it shares taps, windowPos and energy with process().
        for (int i = 0; i + 1 < len; i += 2) {
            double x = (short) ((pcm[i + 1] << 8) | (pcm[i] & 0xFF));
            energy += x * x;
            samplesFed++;
            for (int k = 0; k < freqs.length; k++) {
                double s0 = coeff[k] * s1[k] + x - s2[k];
                s2[k] = s1[k];
                s1[k] = s0;
            }
            if (++windowPos >= window) {
                evaluate();
                resetWindow();
            }
        }
    }

    /**
     * Full reset: besides the window it drops the reported tone and the pending candidate, so
     * detection restarts from scratch.
     */
    public void reset() { resetWindow(); detectedIndex = -1; candidate = -1; runs = 0; }

    /** Top {@code n} bins by power for the diagnostic log line. */
    public String debugTop(int n) {
        // Local copy: the field may be replaced while this runs.
        final double[] powers = lastPowers;
        // lastPowers is set only by evaluate(), so it is null until the first window completes.
        if (powers == null) return "(no window yet)";
        // Boxed indices so the array can be sorted with a comparator that orders bins by
        // descending power.
        java.lang.Integer[] idx = new java.lang.Integer[powers.length];
        for (int i = 0; i < idx.length; i++) idx[i] = i;
        java.util.Arrays.sort(idx, new java.util.Comparator<java.lang.Integer>() {
            @Override public int compare(java.lang.Integer a, java.lang.Integer b) {
                return java.lang.Double.compare(powers[b], powers[a]);
            }
        });
        StringBuilder sb = new StringBuilder();
        // The 1e-9 floor keeps the division and the log finite when every bin is zero.
        double top = Math.max(1e-9d, powers[idx[0]]);
        // n beyond the bin count is clamped; n <= 0 yields only the counters.
        for (int j = 0; j < Math.min(n, idx.length); j++) {
            if (j > 0) sb.append(' ');
            // A bin with one hundredth of the top power prints -20.0; the strongest bin always
            // prints 0.0.
            sb.append(labels[idx[j]]).append(':')
              // dB relative to the strongest bin
              .append(String.format(java.util.Locale.US, "%.1f",
                      10.0d * Math.log10(Math.max(1e-9d, powers[idx[j]]) / top)));
        }
        return sb.append(" windows=").append(windowsEvaluated)
                 .append(" samples=").append(samplesFed).toString();
    }

    // ---- results (valid after the first completed window) ----
    public int    detectedIndex() { return detectedIndex; }
    /**
     * The index is read once into d so the check and the array lookup use the same value.
     */
    public double detectedHz()    { int d = detectedIndex; return d >= 0 ? freqs[d] : -1; }
    public String detectedLabel() { int d = detectedIndex; return d >= 0 ? labels[d] : null; }
    public double lastPeak()      { return lastPeak; }
    public double lastRatio()     { return lastRatio; }
    public double lastEnergy()    { return lastEnergy; }
}
