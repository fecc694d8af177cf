package com.zalbemex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Channels shared as an SDCP1 code and as CHIRP CSV come back with their settings. */
@RunWith(RobolectricTestRunner.class)
public class CodeplugTest {

    @Test public void codeAndChirpCsvReadBack() {
        Codeplug cp = new Codeplug();
        cp.name = "Club";
        ChannelStore.Channel fm = ChannelStoreTest.channel(1, "Rpt, north", 145_600_000, 145_000_000);
        fm.txType = 1; fm.txSubCode = 8; fm.rxType = 2; fm.rxSubCode = 20; fm.band = 0; fm.notes = "Sundays";
        ChannelStore.Channel dmr = ChannelStoreTest.channel(0, "DMR", 439_000_000, 431_400_000);
        dmr.groups = new int[]{91, 3100}; dmr.txContact = 3100;
        cp.channels.add(fm);
        cp.channels.add(dmr);

        Codeplug back = Codeplug.read("share: " + Codeplug.code(cp, false, true, false) + " thanks", null);
        assertEquals("Club", back.name);
        assertEquals(2, back.channels.size());
        ChannelStore.Channel f = back.channels.get(0), d = back.channels.get(1);
        assertEquals("Rpt, north|145000000|1|8|2|20|0|Sundays",
                f.name + "|" + f.txFreq + "|" + f.txType + "|" + f.txSubCode + "|" + f.rxType + "|"
                        + f.rxSubCode + "|" + f.band + "|" + f.notes);
        assertEquals("[91, 3100]", java.util.Arrays.toString(d.groups));

        Codeplug chirp = Codeplug.read(Codeplug.chirpCsv(cp), "club.csv");
        assertEquals("CHIRP", chirp.format);
        assertEquals(1, chirp.channels.size());
        ChannelStore.Channel c = chirp.channels.get(0);
        assertEquals("Rpt, north|145600000|145000000|1|8|2|20|0",
                c.name + "|" + c.rxFreq + "|" + c.txFreq + "|" + c.txType + "|" + c.txSubCode + "|"
                        + c.rxType + "|" + c.rxSubCode + "|" + c.band);
    }
}
