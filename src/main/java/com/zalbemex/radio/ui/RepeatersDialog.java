/*
 * Builds a two-level sheet UI for nearby repeaters. The main sheet offers radius, mode and band
 * chips, fetches repeaters for the device's last known location on a background thread, and
 * renders them as cards filtered locally by the chosen mode and band. Tapping a card opens a
 * details sheet. For DMR entries, that sheet loads talkgroups whose ticked IDs feed the add plan,
 * and adding programs channels off the main thread. Radius and filter choices persist in the
 * "repeaters" preferences file, and the last result plus its fix are kept so filter taps re-render
 * without fetching again.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.repeaters.GeoUtil;
import com.zalbemex.radio.repeaters.RepeaterModels;
import com.zalbemex.radio.repeaters.RepeaterPlanner;
import com.zalbemex.radio.repeaters.RepeaterService;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Dialog for finding nearby repeaters, showing their details and adding them to the radio as
 * channels.
 */
public final class RepeatersDialog {

    // Radius stops (mi); 30 mi is the default.
    private static final int[] RADII = { 15, 30, 60, 120 };
    private static final double KM_PER_MI = 1.609344;

    /**
     * Owning context, used for every view, dialog, toast and preference lookup in this instance.
     */
    private final Context context;
    private final RadioService svc;
    /**
     * Built per dialog instance from the service's store; every fetch, plan, program and undo call
     * goes through it.
     */
    private final RepeaterService repeaterService;
    /**
     * Display density factor that dp() multiplies by to convert layout sizes to pixels.
     */
    private final float density;

    /**
     * Main list sheet, which undo() dismisses once a run has been reverted.
     */
    private AlertDialog dlg;
    /**
     * Most recently opened details sheet; a successful add dismisses it.
     */
    private AlertDialog sub;
    private LinearLayout list;
    private TextView status;

    /** Persisted radius choice (mi). */
    private int radiusMi = 30;
    /**
     * Kept in the same order as RADII so index i restyles the chip for RADII[i].
     */
    private final List<TextView> chips = new ArrayList<>();
    /**
     * Indexed like modeNames in open(), so the index equals the modeFilter value it selects.
     */
    private final List<TextView> modeChips = new ArrayList<>();
    /**
     * Indexed like bandNames, so the index equals the bandFilter value it selects.
     */
    private final List<TextView> bandChips = new ArrayList<>();
    /** Display filters, applied locally to the loaded set. */
    private int modeFilter;   // 0 = both (default), 1 = FM only, 2 = DMR only
    private int bandFilter;   // 0 = todas (default), 1 = VHF (2 m), 2 = UHF (70 cm)
    /** Last loaded set + fix, kept so a filter change re-renders without a round trip. */
    private List<RepeaterModels.Repeater> current = new ArrayList<>();
    /**
     * Coordinates of the fix behind current, reused when a filter chip re-renders without a new
     * location read.
     */
    private double lastLat;
    private double lastLon;
    /** Bumped per load(); only the newest load may publish its result. */
    private int loadSeq;

    private RepeatersDialog(Context c, RadioService svc) {
        this.context = c;
        this.svc = svc;
        this.repeaterService = new RepeaterService(c, svc.store());
        this.density = Theme.dp(c);
        // Restores the stored radius from the same preferences file that open() writes; 30 is used
        // when nothing is stored yet.
        this.radiusMi = c.getSharedPreferences("repeaters", Context.MODE_PRIVATE).getInt("radiusMi", 30);
    }

    public static void show(Context context, RadioService svc) {
        // Opens the list with download false, so the first load passes false to nearby() rather
        // than forcing a download.
        new RepeatersDialog(context, svc).open(false);
    }

    /** Open straight onto a repeater's details. */
    public static void showDetails(Context context, RadioService svc,
                                   RepeaterModels.Repeater r, double lat, double lon) {
        // Skips the list sheet entirely, so dlg, list and status stay unset on this path.
        new RepeatersDialog(context, svc).details(r, lat, lon);
    }

    private void open(boolean download) {
        LinearLayout page = Neo.sheetBody(context, "📡  " + Txt.s(R.string.channels_rep_title), "repeaters");

        page.addView(hint(Txt.s(R.string.channels_rep_intro)));

        LinearLayout rad = row();
        for (int r : RADII) {
            final int mi = r;
            // Each chip captures its own mile value; tapping it stores the choice, restyles every
            // chip so only the matching one is active, and reloads at the new radius.
            chips.add(pill(rad, GeoUtil.radiusText(mi), radiusMi == mi, v -> {
                radiusMi = mi;
                context.getSharedPreferences("repeaters", Context.MODE_PRIVATE)
                        .edit().putInt("radiusMi", mi).apply();
                for (int i = 0; i < chips.size(); i++) style(chips.get(i), RADII[i] == mi);
                load(false);
            }));
        }
        // The refresh glyph is the only control that asks load() to download.
        pill(rad, "↻", false, v -> load(true)).setTextSize(16f);
        page.addView(rad);

        // Filters — tap to include/exclude by mode and band.
        SharedPreferences prefs = context.getSharedPreferences("repeaters", Context.MODE_PRIVATE);
        // Filters are read here rather than in the constructor, so they only apply once the list
        // sheet exists.
        modeFilter = prefs.getInt("modeFilter", 0);
        bandFilter = prefs.getInt("bandFilter", 0);

        LinearLayout modeRow = row();
        final String[] modeNames = {
                Txt.s(R.string.channels_rep_filter_all), "FM", "DMR" };
        for (int i = 0; i < modeNames.length; i++) {
            final int m = i;
            // Choosing a mode only re-renders the cached set with the last fix; nothing is fetched
            // again.
            modeChips.add(pill(modeRow, modeNames[i], modeFilter == m, v -> {
                modeFilter = m;
                prefs.edit().putInt("modeFilter", m).apply();
                for (int j = 0; j < modeChips.size(); j++) style(modeChips.get(j), j == modeFilter);
                render(lastLat, lastLon);
            }));
        }
        page.addView(modeRow);

        LinearLayout bandRow = row();
        final String[] bandNames = {
                Txt.s(R.string.channels_rep_filter_all), "VHF", "UHF" };
        for (int i = 0; i < bandNames.length; i++) {
            final int b = i;
            // Same pattern as the mode row: store the choice, restyle, and re-render from current.
            bandChips.add(pill(bandRow, bandNames[i], bandFilter == b, v -> {
                bandFilter = b;
                prefs.edit().putInt("bandFilter", b).apply();
                for (int j = 0; j < bandChips.size(); j++) style(bandChips.get(j), j == bandFilter);
                render(lastLat, lastLon);
            }));
        }
        page.addView(bandRow);

        // Assigned before load() runs, because load() writes into status immediately.
        status = hint(Txt.s(R.string.channels_rep_loading));
        page.addView(status);

        // Undo is reachable even without a location fix.
        if (!repeaterService.runs().isEmpty()) {
            LinearLayout r = row();
            button(r, Txt.s(R.string.channels_rep_undo_button), Theme.MON, vv -> undo());
            page.addView(r);
        }

        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        page.addView(list);

        // The sheet is shown before loading starts, so the loading text is visible while the
        // worker thread runs.
        dlg = dialog(page);
        load(download);
    }

    private void load(boolean download) {
        // Without a fix nothing is fetched and the previous cards stay as they are; only the
        // status text changes.
        Location fix = svc.lastKnownLocation();
        if (fix == null) {
            status.setText(Txt.s(R.string.channels_rep_no_fix));
            return;
        }
        status.setText(Txt.s(download ? R.string.channels_rep_downloading
                : R.string.channels_rep_loading));
        // The coordinates are copied into finals so the worker thread and the posted UI block both
        // use this fix.
        final double lat = fix.getLatitude(), lon = fix.getLongitude();
        final int seq = ++loadSeq;
        new Thread(() -> {
            StringBuilder headline = new StringBuilder();
            List<RepeaterModels.Repeater> found =
                    repeaterService.nearby(lat, lon, GeoUtil.radiusKm(radiusMi), download, headline);
            String head = headline.toString();
            // Posting to list moves the results back to the UI thread before any view or shared
            // field is touched.
            list.post(() -> {
                if (seq != loadSeq) return;
                current = found;
                status.setText(head);
                lastLat = lat;
                lastLon = lon;
                render(lat, lon);
            });
        }, "repeaters-load").start();
    }

    /** Does a repeater pass the current mode/band filters? */
    private boolean passes(RepeaterModels.Repeater r) {
        // Mode 1 keeps only entries with fm set and mode 2 only those with dmr set, so a dual-mode
        // repeater passes either filter.
        if (modeFilter == 1 && !r.fm) return false;
        if (modeFilter == 2 && !r.dmr) return false;
        // GeoUtil.band: 0 = VHF, 1 = UHF
        int band = GeoUtil.band(r.rxHz);
        // Band 1 keeps only VHF results and band 2 only UHF; any other band value from
        // GeoUtil.band passes only the "all" filter.
        if (bandFilter == 1 && band != 0) return false;
        if (bandFilter == 2 && band != 1) return false;
        return true;
    }

    /** Re-print the cards for {@link #current}, honouring the filters. Display-only. */
    private void render(double lat, double lon) {
        // Guards the details-only path and re-renders that arrive before the list exists.
        if (list == null || current == null) return;
        list.removeAllViews();
        // An empty result gets its own message, separate from the case where the filters hide
        // everything.
        if (current.isEmpty()) {
            list.addView(hint(
                    Txt.s(R.string.channels_rep_nothing_within, GeoUtil.radiusText(radiusMi))));
            return;
        }
        int shown = 0;
        // A first pass counts matches so the summary can be chosen before any card is built.
        for (RepeaterModels.Repeater r : current) if (passes(r)) shown++;
        if (shown == 0) {
            list.addView(hint(Txt.p(R.plurals.channels_rep_none_match, current.size(),
                    Integer.valueOf(current.size()), GeoUtil.radiusText(radiusMi))));
            return;
        }
        // For example, with 40 loaded and 12 passing, a "12 of 40" style hint is shown above the
        // cards. The count covers all matches, not just the 150 that can be drawn.
        if (shown < current.size()) {
            list.addView(hint(Txt.s(R.string.channels_rep_shown, Integer.valueOf(shown),
                    Integer.valueOf(current.size()))));
        }
        int n = 0;
        for (RepeaterModels.Repeater r : current) {
            if (!passes(r)) continue;
            if (++n > 150) break;   // cap the list at 150 cards
            LinearLayout card = shell();
            // Dual-mode entries show only "DMR + FM". Otherwise DMR adds the colour code when cc
            // is not negative, and FM adds the uplink tone when hasTone accepts it.
            String mode = (r.dmr && r.fm) ? "DMR + FM"
                    : r.dmr ? "DMR" + (r.cc < 0 ? "" : " CC" + r.cc)
                    : "FM" + (hasTone(r.toneUp) ? " " + r.toneUp : "");
            card.addView(Neo.label(context, nz(r.callsign) + "  ·  " + mode,
                    r.dmr ? 0xFFFFD54F : 0xFF00E5FF, 15, true));
            // Locale.US keeps the format's separators fixed. An offset of -600000 Hz prints as
            // "−0.6": the sign comes from offsetHz and the magnitude is divided by one million,
            // shown to one decimal.
            card.addView(Neo.label(context, String.format(java.util.Locale.US,
                    "%s MHz %s%s  ·  %s %s%s",
                    Txt.freqMhz(r.rxHz, 4),
                    r.offsetHz() >= 0 ? "+" : "−",
                    Txt.decimal(Math.abs(r.offsetHz()) / 1e6, 1),
                    GeoUtil.formatDistanceWithArrow(lat, lon, r.lat, r.lon),
                    nz(r.city),
                    r.approx ? " " + Txt.s(R.string.channels_rep_approx_short) : ""),
                    0xFFBFC8D0, 12, false));
            // Entries not seen recently get an "inactive since" line and are dimmed.
            if (RepeaterModels.stale(r, System.currentTimeMillis())) {
                card.addView(Neo.label(context, Txt.s(R.string.channels_rep_inactive_since,
                        RepeaterModels.monthYear(r.lastSeenAt)),
                        0xFF8DA2B8, 13, false));
                card.setAlpha(0.6f);   // visually demoted, not hidden — still reachable
            }
            card.setClickable(true);
            // The lambda captures the fix used for this render, so the details sheet shows
            // distances from that same point.
            card.setOnClickListener(v -> details(r, lat, lon));
            list.addView(card);
        }
    }

    /**
     * Public and static so other screens can reuse the same "last seen" line.
     */
    public static String seen(RepeaterModels.Repeater r) {
        // A zero or negative timestamp counts as never seen.
        if (r.lastSeenAt <= 0) return Txt.s(R.string.channels_rep_seen_unknown);
        // The relative span has day resolution, so times within the same day read as today rather
        // than minutes or hours.
        return Txt.s(R.string.channels_rep_seen_bm,
                android.text.format.DateUtils.getRelativeTimeSpanString(r.lastSeenAt,
                        System.currentTimeMillis(), android.text.format.DateUtils.DAY_IN_MILLIS)
                        .toString(),
                RepeaterModels.seenDate(r.lastSeenAt));
    }

    /** Message for the add confirmation; prefixed with a warning when the entry is stale. */
    public static String addMessage(RepeaterModels.Repeater r, String preview, boolean stale) {
        // Stale entries get a warning with the seen date, a blank line, then the preview; fresh
        // entries get the preview unchanged.
        return stale
                ? Txt.s(R.string.channels_rep_stale_add, RepeaterModels.seenDate(r.lastSeenAt))
                        + "\n\n" + preview
                : preview;
    }

    // ---- Details + Add + Undo -------------------------------------------------

    private void details(RepeaterModels.Repeater r, double lat, double lon) {
        // Uses the plain sheet body, without the extra key that the list sheet passes.
        LinearLayout page = page("📡  " + nz(r.callsign));

        page.addView(Neo.label(context, String.format(java.util.Locale.US,
                "RX %s MHz  ·  TX %s MHz", Txt.freqMhz(r.rxHz, 4), Txt.freqMhz(r.txHz, 4)),
                0xFF00E5FF, 15, true));

        String sub_ = Txt.s(R.string.channels_codeplug_sep);
        // DMR details list the colour code and network. FM lists the TX and RX tones, each only
        // when hasTone accepts it.
        String tone = r.dmr
                ? "DMR" + (r.cc < 0 ? "" : sub_ + Txt.s(R.string.channels_rep_colour_code, r.cc))
                        + (r.network != null ? sub_ + r.network : "")
                : "FM" + (hasTone(r.toneUp) ? sub_ + Txt.s(R.string.channels_rep_tx_tone, r.toneUp) : "")
                        + (hasTone(r.toneDown) ? sub_ + Txt.s(R.string.channels_codeplug_rx_tone, r.toneDown) : "");
        // The region is appended after a comma only when it is non-empty.
        String place = nz(r.city) + (r.region != null && !r.region.isEmpty() ? ", " + r.region : "");
        page.addView(hint(tone + "\n"
                + Txt.s(r.approx ? R.string.channels_rep_where_approx : R.string.channels_rep_where,
                        place, GeoUtil.formatDistanceWithArrow(lat, lon, r.lat, r.lon))
                + (r.status != null && !r.status.isEmpty()
                        ? "\n" + Txt.s(R.string.channels_rep_status, r.status) : "")
                + "\n" + seen(r)));

        // Talkgroups: DMR only, fetched on demand.
        final Set<Integer> checked = new LinkedHashSet<>();
        // Filled asynchronously. Until the fetch returns, the only row is a loading hint, or
        // nothing at all for FM entries.
        LinearLayout tgList = new LinearLayout(context);
        tgList.setOrientation(LinearLayout.VERTICAL);
        page.addView(tgList);

        // For non-DMR entries checked stays empty, so plan() always receives an empty set for
        // them.
        if (r.dmr) {
            tgList.addView(hint(Txt.s(R.string.channels_rep_loading_tgs)));
            new Thread(() -> {
                List<RepeaterModels.Talkgroup> tgs = repeaterService.talkgroups(r);
                // Posting to tgList brings the result onto the UI thread that owns the view.
                tgList.post(() -> {
                    tgList.removeAllViews();
                    if (tgs.isEmpty()) {
                        tgList.addView(hint(Txt.s(R.string.channels_rep_no_tgs)));
                        return;
                    }
                    tgList.addView(section(Txt.s(R.string.channels_rep_tgs_section)));
                    for (RepeaterModels.Talkgroup t : tgs) {
                        // A one-element array lets the click lambda flip the state. Talkgroups of
                        // kind "static" start ticked and are added to checked straight away.
                        final boolean[] on = { "static".equalsIgnoreCase(t.kind) };
                        if (on[0]) checked.add(t.id);
                        TextView tv = Neo.label(context,
                                (on[0] ? "☑ " : "☐ ") + "TS" + (t.slot == 2 ? 2 : 1)
                                        + "  TG " + t.id
                                        + (t.name != null && !t.name.isEmpty() ? "  " + t.name : "")
                                        + (t.kind != null ? "  (" + t.kind + ")" : ""),
                                on[0] ? 0xFFFFD54F : 0xFFBFC8D0, 13, false);
                        tv.setPadding(0, dp(4), 0, dp(4));
                        tv.setClickable(true);
                        tv.setOnClickListener(b -> {
                            on[0] = !on[0];
                            if (on[0]) checked.add(t.id); else checked.remove(t.id);
                            // Drops the two-character box-and-space prefix and puts the new box in
                            // its place, so the rest of the label is unchanged.
                            tv.setText((on[0] ? "☑ " : "☐ ") + tv.getText().toString().substring(2));
                            tv.setTextColor(on[0] ? 0xFFFFD54F : 0xFFBFC8D0);
                        });
                        tgList.addView(tv);
                    }
                });
            }, "repeater-tgs").start();
        }

        LinearLayout actions = row();
        // The add button appears only when the service allows channel editing. The map button is
        // always shown.
        if (svc.adminAllowed("editChannels")) {
            button(actions, Txt.s(R.string.channels_rep_add_button), Theme.PKT, vv -> {
                // The plan reads checked at tap time, so ticks made after the talkgroups load are
                // included, and a tap before they load sends only what is ticked so far.
                RepeaterPlanner.Plan plan = repeaterService.plan(r, checked);
                // An empty plan shows the first warning if there is one, or a generic message, and
                // opens no confirmation.
                if (plan.channels.isEmpty()) {
                    toast(plan.warnings.isEmpty()
                            ? Txt.s(R.string.channels_rep_nothing_to_program)
                            : plan.warnings.get(0));
                    return;
                }
                // Staleness is checked again at tap time, and it switches both the message and the
                // positive button label.
                boolean stale = RepeaterModels.stale(r, System.currentTimeMillis());
                new AlertDialog.Builder(context)
                        .setTitle(Txt.s(R.string.channels_rep_add_title, nz(r.callsign)))
                        .setMessage(addMessage(r, RepeaterService.preview(plan), stale))
                        .setPositiveButton(Txt.s(
                                stale ? R.string.channels_rep_add_anyway : R.string.common_add),
                                (d, w) -> new Thread(() -> {
                                    // Programming runs on its own thread; the result message is
                                    // posted back to the main looper before any toast or
                                    // dismissal.
                                    String msg = repeaterService.program(r, plan);
                                    new Handler(Looper.getMainLooper()).post(() -> {
                                        toast(msg);
                                        if (sub != null) sub.dismiss();
                                    });
                                }).start())
                        .setNegativeButton(Txt.s(R.string.common_cancel), null)
                        .show();
            });
        }
        button(actions, Txt.s(R.string.channels_rep_map), Theme.SOFTSQ, vv -> {
            try {
                // Builds a geo URI with the position and a label query built from the encoded
                // callsign. Locale.US keeps the decimal point in the coordinates.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        String.format(java.util.Locale.US, "geo:%f,%f?q=%f,%f(%s)",
                                r.lat, r.lon, r.lat, r.lon, Uri.encode(nz(r.callsign))))));
            } catch (Throwable t) {
                toast(Txt.s(R.string.channels_rep_no_map_app));
            }
        });
        page.addView(actions);

        sub = dialog(page);
    }

    private void undo() {
        // The runs list is captured once, so the tapped index w maps to the same entry that was
        // shown.
        final List<RepeaterService.Run> runs = repeaterService.runs();
        String[] names = new String[runs.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = runs.get(i).callsign + "  ·  " + runs.get(i).name;
        new AlertDialog.Builder(context)
                .setTitle(Txt.s(R.string.channels_rep_undo_title))
                .setItems(names, (d, w) -> {
                    toast(repeaterService.undo(runs.get(w).id));
                    // Closes the main list after undoing, so it is not left showing the state from
                    // before the undo.
                    dlg.dismiss();
                })
                .show();
    }

    // ---- Helpers --------------------------------------------------------------

    private static boolean hasTone(String t) {
        // Treats null, blank, "None" in any case, and the zero spellings "0", "0.0" and "0.00" as
        // no tone. Surrounding spaces are trimmed first.
        if (t == null) return false;
        t = t.trim();
        return !t.isEmpty() && !t.equalsIgnoreCase("None") && !t.equals("0")
                && !t.equals("0.0") && !t.equals("0.00");
    }

    /**
     * Maps null to an empty string so labels never show the word null.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }

    /**
     * Rounds to whole pixels; at density 2.0, dp(6) gives 12.
     */
    private int dp(float v) {
        return Math.round(v * density);
    }

    private void toast(String s) {
        Toast.makeText(context, s, Toast.LENGTH_LONG).show();
    }

    private LinearLayout page(String title) {
        return Neo.sheetBody(context, title);
    }

    private AlertDialog dialog(LinearLayout v) {
        return Neo.showSheet(context, v);
    }

    private TextView hint(String s) {
        return Neo.sheetHint(context, s);
    }

    private TextView section(String s) {
        return Neo.sheetSection(context, s);
    }

    private LinearLayout row() {
        LinearLayout r = new LinearLayout(context);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        // A width of -1 means match parent and a height of -2 means wrap content.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = dp(2);
        p.bottomMargin = dp(4);
        r.setLayoutParams(p);
        return r;
    }

    private LinearLayout shell() {
        LinearLayout c = new LinearLayout(context);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(Neo.rowCard(context));
        c.setPadding(dp(12), dp(8), dp(12), dp(8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(6);
        c.setLayoutParams(lp);
        return c;
    }

    /** A one-of-many selector chip (radius, mode, band). */
    private TextView pill(LinearLayout parent, String text, boolean on, View.OnClickListener click) {
        TextView t = Neo.label(context, text, 0xFFBFC8D0, 13, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(dp(6), dp(8), dp(6), dp(8));
        t.setClickable(true);
        t.setOnClickListener(click);
        style(t, on);
        // Zero width with weight 1 makes every chip in a row share the width equally, whatever its
        // label length.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        lp.setMargins(dp(2), 0, dp(2), 0);
        parent.addView(t, lp);
        return t;
    }

    /** Active state takes an explicit accent colour. */
    private void style(TextView t, boolean on) {
        Neo.pillStyle(t, on, 0xFF2BEA7A);
    }

    private TextView button(LinearLayout parent, String text, int[] base, View.OnClickListener click) {
        TextView b = Neo.button(context, text, null, Neo.accentOf(base));
        b.setTextSize(14);
        // Longer labels scale down so they never clip while the buttons beside them stay the same size.
        Neo.fit(b, true);
        b.setOnClickListener(click);
        // Buttons share the row equally and fill its height; baseline alignment is turned off so
        // the text scaling from fit() does not shift the buttons vertically.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
        lp.setMargins(dp(3), dp(4), dp(3), dp(2));
        parent.setBaselineAligned(false);
        parent.addView(b, lp);
        return b;
    }
}
