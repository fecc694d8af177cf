package com.zalbemex.radio.coverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Path loss over terrain: the coverage prediction and the fox-hunt map rest on it. */
public class PredictorTest {

    @Test public void pathOverRidgeLosesMoreThanClearPath() {
        // A 200 m ridge across the path north of the site, open ground to the south.
        Predictor p = new Predictor((lat, lon) -> lat > 45.04 && lat < 45.05 ? 200 : 0,
                45.0, 7.0, 146e6, 30, 1.5);
        double over = p.lossDb(45.09, 7.0), clear = p.lossDb(44.91, 7.0);
        assertTrue(over + " vs " + clear, over > clear + 15);
        // Ground below the line of sight, even close to a low antenna, costs no excess.
        assertEquals(0, Propagation.terrainExcess(new double[51], 100, 30, 1.5, 146e6), 0);
    }
}
