/*
 * Path loss from one transmitter site to any point, over the ground that an Elevation supplies
 * (Terrain's tiles, or a test's own surface). lossDb samples the height profile along the path,
 * takes the larger of free-space and plane-earth loss with the antennas' effective heights over
 * the mean ground of the path, and adds Propagation's terrain excess. Prediction runs it over its
 * grid; FoxPredictor only shares the Elevation interface.
 */
package com.zalbemex.radio.coverage;

import com.zalbemex.radio.repeaters.GeoUtil;

/** Radio path loss from a fixed site, with terrain. */
public final class Predictor {

    /** Ground height in metres above sea level at a point. */
    public interface Elevation {
        double at(double lat, double lon);
    }

    /** Profile samples are at most this far apart, metres, up to MAX_SAMPLES per path. */
    static final double STEP_M = 100;
    static final int MAX_SAMPLES = 200;

    private final Elevation ground;
    private final double lat, lon, hz, txAgl, rxAgl;

    /** A site at (lat, lon) sending on hz with its antenna txAgl m up, to receivers rxAgl m up. */
    public Predictor(Elevation ground, double lat, double lon, double hz, double txAgl, double rxAgl) {
        this.ground = ground;
        this.lat = lat;
        this.lon = lon;
        this.hz = hz;
        this.txAgl = txAgl;
        this.rxAgl = rxAgl;
    }

    /** Basic transmission loss in dB from the site to (lat2, lon2). */
    public double lossDb(double lat2, double lon2) {
        double d = Math.max(10, GeoUtil.haversineMeters(lat, lon, lat2, lon2));
        int n = Math.max(3, Math.min(MAX_SAMPLES, (int) Math.ceil(d / STEP_M) + 1));
        double[] prof = new double[n];
        double mean = 0;
        for (int i = 0; i < n; i++) {
            double t = (double) i / (n - 1);
            prof[i] = ground.at(lat + (lat2 - lat) * t, lon + (lon2 - lon) * t);
            mean += prof[i] / n;
        }
        // A site on a hill works as a taller antenna over the plain it looks across.
        double hte = Math.max(txAgl, prof[0] + txAgl - mean);
        double hre = Math.max(rxAgl, prof[n - 1] + rxAgl - mean);
        double free = 20 * Math.log10(d) + 20 * Math.log10(hz) - 147.55;
        double planeEarth = 40 * Math.log10(d) - 20 * Math.log10(hte * hre);
        return Math.max(free, planeEarth)
                + Propagation.terrainExcess(prof, d / (n - 1), txAgl, rxAgl, hz);
    }
}
