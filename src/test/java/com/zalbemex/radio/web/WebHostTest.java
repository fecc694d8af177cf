/*
 * Starts RadioService on a Bench with the web host enabled, then acts as the browser page. It
 * fetches the page, logs in with the service's PIN and reads status. It steps the channel over
 * HTTP while watching the events socket, and keys and unkeys over the talk socket while checking
 * that its voice reaches the audio port. It then listens to receive audio over the audio socket.
 * HTTP exchanges run on the client thread while this thread drains the main looper. A second test
 * checks that the page and WebHost name the same /api routes.
 */
package com.zalbemex.radio.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalbemex.Bench;
import com.zalbemex.RadioEngine;
import com.zalbemex.RadioService;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The web remote as the page drives it: the service starts the host, the page logs in, steps and talks. */
@RunWith(RobolectricTestRunner.class)
public class WebHostTest {
    /**
     * Gives HTTP exchanges a thread of their own, so this test thread stays free to run the main
     * looper.
     */
    private final ExecutorService client = Executors.newSingleThreadExecutor();
    private Bench bench;
    private int port;

    @After public void close() {
        // Stops any pending exchange and releases the bench, even when a test fails midway.
        client.shutdownNow();
        if (bench != null) bench.close();
    }

    @Test public void pageLogsInStepsTheChannelAndTalks() throws Exception {
        // Binding port 0 and closing at once picks a free port for the host to use.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        Context ctx = RuntimeEnvironment.getApplication();
        // Web hosting and transmit are switched on and the port is set. commit() writes these
        // synchronously, before the service starts and reads them.
        ctx.getSharedPreferences("web", Context.MODE_PRIVATE).edit()
                .putBoolean("enabled", true).putBoolean("tx", true).putInt("port", port).commit();
        bench = new Bench();
        RadioService svc = bench.up();
        // Runs the startup work posted to the main looper, so the host is up before any request.
        ShadowLooper.idleMainLooper();
        assertTrue(svc.web().running());

        assertTrue(request("GET", "/", null, null).contains("/api/ws/talk"));
        // Logging in with the PIN the service holds returns the session cookie that every later
        // request and socket upgrade carries.
        Matcher m = Pattern.compile("session=([^;]+)").matcher(
                request("POST", "/login", null, "{\"pin\":\"" + svc.web().pin() + "\"}"));
        assertTrue(m.find());
        String cookie = "session=" + m.group(1);
        JSONObject st = json(request("GET", "/api/status", cookie, null));
        assertTrue(st.getBoolean("ready"));
        assertEquals(1, st.getJSONObject("channel").getInt("number"));

        Socket events = new Socket("localhost", port);
        assertTrue(WebServerTest.upgrade(events, WebServer.EVENTS_PATH, cookie).startsWith("HTTP/1.1 101"));
        json(request("POST", "/api/channel/step", cookie, "{\"delta\":1}"));
        JSONObject push;
        // Other push types may arrive first, so reads continue until a channel push. Stepping by
        // one lands on 446,006,250 Hz and writes an analog channel to the module.
        do push = new JSONObject(WebServerTest.readText(events)); while (!push.getString("type").equals("channel"));
        assertEquals(446_006_250, push.getJSONObject("data").getInt("rxFreq"));
        assertTrue("analog channel write", bench.moduleGot(RadioEngine.CMD_SET_ANALOG, -1));

        Socket talk = new Socket("localhost", port);
        assertTrue(WebServerTest.upgrade(talk, "/api/ws/talk", cookie).startsWith("HTTP/1.1 101"));
        assertEquals("ready", new JSONObject(WebServerTest.readText(talk)).getString("state"));
        // WebSocket text frames (opcode 1) carry the talk commands, and binary frames (opcode 2)
        // carry the voice. Sending 'down' switches the socket state to tx.
        WebServerTest.frame(talk, 1, "down".getBytes());
        assertEquals("tx", new JSONObject(WebServerTest.readText(talk)).getString("state"));
        byte[] voice = new byte[2560];
        Arrays.fill(voice, (byte) 0x11);
        WebServerTest.frame(talk, 2, voice);
        // Waits up to about a second for transmit to start, idling the looper on each step.
        for (int i = 0; i < 100 && !svc.isTransmitting(); i++) { Thread.sleep(10); ShadowLooper.idleMainLooper(); }
        assertTrue(svc.isTransmitting());
        assertTrue("key frame", bench.moduleGot(RadioEngine.CMD_LAUNCH, 1));
        int b = 0;
        // Polls the audio port for up to about three seconds for the first byte of the browser's
        // voice.
        for (int i = 0; i < 300 && b == 0; i++)
            if (bench.pcm.in.available() > 0) b = bench.pcm.in.read(); else Thread.sleep(10);
        assertEquals("the browser's voice on the audio port", 0x11, b);
        WebServerTest.frame(talk, 1, "up".getBytes());
        assertEquals("rx", new JSONObject(WebServerTest.readText(talk)).getString("state"));
        ShadowLooper.idleMainLooper();
        // After 'up', the module receives the second CMD_LAUNCH, which is the unkey.
        assertTrue("unkey frame", bench.moduleGot(RadioEngine.CMD_LAUNCH, 2));

        // Monitoring opens the receive audio, whose blocks reach the page's listeners at 16 kHz.
        assertTrue(json(request("POST", "/api/monitor", cookie, "{\"on\":true}")).getBoolean("monitor"));
        Socket audio = new Socket("localhost", port);
        assertTrue(WebServerTest.upgrade(audio, WebServer.AUDIO_PATH, cookie).startsWith("HTTP/1.1 101"));
        // Writes only once a listener is registered, so the block has somewhere to go.
        for (int i = 0; i < 100 && svc.web().listeners() == 0; i++) Thread.sleep(10);
        byte[] heard = new byte[320];
        // The block is 160 two-byte samples, with every second byte set to 0x20.
        for (int i = 0; i < heard.length; i += 2) heard[i + 1] = 0x20;
        bench.pcm.write(heard);
        InputStream in = audio.getInputStream();
        // 0x82 marks a final binary WebSocket frame. Server frames are unmasked, so the next byte
        // is the length, and 126 means a 16-bit length follows.
        assertEquals(0x82, in.read());
        int len = in.read();
        if (len == 126) len = (in.read() << 8) | in.read();
        assertTrue(len > 0 && len % 4 == 0);
        byte[] up = in.readNBytes(len);
        // The last byte of the block sent to the page is 0x20, like the bytes written.
        assertEquals(0x20, up[len - 1]);
    }

    /** The page and the host cannot drift apart: the page names each route the host serves, and only those. */
    @Test public void pageNamesEveryRouteOfTheHost() throws Exception {
        // Collects every /api/ path in the page. It also collects every path WebHost's source
        // serves through a case label or webSocket(...), plus the two socket constants. Each set
        // minus the other must be empty.
        String page = new String(RuntimeEnvironment.getApplication().getAssets().open("web/index.html").readAllBytes(),
                StandardCharsets.UTF_8);
        String host = new String(Files.readAllBytes(Paths.get("src/main/java/com/zalbemex/radio/web/WebHost.java")),
                StandardCharsets.UTF_8);
        TreeSet<String> named = new TreeSet<>(), served = new TreeSet<>(Arrays.asList(WebServer.EVENTS_PATH, WebServer.AUDIO_PATH));
        for (Matcher m = Pattern.compile("/api/[\\w/.]+").matcher(page); m.find(); ) named.add(m.group());
        for (Matcher m = Pattern.compile("(?:case |webSocket\\()\"(/api/[^\"]+)\"").matcher(host); m.find(); ) served.add(m.group(1));
        TreeSet<String> unnamed = new TreeSet<>(served);
        unnamed.removeAll(named);
        named.removeAll(served);
        assertEquals("routes the page does not reach", "[]", unnamed.toString());
        assertEquals("paths the host does not serve", "[]", named.toString());
    }

    /** One HTTP exchange on its own thread while this one runs the main looper, as the app's main thread would. */
    private String request(String method, String path, String cookie, String body) throws Exception {
        // Builds a raw HTTP/1.1 request, adding the cookie header only when one is given and a
        // Content-Length with the body only when there is one.
        String r = method + " " + path + " HTTP/1.1\r\nHost: localhost\r\n"
                + (cookie == null ? "" : "Cookie: " + cookie + "\r\n")
                + (body == null ? "\r\n" : "Content-Length: " + body.length() + "\r\n\r\n" + body);
        Future<String> f = client.submit((Callable<String>) () -> {
            try (Socket s = new Socket("localhost", port)) { return WebServerTest.http(s, r); }
        });
        // Drains the main looper every 5 ms until the exchange completes. There is no timeout.
        while (!f.isDone()) { ShadowLooper.idleMainLooper(); Thread.sleep(5); }
        return f.get();
    }

    private static JSONObject json(String response) throws Exception {
        // Any status other than 200 fails with the whole response as the message. The JSON body
        // starts after the blank line that ends the headers.
        assertTrue(response, response.startsWith("HTTP/1.1 200"));
        return new JSONObject(response.substring(response.indexOf("\r\n\r\n") + 4));
    }
}
