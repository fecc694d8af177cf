/*
 * Bell 202 receiver for the frames AFSKGenerator sends: 1200 baud, mark 1200 Hz, space 2200 Hz,
 * NRZI, bit stuffing, HDLC flags and the CRC-16/X.25 FCS that Ax25 appends. decode() takes one run
 * of samples, measures mark and space over a sliding bit-long correlator and hands the sliced tone
 * to one or more Slicers; each recovers the bit clock with a small PLL and deframes. Frames come
 * out without their FCS, with the sample where their closing flag ended.
 */
package com.zalbemex.radio.pkt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Correlator AFSK decoder. With {@link #MULTI_SLICER} several slicers weigh mark against space
 * differently, so audio with tilted pre/de-emphasis still slices cleanly on one of them; with
 * {@link #BIT_FIX} a frame that fails its FCS by a single bit is repaired.
 */
public class AFSKDecoder {

    public static boolean MULTI_SLICER = true;
    public static boolean BIT_FIX = true;

    /** Mark weights of the slicers when MULTI_SLICER is on. */
    private static final float[] GAINS = {0.5f, 0.71f, 1f, 1.41f, 2f};

    /** One received frame: bytes without FCS, and the sample index where its closing flag ended. */
    public static final class Frame {
        public final byte[] data;
        public final int end;

        Frame(byte[] data, int end) {
            this.data = data;
            this.end = end;
        }
    }

    private final int rate;

    public AFSKDecoder(int sampleRate) {
        this.rate = sampleRate;
    }

    /** Decodes every frame in {@code pcm}, in the order their closing flags arrive. */
    public List<Frame> decode(short[] pcm) {
        int n = pcm.length, win = Math.max(2, Math.round(rate / 1200f));
        float[] mark = new float[n], space = new float[n];
        correlate(pcm, 1200, win, mark);
        correlate(pcm, 2200, win, space);
        float[] gains = MULTI_SLICER ? GAINS : new float[]{1f};
        List<Frame> out = new ArrayList<>();
        float[] level = new float[n];
        for (float g : gains) {
            for (int i = 0; i < n; i++) level[i] = mark[i] * g - space[i];
            new Slicer(rate).run(level, out);
        }
        return sorted(out);
    }

    /** Magnitude of the tone {@code hz} over the last {@code win} samples, at every sample. */
    private void correlate(short[] pcm, int hz, int win, float[] out) {
        double w = 2 * Math.PI * hz / rate, ph = 0, i = 0, q = 0;
        double[] ri = new double[win], rq = new double[win];
        for (int k = 0; k < pcm.length; k++) {
            int slot = k % win;
            i -= ri[slot];
            q -= rq[slot];
            ri[slot] = pcm[k] * Math.cos(ph);
            rq[slot] = pcm[k] * Math.sin(ph);
            i += ri[slot];
            q += rq[slot];
            ph += w;
            if (ph > 2 * Math.PI) ph -= 2 * Math.PI;
            out[k] = (float) Math.sqrt(i * i + q * q);
        }
    }

    /** Orders frames by end and drops the copies other slicers found of the same frame. */
    static List<Frame> sorted(List<Frame> in) {
        in.sort((a, b) -> Integer.compare(a.end, b.end));
        List<Frame> out = new ArrayList<>();
        for (Frame f : in) {
            boolean dup = false;
            for (Frame o : out) dup |= Math.abs(o.end - f.end) < 400 && Arrays.equals(o.data, f.data);
            if (!dup) out.add(f);
        }
        return out;
    }

    /**
     * Bit clock, NRZI and HDLC deframing over a sliced level (above 0 = mark). The PLL puts tone
     * changes half a bit before each sampling point.
     */
    static final class Slicer {
        private final double step;
        private double phase;
        private boolean prevSample, prevBit;
        private int ones, nbits;
        private boolean collecting;
        private final byte[] buf = new byte[400];

        Slicer(int rate) {
            step = 1200.0 / rate;
        }

        void run(float[] level, List<Frame> out) {
            for (int i = 0; i < level.length; i++) {
                boolean s = level[i] > 0;
                if (s != prevSample) phase -= (phase - 0.5) * 0.4;
                prevSample = s;
                phase += step;
                if (phase >= 1) {
                    phase -= 1;
                    bit(s == prevBit, i, out);
                    prevBit = s;
                }
            }
        }

        private void bit(boolean one, int at, List<Frame> out) {
            if (one) {
                if (++ones >= 7) collecting = false;   // abort
                else if (ones < 6) add(1);
                return;
            }
            if (ones == 5) {                           // stuffed zero
                ones = 0;
                return;
            }
            if (ones == 6) {                           // flag: the 0 and five 1s already added were its own
                nbits -= 6;
                if (collecting && nbits > 0 && nbits % 8 == 0) frame(nbits / 8, at, out);
                collecting = true;
                nbits = 0;
                ones = 0;
                return;
            }
            ones = 0;
            add(0);
        }

        private void add(int b) {
            if (!collecting) return;
            if (nbits >= buf.length * 8) {
                collecting = false;
                return;
            }
            int k = nbits >> 3;
            if ((nbits & 7) == 0) buf[k] = 0;
            buf[k] |= (byte) (b << (nbits & 7));
            nbits++;
        }

        private void frame(int len, int at, List<Frame> out) {
            if (len < 17) return;
            byte[] f = Arrays.copyOf(buf, len);
            if (fcsOk(f)) {
                out.add(new Frame(Arrays.copyOf(f, len - 2), at));
                return;
            }
            if (!BIT_FIX) return;
            for (int k = 0; k < len * 8; k++) {
                f[k >> 3] ^= (byte) (1 << (k & 7));
                if (fcsOk(f) && Ax25.plausibleAddresses(f)) {
                    out.add(new Frame(Arrays.copyOf(f, len - 2), at));
                    return;
                }
                f[k >> 3] ^= (byte) (1 << (k & 7));
            }
        }

        private static boolean fcsOk(byte[] f) {
            int c = Ax25.fcs(f, f.length - 2);
            return (f[f.length - 2] & 0xFF) == (c & 0xFF) && (f[f.length - 1] & 0xFF) == (c >> 8);
        }
    }
}
