/*
 * Turns 8 kHz audio into POCSAG pages by recovering a bit clock, slicing the audio into bits and
 * handing them to Pocsag.decode, then keeping the candidate whose pages score highest. best runs
 * preamble() first: with a preamble it tracks that clock with follow(), which re-locks on sync
 * codewords, and it also slices at fixed rate over eight phases and both polarities. restore and
 * bestHeld prepare altered copies of the window, and the three-argument best chooses among the
 * plain, equalised and restored readings. Level carries the slicing level and run state through
 * every call to decide, so each slicing pass builds its own Level.
 */
package com.solravio;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * POCSAG decoder, and the search that finds it.
 *
 * <p>The baud rate, bit phase and polarity of a window are not known in
 * advance, so the stream is sliced at each candidate and the reading whose
 * decoded pages score best is kept.
 */
public final class PocsagDecoder {

    private PocsagDecoder() {}

    /**
     * Sample rate every sample-per-bit figure is derived from; for example 8000 / 1200 gives about
     * 6.667 samples per bit.
     */
    public static final int RATE = 8000;

    /** Pager baud rates worth trying. */
    public static final int[] RATES = { 512, 1200, 2400 };

    /** What the decoder made of one audio window. */
    public static final class Hit {
        public final int baud;
        public final List<Pocsag.Page> pages;
        public Hit(int baud, List<Pocsag.Page> pages) { this.baud = baud; this.pages = pages; }
    }

    /**
     * Look for POCSAG in a window of audio, trying every plausible baud rate,
     * bit phase and polarity, and return the reading that scores best.
     *
     * @param audio 8 kHz audio
     * @return      the best candidate
     */
    public static Hit best(short[] audio) {
        // Default returned for null audio; bestScore starts at -1 so even a score-0 candidate
        // replaces it.
        Hit hit = new Hit(1200, Collections.emptyList());
        if (audio == null) return hit;
        Clock clock = preamble(audio);
        int bestScore = -1;

        // With a preamble, track its clock in both polarities first.
        if (clock != null) {
            for (int polarity : new int[] { 1, -1 }) {
                // follow starts on a bit centre, so the clock phase itself is the offset for page
                // positions.
                Hit h = take(clock.baud, follow(audio, clock.spb, clock.phase, polarity), clock.phase, clock.spb);
                int s = score(h);
                if (s > bestScore) { hit = h; bestScore = s; }
            }
        }

        // Then fixed-rate slicing at eight phases per bit, at the preamble's
        // rate if there is one, otherwise at every rate.
        int[] rates = clock == null ? RATES : new int[] { clock.baud };
        for (int baud : rates) {
            // For example 512 baud gives 15.625 samples per bit and 2400 baud gives about 3.333.
            double spb = (double) RATE / baud;
            for (int polarity : new int[] { 1, -1 }) {
                for (int k = 0; k < 8; k++) {
                    // At 1200 baud the eight phases step by about 0.833 samples across one bit.
                    double phase = k * spb / 8.0;
                    // slice samples at phase plus half a bit, so the same half bit is added to the
                    // offset used for page start samples.
                    Hit h = take(baud, slice(audio, spb, phase, polarity), phase + spb / 2.0, spb);
                    int s = score(h);
                    // Strict comparison keeps the earlier candidate on a tie, so a
                    // preamble-tracked reading beats fixed slicing at equal score, and polarity +1
                    // beats -1.
                    if (s > bestScore) { hit = h; bestScore = s; }
                }
            }
        }
        return hit;
    }

    /** Decodes the bits and places each page at the sample where it starts. */
    private static Hit take(int baud, int[] bits, double offset, double spb) {
        List<Pocsag.Page> pages = Pocsag.decode(bits);
        for (Pocsag.Page page : pages) {
            // For example startBit 100 at spb 6.667 with offset 3.33 gives sample round(670.0) =
            // 670.
            page.startSample = (int) Math.round(page.startBit * spb + offset);
        }
        return new Hit(baud, pages);
    }

    /**
     * As {@link #best(short[])}, but also tries a copy with the de-emphasis
     * undone when its time constant is known.
     */
    public static Hit best(short[] audio, double tauSeconds) {
        // Passes no held coefficients, so no equalised reading is tried.
        return best(audio, tauSeconds, null);
    }

    /**
     * Undo de-emphasis with time constant {@code tauSeconds}, and take the
     * DC floor back out.
     *
     * @param audio            8 kHz audio
     * @param tauSeconds       de-emphasis time constant
     * @return                 the restored copy, or {@code audio} itself when
     *                         it is null or the time constant is not positive
     */
    public static short[] restore(short[] audio, double tauSeconds) {
        if (audio == null || tauSeconds <= 0) return audio;

        double[] restored = new double[audio.length];
        double prev = 0, y = 0, sum = 0;
        // Pole of the de-emphasis; for tau 75 microseconds, 1/(8000*0.000075) is about 1.667 and a
        // is about 0.189.
        double a = Math.exp(-1.0 / (RATE * tauSeconds));
        for (int i = 0; i < audio.length; i++) {
            double e = audio[i] - a * prev;     // inverse of the one-pole de-emphasis
            prev = audio[i];
            // y is a running sum of e, so any DC in e accumulates, which is why a floor is removed
            // below.
            y += e;
            restored[i] = y;
            sum += y;
        }

        // Remove the DC the integration leaves: measured over the preamble
        // when there is one, otherwise over the whole window.
        double floor = sum / Math.max(1, audio.length);
        // The preamble is searched in the input audio, not the restored values.
        Clock warm = preamble(audio);
        if (warm != null) {
            int lo = (int) Math.max(0, warm.phase);
            // The floor window covers 80 bit periods from the preamble's bit centre, clipped to
            // the window.
            int hi = (int) Math.min(audio.length, warm.phase + warm.spb * 80);
            // With 8 or fewer samples in that span, the whole-window mean is kept.
            if (hi > lo + 8) {
                double s3 = 0;
                for (int i = lo; i < hi; i++) s3 += restored[i];
                floor = s3 / (hi - lo);
            }
        }
        short[] out = new short[audio.length];
        for (int i = 0; i < audio.length; i++) {
            double v = restored[i] - floor;
            // Clamping to plus or minus 32767 before the cast keeps large values from wrapping.
            if (v > 32767) v = 32767;
            if (v < -32767) v = -32767;
            out[i] = (short) v;
        }
        return out;
    }

    /** True if the window holds a POCSAG preamble. */
    public static boolean hearingPreamble(short[] audio) {
        return audio != null && preamble(audio) != null;
    }

    /**
     * Look for POCSAG after equalising the window with the coefficients
     * measured on its path.
     *
     * @param held the measured path coefficients
     */
    public static Hit bestHeld(short[] burst, double[] held) {
        // Missing coefficients or bursts under 800 samples, a tenth of a second, fall back to
        // plain best.
        if (held == null || burst == null || burst.length < 800) return best(burst);
        double[] g = HeldPath.resample6(HeldPath.signed(burst, burst.length));
        g = HeldPath.equalise(HeldPath.matched(g), held);
        // The output keeps every sixth value of the HeldPath result, so it has g.length / 6
        // samples.
        short[] u = new short[g.length / 6];
        for (int i = 0; i < u.length; i++) {
            double v = g[i * 6];
            if (v > 32767) v = 32767;
            if (v < -32767) v = -32767;
            u[i] = (short) v;
        }
        return best(u);
    }

    /**
     * Chooses among readings in a fixed order: a restored 512-baud reading with pages wins at
     * once; otherwise the equalised reading, or the plain one when that gives no pages, is
     * returned unless the restored reading has the preamble's baud and a strictly higher score.
     */
    public static Hit best(short[] audio, double tauSeconds, double[] held) {
        if (audio == null) return best(audio);
        Clock clock = preamble(audio);
        // A 512-baud preamble that decodes once the de-emphasis is undone wins outright.
        if (tauSeconds > 0 && clock != null && Math.abs(clock.spb - POCSAG512_SPB) < 1.5) {
            Hit undone = best(restore(audio, tauSeconds));
            if (undone.baud == 512 && !undone.pages.isEmpty()) return undone;
        }
        Hit a = (held != null && held.length > 0) ? bestHeld(audio, held) : null;
        // An equalised reading with no pages is replaced by the plain one.
        if (a == null || a.pages == null || a.pages.isEmpty()) a = best(audio);
        if (tauSeconds > 0 && clock != null) {
            Hit r = best(restore(audio, tauSeconds));
            if (r.baud == clock.baud && score(r) > score(a)) return r;
        }
        return a;
    }

    /**
     * How much of a window makes sense as POCSAG: ten points per character
     * of text, five more for a complete page, one for a page whose address
     * could not be read.
     */
    static int score(Hit h) {
        // For example a complete page of 12 characters scores 125, and an unreadable-address page
        // scores 1.
        int s = 0;
        for (Pocsag.Page p : h.pages) {
            if (p.ricUnreadable) s += 1;
            else s += p.text.length() * 10 + (p.incomplete ? 0 : 5);
        }
        return s;
    }

    static final class Clock {
        final int    baud;   // 512, 1200 or 2400
        final double spb;    // samples per bit
        final double phase;  // sample index of a bit centre, from the preamble
        Clock(int baud, double spb, double phase) {
            this.baud = baud; this.spb = spb; this.phase = phase;
        }
    }

    /** Samples per bit at 512 baud. */
    private static final double POCSAG512_SPB = 15.625;

    /**
     * Find the preamble and the bit rate and phase it announces.
     *
     * @return the burst's clock, or null if there is no preamble to follow
     */
    static Clock preamble(short[] audio) {
        // Count consecutive zero-crossing intervals of 2..20 samples; a streak
        // of 80 ends the search, fewer than 40 means no preamble.
        int    run      = 0;
        double runSum   = 0;
        int    runStart = -1;
        int    lastRunStart = -1;
        for (int i = 1; i < audio.length; i++) {
            // A sign change between neighbours; zero counts with the positive side.
            boolean jump = (audio[i] < 0) != (audio[i - 1] < 0);
            if (!jump) continue;
            if (runStart >= 0) {
                int len = i - runStart;
                // Intervals of 2 to 20 samples span one bit from 2400 baud (about 3.3) to 512 baud
                // (15.625); any other interval resets the streak.
                if (len >= 2 && len <= 20) {
                    run++; runSum += len;
                    if (lastRunStart < 0) lastRunStart = runStart;   // start of the streak
                    if (run >= 80) break;
                }
                else { run = 0; runSum = 0; lastRunStart = -1; }
            }
            runStart = i;
        }
        // run holds the streak in progress when the loop ends, so a streak broken near the end
        // does not count.
        if (run < 40) return null;

        // The mean interval is the bit length; pick the nearest supported rate.
        double slot   = runSum / run;
        int    baud   = RATES[0];
        // Starting from the first rate with strict comparison, a tie keeps the lower rate.
        double best   = Math.abs(RATE / slot - baud);
        for (int r : RATES) {
            double d = Math.abs(RATE / slot - r);
            if (d < best) { best = d; baud = r; }
        }
        // Half a slot past the start of the streak lands on a bit centre.
        return new Clock(baud, slot, lastRunStart + slot / 2.0);
    }

    /** Slice along a known clock, re-locking on sync codewords. */
    static int[] follow(short[] audio, double spb, double phase, int polarity) {
        return follow(audio, spb, phase, polarity, false);
    }

    /**
     * As {@link #follow(short[], double, double, int)}; with {@code chaseGain}
     * the slicing level follows a running mean of the samples, otherwise the
     * phase is nudged toward zero crossings and the level is frozen at each
     * sync codeword.
     */
    static int[] follow(short[] audio, double spb, double phase, int polarity, boolean chaseGain) {
        // Capacity is the number of whole bits in the window plus two, and at least one.
        int max = Math.max(1, (int) (audio.length / Math.max(1.0, spb)) + 2);
        int[] out = new int[max];

        Level level = new Level();
        armRunHold(level, audio, spb);

        int bits = 0;
        // lastT starts one period before the first slot; relock and lastStart at -1 mean no sync
        // is expected and none has been seen.
        int lastBit = -1; double lastT = phase - spb; double relock = -1, lastStart = -1;
        double period = spb;
        int lock = 0;
        while (phase >= 0 && phase < audio.length && bits < max) {
            // With chaseGain the sample enters the running mean before it is decided.
            if (chaseGain) level.push(sampleAt(audio, phase));
            int bit = decide(audio, phase, polarity, level);
            int emitted = bits + 1;
            out[bits] = bit;

            // On a clean transition between two bits, move the slot phase an
            // eighth of the way toward the measured zero crossing.
            double t = phase;
            double next = phase;
            // Phase nudging only runs without chaseGain, outside a locked codeword and when the
            // bit changed.
            if (!chaseGain && lock == 0 && lastBit >= 0 && bit != lastBit) {
                double x = sampleAt(audio, lastT), xn = sampleAt(audio, phase);
                if ((x - level.mean) * (xn - level.mean) < 0
                        && Math.min(Math.abs(x - level.mean), Math.abs(xn - level.mean)) > 1000) {
                    double z = zeroCrossing(audio, lastT, phase, level.mean);
                    if (!Double.isNaN(z)) {
                        // For example lastT 100, t 106.67 and a crossing at 104 give e = 104 -
                        // 103.33 = 0.67, so the next slot moves about 0.083 samples later.
                        double e = z - ((lastT + t) / 2.0);
                        if (Math.abs(e) < period / 2.0) next = t + e / 8.0;
                    }
                }
            }
            phase = next + period;
            // Forget the expected next sync once well past it.
            if (relock >= 0 && t > relock + 40 * period) relock = -1;

            if (lock > 0) {
                // Still inside a sync codeword already re-decided.
                lock--;
                lastBit = bit;
                bits = emitted;
            } else {
                // Start of the 32-bit window that ends with the current bit.
                double aStart = t - period * 31;
                // onClock holds when this window starts within two bits of where the previous sync
                // predicted one.
                boolean onClock = relock >= 0 && Math.abs(aStart - relock) < period * 2;
                lastBit = bit;
                if (emitted >= 32) {
                    int at = emitted - 32;
                    // The last 32 bits are within two errors of the sync codeword, where
                    // one was expected or after a preamble: lock onto it.
                    if (hamming(out, at) <= 2 && (onClock || heardPreamble(audio, aStart, period))) {
                        // The start is refined by the best shift within plus or minus 0.4 bit.
                        double start = aStart + relock(audio, aStart, period, polarity);
                        // Measure the bit period from the previous sync, one 544-bit batch back.
                        if (lastStart >= 0) {
                            double fromStart = (start - lastStart) / 544;
                            // A measured period is accepted only within 3 percent of the nominal
                            // samples per bit.
                            if (fromStart > spb * 0.97 && fromStart < spb * 1.03) {
                                period = fromStart;
                            }
                        }
                        // Predicts where the next sync codeword should begin.
                        relock = start + period * 544;
                        if (!chaseGain) {
                            // The level is set to the mean of the codeword's 32 samples and frozen
                            // so later pushes leave it unchanged.
                            double stabilisedMean = 0;
                            for (int k = 0; k < 32; k += 1) stabilisedMean += sampleAt(audio, start + period * k);
                            level.mean = stabilisedMean / 32.0;
                            level.freeze = true;
                        }
                        // The 32 bits are decided again at the refined positions, overwriting what
                        // was read before.
                        for (int k = 0; k < 32; k += 1)
                            out[at + k] = decide(audio, start + period * k, polarity, level);
                        lastBit = out[emitted - 1];
                        // For the next 32 slots, nudging and sync search are skipped.
                        lock = 32;
                        lastStart = start;
                        t = start + period * 31;
                        // Slot timing restarts one bit after the refined codeword.
                        phase = start + period * 32;
                    }
                }
                bits = emitted;
            }
            lastT = t;
        }
        // Only the bits actually emitted are returned.
        return Arrays.copyOf(out, bits);
    }

    /** Interpolated position where the signal crosses {@code mean} between two times, or NaN. */
    private static double zeroCrossing(short[] a, double t0, double t1, double mean) {
        if (t0 > t1) { double t = t0; t0 = t1; t1 = t; }
        int from = Math.max(1, (int) Math.floor(t0));
        int to = Math.min(a.length - 1, (int) Math.ceil(t1));
        // p starts at the sample before the first one tested, so a crossing right at from is
        // found.
        double p = sampleAt(a, from - 1) - mean;
        for (int i = from; i <= to; i++) {
            double v = a[i] - mean;
            // Linear interpolation between the two samples; for example p = 300 and v = -100 at i
            // = 10 give 9.75.
            if ((v < 0) != (p < 0)) return p == v ? i : (i - 1) + p / (p - v);
            p = v;
        }
        return Double.NaN;
    }

    /**
     * True if, within the half second before {@code before}, there is a
     * streak of at least 40 zero-crossing intervals close to one bit long.
     */
    private static boolean heardPreamble(short[] a, double before, double spb) {
        int hi = (int) Math.max(0, before);
        // Half a second back is 4000 samples at 8 kHz.
        int lo = Math.max(0, hi - RATE / 2);
        int runStart = -1, run = 0, best = 0;
        // Tolerance is a quarter bit but at least 1.5 samples: about 1.67 at 1200 baud and 1.5 at
        // 2400 baud.
        double wanted = Math.max(1.5, 0.25 * spb);
        for (int i = lo + 1; i < hi && i < a.length; i++) {
            if ((a[i] < 0) == (a[i - 1] < 0)) continue; int edge = i;
            if (runStart >= 0) {
                int len = edge - runStart;
                // best keeps the longest streak seen, so a later break does not cancel it.
                if (len >= 2 && Math.abs(len - spb) <= wanted) best = Math.max(best, ++run);
                else run = 0;
            }
            runStart = edge;
        }
        return best >= 40;
    }

    /**
     * Shift, within +-0.4 bit in steps of 1/20 bit, that best matches the
     * sync codeword starting at {@code start}.
     */
    private static double relock(short[] audio, double start, double spb, int polarity) {
        // A fresh Level keeps the mean at 0 with no run hold, so each trial slices against zero.
        Level level = new Level();
        double bestShift = 0;
        // 99 exceeds the 32 possible errors, so the first trial is always recorded.
        int bestErrors = 99;
        // Seventeen trials, each a twentieth of a bit apart.
        for (int step = -8; step <= 8; step++) {
            double shift = step * spb / 20.0;
            int errors = 0;
            for (int k = 0; k < 32; k++) {
                // Bit k is taken from the constant's most significant bit downward.
                if (decide(audio, start + shift + k * spb, polarity, level) != ((Pocsag.SYNC >>> (31 - k)) & 1)) {
                    errors++;
                }
            }
            // Strict comparison keeps the earliest, most negative, shift on a tie.
            if (errors < bestErrors) {
                bestShift = shift;
                bestErrors = errors;
            }
        }
        return bestShift;
    }

    /** Bit errors between the 32 bits at {@code at} and the sync codeword. */
    private static int hamming(int[] b, int at) {
        int h = 0;
        for (int k = 0; k < 32; k++)
            if (b[at + k] != ((Pocsag.SYNC >>> (31 - k)) & 1)) h++;
        return h;
    }

    /** Bits read at a fixed period from a given phase and polarity. */
    static int[] slice(short[] audio, double spb, double phase, int polarity) {
        int n = 0;
        // The count uses the same bounds as the filling loop, so the array fits exactly.
        for (double t = phase + spb * 0.5; t < audio.length; t += spb) n++;
        int[] out = new int[n];
        int i = 0;
        // slice never pushes samples, so the level stays at 0.
        Level level = new Level();
        armRunHold(level, audio, spb);
        for (double t = phase + spb * 0.5; t < audio.length; t += spb)
            out[i++] = decide(audio, t, polarity, level);
        return out;
    }

    /** Arm run-aware hold, only at 512 baud. */
    private static void armRunHold(Level level, short[] audio, double spb) {
        // Only a bit length within 1.5 samples of 15.625 arms the hold.
        if (Math.abs(spb - POCSAG512_SPB) >= 1.5) return;
        level.holdRuns = true;
        level.eye = eyeOf(audio);
    }

    /**
     * Typical signal amplitude: twice the mean magnitude of samples of at
     * least 500, over the preamble when there is one, otherwise the whole
     * window; 8000 when fewer than 20 samples qualify.
     */
    private static double eyeOf(short[] a) {
        Clock clock = preamble(a);
        int lo = 0, hi = a.length;
        if (clock != null) {
            // Measured over 80 bit periods from the preamble's bit centre, as in restore.
            lo = (int) Math.max(0.0, clock.phase);
            hi = (int) Math.min(a.length, clock.phase + clock.spb * 80);
        }
        double sum = 0; int n = 0;
        for (int i = lo; i < hi; i += 1) {
            int m = Math.abs(a[i]);
            // Samples under 500 in magnitude are left out of the mean.
            if (m >= 500) { sum += m; n++; }
        }
        return n < 20 ? 8000 : sum * 2.0 / n;
    }

    /** Decide one bit against the level's mean. */
    private static int decide(short[] audio, double phase, int polarity, Level level) {
        // Polarity -1 flips the sign, so a sample below the level reads as 1 only for polarity +1.
        double v = polarity * (sampleAt(audio, phase) - level.mean);
        int bit = v < 0 ? 1 : 0;

        // Run-aware hold: after a run of three or more, a change whose sample
        // is within a quarter of the eye of the level keeps the previous bit.
        if (level.holdRuns && level.prev >= 0 && bit != level.prev
                && level.run >= 3 && Math.abs(v) < level.eye / 4) bit = level.prev;

        // The run counts the final bit, so held bits lengthen the run.
        if (bit == level.prev) level.run++; else level.run = 1;
        level.prev = bit;
        return bit;
    }

    /** Sample at the integer part of {@code phase}, or 0 outside the window. */
    private static double sampleAt(short[] a, double phase) {
        int i = (int) phase;
        return (i >= 0 && i < a.length) ? a[i] : 0;
    }

    /**
     * Slicing level and run state: a running mean over the last 32 pushed
     * samples, which can be frozen, and the previous bit with its run length.
     */
    static final class Level {
        /**
         * Circular buffer of the last 32 pushed samples.
         */
        final double[] box = new double[32];
        int n, at;
        double sum;
        double mean;
        double eye = 8000;           // signal amplitude used by the run hold
        int prev = -1, run;
        boolean freeze;
        boolean holdRuns;            // set by armRunHold at 512 baud
        void push(double v) {
            if (freeze) return;
            // Once full, the oldest value leaves the sum before its slot is overwritten.
            if (n == box.length) sum -= box[at]; else n++;
            box[at] = v;
            sum += v;
            at = (at + 1) % box.length;
            // After a push n is at least 1, so the mean is the plain average of the buffered
            // samples.
            mean = n == 0 ? 0.0 : (sum / n);
        }
    }
}
