package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.ui.ArrowButton;
import com.zalbemex.radio.ui.IntercomView;
import com.zalbemex.radio.ui.PttButton;
import com.zalbemex.radio.ui.SevenSegmentView;
import com.zalbemex.radio.ui.SplashView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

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

    /** Another app shares a map link, then a codeplug; both land in the main screen, and FINISH closes it. */
    @Test public void sharedLocationAndCodeplugReachTheMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RadioService svc = boundService();
        ShareLocationActivity share = Robolectric.buildActivity(ShareLocationActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT,
                        "Net control\nhttps://maps.example/?q=48.1372,11.5756")).setup().get();
        until(share::isFinishing);
        Intent opened = shadowOf(share).getNextStartedActivity();
        MainActivity a = Ui.main(opened);
        // The location waits for the service, then asks where it goes: item 2 is channel 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(48.1372, svc.store().byNumber(2).lat, 1e-6);

        Codeplug cp = new Codeplug();
        cp.channels.add(ChannelStoreTest.channel(1, "Shared", 446_006_250, 446_006_250));
        String code = Codeplug.code(cp, false);
        ImportCodeplugActivity in = Robolectric.buildActivity(ImportCodeplugActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, code))
                .setup().get();
        until(in::isFinishing);
        a.onNewIntent(shadowOf(in).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new File(app.getCacheDir(), "incoming_codeplug.txt").exists());

        app.sendBroadcast(new Intent(MainActivity.ACTION_FINISH).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
        assertTrue(a.isFinishing());
    }

    /** After the splash, keypad digits pick a channel, held volume-up talks, Back steps home before it leaves. */
    @Test public void keypadVolumePttAndBackOrder() throws Exception {
        DeviceProfile keypad = new DeviceProfile();
        keypad.keypad = true;
        ProfileRegistry.useForTest(keypad);
        try {
            RadioService svc = boundService();
            RuntimeEnvironment.getApplication().getSharedPreferences("radio", 0).edit()
                    .putBoolean("volPtt", true).commit();
            MainActivity a = Ui.main(null);
            // The launch splash goes by itself and frees the screen.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertTrue(Ui.all(a.getWindow().getDecorView(), SplashView.class).isEmpty());
            for (int code : new int[]{KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_ENTER}) {
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            }
            until(() -> svc.current() != null && svc.current().number == 2);

            assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
            String refusal = Txt.s(R.string.service_radio_not_on);
            assertTrue(svc.recentLog().stream().anyMatch(l -> l.contains(refusal)));

            IntercomView intercom = find(a.getWindow().getDecorView(), IntercomView.class);
            Ui.tab(a, R.string.device_main_tab_channels);
            assertFalse(intercom.isShown());
            a.onBackPressed();
            assertTrue(intercom.isShown());
            a.onBackPressed();
            assertTrue(a.isFinishing());
        } finally {
            ProfileRegistry.useForTest(null);
        }
    }

    /** Channels 1234 and 1235, as a big codeplug numbers them, show all four digits, each in a cell of its own. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void fourDigitChannelNumberShowsEveryDigit() throws Exception {
        RadioService svc = Ui.service();
        for (int n = 1234; n <= 1235; n++) {
            ChannelStore.Channel c = ChannelStoreTest.channel(1, "CH" + n, 145_500_000, 145_500_000);
            c.number = n;
            svc.store().insert(c);
        }
        svc.selectChannel(1234);
        MainActivity a = Ui.main(null);
        SevenSegmentView number = find(a.getWindow().getDecorView(), SevenSegmentView.class);
        until(() -> number.getValue() == 1234);
        // Four 46 dp cells and three 8 dp gaps to the 74 dp height.
        assertEquals((4 * 46 + 3 * 8) / 74f, (float) number.getWidth() / number.getHeight(), 0.02f);
        Bitmap shown = Bitmap.createBitmap(number.getWidth(), number.getHeight(), Bitmap.Config.ARGB_8888);
        number.draw(new Canvas(shown));
        // The next channel differs only in its last digit, which must show.
        findAll(a.getWindow().getDecorView(), ArrowButton.class).get(1).performClick();
        until(() -> number.getValue() == 1235);
        Bitmap next = Bitmap.createBitmap(number.getWidth(), number.getHeight(), Bitmap.Config.ARGB_8888);
        number.draw(new Canvas(next));
        assertFalse("1235 draws the same as 1234", shown.sameAs(next));
    }

    /** A bound service with two channels. */
    private static RadioService boundService() {
        RadioService svc = Ui.service();
        for (int n = 1; n <= 2; n++)
            svc.store().insert(ChannelStoreTest.channel(1, "CH" + n, 145_500_000 + n * 25_000, 145_500_000 + n * 25_000));
        return svc;
    }

    /** Runs the main looper until the condition holds, for work that hops through a thread. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
        assertTrue(done.getAsBoolean());
    }
}
