/*
 * Builds and parses the text and frame forms of a range probe: level replies, RNG beacon tags and
 * the DMR-side beacon. Builders wrap sequences into 0..99999, write out-of-span levels as "na" and
 * add a position only when it is valid, so their output always satisfies the matching parser.
 * Parsers accept only the exact grammar and reject replies whose levels or position fall outside
 * the same checks. fromFrame first checks the trailing FCS and the RANGE addressee, then hands the
 * info text after the first ':' to parseReply.
 */
package com.zalbemex.radio.pkt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Range-probe frames: building and recognizing level replies, RNG beacon tags and the
 * DMR-side "!R B" beacon.
 *
 * <p>Everything here is a pure function. The wire grammar:
 * <ul>
 *   <li>addressee: {@code RANGE} (SSID 0)
 *   <li>level reply: {@code !R seq=N rx=<dBm|na> nf=<dBm|na>[ pos=LAT,LON]}
 *   <li>sequence: mod 100000
 *   <li>beacon tag: {@code RNG} plus the wrapped sequence
 *   <li>DMR beacon: {@code !R B seq=N[ pos=LAT,LON]}
 * </ul>
 */
public final class RangeFrame {
    /** Unproto addressee of the range replies. */
    public static final String DEST = "RANGE";
    /** Sequence values are mod this. */
    public static final int SEQ_MOD = 100000;
    /** "Not available" level marker. */
    public static final int NONE = Integer.MIN_VALUE;

    /**
     * Positions need exactly four decimals, matching the %.4f written by pos(), so built replies
     * always round-trip; seq has at most 5 digits, so a parsed seq is never above 99999.
     */
    private static final Pattern REPLY = Pattern.compile(
            "^!R seq=(\\d{1,5}) rx=(-?\\d{1,3}|na) nf=(-?\\d{1,3}|na)"
                    + "(?: pos=(-?\\d{1,2}\\.\\d{4}),(-?\\d{1,3}\\.\\d{4}))?$");
    // (?:^|[^A-Za-z0-9]) lets the tag follow any non-alphanumeric character or the start;
    // (?![0-9]) refuses to read a prefix out of a longer digit run ("RNG998776").
    private static final Pattern TAG = Pattern.compile("(?:^|[^A-Za-z0-9])RNG(\\d{1,5})(?![0-9])");
    // The "!R B seq=X" beacon carried over DMR, with an optional position.
    private static final Pattern DMR_BEACON = Pattern.compile(
            "^!R B seq=(\\d{1,5})(?: pos=(-?\\d{1,2}\\.\\d{4}),(-?\\d{1,3}\\.\\d{4}))?$");

    private RangeFrame() {}

    // Info field of a level reply for `seq`; out-of-range levels are written as "na" and the
    // position is appended only when valid.
    public static String replyInfo(int seq, int rxDbm, int nfDbm, Double lat, Double lon) {
        // Example: replyInfo(100042, -95, 200, null, null) wraps seq to 42 and writes 200 as "na",
        // giving "!R seq=42 rx=-95 nf=na".
        StringBuilder sb = new StringBuilder("!R seq=").append(wrap(seq))
                .append(" rx=").append(level(rxDbm))
                .append(" nf=").append(level(nfDbm));
        if (lat != null && lon != null && validPos(lat, lon))
            sb.append(" pos=").append(pos(lat, lon));
        return sb.toString();
    }

    public static final class Reply {
        public int seq;
        public int rxDbm = NONE;
        public int nfDbm = NONE;
        public boolean hasPos;
        public double lat;
        public double lon;
        public boolean hasRx() { return rxDbm != NONE; }
        public boolean hasNf() { return nfDbm != NONE; }
    }

    // Exact grammar, or null. A reply whose levels or position are out of range is not a reply.
    public static Reply parseReply(String info) {
        if (info == null) return null;
        Matcher m = REPLY.matcher(info.trim());
        if (!m.matches()) return null;
        Reply r = new Reply();
        r.seq = Integer.parseInt(m.group(1));
        r.rxDbm = parseLevel(m.group(2));
        r.nfDbm = parseLevel(m.group(3));
        // The grammar admits values like 999; a level outside the plausible span rejects the reply.
        if ((r.rxDbm != NONE && !validLevel(r.rxDbm)) || (r.nfDbm != NONE && !validLevel(r.nfDbm)))
            return null;
        if (m.group(4) != null) {
            r.lat = Double.parseDouble(m.group(4));
            r.lon = Double.parseDouble(m.group(5));
            if (!validPos(r.lat, r.lon)) return null;
            r.hasPos = true;
        }
        return r;
    }

    // The reply as a UI frame to RANGE (SSID 0) from the local call, through no digipeaters.
    public static byte[] replyFrame(String localCall, int localSsid, String infoText) {
        return Ax25.buildUiFrame(DEST, 0, localCall, localSsid, null,
                infoText.getBytes(StandardCharsets.US_ASCII));
    }

    // The level reply recognized inside a received frame with FCS, or null. The FCS must match
    // and the frame must be addressed to RANGE.
    public static Reply fromFrame(byte[] frameWithFcs) {
        // Needs at least two 7-byte address fields, two further bytes and the 2-byte FCS, so
        // anything under 18 bytes is rejected.
        if (frameWithFcs == null || frameWithFcs.length < 7 + 7 + 2 + 2) return null;
        int len = frameWithFcs.length;
        // The FCS is read low byte first from the last two bytes and compared against the checksum
        // of everything before them.
        int seen = (frameWithFcs[len - 2] & 0xFF) | ((frameWithFcs[len - 1] & 0xFF) << 8);
        if (Ax25.fcs(frameWithFcs, len - 2) != seen) return null;
        // The FCS is stripped before the plausibility, address and text checks, so those see only
        // the frame body.
        byte[] f = Arrays.copyOf(frameWithFcs, len - 2);
        if (!Ax25.plausible(f) || !DEST.equals(Ax25.addr(f, 0))) return null;
        String t = Ax25.tnc2(f);
        int c = t.indexOf(':');
        return c < 0 ? null : parseReply(t.substring(c + 1));
    }

    // Source address of the frame, or null.
    public static String source(byte[] frameWithFcs) {
        // Reads the second address field at offset 7 with no FCS or plausibility check.
        return frameWithFcs != null && frameWithFcs.length >= 7 + 7 ? Ax25.addr(frameWithFcs, 7)
                : null;
    }

    // The beacon comment, e.g. {@code RNG42 text}: the RNG tag, followed by the trimmed
    // comment when one is given.
    public static String beaconComment(int tagSeq, String serial) {
        // Example: beaconComment(100042, "  abc ") gives "RNG42 abc"; a null or blank comment
        // gives just "RNG42".
        String tag = "RNG" + wrap(tagSeq);
        return serial == null || serial.trim().isEmpty() ? tag : tag + " " + serial.trim();
    }

    // Sequence from a comment's RNG tag, or -1 when no tag is present.
    public static int beaconSeq(String comment) {
        if (comment == null) return -1;
        // find() returns the first acceptable tag: "/RNG5" and a leading "RNG5" match, "xRNG5" and
        // "RNG123456" do not.
        Matcher m = TAG.matcher(comment);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    // The DMR-side "!R B seq=X" beacon, with position appended when a valid one is supplied.
    public static String dmrBeacon(int seq, Double lat, Double lon) {
        StringBuilder sb = new StringBuilder("!R B seq=").append(wrap(seq));
        if (lat != null && lon != null && validPos(lat, lon))
            sb.append(" pos=").append(pos(lat, lon));
        return sb.toString();
    }

    // Sequence out of a DMR-side "!R B seq=X" beacon body, or -1.
    public static int dmrBeaconSeq(String text) {
        if (text == null) return -1;
        Matcher m = DMR_BEACON.matcher(text.trim());
        return m.matches() ? Integer.parseInt(m.group(1)) : -1;
    }

    // Whether a message body starts with the range-probe prefix "!R "; only the grammar-exact
    // parses (parseReply / dmrBeaconSeq) accept it as a probe.
    public static boolean isRangeText(String text) { return text != null && text.startsWith("!R "); }

    /**
     * Adding SEQ_MOD before the second modulo keeps negatives in range: wrap(-1) = 99999,
     * wrap(100000) = 0.
     */
    public static int wrap(int seq) { return ((seq % SEQ_MOD) + SEQ_MOD) % SEQ_MOD; }

    private static String level(int dbm) {
        // NONE and any value outside -160..20 dBm both become "na", so parseReply never rejects a
        // built reply for its levels.
        return dbm == NONE || !validLevel(dbm) ? "na" : String.valueOf(dbm);
    }
    private static int parseLevel(String v) {
        return "na".equals(v) ? NONE : Integer.parseInt(v);
    }
    private static String pos(double lat, double lon) {
        return String.format(Locale.US, "%.4f,%.4f", lat, lon);
    }

    // Plausible received-power span in dBm.
    private static boolean validLevel(int dbm) { return dbm >= -160 && dbm <= 20; }
    private static boolean validPos(double lat, double lon) {
        // Exactly 0,0 is treated as no position; any other in-range pair is accepted.
        return lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180 && (lat != 0 || lon != 0);
    }
}
