/*
 * Defines the record that every source is mapped into, plus pure helpers around it: source bit
 * flags, the match key, last-activity parsing and staleness, and date display. Sources build
 * Repeater objects and set key with makeKey; the catalogue merge groups records on that key and
 * ORs the SRC_ flags into sources. parseLastSeen produces the lastSeenAt value that stale and
 * staleLast compare against a caller-supplied now, while monthYear and seenDate format such
 * timestamps in UTC.
 */
package com.zalbemex.radio.repeaters;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared repeater record + small pure helpers. No Android dependencies.
 *
 * One {@link Repeater} is the common shape every source is mapped into. The
 * merge/dedupe fuses records that are the same physical repeater into one and
 * ORs their source bitmask.
 */
public final class RepeaterModels {
    private RepeaterModels() {}

    /**
     * Distinct powers of two, so sources can hold any combination; e.g. 1 | 2 = 3 marks a record
     * seen in both of the first two sources.
     */
    public static final int SRC_BRANDMEISTER = 1;
    public static final int SRC_RADIOID      = 2;
    public static final int SRC_HEARHAM      = 4;
    public static final int SRC_REPEATERBOOK = 8;

    /** More than 90 days since last activity → treated as stale. */
    public static final long STALE_MS = 90L * 24 * 60 * 60 * 1000;

    /** True when the repeater's known last activity is older than {@link #STALE_MS}.
     *  Unknown times (lastSeenAt == 0) are not flagged stale. */
    public static boolean stale(Repeater r, long now) {
        // Null records and unknown times count as fresh, so staleLast puts them with the fresh
        // group.
        return r != null && r.lastSeenAt > 0 && (now - r.lastSeenAt) > STALE_MS;
    }

    /** Parse a source "last activity" date string into epoch-ms, or 0 if
     *  unparseable. Accepts "YYYY-MM-DD HH:MM:SS" / ISO-8601 style, so a
     *  date-only "2025-10-18" parses too. Times are taken as UTC. */
    public static long parseLastSeen(String s) {
        if (s == null) return 0L;
        // Only the leading date prefix must match; anything after the seconds, such as a fraction
        // or zone suffix, is ignored and not applied.
        Matcher m = Pattern.compile(
            "^\\s*(\\d{4})-(\\d{2})-(\\d{2})(?:[ T](\\d{2}):(\\d{2})(?::(\\d{2}))?)?"
        ).matcher(s);
        if (!m.find()) return 0L;
        try {
            Calendar c = Calendar.getInstance(
                TimeZone.getTimeZone("UTC"), Locale.US);
            // clear() zeroes milliseconds and every other field, so the result depends only on the
            // parsed parts.
            c.clear();
            // Calendar months are zero-based, hence the minus one; Calendar is lenient by default,
            // so a month of 13 rolls into the next year instead of failing.
            c.set(Integer.parseInt(m.group(1)),
                  Integer.parseInt(m.group(2)) - 1,
                  Integer.parseInt(m.group(3)),
                  m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                  m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                  m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
            long t = c.getTimeInMillis();
            // Dates at or before the epoch map to 0, the same value used for unknown.
            return t > 0 ? t : 0L;
        } catch (Throwable e) {
            return 0L;
        }
    }

    /** Display a last-activity timestamp as month/year (e.g. "May 2025"), in
     *  UTC so the month doesn't shift with the local zone. Pure. */
    public static String monthYear(long ms) {
        // Month names follow the device's default locale, while the UTC zone keeps the month
        // fixed.
        SimpleDateFormat f = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /** Display a last-activity timestamp as a medium-style date in the user's
     *  locale (e.g. "16 Jun 2026"). Assumes UTC. Pure — no Android resources. */
    public static String seenDate(long ms) {
        DateFormat f = DateFormat.getDateInstance(
            DateFormat.MEDIUM, Locale.getDefault());
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /** Stable sort placing fresh repeaters first and stale (>{@link #STALE_MS})
     *  last, preserving the existing (distance) order within each group. */
    public static void staleLast(List<Repeater> list, long now) {
        // false sorts before true, putting stale last; List.sort is stable, so each group keeps
        // its prior order.
        list.sort((a, b) -> Boolean.compare(stale(a, now), stale(b, now)));
    }

    /** Normalized callsign: upper-case, alphanumerics only, so "n0call" and
     *  "N0CALL " compare equal. */
    public static String normCall(String cs) {
        // Example: "n0call/r " becomes "N0CALLR"; null becomes "", so every null callsign on one
        // frequency shares a key.
        return cs == null ? "" : cs.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
    }

    /** Canonical match key: normalized callsign + receive frequency rounded to
     *  the 2.5 kHz channel grid, so 145.6875 / 145.68750 collapse to one
     *  identity. */
    public static String makeKey(String callsign, long rxHz) {
        // Example: 145688700 / 2500 = 58275.48, which rounds to 58275, giving 145687500, the same
        // key as an exact 145.6875 MHz.
        long snapped = Math.round(rxHz / 2500D) * 2500L;
        return normCall(callsign) + "|" + snapped;
    }

    /** A DMR talkgroup attached to a repeater. slot is 1, 2, or 0 when the
     *  source didn't say which timeslot. */
    public static final class Talkgroup {
        public final int id;
        public final int slot;
        /**
         * name is the only mutable field, so a merge can fill a missing name in place.
         */
        public String name;
        public final String kind;

        public Talkgroup(int id, int slot, String name, String kind) {
            this.id = id; this.slot = slot; this.name = name; this.kind = kind;
        }

        @Override public String toString() {
            // e.g. "TG 2348 TS2 Local"
            return "TG " + id + (slot > 0 ? " TS" + slot : "") + (name != null ? " " + name : "");
        }
    }

    /** One open repeater channel as merged across sources. */
    public static final class Repeater {
        public String key;          // makeKey(callsign, rxHz)
        public String callsign;     // display callsign (original case)
        public long rxHz;           // receive frequency
        public long txHz;           // transmit frequency (== rxHz for simplex)
        public double lat, lon;     // coordinates (approx when hasCoords && approx)
        public boolean hasCoords;
        public boolean approx;      // position is a Maidenhead grid centre, not a site
        public boolean fm;          // analog FM
        public boolean dmr;         // DMR
        public int cc = -1;         // DMR colour code, -1 unknown
        public int dmrId;           // repeater DMR id, 0 unknown
        public String network;      // e.g. "BM", "DMR+", "DMR-MARC", "TGIF"
        public String status;
        public String lastSeen;     // display last-activity
        public long lastSeenAt;     // epoch-ms parsed from lastSeen for freshness, 0 unknown
        public String city, region, country;
        public String toneUp, toneDown;
        public int bandwidth = 1;
        /**
         * Final, but its contents are mutable: parsers and merges append to it rather than
         * replacing it.
         */
        public final List<Talkgroup> talkgroups = new ArrayList<>();
        public int sources;         // OR of SRC_* contributed
        public long fetchedAt;
        /** Distance from the query point, metres — set on copies by
         *  {@link RepeaterCache#within}, NaN elsewhere. */
        public double distanceMeters = Double.NaN;

        /** Simplex when RX == TX. */
        public boolean isSimplex() { return rxHz == txHz; }

        /** Signed transmit offset in Hz (0 for simplex). */
        public long offsetHz() { return txHz - rxHz; }

        /** RX in MHz for display, e.g. "145.6875". */
        public String rxMhzString() {
            // Four decimals show 2.5 kHz-step channels such as 145.6875 exactly; finer values are
            // rounded for display.
            return String.format(Locale.US, "%.4f", rxHz / 1_000_000D);
        }

        @Override public String toString() {
            StringBuilder b = new StringBuilder();
            b.append(callsign == null ? "?" : callsign).append(" ").append(rxMhzString());
            // A record flagged DMR shows only its colour code, even if it is also FM; an unknown
            // code prints as CC-1.
            b.append(dmr ? " DMR CC" + cc : " FM");
            if (hasCoords) b.append(String.format(Locale.US, " (%.4f,%.4f)", lat, lon));
            else b.append(" (no coords)");
            return b.toString();
        }
    }
}
