/*
 * Checks that Lzhuf.compressB2 and decompressB2 round-trip a B2Message of about 120 kB as well as
 * an empty array, that the decompressed bytes parse back to the same message id and body, and that
 * a compressed stream with one flipped bit is refused with an IOException.
 */
package com.zalbemex.radio.winlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Random;

import org.junit.Test;

/** B2 compression of message bodies, as B2fClient sends and receives them. */
public class LzhufTest {

    @Test public void messageRoundTrip() throws Exception {
        // Long enough for the Huffman tree to be rebuilt several times on the way.
        StringBuilder body = new StringBuilder();
        // A fixed seed gives the same body on every run.
        Random r = new Random(7);
        String[] words = {"net ", "report ", "W1AW ", "73 ", "shelter ", "water ", "\n", "QSL "};
        while (body.length() < 120_000) body.append(words[r.nextInt(words.length)]).append(r.nextInt(100));
        B2Message m = B2Message.create("N0CALL", "Status", body.toString());
        m.to.add(B2Message.address("W1AW"));
        byte[] plain = m.toBytes(), b2 = Lzhuf.compressB2(plain);
        assertArrayEquals(plain, Lzhuf.decompressB2(b2));
        B2Message back = B2Message.parse(Lzhuf.decompressB2(b2));
        assertEquals(m.mid, back.mid);
        assertEquals(m.bodyText(), back.bodyText());
        // Empty input must come back as an empty array.
        assertArrayEquals(new byte[0], Lzhuf.decompressB2(Lzhuf.compressB2(new byte[0])));
    }

    @Test public void damagedDataIsRefused() throws Exception {
        byte[] b2 = Lzhuf.compressB2("Hello Winlink, hello Winlink".getBytes("US-ASCII"));
        // Flips one bit in the last byte; decompressB2 must then throw an IOException, and
        // returning normally fails the test.
        b2[b2.length - 1] ^= 0x10;
        try {
            Lzhuf.decompressB2(b2);
            fail();
        } catch (IOException expected) { }
    }
}
