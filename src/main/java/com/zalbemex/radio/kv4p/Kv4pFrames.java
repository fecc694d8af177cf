/*
 * The kv4p wire format, protocol version 1, for both ends of the line. Every frame is
 * 6B 34 | type | length (LE16) | payload | CRC-16/CCITT (LE16, over type, length and payload).
 * The radio sends HELLO (on connect or after a restart), STATE (whenever it changes, and in reply
 * to PROBE), RX_AUDIO (one 128-byte ADPCM block of 16 kHz audio), TX_ACK (the next TX audio block
 * it wants), AX25, DIGITAL and DEBUG. The host sends SET (the whole desired state, with the
 * sequence number the radio echoes as appliedSequence), PROBE and TX_AUDIO (block number and one
 * ADPCM block). SET and STATE share one layout, DeviceState; all numbers are little-endian.
 */
package com.zalbemex.radio.kv4p;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Frames, HELLO, STATE and the ADPCM audio blocks of the kv4p line. */
public final class Kv4pFrames {
    private Kv4pFrames() {}

    /** The protocol version this app speaks. */
    static final int PROTOCOL = 1;

    static final int SYNC0 = 0x6B, SYNC1 = 0x34;
    /** Longest payload; a header claiming more is noise. */
    static final int MAX_PAYLOAD = 1024;

    // radio -> host
    static final int HELLO = 0x01, STATE = 0x02, RX_AUDIO = 0x03, TX_ACK = 0x04,
            AX25 = 0x05, DIGITAL = 0x06, DEBUG = 0x07;
    // host -> radio
    static final int SET = 0x10, PROBE = 0x11, TX_AUDIO = 0x12;

    /** One ADPCM block: predictor (LE16), step index, 0, then two samples a byte. */
    static final int BLOCK_BYTES = 128;
    static final int BLOCK_SAMPLES = (BLOCK_BYTES - 4) * 2;

    /** A whole frame around the payload. */
    static byte[] frame(int type, byte[] payload) {
        int n = payload.length;
        byte[] f = new byte[7 + n];
        f[0] = (byte) SYNC0;
        f[1] = (byte) SYNC1;
        f[2] = (byte) type;
        f[3] = (byte) n;
        f[4] = (byte) (n >> 8);
        System.arraycopy(payload, 0, f, 5, n);
        int crc = crc(f, 2, 3 + n);
        f[5 + n] = (byte) crc;
        f[6 + n] = (byte) (crc >> 8);
        return f;
    }

    /** CRC-16/CCITT-FALSE (poly 0x1021, start 0xFFFF). */
    static int crc(byte[] b, int off, int len) {
        int c = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            c ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) c = (c & 0x8000) != 0 ? (c << 1) ^ 0x1021 : c << 1;
        }
        return c & 0xFFFF;
    }

    /** Cuts frames out of a byte stream, resyncing on noise. */
    static final class Decoder {
        interface Sink { void frame(int type, byte[] payload); }

        private byte[] buf = new byte[4096];
        private int n;
        /** Bytes dropped as noise or as frames with a bad CRC. */
        private long garbled;

        long garbled() { return garbled; }

        void reset() { n = 0; }

        void feed(byte[] b, int off, int len, Sink sink) {
            if (n + len > buf.length) buf = java.util.Arrays.copyOf(buf, Math.max(buf.length * 2, n + len));
            System.arraycopy(b, off, buf, n, len);
            n += len;
            int i = 0;
            while (n - i >= 2) {
                if ((buf[i] & 0xFF) != SYNC0 || (buf[i + 1] & 0xFF) != SYNC1) { i++; garbled++; continue; }
                if (n - i < 5) break;
                int plen = (buf[i + 3] & 0xFF) | (buf[i + 4] & 0xFF) << 8;
                if (plen > MAX_PAYLOAD) { i++; garbled++; continue; }
                if (n - i < 7 + plen) break;
                int want = (buf[i + 5 + plen] & 0xFF) | (buf[i + 6 + plen] & 0xFF) << 8;
                if (crc(buf, i + 2, 3 + plen) != want) { i++; garbled++; continue; }
                byte[] p = java.util.Arrays.copyOfRange(buf, i + 5, i + 5 + plen);
                int type = buf[i + 2] & 0xFF;
                i += 7 + plen;
                sink.frame(type, p);
            }
            // A lone first sync byte at the end stays for the next feed.
            if (i > 0) {
                System.arraycopy(buf, i, buf, 0, n - i);
                n -= i;
            }
        }
    }

    /** The radio's state as a STATE report gives it, and the host's wanted state in a SET. */
    public static final class DeviceState {
        /** Flags the host sets. */
        static final int PTT = 1;
        /** Flags only the radio reports. */
        static final int TRANSMITTING = 0x1000, SQUELCHED = 0x2000, PHYSICAL_PTT = 0x4000;
        static final int BYTES = 24;

        /** STATE: the newest SET applied; SET: this write's sequence number. */
        public long appliedSequence;
        public int flags, bandwidth, ctcssTx, ctcssRx, squelch, mode, lastError, rssi;
        public float txMhz, rxMhz;
        /** 'f' module found, 'x' missing. */
        public char moduleStatus;

        public boolean squelched() { return (flags & SQUELCHED) != 0; }
        public boolean transmitting() { return (flags & TRANSMITTING) != 0; }
        public boolean physicalPtt() { return (flags & PHYSICAL_PTT) != 0; }

        byte[] encode() {
            ByteBuffer b = ByteBuffer.allocate(BYTES).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt((int) appliedSequence).putShort((short) flags).put((byte) bandwidth)
                    .putFloat(txMhz).putFloat(rxMhz).put((byte) ctcssTx).put((byte) ctcssRx)
                    .put((byte) squelch).put((byte) moduleStatus).put((byte) mode)
                    .put((byte) lastError).put((byte) rssi);
            return b.array();
        }

        /** Reads a state at the buffer's position; null when too short. Later fields are skipped. */
        static DeviceState decode(ByteBuffer b) {
            if (b.remaining() < BYTES) return null;
            DeviceState s = new DeviceState();
            s.appliedSequence = b.getInt() & 0xFFFFFFFFL;
            s.flags = b.getShort() & 0xFFFF;
            s.bandwidth = b.get() & 0xFF;
            s.txMhz = b.getFloat();
            s.rxMhz = b.getFloat();
            s.ctcssTx = b.get() & 0xFF;
            s.ctcssRx = b.get() & 0xFF;
            s.squelch = b.get() & 0xFF;
            s.moduleStatus = (char) (b.get() & 0xFF);
            s.mode = b.get() & 0xFF;
            s.lastError = b.get() & 0xFF;
            s.rssi = b.get() & 0xFF;
            return s;
        }

        static DeviceState decode(byte[] payload) {
            return decode(ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN));
        }
    }

    /**
     * HELLO: protocol, oldest host protocol it still works with, firmware (LE16), window
     * (TX audio blocks the radio buffers), features (LE16), min and max MHz (floats), module
     * status, then the radio's state.
     */
    public static final class Hello {
        static final int BYTES = 16;

        public byte[] raw;
        public DeviceState state;
        int protocol, compatible;
        public int firmware, windowSize, features;
        public float minMhz, maxMhz;
        public char moduleStatus;

        /** Feature bits: 1 high/low power, 2 PTT button, 4 AFSK in the radio, 8 FreeDV. */
        public boolean has(int bit) { return (features & bit) != 0; }

        /** A UHF module (400-480 MHz) rather than VHF. */
        public boolean uhf() { return minMhz >= 300; }

        /** The HELLO in a payload, or null when it is too short to be one. */
        public static Hello decode(byte[] raw) {
            if (raw == null || raw.length < BYTES) return null;
            ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
            Hello h = new Hello();
            h.raw = raw.clone();
            h.protocol = b.get() & 0xFF;
            h.compatible = b.get() & 0xFF;
            h.firmware = b.getShort() & 0xFFFF;
            h.windowSize = b.get() & 0xFF;
            h.features = b.getShort() & 0xFFFF;
            h.minMhz = b.getFloat();
            h.maxMhz = b.getFloat();
            h.moduleStatus = (char) (b.get() & 0xFF);
            h.state = DeviceState.decode(b);
            return h;
        }
    }

    // IMA ADPCM, one self-contained block at a time.
    private static final int[] STEP = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552,
            1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484,
            7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385,
            24623, 27086, 29794, 32767 };
    private static final int[] INDEX = { -1, -1, -1, -1, 2, 4, 6, 8 };

    /** Step-size state carried from one block to the next by an encoder. */
    static final class Adpcm {
        private int predictor, index;

        /** BLOCK_SAMPLES samples from pcm[off] into one BLOCK_BYTES block. */
        byte[] encode(short[] pcm, int off) {
            byte[] out = new byte[BLOCK_BYTES];
            out[0] = (byte) predictor;
            out[1] = (byte) (predictor >> 8);
            out[2] = (byte) index;
            for (int i = 0; i < BLOCK_SAMPLES; i++) {
                int step = STEP[index];
                int diff = pcm[off + i] - predictor;
                int code = 0;
                if (diff < 0) { code = 8; diff = -diff; }
                int delta = step >> 3;
                if (diff >= step) { code |= 4; diff -= step; delta += step; }
                if (diff >= step >> 1) { code |= 2; diff -= step >> 1; delta += step >> 1; }
                if (diff >= step >> 2) { code |= 1; delta += step >> 2; }
                predictor = clamp(predictor + ((code & 8) != 0 ? -delta : delta));
                index = Math.max(0, Math.min(88, index + INDEX[code & 7]));
                out[4 + i / 2] |= (byte) ((i & 1) == 0 ? code : code << 4);
            }
            return out;
        }

        /** A block back to BLOCK_SAMPLES samples; false when it is not a block. */
        static boolean decode(byte[] block, short[] out) {
            if (block.length != BLOCK_BYTES || (block[2] & 0xFF) > 88) return false;
            int pred = (short) ((block[0] & 0xFF) | block[1] << 8);
            int idx = block[2] & 0xFF;
            for (int i = 0; i < BLOCK_SAMPLES; i++) {
                int code = (block[4 + i / 2] >> ((i & 1) == 0 ? 0 : 4)) & 0x0F;
                int step = STEP[idx];
                int delta = step >> 3;
                if ((code & 4) != 0) delta += step;
                if ((code & 2) != 0) delta += step >> 1;
                if ((code & 1) != 0) delta += step >> 2;
                pred = clamp(pred + ((code & 8) != 0 ? -delta : delta));
                idx = Math.max(0, Math.min(88, idx + INDEX[code & 7]));
                out[i] = (short) pred;
            }
            return true;
        }

        private static int clamp(int v) { return Math.max(-32768, Math.min(32767, v)); }
    }

    /** TX_AUDIO payload: block number (LE16), then the block. */
    static byte[] txAudio(int blockNo, byte[] block) {
        ByteArrayOutputStream o = new ByteArrayOutputStream(2 + block.length);
        o.write(blockNo);
        o.write(blockNo >> 8);
        o.write(block, 0, block.length);
        return o.toByteArray();
    }
}
