/*
 * Seeds a CoverageStore with 24 receive readings and transmit entries around a site at 45° N 7° E,
 * then runs Prediction over one-byte terrain tiles. It checks that the receive map follows the
 * logged curve, that the transmit map stops near the last marked entry, and that the summary
 * counts them. It also checks that a key with nothing logged falls back to the uncalibrated
 * estimate.
 */
package com.zalbemex.radio.coverage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.repeaters.GeoUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The coverage map of a repeater, calibrated by what was logged (MapDialog, /api/coverage). */
@RunWith(RobolectricTestRunner.class)
public class PredictionTest {

    @Test public void mapFollowsReadingsAndKeyups() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Tiles already on disk, so nothing is fetched; these do not decode and read as flat.
        for (int x = Terrain.tileX(6.8); x <= Terrain.tileX(7.2); x++)
            for (int y = Terrain.tileY(45.1); y <= Terrain.tileY(44.9); y++) {
                File f = new File(c.getFilesDir(), "terrain/11/" + x + "/" + y + ".png");
                f.getParentFile().mkdirs();
                Files.write(f.toPath(), new byte[1]);
            }
        CoverageStore st = new CoverageStore(c);
        for (int i = 0; i < 24; i++) {
            // Distances run from 1000 to 6750 m in 250 m steps, each at a new bearing of i × 0.9
            // rad. The figures 111,320 and 78,710 metres per degree turn these offsets into
            // latitude and longitude near 45° N.
            double d = 1000 + 250 * i, a = i * 0.9;
            double la = 45 + d * Math.cos(a) / 111_320, lo = 7 + d * Math.sin(a) / 78_710;
            // The signal follows -70 - 38·log10(d/1000), which gives -70 at 1 km and about -93 at
            // 4 km.
            st.addRx("k", la, lo, 5, (int) Math.round(-70 - 38 * Math.log10(d / 1000)), i);
            // The 1 marks i = 0 to 11 only (d up to 3750 m), which is 12 of the 24 entries; the
            // summary below expects exactly those counts, 24 and 12.
            st.addTx("k", la, lo, 5, 5, 1000, d < 4000 ? 1 : 0, -90, -120, i);
        }
        Prediction.Result r = Prediction.run(c, st, "k", 45, 7, 146e6, 0, 0, 8000,
                Double.NaN, Double.NaN, s -> true);
        assertTrue(r.antennaFitted);
        for (CoverageStore.Cell p : r.rx) {
            double d = GeoUtil.haversineMeters(45, 7, (p.s + p.n) / 2, (p.w + p.e) / 2);
            if (d > 1500 && d < 6000) assertEquals(-70 - 38 * Math.log10(d / 1000), p.value, 3);
            assertTrue(p.predicted);
        }
        boolean near = false;
        for (CoverageStore.Cell p : r.tx) {
            double d = GeoUtil.haversineMeters(45, 7, (p.s + p.n) / 2, (p.w + p.e) / 2);
            // No transmit cell may lie beyond 4300 m, a little past the first unmarked entry at
            // 4000 m.
            assertTrue(d + " m", d < 4300);
            near |= d < 3500;
        }
        assertTrue(near);
        assertEquals(Txt.s(R.string.packet_cov_pred_tx_cal, 24, 12), r.summary(false));
        // With the final callback answering false, and 30 in place of 0, run returns null.
        assertNull(Prediction.run(c, st, "k", 45, 7, 146e6, 30, 0, 8000, Double.NaN, Double.NaN, s -> false));
        // Nothing logged: the uncalibrated estimate from the power given.
        Prediction.Result u = Prediction.run(c, st, "other", 45, 7, 146e6, 0, 25, 8000,
                Double.NaN, Double.NaN, s -> true);
        assertFalse(u.antennaFitted);
        assertEquals(Txt.s(R.string.packet_cov_pred_rx_uncal_erp, 25), u.summary(true));
    }
}
