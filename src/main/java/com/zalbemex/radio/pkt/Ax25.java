/*
 * Builds, checks and renders AX.25 UI frames for APRS. buildUiFrame writes the addresses through
 * writeAddr, then control, PID and info, and appendFcs adds the CRC from fcs; kissEncode can then
 * wrap the result for a KISS TNC. For captured bytes, plausibleAddresses, plausible and
 * plausibleWithInfo are checks of increasing strictness, shape reports all three at once, and tnc2
 * and addr render the addresses as text. messageInfo and positionInfo build the APRS info strings
 * that callers pass to buildUiFrame as bytes.
 */
package com.zalbemex.radio.pkt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * AX.25 unnumbered-information (UI) frame builder + CRC-16 (X.25 FCS). APRS uses
 * UI frames with PID 0xF0 and the APRS Data-Type-Identifier payload.
 *
 * Frame layout: dest(7) src(7) [digis(7 each)] control(0x03) pid(0xF0) info FCS(lo,hi).
 * The last address in the list has its extension bit set.
 */
public final class Ax25 {

    private Ax25() {
    }

    /** CRC-16/X.25 (FCS). Reflected algorithm, poly 0x8408, init 0xFFFF, final XOR 0xFFFF. */
    public static int fcs(final byte[] data, final int len) {
        // Each byte is XORed into the low bits and then shifted out LSB first, applying 0x8408
        // whenever a 1 falls out. Only the first len bytes are covered, and the result stays
        // within 16 bits.
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= data[i] & 0xFF;
            for (int b = 0; b < 8; b++) {
                boolean lsb = (crc & 1) != 0;
                crc >>>= 1;
                if (lsb) {
                    crc ^= 0x8408;
                }
            }
        }
        return crc ^ 0xFFFF;
    }

    /** Appends the AX.25 FCS (low byte first) to a frame block. */
    public static byte[] appendFcs(final byte[] frameNoFcs) {
        // Low byte first: a CRC of 0x1234 appends 0x34 and then 0x12.
        int c = fcs(frameNoFcs, frameNoFcs.length);
        byte[] out = new byte[frameNoFcs.length + 2];
        System.arraycopy(frameNoFcs, 0, out, 0, frameNoFcs.length);
        out[frameNoFcs.length] = (byte) (c & 0xFF);
        out[frameNoFcs.length + 1] = (byte) ((c >> 8) & 0xFF);
        return out;
    }

    /** Encodes one 7-byte AX.25 address (6 callsign chars, pad/shift, SSID, ext bit). */
    private static void writeAddr(final ByteArrayOutputStream out, final String call, final int ssid,
            final boolean last) {
        // Callsigns are trimmed, upper-cased, and cut or padded to exactly six characters:
        // "ab1cdefg" becomes "AB1CDE", and a null call becomes six spaces.
        String c = call == null ? "" : call.trim().toUpperCase(Locale.US);
        if (c.length() > 6) {
            c = c.substring(0, 6);
        }
        c = (c + "      ").substring(0, 6); // 6 chars, right-padded with spaces
        for (int i = 0; i < 6; i++) {
            // Shifting left one bit leaves bit 0 clear in every callsign byte, which is the bit
            // the plausibility checks reject when set.
            out.write((c.charAt(i) << 1) & 0xFF);
        }
        // Only the low four SSID bits are kept, shifted into bits 1-4, so 17 encodes as 1. Bit 0
        // is the extension bit marking the last address.
        int ssidByte = 0x60 | ((ssid & 0x0F) << 1) | (last ? 1 : 0);
        out.write(ssidByte);
    }

    /**
     * Builds a complete UI frame with FCS. Digipeater entries may carry an
     * SSID as "CALL-N"; an unparsable SSID counts as 0.
     */
    public static byte[] buildUiFrame(final String dest, final int destSsid, final String src, final int srcSsid,
            final String[] digis, final byte[] info) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean noDigis = digis == null || digis.length == 0;
        writeAddr(out, dest, destSsid, false);
        // The source is the last address only when there are no digipeaters; otherwise the last
        // digipeater carries the extension bit.
        writeAddr(out, src, srcSsid, noDigis);
        if (digis != null) {
            for (int i = 0; i < digis.length; i++) {
                // "WIDE2-2" splits into WIDE2 with SSID 2, and "WIDE2-x" into WIDE2 with SSID 0. A
                // leading dash (index 0) leaves the string whole, to be cut to six characters. A
                // null element throws.
                String call = digis[i].trim();
                int dash = call.indexOf('-');
                int ssid = 0;
                if (dash > 0) {
                    String base = call.substring(0, dash);
                    try {
                        ssid = Integer.parseInt(call.substring(dash + 1).trim());
                    } catch (NumberFormatException e) {
                        ssid = 0;
                    }
                    call = base;
                }
                writeAddr(out, call, ssid, i == digis.length - 1);
            }
        }
        out.write(0x03); // control: UI
        out.write(0xF0); // PID: no layer 3
        // The info bytes follow the PID unchanged; a null info throws.
        out.write(info, 0, info.length);
        return appendFcs(out.toByteArray());
    }

    /** Decodes one 7-byte AX.25 address field (inverse of writeAddr). */
    public static String addr(final byte[] f, final int o) {
        // The extension and repeated bits are ignored, and a zero SSID is omitted, so CALL with
        // SSID 0 renders as "CALL".
        StringBuilder a = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            char c = (char) ((f[o + i] & 0xFF) >> 1);
            if (c != ' ') {
                a.append(c);
            }
        }
        int ssid = (f[o + 6] >> 1) & 0x0F;
        if (ssid != 0) {
            a.append('-').append(ssid);
        }
        return a.toString();
    }

    /**
     * Loose sanity check that {@code f} parses as plausible AX.25 callsign
     * addresses: at least destination + source, at most 10 addresses,
     * callsigns are [A-Z0-9] chars left-justified and space-padded, no
     * callsign is blank, the address block ends with the extension bit set on
     * the last address, and at least one byte follows the address block.
     */
    public static boolean plausibleAddresses(final byte[] f) {
        // 15 bytes is two addresses plus one more byte. The method walks 7-byte addresses until an
        // SSID byte has bit 0 set. Each callsign byte must have bit 0 clear and decode to A-Z or
        // 0-9, with spaces only at the end. It succeeds at the last address if there were at least
        // two and bytes remain. A tenth address without the extension bit fails.
        if (f == null || f.length < 15) {
            return false;
        }
        int p = 0;
        int addrs = 0;
        for (;;) {
            if (p + 7 > f.length) {
                return false;
            }
            int validChars = 0;
            boolean padding = false;
            for (int i = 0; i < 6; i++) {
                int b = f[p + i] & 0xFF;
                if ((b & 1) != 0) {
                    return false;
                }
                char c = (char) (b >> 1);
                if (c == ' ') {
                    padding = true;
                    continue;
                }
                if (padding) {
                    return false;
                }
                if ((c < 'A' || c > 'Z') && (c < '0' || c > '9')) {
                    return false;
                }
                validChars++;
            }
            if (validChars == 0) {
                return false;
            }
            addrs++;
            int ssidByte = f[p + 6] & 0xFF;
            p += 7;
            boolean last = (ssidByte & 1) != 0;
            if (last) {
                return addrs >= 2 && p < f.length;
            }
            if (addrs >= 10) {
                return false;
            }
        }
    }

    /**
     * Loose structural plausibility check that {@code f} parses as a PLAIN AX.25
     * UI frame: the address checks of {@link #plausibleAddresses}, followed by
     * the 2-byte UI header (control 0x03, PID 0xF0) right after the address
     * block.
     */
    public static boolean plausible(final byte[] f) {
        // Same walk as plausibleAddresses, but it then requires 0x03 and 0xF0 right after the last
        // address, hence the 16-byte minimum. An empty info field still passes.
        if (f == null || f.length < 16) {
            return false;
        }
        int p = 0;
        int addrs = 0;
        for (;;) {
            if (p + 7 > f.length) {
                return false;
            }
            int validChars = 0;
            boolean padding = false;
            for (int i = 0; i < 6; i++) {
                int b = f[p + i] & 0xFF;
                if ((b & 1) != 0) {
                    return false; // shifted callsign char always has bit0 == 0
                }
                char c = (char) (b >> 1);
                if (c == ' ') {
                    padding = true;
                    continue;
                }
                if (padding) {
                    return false; // padding must only trail the callsign
                }
                if ((c < 'A' || c > 'Z') && (c < '0' || c > '9')) {
                    return false; // callsign chars are A-Z 0-9; the SSID lives in byte 6
                }
                validChars++;
            }
            if (validChars == 0) {
                return false;
            }
            addrs++;
            int ssidByte = f[p + 6] & 0xFF;
            p += 7;
            boolean last = (ssidByte & 1) != 0;
            if (last) {
                break;
            }
            if (addrs >= 10) {
                return false; // at most 10 addresses
            }
        }
        if (addrs < 2 || p + 2 > f.length) {
            return false;
        }
        return (f[p] & 0xFF) == 0x03 && (f[p + 1] & 0xFF) == 0xF0; // 0x03 UI, 0xF0 no L3 (APRS)
    }

    /** {@link #plausible} plus at least one information byte after the 2-byte header. */
    public static boolean plausibleWithInfo(final byte[] f) {
        if (!plausible(f)) {
            return false;
        }
        // This second walk needs no bounds checks because plausible already found an extension bit
        // inside the array. p ends on the control byte, so p + 2 < length means at least one info
        // byte.
        int p = 0;
        while ((f[p + 6] & 1) == 0) {
            p += 7;
        }
        p += 7;
        return p + 2 < f.length;
    }

    /**
     * One-line field dump for telemetry: total length plus which plausibility
     * check passed, so a capture log shows exactly HOW a frame was invalid.
     */
    public static String shape(final byte[] f) {
        // Each check runs independently on the same bytes, so an address block followed by a wrong
        // PID reads "addresses ok, UI no, info no".
        int len = f == null ? 0 : f.length;
        return len + " bytes, addresses " + (plausibleAddresses(f) ? "ok" : "no")
                + ", UI " + (plausible(f) ? "ok" : "no")
                + ", info " + (plausibleWithInfo(f) ? "ok" : "no");
    }

    /**
     * Renders a captured frame as a TNC2 monitor line (SRC>DST,DIGI*:info) by
     * parsing just its addresses. Returns "" when the bytes are too short or
     * cannot be parsed.
     */
    public static String tnc2(final byte[] f) {
        // Unlike plausible, the two bytes after the addresses are skipped whatever their values,
        // and everything after them up to the array end is shown as info. The info part is
        // appended only when those two bytes exist.
        try {
            if (f == null || f.length < 16) {
                return "";
            }
            StringBuilder a = new StringBuilder(addr(f, 7)).append('>').append(addr(f, 0));
            int p = 14;
            boolean last = (f[13] & 1) != 0;
            while (!last && p + 7 <= f.length) {
                a.append(',').append(addr(f, p));
                p += 6;
                if ((f[p] & 0x80) != 0) {
                    a.append('*');
                }
                last = (f[p] & 1) != 0;
                p++;
            }
            if (p + 2 <= f.length) {
                a.append(':').append(new String(f, p + 2, f.length - p - 2, StandardCharsets.ISO_8859_1));
            }
            return a.toString();
        } catch (Throwable bad) {
            return "";
        }
    }

    /**
     * Message info field: :ADDRESSEE: (9 chars, space-padded) + text + optional
     * {id suffix.
     */
    public static String messageInfo(final String addressee, final String text, final int msgId) {
        // With addressee "ab1c", text "hi" and id 7 the result is ":AB1C     :hi{7": four
        // characters plus five pad spaces. An id of 0 or less omits the suffix.
        String to = addressee == null ? "" : addressee.trim().toUpperCase(Locale.US);
        if (to.length() > 9) {
            to = to.substring(0, 9);
        }
        StringBuilder m = new StringBuilder(":").append(to);
        for (int i = to.length(); i < 9; i++) {
            m.append(' ');
        }
        m.append(':').append(text == null ? "" : text);
        if (msgId > 0) {
            m.append('{').append(msgId);
        }
        return m.toString();
    }

    /**
     * APRS uncompressed position info field without timestamp (DTI '='):
     * latitude, symbol table, longitude, symbol code, comment.
     *
     * @param symbolTable '/' primary table or '\\' alternate
     * @param symbolCode  e.g. 'k' mobile, '-' house/station
     */
    public static String positionInfo(final double lat, final double lon, final char symbolTable,
            final char symbolCode, final String comment) {
        final char lonHem;
        final char latHem = lat >= 0 ? 'N' : 'S';
        lonHem = lon >= 0 ? 'E' : 'W';
        // Each absolute coordinate is split into whole degrees and decimal minutes, and the sign
        // only picks the hemisphere letter, with 0 counting as N or E.
        double al = Math.abs(lat);
        int ld = (int) al;
        double lm = (al - ld) * 60.0;
        double ao = Math.abs(lon);
        int od = (int) ao;
        double om = (ao - od) * 60.0;
        // Minutes of 59.995 or more would print as 60.00 at two decimals, so they roll over into
        // the next degree.
        if (lm >= 59.995) {
            ld++;
            lm = 0.0;
        }
        if (om >= 59.995) {
            od++;
            om = 0.0;
        }
        // For example lat 12.5, lon -45.25, table '/', code '-' and a null comment give
        // "=1230.00N/04515.00W-".
        return String.format(Locale.US, "=%02d%05.2f%c%c%03d%05.2f%c%c%s", ld, lm, latHem, symbolTable,
                od, om, lonHem, symbolCode, comment == null ? "" : comment);
    }

    /**
     * KISS-encodes a Data frame for a serial/TCP KISS TNC: 0xC0 FEND port0cmd0,
     * with FEND/FESC byte-stuffed, then a closing FEND.
     */
    public static byte[] kissEncode(final byte[] ax25) {
        // The length + 4 capacity is only an initial size; the stream grows when escapes add
        // bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(ax25.length + 4);
        out.write(0xC0); // FEND
        out.write(0x00); // cmd 0 = data, port 0
        for (byte b : ax25) {
            int v = b & 0xFF;
            // Each 0xC0 becomes 0xDB 0xDC and each 0xDB becomes 0xDB 0xDD, so the only raw 0xC0
            // bytes are the delimiters. The input {0x01, 0xC0} encodes as C0 00 01 DB DC C0.
            if (v == 0xC0) {
                out.write(0xDB);
                out.write(0xDC);
            } else if (v == 0xDB) {
                out.write(0xDB);
                out.write(0xDD);
            } else {
                out.write(v);
            }
        }
        out.write(0xC0);
        return out.toByteArray();
    }
}
