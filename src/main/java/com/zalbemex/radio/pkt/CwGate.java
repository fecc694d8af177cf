/*
 * Passes every block to AfskPresence first and forwards it to the CW decoder only when no packet
 * activity is reported. paused keeps the previous decision, so the start of activity can be
 * detected and the decoder's pending audio dropped.
 */
package com.zalbemex.radio.pkt;

import com.solravio.CwDecoder;

/**
 * Gate in front of the [CwDecoder]: while [AfskPresence] reports packet activity the audio is not
 * passed to the CW decoder, so packet tones are not decoded as Morse.
 */
public final class CwGate {
    private final CwDecoder cw;
    private final AfskPresence afsk = new AfskPresence();
    private boolean paused;

    public CwGate(CwDecoder cw) { this.cw = cw; }

    public void process(byte[] pcm, int len, long nowMs) {
        afsk.process(pcm, len);
        // The AFSK detector sees every block even while paused; otherwise it could never notice
        // activity ending.
        if (gate(nowMs)) return;
        cw.process(pcm, len);
    }

    public void process(short[] pcm, long nowMs) {
        afsk.process(pcm);
        if (gate(nowMs)) return;
        cw.process(pcm);
    }

    /** True while CW decoding is paused by packet activity. */
    public boolean paused() { return paused; }

    /** Passes a heard packet on to the AFSK presence detector. */
    public void packetHeard(long nowMs) { afsk.packetHeard(nowMs); }

    /** Flushes the decoder unless paused, and resets the AFSK presence detector. */
    public void flush() { if (!paused) cw.flush(); afsk.reset(); }

    private boolean gate(long nowMs) {
        boolean now = afsk.active(nowMs);
        if (now && !paused) cw.discard();    // packet activity just began: drop what the decoder holds
        // paused is updated on every call, so the discard above fires only on the idle-to-active
        // edge.
        paused = now;
        return now;
    }
}
