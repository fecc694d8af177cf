package com.solravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The satellite catalogue and its elements (SatelliteDialog, /api/sat/*, DiagReceiver sattest). */
@RunWith(RobolectricTestRunner.class)
public class SatellitesTest {

    @Test public void elementsLoadAndEntriesAreFoundByKey() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Files.write(new File(c.getFilesDir(), "sats.tle").toPath(), ("ISS (ZARYA)\r\n"
                + "1 25544U 98067A   08264.51782528 -.00002182  00000-0 -11606-4 0  2927\r\n"
                + "2 25544  51.6416 247.4627 0006703 130.5360 325.0288 15.72125391563537\r\n").getBytes("US-ASCII"));
        Files.write(new File(c.getFilesDir(), "fmsats.json").toPath(), ("{\"sats\":[{\"amsat\":\"AO-91\","
                + "\"name\":\"AO-91\",\"norad\":43017,\"down\":145960000,\"up\":435250000}]}").getBytes("UTF-8"));
        Satellites sats = new Satellites(c);
        assertEquals("ISS (ZARYA)", sats.elements().get(25544).name);
        assertTrue(sats.elementsAgeMs() < 60_000);

        // The ISS overrides the frequency sheet writes are the ones the catalogue reads.
        Satellites.setIssHz(c, "issRptrUp", 145_900_000L);
        Satellites.setIssRptrTone(c, 88.5);
        Satellites.Sat rptr = Satellites.byKey(c, "iss-rptr");
        assertEquals(145_900_000L, rptr.upHz);
        assertEquals(Satellites.ISS_RPTR_DOWN_HZ, rptr.downHz);
        assertEquals(88.5, rptr.toneHz, 0);
        assertEquals(27607, Satellites.byKey(c, "so50").catalog);
        assertEquals("PO-101_[FM]", FmSats.amsatName(Satellites.byKey(c, "po101")));
        assertEquals("AO-91_[FM]", FmSats.amsatName(Satellites.byKey(c, "fm-ao-91")));

        // The globe's sub-point has the satellite overhead, at the ISS's height and speed.
        Sgp4 iss = sats.elements().get(25544);
        long t = 1_221_840_000_000L;   // 2008-09-19, beside the elements' epoch
        double[] sub = com.zalbemex.radio.ui.OrbitGlobeView.subPoint(iss, t);
        assertTrue(SatTrack.look(iss, t, sub[0], sub[1], 0).el > 89.5);
        assertEquals(350, sub[2], 50);
        assertEquals(7.7, sub[3], 0.1);
        // Near the September equinox, at 16:00 UTC, the sun stands over the equator at 60° W.
        double[] sun = com.zalbemex.radio.ui.OrbitGlobeView.subSolar(t);
        assertEquals(0, sun[0], 1.5);
        assertEquals(-60, sun[1], 3);
    }
}
