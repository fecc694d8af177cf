/*
 * International Morse code: the character table, and keyed 8 kHz PCM built on the PARIS timing
 * (a dit is 1200/wpm ms, a dah three dits, one dit between elements, three between letters and
 * seven between words). The Farnsworth form keeps the elements at the character speed and
 * stretches only the letter and word gaps to an overall speed. code and letter are the two
 * directions of the one table.
 */
package com.zalbemex.radio.coverage;

import java.util.Locale;

/** Morse code table and keyed audio. */
public final class Morse {

    private Morse() {}

    /**
     * Pairs of character and code. Letters, digits and the punctuation the Koch order drills, plus
     * the common signs of callsigns and messages.
     */
    private static final String[] TABLE = {
            "A.-", "B-...", "C-.-.", "D-..", "E.", "F..-.", "G--.", "H....", "I..", "J.---",
            "K-.-", "L.-..", "M--", "N-.", "O---", "P.--.", "Q--.-", "R.-.", "S...", "T-",
            "U..-", "V...-", "W.--", "X-..-", "Y-.--", "Z--..",
            "0-----", "1.----", "2..---", "3...--", "4....-", "5.....", "6-....", "7--...",
            "8---..", "9----.",
            "..-.-.-", ",--..--", "?..--..", "/-..-.", "=-...-", "+.-.-.", "--....-",
            "'.----.", "(-.--.", ")-.--.-", ":---...", ";-.-.-.", "\".-..-.", "@.--.-.",
    };

    /** Dots and dashes for {@code c} (either case), or null when it has no code. */
    public static String code(char c) {
        char u = Character.toUpperCase(c);
        for (String t : TABLE) if (t.charAt(0) == u) return t.substring(1);
        return null;
    }

    /** The character sent as {@code code}, or 0 when no character has it. */
    public static char letter(String code) {
        for (String t : TABLE) if (t.length() == code.length() + 1 && t.endsWith(code)) return t.charAt(0);
        return 0;
    }

    /** {@code text} keyed at {@code wpm} on a tone of {@code hz}: 16-bit mono PCM at 8 kHz. */
    public static short[] pcm(String text, int wpm, double hz) {
        return pcm(text, wpm, wpm, hz);
    }

    /**
     * Farnsworth keying: elements at {@code wpm}, letter and word gaps stretched so the text runs
     * at {@code fw} words a minute overall ({@code fw} at or above {@code wpm} keeps the plain
     * gaps). 5 ms raised-cosine edges keep the keying free of clicks.
     */
    public static short[] pcm(String text, int wpm, int fw, double hz) {
        final int sr = 8000;
        double dit = 1.2 / Math.max(1, wpm);
        // The PARIS word holds 31 dit units of elements and 19 of gaps; at the overall speed the
        // 19 gap units take 60/fw − 31 dits, shared out 3 and 7 between letters and words.
        double spare = Math.max(19 * dit, 60.0 / Math.max(1, Math.min(fw, wpm)) - 31 * dit);
        double letterGap = spare * 3 / 19, wordGap = spare * 7 / 19;
        // Each entry is {seconds, 1 for tone}; the loop adds the element gaps between them.
        java.util.List<double[]> marks = new java.util.ArrayList<>();
        double t = 0;
        boolean firstWord = true;
        for (String word : text.trim().toUpperCase(Locale.US).split("\\s+")) {
            if (word.isEmpty()) continue;
            if (!firstWord) t += wordGap - letterGap;
            firstWord = false;
            for (char c : word.toCharArray()) {
                String code = code(c);
                if (code == null) continue;
                for (int i = 0; i < code.length(); i++) {
                    double len = (code.charAt(i) == '-' ? 3 : 1) * dit;
                    marks.add(new double[]{t, len});
                    t += len + dit;
                }
                t += letterGap - dit;
            }
        }
        short[] out = new short[(int) Math.ceil((t + dit) * sr)];
        int ramp = sr / 200;
        for (double[] m : marks) {
            int on = (int) Math.round(m[0] * sr), len = (int) Math.round(m[1] * sr);
            for (int i = 0; i < len && on + i < out.length; i++) {
                double env = i < ramp ? 0.5 - 0.5 * Math.cos(Math.PI * i / ramp)
                        : i >= len - ramp ? 0.5 - 0.5 * Math.cos(Math.PI * (len - i) / ramp) : 1;
                out[on + i] = (short) (env * 14000 * Math.sin(2 * Math.PI * hz * i / sr));
            }
        }
        return out;
    }
}
