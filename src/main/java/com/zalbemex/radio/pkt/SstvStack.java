/*
 * Merges several renders of the same picture into one. combine() finds which rows of each render
 * hold picture (validRows), takes the render with the most such rows as reference, and for every
 * other render searches row and column shifts by correlating 3×3-blurred luma (align). Renders
 * whose best correlation reaches the threshold are shifted and merged pixel by pixel in place(),
 * each channel by median or mean (pick). place() can also be called directly with shifts and a
 * selection chosen elsewhere.
 */
package com.zalbemex.radio.pkt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Register-and-combine the N candidate renders of a picture — one per repeat.
 *
 * Pick the render with the most picture rows as the reference, find the translation that best lines each other
 * render up with it, then take the per-channel median (the mean when fewer than three renders cover a pixel) of
 * the aligned renders at each pixel.
 *
 * The median ignores a repeat's bad part wherever it is, as long as the others are clean there.
 */
public final class SstvStack {

    private SstvStack() {}

    /**
     * Searches row shifts dy (where at least 16 rows are valid in both) and column shifts dx in -6..6 for the best
     * normalised correlation of {@code b} against {@code a} over the overlapping valid rows, leaving out an 8 pixel
     * margin at each side. Returns {dy, dx, best score ×1000, overlap rows, best score at any row shift more than
     * 4 away from the best one}; -2000 marks no score.
     */
    static int[] align(float[] a, boolean[] aOk, float[] b, boolean[] bOk, int w, int h) {
        int[] best = new int[] { 0, 0, -2000, 0, -2000 };       // dy, dx, score, overlap rows, best score elsewhere
        // concur holds one best score per row shift, indexed dy + h, so 2h slots cover every dy
        // tried.
        int off = h * 2;
        int[] concur = new int[off];
        Arrays.fill(concur, -2000);                       // best score per row shift
        // With h = 240, dy runs -224..224, so an overlap can reach the 16 rows needed.
        for (int dy = -h + 16; dy <= h - 16; dy++) {
            List<int[]> rows = new ArrayList<int[]>();
            for (int y = 0; y < h; y++) {
                // Row y of a is paired with row y - dy of b; only pairs valid in both renders
                // count.
                int y2 = y - dy;
                if (y2 < 0 || y2 >= h || !aOk[y] || !bOk[y2]) continue;
                rows.add(new int[] { y, y2 });
            }
            if (rows.size() < 16) continue;
            // The 8 pixel margin keeps x + dx inside the row for every |dx| up to 6.
            for (int dx = -6; dx <= 6; dx++) {
                double sa = 0, sb = 0, n = 0;
                for (int[] r : rows)
                    for (int x = 8; x < w - 8; x++) { sa += a[r[0] * w + x]; sb += b[r[1] * w + x + dx]; n++; }
                double ma = sa / n, mb = sb / n, num = 0, va = 0, vb = 0;
                for (int[] r : rows)
                    for (int x = 8; x < w - 8; x++) {
                        double da = a[r[0] * w + x] - ma, db = b[r[1] * w + x + dx] - mb;
                        num += da * db; va += da * da; vb += db * db;
                    }
                // Pearson correlation × 1000; the 1e-9 keeps a flat patch from dividing by zero
                // and scores it about 0.
                int score = (int) Math.round(1000 * num / Math.sqrt(va * vb + 1e-9));
                concur[dy + h] = Math.max(concur[dy + h], score);
                // On equal score the shift with more overlapping rows wins.
                if (score > best[2] || (score == best[2] && rows.size() > best[3]))
                    best = new int[] { dy, dx, score, rows.size(), -2000 };
            }
        }
        for (int s = 0; s < off; s++)
            if (Math.abs(s - h - best[0]) > 4) best[4] = Math.max(best[4], concur[s]);
        return best;
    }

    /** A finished stack: the combined picture, plus which of the repeats fed it and how each was moved. */
    public static final class Result {
        public final int[] argb;
        public final int used;          // how many repeats fed the picture
        /**
         * The same array passed to place() as its selection.
         */
        public final boolean[] aligned; // was this repeat judged consistent with the reference (one of the voters)?
        public final int[] dy;
        public final int[] dx;
        public int ref;                // which repeat the others were lined up against
        public boolean[] sure;         // ref plus the repeats that lined up confidently and clearly
        Result(int[] argb, int used, boolean[] aligned, int[] dy, int[] dx) {
            this.argb = argb;
            this.used = used;
            this.aligned = aligned;
            this.dy = dy;
            this.dx = dx;
        }
    }

    /** Which rows of a render are a real picture: a row counts when any channel of any of its pixels is
     *  above 12, so the black rows a reception never reached are left out. */
    static boolean[] validRows(int[] pixels, int w, int h) {
        boolean[] valid = new boolean[h];
        for (int y = 0; y < h; y++) {
            int peak = 0;
            for (int x = 0; x < w; x++) {
                int p = pixels[y * w + x];
                peak = Math.max(peak, Math.max((p >> 16) & 0xFF, Math.max((p >> 8) & 0xFF, p & 0xFF)));
            }
            // A row whose brightest channel never exceeds 12 counts as empty.
            valid[y] = peak > 12;
        }
        return valid;
    }

    /** Blurred luma (3x3 mean) of a render, for the alignment search. */
    static float[] blurLuma(int[] p, int w, int h) {
        float[] luma = new float[w * h];
        float[] out = new float[w * h];
        for (int i = 0; i < luma.length; i++) {
            int c = p[i];
            // BT.601 luma weights.
            luma[i] = 0.299f * ((c >> 16) & 0xFF) + 0.587f * ((c >> 8) & 0xFF) + 0.114f * (c & 0xFF);
        }
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                float s = 0; int n = 0;
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++) {
                        int yy = y + dy, xx = x + dx;
                        // Only in-bounds neighbours are averaged, so corners use 4 pixels and
                        // edges 6.
                        if (yy >= 0 && yy < h && xx >= 0 && xx < w) { s += luma[yy * w + xx]; n++; }
                    }
                out[y * w + x] = s / n;
            }
        return out;
    }

    /** Aligns every render against the one with the most picture rows and combines those whose best
     *  correlation reaches {@code minCorrelation}. */
    public static Result combine(List<int[]> renders, int w, int h, double minCorrelation) {
        int count = renders.size();
        boolean[][] valid = new boolean[count][];
        int bestRows = -1;
        int ref = 0;
        for (int k = 0; k < count; k++) {
            boolean[] rowsOk = validRows(renders.get(k), w, h);
            valid[k] = rowsOk;
            int rowCount = 0;
            for (boolean ok : rowsOk) if (ok) rowCount++;
            // Strict >, so the first render with the most rows becomes the reference.
            if (rowCount > bestRows) { ref = k; bestRows = rowCount; }
        }
        float[] refLuma = blurLuma(renders.get(ref), w, h);
        int[] dy = new int[count];
        int[] dx = new int[count];
        boolean[] aligned = new boolean[count];
        boolean[] sure = new boolean[count];
        // The reference keeps dy = dx = 0 and always votes.
        aligned[ref] = true;
        sure[ref] = true;
        for (int k = 0; k < count; k++) {
            if (k == ref) continue;
            int[] fit = align(refLuma, valid[ref], blurLuma(renders.get(k), w, h), valid[k], w, h);
            dy[k] = fit[0];
            dx[k] = fit[1];
            // E.g. minCorrelation 0.5 needs a score of at least 500.
            boolean ok = fit[2] >= 1000.0 * minCorrelation;
            aligned[k] = ok;
            // confident: enough overlap, not at the edge of the dx search, and clearly ahead of other row shifts
            sure[k] = ok && fit[3] >= 24 && Math.abs(fit[1]) < 6 && fit[2] - fit[4] >= 50;
        }
        Result result = place(renders, w, h, dy, dx, aligned);
        result.ref = ref;
        // Replaces the sure array place() set from its selection.
        result.sure = sure;
        return result;
    }

    /** Combines the renders marked in {@code use}, each shifted by its dy/dx, pixel by pixel; pixels no
     *  render covers stay black. */
    public static Result place(List<int[]> renders, int w, int h, int[] dy, int[] dx, boolean[] use) {
        int count = renders.size();
        boolean[][] valid = new boolean[count][];
        for (int k = 0; k < count; k++) {
            // Recomputed here because place() may be called without combine().
            valid[k] = validRows(renders.get(k), w, h);
        }
        int[] out = new int[w * h];
        int used = 0;
        for (boolean u : use) if (u) used++;
        int[] reds = new int[count];
        int[] greens = new int[count];
        int[] blues = new int[count];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int n = 0;
                for (int k = 0; k < count; k++) {
                    if (!use[k]) continue;
                    int sy = y - dy[k];
                    // Output (x, y) reads render k at (x + dx, y - dy), matching how align()
                    // paired a and b.
                    int sx = x + dx[k];
                    // Rows a render never reached are skipped so they do not pull the result
                    // toward black.
                    if (sy >= 0 && sy < h && sx >= 0 && sx < w && valid[k][sy]) {
                        int p = renders.get(k)[sy * w + sx];
                        reds[n] = (p >> 16) & 0xFF;
                        greens[n] = (p >> 8) & 0xFF;
                        blues[n] = p & 0xFF;
                        n++;
                    }
                }
                int argb = 0xFF000000;
                if (n != 0) {
                    // n is at least 1 here, as pick() needs for its mean.
                    argb = 0xFF000000 | (pick(reds, n) << 16) | (pick(greens, n) << 8) | pick(blues, n);
                }
                out[y * w + x] = argb;
            }
        }
        Result result = new Result(out, used, use, dy, dx);
        result.sure = use.clone();
        return result;
    }

    /** Median of the first {@code n} values; the mean when there are fewer than three. */
    private static int pick(int[] values, int n) {
        if (n < 3) {
            int sum = 0;
            for (int k = 0; k < n; k++) sum += values[k];
            // Integer division truncates: 100 and 101 give 100.
            return sum / n;
        }
        int[] sorted = Arrays.copyOf(values, n);
        Arrays.sort(sorted);
        int mid = n / 2;
        // An even count averages the two middle values: 10, 20, 30, 40 give 25.
        return n % 2 == 1 ? sorted[mid] : (sorted[mid - 1] + sorted[mid]) / 2;
    }

}
