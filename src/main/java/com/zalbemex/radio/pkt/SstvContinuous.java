/*
 * Turns a stream of 16-bit audio into a 320×240 colour picture while it is still being received.
 * process() runs each chunk through the IQ demodulator, stores the normalised frequency in a
 * power-of-two ring indexed by absolute sample number, watches for leader tones, hands any 9 ms
 * sync to onSync() and then calls clock(). onSync() forms a lock from repeated syncs and tracks
 * the line period, and clock() coasts over missing syncs, or free-runs a raw luma display while
 * unlocked. endLine() decodes each line from the ring into yRow/cRow and repaints it, so a line's
 * audio must still be in the ring when it is decoded, which is why several methods stop near the
 * ring's edge.
 */
package com.zalbemex.radio.pkt;

import com.zalbemex.radio.pkt.sstv.SSTVIQDemodulator;

import java.util.Arrays;

/**
 * Continuous ("as it arrives") SSTV decoder. Feed it audio a few samples at a time; it picks 9 ms line
 * sync pulses out of the demodulator and draws the picture while the transmission is in progress. Once
 * locked it coasts over missing syncs for up to MAX_COAST lines, and when the lock forms it walks back up
 * to MAX_BACK line periods so that lines received before the first confirmed sync are not lost. While not
 * locked it shows the raw luma of the incoming audio line by line.
 *
 * Two callbacks fire:
 *  - {@link Listener#onLive} after each line is drawn into the reusable canvas, so the image builds in
 *    real time, line by line, instead of appearing only when it is done;
 *  - {@link Listener#onPicture} at end-of-picture with a SNAPSHOT of the canvas (a fresh array the
 *    receiver may keep and the next picture will not clobber) and the decoded line count.
 */
public final class SstvContinuous {

    // Picture geometry and line timing (ms)
    public static final int W = 320;
    public static final int H = 240;
    /**
     * LINE_MS sets the nominal period; decodeLine puts Y 2.45 ms after the sync for Y_MS, then
     * skips SEP_MS + PORCH2_MS before C_MS of chroma.
     */
    private static final double Y_MS = 88.0, SYNC_MS = 9.0, PORCH_MS = 3.0, SEP_MS = 4.5,
            C_MS = 44.0, PORCH2_MS = 1.5, LINE_MS = 150.0, TIMING_MS = 0.55;
    private static final int MAX_COAST = 12;       // lines in a row without a sync before the picture ends
    private static final int MAX_BACK   = 80;      // most line periods backfill() walks back
    /**
     * Also used as a small margin at the ring's edge when deciding whether a line's audio is still
     * held.
     */
    private static final int MIN_SAVE   = 16;      // fewest lines an incomplete picture needs to be reported

    public interface Listener {
        /** The live canvas changed. {@code argb} is the REUSED canvas — do not retain it. {@code locked}
         *  tells whether lines are being decoded in sync, {@code lines} how many have been decoded. */
        void onLive(int[] argb, int w, int h, boolean locked, int lines);
        /** Transmission ended. {@code argb} is a fresh snapshot the receiver owns. {@code complete}
         *  is true only when every line was captured. */
        void onPicture(int[] argb, int w, int h, int lines, boolean complete);
    }

    private final int sr;
    private final Listener listener;

    // IQ demodulator (stateful): audio in, normalised instantaneous frequency out.
    private final SSTVIQDemodulator demod;
    /**
     * Grown when a longer chunk arrives and never shrunk, so it may be longer than the current
     * len; only the first len values are read.
     */
    private   float[] chunkOut = new float[0];

    // delay line of normalised instantaneous frequency, index = absSample & ringMask
    private final float[] ring;
    /**
     * The ring length is a power of two, so absolute sample index & ringMask wraps it without a
     * modulo.
     */
    private final int ringMask;

    // ---- lock / phase ----
    private final double nominal;        // nominal line period in samples
    private boolean locked;
    /**
     * Reset to nominal at every lock and moved 8% toward each measured sync-to-sync spacing.
     */
    private double period;               // adaptive line period
    /**
     * Lines clock() has ended in a row without a sync; reset whenever a sync lands inside the
     * tracking window.
     */
    private int coast;
    private long lineStart = -1;         // sample index of the current line's sync
    private long lastLeaderEnd = -1;     // sample index where the most recent leader tone was recognised
    /**
     * Only filled while unlocked; endPicture clears the count so a new lock needs fresh syncs.
     */
    private final long[] recentSync = new long[8];  // most recent 9 ms sync positions, newest first
    private int recentCount;
    private boolean fromTop;
    /**
     * leaderRun counts consecutive leader-like samples, env is the smoothed absolute amplitude,
     * and leaderSeen flags a leader found in the current chunk.
     */
    private int leaderRun; private float env; private boolean leaderSeen;
    private long sampleCount;            // total samples fed so far
    private long freeStart;              // lineStart-equivalent for free-run mode
    /**
     * Canvas row the next free-run line is drawn into.
     */
    private int freeRow;

    // ---- picture ----
    private int lines;
    private int realLines;               // lines up to the last one confirmed by a real sync pulse
    private final int[][] yRow = new int[H][W];
    private final int[][] cRow = new int[H][W];
    private final int[] cType = new int[H];    // 0=Cr 1=Cb
    private final int[] canvas = new int[W * H];   // REUSED live canvas

    public SstvContinuous(int sampleRate, Listener listener) {
        this.sr = sampleRate;
        this.listener = listener;
        this.demod = new SSTVIQDemodulator(sampleRate);
        // Smallest power of two of at least 16 s of samples, e.g. 8000 Hz needs 128000 and gets
        // 131072 with mask 131071.
        int cap = 1;
        while (cap < sampleRate * 16) cap <<= 1;     // ~16 s of delay line
        this.ring = new float[cap];
        this.ringMask = cap - 1;
        // E.g. 8000 × 150 / 1000 = 1200 samples per line.
        this.nominal = sampleRate * LINE_MS / 1000.0;
        this.period = nominal;
        Arrays.fill(canvas, 0xFF202428);              // dark gray
    }

    public boolean locked() { return locked; }
    public int pictureLines() { return lines; }

    /** Feed the next {@code len} samples of audio. */
    public void process(short[] samples16, int len) {
        // 1) instantaneous frequency for this chunk via the IQ demodulator.
        if (chunkOut.length < len) chunkOut = new float[len];
        // The demodulator takes the whole input array, so hand it a right-sized copy when needed.
        float[] hz;
        int inLen = len;
        short[] in = samples16;
        if (inLen != samples16.length) {
            short[] tmp = new short[inLen];
            System.arraycopy(samples16, 0, tmp, 0, inLen);
            in = tmp;
        }
        boolean ok = demod.process(in, chunkOut);
        hz = chunkOut;
        long yesEndRaw = -1;
        // Only 9 ms pulses count; the chunk-relative offset is turned into an absolute sample
        // index.
        if (ok && demod.syncPulseWidth == SSTVIQDemodulator.SyncPulseWidth.NINE_MS) {
            yesEndRaw = sampleCount + demod.syncPulseOffset;
        }

        // 2) push hz[] into the delay ring; detect a leader tone (output near zero while a signal is
        //    present) to know where the last leader ended.
        for (int i = 0; i < len; i++) {
            float f = hz[i];
            ring[(int)((sampleCount + i) & ringMask)] = f;
            // One-pole smoothing with factor 0.002, so env follows the amplitude over roughly 500
            // samples.
            env += (Math.abs(in[i]) - env) * 0.002f;
            if (Math.abs(f) < 0.06f && env > 600f) {
                // The == test fires once per run, when it reaches 200 ms (1600 samples at 8000
                // Hz); lastLeaderEnd is that sample, not the run's true end.
                if (++leaderRun == (int)(sr * 0.20)) { lastLeaderEnd = sampleCount + i; leaderSeen = true; }
            } else leaderRun = 0;
        }
        // Advanced before onSync and clock so both see this whole chunk as written into the ring.
        sampleCount += len;

        if (leaderSeen) {
            leaderSeen = false;
            // A leader while locked closes the current picture; it counts as complete only when
            // all H lines were drawn.
            if (locked) endPicture(lines >= H);
        }

        // The sync is handled before clock() so a real pulse ends its line before clock() could
        // coast past it.
        if (yesEndRaw >= 0) onSync(yesEndRaw);
        clock();
    }

    private void onSync(long raw) {
        if (!locked) {
            // Lock only once at least two earlier syncs sit a whole number (1..4) of line periods
            // back, within 1%.
            long[] ends = new long[recentSync.length];
            int n = 0;
            for (int i = 0; i < recentCount; i++) {
                double d = raw - recentSync[i];
                double mult = Math.round(d / nominal);
                if (mult < 1 || mult > 4) continue;
                // E.g. with nominal 1200, an earlier sync 2410 samples back gives mult 2 and
                // passes, since the allowance is 0.01 × 1200 × 2 = 24 samples.
                if (Math.abs(d - mult * nominal) < 0.010 * nominal * mult) ends[n++] = recentSync[i];
            }
            // Every sync is remembered, newest first, whether or not it completes a lock; the
            // oldest of the eight falls off.
            System.arraycopy(recentSync, 0, recentSync, 1, recentSync.length - 1);
            recentSync[0] = raw;
            recentCount = Math.min(recentCount + 1, recentSync.length);
            if (n < 2) return;
            // Sorted ascending, so ends[0] is the earliest confirmed sync and the first anchor.
            Arrays.sort(ends, 0, n);
            long anchorEnd = ends[0];
            // Step back up to two line periods while a clear sync tone is present, then let
            // backfill() walk further back on weaker evidence.
            for (int step = 0; step < 2; step++) {
                long cand = anchorEnd - Math.round(nominal);
                if (sampleCount - (anchorEnd - (long) nominal) >= ring.length - MIN_SAVE) break;
                // The stricter test (mean below -0.6) is used for these two steps; backfill() then
                // accepts weaker pulses.
                if (!syncToneAt(cand)) break;
                anchorEnd = cand;
            }
            anchorEnd = backfill(anchorEnd);
            startPicture(anchorEnd);
            // If backfill moved the start earlier, decode up to the first confirmed sync.
            if (anchorEnd < ends[0]) {
                while (ends[0] - lineStart > 1.5 * period) endLine(Math.round(lineStart + period));
                endLine(ends[0]); realLines = lines;
            }
            for (int i = 1; i < n; i++) {
                long candEnd = ends[i];
                while (candEnd - lineStart > 1.5 * period) endLine(Math.round(lineStart + period));
                endLine(candEnd); realLines = lines;
            }
            endLine(raw);
            realLines = lines;
            return;
        }

        double delta = raw - (lineStart + period);
        // Window is ±4% of nominal, ±48 samples at 1200; a sync outside it is ignored and clock()
        // coasts instead.
        if (Math.abs(delta) < nominal * 0.04) {
            // Adapt the period only when the previous line also ended on a real sync (not coasted).
            double doneLinePeriod = raw - lineStart;
            // E.g. period 1200 and a measured 1210 give 1200 + 10 × 0.08 = 1200.8.
            if (coast == 0) period = period + (doneLinePeriod - period) * 0.08;
            endLine(raw);
            coast = 0;
            realLines = lines;
        }
    }

    private void clock() {
        if (!locked) {
            // Waits for a nominal line plus sr/100 samples (10 ms), and draws at most one row per
            // process() call.
            if (sampleCount - freeStart >= nominal + (sr / 100)) {
                drawFree(freeStart);
                freeStart += (long) nominal;
            }
            return;
        }
        // Waits 5% of nominal past the expected end so a slightly late sync can still end the line
        // first.
        while (sampleCount >= lineStart + period + nominal * 0.05) {
            long endR = Math.round(lineStart + period);
            // The thirteenth coasted line in a row ends the picture as incomplete.
            if (++coast > MAX_COAST) { endPicture(false); return; }
            endLine(endR);
        }
    }

    private void startPicture(long syncRaw) {
        if (lines > 0) endPicture(false);
        locked = true; coast = 0; period = nominal; lineStart = syncRaw; lines = 0; realLines = 0;
        // A picture that starts shortly after a leader tone is taken to start at its top line.
        fromTop = lastLeaderEnd >= 0 && (syncRaw - lastLeaderEnd) < sr * 1.6;
        Arrays.fill(canvas, 0xFF202428);        // dark gray background
    }

    private void endLine(long syncRaw) {
        // Decoding would read overwritten ring slots, so the line is skipped and only the phase
        // moves on.
        if (sampleCount - lineStart > ring.length - MIN_SAVE) {
            // The line's audio has already left the ring — start a fresh line here.
            lineStart = syncRaw;
            return;
        }
        if (lines < H) {
            decodeLine(lineStart, lines);
            lines++;
            // Repaint this line and the previous one (its Cr/Cb chroma may now be available, since
            // color borrows from the adjacent line within a ±2 window), then tell the receiver.
            render(lines - 1);
            if (lines - 2 >= 0) render(lines - 2);
            if (listener != null) listener.onLive(canvas, W, H, true, lines);
        }
        lineStart = syncRaw;
        if (lines >= H) endPicture(true);
    }

    private void decodeLine(long start, int row) {
        double k = sr / 1000.0;
        double onset = 2.45 * k;     // 2.45 ms from the sync position to the start of Y
        // At 8000 Hz: k = 8, Y starts 19.6 samples after the sync and spans 704 samples, 2.2 per
        // pixel.
        double yOff = Y_MS * k, yStart = start + onset,   yDur = yOff;
        // Chroma starts 48 samples after Y ends at 8000 Hz and spans 352 samples, 1.1 per pixel.
        double sep  = (SEP_MS + PORCH2_MS) * k, cStart = yStart + yOff + sep, cDur = C_MS * k;
        for (int px = 0; px < W; px++) {
            double t = yStart + (px * yDur / W);
            yRow[row][px] = level(avg(t, yDur / W));
        }
        for (int px = 0; px < W; px++) {
            double t = cStart + (px * cDur / W);
            cRow[row][px] = level(avg(t, cDur / W));
        }
        // Which chroma does this line carry? Decided by the level of the separator after Y.
        float first = (float) avg(yStart + yOff + 0.5 * k, 3.5 * k);
        // A negative mean over the 3.5 ms starting 0.5 ms after Y marks a Cr line (0), otherwise
        // Cb (1).
        cType[row] = first < 0 ? 0 : 1;
    }

    /** Walk backward from anchorRaw one nominal line period at a time, accepting each step where a weak
     *  sync shows within ±3 samples. Stops after three misses in a row, at the last leader tone, or near
     *  the edge of the ring. Returns the earliest accepted position. */
    private long backfill(long anchorRaw) {
        long first = anchorRaw;
        long cand = anchorRaw;
        int misses = 0;
        for (int back = 0; back < MAX_BACK; back++) {
            cand -= Math.round(nominal);
            // Keeps a two-period margin from the ring's edge and never steps to or before sample
            // 0.
            if (sampleCount - cand >= ring.length - (long) nominal * 2 || cand <= 0) break;
            // Never walks back past the last recognised leader.
            if (lastLeaderEnd >= 0 && cand < lastLeaderEnd) break;
            boolean weak = false;
            // The ±3 match only decides acceptance; the next step still counts from cand, not from
            // the matched offset.
            for (int off = -3; off <= 3 && !weak; off++) weak = weakSyncAt(cand + off);
            if (weak) { first = cand; misses = 0; }
            else { if (++misses > 2) break; }
        }
        return first;
    }

    /** True if the ring is low (mean < -0.45) over the 5 ms starting 7 ms before {@code stepRaw}
     *  and no longer that low (mean > -0.35) over the 2 ms starting 1 ms after it. */
    private boolean weakSyncAt(long stepRaw) {
        if (stepRaw <= 0) return false;
        // At 8000 Hz this averages 40 samples starting 56 before stepRaw; the check after it
        // averages 16 samples starting 8 after.
        double cMean = avg(stepRaw - 7.0*sr/1000.0, 5.0*sr/1000.0);       // sync pulse just before
        if (cMean < -0.45) {
            double lMean = avg(stepRaw + 1.0*sr/1000.0, 2.0*sr/1000.0);   // just after the sync
            if (lMean > -0.35) return true;
        }
        return false;
    }

    /** True if the ring is clearly low (mean < -0.6) over the 5 ms starting 7 ms before {@code ctrEnd}. */
    private boolean syncToneAt(long ctrEnd) {
        if (ctrEnd <= 0) return false;
        double pre = avg(ctrEnd - 7.0*sr/1000.0, 5.0*sr/1000.0);  // sync pulse just before
        return pre < -0.6;
    }

    /** Boxcar mean of the ring over absolute sample range [start, start+count). */
    private double avg(double start, double count) {
        // s1 is at least s0 + 1, so a span under one sample still reads one value; indices wrap
        // through the mask.
        int s0 = (int)Math.floor(start), s1 = Math.max(s0 + 1, (int)Math.ceil(start + count));
        double sum = 0;
        for (int i = s0; i < s1; i++) sum += ring[i & ringMask];
        return sum / (s1 - s0);
    }

    private static int level(double freq) {
        // f maps to f × 900 + 1900 Hz, then 1500..2300 Hz to 0..255: f = 0 gives 127.5, rounded to
        // 128; f = -0.45 gives -1.6, rounded to -2 and clamped to 0.
        int v = (int) Math.round((freq * 900.0 + 1900.0 - 1500.0) * 255.0 / 800.0);
        if (v < 0) v = 0; else if (v > 255) v = 255;
        return v;
    }

    /** Colorize row using Cr/Cb borrowed from a neighbour line within a ±2 window. */
    private void render(int row) {
        int cbLine = -1, crLine = -1;
        for (int dl = 0; dl < 5; dl++) {
            // dl 0..4 gives offsets 0, -1, +1, -2, +2, so the nearest line of each type wins and
            // the earlier one wins a tie.
            int ln = row + (dl == 0 ? 0 : dl % 2 == 1 ? -((dl + 1) >> 1) : (dl >> 1));
            // Only rows already decoded in this picture are candidates.
            if (ln < 0 || ln >= lines) continue;
            if (cType[ln] == 0 && crLine < 0) crLine = ln;
            else if (cType[ln] == 1 && cbLine < 0) cbLine = ln;
        }
        int off = row * W;
        for (int px = 0; px < W; px++) {
            int y = yRow[row][px];
            // A missing chroma type falls back to 128, which adds no colour.
            int cb = cbLine >= 0 ? cRow[cbLine][px] : 128;
            int cr = crLine >= 0 ? cRow[crLine][px] : 128;
            // Full-range YCbCr to RGB with the BT.601 coefficients.
            int r = clamp((int) (y + 1.402 * (cr - 128)));
            int g = clamp((int) (y - 0.344136 * (cb - 128) - 0.714136 * (cr - 128)));
            int b = clamp((int) (y + 1.772 * (cb - 128)));
            canvas[off + px] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
    }

    private void drawFree(long start) {
        // Not locked: show the raw luma of one nominal line per canvas row, wrapping at the bottom.
        if (sampleCount - start > ring.length - MIN_SAVE) return;
        double LEAD         = 2.45 * sr / 1000.0;                     // from the line start to Y start
        double YW = Y_MS * sr / 1000.0;
        int off = freeRow * W;
        for (int px = 0; px < W; px++) {
            double t = start + LEAD + px * YW / W;
            int v = level(avg(t, YW / W));
            canvas[off + px] = 0xFF000000 | (v << 16) | (v << 8) | v;
        }
        freeRow = (freeRow + 1) % H;
        if (listener != null) listener.onLive(canvas, W, H, false, 0);
    }

    /** @param complete passed to the listener; an incomplete picture keeps only the lines up to one past
     *  the last confirmed sync, and is dropped when that is fewer than MIN_SAVE */
    private void endPicture(boolean complete) {
        // Free-run restarts from this sample and a fresh lock needs new syncs.
        locked = false; coast = 0; recentCount = 0; freeStart = sampleCount;
        // E.g. 100 decoded lines, the last confirmed at 60: an incomplete picture keeps 61.
        int saveLines = complete ? lines : Math.min(lines, realLines + 1);
        // lines is zeroed before the callback, so pictureLines() already reads 0 inside onPicture.
        lines = 0;
        if (saveLines < MIN_SAVE && !complete) {
            return;
        }
        // An incomplete picture not known to start at its top line is placed at the bottom.
        int off = (complete||fromTop) ? 0 : (H - saveLines);
        int[] snap = new int[W * H];
        // Rows not covered are black in the snapshot, not the canvas's dark gray.
        Arrays.fill(snap, 0xFF000000);
        for (int y=0; y<saveLines; y++)
            System.arraycopy(canvas, y*W, snap, (off+y)*W, W);
        if (listener != null) listener.onPicture(snap, W, H, saveLines, complete);
    }

    public void flush() {
        // Closes a locked picture that has lines; it is complete only with all H lines.
        if (locked && lines > 0) endPicture(lines >= H);
    }

    private static int clamp(int v) { return v < 0 ? 0 : v > 255 ? 255 : v; }
}
