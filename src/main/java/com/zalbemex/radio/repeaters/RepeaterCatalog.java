/*
 * Combines repeater lists from several sources into one list with one record per key, and never
 * changes the input records. merge walks the lists in argument order; the first record seen for a
 * key is copied as the base, and each later record is folded into it by foldInto. foldInto only
 * fills gaps, ORs the flags and source mask, advances the last-seen time and unions talkgroups.
 * copy is also what RepeaterCache.within uses to hand out distance-tagged records.
 */
package com.zalbemex.radio.repeaters;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pure merge/dedupe across repeater source lists. No Android or network
 * dependencies — fully unit-testable.
 *
 * Merge key: {@link RepeaterModels#makeKey} — normalized callsign + RX snapped
 * to the 2.5 kHz channel grid.
 *
 * Field-fill policy (enriching wins): when a record merges into an existing
 * entry, blank/unknown scalar fields are filled from the newcomer; known values
 * are never overwritten, except lastSeen, which advances to the most recent;
 * talkgroups union by (id, slot) with a non-blank name upgrading a blank one;
 * coordinates come from whichever side has them.
 */
public final class RepeaterCatalog {
    private RepeaterCatalog() {}

    /** Merge any number of source lists, first list wins the base record.
     *  Null lists are treated as empty. Output order follows first appearance. */
    @SafeVarargs
    public static List<RepeaterModels.Repeater> merge(List<RepeaterModels.Repeater>... lists) {
        // LinkedHashMap: stable, insertion-ordered output.
        Map<String, RepeaterModels.Repeater> byKey = new LinkedHashMap<>();
        for (List<RepeaterModels.Repeater> list : lists) {
            if (list == null) continue;
            for (RepeaterModels.Repeater in : list) {
                // Records without a key are dropped, so every source must set key, e.g. via
                // RepeaterModels.makeKey.
                if (in == null || in.key == null) continue;
                RepeaterModels.Repeater ex = byKey.get(in.key);
                if (ex == null) {
                    // The first record is copied, so later folds change only the copy.
                    byKey.put(in.key, copy(in));
                } else {
                    foldInto(ex, in);
                }
            }
        }
        // A fresh list each call, holding the copies rather than the input objects.
        return new ArrayList<>(byKey.values());
    }

    /** Enrich {@code ex} with everything new in {@code in}. Never overwrites a
     *  known value with an unknown one. */
    private static void foldInto(RepeaterModels.Repeater ex, RepeaterModels.Repeater in) {
        // The source mask and mode flags only gain bits: a DMR-only record merged with an FM-only
        // one becomes both.
        ex.sources |= in.sources;
        ex.fm = ex.fm || in.fm;
        ex.dmr = ex.dmr || in.dmr;

        // -1 colour code and 0 id mean unknown, so a later source's known value fills them; colour
        // code 0 counts as known.
        if (ex.cc < 0 && in.cc >= 0) ex.cc = in.cc;
        if (ex.dmrId == 0 && in.dmrId != 0) ex.dmrId = in.dmrId;

        // The display text moves with lastSeenAt, so the shown date always matches the timestamp
        // used for staleness.
        if (in.lastSeenAt > ex.lastSeenAt) {
            ex.lastSeenAt = in.lastSeenAt;
            ex.lastSeen = in.lastSeen;
        }

        if (isEmpty(ex.network) && !isEmpty(in.network)) ex.network = in.network;
        if (isEmpty(ex.city) && !isEmpty(in.city)) ex.city = in.city;
        if (isEmpty(ex.region) && !isEmpty(in.region)) ex.region = in.region;
        if (isEmpty(ex.country) && !isEmpty(in.country)) ex.country = in.country;
        if (isEmpty(ex.status) && !isEmpty(in.status)) ex.status = in.status;
        if (isEmpty(ex.toneUp) && !isEmpty(in.toneUp)) ex.toneUp = in.toneUp;
        if (isEmpty(ex.toneDown) && !isEmpty(in.toneDown)) ex.toneDown = in.toneDown;

        // Coordinates: taken from the newcomer only when the base has none.
        if (!ex.hasCoords && in.hasCoords) {
            ex.lat = in.lat;
            ex.lon = in.lon;
            ex.hasCoords = true;
            // approx travels with the coordinates, so a grid-centre position stays marked as
            // approximate.
            ex.approx = in.approx;
        }

        // Matching on id and slot keeps the same id on slot 1, slot 2 or slot 0 as separate
        // entries; each newcomer is a linear scan.
        for (RepeaterModels.Talkgroup t : in.talkgroups) {
            boolean found = false;
            for (RepeaterModels.Talkgroup et : ex.talkgroups) {
                if (et.id == t.id && et.slot == t.slot) {
                    if (isEmpty(et.name) && !isEmpty(t.name)) et.name = t.name;
                    found = true;
                    break;
                }
            }
            if (!found) {
                // A new Talkgroup is made because name is mutable, and sharing the input's object
                // would let a later fold rename it.
                ex.talkgroups.add(new RepeaterModels.Talkgroup(t.id, t.slot, t.name, t.kind));
            }
        }
    }

    /** Deep-enough copy: the talkgroup list is cloned so merging never mutates a
     *  source list (so callers can reuse/cache their inputs). */
    static RepeaterModels.Repeater copy(RepeaterModels.Repeater r) {
        RepeaterModels.Repeater c = new RepeaterModels.Repeater();
        c.key = r.key;
        c.callsign = r.callsign;
        c.rxHz = r.rxHz;
        c.txHz = r.txHz;
        c.lat = r.lat;
        c.lon = r.lon;
        c.hasCoords = r.hasCoords;
        c.approx = r.approx;
        c.fm = r.fm;
        c.dmr = r.dmr;
        c.cc = r.cc;
        c.dmrId = r.dmrId;
        c.network = r.network;
        c.status = r.status;
        c.lastSeen = r.lastSeen;
        c.lastSeenAt = r.lastSeenAt;
        c.city = r.city;
        c.region = r.region;
        c.country = r.country;
        c.toneUp = r.toneUp;
        c.toneDown = r.toneDown;
        c.bandwidth = r.bandwidth;
        c.sources = r.sources;
        c.fetchedAt = r.fetchedAt;
        // Talkgroups are cloned one by one because foldInto may rewrite a name, and the source's
        // objects must stay unchanged.
        for (RepeaterModels.Talkgroup t : r.talkgroups) {
            c.talkgroups.add(new RepeaterModels.Talkgroup(t.id, t.slot, t.name, t.kind));
        }
        return c;
    }

    private static boolean isEmpty(String s) {
        // Whitespace-only strings count as empty, so they get filled from other sources.
        return s == null || s.trim().isEmpty();
    }
}
