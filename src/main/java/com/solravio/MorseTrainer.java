/*
 * Koch-method Morse lessons: lesson n drills the first n + 1 characters of the Koch order, so
 * lesson 1 is "KM" and each later lesson adds one character, up to all 40 in lesson 39. groups
 * draws random five-character groups from a lesson, pcm keys them through Morse with Farnsworth
 * spacing, and score compares the copy with the target by edit distance.
 */
package com.solravio;

import com.zalbemex.radio.coverage.Morse;

import java.util.Locale;
import java.util.Random;

/** Koch lessons, random drill groups, keyed audio and copy scoring. */
public final class MorseTrainer {

    private MorseTrainer() {}

    /** The order characters are learnt in; the web trainer shows the same string. */
    static final String KOCH = "KMURESNAPTLWI.JZ=FOY,VG5/Q92H38B?47C1D60X";

    public static final int LESSONS = KOCH.length() - 1;

    /** The characters lesson {@code lesson} (1..LESSONS) drills; the last one is the new one. */
    public static String chars(int lesson) {
        return KOCH.substring(0, Math.max(1, Math.min(LESSONS, lesson)) + 1);
    }

    /** {@code count} random five-character groups from the lesson, separated by spaces. */
    public static String groups(int lesson, int count, Random random) {
        String set = chars(lesson);
        StringBuilder out = new StringBuilder();
        for (int g = 0; g < count; g++) {
            if (g > 0) out.append(' ');
            for (int i = 0; i < 5; i++) out.append(set.charAt(random.nextInt(set.length())));
        }
        return out.toString();
    }

    /** The text keyed at {@code wpm} with Farnsworth spacing {@code fw} on a {@code hz} tone, 8 kHz. */
    public static short[] pcm(String text, int wpm, int fw, double hz) {
        return Morse.pcm(text, wpm, fw, hz);
    }

    /**
     * Share of the target copied right, 0..1: one less the edit distance over the target length,
     * spaces and case ignored, so a dropped or extra character costs one each.
     */
    public static double score(String target, String answer) {
        String a = target.replaceAll("\\s+", "").toUpperCase(Locale.US);
        String b = answer.replaceAll("\\s+", "").toUpperCase(Locale.US);
        if (a.isEmpty()) return b.isEmpty() ? 1 : 0;
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) row[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            int diag = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int up = row[j];
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1),
                        diag + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                diag = up;
            }
        }
        return Math.max(0, 1 - row[b.length()] / (double) a.length());
    }
}
