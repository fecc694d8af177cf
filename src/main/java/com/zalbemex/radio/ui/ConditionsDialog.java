/*
 * Builds the radio-conditions sheet and fills it in two phases. show() puts up the title, hint, a
 * loading label and an empty card container at once, then a worker thread fetches a
 * Conditions.Report for the last known location. The result is posted back to the main looper,
 * where fill() hides the loading label and appends the troposphere, aurora, meteor and satellite
 * cards plus footer hints. card(), big() and small() are the shared builders every card uses.
 * Satellite passes are computed inside fill() on the main thread from orbital elements held by the
 * service.
 */
package com.zalbemex.radio.ui;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.solravio.Conditions;
import com.solravio.SatTrack;
import com.solravio.Satellites;
import com.solravio.Sgp4;
import com.zalbemex.radio.i18n.Txt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The "Radio conditions" panel: tropospheric ducting, aurora / Kp, meteor showers and
 * upcoming satellite passes. The report is fetched on a worker thread and the cards are
 * built on the main thread.
 */
public final class ConditionsDialog {
    /**
     * Private constructor, because the class is only ever used through its static methods.
     */
    private ConditionsDialog() {}

    /** Colour per ducting class, indexed by the class number. */
    static final int[] CLASS_COLOR = {0xFF2A3C50, 0xFF19D3FF, 0xFF2BEA7A, 0xFFFFB020};

    /** Show the conditions panel for the radio's last known position. */
    public static void show(Context c, RadioService svc) {
        Theme.dp(c);
        final LinearLayout sheet = Neo.sheetBody(c, Txt.s(R.string.modes_cond_title), "radio");
        sheet.addView(Neo.sheetHint(c, Txt.s(R.string.modes_cond_hint)));
        final TextView busy = Neo.label(c, Txt.s(R.string.modes_cond_loading),
            0xFF8DA2B8, 14, false);
        sheet.addView(busy);
        final LinearLayout cards = new LinearLayout(c);
        cards.setOrientation(LinearLayout.VERTICAL);
        sheet.addView(cards);
        Neo.showSheet(c, sheet);
        // The location is read before the thread starts and may be null. Without a fix, lat and
        // lon fall back to 0 and the third argument tells Conditions.get whether a real position
        // was passed.
        final Location loc = svc.lastKnownLocation();
        // Bound to the main looper so the posted view updates run on the UI thread whatever thread
        // calls show().
        final Handler h = new Handler(Looper.getMainLooper());
        // The fetch runs off the main thread, while the sheet is already visible with the loading
        // label showing.
        new Thread(() -> {
            double lat = loc != null ? loc.getLatitude() : 0, lon = loc != null ? loc.getLongitude() : 0;
            final Conditions.Report rep = Conditions.get(lat, lon, loc != null);
            h.post(() -> {
                busy.setVisibility(View.GONE);
                fill(c, svc, cards, rep, loc);
            });
        }, "conditions").start();
    }

    // ---- card scaffolding ------------------------------------------------------------

    private static LinearLayout card(Context c, LinearLayout parent,
                                     String title, String icon, int iconBg) {
        // Sizes are given in dp and scaled by the density factor d, so at d = 2 the 14 dp side
        // padding becomes 28 px.
        final float d = Theme.dp(c);
        final LinearLayout k = new LinearLayout(c);
        k.setOrientation(LinearLayout.VERTICAL);
        k.setBackground(Neo.rowCard(c));
        k.setPadding((int) (14 * d), (int) (10 * d), (int) (14 * d), (int) (12 * d));
        final LinearLayout head = new LinearLayout(c);
        head.setGravity(Gravity.CENTER_VERTICAL);
        // The icon tile is a 28 dp square with a 10 dp gap before the title.
        final LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(
            (int) (28 * d), (int) (28 * d));
        hp.rightMargin = (int) (10 * d);
        head.addView(Neo.iconTile(c, icon, iconBg, 28), hp);
        head.addView(Neo.caps(c, title));
        k.addView(head);
        final LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT);
        // The 10 dp top margin separates stacked cards. The card is added to the parent before it
        // is returned, so callers only append body rows.
        cp.topMargin = (int) (10 * d);
        parent.addView(k, cp);
        return k;
    }

    /**
     * Headline row: 19 sp medium text with 8 dp above, used for each card's main line.
     */
    private static TextView big(Context c, String s, int color) {
        final TextView v = Neo.text(c, s, color, 19, Neo.uiMedium(c));
        v.setPadding(0, (int) (8 * Theme.dp(c)), 0, (int) (2 * Theme.dp(c)));
        return v;
    }

    /**
     * Secondary grey text; the 1.12 line-spacing multiplier spaces out the multi-line strings
     * joined with newlines.
     */
    private static TextView small(Context c, String s) {
        final TextView v = Neo.text(c, s, 0xFF8DA2B8, 13.5f, Neo.uiMedium(c));
        v.setLineSpacing(0, 1.12f);
        return v;
    }

    // ---- assembly ---------------------------------------------------------------------

    private static void fill(Context c, RadioService svc, LinearLayout parent,
                             Conditions.Report rep, Location loc) {
        final float d = Theme.dp(c);
        // hm formats the window start, the Kp peak and each pass start with a weekday; h24 formats
        // the strip hour labels; dmy formats the shower peak date.
        final SimpleDateFormat hm = Txt.dates("EEE HH:mm", "EEEHHmm", false);
        final SimpleDateFormat h24 = new SimpleDateFormat("HH", Locale.getDefault());
        final SimpleDateFormat dmy = Txt.dates("EEE d MMM", "EEEdMMM", false);
        // Troposphere: the best ducting window as a headline, then one coloured cell per slot.
        LinearLayout k = card(c, parent,
            Txt.s(R.string.modes_cond_tropo_title), "signal", 0xFF2BEA7A);
        // With no slots, the card explains that a fix is missing if loc is null, and otherwise
        // that the fetch failed.
        if (rep.tropo.isEmpty()) {
            k.addView(small(c, loc == null ? Txt.s(R.string.modes_cond_needs_fix)
                : Txt.s(R.string.modes_cond_tropo_failed)));
        } else {
            // As used here, bestWindow returns null when there is no window, or [start ms, end ms,
            // class]. Only the start carries a weekday; the end is shown as plain HH:mm.
            long[] w = rep.bestWindow();
            String head; int tone;
            if (w == null) {
                head = Txt.s(R.string.modes_cond_tropo_normal); tone = 0xFFE2EDF7;
            } else {
                head = Txt.s(R.string.modes_cond_tropo_window,
                    Conditions.className((int) w[2]), hm.format(new Date(w[0])),
                    new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(w[1])));
                tone = CLASS_COLOR[(int) w[2]];
            }
            k.addView(big(c, head, tone));
            final LinearLayout strip = new LinearLayout(c);
            strip.setPadding(0, (int) (8 * d), 0, (int) (2 * d));
            final LinearLayout labels = new LinearLayout(c);
            // Every cell and label has width 0 and weight 1, so both rows divide the width evenly
            // and the labels line up with the cells. With 24 slots, labels appear at indices 0, 6,
            // 12 and 18.
            for (int i = 0; i < rep.tropo.size(); i++) {
                final Conditions.Slot sl = rep.tropo.get(i);
                final View cell = new View(c);
                cell.setBackgroundColor(CLASS_COLOR[sl.cls]);
                final LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    0, (int) (18 * d), 1f);
                cp.rightMargin = (int) (1 * d);
                strip.addView(cell, cp);
                // hour label on every sixth slot
                labels.addView(Neo.text(c, i % 6 == 0 ? h24.format(new Date(sl.time)) : "",
                    0xFF6F849A, 10, Neo.uiMedium(c)),
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            }
            k.addView(strip);
            k.addView(labels);
            k.addView(small(c, Txt.s(R.string.modes_cond_tropo_legend)));
        }
        // Aurora: current Kp, forecast maximum and aurora chance.
        k = card(c, parent, Txt.s(R.string.modes_cond_aurora_title), "weather", 0xFFB08CFF);
        // A negative kpNow marks the value as unavailable. A Kp of 5 or more switches the headline
        // to amber.
        k.addView(big(c, rep.kpNow < 0 ? Txt.s(R.string.modes_cond_kp_unavailable)
            : Txt.s(R.string.modes_cond_kp_now, Txt.decimal(rep.kpNow, 1),
                Conditions.kpWords(rep.kpNow)),
            rep.kpNow >= 5 ? 0xFFFFB020 : 0xFFE2EDF7));
        final List<String> aur = new ArrayList<>();
        // Negative kpMax and aurora values are skipped in the same way. The advice line is always
        // added, so the joined text is never empty.
        if (rep.kpMax >= 0) {
            aur.add(Txt.s(R.string.modes_cond_kp_forecast,
                Txt.decimal(rep.kpMax, 1), Conditions.kpWords(rep.kpMax),
                hm.format(new Date(rep.kpMaxAt))));
        }
        if (rep.aurora >= 0) {
            aur.add(Txt.s(R.string.modes_cond_aurora_chance, String.valueOf(rep.aurora)));
        }
        aur.add(Txt.s(R.string.modes_cond_aurora_advice));
        k.addView(small(c, TextUtils.join("\n", aur)));
        // Meteor showers: name, peak, and a days-to-peak countdown.
        k = card(c, parent, Txt.s(R.string.modes_cond_meteor_title), "star", 0xFFFFB020);
        if (rep.showers.isEmpty()) k.addView(small(c, Txt.s(R.string.modes_cond_meteor_none)));
        for (Conditions.Shower sh : rep.showers) {
            // Days to peak are rounded to the nearest whole day. A peak 1.5 days ahead
            // (129,600,000 ms) gives 2, one 0.4 days ahead gives 0 and counts as active, and past
            // peaks give negative values and count as active too.
            long days = Math.round((sh.peak - System.currentTimeMillis()) / 86_400_000.0);
            String line;
            if (days <= 0) line = Txt.s(R.string.modes_cond_shower_active, sh.name);
            else line = Txt.p(R.plurals.modes_cond_shower_peak, (int) days,
                sh.name, dmy.format(new Date(sh.peak)), String.valueOf(days));
            k.addView(big(c, line, days <= 1 ? 0xFFFFB020 : 0xFFE2EDF7));
            String note = sh.note();
            // The rate is shown alone when the note is empty, and with the note otherwise.
            k.addView(small(c, note.isEmpty() ? Txt.s(R.string.modes_cond_shower_rate, String.valueOf(sh.zhr))
                : Txt.s(R.string.modes_cond_shower_rate_note, String.valueOf(sh.zhr), note)));
        }
        k.addView(small(c, Txt.s(R.string.modes_cond_meteor_advice)));
        // Satellites: the next pass of each satellite within 12 h above a 20° mask, soonest first.
        k = card(c, parent, Txt.s(R.string.modes_cond_sat_title), "sstv", 0xFF19D3FF);
        if (loc == null) {
            k.addView(small(c, Txt.s(R.string.modes_cond_needs_fix)));
        } else {
            final Map<Integer, Sgp4> els = svc.satellites().elements();
            final long now = System.currentTimeMillis();
            final List<Object[]> passes = new ArrayList<>();
            // Catalog numbers that were already handled are skipped, so a satellite listed twice
            // yields only one pass.
            Set<Integer> seen = new HashSet<Integer>();
            for (Satellites.Sat s : Satellites.all(c)) {
                if (!seen.add(s.catalog)) continue;
                Sgp4 el = els.get(s.catalog);
                // Satellites with no loaded elements are skipped silently.
                if (el == null) continue;
                // Passes are searched 12 hours ahead above a 20° mask, with observer altitude
                // defaulting to 0 when the fix has none. The first pass whose LOS is still in the
                // future is kept, including one already in progress, and the break limits each
                // satellite to one entry.
                for (SatTrack.Pass p : SatTrack.passes(el, now, 12.0,
                    loc.getLatitude(), loc.getLongitude(),
                    loc.hasAltitude() ? loc.getAltitude() : 0.0, 20.0)) {
                    if (p.los > now) {
                        // Each entry pairs a display name with its pass; catalog 25544 is always
                        // labelled "ISS".
                        passes.add(new Object[]{s.catalog == 25544 ? "ISS" : s.name, p});
                        break;
                    }
                }
            }
            // Sorting by AOS puts passes already in progress (aos ≤ now) first.
            passes.sort((a, b) -> Long.compare(((SatTrack.Pass) a[1]).aos, ((SatTrack.Pass) b[1]).aos));
            if (passes.isEmpty()) {
                k.addView(small(c, Txt.s(R.string.modes_cond_sat_none)));
            }
            // At most five passes are listed, even when more satellites have one.
            for (int i = 0; i < Math.min(5, passes.size()); i++) {
                SatTrack.Pass p = (SatTrack.Pass) passes.get(i)[1];
                // Peak elevation is rounded to whole degrees; Locale.US keeps the number format
                // fixed.
                String peak = String.format(Locale.US, "%.0f", p.maxEl);
                // A pass that has already started is shown as "up now" instead of with a start
                // time.
                String line = p.aos <= now
                    ? Txt.s(R.string.modes_cond_sat_up_now, String.valueOf(passes.get(i)[0]), peak)
                    : Txt.s(R.string.modes_cond_sat_pass, String.valueOf(passes.get(i)[0]),
                        hm.format(new Date(p.aos)), peak);
                k.addView(big(c, line, 0xFFE2EDF7));
            }
            k.addView(small(c, Txt.s(R.string.modes_cond_sat_footer)));
        }
        // Problems from the fetch are joined with a middle dot into one hint under the cards.
        if (!rep.problems.isEmpty()) {
            parent.addView(Neo.sheetHint(c,
                TextUtils.join(" \u00b7 ", rep.problems)));
        }
        // The footer always shows the report's fetch time as HH:mm.
        parent.addView(Neo.sheetHint(c, Txt.s(R.string.modes_cond_sources,
            new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(rep.fetched)))));
    }
}
