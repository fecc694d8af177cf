/*
 * Tests the two text forms Codeplug writes and reads, the share code and CHIRP CSV. It then tests
 * the full import from an Android share intent through ImportCodeplugActivity into the main
 * screen's preview. The first test builds a Codeplug in memory and compares flattened field
 * strings after reading it back. The second uses the Ui helpers to bind the service and tap
 * import, then checks the stored channels and the zone the import creates.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalbemex.radio.i18n.Txt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Channels shared as an SDCP1 code and as CHIRP CSV come back with their settings, and a shared code is imported. */
@RunWith(RobolectricTestRunner.class)
public class CodeplugTest {

    @Test public void codeAndChirpCsvReadBack() {
        Codeplug cp = new Codeplug();
        cp.name = "Club";
        // The comma in the name checks that the CSV keeps it in one field.
        ChannelStore.Channel fm = ChannelStoreTest.channel(1, "Rpt, north", 145_600_000, 145_000_000);
        fm.txType = 1; fm.txSubCode = 8; fm.rxType = 2; fm.rxSubCode = 20; fm.band = 0; fm.notes = "Sundays";
        ChannelStore.Channel dmr = ChannelStoreTest.channel(0, "DMR", 439_000_000, 431_400_000);
        dmr.groups = new int[]{91, 3100}; dmr.txContact = 3100;
        cp.channels.add(fm);
        cp.channels.add(dmr);

        // The code sits inside other words; read must find it in free text. No file name is given.
        Codeplug back = Codeplug.read("share: " + Codeplug.code(cp, false, true, false) + " thanks", null);
        assertEquals("Club", back.name);
        assertEquals(2, back.channels.size());
        ChannelStore.Channel f = back.channels.get(0), d = back.channels.get(1);
        // Tx frequency, tones, band and notes must all survive the code.
        assertEquals("Rpt, north|145000000|1|8|2|20|0|Sundays",
                f.name + "|" + f.txFreq + "|" + f.txType + "|" + f.txSubCode + "|" + f.rxType + "|"
                        + f.rxSubCode + "|" + f.band + "|" + f.notes);
        // The DMR channel's talkgroup list survives in order.
        assertEquals("[91, 3100]", java.util.Arrays.toString(d.groups));

        // The .csv name and content are read as the CHIRP format.
        Codeplug chirp = Codeplug.read(Codeplug.chirpCsv(cp), "club.csv");
        assertEquals("CHIRP", chirp.format);
        // Only the FM channel comes back; the DMR channel is not in the CSV.
        assertEquals(1, chirp.channels.size());
        ChannelStore.Channel c = chirp.channels.get(0);
        // Both frequencies and tones survive CSV, but notes are not compared here.
        assertEquals("Rpt, north|145600000|145000000|1|8|2|20|0",
                c.name + "|" + c.rxFreq + "|" + c.txFreq + "|" + c.txType + "|" + c.txSubCode + "|"
                        + c.rxType + "|" + c.rxSubCode + "|" + c.band);
    }

    @Test public void sharedCodeIsImportedThroughTheMainScreenPreview() throws Exception {
        Codeplug cp = new Codeplug();
        cp.name = "Club";
        cp.channels.add(ChannelStoreTest.channel(1, "Rpt", 145_600_000, 145_000_000));
        cp.channels.add(ChannelStoreTest.channel(1, "Simplex", 145_500_000, 145_500_000));
        RadioService svc = Ui.service();
        // Shared as plain text with words before the code, as a chat message would carry it.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "our list: " + Codeplug.code(cp, false));
        ImportCodeplugActivity in = Robolectric.buildActivity(ImportCodeplugActivity.class, share).create().get();
        Intent open = null;
        // Polls up to 300 × 10 ms, idling the main looper each time so posted work runs, until the
        // import activity starts the next activity.
        for (int i = 0; i < 300 && (open = shadowOf(in).getNextStartedActivity()) == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The import activity finishes once it has handed off.
        assertTrue(in.isFinishing());

        Ui.main(open);
        Ui.tap(Txt.s(R.string.common_import));
        java.util.List<String> names = new java.util.ArrayList<>();
        for (ChannelStore.Channel c : svc.store().all()) names.add(c.number + " " + c.name);
        // Imported channels are numbered 1 and 2 in codeplug order.
        assertEquals("[1 Rpt, 2 Simplex]", names.toString());
        ChannelStore.Zone z = svc.store().zones().get(0);
        // The import also creates a zone named after the codeplug, holding both new channels.
        assertEquals("Club [1, 2]", z.name + " " + java.util.Arrays.toString(z.numbers));
    }
}
