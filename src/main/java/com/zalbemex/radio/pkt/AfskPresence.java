/*
 * Each sample updates sliding mark and space correlation sums, and a normalized difference d
 * drives a phase accumulator that takes one bit per bit period. bit() shifts NRZI-decoded bits
 * into an 8-bit register and checks for flags that line up with earlier flags. Flag age is kept in
 * sample counts, which is audio time, while packetHeard stores a caller-clock timestamp that
 * active() compares with nowMs. Calls to process must come in stream order; only packetAtMs is
 * volatile and the rest of the state is unsynchronized.
 */
package com.zalbemex.radio.pkt;

import java.util.Arrays;

/**
 * AFSK presence detector on a monitor stream.
 *
 * Runs sliding discriminators in parallel for the mark (1200 Hz) and space (2200 Hz)
 * tones, compares their normalized magnitudes, recovers bit timing with a simple phase
 * loop, NRZI-decodes the bits, and watches for the AX.25 flag byte in the resulting bit
 * stream. A run of {@link #RUN} flags spaced on byte boundaries within {@link #SPAN} bits
 * counts as AFSK; voice, noise or a lone tone do not line flags up like that.
 *
 * Exposes a single question: is AFSK active right now? Either a flag run was seen within
 * {@link #HOLD_MS} ms of audio, or a packet was reported within {@link #HOLD_MS} ms.
 */
public final class AfskPresence {

    public static final int HOLD_MS = 2000;

    /**
     * A new flag counts toward the run only for earlier flags exactly 8, 16, …, 48 bits back; the
     * new flag plus three such flags reach RUN.
     */
    static final int SPAN = 48, RUN = 4;   // SPAN bits = need RUN spaced repeats

    private static final int sampleRate = 8000;
    private static final int N = 7;        // sliding window length, about one 1200-baud bit
    private static final double FM = 1200, FS = 2200, TAU = 2 * Math.PI;

    // reference tone tables (one 1200-Hz period at this rate is 6.67 samples)
    private static final double[] mc = new double[40], ms = new double[40], sc = new double[40], ss = new double[40];
    static {
        // 40 samples hold exactly 6 mark cycles (40·1200/8000) and 11 space cycles (40·2200/8000),
        // so indexing by sample mod 40 repeats the tables without a phase jump.
        for (int i = 0; i < 40; i++) {
            double a = TAU * FM * i / sampleRate, b = TAU * FS * i / sampleRate;
            mc[i] = Math.cos(a); ms[i] = -Math.sin(a);  // e^{-i a}
            sc[i] = Math.cos(b); ss[i] = -Math.sin(b);
        }
    }

    // sliding one-bit DFT, updated per sample
    private final double[] mcw = new double[N], msw = new double[N], scw = new double[N], ssw = new double[N];
    private int ring;
    private double phase, lastD, mR, mI, sR, sI;   // bit-sync state (mark/space sums are incremental)
    private boolean level;
    private int reg;
    private long bits;
    private long nSamples;
    /**
     * Ring of the last 8 flag bit positions; -1000 keeps empty slots far outside SPAN.
     */
    private final long[] flagAt = {-1000, -1000, -1000, -1000, -1000, -1000, -1000, -1000};
    private int flagPos;
    /**
     * Starts far in the past so the flag half of active() is false until a run is found.
     */
    private long lastFlagSample = -(1L << 62);
    private volatile long packetAtMs;
    private double markPeak, spacePeak;   // slow-decaying peaks for soft normalization

    /**
     * Feed signed little-endian 16-bit mono PCM. Sequential across calls (bit sync, presence,
     * and counters persist).
     */
    public void process(byte[] pcm, int len) {
        // Low byte is masked and the high byte keeps its sign; an odd trailing byte is ignored.
        for (int i = 0; i + 1 < len; i += 2) {
            sample((short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8)));
        }
    }

    /** Sample-array variant for callers that already parsed PCM16. */
    public void process(short[] s) {
        for (short v : s) sample(v);
    }

    /** An AX.25 packet was just decoded on this stream - force active for {@link #HOLD_MS}. */
    public void packetHeard(long epochMs) {
        packetAtMs = epochMs;
    }

    /** True if a flag was seen within the last {@link #HOLD_MS} ms or a packet within {@link #HOLD_MS}. */
    public boolean active(long nowMs) {
        // 2000 ms × 8 samples/ms = 16000 samples of audio since the last flag run.
        return (nSamples - lastFlagSample) < HOLD_MS * (sampleRate / 1000)
                || (nowMs - packetAtMs) < HOLD_MS;
    }

    /** Reset flag detection state. */
    public void reset() {
        Arrays.fill(flagAt, -1000);
        reg = 0;
        // Puts the last flag exactly HOLD_MS of samples back, so the flag test fails immediately;
        // the packet hold is untouched.
        lastFlagSample = nSamples - HOLD_MS * (sampleRate / 1000);  // pre-expired
    }

    private void sample(short v) {
        long i = nSamples;
        int ph = (int) (i % 40);
        double x = v;
        double mr = mc[ph] * x, mi = ms[ph] * x;
        double sr = sc[ph] * x, si = x * ss[ph];
        // Adds the newest product and subtracts the one N samples old from the ring, giving a
        // 7-sample correlation in constant time per sample.
        mR += mr - mcw[ring]; mI += mi - msw[ring];
        sR += sr - scw[ring]; sI += si - ssw[ring];
        mcw[ring] = mr; msw[ring] = mi; scw[ring] = sr; ssw[ring] = si;
        ring = (ring + 1) % N;
        nSamples = i + 1;

        double m = Math.hypot(mR, mI), sp = Math.hypot(sR, sI);
        // Peaks rise at once and decay by 0.9995 per sample, halving in about 1386 samples (~0.17
        // s), so each tone is scaled by its own level; max(…,1) avoids dividing by zero.
        markPeak = m > markPeak ? m : markPeak * 0.9995;
        spacePeak = sp > spacePeak ? sp : spacePeak * 0.9995;
        double d = m / Math.max(markPeak, 1) - sp / Math.max(spacePeak, 1);

        // On a mark/space crossing the phase moves 40% toward the nearer bit boundary, 0 or 1, so
        // the sampling point drifts toward mid-bit.
        if ((d > 0) != (lastD > 0)) phase += (phase < 0.5 ? -phase : 1 - phase) * 0.4;  // edge nudge
        lastD = d;
        double prev = phase;
        // 1200/8000 = 0.15, so one bit lasts 6.67 samples.
        phase += 0.15;   // 1200 baud / 8000 Hz: fraction of a bit per sample
        if (phase >= 1) phase -= 1;
        // A bit is taken when the phase crosses 0.5, midway between expected edges.
        if (prev < 0.5 && phase >= 0.5) bit(d > 0);
    }

    private void bit(boolean m) {
        boolean bit = (m == level);          // NRZI: no transition = 1
        level = m;
        // The newest bit enters at bit 7, so after eight bits reg holds the last byte as sent LSB
        // first.
        reg = ((reg >> 1) | (bit ? 0x80 : 0)) & 0xFF;
        bits++;
        if (reg != 0x7E) return;
        int run = 1;
        for (long t : flagAt)
            if (bits - t > 0 && bits - t <= SPAN && ((bits - t) % 8) == 0) run++;
        flagAt[flagPos] = bits;
        flagPos = (flagPos + 1) % flagAt.length;
        if (run >= RUN) lastFlagSample = nSamples;
    }
}
