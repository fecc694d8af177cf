/*
 * Persists APRS, DTMF and weather-alert traffic in one SQLite database and reads it back as plain
 * holder objects. Stations are kept one row per call, replaced on each sighting with a running
 * count; the APRS log, DTMF log and alert table are capped rings trimmed right after each insert.
 * Each logged APRS packet that AprsTally.heard accepts also adds a slim row to the aprs_heard
 * ledger, which has its own time-based retention and backs tally(). Every public method is
 * synchronized on the instance, so a read-then-write step such as the station count or the message
 * count-then-delete is not interleaved with other calls on the same object.
 */
package com.zalbemex.radio.pkt;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * APRS state store — stations (latest, de-duplicated), log, DTMF, alerts.
 */
public final class PacketStore extends SQLiteOpenHelper {
    /**
     * Holder for one stations row; the -1 speed and course defaults hold only for instances built
     * outside stations(), which overwrites every field from the row.
     */
    public static final class Station {
        public String call; public double lat, lon; public int alt; public char symTable, symCode;
        public String comment = ""; public double speedKmh = -1; public int courseDeg = -1;
        public long lastTs; public int count; public String via = "";
    }
    /**
     * Holder for one aprs_log row; from, to and id map the src, dst and msgId columns.
     */
    public static final class LogEntry { public long ts; public String kind, from, to, text, id; public boolean mine; }
    public static final class Dtmf { public long ts; public String digits; public int channel; public String channelName; }
    public static final class Alert { public long ts; public String event, summary, raw; public boolean eom; }

    /**
     * Shared WHERE clause, so messageCount and clearMessages always count and delete exactly the
     * same set of kinds.
     */
    static final String MESSAGE_KINDS = "kind IN ('msg', 'msg-tx', 'ack', 'rej', 'ack-tx', 'igate-rf')";
    static final String MESSAGE_COUNT = "SELECT COUNT(*) FROM aprs_log WHERE " + MESSAGE_KINDS;
    static final String MESSAGE_DELETE = "DELETE FROM aprs_log WHERE " + MESSAGE_KINDS;
    /**
     * Raising this runs onUpgrade on existing databases; onCreate must keep building the full
     * latest schema for fresh installs.
     */
    static final int VERSION = 2;

    // Heard ledger: one slim row per received APRS packet (own transmissions, beacons and
    // "is-" kinds excluded by HEARD_WHERE), kept apart from the 500-row message-log cap.
    // forYou marks received messages flagged as ours.
    static final String HEARD_WHERE =
            "substr(kind, -3) <> '-tx' AND kind <> 'beacon' AND substr(kind, 1, 3) <> 'is-'";
    /**
     * An aggregate with no GROUP BY always yields one row; COALESCE turns the NULL sum and max of
     * an empty window into 0.
     */
    static final String TALLY = "SELECT COUNT(*), COALESCE(SUM(forYou), 0), COALESCE(MAX(ts), 0)"
            + " FROM aprs_heard WHERE ts >= ?";
    static final String HEARD_TRIM = "DELETE FROM aprs_heard WHERE ts < ?";
    /**
     * forYou is derived here from mine = 1 AND kind = 'msg', while live rows take it from
     * AprsTally.forYou.
     */
    static final String HEARD_BACKFILL = "INSERT INTO aprs_heard (ts, forYou)"
            + " SELECT ts, CASE WHEN mine = 1 AND kind = 'msg' THEN 1 ELSE 0 END"
            + " FROM aprs_log WHERE " + HEARD_WHERE;
    /**
     * IF NOT EXISTS lets the same statements run from both onCreate and onUpgrade without failing
     * on a table that is already there.
     */
    static final String[] HEARD_TABLE = new String[] {"CREATE TABLE IF NOT EXISTS aprs_heard ("
            + "ts INTEGER NOT NULL, forYou INTEGER NOT NULL)",
            "CREATE INDEX IF NOT EXISTS aprs_heard_ts ON aprs_heard (ts)"};
    /**
     * Seven days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms.
     */
    public static final long HEARD_KEEP_MS = 7L * 24 * 60 * 60 * 1000;
    /**
     * Per-instance counter that starts at 0 with each new store, so the first heard write after
     * construction always triggers a trim.
     */
    private int heardWrites;

    public PacketStore(Context c) { super(c, "packet.db", null, VERSION); }

    // Change counter: bumped on APRS log, station and clear writes.
    private volatile long changes;
    public long changes() { return changes; }

    /**
     * The heard table is created here as well, because onUpgrade does not run on a fresh install.
     */
    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE stations (call TEXT PRIMARY KEY, lat REAL, lon REAL, alt INTEGER,"
            + " symTable TEXT, symCode TEXT, comment TEXT, speed REAL, course INTEGER,"
            + " lastTs INTEGER, count INTEGER, via TEXT)");
        db.execSQL("CREATE TABLE aprs_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER,"
            + " kind TEXT, src TEXT, dst TEXT, text TEXT, msgId TEXT, mine INTEGER)");
        db.execSQL("CREATE TABLE dtmf_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER,"
            + " digits TEXT, channel INTEGER, channelName TEXT)");
        db.execSQL("CREATE TABLE wx_alerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER,"
            + " event TEXT, summary TEXT, raw TEXT, eom INTEGER)");
        for (String ddl : HEARD_TABLE) db.execSQL(ddl);
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version-1 database has no heard ledger; it is created and seeded from the log rows
        // still present, so history beyond the 500-row log cap is not recovered.
        if (oldVersion < 2) {
            for (String ddl : HEARD_TABLE) db.execSQL(ddl);
            db.execSQL(HEARD_BACKFILL);
        }
    }

    /**
     * The table name is concatenated into the SQL, so callers pass only fixed table names.
     */
    private int count(String table) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public synchronized int logCount() { return count("aprs_log"); }
    public synchronized int clearLog() {
        int n = getWritableDatabase().delete("aprs_log", null, null);
        changes++;
        return n;
    }
    public synchronized int dtmfCount() { return count("dtmf_log"); }
    public synchronized int clearDtmf() {
        int n = getWritableDatabase().delete("dtmf_log", null, null);
        changes++;
        return n;
    }
    public synchronized int alertCount() { return count("wx_alerts"); }
    public synchronized int clearAlerts() {
        int n = getWritableDatabase().delete("wx_alerts", null, null);
        changes++;
        return n;
    }
    public synchronized int messageCount() {
        try (Cursor c = getReadableDatabase().rawQuery(MESSAGE_COUNT, null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }
    /**
     * execSQL returns no affected-row count, so the matching rows are counted first; both steps
     * run under the instance lock, so n matches what the delete removes unless another connection
     * writes in between.
     */
    public synchronized int clearMessages() {
        SQLiteDatabase db = getWritableDatabase();
        int n;
        try (Cursor c = db.rawQuery(MESSAGE_COUNT, null)) {
            n = c.moveToFirst() ? c.getInt(0) : 0;
        }
        db.execSQL(MESSAGE_DELETE);
        changes++;
        return n;
    }

    /**
     * sinceMs is bound as a string argument; rows with ts equal to sinceMs are included.
     */
    public synchronized AprsTally tally(long sinceMs) {
        try (Cursor c = getReadableDatabase().rawQuery(TALLY,
                new String[] { Long.toString(sinceMs) })) {
            return c.moveToFirst()
                    ? AprsTally.of(c.getInt(0), c.getInt(1), c.getLong(2))
                    : AprsTally.of(0, 0, 0L);
        }
    }

    /**
     * The whole row is replaced on each sighting, so the previous count is read first and carried
     * forward: a first sighting stores count 1, the next 2, and so on.
     */
    public synchronized void storeStation(APRSPacketDecoder.APRSPacket p, long ts) {
        changes++;
        // Source "ABC" with SSID 7 becomes key "ABC-7"; SSID 0 leaves plain "ABC", so the two are
        // separate stations.
        String call = p.sourceCallsign + (p.sourceSSID != 0 ? "-" + p.sourceSSID : "");
        SQLiteDatabase db = getWritableDatabase();
        int cnt = 0;
        try (Cursor c = db.rawQuery("SELECT count FROM stations WHERE call=?", new String[] {call})) {
            if (c.moveToFirst()) cnt = c.getInt(0);
        }
        ContentValues v = new ContentValues();
        v.put("call", call);
        v.put("lat", p.latitude); v.put("lon", p.longitude); v.put("alt", p.altitude);
        v.put("symTable", String.valueOf(p.symbolTable));
        v.put("symCode", String.valueOf(p.symbolCode));
        v.put("comment", p.comment == null ? "" : p.comment);
        v.put("speed", p.speedKmh); v.put("course", p.courseDeg);
        v.put("lastTs", ts); v.put("count", cnt + 1);
        // A third-party via path wins over the object originator; with neither the column holds an
        // empty string, not NULL.
        v.put("via", p.thirdPartyVia != null ? p.thirdPartyVia
                : (p.objectFrom != null ? p.objectFrom : ""));
        db.insertWithOnConflict("stations", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * limit is concatenated into the SQL; results are newest-sighted first.
     */
    public synchronized List<Station> stations(int limit) {
        List<Station> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT call,lat,lon,alt,symTable,symCode,comment,speed,course,lastTs,count,via"
                + " FROM stations ORDER BY lastTs DESC LIMIT " + limit, null)) {
            while (c.moveToNext()) {
                Station s = new Station();
                s.call = c.getString(0); s.lat = c.getDouble(1); s.lon = c.getDouble(2);
                s.alt = c.getInt(3);
                // An empty stored symbol falls back to '/' for the table and '>' for the code;
                // storeStation always writes one character, so this only covers rows written
                // another way.
                s.symTable = c.getString(4).isEmpty() ? '/' : c.getString(4).charAt(0);
                s.symCode = c.getString(5).isEmpty() ? '>' : c.getString(5).charAt(0);
                s.comment = c.getString(6); s.speedKmh = c.getDouble(7); s.courseDeg = c.getInt(8);
                s.lastTs = c.getLong(9); s.count = c.getInt(10); s.via = c.getString(11);
                out.add(s);
            }
        }
        return out;
    }

    public synchronized int stationCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM stations", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }
    public synchronized void clearStations() {
        getWritableDatabase().delete("stations", null, null);
        changes++;
    }

    /**
     * Records one APRS event, trims the log to its newest 500 rows, then feeds the heard ledger
     * and occasionally sweeps it.
     */
    public synchronized void log(String kind, String src, String dst, String text, String id,
                                 boolean mine) {
        changes++;
        ContentValues v = new ContentValues();
        v.put("ts", System.currentTimeMillis()); v.put("kind", kind); v.put("src", src);
        v.put("dst", dst == null ? "" : dst); v.put("text", text == null ? "" : text);
        v.put("msgId", id); v.put("mine", mine ? 1 : 0);
        SQLiteDatabase db = getWritableDatabase();
        db.insert("aprs_log", null, v);
        // Runs after the insert, so the row just added is always kept; only older rows beyond the
        // 500 newest ids are dropped.
        db.execSQL("DELETE FROM aprs_log WHERE _id NOT IN"
                + " (SELECT _id FROM aprs_log ORDER BY _id DESC LIMIT 500)");
        // Reading the timestamp back from the values gives the heard row the exact ts of the log
        // row.
        long ts = v.getAsLong("ts");
        if (AprsTally.heard(kind)) {
            ContentValues h = new ContentValues();
            h.put("ts", ts);
            h.put("forYou", AprsTally.forYou(kind, mine) ? 1 : 0);
            db.insert("aprs_heard", null, h);
            // Retention rides the write path, swept every 100th row.
            if (++heardWrites % 100 == 1)
                db.execSQL(HEARD_TRIM, new Object[] { ts - HEARD_KEEP_MS });
        }
    }

    /**
     * Newest first by insertion id rather than ts, so entries stay in insert order even if the
     * clock steps back.
     */
    public synchronized List<LogEntry> aprsLog(int limit) {
        List<LogEntry> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT ts,kind,src,dst,text,msgId,mine FROM aprs_log ORDER BY _id DESC LIMIT "
                + limit, null)) {
            while (c.moveToNext()) {
                LogEntry e = new LogEntry();
                e.ts = c.getLong(0); e.kind = c.getString(1); e.from = c.getString(2);
                e.to = c.getString(3); e.text = c.getString(4); e.id = c.getString(5);
                e.mine = c.getInt(6) == 1;
                out.add(e);
            }
        }
        return out;
    }

    /**
     * Unlike log and the clear methods, DTMF inserts do not bump the change counter.
     */
    public synchronized void dtmf(String digits, int channel, String channelName) {
        ContentValues v = new ContentValues();
        v.put("ts", System.currentTimeMillis()); v.put("digits", digits);
        v.put("channel", channel); v.put("channelName", channelName);
        SQLiteDatabase db = getWritableDatabase();
        db.insert("dtmf_log", null, v);
        // Keeps the 200 newest DTMF entries; the row just inserted is always among them.
        db.execSQL("DELETE FROM dtmf_log WHERE _id NOT IN"
                + " (SELECT _id FROM dtmf_log ORDER BY _id DESC LIMIT 200)");
    }

    public synchronized List<Dtmf> dtmfLog(int limit) {
        List<Dtmf> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT ts,digits,channel,channelName FROM dtmf_log ORDER BY _id DESC LIMIT "
                + limit, null)) {
            while (c.moveToNext()) {
                Dtmf d = new Dtmf();
                d.ts = c.getLong(0); d.digits = c.getString(1);
                d.channel = c.getInt(2); d.channelName = c.getString(3);
                out.add(d);
            }
        }
        return out;
    }

    /**
     * Alert inserts do not bump the change counter either; eom is stored as 0 or 1 and read back
     * as a boolean.
     */
    public synchronized void alert(String event, String summary, String raw, boolean eom) {
        ContentValues v = new ContentValues();
        v.put("ts", System.currentTimeMillis()); v.put("event", event); v.put("summary", summary);
        v.put("raw", raw); v.put("eom", eom ? 1 : 0);
        SQLiteDatabase db = getWritableDatabase();
        db.insert("wx_alerts", null, v);
        // Keeps the 100 newest alerts by id.
        db.execSQL("DELETE FROM wx_alerts WHERE _id NOT IN"
                + " (SELECT _id FROM wx_alerts ORDER BY _id DESC LIMIT 100)");
    }

    /**
     * Newest first; limit is concatenated into the SQL as in the other readers.
     */
    public synchronized List<Alert> alerts(int limit) {
        List<Alert> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT ts,event,summary,raw,eom FROM wx_alerts ORDER BY _id DESC LIMIT " + limit,
                null)) {
            while (c.moveToNext()) {
                Alert a = new Alert();
                a.ts = c.getLong(0); a.event = c.getString(1); a.summary = c.getString(2);
                a.raw = c.getString(3); a.eom = c.getInt(4) == 1;
                out.add(a);
            }
        }
        return out;
    }
}
