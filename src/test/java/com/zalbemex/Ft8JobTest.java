package com.zalbemex;

import static org.junit.Assert.assertEquals;

import com.solravio.Ft8;
import com.solravio.Ft8Message;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.ui.Ft8Screen;
import com.zalbemex.radio.ui.PktDialog;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** FT8 from its screen: Call CQ goes out at the next period of ours as a CQ others decode. */
@RunWith(RobolectricTestRunner.class)
public class Ft8JobTest {

    @Test public void callCqGoesOutInOurPeriod() throws Exception {
        try (PacketBench b = new PacketBench()) {
            b.svc.packet().prefs().edit().putString("callsign", "W9XYZ").commit();   // FT8 refuses N0CALL
            MainActivity a = b.main();
            PktDialog.show(a, b.svc);
            PacketBench.click(PacketBench.sheet(), Txt.s(R.string.packet_pkt_ft8));
            Ft8Screen screen = Ui.all(a.getWindow().getDecorView(), Ft8Screen.class).get(0);
            PacketBench.click(screen, Txt.s(R.string.modes_ft8_call_cq));
            // The station keys up by its half-second tick once our (even) period is near.
            for (int t = 0; t < 400 && b.bench.pcm.in.available() == 0; t++) {
                ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
                Thread.sleep(100);
            }
            short[] air = b.air();
            int on = 0;
            while (on < air.length && air[on] == 0) on++;
            float[] slot = new float[120000];
            for (int i = on; i < air.length && i - on + 4000 < slot.length; i++) slot[i - on + 4000] = air[i] / 32768f;
            List<Ft8.Decode> got = Ft8.decode(slot, slot.length, new Ft8Message.Hashes());
            assertEquals(1, got.size());
            assertEquals("CQ W9XYZ", got.get(0).text);
        }
    }
}
