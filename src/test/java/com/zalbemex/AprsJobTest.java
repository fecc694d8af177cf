/*
 * Robolectric tests drive the packet sheet (PktDialog) and AprsScreen of MainActivity through
 * PacketBench. PacketBench gives the service, the audio transmitted (air) and a way to inject
 * received audio (hear). Each check of what was sent decodes the air audio with AFSKDecoder at
 * 8000 Hz and compares frames as TNC2 text. KISS and APRS-IS are tested against sockets on the
 * local machine, and each test closes its bench through try-with-resources.
 */
package com.zalbemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.EditText;

import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.pkt.AFSKDecoder;
import com.zalbemex.radio.pkt.AFSKGenerator;
import com.zalbemex.radio.pkt.Ax25;
import com.zalbemex.radio.pkt.PacketStore;
import com.zalbemex.radio.region.Region;
import com.zalbemex.radio.ui.AprsScreen;
import com.zalbemex.radio.ui.PktDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** APRS from the packet sheet and its screen: messages, telemetry, the monitor with digipeating, KISS and APRS-IS. */
@RunWith(RobolectricTestRunner.class)
public class AprsJobTest {

    @Test public void messageFromTheSheetGoesOnTheAir() throws Exception {
        try (PacketBench b = new PacketBench()) {
            MainActivity a = b.main();
            PktDialog.show(a, b.svc);
            PacketBench.click(PacketBench.sheet(), Txt.s(R.string.packet_pkt_send_message));
            // The first text field takes the addressee and the second takes the message body.
            List<EditText> f = Ui.all(PacketBench.sheet(), EditText.class);
            f.get(0).setText("k1abc");
            f.get(1).setText("hello");
            PacketBench.click(PacketBench.sheet(), Txt.s(R.string.common_send));
            List<AFSKDecoder.Frame> heard = new AFSKDecoder(8000).decode(b.air());
            assertEquals(1, heard.size());
            // The trailing digits are the message number after "{" and are stripped before the
            // compare. The addressee comes back upper-cased and padded to nine characters.
            assertEquals("N0CALL-7>APZSDK,WIDE1-1,WIDE2-1::K1ABC    :hello{", Ax25.tnc2(heard.get(0).data).replaceAll("\\d+$", ""));
            // The key-up is timed from this transmission.
            List<String> log = b.svc.recentLog();
            // Either of two values in the done-log line is accepted, so the check does not depend
            // on which one the service logs.
            assertTrue(log.toString(), log.stream().anyMatch(l -> l.endsWith(Txt.s(R.string.service_tx_voice_done, "APRS", 0))
                    || l.endsWith(Txt.s(R.string.service_tx_voice_done, "APRS", 1))));
            // Telemetry: the values sit in the channels that the PARM, UNIT and EQNS sent with them name;
            // the temperature is the battery's, 31.2 °C (raw 71).
            a.sendStickyBroadcast(new android.content.Intent(android.content.Intent.ACTION_BATTERY_CHANGED)
                    .putExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, 312));
            PktDialog.show(a, b.svc);
            PacketBench.click(PacketBench.sheet(), Txt.s(R.string.packet_pkt_telemetry));
            heard = new AFSKDecoder(8000).decode(b.air());
            // Only the fourth analog channel has a value; the others and the digital bits stay
            // zero.
            assertEquals("N0CALL-7>APZSDK,WIDE1-1,WIDE2-1:T#000,000,000,071,000,000,00000000", Ax25.tnc2(heard.get(0).data));
        }
    }

    @Test public void monitorFromTheSheetListsAStationHeard() throws Exception {
        try (PacketBench b = new PacketBench()) {
            MainActivity a = b.main();
            PktDialog.show(a, b.svc);
            // The Monitor button label contains the APRS frequency, so the label must be built the
            // same way. Pressing it retunes reception to aprsHz.
            PacketBench.click(PacketBench.sheet(), Txt.s(R.string.packet_pkt_monitor, Region.mhzShown(b.svc.aprsHz())));
            assertEquals(b.svc.aprsHz(), b.svc.current().rxFreq);
            AprsScreen screen = Ui.all(a.getWindow().getDecorView(), AprsScreen.class).get(0);
            // Digipeating is switched on from the screen's chip before any packet is heard.
            PacketBench.click(screen, Txt.s(R.string.packet_aprs_chip_digi));
            String info = Ax25.positionInfo(42.5, -71.25, '/', '>', "rolling");
            byte[] f = Ax25.buildUiFrame("APRS", 0, "K1ABC", 9, new String[]{"WIDE1-1"},
                    info.getBytes(StandardCharsets.US_ASCII));
            short[] pcm = AFSKGenerator.generateAFSKWithNRZI(f, 30);
            b.hear(pcm);
            // Digipeated: the WIDE1-1 hop is used up.
            assertEquals("K1ABC-9>APRS,WIDE1*:" + info, Ax25.tnc2(new AFSKDecoder(8000).decode(b.air()).get(0).data));
            // Not again: the same packet as a fill-in digi repeated it (WIDE1*, WIDE2-1 left), nor our own.
            f = Ax25.buildUiFrame("APRS", 0, "K1ABC", 9, new String[]{"WIDE1", "WIDE2-1"},
                    info.getBytes(StandardCharsets.US_ASCII));
            // Byte 20 is the SSID byte of the first path address, after the 7-byte destination and
            // 7-byte source. Its top bit marks that hop as already repeated.
            f[20] |= (byte) 0x80;
            // The last two bytes (the old FCS) are dropped and a new FCS is appended, because
            // changing the header made the old one wrong.
            pcm = AFSKGenerator.generateAFSKWithNRZI(Ax25.appendFcs(Arrays.copyOf(f, f.length - 2)), 30);
            short[] own = AFSKGenerator.generateAFSKWithNRZI(Ax25.buildUiFrame("APRS", 0, "N0CALL", 7,
                    new String[]{"WIDE2-1"}, ">on my way".getBytes(StandardCharsets.US_ASCII)), 30);
            // The repeated frame, then 8000 zero samples (1 s at 8 kHz), then a frame from the
            // station's own call N0CALL-7, then 16000 samples of silence so the decoder can
            // finish.
            short[] both = Arrays.copyOf(pcm, pcm.length + 8000 + own.length + 16000);
            System.arraycopy(own, 0, both, pcm.length + 8000, own.length);
            b.hear(both);
            // An empty join shows that nothing at all was sent.
            assertEquals("", new AFSKDecoder(8000).decode(b.air()).stream().map(x -> Ax25.tnc2(x.data))
                    .collect(Collectors.joining(" ")));
            // The station list fills in asynchronously. The loop polls up to 200 times, 50 ms
            // apart, and runs the main looper each time so UI updates get through.
            for (int t = 0; t < 200 && Ui.text(screen, "\ud83d\udccd  K1ABC-9 \u2192 APRS") == null; t++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            assertNotNull(Ui.text(screen, "\ud83d\udccd  K1ABC-9 \u2192 APRS"));
            // The stations list exports it as a GPX waypoint.
            PktDialog.show(a, b.svc);
            // The Stations button label carries the count of stations heard, here 1.
            PacketBench.click(PacketBench.sheet(), Txt.s(R.string.packet_pkt_stations_n, 1));
            PacketBench.click(PacketBench.sheet(), Txt.s(R.string.packet_pkt_export_gpx));
            // The GPX file is written under Downloads in DMR/APRS, and the first file found is
            // read.
            File[] gpx = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "DMR/APRS").listFiles();
            String doc = new String(Files.readAllBytes(gpx[0].toPath()), StandardCharsets.UTF_8);
            // Latitude and longitude are written with six decimals.
            assertTrue(doc, doc.contains("<wpt lat=\"42.500000\" lon=\"-71.250000\">") && doc.contains("<name>K1ABC-9</name>"));
        }
    }

    @Test public void monitorAcknowledgesAMessageAndListsTheAckSent() throws Exception {
        try (PacketBench b = new PacketBench()) {
            // Auto-acknowledge is stored before the activity starts, so the monitor already has it
            // on.
            b.svc.packet().prefs().edit().putBoolean("autoAck", true).commit();
            MainActivity a = b.main();
            PktDialog.show(a, b.svc);
            PacketBench.click(PacketBench.sheet(), Txt.s(R.string.packet_pkt_monitor, Region.mhzShown(b.svc.aprsHz())));
            AprsScreen screen = Ui.all(a.getWindow().getDecorView(), AprsScreen.class).get(0);
            // A message to this station with number 5. No path is given, so the reply is checked
            // only by its ending.
            byte[] f = Ax25.buildUiFrame("APRS", 0, "K1ABC", 9, null,
                    Ax25.messageInfo("N0CALL-7", "hi", 5).getBytes(StandardCharsets.US_ASCII));
            b.hear(AFSKGenerator.generateAFSKWithNRZI(f, 30));
            // The ack names the sender padded to nine characters and repeats number 5.
            assertTrue(Ax25.tnc2(new AFSKDecoder(8000).decode(b.air()).get(0).data).endsWith("::K1ABC-9  :ack5"));
            // The messages tab lists the acknowledgement sent beside the message it answers.
            PacketBench.click(screen, Txt.s(R.string.packet_aprs_tab_messages));
            // The list item carries this station and the station that sent the message.
            String ack = "\u2705  N0CALL-7 \u2192 K1ABC-9";
            // The entry appears asynchronously; this waits up to about 5 s while running the main
            // looper.
            for (int t = 0; t < 100 && Ui.text(screen, ack) == null; t++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            assertNotNull(Ui.text(screen, ack));
        }
    }

    @Test public void kissClientSendsAndHearsFrames() throws Exception {
        // Opening and then closing a ServerSocket on port 0 gets a port number that is free, for
        // the KISS server to bind.
        try (PacketBench b = new PacketBench(); java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            int port = free.getLocalPort();
            free.close();
            b.svc.packet().prefs().edit().putInt("kissPort", port).commit();
            MainActivity a = b.main();
            PktDialog.show(a, b.svc);
            PacketBench.click(PacketBench.sheet(), Txt.s(R.string.packet_pkt_kiss));
            java.net.Socket client = null;
            // The KISS server starts in the background, so connecting is retried up to 100 times,
            // 50 ms apart.
            for (int t = 0; t < 100 && client == null; t++)
                try { client = new java.net.Socket("127.0.0.1", port); } catch (java.io.IOException e) { Thread.sleep(50); }
            byte[] out = Ax25.buildUiFrame("APRS", 0, "N0CALL", 3, null, ">via kiss".getBytes(StandardCharsets.US_ASCII));
            // KISS frames carry no FCS, so the last two bytes are cut off. The decoded
            // transmission must then equal the rest byte for byte.
            out = Arrays.copyOf(out, out.length - 2);
            client.getOutputStream().write(Ax25.kissEncode(out));
            List<AFSKDecoder.Frame> sent = new AFSKDecoder(8000).decode(b.air());
            assertArrayEquals(out, sent.get(0).data);

            byte[] in = Ax25.buildUiFrame("APRS", 0, "K1ABC", 9, null, ">from the air".getBytes(StandardCharsets.US_ASCII));
            short[] pcm = AFSKGenerator.generateAFSKWithNRZI(in, 30);
            // 16000 samples (2 s) of silence follow the frame so that it is fully decoded and
            // passed to the KISS client.
            b.hear(Arrays.copyOf(pcm, pcm.length + 16000));
            byte[] want = Ax25.kissEncode(Arrays.copyOf(in, in.length - 2));
            client.setSoTimeout(20000);
            byte[] got = new byte[want.length];
            // readFully blocks until the whole encoded frame arrives, within the 20 s socket
            // timeout.
            new java.io.DataInputStream(client.getInputStream()).readFully(got);
            assertArrayEquals(want, got);
            client.close();
        }
    }

    @Test public void kissOnAPortInUseDoesNotStayOn() throws Exception {
        try (PacketBench b = new PacketBench();
             java.net.ServerSocket taken = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            b.svc.packet().prefs().edit().putInt("kissPort", taken.getLocalPort()).commit();
            MainActivity a = b.main();
            PktDialog.show(a, b.svc);
            PacketBench.click(PacketBench.sheet(), Txt.s(R.string.packet_pkt_kiss));
            // This waits up to about 5 s for the failed start to show up as inactive.
            for (int t = 0; t < 100 && b.svc.packet().kiss().isActive(); t++) Thread.sleep(50);
            assertFalse(b.svc.packet().kiss().isActive());
        }
    }

    @Test public void aprsIsDeliversAMessageAndGatesWhatIsHeard() throws Exception {
        try (PacketBench b = new PacketBench(); java.net.ServerSocket server = new java.net.ServerSocket(0)) {
            // APRS-IS is pointed at the local test server with a passcode.
            b.svc.packet().prefs().edit().putString("isServer", "127.0.0.1").putInt("isPort", server.getLocalPort())
                    .putString("isPasscode", "12345").commit();
            MainActivity a = b.main();
            PktDialog.show(a, b.svc);
            PacketBench.click(PacketBench.sheet(), Txt.s(R.string.packet_pkt_is_start));
            server.setSoTimeout(20000);
            java.net.Socket s = server.accept();
            s.setSoTimeout(20000);
            java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream()));
            java.io.Writer out = new java.io.OutputStreamWriter(s.getOutputStream());
            // The server sends its greeting line before the client's login is read.
            out.write("# test server\r\n");
            out.flush();
            assertTrue(in.readLine().startsWith("user N0CALL-7 pass 12345 "));
            // A verified login reply, then a message to N0CALL-7 that carries message number 7.
            out.write("# logresp N0CALL-7 verified, server T1\r\nK1ABC>APRS,TCPIP*,qAC,T1::N0CALL-7 :hi from the net{7\r\n");
            out.flush();
            // Waits up to about 5 s for the message to be stored.
            for (int t = 0; t < 100 && b.svc.packet().store().messageCount() == 0; t++) Thread.sleep(50);
            PacketStore.LogEntry m = b.svc.packet().store().aprsLog(1).get(0);
            assertEquals("K1ABC (IS) msg hi from the net", m.from + " " + m.kind + " " + m.text);
            // The message is addressed to this station, so it is marked as its own.
            assertTrue(m.mine);

            // A status broken by a CR goes out cut there, as one line; the next frame follows on the next.
            short[] cut = AFSKGenerator.generateAFSKWithNRZI(Ax25.buildUiFrame("APRS", 0, "K2DEF", 0, null,
                    ">on the air\r73".getBytes(StandardCharsets.US_ASCII)), 30);
            b.hear(Arrays.copyOf(cut, cut.length + 16000));
            // The gated line stops at the CR. The path gets qAR and this station's call appended.
            assertEquals("K2DEF>APRS,qAR,N0CALL-7:>on the air", in.readLine());
            byte[] f = Ax25.buildUiFrame("APRS", 0, "W2XYZ", 0, new String[]{"WIDE2-1"},
                    Ax25.positionInfo(40.0, -74.0, '/', '-', "home").getBytes(StandardCharsets.US_ASCII));
            short[] pcm = AFSKGenerator.generateAFSKWithNRZI(f, 30);
            b.hear(Arrays.copyOf(pcm, pcm.length + 16000));
            // The unused WIDE2-1 stays in the path ahead of qAR and this station's call.
            assertEquals("W2XYZ>APRS,WIDE2-1,qAR,N0CALL-7:" + Ax25.positionInfo(40.0, -74.0, '/', '-', "home"), in.readLine());
            s.close();
        }
    }
}
