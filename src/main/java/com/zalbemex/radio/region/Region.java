/*
 * Holds the effective radio settings for one region and manages how that region is chosen, stored
 * and cached. The static side reads the "region" preference file and asks RegionTable for a base
 * Region by the stored id. It then layers the string overrides stored under "ov." keys on top
 * through withOverrides and keeps the result in a volatile cache. Every write path (ensureDefault,
 * choose, setOverride) clears that cache, and choose and setOverride rebuild it at once by calling
 * current. Instance methods format and test the values of one Region, and copy gives each caller
 * its own object so table entries are not changed through shared collections.
 */
package com.zalbemex.radio.region;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The operating region: APRS and calling frequencies, units, weather radio,
 * station-ID cadence, amateur bands and license-free services. Values come
 * from the bundled region table (an IARU region base, optionally overlaid by
 * a country entry), then the user's per-field overrides.
 *
 * <p>The chosen region and overrides live in the "region" preference file;
 * {@link #current(Context)} caches the effective instance until the choice
 * changes. {@link #ensureDefault} derives a first default once from SIM,
 * network or locale and flags the card; {@link #choose} records the user's
 * choice.
 */
public final class Region {
    /**
     * Name of the SharedPreferences file holding id, how, network, derived, card and the "ov."
     * override entries.
     */
    private static final String PREFS = "region";

    /**
     * Effective Region, read without locking; null means the next current call must rebuild it
     * from preferences and the table.
     */
    private static volatile Region cached;

    // Override keys, stored as strings under "ov." + key.
    public static final String APRS = "aprsHz";
    public static final String CALL2 = "call2m";
    public static final String CALL70 = "call70";
    public static final String SSTV = "sstvHz";
    public static final String WEATHER = "weatherRadio";
    public static final String UNITS = "units";
    public static final String STATION_ID = "stationIdMinutes";
    /**
     * Every override path (withOverrides, current, overrideCount, choose, setOverride) iterates or
     * checks this array, so a key missing from it is never stored, read or counted.
     */
    public static final String[] VALUES = {APRS, CALL2, CALL70, SSTV, WEATHER, UNITS, STATION_ID};

    /** IARU region 1..3. */
    public int iaru = 2;
    /** National APRS frequency; 0 = none designated. */
    public int aprsHz;
    /** Alternate APRS frequency; 0 = none. */
    public int aprsAltHz;
    /** Calling frequencies (2 m, 70 cm); 0 = none. */
    public int call2mHz, call70Hz;
    /** Designated SSTV frequency; 0 = none. */
    public int sstvHz;
    /** Paging frequency; 0 = none. */
    public int dapnetHz;
    /** Whether this region has weather radio. */
    public boolean weatherRadio;
    /** Kilometers + meters; false = miles + feet. */
    public boolean km;
    /** Minutes between station IDs; 0 = the default (10). */
    public int stationIdMinutes;
    /** DMR country talkgroup. */
    public int dmrCountryTg;
    /** Amateur bands: pairs {loHz, hiHz}. */
    public long[][] amateurBands = new long[0][];
    /** License-free services listed for this region in the bundled table. */
    public List<Service> licenseFree = new ArrayList<>();
    /** Fields (or "field.part" paths) the table marks as unverified. */
    public Set<String> unverified = new HashSet<>();
    /** False for the not-chosen default. */
    public boolean chosen = true;
    /** True when built from an IARU base for a country the table does not list. */
    public boolean generic;
    /** The keys the user overrode. */
    public Set<String> overridden = new HashSet<>();

    /** True when {@code unverifiedFlag} is marked unverified, or, with a
     *  non-null {@code fieldPath}, the path "unverifiedFlag.fieldPath" is. */
    public boolean unconfirmed(String unverifiedFlag, String fieldPath) {
        // Example: with unverified holding "callingHz.2m", unconfirmed("callingHz", "2m") is true
        // while unconfirmed("callingHz", null) is false.
        return unverified.contains(unverifiedFlag)
                || (fieldPath != null && unverified.contains(unverifiedFlag + "." + fieldPath));
    }

    /** Defensive copy. */
    public Region copy() {
        // The collections are rebuilt, so adding to the copy's licenseFree, unverified or
        // overridden leaves the source untouched.
        Region r = new Region();
        r.id = id;
        r.name = name;
        r.iaru = iaru;
        r.aprsHz = aprsHz;
        r.aprsAltHz = aprsAltHz;
        r.call2mHz = call2mHz;
        r.call70Hz = call70Hz;
        r.sstvHz = sstvHz;
        r.dapnetHz = dapnetHz;
        r.weatherRadio = weatherRadio;
        r.km = km;
        r.stationIdMinutes = stationIdMinutes;
        r.dmrCountryTg = dmrCountryTg;
        // clone copies only the outer array: the copy can swap in a new band list, but the {lo,
        // hi} pairs are the same arrays as in the source.
        r.amateurBands = amateurBands.clone();
        r.licenseFree = new ArrayList<>(licenseFree);
        r.unverified = new HashSet<>(unverified);
        r.generic = generic;
        r.chosen = chosen;
        r.overridden = new HashSet<>(overridden);
        return r;
    }

    /**
     * Empty for the not-chosen default; otherwise the table id, or the ISO code for a generic
     * region.
     */
    public String id = "";
    public String name = "";

    /** Whether a frequency lies in one of the amateur bands. */
    public boolean amateur(long hz) {
        // Both bounds are inclusive, so a frequency exactly on a band edge counts as amateur; an
        // empty band array gives false for every frequency.
        for (long[] b : amateurBands) {
            if (hz >= b[0] && hz <= b[1]) return true;
        }
        return false;
    }

    /** Station-ID cadence in ms (0 = the default, 10 min). */
    public long idEveryMs() {
        // Example: 0 or a negative value gives 10 * 60000 = 600000 ms, and 15 gives 900000 ms; the
        // long literal keeps the product in long arithmetic.
        return (stationIdMinutes <= 0 ? 10 : stationIdMinutes) * 60_000L;
    }

    /** The APRS frequency as shown, or "none" when none is designated. */
    public String aprsMhz() {
        return mhzShown(aprsHz);
    }

    /** "144.390" style MHz rendering with 3 decimals, Locale.US; "none" for 0. */
    public static String mhz(int hz) {
        // Example: 145500000 gives 145500000 / 1e6 = 145.5, printed as "145.500"; Locale.US keeps
        // the point as the decimal separator whatever the device locale, and negative values also
        // read "none".
        return hz <= 0 ? "none" : String.format(java.util.Locale.US, "%.3f", hz / 1e6);
    }

    /** MHz rendering through the shared formatter with 3 decimals; "none" for 0. */
    public static String mhzShown(int hz) {
        // Unlike mhz, the number goes through Txt.freqMhz, so its format follows that shared
        // formatter rather than a fixed locale.
        return hz <= 0 ? "none"
                : com.zalbemex.radio.i18n.Txt.freqMhz(hz, 3);
    }

    /** A new Region with {@code overrides} applied (string values): only keys
     *  in {@link #VALUES}, unparseable or out-of-range values skipped. */
    public Region withOverrides(java.util.Map<String, ?> overrides) {
        // Works on a copy so the receiver, often the cached instance or a table copy, is never
        // changed.
        Region r = copy();
        // Map keys outside VALUES are never looked at, and keys are applied in VALUES order.
        for (String k : VALUES) {
            Object v = overrides.get(k);
            if (v == null) continue;
            // Any value type is read by its string form, so an Integer 5 and the string " 5 " both
            // parse as 5.
            String s = String.valueOf(v).trim();
            try {
                switch (k) {
                    case APRS:
                        int h = Integer.parseInt(s);
                        // A non-positive APRS value is skipped entirely: the base frequency stays
                        // and the key is not marked overridden.
                        if (h <= 0) continue;
                        r.aprsHz = h;
                        break;
                    // Negative calling and SSTV values clamp to 0 (none) and still count as
                    // overridden; "-5" sets call2mHz to 0.
                    case CALL2: r.call2mHz = Math.max(0, Integer.parseInt(s)); break;
                    case CALL70: r.call70Hz = Math.max(0, Integer.parseInt(s)); break;
                    case SSTV: r.sstvHz = Math.max(0, Integer.parseInt(s)); break;
                    // Boolean.parseBoolean never throws: "true" in any letter case gives true,
                    // anything else, including "yes", gives false, and the key is recorded as
                    // overridden either way.
                    case WEATHER: r.weatherRadio = Boolean.parseBoolean(s); break;
                    case UNITS:
                        // Matching is exact and case-sensitive, so "KM" or "miles" is skipped and
                        // the base units stay.
                        if (!s.equals("km") && !s.equals("mi")) continue;
                        r.km = s.equals("km");
                        break;
                    case STATION_ID:
                        int m = Integer.parseInt(s);
                        // Accepts 0 to 60 inclusive; 0 means the 10-minute default, while 61 or -1
                        // leave the base value.
                        if (m < 0 || m > 60) continue;
                        r.stationIdMinutes = m;
                        break;
                    default:
                        continue;
                }
                // Reached only after a successful assignment, since each continue above skips it,
                // so overridden lists just the keys that changed the copy.
                r.overridden.add(k);
            } catch (NumberFormatException ignore) {
                /* bad value: skip this key, keep the rest */
            }
        }
        return r;
    }

    /** The display label for an override key; unknown keys are returned as is. */
    public static String label(String key) {
        switch (key) {
            case APRS: return Txt.s(R.string.channels_region_label_aprs);
            case CALL2: return Txt.s(R.string.channels_region_label_call2);
            case CALL70: return Txt.s(R.string.channels_region_label_call70);
            case SSTV: return Txt.s(R.string.channels_region_label_sstv);
            case WEATHER: return Txt.s(R.string.channels_region_label_weather);
            case UNITS: return Txt.s(R.string.channels_region_label_units);
            case STATION_ID: return Txt.s(R.string.channels_region_label_station_id);
        }
        return key;
    }

    /** How the effective value of a key is shown; unset frequencies read
     *  "none listed" and stationIdMinutes 0 reads as the default. */
    public String show(String key) {
        switch (key) {
            case APRS: return aprsHz > 0 ? mhzShown(aprsHz) + " MHz" : Txt.s(R.string.channels_region_none_listed);
            case CALL2: return call2mHz > 0 ? mhzShown(call2mHz) + " MHz" : Txt.s(R.string.channels_region_none_listed);
            case CALL70: return call70Hz > 0 ? mhzShown(call70Hz) + " MHz" : Txt.s(R.string.channels_region_none_listed);
            case SSTV: return sstvHz > 0 ? mhzShown(sstvHz) + " MHz" : Txt.s(R.string.channels_region_none_listed);
            case WEATHER: return Txt.s(weatherRadio ? R.string.channels_region_yes : R.string.channels_region_no);
            case UNITS: return Txt.s(km ? R.string.channels_region_km : R.string.channels_region_miles);
            case STATION_ID:
                return stationIdMinutes > 0
                        ? Txt.s(R.string.channels_region_id_every, stationIdMinutes)
                        : Txt.s(R.string.channels_region_id_default);
        }
        // Unknown keys show as an empty string.
        return "";
    }

    /** Picks a country from SIM, then network, then locale:
     *  {id, how, roaming network country or null}, or null when none is usable. */
    public static String[] derive(String sim, String network, String locale, Set<String> iso) {
        // Each source is normalised and validated separately, so an invalid SIM value falls
        // through to the network, then the locale.
        String fromSim = code(sim, iso);
        String fromNet = code(network, iso);
        String fromLoc = code(locale, iso);
        if (fromSim != null) {
            // Example: SIM "us" and network "ca" give {"US", "sim", "CA"}; when the network
            // matches the SIM or is unusable, the third element is null.
            String roam = (fromNet != null && !fromNet.equals(fromSim)) ? fromNet : null;
            return new String[] {fromSim, "sim", roam};
        }
        if (fromNet != null) {
            return new String[] {fromNet, "network", null};
        }
        if (fromLoc != null) {
            return new String[] {fromLoc, "locale", null};
        }
        return null;
    }

    static String code(String raw, Set<String> iso) {
        if (raw == null) return null;
        String c = raw.trim().toUpperCase(Locale.US);
        // Example: " de " becomes "DE" and is accepted if iso holds it; "USA", an empty string or
        // "ZZ" give null.
        if (c.matches("[A-Z]{2}") && iso.contains(c) && !c.equals("ZZ")) return c;
        return null;
    }

    /** Text describing how the region was found. */
    public static String howText(String how) {
        // Any how value other than the three derivation sources, including "user", an empty string
        // or null, gets the user text.
        return Txt.s(
                "sim".equals(how) ? R.string.channels_region_how_sim
                        : "network".equals(how) ? R.string.channels_region_how_network
                                : "locale".equals(how) ? R.string.channels_region_how_locale
                                        : R.string.channels_region_how_user);
    }

    // ---- persistence and the live current instance ----------------------------

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The bundled region table, parsed once per process; a missing or
     *  malformed asset throws IllegalStateException. */
    public static RegionTable table(Context ctx) {
        // Double-checked locking: the volatile field is read once without a lock, and only a null
        // result enters the synchronized block, where it is checked again so the asset is parsed
        // at most once.
        RegionTable t = table;
        if (t == null) synchronized (Region.class) {
            if (table == null) {
                try (InputStream in = ctx.getAssets().open("regions/regions.json")) {
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    // read returns -1 at end of stream, which ends the loop; all bytes are
                    // collected before decoding so multi-byte UTF-8 characters are never split
                    // across buffers.
                    for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    table = RegionTable.parse(new String(out.toByteArray(),
                            java.nio.charset.StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // Read and parse failures both surface as IllegalStateException and leave
                    // table null, so a later call tries the load again.
                    throw new IllegalStateException("regions.json: " + e, e);
                }
            }
            t = table;
        }
        return t;
    }

    private static volatile RegionTable table;

    /** The effective instance: the chosen region with the user's overrides,
     *  cached until something changes. An id the table cannot resolve falls
     *  back to the not-chosen default. */
    public static Region current(Context ctx) {
        // A cache hit returns the same shared instance to every caller until a write clears it.
        Region r = cached;
        if (r != null) return r;
        SharedPreferences p = prefs(ctx);
        RegionTable t = table(ctx);
        String chosen = p.getString("id", null);
        // No stored id means the not-chosen default; an id that resolve rejects also lands there
        // through the next line.
        Region base = chosen == null ? t.unchosen() : t.resolve(chosen);
        if (base == null) base = t.unchosen();
        // Only the keys in VALUES are read as overrides.
        Map<String, ?> raw = p.getAll();
        // Strips the "ov." prefix so withOverrides sees plain keys; other entries such as id or
        // card are never passed along.
        Map<String, Object> ov = new HashMap<>();
        for (String k : VALUES) {
            if (raw.containsKey("ov." + k)) ov.put(k, raw.get("ov." + k));
        }
        // Fully built before being published, so threads reading cached see only a complete
        // instance.
        r = base.withOverrides(ov);
        cached = r;
        return r;
    }

    /** The cached instance, or the legacy defaults when none is loaded. */
    public static Region cached() {
        // Never returns null and needs no Context; before current has run, it yields the shared
        // LEGACY instance itself.
        Region r = cached;
        return r != null ? r : RegionTable.LEGACY;
    }

    /** Whether distances are shown in km (else miles). */
    public static boolean km() {
        // Reflects the last loaded instance, so it reads miles until current has run once.
        return cached().km;
    }

    /** Once per install: derives a default region from SIM, network or locale
     *  and flags the card so the user is asked to confirm it. */
    public static void ensureDefault(Context ctx) {
        SharedPreferences p = prefs(ctx);
        // The "derived" flag makes derivation one-shot; a later SIM or network change does not
        // alter the region.
        if (p.getBoolean("derived", false)) return;
        // Both flags are written even if detection below throws, so a failed derivation still
        // counts as done and the card is still shown.
        SharedPreferences.Editor ed = p.edit().putBoolean("derived", true).putBoolean("card", true);
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String sim = null;
            if (tm != null) {
                try {
                    // Each telephony query is guarded separately, so a failed SIM query still lets
                    // the network query run.
                    sim = tm.getSimCountryIso();
                } catch (Throwable ignore) {
                    sim = null;
                }
            }
            String network = null;
            if (tm != null) {
                try {
                    network = tm.getNetworkCountryIso();
                } catch (Throwable ignore) {
                    network = null;
                }
            }
            // The locale country is the last resort; an empty getCountry result is rejected by
            // code.
            String[] d = derive(sim, network, Locale.getDefault().getCountry(),
                    RegionTable.isoCountries());
            if (d != null) {
                ed.putString("id", d[0]).putString("how", d[1]);
                if (d[2] != null) ed.putString("network", d[2]);
            }
        } catch (Throwable ignore) {
            /* derivation is best effort */
        }
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the next current call sees the new id.
        ed.apply();
        cached = null;
    }

    public static boolean cardPending(Context ctx) {
        return prefs(ctx).getBoolean("card", false);
    }

    public static void dismissCard(Context ctx) {
        prefs(ctx).edit().putBoolean("card", false).apply();
    }

    public static String how(Context ctx) {
        return prefs(ctx).getString("how", "");
    }

    /** The network country when it differs from the SIM's, else null. */
    public static String roamingIn(Context ctx) {
        return prefs(ctx).getString("network", null);
    }

    public static boolean isChosen(Context ctx) {
        // ensureDefault also stores "id" when it finds a country, so this is true after a
        // successful derivation, not only after choose.
        return prefs(ctx).getString("id", null) != null;
    }

    /** Number of stored overrides. */
    public static int overrideCount(Context ctx) {
        SharedPreferences p = prefs(ctx);
        int n = 0;
        for (String k : VALUES) {
            // Counts stored entries, including values that withOverrides would skip as
            // unparseable.
            if (p.contains("ov." + k)) n++;
        }
        return n;
    }

    /** Adopt a region as the user's choice and dismiss the card; when
     *  {@code broadNamed} is set, all overrides are cleared too. */
    public static void choose(Context ctx, String id, boolean broadNamed) {
        // Removing "network" drops the roaming note once the user picks a region.
        SharedPreferences.Editor ed = prefs(ctx).edit()
                .putString("id", id).putString("how", "user")
                .remove("network").putBoolean("card", false);
        if (broadNamed) {
            // Without broadNamed, the stored overrides survive and current applies them to the new
            // region.
            for (String k : VALUES) ed.remove("ov." + k);
        }
        ed.apply();
        cached = null;
        // Rebuilds the cache at once, so cached() and km() reflect the choice without waiting for
        // another current call.
        current(ctx);
    }

    /** Store one field override (null = clear). Unknown keys are ignored. */
    public static void setOverride(Context ctx, String key, String value) {
        // Filtering here keeps the stored keys within the set that current reads back.
        if (!Arrays.asList(VALUES).contains(key)) return;
        SharedPreferences.Editor ed = prefs(ctx).edit();
        if (value == null) {
            ed.remove("ov." + key);
        } else {
            // Stored raw; only withOverrides parses it, so an unparseable value is kept but has no
            // effect.
            ed.putString("ov." + key, value);
        }
        ed.apply();
        cached = null;
        current(ctx);
    }

    /** Drop the cached instance. */
    public static void invalidate() {
        cached = null;
    }

    /** Test seam: sets the table and the cached instance directly. */
    public static void setForTest(RegionTable t, Region instance) {
        // Replaces both static fields directly, bypassing the asset load and the preference read.
        table = t;
        cached = instance;
    }


    /** A license-free service from the {@code licenseFree} table entries. */
    public static final class Service {
        /**
         * Frequencies are int Hz narrowed from JSON longs; channels 0 and maxPowerW 0.0 stand for
         * values the table left null.
         */
        public final String name;
        public final int lowHz, highHz, channels;
        public final double maxPowerW;
        public final String notes;

        Service(String name, int lowHz, int highHz, int channels, double maxPowerW, String notes) {
            this.name = name;
            this.lowHz = lowHz;
            this.highHz = highHz;
            this.channels = channels;
            this.maxPowerW = maxPowerW;
            this.notes = notes;
        }

        /**
         * Both bounds are inclusive.
         */
        public boolean covers(int hz) {
            return hz >= lowHz && hz <= highHz;
        }
    }
}
