/*
 * start launches a daemon thread that owns the server socket and serves one accepted client to
 * completion before accepting the next. serve publishes the client's output stream in clientOut,
 * which deliver reads for RX. Clearing it in serve's finally block or in stop turns deliver into a
 * no-op. stop clears active and closes the server socket, which ends the blocking accept.
 */
package com.zalbemex.radio.pkt;

import android.util.Log;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * Minimal KISS TNC over TCP on 127.0.0.1.
 *
 *   • RX: [deliver] KISS-encodes a received frame and writes it to the connected client. No-op
 *     until a client connects.
 *   • TX: [start] opens the server socket; each complete data frame a client sends is handed to
 *     the Listener.
 *
 * One client at a time.
 */
public final class KissTnc {
    private static final String TAG = "KissTnc";

    public interface Listener { void onFrameFromClient(byte[] frame); }

    private volatile boolean active;
    private ServerSocket     server;
    private volatile OutputStream clientOut;   // current client's output (null = none connected)
    private volatile Socket  client;           // current client's socket (null = none connected)
    private int              port;
    /**
     * Reset to zero by each start.
     */
    private volatile int     rxFrames, txFrames;

    public boolean isActive()        { return active; }
    public boolean clientConnected() { return clientOut != null; }
    public int     port()            { return port; }
    public int     rxFrames()        { return rxFrames; }
    public int     txFrames()        { return txFrames; }

    /** Start listening. Returns null on success, or an error message if already running or the socket cannot be created. */
    public String start(int tcpPort, Listener listener) {
        synchronized (this) {
            // The message reports the port already in use, not tcpPort.
            if (active) return Txt.s(R.string.packet_kiss_err_running, port);
            final ServerSocket ss;
            try { ss = new ServerSocket(); } catch (Throwable e) { return String.valueOf(e); }
            port = tcpPort; active = true; rxFrames = txFrames = 0; server = ss;
            Thread t = new Thread(() -> {
                try {
                    // The socket is bound on the server thread. A bind failure is logged and
                    // clears active; start has already returned null.
                    ss.setReuseAddress(true);
                    ss.bind(new InetSocketAddress("127.0.0.1", tcpPort));
                    while (active) serve(ss.accept(), listener);
                } catch (Throwable e) { if (active) Log.w(TAG, "server: " + e);
                } finally {
                    try { ss.close(); } catch (Throwable ignored) {}
                    synchronized (KissTnc.this) { if (server == ss) { active = false; server = null; } }
                } }, "kiss-server");
            // As a daemon thread it does not keep the process alive.
            t.setDaemon(true); t.start();
            return null; }
    }

    public synchronized void stop() {
        // active is cleared before closing, so the exception that close causes in accept is not
        // logged.
        active = false;
        try { if (server != null) server.close(); } catch (Throwable ignored) {}
        // A connected client's socket is closed here, which ends serve's blocking read.
        Socket c = client;
        try { if (c != null) c.close(); } catch (Throwable ignored) {}
        server = null; clientOut = null; client = null;
    }

    /** KISS-encode a received frame and write it to the connected client, if any. */
    public void deliver(byte[] frame) {
        // A local copy is used because serve or stop may clear clientOut at any time.
        OutputStream out = clientOut;
        if (!active || out == null || frame == null || frame.length == 0) return;
        try {
            // Locking on the stream stops concurrent deliver calls from interleaving frame bytes.
            synchronized (out) { rxFrames++; out.write(Ax25.kissEncode(frame)); out.flush(); }
        } catch (Throwable e) { Log.w(TAG, "deliver: " + e); }
    }

    private void serve(Socket sock, Listener listener) {
        OutputStream myOut = null;
        try {
            InputStream in = sock.getInputStream();
            // The stream is published before reading starts, so RX frames can flow while the
            // client sends.
            client = sock;
            clientOut = myOut = sock.getOutputStream();
            ByteArrayOutputStream cur = new ByteArrayOutputStream();
            boolean inEsc = false, inFrame = false;
            int b;
            while (active && (b = in.read()) != -1) {
                if (b == 0xC0) {
                    // FEND closes the current frame and opens the next. A frame is passed on when
                    // its command byte marks a data frame (low nibble 0) and it carries payload.
                    if (inFrame && cur.size() > 0) {
                        byte[] body = cur.toByteArray();
                        // The low nibble 0 is the data command and the high nibble, the port, is
                        // ignored. Command 0x10 with payload is accepted; a frame holding only the
                        // command byte is dropped.
                        if ((body[0] & 0x0F) == 0 && body.length > 1) {
                            txFrames++;
                            listener.onFrameFromClient(Arrays.copyOfRange(body, 1, body.length)); } }
                    // Back-to-back FENDs produce an empty frame, which is skipped. Escape state
                    // never carries across a frame boundary.
                    cur.reset(); inFrame = true; inEsc = false; continue; }
                if (!inFrame) continue;                       // ignore anything before the first FEND
                int v = b & 0xFF;
                if (inEsc) {
                    // TFEND -> FEND, TFESC -> FESC
                    cur.write(v == 0xDC ? 0xC0 : (v == 0xDD ? 0xDB : v));
                    inEsc = false;
                } else if (v == 0xDB) { inEsc = true; }
                else cur.write(v); }
        } catch (Throwable e) { if (active) Log.w(TAG, "client: " + e);
        } finally {
            if (clientOut == myOut) clientOut = null;
            if (client == sock) client = null;
            try { sock.close(); } catch (Throwable ignored) {} }
    }
}
