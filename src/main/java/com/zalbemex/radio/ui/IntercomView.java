/*
 * The radio screen: tab 0 of MainActivity, or the intercom panel beside the tabs on wide windows.
 * The constructor reads the look (classic or new), the size (compact, regular or large, from the
 * layout preference and the window) and whether the controls sit in a side column, and builds the
 * views once; attach() registers the view as a RadioService listener and the callbacks repaint
 * the part they concern. A status line tells the link state; the channel card holds the arrows,
 * the seven-segment channel number, its name and zone; the readout, the S-meter, the caller line,
 * the second radio's row and the captions panel follow. Six toggle tiles (monitor, record, soft
 * squelch, VFO, captions, packet) and the PTT button make the control deck. The menu reaches
 * zones, map, nets, fox hunt, last heard, talkgroups, captions settings, emergency and the look.
 * The statics hold the layout, look and panel preferences MainActivity and the Device tab use.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.ChannelStore;
import com.zalbemex.Kv4pChoice;
import com.zalbemex.Kv4pSecond;
import com.zalbemex.MainActivity;
import com.zalbemex.PacketEngine;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.SignalMeter;
import com.zalbemex.TalkgroupOverride;
import com.zalbemex.VoskCaptions;
import com.zalbemex.CaptionModelSlot;
import com.zalbemex.radio.dsp.ToneTable;
import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayDeque;
import java.util.List;

/** The main radio screen. */
public class IntercomView extends FrameLayout implements RadioService.Listener {

    // ---- preferences and sizing ---------------------------------------------------------------

    private static final String PREFS = "radio";
    /**
     * The layout key holds one of three strings; the look key defaults to false (classic) and the
     * panel key to true, as the readers below show.
     */
    private static final String LAYOUT_KEY = "intercomLayout", LOOK_KEY = "newLook", PANEL_KEY = "animatedPanel";
    /** On "auto", windows lower than this many dp get the compact layout. */
    static final int COMPACT_BELOW_DP = 640;

    /**
     * Every static reader and writer in this class goes through this one private preferences file,
     * so a value written by one caller is what the next constructor reads.
     */
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** "auto", "regular" or "compact"; anything else stored reads as auto. */
    public static String layoutPref(Context c) {
        // Any stored value other than "regular" or "compact" is returned as "auto". For example, a
        // stored "large" reads as "auto", so compactFor and largeFor only ever see the three known
        // strings.
        String v = prefs(c).getString(LAYOUT_KEY, "auto");
        return "regular".equals(v) || "compact".equals(v) ? v : "auto";
    }

    public static void setLayoutPref(Context c, String pref) {
        // The value is not range-checked here; layoutPref does the checking on read. A built
        // intercom does not change, because the constructor reads the preference only once.
        prefs(c).edit().putString(LAYOUT_KEY, pref).apply();
    }

    /** Compact when chosen, or on auto for a known height under COMPACT_BELOW_DP. */
    public static boolean compactFor(int heightDp, String pref) {
        // An explicit choice decides on its own, whatever the window size.
        if ("compact".equals(pref)) return true;
        if ("regular".equals(pref)) return false;
        // On auto, a height of 0 or less counts as unknown and gives the regular layout. For
        // example, 600 dp is compact and 640 dp is not, because the test is strictly below
        // COMPACT_BELOW_DP.
        return heightDp > 0 && heightDp < COMPACT_BELOW_DP;
    }

    /** Large only on auto, on a tablet-sized window that is not compact. */
    public static boolean largeFor(int smallestWidthDp, int widthDp, int heightDp, String pref) {
        // compactFor gets the same pref, which can only be "auto" at that point, so a tablet
        // window shorter than 640 dp is compact and never large. An explicit "regular" or
        // "compact" pref never yields large.
        return "auto".equals(pref) && WindowSize.tabletFor(smallestWidthDp)
                && widthDp >= WindowSize.TABLET_SW_DP && !compactFor(heightDp, pref);
    }

    /** Whether the screen gets the compact intercom, which also sizes the nav. */
    public static boolean compactScreen(Context c) {
        // Reads the current configuration's height each time, so the answer can differ after a
        // rotation or resize.
        return compactFor(c.getResources().getConfiguration().screenHeightDp, layoutPref(c));
    }

    /** Whether the controls go into a side column: landscape layouts outside the two-pane panel. */
    private static boolean sideFor(Configuration cfg) {
        // The car UI mode flag is passed to WindowSize.landscapeLayout. In the two-pane case the
        // controls stay stacked below the info column.
        boolean car = (cfg.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_CAR;
        return WindowSize.landscapeLayout(cfg, car) && !WindowSize.twoPane(cfg);
    }

    /** Names everything the intercom's build depends on; a change needs a new intercom. */
    public static String sizeKey(Context c) {
        // Used to tell when the current intercom no longer matches the window, because the
        // constructor fixes compact, large and side for the life of the view.
        Configuration cfg = c.getResources().getConfiguration();
        String pref = layoutPref(c);
        int h = cfg.screenHeightDp;
        // Compact is tested before large, matching largeFor's own exclusion. A key reads like
        // "regular/stack/" followed by WindowSize.pttSide, so a change in the PTT side also
        // changes the key.
        return (compactFor(h, pref) ? "compact"
                : largeFor(cfg.smallestScreenWidthDp, cfg.screenWidthDp, h, pref) ? "large" : "regular")
                + (sideFor(cfg) ? "/side/" : "/stack/") + WindowSize.pttSide(c);
    }

    /**
     * Defaults to false, which is the classic look.
     */
    public static boolean newLook(Context c) { return prefs(c).getBoolean(LOOK_KEY, false); }

    public static void setNewLook(Context c, boolean on) {
        prefs(c).edit().putBoolean(LOOK_KEY, on).apply();
    }

    /**
     * Defaults to true, so the captions body slides unless the user turned the animation off.
     */
    public static boolean animatedPanel(Context c) { return prefs(c).getBoolean(PANEL_KEY, true); }

    /**
     * Which kv4p waiting reason a link() text is: 0 none, 1 the board is not plugged in, 2 USB
     * permission, 3 refused, 4 the Bluetooth unit is away, 5 Bluetooth permission.
     */
    public static int kv4pLine(String link) {
        // Only link texts that start with "kv4p" count. The order of tests matters: "bt
        // permission" is checked before plain "permission", otherwise a Bluetooth permission text
        // would read as 2. "refused" and "denied" come before "permission", so "kv4p usb
        // permission denied" gives 3, not 2.
        if (link == null || !link.startsWith("kv4p")) return 0;
        if (link.contains("bt permission")) return 5;
        if (link.contains("away")) return 4;
        if (link.contains("refused") || link.contains("denied")) return 3;
        if (link.contains("permission")) return 2;
        if (link.contains("unplugged") || link.contains("not connected")) return 1;
        // A kv4p text with none of these words gives 0, the same as no kv4p reason, so state()
        // falls through to its other link checks.
        return 0;
    }

    // ---- link states --------------------------------------------------------------------------

    private static final int LOADING = 0, STARTING = 1, READY = 2, RECEIVING = 3, TRANSMITTING = 4,
            RECONNECTING = 5, LINK_LOST = 6, NO_RADIO = 7, ROOT_NEEDED = 8, UNSUPPORTED = 9,
            NOT_CHARGING = 10, KV4P_UNPLUGGED = 11, KV4P_PERMISSION = 12, KV4P_REFUSED = 13,
            KV4P_BT_AWAY = 14, KV4P_BT_PERMISSION = 15, KV4P_UNPLUGGED_BT = 16;
    /** Status texts by state: {classic, new look}. */
    private static final int[][] STATUS = {
            {R.string.intercom_main_classic_loading, R.string.intercom_main_neo_loading},
            {R.string.intercom_main_classic_starting, R.string.intercom_main_neo_starting},
            {R.string.intercom_main_classic_ready, R.string.intercom_main_neo_ready},
            {R.string.intercom_main_classic_receiving, R.string.intercom_main_neo_receiving},
            {R.string.intercom_main_classic_transmitting, R.string.intercom_main_neo_transmitting},
            {R.string.intercom_main_classic_reconnecting, R.string.intercom_main_neo_starting},
            {R.string.intercom_main_classic_link_lost, R.string.intercom_main_neo_link_lost},
            {R.string.intercom_main_classic_no_radio, R.string.intercom_main_neo_no_radio},
            {R.string.intercom_main_classic_root_needed, R.string.intercom_main_neo_root_needed},
            {R.string.intercom_main_classic_unsupported, R.string.intercom_main_neo_unsupported},
            {R.string.intercom_main_classic_not_charging, R.string.intercom_main_neo_not_charging},
            {R.string.intercom_main_classic_kv4p_unplugged, R.string.intercom_main_neo_kv4p_unplugged},
            {R.string.intercom_main_classic_kv4p_permission, R.string.intercom_main_neo_kv4p_permission},
            {R.string.intercom_main_classic_kv4p_refused, R.string.intercom_main_neo_kv4p_refused},
            {R.string.intercom_main_classic_kv4p_bt_away, R.string.intercom_main_neo_kv4p_bt_away},
            {R.string.intercom_main_classic_kv4p_bt_permission, R.string.intercom_main_neo_kv4p_bt_permission},
            {R.string.intercom_main_classic_kv4p_unplugged_bt, R.string.intercom_main_neo_kv4p_unplugged_bt}};

    // ---- the view -----------------------------------------------------------------------------

    private final boolean neo, compact, large, side;
    /**
     * Not final because setAnimatedPanel can change it later. neo, compact, large and side stay as
     * built until a new intercom is made.
     */
    private boolean animated;
    /**
     * Null before attach() and after detach(). Most handlers copy it to a local and return early
     * when it is null, so taps made while detached do nothing.
     */
    private RadioService svc;

    /**
     * These views are created once in the constructor. Later calls change only their text, colour,
     * visibility or value; the readout is the exception, since its rows are rebuilt on each
     * showChannel.
     */
    private final TextView status, statusSub, modeChip, zone, chName, meterText, caller;
    private final View statusDot;
    private final SevenSegmentView number;
    private final LinearLayout readout, dualRow, capPanel, capBody;
    private final TextView dualText, capLive, capLines, capHandle;
    private final SMeterView meter;
    private final NeonToggle mon, rec, sq, vfo, txt, pkt;
    private final PttButton ptt;

    /** The digits typed on a keypad, or null. */
    private String typed;
    /**
     * Empty means no caller. onCaller maps null to "", so showCaller only needs an isEmpty test.
     */
    private String callerLine = "";
    /**
     * Last dBm reported by onRssi, seeded from lastRssi() in attach. SignalMeter.NONE, or anything
     * at or below it, is treated as no reading.
     */
    private int rssi = SignalMeter.NONE;
    /** The heard-tone offer last put to the user, so each is asked once. */
    private String toneAsked;
    /** Set when the user turned captions on, so a refusal can be told. */
    private boolean captionsAsked;
    /**
     * True while the handle has the captions body hidden; the head row with the title and handle
     * stays visible either way.
     */
    private boolean capClosed;
    /**
     * Holds at most three recent sentences, oldest first. It is emptied whenever captions are
     * shown as off.
     */
    private final ArrayDeque<String> sentences = new ArrayDeque<>();

    /**
     * Preferences and configuration are read once here. The refresh() at the end runs before any
     * service is attached, so it paints LOADING, an empty channel card, no meter reading and all
     * tiles off.
     */
    public IntercomView(Context c) {
        super(c);
        Configuration cfg = c.getResources().getConfiguration();
        String pref = layoutPref(c);
        neo = newLook(c);
        compact = compactFor(cfg.screenHeightDp, pref);
        large = largeFor(cfg.smallestScreenWidthDp, cfg.screenWidthDp, cfg.screenHeightDp, pref);
        side = sideFor(cfg);
        animated = animatedPanel(c);
        // d is pixels per dp; sizes below are written in dp, multiplied by d and truncated to int.
        float d = Theme.dp(c);
        setBackground(neo ? Neo.page(c) : Theme.gradient(c, Theme.TITLE_BG, Theme.BG, 0, 0, 0));

        // Top bar: status dot, headline and status, the running-mode chip and the menu.
        LinearLayout top = new LinearLayout(c);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // In compact mode only the top padding shrinks, from 10 dp to 6 dp.
        top.setPadding((int) (14 * d), (int) ((compact ? 6 : 10) * d), (int) (8 * d), (int) (4 * d));
        statusDot = new View(c);
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams((int) (10 * d), (int) (10 * d));
        dl.rightMargin = (int) (10 * d);
        top.addView(statusDot, dl);
        LinearLayout heads = new LinearLayout(c);
        heads.setOrientation(LinearLayout.VERTICAL);
        // In the new look a caps headline sits above the status line; the classic look shows the
        // status alone.
        if (neo) heads.addView(Neo.caps(c, Txt.s(R.string.intercom_main_neo_headline)));
        status = neo ? Neo.text(c, "", Neo.TEXT, compact ? 16 : 18, Neo.ui(c))
                : Theme.label(c, "", Theme.CYAN, compact ? 15 : 17, true);
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        heads.addView(status);
        statusSub = neo ? Neo.text(c, "", Neo.MUTED, 12.5f, Neo.uiMedium(c)) : Theme.label(c, "", Theme.GREY, 12, false);
        statusSub.setMaxLines(2);
        heads.addView(statusSub);
        // Width 0 with weight 1 gives the heads column whatever space the dot, chip and 44 dp menu
        // leave, so a long status ellipsizes instead of pushing the menu off the bar.
        top.addView(heads, new LinearLayout.LayoutParams(0, -2, 1));
        // The chip is built in both looks, but showStatus makes it visible only in the new look.
        modeChip = Neo.chip(c, "", Neo.GREEN);
        modeChip.setVisibility(GONE);
        top.addView(modeChip);
        View menu = Neo.iconButton(c, "menu", neo ? Neo.CYAN : Theme.CYAN, Txt.s(R.string.intercom_main_menu));
        LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams((int) (44 * d), (int) (44 * d));
        ml.leftMargin = (int) (8 * d);
        top.addView(menu, ml);
        // A tap on the status area runs statusTapped, and a tap on the mode chip offers to stop
        // the running mode.
        heads.setOnClickListener(v -> statusTapped());
        modeChip.setOnClickListener(v -> askStopMode());
        menu.setOnClickListener(v -> openMenu());

        // Channel card: arrows round the number, name and zone.
        LinearLayout card = new LinearLayout(c);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding((int) (8 * d), (int) ((compact ? 6 : 12) * d), (int) (8 * d), (int) ((compact ? 6 : 12) * d));
        card.setBackground(neo ? Neo.card(c, Neo.LINE, 18) : Theme.rounded(c, 0xFF0B1E2A, Theme.CYAN_DIM, 1.5f, 14));
        ArrowButton prev = new ArrowButton(c, true), next = new ArrowButton(c, false);
        prev.setContentDescription(Txt.s(R.string.intercom_main_prev_channel));
        next.setContentDescription(Txt.s(R.string.intercom_main_next_channel));
        prev.setFocusable(true);
        next.setFocusable(true);
        // Arrow buttons are 46 dp in compact, 72 dp in large and 58 dp otherwise; compact and
        // large cannot both be true.
        int arrow = (int) ((compact ? 46 : large ? 72 : 58) * d);
        LinearLayout mid = new LinearLayout(c);
        mid.setOrientation(LinearLayout.VERTICAL);
        mid.setGravity(Gravity.CENTER_HORIZONTAL);
        zone = neo ? Neo.caps(c, "") : Theme.label(c, "", Theme.CYAN2, 12, false);
        zone.setSingleLine(true);
        zone.setEllipsize(TextUtils.TruncateAt.END);
        mid.addView(zone);
        // showChannel later overwrites the width and height of these same layout params from the
        // digit count. The 4 dp margins set here are kept.
        number = new SevenSegmentView(c);
        if (neo) number.setColor(Neo.CYAN);
        LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(-2, -2);
        nl.topMargin = nl.bottomMargin = (int) (4 * d);
        mid.addView(number, nl);
        chName = neo ? Neo.text(c, "", Neo.TEXT, compact ? 17 : large ? 24 : 20, Neo.ui(c))
                : Theme.label(c, "", Theme.WHITE, compact ? 16 : large ? 22 : 19, true);
        chName.setSingleLine(true);
        chName.setEllipsize(TextUtils.TruncateAt.END);
        chName.setGravity(Gravity.CENTER);
        mid.addView(chName);
        // The two arrows are fixed squares, and the middle column takes all the width left between
        // them.
        card.addView(prev, new LinearLayout.LayoutParams(arrow, arrow));
        card.addView(mid, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(next, new LinearLayout.LayoutParams(arrow, arrow));
        prev.setOnClickListener(v -> step(-1));
        next.setOnClickListener(v -> step(1));

        // Empty until showChannel fills it with one row per readout value.
        readout = new LinearLayout(c);
        readout.setOrientation(LinearLayout.VERTICAL);

        // Signal: the meter and its line.
        LinearLayout sig = new LinearLayout(c);
        sig.setOrientation(LinearLayout.VERTICAL);
        if (neo) sig.addView(Neo.caps(c, Txt.s(R.string.intercom_main_meter_label)));
        meter = new SMeterView(c);
        meter.setCompact(compact);
        sig.addView(meter, new LinearLayout.LayoutParams(-1, -2));
        meterText = neo ? Neo.text(c, "", Neo.MUTED, 13, Neo.mono(c)) : Theme.label(c, "", Theme.GREY, 13, false);
        sig.addView(meterText);

        caller = neo ? Neo.text(c, "", Neo.TEXT_SOFT, compact ? 14 : 16, Neo.uiSemi(c))
                : Theme.label(c, "", Theme.AMBER, compact ? 14 : 15, false);
        caller.setMaxLines(2);
        caller.setEllipsize(TextUtils.TruncateAt.END);
        caller.setPadding(0, (int) (6 * d), 0, (int) (6 * d));
        // Opens the last-heard list only while a service is attached.
        caller.setOnClickListener(v -> { if (svc != null) LastHeardDialog.show(getContext(), svc); });

        // Second radio.
        dualRow = new LinearLayout(c);
        dualRow.setGravity(Gravity.CENTER_VERTICAL);
        dualRow.setPadding((int) (12 * d), (int) (8 * d), (int) (12 * d), (int) (8 * d));
        dualRow.setBackground(neo ? Neo.tint(c, Neo.VIOLET, 12, 1) : Theme.rounded(c, 0xFF17062A, 0xFF9C27B0, 1, 10));
        TextView dualLabel = neo ? Neo.caps(c, Txt.s(R.string.intercom_dual_row))
                : Theme.label(c, Txt.s(R.string.intercom_dual_row), 0xFFE1BEE7, 12, true);
        dualRow.addView(dualLabel);
        dualText = Neo.text(c, "", Neo.TEXT_SOFT, 14, Neo.mono(c));
        dualText.setPadding((int) (10 * d), 0, 0, 0);
        dualText.setSingleLine(true);
        dualText.setEllipsize(TextUtils.TruncateAt.END);
        dualRow.addView(dualText, new LinearLayout.LayoutParams(0, -2, 1));
        // Hidden until showDual finds dual band on; a tap on it only shows an explanation dialog.
        dualRow.setVisibility(GONE);
        dualRow.setOnClickListener(v -> new AlertDialog.Builder(getContext())
                .setTitle(Txt.s(R.string.intercom_dual_key))
                .setMessage(Txt.s(R.string.intercom_dual_key_desc))
                .setPositiveButton(Txt.s(R.string.common_ok), null).show());

        // Captions: the live line and the last sentences; the handle closes and restores it.
        capPanel = new LinearLayout(c);
        capPanel.setOrientation(LinearLayout.VERTICAL);
        capPanel.setPadding((int) (12 * d), (int) (6 * d), (int) (6 * d), (int) (8 * d));
        capPanel.setBackground(neo ? Neo.tint(c, Neo.VIOLET, 12, 1) : Theme.rounded(c, 0xFF17062A, 0xFF9C27B0, 1, 10));
        LinearLayout capHead = new LinearLayout(c);
        capHead.setGravity(Gravity.CENTER_VERTICAL);
        capHead.addView(Neo.caps(c, Txt.s(R.string.intercom_main_transcription)), new LinearLayout.LayoutParams(0, -2, 1));
        capHandle = Neo.text(c, "", Neo.VIOLET_LIGHT, 18, Neo.ui(c));
        capHandle.setPadding((int) (12 * d), (int) (2 * d), (int) (8 * d), (int) (2 * d));
        capHead.addView(capHandle);
        capPanel.addView(capHead);
        capBody = new LinearLayout(c);
        capBody.setOrientation(LinearLayout.VERTICAL);
        capLines = Neo.text(c, "", Neo.TEXT, 15, Neo.uiMedium(c));
        capLive = Neo.text(c, "", Neo.VIOLET_LIGHT, 14, Neo.uiMedium(c));
        capBody.addView(capLines);
        capBody.addView(capLive);
        capPanel.addView(capBody);
        // The panel stays hidden until showCaptions gets on = true.
        capPanel.setVisibility(GONE);
        capHead.setOnClickListener(v -> setCaptionsClosed(!capClosed));
        // Runs before the view is attached to a window, so it takes the non-animated path: it only
        // sets the handle glyph and description and makes the body visible.
        setCaptionsClosed(false);

        // The control deck: six toggle tiles and PTT.
        mon = tile(c, "\uD83C\uDFA7", "mon", "MON", Theme.MON);
        rec = tile(c, "\u23FA", "rec", "REC", Theme.REC);
        sq = tile(c, "\u3030", "softsq", "SQL", Theme.SOFTSQ);
        vfo = tile(c, "\uD83C\uDF9B", "vfo", "VFO", Theme.VFO);
        txt = tile(c, "\uD83D\uDCAC", "txt", "TXT", Theme.TXT);
        pkt = tile(c, "\uD83D\uDCE1", "pkt", "PKT", Theme.PKT);
        mon.setOnClickListener(v -> { if (svc != null) svc.setMonitorByUser(!svc.monitorOn()); });
        rec.setOnClickListener(v -> { if (svc != null) svc.setRecord(!svc.recordOn()); });
        // A long press on REC opens the recordings list instead of toggling recording.
        rec.setOnLongClickListener(v -> { if (svc != null) MediaDialogs.recordings(getContext(), svc); return true; });
        sq.setOnClickListener(v -> { if (svc != null) svc.setSoftSq(!svc.softSqOn()); });
        // A long press on SQL picks the soft squelch level instead of toggling it.
        sq.setOnLongClickListener(v -> { pickSquelchLevel(); return true; });
        vfo.setOnClickListener(v -> { if (svc != null) VfoDialog.show(getContext(), svc); });
        vfo.setOnLongClickListener(v -> {
            // With the VFO off the long press returns false, leaving it unconsumed; with the VFO
            // on it leaves VFO mode and says so in a toast.
            if (svc == null || !svc.vfoActive()) return false;
            svc.exitVfo();
            toast(Txt.s(R.string.intercom_main_vfo_off_toast));
            return true;
        });
        txt.setOnClickListener(v -> toggleCaptions());
        txt.setOnLongClickListener(v -> { captionsMenu(); return true; });
        pkt.setOnClickListener(v -> {
            if (svc == null) return;
            // While any mode is running, a tap asks to stop it. The long press below always opens
            // the packet dialog, whatever is running.
            if (runningMode() != null) askStopMode(); else PktDialog.show(getContext(), svc);
        });
        pkt.setOnLongClickListener(v -> { if (svc != null) PktDialog.show(getContext(), svc); return true; });
        ptt = new PttButton(c);
        ptt.setFocusable(true);
        ptt.setContentDescription("PTT");
        // Both press and release are passed straight to the service as ptt(true) and ptt(false).
        ptt.setListener(down -> { if (svc != null) svc.ptt(down); });

        // Info column: scrolls when the window is short; the deck stays in place.
        LinearLayout info = new LinearLayout(c);
        info.setOrientation(LinearLayout.VERTICAL);
        // The same side padding is reused for the side column and for the grid's margins, so their
        // edges line up.
        int pad = (int) ((compact ? 10 : 14) * d);
        info.setPadding(pad, 0, pad, pad);
        info.addView(card, gap(-1, 0));
        info.addView(readout, gap(-1, compact ? 6 : 10));
        info.addView(sig, gap(-1, compact ? 6 : 10));
        info.addView(caller, gap(-1, 0));
        info.addView(dualRow, gap(-1, 6));
        info.addView(capPanel, gap(-1, 8));
        // fillViewport stretches the info column to at least the scroll height; only this column
        // scrolls, while the tiles and PTT stay fixed.
        ScrollView scroll = new ScrollView(c);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(info);

        LinearLayout grid = new LinearLayout(c);
        grid.setOrientation(LinearLayout.VERTICAL);
        NeonToggle[] tiles = {mon, rec, sq, vfo, txt, pkt};
        // The side column fits three tiles per row, giving two rows; the stacked layout puts all
        // six in one row.
        int perRow = side ? 3 : 6;
        int tileH = (int) ((compact ? 52 : large ? 76 : 62) * d);
        // Six divides evenly by both 3 and 6, so every row is full and k never runs past the
        // array.
        for (int i = 0; i < tiles.length; i += perRow) {
            LinearLayout row = new LinearLayout(c);
            for (int k = i; k < i + perRow; k++) {
                LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(0, tileH, 1);
                tl.setMargins((int) (3 * d), (int) (3 * d), (int) (3 * d), (int) (3 * d));
                row.addView(tiles[k], tl);
            }
            grid.addView(row);
        }

        LinearLayout page = new LinearLayout(c);
        page.setOrientation(LinearLayout.VERTICAL);
        page.addView(top);
        if (side) {
            // Landscape: info beside a column of tiles and PTT, the column on the PTT side.
            LinearLayout body = new LinearLayout(c);
            LinearLayout col = new LinearLayout(c);
            col.setOrientation(LinearLayout.VERTICAL);
            col.setGravity(Gravity.CENTER_HORIZONTAL);
            col.setPadding(pad, 0, pad, pad);
            col.addView(grid, new LinearLayout.LayoutParams(-1, -2));
            col.addView(ptt, new LinearLayout.LayoutParams(-1, 0, 1));
            // The column goes on the left or the right depending on the PTT side; the scroll view
            // is always added between the two possible spots.
            boolean left = WindowSize.sideColumnLeft(WindowSize.pttSide(c));
            if (left) body.addView(col, new LinearLayout.LayoutParams(0, -1, 0.8f));
            body.addView(scroll, new LinearLayout.LayoutParams(0, -1, 1.2f));
            if (!left) body.addView(col, new LinearLayout.LayoutParams(0, -1, 0.8f));
            page.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        } else {
            page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            LinearLayout.LayoutParams gl = new LinearLayout.LayoutParams(-1, -2);
            // The grid's margin is the padding minus 3 dp, because each tile already has 3 dp
            // margins; this lines the tile edges up with the info column.
            gl.setMargins(pad - (int) (3 * d), 0, pad - (int) (3 * d), 0);
            page.addView(grid, gl);
            // The round PTT is 112 dp in compact, 210 dp in large and 168 dp in regular.
            int size = (int) ((compact ? 112 : large ? 210 : 168) * d);
            LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(size, size);
            pl.gravity = Gravity.CENTER_HORIZONTAL;
            pl.topMargin = pl.bottomMargin = (int) ((compact ? 4 : 10) * d);
            page.addView(ptt, pl);
        }
        addView(page, new LayoutParams(-1, -1));
        refresh();
    }

    private LinearLayout.LayoutParams gap(int w, int topDp) {
        // Width as given and height wrap_content; the top margin is passed in dp and converted by
        // Theme.dp.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, -2);
        lp.topMargin = Theme.dp(getContext(), topDp);
        return lp;
    }

    /** A toggle tile: the emoji tile in the classic look, the glyph tile in the new one. */
    private NeonToggle tile(Context c, String emoji, String icon, String label, int[] palette) {
        // The classic look uses the emoji tile and shrinks its text in compact mode; the new look
        // builds a NeoToggle, returned as a NeonToggle, sized compact or else large.
        if (!neo) {
            NeonToggle t = new NeonToggle(c, emoji, label, palette);
            if (compact) t.setTextSize(11.5f);
            return t;
        }
        NeoToggle t = new NeoToggle(c, icon, label, Neo.accentOf(palette));
        if (compact) t.compact();
        else if (large) t.large();
        return t;
    }

    // ---- service ------------------------------------------------------------------------------

    public void attach(RadioService s) {
        // Registers as a listener, seeds rssi and repaints everything, so the screen matches the
        // service without waiting for the first callback.
        svc = s;
        s.addListener(this);
        rssi = s.lastRssi();
        refresh();
    }

    public void detach() {
        // After this, svc is null and the click handlers that check it do nothing.
        if (svc != null) svc.removeListener(this);
        svc = null;
    }

    /** Keeps the panel choice and applies it to the captions panel from now on. */
    public void setAnimatedPanel(boolean dragPanel) {
        // The choice is stored, and later open and close actions follow it. A body that is already
        // open or closed stays as it is.
        prefs(getContext()).edit().putBoolean(PANEL_KEY, dragPanel).apply();
        animated = dragPanel;
    }

    /**
     * Shows the channel number typed on a keypad in the channel display, or with null goes back to
     * the tuned channel. False when the number does not fit the display.
     */
    public boolean showTyped(String digits) {
        // Up to three digits are accepted, because the display shows at most three here. A longer
        // string returns false and leaves the previous typed value on screen. An empty string
        // shows 0, and null goes back to the tuned channel.
        if (digits != null && digits.length() > 3) return false;
        typed = digits;
        showChannel();
        return true;
    }

    /** Repaints everything from the service. */
    private void refresh() {
        // Passing null for both live and sentence sets only the panel's visibility, or clears it
        // when captions are off; it adds no text.
        showStatus();
        showChannel();
        showMeter();
        showCaller();
        showTiles();
        showDual();
        showCaptions(svc != null && svc.captionsOn(), null, null);
    }

    /**
     * The result indexes rows of STATUS, so these constants must stay numbered 0 to 16 in table
     * order.
     */
    private int state() {
        RadioService s = svc;
        if (s == null) return LOADING;
        String link = s.link();
        // When the radio is ready, transmitting comes before receiving, and receiving comes before
        // the charge block. When it is not ready, kv4p reasons are checked first, then the fixed
        // link texts; any other text counts as STARTING.
        if (s.isReady()) {
            if (s.isTransmitting()) return TRANSMITTING;
            if (s.hearing()) return RECEIVING;
            return s.chargeBlocked() ? NOT_CHARGING : READY;
        }
        switch (kv4pLine(link)) {
            // An unplugged kv4p gets the Bluetooth variant of the text when a Bluetooth unit was
            // used before.
            case 1: return Kv4pChoice.lastBluetooth(getContext()) != null ? KV4P_UNPLUGGED_BT : KV4P_UNPLUGGED;
            case 2: return KV4P_PERMISSION;
            case 3: return KV4P_REFUSED;
            case 4: return KV4P_BT_AWAY;
            case 5: return KV4P_BT_PERMISSION;
        }
        if ("reconnecting".equals(link)) return RECONNECTING;
        if (RadioService.linkLost(link)) return LINK_LOST;
        if ("no root".equals(link)) return ROOT_NEEDED;
        if ("unsupported".equals(link)) return UNSUPPORTED;
        if ("off".equals(link) || "stopped".equals(link)) return NO_RADIO;
        return STARTING;
    }

    private void showStatus() {
        int st = state();
        // Column 0 is the classic text and column 1 the new-look text.
        status.setText(Txt.s(STATUS[st][neo ? 1 : 0]));
        // Green means ready, light green receiving, red transmitting, and cyan loading, starting
        // or reconnecting. Every other state is a problem and shows amber.
        int color = st == READY ? Neo.GREEN : st == RECEIVING ? Neo.GREEN_LIGHT : st == TRANSMITTING ? Neo.RED
                : st == LOADING || st == STARTING || st == RECONNECTING ? Neo.CYAN : Neo.AMBER;
        statusDot.setBackground(Theme.rounded(getContext(), color, 0, 0, 5));
        // Ready keeps the look's plain text colour; other states use a lighter shade of the dot
        // colour.
        status.setTextColor(st == READY ? (neo ? Neo.TEXT : Theme.CYAN) : Neo.light(color));
        String sub = "";
        // While starting, the raw link text appears as the sub-line unless it is just "starting".
        // In UNSUPPORTED, svc cannot be null, because state() returns LOADING whenever svc is
        // null.
        if (st == STARTING && svc != null && !"starting".equals(svc.link())) sub = svc.link();
        else if (st == UNSUPPORTED && neo && svc.adminAllowed("kv4p")) sub = Txt.s(R.string.intercom_main_neo_needs_kv4p);
        statusSub.setText(sub);
        statusSub.setVisibility(sub.isEmpty() ? GONE : VISIBLE);
        String[] running = runningMode();
        String mode = running == null ? null : running[1];
        modeChip.setVisibility(neo && mode != null ? VISIBLE : GONE);
        if (mode != null) modeChip.setText(Txt.s(R.string.intercom_main_neo_mode_on, mode));
        // The mode chip shows only in the new look, but the PKT tile lights in both looks whenever
        // any mode runs.
        pkt.setOn(mode != null);
        // PTT reads BUSY with no service, a radio that is not ready, or TX inhibited. Otherwise
        // the order is TX, then RX, then IDLE.
        ptt.setState(svc == null || !svc.isReady() || svc.txInhibited() ? PttButton.State.BUSY
                : svc.isTransmitting() ? PttButton.State.TX : svc.hearing() ? PttButton.State.RX
                : PttButton.State.IDLE);
    }

    /** What a tap on the status does: explain, reconnect, or go to the Device tab. */
    private void statusTapped() {
        // Each branch depends on the order of the state constants.
        if (svc == null) return;
        int st = state();
        if (st == NOT_CHARGING) {
            new AlertDialog.Builder(getContext()).setTitle(status.getText())
                    .setMessage(Txt.s(R.string.intercom_main_not_charging_why))
                    .setPositiveButton(Txt.s(R.string.common_ok), null).show();
        } else if (st == NO_RADIO || st == LINK_LOST || st == RECONNECTING) {
            svc.bringUp();
        } else if (st >= ROOT_NEEDED && getContext() instanceof MainActivity) {
            ((MainActivity) getContext()).openDevice();
        }
    }

    private void showChannel() {
        // Typed digits show in amber and win over the tuned channel. In VFO mode the number shows
        // 0, and the frequency goes on the name line.
        ChannelStore.Channel c = svc == null ? null : svc.current();
        boolean v = svc != null && svc.vfoActive();
        if (typed != null) {
            number.setColor(Neo.AMBER);
            number.setValue(typed.isEmpty() ? 0 : Integer.parseInt(typed));
        } else {
            number.setColor(neo ? Neo.CYAN : 0xff00e5ff);
            number.setValue(c == null || v ? 0 : c.number);
        }
        // The digits keep their proportions: 46 dp cells, 8 dp gaps, 74 dp high, scaled by size.
        int digits = Math.max(2, String.valueOf(number.getValue()).length());
        float k = (compact ? 0.68f : large ? 1.3f : 1f) * Theme.dp(getContext());
        ViewGroup.LayoutParams nl = number.getLayoutParams();
        nl.width = Math.round((digits * 46 + (digits - 1) * 8) * k);
        nl.height = Math.round(74 * k);
        number.setLayoutParams(nl);
        String vfoName = svc == null ? null : svc.modeVfoName();
        // The zone line shows "VFO" with the mode's VFO name when there is one, or the zone
        // subtitle outside VFO mode.
        zone.setText(svc == null ? "" : v ? (vfoName != null ? "VFO \u00B7 " + vfoName : "VFO")
                : Txt.s(R.string.intercom_main_zone_subtitle, svc.zoneName()));
        chName.setText(c == null ? "" : v ? Txt.freqMhz(c.rxFreq, 4) + " MHz" : c.name);
        // The rows are cleared on every call; with no channel the readout stays empty.
        readout.removeAllViews();
        if (c == null) return;
        Context ctx = getContext();
        // The talkgroup override is ignored in VFO mode, so the call row shows the channel's own
        // contact there.
        int tg = v ? 0 : svc.talkgroupOverride();
        // A TX frequency of 0 or less shows an em dash instead.
        String freqRx = Txt.freqMhz(c.rxFreq, 4), freqTx = c.txFreq > 0 ? Txt.freqMhz(c.txFreq, 4) : "\u2014";
        if (!neo) {
            cell(Txt.s(R.string.intercom_main_classic_receive), Txt.s(R.string.intercom_main_classic_receive_value, freqRx), false);
            cell(Txt.s(R.string.intercom_main_classic_send), Txt.s(R.string.intercom_main_classic_send_value, freqTx), false);
            cell(Txt.s(R.string.intercom_main_classic_power), Txt.s(c.power == 1
                    ? R.string.intercom_main_classic_power_high : R.string.intercom_main_classic_power_low), false);
        } else {
            LinearLayout chips = new LinearLayout(ctx);
            // M17 is checked before DMR, so an M17 channel gets the M17 chip even if it also
            // counts as digital.
            chips.addView(Neo.chip(ctx, c.isM17() ? "M17" : c.isDigital() ? "DMR" : "FM", Neo.CYAN));
            // rxFreq is in hertz here: 145,500,000 is below 300 MHz and reads VHF; 446,000,000
            // reads UHF.
            TextView band = Neo.chip(ctx, c.rxFreq < 300_000_000 ? "VHF" : "UHF", Neo.VIOLET);
            TextView pw = Neo.chip(ctx, Txt.s(c.power == 1 ? R.string.intercom_main_chip_high_power
                    : R.string.intercom_main_chip_low_power), c.power == 1 ? Neo.AMBER : Neo.GREEN);
            // Every chip after the mode chip gets a 6 dp left margin.
            for (TextView t : new TextView[]{band, pw}) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                lp.leftMargin = Theme.dp(ctx, 6);
                chips.addView(t, lp);
            }
            readout.addView(chips);
            cell("RX", freqRx, false);
            cell("TX", freqTx, false);
        }
        if (c.isM17()) {
            cell(neo ? "CAN" : Txt.s(R.string.intercom_main_classic_can), String.valueOf(c.can()), false);
            cell(Txt.s(R.string.intercom_main_read_dest), c.m17Dest(), false);
        } else if (c.isDigital()) {
            // The slot is shown 1-based, so inSlot 0 reads "1"; the TS part appears only when the
            // radio profile has time slots.
            boolean ts = svc.profile().timeSlots;
            cell(neo ? (ts ? "CC \u00B7 TS" : "CC") : Txt.s(R.string.intercom_main_classic_color_code),
                    c.cc + (ts ? " \u00B7 " + (c.inSlot + 1) : ""), false);
            // An override wins and turns the value amber; for example, an override of 3100 shows
            // "TG 3100". Otherwise contactType 1 gives "TG", 2 gives "ALL" and anything else gives
            // "ID" before txContact.
            String call = tg > 0 ? "TG " + tg
                    : (c.contactType == 1 ? "TG " : c.contactType == 2 ? "ALL " : "ID ") + c.txContact;
            TextView t = cell(Txt.s(tg > 0 ? R.string.intercom_main_read_call_picked : R.string.intercom_main_read_call),
                    call, tg > 0);
            // Only outside VFO mode does a tap on the call row open the talkgroup picker.
            if (!v) t.setOnClickListener(x -> pickTalkgroup());
        } else {
            cell(neo ? "SQ" : Txt.s(R.string.intercom_main_classic_squelch),
                    neo ? String.valueOf(c.sq) : Txt.s(R.string.intercom_main_classic_squelch_level, c.sq), false);
            // rxType 0 means no receive tone; other types are labelled by ToneTable from type and
            // sub-code.
            cell(Txt.s(R.string.intercom_main_read_tone), c.rxType == 0
                    ? Txt.s(R.string.intercom_main_read_tone_none) : ToneTable.toneLabel(c.rxType, c.rxSubCode), false);
        }
    }

    /** One readout line, label then value; returns the line so a caller can make it tappable. */
    private TextView cell(String label, String value, boolean amber) {
        Context c = getContext();
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, Theme.dp(c, 3), 0, Theme.dp(c, 3));
        TextView l = neo ? Neo.caps(c, label) : Theme.label(c, label, Theme.GREY, 13, false);
        TextView v = neo ? Neo.text(c, value, amber ? Neo.AMBER_LIGHT : Neo.TEXT, compact ? 14 : 16, Neo.mono(c))
                : Theme.label(c, value, amber ? Theme.AMBER : Theme.WHITE, compact ? 14 : 15, true);
        v.setGravity(Gravity.END);
        // The label takes the spare width through its weight, and the value is right-aligned after
        // it; the value view is returned so that a caller can attach a tap to it.
        row.addView(l, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(v);
        readout.addView(row);
        return v;
    }

    private void showMeter() {
        RadioService s = svc;
        boolean hearing = s != null && s.hearing();
        // A reading is drawn only when the radio profile reports RSSI; otherwise the meter gets
        // NONE.
        boolean meters = s != null && s.profile().rssi;
        meter.setDbm(meters ? rssi : SignalMeter.NONE);
        String t;
        if (s == null) t = "";
        else if (!neo) {
            t = !meters || rssi <= SignalMeter.NONE
                    ? Txt.s(hearing ? R.string.intercom_main_classic_signal_receiving
                    : meters ? R.string.intercom_main_classic_signal_none_yet : R.string.intercom_main_classic_signal_none)
                    : Txt.s(R.string.intercom_main_classic_signal_dbm, SignalMeter.sUnits(rssi), rssi);
        } else if (!meters) {
            t = Txt.s(hearing ? R.string.intercom_main_meter_receiving : R.string.intercom_main_meter_none);
        } else if (System.currentTimeMillis() - s.lastTunedAt() < 1500) {
            t = Txt.s(R.string.intercom_main_meter_settling);
        } else if (rssi <= SignalMeter.NONE) {
            t = Txt.s(hearing ? R.string.intercom_main_meter_receiving : R.string.intercom_main_meter_quiet);
        } else {
            // A reading taken while receiving shows S units and dBm. Without a signal the same
            // number is shown as the noise floor.
            t = hearing ? Txt.s(R.string.intercom_main_meter_dbm, SignalMeter.sUnits(rssi), rssi)
                    : Txt.s(R.string.intercom_main_meter_floor, rssi);
        }
        meterText.setText(t);
    }

    private void showCaller() {
        ChannelStore.Channel c = svc == null ? null : svc.current();
        boolean dmr = c != null && c.isDigital();
        // A heard caller wins. Otherwise a hint is shown, chosen by look and by whether the
        // channel is digital.
        if (!callerLine.isEmpty()) {
            caller.setText(neo ? callerLine : Txt.s(R.string.intercom_main_classic_caller, callerLine));
        } else {
            caller.setText(Txt.s(neo ? (dmr ? R.string.intercom_main_neo_history_dmr : R.string.intercom_main_neo_history_analog)
                    : (dmr ? R.string.intercom_main_classic_history_dmr : R.string.intercom_main_classic_history_analog)));
        }
    }

    private void showTiles() {
        RadioService s = svc;
        // The PKT tile is left alone here; showStatus sets it from the running mode.
        mon.setOn(s != null && s.monitorOn());
        rec.setOn(s != null && s.recordOn());
        sq.setOn(s != null && s.softSqOn());
        vfo.setOn(s != null && s.vfoActive());
        txt.setOn(s != null && s.captionsOn());
    }

    private void showDual() {
        Kv4pSecond sec = svc == null ? null : svc.second();
        boolean on = svc != null && svc.dualBandOn();
        dualRow.setVisibility(on ? VISIBLE : GONE);
        if (!on) return;
        // The second radio must be up and have a channel; until then the row reads "switching".
        ChannelStore.Channel c = sec == null || !sec.up() ? null : sec.channel();
        if (c == null) {
            dualText.setText(Txt.s(R.string.intercom_dual_switching));
            return;
        }
        String t = Txt.s(R.string.intercom_dual_rx, Txt.freqMhz(c.rxFreq, 4)) + "  " + c.name;
        // A keyed second radio puts the TX tag in front of the line. Signal strength is added only
        // while it is receiving and not keyed.
        if (sec.keyed()) t = Txt.s(R.string.intercom_dual_tx) + "  " + t;
        else if (sec.receiving()) t += "  " + Txt.s(R.string.intercom_dual_signal, sec.rssiDbm());
        dualText.setText(t);
    }

    // ---- captions -----------------------------------------------------------------------------

    private void showCaptions(boolean on, String live, String sentence) {
        capPanel.setVisibility(on ? VISIBLE : GONE);
        // Also drives the TXT tile, so a change reported by the service shows on both the panel
        // and the tile.
        txt.setOn(on);
        if (!on) {
            sentences.clear();
            capLines.setText("");
            capLive.setText("");
            return;
        }
        // Blank sentences and an exact repeat of the newest one are skipped. The sequence A, A, B
        // keeps A and B, while A, B, A keeps all three.
        if (sentence != null && !sentence.isEmpty() && !sentence.equals(sentences.peekLast())) {
            sentences.add(sentence);
            while (sentences.size() > 3) sentences.removeFirst();
            capLines.setText(TextUtils.join("\n", sentences));
        }
        // A null live text leaves the current live line as it is; an empty string clears it.
        if (live != null) capLive.setText(live);
    }

    /** Closes or restores the captions panel; with the animated panel the text slides. */
    private void setCaptionsClosed(boolean closed) {
        capClosed = closed;
        capHandle.setText(closed ? "\u25B4" : "\u25BE");
        capHandle.setContentDescription(Txt.s(closed ? R.string.intercom_main_panel_restore
                : R.string.intercom_main_panel_close));
        // Without the animation, or before the view is attached and measured, the body is simply
        // shown or hidden.
        if (!animated || !isAttachedToWindow()) {
            capBody.setVisibility(closed ? GONE : VISIBLE);
            return;
        }
        // The slide distance is the body's height, but at least 24 dp, so a body with no measured
        // height still moves.
        float h = Math.max(capBody.getHeight(), Theme.dp(getContext(), 24));
        if (closed) {
            // The body is set to GONE only when the fade ends, so its space collapses after the
            // slide rather than before it.
            capBody.animate().alpha(0f).translationY(-h).setDuration(180)
                    .withEndAction(() -> capBody.setVisibility(GONE)).start();
        } else {
            // Opening makes the body visible first, then starts it transparent and shifted up
            // before sliding it down into place.
            capBody.setVisibility(VISIBLE);
            capBody.setAlpha(0f);
            capBody.setTranslationY(-h);
            capBody.animate().alpha(1f).translationY(0).setDuration(180).start();
        }
    }

    private void toggleCaptions() {
        RadioService s = svc;
        if (s == null) return;
        boolean on = !s.captionsOn();
        // Turning captions on when they are not available asks for a key instead, and the service
        // is not told.
        if (on && !s.captionsAvailable()) {
            toast(Txt.s(R.string.intercom_main_captions_need_key));
            askKey();
            return;
        }
        // Set only when turning on, so a following onCaption(false) can explain why; turning off
        // clears it.
        captionsAsked = on;
        s.setCaptions(on);
    }

    /** Captions settings: engine, Google key, keyword alerts, speech model. */
    private void captionsMenu() {
        RadioService s = svc;
        if (s == null) return;
        boolean google = "google".equals(s.captionEngine());
        // Vosk is ticked whenever the engine is anything other than "google". The item order must
        // match the index checks in the click handler.
        String[] items = {
                (google ? "" : "\u2713 ") + Txt.s(R.string.intercom_main_captions_engine_vosk),
                (google ? "\u2713 " : "") + Txt.s(R.string.intercom_main_captions_engine_google),
                Txt.s(R.string.intercom_main_captions_menu_key),
                Txt.s(R.string.intercom_main_captions_menu_keywords),
                Txt.s(R.string.intercom_main_captions_menu_model)};
        new AlertDialog.Builder(getContext()).setTitle(Txt.s(R.string.intercom_main_captions_menu_title))
                .setItems(items, (d, w) -> {
                    if (w == 0) {
                        s.setCaptionEngine("vosk");
                        toast(Txt.s(R.string.intercom_main_captions_now_vosk));
                    } else if (w == 1) {
                        // Google is chosen only with a non-blank key; otherwise the key dialog
                        // opens instead.
                        if (s.googleKey().trim().isEmpty()) {
                            toast(Txt.s(R.string.intercom_main_captions_need_key));
                            askKey();
                        } else {
                            s.setCaptionEngine("google");
                            toast(Txt.s(R.string.intercom_main_captions_now_google));
                        }
                    } else if (w == 2) askKey();
                    else if (w == 3) askKeywords();
                    else pickModel();
                }).show();
    }

    private void askKey() {
        // Uses the service captured when the dialog opens. The text arrives trimmed from
        // textDialog, and an empty entry changes nothing.
        RadioService s = svc;
        textDialog(Txt.s(R.string.intercom_main_key_title), Txt.s(R.string.intercom_main_key_message),
                Txt.s(R.string.intercom_main_key_hint), "", k -> {
                    if (k.isEmpty()) return;
                    s.setGoogleKey(k);
                    // Saving a key also switches the engine to Google.
                    s.setCaptionEngine("google");
                    toast(Txt.s(R.string.intercom_main_captions_now_google));
                });
    }

    private void askKeywords() {
        RadioService s = svc;
        // Pre-filled with the current keywords; the trimmed text is saved as is, even when it is
        // empty.
        textDialog(Txt.s(R.string.intercom_main_keywords_title), Txt.s(R.string.intercom_main_keywords_message),
                Txt.s(R.string.intercom_main_keywords_hint), s.keywords(), s::setKeywords);
    }

    private void textDialog(String title, String message, String hint, String value,
                            java.util.function.Consumer<String> done) {
        EditText e = new EditText(getContext());
        e.setHint(hint);
        e.setText(value);
        // done runs only on Save, with the trimmed text; Cancel calls nothing.
        new AlertDialog.Builder(getContext()).setTitle(title).setMessage(message).setView(e)
                .setPositiveButton(Txt.s(R.string.common_save), (d, w) -> done.accept(e.getText().toString().trim()))
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

    /** The on-phone speech models; one that needs more memory than the phone has is explained. */
    private void pickModel() {
        RadioService s = svc;
        String[] labels = VoskCaptions.modelLabels();
        // A one-element array so that the dialog lambdas can change it. It starts at the current
        // model's index, or 0 if none matches. labels and MODELS must be in the same order.
        int[] at = {0};
        for (int i = 0; i < VoskCaptions.MODELS.length; i++)
            if (VoskCaptions.MODELS[i].equals(s.captionModel())) at[0] = i;
        new AlertDialog.Builder(getContext()).setTitle(Txt.s(R.string.intercom_main_model_title))
                .setSingleChoiceItems(labels, at[0], (d, w) -> at[0] = w)
                .setPositiveButton(Txt.s(R.string.intercom_main_model_use), (d, w) -> {
                    String m = VoskCaptions.MODELS[at[0]];
                    long ram = VoskCaptions.totalMem(getContext()), need = VoskCaptions.needBytes(m);
                    // A model that does not fit is not applied. The message gives the model's
                    // need, the smallest phone that can hold it and this phone's memory.
                    if (!VoskCaptions.fitsPhone(m, ram)) {
                        new AlertDialog.Builder(getContext()).setTitle(labels[at[0]])
                                .setMessage(Txt.s(R.string.intercom_main_model_too_big,
                                        VoskCaptions.sizeText(need),
                                        VoskCaptions.sizeText(CaptionModelSlot.minPhoneBytes(need)),
                                        VoskCaptions.sizeText(ram))
                                        + "\n\n" + Txt.s(R.string.intercom_main_model_too_big_note))
                                .setPositiveButton(Txt.s(R.string.common_ok), null).show();
                        return;
                    }
                    s.setCaptionModel(m);
                    toast(Txt.s(R.string.intercom_main_model_switching, labels[at[0]]));
                })
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

    // ---- actions ------------------------------------------------------------------------------

    /** The arrows: a channel step, or a frequency step while the VFO is on. */
    private void step(int dir) {
        RadioService s = svc;
        if (s == null) return;
        // A channel step runs on a new thread, off the UI thread. A VFO step goes through
        // VfoDialog on the calling thread.
        if (s.vfoActive()) VfoDialog.step(getContext(), s, dir);
        else new Thread(() -> s.stepChannel(dir)).start();
    }

    private void pickSquelchLevel() {
        RadioService s = svc;
        if (s == null) return;
        String[] levels = new String[9];
        // The levels read 1 to 9.
        for (int i = 0; i < 9; i++) levels[i] = Txt.s(R.string.intercom_main_classic_squelch_level, i + 1);
        new AlertDialog.Builder(getContext()).setTitle(Txt.s(R.string.intercom_main_classic_squelch))
                .setSingleChoiceItems(levels, Math.max(0, Math.min(8, s.softSqLevel() - 1)), (d, w) -> {
                    s.setSoftSqLevel(w + 1);
                    d.dismiss();
                }).show();
    }

    /** Talk to another talkgroup on this channel for now, or back to its own. */
    private void pickTalkgroup() {
        RadioService s = svc;
        if (s == null) return;
        List<TalkgroupOverride.Option> opts = s.talkgroupOptions();
        // With fewer than two options there is nothing to switch between, so only a toast is
        // shown.
        if (opts.size() < 2) { toast(Txt.s(R.string.intercom_main_tg_none)); return; }
        int now = s.talkgroupOverride(), sel = 0;
        String[] names = new String[opts.size()];
        for (int i = 0; i < names.length; i++) {
            TalkgroupOverride.Option o = opts.get(i);
            names[i] = o.label;
            // With an override active, the unprogrammed option with that number is preselected;
            // otherwise row 0 is checked.
            if (now > 0 && !o.programmed && o.number == now) sel = i;
        }
        new AlertDialog.Builder(getContext()).setTitle(Txt.s(R.string.intercom_main_tg_title))
                .setSingleChoiceItems(names, sel, (d, w) -> {
                    d.dismiss();
                    TalkgroupOverride.Option o = opts.get(w);
                    // A programmed option sends 0, which goes back to the channel's own contact. A
                    // non-null return is an error text and is shown as a toast.
                    String err = s.pickTalkgroup(o.programmed ? 0 : o.number);
                    if (err != null) toast(err);
                }).show();
    }

    /** After a reception: offer the tone that was heard on a channel without one, once. */
    private void offerHeardTone() {
        RadioService s = svc;
        if (s == null) return;
        String label = s.pendingToneLabel();
        // The same label is not offered twice in a row. A different label replaces toneAsked and
        // can be offered.
        if (label == null || label.equals(toneAsked)) return;
        toneAsked = label;
        new AlertDialog.Builder(getContext()).setTitle(Txt.s(R.string.intercom_main_tone_heard_title))
                .setMessage(Txt.s(R.string.intercom_main_tone_heard_message, label))
                .setPositiveButton(Txt.s(R.string.intercom_main_tone_heard_use), (d, w) -> {
                    // "Use" applies the pending tone and shows any message the service returns;
                    // "Not now" tells the service to drop it.
                    String msg = s.applyPendingTone();
                    if (msg != null && !msg.isEmpty()) toast(msg);
                })
                .setNegativeButton(Txt.s(R.string.common_not_now), (d, w) -> s.dismissPendingTone()).show();
    }

    /** The first running mode as {key, label}, or null. */
    private String[] runningMode() {
        // Null without a service or outside MainActivity; only the first of the running modes is
        // used.
        if (svc == null || !(getContext() instanceof MainActivity)) return null;
        List<String[]> modes = ((MainActivity) getContext()).runningModes();
        return modes.isEmpty() ? null : modes.get(0);
    }

    /** A mode holds the radio: stop it, or open its screen. */
    private void askStopMode() {
        String[] m = runningMode();
        // runningMode returns non-null only when the context is a MainActivity, so the cast in the
        // neutral button holds.
        if (m == null) return;
        new AlertDialog.Builder(getContext()).setTitle(Txt.s(R.string.intercom_main_mode_stop_title, m[1]))
                .setMessage(Txt.s(R.string.intercom_main_mode_stop_text, m[1]))
                .setPositiveButton(Txt.s(R.string.intercom_main_mode_stop), (d, w) -> stopMode(m[0]))
                .setNeutralButton(Txt.s(R.string.device_main_bar_open),
                        (d, w) -> ((MainActivity) getContext()).openMode(m[0]))
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

    /** Stops a mode by its MainActivity.runningModes key. */
    private void stopMode(String key) {
        RadioService s = svc;
        if (s == null) return;
        String msg = null;
        switch (key) {
            case "scope": s.scopeStop(); break;
            case "sstv":
                // When satMode() is 2, satellite tracking is ended instead of switching off the
                // SSTV monitor.
                if (s.satMode() == 2) s.endSatTracking(); else msg = s.sstvMonitor(false, false);
                break;
            case "aprs": {
                PacketEngine pe = s.packet();
                // When satMode() is 1, satellite tracking is ended; otherwise the APRS monitor is
                // stopped if it runs. An active KISS link is stopped in both cases.
                if (s.satMode() == 1) s.endSatTracking();
                else if (pe.monitoring()) msg = s.aprsMonitor(false);
                if (pe.kiss().isActive()) pe.kissStop();
                break;
            }
            case "parrot": msg = s.setParrot(false); break;
            case "ft8": s.setFt8(false); break;
            case "m17": msg = s.setM17(false); break;
            // An unknown key stops nothing, but the status and tiles are still repainted.
            case "range": msg = s.setRange(false, null, null); break;
        }
        if (msg != null && !msg.isEmpty()) toast(msg);
        // Repaints the chip, the PKT tile, PTT and the tiles right away.
        showStatus();
        showTiles();
    }

    /** The intercom menu. */
    public void openMenu() {
        RadioService s = svc;
        if (s == null) return;
        Context c = getContext();
        LinearLayout body = Neo.sheetBody(c, Txt.s(R.string.intercom_main_menu), "menu");
        // A one-element holder, because the rows' listeners are made before Neo.showSheet returns
        // the dialog they must dismiss.
        Dialog[] dlg = new Dialog[1];
        menuRow(body, dlg, "zone", Neo.CYAN, Txt.s(R.string.intercom_main_menu_zone),
                () -> ZonesDialog.show(c, s, this::refresh));
        menuRow(body, dlg, "map", Neo.CYAN, Txt.s(R.string.intercom_main_menu_map), () -> MapDialog.show(c, s));
        menuRow(body, dlg, "contacts", Neo.CYAN, Txt.s(R.string.intercom_main_menu_nets), () -> NetsDialog.show(c, s));
        menuRow(body, dlg, "locate", Neo.AMBER, Txt.s(R.string.intercom_main_menu_fox), () -> FoxHuntDialog.show(c, s));
        menuRow(body, dlg, "history", Neo.CYAN, Txt.s(R.string.intercom_main_last_heard), () -> LastHeardDialog.show(c, s));
        ChannelStore.Channel ch = s.current();
        // The talkgroup row is offered only on a digital channel outside VFO mode, the same case
        // in which the readout's call row is tappable.
        if (ch != null && ch.isDigital() && !s.vfoActive())
            menuRow(body, dlg, "channels", Neo.CYAN, Txt.s(R.string.intercom_main_tg_title), this::pickTalkgroup);
        menuRow(body, dlg, "txt", Neo.VIOLET, Txt.s(R.string.intercom_main_captions_menu_title), this::captionsMenu);
        menuRow(body, dlg, "intercom", Neo.CYAN, Txt.s(neo ? R.string.intercom_main_menu_classic
                : R.string.intercom_main_look_try_new), this::askLook);
        menuRow(body, dlg, "alert", Neo.RED, Txt.s(R.string.intercom_main_menu_emergency),
                () -> EmergencyDialog.show(c, s));
        dlg[0] = Neo.showSheet(c, body);
    }

    private void menuRow(LinearLayout body, Dialog[] dlg, String icon, int accent, String label, Runnable go) {
        LinearLayout row = Neo.switchRow(getContext(), icon, accent, label, null, null);
        row.setClickable(true);
        row.setFocusable(true);
        row.setOnClickListener(v -> {
            // dlg[0] is filled only after every row is built, so the null check covers a tap that
            // comes before that.
            if (dlg[0] != null) dlg[0].dismiss();
            go.run();
        });
        body.addView(row);
    }

    /** Switch between the classic and the new look; the activity builds a new intercom. */
    private void askLook() {
        new AlertDialog.Builder(getContext())
                .setTitle(Txt.s(neo ? R.string.intercom_main_look_back_classic : R.string.intercom_main_look_try_new))
                .setMessage(Txt.s(R.string.intercom_main_look_message))
                .setPositiveButton(Txt.s(neo ? R.string.intercom_main_look_classic : R.string.intercom_main_look_new),
                        (d, w) -> {
                            // Only the stored choice flips; this view keeps its own look. Inside
                            // MainActivity a new intercom is built at once, elsewhere the change
                            // shows on the next build.
                            setNewLook(getContext(), !neo);
                            if (getContext() instanceof MainActivity) ((MainActivity) getContext()).rebuildIntercom();
                        })
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

    private void toast(String s) {
        Toast.makeText(getContext(), s, Toast.LENGTH_SHORT).show();
    }

    // ---- RadioService.Listener ----------------------------------------------------------------

    @Override public void onChannel(ChannelStore.Channel c) {
        // A channel change can alter the readout, the caller hint, the tiles and the meter, so all
        // four are repainted.
        showChannel();
        showCaller();
        showTiles();
        showMeter();
    }

    @Override public void onNoChannel() { showChannel(); }

    @Override public void onRx(boolean on) {
        showStatus();
        showMeter();
        showCaller();
        // The heard-tone offer comes only when reception ends.
        if (!on) offerHeardTone();
    }

    @Override public void onTx(boolean on) { showStatus(); }

    @Override public void onRssi(int dbm) {
        // The status and the second radio's row are repainted along with the meter.
        rssi = dbm;
        showMeter();
        showStatus();
        showDual();
    }

    @Override public void onAudioLevel(int level) {}

    @Override public void onCaption(boolean on, String live, String sentence) {
        // A refusal is reported only when the user just asked for captions; captionsAsked is
        // cleared on every caption callback.
        if (!on && captionsAsked && svc != null) toast(Txt.s(R.string.intercom_main_captions_unavailable, svc.captionStatus()));
        captionsAsked = false;
        showCaptions(on, live, sentence);
    }

    @Override public void onCaller(String line) {
        // Null is stored as "", which showCaller treats as no caller.
        callerLine = line == null ? "" : line;
        showCaller();
    }

    @Override public void onHistory(String line) {}

    @Override public void onLocation(String summary) {}

    @Override public void onModes(boolean softSq, int softSqLevel, boolean squelchOpen, boolean monitor,
                                  boolean record, boolean scanning, boolean holding, String zone) {
        // The parameters are not used; tiles and channel are read back from the service.
        showTiles();
        showChannel();
    }

    @Override public void onSms(int peer, int type, String text) {}

    @Override public void onSmsResult(boolean ok) {}

    @Override public void onLink(String state) {
        // A link change can alter the status, the channel card and the tiles, so all three are
        // repainted.
        showStatus();
        showChannel();
        showTiles();
    }

    @Override public void onLog(String line) {}

    @Override public void onSecondRadio() { showDual(); }
}
