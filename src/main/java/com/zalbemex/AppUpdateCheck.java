/*
 * Decides whether a newer app release should be announced and posts a notification for it, keeping
 * all of its state in one private preferences file: the enabled toggle, the skipped version, the
 * last notified version, and the timestamps of the last attempt and last successful fetch. run is
 * the only entry point that does network work. It first passes the toggle, busy and time gates,
 * then fetches releases through Updater, picks an offer with UpdatePaths, filters it through
 * shouldNotify, and finally calls post. The notification's skip button reaches Receiver, which
 * calls skip to record the version and withdraw the notification.
 */
package com.zalbemex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalbemex.radio.i18n.Txt;

import java.util.List;

/**
 * Checks for a newer <b>app</b> build. The release list comes from the shared
 * {@link Updater} fetch; this only adds the app-specific policy: offer a release
 * only when it is <b>newer than this build</b>, and honour a <b>skipped</b> release.
 *
 * <p>It runs at most once a day (with an hourly retry after a failed attempt and a
 * {@value #START_FLOOR_MS} ms floor on app-start), never overlaps another check,
 * honours the user's toggle and the skipped release, and posts a notification
 * that opens the updates view.</p>
 */
public final class AppUpdateCheck {

    private static final String TAG = "AppUpdateCheck";

    private static final String PREFS = "appupdate";
    private static final int NOTIFY_ID = 6101;
    private static final String CHANNEL = "appupdate";
    /**
     * The gates compare these spans against wall-clock milliseconds from System.currentTimeMillis,
     * so all three values are in milliseconds.
     */
    static final long DAY_MS = 86_400_000L;
    static final long RETRY_MS = 3_600_000L;
    /** App-start throttle: skip when the last attempt was this recent. */
    static final long START_FLOOR_MS = 600_000L;
    static final String ACTION_SKIP = "com.zalbemex.radio.appupdate.SKIP";

    private AppUpdateCheck() {}

    public static boolean enabled(Context ctx) {
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The check is on by default, so only an explicit setEnabled(false) turns it off.
        return p.getBoolean("enabled", true);
    }

    public static void setEnabled(Context ctx, boolean on) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", on).apply();
    }

    /** The release the user chose to skip, or "". */
    public static String skipped(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("skipped", "");
    }

    /** Remember this release as skipped and withdraw its notification. */
    public static void skip(Context ctx, String version) {
        // A missing or empty version is ignored, so an empty "skipped" value always means that
        // nothing has been skipped.
        if (version == null || version.isEmpty()) return;
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("skipped", version).apply();
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // This uses the same NOTIFY_ID as post, so it removes whichever update notification is
            // currently shown.
            if (nm != null) nm.cancel(NOTIFY_ID);
        } catch (Throwable ignored) {}
    }

    /** True when the version is not newer than the skipped release. */
    static boolean isSkipped(String version, String skipped) {
        // Skipping covers the named release and everything Updater.compareVersions ranks at or
        // below it. For example, if "1.2.0" is skipped, "1.1.5" stays hidden, but a later "1.3.0"
        // is offered again.
        return version != null && skipped != null && !skipped.isEmpty()
                && Updater.compareVersions(version, skipped) <= 0;
    }

    /** A prerelease build (version with a '-') follows beta releases. */
    static boolean followsBeta(String currentVersion) {
        return currentVersion != null && currentVersion.contains("-");
    }

    /**
     * What the repo offers right now: the newest release if strictly newer than
     * the installed version, else null while up-to-date.
     */
    static Updater.Release offer(List<Updater.Release> releases, String currentVersion) {
        if (releases == null || currentVersion == null || currentVersion.trim().isEmpty()) return null;
        // The current version is trimmed before it is compared, while followsBeta sees the
        // untrimmed string. A version containing '-' makes the path follow beta releases.
        UpdatePaths.Path path = UpdatePaths.path(releases, currentVersion.trim(), followsBeta(currentVersion));
        return path.newer ? path.newest : null;
    }

    /** Notify only for a newer, NEW (≠ last notified) release, ON, not busy, not skipped. */
    static boolean shouldNotify(Updater.Release offer, boolean enabled, boolean busy,
                                String notified, String skipped, boolean atStart) {
        // On the periodic path, if "1.2.0" was already notified and the offer is still "1.2.0",
        // the comparison gives 0, so no second notification is posted.
        return offer != null && enabled && !busy && !isSkipped(offer.version, skipped)
                // On the app-start path notify whatever is offered even if already notified;
                // the periodic path still requires a NEW version so it doesn't spam.
                && (atStart || notified == null || notified.isEmpty()
                    || Updater.compareVersions(offer.version, notified) > 0);
    }

    public interface Busy { boolean now(); }

    /**
     * Run one guarded check. Returns the offered release when a notification was
     * posted, otherwise null. Returns early while disabled or busy.
     *
     * @param atStart true on the app-start path; false on the periodic path.
     *                On the start path the check only runs when the last attempt is
     *                older than {@link #START_FLOOR_MS}; on the periodic path the day
     *                gate applies.
     */
    public static synchronized Updater.Release run(Context ctx, Busy busy, boolean atStart) {
        // Because the method is synchronized, concurrent callers run one after another and never
        // overlap.
        if (!enabled(ctx) || busy.now()) return null;
        SharedPreferences p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // For example, if okAt is 25 h ago and triedAt is 2 h ago, the periodic check is due. If
        // triedAt is only 30 min ago, the periodic check waits. At start, an attempt 5 min ago
        // (300000 ≤ 600000) skips the check.
        if (atStart ? !dueAtStart(now, p.getLong("triedAt", 0L))
                    : !due(now, p.getLong("okAt", 0L), p.getLong("triedAt", 0L))) return null;
        // triedAt is written before the fetch, so a fetch that throws still counts as an attempt,
        // which limits retries to the hourly gate.
        p.edit().putLong("triedAt", now).apply();

        List<Updater.Release> releases;
        try { releases = Updater.fetchAll(100); }
        catch (Throwable t) { Log.w(TAG, "fetch: " + t.getMessage()); return null; }
        // okAt is only recorded after a successful fetch. A failure therefore leaves the daily
        // gate open and waiting only on RETRY_MS.
        p.edit().putLong("okAt", now).apply();

        // BuildConfig.VERSION_NAME is the version compared against here, and because it contains
        // '-' it follows beta releases.
        Updater.Release offer = offer(releases, BuildConfig.VERSION_NAME);
        // enabled and busy are read again because the fetch takes time, and either may have
        // changed since the first check.
        if (!shouldNotify(offer, enabled(ctx), busy.now(),
                p.getString("notified", ""), p.getString("skipped", ""), atStart)) {
            // Newer but blocked only by Busy: clear okAt (keep triedAt) so a later check can notify.
            if (offer != null && busy.now()) p.edit().putLong("okAt", 0L).apply();
            return null;
        }
        // The version is stored as notified before posting, so a failure inside post still counts
        // as notified for the periodic path.
        p.edit().putString("notified", offer.version).apply();
        post(ctx, offer);
        return offer;
    }

    private static void post(Context ctx, Updater.Release r) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // The channel is created on every post. Creating a channel whose ID already exists
            // does not add a second one.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                    Txt.s(R.string.service_channel_app_update),
                    NotificationManager.IMPORTANCE_DEFAULT));
            Notification.Builder b = new Notification.Builder(ctx, CHANNEL);
            Intent about = new Intent(ctx, MainActivity.class)
                    .putExtra("com.zalbemex.radio.updates", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            String text = Txt.s(UpdatePaths.isBeta(r)
                            ? R.string.service_app_update_text_beta
                            : R.string.service_app_update_text,
                    r.version);
            b.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(Txt.s(R.string.service_app_update_title, r.version))
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(ctx, 12, about,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            Intent skip = new Intent(ctx, Receiver.class).setAction(ACTION_SKIP)
                    .putExtra("version", r.version);
            b.addAction(new Notification.Action.Builder(null, Txt.s(R.string.device_update_skip),
                    PendingIntent.getBroadcast(ctx, 13, skip,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT)).build());
            // Reusing NOTIFY_ID replaces any earlier update notification instead of stacking new
            // ones.
            nm.notify(NOTIFY_ID, b.build());
        } catch (Throwable t) {
            // Any failure while building or posting is only logged, so run still returns the
            // offer.
            Log.w(TAG, "notify: " + t);
        }
    }

    /** Handles the notification's skip action. */
    public static class Receiver extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent i) {
            // Broadcasts with any other action are dropped. A missing version extra arrives as
            // null, and skip ignores it.
            if (i == null || !ACTION_SKIP.equals(i.getAction())) return;
            skip(ctx, i.getStringExtra("version"));
        }
    }

    /** Day and retry gate: check at most once a day, retry at most hourly. */
    static boolean due(long now, long okAt, long triedAt) {
        // A clock that moves backwards (now less than the stored time) reopens each gate, so a bad
        // timestamp from the future cannot block checks indefinitely.
        return (now - okAt > DAY_MS || now < okAt)
                && (now - triedAt > RETRY_MS || now < triedAt);
    }

    /**
     * App-start gate: only fetch when the last attempt is older than
     * {@link #START_FLOOR_MS} (or the clock went backwards).
     */
    static boolean dueAtStart(long now, long lastTriedAt) {
        return now - lastTriedAt > START_FLOOR_MS || now < lastTriedAt;
    }
}
