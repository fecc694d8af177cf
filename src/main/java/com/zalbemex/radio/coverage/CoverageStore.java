/*
 * SQLite persistence for coverage logging. It stores repeaters by rkey, received-signal readings,
 * transmit attempts with their keyup result, and range-test sessions with their points. Every
 * method that reads or writes directly is synchronized on the helper, so writers and readers do
 * not interleave. Readers copy rows into plain field-only classes. rxCells and txCells build on
 * the rx and tx readers, bucket rows with CoverageMath.cell, and return per-cell summaries whose
 * bounds come from CoverageMath.cellBounds. -999 in a dBm column means no reading.
 */
package com.zalbemex.radio.coverage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CoverageStore extends SQLiteOpenHelper {
    /**
     * Same sentinel as CoverageMath and the RangePoint defaults.
     */
    public static final int NO_DBM = -999;
    public static final int OUTCOME_CARRIER = 1;
    /**
     * rangeSessions counts decoded points with the literal 2 in its SQL, so this value and that
     * query must change together.
     */
    public static final int OUTCOME_DECODED = 2;
    public static final int OUTCOME_NOTHING = 0;

    public CoverageStore(Context context) {
        // Schema version 2; raising it requires a matching branch in onUpgrade.
        super(context, "coverage.db", null, 2);
    }

    /**
     * A fresh install gets every table here, including the range tables, so onUpgrade only has to
     * add what a version 1 database lacks.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Readings are written at full resolution; the views aggregate by median.
        db.execSQL("CREATE TABLE repeaters (rkey TEXT PRIMARY KEY, name TEXT, rxHz INTEGER, txHz INTEGER, lat REAL, lon REAL)");
        db.execSQL("CREATE TABLE rx (_id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER, rkey TEXT, lat REAL, lon REAL, acc REAL, dbm INTEGER)");
        // result: 1 keyed, 0 no reply, -1 unknown.
        db.execSQL("CREATE TABLE tx (_id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER, rkey TEXT, lat REAL, lon REAL, acc REAL, power INTEGER, txMs INTEGER, result INTEGER, replyDbm INTEGER, floorDbm INTEGER)");
        // Indexes on rkey serve the per-repeater selects, counts and deletes.
        db.execSQL("CREATE INDEX rx_key ON rx (rkey)");
        db.execSQL("CREATE INDEX tx_key ON tx (rkey)");
        createRange(db);
    }

    /** Range-test sessions and their points. */
    private static void createRange(SQLiteDatabase db) {
        // IF NOT EXISTS lets both onCreate and onUpgrade run this without failing on existing
        // tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS range_sessions (id INTEGER PRIMARY KEY AUTOINCREMENT, started INTEGER, role TEXT, partner TEXT, offsetDb REAL)");
        // outcome: one of the OUTCOME_ constants.
        db.execSQL("CREATE TABLE IF NOT EXISTS range_pts (_id INTEGER PRIMARY KEY AUTOINCREMENT, sid INTEGER, ts INTEGER, seq INTEGER, outcome INTEGER, lat REAL, lon REAL, acc REAL, upDbm INTEGER, downDbm INTEGER, nfDbm INTEGER, baseLat REAL, baseLon REAL, distM REAL, bearing REAL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS range_sid ON range_pts (sid)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 databases lack only the range tables, so adding them is the whole migration.
        if (oldVersion < 2) {
            createRange(db);
        }
    }

    // --- range ------------------------------------------------------------------

    /** A range test session with its point summary. */
    public static final class RangeSession {
        /**
         * Only id through offsetDb are stored columns; points, decoded and farthestM are computed
         * by rangeSessions.
         */
        public long id;
        public long started;
        public String role;
        public String partner;
        public double offsetDb;
        public int points;
        public int decoded;
        /**
         * Stays -1 when the session has no decoded point with a distance.
         */
        public double farthestM;
    }

    public static final class RangePoint {
        public long sid;
        public long ts;
        public int seq;
        public int outcome;
        public double lat;
        public double lon;
        public float acc;
        /**
         * The -999 defaults mean a dBm value was not measured.
         */
        public int upDbm = -999;
        public int downDbm = -999;
        public int nfDbm = -999;
        /**
         * Controls whether addRangePoint writes the base fields; when it is false, distM and
         * bearing keep -1 in memory and stay NULL in the table.
         */
        public boolean hasBase;
        public double baseLat;
        public double baseLon;
        public double distM = -1;
        public double bearing = -1;
    }

    public synchronized long newRangeSession(String role, String partner, long started) {
        ContentValues v = new ContentValues();
        v.put("started", started);
        v.put("role", role);
        v.put("partner", partner);
        v.put("offsetDb", 0.0);
        // Returns the new row id, which later calls take as sid; the offset starts at 0 until
        // setRangeOffset changes it.
        return getWritableDatabase().insert("range_sessions", null, v);
    }

    public synchronized void setRangeOffset(long sid, double offsetDb) {
        ContentValues v = new ContentValues();
        v.put("offsetDb", offsetDb);
        // Updates at most one row; an unknown sid changes nothing.
        getWritableDatabase().update("range_sessions", v, "id = ?",
                new String[] {String.valueOf(sid)});
    }

    public synchronized void addRangePoint(RangePoint p) {
        ContentValues v = new ContentValues();
        v.put("sid", p.sid);
        v.put("ts", p.ts);
        v.put("seq", p.seq);
        v.put("outcome", p.outcome);
        v.put("lat", p.lat);
        v.put("lon", p.lon);
        v.put("acc", p.acc);
        v.put("upDbm", p.upDbm);
        v.put("downDbm", p.downDbm);
        v.put("nfDbm", p.nfDbm);
        // Without a base, all four columns stay NULL, and rangePoints relies on that when it tests
        // baseLat.
        if (p.hasBase) {
            v.put("baseLat", p.baseLat);
            v.put("baseLon", p.baseLon);
            v.put("distM", p.distM);
            v.put("bearing", p.bearing);
        }
        getWritableDatabase().insert("range_pts", null, v);
    }

    public synchronized List<RangeSession> rangeSessions() {
        List<RangeSession> out = new ArrayList<>();
        // The LEFT JOIN keeps sessions that have no points. COUNT of p._id then gives 0, SUM over
        // the NULL row gives 0, and MAX gives NULL. The newest session comes first.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT s.id, s.started, s.role, s.partner, s.offsetDb, "
                        + "COUNT(p._id), SUM(CASE WHEN p.outcome = 2 THEN 1 ELSE 0 END), "
                        + "MAX(CASE WHEN p.outcome = 2 THEN p.distM END) "
                        + "FROM range_sessions s LEFT JOIN range_pts p ON p.sid = s.id "
                        + "GROUP BY s.id ORDER BY s.started DESC", null)) {
            while (c.moveToNext()) {
                RangeSession s = new RangeSession();
                s.id = c.getLong(0);
                s.started = c.getLong(1);
                s.role = c.getString(2);
                s.partner = c.getString(3);
                s.offsetDb = c.getDouble(4);
                s.points = c.getInt(5);
                s.decoded = c.getInt(6);
                // NULL means no decoded point had a distance, which becomes -1.
                s.farthestM = c.isNull(7) ? -1 : c.getDouble(7);
                out.add(s);
            }
        }
        return out;
    }

    public synchronized List<RangePoint> rangePoints(long sid) {
        List<RangePoint> out = new ArrayList<>();
        // Rows come back in timestamp order, not in seq order.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT sid, ts, seq, outcome, lat, lon, acc, upDbm, downDbm, nfDbm, "
                        + "baseLat, baseLon, distM, bearing FROM range_pts WHERE sid = ? ORDER BY ts",
                new String[] {String.valueOf(sid)})) {
            while (c.moveToNext()) {
                RangePoint p = new RangePoint();
                p.sid = c.getLong(0);
                p.ts = c.getLong(1);
                p.seq = c.getInt(2);
                p.outcome = c.getInt(3);
                p.lat = c.getDouble(4);
                p.lon = c.getDouble(5);
                p.acc = c.getFloat(6);
                p.upDbm = c.getInt(7);
                p.downDbm = c.getInt(8);
                p.nfDbm = c.getInt(9);
                // Base presence is inferred from baseLat alone; the other three base columns are
                // read only when it is set.
                if (!c.isNull(10)) {
                    p.hasBase = true;
                    p.baseLat = c.getDouble(10);
                    p.baseLon = c.getDouble(11);
                    p.distM = c.getDouble(12);
                    p.bearing = c.getDouble(13);
                }
                out.add(p);
            }
        }
        return out;
    }

    /**
     * Removes every session except keepSid and returns how many session rows were deleted; points
     * are not counted. An id that matches no session clears everything.
     */
    public synchronized int deleteRangeSessions(long keepSid) {
        SQLiteDatabase db = getWritableDatabase();
        String[] arg = {String.valueOf(keepSid)};
        // Points are deleted first so that none are left pointing at removed sessions.
        db.delete("range_pts", "sid <> ?", arg);
        return db.delete("range_sessions", "id <> ?", arg);
    }

    /** Delete one session and its points. */
    public synchronized void deleteRangeSession(long sid) {
        SQLiteDatabase db = getWritableDatabase();
        String[] arg = {String.valueOf(sid)};
        db.delete("range_pts", "sid = ?", arg);
        db.delete("range_sessions", "id = ?", arg);
    }

    // --- writing ---------------------------------------------------------------

    public synchronized void noteRepeater(String key, String name, int rxHz, int txHz, double lat, double lon) {
        ContentValues v = new ContentValues();
        v.put("rkey", key);
        v.put("name", name);
        v.put("rxHz", rxHz);
        v.put("txHz", txHz);
        v.put("lat", lat);
        v.put("lon", lon);
        getWritableDatabase().insertWithOnConflict("repeaters", null, v, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Readings are stored as given; fix quality is not checked here.
     */
    public synchronized void addRx(String key, double lat, double lon, float acc, int dbm, long ts) {
        ContentValues v = new ContentValues();
        v.put("ts", ts);
        v.put("rkey", key);
        v.put("lat", lat);
        v.put("lon", lon);
        v.put("acc", acc);
        v.put("dbm", dbm);
        getWritableDatabase().insert("rx", null, v);
    }

    public synchronized void addTx(String key, double lat, double lon, float acc, int power,
            long txMs, int result, int replyDbm, int floorDbm, long ts) {
        ContentValues v = new ContentValues();
        v.put("ts", ts);
        v.put("rkey", key);
        v.put("lat", lat);
        v.put("lon", lon);
        v.put("acc", acc);
        v.put("power", power);
        v.put("txMs", txMs);
        // Holds a CoverageMath judgment: KEYED, NO_REPLY or UNKNOWN.
        v.put("result", result);
        v.put("replyDbm", replyDbm);
        v.put("floorDbm", floorDbm);
        getWritableDatabase().insert("tx", null, v);
    }

    // --- reading ---------------------------------------------------------------

    public static final class Repeater {
        public String key;
        public String name;
        public int rxHz;
        public int txHz;
        public double lat;
        public double lon;
        public int rxCount;
        public int txCount;
        public int keyed;
    }

    public static final class Rx {
        public long ts;
        public String key;
        public double lat;
        public double lon;
        public float acc;
        public int dbm;
    }

    public static final class Cell {
        /**
         * Cell bounds in degrees, filled from CoverageMath.cellBounds by cell().
         */
        public double n;
        public double s;
        public double e;
        public double w;
        /**
         * For rxCells, the median dBm of the strongest repeater in the cell.
         */
        public int value;
        /**
         * For rxCells, how many readings the winning median came from; for txCells, the keyed plus
         * failed attempts.
         */
        public int count;
        public boolean predicted;
        // set by txCells
        public int keyed;
        public int failed;
    }

    public static final class Tx {
        public long ts;
        public String key;
        public double lat;
        public double lon;
        public float acc;
        public int power;
        public long txMs;
        public int result;
        public int replyDbm;
        public int floorDbm;
    }

    public synchronized List<Repeater> repeaters() {
        List<Repeater> out = new ArrayList<>();
        // Correlated subqueries count readings, attempts and keyed attempts per repeater; each
        // uses the rkey indexes.
        String q = "SELECT r.rkey, r.name, r.rxHz, r.txHz, r.lat, r.lon, "
                + "(SELECT COUNT(*) FROM rx WHERE rx.rkey = r.rkey), "
                + "(SELECT COUNT(*) FROM tx WHERE tx.rkey = r.rkey), "
                + "(SELECT COUNT(*) FROM tx WHERE tx.rkey = r.rkey AND tx.result = 1) "
                + "FROM repeaters r";
        try (Cursor c = getReadableDatabase().rawQuery(q, null)) {
            while (c.moveToNext()) {
                Repeater r = new Repeater();
                r.key = c.getString(0);
                r.name = c.getString(1);
                r.rxHz = c.getInt(2);
                r.txHz = c.getInt(3);
                r.lat = c.getDouble(4);
                r.lon = c.getDouble(5);
                r.rxCount = c.getInt(6);
                r.txCount = c.getInt(7);
                r.keyed = c.getInt(8);
                // Repeaters that were noted but never logged against are left out.
                if (r.rxCount + r.txCount > 0) {
                    out.add(r);
                }
            }
        }
        // Busiest first, by readings plus attempts.
        out.sort((a, b) -> Integer.compare(b.rxCount + b.txCount, a.rxCount + a.txCount));
        return out;
    }

    public synchronized int rxCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM rx", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public synchronized int txCount() {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM tx", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public synchronized List<Rx> rx(String key) {
        List<Rx> out = new ArrayList<>();
        // A null key selects rows for every repeater; either way rows come in timestamp order.
        String q = key == null
                ? "SELECT ts, rkey, lat, lon, acc, dbm FROM rx ORDER BY ts"
                : "SELECT ts, rkey, lat, lon, acc, dbm FROM rx WHERE rkey = ? ORDER BY ts";
        try (Cursor c = key == null
                ? getReadableDatabase().rawQuery(q, null)
                : getReadableDatabase().rawQuery(q, new String[] {key})) {
            while (c.moveToNext()) {
                Rx x = new Rx();
                x.ts = c.getLong(0);
                x.key = c.getString(1);
                x.lat = c.getDouble(2);
                x.lon = c.getDouble(3);
                x.acc = c.getFloat(4);
                x.dbm = c.getInt(5);
                out.add(x);
            }
        }
        return out;
    }

    public synchronized List<Tx> tx(String key) {
        List<Tx> out = new ArrayList<>();
        String all = "SELECT ts, rkey, lat, lon, acc, power, txMs, result, replyDbm, floorDbm FROM tx ORDER BY ts";
        String one = "SELECT ts, rkey, lat, lon, acc, power, txMs, result, replyDbm, floorDbm FROM tx WHERE rkey = ? ORDER BY ts";
        // A null key reads every repeater's attempts, as in rx.
        try (Cursor c = key == null
                ? getReadableDatabase().rawQuery(all, null)
                : getReadableDatabase().rawQuery(one, new String[] {key})) {
            while (c.moveToNext()) {
                Tx t = new Tx();
                t.ts = c.getLong(0);
                t.key = c.getString(1);
                t.lat = c.getDouble(2);
                t.lon = c.getDouble(3);
                t.acc = c.getFloat(4);
                t.power = c.getInt(5);
                t.txMs = c.getLong(6);
                t.result = c.getInt(7);
                t.replyDbm = c.getInt(8);
                t.floorDbm = c.getInt(9);
                out.add(t);
            }
        }
        return out;
    }

    // --- aggregation -----------------------------------------------------------

    /**
     * Per rkey, collapse readings to ~150 m cells by median, then keep the
     * strongest cell value per location across all repeaters.
     */
    public List<Cell> rxCells(String key) {
        Map<String, Map<Long, List<Integer>>> byRepeater = new HashMap<>();
        for (Rx r : rx(key)) {
            Map<Long, List<Integer>> m = byRepeater.get(r.key);
            if (m == null) {
                m = new HashMap<>();
                byRepeater.put(r.key, m);
            }
            long c = CoverageMath.cell(r.lat, r.lon);
            List<Integer> vals = m.get(c);
            if (vals == null) {
                vals = new ArrayList<>();
                m.put(c, vals);
            }
            vals.add(r.dbm);
        }
        Map<Long, Cell> best = new HashMap<>();
        for (Map<Long, List<Integer>> m : byRepeater.values()) {
            for (Map.Entry<Long, List<Integer>> e : m.entrySet()) {
                // The median of one repeater's readings in one cell, so a single outlier cannot
                // set the cell value.
                int value = CoverageMath.median(e.getValue().stream().mapToInt(Integer::intValue).toArray());
                Cell cur = best.get(e.getKey());
                if (cur == null) {
                    Cell cell = cell(e.getKey());
                    cell.value = value;
                    cell.count = e.getValue().size();
                    best.put(e.getKey(), cell);
                } else if (value > cur.value) {
                    cur.value = value;
                    cur.count = e.getValue().size();
                }
            }
        }
        // The order of the returned cells is unspecified.
        return new ArrayList<>(best.values());
    }

    /** Transmit cells: keyed and failed attempts per cell. Unknown results are
     *  skipped, and so are no-replies from repeaters that never keyed. */
    public List<Cell> txCells(String key) {
        Map<String, Boolean> proven = new HashMap<>();
        // The list is read once and walked twice, so proven and the counts come from the same
        // snapshot.
        List<Tx> leg = tx(key);
        for (Tx t : leg) {
            if (t.result == CoverageMath.KEYED) {
                proven.put(t.key, true);
            }
        }
        Map<Long, Cell> cells = new HashMap<>();
        for (Tx t : leg) {
            // A repeater with only no-replies adds nothing, while one that keyed anywhere has its
            // no-replies counted as failed.
            if (t.result == CoverageMath.UNKNOWN
                    || (t.result == CoverageMath.NO_REPLY && !proven.containsKey(t.key))) {
                continue; // unknown, or no reply from a repeater never proven
            }
            long c = CoverageMath.cell(t.lat, t.lon);
            Cell cur = cells.get(c);
            if (cur == null) {
                cur = cell(c);
                cells.put(c, cur);
            }
            if (t.result == CoverageMath.KEYED) {
                cur.keyed++;
            } else {
                cur.failed++;
            }
            // count is keyed plus failed for each cell.
            cur.count++;
        }
        return new ArrayList<>(cells.values());
    }

    /**
     * Builds an empty Cell holding only the box; the callers fill value, count and the tallies.
     */
    private static Cell cell(long id) {
        double[] b = CoverageMath.cellBounds(id);
        Cell cell = new Cell();
        cell.s = b[0];
        cell.w = b[1];
        cell.n = b[2];
        cell.e = b[3];
        return cell;
    }

    public synchronized void clear(String key) {
        SQLiteDatabase db = getWritableDatabase();
        // A null key empties rx, tx and repeaters entirely; the range tables are never touched
        // here.
        if (key == null) {
            db.delete("rx", null, null);
            db.delete("tx", null, null);
            db.delete("repeaters", null, null);
        } else {
            String[] arg = {key};
            db.delete("rx", "rkey=?", arg);
            db.delete("tx", "rkey=?", arg);
            db.delete("repeaters", "rkey=?", arg);
        }
    }
}
