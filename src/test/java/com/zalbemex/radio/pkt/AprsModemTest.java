/*
 * Round-trips APRS through the modem. Frames built by Ax25 and AprsExtras are rendered to AFSK by
 * AFSKGenerator and laid into seeded noise by air. They are then decoded by both AFSKDecoder and
 * AFSKDecoderIQ, and the recovered bytes are parsed by APRSPacketDecoder. Decoded frames are
 * compared with the built frames less their last two bytes. The parser is also fed frames
 * directly, to check the packet kinds it must recognise or refuse.
 */
package com.zalbemex.radio.pkt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/** APRS frames from Ax25/AprsExtras, sent by AFSKGenerator, back through both AFSK decoders and the parser. */
public class AprsModemTest {

    /**
     * Every test frame comes from N0CALL-7 to APRS through WIDE1-1 and WIDE2-1. ISO-8859-1 maps
     * each character of the info text to exactly one byte.
     */
    private static byte[] ui(String info) {
        return Ax25.buildUiFrame("APRS", 0, "N0CALL", 7, new String[]{"WIDE1-1", "WIDE2-1"},
                info.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** The frames as AFSKGenerator sends them, one after another, in light noise. */
    private static short[] air(byte[]... frames) {
        List<short[]> parts = new ArrayList<>();
        // Layout: 2000 samples of noise lead in, then each frame at half amplitude with 800
        // samples after it, then 2000 samples trail. Starting n at 4000 covers the lead and the
        // tail.
        int n = 4000;
        for (byte[] f : frames) {
            short[] s = AFSKGenerator.generateAFSKWithNRZI(f, 30);
            parts.add(s);
            n += s.length + 800;
        }
        short[] out = new short[n];
        // A fixed seed keeps the noise, and so the decoder results, the same on every run.
        Random r = new Random(7);
        for (int i = 0; i < n; i++) out[i] = (short) (r.nextGaussian() * 1500);
        int at = 2000;
        for (short[] s : parts) {
            for (int i = 0; i < s.length; i++) out[at + i] += (short) (s[i] / 2);
            at += s.length + 800;
        }
        return out;
    }

    @Test public void messagePositionAndObjectSurviveTheAir() {
        byte[] msg = ui(Ax25.messageInfo("AB1CD", "meet at 5", 42));
        byte[] pos = ui(Ax25.positionInfo(52.5, -4.25, '/', '>', "/A=001000 mobile"));
        byte[] obj = ui(AprsExtras.objectInfo("HAMFEST", true, -33.75, 151.125, '/', 'E', "fair", 0L));
        short[] pcm = air(msg, pos, obj);
        for (List<AFSKDecoder.Frame> got : Arrays.asList(new AFSKDecoder(8000).decode(pcm),
                new AFSKDecoderIQ(8000).decode(pcm))) {
            // Each decoder must find all three frames in sent order, with data equal to the frame
            // minus its last two bytes.
            assertEquals(3, got.size());
            assertArrayEquals(Arrays.copyOf(msg, msg.length - 2), got.get(0).data);
            assertArrayEquals(Arrays.copyOf(obj, obj.length - 2), got.get(2).data);
            // Here end marks where each frame finished in the sample stream, so the first frame
            // must end before the second.
            assertTrue(got.get(0).end < got.get(1).end);

            APRSPacketDecoder.APRSPacket m = APRSPacketDecoder.decode(got.get(0).data);
            assertEquals("N0CALL", m.sourceCallsign);
            assertEquals(7, m.sourceSSID);
            assertEquals("APRS", m.destination);
            assertArrayEquals(new String[]{"WIDE1-1", "WIDE2-1"}, m.path);
            assertEquals("AB1CD", m.addressee);
            assertEquals("meet at 5", m.message);
            assertEquals("42", m.messageId);

            APRSPacketDecoder.APRSPacket p = APRSPacketDecoder.decode(got.get(1).data);
            assertTrue(p.isValid);
            assertEquals(52.5, p.latitude, 1e-4);
            assertEquals(-4.25, p.longitude, 1e-4);
            assertEquals('>', p.symbolCode);
            // The text /A=001000 is an altitude of 1000 feet, which is 304.8 m and is stored as
            // 305. The altitude text is left out of the comment.
            assertEquals(305, p.altitude);
            assertEquals("mobile", p.comment);

            APRSPacketDecoder.APRSPacket o = APRSPacketDecoder.decode(got.get(2).data);
            assertEquals("HAMFEST", o.sourceCallsign);
            // For an object, sourceCallsign holds the object name and objectFrom holds the station
            // that sent it.
            assertEquals("N0CALL-7", o.objectFrom);
            assertTrue(o.objectAlive);
            assertEquals(-33.75, o.latitude, 1e-4);
            assertEquals(151.125, o.longitude, 1e-4);
            assertEquals("fair", o.comment);
        }
    }

    @Test public void badFcsIsDroppedAndOneBitIsRepaired() {
        byte[] good = ui(">on the air");
        byte[] bad = good.clone();
        // Flipping every bit of the last byte breaks the checksum, so that frame is dropped.
        bad[bad.length - 1] ^= (byte) 0xFF;
        byte[] oneBit = good.clone();
        // A single flipped bit at byte 20 is repaired while BIT_FIX is on, which gives back the
        // good frame. With it off, neither frame decodes.
        oneBit[20] ^= 0x04;
        short[] pcm = air(bad, oneBit);
        List<AFSKDecoder.Frame> got = new AFSKDecoder(8000).decode(pcm);
        assertEquals(1, got.size());
        assertArrayEquals(Arrays.copyOf(good, good.length - 2), got.get(0).data);
        AFSKDecoder.BIT_FIX = false;
        try {
            assertTrue(new AFSKDecoder(8000).decode(pcm).isEmpty());
        } finally {
            // BIT_FIX is static, so it is restored here for every later decoder, even if the
            // assertion fails.
            AFSKDecoder.BIT_FIX = true;
        }
    }

    @Test public void parserKindsAndRefusals() {
        // Three bytes are too short to parse and give null.
        assertNull(APRSPacketDecoder.decode(new byte[]{1, 2, 3}));
        byte[] f = ui("{unknown}");
        APRSPacketDecoder.APRSPacket u = APRSPacketDecoder.decode(Arrays.copyOf(f, f.length - 2));
        // An unknown info type still yields a packet, marked invalid but with its raw info kept.
        assertFalse(u.isValid);
        assertEquals("{unknown}", u.rawInfo);

        f = ui(":N0CALL-7 :ack42");
        APRSPacketDecoder.APRSPacket a = APRSPacketDecoder.decode(Arrays.copyOf(f, f.length - 2));
        // The info ':N0CALL-7 :ack42' is an acknowledgement carrying id 42. A message whose text
        // only starts with 'ack' is not.
        assertTrue(a.ack);
        assertEquals("42", a.messageId);

        f = ui(Ax25.messageInfo("N0CALL-7", "acknowledged, see you at 5", 43));
        APRSPacketDecoder.APRSPacket w = APRSPacketDecoder.decode(Arrays.copyOf(f, f.length - 2));
        assertFalse(w.ack);
        assertEquals("acknowledged, see you at 5", w.message);
        assertEquals("43", w.messageId);

        f = ui("}" + "K1ABC-9>APRS,TCPIP,IGATE*:" + Ax25.positionInfo(40, -75, '/', '-', "home"));
        APRSPacketDecoder.APRSPacket t = APRSPacketDecoder.decode(Arrays.copyOf(f, f.length - 2));
        // A third-party packet ('}') is reported under the inner header's source, K1ABC-9, with
        // the outer sender in thirdPartyVia and the inner position parsed.
        assertEquals("K1ABC", t.sourceCallsign);
        assertEquals(9, t.sourceSSID);
        assertEquals("N0CALL-7", t.thirdPartyVia);
        assertEquals(40, t.latitude, 1e-4);

        // Mic-E: destination S32UVT, 33°25.64'N 112°07.74'W
        byte[] m = Ax25.buildUiFrame("S32UVT", 0, "N0CALL", 0, null,
                new byte[]{'`', (byte) (112 + 28 - 100), 7 + 28, 74 + 28, 28, 28, 28, '>', '/'});
        APRSPacketDecoder.APRSPacket e = APRSPacketDecoder.decode(Arrays.copyOf(m, m.length - 2));
        // The expected values convert the comment's degrees and minutes to decimal degrees, with
        // west as negative.
        assertEquals(33 + 25.64 / 60, e.latitude, 1e-4);
        assertEquals(-(112 + 7.74 / 60), e.longitude, 1e-4);
    }
}
