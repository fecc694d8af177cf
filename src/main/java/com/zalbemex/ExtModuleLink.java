/*
 * Frames traffic to a local daemon over two TCP ports: every frame is a 12-byte little-endian
 * header of magic, type and payload length, followed by the payload. wrap and control build
 * outgoing frames. Reader collects incoming bytes and passes each complete frame to a Sink.
 * CommandStreams wraps one command socket so that callers read and write plain bytes: writes
 * become DATA frames, and reads return only the payloads of DATA frames, in order. A single lock
 * orders all writes, so frames sent from different threads never interleave on the wire.
 */
package com.zalbemex;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Locale;

/**
 * Framed wire to the extmodule daemon on localhost: 9980 carries control
 * words and command data, 9985 carries audio control blocks and PCM frames.
 */
final class ExtModuleLink {
    private ExtModuleLink() {
    }

    static final String DAEMON = "/system/bin/extmodule";

    static final String HOST = "127.0.0.1";
    static final int CMD_PORT = 9980;
    static final int AUDIO_PORT = 9985;
    /**
     * Built in the "tcp:" form, so isSocket returns true for it.
     */
    static final String CONTROL_PORT = "tcp:" + HOST + ":" + CMD_PORT;

    /** True for a "tcp:host:port" address. */
    static boolean isSocket(String port) {
        return port != null && port.startsWith("tcp:");
    }

    static final int MAGIC = 0xF12FFE4F;
    static final int TYPE_CONTROL = 0;
    static final int TYPE_DATA = 1;
    /**
     * Three 4-byte words: magic, type and payload length.
     */
    static final int HEADER = 12;
    /**
     * Reader treats any larger length as a false header and resyncs instead of waiting for the
     * payload.
     */
    static final int MAX_PAYLOAD = 16 * 1024;

    static final int CTL_START = 1;
    static final int CTL_STOP = 2;
    static final int CTL_PTT_ON = 3;
    static final int CTL_PTT_OFF = 4;
    static final int CTL_MCU_START = 7;
    static final long RESET_WAIT_MS = 4_000;
    static final long MCU_START_WAIT_MS = 10_000;

    static final int AUDIO_TX_ON = 1;
    static final int AUDIO_TX_OFF = 2;
    static final int AUDIO_RX_ON = 3;
    static final int AUDIO_RX_OFF = 4;
    static final String PROP_32K = "ro.agold.extmodule.32k";

    /** 32 kHz when the property value is truthy, 48 kHz otherwise. */
    static int audioRate(String v) {
        // Null becomes empty and input is trimmed and lower-cased, so " Yes " counts as truthy
        // while null or "2" gives 48000.
        String s = v == null ? "" : v.trim().toLowerCase(Locale.US);
        boolean use32k = s.equals("1") || s.equals("true") || s.equals("yes") || s.equals("on");
        return use32k ? 32000 : 48000;
    }

    static int frameBytes(int rate) {
        // rate/100 samples is one hundredth of a second, at four bytes per sample: 48000 gives 480
        // * 4 = 1920 bytes, and 32000 gives 1280.
        return (rate / 100) * 4;
    }

    /** Frame: magic, type and payload length (all little-endian), then the payload. */
    static byte[] wrap(int type, byte[] payload, int off, int len) {
        byte[] out = new byte[HEADER + len];
        putLe(out, 0, MAGIC);
        putLe(out, 4, type);
        putLe(out, 8, len);
        // The caller must ensure that off + len lies within payload; the header always declares
        // exactly len bytes.
        System.arraycopy(payload, off, out, HEADER, len);
        return out;
    }

    static byte[] wrap(int type, byte[] payload) {
        return wrap(type, payload, 0, payload.length);
    }

    /** A CONTROL frame carrying one little-endian word. */
    static byte[] control(int word) {
        // For example, control(CTL_START) yields a 16-byte frame: header type 0, length 4, then
        // the bytes 1, 0, 0, 0.
        byte[] p = new byte[4];
        putLe(p, 0, word);
        return wrap(TYPE_CONTROL, p);
    }

    /**
     * Writes the low byte first; getLe reverses this.
     */
    static void putLe(byte[] b, int o, int v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >> 8);
        b[o + 2] = (byte) (v >> 16);
        b[o + 3] = (byte) (v >> 24);
    }

    static int getLe(byte[] b, int o) {
        // Each byte is masked with 0xff so that sign extension of negative bytes does not corrupt
        // the higher bits.
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8
                | (b[o + 2] & 0xff) << 16 | (b[o + 3] & 0xff) << 24;
    }

    /** Accumulates bytes and hands out complete frames, resyncing on the magic. */
    static final class Reader {
        /**
         * buf is valid only during the call, because feed compacts and reuses its array
         * afterwards; copy anything that must be kept.
         */
        interface Sink {
            void message(int type, byte[] buf, int off, int len);
        }

        /**
         * Grows as needed to hold unparsed bytes; it never shrinks.
         */
        private byte[] buf = new byte[8 * 1024];
        /**
         * Count of valid bytes at the start of buf not yet consumed as frames.
         */
        private int filled;
        /** Diagnostic: bytes skipped while no valid frame header was visible. */
        long skipped;

        void feed(byte[] c, int off, int n, Sink sink) {
            int need = filled + n;
            // Grows to at least double the size, so repeated small feeds do not copy the array
            // each time.
            if (need > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, need));
            System.arraycopy(c, off, buf, filled, n);
            filled += n;
            int i = 0;
            while (filled - i >= HEADER) {
                // Moves ahead one byte at a time until the four bytes at i match MAGIC.
                if (getLe(buf, i) != MAGIC) { i++; skipped++; continue; }
                int type = getLe(buf, i + 4);
                int len = getLe(buf, i + 8);
                // A matching magic with an impossible length is treated as chance data, so the
                // scan moves past it by one byte.
                if (len < 0 || len > MAX_PAYLOAD) { i++; skipped++; continue; }
                // The frame is incomplete. For example, a header that declares length 4 but has
                // only 2 payload bytes so far stops here, and the next feed delivers it.
                if (filled - i < HEADER + len) break;
                sink.message(type, buf, i + HEADER, len);
                i += HEADER + len;
            }
            // Moves the unconsumed tail, such as a partial frame or fewer than 12 bytes, to the
            // front for the next feed.
            if (i > 0) {
                System.arraycopy(buf, i, buf, 0, filled - i);
                filled -= i;
            }
        }
    }

    static Socket connect(int port, int timeoutMs) throws IOException {
        Socket sock = new Socket();
        // Turns off Nagle's algorithm, so small control frames go out at once.
        sock.setTcpNoDelay(true);
        sock.setKeepAlive(true);
        sock.connect(new InetSocketAddress(HOST, port), timeoutMs);
        return sock;
    }

    /** Framed command session: in yields DATA payloads, out sends DATA frames;
     * closing either stream closes the socket. */
    static final class CommandStreams {
        final Socket socket;
        /**
         * Makes sure control words and DATA frames are written whole, one frame after another.
         */
        private final Object writeLock = new Object();
        private final OutputStream raw;
        final InputStream in;
        final OutputStream out;

        CommandStreams(Socket socket) throws IOException {
            this.socket = socket;
            this.raw = socket.getOutputStream();
            InputStream sin = socket.getInputStream();
            in = new InputStream() {
                private final Reader reader = new Reader();
                // Collects the DATA payloads decoded from one socket chunk; it is cleared before
                // each feed.
                private final ByteArrayOutputStream ready = new ByteArrayOutputStream();
                private final byte[] chunk = new byte[2048];
                // Decoded DATA bytes not yet returned to the caller; pos is the read position
                // within them.
                private byte[] pending = new byte[0];
                private int pos;

                @Override
                public int read() throws IOException {
                    byte[] one = new byte[1];
                    // Returns -1 at end of stream, otherwise the byte as 0 to 255.
                    return read(one, 0, 1) <= 0 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] out, int off, int len) throws IOException {
                    // Keeps reading the socket until a chunk yields DATA bytes; chunks holding
                    // only control frames or partial frames produce nothing, so the loop blocks
                    // again.
                    while (pos >= pending.length) {
                        int n = sin.read(chunk);
                        if (n < 0) return -1;
                        ready.reset();
                        reader.feed(chunk, 0, n, (type, b, o, l) -> {
                            // Frames of any other type are dropped here.
                            if (type == TYPE_DATA) ready.write(b, o, l);
                        });
                        pending = ready.toByteArray();
                        pos = 0;
                    }
                    int n = Math.min(len, pending.length - pos);
                    System.arraycopy(pending, pos, out, off, n);
                    pos += n;
                    return n;
                }

                @Override
                public void close() throws IOException {
                    socket.close();
                }
            };
            out = new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    write(new byte[]{(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    // Each write call becomes one DATA frame, so write(int) sends a 13-byte frame
                    // for a single byte.
                    send(wrap(TYPE_DATA, b, off, len));
                }

                @Override
                public void close() throws IOException {
                    socket.close();
                }
            };
        }

        void control(int word) throws IOException {
            send(ExtModuleLink.control(word));
        }

        private void send(byte[] frame) throws IOException {
            synchronized (writeLock) {
                raw.write(frame);
                raw.flush();
            }
        }

        /**
         * Closing the socket also ends both wrapped streams; a failure to close is ignored.
         */
        void close() {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }
}
