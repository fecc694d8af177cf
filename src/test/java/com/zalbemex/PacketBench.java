package com.zalbemex;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The bench service tuned to an analog channel on the APRS frequency, with a callsign set and a
 * module that answers every request: a test hears what the modes put on the air and plays them
 * receptions.
 */
final class PacketBench implements AutoCloseable {
    final Bench bench = new Bench();
    final RadioService svc;

    PacketBench() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("packet", Context.MODE_PRIVATE).edit().putString("callsign", "N0CALL")
                .putInt("ssid", 7).commit();
        bench.profile.rssi = false;   // the receive audio then runs from the start
        ChannelStore store = new ChannelStore(ctx);
        ChannelStore.Channel c = new ChannelStore.Channel();
        c.name = "APRS";
        c.rxFreq = c.txFreq = 144_390_000;
        store.insert(c);
        store.close();
        Thread answer = new Thread(this::answer, "bench-module");
        answer.setDaemon(true);
        answer.start();
        svc = bench.up();
        svc.selectChannel(c.number);
        ShadowLooper.idleMainLooper();
    }

    /** Plays the module: every request gets an empty answer, so the link watch keeps the link. */
    private void answer() {
        byte[] buf = new byte[4096];
        int have = 0;
        Frame[] f = new Frame[1];
        try {
            for (int n; (n = bench.module.in.read(buf, have, buf.length - have)) > 0; ) {
                have += n;
                int at = 0;
                for (int k; at < have && (k = Frame.tryDecode(buf, at, have - at, f)) != 0; at += Math.max(1, k))
                    if (k > 0 && f[0].rw == 1 && f[0].cmd != RadioEngine.CMD_STATUS)
                        bench.module.write(new Frame(f[0].cmd, 0, 0, null).encode());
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
            int n = bench.pcm.in.available();
            if (n > 0) b.write(bench.pcm.read(n));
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
        bench.module.write(new Frame(RadioEngine.CMD_STATUS, 2, 0, new byte[]{1}).encode());
        Thread t = new Thread(() -> {
            try {
                bench.pcm.write(b);
            } catch (Exception ignored) {
            }
        });
        t.setDaemon(true);
        t.start();
        // The receive chain counts the line's mono as stereo.
        for (int i = 0; i < 400 && rxBytes() < before + 2L * b.length; i++) Thread.sleep(50);
        bench.module.write(new Frame(RadioEngine.CMD_STATUS, 2, 0, new byte[]{2}).encode());
    }

    private long rxBytes() {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("bytes=(\\d+)").matcher(svc.audioStats());
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }

    /** The main screen bound to this service. */
    MainActivity main() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("radio", 0).edit().putBoolean("unsupportedShown", true).commit();
        org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, RadioService.class), svc.onBind(new android.content.Intent()));
        return Ui.main(new android.content.Intent());
    }

    /** The newest dialog's views. */
    static View sheet() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Clicks the view under root that shows this text. */
    static void click(View root, String text) {
        TextView v = Ui.text(root, text);
        if (v == null) throw new AssertionError("no \"" + text + "\" on screen");
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    @Override public void close() {
        bench.close();
    }
}
