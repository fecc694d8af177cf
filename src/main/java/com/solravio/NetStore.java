/*
 * Keeps a SQLite record of nets and their check-ins, and turns one net into a plain-text report. A
 * caller opens a net with start, which inserts a row with endTs 0. running finds that row again,
 * checkIn and save write check-ins keyed by the net's id, and end stamps endTs so the net moves
 * into the past queries. report is static and reads only the Net and check-in list it is given, so
 * callers fetch checkIns first. Every public database method is synchronized on the store
 * instance, so calls on one store run one at a time.
 */
package com.solravio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The net tracker's local store (local SQLite): each run of the net is a ROW — name, start, end,
 * and the channel/freq it held on — and each check-in is a row against that net (callsign + name +
 * notes + the traffic flag). The running net is the {@code endTs = 0} row; ending it archives it.
 * Pure storage + the report formatting — no UI, no network.
 */
public final class NetStore extends SQLiteOpenHelper {

    /**
     * An in-memory copy of one nets row; running() reads only the end field, so it reflects what
     * end() last set on this object.
     */
    public static final class Net {
        public long id;
        public String name = "";
        public long start;
        public long end;          // 0 = still held
        public String channel = "";
        public long freqHz;       // 0 = none known
        public boolean running() { return end == 0; }
    }

    /**
     * One checkins row; save chooses insert or update from id, and the three booleans are stored
     * as 1 or 0 integers.
     */
    public static final class CheckIn {
        public long id;           // 0 = not yet persisted
        public long netId;
        public long ts;
        public String call = "";
        public String name = "";
        public String notes = "";
        public boolean traffic;   // has a message for the control station
        public boolean late;      // checked in more than 15 min after a running net opened
        public boolean out;       // "off the air" marker: stays in the log
    }

    /**
     * The database file is nets.db at schema version 1; onCreate builds both tables the first time
     * the file is opened.
     */
    public NetStore(Context c) { super(c, "nets.db", null, 1); }

    @Override public void onCreate(SQLiteDatabase db) {
        // endTs doubles as the running marker: start writes 0 and end overwrites it with the end
        // time, which the endTs=0 and endTs>0 queries depend on.
        db.execSQL("CREATE TABLE nets (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, start INTEGER,"
                + " endTs INTEGER, channel TEXT, freq INTEGER)");
        // net holds the nets._id the check-in belongs to; no foreign key is declared, so deleteNet
        // and deletePast remove check-ins themselves.
        db.execSQL("CREATE TABLE checkins (_id INTEGER PRIMARY KEY AUTOINCREMENT, net INTEGER, ts INTEGER,"
                + " call TEXT, name TEXT, notes TEXT, traffic INTEGER, late INTEGER, outFlag INTEGER)");
    }
    @Override public void onUpgrade(SQLiteDatabase db, int o, int n) { }

    /** Open a new net and return it. */
    public synchronized Net start(String name, String channel, long freqHz) {
        Net n = new Net();
        n.name = name;
        n.start = System.currentTimeMillis();
        n.channel = channel;
        n.freqHz = freqHz;
        ContentValues v = new ContentValues();
        v.put("name", name); v.put("start", n.start); v.put("endTs", 0); v.put("channel", channel); v.put("freq", freqHz);
        // insert returns the new row id, or -1 if it fails; end, checkIn and deleteNet all locate
        // rows through this id.
        n.id = getWritableDatabase().insert("nets", null, v);
        return n;
    }

    public synchronized void end(Net n) {
        // Sets the in-memory end first, so the passed Net reports running() false; only the row
        // with its id is updated.
        n.end = System.currentTimeMillis();
        ContentValues v = new ContentValues(); v.put("endTs", n.end);
        getWritableDatabase().update("nets", v, "_id=?", new String[]{String.valueOf(n.id)});
    }

    /** Remove a net AND its check-ins. */
    public synchronized void deleteNet(long netId) {
        getWritableDatabase().delete("checkins", "net=?", new String[]{String.valueOf(netId)});
        getWritableDatabase().delete("nets", "_id=?", new String[]{String.valueOf(netId)});
    }

    /** The net still held (endTs = 0), or null. */
    public synchronized Net running() {
        // Limited to one row; if several rows have endTs 0, the one with the latest start wins.
        List<Net> l = nets("endTs=0", 1);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Most-recent ended nets. */
    public synchronized List<Net> past(int max) { return nets("endTs>0", max); }

    /** Count of ENDED nets. */
    public synchronized int pastCount() {
        // COUNT(*) always yields one row; the 0 fallback only covers an empty cursor.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM nets WHERE endTs>0", null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    /** Clear the ended nets and their check-ins; the running net is untouched. Returns the
     *  number of nets removed. */
    public synchronized int deletePast() {
        SQLiteDatabase db = getWritableDatabase();
        // The subquery runs while the ended nets still exist, so it can find their check-ins;
        // deleting the nets first would leave those check-ins behind.
        db.execSQL("DELETE FROM checkins WHERE net IN (SELECT _id FROM nets WHERE endTs>0)");
        // delete returns the affected row count, which becomes the method's result.
        return db.delete("nets", "endTs>0", null);
    }

    private List<Net> nets(String where, int max) {
        List<Net> out = new ArrayList<>();
        // Both in-file callers pass a fixed clause and row cap; rows come newest start first.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT _id, name, start, endTs, channel, freq"
                + " FROM nets WHERE " + where + " ORDER BY start DESC LIMIT " + max, null)) {
            while (c.moveToNext()) {
                Net n = new Net();
                n.id = c.getLong(0); n.name = c.getString(1); n.start = c.getLong(2); n.end = c.getLong(3);
                n.channel = c.getString(4); n.freqHz = c.getLong(5);
                out.add(n);
            }
        }
        return out;
    }

    /**
     * Check a station in. IDEMPOTENT on callsign: if {@code call} is already in this net it returns
     * the EXISTING entry unchanged (and does NOT write).
     */
    public synchronized CheckIn checkIn(Net net, String call, String name) {
        // The callsign is trimmed and upper-cased with Locale.US before both the duplicate check
        // and the write, so ' x1 ' and 'X1' count as the same station.
        String c = call.trim().toUpperCase(Locale.US);
        // Reads every stored check-in for the net, so each call costs one query; a duplicate comes
        // back with its stored id, notes and flags.
        for (CheckIn ex : checkIns(net.id)) {
            if (ex.call.equals(c)) return ex;          // already checked in
        }
        CheckIn ci = new CheckIn();
        ci.netId = net.id;
        ci.ts = System.currentTimeMillis();
        ci.call = c;
        ci.name = name != null ? name : "";
        // late is only set while the passed Net is running and more than 900,000 ms have passed
        // since its start: for a net opened at 19:00, a check-in at 19:16 is late and one at
        // exactly 19:15 is not.
        ci.late = net.end == 0 && (ci.ts - net.start) > 15 * 60_000L;
        // The new CheckIn has id 0, so save inserts it and fills in ci.id.
        save(ci);
        return ci;
    }

    /** Insert or update a check-in. */
    public synchronized void save(CheckIn ci) {
        ContentValues v = new ContentValues();
        v.put("net", ci.netId); v.put("ts", ci.ts); v.put("call", ci.call); v.put("name", ci.name);
        v.put("notes", ci.notes); v.put("traffic", ci.traffic ? 1 : 0); v.put("late", ci.late ? 1 : 0);
        v.put("outFlag", ci.out ? 1 : 0);
        // A positive id updates that row; id 0, or the -1 a failed insert leaves, inserts a new
        // row and stores its id.
        if (ci.id > 0) getWritableDatabase().update("checkins", v, "_id=?", new String[]{String.valueOf(ci.id)});
        else ci.id = getWritableDatabase().insert("checkins", null, v);
    }

    /** Drop a check-in. */
    public synchronized void remove(CheckIn ci) {
        // Deletes by id only; a CheckIn that was never saved (id 0) matches no row.
        getWritableDatabase().delete("checkins", "_id=?", new String[]{String.valueOf(ci.id)});
    }

    /** A net's check-ins in time order. */
    public synchronized List<CheckIn> checkIns(long netId) {
        List<CheckIn> out = new ArrayList<>();
        // ORDER BY ts gives arrival order, which report numbers 1, 2, 3 and checkIn scans for
        // duplicates.
        try (Cursor c = getReadableDatabase().rawQuery("SELECT _id, net, ts, call, name, notes, traffic, late,"
                + " outFlag FROM checkins WHERE net=? ORDER BY ts", new String[]{String.valueOf(netId)})) {
            while (c.moveToNext()) {
                CheckIn ci = new CheckIn();
                ci.id = c.getLong(0); ci.netId = c.getLong(1); ci.ts = c.getLong(2); ci.call = c.getString(3);
                ci.name = c.getString(4); ci.notes = c.getString(5); ci.traffic = c.getInt(6) == 1; ci.late = c.getInt(7) == 1;
                ci.out = c.getInt(8) == 1;
                out.add(ci);
            }
        }
        return out;
    }

    /**
     * The net REPORT — date, channel/frequency, times and duration, control operator, check-in and
     * traffic counts, and the numbered check-in list with flags and notes. A still-running net's
     * duration runs to now.
     */
    public static String report(Net n, List<CheckIn> ins, String controlOperator) {
        // No time zone is set, so both formatters use the device's default zone.
        SimpleDateFormat day = new SimpleDateFormat("EEE MMM d yyyy", Locale.US);
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm", Locale.US);
        // For a running net the duration runs to now; minutes are whole and truncated, so 119,999
        // ms prints as 1.
        long end = n.end == 0 ? System.currentTimeMillis() : n.end;
        StringBuilder sb = new StringBuilder();
        sb.append(n.name).append(" — ").append(day.format(new Date(n.start))).append('\n');
        sb.append(n.freqHz > 0
                ? Txt.s(R.string.intercom_netstore_report_channel, n.channel, String.format(Locale.US, "%.4f", n.freqHz / 1e6))
                : n.channel).append('\n');
        sb.append(Txt.s(R.string.intercom_netstore_report_times, hm.format(new Date(n.start)),
                n.end == 0 ? Txt.s(R.string.intercom_netstore_report_running) : hm.format(new Date(n.end)),
                (end - n.start) / 60000L)).append('\n');
        if (controlOperator != null && !controlOperator.isEmpty())
            sb.append(Txt.s(R.string.intercom_netstore_report_control, controlOperator)).append('\n');
        int traffic = 0;
        for (CheckIn ci : ins) if (ci.traffic) traffic++;
        // Traffic is counted first so the summary line can choose the wording with or without a
        // traffic total.
        sb.append(traffic > 0
                ? Txt.s(R.string.intercom_netstore_report_checkins_traffic, ins.size(), traffic)
                : Txt.s(R.string.intercom_netstore_report_checkins, ins.size())).append("\n\n");
        int i = 1;
        for (CheckIn ci : ins) {
            // The number is right-aligned in two places and the callsign padded to eight so
            // entries line up; an empty name leaves trailing spaces, which are stripped below.
            String line = String.format(Locale.US, "%2d. %-8s %s  %s", i++, ci.call, hm.format(new Date(ci.ts)),
                    ci.name == null ? "" : ci.name);
            while (line.endsWith(" ")) line = line.substring(0, line.length() - 1);   // trim trailing padding
            sb.append(line);
            java.util.List<String> tags = new java.util.ArrayList<>();
            if (ci.traffic) tags.add(Txt.s(R.string.intercom_netstore_report_flag_traffic));
            if (ci.late) tags.add(Txt.s(R.string.intercom_netstore_report_flag_late));
            if (ci.out) tags.add(Txt.s(R.string.intercom_netstore_report_flag_out));
            // Flags appear in traffic, late, out order, joined by the localized separator inside
            // one bracket pair.
            if (!tags.isEmpty()) sb.append("  [").append(String.join(Txt.s(R.string.intercom_netstore_report_flag_sep), tags)).append(']');
            if (ci.notes != null && !ci.notes.isEmpty()) sb.append("  ").append(ci.notes);
            sb.append('\n');
        }
        return sb.toString();
    }
}
