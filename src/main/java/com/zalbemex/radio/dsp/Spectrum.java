/*
 * Turns a stream of 16-bit PCM samples into 18 band levels in 0..1 for a spectrum plot. Both feed
 * overloads append to one shared buffer, and whenever it holds N samples compute windows them,
 * runs fft in place and keeps one peak level per log-spaced band, using bin ranges fixed in the
 * constructor. The buffer position persists between calls, and every completed block overwrites
 * the same output array.
 */
package com.zalbemex.radio.dsp;

import java.util.Arrays;

/**
 * Minimal frequency-domain receive analyser for the live RX spectrum
 * display. Audio is sampled at 8 kHz; a 256-point FFT runs every 256
 * samples and the magnitudes are binned into a small number of
 * log-spaced bands for the UI to plot.
 */
public final class Spectrum {

    /** FFT size. */
    public static final int N = 256;
    /** Number of display bands (log-spaced). */
    public static final int BANDS = 18;
    /** Low edge of the analysed range, Hz. */
    static final double F_LO = 200.0;
    /** High edge of the analysed range, Hz. */
    static final double F_HI = 3600.0;
    /** Floor of the dB scale. */
    static final double FLOOR_DB = -60.0;
    /**
     * Together with FLOOR_DB this spans 60 dB, which compute maps onto 0..1.
     */
    static final double TOP_DB = 0.0;
    /** Sample rate, Hz. */
    static final double RATE = 8000.0;

    // Window + FFT scratch arrays + per-band bin ranges, allocated once.
    private final double[] win = new double[N];
    private final double[] re = new double[N];
    private final double[] im = new double[N];
    private final short[] buf = new short[N];
    /**
     * Count of buffered samples; it is reset on reaching N, so it stays in 0..N-1 between calls.
     */
    private int fill;
    private final int[] binLo = new int[BANDS];
    private final int[] binHi = new int[BANDS];
    /**
     * Returned by reference, so an array a caller holds changes on the next completed block or
     * reset.
     */
    private final float[] out = new float[BANDS];

    public Spectrum() {
        // Hann window.
        for (int n = 0; n < N; n++) win[n] = 0.5 - 0.5 * Math.cos(2 * Math.PI * n / (N - 1));
        // Pre-compute the bin range for each log band.
        for (int b = 0; b < BANDS; b++) {
            // Since F_HI/F_LO is 18, each edge is about 1.174 times the previous one, so band 0
            // runs from 200 to about 234.8 Hz.
            double fl = F_LO * Math.pow(F_HI / F_LO, b / (double) BANDS);
            double fh = F_LO * Math.pow(F_HI / F_LO, (b + 1) / (double) BANDS);
            // Bins are 31.25 Hz apart, so band 0 gets floor(6.4) = 6 through ceil(7.51) - 1 = 7;
            // the max keeps at least one bin per band.
            binLo[b] = (int) Math.floor(fl * N / RATE);
            binHi[b] = Math.max(binLo[b], (int) Math.ceil(fh * N / RATE) - 1);
        }
    }

    /**
     * Feed little-endian signed 16-bit PCM bytes. Returns the band array
     * whenever an FFT completes (every {@link #N} samples), otherwise {@code null}.
     */
    public float[] feed(byte[] pcm, int len) {
        float[] result = null;
        // An odd trailing byte is dropped rather than kept for the next call.
        for (int i = 0; i + 1 < len; i += 2) {
            // The low byte is masked to 0..255 while the high byte keeps its sign through the
            // shift.
            buf[fill++] = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
            if (fill == N) {
                compute();
                fill = 0;
                // If one call completes several blocks, only the last block's bands are left in
                // out.
                result = out;
            }
        }
        return result;
    }

    /** Feed already-decoded signed 16-bit PCM samples. */
    public float[] feed(short[] pcm, int len) {
        float[] result = null;
        for (int i = 0; i < len; i++) {
            buf[fill++] = pcm[i];
            if (fill == N) {
                compute();
                fill = 0;
                result = out;
            }
        }
        return result;
    }

    /** Reset accumulated samples + reported bands. */
    public void reset() {
        fill = 0;
        java.util.Arrays.fill(out, 0f);
    }

    private void compute() {
        for (int n = 0; n < N; n++) {
            re[n] = (buf[n] / 32768.0) * win[n];
            im[n] = 0;
        }
        fft(re, im);
        for (int b = 0; b < BANDS; b++) {
            double p = 0;
            for (int k = binLo[b]; k <= binHi[b]; k++) {
                double r = re[k], i = im[k];
                // Takes the strongest bin rather than summing, so wider bands do not read louder.
                p = Math.max(p, r * r + i * i);
            }
            // Scale so a full-amplitude sine peaks near ~0 dB, then map FLOOR_DB..TOP_DB to 0..1.
            double db = 10.0 * Math.log10(4.0 * p / (N * N) * 4.0 + 1e-12);
            // For example, -30 dB gives (-30 + 60) / 60 = 0.5.
            out[b] = (float) Math.max(0, Math.min(1, (db - FLOOR_DB) / (TOP_DB - FLOOR_DB)));
        }
    }

    /** In-place radix-2 Cooley–Tukey FFT. */
    static void fft(double[] re, double[] im) {
        // Assumes re and im have the same power-of-two length; the result is not normalised.
        int n = re.length;
        for (int i = 1, j = 0; i < n; i++) {
            int bit = n >> 1;
            while ((j & bit) != 0) { j ^= bit; bit >>= 1; }
            j ^= bit;
            if (i < j) { double t = re[i]; re[i] = re[j]; re[j] = t; t = im[i]; im[i] = im[j]; im[j] = t; }
        }
        // The twiddle cr + i·ci is advanced by complex multiplication instead of calling cos and
        // sin for each k.
        for (int len = 2; len <= n; len <<= 1) {
            double ang = -2 * Math.PI / len;
            double wr = Math.cos(ang), wi = Math.sin(ang);
            for (int i = 0; i < n; i += len) {
                double cr = 1, ci = 0;
                for (int k = 0; k < len / 2; k++) {
                    double ur = re[i + k], ui = im[i + k];
                    double vr = re[i + k + len / 2] * cr - im[i + k + len / 2] * ci;
                    double vi = re[i + k + len / 2] * ci + im[i + k + len / 2] * cr;
                    re[i + k] = ur + vr; im[i + k] = ui + vi;
                    re[i + k + len / 2] = ur - vr; im[i + k + len / 2] = ui - vi;
                    double nr = cr * wr - ci * wi; ci = cr * wi + ci * wr; cr = nr;
                }
            }
        }
    }

    /**
     * Map an absolute frequency in Hz to its log-band index in the
     * {@link #BANDS}-wide grid. Returns -1 when the frequency falls outside
     * the analysed range.
     */
    public static int bandOf(double hz) {
        if (hz < F_LO || hz >= F_HI) return -1;
        // 1000 Hz gives ln 5 · 18 / ln 18 ≈ 10.02, so band 10; this uses exact edges, so near an
        // edge it may differ from the bins compute reads.
        return (int) Math.floor(Math.log(hz / F_LO) * BANDS / Math.log(F_HI / F_LO));
    }
}
