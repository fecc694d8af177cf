/*
 * Runs Kv4pEngine over a loopback TCP socket wrapped in a Kv4pStreamLine, while a daemon thread
 * plays a kv4p radio. The radio sends HELLO on connect and answers each SET or PROBE with a STATE
 * that mirrors the last SET. Engine callbacks land in heard as strings and every decoded SET lands
 * in sets; await polls heard, and the assertions read sets to see what the engine asked for. One
 * test boots, tunes and keys, then has the radio drop the key on its own. The other switches from
 * narrow to wide while keyed.
 */
package com.zalbemex.radio.kv4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalbemex.DeviceProfile;
import com.zalbemex.Kv4pEngine;
import com.zalbemex.RadioEngine;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** Kv4pEngine over a stream line (as a Bluetooth unit is reached) to a scripted kv4p radio. */
public class Kv4pEngineTest {

    /**
     * The engine's threads write this list while the test reads it, hence a copy-on-write list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /** The SETs the radio got. */
    private final List<Kv4pFrames.DeviceState> sets = new CopyOnWriteArrayList<>();
    /** The radio's line to the host. */
    private volatile OutputStream radioOut;

    /**
     * Only ack, status and booted are recorded, as "ack <cmd> <ok>", "status <code>" and "booted
     * <banner>".
     */
    private final RadioEngine.Events events = new RadioEngine.Events() {
        public void log(String text) { }
        public void ack(int cmd, boolean ok) { heard.add("ack " + cmd + " " + ok); }
        public void callerInfo(int t, int id, int cc, int slot, int mode) { }
        public void sms(int data, int id, String text) { }
        public void version(int m, String fw) { }
        public void rssi(int raw, double dbm) { }
        public void status(int code, String name) { heard.add("status " + code); }
        public void booted(String banner) { heard.add("booted " + banner); }
    };

    private static void send(OutputStream out, Kv4pFrames.DeviceState s, int type) throws Exception {
        byte[] p = s.encode();
        // HELLO puts a 16-byte little-endian header (1+1+2+1+2+4+4+1 bytes) in front of the state;
        // the other types carry the state alone.
        if (type == Kv4pFrames.HELLO)
            p = ByteBuffer.allocate(16 + p.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).put((byte) 1)
                    .putShort((short) 18).put((byte) 3).putShort((short) 3).putFloat(420f).putFloat(450f)
                    .put((byte) 'f').put(p).array();
        out.write(Kv4pFrames.frame(type, p));
        out.flush();
    }

    /** The radio: HELLO on connect, then a STATE for every SET or probe. */
    private void radio(Socket s) {
        try (InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            radioOut = out;
            Kv4pFrames.DeviceState now = new Kv4pFrames.DeviceState();
            now.flags = Kv4pFrames.DeviceState.SQUELCHED;
            now.mode = 1;
            send(out, now, Kv4pFrames.HELLO);
            Kv4pFrames.Decoder d = new Kv4pFrames.Decoder();
            byte[] buf = new byte[1024];
            // The loop ends once the socket closes and read returns -1.
            for (int n; (n = in.read(buf)) > 0; )
                d.feed(buf, 0, n, (type, p) -> {
                    if (type == Kv4pFrames.SET) sets.add(Kv4pFrames.DeviceState.decode(p));
                    if (type != Kv4pFrames.SET && type != Kv4pFrames.PROBE) return;
                    // A SET's sequence, frequencies and PTT flag are mirrored back: PTT gives
                    // TRANSMITTING, and anything else gives SQUELCHED.
                    if (type == Kv4pFrames.SET) {
                        Kv4pFrames.DeviceState want = sets.get(sets.size() - 1);
                        now.appliedSequence = want.appliedSequence;
                        now.rxMhz = want.rxMhz;
                        now.txMhz = want.txMhz;
                        now.flags = (want.flags & Kv4pFrames.DeviceState.PTT) != 0
                                ? Kv4pFrames.DeviceState.TRANSMITTING : Kv4pFrames.DeviceState.SQUELCHED;
                    }
                    // Locked on out because the test thread also writes a STATE through radioOut.
                    try { synchronized (out) { send(out, now, Kv4pFrames.STATE); } } catch (Exception ignored) { }
                });
        } catch (Exception ignored) { }
    }

    /** An engine on a line to the radio this test plays, which answers on server. */
    private Kv4pEngine engine(ServerSocket server) throws Exception {
        // The backlog is 1 and the thread accepts only once, so only the engine's first connection
        // reaches the scripted radio.
        Thread r = new Thread(() -> { try { radio(server.accept()); } catch (Exception ignored) { } });
        r.setDaemon(true);
        r.start();
        DeviceProfile p = DeviceProfile.fromJson(new org.json.JSONObject().put("id", "kv4p").put("protocol", "kv4p"));
        // Each call of the supplier opens a new socket, and a failure to connect yields null.
        return new Kv4pEngine(p, events, () -> {
            try {
                Socket s = new Socket(server.getInetAddress(), server.getLocalPort());
                return new Kv4pStreamLine("test", s.getInputStream(), s.getOutputStream(), s::close);
            } catch (Exception x) { return null; }
        });
    }

    private void await(String what) throws InterruptedException {
        // Polls for up to 300 × 10 ms = 3 s.
        for (int i = 0; i < 300 && !heard.contains(what); i++) Thread.sleep(10);
        assertTrue(what + " in " + heard, heard.contains(what));
    }

    @Test(timeout = 20_000)
    public void bootsOnTheHelloTunesAndKeysWithTheRadioConfirmingEachState() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            List<String> ended = new CopyOnWriteArrayList<>();
            Kv4pEngine e = engine(server);
            e.setHost(new Kv4pEngine.Host() {
                public void physicalPtt(boolean down) { }
                public void lost(String reason) { }
                public void radioEndedTx(String why) { ended.add(why); }
            });
            e.open();
            assertTrue(e.powerOn());
            assertTrue(e.waitBooted(5000));
            await("booted HELLO");

            // 433,500,000 and 438,500,000 Hz must reach the radio as the floats 433.5 and 438.5
            // MHz in the last SET.
            e.setAnalog(433_500_000, 438_500_000, 1, 1, 3, 0, 0, 0, 0, 0, 0);
            await("ack 35 true");
            Kv4pFrames.DeviceState channel = sets.get(sets.size() - 1);
            assertEquals(433.5f, channel.rxMhz, 1e-4);
            assertEquals(438.5f, channel.txMhz, 1e-4);

            e.ptt(true);
            await("status 3");
            assertTrue(e.keyed());
            // The radio drops to receive on its own (its time limit) while we still hold the key.
            Kv4pFrames.DeviceState rxOnly = new Kv4pFrames.DeviceState();
            // This unprompted state carries the last SET's sequence, as the radio's replies do,
            // but without PTT.
            rxOnly.appliedSequence = sets.get(sets.size() - 1).appliedSequence;
            rxOnly.flags = Kv4pFrames.DeviceState.SQUELCHED;
            rxOnly.mode = 1;
            // Locked on the same stream as the radio thread so that the two frames cannot
            // interleave.
            synchronized (radioOut) { send(radioOut, rxOnly, Kv4pFrames.STATE); }
            await("status 4");
            // The engine tells the host after the event, on its own thread.
            for (int i = 0; i < 300 && ended.isEmpty(); i++) Thread.sleep(10);
            assertEquals(1, ended.size());
            assertTrue("the key is dropped", !e.keyed());
            e.close();
        }
    }

    @Test(timeout = 20_000)
    public void narrowToWideWhileKeyedWaitsForTheUnkeyAndMovesTheRadioFirst() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Kv4pEngine e = engine(server);
            e.open();
            assertTrue(e.powerOn());
            assertTrue(e.waitBooted(5000));
            e.setAnalog(433_500_000, 433_500_000, 0, 1, 3, 0, 0, 0, 0, 0, 0);
            await("ack 35 true");
            e.ptt(true);
            await("status 3");
            int keyed = sets.size();
            // The same frequency, now wide, while the key is held.
            e.setAnalog(433_500_000, 433_500_000, 1, 1, 3, 0, 0, 0, 0, 0, 0);
            // The 300 ms gives the engine time to send anything it would send while keyed; every
            // SET since keying must still be narrow.
            Thread.sleep(300);
            for (Kv4pFrames.DeviceState s : sets.subList(keyed, sets.size()))
                assertEquals("no wide channel while keyed", 0, s.bandwidth);
            e.ptt(false);
            int unkeyed = sets.size();
            // Waits up to 3 s for a SET with a nonzero bandwidth.
            for (int i = 0; i < 300 && (sets.isEmpty() || sets.get(sets.size() - 1).bandwidth == 0); i++) Thread.sleep(10);
            // After the unkey the radio is moved 5 kHz first, then gets the wide channel.
            boolean nudged = false;
            for (Kv4pFrames.DeviceState s : sets.subList(unkeyed, sets.size()))
                nudged |= Math.abs(s.rxMhz - 433.5f) > 0.004f;
            assertTrue("moved 5 kHz before the wide channel", nudged);
            // The final SET is back on 433.5 MHz with the wide bandwidth.
            Kv4pFrames.DeviceState last = sets.get(sets.size() - 1);
            assertEquals(433.5f, last.rxMhz, 1e-4);
            assertTrue(last.bandwidth != 0);
            e.close();
        }
    }
}
