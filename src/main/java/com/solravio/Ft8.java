/*
 * The FT8 physical layer at 8 kHz. A 77-bit payload from Ft8Message gains a CRC-14 and the 83
 * parity bits of the LDPC(174,91) code, and its 174 bits become 58 Gray-coded 8-FSK symbols
 * between three 7x7 Costas arrays: 79 tones 6.25 Hz apart, 160 ms each, sent as GFSK (BT 2).
 * The decoder builds a spectrogram at half a symbol and half a tone spacing, ranks places where
 * the Costas arrays stand out, turns each candidate's tone levels into bit likelihoods and runs
 * belief propagation on the sparse parity checks; a codeword whose CRC holds is unpacked by
 * Ft8Message. Only the parity-check table is written out: the encoder's generator is derived from
 * it once, in the static block.
 */
package com.solravio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** FT8 modem: tones and audio for a packed message, and decoding of a 15 s slot. */
public final class Ft8 {

    private Ft8() {}

    static final int RATE = 8000;
    /** Samples per symbol (160 ms); the spectrogram steps half of it. */
    static final int SPS = 1280, HOP = SPS / 2, NFFT = 2 * SPS;
    static final int NN = 79, N = 174, K = 91, M = 83;
    static final int[] COSTAS = {3, 1, 4, 0, 6, 5, 2};
    static final int[] GRAY = {0, 1, 3, 2, 5, 6, 4, 7};
    private static final int CRC_POLY = 0x2757;

    /**
     * Parity checks of the LDPC(174,91) code: the codeword bits (1-based) each check covers, 0
     * where a check has only six.
     */
    private static final short[][] NM = {
            {4, 31, 59, 91, 92, 96, 153}, {5, 32, 60, 93, 115, 146, 0}, {6, 24, 61, 94, 122, 151, 0},
            {7, 33, 62, 95, 96, 143, 0}, {8, 25, 63, 83, 93, 96, 148}, {6, 32, 64, 97, 126, 138, 0},
            {5, 34, 65, 78, 98, 107, 154}, {9, 35, 66, 99, 139, 146, 0}, {10, 36, 67, 100, 107, 126, 0},
            {11, 37, 67, 87, 101, 139, 158}, {12, 38, 68, 102, 105, 155, 0}, {13, 39, 69, 103, 149, 162, 0},
            {8, 40, 70, 82, 104, 114, 145}, {14, 41, 71, 88, 102, 123, 156}, {15, 42, 59, 106, 123, 159, 0},
            {1, 33, 72, 106, 107, 157, 0}, {16, 43, 73, 108, 141, 160, 0}, {17, 37, 74, 81, 109, 131, 154},
            {11, 44, 75, 110, 121, 166, 0}, {45, 55, 64, 111, 130, 161, 173}, {8, 46, 71, 112, 119, 166, 0},
            {18, 36, 76, 89, 113, 114, 143}, {19, 38, 77, 104, 116, 163, 0}, {20, 47, 70, 92, 138, 165, 0},
            {2, 48, 74, 113, 128, 160, 0}, {21, 45, 78, 83, 117, 121, 151}, {22, 47, 58, 118, 127, 164, 0},
            {16, 39, 62, 112, 134, 158, 0}, {23, 43, 79, 120, 131, 145, 0}, {19, 35, 59, 73, 110, 125, 161},
            {20, 36, 63, 94, 136, 161, 0}, {14, 31, 79, 98, 132, 164, 0}, {3, 44, 80, 124, 127, 169, 0},
            {19, 46, 81, 117, 135, 167, 0}, {7, 49, 58, 90, 100, 105, 168}, {12, 50, 61, 118, 119, 144, 0},
            {13, 51, 64, 114, 118, 157, 0}, {24, 52, 76, 129, 148, 149, 0}, {25, 53, 69, 90, 101, 130, 156},
            {20, 46, 65, 80, 120, 140, 170}, {21, 54, 77, 100, 140, 171, 0}, {35, 82, 133, 142, 171, 174, 0},
            {14, 30, 83, 113, 125, 170, 0}, {4, 29, 68, 120, 134, 173, 0}, {1, 4, 52, 57, 86, 136, 152},
            {26, 51, 56, 91, 122, 137, 168}, {52, 84, 110, 115, 145, 168, 0}, {7, 50, 81, 99, 132, 173, 0},
            {23, 55, 67, 95, 172, 174, 0}, {26, 41, 77, 109, 141, 148, 0}, {2, 27, 41, 61, 62, 115, 133},
            {27, 40, 56, 124, 125, 126, 0}, {18, 49, 55, 124, 141, 167, 0}, {6, 33, 85, 108, 116, 156, 0},
            {28, 48, 70, 85, 105, 129, 158}, {9, 54, 63, 131, 147, 155, 0}, {22, 53, 68, 109, 121, 174, 0},
            {3, 13, 48, 78, 95, 123, 0}, {31, 69, 133, 150, 155, 169, 0}, {12, 43, 66, 89, 97, 135, 159},
            {5, 39, 75, 102, 136, 167, 0}, {2, 54, 86, 101, 135, 164, 0}, {15, 56, 87, 108, 119, 171, 0},
            {10, 44, 82, 91, 111, 144, 149}, {23, 34, 71, 94, 127, 153, 0}, {11, 49, 88, 92, 142, 157, 0},
            {29, 34, 87, 97, 147, 162, 0}, {30, 50, 60, 86, 137, 142, 162}, {10, 53, 66, 84, 112, 128, 165},
            {22, 57, 85, 93, 140, 159, 0}, {28, 32, 72, 103, 132, 166, 0}, {28, 29, 84, 88, 117, 143, 150},
            {1, 26, 45, 80, 128, 147, 0}, {17, 27, 89, 103, 116, 153, 0}, {51, 57, 98, 163, 165, 172, 0},
            {21, 37, 73, 138, 152, 169, 0}, {16, 47, 76, 130, 137, 154, 0}, {3, 24, 30, 72, 104, 139, 0},
            {9, 40, 90, 106, 134, 151, 0}, {15, 58, 60, 74, 111, 150, 163}, {18, 42, 79, 144, 146, 152, 0},
            {25, 38, 65, 99, 122, 160, 0}, {17, 42, 75, 129, 170, 172, 0},
    };

    /** Checks each codeword bit takes part in (0-based), three per bit. */
    private static final int[][] MN = new int[N][3];
    /** Parity bit i is the XOR of the message bits set in GEN[i]. */
    private static final boolean[][] GEN = new boolean[M][K];

    static {
        int[] fill = new int[N];
        for (int m = 0; m < M; m++)
            for (short v : NM[m]) if (v > 0) MN[v - 1][fill[v - 1]++] = m;
        // Row-reduce the checks until the parity columns form the identity; each row then reads
        // one parity bit off the message bits.
        boolean[][] h = new boolean[M][N];
        for (int m = 0; m < M; m++) for (short v : NM[m]) if (v > 0) h[m][v - 1] = true;
        for (int i = 0; i < M; i++) {
            int col = K + i, r = i;
            while (!h[r][col]) r++;
            boolean[] t = h[r]; h[r] = h[i]; h[i] = t;
            for (int o = 0; o < M; o++)
                if (o != i && h[o][col]) for (int c = 0; c < N; c++) h[o][c] ^= h[i][c];
        }
        for (int i = 0; i < M; i++) System.arraycopy(h[i], 0, GEN[i], 0, K);
    }

    /** One decoded message. */
    public static final class Decode {
        public final int snrDb;
        /** Start time against the nominal 0.5 s into the slot, s. */
        public final double dtS;
        /** Audio frequency of the lowest tone, Hz. */
        public final double freqHz;
        public final String text;

        Decode(int snrDb, double dtS, double freqHz, String text) {
            this.snrDb = snrDb;
            this.dtS = dtS;
            this.freqHz = freqHz;
            this.text = text;
        }
    }

    // ---- encoding ----

    /** CRC-14 of the 77 message bits followed by five zero bits. */
    static int crc14(boolean[] bits) {
        int r = 0;
        for (int i = 0; i < 82; i++) {
            boolean top = (((r >> 13) & 1) == 1) ^ (i < 77 && bits[i]);
            r = (r << 1) & 0x3FFF;
            if (top) r ^= CRC_POLY;
        }
        return r;
    }

    /** The 174-bit codeword: message, CRC, parity. */
    static boolean[] codeword(byte[] packed77) {
        boolean[] c = new boolean[N];
        for (int i = 0; i < 77; i++) c[i] = ((packed77[i >> 3] >> (7 - (i & 7))) & 1) == 1;
        int crc = crc14(c);
        for (int i = 0; i < 14; i++) c[77 + i] = ((crc >> (13 - i)) & 1) == 1;
        for (int p = 0; p < M; p++) {
            boolean x = false;
            for (int j = 0; j < K; j++) x ^= GEN[p][j] && c[j];
            c[K + p] = x;
        }
        return c;
    }

    /** The 79 channel tones (0..7) for a packed 77-bit message. */
    public static int[] tones(byte[] packed77) {
        boolean[] c = codeword(packed77);
        int[] t = new int[NN];
        for (int s = 0, bit = 0; s < NN; s++) {
            int inBlock = s % 36;
            if (inBlock < 7) {
                t[s] = COSTAS[inBlock];
                continue;
            }
            int v = (c[bit] ? 4 : 0) | (c[bit + 1] ? 2 : 0) | (c[bit + 2] ? 1 : 0);
            bit += 3;
            t[s] = GRAY[v];
        }
        return t;
    }

    /**
     * The message as 8 kHz GFSK audio: {@code leadMs} of silence, then the 79 tones from
     * {@code baseHz} at {@code amplitude} (1 = full scale), with short ramps at both ends.
     */
    public static short[] pcm(byte[] packed77, double baseHz, int leadMs, double amplitude) {
        int[] tones = tones(packed77);
        int lead = Math.max(0, leadMs) * RATE / 1000, nWave = NN * SPS;
        // Gaussian-filtered frequency pulse over three symbols: the difference of two error
        // functions, BT = 2.
        double[] pulse = new double[3 * SPS];
        double c = Math.PI * Math.sqrt(2 / Math.log(2)) * 2.0;
        for (int i = 0; i < pulse.length; i++) {
            double t = i / (double) SPS - 1.5;
            pulse[i] = (erf(c * (t + 0.5)) - erf(c * (t - 0.5))) / 2;
        }
        double peak = 2 * Math.PI / SPS;
        double[] dphi = new double[nWave + 2 * SPS];
        Arrays.fill(dphi, 2 * Math.PI * baseHz / RATE);
        for (int s = 0; s < NN; s++)
            for (int j = 0; j < pulse.length; j++) dphi[s * SPS + j] += peak * tones[s] * pulse[j];
        // The first and last tones are held on either side so the edges do not sag.
        for (int j = 0; j < 2 * SPS; j++) {
            dphi[j] += peak * pulse[j + SPS] * tones[0];
            dphi[j + NN * SPS] += peak * pulse[j] * tones[NN - 1];
        }
        short[] out = new short[lead + nWave];
        int ramp = SPS / 8;
        double phi = 0;
        for (int k = 0; k < nWave; k++) {
            double env = k < ramp ? (1 - Math.cos(Math.PI * k / ramp)) / 2
                    : k >= nWave - ramp ? (1 - Math.cos(Math.PI * (nWave - 1 - k) / ramp)) / 2 : 1;
            out[lead + k] = (short) Math.round(32767 * amplitude * env * Math.sin(phi));
            phi = (phi + dphi[k + SPS]) % (2 * Math.PI);
        }
        return out;
    }

    /** Error function (Abramowitz and Stegun 7.1.26, error below 1.5e-7). */
    private static double erf(double x) {
        double t = 1 / (1 + 0.3275911 * Math.abs(x));
        double y = 1 - t * (0.254829592 + t * (-0.284496736 + t * (1.421413741
                + t * (-1.453152027 + t * 1.061405429)))) * Math.exp(-x * x);
        return x < 0 ? -y : y;
    }

    // ---- decoding ----

    /** Lowest and highest tone-0 frequency searched, Hz. */
    private static final double F_LO = 100, F_HI = 3100;
    private static final int MAX_CANDIDATES = 120, BP_ROUNDS = 30;
    private static final double MIN_SYNC_DB = 2.5;

    /** Every message found in the first {@code n} samples (a 15 s slot at 8 kHz). */
    public static List<Decode> decode(float[] audio, int n, Ft8Message.Hashes hashes) {
        int steps = (n - NFFT) / HOP + 1;
        List<Decode> out = new ArrayList<>();
        if (steps < 2 * NN) return out;
        int b0 = (int) (F_LO * NFFT / RATE), nb = (int) ((F_HI - F_LO) * NFFT / RATE) + 16;
        // Power in dB, [step][bin - b0]; each window spans two symbols with a Hann taper.
        float[][] wf = new float[steps][nb];
        MixedFft fft = new MixedFft(NFFT);
        double[] re = new double[NFFT], im = new double[NFFT];
        for (int t = 0; t < steps; t++) {
            for (int i = 0; i < NFFT; i++) {
                double w = Math.sin(Math.PI * i / NFFT);
                re[i] = audio[t * HOP + i] * w * w;
                im[i] = 0;
            }
            fft.transform(re, im);
            for (int b = 0; b < nb; b++) {
                int k = b0 + b;
                wf[t][b] = (float) (10 * Math.log10(re[k] * re[k] + im[k] * im[k] + 1e-12));
            }
        }
        float[] all = new float[steps * nb];
        for (int t = 0; t < steps; t++) System.arraycopy(wf[t], 0, all, t * nb, nb);
        Arrays.sort(all);
        float noiseDb = all[all.length / 2];

        // Costas search: symbol s of a candidate is read at step t0 + 2s, whose window is centred
        // on it when the signal starts at sample HOP * (t0 + 1); tone k is at bin b + 2k.
        List<double[]> cands = new ArrayList<>();
        for (int t0 = 0; t0 + 2 * (NN - 1) < steps; t0++)
            for (int b = 0; b + 14 < nb - 1; b++) {
                double score = 0;
                int count = 0;
                for (int blk = 0; blk < 3; blk++)
                    for (int k = 0; k < 7; k++) {
                        float[] row = wf[t0 + 2 * (36 * blk + k)];
                        int at = b + 2 * COSTAS[k];
                        double p = row[at];
                        if (COSTAS[k] > 0) { score += p - row[at - 2]; count++; }
                        if (COSTAS[k] < 7) { score += p - row[at + 2]; count++; }
                    }
                score /= count;
                if (score >= MIN_SYNC_DB) cands.add(new double[]{score, t0, b});
            }
        cands.sort((x, y) -> Double.compare(y[0], x[0]));

        Set<String> seen = new HashSet<>();
        for (int ci = 0; ci < cands.size() && ci < MAX_CANDIDATES; ci++) {
            int t0 = (int) cands.get(ci)[1], b = (int) cands.get(ci)[2];
            boolean[] c = bp(likelihoods(wf, t0, b));
            if (c == null) continue;
            byte[] c77 = new byte[10];
            for (int i = 0; i < 77; i++) if (c[i]) c77[i >> 3] |= (byte) (0x80 >> (i & 7));
            String text = Ft8Message.unpack(c77, hashes);
            if (text == null || text.isEmpty() || !seen.add(text)) continue;
            int[] tones = tones(c77);
            double sig = 0;
            for (int s = 0; s < NN; s++) sig += Math.pow(10, wf[t0 + 2 * s][b + 2 * tones[s]] / 10);
            // Signal over the noise in one bin (1.5 bins of Hann noise bandwidth), then referred to
            // 2500 Hz as FT8 reports are. The median bin, 1.6 dB under the mean noise, about makes
            // up for the part of a tone the two-symbol window loses.
            double snr = 10 * Math.log10(Math.max(1e-3, sig / NN / Math.pow(10, noiseDb / 10) - 1))
                    - 10 * Math.log10(2500 / (1.5 * RATE / NFFT));
            out.add(new Decode((int) Math.round(Math.max(-30, Math.min(49, snr))),
                    (HOP * (t0 + 1)) / (double) RATE - 0.5, (b0 + b) * (double) RATE / NFFT, text));
        }
        return out;
    }

    /** Bit likelihoods (positive = 1) of the 58 data symbols of a candidate, normalised. */
    private static double[] likelihoods(float[][] wf, int t0, int b) {
        double[] llr = new double[N];
        double[] s2 = new double[8];
        int bit = 0;
        for (int s = 0; s < NN; s++) {
            if (s % 36 < 7) continue;
            float[] row = wf[t0 + 2 * s];
            for (int j = 0; j < 8; j++) s2[j] = row[b + 2 * GRAY[j]];
            for (int k = 0; k < 3; k++) {
                int mask = 4 >> k;
                double one = -1e9, zero = -1e9;
                for (int j = 0; j < 8; j++) {
                    if ((j & mask) != 0) one = Math.max(one, s2[j]);
                    else zero = Math.max(zero, s2[j]);
                }
                llr[bit++] = one - zero;
            }
        }
        double sum = 0, sum2 = 0;
        for (double v : llr) { sum += v; sum2 += v * v; }
        double var = sum2 / N - (sum / N) * (sum / N);
        double scale = var > 0 ? Math.sqrt(24 / var) : 1;
        for (int i = 0; i < N; i++) llr[i] *= scale;
        return llr;
    }

    /** Belief propagation on the parity checks; the codeword once checks and CRC hold, else null. */
    private static boolean[] bp(double[] llr) {
        // Messages use the log(P0/P1) sign: toC[m][i] from bit NM[m][i], toV[n][j] from check MN[n][j].
        double[][] toV = new double[N][3];
        double[][] toC = new double[M][7];
        boolean[] c = new boolean[N];
        for (int round = 0; round < BP_ROUNDS; round++) {
            for (int n = 0; n < N; n++) c[n] = -llr[n] + toV[n][0] + toV[n][1] + toV[n][2] < 0;
            if (checksHold(c)) {
                int crc = 0;
                for (int i = 0; i < 14; i++) crc = (crc << 1) | (c[77 + i] ? 1 : 0);
                return crc == crc14(c) ? c : null;
            }
            for (int m = 0; m < M; m++)
                for (int i = 0; i < 7; i++) {
                    int v = NM[m][i] - 1;
                    if (v < 0) continue;
                    double total = -llr[v];
                    for (int j = 0; j < 3; j++) if (MN[v][j] != m) total += toV[v][j];
                    toC[m][i] = Math.tanh(total / 2);
                }
            for (int n = 0; n < N; n++)
                for (int j = 0; j < 3; j++) {
                    int m = MN[n][j];
                    double prod = 1;
                    for (int i = 0; i < 7; i++) {
                        int v = NM[m][i] - 1;
                        if (v >= 0 && v != n) prod *= toC[m][i];
                    }
                    prod = Math.max(-0.999999, Math.min(0.999999, prod));
                    toV[n][j] = Math.log((1 + prod) / (1 - prod));
                }
        }
        return null;
    }

    private static boolean checksHold(boolean[] c) {
        for (short[] row : NM) {
            boolean x = false;
            for (short v : row) if (v > 0) x ^= c[v - 1];
            if (x) return false;
        }
        return true;
    }

    /**
     * In-place discrete Fourier transform of any length, by mixed-radix decimation in time over
     * the length's prime factors (2560 = 2^9 * 5 for FT8).
     */
    public static final class MixedFft {
        private final int n;
        private final double[] cos, sin;

        public MixedFft(int n) {
            this.n = n;
            cos = new double[n];
            sin = new double[n];
            for (int i = 0; i < n; i++) {
                cos[i] = Math.cos(2 * Math.PI * i / n);
                sin[i] = -Math.sin(2 * Math.PI * i / n);
            }
        }

        public void transform(double[] re, double[] im) {
            double[] r = re.clone(), i = im.clone();
            step(r, i, 0, 1, n, re, im, 0);
        }

        /** DFT of the len samples in[off + k*stride] into out[at .. at + len). */
        private void step(double[] inR, double[] inI, int off, int stride, int len,
                          double[] outR, double[] outI, int at) {
            if (len == 1) {
                outR[at] = inR[off];
                outI[at] = inI[off];
                return;
            }
            int p = 2;
            while (len % p != 0) p++;
            int m = len / p;
            // Sub-transforms of every p-th sample, side by side, then p-point butterflies.
            double[] subR = new double[len], subI = new double[len];
            for (int q = 0; q < p; q++) step(inR, inI, off + q * stride, stride * p, m, subR, subI, q * m);
            int unit = n / len;
            for (int k = 0; k < m; k++)
                for (int s = 0; s < p; s++) {
                    int kk = k + s * m;
                    double sr = 0, si = 0;
                    for (int q = 0; q < p; q++) {
                        int w = (int) ((long) q * kk % len) * unit;
                        double xr = subR[q * m + k], xi = subI[q * m + k];
                        sr += xr * cos[w] - xi * sin[w];
                        si += xr * sin[w] + xi * cos[w];
                    }
                    outR[at + kk] = sr;
                    outI[at + kk] = si;
                }
        }
    }
}
