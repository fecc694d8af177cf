/*
 * Feeds a PacketEngine as the service would, through a fake Host that records every transmission.
 * One test delivers a message for this station twice, as a firmware frame and as sound-card audio.
 * It then checks that the message is acked on the air, tapped and logged once. Another test
 * encodes a grey SSTV picture, plays it in, and checks the saved image.
 */
package com.zalbemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;

import com.zalbemex.radio.i18n.Msg;
import com.zalbemex.radio.pkt.AFSKDecoder;
import com.zalbemex.radio.pkt.AFSKGenerator;
import com.zalbemex.radio.pkt.Ax25;
import com.zalbemex.radio.pkt.PacketStore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The engine as the service drives it: received audio and a firmware frame in, an ack out on the air. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class PacketEngineTest {

    /**
     * Fake host: each transmit is recorded and succeeds at once. It reports an analog channel 1
     * named APRS at -87 dBm with no location, and every other callback does nothing.
     */
    static final class Host implements PacketEngine.Host {
        /**
         * Synchronized so the polling test thread and whichever thread calls transmit can share
         * the list.
         */
        final List<short[]> sent = Collections.synchronizedList(new ArrayList<>());

        public String transmit(short[] pcm, int power, Runnable onSent) {
            sent.add(pcm);
            // Runs the completion callback straight away, so the engine sees the send finish
            // without waiting.
            if (onSent != null) onSent.run();
            // A null return is the no-error answer.
            return null;
        }

        public boolean analogChannel() { return true; }
        /**
         * The test later expects this value back from level().lastDbm().
         */
        public int rssi() { return -87; }
        public Location location() { return null; }
        public int channelNumber() { return 1; }
        public String channelName() { return "APRS"; }
        public void history(String tag, Msg m) {}
        public void notify(Msg title, String text) {}
        public void markModeStart() {}
        public void event(String msg) {}
        public void speakPosition() {}
        public void speakStatus() {}
        public void beacon() {}
        public void parrot(boolean armed) {}
        public void morseId() {}
    }

    @Test public void messageForMeIsLoggedOnceTappedAndAcked() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Sets our station to N0CALL-7 with auto-ack on, so a message addressed to N0CALL-7 should
        // draw an ack.
        c.getSharedPreferences("packet", Context.MODE_PRIVATE).edit().putString("callsign", "N0CALL")
                .putInt("ssid", 7).putBoolean("autoAck", true).commit();
        Host host = new Host();
        PacketEngine pe = new PacketEngine(c, host);
        List<byte[]> tapped = Collections.synchronizedList(new ArrayList<>());
        // The tap collects received frames, and the test expects exactly one even though the frame
        // arrives twice.
        pe.setRangeTap(tapped::add);
        pe.setMonitoring(true);
        // A UI frame from K1ABC-9 to APRS via WIDE2-1 carrying message number 42 for N0CALL-7.
        byte[] f = Ax25.buildUiFrame("APRS", 0, "K1ABC", 9, new String[]{"WIDE2-1"},
                Ax25.messageInfo("N0CALL-7", "hello", 42).getBytes(StandardCharsets.US_ASCII));
        // The kv4p TNC hands the frame with its FCS; the sound card hears the same frame.
        pe.firmwareFrame(f);
        // Pads the modulated frame with zeros to 24000 samples in total.
        short[] air = Arrays.copyOf(AFSKGenerator.generateAFSKWithNRZI(f, 30), 24000);
        byte[] pcm = new byte[air.length * 2];
        for (int i = 0; i < air.length; i++) {
            pcm[2 * i] = (byte) air[i];
            pcm[2 * i + 1] = (byte) (air[i] >> 8);
        }
        // 24000 samples make 48000 bytes, so exactly 150 chunks of 320; copyOfRange would
        // zero-fill any short last chunk.
        for (int i = 0; i < pcm.length; i += 320) pe.onRxAudio(Arrays.copyOfRange(pcm, i, i + 320), 320);
        // Waits up to 10 s for the ack to be transmitted.
        for (int t = 0; t < 200 && host.sent.isEmpty(); t++) Thread.sleep(50);

        List<AFSKDecoder.Frame> ack = new AFSKDecoder(8000).decode(host.sent.get(0));
        // The addressee field is padded to nine characters ("K1ABC-9" plus two spaces), followed
        // by ack and the message number 42.
        assertEquals("N0CALL-7>APZSDK,WIDE1-1,WIDE2-1::K1ABC-9  :ack42", Ax25.tnc2(ack.get(0).data));
        assertEquals(1, tapped.size());
        // The tapped frame is the sent frame minus its last two bytes, the FCS.
        assertArrayEquals(Arrays.copyOf(f, f.length - 2), tapped.get(0));
        int msgs = 0;
        for (PacketStore.LogEntry e : pe.store().aprsLog(10))
            if (e.kind.equals("msg")) {
                msgs++;
                assertTrue(e.mine);
                assertEquals("hello", e.text);
            }
        assertEquals(1, msgs);
        // The level meter must have recorded a reception time and the host's -87 dBm.
        assertTrue(pe.level().lastAt() > 0);
        assertEquals(-87, pe.level().lastDbm());
        pe.shutdown();
    }

    @Test public void anyModeSstvReceiverSavesThePicture() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        PacketEngine pe = new PacketEngine(c, new Host());
        // Single-picture mode with the receiver on.
        pe.setSstvContinuousMode(false);
        pe.setSstvRx(true);
        // A 160 × 120 picture filled with opaque mid-grey, 0x80 in each channel.
        int[] px = new int[160 * 120];
        java.util.Arrays.fill(px, 0xFF808080);
        short[] s = com.zalbemex.radio.pkt.SSTVEncoder.encode(android.graphics.Bitmap.createBitmap(px, 160, 120,
                android.graphics.Bitmap.Config.ARGB_8888), com.zalbemex.radio.pkt.SSTVEncoder.ROBOT_8_BW);
        // Adds 16000 zero samples after the picture.
        s = Arrays.copyOf(s, s.length + 16000);
        byte[] pcm = new byte[s.length * 2];
        for (int i = 0; i < s.length; i++) {
            pcm[2 * i] = (byte) s[i];
            pcm[2 * i + 1] = (byte) (s[i] >> 8);
        }
        for (int i = 0; i + 320 <= pcm.length; i += 320) pe.onRxAudio(Arrays.copyOfRange(pcm, i, i + 320), 320);
        // Polls up to 10 s until the third progress element turns nonzero.
        for (int t = 0; t < 200 && pe.sstvProgress()[2] == 0; t++) Thread.sleep(50);
        // The picture is 120 lines tall, so the first two elements are expected at 120 and the
        // third at 1.
        assertArrayEquals(new int[]{120, 120, 1}, pe.sstvProgress());
        assertEquals(160, pe.sstvLast().getWidth());
        // The low byte is the blue channel; the tolerance of 6 accepts 0x80 ± 6, that is 122 to
        // 134.
        assertEquals(0x80, pe.sstvLast().getPixel(80, 60) & 0xFF, 6);
        pe.shutdown();
    }
}
