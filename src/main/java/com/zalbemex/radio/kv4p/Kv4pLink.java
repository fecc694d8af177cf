/*
 * The host end of the kv4p line protocol (Kv4pFrames). It holds the whole desired radio state and
 * sends all of it with a new sequence number on every push; the radio echoes the newest sequence
 * it applied in its STATE reports. A STATE that still shows an older sequence RESEND_MS after the
 * last push means the SET was lost, and the same SET goes out again. Transmit audio arrives at
 * 8 kHz, is doubled to 16 kHz and sent as ADPCM blocks, never more than the radio's window ahead
 * of the block it last asked for (TX_ACK). Decoded frames from the radio go to Events.
 */
package com.zalbemex.radio.kv4p;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/** Desired state, acks and audio flow over the kv4p line. */
public final class Kv4pLink {

    /** What the radio said, on the line's reader thread. */
    public interface Events {
        void hello(Kv4pFrames.Hello h);
        /** A protocol this app cannot speak; the line is left alone until reset. */
        void unsupported(int protocol);
        /** A newer protocol that still reads as version 1: receive only. */
        void newerProtocol(int protocol);
        void state(Kv4pFrames.DeviceState s, boolean ktx);
        void rxAudio(short[] pcm16k, int n);
        void rxAudioUndecodable(int len);
        void rxAx25(byte[] frameWithFcs);
        void rxDigital(byte[] codecBits);
        void debug(int level, String text);
    }

    /** Window until a HELLO gives the radio's own. */
    static final int DEFAULT_WINDOW = 5;
    /** A SET not shown applied this long after it went out is sent again. */
    static final long RESEND_MS = 300;

    private final Consumer<byte[]> out;
    private final Events ev;
    private final Kv4pFrames.Decoder decoder = new Kv4pFrames.Decoder();
    private final Kv4pFrames.DeviceState want = new Kv4pFrames.DeviceState();
    private final short[] rx = new short[Kv4pFrames.BLOCK_SAMPLES];

    /** Sequence numbers go on across resets, so a radio that stayed up never sees one again. */
    private long sequence;
    private long pushedAt;
    private byte[] lastSet;
    private boolean channelSet, refused;
    private int window = DEFAULT_WINDOW;

    // transmit audio
    private final Kv4pFrames.Adpcm adpcm = new Kv4pFrames.Adpcm();
    private final short[] tx = new short[Kv4pFrames.BLOCK_SAMPLES];
    private int txFill, txBlock, ackedBlock;
    private short lastTx;
    private long txBlocks, windowWaits;

    public Kv4pLink(Consumer<byte[]> out, Events ev) {
        this.out = out;
        this.ev = ev;
    }

    /** A fresh line: no partial frames, no audio in flight, the default window. */
    public synchronized void reset() {
        decoder.reset();
        refused = false;
        window = DEFAULT_WINDOW;
        txFill = 0;
        txBlock = 0;
        ackedBlock = 0;
        lastSet = null;
    }

    public void feed(byte[] b, int off, int n) {
        decoder.feed(b, off, n, this::frame);
    }

    private void frame(int type, byte[] p) {
        if (type == Kv4pFrames.HELLO) {
            Kv4pFrames.Hello h = Kv4pFrames.Hello.decode(p);
            if (h == null) return;
            synchronized (this) {
                refused = h.compatible > Kv4pFrames.PROTOCOL;
                if (!refused && h.windowSize > 0) window = h.windowSize;
            }
            if (h.compatible > Kv4pFrames.PROTOCOL) { ev.unsupported(h.protocol); return; }
            if (h.protocol > Kv4pFrames.PROTOCOL) ev.newerProtocol(h.protocol);
            ev.hello(h);
            return;
        }
        if (refused) return;
        switch (type) {
            case Kv4pFrames.STATE: {
                Kv4pFrames.DeviceState s = Kv4pFrames.DeviceState.decode(p);
                if (s == null) return;
                resendIfLost(s.appliedSequence);
                ev.state(s, s.transmitting() && pttWanted());
                break;
            }
            case Kv4pFrames.RX_AUDIO:
                if (Kv4pFrames.Adpcm.decode(p, rx)) ev.rxAudio(rx, rx.length);
                else ev.rxAudioUndecodable(p.length);
                break;
            case Kv4pFrames.TX_ACK:
                if (p.length >= 2) synchronized (this) { ackedBlock = (p[0] & 0xFF) | (p[1] & 0xFF) << 8; }
                break;
            case Kv4pFrames.AX25: ev.rxAx25(p); break;
            case Kv4pFrames.DIGITAL: ev.rxDigital(p); break;
            case Kv4pFrames.DEBUG:
                ev.debug(p.length > 0 ? p[0] : 0, new String(p, Math.min(1, p.length),
                        Math.max(0, p.length - 1), StandardCharsets.UTF_8));
                break;
            default:
                break;
        }
    }

    private void resendIfLost(long applied) {
        byte[] again;
        synchronized (this) {
            // Example: SET 7 pushed at t; a STATE at t+100 still saying 6 waits, one at t+300 or
            // later sends SET 7 again and restarts the clock.
            if (lastSet == null || applied >= sequence
                    || System.currentTimeMillis() - pushedAt < RESEND_MS) return;
            pushedAt = System.currentTimeMillis();
            again = lastSet;
        }
        out.accept(again);
    }

    /** Sends the whole desired state under a new sequence number. */
    public void push() {
        byte[] f;
        synchronized (this) {
            if (refused) return;
            want.appliedSequence = ++sequence;
            f = Kv4pFrames.frame(Kv4pFrames.SET, want.encode());
            lastSet = f;
            pushedAt = System.currentTimeMillis();
        }
        out.accept(f);
    }

    /** Asks the radio for a STATE report. */
    public void probe() {
        out.accept(Kv4pFrames.frame(Kv4pFrames.PROBE, new byte[0]));
    }

    /** Keys or unkeys at once. */
    public void ptt(boolean on) {
        flag(Kv4pFrames.DeviceState.PTT, on);
        push();
    }

    public synchronized boolean pttWanted() {
        return (want.flags & Kv4pFrames.DeviceState.PTT) != 0;
    }

    /** Sets or clears a desired flag; it goes out with the next push. */
    public synchronized void flag(int bit, boolean on) {
        want.flags = on ? want.flags | bit : want.flags & ~bit;
    }

    public synchronized int desiredFlags() {
        return want.flags;
    }

    /** The wanted channel; it goes out with the next push. */
    public synchronized void channel(float rxMhz, float txMhz, boolean wide, int ctcssTx, int ctcssRx,
                                     int squelch) {
        want.rxMhz = rxMhz;
        want.txMhz = txMhz;
        want.bandwidth = wide ? 1 : 0;
        want.ctcssTx = ctcssTx;
        want.ctcssRx = ctcssRx;
        want.squelch = squelch;
        channelSet = true;
    }

    public synchronized void squelch(int level) {
        want.squelch = level;
    }

    /** True when this channel only widens the narrow one already wanted on the same frequencies. */
    public synchronized boolean narrowToWideSameFrequency(float rxMhz, float txMhz, boolean wide) {
        return channelSet && wide && want.bandwidth == 0 && want.rxMhz == rxMhz && want.txMhz == txMhz;
    }

    public synchronized long sequence() {
        return sequence;
    }

    public synchronized int window() {
        return window;
    }

    /** {TX audio blocks sent, calls that found the window full}. */
    public synchronized long[] txCounts() {
        return new long[] { txBlocks, windowWaits };
    }

    public long garbled() {
        return decoder.garbled();
    }

    /**
     * Takes 8 kHz transmit audio as far as the window allows; returns how many samples it took.
     * Each sample becomes two at 16 kHz (the second one halfway to the next).
     */
    public int txAudio(short[] pcm, int off, int n) {
        int taken = 0;
        while (taken < n) {
            byte[] f;
            synchronized (this) {
                if (refused) return taken;
                if (((txBlock - ackedBlock) & 0xFFFF) >= window) {
                    windowWaits++;
                    return taken;
                }
                while (taken < n && txFill < tx.length) {
                    short s = pcm[off + taken++];
                    tx[txFill++] = (short) ((lastTx + s) / 2);
                    tx[txFill++] = s;
                    lastTx = s;
                }
                if (txFill < tx.length) return taken;
                f = Kv4pFrames.frame(Kv4pFrames.TX_AUDIO, Kv4pFrames.txAudio(txBlock, adpcm.encode(tx, 0)));
                txBlock = (txBlock + 1) & 0xFFFF;
                txFill = 0;
                txBlocks++;
            }
            out.accept(f);
        }
        return taken;
    }
}
