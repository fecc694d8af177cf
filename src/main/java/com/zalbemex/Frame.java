/*
 * Builds and parses the command frame described in the class comment. encode lays out head,
 * command, rw, sr, an empty checksum slot, length, body and tail, then fills in the checksum
 * computed over the finished array. tryDecode checks head, length bound, tail and checksum in that
 * order, and returns the bytes consumed, 0 for more data, or -1 to skip.
 */
package com.zalbemex;

import java.util.Locale;

/** One command frame: 0x68 cmd rw sr checksum length body 0x10, with
 *  big-endian checksum and length. */
public final class Frame {

    public static final byte HEAD = 0x68;
    public static final byte TAIL = 0x10;

    public final int cmd;
    public final int rw;
    public final int sr;
    public final byte[] body;

    public Frame(int cmd, int rw, int sr, byte[] body) {
        // Only cmd is masked to a byte; rw and sr are kept as given and are truncated only when
        // encoded.
        this.cmd = cmd & 0xFF;
        this.rw = rw;
        this.sr = sr;
        // A null body becomes empty, so encode and toString never see null.
        this.body = body == null ? new byte[0] : body;
    }

    public static Frame request(int cmd, byte... body) {
        // Requests always carry rw = 1 and sr = 1.
        return new Frame(cmd, 1, 1, body);
    }

    /** HEAD cmd rw sr CKH CKL LH LL body TAIL */
    public byte[] encode() {
        byte[] f = new byte[9 + body.length];
        f[0] = HEAD;
        f[1] = (byte) cmd;
        f[2] = (byte) rw;
        f[3] = (byte) sr;
        f[6] = (byte) (body.length >> 8);
        f[7] = (byte) body.length;
        System.arraycopy(body, 0, f, 8, body.length);
        f[f.length - 1] = TAIL;
        // Bytes 4 and 5 are still zero here, and checksum skips them anyway. For example,
        // request(1) is 68 01 01 01 __ __ 00 00 10, and its words 0x6801 + 0x0101 + 0x1000 (the
        // odd tail byte as the high half) sum to 0x7902, whose complement is 0x86FD.
        int ck = checksum(f, 0, f.length);
        f[4] = (byte) (ck >> 8);
        f[5] = (byte) ck;
        return f;
    }

    /** The frame's checksum excluding the two checksum bytes; complement of the
     *  16-bit running sum. */
    static int checksum(byte[] f, int off, int len) {
        long s = 0;
        int i = 0;
        while (i + 1 < len) {
            // Pairs start at even indexes, so positions 4 and 5 fall in one pair and count as
            // zero; this lets encode and tryDecode share the same sum.
            int hi = (i == 4) ? 0 : (f[off + i] & 0xFF);
            int lo = (i + 1 == 5) ? 0 : (f[off + i + 1] & 0xFF);
            s += (hi << 8) | lo;
            i += 2;
        }
        if (i < len) s += (f[off + i] & 0xFF) << 8;
        while (s >> 16 > 0) s = (s & 0xFFFF) + (s >> 16);
        return (int) ((~s) & 0xFFFF);
    }

    /**
     * Try to decode one frame at {@code buf[off]}.
     *   > 0  : frame length consumed (1.. ) — frame placed in {@code out[0]}
     *   == 0 : need more data (partial frame at this offset)
     *   < 0  : no frame here — caller should skip one byte and try again
     */
    public static int tryDecode(byte[] buf, int off, int avail, Frame[] out) {
        // Fewer than 9 bytes cannot hold a frame, so wait only if they start with the head byte.
        if (avail < 9) return buf[off] == HEAD ? 0 : -1;
        if (buf[off] != HEAD) return -1;
        int len = ((buf[off + 6] & 0xFF) << 8) | (buf[off + 7] & 0xFF);
        if (len > 1024) return -1;           // implausible — treat as noise
        int total = 9 + len;
        if (avail < total) return 0;
        if (buf[off + total - 1] != TAIL) return -1;
        int want = ((buf[off + 4] & 0xFF) << 8) | (buf[off + 5] & 0xFF);
        // The checksum is recomputed over the whole frame, with the stored checksum bytes counted
        // as zero.
        if (checksum(buf, off, total) != want) return -1;
        byte[] body = new byte[len];
        System.arraycopy(buf, off + 8, body, 0, len);
        out[0] = new Frame(buf[off + 1] & 0xFF, buf[off + 2] & 0xFF,
                buf[off + 3] & 0xFF, body);
        return total;
    }

    // --- pretty-printing for the diagnostic ---------------------------------

    public static String hex(byte[] b, int max) {
        StringBuilder sb = new StringBuilder();
        // max must not exceed b.length; toString caps it at the body length and at 24.
        for (int i = 0; i < max; i++) sb.append(String.format(Locale.US, "%02X ", b[i] & 0xFF));
        return sb.toString().trim();
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.US, "cmd=0x%02X rw=%d sr=%d len=%d [%s]",
                cmd, rw, sr, body.length, hex(body, Math.min(body.length, 24)));
    }
}
