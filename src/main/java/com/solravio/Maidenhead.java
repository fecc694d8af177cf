package com.solravio;

/**
 * Maidenhead grid locators: the squares hams use to say roughly where they are
 * without giving a street address. A locator is a field (two letters), a square
 * (two digits), and optionally a subsquare (two letters) and an extended square
 * (two digits).
 *
 * Pure maths, no Android.
 */
public final class Maidenhead {
    private Maidenhead() {}

    /**
     * The locator for a point to the given precision: 4 characters (field+square),
     * 6 (adds the subsquare), or 8 (adds the extended square). Even numbers only; an
     * odd number is rounded down.
     */
    public static String grid(double latitude, double longitude, int chars) {
        double lon = longitude + 180.0;
        double lat = latitude + 90.0;
        // Clamp the poles and the antimeridian so they do not index off the end.
        if (lon >= 360.0) lon -= 1e-9;
        if (lat >= 180.0) lat -= 1e-9;
        if (lon < 0) lon = 0;
        if (lat < 0) lat = 0;

        StringBuilder g = new StringBuilder();
        // Field: 20° of longitude by 10° of latitude, letters A..R.
        g.append((char) ('A' + (int) (lon / 20.0)))
         .append((char) ('A' + (int) (lat / 10.0)));
        double lon2 = lon % 20.0;
        double lat2 = lat % 10.0;
        // Square: 2° by 1°, digits.
        g.append((char) ('0' + (int) (lon2 / 2.0)))
         .append((char) ('0' + (int) (lat2 / 1.0)));
        if (chars >= 6) {
            double lon3 = lon2 % 2.0;
            double lat3 = lat2 % 1.0;
            // Subsquare: 5' by 2.5', letters a..x.
            g.append((char) ('a' + (int) (lon3 * 12.0)))
             .append((char) ('a' + (int) (lat3 * 24.0)));
        }
        if (chars >= 8) {
            double lon4 = (lon2 % 2.0) % (5.0 / 60.0);   // remainder within the subsquare
            double lat4 = (lat2 % 1.0) % (2.5 / 60.0);
            g.append((char) ('0' + (int) (lon4 * 120.0)))
             .append((char) ('0' + (int) (lat4 * 240.0)));
        }
        return g.toString();
    }

    /**
     * The centre position of a locator, as {latitude, longitude}, or null if the
     * string is not a locator. Accepts case-insensitively and with or without the
     * subsquare, since operators write them variously.
     */
    public static double[] centre(String grid) {
        if (grid == null) return null;
        String g = grid.trim();
        if (g.length() < 4) return null;
        // Field must be uppercase, the rest follow case rules.
        g = g.substring(0, 2).toUpperCase(java.util.Locale.US) + g.substring(2, 4)
                + (g.length() >= 6 ? g.substring(4, 6).toLowerCase(java.util.Locale.US) : "");
        char f1 = g.charAt(0), f2 = g.charAt(1), s1 = g.charAt(2), s2 = g.charAt(3);
        if (f1 < 'A' || f1 > 'R' || f2 < 'A' || f2 > 'R'
                || s1 < '0' || s1 > '9' || s2 < '0' || s2 > '9') return null;
        double lon = (f1 - 'A') * 20 + (s1 - '0') * 2 - 180.0;
        double lat = (f2 - 'A') * 10 + (s2 - '0') - 90.0;
        if (g.length() >= 6) {
            char a = g.charAt(4), b = g.charAt(5);
            if (a < 'a' || a > 'x' || b < 'a' || b > 'x') return null;
            lon += (a - 'a') * (5.0 / 60.0) + (5.0 / 120.0);
            lat += (b - 'a') * (2.5 / 60.0) + (2.5 / 120.0);
        } else {
            lon += 1.0;   // centre of the 2°x1° square
            lat += 0.5;
        }
        return new double[]{ lat, lon };
    }

    /** Great-circle distance in kilometres between two positions. */
    public static double km(double lat1, double lon1, double lat2, double lon2) {
        double R = 6371.0;
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return R * 2 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Initial bearing in degrees from point 1 to point 2, 0 = north, 90 = east. */
    public static double bearing(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dl = Math.toRadians(lon2 - lon1);
        double y = Math.sin(dl) * Math.cos(p2);
        double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0;
    }

    /** Eight-point compass direction for a bearing. */
    public static String compass(double bearingDeg) {
        String[] d = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        int i = (int) Math.round(((bearingDeg % 360) + 360) % 360 / 45.0) % 8;
        return d[i];
    }
}
