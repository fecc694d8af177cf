/*
 * Aggregates decode rows into totals per channel and per hour of day. of() keeps only rx and dmr
 * rows and pulls an airtime figure from each row's text with seconds(). It folds that figure into
 * a per-channel map and the overall counters, then sorts the channels. peakHour() reads the
 * finished hourly histogram.
 */
package com.solravio;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Roll-up of decode rows: most-heard channels and the time-of-day
 *  distribution. */
public final class ActivityStats {

    /** Per-channel totals, sorted by receptions desc then airtime desc. */
    public static final class Channel {
        public int number;
        public int receptions;
        public long seconds;
        /**
         * Latest timestamp seen on the channel; it starts at 0, so the first positive ts replaces
         * it.
         */
        public long lastTs;
    }

    public final List<Channel> channels = new ArrayList<>();
    /** Receptions per hour of day, local time. */
    public final int[] byHour = new int[24];
    public int receptions;
    public long seconds;

    /**
     * @param rows {@code [ts, channel(Integer), mode, text]} in any order;
     *             only {@code rx}/{@code dmr} rows count.
     */
    public static ActivityStats of(List<Object[]> rows) {
        ActivityStats out = new ActivityStats();
        Map<Integer, Channel> byCh = new HashMap<>();
        // One Calendar in the default time zone is reused for every row; setTimeInMillis
        // repositions it each time, so each hour index is local time.
        Calendar cal = Calendar.getInstance();
        for (Object[] r : rows) {
            long ts = (long) r[0];
            int ch = (int) r[1];
            String mode = (String) r[2];
            String text = (String) r[3];
            if (!"rx".equals(mode) && !"dmr".equals(mode)) continue;
            long dur = seconds(text);
            Channel c = byCh.get(ch);
            if (c == null) {
                c = new Channel();
                c.number = ch;
                byCh.put(ch, c);
            }
            c.receptions++;
            c.seconds += dur;
            c.lastTs = Math.max(c.lastTs, ts);
            cal.setTimeInMillis(ts);
            out.byHour[cal.get(Calendar.HOUR_OF_DAY)]++;
            out.receptions++;
            out.seconds += dur;
        }
        out.channels.addAll(byCh.values());
        // Channels with equal receptions are ordered by airtime. Channels tied on both keys have
        // no guaranteed order, because they come out of a HashMap.
        out.channels.sort((a, b) -> a.receptions != b.receptions
                ? b.receptions - a.receptions : Long.compare(b.seconds, a.seconds));
        return out;
    }

    // The number right after "Received " in the text, or 0 if there is none.
    static long seconds(String text) {
        if (text == null) return 0;
        int i = text.indexOf("Received ");
        if (i < 0) return 0;
        // Skips the 9 characters of "Received "; for example "Received 12 s" yields 12 and
        // "Received x" yields 0.
        i += 9;
        int e = i;
        while (e < text.length() && Character.isDigit(text.charAt(e))) e++;
        if (e <= i) return 0;
        try {
            // A digit run too long for a long throws here and gives 0.
            return Long.parseLong(text.substring(i, e));
        } catch (NumberFormatException nfe) {
            return 0;
        }
    }

    /** Hour of day with the most receptions, or <0 if no data. */
    public int peakHour() {
        int best = -1;
        for (int h = 0; h < 24; h++)
            if (byHour[h] > 0 && (best < 0 || byHour[h] > byHour[best])) best = h;
        return best;
    }
}
