/*
 * Reads and writes the station identity. Callsign, SSID and receive ids live in the "packet"
 * preferences and the DMR ID in "radio". Readers normalise whatever is stored, so callsign() drops
 * any -SSID suffix and ssid() clamps. parseEntry() and parseDmrId() check user input before it is
 * stored, and the receive ids pass through ChannelStore's parse and format in both directions.
 */
package com.zalbemex;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

/** Station identity settings shared across modes */
public final class Station {
    private Station() {}

    private static SharedPreferences pkt(Context ctx) {
        return ctx.getSharedPreferences("packet", Context.MODE_PRIVATE);
    }

    /** callsign without the SSID suffix, trimmed & upper case */
    public static String callsign(Context ctx) {
        // The stored value can still carry a suffix, since setCallsign() keeps it; " n0call-9 "
        // reads as N0CALL. A dash at index 0 is not treated as a separator.
        String s = pkt(ctx).getString("callsign", "").trim().toUpperCase(Locale.US);
        int dash = s.indexOf('-');
        return dash > 0 ? s.substring(0, dash) : s;
    }

    /** SSID clamped to 0–15, default 7 */
    public static int ssid(Context ctx) {
        // A stored 20 reads as 15 and -3 as 0.
        return Math.max(0, Math.min(15, pkt(ctx).getInt("ssid", 7)));
    }

    /** The callsign with "-SSID" appended, or bare when the SSID is 0; empty when no callsign is set */
    public static String withSsid(Context ctx) {
        String call = callsign(ctx);
        int ssid = ssid(ctx);
        if (call.isEmpty()) return "";
        // N0CALL with SSID 7 gives N0CALL-7; with 0, plain N0CALL.
        return ssid == 0 ? call : call + "-" + ssid;
    }

    /** True when a callsign is set */
    public static boolean callsignSet(Context ctx) {
        return !callsign(ctx).isEmpty();
    }

    /** Result of parsing a callsign/SSID entry */
    public static final class CallEntry {
        public static final int OK = 0, BAD_CALL = 1, BAD_SSID = 2;
        public final String call;     // uppercased, stripped of any -ssid it carried
        /**
         * Every error result carries -1, and call keeps the parsed call even then.
         */
        public final int ssid;        // -1 on error
        public final int error;
        CallEntry(String call, int ssid, int error) {
            this.call = call; this.ssid = ssid; this.error = error;
        }
    }

    /** Validates a callsign/SSID pair: an empty SSID means 7, and a -ssid suffix inside the call wins over the separate field */
    public static CallEntry parseEntry(String callField, String ssidField) {
        String call = callField == null ? "" : callField.trim().toUpperCase(Locale.US);
        String ssid = ssidField == null ? "" : ssidField.trim();
        int dash = call.indexOf('-');
        // A suffix replaces the separate field even when empty: "N0CALL-" with field "9" leaves
        // "", which means 7. A leading dash is not split, so "-5" fails the pattern as BAD_CALL.
        if (dash > 0) {
            ssid = call.substring(dash + 1).trim();
            call = call.substring(0, dash).trim();
        }
        // callsign: 1 to 6 letters or digits
        if (!call.isEmpty() && !call.matches("[A-Z0-9]{1,6}"))
            return new CallEntry(call, -1, CallEntry.BAD_CALL);
        int s;
        // An empty SSID means 7; "x" and "16" give BAD_SSID.
        try { s = ssid.isEmpty() ? 7 : Integer.parseInt(ssid); }
        catch (NumberFormatException e) {
            return new CallEntry(call, -1, CallEntry.BAD_SSID);
        }
        if (s < 0 || s > 15) return new CallEntry(call, -1, CallEntry.BAD_SSID);
        return new CallEntry(call, s, CallEntry.OK);
    }

    /** Parses one DMR-ID field: 1..16776415, blank/garbage/out of range = 0 */
    public static int parseDmrId(String text) {
        try {
            // Null becomes "", which fails to parse; values beyond int range also throw, and all
            // of these give 0.
            int id = Integer.parseInt(text == null ? "" : text.trim());
            return id >= 1 && id <= 16776415 ? id : 0;
        } catch (NumberFormatException e) { return 0; }
    }

    /** Stores the callsign (trimmed, upper case) and the clamped SSID */
    public static void setCallsign(Context ctx, String call, int ssid) {
        // Any -SSID in call is stored as given, and callsign() strips it on read; apply() updates
        // the in-memory preferences at once and writes to disk later.
        pkt(ctx).edit()
                .putString("callsign", call == null ? "" : call.trim().toUpperCase(Locale.US))
                .putInt("ssid", Math.max(0, Math.min(15, ssid))).apply();
    }

    /** True if the user hasn't put a real callsign in Settings yet */
    public static boolean callsignMissing(Context ctx) {
        String c = callsign(ctx);
        // The placeholder N0CALL counts as missing.
        return c.isEmpty() || "N0CALL".equals(c);
    }

    /** The operator's DMR ID; 1 when unset or out of range */
    public static int dmrId(Context ctx) {
        int id = ctx.getSharedPreferences("radio", Context.MODE_PRIVATE)
                .getInt("dmrId", 1);
        // Falls back to 1, while parseDmrId() returns 0 for the same bad input.
        return id < 1 || id > 16776415 ? 1 : id;
    }

    // --- the own receive ids
    public static int[] rics(Context ctx) {
        return ChannelStore.parseRics(pkt(ctx).getString("myRics", ""));
    }

    /** The own ids as editable text, canonical */
    public static String ricText(Context ctx) {
        return ChannelStore.ricText(rics(ctx));
    }

    /** Stores the ids in canonical form */
    public static void setRics(Context ctx, String text) {
        // Storing the formatted result of parsing the text makes reads through rics() see the same
        // ids that were given.
        pkt(ctx).edit().putString("myRics", ChannelStore.ricText(ChannelStore.parseRics(text))).apply();
    }

    /** True when the callsign (part before '-') equals the own callsign */
    public static boolean isMine(Context ctx, String call) {
        if (call == null) return false;
        // The same suffix strip as callsign(), so "n0call-9" matches a stored N0CALL.
        String t = call.trim().toUpperCase(Locale.US);
        int dash = t.indexOf('-');
        if (dash > 0) t = t.substring(0, dash);
        return !t.isEmpty() && t.equals(callsign(ctx));      // never matches an empty call
    }

    /** True when the id is one of the own receive ids */
    public static boolean isMyRic(Context ctx, int id) {
        // Rereads the preferences on every call.
        for (int mine : rics(ctx)) if (mine == id) return true;
        return false;
    }
}
