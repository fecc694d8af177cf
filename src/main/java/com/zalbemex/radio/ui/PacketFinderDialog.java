/*
 * Builds the Packet Finder sheet: it shows the finder's status, starts and stops its sweep, lists
 * the stations it has heard and edits its settings. show() builds the views and a tick runnable
 * that reposts itself on the main looper; each tick redraws the status and, when needed, rebuilds
 * the station list through fill(). Each station tile leads to act(), which tunes the VFO and may
 * open the Winlink or terminal sheet. settings() saves through setSettings and then runs the same
 * tick. A one-slot AlertDialog array lets lambdas built before the sheet exists later check or
 * dismiss it.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.ChannelStore;
import com.zalbemex.PacketFinder;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.i18n.Txt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The Packet Finder sheet. Sweeps chosen packet frequencies; stations heard
 * collect in a list; tap one to tune the VFO or open its Winlink or terminal page.
 */
public final class PacketFinderDialog {

    private PacketFinderDialog() { }

    public static void show(final Context c, final RadioService svc) {
        final PacketFinder pf = svc.finder();
        Theme.dp(c);
        final Handler ui = new Handler(Looper.getMainLooper());
        final AlertDialog[] dlg = new AlertDialog[1];

        LinearLayout body = Neo.sheetBody(c, Txt.s(R.string.packet_pkt_finder), "pkt");
        body.addView(Neo.sheetHint(c, Txt.s(R.string.packet_pfd_hint)));
        final TextView statusLab = Neo.label(c, "", 0xFF00E5FF, 14, true);
        body.addView(statusLab);
        final TextView detail = Neo.label(c, "", 0xFF8DA2B8, 12.5f, false);
        body.addView(detail);
        LinearLayout brow = new LinearLayout(c); body.addView(brow);
        final TextView bStart = btn(c, brow, Txt.s(R.string.common_start), "search", 0xFF2BEA7A);
        TextView bSet = btn(c, brow, Txt.s(R.string.packet_pkt_settings), "menu", 0xFFB08CFF);
        final LinearLayout list = new LinearLayout(c); list.setOrientation(LinearLayout.VERTICAL);
        body.addView(list);

        // The tick is held in an array so the lambda can repost itself. lastN starts at -1, so the
        // first tick always fills the list, even with zero stations (0 != -1).
        final Runnable[] tick = new Runnable[1];
        final int[] lastN = {-1};
        tick[0] = () -> {
            boolean run = pf.running();
            statusLab.setText(pf.status());
            // Three cases. While running, it shows the end time (endsAt millis as HH:mm), the
            // dwell minutes and the frequency count. When idle with no frequencies, it shows the
            // profile's bands. Otherwise it shows the count, dwell and hours.
            detail.setText(run ? Txt.s(R.string.packet_pfd_sub_running, new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(pf.endsAt())), pf.dwellMin(), pf.freqs().size())
                    : (pf.freqs().isEmpty() ? Txt.s(R.string.packet_pfd_sub_no_freqs, svc.profile().bandsText())
                            : Txt.s(R.string.packet_pfd_sub_idle, pf.freqs().size(), pf.dwellMin(), pf.hours())));
            bStart.setText(Txt.s(run ? R.string.common_stop : R.string.common_start));
            List<PacketFinder.Station> st = pf.stations();
            // The list is rebuilt when the station count changes, and on every tick while a sweep
            // runs, because existing rows can change without the size changing.
            if (st.size() != lastN[0] || run) { lastN[0] = st.size(); fill(c, svc, list, st, dlg); }
            // It reposts every 3 s only while the sheet is showing, so dismissing the sheet ends
            // the chain at the next tick.
            if (dlg[0] != null && dlg[0].isShowing()) ui.postDelayed(tick[0], 3000);
        };
        bStart.setOnClickListener(v -> {
            if (pf.running()) {
                pf.stop();
                // An extra tick after 800 ms shows the new state without waiting up to 3 s.
                ui.postDelayed(tick[0], 800);
            } else {
                // start returns null on success or a message to show; only on success is the early
                // redraw queued.
                String err = pf.start(0);
                if (err != null) Toast.makeText(c, err, Toast.LENGTH_LONG).show();
                else ui.postDelayed(tick[0], 800);
            }
        });
        // The current tick is passed so that saving settings redraws this sheet at once.
        bSet.setOnClickListener(v -> settings(c, pf, tick[0]));
        dlg[0] = Neo.showSheet(c, body);
        // The first tick runs after dlg[0] is assigned; otherwise the isShowing check would stop
        // the repost chain straight away.
        tick[0].run();
    }

    /**
     * The list is cleared and rebuilt in full each time: a header that reads either nothing heard
     * or the station count, one tile per station, and a clear button when the list is not empty.
     */
    private static void fill(final Context c, final RadioService svc, LinearLayout list, List<PacketFinder.Station> st, final AlertDialog[] dlg) {
        float d = Theme.dp(c);
        list.removeAllViews();
        list.addView(Neo.sheetSection(c, st.isEmpty() ? Txt.s(R.string.packet_pfd_nothing) : Txt.s(R.string.packet_pfd_heard, st.size())));
        SimpleDateFormat hhmm = Txt.dates("EEE HH:mm", "EEEHHmm", false);
        for (PacketFinder.Station s : st) {
            // Only the three kind strings get their own icon and tint; any other kind falls back
            // to the radio icon in grey.
            String icon = "Winlink gateway".equals(s.kind) ? "mail" : ("BBS".equals(s.kind) ? "messages" : ("Node".equals(s.kind) ? "zone" : "radio"));
            int tint = "Winlink gateway".equals(s.kind) ? 0xFF2BEA7A : ("BBS".equals(s.kind) ? 0xFFFFB020 : ("Node".equals(s.kind) ? 0xFF19D3FF : 0xFF8DA2B8));
            String freq = Txt.freqMhz(s.hz, 3);
            String when = hhmm.format(new Date(s.last));
            // A bestDbm above -200 counts as a real reading and picks the row format with dBm. A
            // non-empty note is added on its own line.
            String sub = (s.bestDbm > -200
                    ? Txt.s(R.string.packet_pfd_row_dbm, PacketFinder.kindName(s.kind), freq, s.bestDbm, s.count, when)
                    : Txt.s(R.string.packet_pfd_row, PacketFinder.kindName(s.kind), freq, s.count, when)) + (s.note.isEmpty() ? "" : "\n" + s.note);
            LinearLayout tile = Neo.tile(c, icon, tint, s.call, sub);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = (int) (6 * d);
            list.addView(tile, lp);
            tile.setOnClickListener(v -> act(c, svc, s, dlg));
        }
        if (!st.isEmpty()) {
            TextView clr = Neo.button(c, Txt.s(R.string.packet_pfd_clear), "stop", 0xFFFF5468); clr.setTextSize(14);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (44 * d));
            lp.topMargin = (int) (6 * d); list.addView(clr, lp);
            ClearConfirm.gate(clr, svc, "finder");
            // After clearing, the sheet is dismissed and rebuilt through show(), so a fresh tick
            // starts with lastN back at -1.
            clr.setOnClickListener(v -> ClearConfirm.ask(c, svc, "finder", Txt.s(R.string.packet_pfd_clear_q), "", Txt.s(R.string.common_clear), true, () -> {
                svc.finder().clear();
                if (dlg[0] != null) dlg[0].dismiss();
                show(c, svc);
            }));
        }
    }

    /**
     * Nothing is offered while a sweep runs; the user gets a toast and no menu.
     */
    private static void act(final Context c, final RadioService svc, final PacketFinder.Station s, final AlertDialog[] dlg) {
        if (svc.finder().running()) { Toast.makeText(c, Txt.s(R.string.packet_pfd_err_running), Toast.LENGTH_SHORT).show(); return; }
        final boolean gw = "Winlink gateway".equals(s.kind);
        String fmt = Txt.freqMhz(s.hz, 3);
        // Gateways get three items (Winlink, terminal, just tune) and other stations get two
        // (terminal, just tune). The which index is mapped below to match.
        String[] items = gw
                ? new String[]{Txt.s(R.string.packet_pfd_tune_winlink, fmt), Txt.s(R.string.packet_pfd_tune_terminal_short), Txt.s(R.string.packet_pfd_just_tune)}
                : new String[]{Txt.s(R.string.packet_pfd_tune_terminal, fmt), Txt.s(R.string.packet_pfd_just_tune)};
        new AlertDialog.Builder(c).setTitle(s.call).setItems(items, (d, which) -> {
            ChannelStore.Channel ch = new ChannelStore.Channel();
            // A fresh channel is built with receive and transmit both on the station's frequency,
            // and the other fields are set to fixed values.
            ch.type = 1; ch.rxFreq = ch.txFreq = s.hz; ch.band = 1;
            ch.power = 0; ch.sq = 2; ch.name = s.call;
            // The VFO is tuned for every choice, before the branch on which.
            svc.applyVfo(ch, true); // put the VFO on it
            final boolean wantWinlink = gw && which == 0;
            // Example: for a gateway, which 1 means terminal; for another station, which 0 means
            // terminal. The last item in either list sets neither flag, so only the tune happens.
            final boolean wantTerminal = gw ? (which == 1) : (which == 0);
            // The finder sheet closes before any follow-on sheet opens.
            if (dlg[0] != null) dlg[0].dismiss();
            if (wantWinlink) { svc.winlink().setGateway(s.call, ""); WinlinkDialog.show(c, svc); }
            else if (wantTerminal) {
                // Open the terminal, pre-aimed at this station.
                c.getSharedPreferences("packet", Context.MODE_PRIVATE).edit().putString("termCall", s.call).putString("termVia", "").apply();
                TerminalDialog.show(c, svc);
            }
            // This toast is shown for every choice, after any sheet has been opened.
            Toast.makeText(c, Txt.s(R.string.packet_pfd_vfo_on, Txt.freqMhz(s.hz, 3)), Toast.LENGTH_SHORT).show();
        }).show();
    }

    /**
     * The form is prefilled from the finder's current values. Nothing is stored until Save, and
     * the neutral button resets through setSettings with an empty frequency list, 3 and 2.
     */
    private static void settings(final Context c, final PacketFinder pf, final Runnable refresh) {
        float d = Theme.dp(c);
        LinearLayout form = new LinearLayout(c); form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding((int) (20 * d), (int) (8 * d), (int) (20 * d), 0);
        form.addView(Neo.label(c, Txt.s(R.string.packet_pfd_set_freqs), 0xFF8DA2B8, 13, false));
        final EditText fq = new EditText(c); fq.setText(pf.freqTextShown()); fq.setTextColor(0xFFE2EDF7);
        fq.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        form.addView(fq);
        // One tap: fill the box with every frequency on the programmed channels.
        TextView grab = Neo.button(c, Txt.s(R.string.packet_pfd_set_mine), "list", 0xFF19D3FF);
        grab.setTextSize(13);
        // An empty result leaves the box unchanged and shows a toast instead.
        grab.setOnClickListener(v -> { String n = pf.myChannelsText(); if (n.isEmpty()) Toast.makeText(c, Txt.s(R.string.packet_pfd_set_mine_none), Toast.LENGTH_SHORT).show(); else fq.setText(n); });
        form.addView(grab, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (40 * d)));
        final EditText dwell = new EditText(c); dwell.setHint(Txt.s(R.string.packet_pfd_set_dwell)); dwell.setText(String.valueOf(pf.dwellMin()));
        dwell.setInputType(InputType.TYPE_CLASS_NUMBER); dwell.setTextColor(0xFFE2EDF7); form.addView(dwell);
        final EditText hrs = new EditText(c); hrs.setHint(Txt.s(R.string.packet_pfd_set_hours)); hrs.setText(String.valueOf(pf.hours()));
        hrs.setInputType(InputType.TYPE_CLASS_NUMBER); hrs.setTextColor(0xFFE2EDF7); form.addView(hrs);
        form.addView(Neo.label(c, Txt.s(R.string.packet_pfd_set_note), 0xFF8DA2B8, 12, false));
        new AlertDialog.Builder(c).setTitle(Txt.s(R.string.packet_pfd_set_title)).setView(form)
                .setPositiveButton(Txt.s(R.string.common_save), (d2, w) -> {
                    int dw, hr;
                    // Both fields are parsed in one try. Empty, non-numeric or out-of-int-range
                    // input aborts the save with a toast, and the dialog still closes. Other
                    // checks on the values are left to setSettings, whose non-null return is shown
                    // as the error.
                    try { dw = Integer.parseInt(dwell.getText().toString().trim()); hr = Integer.parseInt(hrs.getText().toString().trim()); }
                    catch (NumberFormatException ex) { Toast.makeText(c, Txt.s(R.string.packet_pfd_set_err_numbers), Toast.LENGTH_SHORT).show(); return; }
                    String err = pf.setSettings(fq.getText().toString(), dw, hr);
                    Toast.makeText(c, err == null ? Txt.s(R.string.packet_pkt_saved) : err, Toast.LENGTH_LONG).show();
                    // The refresh runs whether or not setSettings reported an error.
                    refresh.run();
                })
                .setNeutralButton(Txt.s(R.string.packet_pfd_set_defaults), (d2, w) -> { pf.setSettings("", 3, 2); refresh.run(); })
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

    /**
     * Each button takes an equal share of the row (zero width, weight 1), is 48 dp tall, and has 3
     * dp side margins and an 8 dp top margin.
     */
    private static TextView btn(Context c, LinearLayout row, String label, String ico, int tint) {
        float d = Theme.dp(c);
        TextView b = Neo.button(c, label, ico, tint);
        b.setTextSize(14); Neo.fit(b);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int) (48 * d), 1f);
        int m = (int) (3 * d); lp.setMargins(m, (int) (8 * d), m, 0);
        row.addView(b, lp);
        return b;
    }
}
