/*
 * Stores form messages in one SQLite table, one row per sent or received form. Forms.encode packs
 * the form's fields into the payload column, and Forms.decode unpacks them. save inserts or
 * overwrites a row and writes the id back into the Row; setStatus and delete change single rows by
 * id; list, get and count read back, newest timestamp first. The public methods are synchronized
 * on the store, so callers sharing one instance run one at a time.
 */
package com.solravio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** SQLite store for sent and received forms. */
public final class FormStore extends SQLiteOpenHelper {
    /**
     * The same statement that count runs.
     */
    public static final String COUNT = "SELECT COUNT(*) FROM forms";

    /**
     * In-memory copy of one table row; an id of 0, the default, makes save insert rather than
     * update.
     */
    public static final class Row {
        public long id;
        public long ts;
        public boolean outgoing; // true = sent, false = received
        public String peer = ""; // counterpart
        public String via = "";
        public String status = "";
        public Forms.Form form;
    }

    public FormStore(Context context) {
        // Database version 1; onUpgrade does nothing, so raising this number alone would leave the
        // table as first created.
        super(context, "forms.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // kind and formId are copied out of the form into their own columns, while payload holds
        // the full encoded form.
        db.execSQL("CREATE TABLE forms (_id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER, "
                + "outgoing INTEGER, peer TEXT, via TEXT, status TEXT, kind TEXT, "
                + "formId TEXT, payload TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Inserts a new row, or updates all columns of a row that already has an id; returns the id. */
    public synchronized long save(Row row) {
        ContentValues values = new ContentValues();
        values.put("ts", row.ts);
        values.put("outgoing", row.outgoing ? 1 : 0);
        values.put("peer", row.peer);
        values.put("via", row.via);
        values.put("status", row.status);
        values.put("kind", row.form.kind);
        values.put("formId", row.form.id);
        values.put("payload", Forms.encode(row.form));
        // An id above 0 overwrites every column; if no row has that id, nothing is written and the
        // id is still returned.
        if (row.id > 0) {
            getWritableDatabase().update("forms", values, "_id=?", new String[]{String.valueOf(row.id)});
            return row.id;
        }
        // insert returns -1 on failure, and that value is stored in row.id; since -1 is not above
        // 0, saving the same Row again tries another insert.
        row.id = getWritableDatabase().insert("forms", null, values);
        return row.id;
    }

    public synchronized void setStatus(long id, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        getWritableDatabase().update("forms", values, "_id=?", new String[]{String.valueOf(id)});
    }

    public synchronized void delete(long id) {
        getWritableDatabase().delete("forms", "_id=?", new String[]{String.valueOf(id)});
    }

    public synchronized int deleteAll() {
        return getWritableDatabase().delete("forms", null, null);
    }

    public synchronized List<Row> list(int limit) {
        // The where clause is empty, so this returns all rows, newest ts first, at most limit of
        // them.
        return query("", limit);
    }

    private List<Row> query(String where, int limit) {
        List<Row> out = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT _id, ts, outgoing, peer, via, status, kind, formId, payload FROM forms "
                        + where + " ORDER BY ts DESC LIMIT " + limit, null)) {
            while (cursor.moveToNext()) {
                Row row = new Row();
                row.id = cursor.getLong(0);
                row.ts = cursor.getLong(1);
                // outgoing is stored as 1 or 0, so only 1 reads back as true.
                row.outgoing = cursor.getInt(2) == 1;
                row.peer = cursor.getString(3);
                row.via = cursor.getString(4);
                row.status = cursor.getString(5);
                row.form = new Forms.Form();
                row.form.kind = cursor.getString(6);
                row.form.id = cursor.getString(7);
                // A null payload decodes as an empty string; the decoded fields are added into the
                // new form's f map.
                row.form.f.putAll(Forms.decode(
                        cursor.getString(8) == null ? "" : cursor.getString(8)));
                out.add(row);
            }
        }
        return out;
    }

    public synchronized Row get(long id) {
        // The id goes straight into the SQL text, and LIMIT 1 returns at most one row; the result
        // is null when no row has that id.
        List<Row> rows = query("WHERE _id = " + id, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public synchronized int count() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM forms", null)) {
            // Returns 0 if the cursor has no row.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }
}
