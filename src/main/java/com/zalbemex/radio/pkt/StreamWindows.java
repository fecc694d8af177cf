/*
 * Converts incoming byte chunks into runs of 16-bit samples and hands each to a Sink. add()
 * decodes byte pairs into a fixed buffer and calls dispatch() each time step samples are in it;
 * dispatch() puts the kept tail in front, saves the newest samples for the next run and empties
 * the buffer. The time stamps passed in only decide whether the tail survives a pause.
 */
package com.zalbemex.radio.pkt;

import java.util.Arrays;

/**
 * Cuts a 16-bit little-endian mono audio stream at {@link #SR} into runs for a detector. A run is emitted each
 * time a step of samples has arrived; it is the tail kept from the previous run (at most {@link #OVERLAP}
 * samples) followed by the new samples. A pause of more than {@link #GAP_MS} between runs drops the kept tail.
 */
public final class StreamWindows {

    /** The stream's fixed sample rate. */
    public static final int SR = 8000;
    /** Samples per step in normal mode, two seconds. */
    public static final int WINDOW = 2 * SR;
    /** Most samples of one run carried into the next. */
    public static final int OVERLAP = 20000;
    /** A pause longer than this between runs drops the carried-over tail. */
    public static final long GAP_MS = 5_000;
    /** Samples per step in {@link #setFast fast mode}. */
    public static final int FAST_STEP = WINDOW / 2;

    /** Receives stream runs in order. The array is owned by the sink: it is not reused. */
    public interface Sink {
        /** {@code partial} is true when the run begins with samples carried over from the previous run.
         *  {@code offset} is where the tail kept for the next run starts, as sample index × 1200 / SR. */
        void window(short[] pcm, boolean partial, double offset);
    }

    private final Sink sink;
    private final short[] window = new short[WINDOW];
    private int fill;
    private short[] tail;
    private long lastMs;
    private int step = WINDOW;     // new samples per run

    public StreamWindows(Sink sink) {
        this.sink = sink;
    }

    /** Appends sample bytes received at {@code nowMs}, emitting a run whenever a step of samples has
     *  accumulated. A trailing odd byte is ignored. */
    public void add(byte[] b, int len, long nowMs) {
        for (int i = 0; i + 1 < len; i += 2) {
            // The high byte is shifted with its sign and the cast keeps the low 16 bits, giving a
            // signed little-endian sample.
            window[fill++] = (short) ((b[i] & 0xFF) | (b[i + 1] << 8));
            if (fill >= step) dispatch(nowMs);
        }
    }

    /** Pads pending samples with silence to a full step, emits them, and drops the kept tail. */
    public void end(long nowMs) {
        if (fill == 0) return;
        // Zero padding means a run always carries at least a full step of new samples.
        Arrays.fill(window, Math.min(fill, step), step, (short) 0);
        fill = Math.max(fill, step);
        dispatch(nowMs);
        tail = null;
    }

    public void clear() {
        // Pending samples are discarded without being emitted.
        fill = 0;
        tail = null;
    }

    private void dispatch(long nowMs) {
        // The pause is measured between dispatches, not between add() calls.
        if (nowMs - lastMs > GAP_MS) tail = null;
        lastMs = nowMs;
        short[] tail = this.tail;
        int l = tail == null ? 0 : tail.length;
        short[] run = new short[l + fill];
        if (l > 0) System.arraycopy(tail, 0, run, 0, l);
        System.arraycopy(window, 0, run, l, fill);
        int kept = Math.min(OVERLAP, run.length);
        int start = run.length - kept;
        // With OVERLAP above WINDOW the tail grows: a first 16000-sample run keeps all 16000 and
        // reports offset 0; the next run of 32000 keeps 20000 from sample 12000, offset 1800.
        this.tail = Arrays.copyOfRange(run, start, run.length);
        fill = 0;
        sink.window(run, l > 0, start * 1200.0 / SR);
    }

    /** Switches between the {@link #FAST_STEP} and the {@link #WINDOW} step. */
    public void setFast(boolean on) {
        step = on ? FAST_STEP : WINDOW;
    }

    /** True while {@link #setFast fast mode} is in force. */
    public boolean fast() {
        return step == FAST_STEP;
    }
}
