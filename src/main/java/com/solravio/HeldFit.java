/*
 * Fits a 41-tap least-squares filter that maps received sample windows onto known four-level
 * symbols (−3, −1, 1, 3), then uses the filter and checks the results. Each window is first
 * rescaled by an affine fit against its known symbols. The fit adds up normal equations over every
 * usable frame, adds a small ridge term and solves them by Gauss-Jordan elimination. The fitted
 * taps feed equalise, whose output exactStreams decodes and compares with expected payloads.
 * mismatches and targetOk score a frame by slicer errors, and keep is a separate commit rule that
 * shares no state with the rest.
 */
package com.solravio;

import java.util.Arrays;
import java.util.List;

/**
 * Fits and validates the held-window FIR equaliser against known target
 * symbols.
 */
public final class HeldFit {

    public static final int TAPS = 41;
    public static final int L = 20;
    public static final int FRAME = 192;
    public static final int MIN_FRAMES = 20;
    public static final int MAX_MISMATCH = 9;

    private HeldFit() {}

    public static final class Frame {
        public final double[] window;
        public final int[] known;
        public Frame(double[] window, int[] known) {
            this.window = window;
            this.known = known;
        }
    }

    /** Number of disagreements after optimal affine scale + offset. */
    public static int mismatches(double[] received, int[] symbols) {
        // Missing or short input scores as every symbol wrong, so targetOk rejects it.
        if (received == null || symbols == null
                || received.length < FRAME || symbols.length < FRAME) {
            return FRAME;
        }
        double sr = 0, ss = 0, ssr = 0, sss = 0;
        for (int i = 0; i < FRAME; i++) {
            double r = received[i];
            double s = symbols[i];
            sr += r;
            ss += s;
            ssr += r * s;
            sss += s * s;
        }
        // This is the determinant of the 2×2 least-squares system for received ≈ scale·symbol +
        // offset. It is zero when all symbols are equal: 192 threes give 192·1728 − 576² = 0, so
        // that case also returns FRAME.
        double det = FRAME * sss - ss * ss;
        if (Math.abs(det) < 1e-6) {
            return FRAME;
        }
        double scale = (FRAME * ssr - sr * ss) / det;
        double offset = (sr - scale * ss) / FRAME;
        if (Math.abs(scale) < 1e-6) {
            return FRAME;
        }
        int bad = 0;
        for (int i = 0; i < FRAME; i++) {
            // Each sample is mapped back to symbol units by inverting the fitted affine map before
            // slicing.
            double level = (received[i] - offset) / scale;
            if (slice(level) != symbols[i]) {
                bad++;
            }
        }
        return bad;
    }

    public static boolean targetOk(double[] received, int[] symbols) {
        return mismatches(received, symbols) <= MAX_MISMATCH;
    }

    /**
     * Returns the nearest of the four levels. Because the comparison is strict, a tie keeps the
     * earlier level: 0 gives −1 and 2 gives 1. NaN matches no level and returns 3.
     */
    static int slice(double v) {
        int[] levels = {-3, -1, 1, 3};
        int best = 3;
        double bd = 1e9;
        for (int level : levels) {
            double d = Math.abs(v - level);
            if (d < bd) {
                bd = d;
                best = level;
            }
        }
        return best;
    }

    /**
     * Returns null when fewer than MIN_FRAMES windows hold at least FRAME + TAPS − 1 = 232
     * samples, or when the system is singular.
     */
    public static double[] fit(List<Frame> frames) {
        int usable = 0;
        for (Frame fr : frames) {
            if (fr != null && fr.window != null && fr.window.length >= FRAME + TAPS - 1) {
                usable++;
            }
        }
        if (usable < MIN_FRAMES) {
            return null;
        }

        double[][] ata = new double[TAPS][TAPS];
        double[] aty = new double[TAPS];
        for (Frame fr : frames) {
            if (fr == null || fr.window == null
                    || fr.window.length < FRAME + TAPS - 1) {
                continue;
            }
            double[] normalised = normalised(fr.window, fr.known);
            for (int row = 0; row < FRAME; row++) {
                double[] x = new double[TAPS];
                for (int tap = 0; tap < TAPS; tap++) {
                    // Tap k reads sample row + 40 − k. The centre tap (k = 20 = L) reads sample
                    // row + L, which is the sample normalised aligns with known[row], so the
                    // filter reaches 20 samples either side.
                    x[tap] = normalised[row + TAPS - 1 - tap];
                }
                double y = fr.known[row];
                // Adds this row's outer product to AᵀA and its target-weighted inputs to Aᵀy.
                for (int i = 0; i < TAPS; i++) {
                    aty[i] += x[i] * y;
                    for (int j = 0; j < TAPS; j++) {
                        ata[i][j] += x[i] * x[j];
                    }
                }
            }
        }
        // Small ridge term relative to the mean diagonal keeps the system well conditioned.
        double trace = 0;
        for (int i = 0; i < TAPS; i++) {
            trace += ata[i][i];
        }
        // Scaling by the mean diagonal keeps the ridge in proportion to signal power. For example,
        // a mean diagonal of 500 adds 0.05 to each diagonal entry.
        double ridge = (trace / TAPS) * 1e-4;
        for (int i = 0; i < TAPS; i++) {
            ata[i][i] += ridge;
        }
        return solve(ata, aty);
    }

    /** Normalises the window against the known symbols and applies the fitted taps. */
    public static double[] equalise(double[] received, int[] known,
                                    double[] coefficients) {
        // received needs at least FRAME + TAPS − 1 samples and coefficients needs TAPS entries, or
        // the reads go out of bounds.
        double[] normalised = normalised(received, known);
        double[] output = new double[FRAME];
        for (int row = 0; row < FRAME; row++) {
            double y = 0;
            for (int tap = 0; tap < TAPS; tap++) {
                y += coefficients[tap] * normalised[row + TAPS - 1 - tap];
            }
            output[row] = y;
        }
        return output;
    }

    /**
     * Fits scale and offset so that recv[i + L] ≈ scale·known[i] + offset, then applies the
     * inverse map to the whole window, including the samples outside the aligned span.
     */
    private static double[] normalised(double[] recv, int[] known) {
        double sr = 0, ss = 0, ssr = 0, sss = 0;
        for (int i = 0; i < FRAME; i++) {
            double r = recv[i + L];
            double s = known[i];
            sr += r;
            ss += s;
            ssr += r * s;
            sss += s * s;
        }
        double det = FRAME * sss - ss * ss;
        // A degenerate symbol set falls back to unit scale rather than dividing by a near-zero
        // determinant.
        double scale = Math.abs(det) < 1e-6 ? 1.0
                : (FRAME * ssr - sr * ss) / det;
        double offset = (sr - scale * ss) / FRAME;
        if (Math.abs(scale) < 1e-3) {
            scale = 1.0;
        }
        double[] output = new double[recv.length];
        for (int i = 0; i < output.length; i++) {
            output[i] = (recv[i] - offset) / scale;
        }
        return output;
    }

    /**
     * Commit override: requires a committable frame at or past the minimum
     * index, plus either a clearly lower threshold or a differing header.
     */
    public static boolean keep(int frameIndex, int minFrame, boolean committable,
            int routeThreshold, int selectedThreshold,
            String candidateHeader, String selectedHeader) {
        if (!committable || frameIndex < minFrame) {
            return false;
        }
        // Lower means at least 6 below: with routeThreshold 20, a selected threshold of 14
        // qualifies and 15 does not.
        boolean lowerMetric = selectedThreshold <= routeThreshold - 6;
        // A header difference counts only when both headers are present and the candidate is
        // non-empty.
        boolean disagreement = candidateHeader != null && selectedHeader != null
                && !candidateHeader.isEmpty()
                && !candidateHeader.equals(selectedHeader);
        return lowerMetric || disagreement;
    }

    /** Gauss-Jordan elimination with partial pivoting; null if singular. */
    private static double[] solve(double[][] a, double[] b) {
        int n = b.length;
        // Works on an augmented copy, so a and b keep their contents and only rows of m are
        // swapped.
        double[][] m = new double[n][n + 1];
        for (int i = 0; i < n; i++) {
            System.arraycopy(a[i], 0, m[i], 0, n);
            m[i][n] = b[i];
        }
        for (int col = 0; col < n; col++) {
            int pivot = col;
            double best = Math.abs(m[col][col]);
            for (int row = col + 1; row < n; row++) {
                if (Math.abs(m[row][col]) > best) {
                    best = Math.abs(m[row][col]);
                    pivot = row;
                }
            }
            // A pivot column of near-zero entries means the system has no unique solution.
            if (best < 1e-12) {
                return null;
            }
            double[] temp = m[col];
            m[col] = m[pivot];
            m[pivot] = temp;
            double scale = m[col][col];
            for (int j = col; j <= n; j++) {
                m[col][j] /= scale;
            }
            // Clearing the column in every other row, above as well as below, leaves an identity
            // matrix, so the last column ends as the solution with no back-substitution.
            for (int row = 0; row < n; row++) {
                if (row == col) {
                    continue;
                }
                double factor = m[row][col];
                for (int j = col; j <= n; j++) {
                    m[row][j] -= factor * m[col][j];
                }
            }
        }
        double[] solution = new double[n];
        for (int i = 0; i < n; i++) {
            solution[i] = m[i][n];
        }
        return solution;
    }

    /** Counts frames whose equalised decode matches the expected payload. */
    public static int exactStreams(List<Frame> frames, double[] coefficients,
                                   List<byte[]> expected) {
        int exact = 0;
        // Pairs frames with payloads by index and stops at the shorter list. A null payload skips
        // that frame without counting it.
        for (int i = 0; i < frames.size() && i < expected.size(); i++) {
            byte[] truth = expected.get(i);
            if (truth == null) {
                continue;
            }
            Frame frame = frames.get(i);
            double[] output = equalise(frame.window, frame.known, coefficients);
            float[] leveled = new float[FRAME];
            for (int j = 0; j < FRAME; j++) {
                leveled[j] = (float) output[j];
            }
            // The equalised output is narrowed to float for M17.decodeStream, and a frame counts
            // only when a decoded payload equals the expected bytes exactly.
            M17.Stream stream = M17.decodeStream(leveled, 8);
            if (stream != null && stream.payload != null
                    && Arrays.equals(stream.payload, truth)) {
                exact++;
            }
        }
        return exact;
    }
}
