package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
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

    @Before public void pty() throws Exception { module = new Pty(); }

    @After public void close() throws Exception {
        if (svc != null) svc.onDestroy();
        module.close();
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
