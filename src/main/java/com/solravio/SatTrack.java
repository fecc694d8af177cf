package com.solravio;

import java.util.ArrayList;
import java.util.List;

/**
 * Satellite pass prediction and Doppler: pure Java against the {@link Sgp4}
 * port, no Android imports.
 * <ol><li>Observer: WGS-84 geodetic to earth-fixed position; the satellite's
 * TEME state is rotated into the same frame by GMST.</li>
 * <li>Look angles: range vector to topocentric SEZ, standard.</li>
 * <li>AOS/LOS: 30 s steps, edge bisection to 1 s, TCA refined in 1 s steps.</li>
 * <li>Doppler: projection of the relative velocity on the line of sight.</li></ol>
 */
public final class SatTrack {

    /** One observation: azimuth from north and elevation in degrees;
     *  rangeRateKmS is positive when the satellite recedes. */
    public static final class Look {
        public double el, az, rangeKm, rangeRateKmS;
    }

    /** Predicted pass. */
    public static final class Pass {
        public long aos, los, tca;
        public double maxEl, aosAz, losAz;
        public long durationS() { return (los - aos) / 1000; }
    }

    static final double OMEGA = 7.292115e-5;        // Earth rotation, rad/s
    static final double C = 299792.458;             // speed of light, km/s

    private SatTrack() {
    }

    static double[] observer(double latDeg, double lonDeg, double altM) {
        double lat = Math.toRadians(latDeg), lon = Math.toRadians(lonDeg);
        double a = 6378.137, f = 1 / 298.257223563,  // WGS-84
            e2 = f * (2 - f),
            n = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        double alt = altM / 1000;
        return new double[]{(n + alt) * Math.cos(lat) * Math.cos(lon),
            (n + alt) * Math.cos(lat) * Math.sin(lon),
            (n * (1 - e2) + alt) * Math.sin(lat)};
    }

    /** Look angles at one unix-ms instant. */
    public static Look look(Sgp4 sat, long unixMs, double latDeg, double lonDeg, double altM) {
        double[] s = sat.at(unixMs);
        double theta = Sgp4.gmst(Sgp4.jdOf(unixMs));
        double c = Math.cos(theta), si = Math.sin(theta);
        double[] teme = {c * s[0] + si * s[1], -si * s[0] + c * s[1], s[2]};
        double[] vteme = {c * s[3] + si * s[4] + OMEGA * teme[1],
            -si * s[3] + c * s[4] - OMEGA * teme[0],
            s[5]};
        double[] obs = observer(latDeg, lonDeg, altM);
        double[] rho = {teme[0] - obs[0], teme[1] - obs[1], teme[2] - obs[2]};
        double range = Math.sqrt(rho[0] * rho[0] + rho[1] * rho[1] + rho[2] * rho[2]);
        double lat = Math.toRadians(latDeg), lon = Math.toRadians(lonDeg);
        double sSez = Math.sin(lat) * Math.cos(lon) * rho[0] + Math.sin(lat) * Math.sin(lon) * rho[1]
            - Math.cos(lat) * rho[2];              // SEZ: south
        double ez = -Math.sin(lon) * rho[0] + Math.cos(lon) * rho[1];            // east
        double zz = Math.cos(lat) * Math.cos(lon) * rho[0] + Math.cos(lat) * Math.sin(lon) * rho[1]
            + Math.sin(lat) * rho[2];             // zenith

        Look l = new Look();
        l.rangeKm = range;
        l.el = Math.toDegrees(Math.asin(zz / range));
        l.az = (Math.toDegrees(Math.atan2(ez, -sSez)) + 360) % 360;
        l.rangeRateKmS = (rho[0] * vteme[0] + rho[1] * vteme[1] + rho[2] * vteme[2]) / range;
        return l;
    }

    /**
     * Every pass reaching {@code minElDeg} that starts within the next
     * {@code hours}; a pass already open at the end is followed up to one
     * more hour.
     */
    public static List<Pass> passes(Sgp4 sat, long fromMs, double hours, double latDeg,
                                    double lonDeg, double altM, double minElDeg) {
        List<Pass> out = new ArrayList<>();
        long stepMs = 30000;                       // coarse search step
        long end = fromMs + (long) (hours * 3600000);
        double prevEl = look(sat, fromMs, latDeg, lonDeg, altM).el;
        Pass open = prevEl > 0 ? new Pass() : null;
        if (open != null) {
            open.aos = fromMs;
            open.aosAz = look(sat, fromMs, latDeg, lonDeg, altM).az;
        }
        for (long t = fromMs + stepMs; t <= end + 3600000 && (t <= end || open != null); t += stepMs) {
            Look l = look(sat, t, latDeg, lonDeg, altM);
            if (prevEl <= 0 && l.el > 0) {          // AOS: bisect the edge
                open = new Pass();
                open.aos = edge(sat, t - stepMs, t, latDeg, lonDeg, altM);
                open.aosAz = look(sat, open.aos, latDeg, lonDeg, altM).az;
            }
            if (open != null && l.el > open.maxEl) {
                open.maxEl = l.el;
                open.tca = t;
            }
            if (prevEl > 0 && l.el <= 0 && open != null) {  // LOS
                open.los = edge(sat, t - stepMs, t, latDeg, lonDeg, altM);
                open.losAz = look(sat, open.los, latDeg, lonDeg, altM).az;
                refineTca(sat, open, latDeg, lonDeg, altM);
                if (open.maxEl >= minElDeg && open.aos <= end) out.add(open);
                open = null;
            }
            prevEl = l.el;
        }
        return out;
    }

    private static long edge(Sgp4 sat, long lo, long hi, double lat, double lon, double alt) {
        boolean above = look(sat, lo, lat, lon, alt).el > 0;
        while (hi - lo > 1000) {                    // down to 1 s
            long mid = (lo + hi) / 2;
            if ((look(sat, mid, lat, lon, alt).el > 0) == above) lo = mid;
            else hi = mid;
        }
        return (lo + hi) / 2;
    }

    private static void refineTca(Sgp4 sat, Pass p, double lat, double lon, double alt) {
        long start = Math.max(p.aos, p.tca - 30000);
        long end = Math.min(p.los, p.tca + 30000);
        for (long t = start; t <= end; t += 1000) {
            double el = look(sat, t, lat, lon, alt).el;
            if (el > p.maxEl) {
                p.maxEl = el;
                p.tca = t;
            }
        }
    }

    /** Downlink frequency at the receiver given the range rate. */
    public static long downlink(long nominalHz, double rangeRateKmS) {
        return Math.round(nominalHz * (1 - rangeRateKmS / C));
    }

    /** Uplink frequency that arrives at nominalHz (transmit this). */
    public static long uplink(long nominalHz, double rangeRateKmS) {
        return Math.round(nominalHz * (1 + rangeRateKmS / C));
    }
}
