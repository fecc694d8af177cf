/*
 * Pure arithmetic for a coverage map, with no Android dependencies. It buckets positions into grid
 * cells of about 150 m and turns cell ids back into degree boxes. It reduces signal samples to a
 * median floor and judges from probe readings whether a repeater answered. It also turns dBm into
 * a ramp color or an S-unit label. Every method is static and stateless, and -999 is the
 * no-reading sentinel throughout: probe readings equal to it are skipped, and it is returned for
 * empty input.
 */
package com.zalbemex.radio.coverage;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Pure coverage logic, free of Android. */
public final class CoverageMath {

    private CoverageMath() {}

    /**
     * Cell edge in metres, used by both cell and cellBounds, so changing it changes every cell id
     * computed afterwards.
     */
    public static final double CELL_M = 150;
    public static final float MAX_ACCURACY_M = 50f;
    public static final long MAX_FIX_AGE_MS = 15_000;
    public static final long MIN_TX_MS = 600;

    /** Bounds of the signal color scale, in dBm. */
    public static final int SCALE_LOW = -125;
    public static final int SCALE_HIGH = -65;

    /** Keyup judgment results. */
    public static final int UNKNOWN = -1;
    public static final int NO_REPLY = 0;
    public static final int KEYED = 1;

    /** Rising this far over the pre-key floor proves the repeater keyed up. */
    public static final int KEYUP_MARGIN_DB = 8;

    /** Probe times, in ms. */
    public static final long[] PROBE_MS = {250, 550, 900, 1300, 1800};

    /** True for frequencies inside the continuous-station band. */
    public static boolean continuousStation(int freqHz) {
        return freqHz >= 162_390_000 && freqHz <= 162_560_000;
    }


    /** The noise floor: the median of the samples, or -999 when there are none. */
    public static int floor(List<Integer> samples) {
        // A null or empty list yields the -999 sentinel, which judgeKeyup treats as having no
        // floor.
        if (samples == null || samples.isEmpty()) {
            return -999;
        }
        int n = samples.size();
        int[] a = new int[n];
        for (int i = 0; i < n; i++) {
            a[i] = samples.get(i);
        }
        return median(a);
    }

    public static int median(int[] a) {
        if (a.length == 0) {
            return -999;
        }
        // Sorts a clone, so the caller's array keeps its order.
        int[] s = a.clone();
        Arrays.sort(s);
        int n = s.length;
        // An even count averages the middle pair and rounds half up: {-100, -97} gives -98.5,
        // which Math.round turns into -98.
        return n % 2 == 1 ? s[n / 2] : (int) Math.round((s[n / 2 - 1] + s[n / 2]) / 2.0);
    }

    /**
     * The keyup judgment: only a probe reading at least KEYUP_MARGIN_DB over the
     * pre-key floor counts as keyed. Probe readings of -999 are ignored.
     *
     * <p>{@code floorDbm} is the sentinel -999 when no idle sample arrived, which
     * suppresses the keyup judgment (UNKNOWN) rather than guessing.
     */
    public static int judgeKeyup(List<Integer> probes, int floorDbm) {
        // With no probes or no floor there is nothing to compare, so the result is UNKNOWN rather
        // than NO_REPLY.
        if (probes == null || probes.isEmpty() || floorDbm == -999) {
            return UNKNOWN;
        }
        int best = -999;
        for (int v : probes) {
            if (v != -999) {
                best = Math.max(best, v);
            }
        }
        if (best == -999) {
            return UNKNOWN;
        }
        // Example: floor -110 and probes {-999, -105, -101} give a best of -101, which meets -110
        // + 8 = -102, so the result is KEYED; a best of -103 would be NO_REPLY.
        return best >= floorDbm + KEYUP_MARGIN_DB ? KEYED : NO_REPLY;
    }

    /** A key from the channel and the place rounded to three decimals. */
    public static String repeaterKey(int rxHz, double lat, double lon) {
        return String.format(Locale.US, "%d@%.3f,%.3f", rxHz, lat, lon);
    }

    // --- grid cells (~150 m x 150 m) -------------------------------------------

    public static long cell(double lat, double lon) {
        // Latitude row: degrees times 111320 divided by the cell edge. floor puts negative values
        // in the lower row instead of truncating toward zero.
        long la = (long) Math.floor(lat * 111_320 / CELL_M);
        // The longitude scale is taken at the centre of the row, not at the point, so every point
        // in a row shares one scale and cellBounds can rebuild it from the row alone.
        double mlon = 111_320 * Math.cos(Math.toRadians((la + 0.5) * CELL_M / 111_320));
        long lo = (long) Math.floor(lon * mlon / CELL_M);
        // The row goes in the high 32 bits and the column in the low 32. The mask stops a negative
        // column's sign bits from flipping the row bits.
        return (la << 32) ^ (lo & 0xFFFFFFFFL);
    }

    /** @return {south, west, north, east} in degrees of a cell's box. */
    public static double[] cellBounds(long cell) {
        // The arithmetic shift restores a signed row, and the int cast of the low word restores a
        // negative column.
        long la = cell >> 32;
        long lo = cell & 0xFFFFFFFFL;
        int ila = (int) la, ilo = (int) lo;
        double mlon = 111_320 * Math.cos(Math.toRadians((ila + 0.5) * CELL_M / 111_320));
        return new double[] {
            ila * CELL_M / 111_320,
            ilo * CELL_M / mlon,
            (ila + 1) * CELL_M / 111_320,
            (ilo + 1) * CELL_M / mlon
        };
    }

    // --- color ramp --------------------------------------------

    private static final int[] RAMP = {
        0xFF3B5BFF, 0xFF19D3FF, 0xFF2BEA7A, 0xFFFFD84D, 0xFFFF5468
    };

    public static int signalColor(int dbm) {
        // Clamps the position between SCALE_LOW and SCALE_HIGH to 0..1; -95 dBm gives 0.5, so x is
        // 2.0 and the color is exactly RAMP[2].
        double f = Math.max(0.0, Math.min(1.0, (dbm - SCALE_LOW) / (double) (SCALE_HIGH - SCALE_LOW)));
        double x = f * (RAMP.length - 1);
        // At or above SCALE_HIGH, x is 4, so i is capped at 3 and t becomes 1, giving RAMP[4]
        // without indexing past the array.
        int i = (int) Math.min(RAMP.length - 2, Math.floor(x));
        return mix(RAMP[i], RAMP[i + 1], x - i);
    }

    /**
     * Blends each RGB channel linearly, from a at t = 0 to b at t = 1; alpha is always forced
     * opaque.
     */
    static int mix(int a, int b, double t) {
        int r = (int) Math.round(((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * t);
        int g = (int) Math.round(((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * t);
        int bl = (int) Math.round((a & 255) + ((b & 255) - (a & 255)) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    // --- S-units -----------------------------------------------

    /** S0..S9, then S9+N in 5 dB steps above S9. */
    public static String sUnits(int dbm) {
        if (dbm >= -93) {
            // Rounds to the nearest 5 dB step: -80 dBm is 13 dB over, 2.6 steps, rounded to 3,
            // giving S9+15.
            int over = (int) Math.round((dbm + 93) / 5.0) * 5;
            return over <= 0 ? "S9" : "S9+" + over;
        }
        // Each started 6 dB below -93 costs one unit: -99 gives S8, -100 gives S7, and anything
        // lower than S0 is clamped to S0.
        int s = 9 - (int) Math.ceil((-93 - dbm) / 6.0);
        return "S" + Math.max(0, s);
    }

    // --- fix quality -------------------------------------------

    /** Accuracy at or under the ceiling and a fix no older than the age limit. */
    public static boolean fixUsable(float accuracyM, long ageMs) {
        // An accuracy of zero or below, or a negative age, is also rejected.
        return accuracyM > 0 && accuracyM <= MAX_ACCURACY_M && ageMs >= 0 && ageMs <= MAX_FIX_AGE_MS;
    }
}
