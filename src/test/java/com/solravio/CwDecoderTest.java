package com.solravio;

import static org.junit.Assert.assertEquals;

import com.zalbemex.radio.coverage.Morse;

import java.util.List;
import java.util.Random;

import org.junit.Test;

public class CwDecoderTest {

    /** A Parrot / fox-hunt Morse ID in noise is copied, with its tone and speed. */
    @Test public void copiesAMorseId() {
        short[] id = Morse.pcm("DE K1ABC/P", 20, 800);
        Random r = new Random(3);
        short[] audio = new short[id.length + 24000];
        for (int i = 0; i < audio.length; i++) {
            int s = i >= 8000 && i - 8000 < id.length ? id[i - 8000] : 0;
            audio[i] = (short) (s / 2 + 1500 * r.nextGaussian());
        }
        String[] line = {null};
        double[] hz = {0};
        int[] wpm = {0};
        CwDecoder d = new CwDecoder((t, h, w) -> { line[0] = t; hz[0] = h; wpm[0] = w; }, true);
        d.process(audio);
        d.flush();
        assertEquals("DE K1ABC/P", line[0]);
        assertEquals(800, hz[0], 30);
        assertEquals(20, wpm[0], 2);
    }

    /**
     * The first characters copy right while the level, pitch and speed are still being learnt: a
     * reception that opens on the tone, and a tone far from the 700 Hz the decoder starts on.
     */
    @Test public void opensRightBeforeItsEstimatesSettle() {
        String[] line = {""};
        CwDecoder d = new CwDecoder((t, h, w) -> line[0] = t, true);
        d.process(Morse.pcm("CQ DE W9CW K", 18, 650));
        d.flush();
        assertEquals("CQ DE W9CW K", line[0]);
        assertEquals("5NN TU", copy(Morse.pcm("5NN TU", 18, 1200)));
    }

    /** The firmware tone queue keys letters 3 dits and words 7 dits apart. */
    @Test public void toneQueueMorseKeepsLetterAndWordGaps() {
        assertEquals("CQ CQ DE W9XYZ", copy(render(ToneQueue.morse("cq cq de w9xyz", 25, 700))));
    }

    /** A Koch lesson played with Farnsworth spacing copies back whole. */
    @Test public void trainerDrillCopiesBack() {
        String target = MorseTrainer.groups(MorseTrainer.LESSONS, 3, new Random(5));
        assertEquals(1.0, MorseTrainer.score(target, copy(MorseTrainer.pcm(target, 25, 12, 650))), 0);
        assertEquals(0.8, MorseTrainer.score("KMKMK", "km mk"), 1e-9);
    }

    static String copy(short[] pcm) {
        String[] line = {""};
        CwDecoder d = new CwDecoder((t, h, w) -> line[0] = t, false);
        d.process(new short[2400]);
        d.process(pcm);
        d.process(new short[16000]);
        return line[0];
    }

    /** Tone-queue pairs as phase-continuous 8 kHz audio; frequency 0 is silence. */
    static short[] render(List<ToneQueue.Pair> pairs) {
        short[] out = new short[ToneQueue.durationMs(pairs) * 8];
        int at = 0;
        double phase = 0;
        for (ToneQueue.Pair p : pairs)
            for (int i = 0; i < p.ms * 8; i++, at++) {
                phase += 2 * Math.PI * p.hz() / 8000;
                out[at] = p.eighths == 0 ? 0 : (short) (12000 * Math.sin(phase));
            }
        return out;
    }
}
