package com.solravio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Splits outgoing text longer than one part into "(n/m)" parts,
 *  word-aware. Returns null if it won't fit, so the caller can refuse
 *  rather than send something cut short. */
public final class TextParts {
    /** Chars per part, including the "(n/m) " prefix. */
    public static final int MAX_CHARS = 125;

    public static final int MAX_PARTS = 9;
    public static final int MAX_TOTAL = 1000;

    private TextParts() {}

    /** The parts to send, or null if the text can't be sent intact. */
    public static List<String> split(String text) {
        String t = text == null ? "" : text;
        if (t.trim().isEmpty()) return Collections.emptyList();
        if (t.length() <= MAX_CHARS) return Collections.singletonList(t);
        t = t.trim();
        if (t.length() <= MAX_CHARS) return Collections.singletonList(t);
        if (t.length() > MAX_TOTAL) return null;
        // Prefer breaking at spaces, but long words with no spaces must
        // still split: fall back to a hard cut before giving up.
        for (boolean wordBreak : new boolean[]{true, false}) {
            for (int n = 2; n <= MAX_PARTS; n++) {
                List<String> parts = tryInto(t, n, wordBreak);
                if (parts != null) return parts;
            }
        }
        return null;
    }

    /** Number of packets {@code text} needs; 10 means "can't be sent intact",
     *  so split() is non-null exactly when this is <= MAX_PARTS. */
    public static int partCount(String text) {
        List<String> p = split(text);
        return p == null ? MAX_PARTS + 1 : p.size();
    }

    private static List<String> tryInto(String t, int n, boolean wordBreak) {
        List<String> parts = new ArrayList<>();
        int pos = 0;
        for (int i = 1; i <= n && pos < t.length(); i++) {
            String pre = "(" + i + "/" + n + ") ";
            int room = MAX_CHARS - pre.length();
            int end = Math.min(t.length(), pos + room);
            if (end < t.length()) {
                int sp = t.lastIndexOf(' ', end);
                if (wordBreak && sp > pos + room / 2) end = sp; // break at the space
                // fallback: keep whole UTF-16 pairs together — a character
                // outside the BMP right at the cut would otherwise split into
                // two invalid surrogate halves
                else if (Character.isHighSurrogate(t.charAt(end - 1))) end--;
            }
            parts.add(pre + t.substring(pos, end).trim());
            pos = end;
            while (pos < t.length() && t.charAt(pos) == ' ') pos++;
        }
        return (pos >= t.length() && parts.size() == n) ? parts : null;
    }
}
