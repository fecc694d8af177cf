package com.zalbemex.radio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalbemex.Bench;
import com.zalbemex.MainActivity;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.i18n.Txt;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Device tab's hero: take over, hand back and exit reach the radio. */
@RunWith(RobolectricTestRunner.class)
public class DeviceViewTest {

    @Test public void heroTakesTheRadioOverHandsItBackAndExits() throws Exception {
        try (Bench bench = new Bench()) {
            Application app = RuntimeEnvironment.getApplication();
            RadioService svc = bench.svc = Robolectric.setupService(RadioService.class);
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, RadioService.class), svc.onBind(new Intent()));
            MainActivity a = Robolectric.buildActivity(MainActivity.class,
                    new Intent(app, MainActivity.class).putExtra("noTakeOver", true)).setup().get();
            a.openDevice();
            ShadowLooper.idleMainLooper();
            View device = find(a.getWindow().getDecorView(), DeviceView.class);

            click(device, R.string.device_link_take_over);
            bench.boot();
            click(device, R.string.device_link_hand_back);
            for (int i = 0; i < 100 && !"off".equals(svc.link()); i++) Thread.sleep(20);
            assertEquals("off", svc.link());
            assertEquals("module switched off", "0", Files.readString(bench.power.toPath()).trim());

            click(device, R.string.device_exit);
            click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.string.device_exit_off);
            for (int i = 0; i < 100 && !a.isFinishing(); i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
            assertTrue(a.isFinishing());
        }
    }

    private static void click(View root, int text) {
        View v = find(root, Txt.s(text));
        if (v == null) throw new AssertionError("no " + Txt.s(text));
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View v, Object what) {
        if (what instanceof Class ? ((Class<?>) what).isInstance(v)
                : v instanceof TextView && what.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), what);
                if (f != null) return f;
            }
        return null;
    }
}
