/*
 * Builds a WAV file that holds an AFSK packet and a Robot 36 picture with silence between them,
 * then runs the recording decode job once per mode over that same file. Each run starts the job,
 * polls its done flag and checks its error. The test then reads the packets or pictures list that
 * the job filled.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalbemex.radio.pkt.AFSKGenerator;
import com.zalbemex.radio.pkt.Ax25;
import com.zalbemex.radio.pkt.SSTVEncoder;
import com.zalbemex.radio.pkt.SstvRoundTripTest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A 16 kHz WAV recording with an APRS packet and a Robot 36 picture, decoded by both passes of the job. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordingDecodeJobTest {

    /**
     * Start returns null when it accepts the job. The job is then fetched as the current one and
     * polled every 50 ms for at most 1200 rounds, about 60 seconds. A non-null error fails the
     * test, with the error as the message.
     */
    static RecordingDecodeJob run(String mode, File f) throws InterruptedException {
        assertNull(RecordingDecodeJob.start(mode, f, null));
        RecordingDecodeJob job = RecordingDecodeJob.current();
        for (int t = 0; t < 1200 && !job.done; t++) Thread.sleep(50);
        assertNull(job.error, job.error);
        return job;
    }

    @Test public void aprsAndSstvPassesFindWhatTheRecordingHolds() throws Exception {
        byte[] frame = Ax25.buildUiFrame("APRS", 0, "K1ABC", 9, null,
                ">on the air".getBytes(StandardCharsets.US_ASCII));
        short[] afsk = AFSKGenerator.generateAFSKWithNRZI(frame, 30);
        short[] sstv = SSTVEncoder.encode(SstvRoundTripTest.quadrants(320, 240), SSTVEncoder.ROBOT_36);
        // The layout in source samples is 4000 of silence, the packet, 8000 of silence, the
        // picture, then 8000 more of silence as a tail.
        short[] s8 = new short[4000 + afsk.length + 8000 + sstv.length + 8000];
        System.arraycopy(afsk, 0, s8, 4000, afsk.length);
        System.arraycopy(sstv, 0, s8, 12000 + afsk.length, sstv.length);
        // The header declares 16 kHz mono 16-bit audio, so the byte rate is 16000 × 2 = 32000 and
        // the block align is 2. Each source sample becomes two output samples, which gives
        // s8.length × 4 data bytes and a RIFF size of 36 plus that.
        ByteBuffer b = ByteBuffer.allocate(44 + s8.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + s8.length * 4).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(s8.length * 4);
        for (int i = 0; i < s8.length; i++) {
            b.putShort(s8[i]);
            // The inserted sample is the midpoint to the next one, so 100 and 300 give 200, and
            // the last sample pairs with 0. The sum is an int, so adding two shorts cannot
            // overflow.
            b.putShort((short) ((s8[i] + (i + 1 < s8.length ? s8[i + 1] : 0)) / 2));
        }
        File f = File.createTempFile("20261218_120000", ".wav");
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b.array());
        }

        RecordingDecodeJob aprs = run(RecordingDecodeJob.APRS, f);
        assertEquals(1, aprs.packets.size());
        // The line must carry a file offset of 0:0x, a clock time of 12:00:0x, the decoded frame,
        // and then its comment text after the dash.
        assertTrue(aprs.packets.get(0), aprs.packets.get(0).matches("0:0\\d  12:00:0\\d  K1ABC-9>APRS:>on the air  — on the air"));

        RecordingDecodeJob pics = run(RecordingDecodeJob.SSTV, f);
        assertEquals(1, pics.pictures.size());
        assertTrue(pics.pictures.get(0), pics.pictures.get(0).startsWith("SSTV_Robot36_"));
        // A complete picture gets no _partial marker in its name.
        assertFalse(pics.pictures.get(0).contains("_partial"));
    }
}
