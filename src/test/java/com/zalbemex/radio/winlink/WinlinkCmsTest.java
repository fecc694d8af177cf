/*
 * Drives RadioService's Winlink client against a CMS that this test plays on a loopback
 * ServerSocket, reached by setting Winlink.benchPort, which each session sets back to 0
 * afterwards. The CMS runs on its own thread: login answers the callsign and password prompts,
 * then a Cms lambda reads the client's proposals and replies with B2 forwarding lines, while the
 * main thread waits for the client and turns the main looper. The in and out fields are shared by
 * login, say, line and block on that thread. The tests check the outbox after the CMS takes or
 * defers mail, and that a scheduled session logs its own result.
 */
package com.zalbemex.radio.winlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.solravio.FormStore;
import com.solravio.Forms;
import com.zalbemex.RadioService;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Winlink over the CMS, with this test playing the CMS: a form goes out as mail and comes back in. */
@RunWith(RobolectricTestRunner.class)
public class WinlinkCmsTest {
    private InputStream in;
    private OutputStream out;

    @Test public void formMailGoesOutAndAnEchoComesBackAsAForm() throws Exception {
        // The callsign the client logs in with, which login checks.
        RuntimeEnvironment.getApplication().getSharedPreferences("packet", 0).edit().putString("callsign", "N0CALL").commit();
        RadioService svc = Robolectric.setupService(RadioService.class);   // the radio stays off
        Forms.Form f = new Forms.Form();
        f.id = "7K";
        f.f.put("SU", "Shelter");
        f.f.put("MS", "Need water");
        // A null result is taken as the form being queued as Winlink mail.
        assertNull(svc.sendForm(f, "winlink", "W1AW", null));

        String[] fc = new String[1];
        assertNull(cmsSession(svc, () -> {
            // Reads proposal lines until the F> end line, keeping the FC line for its sizes.
            for (String l; !(l = line()).startsWith("F>"); ) if (l.startsWith("FC ")) fc[0] = l;
            // Accepting the one proposal makes the client send the mail.
            say("FS Y");
            byte[] mail = block();
            // The same mail, proposed back under its compressed size.
            String prop = "FC EM ECHO1 " + fc[0].split(" ")[3] + " " + fc[0].split(" ")[4] + " 0";
            // The checksum counts the carriage return (13) and every character of the line; -sum &
            // 0xFF gives the byte that brings the total to 0 mod 256, so a sum of 0x1A3 gives 5D.
            int sum = 13;
            for (char c : prop.toCharArray()) sum += c;
            say(prop + "\rF> " + String.format("%02X", -sum & 0xFF));
            // The client accepts the echo with FS +.
            assertEquals("FS +", line());
            // The exact bytes the client sent come back as the echo's payload.
            out.write(mail);
            // FF means the client has nothing more; FQ ends the session.
            assertEquals("FF", line());
            say("FQ");
        }));
        // The outbox is empty once the CMS has taken the mail; lastResult is shown if it is not.
        assertTrue(svc.winlink().lastResult(), svc.winlink().store().list("outbox").isEmpty());
        // Turning the main looper lets the received mail reach the form store.
        ShadowLooper.idleMainLooper();
        // The newest form row is the echo, marked received, with its fields restored.
        FormStore.Row back = svc.forms().list(5).get(0);
        assertEquals("received", back.status);
        assertEquals("Need water", back.form.f.get("MS"));
        svc.onDestroy();
    }

    @Test public void mailTheCmsDefersStaysAndTheSessionEnds() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("packet", 0).edit().putString("callsign", "N0CALL").commit();
        RadioService svc = Robolectric.setupService(RadioService.class);
        Forms.Form f = new Forms.Form();
        f.id = "7K";
        f.f.put("SU", "Shelter");
        assertNull(svc.sendForm(f, "winlink", "W1AW", null));
        assertNull(cmsSession(svc, () -> {
            while (!line().startsWith("F>")) { }
            // FS = defers the proposal and FF says the CMS has nothing, so the client must answer
            // FQ.
            say("FS =\rFF");
            assertEquals("FQ", line());
        }));
        // Deferred mail stays in the outbox.
        assertEquals(1, svc.winlink().store().list("outbox").size());
        svc.onDestroy();
    }

    @Test public void scheduledCmsSessionReportsItsOwnResult() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("packet", 0).edit().putString("callsign", "N0CALL").commit();
        RadioService svc = Robolectric.setupService(RadioService.class);
        com.zalbemex.Scheduler.Entry e = new com.zalbemex.Scheduler.Entry();
        e.action = com.zalbemex.Scheduler.WINLINK_NET;
        e.days = 0x7F;
        e = com.zalbemex.Scheduler.put(svc, e);
        // The completion text formatted with two zeros, as no mail moves in this session.
        String done = com.zalbemex.radio.i18n.Txt.s(com.zalbemex.R.string.modes_winlink_done, 0, 0);
        try (ServerSocket cms = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            Winlink.benchPort = cms.getLocalPort();
            Thread peer = new Thread(() -> {
                try (Socket s = login(cms)) {
                    while (!line().equals("FF")) { }
                    // The delay keeps the session open after the client's FF, so its result is
                    // reported only after a slow end.
                    Thread.sleep(700);   // a session that takes its time
                    say("FQ");
                } catch (Exception ignored) { }
            });
            peer.start();
            svc.runSchedule(e.id);
            // Waits up to 300 times 20 ms for the completion line, turning the looper so the log
            // is written.
            for (int i = 0; i < 300 && svc.recentLog().stream().noneMatch(l -> l.contains(done)); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            peer.join(5000);
        } finally {
            Winlink.benchPort = 0;
        }
        // The line must carry the "Winlink: " prefix, so the session itself reported the result.
        assertTrue(svc.recentLog().stream().anyMatch(l -> l.contains("Winlink: " + done)));
        svc.onDestroy();
    }

    /** What the CMS does after its prompt. */
    private interface Cms { void play() throws Exception; }

    /** Connects to the CMS the test plays, logs in, lets cms play on; what that play threw, if anything. */
    private Throwable cmsSession(RadioService svc, Cms cms) throws Exception {
        Throwable[] fault = new Throwable[1];
        // A backlog of 1 on loopback is enough for the single client connection.
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            Winlink.benchPort = server.getLocalPort();
            Thread peer = new Thread(() -> {
                try (Socket s = login(server)) {
                    cms.play();
                } catch (Throwable t) {
                    // Throwable is caught so a failed assertion on this thread is handed back
                    // instead of lost.
                    fault[0] = t;
                }
            });
            peer.start();
            // A null result means the connection attempt started; busy is then polled until the
            // session ends, for up to 6 s.
            assertNull(svc.winlink().connectInternet());
            for (int i = 0; i < 300 && svc.winlink().busy(); i++) { Thread.sleep(20); ShadowLooper.idleMainLooper(); }
            peer.join(5000);
        } finally {
            // Set back to 0 even when the session fails, so no later code reaches the closed
            // socket.
            Winlink.benchPort = 0;
        }
        return fault[0];
    }

    /** Accepts the session and plays the CMS up to its prompt. */
    private Socket login(ServerSocket cms) throws Exception {
        Socket s = cms.accept();
        in = s.getInputStream();
        out = s.getOutputStream();
        say("Callsign :");
        assertEquals("N0CALL", line());
        say("Password :");
        assertEquals(Winlink.CMS_TELNET_PASSWORD, line());
        // The banner with the CMS's SID, then its prompt; each line ends in a carriage return.
        say("[WL2K-5.0-B2FWIHJM$]\rCMS>");
        return s;
    }

    private void say(String text) throws Exception {
        out.write((text + "\r").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private String line() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Lines end at a carriage return only; an early end of stream throws EOFException instead
        // of giving back a partial line.
        for (int c; (c = in.read()) != '\r'; ) if (c < 0) throw new java.io.EOFException(); else sb.append((char) c);
        return sb.toString();
    }

    /** One sent message as it went over the wire: header, blocks, end and checksum. */
    private byte[] block() throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The first byte and the length byte that tells how many header bytes follow.
        b.write(in.read());
        int headerLen = in.read();
        b.write(headerLen);
        b.write(in.readNBytes(headerLen));
        // Data blocks start with 2 and a count; the loop stops at the first other byte, taken as
        // the end marker and written back as 4.
        for (int m; (m = in.read()) == 2; ) {
            int n = in.read();
            b.write(m);
            b.write(n);
            // A count of 0 stands for a full block of 256 bytes.
            b.write(in.readNBytes(n == 0 ? 256 : n));
        }
        b.write(4);
        // The checksum byte after the end marker.
        b.write(in.read());
        return b.toByteArray();
    }
}
