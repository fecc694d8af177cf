/*
 * Writes everything the coverage log holds to files under one public folder, as comma-separated
 * rows for spreadsheets, a KML map for globe viewers and a GPX file for GPS tools. export() reads
 * repeaters, receive rows, transmit rows and grid cells from the CoverageStore it is given, and
 * exportRange() reads one range session's points. Both build their output by plain string
 * concatenation through the small helpers at the bottom, which fix the number format and escape
 * text. Each export returns its folder for the caller to show or share.
 */
package com.zalbemex.radio.coverage;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Writes the collected observations out as files: .csv for the raw rows, .kml for a map
 * and .gpx for a range test.
 */
public final class CoverageExport {

    /**
     * Only static methods, so the class is never instantiated.
     */
    private CoverageExport() {
    }

    /** /Download/DMR/Coverage. */
    public static File root() {
        // Both exports create their own timestamped folder under this one directory in the public
        // Downloads area.
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "DMR/Coverage");
    }

    /**
     * Dumps the whole log into one dated folder and returns it: two CSV files with the raw
     * receive and transmit rows, and a KML map per repeater.
     */
    public static File export(CoverageStore store) throws Exception {
        // The folder is named by the moment of export in the phone's local time, to the second.
        File dir = new File(root(), new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US)
                .format(new Date()));
        // mkdirs() also returns false when the folder already exists, so the isDirectory() check
        // lets that case through and only a real failure throws.
        if (!dir.mkdirs() && !dir.isDirectory()) throw new Exception("cannot create " + dir);
        // All timestamps inside the files are UTC with a literal Z suffix, so rows from phones in
        // different zones compare directly.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));

        // what we have heard, a csv
        List<CoverageStore.Repeater> repeaters = store.repeaters();
        // Rows carry only a repeater key, so a key-to-name map is built once; a key with no
        // repeater entry gives null, which csv() writes as an empty cell.
        Map<String, String> names = new HashMap<>();
        for (CoverageStore.Repeater r : repeaters) names.put(r.key, r.name);
        try (Writer w = writer(new File(dir, "coverage_rx.csv"))) {
            w.write("time_utc,repeater,repeater_key,lat,lon,accuracy_m,dbm,s_units\n");
            // Passes null rather than a repeater key, unlike the per-repeater calls in the map
            // section.
            for (CoverageStore.Rx r : store.rx(null)) {
                // Accuracy is rounded to whole metres, and the S-unit column is derived from the
                // same dBm value.
                w.write(iso.format(new Date(r.ts)) + "," + csv(names.get(r.key)) + "," + csv(r.key) + ","
                        + fmt(r.lat) + "," + fmt(r.lon) + "," + Math.round(r.acc) + "," + r.dbm + ","
                        + CoverageMath.sUnits(r.dbm) + "\n");
            }
        }
        // what we have said, a csv
        try (Writer w = writer(new File(dir, "coverage_tx.csv"))) {
            w.write("time_utc,repeater,repeater_key,lat,lon,accuracy_m,power,tx_ms,result,"
                    + "reply_dbm,floor_dbm\n");
            for (CoverageStore.Tx t : store.tx(null)) {
                // Power 1 is written as high and anything else as low; result 1 is keyed, 0 is
                // no_reply and any other value is unknown; -999 in the reply or floor column
                // becomes an empty cell.
                w.write(iso.format(new Date(t.ts)) + "," + csv(names.get(t.key)) + "," + csv(t.key) + ","
                        + fmt(t.lat) + "," + fmt(t.lon) + "," + Math.round(t.acc) + ","
                        + (t.power == 1 ? "high" : "low") + "," + t.txMs + "," +
                        (t.result == CoverageMath.KEYED ? "keyed"
                                : t.result == CoverageMath.NO_REPLY ? "no_reply" : "unknown") + ","
                        + (t.replyDbm == -999 ? "" : String.valueOf(t.replyDbm)) + ","
                        + (t.floorDbm == -999 ? "" : String.valueOf(t.floorDbm)) + "\n");
            }
        }
        // the map
        try (Writer w = writer(new File(dir, "coverage.kml"))) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">"
                    + "<Document><name>Radio coverage</name>\n");
            // colours are aabbggrr: green for keyed, red for no reply
            w.write("<Style id=\"keyed\"><IconStyle><color>ff7aea2b</color><scale>0.7</scale></IconStyle></Style>\n");
            // The key-up placemarks below refer to these two shared styles through styleUrl #keyed
            // and #noreply.
            w.write("<Style id=\"noreply\"><IconStyle><color>ff6854ff</color><scale>0.7</scale></IconStyle></Style>\n");
            for (CoverageStore.Repeater r : repeaters) {
                // The receive frequency is shown in MHz to four decimals, so rxHz 439512500 gives
                // "439.5125 MHz".
                w.write("<Folder><name>" + xml(r.name) + String.format(Locale.US, " %.4f MHz", r.rxHz / 1e6)
                        + "</name>\n");
                // KML orders coordinates as longitude then latitude, the reverse of the CSV
                // columns.
                w.write("<Placemark><name>" + xml(r.name) + "</name><Point><coordinates>"
                        + fmt(r.lon) + "," + fmt(r.lat) + "</coordinates></Point></Placemark>\n");
                w.write("<Folder><name>Heard (repeater to phone)</name>\n");
                for (CoverageStore.Cell c : store.rxCells(r.key)) {
                    int v = CoverageMath.signalColor(c.value);
                    // RGB to KML's aabbggrr, at partial opacity
                    String col = String.format("99%02x%02x%02x", v & 0xff, (v >> 8) & 0xff, (v >> 16) & 0xff);
                    // The ring lists the corners w-s, e-s, e-n, w-n and then repeats w-s to close.
                    // The line width of 0 leaves only the filled square.
                    w.write("<Placemark><name>" + c.value + " dBm (" + CoverageMath.sUnits(c.value) + "), "
                            + c.count + " readings</name><Style><LineStyle><width>0</width></LineStyle>"
                            + "<PolyStyle><color>" + col + "</color></PolyStyle></Style><Polygon>"
                            + "<outerBoundaryIs><LinearRing><coordinates>"
                            + fmt(c.w) + "," + fmt(c.s) + " " + fmt(c.e) + "," + fmt(c.s)
                            + " " + fmt(c.e) + "," + fmt(c.n) + " " + fmt(c.w) + "," + fmt(c.n)
                            + " " + fmt(c.w) + "," + fmt(c.s)
                            + "</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>\n");
                }
                // Closes the heard folder and opens the key-ups folder inside the same repeater
                // folder.
                w.write("</Folder><Folder><name>Key-ups (phone to repeater)</name>\n");
                for (CoverageStore.Tx t : store.tx(r.key)) {
                    if (t.result == CoverageMath.UNKNOWN) continue; // nothing to show until judged
                    boolean k = t.result == CoverageMath.KEYED;
                    w.write("<Placemark><name>" + (k ? "Keyed" : "No reply") + "</name><description>"
                            + iso.format(new Date(t.ts)) + (t.power == 1 ? ", high power" : ", low power")
                            + "</description><styleUrl>#" + (k ? "keyed" : "noreply")
                            + "</styleUrl><Point><coordinates>" + fmt(t.lon) + "," + fmt(t.lat)
                            + "</coordinates></Point></Placemark>\n");
                }
                // Closes the key-ups folder, then the repeater folder opened at the top of the
                // loop.
                w.write("</Folder></Folder>\n");
            }
            w.write("</Document></kml>\n");
        }
        return dir;
    }

    /**
     * Encodes as UTF-8 to match the XML declarations. Every caller closes it through
     * try-with-resources.
     */
    private static Writer writer(File f) throws Exception {
        return new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
    }

    /**
     * Locale.US forces a dot as the decimal separator, since a comma would split CSV columns and
     * KML coordinate pairs. Six decimals is roughly a tenth of a metre.
     */
    private static String fmt(double v) {
        return String.format(Locale.US, "%.6f", v);
    }

    private static String csv(String s) {
        if (s == null) return "";
        // A value with a comma or quote is wrapped in quotes, with each inner quote doubled: a"b,c
        // becomes "a""b,c".
        return (s.contains(",") || s.contains("\"")) ? "\"" + s.replace("\"", "\"\"") + "\"" : s;
    }

    private static String xml(String s) {
        // The ampersand is replaced first, so the entities added for < and > are not escaped a
        // second time.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * One range test as a csv and a gpx. In the gpx each rover point is a waypoint named by its
     * sequence number and outcome: a green flag is answered, a yellow one carrier only, and a red
     * one nothing. The base is a blue flag and the rover's path a track.
     */
    public static File exportRange(CoverageStore store, CoverageStore.RangeSession s) throws Exception {
        // The folder name comes from the session's start time, not the export time, so exporting
        // the same session again reuses the folder.
        File dir = new File(root(), "range_" + new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.US)
                .format(new Date(s.started)));
        if (!dir.mkdirs() && !dir.isDirectory()) throw new Exception("cannot create " + dir);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Fetched once and walked three times, for the CSV rows, the waypoints and the track.
        List<CoverageStore.RangePoint> pts = store.rangePoints(s.id);

        try (Writer w = writer(new File(dir, "range.csv"))) {
            w.write("time_utc,seq,outcome,lat,lon,accuracy_m,uplink_dbm,downlink_dbm,base_floor_dbm,"
                    + "base_lat,base_lon,distance_m,bearing_deg,partner,offset_db\n");
            for (CoverageStore.RangePoint p : pts) {
                // Without a base position the four base columns become ",,," (four empty fields),
                // which keeps the partner and offset columns aligned.
                w.write(iso.format(new Date(p.ts)) + "," + p.seq + "," + outcome(p.outcome) + ","
                        + fmt(p.lat) + "," + fmt(p.lon) + "," + Math.round(p.acc) + ","
                        + dbm(p.upDbm) + "," + dbm(p.downDbm) + "," + dbm(p.nfDbm) + ","
                        + (p.hasBase ? fmt(p.baseLat) + "," + fmt(p.baseLon) + ","
                                + Math.round(p.distM) + "," + Math.round(p.bearing) : ",,,") + ","
                        + csv(s.partner) + ","
                        + String.format(Locale.US, "%.1f", s.offsetDb) + "\n");
            }
        }
        try (Writer w = writer(new File(dir, "range.gpx"))) {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator="
                    + "\"SignalDeck\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
            w.write("<metadata><name>Range test with " + xml(s.partner) + "</name><time>"
                    + iso.format(new Date(s.started)) + "</time></metadata>\n");
            // the base waypoint comes from the first point that carries a base position
            CoverageStore.RangePoint any = null;
            // Only the first point with a base is used, and at most one base waypoint is written.
            for (CoverageStore.RangePoint p : pts) if (p.hasBase) {
                any = p;
                break;
            }
            if (any != null) {
                w.write("<wpt lat=\"" + fmt(any.baseLat) + "\" lon=\"" + fmt(any.baseLon)
                        + "\"><name>Base " + xml(s.partner) + "</name><sym>Flag, Blue</sym></wpt>\n");
            }
            for (CoverageStore.RangePoint p : pts) {
                // Example: seq 7, outcome 2, upDbm -85 and downDbm -999 gives "#7 answered up
                // -85".
                String name = "#" + p.seq + " " + outcome(p.outcome)
                        + (p.upDbm != -999 ? " up " + p.upDbm : "")
                        + (p.downDbm != -999 ? " down " + p.downDbm : "");
                // The flag colours follow the same outcome codes as outcome(): 2 is green, 1 is
                // yellow and any other value is red.
                w.write("<wpt lat=\"" + fmt(p.lat) + "\" lon=\"" + fmt(p.lon) + "\"><time>"
                        + iso.format(new Date(p.ts)) + "</time><name>" + xml(name) + "</name><sym>"
                        + (p.outcome == CoverageStore.OUTCOME_DECODED ? "Flag, Green"
                                : p.outcome == CoverageStore.OUTCOME_CARRIER ? "Flag, Yellow" : "Flag, Red")
                        + "</sym></wpt>\n");
            }
            // and the whole walk as a track
            w.write("<trk><name>Rover</name><trkseg>\n");
            // Track points follow the list order that rangePoints() returned.
            for (CoverageStore.RangePoint p : pts) {
                w.write("<trkpt lat=\"" + fmt(p.lat) + "\" lon=\"" + fmt(p.lon) + "\"><time>"
                        + iso.format(new Date(p.ts)) + "</time></trkpt>\n");
            }
            w.write("</trkseg></trk>\n</gpx>\n");
        }
        return dir;
    }

    private static String dbm(int v) {
        // -999 marks a missing reading and becomes an empty cell.
        return v == -999 ? "" : String.valueOf(v);
    }

    private static String outcome(int r) {
        // Any code other than 2 or 1 is reported as nothing.
        return r == CoverageStore.OUTCOME_DECODED ? "answered"
                : r == CoverageStore.OUTCOME_CARRIER ? "carrier_only" : "nothing";
    }
}
