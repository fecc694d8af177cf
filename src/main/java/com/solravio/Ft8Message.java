/*
 * Converts FT8 chat text to and from the 77-bit message payload, held in 10 bytes whose last three
 * bits stay zero. pack normalises the text and splits it into up to three fields. It tries a
 * standard message (packStd), then a nonstandard-call message (packNonStd), then 13-character free
 * text (packFree). unpack reads i3 and n3 from the tail bits and routes to the matching decoder.
 * Both directions share the nchar/charn alphabets and the 22-bit callsign hash. An optional Hashes
 * object records every callsign packed or decoded, so later hashed fields can be shown by name.
 */
package com.solravio;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class Ft8Message {

    /**
     * Only static members are used, so instances are never needed.
     */
    private Ft8Message() {
    }

    // ------------------------------------------------------------------
    // 77-bit FT8 message packing and unpacking
    // ------------------------------------------------------------------

    static final long NTOKENS = 2063592;
    /**
     * Equals 2^22. 28-bit values from NTOKENS to NTOKENS+MAX22-1 carry a callsign hash, and values
     * above that carry a packed standard call.
     */
    static final long MAX22 = 4194304;
    /**
     * packGrid gives grid4 values 0..32399 (AA00 is 0, RR99 is 32399), so offsets above MAXGRID4
     * can encode blank, RRR, RR73, 73 and reports without clashing.
     */
    static final int MAXGRID4 = 32400;

    // Alphabets for nchar / charn
    static final int FULL = 0;
    /**
     * Every alphabet is built as an optional leading space, then digits, then letters, then extra
     * symbols, in that order. Sizes are FULL 42, ALNUM_SPACE_SLASH 38, ALNUM_SPACE 37,
     * LETTERS_SPACE 27, ALNUM 36 and NUMERIC 10.
     */
    static final int ALNUM_SPACE_SLASH = 1;
    static final int ALNUM_SPACE = 2;
    static final int LETTERS_SPACE = 3;
    static final int ALNUM = 4;
    static final int NUMERIC = 5;

    /** Character for index {@code n} in alphabet {@code table}; '_' if out of range. */
    static char charn(int n, int table) {
        int k = n;
        // Walks the segments in order, subtracting each skipped segment's size from k. For
        // example, charn(3, LETTERS_SPACE) drops the space (k=2), skips digits and returns 'C'.
        if (table != ALNUM && table != NUMERIC) {
            if (k == 0) return ' ';
            k -= 1;
        }
        if (table != LETTERS_SPACE) {
            if (k < 10) return (char) ('0' + k);
            k -= 10;
        }
        if (table != NUMERIC) {
            if (k < 26) return (char) ('A' + k);
            k -= 26;
        }
        if (table == FULL) {
            if (k < 5) return "+-./?".charAt(k);
        } else if (table == ALNUM_SPACE_SLASH) {
            if (k == 0) return '/';
        }
        return '_';
    }

    /** Index of {@code c} in alphabet {@code table}; -1 if not in it. */
    static int nchar(char c, int table) {
        // Mirror of charn: n accumulates the sizes of the segments passed, so nchar(charn(n, t),
        // t) == n for any in-range n. For example, '/' in ALNUM_SPACE_SLASH gives 1+10+26 = 37.
        int n = 0;
        if (table != ALNUM && table != NUMERIC) {
            if (c == ' ') return 0;
            n += 1;
        }
        if (table != LETTERS_SPACE) {
            if (c >= '0' && c <= '9') return n + (c - '0');
            n += 10;
        }
        if (table != NUMERIC) {
            if (c >= 'A' && c <= 'Z') return n + (c - 'A');
            n += 26;
        }
        if (table == FULL) {
            int p = "+-./?".indexOf(c);
            if (p >= 0) return n + p;
        } else if (table == ALNUM_SPACE_SLASH) {
            if (c == '/') return n;
        }
        return -1;
    }

    /** 22-bit callsign hash; -1 on an invalid character. */
    static int hash22(String callsign) {
        long acc = 0;
        int n = callsign.length();
        int i = 0;
        // Only the first 11 characters count; the rest are ignored.
        while (i < n && i < 11) {
            int j = nchar(callsign.charAt(i), ALNUM_SPACE_SLASH);
            if (j < 0) return -1;
            acc = 38L * acc + j;
            i++;
        }
        // Each missing position multiplies by 38 (a space), so the value equals the call
        // left-justified in an 11-character field.
        while (i < 11) {
            acc = 38L * acc;
            i++;
        }
        // The 64-bit multiply wraps. Bits 42..63 of the product are kept, giving 0..4194303.
        return (int) (((47055833459L * acc) >>> 42) & ((1L << 22) - 1));
    }

    // Callsigns seen so far, keyed by 22-, 12- and 10-bit hash, so <hash>
    // fields can be shown by name. All maps are cleared past 2000 entries.
    public static final class Hashes {
        /**
         * Maps the full 22-bit hash to the callsign.
         */
        final Map<Integer, String> h22 = new HashMap<>();
        final Map<Integer, String> h12 = new HashMap<>();
        final Map<Integer, String> h10 = new HashMap<>();

        /**
         * Both methods lock the instance, so saves and lookups from different threads see
         * consistent maps.
         */
        synchronized void save(String callsign) {
            int h = hash22(callsign);
            if (h < 0) return;
            h22.put(h, callsign);
            // The 12- and 10-bit keys are the top bits of the 22-bit hash, matching the n12 = h22
            // >> 10 that i3=4 messages carry.
            h12.put(h >> 10, callsign);
            h10.put(h >> 12, callsign);
            // Only h22 is measured: the shorter keys are prefixes of its keys, so h12 and h10
            // never hold more entries.
            if (h22.size() > 2000) {
                h22.clear();
                h12.clear();
                h10.clear();
            }
        }

        synchronized String lookup(int bits, int h) {
            // Any width other than 22 or 12 reads the 10-bit map.
            Map<Integer, String> m = bits == 22 ? h22 : bits == 12 ? h12 : h10;
            return m.get(h);
        }
    }

    /** Packed standard base callsign; -1 unless a standard callsign. */
    static int packBasecall(String callIn) {
        // Lays the call into six slots: letter-or-space, alphanumeric, digit, then three
        // letters-or-spaces.
        int n = callIn.length();
        if (n <= 2) return -1;
        char[] c6 = "      ".toCharArray();
        // 3DA0 prefixes fold to 3D0 and 3X prefixes to Q so these calls fit the six slots;
        // unpack28 reverses both.
        if (callIn.startsWith("3DA0") && n > 4 && n <= 7) {
            "3D0".getChars(0, 3, c6, 0);
            callIn.getChars(4, n, c6, 3);
        } else if (callIn.startsWith("3X") && Character.isLetter(callIn.charAt(2)) && n <= 7) {
            c6[0] = 'Q';
            callIn.getChars(2, n, c6, 1);
        } else if (Character.isDigit(callIn.charAt(2)) && n <= 6) {
            callIn.getChars(0, n, c6, 0);
        } else if (Character.isDigit(callIn.charAt(1)) && n <= 5) {
            callIn.getChars(0, n, c6, 1);
        }
        // If no branch matched, c6 is all spaces and nchar(' ', ALNUM) is -1, so the method
        // returns -1.
        int i1 = nchar(c6[0], ALNUM_SPACE);
        int i2 = nchar(c6[1], ALNUM);
        int i3 = nchar(c6[2], NUMERIC);
        int i4 = nchar(c6[3], LETTERS_SPACE);
        int i5 = nchar(c6[4], LETTERS_SPACE);
        int i6 = nchar(c6[5], LETTERS_SPACE);
        if (i1 < 0 || i2 < 0 || i3 < 0 || i4 < 0 || i5 < 0 || i6 < 0) return -1;
        // Mixed radix 37, 36, 10, 27, 27, 27. For " K1ABC": i1=0, i2=20, i3=1, i4=1, i5=2, i6=3.
        // That gives ((0*36+20)*10+1)*27+1 = 5428, then 5428*729 + 2*27 + 3 = 3957069.
        return (((i1 * 36 + i2) * 10 + i3) * 27 + i4) * 27 * 27 + i5 * 27 + i6;
    }

    /** "CQ ABCD" with up to four letters -> 1000+n; "CQ 123" -> digits. -1 if malformed. */
    static int parseCqModifier(String cq) {
        // Reads at most five characters after "CQ ", stopping at a space.
        int district = 0;
        int digits = 0;
        int letters = 0;
        for (int i = 3; i < 8 && i < cq.length(); i++) {
            char c = cq.charAt(i);
            if (c == ' ') break;
            if (Character.isDigit(c)) {
                digits++;
            } else if (c >= 'A' && c <= 'Z') {
                letters++;
                // Letters form a base-27 number with A=1..Z=26. "DX" gives 4*27+24 = 132, so the
                // method returns 1132.
                district = district * 27 + (c - 'A' + 1);
            } else {
                return -1;
            }
        }
        // Exactly three digits give 0..999; any mix of digits and letters is rejected.
        if (digits == 3 && letters == 0) return Integer.parseInt(cq.substring(3, 6));
        if (digits == 0 && letters <= 4) return 1000 + district;
        return -1;
    }

    /**
     * 28-bit callsign field value, or -1 if not a valid callsign.
     * flags[0] gets ip (the /P /R adjustment bit).
     */
    static long pack28(String callsign, Hashes hashes, int[] flags) {
        // flags[0] is reset first so every return path leaves it defined.
        flags[0] = 0;
        // Tokens DE, QRZ and CQ take 0..2. CQ modifiers follow: "CQ 000".."CQ 999" give 3..1002,
        // and letter modifiers give 1003 and up.
        if (callsign.equals("DE")) return 0;
        if (callsign.equals("QRZ")) return 1;
        if (callsign.equals("CQ")) return 2;
        int n = callsign.length();
        if (callsign.startsWith("CQ ") && n < 8) {
            int m = parseCqModifier(callsign);
            return m >= 0 ? 3 + m : -1;
        }
        // A bracketed call sends only its 22-bit hash, offset by NTOKENS.
        if (n > 2 && callsign.startsWith("<") && callsign.endsWith(">")) {
            String inner = callsign.substring(1, n - 1);
            int h = hash22(inner);
            if (h < 0) return -1;
            if (hashes != null) hashes.save(inner);
            return NTOKENS + h;
        }
        String call = callsign;
        // A /P or /R suffix is stripped and signalled through flags[0]; packStd's i3 decides which
        // suffix it means.
        if (call.endsWith("/P") || call.endsWith("/R")) {
            flags[0] = 1;
            call = call.substring(0, call.length() - 2);
        }
        int packed = packBasecall(call);
        if (packed >= 0) {
            if (hashes != null) hashes.save(callsign);
            // Standard calls sit above the whole hash range.
            return NTOKENS + MAX22 + packed;
        }
        // A 3..11 character call that is not standard falls back to its hash. flags[0] is cleared
        // because the suffix stays inside the hashed text.
        if (n < 3 || n > 11) return -1;
        int h = hash22(callsign);
        if (h < 0) return -1;
        if (hashes != null) hashes.save(callsign);
        flags[0] = 0;
        return NTOKENS + h;
    }

    /**
     * Whether {@code token}, ignoring a trailing /P or /R, is a standard
     * callsign.
     */
    public static boolean standardCall(String token) {
        // Null becomes an empty string, which packBasecall rejects because its length is below 3.
        String plain = token == null ? "" : token.trim().toUpperCase(java.util.Locale.US);
        if (plain.endsWith("/P") || plain.endsWith("/R")) {
            plain = plain.substring(0, plain.length() - 2);
        }
        return packBasecall(plain) >= 0;
    }

    /** Grid field: grid4, RRR, RR73, 73, report, or blank. -1 if none of these. */
    static int packGrid(String token) {
        // A blank field maps to MAXGRID4+1, which unpackGrid turns back into no text.
        if (token == null || token.isEmpty()) return MAXGRID4 + 1; // irpt = 1
        if (token.equals("RRR")) return MAXGRID4 + 2;
        if (token.equals("RR73")) return MAXGRID4 + 3;
        if (token.equals("73")) return MAXGRID4 + 4;
        int length = token.length();
        if (length == 4
                && token.charAt(0) >= 'A' && token.charAt(0) <= 'R'
                && token.charAt(1) >= 'A' && token.charAt(1) <= 'R'
                && Character.isDigit(token.charAt(2)) && Character.isDigit(token.charAt(3))) {
            // Example: FN42 gives ((5*18+13)*10+4)*10+2 = 10342.
            return ((((token.charAt(0) - 'A') * 18 + (token.charAt(1) - 'A')) * 10
                    + (token.charAt(2) - '0')) * 10 + (token.charAt(3) - '0'));
        }
        // A leading R marks a reply report, and report() parses the rest. A bare R parses nothing,
        // so it gives -1.
        boolean reply = token.charAt(0) == 'R';
        Integer report = report(reply ? token.substring(1) : token);
        if (report == null) return -1;
        // Reports -30..+49 map to MAXGRID4+5..MAXGRID4+84, clear of the four tokens. A reply adds
        // 32768, bit 15, which packStd sends as the R flag.
        return MAXGRID4 + 35 + report + (reply ? 32768 : 0);
    }

    private static Integer report(String s) {
        // Accepts one or two digits with an optional sign; the '+' is removed before parseInt.
        if (!s.matches("[+-]?\\d{1,2}")) return null;
        int v = Integer.parseInt(s.startsWith("+") ? s.substring(1) : s);
        return (v >= -30 && v <= 49) ? v : null;
    }

    /**
     * Whether a message of at least three words ending in a grid, report or
     * sign-off packs as a nonstandard-call message (i3 = 4).
     */
    public static boolean dropsGrid(String msg) {
        // Normalises the text exactly as pack does, so the split matches pack's fields.
        String m = msg == null ? "" : msg.trim().toUpperCase(java.util.Locale.US).replaceAll("\\s+", " ");
        if (m.isEmpty()) return false;
        String[] w = m.split(" ");
        if (w.length < 3) return false;
        String last = w[w.length - 1];
        // Requires a non-blank grid, report or RRR/RR73/73 as the last word.
        if (packGrid(last) < 0 || packGrid(last) == MAXGRID4 + 1) return false; // no grid at all
        byte[] data = pack(m, null);
        // i3 sits in bits 3..5 of byte 9. Under i3=4 a CQ ignores its third word, e.g. "CQ
        // PJ4/K1ABC FN42" packs as i3=4 with FN42 lost.
        return data != null && ((data[9] >> 3) & 7) == 4; // i3=4 compound = grid dropped
    }

    // ---- 77-bit pack ----

    /** Packs text into 10 bytes: standard, then nonstandard, then free text; null if none fits. */
    public static byte[] pack(String text, Hashes hashes) {
        // Runs of whitespace collapse to one space so split yields only non-empty words.
        String msg = text.trim().toUpperCase(java.util.Locale.US).replaceAll("\\s+", " ");
        if (msg.isEmpty()) return null;
        String[] w = msg.split(" ");
        int nwords = w.length;
        int i = 1;
        String c1 = w[0];
        // A valid modifier in the second word folds into c1 so pack28 sees e.g. "CQ DX". A third
        // word is required so a callsign still follows.
        if (c1.equals("CQ") && nwords >= 3 && parseCqModifier(w[0] + " " + w[1]) >= 0) {
            c1 = "CQ " + w[1];
            i = 2;
        }
        String c2 = "";
        String c3 = "";
        if (i < nwords) c2 = w[i++];
        if (i < nwords) c3 = w[i++];
        // A separate R joins the next word, e.g. "K1ABC W9XYZ R -10" gives c3 "R-10", which
        // packGrid reads as a reply report of -10.
        if (c3.equals("R") && i < nwords) {
            c3 = "R" + w[i++];
        }
        // Structured forms are tried only when every word fits into at most three fields and a
        // second field exists. Otherwise the whole normalised text goes to packFree, which fails
        // past 13 characters.
        if (!c2.isEmpty() && i == nwords) {
            byte[] std = packStd(c1, c2, c3, hashes);
            if (std != null) return std;
            byte[] non = packNonStd(c1, c2, c3, hashes);
            if (non != null) return non;
        }
        return packFree(msg);
    }

    /** Standard message: i3 = 1, or 2 with a /P call. */
    static byte[] packStd(String c1, String c2, String c3, Hashes hashes) {
        // One-element arrays receive pack28's ip flag for each call.
        int[] ip1 = new int[1];
        int[] ip2 = new int[1];
        long n28a = pack28(c1, hashes, ip1);
        long n28b = pack28(c2, hashes, ip2);
        if (n28a < 0 || n28b < 0) return null;
        int ipa = ip1[0];
        int ipb = ip2[0];
        int i3 = 1;
        // A single i3 decides the suffix for both calls: i3=2 reads ip as /P. A message mixing /P
        // and /R is therefore refused.
        if (c1.endsWith("/P") || c2.endsWith("/P")) {
            if (c1.endsWith("/R") || c2.endsWith("/R")) return null;
            i3 = 2;
        }
        // A CQ to a call with a slash other than /P or /R, such as "CQ PJ4/K1ABC", is left to
        // packNonStd.
        int slash = c2.indexOf('/');
        boolean isCq = c1.equals("CQ") || c1.startsWith("CQ ");
        if (slash >= 2 && isCq
                && !(c2.substring(slash).equals("/P") || c2.substring(slash).equals("/R"))) {
            return null;
        }
        // A nonstandard callee not written as <call> is left to packNonStd.
        if (n28b >= NTOKENS && n28b < NTOKENS + MAX22 && !c2.startsWith("<")) return null;
        int irpt = packGrid(c3);
        if (irpt < 0) return null;
        // Each 28-bit value gains its ip bit as the low bit, making two 29-bit fields.
        long n29a = (n28a << 1) | ipa;
        long n29b = (n28b << 1) | ipb;
        // Bit layout, most significant first: n29a (29), n29b (29), irpt (16, top bit is the R
        // flag), i3 (3), three zero pad bits. The byte casts keep the low 8 bits of each shift.
        return new byte[]{
                (byte) (n29a >> 21), (byte) (n29a >> 13), (byte) (n29a >> 5),
                (byte) (n29a << 3 | n29b >> 26), (byte) (n29b >> 18), (byte) (n29b >> 10),
                (byte) (n29b >> 2), (byte) (n29b << 6 | irpt >> 10), (byte) (irpt >> 2),
                (byte) (irpt << 6 | i3 << 3)
        };
    }

    /** Nonstandard-call message: i3 = 4. */
    static byte[] packNonStd(String c1in, String c2in, String c3, Hashes hashes) {
        String c1 = c1in;
        String c2 = c2in;
        boolean isCq = c1.equals("CQ") || c1.startsWith("CQ ");
        // Outside CQ, both calls must have at least three characters.
        if (!isCq && c1.length() < 3) return null;
        if (c2.length() < 3) return null;
        int n12;
        boolean call2Hashed;
        // CQ sends no hash (n12 = 0), and the second word becomes the full call.
        if (isCq) {
            n12 = 0;
            call2Hashed = false;
        } else {
            // If the second call is bracketed, the calls swap so c1 always holds the hashed call.
            // call2Hashed records the swap as the flip bit for unpack.
            call2Hashed = c2.startsWith("<") && c2.endsWith(">");
            if (call2Hashed) {
                String t = c1;
                c1 = c2;
                c2 = t;
            }
            c1 = c1.replace("<", "").replace(">", "");
            int h22 = hash22(c1);
            if (h22 < 0) return null;
            if (hashes != null) hashes.save(c1);
            // Only the top 12 bits of the 22-bit hash are sent.
            n12 = h22 >> 10;
        }
        c2 = c2.replace("<", "").replace(">", "");
        if (c2.length() > 11) return null;
        long n58 = 0;
        // Up to 11 base-38 digits; 38^11 is below 2^58, so any 11 characters fit. Short calls come
        // out right-aligned, and unpack trims the leading spaces.
        for (int i = 0; i < c2.length(); i++) {
            int j = nchar(c2.charAt(i), ALNUM_SPACE_SLASH);
            if (j < 0) return null;
            n58 = 38L * n58 + j;
        }
        if (hashes != null) hashes.save(c2);
        // irpt codes 1..3 stand for RRR, RR73 and 73. Any other non-empty third word makes a
        // non-CQ message unfit; for CQ the third word is ignored.
        int irpt = 0;
        if (!isCq) {
            if (c3.equals("RRR")) irpt = 1;
            else if (c3.equals("RR73")) irpt = 2;
            else if (c3.equals("73")) irpt = 3;
            else if (!c3.isEmpty()) return null;
        }
        int i3 = 4;
        // Layout: n12 (12), n58 (58), flip (1), irpt (2), CQ flag (1), i3 (3), which totals 77
        // bits.
        return new byte[]{
                (byte) (n12 >> 4), (byte) (n12 << 4 | (int) (n58 >>> 54)), (byte) (n58 >>> 46),
                (byte) (n58 >>> 38), (byte) (n58 >>> 30), (byte) (n58 >>> 22), (byte) (n58 >>> 14),
                (byte) (n58 >>> 6), (byte) (n58 << 2 | (call2Hashed ? 1 : 0) << 1 | irpt >> 1),
                (byte) (irpt << 7 | (isCq ? 1 : 0) << 6 | i3 << 3)
        };
    }

    /** Free text (i3=0 n3=0): up to 13 characters in base 42. */
    static byte[] packFree(String text) {
        if (text.length() > 13) return null;
        // c14 holds a 72-bit big-endian integer in nine bytes. Each character multiplies it by 42
        // and adds its FULL index.
        int[] c14 = new int[9];
        for (int i = 0; i < 13; i++) {
            // Short text is padded with trailing spaces (index 0), so all 13 digits are always
            // present. 42^13 fits in 71 bits.
            char c = i < text.length() ? text.charAt(i) : ' ';
            int q = nchar(c, FULL);
            if (q < 0) return null;
            int carry = q;
            for (int j = 8; j >= 0; j--) {
                carry = carry + c14[j] * 42;
                c14[j] = carry & 0xFF;
                carry = carry >> 8;
            }
        }
        // Shifts the number left one bit, moving each byte's top bit into the previous byte's low
        // bit. The payload then occupies the first 71 bits, and n3's first bit is zero.
        byte[] outb = new byte[10];
        int carry = 0;
        for (int i = 8; i >= 0; i--) {
            outb[i] = (byte) ((carry >> 7) | (c14[i] << 1));
            carry = c14[i] & 128;
        }
        outb[9] = 0; // i3=0 n3=0
        return outb;
    }

    // ---- 77-bit unpack ----

    /** Callsign for a 28-bit field; ip adds /R (i3 = 1) or /P (i3 = 2). */
    static String unpack28(long n28, int ip, int i3, Hashes hashes) {
        // Values below NTOKENS are pack28's tokens and CQ modifiers. 532443 is 1003 + 27^4 - 1,
        // the largest four-letter modifier.
        if (n28 < NTOKENS) {
            if (n28 == 0) return "DE";
            if (n28 == 1) return "QRZ";
            if (n28 == 2) return "CQ";
            if (n28 <= 1002) return String.format(java.util.Locale.US, "CQ %03d", n28 - 3);
            if (n28 <= 532443) {
                // Base-27 digits are rebuilt right to left with space as 0; trim drops the leading
                // spaces of shorter modifiers.
                long rem = n28 - 1003;
                char[] c = new char[4];
                for (int i = 3; i >= 0; i--) {
                    c[i] = charn((int) (rem % 27), LETTERS_SPACE);
                    rem /= 27;
                }
                return "CQ " + new String(c).trim();
            }
            // Other token values have no text, so null makes unpack reject the message.
            return null;
        }
        long n = n28 - NTOKENS;
        if (n < MAX22) {
            String r = hashes != null ? hashes.lookup(22, (int) n) : null;
            // A hash not yet seen shows as <...>.
            return r != null ? "<" + r + ">" : "<...>";
        }
        // The remainder splits by the same mixed radix packBasecall used, from the last letter
        // back to the first slot.
        n -= MAX22;
        char[] chars = new char[6];
        chars[5] = charn((int) (n % 27), LETTERS_SPACE);
        n /= 27;
        chars[4] = charn((int) (n % 27), LETTERS_SPACE);
        n /= 27;
        chars[3] = charn((int) (n % 27), LETTERS_SPACE);
        n /= 27;
        chars[2] = charn((int) (n % 10), NUMERIC);
        n /= 10;
        chars[1] = charn((int) (n % 36), ALNUM);
        chars[0] = charn((int) (n / 36 % 37), ALNUM_SPACE);
        String c6 = new String(chars);
        String call;
        // Undoes packBasecall's 3DA0 and 3X folding.
        if (c6.startsWith("3D0") && c6.charAt(3) != ' ') {
            call = "3DA0" + c6.substring(3).trim();
        } else if (c6.charAt(0) == 'Q' && Character.isLetter(c6.charAt(1))) {
            call = "3X" + c6.substring(1).trim();
        } else {
            call = c6.trim();
        }
        // Fewer than three characters cannot be a callsign.
        if (call.length() < 3) return null;
        // The ip bit means /R under i3=1 and /P under i3=2; any other i3 rejects the call.
        if (ip != 0) {
            if (i3 == 1) call = call + "/R";
            else if (i3 == 2) call = call + "/P";
            else return null;
        }
        if (hashes != null) hashes.save(call);
        return call;
    }

    /** Grid field text: "", "RRR", "RR73", "73", grid4, or report. */
    static String unpackGrid(int ng, int ir) {
        // Reverses packGrid's grid4 formula. 10342 gives digits 2 and 4, then 103 gives 'N'
        // (103%18 = 13) and 'F' (103/18 = 5).
        if (ng <= MAXGRID4) {
            // grid4: letters leftmost
            char[] c = new char[4];
            int p = ng;
            c[3] = (char) ('0' + p % 10);
            p /= 10;
            c[2] = (char) ('0' + p % 10);
            p /= 10;
            c[1] = (char) ('A' + p % 18);
            c[0] = (char) ('A' + p / 18 % 18);
            // A reply flag on a grid is shown as a separate "R " word.
            return (ir > 0 ? "R " : "") + new String(c);
        }
        switch (ng - MAXGRID4) {
            case 1: return "";
            case 2: return "RRR";
            case 3: return "RR73";
            case 4: return "73";
            default:
                // Anything else is read as a report. ng = MAXGRID4+40 gives 5, shown as "+05".
                int irpt = ng - MAXGRID4 - 35;
                return (ir > 0 ? "R" : "") + String.format(java.util.Locale.US, "%+03d", irpt);
        }
    }

    /** Decodes a 10-byte 77-bit message; null for unsupported types. */
    public static String unpack(byte[] c77, Hashes hashes) {
        // n3 is the low bit of byte 8 plus the top two bits of byte 9; i3 is bits 3..5 of byte 9.
        int n3 = (c77[8] << 2) & 4;
        int n3b = (c77[9] >> 6) & 3;
        n3 = n3 | n3b;
        int i3 = (c77[9] >> 3) & 7;
        if (i3 == 1 || i3 == 2) {
            // Reassembles packStd's layout. Masking with 0xFF stops Java's signed bytes from
            // extending their sign into higher bits.
            long n29a = ((long) (c77[0] & 0xFF) << 21)
                    | ((c77[1] & 0xFF) << 13)
                    | ((c77[2] & 0xFF) << 5)
                    | ((c77[3] & 0xFF) >> 3);
            long n29b = ((long) (c77[3] & 7) << 26)
                    | ((c77[4] & 0xFF) << 18)
                    | ((c77[5] & 0xFF) << 10)
                    | ((c77[6] & 0xFF) << 2)
                    | ((c77[7] & 0xFF) >> 6);
            // ir is irpt's top bit, the reply flag.
            int ir = (c77[7] >> 5) & 1;
            int ng = ((c77[7] & 0x1F) << 10)
                    | ((c77[8] & 0xFF) << 2)
                    | ((c77[9] & 0xFF) >> 6);
            // The low bit of each 29-bit field is its ip flag.
            String call1 = unpack28(n29a >> 1, (int) (n29a & 1), i3, hashes);
            String call2 = unpack28(n29b >> 1, (int) (n29b & 1), i3, hashes);
            if (call1 == null || call2 == null) return null;
            String grid = unpackGrid(ng, ir);
            return (call1 + " " + call2 + (grid.isEmpty() ? "" : " " + grid)).trim();
        }
        if (i3 == 0 && n3 == 0) {
            // Undoes packFree's one-bit shift: each byte moves right and takes the previous byte's
            // low bit as its top bit.
            int[] carry = new int[9];
            int c = 0;
            for (int i = 0; i < 9; i++) {
                carry[i] = ((c << 7) | ((c77[i] & 0xFF) >> 1)) & 0xFF;
                c = c77[i] & 1;
            }
            char[] c14 = new char[13];
            // Repeated long division of the nine-byte number by 42 yields the characters from last
            // to first.
            for (int i = 12; i >= 0; i--) {
                int k = 0;
                for (int j = 0; j < 9; j++) {
                    int q = (k << 8) | carry[j];
                    carry[j] = q / 42;
                    k = q % 42;
                }
                c14[i] = charn(k, FULL);
            }
            return new String(c14).trim();
        }
        if (i3 == 0 && n3 == 5) {
            // Nine payload bytes shown as hex.
            StringBuilder hex = new StringBuilder();
            // Uses the same one-bit right shift as free text.
            int c = 0;
            for (int i = 0; i < 9; i++) {
                int b = (c << 7) | ((c77[i] & 0xFF) >> 1);
                c = c77[i] & 1;
                hex.append(String.format(java.util.Locale.US, "%02X", b & 0xFF));
            }
            return hex.toString();
        }
        if (i3 == 4) {
            // Hashed call, full nonstandard call and an optional
            // RRR/RR73/73 token, or CQ with the full call.
            int n12 = ((c77[0] & 0xFF) << 4) | ((c77[1] & 0xFF) >> 4);
            // Field positions mirror the layout packNonStd writes.
            long n58 = ((long) (c77[1] & 0x0F) << 54)
                    | ((long) (c77[2] & 0xFF) << 46)
                    | ((long) (c77[3] & 0xFF) << 38)
                    | ((long) (c77[4] & 0xFF) << 30)
                    | ((c77[5] & 0xFF) << 22)
                    | ((c77[6] & 0xFF) << 14)
                    | ((c77[7] & 0xFF) << 6)
                    | ((c77[8] & 0xFF) >> 2);
            int iflip = (c77[8] >> 1) & 1;
            int nrpt = ((c77[8] & 1) << 1) | ((c77[9] & 0xFF) >> 7);
            int icq = (c77[9] >> 6) & 1;
            char[] chars = new char[11];
            long rem = n58;
            // Eleven base-38 digits are read rightmost first; trim removes the leading spaces of a
            // short call.
            for (int i = 10; i >= 0; i--) {
                chars[i] = charn((int) (rem % 38), ALNUM_SPACE_SLASH);
                rem /= 38;
            }
            String token = new String(chars).trim();
            // The full call is recorded so later hashes can resolve to it.
            if (hashes != null && token.length() >= 3) hashes.save(token);
            String hashed = hashes != null ? hashes.lookup(12, n12) : null;
            String callHash = hashed != null ? "<" + hashed + ">" : "<...>";
            // The flip bit restores the word order packNonStd swapped.
            String c1 = iflip != 0 ? token : callHash;
            String c2 = iflip != 0 ? callHash : token;
            // A CQ shows only the full call; n12 and nrpt are then ignored.
            if (icq != 0) return "CQ " + c2;
            String tail = nrpt == 1 ? " RRR" : nrpt == 2 ? " RR73" : nrpt == 3 ? " 73" : "";
            return c1 + " " + c2 + tail;
        }
        // Other i3 values, and i3=0 with n3 other than 0 or 5, give null.
        return null;
    }
}
