/*
 * Keeps an in-memory, capped list of other apps' notifications plus one base64 PNG icon per
 * package, and manages whether the notification listener component is enabled. keep filters a
 * posted notification, appName picks its label and put stores it, while remove and clear drop
 * entries. Readers use list, iconOf and changes; every one is synchronized on the class, so each
 * sees a consistent snapshot. setSwitch and applyComponent tie a preference and the admin gate to
 * the component's enabled state, clearing everything when it is turned off, and settingsIntent and
 * accessGranted help the user grant listener access.
 */
package com.zalbemex;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Holds the device's own notices so the web app can show them.
 * Every read/write is synchronized on the class, since the listener and its readers run on
 * different threads.
 *
 * Only small normalised strings, plus a base64 icon per package, are kept; nothing is written
 * to disk and everything is lost on process death.
 */
public final class PhoneNotices {

    /** The restriction id that administers notices. */
    public static final String RESTRICTION_ID = "notifications";
    /** Default position of the notices switch; the admin gate sits separately in front of it. */
    static final boolean SWITCH_DEFAULT = true;

    /** One retained notice. These strings come from another app; they are for display only. */
    public static final class Notice {
        public final String key;
        public final String pkg;
        public final String app;   // human label for the app
        public final String title;
        public final String text;
        /**
         * The only sort key used by list, which puts the largest value first.
         */
        public final long when;

        Notice(String key, String pkg, String app, String title, String text, long when) {
            this.key = key; this.pkg = pkg; this.app = app;
            this.title = title; this.text = text; this.when = when;
        }
    }

    /** Capacity caps: when full the OLDEST entry is dropped. */
    static final int MAX = 40;
    /**
     * Cap for the body text; titles are clipped to a fixed 120 in put.
     */
    static final int TEXT_MAX = 300;

    /**
     * Insertion order doubles as age: the first key is the oldest and is evicted first, which is
     * why put removes a key before re-inserting it.
     */
    private static final LinkedHashMap<String, Notice> current = new LinkedHashMap<>();
    /**
     * Keyed by package, not by notice, so several notices from one app share one entry; clear is
     * the only place that empties it.
     */
    private static final Map<String, String> icons = new HashMap<>();
    /** Generation counter: advances on every put/remove/clear that changes something. */
    private static long changes;

    private PhoneNotices() {}

    // ---- persistence (plain SharedPreferences "web") ----

    private static SharedPreferences prefs(Context c) {
        // The "web" preferences file; only the "notices" boolean is read or written here.
        return c.getSharedPreferences("web", Context.MODE_PRIVATE);
    }

    /** The administer switch. */
    public static boolean switchOn(Context c) {
        return prefs(c).getBoolean("notices", SWITCH_DEFAULT);
    }

    /**
     * The deciding value that governs the listener's registration:
     * switchOn(c) && Restricted.effective(c).adminAllowed(RESTRICTION_ID).
     */
    public static boolean wanted(Context c) {
        // Both must hold: an enabled switch is overridden when the admin gate denies the
        // restriction, and an allowed restriction does nothing while the switch is off.
        return switchOn(c) && Restricted.effective(c).adminAllowed(RESTRICTION_ID);
    }

    /** The service component. */
    public static ComponentName component(Context c) {
        return new ComponentName(c, PhoneNoticeListener.class);
    }

    /**
     * Flip administer. Writes the switch and immediately synchronises the listener component to
     * wanted(c).
     */
    public static void setSwitch(Context c, boolean on) {
        // apply() writes to disk asynchronously but updates the in-memory value at once, so
        // wanted(c) in applyComponent already sees the new switch.
        prefs(c).edit().putBoolean("notices", on).apply();
        applyComponent(c);
    }

    /**
     * Enables or disables the listener component (without killing the app) to match wanted(c).
     * When disabling, clears all state and stops the listener; when enabling and access is
     * granted, requests a rebind so the system can bind immediately.
     */
    public static void applyComponent(Context c) {
        boolean enable = wanted(c);
        try {
            // Any failure is swallowed, so the cleanup or rebind below still runs.
            c.getPackageManager().setComponentEnabledSetting(component(c),
                    enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (Throwable ignored) {}
        // Turning off forgets every held notice and icon, bumping changes if anything was held.
        if (!enable) { clear(); PhoneNoticeListener.stop(); }
        else if (accessGranted(c)) {
            // Rebind is only requested when access is granted; failures are ignored.
            try { NotificationListenerService.requestRebind(component(c)); }
            catch (Throwable ignored) {}
        }
    }

    /**
     * Does the user currently hold Notification Listener access for our component?
     * Asks the NotificationManager first; otherwise checks whether the component appears in the
     * secure setting "enabled_notification_listeners".
     */
    public static boolean accessGranted(Context c) {
        try {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            // When the manager is available its answer is final, even when false; the secure
            // setting is read only when the manager is missing or the call throws.
            if (nm != null) return nm.isNotificationListenerAccessGranted(component(c));
        } catch (Throwable ignored) {}
        String enabled = Settings.Secure.getString(c.getContentResolver(), "enabled_notification_listeners");
        // A plain substring test for the flattened component name; a null setting means no access.
        return enabled != null && enabled.contains(component(c).flattenToString());
    }

    /**
     * An intent that opens the system "Notification access" screen, or null when there is no such
     * activity to open or the device is a low-RAM device.
     */
    public static Intent settingsIntent(Context c) {
        try {
            ActivityManager am = c.getSystemService(ActivityManager.class);
            // Low-RAM devices get null at once, before any intent is tried.
            if (am != null && am.isLowRamDevice()) return null;
        } catch (Throwable ignored) {}
        PackageManager pm = c.getPackageManager();
        Intent to = null;
        // From API 30 the detail screen for this one component is tried first; resolveActivity
        // confirms that some activity can handle it.
        if (Build.VERSION.SDK_INT >= 30) {
            Intent direct = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS)
                    .putExtra(Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                              component(c).flattenToString());
            if (direct.resolveActivity(pm) != null) to = direct;
        }
        // Falls back to the general listener list; when neither intent resolves, null is returned.
        if (to == null) {
            Intent overview = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            if (overview.resolveActivity(pm) != null) to = overview;
        }
        return to;
    }

    // ---- heuristic ----

    /**
     * Whether a posted notification is worth keeping. Skips our own, ongoing and
     * foreground-service ones, group summaries, those with an icon id of -1, and those whose
     * title and text are both blank.
     */
    public static boolean keep(String ownPackage, String posterPackage, int flags, int iconResId,
                               CharSequence title, CharSequence text) {
        // A null poster package is rejected, as is our own package.
        if (posterPackage == null || posterPackage.equals(ownPackage)) return false;
        if ((flags & (Notification.FLAG_ONGOING_EVENT | Notification.FLAG_FOREGROUND_SERVICE)) != 0) return false;
        if ((flags & Notification.FLAG_GROUP_SUMMARY) != 0) return false;
        if (iconResId == -1) return false;
        // A notice is dropped only when both are blank; a title alone or a text alone is enough to
        // keep it.
        if (blank(title) && blank(text)) return false;
        return true;
    }

    private static boolean blank(CharSequence s) {
        // Whitespace-only text counts as blank.
        return s == null || s.toString().trim().isEmpty();
    }

    // ---- normalisation ----

    /** Trim and cap an untrusted CharSequence to {@code max} chars for display, ending in an
     *  ellipsis when cut. */
    static String clip(CharSequence s, int max) {
        if (s == null) return "";
        String t = s.toString().trim();
        if (t.length() <= max) return t;
        // The cut keeps max - 1 chars and adds one ellipsis, so the result is exactly max chars: a
        // 130-char title with max 120 becomes 119 chars plus the ellipsis. Trimming happens first,
        // so surrounding spaces never count.
        return t.substring(0, max - 1) + "\u2026";
    }

    // ---- list ----

    /**
     * Add or replace a notice under a key. When the list exceeds MAX the OLDEST (insertion
     * order) entry is dropped. Putting an existing key moves it to the newest position (remove
     * then re-insert). Bumps changes once. The icon map is keyed to the pkg string.
     */
    static synchronized void put(String key, String pkg, String app,
                                 Supplier<Drawable> iconLazy, String title, String text,
                                 long when) {
        // Removing first moves an existing key to the newest end; a plain put on a LinkedHashMap
        // would leave it in its old position.
        current.remove(key);
        current.put(key, new Notice(key, pkg, app, clip(title, 120), clip(text, TEXT_MAX), when));
        // Evicts from the head of the insertion order: with 40 held and a new key added, the size
        // reaches 41 and the first-inserted key is dropped, leaving 40.
        while (current.size() > MAX) {
            String oldest = current.keySet().iterator().next();
            current.remove(oldest);
        }
        // The supplier runs only when the package has no usable icon, and it runs while the class
        // lock is held. A null from png is stored and reads as absent, so the next put for that
        // package tries to render the icon again.
        if (icons.get(pkg) == null) icons.put(pkg, png(iconLazy.get()));
        // Bumped on every put, even when the new notice matches the one it replaced.
        changes++;
    }

    /**
     * Drop the one notice for this exact key and bump changes once.
     */
    static synchronized void remove(String key) {
        // Unknown keys change nothing and leave the counter alone.
        if (current.remove(key) != null) changes++;
    }

    /**
     * Forget everything and bump changes once if anything was held.
     */
    public static synchronized void clear() {
        // Checked before clearing, so a clear on empty state does not bump the counter.
        if (!current.isEmpty() || !icons.isEmpty()) changes++;
        current.clear();
        icons.clear();
    }

    public static synchronized long changes() {
        // A reader can compare two readings; any difference means the notices or icons changed in
        // between.
        return changes;
    }

    /**
     * A new list, newest-first by `when` descending. Never mutates {@code current}.
     */
    public static synchronized List<Notice> list() {
        // A copy is taken under the lock, so later puts do not affect the returned list.
        List<Notice> l = new ArrayList<>(current.values());
        // Descending by when; List.sort is stable, so notices with equal times keep their
        // insertion order, oldest-inserted first.
        l.sort((a, b) -> Long.compare(b.when, a.when));
        return l;
    }

    /** The base64 PNG for the app behind a package, or null when it couldn't be rendered. */
    public static synchronized String iconOf(String pkg) {
        return icons.get(pkg);
    }

    // ---- helpers ----

    /**
     * Pick the best human label for a notice from the three candidates in order; a candidate
     * that is null, blank or equal to the {@code fallback} is skipped, and the fallback is
     * returned when none remains.
     */
    static String appName(String settingAppName, String labelForPackage, String pkg, String fallback) {
        // Candidates are tried in this fixed order. For example, a null setting name, the label
        // "Mail " and the fallback "App" yield "Mail".
        for (String candidate : new String[]{settingAppName, labelForPackage, pkg}) {
            // The trimmed value is compared with the fallback, so a candidate that only repeats
            // the fallback is skipped like a blank one.
            if (candidate != null && !candidate.trim().isEmpty() && !candidate.trim().equals(fallback)) {
                return candidate.trim();
            }
        }
        return fallback;
    }

    /**
     * Render a Drawable to a 48px base64 PNG (no line wraps). Returns null when {@code d == null}
     * or on any rendering failure.
     */
    static String png(Drawable d) {
        if (d == null) return null;
        try {
            // The icon is always 48x48 ARGB, whatever the drawable's own size; setBounds scales
            // the drawable into that square.
            Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            d.setBounds(0, 0, 48, 48);
            d.draw(canvas);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
            // The bitmap is recycled only after compression, when its pixels already sit in the
            // stream as PNG bytes.
            b.recycle();
            // NO_WRAP keeps the base64 on one line.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (Throwable t) {
            return null;
        }
    }
}
