/*
 * FM demodulator for SSTV audio. Each sample is mixed down by the 1900 Hz leader tone, the I and Q
 * arms pass a short windowed-sinc low-pass, and the phase step between two samples gives the
 * frequency, written out as (Hz - 1900) / 900: sync 1200 Hz reads about -0.78, black -0.44, white
 * +0.44. The same output is watched for sync pulses (below 1350 Hz); the end of a pulse is reported
 * 0.55 ms after it shows in the output, which is where the decoders count their line timing from.
 * All state carries over between calls, so a pulse may span chunks.
 */
package com.zalbemex.radio.pkt.sstv;

public final class SSTVIQDemodulator {

    /** Width class of the last sync pulse: Martin, Robot 8/12/24 (≤ 8 ms), Robot 36 and Scottie, PD. */
    public enum SyncPulseWidth { FIVE_MS, NINE_MS, TWENTY_MS }

    private static final float SYNC_LEVEL = (1350f - 1900f) / 900f;

    /** Set when process() returns true: the width class and the chunk index of the pulse's end. */
    public SyncPulseWidth syncPulseWidth;
    public int syncPulseOffset;

    private final int rate;
    private final double step;
    private final double[] taps, hi, hq;
    private double phase, pi, pq;
    private int pos;
    private long n, pulseStart = -1, above;

    public SSTVIQDemodulator(int sampleRate) {
        rate = sampleRate;
        step = 2 * Math.PI * 1900 / sampleRate;
        int len = 2 * Math.round(sampleRate / 1000f) + 1;
        taps = new double[len];
        double fc = 1100.0 / sampleRate, sum = 0, mid = (len - 1) / 2.0;
        for (int k = 0; k < len; k++) {
            double t = k - mid;
            taps[k] = (t == 0 ? 2 * fc : Math.sin(2 * Math.PI * fc * t) / (Math.PI * t))
                    * (0.54 - 0.46 * Math.cos(2 * Math.PI * k / (len - 1)));
            sum += taps[k];
        }
        for (int k = 0; k < len; k++) taps[k] /= sum;
        hi = new double[len];
        hq = new double[len];
    }

    /** Writes in.length normalised frequencies to out; true when a sync pulse ended in this chunk. */
    public boolean process(short[] in, float[] out) {
        boolean sync = false;
        int len = taps.length, confirm = rate / 1000;
        for (int k = 0; k < in.length; k++, n++) {
            hi[pos] = in[k] * Math.cos(phase);
            hq[pos] = -in[k] * Math.sin(phase);
            phase += step;
            if (phase > 2 * Math.PI) phase -= 2 * Math.PI;
            double i = 0, q = 0;
            for (int j = 0; j < len; j++) {
                int at = pos - j < 0 ? pos - j + len : pos - j;
                i += taps[j] * hi[at];
                q += taps[j] * hq[at];
            }
            pos = (pos + 1) % len;
            double d = Math.atan2(q * pi - i * pq, i * pi + q * pq);
            pi = i;
            pq = q;
            float f = (float) (d * rate / (2 * Math.PI) / 900.0);
            out[k] = f;
            if (f < SYNC_LEVEL) {
                if (pulseStart < 0) pulseStart = n;
                above = 0;
            } else if (pulseStart >= 0 && ++above >= confirm) {
                long end = n - above + 1;
                double ms = (end - pulseStart) * 1000.0 / rate;
                pulseStart = -1;
                if (ms < 3 || ms > 30) continue;
                syncPulseWidth = ms < 8 ? SyncPulseWidth.FIVE_MS : ms < 14 ? SyncPulseWidth.NINE_MS
                        : SyncPulseWidth.TWENTY_MS;
                syncPulseOffset = (int) (end - (n - k)) + Math.round(0.55f * rate / 1000);
                sync = true;
            }
        }
        return sync;
    }
}
