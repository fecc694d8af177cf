/*
 * Drives a PacketEngine directly through the fake Host from PacketEngineTest. Text mode 2 sends a
 * line, and the audio the host captured is fed back in as reception. The decoded text must match
 * the sent line exactly.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PSK31 text as the text-mode sheet drives it: sent on the air, heard back while listening. */
@RunWith(RobolectricTestRunner.class)
public class PacketEnginePskTest {

    @Test public void pskTextSentIsCopiedBack() throws Exception {
        PacketEngineTest.Host host = new PacketEngineTest.Host();
        PacketEngine pe = new PacketEngine(RuntimeEnvironment.getApplication(), host);
        pe.setTextMode(2);
        // The test treats a null result from textSend as the line being accepted.
        assertEquals(null, pe.textSend("cq de n0call"));
        // The send completes on its own schedule, so this polls up to 200 × 50 ms, about 10 s, for
        // the first transmitted buffer.
        for (int t = 0; t < 200 && host.sent.isEmpty(); t++) Thread.sleep(50);
        // Clears the received text so only the copy of this line is compared below.
        pe.textClear();
        // Follows the signal with 8000 zero samples of quiet.
        short[] air = Arrays.copyOf(host.sent.get(0), host.sent.get(0).length + 8000);
        // Packs samples as 16-bit little-endian PCM, low byte first, which is the byte layout
        // onRxAudio is fed.
        byte[] pcm = new byte[air.length * 2];
        for (int i = 0; i < air.length; i++) {
            pcm[2 * i] = (byte) air[i];
            pcm[2 * i + 1] = (byte) (air[i] >> 8);
        }
        // Feeds 320-byte chunks (160 samples), and any partial chunk at the end is dropped.
        for (int i = 0; i + 320 <= pcm.length; i += 320) pe.onRxAudio(Arrays.copyOfRange(pcm, i, i + 320), 320);
        for (int t = 0; t < 200 && !pe.textReceived().equals("cq de n0call"); t++) Thread.sleep(50);
        assertEquals("cq de n0call", pe.textReceived());
        pe.shutdown();
    }
}
