/*
 * M17 receive through a held radio's audio path: 8 kHz audio is centred, interpolated six-fold to
 * 48 kHz (10 samples a symbol), passed through the root-raised-cosine matched filter and then the
 * 41-tap symbol-spaced equaliser that HeldFit fits for the radio. The sync hunt correlates every
 * 48 kHz position with the LSF, stream and packet sync words; where one stands out, the frame is
 * levelled by the line through its eight sync symbols and decoded. A decode counts only when its
 * re-encoded bits agree with the received ones, and that agreement is the hit's score. Hits a
 * whole number of frames apart form chains.
 */
package com.solravio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Sync hunt, matched filter and equaliser of the held-radio M17 path. */
public final class HeldPath {

    private HeldPath() {}

    /** 48 kHz samples per symbol and per 192-symbol frame. */
    static final int SPS = 10, FRAME48 = 192 * SPS;
    /** Equaliser taps and the centre one (symbols before the frame that a window holds). */
    static final int TAPS = 41, L = 20;
    /** 8 kHz samples before the hunt start that the filters need. */
    private static final int MARGIN = 80;
    /** Least sync correlation worth a decode. */
    private static final double SYNC_MIN = 0.9;
    /** Drift allowed between chained frames, 48 kHz samples a frame. */
    private static final int DRIFT = 12;

    private static final int[] SYNC_LSF = syncSymbols(M17.SYNC_LSF), SYNC_PKT = syncSymbols(M17.SYNC_PKT);

    /** One decoded frame; at most one of stream, packet and link is set. */
    public static final class FrameHit {
        public final M17.Stream stream;
        public final M17.Packet packet;
        public final M17.Lsf link;
        /** Share of the coded bits the decode re-encodes to, from 0 (chance) to 1. */
        public final float score;
        /** First sync symbol, in 48 kHz samples from origin8 × 6. */
        public final int syncAt;

        FrameHit(M17.Stream stream, M17.Packet packet, M17.Lsf link, float score, int syncAt) {
            this.stream = stream;
            this.packet = packet;
            this.link = link;
            this.score = score;
            this.syncAt = syncAt;
        }

        public boolean lsf() {
            return link != null;
        }
    }

    /** What one hunt over a buffer found. */
    public static final class Live {
        /** Runs of frames 1920 samples (48 kHz) apart, in time order. */
        public final List<List<FrameHit>> chains;
        /** The 8 kHz index syncAt counts from. */
        public final int origin8;
        /** Where the next hunt may start, 8 kHz. */
        public final int resume8;

        Live(List<List<FrameHit>> chains, int origin8, int resume8) {
            this.chains = chains;
            this.origin8 = origin8;
            this.resume8 = resume8;
        }
    }

    /**
     * Hunts {@code audio8k[0..n)} from {@code ignore} on. While a transmission is {@code open} a
     * weaker frame is still taken.
     */
    public static Live live(short[] audio8k, int n, double[] taps41, int ignore, boolean open) {
        int origin8 = Math.max(0, Math.min(ignore, n) - MARGIN);
        double[] x = signed(Arrays.copyOfRange(audio8k, origin8, n), n - origin8);
        double[] y = equalise(matched(resample6(x)), taps41);
        int from = Math.max(0, (ignore - origin8) * 6 - DRIFT);
        List<FrameHit> hits = new ArrayList<>();
        double need = open ? 0.93 : 0.96;
        double[] cl = correlation(y, SYNC_LSF), cp = correlation(y, SYNC_PKT);
        for (int t = from; t + FRAME48 <= y.length; t++) {
            FrameHit h = null;
            if (peak(cl, t)) {
                h = frame(y, t, SYNC_LSF, 0, need);
                if (h == null) h = frame(y, t, negate(SYNC_LSF), 1, need);
            }
            if (h == null && peak(cp, t)) h = frame(y, t, SYNC_PKT, 2, need);
            if (h == null) continue;
            hits.add(h);
            // The next frame cannot start inside this one.
            t += FRAME48 - DRIFT - 1;
        }
        List<List<FrameHit>> chains = new ArrayList<>();
        List<FrameHit> chain = null;
        for (FrameHit h : hits) {
            // A chain may bridge up to two lost frames.
            boolean joins = false;
            if (chain != null) {
                int d = h.syncAt - chain.get(chain.size() - 1).syncAt;
                for (int k = 1; k <= 3; k++) joins |= Math.abs(d - k * FRAME48) <= k * DRIFT;
            }
            if (!joins) chains.add(chain = new ArrayList<>());
            chain.add(h);
        }
        // Seven frames hold every LICH piece, so that much is hunted again with the new audio.
        return new Live(chains, origin8, Math.max(ignore, n - 7 * FRAME48 / 6 - MARGIN));
    }

    /** Every frame in a whole buffer. */
    public static List<FrameHit> decode(short[] pcm, int n, double[] params41, boolean open) {
        List<FrameHit> out = new ArrayList<>();
        for (List<FrameHit> chain : live(pcm, n, params41, 0, open).chains) out.addAll(chain);
        return out;
    }

    /**
     * FRAME + TAPS − 1 matched-filter samples a symbol apart, from L symbols before the frame at
     * {@code syncAt}: HeldFit's window. Null when the audio does not reach that far.
     */
    public static double[] rawWindow(short[] audio, int origin8, int syncAt) {
        int first = origin8 * 6 + syncAt - L * SPS, last = first + (192 + TAPS - 2) * SPS;
        int start8 = first / 6 - MARGIN, end8 = last / 6 + MARGIN;
        if (first < 0 || start8 < 0 || end8 > audio.length) return null;
        double[] x = matched(resample6(signed(Arrays.copyOfRange(audio, start8, end8), end8 - start8)));
        double[] out = new double[192 + TAPS - 1];
        for (int j = 0; j < out.length; j++) out[j] = x[first - start8 * 6 + j * SPS];
        return out;
    }

    /** The first n samples less their mean. */
    public static double[] signed(short[] a, int n) {
        double mean = 0;
        for (int i = 0; i < n; i++) mean += a[i];
        mean /= Math.max(1, n);
        double[] out = new double[n];
        for (int i = 0; i < n; i++) out[i] = a[i] - mean;
        return out;
    }

    /** Blackman-windowed sinc over 16 input samples each side; sample i lands on 6i. */
    private static final double[] INTERP = new double[6 * 16 + 1];

    static {
        for (int d = 0; d < INTERP.length; d++) {
            double t = d / 6.0, w = Math.PI * d / INTERP.length;
            INTERP[d] = (t == 0 ? 1 : Math.sin(Math.PI * t) / (Math.PI * t))
                    * (0.42 + 0.5 * Math.cos(w) + 0.08 * Math.cos(2 * w));
        }
    }

    /** Six-fold interpolation, 8 to 48 kHz. */
    public static double[] resample6(double[] x8k) {
        double[] out = new double[x8k.length * 6];
        for (int m = 0; m < out.length; m++) {
            double s = 0;
            for (int j = Math.max(0, (m - 96 + 5) / 6); j < x8k.length && 6 * j <= m + 96; j++)
                s += x8k[j] * INTERP[Math.abs(m - 6 * j)];
            out[m] = s;
        }
        return out;
    }

    /** Root-raised-cosine (alpha 0.5) over four symbols each side, unit gain at DC. */
    private static final double[] RRC = new double[8 * SPS + 1];

    static {
        double a = 0.5, sum = 0;
        for (int i = 0; i < RRC.length; i++) {
            double t = (i - 4 * SPS) / (double) SPS;
            double v;
            if (t == 0) v = 1 - a + 4 * a / Math.PI;
            else if (Math.abs(Math.abs(t) - 1 / (4 * a)) < 1e-9)
                v = a / Math.sqrt(2) * ((1 + 2 / Math.PI) * Math.sin(Math.PI / (4 * a))
                        + (1 - 2 / Math.PI) * Math.cos(Math.PI / (4 * a)));
            else v = (Math.sin(Math.PI * t * (1 - a)) + 4 * a * t * Math.cos(Math.PI * t * (1 + a)))
                        / (Math.PI * t * (1 - 16 * a * a * t * t));
            RRC[i] = v;
            sum += v;
        }
        for (int i = 0; i < RRC.length; i++) RRC[i] /= sum;
    }

    /** The M17 matched filter at 48 kHz. */
    public static double[] matched(double[] x48) {
        return fir(x48, RRC, 1);
    }

    /** The 41-tap equaliser, taps a symbol (10 samples) apart, centre tap 20. */
    public static double[] equalise(double[] x48, double[] taps41) {
        return fir(x48, taps41, SPS);
    }

    /** out[t] = Σ h[k]·x[t + (centre − k)·spacing], zero outside x. */
    private static double[] fir(double[] x, double[] h, int spacing) {
        int c = h.length / 2;
        double[] out = new double[x.length];
        for (int t = 0; t < x.length; t++) {
            double s = 0;
            for (int k = 0; k < h.length; k++) {
                int i = t + (c - k) * spacing;
                if (i >= 0 && i < x.length) s += h[k] * x[i];
            }
            out[t] = s;
        }
        return out;
    }

    private static int[] syncSymbols(int sync) {
        int[] s = new int[8];
        for (int i = 0; i < 8; i++) s[i] = M17.SYMBOL_MAP[(sync >> (14 - 2 * i)) & 3];
        return s;
    }

    private static int[] negate(int[] s) {
        int[] out = new int[s.length];
        for (int i = 0; i < s.length; i++) out[i] = -s[i];
        return out;
    }

    /** Normalised correlation of the eight symbols from each position with a sync word. */
    private static double[] correlation(double[] y, int[] sync) {
        double[] c = new double[y.length];
        for (int t = 0; t + 7 * SPS < y.length; t++) {
            double xy = 0, xx = 0;
            for (int i = 0; i < 8; i++) {
                double v = y[t + i * SPS];
                xy += v * sync[i];
                xx += v * v;
            }
            c[t] = xx > 1e-9 ? xy / Math.sqrt(xx * 72) : 0;
        }
        return c;
    }

    /** |c| is high at t and no higher within half a symbol. */
    private static boolean peak(double[] c, int t) {
        double v = Math.abs(c[t]);
        if (v < SYNC_MIN) return false;
        for (int d = -SPS / 2; d <= SPS / 2; d++)
            if (d != 0 && t + d >= 0 && t + d < c.length && Math.abs(c[t + d]) > v) return false;
        return true;
    }

    /**
     * Levels the frame at t by the line through its sync symbols and decodes it as an LSF (kind
     * 0), stream (1) or packet (2) frame; null unless the decode re-encodes to at least
     * {@code need} of the received bits.
     */
    private static FrameHit frame(double[] y, int t, int[] sync, int kind, double need) {
        double sy = 0, ss = 0, sxy = 0, sxx = 0;
        for (int i = 0; i < 8; i++) {
            double v = y[t + i * SPS];
            sy += v;
            ss += sync[i];
            sxy += v * sync[i];
            sxx += sync[i] * sync[i];
        }
        double gain = (8 * sxy - sy * ss) / (8 * sxx - ss * ss), offset = (sy - gain * ss) / 8;
        if (Math.abs(gain) < 1e-9) return null;
        float[] soft = new float[192];
        for (int i = 0; i < 192; i++) soft[i] = (float) ((y[t + i * SPS] - offset) / gain);
        float[] bits = M17.softBits(soft, 8);
        byte[] coded;
        M17.Stream stream = null;
        M17.Packet packet = null;
        M17.Lsf link = null;
        int from = 0;
        if (kind == 0) {
            link = M17.decodeLsf(soft, 8);
            if (!link.crcOk) return null;
            coded = M17.convEncode(M17.bits(link.raw, 240), M17.P1, 368);
        } else if (kind == 1) {
            stream = M17.decodeStream(soft, 8);
            byte[] payload = new byte[18];
            payload[0] = (byte) (stream.fn >> 8);
            payload[1] = (byte) stream.fn;
            System.arraycopy(stream.payload, 0, payload, 2, 16);
            coded = new byte[368];
            System.arraycopy(M17.convEncode(M17.bits(payload, 144), M17.P2, 272), 0, coded, 96, 272);
            // Without a LICH only the payload bits can be checked.
            if (stream.lich == null) from = 96;
            else for (int g = 0; g < 4; g++) {
                int data = 0;
                for (int b = 0; b < 12; b++) {
                    int at = g * 12 + b;
                    data = (data << 1) | ((stream.lich[at >> 3] >> (7 - (at & 7))) & 1);
                }
                int word = M17.golay(data);
                for (int j = 0; j < 24; j++) coded[g * 24 + j] = (byte) ((word >> (23 - j)) & 1);
            }
        } else {
            packet = M17.decodePacket(soft, 8);
            coded = M17.convEncode(M17.packetBits(packet.chunk, packet.eof, packet.counter), M17.P3, 368);
        }
        int agree = 0;
        for (int i = from; i < 368; i++) if ((bits[i] > 0) == (coded[i] == 1)) agree++;
        double share = agree / (double) (368 - from);
        if (share < need) return null;
        return new FrameHit(stream, packet, link, (float) (2 * share - 1), t);
    }
}
