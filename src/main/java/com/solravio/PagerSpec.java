/*
 * Holds a pager's transmit settings, converts them to and from a semicolon-separated key=value
 * note, and vets text meant for numeric pagers. parse fills a fresh spec with defaults and lets
 * each recognised key override them. text writes the four keys back in the same form, and funcOf
 * and typeKey map between the type words and the integer codes.
 */
package com.solravio;

import java.util.Locale;

/**
 * A pager's TRANSMIT spec, parsed from a note such as
 * {@code type=alpha;baud=512;hz=152480000;sign=1}. {@code hz} is WHERE a reply keys up;
 * {@code type} is alpha / numeric / tone; {@code baud} is 512/1200/2400; {@code sign} is the
 * sign flag. Absent params read the defaults below.
 */
public final class PagerSpec {
    /**
     * PageReply copies these codes into its func field and compares against them to decide sign
     * and tone-only handling.
     */
    public static final int ALPHA = 3;          // alphanumeric
    public static final int NUMERIC = 0;        // numeric
    public static final int TONE = 1;           // tone-only

    public int func = ALPHA;
    public int baud = 1200;                     // 512/1200/2400; anything else parses as 1200
    public long hz;                             // the reply frequency (0 = none in the spec)
    public boolean sign;

    public String text() {
        return String.format(java.util.Locale.US, "type=%s;baud=%d;hz=%d;sign=%d",
                typeKey(func), baud, hz, sign ? 1 : 0);
    }

    /** @return null when {@code note} is null or blank. */
    public static PagerSpec parse(String note) {
        if (note == null || note.trim().isEmpty()) return null;
        PagerSpec p = new PagerSpec();
        // Example: 'type=tone;baud=9600;hz=abc;x' gives TONE, baud 1200 and hz 0, since the bad
        // number is swallowed and the part without '=' is skipped.
        for (String part : note.split(";")) {
            int eq = part.indexOf('=');
            // eq <= 0 skips parts with no '=' and parts that begin with one, which would leave an
            // empty key.
            if (eq <= 0) continue;
            String k = part.substring(0, eq).trim(), v = part.substring(eq + 1).trim();
            try {
                switch (k) {
                    case "type": p.func = funcOf(v); break;
                    case "baud":
                        int b = Integer.parseInt(v);
                        // Only 512 and 2400 survive, as in PageReply.speed; a non-number throws
                        // here and leaves the default 1200.
                        p.baud = b == 512 || b == 2400 ? b : 1200; break;
                    case "hz": p.hz = Long.parseLong(v); break;
                    case "sign": p.sign = "1".equals(v); break;
                    default: break;             // unknown keys are ignored
                }
            } catch (NumberFormatException ignored) { }
        }
        return p;
    }

    /**
     * Unrecognised type words, including 'alpha' and null, read as ALPHA.
     */
    public static int funcOf(String type) { return "numeric".equals(type) ? NUMERIC : "tone".equals(type) ? TONE : ALPHA; }
    public static String typeKey(int func) { return func == NUMERIC ? "numeric" : func == TONE ? "tone" : "alpha"; }

    /** The characters a numeric pager can send. Brackets are accepted too and map to parentheses. */
    public static final String NUMERIC_CHARS = "0123456789*U -)(";

    /**
     * NUMERIC-pager normalization: bracket glyphs become parentheses; any other non-sendable
     * character is refused.
     *
     * @return the normalized payload, or null when the text can't be sent to a numeric pager
     */
    public static String numericText(String text) {
        if (badNumeric(text) != null) return null;
        // Upper-casing makes a lowercase 'u' sendable as 'U', and brackets are mapped only after
        // the check has passed, so ' 12[3] ' becomes '12(3)'.
        return text.trim().toUpperCase(java.util.Locale.US).replace('[', '(').replace(']', ')');
    }

    /** The first char that can't be sent to a numeric pager, or null when there is none. */
    public static String badNumeric(String text) {
        // Scanning stops at the first refused character, so 'A1B' reports 'A'; null and blank text
        // report nothing.
        String raw = text == null ? "" : text.trim().toUpperCase(java.util.Locale.US);
        for (char c : raw.toCharArray()) {
            if (NUMERIC_CHARS.indexOf(c) < 0 && c != '[' && c != ']') return String.valueOf(c);
        }
        return null;
    }
}
