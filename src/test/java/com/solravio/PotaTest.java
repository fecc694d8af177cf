/*
 * Robolectric supplies an application Context so Pota can store and clear an activation, and the
 * tests check how a reference decides the program. The second test parses POTA spot JSON, SOTA
 * spot JSON and park GeoJSON into Spot and Park lists.
 */
package com.solravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** POTA/SOTA: activation state, spots, references and parks near (PotaDialog, /api/pota). */
@RunWith(RobolectricTestRunner.class)
public class PotaTest {

    @Test public void activationRunsUntilEnded() {
        Context c = RuntimeEnvironment.getApplication();
        // No activation exists before start is called.
        assertNull(Pota.active(c));
        Pota.start(c, "W1/MA-001", "Mount Greylock");
        Pota.Activation a = Pota.active(c);
        // A summit-style reference such as W1/MA-001 makes the activation SOTA, and SOTA needs 4
        // here.
        assertEquals("SOTA", a.program);
        assertEquals(4, Pota.needed(a.program));
        assertEquals("Mount Greylock", a.name);
        Pota.end(c);
        assertNull(Pota.active(c));
        // A POTA reference needs the hyphen; without it, the program is unknown (null).
        assertEquals("POTA", Pota.programOf("US-0001"));
        assertNull(Pota.programOf("US0001"));
        // utcDay gives yyyyMMdd in UTC, so a time one second before UTC midnight still belongs to
        // that day.
        assertEquals("20240501", Pota.utcDay(1_714_607_999_000L));   // 23:59:59 UTC
    }

    @Test public void spotsOfBothServicesAndParksNear() throws Exception {
        List<Pota.Spot> p = Pota.parsePotaSpots("[{\"activator\":\"k1abc\",\"frequency\":\"146520\","
                + "\"mode\":\"FM\",\"reference\":\"US-0001\",\"name\":\"Acadia\",\"locationDesc\":\"US-ME\","
                + "\"spotTime\":\"2024-05-01T12:00:00\"}]");
        // The activator call is upper-cased.
        assertEquals("K1ABC", p.get(0).call);
        // The POTA frequency is in kHz: 146520 × 1000 gives 146,520,000 Hz.
        assertEquals(146_520_000L, p.get(0).freqHz);
        // spotTime has no zone and is read as UTC.
        assertEquals(1_714_564_800_000L, p.get(0).time);
        assertTrue(p.get(0).workable());
        List<Pota.Spot> s = Pota.parseSotaSpots("[{\"activatorCallsign\":\"G4XYZ/P\",\"frequency\":\"14.062\","
                + "\"mode\":\"cw\",\"associationCode\":\"G\",\"summitCode\":\"LD-003\","
                + "\"summitDetails\":\"Skiddaw, 931m, 10 Points\",\"timeStamp\":\"2024-05-01T12:00:00.5\"}]");
        // The SOTA reference is the association code and summit code joined with a slash.
        assertEquals("G/LD-003", s.get(0).ref);
        // The name is the text before the first comma of summitDetails.
        assertEquals("Skiddaw", s.get(0).name);
        // The SOTA frequency is in MHz: 14.062 × 1,000,000 gives 14,062,000 Hz.
        assertEquals(14_062_000L, s.get(0).freqHz);
        assertEquals("CW", s.get(0).mode);
        // GeoJSON coordinates are [longitude, latitude]. The parks lie about 55.6, 166.8 and 11.1
        // km north of the origin, and only the farthest one is left out.
        List<Pota.Park> parks = Pota.parseParks("{\"features\":["
                + "{\"geometry\":{\"coordinates\":[-71.0,42.5]},\"properties\":{\"reference\":\"US-2\",\"name\":\"Far\"}},"
                + "{\"geometry\":{\"coordinates\":[-71.0,43.5]},\"properties\":{\"reference\":\"US-3\",\"name\":\"Out\"}},"
                + "{\"geometry\":{\"coordinates\":[-71.0,42.1]},\"properties\":{\"reference\":\"US-1\",\"name\":\"Near\"}}]}",
                42.0, -71.0);
        assertEquals(2, parks.size());
        // The result is sorted nearest first, so the park listed last in the input comes back
        // first.
        assertEquals("US-1", parks.get(0).ref);
        // 0.1° of latitude is about 11.1 km.
        assertEquals(11.1, parks.get(0).km, 0.2);
    }
}
