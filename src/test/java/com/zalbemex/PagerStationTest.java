/*
 * Renders one POCSAG page as 1200-baud NRZ in 8 kHz 16-bit little-endian PCM with Gaussian noise,
 * feeds it to a monitoring PagerStation, and expects the host callback to record exactly that
 * page.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;

import com.solravio.Pocsag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/** POCSAG monitor: a page made by Pocsag, sent as NRZ audio between stretches of noise, comes out as a page. */
public class PagerStationTest {

    @Test public void pageInAudioIsHeard() throws Exception {
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        PagerStation ps = new PagerStation(new PagerStation.Host() {
            @Override public void page(Pocsag.Page p, long hz, int baud) { got.add(p.ric + " " + baud + " " + p.text); }
            @Override public void tune(int hz) { }
            @Override public long hz() { return 467_625_000; }
            @Override public double[] heldTaps() { return null; }
        });
        ps.monitor(true);
        int[] bits = Pocsag.bits(Collections.singletonList(new Pocsag.Page(1234567, 3, "Meet at the tower, 1800")));
        // Samples per bit are 8000/1200, so 1200 bits span 8000 samples.
        int n = bits.length * 8000 / 1200;
        short[] pcm = new short[8000 + n + 4000];
        Random r = new Random(3);
        byte[] b = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            int v = (int) (r.nextGaussian() * 100);
            // Sample 8013 maps to bit 13*1200/8000 = 1; a 1 bit becomes -6500 and a 0 bit +6500.
            if (i >= 8000 && i < 8000 + n) v += (bits[(i - 8000) * 1200 / 8000] & 1) == 1 ? -6500 : 6500;
            b[2 * i] = (byte) v;
            b[2 * i + 1] = (byte) (v >> 8);
        }
        ps.feed(b, b.length);
        // The page may arrive after feed returns, so this waits up to five seconds for it.
        for (int i = 0; i < 50 && got.isEmpty(); i++) Thread.sleep(100);
        ps.monitor(false);
        assertEquals(Collections.singletonList("1234567 1200 Meet at the tower, 1800"), got);
    }
}
