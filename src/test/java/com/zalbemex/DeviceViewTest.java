/*
 * Robolectric tests drive the main screen's Device tab against a bench radio and check that its
 * cards, tiles and dialogs reach the RadioService. A fresh Bench is built before each test and
 * closed after it. open() binds the bench's service, opens the Device tab and keeps the DeviceView
 * found there. click() and problemLog() then act on that view by localized label. Work the service
 * does on other threads is awaited by polling with short sleeps and idling the main looper between
 * steps; two tests need no screen, one fitting a Japanese label and one reading JNI names from a
 * library file.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.ui.AgoldFirmwareScreen;
import com.zalbemex.radio.ui.DeviceView;
import com.zalbemex.radio.ui.DiagnosticsView;
import com.zalbemex.radio.ui.FirmwareScreen;
import com.zalbemex.radio.ui.HelpView;
import com.zalbemex.radio.ui.Neo;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Device tab on a bench radio: its cards and tiles reach the service. */
@RunWith(RobolectricTestRunner.class)
public class DeviceViewTest {
    /**
     * Built anew for each test; open() also stores the bound service in its svc field.
     */
    private Bench bench;
    /**
     * Set only by open(); the language test builds its own activity and leaves both of these
     * unset.
     */
    private MainActivity activity;
    private View device;

    /**
     * Each test gets its own Bench, so profile fields a test changes start over in the next test.
     */
    @Before public void bench() throws Exception { bench = new Bench(); }

    @After public void close() { bench.close(); }

    /** The main screen bound to the bench service, left on the Device tab with the radio down. */
    private RadioService open() {
        // The service goes into bench.svc before the activity is built, and is returned so tests
        // can read its link state.
        RadioService svc = bench.svc = Ui.service();
        // The noTakeOver extra keeps the screen from taking the radio over on launch, so the tab
        // starts with the radio down.
        activity = Ui.main(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("noTakeOver", true));
        activity.openDevice();
        // Lets the tab switch posted to the main looper run before the DeviceView is looked up.
        ShadowLooper.idleMainLooper();
        // The first DeviceView under the window's decor is the one every click() in these tests
        // searches.
        device = Ui.all(activity.getWindow().getDecorView(), DeviceView.class).get(0);
        return svc;
    }

    @Test public void heroTakesTheRadioOverHandsItBackAndExits() throws Exception {
        RadioService svc = open();
        assertNotNull("stopped at start", Ui.text(device, Txt.s(R.string.device_status_stopped)));
        // The radio's PTT line reads released, so the hand-back may switch the module off.
        File ptt = File.createTempFile("ptt", null);
        Files.writeString(ptt.toPath(), "ptt :1");
        bench.profile.pttNode = ptt.getPath();
        click(device, R.string.device_link_take_over);
        bench.boot();
        click(device, R.string.device_link_hand_back);
        // Hand-back finishes off the main thread; this polls up to 100 times at 20 ms, about 2 s,
        // for the link to read stopped.
        for (int i = 0; i < 100 && !"stopped".equals(svc.link()); i++) Thread.sleep(20);
        assertEquals("stopped", svc.link());
        // The status card updates through the main looper, so it is idled before the text is read.
        ShadowLooper.idleMainLooper();
        assertNotNull("stopped after hand back", Ui.text(device, Txt.s(R.string.device_status_stopped)));
        // The bench's power file holding 0 is how the test sees the module switched off.
        assertEquals("module switched off", "0", Files.readString(bench.power.toPath()).trim());

        click(device, R.string.device_exit);
        Ui.tap(Txt.s(R.string.device_exit_off));
        // Each round idles the looper too, since finishing the activity goes through posted work.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
        assertTrue(activity.isFinishing());
    }

    @Test public void problemLogRecordsTheServiceLogAndSharesIt() throws Exception {
        open();
        // Recording starts first, so the take-over and boot that follow are inside the recorded
        // span.
        problemLog(R.string.device_problemlog_start);
        click(device, R.string.device_link_take_over);
        bench.boot();
        problemLog(R.string.device_problemlog_stop);
        // Stopping shares the log, which shows up as the next started activity, a chooser intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared file is found in the cache's share folder by its name prefix; exactly one
        // must exist.
        File[] logs = new File(activity.getCacheDir(), "share").listFiles((d, n) -> n.startsWith("SignalDeck-problem-log-"));
        assertEquals(1, logs.length);
        assertTrue(Files.readString(logs[0].toPath()).contains("module already powered"));
    }

    @Test public void toolTilesOpenHelpDiagnosticsAndTheFirmwareManager() throws Exception {
        // Set before open() so the profile already holds it when the Device tab is built.
        bench.profile.moduleLoader = true;
        open();
        View root = activity.getWindow().getDecorView();
        click(device, R.string.device_tool_help);
        // Each tool's view is checked as shown right after its tile is clicked, in the order help,
        // diagnostics, firmware.
        assertTrue(Ui.all(root, HelpView.class).get(0).isShown());
        click(device, R.string.device_tool_diag);
        assertTrue(Ui.all(root, DiagnosticsView.class).get(0).isShown());
        click(device, R.string.device_fw_title);
        assertTrue(Ui.all(root, FirmwareScreen.class).get(0).isShown());
        // The screen reads its facts on a thread of its own and posts them; they land in this test.
        for (Thread t : Thread.getAllStackTraces().keySet())
            if ("fw-facts".equals(t.getName())) t.join(5000);
        // Runs what the joined thread posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    @Test public void agoldFirmwarePageListsAnImageOnThePhoneAndChoosesIt() throws Exception {
        bench.profile.moduleLoader = true;
        // With this protocol the firmware title opens the AgoldFirmwareScreen looked up below.
        bench.profile.protocol = "agold";
        byte[] image = "an image for the module".getBytes();
        // The image is written into FirmwareVault's folder before the screen opens, so the page
        // can list it as test.bin.
        Files.write(new File(com.zalbemex.radio.fw.FirmwareVault.dir(RuntimeEnvironment.getApplication()), "test.bin").toPath(), image);
        RadioService svc = open();
        click(device, R.string.device_fw_title);
        View page = Ui.all(activity.getWindow().getDecorView(), AgoldFirmwareScreen.class).get(0);
        String row = Txt.s(R.string.device_axl_image_bench, "test.bin");
        // The list fills in off the main thread; up to 100 polls of 50 ms, about 5 s, wait for the
        // row.
        for (int i = 0; i < 100 && Ui.text(page, row) == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Ui.text(page, row).performClick();
        String sha = com.zalbemex.radio.fw.FirmwareVault.sha256(image);
        // Choosing the image shows its name and the first 12 characters of the
        // FirmwareVault.sha256 string.
        assertNotNull(Ui.text(page, "test.bin  ·  " + sha.substring(0, 12)));
        // The service hands back the same bytes when asked by that hash.
        assertTrue(java.util.Arrays.equals(image, svc.agoldImageBytes(sha)));
    }

    @Test public void languageRowShowsTheScreensInGerman() {
        // No open() here: the activity is built through a controller so it can be recreated after
        // the language change.
        bench.svc = Ui.service();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("noTakeOver", true)).setup();
        main.get().openDevice();
        ShadowLooper.idleMainLooper();
        click(main.get().getWindow().getDecorView(), R.string.device_language);
        // The German row in the dialog sits one past the language's index in Txt.LANGUAGES.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(java.util.Arrays.asList(Txt.LANGUAGES).indexOf("de") + 1);
        // The new language is a configuration change, which makes Android create the screen anew.
        main.recreate();
        // The recreated activity is a new instance, so the Device tab is opened on it again.
        main.get().openDevice();
        ShadowLooper.idleMainLooper();
        View root = main.get().getWindow().getDecorView();
        assertNotNull(Ui.text(root, "Sprache"));
        assertNotNull(Ui.text(root, "Übernehmen"));
    }

    /** In Japanese a label already at the 11sp floor, as a refitted button can be, fits again. */
    @Test public void japaneseLabelAtTheFloorFitsAgain() {
        // The language is global state, so the finally block sets it back however the assertion
        // ends.
        Txt.setLanguage("ja");
        try {
            TextView b = Neo.button(RuntimeEnvironment.getApplication(), "開始", null, 0xFF19D3FF);
            // 11sp puts the label at the floor before fit() runs.
            b.setTextSize(11);
            Neo.fit(b);
            // Passing means fit() switched the button to uniform auto-size.
            assertEquals(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM, b.getAutoSizeTextType());
        } finally {
            Txt.setLanguage("");
        }
    }

    /** The report names a library's natives by class and method, overloaded or with an underscore. */
    @Test public void reportNamesOverloadedAndUnderscoredNatives() throws Exception {
        File so = File.createTempFile("libserial", ".so");
        try {
            // Two JNI export names, each after a NUL byte; ISO-8859-1 writes one byte per
            // character. In JNI mangling a double underscore starts an overloaded method's
            // argument signature and _1 encodes an underscore in a name.
            Files.write(so.toPath(), ("\0Java_com_talvora_port_SerialPort_open__Ljava_lang_String_2II"
                    + "\0Java_com_talvora_port_SerialPort_set_1baud\0").getBytes("ISO-8859-1"));
            String jni = DeviceReport.jniSymbols(so);
            // The signature after the double underscore is dropped, leaving open().
            assertTrue(jni, jni.contains("JNI com.talvora.port.SerialPort.open()\n"));
            // _1 is read back as an underscore, giving set_baud.
            assertTrue(jni, jni.contains("JNI com.talvora.port.SerialPort.set_baud()\n"));
        } finally {
            // Removed in finally, so a failed assertion leaves no temp file behind.
            so.delete();
        }
    }

    /** Report tile, its problem-log item, then the sheet's button. */
    private void problemLog(int button) {
        click(device, R.string.device_report);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(11);
        ShadowLooper.idleMainLooper();
        // The sheet's button is tapped by its text once the looper has shown the sheet.
        Ui.tap(Txt.s(button));
    }

    /** Clicks what shows this text: the view itself or the row or tile holding it. */
    private static void click(View root, int text) {
        // The label is looked up by its translated text, so clicks follow whatever language is
        // set.
        View v = Ui.text(root, Txt.s(text));
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        // The climb stops at the first view with a click listener, or at the top view when none
        // has one, and that view is clicked.
        v.performClick();
        // Idling after each click lets posted UI changes land before the next lookup.
        ShadowLooper.idleMainLooper();
    }
}
