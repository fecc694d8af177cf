/*
 * Builds and stores a list of FM amateur satellites and reports their recent activity. update
 * reads the FM-tagged names from AMSAT's status page, or uses FALLBACK, and drops the BUILT_IN
 * presets. It passes those names, with the SatNOGS satellite and transmitter lists, to pick, then
 * fetches one TLE per chosen satellite and writes the TLE file and the JSON selection; load and
 * ageMs read back only that JSON file. Separately, status fetches AMSAT report counts per name and
 * keeps them in a shared 30-minute cache, and describe turns a Status into one text line. Every
 * network call goes through get, which turns any failure into null.
 */
package com.solravio;

import android.content.Context;

import com.zalbemex.DeviceProfile;
import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * FM-satellite library. Each {@link Entry} is a satellite with an FM
 * transmitter found via AMSAT and SatNOGS.
 *
 * <p><b>Selection</b>: AMSAT's status page lists entries as a name followed by
 * {@code _[FM]} ({@code "AO-123_[FM]"}). When no such names can be read the
 * entries of {@link #FALLBACK} are used. Each listed name is matched against
 * SatNOGS' satellite names and alternate names, then against its FM
 * transmitters whose downlink and uplink are within the device's bands.
 *
 * <p><b>Frequency</b>: SatNOGS Transmitter DB — a "voice" repeater in the
 * description wins over a beacon.
 *
 * <p><b>CTCSS</b>: parsed from the transmitter description
 * ("Uplink PL 67.0 Hz"). Entries without one stay 0.
 *
 * <p>Only the selection result is stored (flat JSON + TLE file).
 */
public final class FmSats {

    private FmSats() {}

    static final String AMSAT_STATUS = "https://www.amsat.org/status/";
    static final String SATNOGS = "https://db.satnogs.org/api/";
    /** The AMSAT status API; the requested hours are capped at 96. */
    static final String AMSAT_API = "https://www.amsat.org/status/api/v1/sat_info.php?name=";
    /** Used when no FM names could be read from AMSAT. */
    static final String[] FALLBACK = {"AO-123", "AO-91", "CAS-3H", "IO-86", "RS83S", "RS95S",
            "TEVEL2-1", "TEVEL2-2", "TEVEL2-3", "TEVEL2-4", "TEVEL2-5", "TEVEL2-6", "TEVEL2-7",
            "TEVEL2-8", "TEVEL2-9"};
    /** Built-in presets — excluded from discovery. */
    static final String[] BUILT_IN = {"ISS", "SO-50", "PO-101"};

    /**
     * One chosen satellite as stored in the JSON file; downHz and upHz come from the transmitter's
     * downlink_low and uplink_low, toneHz is 0 when no CTCSS tone was parsed, and pick fills amsat
     * and name with the same AMSAT name.
     */
    public static final class Entry {
        public final String amsat;
        public final String name;
        public final int norad;
        public final long downHz;
        public final long upHz;
        public final double toneHz;
        public final String about;

        Entry(String amsat, String name, int norad, long downHz, long upHz, double toneHz, String about) {
            this.amsat = amsat;
            this.name = name;
            this.norad = norad;
            this.downHz = downHz;
            this.upHz = upHz;
            this.toneHz = toneHz;
            this.about = about;
        }
    }

    static File file(Context context) {
        return new File(context.getFilesDir(), "fmsats.json");
    }

    static File tleFile(Context context) {
        return new File(context.getFilesDir(), "fmsats.tle");
    }

    /** Age of the selection in ms; {@code Long.MAX_VALUE} if never fetched. */
    public static long ageMs(Context context) {
        File f = file(context);
        // A missing file yields Long.MAX_VALUE, which is never below any maxAgeMs, so updateIfOld
        // always fetches when nothing has been stored yet.
        return f.exists() ? System.currentTimeMillis() - f.lastModified() : Long.MAX_VALUE;
    }

    /** The stored selection; empty if none has been fetched yet. */
    public static List<Entry> load(Context context) {
        List<Entry> out = new ArrayList<>();
        // A missing file, bad JSON or a missing required key all land in the catch; entries parsed
        // before the failure stay in the result.
        try {
            JSONArray a = new JSONObject(new String(Files.readAllBytes(file(context).toPath()),
                    StandardCharsets.UTF_8)).getJSONArray("sats");
            for (int i = 0; i < a.length(); i++) {
                JSONObject j = a.getJSONObject(i);
                // tone and about are read with defaults, so files lacking them still load with 0
                // and an empty string.
                out.add(new Entry(j.getString("amsat"), j.getString("name"), j.getInt("norad"),
                        j.getLong("down"), j.getLong("up"), j.optDouble("tone", 0), j.optString("about", "")));
            }
        } catch (Throwable ignored) { /* never fetched — out stays empty */ }
        return out;
    }

    /** Fetches only if older than {@code maxAgeMs}. Null on success, otherwise reason. */
    public static String updateIfOld(Context context, long maxAgeMs) {
        // Example: with maxAgeMs of 86,400,000, a selection stored 2 hours ago (7,200,000 ms)
        // returns null without any network call.
        return ageMs(context) < maxAgeMs ? null : update(context);
    }

    /** Fetches and stores the selection. Null on success, otherwise reason. */
    public static String update(Context context) {
        try {
            // 1) which satellites have an FM entry: AMSAT's status index
            String html = get(AMSAT_STATUS);
            // A null page, from a non-200 response or a network error, is treated like a page with
            // no FM names.
            List<String> names = html == null ? new ArrayList<>() : amsatFmNames(html);
            if (names.isEmpty()) {     // offline/changed → fall back
                for (String n : FALLBACK) names.add(n);
            }
            // The comparison ignores case, so a listed "so-50" is dropped just like "SO-50".
            names.removeIf(n -> {
                for (String b : BUILT_IN)
                    if (b.equalsIgnoreCase(n)) return true;
                return false;
            });

            // 2) satellites and active transmitters from SatNOGS
            String satsJson = get(SATNOGS + "satellites/?format=json");
            String txJson = get(SATNOGS + "transmitters/?format=json&alive=true&status=active");
            // If either list is missing, the method returns before anything is written, so the
            // previous selection and TLE file stay in place.
            if (satsJson == null || txJson == null)
                return Txt.s(R.string.modes_fmsat_unreachable);

            List<Entry> picked = pick(names, new JSONArray(satsJson), new JSONArray(txJson));

            // 3) TLEs from the SatNOGS TLE archive
            StringBuilder tle = new StringBuilder();
            JSONArray out = new JSONArray();
            for (Entry e : picked) {
                // One request per satellite; a failed request or an empty array leaves the
                // satellite in the JSON selection but with no lines in the TLE file.
                String t = get(SATNOGS + "tle/?format=json&norad_cat_id=" + e.norad);
                if (t != null) {
                    JSONArray tl = new JSONArray(t);
                    if (tl.length() > 0) {
                        // Only the first record of the returned array is used; each TLE entry is
                        // three lines: name, tle1, tle2.
                        JSONObject r0 = tl.getJSONObject(0);
                        tle.append(e.name).append('\n').append(r0.getString("tle1")).append('\n')
                                .append(r0.getString("tle2")).append('\n');
                    }
                }
                // The keys match those load reads back: amsat, name, norad, down, up, tone, about.
                out.put(new JSONObject().put("amsat", e.amsat).put("name", e.name).put("norad", e.norad)
                        .put("down", e.downHz).put("up", e.upHz).put("tone", e.toneHz).put("about", e.about));
            }
            // The TLE file is written before the JSON file, and ageMs measures only the JSON
            // file's modification time, so any write failure leaves the age unchanged and the next
            // updateIfOld tries again.
            java.nio.file.Files.write(tleFile(context).toPath(),
                    tle.toString().getBytes(StandardCharsets.US_ASCII));
            java.nio.file.Files.write(file(context).toPath(),
                    new JSONObject().put("updated", System.currentTimeMillis()).put("sats", out)
                            .toString().getBytes(StandardCharsets.UTF_8));
            return null;
        } catch (Throwable t) {
            // Any exception, including a JSON parse error or a write failure, becomes a localized
            // failure text; String.valueOf turns a null message into "null".
            return Txt.s(R.string.modes_fmsat_failed, String.valueOf(t.getMessage()));
        }
    }

    /** AMSAT names listed with an FM entry, e.g. {@code "AO-123_[FM]"}. */
    static List<String> amsatFmNames(String html) {
        List<String> out = new ArrayList<>();
        // Captures only names of letters, digits, spaces and hyphens that sit before a literal
        // _[FM] inside a value attribute; value="AO-123_[FM]" yields AO-123.
        Matcher m = Pattern.compile("value=\"([A-Za-z0-9 -]+)_\\[FM\\]\"").matcher(html);
        while (m.find()) {
            String n = m.group(1).trim();
            // Keeps the first-seen order and drops repeats.
            if (!out.contains(n)) out.add(n);
        }
        return out;
    }

    private static String norm(String s) {
        // Uppercases and removes everything but A–Z and 0–9 so spelling variants compare equal:
        // "AO-123", "ao 123" and "AO123" all become AO123.
        return s.toUpperCase(java.util.Locale.US).replaceAll("[^A-Z0-9]", "");
    }

    private static boolean inBand(long hz) {
        // The band limits come from DeviceProfile; pick requires both the downlink and the uplink
        // to pass.
        return DeviceProfile.inBands(hz);
    }

    /**
     * The pure selection logic, separated from the network. For each AMSAT
     * name: an in-orbit satellite with an alive FM transceiver/transponder
     * whose downlink and uplink are in band — excluding linear/DSB/digipeater
     * and "CW in FM" entries, preferring voice repeaters over beacons.
     */
    static List<Entry> pick(List<String> amsatNames, JSONArray sats, JSONArray txs) throws Exception {
        // Keys are normalized names, and only satellites whose status is "in orbit" are indexed. A
        // primary name is stored with put and overrides an earlier entry, while each
        // comma-separated alternate name uses putIfAbsent and never replaces an existing key.
        Map<String, JSONObject> byName = new HashMap<>();
        for (int i = 0; i < sats.length(); i++) {
            JSONObject s = sats.getJSONObject(i);
            if ("in orbit".equals(s.optString("status"))) {
                byName.put(norm(s.optString("name")), s);
                for (String n : s.optString("names", "").split(","))
                    if (!n.trim().isEmpty()) byName.putIfAbsent(norm(n), s);
            }
        }
        // Transmitters are grouped by NORAD number in list order; a transmitter without
        // norad_cat_id goes under 0, the optInt default.
        Map<Integer, List<JSONObject>> txByNorad = new LinkedHashMap<>();
        for (int i = 0; i < txs.length(); i++) {
            JSONObject t = txs.getJSONObject(i);
            txByNorad.computeIfAbsent(t.optInt("norad_cat_id"), k -> new ArrayList<>()).add(t);
        }
        List<Entry> out = new ArrayList<>();
        for (String name : amsatNames) {
            JSONObject sat = byName.get(norm(name));
            // An AMSAT name with no in-orbit SatNOGS match is skipped without any message.
            if (sat == null) continue;
            int norad = sat.optInt("norad_cat_id");
            JSONObject best = null;
            int bestScore = -1;
            for (JSONObject t : txByNorad.getOrDefault(norad, new ArrayList<>())) {
                // alive defaults to true, so transmitters without that field are kept.
                if (!"FM".equalsIgnoreCase(t.optString("mode")) || !t.optBoolean("alive", true)) continue;
                String type = t.optString("type");
                String desc = t.optString("description").toLowerCase(java.util.Locale.US);
                if (!type.equals("Transceiver") && !type.equals("Transponder")) continue;
                if (desc.contains("linear") || desc.contains("dsb") || desc.contains("digipeater")
                        || desc.contains("cw in fm")) continue;
                long down = t.optLong("downlink_low"), up = t.optLong("uplink_low");
                if (!inBand(down) || !inBand(up)) continue;
                // Example scores: "Voice repeater" gives 4+2=6, "FM transponder" gives 2, "FM
                // beacon" gives -3. Because bestScore starts at -1 and the test is strict, a
                // candidate needs at least 0, so a transmitter whose only cue is "beacon" is never
                // chosen; on equal scores the first in the SatNOGS list stays.
                int score = (desc.contains("voice") ? 4 : 0)
                        + (desc.contains("repeater") || desc.contains("transponder")
                        || desc.contains("transceiver") ? 2 : 0)
                        + (desc.contains("beacon") ? -3 : 0);
                if (score > bestScore) {
                    bestScore = score;
                    best = t;
                }
            }
            if (best == null) continue;
            // friendly is the first alternate name. When it exists and differs from the AMSAT name
            // after norm, the SatNOGS primary name is appended in parentheses to the description.
            String friendly = sat.optString("names", "").split(",")[0].trim();
            String about = best.optString("description").trim()
                    + (friendly.isEmpty() || norm(friendly).equals(norm(name)) ? "" : " (" + sat.optString("name") + ")");
            // tone gets the description as SatNOGS sent it; the lowercased copy serves only the
            // keyword tests above.
            out.add(new Entry(name, name, norad, best.optLong("downlink_low"), best.optLong("uplink_low"),
                    tone(best.optString("description")), about));
        }
        return out;
    }

    /**
     * The CTCSS tone from the transmitter description, if one is documented
     * ("Uplink PL 67.0 Hz"). Plausibility range 60–260 Hz. 0 if nothing is stated.
     */
    static double tone(String desc) {
        if (desc == null) return 0;
        // The first alternative reads a number after ctcss, pl or tone with an optional colon; the
        // second reads a number with one decimal followed by hz or pl. Matching ignores case, and
        // "Uplink PL 67.0 Hz" hits the first alternative with 67.0.
        Matcher m = Pattern.compile("(?i)(?:ctcss|pl|tone)\\s*:?\\s*(\\d{2,3}(?:\\.\\d)?)|(\\d{2,3}\\.\\d)\\s*(?:hz|pl)").matcher(desc);
        if (!m.find()) return 0;
        // Whichever alternative matched supplies the digits; only the first match in the text
        // counts.
        double t = Double.parseDouble(m.group(m.group(1) != null ? 1 : 2));
        // Example: "tone 50" or "300.0 Hz" gives 0 rather than the parsed number.
        return t >= 60 && t <= 260 ? t : 0;
    }

    /**
     * The AMSAT status name for {@code sat}, or null if there is none.
     * The ISS gets "ISS_[SSTV]" in mode 2, otherwise "ISS_[FM]".
     */
    public static String amsatName(Satellites.Sat sat) {
        // The checks run in order: catalog 25544 first, then keys with the fm- prefix, which
        // return the satellite name with _[FM] appended, then the two preset keys.
        if (sat.catalog == Satellites.ISS_CATALOG) return sat.mode == Satellites.SSTV ? "ISS_[SSTV]" : "ISS_[FM]";
        if (sat.key.startsWith("fm-")) return sat.name + "_[FM]";
        if (sat.key.equals("so50")) return "SO-50_[FM]";
        if (sat.key.equals("po101")) return "PO-101_[FM]";
        return null;
    }

    /** Recent report status of one satellite, from AMSAT's status API. */
    public static final class Status {
        public int heard;      // "Heard" reports
        public int notHeard;   // "Not Heard" reports
        public int telemetry;  // reports starting with "Telemetry"
        public int crew;       // reports starting with "Crew"
        public long lastHeard = -1;   // newest Heard or Crew report, epoch ms
        public long lastReport = -1;  // newest report of any kind
        /**
         * Set by status after parsing, and the 30-minute cache age is measured from it;
         * parseStatus leaves it 0.
         */
        public long fetched;
    }

    /**
     * Keyed by AMSAT name and shared across threads; every access locks on the map itself.
     */
    private static final Map<String, Status> statusCache = new HashMap<>();

    /**
     * Status of {@code amsatName} over the last {@code hours} hours (capped
     * at 96). Cached 30 min; null on network or parse error — a sat with no
     * reports at all returns an all-zero {@link Status}.
     */
    public static Status status(String amsatName, int hours) {
        synchronized (statusCache) {
            Status s = statusCache.get(amsatName);
            // 30L * 60_000 is 1,800,000 ms. The key is the name alone, so a cached result is
            // returned for any hours value. The lock is released before the network call, so two
            // callers that miss the cache may both fetch, and the later put wins.
            if (s != null && System.currentTimeMillis() - s.fetched < 30L * 60_000) return s;
        }
        try {
            String json = get(AMSAT_API + java.net.URLEncoder.encode(amsatName, "UTF-8")
                    + "&hours=" + Math.min(96, hours));
            // Failures are not cached, so the next call tries again at once.
            if (json == null) return null;
            Status st = parseStatus(new JSONArray(json));
            st.fetched = System.currentTimeMillis();
            synchronized (statusCache) {
                statusCache.put(amsatName, st);
            }
            return st;
        } catch (Throwable t) {
            return null;
        }
    }

    static Status parseStatus(JSONArray reports) {
        Status st = new Status();
        // A new formatter for each call, reading reported_time as UTC with a literal Z suffix.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
        df.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < reports.length(); i++) {
            JSONObject r = reports.optJSONObject(i);
            if (r == null) continue;
            String report = r.optString("report");
            long time = -1;
            try {
                // A missing or unparseable time leaves time at -1. The report is still counted,
                // but it cannot advance lastHeard or lastReport, since both start at -1 and the
                // tests are strict.
                time = df.parse(r.optString("reported_time")).getTime();
            } catch (Throwable ignored) { }
            // Heard and Not Heard must match the whole text, ignoring case, while Telemetry and
            // Crew match as prefixes; any other report text only affects lastReport.
            if (report.equalsIgnoreCase("Heard")) {
                st.heard++;
                if (time > st.lastHeard) st.lastHeard = time;
            } else if (report.equalsIgnoreCase("Not Heard")) {
                st.notHeard++;
            } else if (report.toLowerCase(java.util.Locale.US).startsWith("telemetry")) {
                st.telemetry++;
            } else if (report.toLowerCase(java.util.Locale.US).startsWith("crew")) {
                st.crew++;
                if (time > st.lastHeard) st.lastHeard = time;
            }
            if (time > st.lastReport) st.lastReport = time;
        }
        return st;
    }

    /** A status line summarizing {@code st}. */
    public static String describe(Status st, long now) {
        // Null is what status returns on a fetch or parse error, and it is shown as offline.
        if (st == null) return Txt.s(R.string.modes_fmsat_status_offline);
        if (st.heard + st.notHeard + st.telemetry + st.crew == 0)
            return Txt.s(R.string.modes_fmsat_status_none);
        List<String> parts = new ArrayList<>();
        // Heard and Crew reports are shown together as one heard count.
        if (st.heard + st.crew > 0)
            parts.add(Txt.s(R.string.modes_fmsat_status_heard, st.heard + st.crew));
        if (st.telemetry > 0)
            parts.add(Txt.s(R.string.modes_fmsat_status_telemetry, st.telemetry));
        if (st.notHeard > 0)
            parts.add(Txt.s(R.string.modes_fmsat_status_not_heard, st.notHeard));
        String summary = String.join(Txt.s(R.string.modes_list_separator), parts);
        // With no dated Heard or Crew report, lastHeard is still -1 and only the summary is shown.
        if (st.lastHeard <= 0) return Txt.s(R.string.modes_fmsat_status, summary);
        // Integer division rounds down: 59 minutes gives h=0 and the last-hour text, 30 hours
        // gives the hours text with 30, and 72 hours gives the day plural with 3; from 48 hours
        // on, whole days are used.
        long h = (now - st.lastHeard) / 3_600_000;
        String last = h < 1 ? Txt.s(R.string.modes_fmsat_last_hour)
                : h < 48 ? Txt.s(R.string.modes_fmsat_last_hours, (int) h)
                : Txt.p(R.plurals.modes_fmsat_last_days, (int) (h / 24), (int) (h / 24));
        return Txt.s(R.string.modes_fmsat_status_last, summary, last);
    }

    /**
     * Returns the body decoded as UTF-8, or null for a non-200 response, a timeout or any
     * exception; callers treat null as unreachable.
     */
    private static String get(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            c.setRequestProperty("User-Agent", "SignalDeck");
            if (c.getResponseCode() != 200) { c.disconnect(); return null; }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                // Reads until read returns -1 at the end of the stream.
                for (int r; (r = in.read(buf)) > 0; ) bos.write(buf, 0, r);
                return bos.toString("UTF-8");
            }
        } catch (Throwable t) {
            return null;
        }
    }
}
