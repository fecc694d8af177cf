/*
 * An adaptive jitter buffer for received audio. Reads wait until the prefill is buffered, then
 * play; a read that finds too little is an underrun, plays what there is padded with silence,
 * grows the prefill by GROW (up to prefillMax) and waits for it again. A stream that simply
 * stopped (no write for gapMs, as when the squelch closes) prefills again without counting an
 * underrun. Writes beyond max drop the oldest samples. After SHRINK_MS without an underrun the
 * prefill steps back toward where it started.
 */
package com.zalbemex.radio.kv4p;

import java.util.function.LongSupplier;

/** Buffers received samples against uneven delivery; all counts are in samples. */
public final class RxJitter {
    static final int GROW = 800;
    static final long SHRINK_MS = 30_000;

    private final int initial;
    private final long gapMs;
    private final LongSupplier clock;
    private int prefill, prefillMax, max;
    private short[] buf;
    private int head, size;
    private boolean playing;
    private long lastWrite, lastUnderrun;
    private long underruns, overflows;

    public RxJitter(int prefill, int prefillMax, int max, long gapMs, LongSupplier clock) {
        this.initial = prefill;
        this.prefill = prefill;
        this.gapMs = gapMs;
        this.clock = clock;
        setLimits(prefillMax, max, false);
    }

    /** New ceilings; a Bluetooth link starts from half its larger prefill ceiling. */
    public synchronized void setLimits(int prefillMax, int max, boolean bluetooth) {
        this.prefillMax = prefillMax;
        this.max = max;
        if (buf == null || buf.length != max) {
            short[] b = new short[max];
            int keep = Math.min(size, max);
            for (int i = 0; i < keep; i++) b[i] = buf[(head + size - keep + i) % buf.length];
            buf = b;
            head = 0;
            size = keep;
        }
        prefill = Math.min(prefillMax, Math.max(bluetooth ? prefillMax / 2 : initial, prefill));
    }

    public synchronized void clear() {
        head = 0;
        size = 0;
        playing = false;
    }

    public synchronized void write(short[] s, int off, int n) {
        lastWrite = clock.getAsLong();
        for (int i = 0; i < n; i++) {
            if (size == buf.length) {
                head = (head + 1) % buf.length;
                size--;
                overflows++;
            }
            buf[(head + size++) % buf.length] = s[off + i];
        }
    }

    /** Fills all n samples, with silence where the buffer has nothing to play. */
    public synchronized void read(short[] out, int n) {
        long now = clock.getAsLong();
        if (prefill > initial && now - lastUnderrun > SHRINK_MS) {
            prefill = Math.max(initial, prefill - GROW);
            lastUnderrun = now;
        }
        if (!playing && size >= prefill) playing = true;
        int got = playing ? Math.min(n, size) : 0;
        for (int i = 0; i < got; i++) out[i] = buf[(head + i) % buf.length];
        for (int i = got; i < n; i++) out[i] = 0;
        head = (head + got) % buf.length;
        size -= got;
        if (playing && got < n) {
            playing = false;
            // Example: 1600 prefill, writes still coming, the buffer runs dry: 2400 next time.
            if (now - lastWrite < gapMs) {
                underruns++;
                lastUnderrun = now;
                prefill = Math.min(prefillMax, prefill + GROW);
            }
        }
    }

    public synchronized long underruns() { return underruns; }

    public synchronized long overflows() { return overflows; }

    public synchronized int prefill() { return prefill; }
}
