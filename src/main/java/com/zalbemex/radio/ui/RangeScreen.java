/*
 * A screen for choosing a range-test role and partner, starting and stopping the service's
 * station, and mirroring that station's live state. The constructor builds a scrolling column of
 * controls and readouts plus a bottom button row. It then styles the role pills and calls
 * refresh(). refresh() rebuilds every readout from the service and station each time, and every
 * button action ends by calling it. While the station runs, its own role and partner take
 * precedence over whatever the user picks, and the editing controls are disabled.
 */
package com.zalbemex.radio.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalbemex.ChannelStore;
import com.zalbemex.PacketEngine;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.RangeStation;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.repeaters.GeoUtil;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Range-test screen: picks role and partner, starts and stops the
 * [RangeStation] held by [RadioService], and shows its state, counters
 * and exchange log.
 */
public class RangeScreen extends ModeScreen {

    /**
     * Private store "range" holding "role" and "partner". These are written only when a start is
     * attempted.
     */
    private final SharedPreferences prefs;
    private RangeStation.Role role;
    private final TextView roleBase;
    private final TextView roleRover;
    private final EditText partner;
    private final TextView partnerHint;
    private final TextView channel;
    private final TextView status;
    private final TextView counts;
    private final TextView levels;
    private final TextView farthest;
    private final TextView offset;
    private final TextView logView;
    private TextView startBtn;
    private TextView pairBtn;

    public RangeScreen(Context context, RadioService svc, Runnable onClose) {
        super(context, svc, Txt.s(R.string.range_title), "signal", 0xFF2BEA7A, onClose);
        prefs = context.getSharedPreferences("range", Context.MODE_PRIVATE);
        RangeStation station = svc.range();
        // Prefers the running station's role. Otherwise, a stored "base" selects BASE, and
        // anything else, including a missing value, falls back to ROVER.
        role = station.running() ? station.role()
                : "base".equals(prefs.getString("role", "rover")) ? RangeStation.Role.BASE : RangeStation.Role.ROVER;

        ScrollView scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout col = new LinearLayout(context);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(14), dp(8), dp(14), dp(16));
        scroll.addView(col);

        //role picker
        col.addView(Neo.sheetSection(context, Txt.s(R.string.range_role)));
        LinearLayout roles = new LinearLayout(context);
        roles.setOrientation(LinearLayout.HORIZONTAL);
        roleBase = Neo.button(context, Txt.s(R.string.range_role_base), "radio", 0xFF2BEA7A);
        roleRover = Neo.button(context, Txt.s(R.string.range_role_rover), "locate", 0xFF2BEA7A);
        // Zero width with weight 1 gives the two role buttons equal halves of the row.
        for (TextView b : new TextView[]{roleBase, roleRover}) {
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(0, dp(46), 1f);
            lp.setMargins(dp(3), dp(4), dp(3), dp(4));
            roles.addView(b, lp);
        }
        roleBase.setOnClickListener(v -> pickRole(RangeStation.Role.BASE));
        roleRover.setOnClickListener(v -> pickRole(RangeStation.Role.ROVER));
        col.addView(roles);
        col.addView(Neo.sheetHint(context, Txt.s(R.string.range_role_hint)));

        //partner & channel
        col.addView(Neo.sheetSection(context, Txt.s(R.string.range_partner)));
        partner = new EditText(context);
        // Same precedence as the role: the running station's partner, otherwise the last saved
        // one, or empty if none is saved.
        partner.setText(station.running() ? station.partner() : prefs.getString("partner", ""));
        partner.setTextColor(0xFFE2EDF7);
        partner.setHintTextColor(0xFF6F849A);
        partner.setSingleLine(true);
        partner.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        partner.setBackgroundColor(0xFF0E1C2A);
        partner.setPadding(dp(10), dp(8), dp(10), dp(8));
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, natural height.
        col.addView(partner, new LinearLayout.LayoutParams(-1, -2));
        partnerHint = Neo.sheetHint(context, "");
        col.addView(partnerHint);
        channel = Neo.sheetHint(context, "");
        col.addView(channel);
        col.addView(Neo.sheetHint(context, Txt.s(R.string.range_rule)));

        //live status + counters
        status = Neo.text(context, "", 0xFFE2EDF7, 16, Neo.uiSemi(context));
        status.setPadding(0, dp(10), 0, dp(4));
        col.addView(status);
        counts = Neo.text(context, "", 0xFFCFE0EE, 13.5f, Neo.uiMedium(context));
        col.addView(counts);
        levels = Neo.text(context, "", 0xFFCFE0EE, 13.5f, Neo.uiMedium(context));
        col.addView(levels);
        farthest = Neo.text(context, "", 0xFFCFE0EE, 13.5f, Neo.uiMedium(context));
        col.addView(farthest);
        offset = Neo.text(context, "", 0xFF8DA2B8, 13, Neo.uiMedium(context));
        col.addView(offset);

        //raw exchange log
        col.addView(Neo.sheetSection(context, Txt.s(R.string.range_log)));
        logView = Neo.text(context, "", 0xFFCFE0EE, 12.5f, Neo.mono(context));
        col.addView(logView);

        content.addView(scroll);

        LinearLayout controls = buttonRow();
        startBtn = button(controls, Txt.s(R.string.range_start), "signal", 0xFF2BEA7A,
                v -> toggle());
        // The pairing button is visible only while a rover is running, as refresh() sets below.
        pairBtn = button(controls, Txt.s(R.string.range_pair), "id", 0xFFFFB020,
                v -> {
                    svc.range().startPairing();
                    toast(Txt.s(R.string.range_pair_started));
                    refresh();
                });
        button(controls, Txt.s(R.string.range_map), "map", 0xFFB08CFF,
                v -> MapDialog.show(context, svc));
        button(controls, Txt.s(R.string.common_close), "left", 0xFF19D3FF, v -> close());

        // Applies the initial pill styling. When the station is already running, pickRole replaces
        // the argument with the station's role anyway.
        pickRole(role);
        refresh();
    }

    private void pickRole(RangeStation.Role r) {
        if (svc.rangeRunning()) r = svc.range().role();    //while running the station's role wins
        role = r;
        Neo.pillStyle(roleBase, role == RangeStation.Role.BASE, 0xFF2BEA7A);
        Neo.pillStyle(roleRover, role == RangeStation.Role.ROVER, 0xFF2BEA7A);
    }

    /**
     * A click stops a running station. Otherwise it saves the trimmed partner and role before
     * trying to start, so they persist even if setRange returns an error, which is shown as a
     * toast.
     */
    private void toggle() {
        if (svc.rangeRunning()) {
            svc.setRange(false, null, null);
            refresh();
            return;
        }
        String p = partner.getText().toString().trim();
        prefs.edit().putString("partner", p)
                .putString("role", role == RangeStation.Role.BASE ? "base" : "rover")
                .apply();
        String err = svc.setRange(true, role, p);
        if (err != null) toast(err);
        refresh();
    }

    @Override protected void refresh() {
        RangeStation st = svc.range();
        boolean running = st.running();
        ChannelStore.Channel ch = svc.current();
        // Counts as DMR only when a channel exists and it is digital. A missing channel is handled
        // like FM for the hint text.
        boolean dmr = ch != null && ch.isDigital();
        PacketEngine pkt = svc.packet();
        // Empty when there is no packet engine or its callsign is unset.
        String mine = pkt != null && pkt.callsignSet() ? pkt.myCall() : "";

        //the hint shows the callsign requirement when none is set
        set(partnerHint, dmr ? Txt.s(R.string.range_partner_hint_dmr)
                : mine.isEmpty() ? Txt.s(R.string.range_no_callsign)
                : Txt.s(R.string.range_partner_hint_fm, mine));
        // Uses the warning color only for the FM-without-callsign case, the one where the hint
        // reports a blocking requirement.
        color(partnerHint, !dmr && mine.isEmpty() ? 0xFFFFB020 : 0xFF8DA2B8);
        set(channel, ch != null ? Txt.s(R.string.range_channel,
                ch.name, Txt.freqMhz(ch.rxFreq, 4), dmr ? "DMR" : "FM") : "");

        // Locking these while running matches the guard in pickRole, which ignores role changes
        // during a run.
        partner.setEnabled(!running);
        roleBase.setEnabled(!running);
        roleRover.setEnabled(!running);
        set(startBtn, Txt.s(running ? R.string.range_stop : R.string.range_start));
        pairBtn.setVisibility(running && st.role() == RangeStation.Role.ROVER ? View.VISIBLE : View.GONE);

        if (!running) {
            set(status, Txt.s(R.string.range_status_off));
            color(status, 0xFF8DA2B8);
        } else {
            String txt = Txt.s(st.role() == RangeStation.Role.BASE
                    ? R.string.range_status_base : R.string.range_status_rover, st.partner());
            // Pairing takes precedence: waiting is shown only when not pairing.
            if (st.pairing()) txt += " \u00b7 " + Txt.s(R.string.range_status_pairing);
            else if (st.waiting()) txt += " \u00b7 " + Txt.s(R.string.range_status_waiting);
            set(status, txt);
            color(status, 0xFF2BEA7A);
        }
        set(counts, Txt.s(R.string.range_counts,
                st.beacons(), st.replies(), st.carriers(), st.misses()));
        set(levels, Txt.s(R.string.range_levels,
                dbmText(st.lastUp()), dbmText(st.lastDown()), dbmText(st.lastNf())));
        // A distance of zero or less hides the line, so it appears only once some distance has
        // been recorded.
        farthest.setVisibility(st.farthestM() > 0 ? View.VISIBLE : View.GONE);
        if (st.farthestM() > 0)
            set(farthest, Txt.s(R.string.range_farthest,
                    GeoUtil.formatDistance(st.farthestM())));
        // The offset line is only visible for a running rover. NaN selects the "none" text;
        // otherwise the value gets an explicit sign and one decimal in US format, so 1.0 becomes
        // "+1.0".
        offset.setVisibility(running && st.role() == RangeStation.Role.ROVER
                ? View.VISIBLE : View.GONE);
        set(offset, Double.isNaN(st.offsetDb())
                ? Txt.s(R.string.range_offset_none)
                : Txt.s(R.string.range_offset,
                String.format(Locale.US, "%+.1f", st.offsetDb())));

        //log body, at most 12 lines
        List<RangeStation.LogLine> lines = st.log();
        StringBuilder sb = new StringBuilder();
        DateFormat tf = DateFormat.getTimeInstance(DateFormat.MEDIUM);
        // Shows the first 12 entries in the order st.log() returns them. A shorter log shows all
        // of its entries.
        for (int i = 0; i < Math.min(12, lines.size()); i++) {
            RangeStation.LogLine l = lines.get(i);
            String outcome = Txt.s(l.outcome == 2
                    ? R.string.range_outcome_decoded : l.outcome == 1
                    ? R.string.range_outcome_carrier : R.string.range_outcome_nothing);
            StringBuilder det = new StringBuilder();
            // Each part is left out when its level is -999 or its distance is negative. For up -80
            // and down -95 the detail is "↑-80 ↓-95". The trim removes the leading space when only
            // later parts are present.
            if (l.up != -999) det.append("\u2191").append(l.up);
            if (l.down != -999) det.append(" \u2193").append(l.down);
            if (l.distM >= 0) det.append(" ").append(GeoUtil.formatDistance(l.distM));
            // Newlines go only between entries, so there is no leading or trailing blank line.
            if (sb.length() > 0) sb.append('\n');
            sb.append(Txt.s(R.string.range_log_line,
                    tf.format(new Date(l.ts)), l.seq, outcome, det.toString().trim()));
        }
        set(logView, sb.toString());
    }

    //-999 marks an unknown level
    private static String dbmText(int dbm) {
        // For example, -87 gives "-87 dBm", and an unknown level shows a dash.
        return dbm == -999 ? "\u2013" : dbm + " dBm";
    }

    /**
     * Always returns true, independent of whether the range station is running.
     */
    @Override protected boolean stillRunning() {return true;}
}
