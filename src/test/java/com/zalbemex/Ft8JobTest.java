package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solravio.Ft8;
import com.solravio.Ft8Message;
import com.solravio.Ft8Station;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.ui.Ft8Screen;
import com.zalbemex.radio.ui.PktDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** FT8 from its screen: Call CQ goes out at the next period of ours as a CQ others decode; an answer gets our report in the next period. */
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

    /** A station answering our CQ in one slot gets our report in the very next slot, not the CQ again. */
    @Test public void answerToOurCqIsRepliedToInTheNextSlot() {
        long[] now = {15_000};   // slot 1 starts; we call CQ in even slots
        List<String> sent = new ArrayList<>();
        Ft8Station st = new Ft8Station(new Ft8Station.Host() {
            @Override public String callsign() { return "W9XYZ"; }
            @Override public String grid() { return "EN52"; }
            @Override public long now() { return now[0]; }
            @Override public void event(String msg) { }
            @Override public void heard(String call, String grid, int snr) { }
            @Override public void transmit(short[] pcm, String label, Runnable done) { sent.add(label); }
            @Override public boolean canTransmit() { return true; }
            @Override public void decodeAsync(Runnable task) { task.run(); }
            @Override public void logQso(String call, String theirGrid, String rptSent, String rptRcvd) { }
        });
        st.callCq();
        short[] reply = Ft8.pcm(Ft8Message.pack("W9XYZ K1ABC FN42", null), 1200, 500, 0.3);
        Random r = new Random(5);
        // Slot 1 as received in 100 ms chunks, ticking after each, until slot 2 has begun.
        for (int i = 0; i < 150 && sent.isEmpty(); i++) {
            byte[] b = new byte[1600];
            for (int k = 0; k < 800; k++) {
                int j = i * 800 + k;
                int v = (int) ((j < reply.length ? reply[j] : 0) + 300 * r.nextGaussian());
                b[2 * k] = (byte) v;
                b[2 * k + 1] = (byte) (v >> 8);
            }
            now[0] += 100;
            st.feed(b, b.length);
            st.tick();
        }
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("FT8 K1ABC W9XYZ "));
    }
}
