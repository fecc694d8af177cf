/*
 * Parses AX.25 UI frames (without FCS) into APRS fields. decode() reads the address block, then
 * parseInfo() looks at the data type identifier: positions with or without timestamp (plain,
 * compressed or Mic-E), objects and items, messages with acks, rejects and bulletins, status,
 * telemetry, positionless weather and third-party packets, which are parsed again from their inner
 * TNC2 text. A frame that is not an AX.25 UI frame gives null; an info field of any other type
 * still gives a packet with its raw info, marked not valid.
 */
package com.zalbemex.radio.pkt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class APRSPacketDecoder {

    private APRSPacketDecoder() {
    }

    /**
     * One decoded packet. Positions are 0,0 when the packet has none, speed and course -1 when
     * unknown. For an object or item the source is the object's name and objectFrom its sender.
     */
    public static final class APRSPacket {
        public String sourceCallsign = "", destination = "";
        public int sourceSSID;
        /** Digipeaters as TNC2 shows them, "*" after each one that has repeated. */
        public String[] path = {};
        public char dataType;
        public double latitude, longitude;
        public int altitude;
        public char symbolTable = '/', symbolCode = '>';
        public String comment = "";
        public double speedKmh = -1;
        public int courseDeg = -1;
        public String thirdPartyVia, objectFrom;
        public boolean objectAlive = true;
        /** Message fields; a bulletin has an addressee starting with BLN. */
        public String addressee, message, messageId;
        public boolean ack, rej;
        public String status, telemetry, weather;
        public String rawInfo;
        public boolean isValid;

        public boolean hasPosition() {
            // An exact 0,0 report is treated the same as having no position.
            return latitude != 0 || longitude != 0;
        }
    }

    private static final Pattern COURSE_SPEED = Pattern.compile("^(\\d{3})/(\\d{3})");
    private static final Pattern ALT = Pattern.compile("/A=(-?\\d{5,6})");

    /** Decodes an AX.25 UI frame without FCS; null when the bytes are not one. */
    public static APRSPacket decode(byte[] f) {
        if (!Ax25.plausible(f)) return null;
        APRSPacket p = new APRSPacket();
        p.destination = Ax25.addr(f, 0);
        p.sourceCallsign = Ax25.addr(f, 7).replaceAll("-\\d+$", "");
        // Byte 13 ends the source address: bits 1 to 4 hold the SSID and bit 0 says whether it is
        // the last address. For example, 0x6B shifted right once is 0x35, and masking with 0x0F
        // gives SSID 5. The suffix is stripped from the call on the line above because the SSID
        // comes from here.
        p.sourceSSID = (f[13] >> 1) & 0x0F;
        List<String> path = new ArrayList<>();
        int o = 14;
        // Each digipeater address takes 7 bytes and is read until one has bit 0 set in its last
        // byte; bit 0x80 of that byte marks a hop that has repeated. Afterwards o points just past
        // the last address.
        for (boolean last = (f[13] & 1) != 0; !last; o += 7) {
            path.add(Ax25.addr(f, o) + ((f[o + 6] & 0x80) != 0 ? "*" : ""));
            last = (f[o + 6] & 1) != 0;
        }
        p.path = path.toArray(new String[0]);
        // The info field starts two bytes past the addresses, after the control and PID bytes.
        // ISO-8859-1 maps each byte to one char, so string indexes match byte offsets.
        parseInfo(p, new String(f, o + 2, f.length - o - 2, StandardCharsets.ISO_8859_1));
        return p;
    }

    private static void parseInfo(APRSPacket p, String s) {
        p.rawInfo = s;
        if (s.isEmpty()) return;
        p.dataType = s.charAt(0);
        try {
            switch (p.dataType) {
                case '!':
                case '=':
                    p.isValid = position(p, s, 1);
                    break;
                case '/':
                case '@':
                    // These two types carry a 7-character timestamp after the type character, so
                    // the position starts at index 8.
                    p.isValid = position(p, s, 8);
                    break;
                case ';':
                    // Layout: index 1 to 9 is the padded name, 10 is the '*' or '_' live flag, 11
                    // to 17 is the timestamp, and the position starts at 18.
                    if (s.length() < 18) return;
                    object(p, s.substring(1, 10).trim(), s.charAt(10) == '*');
                    p.isValid = position(p, s, 18);
                    break;
                case ')': {
                    // An item name is 3 to 9 characters, so the search for its '!' (alive) or '_'
                    // (killed) terminator starts at index 4 and stops at 10. With no terminator
                    // the packet stays invalid.
                    int end = 4;
                    while (end < s.length() && end <= 10 && s.charAt(end) != '!' && s.charAt(end) != '_') end++;
                    if (end >= s.length() || end > 10) return;
                    object(p, s.substring(1, end), s.charAt(end) == '!');
                    p.isValid = position(p, s, end + 1);
                    break;
                }
                case '`':
                case '\'':
                    p.isValid = micE(p, s);
                    break;
                case ':':
                    p.isValid = message(p, s);
                    break;
                case '>':
                    p.status = s.substring(1);
                    p.isValid = true;
                    break;
                case 'T':
                    p.telemetry = s;
                    p.isValid = s.startsWith("T#");
                    break;
                case '_':
                    p.weather = s.length() > 9 ? s.substring(9) : "";
                    p.isValid = true;
                    break;
                case '}':
                    // isValid is set only by the recursive parseInfo on the inner text; a
                    // malformed header leaves it false.
                    thirdParty(p, s.substring(1));
                    break;
                default:
            }
        } catch (RuntimeException bad) {
            // Any index or number-format failure in a parser lands here. Fields already filled
            // before the failure are kept.
            p.isValid = false;
        }
    }

    private static void object(APRSPacket p, String name, boolean alive) {
        // The sender's call must be built before sourceCallsign is overwritten with the object's
        // name.
        p.objectFrom = p.sourceCallsign + (p.sourceSSID != 0 ? "-" + p.sourceSSID : "");
        p.sourceCallsign = name;
        p.sourceSSID = 0;
        p.objectAlive = alive;
    }

    /** Reads a plain or compressed position at {@code at}, then the comment and its extensions. */
    private static boolean position(APRSPacket p, String s, int at) {
        // 13 characters is the compressed length. The plain form is checked for 19 below: 8
        // latitude characters, the table, 9 longitude characters and the symbol.
        if (s.length() < at + 13) return false;
        char c0 = s.charAt(at);
        String rest;
        if (Character.isDigit(c0) || c0 == ' ') {
            if (s.length() < at + 19) return false;
            // For example, "4903.50N" gives 49 + 3.50/60 = 49.058333.
            p.latitude = degrees(s.substring(at, at + 7), 2) * (s.charAt(at + 7) == 'S' ? -1 : 1);
            p.symbolTable = s.charAt(at + 8);
            p.longitude = degrees(s.substring(at + 9, at + 17), 3) * (s.charAt(at + 17) == 'W' ? -1 : 1);
            p.symbolCode = s.charAt(at + 18);
            rest = s.substring(at + 19);
            Matcher m = COURSE_SPEED.matcher(rest);
            // "088/036" gives course 88 and speed 36 × 1.852 = 66.672 km/h; the 7 characters are
            // then removed from the comment. With the weather symbol '_' this field is left in the
            // text.
            if (m.find() && p.symbolCode != '_') {
                p.courseDeg = Integer.parseInt(m.group(1)) % 360;
                p.speedKmh = Integer.parseInt(m.group(2)) * 1.852;
                rest = rest.substring(7);
            }
        } else {
            p.symbolTable = c0;
            // Four base-91 digits, most significant first; a value of 0 gives latitude 90 and
            // longitude -180.
            p.latitude = 90 - base91(s, at + 1, 4) / 380926.0;
            p.longitude = -180 + base91(s, at + 5, 4) / 190463.0;
            p.symbolCode = s.charAt(at + 9);
            char c = s.charAt(at + 10), sp = s.charAt(at + 11), t = s.charAt(at + 12);
            // When bits 3 and 4 of the type byte are 10, the two bytes hold altitude as 1.002 to
            // the power of the combined value, converted to metres by 0.3048. Otherwise they hold
            // course in 4° steps and speed as 1.08^s − 1 knots. A space means neither is present.
            if (c != ' ' && ((t - 33) & 0x18) == 0x10) {
                p.altitude = (int) Math.round(Math.pow(1.002, (c - 33) * 91 + sp - 33) * 0.3048);
            } else if (c >= '!' && c <= 'z') {
                p.courseDeg = (c - 33) * 4 % 360;
                p.speedKmh = (Math.pow(1.08, sp - 33) - 1) * 1.852;
            }
            rest = s.substring(at + 13);
        }
        Matcher a = ALT.matcher(rest);
        if (a.find()) {
            // "/A=001234" becomes round(1234 × 0.3048) = 376 m. The tag is then cut out of the
            // comment.
            p.altitude = (int) Math.round(Integer.parseInt(a.group(1)) * 0.3048);
            rest = rest.substring(0, a.start()) + rest.substring(a.end());
        }
        // For the weather symbol, the untrimmed remainder is kept as weather data.
        if (p.symbolCode == '_') p.weather = rest;
        p.comment = rest.trim();
        return true;
    }

    /** "DDMM.mm" or "DDDMM.mm", with ambiguity spaces read as zeros. */
    private static double degrees(String v, int degDigits) {
        v = v.replace(' ', '0');
        return Integer.parseInt(v.substring(0, degDigits)) + Double.parseDouble(v.substring(degDigits)) / 60.0;
    }

    private static long base91(String s, int at, int n) {
        long v = 0;
        // Each character counts for its code minus 33.
        for (int i = 0; i < n; i++) v = v * 91 + (s.charAt(at + i) - 33);
        return v;
    }

    /** Mic-E: latitude and flags in the destination call, longitude, speed and course in the info. */
    private static boolean micE(APRSPacket p, String s) {
        String d = p.destination.replaceAll("-\\d+$", "");
        if (d.length() < 6 || s.length() < 9) return false;
        int[] dig = new int[6];
        for (int i = 0; i < 6; i++) {
            char c = d.charAt(i);
            // Digits, A–J and P–Y each map to 0–9; any other character reads as 0.
            dig[i] = c >= '0' && c <= '9' ? c - '0' : c >= 'A' && c <= 'J' ? c - 'A' : c >= 'P' && c <= 'Y' ? c - 'P' : 0;
        }
        double lat = dig[0] * 10 + dig[1] + (dig[2] * 10 + dig[3] + (dig[4] * 10 + dig[5]) / 100.0) / 60.0;
        // Character 3 at 'P' or above means north, character 4 adds 100 to the longitude degrees,
        // and character 5 means west.
        p.latitude = d.charAt(3) >= 'P' ? lat : -lat;
        int lonDeg = s.charAt(1) - 28 + (d.charAt(4) >= 'P' ? 100 : 0);
        // 190–199 wraps to 0–9 and 180–189 to 100–109; for example, 185 becomes 105.
        if (lonDeg >= 190) lonDeg -= 190;
        else if (lonDeg >= 180) lonDeg -= 80;
        int lonMin = s.charAt(2) - 28;
        if (lonMin >= 60) lonMin -= 60;
        double lon = lonDeg + (lonMin + (s.charAt(3) - 28) / 100.0) / 60.0;
        p.longitude = d.charAt(5) >= 'P' ? -lon : lon;
        // Speed is SP×10 + DC/10 and course is (DC mod 10)×100 + SE, where SP, DC and SE are the
        // three bytes minus 28. For example, SP=8, DC=36, SE=20 gives 83 knots and 620, which
        // reduces to course 220.
        int sp = (s.charAt(4) - 28) * 10 + (s.charAt(5) - 28) / 10;
        int co = (s.charAt(5) - 28) % 10 * 100 + (s.charAt(6) - 28);
        p.speedKmh = (sp >= 800 ? sp - 800 : sp) * 1.852;
        p.courseDeg = (co >= 400 ? co - 400 : co) % 360;
        p.symbolCode = s.charAt(7);
        p.symbolTable = s.charAt(8);
        String rest = s.substring(9);
        // A single leading type character of '>', ']', '`' or the apostrophe is dropped before the
        // comment.
        if (rest.length() > 0 && (rest.charAt(0) == '>' || rest.charAt(0) == ']' || rest.charAt(0) == '`'
                || rest.charAt(0) == '\'')) rest = rest.substring(1);
        if (rest.length() >= 4 && rest.charAt(3) == '}') {
            // Three base-91 digits followed by '}' are an altitude in metres, offset by 10000.
            p.altitude = (int) base91(rest, 0, 3) - 10000;
            rest = rest.substring(4);
        }
        p.comment = rest.trim();
        return true;
    }

    /** ":ADDRESSEE:text{id", "ackID", "rejID"; a bulletin's addressee is BLNx. */
    private static boolean message(APRSPacket p, String s) {
        // The addressee is padded to 9 characters, so the second colon must sit at index 10.
        if (s.length() < 11 || s.charAt(10) != ':') return false;
        p.addressee = s.substring(1, 10).trim();
        String t = s.substring(11);
        // An ack or reject may carry a "}xx" tail. The id stops at its first non-alphanumeric
        // character.
        if (t.matches("(ack|rej)[A-Za-z0-9]{1,8}(\\}[A-Za-z0-9]{0,5})?\\s*")) {
            p.ack = t.startsWith("ack");
            p.rej = !p.ack;
            p.messageId = t.substring(3).replaceAll("[^A-Za-z0-9].*", "");
            p.message = "";
            return true;
        }
        int brace = t.lastIndexOf('{');
        // Only a '{' within the last 9 characters counts as a message number. "Hello{42" gives
        // message "Hello" and id "42", and any "}" tail after the id is dropped.
        if (brace >= 0 && t.length() - brace <= 9) {
            p.messageId = t.substring(brace + 1).replaceAll("}.*", "");
            t = t.substring(0, brace);
        }
        p.message = t;
        return true;
    }

    /** "}SRC>DEST,PATH:info": the inner packet, with the gate that passed it on as its via. */
    private static void thirdParty(APRSPacket p, String tnc2) {
        int gt = tnc2.indexOf('>'), colon = tnc2.indexOf(':');
        // A '>' after the first character and a ':' after it are required; otherwise the packet
        // keeps its outer addresses and stays invalid.
        if (gt <= 0 || colon < gt) return;
        // The gate's call is saved before the inner source overwrites it.
        String via = p.sourceCallsign + (p.sourceSSID != 0 ? "-" + p.sourceSSID : "");
        String src = tnc2.substring(0, gt);
        // The first hop after '>' is the destination and the rest form the path.
        String[] hops = tnc2.substring(gt + 1, colon).split(",");
        int dash = src.indexOf('-');
        p.sourceCallsign = dash > 0 ? src.substring(0, dash) : src;
        // "N0CALL-7" gives SSID 7; a non-numeric suffix gives 0.
        p.sourceSSID = dash > 0 ? parseSsid(src.substring(dash + 1)) : 0;
        p.destination = hops[0];
        p.path = java.util.Arrays.copyOfRange(hops, 1, hops.length);
        p.thirdPartyVia = via;
        parseInfo(p, tnc2.substring(colon + 1));
    }

    private static int parseSsid(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** One-line summary of what the packet says, for logs and decode listings. */
    public static String describe(APRSPacket p) {
        StringBuilder b = new StringBuilder();
        if (p.objectFrom != null)
            b.append(p.sourceCallsign).append(p.objectAlive ? " (" : " (killed, ").append(p.objectFrom).append(") ");
        if (p.addressee != null) {
            b.append("→ ").append(p.addressee).append(": ");
            if (p.ack || p.rej) b.append(p.ack ? "ack " : "rej ").append(p.messageId);
            else b.append(p.message).append(p.messageId != null ? " {" + p.messageId + "}" : "");
        }
        if (p.hasPosition()) {
            b.append(String.format(Locale.US, "%.5f, %.5f %c%c", p.latitude, p.longitude, p.symbolTable, p.symbolCode));
            // Altitude 0, speed −1 and course −1 are treated as unknown and left out.
            if (p.altitude != 0) b.append(' ').append(p.altitude).append(" m");
            if (p.speedKmh >= 0) b.append(String.format(Locale.US, " %.0f km/h", p.speedKmh));
            if (p.courseDeg >= 0) b.append(' ').append(p.courseDeg).append('°');
            if (!p.comment.isEmpty()) b.append("  ").append(p.comment);
        } else if (p.weather != null) b.append("wx ").append(p.weather);
        if (p.status != null) b.append(p.status);
        if (p.telemetry != null) b.append(p.telemetry);
        if (p.thirdPartyVia != null) b.append("  (via ").append(p.thirdPartyVia).append(')');
        return b.toString();
    }
}
