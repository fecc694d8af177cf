/*
 * Downloads BrandMeister repeater devices, per-device static talkgroups and the talkgroup name
 * table over HttpClient, and turns each JSON body into repeater rows, talkgroup lists or an
 * id-to-name map. Each fetch method issues one GET, throws IOException unless the reply is a 200
 * with a body, and passes the UTF-8 text to the matching public parse method, which also accepts a
 * body from any other source. Parsers never throw on bad input: a null or malformed body gives an
 * empty result, and an exception inside one entry drops only that entry. Talkgroups come back
 * without names, so a caller joins them with the name map. The private opt helpers turn JSON null,
 * empty strings and numbers sent as strings into plain defaults.
 */
package com.zalbemex.radio.repeaters;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches + parses Brandmeister repeater data.
 *
 * <p>Endpoints:
 * <ul>
 *   <li>{@code /v2/device?repeater=true} — one bulk JSON array of all repeaters.</li>
 *   <li>{@code /v2/device/{id}/talkgroup} — static talkgroup assignments for a device.</li>
 *   <li>{@code /v2/talkgroup} — talkgroup-id → name map.</li>
 * </ul>
 *
 * <p>This class is network + parse only (no storage, no merging).
 */
public final class BrandMeisterSource {

    /** Bulk device list — all repeaters. */
    public static final String DEVICE_LIST_URL = "https://api.brandmeister.network/v2/device?repeater=true";

    /** Per-device static talkgroups — append the device id. */
    public static final String DEVICE_TALKGROUP_URL_PREFIX = "https://api.brandmeister.network/v2/device/";

    /** Talkgroup id → name map. */
    public static final String TALKGROUP_MAP_URL = "https://api.brandmeister.network/v2/talkgroup";

    private BrandMeisterSource() {}

    /** Result of parsing the device list: the qualifying repeaters + how many were
     *  seen / skipped. */
    public static final class ParseResult {
        /**
         * Rows that passed every skip rule, in array order.
         */
        public final List<RepeaterModels.Repeater> repeaters = new ArrayList<>();
        /**
         * Counts every array element, including non-objects and entries dropped by an exception,
         * so it can exceed the row count plus the three skip counters.
         */
        public int total;
        public int skippedSimplex;
        public int skippedBadFreq;
        public int skippedNoCallsign;
    }

    // ---------------------------------------------------------------- fetch

    /** Fetches + parses the bulk device list. Throws {@link java.io.IOException}
     *  on any response that is not a 200 with a body (including a 304). */
    public static ParseResult fetchDeviceList(long fetchedAt, String etag) throws java.io.IOException {
        // The caller's ETag goes out as If-None-Match; a 304 reply has no body, so isOk is false
        // and this throws with 304 in the message instead of returning an empty result.
        HttpClient.Response resp = HttpClient.get(DEVICE_LIST_URL, etag, 0L, "application/json");
        if (!resp.isOk()) {
            throw new java.io.IOException("BrandMeister /device HTTP " + resp.code);
        }
        return parseDeviceList(resp.bodyUtf8(), fetchedAt);
    }

    /** Fetches + parses the static talkgroups for one device. */
    public static List<RepeaterModels.Talkgroup> fetchDeviceTalkgroups(int deviceId) throws java.io.IOException {
        // A 200 reply whose JSON is malformed parses to an empty list, so an empty result looks
        // the same as a device with no static talkgroups.
        return parseDeviceTalkgroups(fetchDeviceTalkgroupsJson(deviceId));
    }

    /** Fetches the raw {@code /device/{id}/talkgroup} JSON for one device.
     *  Throws {@link java.io.IOException} on a failed response. */
    public static String fetchDeviceTalkgroupsJson(int deviceId) throws java.io.IOException {
        // No conditional headers are sent here, so every successful reply carries the full body.
        HttpClient.Response resp = HttpClient.get(
                DEVICE_TALKGROUP_URL_PREFIX + deviceId + "/talkgroup", null, 0L, "application/json");
        if (!resp.isOk()) {
            throw new java.io.IOException("BM /device/" + deviceId + "/talkgroup HTTP " + resp.code);
        }
        return resp.bodyUtf8();
    }

    /** Fetches the talkgroup-id → name map. */
    public static Map<Integer, String> fetchTalkgroupNames() throws java.io.IOException {
        HttpClient.Response resp = HttpClient.get(TALKGROUP_MAP_URL, null, 0L, "application/json");
        if (!resp.isOk()) {
            throw new java.io.IOException("BM /talkgroup HTTP " + resp.code);
        }
        return parseTalkgroupNames(resp.bodyUtf8());
    }

    // ---------------------------------------------------------------- parse

    /** Parses the device-list body with the current wall-clock as the fetch time. */
    public static ParseResult parseDeviceList(String body) {
        return parseDeviceList(body, System.currentTimeMillis());
    }

    /**
     * Parses the bulk device-list body into {@link RepeaterModels.Repeater} rows.
     * Each row is tagged {@code BM} / {@code dmr = true}, carries rx/tx
     * Hz, colorcode, city, status, last_seen, and a Maidenhead-derived lat/lon when
     * the device omits coordinates.
     *
     * <p>Skipping rules:
     * <ul>
     *   <li>empty / missing callsign → skip (counted)</li>
     *   <li>rx ≤ 0 MHz or tx ≤ 0 MHz → skip (counted as bad frequency)</li>
     *   <li>rx == tx (after MHz → hertz conversion) → skip (counted as simplex)</li>
     * </ul>
     */
    public static ParseResult parseDeviceList(String body, long fetchedAt) {
        ParseResult out = new ParseResult();
        // Both a null body and malformed JSON return a result with total 0 and no rows.
        if (body == null) return out;
        JSONArray arr;
        try {
            arr = new JSONArray(body);
        } catch (Exception e) {
            return out;  // malformed JSON
        }
        // Set before any filtering, so it is the raw array length.
        out.total = arr.length();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            try {
                String callsign = optString(o, "callsign");
                // A callsign of only whitespace counts as missing.
                if (callsign == null || callsign.trim().isEmpty()) { out.skippedNoCallsign++; continue; }
                // BM stores tx + rx in MHz; convert to Hz.
                double txMhz = optDouble(o, "tx");
                double rxMhz = optDouble(o, "rx");
                // optDouble returns 0 for a missing, null or unparseable value, so all of those
                // land in the bad-frequency counter; a value sent as the string "439.5" still
                // parses.
                if (txMhz <= 0 || rxMhz <= 0) { out.skippedBadFreq++; continue; }
                // Example: tx 439.5 and rx 430.9 give a row with rxHz 439_500_000 and txHz
                // 430_900_000. mhzToHz rounds to whole hertz, so the simplex test below compares
                // exact integers.
                long rxHz = GeoUtil.mhzToHz(txMhz);   // BM's tx becomes the row's rx
                long txHz = GeoUtil.mhzToHz(rxMhz);   // BM's rx becomes the row's tx
                if (rxHz == txHz) { out.skippedSimplex++; continue; }
                RepeaterModels.Repeater r = new RepeaterModels.Repeater();
                r.callsign = callsign.trim();
                r.rxHz = rxHz; r.txHz = txHz;
                r.dmr = true; r.fm = false;
                // Colour code -1 and id 0 stand for "absent" when the keys are missing or
                // unparseable.
                r.cc = (int) optLong(o, "colorcode", -1);
                r.dmrId = (int) optLong(o, "id", 0);
                r.network = "BM";
                r.status = optString(o, "status");
                r.lastSeen = optString(o, "last_seen");
                r.lastSeenAt = RepeaterModels.parseLastSeen(r.lastSeen);
                r.city = optString(o, "city");
                // BrandMeister rows carry 1 here; HearHam rows carry 4.
                r.sources = RepeaterModels.SRC_BRANDMEISTER;
                r.fetchedAt = fetchedAt;
                // Prefer device-provided lat/lng; fall back to Maidenhead from the locator
                // embedded in city.
                double lat = optDouble(o, "lat");
                double lon = optDouble(o, "lng");
                // Exactly 0,0 is read as "no coordinates", so only then is the city text searched
                // for a grid locator; a 4-character locator yields the centre of a 2° by 1° square
                // and the row is flagged approx.
                if (lat == 0.0 && lon == 0.0) {
                    String mh = GeoUtil.findLocator(r.city);
                    if (mh != null) {
                        double[] ll = GeoUtil.maidenheadToLatLon(mh);
                        // Without a usable locator the coordinate fields are left untouched and
                        // hasCoords stays unset.
                        if (ll != null) { r.lat = ll[0]; r.lon = ll[1]; r.hasCoords = true; r.approx = true; }
                    }
                } else {
                    r.lat = lat; r.lon = lon; r.hasCoords = true;
                }
                // The key uses the trimmed callsign and the row's rxHz, which holds BrandMeister's
                // tx value.
                r.key = RepeaterModels.makeKey(r.callsign, r.rxHz);
                out.repeaters.add(r);
            } catch (Exception ignored) {
                // one malformed entry must not break the whole list
            }
        }
        return out;
    }

    /** Parses the {@code /device/{id}/talkgroup} body into static talkgroups.
     *  An empty-array body parses to an empty list. */
    public static List<RepeaterModels.Talkgroup> parseDeviceTalkgroups(String body) {
        List<RepeaterModels.Talkgroup> out = new ArrayList<>();
        // A null or malformed body returns an empty list instead of throwing.
        if (body == null) return out;
        JSONArray arr;
        try {
            arr = new JSONArray(body);
        } catch (Exception e) {
            return out;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            try {
                int tgId = (int) optLong(o, "talkgroup", 0);
                // Entries with a missing, zero or negative talkgroup id are dropped.
                if (tgId <= 0) continue;
                int slot = (int) optLong(o, "slot", 0);
                // Any slot other than 1 or 2, including a missing one, becomes 0; for example slot
                // 3 is stored as 0.
                if (slot != 1 && slot != 2) slot = 0;
                // No name here; the name comes from the /talkgroup map.
                out.add(new RepeaterModels.Talkgroup(tgId, slot, null, "static"));
            } catch (Exception ignored) { }
        }
        return out;
    }

    /** Parses the {@code /v2/talkgroup} body — a JSON object mapping talkgroup id
     *  (string key) → name — into an id→name map. */
    public static Map<Integer, String> parseTalkgroupNames(String body) {
        // Insertion order follows root.keys(); ids are stored as ints.
        Map<Integer, String> out = new LinkedHashMap<>();
        if (body == null) return out;
        JSONObject root;
        try {
            root = new JSONObject(body);
        } catch (Exception e) {
            return out;
        }
        Iterator<String> it = root.keys();
        while (it.hasNext()) {
            String k = it.next();
            try {
                // Keys that are not whole numbers throw here and are skipped; " 91" and "91" both
                // map to 91, and the later one wins.
                int id = Integer.parseInt(k.trim());
                String name = root.optString(k, null);
                // Entries with an empty or null name are left out of the map.
                if (name != null && !name.isEmpty()) out.put(id, name);
            } catch (Exception ignored) { }
        }
        return out;
    }

    // ----------------------------------------------------------- json helpers

    private static String optString(JSONObject o, String key) {
        // isNull is true both for a missing key and for an explicit JSON null; empty strings are
        // also turned into null.
        if (o.isNull(key)) return null;
        String v = o.optString(key, null);
        return (v != null && !v.isEmpty()) ? v : null;
    }

    private static double optDouble(JSONObject o, String key) {
        // Numeric values are taken directly; a NaN result means the value was not numeric, so the
        // string form is trimmed and parsed, " 439.5 " giving 439.5, with 0.0 on failure.
        if (o.isNull(key)) return 0.0;
        double v = o.optDouble(key, Double.NaN);
        if (!Double.isNaN(v)) return v;
        try { return Double.parseDouble(o.optString(key, "0").trim()); }
        catch (Exception e) { return 0.0; }
    }

    private static long optLong(JSONObject o, String key, long def) {
        if (o.isNull(key)) return def;
        // Long.MIN_VALUE marks "not readable as a long", after which the trimmed string form is
        // parsed, falling back to def when that fails too.
        long v = o.optLong(key, Long.MIN_VALUE);
        if (v != Long.MIN_VALUE) return v;
        try { return Long.parseLong(o.optString(key, String.valueOf(def)).trim()); }
        catch (Exception e) { return def; }
    }
}
