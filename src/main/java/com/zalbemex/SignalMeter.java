/*
 * Converts an RSSI in dBm to an S-unit label and a lit-segment count for a bar display; NONE gives
 * "--" and no segments.
 */
package com.zalbemex;

/** The S-meter: S-units up to S9 (-93 dBm), then "S9+" with the dB above it */
public final class SignalMeter {

    /** Marks a missing reading */
    public static final int NONE = -999;
    /** Total number of meter segments */
    public static final int SEGMENTS = 24;
    private static final float LOW = -141f;   // dBm at which no segment is lit

    private SignalMeter() {}

    /**
     * S-unit label for a reading in dBm
     * <ul>
     *   <li>up to -93: integer S-units S0..S9, 6 dB each
     *   <li>above -93: "S9+" and the dB above -93
     * </ul>
     */
    public static String sUnits(int rssi) {
        if (rssi == NONE) return "--";
        if (rssi <= -93) {
            // -93 gives 54/6 = 9, so S9; -121 gives 26/6 = 4.33, so S4; the clamp holds very weak
            // readings at S0.
            int s = Math.max(0, Math.min(9, Math.round((rssi + 147) / 6f)));
            return "S" + s;
        }
        // -80 gives S9+13.
        return "S9+" + (rssi + 93);
    }

    /** Number of meter segments lit for a reading */
    public static int segments(int rssi) {
        if (rssi == NONE) return 0;
        // -93 gives 48/3 = 16 and -141 gives 0; -53 gives 16 + 40/5 = 24, the full bar, and
        // stronger readings are capped there.
        float lit = rssi <= -93 ? (rssi - LOW) / 3f                 // 3 dB per segment, S9=16
                : 16f + (rssi - -93) / 5f;                           // 5 dB per segment above S9
        return Math.max(0, Math.min(SEGMENTS, Math.round(lit)));
    }
}
