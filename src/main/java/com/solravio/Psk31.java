package com.solravio;

/**
 * BPSK31 (31.25 Bd, Varicode) on 8 kHz PCM: a receiver whose carrier tunes
 * itself from the recent audio, and an encoder.
 *
 * <p>Reception mixes the audio down at the carrier, sums it over 2 ms and then
 * over one symbol (16 of those sums). The symbol clock is the one of those 16
 * phases whose level is highest on average. Each symbol is compared with the
 * one before: the same phase is a 1, a reversal a 0. The phase step squared
 * (which takes the modulation away) is averaged: its length tells how clean
 * the signal is, its angle how far the carrier is off, which steers it (AFC).
 * Only a clean signal is decoded; a character ends at two 0 bits.</p>
 */
public final class Psk31 {
    private static final double BAUD = 31.25;
    private static final int sampleRate = 8000;
    private static final int samplesPerBit = 256;   // sampleRate / BAUD
    private static final double SQUELCH = 0.6;

    /** Varicode of character codes 0..127. */
    private static final String[] VARICODE = (
        "1010101011 1011011011 1011101101 1101110111 1011101011 1101011111 1011101111 1011111101 "
        + "1011111111 11101111 11101 1101101111 1011011101 11111 1101110101 1110101011 1011110111 "
        + "1011110101 1110101101 1110101111 1101011011 1101101011 1101101101 1101010111 1101111011 "
        + "1101111101 1110110111 1101010101 1101011101 1110111011 1011111011 1101111111 1 111111111 "
        + "101011111 111110101 111011011 1011010101 1010111011 101111111 11111011 11110111 101101111 "
        + "111011111 1110101 110101 1010111 110101111 10110111 10111101 11101101 11111111 101110111 "
        + "101011011 101101011 110101101 110101011 110110111 11110101 110111101 111101101 1010101 "
        + "111010111 1010101111 1010111101 1111101 11101011 10101101 10110101 1110111 11011011 "
        + "11111101 101010101 1111111 111111101 101111101 11010111 10111011 11011101 10101011 "
        + "11010101 111011101 10101111 1101111 1101101 101010111 110110101 101011101 101110101 "
        + "101111011 1010101101 111110111 111101111 111111011 1010111111 101101101 1011011111 1011 "
        + "1011111 101111 101101 11 111101 1011011 101011 1101 111101011 10111111 11011 111011 1111 "
        + "111 111111 110111111 10101 10111 101 110111 1111011 1101011 11011111 1011101 111010101 "
        + "1010110111 110111011 1010110101 1011010111 1110110101").split(" ");

    public interface Listener {
        /** One copied character. */
        void onChar(char c);
    }

    private final Listener listener;
    public double hz() { return hz; }
    public boolean locked() { return locked; }

    private double hz = 1000;       // self-tuned carrier
    private boolean locked;

    public Psk31(Listener listener) {
        this.listener = listener;
    }

    // Ring of recent samples for the tuning scan (length is a power of two).
    private final short[] hist = new short[1 << 12];
    private int histPos, sinceTune;

    // Mixer phase, the 2 ms sums, and the one-symbol running sum (zI, zQ) of the last 16 of them.
    private double phase, sumI, sumQ, zI, zQ;
    private int sums, slot, sinceSymbol, clock;
    private final double[] ringI = new double[16], ringQ = new double[16], slotLevel = new double[16];
    // Last symbol, the average squared phase step, and the Varicode bits so far.
    private double lastI, lastQ, avgI, avgQ;
    private int code;

    public void process(byte[] pcm, int n) {
        for (int i = 0; i + 1 < n; i += 2) {
            sample((short) (((pcm[i] & 0xFF) | (pcm[i + 1] << 8))));
        }
    }

    private void sample(short s) {
        hist[histPos] = s;
        histPos = (histPos + 1) & (hist.length - 1);
        // Every 0.5 s without a clean signal the carrier is looked for again.
        if (++sinceTune >= 4000) {
            sinceTune = 0;
            if (Math.hypot(avgI, avgQ) < SQUELCH) tune();
        }
        double x = s / 32768.0;
        phase += 2 * Math.PI * hz / sampleRate;
        if (phase > 2 * Math.PI) phase -= 2 * Math.PI;
        sumI += x * Math.cos(phase);
        sumQ -= x * Math.sin(phase);
        if (++sums < samplesPerBit / 16) return;
        sums = 0;
        zI += sumI - ringI[slot];
        zQ += sumQ - ringQ[slot];
        ringI[slot] = sumI;
        ringQ[slot] = sumQ;
        sumI = sumQ = 0;
        // The symbol is read in the clock slot with the highest average level.
        slotLevel[slot] += (Math.hypot(zI, zQ) - slotLevel[slot]) * 0.05;
        if (++sinceSymbol > 8 && slot == clock) {
            sinceSymbol = 0;
            symbol();
            for (int i = 0; i < 16; i++) if (slotLevel[i] > slotLevel[clock]) clock = i;
        }
        slot = (slot + 1) & 15;
    }

    private void symbol() {
        double dI = zI * lastI + zQ * lastQ, dQ = zQ * lastI - zI * lastQ;     // z times conj(last)
        lastI = zI;
        lastQ = zQ;
        double sqI = dI * dI - dQ * dQ, sqQ = 2 * dI * dQ, m = Math.hypot(sqI, sqQ);
        if (m == 0) return;
        avgI += (sqI / m - avgI) * 0.1;
        avgQ += (sqQ / m - avgQ) * 0.1;
        if (Math.hypot(avgI, avgQ) < SQUELCH) {
            code = 0;
            locked = false;
            return;
        }
        locked = true;
        double drift = Math.atan2(avgQ, avgI) / 2;                 // radians per symbol
        hz += drift * BAUD / (2 * Math.PI) * 0.05;
        code = code << 1 | (dI * Math.cos(drift) + dQ * Math.sin(drift) > 0 ? 1 : 0);
        if ((code & 3) == 0) {
            if (code != 0) deliver(Integer.toBinaryString(code >> 2));
            code = 0;
        }
    }

    // Control codes other than LF (such as the CR of a line break) are dropped.
    private void deliver(String bits) {
        for (int c = 0; c < VARICODE.length; c++) {
            if (VARICODE[c].equals(bits) && (c >= ' ' || c == '\n')) listener.onChar((char) c);
        }
    }

    /**
     * Goertzel scan of the last 2048 samples, 500..2500 Hz in 5 Hz steps, for
     * the carrier: the frequency whose weaker side of the pair 15.6 Hz below and
     * above (where phase reversals put their energy) is strongest wins if that
     * pair stands well above the band mean.
     */
    private void tune() {
        int start = (histPos - 2048) & (hist.length - 1);
        double best = 0, bestHz = 0, tot = 0;
        int n = 0;
        for (double f = 500; f <= 2500; f += 5) {
            double lo = Rtty.goertzel(hist, start, 2048, f - BAUD / 2), hi = Rtty.goertzel(hist, start, 2048, f + BAUD / 2);
            tot += lo + hi;
            n += 2;
            if (Math.min(lo, hi) > best) { best = Math.min(lo, hi); bestHz = f; }
        }
        if (best > 4 * tot / n) {
            hz = bestHz;
            locked = true;
        }
    }

    // ------------------------------------------------------------------
    // TX: text to 8 kHz BPSK31 PCM.

    /**
     * Text to BPSK31 PCM at 8 kHz on carrier hz: 32 phase reversals of
     * preamble, each character's Varicode followed by "00" (a line break as
     * CR LF; codes above 127 are skipped), 32 symbols of steady carrier, and
     * raised-cosine shaping of every reversal and of both ends.
     */
    public static short[] encode(String text, double hz) {
        StringBuilder bits = new StringBuilder("00000000000000000000000000000000");
        for (char c : text.replace("\n", "\r\n").toCharArray()) {
            if (c < VARICODE.length) bits.append(VARICODE[c]).append("00");
        }
        bits.append("11111111111111111111111111111111");
        short[] out = new short[(bits.length() + 1) * samplesPerBit];
        double from = 0, to = -1;
        for (int k = 0, i = 0; k <= bits.length(); k++) {
            // A 0 reverses the phase; the last symbol fades out.
            to = k == bits.length() ? 0 : bits.charAt(k) == '0' ? -to : to;
            for (int j = 0; j < samplesPerBit; j++, i++) {
                double a = from + (to - from) * (1 - Math.cos(Math.PI * j / samplesPerBit)) / 2;
                out[i] = (short) (a * Math.sin(2 * Math.PI * hz * i / sampleRate) * 14000);
            }
            from = to;
        }
        return out;
    }
}
