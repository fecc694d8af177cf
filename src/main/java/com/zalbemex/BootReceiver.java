/*
 * On boot or after a self-update, reads and clears the radio flags kept in the "radio" preferences
 * and records any pending listening-resume reason. On a supported device it then picks one of two
 * branches and hands the slow root work to a background thread held open by goAsync. takesRadio
 * and restoresBeforeTakeover are pure static decisions kept apart from Android state. Both
 * branches call PendingResult.finish in a finally block, so the broadcast is released even when
 * detection, the root calls or the service start throw.
 */
package com.zalbemex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Handles boot and the self-update relaunch. On a supported device it either takes the
 * radio back (restoring the stock app first where that applies, then starting
 * RadioService with {@code bringUp}) or, when it does not take the radio, restores the
 * stock app and any saved agold USB routing. The work runs on a background thread and
 * every failure is swallowed: a boot receiver must never crash.
 */
public class BootReceiver extends BroadcastReceiver {

    /**
     * Whether boot reclaims the radio: the profile is verified and either we owned the
     * radio at boot, or this is the post-update relaunch and the radio was up before it.
     */
    static boolean takesRadio(boolean ownAtBoot, boolean verified, boolean ranOnBoot, boolean radioUp) {
        // Example: a verified profile, ownAtBoot false, a post-update relaunch and radioUp true
        // gives true. The same flags on a plain reboot (ranOnBoot false) give false. An unverified
        // profile always gives false, whatever the other flags say.
        return verified && (ownAtBoot || (ranOnBoot && radioUp));
    }

    /** Whether the stock app is restored before a takeover: only when a stock app is
     *  recorded, and never for the {@code agold} protocol. */
    static boolean restoresBeforeTakeover(String protocol, String stockApp) {
        // A null stockApp gives false for any protocol. The "agold" protocol gives false even when
        // a stock app is recorded, so the takeover path does not call stockAppRestored for it.
        return stockApp != null && !"agold".equals(protocol);
    }

    @Override
    public void onReceive(final Context ctx, Intent intent) {
        if (intent == null) return;
        final String a = intent.getAction();
        // BOOT_COMPLETED after a reboot; MY_PACKAGE_REPLACED is the relaunch after a self-update.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(a) && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(a)) return;
        ProfileRegistry.init(ctx);
        final boolean afterUpdate = Intent.ACTION_MY_PACKAGE_REPLACED.equals(a);
        // Whether the radio was up before; the flag is consumed here.
        final boolean radioUp = ctx.getSharedPreferences("radio", Context.MODE_PRIVATE)
                .getBoolean("radioUp", false);
        // The flag is removed right after it is read, so it affects only the first delivery after
        // it was set; a later boot reads false.
        ctx.getSharedPreferences("radio", Context.MODE_PRIVATE).edit().remove("radioUp").apply();
        // Whether we owned the radio at boot.
        final boolean ownBooted = ctx.getSharedPreferences("radio", Context.MODE_PRIVATE)
                .getBoolean("ownAtBoot", false);
        // The reason is stored by its enum name under resumePending, and a null reason clears any
        // stale entry left by an earlier broadcast.
        ListeningResume.Reason pend = ListeningResume.onBroadcast(afterUpdate, ownBooted);
        android.content.SharedPreferences.Editor pe = ctx.getSharedPreferences("radio", Context.MODE_PRIVATE).edit();
        if (pend != null) pe.putString("resumePending", pend.name()).apply(); else pe.remove("resumePending").apply();
        // The pending-resume record above is written before the supported check, so it is kept
        // even on a device that is then left untouched.
        DeviceProfile prof = DeviceProfile.detect();
        // An unsupported device is left untouched.
        if (!prof.supported) return;
        if (takesRadio(ownBooted, prof.verified, afterUpdate, radioUp)) {
            // Restore the stock app where it applies, then start the service with `bringUp`
            // as an intent extra. A failed restore still starts the service.
            final PendingResult pr = goAsync();
            final android.content.Context c = ctx;
            new Thread(() -> {
                try {
                    final DeviceProfile p = DeviceProfile.detect();
                    // Detection runs again on the worker thread instead of reusing prof; a null
                    // result skips the restore and goes straight to the service start.
                    if (p != null && restoresBeforeTakeover(p.protocol, p.stockApp)) RootSetup.stockAppRestored(p);
                } catch (Throwable ignored) {
                }
                try {
                    c.startForegroundService(new Intent(c, RadioService.class).putExtra("bringUp", true));
                } catch (Throwable ignored) {
                } finally { pr.finish(); }
            }, "boot-takeover").start();
            // Returning here keeps the restore branch below from also running.
            return;
        }
        // Not taking the radio: put the stock app back and undo any saved agold USB routing.
        final PendingResult pr = goAsync();
        final android.content.Context c = ctx;
        new Thread(() -> {
            try {
                DeviceProfile p = DeviceProfile.detect();
                // Unlike the takeover path, this restores the stock app for every protocol, agold
                // included.
                if (p != null) RootSetup.stockAppRestored(p);
                SharedPreferences sp = c.getSharedPreferences("radio", Context.MODE_PRIVATE);
                String r = sp.getString("agoldUsbRouting", null);
                // Routing is restored only for the agold protocol with a saved value. The saved
                // value is removed only after usbRoutingRestore returns, so a throw leaves it in
                // place for the next boot.
                if (p != null && "agold".equals(p.protocol) && r != null) {
                    AgoldUsb.usbRoutingRestore(r);
                    sp.edit().remove("agoldUsbRouting").apply();
                }
            } catch (Throwable ignored) {
            } finally { pr.finish(); }
        }, "boot-restore").start();
    }
}
