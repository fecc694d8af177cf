package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Other apps' notifications reach the list the web page shows, and leave it when removed. */
@RunWith(RobolectricTestRunner.class)
public class PhoneNoticeListenerTest {

    @Test public void postedNoticesAreMirroredAndRemovedOnesDropped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The web switch is on out of the box, so the system may bind the listener from the start.
        assertTrue(app.getPackageManager().getServiceInfo(PhoneNotices.component(app), 0).enabled);
        PhoneNotices.clear();
        PhoneNoticeListener listener = Robolectric.setupService(PhoneNoticeListener.class);
        Notification n = new Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle("Anna").setContentText("Lunch at noon?").build();
        StatusBarNotification sbn = new StatusBarNotification("com.example.chat", "com.example.chat", 3, null,
                10_123, 0, 0, n, Process.myUserHandle(), 1_000);
        listener.onNotificationPosted(sbn);
        PhoneNotices.Notice shown = PhoneNotices.list().get(0);
        assertEquals("com.example.chat|Anna|Lunch at noon?", shown.app + "|" + shown.title + "|" + shown.text);
        listener.onNotificationRemoved(sbn);
        assertTrue(PhoneNotices.list().isEmpty());
        // An app may give its small icon as a bitmap rather than a resource: that notice is mirrored too.
        Notification drawn = new Notification.Builder(app, "chat")
                .setSmallIcon(android.graphics.drawable.Icon.createWithBitmap(
                        android.graphics.Bitmap.createBitmap(24, 24, android.graphics.Bitmap.Config.ARGB_8888)))
                .setContentTitle("Ben").setContentText("On my way").build();
        listener.onNotificationPosted(new StatusBarNotification("com.example.chat", "com.example.chat", 4, null,
                10_123, 0, 0, drawn, Process.myUserHandle(), 2_000));
        assertEquals("Ben", PhoneNotices.list().get(0).title);
    }
}
