/*
 * The B2 compressed form of a Winlink message: LZHUF (a 4096-byte sliding window with matches of
 * 3 to 60 bytes, coded with an adaptive Huffman tree of 314 symbols and a fixed code for the top
 * six bits of each match position), behind a six-byte header. The header holds a CRC-16 (CCITT,
 * start 0) of everything after it, low byte first, then the uncompressed length as four bytes,
 * low byte first. compressB2 writes that form and decompressB2 checks and reads it back.
 */
package com.zalbemex.radio.winlink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** LZHUF compression with the B2 header, as B2fClient sends and receives message bodies. */
public final class Lzhuf {

    /** Window size, longest match, and the longest match still sent as literals. */
    private static final int N = 4096, F = 60, THRESHOLD = 2;
    /** Literals 0..255 and the match lengths 3..60, as symbols of the tree. */
    private static final int N_CHAR = 256 - THRESHOLD + F;
    private static final int T = N_CHAR * 2 - 1, R = T - 1, MAX_FREQ = 0x8000;

    /** Code lengths of the upper six bits of a position; the codes follow canonically. */
    private static final int[] P_LEN = new int[64], P_CODE = new int[64];
    /** By the next eight bits of the stream: the upper six bits and the code length. */
    private static final int[] D_CODE = new int[256], D_LEN = new int[256];

    static {
        // 1 code of 3 bits, 3 of 4, 8 of 5, 12 of 6, 24 of 7 and 16 of 8 bits.
        int[] counts = {1, 3, 8, 12, 24, 16};
        for (int len = 3, i = 0, code = 0; len <= 8; len++, code <<= 1)
            for (int k = 0; k < counts[len - 3]; k++, i++, code++) {
                P_LEN[i] = len;
                P_CODE[i] = code << (8 - len);
                for (int b = P_CODE[i]; b < P_CODE[i] + (1 << (8 - len)); b++) {
                    D_CODE[b] = i;
                    D_LEN[b] = len;
                }
            }
    }

    private Lzhuf() {}

    /** The message in the B2 compressed form. */
    public static byte[] compressB2(byte[] message) {
        Huff h = new Huff();
        BitsOut out = new BitsOut();
        int n = message.length;
        int[] head = new int[1 << 12], prev = new int[n];
        Arrays.fill(head, -1);
        for (int i = 0; i < n; ) {
            int bestLen = 0, bestDist = 0, max = Math.min(F, n - i);
            if (max > THRESHOLD) {
                int hash = hash(message, i), steps = 0;
                for (int p = head[hash]; p >= 0 && i - p < N && steps++ < 256; p = prev[p]) {
                    int l = 0;
                    while (l < max && message[p + l] == message[i + l]) l++;
                    if (l > bestLen) { bestLen = l; bestDist = i - p; }
                    if (l == max) break;
                }
            }
            if (bestLen <= THRESHOLD) {
                bestLen = 1;
                h.encode(out, message[i] & 0xFF);
            } else {
                h.encode(out, 255 - THRESHOLD + bestLen);
                int pos = bestDist - 1;   // the decoder copies from r - pos - 1
                out.put(P_LEN[pos >> 6], P_CODE[pos >> 6] >> (8 - P_LEN[pos >> 6]));
                out.put(6, pos & 0x3F);
            }
            // Every passed position goes into the hash chains, so later matches can start there.
            for (int k = 0; k < bestLen; k++, i++)
                if (i + THRESHOLD < n) {
                    int hash = hash(message, i);
                    prev[i] = head[hash];
                    head[hash] = i;
                }
        }
        byte[] body = out.finish();
        byte[] b2 = new byte[6 + body.length];
        for (int k = 0; k < 4; k++) b2[2 + k] = (byte) (n >>> (8 * k));
        System.arraycopy(body, 0, b2, 6, body.length);
        int crc = crc16(b2, 2);
        b2[0] = (byte) crc;
        b2[1] = (byte) (crc >> 8);
        return b2;
    }

    /** The message from its B2 compressed form; IOException when it is damaged. */
    public static byte[] decompressB2(byte[] b2) throws IOException {
        if (b2.length < 6) throw new IOException("compressed message too short");
        if (crc16(b2, 2) != ((b2[0] & 0xFF) | (b2[1] & 0xFF) << 8))
            throw new IOException("compressed message CRC error");
        long size = 0;
        for (int k = 0; k < 4; k++) size |= (long) (b2[2 + k] & 0xFF) << (8 * k);
        Huff h = new Huff();
        BitsIn in = new BitsIn(b2, 6);
        byte[] ring = new byte[N];
        Arrays.fill(ring, 0, N - F, (byte) ' ');
        int r = N - F;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (long done = 0; done < size; ) {
            int c = h.decode(in);
            if (c < 256) {
                out.write(c);
                ring[r] = (byte) c;
                r = (r + 1) & (N - 1);
                done++;
                continue;
            }
            int top = in.bits(8), len = D_LEN[top], low = top;
            for (int k = 0; k < len - 2; k++) low = (low << 1) | in.bits(1);
            int pos = D_CODE[top] << 6 | (low & 0x3F);
            int from = (r - pos - 1) & (N - 1);
            for (int k = 0; k < c - 255 + THRESHOLD && done < size; k++, done++) {
                byte b = ring[(from + k) & (N - 1)];
                out.write(b);
                ring[r] = b;
                r = (r + 1) & (N - 1);
            }
        }
        return out.toByteArray();
    }

    private static int hash(byte[] a, int i) {
        return ((a[i] & 0xFF) << 4 ^ (a[i + 1] & 0xFF) << 2 ^ (a[i + 2] & 0xFF)) & 0xFFF;
    }

    /** CRC-16 CCITT (polynomial 0x1021, start 0) of a[from..]. */
    private static int crc16(byte[] a, int from) {
        int crc = 0;
        for (int i = from; i < a.length; i++) {
            crc ^= (a[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xFFFF;
    }

    /** The adaptive Huffman tree both sides keep in step: leaves are son[] values >= T. */
    private static final class Huff {
        final int[] freq = new int[T + 1], son = new int[T], prnt = new int[T + N_CHAR];

        Huff() {
            for (int i = 0; i < N_CHAR; i++) {
                freq[i] = 1;
                son[i] = i + T;
                prnt[i + T] = i;
            }
            for (int i = 0, j = N_CHAR; j <= R; i += 2, j++) {
                freq[j] = freq[i] + freq[i + 1];
                son[j] = i;
                prnt[i] = prnt[i + 1] = j;
            }
            freq[T] = 0xFFFF;
            prnt[R] = 0;
        }

        void encode(BitsOut out, int c) {
            int code = 0, len = 0;
            // From the leaf up to the root; an odd node is the larger brother, bit 1.
            for (int k = prnt[c + T]; k != R; k = prnt[k], len++)
                code |= (k & 1) << len;
            out.put(len, code);
            update(c);
        }

        int decode(BitsIn in) throws IOException {
            int c = son[R];
            while (c < T) c = son[c + in.bits(1)];
            c -= T;
            update(c);
            return c;
        }

        /** Halves the counts and rebuilds the tree once the root reaches MAX_FREQ. */
        private void reconst() {
            int j = 0;
            for (int i = 0; i < T; i++)
                if (son[i] >= T) {
                    freq[j] = (freq[i] + 1) / 2;
                    son[j] = son[i];
                    j++;
                }
            for (int i = 0; j < T; i += 2, j++) {
                int f = freq[i] + freq[i + 1], k = j - 1;
                while (f < freq[k]) k--;
                k++;
                System.arraycopy(freq, k, freq, k + 1, j - k);
                freq[k] = f;
                System.arraycopy(son, k, son, k + 1, j - k);
                son[k] = i;
            }
            for (int i = 0; i < T; i++) {
                int k = son[i];
                if (k >= T) prnt[k] = i;
                else prnt[k] = prnt[k + 1] = i;
            }
        }

        /** Counts symbol c and swaps nodes up the tree so the counts stay in order. */
        private void update(int c) {
            if (freq[R] == MAX_FREQ) reconst();
            c = prnt[c + T];
            do {
                int k = ++freq[c], l = c + 1;
                if (k > freq[l]) {
                    while (k > freq[++l]) { }
                    l--;
                    freq[c] = freq[l];
                    freq[l] = k;
                    int i = son[c];
                    prnt[i] = l;
                    if (i < T) prnt[i + 1] = l;
                    int j = son[l];
                    son[l] = i;
                    prnt[j] = c;
                    if (j < T) prnt[j + 1] = c;
                    son[c] = j;
                    c = l;
                }
            } while ((c = prnt[c]) != 0);
        }
    }

    /** Bits written first-come most significant; the last byte is padded with zeros. */
    private static final class BitsOut {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int acc, count;

        /** The low len bits of code, highest first. */
        void put(int len, int code) {
            for (int k = len - 1; k >= 0; k--) {
                acc = acc << 1 | (code >> k & 1);
                if (++count == 8) { bytes.write(acc); acc = count = 0; }
            }
        }

        byte[] finish() {
            if (count > 0) bytes.write(acc << (8 - count));
            return bytes.toByteArray();
        }
    }

    private static final class BitsIn {
        final byte[] a;
        int at, bit;

        BitsIn(byte[] a, int from) { this.a = a; at = from; }

        int bits(int n) throws IOException {
            int v = 0;
            for (int k = 0; k < n; k++) {
                if (at >= a.length) throw new IOException("compressed message truncated");
                v = v << 1 | (a[at] >> (7 - bit) & 1);
                if (++bit == 8) { bit = 0; at++; }
            }
            return v;
        }
    }
}
