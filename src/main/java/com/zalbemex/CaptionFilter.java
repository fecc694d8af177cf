/*
 * Decides from text alone whether a recognized caption carries content. Null, blank and lone
 * filler words count as empty. The check trims the text, lowercases it and compares it against a
 * fixed set of lowercase words.
 */
package com.zalbemex;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Text-only decisions on recognized captions.
 */
public final class CaptionFilter {
    private CaptionFilter() {}

    /** Filler-only recognitions ("the", "uh", …) that carry no content. */
    static final Set<String> FILLERS = new HashSet<>(Arrays.asList(
            "the", "a", "an", "uh", "um", "huh", "hm", "hmm", "mm", "oh", "ah",
            "er", "eh", "and", "but", "of", "to", "in", "it", "is", "i"));

    /** True when the snippet is null, blank, or a single filler word. */
    public static boolean fillerOnly(String text) {
        if (text == null) return true;
        // Example: "  Uh " becomes "uh", which is a filler, so the result is true. "uh huh"
        // contains a space and counts as content.
        String w = text.trim().toLowerCase(Locale.ROOT);
        if (w.isEmpty()) return true;
        // More than one word always counts as content.
        return w.indexOf(' ') < 0 && FILLERS.contains(w);
    }
}
