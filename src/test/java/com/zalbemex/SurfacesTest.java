/*
 * Exercises ways into the app from outside the activity: the boot broadcast, a lost-link notice,
 * the home-screen widget and car message notification actions. A fresh Bench is made before each
 * test and closed after it, and svc holds the service that the test drives. Each test sends a
 * broadcast, pending intent or notification action, idles the main looper so the app handles it,
 * then checks the service, its store or the posted notifications.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.solravio.Pocsag;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

/** The ways in from outside the app: boot, a lost link's reconnect, the home-screen widget, car message actions. */
@RunWith(RobolectricTestRunner.class)
public class SurfacesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A new one is made per test by bench() and released by close().
     */
    private Bench bench;
    private RadioService svc;

    @Before public void bench() throws Exception { bench = new Bench(); }

    @After public void close() { bench.close(); }

    @Test public void bootTakesTheRadioAndALostLinkReconnectsFromItsNotice() throws Exception {
        // commit writes synchronously, so the flag is in place before the boot broadcast is
        // handled.
        app.getSharedPreferences("radio", 0).edit().putBoolean("ownAtBoot", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent start = null;
        // Polls up to 100 times at 20 ms each for the service start that the boot handling
        // requests.
        for (int i = 0; i < 100 && (start = shadowOf(app).getNextStartedService()) == null; i++) Thread.sleep(20);
        assertNotNull(start);
        ServiceController<RadioService> sc = Robolectric.buildService(RadioService.class, start);
        // The service is built from that same start intent and handed to the bench, so bench.boot
        // runs against the instance that boot produced.
        svc = bench.svc = sc.create().startCommand(0, 1).get();
        bench.boot();

        // adb's diagnostic broadcast drops the link for good; the notice offers the reconnect.
        app.sendBroadcast(new Intent(DiagReceiver.ACTION).putExtra("cmd", "linkdrop")
                .putExtra("port", true).putExtra("giveup", true));
        ShadowLooper.idleMainLooper();
        // The service closes the lost link on its io thread.
        for (int i = 0; i < 100 && svc.isReady(); i++) Thread.sleep(20);
        // The poll waits up to about two seconds for the io thread to close the link.
        assertFalse(svc.isReady());
        // The lost-link notice is posted under NOTIFY_ID + 1.
        Notification lost = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(ServiceRestart.NOTIFY_ID + 1);
        // Binding to RadioService now returns this service's binder, so the activity opened next
        // attaches to the running instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioService.class), svc.onBind(new Intent()));
        // The activity is opened with the notice's saved content intent, as tapping the notice
        // would.
        Robolectric.buildActivity(MainActivity.class, shadowOf(lost.contentIntent).getSavedIntent()).setup();
        Intent reconnect = null;
        // Drains every queued service start and keeps the last reconnect among them.
        while ((start = shadowOf(app).getNextStartedService()) != null)
            if (RadioService.ACTION_RECONNECT.equals(start.getAction())) reconnect = start;
        assertNotNull(reconnect);
        // The reconnect goes to the same controller with start id 2. bench.boot then runs again on
        // the restored link.
        sc.withIntent(reconnect).startCommand(0, 2);
        ShadowLooper.idleMainLooper();
        bench.boot();
    }

    @Test public void widgetShowsTheChannelAndItsButtonsDriveTheService() throws Exception {
        svc = bench.up();
        svc.selectChannel(1);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(RadioWidget.class, R.layout.widget_radio);
        // CMD_NEXT with 2 moves from channel 1 to channel 2. The widget's name view must then show
        // the current channel's name.
        RadioWidget.command(app, RadioWidget.CMD_NEXT, 2).send();
        ShadowLooper.idleMainLooper();
        assertEquals(2, svc.current().number);
        assertEquals(svc.current().name, ((TextView) widgets.getViewFor(id).findViewById(R.id.w_name)).getText().toString());
    }

    @Test public void carMessagesAnswerTheTalkgroupAndMarkThePageThreadRead() throws Exception {
        svc = bench.up();
        ChannelStore.Channel dmr = svc.store().byNumber(1);
        // Channel 1 is set to type 0 with transmit contact 9 and saved before the message arrives.
        // Its notification is then found under tag dmr|1:9 with id 7.
        dmr.type = 0;
        dmr.txContact = 9;
        svc.saveChannel(dmr, false);
        svc.selectChannel(1);
        svc.sms(1, 2_345_678, "QSY 2");
        ShadowLooper.idleMainLooper();
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("dmr|1:9", 7);
        Notification.Action reply = null;
        // The reply action is the one that has remote inputs, and if there are several, the last
        // one found is used.
        for (Notification.Action a : n.actions) if (a.getRemoteInputs() != null) reply = a;
        Intent typed = new Intent();
        Bundle text = new Bundle();
        text.putCharSequence(CarMessages.KEY_REPLY, "OK");
        // The typed text goes in under KEY_REPLY, as a car's input would. Sending the action must
        // store an outgoing "OK" as the newest message for contact 9 on channel 1.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, text);
        reply.actionIntent.send(app, 0, typed);
        ShadowLooper.idleMainLooper();
        ChannelStore.Message m = svc.store().messagesBefore(9, 1, Long.MAX_VALUE, Long.MAX_VALUE, 1).get(0);
        assertTrue(m.outgoing);
        assertEquals("OK", m.text);

        // A page's car thread is the store's thread, so Mark read there marks it read.
        svc.onPage(new Pocsag.Page(1234, 3, "CALL HOME"), 439_987_500, 1200);
        Notification page = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification("page|ric:1234\n1234", 7);
        // Every action without remote inputs is sent, and afterwards the ric:1234 conversation
        // must have no unread messages.
        for (Notification.Action a : page.actions) if (a.getRemoteInputs() == null) a.actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(0, svc.store().conversations().stream()
                .filter(g -> "ric:1234".equals(g.threadKey)).findFirst().get().unread);
    }
}
