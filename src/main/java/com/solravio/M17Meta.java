/*
 * Turns the 14-byte META field of an M17 Link Setup Frame into display text, either as one plain
 * string or as up to four 13-byte control-type blocks placed in slot order. Collector holds the
 * state across a transmission: lsf takes a whole LSF, and frame rebuilds one from six 5-byte LICH
 * fragments carried by stream frames, checks its CRC, then passes it to lsf. Collector returns
 * text only when it differs from what it last returned, so callers can display every non-null
 * result.
 */
package com.solravio;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * M17 Link-Setup-Frame META field — 14 bytes starting at byte 14 of the LSF —
 * read as text: either one plain NUL-padded UTF-8 string, or up to four
 * control-type 13-byte blocks joined in order. Also reassembles the LSF from
 * stream LICH fragments.
 */
public final class M17Meta {
    /** One control-type LSF-block payload in bytes. */
    public static final int BLOCK = 13;

    private M17Meta() {}

    /**
     * Control byte: high nibble is the mask of blocks in use (1, 3, 7 or 15),
     * low nibble a single bit naming this block, which must lie inside the mask.
     */
    public static boolean isControl(int type) {
        // Example: 0x32 has mask 3 (blocks 0 and 1) and frame bit 2 (block 1), which lies inside
        // the mask, so it is a control byte; 0x34 names block 2 outside mask 3 and is not.
        int mask = (type >> 4) & 0xF;
        int frame = type & 0xF;
        return (mask == 0b0001 || mask == 0b0011 || mask == 0b0111 || mask == 0b1111)
                && Integer.bitCount(frame) == 1
                && (frame & mask) != 0;
    }

    /** Trimmed printable UTF-8 text, or null if empty, with control characters or invalid UTF-8. */
    static String text(byte[] meta, int off, int len) {
        // Trailing NUL and space padding is dropped before any check, so an all-padding field
        // gives null.
        int end = off + len;
        while (end > off && (meta[end - 1] == 0 || meta[end - 1] == ' ')) end--;
        if (end == off) return null;
        for (int i = off; i < end; i++) {
            int c = meta[i] & 0xFF;
            if (c == 0) { end = i; break; }    // embedded NUL ends the string
            // Bytes 0x80 and above pass here so multi-byte UTF-8 survives; decoding then turns
            // malformed sequences into U+FFFD, which rejects the whole string.
            if (c < 0x20 || c == 0x7F) return null;
        }
        String s = new String(meta, off, end - off, StandardCharsets.UTF_8).trim();
        if (s.isEmpty() || s.indexOf('\uFFFD') >= 0) return null;
        return s;
    }

    /** Text from a complete 14-octet META segment, or null if it isn't text. */
    public static String single(int type, byte[] meta) {
        if (!textType(type)) return null;
        // meta must hold at least 28 bytes, since the field spans bytes 14 to 27.
        int tag = meta[14] & 0xFF;
        // With a control byte, only block 0 (frame bit 0001) is read on its own, from the 13 bytes
        // after the tag; later blocks need Collector.
        if (isControl(tag)) return (tag & 0x0F) == 0b0001 ? text(meta, 15, BLOCK) : null;
        return text(meta, 14, BLOCK + 1);
    }

    /** Drops an incomplete trailing UTF-8 sequence: block boundaries can split a character. */
    static byte[] trimPartialUtf8(byte[] b) {
        int i = b.length - 1, cont = 0;
        // Walks back over continuation bytes to the lead byte. Ending in E2 82 gives one
        // continuation against two needed, so the cut falls at E2; E2 82 AC is complete and kept.
        while (i >= 0 && (b[i] & 0xC0) == 0x80) { i--; cont++; }
        // A run made only of continuation bytes is returned unchanged.
        if (i < 0) return b;
        int lead = b[i] & 0xFF;
        int need = lead >= 0xF0 ? 3 : lead >= 0xE0 ? 2 : lead >= 0xC0 ? 1 : 0;
        return need > cont ? java.util.Arrays.copyOf(b, i) : b;
    }

    /** True when type bits 3-4 and 5-6 are both zero, i.e. the META field is text. */
    static boolean textType(int type) {
        return ((type >> 3) & 0x03) == 0 && ((type >> 5) & 0x03) == 0;
    }

    /** Reassembles stream LICH fragments into an LSF and collects its META text. */
    public static final class Collector {
        /**
         * Slot n holds the block whose frame bit is 1<<n.
         */
        private final byte[][] blocks = new byte[4][];   // control-type blocks 0..3
        private final byte[][] lich = new byte[6][];     // in-progress stream LSF
        /**
         * used is the mask from the most recent control byte; zero means no control block has been
         * seen and plain text applies.
         */
        private int used;
        private String plain;
        /**
         * Last text returned, used to suppress repeats.
         */
        private String shown;

        /** Process a demodulated LSF; returns newly available text, if any. */
        public String lsf(M17.Lsf lsf) {
            if (lsf == null || !lsf.crcOk || !textType(lsf.type())) return null;
            int tag = lsf.raw[14] & 0xFF;
            if (isControl(tag)) {
                used = (tag >> 4) & 0x0F;
                // The single frame bit picks the slot: 0b0100 gives slot 2.
                int slot = Integer.numberOfTrailingZeros(tag & 0x0F);
                blocks[slot] = java.util.Arrays.copyOfRange(lsf.raw, 15, 15 + BLOCK);
            } else {
                plain = M17Meta.text(lsf.raw, 14, BLOCK + 1);
            }
            String now = text();
            if (now == null || now.equals(shown)) return null;
            shown = now;
            return now;
        }

        /** Process one demodulated frame from a stream transmission. */
        public String frame(M17.Stream packet) {
            if (packet == null || packet.lich == null || packet.lichErrors > 2) return null;
            int idx = packet.lichCount();
            // The counter picks one of six 5-byte fragment slots; any other value is ignored.
            if (idx < 0 || idx > 5) return null;
            lich[idx] = java.util.Arrays.copyOf(packet.lich, 5);
            // Only the last fragment triggers reassembly, so a transmission joined midway waits
            // for a full cycle.
            if (idx != 5) return null;
            byte[] whole = new byte[30];
            for (int i = 0; i < lich.length; i++) {
                if (lich[i] == null) {
                    // A missing fragment discards the whole set, so stale fragments are never
                    // mixed into a later cycle.
                    java.util.Arrays.fill(lich, null);
                    return null;
                }
                System.arraycopy(lich[i], 0, whole, i * 5, 5);
            }
            java.util.Arrays.fill(lich, null);
            // The last two bytes carry the CRC of the first 28, big-endian, compared against
            // M17.crc16.
            boolean ok = M17.crc16(whole, 28)
                    == (((whole[28] & 0xFF) << 8) | (whole[29] & 0xFF));
            return ok ? lsf(new M17.Lsf(whole, true)) : null;
        }

        /** Plain META text, or the text of the leading run of received blocks. */
        public String text() {
            if (used == 0) return plain;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Blocks are joined only while each slot is in the mask and received, so with mask 7
            // and blocks 0 and 2 present only block 0 is used.
            for (int slot = 0; slot < 4 && (used & (1 << slot)) != 0; slot++) {
                if (blocks[slot] == null) break;
                out.write(blocks[slot], 0, BLOCK);
            }
            byte[] text = out.toByteArray();
            if (text.length == 0) return null;
            // A 13-byte boundary can split a character, so an unfinished trailing sequence is
            // removed before decoding.
            text = trimPartialUtf8(text);
            return M17Meta.text(text, 0, text.length);
        }

        public boolean complete() {
            // Complete means every block named in the mask has arrived, or, with no control byte
            // seen, that plain text was decoded.
            if (used == 0) return plain != null;
            for (int slot = 0; slot < 4; slot++)
                if ((used & (1 << slot)) != 0 && blocks[slot] == null) return false;
            return true;
        }
    }
}
