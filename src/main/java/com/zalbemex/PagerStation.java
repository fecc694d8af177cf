/*
 * The POCSAG monitor. feed() only queues the received 8 kHz audio; a worker thread looks at it in
 * half-second blocks that overlap by half, and a block holding a preamble opens a burst. The burst
 * grows until the audio stops for GAP_MS, turns quiet, or reaches MAX, and is then read by
 * PocsagDecoder.best with the de-emphasis undone and the held radio's equaliser, and every page is
 * handed to the host. With more than one frequency to scan, the worker moves on every DWELL_MS
 * while no burst is open.
 */
package com.zalbemex;

import com.solravio.Pocsag;
import com.solravio.PocsagDecoder;

import java.util.Arrays;

/** Listens for pages on the tuned frequency, or scans a list of them. */
public final class PagerStation {

    /** What the monitor needs from the service. */
    public interface Host {
        /** A page heard on hz, read at baud. */
        void page(Pocsag.Page page, long hz, int baud);
        /** Parks the radio on hz (scanning). */
        void tune(int hz);
        /** The frequency listened on now. */
        long hz();
        /** The held radio's 41 equaliser taps, or null. */
        double[] heldTaps();
    }

    static final int RATE = 8000;
    /** A burst longer than this is read as it is. */
    static final int MAX = RATE * 12;
    /** The block a preamble is looked for in, half a second. */
    static final int BLOCK = RATE / 2;
    /** No audio for this long ends a burst (the squelch closed). */
    static final long GAP_MS = 400;
    /** Time on each frequency of a scan. */
    static final long DWELL_MS = 3000;
    /** The quarter second ending a burst is quiet below this RMS. */
    static final int QUIET = 200;
    /** FM de-emphasis time constant the audio went through. */
    static final double TAU = 75e-6;

    private final Host host;
    private volatile boolean on;
    private volatile int[] scan;
    private Thread worker;
    /** The last worker told to stop, which may still be finishing a burst. */
    private Thread stopped;

    /** Guards the audio queued by feed(). */
    private final Object lock = new Object();
    private short[] queued = new short[RATE];
    private int queuedN;
    private long lastAudio;

    // worker state
    private final short[] block = new short[BLOCK];
    private int blockN;
    private short[] burst;
    private int burstN, scanAt;
    private long dwellUntil;

    public PagerStation(Host host) {
        this.host = host;
    }

    public boolean monitoring() {
        return on;
    }

    public synchronized void monitor(boolean on) {
        if (on == this.on) return;
        this.on = on;
        if (!on) {
            scan = null;
            if (worker != null) worker.interrupt();
            stopped = worker;
            worker = null;
            return;
        }
        if (stopped != null && stopped != Thread.currentThread()) {
            try { stopped.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            stopped = null;
        }
        synchronized (lock) { queuedN = 0; }
        blockN = 0;
        burst = null;
        worker = new Thread(this::loop, "pager-monitor");
        worker.setDaemon(true);
        worker.start();
    }

    /** Scans these frequencies; the radio is on the first one. A single one is just listened on. */
    public void scan(int[] hz) {
        scanAt = 0;
        dwellUntil = System.currentTimeMillis() + DWELL_MS;
        scan = hz != null && hz.length > 1 ? hz.clone() : null;
    }

    /** Received audio, 16-bit little-endian at 8 kHz. */
    public void feed(byte[] pcm, int n) {
        if (!on) return;
        synchronized (lock) {
            if (queuedN + n / 2 > queued.length) queued = Arrays.copyOf(queued, Math.max(queued.length * 2, queuedN + n / 2));
            for (int i = 0; i + 1 < n; i += 2) queued[queuedN++] = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            lastAudio = System.currentTimeMillis();
        }
    }

    private void loop() {
        while (on) {
            try { Thread.sleep(200); } catch (InterruptedException e) { break; }
            short[] in;
            long heard;
            synchronized (lock) {
                in = Arrays.copyOf(queued, queuedN);
                queuedN = 0;
                heard = lastAudio;
            }
            for (short s : in) take(s);
            long now = System.currentTimeMillis();
            if (burst != null && (now - heard > GAP_MS || quiet())) read();
            int[] hz = scan;
            if (burst == null && hz != null && now >= dwellUntil) {
                scanAt = (scanAt + 1) % hz.length;
                host.tune(hz[scanAt]);
                dwellUntil = now + DWELL_MS;
                blockN = 0;
            }
        }
        burst = null;
    }

    private void take(short s) {
        if (burst != null) {
            burst[burstN++] = s;
            if (burstN == MAX) read();
            return;
        }
        block[blockN++] = s;
        if (blockN < BLOCK) return;
        if (PocsagDecoder.hearingPreamble(block)) {
            burst = new short[MAX];
            System.arraycopy(block, 0, burst, 0, BLOCK);
            burstN = BLOCK;
            blockN = 0;
        } else {
            // The newer half starts the next block, so a preamble across two blocks is seen whole.
            System.arraycopy(block, BLOCK / 2, block, 0, BLOCK / 2);
            blockN = BLOCK / 2;
        }
    }

    private boolean quiet() {
        int n = RATE / 4;
        if (burstN < BLOCK + n) return false;
        double e = 0;
        for (int i = burstN - n; i < burstN; i++) e += (double) burst[i] * burst[i];
        return Math.sqrt(e / n) < QUIET;
    }

    private void read() {
        short[] audio = Arrays.copyOf(burst, burstN);
        burst = null;
        burstN = 0;
        PocsagDecoder.Hit hit = PocsagDecoder.best(audio, TAU, host.heldTaps());
        for (Pocsag.Page p : hit.pages) host.page(p, host.hz(), hit.baud);
    }
}
