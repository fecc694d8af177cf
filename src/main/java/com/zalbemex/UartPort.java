/*
 * The module's byte line: a serial device (opened through the vendor serial library when a baud is
 * given, else as a plain file already set raw), or the extmodule daemon's command socket for a
 * "tcp:host:port" path. A reader thread feeds what arrives to FrameReader, which hands frames and
 * skipped bytes to the Listener. While diverted, parsing stops and the bytes queue up for readRaw,
 * so a raw session (firmware load, AT commands) reads the line itself.
 */
package com.zalbemex;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;

/** One open line to the module, read on its own thread. */
final class UartPort {

    interface Listener {
        void onFrame(Frame f);

        void onRaw(byte[] buf, int len);

        void onLog(String line);

        /** A bridge report the codec worked out of the traffic. */
        default void onBridge(int cmd, byte[] body) {}
    }

    /** Bytes kept for readRaw at most; older ones are dropped first. */
    static final int RAW_MAX = 64 * 1024;

    private final String path;
    private final Listener l;
    private final FrameCodec codec;
    private final FrameReader frames;
    private final FrameReader.Sink sink;

    private volatile boolean open;
    private InputStream in;
    private OutputStream out;
    private VendorSerial.Port vendor;
    private ExtModuleLink.CommandStreams socket;
    /** The current reader; one left over from an earlier open sees it was replaced and ends. */
    private volatile Thread reader;

    private volatile boolean diverted;
    private final ArrayDeque<Byte> raw = new ArrayDeque<>();
    private final Object writeLock = new Object();
    private volatile long writeDeadlineMs;
    /** When the write still in progress began; 0 while none is. */
    private volatile long writingSince;

    UartPort(String path, Listener l) {
        this(path, l, FrameCodec.armor());
    }

    UartPort(String path, Listener l, FrameCodec codec) {
        this.path = path;
        this.l = l;
        this.codec = codec;
        codec.setLog(l::onLog);
        codec.setBridge(l::onBridge);
        frames = new FrameReader(codec);
        sink = new FrameReader.Sink() {
            @Override public void frame(Frame f) { l.onFrame(f); }
            @Override public void raw(byte[] b, int len) { l.onRaw(b, len); }
        };
    }

    /** Opens the line; a baud above 0 goes through the vendor serial library. */
    synchronized void open(int baud) throws IOException {
        if (open) return;
        if (path == null) throw new IOException("no control port in this profile");
        if (ExtModuleLink.isSocket(path)) {
            int port = Integer.parseInt(path.substring(path.lastIndexOf(':') + 1));
            socket = new ExtModuleLink.CommandStreams(ExtModuleLink.connect(port, 3000));
            in = socket.in;
            out = socket.out;
        } else if (baud > 0) {
            vendor = VendorSerial.openPort(path, baud);
            if (vendor == null) throw new IOException("the serial library did not open " + path);
            in = new FileInputStream(vendor.fd());
            out = new FileOutputStream(vendor.fd());
        } else {
            // Set raw by RootSetup.ensureTty (stty) beforehand.
            in = new FileInputStream(path);
            out = new FileOutputStream(path);
        }
        frames.reset();
        synchronized (raw) { raw.clear(); }
        writingSince = 0;
        open = true;
        final InputStream src = in;
        final boolean polled = socket == null;
        reader = new Thread(() -> readLoop(src, polled), "uart-rx");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * A tty read is not woken by closing its descriptor, so ttys are polled through available()
     * and the loop sees close() within a few milliseconds; a socket read ends when it closes.
     */
    private void readLoop(InputStream src, boolean polled) {
        byte[] buf = new byte[2048];
        try {
            while (open && reader == Thread.currentThread()) {
                int n;
                if (polled) {
                    int a = src.available();
                    if (a <= 0) {
                        Thread.sleep(5);
                        continue;
                    }
                    n = src.read(buf, 0, Math.min(a, buf.length));
                } else {
                    n = src.read(buf);
                }
                if (n < 0) throw new IOException("end of stream");
                if (n == 0 || !open) continue;
                if (diverted) {
                    synchronized (raw) {
                        for (int i = 0; i < n; i++) raw.addLast(buf[i]);
                        while (raw.size() > RAW_MAX) raw.removeFirst();
                        raw.notifyAll();
                    }
                } else {
                    frames.feed(buf, n, System.currentTimeMillis(), sink);
                }
            }
        } catch (IOException e) {
            // A read that fails while the line should be open loses the line.
            synchronized (this) {
                if (!open || reader != Thread.currentThread()) return;
            }
            l.onLog("port " + path + ": " + e.getMessage());
            close();
        } catch (InterruptedException ignored) {
        }
    }

    synchronized void close() {
        if (!open) return;
        open = false;
        if (socket != null) socket.close();
        else if (vendor != null) vendor.release();
        else {
            try { in.close(); } catch (IOException ignored) {}
            try { out.close(); } catch (IOException ignored) {}
        }
        socket = null;
        vendor = null;
        synchronized (raw) { raw.notifyAll(); }
    }

    boolean isOpen() {
        return open;
    }

    void send(Frame f) throws IOException {
        writeRaw(codec.encode(f));
    }

    void writeRaw(byte[] bytes) throws IOException {
        synchronized (writeLock) {
            OutputStream o = out;
            if (!open || o == null) throw new IOException("port " + path + " is not open");
            writingSince = System.currentTimeMillis();
            try {
                o.write(bytes);
                o.flush();
            } finally {
                writingSince = 0;
            }
        }
    }

    /** One diverted byte (0-255), or -1 when none came within the timeout. */
    int readRaw(int timeoutMs) throws IOException {
        long deadline = System.currentTimeMillis() + Math.max(0, timeoutMs);
        synchronized (raw) {
            while (raw.isEmpty()) {
                if (!open) throw new IOException("port " + path + " is not open");
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) return -1;
                try {
                    raw.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return -1;
                }
            }
            return raw.removeFirst() & 0xFF;
        }
    }

    /** Stops frame parsing: from now on the bytes wait for readRaw. */
    void startDivert() {
        synchronized (raw) { raw.clear(); }
        diverted = true;
    }

    /** Back to frames; a partial frame from before the divert is dropped. */
    void stopDivert() {
        diverted = false;
        frames.reset();
    }

    /** A write taking longer than this counts as stalled; 0 = never. */
    void setWriteDeadline(long ms) {
        writeDeadlineMs = ms;
    }

    boolean writeStalled() {
        long t = writingSince;
        return writeDeadlineMs > 0 && t > 0 && System.currentTimeMillis() - t > writeDeadlineMs;
    }

    /** A CONTROL word to the extmodule daemon; a plain serial line has none. */
    void control(int word) throws IOException {
        ExtModuleLink.CommandStreams s = socket;
        if (!open || s == null) throw new IOException("control words need the extmodule socket, not " + path);
        s.control(word);
    }
}
