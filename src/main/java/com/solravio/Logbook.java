/*
 * Stores amateur-radio contacts and heard-only sightings in one SQLite table, and offers lookups,
 * dupe checks and ADIF text export over those rows. Callers build an Entry, and save inserts it or
 * updates it by id; heard and enrich write through the same table, folding repeated sightings
 * together and filling blanks later. Each public method is synchronized on the instance, so calls
 * from different threads take turns on the one helper. Callsigns are reduced to a base form by
 * baseCall before comparison, and frequencies to bands by band, so dupe checks ignore SSIDs, short
 * stroke suffixes and exact frequency.
 */
package com.solravio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Ham contact log — with automatic dupe detection. */
public final class Logbook extends SQLiteOpenHelper {

    /**
     * Mutable row holder, used both for rows read back by list and for rows to write through save;
     * an id above zero makes save update that row rather than insert a new one.
     */
    public static final class Entry {
        public long id;          // 0 = not yet saved
        public long ts;          // QSO start, epoch millis
        public String call = ""; // the other station (as heard)
        public long freqHz;      // 0 = unknown
        public String mode = "FM";
        public String name = "";
        public String notes = "";
        public String rstSent = ""; // our RST sent
        public String rstRcvd = ""; // their RST received
        public boolean qso;      // a real contact; false = heard only
        public String source = ""; // where the entry came from; goes into the ADIF COMMENT
        public String grid = ""; // their 4/6-char Maidenhead locator, if received
        public String qth = "";  // their QTH / city, if received
        public String sig = "";       // their activation award: "POTA" / "SOTA" / ""
        public String sigInfo = "";   // their park/summit reference
        public String mySig = "";     // OUR activation award
        public String mySigInfo = ""; // OUR park reference — what the log is filed under
    }

    public Logbook(Context c) {
        // Schema version 3 is what drives onUpgrade; raising it requires a matching step there.
        super(c, "logbook.db", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install gets every column at once, so onUpgrade only ever runs for databases
        // created by an earlier schema version.
        db.execSQL("CREATE TABLE log (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " ts INTEGER, call TEXT, freq INTEGER, mode TEXT,"
                + " rstSent TEXT, rstRcvd TEXT, name TEXT, notes TEXT,"
                + " qso INTEGER, source TEXT, grid TEXT DEFAULT '', qth TEXT DEFAULT '',"
                + " sig TEXT DEFAULT '', sigInfo TEXT DEFAULT '',"
                + " mySig TEXT DEFAULT '', mySigInfo TEXT DEFAULT '')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Steps are cumulative: a version-1 database runs both blocks in order, while a version-2
        // database runs only the second, so each column is added exactly once.
        if (oldV < 2) {
            db.execSQL("ALTER TABLE log ADD COLUMN grid TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE log ADD COLUMN qth TEXT DEFAULT ''");
        }
        if (oldV < 3) {
            for (String c : new String[] {"sig", "sigInfo", "mySig", "mySigInfo"}) {
                db.execSQL("ALTER TABLE log ADD COLUMN " + c + " TEXT DEFAULT ''");
            }
        }
    }

    /** Fill in name/grid/QTH learned later without overwriting existing values. */
    public synchronized void enrich(String call, String name, String grid, String qth) {
        // Rows are matched on the exact stored call, which save has already trimmed and
        // uppercased, so the incoming call is reduced the same way first; rows stored under its
        // base call (as heard stores them) match too. An implausible callsign changes nothing.
        String base = baseCall(call);
        if (base == null) return;
        String c = call.trim().toUpperCase(Locale.US);
        SQLiteDatabase db = getWritableDatabase();
        if (name != null && !name.isEmpty()) {
            ContentValues v = new ContentValues();
            v.put("name", name);
            // Each field is updated separately, across every row for that call including
            // heard-only ones, and only where it is still blank, so a value entered by hand is
            // never replaced.
            db.update("log", v, "call IN (?,?) AND (name IS NULL OR name='')",
                    new String[] {c, base});
        }
        if (grid != null && !grid.isEmpty()) {
            ContentValues v = new ContentValues();
            v.put("grid", grid);
            db.update("log", v, "call IN (?,?) AND (grid IS NULL OR grid='')",
                    new String[] {c, base});
        }
        if (qth != null && !qth.isEmpty()) {
            ContentValues v = new ContentValues();
            v.put("qth", qth);
            db.update("log", v, "call IN (?,?) AND (qth IS NULL OR qth='')",
                    new String[] {c, base});
        }
    }

    /** 4-character Maidenhead fields worked on qso=1 rows, e.g. "BN87". */
    public synchronized java.util.Set<String> gridsWorked() {
        // A TreeSet removes repeats and keeps the result sorted.
        java.util.TreeSet<String> out = new java.util.TreeSet<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT grid FROM log WHERE qso=1 AND grid IS NOT NULL AND length(grid)>=4",
                null)) {
            while (c.moveToNext()) {
                // Only the two field letters are uppercased and the square digits are copied
                // unchanged, so "bn87xx" becomes "BN87".
                out.add(c.getString(0).substring(0, 2).toUpperCase(java.util.Locale.US)
                        + c.getString(0).substring(2, 4));
            }
        }
        return out;
    }

    /**
     * Record a heard-only sighting (qso=0). If the same call and mode was
     * already heard within the last hour, that row's timestamp is refreshed
     * instead of adding a new row.
     */
    public synchronized void heard(String call, long freqHz, String mode, String name,
                                   String source) {
        String c = baseCall(call);
        if (c == null) return;
        long now = System.currentTimeMillis();
        SQLiteDatabase db = getWritableDatabase();
        boolean recent = false;
        // The one-hour window is measured back from now. Heard at 10:00 and again at 10:40, the
        // row's time moves to 10:40; heard again at 11:30 it still falls within the hour, so a
        // station heard steadily keeps a single row. Frequency, name and source are not refreshed.
        try (Cursor cr = db.rawQuery(
                "SELECT _id FROM log WHERE call=? AND mode=? AND qso=0 AND ts>?"
                + " ORDER BY ts DESC LIMIT 1",
                new String[] {c, mode, String.valueOf(now - 3_600_000L)})) {
            if (cr.moveToFirst()) {
                ContentValues v = new ContentValues();
                v.put("ts", now);
                db.update("log", v, "_id=?", new String[] {String.valueOf(cr.getLong(0))});
                recent = true;
            }
        }
        // The early return keeps a refreshed sighting from also being inserted as a new row.
        if (recent) return;
        Entry e = new Entry();
        e.ts = now;
        e.call = c;
        e.freqHz = freqHz;
        e.mode = mode;
        e.name = name == null ? "" : name;
        e.source = source == null ? "" : source;
        // The new Entry keeps its default qso=false, so it is stored as heard-only and exported
        // with SWL=Y.
        save(e);
    }

    /** Insert or update an entry (call is stored uppercased, trimmed). */
    public synchronized long save(Entry e) {
        ContentValues v = new ContentValues();
        v.put("ts", e.ts);
        // Storing calls trimmed and uppercased lets enrich and heard match rows with a plain
        // equality test.
        v.put("call", e.call.trim().toUpperCase(Locale.US));
        v.put("freq", e.freqHz);
        v.put("mode", e.mode);
        v.put("rstSent", e.rstSent);
        v.put("rstRcvd", e.rstRcvd);
        v.put("name", e.name);
        v.put("notes", e.notes);
        v.put("qso", e.qso ? 1 : 0);
        v.put("source", e.source);
        v.put("grid", e.grid == null ? "" : e.grid);
        v.put("qth", e.qth == null ? "" : e.qth);
        // Award fields are trimmed and uppercased, which is what lets isDupe compare its
        // normalized activation argument against mySigInfo; grid and qth are only defaulted to
        // empty.
        v.put("sig", nz(e.sig));
        v.put("sigInfo", nz(e.sigInfo));
        v.put("mySig", nz(e.mySig));
        v.put("mySigInfo", nz(e.mySigInfo));
        SQLiteDatabase db = getWritableDatabase();
        // Updating by id writes every column, so fields the caller left at their defaults
        // overwrite what was stored.
        if (e.id > 0) {
            db.update("log", v, "_id=?", new String[] {String.valueOf(e.id)});
            return e.id;
        }
        // The new row id is written back into the Entry, so a second save of the same object
        // updates that row instead of inserting a copy.
        e.id = db.insert("log", null, v);
        return e.id;
    }

    private static String nz(String s) {
        return s == null ? "" : s.trim().toUpperCase(Locale.US);
    }

    /**
     * Already worked in this activation on the same UTC day: same base call
     * and band, any mode.
     */
    public synchronized boolean isDupe(String call, long freqHz, long ts, String activation) {
        // A call that baseCall rejects can never be a dupe.
        String c = baseCall(call);
        if (c == null) return false;
        String band = band(freqHz);
        // The activation reference is normalized the same way save stores mySigInfo, and the day
        // key comes from the contact's own timestamp, so a contact just after UTC midnight is
        // checked against the new day only.
        for (Entry e : activation(nz(activation), Pota.utcDay(ts))) {
            // Mode is not compared: W1AW on 2m FM and W1AW on 2m DMR in the same activation and
            // day count as one.
            if (c.equals(baseCall(e.call)) && java.util.Objects.equals(band, band(e.freqHz))) {
                return true;
            }
        }
        return false;
    }

    /** Every contact filed under our park (MY_SIG_INFO == ref), optionally on one UTC day. */
    public synchronized java.util.List<Entry> activation(String ref, String day) {
        java.util.List<Entry> out = new java.util.ArrayList<>();
        // Only qso=1 rows are read, capped at 100000, newest first; ref must not be null.
        for (Entry e : list(100_000, true)) {   // only contacts, newest first
            if (!ref.equalsIgnoreCase(e.mySigInfo)) continue;
            if (day != null && !day.equals(Pota.utcDay(e.ts))) continue;
            // Inserting at the front turns the newest-first list into oldest-first order.
            out.add(0, e);   // chronological
        }
        return out;
    }

    public synchronized void delete(long id) {
        getWritableDatabase().delete("log", "_id=?", new String[] {String.valueOf(id)});
    }

    public synchronized int deleteAll() {
        return getWritableDatabase().delete("log", null, null);
    }

    public synchronized int count(boolean contactsOnly) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM log" + (contactsOnly ? " WHERE qso=1" : ""), null)) {
            // An empty cursor yields 0.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    public synchronized List<Entry> list(int limit, boolean contactsOnly) {
        List<Entry> out = new ArrayList<>();
        // The limit is concatenated into the SQL text; rows come back newest first by timestamp.
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT _id, ts, call, freq, mode, rstSent, rstRcvd, name, notes, qso, source,"
                + " grid, qth, sig, sigInfo, mySig, mySigInfo FROM log"
                + (contactsOnly ? " WHERE qso=1" : "") + " ORDER BY ts DESC LIMIT " + limit,
                null)) {
            while (c.moveToNext()) {
                Entry e = new Entry();
                e.id = c.getLong(0);
                e.ts = c.getLong(1);
                e.call = c.getString(2);
                e.freqHz = c.getLong(3);
                e.mode = c.getString(4);
                e.rstSent = c.getString(5);
                e.rstRcvd = c.getString(6);
                e.name = c.getString(7);
                e.notes = c.getString(8);
                e.qso = c.getInt(9) == 1;
                e.source = c.getString(10);
                e.grid = c.getString(11) == null ? "" : c.getString(11);
                e.qth = c.getString(12) == null ? "" : c.getString(12);
                out.add(e);
                e.sig = str(c, 13);
                e.sigInfo = str(c, 14);
                e.mySig = str(c, 15);
                e.mySigInfo = str(c, 16);
            }
        }
        return out;
    }

    /**
     * Returns an empty string for a NULL column so callers can test isEmpty without a null check.
     */
    private static String str(Cursor c, int i) {
        String s = c.getString(i);
        return s == null ? "" : s;
    }

    // ---- Callsign normalization --------------------------------------------

    /** Strips a -SSID and a short /suffix; null if the rest isn't a plausible callsign. */
    public static String baseCall(String raw) {
        if (raw == null) return null;
        String c = raw.trim().toUpperCase(Locale.US);
        // Only a dash after the first character is cut, so "w1aw-7" becomes "W1AW".
        int dash = c.indexOf('-');           // -SSID suffix
        if (dash > 0) c = c.substring(0, dash);
        int slash = c.indexOf('/');          // stroke suffix (short modifiers only:
        // A suffix of one or two characters is treated as a modifier and dropped, so "W1AW/P"
        // becomes "W1AW"; "VE3/W1AW" keeps its slash and then fails the length check.
        if (slash > 0 && slash < c.length() - 1  // /M /P ... = home call)
                && c.substring(slash + 1).length() <= 2) {
            c = c.substring(0, slash);
        }
        // The remainder must still pass looksLikeCall, otherwise null is returned.
        return looksLikeCall(c) ? c : null;
    }

    /** ITU shape: PREFIX (1-3 alnum, has a letter) + digit + suffix (1-4 letters). */
    public static boolean looksLikeCall(String c) {
        // Three to seven characters are accepted in total.
        if (c == null || c.length() < 3 || c.length() > 7) return false;
        int d = -1;
        // d ends at the last digit, which splits prefix from suffix: in "9A1AA" it is index 2,
        // giving prefix "9A" and suffix "AA".
        for (int i = 0; i < c.length(); i++) if (Character.isDigit(c.charAt(i))) d = i;
        // The prefix before that digit must be one to three characters long.
        if (d < 1 || d > 3) return false;
        String suffix = c.substring(d + 1);
        // The suffix must be one to four letters, A to Z only, so a call ending in a digit is
        // rejected.
        if (suffix.length() < 1 || suffix.length() > 4) return false;
        for (char ch : suffix.toCharArray()) if (ch < 'A' || ch > 'Z') return false;
        boolean haveLetter = false;
        for (char ch : c.substring(0, d).toCharArray()) {
            if (ch >= 'A' && ch <= 'Z') haveLetter = true;
            else if (ch < '0' || ch > '9') return false;
        }
        return haveLetter; // an all-digit prefix such as "2025" is rejected
    }

    // ---- ADIF export ---------------------------------------------------------

    private static void field(StringBuilder b, String name, String value) {
        // Null or empty values are left out entirely rather than written with length zero.
        if (value == null || value.isEmpty()) return;
        b.append('<').append(name).append(':').append(value.length())
                .append('>').append(value).append(' ');
    }

    public static String adif(List<Entry> entries, String appVersion) {
        return adif(entries, appVersion, null);
    }

    /**
     * The header holds the format version and program details, closed by EOH; each entry then
     * becomes one record of fields closed by EOR, for example "<CALL:4>W1AW ".
     */
    public static String adif(List<Entry> entries, String appVersion, String stationCall) {
        StringBuilder b = new StringBuilder("SignalDeck logbook export\n");
        field(b, "ADIF_VER", "3.1.4");
        field(b, "PROGRAMID", "SignalDeck");
        field(b, "PROGRAMVERSION", appVersion);
        b.append("<EOH>\n");
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
        SimpleDateFormat hms = new SimpleDateFormat("HHmmss", Locale.US);
        // Both formatters use UTC, since ADIF dates and times are UTC.
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        hms.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (Entry e : entries) {
            field(b, "CALL", e.call);
            field(b, "QSO_DATE", day.format(new java.util.Date(e.ts)));
            field(b, "TIME_ON", hms.format(new java.util.Date(e.ts)));
            if (e.freqHz > 0) {
                // Frequency is written in MHz with six decimals: 146520000 Hz becomes
                // "146.520000". An unknown frequency of 0 is left out.
                field(b, "FREQ", String.format(Locale.US, "%.6f", e.freqHz / 1e6));
            }
            // Outside the known bands band returns null, and field then omits BAND.
            field(b, "BAND", band(e.freqHz));
            // DMR is exported as MODE=DIGITALVOICE + SUBMODE=DMR.
            if ("DMR".equals(e.mode)) {
                field(b, "MODE", "DIGITALVOICE");
                field(b, "SUBMODE", "DMR");
            } else {
                field(b, "MODE", e.mode);
            }
            field(b, "RST_SENT", e.rstSent);
            field(b, "RST_RCVD", e.rstRcvd);
            field(b, "NAME", e.name);
            field(b, "GRIDSQUARE", e.grid);
            field(b, "QTH", e.qth);
            // The other station's activation award, and ours.
            if (e.sig != null && !e.sig.isEmpty()) {
                field(b, "SIG", e.sig);
                field(b, "SIG_INFO", e.sigInfo);
                // Any award other than SOTA is exported with the POTA reference tag.
                field(b, "SOTA".equals(e.sig) ? "SOTA_REF" : "POTA_REF", e.sigInfo);
            }
            if (e.mySig != null && !e.mySig.isEmpty()) {
                field(b, "MY_SIG", e.mySig);
                field(b, "MY_SIG_INFO", e.mySigInfo);
                field(b, "SOTA".equals(e.mySig) ? "MY_SOTA_REF" : "MY_POTA_REF", e.mySigInfo);
            }
            if (stationCall != null && !stationCall.isEmpty()) {
                // Our own callsign as the logging station (not the other
                // station's CALL field).
                field(b, "STATION_CALLSIGN", stationCall);
                field(b, "OPERATOR", stationCall);
            }
            // COMMENT: operator notes + where the entry came from.
            String comment = (e.notes == null ? "" : e.notes.trim());
            // Notes and source are joined with "; ", and either alone is used as is.
            if (e.source != null && !e.source.isEmpty()) {
                comment += (comment.isEmpty() ? "" : "; ") + e.source;
            }
            field(b, "COMMENT", comment);
            // Heard-only rows are marked SWL so importers can tell them from real contacts.
            if (!e.qso) field(b, "SWL", "Y");
            b.append("<EOR>\n");
        }
        return b.toString();
    }

    /** ADIF BAND value for a frequency, or null outside the supported bands. */
    public static String band(long freqHz) {
        // Ranges are inclusive on both ends: 146520000 Hz gives 146.52 MHz, which falls in "2m".
        double m = freqHz / 1e6;
        if (m >= 144 && m <= 148) return "2m";
        if (m >= 222 && m <= 225) return "1.25m";
        if (m >= 420 && m <= 450) return "70cm";
        if (m >= 50 && m <= 54) return "6m";
        if (m >= 902 && m <= 928) return "33cm";
        return null;
    }
}
