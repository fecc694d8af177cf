/*
 * One Robolectric test opens the M17 screen from the packet sheet, sends a text and makes a
 * one-second push-to-talk call there. Both are played back into the bench receiver. It then checks
 * the station's text and heard lists, that the call closes, and the screen's text row.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.ui.M17Screen;
import com.zalbemex.radio.ui.PktDialog;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** M17 from its screen: a text and a call made there go on the air, and heard back they reach the lists. */
@RunWith(RobolectricTestRunner.class)
public class M17JobTest {

    @Test public void textAndCallFromTheScreenAreHeardBack() throws Exception {
        try (PacketBench b = new PacketBench()) {
            MainActivity a = b.main();
            PktDialog.show(a, b.svc);
            PacketBench.click(PacketBench.sheet(), Txt.s(R.string.packet_pkt_m17_receive));
            M17Screen screen = Ui.all(a.getWindow().getDecorView(), M17Screen.class).get(0);
            Ui.all(screen, EditText.class).get(0).setText("meet at the tower");
            PacketBench.click(screen, Txt.s(R.string.common_send));
            // The text's transmission is played back before the call is made.
            b.hear(b.air());

            long t0 = SystemClock.uptimeMillis();
            // Press and release share downTime t0; the release is stamped 1000 ms later, after a
            // real one-second sleep.
            Ui.text(screen, Txt.s(R.string.modes_m17_hold_to_talk))
                    .dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            Thread.sleep(1000);
            Ui.text(screen, Txt.s(R.string.modes_m17_hold_to_talk))
                    .dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
            // Waits up to 100 rounds for the call's transmission to end before its audio is
            // fetched.
            for (int t = 0; t < 100 && b.svc.isTransmitting(); t++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
            b.hear(b.air());
            // Waits until the heard list holds two entries, each round advancing the looper a
            // second.
            for (int t = 0; t < 100 && b.svc.m17().heard().size() < 2; t++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            M17Station.Text text = b.svc.m17().texts().get(0);
            assertEquals("N0CALL>@ALL meet at the tower", text.src + ">" + text.dst + " " + text.body);
            M17Station.Heard call = b.svc.m17().heard().get(0);
            assertEquals("N0CALL>@ALL", call.src + ">" + call.dst);
            // With the monitor off the call still closes when the reception ends.
            for (int t = 0; t < 100 && b.svc.m17().current() != null; t++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            assertEquals(null, b.svc.m17().current());
            // The screen lists the text as received.
            assertTrue(Ui.all(screen, TextView.class).stream()
                    .anyMatch(v -> v.getText().toString().endsWith("N0CALL \u2192 @ALL: meet at the tower")));
        }
    }
}
