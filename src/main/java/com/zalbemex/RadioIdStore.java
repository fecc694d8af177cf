/*
 * The DMR radio-ID registry on the phone: the user list of RadioID.net (id, callsign, name)
 * downloaded as CSV and kept in its own database, radioid.db, for lookups by id.
 * downloadAndImport streams the file to the cache with progress, then replaces the table inside
 * one transaction, so a failed download keeps the previous data. split is the quote-aware CSV
 * splitter the backup reader shares with the codeplug reader.
 */
package com.zalbemex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalbemex.radio.i18n.Txt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/** Lookup, status and download of the DMR radio-ID database. */
public final class RadioIdStore extends SQLiteOpenHelper {

    /** The registry's user list. */
    static final String URL = "https://radioid.net/static/user.csv";

    /** One registry entry. */
    public static final class Record {
        public String callsign = "", name = "";

        /** "CALL Name" for a contact name, or the callsign alone. */
        public String display() {
            return name.isEmpty() ? callsign : callsign + " " + name;
        }
    }

    private final Context ctx;

    public RadioIdStore(Context ctx) {
        super(ctx, "radioid.db", null, 1);
        this.ctx = ctx;
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ids (id INTEGER PRIMARY KEY, callsign TEXT, name TEXT)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int from, int to) {}

    /** The entry for a DMR id, or null. */
    public Record lookup(int dmrId) {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT callsign, name FROM ids WHERE id = ?", new String[]{String.valueOf(dmrId)})) {
            if (!c.moveToFirst()) return null;
            Record r = new Record();
            r.callsign = c.getString(0);
            r.name = c.getString(1);
            return r;
        }
    }

    /** How many entries are held and when they were downloaded, or that none are. */
    public String status() {
        long n = android.database.DatabaseUtils.queryNumEntries(getReadableDatabase(), "ids");
        long when = ctx.getSharedPreferences("radio", Context.MODE_PRIVATE).getLong("radioIdAt", 0);
        if (n == 0) return Txt.s(R.string.channels_radioid_not_downloaded);
        return Txt.s(R.string.channels_radioid_status, String.format(Locale.US, "%,d", n),
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(when)));
    }

    /** Downloads the registry and replaces the stored one; returns the number of entries. */
    public int downloadAndImport(Consumer<String> progress) throws Exception {
        File tmp = new File(ctx.getCacheDir(), "radioid.csv");
        HttpURLConnection http = (HttpURLConnection) new URL(URL).openConnection();
        http.setConnectTimeout(20_000);
        http.setReadTimeout(60_000);
        try {
            if (http.getResponseCode() != 200) throw new Exception("HTTP " + http.getResponseCode());
            long total = http.getContentLengthLong(), got = 0, shown = -1;
            try (InputStream in = http.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buf = new byte[65536];
                for (int k; (k = in.read(buf)) > 0; ) {
                    out.write(buf, 0, k);
                    got += k;
                    long step = total > 0 ? got * 100 / total : got >> 20;
                    if (step != shown) {
                        shown = step;
                        progress.accept(total > 0 ? Txt.s(R.string.channels_radioid_downloading_pct, (int) step)
                                : Txt.s(R.string.channels_radioid_downloading_mb, got / 1048576.0));
                    }
                }
            }
        } finally {
            http.disconnect();
        }
        progress.accept(Txt.s(R.string.channels_radioid_importing));
        int n = 0;
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(tmp), StandardCharsets.UTF_8))) {
            db.delete("ids", null, null);
            ContentValues v = new ContentValues();
            for (String line; (line = r.readLine()) != null; ) {
                // RADIO_ID,CALLSIGN,FIRST_NAME,LAST_NAME,...; the header line fails the id parse
                List<String> f = split(line);
                if (f.size() < 2) continue;
                int id;
                try { id = Integer.parseInt(f.get(0).trim()); } catch (NumberFormatException e) { continue; }
                v.put("id", id);
                v.put("callsign", f.get(1).trim().toUpperCase(Locale.US));
                v.put("name", (cell(f, 2) + " " + cell(f, 3)).trim());
                db.insertWithOnConflict("ids", null, v, SQLiteDatabase.CONFLICT_REPLACE);
                n++;
            }
            if (n == 0) throw new Exception("no entries in the download");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            tmp.delete();
        }
        ctx.getSharedPreferences("radio", Context.MODE_PRIVATE).edit()
                .putLong("radioIdAt", System.currentTimeMillis()).apply();
        return n;
    }

    private static String cell(List<String> f, int i) {
        return i < f.size() ? f.get(i).trim() : "";
    }

    /** Splits one CSV line, honouring quotes; the same rules as the codeplug reader. */
    public static List<String> split(String csvLine) {
        return Codeplug.splitCsv(csvLine);
    }
}
