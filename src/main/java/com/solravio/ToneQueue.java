package com.solravio;

import com.zalbemex.radio.coverage.Morse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Builder for tone queue bodies: frequency+duration pairs,
 *  body = [op][ms, 16-bit LE][pairs: eighths and ms, 16-bit LE each]. */
public final class ToneQueue {
    private ToneQueue() {}

    public static final int AMPLITUDE = 4000;
    public static final int LEAD_MS = 150;
    private static final int FIGS_CODE = 0x1B, LTRS_CODE = 0x1F; // FIGS/LTRS shift chars
    private static final String LTRS = "\0E\nA SIU\rDRJNFCKTZLWHYPQOBG\0MXV\0";
    private static final String FIGS = "\u00003\n- '87\r\u00004\u0007,\u0000:(5+)2\u00006019?\u0000\u0000./=\u0000";
    /** RTTY: one pair per bit. */
    public static final int RTTY_BIT_MS = 22;   // ~45.5 baud
    public static final int RTTY_STOP_MS = 33;  // 1.5 stop bits
    /** FT8: duration of each tone. */
    public static final int FT8_TONE_MS = 160;

    /** Pacing defaults. */
    public static final int FIRST_IMAGE = 22, TOP_UP_AT = 24, PAIRS_PER_BODY = 30;
    /** OP_MORE: more bodies follow; OP_LAST: the final body. */
    public static final int OP_MORE = 10, OP_LAST = 11;

    public static int durationMs(List<Pair> pairs) {
        int total = 0;
        for (Pair p : pairs) total += p.ms;
        return total;
    }

    /** One body of at most 64 pairs. */
    public static byte[] body(boolean last, int totalMs, List<Pair> pairs) {
        if (pairs.isEmpty() || pairs.size() > 64) throw new IllegalArgumentException("pairs");
        int ms = Math.max(-10_000, Math.min(10_000, totalMs)); // clamped to ±10 s
        byte[] b = new byte[3 + pairs.size() * 4];
        b[0] = (byte) (last ? OP_LAST : OP_MORE);
        b[1] = (byte) ms;
        b[2] = (byte) (ms >> 8);
        int i = 3;
        for (Pair p : pairs) {
            b[i++] = (byte) p.eighths;
            b[i++] = (byte) (p.eighths >> 8);
            b[i++] = (byte) p.ms;
            b[i++] = (byte) (p.ms >> 8);
        }
        return b;
    }

    /** Bodies of at most PAIRS_PER_BODY pairs each; the last one is
     *  marked OP_LAST. */
    public static List<byte[]> bodies(int totalMs, List<Pair> pairs) {
        List<byte[]> out = new ArrayList<>();
        for (int i = 0; i < pairs.size(); i += PAIRS_PER_BODY) {
            int end = Math.min(pairs.size(), i + PAIRS_PER_BODY);
            out.add(body(end == pairs.size(), totalMs, pairs.subList(i, end)));
        }
        return out;
    }

    /** Merge adjacent pairs with the same frequency while the combined
     *  duration stays within 10 s. */
    static List<Pair> merged(List<Pair> in) {
        List<Pair> out = new ArrayList<>();
        for (Pair p : in) {
            Pair last = out.isEmpty() ? null : out.get(out.size() - 1);
            if (last != null && last.eighths == p.eighths && last.ms + p.ms <= 10_000) {
                out.set(out.size() - 1, new Pair(p.eighths, last.ms + p.ms));
            } else out.add(p);
        }
        return out;
    }

    /** Morse as tone pairs at frequency {@code hz}, timed from {@code wpm}. */
    public static List<Pair> morse(String text, int wpm, double hz) {
        int dit = Math.max(20, 1200 / Math.max(5, wpm));
        List<Pair> out = new ArrayList<>();
        out.add(Pair.silence(LEAD_MS));
        boolean firstWord = true;
        for (String word : text.trim().toUpperCase(Locale.US).split(" ")) {
            if (word.isEmpty()) continue;
            if (!firstWord) out.add(Pair.silence(7 * dit));
            firstWord = false;
            boolean firstChar = true;
            for (char c : word.toCharArray()) {
                String code = Morse.code(c);
                if (code == null) continue;
                if (!firstChar) out.add(Pair.silence(3 * dit));
                firstChar = false;
                for (int i = 0; i < code.length(); i++) {
                    if (i > 0) out.add(Pair.silence(dit));
                    out.add(Pair.hz(hz, (code.charAt(i) == '-' ? 3 : 1) * dit));
                }
            }
        }
        out.add(Pair.silence(dit));
        return merged(out);
    }

    public static final class Pair {
        /** Frequency in eighths of a Hertz. */
        public final int eighths;
        public final int ms;

        public Pair(int eighths, int ms) {
            if (eighths < 0 || eighths > 65_535) throw new IllegalArgumentException("frequency");
            if (ms < 1 || ms > 10_000) throw new IllegalArgumentException("duration");
            this.eighths = eighths;
            this.ms = ms;
        }

        public static Pair hz(double hz, int ms) {
            return new Pair((int) Math.round(hz * 8), ms);
        }

        public static Pair silence(int ms) {
            return new Pair(0, ms);
        }

        public double hz() {
            return eighths / 8.0;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%.1f Hz %d ms", hz(), ms);
        }
    }

    /** RTTY, 45.45 baud Baudot, 170 Hz shift, opening with LTRS so any
     *  prior shift state is moot. Mark = lower tone = bit 1 (LSB first). */
    public static List<Pair> rtty(String text, double centerHz, int settleMs) {
        List<Pair> out = new ArrayList<>();
        out.add(Pair.silence(LEAD_MS));
        int mark = (int) Math.round(centerHz * 8);
        int space = (int) Math.round((centerHz + 170) * 8);
        out.add(new Pair(mark, Math.max(1, Math.min(10_000, settleMs)))); // mark-tone settle
        rttyChar(out, LTRS_CODE, mark, space);
        boolean figs = false;
        for (char raw : text.toUpperCase(Locale.US).toCharArray()) {
            if (raw == '\n') {
                rttyChar(out, 0x08, mark, space); // CR
                rttyChar(out, 0x02, mark, space); // LF
                continue;
            }
            int ltrs = LTRS.indexOf(raw), fig = FIGS.indexOf(raw);
            if (raw == ' ') {
                rttyChar(out, 0x04, mark, space);
                figs = false;
            } else if (ltrs > 0 && ltrs != LTRS_CODE && ltrs != FIGS_CODE) {
                if (figs) { rttyChar(out, LTRS_CODE, mark, space); figs = false; }
                rttyChar(out, ltrs, mark, space);
            } else if (fig > 0 && fig != LTRS_CODE && fig != FIGS_CODE) {
                if (!figs) { rttyChar(out, FIGS_CODE, mark, space); figs = true; }
                rttyChar(out, fig, mark, space);
            }
        }
        rttyChar(out, LTRS_CODE, mark, space);
        out.add(new Pair(mark, 300));
        return merged(out);
    }

    private static void rttyChar(List<Pair> out, int code, int mark, int space) {
        out.add(new Pair(space, RTTY_BIT_MS)); // start bit
        for (int b = 0; b < 5; b++) {
            out.add(new Pair(((code >> b) & 1) == 1 ? mark : space, RTTY_BIT_MS));
        }
        out.add(new Pair(mark, RTTY_STOP_MS));
    }

    /** FT8 tones after {@code txMs} of silence (at least LEAD_MS): tone k is
     *  baseHz + k*6.25 Hz, FT8_TONE_MS each. */
    public static List<Pair> ft8(int[] tones, double baseHz, int txMs) {
        List<Pair> out = new ArrayList<>();
        int total = Math.max(LEAD_MS, txMs);
        // leading silence in pairs of at most 10 s
        for (int ms = total; ms > 0; ) { int s = Math.min(10_000, ms); out.add(Pair.silence(s)); ms -= s; }
        int base = (int) Math.round(baseHz * 8);
        for (int t : tones) out.add(new Pair(base + t * 50, FT8_TONE_MS));
        return merged(out);
    }
}
