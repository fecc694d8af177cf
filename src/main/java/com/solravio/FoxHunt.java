/*
 * Collects hunters' observations and estimates where a transmitter is. Marks are added and read
 * under the instance lock, while the static estimate does the work on any list: positions are
 * projected to metres around the first mark, marks with a bearing form a weighted least-squares
 * intersection, and the result is used only if it is well conditioned and lies ahead of most rays,
 * else the strongest mark is returned. beacon separately renders the transmitter's audio as PCM
 * samples.
 */
package com.solravio;

import com.zalbemex.radio.coverage.Morse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fox hunt: hunters drop marks (position, received strength, optional compass bearing), and
 * {@link #estimate} locates the transmitter from the weighted least-squares intersection of the
 * bearings, falling back to the strongest mark. {@link #beacon} builds the transmitter's audio.
 */
public final class FoxHunt {

    /** One observation: a hunter's position + the received strength, optional compass bearing. */
    public static final class Mark {
        public final double lat, lon;
        /**
         * Received strength in dBm; estimate weighs bearing rays relative to the strongest mark
         * and falls back to the highest value.
         */
        public final int dbm;
        /** Compass bearing in degrees (0 = north), or NaN when none. */
        public final double bearing;
        public final long ts;

        /** Compass error in degrees, or NaN when unknown. */
        public final double bearingSigma;

        public Mark(double lat, double lon, int dbm, double bearing, long ts) {
            this(lat, lon, dbm, bearing, ts, Double.NaN);
        }

        public Mark(double lat, double lon, int dbm, double bearing, long ts, double bearingSigma) {
            this.lat = lat;
            this.lon = lon;
            this.dbm = dbm;
            this.bearing = bearing;
            this.ts = ts;
            this.bearingSigma = bearingSigma;
        }

        public boolean hasBearing() {
            return !Double.isNaN(bearing);
        }
    }

    /** The fused location with the method that produced it. */
    public static final class Estimate {
        public final double lat, lon;
        /** True when the bearing intersection worked; false = strongest-point fallback. */
        public final boolean fromBearings;
        /** Marks that contributed (bearing rays for an intersection, else 1). */
        public final int used;

        public Estimate(double lat, double lon, boolean fromBearings, int used) {
            this.lat = lat;
            this.lon = lon;
            this.fromBearings = fromBearings;
            this.used = used;
        }
    }

    /**
     * Mean Earth radius in metres, used to turn degree differences into local metres and back.
     */
    private static final double R = 6_371_000.0;

    private final List<Mark> marks = new ArrayList<>();

    public synchronized void add(Mark m) {
        marks.add(m);
    }

    public synchronized void clear() {
        marks.clear();
    }

    public synchronized List<Mark> marks() {
        // Returns a copied snapshot, so callers can read it while other threads keep adding marks.
        return Collections.unmodifiableList(new ArrayList<>(marks));
    }

    /** The single strongest mark (the first one on a tie). */
    public synchronized Mark strongest() {
        Mark best = null;
        for (Mark m : marks) {
            if (best == null || m.dbm > best.dbm) {
                best = m;
            }
        }
        return best;
    }

    public synchronized Estimate estimate() {
        return estimate(marks);
    }

    /** Locate the fox from the supplied marks. Returns null with no marks at all. */
    public static Estimate estimate(List<Mark> marks) {
        if (marks.isEmpty()) {
            return null;
        }
        Mark ref = marks.get(0);
        // Local equirectangular frame around the first mark (metres).
        double cosLat = Math.cos(Math.toRadians(ref.lat));
        int dbmMax = Integer.MIN_VALUE;
        for (Mark m : marks) {
            dbmMax = Math.max(dbmMax, m.dbm);
        }

        // Weighted least squares: minimise Σ w·dist(p, ray)², w = received amplitude.
        double a11 = 0, a12 = 0, a22 = 0, b1 = 0, b2 = 0;
        int rays = 0;
        for (Mark m : marks) {
            if (!m.hasBearing()) {
                continue;
            }
            // x is metres east and y metres north of the first mark, matching the bearing's
            // sin/cos split with 0 pointing north.
            double x = R * Math.toRadians(m.lon - ref.lon) * cosLat;
            double y = R * Math.toRadians(m.lat - ref.lat);
            double th = Math.toRadians(m.bearing);
            double dx = Math.sin(th), dy = Math.cos(th); // unit direction of the ray
            // Weights are relative to the strongest mark: a mark 6 dB weaker gets about
            // 10^(-6/20), roughly 0.5, and the strongest gets 1.
            double w = Math.pow(10, (m.dbm - dbmMax) / 20.0); // amplitude-ish
            // Each ray adds w·(I − d·dᵀ), which measures perpendicular distance to the ray; the b
            // terms are the same matrix times the mark's position, so solving the 2×2 system gives
            // the point closest to all rays.
            a11 += w * (1 - dx * dx);
            a12 += w * (-dx * dy);
            a22 += w * (1 - dy * dy);
            b1 += w * ((1 - dx * dx) * x + (-dx * dy) * y);
            b2 += w * ((-dx * dy) * x + (1 - dy * dy) * y);
            rays++;
        }
        double det = a11 * a22 - a12 * a12;
        // The threshold scales with the squared trace: two perpendicular rays of weight 1 give det
        // 1 against a threshold of 0.004 and pass, while parallel rays give det 0 and fail.
        if (rays >= 2 && det > 1e-3 * (a11 + a22) * (a11 + a22)) {
            // Near-parallel bearing sets were rejected above: their "intersection" would be rubbish.
            double x = (a22 * b1 - a12 * b2) / det;
            double y = (a11 * b2 - a12 * b1) / det;
            // Accept the crossing only if it lies ahead of most of the bearing rays.
            int inFront = 0, total = 0;
            for (Mark m : marks) {
                if (!m.hasBearing()) {
                    continue;
                }
                double mx = R * Math.toRadians(m.lon - ref.lon) * cosLat;
                double my = R * Math.toRadians(m.lat - ref.lat);
                double th = Math.toRadians(m.bearing);
                // Positive when the point lies in the direction the ray points from its mark, not
                // behind it.
                if ((x - mx) * Math.sin(th) + (y - my) * Math.cos(th) > 0) {
                    inFront++;
                }
                total++;
            }
            // Needs a strict majority: 2 of 3 rays passes, but with 2 rays both must point toward
            // the point.
            if (inFront * 2 > total) {
                return new Estimate(ref.lat + Math.toDegrees(y / R),
                        ref.lon + Math.toDegrees(x / (R * cosLat)), true, rays);
            }
        }
        // Fallback uses the same rule as strongest, keeping the first mark on a tie; marks is
        // non-empty here, so s is never null.
        Mark s = null;
        for (Mark m : marks) {
            if (s == null || m.dbm > s.dbm) {
                s = m;
            }
        }
        return new Estimate(s.lat, s.lon, false, 1);
    }

    /**
     * The beacon for one hunt session: 1.5 s of silence, then {@code cycles} of four
     * alternating 800/1200 Hz tones of 0.25 s each, then the callsign in Morse when one is
     * given. Returns 16-bit mono PCM at 8 kHz.
     */
    public static short[] beacon(int cycles, String callSign) {
        int sr = 8000;
        // At 8000 samples a second each tone is 2000 samples and the lead 12000, so two cycles
        // give 12000 + 16000 = 28000 samples before the Morse part.
        int seg = sr / 4; // 0.25 s per tone
        int lead = sr * 3 / 2; // 1.5 s of leading silence
        int segments = cycles * 4;
        short[] morse = callSign == null || callSign.isEmpty()
                ? new short[0]
                : Morse.pcm(callSign, 20, 800);
        int toneEnd = lead + segments * seg;
        // New arrays are zero-filled, so the lead needs no writing and stays silent.
        short[] out = new short[morse.length + toneEnd];
        for (int c = 0; c < segments; c++) {
            double f = c % 2 == 0 ? 800 : 1200;
            int off = lead + c * seg;
            for (int i = 0; i < seg; i++) {
                // Gentle 10 ms edges: no keying clicks on an open channel.
                double env = Math.min(1, Math.min(i, seg - 1 - i) / 80.0);
                out[off + i] =
                        (short) (env * 14000 * Math.sin(2 * Math.PI * f * i / sr));
            }
        }
        // The Morse samples follow straight after the last tone; with no callsign the array is
        // empty and nothing is copied.
        System.arraycopy(morse, 0, out, toneEnd, morse.length);
        return out;
    }
}
