/*
 * Starts a WebServer on a free port with PIN 123456, an asset source that only has index.html, an
 * Api that only answers /api/status, and a session store that starts empty and copies each save
 * into `saved`. Each test then speaks raw HTTP/1.1 or WebSocket frames over plain sockets. login
 * posts the PIN as JSON with a matching Origin, and the session value from its Set-Cookie header
 * authorizes the later /api and WebSocket requests. The helpers at the end read a response by its
 * Content-Length, write masked client frames and read server text frames with lengths up to 16
 * bits.
 */
package com.zalbemex.radio.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The web remote's server: PIN sessions guarding /api and WebSockets, assets, push, HTTPS. */
public class WebServerTest {

    /**
     * Holds the map from the store's last save, so a test can check that a login persisted its
     * session id.
     */
    private final Map<String, Long> saved = new HashMap<>();
    private WebServer server;
    private int port;

    @Before public void start() throws Exception {
        port = freePort();
        // Any asset path other than "index.html" yields null, which the test expects to become a
        // 404.
        WebServer.Assets assets = path -> path.equals("index.html") ? "<h1>deck</h1>".getBytes() : null;
        // Echoes the ch query parameter through WebServer.quote as a JSON string; every other path
        // returns null.
        WebServer.Api api = q -> q.path.equals("/api/status")
                ? WebServer.Response.json(200, "{\"ch\":" + WebServer.quote(q.param("ch")) + "}") : null;
        server = new WebServer(port, "123456", assets, api, new WebServer.SessionStore() {
            // load hands back no sessions, so every server starts with none and each test must log
            // in itself.
            @Override public Map<String, Long> load() { return new HashMap<>(); }
            @Override public void save(Map<String, Long> s) { saved.clear(); saved.putAll(s); }
        });
        server.start();
    }

    @After public void stop() { server.stop(); }

    @Test public void pinLoginGuardsApiWhileAssetsStayOpen() throws Exception {
        assertTrue(get("/api/status", null).startsWith("HTTP/1.1 401"));
        assertTrue(login("654321").startsWith("HTTP/1.1 403"));
        // Spaces around the right PIN are still accepted.
        String ok = login(" 123456 ");
        assertTrue(ok, ok.startsWith("HTTP/1.1 200"));
        Matcher m = Pattern.compile("Set-Cookie: session=([^;]+)").matcher(ok);
        assertTrue(m.find());
        // The cookie the client got must be a key the server saved.
        assertTrue(saved.containsKey(m.group(1)));
        String cookie = "session=" + m.group(1);
        // The %20 in the query reaches the handler decoded, so the reply holds "Calling 146" with
        // a plain space.
        String st = get("/api/status?ch=Calling%20146", cookie);
        assertTrue(st, st.startsWith("HTTP/1.1 200") && st.endsWith("{\"ch\":\"Calling 146\"}"));
        // A logged-in request that the Api answers with null becomes a 404.
        assertTrue(get("/api/nothing", cookie).startsWith("HTTP/1.1 404"));
        // A valid cookie with a foreign Origin is refused with 403, while get sends no Origin at
        // all and passes.
        assertTrue(send("GET /api/status HTTP/1.1\r\nHost: localhost:" + port
                + "\r\nOrigin: http://other.example\r\nCookie: " + cookie + "\r\n\r\n").startsWith("HTTP/1.1 403"));

        assertTrue(get("/", null).endsWith("<h1>deck</h1>"));
        // A path that climbs out with .. is rejected with 400 instead of being looked up.
        assertTrue(get("/../secret", null).startsWith("HTTP/1.1 400"));
        // Assets need no session; an asset the source lacks is a 404 rather than a 401.
        assertTrue(get("/app.js", null).startsWith("HTTP/1.1 404"));

        // Six wrong PINs in all, counting the earlier one, and then even the right PIN is refused
        // with 429.
        for (int i = 0; i < 5; i++) login("000000");
        assertTrue(login("123456").startsWith("HTTP/1.1 429"));
    }

    @Test public void webSocketsEchoAndReceivePushes() throws Exception {
        CountDownLatch closed = new CountDownLatch(1);
        // Text comes back prefixed, binary as its length and last byte, and a close counts the
        // latch down.
        server.webSocket("/api/ws/echo", (req, peer) -> new WebServer.WebSocketSession() {
            @Override public void text(String data) { peer.sendText("text:" + data); }
            @Override public void binary(byte[] data, int len) { peer.sendText("binary:" + len + ":" + data[len - 1]); }
            @Override public void closed() { closed.countDown(); }
        });
        Matcher m = Pattern.compile("session=([^;]+)").matcher(login("123456"));
        assertTrue(m.find());
        String cookie = "session=" + m.group(1);

        // Each upgrade keeps its connection, so every WebSocket gets its own socket.
        Socket refused = new Socket("localhost", port);
        assertTrue(upgrade(refused, "/api/ws/echo", null).startsWith("HTTP/1.1 401"));

        Socket echo = new Socket("localhost", port);
        assertTrue(upgrade(echo, "/api/ws/echo", cookie).startsWith("HTTP/1.1 101"));
        frame(echo, 1, "hello".getBytes());
        assertEquals("text:hello", readText(echo));
        // At 300 bytes the payload exceeds 125, so frame takes the 126 extended-length form; the 7
        // at the end shows the payload arrived unmasked and whole.
        byte[] pcm = new byte[300];
        pcm[299] = 7;
        frame(echo, 2, pcm);
        assertEquals("binary:300:7", readText(echo));

        Socket page = new Socket("localhost", port);
        assertTrue(upgrade(page, WebServer.EVENTS_PATH, cookie).startsWith("HTTP/1.1 101"));
        // Polls up to 100 times 20 ms until the events socket is counted, so the publish below has
        // a listener.
        for (int i = 0; i < 100 && server.clients() == 0; i++) Thread.sleep(20);
        server.publish("rx", "{\"on\":true}");
        // publish wraps its data as {"type":...,"data":...} with the data inserted as it is, not
        // quoted.
        assertEquals("{\"type\":\"rx\",\"data\":{\"on\":true}}", readText(page));

        // Stopping the server closes the open echo session, which the latch must see within 5 s.
        server.stop();
        assertTrue(closed.await(5, TimeUnit.SECONDS));
    }

    @Test public void httpsAnswersWithItsKey() throws Exception {
        File ks = File.createTempFile("web", ".p12");
        // Only the temp file's unique name is wanted; the file is removed so keytool writes a
        // fresh keystore there.
        assertTrue(ks.delete());
        // The running JDK's keytool makes an EC key pair with a self-signed certificate for
        // CN=localhost.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "web",
                "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost", "-validity", "2")
                .redirectErrorStream(true).start();
        // Drains the merged output so keytool cannot stall on a full pipe before it exits.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { store.load(in, "secret".toCharArray()); }
        ks.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store also serves as the trust store, so the client accepts the server's
        // self-signed certificate.
        tmf.init(store);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        int tlsPort = freePort();
        // The TLS listener runs on a second port beside the plain one.
        server.startTls(tlsPort, ctx.getServerSocketFactory());
        assertTrue(server.tlsRunning());
        try (Socket s = ctx.getSocketFactory().createSocket("localhost", tlsPort)) {
            String r = http(s, "GET / HTTP/1.1\r\nHost: localhost\r\n\r\n");
            assertTrue(r, r.startsWith("HTTP/1.1 200") && r.endsWith("<h1>deck</h1>"));
        }
    }

    // ---- a small client ----

    private static int freePort() throws Exception {
        // Binding port 0 lets the system choose a free port; it is closed at once so the server
        // can bind it.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    private String login(String pin) throws Exception {
        // Content-Length uses the character count, which equals the byte count for the ASCII PINs
        // used here.
        String body = "{\"pin\":\"" + pin + "\"}";
        // The Origin matches the Host, so login requests pass the origin check that refuses a
        // foreign one.
        return send("POST /login HTTP/1.1\r\nHost: localhost:" + port + "\r\nOrigin: http://localhost:" + port
                + "\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
    }

    private String get(String path, String cookie) throws Exception {
        return send("GET " + path + " HTTP/1.1\r\nHost: localhost\r\n"
                + (cookie == null ? "" : "Cookie: " + cookie + "\r\n") + "\r\n");
    }

    private String send(String request) throws Exception {
        try (Socket s = new Socket("localhost", port)) { return http(s, request); }
    }

    /** Status line and headers as sent, then the body. */
    static String http(Socket s, String request) throws Exception {
        // The 5 s read timeout makes a silent server fail the test instead of blocking it.
        s.setSoTimeout(5000);
        s.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
        InputStream in = s.getInputStream();
        String head = head(in);
        Matcher m = Pattern.compile("Content-Length: (\\d+)").matcher(head);
        // Every response must carry Content-Length; with "Content-Length: 13" the 13 bytes of
        // <h1>deck</h1> follow the headers.
        assertTrue(m.find());
        return head + new String(in.readNBytes(Integer.parseInt(m.group(1))), StandardCharsets.UTF_8);
    }

    /**
     * Reads one byte at a time, so nothing past the blank line is taken from the stream and the
     * body stays for the caller.
     */
    private static String head(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        while (!b.toString().endsWith("\r\n\r\n")) b.write(in.read());
        return b.toString();
    }

    static String upgrade(Socket s, String path, String cookie) throws Exception {
        s.setSoTimeout(5000);
        s.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: localhost\r\nUpgrade: websocket\r\n"
                + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n"
                + (cookie == null ? "" : "Cookie: " + cookie + "\r\n") + "\r\n").getBytes());
        String h = head(s.getInputStream());
        // Only a 101 is checked for the accept value the WebSocket handshake requires for the
        // fixed key sent above.
        if (h.startsWith("HTTP/1.1 101")) assertTrue(h.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo="));
        return h;
    }

    /** A masked client frame. */
    static void frame(Socket s, int op, byte[] data) throws Exception {
        OutputStream out = s.getOutputStream();
        // Client frames must be masked: payload byte i is XORed with mask[i mod 4].
        byte[] mask = {1, 2, 3, 4};
        // The FIN bit is set beside the opcode (1 text, 2 binary), so each message goes as a
        // single frame.
        out.write(0x80 | op);
        // Under 126 the length fits in seven bits beside the mask bit; otherwise 126 and a
        // big-endian 16-bit length follow, so 300 is written as 126, 1, 44.
        if (data.length < 126) out.write(0x80 | data.length);
        else { out.write(0x80 | 126); out.write(data.length >> 8); out.write(data.length); }
        out.write(mask);
        for (int i = 0; i < data.length; i++) out.write(data[i] ^ mask[i & 3]);
    }

    static String readText(Socket s) throws Exception {
        InputStream in = s.getInputStream();
        // Expects an unfragmented text frame (FIN plus opcode 1) and, from the server, no mask, so
        // the next byte is the length itself.
        assertEquals(0x81, in.read());
        int len = in.read();
        // 126 means a 16-bit length follows; the 64-bit form is not read here.
        if (len == 126) len = (in.read() << 8) | in.read();
        return new String(in.readNBytes(len), StandardCharsets.UTF_8);
    }
}
