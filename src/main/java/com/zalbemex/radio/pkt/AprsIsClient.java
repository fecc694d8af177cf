/*
 * Keeps one background thread connected to an APRS-IS server: it logs in, then reads server lines
 * until stopped, while other threads call gate to forward RF-heard TNC2 lines over the same
 * socket. start spawns the daemon thread that runs loop. loop owns connecting, reading and the
 * reconnect sleeps, and publishes state through setStatus and the volatile fields. stop clears
 * running and closes the socket so the blocked read returns. gate writes only after the reader has
 * seen a verified logresp, using gatedLine and shouldGate to filter and rewrite the frame, and
 * tnc2FromFrame produces the TNC2 text from raw AX.25 bytes.
 */
package com.zalbemex.radio.pkt;

import android.util.Log;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * APRS-IS receive-only iGate client.
 *
 * Logs in with "user CALL pass PASSCODE vers DMRModHooks VER [filter ...]",
 * then only reads. Frames heard over RF are forwarded ("gated") with the
 * q-construct for receive-only clients: line "SRC>DST,PATH,qAR,MYCALL:payload".
 *
 * Reconnections use exponential backoff (2 s .. 120 s, reset once a connection
 * is up and logged in) and TCP keepalive is on.
 *
 * Listener callbacks are invoked on the reader thread.
 */
public class AprsIsClient {

    private static final String TAG = "DMRModHooks-APRS-IS";

    /** First retry delay after a failed connect, and the reset value. */
    private static final int BACKOFF_MIN_MS = 2000;

    /** Cap for the exponential backoff. */
    private static final int BACKOFF_MAX_MS = 120000;

    /** Listener for connection state + verbatim server lines. */
    public interface Listener {
        void onStatus(String status, boolean connected);

        void onServerLine(String tnc2);
    }

    private final String host;
    private final int port;
    private final String login;
    private final String passcode;
    private final String version;
    private final String filter;
    private final Listener listener;

    /**
     * Stop flag for the reader thread: start sets it, stop clears it, and loop checks it before
     * each read and before each retry sleep.
     */
    private volatile boolean running = false;
    /**
     * Becomes true only when a logresp line arrives, not on TCP connect, and is cleared by
     * closeQuietly or any setStatus(..., false); gate refuses to write while it is false.
     */
    private volatile boolean connected = false;
    /**
     * Set from the most recent logresp line and reset after every disconnect, so each reconnect
     * must be verified again before gate writes.
     */
    private volatile boolean verified = false;
    /**
     * Published by the reader thread and read by closeQuietly from other threads, so stop can
     * close a socket it did not open.
     */
    private volatile Socket socket;
    /**
     * send copies this into a local before writing, so a concurrent closeQuietly that nulls the
     * field cannot break a write already in progress.
     */
    private volatile OutputStream out;
    /**
     * Stamped right after login and again on every line read from the server.
     */
    private volatile long lastRxMs = 0L;

    public volatile int gatedCount = 0;

    /**
     * Counts only non-comment server lines handed to the listener; lines starting with '#' are
     * never counted.
     */
    public volatile int serverLines = 0;

    /**
     * Counts gate calls refused for not being connected or not verified, plus failed writes;
     * frames rejected by shouldGate do not count.
     */
    public volatile int failedCount = 0;

    /**
     * Last text given to setStatus, readable without registering a listener.
     */
    public volatile String lastStatus = "off";
    private Thread thread;

    /**
     * Creates (but does not start) a client. {@code filter} is an APRS-IS
     * server-side filter string ("" / null = none), e.g. "m/100".
     */
    public AprsIsClient(final String host, final int port, final String login, final String passcode,
            final String version, final String filter, final Listener listener) {
        // Stores settings only; no network activity happens until start.
        this.host = host;
        this.port = port;
        this.login = login;
        this.passcode = passcode;
        this.version = version;
        this.filter = filter;
        this.listener = listener;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * True once the server answered "# logresp CALL verified". Only verified
     * connections are gated to.
     */
    public boolean isVerified() {
        return verified;
    }

    public String getLogin() {
        return login;
    }

    /**
     * Synchronized with stop, so checking and setting running cannot interleave with a stop; a
     * second start while running does nothing.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "dmrmod-aprs-is");
        // As a daemon thread it does not keep the process alive on its own.
        thread.setDaemon(true);
        thread.start();
    }

    /** Signals the loop to stop and closes the socket. */
    public synchronized void stop() {
        // Closing the socket makes the reader's blocked readLine throw, so loop reaches its
        // !running check and exits without a retry sleep.
        running = false;
        closeQuietly();
        setStatus(Txt.s(R.string.packet_is_off), false);
    }

    /**
     * Writing connected here means every status change also updates the precondition gate checks.
     */
    private void setStatus(final String status, final boolean conn) {
        lastStatus = status;
        connected = conn;
        try {
            if (listener != null) {
                listener.onStatus(status, conn);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Can be called repeatedly: a null socket is skipped and close errors are ignored, and the
     * fields are cleared so send then sees a null stream and returns false.
     */
    private void closeQuietly() {
        try {
            Socket s = socket;
            if (s != null) {
                s.close();
            }
        } catch (Throwable ignored) {
        }
        socket = null;
        out = null;
        connected = false;
    }

    private void loop() {
        // Delays after successive failures run 2, 4, 8, 16, 32, 64 and then 120 s (the 128 s step
        // is capped).
        int backoff = BACKOFF_MIN_MS;
        while (running) {
            try {
                setStatus(Txt.s(R.string.packet_is_status_connecting, host + ":" + port), false);
                Socket s = new Socket();
                // Connect times out after 15 s; the 120 s read timeout turns a silent server into
                // a SocketTimeoutException, which lands in the catch and triggers a reconnect.
                s.connect(new InetSocketAddress(host, port), 15000);
                s.setSoTimeout(120000);
                s.setKeepAlive(true);
                // Published before the login write because send reads out; from here on stop can
                // close this socket.
                socket = s;
                out = s.getOutputStream();
                // ISO-8859-1 maps each byte to one char, the same charset send encodes with, so
                // non-ASCII payload bytes survive the round trip without decoding errors.
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                // The banner is only logged; its content is not checked.
                String banner = in.readLine();
                Log.d("aprsis", TAG + ": server: " + banner);
                String loginLine = loginLine();
                send(loginLine);
                // The mask works because loginLine always puts a space on both sides of the
                // passcode, before "vers".
                Log.d("aprsis", TAG + ": sent: " + loginLine.replace(" pass " + passcode + " ", " pass **** "));
                lastRxMs = System.currentTimeMillis();
                // Reset as soon as the login line is written, so a session that drops after login
                // is retried after 2 s instead of the grown delay.
                backoff = BACKOFF_MIN_MS;
                while (running) {
                    String line = in.readLine();
                    if (line == null) {
                        break;
                    }
                    lastRxMs = System.currentTimeMillis();
                    // '#' lines are server comments. Only a logresp line changes state, and none
                    // of them reach the listener or serverLines.
                    if (line.startsWith("#")) {
                        if (line.contains("logresp")) {
                            // The leading space keeps "unverified" from matching, because "#
                            // logresp CALL unverified, server X" contains no " verified". Either
                            // way the session is then marked connected, and gate also requires
                            // verified.
                            verified = line.contains(" verified");
                            String statLine = Txt.s(verified ? R.string.packet_is_status_verified
                                    : R.string.packet_is_status_unverified, serverName(line));
                            Log.d("aprsis", TAG + ": " + line);
                            setStatus(statLine, true);
                        }
                        continue;
                    }
                    serverLines++;
                    try {
                        if (listener != null) {
                            listener.onServerLine(line);
                        }
                    } catch (Throwable t) {
                        Log.d("aprsis", TAG + ": listener: " + t.getMessage());
                    }
                }
                // Reached on server EOF, where readLine returns null, or when stop ends the inner
                // loop.
                backoff = BACKOFF_MIN_MS;
            } catch (Throwable e) {
                Log.d("aprsis", TAG + ": connection error: " + e.getMessage());
            }
            // Runs after every session, failed or not, so socket and out never point at a dead
            // connection during the backoff sleep.
            closeQuietly();
            verified = false;
            if (!running) {
                break;
            }
            // Shows the coming delay in whole seconds, for example 2000 ms as 2.
            setStatus(Txt.s(R.string.packet_is_status_retry, backoff / 1000), false);
            try {
                // An interrupt only cuts the wait short; the while condition checks running again.
                Thread.sleep(backoff);
            } catch (InterruptedException ignored) {
            }
            backoff = Math.min(backoff * 2, BACKOFF_MAX_MS);
        }
        setStatus(Txt.s(R.string.packet_is_off), false);
    }

    /** Extracts the server name from "# javAPRSSrvr 4.1 server CALL ip". */
    private static String serverName(final String logresp) {
        // Returns everything after the first "server ", trimmed. For "# logresp CALL verified,
        // server T2X" that is "T2X", and "?" when "server " does not occur.
        int i = logresp.indexOf("server ");
        if (i < 0) {
            return "?";
        }
        int from = i + "server ".length();
        return logresp.substring(from).trim();
    }

    /** "user CALL pass PASSCODE vers DMRModHooks VER [filter ...]" — package-visible. */
    String loginLine() {
        // For example login CALL, passcode P, version 1.0 and filter " m/100 " give "user CALL
        // pass P vers DMRModHooks 1.0 filter m/100". A blank or null filter adds nothing.
        StringBuilder sb = new StringBuilder("user ").append(login).append(" pass ").append(passcode)
                .append(" vers DMRModHooks ").append(version);
        if (filter != null && !filter.trim().isEmpty()) {
            sb.append(" filter ").append(filter.trim());
        }
        return sb.toString();
    }

    /** Writes one CRLF-terminated APRS-IS line. Returns true on success. */
    public boolean send(final String line) {
        try {
            OutputStream o = out;
            if (o == null) {
                return false;
            }
            synchronized (this) {
                o.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                o.flush();
            }
            return true;
        } catch (Throwable e) {
            Log.d("aprsis", TAG + ": send failed: " + e.getMessage());
            closeQuietly();
            return false;
        }
    }

    /**
     * Forwards one heard frame TO APRS-IS with the receive-only q-construct
     * ",qAR,&lt;login&gt;", or returns false if it must not be gated (see
     * {@link #shouldGate}).
     *
     * @return true if the line was written; false if filtered out, not logged
     *         in / not verified, or the socket write failed
     */
    public boolean gate(final String tnc2) {
        if (!connected) {
            failedCount++;
            return false;
        }
        if (!verified) {
            failedCount++;
            return false;
        }
        String linePayload = gatedLine(tnc2, login);
        if (linePayload == null) {
            return false;
        }
        boolean sent = send(linePayload);
        if (sent) {
            gatedCount++;
        } else {
            failedCount++;
        }
        return sent;
    }

    /**
     * True if this TNC2 frame is safe to gate with the q-construct: has a
     * payload, NO path element is TCPIP/TCPXX/NOGATE/RFONLY (with or without
     * '*'), and is not a third-party ("}") or a query ("?") packet.
     */
    public static boolean shouldGate(final String tnc2) {
        if (tnc2 == null) {
            return false;
        }
        int headerEnd = tnc2.indexOf('>');
        // Searching from '>' finds the first colon after the header, so colons inside the payload
        // do not matter.
        int colon = tnc2.indexOf(':', headerEnd);
        // headerEnd <= 0 rejects a missing '>' or an empty source, and colon + 1 >= length rejects
        // an empty payload.
        if (headerEnd <= 0 || colon < 0 || colon + 1 >= tnc2.length()) {
            return false;
        }
        String path = tnc2.substring(headerEnd + 1, colon).toUpperCase(Locale.US);
        for (String element : path.split(",")) {
            String bare = element.replace("*", "");
            if (bare.equals("TCPIP") || bare.equals("TCPXX") || bare.equals("NOGATE") || bare.equals("RFONLY")) {
                return false;
            }
        }
        // The first payload character is the data type identifier: '}' marks third-party traffic
        // and '?' a query.
        char dti = tnc2.charAt(colon + 1);
        if (dti == '}' || dti == '?') {
            return false;
        }
        return true;
    }

    /**
     * Builds the gated line, or null if the frame must not be gated.
     * "SRC>DST,PATH,qAR,LOGIN:payload" — the q-construct marks the packet as
     * received by a receive-only iGate on LOGIN.
     */
    public static String gatedLine(final String tnc2, final String loginCall) {
        // The frame is cut at its first CR or LF, so it goes out as one server line.
        final String line = tnc2 == null ? null : tnc2.split("[\r\n]", 2)[0];
        if (!shouldGate(line)) {
            return null;
        }
        int headerEnd = line.indexOf('>');
        int colon = line.indexOf(':', headerEnd);
        return line.substring(0, colon) + ",qAR," + loginCall + line.substring(colon);
    }

    /**
     * Decodes a raw heard frame into a TNC2 line, or null if it is not a plain
     * UI frame. Trailing CR/LF of the info field are dropped.
     */
    public static String tnc2FromFrame(final byte[] frame) {
        try {
            // 16 bytes is the minimum for two addresses plus control and PID.
            if (frame == null || frame.length < 16) {
                return null;
            }
            StringBuilder line = new StringBuilder();
            String dst = addr(frame, 0);
            String src = addr(frame, 7);
            line.append(src).append('>').append(dst);
            int p = 14;
            boolean last = (frame[13] & 1) != 0;
            // If the bytes run out before an address with the extension bit appears, the loop
            // stops and the header check below decides.
            while (!last && p + 7 <= frame.length) {
                line.append(',').append(addr(frame, p));
                p += 6;
                if ((frame[p] & 0x80) != 0) {
                    line.append('*');
                }
                last = (frame[p] & 1) != 0;
                p++;
            }
            if (p + 2 > frame.length) {
                return null;
            }
            if (frame[p] != 0x03 || (frame[p + 1] & 0xFF) != 0xF0) {
                return null;
            }
            String info = new String(frame, p + 2, frame.length - p - 2, StandardCharsets.ISO_8859_1);
            int end = info.length();
            // For example, an info field of "!x\r\n" becomes "!x".
            while (end > 0 && (info.charAt(end - 1) == '\r' || info.charAt(end - 1) == '\n')) {
                end--;
            }
            line.append(':').append(info, 0, end);
            return line.toString();
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Each callsign byte holds its character shifted left one bit, so >>1 recovers it and space
     * padding is dropped. The SSID sits in bits 1-4 of the seventh byte and is appended only when
     * non-zero; a seventh byte of 0x0A gives "-5".
     */
    private static String addr(final byte[] f, final int o) {
        StringBuilder a = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            char c = (char) ((f[o + i] & 0xFF) >> 1);
            if (c != ' ') {
                a.append(c);
            }
        }
        int ssid = (f[o + 6] >> 1) & 0x0F;
        if (ssid != 0) {
            a.append('-').append(ssid);
        }
        return a.toString();
    }
}
