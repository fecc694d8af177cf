/*
 * A Robolectric test builds an M17 voice call from the M17 library's frames, modulates it with
 * M17Station.audio, and adds a text from the station's own textPcm. Both are fed with noise into a
 * started station. It then checks the heard entry's frame counts, the text the host received, and
 * which text entries are marked sent.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solravio.M17;
import com.zalbemex.radio.i18n.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** M17 receive: a voice call and a text made by the project's encoder and this station's own
 *  modulator, fed as audio, reach the heard and text lists on the held path. */
@RunWith(RobolectricTestRunner.class)
public class M17StationTest {

    @Test public void callAndTextReachTheLists() throws Exception {
        List<String> got = new ArrayList<>();
        M17Station st = new M17Station(RuntimeEnvironment.getApplication(), new M17Station.Host() {
            @Override public String profile() { return "test"; }
            @Override public int rssiDbm() { return -80; }
            @Override public void event(Msg m) { }
            // Every text the host is given is collected as src>dst body.
            @Override public void text(String src, String dst, String body) { got.add(src + ">" + dst + " " + body); }
        });
        st.start(true);
        byte[] lsf = M17.lsf("W9XYZ", "K1ABC", M17.streamVoice(0), null);
        List<int[]> parts = new ArrayList<>();
        parts.add(M17.preamble());
        parts.add(M17.lsfSymbols(lsf));
        // Eight stream frames; the last has bit 15 of its number set to mark the stream's end, and
        // the last argument cycles 0 to 5.
        for (int fn = 0; fn < 8; fn++)
            parts.add(M17.streamSymbols(lsf, fn == 7 ? fn | 0x8000 : fn, new byte[16], fn % 6));
        parts.add(M17.eotTail());
        // 11 parts of 192 symbols each (preamble, LSF, 8 stream frames, end tail), with 200
        // symbols of padding on each side.
        int[] call = new int[200 + 192 * 11 + 200];
        int at = 200;
        for (int[] p : parts) { System.arraycopy(p, 0, call, at, p.length); at += p.length; }
        short[] voice = M17Station.audio(call, 0, call.length);
        short[] text = st.textPcm("N0TST", "@ALL", 0, "a text over M17");
        feed(st, voice);
        // 16000 silent samples follow each burst.
        feed(st, new short[16000]);
        feed(st, text);
        feed(st, new short[16000]);
        // Waits up to 15 s until a text has arrived and the station is no longer receiving.
        for (int i = 0; i < 150 && (got.isEmpty() || st.receiving()); i++) Thread.sleep(100);
        st.stop();
        List<M17Station.Heard> heard = st.heard();
        // 8/8 means eight frames counted, all eight good.
        assertEquals("W9XYZ>K1ABC 8/8", heard.get(0).src + ">" + heard.get(0).dst + " "
                + heard.get(0).frames + "/" + heard.get(0).good);
        assertEquals(Arrays.asList("N0TST>@ALL a text over M17"), got);
        // The text made by textPcm is marked sent; the one decoded from the audio is not.
        assertTrue(st.texts().get(0).sent && !st.texts().get(1).sent);
    }

    private static void feed(M17Station st, short[] pcm) {
        // A fresh seed on each call gives every burst the same Gaussian noise, σ 200.
        Random r = new Random(5);
        byte[] b = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            short s = (short) (pcm[i] + 200 * r.nextGaussian());
            b[2 * i] = (byte) s;
            b[2 * i + 1] = (byte) (s >> 8);
        }
        // Fed in 1600-byte chunks of 800 samples; the last chunk may be shorter.
        for (int i = 0; i < b.length; i += 1600)
            st.feed(Arrays.copyOfRange(b, i, Math.min(b.length, i + 1600)), Math.min(1600, b.length - i));
    }
}
