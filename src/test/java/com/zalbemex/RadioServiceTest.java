package com.zalbemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalbemex.radio.i18n.Txt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service as the screens drive it, with a pseudo-terminal playing the radio module. */
@RunWith(RobolectricTestRunner.class)
public class RadioServiceTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private Pty module;
    /** The module's audio port, when a test plays one. */
    private Pty pcm;
    private RadioService svc;
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();

    /** Brings the service up on a bench profile whose control port is the pty. */
    private void up(boolean txBlocked) throws Exception {
        File power = File.createTempFile("power", null);
        Files.write(power.toPath(), "1".getBytes());
        DeviceProfile p = new DeviceProfile();
        p.id = "bench";
        p.supported = p.verified = true;
        p.controlPort = module.path;
        p.pcmPort = pcm == null ? "" : pcm.path;
        p.powerNode = power.getPath();
        p.txBlocked = txBlocked;
        ProfileRegistry.init(ctx);
        ProfileRegistry.useForTest(p);
        ChannelStore store = new ChannelStore(ctx);
        for (int hz : new int[]{145_500_000, 446_006_250}) {
            ChannelStore.Channel c = new ChannelStore.Channel();
            c.name = "CH" + hz;
            c.rxFreq = c.txFreq = hz;
            store.insert(c);
        }
        store.close();
        svc = Robolectric.setupService(RadioService.class);
        svc.bringUp();
        module.out.write(new byte[]{'B', 'O', 'O', 'T', (byte) 0xBF, (byte) 0xAA, '\r', '\n'});
        module.out.flush();
        for (int i = 0; i < 200 && !svc.isReady(); i++) Thread.sleep(50);
        assertTrue(svc.link(), svc.isReady());
    }

    /** Whether the module received a 0x68 frame of this command within two seconds. */
    private boolean moduleGot(int cmd, int firstBodyByte) throws Exception {
        for (int t = 0; t < 40; t++) {
            while (module.in.available() > 0) heard.write(module.in.read());
            byte[] b = heard.toByteArray();
            for (int i = 0; i + 8 < b.length; i++)
                if ((b[i] & 0xff) == 0x68 && (b[i + 1] & 0xff) == cmd && b[i + 2] == 1
                        && (firstBodyByte < 0 || (b[i + 8] & 0xff) == firstBodyByte)) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** The module reports that reception started, as its status frame 0x36 does. */
    private void moduleHears() throws Exception {
        module.write(new Frame(0x36, 2, 0, new byte[]{1}).encode());
        for (int i = 0; i < 100 && !svc.hearing(); i++) Thread.sleep(20);
        assertTrue(svc.hearing());
    }

    @Before public void pty() throws Exception { module = new Pty(); }

    @After public void close() throws Exception {
        if (svc != null) svc.onDestroy();
        module.close();
        if (pcm != null) pcm.close();
        ProfileRegistry.useForTest(null);
    }

    @Test public void bringUpThenChannelStepTunesTheModuleAndTellsTheScreens() throws Exception {
        up(false);
        assertTrue("version query in the boot handshake", moduleGot(RadioEngine.CMD_VERSION, -1));
        List<ChannelStore.Channel> seen = new ArrayList<>();
        svc.addListener(new ListenerAdapter() {
            @Override public void onChannel(ChannelStore.Channel c) { seen.add(c); }
        });
        svc.stepChannel(1);
        assertEquals(1, seen.size());
        assertEquals(446_006_250, seen.get(0).rxFreq);
        assertTrue("analog channel write", moduleGot(RadioEngine.CMD_SET_ANALOG, -1));
    }

    @Test public void pttKeysTheModuleUnlessTransmitIsBlocked() throws Exception {
        up(true);
        svc.selectChannel(1);
        svc.ptt(true);
        assertFalse(svc.pttHeld());
        assertFalse("no key frame", moduleGot(RadioEngine.CMD_LAUNCH, 1));
        svc.onDestroy();
        svc = null;
        module.close();
        module = new Pty();
        up(false);
        svc.selectChannel(1);
        svc.ptt(true);
        assertTrue(svc.isTransmitting());
        assertTrue("key frame", moduleGot(RadioEngine.CMD_LAUNCH, 1));
        svc.ptt(false);
        assertTrue("unkey frame", moduleGot(RadioEngine.CMD_LAUNCH, 2));
        // Keyed past the transmit limit, the service unkeys by itself.
        heard.reset();
        svc.ptt(true);
        assertTrue(moduleGot(RadioEngine.CMD_LAUNCH, 1));
        module.write(new Frame(RadioEngine.CMD_LAUNCH, 0, 0, null).encode());
        for (int i = 0; i < 100 && svc.engine().unansweredInARow() > 0; i++) Thread.sleep(20);
        heard.reset();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(TxLimit.DEFAULT_S + 1));
        assertFalse(svc.pttHeld());
        assertTrue("unkey at the limit", moduleGot(RadioEngine.CMD_LAUNCH, 2));
    }

    @Test public void theNotificationsNextActionStepsTheChannel() throws Exception {
        up(false);
        svc.promoteForeground();
        svc.selectChannel(1);
        Notification n = shadowOf(svc).getLastForegroundNotification();
        PendingIntent next = null;
        for (Notification.Action a : n.actions)
            if (Txt.s(R.string.service_notif_next).contentEquals(a.title)) next = a.actionIntent;
        assertNotNull(next);
        new RadioWidget().onReceive(ctx, shadowOf(next).getSavedIntent());
        assertEquals(2, svc.current().number);
    }

    @Test public void aScanHoldsOnTheChannelThatIsHeard() throws Exception {
        up(false);
        assertNull(svc.toggleScan());
        moduleHears();
        for (int i = 0; i < 40 && !svc.isScanHolding(); i++) scanTick();
        assertTrue(svc.isScanHolding());
        int heldOn = svc.current().number;
        for (int i = 0; i < 15; i++) scanTick();
        assertEquals(heldOn, svc.current().number);
    }

    /** The scanner times by the wall clock and ticks on the main looper. */
    private static void scanTick() throws InterruptedException {
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    @Test public void audioFromTheModulesPcmPortReachesTheRecordersAsItCame() throws Exception {
        pcm = new Pty();
        up(false);
        File f = File.createTempFile("clip", ".wav");
        ClipRecorder clip = new ClipRecorder(f, 1000);
        svc.recordClip(clip, false);
        moduleHears();
        byte[] tone = new byte[1600];
        for (int i = 0; i < tone.length / 2; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * i / 8));
            tone[2 * i] = (byte) v;
            tone[2 * i + 1] = (byte) (v >> 8);
        }
        pcm.write(tone);
        for (int i = 0; i < 100 && svc.rxAudioBytes() < 2 * tone.length; i++) Thread.sleep(20);
        svc.recordClip(null, false);
        clip.finish();
        byte[] wav = Files.readAllBytes(f.toPath());
        assertArrayEquals(tone, Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test public void scheduleTunesItsChannelAndItsEndTunesBack() throws Exception {
        up(false);
        svc.selectChannel(1);
        Scheduler.Entry e = new Scheduler.Entry();
        e.action = Scheduler.LISTEN;
        e.channel = 2;
        e.days = 0x7F;
        e.minutes = 30;
        // Its next start is hours away, so its end comes before that.
        e.hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 12) % 24;
        e = Scheduler.put(ctx, e);
        alarmGoesOff();
        assertEquals(2, svc.current().number);
        assertEquals(e.id, Scheduler.runningId(ctx));
        alarmGoesOff();
        assertEquals(1, svc.current().number);
        assertEquals(0, Scheduler.runningEnd(ctx));
    }

    /** The alarm Scheduler armed fires its broadcast to Scheduler.Receiver. */
    private void alarmGoesOff() throws Exception {
        shadowOf(ctx.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void exitClosesTheLinkAndAsksTheScreensToFinish() throws Exception {
        up(false);
        Boolean[] done = new Boolean[1];
        svc.exit(false, ok -> done[0] = ok);
        for (int i = 0; i < 100 && done[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(done[0]);
        assertFalse(svc.isReady());
        boolean finish = false;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            finish |= MainActivity.ACTION_FINISH.equals(i.getAction());
        assertTrue(finish);
        assertFalse(ctx.getSharedPreferences("radio", Context.MODE_PRIVATE).getBoolean("radioUp", true));
    }

    /** The listener calls this test does not look at. */
    private static class ListenerAdapter implements RadioService.Listener {
        @Override public void onChannel(ChannelStore.Channel c) {}
        @Override public void onRx(boolean on) {}
        @Override public void onTx(boolean on) {}
        @Override public void onRssi(int dbm) {}
        @Override public void onAudioLevel(int level) {}
        @Override public void onCaption(boolean on, String live, String sentence) {}
        @Override public void onCaller(String line) {}
        @Override public void onHistory(String line) {}
        @Override public void onLocation(String summary) {}
        @Override public void onModes(boolean softSq, int softSqLevel, boolean squelchOpen, boolean monitor,
                                      boolean record, boolean scanning, boolean holding, String zone) {}
        @Override public void onSms(int peer, int type, String text) {}
        @Override public void onSmsResult(boolean ok) {}
        @Override public void onLink(String state) {}
        @Override public void onLog(String line) {}
    }
}
