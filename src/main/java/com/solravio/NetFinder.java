/*
 * The nets on the air and on the calendar. The client half reads the public NetLogger directory:
 * active() the nets open now on every server, checkins() the roster of one with the net control's
 * pointer, schedule() the nets of the past weeks folded into weekly slots. The parse methods read
 * its XML, so the network calls stay thin. The other half holds the shapes NetWatch assembles
 * (Net, Checkin, Place, Slot, Session), the hand-entered weekly nets (Manual) and the schedule
 * text of both. NetStore is the local net-control log, not this.
 */
package com.solravio;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.repeaters.HttpClient;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/** Net directory client and net schedules. */
public final class NetFinder {

    static final String API = "https://www.netlogger.org/api/";
    /** Source of the slots drawn from the directory. */
    static final String DIRECTORY = "NetLogger";

    /** Short and plural day names, by Calendar day (1 = Sunday). */
    private static final int[] DAY = {0, R.string.channels_net_sun, R.string.channels_net_mon,
            R.string.channels_net_tue, R.string.channels_net_wed, R.string.channels_net_thu,
            R.string.channels_net_fri, R.string.channels_net_sat};
    private static final int[] DAYS = {0, R.string.channels_net_sundays, R.string.channels_net_mondays,
            R.string.channels_net_tuesdays, R.string.channels_net_wednesdays, R.string.channels_net_thursdays,
            R.string.channels_net_fridays, R.string.channels_net_saturdays};

    private NetFinder() {}

    /** A net open in the directory; found again by server and name. */
    public static final class Net {
        public String server = "", name = "", netControl = "", mode = "", band = "", frequency = "";
        public long hz;
        public int followers;
        /** When it opened, ms; 0 unknown. */
        public long opened;
    }

    /** One line of a net's roster. */
    public static final class Checkin {
        public int serial;
        public String call = "", name = "", state = "", status = "";
    }

    /** Where a net can be heard here: a channel (> 0 tunes it), or a repeater in data. */
    public static final class Place {
        public String label = "";
        /** Distance, km; below 0 unknown. */
        public double km = -1;
        public int channel;
        public Object data;
    }

    /** A hand-entered weekly net on a channel. */
    public static final class Manual {
        /** 0 until stored. */
        public long id;
        public long channelId;
        public String name = "", notes = "";
        /** Channel number; days: bit d = Calendar day d, 0xFE every day; minute of the day. */
        public int channel, days, minute, durationMin = 60;

        public boolean on(int calendarDay) { return (days & (1 << calendarDay)) != 0; }
    }

    /** A net expected at a weekly time. */
    public static final class Slot {
        public String name = "", notes = "", source = "";
        /** dow 0 = every day, else the Calendar day; near 1 near, -1 not, 0 unknown. */
        public int channel, dow, minute, durationMin = 60, stations, near;
        /** The Manual it comes from, 0 for none. */
        public long manualId;
        public Place place;
    }

    /** A net made out from what was heard here: receptions on one channel. */
    public static final class Session {
        public String name = "";
        public int channel, receptions, stations;
        public long start, end;

        public long minutes() { return Math.max(1, (end - start) / 60_000); }
    }

    /** "Mondays at 7:00 PM", "Mon, Wed at …", "Daily at …", or that no day is set. */
    public static String when(Manual m) {
        int days = m.days & 0xFE;
        if (days == 0) return Txt.s(R.string.channels_net_no_day);
        if (days == 0xFE) return Txt.s(R.string.channels_net_when_daily, Txt.clock(m.minute));
        if (Integer.bitCount(days) == 1)
            return Txt.s(R.string.channels_net_when_days, Txt.s(DAYS[Integer.numberOfTrailingZeros(days)]),
                    Txt.clock(m.minute));
        StringBuilder sb = new StringBuilder();
        // Monday first, Sunday last.
        for (int i = 0; i < 7; i++) {
            int d = i == 6 ? 1 : i + 2;
            if (!m.on(d)) continue;
            if (sb.length() > 0) sb.append(Txt.s(R.string.channels_net_day_sep));
            sb.append(Txt.s(DAY[d]));
        }
        return Txt.s(R.string.channels_net_when_days, sb.toString(), Txt.clock(m.minute));
    }

    public static String when(Slot s) {
        return s.dow == 0 ? Txt.s(R.string.channels_net_when_daily, Txt.clock(s.minute))
                : Txt.s(R.string.channels_net_when_days, Txt.s(DAYS[s.dow]), Txt.clock(s.minute));
    }

    /** The frequency of a net, with its band. */
    public static String where(Net n) {
        String f = n.hz > 0 ? Txt.freqMhz(n.hz, 3) + " MHz" : n.frequency;
        return n.band.isEmpty() ? f : f.isEmpty() ? n.band : f + " (" + n.band + ")";
    }

    /** The slots of a hand-entered net: one every day, or one for each of its days. */
    public static List<Slot> slots(Manual m) {
        List<Slot> out = new ArrayList<>();
        for (int d = (m.days & 0xFE) == 0xFE ? 0 : 1; d <= 7; d++) {
            if (d > 0 && !m.on(d)) continue;
            Slot s = new Slot();
            s.name = m.name;
            s.notes = m.notes;
            s.source = Txt.s(R.string.channels_net_source_mine);
            s.channel = m.channel;
            s.dow = d;
            s.minute = m.minute;
            s.durationMin = m.durationMin;
            s.manualId = m.id;
            out.add(s);
            if (d == 0) break;
        }
        return out;
    }

    // ---- the directory ----

    /** The nets open now on every server of the directory. */
    public static List<Net> active() throws Exception {
        return parseNets(get(API + "GetActiveNets.php"));
    }

    /** The roster of an open net; pointerOut[0] gets the serial the net control is at. */
    public static List<Checkin> checkins(Net n, int[] pointerOut) throws Exception {
        return parseCheckins(get(API + "GetCheckins.php?ServerName=" + URLEncoder.encode(n.server, "UTF-8")
                + "&NetName=" + URLEncoder.encode(n.name, "UTF-8")), pointerOut);
    }

    /** The nets of the last {@code days} days as weekly slots, in local time. */
    public static List<Slot> schedule(int days) throws Exception {
        return weekly(parseNets(get(API + "GetPastNets.php?Interval=" + days)), TimeZone.getDefault());
    }

    /** The Net entries of a directory answer, with the name of the Server they sit under. */
    static List<Net> parseNets(String xml) throws Exception {
        List<Net> out = new ArrayList<>();
        NodeList nets = xml(xml).getElementsByTagName("Net");
        for (int j = 0; j < nets.getLength(); j++) {
            Element e = (Element) nets.item(j);
            Net n = new Net();
            n.server = text(e, "ServerName");
            if (n.server.isEmpty() && e.getParentNode() instanceof Element)
                n.server = text((Element) e.getParentNode(), "ServerName");
            n.name = text(e, "NetName");
            n.frequency = text(e, "Frequency");
            n.band = text(e, "Band");
            n.mode = text(e, "Mode");
            n.netControl = text(e, "NetControl").isEmpty() ? text(e, "Logger") : text(e, "NetControl");
            try { n.hz = Math.round(Double.parseDouble(n.frequency) * 1e6); } catch (NumberFormatException ignored) { }
            try { n.followers = Integer.parseInt(text(e, "SubscriberCount")); } catch (NumberFormatException ignored) { }
            try {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                n.opened = f.parse(text(e, "Date")).getTime();
            } catch (Exception ignored) { }
            if (!n.name.isEmpty()) out.add(n);
        }
        return out;
    }

    static List<Checkin> parseCheckins(String xml, int[] pointerOut) throws Exception {
        Element doc = xml(xml);
        List<Checkin> out = new ArrayList<>();
        NodeList rows = doc.getElementsByTagName("CheckinEntry");
        for (int i = 0; i < rows.getLength(); i++) {
            Element e = (Element) rows.item(i);
            Checkin c = new Checkin();
            try { c.serial = Integer.parseInt(text(e, "SerialNo")); } catch (NumberFormatException ignored) { }
            c.call = text(e, "Callsign");
            c.name = text(e, "PreferredName").isEmpty() ? text(e, "FirstName") : text(e, "PreferredName");
            c.state = text(e, "State");
            c.status = text(e, "Status");
            if (!c.call.isEmpty()) out.add(c);
        }
        try { pointerOut[0] = Integer.parseInt(text(doc, "Pointer")); } catch (NumberFormatException ignored) { }
        return out;
    }

    /**
     * Past nets folded into weekly slots: a net heard on five or more weekdays runs daily, else
     * each weekday it ran on at least twice is a slot, at the middle of its start times.
     */
    static List<Slot> weekly(List<Net> past, TimeZone zone) {
        Map<String, List<int[]>> runs = new LinkedHashMap<>();   // name -> {dow, minute, followers}
        for (Net n : past) {
            if (n.opened <= 0) continue;
            Calendar c = Calendar.getInstance(zone, Locale.US);
            c.setTimeInMillis(n.opened);
            runs.computeIfAbsent(n.name, k -> new ArrayList<>()).add(new int[]{c.get(Calendar.DAY_OF_WEEK),
                    c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE), n.followers});
        }
        List<Slot> out = new ArrayList<>();
        for (Map.Entry<String, List<int[]>> e : runs.entrySet()) {
            int[] perDay = new int[8];
            for (int[] r : e.getValue()) perDay[r[0]]++;
            int weekdays = 0;
            for (int d = 1; d <= 7; d++) if (perDay[d] > 0) weekdays++;
            for (int d = weekdays >= 5 ? 0 : 1; d <= 7; d++) {
                if (d > 0 && perDay[d] < 2) continue;
                List<Integer> minutes = new ArrayList<>();
                Slot s = new Slot();
                for (int[] r : e.getValue())
                    if (d == 0 || r[0] == d) { minutes.add(r[1]); s.stations = Math.max(s.stations, r[2]); }
                Integer[] m = minutes.toArray(new Integer[0]);
                Arrays.sort(m);
                s.name = e.getKey();
                s.source = DIRECTORY;
                s.dow = d;
                s.minute = m[m.length / 2];
                out.add(s);
                if (d == 0) break;
            }
        }
        return out;
    }

    private static Element xml(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        try {
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) { }
        f.setExpandEntityReferences(false);
        return f.newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml.trim()))).getDocumentElement();
    }

    /** Text of the first element called tag under e, trimmed; "" when there is none. */
    private static String text(Element e, String tag) {
        NodeList l = e.getElementsByTagName(tag);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    private static String get(String url) throws IOException {
        HttpClient.Response r = HttpClient.get(url);
        if (!r.isOk()) throw new IOException("HTTP " + r.code);
        return r.bodyUtf8();
    }
}
