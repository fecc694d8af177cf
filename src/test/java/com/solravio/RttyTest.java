package com.solravio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RttyTest {

    /** Letters, figures and a line break sent by Rtty come back through its receiver. */
    @Test public void receivesWhatItSends() {
        assertEquals("CQ DE K1ABC 599 (73)?\nQRV", copy(Rtty.encode("cq de k1abc 599 (73)?\nqrv", 1275, 600)));
    }

    /** The firmware tone queue's RTTY body (mark below space) copies back the same way. */
    @Test public void receivesTheToneQueueBody() {
        assertEquals("RYRY 73 DE W9XYZ", copy(CwDecoderTest.render(ToneQueue.rtty("RYRY 73 DE W9XYZ", 915, 500))));
    }

    private static String copy(short[] pcm) {
        StringBuilder out = new StringBuilder();
        new Rtty(out::append).process(pcm);
        return out.toString();
    }
}
