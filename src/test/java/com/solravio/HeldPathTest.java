/*
 * Builds M17 transmissions as symbol lists, shapes them into noisy 16-bit PCM and feeds that to
 * HeldPathReceiver in 100 ms chunks, polling after each one. The Log listener appends every event
 * to one StringBuilder in the order it arrives, so each test checks the whole event sequence with
 * a single string comparison. The stream test covers start, frames and end. The packet test
 * overrides packet() to add the sender and the decoded SMS text.
 */
package com.solravio;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class HeldPathTest {

    /** A voice call made by M17 opens, runs and closes through HeldPathReceiver on the held path. */
    @Test public void receivesAStreamCall() {
        byte[] lsf = M17.lsf("W9XYZ", "@ALL", M17.streamVoice(0), null);
        List<int[]> parts = new ArrayList<>();
        parts.add(M17.preamble());
        parts.add(M17.lsfSymbols(lsf));
        // Eight stream frames are sent; the last one has bit 15 (0x8000) set in its frame number,
        // and Log masks that bit off so it still prints as 7.
        for (int fn = 0; fn < 8; fn++)
            parts.add(M17.streamSymbols(lsf, fn == 7 ? fn | 0x8000 : fn, new byte[16], fn % 6));
        parts.add(M17.eotTail());
        StringBuilder ev = new StringBuilder();
        receive(parts, new Log(ev));
        // The expected string has the header's source and destination, each frame number in order,
        // then eight frames with eight counted good.
        assertEquals("start W9XYZ>@ALL 0 1 2 3 4 5 6 7 end 8/8 last frame", ev.toString());
    }

    /** An M17 SMS sent as a packet transmission is reassembled with its sender. */
    @Test public void receivesAPacketMessage() {
        List<int[]> parts = new ArrayList<>();
        parts.add(M17.packetTransmission("W9XYZ", "K1ABC", 0, M17.smsPayload("held path test message, two frames")));
        StringBuilder ev = new StringBuilder();
        receive(parts, new Log(ev) {
            @Override public void packet(M17.Lsf lsf, byte[] data) {
                ev.append(" sms ").append(lsf.src()).append(": ").append(M17.smsText(data));
            }
        });
        // Unlike the stream call, the expected end counts read 2/0.
        assertEquals("start W9XYZ>K1ABC sms W9XYZ: held path test message, two frames end 2/0 last frame",
                ev.toString());
    }

    /** Symbols shaped by the RRC filter, cut to 8 kHz with noise, fed in 100 ms chunks. */
    private static void receive(List<int[]> parts, HeldPathReceiver.Listener listener) {
        // Counts every symbol so the buffer can hold them plus 400 symbol periods of silence: 200
        // before and about 200 after.
        int n = 0;
        for (int[] p : parts) n += p.length;
        double[] x = new double[(n + 400) * 10];
        int at = 200;
        // Each symbol is a single impulse at offset 3 of its 10-sample period, and all other
        // samples stay zero, so the shaping filter in HeldPath.matched forms the pulses.
        for (int[] p : parts) for (int s : p) x[at++ * 10 + 3] = s;
        double[] y = HeldPath.matched(x);
        // A 41-tap filter whose only nonzero tap is the centre one passes the signal through
        // unchanged, apart from a 20-sample delay.
        double[] taps = new double[41];
        taps[20] = 1;
        HeldPathReceiver rx = new HeldPathReceiver(taps, listener, false);
        Random r = new Random(9);
        // Keeps every sixth shaped sample. Two bytes per sample makes the byte count y.length / 3.
        byte[] pcm = new byte[y.length / 3];
        for (int i = 0; i < pcm.length / 2; i++) {
            // The signal is scaled to a peak near 25000 and gets Gaussian noise with a standard
            // deviation of 300.
            short s = (short) (y[i * 6] * 25000 + 300 * r.nextGaussian());
            // Little-endian byte order: low byte first, then high byte.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        // 1600 bytes is 800 samples, which is 100 ms at 8 kHz. The last chunk may be shorter, so
        // its true length is passed.
        for (int i = 0; i < pcm.length; i += 1600) {
            rx.feed(Arrays.copyOfRange(pcm, i, Math.min(pcm.length, i + 1600)), Math.min(1600, pcm.length - i));
            rx.poll();
        }
        // A final poll picks up events left over from the last chunk, such as the end of the call.
        rx.poll();
    }

    private static class Log implements HeldPathReceiver.Listener {
        final StringBuilder ev;
        Log(StringBuilder ev) { this.ev = ev; }
        @Override public void started(M17.Lsf lsf) { ev.append("start ").append(lsf.src()).append('>').append(lsf.dst()); }
        @Override public void link(M17.Lsf lsf) { ev.append(" link"); }
        /**
         * Masking with 0x7fff strips the last-frame flag from the printed frame number.
         */
        @Override public void frame(M17.Stream s, float score) { ev.append(' ').append(s.fn & 0x7fff); }
        @Override public void ended(int frames, int good, String why) { ev.append(" end ").append(frames).append('/').append(good).append(' ').append(why); }
    }
}
