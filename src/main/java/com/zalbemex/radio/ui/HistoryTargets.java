/*
 * Pulls targets out of the text of history rows: a recording file name, whether the row reports an
 * SSTV picture, and a station callsign. Each check looks at the row's kind first. Parsing uses
 * regular expressions keyed on the row's leading emoji and separators. SSTV pictures are not named
 * in the text, so sstvPictureFile lists a fixed Downloads folder and pictureNear picks the image
 * whose modified time lies closest to the row's time.
 */
package com.zalbemex.radio.ui;

import android.os.Environment;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** What a history row refers to, read off its text: a recording file,
 * an SSTV picture, or a station's callsign. */
public final class HistoryTargets {
    private HistoryTargets() {}

    /** A callsign with an optional -SSID or /suffix. */
    private static final String CALL = "([A-Za-z0-9]{2,9}(?:[-/][A-Za-z0-9]{1,3})?)";
    private static final Pattern APRS = Pattern.compile("^📡 " + CALL + "[:>]");
    private static final Pattern APRS_IS = Pattern.compile("^🌐 " + CALL + ": ");
    private static final Pattern M17_CALL = Pattern.compile("^📻 M17: " + CALL + " → ");
    private static final Pattern M17_TEXT = Pattern.compile("^✉ " + CALL + " → ");
    /** A recording's file name: YYYYMMDD_HHMMSS[_LABEL].wav. */
    private static final Pattern WAV = Pattern.compile("(\\d{8}_\\d{6}(?:_[A-Za-z0-9-]{1,24})?\\.wav)");

    /** The recording file a packet names, or null. */
    public static String recordingName(String kind, String text) {
        // Only rec and pkt rows are searched; other kinds and null text give null.
        if (text != null && ("rec".equals(kind) || "pkt".equals(kind))) {
            Matcher w = WAV.matcher(text);
            if (w.find()) return w.group(1);
        }
        return null;
    }

    /** Whether the row reports a received SSTV picture; its file is
     * found by time, see sstvPictureFile. */
    public static boolean sstvPicture(String kind, String text) {
        return "pkt".equals(kind) && text != null
                && text.startsWith("📺 SSTV picture received");
    }

    /** The station a packet or M17 row names, upper-cased, or null.
     * Sent M17 text rows name nothing. */
    public static String callsign(String kind, String text, String line) {
        if (text == null || !("pkt".equals(kind) || "m17".equals(kind))) return null;
        if ("service_m17_text_sent".equals(line)) return null;
        // The patterns are tried in this order and the first match decides; a row whose start fits
        // none names no station.
        for (Pattern p : new Pattern[]{APRS, APRS_IS, M17_CALL, M17_TEXT}) {
            Matcher m = p.matcher(text);
            if (m.find()) {
                // "FT8" matches the callsign shape but is a mode, not a station.
                String s = m.group(1).toUpperCase(Locale.US);
                return s.equals("FT8") ? null : s;
            }
        }
        return null;
    }

    /** Index of the date closest to the row's time, counting only dates
     * from 20 s before to 60 s after it; -1 when none fits. */
    public static int pictureNear(long rowAt, long[] dates) {
        int best = -1; long gap = Long.MAX_VALUE;
        for (int i = 0; i < dates.length; i++) {
            // g is positive when the file is newer than the row. Example: rowAt 100,000 with dates
            // 75,000, 110,000 and 95,000 gives gaps -25,000 (outside), 10,000 and -5,000, so index
            // 2 wins; on equal gaps the earlier index stays, since the test is strict.
            long g = dates[i] - rowAt;
            if (g < -20_000 || g > 60_000) continue;
            if (Math.abs(g) < gap) { gap = Math.abs(g); best = i; }
        }
        return best;
    }

    /** The SSTV picture in Downloads/DMR/SSTV written nearest the row's
     * time, or null when none is close enough. */
    public static File sstvPictureFile(long rowAt) {
        File dir = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "DMR/SSTV");
        // Matched on the lower-cased name so .PNG and .JPG count too.
        File[] files = dir.listFiles((d, n) -> {
            String l = n.toLowerCase(Locale.US);
            return l.endsWith(".png") || l.endsWith(".jpg");
        });
        // listFiles returns null when the folder is missing or unreadable; that and an empty
        // folder both give null.
        if (files == null || files.length == 0) return null;
        long[] dates = new long[files.length];
        for (int i = 0; i < files.length; i++) dates[i] = files[i].lastModified();
        int i = pictureNear(rowAt, dates);
        return i < 0 ? null : files[i];
    }
}
