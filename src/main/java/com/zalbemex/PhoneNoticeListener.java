/*
 * The notification listener behind PhoneNotices. The system binds it once the user grants
 * notification access and PhoneNotices.applyComponent has enabled the component. Each posted
 * notification is filtered with PhoneNotices.keep and stored with put under its key; a removed one
 * is dropped with remove. On connect, the notices already showing are read in the same way. stop()
 * lets go of the live instance, so a switched-off listener keeps nothing.
 */
package com.zalbemex;

import android.app.Notification;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/** Mirrors other apps' notifications into {@link PhoneNotices} for the web app. */
public class PhoneNoticeListener extends NotificationListenerService {

    /** The bound instance, or null while the system has not connected it. */
    private static volatile PhoneNoticeListener live;

    @Override public void onListenerConnected() {
        live = this;
        // Notices posted before the bind are read once, so the list is complete at once.
        try {
            StatusBarNotification[] now = getActiveNotifications();
            if (now != null) for (StatusBarNotification sbn : now) onNotificationPosted(sbn);
        } catch (Throwable ignored) {}
    }

    @Override public void onListenerDisconnected() {
        if (live == this) live = null;
    }

    @Override public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null) return;
        Notification n = sbn.getNotification();
        if (n == null) return;
        Bundle x = n.extras;
        CharSequence title = x == null ? null : x.getCharSequence(Notification.EXTRA_TITLE);
        CharSequence text = x == null ? null : x.getCharSequence(Notification.EXTRA_BIG_TEXT);
        if (text == null && x != null) text = x.getCharSequence(Notification.EXTRA_TEXT);
        int icon;
        try {
            icon = n.getSmallIcon() == null ? -1 : n.getSmallIcon().getResId();
        } catch (IllegalStateException notResource) {
            icon = 0; // a bitmap or URI icon: there is an icon, only not a resource
        }
        String pkg = sbn.getPackageName();
        if (!PhoneNotices.keep(getPackageName(), pkg, n.flags, icon, title, text)) return;
        PackageManager pm = getPackageManager();
        String label = null;
        try {
            ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
            label = String.valueOf(pm.getApplicationLabel(ai));
        } catch (Throwable ignored) {}
        // The app name a notification may carry for itself comes first.
        String own = x == null ? null : x.getString("android.substName");
        String app = PhoneNotices.appName(own, label, pkg, pkg);
        PhoneNotices.put(sbn.getKey(), pkg, app, () -> appIcon(pm, pkg),
                title == null ? "" : title.toString(), text == null ? "" : text.toString(),
                n.when > 0 ? n.when : sbn.getPostTime());
    }

    @Override public void onNotificationRemoved(StatusBarNotification sbn) {
        if (sbn != null) PhoneNotices.remove(sbn.getKey());
    }

    private static Drawable appIcon(PackageManager pm, String pkg) {
        try { return pm.getApplicationIcon(pkg); } catch (Throwable t) { return null; }
    }

    /** Lets go of the live listener; the system stops binding once the component is off. */
    public static void stop() {
        PhoneNoticeListener l = live;
        live = null;
        if (l == null) return;
        try { l.requestUnbind(); } catch (Throwable ignored) {}
    }
}
