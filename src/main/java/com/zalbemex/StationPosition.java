/*
 * Keeps one operator-chosen station position in private preferences and decides, for each location
 * request, whether a GPS fix, that stored position or another provider's fix should be used. Input
 * arrives through parse, which turns pasted text into coordinates, and labelFromShare, which picks
 * a label; set stores the result. best gathers the platform's last known fixes and passes them,
 * with get's result, to choose. choose turns them into times and a flag for pick, which holds the
 * whole ranking, so the ranking can be exercised without a device.
 */
package com.zalbemex;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.solravio.Maidenhead;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The operator-set station position, the fallback below a fresh GPS fix.
 *
 * <p><b>Precedence:</b> a <i>fresh</i> GPS fix ({@link #GPS_FRESH_MS}) always
 * wins. Otherwise a stored set position wins. Without one, the more recent of
 * the last GPS fix and the last fix from another provider is used.
 *
 * <p>{@link #choose} is the pure policy; persistence and the platform lookups
 * stay around it.
 *
 * <p>A Maidenhead grid is accepted as a coarse position hint.
 */
public final class StationPosition {

    /** A GPS fix no older than this always outranks an operator-set position. */
    public static final long GPS_FRESH_MS = 30L * 60_000L;

    /** Provider label on a Location synthesised from the set position. */
    public static final String PROVIDER = "signaldeck-set";

    /** {@code source} of a pin taken from a search. */
    public static final String SEARCH = "search";
    /** {@code source} of a coordinate typed by hand. */
    public static final String TYPED = "typed";
    /** {@code source} of a Maidenhead grid. */
    public static final String GRID = "grid";
    /** {@code source} of a pin handed over from a maps app. */
    public static final String MAPS = "maps";

    /** Outcomes of {@link #pick}. */
    static final int USE_NONE = 0;
    static final int USE_GPS = 1;
    static final int USE_SET = 2;
    static final int USE_OTHER = 3;

    /** A Maidenhead locator of 4, 6 or 8 characters: FN35 · FN35lw · FN35lw12. */
    private static final Pattern GRID_RE =
            Pattern.compile("^\\s*([A-Ra-r]{2}[0-9]{2}(?:[A-Xa-x]{2}(?:[0-9]{2})?)?)\\s*$");

    /**
     * Coordinates with explicit hemisphere letters:
     *
     * <pre>
     *   41.05785° N, 72.02322° W
     *   41,057852 N , 72,023224 W
     * </pre>
     */
    private static final String DEG = "(\\d{1,3}(?:[.,]\\d+)?)\\s*°?\\s*";
    private static final Pattern HEMI_RE = Pattern.compile(
            "^\\s*" + DEG + "([NSns])\\s*[,; ]?\\s*" + DEG + "([EWew])\\s*$");

    private StationPosition() {}

    public static final class Set {
        public final double lat, lon;
        public final String label, source;
        public final long at;

        public Set(double lat, double lon, String label, String source, long at) {
            this.lat = lat;
            this.lon = lon;
            this.label = label == null ? "" : label;
            this.source = source;
            this.at = at;
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("station", Context.MODE_PRIVATE);
    }

    /** The stored position, or {@code null} when none is set. */
    public static Set get(Context c) {
        // Presence is judged only by the "lat" key, and set always writes all five keys together.
        SharedPreferences p = prefs(c);
        if (!p.contains("lat")) return null;
        // Doubles are kept as their raw long bits because SharedPreferences has no double type, so
        // the stored value comes back bit for bit.
        return new Set(Double.longBitsToDouble(p.getLong("lat", 0)),
                Double.longBitsToDouble(p.getLong("lon", 0)),
                p.getString("label", ""),
                p.getString("source", TYPED),
                p.getLong("at", 0));
    }

    /** Store a position; an invalid coordinate is ignored. */
    public static void set(Context c, double lat, double lon, String label, String source) {
        if (!valid(lat, lon)) return;
        prefs(c).edit()
                .putLong("lat", Double.doubleToRawLongBits(lat))
                .putLong("lon", Double.doubleToRawLongBits(lon))
                .putString("label", label == null ? "" : label.trim())
                .putString("source", source)
                .putLong("at", System.currentTimeMillis())
                .apply();
    }

    /** Forget the station position. */
    public static void clear(Context c) {
        // This wipes the whole "station" preferences file, not only the five keys that set writes.
        prefs(c).edit().clear().apply();
    }

    /** A real, in-domain coordinate (rejects NaN, out-of-range values and (0,0)). */
    static boolean valid(double lat, double lon) {
        // Infinities fail the range tests, and only the exact point (0,0) is refused, so (0.0,
        // 0.0001) passes.
        return !Double.isNaN(lat) && !Double.isNaN(lon)
                && Math.abs(lat) <= 90.0 && Math.abs(lon) <= 180.0
                && !(lat == 0.0 && lon == 0.0);
    }

    /** Does this device have GPS hardware? Assumes yes when that cannot be determined. */
    public static boolean hasGps(Context c) {
        try {
            return c.getPackageManager()
                    .hasSystemFeature(android.content.pm.PackageManager.FEATURE_LOCATION_GPS);
        } catch (Throwable t) {
            // Any failure of the lookup counts as GPS present.
            return true;
        }
    }

    /** The set position as a Location, stamped {@code now}. A grid entry
     *  reports a coarser accuracy. */
    public static Location asLocation(Set s, long now) {
        Location l = new Location(PROVIDER);
        l.setLatitude(s.lat);
        l.setLongitude(s.lon);
        l.setTime(now);
        // Accuracy is in metres. The time is the caller's now, not the stored at, so the Location
        // always looks current to its reader.
        l.setAccuracy(GRID.equals(s.source) ? 2500f : 100f);
        return l;
    }

    /**
     * The precedence decision:
     * fresh GPS → set position → (more recent of) stale GPS / other provider.
     *
     * @param gps     best GPS-provider fix (any age), or {@code null}
     * @param passive best fix from another provider (network/passive),
     *                or {@code null}
     * @param set     the operator-set position, or {@code null}
     * @param now     epoch ms
     * @return the winning Location, or {@code null} when nothing exists
     */
    static Location choose(Location gps, Location passive, Set set, long now) {
        // A missing fix becomes time -1. A fix whose time is 0 still counts as present, because
        // pick tests for >= 0.
        switch (pick(gps == null ? -1 : gps.getTime(),
                passive == null ? -1 : passive.getTime(), set != null, now)) {
            case USE_GPS:   return gps;
            case USE_SET:   return asLocation(set, now);
            case USE_OTHER: return passive;
            default: return null;
        }
    }

    /**
     * {@link #USE_GPS}, {@link #USE_SET} (set position), {@link #USE_OTHER} (other provider) or
     * {@link #USE_NONE}. Ties go to GPS; the set position never shadows GPS younger than
     * {@link #GPS_FRESH_MS}.
     */
    static int pick(long gpsTime, long otherTime, boolean haveSet, long now) {
        // Example with now = 10,000,000: GPS at 9,000,000 is 1,000,000 ms old, within 1,800,000,
        // so GPS wins. A GPS time ahead of now gives a negative age and also wins.
        if (gpsTime >= 0 && now - gpsTime <= GPS_FRESH_MS) return USE_GPS;
        // A set position beats any stale GPS fix and any other-provider fix, whatever their age.
        if (haveSet) return USE_SET;
        if (gpsTime < 0) return otherTime < 0 ? USE_NONE : USE_OTHER;
        if (otherTime < 0) return USE_GPS;
        // Strict comparison: GPS 1000 and other 2000 gives USE_OTHER, while equal times give
        // USE_GPS.
        return otherTime > gpsTime ? USE_OTHER : USE_GPS;
    }

    /**
     * The best known position, ranked by {@link #choose}, or null when nothing
     * is known. Never throws: if the ranking fails, the raw GPS fix (else the
     * other provider's fix) is returned.
     */
    public static Location best(Context c) {
        Location gps = null, other = null;
        try {
            LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
            // Each provider lookup has its own try, so one failing provider does not hide the
            // others.
            try { gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER); } catch (Throwable ignored) {}
            for (String p : new String[] { LocationManager.NETWORK_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER }) {
                try {
                    Location l = lm.getLastKnownLocation(p);
                    // Of the network and passive fixes, the newer one is kept. On equal times the
                    // network fix stays, because the test is strictly greater.
                    if (l != null && (other == null || l.getTime() > other.getTime())) other = l;
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {
            // no location service: the set position can still apply
        }
        try {
            return choose(gps, other, get(c), System.currentTimeMillis());
        } catch (Throwable t) {
            return gps != null ? gps : other;
        }
    }

    /**
     * Parse what an operator might paste or type as a station position.
     * Returns {@code [lat, lon, isGrid(1/0)]} or {@code null}.
     *
     * <p>Tried in this order:
     * <ol>
     *   <li>a <b>Maidenhead grid</b>, decoded to its cell centre;</li>
     *   <li>the <b>hemisphere-letter</b> form {@code 41.05785° N, 72.02322° W};</li>
     *   <li>anything {@link GeoLink#parse} accepts.</li>
     * </ol>
     */
    public static double[] parse(String text) {
        if (text == null) return null;
        String s = text.trim();

        Matcher g = GRID_RE.matcher(s);
        // A string shaped like a grid returns here even when decoding fails; the other forms are
        // not tried.
        if (g.matches()) {
            // Upper-casing with Locale.US keeps letters such as i from turning into
            // locale-specific forms.
            double[] c = Maidenhead.centre(g.group(1).toUpperCase(Locale.US));
            if (c != null && valid(c[0], c[1])) return new double[] { c[0], c[1], 1 };
            return null;
        }

        Matcher h = HEMI_RE.matcher(s);
        if (h.matches()) {
            // Decimal commas are accepted: "41,057852 N , 72,023224 W" gives 41.057852 and, after
            // the W sign flip, -72.023224. The regex allows up to three integer digits, so 123 N
            // passes the pattern but is refused by valid.
            double lat = Double.parseDouble(h.group(1).replace(',', '.'));
            double lon = Double.parseDouble(h.group(3).replace(',', '.'));
            if (h.group(2).equalsIgnoreCase("S")) lat = -lat;
            if (h.group(4).equalsIgnoreCase("W")) lon = -lon;
            return valid(lat, lon) ? new double[] { lat, lon, 0 } : null;
        }

        // The third array element marks the source: 1 only for a grid, so callers can pick the
        // GRID source and its coarser accuracy.
        double[] geo = GeoLink.parse(s);
        if (geo != null && valid(geo[0], geo[1])) return new double[] { geo[0], geo[1], 0 };
        return null;
    }

    /**
     * A readable label for a shared location: the first non-blank line that is
     * not a URL, a {@code geo:} link or a coordinate, cut to 60 characters.
     * Empty when there is none.
     */
    public static String labelFromShare(String text) {
        if (text == null) return "";
        for (String line : text.split("\\r?\\n")) {
            String t = line.trim();
            if (t.isEmpty()) continue;
            if (t.contains("://") || t.startsWith("geo:")) continue;
            // Any line that parse accepts is skipped, including a word that happens to look like a
            // grid, such as "FN35".
            if (parse(t) != null) continue; // a bare coordinate line is not a label
            // The cut text is trimmed before the ellipsis is added, so a label is at most 61
            // characters.
            return t.length() > 60 ? t.substring(0, 60).trim() + "…" : t;
        }
        return "";
    }
}
