/*
 * Holds the standard CTCSS and DCS tables and converts tones between their stored form and the
 * text of the CSV files. A channel stores a tone as a type (0 none, 1 CTCSS, 2 DCS normal, 3 DCS
 * inverted) and a sub-code, which is an index into one of the two tables below. That index is kept
 * in the database, in backups and in shared codes, so both tables keep the standard order and are
 * never reordered or extended in the middle.
 */
package com.zalbemex.radio.dsp;

import java.util.Locale;

/** CTCSS and DCS tables, and the CSV tone text ("Disabled", "88.5", "D023N", "D023I"). */
public final class ToneConverter {

    /** The 50 standard CTCSS tones in Hz, ascending. */
    private static final double[] CTCSS = {
            67.0, 69.3, 71.9, 74.4, 77.0, 79.7, 82.5, 85.4, 88.5, 91.5,
            94.8, 97.4, 100.0, 103.5, 107.2, 110.9, 114.8, 118.8, 123.0, 127.3,
            131.8, 136.5, 141.3, 146.2, 151.4, 156.7, 159.8, 162.2, 165.5, 167.9,
            171.3, 173.8, 177.3, 179.9, 183.5, 186.2, 189.9, 192.8, 196.6, 199.5,
            203.5, 206.5, 210.7, 218.1, 225.7, 229.1, 233.6, 241.8, 250.3, 254.1};

    /** The 104 standard DCS codes (octal), ascending. */
    private static final String[] DCS = {
            "023", "025", "026", "031", "032", "036", "043", "047", "051", "053",
            "054", "065", "071", "072", "073", "074", "114", "115", "116", "122",
            "125", "131", "132", "134", "143", "145", "152", "155", "156", "162",
            "165", "172", "174", "205", "212", "223", "225", "226", "243", "244",
            "245", "246", "251", "252", "255", "261", "263", "265", "266", "271",
            "274", "306", "311", "315", "325", "331", "332", "343", "346", "351",
            "356", "364", "365", "371", "411", "412", "413", "423", "431", "432",
            "445", "446", "452", "454", "455", "462", "464", "465", "466", "503",
            "506", "516", "523", "526", "532", "546", "565", "606", "612", "624",
            "627", "631", "632", "654", "662", "664", "703", "712", "723", "731",
            "732", "734", "743", "754"};

    private ToneConverter() {}

    public static int ctcssCount() { return CTCSS.length; }

    /** CTCSS frequency by index; throws for an index outside the table. */
    public static double ctcssHz(int index) { return CTCSS[index]; }

    /** CTCSS frequency as text with one decimal, e.g. "88.5". */
    public static String ctcssLabelAt(int index) {
        return String.format(Locale.US, "%.1f", CTCSS[index]);
    }

    public static int dcsCount() { return DCS.length; }

    /** DCS code by index ("023"), or null outside the table. */
    public static String dcsAt(int index) {
        return index >= 0 && index < DCS.length ? DCS[index] : null;
    }

    /** The CSV text of a tone: "Disabled", "88.5", "D023N" or "D023I". */
    public static String toCSVFormat(int type, int sub) {
        if (type == 1 && sub >= 0 && sub < CTCSS.length) return ctcssLabelAt(sub);
        if ((type == 2 || type == 3) && dcsAt(sub) != null) return "D" + DCS[sub] + (type == 3 ? "I" : "N");
        return "Disabled";
    }

    /** Tone type of a CSV cell: 0 for none ("", "Disabled", "None", "Off"), 1 CTCSS, 2 DCS, 3 inverted DCS. */
    public static int parseType(String s) {
        String t = s == null ? "" : s.trim().toUpperCase(Locale.US);
        if (t.isEmpty() || t.equals("DISABLED") || t.equals("NONE") || t.equals("OFF")) return 0;
        if (t.startsWith("D")) {
            dcsIndex(t);
            return t.endsWith("I") || t.endsWith("R") ? 3 : 2;
        }
        ctcssIndex(t);
        return 1;
    }

    /** Table index of a CSV cell's tone; 0 for no tone. Throws for a tone the tables don't hold. */
    public static int parseSubCode(String s) {
        int type = parseType(s);
        String t = s.trim().toUpperCase(Locale.US);
        return type == 0 ? 0 : type == 1 ? ctcssIndex(t) : dcsIndex(t);
    }

    private static int ctcssIndex(String t) {
        double hz = Double.parseDouble(t.replace("HZ", "").trim());
        for (int i = 0; i < CTCSS.length; i++) if (Math.abs(CTCSS[i] - hz) < 0.05) return i;
        throw new IllegalArgumentException("not a CTCSS tone: " + t);
    }

    private static int dcsIndex(String t) {
        String code = t.substring(1).replaceAll("[NIR]$", "");
        for (int i = 0; i < DCS.length; i++)
            if (code.length() == 3 && DCS[i].equals(code)) return i;
        throw new IllegalArgumentException("not a DCS code: " + t);
    }
}
