/*
 * Turns window and display measurements into layout decisions, and stores the push-to-talk side
 * that places panes. Size classes come from the current window width, while tablet status comes
 * from the smallest width or from the physical display, so a rotation can change the size class
 * without changing tablet status. Two-pane mode needs both a tablet or landscape-only display and
 * an EXPANDED width, and the rail and the intercom page sizes then follow from that answer. The
 * landscapeOnlyDisplay flag, set by callers, feeds tablet and twoPane, while landscapeOnly and
 * tabletDisplay probe the activity directly.
 */
package com.zalbemex.radio.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

/**
 * One place for every responsive decision, driven by the window size classes
 * (width in dp: Compact < 600 ≤ Medium < 840 ≤ Expanded). Keeping the
 * thresholds here means each screen only asks yes/no ("two pane now?",
 * "how many tile columns?") instead of re-deriving its own breakpoints.
 *
 * The pure overloads ({@code twoPaneFor}, {@code railFor}, ...) take the raw
 * dp values so they can be unit-tested without a device.
 */
public final class WindowSize {
    /**
     * Every member is static, so the class is never instantiated.
     */
    private WindowSize() {}

    /** Android window size classes (width bands). */
    public enum Cls { COMPACT, MEDIUM, EXPANDED }

    // Size-class breakpoints (dp).
    public static final int TABLET_SW_DP = 600; // smallest-width breakpoint for side-by-side layouts
    public static final int TWO_PANE_W_DP = 840; // EXPANDED starts here
    public static final int SHORT_H_DP = 520; // below this height a wide window gets the rail
    public static final int RAIL_MIN_W_DP = 560; // minimum width for the rail
    public static final int RAIL_DP = 92; // rail width

    /** When set, the display is treated as landscape-only: it counts as a
     * tablet and may use the two-pane layout regardless of
     * smallestScreenWidthDp. */
    public static volatile boolean landscapeOnlyDisplay;

    /** Pure size class from a raw width in dp (testable). */
    public static Cls of(int widthDp) {
        // Both bounds are inclusive on the upper band: 599 gives COMPACT, 600 MEDIUM, 839 MEDIUM
        // and 840 EXPANDED.
        if (widthDp < TABLET_SW_DP) return Cls.COMPACT;
        if (widthDp < TWO_PANE_W_DP) return Cls.MEDIUM;
        return Cls.EXPANDED;
    }

    /**
     * Uses the current window width, not the smallest width, so the same device can be MEDIUM in
     * portrait and EXPANDED in landscape.
     */
    public static Cls of(Configuration cfg) {
        return of(cfg.screenWidthDp);
    }

    /** Whether this is a wide screen: a landscape-only display, or a
     * configuration whose smallestScreenWidthDp reaches the tablet breakpoint. */
    public static boolean tablet(Context c) {
        // The flag short-circuits, so a landscape-only display counts as a tablet even below 600dp
        // smallest width.
        return landscapeOnlyDisplay
                || tabletFor(c.getResources().getConfiguration().smallestScreenWidthDp);
    }

    /**
     * Whether this activity sits on a display that needs the landscape layouts
     * for its whole life: an automotive device, a display that only declares
     * landscape, or a panel that is landscape in its natural orientation and
     * cannot rotate (no accelerometer, or a car/desk UI mode).
     * A failed probe says false.
     */
    public static boolean landscapeOnly(Activity a) {
        // The bench flag is checked before any system service is touched.
        if (benchLandscapeOnly) return true;
        try {
            PackageManager pm = a.getPackageManager();
            Display d = a.getWindowManager().getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            d.getRealMetrics(dm);
            int rot = d.getRotation();
            // At rotation 0 or 180 the real metrics keep the natural orientation, and at 90 or 270
            // they are swapped. So a phone at rotation 90 reporting 2400x1080 gives height greater
            // than width as false, meaning its natural orientation is portrait.
            boolean naturalRotation = rot == android.view.Surface.ROTATION_0 || rot == android.view.Surface.ROTATION_180;
            boolean naturalLandscape = naturalRotation ? dm.widthPixels > dm.heightPixels : dm.heightPixels > dm.widthPixels;
            SensorManager sm = (SensorManager) a.getSystemService(Context.SENSOR_SERVICE);
            boolean hasAccel = sm != null && sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
            // The mask keeps only the UI mode type and drops bits such as night mode, which
            // landscapeOnlyFor compares against CAR and DESK.
            int uiMode = a.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
            // The argument order must match landscapeOnlyFor, where the computed orientation
            // arrives as naturalLandscape.
            return landscapeOnlyFor(
                    pm.hasSystemFeature(PackageManager.FEATURE_SCREEN_PORTRAIT),
                    pm.hasSystemFeature(PackageManager.FEATURE_SCREEN_LANDSCAPE),
                    pm.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE),
                    naturalLandscape, hasAccel, uiMode);
        } catch (Throwable e) {
            // Any failure, including a missing service or a throwing display call, is reported as
            // not landscape-only.
            return false;
        }
    }

    /** Whether the physical display's smallest side reaches the tablet
     * breakpoint, measured from the maximum window bounds (API 30+) or the
     * real display metrics. Falls back to {@link #tablet} if the probe fails. */
    public static boolean tabletDisplay(Activity a) {
        try {
            int width;
            int height;
            // getMaximumWindowMetrics exists only from API 30, so older versions read the real
            // display metrics instead.
            if (Build.VERSION.SDK_INT >= 30) {
                Rect bounds = a.getWindowManager().getMaximumWindowMetrics().getBounds();
                width = bounds.width();
                height = bounds.height();
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                a.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                width = dm.widthPixels;
                height = dm.heightPixels;
            }
            float density = a.getResources().getDisplayMetrics().density;
            // The density check avoids dividing by zero. For example, 1600x2560 pixels at density
            // 2.0 gives min 1600 / 2 = 800dp, which is a tablet.
            return density > 0f && tabletFor(Math.round(Math.min(width, height) / density));
        } catch (Throwable e) {
            // On failure the answer falls back to the configuration's smallest width or the
            // landscapeOnlyDisplay flag.
            return tablet(a);
        }
    }

    /** Pure classification of {@link #landscapeOnly} from its observable
     * inputs (testable). */
    public static boolean landscapeOnlyFor(boolean screenPortrait, boolean screenLandscape,
            boolean automotive, boolean naturalLandscape, boolean hasAccelerometer, int uiModeType) {
        // Automotive devices always get the landscape layouts.
        if (automotive) return true;
        // Declared landscape without portrait.
        if (screenLandscape && !screenPortrait) return true;
        // Not landscape in its natural orientation.
        if (!naturalLandscape) return false;
        // A device that can rotate only stays landscape in car or desk mode.
        if (hasAccelerometer) {
            // Expects only the masked type bits, as produced by landscapeOnly.
            int mode = uiModeType;
            if (mode != Configuration.UI_MODE_TYPE_CAR
                    && mode != Configuration.UI_MODE_TYPE_DESK) return false;
        }
        // Reached only for a panel that is landscape in its natural orientation and either has no
        // accelerometer or is in car or desk mode.
        return true;
    }

    /** Forces {@link #landscapeOnly} to report true. */
    public static volatile boolean benchLandscapeOnly;

    /** Whether the current configuration gets the two-pane layout. */
    public static boolean twoPane(Configuration cfg) {
        // Reads the shared landscapeOnlyDisplay flag, so the result changes once a caller sets it.
        return twoPaneFor(cfg.smallestScreenWidthDp, cfg.screenWidthDp, landscapeOnlyDisplay);
    }

    /** Whether the nav rail is shown: always with two panes, otherwise when
     * the window is both short and wide. */
    public static boolean rail(Configuration cfg) {
        boolean twoPane = twoPane(cfg);
        // A phone in landscape at 800x400dp with smallest width 400 is not two-pane. Its height of
        // 400 is under 520 and its width is at least 560 and greater than the height, so it gets
        // the rail.
        return twoPane || railFor(cfg.screenWidthDp, cfg.screenHeightDp, twoPane);
    }

    /** Width and height in dp available to the intercom page: the intercom
     * pane in two-pane mode, the window minus the rail and its divider with
     * the rail, otherwise the window minus the tab bar. */
    public static int[] intercomPageDp(int smallestWidthDp, int widthDp, int heightDp,
            boolean landscapeOnly, boolean landscape) {
        // A 1280x800dp tablet is two-pane, so the page is round(1280 * 0.38) = 486dp wide and
        // 800dp tall.
        if (twoPaneFor(smallestWidthDp, widthDp, landscapeOnly)) {
            return new int[]{intercomPaneDp(widthDp), heightDp};
        }
        if (railFor(widthDp, heightDp, false)) {
            // An 800x400dp window gives 800 - 92 - 1 = 707dp, where the extra 1dp is the divider.
            return new int[]{widthDp - RAIL_DP - 1, heightDp};
        }
        // In portrait the 66dp tab bar is taken from the height, and in landscape the 50dp bar is.
        return new int[]{widthDp, heightDp - tabBarDp(landscape)};
    }

    /** Width of the intercom pane: 38% of the window, kept between 400 and 520dp. */
    public static int intercomPaneDp(int widthDp) {
        // The clamp wins at both ends: 1000dp gives 380, which is raised to 400, and 1600dp gives
        // 608, which is capped at 520.
        return Math.max(400, Math.min(520, Math.round(widthDp * 0.38f)));
    }

    /** Tab bar height in dp. */
    public static int tabBarDp(boolean landscape) {
        return landscape ? 50 : 66;
    }

    /** Pure twoPane for a given dp pair (testable). */
    public static boolean twoPaneFor(int smallestWidthDp, int widthDp) {
        return twoPaneFor(smallestWidthDp, widthDp, false);
    }

    /** Two panes need a tablet (or a landscape-only display) and an EXPANDED width. */
    public static boolean twoPaneFor(int smallestWidthDp, int widthDp, boolean landscapeOnly) {
        // A landscape-only display skips the smallest-width test but still needs at least 840dp of
        // current width.
        return (landscapeOnly || tabletFor(smallestWidthDp)) && of(widthDp) == Cls.EXPANDED;
    }

    /** Pure rail for a given dp pair (testable). */
    public static boolean railFor(int widthDp, int heightDp, boolean twoPane) {
        // A height of zero or less is treated as unknown and never gets the rail.
        return !twoPane && heightDp > 0 && heightDp < SHORT_H_DP
                && widthDp >= RAIL_MIN_W_DP && widthDp > heightDp;
    }

    /**
     * The breakpoint is inclusive, so exactly 600dp counts as a tablet.
     */
    public static boolean tabletFor(int smallestWidthDp) {
        return smallestWidthDp >= TABLET_SW_DP;
    }

    static final String PTT_SIDE_KEY = "pttSide";

    /** Stored PTT side preference. */
    public static String pttSide(Context c) {
        // The "radio" preferences file is shared with setPttSide, and a missing key reads as auto.
        SharedPreferences sp = c.getSharedPreferences("radio", Context.MODE_PRIVATE);
        return pttSideOf(sp.getString(PTT_SIDE_KEY, PTT_AUTO));
    }

    /** PTT side values. */
    public static final String PTT_LEFT = "left", PTT_RIGHT = "right", PTT_AUTO = "auto";

    /** Normalizes a stored value: anything but left or right means auto. */
    public static String pttSideOf(String stored) {
        // Comparing from the constant side means a null stored value also becomes auto.
        if (PTT_LEFT.equals(stored) || PTT_RIGHT.equals(stored)) return stored;
        return PTT_AUTO;
    }

    public static void setPttSide(Context c, String side) {
        // The side is normalized before storing, so only left, right or auto is ever written.
        // apply writes asynchronously, but pttSide reads from the same preferences object.
        c.getSharedPreferences("radio", Context.MODE_PRIVATE).edit().putString(PTT_SIDE_KEY, pttSideOf(side)).apply();
    }

    /** Whether the intercom pane sits on the right. */
    public static boolean intercomPaneRight(String pttSide) {
        // With auto or left the pane stays on the left.
        return PTT_RIGHT.equals(pttSide);
    }

    /** Whether the side column sits on the left. */
    public static boolean sideColumnLeft(String pttSide) {
        // Auto and right both leave the side column on the right.
        return PTT_LEFT.equals(pttSide);
    }

    /** Whether the landscape layout is used: two panes, the rail, or the car UI. */
    public static boolean landscapeLayout(android.content.res.Configuration cfg, boolean carUi) {
        // A car UI forces the landscape layout even when the window earns neither two panes nor
        // the rail.
        return twoPane(cfg) || rail(cfg) || carUi;
    }

    /** Whether the rail sits on the right: only outside two-pane mode with PTT on the left. */
    public static boolean railRight(String pttSide, boolean twoPane) {
        // In two-pane mode the rail always stays on the left, whatever the PTT side.
        return !twoPane && PTT_LEFT.equals(pttSide);
    }

    /** Tile grid columns: one per 240dp, between 2 and 4. */
    public static int tileColumnsFor(int widthDp) {
        // Integer division floors before clamping: 400dp gives 1, raised to 2; 1000dp gives 4;
        // 1200dp gives 5, capped at 4.
        return Math.max(2, Math.min(4, widthDp / 240));
    }
}
