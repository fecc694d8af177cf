/*
 * Turns reply readings into a per-sector reach estimate. fit filters usable points and buckets
 * them with sector(). It fits a least-squares line in log distance per sector through line(), and
 * takes one signal threshold from all kept readings through threshold(). Each sector's radius is
 * where its falling line meets that threshold, bounded by the sector's farthest point. All members
 * are static, with no state shared between calls.
 */
package com.zalbemex.radio.coverage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The range profile, fitted per bearing.
 *
 * One pooled line over a whole map mixes open directions with shadowed ones,
 * so the points are split by bearing and each sector is fitted on its own,
 * falling back to the pooled line where a sector gives no falling slope.
 *
 * Only points with outcome == 2 (a reply) are used, and none closer than
 * MIN_DIST_M. A reading of -999 means "missing".
 *
 * Log-distance model:  P(d) = P(d0) - 10*n*log10(d/d0), linear above d0.
 */
public final class RangeFit {

    public static final int   SECTORS              = 8;     // 45 degrees
    /**
     * Fed to threshold(): 0.10 picks index floor((count-1)*0.10) of the sorted readings, so with
     * 11 readings the second-lowest sets the edge.
     */
    public static final double THRESHOLD_QUANTILE  = 0.10;  // "reaches here"
    public static final double MAX_EXTRAPOLATION   = 3.0;   // never reach beyond this times the farthest
    /**
     * line() returns null below this, so a sector with one or two points falls back to the pooled
     * line.
     */
    public static final int   MIN_POINTS           = 3;
    /** No fitting inside this distance. */
    public static final double MIN_DIST_M          = 20.0;

    private RangeFit() {}

    /** One bearing fan. radiusM < 0 means "no estimate here". */
    public static final class Sector {
        public int index;          // 0..7
        public int points;
        /**
         * Stays -1 when the sector has no points, or when neither its own nor the pooled line
         * falls.
         */
        public double radiusM = -1;
        public double exponent;    // n; meaningless when radiusM < 0
        /**
         * Largest distance among the sector's kept points; 0 when it has none.
         */
        public double farthestM;
        public boolean ownFit;     // false = reused the pooled line
    }

    /** 0..7 for a bearing in degrees, 0 = N, clockwise. Sector centres: 0, 45, 90, ...*/
    public static int sector(double bearingDeg) {
        // Folds any bearing, negative ones included, into [0, 360): -90 becomes 270.
        double b = ((bearingDeg % 360) + 360) % 360;
        // Adding half a sector width centres each sector on its heading: 350 gives (350+22.5)/45 =
        // 8.28, floor 8, and the modulo wraps it to 0 beside north; 22.5 is the first bearing of
        // sector 1.
        return (int) Math.floor(((b + 180.0 / SECTORS) / (360.0 / SECTORS))) % SECTORS;
    }

    /**
     * Least squares in log10(d). Takes {d, dbm} pairs and returns {b0, b1} for
     * dbm = b0 + b1*log10(d), or null when there is not enough spread to fit a slope.
     */
    static double[] line(List<double[]> dbm_logd) {
        int n = dbm_logd.size();
        if (n < MIN_POINTS) return null;
        double sx = 0, sy = 0, sxx = 0, sxy = 0;
        for (double[] p : dbm_logd) {
            // x is log10 of distance; fit passes only distances of at least MIN_DIST_M, so the log
            // is finite.
            double x = Math.log10(p[0]), y = p[1];
            sx += x; sy += y; sxx += x * x; sxy += x * y;
        }
        // den is n squared times the variance of x, zero only when every point lies at one
        // distance.
        double den = n * sxx - sx * sx;
        if (Math.abs(den) < 1e-9) return null;   // all at the same distance
        double b1 = (n * sxy - sx * sy) / den;
        // b0 makes the line pass through the mean point; b1 is dB per tenfold distance, so -30
        // means 30 dB lost each decade.
        double b0 = (sy - b1 * sx) / n;
        return new double[]{b0, b1};
    }

    /** The THRESHOLD_QUANTILE level: the value that 90% of the readings clear. NaN when empty. */
    public static double threshold(int[] dbm) {
        if (dbm.length == 0) return Double.NaN;
        // Sorting a copy leaves the caller's array in its order.
        int[] s = dbm.clone();
        Arrays.sort(s);
        int k = (int) Math.floor((s.length - 1) * THRESHOLD_QUANTILE);
        return s[k];
    }

    /** uplink=true reads upDbm, false reads downDbm. */
    public static Sector[] fit(List<CoverageStore.RangePoint> points, boolean uplink) {
        // all feeds the pooled fit, per the sector fits and dbms the shared threshold; the same pt
        // array goes into all and into one sector list.
        List<double[]> all = new ArrayList<>();
        List<List<double[]>> per = new ArrayList<>();
        for (int i = 0; i < SECTORS; i++) per.add(new ArrayList<double[]>());
        double[] farthest = new double[SECTORS];
        List<Integer> dbms = new ArrayList<>();

        for (CoverageStore.RangePoint p : points) {
            if (p.outcome != CoverageStore.OUTCOME_DECODED) continue; // no reply: out
            if (p.distM < MIN_DIST_M) continue;     // too close to say anything about propagation
            // Points with a negative bearing are dropped entirely, from the pooled fit and
            // threshold as well.
            if (p.bearing < 0) continue;
            int dbm = uplink ? p.upDbm : p.downDbm;
            if (dbm == -999) continue;
            double[] pt = {p.distM, dbm};
            int s = sector(p.bearing);
            all.add(pt);
            per.get(s).add(pt);
            farthest[s] = Math.max(farthest[s], p.distM);
            dbms.add(dbm);
        }

        Sector[] out = new Sector[SECTORS];
        int[] arr = new int[dbms.size()];
        for (int i = 0; i < arr.length; i++) arr[i] = dbms.get(i);
        // One threshold for every sector, so sectors differ only through their lines.
        double thr = threshold(arr);
        double[] pooled = line(all);

        for (int i = 0; i < SECTORS; i++) {
            Sector sec = new Sector();
            sec.index = i;
            sec.points = per.get(i).size();
            sec.farthestM = farthest[i];
            out[i] = sec;
            // Empty sectors still get an entry with radiusM -1, keeping out[i].index equal to i.
            if (sec.points == 0 || Double.isNaN(thr)) continue;

            double[] own = line(per.get(i));
            // A sector whose own slope is flat or rising counts as unfitted and borrows the pooled
            // line.
            sec.ownFit = own != null && own[1] < 0;   // fitted and it falls
            double[] L = sec.ownFit ? own : pooled;
            if (L == null || L[1] >= 0) continue;     // no falling slope

            // The model's slope is -10*n, so b1 = -30 gives n = 3.
            sec.exponent = -L[1] / 10.0;
            // Solves thr = b0 + b1*log10(d): with b0 = -40, b1 = -30 and thr = -100, log10 d = 2,
            // so d = 100 m.
            double d = Math.pow(10.0, (thr - L[0]) / L[1]);
            // Never beyond MAX_EXTRAPOLATION times the farthest point, and never
            // short of the farthest point itself.
            d = Math.min(d, farthest[i] * MAX_EXTRAPOLATION);
            // The floor is applied last, so it wins over the cap: with farthest 50 m, a 100 m
            // result passes both bounds and a 20 m result rises to 50.
            d = Math.max(d, farthest[i]);
            sec.radiusM = d;
        }
        return out;
    }
}
