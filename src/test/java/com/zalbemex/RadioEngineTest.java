package com.zalbemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** RadioEngine with the 0x68 frame codec over a pseudo-terminal to a scripted module. */
public class RadioEngineTest {

    private final List<String> heard = new CopyOnWriteArrayList<>();

    private final RadioEngine.Events events = new RadioEngine.Events() {
        public void log(String text) { }
        public void ack(int cmd, boolean ok) { heard.add("ack " + cmd + " " + ok); }
        public void callerInfo(int t, int id, int cc, int slot, int mode) { }
        public void sms(int data, int id, String text) { }
        public void version(int m, String fw) { heard.add("version " + fw); }
        public void rssi(int raw, double dbm) { heard.add("rssi " + raw + " " + dbm); }
        public void status(int code, String name) { heard.add("status " + name); }
        public void booted(String banner) { }
    };

    /** One frame from the module's side of the line. */
    private static Frame frameFrom(Pty pty) throws Exception {
        byte[] head = pty.read(8);
        int len = (head[6] & 0xFF) << 8 | (head[7] & 0xFF);
        byte[] all = java.util.Arrays.copyOf(head, 9 + len);
        System.arraycopy(pty.read(len + 1), 0, all, 8, len + 1);
        Frame[] f = new Frame[1];
        assertEquals(all.length, Frame.tryDecode(all, 0, all.length, f));
        return f[0];
    }

    private void await(int n) throws InterruptedException {
        for (int i = 0; i < 200 && heard.size() < n; i++) Thread.sleep(10);
    }

    @Test(timeout = 20_000)
    public void channelAndQueriesGoOutAsModuleFramesAndRepliesComeBack() throws Exception {
        try (Pty pty = new Pty()) {
            // A module on a serial line of its own: no phone lines, no power or PTT nodes.
            DeviceProfile p = DeviceProfile.fromJson(new org.json.JSONObject().put("id", "test")
                    .put("protocol", "mcu68").put("controlPort", pty.path).put("rssiStepDb", 0.5));
            RadioEngine e = new RadioEngine(p, events);
            e.open();
            // The version query is byte for byte the one captured from the stock app.
            e.queryVersion();
            assertArrayEquals(new byte[] { 0x68, 0x34, 0x01, 0x01, (byte) 0x95, (byte) 0xB9, 0x00, 0x01, 0x01, 0x10 },
                    pty.read(10));
            e.setAnalog(433_500_000, 12_500, 3, 5, 1, 0, 12, 0, 0, 0, 1);
            Frame set = frameFrom(pty);
            assertEquals(RadioEngine.CMD_SET_ANALOG, set.cmd);
            assertEquals(19, set.body.length);
            assertEquals(433_500_000, ByteBuffer.wrap(set.body).order(ByteOrder.LITTLE_ENDIAN).getInt());

            // The module answers the version and the channel, reports reception, gives an RSSI.
            byte[] ver = "\u0001\u0000\u0000\u0000DMR003.UV4T.V022".getBytes(StandardCharsets.US_ASCII);
            pty.write(new Frame(0x34, 0, 0, ver).encode());
            pty.write(new Frame(RadioEngine.CMD_SET_ANALOG, 0, 0, null).encode());
            pty.write(new byte[] { 0x00, 0x55 });   // line noise between frames
            pty.write(new Frame(0x36, 2, 0, new byte[] { 1 }).encode());
            await(3);
            // A module report gets the host's answer.
            Frame answer = frameFrom(pty);
            assertEquals(0x36, answer.cmd);
            assertEquals(1, answer.rw);
            e.queryRssi();
            assertEquals(0x32, frameFrom(pty).cmd);
            // Keying goes out as module command 0x26.
            e.ptt(true);
            Frame key = frameFrom(pty);
            assertEquals(RadioEngine.CMD_LAUNCH, key.cmd);
            assertArrayEquals(new byte[] { 1 }, key.body);
            pty.write(new Frame(0x32, 0, 0, new byte[] { 60 }).encode());
            await(4);
            e.close();
            assertEquals("[version DMR003.UV4T.V022, ack 35 true, status RECEIVE_START, rssi 60 -90.0]",
                    heard.toString());
            assertEquals(0, e.unansweredInARow());
            assertEquals(1, e.stats().get(RadioEngine.CMD_SET_ANALOG).answered);
        }
    }
}
