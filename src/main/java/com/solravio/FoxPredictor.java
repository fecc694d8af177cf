/*
 * Turns a list of hunt marks into a probability map of where the transmitter sits, on a square
 * grid in a local metric frame around the marks. predict decides which evidence layers can run,
 * sizes the grid from the mark spread, and sums log-likelihoods into one array. The bearing layer
 * runs first. The terrain layer, when enabled, fills a per-cell, per-mark loss array that the heat
 * layer then reads. The grid may be re-centred and widened until the peak leaves the edge. The
 * result is then normalised and summarised into thresholds, a 50% radius and a peak position.
 */
package com.solravio;

import com.zalbemex.R;
import com.zalbemex.radio.coverage.Predictor;
import com.zalbemex.radio.coverage.Propagation;
import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Where might the fox be, given the marks a hunter has heard so far? This
 * turns every mark into evidence and renders the combined answer as a
 * probability map over the area around the marks.
 *
 * <p>Up to three layers feed one log-probability grid:</p>
 * <ul>
 *   <li><b>Bearings</b> — the bearing line through a mark, softened by a
 *       Gaussian angular error.</li>
 *   <li><b>Heat (RSSI)</b> — distance fall-off, scored for every candidate
 *       path-loss exponent, keeping the exponent the marks best support.</li>
 *   <li><b>Terrain</b> — the heat model with the terrain loss of each link
 *       from Predictor.Elevation added in; computed coarsely everywhere and
 *       refined in the blocks that carry most of the probability.</li>
 * </ul>
 *
 * <p>All distances in metres on a local equirectangular frame.</p>
 */
public final class FoxPredictor {

    /** Fox antenna above ground, metres. */
    public static final double FOX_AGL = 1.5;

    /** Layer bits for {@link Result#layers}. */
    public static final int BEARINGS = 1;
    public static final int HEAT = 2;
    public static final int TERRAIN = 4;

    /** Default bearing σ (degrees) used when a mark has no usable bearingSigma. */
    public static final double BEARING_SIGMA_DEG = 15.0;

    /** Receiver floor, dBm; marks at or below it count as not heard. */
    public static final double FLOOR_DBM = -118.0;

    /** RSSI scatter σ, dB. */
    public static final double SIGMA_DB = 7.0;

    /** Candidate log-distance exponents; the best-supported one is used. */
    public static final double[] EXPONENTS = { 2.0, 2.5, 3.0, 3.5, 4.0 };

    /** Minimum hunter-to-mark separation for the log-distance term, metres. */
    public static final double MIN_D_M = 10.0;

    /** Marks spread less than this, metres, cannot support an RSSI fit. */
    public static final double MIN_SPREAD_M = 100.0;

    /**
     * Cap on cells per grid side; once 2*half/cellM would exceed it, the cell size grows instead
     * of the grid.
     */
    static final int MAX_SIDE = 160;

    /**
     * Smallest coarse terrain block edge, metres; terrain is first sampled once per block of this
     * size or larger.
     */
    static final double COARSE_M = 100.0;
    /**
     * Share of probability mass the refinement pass tries to cover; it is also the cumulative
     * level that defines thr90.
     */
    static final double REFINE_MASS = 0.9;
    /**
     * Upper bound on coarse blocks refined per terrain grid, which limits elevation sampling per
     * call.
     */
    static final int REFINE_MAX = 120;
    /**
     * Largest half-extent the grid may reach, however far apart the marks or however often the
     * peak hits the edge.
     */
    static final double MAX_HALF_M = 16000.0;
    private static final double EARTH_RADIUS_M = 6_371_000.0;

    private FoxPredictor() {}

    // ===== geometry =====================================================

    public static double metres(double lat1, double lon1, double lat2, double lon2) {
        // East-west offset is scaled by the cosine of the mean latitude, so this is an
        // equirectangular approximation that suits the short hunt distances.
        double kx = Math.toRadians(lon2 - lon1) * EARTH_RADIUS_M
                * Math.cos(Math.toRadians((lat1 + lat2) / 2.0));
        double ky = Math.toRadians(lat2 - lat1) * EARTH_RADIUS_M;
        return Math.hypot(kx, ky);
    }

    public static double bearing(double lat1, double lon1, double lat2, double lon2) {
        // Same flat-earth scaling as metres; atan2(east, north) gives degrees clockwise from
        // north. For example, a target due east gives atan2(positive, 0) = 90.
        double y = Math.toRadians(lon2 - lon1) * Math.cos(Math.toRadians((lat1 + lat2) / 2.0));
        double x = Math.toRadians(lat2 - lat1);
        // Adding 360 before the modulo maps atan2's range of -180 to 180 into 0 to 360.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    // ===== terrain ======================================================

    /** Terrain excess loss (dB) of the straight link from a candidate fox
     *  position to a hunter, sampled from the elevation model; 0 for links
     *  shorter than {@link #MIN_D_M}. */
    public static double terrainLoss(Predictor.Elevation elv,
            double fox_lat, double fox_lon, double hunter_lat, double hunter_lon,
            double foxAgl, double hz) {
        double d = metres(fox_lat, fox_lon, hunter_lat, hunter_lon);
        if (d < MIN_D_M) return 0.0;
        // Profile length is about one sample per 40 m plus the endpoint, clamped to 3 to 151
        // points. A 1000 m link gives 26 samples 40 m apart; a 10 km link hits the cap and gives
        // 151 samples about 67 m apart.
        int n = Math.max(3, Math.min(150, (int) Math.ceil(d / 40.0)) + 1);
        double[] prof = new double[n];
        for (int i = 0; i < n; i++) {
            double t = (double) i / (n - 1);
            // Samples are taken by linear interpolation in degrees, so index 0 is the fox end and
            // the last index is the hunter end.
            prof[i] = elv.at(fox_lat + (hunter_lat - fox_lat) * t,
                             fox_lon + (hunter_lon - fox_lon) * t);
        }
        // hunter antenna height is a fixed 1.5 m
        return Propagation.terrainExcess(prof, d / (n - 1), foxAgl, 1.5, hz);
    }

    // ===== blockers =====================================================

    /** null if the marks support an RSSI fit, else the reason as a
     *  plain-language string. */
    public static String heatBlocker(List<FoxHunt.Mark> marks, double dbmFloor) {
        // Checks run in a fixed order, so only the first failing reason is reported.
        if (marks.size() < 3) {
            return Txt.s(R.string.modes_fox_block_marks);
        }
        int lit = 0;
        // Marks at or below the floor still count toward the three-mark minimum, but at least two
        // must be heard for a level fit.
        for (FoxHunt.Mark m : marks) if (m.dbm > dbmFloor) lit++;
        if (lit < 2) return Txt.s(R.string.modes_fox_block_floor);
        double spread = 0;
        // Spread is the largest pairwise distance, found by comparing every pair; this is
        // quadratic in the number of marks.
        for (FoxHunt.Mark a : marks)
            for (FoxHunt.Mark b : marks)
                spread = Math.max(spread, metres(a.lat, a.lon, b.lat, b.lon));
        if (spread < MIN_SPREAD_M) return Txt.s(R.string.modes_fox_block_spread);
        return null;
    }

    // ===== one-shot predict =============================================

    public static final class Options {
        /** Layers to render. Incapable layers drop out and the note says so. */
        public boolean bearings = true, heat = true, terrain = false;

        /**
         * Terrain also needs the heat layer to be capable, because terrain losses only enter
         * through the heat fit.
         */
        public Predictor.Elevation elevation;     // null → no terrain layer

        /** Allows {@link #predict} to reuse terrain losses between
         *  successive refits over the same marks. */
        public TerrainCache cache;

        /** Selects the note shown when no mark has a bearing. */
        public boolean noCompass;

        /** Initial half-extent of the grid, metres. */
        public double halfM = 1000.0;

        /** Cell size request; the side is capped at {@link #MAX_SIDE}. */
        public double cellM = 25.0;

        public double floorDbm = FLOOR_DBM;
        public double sigmaDb = SIGMA_DB;
        public double foxAgl = FOX_AGL;
        /**
         * Frequency passed to the terrain loss model, in hertz (146 MHz here).
         */
        public double hz = 1.46e8;
    }

    /** Terrain loss per mark and candidate position, kept while the
     *  elevation model, antenna height and frequency stay the same. */
    public static final class TerrainCache {
        /**
         * Keyed first by mark and then by a packed micro-degree position; a cleared cache refills
         * lazily on demand.
         */
        private final Map<FoxHunt.Mark, Map<Long, Float>> loss = new HashMap<>();
        private Predictor.Elevation el;
        /**
         * Because of the NaN start values, agl != this.agl is true on the first call, so the first
         * get always clears the map and records the parameters.
         */
        private double agl = Double.NaN;
        private double hz = Double.NaN;
        int computed;

        synchronized double get(Predictor.Elevation el, FoxHunt.Mark mark,
                                double lat, double lon, double agl, double hz) {
            // The elevation model is compared by reference. Any change of model, antenna height or
            // frequency discards every stored loss.
            if (el != this.el || agl != this.agl || hz != this.hz) {
                loss.clear();
                this.el = el;
                this.agl = agl;
                this.hz = hz;
            }
            Map<Long, Float> cells = loss.get(mark);
            if (cells == null)
                loss.put(mark, cells = new HashMap<>());
            // micro-degree latitude in the high word, longitude in the low word
            long key = ((long) Math.round(lat * 1_000_000) << 32)
                    | (Math.round(lon * 1_000_000) & 0xffffffffL);
            // Positions that round to the same micro-degree share a value, so grid cells reached
            // again in later refits skip the elevation profile.
            Float value = cells.get(key);
            if (value == null) {
                value = (float) terrainLoss(el, lat, lon, mark.lat, mark.lon,
                        agl,
                        hz);
                cells.put(key, value);
                // Counts cache misses since construction; clearing on a parameter change does not
                // reset it.
                computed++;
            }
            return value;
        }

        public synchronized int computed() { return computed; }
    }

    public static final class Result {
        /** Grid bounds, degrees; rows ascend north, columns east. */
        public double south, west, north, east;
        public int ny, nx;                  // rows (lat), cols (lon)
        public float[] p;                   // normalized, row-major [y*nx+x]; null ⇒ no map
        public float thr50, thr90;          // probability thresholds
        public double cellM;
        public double lat, lon;             // peak (or bearing estimate) candidate
        public double exponent = Double.NaN;
        /** Effective radius covering 50% of the posterior mass, metres. */
        public double r50M = Double.NaN;
        /** Which layers CONTRIBUTED (bit composite). */
        public int layers;
        /** Explanation for disabled or incapable layers, or null. */
        public String note;

        /** true iff there is a probability map to render. */
        public boolean hasMap() { return p != null; }

        /** "good"/"fair"/"rough" from the effective 50% radius, or null when
         *  there is no radius. */
        public String confidence() {
            if (Double.isNaN(r50M)) return null;
            // 100 m and 300 m bounds are inclusive, so an r50M of exactly 100 is "good".
            return r50M <= 100 ? "good" : r50M <= 300 ? "fair" : "rough";
        }

        /** User-facing form of {@link #confidence()}; same thresholds. */
        public String confidenceText() {
            if (Double.isNaN(r50M)) return null;
            return Txt.s(r50M <= 100 ? R.string.modes_fox_conf_good
                    : r50M <= 300 ? R.string.modes_fox_conf_fair
                    : R.string.modes_fox_conf_rough);
        }

        /** Contributing-layer phrase for the estimate sentence. */
        public String layerNames() {
            List<String> names = new ArrayList<>();
            if ((layers & BEARINGS) != 0)
                names.add(Txt.s(R.string.modes_fox_layer_bearings));
            if ((layers & HEAT) != 0)
                names.add(Txt.s(R.string.modes_fox_layer_heat));
            if ((layers & TERRAIN) != 0)
                names.add(Txt.s(R.string.modes_fox_layer_terrain));
            // With no contributing layer, the phrase falls back to the strongest-mark wording.
            return names.isEmpty() ? Txt.s(R.string.modes_fox_layer_strongest)
                    : String.join(Txt.s(R.string.modes_fox_layer_separator),
                            names);
        }

        /**
         * Returns the centre of row y. Rows run south to north, so y = 0 is the southernmost row.
         */
        public double cellLat(int y) { return south + (y + 0.5) * (north - south) / ny; }
        public double cellLon(int x) { return west + (x + 0.5) * (east - west) / nx; }
    }

    /** Builds the probability map for the marks, or returns null when there
     *  are none. */
    public static Result predict(List<FoxHunt.Mark> marks, Options opt) {
        // A non-empty list always yields a Result, but it may carry no map.
        if (marks == null || marks.isEmpty()) return null;
        final Result r = new Result();

        final FoxHunt.Estimate est = FoxHunt.estimate(marks);
        // ez/ex start as the FoxHunt estimate. They serve as the answer when no grid is built and
        // as a bearing fix used to size the grid.
        double ez = est.lat, ex = est.lon;
        boolean hasAny = false;
        for (FoxHunt.Mark m : marks) if (m.hasBearing()) { hasAny = true; break; }
        final boolean wantB = opt.bearings && hasAny;
        // The heat blocker is evaluated only when heat is requested, so a blocked heat layer with
        // heat switched off adds no note.
        final String blocker = opt.heat ? heatBlocker(marks, opt.floorDbm) : null;
        final boolean wantH = opt.heat && blocker == null;

        // ---- notes for layers that cannot run, joined in fixed order ----
        List<String> notes = new ArrayList<>();
        if (opt.bearings && !hasAny)
            notes.add(Txt.s(opt.noCompass ? R.string.modes_fox_note_no_compass
                    : R.string.modes_fox_note_no_bearing));
        if (blocker != null) notes.add(blocker);
        final boolean wantT = wantH && opt.terrain && opt.elevation != null;
        // A terrain request with heat blocked gets no separate terrain note; the heat blocker note
        // already explains it.
        if (opt.terrain && !opt.heat)
            notes.add(Txt.s(R.string.modes_fox_note_terrain_off));
        else if (opt.terrain && wantH && opt.elevation == null)
            notes.add(Txt.s(R.string.modes_fox_note_no_terrain));
        if (!notes.isEmpty()) r.note = String.join(Txt.s(R.string.modes_clause_separator), notes);

        r.lat = ez;
        r.lon = ex;
        // Before any grid exists, only an estimate derived from bearings counts as a contributing
        // layer.
        r.layers = (wantB && est.fromBearings) ? BEARINGS : 0;
        // Returns early with p left null, so hasMap() is false and only the estimate position is
        // reported.
        if (!wantB && !wantH) return r;

        // ---- local metric frame anchored at the mark centroid rounded
        // to 1/100° ----
        double zc = 0, xc = 0;
        for (FoxHunt.Mark m : marks) { zc += m.lat; xc += m.lon; }
        zc /= marks.size(); xc /= marks.size();
        // Rounding the anchor to 0.01° keeps the frame origin fixed while new marks shift the
        // centroid slightly, so grid cells recur across refits.
        double z0 = Math.round(zc * 100) / 100.0;
        double x0 = Math.round(xc * 100) / 100.0;
        double cz0 = Math.cos(Math.toRadians(z0));

        int n = marks.size();
        double[] mux = new double[n], muy = new double[n];
        double px, py, half = opt.halfM;
        px = Math.toRadians(xc - x0) * EARTH_RADIUS_M * cz0;
        py = Math.toRadians(zc - z0) * EARTH_RADIUS_M;
        for (int m = 0; m < n; m++) {
            mux[m] = Math.toRadians(marks.get(m).lon - x0) * EARTH_RADIUS_M * cz0;
            muy[m] = Math.toRadians(marks.get(m).lat - z0) * EARTH_RADIUS_M;
            // The half-extent grows to reach every mark plus a 500 m margin around the centroid,
            // whatever halfM was requested.
            half = Math.max(half, Math.max(Math.abs(mux[m] - px), Math.abs(muy[m] - py)) + 500);
        }
        // A bearing fix lying outside the marks also widens the grid, by a 300 m margin, so the
        // crossing point is on the map.
        if (est.fromBearings) {
            double bx = Math.toRadians(ex - x0) * EARTH_RADIUS_M * cz0;
            double by = Math.toRadians(ez - z0) * EARTH_RADIUS_M;
            half = Math.max(half, Math.max(Math.abs(bx - px), Math.abs(by - py)) + 300);
        }
        half = Math.min(half, MAX_HALF_M);

        int side = 0, sub = 1;
        double cell = 0; 
        double[] log = null, terr = null;
        // A caller-supplied cache lets repeated predictions reuse losses; otherwise a fresh one
        // lives only for this call.
        TerrainCache cache = wantT ? (opt.cache != null ? opt.cache : new TerrainCache()) : null;
        // At most four rounds, so the window can double at most three times beyond its first size.
        for (int round = 0; round < 4; round++) {
            // Example with halfM 1000 and cellM 25: 2000/160 = 12.5, so cell stays 25 and side =
            // ceil(2000/25) = 80. With terrain, coarse = max(100, 50) = 100 and sub = 4, giving
            // side = 20 blocks * 4 = 80.
            cell = Math.max(opt.cellM, (2 * half) / MAX_SIDE);
            double coarse = wantT ? Math.max(COARSE_M, 2 * half / 40.0) : cell;
            sub = wantT ? Math.max(1, (int) Math.round(coarse / cell)) : 1;
            // Side is rounded up to a whole number of coarse blocks, so terrainGrid's side / sub
            // divides exactly.
            side = (int) Math.ceil(2 * half / (sub * cell)) * sub;
            double halfSide = side * cell / 2.0;
            // The grid origin is snapped to a multiple of the block size. Block centres then fall
            // on a fixed lattice from the frame origin and repeat between calls.
            double gx = Math.floor((px - halfSide) / (sub * cell)) * (sub * cell); 
            double gy = Math.floor((py - halfSide) / (sub * cell)) * (sub * cell);

            log = new double[side * side];
            // Bearings are added before terrain refinement, so the refinement's mass estimate
            // already includes bearing evidence.
            if (wantB) bearingLayer(log, marks, mux, muy, side, cell, gx, gy);
            if (wantH) {
                if (wantT) terr = terrainGrid(log, marks, mux, muy, side, sub, cell,
                        gx, gy, z0, x0, cz0, opt, cache);
                r.exponent = heatLayer(log, marks, mux, muy, side, cell, gx, gy,
                        opt, terr);
            }
            // Bounds are converted back to degrees with the same anchor and cosine as the forward
            // projection, so cellLat and cellLon match grid cells.
            r.south = z0 + Math.toDegrees(gy / EARTH_RADIUS_M);
            r.north = z0 + Math.toDegrees((gy + side * cell) / EARTH_RADIUS_M);
            r.west = x0 + Math.toDegrees(gx / (EARTH_RADIUS_M * cz0));
            r.east = x0 + Math.toDegrees((gx + side * cell) / (EARTH_RADIUS_M * cz0));
            // The peak is the argmax of unnormalised log values; the first maximal index wins a
            // tie.
            int pk = argmax(log), pkx = pk % side, pky = pk / side;

            // Re-centre on the heat peak and double the window while the
            // peak sits at the grid edge.
            if (!wantH || half >= MAX_HALF_M || (pkx >= 2 && pky >= 2
                    && pkx < side - 2 && pky < side - 2)) break;
            // The new window is centred on the peak cell's centre. Each round rebuilds log from
            // scratch, so earlier rounds leave nothing behind.
            px = gx + (pkx + 0.5) * cell;
            py = gy + (pky + 0.5) * cell;
            half = Math.min(MAX_HALF_M, half * 2.0);
        }
        r.ny = r.nx = side;
        r.cellM = cell;

        // ---- normalize, then thresholds from the sorted probabilities ----
        double mx = Double.NEGATIVE_INFINITY;
        // Subtracting the maximum before exp makes the peak cell 1 and keeps very negative log
        // values from all underflowing to zero.
        for (double v : log) mx = Math.max(mx, v);
        float[] pr = new float[log.length];
        double sum = 0;
        for (int i = 0; i < log.length; i++) {
            double ev = Math.exp(log[i] - mx);
            pr[i] = (float) ev;
            sum += ev;
        }
        for (int i = 0; i < pr.length; i++) pr[i] /= sum;
        r.p = pr;

        // Walking the sorted copy from the largest value down accumulates mass; the value at which
        // the running sum crosses 0.5 or 0.9 becomes the threshold.
        float[] sorted = pr.clone();
        Arrays.sort(sorted);
        double acc = 0;
        float thr50 = sorted[0], thr90 = sorted[0];
        // below50 keeps the full length until the 50% crossing is found, which also guards the
        // update so it fires once.
        int below50 = sorted.length, cells50 = 1;
        for (int i = sorted.length - 1; i >= 0; i--) {
            acc += sorted[i];
            if (below50 == sorted.length && acc >= 0.5) { thr50 = sorted[i]; below50 = cells50; }
            // The loop stops at 90%, which always comes after or with the 50% crossing, so both
            // thresholds are set.
            if (acc >= REFINE_MASS) { thr90 = sorted[i]; break; }
            cells50++;
        }
        r.thr50 = thr50;
        r.thr90 = thr90;

        // The 50% cells are treated as one circular area. For example, 20 cells of 25 m give 12
        // 500 m² and a radius of about 63 m, which rates "good".
        r.r50M = Math.sqrt(below50 * cell * cell / Math.PI);

        int pk = argmax(log);
        // With no heat, a bearing-derived estimate is reported in place of the grid peak; that
        // peak is only a cell centre.
        if (!wantH && wantB && est.fromBearings) { 
            r.lat = est.lat;
            r.lon = est.lon;
            r.layers = BEARINGS;
        } else {
            r.lat = r.cellLat(pk / side);
            r.lon = r.cellLon(pk % side);
            // Once a grid is built, contributing layers are those that ran: bearings with any
            // bearing, heat with no blocker, terrain with elevation.
            r.layers = (wantH ? HEAT : 0) | (wantB ? BEARINGS : 0)
                    | (wantT ? TERRAIN : 0);
        }
        return r;
    }

    // ===== layers =======================================================

    private static void bearingLayer(double[] log, List<FoxHunt.Mark> marks,
            double[] mux, double[] muy, int side, double cell, double gx, double gy) {
        for (int m = 0; m < marks.size(); m++) {
            FoxHunt.Mark mk = marks.get(m);
            if (!mk.hasBearing()) continue;
            // A NaN, zero or negative sigma falls back to 15°.
            double s = Double.isNaN(mk.bearingSigma) || mk.bearingSigma <= 0
                    ? BEARING_SIGMA_DEG : mk.bearingSigma;
            // With σ = 15°, a cell 15° off the bearing loses 0.5 in log, and one 30° off loses 2.
            double k = 1.0 / (2.0 * s * s);
            for (int y = 0; y < side; y++) {
                double py = gy + (y + 0.5) * cell;
                for (int x = 0; x < side; x++) {
                    double px = gx + (x + 0.5) * cell;
                    double dx = px - mux[m], dy = py - muy[m];
                    // Cells whose centre is within half a cell of the mark are skipped, because
                    // their direction from the mark is meaningless.
                    if (dx * dx + dy * dy < cell * cell / 4.0) continue; // under the mark
                    // atan2(east, north) gives the compass direction from the mark to the cell,
                    // matching bearing().
                    double br = Math.toDegrees(Math.atan2(dx, dy));
                    // Wraps the difference into -180 to 180. For br 10 and bearing 350,
                    // (10-350+180) = -160, which wraps to 200 and then gives 20.
                    double err = ((br - mk.bearing + 180) % 360 + 360) % 360 - 180;
                    log[y * side + x] -= err * err * k;
                }
            }
        }
    }

    private static double[] terrainGrid(double[] log, List<FoxHunt.Mark> marks,
            double[] mux, double[] muy, int side, int sub, double cell, double gx,
            double gy, double z0, double x0, double cz0, Options opt,
            TerrainCache cache) {
        int n = marks.size(), coarse = side / sub;
        // Layout is cell-major with one slot per mark: loss for cell c and mark m is at c*n + m,
        // the same indexing heatLayer reads.
        double[] terr = new double[side * side * n];
        for (int by = 0; by < coarse; by++)
            for (int bx = 0; bx < coarse; bx++) {
                // Each coarse block is sampled once at its centre, and that loss is copied into
                // all sub×sub cells of the block.
                double clat = z0 + Math.toDegrees((gy + (by + 0.5) * sub * cell) / EARTH_RADIUS_M);
                double clon = x0 + Math.toDegrees((gx + (bx + 0.5) * sub * cell) / (EARTH_RADIUS_M * cz0));
                for (int m = 0; m < n; m++) {
                    double tl = cache.get(opt.elevation, marks.get(m), clat, clon, opt.foxAgl, 
                            opt.hz);
                    for (int y = by * sub; y < by * sub + sub; y++)
                        for (int x = bx * sub; x < bx * sub + sub; x++)
                            terr[(y * side + x) * n + m] = tl;
                }
            }
        // With sub equal to 1 the coarse pass is already per cell, so there is nothing to refine.
        if (sub == 1) return terr;

        // refine the coarse blocks carrying most of the probability
        double[] coarseLog = log.clone();
        heatLayer(coarseLog, marks, mux, muy, side, cell, gx, gy, opt, terr);
        double mx = Double.NEGATIVE_INFINITY;
        for (double v : coarseLog) mx = Math.max(mx, v);
        double[] coarseMass = new double[coarse * coarse];
        double mass = 0, sum = 0;
        for (int i = 0; i < coarseLog.length; i++) {
            double pr = Math.exp(coarseLog[i] - mx);
            // Maps cell i to its block: row i/side divided by sub, column i%side divided by sub.
            coarseMass[(i / side / sub) * coarse + (i % side / sub)] += pr;
            sum += pr;
        }
        Integer[] order = new Integer[coarseMass.length];
        for (int i = 0; i < order.length; i++) order[i] = i;
        // Blocks are visited in descending order of mass, so refinement spends its budget where
        // probability concentrates.
        Arrays.sort(order, (a, b) -> Double.compare(coarseMass[b], coarseMass[a]));
        int blocks = 0;
        for (int b : order) {
            // Stops after 120 blocks or once 90% of the coarse mass is covered. Every other block
            // keeps its block-centre loss.
            if (blocks >= REFINE_MAX || mass >= REFINE_MASS * sum) break;
            int by = b / coarse, bx = b % coarse;
            mass += coarseMass[b];
            for (int y = by * sub; y < by * sub + sub; y++)
                for (int x = bx * sub; x < bx * sub + sub; x++) {
                    // Refined cells are sampled at their own centres, and these points recur on
                    // the same snapped lattice across calls.
                    double lat = z0 + Math.toDegrees((gy + (y + 0.5) * cell) / EARTH_RADIUS_M);
                    double lon = x0 + Math.toDegrees((gx + (x + 0.5) * cell) / (EARTH_RADIUS_M * cz0));
                    for (int m = 0; m < n; m++)
                        terr[(y * side + x) * n + m] = cache.get(opt.elevation,
                                marks.get(m), lat, lon, opt.foxAgl, opt.hz);
                }
            blocks++;
        }
        return terr;
    }

    /** Scores the Gaussian RSSI fit for each path-loss exponent, adds the grid
     *  of the exponent with the highest total evidence and returns that
     *  exponent. */
    private static double heatLayer(double[] log, List<FoxHunt.Mark> marks,
            double[] mux, double[] muy, int side, double cell, double gx, double gy,
            Options opt, double[] terr) {
        int n = marks.size(), cells = side * side;
        // With σ 7 dB, a cell whose implied levels spread by a squared total of 98 dB² scores -1.
        double k = 1.0 / (2.0 * opt.sigmaDb * opt.sigmaDb);
        double[] logd = new double[cells * n];
        for (int y = 0, i = 0; y < side; y++) {
            double py = gy + (y + 0.5) * cell;
            for (int x = 0; x < side; x++, i++) {
                double px = gx + (x + 0.5) * cell;
                for (int m = 0; m < n; m++) {
                    double d = Math.hypot(px - mux[m], py - muy[m]);
                    // Distance is floored at 10 m, so a cell on top of a mark gives log10(10) = 1
                    // and not minus infinity.
                    logd[i * n + m] = Math.log10(Math.max(MIN_D_M, d));
                }
            }
        }
        double[] winner = null;
        // If every exponent scored minus infinity, winner would stay null, so the comparison
        // assumes finite scores.
        double best = Double.NEGATIVE_INFINITY, bestExp = EXPONENTS[0];
        for (double e : EXPONENTS) {
            double[] candidate = new double[cells];
            double cellBest = Double.NEGATIVE_INFINITY;
            for (int c = 0; c < cells; c++) {
                double sum = 0, sumSq = 0; 
                int used = 0;
                for (int m = 0; m < n; m++) {
                    if (marks.get(m).dbm <= opt.floorDbm) continue;
                    // Heard level plus the distance and terrain loss back-projects each mark to
                    // the transmitter level implied if the fox were in this cell.
                    double term = marks.get(m).dbm
                            + 10.0 * e * logd[c * n + m]
                            + (terr == null ? 0 : terr[c * n + m]);
                    sum += term;
                    sumSq += term * term;
                    used++;
                }

                // m is the best-fit transmitter level for this cell. used is at least 2 here,
                // because heatBlocker already required two marks above this floor.
                double m = sum / used; 
                // Squared deviations of the implied levels from their mean; a cell where all marks
                // agree on one level scores near zero. Clamped at 0 against rounding error.
                double q = Math.max(0, sumSq - sum * sum / used); 

                // unheard marks penalize cells that predict them above the floor
                for (int mk = 0; mk < n; mk++) {
                    if (marks.get(mk).dbm > opt.floorDbm) continue;
                    // Predicts what an unheard mark should have received from the fitted level.
                    // Only predictions above the floor add a squared penalty.
                    double predicted = m - 10.0 * e * logd[c * n + mk]
                            - (terr == null ? 0 : terr[c * n + mk]);
                    if (predicted > opt.floorDbm) {
                        double f = predicted - opt.floorDbm;
                        q += f * f;
                    }
                }
                candidate[c] = -q * k;
                cellBest = Math.max(cellBest, candidate[c]);
            }
            double evidence = 0;
            // Log-sum-exp over cells gives each exponent's total evidence, with the cells weighted
            // equally; shifting by cellBest keeps exp in range.
            for (double v : candidate) evidence += Math.exp(v - cellBest);
            double logEvidence = cellBest + Math.log(evidence);
            if (logEvidence > best) {
                best = logEvidence;
                winner = candidate;
                bestExp = e;
            }
        }
        // Only the winning exponent's grid enters the log map; the others are discarded.
        for (int c = 0; c < cells; c++) log[c] += winner[c];
        return bestExp;
    }

    private static int argmax(double[] a) {
        int w = 0;
        // Strict comparison keeps the lowest index among equal maxima.
        for (int i = 1; i < a.length; i++) if (a[i] > a[w]) w = i;
        return w;
    }
}
