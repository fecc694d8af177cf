/*
 * Shows the active zone's channels from a bound RadioService as a list with a search field, filter
 * chips, an action sheet for each row and a multiselect mode with bulk actions. attach() registers
 * the view as a service listener and calls reload(), which copies the zone's channels into `all`
 * and refreshes favourites, last-heard times and the active number. reload() then calls filter(),
 * which rebuilds `shown`, the only list the adapter reads. Search edits and chip taps re-run
 * filter() alone, without asking the service. Bulk actions, row actions and the service's
 * onChannels callback all end in reload() so the rows match the store, and detach() unregisters
 * the listener and unbinds the view.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.ChannelStore;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.dsp.ToneTable;
import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The channel list. Bound to a {@link RadioService}: rows are the active
 * zone's channels ({@link RadioService#zoneChannels()}), rebuilt by
 * {@link #reload()} whenever the service reports a change. Supports a
 * search field, filter chips and a multiselect mode with bulk actions.
 */
public class ChannelsView extends LinearLayout implements RadioService.Listener {

    /** Filter chip modes. */
    private static final int FILTER_ALL = 0, FILTER_FAVOURITES = 1, FILTER_ANALOG = 2, FILTER_DMR = 3;

    /** Pushes screen overlays the list can't draw itself. */
    public interface Host {
        /** Opens the channel editor for {@code seedDraft}, or for a fresh
         *  channel ({@code seedDraft} is {@code null}) when {@code isNew}. */
        void openEditor(ChannelStore.Channel seedDraft, boolean isNew);
    }

    /**
     * An exact zone name that zonePicked() compares against to leave this zone out of the bulk
     * "add to zone" choices; the favourite set itself comes from store().favZone(), not from this
     * name.
     */
    public static final String FAV_ZONE = "\u2605 Favourites";

    /**
     * The adapter reads shown, favs, picked, heard, activeNumber and selecting at bind time, so
     * each change to them needs a notifyDataSetChanged() before rows redraw.
     */
    private final Adapter adapter = new Adapter();
    private final LinearLayout header;
    private final EditText search;
    /**
     * Indexed by the FILTER_* constants; styleChips() highlights the chip whose index equals
     * `filter`.
     */
    private final TextView[] chips = new TextView[4];

    private RadioService svc;
    private Host host;
    /**
     * Kept so onStockImportOffer() never stacks a second prompt, and so onChannels() can close it
     * once the service no longer has an import pending.
     */
    private android.app.AlertDialog importAsk;

    // Add + Share — only the ones the admin hasn't denied are visible
    private android.widget.ImageView addBtn, shareBtnRef;

    /**
     * Unfiltered channels of the active zone as of the last reload(); filter() only reads it.
     */
    private final List<ChannelStore.Channel> all = new ArrayList<>();
    /**
     * The filtered subset of `all`, in the same order; adapter positions and list click positions
     * (after header adjustment) index into this list.
     */
    private final List<ChannelStore.Channel> shown = new ArrayList<>();
    /**
     * Numbers of the channels in the favourites zone, rebuilt on every reload().
     */
    private final Set<Integer> favs = new HashSet<>();
    /**
     * Replaced as a whole on each reload(); when the store lookup throws it becomes empty, so no
     * row shows a heard line.
     */
    private Map<Integer, Object[]> heard = new HashMap<>(); // channel number → last-heard entry, [0] = time in ms
    private int filter = FILTER_ALL;
    /**
     * -1 marks no row as active, which is the value used while the service is in VFO mode; rows
     * compare their channel number against it.
     */
    private int activeNumber = -1;

    // Multiselect
    private boolean selecting;
    /**
     * Keyed by channel number rather than list position, so picks survive search and chip changes;
     * insertion order is kept so pickedList() hands the service the numbers in tap order.
     */
    private final LinkedHashSet<Integer> picked = new LinkedHashSet<>();
    private LinearLayout selBar;
    private TextView selCount, selOut;
    /**
     * Index matches the action code used in the click handler: 0 star, 1 zone, 2 take out, 3
     * delete.
     */
    private final TextView[] selActs = new TextView[4]; // star/zone/out/del — zone and delete hidden by admin lock

    /**
     * Children are added top to bottom in this order: header, selection bar, search pill and chip
     * row (unless on a tiny screen), then the list, which takes the remaining height through
     * weight 1.
     */
    public ChannelsView(Context ctx) {
        super(ctx);
        setOrientation(VERTICAL);
        float d = Theme.dp(ctx);

        // ---- Header
        header = Neo.header(ctx, Txt.s(R.string.channels_list_title), "");
        android.widget.ImageView nearBtn = Neo.iconButton(ctx, "repeaters",
                -15084545, Txt.s(R.string.channels_list_cd_nearby));
        // Does nothing until a service is bound.
        nearBtn.setOnClickListener(v ->
            { if (svc != null) RepeatersDialog.show(ctx, svc); });
        android.widget.ImageView zonesBtn = Neo.iconButton(ctx, "zone",
                -15084545, Txt.s(R.string.channels_list_cd_zones));
        zonesBtn.setOnClickListener(v ->
            { if (svc != null) ZonesDialog.show(ctx, svc, this::reload); });
        android.widget.ImageView addBtnO = Neo.iconButton(ctx, "plus",
                -13899142, Txt.s(R.string.channels_list_cd_add));
        // A null draft with isNew true asks the host for a blank editor; nothing happens before
        // setHost() is called.
        addBtnO.setOnClickListener(v -> { if (host != null) host.openEditor(null, true); });
        // Coverage map
        android.widget.ImageView mapBtn = Neo.iconButton(ctx, "map",
                -15084545, Txt.s(R.string.channels_list_cd_map));
        mapBtn.setOnClickListener(v -> MapDialog.show(ctx, svc));
        // Codeplug share menu
        android.widget.ImageView shareBtn = Neo.iconButton(ctx, "send", -15084545, Txt.s(R.string.channels_list_cd_share));
        // The menu gets reload as a callback so the list refreshes after a codeplug action.
        shareBtn.setOnClickListener(v -> { if (svc != null) CodeplugDialog.menu(ctx, svc, this::reload); });

        Neo.addAction(header, shareBtn);
        Neo.addAction(header, mapBtn);
        Neo.addAction(header, nearBtn);
        Neo.addAction(header, zonesBtn);
        Neo.addAction(header, addBtnO);
        // Kept as fields so applyRestriction() can hide them later by admin permission.
        addBtn = addBtnO; shareBtnRef = shareBtn;
        addView(header);

        // ---- Selection bar, built up-front but only shown (in place of
        // the header) while selecting.
        buildSelBar(ctx, d);

        // ---- Search pill
        LinearLayout sr = new LinearLayout(ctx);
        sr.setGravity(Gravity.CENTER_VERTICAL);
        Drawable pill = Neo.card(ctx, Neo.alpha(-15084545, 0x33), 12);
        sr.setBackground(pill);
        sr.setPadding((int) (14 * d), 0, (int) (10 * d), 0);
        android.widget.ImageView lens = new android.widget.ImageView(ctx);
        lens.setImageDrawable(new Neo.IconDrawable("search", -7494984));
        int lens_size = (int) (18 * d);
        sr.addView(lens, new LayoutParams(lens_size, lens_size));
        search = new EditText(ctx);
        search.setHint(Txt.s(R.string.channels_list_search_hint));
        search.setSingleLine(true);
        search.setTextSize(16);
        search.setTypeface(Neo.uiSemi(ctx));
        search.setTextColor(-1905161);
        search.setHintTextColor(-9468774);
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setBackground(null);
        search.setPadding((int) (10 * d), 0, 0, 0);
        // Every edit re-runs filter() over the last reloaded `all`; search never calls the
        // service.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { filter(); }
        });
        sr.addView(search, new LayoutParams(0, (int) (44 * d), 1));
        LayoutParams srlp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (46 * d));
        srlp.setMargins((int) (16 * d), (int) (10 * d), (int) (16 * d), 0);

        // On a tiny screen the search pill and the filter chip row go into
        // `filterHost`, which scrolls with the list as its header view.
        boolean tiny = Theme.tinyScreen(ctx);
        LinearLayout filterHost = new LinearLayout(ctx);
        filterHost.setOrientation(VERTICAL);
        // On tiny screens the pill goes into filterHost, which later becomes a list header and
        // scrolls away; otherwise it is a fixed child above the list.
        if (tiny) {
            LayoutParams tlp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (46 * d));
            tlp.setMargins((int)(4*d), (int)(6*d), (int)(4*d), 0);
            filterHost.addView(sr, tlp);
        } else {
            addView(sr, srlp);
        }

        // ---- Filter chips
        HorizontalScrollView hs = new HorizontalScrollView(ctx);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout chipRow = new LinearLayout(ctx);
        chipRow.setPadding((int) (16 * d), (int) (10 * d), (int) (16 * d), (int) (8 * d));
        String[] labels = {Txt.s(R.string.channels_list_filter_all), Txt.s(R.string.channels_list_filter_favourites),
                Txt.s(R.string.channels_list_filter_analog), "DMR"};
        for (int i = 0; i < labels.length; i++) {
            final int mode = i;
            TextView chip = Neo.text(ctx, labels[i], -1905161, 14, Neo.ui(ctx));
            Neo.tracking(chip, 0.07f);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding((int) (12 * d), 0, (int) (12 * d), 0);
            chip.setClickable(true);
            chip.setFocusable(true);
            // Changing the chip restyles all chips and refilters, but leaves `picked` untouched,
            // so ticked channels hidden by the new filter remain selected.
            chip.setOnClickListener(v -> { filter = mode; styleChips(); filter(); });
            LayoutParams clp = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (36 * d));
            clp.rightMargin = (int) (8 * d);
            chipRow.addView(chip, clp);
            chips[i] = chip;
            // The Analog/DMR filters only appear on DMR-capable devices.
            if (i >= FILTER_ANALOG && !com.zalbemex.DeviceProfile.detect().dmr()) {
                chip.setVisibility(GONE);
            }
        }
        hs.addView(chipRow);
        if (tiny) {
            int pad = (int)(4*d);
            // Tighter padding on tiny screens to fit the narrower header row.
            chipRow.setPadding(pad, (int)(8*d), pad, (int)(6*d));
            filterHost.addView(hs);
        } else {
            addView(hs);
        }
        styleChips();

        // ---- List
        list = new ListView(ctx);
        list.setAdapter(adapter);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setSelector(KeyNav.listSelector(ctx));
        list.setClipToPadding(false);
        int pad = (int) (12 * d);
        list.setPadding(pad, (int) (2 * d), pad, pad);
        // Tiny-screen: the search/chip container becomes the list header.
        if (tiny) list.addHeaderView(filterHost, null, false);
        list.setOnItemClickListener((p, v, i, id) -> {
            i -= list.getHeaderViewsCount();
            // A negative index means the tap hit the header itself, which is not a channel.
            if (i < 0) return;
            // While selecting, a tap ticks or unticks instead of opening the action sheet.
            if (selecting) {
                toggle(shown.get(i).number);
                return;
            }
            showRowMenu(shown.get(i));
        });
        list.setOnItemLongClickListener((p, v, i, id) -> {
            i -= list.getHeaderViewsCount();
            if (i < 0) return false;
            // setSelecting(true) clears picks, so a long press outside selection starts a fresh
            // set holding just this row; inside selection it only toggles the row.
            if (!selecting) setSelecting(true);
            toggle(shown.get(i).number);
            return true;
        });
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }
    /**
     * Declared after the constructor but assigned inside it; being final, it must be set exactly
     * once there.
     */
    private final ListView list;

    /**
     * Creates a new background for every chip on each call rather than mutating shared drawables,
     * so the old selected chip loses its highlight.
     */
    private void styleChips() {
        Context ctx = getContext();
        for (int i = 0; i < chips.length; i++) {
            boolean sel = i == filter;
            GradientDrawable g = new GradientDrawable();
            g.setCornerRadius(Theme.dp(ctx, 18));
            g.setColor(sel ? -15084545 : -16050654);
            g.setStroke(Theme.dp(ctx, 1), sel ? -15084545 : -14535094);
            chips[i].setBackground(g);
            chips[i].setTextColor(sel ? -16510438 : -6310712);
        }
    }

    /** The selection bar: a close button, the picked count, Select All,
     *  and a row of four bulk actions. Built once. */
    private void buildSelBar(Context ctx, float d) {
        selBar = new LinearLayout(ctx);
        selBar.setOrientation(VERTICAL);
        selBar.setVisibility(GONE);
        selBar.setBackground(Neo.card(ctx, Neo.alpha(-15084545, 0x88), 14));
        selBar.setPadding((int)(8*d), (int)(6*d), (int)(8*d), (int)(8*d));
        LinearLayout row1 = new LinearLayout(ctx);
        row1.setGravity(Gravity.CENTER_VERTICAL);
        android.widget.ImageView x = Neo.iconButton(ctx, "close", -15084545, Txt.s(R.string.channels_list_cd_stop_selecting));
        x.setOnClickListener(v -> setSelecting(false));
        row1.addView(x, new LayoutParams((int)(40*d), (int)(40*d)));
        selCount = Neo.text(ctx, "", -1905161, 17, Neo.ui(ctx));
        selCount.setPadding((int)(8*d), 0, 0, 0);
        row1.addView(selCount, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        TextView all = Neo.button(ctx, Txt.s(R.string.channels_list_sel_all), "check", -15084545);
        all.setTextSize(13);
        // Select All works as a toggle over the visible rows only. With shown [3, 5] and picked
        // {3}, not all are on, so picked becomes {3, 5}; a second tap finds all on and removes 3
        // and 5. Picks outside the current filter are never touched, and an empty `shown` leaves
        // `picked` as is.
        all.setOnClickListener(v -> {
            boolean allOn = !shown.isEmpty();
            for (ChannelStore.Channel c : shown) if (!picked.contains(c.number)) allOn = false;
            if (allOn) for (ChannelStore.Channel c : shown) picked.remove(c.number);
            else for (ChannelStore.Channel c : shown) picked.add(c.number);
            selChanged();
        });
        row1.addView(all);
        selBar.addView(row1);
        LinearLayout row2 = new LinearLayout(ctx);
        row2.setBaselineAligned(false);
        String[] labs = {Txt.s(R.string.channels_list_sel_star), Txt.s(R.string.channels_list_sel_zone),
                Txt.s(R.string.channels_list_sel_out), Txt.s(R.string.common_delete)};
        int[] cols = {0xFFFFB020, -15084545, -5206785, -43928};
        for (int i = 0; i < labs.length; i++) {
            final int act = i;
            TextView b = Neo.button(ctx, labs[i], null, cols[i]);
            b.setTextSize(12.5f);
            b.setSingleLine(true);
            b.setPadding((int)(4*d), (int)(6*d), (int)(4*d), (int)(6*d));
            Neo.fit(b, true);
            LayoutParams blp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            blp.setMargins((int)(3*d), (int)(6*d), (int)(3*d), 0);
            row2.addView(b, blp);
            // Held separately so selChanged() can show the take-out action only when a real zone
            // is active.
            if (i == 2) selOut = b;
            selActs[i] = b;
            b.setOnClickListener(v -> {
                // Every bulk action refuses to run with nothing ticked and just shows a toast.
                if (picked.isEmpty()) { Toast.makeText(ctx, Txt.s(R.string.channels_list_tick_first), Toast.LENGTH_SHORT).show(); return; }
                if (act == 0) starPicked();
                else if (act == 1) zonePicked();
                else if (act == 2) unzonePicked();
                else deletePicked();
            });
        }
        selBar.addView(row2);
        LayoutParams splp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        splp.setMargins((int)(12*d), (int)(8*d), (int)(12*d), 0);
        addView(selBar, splp);
    }

    /** Hides whatever this admin isn't permitted to use: Add and the
     *  Delete action need editChannels, Share needs backup, the Zone
     *  action needs editZones. Selection mode itself stays usable. */
    private void applyRestriction() {
        // Called from reload(), so permission changes in the service take effect on the next
        // refresh; before a service is bound every button stays visible.
        if (svc == null) return;
        boolean edit = svc.adminAllowed("editChannels"), zones = svc.adminAllowed("editZones");
        if (addBtn != null) addBtn.setVisibility(edit ? VISIBLE : GONE);
        if (shareBtnRef != null) shareBtnRef.setVisibility(svc.adminAllowed("backup") ? VISIBLE : GONE);
        if (selActs[1] != null) selActs[1].setVisibility(zones ? VISIBLE : GONE); // zone
        if (selActs[3] != null) selActs[3].setVisibility(edit ? VISIBLE : GONE); // delete
    }

    // ================================================================ multiselect

    private void setSelecting(boolean s) {
        // Picks are cleared both when entering and when leaving, and the header and selection bar
        // swap places in the layout.
        selecting = s;
        picked.clear();
        header.setVisibility(s ? GONE : VISIBLE);
        selBar.setVisibility(s ? VISIBLE : GONE);
        selChanged();
    }

    private void toggle(int number) {
        // Set.remove returns false when the number was absent, and only then is it added; a second
        // tap on number 7 therefore removes it again.
        if (!picked.remove(number)) picked.add(number);
        selChanged();
    }

    private void selChanged() {
        selCount.setText(Txt.p(R.plurals.channels_list_selected, picked.size(), picked.size()));
        // Take-out needs both a positive svc.zoneId() and the editZones permission; otherwise the
        // button is hidden.
        if (selOut != null) selOut.setVisibility(svc != null && svc.zoneId() > 0 && svc.adminAllowed("editZones") ? VISIBLE : GONE);
        // Rows redraw their tick state and backgrounds from `picked`.
        adapter.notifyDataSetChanged();
    }

    /**
     * A copy in insertion order, so the service's list stays unchanged when done() later clears
     * `picked`.
     */
    private List<Integer> pickedList() { return new ArrayList<>(picked); }

    /**
     * Shows the text the service returned, leaves selection mode, then reloads from the service so
     * rows reflect the bulk change.
     */
    private void done(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
        setSelecting(false);
        reload();
    }

    private void starPicked() {
        if (svc == null) return;
        // Starring is all-or-nothing: if every picked channel is already a favourite they are all
        // unstarred, otherwise all are starred. With picked {2, 4} and favs {2}, `all` ends false
        // and favouriteChannels receives true.
        boolean all = true;
        for (int n : picked) if (!favs.contains(n)) all = false;
        done(svc.favouriteChannels(pickedList(), !all));
    }

    private void zonePicked() {
        if (svc == null) return;
        Context ctx = getContext();
        List<ChannelStore.Zone> zs = new ArrayList<>();
        // The favourites zone is skipped by name; the last item in `items` is the "new zone"
        // entry, found by `which` equal to zs.size().
        for (ChannelStore.Zone z : svc.store().zones()) if (!FAV_ZONE.equals(z.name)) zs.add(z);
        String[] items = new String[zs.size() + 1];
        for (int i = 0; i < zs.size(); i++) items[i] = zs.get(i).name + "  (" + zs.get(i).numbers.length + ")";
        items[zs.size()] = Txt.s(R.string.channels_list_new_zone_item);
        new AlertDialog.Builder(ctx)
                .setTitle(Txt.p(R.plurals.channels_list_add_to_zone, picked.size(), picked.size()))
                .setItems(items, (d, which) -> {
                    // An existing zone is passed by id with a null name; a new zone is passed as
                    // id 0L with the typed name. pickedList() is read when the button is tapped,
                    // so it uses the picks at that moment.
                    if (which < zs.size()) { done(svc.addChannelsToZone(zs.get(which).id, null, pickedList())); return; }
                    EditText et = new EditText(ctx);
                    et.setHint(Txt.s(R.string.channels_list_zone_name_hint));
                    et.setSingleLine(true);
                    new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.channels_list_new_zone_title)).setView(et)
                            .setPositiveButton(Txt.s(R.string.channels_list_create), (d2, w) ->
                                    done(svc.addChannelsToZone(0L, et.getText().toString(), pickedList())))
                            .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
                })
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

    private void unzonePicked() {
        // Same zone check as the take-out button's visibility; the zone id is captured now so the
        // confirm button acts on the zone shown in the title.
        if (svc == null || svc.zoneId() <= 0) return;
        long zid = svc.zoneId();
        new AlertDialog.Builder(getContext())
                .setTitle(Txt.p(R.plurals.channels_list_take_out_title, picked.size(), picked.size(), svc.zoneName()))
                .setMessage(Txt.s(R.string.channels_list_take_out_message))
                .setPositiveButton(Txt.s(R.string.channels_list_take_out), (d, w) -> done(svc.removeChannelsFromZone(zid, pickedList())))
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

    private void deletePicked() {
        if (svc == null) return;
        new AlertDialog.Builder(getContext())
                .setTitle(Txt.p(R.plurals.channels_list_delete_title, picked.size(), picked.size()))
                .setMessage(Txt.s(R.string.channels_list_delete_message))
                .setPositiveButton(Txt.s(R.string.common_delete), (d, w) -> done(svc.deleteChannels(pickedList())))
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

    // ================================================================ data

    public void setHost(Host host) { this.host = host; }

    /**
     * Registers before reload() so no change notice is missed; pair every attach with detach().
     */
    public void attach(RadioService s) {
        svc = s;
        s.addListener(this);
        reload();
    }

    public void detach() {
        // Setting svc to null makes later clicks and callbacks that check for a service do
        // nothing.
        if (svc != null) svc.removeListener(this);
        svc = null;
    }

    /**
     * Steps run in a fixed order: restrictions, last-heard map, channel list, favourites, active
     * number, subtitle, and finally filter(), which needs `all` and `favs` already rebuilt.
     */
    public void reload() {
        if (svc == null) return;
        applyRestriction();
        // Any Throwable from the store falls back to an empty map, so a failure there never blocks
        // the list from loading.
        try { heard = svc.store().channelLastHeard(); } catch (Throwable t) { heard = new HashMap<>(); }
        all.clear();
        all.addAll(svc.zoneChannels());
        favs.clear();
        ChannelStore.Zone fav = favZone();
        if (fav != null) for (int n : fav.numbers) favs.add(n);
        // VFO mode gives -1; otherwise the service's current channel wins, and when it has none,
        // the store's active number is used.
        activeNumber = svc.vfoActive() ? -1 : (svc.current() != null ? svc.current().number : svc.store().activeNumber());

        // Header subtitle: zone name and channel count.
        Neo.fitSubtitle(Neo.headerSubtitle(header),
                Txt.s(R.string.channels_list_subtitle_zone, svc.zoneName()).toUpperCase(Locale.US),
                Txt.p(R.plurals.channels_list_subtitle_count, all.size(), all.size()).toUpperCase(Locale.US));
        // Keeps the current search text and chip while refreshing the rows.
        filter();
    }

    private void filter() {
        // q is the trimmed lower-case query and num keeps only its digits. For "145.5", q fails
        // most names, num becomes "1455", and a channel whose rxFreq is 145500000 matches because
        // its digits start with "1455".
        String q = search.getText().toString().trim().toLowerCase(Locale.US);
        String num = q.replaceAll("[^0-9]", "");
        shown.clear();
        for (ChannelStore.Channel c : all) {
            // Chip filters run before the search. Analog requires c.type equal to 1, while DMR
            // uses isDigital(), so a channel can fail both.
            if (filter == FILTER_FAVOURITES && !favs.contains(c.number)) continue;
            if (filter == FILTER_ANALOG && c.type != 1) continue;
            if (filter == FILTER_DMR && !c.isDigital()) continue;
            if (!q.isEmpty()) {
                boolean ok = c.name != null && c.name.toLowerCase(Locale.US).contains(q);
                if (!ok && !num.isEmpty())
                    ok = String.valueOf(c.number).equals(num)
                            || String.valueOf(c.txFreq).startsWith(num)
                            || String.valueOf(c.rxFreq).startsWith(num);
                if (!ok) continue;
            }
            shown.add(c);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Channel frequencies are held in Hz; this formats them as MHz with four decimals.
     */
    static String mhz(int hz) { return com.zalbemex.radio.i18n.Txt.freqMhz(hz, 4); }

    // ================================================================ rows

    private final class Adapter extends BaseAdapter {
        public int getCount() { return shown.size(); }
        public Object getItem(int i) { return shown.get(i); }
        /**
         * Uses the stored channel id, not the channel number shown in the tile.
         */
        public long getItemId(int i) { return shown.get(i).id; }

        public View getView(int i, View convert, ViewGroup parent) {
            Context ctx = getContext();
            float d = Theme.dp(ctx);
            LinearLayout wrap;
            // A new row tree is built only when there is no recycled view; children are tagged so
            // a reused view can find them. Everything below resets each child, because a recycled
            // row still holds the last channel's state.
            if (convert == null) {
                wrap = new LinearLayout(ctx);
                wrap.setPadding(0, (int) (3 * d), 0, (int) (3 * d));
                LinearLayout row = new LinearLayout(ctx);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setTag("row");
                row.setPadding((int) (10 * d), 0, (int) (4 * d), 0);
                row.setMinimumHeight((int) (68 * d));

                TextView num = Neo.text(ctx, "", -15084545, 18, Neo.display(ctx));
                num.setGravity(Gravity.CENTER);
                num.setTag("num");
                row.addView(num, new LayoutParams((int) (46 * d), (int) (46 * d)));

                LinearLayout col = new LinearLayout(ctx);
                col.setOrientation(VERTICAL);
                col.setPadding((int) (12 * d), 0, 0, 0);
                LinearLayout nameRow = new LinearLayout(ctx);
                nameRow.setGravity(Gravity.CENTER_VERTICAL);
                TextView nm = Neo.text(ctx, "", -1905161, 18, Neo.ui(ctx));
                nm.setSingleLine(true);
                nm.setEllipsize(android.text.TextUtils.TruncateAt.END);
                nm.setTag("name");
                nameRow.addView(nm, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                TextView air = Neo.text(ctx, Txt.s(R.string.channels_list_on_air), -16510438, 10.5f, Neo.ui(ctx));
                Neo.tracking(air, 0.14f);
                air.setTag("air");
                GradientDrawable ab = new GradientDrawable();
                ab.setColor(-15084545);
                ab.setCornerRadius(5 * d);
                air.setBackground(ab);
                air.setPadding((int) (6 * d), (int) (2 * d), (int) (6 * d), (int) (2 * d));
                LayoutParams alp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                alp.leftMargin = (int) (6 * d);
                nameRow.addView(air, alp);
                col.addView(nameRow);
                LinearLayout freqRow = new LinearLayout(ctx);
                freqRow.setGravity(Gravity.CENTER_VERTICAL);
                freqRow.setPadding(0, (int) (4 * d), 0, 0);
                TextView fr = Neo.text(ctx, "", -3153682, 15, Neo.mono(ctx));
                fr.setTag("freq");
                freqRow.addView(fr);
                LinearLayout badges = new LinearLayout(ctx);
                badges.setTag("badges");
                badges.setGravity(Gravity.CENTER_VERTICAL);
                LayoutParams blp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                blp.leftMargin = (int) (6 * d);
                freqRow.addView(badges, blp);
                col.addView(freqRow);
                row.addView(col, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

                android.widget.ImageView star = new android.widget.ImageView(ctx);
                star.setTag("star");
                star.setScaleType(android.widget.ImageView.ScaleType.CENTER_INSIDE);
                star.setPadding((int) (12 * d), (int) (12 * d), (int) (12 * d), (int) (12 * d));
                star.setClickable(true);
                star.setContentDescription(Txt.s(R.string.channels_list_cd_favourite));
                row.addView(star, new LayoutParams((int) (44 * d), (int) (44 * d)));

                LayoutParams rlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                wrap.addView(row, rlp);
                wrap.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
            } else wrap = (LinearLayout) convert;

            LinearLayout row = (LinearLayout) wrap.findViewWithTag("row");
            ChannelStore.Channel c = shown.get(i);
            boolean active = c.number == activeNumber;
            boolean fav = favs.contains(c.number);
            // Ticks count only while selecting, so stale picks never tint rows in normal mode.
            boolean sel = selecting && picked.contains(c.number);

            // Row background: tinted fill + ring when ticked (selecting),
            // gradient tint + border when active, plain surface otherwise.
            if (sel) {
                GradientDrawable g = new GradientDrawable();
                g.setColor(857330687);
                g.setCornerRadius(14 * d);
                g.setStroke((int) (2 * d), -7345665);
                row.setBackground(g);
            } else if (active) {
                GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[] { 689558527, 135910399 });
                g.setCornerRadius(14 * d);
                g.setStroke((int) (1.5f * d), -15084545);
                row.setBackground(g);
            } else {
                GradientDrawable g = new GradientDrawable();
                g.setColor(-1089792478);
                g.setCornerRadius(14 * d);
                g.setStroke((int) d, -15456970);
                row.setBackground(g);
            }

            TextView num = (TextView) row.findViewWithTag("num");
            num.setText(Neo.channelNumber(c.number));
            // Numbers of 1000 and above get the smaller 13sp text; 999 stays at 18sp.
            num.setTextSize(c.number >= 1000 ? 13 : 18); // smaller text for 4-digit numbers
            num.setTextColor(active ? -15084545 : -9459264);
            GradientDrawable nb = new GradientDrawable();
            nb.setCornerRadius(12 * d);
            nb.setColor(active ? -16375762 : -16115674);
            num.setBackground(nb);

            ((TextView) row.findViewWithTag("name")).setText(label(c));
            // The on-air tag appears only on the active row, and is hidden while the service
            // reports it is parked out of band.
            row.findViewWithTag("air").setVisibility(
                    showOnAir(active, svc != null && svc.parkedOutOfBand()) ? VISIBLE : GONE);
            ((TextView) row.findViewWithTag("freq")).setText(mhz(c.rxFreq));

            LinearLayout badges = (LinearLayout) row.findViewWithTag("badges");
            // Badges are rebuilt from scratch on each bind, since a recycled row would otherwise
            // keep the previous channel's chips.
            badges.removeAllViews();
            badges.addView(Neo.chip(ctx, c.isM17() ? "M17" : c.isDigital() ? "DMR" : "FM",
                    c.isM17() || c.isDigital() ? -5206785 : -15084545));

            // Scan-priority channel — a small chip next to the mode chip.
            if (svc != null && svc.scanPriority() == c.number) {
                TextView prio = Neo.chip(ctx, Txt.s(R.string.channels_list_badge_priority), -5206785);
                LayoutParams plp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                plp.leftMargin = (int)(6*d);
                badges.addView(prio, plp);
            }

            // Channels the connected radio can't tune are dimmed and tagged,
            // but stay tappable.
            boolean tunable = ChannelStore.tunable(c);
            row.setAlpha(tunable ? 1f : 0.5f);
            // The text is computed for every row but used only when the channel is not tunable. On
            // a kv4p profile the band is picked by rxFreq: 146520000 Hz is below 300000000 and
            // reads VHF, 446000000 reads UHF.
            String na = !tunable && svc != null && svc.profile().kv4p()
                    ? Txt.s(R.string.channels_list_badge_other_kv4p, c.rxFreq < 300_000_000L ? "VHF" : "UHF")
                    : Txt.s(R.string.channels_list_badge_not_tunable);
            if (!tunable) {
                TextView tag = Neo.chip(ctx, na, -7494984);
                Neo.tracking(tag, 0.04f);
                tag.setTextSize(10);
                tag.setContentDescription(Txt.s(R.string.channels_list_cd_not_tunable));
                LayoutParams tlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                tlp.leftMargin = (int)(6*d);
                badges.addView(tag, tlp);
            }

            // Last-heard line, only when the channel has been heard.
            Object[] h = heard.get(c.number);
            // Only channels present in the heard map get the line; entry [0] is cast to Long as
            // the time in milliseconds.
            if (h != null) {
                TextView heardTxt = Neo.text(ctx, Txt.s(R.string.channels_list_heard, heardWhen((Long) h[0])), -9468774, 11.5f, Neo.uiMedium(ctx));
                heardTxt.setSingleLine(true);
                heardTxt.setEllipsize(android.text.TextUtils.TruncateAt.END);
                LayoutParams hlp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
                hlp.leftMargin = (int)(6*d);
                badges.addView(heardTxt, hlp);
            }
            android.widget.ImageView star = (android.widget.ImageView) row.findViewWithTag("star");
            // In selection mode the star slot acts as a checkbox; listeners are re-bound on each
            // bind because they capture this row's channel.
            if (selecting) {
                star.setImageDrawable(new Neo.IconDrawable(sel ? "check" : "M5 5h14v14H5z",
                        sel ? -7345665 : -7494984));
                star.setOnClickListener(v -> toggle(c.number));
            } else {
                star.setImageDrawable(new Neo.IconDrawable("star", fav ? -20448 : -12692376, fav));
                star.setContentDescription(Txt.s(R.string.channels_list_cd_favourite));
                // `fav` is captured at bind time, and toggleFavourite() calls reload(), so the row
                // redraws with the new state.
                star.setOnClickListener(v -> toggleFavourite(c, !fav));
            }
            return wrap;
        }
    }

    /**
     * The rule behind the on-air tag, kept static so it can be used without a view.
     */
    static boolean showOnAir(boolean active, boolean parkedOutOfBand) { return active && !parkedOutOfBand; }

    /**
     * A non-empty name wins; otherwise M17 channels read "M17 <number>" and others get a digital
     * or analog unnamed string built from the number.
     */
    private static String label(ChannelStore.Channel c) {
        if (c.name != null && !c.name.isEmpty()) return c.name;
        return c.isM17() ? "M17 " + c.number
                : Txt.s(c.isDigital() ? R.string.channels_list_unnamed_digital : R.string.channels_list_unnamed_analog,
                        c.number);
    }

    /**
     * Same colors and size rule as the row's number tile, built standalone for the action sheet
     * header.
     */
    private static TextView numberTile(Context ctx, final int number, final boolean active) {
        TextView t = Neo.text(ctx, Neo.channelNumber(number), active ? -15084545 : -9459264,
                number >= 1000 ? 13 : 18, Neo.display(ctx)); // smaller text for 4-digit numbers
        t.setGravity(Gravity.CENTER);
        GradientDrawable g = new GradientDrawable();
        g.setCornerRadius(Theme.dp(ctx, 12));
        g.setColor(active ? -16375762 : -16115674);
        t.setBackground(g);
        return t;
    }

    // ================================================================ row menu

    private void showRowMenu(final ChannelStore.Channel c) {
        final Context ctx = getContext();
        Dialog sheet = new Dialog(ctx);
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(VERTICAL);
        float d = Theme.dp(ctx);
        root.setBackground(Neo.sheet(ctx, Neo.alpha(-15084545, 0x88), 18));
        root.setPadding((int) (18 * d), (int) (16 * d), (int) (18 * d), (int) (14 * d));

        // Title row: tile + name + freq
        LinearLayout head = new LinearLayout(ctx);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(numberTile(ctx, c.number, c.number == activeNumber),
                new LayoutParams((int) (46 * d), (int) (46 * d)));
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(VERTICAL);
        col.setPadding((int) (12 * d), 0, 0, 0);
        col.addView(Neo.text(ctx, label(c), -1905161, 20, Neo.ui(ctx)));
        // The transmit frequency is added only when it differs from the receive frequency, giving
        // "rx / tx MHz" for split channels.
        TextView fr = Neo.text(ctx, mhz(c.rxFreq) + (c.txFreq != c.rxFreq ? " / " + mhz(c.txFreq) : "") + " MHz",
                -3153682, 15, Neo.mono(ctx));
        fr.setPadding(0, (int) (4 * d), 0, 0);
        col.addView(fr);
        head.addView(col, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        root.addView(head);

        // Detail row
        LinearLayout det = new LinearLayout(ctx);
        det.setPadding(0, (int) (10 * d), 0, 0);
        det.addView(Neo.chip(ctx, c.isM17() ? "M17" : c.isDigital() ? "DMR" : "FM",
                c.isM17() || c.isDigital() ? -5206785 : -15084545));
        // For analog channels the chip starts with squelch and bandwidth (band 1 reads wide,
        // anything else narrow) and appends detail() when it is not empty.
        String txt = c.isM17() ? "CAN " + c.can() + " · " + c.m17Dest()
                : c.isDigital() ? "CC" + c.cc + slotText(c) + " · →" + c.txContact
                : "SQ " + c.sq + " · "
                        + Txt.s(c.band == 1 ? R.string.channels_list_badge_wide : R.string.channels_list_badge_narrow)
                        + (!detail(c).isEmpty() ? " · " + detail(c) : "");
        LayoutParams tlp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tlp.leftMargin = (int) (6 * d);
        det.addView(Neo.chip(ctx, txt, -6310712), tlp);
        root.addView(det);

        // Action row: use / edit / star / delete
        LinearLayout grid = new LinearLayout(ctx);
        grid.setBaselineAligned(false);
        // Captured once, so the star button's label and its action agree with each other even if
        // favourites change while the sheet is open.
        boolean isFav = favs.contains(c.number);
        String[] labels = {Txt.s(R.string.channels_list_menu_use), Txt.s(R.string.common_edit),
                Txt.s(isFav ? R.string.channels_list_menu_unstar : R.string.channels_list_sel_star),
                Txt.s(R.string.common_delete)};
        int[] cols = {-13899142, -15084545, 0xFFFFB020, -43928};
        for (int i = 0; i < labels.length; i++) {
            final int act = i;
            TextView b = Neo.button(ctx, labels[i], null, cols[i]);
            b.setTextSize(14);
            Neo.fit(b, true);
            LayoutParams blp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            blp.setMargins((int) (3 * d), (int) (16 * d), (int) (3 * d), 0);
            grid.addView(b, blp);
            // Edit and Delete are hidden when the admin denies editChannels.
            if ((i == 1 || i == 3) && svc != null && !svc.adminAllowed("editChannels")) b.setVisibility(GONE);
            b.setOnClickListener(v -> {
                sheet.dismiss();
                if (act == 0 && svc != null) {
                    // A null result means the channel was tuned; any other value is error text
                    // shown to the user.
                    String err = svc.trySelectChannel(c.number); // null → tuned
                    if (err != null) Toast.makeText(ctx, err, Toast.LENGTH_LONG).show();
                    return;
                }
                if (act == 1 && host != null) { host.openEditor(c, false); return; }
                if (act == 2) { toggleFavourite(c, !isFav); return; }
                if (act == 3) { confirmDelete(c); return; }
            });
        }
        root.addView(grid);

        // Scan-priority toggle for this channel.
        boolean isPrio = svc != null && svc.scanPriority() == c.number;
        TextView prioBtn = Neo.button(ctx,
                Txt.s(isPrio ? R.string.channels_list_menu_prio_stop : R.string.channels_list_menu_prio_make),
                "scan", -5206785);
        prioBtn.setTextSize(14);
        LayoutParams plp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        plp.setMargins((int)(3*d), (int)(8*d), (int)(3*d), 0);
        root.addView(prioBtn, plp);

        // Channel history, with the entry count when there is any.
        int hKeys = svc != null ? svc.store().channelHistoryCount(c.number) : 0;
        TextView histBtn = Neo.button(ctx,
                hKeys > 0 ? Txt.s(R.string.channels_list_menu_history_n, hKeys) : Txt.s(R.string.channels_list_menu_history),
                "signal", -15084545);
        histBtn.setTextSize(14);
        root.addView(histBtn, new LayoutParams(plp));
        histBtn.setOnClickListener(v -> {
            sheet.dismiss();
            if (svc != null) ChannelHistoryDialog.show(ctx, svc, c);
        });

        TextView selectBtn = Neo.button(ctx, Txt.s(R.string.channels_list_menu_select), "check", -15084545);
        selectBtn.setTextSize(14);
        root.addView(selectBtn, new LayoutParams(plp));
        // Enters selection mode with this row already ticked, like a long press.
        selectBtn.setOnClickListener(v -> {
            sheet.dismiss();
            setSelecting(true);
            toggle(c.number);
        });

        // Stopping priority sends 0; making it priority sends this number. reload() then redraws
        // the priority badge.
        prioBtn.setOnClickListener(v -> {
            sheet.dismiss();
            if (svc == null) return;
            svc.setScanPriority(isPrio ? 0 : c.number);
            Toast.makeText(ctx, isPrio ? Txt.s(R.string.channels_list_prio_none)
                            : Txt.s(R.string.channels_list_prio_set, label(c), 3),
                    Toast.LENGTH_LONG).show();
            reload();
        });

        sheet.setContentView(root);
        // A transparent window background lets the rounded sheet drawable show without a square
        // frame.
        if (sheet.getWindow() != null)
            sheet.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        sheet.show();
    }
    /** Secondary detail line for a channel: M17 shows CAN + destination,
     *  digital shows the color code (and slot), analog shows receive-only
     *  state or offset plus the receive tone when present. Returns an
     *  empty string when there's nothing to show. */
    static String detail(ChannelStore.Channel c) {
        if (c.isM17()) return "CAN " + c.can() + " \u00b7 " + c.m17Dest();
        if (c.isDigital()) return "CC" + c.cc + slotText(c);
        java.util.List<String> parts = new java.util.ArrayList<>();
        // shift is transmit minus receive in Hz and is shown only from 100 kHz up. For rx
        // 146940000 and tx 146340000, shift is -600000, trim(0.6) gives "0.6", and the part reads
        // with a minus sign, 0.6 as formatted by Txt.decimalText, then " MHz".
        int shift = c.txFreq - c.rxFreq;
        // Receive-only state replaces the offset, with a weather-specific label when the receive
        // frequency is a NOAA weather one.
        if (ChannelStore.receiveOnly(c))
            parts.add(Txt.s(ChannelStore.noaaWeather(c.rxFreq) ? R.string.channels_list_badge_wx_rx_only
                    : R.string.channels_list_badge_rx_only));
        else if (Math.abs(shift) >= 100_000)
            parts.add((shift > 0 ? "+" : "\u2212") + String.format(Locale.US, "%s MHz",
                    com.zalbemex.radio.i18n.Txt.decimalText(trim(Math.abs(shift) / 1e6))));
        // rxType 1 adds the CTCSS frequency to one decimal, and only when ToneTable maps the code
        // to a positive Hz value; types 2 and 3 use ToneTable's label.
        if (c.rxType == 1 && ToneTable.ctcssHz(c.rxSubCode) > 0) parts.add(com.zalbemex.radio.i18n.Txt.decimal(ToneTable.ctcssHz(c.rxSubCode), 1));
        else if (c.rxType == 2 || c.rxType == 3) parts.add(ToneTable.toneLabel(c.rxType, c.rxSubCode));
        StringBuilder out = new StringBuilder();
        // Parts are joined with " · ", so one part appears with no separator and none gives an
        // empty string.
        for (String p : parts) { if (out.length() > 0) out.append(" \u00b7 "); out.append(p); }
        return out.toString();
    }

    /** Time-slot suffix, only on devices that support time slots. */
    static String slotText(ChannelStore.Channel c) {
        // inSlot is zero-based, so 0 shows as TS1 and 1 as TS2.
        return com.zalbemex.DeviceProfile.detect().timeSlots ? " · TS" + (c.inSlot + 1) : "";
    }
    /** Three-decimal MHz with trailing zeros (and a bare point) trimmed. */
    private static String trim(double mhz) {
        // 0.6 formats as "0.600", drops the zeros to "0.6"; 5.0 becomes "5.000", then "5.", then
        // "5".
        return String.format(Locale.US, "%.3f", mhz).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /** Last-heard text: time only for today, a "yesterday" form for
     *  yesterday, month/day and time for anything older. */
    public static String heardWhen(long when) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(when);
        // Always 24-hour time in the US locale.
        String time = new java.text.SimpleDateFormat("HH:mm", Locale.US).format(new Date(when));
        // Today and yesterday are found only within one calendar year, so an entry from Dec 31
        // seen on Jan 1 gets the date form; a negative day difference also falls through to it.
        if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
            int d = now.get(Calendar.DAY_OF_YEAR) - then.get(Calendar.DAY_OF_YEAR);
            if (d == 0) return time;
            if (d == 1) return Txt.s(R.string.channels_list_yesterday, time);
        }
        return com.zalbemex.radio.i18n.Txt.dates("MMM d, HH:mm", "MMMdHHmm").format(new Date(when));
    }

    private ChannelStore.Zone favZone() {
        // Null when unbound; reload() then leaves `favs` empty.
        return svc == null ? null : svc.store().favZone();
    }

    private void toggleFavourite(ChannelStore.Channel c, boolean on) {
        if (svc == null) return;
        // Writes the store directly rather than going through a bulk service call, then reloads to
        // redraw stars and the favourites filter.
        svc.store().setFavourite(c.number, on);
        Toast.makeText(getContext(), on ? Txt.s(R.string.channels_list_starred, label(c)) : Txt.s(R.string.channels_list_unstarred),
                Toast.LENGTH_SHORT).show();
        reload();
    }

    private void confirmDelete(final ChannelStore.Channel c) {
        new AlertDialog.Builder(getContext())
                .setTitle(Txt.s(R.string.channels_list_delete_one_title, c.number))
                .setMessage(c.name)
                .setPositiveButton(Txt.s(R.string.common_delete), (d, w) -> {
                    // Runs only if a service is still bound when the user confirms.
                    if (svc != null) { svc.deleteChannel(c); reload(); }
                })
                .setNegativeButton(Txt.s(R.string.common_cancel), null)
                .show();
    }

    // ---- RadioService.Listener: refresh rows live (active number, channel list) ----
    @Override public void onChannel(ChannelStore.Channel c) { activeNumber = svc != null && svc.vfoActive() ? -1 : c.number; adapter.notifyDataSetChanged(); }
    /** Asks whether to import the stock channels. Not cancelable; at most
     *  one prompt is shown at a time. */
    @Override public void onStockImportOffer() {
        // No prompt while unbound or while one is already showing. The service is captured in `s`
        // so the answer reaches it even if the view is detached before the tap.
        if (svc == null || (importAsk != null && importAsk.isShowing())) return;
        final RadioService s = svc;
        final Context ctx = getContext();
        importAsk = new android.app.AlertDialog.Builder(ctx)
                .setTitle(Txt.s(R.string.channels_list_import_title))
                .setMessage(Txt.s(R.string.channels_list_import_message))
                .setCancelable(false)
                .setPositiveButton(Txt.s(R.string.common_import), (d, w) -> new Thread(() -> {
                    String err = s.answerStockImport(true);
                    if (err != null) post(() -> { Toast.makeText(ctx, err, Toast.LENGTH_LONG).show(); reload(); });
                }).start())
                .setNegativeButton(Txt.s(R.string.channels_list_import_start_empty), (d, w) -> s.answerStockImport(false))
                .show();
    }
    @Override public void onChannels() {
        // Closes an open import prompt once the service reports no import pending.
        if (importAsk != null && importAsk.isShowing()
                && svc != null && !svc.stockImportPending()) importAsk.dismiss();
        // The list changed under an active selection — drop the picks.
        if (selecting) {
            setSelecting(false);
            Toast.makeText(getContext(), Txt.s(R.string.channels_list_changed_elsewhere),
                    Toast.LENGTH_SHORT).show();
        }
        reload();
    }
    /**
     * The remaining listener callbacks have no effect on this list and are left empty.
     */
    @Override public void onModes(boolean softSq, int softSqLevel, boolean squelchOpen, boolean monitor, boolean record, boolean scanning, boolean holding, String zone) {}
    @Override public void onTx(boolean on) {}
    @Override public void onRx(boolean open) {}
    @Override public void onLog(String line) {}
    @Override public void onSms(int peer, int type, String text) {}
    @Override public void onHistory(String line) {}
    @Override public void onLink(String state) {}
    @Override public void onAudioLevel(int l) {}
    @Override public void onRssi(int dbm) {}
    @Override public void onSmsResult(boolean ok) {}
    @Override public void onCaption(boolean on, String live, String sentence) {}
    @Override public void onLocation(String line) {}
    @Override public void onCaller(String line) {}
}
