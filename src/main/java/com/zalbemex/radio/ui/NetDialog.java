/*
 * Builds the net-control bottom sheets on top of RadioService. show() routes to a start sheet when
 * no net is running, or straight to the live sheet for the running one. The start sheet records a
 * name and the tuned channel, starts a net in svc.nets(), and lists up to 20 past nets whose cards
 * open their reports. The live sheet keeps a once-a-second clock and a single refresh closure that
 * rebuilds the check-in rows and the quick-heard chips from NetStore and the logbook after every
 * change. Ending a net dismisses the live sheet, which stops the clock, and opens the report
 * sheet, where the text can be shared or copied into the logbook.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalbemex.ChannelStore;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.solravio.Logbook;
import com.solravio.NetStore;
import com.zalbemex.radio.i18n.Msg;
import com.zalbemex.radio.i18n.Txt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Net sheets: start a net or browse past ones, run a live net (clock, callsign check-in,
 * quick taps for recently heard callsigns, traffic / late / out flags per check-in),
 * and show a report that can be shared or added to the logbook.
 */
public final class NetDialog {

    /**
     * The private constructor keeps the class to static helpers only; each sheet keeps its state
     * in captured locals rather than fields.
     */
    private NetDialog() {}

    /** open the net sheet: running -> the live net; none -> start / past nets. */
    public static void show(Context ctx, RadioService svc) {
        // The running net decides the branch, so calling show() while a net is live reopens that
        // net's sheet instead of offering to start another.
        NetStore.Net running = svc.nets().running();
        if (running == null) { startSheet(ctx, svc); return; }
        netSheet(ctx, svc, running);
    }

    // ---------------------------------------------------------------------------------------
    // no running net: start one or browse the history
    // ---------------------------------------------------------------------------------------
    private static void startSheet(final Context ctx, final RadioService svc) {
        float d = Theme.dp(ctx);
        LinearLayout body = Neo.sheetBody(ctx, Txt.s(R.string.intercom_net_title), "radio");
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.intercom_net_start_hint)));

        // Name - prefilled with the last net name used
        SharedPreferences sp = ctx.getSharedPreferences("nets", Context.MODE_PRIVATE);
        final EditText name = field(ctx, body, Txt.s(R.string.intercom_net_name_label),
                sp.getString("last", Txt.s(R.string.intercom_net_name_default)));

        // the channel tuned now
        final ChannelStore.Channel cur = svc.current();
        body.addView(Neo.sheetHint(ctx, cur == null ? Txt.s(R.string.intercom_net_on_none)
                : Txt.s(R.string.intercom_net_on_channel, cur.name, Txt.freqMhz(cur.rxFreq, 4))));

        TextView start = Neo.button(ctx, Txt.s(R.string.intercom_net_start), "send", 0xFF2BEA7A);
        body.addView(start, lp(d, 8));
        // A one-element array lets the click lambdas reach the dialog that Neo.showSheet returns
        // at the end of the method. They check for null before dismissing.
        final AlertDialog[] dlg = new AlertDialog[1];
        start.setOnClickListener(v -> {
            String nm = name.getText().toString().trim();
            // A blank name falls back to a fixed string, and that fallback is also what gets saved
            // as the next prefill.
            if (nm.isEmpty()) nm = Txt.s(R.string.intercom_net_name_empty);
            ctx.getSharedPreferences("nets", Context.MODE_PRIVATE).edit().putString("last", nm).apply();
            // the channel tuned at the moment the net starts
            ChannelStore.Channel now = svc.current();
            // With no current channel, an empty channel name and frequency 0 are passed to
            // start().
            NetStore.Net n = svc.nets().start(nm, now == null ? "" : now.name, now == null ? 0L : now.rxFreq);
            svc.history("pkt", Msg.of(R.string.intercom_net_history_started, nm));
            // The start sheet closes before the live sheet opens, so only one sheet is on screen.
            if (dlg[0] != null) dlg[0].dismiss();
            netSheet(ctx, svc, n);
        });

        // past nets (reports kept)
        List<NetStore.Net> past = svc.nets().past(20);
        if (!past.isEmpty()) body.addView(Neo.sheetSection(ctx, Txt.s(R.string.intercom_net_past)));
        SimpleDateFormat df = Txt.dates("MMM d, HH:mm", "MMMdHHmm");
        for (NetStore.Net p : past) {
            int n = svc.nets().checkIns(p.id).size();
            // Duration is shown in whole minutes by integer division. For example, a net with
            // start 0 and end 150000 ms shows 2.
            LinearLayout cardv = card(ctx, Txt.p(R.plurals.intercom_net_past_title, n, p.name, n),
                    Txt.s(R.string.intercom_net_past_sub, df.format(new Date(p.start)), (p.end - p.start) / 60000L, p.channel));
            // Tapping a card opens that net's report, built fresh from the store.
            cardv.setOnClickListener(v -> reportSheet(ctx, svc, p));
            // deleting a net only when ClearConfirm allows it
            if (ClearConfirm.allowed(svc, "nets")) {
                // After a confirmed delete, the sheet is dismissed and rebuilt, because the card
                // list was laid out once and would still show the deleted net.
                cardv.setOnLongClickListener(v -> {
                    ClearConfirm.ask(ctx, svc, "nets",
                            Txt.s(R.string.intercom_net_delete_confirm, p.name), "",
                            Txt.s(R.string.common_delete), true, () -> {
                                svc.nets().deleteNet(p.id);
                                if (dlg[0] != null) dlg[0].dismiss();
                                startSheet(ctx, svc);
                            });
                    return true;
                });
            }
            body.addView(cardv, lp(d, 6));
        }
        // one sweep to clear the whole log - only when there's something to clear
        int pastCount = svc.nets().pastCount();
        if (pastCount > 0 && ClearConfirm.allowed(svc, "nets")) {
            TextView delAll = Neo.button(ctx, Txt.s(R.string.intercom_net_delete_past), "stop", 0xFFFF5468);
            delAll.setTextSize(14);
            body.addView(delAll, lp(d, 6));
            delAll.setOnClickListener(v -> ClearConfirm.ask(ctx, svc, "nets",
                    Txt.p(R.plurals.intercom_net_delete_past_ask, pastCount, pastCount),
                    Txt.s(R.string.intercom_net_delete_past_msg),
                    Txt.s(R.string.common_delete), true, () -> {
                        svc.nets().deletePast();
                        if (dlg[0] != null) dlg[0].dismiss();
                        startSheet(ctx, svc);
                    }));
        }
        // Assigned last, after every listener that holds dlg exists. The returned dialog is the
        // one those listeners dismiss.
        dlg[0] = Neo.showSheet(ctx, body);
    }

    // ---------------------------------------------------------------------------------------
    // the running net: clock + check-in field + check-ins + heard + end
    // ---------------------------------------------------------------------------------------
    private static void netSheet(final Context ctx, final RadioService svc, final NetStore.Net net) {
        float d = Theme.dp(ctx);
        LinearLayout body = Neo.sheetBody(ctx, Txt.s(R.string.intercom_net_running_title, net.name), null);

        // Starts empty; the tick runnable below fills it on its first post.
        final TextView clock = Neo.text(ctx, "", 0xFF8FE9FF, 22, Neo.display(ctx));
        clock.setGravity(Gravity.CENTER);
        body.addView(clock);
        body.addView(Neo.sheetHint(ctx, net.channel.isEmpty() ? Txt.s(R.string.intercom_net_running_hint)
                : Txt.s(R.string.intercom_net_running_hint_channel, net.channel)));

        // big check-in entry
        LinearLayout find = new LinearLayout(ctx);
        find.setGravity(Gravity.CENTER_VERTICAL);
        final EditText call = new EditText(ctx);
        call.setHint(Txt.s(R.string.intercom_net_callsign_hint));
        call.setSingleLine(true);
        call.setTextColor(0xFFE2EDF7);
        call.setHintTextColor(0xFF6F849A);
        call.setTypeface(Neo.mono(ctx));
        // The field asks for capital letters and no suggestions. The add handler also upper-cases
        // the text with Locale.US, so pasted lowercase input is stored the same way.
        call.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        TextView add = Neo.button(ctx, Txt.s(R.string.intercom_net_check_in), "plus", 0xFF2BEA7A);
        find.addView(call, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        find.addView(add, new LinearLayout.LayoutParams((int) (140 * d), ViewGroup.LayoutParams.WRAP_CONTENT));
        body.addView(find);

        // quick-heard row - recent logbook callsigns not yet checked in
        body.addView(Neo.sheetSection(ctx, Txt.s(R.string.intercom_net_heard_section)));
        // Chips for heard callsigns scroll sideways in one row instead of wrapping.
        final HorizontalScrollView heardScroll = new HorizontalScrollView(ctx);
        heardScroll.setHorizontalScrollBarEnabled(false);
        final LinearLayout heard = new LinearLayout(ctx);
        heardScroll.addView(heard);
        body.addView(heardScroll);

        // check-ins
        body.addView(Neo.sheetSection(ctx, Txt.s(R.string.intercom_net_checkins_section)));
        final LinearLayout list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        body.addView(list);

        // report + end
        LinearLayout row = new LinearLayout(ctx);
        row.setBaselineAligned(false);
        TextView report = Neo.button(ctx, Txt.s(R.string.intercom_net_report), "report", 0xFF19D3FF);
        TextView end = Neo.button(ctx, Txt.s(R.string.intercom_net_end), "stop", 0xFFFF5468);
        for (TextView b : new TextView[]{report, end}) {
            Neo.fit(b, true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            lp.setMargins((int) (3 * d), (int) (10 * d), (int) (3 * d), 0);
            row.addView(b, lp);
        }
        body.addView(row);

        // --- refresh everything from the store + the logbook ---------------------------------
        final Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            List<NetStore.CheckIn> checked = svc.nets().checkIns(net.id);
            Set<String> got = new HashSet<>();
            // The set of checked-in callsigns is used further down to keep them out of the
            // quick-heard chips.
            for (NetStore.CheckIn ci : checked) got.add(ci.call);
            // check-in rows
            list.removeAllViews();
            // Rows are numbered from 1 in the order checkIns() returns, so removing a check-in
            // renumbers every row after it.
            int i = 1;
            SimpleDateFormat tf = new SimpleDateFormat("HH:mm", Locale.US);
            for (final NetStore.CheckIn ci : checked) {
                LinearLayout r = new LinearLayout(ctx);
                r.setGravity(Gravity.CENTER_VERTICAL);
                // Traffic check-ins get a tinted background. Check-ins marked out get the dimmer
                // callsign colour on the next line.
                r.setBackground(ci.traffic ? Neo.tint(ctx, 0xFFFFB020, 12, 1) : Neo.rowCard(ctx));
                int pad = (int) (6 * d);
                r.setPadding((int) (10 * d), pad, pad, pad);
                LinearLayout left = new LinearLayout(ctx);
                left.setOrientation(LinearLayout.VERTICAL);
                left.addView(Neo.text(ctx, i++ + ". " + ci.call + (ci.name != null && !ci.name.isEmpty() ? "  " + ci.name : ""),
                        ci.out ? 0xFF8DA2B8 : 0xFFE2EDF7, 16, Neo.ui(ctx)));
                left.addView(Neo.text(ctx, tf.format(new Date(ci.ts)), 0xFF8DA2B8, 12, Neo.uiMedium(ctx)));
                r.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // Each flag flips its field on the in-memory CheckIn, saves it, and redraws. The
                // redraw reads check-ins from the store again, so the chip colour reflects what
                // save() kept.
                r.addView(flag(ctx, Txt.s(R.string.intercom_net_flag_traffic), ci.traffic, 0xFFFFB020, () -> { ci.traffic = !ci.traffic; svc.nets().save(ci); refresh[0].run(); }));
                r.addView(flag(ctx, Txt.s(R.string.intercom_net_flag_late), ci.late, 0xFFB08CFF, () -> { ci.late = !ci.late; svc.nets().save(ci); refresh[0].run(); }));
                r.addView(flag(ctx, Txt.s(R.string.intercom_net_flag_out), ci.out, 0xFFFF5468, () -> { ci.out = !ci.out; svc.nets().save(ci); refresh[0].run(); }));
                // removing a check-in only when ClearConfirm allows it
                if (ClearConfirm.allowed(svc, "nets")) {
                    r.setOnLongClickListener(v -> {
                        ClearConfirm.ask(ctx, svc, "nets",
                                Txt.s(R.string.intercom_net_checkin_remove_ask, ci.call), "",
                                Txt.s(R.string.common_remove), false, () -> {
                                    svc.nets().remove(ci); refresh[0].run();
                                });
                        return true;
                    });
                }
                list.addView(r, lp(d, 6));
            }
            // An empty list shows a hint instead of leaving the section blank.
            if (checked.isEmpty()) list.addView(Neo.sheetHint(ctx, Txt.s(R.string.intercom_net_no_checkins)));
            // quick-heard: logbook callsigns from the last 30 minutes, not checked in yet
            heard.removeAllViews();
            java.util.LinkedHashMap<String, String> recent = new java.util.LinkedHashMap<>();
            // The cut-off is now minus 30 minutes in milliseconds. At now = 10,000,000 the cut is
            // 8,200,000, and any entry with an earlier ts is skipped.
            long cut = System.currentTimeMillis() - 30 * 60_000L;
            // Only the entries returned by list(80, false) are scanned, so a callsign absent from
            // that result gets no chip even inside the window.
            for (Logbook.Entry e : svc.logbook().list(80, false)) {
                if (e.ts < cut) continue;
                // A callsign that is already checked in, or already collected from an earlier
                // entry, is skipped. The LinkedHashMap keeps the first occurrence and its name, in
                // scan order.
                if (got.contains(e.call) || recent.containsKey(e.call)) continue;
                recent.put(e.call, e.name == null ? "" : e.name);
            }
            if (recent.isEmpty()) heard.addView(Neo.sheetHint(ctx, Txt.s(R.string.intercom_net_none_heard)));
            for (final java.util.Map.Entry<String, String> r : recent.entrySet()) {
                TextView chip = Neo.button(ctx, r.getKey(), "plus", 0xFF19D3FF);
                chip.setTextSize(13);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.rightMargin = (int) (6 * d);
                // A chip checks in with the name it was built with. The refresh that follows drops
                // the chip, because the callsign is now in the checked set.
                chip.setOnClickListener(v -> { svc.nets().checkIn(net, r.getKey(), r.getValue()); refresh[0].run(); });
                heard.addView(chip, lp);
            }
        };
        // The first run fills the rows before the sheet is shown.
        refresh[0].run();

        // add - manual entry, then an async callsign enrichment fills the name in
        add.setOnClickListener(v -> {
            // Input is trimmed and upper-cased with Locale.US before use; blank input does
            // nothing.
            String c = call.getText().toString().trim().toUpperCase(Locale.US);
            if (c.isEmpty()) return;
            // prefill the name the logbook already knows
            String prefillName = "";
            // Scans up to 300 logbook entries for a name recorded under c itself or under
            // Logbook.baseCall(c). The first entry with a non-empty name wins.
            for (Logbook.Entry e : svc.logbook().list(300, false)) {
                if ((e.call.equals(c) || e.call.equals(Logbook.baseCall(c)))
                        && e.name != null && !e.name.isEmpty()) { prefillName = e.name; break; }
            }
            NetStore.CheckIn ci = svc.nets().checkIn(net, c, prefillName);
            // The field is cleared and the rows are redrawn at once, without waiting for any
            // lookup.
            call.setText("");
            refresh[0].run();
            // The lookup runs only when the logbook gave no name. Its callback re-checks that the
            // name is still blank, so it does not replace one set in the meantime. It posts the
            // refresh to the main looper, so the views are rebuilt on the UI thread whichever
            // thread runs the callback.
            if (prefillName.isEmpty())
                svc.enrichCall(c, cs -> {
                    if (ci.name == null || ci.name.isEmpty()) {
                        ci.name = cs.name; svc.nets().save(ci);
                        new Handler(Looper.getMainLooper()).post(refresh[0]);
                    }
                });
        });

        // clock tick
        final Handler h = new Handler(Looper.getMainLooper());
        final Runnable tick = new Runnable() {
            @Override public void run() {
                // Elapsed whole seconds since net.start. Minutes are not wrapped into hours, so
                // 3725 s shows as 62 and 5.
                long s = (System.currentTimeMillis() - net.start) / 1000;
                clock.setText(Txt.s(R.string.intercom_net_clock, s / 60, s % 60));
                // The runnable reposts itself every second until the dismiss listener at the end
                // of the method removes it.
                h.postDelayed(this, 1000);
            }
        };
        h.post(tick);

        final AlertDialog[] dlg = new AlertDialog[1];
        report.setOnClickListener(v -> reportSheet(ctx, svc, net));
        // Ending asks for confirmation through a plain AlertDialog shown over the sheet.
        end.setOnClickListener(v -> new AlertDialog.Builder(ctx)
                .setTitle(Txt.s(R.string.intercom_net_end_confirm, net.name))
                .setPositiveButton(Txt.s(R.string.intercom_net_end_button), (d2, w) -> {
                    svc.nets().end(net);
                    // The count is read after end(), so the history line reports the final number
                    // of check-ins.
                    int size = svc.nets().checkIns(net.id).size();
                    svc.history("pkt", Msg.plural(R.plurals.intercom_net_history_ended,
                            size, net.name, size));
                    // Dismissing fires the dismiss listener, which stops the clock, before the
                    // report sheet opens.
                    if (dlg[0] != null) dlg[0].dismiss();
                    reportSheet(ctx, svc, net); // straight into the report
                })
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show());
        dlg[0] = Neo.showSheet(ctx, body);
        // Any dismissal, whether by the end button or by the user, removes the pending tick.
        dlg[0].setOnDismissListener(d2 -> h.removeCallbacks(tick));
    }

    // ---------------------------------------------------------------------------------------
    // the report: share it or add the check-ins to the logbook
    // ---------------------------------------------------------------------------------------
    private static void reportSheet(final Context ctx, final RadioService svc, final NetStore.Net net) {
        float d = Theme.dp(ctx);
        // Check-ins are read once here. The report text and the logbook button both use this
        // snapshot, so flags changed later appear only after the report is reopened.
        final List<NetStore.CheckIn> checked = svc.nets().checkIns(net.id);
        // The operator callsign goes into the report only when the packet component exists and has
        // a callsign set; otherwise an empty string is passed.
        final String report = NetStore.report(net, checked, svc.packet() != null && svc.packet().callsignSet()
                ? svc.packet().callsign() : "");
        LinearLayout body = Neo.sheetBody(ctx, Txt.s(R.string.intercom_net_report_title), "radio");
        TextView txt = Neo.text(ctx, report, 0xFFCFE8D8, 13, Neo.mono(ctx));
        // Selectable, so parts of the report can be copied by hand as well as shared.
        txt.setTextIsSelectable(true);
        txt.setBackground(Neo.rowCard(ctx));
        txt.setPadding((int) (10 * d), (int) (8 * d), (int) (10 * d), (int) (8 * d));
        body.addView(txt);

        LinearLayout row = new LinearLayout(ctx);
        row.setBaselineAligned(false);
        TextView share = Neo.button(ctx, Txt.s(R.string.common_share), "send", 0xFF19D3FF);
        TextView log = Neo.button(ctx, Txt.s(R.string.intercom_net_add_logbook), "report", 0xFF2BEA7A);
        for (TextView b : new TextView[]{share, log}) {
            Neo.fit(b, true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            lp.setMargins((int) (3 * d), (int) (10 * d), (int) (3 * d), 0);
            row.addView(b, lp);
        }
        body.addView(row);
        share.setOnClickListener(v -> {
            // A missing share target, or any other failure starting the chooser, is swallowed, so
            // the tap simply does nothing.
            try {
                ctx.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_SUBJECT, net.name).putExtra(Intent.EXTRA_TEXT, report),
                        Txt.s(R.string.intercom_net_share_chooser)));
            } catch (Throwable t) { /* no share target */ }
        });
        // Each tap saves one new entry per check-in in the snapshot, using its time, callsign,
        // name and the net's frequency, then toasts how many were saved.
        log.setOnClickListener(v -> {
            int added = 0;
            for (NetStore.CheckIn ci : checked) {
                Logbook.Entry e = new Logbook.Entry();
                e.ts = ci.ts; e.call = ci.call; e.name = ci.name; e.freqHz = net.freqHz;
                // Mode is always FM and every entry is marked as a QSO. The notes name the net and
                // mention traffic only when that flag is set; the late and out flags are not
                // carried over.
                e.mode = "FM"; e.qso = true;
                e.notes = "Net: " + net.name + (ci.traffic ? ", traffic" : "");
                e.source = "net check-in";
                svc.logbook().save(e); added++;
            }
            android.widget.Toast.makeText(ctx, Txt.p(R.plurals.intercom_net_logbook_added, added, added),
                    android.widget.Toast.LENGTH_LONG).show();
        });
        Neo.showSheet(ctx, body);
    }

    // ---------------------------------------------------------------------------------------

    private static TextView flag(Context ctx, String name, boolean on, int color, Runnable toggle) {
        // Off flags use a fixed neutral colour instead of the given one. The caller rebuilds the
        // chip on every toggle, so the state passed in is never updated here.
        TextView t = Neo.chip(ctx, name, on ? color : 0xFF55687A);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = Theme.dp(ctx, 4f);
        t.setLayoutParams(lp);
        // Padding of Theme.dp(ctx, 8f) on every side gives the short label a larger tap area.
        t.setPadding(Theme.dp(ctx, 8f), Theme.dp(ctx, 8f), Theme.dp(ctx, 8f), Theme.dp(ctx, 8f));
        t.setClickable(true);
        t.setOnClickListener(v -> toggle.run());
        return t;
    }

    /**
     * Builds the two-line card for a past net, a title over a grey subtitle. It is made clickable
     * so the caller's tap and long-press listeners take effect.
     */
    private static LinearLayout card(Context ctx, String title, String sub) {
        float d = Theme.dp(ctx);
        LinearLayout c = new LinearLayout(ctx);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(Neo.rowCard(ctx));
        c.setPadding((int) (12 * d), (int) (8 * d), (int) (12 * d), (int) (8 * d));
        c.addView(Neo.text(ctx, title, 0xFFE2EDF7, 15.5f, Neo.ui(ctx)));
        c.addView(Neo.text(ctx, sub, 0xFF8DA2B8, 12.5f, Neo.uiMedium(ctx)));
        c.setClickable(true);
        return c;
    }

    /**
     * Returns full-width params whose top margin is top times d, truncated to an int. For example,
     * top 6 at d 2.75 gives 16.
     */
    private static LinearLayout.LayoutParams lp(float d, int top) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (top * d);
        return lp;
    }

    /** a labeled single-line input field added to the body. */
    private static EditText field(Context ctx, LinearLayout body, String label, String initial) {
        float d = Theme.dp(ctx);
        LinearLayout f = new LinearLayout(ctx);
        f.setOrientation(LinearLayout.VERTICAL);
        f.setBackground(Neo.rowCard(ctx));
        f.setPadding((int) (12 * d), (int) (6 * d), (int) (12 * d), (int) (4 * d));
        f.addView(Neo.label(ctx, label, 0xFF9AA4AE, 12, false));
        final EditText ed = new EditText(ctx);
        ed.setText(initial);
        ed.setSingleLine(true);
        ed.setTextColor(0xFFE2EDF7);
        // The background is removed so only the card behind the field shows, with the label above
        // it.
        ed.setBackground(null);
        // Sentence capitalisation suits net names, unlike the all-caps callsign field on the live
        // sheet.
        ed.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        f.addView(ed);
        body.addView(f, lp(d, 6));
        return ed;
    }
}
