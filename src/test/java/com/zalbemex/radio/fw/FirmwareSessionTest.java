/*
 * Starts a flash on a bench service that has loader support, a stock app, a factory version and an
 * 80% battery, using an image that copies only FW22's size and tag. It expects the first four
 * checks to pass and the fifth to fail. The session must finish with the mismatch text, and the
 * service must be ready again afterwards.
 */
package com.zalbemex.radio.fw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import com.zalbemex.Bench;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.i18n.Txt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A module flash through the service: the checks run first, and a file that is not its image's stops it. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareSessionTest {

    @Test public void aFileThatIsNotTheRowsImageIsRefusedBeforeAnythingIsSent() throws Exception {
        try (Bench bench = new Bench()) {
            bench.profile.moduleLoader = true;
            RadioService svc = bench.up();
            bench.profile.stockApp = "com.example.stock";
            svc.version(0, ImageTable.FACTORY.tag);
            // A sticky broadcast stays for receivers registered later, so the session reads a
            // level of 80 out of 100 whenever it looks.
            svc.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
            // The bench image's size and tag, but not its bytes.
            byte[] image = new byte[ImageTable.FW22.size];
            byte[] tag = ImageTable.FW22.tag.getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(tag, 0, image, ImageTable.TAG_AT, tag.length);

            List<FirmwareSession.Check> checks = new ArrayList<>();
            CompletableFuture<String> outcome = new CompletableFuture<>();
            // finished may be called from another thread, so the outcome is a future that is read
            // with a 10-second limit.
            svc.loadFirmware(ImageTable.FW22, image, new FirmwareSession.Ui() {
                @Override public void checks(List<FirmwareSession.Check> c) { checks.addAll(c); }
                @Override public void phase(String phase) {}
                @Override public void block(int block, int total, long bytes, int retries) {}
                @Override public void log(String line) {}
                @Override public void finished(String o) { outcome.complete(o); }
            }, false);
            assertEquals(Txt.s(R.string.device_fw_file_mismatch), outcome.get(10, TimeUnit.SECONDS));
            assertTrue(checks.get(0).ok && checks.get(1).ok && checks.get(2).ok && checks.get(3).ok);
            assertFalse(checks.get(4).ok);
            // Loading may still be winding down after finished; this polls for up to 50 × 20 ms =
            // 1 s before requiring it to be off.
            for (int i = 0; i < 50 && svc.firmwareLoading(); i++) Thread.sleep(20);
            assertFalse(svc.firmwareLoading());
            assertTrue(svc.isReady());
        }
    }
}
