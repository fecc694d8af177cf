/*
 * Holds the stateless rules of the range test plus one small synchronized reading buffer. offset
 * and corrected remove a fixed bias taken as the median difference of paired readings. beaconDue
 * paces transmissions by elapsed time and movement, and outcome grades each attempt as reply,
 * carrier or nothing. Samples records timed readings so a caller can take the peak over a window
 * and the noise floor from non-receiving readings, the two levels outcome compares.
 */
package com.zalbemex.radio.coverage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The range test, as pure functions.
 *
 * A reading of -999 means "missing" throughout.
 */
public final class RangeLogic {
    private RangeLogic() {}

    public static final int PAIRING_EXCHANGES = 3;

    /** Shortest gap between beacons. */
    public static final long MIN_GAP_MS = 10_000;
    /** Longest gap between beacons, even without moving. */
    public static final long MAX_GAP_MS = 60_000;
    /** Distance moved that makes a beacon due once MIN_GAP_MS has passed. */
    public static final double STEP_M = 100.0;

    public static final long REPLY_WAIT_MS = 9_000;

    /** How far over the noise floor a peak must be to count as a carrier. */
    public static final int CARRIER_MARGIN_DB = 8;

    /** Time span for the noise floor. */
    public static final long FLOOR_SPAN_MS = 30_000;

    /**
     * Median of sample[i][0] - sample[i][1] over the pairs with both readings
     * present; NaN with fewer than three such pairs.
     */
    public static double offset(List<int[]> sample) {
        List<Integer> diffs = new ArrayList<>();
        for (int[] p : sample) {
            // A pair with either side missing says nothing about the bias and is skipped.
            if (p[0] == -999 || p[1] == -999) continue;
            diffs.add(p[0] - p[1]);
        }
        // With three or more pairs, a single outlier cannot set the median.
        if (diffs.size() < 3) return Double.NaN;
        Collections.sort(diffs);
        int m = diffs.size() / 2;
        // Even counts average the two middle values: differences 2, 4, 5, 9 give (4+5)/2 = 4.5.
        return diffs.size() % 2 == 1 ? diffs.get(m) : (diffs.get(m - 1) + diffs.get(m)) / 2.0;
    }

    /** Removes the offset from a reading; a missing reading or an unknown offset leaves it as is. */
    public static int corrected(int dbm, double offset) {
        if (dbm == -999 || Double.isNaN(offset)) return dbm;
        // Math.round rounds halves upward: -80 with offset 4.5 gives -84.5, which becomes -84.
        return (int) Math.round(dbm - offset);
    }

    /**
     * When the next beacon goes: never before MIN_GAP_MS, then once we have
     * moved STEP_M or MAX_GAP_MS has passed.
     */
    public static boolean beaconDue(long nowMs, long lastSentMs, double stepM) {
        // A lastSentMs of zero or less sends at once, so the first beacon is never held back.
        if (lastSentMs <= 0) return true;
        long t = nowMs - lastSentMs;
        if (t < MIN_GAP_MS) return false;
        // After 30 s, a 120 m move sends; a 50 m move waits until 60 s have passed.
        return stepM >= STEP_M || t >= MAX_GAP_MS;
    }

    /**
     * 2 on a reply, 1 when heard or when the peak clears the floor by
     * CARRIER_MARGIN_DB, else 0.
     */
    public static int outcome(boolean replied, boolean heard, int maxDbm, int floorDbm) {
        if (replied) return CoverageStore.OUTCOME_DECODED;
        if (heard)   return CoverageStore.OUTCOME_CARRIER;
        // With a floor of -120 and CARRIER_MARGIN_DB 8, a peak of -112 or higher counts as a
        // carrier.
        if (maxDbm != -999 && floorDbm != -999
                && maxDbm >= floorDbm + CARRIER_MARGIN_DB) return CoverageStore.OUTCOME_CARRIER;
        return CoverageStore.OUTCOME_NOTHING;
    }

    /**
     * Timed readings in a ring buffer, each flagged by whether we were
     * receiving at the time.
     */
    public static final class Samples {
        /**
         * Parallel arrays of 128 slots; head is the next slot to write, and once n reaches 128
         * each add overwrites the oldest entry.
         */
        private final long[] t = new long[128];
        private final int[] dbm = new int[128];
        private final boolean[] rx = new boolean[128];
        private int n, head;

        public synchronized void add(long timeMs, int heardDbm, boolean receiving) {
            // Missing readings are never stored, which lets -999 in maxIn mean "nothing in the
            // window".
            if (heardDbm == -999) return;
            t[head] = timeMs; dbm[head] = heardDbm; rx[head] = receiving;
            head = (head + 1) % t.length;
            if (n < t.length) n++;
        }

        public synchronized int maxIn(long from, long to) {
            int best = -999;
            // Scans slots 0..n-1 in storage order; before the buffer wraps these are the only
            // filled slots, and after it all 128 are.
            for (int i = 0; i < n; i++)
                if (t[i] >= from && t[i] <= to && (best == -999 || dbm[i] > best))
                    best = dbm[i];
            return best;
        }

        public boolean receivingIn(long from, long to) {
            synchronized (this) {
                // True if any reading in [from, to], both ends inclusive, was taken while
                // receiving.
                for (int i = 0; i < n; i++)
                    if (t[i] >= from && t[i] <= to && rx[i]) return true;
                return false;
            }
        }

        /**
         * The noise floor: the median of the readings taken while not receiving
         * in the spanMs up to nowMs; missing with fewer than three of them.
         */
        public int floor(long nowMs, long spanMs) {
            int[] win;
            synchronized (this) {
                // Matching readings are copied under the lock, and the sort runs outside it so add
                // is not held up.
                win = new int[n];
                int k = 0;
                for (int i = 0; i < n; i++)
                    if (!rx[i] && t[i] >= nowMs - spanMs && t[i] <= nowMs) win[k++] = dbm[i];
                if (k < 3) return -999;
                win = Arrays.copyOf(win, k);
            }
            Arrays.sort(win);
            // Even counts take the upper middle value: -120, -118, -115, -110 gives -115.
            return win[win.length / 2];
        }

        /**
         * Only the counters reset; old slot contents are ignored because every scan stops at n.
         */
        public synchronized void clear() { n = 0; head = 0; }
    }
}
