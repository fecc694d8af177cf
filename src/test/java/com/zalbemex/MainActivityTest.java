package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.ui.ArrowButton;
import com.zalbemex.radio.ui.IntercomView;
import com.zalbemex.radio.ui.PttButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The main screen opens on the intercom, and the intercom's PTT and arrows reach the service. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test public void opensOnTheIntercomWhosePttAndArrowsReachTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // An unverified radio would first be sent to the Device tab for its checks.
        app.getSharedPreferences("radio", 0).edit().putBoolean("unsupportedShown", true).commit();
        RadioService svc = Robolectric.setupService(RadioService.class);
        for (int n = 1; n <= 2; n++) {
            ChannelStore.Channel c = new ChannelStore.Channel();
            c.number = n;
            c.name = "CH" + n;
            c.rxFreq = c.txFreq = 145_500_000 + n * 25_000;
            svc.store().insert(c);
        }
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioService.class), svc.onBind(new Intent()));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        IntercomView intercom = find(a.getWindow().getDecorView(), IntercomView.class);
        assertNotNull(intercom);
        assertTrue(intercom.isShown());

        // With the radio off, the press reaches the service, which refuses it and says why.
        PttButton ptt = find(intercom, PttButton.class);
        long t = SystemClock.uptimeMillis();
        ptt.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        ptt.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
        String refusal = Txt.s(R.string.service_radio_not_on);
        assertTrue(svc.recentLog().stream().anyMatch(l -> l.contains(refusal)));

        // The right arrow steps to the next channel of the zone.
        List<ArrowButton> arrows = findAll(intercom, ArrowButton.class);
        arrows.get(1).performClick();
        for (int i = 0; i < 200 && svc.current() == null; i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
        assertEquals(1, svc.current().number);
    }

    /** The link texts the service sets for a kv4p board that is not ready yet. */
    @Test public void kv4pWaitingReasonsFromTheServiceLinkTexts() {
        assertEquals(1, IntercomView.kv4pLine("kv4p not connected"));
        assertEquals(2, IntercomView.kv4pLine("kv4p usb permission"));
        assertEquals(5, IntercomView.kv4pLine("kv4p bt permission"));
        assertEquals(0, IntercomView.kv4pLine("ready"));
    }

    private static <T extends View> T find(View v, Class<T> k) {
        List<T> all = findAll(v, k);
        return all.isEmpty() ? null : all.get(0);
    }

    private static <T extends View> List<T> findAll(View v, Class<T> k) {
        List<T> out = new ArrayList<>();
        if (k.isInstance(v)) out.add(k.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(findAll(((ViewGroup) v).getChildAt(i), k));
        return out;
    }
}
