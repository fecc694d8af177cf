/*
 * Decides whether Android Auto will list this app, and posts the app's car-related notices.
 * check() first confirms Android Auto is installed and returns OK at once for a Play install.
 * Otherwise it reads Android Auto's developer preference files with one root shell command and
 * sorts the output into a State. Every result is also cached in a shared field that last()
 * returns. steps() and settingsIntent() supply the text and tap target for notifyHidden(). All
 * three notices share the "car" channel, and clearNotice() removes only the hidden-app notice,
 * using the same tag and id.
 */
package com.zalbemex.radio.car;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zalbemex.MainActivity;
import com.zalbemex.R;
import com.zalbemex.RootSetup;
import com.zalbemex.radio.i18n.Txt;

/**
 * Can Android Auto show this app?
 * <p>
 * An app installed by Google Play counts as trusted ({@link State#OK}). Otherwise
 * Android Auto's developer settings are read through root: the
 * {@code allow_unknown_sources} entry decides, and {@code developer_settings_enabled}
 * tells {@link State#OFF} from {@link State#LOCKED}. Also posts the related
 * notifications.
 */
public final class AutoTrust {

    private AutoTrust() {}

    /**
     * Package of Android Auto; used for the install check, the root file paths and all three
     * fallback intents.
     */
    public static final String GEARHEAD = "com.google.android.projection.gearhead";

    public enum State {
        /** Installed from Play, or unknown sources is enabled in Android Auto. */
        OK,
        /** Developer settings are enabled, but unknown sources is not. */
        OFF,
        /** Neither developer settings nor unknown sources were found enabled. */
        LOCKED,
        /** Android Auto isn't installed at all. */
        NO_AUTO,
        /** Couldn't even look (root call failed). */
        UNKNOWN
    }

    /**
     * Volatile so a value written by check() on one thread is visible to last() callers on others;
     * it stays UNKNOWN until check() first runs, and every return path of check() assigns it.
     */
    private static volatile State last = State.UNKNOWN;
    public static State last() { return last; }

    /** Reads both setting files in one root call unless the app came from Play. */
    public static State check(Context ctx) {
        // getPackageInfo is used only as a presence test; its result is discarded, and its
        // NameNotFoundException is the only route to NO_AUTO.
        PackageManager pm = ctx.getPackageManager();
        try {
            pm.getPackageInfo(GEARHEAD, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return last = State.NO_AUTO;
        }

        // A Play-installed app needs no developer setting.
        if (fromPlay(ctx)) return last = State.OK;

        // Only the first file (before SPLIT) is checked for allow_unknown_sources.
        String out = RootSetup.quick("cat /data/data/" + GEARHEAD
                + "/shared_prefs/action_developer_settings.xml 2>/dev/null; echo SPLIT; "
                + "cat /data/data/" + GEARHEAD
                + "/shared_prefs/action_developer_settings_temp.xml 2>/dev/null; echo END");
        // Without the marker the whole output is searched; with it, only the text before it counts
        // for unknown sources.
        String allowXml = out.contains("SPLIT") ? out.substring(0, out.indexOf("SPLIT")) : out;
        State s;
        // END appears only if the shell reached its last echo, so a missing END or a "su failed"
        // text means nothing reliable was read, and UNKNOWN then overrides any matches found.
        if (!out.contains("END") || out.contains("su failed")) {
            s = State.UNKNOWN;
        } else if (allowXml.contains("name=\"allow_unknown_sources\" value=\"true\"")) {
            s = State.OK;
        } else if (out.contains("name=\"developer_settings_enabled\" value=\"true\"")) {
            s = State.OFF;     // dev options are on, unknown sources is not
        } else {
            // Also the result when both files are missing, since cat errors go to /dev/null and
            // the output holds only the markers.
            s = State.LOCKED;
        }
        Log.i("AutoTrust", "Android Auto unknown sources: " + s);
        return last = s;
    }

    /** True if this app was installed by Google Play. */
    private static boolean fromPlay(Context ctx) {
        try {
            String installer;
            // getInstallSourceInfo exists from API 30 on; older releases fall back to the
            // deprecated getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= 30) {
                installer = ctx.getPackageManager()
                        .getInstallSourceInfo(ctx.getPackageName())
                        .getInstallingPackageName();
            } else {
                @SuppressWarnings("deprecation")
                String i = ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
                installer = i;
            }
            // A null installer, as for a sideloaded install, compares unequal to the constant and
            // gives false.
            return "com.android.vending".equals(installer);
        } catch (Throwable t) {
            // Any failure counts as not from Play, so check() goes on to the root read instead of
            // failing.
            return false;
        }
    }

    /** User-facing steps for the OFF/LOCKED states. */
    public static String steps(State s) {
        // Every state other than LOCKED, OK included, gets the OFF text.
        return Txt.s(s == State.LOCKED
                ? R.string.intercom_autotrust_steps_locked
                : R.string.intercom_autotrust_steps_off);
    }

    /**
     * Android Auto's own settings page, else its launcher activity, else the
     * system app-details screen for Android Auto.
     */
    public static Intent settingsIntent(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        // Targets Android Auto's own preferences activity; resolveActivity returning null means it
        // has none, and the launcher intent is tried next.
        Intent i = new Intent("android.intent.action.APPLICATION_PREFERENCES")
                .setPackage(GEARHEAD);
        if (i.resolveActivity(pm) == null) i = pm.getLaunchIntentForPackage(GEARHEAD);
        if (i == null) {
            i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + GEARHEAD));
        }
        // NEW_TASK is needed because the intent is started through a PendingIntent from outside an
        // activity.
        return i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    // ---- notifications ----------------------------------------------------

    /** Shows the steps to enable unknown sources; tapping opens Android Auto's settings. */
    public static void notifyHidden(Context ctx, State s) {
        try {
            // The channel is created before every notify; re-creating an existing channel id does
            // not duplicate it.
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(new NotificationChannel("car", "Android Auto",
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            String steps = steps(s);
            // The distinct request codes (31319, 31320, 31321) keep each notice's PendingIntent
            // separate; FLAG_UPDATE_CURRENT refreshes an existing one, and Android 12 and later
            // require FLAG_IMMUTABLE or FLAG_MUTABLE to be set.
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, "car")
                    .setSmallIcon(R.drawable.ic_stat_radio)
                    .setColor(0xFFFFB020)
                    .setContentTitle(Txt.s(R.string.intercom_autotrust_hidden_title))
                    .setContentText(Txt.s(R.string.intercom_autotrust_hidden_text))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(steps))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(ctx, 31319,
                            settingsIntent(ctx),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            // Tag "autotrust" with id 8 identifies this notice: posting again replaces it, and
            // clearNotice() cancels the same pair.
            NotificationManagerCompat.from(ctx).notify("autotrust", 8, b.build());
        } catch (Throwable ignore) {}
    }

    /** Notice about a USB drop; tx and rx fill in the texts, tapping opens the app. */
    public static void notifyUsbDrop(Context ctx, String tx, String rx, boolean serviceAlive) {
        try {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(new NotificationChannel("car", "Android Auto",
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            // serviceAlive selects the car variant of both title and long text, while the short
            // text always carries tx and rx.
            String title = Txt.s(serviceAlive
                    ? R.string.intercom_autotrust_usb_title_car
                    : R.string.intercom_autotrust_usb_title);
            String steps = Txt.s(serviceAlive
                    ? R.string.intercom_autotrust_usb_text_car
                    : R.string.intercom_autotrust_usb_text, tx, rx);
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, "car")
                    .setSmallIcon(R.drawable.ic_stat_radio)
                    .setColor(0xFFFFB020)
                    .setContentTitle(title)
                    .setContentText(Txt.s(R.string.intercom_autotrust_usb_short, tx, rx))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(steps))
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(ctx, 31320,
                            new Intent(ctx, MainActivity.class),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            // Its own tag and id let it coexist with the hidden-app notice, and clearNotice()
            // leaves it in place.
            NotificationManagerCompat.from(ctx).notify("usbdrop", 9, b.build());
        } catch (Throwable ignore) {}
    }

    /** Notice that the app could not be loaded in the car; it expires after ten minutes. */
    public static void notifyNotLoaded(Context ctx) {
        try {
            NotificationManager nm = (NotificationManager)
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(new NotificationChannel("car", "Android Auto",
                        NotificationManager.IMPORTANCE_DEFAULT));
            }
            String text = Txt.s(R.string.intercom_autotrust_notloaded_text);
            // Besides auto-cancel on tap, setTimeoutAfter has the system withdraw the notice after
            // 600000 ms if it is still shown.
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, "car")
                    .setSmallIcon(R.drawable.ic_stat_radio)
                    .setColor(0xFFFFB020)
                    .setContentTitle(Txt.s(R.string.intercom_autotrust_notloaded_title))
                    .setContentText(Txt.s(R.string.intercom_autotrust_notloaded_short))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                    .setAutoCancel(true)
                    .setTimeoutAfter(10 * 60 * 1000L)
                    .setContentIntent(PendingIntent.getActivity(ctx, 31321,
                            new Intent(ctx, MainActivity.class),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationManagerCompat.from(ctx).notify("notloaded", 10, b.build());
        } catch (Throwable ignore) {}
    }

    /**
     * Only the hidden-app notice (tag "autotrust", id 8) is cancelled; any failure is ignored.
     */
    public static void clearNotice(Context ctx) {
        try { NotificationManagerCompat.from(ctx).cancel("autotrust", 8); }
        catch (Throwable ignore) {}
    }
}
