/*
 * Builds the per-channel history list: fill loads up to limit rows and the total count from the
 * store, then adds a summary sentence, a selection bar, day-grouped row cards and clear buttons to
 * a panel the caller supplies, and show wraps that same panel in a sheet. Each row is an Object[]
 * read by position: time, kind, body, signal in dBm, unit ID and headline, then optionally a
 * decoded callsign, a page thread and the row id. Row taps go through target to the first thing
 * the row points at. Any player started from a row is stopped when the sheet is dismissed or the
 * panel leaves the window.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import com.zalbemex.ChannelStore;
import com.zalbemex.MainActivity;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.i18n.Txt;

import java.io.File;
import java.util.Date;

/** Per-channel history: shown as a sheet by {@link #show}, or rendered
 *  inline into an existing panel by {@link #fill}. */
public final class ChannelHistoryDialog {
    private ChannelHistoryDialog() {}

    public static void show(Context c, RadioService svc, ChannelStore.Channel ch) {
        android.widget.LinearLayout panel = Neo.sheetBody(c, ch.name);

        // A one-slot array lets the dismiss lambda reach a dialog that is created only after fill
        // has built the panel; until then dismiss does nothing.
        AlertDialog[] dh = new AlertDialog[1];
        Runnable dismiss = () -> { if (dh[0] != null) dh[0].dismiss(); };
        // The same dismiss serves as both refresh and close, so deleting rows or opening a thread
        // closes the sheet instead of rebuilding it; 300 caps the rows loaded.
        fill(c, svc, ch, panel, 300, dismiss, dismiss);

        dh[0] = Neo.showSheet(c, panel);
        // A tapped recording's player belongs to this sheet: stop it on close.
        dh[0].setOnDismissListener(d -> MediaDialogs.stop());
    }

    public static void fill(
        Context c,
        RadioService svc,
        ChannelStore.Channel ch,
        android.widget.LinearLayout panel,
        int limit,
        Runnable refresh
    ) {
        // With no close action, tapping a message or page row opens the thread without dismissing
        // anything first.
        fill(c, svc, ch, panel, limit, refresh, null);
    }

    public static void fill(
        Context c,
        RadioService svc,
        ChannelStore.Channel ch,
        android.widget.LinearLayout panel,
        int limit,
        Runnable refresh,
        Runnable close
    ) {
        float dp = Theme.dp(c);

        // summary takes the first incoming row as the last one heard, so the order the store
        // returns matters.
        java.util.List<Object[]> from = svc.store().channelHistory(ch.number,
                                                                   limit);
        // This is counted separately because the list is capped at limit; the total drives the
        // summary's count line and decides whether the clear buttons appear.
        int total = svc.store().channelHistoryCount(ch.number);
        panel.addView(Neo.sheetHint(c, summary(from, total)));

        // Selection bar over the shown rows, keyed by each row's id.
        java.util.List<Long> firsts = new java.util.ArrayList<>();
        // Slot 8 holds the row id, and the supplier captures this list, so the selection bar
        // covers exactly the rows shown.
        for (Object[] e : from) firsts.add((Long) e[8]);
        // Deleting the selection passes the service's history permission on to the store, then
        // runs refresh.
        HistorySelect hs = new HistorySelect(c, svc, "history", () -> firsts,
            ids -> svc.store().deleteHistory(ids, svc.historyAllowed()),
            refresh);
        panel.addView(hs.bar);

        // Rows go in after the bar so it sits above them.
        rowsInto(c, svc, from, panel, dp, ch.name, close, hs);

        // Stop any playing recording once the list leaves the window.
        panel.addOnAttachStateChangeListener(new android.view.View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(android.view.View v) {}
            @Override public void onViewDetachedFromWindow(android.view.View v) {
                MediaDialogs.stop();
            }
        });

        // With no rows the selection bar is still added, and the empty label follows it.
        if (from.isEmpty()) {
            TextView none = Neo.label(c, Txt.s(R.string.intercom_chhistory_empty), -4208432,
                    14, false);
            panel.addView(none);
        }

        clearButton(c, svc, ch, panel, total, dp, refresh);
    }

    /** The dashboard sentence: last-heard first, then the total and a
     *  breakdown by message kind. When {@code total} exceeds the number of
     *  rows in {@code recent}, the count line names both. */
    public static String summary(java.util.List<Object[]> recent, int total) {
        // Each row falls into at most one bucket by kind; rec, car, warn and other kinds count
        // toward total but toward no bucket.
        int voice = 0, texts = 0, tones = 0, plain = 0, data = 0, sent = 0;
        long lastHeard = 0;
        String lastWhat = "";
        for (Object[] r : recent) {
            String kind = (String) r[1], body = (String) r[2];
            // Only incoming kinds can become last heard; tx and status kinds are skipped.
            boolean incoming = kind.equals("rx") || kind.equals("dmr")
                || kind.equals("sms") || kind.equals("pkt")
                || kind.equals("tone") || kind.equals("rec")
                || kind.equals("m17");
            // The first incoming row wins because lastHeard stays nonzero afterwards; a row with
            // time 0 does not lock it, so a later incoming row can still take its place.
            if (incoming && lastHeard == 0) {
                lastHeard = (Long) r[0];
                lastWhat = what(kind, body);
            }
            if (kind.equals("rx") || kind.equals("dmr") || kind.equals("m17")) voice++;
            else if (kind.equals("sms")) texts++;
            else if (kind.equals("tone")) tones++;
            else if (kind.equals("tx")) sent++;
            else if (kind.equals("pkt")) {
                // Packet rows that mention Morse or a repeater ID count as plain, and every other
                // packet counts as data.
                if (body.contains("Morse") || body.contains("Repeater ID")) plain++;
                else data++;
            }
        }
        String heard = lastHeard > 0
            ? Txt.s(R.string.intercom_chhistory_last_heard, ContactEditor.ago(lastHeard), lastWhat)
            : Txt.s(R.string.intercom_chhistory_none);
        // Mention the shown count only when fewer rows are listed than exist.
        String countLine = total > recent.size()
            ? Txt.p(R.plurals.intercom_chhistory_entries_newest, total, total, recent.size())
            : Txt.p(R.plurals.intercom_chhistory_entries, total, total);
        // For example, 500 stored entries with 300 listed use the newest plural naming both
        // numbers; when total is 0 the counts are dropped and only the heard sentence is returned.
        return total > 0
            ? Txt.s(R.string.intercom_chhistory_summary, heard, countLine, voice, texts,
                    tones, plain, data, sent)
            : heard;
    }

    private static void rowsInto(Context c, RadioService svc,
                                 java.util.List<Object[]> rows,
                                 android.widget.LinearLayout panel, float dp,
                                 String chName, Runnable close,
                                 HistorySelect hs) {
        // One formatter pair is built per list and reused for every row.
        java.text.SimpleDateFormat df = Txt.dates("EEE MM-dd HH:mm:ss", "EEEMMddHHmmss");
        java.text.SimpleDateFormat day = dayFormat();
        String lastDay = "";
        for (Object[] r : rows) {
            // A day header above the first row of each day.
            String d = day.format(new Date((Long) r[0]));
            // lastDay starts empty, so the first row always gets a header; headers compare only
            // with the previous row, so a day that reappears after another day gets another
            // header.
            if (!d.equals(lastDay)) panel.addView(Neo.sheetSection(c, d));
            // A null callerName keeps the caller off the detail line; wrap ties the card to its
            // row id for selection.
            panel.addView(hs.wrap(row(c, svc, r, df, null, chName, close), (Long) r[8]),
                          rowParams(dp));
            lastDay = d;
        }
    }

    /** "Tuesday, May 19" — the day header grouping rows. */
    static java.text.SimpleDateFormat dayFormat() {
        return Txt.dates("EEEE, MMM d", "EEEEMMMd");
    }

    /** Bottom gap between rows, so adjacent boxes read as separate cards
     *  rather than one run-on list. */
    static android.widget.LinearLayout.LayoutParams rowParams(float dp) {
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        // For example, at a density of 3 this is a 15 px gap.
        lp.bottomMargin = (int) (5 * dp);
        return lp;
    }

    /** Emergency-styled row: alert text, or a "warn", "alert" or "busy"
     *  kind. */
    public static boolean alert(String kind, String what) {
        // Both row and colour use this, so a row with the danger tint also gets the emergency
        // accent.
        return LastHeardDialog.isAlert(what)
            || kind.equals("warn") || kind.equals("alert") || kind.equals("busy");
    }

    /** {@code callerName}, when non-null, is appended to the row's detail
     *  line; {@code chName} is used to find the row's recording. */
    static android.widget.LinearLayout row(Context c, RadioService svc, Object[] r,
                                           java.text.SimpleDateFormat df,
                                           String callerName, String chName,
                                           Runnable finish) {
        float dp = Theme.dp(c);
        long when = (Long) r[0];
        String kind = (String) r[1], what = (String) r[2];
        String line = (String) r[5];
        // The casts require Integers in slots 3 and 4 and a Long in slot 0; any other type throws
        // ClassCastException.
        int dbm = (Integer) r[3];
        int unit = (Integer) r[4];
        boolean sos = alert(kind, what);

        android.widget.LinearLayout card = new android.widget.LinearLayout(c);
        card.setOrientation(android.widget.LinearLayout.VERTICAL);
        // Bordered card; emergencies get the danger tint instead.
        card.setBackground(sos ? Neo.tint(c, -20448, 12.0F, 1.0F)
                               : Neo.rowCard(c));
        int p = (int) (12 * dp);
        int v = (int) (7 * dp);
        card.setPadding(p, v, p, v);

        int col = colour(kind, what);
        TextView hd = Neo.label(c, line, col, 14, true);
        card.addView(hd);
        // Only a positive unit is looked up as a caller name; zero or below skips the lookup and
        // the caller text.
        String from = unit > 0 ? svc.callerName(unit) : "";
        // Signal is shown only when strictly between -200 and 0, so 0 and values of -200 or lower
        // are left out; for example, -87 appends "  ·  -87 dBm".
        String txt = df.format(new Date(when))
            + (callerName != null ? "  ·  " + callerName : "")
            + "  ·  " + what(kind, what)
            + (dbm > -200 && dbm < 0 ? "  ·  " + dbm + " dBm" : "");
        // With a unit, the caller part reads "name (unit)" when a name is known, and otherwise the
        // localised DMR ID text.
        TextView sub = Neo.label(c, unit > 0
            ? Txt.s(R.string.intercom_chhistory_row_caller, txt, from.isEmpty() ? Txt.s(R.string.intercom_dmr_id, unit) : from + " (" + unit + ")")
            : txt, -4208432, 12, false);
        card.addView(sub);
        // Shorter rows without slots 6 and 7 are accepted, and those values pass as null.
        String call = r.length > 6 ? (String) r[6] : null;
        String page = r.length > 7 ? (String) r[7] : null;
        // target may make the card tappable and rewrite the headline.
        target(c, svc, card, hd, when, kind, what, line, call, page, unit, chName, finish);
        return card;
    }

    /** The row's uniform accent, emergencies first. */
    static int colour(String kind, String what) {
        // Order matters: a tx row carrying alert text gets the alert accent, not the tx one, and
        // unlisted kinds fall through to the last colour.
        if (alert(kind, what)) return -10929;
        if (kind.equals("tx")) return -13461;
        if (kind.equals("dmr") || kind.equals("sms")) return -3558401;
        return -16718337;
    }

    /** Makes the row tappable when it points at something: a recording to
     *  play, an SSTV picture, a message or page thread, or a contact. */
    private static void target(Context c, RadioService svc,
                               android.widget.LinearLayout card,
                               TextView hd, long when, String kind,
                               String what, String line,
                               String decoded, String page, int unit,
                               String chName,
                               Runnable finish) {
        // The checks run in priority order and each returns once it attaches a click, so a row
        // gets at most one target: recording, SSTV picture, message, page thread, callsign, then
        // DMR ID.
        String ref = HistoryTargets.recordingName(kind, what);
        // The recording is searched under the channel name; if no file is found, the row falls
        // through to the later checks.
        File rec = ref != null ? MediaDialogs.findRecording(c, chName, ref)
                               : null;
        if (rec != null) {
            hd.setText("▶ " + line);
            card.setClickable(true);
            card.setOnClickListener(v -> MediaDialogs.toggle(c, rec, hd));
            // Long press manages the file; once it's gone the row stops
            // offering playback.
            card.setOnLongClickListener(v -> {
                MediaDialogs.recordingActions(c, rec,
                    () -> { card.setOnClickListener(null);
                            card.setOnLongClickListener(null);
                            card.setClickable(false);
                            hd.setText(line); });
                return true;
            });
            return;
        }

        File pic = HistoryTargets.sstvPicture(kind, what)
            ? HistoryTargets.sstvPictureFile(when) : null;
        if (pic != null) {
            card.setClickable(true);
            // The SSTV picture is found by the event time.
            card.setOnClickListener(v -> SstvScreen.showPicture(c, pic, null));
            return;
        }

        // Message and page rows open only when the context is MainActivity, because opening them
        // casts it; elsewhere these rows fall through to the contact checks.
        int[] ep = "sms".equals(kind)
                && c instanceof MainActivity
            ? svc.store().receivedMessageNear(when) : null;
        if (ep != null) {
            card.setClickable(true);
            card.setOnClickListener(v -> {
                ChannelStore.Contact ct = new ChannelStore.Contact();
                // The two values returned by the time lookup become the contact's number and type.
                ct.number = ep[0]; ct.type = ep[1];
                ct.name = svc.store().contactName(ep[0], ep[1]);
                // finish runs before the thread opens, so the sheet closes first.
                if (finish != null) finish.run();
                ((MainActivity) c).openThread(ct);
            });
            return;
        }

        String pageThread = "page".equals(kind)
                && c instanceof MainActivity
            ? (page != null ? page : svc.store().pageThreadNear(when)) : null;
        if (pageThread != null) {
            card.setClickable(true);
            card.setOnClickListener(v -> {
                if (finish != null) finish.run();
                ((MainActivity) c).openPageThread(pageThread);
            });
            return;
        }

        // A decoded callsign opens that contact; otherwise the DMR ID does.
        String decodedCall = HistoryTargets.callsign(kind, what, decoded);
        if (decodedCall != null) {
            card.setClickable(true);
            card.setOnClickListener(v -> ContactEditor.open(c, svc,
                ContactEditor.Identity.call(decodedCall), null));
            return;
        }

        // Rows with neither a callsign nor a positive unit stay non-clickable.
        if (unit > 0) {
            card.setClickable(true);
            card.setOnClickListener(v -> ContactEditor.open(c, svc,
                ContactEditor.Identity.dmr(unit), null));
        }
    }

    /** Clear-all and clear-older buttons, shown when there is history and
     *  clearing it is allowed. */
    private static void clearButton(
        Context c,
        RadioService svc,
        ChannelStore.Channel ch,
        android.widget.LinearLayout panel,
        int total,
        float dp,
        Runnable refresh
    ) {
        // No buttons appear when there is nothing to clear; permission is checked here and checked
        // again by ask when tapped.
        if (total <= 0) return;
        if (!ClearConfirm.allowed(svc, "history")) return;
        TextView clear = Neo.button(c, Txt.s(R.string.intercom_chhistory_clear), "stop", -43928);
        clear.setTextSize(14);
        android.widget.LinearLayout.LayoutParams lp =
            new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, (int) (12 * dp), 0, 0);
        panel.addView(clear, lp);
        // Asks with the can't-undo line, wipes this channel's whole history, then refreshes;
        // inside show, refresh dismisses the sheet.
        clear.setOnClickListener(v -> ClearConfirm.ask(c, svc, "history",
            Txt.s(R.string.intercom_chhistory_clear_title, ch.name),
            Txt.s(R.string.intercom_chhistory_clear_msg),
            Txt.s(R.string.common_clear), true, () -> {
                svc.store().clearChannelHistory(ch.number);
                if (refresh != null) refresh.run();
            }));
        // Deletes only the entries older than a chosen cutoff.
        android.widget.LinearLayout.LayoutParams olp =
            new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        olp.setMargins(0, (int) (8 * dp), 0, 0);
        // The first callback counts this channel's entries before a cutoff and the second deletes
        // them, both limited to this channel's number.
        panel.addView(HistorySelect.olderButton(c, svc, "history",
            cutoff -> svc.store().channelHistoryCountBefore(ch.number, cutoff),
            cutoff -> svc.store().deleteChannelHistoryBefore(ch.number, cutoff),
            refresh), olp);
    }

    public static String what(String kind, String what) {
        // A null body becomes empty so the packet checks below can call contains and startsWith.
        if (what == null) what = "";
        if (kind.equals("rx")) return Txt.s(R.string.intercom_chhistory_kind_voice);
        if (kind.equals("tx")) return Txt.s(R.string.intercom_chhistory_kind_transmitted);
        if (kind.equals("dmr")) return Txt.s(R.string.intercom_chhistory_kind_dmr_voice);
        if (kind.equals("m17")) return Txt.s(R.string.intercom_chhistory_kind_m17_voice);
        if (kind.equals("car")) return Txt.s(R.string.intercom_chhistory_kind_car);
        if (kind.equals("cov")) return Txt.s(R.string.intercom_chhistory_kind_coverage);
        if (kind.equals("rec")) return Txt.s(R.string.intercom_chhistory_kind_recording);
        if (kind.equals("sms")) return Txt.s(R.string.intercom_chhistory_kind_dmr_text);
        if (kind.equals("warn") || kind.equals("alert") || kind.equals("busy")) return Txt.s(R.string.intercom_chhistory_kind_alert);
        if (kind.equals("chan")) return Txt.s(R.string.intercom_chhistory_kind_channel);
        if (kind.equals("tone")) return Txt.s(R.string.intercom_chhistory_kind_tone);
        if (kind.equals("pkt")) {
            // Order settles overlaps: a body mentioning both Repeater ID and Morse reads as a
            // repeater ID, and APRS wins over SSTV or DTMF.
            if (what.contains("Repeater ID")) return Txt.s(R.string.intercom_chhistory_kind_repeater_id);
            if (what.contains("Morse")) return Txt.s(R.string.intercom_chhistory_kind_morse);
            if (what.contains("APRS") || what.startsWith("📡")) return Txt.s(R.string.intercom_chhistory_kind_packet);
            // The SSTV and DTMF labels are literal, not localised.
            if (what.contains("SSTV")) return "SSTV";
            if (what.contains("DTMF")) return "DTMF";
            return Txt.s(R.string.intercom_chhistory_kind_packet);
        }
        // Unknown kinds are shown as their raw kind string.
        return kind;
    }
}
