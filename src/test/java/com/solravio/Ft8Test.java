package com.solravio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.Test;

public class Ft8Test {

    /** Two lines packed by Ft8Message, sent as GFSK audio into one noisy slot, are both decoded. */
    @Test public void decodesWhatItSends() {
        float[] slot = new float[120000];
        add(slot, "CQ K1ABC FN42", 800, 500);
        add(slot, "K1ABC W9XYZ -11", 1700, 800);
        Random r = new Random(7);
        for (int i = 0; i < slot.length; i++) slot[i] += (float) (0.2 * r.nextGaussian());
        Map<String, Ft8.Decode> got = new HashMap<>();
        for (Ft8.Decode d : Ft8.decode(slot, slot.length, new Ft8Message.Hashes())) got.put(d.text, d);
        Ft8.Decode cq = got.get("CQ K1ABC FN42"), reply = got.get("K1ABC W9XYZ -11");
        assertNotNull(cq);
        assertNotNull(reply);
        assertEquals(800, cq.freqHz, 3.2);
        assertEquals(0.3, reply.dtS, 0.09);
        // 0.1 amplitude against noise of 0.2 rms over 4 kHz is -7 dB in 2500 Hz.
        assertTrue(reply.snrDb + " dB", Math.abs(reply.snrDb + 7) <= 2);
    }

    /** The channel tones match the standard's for a reference message (CRC, LDPC parity, Gray, Costas). */
    @Test public void tonesAreTheStandardOnes() {
        String ref = "3140652000000001005476704606021533433140652736011047517007334745455133543140652";
        int[] want = new int[79];
        for (int i = 0; i < 79; i++) want[i] = ref.charAt(i) - '0';
        assertArrayEquals(want, Ft8.tones(Ft8Message.pack("CQ K1ABC FN42", null)));
    }

    private static void add(float[] slot, String text, double hz, int leadMs) {
        short[] s = Ft8.pcm(Ft8Message.pack(text, null), hz, leadMs, 0.1);
        for (int i = 0; i < s.length && i < slot.length; i++) slot[i] += s[i] / 32768f;
    }
}
