package com.zalbemex.radio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Device tab on a bench radio: its cards and tiles reach the service. */
@RunWith(RobolectricTestRunner.class)
public class DeviceViewTest {
    private Bench bench;
    private MainActivity activity;
    private View device;

    @Before public void bench() throws Exception { bench = new Bench(); }

    /** The main screen bound to the bench service, left on the Device tab with the radio down. */
    private RadioService open() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RadioService svc = bench.svc = Robolectric.setupService(RadioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, RadioService.class), svc.onBind(new Intent()));
        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("noTakeOver", true)).setup().get();
        activity.openDevice();
        ShadowLooper.idleMainLooper();
        device = find(activity.getWindow().getDecorView(), DeviceView.class);
        return svc;
    }

    @After public void close() {
        bench.close();
    }

    @Test public void heroTakesTheRadioOverHandsItBackAndExits() throws Exception {
        RadioService svc = open();
        // The radio's PTT line reads released, so the hand-back may switch the module off.
        File ptt = File.createTempFile("ptt", null);
        Files.writeString(ptt.toPath(), "ptt :1");
        bench.profile.pttNode = ptt.getPath();
        click(device, R.string.device_link_take_over);
        bench.boot();
        click(device, R.string.device_link_hand_back);
        for (int i = 0; i < 100 && !"off".equals(svc.link()); i++) Thread.sleep(20);
        assertEquals("off", svc.link());
        assertEquals("module switched off", "0", Files.readString(bench.power.toPath()).trim());

        click(device, R.string.device_exit);
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.string.device_exit_off);
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
        assertTrue(activity.isFinishing());
    }

    @Test public void problemLogRecordsTheServiceLogAndSharesIt() throws Exception {
        open();
        problemLog(R.string.device_problemlog_start);
        click(device, R.string.device_link_take_over);
        bench.boot();
        problemLog(R.string.device_problemlog_stop);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File[] logs = new File(activity.getCacheDir(), "share").listFiles((d, n) -> n.startsWith("SignalDeck-problem-log-"));
        assertEquals(1, logs.length);
        assertTrue(Files.readString(logs[0].toPath()).contains("module already powered"));
    }

    @Test public void toolTilesOpenHelpDiagnosticsAndTheFirmwareManager() throws Exception {
        bench.profile.moduleLoader = true;
        open();
        View root = activity.getWindow().getDecorView();
        click(device, R.string.device_tool_help);
        assertTrue(find(root, HelpView.class).isShown());
        click(device, R.string.device_tool_diag);
        assertTrue(find(root, DiagnosticsView.class).isShown());
        click(device, R.string.device_fw_title);
        assertTrue(find(root, FirmwareScreen.class).isShown());
    }

    /** Report tile, its problem-log item, then the sheet's button. */
    private void problemLog(int button) {
        click(device, R.string.device_report);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(11);
        ShadowLooper.idleMainLooper();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), button);
    }

    /** Clicks what shows this text: the view itself or the row or tile holding it. */
    private static void click(View root, int text) {
        View v = find(root, Txt.s(text));
        if (v == null) throw new AssertionError("no " + Txt.s(text));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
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
