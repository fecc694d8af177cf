package com.solravio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Codec2 at 3200 bit/s through the codec2jni stand-in. */
public class Codec2Test {

    @Test public void speechSurvivesAnEncodeDecodeRoundTrip() {
        try (Codec2 c = new Codec2(Codec2.MODE_3200)) {
            assertEquals(160, c.samples);
            assertEquals(8, c.bytes);
            // A voiced sound: a 120 Hz buzz through a vowel-like emphasis on its lower harmonics.
            double inEnergy = 0, outEnergy = 0;
            byte[] bits = null;
            for (int f = 0; f < 20; f++) {
                short[] pcm = new short[160];
                for (int i = 0; i < 160; i++) {
                    double t = (f * 160 + i) / 8000.0, v = 0;
                    for (int h = 1; h <= 20; h++) v += Math.sin(2 * Math.PI * 120 * h * t) / h;
                    pcm[i] = (short) (4000 * v);
                }
                bits = c.encode(pcm);
                short[] back = c.decode(bits);
                if (f >= 10) {
                    for (short s : pcm) inEnergy += (double) s * s;
                    for (short s : back) outEnergy += (double) s * s;
                }
            }
            // Codec2 keeps the spectrum, not the waveform: compare loudness.
            double ratio = outEnergy / inEnergy;
            assertTrue("energy ratio " + ratio, ratio > 0.1 && ratio < 10);
            assertFalse(Arrays.equals(bits, c.encode(new short[160])));
        }
    }
}
