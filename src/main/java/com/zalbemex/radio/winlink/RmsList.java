/*
 * Parses a gateway list CSV into rows with a small quote-aware splitter, finds columns by header
 * name, and keeps only packet gateways at 1200 baud, at 30 MHz or above, inside DeviceProfile
 * bands and with a well-formed callsign, counting why other rows were dropped. readCapped bounds
 * the raw input before parsing. The kept gateways can be sorted by distance from a position using
 * Maidenhead grid centres, and stored and restored as a JSON array string.
 */
package com.zalbemex.radio.winlink;

import com.zalbemex.DeviceProfile;
import com.solravio.Maidenhead;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subsets the Winlink RMS gateway list (winlink.org CSV, RMS Channels) to
 * packet, 1200 baud gateways inside the device's bands.
 */
public final class RmsList {

    public static final class Gateway {
        public String call = "";
        public String grid = "";
        public String mode = "";
        public String hours = "";
        public String qth = "";
        public int hz;
        /**
         * A value of -1 means no distance is known; rank resets it and sorts those gateways last.
         */
        public double km = -1;
        public double bearing;

        public JSONObject json() throws Exception {
            return new JSONObject().put("call", call).put("grid", grid)
                    .put("mode", mode).put("hours", hours)
                    .put("qth", qth).put("hz", hz);
        }

        /**
         * Missing keys become "" or 0 through the opt getters; km and bearing are not serialized,
         * so a restored gateway has km -1 until rank runs.
         */
        public static Gateway of(JSONObject o) {
            Gateway g = new Gateway();
            g.call = o.optString("call");
            g.grid = o.optString("grid");
            g.mode = o.optString("mode");
            g.hours = o.optString("hours");
            g.qth = o.optString("qth");
            g.hz = o.optInt("hz");
            return g;
        }
    }

    public static final class Result {
        /** usable: packet, 1200 baud, inside the device's bands. */
        public final List<Gateway> usable = new ArrayList<>();
        /**
         * rows counts data rows long enough to hold call, frequency and mode; rows with an
         * unparsable frequency or a rejected callsign count there and in no other counter.
         */
        public int rows, hf, otherBaud, outOfRange;
    }

    /** Reads the whole stream, capped at {@code maxBytes}. Returns null over
     *  the cap so the caller rejects an oversized file instead of storing half
     *  of it. Enforced while streaming, not after. */
    public static byte[] readCapped(java.io.InputStream in, int maxBytes) throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[16 * 1024];
        int n;
        while ((n = in.read(buf)) != -1) {
            // Checked before writing, so the buffer never exceeds maxBytes and a stream of exactly
            // maxBytes passes; with maxBytes 20000, reads of 16384 then 4000 give 20384 and return
            // null.
            if (out.size() + n > maxBytes) return null;
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Parse the file and usability-subset it. Throws on a non-Winlink file. */
    public static Result parse(String text) {
        List<List<String>> rows = csv(text);
        if (rows.isEmpty()) throw new IllegalArgumentException("The file is empty");
        List<String> header = rows.get(0);
        int cCall = idx(header, "Callsign"), cGrid = idx(header, "GridSquare"),
            cFreq = idx(header, "Frequency"), cMode = idx(header, "Mode"),
            cHours = idx(header, "Hours"), cQth = idx(header, "QTH");
        // Grid, Hours and QTH are optional and fall back to empty strings below.
        if (cCall < 0 || cFreq < 0 || cMode < 0)
            throw new IllegalArgumentException(
                    "Not a Winlink gateway list (expected the CSV from winlink.org, RMS Channels)");

        Result r = new Result();
        for (int i = 1; i < rows.size(); i++) {
            List<String> row = rows.get(i);
            // A row too short to reach all three required columns is skipped without being
            // counted.
            if (row.size() <= Math.max(cCall, Math.max(cFreq, cMode))) continue;
            r.rows++;
            long hz = freqHz(row.get(cFreq));
            String mode = row.get(cMode).trim();
            if (hz <= 0) continue;
            // For example "14105 kHz" gives 14,105,000 Hz, under 30 MHz, so it counts as HF.
            if (hz < 30_000_000L) { r.hf++; continue; }
            // Non-packet modes land in otherBaud too; "Packet 9600" fails because its first digit
            // run is 9600.
            if (!mode.toLowerCase(Locale.US).startsWith("packet") || baud(mode) != 1200) {
                r.otherBaud++;
                continue;
            }
            if (!DeviceProfile.inBands(hz)) { r.outOfRange++; continue; }
            Gateway g = new Gateway();
            g.call = row.get(cCall).trim().toUpperCase(Locale.US);
            g.hz = (int) hz;
            g.mode = mode;
            g.grid = cGrid >= 0 && cGrid < row.size() ? row.get(cGrid).trim() : "";
            g.hours = cHours >= 0 && cHours < row.size() ? row.get(cHours).trim() : "";
            g.qth = cQth >= 0 && cQth < row.size() ? row.get(cQth).trim() : "";
            // The callsign check runs last, so "W1ABC-10" is kept while "W1ABC-123" is dropped and
            // falls in no counter.
            if (g.call.matches("[A-Z0-9]{3,6}(-[0-9]{1,2})?")) r.usable.add(g);
        }
        return r;
    }

    /** "144,975 MHz" -> Hz. Tolerates commas, MHz / kHz / Hz; no unit means kHz. */
    static long freqHz(String s) {
        String f = s.trim().toUpperCase(Locale.US);
        double mult = 1_000;
        // MHZ and KHZ are tested before HZ because both also end in HZ; "145.050 MHz" gives
        // 145,050,000 and a bare "144975" is taken as kHz, giving 144,975,000.
        if (f.endsWith("MHZ")) mult = 1_000_000;
        else if (f.endsWith("KHZ")) mult = 1_000;
        else if (f.endsWith("HZ")) mult = 1;
        try {
            // Everything but digits and dots is stripped, so an empty remainder or two dots throws
            // and yields 0, which parse skips.
            String num = mult == 1_000_000 && f.indexOf('.') < 0 ? f.replace(',', '.') : f.replace(",", "");
            return Math.round(Double.parseDouble(num.replaceAll("[^0-9.]", "")) * mult);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static int baud(String mode) {
        // Takes the first run of 3 to 5 digits: "Packet 1200" gives 1200, no such run gives 0.
        java.util.regex.Matcher m = Pattern.compile("(\\d{3,5})").matcher(mode);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /** Rank nearest first from the given position; gateways without a centre
     *  sink to the bottom, sorted by callsign. */
    public static void rank(List<Gateway> gateways, double lat, double lon) {
        for (Gateway g : gateways) {
            // Grids shorter than four characters are not looked up; a null centre leaves km at -1.
            double[] c = g.grid.length() >= 4 ? Maidenhead.centre(g.grid) : null;
            if (c == null) { g.km = -1; continue; }
            g.km = Maidenhead.km(lat, lon, c[0], c[1]);
            g.bearing = Maidenhead.bearing(lat, lon, c[0], c[1]);
        }
        // Both unknown: by callsign; one unknown: it goes after; otherwise ascending km.
        gateways.sort((a, b) -> a.km < 0 && b.km < 0 ? a.call.compareTo(b.call)
                : a.km < 0 ? 1 : b.km < 0 ? -1 : Double.compare(a.km, b.km));
    }

    public static String toJson(List<Gateway> gateways) {
        try {
            JSONArray a = new JSONArray();
            for (Gateway g : gateways) a.put(g.json());
            return a.toString();
        } catch (Exception e) {
            // Any serialization failure yields an empty array string.
            return "[]";
        }
    }

    public static List<Gateway> fromJson(String s) {
        List<Gateway> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(s);
            for (int i = 0; i < a.length(); i++) out.add(Gateway.of(a.getJSONObject(i)));
        } catch (Exception ignored) { }
        return out;
    }

    static int idx(List<String> header, String name) {
        for (int i = 0; i < header.size(); i++)
            if (header.get(i).trim().replace("\uFEFF", "").equalsIgnoreCase(name)) return i;
        return -1;
    }

    /** Minimal CSV: quotes ("" = literal quote), commas, CR and LF. */
    static List<List<String>> csv(String text) {
        List<List<String>> rows = new ArrayList<>();
        List<String> row = new ArrayList<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '"') {
                    // A doubled quote inside a quoted field is a literal quote; a single one ends
                    // quoting.
                    if (i + 1 < text.length() && text.charAt(i + 1) == '"') { cell.append('"'); i++; }
                    else quoted = false;
                } else cell.append(c);
            } else if (c == '"') {
                // Text already in the cell before the quote is kept.
                quoted = true;
            } else if (c == ',') {
                row.add(cell.toString()); cell.setLength(0);
            } else if (c == '\n' || c == '\r') {
                // CRLF is consumed as one line break.
                if (c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') i++;
                row.add(cell.toString()); cell.setLength(0);
                // Blank lines are dropped rather than kept as one-cell rows.
                if (!(row.size() == 1 && row.get(0).isEmpty())) rows.add(row);
                row = new ArrayList<>();
            } else cell.append(c);
        }
        // Flushes a last line with no trailing newline, including one ending in a comma.
        if (cell.length() > 0 || !row.isEmpty()) { row.add(cell.toString()); rows.add(row); }
        return rows;
    }

    private RmsList() { }
}
