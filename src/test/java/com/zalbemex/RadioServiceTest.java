/*
 * Drives RadioService the way the screens do, on a Bench whose control line is a pseudo-terminal
 * played as the radio module and whose received audio goes in through its pcm port. Before each
 * test bench() builds a fresh bench, up() sets the profile's transmit block and lets the bench
 * start the service, and close() tears both down. Tests write module frames into the module pty,
 * then poll service state with short sleeps, because the engine reads the line on its own thread.
 * Timers on the main looper are moved on through Robolectric's shadow looper. A few tests start
 * the service themselves with Robolectric.setupService, and close() destroys that service.
 */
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
import android.os.Environment;
import android.os.Looper;

import com.zalbemex.radio.i18n.Txt;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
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
    /**
     * The Robolectric application, used by the tests for preferences, alarms, broadcasts and
     * system services.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /** The bench: the service on a profile whose control and audio ports are ptys. */
    private Bench bench;
    /**
     * Set from the bench in bench(). Frames written here reach the service as if the radio module
     * sent them, and module.in carries what the service sent.
     */
    private Pty module;
    /**
     * Null when no test-built service is live; close() destroys it only when it is not the bench's
     * own service.
     */
    private RadioService svc;

    /** Brings the service up on the bench, with transmit blocked or not. */
    private void up(boolean txBlocked) throws Exception {
        // Set on the profile before bench.up(), so the flag is already in place when the service
        // comes up.
        bench.profile.txBlocked = txBlocked;
        svc = bench.up();
    }

    /** The module answers every RSSI query with the same raw level from now on. */
    private void answerRssi(int raw) {
        // Reads everything the service writes to the module and keeps any partial frame in buf
        // between reads.
        Thread answers = new Thread(() -> {
            byte[] buf = new byte[4096];
            Frame[] f = new Frame[1];
            try {
                // n counts the bytes held in buf, and each read appends after them; the loop ends
                // when a read gives no bytes or reaches end of stream.
                for (int n = 0, k; (k = module.in.read(buf, n, buf.length - n)) > 0; ) {
                    n += k;
                    int o = 0;
                    // tryDecode returns 0 when the bytes at o hold no whole frame yet, which stops
                    // the scan. A positive count is a decoded frame to skip past, and a negative
                    // result moves o on by one byte. Only an RSSI query, command 0x32 with rw 1,
                    // gets the 0x32 reply that carries raw as its single body byte.
                    for (int used; o < n && (used = Frame.tryDecode(buf, o, n - o, f)) != 0; o += Math.max(1, used))
                        if (used > 0 && f[0].cmd == 0x32 && f[0].rw == 1)
                            module.write(new Frame(0x32, 0, 1, new byte[]{(byte) raw}).encode());
                    // Moves the undecoded tail to the front: with n = 14 and o = 10, four bytes
                    // move and n becomes 4.
                    System.arraycopy(buf, o, buf, 0, n - o);
                    n -= o;
                }
            } catch (IOException ignored) { }
        });
        // A daemon thread, so it cannot hold the JVM open; it also stops when the pty's stream
        // ends or throws.
        answers.setDaemon(true);
        answers.start();
    }

    /** The module reports that reception started, as its status frame 0x36 does. */
    private void moduleHears() throws Exception {
        // Status 1 in command 0x36 marks the start of a reception; the tests end a reception with
        // body 2.
        module.write(new Frame(0x36, 2, 0, new byte[]{1}).encode());
        // The engine handles the frame on its own thread, so this polls up to 100 times 20 ms, two
        // seconds in all, before asserting.
        for (int i = 0; i < 100 && !svc.hearing(); i++) Thread.sleep(20);
        assertTrue(svc.hearing());
    }

    /**
     * Runs before each test, and pttKeysTheModuleUnlessTransmitIsBlocked calls it again to start
     * over on a new bench.
     */
    @Before public void bench() throws Exception {
        bench = new Bench();
        module = bench.module;
    }

    @After public void close() throws Exception {
        // A service the test started itself is destroyed here; the bench's own service is not.
        if (svc != null && svc != bench.svc) svc.onDestroy();
        bench.close();
    }

    @Test public void bringUpThenChannelStepTunesTheModuleAndTellsTheScreens() throws Exception {
        up(false);
        assertTrue("version query in the boot handshake", bench.moduleGot(RadioEngine.CMD_VERSION, -1));
        List<ChannelStore.Channel> seen = new ArrayList<>();
        svc.addListener(new ListenerAdapter() {
            @Override public void onChannel(ChannelStore.Channel c) { seen.add(c); }
        });
        // Stepping by one from the bench's starting channel must tell the listener exactly once
        // and write the new channel to the module as an analog channel frame.
        svc.stepChannel(1);
        assertEquals(1, seen.size());
        assertEquals(446_006_250, seen.get(0).rxFreq);
        assertTrue("analog channel write", bench.moduleGot(RadioEngine.CMD_SET_ANALOG, -1));
    }

    @Test public void pttKeysTheModuleUnlessTransmitIsBlocked() throws Exception {
        // With transmit blocked, ptt(true) must neither hold the key nor send a CMD_LAUNCH frame.
        // In moduleGot, 1 marks the key frame and 2 the unkey frame, as the assertion messages
        // name them.
        up(true);
        svc.selectChannel(1);
        svc.ptt(true);
        assertFalse(svc.pttHeld());
        assertFalse("no key frame", bench.moduleGot(RadioEngine.CMD_LAUNCH, 1));
        // The blocked half is over, and a new bench and service with transmit allowed run the
        // second half.
        bench.close();
        // Cleared so that close() does not call onDestroy on the service of the closed bench.
        svc = null;
        bench();
        up(false);
        svc.selectChannel(1);
        svc.ptt(true);
        assertTrue(svc.isTransmitting());
        assertTrue("key frame", bench.moduleGot(RadioEngine.CMD_LAUNCH, 1));
        svc.ptt(false);
        assertTrue("unkey frame", bench.moduleGot(RadioEngine.CMD_LAUNCH, 2));
        // Keyed past the transmit limit, the service unkeys by itself.
        svc.ptt(true);
        assertTrue(bench.moduleGot(RadioEngine.CMD_LAUNCH, 1));
        // The module answers the key command, and the loop below waits until the engine counts
        // nothing unanswered, so no request is pending when the clock jumps.
        module.write(new Frame(RadioEngine.CMD_LAUNCH, 0, 0, null).encode());
        for (int i = 0; i < 100 && svc.engine().unansweredInARow() > 0; i++) Thread.sleep(20);
        // Moving the main looper one second past TxLimit.DEFAULT_S fires the transmit limit, which
        // must drop PTT and send the unkey frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(TxLimit.DEFAULT_S + 1));
        assertFalse(svc.pttHeld());
        assertTrue("unkey at the limit", bench.moduleGot(RadioEngine.CMD_LAUNCH, 2));
    }

    @Test public void theNotificationsNextActionStepsTheChannel() throws Exception {
        up(false);
        // The service goes to the foreground so that shadowOf(svc) holds the notification searched
        // below.
        svc.promoteForeground();
        svc.selectChannel(1);
        Notification n = shadowOf(svc).getLastForegroundNotification();
        PendingIntent next = null;
        // The Next action is found by its title in the current language, not by its position among
        // the actions.
        for (Notification.Action a : n.actions)
            if (Txt.s(R.string.service_notif_next).contentEquals(a.title)) next = a.actionIntent;
        assertNotNull(next);
        // The action's saved intent goes to RadioWidget.onReceive, and it must step channel 1 to
        // 2.
        new RadioWidget().onReceive(ctx, shadowOf(next).getSavedIntent());
        assertEquals(2, svc.current().number);
    }

    @Test public void aScanHoldsOnTheChannelThatIsHeard() throws Exception {
        up(false);
        // Null means the scan was accepted; sendKeyer in a later test shows such a call returning
        // text when it refuses.
        assertNull(svc.toggleScan());
        moduleHears();
        // Up to 40 ticks, about six seconds, for the scan to settle on the channel the module
        // reports hearing.
        for (int i = 0; i < 40 && !svc.isScanHolding(); i++) scanTick();
        assertTrue(svc.isScanHolding());
        int heldOn = svc.current().number;
        // Fifteen more ticks, over two seconds, must leave the held channel unchanged.
        for (int i = 0; i < 15; i++) scanTick();
        assertEquals(heldOn, svc.current().number);
    }

    /** The scanner times by the wall clock and ticks on the main looper. */
    private static void scanTick() throws InterruptedException {
        // The sleep moves the wall clock the scanner times by, and idleFor runs the main-looper
        // tasks due in the same 150 ms.
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    @Test public void audioFromTheModulesPcmPortReachesTheRecordersAsItCame() throws Exception {
        up(false);
        File f = File.createTempFile("clip", ".wav");
        ClipRecorder clip = new ClipRecorder(f, 1000);
        svc.recordClip(clip, false);
        moduleHears();
        // 800 samples of a sine with an eight-sample period and amplitude 8000, stored
        // little-endian as 1600 bytes.
        byte[] tone = new byte[1600];
        for (int i = 0; i < tone.length / 2; i++) {
            short v = (short) (8000 * Math.sin(2 * Math.PI * i / 8));
            tone[2 * i] = (byte) v;
            tone[2 * i + 1] = (byte) (v >> 8);
        }
        bench.pcm.write(tone);
        // Polls up to four seconds for the service to count twice the tone's bytes, then detaches
        // the clip before the file is finished.
        for (int i = 0; i < 200 && svc.rxAudioBytes() < 2 * tone.length; i++) Thread.sleep(20);
        svc.recordClip(null, false);
        clip.finish();
        byte[] wav = Files.readAllBytes(f.toPath());
        // Past the 44-byte WAV header the data must be the tone byte for byte, with nothing
        // dropped or reordered.
        assertArrayEquals(tone, Arrays.copyOfRange(wav, 44, wav.length));
    }

    @Test public void aReceptionAfterTheLinkIsBroughtUpAgainStillGivesAudio() throws Exception {
        up(false);
        moduleHears();
        // The link closes while the reception is on, then comes up again.
        svc.shutDown(false);
        // Waits up to five seconds for link() to report stopped before bringUp starts the link
        // again.
        for (int i = 0; i < 100 && !"stopped".equals(svc.link()); i++) Thread.sleep(50);
        // The loop below waits up to five seconds for the bench's power file to read 1, and only
        // then does the bench send its boot.
        svc.bringUp();
        // The module was switched off: its banner counts once the service has switched it on again.
        for (int i = 0; i < 100 && !"1".equals(new String(Files.readAllBytes(bench.power.toPath())).trim()); i++) Thread.sleep(50);
        bench.boot();
        moduleHears();
        byte[] tone = new byte[16000];
        // 16000 bytes of silence; the assertion asks only for the tone's length, half of the
        // wait's target.
        bench.pcm.write(tone);
        for (int i = 0; i < 200 && svc.rxAudioBytes() < 2 * tone.length; i++) Thread.sleep(20);
        assertTrue("receive audio after the new bring-up: " + svc.audioStats(), svc.rxAudioBytes() >= tone.length);
    }

    @Test public void parrotRepliesToAReceptionWithTheMonitorOff() throws Exception {
        up(false);
        svc.selectChannel(1);
        // setParrot answers with the parrot-on text naming the selected channel.
        assertEquals(Txt.s(R.string.service_parrot_on, svc.current().name), svc.setParrot(true));
        moduleHears();
        bench.pcm.write(new byte[16000]);
        for (int i = 0; i < 200 && svc.rxAudioBytes() < 2 * 16000; i++) Thread.sleep(20);
        // Status 2 ends the reception, and the loop waits up to two seconds for hearing() to drop.
        module.write(new Frame(0x36, 2, 0, new byte[]{2}).encode());
        for (int i = 0; i < 100 && svc.hearing(); i++) Thread.sleep(20);
        // No audio follows the reception; once the hang has passed the parrot replies.
        Thread.sleep(com.solravio.Parrot.HANG_MS);
        // After the sleep has moved the wall clock by the hang, the main looper is moved on by the
        // same span, and only then may the reply key the module.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(com.solravio.Parrot.HANG_MS));
        assertTrue("the reply keys the module", bench.moduleGot(RadioEngine.CMD_LAUNCH, 1));
    }

    @Test public void recordingKeepsEachReceptionInItsOwnFile() throws Exception {
        up(false);
        svc.setRecord(true);
        moduleHears();
        byte[] tone = new byte[16000];
        // Low bytes stay zero and high bytes cycle through 0 to 63, so neighbouring samples differ
        // and a shortened or reordered copy would not match.
        for (int i = 0; i < tone.length / 2; i++) tone[2 * i + 1] = (byte) (i % 64);
        bench.pcm.write(tone);
        for (int i = 0; i < 200 && svc.rxAudioBytes() < 2 * tone.length; i++) Thread.sleep(20);
        module.write(new Frame(0x36, 2, 0, new byte[]{2}).encode());
        for (int i = 0; i < 100 && svc.hearing(); i++) Thread.sleep(20);
        // Recordings land under Downloads in DMR/Audio followed by the service's local id, and one
        // reception must give exactly one file.
        File[] files = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "DMR/Audio/" + svc.localId()).listFiles();
        assertEquals(1, files.length);
        byte[] wav = Files.readAllBytes(files[0].toPath());
        // Bytes 40 to 43 of a 44-byte WAV header hold the data size, little-endian, which must
        // equal the tone's 16000 bytes.
        assertEquals(tone.length, ByteBuffer.wrap(wav, 40, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        assertArrayEquals(tone, Arrays.copyOfRange(wav, 44, wav.length));
        // Once the reception has ended, no recording may stay open.
        assertTrue(svc.recordingsOpen().isEmpty());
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
        // The hour above is twelve on from now, wrapped to 0..23, so hour 9 gives 21. put returns
        // the stored entry, whose id the running check compares.
        e = Scheduler.put(ctx, e);
        // The first alarm runs the entry, tuning channel 2 and storing it as running; the second
        // is its end, which tunes back to channel 1 and clears the stored end.
        alarmGoesOff();
        assertEquals(2, svc.current().number);
        assertEquals(e.id, Scheduler.runningId(ctx));
        alarmGoesOff();
        assertEquals(1, svc.current().number);
        assertEquals(0, Scheduler.runningEnd(ctx));
    }

    @Test public void anEndFiringWithNoServiceClearsTheStoredEnd() throws Exception {
        // A running entry whose stored end passed a minute ago, with no service up, so the end
        // alarm must clear the record by itself.
        Scheduler.setRunning(ctx, 1, System.currentTimeMillis() - 60_000);
        Scheduler.arm(ctx);
        alarmGoesOff();
        assertEquals(0, Scheduler.runningEnd(ctx));
    }

    /** The alarm Scheduler armed fires its broadcast to Scheduler.Receiver. */
    private void alarmGoesOff() throws Exception {
        // Sends the PendingIntent of the alarm due next, then idles the main looper so the
        // broadcast reaches its receiver.
        shadowOf(ctx.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void exitClosesTheLinkAndAsksTheScreensToFinish() throws Exception {
        up(false);
        Boolean[] done = new Boolean[1];
        // The loop idles the main looper as well as sleeping, for up to five seconds, until the
        // callback has stored its result.
        svc.exit(false, ok -> done[0] = ok);
        for (int i = 0; i < 100 && done[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(done[0]);
        assertFalse(svc.isReady());
        assertEquals("stopped", svc.link());
        // Any broadcast carrying ACTION_FINISH among all the app sent satisfies the check.
        boolean finish = false;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            finish |= MainActivity.ACTION_FINISH.equals(i.getAction());
        assertTrue(finish);
        // The radioUp preference must read false; its default here is true, so a missing value
        // fails.
        assertFalse(ctx.getSharedPreferences("radio", Context.MODE_PRIVATE).getBoolean("radioUp", true));
    }

    @Test public void theExtmoduleDaemonsSocketIsOpenedWithoutRoot() throws Exception {
        // A local server on a free loopback port plays the module daemon, with a backlog of one
        // connection.
        try (ServerSocket daemon = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            bench.profile.protocol = "agold-legacy";
            bench.profile.controlPort = "tcp:127.0.0.1:" + daemon.getLocalPort();
            // Started directly rather than through up(), so close() destroys it.
            svc = Robolectric.setupService(RadioService.class);
            svc.bringUp();
            // A five-second accept timeout makes a service that never connects fail the test
            // instead of hanging it.
            daemon.setSoTimeout(5000);
            try (Socket s = daemon.accept()) {
                byte[] f = new byte[16];
                new DataInputStream(s.getInputStream()).readFully(f);
                // The first 16 bytes form one control message, and the little-endian int at offset
                // 12 must be CTL_STOP.
                assertEquals(ExtModuleLink.CTL_STOP, ExtModuleLink.getLe(f, 12));
            }
        }
    }

    @Test public void voicePassIsTrackedListeningOnlyWhenItsUplinkIsOutOfBand() throws Exception {
        DeviceProfile p = new DeviceProfile();
        p.bandsHz = new long[]{400_000_000L, 480_000_000L};
        ProfileRegistry.init(ctx);
        // useForTest puts this profile, whose only band runs from 400 to 480 MHz, in place before
        // the service starts.
        ProfileRegistry.useForTest(p);
        svc = Robolectric.setupService(RadioService.class);
        StationPosition.set(ctx, 45, 7, "home", StationPosition.TYPED);
        // The ISS with its elements dated now, so its passes are today's.
        java.util.Calendar now = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        // Builds the TLE epoch as a two-digit year and then a day of year with its fraction,
        // formatted %012.8f, so day 5 at 12:00 UTC gives 005.50000000.
        String epoch = String.format(java.util.Locale.US, "%02d%012.8f", now.get(java.util.Calendar.YEAR) % 100,
                now.get(java.util.Calendar.DAY_OF_YEAR) + now.get(java.util.Calendar.HOUR_OF_DAY) / 24.0);
        com.solravio.Sgp4 iss = new com.solravio.Sgp4("ISS", "1 25544U 98067A   " + epoch
                + " -.00002182  00000-0 -11606-4 0  2927",
                "2 25544  51.6416 247.4627 0006703 130.5360 325.0288 15.72125391563537");
        // The first pass SatTrack finds from now for the station at 45, 7.
        com.solravio.SatTrack.Pass pass = com.solravio.SatTrack.passes(iss, System.currentTimeMillis(), 24,
                45, 7, 0, 10).get(0);
        // The ISS repeater: down on 70 cm, up on 2 m, which this radio cannot send on.
        assertEquals(null, svc.trackSat(com.solravio.Satellites.byKey(ctx, "iss-rptr"), iss, pass));
        // trackSat returned null and took on the pass. With the uplink outside the profile's band
        // the service must track listening only, in satMode 0, from the pass's AOS.
        assertEquals(0, svc.satMode());
        assertTrue(svc.satState().listenOnly);
        assertEquals(pass.aos, svc.satState().aos);
    }

    @Test public void cloudCaptionWithAWatchedWordRaisesAnAlert() throws Exception {
        com.sun.net.httpserver.HttpServer stt = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Every request gets the same 200 response with one transcript, so the caption text is
        // fixed.
        stt.createContext("/", x -> {
            byte[] r = "{\"results\":[{\"alternatives\":[{\"transcript\":\"smoke on the ridge\"}]}]}".getBytes();
            x.sendResponseHeaders(200, r.length);
            x.getResponseBody().write(r);
            x.close();
        });
        stt.start();
        String was = TranscriptionClient.endpoint;
        // The client is pointed at the local server and restored in the finally block, so later
        // tests keep the stored endpoint.
        TranscriptionClient.endpoint = "http://127.0.0.1:" + stt.getAddress().getPort() + "/";
        try {
            up(false);
            List<String> lines = new java.util.concurrent.CopyOnWriteArrayList<>();
            svc.addListener(new ListenerAdapter() {
                @Override public void onHistory(String line) { lines.add(line); }
            });
            svc.setCaptionEngine("google");
            svc.setGoogleKey("AIzaRealLookingKey0123456789");
            // The watched list mixes case and spacing, yet the alert below names smoke for the
            // lowercase transcript.
            svc.setKeywords("fire, Smoke");
            svc.setCaptions(true);
            // The module reports a reception and its end.
            module.write(new Frame(RadioEngine.CMD_STATUS, 2, 1, new byte[]{1}).encode());
            // Status 2 on CMD_STATUS ends the reception the frame before opened.
            module.write(new Frame(RadioEngine.CMD_STATUS, 2, 1, new byte[]{2}).encode());
            String alert = com.zalbemex.radio.i18n.Txt.s(R.string.service_keyword_heard, "smoke", "smoke on the ridge");
            // Polls up to four seconds, idling the main looper each time, for a history line that
            // holds the keyword alert.
            for (int i = 0; i < 200 && lines.stream().noneMatch(l -> l.contains(alert)); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.contains(alert)));
            // A watched word is no weather alert: by the caption's own line, after the check, nothing
            // went to the car's NOAA thread.
            for (int i = 0; i < 200 && !lines.contains("smoke on the ridge"); i++) {
                // Waiting for the caption's own line puts the check below after the caption has
                // been handled.
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // No car notification with the NOAA alert tag and id 7 may have been posted for the
            // caption.
            assertNull(shadowOf(ctx.getSystemService(android.app.NotificationManager.class))
                    .getNotification(CarMessages.KIND_ALERT + "|noaa", 7));
        } finally {
            TranscriptionClient.endpoint = was;
            stt.stop(0);
        }
    }

    @Test public void bandScopeSweepsWithTheModulesReadings() throws Exception {
        up(false);
        svc.selectChannel(1);
        List<float[]> sweeps = new java.util.concurrent.CopyOnWriteArrayList<>();
        svc.addListener(new ListenerAdapter() {
            @Override public void onScope(int fromHz, int stepHz, float[] dbm) { sweeps.add(dbm); }
        });
        // Every RSSI query gets raw level 40, so each point should read the same.
        answerRssi(40);
        // 145.000 to 145.100 MHz in 25 kHz steps is five points, so each sweep carries five
        // readings.
        assertEquals(null, svc.scopeStart(145_000_000, 145_100_000, 25_000, 20));
        for (int i = 0; i < 200 && sweeps.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        svc.scopeStop();
        // The looper is idled after scopeStop so the stop runs before the running check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, sweeps.get(0).length);
        // Each point must equal, exactly, the level BandScope.dbm derives from raw 40 with the
        // profile's RSSI step and offset.
        for (float v : sweeps.get(0)) assertEquals(BandScope.dbm(40, svc.profile().rssiStepDb, svc.profile().rssiOffsetDb), v, 0);
        assertFalse(svc.scope().running());
    }

    @Test public void bandScopeKeepsItsPeakThroughAMissedReadingAndStopsWhenTuningFails() throws Exception {
        up(false);
        List<String> states = new java.util.concurrent.CopyOnWriteArrayList<>();
        java.util.concurrent.atomic.AtomicInteger tunes = new java.util.concurrent.atomic.AtomicInteger();
        java.util.concurrent.atomic.AtomicInteger restores = new java.util.concurrent.atomic.AtomicInteger();
        BandScope[] scope = new BandScope[1];
        // Two points a sweep: the second sweep's first point gets no reading, and the third sweep's
        // first tune fails as a lost link would.
        scope[0] = new BandScope(new BandScope.Hooks() {
            // Tunes 1 and 2 make the first sweep, and the query after tune 3, the second sweep's
            // first point, gets no reading.
            @Override public void query() { if (tunes.get() != 3) scope[0].onRssi(40); }
            @Override public int readMs() { return 50; }
            @Override public void tune(int hz) throws Exception {
                // Tune 5 is the third sweep's first point and throws as a lost link would.
                if (tunes.incrementAndGet() == 5) throw new IOException("link lost");
            }
            @Override public void restore() { restores.incrementAndGet(); }
            @Override public void state(String text) { states.add(text); }
            @Override public void sweep(int from, int step, float[] dbm, int points) { }
        });
        // With a 150 ms timeout, the missed reading is given up and the sweep goes on.
        scope[0].setTimeoutMs(150);
        // 145.000 and 145.025 MHz make two points a sweep.
        assertEquals(null, scope[0].start(145_000_000, 145_025_000, 25_000, 10));
        String failed = Txt.s(R.string.modes_scope_state_failed, "link lost");
        for (int i = 0; i < 250 && !states.contains(failed); i++) Thread.sleep(20);
        assertTrue(states.toString(), states.contains(failed));
        // Point 0's peak keeps the first sweep's reading through the sweep that missed it.
        assertEquals(BandScope.dbm(40), scope[0].peak()[0], 0);
        assertFalse(scope[0].running());
        // restore ran exactly once, after the failed tune.
        assertEquals(1, restores.get());
    }

    @Test public void coverageLoggingStoresReadingsWhereThePhoneIs() throws Exception {
        // Fine location is granted before bring-up, since coverage logging depends on position
        // fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        up(false);
        ChannelStore.Channel wx = new ChannelStore.Channel();
        wx.name = "WX";
        wx.rxFreq = wx.txFreq = 162_550_000;     // a weather station sends all the time
        // The channel's own position goes into the repeater key the cells are stored under.
        wx.lat = 45.1;
        wx.lon = 7.1;
        svc.store().insert(wx);
        svc.selectChannel(wx.number);
        answerRssi(40);
        svc.setCoverageLogging(true);
        shadowOf(Looper.getMainLooper()).idle();
        // The module answers RSSI queries only: until the first answer is read, the setup requests count
        // as unanswered and the service's link watch, on its first tick, would judge the link dead.
        for (int k = 0; k < 200 && svc.lastRssiAt() == 0; k++) Thread.sleep(10);
        // Each round feeds a fresh fix, moves the looper two seconds to the logger's next poll and
        // waits for that reading's answer, until the session counts a reading.
        for (int i = 0; i < 100 && svc.coverage().sessionRx() == 0; i++) {
            // A fresh GPS fix, then the logger's next poll.
            android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
            here.setLatitude(45.01);
            here.setLongitude(7.02);
            here.setAccuracy(8);
            here.setTime(System.currentTimeMillis());
            // Both the wall time and the elapsed-realtime stamp are now, so the fix is current by
            // either clock.
            here.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf((android.location.LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
            long asked = svc.lastRssiAt();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            // The module's answer to the logger's reading comes back on the link's own thread.
            for (int k = 0; k < 50 && svc.lastRssiAt() == asked; k++) Thread.sleep(10);
        }
        // Cells are looked up by the repeater key built from the channel's receive frequency and
        // position.
        List<com.zalbemex.radio.coverage.CoverageStore.Cell> cells = svc.coverage().store().rxCells(
                com.zalbemex.radio.coverage.CoverageMath.repeaterKey(wx.rxFreq, wx.lat, wx.lon));
        assertEquals(1, cells.size());
        // Compared against 45.01, the latitude of every simulated fix.
        assertTrue(cells.get(0).s <= 45.01 && cells.get(0).n >= 45.01);
    }

    @Test public void keyerSendsASlotWithTheStationIdWhenItIsDue() throws Exception {
        ctx.getSharedPreferences("packet", 0).edit().putString("callsign", "N0CALL").commit();
        up(false);
        svc.selectChannel(1);
        // With nothing saved in slot 0, sendKeyer refuses with this text.
        assertEquals(com.zalbemex.radio.i18n.Txt.s(R.string.service_keyer_nothing_recorded), svc.sendKeyer(0));
        svc.keyer().save(0, new short[4000]);
        // Last transmission an hour ago without an ID: the ID is due.
        ctx.getSharedPreferences("radio", 0).edit().putLong("idFrom", System.currentTimeMillis() - 3_600_000).commit();
        assertTrue(svc.idDueInMs() <= 0);
        assertEquals(null, svc.sendKeyer(0));
        assertTrue("key frame", bench.moduleGot(RadioEngine.CMD_LAUNCH, 1));
        // After a sending that carried the ID, the next ID is due later again.
        assertTrue(svc.idDueInMs() > 0);
    }

    @Test public void foxBeaconKeysTheChannelUntilTheChannelChanges() throws Exception {
        up(false);
        svc.selectChannel(1);
        // setFoxTx answers with the fox-on text naming the current channel.
        assertEquals(com.zalbemex.radio.i18n.Txt.s(R.string.service_fox_on, "CH145500000"), svc.setFoxTx(true));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("key frame", bench.moduleGot(RadioEngine.CMD_LAUNCH, 1));
        svc.selectChannel(2);
        // Sixty-one seconds of looper time after the channel change must find the beacon switched
        // off.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
        assertFalse(svc.foxTxOn());
    }

    @Test public void sosGoesOutAsAprsOnAnAnalogRadio() throws Exception {
        ctx.getSharedPreferences("packet", 0).edit().putString("callsign", "N0CALL").commit();
        StationPosition.set(ctx, 45, 7, "home", StationPosition.TYPED);
        up(false);
        svc.selectChannel(1);
        // emergency reports in Sos whether the message went out and what was sent.
        RadioService.Sos r = svc.emergency("Fell, leg broken", 0, 0, "");
        assertTrue(r.text, r.sent);
        // On an analog radio the SOS goes as APRS, a position and a status, one line each in the
        // result.
        assertEquals(com.zalbemex.radio.i18n.Txt.s(R.string.service_sos_aprs_position_sent) + "\n"
                + com.zalbemex.radio.i18n.Txt.s(R.string.service_sos_aprs_status_sent), r.text);
        assertTrue("key frame", bench.moduleGot(RadioEngine.CMD_LAUNCH, 1));
    }

    @Test public void netReminderOpensTheNetsSheetAndTheWatchEndsWithTheService() throws Exception {
        svc = Robolectric.setupService(RadioService.class);
        ChannelStore.Channel c = new ChannelStore.Channel();
        c.name = "Simplex";
        c.rxFreq = c.txFreq = 146_520_000;
        svc.store().insert(c);
        com.solravio.NetFinder.Manual m = new com.solravio.NetFinder.Manual();
        m.name = "Evening net";
        m.channel = c.number;
        // Days mask 0xFE, and the minute of day is ten minutes from now, so 18:50 gives 1130.
        m.days = 0xFE;
        java.util.Calendar k = java.util.Calendar.getInstance();
        k.add(java.util.Calendar.MINUTE, 10);
        m.minute = k.get(java.util.Calendar.HOUR_OF_DAY) * 60 + k.get(java.util.Calendar.MINUTE);
        NetWatch.saveManual(ctx, m);
        // With reminders on, the loop below waits up to four seconds for a notification on the
        // nets channel.
        svc.netWatch().setRemind(true);
        android.app.NotificationManager nm = ctx.getSystemService(android.app.NotificationManager.class);
        android.app.Notification n = null;
        for (int i = 0; i < 200 && n == null; i++) {
            Thread.sleep(20);
            for (android.app.Notification x : shadowOf(nm).getAllNotifications())
                if (RadioService.CH_NETS.equals(x.getChannelId())) n = x;
        }
        assertNotNull(n);
        // The reminder's content intent carries EXTRA_NETS set to true.
        assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra(MainActivity.EXTRA_NETS, false));
        svc.onDestroy();
        // Cleared so close() does not destroy the service a second time.
        svc = null;
        boolean watching = true;
        for (int i = 0; i < 100 && watching; i++) {
            Thread.sleep(20);
            // Up to two seconds for every thread named net-watch to end after onDestroy.
            watching = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("net-watch"));
        }
        assertFalse(watching);
    }

    /** The listener calls this test does not look at. */
    private static class ListenerAdapter implements RadioService.Listener {
        /**
         * Each test subclasses this anonymously and overrides only the callbacks it records, such
         * as onChannel, onHistory or onScope.
         */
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
