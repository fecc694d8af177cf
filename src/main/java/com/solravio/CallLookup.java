/*
 * Resolves amateur callsigns to name, place, grid and licence class. A SQLite table holds one row
 * per base callsign with its timestamp, found flag and raw callsign JSON. lookup() checks the
 * row's age; if the row is stale or absent, it waits out the rate limit, queries hamdb and stores
 * the reply, hits and misses alike. It always answers through cached(), which rebuilds an Info
 * with parse(). Database access and the rate-limit clock are guarded by the instance monitor.
 */
package com.solravio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Amateur-callsign lookup via the public hamdb.org API, cached in SQLite.
 * <p>One cached row per base callsign, refreshed after 30 days if found and
 * 7 days if not (a miss is cached too); one request at a time, at least
 * 1.1 s apart.
 * <p>Network lookups block: call {@link #lookup} from a background thread.
 */
public final class CallLookup extends SQLiteOpenHelper {

    /**
     * Milliseconds per day, used for the 30-day and 7-day freshness limits.
     */
    private static final long DAY = 86400000L;

    /** One cached answer. {@link #found} false = hamdb had no record. */
    public static final class Info {
        public String call = "";
        public boolean found;
        public String name = "";      // "First Last"
        public String city = "";
        public String state = "";
        public String country = "";
        public String grid = "";
        public double lat;
        public double lon;
        public String licClass = "";

        /** "City, ST"; falls back to the country when city and state are
         *  both empty. */
        public String place() {
            // For example, city "Austin" with state "TX" gives "Austin, TX"; state "TX" alone
            // gives "TX" without a comma.
            StringBuilder p = new StringBuilder(city);
            if (!state.isEmpty()) p.append(p.length() > 0 ? ", " : "").append(state);
            if (p.length() == 0) p.append(country);
            return p.toString();
        }
    }

    /**
     * Time of the last network request; it is read and written only inside synchronized blocks.
     */
    private long lastRequest;

    public CallLookup(Context ctx) {
        super(ctx, "calls.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE calls (call TEXT PRIMARY KEY, ts INTEGER,"
                + " found INTEGER, json TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /** Cached answer or null — never touches the network. A cached miss
     *  comes back found=false without time checks. */
    public synchronized Info cached(String call) {
        String base = Logbook.baseCall(call);
        if (base == null) return null;
        try (Cursor c = getReadableDatabase()
                .rawQuery("SELECT json, found FROM calls WHERE call=?",
                        new String[]{base})) {
            // No row means the call was never looked up, which is distinct from a cached miss.
            if (!c.moveToFirst()) return null;
            // Miss rows are not parsed. Any JSON or database error yields null rather than
            // throwing.
            Info info = c.getInt(1) == 1 ? parse(new JSONObject(c.getString(0)))
                                         : new Info();
            info.call = base;
            info.found = c.getInt(1) == 1;
            return info;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Cache-aware lookup; hits the network only when the cached row is
     *  older than 30 days (found) / 7 days (miss) or doesn't exist.
     *  Blocking — background thread only. */
    public Info lookup(String call) {
        String base = Logbook.baseCall(call);
        if (base == null) return null;
        synchronized (this) {
            SQLiteDatabase db = getReadableDatabase();
            try (Cursor c = db.rawQuery(
                    "SELECT ts, found FROM calls WHERE call=?", new String[]{base})) {
                if (c.moveToFirst()) {
                    long age = System.currentTimeMillis() - c.getLong(0);
                    boolean found = c.getInt(1) == 1;
                    // For example, a found row stored 10 days ago is reused, while a miss of the
                    // same age is refetched. cached() re-enters the monitor already held here.
                    if (age < (found ? 30 : 7) * DAY) return cached(base);
                }
            }
        }

        try {
            // Rate-limit: never two requests within 1.1 s.
            synchronized (this) {
                // For example, a request 400 ms ago gives a 700 ms sleep. The timestamp is taken
                // after sleeping, so the next caller measures from this request.
                long wait = 1100 - (System.currentTimeMillis() - lastRequest);
                if (wait > 0) Thread.sleep(wait);
                lastRequest = System.currentTimeMillis();
            }
            URL url = new URL("https://api.hamdb.org/v1/" + base + "/json/YOUR_APP_NAME");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            String body;
            try {
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
                // A non-200 reply writes nothing and returns the existing row, possibly stale, or
                // null.
                if (conn.getResponseCode() != 200) return cached(base);
                try (InputStream in = conn.getInputStream()) {
                    body = new String(readAll(in), StandardCharsets.UTF_8);
                }
            } finally {
                conn.disconnect();
            }
            JSONObject hamdb = new JSONObject(body).getJSONObject("hamdb");
            // found is 1 only when hamdb.messages.status equals "OK", ignoring case; a missing
            // messages object counts as a miss.
            boolean ok = "OK".equalsIgnoreCase(hamdb.optJSONObject("messages") != null
                    ? hamdb.getJSONObject("messages").optString("status") : "");
            JSONObject callsign = hamdb.optJSONObject("callsign");

            ContentValues row = new ContentValues();
            row.put("call", base);
            row.put("ts", System.currentTimeMillis());
            row.put("found", ok ? 1 : 0);
            row.put("json", callsign == null ? "{}" : callsign.toString());
            synchronized (this) {
                // CONFLICT_REPLACE overwrites any row for this base call, which resets its age.
                getWritableDatabase().insertWithOnConflict("calls", null, row,
                        SQLiteDatabase.CONFLICT_REPLACE);
            }
        } catch (Throwable t) {
            Log.w("CallLookup", base + ": " + t);   // keep any older cache row
        }
        return cached(base);
    }

    static Info parse(JSONObject cs) {
        Info info = new Info();
        String fname = cs.optString("fname").trim();
        String name = cs.optString("name").trim();
        // For example, fname " john " and name "SMITH" give "John Smith"; an empty fname avoids a
        // leading space.
        info.name = (fname.isEmpty() ? "" : fname + " ") + name;
        info.name = titleCase(info.name.trim());
        info.city = titleCase(cs.optString("addr2").trim());
        info.state = cs.optString("state").trim();
        info.country = cs.optString("country").trim();
        info.grid = cs.optString("grid").trim();
        info.licClass = cs.optString("class").trim();
        try {
            // Missing or non-numeric lat/lon leave the value at 0; if only lon fails, the parsed
            // lat is kept.
            info.lat = Double.parseDouble(cs.optString("lat"));
            info.lon = Double.parseDouble(cs.optString("lon"));
        } catch (Throwable ignored) {}
        // A grid is derived from the coordinates via Maidenhead.grid only when none was supplied
        // and the coordinates are not both zero, since 0/0 here means unparsed.
        if (info.grid.isEmpty() && (info.lat != 0 || info.lon != 0))
            info.grid = Maidenhead.grid(info.lat, info.lon, 6);
        return info;
    }

    // Lower-cases, then capitalises the first letter of each word.
    static String titleCase(String s) {
        StringBuilder out = new StringBuilder();
        boolean up = true;
        for (char c : s.toLowerCase(Locale.US).toCharArray()) {
            out.append(up ? Character.toUpperCase(c) : c);
            // The flag comes from the previous character; for example "o'brien-smith" becomes
            // "O'Brien-Smith".
            up = c == ' ' || c == '-' || c == '\'';
        }
        return out.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Stops when read returns -1 at end of stream. read into a non-empty buffer blocks for at
        // least one byte, so it never returns 0 while data remains.
        for (int n; (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
        return bos.toByteArray();
    }
}
