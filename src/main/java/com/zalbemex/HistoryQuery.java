/*
 * Turns history filter choices into SQL and in-memory filtering, then formats export lines.
 * kindsOf and categoryOf map between category keys and stored kind strings. where builds a clause
 * of ? placeholders and fills args in the same order. page applies the free-text filter while
 * scanning, so paging offsets count matching rows only, and csv with csvLine emit quoted,
 * formula-guarded lines. CATEGORIES and the kindsOf switch must stay in step, because the system
 * filter is computed as every kind the other categories do not claim.
 */
package com.zalbemex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * History query helpers: category to kind mapping, the WHERE clause, the name match, the id-to-name
 * cache, the result page and the CSV line.
 */
public final class HistoryQuery {

    /** Rows per page. */
    public static final int PAGE = 300;

    /** Cap for CSV export. */
    public static final int EXPORT_MAX = 20000;

    public static final String RESTRICTION_ID = "history";

    /** Channel value meaning no single-channel filter. */
    public static final int ALL_CHANNELS = -1;

    /** Category filter keys. */
    public static final String[] CATEGORIES = {"voice", "dmr", "m17", "texts", "packet",
            "recordings", "tx", "alerts", "system"};

    private HistoryQuery() {
    }

    /** Kinds matched by a category key. An unknown or empty key matches nothing. */
    public static String[] kindsOf(String category) {
        // Switching on a null String would throw NullPointerException; mapping it to empty lets it
        // fall to default.
        if (category == null) category = "";
        switch (category) {
            case "voice": return new String[]{"rx"};
            case "dmr": return new String[]{"dmr"};
            case "m17": return new String[]{"m17"};
            case "texts": return new String[]{"sms", "page"};
            case "packet": return new String[]{"pkt", "tone"};
            case "recordings": return new String[]{"rec"};
            case "tx": return new String[]{"tx"};
            case "alerts": return new String[]{"warn", "alert", "busy"};
            case "system": return new String[]{"mode", "info", "fw", "tg", "chan", "car", "cov", "media"};
            default: return new String[0];
        }
    }

    /** The category a kind files under; kinds outside every category fall back to "system". */
    public static String categoryOf(String kind) {
        // The first category listing the kind wins; for example "busy" gives "alerts", and an
        // unlisted kind gives "system".
        for (String c : CATEGORIES) for (String k : kindsOf(c)) if (k.equals(kind)) return c;
        return "system";
    }

    public static boolean isCategory(String key) {
        // Exact, case-sensitive comparison; null returns false.
        for (String c : CATEGORIES) if (c.equals(key)) return true;
        return false;
    }

    /**
     * Builds the WHERE clause for a history query. Chat rows ("txt") are always excluded.
     *
     * @param category one of {@link #CATEGORIES}, or null/empty for all
     * @param channel one channel id, or {@link #ALL_CHANNELS} for no single-channel filter
     * @param channels null, or a channel set that rows must also belong to
     * @param args receives the bind arguments in order
     * @return the clause, leading with {@code kind <> 'txt'} so it can sit after "WHERE"
     */
    public static String where(String category, int channel, Collection<Integer> channels, List<String> args) {
        StringBuilder sb = new StringBuilder("kind <> 'txt'");
        if (category != null && !category.isEmpty()) {
            String[] kinds = kindsOf(category);
            // System is built as NOT IN over all other categories' kinds, so stored kinds that no
            // category lists still appear under system, matching categoryOf's fallback.
            if ("system".equals(category)) {
                // Everything not filed under another category.
                List<String> others = new ArrayList<>();
                for (String c : CATEGORIES) if (!"system".equals(c)) for (String k : kindsOf(c)) others.add(k);
                sb.append(" AND kind NOT IN (").append(marks(others.size())).append(")");
                // Args must follow placeholder order; for example "texts" with channel 5 gives
                // "kind <> 'txt' AND kind IN (?,?) AND channel = ?" with args sms, page, 5.
                args.addAll(others);
            } else {
                sb.append(" AND kind IN (").append(marks(kinds.length)).append(")");
                for (String k : kinds) args.add(k);
            }
        }
        if (channel != HistoryQuery.ALL_CHANNELS) {
            sb.append(" AND channel = ?");
            args.add(String.valueOf(channel));
        }
        if (channels != null) {
            sb.append(" AND channel IN (").append(marks(channels.size())).append(")");
            // Both channel filters can apply at once, in which case a row must equal the channel
            // and also be in the set.
            for (Integer id : channels) args.add(String.valueOf(id));
        }
        return sb.toString();
    }

    private static String marks(int n) {
        StringBuilder ms = new StringBuilder();
        for (int i = 0; i < n; i++) ms.append(i == 0 ? "?" : ",?");
        // For n = 3 this yields "?,?,?"; for zero it yields NULL, and IN (NULL) matches no row, so
        // an empty channel set returns nothing.
        return n == 0 ? "NULL" : ms.toString();   // an empty list still yields valid SQL
    }

    /** The normalized name needle, or null when the name filter is off. */
    public static String needle(String name) {
        if (name == null) return null;
        // Locale.ROOT lowercasing keeps matching independent of the device language.
        String n = name.trim().toLowerCase(Locale.ROOT);
        return n.isEmpty() ? null : n;
    }

    /** True when the needle is null or found in the detail, the text, the channel number or the channel name. */
    public static boolean matches(String needle, String text, String detail,
                                  int channel, String channelName) {
        if (needle == null) return true;
        if (detail != null && detail.toLowerCase(Locale.ROOT).contains(needle)) return true;
        if (text != null && text.toLowerCase(Locale.ROOT).contains(needle)) return true;
        // The channel is matched as a decimal substring, so the needle "1" matches channel 12;
        // zero or negative channels never match by number.
        if ((channel > 0 && String.valueOf(channel).contains(needle))) return true;
        return channelName != null && channelName.toLowerCase(Locale.ROOT).contains(needle);
    }

    public interface Names { String of(int id); }

    /** Wraps an id-to-name lookup with a cache; a miss is remembered as an empty name. */
    public static Names cached(final Names real) {
        // HashMap is not synchronized, so the returned lookup should serve one thread at a time;
        // entries are never evicted.
        final Map<Integer, String> hit = new HashMap<>();
        return id -> {
            String n = hit.get(id);
            // A miss is stored as "", so it is not looked up again; the first call for an unknown
            // id returns null and later calls return "".
            if (n == null) {
                n = real.of(id);
                hit.put(id, n != null ? n : "");
            }
            return n;
        };
    }

    /** A result page: the collected rows, and whether more matching rows followed. */
    public static final class Page {
        public final List<Object[]> rows;
        public final boolean more;
        public Page(List<Object[]> rows, boolean more) {
            this.rows = rows;
            this.more = more;
        }
    }

    /**
     * Walks an ordered row stream and keeps one page. The name filter is applied while scanning, so the
     * offset counts matching rows only. The walk stops at the first matching row past the cap and reports
     * it as {@code more}. Row arrays hold the text at 2, the DMR id at 4 and the detail at 5, so the
     * "channel" arguments of {@link #matches} receive the DMR id and the caller's name.
     *
     * @param names map DMR id to caller name, or null for no name matching
     */
    public static Page page(Iterable<Object[]> rows, String search, Names names, int offset, int cap) {
        String needle = needle(search);
        List<Object[]> out = new ArrayList<>();
        int skipped = 0;
        boolean more = false;
        for (Object[] r : rows) {
            // Unboxing throws if a row's channel slot is null.
            int dmrId = (Integer) r[4];
            if (needle != null) {
                // Names are looked up only when a needle is set and the DMR id is positive.
                String callerName = (dmrId > 0 && names != null) ? names.of(dmrId) : null;
                if (!matches(needle, (String) r[2], (String) r[5], dmrId, callerName)) continue;
            }
            // Example: with offset 300 and cap 300, matches 1 to 300 are skipped, 301 to 600 are
            // kept, and the 601st sets more and stops the walk.
            if (skipped++ < offset) continue;
            // Checking the size before adding means one extra match is read to learn whether more
            // exist, but it is never kept.
            if (out.size() == cap) {
                more = true;
                break;
            }
            out.add(r);
        }
        return new Page(out, more);
    }

    /** One CSV field: comma, quote and newline are quoted; fields opening with =+-@ are guarded. */
    public static String csv(String s) {
        if (s == null) s = "";
        // A field opening with = + - @ would be evaluated as a formula by spreadsheets. A leading
        // apostrophe forces text, except for plain integers, which stay numeric.
        if (!s.isEmpty() && "=+-@".indexOf(s.charAt(0)) >= 0 && !s.matches("-?\\d+")) s = "'" + s;
        if (s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r")) {
            // Inner quotes are doubled, so a"b becomes "a""b".
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }

    public static String csvLine(String... fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(csv(fields[i]));
        }
        // Every line ends with CRLF, including the last.
        return sb.append("\r\n").toString();
    }
}
