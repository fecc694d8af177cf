/*
 * Terrain excess loss of one radio path: how much more the ground along a height profile costs
 * than open space. The profile is first bent by the earth's curvature (4/3 earth for the standard
 * atmosphere), then the Deygout method finds the edge that cuts deepest into the line of sight,
 * scores it with the knife-edge loss J(v) and repeats once on each side of it. Ground below the
 * line of sight costs nothing here: the spreading loss the callers add already holds the ground
 * reflection. Shared by the coverage Predictor and the fox-hunt FoxPredictor.
 */
package com.zalbemex.radio.coverage;

/** Knife-edge diffraction over a terrain profile. */
public final class Propagation {

    /** Effective earth radius, metres: 4/3 of 6371 km. */
    static final double EARTH_M = 6_371_000.0 * 4 / 3;

    private Propagation() {}

    /**
     * Excess loss in dB (0 for a clear path) of the path along {@code prof}: ground heights in
     * metres, {@code stepM} apart, from the transmitter (index 0) to the receiver, with the
     * antennas {@code txAgl} and {@code rxAgl} metres above the ground at either end.
     */
    public static double terrainExcess(double[] prof, double stepM, double txAgl, double rxAgl, double hz) {
        int n = prof.length;
        if (n < 3 || stepM <= 0) return 0;
        double d = (n - 1) * stepM;
        // The earth bulges up between the ends: d1*d2/2R above the chord at each point.
        double[] h = new double[n];
        for (int i = 0; i < n; i++) h[i] = prof[i] + i * stepM * (d - i * stepM) / (2 * EARTH_M);
        double lambda = 299_792_458.0 / hz;
        return deygout(h, stepM, 0, n - 1, h[0] + txAgl, h[n - 1] + rxAgl, lambda, 2);
    }

    /** Loss of the edges between a and b, whose tops sit at ha and hb; depth 2 = main + sides. */
    private static double deygout(double[] h, double step, int a, int b, double ha, double hb,
                                  double lambda, int depth) {
        double d = (b - a) * step, best = 0;
        int at = -1;
        for (int i = a + 1; i < b; i++) {
            double d1 = (i - a) * step, d2 = d - d1;
            // Height of the ground over the straight line between the two tops, as the
            // Fresnel-Kirchhoff parameter v.
            double v = (h[i] - (ha + (hb - ha) * d1 / d)) * Math.sqrt(2 * d / (lambda * d1 * d2));
            if (v > best) { best = v; at = i; }
        }
        if (at < 0) return 0;
        // J(v) of ITU-R P.526: 6 dB at grazing, rising with v.
        double loss = 6.9 + 20 * Math.log10(Math.sqrt((best - 0.1) * (best - 0.1) + 1) + best - 0.1);
        if (depth > 1)
            loss += deygout(h, step, a, at, ha, h[at], lambda, depth - 1)
                    + deygout(h, step, at, b, h[at], hb, lambda, depth - 1);
        return loss;
    }
}
