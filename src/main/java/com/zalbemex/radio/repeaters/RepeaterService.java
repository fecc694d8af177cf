/*
 * Finds, programs and undoes repeater channels. nearby() downloads or reuses three cached public
 * repeater listings, fills in rough positions for entries that have none, merges the lists, and
 * keeps only repeaters close enough that the radio can tune. plan() and preview() turn a chosen
 * repeater into a channel plan. program() writes the plan's contacts, zone and channels to the
 * store and logs their ids as a "run" in prefs, so undo() can later remove exactly those ids. The
 * talkgroup-name map is static, guarded by the class lock and shared by every instance.
 */
package com.zalbemex.radio.repeaters;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.zalbemex.ChannelStore;
import com.zalbemex.DeviceProfile;
import com.zalbemex.R;
import com.zalbemex.radio.dsp.ToneConverter;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.region.Region;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Glue between the network/cache layer and the store: fetch and merge the
 * public repeater listings, filter them by location and radio, plan and program
 * the result (zone + channels + any contacts), and remove a run with a single
 * undo. Recorded ids drive the removal, nothing is found by name.
 */
public final class RepeaterService {

    private static final String TAG = "Repeaters";
    /**
     * One day in milliseconds, 86,400,000; the cache ages below are multiples of it, for example 7
     * * DAY = 604,800,000 ms.
     */
    private static final long DAY = 86_400_000L;

    /**
     * Memoised parse of the talkgroup-name file, shared by all instances. It is read and written
     * only under the RepeaterService.class lock, together with tgVersion.
     */
    private static Map<Integer, String> tgNames;
    private static String tgVersion;

    /**
     * Shared immutable empty list returned when a listing cannot be loaded, so callers must not
     * add to a list they get back.
     */
    private static final List<RepeaterModels.Repeater> NONE = Collections.emptyList();
    /**
     * In-memory cache of geocoded admin areas, keyed by RepeaterCache.cell. An empty string marks
     * a cell that the geocoder answered without an admin area.
     */
    private static final Map<String, String> REGION_BY_CELL = new HashMap<>();

    private final Context ctx;
    private final ChannelStore store;
    private final SharedPreferences prefs;

    public RepeaterService(Context ctx, ChannelStore store) {
        this.ctx = ctx.getApplicationContext();
        this.store = store;
        // Private prefs file that holds the JSON array of programmed runs under "runs".
        this.prefs = this.ctx.getSharedPreferences("repeaters", Context.MODE_PRIVATE);
    }

    // ---------- listing cache ----------

    private File dir() {
        // listings live in the no-backup dir; files left in the old cache location are moved over
        File d = new File(ctx.getNoBackupFilesDir(), "repeaters");
        // If the no-backup directory can't be created, the plain files dir serves instead, and no
        // migration runs.
        if (!d.isDirectory() && !d.mkdirs()) return ctx.getFilesDir();
        // The migration check runs on every call; once a file has been moved its legacy copy is
        // gone, so later passes do nothing.
        for (String f : FILES) {
            File legacy = new File(ctx.getCacheDir(), f);
            File moved = new File(d, f);
            // A legacy file is moved only when the new location has no copy yet, so a newer
            // download is never overwritten by an old one.
            if (legacy.exists() && !moved.exists()
                    && !legacy.renameTo(moved)) {
                try {
                    // The copy path keeps the original modification time because ensure() judges
                    // freshness by lastModified; without it a migrated stale listing would look
                    // freshly downloaded.
                    java.nio.file.Files.copy(legacy.toPath(), moved.toPath());
                    moved.setLastModified(legacy.lastModified());
                    legacy.delete();
                } catch (Throwable ignored) { /* leave it: a re-download beats a crash */ }
            }
        }
        return d;
    }

    /** Cache files the repeater layer owns. */
    static final String[] FILES = {"repeaters_bm.json", "repeaters_hearham.json",
            "repeaters_radioid.json", "repeaters_tgnames.json"};

    /**
     * Returns the cache file for name, downloading it only when forced, missing, or older than
     * maxAge (measured from the file's modification time). Any download failure is logged and the
     * existing file, which may not exist, is returned anyway.
     */
    private File ensure(String name, String url, long maxAge, boolean force, String accept) {
        File f = new File(dir(), name);
        if (!force && f.exists() && System.currentTimeMillis() - f.lastModified() < maxAge) {
            return f;
        }
        try {
            // This is fetched over HTTP with the given Accept header; no request body is sent.
            HttpClient.Response r = HttpClient.get(url, null, 0, accept);
            if (r.isOk()) {
                // The body goes to a ".part" sibling first and is then renamed over the real file.
                File tmp = new File(f.getPath() + ".part");
                java.nio.file.Files.write(tmp.toPath(),
                        r.bodyUtf8().getBytes(StandardCharsets.UTF_8));
                // atomic: a crashed/killed write must not leave a truncated listing
                if (!tmp.renameTo(f)) {
                    // When rename fails (for instance across filesystems), the copy replaces the
                    // old file and the temp file is then deleted.
                    java.nio.file.Files.copy(tmp.toPath(), f.toPath(),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    tmp.delete();
                }
            } else {
                Log.w(TAG, name + ": HTTP " + r.code);
            }
        } catch (Throwable t) {
            Log.w(TAG, name + ": " + t);
        }
        return f; // the cached file, if any, still serves
    }

    /**
     * Loads one listing through ensure() and the given parser. A null result or any exception
     * appends the unavailable message to status and yields NONE, so one broken source never stops
     * the others.
     */
    private List<RepeaterModels.Repeater> load(String file, String url,
                                               long maxAge, boolean force, RepeaterCache.Parser src,
                                               int unavailableRes, StringBuilder status,
                                               long now) {
        try {
            List<RepeaterModels.Repeater> l = RepeaterCache.list(
                    ensure(file, url, maxAge, force, "application/json"), src, now);
            if (l != null) return l;
        } catch (Throwable t) {
            Log.w(TAG, file + ": " + t);
        }
        status.append(Txt.s(unavailableRes));
        return NONE;
    }

    // ---------- search ----------

    /**
     * Loads the three listings (refreshing them when stale or forced), merges
     * them and keeps the usable repeaters within radiusKm. A summary is
     * appended to status. Heavy by nature, so callers run it off the UI thread.
     */
    public List<RepeaterModels.Repeater> nearby(double lat, double lon, double radiusKm,
                                          boolean force, StringBuilder status) {
        // t0 serves as the timing start and also as the "now" handed to parsing and to staleLast,
        // so one search uses a single clock reading.
        long t0 = System.currentTimeMillis();
        // Snapshots of RepeaterCache's counters; the differences logged at the end show how much
        // parsing and merging this call caused.
        int parses0 = RepeaterCache.parses;
        int merges0 = RepeaterCache.merges;
        List<RepeaterModels.Repeater> bm = load("repeaters_bm.json",
                BrandMeisterSource.DEVICE_LIST_URL,
                7 * DAY, force, (s, n) -> BrandMeisterSource.parseDeviceList(s, n).repeaters,
                R.string.channels_rep_unavailable_bm, status, t0);
        List<RepeaterModels.Repeater> hearham = load("repeaters_hearham.json",
                HearhamSource.URL, 30 * DAY, force,
                HearhamSource::parse, R.string.channels_rep_unavailable_hh, status, t0);
        List<RepeaterModels.Repeater> radioId = load("repeaters_radioid.json",
                RadioIdRepeaterSource.URL, 7 * DAY, force,
                RadioIdRepeaterSource::parse, R.string.channels_rep_unavailable_rid,
                status, t0);
        // Geocoding has to happen before merging and distance filtering, otherwise entries without
        // coordinates could never fall within the radius.
        geocodeMissing(radioId, lat, lon);
        List<RepeaterModels.Repeater> all = RepeaterCache.merged(bm, hearham, radioId);
        boolean dmr = DeviceProfile.detect().dmr();
        // only what the radio can tune: in radio range and in the device's bands;
        // FM always, DMR only on DMR hardware
        List<RepeaterModels.Repeater> near = RepeaterCache.within(all, lat, lon, radiusKm,
                r -> GeoUtil.inRadioRange(r.rxHz) && DeviceProfile.inBands(r.rxHz)
                        && (r.txHz <= 0 || DeviceProfile.inBands(r.txHz))
                        && (r.fm || dmr));
        RepeaterModels.staleLast(near, t0);
        // The radius is shown in km or miles depending on Region.km(). For example, 80 km becomes
        // 80 / 1.609344 = 49.7, which formats as "50".
        status.append(Txt.s(R.string.channels_rep_known,
                        bm.size(), hearham.size(), radioId.size(), near.size(),
                        Region.km() ? String.format(Locale.US, "%.0f km", radiusKm)
                                : Txt.s(R.string.channels_rep_miles,
                                        String.format(Locale.US, "%.0f",
                                                radiusKm / 1.609344))));
        Log.i(TAG, "nearby: " + (System.currentTimeMillis() - t0) + " ms, "
                + (RepeaterCache.parses - parses0) + " lists parsed, "
                + (RepeaterCache.merges - merges0) + " merges, "
                + near.size() + " of " + all.size() + " within "
                + Math.round(radiusKm) + " km");
        return near;
    }

    /** The operator's home region (admin area) from the geocoder, cached per
     *  cell in memory and in prefs. Null when unknown. */
    private String myRegion(double lat, double lon) {
        // Positions in the same cell share one lookup result.
        String cell = RepeaterCache.cell(lat, lon);
        synchronized (REGION_BY_CELL) {
            // containsKey, not a null test, so a cached "no region" (empty string) also ends the
            // search here.
            if (REGION_BY_CELL.containsKey(cell)) {
                String v = REGION_BY_CELL.get(cell);
                return v == null || v.isEmpty() ? null : v;
            }
        }
        SharedPreferences geo = ctx.getSharedPreferences("geocode", Context.MODE_PRIVATE);
        String key = "region:" + cell, hit = geo.getString(key, null);
        // A prefs miss is the only case that reaches the network geocoder.
        if (hit == null) {
            try {
                List<Address> r = new Geocoder(ctx, Locale.US)
                        .getFromLocation(lat, lon, 1);
                // A result with no admin area is stored as "" so it isn't looked up again; the
                // method still returns null for it.
                hit = r != null && !r.isEmpty() && r.get(0).getAdminArea() != null
                        ? r.get(0).getAdminArea() : "";
                geo.edit().putString("region:" + cell, hit).apply();
            } catch (Throwable t) {
                // The failure is not written to memory or prefs, so the next call tries again.
                return null; // lookup error: unknown, retried next call
            }
        }
        synchronized (REGION_BY_CELL) { REGION_BY_CELL.put(cell, hit); }
        return hit.isEmpty() ? null : hit;
    }

    /**
     * Gives repeaters without coordinates an approximate position from their
     * city, region and country via the geocoder. Results, misses included
     * (stored as "0,0"), are cached in prefs. At most 60 lookups per call, and
     * entries whose region differs from the operator's own are skipped.
     */
    private void geocodeMissing(List<RepeaterModels.Repeater> radioId, double lat, double lon) {
        // This skips quietly when there is nothing to resolve or the platform has no geocoder
        // backend.
        if (radioId.isEmpty() || !android.location.Geocoder.isPresent()) return;
        SharedPreferences geo = ctx.getSharedPreferences("geocode", Context.MODE_PRIVATE);
        // lookup budget for this call; the operator's region is only fetched once a lookup is needed
        int budget = 60;
        // regionKnown separates "not fetched yet" from a fetched null region, so myRegion() runs
        // at most once per call.
        boolean regionKnown = false;
        String myRegion = null;
        for (RepeaterModels.Repeater r : radioId) {
            // Entries that already have coordinates or have no city are never geocoded.
            if (r.hasCoords || r.city == null || r.city.trim().isEmpty()) continue;
            if (RepeaterCache.geoDone(radioId, r)) continue; // already resolved this session
            // The lookup key is "city, region, country", with empty parts dropped. For example,
            // city "Springfield", no region, country "US" gives "Springfield, US". The same key is
            // used for the prefs cache.
            String key = r.city + (r.region == null || r.region.isEmpty() ? "" : ", " + r.region)
                    + (r.country == null || r.country.isEmpty() ? "" : ", " + r.country);
            key = key.trim();
            String hit = geo.getString(key, null);
            if (hit != null) {
                String[] p = hit.split(",");
                // A stored "0,0" parses to hasCoords false, so a cached miss leaves the entry
                // without a position and still marks it resolved.
                if (p.length == 2) {
                    r.lat = Double.parseDouble(p[0]);
                    r.lon = Double.parseDouble(p[1]);
                    r.hasCoords = r.lat != 0 || r.lon != 0;
                    r.approx = true; // city-level position
                }
                RepeaterCache.geoResolved(r, r.hasCoords);
                continue;
            }
            // Cached hits above cost no budget; only real geocoder calls are rationed.
            if (budget <= 0) continue;
            if (!regionKnown) {
                myRegion = myRegion(lat, lon);
                regionKnown = true;
            }
            // same-region guard: skip entries whose known region is not the operator's
            if (myRegion != null) {
                if (r.region != null && !r.region.isEmpty()) {
                    // An entry is skipped when its region neither equals the operator's (ignoring
                    // case) nor is a prefix of it. For example, with myRegion "California", region
                    // "Cal" passes and "Nevada" is skipped. Entries with no region, or calls where
                    // the operator's region is unknown, are not filtered.
                    if (!r.region.equalsIgnoreCase(myRegion)
                            && !myRegion.toLowerCase(Locale.US)
                                    .startsWith(r.region.toLowerCase(Locale.US)))
                        continue;
                }
            }
            // Budget is spent before the call, so a lookup that throws still counts.
            budget--;
            try {
                List<Address> a = new Geocoder(ctx, Locale.US).getFromLocationName(key, 1);
                if (a != null && !a.isEmpty()) {
                    r.lat = a.get(0).getLatitude();
                    r.lon = a.get(0).getLongitude();
                    r.hasCoords = true;
                    r.approx = true;
                    // coordinates are cached: resolve once, never again
                    geo.edit().putString(key, r.lat + "," + r.lon).apply();
                } else {
                    // a real "no results" definitively resolves it
                    geo.edit().putString(key, "0,0").apply();
                }
                RepeaterCache.geoResolved(r, r.hasCoords);
            } catch (Throwable t) {
                // After one exception the rest of the loop uses only prefs hits. Nothing is cached
                // for this key, so it is retried on a later call.
                budget = 0; // lookup failed: no more lookups this call
            }
        }
    }

    /**
     * Talkgroups of a repeater: its own list if the listing had one, else
     * BrandMeister's talkgroups for its DMR id, cached for a day, with missing
     * names filled in from the talkgroup name list.
     */
    public List<RepeaterModels.Talkgroup> talkgroups(RepeaterModels.Repeater rep) {
        // talkgroups are added to rep.talkgroups below, so a second call for the same repeater
        // returns here.
        if (!rep.talkgroups.isEmpty()) return rep.talkgroups; // the listing brought its own
        // Without a positive DMR id there is nothing to fetch; a new empty list is returned and
        // rep is left unchanged.
        if (rep.dmrId <= 0) return new ArrayList<>();
        // There is one cache file per DMR id; it is used without refetching while under a day old.
        File f = new File(dir(), "repeater_tg_" + rep.dmrId + ".json");
        String json = null;
        try {
            if (f.exists() && System.currentTimeMillis() - f.lastModified() < DAY)
                json = new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Throwable ignored) { }
        if (json == null) {
            try {
                json = BrandMeisterSource.fetchDeviceTalkgroupsJson(rep.dmrId);
                java.nio.file.Files.write(f.toPath(), json.getBytes(StandardCharsets.UTF_8));
            } catch (Throwable t) {
                Log.w(TAG, "talkgroups: " + t);
                try { // offline: whatever we last knew
                    // On fetch failure even a stale per-repeater file is read, so offline use
                    // still shows the last known talkgroups.
                    if (f.exists()) json = new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                } catch (Throwable ignored) { }
            }
        }
        if (json != null) rep.talkgroups.addAll(BrandMeisterSource.parseDeviceTalkgroups(json));
        // Calling tgNames() here may download the name list once it is older than 30 days.
        Map<Integer, String> names = tgNames();
        for (RepeaterModels.Talkgroup tg : rep.talkgroups)
            if ((tg.name == null || tg.name.isEmpty()) && names.containsKey(tg.id))
                tg.name = names.get(tg.id);
        return rep.talkgroups;
    }

    // ---------- worldwide talkgroup names ----------

    /** Names of the whole BrandMeister talkgroup namespace, list refreshed monthly. */
    public Map<Integer, String> tgNames() {
        // This always goes through ensure(), so a stale or missing name list is downloaded before
        // parsing.
        File f = ensure("repeaters_tgnames.json",
                BrandMeisterSource.TALKGROUP_MAP_URL, 30 * DAY, false,
                "application/json");
        synchronized (RepeaterService.class) {
            // parsed again only when the file's version changes
            String v = f.exists() ? RepeaterCache.version(f) : "";
            // A fresh parse happens only when RepeaterCache.version(f) changes; otherwise every
            // caller gets the same shared map.
            if (tgNames != null && v.equals(tgVersion)) return tgNames;
            Map<Integer, String> m = new HashMap<>();
            try {
                // A missing or unparsable file leaves m empty, and that empty map is memoised
                // under the current version.
                if (f.exists()) m = BrandMeisterSource.parseTalkgroupNames(
                        new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            } catch (Throwable t) {
                Log.w(TAG, "talkgroup names: " + t);
            }
            tgNames = m;
            tgVersion = v;
            return m;
        }
    }

    /** The worldwide talkgroup-name map, if its cache file exists. Never
     *  downloads — {@link #tgNames} does. The parse is memoised on the file's
     *  version. Empty when never downloaded. */
    public Map<Integer, String> cachedTgNames() {
        // Unlike tgNames(), this only reads the existing file and does not call ensure().
        File f = new File(dir(), "repeaters_tgnames.json");
        if (!f.exists()) return new HashMap<>();
        synchronized (RepeaterService.class) {
            String v = RepeaterCache.version(f);
            if (tgNames != null && v.equals(tgVersion)) return tgNames;
            Map<Integer, String> m = new HashMap<>(); // failure caches the empty parse too
            try {
                m = BrandMeisterSource.parseTalkgroupNames(
                        new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            } catch (Throwable t) { Log.w(TAG, "tgnames cache: " + t); }
            tgNames = m;
            tgVersion = v;
            return m;
        }
    }

    // ---------- plan + program ----------

    public RepeaterPlanner.Plan plan(RepeaterModels.Repeater rep, Set<Integer> talkIds) {
        // Plans use the current talkgroup names (which may trigger a download) and whether the
        // hardware supports DMR.
        return RepeaterPlanner.plan(rep, talkIds, tgNames(),
                DeviceProfile.detect().dmr());
    }

    /**
     * Builds a multi-line summary: one line per planned channel with a marker for its kind (FM,
     * the "talk" role, or other DMR), then a contacts count, the zone name and any warnings.
     */
    public static String preview(RepeaterPlanner.Plan p) {
        StringBuilder s = new StringBuilder();
        for (RepeaterPlanner.ChannelSpec c : p.channels) {
            s.append(c.isFm() ? "\uD83D\uDCFB "
                            : "talk".equals(c.role) ? "\uD83D\uDDE3 " : "\uD83D\uDC42 ")
             .append(c.name)
             .append(c.isFm() ? "" : "  TS" + (c.slotIndex + 1) + " TG " + c.txContact)
             .append('\n');
        }
        if (!p.contactsNeeded.isEmpty()) {
            s.append(Txt.p(R.plurals.channels_rep_preview_contacts, p.contactsNeeded.size(),
                            p.contactsNeeded.size()))
             .append('\n');
        }
        s.append(Txt.s(R.string.channels_rep_preview_zone, p.zoneName));
        for (String w : p.warnings) s.append("\n⚠ ").append(w);
        return s.toString();
    }

    /**
     * Copies the repeater's coordinates and a readable location onto the
     * channel, marked as approximate when the position came from the geocoder.
     */
    static void applyLocation(ChannelStore.Channel c, RepeaterModels.Repeater r) {
        // Coordinates of exactly 0,0 are treated as absent, and the channel keeps its previous lat
        // and lon.
        if (r.hasCoords && (r.lat != 0 || r.lon != 0)) {
            c.lat = r.lat;
            c.lon = r.lon;
        }
        // city, region; the callsign when neither is known
        StringBuilder loc = new StringBuilder();
        // For example, city "Leeds" and region "West Yorkshire" give "Leeds, West Yorkshire".
        if (r.city != null && !r.city.trim().isEmpty()) loc.append(r.city.trim());
        if (r.region != null && !r.region.trim().isEmpty())
            loc.append(loc.length() > 0 ? ", " : "").append(r.region.trim());
        // The callsign is used only for a geocoded position with no text, so that an approximate
        // pin still gets a label.
        if (loc.length() == 0 && r.approx && r.hasCoords && r.callsign != null)
            loc.append(r.callsign);
        // With nothing to show, c.location keeps its previous value.
        if (loc.length() == 0) return;
        c.location = (r.approx && r.hasCoords)
                ? Txt.s(R.string.channels_rep_location_approx, loc.toString()) : loc.toString();
    }

    // ---------- program + undo log ----------

    public String program(RepeaterModels.Repeater rep, RepeaterPlanner.Plan plan) {
        // Writes contacts, zone and channels in that order, then appends an undo record.
        // Everything runs in one try block: the record is written only after every insert
        // succeeded, and an exception returns the failure text without logging a run.
        JSONObject run = new JSONObject();
        List<Long> ids = new ArrayList<>();
        List<Integer> contacts = new ArrayList<>();
        try {
            // Existing contacts are matched by number; only numbers not already in the store are
            // inserted and listed in the run, so undo never deletes a contact that existed before.
            Map<Integer, String> known = new HashMap<>();
            for (ChannelStore.Contact k : store.contacts()) known.put(k.number, k.name);
            for (Map.Entry<Integer, String> nc : plan.contactsNeeded.entrySet()) {
                if (known.containsKey(nc.getKey())) continue;
                ChannelStore.Contact c = new ChannelStore.Contact();
                c.number = nc.getKey();
                c.type = 1;
                c.name = nc.getValue();
                store.insertContact(c);
                contacts.add(c.number);
            }
            ChannelStore.Zone z = null;
            // The zone is matched by name with no break, so when several zones share the name, the
            // last one listed is used.
            for (ChannelStore.Zone x : store.zones())
                if (x.name.equals(plan.zoneName)) z = x;
            // This flag tells undo() whether to delete the whole zone or only prune it.
            boolean zoneCreated = z == null;
            if (z == null) {
                z = new ChannelStore.Zone();
                z.name = plan.zoneName;
                z.numbers = new int[0];
                // A new zone is saved first so it has an id to record in the run.
                z.id = store.saveZone(z);
            }
            List<Integer> members = new ArrayList<>();
            for (int n : z.numbers) members.add(n);
            for (RepeaterPlanner.ChannelSpec spec : plan.channels) {
                ChannelStore.Channel c = new ChannelStore.Channel();
                c.name = spec.name;
                c.type = spec.type;
                // Frequencies are stored as int Hz, narrowed from the plan's values.
                c.rxFreq = (int) spec.rxHz;
                c.txFreq = (int) spec.txHz;
                c.power = 1;
                c.relay = 2;  // a repeater is always a repeater
                c.sq = 2;
                if (spec.isFm()) {
                    c.band = ChannelStore.band(spec.rxHz, spec.bandwidth);
                    c.interrupt = 0;
                    c.contactType = 0;
                    c.encryptSw = 2;
                    try {
                        // tones as type + sub-code
                        c.rxType = ToneConverter.parseType(spec.toneDown);
                        // The sub-code is parsed only when parseType gives a nonzero type.
                        c.rxSubCode = c.rxType == 0 ? 0 : ToneConverter.parseSubCode(spec.toneDown);
                    } catch (Throwable ignored) { }
                    try {
                        c.txType = ToneConverter.parseType(spec.toneUp);
                        c.txSubCode = c.txType == 0 ? 0 : ToneConverter.parseSubCode(spec.toneUp);
                    } catch (Throwable ignored) { }
                } else {
                    c.band = 1;
                    c.cc = spec.cc;
                    // Both the receive and transmit time slots come from the plan's single
                    // zero-based slotIndex.
                    c.inSlot = c.outSlot = spec.slotIndex;
                    c.mode = 4;
                    c.contactType = 1;
                    c.txContact = spec.txContact;
                    // The group list is cloned so the channel doesn't share its array with the
                    // plan.
                    c.groups = spec.groups.clone();
                    c.interrupt = 2;
                    c.encryptSw = 2;
                }
                applyLocation(c, rep);
                // Channel ids, not names, are what undo() uses to find these channels again.
                long id = store.insert(c);
                ids.add(id);
                // The member list records c.number as it stands after insert.
                members.add(c.number);
            }
            // For example, existing members [3, 7] plus new channel numbers 12 and 13 give [3, 7,
            // 12, 13].
            z.numbers = new int[members.size()]; // existing members first, then the new channels
            for (int i = 0; i < members.size(); i++) z.numbers[i] = members.get(i);
            store.saveZone(z);

            // runId is the programming time in milliseconds and is what undo() and runs() key on.
            run.put("runId", System.currentTimeMillis());
            run.put("callsign", rep.callsign);
            run.put("key", rep.key);
            run.put("zoneId", z.id);
            run.put("zoneCreated", zoneCreated);
            run.put("channels", new JSONArray(ids));
            run.put("contacts", new JSONArray(contacts));
            run.put("name", plan.zoneName);
            JSONArray runs = new JSONArray(prefs.getString("runs", "[]"));
            // The new run is appended last, so the array is ordered oldest first.
            runs.put(run);
            while (runs.length() > 25) runs.remove(0); // keep the last 25 runs
            prefs.edit().putString("runs", runs.toString()).apply();

            return contacts.isEmpty()
                    ? Txt.p(R.plurals.channels_rep_programmed, plan.channels.size(), plan.channels.size(), plan.zoneName)
                    : Txt.p(R.plurals.channels_rep_programmed_contacts, plan.channels.size(), plan.channels.size(), plan.zoneName, contacts.size());
        } catch (Throwable t) {
            Log.w(TAG, "program: " + t);
            return Txt.s(R.string.channels_rep_failed, String.valueOf(t.getMessage()));
        }
    }

    /**
     * Lists recorded runs newest first by walking the stored array backwards. A malformed log
     * yields whatever was read before the error.
     */
    public List<Run> runs() {
        List<Run> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(prefs.getString("runs", "[]"));
            for (int i = a.length() - 1; i >= 0; i--) {
                JSONObject o = a.getJSONObject(i);
                Run r = new Run();
                r.id = o.getLong("runId");
                r.name = o.optString("name");
                r.callsign = o.optString("callsign");
                out.add(r);
            }
        } catch (Throwable ignored) { }
        return out;
    }

    /**
     * Removes one run's channels and contacts by their recorded ids and numbers, then deletes or
     * prunes its zone and drops the run from the log. An unknown runId returns a not-found message
     * and changes nothing.
     */
    public String undo(long runId) {
        try {
            JSONArray runs = new JSONArray(prefs.getString("runs", "[]"));
            JSONArray kept = new JSONArray();
            JSONObject found = null;
            for (int i = 0; i < runs.length(); i++) {
                JSONObject o = runs.getJSONObject(i);
                // Every other run is copied into kept, which replaces the log at the end.
                if (o.getLong("runId") == runId) found = o; else kept.put(o);
            }
            if (found == null) return Txt.s(R.string.channels_rep_undo_not_found);
            // only entities we created, recognised by the ids we recorded
            int removed = 0;
            JSONArray cs = found.getJSONArray("channels");
            for (int i = 0; i < cs.length(); i++) {
                long id = cs.getLong(i);
                // Each recorded id is searched in the full channel list; ids already deleted
                // elsewhere are skipped and not counted.
                for (ChannelStore.Channel c : store.all()) {
                    if (c.id == id) { store.delete(c); removed++; break; }
                }
            }
            JSONArray ks = found.getJSONArray("contacts");
            for (int i = 0; i < ks.length(); i++) {
                int num = ks.getInt(i);
                for (ChannelStore.Contact c : store.contacts()) {
                    if (c.number == num) { store.deleteContact(c); break; }
                }
            }
            // optLong returns 0 when there is no zoneId, and then the zone step is skipped.
            long zoneId = found.optLong("zoneId", 0);
            if (zoneId > 0) {
                ChannelStore.Zone z = store.zone(zoneId);
                if (z != null) {
                    // A zone this run created is deleted whole, even if channels were added to it
                    // afterwards.
                    if (found.optBoolean("zoneCreated")) {
                        store.deleteZone(zoneId);
                    } else { // the zone existed before us: keep only members that still exist
                        List<Integer> keep = new ArrayList<>();
                        Map<Integer, Boolean> alive = new HashMap<>();
                        // Pruning keeps only numbers that still belong to a channel in the store.
                        // This drops the channels just deleted, and also any member that was
                        // deleted by other means.
                        for (ChannelStore.Channel c : store.all()) alive.put(c.number, true);
                        for (int n : z.numbers) if (alive.containsKey(n)) keep.add(n);
                        z.numbers = new int[keep.size()];
                        for (int i = 0; i < keep.size(); i++) z.numbers[i] = keep.get(i);
                        store.saveZone(z);
                    }
                }
            }
            // The run leaves the log only after all deletions succeeded; an exception above keeps
            // it so the undo can be tried again.
            prefs.edit().putString("runs", kept.toString()).apply();
            // The count reported covers channels only, not contacts or the zone.
            return Txt.s(R.string.channels_rep_undo_removed, removed, found.optString("callsign"));
        } catch (Throwable t) {
            return Txt.s(R.string.channels_rep_failed, String.valueOf(t.getMessage()));
        }
    }

    /**
     * One undo-log entry as runs() shows it: id is the runId that undo() takes.
     */
    public static final class Run {
        public long id;
        public String name, callsign;
    }
}
