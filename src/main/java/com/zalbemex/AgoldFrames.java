/*
 * Finds Agold frames in free log text, where bytes are written as hex pairs either run together or
 * separated by single spaces, and builds request frames in the same grammar. find locates every
 * header and collects bytes as far as they run, returning Frame values that carry their text span.
 * redact, spans and answers are all built on find. redact rewrites hex digits in place from each
 * frame's start offset and byte pitch, so it relies on find's positions matching the same text.
 */
package com.zalbemex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The Agold-family frame grammar as it appears in hex logs: finding frames,
 *  their checksum, redaction of private bodies, and a summary of the module's
 *  answers.
 *
 *  Grammar: header 7E 96 69, route, command, rw, 16-bit body length, body,
 *  16-bit checksum (one's complement of the big-endian word sum from the route
 *  through the body), footer 81. */
public final class AgoldFrames {

    private AgoldFrames() {}

    /**
     * Sums bytes start..end-1 as big-endian 16-bit words, pads an odd last byte with a zero low
     * byte, folds carries into the low 16 bits and inverts. For route 01, cmd 22, rw 01, length 00
     * 00 the words are 0x0122, 0x0100 and 0x0000, so the sum 0x0222 gives 0xFDDD; a sum of 0x1FFFE
     * folds to 0xFFFE + 1 = 0xFFFF.
     */
    static int checksum(int[] b, int start, int end) {
        int sum = 0;
        while (start + 1 < end) { sum += ((b[start] & 0xff) << 8) | (b[start + 1] & 0xff); start += 2; }
        if (start < end) sum += (b[start] & 0xff) << 8;
        while (sum >> 16 > 0) sum = (sum & 0xffff) + (sum >> 16);
        return sum ^ 0xffff;
    }

    /** A request frame (rw=1) to the module, with its checksum and footer. */
    static byte[] request(int route, int cmd, int... body) {
        // The frame is 8 leading bytes (header, route, cmd, rw, length), then the body, then 2
        // checksum bytes and the footer.
        int[] f = new int[8 + body.length + 3];
        f[0] = 0x7E; f[1] = 0x96; f[2] = 0x69; f[3] = route; f[4] = cmd; f[5] = 0x01;
        f[6] = body.length >> 8; f[7] = body.length & 0xff;
        System.arraycopy(body, 0, f, 8, body.length);
        // The checksum covers index 3, the route, through the end of the body; it leaves out the
        // header and itself.
        int sum = checksum(f, 3, 8 + body.length);
        f[8 + body.length] = sum >> 8; f[9 + body.length] = sum & 0xff;
        f[10 + body.length] = 0x81;
        byte[] out = new byte[f.length];
        for (int i = 0; i < f.length; i++) out[i] = (byte) f[i];
        return out;
    }

    static boolean checksumOk(Frame f) {
        if (!f.complete()) return false;
        int footer = 8 + f.declaredLen;
        // A masked byte (-1) anywhere before the footer makes the check fail, so a redacted frame
        // never passes.
        for (int i = 0; i < footer + 2; i++) if (f.bytes[i] < 0) return false;
        int sum = checksum(f.bytes, 3, footer);
        // The stored checksum is compared with its high byte first.
        return sum == (((f.bytes[footer] << 8) | f.bytes[footer + 1]));
    }

    /** A frame body as text: the printable part, controls dropped. */
    static String bodyText(Frame f) {
        StringBuilder out = new StringBuilder();
        // Only bytes 32..126 are kept, which also drops masked bytes (-1).
        for (int byte_ : f.body()) if (byte_ >= 32 && byte_ < 127) out.append((char) byte_);
        return out.toString();
    }

    /**
     * A frame candidate: its character span in the text, whether its bytes are space-separated,
     * and the parsed byte values, with -1 for a masked byte.
     */
    static final class Frame {
        final int start, end;
        final boolean spaced;
        final int[] bytes;
        final int declaredLen;

        Frame(int start, int end, boolean spaced, int[] bytes) {
            this.start = start; this.end = end; this.spaced = spaced; this.bytes = bytes;
            // The body length comes from bytes 6 and 7, or is -1 when fewer than 8 bytes were
            // read.
            this.declaredLen = bytes.length >= 8 ? (bytes[6] << 8) | bytes[7] : -1;
        }

        int route() { return bytes.length > 3 ? bytes[3] : -1; }
        int cmd() { return bytes.length > 4 ? bytes[4] : -1; }
        /** A reply carries rw=0. */
        boolean reply() { return bytes.length > 5 && bytes[5] == 0; }
        /**
         * Complete means every byte up to the footer was read: 8 + body + 3, e.g. 11 bytes for an
         * empty body.
         */
        boolean complete() { return declaredLen >= 0 && bytes.length >= 8 + declaredLen + 3; }
        int[] body() {
            // A cut-off frame yields only the body bytes actually read.
            if (bytes.length <= 8 || declaredLen <= 0) return new int[0];
            int n = Math.min(bytes.length - 8, declaredLen);
            int[] body_ = new int[n];
            System.arraycopy(bytes, 8, body_, 0, n);
            return body_;
        }
    }

    /**
     * Group 1 captures the separator, empty or one space, and find uses it to decide whether the
     * frame is spaced.
     */
    private static final Pattern START = Pattern.compile(
            // A header not preceded by a hex digit, or directly after a footer 81;
            // the separator after 7E must repeat after 96.
            "(?i)(?:(?<![0-9A-F])|(?<=81))7E( ?)96\\1(?:69)");

    /** Every frame candidate in the text, complete or cut off, as far as its
     *  hex bytes run ('##' stands for a masked byte). */
    static List<Frame> find(String text) {
        List<Frame> frames = new ArrayList<>();
        if (text == null) return frames;
        Matcher matcher = START.matcher(text);
        int pos = 0;
        // Each search starts at pos, past the previous frame, so a frame's own bytes are not
        // scanned again for headers.
        while (pos < text.length() && matcher.find(pos)) {
            boolean spaced = !matcher.group(1).isEmpty();
            int i = matcher.start();
            List<Integer> bytes = new ArrayList<>();
            int total = -1;
            while (i + 2 <= text.length() && isByte(text, i)) {
                // '##' becomes -1; once 8 bytes are in, the expected total is the declared body
                // length plus 11.
                bytes.add(text.charAt(i) == '#' ? -1 : Integer.parseInt(text.substring(i, i + 2), 16));
                if (bytes.size() == 8) total = ((bytes.get(6) << 8) | bytes.get(7)) + 8 + 3;
                boolean done = total > 0 && bytes.size() >= total;
                // Unspaced bytes are taken two characters at a time until the text stops being hex
                // or the declared total is reached.
                if (!done && !spaced) { i += 2; continue; }
                // A spaced frame goes on only while one space is followed by another byte.
                if (!done && i + 4 < text.length() && text.charAt(i + 2) == ' ' && isByte(text, i + 3)) {
                    i += 3;
                    continue;
                }
                // Reached after the last wanted byte, or when a spaced byte is not followed by
                // exactly one space and another byte; e.g. "7E 96 69  01" ends after 69 because
                // two spaces follow.
                i += 2;
                break;
            }
            int end = i;
            int[] bytes_ = new int[bytes.size()];
            for (int j = 0; j < bytes_.length; j++) bytes_[j] = bytes.get(j);
            frames.add(new Frame(matcher.start(), end, spaced, bytes_));
            // Taking the max with start + 1 ensures the next search begins past this header.
            pos = Math.max(end, matcher.start() + 1);
        }
        return frames;
    }
    // Private body ranges per command (inclusive body offsets), chosen by the
    // declared body length where one layout is known; otherwise everything from
    // the given offset. null: nothing in that command's body is masked.
    private static final int TO_END = Integer.MAX_VALUE;

    /**
     * redact passes the declared body length. 0xA3 (163) and 0x9C (156) are the body lengths that
     * digitalBody takes and produces, and only those lengths get narrow ranges.
     */
    static int[][] privateRanges(int cmd, int bodyLength) {
        switch (cmd) {
            case 0x22:
                return bodyLength == 0xA3
                        ? new int[][]{{8, 11}, {0x8C, 0x8F}, {0x97, 0x9E}}
                        : new int[][]{{8, TO_END}};
            case 0x29: case 0x2B: case 0x2C: case 0x2D:
                return new int[][]{{0, TO_END}};
            case 0x07:
                return new int[][]{{0, TO_END}};
            case 0x10: case 0x11:
                return new int[][]{{0, TO_END}};
            case 0x36:
                return bodyLength == 0x9C
                        ? new int[][]{{9, 12}, {15, 18}, {20, 27}}
                        : new int[][]{{9, TO_END}};
            default:
                return null;
        }
    }

    /** Returns the text with private bytes of route-1 frames, and their checksum,
     *  masked: each hidden byte's two hex digits become '##'. */
    public static String redact(String text) {
        List<Frame> frames = find(text);
        if (frames.isEmpty()) return text;
        StringBuilder result = new StringBuilder(text);
        for (Frame f : frames) {
            if (f.route() != 1 || f.bytes.length <= 8) continue;
            int[][] ranges = privateRanges(f.cmd(), f.declaredLen);
            if (ranges == null) continue;
            boolean[] hidden = new boolean[f.bytes.length];
            // Body offsets shift by 8 to frame indexes; e.g. cmd 0x36 with length 0x9C hides body
            // bytes 9..12 as frame bytes 17..20.
            for (int[] range : ranges) for (int k = range[0] + 8;
                    k < f.bytes.length && (range[1] == TO_END || k <= range[1] + 8); k++) hidden[k] = true;
            // The two checksum bytes follow the declared body at 8 + length and are hidden in
            // every frame that has private ranges.
            int checksum = Math.max(0, f.declaredLen) + 8;
            for (int k = checksum; k < checksum + 2 && k < f.bytes.length; k++) hidden[k] = true;
            for (int k = 0; k < f.bytes.length; k++) if (hidden[k]) {
                // Each byte takes 3 characters in a spaced frame and 2 in an unspaced one, so byte
                // k starts at start + pitch × k; this holds because find accepts only single
                // spaces.
                int on = f.start + (f.spaced ? 3 : 2) * k;
                result.setCharAt(on, '#');
                result.setCharAt(on + 1, '#');
            }
        }
        return result.toString();
    }

    /** {start, end} of every frame candidate. */
    static List<int[]> spans(String text) {
        List<int[]> spans = new ArrayList<>();
        for (Frame f : find(text)) spans.add(new int[]{f.start, f.end});
        return spans;
    }

    /** A summary of the module's replies in the stock app's log: how many, the
     *  version text, and which commands were accepted (first body byte 0) or
     *  refused. null when there are none. */
    public static String answers(String text) {
        if (text == null) return null;
        Map<Integer, Integer> replies = new LinkedHashMap<>();
        int total = 0;
        String version = null;
        // Each line is searched on its own, so no frame spans two lines.
        for (String line : text.split("\n")) for (Frame frame : find(line)) {
            // Only route-1 replies with at least one byte past the 8-byte lead count toward the
            // total.
            if (frame.route() != 1 || !frame.reply() || frame.bytes.length <= 8) continue;
            total++;
            int[] body = frame.body();
            if (frame.cmd() == 0x34 || frame.cmd() == 0x25) {
                StringBuilder ascii = new StringBuilder();
                // Collects the first run of printable characters and stops at the first control
                // byte after the run has begun.
                for (int byte_ : body)
                    if (byte_ >= 32 && byte_ < 127) ascii.append((char) byte_);
                    else if (ascii.length() > 0) break;
                // A later version reply of 3 or more characters replaces an earlier one.
                if (ascii.length() >= 3) version = ascii.toString().trim();
                continue;
            }
            // putIfAbsent keeps the first answer to each command; a masked first byte (-1) is
            // ignored.
            if (body.length >= 1 && body[0] >= 0) replies.putIfAbsent(frame.cmd(), body[0]);
        }
        if (total == 0) return null;
        StringBuilder out = new StringBuilder("the module answered the stock app ")
                .append(total).append(total == 1 ? " time" : " times")
                .append(" (Agold frames in its log");
        if (version != null) out.append("; version ").append(version);
        StringBuilder accepted = new StringBuilder();
        StringBuilder refused = new StringBuilder();
        // Commands appear in the order first answered, e.g. " 0x2C 0x2E accepted".
        for (Map.Entry<Integer, Integer> reply : replies.entrySet())
            (reply.getValue() == 0 ? accepted : refused)
                    .append(String.format(Locale.US, " 0x%02X", reply.getKey()));
        if (accepted.length() > 0) out.append(';').append(accepted).append(" accepted");
        if (refused.length() > 0) out.append(';').append(refused).append(" refused");
        return out.append(')').toString();
    }

    private static boolean isByte(String s, int i) {
        char a = s.charAt(i), b = s.charAt(i + 1);
        return (isHex(a) && isHex(b)) || (a == '#' && b == '#');
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }
}
