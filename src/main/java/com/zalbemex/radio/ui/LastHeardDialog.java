/*
 * Builds the "last heard" sheet. It shows a row of shortcut buttons, then alerts and events from
 * the past week of the store's event log, then one card per channel and station from the grouped
 * heard history. Tapping a card tunes to its channel. Tapping a DMR caller's name opens the
 * contact editor, and a long press deletes that station's history and rebuilds the sheet. Tapping
 * an event opens a second sheet with explain()'s title and text, the neighbouring events and a
 * tune button. The sheets are created after their rows, so each dialog travels in a one-element
 * AlertDialog array that is filled once Neo.showSheet returns and read only later by click
 * handlers.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.ChannelStore;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.car.AutoTrust;
import com.zalbemex.radio.i18n.Txt;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Last heard: stations heard on each channel plus the app's recent event log. */
public final class LastHeardDialog {

    /**
     * Views are added to root in display order: hint, shortcuts, alerts, events, then heard cards.
     * The sheet is shown last, so dlgRef and each card's holder stay null while building and are
     * set before any tap can read them.
     */
    public static void show(Context c, RadioService svc) {
        float d = Theme.dp(c);
        LinearLayout root = Neo.sheetBody(c, Txt.s(R.string.intercom_lastheard_title), "intercom");

        TextView hint = Neo.label(c, Txt.s(R.string.intercom_lastheard_hint), -7694170, 12, false);
        hint.setPadding(0, (int)(4*d), 0, (int)(8*d));
        root.addView(hint);

        LinearLayout logs = new LinearLayout(c); logs.setGravity(Gravity.CENTER);
        logs.setBaselineAligned(false);
        final AlertDialog[] dlgRef = new AlertDialog[1]; // filled once the sheet exists
        // Each entry pairs a label with a key. The key is the icon name given to Neo.button and
        // also picks the colour and the target dialog: "rec" and "txt" get their own, and any
        // other key falls through to the third colour and the activity dialog.
        final String[][] btns = {
                {Txt.s(R.string.intercom_lastheard_recordings), "rec"},
                {Txt.s(R.string.intercom_lastheard_captions), "txt"},
                {Txt.s(R.string.intercom_lastheard_activity), "signal"}};
        for (String[] b : btns) {
            TextView e = Neo.button(c, b[0], b[1],
                    b[1].equals("rec") ? -43928 : b[1].equals("txt") ? -5206785 : -15084545);
            e.setTextSize(14); Neo.fit(e, true);
            String kind = b[1];
            e.setOnClickListener(v -> {
                if (kind.equals("rec")) MediaDialogs.recordings(c, svc);
                else if (kind.equals("txt")) MediaDialogs.captions(c, svc);
                else ActivityDialog.show(c, svc);
            });
            // A zero width with weight 1 gives each of the three buttons an equal share of the
            // row's width.
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            bp.setMargins((int)(3*d), (int)(6*d), (int)(3*d), (int)(10*d)); logs.addView(e, bp);
        }
        root.addView(logs);

        // alerts and recent events come before the heard list
        eventSections(c, svc, root, dlgRef);

        root.addView(Neo.sheetSection(c, Txt.s(R.string.intercom_lastheard_section_heard)));
        // A LinkedHashMap keeps the store's order. When a key repeats, put replaces the row but
        // keeps the slot where that key first appeared.
        java.util.LinkedHashMap<String, Row> rows = new java.util.LinkedHashMap<>();
        // Each grouped entry is read as ts, channel, kind, text, dmrId, shown and count at indexes
        // 0 to 6, and at most 400 are requested.
        for (Object[] r : svc.store().lastHeardGrouped(400)) {
            Row row = new Row();
            row.ts = (long) r[0]; row.channel = (int) r[1]; row.kind = (String) r[2];
            row.text = (String) r[3]; row.dmrId = (int) r[4]; row.shown = (String) r[5];
            row.count = (int) r[6];
            // one row per channel and station: DMR and SMS by id, everything else by kind
            String key = row.channel + ":" + (row.kind.equals("dmr") || row.kind.equals("sms")
                    ? row.dmrId : row.kind);
            // Example keys: channel 3, kind "dmr", id 1234 gives "3:1234", while channel 0, kind
            // "fm" gives "0:fm". A later entry with the same key replaces the earlier one.
            rows.put(key, row);
        }
        java.text.SimpleDateFormat tf = Txt.dates("MM-dd HH:mm:ss", "MMddHHmmss");
        if (rows.isEmpty()) {
            root.addView(Neo.label(c, Txt.s(R.string.intercom_lastheard_empty), -4208432, 14, false));
        }
        for (Row row : new java.util.ArrayList<>(rows.values())) {
            ChannelStore.Channel ch = svc.store().byNumber(row.channel);
            // A number with no stored channel shows "VFO" for 0 and the numbered channel string
            // otherwise, the same fallback as chName().
            String chName = ch != null ? ch.name : (row.channel == 0 ? "VFO" : Txt.s(R.string.intercom_channel_n, row.channel));
            String who = row.dmrId > 0 ? svc.callerName(row.dmrId) : "";
            // DMR callers show "name · id", or the plain id string when callerName returns empty.
            // Other rows show their text cut to 48 characters, so a 60-character text becomes its
            // first 48 plus an ellipsis.
            String head = row.dmrId > 0
                    ? (who.isEmpty() ? Txt.s(R.string.intercom_dmr_id, row.dmrId)
                       : who + "  ·  " + row.dmrId)
                    : row.shown.length() > 48 ? row.shown.substring(0, 48) + "…" : row.shown;
            LinearLayout inner = new LinearLayout(c); inner.setOrientation(LinearLayout.VERTICAL);
            inner.setBackground(Neo.rowCard(c));
            inner.setPadding((int)(12*d), (int)(8*d), (int)(12*d), (int)(8*d));
            LinearLayout.LayoutParams row2 = new LinearLayout.LayoutParams(-1, -2);
            row2.bottomMargin = (int)(6*d);
            // The channel number is captured by both listeners; channel 0 never triggers a tune on
            // tap.
            int memory = row.channel;
            TextView t1 = Neo.label(c, head, row.dmrId > 0 ? -10929 : -16718337, 15, true);
            inner.addView(t1);
            // tapping a caller opens the contact editor
            if (row.dmrId > 0) {
                final int id = row.dmrId;
                t1.setClickable(true); t1.setOnClickListener(v -> ContactEditor.open(c,
                        svc, ContactEditor.Identity.dmr(id), null));
            }
            // The second line holds time, channel and a repeat count only when it exceeds one,
            // e.g. "3×". DMR rows add the shown text below, since their heading holds the caller
            // instead.
            inner.addView(Neo.label(c, tf.format(new Date(row.ts)) + "  ·  " + chName
                    + (row.count > 1 ? "  ·  " + row.count + "×" : "")
                    + (row.dmrId > 0 && !row.shown.isEmpty() ? "\n" + row.shown : ""), -4208432, 12, false));
            inner.setClickable(true);
            // This per-card holder is set as the view's tag so the loop after showSheet fills it
            // with the sheet. A successful tune then closes the sheet.
            final AlertDialog[] open = new AlertDialog[1];
            inner.setOnClickListener(v -> {
                if (memory > 0) { // tuning = selecting
                    // trySelectChannel returns null on success or a message on refusal; on refusal
                    // the message is toasted and the sheet stays open.
                    String refusal = svc.trySelectChannel(memory);
                    if (refusal != null) { Toast.makeText(c, refusal, Toast.LENGTH_LONG).show(); return; }
                    if (open[0] != null) open[0].dismiss();
                }
            });
            inner.setTag(open);
            root.addView(inner, row2);
            // a long press erases this station's history after confirmation
            if (ClearConfirm.allowed(svc, "history")) {
                final String kind0 = row.kind; final int did = row.dmrId;
                inner.setOnLongClickListener(v -> {
                    // The count is read again at press time; with zero entries the press is
                    // consumed and nothing is asked.
                    int n = svc.store().stationHistoryCount(memory, kind0, did);
                    if (n == 0) return true;
                    ClearConfirm.ask(c, svc, "history",
                            Txt.p(R.plurals.intercom_lastheard_delete_station_ask, n, head, n),
                            "", Txt.s(R.string.common_delete), true, () -> {
                        svc.store().deleteStationHistory(memory, kind0, did);
                        // After deleting, the outer sheet is closed and show() rebuilds it from
                        // the store, so the deleted station no longer appears.
                        if (dlgRef[0] != null) dlgRef[0].dismiss(); show(c, svc);
                    });
                    return true;
                });
            }
        }
        AlertDialog dlg = dlgRef[0] = Neo.showSheet(c, root);
        // rows tagged with a dialog holder get the sheet once it exists
        for (int i = 0; i < root.getChildCount(); i++) {
            Object t = root.getChildAt(i).getTag();
            if (t instanceof AlertDialog[] a) a[0] = dlg;
        }
    }

    /** True when the text starts with a stop or warning sign. */
    public static boolean isAlert(String t) {
        // Null is never an alert. Only the first character counts, so a sign later in the text
        // does not make it one.
        return t != null && (t.startsWith("\u26d4") || t.startsWith("\u26a0"));
    }

    /**
     * One week in milliseconds: 7 × 24 × 3600 × 1000 = 604,800,000.
     */
    private static final long WEEK = 7L * 24 * 3600 * 1000;

    /** Alerts and events from the past week, each run of consecutive repeats
     *  collapsed into one row carrying a count. */
    private static void eventSections(Context c, RadioService svc, LinearLayout root, AlertDialog[] dlgRef) {
        float d = Theme.dp(c);
        // Up to 300 events newer than one week ago. Collapsing depends on adjacency in the order
        // the store returns them.
        java.util.List<Object[]> rows = svc.store().events(System.currentTimeMillis() - WEEK, 300);

        java.util.List<Row> alerts = new java.util.ArrayList<>(), events = new java.util.ArrayList<>();
        // The last row is tracked separately for alerts and events. An alert between two identical
        // events therefore does not break the events' run.
        Row la = null, le = null;
        for (Object[] r : rows) {
            Row w = new Row(); w.ts = (long) r[0]; w.channel = (int) r[1]; w.kind = (String) r[2];
            w.text = (String) r[3]; w.shown = (String) r[5]; w.count = 1;
            // An alert is either text starting with a warning sign or an event of kind "busy",
            // "alert" or "warn".
            boolean alert = isAlert(w.text) || "busy".equals(w.kind)
                    || "alert".equals(w.kind) || "warn".equals(w.kind);
            Row prev = alert ? la : le;
            // Only text and channel are compared. For example, events A, A, B, A on one channel
            // become A×2, B and A.
            if (prev != null && prev.text.equals(w.text) && prev.channel == w.channel) {
                prev.count++; // collapse consecutive repeats
                continue;
            }
            // Lists are capped at 10 alerts and 15 events. A row past the cap still becomes the
            // last row, so its repeats collapse into it rather than into a listed row.
            if (alert) { if (alerts.size() < 10) alerts.add(w); la = w; }
            else { if (events.size() < 15) events.add(w); le = w; }
        }

        SimpleDateFormat sf = Txt.dates("MM-dd HH:mm:ss", "MMddHHmmss");
        if (!alerts.isEmpty()) {
            root.addView(Neo.sheetSection(c, Txt.s(R.string.intercom_lastheard_section_alerts)));
            for (Row ev : alerts) root.addView(eventRow(c, svc, ev, sf, true, dlgRef), rowLp(d));
        }
        if (!events.isEmpty()) {
            root.addView(Neo.sheetSection(c, Txt.s(R.string.intercom_lastheard_section_events)));
            for (Row ev : events) root.addView(eventRow(c, svc, ev, sf, false, dlgRef), rowLp(d));
        }
    }

    /**
     * Each row gets its own full-width, wrap-height params with a 6dp gap below.
     */
    private static LinearLayout.LayoutParams rowLp(float d) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.bottomMargin = (int)(6*d); return p;
    }
    private static String chName(RadioService svc, int ch) {
        ChannelStore.Channel cc = svc.store().byNumber(ch);
        return cc != null ? cc.name : (ch == 0 ? "VFO" : Txt.s(R.string.intercom_channel_n, ch));
    }

    /**
     * Alerts use the tinted background and alert colour. A count above one selects the subtitle
     * string that includes the count.
     */
    private static LinearLayout eventRow(Context c, RadioService svc, Row ev,
                                         SimpleDateFormat tf, boolean alert, AlertDialog[] dlg) {
        float d = Theme.dp(c);
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackground(alert ? Neo.tint(c, -20448, 12, 1) : Neo.rowCard(c));
        row.setPadding((int)(12*d), (int)(8*d), (int)(12*d), (int)(8*d));
        row.addView(Neo.label(c, ev.shown, alert ? -10929 : -16718337, 14, true));
        String when = tf.format(new Date(ev.ts));
        row.addView(Neo.label(c, ev.count > 1
                ? Txt.s(R.string.intercom_lastheard_event_sub_n, when, chName(svc, ev.channel), ev.count)
                : Txt.s(R.string.intercom_lastheard_event_sub, when, chName(svc, ev.channel)),
                -4208432, 12, false));
        row.setClickable(true);
        // The outer sheet's holder is passed on, so the detail sheet's tune button can close both
        // sheets.
        row.setOnClickListener(v -> details(c, svc, ev, dlg));
        return row;
    }

    /** Detail sheet: the full text, its plain-language meaning, the surrounding
     *  events and a channel link when the channel is known. */
    private static void details(Context c, RadioService svc, Row ev, AlertDialog[] dlg) {
        float d = Theme.dp(c);
        // explain returns title, explanation and guide chapter; the title and chapter go to
        // sheetBody.
        String[] ex = explain(ev.text);
        LinearLayout box = Neo.sheetBody(c, ex[0], ex[2]);
        box.addView(Neo.label(c, ev.shown, isAlert(ev.text) ? -10929 : -16718337, 14.5f, true));
        ChannelStore.Channel ch = svc.store().byNumber(ev.channel);
        String whereStr = Txt.dates("EEE MMM d, HH:mm:ss", "EEEMMMdHHmmss").format(new Date(ev.ts));
        if (ev.count > 1) whereStr = Txt.s(R.string.intercom_lastheard_when_n, whereStr, ev.count);
        // The time line comes first. A known channel adds name, transmit and receive frequencies
        // to four decimals and DMR or FM, with power 1 picking the high-power wording and any
        // other value the low one.
        String where = whereStr + "\n"
                + (ch == null ? chName(svc, ev.channel)
                   : Txt.s(ch.power == 1
                           ? R.string.intercom_lastheard_where_high : R.string.intercom_lastheard_where_low,
                        ch.name, Txt.freqMhz(ch.txFreq, 4),
                        Txt.freqMhz(ch.rxFreq, 4), ch.isDigital() ? "DMR" : "FM"));
        box.addView(Neo.sheetHint(c, where));
        // The generic fallback from explain has an empty explanation, so no meaning block is added
        // for it.
        if (!ex[1].isEmpty()) {
            TextView meaning = Neo.label(c, ex[1], -2695450, 13.5f, false);
            meaning.setLineSpacing(0, 1.12f);
            meaning.setPadding(0, (int)(6*d), 0, (int)(4*d)); box.addView(meaning);
        }
        // surrounding context: what happened just before and right after
        java.util.List<Object[]> around = svc.store().around(ev.ts, 20000);
        if (around.size() > 1) {
            box.addView(Neo.sheetSection(c, Txt.s(R.string.intercom_lastheard_around)));
            java.text.SimpleDateFormat t2 = new java.text.SimpleDateFormat("HH:mm:ss", java.util.Locale.US);
            StringBuilder ctx = new StringBuilder();
            for (Object[] r : around) {
                long ts = (long) r[0];
                // The arrow marks every entry whose timestamp equals the event's exactly.
                ctx.append(ts == ev.ts ? "▶ " : "   ").append(t2.format(new Date(ts)))
                   .append("  ").append((String) r[4]).append('\n');
            }
            // The trailing newline is dropped; the builder is never empty here because at least
            // two lines were appended.
            TextView c2 = Neo.label(c, ctx.substring(0, ctx.length() - 1), -4208432, 12, false);
            c2.setTypeface(Neo.mono(c)); box.addView(c2);
        }
        LinearLayout.LayoutParams main = new LinearLayout.LayoutParams(-1, -2);
        main.setMargins(0, (int)(10*d), 0, 0);

        final AlertDialog[] box0 = new AlertDialog[1]; // the dialog appears later; buttons need it
        // This matches the same phrase explain() uses for its hidden-app title. The button opens
        // the settings screen from AutoTrust.
        if (ev.text.contains("hiding SignalDeck")) {
            TextView sd = Neo.button(c,
                    Txt.s(R.string.intercom_lastheard_open_auto), "intercom", -20448);
            box.addView(sd, main);
            sd.setOnClickListener(v -> {
                // Any failure to start the activity becomes a toast; String.valueOf turns a null
                // message into "null" instead of throwing.
                try { c.startActivity(AutoTrust.settingsIntent(c)); }
                catch (Throwable t) { Toast.makeText(c, Txt.s(R.string.intercom_lastheard_open_auto_failed, String.valueOf(t.getMessage())), Toast.LENGTH_LONG).show(); }
            });
        }

        // only suggest a move if you're not already there
        if (ch != null && (svc.current() == null || svc.current().number != ch.number)) {
            TextView go = Neo.button(c, Txt.s(R.string.intercom_lastheard_tune, ch.name), "channels", -15084545);
            box.addView(go, new LinearLayout.LayoutParams(main));
            // On a successful tune both the detail sheet and the outer sheet are closed. On
            // refusal both stay open.
            go.setOnClickListener(v -> {
                String refusal = svc.trySelectChannel(ch.number); // tuning = selecting
                if (refusal != null) Toast.makeText(c, refusal, Toast.LENGTH_LONG).show();
                else { if (box0[0] != null) box0[0].dismiss(); if (dlg[0] != null) dlg[0].dismiss(); }
            });
        }
        // Filled only after every button exists; no click can reach box0 before the sheet is
        // shown.
        box0[0] = Neo.showSheet(c, box);
    }


    /** Maps an event text to [title, explanation, guide chapter]. */
    public static String[] explain(String t) {
        // Checks run in order and the first match wins, so combined phrases come before broader
        // ones. For example, text containing both "Repeater ID " and "Morse:" gets the repeater-ID
        // explanation, not the Morse one.
        if (t.contains("while transmitting") && (t.contains("Android Auto dropped")
                || t.contains("USB cable dropped")))
            return new String[]{Txt.s(R.string.intercom_lastheard_ex_usbdrop_title),
                    Txt.s(R.string.intercom_lastheard_ex_usbdrop_text), "radio"};
        if (t.contains("did not load SignalDeck")) return new String[]{Txt.s(R.string.intercom_lastheard_ex_notloaded_title),
                Txt.s(R.string.intercom_lastheard_ex_notloaded_text), "radio"};
        if (t.contains("hiding SignalDeck")) return new String[]{Txt.s(R.string.intercom_lastheard_ex_hidden_title),
                Txt.s(R.string.intercom_lastheard_ex_hidden_text, AutoTrust.steps(AutoTrust.State.OFF)), "radio"};
        if (t.contains("took the sound away")) return new String[]{Txt.s(R.string.intercom_lastheard_ex_sound_title),
                Txt.s(R.string.intercom_lastheard_ex_sound_text), "radio"};
        if (t.contains("Android Auto connected"))
            return new String[]{Txt.s(R.string.intercom_lastheard_ex_connected_title),
                    Txt.s(R.string.intercom_lastheard_ex_connected_text), "radio"};
        if (t.contains("Android Auto disconnected"))
            return new String[]{Txt.s(R.string.intercom_lastheard_ex_disconnected_title),
                    Txt.s(R.string.intercom_lastheard_ex_disconnected_text), "radio"};
        if (t.contains("Android Auto opened"))
            return new String[]{Txt.s(R.string.intercom_lastheard_ex_opened_title),
                    Txt.s(R.string.intercom_lastheard_ex_opened_text), "radio"};
        if (t.contains("No reply from")) return new String[]{Txt.s(R.string.intercom_lastheard_ex_noreply_title),
                Txt.s(R.string.intercom_lastheard_ex_noreply_text), "repeaters"};
        if (t.contains("Keyed ")) return new String[]{Txt.s(R.string.intercom_lastheard_ex_keyed_title),
                Txt.s(R.string.intercom_lastheard_ex_keyed_text), "repeaters"};
        if (t.contains("Coverage logging")) return new String[]{Txt.s(R.string.intercom_lastheard_ex_coverage_title),
                Txt.s(R.string.intercom_lastheard_ex_coverage_text), "signal"};
        if (t.contains("receive-only")) return new String[]{Txt.s(R.string.intercom_lastheard_ex_rxonly_title),
                Txt.s(R.string.intercom_lastheard_ex_rxonly_text), "radio"};
        if (t.contains("Too long to send")) return new String[]{Txt.s(R.string.intercom_lastheard_ex_toolong_title),
                Txt.s(R.string.intercom_lastheard_ex_toolong_text), "radio"};
        if (t.contains("receive and send look swapped"))
            return new String[]{Txt.s(R.string.intercom_lastheard_ex_swapped_title),
                    Txt.s(R.string.intercom_lastheard_ex_swapped_text), "radio"};
        if (t.contains("repeater did not answer"))
            return new String[]{Txt.s(R.string.intercom_lastheard_ex_norepeater_title),
                    Txt.s(R.string.intercom_lastheard_ex_norepeater_text), "radio"};
        if (t.contains("Channel busy"))
            return new String[]{Txt.s(R.string.intercom_lastheard_ex_busy_title),
                    Txt.s(R.string.intercom_lastheard_ex_busy_text), "radio"};
        // Both phrases are required; "Morse" alone falls through to the "Morse:" check below.
        if (t.contains("Repeater ID ") && t.contains("Morse"))
            return new String[]{Txt.s(R.string.intercom_lastheard_ex_repeaterid_title),
                    Txt.s(R.string.intercom_lastheard_ex_repeaterid_text),
                    "repeaters"};
        if (t.contains("Morse:")) return new String[]{Txt.s(R.string.intercom_lastheard_ex_morse_title),
                Txt.s(R.string.intercom_lastheard_ex_morse_text), "radio"};
        if (t.contains("Keyword")) return new String[]{Txt.s(R.string.intercom_lastheard_ex_keyword_title),
                Txt.s(R.string.intercom_lastheard_ex_keyword_text), "radio"};
        if (t.contains("Not sent")) return new String[]{Txt.s(R.string.intercom_lastheard_ex_notsent_title),
                Txt.s(R.string.intercom_lastheard_ex_notsent_text), "radio"};
        // no specific meaning known: a generic title and no explanation
        return new String[]{Txt.s(isAlert(t)
                ? R.string.intercom_lastheard_ex_alert : R.string.intercom_lastheard_ex_event),
                "", "radio"};
    }


    /**
     * A mutable holder shared by heard cards and events. For events, dmrId stays 0 and count
     * starts at 1 and grows as repeats are collapsed.
     */
    private static final class Row { long ts; int channel, dmrId, count; String kind, text, shown; }
}
