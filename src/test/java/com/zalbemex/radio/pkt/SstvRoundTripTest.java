/*
 * Encodes a four-quadrant picture with SSTVEncoder in Robot 36 and Martin M2, then doubles it to
 * 16 kHz with silence around it. The VIS header is found with SSTVVISDetector by scanning
 * overlapping windows. The image part is then streamed through SSTVImageDecoderIQ in 1024-sample
 * chunks. The test checks the decoded size and each quadrant's colour.
 */
package com.zalbemex.radio.pkt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A picture sent by SSTVEncoder is found by its VIS header and decoded back, as the recording job does it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SstvRoundTripTest {

    static final int[] COLOURS = {0xFFC83C3C, 0xFF3CB450, 0xFF3250C8, 0xFFDCDCDC};

    /** Four colour quadrants. */
    public static Bitmap quadrants(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The index (y*2/h)*2 + x*2/w gives 0 for top-left, 1 for top-right, 2 for bottom-left and
        // 3 for bottom-right.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) b.setPixel(x, y, COLOURS[(y * 2 / h) * 2 + x * 2 / w]);
        return b;
    }

    /** Checks each quadrant's centre colour against the source, channel by channel. */
    static void assertQuadrants(Bitmap got) {
        int w = got.getWidth(), h = got.getHeight();
        for (int q = 0; q < 4; q++) {
            // Samples each quadrant's centre. For a 320-wide image, q = 1 reads x = 80 + 160 =
            // 240.
            int c = got.getPixel(w / 4 + (q % 2) * w / 2, h / 4 + (q / 2) * h / 2);
            // Shifts of 0, 8 and 16 check blue, green and red within 20 of the source. Alpha is
            // not compared.
            for (int shift = 0; shift <= 16; shift += 8)
                assertEquals("quadrant " + q, (COLOURS[q] >> shift) & 0xFF, (c >> shift) & 0xFF, 20);
        }
    }

    @Test public void robot36AndMartinM2AreDetectedAndDecoded() {
        for (int vis : new int[]{SSTVEncoder.ROBOT_36, SSTVEncoder.MARTIN_M2}) {
            short[] s8 = SSTVEncoder.encode(quadrants(320, 256), vis);
            short[] s16 = new short[s8.length * 2 + 16000];
            // Each 8 kHz sample is written twice, with 8000 zero samples before and after.
            for (int i = 0; i < s8.length; i++) s16[8000 + 2 * i] = s16[8000 + 2 * i + 1] = s8[i];
            SSTVVISResult r = null;
            int pos = 0;
            // Windows of 32000 samples advance by 8000. The update still runs after the hit, so
            // pos ends 8000 past the start of the window that found the header.
            for (; r == null; pos += 8000) r = new SSTVVISDetector(16000).detectVIS(Arrays.copyOfRange(s16, pos, pos + 32000));
            assertEquals(vis, r.visCode);
            SSTVMode.Mode mode = SSTVMode.getModeByVIS(r.visCode);
            assertNotNull(mode);
            SSTVImageDecoderIQ dec = new SSTVImageDecoderIQ(mode, 16000);
            dec.initStreaming();
            // pos - 8000 recovers that window's start, and adding imageStartSample gives the image
            // start in s16. Starting 16000 samples earlier begins decoding one second ahead of it.
            for (int off = pos - 8000 + r.imageStartSample - 16000; off < s16.length && !dec.isComplete(); off += 1024)
                dec.processChunk(Arrays.copyOfRange(s16, off, Math.min(s16.length, off + 1024)));
            dec.finalizeStreaming();
            assertTrue(dec.isComplete());
            Bitmap got = dec.getCurrentBitmap();
            assertEquals(320, got.getWidth());
            // Robot 36 yields 240 lines from the 256-line source, while Martin M2 keeps all 256.
            assertEquals(vis == SSTVEncoder.ROBOT_36 ? 240 : 256, got.getHeight());
            assertQuadrants(got);
        }
    }
}
