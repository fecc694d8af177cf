/*
 * The app's database: channels, contacts, zones (the favourites are the zone "★ Favourites"),
 * talkgroup lists, manual nets, the event history (captions are history rows of kind "txt"), DMR
 * text messages, pager and M17 data messages, and the log of where each contact was heard. The
 * nested types are the plain rows the screens edit; insert, insertContact and saveZone write the
 * new id (and a channel's number) back into the object they were given. The history and heard
 * readers return Object[] rows whose slots the screens read by index (see each method), and the
 * history paging goes through HistoryQuery. Backup deletes the channels, contacts, zones, nets
 * and tglists tables by name, so those names stay. A stored history text keeps its Msg key and
 * arguments, so "shown" is the text in the language the app has now. All values go to SQLite as
 * parameters.
 */
package com.zalbemex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solravio.NetFinder;
import com.solravio.PagerSpec;
import com.zalbemex.radio.i18n.Msg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/** The channel, contact, zone, history and message database. */
public class ChannelStore extends SQLiteOpenHelper implements com.solravio.MessageThreads.Contacts {

    /** The favourites zone. */
    static final String FAV_ZONE = "\u2605 Favourites";
    /** History kinds that are a station heard. */
    private static final String HEARD = "('rx','dmr','m17','sms','page','pkt','tone')";
    /** Contact-heard rows kept per contact. */
    private static final int HEARD_KEPT = 200;

    // ---------------------------------------------------------------------------------- rows

    /** A memory channel. */
    public static class Channel {
        /** Row id; 0 = new, -1 = not from the store. */
        public long id;
        /** Slot number; 0 = VFO or unsaved. */
        public int number;
        public String name = "";
        /** 0 DMR, 1 analog FM, 2 M17. */
        public int type = 1;
        /** Hz; txFreq 0 = receive only. */
        public int rxFreq, txFreq;
        public int power, band = 1, sq = 2;
        /** Tone types (0 none, 1 CTCSS, 2 DCS, 3 DCS inverted) and their ToneConverter indexes. */
        public int rxType, rxSubCode, txType, txSubCode;
        public int relay = 2, mode, cc = 1, inSlot, outSlot, contactType = 1, txContact;
        public int[] groups = new int[0];
        public int interrupt = 2, encryptSw = 2;
        public String encryptKey = "";
        public boolean softSq;
        public int softSqLevel = 5;
        public double lat, lon;
        public String location = "", notes = "";
        public boolean rxOnly, monitor, active;
        public String m17dest = "@ALL";

        public boolean isDigital() { return type == 0; }

        public boolean isM17() { return type == 2; }

        /** The M17 channel access number, kept in cc. */
        public int can() { return Math.max(0, Math.min(15, cc)); }

        public String m17Dest() { return m17dest == null || m17dest.isEmpty() ? "@ALL" : m17dest; }

        /** An M17 destination as stored: upper case, at most 9 callsign characters, "@ALL" for none. */
        public static String cleanM17Dest(String s) {
            String t = s == null ? "" : s.trim().toUpperCase(Locale.US).replaceAll("[^A-Z0-9/.@-]", "");
            if (t.isEmpty() || t.equals("ALL") || t.equals("@ALL")) return "@ALL";
            return t.length() > 9 ? t.substring(0, 9) : t;
        }

        /** MHz text of a frequency, e.g. "145.5000". */
        public String freqText(int hz) { return String.format(Locale.US, "%.4f", hz / 1e6); }
    }

    /** A directory contact (DMR id, callsign, pager capcodes, home position). */
    public static class Contact {
        public long id;
        /** DMR id, 0 = none. */
        public int number;
        public String name = "";
        /** 0 private, 1 group, 2 all call. */
        public int type;
        public String callsign = "";
        /** 0 typed, 1 from the radio-ID registry, 2 heard on air. */
        public int callsignAuto;
        /** ';'-joined capcodes (see ricText). */
        public String rics = "";
        /** PagerSpec text. */
        public String pager = "";
        public String notes = "";
        public double homeLat = Double.NaN, homeLon = Double.NaN;
        public String homeLabel = "";
        public double lastLat = Double.NaN, lastLon = Double.NaN;
        public long lastTs;
        public String lastSource = "";

        public boolean hasHome() { return !Double.isNaN(homeLat) && !Double.isNaN(homeLon); }

        public boolean hasLast() { return !Double.isNaN(lastLat) && !Double.isNaN(lastLon); }

        public PagerSpec pagerSpec() { return PagerSpec.parse(pager); }

        public int[] ricList() { return parseRics(rics); }

        /** The callsign without its SSID; "" when there is none. */
        public String baseCall() {
            String c = callsign == null ? "" : callsign.trim().toUpperCase(Locale.US);
            int dash = c.indexOf('-');
            return dash > 0 ? c.substring(0, dash) : c;
        }
    }

    public static class Zone {
        public long id;
        public String name = "";
        /** Channel numbers. */
        public int[] numbers = new int[0];

        /** How many of the listed channels are in this zone. */
        public int count(List<Channel> listed) {
            int n = 0;
            for (Channel c : listed)
                for (int k : numbers) if (k == c.number) { n++; break; }
            return n;
        }
    }

    public static class TgList {
        public String name = "";
        public int[] tgs = new int[0];
    }

    /** One message thread: a DMR peer, or a pager or M17 thread by key. */
    public static class Conversation {
        public int peer, type;
        /** "dmr", "page" or "m17". */
        public String transport = "dmr";
        public String threadKey = "", address = "", name = "", lastText = "";
        public long lastTs;
        public boolean outgoing;
        public int unread;
        /** The message a search found, or -1. */
        public long hitId = -1;
    }

    /** A DMR text message. */
    public static class Message {
        public long id, ts;
        public boolean outgoing;
        public String text = "";
        /** 0 sending, 1 delivered, 2 failed, 3 no ack, 4 sent. */
        public int status;
        public int sender, peer, type;
    }

    /** A pager (POCSAG) or M17 data message. */
    public static class PageRow {
        public long id, ts;
        public boolean outgoing;
        public String transport = "page", threadKey = "", text = "";
        public long hz;
        public int ric, func, baud;
        public boolean incomplete, corrected;

        public String shown() { return incomplete ? text + " …" : text; }
    }

    /** Where and when a contact was heard (sent stays false: the log holds what was heard). */
    public static class Heard {
        public long ts;
        public String source = "", detail = "";
        public boolean sent;
        public double lat = Double.NaN, lon = Double.NaN;

        public boolean hasPosition() { return !Double.isNaN(lat) && !Double.isNaN(lon); }
    }

    // ---------------------------------------------------------------------------------- schema

    public ChannelStore(Context ctx) {
        this(ctx, "channels.db");
    }

    public ChannelStore(Context ctx, String dbName) {
        super(ctx, dbName, null, 1);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE channels (id INTEGER PRIMARY KEY AUTOINCREMENT, number INTEGER, name TEXT,"
                + " type INTEGER, rx INTEGER, tx INTEGER, power INTEGER, band INTEGER, sq INTEGER,"
                + " rx_type INTEGER, rx_code INTEGER, tx_type INTEGER, tx_code INTEGER, relay INTEGER,"
                + " mode INTEGER, cc INTEGER, in_slot INTEGER, out_slot INTEGER, contact_type INTEGER,"
                + " tx_contact INTEGER, groups TEXT, interrupt INTEGER, encrypt_sw INTEGER, encrypt_key TEXT,"
                + " soft_sq INTEGER, soft_sq_level INTEGER, lat REAL, lon REAL, location TEXT, notes TEXT,"
                + " rx_only INTEGER, monitor INTEGER, active INTEGER, m17dest TEXT)");
        db.execSQL("CREATE TABLE contacts (id INTEGER PRIMARY KEY AUTOINCREMENT, number INTEGER, name TEXT,"
                + " type INTEGER, callsign TEXT, callsign_auto INTEGER, rics TEXT, pager TEXT, notes TEXT,"
                + " home_lat REAL, home_lon REAL, home_label TEXT, last_lat REAL, last_lon REAL,"
                + " last_ts INTEGER, last_source TEXT, heard_total INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE zones (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, numbers TEXT)");
        db.execSQL("CREATE TABLE tglists (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, tgs TEXT)");
        db.execSQL("CREATE TABLE nets (id INTEGER PRIMARY KEY AUTOINCREMENT, channel_id INTEGER,"
                + " channel INTEGER, name TEXT, days INTEGER, minute INTEGER, duration INTEGER, notes TEXT)");
        db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER, channel INTEGER,"
                + " kind TEXT, text TEXT, msg_key TEXT, msg_args TEXT, rssi INTEGER, dmr_id INTEGER,"
                + " call TEXT, page TEXT)");
        db.execSQL("CREATE INDEX history_ts ON history (ts)");
        db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER, peer INTEGER,"
                + " type INTEGER, outgoing INTEGER, text TEXT, status INTEGER, sender INTEGER, read INTEGER)");
        db.execSQL("CREATE TABLE pages (id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER, transport TEXT,"
                + " thread_key TEXT, outgoing INTEGER, text TEXT, hz INTEGER,"
                + " ric INTEGER, func INTEGER, baud INTEGER, incomplete INTEGER, corrected INTEGER,"
                + " read INTEGER)");
        db.execSQL("CREATE TABLE contact_heard (id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " ts INTEGER, source TEXT, detail TEXT, lat REAL, lon REAL)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {}

    // ---------------------------------------------------------------------------------- helpers

    private interface Row { Object[] of(Cursor c); }

    private static String[] a(Object... v) {
        String[] s = new String[v.length];
        for (int i = 0; i < v.length; i++) s[i] = String.valueOf(v[i]);
        return s;
    }

    private List<Object[]> rows(String sql, List<String> args, Row row) {
        List<Object[]> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]))) {
            while (c.moveToNext()) out.add(row.of(c));
        }
        return out;
    }

    private int count(String sql, List<String> args) {
        try (Cursor c = getReadableDatabase().rawQuery(sql, args.toArray(new String[0]))) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    private static List<String> args(Object... v) {
        List<String> out = new ArrayList<>();
        for (Object o : v) out.add(String.valueOf(o));
        return out;
    }

    private static String join(int[] v) {
        StringBuilder sb = new StringBuilder();
        for (int n : v) sb.append(sb.length() > 0 ? ";" : "").append(n);
        return sb.toString();
    }

    private static int[] ints(String s) {
        List<Integer> out = new ArrayList<>();
        if (s != null) for (String p : s.split(";")) {
            try { out.add(Integer.parseInt(p.trim())); } catch (NumberFormatException ignored) { }
        }
        int[] v = new int[out.size()];
        for (int i = 0; i < v.length; i++) v[i] = out.get(i);
        return v;
    }

    private static String str(Cursor c, String col) {
        String s = c.getString(c.getColumnIndexOrThrow(col));
        return s == null ? "" : s;
    }

    private static int num(Cursor c, String col) { return c.getInt(c.getColumnIndexOrThrow(col)); }

    /** NaN is stored as NULL (SQLite has no NaN) and read back so. */
    private static double real(Cursor c, String col) {
        int i = c.getColumnIndexOrThrow(col);
        return c.isNull(i) ? Double.NaN : c.getDouble(i);
    }

    private static void putReal(ContentValues v, String col, double d) {
        if (Double.isNaN(d)) v.putNull(col); else v.put(col, d);
    }

    // ---------------------------------------------------------------------------------- statics

    /** Whether the connected radio takes this frequency. */
    public static boolean inBand(int hz) {
        return DeviceProfile.inBands(hz);
    }

    /** The band code to store: radios that are wide-only on VHF get wide there, else {@code bw}. */
    public static int band(long hz, int bw) {
        return DeviceProfile.detect().vhfWideOnly && hz < 300_000_000L ? 1 : bw;
    }

    /** Whether the connected radio (or chosen kv4p module) can tune both ends of the channel. */
    public static boolean tunable(Channel c) {
        return tunable(DeviceProfile.detect(), c);
    }

    public static boolean tunable(DeviceProfile p, Channel c) {
        return c != null && p.tunable(c.rxFreq) && (c.txFreq == 0 || p.tunable(c.txFreq));
    }

    public static List<Channel> tunable(List<Channel> list) {
        DeviceProfile p = DeviceProfile.detect();
        List<Channel> out = new ArrayList<>();
        for (Channel c : list) if (tunable(p, c)) out.add(c);
        return out;
    }

    /** Receive only: flagged so, no transmit frequency, or a NOAA weather frequency. */
    public static boolean receiveOnly(Channel c) {
        return c.rxOnly || c.txFreq == 0 || noaaWeather(c.rxFreq);
    }

    /** One of the seven NOAA weather-radio frequencies (162.400–162.550 MHz). */
    public static boolean noaaWeather(int hz) {
        return hz >= 162_400_000 && hz <= 162_550_000 && (hz - 162_400_000) % 25_000 == 0;
    }

    /** A channel name cut to the 32 characters the radio holds. */
    public static String fitName(String s) {
        String t = s == null ? "" : s.trim();
        return t.length() > 32 ? t.substring(0, 32).trim() : t;
    }

    /** Capcodes from text split at ';', ',' or spaces; bad or repeated parts are dropped. */
    public static int[] parseRics(String s) {
        Set<Integer> out = new LinkedHashSet<>();
        if (s != null) for (String p : s.split("[;,\\s]+")) {
            try {
                int r = Integer.parseInt(p.trim());
                if (r >= 0 && r <= 0x1FFFFF) out.add(r);
            } catch (NumberFormatException ignored) { }
        }
        int[] v = new int[out.size()];
        int i = 0;
        for (int r : out) v[i++] = r;
        return v;
    }

    /** The canonical capcode text: ';'-joined. */
    public static String ricText(int[] rics) {
        return rics == null ? "" : join(rics);
    }

    // ---------------------------------------------------------------------------------- channels

    private static Channel channel(Cursor c) {
        Channel ch = new Channel();
        ch.id = c.getLong(c.getColumnIndexOrThrow("id"));
        ch.number = num(c, "number");
        ch.name = str(c, "name");
        ch.type = num(c, "type");
        ch.rxFreq = num(c, "rx");
        ch.txFreq = num(c, "tx");
        ch.power = num(c, "power");
        ch.band = num(c, "band");
        ch.sq = num(c, "sq");
        ch.rxType = num(c, "rx_type");
        ch.rxSubCode = num(c, "rx_code");
        ch.txType = num(c, "tx_type");
        ch.txSubCode = num(c, "tx_code");
        ch.relay = num(c, "relay");
        ch.mode = num(c, "mode");
        ch.cc = num(c, "cc");
        ch.inSlot = num(c, "in_slot");
        ch.outSlot = num(c, "out_slot");
        ch.contactType = num(c, "contact_type");
        ch.txContact = num(c, "tx_contact");
        ch.groups = ints(str(c, "groups"));
        ch.interrupt = num(c, "interrupt");
        ch.encryptSw = num(c, "encrypt_sw");
        ch.encryptKey = str(c, "encrypt_key");
        ch.softSq = num(c, "soft_sq") != 0;
        ch.softSqLevel = num(c, "soft_sq_level");
        ch.lat = c.getDouble(c.getColumnIndexOrThrow("lat"));
        ch.lon = c.getDouble(c.getColumnIndexOrThrow("lon"));
        ch.location = str(c, "location");
        ch.notes = str(c, "notes");
        ch.rxOnly = num(c, "rx_only") != 0;
        ch.monitor = num(c, "monitor") != 0;
        ch.active = num(c, "active") != 0;
        ch.m17dest = str(c, "m17dest");
        return ch;
    }

    private static ContentValues values(Channel ch) {
        ContentValues v = new ContentValues();
        v.put("number", ch.number);
        v.put("name", ch.name);
        v.put("type", ch.type);
        v.put("rx", ch.rxFreq);
        v.put("tx", ch.txFreq);
        v.put("power", ch.power);
        v.put("band", ch.band);
        v.put("sq", ch.sq);
        v.put("rx_type", ch.rxType);
        v.put("rx_code", ch.rxSubCode);
        v.put("tx_type", ch.txType);
        v.put("tx_code", ch.txSubCode);
        v.put("relay", ch.relay);
        v.put("mode", ch.mode);
        v.put("cc", ch.cc);
        v.put("in_slot", ch.inSlot);
        v.put("out_slot", ch.outSlot);
        v.put("contact_type", ch.contactType);
        v.put("tx_contact", ch.txContact);
        v.put("groups", join(ch.groups == null ? new int[0] : ch.groups));
        v.put("interrupt", ch.interrupt);
        v.put("encrypt_sw", ch.encryptSw);
        v.put("encrypt_key", ch.encryptKey);
        v.put("soft_sq", ch.softSq ? 1 : 0);
        v.put("soft_sq_level", ch.softSqLevel);
        v.put("lat", ch.lat);
        v.put("lon", ch.lon);
        v.put("location", ch.location);
        v.put("notes", ch.notes);
        v.put("rx_only", ch.rxOnly ? 1 : 0);
        v.put("monitor", ch.monitor ? 1 : 0);
        v.put("active", ch.active ? 1 : 0);
        v.put("m17dest", ch.m17dest);
        return v;
    }

    private List<Channel> channels(String where, String... args) {
        List<Channel> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT * FROM channels" + where + " ORDER BY number, id", args)) {
            while (c.moveToNext()) out.add(channel(c));
        }
        return out;
    }

    /** Every channel, by number. */
    public List<Channel> all() { return channels(""); }

    public Channel byNumber(int number) {
        List<Channel> l = channels(" WHERE number = ?", String.valueOf(number));
        return l.isEmpty() ? null : l.get(0);
    }

    /** Stores a new channel; number 0 takes the next free slot. Sets c.id (and c.number). */
    public long insert(Channel c) {
        SQLiteDatabase db = getWritableDatabase();
        if (c.number <= 0) c.number = count("SELECT COALESCE(MAX(number), 0) FROM channels", args()) + 1;
        if (c.active) db.execSQL("UPDATE channels SET active = 0");
        c.id = db.insert("channels", null, values(c));
        return c.id;
    }

    public void update(Channel c) {
        SQLiteDatabase db = getWritableDatabase();
        if (c.active) db.execSQL("UPDATE channels SET active = 0 WHERE id <> ?", new Object[]{c.id});
        db.update("channels", values(c), "id = ?", a(c.id));
    }

    /** Deletes the channel; its number leaves every zone, the favourites included. */
    public void delete(Channel c) {
        getWritableDatabase().delete("channels", "id = ?", a(c.id));
        for (Zone z : zones()) {
            int[] left = java.util.Arrays.stream(z.numbers).filter(n -> n != c.number).toArray();
            if (left.length < z.numbers.length) {
                z.numbers = left;
                saveZone(z);
            }
        }
    }

    /** The active channel's number, or 0. */
    public int activeNumber() {
        return count("SELECT number FROM channels WHERE active <> 0 LIMIT 1", args());
    }

    // ---------------------------------------------------------------------------------- zones

    private List<Zone> zones(String where, String... args) {
        List<Zone> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM zones" + where + " ORDER BY id", args)) {
            while (c.moveToNext()) {
                Zone z = new Zone();
                z.id = c.getLong(c.getColumnIndexOrThrow("id"));
                z.name = str(c, "name");
                z.numbers = ints(str(c, "numbers"));
                out.add(z);
            }
        }
        return out;
    }

    public List<Zone> zones() { return zones(""); }

    public Zone zone(long id) {
        List<Zone> l = zones(" WHERE id = ?", String.valueOf(id));
        return l.isEmpty() ? null : l.get(0);
    }

    /** Inserts a zone (id ≤ 0) or updates it; sets z.id. */
    public long saveZone(Zone z) {
        ContentValues v = new ContentValues();
        v.put("name", z.name);
        v.put("numbers", join(z.numbers));
        if (z.id > 0) getWritableDatabase().update("zones", v, "id = ?", a(z.id));
        else z.id = getWritableDatabase().insert("zones", null, v);
        return z.id;
    }

    public void deleteZone(long id) {
        getWritableDatabase().delete("zones", "id = ?", a(id));
    }

    /** The favourites zone, or null before anything was starred. */
    public Zone favZone() {
        List<Zone> l = zones(" WHERE name = ?", FAV_ZONE);
        return l.isEmpty() ? null : l.get(0);
    }

    public void setFavourite(int number, boolean on) {
        Zone z = favZone();
        if (z == null) {
            if (!on) return;
            z = new Zone();
            z.name = FAV_ZONE;
        }
        Set<Integer> nums = new LinkedHashSet<>();
        for (int n : z.numbers) nums.add(n);
        if (on) nums.add(number); else nums.remove(number);
        int[] v = new int[nums.size()];
        int i = 0;
        for (int n : nums) v[i++] = n;
        z.numbers = v;
        saveZone(z);
    }

    /** The starred channel numbers. */
    public Set<Integer> favourites() {
        Set<Integer> out = new LinkedHashSet<>();
        Zone z = favZone();
        if (z != null) for (int n : z.numbers) out.add(n);
        return out;
    }

    // ---------------------------------------------------------------------------------- TG lists, nets

    public List<TgList> tgLists() {
        List<TgList> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT name, tgs FROM tglists ORDER BY id", null)) {
            while (c.moveToNext()) {
                TgList l = new TgList();
                l.name = c.getString(0);
                l.tgs = ints(c.getString(1));
                out.add(l);
            }
        }
        return out;
    }

    /** Stores a list, replacing one of the same name. */
    public void saveTgList(TgList l) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("tglists", "name = ?", a(l.name));
        ContentValues v = new ContentValues();
        v.put("name", l.name);
        v.put("tgs", join(l.tgs));
        db.insert("tglists", null, v);
    }

    private List<NetFinder.Manual> nets(String where, String... args) {
        List<NetFinder.Manual> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT * FROM nets" + where + " ORDER BY channel, minute, id", args)) {
            while (c.moveToNext()) {
                NetFinder.Manual m = new NetFinder.Manual();
                m.id = c.getLong(c.getColumnIndexOrThrow("id"));
                m.channelId = c.getLong(c.getColumnIndexOrThrow("channel_id"));
                m.channel = num(c, "channel");
                m.name = str(c, "name");
                m.days = num(c, "days");
                m.minute = num(c, "minute");
                m.durationMin = num(c, "duration");
                m.notes = str(c, "notes");
                out.add(m);
            }
        }
        return out;
    }

    /** The hand-entered nets of every channel. */
    public List<NetFinder.Manual> nets() { return nets(""); }

    public List<NetFinder.Manual> netsOf(long channelId) {
        return nets(" WHERE channel_id = ?", String.valueOf(channelId));
    }

    /** Inserts (id ≤ 0) or updates a net; sets m.id. */
    public void saveNet(NetFinder.Manual m) {
        ContentValues v = new ContentValues();
        v.put("channel_id", m.channelId);
        v.put("channel", m.channel);
        v.put("name", m.name);
        v.put("days", m.days);
        v.put("minute", m.minute);
        v.put("duration", m.durationMin);
        v.put("notes", m.notes);
        if (m.id > 0) getWritableDatabase().update("nets", v, "id = ?", a(m.id));
        else m.id = getWritableDatabase().insert("nets", null, v);
    }

    public void deleteNet(long id) {
        getWritableDatabase().delete("nets", "id = ?", a(id));
    }

    // ---------------------------------------------------------------------------------- contacts

    private List<Contact> contacts(String where, String... args) {
        List<Contact> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT * FROM contacts" + where + " ORDER BY name COLLATE NOCASE, id", args)) {
            while (c.moveToNext()) {
                Contact k = new Contact();
                k.id = c.getLong(c.getColumnIndexOrThrow("id"));
                k.number = num(c, "number");
                k.name = str(c, "name");
                k.type = num(c, "type");
                k.callsign = str(c, "callsign");
                k.callsignAuto = num(c, "callsign_auto");
                k.rics = str(c, "rics");
                k.pager = str(c, "pager");
                k.notes = str(c, "notes");
                k.homeLat = real(c, "home_lat");
                k.homeLon = real(c, "home_lon");
                k.homeLabel = str(c, "home_label");
                k.lastLat = real(c, "last_lat");
                k.lastLon = real(c, "last_lon");
                k.lastTs = c.getLong(c.getColumnIndexOrThrow("last_ts"));
                k.lastSource = str(c, "last_source");
                out.add(k);
            }
        }
        return out;
    }

    private static ContentValues values(Contact k) {
        ContentValues v = new ContentValues();
        v.put("number", k.number);
        v.put("name", k.name);
        v.put("type", k.type);
        v.put("callsign", k.callsign);
        v.put("callsign_auto", k.callsignAuto);
        v.put("rics", k.rics);
        v.put("pager", k.pager);
        v.put("notes", k.notes);
        putReal(v, "home_lat", k.homeLat);
        putReal(v, "home_lon", k.homeLon);
        v.put("home_label", k.homeLabel);
        putReal(v, "last_lat", k.lastLat);
        putReal(v, "last_lon", k.lastLon);
        v.put("last_ts", k.lastTs);
        v.put("last_source", k.lastSource);
        return v;
    }

    public List<Contact> contacts() { return contacts(""); }

    public Contact contactById(long id) {
        List<Contact> l = contacts(" WHERE id = ?", String.valueOf(id));
        return l.isEmpty() ? null : l.get(0);
    }

    public Contact contactByNumber(int number, int type) {
        List<Contact> l = contacts(" WHERE number = ? AND type = ?", String.valueOf(number), String.valueOf(type));
        return l.isEmpty() ? null : l.get(0);
    }

    /** The contact with this callsign, with or without an SSID on either side. */
    public Contact contactByCallsign(String call) {
        Contact probe = new Contact();
        probe.callsign = call;
        String base = probe.baseCall();
        if (base.isEmpty()) return null;
        Contact byBase = null;
        for (Contact k : contacts()) {
            if (k.callsign.equalsIgnoreCase(call.trim())) return k;
            if (byBase == null && k.baseCall().equals(base)) byBase = k;
        }
        return byBase;
    }

    /** The contact carrying this capcode. */
    public Contact contactByRic(int ric) {
        for (Contact k : contacts(" WHERE rics <> ''"))
            for (int r : k.ricList()) if (r == ric) return k;
        return null;
    }

    // MessageThreads' contact lookups (0 = no such contact)
    @Override public long byCallsign(String call) { Contact k = contactByCallsign(call); return k == null ? 0 : k.id; }

    @Override public long byRic(int ric) { Contact k = contactByRic(ric); return k == null ? 0 : k.id; }

    @Override public String name(long id) { Contact k = contactById(id); return k == null ? "" : k.name; }

    /** The name of a number and type, or null when no contact has them. */
    public String contactName(int number, int type) {
        Contact k = contactByNumber(number, type);
        return k == null ? null : k.name;
    }

    /** Stores a new contact; sets c.id. */
    public long insertContact(Contact c) {
        c.id = getWritableDatabase().insert("contacts", null, values(c));
        return c.id;
    }

    public void updateContact(Contact c) {
        getWritableDatabase().update("contacts", values(c), "id = ?", a(c.id));
    }

    public void deleteContact(Contact c) {
        getWritableDatabase().delete("contacts", "id = ?", a(c.id));
        clearContactHeard(c.id);
    }

    /** Logs that a contact was heard; a position also becomes the contact's last one. */
    public void contactHeard(long contactId, long ts, String source, String detail, double lat, double lon) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("contact_id", contactId);
        v.put("ts", ts);
        v.put("source", source == null ? "" : source);
        v.put("detail", detail == null ? "" : detail);
        putReal(v, "lat", lat);
        putReal(v, "lon", lon);
        db.insert("contact_heard", null, v);
        db.execSQL("UPDATE contacts SET heard_total = heard_total + 1 WHERE id = ?", new Object[]{contactId});
        if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
            ContentValues last = new ContentValues();
            last.put("last_lat", lat);
            last.put("last_lon", lon);
            last.put("last_ts", ts);
            last.put("last_source", source == null ? "" : source);
            db.update("contacts", last, "id = ? AND (last_ts IS NULL OR last_ts <= ?)", a(contactId, ts));
        }
        db.delete("contact_heard", "contact_id = ? AND id NOT IN (SELECT id FROM contact_heard"
                + " WHERE contact_id = ? ORDER BY ts DESC, id DESC LIMIT " + HEARD_KEPT + ")", a(contactId, contactId));
    }

    /** The contact's heard log, newest first. */
    public List<Heard> contactHeard(long contactId, int max) {
        List<Heard> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM contact_heard WHERE contact_id = ?"
                + " ORDER BY ts DESC, id DESC LIMIT ?", a(contactId, max))) {
            while (c.moveToNext()) {
                Heard h = new Heard();
                h.ts = c.getLong(c.getColumnIndexOrThrow("ts"));
                h.source = str(c, "source");
                h.detail = str(c, "detail");
                h.lat = real(c, "lat");
                h.lon = real(c, "lon");
                out.add(h);
            }
        }
        return out;
    }

    /** Heard rows kept for the contact. */
    public int contactHeardCount(long contactId) {
        return count("SELECT COUNT(*) FROM contact_heard WHERE contact_id = ?", args(contactId));
    }

    /** Times the contact was heard in all (the log keeps only the newest). */
    public int contactHeardTotal(long contactId) {
        return count("SELECT heard_total FROM contacts WHERE id = ?", args(contactId));
    }

    public int clearContactHeard(long contactId) {
        return getWritableDatabase().delete("contact_heard", "contact_id = ?", a(contactId));
    }

    // ---------------------------------------------------------------------------------- history

    /**
     * Logs an event on a channel. The text is the English one; a Msg's key and arguments (or
     * null) are kept beside it so the row can be shown in the app's language later. rssi 0 and
     * dmrId 0 mean none.
     */
    public long addHistory(String kind, String text, String msgKey, String msgArgs, int channel,
                           int rssi, int dmrId) {
        ContentValues v = new ContentValues();
        v.put("ts", System.currentTimeMillis());
        v.put("channel", channel);
        v.put("kind", kind);
        v.put("text", text);
        v.put("msg_key", msgKey);
        v.put("msg_args", msgArgs);
        v.put("rssi", rssi);
        v.put("dmr_id", dmrId);
        return getWritableDatabase().insert("history", null, v);
    }

    /** Logs a finished caption (a history row of kind "txt", its text marked with 📝). */
    public long addCaption(int channel, String text, int dmrId) {
        return addHistory("txt", "\uD83D\uDCDD " + text, null, null, channel, 0, dmrId);
    }

    private static String shown(Cursor c) {
        return Msg.display(c.getString(c.getColumnIndexOrThrow("text")),
                c.getString(c.getColumnIndexOrThrow("msg_key")), c.getString(c.getColumnIndexOrThrow("msg_args")));
    }

    /** [0] ts, [1] kind, [2] text, [3] rssi, [4] dmrId, [5] shown, [6] call, [7] page, then the tail. */
    private static Object[] historyRow(Cursor c, boolean withChannel) {
        Object[] head = {c.getLong(c.getColumnIndexOrThrow("ts")), str(c, "kind"),
                c.getString(c.getColumnIndexOrThrow("text")), num(c, "rssi"), num(c, "dmr_id"), shown(c),
                c.getString(c.getColumnIndexOrThrow("call")), c.getString(c.getColumnIndexOrThrow("page"))};
        Long id = c.getLong(c.getColumnIndexOrThrow("id"));
        return withChannel ? new Object[]{head[0], head[1], head[2], head[3], head[4], head[5], head[6], head[7],
                num(c, "channel"), id}
                : new Object[]{head[0], head[1], head[2], head[3], head[4], head[5], head[6], head[7], id};
    }

    /** The history rows of a filter, newest first, read lazily (the page walk stops early). */
    private HistoryQuery.Page historyPage(String cat, int ch, Set<Integer> allowed, String query,
                                          HistoryQuery.Names names, int offset, int limit) {
        List<String> args = new ArrayList<>();
        String where = HistoryQuery.where(cat, ch, allowed, args);
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM history WHERE " + where
                + " ORDER BY ts DESC, id DESC", args.toArray(new String[0]))) {
            Iterable<Object[]> rows = () -> new Iterator<Object[]>() {
                boolean ahead = c.moveToNext();
                @Override public boolean hasNext() { return ahead; }
                @Override public Object[] next() {
                    if (!ahead) throw new NoSuchElementException();
                    Object[] r = historyRow(c, true);
                    ahead = c.moveToNext();
                    return r;
                }
            };
            return HistoryQuery.page(rows, query, names, offset, limit);
        }
    }

    /**
     * A page of the history browser: [0] ts, [1] kind, [2] text, [3] rssi, [4] dmrId, [5] shown,
     * [6] call, [7] page, [8] channel, [9] id. The search matches the texts, the DMR id and the
     * caller's name ({@code names} maps a DMR id to a name).
     */
    public HistoryQuery.Page allHistory(String cat, int ch, Set<Integer> allowed, String query,
                                        HistoryQuery.Names names, int offset, int limit) {
        return historyPage(cat, ch, allowed, query, names, offset, limit);
    }

    /** The ids of every row the filter and search match. */
    public List<Long> historyIds(String cat, int ch, Set<Integer> allowed, String query, HistoryQuery.Names names) {
        List<Long> ids = new ArrayList<>();
        for (Object[] r : historyPage(cat, ch, allowed, query, names, 0, Integer.MAX_VALUE).rows) ids.add((Long) r[9]);
        return ids;
    }

    public int allHistoryCount(String cat, int ch, Set<Integer> allowed) {
        List<String> args = new ArrayList<>();
        return count("SELECT COUNT(*) FROM history WHERE " + HistoryQuery.where(cat, ch, allowed, args), args);
    }

    public int historyCountBefore(String cat, int ch, Set<Integer> allowed, long before) {
        List<String> args = new ArrayList<>();
        String where = HistoryQuery.where(cat, ch, allowed, args) + " AND ts < ?";
        args.add(String.valueOf(before));
        return count("SELECT COUNT(*) FROM history WHERE " + where, args);
    }

    /** Deletes the filter's rows older than {@code before}; 0 deletes them all. */
    public int deleteHistoryBefore(String cat, int ch, Set<Integer> allowed, long before) {
        List<String> args = new ArrayList<>();
        String where = HistoryQuery.where(cat, ch, allowed, args);
        if (before > 0) {
            where += " AND ts < ?";
            args.add(String.valueOf(before));
        }
        return getWritableDatabase().delete("history", where, args.toArray(new String[0]));
    }

    /** Deletes listed rows, only within the allowed channels (null = all). */
    public int deleteHistory(List<Long> ids, Set<Integer> allowed) {
        List<String> args = new ArrayList<>();
        StringBuilder where = new StringBuilder(HistoryQuery.where(null, HistoryQuery.ALL_CHANNELS, allowed, args));
        where.append(" AND id IN (NULL");
        for (Long id : ids) {
            where.append(",?");
            args.add(String.valueOf(id));
        }
        return getWritableDatabase().delete("history", where + ")", args.toArray(new String[0]));
    }

    public int clearAllHistory(Set<Integer> allowed) {
        return deleteHistoryBefore(null, HistoryQuery.ALL_CHANNELS, allowed, 0);
    }

    /** The channels that have history, ascending. */
    public List<Integer> historyChannels() {
        List<Integer> out = new ArrayList<>();
        for (Object[] r : rows("SELECT DISTINCT channel FROM history WHERE kind <> 'txt' ORDER BY channel",
                args(), c -> new Object[]{c.getInt(0)})) out.add((Integer) r[0]);
        return out;
    }

    /** A channel's newest rows: [0] ts … [7] page as allHistory, then [8] id. */
    public List<Object[]> channelHistory(int ch, int limit) {
        return rows("SELECT * FROM history WHERE kind <> 'txt' AND channel = ? ORDER BY ts DESC, id DESC LIMIT ?",
                args(ch, limit), c -> historyRow(c, false));
    }

    public int channelHistoryCount(int ch) {
        return allHistoryCount(null, ch, null);
    }

    public int channelHistoryCountBefore(int ch, long before) {
        return historyCountBefore(null, ch, null, before);
    }

    public int deleteChannelHistoryBefore(int ch, long before) {
        return before > 0 ? deleteHistoryBefore(null, ch, null, before) : 0;
    }

    public int clearChannelHistory(int ch) {
        return deleteHistoryBefore(null, ch, null, 0);
    }

    /** A channel's newest events as "HH:mm:ss  text" lines. */
    public List<String> recentHistory(int ch, int limit) {
        SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss", Locale.US);
        List<String> out = new ArrayList<>();
        for (Object[] r : channelHistory(ch, limit)) out.add(f.format(new Date((Long) r[0])) + "  " + r[5]);
        return out;
    }

    /** Per channel, its last station heard: [0] ts, [1] kind, [2] shown. */
    public Map<Integer, Object[]> channelLastHeard() {
        Map<Integer, Object[]> out = new HashMap<>();
        for (Object[] r : rows("SELECT channel, MAX(ts) AS ts, kind, text, msg_key, msg_args FROM history"
                + " WHERE kind IN " + HEARD + " GROUP BY channel", args(), c -> new Object[]{
                c.getInt(0), c.getLong(1), c.getString(2), shown(c)}))
            out.put((Integer) r[0], new Object[]{r[1], r[2], r[3]});
        return out;
    }

    /** [0] ts, [1] channel, [2] kind, [3] text, [4] dmrId, [5] shown. */
    private static Object[] eventRow(Cursor c) {
        return new Object[]{c.getLong(c.getColumnIndexOrThrow("ts")), num(c, "channel"), str(c, "kind"),
                str(c, "text"), num(c, "dmr_id"), shown(c)};
    }

    /** Stations heard, newest first: [0] ts, [1] channel, [2] kind, [3] text, [4] dmrId, [5] shown. */
    public List<Object[]> lastHeard(int max) {
        return rows("SELECT * FROM history WHERE kind IN " + HEARD + " ORDER BY ts DESC, id DESC LIMIT ?",
                args(max), ChannelStore::eventRow);
    }

    /**
     * Stations heard, one row per channel and station (a DMR id for dmr and sms, else the kind),
     * newest first: lastHeard's slots plus [6] count.
     */
    public List<Object[]> lastHeardGrouped(int max) {
        return rows("SELECT MAX(ts) AS ts, channel, kind, text, dmr_id, msg_key, msg_args, COUNT(*) AS n"
                        + " FROM history WHERE kind IN " + HEARD + " GROUP BY channel,"
                        + " CASE WHEN kind IN ('dmr','sms') THEN 'id' || dmr_id ELSE kind END"
                        + " ORDER BY ts DESC LIMIT ?", args(max), c -> {
                    Object[] r = eventRow(c);
                    return new Object[]{r[0], r[1], r[2], r[3], r[4], r[5], num(c, "n")};
                });
    }

    /** Events that are not a station heard nor a transmission, newest first, as lastHeard's rows. */
    public List<Object[]> events(long since, int max) {
        return rows("SELECT * FROM history WHERE ts >= ? AND kind NOT IN " + HEARD
                + " AND kind NOT IN ('tx','rec','txt') ORDER BY ts DESC, id DESC LIMIT ?", args(since, max),
                ChannelStore::eventRow);
    }

    /** The events within {@code windowMs} of a time, oldest first: [0] ts, [1] channel, [2] kind, [3] text, [4] shown. */
    public List<Object[]> around(long ts, long windowMs) {
        return rows("SELECT * FROM history WHERE kind <> 'txt' AND ts BETWEEN ? AND ? ORDER BY ts, id",
                args(ts - windowMs, ts + windowMs), c -> {
                    Object[] r = eventRow(c);
                    return new Object[]{r[0], r[1], r[2], r[3], r[5]};
                });
    }

    private static String station(String kind, List<String> args, int ch, int dmrId) {
        args.add(String.valueOf(ch));
        if ("dmr".equals(kind) || "sms".equals(kind)) {
            args.add(String.valueOf(dmrId));
            return "channel = ? AND kind IN ('dmr','sms') AND dmr_id = ?";
        }
        args.add(kind);
        return "channel = ? AND kind = ?";
    }

    /** Rows of one lastHeardGrouped station. */
    public int stationHistoryCount(int ch, String kind, int dmrId) {
        List<String> args = new ArrayList<>();
        return count("SELECT COUNT(*) FROM history WHERE " + station(kind, args, ch, dmrId), args);
    }

    public int deleteStationHistory(int ch, String kind, int dmrId) {
        List<String> args = new ArrayList<>();
        return getWritableDatabase().delete("history", station(kind, args, ch, dmrId), args.toArray(new String[0]));
    }

    /** Receptions since a time: [0] ts, [1] channel, [2] kind, [3] text. */
    public List<Object[]> activity(long since) {
        return rows("SELECT ts, channel, kind, text FROM history WHERE ts >= ? AND kind IN ('rx','dmr')",
                args(since), c -> new Object[]{c.getLong(0), c.getInt(1), c.getString(2), c.getString(3)});
    }

    /** DMR calls, newest first: [0] ts, [1] caller id, [2] text. */
    public List<Object[]> recentDmrCalls(int max) {
        return rows("SELECT ts, dmr_id, text FROM history WHERE kind = 'dmr' ORDER BY ts DESC, id DESC LIMIT ?",
                args(max), c -> new Object[]{c.getLong(0), c.getInt(1), c.getString(2)});
    }

    // ---------------------------------------------------------------------------------- captions

    public List<Object[]> captions(int max) {
        return captions(max, null);
    }

    /** Captions, newest first, optionally those containing {@code q}: [0] ts, [1] channel, [2] text, [3] id. */
    public List<Object[]> captions(int max, String q) {
        boolean filter = q != null && !q.trim().isEmpty();
        return rows("SELECT ts, channel, text, id FROM history WHERE kind = 'txt'"
                        + (filter ? " AND text LIKE ? ESCAPE '\\'" : "") + " ORDER BY ts DESC, id DESC LIMIT ?",
                filter ? args("%" + q.trim().replaceAll("([\\\\%_])", "\\\\$1") + "%", max) : args(max),
                c -> new Object[]{c.getLong(0), c.getInt(1), c.getString(2), c.getLong(3)});
    }

    public int captionCount() {
        return count("SELECT COUNT(*) FROM history WHERE kind = 'txt'", args());
    }

    public int captionCountBefore(long ts) {
        return count("SELECT COUNT(*) FROM history WHERE kind = 'txt' AND ts < ?", args(ts));
    }

    public int deleteCaptions(List<Long> ids) {
        int n = 0;
        for (Long id : ids) n += getWritableDatabase().delete("history", "kind = 'txt' AND id = ?", a(id));
        return n;
    }

    public int deleteCaptionsBefore(long ts) {
        return getWritableDatabase().delete("history", "kind = 'txt' AND ts < ?", a(ts));
    }

    public int clearCaptions() {
        return getWritableDatabase().delete("history", "kind = 'txt'", null);
    }

    // ---------------------------------------------------------------------------------- messages

    /** Stores a DMR text; returns its id. */
    public long addMessage(int peer, int type, boolean outgoing, String text, int status, int sender) {
        ContentValues v = new ContentValues();
        v.put("ts", System.currentTimeMillis());
        v.put("peer", peer);
        v.put("type", type);
        v.put("outgoing", outgoing ? 1 : 0);
        v.put("text", text);
        v.put("status", status);
        v.put("sender", sender);
        v.put("read", outgoing ? 1 : 0);
        return getWritableDatabase().insert("messages", null, v);
    }

    public void setMessageStatus(long id, int status) {
        ContentValues v = new ContentValues();
        v.put("status", status);
        getWritableDatabase().update("messages", v, "id = ?", a(id));
    }

    /** The DMR text with this id, or null. */
    public Message message(long id) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM messages WHERE id = ?", a(id))) {
            return c.moveToFirst() ? message(c) : null;
        }
    }

    /** Stores a pager message under its thread; returns its id. */
    public long addPage(String threadKey, long hz, int ric, int func, int baud, String text,
                        boolean outgoing, boolean incomplete, boolean corrected) {
        ContentValues v = new ContentValues();
        v.put("ts", System.currentTimeMillis());
        v.put("transport", "page");
        v.put("thread_key", threadKey);
        v.put("outgoing", outgoing ? 1 : 0);
        v.put("text", text);
        v.put("hz", hz);
        v.put("ric", ric);
        v.put("func", func);
        v.put("baud", baud);
        v.put("incomplete", incomplete ? 1 : 0);
        v.put("corrected", corrected ? 1 : 0);
        v.put("read", outgoing ? 1 : 0);
        return getWritableDatabase().insert("pages", null, v);
    }

    /** Stores an M17 text under its thread; returns its id. */
    public long addM17(String threadKey, String text, boolean outgoing) {
        ContentValues v = new ContentValues();
        v.put("ts", System.currentTimeMillis());
        v.put("transport", "m17");
        v.put("thread_key", threadKey);
        v.put("outgoing", outgoing ? 1 : 0);
        v.put("text", text);
        v.put("read", outgoing ? 1 : 0);
        return getWritableDatabase().insert("pages", null, v);
    }

    private static Message message(Cursor c) {
        Message m = new Message();
        m.id = c.getLong(c.getColumnIndexOrThrow("id"));
        m.ts = c.getLong(c.getColumnIndexOrThrow("ts"));
        m.peer = num(c, "peer");
        m.type = num(c, "type");
        m.outgoing = num(c, "outgoing") != 0;
        m.text = str(c, "text");
        m.status = num(c, "status");
        m.sender = num(c, "sender");
        return m;
    }

    private static PageRow page(Cursor c) {
        PageRow r = new PageRow();
        r.id = c.getLong(c.getColumnIndexOrThrow("id"));
        r.ts = c.getLong(c.getColumnIndexOrThrow("ts"));
        r.transport = str(c, "transport");
        r.threadKey = str(c, "thread_key");
        r.outgoing = num(c, "outgoing") != 0;
        r.text = str(c, "text");
        r.hz = c.getLong(c.getColumnIndexOrThrow("hz"));
        r.ric = num(c, "ric");
        r.func = num(c, "func");
        r.baud = num(c, "baud");
        r.incomplete = num(c, "incomplete") != 0;
        r.corrected = num(c, "corrected") != 0;
        return r;
    }

    /** Every thread, newest first: DMR peers and the pager and M17 threads. */
    public List<Conversation> conversations() {
        return threads(null);
    }

    /** One thread per message containing {@code q}, with hitId set, newest first. */
    public List<Conversation> searchMessages(String q) {
        return threads("%" + q.trim().replaceAll("([\\\\%_])", "\\\\$1") + "%");
    }

    private List<Conversation> threads(String like) {
        List<Conversation> out = new ArrayList<>();
        String hit = like == null ? "" : " WHERE text LIKE ? ESCAPE '\\'";
        String[] arg = like == null ? null : new String[]{like};
        SQLiteDatabase db = getReadableDatabase();
        try (Cursor c = db.rawQuery(like != null ? "SELECT * FROM messages" + hit
                : "SELECT *, MAX(ts), SUM(outgoing = 0 AND read = 0) AS unread_n FROM messages GROUP BY peer, type", arg)) {
            while (c.moveToNext()) {
                Message m = message(c);
                Conversation g = new Conversation();
                g.peer = m.peer;
                g.type = m.type;
                String name = contactName(m.peer, m.type);
                g.name = name == null ? "" : name;
                g.lastText = m.text;
                g.lastTs = m.ts;
                g.outgoing = m.outgoing;
                if (like != null) g.hitId = m.id; else g.unread = num(c, "unread_n");
                out.add(g);
            }
        }
        try (Cursor c = db.rawQuery(like != null ? "SELECT * FROM pages" + hit : "SELECT *, MAX(ts),"
                + " SUM(outgoing = 0 AND read = 0) AS unread_n FROM pages GROUP BY thread_key", arg)) {
            while (c.moveToNext()) {
                PageRow r = page(c);
                Conversation g = new Conversation();
                g.transport = r.transport;
                g.threadKey = r.threadKey;
                g.address = "m17".equals(r.transport) ? threadName(r.threadKey, true) : String.valueOf(r.ric);
                g.name = threadName(r.threadKey, false);
                g.lastText = r.shown();
                g.lastTs = r.ts;
                g.outgoing = r.outgoing;
                if (like != null) g.hitId = r.id; else g.unread = num(c, "unread_n");
                out.add(g);
            }
        }
        out.sort((x, y) -> Long.compare(y.lastTs, x.lastTs));
        return out;
    }

    /**
     * A data thread's name: its contact's ("c:<id>" threads; the contact's callsign for the address
     * an M17 reply goes to), the callsign of a "call:" thread, the RIC of a "ric:" pager thread,
     * "@ALL" for everyone.
     */
    private String threadName(String key, boolean address) {
        if (key.startsWith("call:")) return key.substring(5);
        if (key.startsWith("ric:")) return key.substring(4);
        if (key.equals("everyone")) return "@ALL";
        Contact k = null;
        try {
            if (key.startsWith("c:")) k = contactById(Long.parseLong(key.substring(2)));
        } catch (NumberFormatException ignored) { }
        return k == null ? "" : address ? k.callsign : k.name;
    }

    /** The {@code limit} newest DMR messages of a thread before the (ts, id) cursor, oldest first. */
    public List<Message> messagesBefore(int peer, int type, long beforeTs, long beforeId, int limit) {
        List<Message> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM messages WHERE peer = ? AND type = ?"
                + " AND (ts < ? OR (ts = ? AND id < ?)) ORDER BY ts DESC, id DESC LIMIT ?",
                a(peer, type, beforeTs, beforeTs, beforeId, limit))) {
            while (c.moveToNext()) out.add(0, message(c));
        }
        return out;
    }

    /** The {@code limit} newest messages of a pager or M17 thread before the cursor, oldest first. */
    public List<PageRow> pagesBefore(String threadKey, long beforeTs, long beforeId, int limit) {
        List<PageRow> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM pages WHERE thread_key = ?"
                + " AND (ts < ? OR (ts = ? AND id < ?)) ORDER BY ts DESC, id DESC LIMIT ?",
                a(threadKey, beforeTs, beforeTs, beforeId, limit))) {
            while (c.moveToNext()) out.add(0, page(c));
        }
        return out;
    }

    /** The newest pager and M17 messages of every thread, newest first. */
    public List<PageRow> recentPages(int max) {
        List<PageRow> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT * FROM pages ORDER BY ts DESC, id DESC LIMIT ?", a(max))) {
            while (c.moveToNext()) out.add(page(c));
        }
        return out;
    }

    /** Marks a DMR thread's incoming texts read or unread. */
    public void markDmrRead(int peer, int type, boolean read) {
        ContentValues v = new ContentValues();
        v.put("read", read ? 1 : 0);
        getWritableDatabase().update("messages", v, "peer = ? AND type = ? AND outgoing = 0", a(peer, type));
    }

    /** Marks a pager or M17 thread read. */
    public void markThreadRead(String threadKey) {
        ContentValues v = new ContentValues();
        v.put("read", 1);
        getWritableDatabase().update("pages", v, "thread_key = ? AND outgoing = 0", a(threadKey));
    }

    /** Deletes a whole thread. */
    public int deleteConversation(Conversation g) {
        return deleteMessages(g, null);
    }

    /** Deletes a thread's messages, all of them ({@code ids} null) or those listed. */
    public int deleteMessages(Conversation g, List<Long> ids) {
        boolean dmr = "dmr".equals(g.transport) || g.transport == null || g.transport.isEmpty();
        List<String> args = dmr ? args(g.peer, g.type) : args(g.threadKey);
        StringBuilder where = new StringBuilder(dmr ? "peer = ? AND type = ?" : "thread_key = ?");
        if (ids != null) {
            where.append(" AND id IN (NULL");
            for (Long id : ids) {
                where.append(",?");
                args.add(String.valueOf(id));
            }
            where.append(')');
        }
        return getWritableDatabase().delete(dmr ? "messages" : "pages", where.toString(), args.toArray(new String[0]));
    }

    /** The {number, type} of the incoming DMR text nearest a time (within a minute), or null. */
    public int[] receivedMessageNear(long ts) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT peer, type FROM messages WHERE outgoing = 0"
                + " AND ts BETWEEN ? AND ? ORDER BY ABS(ts - ?) LIMIT 1", a(ts - 60_000, ts + 60_000, ts))) {
            return c.moveToFirst() ? new int[]{c.getInt(0), c.getInt(1)} : null;
        }
    }

    /** The thread of the pager message nearest a time (within a minute), or null. */
    public String pageThreadNear(long ts) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT thread_key FROM pages WHERE transport = 'page'"
                + " AND ts BETWEEN ? AND ? ORDER BY ABS(ts - ?) LIMIT 1", a(ts - 60_000, ts + 60_000, ts))) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Removes the bench test's texts (those starting "[bench] "). */
    public int deleteBenchMessages() {
        return getWritableDatabase().delete("messages", "text LIKE '[bench] %'", null);
    }
}
