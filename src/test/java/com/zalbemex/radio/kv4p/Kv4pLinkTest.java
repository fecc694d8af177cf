/*
 * Drives a Kv4pLink from the host side against a scripted radio. Bytes the link writes are decoded
 * back into {type, payload} frames in sent. Frames from the radio go in through fromRadio, always
 * behind noise and split in two. Link callbacks are recorded as text in heard, as DeviceState
 * objects in states, and as the last receive audio in audio. The tests cover the state push and
 * resend cycle, the transmit audio window with receive decoding, and the protocol check made on a
 * HELLO.
 */
package com.zalbemex.radio.kv4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The host end of the kv4p line against a scripted radio speaking Kv4pFrames. */
public class Kv4pLinkTest {

    /** What the host sent, as {type, payload} frames. */
    private final List<Object[]> sent = new ArrayList<>();
    /**
     * Parses what the link writes, as a radio would, so the tests can assert on whole frames
     * rather than raw bytes.
     */
    private final Kv4pFrames.Decoder radio = new Kv4pFrames.Decoder();
    private final List<String> heard = new ArrayList<>();
    private final List<Kv4pFrames.DeviceState> states = new ArrayList<>();
    private short[] audio;

    /**
     * Each write from the link goes through the radio-side decoder in one call, and every decoded
     * frame is appended to sent.
     */
    private final Kv4pLink link = new Kv4pLink(f -> radio.feed(f, 0, f.length, (t, p) -> sent.add(new Object[] { t, p })),
            new Kv4pLink.Events() {
                public void hello(Kv4pFrames.Hello h) { heard.add("hello " + h.firmware + " " + h.uhf()); }
                public void unsupported(int protocol) { heard.add("unsupported " + protocol); }
                public void newerProtocol(int protocol) { heard.add("newer " + protocol); }
                public void state(Kv4pFrames.DeviceState s, boolean ktx) { states.add(s); }
                // Keeps only the first n samples, so the test compares against exactly the count
                // the link reported.
                public void rxAudio(short[] pcm, int n) { audio = java.util.Arrays.copyOf(pcm, n); }
                public void rxAudioUndecodable(int len) { heard.add("undecodable " + len); }
                public void rxAx25(byte[] f) { heard.add("ax25 " + f.length); }
                public void rxDigital(byte[] b) { }
                public void debug(int level, String text) { heard.add("debug " + level + " " + text); }
            });

    /**
     * Two noise bytes go ahead of every frame, and the frame then arrives as a 3-byte read
     * followed by the rest, so each call checks that the link resyncs and reassembles. The noise
     * bytes are what garbled() later counts.
     */
    private void fromRadio(int type, byte[] payload) {
        byte[] f = Kv4pFrames.frame(type, payload);
        // Noise between frames, and a frame split across two reads.
        link.feed(new byte[] { 0x6B, 0x00 }, 0, 2);
        link.feed(f, 0, 3);
        link.feed(f, 3, f.length - 3);
    }

    /**
     * Builds a 16-byte little-endian HELLO payload: protocol and compatible bytes, a short 18, the
     * window byte, a short 3, floats 420 and 450, and the byte 'f'. Since 1+1+2+1+2+4+4+1 = 16,
     * the buffer is filled exactly.
     */
    private static byte[] hello(int protocol, int compatible, int window) {
        return ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).put((byte) protocol).put((byte) compatible)
                .putShort((short) 18).put((byte) window).putShort((short) 3).putFloat(420f).putFloat(450f)
                .put((byte) 'f').array();
    }

    private void state(long applied) {
        Kv4pFrames.DeviceState s = new Kv4pFrames.DeviceState();
        s.appliedSequence = applied;
        s.flags = Kv4pFrames.DeviceState.SQUELCHED;
        s.rssi = 40;
        fromRadio(Kv4pFrames.STATE, s.encode());
    }

    /**
     * The sequence traced: SET 1 goes out. A report of 0 straight away sends nothing. After
     * RESEND_MS, a report of 0 resends SET 1, making two sent. A report of 1 settles it, so a
     * later report sends nothing more.
     */
    @Test public void statePushesAreAckedAndALostOneIsSentAgain() throws Exception {
        fromRadio(Kv4pFrames.HELLO, hello(1, 1, 3));
        assertEquals("[hello 18 true]", heard.toString());
        link.channel(433.5f, 438.5f, true, 12, 0, 3);
        link.ptt(true);
        // Channel and PTT leave as a single frame that carries sequence 1, the receive frequency
        // and the PTT flag alone.
        assertEquals(1, sent.size());
        Kv4pFrames.DeviceState want = Kv4pFrames.DeviceState.decode((byte[]) sent.get(0)[1]);
        assertEquals(1, want.appliedSequence);
        assertEquals(433.5f, want.rxMhz, 0);
        assertEquals(Kv4pFrames.DeviceState.PTT, want.flags);

        // The radio lost that SET: a report right away still waits, one after RESEND_MS resends it.
        state(0);
        assertEquals(1, sent.size());
        Thread.sleep(Kv4pLink.RESEND_MS + 50);
        state(0);
        assertEquals(2, sent.size());
        assertEquals(1, Kv4pFrames.DeviceState.decode((byte[]) sent.get(1)[1]).appliedSequence);
        state(1);
        Thread.sleep(Kv4pLink.RESEND_MS + 50);
        state(1);
        assertEquals(2, sent.size());
        assertEquals(1, states.get(states.size() - 1).appliedSequence);
        assertTrue(states.get(0).squelched());
        // Two noise bytes before each of the five frames.
        assertEquals(10, link.garbled());

        // While the stored channel's flag is true, asking about true on the same frequencies gives
        // false. Once the channel is stored with false, the same question gives true.
        assertFalse(link.narrowToWideSameFrequency(433.5f, 438.5f, true));
        link.channel(433.5f, 438.5f, false, 12, 0, 3);
        assertTrue(link.narrowToWideSameFrequency(433.5f, 438.5f, true));
    }

    /**
     * With a window of 2, only 248 of the 2000 offered samples are taken, as two blocks. While the
     * window is full nothing is taken, and after the TX_ACK one more block of 124 goes.
     */
    @Test public void transmitAudioStaysInsideTheWindowAndReceiveAudioDecodes() {
        fromRadio(Kv4pFrames.HELLO, hello(1, 1, 2));
        short[] tone = new short[2000];
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000.0));
        // Two blocks of 124 samples (248 at 16 kHz) fill the window of two.
        assertEquals(248, link.txAudio(tone, 0, tone.length));
        assertEquals(0, link.txAudio(tone, 248, 100));
        assertEquals(2, sent.size());
        fromRadio(Kv4pFrames.TX_ACK, new byte[] { 1, 0 });
        assertEquals(124, link.txAudio(tone, 248, 200));
        assertEquals(3, link.txCounts()[0]);
        assertEquals(3, link.txCounts()[1]);

        // The radio plays the third block back to us: the 16 kHz tone comes out close.
        byte[] block = java.util.Arrays.copyOfRange((byte[]) sent.get(2)[1], 2, 130);
        // Bytes 2 to 129 of the third sent payload, 128 bytes in all, are played back as receive
        // audio.
        fromRadio(Kv4pFrames.RX_AUDIO, block);
        double err = 0;
        // The decoded buffer holds two samples per sent one, so odd index 2i+1 lines up with
        // tone[248 + i]. The index i starts at 1, and the mean error over 123 samples must stay
        // under 400 against a peak of 8000.
        for (int i = 1; i < 124; i++) err += Math.abs(audio[2 * i + 1] - tone[248 + i]);
        assertTrue("mean error " + err / 123, err / 123 < 400);
        // A 100-byte payload of zeros fails to decode and is reported by its length, so heard ends
        // with just two entries.
        fromRadio(Kv4pFrames.RX_AUDIO, new byte[100]);
        assertEquals("[hello 18 true, undecodable 100]", heard.toString());
    }

    @Test public void aRadioNeedingANewerHostIsLeftAlone() {
        // Protocol 3 with compatible level 2 is refused. After that, neither a STATE frame nor
        // push() produces events or frames.
        fromRadio(Kv4pFrames.HELLO, hello(3, 2, 4));
        state(5);
        link.push();
        assertEquals("[unsupported 3]", heard.toString());
        assertTrue(states.isEmpty());
        assertTrue(sent.isEmpty());
        // After reset(), a protocol 2 radio with compatible level 1 is flagged as newer but is
        // still greeted, and no PTT is wanted.
        link.reset();
        fromRadio(Kv4pFrames.HELLO, hello(2, 1, 4));
        assertEquals("[unsupported 3, newer 2, hello 18 true]", heard.toString());
        assertFalse(link.pttWanted());
    }
}
