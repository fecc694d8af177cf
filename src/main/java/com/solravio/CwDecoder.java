/*
 * Decodes on/off keyed Morse from 8 kHz audio. Every STEP samples a Goertzel filter over the last
 * WIN samples measures the tone, whose frequency a scan of the band re-finds every 64 ms while the
 * key is up. The level is compared with a peak and a noise floor that both follow the signal,
 * which keys the decoder down and up with some hysteresis. The lengths of the marks and gaps then
 * tell dits from dahs and element, letter and word gaps apart, measured against a dit length
 * learnt from the marks themselves; a letter's marks are read as dits or dahs when the letter
 * ends. A long silence or flush ends the line.
 */
package com.solravio;

import com.zalbemex.radio.coverage.Morse;

/** Morse (CW) receiver: tone, keying, speed and text from 8 kHz PCM. */
public final class CwDecoder {

    public interface Listener {
        /**
         * The line so far (or, for a decoder built for whole lines, each finished line), the tone
         * in Hz and the speed in words a minute.
         */
        void decoded(String text, double hz, int wpm);
    }

    private static final int RATE = 8000, STEP = 32, WIN = 64;
    /** Tone band searched, Hz. */
    private static final double LO = 300, HI = 1500;
    /** Silence that ends a line, ms. */
    private static final double LINE_END_MS = 2500;

    private final Listener listener;
    private final boolean wholeLines;

    private final float[] hist = new float[512];
    private int histAt, sinceStep, sinceScan;

    private double hz = 700;
    private double peak, floor = -1;
    private boolean down;
    /** Length of the current mark or gap in ms. */
    private double runMs;
    /** Learnt dit length, ms; 60 is 20 wpm until the marks tell. */
    private double dit = 60;
    /** Marks seen in the line; the first gap waits for one. */
    private int marks;
    /** The latest marks, ms, that the dit is learnt from. */
    private final double[] recent = new double[12];
    private int nRecent;
    private double lastMark;
    /** The marks of the letter in hand, ms; no character has more than seven. */
    private final double[] letterMarks = new double[7];
    private int letterLen;
    private final StringBuilder line = new StringBuilder();
    private boolean spaced = true;

    /**
     * @param wholeLines true: report each line once it ends; false: report the line as it grows.
     */
    public CwDecoder(Listener listener, boolean wholeLines) {
        this.listener = listener;
        this.wholeLines = wholeLines;
    }

    /** Little-endian 16-bit PCM, {@code len} bytes. */
    public void process(byte[] pcm, int len) {
        for (int i = 0; i + 1 < len; i += 2) sample((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
    }

    public void process(short[] pcm) {
        for (short s : pcm) sample(s);
    }

    /** Ends the line: the letter in hand is decoded and the line reported. */
    public void flush() {
        letter();
        endLine();
    }

    /** Drops the letter and line in hand without reporting them. */
    public void discard() {
        letterLen = 0;
        line.setLength(0);
        down = false;
        runMs = 0;
        marks = 0;
        spaced = true;
    }

    private void sample(short s) {
        hist[histAt] = s / 32768f;
        histAt = (histAt + 1) % hist.length;
        if (++sinceStep < STEP) return;
        sinceStep = 0;
        double mag = goertzel(hz, WIN);
        if (floor < 0) floor = mag;
        // The peak rises at once and decays over ~2 s.
        peak = Math.max(mag, peak * 0.998);
        boolean signal = peak > 5 * floor + 1e-4;
        double on = floor + 0.5 * (peak - floor), off = floor + 0.35 * (peak - floor);
        // The floor is the mean level while the key is up. A level that would key it down is no
        // part of it even before a signal is found, so a tone that opens the audio does not lift
        // the floor to itself.
        if (!down && mag <= on) floor += (mag - floor) * 0.02;
        boolean now = signal && (down ? mag > off : mag > on);
        if (!down && ++sinceScan >= 16) {
            sinceScan = 0;
            retune();
        }
        double stepMs = 1000.0 * STEP / RATE;
        if (now == down) {
            runMs += stepMs;
            if (!down) gap(false);
            return;
        }
        if (down) mark(runMs);
        else gap(true);
        down = now;
        runMs = stepMs;
    }

    /**
     * A mark of {@code ms} ended. Once the recent marks fall into two lengths, the short ones set
     * the dit and the long ones a third of it. A mark of two filter windows or less is a spike
     * (noise, or the tone caught off pitch before the retune), no dit: it is neither learnt from
     * nor read, or one would set the dit far too short.
     */
    private void mark(double ms) {
        if (ms <= 2000.0 * WIN / RATE) return;
        recent[nRecent++ % recent.length] = ms;
        if (letterLen < letterMarks.length) letterMarks[letterLen] = ms;
        letterLen++;
        lastMark = ms;
        marks++;
        double lo = Double.MAX_VALUE, hi = 0;
        int n = Math.min(nRecent, recent.length);
        for (int i = 0; i < n; i++) {
            lo = Math.min(lo, recent[i]);
            hi = Math.max(hi, recent[i]);
        }
        if (hi < 2.2 * lo) return;
        double dits = 0, dahs = 0;
        int nd = 0;
        for (int i = 0; i < n; i++) {
            if (recent[i] < (lo + hi) / 2) {
                dits += recent[i];
                nd++;
            } else dahs += recent[i];
        }
        dit = (dits / nd + dahs / (n - nd) / 3) / 2;
    }

    /** The gap so far: a letter ends past two dits, a word past five, the line past LINE_END_MS. */
    private void gap(boolean ended) {
        if (marks == 0) return;
        // Until dits and dahs are told apart a lone mark may be a dah, so the gap is measured
        // against a third of it at least.
        double unit = Math.max(dit, lastMark / 3);
        if (runMs > 2 * unit) letter();
        if (runMs > 5 * unit && !spaced) {
            line.append(' ');
            spaced = true;
        }
        if (!ended && runMs > Math.max(LINE_END_MS, 20 * dit)) endLine();
    }

    private void letter() {
        if (letterLen == 0) return;
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < Math.min(letterLen, letterMarks.length); i++)
            code.append(letterMarks[i] > 2 * dit ? '-' : '.');
        char c = letterLen > letterMarks.length ? 0 : Morse.letter(code.toString());
        letterLen = 0;
        line.append(c == 0 ? '*' : c);
        spaced = false;
        if (!wholeLines) listener.decoded(line.toString().trim(), hz, wpm());
    }

    private void endLine() {
        String text = line.toString().trim();
        if (wholeLines && !text.isEmpty()) listener.decoded(text, hz, wpm());
        line.setLength(0);
        spaced = true;
        marks = 0;
    }

    private int wpm() {
        return (int) Math.round(1200 / dit);
    }

    /** Moves to the strongest tone in the band when it stands clearly above the rest. */
    private void retune() {
        double best = 0, sum = 0, at = hz;
        int n = 0;
        for (double f = LO; f <= HI; f += 25, n++) {
            double m = goertzel(f, hist.length);
            sum += m;
            if (m > best) {
                best = m;
                at = f;
            }
        }
        if (best > 4 * sum / n && Math.abs(at - hz) > 30) hz = at;
    }

    /** Tone amplitude at {@code f} over the newest {@code n} samples. */
    private double goertzel(double f, int n) {
        double k = 2 * Math.cos(2 * Math.PI * f / RATE), s1 = 0, s2 = 0;
        for (int i = 0; i < n; i++) {
            double s = hist[(histAt - n + i + hist.length) % hist.length] + k * s1 - s2;
            s2 = s1;
            s1 = s;
        }
        return Math.sqrt(Math.max(0, s1 * s1 + s2 * s2 - k * s1 * s2)) / n;
    }
}
