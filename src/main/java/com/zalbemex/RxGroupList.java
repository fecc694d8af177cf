/*
 * Static rules for an ordered receive-group list of at most MAX ids, each within the range that
 * valid() accepts. The rules cover parsing and printing the text field, pinning a received group
 * to slot 1, and adding, removing, clearing and pasting without reordering. Mutating methods
 * change the caller's list in place, while fromField and withPinned return new lists. Names come
 * from the Names callbacks: describe tries group contact, private contact, talkgroup and radio ID
 * names in turn. recent() and talkgroupInHistory() turn history rows into recently seen group and
 * private ids, which matches() then filters by id or name.
 */
package com.zalbemex;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure, Android-free rules for the receive-group list.
 *
 * <p>The list is ordered: index 0 is slot 1. Nothing is reordered except an
 * explicit "pin" (move the received group to the front). Add / remove / paste
 * preserve the existing order and append new groups at the end.
 */
public final class RxGroupList {

    /** Maximum number of receive groups in the list. */
    public static final int MAX = 32;

    /** Highest valid group id (3-byte address, {@code 0xFFFFFF}). */
    public static final int MAX_ID = 0xFFFFFF;

    private RxGroupList() { /* static helpers only */ }

    /** Name sources for ids. */
    public interface Names {
        /** Contact name for an id; the second argument selects group (1) or
         *  private (0) contacts. null/blank = none. */
        String contact(int number, int type);
        /** DMR Radio ID name. */
        String radioId(int number);
        /** Talkgroup name. */
        String talkgroup(int number);
    }

    /** Parse the comma/semicolon/space-separated field into an ordered list,
     *  dropping invalid, out-of-range and duplicate entries while preserving
     *  first-seen order. */
    public static List<Integer> fromField(String s) {
        List<Integer> out = new ArrayList<>();
        if (s == null) return out;
        // Runs of commas, semicolons and whitespace act as one separator, and a leading separator
        // yields an empty first token that is skipped. Example: " 9, 91;9 x 0" gives [9, 91],
        // because the second 9 is a duplicate, x does not parse and 0 fails valid(). No MAX cap is
        // applied here.
        for (String tok : s.split("[,;\\s]+")) {
            tok = tok.trim();
            if (tok.isEmpty()) continue;
            try {
                int v = Integer.parseInt(tok);
                if (valid(v) && !out.contains(v)) out.add(v);
            } catch (NumberFormatException ignored) { /* skip garbage */ }
        }
        return out;
    }

    /** Emit the list back as the field, comma-separated in list order. */
    public static String toField(List<Integer> list) {
        StringBuilder sb = new StringBuilder();
        for (int v : list) {
            // The separator goes before every element but the first, so [9, 91] becomes "9, 91"
            // and an empty list becomes an empty string.
            if (sb.length() > 0) sb.append(", ");
            sb.append(v);
        }
        return sb.toString();
    }

    /** The effective "pinned" group: the channel's call ID when its call type is a group
     *  call (1), which pins it to slot 1, else none. Returns that group id, or {@code 0} when
     *  unpinned. */
    public static int pinned(int callType, int callId) {
        // Example: pinned(1, 91) is 91, pinned(0, 91) is 0 and pinned(1, 0) is 0; 0 is what the
        // other methods take as nothing pinned.
        return callType == 1 && valid(callId) ? callId : 0;
    }

    /**
     * Move {@code pinned} to the front (index 0) while leaving every other group
     * in its order. Adds it at the front if it isn't in the list yet. When not
     * pinned ({@code pinned<=0}) returns an unchanged copy.
     */
    public static List<Integer> withPinned(List<Integer> list, int pinned) {
        List<Integer> r = new ArrayList<>(list);
        if (pinned <= 0) return r;
        // Integer.valueOf makes this a removal by value, because remove(int) would remove by
        // index. Example: [9, 91, 3100] pinned to 3100 becomes [3100, 9, 91]. There is no MAX
        // check here, so pinning a new id into a full list makes it one longer.
        r.remove(Integer.valueOf(pinned));
        r.add(0, pinned);
        return r;
    }

    public enum Added { ADDED, DUPLICATE, FULL, INVALID }

    /** Append one group at the end. Never reorders. */
    public static Added add(List<Integer> list, int id) {
        // The checks run in this order, so an id that is present in a full list reports DUPLICATE,
        // and an invalid id is never looked up.
        if (!valid(id)) return Added.INVALID;
        if (list.contains(id)) return Added.DUPLICATE;
        if (list.size() >= MAX) return Added.FULL;
        list.add(id);
        return Added.ADDED;
    }

    /** Remove one group. The currently-pinned group is protected — returns
     *  false and leaves it. Rest of the list keeps its order. */
    public static boolean remove(List<Integer> list, int id, int pinned) {
        // Only a positive pinned value protects anything, so with nothing pinned every id can be
        // removed. Removal is by value, and the result is also false when the id is absent.
        if (id == pinned && pinned > 0) return false;
        return list.remove(Integer.valueOf(id));
    }

    /** Clear the whole list, but keep the pinned group if it was in it. */
    public static void clear(List<Integer> list, int pinned) {
        // Checked before the clear: a pinned id that was not in the list is not added back, so
        // clearing never introduces a new entry.
        boolean had = pinned > 0 && list.contains(pinned);
        list.clear();
        if (had) list.add(pinned);
    }

    /** What {@link #paste} did — {@code added}, plus {@code duplicates},
     *  {@code invalid}, and {@code overflow} (dropped because the list is full). */
    public static final class Paste {
        /**
         * Counters for one paste call; each non-empty token increments exactly one of them.
         */
        public int added, duplicates, invalid, overflow;

        /** Anything the list rejected. */
        public boolean anyDropped() { return duplicates + invalid + overflow > 0; }
    }

    /**
     * Paste a flat list of group ids (comma / space / semicolon separated, an
     * optional {@code TG}/{@code ID} prefix allowed) into the list, in the order
     * given. Invalid, duplicate and over-capacity entries are dropped and counted.
     */
    public static Paste paste(List<Integer> list, String text) {
        Paste r = new Paste();
        if (text == null) return r;
        for (String tok : text.split("[,;\\s]+")) {
            tok = tok.trim();
            if (tok.isEmpty()) continue;
            int v;
            // The prefix is stripped case-insensitively with an optional '#'. Example: "TG91,
            // tg#92" yields 91 and 92, while "TG 93" splits into "TG", which strips to an empty
            // string and counts as invalid, and "93", which is added.
            try { v = Integer.parseInt(tok.replaceFirst("^(?i)(TG|ID)#?", "")); }
            catch (NumberFormatException e) { r.invalid++; continue; }
            // add() decides each outcome, so ids that parse but fail valid() fall to default as
            // invalid. Once the list is full, every further new id counts as overflow.
            switch (add(list, v)) {
                case ADDED: r.added++; break;
                case DUPLICATE: r.duplicates++; break;
                case FULL: r.overflow++; break;
                default: r.invalid++;
            }
        }
        return r;
    }

    // ── names ────────────────────────────────────────────────────────────────

    /** What an id was resolved as. */
    public enum Kind { GROUP, PRIVATE, UNKNOWN }

    /** A resolved id with the name to display (blank = none known) and its kind. */
    public static final class Entry {
        public final int number;
        public final String name;
        public final Kind kind;
        public Entry(int number, String name, Kind kind) {
            // A null name is stored as an empty string, so matches() can lowercase it without a
            // null check.
            this.number = number; this.name = name == null ? "" : name; this.kind = kind;
        }
    }

    /**
     * Describe a group-list id: group contact, private contact, talkgroup name,
     * then radio ID name; the first non-blank one wins.
     */
    public static Entry describe(int number, Names names) {
        // The same number can exist in several sources, and the first non-blank name wins, so a
        // group contact hides a private contact or talkgroup with that number. Talkgroup names
        // count as GROUP and radio ID names as PRIVATE.
        String g = names.contact(number, 1);
        if (has(g)) return new Entry(number, g, Kind.GROUP);
        String p = names.contact(number, 0);
        if (has(p)) return new Entry(number, p, Kind.PRIVATE);
        String tg = names.talkgroup(number);
        if (has(tg)) return new Entry(number, tg, Kind.GROUP);
        String rid = names.radioId(number);
        if (has(rid)) return new Entry(number, rid, Kind.PRIVATE);
        return new Entry(number, "", Kind.UNKNOWN);
    }

    /**
     * Describe a {@link #recent} row against the <em>side it was seen on</em>, so a
     * private id that shares a number with a talkgroup isn't shown as that talkgroup.
     */
    public static Entry describeRecent(Recent r, Names names) {
        // Ids seen as a group use the full describe() order. Ids seen as a private source consult
        // only private contacts and radio ID names, and they stay PRIVATE even with no name, never
        // UNKNOWN.
        if (r.kind == Kind.GROUP) return describe(r.number, names);
        String p = names.contact(r.number, 0);
        if (has(p)) return new Entry(r.number, p, Kind.PRIVATE);
        String rid = names.radioId(r.number);
        if (has(rid)) return new Entry(r.number, rid, Kind.PRIVATE);
        return new Entry(r.number, "", Kind.PRIVATE);
    }

    /**
     * Blank means null or only whitespace.
     */
    private static boolean has(String s) { return s != null && !s.trim().isEmpty(); }

    // ── filter ───────────────────────────────────────────────────────────────

    /** Does a row match the filter {@code query}? Blank matches everything.
     *  Otherwise the query is matched against the id <em>and</em> the name. */
    public static boolean matches(Entry e, String query) {
        // Example: query " 91 " matches id 3191, or any name containing "91". Both sides are
        // lowercased with Locale.ROOT, so matching does not depend on the device locale.
        if (query == null || query.trim().isEmpty()) return true;
        String q = query.trim().toLowerCase(Locale.ROOT);
        return String.valueOf(e.number).contains(q)
                || e.name.toLowerCase(Locale.ROOT).contains(q);
    }

    /** Map lookup that tolerates a null map. */
    public static String lookup(Map<Integer, String> map, int id) {
        return map == null ? null : map.get(id);
    }

    // ── recent ───────────────────────────────────────────────────────────────

    /** One recently seen id, what it was seen as, and the row's timestamp. */
    public static final class Recent {
        public final int number;
        public final Kind kind;
        public final long ts;
        Recent(int number, Kind kind, long ts) {
            this.number = number; this.kind = kind; this.ts = ts;
        }
    }

    /**
     * Pull talkgroups and private ids out of history rows
     * ({@code [timestamp, source id, info, …]}): the talkgroup from the info text
     * and the source id. De-duplicated per kind (first row wins) and capped at
     * {@code limit}.
     */
    public static List<Recent> recent(List<Object[]> histRows, int limit) {
        List<Recent> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Object[] r : histRows) {
            // Row layout: r[0] is a Long timestamp, taken as 0 if it is anything else; r[1] is an
            // Integer source id; r[2] is the info text and must be a String or null for the cast
            // below.
            long ts = r[0] instanceof Long ? (Long) r[0] : 0L;
            int tg = talkgroupInHistory((String) r[2]);
            // Keys are prefixed g and p so one number can appear once as a group and once as a
            // private id. Set.add returns false on a repeat, so the earliest row wins.
            if (tg > 0 && seen.add("g" + tg)) out.add(new Recent(tg, Kind.GROUP, ts));
            int src = r[1] instanceof Integer ? (Integer) r[1] : 0;
            if (valid(src) && seen.add("p" + src)) out.add(new Recent(src, Kind.PRIVATE, ts));
            // The limit is tested after both adds, so one row can push the list one past it.
            // Example with limit 3: the first row adds g91 and p123, the second adds g92 and p456
            // to reach 4, then the loop stops and subList returns the first 3.
            if (out.size() >= limit) break;
        }
        // subList returns a view backed by out, not a separate list.
        return out.size() > limit ? out.subList(0, limit) : out;
    }

    /** The talkgroup in a history "info" cell, from its first {@code "TG <id>"}
     *  marker. Returns 0 when there is none or it is out of range. */
    public static int talkgroupInHistory(String info) {
        if (info == null) return 0;
        // Word boundaries keep TG from matching inside a longer word, and at most 8 digits are
        // taken, from the first match only. Example: "call TG 91 slot 1" gives 91, while "TG
        // 16777216" parses but exceeds MAX_ID and gives 0.
        Matcher m = Pattern.compile("\\bTG (\\d{1,8})\\b").matcher(info);
        if (m.find()) {
            try { int id = Integer.parseInt(m.group(1)); return valid(id) ? id : 0; }
            catch (NumberFormatException ignored) {}
        }
        return 0;
    }

    /**
     * Accepts 1 through MAX_ID inclusive; rejecting 0 is what lets 0 mean none elsewhere in this
     * class.
     */
    public static boolean valid(int id) { return id > 0 && id <= MAX_ID; }
}
