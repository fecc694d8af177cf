/*
 * Parses a bundled JSON document of per-radio reference notes into plain public-field objects,
 * caches the result for the process, and looks up the entry for a detected radio id. load reads
 * the asset, hands the text to parse, and keeps either the parsed Notes or an empty one. forActive
 * chains load and find using the id from DeviceProfile.detect(). Required keys are read with
 * getString or getDouble, and if one is absent the whole parse fails; optional keys go through str
 * or opt lookups and become null or empty lists.
 */
package com.zalbemex;

import android.content.Context;

import com.zalbemex.radio.i18n.Txt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-model radio reference data, the "Device notes" shown for a radio.
 * Loaded from {@code assets/radios/radios.json}; read-only on-device.
 */
public final class RadioNotes {

    /** Asset path. */
    public static final String ASSET = "radios/radios.json";

    /**
     * Values the status field is expected to hold; parse stores whatever string it finds without
     * checking it against this list, and statusText gives "exp" the same untested label as any
     * unknown value.
     */
    public static final String[] STATUSES = {"ok", "beta", "exp", "prog", "disc"};
    /**
     * Expected values of Feature.state; like STATUSES, nothing in parse enforces them.
     */
    public static final String[] STATES   = {"yes", "no", "partial", "untested"};

    public static final class Band        { public String name; public double lowMHz, highMHz; }
    public static final class Feature     { public String id, name, state, note; }
    public static final class Quirk       { public String title, text; }
    public static final class Measured    { public String what, value, note; }
    public static final class Section     { public String head, text; }
    public static final class Firmware    { public String stock, modified, note; }

    /**
     * modes and bands stay empty lists rather than null when the JSON omits them, unlike txPowerW.
     */
    public static final class Radio {
        public String module, link;
        public List<String> modes = new ArrayList<>();
        public List<Band> bands = new ArrayList<>();
        public List<Double> txPowerW;   // null when absent
    }

    public static final class Entry {
        public String id, name, maker, variant, status, summary;
        public List<String> aliases = new ArrayList<>();
        public Radio radio;             // null when absent
        public List<Feature> features = new ArrayList<>();
        public List<Quirk> quirks = new ArrayList<>();
        public List<Measured> measured = new ArrayList<>();
        public List<Section> sections = new ArrayList<>();
        /**
         * Null when the entry has no firmware object; each of its three strings is null when
         * absent.
         */
        public Firmware firmware;

        /** Localised label for {@link #status}. */
        public String statusText() {
            // Requires a non-null status, which parse always sets through getString; anything
            // other than ok, beta, prog or disc falls to the untested label.
            switch (status) {
                case "ok":   return Txt.s(R.string.device_notes_status_tested);
                case "beta": return Txt.s(R.string.device_notes_status_testing);
                case "prog": return Txt.s(R.string.device_notes_status_bringup);
                case "disc": return Txt.s(R.string.device_notes_status_discontinued);
                default:     return Txt.s(R.string.device_notes_status_untested);
            }
        }
    }

    public static final class Notes {
        public String generated;
        public List<Entry> radios = new ArrayList<>();
    }

    private static String str(JSONObject o, String k) {
        // isNull is true both for a missing key and for an explicit JSON null, so either yields
        // null; other values come back as strings, e.g. a number 5 as "5".
        return o.isNull(k) ? null : o.optString(k, null);
    }

    private static List<String> strs(JSONArray a) throws JSONException {
        List<String> out = new ArrayList<>();
        // A missing array yields an empty, modifiable list rather than null, so callers iterate
        // without checks.
        if (a == null) return out;
        for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        return out;
    }

    /** Parse the compiled notes document. Throws on malformed JSON. */
    public static Notes parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        Notes n = new Notes();
        // generated and radios are required; a missing key throws, and load then falls back to an
        // empty Notes.
        n.generated = root.getString("generated");
        JSONArray rs = root.getJSONArray("radios");
        for (int i = 0; i < rs.length(); i++) {
            JSONObject o = rs.getJSONObject(i);
            Entry e = new Entry();
            // id, name, status and summary are mandatory, so one entry lacking any of them fails
            // the whole document, not just that entry.
            e.id = o.getString("id");
            e.name = o.getString("name");
            e.maker = str(o, "maker");
            e.variant = str(o, "variant");
            e.status = o.getString("status");
            e.summary = o.getString("summary");
            e.aliases = strs(o.optJSONArray("aliases"));

            JSONObject r = o.optJSONObject("radio");
            if (r != null) {
                Radio radio = new Radio();
                radio.module = str(r, "module");
                radio.link = str(r, "link");
                radio.modes = strs(r.optJSONArray("modes"));
                JSONArray bands = r.optJSONArray("bands");
                if (bands != null) for (int j = 0; j < bands.length(); j++) {
                    JSONObject b = bands.getJSONObject(j);
                    Band band = new Band();
                    band.name = b.getString("name");
                    band.lowMHz = b.getDouble("lowMHz");
                    band.highMHz = b.getDouble("highMHz");
                    radio.bands.add(band);
                }
                JSONArray tx = r.optJSONArray("txPowerW");
                if (tx != null) {
                    // Only allocated when the key exists, so null means absent and an empty list
                    // means an empty array was given.
                    radio.txPowerW = new ArrayList<>();
                    for (int j = 0; j < tx.length(); j++) radio.txPowerW.add(tx.getDouble(j));
                }
                e.radio = radio;
            }

            JSONArray features = o.optJSONArray("features");
            if (features != null) for (int j = 0; j < features.length(); j++) {
                JSONObject f = features.getJSONObject(j);
                Feature feat = new Feature();
                feat.id = f.getString("id");
                feat.name = f.getString("name");
                feat.state = f.getString("state");
                feat.note = str(f, "note");
                e.features.add(feat);
            }
            JSONArray quirks = o.optJSONArray("quirks");
            if (quirks != null) for (int j = 0; j < quirks.length(); j++) {
                JSONObject q = quirks.getJSONObject(j);
                Quirk quirk = new Quirk();
                quirk.title = q.getString("title");
                quirk.text = q.getString("text");
                e.quirks.add(quirk);
            }
            JSONArray measured = o.optJSONArray("measured");
            if (measured != null) for (int j = 0; j < measured.length(); j++) {
                JSONObject m = measured.getJSONObject(j);
                Measured meas = new Measured();
                meas.what = m.getString("what");
                meas.value = m.getString("value");
                meas.note = str(m, "note");
                e.measured.add(meas);
            }
            JSONObject fw = o.optJSONObject("firmware");
            if (fw != null) {
                Firmware firmware = new Firmware();
                firmware.stock = str(fw, "stock");
                firmware.modified = str(fw, "modified");
                firmware.note = str(fw, "note");
                e.firmware = firmware;
            }
            JSONArray sections = o.optJSONArray("sections");
            if (sections != null) for (int j = 0; j < sections.length(); j++) {
                JSONObject s = sections.getJSONObject(j);
                Section sec = new Section();
                sec.head = s.getString("head");
                sec.text = s.getString("text");
                e.sections.add(sec);
            }
            n.radios.add(e);
        }
        return n;
    }

    /** Find the entry for a detected id, falling back to the "unknown" marker. */
    public static Entry find(Notes notes, String detectedId) {
        // Returns the first entry in document order whose id or any alias equals detectedId, while
        // remembering the last entry whose id is "unknown". With entries [unknown, A aliased
        // "a2"], find("a2") gives A and find("zz") gives the unknown entry; with neither, or after
        // a failed load, the result is null.
        Entry unknown = null;
        for (Entry e : notes.radios) {
            if (e.id.equals(detectedId) || e.aliases.contains(detectedId)) return e;
            if ("unknown".equals(e.id)) unknown = e;
        }
        return unknown;
    }

    private static Notes cached;

    /** Load (and cache) the bundled notes. Never returns null — an empty
     *  {@link Notes} on any failure, so callers can always render a list. */
    public static synchronized Notes load(Context c) {
        // Once set, even to an empty Notes after a failure, the asset is not read again in this
        // process.
        if (cached != null) return cached;
        try (InputStream in = c.getAssets().open(ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
            // Bytes are decoded only after the whole asset is read, so a UTF-8 character split
            // across two 8192-byte reads stays intact.
            cached = parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure, whether I/O or malformed or incomplete JSON, leaves an empty radio
            // list, so find returns null.
            cached = new Notes();
        }
        return cached;
    }

    /** The entry for the radio attached right now (detected id → entry, else
     *  "unknown"), using {@link DeviceProfile#detect()}. */
    public static Entry forActive(Context c) {
        // May return null when the notes hold neither a match nor an "unknown" entry.
        return find(load(c), DeviceProfile.detect().id);
    }

    /** Human-readable band list, e.g. "atv 434–452, b9 783–792 MHz". */
    public static String bandsText(Radio r) {
        // Each band gets its own MHz suffix and bands are joined with ", ": atv 434.0–452.0 and b9
        // 783.0–792.5 give "atv 434–452 MHz, b9 783–792.5 MHz". An empty band list yields an empty
        // string.
        StringBuilder sb = new StringBuilder();
        for (Band b : r.bands) {
            sb.append(sb.length() > 0 ? ", " : "")
              .append(b.name).append(' ').append(mhz(b.lowMHz)).append('–').append(mhz(b.highMHz)).append(" MHz");
        }
        return sb.toString();
    }

    // Whole numbers without a decimal; fractional kept.
    static String mhz(double v) {
        // rint returns the nearest whole value, so 434.0 equals it and prints as "434" through the
        // long cast, while 433.5 differs from rint's 434.0 and prints as "433.5".
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    private RadioNotes() {}
}
