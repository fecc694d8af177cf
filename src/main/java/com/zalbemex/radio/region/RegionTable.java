/*
 * Turns the bundled JSON region table into Region objects and answers lookups by id. parse builds
 * the IARU bases first, then builds each country entry as a copy of its base with only the JSON
 * fields it sets written over, so omitted fields inherit. resolve hands out copies, and for an ISO
 * code absent from the table it falls back to a generic copy of that code's IARU base. pickList
 * and unchosen serve the region picker and the pre-choice defaults.
 */
package com.zalbemex.radio.region;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The bundled {@code assets/regions/regions.json} table, parsed: the IARU
 * region bases, country entries merged over their base, the picker list
 * (ISO 3166-1 alpha-2 codes with display names, then the IARU bases), and
 * {@link #unchosen()}, the defaults used before a region is chosen.
 */
public final class RegionTable {

    /**
     * Keeps insertion order; parse relies on later entries finding earlier ones here by id.
     */
    private final Map<String, Region> byId = new LinkedHashMap<>();

    /** IARU Region 2 = the Americas, Region 3 = Asia-Pacific; every other
     *  code falls in Region 1. */
    private static final Set<String> IARU2 = new HashSet<>(Arrays.asList(
            ("AG AI AR AW BB BL BM BO BQ BR BS BZ CA CL CO CR CU CW DM DO"
                    + " EC FK GD GF GP GT GY HN HT JM KN KY LC MF MQ MS MX NI PA"
                    + " PE PM PR PY SR SV SX TC TT UM US UY VC VE VG VI").split(" ")));

    private static final Set<String> IARU3 = new HashSet<>(Arrays.asList(
            ("AF AS AU BD BN BT CC CK CN CX FJ FM GU HK ID IN IO IR JP"
                    + " KH KI KP KR LA LK MH MM MN MO MP MV MY NC NF NP NR NU NZ"
                    + " PF PG PH PK PN PW SB SG TH TK TL TO TV TW VN VU WF WS").split(" ")));

    public static int iaruOf(String iso2) {
        // Any code in neither set, including non-ISO strings, maps to region 1.
        return IARU2.contains(iso2) ? 2 : IARU3.contains(iso2) ? 3 : 1;
    }

    private static Set<String> iso;

    /** The JDK's ISO 3166-1 alpha-2 country set, cached. */
    public static synchronized Set<String> isoCountries() {
        // The country list is turned into a set once, and all later callers share that same set
        // object.
        if (iso == null) {
            iso = new HashSet<>(Arrays.asList(Locale.getISOCountries()));
        }
        return iso;
    }

    /** English display name for a country code ("US" -> "United States").
     *  Falls back to the code itself when no name is available. */
    public static String countryName(String iso2) {
        String n = new Locale("", iso2).getDisplayCountry(Locale.ENGLISH);
        // When the JDK knows no name, the result may be empty or the code itself; both fall back
        // to the code.
        return n == null || n.isEmpty() || n.equals(iso2) ? iso2 : n;
    }

    public static RegionTable parse(String json) throws Exception {
        RegionTable t = new RegionTable();
        JSONArray regions = new JSONObject(json).getJSONArray("regions");
        // IARU bases first (other entries resolve their base from them).
        for (int i = 0; i < regions.length(); i++) {
            JSONObject e = regions.getJSONObject(i);
            // A base is any entry whose id starts with "iaru"; it is built from a blank Region
            // with nothing inherited.
            if (e.getString("id").startsWith("iaru")) {
                t.byId.put(e.getString("id"), entry(e, null));
            }
        }
        for (int i = 0; i < regions.length(); i++) {
            JSONObject e = regions.getJSONObject(i);
            String id = e.getString("id");
            if (id.startsWith("iaru")) continue;
            // The base is the explicit fallback id if one is given, else "iaru" plus the entry's
            // region number. A fallback naming another country is found only if that entry came
            // earlier in the array; an unknown id yields null, and the entry is then built from a
            // blank Region.
            Region base = t.byId.get(e.optString("fallback",
                    "iaru" + e.getInt("iaruRegion")));
            t.byId.put(id, entry(e, base));
        }
        return t;
    }

    private static int hz(JSONObject o, String key, int dflt) throws Exception {
        // An absent key and a JSON null both give the default, here the inherited value; the long
        // that is read is narrowed to int.
        return o.has(key) && !o.isNull(key) ? (int) o.getLong(key) : dflt;
    }

    /** Build a Region: entries with a base copy it, then write only the
     *  fields present in the JSON; omitted fields inherit the base. */
    private static Region entry(JSONObject e, Region base) throws Exception {
        // Every entry is a fresh object, and the base is not written to, since copy rebuilds its
        // collections.
        Region r = base == null ? new Region() : base.copy();
        r.id = e.getString("id");
        r.name = e.getString("name");
        r.iaru = e.getInt("iaruRegion");
        // Reset because the base copy carries over its own flags.
        r.generic = false;
        r.chosen = true;
        r.aprsHz = hz(e, Region.APRS, r.aprsHz);
        // Without a base the default is 0; with one, the base's alternate is inherited unless the
        // rule below drops it.
        r.aprsAltHz = hz(e, "aprsAltHz", base == null ? 0 : r.aprsAltHz);
        // An entry that sets its own APRS frequency without naming an
        // alternate drops the base's alternate.
        if (base != null && e.has("aprsHz") && !e.isNull("aprsHz")
                && !e.has("aprsAltHz")) {
            r.aprsAltHz = 0;
        }
        JSONObject calling = e.optJSONObject("callingHz");
        if (calling != null) {
            // A callingHz object sets only the bands it names; a missing "70cm" keeps the base's
            // 70 cm value.
            r.call2mHz = hz(calling, "2m", r.call2mHz);
            r.call70Hz = hz(calling, "70cm", r.call70Hz);
        }
        r.sstvHz = hz(e, "sstvHz", r.sstvHz);
        r.dapnetHz = hz(e, "dapnetHz", r.dapnetHz);
        if (e.has("weatherRadio") && !e.isNull("weatherRadio")) {
            r.weatherRadio = e.getBoolean("weatherRadio");
        }
        if (e.has("units") && !e.isNull("units")) {
            // Any units string other than "mi" selects kilometers.
            r.km = !"mi".equals(e.getString("units"));
        }
        r.stationIdMinutes = hz(e, "stationIdMinutes", r.stationIdMinutes);
        r.dmrCountryTg = hz(e, "dmrCountryTg", r.dmrCountryTg);
        JSONArray bands = e.optJSONArray("amateurBands");
        // An absent or empty array keeps the base's bands; a non-empty one replaces them entirely.
        if (bands != null && bands.length() > 0) {
            r.amateurBands = new long[bands.length()][];
            for (int i = 0; i < bands.length(); i++) {
                r.amateurBands[i] = new long[] {
                        bands.getJSONArray(i).getLong(0),
                        bands.getJSONArray(i).getLong(1)
                };
            }
        }
        // License-free services are never inherited from the base.
        JSONArray lf = e.optJSONArray("licenseFree");
        r.licenseFree = new ArrayList<>();
        if (lf != null) {
            for (int i = 0; i < lf.length(); i++) {
                JSONObject s = lf.getJSONObject(i);
                r.licenseFree.add(new Region.Service(s.getString("service"),
                        (int) s.getLong("lowHz"), (int) s.getLong("highHz"),
                        s.isNull("channels") ? 0 : s.getInt("channels"),
                        s.isNull("maxPowerW") ? 0.0 : s.getDouble("maxPowerW"),
                        s.optString("notes", "")));
            }
        }
        // Unverified marks: inherit the base's marks for fields this entry
        // does not set itself...
        Set<String> inherited = new HashSet<>();
        if (base != null) {
            for (String u : base.unverified) {
                // Example: a base mark "callingHz.2m" checks the top-level field "callingHz"; if
                // this entry sets callingHz, the mark is dropped even for a band the entry leaves
                // unset.
                String field = u.contains(".") ? u.substring(0, u.indexOf('.')) : u;
                if (!e.has(field) || e.isNull(field)) inherited.add(u);
            }
        }
        r.unverified = inherited;
        // ...then add the entry's own "unverified" list.
        JSONArray ua = e.optJSONArray("unverified");
        if (ua != null) {
            for (int i = 0; i < ua.length(); i++) {
                r.unverified.add(ua.getString(i));
            }
        }
        // Table entries start with no fields overridden.
        r.overridden = new HashSet<>();
        return r;
    }

    /** The region for an id: exact table hit -> a generic copy of the IARU
     *  base for a known ISO code not in the table -> null. */
    public Region resolve(String id) {
        if (id == null) return null;
        // Copies are returned so callers, such as withOverrides, never share state with the table.
        Region exact = byId.get(id);
        if (exact != null) return exact.copy();
        // An id that is neither in the table nor a JDK country code gives null, and current then
        // falls back to the not-chosen default.
        if (!isoCountries().contains(id)) return null;
        Region base = byId.get("iaru" + iaruOf(id));
        if (base == null) return null;
        Region g = base.copy();
        g.id = id;
        g.name = countryName(id);
        g.generic = true;
        return g;
    }

    public boolean hasEntry(String id) {
        return byId.containsKey(id);
    }

    /** The picker list: every ISO code with its table or English name,
     *  sorted by name, then the three IARU bases. [id, label] in display order. */
    public List<String[]> pickList() {
        List<String[]> out = new ArrayList<>();
        // Table entries whose ids are not ISO codes, such as the IARU bases, are not listed in
        // this loop; the bases are appended after sorting.
        for (String code : isoCountries()) {
            Region listed = byId.get(code);
            out.add(new String[] {code,
                    listed != null ? listed.name : countryName(code)});
        }
        // Sorted case-insensitively by the shown label, not by code.
        Collections.sort(out, (a, b) -> a[1].compareToIgnoreCase(b[1]));
        for (int i = 1; i <= 3; i++) {
            Region r = byId.get("iaru" + i);
            if (r != null) {
                out.add(new String[] {r.id,
                        Txt.s(R.string.channels_region_custom, r.name)});
            }
        }
        return out;
    }

    /** A copy of the defaults used while no region is chosen. */
    public Region unchosen() {
        // Returns a copy, while Region.cached hands out LEGACY itself when nothing is loaded.
        return LEGACY.copy();
    }

    /** {@link #unchosen()}'s value, built once per process. */
    static final Region LEGACY = legacy();

    /**
     * Runs in this class's static initialization, so the defaults exist before any table is parsed
     * and need no asset.
     */
    private static Region legacy() {
        Region l = new Region();
        l.id = "";
        l.name = "Not chosen";
        l.iaru = 2;
        // chosen false marks these as the not-chosen defaults; fields left unset here, such as
        // aprsAltHz, sstvHz and dmrCountryTg, stay 0, meaning none.
        l.chosen = false;
        l.aprsHz = 144390000;
        l.call2mHz = 146520000;
        l.call70Hz = 446000000;
        l.weatherRadio = true;
        l.km = false;
        l.stationIdMinutes = 10;
        l.amateurBands = new long[][] {
                {144000000L, 148000000L},
                {222000000L, 225000000L},
                {420000000L, 450000000L}
        };
        return l;
    }
}
