/*
 * Pure static helpers for the repeater code: spherical distance and initial bearing, display
 * strings for distance, speed and altitude, radius tiers, coarse VHF/UHF band tests, MHz-to-hertz
 * rounding and Maidenhead locator decoding, encoding and search in free text. Every one-argument
 * formatter reads the metric flag from Region.km() on each call and delegates to its two-argument
 * overload, so a change of unit preference takes effect at once. BrandMeisterSource relies on
 * mhzToHz, findLocator and maidenheadToLatLon to build its rows. The only state is constant
 * tables.
 */
package com.zalbemex.radio.repeaters;

import com.zalbemex.radio.region.Region;

import java.util.Locale;

/**
 * Great-circle distance / bearing, unit formatting, Maidenhead and
 * frequency-band helpers.
 */
public final class GeoUtil {

    private GeoUtil() {}

    /**
     * Earth is treated as a sphere of this mean radius, so one degree of latitude comes out at
     * about 111.2 km.
     */
    private static final double EARTH_RADIUS_M = 6371000.0;

    /**
     * Haversine distance in metres between two lat/lon points.
     */
    public static double haversineMeters(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dPhi = Math.toRadians(lat2 - lat1);
        double dLam = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
                + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLam / 2) * Math.sin(dLam / 2);
        // Standard haversine central angle; multiplying by the radius turns it into metres.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return EARTH_RADIUS_M * c;
    }

    /**
     * Initial great-circle bearing in degrees (0 = N, 90 = E) from origin to
     * destination, normalised to [0, 360). NaN inputs propagate to NaN —
     * callers must validate coordinates before invoking.
     */
    public static double bearingDegrees(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dLam = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dLam) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2) - Math.sin(phi1) * Math.cos(phi2) * Math.cos(dLam);
        double brng = Math.toDegrees(Math.atan2(y, x));
        // atan2 yields (-180, 180]; adding 360 and taking the remainder maps, for example, -90 to
        // 270 (due west).
        return (brng + 360.0) % 360.0;
    }

    /**
     * Arrow glyph plus compass point for a bearing, in eight 45° sectors.
     */
    public static String directionArrow(double bearingDegrees) {
        // Java's % keeps the sign, so -45 % 360 is -45, which the next line lifts to 315 and the
        // NW sector.
        double b = bearingDegrees % 360;
        if (b < 0) b += 360;
        // Each sector is centred on its compass point with 22.5° on either side, so 10° and 350°
        // both give N.
        if (b >= 337.5 || b < 22.5) return "\u2191N";   // ↑ N
        if (b < 67.5)  return "\u2197NE";               // ↗ NE
        if (b < 112.5) return "\u2192E";                // → E
        if (b < 157.5) return "\u2198SE";               // ↘ SE
        if (b < 202.5) return "\u2193S";                // ↓ S
        if (b < 247.5) return "\u2199SW";               // ↙ SW
        if (b < 292.5) return "\u2190W";                // ← W
        return "\u2196NW";                              // ↖ NW
    }

    /** Distance in the user's unit (m/km, ft/mi). */
    public static String dist(double meters) { return dist(meters, Region.km()); }

    public static String dist(double meters, boolean metric) {
        // Metric: 850 m gives "850 m", 4321 m gives "4.32 km", 12345 m gives "12.3 km". Imperial
        // switches from feet to miles at 0.1 mile: 100 m gives "328 ft" and 5000 m gives "3.1 mi".
        // Locale.US keeps the decimal point a dot.
        if (metric) return meters < 1000 ? String.format(Locale.US, "%.0f m", meters)
                : meters < 10000 ? String.format(Locale.US, "%.2f km", meters / 1000)
                : String.format(Locale.US, "%.1f km", meters / 1000);
        double ft = meters * 3.28084;
        return meters < 160.9344 ? String.format(Locale.US, "%.0f ft", ft)
                : String.format(Locale.US, "%.1f mi", meters / 1609.344);
    }

    public static String speed(double kmh) { return speed(kmh, Region.km()); }

    public static String speed(double kmh, boolean metric) {
        return metric ? String.format(Locale.US, "%.0f km/h", kmh)
                : String.format(Locale.US, "%.0f mph", kmh * 0.621371);
    }

    public static String alt(double meters) { return alt(meters, Region.km()); }

    public static String alt(double meters, boolean metric) {
        // Rounds to whole units: 100 m shows as "328 ft".
        return metric ? Math.round(meters) + " m" : Math.round(meters * 3.28084) + " ft";
    }

    /** Speed per second: km/s or mi/s. */
    public static String speedPerSecond(double kmPerSec, boolean metric) {
        return metric ? String.format(Locale.US, "%.2f km/s", kmPerSec)
                : String.format(Locale.US, "%.2f mi/s", kmPerSec * 0.621371);
    }

    private static final int[] RADII_MI = { 15, 30, 60, 120 };
    /**
     * Index-aligned with RADII_MI, so each km tier is the rounded counterpart of the mile tier at
     * the same position.
     */
    private static final int[] RADII_KM = { 25, 50, 100, 200 };

    /** The scanner radius tiers converted to km for metric regions: a known
     *  mile tier maps to its rounded km tier, anything else is converted exactly. */
    public static double radiusKm(int tierMi) {
        // Metric with a known tier gives the rounded value (60 gives 100); otherwise the exact
        // conversion is returned (60 gives 96.56, and an unknown tier 45 gives 72.42 even in
        // metric).
        if (Region.km()) {
            for (int i = 0; i < RADII_MI.length; i++) {
                if (RADII_MI[i] == tierMi) return RADII_KM[i];
            }
        }
        return tierMi * 1.609344;
    }

    /** Label for a radius tier in the user's unit, matching {@link #radiusKm}. */
    public static String radiusText(int tierMi) {
        // Uses radiusKm so the label matches the value actually used; imperial shows the tier
        // number as given.
        return Region.km()
                ? String.format(Locale.US, "%.0f km", radiusKm(tierMi))
                : tierMi + " mi";
    }

    /** Format distance in compact human units (uses the user's Region unit preference). */
    public static String formatDistance(double meters) {
        return formatDistance(meters, Region.km());
    }

    public static String formatDistance(double meters, boolean metric) {
        if (metric) {
            // Compact form with no space and one decimal above a kilometre: 47000 m gives
            // "47.0km", 999 m gives "999m".
            if (meters < 1000) return String.format(Locale.US, "%.0fm", meters);
            double km = meters / 1000.0;
            return String.format(Locale.US, "%.1fkm", km);
        }
        double ft = meters * 3.28084;
        // Below 0.1 mile feet are shown, otherwise miles: 200 m gives "0.1mi".
        if (meters < 160.9344) return String.format(Locale.US, "%.0fft", ft);   // < 0.1 mile
        double mi = meters * 0.000621371;                              // m → mi
        return String.format(Locale.US, "%.1fmi", mi);
    }

    /**
     * Format a lat/lon destination as "↑N 47.0km" — direction glyph + the
     * great-circle distance in the user's unit.
     */
    public static String formatDistanceWithArrow(double originLat, double originLon,
                                                 double destLat, double destLon) {
        return formatDistanceWithArrow(originLat, originLon, destLat, destLon, Region.km());
    }

    public static String formatDistanceWithArrow(double originLat, double originLon,
                                                 double destLat, double destLon,
                                                 boolean metric) {
        // Distance and bearing come from the same inputs, so the arrow and number always describe
        // one destination.
        double distM = haversineMeters(originLat, originLon, destLat, destLon);
        double bearing = bearingDegrees(originLat, originLon, destLat, destLon);
        return directionArrow(bearing) + " " + formatDistance(distM, metric);
    }

    /** Whether the given frequency falls in the VHF or UHF band of {@link #band}. */
    public static boolean inRadioRange(long freqHz) {
        // True only inside the two inclusive windows of band().
        return band(freqHz) != BAND_OTHER;
    }

    // ---------------------------------------------------------------- band

    public static final int BAND_VHF   = 0;
    /**
     * Band codes returned by band(); any frequency outside both windows is OTHER.
     */
    public static final int BAND_UHF   = 1;
    public static final int BAND_OTHER = 2;

    /** Coarse band the frequency falls in. */
    public static int band(long freqHz) {
        // Bounds are inclusive: 174_000_000 is VHF while 174_000_001 is OTHER, and 430_900_000 is
        // UHF.
        if (freqHz >= 136_000_000L && freqHz <= 174_000_000L) return BAND_VHF;
        if (freqHz >= 400_000_000L && freqHz <= 480_000_000L) return BAND_UHF;
        return BAND_OTHER;
    }

    /**
     * Rounding absorbs floating-point representation error, so 439.5 becomes exactly 439_500_000.
     */
    public static long mhzToHz(double mhz) { return Math.round(mhz * 1_000_000.0); }

    // ---------------------------------------------------------------- Maidenhead

    /**
     * Decodes a Maidenhead locator (2, 4 or 6 chars, e.g. "JO", "JO22" or "JO22ab")
     * into its cell-centre {lat, lon}. Returns null for a malformed locator.
     */
    public static double[] maidenheadToLatLon(String loc) {
        if (loc == null) return null;
        String s = loc.trim().toUpperCase(Locale.US);
        int len = s.length();
        // Any length other than 2, 4 or 6 after trimming is rejected; lower case is accepted
        // because of the upper-casing.
        if (len != 2 && len != 4 && len != 6) return null;
        // Per-pair char class: A–R, then digits, then A–X.
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            boolean ok;
            // Pair classes: characters 0–1 are fields A–R, 2–3 are square digits, 4–5 are
            // subsquares A–X.
            if (i < 2)      ok = (c >= 'A' && c <= 'R');
            else if (i < 4) ok = (c >= '0' && c <= '9');
            else            ok = (c >= 'A' && c <= 'X');
            if (!ok) return null;
        }
        // Field (20° lon × 10° lat each).
        double lon = (s.charAt(0) - 'A') * 20.0 - 180.0;
        // Worked example "JO22ab": J gives lon 0 and O gives lat 50; square 2,2 adds 4° lon and 2°
        // lat; subsquare a,b adds 0 lon and 1/24° lat; the centre step then yields lat 52.0625,
        // lon 4.0417.
        double lat = (s.charAt(1) - 'A') * 10.0 - 90.0;
        double lonW = 20.0, latH = 10.0;   // current cell size
        if (len >= 4) {
            lon += (s.charAt(2) - '0') * 2.0;
            lat += (s.charAt(3) - '0') * 1.0;
            lonW = 2.0; latH = 1.0;
        }
        if (len >= 6) {
            lon += (s.charAt(4) - 'A') * (2.0 / 24.0);
            lat += (s.charAt(5) - 'A') * (1.0 / 24.0);
            // The cell size is the last one applied, so a 2-character locator returns the middle
            // of its whole 20° by 10° field.
            lonW = (2.0 / 24.0); latH = (1.0 / 24.0);
        }
        // Cell centre.
        return new double[] { lat + latH / 2.0, lon + lonW / 2.0 };
    }

    /**
     * Encodes a lat/lon as a 6-character Maidenhead locator.
     */
    public static String latLonToMaidenhead(double lat, double lon) {
        // Both values are shifted to be non-negative and clamped, so lon 180 gives lonN 359.999999
        // and stays in field R, and lat -95 is clamped to 0; this also keeps every % below
        // non-negative.
        double lonN = lon + 180.0;     // 0..360
        double latN = lat + 90.0;      // 0..180
        if (lonN < 0)            lonN = 0;
        if (lonN >= 360)         lonN = 359.999999;
        if (latN < 0)            latN = 0;
        if (latN >= 180)         latN = 179.999999;
        StringBuilder sb = new StringBuilder(6);
        // Field.
        sb.append((char) (('A') + (int) (lonN / 20.0)));
        sb.append((char) (('A') + (int) (latN / 10.0)));
        // Square.
        sb.append((char) (('0') + (int) ((lonN % 20.0) / 2.0)));
        sb.append((char) (('0') + (int) ((latN % 10.0) / 1.0)));
        // Subsquare (24 lon × 24 lat).
        sb.append((char) (('A') + (int) ((lonN % 2.0) / (2.0 / 24.0))));
        sb.append((char) (('A') + (int) ((latN % 1.0) / (1.0 / 24.0))));
        // Example: lat 52.0625, lon 4.0417 encodes as "JO22ab", the inverse of the decoding
        // example above.
        return sb.toString();
    }

    /**
     * Finds a Maidenhead locator (4- or 6-char grid square) anywhere in free
     * text, or null if none. Matched case-insensitively against the same grammar
     * {@link #maidenheadToLatLon(String)} accepts.
     */
    public static String findLocator(String text) {
        if (text == null) return null;
        // Splits on every run of non-alphanumerics and returns the first 4- or 6-character token
        // that decodes, upper-cased; for example "Leeds IO93fs" gives "IO93FS". Bare 2-character
        // fields are never returned.
        for (String tok : text.split("[^A-Za-z0-9]+")) {
            String t = tok.trim();
            if ((t.length() == 4 || t.length() == 6) && maidenheadToLatLon(t) != null) {
                return t.toUpperCase(Locale.US);
            }
        }
        return null;
    }
}
