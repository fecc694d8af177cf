/*
 * Exposes CTCSS frequencies and DCS codes by index, with display labels and a reverse lookup for
 * DCS. The CTCSS values are copied once from ToneConverter when the class loads, while DCS codes
 * are read from it on every call.
 */
package com.zalbemex.radio.dsp;

import java.util.Locale;

/** CTCSS and DCS tone tables, backed by {@link ToneConverter}. */
public final class ToneTable {
    public static final double[] CTCSS = new double[ToneConverter.ctcssCount()];
    public static final int DCS_COUNT = ToneConverter.dcsCount();

    static {
        for (int i = 0; i < CTCSS.length; i++) CTCSS[i] = ToneConverter.ctcssHz(i);
    }

    /** CTCSS frequency in Hz by 0-based index, or -1 if out of range. */
    public static double ctcssHz(int index) {
        // An out-of-range index gives -1, which the hz > 0 test in ctcssLabel turns into "—".
        return (index < 0 || index >= CTCSS.length) ? -1 : CTCSS[index];
    }

    /** CTCSS as a display label, e.g. "100.0 Hz". "—" if index out of range. */
    public static String ctcssLabel(int index) {
        double hz = ctcssHz(index);
        return hz > 0 ? String.format(Locale.US, "%.1f Hz", hz) : "—";
    }

    /** DCS code (e.g. "023") at a given 0-based index, or null if none. */
    public static String dcsCode(int index) {
        return ToneConverter.dcsAt(index);
    }

    /** Index whose code matches, or -1. Accepts "023" or "D023N". */
    public static int dcsIndex(String dcs) {
        if (dcs == null) {
            return -1;
        }
        String code = dcs.trim().toUpperCase(Locale.US).replaceAll("^D", "").replaceAll("[NIR]$", "");
        try {
            // Codes are compared as octal values, so "23" finds the same index as "023"; the
            // digits 8 or 9, or a null code from dcsCode, throw here and give -1.
            int oct = Integer.parseInt(code, 8);
            for (int i = 0; i < DCS_COUNT; i++) {
                if (Integer.parseInt(dcsCode(i), 8) == oct) {
                    return i;
                }
            }
        } catch (RuntimeException ignored) {
            // not a valid octal DCS code
        }
        return -1;
    }

    /** Returns a human-readable tone designation: "67.0 Hz" / "D023N" / "D023I". */
    public static String toneLabel(int type, int index) {
        if (type == 1) {
            return ctcssLabel(index);
        }
        // Type 2 is labelled N and type 3 is labelled I; any other type, or a missing code, gives
        // "—".
        if (type == 2 || type == 3) {
            String code = dcsCode(index);
            if (code != null) {
                return "D" + code + (type == 3 ? "I" : "N");
            }
        }
        return "—";
    }
}
