/*
 * Decides whether the firmware catalogue offers a newer image for the connected radio and posts a
 * notification once per offered tag. run is the entry point: with no usable device or no reported
 * version it clears the stored offer. Otherwise it refreshes the catalogue at most once a day
 * while the check is enabled, plans from the cached copy, stores the offered tag with the reported
 * version for offerFor, and notifies only for tags not yet recorded. All state lives in one
 * private preferences file, under the keys enabled, fetchedAt, offerTag, offerFor and notified.
 */
package com.zalbemex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalbemex.radio.fw.FirmwareCatalog;
import com.zalbemex.radio.fw.FirmwareUpdates;
import com.zalbemex.radio.i18n.Txt;

import java.util.HashSet;
import java.util.Set;

/**
 * Checks the firmware catalogue for a newer image for the connected radio and notifies once per
 * offer. The decision itself is {@link FirmwareUpdates#plan}.
 * <p>
 * The catalogue is fetched at most once a day and read from the cached copy in between.
 */
public final class FirmwareUpdateCheck {
    private FirmwareUpdateCheck() {}

    private static final String TAG = "FirmwareUpdateCheck";
    private static final String PREFS = "fwupdate";
    private static final String CHANNEL = "fwupdate";
    /**
     * A fixed id means a later offer replaces the earlier notification instead of adding another.
     */
    private static final int NOTIFY_ID = 6100;
    /** Fetch at most once a day, however often the app opens. */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** Whether the check is on; on by default. */
    public static boolean enabled(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", true);
    }

    public static void setEnabled(Context c, boolean on) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", on).apply();
    }

    /** The device as the catalogue names it, or null when the profile has no firmware loader. */
    public static String device(Context c, DeviceProfile p) {
        // The catalogue is consulted only when the profile has the generic firmware loader or the
        // agold loader.
        if (p == null || (!p.firmwareLoader() && !p.agoldLoader(c))) return null;
        return FirmwareUpdates.deviceFor(p.id);
    }

    /** The plan for the connected device. */
    public static FirmwareUpdates.Plan plan(Context c, DeviceProfile p, String reported) {
        FirmwareCatalog.Doc doc = FirmwareCatalog.cached(c);
        // Only the cached catalogue is read here; with none cached, plan receives null images.
        return FirmwareUpdates.plan(doc == null ? null : doc.images, device(c, p), reported,
                BuildConfig.VERSION_CODE);
    }

    /** Remembers what this connection's plan offered and for which reported version. A null
     *  plan clears the last offer. */
    public static void remember(Context c, String reported, FirmwareUpdates.Plan plan) {
        // Both keys go in one edit. A missing plan or offer stores an empty tag, which offerFor
        // then returns.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("offerTag", plan != null && plan.offer != null ? plan.offer.tag : "")
                .putString("offerFor", reported != null ? reported.trim() : "")
                .apply();
    }

    /** The tag offered for this exact reported version, or empty. */
    public static String offerFor(Context c, String reported) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String r = reported == null ? "" : reported.trim();
        // The trimmed version must match exactly, so an offer stored for one version is not shown
        // once the radio reports another.
        return !r.isEmpty() && r.equals(p.getString("offerFor", "")) ? p.getString("offerTag", "") : "";
    }

    /** Throttled catalogue fetch, plan, and one notification per new offer. Returns the plan. */
    public static synchronized FirmwareUpdates.Plan run(Context c, DeviceProfile profile, String reported) {
        String version = reported == null ? "" : reported.trim();
        if (device(c, profile) == null || version.isEmpty()) {
            /* Nothing to judge: clear the last offer. */
            remember(c, version, null);
            return new FirmwareUpdates.Plan();
        }
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        boolean on = enabled(c);
        long now = System.currentTimeMillis();
        long lastFetch = p.getLong("fetchedAt", 0);
        // The time is stored before fetching, so a failing fetch waits a day before the next try.
        // A clock set back before the last fetch also triggers one.
        if (on && (now - lastFetch > DAY_MS || now < lastFetch)) {
            p.edit().putLong("fetchedAt", now).apply();
            try {
                FirmwareCatalog.fetch(c);
            } catch (Throwable t) {
                Log.w(TAG, "fetch: " + t);
            }
        }
        FirmwareUpdates.Plan plan = plan(c, profile, version);
        remember(c, version, plan);
        // The stored set is copied, because the set returned by getStringSet must not be changed
        // in place.
        Set<String> shown = new HashSet<>(p.getStringSet("notified", new HashSet<String>()));
        if (FirmwareUpdates.shouldNotify(plan, on, shown)) {
            // The tag is recorded before posting, so a post that fails is not repeated for that
            // tag.
            shown.add(plan.offer.tag);
            p.edit().putStringSet("notified", shown).apply();
            post(c, plan.offer);
        }
        return plan;
    }

    /** Posts the update notification, which opens the app's firmware screen. */
    private static void post(Context c, FirmwareCatalog.Image offer) {
        try {
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;
            // The channel is created on every post; creating one that already exists does not add
            // a second.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL,
                    Txt.s(R.string.service_channel_firmware), NotificationManager.IMPORTANCE_DEFAULT));
            Notification.Builder b = new Notification.Builder(c, CHANNEL);
            // NEW_TASK lets the intent start from a notification, SINGLE_TOP reuses a MainActivity
            // already on top, and the extra asks for the firmware screen.
            Intent open = new Intent(c, MainActivity.class)
                    .putExtra("com.zalbemex.radio.firmware", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            /* The image's own summary, or the generic text when it has none. */
            String text = (offer.summary == null || offer.summary.trim().isEmpty())
                    ? Txt.s(R.string.service_fw_update_text) : offer.summary.trim();
            b.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle(Txt.s(R.string.service_fw_update_title, offer.tag))
                    .setContentText(text)
                    .setStyle(new Notification.BigTextStyle().bigText(text))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(c, 11, open,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            nm.notify(NOTIFY_ID, b.build());
        } catch (Throwable t) {
            // Failures are only logged, so run still returns its plan.
            Log.w(TAG, "notify: " + t);
        }
    }
}
