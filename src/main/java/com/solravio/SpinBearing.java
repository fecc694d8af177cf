/*
 * Builds two records from a spin: heading() keeps a short track of unwrapped heading used for turn
 * rate and total turn, and add() stores signal levels against compass heading. complete, guide and
 * tooFast read both records to steer the user. fit smooths the levels with a circular Gaussian
 * kernel onto a 72-step curve, rejects data that are too few, too gappy or too flat, and takes the
 * bearing from either the peak or the null. at, refine and width wrap indices around that circular
 * curve, and nothing here is synchronized or reset.
 */
package com.solravio;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Turns a sampled spin of the phone into a foxhunting direction. Signal level is
 * recorded against compass heading, smoothed into a curve around the compass,
 * and the bearing is read off the curve's peak, or opposite its null when the
 * null stands out more.
 */
public final class SpinBearing {

    /** Compass sectors used for coverage (10° per sector). */
    public static final int SECTORS = 36;

    /** Grid of the smoothed signal curve (5° per step). */
    public static final int STEPS = 72;

    /** Fraction of compass sectors a turn must cover before it is complete. */
    public static final double MIN_COVER = 0.92;

    /** Largest angular gap between neighbouring headings for a fit to be
     *  trusted. */
    public static final double MAX_GAP_DEG = 45.0;

    /** Smallest peak-to-null depth (dB) for a fit to be trusted. */
    public static final double MIN_DEPTH_DB = 6.0;

    /** Fewest signal samples the fit will use. */
    public static final int MIN_SAMPLES = 16;

    /** Turn rates (°/s): above FAST_DPS the spin is too fast, below SLOW_DPS
     *  the turn has stalled. */
    public static final double FAST_DPS = 45.0;
    public static final double SLOW_DPS = 4.0;

    /** Kernel width (degrees) for the circular smooth before the fit. */
    public static final double SMOOTH_DEG = 20.0;

    /**
     * Each sample's heading is normalized to 0..360 when it is stored.
     */
    private final List<double[]> samples = new ArrayList<>(); // t, compass, level
    private final List<double[]> track = new ArrayList<>();   // t, monotonic heading
    /**
     * These stay NaN until the first heading arrives, which is why turned() returns 0 before that.
     */
    private double unwrapped = Double.NaN;
    private double start = Double.NaN;
    private double last = Double.NaN;

    /** Feed a compass heading; successive readings are unwrapped so that full
     *  turns accumulate. */
    public void heading(long t, double yawDeg) {
        if (Double.isNaN(yawDeg)) {
            return;
        }
        if (Double.isNaN(last)) {
            start = yawDeg;
            unwrapped = yawDeg;
        } else {
            // Adding FoxSignalGate.diff of the new and previous reading, instead of their raw
            // difference, lets full turns accumulate past 360.
            unwrapped += FoxSignalGate.diff(yawDeg, last);
        }
        last = yawDeg;
        track.add(new double[]{t, unwrapped});
        // Entries older than 2 s are dropped, but at least two are kept so that rate() still has a
        // span.
        while (track.size() > 2 && track.get(0)[0] < t - 2000) {
            track.remove(0);
        }
    }

    /** Record a signal level at the current heading. {@code meanDb -999} means the
     *  radio reported nothing, and is ignored rather than plotted as a dead null. */
    public void add(long t, double heading, int meanDb) {
        if (Double.isNaN(heading) || meanDb == -999) {
            return;
        }
        // Normalization maps −10 to 350 and 370 to 10.
        samples.add(new double[]{t, (heading % 360 + 360) % 360, meanDb});
    }

    public int samples() { return samples.size(); }
    /**
     * This is net rotation from the first reading, so turning back reduces it.
     */
    public double turned() { return Double.isNaN(unwrapped) ? 0 : Math.abs(unwrapped - start); }
    public double lastHeading() { return last; }

    /** Turn rate (°/s) over the recent window. */
    public double rate() {
        if (track.size() < 2) {
            return 0;
        }
        double[] first = track.get(0);
        double[] end = track.get(track.size() - 1);
        // 90° over 2000 ms gives 45°/s; a zero time span gives 0 instead of dividing by zero.
        return end[0] > first[0] ? Math.abs(end[1] - first[1]) * 1000.0 / (end[0] - first[0]) : 0;
    }

    /** Sectors (10° of compass) that have at least one sample. */
    public boolean[] sectors() {
        boolean[] out = new boolean[SECTORS];
        for (double[] s : samples) {
            // Sector index is heading/10 truncated, so 359.9 lands in sector 35.
            out[(int) (s[1] / 10.0) % SECTORS] = true;
        }
        return out;
    }

    /** Mean signal level per sector (10° wide); a sector with no samples is NaN. */
    public double[] sectorMeans() {
        double[] sum = new double[SECTORS];
        int[] n = new int[SECTORS];
        for (double[] s : samples) {
            int sector = (int) (s[1] / 10.0) % SECTORS;
            sum[sector] += s[2];
            n[sector]++;
        }
        for (int i = 0; i < SECTORS; i++) {
            sum[i] = n[i] == 0 ? Double.NaN : sum[i] / n[i];
        }
        return sum;
    }

    /** Fraction of compass sectors visited, 0..1. */
    public double covered() {
        int n = 0;
        for (boolean b : sectors()) {
            if (b) {
                n++;
            }
        }
        return n / (double) SECTORS;
    }

    /** Enough of the compass covered, turned far enough, and enough readings
     *  in the bag. The spin is done — stop it. */
    public boolean complete() {
        // 0.92 of 36 sectors needs 34 of them, since 33/36 is about 0.917.
        return covered() >= MIN_COVER && turned() >= 340.0
                && samples.size() >= MIN_SAMPLES;
    }

    /** One-line guidance matched to what the gate is waiting for. */
    public String guide() {
        double r = rate();
        if (complete()) {
            return Txt.s(R.string.modes_spin_done);
        }
        if (r > FAST_DPS) {
            return Txt.s(R.string.modes_spin_slower);
        }
        // With fewer than two track points rate() is 0, so a fresh spin is not yet told that it
        // has stalled.
        if (track.size() >= 2 && r < SLOW_DPS) {
            return Txt.s(R.string.modes_spin_keep_turning);
        }
        return Txt.s(R.string.modes_spin_keep_going);
    }

    public boolean tooFast() {
        return !complete() && rate() > FAST_DPS;
    }

    // --------------------------------------------------------------- the fit

    public Result fit() {
        return fit(samples);
    }

    /** The result of fitting one accumulated set of spin samples to a bearing.
     *  {@link #ok} is false when the data are too few, leave too large a gap,
     *  or are too flat to trust, and {@link #retry} says in plain text why. */
    public static final class Result {
        /**
         * Stays false on every early return, and in that case retry holds the reason.
         */
        public boolean ok;
        /** Bearing to the transmitter, 0..360; NaN when not ok. */
        public double bearing = Double.NaN;
        /** Bearing uncertainty estimate, degrees; NaN when not ok. */
        public double sigma = Double.NaN;
        /** True when the bearing was read opposite the null, not from the peak. */
        public boolean fromNull;
        /** Peak minus null of the smoothed curve, dB. */
        public double depth;
        public double peakDb, nullDb;
        /** RMS residual of the samples about the smoothed curve, dB. */
        public double noise;
        /** Refined azimuth of the curve's peak, 0..360. */
        public double peakAt;
        /** Refined azimuth of the curve's null, 0..360. */
        public double nullAt;
        /** Smoothed signal curve, 72 steps 5° apart starting at compass north. */
        public double[] curve;
        /**
         * Counts every input sample, including fits that are rejected.
         */
        public int samples;
        public String retry;

        public String describe() {
            if (!ok) {
                return retry;
            }
            // The bearing is zero-padded to three digits, so 7.4 prints as 007.
            return Txt.s(fromNull ? R.string.modes_spin_result_null : R.string.modes_spin_result_peak,
                    String.format(Locale.US, "%03.0f", bearing),
                    String.format(Locale.US, "%.0f", sigma),
                    String.format(Locale.US, "%.0f", depth));
        }
    }

    /** Fit the samples: check count and compass gaps, smooth the level against
     *  heading with a Gaussian kernel, then read the bearing off the peak or the
     *  null, whichever stands out more from the median level. */
    public static Result fit(List<double[]> spinSamples) {
        Result out = new Result();
        out.samples = spinSamples.size();
        // An early return leaves curve null and every number except samples unset.
        if (spinSamples.size() < MIN_SAMPLES) {
            out.retry = Txt.s(R.string.modes_spin_few);
            return out;
        }
        int n = spinSamples.size();
        double[] compass = new double[n];
        for (int i = 0; i < n; i++) {
            compass[i] = spinSamples.get(i)[1];
        }
        Arrays.sort(compass);
        // The wrap-around gap runs from the last heading past north to the first: headings 350 and
        // 10 give 20°.
        double gap = 360.0 - compass[n - 1] + compass[0];
        for (int i = 1; i < n; i++) {
            gap = Math.max(gap, compass[i] - compass[i - 1]);
        }
        if (gap > MAX_GAP_DEG) {
            out.retry = Txt.s(R.string.modes_spin_gap, String.format(Locale.US, "%.0f", gap));
            return out;
        }

        // Gaussian kernel regression around the compass (σ = 20°).
        double[] curve = new double[STEPS];
        for (int i = 0; i < STEPS; i++) {
            double center = i * 360.0 / STEPS;
            double wsum = 0;
            double vsum = 0;
            for (double[] s : spinSamples) {
                double diff = FoxSignalGate.diff(s[1], center);
                // 0.00125 equals 1/(2·20²), a Gaussian with σ = 20°; a sample 20° away weighs
                // exp(−0.5), about 0.61.
                double w = Math.exp(-diff * diff * 0.00125);
                wsum += w;
                vsum += w * s[2];
            }
            curve[i] = wsum > 0 ? vsum / wsum : Double.NaN;
        }
        out.curve = curve;

        double sse = 0;
        for (double[] s : spinSamples) {
            // Residuals are taken against the curve interpolated by at() at each sample's heading.
            double r = s[2] - at(curve, s[1]);
            sse += r * r;
        }
        out.noise = Math.sqrt(sse / spinSamples.size());

        int pk = 0, nl = 0;
        // The comparisons are strict, so the first bin wins ties.
        for (int i = 1; i < STEPS; i++) {
            if (curve[i] > curve[pk]) {
                pk = i;
            }
            if (curve[i] < curve[nl]) {
                nl = i;
            }
        }
        out.peakDb = curve[pk];
        out.nullDb = curve[nl];
        out.depth = out.peakDb - out.nullDb;
        out.peakAt = refine(curve, pk);
        out.nullAt = refine(curve, nl);

        // How far the peak and the null each stand from the median level.
        double[] sorted = curve.clone();
        Arrays.sort(sorted);
        // With 72 steps this is index 36, the upper of the two middle values.
        double median = sorted[STEPS / 2];
        double up = out.peakDb - median;
        double down = median - out.nullDb;

        // Both tests must pass: with noise 2.5 dB the depth must reach 7.5 dB, not only 6.
        if (out.depth < MIN_DEPTH_DB || out.depth < 3 * out.noise) {
            out.retry = Txt.s(R.string.modes_spin_flat,
                    String.format(Locale.US, "%.0f", out.depth));
            return out;
        }

        // Read the bearing from whichever extremum stands out more; a null
        // points away from the source.
        out.fromNull = down > up;
        // A null at 100° gives a bearing of 280°.
        out.bearing = out.fromNull ? (out.nullAt + 180) % 360 : out.peakAt;

        // σ grows with the half-depth width of the chosen lobe and with the
        // noise relative to the depth.
        double lo = out.fromNull ? out.nullDb + out.depth / 2 : out.peakDb - out.depth / 2;
        double widthA = width(curve, out.fromNull ? nl : pk, lo, !out.fromNull);
        // Clamped to 5..40°; width 60°, noise 1 dB and depth 10 dB give 4.8 + 3 + 4 = 11.8°.
        out.sigma = Math.max(5.0, Math.min(40.0, widthA * 0.08 + 3.0 + out.noise * 40.0 / out.depth));

        out.ok = true;
        return out;
    }

    /** Linearly sample the circular bearing curve at {@code bearing}. */
    static double at(double[] curve, double bearing) {
        // pos is in bins: with 72 bins, 7.5° gives pos 1.5, halfway between curve[1] and curve[2],
        // and 357.5° wraps to mix curve[71] with curve[0].
        double pos = ((bearing % 360) + 360) % 360 / (360.0 / curve.length);
        int i = (int) pos;
        double t = pos - i;
        return curve[i % curve.length] * (1 - t) + curve[(i + 1) % curve.length] * t;
    }

    /** Quadratic refinement of an extremum: the parabola through bin and its two
     *  neighbours, returned as a bearing in degrees. */
    static double refine(double[] curve, int idx) {
        int n = curve.length;
        double y0 = curve[(idx - 1 + n) % n];
        double y1 = curve[idx];
        double y2 = curve[(idx + 1) % n];
        double den = y0 - 2 * y1 + y2;
        // The offset is clamped to half a bin, and a flat neighbourhood gives 0; for y0 = 1, y1 =
        // 3, y2 = 2 at idx 10 it is 1/6, so the result is about 50.83°.
        double t = Math.abs(den) < 1e-9 ? 0 : Math.max(-0.5, Math.min(0.5, 0.5 * (y0 - y2) / den));
        return ((idx + t) * 360.0 / n + 360) % 360;
    }

    /** Angular width (degrees) of the lobe containing {@code bin}: neighbours are
     *  counted until the curve drops below {@code keep} on the peak side
     *  ({@code peakSide}) or rises above it on the null side. */
    static double width(double[] curve, int bin, double keep, boolean peakSide) {
        int n = curve.length;
        int w = 1;
        // w starts at 1 for the bin itself, and each side scans at most n/2 − 1 bins; three
        // passing bins per side on 72 bins give w = 7, or 35°.
        for (int k = 1; k < n / 2; k++) {
            double v = curve[(bin + k) % n];
            if (peakSide ? v < keep : v > keep) {
                break;
            }
            w++;
        }
        for (int k = 1; k < n / 2; k++) {
            double v = curve[(bin - k + n) % n];
            if (peakSide ? v < keep : v > keep) {
                break;
            }
            w++;
        }
        return w * 360.0 / n;
    }
}
