/*
 * Drives SSTV from its on-screen controls inside a packet bench. Receive is turned on, a picture
 * picked through an activity result is sent in Robot 8 BW, and the transmitted audio is played
 * back into the receiver. The test then waits for the screen to report the received picture and
 * checks the single file saved under Download/DMR/SSTV.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.ui.PktDialog;
import com.zalbemex.radio.ui.SstvScreen;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** SSTV from its screen: a picture sent in Robot 8 goes on the air, and heard back it lands in the gallery. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SstvJobTest {

    @Test public void pictureSentFromTheScreenIsReceivedIntoTheGallery() throws Exception {
        // Try-with-resources closes the bench even when an assertion fails.
        try (PacketBench b = new PacketBench()) {
            MainActivity a = b.main();
            PktDialog.show(a, b.svc);
            PacketBench.click(PacketBench.sheet(), Txt.s(R.string.packet_pkt_sstv_rx_here));
            SstvScreen screen = Ui.all(a.getWindow().getDecorView(), SstvScreen.class).get(0);
            PacketBench.click(screen, Txt.s(R.string.modes_sstv_dec_continuous));
            // After the toggle, receive must be on with continuous decoding off.
            assertTrue(b.svc.packet().sstvRx() && !b.svc.packet().sstvUsingContinuous());

            PacketBench.click(screen, Txt.s(R.string.modes_sstv_send));
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);   // Robot 8 BW
            int[] px = new int[320 * 240];
            // The first half of the pixel array is white, so rows 0–119 are white. Rows 120–239
            // stay 0, which is fully transparent black.
            Arrays.fill(px, 0, px.length / 2, 0xFFFFFFFF);
            File pic = File.createTempFile("pic", ".png");
            try (FileOutputStream out = new FileOutputStream(pic)) {
                Bitmap.createBitmap(px, 320, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            // Sending started an activity for a result. Answering it with the PNG's file URI hands
            // the picture back to the screen.
            Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
            shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
            short[] air = b.air();
            // The transmit audio the bench captured must be longer than 64000 samples.
            assertTrue(air.length > 8000 * 8);

            // copyOf pads 16000 zero samples after the transmission as trailing silence, so the
            // receiver hears the picture end.
            b.hear(Arrays.copyOf(air, air.length + 16000));
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DMR/SSTV");
            String want = Txt.s(R.string.packet_sstv_picture_received, "Robot 8 BW");
            // Polls for up to 600 rounds, each with a 50 ms sleep and a second of main looper
            // time, until the screen shows the received-picture line.
            for (int t = 0; t < 600 && Ui.text(screen, want) == null; t++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            File[] got = dir.listFiles();
            assertEquals(1, got.length);
            Bitmap rx = BitmapFactory.decodeFile(got[0].getPath());
            // In the received picture, the blue byte at (80, 20) must be within 40 of 255, the
            // white top. The blue byte at (80, 100) must be within 40 of 0, the black bottom.
            assertEquals(0xFF, rx.getPixel(80, 20) & 0xFF, 40);
            assertEquals(0, rx.getPixel(80, 100) & 0xFF, 40);
        }
    }
}
