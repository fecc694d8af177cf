/*
 * Builds and runs a bottom sheet that lists nets for the radio service in three groups: what is on
 * the air now, what is scheduled, and uncertain or distant matches. Data flows one way. `open`
 * lays out the sheet and calls `load`, which fetches a `NetWatch` snapshot on a worker thread. It
 * hands the result to `render` on the main thread and schedules itself again a minute later. Card
 * taps go to tuning, check-in rosters, near/not-near marks or the hand-entered net editor. Each of
 * these ends in `load` so the list reflects the change. `editManual` is also public and static, so
 * it can be used without an open sheet.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.ChannelStore;
import com.zalbemex.NetWatch;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.solravio.NetFinder;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.repeaters.GeoUtil;
import com.zalbemex.radio.repeaters.RepeaterModels;

import java.text.DateFormatSymbols;
import java.util.List;
import java.util.Locale;

/** Nets overview — what is on the air, near the user, and running on a schedule. */
public final class NetsDialog {

    /**
     * Context for every view, dialog and toast built here; the sheet and its child dialogs all
     * share it.
     */
    private final Context ctx;
    /**
     * Source of the net snapshot, channel list, current channel, tuning and last known location.
     */
    private final RadioService svc;
    /**
     * Density scale from `Theme.dp`; every pixel size here is a dp count multiplied by it, e.g. 8
     * * dp.
     */
    private final float dp;
    /**
     * Main-thread handler: worker threads post their results through it, and it carries the
     * delayed refresh.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One shared `Runnable` instance, so `removeCallbacks(refresh)` can find and cancel the exact
     * callback that `postDelayed` queued.
     */
    private final Runnable refresh = this::load;

    /**
     * Null until `open` shows the sheet; `load` checks it to decide whether a finished fetch
     * should still render.
     */
    private AlertDialog dlg;
    /**
     * Container that `render` clears and refills on every refresh or section toggle.
     */
    private LinearLayout list;
    /**
     * Status line under the switches; shows "looking" while a fetch runs, then the count or error.
     */
    private TextView status;

    /** Whether the collapsed sections are expanded. */
    private boolean showElsewhere;
    /**
     * These flags are fields rather than locals, so a section the user opened stays open across
     * the minute refreshes.
     */
    private boolean showMaybe;

    /**
     * Private because instances only come from `show`, which guarantees a non-null service.
     */
    private NetsDialog(Context ctx, RadioService svc) {
        this.ctx = ctx;
        this.svc = svc;
        // Computed once here; the instance methods read it instead of calling `Theme.dp` again.
        dp = Theme.dp(ctx);
    }

    /**
     * Does nothing when the service is null, so callers need not check for it.
     */
    public static void show(Context ctx, RadioService svc) {
        if (svc == null) return;
        new NetsDialog(ctx, svc).open();
    }

    /**
     * Builds the whole sheet top to bottom: title, hint, two alert switches, status line, the list
     * container and the action buttons. It then shows the sheet and starts the first load.
     */
    private void open() {
        final LinearLayout content = Neo.sheetBody(ctx, Txt.s(R.string.intercom_nets_title), "contacts");

        content.addView(Neo.sheetHint(ctx, Txt.s(R.string.intercom_nets_hint)));

        final NetWatch watch = svc.netWatch();
        final Neo.NeonSwitch remind = new Neo.NeonSwitch(ctx);
        final Neo.NeonSwitch live = new Neo.NeonSwitch(ctx);
        // The switches start from the stored `NetWatch` settings and write each change straight
        // back, so they have no save step.
        remind.setChecked(watch.remind());
        live.setChecked(watch.liveAlerts());
        remind.setOnChange(watch::setRemind);
        live.setOnChange(watch::setLiveAlerts);

        content.addView(Neo.switchRow(ctx, "alert", -20448,
                Txt.s(R.string.intercom_nets_remind), Txt.s(R.string.intercom_nets_remind_sub), remind));
        content.addView(Neo.switchRow(ctx, "intercom", -13899142,
                Txt.s(R.string.intercom_nets_live),
                Txt.s(R.string.intercom_nets_live_sub), live));

        status = Neo.label(ctx, Txt.s(R.string.intercom_nets_looking), -7494984, 12.5f, false);
        status.setPadding(0, (int) (8 * dp), 0, 0);
        content.addView(status);

        list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        content.addView(list);

        final LinearLayout actions = new LinearLayout(ctx);
        TextView refreshBtn = Neo.button(ctx, Txt.s(R.string.intercom_nets_refresh), "update", -15084545);
        TextView allBtn = Neo.button(ctx, Txt.s(R.string.intercom_nets_run), "contacts", -5206785);
        Neo.fit(refreshBtn, true);
        Neo.fit(allBtn, true);
        // A width of 0 with weight 1 makes the two action buttons split the row evenly.
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        ap.setMargins((int) (3 * dp), (int) (12 * dp), (int) (3 * dp), 0);
        actions.addView(refreshBtn, ap);
        // A new params object copied from `ap`, so the two buttons do not share one mutable params
        // instance.
        actions.addView(allBtn, new LinearLayout.LayoutParams(ap));
        content.addView(actions);

        final TextView addBtn = Neo.button(ctx, Txt.s(R.string.intercom_nets_add), "plus", -20448);
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        alp.setMargins((int) (3 * dp), (int) (8 * dp), (int) (3 * dp), 0);
        content.addView(addBtn, alp);
        addBtn.setOnClickListener(v -> {
            // A new hand-entered net, pre-set to the channel now selected when there is one;
            // otherwise its channel stays as the `Manual` default.
            NetFinder.Manual blank = new NetFinder.Manual();
            ChannelStore.Channel cur = svc.current();
            if (cur != null) blank.channel = cur.number;
            // Passing `this::load` makes the list refresh once the editor saves.
            editManual(ctx, svc.store().all(), blank, this::load);
        });

        // Resets the status text before fetching, so the user sees the refresh has started.
        refreshBtn.setOnClickListener(v -> { status.setText(Txt.s(R.string.intercom_nets_looking)); load(); });
        allBtn.setOnClickListener(v -> {
            // Dismissing first also fires the dismiss listener below, which stops the refresh
            // timer before the other dialog opens.
            if (dlg != null) dlg.dismiss();
            NetDialog.show(ctx, svc);
        });

        // `dlg` must be assigned before `load` runs. Otherwise the posted result would find it
        // null and never render.
        dlg = Neo.showSheet(ctx, content);
        // Cancels any queued refresh when the sheet closes, so the minute timer does not outlive
        // the sheet.
        dlg.setOnDismissListener(d -> ui.removeCallbacks(refresh));
        load();
    }

    /**
     * Fetches a snapshot off the main thread and renders it on the main thread. The steady refresh
     * comes from rescheduling only after a render; a closed sheet therefore ends the cycle.
     */
    private void load() {
        // Cancelling the queued refresh first means a manual refresh never leaves two timers
        // running.
        ui.removeCallbacks(refresh);
        Thread t = new Thread(() -> {
            NetWatch.Snapshot snap;
            try { snap = svc.netWatch().snapshot(); }
            catch (Throwable e) {
                // Any failure, including errors as well as exceptions, becomes an empty snapshot
                // with its message in `error`. `String.valueOf` turns a null message into "null"
                // text rather than a null field.
                snap = new NetWatch.Snapshot();
                snap.error = String.valueOf(e.getMessage());
            }
            final NetWatch.Snapshot result = snap;
            ui.post(() -> {
                // The window may have closed while the fetch ran.
                if (dlg == null || !dlg.isShowing()) return;
                render(result);
                // Refresh every minute while the sheet is open.
                ui.postDelayed(refresh, 60_000);
            });
        }, "nets-load");
        t.start();
    }

    /**
     * Rebuilds the whole list from one snapshot. Sections are added in this order: on the air
     * here, coming up, uncertain matches (collapsible), and elsewhere (collapsible).
     */
    private void render(NetWatch.Snapshot s) {
        list.removeAllViews();
        long now = System.currentTimeMillis();

        if (s.error != null) {
            // A failed fetch gets one of two messages, picked by whether the snapshot still
            // reports nets (`total > 0`).
            status.setText(s.total > 0
                    ? Txt.s(R.string.intercom_nets_status_error_old, s.error)
                    : Txt.s(R.string.intercom_nets_status_error, s.error));
        } else {
            status.setText(Txt.p(R.plurals.intercom_nets_status, s.total, s.total));
        }

        // On the air here: the heard session and the watched nets that are up.
        list.addView(Neo.sheetSection(ctx, Txt.s(R.string.intercom_nets_near_section)));
        // Counts the heard session plus each watched net that is up; zero shows the "none near"
        // hint instead.
        int yours = 0;
        if (s.heard != null) {
            yours++;
            NetFinder.Session h = s.heard;
            // An empty session name chooses the unnamed wording; either way the heard label is
            // included.
            LinearLayout card = card(h.name.isEmpty()
                            ? Txt.s(R.string.intercom_nets_heard_unnamed, s.heardLabel)
                            : Txt.s(R.string.intercom_nets_heard_named, h.name, s.heardLabel),
                    h.stations > 0
                            ? Txt.p(R.plurals.intercom_nets_heard_sub_stations, h.receptions, h.receptions, h.minutes(), h.stations)
                            : Txt.p(R.plurals.intercom_nets_heard_sub, h.receptions, h.receptions, h.minutes()),
                    -13899142);
            // Copied into a final local so the click lambda tunes to this session's channel.
            final int ch = h.channel;
            card.setOnClickListener(v -> tuneChannel(ch));
            list.addView(card, lp(6));
        }
        for (NetWatch.Found f : s.yours) {
            yours++;
            NetFinder.Net n = f.net;
            // The subtitle joins only the parts that exist. The distance appears only when `km >=
            // 0`; `km * 1000` is what `GeoUtil.dist` receives. Minutes since opening are whole
            // minutes clamped at zero; for example, opened 150,000 ms ago gives 2. A `near` value
            // of 0 adds the unknown-place note.
            LinearLayout card = card(n.name, join(
                    NetFinder.where(n),
                    f.place.km >= 0 ? Txt.s(R.string.intercom_nets_place_miles, f.place.label, GeoUtil.dist(f.place.km * 1000)) : f.place.label,
                    n.netControl.isEmpty() ? null : Txt.s(R.string.intercom_nets_net_control, n.netControl),
                    Txt.s(R.string.intercom_nets_following, n.followers),
                    n.opened > 0 ? Txt.s(R.string.intercom_nets_started_ago, Math.max(0, (now - n.opened) / 60000)) : null,
                    f.near == 0 ? Txt.s(R.string.intercom_nets_place_unknown_long) : null), -15084545);
            // A tap offers tune or check-ins; a long press lets the user mark the net near or not.
            card.setOnClickListener(v -> netActions(f));
            card.setOnLongClickListener(v -> { askNear(f.net.name); return true; });
            list.addView(card, lp(6));
        }
        if (yours == 0) list.addView(Neo.sheetHint(ctx, Txt.s(R.string.intercom_nets_none_near)));

        // Coming up: scheduled slots.
        list.addView(Neo.sheetSection(ctx, Txt.s(R.string.intercom_nets_coming_section)));
        // An empty schedule still shows its section header, with a hint under it.
        if (s.schedule.isEmpty())
            list.addView(Neo.sheetHint(ctx, Txt.s(R.string.intercom_nets_coming_none)));
        for (NetFinder.Slot sl : s.schedule) {
            // Notes, when present, go on their own line below the joined details rather than
            // through `join`.
            LinearLayout card = card(sl.name, join(
                            NetFinder.when(sl),
                            NetWatch.relative(sl, now),
                            sl.place != null ? sl.place.label : null,
                            Txt.s(R.string.intercom_nets_about_min, sl.durationMin),
                            sl.stations > 0 ? Txt.p(R.plurals.intercom_nets_stations, sl.stations, sl.stations) : null,
                            sl.source,
                            sl.near == 0 ? Txt.s(R.string.intercom_nets_place_unknown) : null)
                            + (sl.notes.isEmpty() ? "" : "\n" + sl.notes),
                    -20448);
            // Tapping a slot tunes to its place; a slot with no place gets the not-on-channel
            // toast from `tune`.
            card.setOnClickListener(v -> tune(sl.place));
            card.setOnLongClickListener(v -> { slotActions(sl); return true; });
            list.addView(card, lp(6));
        }

        // Uncertain matches, set apart in a collapsible section.
        if (!s.maybe.isEmpty() || !s.unsure.isEmpty()) {
            list.addView(Neo.sheetSection(ctx, Txt.s(R.string.intercom_nets_maybe_section)));
            // The toggle's count covers both lists, even though unsure slots and maybe nets are
            // drawn separately.
            int mn = s.maybe.size() + s.unsure.size();
            TextView toggle = Neo.label(ctx,
                    Txt.p(showMaybe ? R.plurals.intercom_nets_maybe_hide : R.plurals.intercom_nets_maybe_show, mn, mn),
                    -7345665, 13, false);
            toggle.setPadding(0, (int) (4 * dp), 0, (int) (4 * dp));
            // Flips the flag and redraws from the same snapshot, so expanding or collapsing never
            // starts a fetch.
            toggle.setOnClickListener(v -> { showMaybe = !showMaybe; render(s); });
            list.addView(toggle);
            if (showMaybe) {
                // Scheduled slots that share a frequency with a known place.
                for (NetFinder.Slot sl : s.unsure) {
                    LinearLayout mc = card(sl.name,
                            join(NetFinder.when(sl),
                                    sl.place != null ? Txt.s(R.string.intercom_nets_same_freq_as, sl.place.label) : null,
                                    sl.source),
                            -7494984);
                    mc.setOnClickListener(v -> tune(sl.place));
                    mc.setOnLongClickListener(v -> { slotActions(sl); return true; });
                    list.addView(mc, lp(4));
                }
            }
            if (showMaybe) for (NetWatch.Found f : s.maybe) {
                            LinearLayout card = card(f.net.name,
                                    join(NetFinder.where(f.net),
                                            Txt.s(R.string.intercom_nets_same_freq_as, f.place.label),
                                            f.net.netControl.isEmpty() ? null : Txt.s(R.string.intercom_nets_net_control, f.net.netControl),
                                            Txt.s(R.string.intercom_nets_following, f.net.followers)),
                                    -7494984);
                            // Maybe nets get the same tap and long-press actions as the nets in
                            // the near section.
                            card.setOnClickListener(v -> netActions(f));
                            card.setOnLongClickListener(v -> { askNear(f.net.name); return true; });
                            list.addView(card, lp(4));
                        }
        }

        // The rest, collapsed by default.
        if (!s.elsewhere.isEmpty()) {
            list.addView(Neo.sheetSection(ctx, Txt.s(R.string.intercom_nets_elsewhere_section)));
            int nn = s.elsewhere.size();
            TextView toggle = Neo.label(ctx,
                    Txt.p(showElsewhere ? R.plurals.intercom_nets_elsewhere_hide : R.plurals.intercom_nets_elsewhere_show, nn, nn),
                    -7345665, 13, false);
            toggle.setPadding(0, (int) (4 * dp), 0, (int) (4 * dp));
            // Same redraw-without-fetch toggle as the uncertain section, using its own flag.
            toggle.setOnClickListener(v -> { showElsewhere = !showElsewhere; render(s); });
            list.addView(toggle);

            if (showElsewhere) for (NetFinder.Net n : s.elsewhere) {
                LinearLayout card = card(n.name, join(
                                NetFinder.where(n),
                                n.mode.isEmpty() ? null : n.mode,
                                n.netControl.isEmpty() ? null : Txt.s(R.string.intercom_nets_net_control, n.netControl),
                                Txt.s(R.string.intercom_nets_following, n.followers)),
                        -7494984);
                // Nets elsewhere have no tuning option; a tap goes straight to their check-in
                // roster.
                card.setOnClickListener(v -> checkins(n));
                list.addView(card, lp(4));
            }
        }
    }

    /** Lets the user mark a net as near, not near, or unknown. */
    private void askNear(final String name) {
        new AlertDialog.Builder(ctx).setTitle(name)
                .setItems(new String[]{
                        Txt.s(R.string.intercom_nets_near_yes),
                        Txt.s(R.string.intercom_nets_near_no),
                        Txt.s(R.string.intercom_nets_near_unknown)
                }, (d, w) -> {
                    // Maps the list position to a near value: 0 gives 1 (near), 1 gives -1 (not
                    // near), and 2 gives 0 (unknown). It then reloads so the net moves to its new
                    // section.
                    svc.netWatch().setNear(name, w == 0 ? 1 : w == 1 ? -1 : 0);
                    load();
                }).show();
    }

    /**
     * A non-zero `manualId` marks a hand-entered net and offers edit or delete. Any other slot
     * offers to copy it into a hand-entered net, or to mark it near or not near.
     */
    private void slotActions(final NetFinder.Slot sl) {
        if (sl.manualId != 0) {
            // A hand-entered net: edit or delete.
            NetFinder.Manual mine = null;
            // Scans all stored hand-entered nets for the slot's id; if several match, the last one
            // wins.
            for (NetFinder.Manual m : NetWatch.manual(ctx)) if (m.id == sl.manualId) mine = m;
            // A slot whose hand-entered net is no longer stored does nothing, and no dialog opens.
            if (mine == null) return;
            final NetFinder.Manual m = mine;
            new AlertDialog.Builder(ctx).setTitle(sl.name)
                    .setItems(new String[]{Txt.s(R.string.common_edit), Txt.s(R.string.common_delete)}, (d, w) -> {
                        // Editing works on the stored net; deleting needs a second confirmation
                        // before it removes the net and reloads.
                        if (w == 0) editManual(ctx, svc.store().all(), m, this::load);
                        else new AlertDialog.Builder(ctx)
                                .setTitle(Txt.s(R.string.intercom_nets_delete_confirm, m.name))
                                .setPositiveButton(Txt.s(R.string.common_delete), (d2, x) -> {
                                    NetWatch.deleteManual(ctx, m.id);
                                    load();
                                })
                                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
                    }).show();
            return;
        }
        // A scheduled one: copy it into a hand-entered net on its channel, or mark it near / not near.
        new AlertDialog.Builder(ctx).setTitle(sl.name)
                .setItems(new String[]{
                        Txt.s(R.string.intercom_nets_add_mine),
                        Txt.s(R.string.intercom_nets_near_yes),
                        Txt.s(R.string.intercom_nets_near_no)
                }, (d, w) -> {
                    if (w == 0) {
                        // A slot with channel 0 cannot become a hand-entered net, because the
                        // editor would refuse to save it without a channel.
                        if (sl.channel == 0) {
                            Toast.makeText(ctx, Txt.s(R.string.intercom_nets_not_channel_toast), Toast.LENGTH_LONG).show();
                            return;
                        }
                        NetFinder.Manual m = new NetFinder.Manual();
                        m.name = sl.name;
                        m.channel = sl.channel;
                        m.minute = sl.minute;
                        m.durationMin = sl.durationMin;
                        // Day bit d stands for Calendar day d (1 = Sunday). A `dow` of 0 becomes
                        // 0xFE, which has bits 1 to 7 set, meaning every day. For example, `dow` 3
                        // gives 1 << 3 = 8, one day only.
                        m.days = sl.dow == 0 ? 0xFE : (1 << sl.dow);
                        // The copy opens in the editor first, so nothing is saved until the user
                        // confirms.
                        editManual(ctx, svc.store().all(), m, this::load);
                    } else {
                        // Position 1 marks the slot near (1); position 2 marks it not near (-1).
                        svc.netWatch().setNear(sl.name, w == 1 ? 1 : -1);
                        load();
                    }
                }).show();
    }

    /**
     * Joins the non-null parts with the localized separator. Only null is skipped, so an empty
     * string still adds a separator. For example, ("a", null, "b") gives "a", separator, "b", and
     * all nulls give "".
     */
    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        String sep = Txt.s(R.string.intercom_nets_sep);
        boolean first = true;
        for (String p : parts) {
            if (p == null) continue;
            if (!first) sb.append(sep);
            sb.append(p);
            first = false;
        }
        return sb.toString();
    }

    /**
     * Editor for a hand-entered net: name, channel, days, start time, length and notes.
     * Works on a copy of the given net and saves it on confirm.
     */
    public static void editManual(final Context ctx, final List<ChannelStore.Channel> channels,
                                  NetFinder.Manual seed, final Runnable onSaved) {
        // Copies the seed field by field into a new `Manual`. Taps change only the copy, and a
        // cancelled sheet leaves the seed untouched. A seed id of 0 selects the add title; any
        // other id selects the edit title.
        final float dp = Theme.dp(ctx);
        final NetFinder.Manual m = new NetFinder.Manual();
        m.id = seed.id;
        m.channelId = seed.channelId;
        m.name = seed.name;
        m.notes = seed.notes;
        m.channel = seed.channel;
        m.days = seed.days;
        m.durationMin = seed.durationMin;
        // A new net with no start time defaults to 19 * 60 = 1140 minutes, which is 19:00. An
        // existing net keeps its minute even when that is 0, midnight.
        m.minute = seed.id != 0 || seed.minute != 0 ? seed.minute : 19 * 60;

        final LinearLayout body = Neo.sheetBody(ctx,
                Txt.s(seed.id == 0 ? R.string.intercom_netedit_add_title : R.string.intercom_netedit_edit_title),
                "radio");
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.intercom_netedit_hint)));

        final EditText name = field(ctx, body, Txt.s(R.string.intercom_netedit_name), m.name, Txt.s(R.string.intercom_netedit_name_hint));

        // Which channel carries it; tappable to pick from the list when one is given.
        body.addView(Neo.sheetSection(ctx, Txt.s(R.string.intercom_netedit_channel)));
        final TextView chan = Neo.label(ctx, "", -7345665, 15, true);
        chan.setPadding((int) (4 * dp), (int) (6 * dp), 0, (int) (6 * dp));
        body.addView(chan);
        // Redraws the channel line from `m.channel`: 0 asks the user to choose. A number missing
        // from the list is shown plain. A listed number shows its name and receive frequency to 4
        // decimals. The tap-hint wording is used only when a list was given.
        final Runnable showChannel = () -> {
            ChannelStore.Channel hit = null;
            // A linear scan with no early exit, so a duplicated channel number resolves to the
            // last match.
            if (channels != null) for (ChannelStore.Channel c : channels)
                if (c.number == m.channel) hit = c;
            if (m.channel == 0) chan.setText(Txt.s(R.string.intercom_netedit_choose_channel));
            else if (hit == null)
                // The number is not among the known channels — show it plain.
                chan.setText(Txt.s(channels != null
                        ? R.string.intercom_netedit_channel_plain_tap
                        : R.string.intercom_netedit_channel_plain, m.channel));
            else
                chan.setText(Txt.s(channels != null
                        ? R.string.intercom_netedit_channel_named_tap
                        : R.string.intercom_netedit_channel_named, m.channel, hit.name, Txt.freqMhz(hit.rxFreq, 4)));
        };
        showChannel.run();
        // With no channel list, the line is read-only; its text is only ever set by `showChannel`.
        if (channels != null) chan.setOnClickListener(v -> {
            CharSequence[] items = new CharSequence[channels.size()];
            for (int i = 0; i < items.length; i++)
                items[i] = channels.get(i).number + "  " + channels.get(i).name;
            new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.intercom_netedit_which_channel))
                    .setItems(items, (d, w) -> {
                        // The chosen channel sets both the number and the id; the line is then
                        // redrawn.
                        m.channel = channels.get(w).number;
                        m.channelId = channels.get(w).id;
                        showChannel.run();
                    }).show();
        });

        body.addView(Neo.sheetSection(ctx, Txt.s(R.string.intercom_netedit_days)));
        final LinearLayout days = new LinearLayout(ctx);
        // `getWeekdays` indexes by Calendar day, with slot 0 empty, so `longDays[d]` with d from 1
        // to 7 gives Sunday through Saturday.
        final String[] longDays = new DateFormatSymbols(Locale.US).getWeekdays();
        for (int dow = 0; dow < 7; dow++) {
            final int d = dow + 1;   // Calendar numbers Sunday as 1
            // `DAY_LETTERS` starts at Sunday, so index `dow` (0 to 6) lines up with Calendar day
            // `dow + 1`.
            final TextView b = Neo.label(ctx, Txt.s(DAY_LETTERS[dow]), -20448, 15, true);
            b.setGravity(Gravity.CENTER);
            b.setPadding(0, (int) (8 * dp), 0, (int) (8 * dp));
            Neo.pillStyle(b, m.on(d), -20448);
            // The letters run together for TalkBack — speak the day.
            b.setContentDescription(longDays[d]);
            b.setOnClickListener(v -> {
                // XOR flips just this day's bit; the pill is restyled from `m.on(d)` so it matches
                // the new mask.
                m.days ^= (1 << d);
                Neo.pillStyle(b, m.on(d), -20448);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            lp.setMargins((int) (2 * dp), 0, (int) (2 * dp), 0);
            days.addView(b, lp);
        }
        body.addView(days);

        body.addView(Neo.sheetSection(ctx, Txt.s(R.string.intercom_netedit_starts)));
        final TextView time = Neo.label(ctx, "", -7345665, 18, true);
        time.setPadding((int) (4 * dp), (int) (6 * dp), 0, (int) (6 * dp));
        body.addView(time);
        // The start time is kept as minutes after midnight, and the label is formatted from that
        // value.
        final Runnable showTime = () -> time.setText(Txt.s(R.string.intercom_netedit_time, Txt.clock(m.minute)));
        showTime.run();
        time.setOnClickListener(v -> {
            // The picker opens at `m.minute` split into hours and minutes, e.g. 1140 gives 19 and
            // 0. It uses the 24-hour clock when the system does, or whenever the app language is
            // not English.
            TimePickerDialog tp = new TimePickerDialog(ctx, (p, h, mn) -> {
                m.minute = h * 60 + mn;
                showTime.run();
            }, m.minute / 60, m.minute % 60, DateFormat.is24HourFormat(ctx)
                    || !"en".equals(Txt.locale().getLanguage()));
            tp.show();
        });

        // The field starts from the current length; the hint "60" matches the value used when
        // parsing fails.
        final EditText length = field(ctx, body, Txt.s(R.string.intercom_netedit_length), String.valueOf(m.durationMin), "60");
        length.setInputType(InputType.TYPE_CLASS_NUMBER);
        final EditText notes = field(ctx, body, Txt.s(R.string.intercom_netedit_notes), m.notes, Txt.s(R.string.intercom_netedit_notes_hint));

        TextView save = Neo.button(ctx, Txt.s(R.string.common_save), "check", -13899142);
        LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp2.topMargin = (int) (14 * dp);
        body.addView(save, sp2);

        final AlertDialog d = Neo.showSheet(ctx, body);
        // Reads the text fields into `m` and checks name, channel and at least one day in that
        // order. The first failure shows a toast and keeps the sheet open. Only a full pass saves,
        // closes the sheet, confirms with name and schedule, then calls `onSaved`.
        save.setOnClickListener(v -> {
            m.name = name.getText().toString().trim();
            m.notes = notes.getText().toString().trim();
            // Length is clamped to 5 through 600 minutes: "2" gives 5 and "900" gives 600. Empty
            // or non-numeric text gives 60.
            try { m.durationMin = Math.max(5, Math.min(600, Integer.parseInt(length.getText().toString().trim()))); }
            catch (NumberFormatException e) { m.durationMin = 60; }

            if (m.name.isEmpty()) {
                Toast.makeText(ctx, Txt.s(R.string.intercom_netedit_need_name), Toast.LENGTH_SHORT).show();
                return;
            }
            if (m.channel == 0) {
                Toast.makeText(ctx, Txt.s(R.string.intercom_netedit_choose_channel), Toast.LENGTH_SHORT).show();
                return;
            }
            if (m.days == 0) {
                Toast.makeText(ctx, Txt.s(R.string.intercom_netedit_need_day), Toast.LENGTH_SHORT).show();
                return;
            }
            NetWatch.saveManual(ctx, m);
            d.dismiss();
            Toast.makeText(ctx, m.name + ": " + NetFinder.when(m), Toast.LENGTH_SHORT).show();
            if (onSaved != null) onSaved.run();
        });
    }

    /**
     * Adds a section label and then a single-line styled text field to `body`, and returns the
     * field so the caller can read it on save.
     */
    private static EditText field(Context ctx, LinearLayout body, String label, String value, String hint) {
        float dp = Theme.dp(ctx);
        body.addView(Neo.sheetSection(ctx, label));
        EditText f = new EditText(ctx);
        f.setText(value);
        f.setHint(hint);
        f.setSingleLine(true);
        f.setTextColor(-1905161);
        f.setHintTextColor(-9468774);
        f.setTextSize(16);
        f.setBackground(Neo.rowCard(ctx));
        int pad = (int) (12 * dp);
        int v2 = (int) (10 * dp);
        f.setPadding(pad, v2, pad, v2);
        body.addView(f);
        return f;
    }

    private static final int[] DAY_LETTERS = {
            R.string.intercom_netedit_day_sun, R.string.intercom_netedit_day_mon, R.string.intercom_netedit_day_tue,
            R.string.intercom_netedit_day_wed, R.string.intercom_netedit_day_thu, R.string.intercom_netedit_day_fri,
            R.string.intercom_netedit_day_sat
    };

    /** The options a found net offers — tune to its place, or see who checked in. */
    private void netActions(NetWatch.Found f) {
        // A place with a channel offers to tune there; otherwise the first option opens repeater
        // details. Both paths go through `tune`.
        String listen = f.place.channel > 0
                ? Txt.s(R.string.intercom_nets_tune_to, f.place.label)
                : Txt.s(R.string.intercom_nets_repeater_details);
        new AlertDialog.Builder(ctx).setTitle(f.net.name)
                .setItems(new String[]{listen, Txt.s(R.string.intercom_nets_who_checked_in)}, (d, w) -> {
                    if (w == 0) tune(f.place);
                    else checkins(f.net);
                }).show();
    }

    /**
     * Resolves a place in order. A null place gets a toast. A channel above 0 is tuned. A repeater
     * place opens its details. Any other place does nothing.
     */
    private void tune(NetFinder.Place place) {
        if (place == null) {
            Toast.makeText(ctx, Txt.s(R.string.intercom_nets_not_on_channel_toast), Toast.LENGTH_SHORT).show();
            return;
        }
        if (place.channel > 0) { tuneChannel(place.channel); return; }
        if (place.data instanceof RepeaterModels.Repeater) {
            RepeaterModels.Repeater r = (RepeaterModels.Repeater) place.data;
            Location fix = svc.lastKnownLocation();
            // Details are centred on the user's last known fix, or on the repeater's own
            // coordinates when there is no fix.
            RepeatersDialog.showDetails(ctx, svc, r,
                    fix != null ? fix.getLatitude() : r.lat,
                    fix != null ? fix.getLongitude() : r.lon);
        }
    }

    /**
     * `trySelectChannel` returns an error text or null. An error is shown as a long toast; success
     * shows a short confirmation with the channel number.
     */
    private void tuneChannel(int number) {
        String err = svc.trySelectChannel(number);
        Toast.makeText(ctx,
                err != null ? err : Txt.s(R.string.intercom_nets_tuned_toast, number),
                err != null ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }

    /**
     * The roster, loaded on demand in the background. A failed fetch and an empty
     * roster are shown as different messages.
     */
    private void checkins(NetFinder.Net net) {
        // Opens the roster sheet at once with a loading line, then fills it from a worker thread.
        LinearLayout content = Neo.sheetBody(ctx, net.name);
        content.addView(Neo.sheetHint(ctx, join(
                NetFinder.where(net),
                net.netControl.isEmpty() ? null : Txt.s(R.string.intercom_nets_net_control, net.netControl),
                Txt.s(R.string.intercom_nets_checkins_from))));

        final LinearLayout roster = new LinearLayout(ctx);
        roster.setOrientation(LinearLayout.VERTICAL);
        content.addView(roster);
        roster.addView(Neo.label(ctx, Txt.s(R.string.intercom_nets_loading), -7494984, 12.5f, false));

        Neo.showSheet(ctx, content);

        Thread t = new Thread(() -> {
            List<NetFinder.Checkin> rows;
            String error;
            // One-element array used as an out-parameter: the `checkins` call can fill
            // `current[0]`, which marks the current row.
            int[] current = new int[1];
            try { rows = svc.netWatch().checkins(net, current); error = null; }
            catch (Throwable e) { rows = null; error = String.valueOf(e.getMessage()); }
            final List<NetFinder.Checkin> result = rows;
            final String err = error;
            ui.post(() -> {
                // Clears the loading line before adding the error, empty or filled roster.
                roster.removeAllViews();
                if (err != null) {
                    roster.addView(Neo.sheetHint(ctx, Txt.s(R.string.intercom_nets_load_failed, err)));
                } else if (result == null || result.isEmpty()) {
                    roster.addView(Neo.sheetHint(ctx, Txt.s(R.string.intercom_net_no_checkins)));
                } else {
                    roster.addView(Neo.sheetHint(ctx, Txt.p(R.plurals.intercom_nets_checked_in, result.size(), result.size())));
                    for (NetFinder.Checkin c : result) {
                        // The current row is marked and highlighted.
                        String line = ((c.serial == current[0]) ? "\u25b6 " : "") + c.serial + ".  " + c.call
                                + (c.name.isEmpty() ? "" : "  " + cap(c.name))
                                + (c.state.isEmpty() ? "" : " \u00b7 " + c.state)
                                + (c.status.trim().isEmpty() ? "" : " \u00b7 " + c.status.trim());
                        // The current row gets its own colour and bold text, in addition to the
                        // arrow prefix.
                        TextView tv = Neo.label(ctx, line,
                                c.serial == current[0] ? -8587858 : -3153682,
                                14, c.serial == current[0]);
                        tv.setPadding(0, (int) (3 * dp), 0, (int) (3 * dp));
                        roster.addView(tv);
                    }
                }
            });
        }, "nets-checkins");
        t.start();
    }

    /** Keeps the first letter and lower-cases the rest. */
    private static String cap(String callsign) {
        // Strings shorter than 2 characters come back unchanged; "JOHN" becomes "John".
        // Lower-casing uses `Locale.US`, so the result does not depend on the device language.
        return callsign.length() < 2 ? callsign
                : callsign.charAt(0) + callsign.substring(1).toLowerCase(Locale.US);
    }

    // --- small view builders ---------------------

    private LinearLayout card(String title, String sub, int dot) {
        // Two-line card: the title is tinted with `Neo.light(dot)` and the subtitle is a muted
        // smaller line. It is marked clickable so callers only need to attach listeners.
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackground(Neo.rowCard(ctx));
        col.setPadding((int) (12 * dp), (int) (8 * dp), (int) (12 * dp), (int) (8 * dp));

        col.addView(Neo.text(ctx, title, Neo.light(dot), 15.5f, Neo.ui(ctx)));
        col.addView(Neo.text(ctx, sub, -7494984, 12.5f, Neo.uiMedium(ctx)));
        col.setClickable(true);
        return col;
    }

    /**
     * Full-width layout params whose top margin is the given dp count scaled by density, e.g. 6
     * gives 6 * dp pixels.
     */
    private LinearLayout.LayoutParams lp(int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (topDp * dp);
        return lp;
    }
}
