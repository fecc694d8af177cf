/*
 * Stores public keys imported for other callsigns as one text entry, "known", in the "m17sig"
 * preferences file. Every read parses that text again with M17Sig.parseMany. Every change reads
 * all the keys, edits the map and writes all of them back. The methods are synchronized on the
 * class, so these read, change and write steps do not overlap within the process.
 */
package com.zalbemex;

import android.content.Context;

import com.solravio.M17Sig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The M17 public keys this device has imported for other stations' callsigns, kept in preferences.
 */
public final class M17KnownKeys {

    static final String PREFS = "m17sig";
    static final String LIST = "known";

    private M17KnownKeys() { }

    /** Every imported key, callsign to xy, insertion ordered so the list stays put. */
    @SuppressWarnings("unchecked")
    public static synchronized Map<String, byte[]> all(Context c) {
        // If a callsign comes up twice, the later key wins, but the callsign stays where it first
        // appeared.
        Map<String, byte[]> keys = new LinkedHashMap<>();
        List<M17Sig.Key> parsed = (List<M17Sig.Key>)
                M17Sig.parseMany(c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(LIST, ""))[0];
        for (M17Sig.Key k : parsed) {
            keys.put(k.callsign, k.xy);
        }
        return keys;
    }

    /** A callsign's key, null when none was imported. */
    public static byte[] forCallsign(Context c, String callsign) {
        if (callsign == null || callsign.trim().isEmpty()) {
            return null;
        }
        // The lookup is trimmed and uppercased, so it finds entries stored under the uppercase
        // callsign.
        return all(c).get(callsign.trim().toUpperCase(Locale.US));
    }

    private static void save(Context c, Map<String, byte[]> keys) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(LIST, M17Sig.format(keys)).apply();
    }

    /**
     * Import keys from text: adds the parsed keys onto what is imported, and saves. Returns the number
     * of keys read, then the count parseMany reports beside them.
     */
    public static synchronized int[] importText(Context c, String s) {
        Object[] parsed = M17Sig.parseMany(s);
        @SuppressWarnings("unchecked")
        List<M17Sig.Key> keys = (List<M17Sig.Key>) parsed[0];
        Map<String, byte[]> all = all(c);
        for (M17Sig.Key k : keys) {
            // A key imported for a callsign that is already known replaces the old one.
            all.put(k.callsign, k.xy);
        }
        save(c, all);
        // The second count comes from parseMany's second slot, cast to int.
        return new int[] { keys.size(), (int) parsed[1] };
    }

    /** Remove one. */
    public static synchronized void remove(Context c, String callsign) {
        Map<String, byte[]> all = all(c);
        // The callsign must match the stored key exactly; unlike forCallsign, this does not trim
        // it or make it upper case.
        all.remove(callsign);
        save(c, all);
    }

}
