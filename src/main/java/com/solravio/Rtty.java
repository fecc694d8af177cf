package com.solravio;

/**
 * ITA-2 (Baudot) RTTY at 45.45 Bd with 170 Hz shift on 8 kHz PCM: a decoder
 * whose mark tone tunes itself from the recent audio, and an encoder.
 *
 * <p>Detection runs quadrature demodulators at the mark and space tones, each
 * followed by a one-pole low-pass, and decides mark or space per sample. A
 * mark-to-space edge starts a character; the five data bits are sampled at
 * their centres, LSB first, and the character is kept only if the stop bit
 * reads mark.</p>
 */
public final class Rtty {
    public static final double BAUD = 45.45;
    public static final double SHIFT = 170.0;
    private static final int sampleRate = 8000;
    private static final double samplesPerBit = sampleRate / BAUD;

    public interface Listener {
        /** One copied character. */
        void onChar(char c);
    }

    private final Listener listener;
    public double markHz() { return mark; }
    public boolean locked() { return locked; }

    private double alpha;
    private double mark = 2125;     // self-tuned mark tone (space is mark + SHIFT)
    private boolean locked;

    public Rtty(Listener listener) {
        this.listener = listener;
        alpha = 1 - Math.exp(-0.02498744256848982); // one-pole low-pass coefficient
    }

    // Ring of recent samples for the tuning scan (length is a power of two).
    private final short[] hist = new short[1 << 12];
    private int histPos;
    public void setMark(double hz) { mark = hz; locked = true; }

    // Phase accumulators and low-passed I/Q outputs for the mark and space tones.
    private double markPhase, spacePhase;
    private double inPhaseMark, quadMark, inPhaseSpace, quadSpace;

    // bit machine
    private static final int IDLE = 0, DATA = 1;
    private int state = IDLE;
    private double clock;
    private int bitN, code;
    private boolean lastMark = true;
    private double level, quality;

    public void process(byte[] pcm, int n) {
        for (int i = 0; i + 1 < n; i += 2) {
            sample((short) (((pcm[i] & 0xFF) | (pcm[i + 1] << 8))));
        }
    }

    public void process(short[] pcm) {
        for (short s : pcm) sample(s);
    }

    // Samples since the last tuning scan; the scan runs every 4000 samples
    // (0.5 s) while no character is being framed.
    private int sinceTune;

    private void sample(short s) {
        hist[histPos] = s;
        histPos = (histPos + 1) & (hist.length - 1);
        if (++sinceTune >= 4000) {
            sinceTune = 0;
            if (state == IDLE) tune();
        }
        double x = s / 32768.0;
        // Quadrature demodulators at mark and mark + SHIFT, each low-passed.
        markPhase += 2 * Math.PI * mark / sampleRate;
        spacePhase += 2 * Math.PI * (mark + SHIFT) / sampleRate;
        if (markPhase > 2 * Math.PI) markPhase -= 2 * Math.PI;
        if (spacePhase > 2 * Math.PI) spacePhase -= 2 * Math.PI;
        inPhaseMark += alpha * (x * Math.cos(markPhase) - inPhaseMark);
        quadMark += alpha * (x * Math.sin(markPhase) - quadMark);
        inPhaseSpace += alpha * (x * Math.cos(spacePhase) - inPhaseSpace);
        quadSpace += alpha * (x * Math.sin(spacePhase) - quadSpace);
        double markEnergy = Math.hypot(inPhaseMark, quadMark);
        double spaceEnergy = Math.hypot(inPhaseSpace, quadSpace);
        level += (Math.max(markEnergy, spaceEnergy) - level) * 0.001;
        boolean mark = markEnergy > spaceEnergy;
        // Share of time one tone clearly dominates the other; when it is low
        // there is no FSK signal to frame.
        double dominant = Math.max(markEnergy, spaceEnergy);
        double other = Math.min(markEnergy, spaceEnergy);
        quality += ((dominant > 3.0 * other ? 1.0 : 0.0) - quality) * 0.002;
        if (!locked) return;               // no mark tone yet
        if (quality < 0.6) {
            state = IDLE;
            lastMark = true;
            return;
        }
        if (state == IDLE) {
            // Start bit: a mark-to-space edge with enough space energy. The first
            // sample point is 1.5 bits later, in the middle of data bit 0.
            if (lastMark && !mark && spaceEnergy > level * 0.3) {
                state = DATA;
                clock = 1.5 * samplesPerBit;
                bitN = 0;
                code = 0;
            }
        } else {
            clock -= 1.0;
            if (clock <= 0) {
                if (bitN < 5) {
                    if (mark) code |= 1 << bitN;
                    bitN++;
                    clock += samplesPerBit;
                } else {
                    // The stop bit must read mark, else the character is dropped.
                    if (mark) deliver(code);
                    state = IDLE;
                }
            }
        }
        lastMark = mark;
    }

    private boolean figs;
    private void deliver(int c) {
        if (c == LTRS_CODE) { figs = false; return; }
        if (c == FIGS_CODE) { figs = true; return; }
        if (c == 4) { figs = false; listener.onChar(' '); return; }
        String t = figs
            ? FIGS
            : LTRS;
        char ch = t.charAt(c);
        if (ch != 0 && ch != '\r') listener.onChar(ch);
    }

    /**
     * Goertzel scan of the last 2048 samples, 600..2530 Hz in 10 Hz steps, for
     * the mark tone. The frequency whose weaker side of the mark/space pair is
     * strongest wins if that pair stands well above the band mean; while
     * unlocked, a single tone ten times the mean may do instead. The mark only
     * moves when unlocked or more than 15 Hz off.
     */
    private void tune() {
        int start = (histPos - 2048) & (hist.length - 1);
        double best = 0, bestHz = 0, tot = 0;
        double bestMark = 0, bestMarkHz = 0;
        int n = 0;
        for (double f = 600; f <= 2530; f += 10) {
            double mk = goertzel(hist, start, 2048, f);
            double sp = goertzel(hist, start, 2048, f + SHIFT);
            tot += mk + sp;
            n += 2;
            if (Math.min(mk, sp) > best) { best = Math.min(mk, sp); bestHz = f; }
            if (mk > bestMark) { bestMark = mk; bestMarkHz = f; }
        }
        double mean = tot / Math.max(1, n);
        double pick;
        if (best > 4 * mean) pick = bestHz;
        else if (!locked && bestMark > 10 * mean) pick = bestMarkHz;
        else pick = -1;                                         // no confident pick
        if (pick > 0 && (!locked || Math.abs(pick - mark) > 15)) {
            mark = pick;
            markPhase = spacePhase = 0;
            locked = true;
        }
    }

    static double goertzel(short[] hist, int start, int n, double freq) {
        double k2 = 2 * Math.cos(2 * Math.PI * freq / sampleRate);
        double s1 = 0, s2 = 0;
        for (int i = 0; i < n; i++) {
            double x = hist[(start + i) & (hist.length - 1)];
            double s = x + k2 * s1 - s2;
            s2 = s1;
            s1 = s;
        }
        return Math.sqrt(Math.max(0, s1 * s1 + s2 * s2 - k2 * s1 * s2)) / n;
    }

    // ------------------------------------------------------------------
    // TX: Baudot text to 8 kHz FSK PCM.

    private static final String LTRS = "\0E\nA SIU\rDRJNFCKTZLWHYPQOBG\0MXV\0",
        FIGS = "\u00003\n- '87\r\u00004\u0007,\u0000:(5+)2\u00006019?\u0000\u0000./=\u0000";
    private static final int LTRS_CODE = 31, FIGS_CODE = 27;

    private static void addChar(java.util.List<double[]> syms, int code) {
        syms.add(new double[]{0, 1});                     // start (spacing)
        for (int b = 0; b < 5; b++) syms.add(new double[]{(code >> b) & 1, 1}); // LSB first
        syms.add(new double[]{1, 1.5});                   // stop (mark, 1.5 bits)
    }

    /**
     * Text to Baudot FSK PCM at 8 kHz: mark at markIn, space 170 Hz above, a
     * leadMs mark lead-in and a 0.3 s mark tail, with 80-sample fades at both ends.
     */
    public static short[] encode(String text, double markIn, int leadMs) {
        double mark = markIn;
        java.util.List<double[]> syms = new java.util.ArrayList<>(); // {tone 0/1, len in bits}
        syms.add(new double[]{1, leadMs / 1000.0 * BAUD});
        addChar(syms, LTRS_CODE);                         // start in letters
        boolean figs = false;
        for (char c : text.toUpperCase(java.util.Locale.US).toCharArray()) {
            if (c == '\n') {                              // Baudot CR + LF
                addChar(syms, 8);
                addChar(syms, 2);
                continue;
            }
            int code = LTRS.indexOf(c), codeF = FIGS.indexOf(c);
            if (c == ' ') { addChar(syms, 4); figs = false; continue; } // shared code
            if (code > 0 && code != LTRS_CODE && code != FIGS_CODE) {
                if (figs) { addChar(syms, LTRS_CODE); figs = false; }
                addChar(syms, code);
            } else if (codeF > 0 && codeF != LTRS_CODE && codeF != FIGS_CODE) {
                if (!figs) { addChar(syms, FIGS_CODE); figs = true; }
                addChar(syms, codeF);
            }
            // else: no Baudot code, the character is skipped
        }
        addChar(syms, LTRS_CODE);                         // end in letters
        syms.add(new double[]{1, 0.3 * BAUD});            // tail
        double totalBits = 0;
        for (double[] s : syms) totalBits += s[1];
        int n = (int) Math.ceil(totalBits * samplesPerBit);
        short[] out = new short[n];
        double phase = 0;
        int i = 0;
        double at = 0;
        for (double[] s : syms) {
            double f = s[0] == 1 ? mark : mark + SHIFT;
            at += s[1] * samplesPerBit;
            while (i < (int) at && i < n) {
                phase += 2 * Math.PI * f / sampleRate;
                out[i++] = (short) (Math.sin(phase) * 14000);
            }
        }
        int ramp = 80;
        for (int j = 0; j < ramp && j < n; j++) {
            double g = j / (double) ramp;
            out[j] = (short) (out[j] * g);
            out[n - 1 - j] = (short) (out[n - 1 - j] * g);
        }
        return out;
    }
}
