/*
 * Turns a HearHam JSON array, taken as a body from the caller, into repeater rows for FM and DMR
 * machines. The mode text decides the row type, and the encode field is read as a colour code for
 * DMR rows or as the up tone for FM rows, with decode as the down tone. Frequencies are used as
 * hertz without conversion, and the offset is added to give the transmit frequency. As with the
 * BrandMeister parser, a null or malformed body gives an empty list and a failing entry is dropped
 * alone.
 */
package com.zalbemex.radio.repeaters;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses HearHam FM/DMR repeater data.
 *
 * <p>HearHam rows carry the FM tones in their {@code encode}/{@code decode}
 * fields, or a colour code in {@code encode} for DMR rows.
 */
public final class HearhamSource {

    /** HearHam repeater database. */
    public static final String URL = "https://hearham.com/api/repeaters/v1";

    private HearhamSource() {}

    // ---------------------------------------------------------------- parse

    /** Parses the HearHam body with the current wall-clock as the fetch time. */
    public static java.util.List<RepeaterModels.Repeater> parse(String body) {
        return parse(body, System.currentTimeMillis());
    }

    /**
     * Parses the HearHam JSON body into {@link RepeaterModels.Repeater} rows.
     * FM rows carry the {@code encode}/{@code decode} tones.
     */
    public static java.util.List<RepeaterModels.Repeater> parse(String body, long fetchedAt) {
        java.util.List<RepeaterModels.Repeater> out = new java.util.ArrayList<>();
        // Null or malformed JSON returns an empty list.
        if (body == null) return out;
        JSONArray arr;
        try {
            arr = new JSONArray(body);
        } catch (Exception e) {
            return out;
        }
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            try {
                String callsign = optString(o, "callsign");
                if (callsign == null) continue;
                long frequency = o.optLong("frequency", 0);
                if (frequency <= 0) {
                    // Fallback when the value is not readable as a long, such as "146940000.0",
                    // which rounds to 146_940_000; failure leaves 0 and the row is skipped.
                    try { frequency = Math.round(Double.parseDouble(o.optString("frequency", "0"))); } catch (Exception ignore) { frequency = 0; }
                }
                if (frequency <= 0) continue;
                // Signed offset in hertz: 146_940_000 with -600_000 gives txHz 146_340_000. A
                // missing offset makes a simplex row, which is kept here.
                long offset = o.optLong("offset", 0);
                long txHz = frequency + offset;
                String mode = optString(o, "mode");
                String m = mode == null ? "" : mode.toLowerCase(java.util.Locale.US);
                boolean isDmr = m.contains("dmr");
                // An empty mode counts as FM; "DMR/FM" becomes DMR only because fm is cleared
                // below; "D-STAR" is neither, yet network still becomes "FM".
                boolean isFm  = m.contains("fm") || m.contains("analog") || m.isEmpty();
                RepeaterModels.Repeater r = new RepeaterModels.Repeater();
                r.callsign = callsign.trim();
                r.rxHz = frequency; r.txHz = txHz;
                r.dmr = isDmr; r.fm = isFm && !isDmr;
                r.network = isDmr ? "DMR" : "FM";
                r.city = optString(o, "city");
                r.sources = RepeaterModels.SRC_HEARHAM;
                r.fetchedAt = fetchedAt;
                double lat = o.optDouble("latitude", 0.0);
                double lon = o.optDouble("longitude", 0.0);
                // Exactly 0,0 is treated as "no coordinates".
                if (lat != 0 || lon != 0) { r.lat = lat; r.lon = lon; r.hasCoords = true; }
                String encode = optString(o, "encode");
                String decode = optString(o, "decode");
                if (isDmr) {
                    r.cc = parseCc(encode);
                } else {
                    r.toneUp = encode;
                    r.toneDown = decode;
                }
                // A missing field counts as operational; only an exact 0 adds the status text.
                int operational = o.optInt("operational", 1);
                if (operational == 0) {
                    // Mark non-operational rows with a status text.
                    r.status = Txt.s(R.string.channels_rep_not_operational);
                }
                r.key = RepeaterModels.makeKey(r.callsign, r.rxHz);
                out.add(r);
            } catch (Exception ignore) {
            }
        }
        return out;
    }

    /**
     * Parses the {@code encode} field of a DMR HearHam row into a colour code
     * (e.g. {@code "CC1"} → 1). Any {@code cc} text is stripped and the rest
     * parsed as an integer; returns {@code -1} when the field is missing or not
     * a whole number.
     */
    static int parseCc(String encode) {
        if (encode == null) return -1;
        // Every "cc" is removed before parsing: "CC1" gives 1, "cc 7" gives 7, and "CC" alone
        // leaves an empty string that fails and gives -1.
        String s = encode.trim().toLowerCase(java.util.Locale.US).replace("cc", "").trim();
        try { return Integer.parseInt(s); } catch (Exception e) { return -1; }
    }

    // ----------------------------------------------------------- json helpers

    private static String optString(JSONObject o, String key) {
        if (o.isNull(key)) return null;
        String v = o.optString(key, null);
        return (v != null && !v.isEmpty()) ? v : null;
    }
}
