/*
 * Builds APRS information-field strings and helper values for beaconing: objects, test beacons,
 * telemetry with its parameter lines, weather, third-party wrapping and a SmartBeacon scheduler.
 * Position text always comes from Ax25.positionInfo; objectInfo reshapes it and weatherInfo feeds
 * it a weather comment. SmartBeacon is the only stateful part: due() records the last beacon time
 * and heading whenever it fires, so it must see fixes in time order.
 */
package com.zalbemex.radio.pkt;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * APRS trimmings around {@link Ax25}: objects, test beacons, telemetry, weather,
 * third-party wrapping, SmartBeacon. Pure functions and a tiny state machine, no I/O.
 */
public final class AprsExtras {

    private AprsExtras() {}

    // ---- objects ------------------------------------------------------------------------

    /**
     * Object report: ';' + 9-char space-padded name + '*' live/'_' killed + DDHHMMz timestamp
     * + the position data from {@link Ax25#positionInfo}.
     */
    public static String objectInfo(String name, boolean live, double lat, double lon,
                                    char symbolTable, char symbol, String comment, long epochMs) {
        String n = name == null ? "" : name.trim();
        // Longer names are cut to 9 characters and shorter ones padded, so ';' plus the name fill
        // exactly 10 characters before the live/killed marker.
        if (n.length() > 9) n = n.substring(0, 9);
        StringBuilder sb = new StringBuilder(";").append(n);
        while (sb.length() < 10) sb.append(' ');
        // The timestamp is in UTC as day, hour and minute, e.g. day 5 at 14:07 gives "051407z".
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(epochMs);
        sb.append(live ? '*' : '_').append(String.format(Locale.US, "%02d%02d%02dz",
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
        String position = Ax25.positionInfo(lat, lon, symbolTable, symbol,
                comment == null ? "" : comment);
        // The ';' header already gives the data type, so the position's rest follows the timestamp
        // directly.
        return sb.append(position.substring(1)).toString();   // drop the leading data-type character
    }

    // ---- self beacons -------------------------------------------------------------------

    /** The fixed near-null-island spot for TEST beacons. */
    public static final double TEST_LAT = 0.01, TEST_LON = 0.01;
    public static final String TEST_COMMENT = "SignalDeck TEST beacon, not a real position";

    /** '>' status without a position, so TEST beacons never need live GPS. */
    public static final String TEST_STATUS = ">SignalDeck TEST beacon, no position";

    /**
     * TEST beacon info field: a position report at the fixed test spot with the
     * {@link #TEST_COMMENT} marker, or the positionless {@link #TEST_STATUS}.
     */
    public static String testBeaconInfo(boolean live, char table, char symbol) {
        return live
                ? Ax25.positionInfo(TEST_LAT, TEST_LON, table, symbol, TEST_COMMENT)
                : TEST_STATUS;
    }

    // ---- telemetry ----------------------------------------------------------------------

    /** Uncompressed telemetry info field: "T#sss,a,a,a,a,a,bbbbbbbb" with EQNS/PARM/UNIT specs. */
    public static String telemetryInfo(int seq, int[] analog) {
        // The sequence wraps into 0–999 even when negative: -1 → ((-1 % 1000) + 1000) % 1000 =
        // 999; 1234 → 234.
        StringBuilder sb = new StringBuilder(String.format(Locale.US, "T#%03d",
                ((seq % 1000) + 1000) % 1000));
        for (int i = 0; i < 5; i++) {
            // Missing channels become 0, values are clamped to 0–255 (300 → 255, -5 → 000), and
            // entries past five are ignored.
            int v = i < analog.length ? analog[i] : 0;
            sb.append(',').append(String.format(Locale.US, "%03d", Math.max(0, Math.min(255, v))));
        }
        return sb.append(",00000000").toString();   // all 8 digital bits off
    }

    /** The five analog channels in EQNS order; -999 = absent signal value. */
    public static final String EQNS = "EQNS.0,1,0,0,0.01,3,0,1,-40,0,1,900,0,1,-140";

    /**
     * Names follow the five EQNS triples (a,b,c for a·x²+b·x+c) in order; e.g. raw 150 on the
     * second channel gives 0.01·150 + 3 = 4.50 V.
     */
    public static final String PARM = "PARM.Battery,Volts,Temp,Pressure,Signal";

    public static final String UNIT = "UNIT.%,V,C,hPa,dBm";

    public static int[] telemetryValues(int seq, double v, double t, double p, int snrDb) {
        // Raw values that EQNS undoes: 4.12 V → 112, 25 °C → 65, 1013 hPa → 113, -90 dBm → 50. p ≤
        // 0 and a signal of -999 give 0; nothing is clamped here, but telemetryInfo clamps to
        // 0–255.
        return new int[]{
                seq,
                (int) Math.round((v - 3.0) * 100),             // 3.00-5.55 V -> 0-255
                (int) Math.round(t + 40),                      // -40..214 C
                p > 0 ? (int) Math.round(p - 900) : 0,         // 900-1155 hPa -> 0-255
                snrDb != -999 ? snrDb + 140 : 0                // -140..115 dBm
        };
    }

    // ---- weather ------------------------------------------------------------------------

    /**
     * Position report with the weather-station symbol: blank wind/gust/temperature fields,
     * barometric pressure in tenths of hPa, then the optional comment.
     */
    public static String weatherInfo(double lat, double lon, double hPa, String rmcTime) {
        // Pressure goes in tenths, clamped to 0–99999: 1013.25 hPa → round(10132.5) = 10133 →
        // "b10133".
        String weather = ".../...g...t..."   // wind dir/speed, gust, temp blank
                + String.format(Locale.US, "b%05d", Math.max(0L, Math.min(99999L, Math.round(hPa * 10))));
        // Uses the '/' table with the '_' symbol; rmcTime, if given, follows the weather block in
        // the comment text.
        return Ax25.positionInfo(lat, lon, '/', '_',
                weather + (rmcTime == null || rmcTime.isEmpty() ? "" : rmcTime));
    }

    /** Sea-level pressure from station pressure and altitude (standard-atmosphere formula). */
    public static double seaLevel(double hPa, double altM) {
        // Inverts p = p0·(1 − h/44330)^5.255; e.g. 900 hPa at 1000 m: the factor is about 0.887,
        // giving about 1015 hPa.
        return hPa / Math.pow(1 - altM / 44330.0, 5.255);
    }

    // ---- third-party --------------------------------------------------------------------

    /**
     * Third-party packet for gating: "}SRC>DEST,TCPIP,IGATE*:info". The original path is
     * dropped; only the first destination field is kept.
     */
    public static String thirdParty(String tnc2, String igateCall) {
        if (tnc2 == null) return null;
        int gt = tnc2.indexOf('>');
        // The ':' search starts at '>' so it skips the source; gt ≤ 0 rejects both a missing '>'
        // and an empty source.
        int colon = tnc2.indexOf(':', gt);
        if (gt <= 0 || colon < 0) return null;
        String src = tnc2.substring(0, gt);
        // Destination ends at the first comma: "SRC>DST,WIDE1-1:data" with igate X becomes
        // "}SRC>DST,TCPIP,X*:data".
        String dest = tnc2.substring(gt + 1, colon).split(",")[0];
        // substring(colon) keeps the ':' and the info unchanged.
        return "}" + src + ">" + dest + ",TCPIP," + igateCall + "*" + tnc2.substring(colon);
    }

    // ---- SmartBeacon --------------------------------------------------------------------

    public static final class SmartBeacon {
        /**
         * Public tuning fields are read on every call, so changes take effect at the next due().
         */
        public int slowMph = 5, fastMph = 60;
        public int slowRateS = 1800, fastRateS = 180;
        public int turnMinDeg = 28, turnSlope = 26, minTurnS = 30;

        private long lastMs;
        /**
         * NaN until a heading is recorded, which turns off the turn check.
         */
        private double lastHeading = Double.NaN;

        public long lastBeaconMs() { return lastMs; }

        /** The taper: rate interpolates between slow and fast along the mph ladder. */
        public int rate(double mph) {
            // With the defaults, 30 mph → 180·60/30 = 360 s, and 5 mph → 2160 capped to 1800;
            // below 5 mph the rate is always 1800 and at 60 mph or more it is 180.
            if (mph < slowMph) return slowRateS;
            if (mph >= fastMph) return fastRateS;
            return (int) Math.min(slowRateS,
                    Math.round(fastRateS * (double) fastMph / mph));
        }

        /** Should a position beacon fire now? Timer-expiry or threshold-turn; marks the beacon time when true. */
        public boolean due(long nowMs, double mph, double headingDeg) {
            // lastMs of 0 means no beacon yet, so the first call always fires.
            if (lastMs == 0) { mark(nowMs, headingDeg); return true; }
            // Elapsed time is truncated to whole seconds.
            long dt = (nowMs - lastMs) / 1000;
            if (dt >= rate(mph)) { mark(nowMs, headingDeg); return true; }
            if (mph >= slowMph && !Double.isNaN(headingDeg) && !Double.isNaN(lastHeading)
                    && dt >= minTurnS) {
                // Smallest angle between headings, 0–180: 350° to 10° gives ((-340 % 360) + 540) %
                // 360 − 180 = 20.
                double d = Math.abs(((headingDeg - lastHeading) % 360 + 540) % 360 - 180);
                // The threshold shrinks with speed: 28 + 26/26 = 29° at 26 mph and 28 + 26/5 =
                // 33.2° at 5 mph.
                if (d > turnMinDeg + turnSlope / mph) { mark(nowMs, headingDeg); return true; }
            }
            return false;
        }

        private void mark(long nowMs, double heading) {
            // Timer and turn beacons both record the heading, so the next turn is measured from
            // the last beacon; a NaN heading turns the turn check off again.
            lastMs = nowMs;
            lastHeading = heading;
        }
    }
}
