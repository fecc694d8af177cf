/*
 * Fills the repeater cache with fresh files so RepeaterService needs no fetch, then lists
 * repeaters near one point. The single hit is programmed into ChannelStore as a channel inside a
 * zone. The test then undoes that run and checks that both the channel and the zone are gone.
 */
package com.zalbemex.radio.repeaters;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zalbemex.ChannelStore;
import com.zalbemex.radio.dsp.ToneConverter;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The repeater directory (RepeatersDialog): a listed repeater is programmed as a zone, and undone. */
@RunWith(RobolectricTestRunner.class)
public class RepeaterServiceTest {

    @Test public void nearbyRepeaterIsProgrammedThenUndone() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Fresh listings on disk, so nothing is fetched.
        File dir = new File(c.getNoBackupFilesDir(), "repeaters");
        dir.mkdirs();
        Files.write(new File(dir, "repeaters_bm.json").toPath(), "[]".getBytes());
        Files.write(new File(dir, "repeaters_radioid.json").toPath(), "{\"rptrs\":[]}".getBytes());
        Files.write(new File(dir, "repeaters_tgnames.json").toPath(), "{}".getBytes());
        // Only this listing has an entry: W1XYZ at 146.94 MHz with a −600 kHz offset, an 88.5 Hz
        // encode tone and no decode tone. It sits at 45.05, 7.05, close to the search point.
        Files.write(new File(dir, "repeaters_hearham.json").toPath(), ("[{\"callsign\":\"W1XYZ\","
                + "\"frequency\":146940000,\"offset\":-600000,\"mode\":\"FM\",\"city\":\"Hilltown\","
                + "\"latitude\":45.05,\"longitude\":7.05,\"encode\":\"88.5\",\"decode\":\"\",\"operational\":1}]").getBytes());
        ChannelStore store = new ChannelStore(c);
        RepeaterService rs = new RepeaterService(c, store);
        List<RepeaterModels.Repeater> near = rs.nearby(45, 7, 50, false, new StringBuilder());
        assertEquals(1, near.size());
        rs.program(near.get(0), rs.plan(near.get(0), Collections.emptySet()));

        ChannelStore.Channel ch = store.all().get(0);
        assertEquals(146_940_000, ch.rxFreq);
        // Transmit is receive plus the offset: 146,940,000 − 600,000 = 146,340,000.
        assertEquals(146_340_000, ch.txFreq);
        // The encode tone sets transmit type 1 with 88.5 Hz, and the empty decode leaves receive
        // type 0.
        assertEquals(1, ch.txType);
        assertEquals(88.5, ToneConverter.ctcssHz(ch.txSubCode), 0);
        assertEquals(0, ch.rxType);
        ChannelStore.Zone z = store.zones().get(0);
        assertEquals(ch.number, z.numbers[0]);

        // Undo goes by run id and removes the channel and the zone that run created.
        rs.undo(rs.runs().get(0).id);
        assertEquals(0, store.all().size());
        assertEquals(0, store.zones().size());
        store.close();
    }
}
