/*
 * Exercises ChannelStore on its own database file. Each test creates rows through the store's
 * insert and save calls, then reads them back through another component. Backup.selfTest checks
 * the export and import round trip. allHistory, its count and deleteHistory cover the history
 * paging. MessageThreads keys with conversations() cover M17 texts. Assertions read the report
 * text or result rows, not the tables. The static channel helper is also used by other test
 * classes.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solravio.NetFinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Set;

/** The store through its first-commit readers: Backup's own round trip, the history browser's paging, the M17 threads of the messages. */
@RunWith(RobolectricTestRunner.class)
public class ChannelStoreTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The tests expect this store to start empty; the third channel inserted must get number 3.
     */
    private final ChannelStore store = new ChannelStore(ctx, "test.db");

    /**
     * Builds a bare channel with frequencies in Hz; id and number are left for the store to
     * assign. Below, types 1, 0 and 2 are used for the FM, DMR and M17 channels.
     */
    static ChannelStore.Channel channel(int type, String name, int rx, int tx) {
        ChannelStore.Channel c = new ChannelStore.Channel();
        c.type = type;
        c.name = name;
        c.rxFreq = rx;
        c.txFreq = tx;
        return c;
    }

    @Test public void backupRoundTripKeepsChannelsContactsZonesNetsAndLists() {
        ChannelStore.Channel fm = channel(1, "Simplex", 145_500_000, 145_500_000);
        // Tone types and sub-codes are all different, so swapping a receive field with a transmit
        // field would fail the round trip.
        fm.rxType = 1; fm.rxSubCode = 12; fm.txType = 3; fm.txSubCode = 5;
        fm.notes = "club\nnet"; fm.rxOnly = true; fm.lat = 51.5; fm.lon = -0.12;
        ChannelStore.Channel dmr = channel(0, "Repeater", 439_000_000, 431_400_000);
        dmr.cc = 3; dmr.inSlot = dmr.outSlot = 1; dmr.txContact = 91; dmr.groups = new int[]{91, 3100};
        // Encryption, interrupt and squelch are set so the DMR-only fields also go through the
        // export.
        dmr.encryptSw = 1; dmr.encryptKey = "12345678"; dmr.interrupt = 1; dmr.sq = 0;
        ChannelStore.Channel m17 = channel(2, "M17", 433_475_000, 433_475_000);
        m17.cc = 5; m17.m17dest = "N0CALL"; m17.sq = 0;
        // Receive only, as CHIRP and SDCP1 imports store it: no transmit frequency.
        ChannelStore.Channel wx = channel(1, "WX", 162_550_000, 0);
        // insert writes the assigned id and number back into each object; the net below uses fm.id
        // and fm.number.
        for (ChannelStore.Channel c : new ChannelStore.Channel[]{fm, dmr, m17, wx}) store.insert(c);
        // Numbers follow insert order: fm 1, dmr 2, m17 3.
        assertEquals(3, m17.number);

        ChannelStore.Contact world = new ChannelStore.Contact();
        world.name = "World"; world.number = 91; world.type = 1;
        ChannelStore.Contact bob = new ChannelStore.Contact();
        bob.name = "Bob"; bob.number = 3100123; bob.callsign = "N0CALL"; bob.rics = "1234;5678";
        store.insertContact(world);
        store.insertContact(bob);
        ChannelStore.Zone zone = new ChannelStore.Zone();
        // The zone's numbers are given out of order to check that their order survives.
        zone.name = "Local"; zone.numbers = new int[]{3, 1};
        store.saveZone(zone);
        // saveZone writes the new id back into the object.
        assertTrue(zone.id > 0);
        ChannelStore.TgList list = new ChannelStore.TgList();
        list.name = "Wide"; list.tgs = new int[]{91, 3100};
        store.saveTgList(list);
        NetFinder.Manual net = new NetFinder.Manual();
        net.channelId = fm.id; net.channel = fm.number; net.name = "Tuesday net";
        net.days = 0x04; net.minute = 1170; net.durationMin = 60;
        store.saveNet(net);

        // selfTest exports the store, reads it back and returns a text report.
        String report = Backup.selfTest(ctx, store, null);
        // The report must pass and count 2 contacts, 1 zone and 1 net.
        assertTrue(report, report.startsWith("ROUND TRIP OK") && report.contains("contacts match (2)")
                && report.contains("zones match (1)") && report.contains("1 nets"));
    }

    /** What export writes comes back: an M17 channel's squelch, and relay 0. */
    @Test public void backupRoundTripKeepsM17SquelchAndRelayZero() {
        ChannelStore.Channel m17 = channel(2, "M17", 433_475_000, 433_475_000);
        // A nonzero squelch on an M17 channel, which the export must carry.
        m17.sq = 4;
        ChannelStore.Channel fm = channel(1, "Simplex", 145_500_000, 145_500_000);
        fm.relay = 0;
        store.insert(m17);
        store.insert(fm);

        // Only the verdict is checked here; the report's counts are not.
        String report = Backup.selfTest(ctx, store, null);
        assertTrue(report, report.startsWith("ROUND TRIP OK"));
    }

    @Test public void historyPagesByChannelAndFindsCallersByName() {
        // Two events: one on channel 1 with caller 3100123, and one on channel 2 with no caller
        // (0).
        store.addHistory("dmr", "DMR call TG 91", null, null, 1, -90, 3100123);
        store.addHistory("rx", "Received 5 s", null, null, 2, -80, 0);
        // A caption is also filed on channel 2.
        store.addCaption(2, "caption", 0);

        // Filtered to channel 2, with the page starting at 0 and up to 10 rows: only the rx event
        // appears, with its channel in column 8, so the caption is not a history row.
        HistoryQuery.Page two = store.allHistory(null, 2, null, null, null, 0, 10);
        assertEquals(1, two.rows.size());
        assertEquals(2, (int) (Integer) two.rows.get(0)[8]);
        // The lowercase search "bob" finds the event whose caller the resolver names "Bob", so
        // matching goes through resolved names and ignores case.
        HistoryQuery.Page bob = store.allHistory(null, HistoryQuery.ALL_CHANNELS, null, "bob",
                id -> id == 3100123 ? "Bob" : null, 0, 10);
        assertEquals(1, bob.rows.size());
        assertEquals(1, (int) (Integer) bob.rows.get(0)[8]);

        Set<Integer> onlyTwo = Set.of(2);
        // Restricting to channel 2 leaves one event.
        assertEquals(1, store.allHistoryCount(null, HistoryQuery.ALL_CHANNELS, onlyTwo));
        // The ids of channel 1's events, one id here.
        List<Long> ids = store.historyIds(null, 1, null, null, null);
        // With only channel 2 allowed, channel 1's id is not deleted.
        assertEquals(0, store.deleteHistory(ids, onlyTwo));
        // A null set lifts the restriction, so the event is removed.
        assertEquals(1, store.deleteHistory(ids, null));
        // Deleting history leaves captions alone.
        assertEquals(1, store.captionCount());
    }

    @Test public void m17TextsFileAsThreadsTheMessagesCanAnswer() {
        ChannelStore.Contact ann = new ChannelStore.Contact();
        ann.name = "Ann"; ann.callsign = "W1AW";
        store.insertContact(ann);
        // Keyed as RadioService files them, with the saved contacts to look in.
        for (String[] t : new String[][]{{"n0call", "W1AW", "hi"}, {"n0call", "@ALL", "cq"}, {"w1aw", "N0CALL", "hello"}})
            store.addM17(com.solravio.MessageThreads.keyText(com.solravio.MessageThreads.m17(t[0], t[1], store)), t[2], false);
        // A set, so the order conversations() returns does not matter.
        Set<String> threads = new java.util.HashSet<>();
        // Three texts give three threads: one addressed to a bare callsign, one to @ALL, and one
        // tied to Ann's contact through her callsign W1AW.
        for (ChannelStore.Conversation g : store.conversations()) {
            assertEquals("m17", g.transport);
            // Each thread holds exactly one unread text.
            assertEquals(1, g.unread);
            threads.add(g.threadKey + " " + g.address + " " + g.name);
        }
        // A reply goes to the address: the contact's callsign in the contact's thread.
        assertEquals(Set.of("call:N0CALL N0CALL N0CALL", "everyone @ALL @ALL", "c:" + ann.id + " W1AW Ann"), threads);
    }
}
