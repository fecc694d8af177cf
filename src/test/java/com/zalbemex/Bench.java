package com.zalbemex;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The service up on a bench profile, tuned to an analog channel with a callsign set: one pty plays
 * the module, another its UART audio line, so a test hears what the modes put on the air and plays
 * them what the radio hears.
 */
final class Bench implements AutoCloseable {
    final Context ctx = RuntimeEnvironment.getApplication();
    final Pty module = new Pty(), audio = new Pty();
    final RadioService svc;

    Bench() throws Exception {
        ctx.getSharedPreferences("packet", Context.MODE_PRIVATE).edit().putString("callsign", "N0CALL")
                .putInt("ssid", 7).commit();
        File power = File.createTempFile("power", null);
        Files.write(power.toPath(), "1".getBytes());
        DeviceProfile p = new DeviceProfile();
        p.id = "bench";
        p.supported = p.verified = true;
        p.controlPort = module.path;
        p.pcmPort = audio.path;
        p.powerNode = power.getPath();
        p.rssi = false;   // the receive audio then runs all the time
        ProfileRegistry.init(ctx);
        ProfileRegistry.useForTest(p);
        ChannelStore store = new ChannelStore(ctx);
        ChannelStore.Channel c = new ChannelStore.Channel();
        c.name = "APRS";
        c.rxFreq = c.txFreq = 144_390_000;
        store.insert(c);
        store.close();
        svc = Robolectric.setupService(RadioService.class);
        Thread answer = new Thread(this::answer, "bench-module");
        answer.setDaemon(true);
        answer.start();
        svc.bringUp();
        module.write(new byte[]{'B', 'O', 'O', 'T', (byte) 0xBF, (byte) 0xAA, '\r', '\n'});
        for (int i = 0; i < 200 && !svc.isReady(); i++) Thread.sleep(50);
        assertTrue(svc.link(), svc.isReady());
        svc.selectChannel(1);
        ShadowLooper.idleMainLooper();
    }

    /** Plays the module: every request gets an empty answer, so the link stays alive. */
    private void answer() {
        byte[] buf = new byte[4096];
        int have = 0;
        Frame[] f = new Frame[1];
        try {
            for (int n; (n = module.in.read(buf, have, buf.length - have)) > 0; ) {
                have += n;
                int at = 0;
                for (int k; at < have && (k = Frame.tryDecode(buf, at, have - at, f)) != 0; at += Math.max(1, k))
                    if (k > 0 && f[0].rw == 1 && f[0].cmd != RadioEngine.CMD_STATUS) module.write(new Frame(f[0].cmd, 0, 0, null).encode());
                System.arraycopy(buf, at, buf, 0, have - at);
                have -= at;
            }
        } catch (Exception ignored) {
        }
    }

    /** The next transmission's audio: waits up to 20 s for it, then reads until a second of quiet. */
    short[] air() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int quiet = 0, t = 0; t < 400 && (b.size() == 0 || quiet < 20); t++) {
            ShadowLooper.idleMainLooper();
            int n = audio.in.available();
            if (n > 0) b.write(audio.read(n));
            quiet = n > 0 ? 0 : quiet + 1;
            Thread.sleep(50);
        }
        byte[] a = b.toByteArray();
        short[] s = new short[a.length / 2];
        for (int i = 0; i < s.length; i++) s[i] = (short) ((a[2 * i] & 0xFF) | (a[2 * i + 1] << 8));
        return s;
    }

    /**
     * Plays 8 kHz audio to the receiver as one reception: the module reports its start, the line
     * carries the audio (from a thread of its own, as it is read), then the module reports its end.
     */
    void hear(short[] s) throws Exception {
        byte[] b = new byte[s.length * 2];
        for (int i = 0; i < s.length; i++) {
            b[2 * i] = (byte) s[i];
            b[2 * i + 1] = (byte) (s[i] >> 8);
        }
        long before = rxBytes();
        module.write(new Frame(RadioEngine.CMD_STATUS, 2, 0, new byte[]{1}).encode());
        Thread t = new Thread(() -> {
            try {
                audio.write(b);
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
        for (int i = 0; i < 400 && rxBytes() < before + b.length; i++) Thread.sleep(50);
        module.write(new Frame(RadioEngine.CMD_STATUS, 2, 0, new byte[]{2}).encode());
    }

    private long rxBytes() {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("bytes=(\\d+)").matcher(svc.audioStats());
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    @Override public void close() {
        svc.onDestroy();
        module.close();
        audio.close();
        ProfileRegistry.useForTest(null);
    }
}
