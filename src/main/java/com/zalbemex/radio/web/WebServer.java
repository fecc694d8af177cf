/*
 * The embedded HTTP/1.1 and WebSocket server behind WebHost. One accept thread per listener (plain
 * on the given port, TLS from startTls) hands each connection to its own thread, which reads
 * requests with keep-alive and routes them: WebSocket upgrades first, then POST /login, then /api/*
 * to the api handler, then static assets. Every /api/* call and every upgrade needs a session: a
 * token from a PIN login, sent back as the "session" cookie and kept through the SessionStore. A
 * request whose Origin names another host is refused. Each WebSocket gets a writer thread fed by a
 * bounded queue, so sending never blocks the caller; a full queue drops the frame.
 */
package com.zalbemex.radio.web;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.net.ssl.SSLServerSocketFactory;
import org.json.JSONObject;

/**
 * HTTP/1.1 + WebSocket server for the web page.
 *
 * <p>Paths: {@code POST /login} with {@code {"pin":"..."}} sets the session cookie;
 * {@code /api/*} goes to the api handler; the push channel is the WebSocket
 * {@value #EVENTS_PATH} (text frames {@code {"type":..., "data":...}}); the audio channel is the
 * WebSocket {@value #AUDIO_PATH} (binary frames of received audio, 16-bit little-endian mono PCM
 * at 16 kHz as WebHost.rxAudio hands it on); other WebSockets are those given to webSocket().
 * Anything else is a static asset ("/" is index.html).
 */
public final class WebServer {

    /** Push channel: one text frame per publish(). */
    static final String EVENTS_PATH = "/api/ws/events";
    /** Audio channel: one binary frame per publishAudio(). */
    static final String AUDIO_PATH = "/api/ws/audio";

    /** Reads a static asset by its path without the leading "/"; null when there is none. */
    public interface Assets { byte[] get(String path) throws IOException; }
    /** Answers an /api/* request; null when no route matches. */
    public interface Api { Response handle(Request q) throws Exception; }
    /** Where the session tokens (token → expiry in ms) outlive the server. */
    public interface SessionStore {
        Map<String, Long> load();
        void save(Map<String, Long> sessions);
    }
    /** One open WebSocket, as its handler sees it; called on the connection's reader thread. */
    public interface WebSocketSession {
        void text(String data);
        void binary(byte[] data, int len);
        void closed();
    }
    /** The sending side of one WebSocket; never blocks. */
    public interface WebSocketPeer { void sendText(String text); }
    /** Opens a session for each upgrade on its path; the peer already works inside open. */
    public interface WebSocketHandler { WebSocketSession open(Request req, WebSocketPeer peer); }

    /** A parsed request. */
    public static final class Request {
        public final String method, path, remote;
        /** Never null; empty without a body. */
        public final byte[] body;
        private final Map<String, String> params, headers;

        Request(String method, String path, String remote, byte[] body, Map<String, String> params,
                Map<String, String> headers) {
            this.method = method; this.path = path; this.remote = remote; this.body = body;
            this.params = params; this.headers = headers;
        }

        /** The URL-decoded query parameter, or null. */
        public String param(String name) { return params.get(name); }

        public String bodyText() { return new String(body, StandardCharsets.UTF_8); }
    }

    /** An answer; callers may add headers (Content-Disposition, Cache-Control). */
    public static final class Response {
        final int status;
        final String type;
        final byte[] data;
        public final Map<String, String> headers = new LinkedHashMap<>();

        private Response(int status, String type, byte[] data) {
            this.status = status; this.type = type; this.data = data;
        }

        public static Response json(int status, String json) {
            return new Response(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        /** {"ok":false,"error":message}, the pair of WebHost's ok(). */
        public static Response error(int status, String message) {
            return json(status, "{\"ok\":false,\"error\":" + quote(message) + "}");
        }

        public static Response bytes(String contentType, byte[] data) {
            return new Response(200, contentType, data);
        }
    }

    private static final long SESSION_MS = 30L * 24 * 3600 * 1000;
    private static final int MAX_BODY = 64 << 20;
    private static final int LOGIN_TRIES = 5;
    private static final long LOGIN_LOCK_MS = 60_000;
    private static final String PIN_CHARS = "0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int port;
    private final String pin;
    private final Assets assets;
    private final Api api;
    private final SessionStore store;
    private final Map<String, Long> sessions;
    /** PIN tries by remote address since the last good one: count and time of the last counted one. */
    private final Map<String, long[]> fails = new ConcurrentHashMap<>();
    private final Map<String, WebSocketHandler> sockets = new ConcurrentHashMap<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final Set<Ws> wsOpen = ConcurrentHashMap.newKeySet();
    private final Set<Ws> events = ConcurrentHashMap.newKeySet();
    private final Set<Ws> audio = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket plain, tls;
    private volatile boolean stopped;

    public WebServer(int port, String pin, Assets assets, Api api, SessionStore store) {
        this.port = port;
        this.pin = pin;
        this.assets = assets;
        this.api = api;
        this.store = store;
        this.sessions = new ConcurrentHashMap<>(store.load());
        webSocket(EVENTS_PATH, (req, peer) -> channel(events, (Ws) peer));
        webSocket(AUDIO_PATH, (req, peer) -> channel(audio, (Ws) peer));
    }

    /** Binds the plain listener; throws when the port cannot be had. */
    public void start() throws IOException {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(port));
        plain = s;
        accept(s, "web-http");
    }

    /** Binds the HTTPS listener; the handshake runs on each connection's own thread. */
    public void startTls(int tlsPort, SSLServerSocketFactory factory) throws IOException {
        ServerSocket s = factory.createServerSocket(tlsPort);
        tls = s;
        accept(s, "web-https");
    }

    /** Closes both listeners and every connection; each open WebSocket session hears closed(). */
    public void stop() {
        stopped = true;
        close(plain);
        close(tls);
        for (Ws w : wsOpen) w.end();
        for (Socket c : open) close(c);
    }

    public boolean running() {
        ServerSocket s = plain;
        return !stopped && s != null && !s.isClosed();
    }

    public boolean tlsRunning() {
        ServerSocket s = tls;
        return !stopped && s != null && !s.isClosed();
    }

    /** Pages on the push channel. */
    public int clients() { return events.size(); }

    /** Pages on the audio channel. */
    public int audioClients() { return audio.size(); }

    /** Sends {"type":type,"data":json} to every page on the push channel. */
    public void publish(String type, String json) {
        if (events.isEmpty()) return;
        byte[] f = frame(1, ("{\"type\":" + quote(type) + ",\"data\":" + json + "}")
                .getBytes(StandardCharsets.UTF_8), 0, -1);
        for (Ws w : events) w.queue(f);
    }

    /** Sends the first n bytes (copied; the caller may reuse pcm) to every page on the audio channel. */
    public void publishAudio(byte[] pcm, int n) {
        if (audio.isEmpty()) return;
        byte[] f = frame(2, pcm, 0, n);
        for (Ws w : audio) w.queue(f);
    }

    /** Routes WebSocket upgrades on path to the handler; may be called before or after start. */
    public void webSocket(String path, WebSocketHandler h) {
        sockets.put(path, h);
    }

    /** A random six-digit PIN. */
    public static String newPin() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 6; i++) b.append(PIN_CHARS.charAt(RANDOM.nextInt(PIN_CHARS.length())));
        return b.toString();
    }

    /** The operator's own PIN as stored: 4 to 12 letters or digits, upper case; null when refused. */
    public static String ownPin(String typed) {
        if (typed == null) return null;
        String p = typed.trim().toUpperCase(Locale.ROOT);
        return p.matches("[A-Z0-9]{4,12}") ? p : null;
    }

    /** A JSON string literal, quotes included; null gives "". */
    public static String quote(String s) {
        return JSONObject.quote(s);
    }

    // ---- connections ------------------------------------------------------------

    private void accept(ServerSocket s, String name) {
        Thread t = new Thread(() -> {
            while (!s.isClosed()) {
                try {
                    Socket c = s.accept();
                    open.add(c);
                    Thread w = new Thread(() -> serve(c), name + "-conn");
                    w.setDaemon(true);
                    w.start();
                } catch (IOException e) {
                    if (s.isClosed()) return;
                }
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    /** Serves one connection until it closes, or hands it over to a WebSocket. */
    private void serve(Socket c) {
        boolean handed = false;
        try {
            c.setSoTimeout(60_000);
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            String remote = c.getInetAddress().getHostAddress();
            while (!stopped) {
                Request q = read(in, remote);
                if (q == null) break;
                boolean upgrade = "websocket".equalsIgnoreCase(q.headers.get("upgrade"));
                Response r = route(q, upgrade);
                if (r == null) {            // upgraded: this thread now reads the WebSocket
                    c.setSoTimeout(0);
                    handed = true;          // the WebSocket writer closes the socket
                    websocket(c, in, out, q);
                    return;
                }
                boolean keep = !"close".equalsIgnoreCase(q.headers.get("connection"));
                write(out, r, keep);
                if (!keep) break;
            }
        } catch (IOException ignored) {
        } finally {
            if (!handed) {
                open.remove(c);
                close(c);
            }
        }
    }

    /** The answer to q, or null when q is an accepted WebSocket upgrade. */
    private Response route(Request q, boolean upgrade) {
        String origin = q.headers.get("origin");
        if (origin != null && !origin.replaceFirst("^[a-z]+://", "")
                .equalsIgnoreCase(String.valueOf(q.headers.get("host"))))
            return Response.error(403, Txt.s(R.string.web_cross_site));
        if (upgrade) {
            if (!sessionOk(q)) return Response.error(401, Txt.s(R.string.web_login_required));
            return sockets.containsKey(q.path) ? null
                    : Response.error(404, Txt.s(R.string.web_no_such_api, q.path));
        }
        if (q.path.equals("/login") && "POST".equals(q.method)) return login(q);
        if (q.path.startsWith("/api/")) {
            if (!sessionOk(q)) return Response.error(401, Txt.s(R.string.web_login_required));
            try {
                Response r = api.handle(q);
                return r != null ? r : Response.error(404, Txt.s(R.string.web_no_such_api, q.path));
            } catch (Exception e) {
                return Response.error(500, e.getMessage() != null ? e.getMessage() : e.toString());
            }
        }
        if (q.path.contains("..")) return Response.error(400, Txt.s(R.string.web_bad_path));
        String name = q.path.equals("/") ? "index.html" : q.path.substring(1);
        byte[] data;
        try {
            data = assets.get(name);
        } catch (IOException e) {
            data = null;
        }
        if (data == null) return Response.error(404, Txt.s(R.string.web_file_not_found, q.path));
        return Response.bytes(mime(name), data);
    }

    private Response login(Request q) {
        long now = System.currentTimeMillis();
        long[] f = fails.compute(q.remote, (k, v) -> v == null || now - v[1] >= LOGIN_LOCK_MS
                ? new long[] { 1, now }
                : new long[] { Math.min(v[0] + 1, LOGIN_TRIES + 1), v[0] >= LOGIN_TRIES ? v[1] : now });
        if (f[0] > LOGIN_TRIES) return Response.error(429, Txt.s(R.string.web_login_too_many));
        String typed = null;
        try {
            typed = ownPin(new JSONObject(q.bodyText()).optString("pin"));
        } catch (Exception ignored) { }
        if (typed == null || !MessageDigest.isEqual(typed.getBytes(StandardCharsets.UTF_8),
                pin.getBytes(StandardCharsets.UTF_8))) {
            return Response.error(403, Txt.s(R.string.web_login_wrong_pin));
        }
        fails.remove(q.remote);
        byte[] raw = new byte[24];
        RANDOM.nextBytes(raw);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(raw);
        sessions.put(token, now + SESSION_MS);
        sessions.values().removeIf(until -> until < now);
        store.save(new HashMap<>(sessions));
        Response r = Response.json(200, "{\"ok\":true}");
        r.headers.put("Set-Cookie", "session=" + token + "; Path=/; Max-Age=" + SESSION_MS / 1000
                + "; HttpOnly; SameSite=Strict");
        return r;
    }

    private boolean sessionOk(Request q) {
        String cookies = q.headers.get("cookie");
        if (cookies == null) return false;
        for (String part : cookies.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("session")) {
                Long until = sessions.get(kv[1]);
                if (until != null && until > System.currentTimeMillis()) return true;
            }
        }
        return false;
    }

    // ---- HTTP/1.1 ----------------------------------------------------------------

    /** The next request, or null at the end of the stream. */
    private static Request read(InputStream in, String remote) throws IOException {
        String line = line(in);
        while (line != null && line.isEmpty()) line = line(in);
        if (line == null) return null;
        String[] rl = line.split(" ");
        if (rl.length < 2) throw new IOException("bad request line");
        Map<String, String> headers = new HashMap<>();
        for (String h; (h = line(in)) != null && !h.isEmpty(); ) {
            int colon = h.indexOf(':');
            if (colon > 0) headers.put(h.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                    h.substring(colon + 1).trim());
        }
        int len = 0;
        try {
            len = Integer.parseInt(headers.getOrDefault("content-length", "0"));
        } catch (NumberFormatException ignored) { }
        if (len < 0 || len > MAX_BODY) throw new IOException("body too large");
        byte[] body = new byte[len];
        readFully(in, body, len);
        String target = rl[1];
        int qm = target.indexOf('?');
        Map<String, String> params = new HashMap<>();
        if (qm >= 0) {
            for (String kv : target.substring(qm + 1).split("&")) {
                if (kv.isEmpty()) continue;
                int eq = kv.indexOf('=');
                try {
                    params.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8"),
                            eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
                } catch (IllegalArgumentException ignored) { }
            }
        }
        return new Request(rl[0], qm < 0 ? target : target.substring(0, qm), remote, body, params, headers);
    }

    /** One CRLF- (or LF-) ended line in ISO-8859-1, or null at the end of the stream. */
    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) return b.length() == 0 ? null : b.toString();
            if (b.length() > 16384) throw new IOException("line too long");
            if (c != '\r') b.append((char) c);
        }
        return b.toString();
    }

    private static void readFully(InputStream in, byte[] b, int n) throws IOException {
        for (int got = 0, r; got < n; got += r)
            if ((r = in.read(b, got, n - got)) < 0) throw new EOFException();
    }

    private static void write(OutputStream out, Response r, boolean keep) throws IOException {
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(r.status).append(' ')
                .append(reason(r.status)).append("\r\nContent-Type: ").append(r.type)
                .append("\r\nContent-Length: ").append(r.data.length)
                .append("\r\nConnection: ").append(keep ? "keep-alive" : "close").append("\r\n");
        for (Map.Entry<String, String> e : r.headers.entrySet())
            h.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        out.write(h.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.write(r.data);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            case 409: return "Conflict";
            case 429: return "Too Many Requests";
            case 500: return "Internal Server Error";
            case 502: return "Bad Gateway";
            case 507: return "Insufficient Storage";
            default: return "Status";
        }
    }

    private static String mime(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "html": return "text/html; charset=utf-8";
            case "js": return "text/javascript; charset=utf-8";
            case "css": return "text/css; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "svg": return "image/svg+xml";
            case "ico": return "image/x-icon";
            case "ttf": return "font/ttf";
            case "woff2": return "font/woff2";
            default: return "application/octet-stream";
        }
    }

    // ---- WebSocket (RFC 6455) ----------------------------------------------------

    private static final byte[] END = new byte[0];

    private WebSocketSession channel(Set<Ws> set, Ws w) {
        set.add(w);
        return new WebSocketSession() {
            @Override public void text(String data) { }
            @Override public void binary(byte[] data, int len) { }
            @Override public void closed() { set.remove(w); }
        };
    }

    /** Answers the upgrade, then reads frames on this thread until the socket closes. */
    private void websocket(Socket c, InputStream in, OutputStream out, Request q) throws IOException {
        String accept;
        try {
            accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(
                    (q.headers.get("sec-websocket-key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11")
                            .getBytes(StandardCharsets.ISO_8859_1)));
        } catch (Exception e) {
            throw new IOException(e);
        }
        Ws w = new Ws(c, out);
        wsOpen.add(w);
        try {
            out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            w.session = sockets.get(q.path).open(q, w);
            ByteArrayOutputStream msg = new ByteArrayOutputStream();
            int msgOp = 0;
            while (true) {
                int b0 = in.read(), b1 = in.read();
                if (b0 < 0 || b1 < 0) break;
                int op = b0 & 0x0F;
                long len = b1 & 0x7F;
                if (len == 126) len = (in.read() << 8) | in.read();
                else if (len == 127) {
                    len = 0;
                    for (int i = 0; i < 8; i++) len = (len << 8) | in.read();
                }
                if (len < 0 || len > MAX_BODY) break;
                byte[] mask = new byte[4];
                if ((b1 & 0x80) != 0) readFully(in, mask, 4);
                byte[] p = new byte[(int) len];
                readFully(in, p, p.length);
                for (int i = 0; i < p.length; i++) p[i] ^= mask[i & 3];
                if (op == 8) {                  // close: answer with the same status, then end
                    w.queue(frame(8, p, 0, Math.min(p.length, 2)));
                    break;
                } else if (op == 9) {
                    w.queue(frame(10, p, 0, p.length));
                } else if (op == 0 || op == 1 || op == 2) {
                    if (op != 0) msgOp = op;
                    msg.write(p);
                    if ((b0 & 0x80) != 0) {
                        byte[] data = msg.toByteArray();
                        msg.reset();
                        if (w.session == null) continue;
                        if (msgOp == 1) w.session.text(new String(data, StandardCharsets.UTF_8));
                        else w.session.binary(data, data.length);
                    }
                }
            }
        } finally {
            w.end();
        }
    }

    /** An unmasked frame carrying data[off..off+n) (n &lt; 0: all of data). */
    private static byte[] frame(int op, byte[] data, int off, int n) {
        if (n < 0) n = data.length;
        int head = n < 126 ? 2 : n < 65536 ? 4 : 10;
        byte[] f = new byte[head + n];
        f[0] = (byte) (0x80 | op);
        if (n < 126) f[1] = (byte) n;
        else if (n < 65536) {
            f[1] = 126; f[2] = (byte) (n >> 8); f[3] = (byte) n;
        } else {
            f[1] = 127;
            for (int i = 0; i < 8; i++) f[2 + i] = (byte) ((long) n >> (56 - 8 * i));
        }
        System.arraycopy(data, off, f, head, n);
        return f;
    }

    /** One open WebSocket: its session, and a writer thread draining the send queue. */
    private final class Ws implements WebSocketPeer {
        private final Socket sock;
        private final BlockingQueue<byte[]> out = new ArrayBlockingQueue<>(256);
        private final AtomicBoolean ended = new AtomicBoolean();
        volatile WebSocketSession session;

        Ws(Socket sock, OutputStream os) {
            this.sock = sock;
            Thread t = new Thread(() -> {
                try {
                    for (byte[] f; (f = out.take()) != END; ) {
                        os.write(f);
                        os.flush();
                    }
                } catch (Exception ignored) {
                } finally {
                    close(sock);
                    open.remove(sock);
                }
            }, "web-ws-out");
            t.setDaemon(true);
            t.start();
        }

        @Override public void sendText(String text) {
            queue(frame(1, text.getBytes(StandardCharsets.UTF_8), 0, -1));
        }

        void queue(byte[] f) {
            if (!ended.get()) out.offer(f);
        }

        /** Once: tells the session, lets queued frames go out, then the writer closes the socket. */
        void end() {
            if (!ended.compareAndSet(false, true)) return;
            wsOpen.remove(this);
            WebSocketSession s = session;
            try {
                if (s != null) s.closed();
            } finally {
                if (!out.offer(END)) close(sock);
            }
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) { }
    }
}
