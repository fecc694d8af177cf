/*
 * Turns a JSON repeater directory into DMR repeater records, one for each usable row of the
 * top-level "rptrs" array. parse reads each row with tolerant readers and converts MHz strings to
 * integer Hz. It derives the transmit frequency from the signed offset, normalises the network
 * label, places the repeater at its grid-square centre when a locator is found, and collects
 * talkgroups whose slot falls back to the one implied by ts_linked. A row with no callsign or no
 * positive frequency, or one that throws while being mapped, is dropped without affecting the
 * others, and null or malformed input yields an empty list. Each record ends with a makeKey key so
 * the catalogue merge can match it against other sources.
 */
package com.zalbemex.radio.repeaters;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the RadioID DMR repeater directory and maps it to the common
 * {@link RepeaterModels.Repeater} shape.
 *
 * The payload is a JSON object whose {@code "rptrs"} member is the array of
 * repeater rows.
 *
 * Field names read (defensively, via {@code optString}):
 * callsign, frequency (MHz string), offset (MHz string, "" = simplex),
 * color_code (int), id (int DMR-ID), ipsc_network, city, state, country,
 * map_info (Maidenhead locator), ts_linked ("TS1/Disabled"), talkgroups
 * ([{name,talkgroup,slot}]).
 */
public final class RadioIdRepeaterSource {
    /** Location of the RadioID repeater JSON. */
    public static final String URL = "https://radioid.net/static/rptrs.json";

    private RadioIdRepeaterSource() {}

    /**
     * Stamps every record with the current wall-clock time; use the two-argument form when a fixed
     * fetch time is needed.
     */
    public static List<RepeaterModels.Repeater> parse(String json) {
        return parse(json, System.currentTimeMillis());
    }

    /** Pure parser: JSON text → repeaters (testable without a context). */
    public static List<RepeaterModels.Repeater> parse(String json, long fetchedAt) {
        List<RepeaterModels.Repeater> out = new ArrayList<>();
        // Null input gives an empty, mutable list rather than null, so callers never need a null
        // check.
        if (json == null) return out;
        JSONArray arr;
        try {
            // Unparseable text, or a top-level value that is not an object, throws and is
            // swallowed; a missing or non-array "rptrs" gives null instead.
            arr = new JSONObject(json).optJSONArray("rptrs");
        } catch (Exception e) {
            return out;
        }
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (o == null) continue;
            try {
                String call = optString(o, "callsign");
                // optString returns null for an absent, JSON-null or empty value, so rows without
                // a callsign are dropped.
                if (call == null) continue;
                long rx = parseMhz(optString(o, "frequency"));
                // parseMhz returns 0 on any failure, so rows with a missing, unparseable, zero or
                // negative frequency are dropped.
                if (rx <= 0) continue;
                // Example: frequency "146.94000" with offset "-0.60000" gives rx 146940000 and tx
                // 146340000; an empty or unparseable offset adds 0, making the record simplex.
                long tx = rx + parseOffsetHz(optString(o, "offset"));

                RepeaterModels.Repeater r = new RepeaterModels.Repeater();
                r.callsign = call.trim();
                r.rxHz = rx;
                r.txHz = tx;
                r.dmr = true;          // RadioID is a DMR directory
                r.fm = false;
                // -1 and 0 are the unknown markers that RepeaterCatalog.foldInto tests before
                // filling these fields from another source.
                r.cc = o.optInt("color_code", -1);
                r.dmrId = o.optInt("id", 0);
                r.network = normalizeNetwork(optString(o, "ipsc_network"));
                r.city = optString(o, "city");
                r.region = optString(o, "state");
                r.country = optString(o, "country");
                r.sources = RepeaterModels.SRC_RADIOID;
                r.fetchedAt = fetchedAt;

                // Approximate position from the Maidenhead grid square.
                String loc = GeoUtil.findLocator(optString(o, "map_info"));
                if (loc != null) {
                    double[] ll = GeoUtil.maidenheadToLatLon(loc);
                    if (ll != null) {
                        r.lat = ll[0];
                        r.lon = ll[1];
                        r.hasCoords = true;
                        r.approx = true; // grid-square centre, not the transmit site
                    }
                }

                // Slot "ownership" from ts_linked, then per-talkgroup slots.
                int linkSlot = slotFromTsLinked(optString(o, "ts_linked"));
                parseTalkgroups(o.optJSONArray("talkgroups"), linkSlot, r.talkgroups);

                // The key uses the trimmed callsign and parsed RX, so the same repeater from other
                // sources lands on the same merge entry.
                r.key = RepeaterModels.makeKey(r.callsign, r.rxHz);
                out.add(r);
            } catch (Exception ignored) {
                // skip malformed record
            }
        }
        return out;
    }

    /** Map the talkgroup array into Talkgroup objects, falling back to the
     * link's slot when a row doesn't carry its own. */
    static void parseTalkgroups(JSONArray arr, int linkSlot, List<RepeaterModels.Talkgroup> out) {
        // Appends to the caller's list rather than replacing it; a missing array adds nothing.
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject t = arr.optJSONObject(i);
            if (t == null) {
                // Bare numeric ids are accepted too.
                int raw = arr.optInt(i, 0);
                // Zero, negative or non-numeric bare entries are ignored; accepted bare ids get
                // the link slot and no name.
                if (raw > 0) out.add(new RepeaterModels.Talkgroup(raw, linkSlot, null, "static"));
                continue;
            }
            // Key spellings are tried in order and the first present one wins, even when it is
            // non-positive, in which case the row is skipped.
            int id = firstInt(t, "talkgroup", "tg", "id", "tg_number");
            if (id <= 0) continue;
            int slot = firstInt(t, "slot", "ts", "timeslot");
            // Any other slot, including the 0 returned when no slot key exists, becomes linkSlot,
            // which may itself be 0.
            if (slot != 1 && slot != 2) slot = linkSlot;
            String name = firstString(t, "name", "tg_name", "description");
            out.add(new RepeaterModels.Talkgroup(id, slot, name, "static"));
        }
    }

    /** frequency is a MHz string ("146.52000"). Returns Hz, or 0 on failure. */
    static long parseMhz(String s) {
        if (s == null) return 0L;
        try {
            // Rounding rather than truncating absorbs floating-point error, since a value like
            // 146.52 times one million can land a fraction off the exact Hz count.
            return Math.round(Double.parseDouble(s.trim()) * 1_000_000D);
        } catch (Exception e) {
            return 0L;
        }
    }

    /** offset is a signed MHz string ("-0.60000", "+5.25000", "" = simplex). */
    static long parseOffsetHz(String s) {
        if (s == null) return 0L;
        String t = s.trim();
        if (t.isEmpty()) return 0L;
        try {
            // Double.parseDouble accepts a leading sign, so "+5.25000" gives 5250000 and
            // "-0.60000" gives -600000.
            return Math.round(Double.parseDouble(t) * 1_000_000D);
        } catch (Exception e) {
            return 0L;
        }
    }

    /** "TS1/Disabled" → slot 1; "TS2" → 2; anything else → 0 (per-TG slot). */
    static int slotFromTsLinked(String s) {
        if (s == null) return 0;
        // Upper-casing with a fixed locale lets "ts1" match as well.
        String up = s.toUpperCase(Locale.US);
        boolean ts1 = up.contains("TS1");
        boolean ts2 = up.contains("TS2");
        // Example: "TS1/Disabled" contains only TS1 and yields 1; "TS1 TS2" contains both and
        // yields 0.
        if (ts1 && !ts2) return 1;
        if (ts2 && !ts1) return 2;
        return 0; // both or neither
    }

    /** "IPSC Brandmeister" → "BM"; "IPSC DMR-MARC" → "DMR-MARC"; unknown names
     *  are returned trimmed. */
    static String normalizeNetwork(String s) {
        if (s == null) return null;
        String t = s.trim();
        String low = t.toLowerCase(Locale.US);
        // Checks run in order, so a name containing both "marc" and "tgif" maps to DMR-MARC; "bm"
        // matches only as the whole name, not as a substring.
        if (low.contains("brandmeister") || low.equals("bm")) return "BM";
        if (low.contains("dmr-plus") || low.contains("dmr+") || low.contains("dmrplus")) return "DMR+";
        if (low.contains("marc")) return "DMR-MARC";
        if (low.contains("tgif")) return "TGIF";
        // Unmatched names keep their original case; a whitespace-only name becomes the empty
        // string.
        return t;
    }

    // --- tolerant JSON field readers -------------------------------------

    /** First present int among candidate keys; numeric strings are accepted. */
    private static int firstInt(JSONObject o, String... keys) {
        for (String k : keys) {
            if (o.has(k) && !o.isNull(k)) {
                // Integer.MIN_VALUE is the no-number marker; when optInt cannot give a value the
                // trimmed string is tried, and a parse failure moves on to the next key.
                int v = o.optInt(k, Integer.MIN_VALUE);
                if (v != Integer.MIN_VALUE) return v;
                String s = o.optString(k, "").trim();
                try {
                    return Integer.parseInt(s);
                } catch (Exception ignored) {
                }
            }
        }
        // 0 when no key yields an integer; callers treat 0 as absent.
        return 0;
    }

    private static String firstString(JSONObject o, String... keys) {
        for (String k : keys) {
            if (o.has(k) && !o.isNull(k)) {
                // Empty values are skipped so a later key can supply the name; whitespace-only
                // values are returned unchanged.
                String v = o.optString(k, null);
                if (v != null && !v.isEmpty()) return v;
            }
        }
        return null;
    }

    private static String optString(JSONObject o, String key) {
        // isNull is true both for a missing key and for JSON null, so both map to null, as does an
        // empty string.
        if (o.isNull(key)) return null;
        String v = o.optString(key, null);
        return (v == null || v.isEmpty()) ? null : v;
    }
}
