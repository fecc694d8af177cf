/*
 * Paces audio writes against an ideal clock that starts at t0 and advances at rate samples per
 * second. Before each write the caller asks waitNanos, sleeps that long, writes, then reports
 * through wrote. wrote advances sent and updates the gap, call-time and lateness statistics.
 * drainNanos gives the remaining play-out time after the last write. All times must use the same
 * nanosecond clock as t0.
 */
package com.zalbemex;

/**
 * TX write pacing — schedules writes against an ideal playhead clock so the
 * written audio stays a constant number of samples ahead of it, and collects
 * simple write timing statistics.
 *
 * Pure nanoTime/sample math, no Android deps.
 */
public final class TxPacer {
    private final long t0;         // ideal clock start
    private final int rate;        // sample rate = samples/sec on the wall clock
    private final long leadSamples;  // samples to keep ahead of the playhead
    private long sent;             // total samples submitted
    private long lastWriteAt;
    private long maxGapNs;
    private long maxCallNs;
    private int late;

    public TxPacer(long t0, int rate, int leadSamples) {
        this.t0 = t0;
        this.rate = rate;
        this.leadSamples = leadSamples;
    }

    /** Nanos to sleep before the next write so the written audio keeps the lead;
     *  zero or negative = due now. */
    public long waitNanos(long now) {
        // Example: rate 8000, lead 800 and sent 8000 give a target of t0 + 900 ms, so writing
        // stays 100 ms ahead. While sent is below the lead, the target falls before t0, so the
        // first writes are due immediately.
        long target = t0 + ((sent - leadSamples) * 1_000_000_000L / rate);
        return target - now;
    }

    /** Nanos until all written audio has played out on the ideal clock. */
    public long drainNanos(long now) {
        // The sent samples finish playing at t0 + sent/rate seconds on the ideal clock.
        return t0 + (sent * 1_000_000_000L / rate) - now;
    }

    public void wrote(int samples, long at, long returned) {
        // A lastWriteAt of 0 means no earlier write, so the first write records no gap.
        if (lastWriteAt != 0) maxGapNs = Math.max(maxGapNs, at - lastWriteAt);
        // A write is counted late when it starts after the ideal playhead has already consumed
        // everything sent before it.
        if (sent > 0 && at > t0 + (sent * 1_000_000_000L / rate)) late++;   // landed behind schedule
        lastWriteAt = at;
        // returned - at is how long the write call itself took.
        maxCallNs = Math.max(maxCallNs, returned - at);
        sent += samples;
    }

    public long sent() {
        return sent;
    }

    public int lateWrites() {
        return late;
    }

    public String stats() {
        // Dividing by 1_000_000 truncates nanoseconds to whole milliseconds.
        return "writes: max gap " + maxGapNs / 1_000_000 + " ms, longest call "
                + maxCallNs / 1_000_000 + " ms, late " + late;
    }
}
