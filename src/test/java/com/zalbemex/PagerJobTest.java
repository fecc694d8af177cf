/*
 * Runs the pager end to end on a PacketBench: the pager monitor is turned on, a page is sent from
 * the pager screen, and the captured audio is played back. The test waits for the service log to
 * show the page. It then sends a diagnostic broadcast with one valid and one oversized RIC and
 * checks the refusal logged by DiagReceiver.
 */
package com.zalbemex;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.ui.PagerScreen;
import com.zalbemex.radio.ui.PktDialog;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Pager: with the monitor on, a page sent from the pager screen is heard back as a page; a RIC past 21 bits is refused. */
@RunWith(RobolectricTestRunner.class)
public class PagerJobTest {

    @Test public void pageSentFromTheScreenIsHeardByTheMonitor() throws Exception {
        try (PacketBench b = new PacketBench()) {
            MainActivity a = b.main();
            PktDialog.show(a, b.svc);
            // Turns the pager monitor on first, so our own page is decoded on playback, then opens
            // the page screen.
            PacketBench.click(PacketBench.sheet(), Txt.s(R.string.packet_pkt_pager_hear));
            PacketBench.click(PacketBench.sheet(), Txt.s(R.string.packet_pkt_pocsag_page));
            // The pager screen is a view in the activity's window, not a dialog.
            PagerScreen screen = Ui.all(a.getWindow().getDecorView(), PagerScreen.class).get(0);
            List<EditText> f = Ui.all(screen, EditText.class);   // frequency, to, message
            f.get(0).setText("144.39");
            // 1234567 fits in 21 bits, whose largest value is 2097151.
            f.get(1).setText("1234567");
            f.get(2).setText("Meet at the tower, 1800");
            PacketBench.click(screen, Txt.s(R.string.common_send));
            // Plays the captured transmission straight back, with no padding added.
            b.hear(b.air());
            String page = Txt.s(R.string.service_page_line, "1234567", "Meet at the tower, 1800");
            // Polls up to 10 s, advancing the looper a second per round, for a log line ending in
            // the page.
            for (int t = 0; t < 100 && b.svc.recentLog().stream().noneMatch(l -> l.endsWith(page)); t++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            assertTrue(b.svc.recentLog().toString(), b.svc.recentLog().stream().anyMatch(l -> l.endsWith(page)));
            // The diag broadcast's own example: a RIC past 21 bits is refused with the screen's text.
            a.sendBroadcast(new android.content.Intent(DiagReceiver.ACTION).putExtra("cmd", "page")
                    .putExtra("rics", "1234567,7654321").putExtra("text", "test"));
            ShadowLooper.idleMainLooper();
            String refused = "page: " + Txt.s(R.string.modes_pager_err_ric, "7654321");
            // The refusal is logged under the DiagReceiver tag as page: followed by the screen's
            // error text for that RIC.
            assertTrue(ShadowLog.getLogsForTag("DiagReceiver").stream().anyMatch(l -> l.msg.equals(refused)));
        }
    }
}
