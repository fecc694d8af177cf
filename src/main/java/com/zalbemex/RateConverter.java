/*
 * Converts 16-bit little-endian stereo PCM between rates that differ by an integer factor, keeping
 * state across calls so a stream can be fed in chunks of any size. Each input frame goes into left
 * and right ring buffers as long as the filter, and each output frame is the taps applied to that
 * history. decimate emits one frame per factor input frames; interpolate emits factor frames per
 * input frame by stuffing zeros. Both paths share pos and the history, so one instance serves one
 * direction.
 */
package com.zalbemex;

/**
 * Streaming integer-factor sample-rate converter for interleaved 16-bit stereo PCM.
 *
 * <p>The filter is a windowed-sinc FIR (Blackman window, cutoff 3.4 kHz) used both against
 * aliasing when decimating and against images when interpolating.
 */
final class RateConverter {
    /** Per-phase filter length. */
    static final int TAPS_PER_PHASE = 16;

    private final float[] taps;
    private final float[] histL;
    private final float[] histR;
    /**
     * Next slot to write, which is also the oldest sample in the ring.
     */
    private int pos;
    private int phase;      // input frames since the last decimated output frame
    final int factor;       // conversion factor

    /**
     * Build the windowed-sinc filter for {@code factor}× up or down conversion. It spans
     * {@code factor × TAPS_PER_PHASE + 1} taps (a single unity tap for factor 1), with the
     * cutoff taken relative to {@code sampleRate}.
     */
    RateConverter(int factor, int sampleRate) {
        if (factor < 1) throw new IllegalArgumentException("factor " + factor);
        this.factor = factor;
        // For example, factor 3 gives 3 × 16 + 1 = 49 taps centred on index 24.
        int n = (factor == 1) ? 1 : factor * TAPS_PER_PHASE + 1;   // odd length → integer group delay
        taps = new float[n];
        // For example, a sampleRate of 48 000 gives fc ≈ 0.0708.
        double fc = 3400.0 / sampleRate;    // cutoff as a fraction of sampleRate
        double sum = 0;
        for (int i = 0; i < n; i++) {
            double k = i - (n - 1) / 2.0;
            // k == 0 takes the limit of sin(2π·fc·k)/(πk), which is 2·fc.
            double sinc = (k == 0) ? 2 * fc : Math.sin(2 * Math.PI * fc * k) / (Math.PI * k);
            // Blackman window
            double w = (n == 1) ? 1
                : 0.42 - 0.5 * Math.cos(2 * Math.PI * i / (n - 1)) + 0.08 * Math.cos(4 * Math.PI * i / (n - 1));
            taps[i] = (float) (sinc * w);
            sum += taps[i];
        }
        // After dividing by the sum, a constant input yields the same constant at the output.
        for (int i = 0; i < n; i++) taps[i] /= (float) sum;   // unity DC gain
        histL = new float[n];
        histR = new float[n];
    }

    private void push(float l, float r) {
        histL[pos] = l;
        histR[pos] = r;
        pos = (pos + 1) % taps.length;
    }

    /** Filter the history ring buffer against the taps. */
    private float out(float[] h) {
        // Starts at the oldest sample with the last tap, so the newest sample meets taps[0].
        float acc = 0;
        int idx = pos;
        for (int i = taps.length - 1; i >= 0; i--) {
            acc += taps[i] * h[idx];
            idx = (idx + 1) % h.length;
        }
        return acc;
    }

    private static short clip(float v) {
        // Rounds, then clamps to the short range, e.g. 40 000.4 becomes 32 767.
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
    }

    /**
     * Decimate interleaved 16-bit stereo PCM by {@link #factor}× into {@code out}.
     *
     * @return the number of bytes written to {@code out}
     */
    int decimate(byte[] in, int inLen, byte[] out) {
        int o = 0;
        // A trailing partial frame of fewer than 4 bytes is ignored.
        for (int i = 0; i + 3 < inLen; i += 4) {
            // Little-endian; the short cast sign-extends the high byte.
            float l = (short) ((in[i] & 0xff) | (in[i + 1] << 8));
            float r = (short) ((in[i + 2] & 0xff) | (in[i + 3] << 8));
            push(l, r);
            // phase carries across calls, so chunk sizes need not be multiples of factor.
            if (++phase >= factor) {
                phase = 0;
                short ol = clip(out(histL));
                short orr = clip(out(histR));
                out[o++] = (byte) ol;
                out[o++] = (byte) (ol >> 8);
                out[o++] = (byte) orr;
                out[o++] = (byte) (orr >> 8);
            }
        }
        return o;
    }

    /**
     * Upsample interleaved 16-bit stereo PCM by {@link #factor}× into {@code out}, scaling by
     * the factor so the signal keeps its level after the zero-stuffing.
     *
     * @return the number of bytes written to {@code out}
     */
    int interpolate(byte[] in, int inLen, byte[] out) {
        // out needs factor × 4 bytes for every whole input frame.
        int o = 0;
        for (int i = 0; i + 3 < inLen; i += 4) {
            float l = (short) ((in[i] & 0xff) | (in[i + 1] << 8));
            float r = (short) ((in[i + 2] & 0xff) | (in[i + 3] << 8));
            for (int k = 0; k < factor; k++) {
                // Multiplying by factor restores the level after zero-stuffing: with factor 2, a
                // steady 1 000 becomes 2 000, 0, 2 000, 0, which averages 1 000 through the
                // unity-gain filter.
                push(k == 0 ? l * factor : 0, k == 0 ? r * factor : 0);
                short ol = clip(out(histL));
                short orr = clip(out(histR));
                out[o++] = (byte) ol;
                out[o++] = (byte) (ol >> 8);
                out[o++] = (byte) orr;
                out[o++] = (byte) (orr >> 8);
            }
        }
        return o;
    }
}
