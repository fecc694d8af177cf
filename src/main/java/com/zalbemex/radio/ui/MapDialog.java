/*
 * Shows a full-screen map of heard APRS stations, nearby repeaters and located channels, with a
 * coverage layer painted from logged signal data and an optional predicted coverage overlay for
 * one focused transmitter. open() builds the views, then marker data is gathered on worker threads
 * and handed back to the UI thread through publish(), which keeps the all list, the counts array
 * and the pill labels in step. A 3 s poll of the station store and a debounced callback from the
 * coverage logger keep the APRS markers and the coverage squares current while the dialog is open.
 * Coverage state lives in focusKey, layer and the cached prediction; setLayer, refreshLive and
 * updatePrediction each read them, and run counters and re-checks drop results that are no longer
 * current. The dismiss listener undoes every registration open() made.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.ChannelStore;
import com.zalbemex.PacketEngine;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.StationPosition;
import com.zalbemex.radio.coverage.CoverageExport;
import com.zalbemex.radio.coverage.CoverageLogger;
import com.zalbemex.radio.coverage.CoverageMath;
import com.zalbemex.radio.coverage.CoverageStore;
import com.zalbemex.radio.coverage.Prediction;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.pkt.PacketStore;
import com.zalbemex.radio.region.Region;
import com.zalbemex.radio.repeaters.GeoUtil;
import com.zalbemex.radio.repeaters.RepeaterModels;
import com.zalbemex.radio.repeaters.RepeaterService;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Map dialog: heard APRS stations, nearby repeaters and located channels
 * as markers, plus a coverage layer built from measured signal (see
 * {@link CoverageLogger}) with an optional prediction and range-test paths.
 *
 * <p>Markers are gathered off the UI thread when the dialog opens; repeaters
 * are only looked up when a position is known. Tapping a marker shows a card
 * with details and actions. Layer toggles for APRS, repeaters and channels
 * live in the pill row next to the Coverage and Help pills; the Inactive pill
 * controls stale repeaters and is off by default.</p>
 */
public final class MapDialog {

    private final Context ctx;
    private final RadioService svc;
    /**
     * Screen density factor; every pixel size in this class is written in dp and multiplied by
     * this value.
     */
    private final float dp;

    /**
     * Created in open(); its dismiss listener is the one place that stops location updates, the
     * coverage callback, both handler loops and the map.
     */
    private Dialog dlg;
    private MapView map;
    private LinearLayout card;
    private TextView cardTitle, cardSub, cardBody;
    private LinearLayout cardActions;
    /**
     * Indexes 0 Coverage, 1 APRS, 2 Repeaters, 3 Channels, 4 Help, matching the label order in
     * open(); the Inactive pill is added to the row but never stored here, so pills[3] is still
     * the Channels pill.
     */
    private final TextView[] pills = new TextView[5];
    private TextView status;
    /**
     * Latest phone position: seeded from the service's cached location in open() and replaced by
     * startFollowing's listener. Null means no position, which blanks card distances, skips the
     * initial repeater query and makes the recenter button show a toast.
     */
    private Location me;
    private LocationListener follow;
    /** The thing being predicted/charted, or {@code null} = "all repeaters". */
    private String focusKey;
    private String focusName;
    /**
     * Coordinates and receive frequency of the focus; they feed Prediction.run and the placeholder
     * row the coverage sheet adds when the store has nothing for the focus yet.
     */
    private double focusLat, focusLon, focusHz;
    /** Active layer: 0 off, 1 measured heard (Rx), 2 measured keyups (Tx). */
    private int layer = 0;
    private LinearLayout legend;
    /**
     * Cached prediction for the current focus. focus() and the antenna, power and range pickers
     * set it to null so the next updatePrediction recomputes, while a layer switch reuses it and
     * only chooses the rx or tx grid.
     */
    private Prediction.Result pred;
    private long predAt;               // when pred was computed
    /** Cancels a superseded prediction — only the newest run may paint. */
    private volatile int predRun;
    private String predStatus = "";
    /**
     * Number of measured squares last painted, kept so prediction progress and results can redraw
     * the legend without reading the store again.
     */
    private int measuredSquares;
    /**
     * counts[1] holds -1 while the repeater query has not finished; repeatersHere reuses counts[0]
     * and counts[2] when it republishes, so the station and channel figures carry over.
     */
    private final int[] counts = new int[4];    // 0 APRS, 1 repeaters, 2 channels
    /**
     * Every marker last handed to the map, of all kinds; fitVisible filters it by layer visibility
     * and the station and repeater refresh paths rebuild it by kind.
     */
    private final List<MapView.Marker> all = new ArrayList<>();
    /** Main-thread handler. */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** Last observed station-store change counter. */
    private volatile long stationsSeen = -1L;
    /** Polls the station store so the map stays live while the dialog is open. */
    private final Runnable stationWatch = new Runnable() {
        @Override public void run() {
            // When there is no packet engine the tick does nothing but still reschedules itself,
            // so the poll keeps running for as long as the dialog is open.
            PacketEngine eng = svc.packet();
            if (eng != null) {
                long ch = eng.store().changes();
                // Any difference from the last counter, not only an increase, triggers a reload;
                // an unchanged store costs one changes() call per tick.
                if (ch != stationsSeen) {
                    stationsSeen = ch;
                    reloadStations();
                }
            }
            // Reposting from inside run keeps exactly one pending tick; the dismiss listener
            // removes it, without which the poll would outlive the dialog.
            ui.postDelayed(this, STATION_WATCH_MS);
        }
    };
    /** How often the open dialog re-checks the station store. */
    static final long STATION_WATCH_MS = 3000;

    /** Repaints the measured layer (and, if older than two minutes, the
     *  prediction) after new coverage data arrives. */
    private final Runnable liveRefresh = this::refreshLive;
    /**
     * Id of the range session painted on the map, -1 for none; showRange sets it before loading so
     * a slower, older load can tell it has been superseded.
     */
    private long rangeSid = -1;
    /**
     * True colors the range path by uplink, false by downlink; it lives on the dialog, so the
     * choice survives reopening the coverage sheet.
     */
    private boolean rangeUp = true;
    /**
     * Created on first use in showRange and reused for later sessions; hideRange detaches it from
     * the map but keeps the object.
     */
    private RangeOverlay rangeLayer;

    /**
     * Builds the views that other methods rewrite; legend and dlg stay null until open() runs, so
     * nothing that touches them may be called before open().
     */
    private MapDialog(Context c, RadioService s) {
        ctx = c; svc = s;
        dp = Theme.dp(c);
        map = new MapView(c);
        card = new LinearLayout(c);
        cardTitle = Neo.label(c, "", -1905161, 18, true);
        cardSub = Neo.label(c, "", -15084545, 14, true);
        cardBody = Neo.label(c, "", -3153682, 14, false);
        cardActions = new LinearLayout(c);
        status = Neo.label(c, Txt.s(R.string.packet_map_loading), -7494984, 12.5f, false);
    }

    // ── Coverage-layer state ─────────────────────────────────────────────────

    private SharedPreferences cprefs() {
        // Holds the predict switch, the introShown flag, the range cap and the per-focus settings,
        // whose keys are a prefix followed by the focus key.
        return ctx.getSharedPreferences("coverage", Context.MODE_PRIVATE);
    }

    /** Whether the prediction overlay is shown for a focused repeater/channel. On by default. */
    private boolean predictOn() {
        return cprefs().getBoolean("predict", true);
    }

    /** Antenna height for the focused repeater, m. 0 = auto. */
    private int antennaM() {
        // Keyed per focus, so each repeater or channel keeps its own height; with no focus it
        // returns 0 without reading preferences.
        return focusKey == null ? 0 : cprefs().getInt("ant_" + focusKey, 0);
    }

    /** Prediction range cap, mi. 0 = auto. */
    private int rangeMi() {
        // One cap shared by every focus, unlike antenna height and power.
        return cprefs().getInt("predRangeMi", 0);
    }

    /** Transmit power in watts for the focused repeater. 0 = unknown. */
    private int powerW() {
        return focusKey == null ? 0 : cprefs().getInt("pwr_" + focusKey, 0);
    }

    /** Select a coverage focus (repeater or channel) and clear the now-stale
     *  prediction. */
    private void focus(String key, String name, double lat, double lon, double hz) {
        // Dropping pred makes the next updatePrediction recompute for the new transmitter; nothing
        // is repainted here, so callers follow with setLayer.
        focusKey = key; focusName = name;
        focusLat = lat; focusLon = lon; focusHz = hz;
        pred = null;
    }

    /** Open the Map dialog. No-op without a service. */
    public static void show(Context c, RadioService s) {
        // Each call builds a fresh instance, so nothing carries over between openings except what
        // the preferences hold.
        if (s != null) new MapDialog(c, s).open();
    }

    /**
     * Builds the view tree, shows the dialog, and only then attaches the button handlers, seeds
     * the position, starts following the location, subscribes to coverage data, starts the marker
     * load and schedules the station poll.
     */
    private void open() {
        // ── Root: full-screen neon page ──────────────────────────────────────
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(-16381166);

        // Header strip: icon + title + close.
        LinearLayout head = new LinearLayout(ctx);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding((int) (16 * dp), (int) (12 * dp), (int) (10 * dp), (int) (8 * dp));
        ImageView hIcon = Neo.iconTile(ctx, "map", -15084545, 40);
        head.addView(hIcon, new LinearLayout.LayoutParams((int) (40 * dp), (int) (40 * dp)));
        LinearLayout titles = new LinearLayout(ctx);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPadding((int) (12 * dp), 0, 0, 0);
        titles.addView(Neo.label(ctx, Txt.s(R.string.packet_map_title), -1905161, 20, true));
        titles.addView(status);
        head.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageView xBtn = Neo.iconButton(ctx, "close", -15084545, Txt.s(R.string.packet_map_cd_close));
        head.addView(xBtn);
        root.addView(head);

        // Filter row: color filter pills.
        LinearLayout pillRow = new LinearLayout(ctx);
        pillRow.setPadding((int) (12 * dp), 0, (int) (12 * dp), (int) (8 * dp));
        // labels and colors are parallel arrays indexed like pills[]; Coverage and Help act as
        // buttons, the middle three as layer filters.
        String[] labels = {Txt.s(R.string.packet_map_pill_coverage), "APRS", Txt.s(R.string.packet_map_pill_repeaters), Txt.s(R.string.packet_map_pill_channels), Txt.s(R.string.packet_map_pill_help)};
        int[] colors = {-5206785, -13899142, -15084545, -20448, -7494984};
        // Pills 1..3 are layer filters with a persisted preference: APRS
        // (map layer 0), repeaters (layers 1, 2 and inactive 5) and channels
        // (layer 3). A null pref name means the pill is a button
        // (Coverage/Help).
        SharedPreferences mprefs = ctx.getSharedPreferences("map", Context.MODE_PRIVATE);
        String[] pillPrefKeys = {null, "showAprs", "showRepeaters", "showChannels", null};
        // Apply persisted layer visibility to the map before the first publish().
        for (int i = 1; i <= 3; i++) {
            if (!mprefs.getBoolean(pillPrefKeys[i], true)) {
                if (i == 2) { map.setVisible(1, false); map.setVisible(2, false); map.setVisible(5, false); }
                else map.setVisible(i == 1 ? 0 : 3, false);
            }
        }
        for (int i = 0; i < 5; i++) {
            final int idx = i;
            TextView pill = Neo.label(ctx, labels[i], colors[i], 14, true);
            pill.setGravity(Gravity.CENTER);
            pill.setPadding((int) (14 * dp), (int) (8 * dp), (int) (14 * dp), (int) (8 * dp));
            // Coverage and Help always start unselected here; the Coverage pill's highlight is set
            // later by setLayer.
            boolean filterOn = i >= 1 && i <= 3 ? mprefs.getBoolean(pillPrefKeys[i], true) : false;
            Neo.pillStyle(pill, filterOn, colors[i]);
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pp.rightMargin = (int) (8 * dp);
            pillRow.addView(pill, pp);
            pills[i] = pill;
            pill.setOnClickListener(v -> {
                if (idx == 4) { help(); return; }
                if (idx == 0) { coverageSheet(); return; }
                boolean now;
                if (idx == 2) {
                    // Master switch for both repeater layers; inactive
                    // repeaters (layer 5) additionally need the Inactive
                    // sub-pill's preference.
                    now = !map.isVisible(1);
                    map.setVisible(1, now);
                    map.setVisible(2, now);
                    map.setVisible(5,
                            now && mprefs.getBoolean("showInactive", false));
                } else {
                    now = !map.isVisible(idx == 1 ? 0 : 3);
                    map.setVisible(idx == 1 ? 0 : 3, now);
                }
                Neo.pillStyle(pill, now, colors[idx]);
                // Saving after every tap lets the next open() restore the same filters through the
                // loop above.
                mprefs.edit().putBoolean(pillPrefKeys[idx], now).apply();
            });
        }
        // Inactive-repeater sub-toggle: persisted, default off, and only
        // effective while the repeater layer (index 1) is on.
        boolean showInactive = mprefs.getBoolean("showInactive", false);
        // Runs after the pill loop, so map.isVisible(1) already reflects a saved showRepeaters of
        // false.
        map.setVisible(5, showInactive && map.isVisible(1));
        TextView inactivePill = Neo.label(ctx, Txt.s(R.string.packet_map_pill_inactive), -7494984, 14, true);
        inactivePill.setGravity(Gravity.CENTER);
        inactivePill.setPadding((int) (14 * dp), (int) (8 * dp), (int) (14 * dp), (int) (8 * dp));
        Neo.pillStyle(inactivePill, showInactive, -7494984);
        LinearLayout.LayoutParams ipp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ipp.rightMargin = (int) (8 * dp);
        // View index 3 puts it between the Repeaters and Channels pills; pills[] is unaffected
        // because its entries were stored before this insert.
        pillRow.addView(inactivePill, 3, ipp);  // right after the repeaters
        inactivePill.setOnClickListener(v -> {
            // Reads the stored value rather than a captured one, so it stays in step with
            // repeatersHere and the Repeaters pill, which read the same preference.
            boolean now = !mprefs.getBoolean("showInactive", false);
            mprefs.edit().putBoolean("showInactive", now).apply();
            Neo.pillStyle(inactivePill, now, -7494984);
            // Gated by the repeater layer (index 1) too, so turning this on
            // while repeaters are hidden doesn't show stale ones alone.
            map.setVisible(5, now && map.isVisible(1));
        });
        HorizontalScrollView pillScroll = new HorizontalScrollView(ctx);
        pillScroll.setHorizontalScrollBarEnabled(false);
        pillScroll.addView(pillRow);
        root.addView(pillScroll);

        // Map + floating buttons + legend + info card.
        FrameLayout mapWrap = new FrameLayout(ctx);
        // -1 is MATCH_PARENT: the map fills the frame and every later child floats over it.
        mapWrap.addView(map, new FrameLayout.LayoutParams(-1, -1));
        // Zoom + recenter + fit + here floating buttons.
        LinearLayout floatBar = new LinearLayout(ctx);
        floatBar.setOrientation(LinearLayout.VERTICAL);
        ImageView zin = floating("plus", Txt.s(R.string.packet_map_cd_zoom_in));
        ImageView zout = floating("minus", Txt.s(R.string.packet_map_cd_zoom_out));
        ImageView recenter = floating("locate", Txt.s(R.string.packet_map_cd_me));
        ImageView fit = floating("expand", Txt.s(R.string.packet_map_cd_fit));
        ImageView hereBtn = floating("repeaters", Txt.s(R.string.packet_map_cd_here));
        // All five buttons share the same size and bottom spacing; the array order is their
        // top-to-bottom order on screen.
        for (ImageView b : new ImageView[]{zin, zout, recenter, fit, hereBtn}) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (46 * dp), (int) (46 * dp));
            lp.bottomMargin = (int) (8 * dp);
            floatBar.addView(b, lp);
        }
        FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        fp.setMargins(0, (int) (12 * dp), (int) (12 * dp), 0);
        mapWrap.addView(floatBar, fp);

        // Coverage legend: color-ramp key plus scope/count line, top-left so
        // the floating buttons stay clear. Hidden until a coverage layer is active.
        legend = new LinearLayout(ctx);
        legend.setOrientation(LinearLayout.VERTICAL);
        legend.setVisibility(View.GONE);
        legend.setBackground(Neo.sheet(ctx, Neo.alpha(-5206785, 0x55), 14));
        legend.setPadding((int) (12 * dp), (int) (8 * dp), (int) (12 * dp), (int) (10 * dp));
        // Tapping the legend opens the same control sheet as the Coverage pill.
        legend.setOnClickListener(lv -> coverageSheet());
        FrameLayout.LayoutParams lgp = new FrameLayout.LayoutParams(
                (int) (230 * dp), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        lgp.setMargins((int) (12 * dp), (int) (12 * dp), 0, 0);
        mapWrap.addView(legend, lgp);

        // Floating info card, hidden until a marker is tapped. On tablets
        // it is a fixed-width panel rather than a full-width strip.
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Neo.sheet(ctx, Neo.alpha(-15084545, 0x66), 18));
        card.setPadding((int) (16 * dp), (int) (14 * dp), (int) (16 * dp), (int) (12 * dp));
        card.addView(cardTitle);
        card.addView(cardSub);
        cardBody.setPadding(0, (int) (6 * dp), 0, (int) (4 * dp));
        card.addView(cardBody);
        cardActions.setBaselineAligned(false);
        card.addView(cardActions);
        card.setVisibility(View.GONE);
        card.setOnClickListener(cv -> { }); // don't let taps fall through to the map
        // On tablets the card width in dp is the screen width minus 24, capped at 520; e.g. 800 dp
        // gives 520 dp and 400 dp gives 376 dp. Phones use -1, so the card spans the frame.
        int cardW = WindowSize.tablet(ctx)
                ? (int) (Math.min(520, ctx.getResources().getConfiguration().screenWidthDp - 24) * dp)
                : -1;
        FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(cardW, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START);
        cp.setMargins((int) (12 * dp), 0, (int) (12 * dp), (int) (30 * dp));
        mapWrap.addView(card, cp);

        // Height 0 with weight 1 gives the map area all the height left below the header and pill
        // row.
        root.addView(mapWrap, new LinearLayout.LayoutParams(-1, 0, 1));

        // ── Dialog: fullscreen, no decor ─────────────────────────────────────
        dlg = new Dialog(ctx, android.R.style.Theme_Black_NoTitleBar);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(root);
        Window w = dlg.getWindow();
        if (w != null) {
            w.setBackgroundDrawable(new ColorDrawable(-16381166));
            w.setStatusBarColor(-16381166);
            w.setNavigationBarColor(-16446960);
        }
        // Undoes each registration made below; without it location updates, the coverage callback
        // and the 3 s poll would keep running against a closed dialog.
        dlg.setOnDismissListener(d -> {
            stopFollowing();
            svc.coverage().setOnData(null);
            ui.removeCallbacks(liveRefresh);
            ui.removeCallbacks(stationWatch);
            map.shutdown();
        });
        dlg.show();

        // Handlers are attached after show(); all of them run on the UI thread, which owns every
        // field read here.
        xBtn.setOnClickListener(v -> dlg.dismiss());
        zin.setOnClickListener(v -> map.zoomBy(1));
        zout.setOnClickListener(v -> map.zoomBy(-1));
        recenter.setOnClickListener(v -> {
            // Keeps the current zoom when it is already 11 or closer, otherwise zooms in to 11.
            if (me != null) map.center(me.getLatitude(), me.getLongitude(), Math.max(map.zoom(), 11));
            else Toast.makeText(ctx, Txt.s(R.string.packet_map_err_no_fix), Toast.LENGTH_SHORT).show();
        });
        fit.setOnClickListener(v -> fitVisible());
        hereBtn.setOnClickListener(v -> repeatersHere());
        // Marker taps fill the card through showCard and taps on coverage squares go to
        // showCellCard.
        map.setOnSelect(this::showCard);
        map.setOnCell(this::showCellCard);

        // Centre on the cached fix if we have one; otherwise load() fits to the markers.
        me = svc.lastKnownLocation();
        if (me != null) {
            map.center(me.getLatitude(), me.getLongitude(), 10);
            // The accuracy is passed as 0 when the location reports none.
            map.setMe(me.getLatitude(), me.getLongitude(), me.hasAccuracy() ? me.getAccuracy() : 0f);
        }
        // Later locations arrive through this listener, which updates me and the map's own marker.
        startFollowing();

        // Coverage layer: repaint when the live logger records.
        svc.coverage().setOnData(() -> {
            // Debounce: one repaint 1.5 s behind the newest notification.
            ui.removeCallbacks(liveRefresh);
            // Example: notifications at 0 s, 1.0 s and 2.0 s each cancel the pending refresh, so
            // refreshLive runs once, at 3.5 s.
            ui.postDelayed(liveRefresh, 1500);
        });
        // Called after me is seeded, so the worker can decide whether to query repeaters and
        // whether to fit the view.
        load();
        // Keep the APRS layer live: poll the store's change counter and
        // reload only when it moves.
        ui.postDelayed(stationWatch, STATION_WATCH_MS);

        // First open: explain (and offer to enable) the coverage layer.
        SharedPreferences cp2 = ctx.getSharedPreferences("coverage", Context.MODE_PRIVATE);
        // The flag is written before the delayed sheet appears, so later openings take the else
        // branch instead.
        if (!cp2.getBoolean("introShown", false)) {
            cp2.edit().putBoolean("introShown", true).apply();
            ui.postDelayed(this::coverageIntro, 600);
        } else if (svc.coverage().store().rxCount() + svc.coverage().store().txCount() > 0) {
            // With no stored Rx or Tx observations the coverage layer stays off until the user
            // picks one.
            setLayer(1); // earlier observations are on disk — show them
        }
    }

    // ── Phone self-position ──────────────────────────────────────────────────

    private void startFollowing() {
        // Any failure, such as missing location permission, is swallowed and leaves me at the
        // cached location.
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            // Both the gps and network providers report to the same listener;
            // see the recency comparison below for which fix becomes "me".
            follow = loc -> {
                // A non-gps fix doesn't replace a gps fix less than ten
                // seconds older than it.
                if (me != null && !LocationManager.GPS_PROVIDER.equals(loc.getProvider())
                        && LocationManager.GPS_PROVIDER.equals(me.getProvider())
                        && loc.getElapsedRealtimeNanos() - me.getElapsedRealtimeNanos()
                                < 10_000_000_000L) return;
                // With a set station position, only gps fixes move "me".
                if (!LocationManager.GPS_PROVIDER.equals(loc.getProvider())
                        && StationPosition.get(ctx) != null) return;
                // Example: with a gps reading at 100 s elapsed, a network reading at 105 s is
                // dropped as only 5 s newer, while one at 112 s gets here unless a station
                // position is set.
                me = loc;
                map.setMe(loc.getLatitude(), loc.getLongitude(), loc.hasAccuracy() ? loc.getAccuracy() : 0f);
            };
            try {
                // gps every 1 s and network every 3 s, both with no minimum distance, delivered on
                // the main looper so the listener can update views directly.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, follow, Looper.getMainLooper());
            } catch (IllegalArgumentException ignored) {
                // No gps provider on this device — follow without it.
            }
            // If this throws, the outer catch skips it, but a gps registration made above stays
            // active and is still removed by stopFollowing.
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 0, follow, Looper.getMainLooper());
        } catch (Throwable ignored) { /* no location access — cached fix only */ }
    }

    private void stopFollowing() {
        try {
            if (follow != null)
                ((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(follow);
        } catch (Throwable ignored) { }
        // Clearing follow makes a repeated stop call a no-op.
        follow = null;
    }

    /**
     * Wraps an icon button in a rounded translucent background with 11 dp padding so it reads
     * against the map tiles.
     */
    private ImageView floating(String icon, String desc) {
        ImageView b = Neo.iconButton(ctx, icon, -15084545, desc);
        b.setBackground(Neo.sheet(ctx, Neo.alpha(-15084545, 0x55), 23));
        int p = (int) (11 * dp);
        b.setPadding(p, p, p, p);
        return b;
    }

    /**
     * Only markers whose layer is visible count, so with APRS hidden the view frames repeaters and
     * channels only; with none it shows a toast and leaves the view unchanged.
     */
    private void fitVisible() {
        List<MapView.Marker> vis = new ArrayList<>();
        for (MapView.Marker m : all) if (map.isVisible(m.kind)) vis.add(m);
        if (vis.isEmpty()) {
            Toast.makeText(ctx, Txt.s(R.string.packet_map_err_nothing), Toast.LENGTH_SHORT).show();
            return;
        }
        map.fit(vis);
    }

    // ── Data ─────────────────────────────────────────────────────────────────

    /** Gather markers off-thread, publish on the UI thread. */
    private void load() {
        // Taking the counter before the worker starts gives the poll a baseline, so its first tick
        // does not reload stations this load already reads.
        if (svc.packet() != null)
            stationsSeen = svc.packet().store().changes(); // watcher baseline
        new Thread(() -> {
            List<MapView.Marker> base = new ArrayList<>();
            int nSta = 0, nCh = 0, nRep = 0;
            try {
                if (svc.packet() != null) {
                    // At most 500 stations are requested; a position of exactly 0,0 counts as no
                    // position and is skipped, the same rule used for channels.
                    for (PacketStore.Station st : svc.packet().store().stations(500)) {
                        if (st.lat == 0 && st.lon == 0) continue;
                        base.add(new MapView.Marker(st.lat, st.lon, 0, st.call, st));
                        nSta++;
                    }
                }
            } catch (Throwable ignored) { }
            try {
                for (ChannelStore.Channel c : svc.store().all()) {
                    if (c.lat == 0 && c.lon == 0) continue;
                    base.add(new MapView.Marker(c.lat, c.lon, 3, c.name, c));
                    nCh++;
                }
            } catch (Throwable ignored) { }
            final int fn1 = nSta, fn2 = nCh;
            final List<MapView.Marker> first = new ArrayList<>(base);
            // First publish with repeater count -1, so stations and channels appear before the
            // slower repeater lookup finishes.
            ui.post(() -> {
                publish(first, fn1, fn2, -1); // repeaters not yet queried
                // Runs after publish so all already holds the new markers when fitVisible filters
                // it.
                if (me == null) fitVisible(); // nothing to centre on
            });

            // Repeaters are only looked up around a known position.
            if (me == null) return;
            try {
                // Radius preference in miles, default 30, converted by GeoUtil.radiusKm for the
                // nearby query.
                int rMi = ctx.getSharedPreferences("repeaters", Context.MODE_PRIVATE).getInt("radiusMi", 30);
                for (RepeaterModels.Repeater r : new RepeaterService(ctx, svc.store())
                        .nearby(me.getLatitude(), me.getLongitude(), GeoUtil.radiusKm(rMi), false, new StringBuilder())) {
                    // Repeaters without coordinates cannot be placed and are left out of both the
                    // markers and the count.
                    if (!r.hasCoords) continue;
                    base.add(repeaterMarker(r)); nRep++;
                }
            } catch (Throwable ignored) { }
            final int finalRep = nRep;
            ui.post(() -> {
                // A "repeaters here" search already replaced the repeater layer.
                if (repeatersMoved) return;
                // base now holds stations, channels and repeaters, so this publish replaces the
                // whole marker set at once.
                publish(base, fn1, fn2, finalRep);
            });
        }, "map-load").start();
    }

    /** Marker for a repeater on the map (live vs. inactive layer) — shared by
     *  the load and "repeaters here" paths. */
    static MapView.Marker repeaterMarker(RepeaterModels.Repeater r) {
        String call = r.callsign != null ? r.callsign : "?";
        String label = call + " " + Txt.freqMhz(r.rxHz, 3);
        // Staleness is judged when the marker is built, so a repeater moves between layers only on
        // the next load or search.
        if (RepeaterModels.stale(r, System.currentTimeMillis()))
            return new MapView.Marker(r.lat, r.lon, 5,
                    label + "  " + Txt.s(R.string.channels_rep_inactive_since,
                            RepeaterModels.monthYear(r.lastSeenAt)), r);
        // DMR repeaters go to layer 2 and all others to layer 1, which is why the Repeaters pill
        // switches both.
        return new MapView.Marker(r.lat, r.lon, r.dmr ? 2 : 1, label, r);
    }

    /** Repaint ONLY the station (APRS) layer with a fresh store snapshot — the
     *  polling-watcher path. Repeater and channel markers are carried over
     *  from {@link #all} untouched. */
    private void reloadStations() {
        // Reads the store on a worker thread and merges on the UI thread, the only thread that
        // touches all.
        new Thread(() -> {
            List<MapView.Marker> sta = new ArrayList<>();
            try {
                if (svc.packet() != null) {
                    for (PacketStore.Station st : svc.packet().store().stations(500)) {
                        if (st.lat == 0 && st.lon == 0) continue;
                        sta.add(new MapView.Marker(st.lat, st.lon, 0, st.call, st));
                    }
                }
            } catch (Throwable t) {
                // Skip this cycle; the watcher's next tick tries again.
                return;
            }
            ui.post(() -> {
                // Merged from all as it is when this runs, so repeaters placed by a search since
                // the read are kept; only kind 0 markers are replaced.
                List<MapView.Marker> merged = withStations(all, sta);
                all.clear(); all.addAll(merged);
                map.setMarkers(new ArrayList<>(merged));
                // counts[1], counts[2] and the status line are left unchanged by a station
                // refresh.
                counts[0] = sta.size();
                pills[1].setText("APRS " + sta.size());
            });
        }, "map-stations").start();
    }

    /** Fresh stations (kind 0) followed by every existing marker that isn't a station. */
    static List<MapView.Marker> withStations(List<MapView.Marker> existing,
                                              List<MapView.Marker> freshStations) {
        // Example: existing [S1, R1, C1] with fresh [S2, S3] gives [S2, S3, R1, C1]; an empty
        // fresh list removes every station and keeps the rest.
        List<MapView.Marker> out = new ArrayList<>(freshStations);
        for (MapView.Marker m : existing)
            if (m.kind != 0) out.add(m);
        return out;
    }

    /** Adopt a marker set, keep counters/labels in sync, refresh the status line. */
    private void publish(List<MapView.Marker> base, int nSta, int nCh, int nRep) {
        // all and the map each get their own list, so later edits to all do not change the list
        // the map holds.
        all.clear(); all.addAll(base);
        map.setMarkers(new ArrayList<>(base));
        counts[0] = nSta; counts[1] = nRep; counts[2] = nCh;
        pills[1].setText("APRS " + nSta);
        // A negative count means the query has not finished and shows the waiting label instead of
        // a number.
        pills[2].setText(nRep < 0 ? Txt.s(R.string.packet_map_pill_repeaters_wait)
                : Txt.s(R.string.packet_map_pill_repeaters_n, nRep));
        pills[3].setText(Txt.s(R.string.packet_map_pill_channels_n, nCh));

        String s;
        // No position wins over everything else; with one, a pending query shows finding and a
        // finished one the around-you text.
        if (me == null) s = Txt.s(R.string.packet_map_st_no_fix);
        else if (nRep < 0) s = Txt.s(R.string.packet_map_st_finding);
        else s = Txt.s(R.string.packet_map_st_around);
        status.setText(s);
    }

    /** On-demand repeaters: query around the map's centre and replace just
     *  the repeater layers; the status line reports the result. */
    private void repeatersHere() {
        // Set before the worker starts, so an initial load still running will not overwrite these
        // results when it finishes.
        repeatersMoved = true;
        // The centre is read on the UI thread before the worker starts; moving the map during the
        // query does not change where it searches.
        double lat = map.centerLat(), lon = map.centerLon();
        int rMi = ctx.getSharedPreferences("repeaters", Context.MODE_PRIVATE).getInt("radiusMi", 30);
        final CharSequence before = status.getText();
        status.setText(Txt.s(R.string.packet_map_st_finding_here));
        new Thread(() -> {
            List<MapView.Marker> reps = new ArrayList<>();
            try {
                RepeaterService svc2 = new RepeaterService(ctx, svc.store());
                for (RepeaterModels.Repeater r : svc2.nearby(lat, lon, GeoUtil.radiusKm(rMi), false, new StringBuilder())) {
                    if (!r.hasCoords) continue;
                    reps.add(repeaterMarker(r));
                }
            } catch (Throwable t) {
                ui.post(() -> status.setText(before));
                return;
            }
            ui.post(() -> {
                List<MapView.Marker> merged = new ArrayList<>();
                // Keeps stations and channels and drops kinds 1, 2 and 5, so the previous area's
                // repeaters disappear even when the new query finds none.
                for (MapView.Marker m : all) if (m.kind != 1 && m.kind != 2 && m.kind != 5) merged.add(m);
                merged.addAll(reps);
                // Station and channel counts carry over from the last publish; only the repeater
                // figure is new.
                publish(merged, counts[0], counts[2], reps.size());
                // Searching reveals the repeater layer if it was filtered off.
                if (!map.isVisible(1)) {
                    map.setVisible(1, true); map.setVisible(2, true);
                    Neo.pillStyle(pills[2], true, -15084545);
                    // Honor the inactive sub-toggle rather than force it on.
                    boolean inactiveOn = ctx.getSharedPreferences("map", Context.MODE_PRIVATE)
                            .getBoolean("showInactive", false);
                    // Layer 5 follows the stored Inactive choice alone here, since layer 1 has
                    // just been turned on.
                    map.setVisible(5, inactiveOn);
                    ctx.getSharedPreferences("map", Context.MODE_PRIVATE)
                            .edit().putBoolean("showRepeaters", true).apply();
                }
                // An empty result names the search radius; otherwise the plural string gets the
                // count twice, once to pick the form and once to show it.
                status.setText(reps.isEmpty()
                        ? Txt.s(R.string.packet_map_st_none_here, GeoUtil.radiusText(rMi))
                        : Txt.p(R.plurals.packet_map_st_n_here, reps.size(), reps.size(),
                                GeoUtil.radiusText(rMi)));
            });
        }, "map-repeaters-here").start();
    }

    /** Set once repeaters were searched elsewhere; the initial load then no longer repaints. */
    private volatile boolean repeatersMoved;

    // ── Display helpers ──────────────────────────────────────────────────────

    private String dist(double lat, double lon) {
        if (me == null) return "";
        double m = GeoUtil.haversineMeters(me.getLatitude(), me.getLongitude(), lat, lon);
        // Kilometres or miles by region; below 10 one decimal is kept, else a whole number, e.g.
        // 5000 m in a km region gives 5.0 km and 25000 m gives 25 km.
        double sh = Region.km() ? m / 1000.0 : m * 0.000621371;
        String u = Region.km() ? " km" : " mi";
        double bb = GeoUtil.bearingDegrees(me.getLatitude(), me.getLongitude(), lat, lon);
        String[] comps = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // The bearing is rounded to the nearest 45° sector and the modulo folds the top back to
        // north: 350° gives round(7.78) = 8, 8 % 8 = 0, N; 100° gives round(2.22) = 2, E.
        String comp = comps[(int) Math.round(bb / 45.0) % 8];
        // No grouping separators — bare numbers only.
        return (sh < 10 ? Txt.decimal(sh, 1)
                        : String.format(Locale.US, "%.0f", sh)) + u + " " + comp;
    }

    /**
     * Seconds below 90 s, minutes below 90 min, hours below 48 h, else days, all by integer
     * division: 100 s gives 1 min, 10 800 s gives 3 h, 200 000 s gives 2 days. A future time
     * clamps to 0 s.
     */
    private static String ago(long ms) {
        long s = Math.max(0, (System.currentTimeMillis() - ms) / 1000);
        if (s < 90) return Txt.s(R.string.packet_map_ago_s, s);
        if (s < 90 * 60) return Txt.s(R.string.packet_map_ago_min, s / 60);
        if (s < 48 * 3600) return Txt.s(R.string.packet_map_ago_h, s / 3600);
        return Txt.s(R.string.packet_map_ago_days, s / 86400);
    }

    /**
     * Each call clears the previous actions and rewrites title, subtitle and body, so the card
     * shows only the latest tap; the data object's type picks the content and the buttons.
     */
    private void showCard(MapView.Marker m) {
        if (m == null) { card.setVisibility(View.GONE); return; }
        cardActions.removeAllViews();
        // Locale.US keeps a dot as decimal separator whatever the device locale, and the position
        // is given both as the geo point and as the query.
        String geo = String.format(Locale.US, "geo:%.6f,%.6f?q=%.6f,%.6f", m.lat, m.lon, m.lat, m.lon);
        if (m.data instanceof PacketStore.Station) {
            PacketStore.Station s = (PacketStore.Station) m.data;
            cardTitle.setText(s.call);
            cardTitle.setTextColor(-13899142);
            cardSub.setText(Txt.s(R.string.packet_map_station_sub, dist(s.lat, s.lon)));
            cardSub.setTextColor(-13899142);
            // Path and heard count refine the line when present; a moving
            // station adds its speed and heading.
            boolean digi = s.via != null && !s.via.isEmpty();
            // Four wordings chosen by whether the station was heard more than once and whether a
            // digipeater path is known.
            StringBuilder body = new StringBuilder(s.count > 1
                    ? (digi ? Txt.s(R.string.packet_map_heard_times_via, ago(s.lastTs), s.count, s.via)
                            : Txt.s(R.string.packet_map_heard_times, ago(s.lastTs), s.count))
                    : (digi ? Txt.s(R.string.packet_map_heard_via, ago(s.lastTs), s.via)
                            : Txt.s(R.string.packet_map_heard, ago(s.lastTs))));
            // Negative speed or course means unknown, so the movement line needs a known speed and
            // names a heading only when that is known too.
            if (s.speedKmh >= 0) {
                String spd = GeoUtil.speed(s.speedKmh);
                body.append('\n').append(s.courseDeg >= 0
                        ? Txt.s(R.string.packet_map_moving_toward, spd, s.courseDeg)
                        : Txt.s(R.string.packet_map_moving, spd));
            }
            // An altitude of exactly 0 is treated as absent and not shown.
            if (s.alt != 0) body.append('\n').append(Txt.s(R.string.packet_map_altitude, GeoUtil.alt(s.alt)));
            if (s.comment != null && !s.comment.trim().isEmpty())
                body.append("\n").append(s.comment.trim());
            cardBody.setText(body);
        } else if (m.data instanceof RepeaterModels.Repeater) {
            RepeaterModels.Repeater r = (RepeaterModels.Repeater) m.data;
            int col = r.dmr ? -5206785 : -15084545;
            cardTitle.setText(r.callsign != null ? r.callsign : Txt.s(R.string.packet_map_repeater));
            cardTitle.setTextColor(col);
            // Mode text is DMR plus the colour code when cc is 0 or more, or FM plus the tone when
            // hasTone accepts it.
            cardSub.setText(Txt.s(R.string.packet_map_repeater_sub,
                    (r.dmr ? "DMR" + (r.cc >= 0 ? " CC" + r.cc : "") : "FM" + (hasTone(r.toneUp) ? " " + r.toneUp : "")),
                    dist(r.lat, r.lon)));
            cardSub.setTextColor(col);
            // Receive and transmit frequencies with four decimals, then city and region only when
            // present, then a note when the position is approximate.
            cardBody.setText(Txt.s(R.string.packet_map_repeater_freqs, Txt.freqMhz(r.rxHz, 4), Txt.freqMhz(r.txHz, 4))
                    + (r.city != null ? "\n" + r.city + (r.region != null ? ", " + r.region : "") : "")
                    + (r.approx ? "\n" + Txt.s(R.string.packet_map_repeater_approx) : ""));
            // Distances in the details sheet are measured from me, or from the repeater itself
            // when there is no position.
            action(Txt.s(R.string.packet_map_details), "repeaters", col, v -> {
                // Distances in the detail sheet are measured from "me" when
                // known, falling back to the marker's own position.
                RepeatersDialog.showDetails(ctx, svc, r,
                        me != null ? me.getLatitude() : r.lat,
                        me != null ? me.getLongitude() : r.lon);
            });
            action(Txt.s(R.string.packet_map_pill_coverage), "signal", -5206785, v -> {
                // The key is built from the receive frequency cast to int Hz and the marker
                // position; focus() drops the old prediction before the layer repaints.
                focus(CoverageMath.repeaterKey((int) r.rxHz, r.lat, r.lon),
                        r.callsign != null ? r.callsign : Txt.s(R.string.packet_map_repeater), r.lat, r.lon, r.rxHz);
                // Coverage off switches to heard (1); an active Rx or Tx view is kept and
                // repainted for the new focus.
                setLayer(layer == 0 ? 1 : layer);
                card.setVisibility(View.GONE);
            });
        } else if (m.data instanceof ChannelStore.Channel) {
            ChannelStore.Channel c = (ChannelStore.Channel) m.data;
            cardTitle.setText(c.name);
            cardTitle.setTextColor(-20448);
            cardSub.setText(Txt.s(R.string.packet_map_channel_sub, c.number, (c.isDigital() ? "DMR" : Txt.s(R.string.packet_map_analog)), dist(c.lat, c.lon)));
            cardSub.setTextColor(-20448);
            cardBody.setText(Txt.s(R.string.packet_map_channel_freqs, Txt.freqMhz(c.rxFreq, 4), Txt.freqMhz(c.txFreq, 4)));
            action(Txt.s(R.string.packet_map_use_channel), "channels", -20448, v -> {
                String refusal = svc.trySelectChannel(c.number); // null = selected
                // A refusal stays on screen longer than the confirmation toast.
                Toast.makeText(ctx, refusal != null ? refusal
                        : Txt.s(R.string.packet_map_channel_toast, c.number, c.name),
                        refusal != null ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            });
            action(Txt.s(R.string.packet_map_pill_coverage), "signal", -5206785, v -> {
                // Channels use the same key builder as repeaters, from the channel's receive
                // frequency and position.
                focus(CoverageMath.repeaterKey(c.rxFreq, c.lat, c.lon), c.name, c.lat, c.lon, c.rxFreq);
                setLayer(layer == 0 ? 1 : layer);
                card.setVisibility(View.GONE);
            });
        }
        // Only station cards get the external maps action; repeater and channel cards have their
        // own buttons.
        if (!(m.data instanceof ChannelStore.Channel) && !(m.data instanceof RepeaterModels.Repeater))
            action(Txt.s(R.string.packet_map_open_maps), "map", -15084545, v -> {
                try { ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(geo))); }
                catch (Throwable t) { Toast.makeText(ctx, Txt.s(R.string.packet_map_no_maps), Toast.LENGTH_SHORT).show(); }
            });
        card.setVisibility(View.VISIBLE);
    }

    /** Whether a tone field carries a real value (not blank, not zero; unparsable counts as set). */
    private static boolean hasTone(String t) {
        if (t == null || t.trim().isEmpty()) return false;
        try { return Double.parseDouble(t.trim()) > 0; } catch (NumberFormatException e) { return true; }
    }

    /**
     * Buttons share the row equally by weight; the first gets a 4 dp right margin and later ones a
     * 4 dp left margin, so the first gap is 8 dp and later gaps 4 dp.
     */
    private void action(String label, String icon, int color, View.OnClickListener l) {
        TextView b = Neo.button(ctx, label, icon, color);
        b.setTextSize(14);
        Neo.fit(b, true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(cardActions.getChildCount() == 0 ? 0 : (int) (4 * dp), (int) (8 * dp), cardActions.getChildCount() == 0 ? (int) (4 * dp) : 0, 0);
        b.setOnClickListener(l);
        cardActions.addView(b, lp);
    }

    // ── Coverage layer ───────────────────────────────────────────────────────

    /** Switch the painted layer (0 off / 1 Rx heard / 2 Tx keyups) and repaint. */
    private void setLayer(int which) {
        if (which != layer) card.setVisibility(View.GONE); // card text belongs to the old layer
        layer = which;
        Neo.pillStyle(pills[0], which != 0, -5206785);
        // Layer 0 clears measured squares, prediction and legend and returns before any store
        // read.
        if (which == 0) { predRun++; map.setCells(null, 0); map.setPredicted(null); legend.setVisibility(View.GONE); return; }
        // The focus is captured before the worker starts so the cells read belong to the focus
        // current at the time of the call.
        final String key = focusKey;
        // Runs first so a cached prediction paints at once while the measured cells are still
        // loading.
        updatePrediction();
        new Thread(() -> {
            List<CoverageStore.Cell> cells = which == 1
                    ? svc.coverage().store().rxCells(key) : svc.coverage().store().txCells(key);
            ui.post(() -> {
                // Dropped if another layer or focus was chosen while the store was read, so a slow
                // read cannot repaint over a newer choice.
                if (layer != which || (key == null ? focusKey != null : !key.equals(focusKey))) return;
                map.setCells(cells, which);
                measuredSquares = cells.size();
                showLegend(cells.size());
            });
        }, "coverage-cells").start();
    }

    /** Live repaint on logger activity, always from the store; regenerates
     *  the prediction only when it is older than two minutes. */
    private void refreshLive() {
        // Layer and focus are captured now and compared again after the read, since either can
        // change while the worker runs.
        final int which = layer;
        if (which == 0) return;
        final String key = focusKey;
        new Thread(() -> {
            List<CoverageStore.Cell> cells = which == 1
                    ? svc.coverage().store().rxCells(key) : svc.coverage().store().txCells(key);
            ui.post(() -> {
                // The null check treats a null key as all repeaters, so all only matches all and a
                // specific focus only matches the same key.
                if (layer != which || (key == null ? focusKey != null : !key.equals(focusKey))) return;
                map.setCells(cells, which);
                measuredSquares = cells.size();
                showLegend(cells.size());
                // A prediction more than two minutes old is thrown away and rebuilt: one computed
                // 90 s ago is kept, one 130 s ago is recomputed.
                if (pred != null && System.currentTimeMillis() - predAt > 120_000L) {
                    pred = null;
                    updatePrediction();
                }
            });
        }, "coverage-live").start();
    }

    /** Bring the in-memory prediction up to date for the active layer/focus:
     *  cleared when off or unfocused, instant when cached, otherwise run
     *  off-thread and repaint with progress + summary. */
    private void updatePrediction() {
        // Nothing is predicted without a focus or with coverage off; the switch state comes from
        // preferences on every call.
        if (!predictOn() || focusKey == null || layer == 0) {
            predRun++;
            map.setPredicted(null);
            predStatus = "";
            return;
        }
        if (pred != null) {
            // A cached result is reused for either layer, choosing its rx or tx grid and summary.
            map.setPredicted(layer == 1 ? pred.rx : pred.tx);
            predStatus = pred.summary(layer == 1);
            return;
        }
        // Each new run takes a fresh id; the progress callback and the final post compare against
        // predRun, so only the newest run can update the map or status.
        final int run = ++predRun;
        final String key = focusKey;
        final double rLat = focusLat, rLon = focusLon, hz = focusHz;
        // Inputs are copied on the UI thread, so a setting changed later starts a new run instead
        // of altering this one.
        final double ant = antennaM(), erp = powerW();
        // Miles to metres, 0 staying 0 for auto; e.g. 30 mi gives 48 280.32 m.
        final double cap = cprefs().getInt("predRangeMi", 0) * 1609.344;
        final Location fix = svc.lastKnownLocation();
        // Uses the service's cached location, not me; NaN is passed when there is none.
        final double mLat = fix != null ? fix.getLatitude() : Double.NaN;
        final double mLon = fix != null ? fix.getLongitude() : Double.NaN;
        predStatus = Txt.s(R.string.packet_map_pred_starting);
        new Thread(() -> {
            Prediction.Result r = null;
            String err = null;
            try {
                r = Prediction.run(ctx, svc.coverage().store(), key, rLat, rLon, hz,
                        ant, erp, cap, mLat, mLon, step -> {
                            if (run != predRun) return false; // superseded
                            // Checked again on the UI thread, because a newer run may start
                            // between posting and running.
                            ui.post(() -> {
                                if (run != predRun) return;
                                predStatus = Txt.s(R.string.packet_map_pred_progress, step);
                                showLegend(measuredSquares);
                            });
                            return true;
                        });
            } catch (Throwable t) { err = t.getMessage(); }
            final Prediction.Result fr = r;
            final String fe = err;
            ui.post(() -> {
                if (run != predRun) return;
                if (fr == null) {
                    // With neither a result nor a message the status is cleared rather than
                    // showing a failure with a blank reason.
                    predStatus = fe == null ? "" : Txt.s(R.string.packet_map_pred_failed, fe);
                    showLegend(measuredSquares);
                    return;
                }
                pred = fr;
                // predAt is the time refreshLive measures the two-minute age from.
                predAt = System.currentTimeMillis();
                map.setPredicted(layer == 1 ? fr.rx : fr.tx);
                predStatus = Txt.s(R.string.packet_map_pred_done, fr.summary(layer == 1));
                showLegend(measuredSquares);
            });
        }, "coverage-predict").start();
    }

    private void showLegend(int cells) {
        legend.removeAllViews();
        // Names the focus, or all repeaters when focusKey is null.
        String what = focusKey == null ? Txt.s(R.string.packet_map_all_repeaters) : focusName;
        legend.addView(Neo.label(ctx,
                Txt.s(layer == 1 ? R.string.packet_map_legend_heard : R.string.packet_map_legend_keyups, what),
                -1905161, 13.5f, true));
        if (layer == 1) {
            View bar = new View(ctx) {
                final Paint p = new Paint();
                @Override protected void onDraw(Canvas c) {
                    // 40 bands from -125 dBm to -65 dBm by integer steps: band 1 gives -125 +
                    // 60/39 = -124 and band 39 gives -65, matching the end labels below.
                    int n = 40;
                    float w = (float) getWidth() / n;
                    for (int i = 0; i < n; i++) {
                        p.setColor(CoverageMath.signalColor(-125 + i * 60 / (n - 1)));
                        // Each band is drawn one pixel wider than its slot so rounding leaves no
                        // gaps between bands.
                        c.drawRect(i * w, 0, (i + 1) * w + 1, getHeight(), p);
                    }
                }
            };
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, (int) (8 * dp));
            bp.topMargin = (int) (6 * dp);
            legend.addView(bar, bp);
            LinearLayout ends = new LinearLayout(ctx);
            TextView lo = Neo.label(ctx, Txt.s(R.string.packet_map_legend_weak, CoverageMath.sUnits(-125)), -7494984, 11.5f, false);
            TextView hi = Neo.label(ctx, Txt.s(R.string.packet_map_legend_strong, CoverageMath.sUnits(-65)), -7494984, 11.5f, false);
            hi.setGravity(Gravity.END);
            ends.addView(lo, new LinearLayout.LayoutParams(0, -2, 1));
            ends.addView(hi, new LinearLayout.LayoutParams(0, -2, 1));
            legend.addView(ends);
        } else {
            // Keyups: a two-entry key instead of a ramp.
            LinearLayout key = new LinearLayout(ctx);
            key.setPadding(0, (int) (4 * dp), 0, 0);
            key.addView(Neo.label(ctx, Txt.s(R.string.packet_map_key_keyed), -13899142, 13, true));
            TextView dead = Neo.label(ctx, Txt.s(R.string.packet_map_key_no_reply), -43928, 13, true);
            dead.setPadding((int) (14 * dp), 0, 0, 0);
            key.addView(dead);
            legend.addView(key);
        }
        // With no measured squares the text differs depending on whether a prediction is present;
        // otherwise the plural string takes the count twice.
        String line = cells == 0
                ? Txt.s(pred != null ? R.string.packet_map_legend_none_rep : R.string.packet_map_legend_none)
                : Txt.p(R.plurals.packet_map_legend_squares, cells, cells);
        legend.addView(Neo.label(ctx, line, -7494984, 11.5f, false));
        // The prediction line appears only while predStatus holds text, which updatePrediction
        // clears when there is nothing to predict.
        if (!predStatus.isEmpty()) {
            TextView ps = Neo.label(ctx, predStatus, -3558401, 11.5f, false);
            ps.setPadding(0, (int) (3 * dp), 0, 0);
            legend.addView(ps);
        }
        legend.setVisibility(View.VISIBLE);
    }

    /** Tap inside a square → details for that grid cell; a predicted cell
     *  reads as an estimate rather than a measurement. */
    private void showCellCard(CoverageStore.Cell c) {
        cardActions.removeAllViews();
        if (c.predicted) {
            // Predicted squares are located by the midpoint of their bounds, so the distance on
            // the card is measured to the square's centre.
            double lat = (c.s + c.n) / 2.0, lon = (c.w + c.e) / 2.0;
            String where = dist(lat, lon);
            if (layer == 1) {
                cardTitle.setText(Txt.s(R.string.packet_map_cell_about, c.value, CoverageMath.sUnits(c.value)));
                cardTitle.setTextColor(CoverageMath.signalColor(c.value));
                cardSub.setText(Txt.s(R.string.packet_map_cell_predicted,
                        focusName, where));
                // Without a prediction the text falls back to a 30 m height; otherwise it reports
                // the antenna height used and whether it was fitted or taken from settings.
                cardBody.setText(pred == null ? Txt.s(R.string.packet_map_cell_pred_rx_none, GeoUtil.alt(30.0))
                        : Txt.s(pred.antennaFitted ? R.string.packet_map_cell_pred_rx_fitted
                                : R.string.packet_map_cell_pred_rx,
                            GeoUtil.alt(pred.antennaUsed),
                            pred.summary(true)));
            } else {
                cardTitle.setText(Txt.s(R.string.packet_map_cell_should_key, c.value));
                cardTitle.setTextColor(-13899142);
                cardSub.setText(Txt.s(R.string.packet_map_cell_predicted, focusName, where));
                cardBody.setText(pred == null ? Txt.s(R.string.packet_map_cell_pred_tx_none)
                        : Txt.s(R.string.packet_map_cell_pred_tx, pred.summary(false)));
            }
            cardSub.setTextColor(-5206785);
            card.setVisibility(View.VISIBLE);
            return;
        }
        // Measured squares: on the heard layer value is read as dBm, and count is the number of
        // readings behind it.
        if (layer == 1) {
            cardTitle.setText(Txt.s(R.string.packet_map_cell_dbm, c.value, CoverageMath.sUnits(c.value)));
            cardTitle.setTextColor(CoverageMath.signalColor(c.value));
            String who = focusKey == null ? Txt.s(R.string.packet_map_cell_best) : focusName;
            cardSub.setText(Txt.s(R.string.packet_map_cell_heard, who, dist((c.s + c.n) / 2.0, (c.w + c.e) / 2.0)));
            cardSub.setTextColor(-5206785);
            cardBody.setText(Txt.p(R.plurals.packet_map_cell_typical, c.count, c.count));
        } else {
            // A square counts as reached when at least one keyup there was answered; otherwise the
            // title reports the failed count.
            boolean ok = c.keyed > 0;
            cardTitle.setText(ok ? Txt.s(R.string.packet_map_cell_keyed, c.keyed, c.count)
                    : Txt.p(R.plurals.packet_map_cell_no_reply, c.failed, c.failed));
            cardTitle.setTextColor(ok ? -13899142 : -43928);
            String who = focusKey == null ? Txt.s(R.string.packet_map_cell_any) : focusName;
            cardSub.setText(who + " · " + dist((c.s + c.n) / 2.0, (c.w + c.e) / 2.0));
            cardSub.setTextColor(-5206785);
            cardBody.setText(Txt.s(ok ? R.string.packet_map_cell_keyed_body : R.string.packet_map_cell_no_reply_body));
        }
        card.setVisibility(View.VISIBLE);
    }

    /** First-open explanation + the opt-in (nothing logs silently). */
    private void coverageIntro() {
        // Nothing is enabled until the button is tapped; the sheet is only an explanation with an
        // opt-in.
        LinearLayout body = Neo.sheetBody(ctx, Txt.s(R.string.packet_cov_title), "signal");
        body.addView(Neo.label(ctx, Txt.s(R.string.packet_cov_new), -5206785, 12, true));
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.packet_cov_intro_1)));
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.packet_cov_intro_2)));
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.packet_cov_intro_3)));
        TextView turn = Neo.button(ctx, Txt.s(R.string.packet_cov_turn_on), "signal", -5206785);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.topMargin = (int) (12 * dp);
        body.addView(turn, bp);
        Dialog sheet = Neo.showSheet(ctx, body);
        turn.setOnClickListener(v -> {
            // Turning logging on also paints the heard layer at once, so the user sees the layer
            // that will fill as data arrives.
            svc.setCoverageLogging(true);
            if (sheet != null) sheet.dismiss();
            setLayer(1);
            Toast.makeText(ctx, Txt.s(R.string.packet_cov_on), Toast.LENGTH_SHORT).show();
        });
    }

    /** Range-test section: pick a saved session (up to six are listed) and
     *  paint its path on the map, choose uplink or downlink coloring, and
     *  export, delete or hide sessions. */
    private void addRangeSection(LinearLayout body, CoverageStore st) {
        body.addView(Neo.sheetSection(ctx, Txt.s(R.string.range_map_section)));
        // Sessions are listed in the order the store returns them; an empty list shows a hint and
        // skips every control below.
        List<CoverageStore.RangeSession> sessions = st.rangeSessions();
        if (sessions.isEmpty()) {
            body.addView(Neo.sheetHint(ctx, Txt.s(R.string.range_map_none)));
            return;
        }
        List<TextView> rows = new ArrayList<>();
        java.text.DateFormat df = java.text.DateFormat.getDateTimeInstance(
                java.text.DateFormat.SHORT, java.text.DateFormat.SHORT);
        // At most six rows, but export and delete still fall back to sessions.get(0), the first of
        // the full list.
        for (int i = 0, n = Math.min(6, sessions.size()); i < n; i++) {
            CoverageStore.RangeSession s = sessions.get(i);
            // A dash stands in for the farthest distance when none was recorded.
            String farthest = s.farthestM > 0 ? GeoUtil.formatDistance(s.farthestM) : "–";
            String line = Txt.s(R.string.range_map_session, df.format(new java.util.Date(s.started)),
                    s.partner, s.points, s.decoded, farthest);
            String tag = Txt.s("base".equals(s.role) ? R.string.range_role_base : R.string.range_role_rover);
            TextView row = repRow(line, tag, s.id == rangeSid);
            body.addView(row);
            rows.add(row);
            // Picking a row paints that session and fits the view to it, then highlights only that
            // row.
            row.setOnClickListener(v -> {
                showRange(st, s.id, true);
                for (TextView t : rows) Neo.pillStyle(t, t == v, -5206785);
            });
        }
        // Uplink / downlink chooser for coloring the path.
        LinearLayout side = new LinearLayout(ctx);
        TextView sUp = Neo.label(ctx, Txt.s(R.string.range_map_uplink), -13899142, 14, true);
        TextView sDown = Neo.label(ctx, Txt.s(R.string.range_map_downlink), -13899142, 14, true);
        for (TextView t : new TextView[]{sUp, sDown}) {
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, (int) (9 * dp), 0, (int) (9 * dp));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            lp.setMargins((int) (2 * dp), (int) (6 * dp), (int) (2 * dp), 0);
            side.addView(t, lp);
        }
        Neo.pillStyle(sUp, rangeUp, -13899142);
        Neo.pillStyle(sDown, !rangeUp, -13899142);
        // Recoloring reloads the shown session without fitting, so the current view is kept.
        sUp.setOnClickListener(v -> {
            rangeUp = true;
            Neo.pillStyle(sUp, true, -13899142); Neo.pillStyle(sDown, false, -13899142);
            if (rangeSid >= 0) showRange(st, rangeSid, false);
        });
        sDown.setOnClickListener(v -> {
            rangeUp = false;
            Neo.pillStyle(sUp, false, -13899142); Neo.pillStyle(sDown, true, -13899142);
            if (rangeSid >= 0) showRange(st, rangeSid, false);
        });
        body.addView(side);
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.range_map_hint)));
        LinearLayout sbtns = new LinearLayout(ctx);
        sbtns.setBaselineAligned(false);
        TextView exp = Neo.button(ctx, Txt.s(R.string.range_map_export), "backup", -13899142);
        TextView del = Neo.button(ctx, Txt.s(R.string.range_map_delete), "close", -43928);
        TextView hide = Neo.button(ctx, Txt.s(R.string.range_map_hide), "minus", -15084545);
        for (TextView b : new TextView[]{exp, del, hide}) {
            b.setTextSize(13); Neo.fit(b, true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            lp.setMargins((int) (2 * dp), (int) (6 * dp), (int) (2 * dp), 0);
            sbtns.addView(b, lp);
        }
        body.addView(sbtns);
        exp.setOnClickListener(v -> {
            CoverageStore.RangeSession pick = null;
            for (CoverageStore.RangeSession s : sessions)
                if (s.id == (rangeSid >= 0 ? rangeSid : sessions.get(0).id)) pick = s;
            if (pick == null) return;
            CoverageStore.RangeSession chosen = pick;
            new Thread(() -> {
                String msg;
                try {
                    // The export runs on a worker thread and only the resulting toast is posted
                    // back to the UI thread.
                    java.io.File f = CoverageExport.exportRange(st, chosen);
                    msg = Txt.s(R.string.range_map_exported, f.getName());
                } catch (Throwable t) {
                    msg = Txt.s(R.string.packet_pkt_export_failed, t.getMessage());
                }
                final String fmsg = msg;
                ui.post(() -> Toast.makeText(ctx, fmsg, Toast.LENGTH_LONG).show());
            }, "range-export").start();
        });
        // Clear confirmation via ClearConfirm.
        ClearConfirm.gate(del, svc, "range");
        // "Delete all" is only offered when ClearConfirm allows it; a running
        // session is kept.
        if (sessions.size() > 1 && ClearConfirm.allowed(svc, "range")) {
            long active = svc.rangeSessionNow();
            // A running session is not counted; e.g. four sessions with one running give three in
            // the prompt.
            int deletable = active >= 0 ? sessions.size() - 1 : sessions.size();
            TextView delAll = Neo.button(ctx, Txt.s(R.string.range_map_delete_all), "stop", -43928);
            delAll.setTextSize(13);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = (int) (6 * dp);
            body.addView(delAll, lp);
            delAll.setOnClickListener(v -> ClearConfirm.ask(ctx, svc, "range",
                    Txt.p(R.plurals.range_map_delete_all_ask, deletable, deletable),
                    active >= 0 ? Txt.s(R.string.range_map_delete_all_running) : "",
                    Txt.s(R.string.common_delete), true, () -> {
                st.deleteRangeSessions(active);
                // The map overlay is removed after deleting all, since the painted session may
                // have been one of those deleted.
                hideRange();
            }));
        }
        del.setOnClickListener(v -> {
            // Deletes the shown session, or the first one in the list when none is shown.
            long target = rangeSid >= 0 ? rangeSid : sessions.get(0).id;
            ClearConfirm.ask(ctx, svc, "range", Txt.s(R.string.range_map_delete_confirm), "",
                    Txt.s(R.string.range_map_delete), true, () -> {
                st.deleteRangeSession(target);
                // The overlay is removed only when the deleted session was the one on the map.
                if (target == rangeSid) hideRange();
            });
        });
        hide.setOnClickListener(v -> {
            hideRange();
            // Hiding also clears every row highlight, matching rangeSid of -1.
            for (TextView t : rows) Neo.pillStyle(t, false, -5206785);
        });
    }

    /** Load a range session's path + paint it; optionally fit the view. */
    private void showRange(CoverageStore st, long sid, boolean fit) {
        // Set before the load starts, so an older load still running sees a different id and drops
        // its result.
        rangeSid = sid;
        new Thread(() -> {
            List<CoverageStore.RangePoint> pts = st.rangePoints(sid);
            ui.post(() -> {
                if (rangeSid != sid) return; // superseded
                if (rangeLayer == null) rangeLayer = new RangeOverlay(dp);
                rangeLayer.set(pts, rangeUp);
                map.setOverlay(rangeLayer);
                // The fit uses temporary kind 0 markers with no data, including base positions
                // when a point has one, so both ends of each link stay in view.
                if (fit && !pts.isEmpty()) {
                    List<MapView.Marker> fitM = new ArrayList<>();
                    for (CoverageStore.RangePoint p : pts) {
                        fitM.add(new MapView.Marker(p.lat, p.lon, 0, "", null));
                        if (p.hasBase) fitM.add(new MapView.Marker(p.baseLat, p.baseLon, 0, "", null));
                    }
                    map.fit(fitM);
                }
            });
        }, "range-load").start();
    }

    private void hideRange() {
        rangeSid = -1;
        map.setOverlay(null);
    }

    /** The coverage layer's control sheet: logging, test, layer choice,
     *  range tests, focus (which transmitter to inspect), prediction
     *  settings and log management. */
    private void coverageSheet() {
        // Each opening builds the sheet afresh from the current store, focus and layer, so its
        // counts and highlights reflect the moment it opened.
        CoverageLogger lg = svc.coverage();
        CoverageStore st = lg.store();
        LinearLayout body = Neo.sheetBody(ctx, Txt.s(R.string.packet_cov_title), "signal");
        // The hint depends on whether the radio profile reports RSSI.
        body.addView(Neo.sheetHint(ctx, Txt.s(svc.profile().rssi
                ? R.string.packet_cov_hint : R.string.packet_cov_hint_no_rssi)));

        // Logging switch.
        Neo.NeonSwitch logOn = new Neo.NeonSwitch(ctx);
        logOn.setChecked(lg.enabled());
        LinearLayout logRow = Neo.switchRow(ctx, "signal", -5206785, Txt.s(R.string.packet_cov_log),
                Txt.s(R.string.packet_cov_log_sub, st.rxCount(), st.txCount()), logOn);
        logRow.setBackground(Neo.rowCard(ctx));
        LinearLayout.LayoutParams brp = new LinearLayout.LayoutParams(-1, -2);
        brp.topMargin = (int) (10 * dp);
        body.addView(logRow, brp);
        logOn.setOnChange(on -> {
            svc.setCoverageLogging(on);
            Toast.makeText(ctx, Txt.s(on ? R.string.packet_cov_on : R.string.packet_cov_off), Toast.LENGTH_SHORT).show();
        });

        // Keyup test on the current channel, after a confirmation.
        TextView probe = Neo.button(ctx, Txt.s(R.string.packet_cov_test), "signal", -5206785);
        probe.setTextSize(14);
        LinearLayout.LayoutParams prbp = new LinearLayout.LayoutParams(-1, -2);
        prbp.topMargin = (int) (8 * dp);
        body.addView(probe, prbp);
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.packet_cov_test_hint)));
        probe.setOnClickListener(v -> {
            ChannelStore.Channel cur = svc.current();
            new AlertDialog.Builder(ctx)
                .setTitle(Txt.s(R.string.packet_cov_test_title))
                .setMessage(Txt.s(R.string.packet_cov_test_msg,
                        cur != null ? cur.name : Txt.s(R.string.packet_cov_test_this_channel)))
                .setPositiveButton(Txt.s(R.string.packet_pkt_dtmf_transmit), (d, w) -> {
                    // keyupTest returns an error message, or null when the test was started.
                    String err = svc.keyupTest();
                    Toast.makeText(ctx, err != null ? err : Txt.s(R.string.packet_cov_test_sending),
                            Toast.LENGTH_LONG).show();
                })
                .setNegativeButton(Txt.s(R.string.common_cancel), null)
                .show();
        });

        // Layer choice.
        body.addView(Neo.sheetSection(ctx, Txt.s(R.string.packet_cov_show_section)));
        LinearLayout modes = new LinearLayout(ctx);
        String[] names = {Txt.s(R.string.common_off), Txt.s(R.string.packet_cov_layer_heard), Txt.s(R.string.packet_cov_layer_keyups)};
        TextView[] mv = new TextView[3];
        for (int i = 0; i < 3; i++) {
            final int idx = i;
            TextView t = Neo.label(ctx, names[i], -5206785, 14, true);
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, (int) (9 * dp), 0, (int) (9 * dp));
            // Highlights the current layer; a tap switches it through setLayer and restyles all
            // three choices.
            Neo.pillStyle(t, layer == idx, -5206785);
            mv[i] = t;
            LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(0, -2, 1);
            mp.setMargins(i == 0 ? 0 : (int) (4 * dp), 0, i == 2 ? 0 : (int) (4 * dp), 0);
            modes.addView(t, mp);
            t.setOnClickListener(v -> {
                setLayer(idx);
                for (int j = 0; j < 3; j++) Neo.pillStyle(mv[j], j == idx, -5206785);
            });
        }
        body.addView(modes);

        // Range-test sessions: pick one to paint its path.
        addRangeSection(body, st);

        // Focus.
        body.addView(Neo.sheetSection(ctx, Txt.s(R.string.packet_map_repeater)));
        List<CoverageStore.Repeater> reps = st.repeaters();
        List<TextView> rows = new ArrayList<>();
        TextView all = repRow(Txt.s(R.string.packet_map_all_repeaters), Txt.s(R.string.packet_cov_all_sub),
                focusKey == null);
        body.addView(all);
        rows.add(all);
        all.setOnClickListener(v -> {
            focus(null, null, 0.0, 0.0, 0.0);
            for (TextView r : rows) Neo.pillStyle(r, r == all, -5206785);
            // setLayer runs even when the layer is unchanged, so the cells are read again for the
            // new focus.
            if (layer == 0) setLayer(1); else setLayer(layer);
        });
        // Always list the focused repeater, even if the store has nothing for it yet.
        boolean haveFocus = focusKey == null;
        for (CoverageStore.Repeater r : reps) if (r.key.equals(focusKey)) haveFocus = true;
        if (!haveFocus) {
            CoverageStore.Repeater synth = new CoverageStore.Repeater();
            synth.key = focusKey; synth.name = focusName; synth.rxHz = (int) focusHz;
            synth.lat = focusLat; synth.lon = focusLon;
            // The placeholder goes first, with counts at their defaults, and is selectable like a
            // stored repeater.
            reps.add(0, synth);
        }
        for (CoverageStore.Repeater r : reps) {
            // The keyed variant is used only once a Tx attempt exists for this repeater.
            String sub = r.txCount > 0
                    ? Txt.s(R.string.packet_cov_rep_sub_keyed, r.rxCount, r.txCount, r.keyed)
                    : Txt.s(R.string.packet_cov_rep_sub, r.rxCount, r.txCount);
            TextView row = repRow(r.name + "  " + Txt.freqMhz(r.rxHz, 4), sub, r.key.equals(focusKey));
            body.addView(row);
            rows.add(row);
            row.setOnClickListener(v -> {
                focus(r.key, r.name, r.lat, r.lon, r.rxHz);
                for (TextView x : rows) Neo.pillStyle(x, x == row, -5206785);
                if (layer == 0) setLayer(1); else setLayer(layer);
                // Zooms out to 11 when closer, otherwise keeps the current zoom, so the repeater
                // and its surroundings come into view.
                map.center(r.lat, r.lon, Math.min(map.zoom(), 11));
            });
        }

        // ── Prediction ──
        body.addView(Neo.sheetSection(ctx, Txt.s(R.string.packet_cov_pred_section)));
        // Prediction settings are per focus, so without one only a hint to pick a repeater is
        // shown.
        if (focusKey == null) {
            body.addView(Neo.sheetHint(ctx, Txt.s(R.string.packet_cov_pred_pick)));
        } else {
            Neo.NeonSwitch pOn = new Neo.NeonSwitch(ctx);
            pOn.setChecked(predictOn());
            LinearLayout pRow = Neo.switchRow(ctx, "map", -5206785,
                    Txt.s(R.string.packet_cov_pred_show),
                    Txt.s(R.string.packet_cov_pred_show_sub, focusName), pOn);
            pRow.setBackground(Neo.rowCard(ctx));
            body.addView(pRow);
            pOn.setOnChange(on -> {
                cprefs().edit().putBoolean("predict", on).apply();
                // The legend is redrawn at once so the prediction line appears or disappears with
                // the switch.
                updatePrediction();
                showLegend(measuredSquares);
            });

            body.addView(Neo.sheetHint(ctx, Txt.s(R.string.packet_cov_ant_label)));
            boolean km = Region.km();
            // Values are stored in metres, 0 meaning auto; the labels are converted to the
            // region's unit by GeoUtil.alt.
            int[] antVals = {0, 15, 30, 60, 100};
            String[] antLabels = {Txt.s(R.string.packet_cov_auto), GeoUtil.alt(15.0), GeoUtil.alt(30.0), GeoUtil.alt(60.0), GeoUtil.alt(100.0)};
            body.addView(choiceRow(antVals, antLabels, antennaM(),
                    km ? " m" : " ft", Txt.s(R.string.packet_cov_ant_ask, km ? "m" : "ft"), 3, 600, v -> {
                cprefs().edit().putInt("ant_" + focusKey, v).apply();
                pred = null;
                updatePrediction();
            }, km ? 1d : 3.28084));
            body.addView(Neo.sheetHint(ctx, Txt.s(R.string.packet_cov_ant_hint, GeoUtil.alt(30.0))));

            // Transmit power presets in watts (0 = unknown).
            body.addView(Neo.sheetHint(ctx, Txt.s(R.string.packet_cov_pwr_hint)));
            // Custom power must be between 1 and 100 000 W; the factor is 1, so what is typed is
            // what is stored.
            body.addView(choiceRow(new int[]{0, 25, 100, 300, 1000},
                    new String[]{Txt.s(R.string.packet_cov_unknown), "25 W", "100 W", "300 W", "1000 W"},
                    powerW(), " W", Txt.s(R.string.packet_cov_pwr_ask), 1, 100000, v -> {
                cprefs().edit().putInt("pwr_" + focusKey, v).apply();
                pred = null;
                updatePrediction();
            }));

            // Range cap presets in miles (0 = auto), no custom entry.
            body.addView(Neo.sheetHint(ctx, Txt.s(R.string.packet_cov_range_hint, rangeLabel(50))));
            // A null suffix gives no custom pill, so only the five presets can be chosen.
            body.addView(choiceRow(new int[]{0, 10, 20, 30, 50},
                    new String[]{Txt.s(R.string.packet_cov_auto), rangeLabel(10), rangeLabel(20), rangeLabel(30),
                            rangeLabel(50)},
                    rangeMi(), null, null, 0, 0, v -> {
                cprefs().edit().putInt("predRangeMi", v).apply();
                pred = null;
                updatePrediction();
            }));
            body.addView(Neo.sheetHint(ctx, Txt.s(R.string.packet_cov_tiles_hint)));
        }

        int located = 0;
        // A channel counts as located unless both coordinates are exactly 0, the same rule used
        // when placing markers.
        for (ChannelStore.Channel c : svc.store().all()) if (c.lat != 0 || c.lon != 0) located++;
        body.addView(Neo.sheetHint(ctx, Txt.s(reps.isEmpty()
                ? R.string.packet_cov_located_none : R.string.packet_cov_located, located)));

        LinearLayout btns = new LinearLayout(ctx);
        btns.setBaselineAligned(false);
        TextView export = Neo.button(ctx, Txt.s(R.string.packet_cov_export), "backup", -13899142);
        TextView clear = Neo.button(ctx, Txt.s(R.string.common_clear), "close", -43928);
        export.setTextSize(14); clear.setTextSize(14);
        Neo.fit(export, true); Neo.fit(clear, true);
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(0, -2, 1);
        ep.setMargins(0, (int) (14 * dp), (int) (4 * dp), 0);
        LinearLayout.LayoutParams cp2 = new LinearLayout.LayoutParams(0, -2, 1);
        cp2.setMargins((int) (4 * dp), (int) (14 * dp), 0, 0);
        btns.addView(export, ep);
        btns.addView(clear, cp2);
        body.addView(btns);

        // Handlers below are attached after the sheet is shown; the clear action dismisses it
        // through this reference.
        Dialog sh = Neo.showSheet(ctx, body);
        // Export the coverage log to a file off the UI thread.
        export.setOnClickListener(v -> new Thread(() -> {
            String msg;
            try {
                java.io.File f = CoverageExport.export(st);
                msg = Txt.s(R.string.packet_cov_exported, f.getName());
            } catch (Throwable t) {
                msg = Txt.s(R.string.packet_pkt_export_failed, t.getMessage());
            }
            final String fmsg = msg;
            ui.post(() -> Toast.makeText(ctx, fmsg, Toast.LENGTH_LONG).show());
        }, "coverage-export").start());
        // Clear confirmation via ClearConfirm.
        ClearConfirm.gate(clear, svc, null);
        // The prompt names the focus or all data, and st.clear receives the same focusKey, null
        // for all.
        clear.setOnClickListener(v -> ClearConfirm.ask(ctx, svc, null,
                focusKey == null ? Txt.s(R.string.packet_cov_clear_all)
                        : Txt.s(R.string.packet_cov_clear_one, focusName),
                Txt.s(R.string.packet_cov_clear_msg), Txt.s(R.string.common_clear), true, () -> {
            st.clear(focusKey);
            if (sh != null) sh.dismiss();
            // The focus is reset to all repeaters after clearing, and setLayer repaints the
            // current layer from what is left.
            focus(null, null, 0.0, 0.0, 0.0);
            setLayer(layer); // redraw whatever's left
        }));
    }

    private interface IntPick { void pick(int value); }

    /** Range label in the region's unit ("30 mi", "48 km"); whole units, so
     *  no number formatting is needed. */
    static String rangeLabel(int miles) {
        // Whole units only: 30 mi gives round(48.28) = 48 km and 10 mi gives 16 km.
        return Region.km()
                ? Math.round(miles * 1.609344) + " km" : miles + " mi";
    }

    /** A row of preset choices plus, when {@code suffix} is set, a custom
     *  pill that opens a number dialog. {@code factor} converts stored
     *  values to displayed ones (and back when picking). */
    private LinearLayout choiceRow(int[] vals, String[] labels, int current,
            String suffix, String ask, int min, int max, IntPick pick) {
        // Factor 1 means stored and displayed values are the same.
        return choiceRow(vals, labels, current, suffix, ask, min, max, pick, 1d);
    }

    private LinearLayout choiceRow(int[] vals, String[] labels, int current,
            String suffix, String ask, int min, int max, IntPick pick, double factor) {
        LinearLayout row = new LinearLayout(ctx);
        row.setPadding(0, (int) (4 * dp), 0, (int) (4 * dp));
        List<TextView> pills = new ArrayList<>();
        // custom is true when the current value matches a preset; in that case the extra pill
        // reads Set, otherwise it shows the current value converted by factor.
        boolean custom = false;
        for (int v : vals) if (v == current) custom = true;
        for (int i = 0; i < vals.length; i++) {
            final int v = vals[i];
            TextView t = Neo.label(ctx, labels[i], -5206785, 14, true);
            t.setGravity(Gravity.CENTER);
            t.setPadding(0, (int) (8 * dp), 0, (int) (8 * dp));
            Neo.pillStyle(t, v == current, -5206785);
            pills.add(t);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            lp.setMargins(i == 0 ? 0 : (int) (3 * dp), 0, i == vals.length - 1 ? 0 : (int) (3 * dp), 0);
            row.addView(t, lp);
            t.setOnClickListener(v2 -> {
                for (TextView p : pills) Neo.pillStyle(p, p == t, -5206785);
                pick.pick(v);
            });
        }
        if (suffix != null) {
            // Example: a stored 30 m with factor 3.28084 and no matching preset shows round(98.4)
            // = 98 ft.
            TextView other = Neo.label(ctx, custom ? Txt.s(R.string.packet_cov_set)
                    : Math.round(current * factor) + suffix, -5206785, 14, true);
            other.setGravity(Gravity.CENTER);
            other.setPadding(0, (int) (8 * dp), 0, (int) (8 * dp));
            Neo.pillStyle(other, !custom, -5206785);
            pills.add(other);
            LinearLayout.LayoutParams op = new LinearLayout.LayoutParams(0, -2, 1.15f);
            op.setMargins((int) (3 * dp), 0, 0, 0);
            row.addView(other, op);
            other.setOnClickListener(v -> {
                // Number dialog in displayed units; the picked value is
                // converted back to stored units and range-checked.
                EditText in = new EditText(ctx);
                in.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
                in.setHint(Txt.s(R.string.packet_cov_set_range, (int) Math.round(min * factor),
                        (int) Math.round(max * factor)));
                new AlertDialog.Builder(ctx)
                        .setTitle(ask).setView(in)
                        .setPositiveButton(Txt.s(R.string.packet_cov_set), (d, w) -> {
                            int d2;
                            // Non-numeric input closes the dialog with no change and no message.
                            try { d2 = Integer.parseInt(in.getText().toString().trim()); }
                            catch (NumberFormatException e) { return; }
                            // Example: 100 ft becomes round(100 / 3.28084) = 30 m, accepted for
                            // antenna height because it lies within 3 to 600 m.
                            int meters = (int) Math.round(d2 / factor);
                            if (meters < min || meters > max) {
                                Toast.makeText(ctx, Txt.s(R.string.packet_cov_set_err,
                                        (int) Math.round(min * factor),
                                        (int) Math.round(max * factor)),
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                            for (TextView p : pills) Neo.pillStyle(p, p == other, -5206785);
                            // The pill shows the number as typed in display units, while the
                            // callback receives the converted stored value.
                            other.setText(d2 + suffix);
                            pick.pick(meters);
                        })
                        .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
            });
        }
        return row;
    }

    /**
     * Two-line selectable row, name above a subtitle, highlighted when active; used for range
     * sessions and coverage focus rows.
     */
    private TextView repRow(String name, String sub, boolean active) {
        TextView t = Neo.label(ctx, name + "\n" + sub, -1905161, 14.5f, true);
        t.setPadding((int) (14 * dp), (int) (10 * dp), (int) (14 * dp), (int) (10 * dp));
        Neo.pillStyle(t, active, -5206785);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = (int) (6 * dp);
        t.setLayoutParams(lp);
        return t;
    }

    /**
     * Static help text in four paragraphs, shown in the same sheet style as the coverage controls.
     */
    private void help() {
        LinearLayout body = Neo.sheetBody(ctx, Txt.s(R.string.packet_map_title), "radio");
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.packet_map_help_1)));
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.packet_map_help_2)));
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.packet_map_help_3)));
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.packet_map_help_4)));
        Neo.showSheet(ctx, body);
    }
}
