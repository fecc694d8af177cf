package com.solravio;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class Psk31Test {

    /** Text sent 3 Hz off the receiver's 1000 Hz, then a second station at 1480 Hz,
     *  both in noise, come back exactly; the noise between them prints nothing. */
    @Test public void receivesWhatItSendsInNoiseOffCarrier() {
        StringBuilder out = new StringBuilder();
        Psk31 rx = new Psk31(out::append);
        Random r = new Random(7);
        feed(rx, Psk31.encode("CQ cq de K1ABC: quick brown fox 73!\nkn", 1003), r);
        assertEquals("CQ cq de K1ABC: quick brown fox 73!\nkn", out.toString());
        out.setLength(0);
        feed(rx, Psk31.encode("W9XYZ de K1ABC {ok} 599", 1480), r);
        assertEquals("W9XYZ de K1ABC {ok} 599", out.toString());
    }

    /** One second of noise, the signal in noise, one second of noise, fed as 16-bit PCM. */
    private static void feed(Psk31 rx, short[] signal, Random r) {
        byte[] pcm = new byte[(signal.length + 16000) * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            int k = i - 8000;
            double x = (k >= 0 && k < signal.length ? signal[k] : 0) + r.nextGaussian() * 7000;
            short v = (short) Math.max(-32768, Math.min(32767, x));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        rx.process(pcm, pcm.length);
    }
}
