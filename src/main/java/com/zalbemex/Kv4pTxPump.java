/*
 * Queues 8 kHz transmit audio and, on every tick of the pacer, hands the radio link as much as it
 * takes; the radio's window decides the pace. The queue holds at most MAX samples (1 s): a source
 * that runs ahead of the radio loses its oldest audio rather than building up delay.
 */
package com.zalbemex;

/** Paces transmit audio into the kv4p radio's window. */
final class Kv4pTxPump {

    /** The link: takes samples, returns how many it accepted. */
    interface Out { int send(short[] pcm, int off, int n); }

    static final int MAX = 8000;

    private final Out out;
    private final short[] q = new short[MAX];
    private int head, size;
    private long offered, sent, dropped, ticks, starved;
    private int peakQueued;
    private long lastTick, longestGapNs;

    Kv4pTxPump(Out out) {
        this.out = out;
    }

    synchronized void offer(short[] pcm, int off, int n) {
        offered += n;
        for (int i = 0; i < n; i++) {
            if (size == MAX) {
                head = (head + 1) % MAX;
                size--;
                dropped++;
            }
            q[(head + size++) % MAX] = pcm[off + i];
        }
        peakQueued = Math.max(peakQueued, size);
    }

    /** Sends what the link takes now; nanoTime is the pacer's clock. */
    synchronized void tick(long nanoTime) {
        ticks++;
        // A late pacer shows as a long gap between ticks in the stats.
        if (lastTick != 0) longestGapNs = Math.max(longestGapNs, nanoTime - lastTick);
        lastTick = nanoTime;
        if (size == 0) return;
        while (size > 0) {
            // The queue is a ring: at most the part up to its end goes in one call.
            int run = Math.min(size, MAX - head);
            int k = out.send(q, head, run);
            if (k <= 0) {
                starved++;
                return;
            }
            head = (head + k) % MAX;
            size -= k;
            sent += k;
            if (k < run) return;
        }
    }

    synchronized int queued() {
        return size;
    }

    synchronized String stats() {
        return "offered " + offered + ", sent " + sent + ", dropped " + dropped + ", window full on "
                + starved + " of " + ticks + " ticks, most queued " + peakQueued * 1000 / 8000
                + " ms, longest tick gap " + longestGapNs / 1_000_000 + " ms";
    }
}
