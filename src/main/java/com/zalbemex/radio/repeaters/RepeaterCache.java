/*
 * Process-wide cache, guarded by the class lock, that avoids re-reading and re-merging repeater
 * sources. list decodes a file only when its modification time or size changes and stores the
 * result under the file's absolute path. merged reuses the last merge while it receives the
 * identical three list objects and no pinned coordinate has been recorded since. geoDone and
 * geoResolved track, by object identity, which records of the current merged list already have
 * coordinates, and a pinned resolution forces the next merged call to rebuild. within and cell are
 * stateless helpers for distance queries over a merged list.
 */
package com.zalbemex.radio.repeaters;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Caches parsed source lists and the derived merge result so they are not
 * re-parsed and re-merged on every pass.
 *
 * Parsed lists are keyed on the file's last-modified + size, so a source file
 * is decoded once per change. The merged result is reused, and returned by
 * REFERENCE, while the same source list instances are passed in and no new
 * coordinates have been resolved.
 */
public final class RepeaterCache {
    /** Decodes raw source text into repeaters. Throws on malformed input. */
    public interface Parser {
        /**
         * Matches RadioIdRepeaterSource.parse(String, long), with now passed as the fetch time.
         */
        List<RepeaterModels.Repeater> parse(String json, long now) throws Exception;
    }

    private static final class Entry {
        final String version;
        final List<RepeaterModels.Repeater> list;
        Entry(String version, List<RepeaterModels.Repeater> list) {
            this.version = version; this.list = list;
        }
    }

    /**
     * Keyed by absolute path, so relative and absolute references to one file share a single
     * entry.
     */
    private static final Map<String, Entry> PARSED = new HashMap<>();
    /**
     * The exact list objects the current merged result was built from, compared by reference
     * rather than by contents.
     */
    private static List<RepeaterModels.Repeater> mergedRid, mergedHh, mergedBm;
    private static List<RepeaterModels.Repeater> merged;
    /**
     * merged is treated as stale whenever geoVersion differs from this; -1 never equals a counter
     * that starts at 0 and only grows.
     */
    private static int mergedGeo = -1; // geoVersion merged was built against
    private static int geoVersion;
    /** Which merged identities are already coordinate-landed (by reference). */
    private static Set<RepeaterModels.Repeater> geoDone =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * When geoDone sees a different merged list, it replaces the identity set, so marks never
     * carry over to a new merge.
     */
    private static List<RepeaterModels.Repeater> geoFor; // merged list geoDone tracks

    static int parses, merges; // test/diagnostic counters

    private RepeaterCache() {}

    /** Cheap content version for change detection (mtime + size). */
    static String version(File f) {
        // Example: a file with modification time 1000 and length 20 gives "1000:20".
        return f.lastModified() + ":" + f.length();
    }

    /** Parsed repeater list for {@code f}, parsing only when unseen/changed.
     *  Null when the file is absent. */
    public static synchronized List<RepeaterModels.Repeater> list(
            File f, Parser parser, long now) throws Exception {
        // A missing file returns null but leaves its cached entry, so if the file reappears with
        // the same version the old parse is reused.
        if (f == null || !f.exists()) return null;
        String v = version(f);
        Entry e = PARSED.get(f.getAbsolutePath());
        // Returning the same cached instance is what lets merged detect unchanged sources by
        // reference.
        if (e != null && e.version.equals(v)) return e.list;
        String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        // A parser exception propagates before the entry is replaced, so the older entry stays
        // under its old version and the next call retries.
        List<RepeaterModels.Repeater> parsed = parser.parse(json, now);
        parses++;
        // A null parse is stored as an empty list, so an existing file always yields a non-null
        // list.
        PARSED.put(f.getAbsolutePath(), new Entry(v, parsed == null ? new ArrayList<>() : parsed));
        return PARSED.get(f.getAbsolutePath()).list;
    }

    /** Merged catalogue for the given source lists; reused (by reference) when
     *  all three are unchanged instances and geo-resolution hasn't advanced. */
    public static synchronized List<RepeaterModels.Repeater> merged(
            List<RepeaterModels.Repeater> rid,
            List<RepeaterModels.Repeater> hh,
            List<RepeaterModels.Repeater> bm) {
        // The cached list is returned shared, not copied, so any change a caller makes to it shows
        // up in later calls.
        if (merged != null && rid == mergedRid && hh == mergedHh && bm == mergedBm
                && geoVersion == mergedGeo) {
            return merged;
        }
        // RepeaterCatalog.merge copies records, so the cached source lists are not modified by
        // merging.
        List<RepeaterModels.Repeater> m = RepeaterCatalog.merge(rid, hh, bm);
        merges++;
        merged = m; mergedRid = rid; mergedHh = hh; mergedBm = bm;
        mergedGeo = geoVersion;
        return m;
    }

    /** True when this merged identity has already been coordinate-landed. */
    public static synchronized boolean geoDone(List<RepeaterModels.Repeater> merged,
                                               RepeaterModels.Repeater r) {
        // Compared by reference: a rebuilt merge starts with an empty set even if its contents are
        // equal.
        if (merged != geoFor) { // new merge → start tracking afresh
            geoFor = merged;
            geoDone = Collections.newSetFromMap(new IdentityHashMap<>());
        }
        return geoDone.contains(r);
    }

    /** Record a coordinate-landing; when {@code pinned}, bumps the geo version
     *  so the next {@link #merged} call rebuilds. */
    public static synchronized void geoResolved(RepeaterModels.Repeater r, boolean pinned) {
        // Adds to the set set up by the last geoDone call, so geoDone should be called with the
        // current merged list first.
        geoDone.add(r);
        // Unpinned resolutions only mark the record. A pinned one invalidates the cached merge,
        // and since the rebuilt list is a new object, the next geoDone call drops all marks.
        if (pinned) geoVersion++;
    }

    /** Repeaters (with coordinates, matching {@code pred}) within km of the
     *  query point, copies sorted nearest-first. {@code copies} are emitted
     *  fresh per call so callers can safely tag distances on them. */
    public static List<RepeaterModels.Repeater> within(
            List<RepeaterModels.Repeater> merged,
            double lat, double lon, double km,
            Predicate<RepeaterModels.Repeater> pred) {
        List<RepeaterModels.Repeater> out = new ArrayList<>();
        // The radius is converted to metres to match haversineMeters.
        double m = km * 1000D;
        for (RepeaterModels.Repeater r : merged) {
            if (!r.hasCoords || !pred.test(r)) continue;
            double d = GeoUtil.haversineMeters(lat, lon, r.lat, r.lon);
            if (d > m) continue;
            // Distances go on copies so the shared merged records are never tagged.
            RepeaterModels.Repeater c = RepeaterCatalog.copy(r);
            c.distanceMeters = d;
            out.add(c);
        }
        // List.sort is stable, so repeaters at equal distance keep their merged order.
        out.sort((a, b) -> Double.compare(a.distanceMeters, b.distanceMeters));
        return out;
    }

    /** Coarse grid cell key: coordinates quantised to 0.1 degree. */
    public static String cell(double lat, double lon) {
        // Example: lat 51.234 and lon -0.567 round to 512 and -6, giving "512,-6".
        return Math.round(lat * 10D) + "," + Math.round(lon * 10D);
    }

    /** Test/diagnostic reset. */
    static synchronized void reset() {
        // Clears every static field, counters included, returning the cache to its first-use
        // state.
        PARSED.clear();
        mergedRid = mergedHh = mergedBm = null;
        merged = null;
        mergedGeo = -1; geoVersion = 0;
        geoDone.clear(); geoFor = null;
        parses = merges = 0;
    }
}
