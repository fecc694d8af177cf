/*
 * Keys through a TxTestSession on a bench-backed service while a second thread plays the module
 * and answers the first two launch commands. The report must then show no refusal, a release by
 * the app, send start and stop times in order, and the module's first reply in its log.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The TX test's keying through the service: the module's send start and stop, and its log, land in the report. */
@RunWith(RobolectricTestRunner.class)
public class TxTestSessionTest {

    @Test public void aKeyRecordsTheModulesSendStartAndStopWithItsLog() throws Exception {
        try (Bench bench = new Bench()) {
            RadioService svc = bench.up();
            svc.selectChannel(1);
            Thread module = new Thread(() -> {
                try {
                    // Each reply waits on bench.moduleGot for that launch count. Any exception in
                    // this thread is swallowed, so a missed launch shows up as failed assertions
                    // below rather than as a thrown error.
                    if (bench.moduleGot(RadioEngine.CMD_LAUNCH, 1)) bench.module.write(new Frame(0x36, 2, 0, new byte[]{3}).encode());
                    if (bench.moduleGot(RadioEngine.CMD_LAUNCH, 2)) bench.module.write(new Frame(0x36, 2, 0, new byte[]{4}).encode());
                } catch (Exception ignored) {
                }
            });
            module.start();
            // Every prompt is answered with -1 or null, so the session gets no choice or form
            // input from this stub.
            TxReport.Key k = new TxTestSession(svc, svc, new TxTestSession.Ui() {
                @Override public void keying(String what) {}
                @Override public void keyingDone() {}
                @Override public int choose(String title, String text, String... options) { return -1; }
                @Override public String[] form(String t, String x, String[] l, String[] h, boolean[] n) { return null; }
                @Override public String[] pickRecording() { return null; }
                @Override public TestFrequency.Choice testFrequency(TestFrequency.Choice d) { return null; }
            }).key("bench", 1000);
            // Joins first so both replies are written before the report is read.
            module.join();
            assertNull(k.refused);
            assertEquals("app", k.releasedBy);
            assertTrue(k.sendStartMs >= 0 && k.sendStopMs > k.sendStartMs);
            assertTrue(String.join("\n", k.log), k.log.stream().anyMatch(l -> l.contains("RX cmd=0x36 rw=2 sr=0 len=1 [03]")));
        }
    }
}
