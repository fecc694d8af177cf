/*
 * Parks on the Air and Summits on the Air: the activation under way (kept in the "pota"
 * preferences), the references of both programmes, and the public directories. spots reads the
 * activators on the air from both spot services, lookup names a park or summit, parksNear lists
 * the parks around a position. The parse methods read the services' JSON, so the network calls
 * stay thin. Logbook keys the contacts of an activation by utcDay.
 */
package com.solravio;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalbemex.DeviceProfile;
import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.repeaters.GeoUtil;
import com.zalbemex.radio.repeaters.HttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

/** POTA/SOTA activation state, spots and reference look-ups. */
public final class Pota {

    static final String POTA_API = "https://api.pota.app/";
    static final String SOTA_API = "https://api2.sota.org.uk/api/";
    /** Parks within this distance count as near, km. */
    static final double NEAR_KM = 60;
    /** US-0001, K-1234, GB-12345. */
    private static final Pattern PARK = Pattern.compile("[A-Z0-9]{1,4}-\\d{4,5}");
    /** W6/CT-001, G/LD-003, VK3/VC-012. */
    private static final Pattern SUMMIT = Pattern.compile("[A-Z0-9]{1,4}/[A-Z]{2}-\\d{3}");

    private Pota() {}

    public static final class Activation {
        public String program, ref, name = "";
        public long since;
    }

    public static final class Park {
        public String ref, name;
        public double km;
    }

    public static final class Spot {
        public String program, call, ref, name, mode, where;
        public long freqHz;
        /** When spotted, ms; 0 unknown. */
        public long time;

        /** On a frequency this radio can tune. */
        public boolean workable() { return DeviceProfile.inBands(freqHz); }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("pota", 0);
    }

    /** The activation under way, or null. */
    public static Activation active(Context c) {
        SharedPreferences p = prefs(c);
        String ref = p.getString("ref", null);
        if (ref == null) return null;
        Activation a = new Activation();
        a.ref = ref;
        a.program = p.getString("program", programOf(ref));
        a.name = p.getString("name", "");
        a.since = p.getLong("since", 0);
        return a;
    }

    public static void start(Context c, String ref, String name) {
        prefs(c).edit().putString("ref", ref).putString("program", programOf(ref))
                .putString("name", name == null ? "" : name)
                .putLong("since", System.currentTimeMillis()).apply();
    }

    public static void end(Context c) {
        prefs(c).edit().clear().apply();
    }

    /** "POTA" for a park reference, "SOTA" for a summit, else null. */
    public static String programOf(String ref) {
        if (ref == null) return null;
        return PARK.matcher(ref).matches() ? "POTA" : SUMMIT.matcher(ref).matches() ? "SOTA" : null;
    }

    /** Contacts a valid activation needs: 10 in a park, 4 on a summit. */
    public static int needed(String program) {
        return "SOTA".equals(program) ? 4 : 10;
    }

    /** The UTC day of a time, as yyyyMMdd. */
    public static String utcDay(long ts) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(ts);
    }

    /** The name of a park or summit; null when it is not found or the service is not reached. */
    public static String lookup(String ref) {
        String program = programOf(ref);
        if (program == null) return null;
        try {
            JSONObject o = new JSONObject(get(("POTA".equals(program) ? POTA_API + "park/"
                    : SOTA_API + "summits/") + ref));
            String name = o.optString("name", "").trim();
            return name.isEmpty() ? null : name;
        } catch (Exception e) {
            return null;
        }
    }

    /** Parks within NEAR_KM of a position, nearest first. */
    public static List<Park> parksNear(double lat, double lon) throws Exception {
        double dLat = NEAR_KM / 111.32, dLon = dLat / Math.cos(Math.toRadians(lat));
        return parseParks(get(String.format(Locale.US, POTA_API + "park/grids/%.4f/%.4f/%.4f/%.4f/0",
                lat - dLat, lon - dLon, lat + dLat, lon + dLon)), lat, lon);
    }

    /** Activators on the air from both services, workable first, then newest; never null. */
    public static List<Spot> spots(List<String> problemsOut) {
        List<Spot> all = new ArrayList<>();
        try {
            all.addAll(parsePotaSpots(get(POTA_API + "spot/activator")));
        } catch (Exception e) {
            problemsOut.add(Txt.s(R.string.modes_pota_unreachable, "POTA"));
        }
        try {
            all.addAll(parseSotaSpots(get(SOTA_API + "spots/50/all")));
        } catch (Exception e) {
            problemsOut.add(Txt.s(R.string.modes_pota_unreachable, "SOTA"));
        }
        all.sort(Comparator.comparing((Spot s) -> -s.time));
        // One line per activator and reference: the newest spot.
        Map<String, Spot> newest = new LinkedHashMap<>();
        for (Spot s : all) newest.putIfAbsent(s.call + " " + s.ref, s);
        List<Spot> out = new ArrayList<>(newest.values());
        out.sort(Comparator.comparing((Spot s) -> !s.workable()).thenComparing(s -> -s.time));
        return out;
    }

    /** The POTA service's spots: frequency in kHz, park name and location. */
    static List<Spot> parsePotaSpots(String json) throws Exception {
        List<Spot> out = new ArrayList<>();
        JSONArray a = new JSONArray(json);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Spot s = new Spot();
            s.program = "POTA";
            s.call = o.optString("activator", "").toUpperCase(Locale.US);
            s.ref = o.optString("reference", "");
            s.name = o.optString("name", "");
            s.mode = o.isNull("mode") ? null : o.optString("mode");
            s.where = o.isNull("locationDesc") ? null : o.optString("locationDesc");
            s.freqHz = Math.round(o.optDouble("frequency", 0) * 1000);
            s.time = time(o.optString("spotTime", ""));
            if (!s.call.isEmpty()) out.add(s);
        }
        return out;
    }

    /** The SOTA service's spots: frequency in MHz, the summit as association/code. */
    static List<Spot> parseSotaSpots(String json) throws Exception {
        List<Spot> out = new ArrayList<>();
        JSONArray a = new JSONArray(json);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            Spot s = new Spot();
            s.program = "SOTA";
            s.call = o.optString("activatorCallsign", "").toUpperCase(Locale.US);
            s.ref = o.optString("associationCode", "") + "/" + o.optString("summitCode", "");
            // "Mount Greylock, 1064m, 10 Points": the name is the part before the first comma.
            s.name = o.optString("summitDetails", "").split(",")[0].trim();
            s.mode = o.isNull("mode") ? null : o.optString("mode").toUpperCase(Locale.US);
            s.freqHz = Math.round(o.optDouble("frequency", 0) * 1e6);
            s.time = time(o.optString("timeStamp", ""));
            if (!s.call.isEmpty()) out.add(s);
        }
        return out;
    }

    /** Parks of the POTA map service (GeoJSON points) within NEAR_KM of lat/lon, nearest first. */
    static List<Park> parseParks(String json, double lat, double lon) throws Exception {
        List<Park> out = new ArrayList<>();
        JSONArray f = new JSONObject(json).getJSONArray("features");
        for (int i = 0; i < f.length(); i++) {
            JSONObject o = f.getJSONObject(i);
            JSONArray xy = o.getJSONObject("geometry").getJSONArray("coordinates");
            Park p = new Park();
            p.ref = o.getJSONObject("properties").optString("reference", "");
            p.name = o.getJSONObject("properties").optString("name", "");
            p.km = GeoUtil.haversineMeters(lat, lon, xy.getDouble(1), xy.getDouble(0)) / 1000;
            if (p.km <= NEAR_KM && !p.ref.isEmpty()) out.add(p);
        }
        out.sort(Comparator.comparingDouble(p -> p.km));
        return out;
    }

    /** "2024-05-01T12:34:56[.789]" in UTC as ms, 0 when unreadable. */
    private static long time(String utc) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            return f.parse(utc.length() > 19 ? utc.substring(0, 19) : utc).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private static String get(String url) throws IOException {
        HttpClient.Response r = HttpClient.get(url, null, 0L, "application/json");
        if (!r.isOk()) throw new IOException("HTTP " + r.code);
        return r.bodyUtf8();
    }
}
