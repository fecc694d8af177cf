/*
 * Tests the reading of net-directory XML: the net list, and check-ins with their pointer. It also
 * tests the schedule text built from a weekday bitmask and minute of day, and how weekly slots are
 * found from past net openings. In the day bitmask, bit 1 is Sunday through bit 7 for Saturday,
 * and 0xFE (bits 1 to 7) means daily. In a slot, dow 0 means daily and 1 to 7 name single
 * weekdays.
 */
package com.solravio;

import static org.junit.Assert.assertEquals;

import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

/** The net directory (NetsDialog, /api/nets/*) and the schedule text of nets. */
public class NetFinderTest {

    @Test public void directoryAnswersAreRead() throws Exception {
        List<NetFinder.Net> nets = NetFinder.parseNets("<NetLoggerXML><ServerList><Server>"
                + "<ServerName>NETLOGGER</ServerName><Net><NetName>Tri-County ARES</NetName>"
                + "<Frequency>146.520</Frequency><Band>2m</Band><Mode>FM</Mode><NetControl/>"
                + "<Logger>K1ABC</Logger><Date>2024-05-01 23:00:00</Date>"
                + "<SubscriberCount>7</SubscriberCount></Net></Server></ServerList></NetLoggerXML>");
        NetFinder.Net n = nets.get(0);
        assertEquals("NETLOGGER", n.server);
        assertEquals("K1ABC", n.netControl);
        // The Frequency text is in MHz and becomes 146,520,000 Hz.
        assertEquals(146_520_000L, n.hz);
        assertEquals(7, n.followers);
        // The Date text is read as UTC.
        assertEquals(1_714_604_400_000L, n.opened);
        assertEquals(Txt.freqMhz(146_520_000L, 3) + " MHz (2m)", NetFinder.where(n));
        // One-element array used as an out-parameter; parseCheckins stores the Pointer value in
        // it.
        int[] pointer = new int[1];
        List<NetFinder.Checkin> rows = NetFinder.parseCheckins("<NetLoggerXML><CheckinList>"
                + "<CheckinEntry><SerialNo>1</SerialNo><Callsign>W1AW</Callsign><FirstName>HIRAM</FirstName>"
                + "<State>CT</State><Status>(c/o)</Status></CheckinEntry>"
                + "<CheckinEntry><SerialNo>2</SerialNo><Callsign>K1ABC</Callsign></CheckinEntry>"
                + "</CheckinList><Pointer>2</Pointer></NetLoggerXML>", pointer);
        assertEquals(2, rows.size());
        assertEquals("HIRAM", rows.get(0).name);
        // An entry without a State element gets an empty string, not null.
        assertEquals("", rows.get(1).state);
        assertEquals(2, pointer[0]);
    }

    @Test public void weeklySlotsAndTheirText() {
        NetFinder.Manual m = new NetFinder.Manual();
        m.minute = 19 * 60;
        // Bits 2, 4 and 1 are Monday, Wednesday and Sunday. The expected text lists them Monday
        // first, with Sunday last.
        m.days = 1 << 2 | 1 << 4 | 1 << 1;
        assertEquals("Mon, Wed, Sun at " + Txt.clock(1140), NetFinder.when(m));
        m.days = 0xFE;
        assertEquals("Daily at " + Txt.clock(1140), NetFinder.when(m));
        // A daily schedule gives one slot with dow 0.
        assertEquals(0, NetFinder.slots(m).get(0).dow);
        m.days = 1 << 6;
        // A single weekday is written in the plural, as in "Fridays".
        assertEquals("Fridays at " + Txt.clock(1140), NetFinder.when(NetFinder.slots(m).get(0)));
        m.days = 0;
        assertEquals("No day set", NetFinder.when(m));

        // Three Mondays about 19:00 and one Tuesday make a Monday slot; a net on every day is daily.
        List<NetFinder.Net> past = new ArrayList<>();
        // Evening nets: three Mondays at 23:00, one of them five minutes late, plus one stray
        // Tuesday. The single Tuesday does not make its own slot.
        long monday = 1_714_431_600_000L;   // Mon 2024-04-29 23:00 UTC
        for (long t : new long[]{monday, monday + 7 * 86_400_000L + 300_000, monday + 14 * 86_400_000L,
                monday + 86_400_000L})
            past.add(net("Evening", t));
        // Morning nets: 14 hours before 23:00 is 09:00. They open on six days in a row from
        // Monday, and this still counts as a daily slot.
        for (int d = 0; d < 6; d++) past.add(net("Morning", monday + d * 86_400_000L - 14 * 3_600_000L));
        // UTC is passed so that the minute of day and the weekday do not depend on the host's time
        // zone.
        List<NetFinder.Slot> slots = NetFinder.weekly(past, TimeZone.getTimeZone("UTC"));
        assertEquals(2, slots.size());
        // The Monday slot (dow 2, minute 1380) comes before the daily one (dow 0, minute 540).
        assertEquals(2, slots.get(0).dow);
        assertEquals(23 * 60, slots.get(0).minute);
        assertEquals(0, slots.get(1).dow);
        assertEquals(9 * 60, slots.get(1).minute);
    }

    /**
     * Only the name and opening time are set, because weekly reads just those fields here.
     */
    private static NetFinder.Net net(String name, long opened) {
        NetFinder.Net n = new NetFinder.Net();
        n.name = name;
        n.opened = opened;
        return n;
    }
}
