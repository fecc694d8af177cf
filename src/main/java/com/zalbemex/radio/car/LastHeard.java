/*
 * Turns the store's recent-reception rows into display items for the car's Last Heard list.
 * items() reads up to three times the wanted number of raw rows and builds a title and subtitle
 * for each. Runs of consecutive rows with the same detail text and channel are folded into one
 * item with a repeat counter. clean() tidies the free text used for non-DMR titles and details.
 */
package com.zalbemex.radio.car;

import com.zalbemex.ChannelStore;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.i18n.Txt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds the formatted heard list from the store: who was heard, when and on
 * which channel, newest first.
 */
public final class LastHeard {

    private LastHeard() {}

    /** One formatted heard entry. */
    public static final class Item {
        public final String title;     // who/what was heard, with a repeat counter
        public final String sub;       // time · channel · [TG]
        public final int channel;
        public final boolean known;    // channel exists in the store
        Item(String title, String sub, int channel, boolean known) {
            this.title = title; this.sub = sub; this.channel = channel; this.known = known;
        }
    }

    /**
     * Current heard list, newest first, consecutive entries with the same key and
     * channel compressed with a counter; at most {@code max} items.
     */
    public static List<Item> items(RadioService s, int max) {
        List<Item> out = new ArrayList<>();
        // A new formatter per call, since SimpleDateFormat is not thread-safe; Locale.US keeps the
        // digits ASCII.
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.US);
        // The p-variables hold the pending item, which is emitted only when a row with a different
        // key arrives or after the loop, since its repeat count isn't known before then.
        String key = null, pTitle = null, pSub = null;
        int pChan = 0, count = 0;
        boolean pKnown = false;
        // Over-fetch: consecutive repetitions are compressed; fill `max` rows anyway.
        for (Object[] r : s.store().lastHeard(max * 3)) {
            long time = (Long) r[0];
            int chan = (Integer) r[1];
            String mode = (String) r[2];
            String storedName = (String) r[3];
            int speaker = (Integer) r[4];
            String tg = (String) r[5];
            ChannelStore.Channel c = s.store().byNumber(chan);
            String who;
            String detail;
            if ("dmr".equals(mode) && speaker > 0) {
                // Speaker name from the ID table, else the bare DMR ID.
                String nm = s.callerName(speaker);
                // With a name this gives "name · id"; with none, the formatted DMR ID text.
                who = nm.isEmpty() ? Txt.s(R.string.intercom_dmr_id, speaker) : nm + " · " + speaker;
                // For DMR the detail is the speaker text, so repeats are grouped by speaker and
                // channel.
                detail = who;
            } else {
                who = clean(tg);
                detail = clean(storedName);
            }
            if (who.isEmpty()) who = Txt.s(R.string.intercom_car_received);
            String sub = c != null
                    ? Txt.s(R.string.intercom_car_heard_sub,
                            hm.format(new Date(time)), c.number, c.name)
                    : hm.format(new Date(time));
            if ("dmr".equals(mode)) {
                // Append the "TG <number>" part of the stored text.
                int t = storedName == null ? -1 : storedName.indexOf("TG ");
                if (t >= 0) {
                    int end = storedName.indexOf(' ', t + 3);
                    sub += " · " + storedName.substring(t, end > 0 ? end : storedName.length());
                }
            }
            String k = detail + "|" + chan;
            // For example, three rows in a row from the same speaker on channel 5 give one item
            // titled with "(3×)".
            if (k.equals(key)) { count++; continue; }          // same as the previous entry
            if (pTitle != null) {
                out.add(new Item(pTitle + (count > 1 ? "  (" + count + "×)" : ""),
                        pSub, pChan, pKnown));
                // On break, the current row never becomes pending and the flush below is skipped,
                // because the list is full.
                if (out.size() >= max) break;
            }
            key = k;
            pTitle = who; pChan = chan; pSub = sub;
            pKnown = c != null; count = 1;
        }
        // Flushes the last pending item if there is room; empty input leaves pTitle null and
        // returns an empty list.
        if (pTitle != null && out.size() < max) {
            out.add(new Item(pTitle + (count > 1 ? "  (" + count + "×)" : ""),
                    pSub, pChan, pKnown));
        }
        return out;
    }

    /**
     * Strips leading characters that are neither letters nor digits, trims, and
     * shortens to 60 characters with an ellipsis.
     */
    static String clean(String s) {
        if (s == null) return "";
        // Removes the leading run of non-letter, non-digit characters, so "** Hello " becomes
        // "Hello".
        s = s.replaceFirst("^[^\\p{L}\\p{N}]+", "").trim();
        // Longer text keeps 59 characters plus the ellipsis, 60 in all.
        return s.length() > 60 ? s.substring(0, 59) + "…" : s;
    }
}
