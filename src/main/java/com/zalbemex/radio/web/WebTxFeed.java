/*
 * Bridges browser push-to-talk audio to the transmitter. push() appends PCM bytes to a byte ring
 * from the receiving thread, and read() drains the ring on the transmitter's thread at exactly the
 * 8 kHz sample rate, padding with silence when the ring runs dry. The instance lock guards the
 * ring and counters, and read() sleeps outside that lock so pushes can continue during pacing. A
 * Clock can be supplied so that timing can be controlled.
 */
package com.zalbemex.radio.web;

import com.zalbemex.AudioBackend;

/**
 * The {@link AudioBackend.TxFeed} behind the browser's push-to-talk: PCM16LE mono at 8 kHz pushed in
 * and read out as the transmitter's audio. Reads are paced to a real clock, so while open it always
 * hands the transmitter a full block per block period. Audio that has not arrived is zero rather than
 * absent, and both the underrun and the backlog are counted.
 */
public final class WebTxFeed implements AudioBackend.TxFeed {
    /**
     * Derived sizes: PREBUFFER_MS is 2560 bytes, and MAX_DELAY_MS caps the queue at 9600 bytes,
     * well under the 64000-byte array.
     */
    static final int RATE = 8000, PREBUFFER_MS = 160, MAX_DELAY_MS = 600;
    // 4 s at 8 kHz 16-bit
    private final byte[] ring = new byte[RATE * 2 * 4];
    private int head, size;
    // Updated on each push and read by idleNanos()
    private volatile long lastPush;
    private volatile boolean closed;
    private long dropped, padded;
    /**
     * start is -1 until the first read finishes prebuffering. sentBytes counts every byte handed
     * out, padding included, and sets the pace.
     */
    private long start = -1, sentBytes;

    // Time source and sleeper
    public interface Clock { long nanos(); void sleepNanos(long ns) throws InterruptedException; }
    public static final Clock SYSTEM = new Clock() {
        public long nanos() { return System.nanoTime(); }
        // Splits the nanoseconds into the milliseconds and leftover nanoseconds that Thread.sleep
        // takes.
        public void sleepNanos(long ns) throws InterruptedException { Thread.sleep(ns / 1000000, (int)(ns % 1000000)); }
    };
    private final Clock clock;

    public WebTxFeed() { this(SYSTEM); }
    public WebTxFeed(Clock clock) { this.clock = clock; this.lastPush = clock.nanos(); }

    public synchronized void push(byte[] data, int off, int len) {
        if ((len & 1) != 0) len--;          // whole 16-bit samples only
        int cap = ring.length;
        // A chunk larger than the whole ring keeps only its last cap bytes.
        if (len > cap) { off += len - cap; dropped += len - cap; len = cap; }
        int over = size + len - cap;
        // Overflow discards the oldest bytes by advancing head.
        if (over > 0) { head = (head + over) % cap; size -= over; dropped += over; }
        for (int i = 0; i < len; i++) ring[(head + size + i) % cap] = data[off + i];
        size += len;
        // Never more than the cap: it is what bounds the delay in front of the carrier
        int max = RATE * 2 * MAX_DELAY_MS / 1000;
        // For example, 9000 bytes queued plus a 1000-byte push gives 10000, so the oldest 400
        // bytes are dropped to hold the queue at 600 ms. The mask keeps the trim on a sample
        // boundary.
        if (size > max) { int trim = (size - max) & ~1; head = (head + trim) % cap; size -= trim; dropped += trim; }
        lastPush = clock.nanos();
        notifyAll();
    }

    /** The operator let go; audio already pushed can still be read. */
    public synchronized void close() { closed = true; notifyAll(); }

    public boolean closed() { return closed; }

    /** Time since audio last arrived */
    public long idleNanos() { return clock.nanos() - lastPush; }

    public synchronized long droppedBytes() { return dropped; }
    public synchronized long paddedBytes() { return padded; }

    /**
     * Each call fills len rounded down to even, padding with zeros where needed. It returns 0 only
     * when interrupted, and restores the interrupt flag in that case.
     */
    @Override
    public int read(byte[] b, int off, int len) {
        len &= ~1;
        try {
            synchronized (this) {
                // Waits until 2560 bytes have arrived, the feed is closed, or 320 ms pass,
                // whichever comes first. start is then set once and is never reset within this
                // class.
                if (start < 0) {
                    // First audio for this transmission: let a small reservoir build before pacing starts.
                    long deadline = clock.nanos() + (long) PREBUFFER_MS * 2 * 1_000_000L;
                    while (size < RATE * 2 * PREBUFFER_MS / 1000 && !closed && clock.nanos() < deadline) wait(5);
                    start = clock.nanos();
                }
            }
            // Pace to the sample rate so the carrier runs in real time and underruns cannot burst.
            long due = start + (sentBytes + len) / 2 * 1_000_000_000L / RATE;
            // Pacing example: with 320-byte reads (160 samples, 20 ms each), the nth block is due
            // n×20 ms after start. A late call therefore returns at once and catches up.
            long wait = due - clock.nanos();
            if (wait > 0) clock.sleepNanos(wait);
            synchronized (this) {
                int n = Math.min(len, size);
                for (int i = 0; i < n; i++) b[off + i] = ring[(head + i) % ring.length];
                head = (head + n) % ring.length;
                size -= n;
                for (int i = n; i < len; i++) b[off + i] = 0;
                // padded counts the silence inserted for underruns.
                padded += len - n;
                sentBytes += len;
            }
            return len;       // always a full block
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
    }
}
