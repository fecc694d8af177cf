/*
 * Turns received PCM into a "last busy" timestamp and answers timing questions from it. feed()
 * runs four sliding correlators and records lastBusy when a block's average balance score and RMS
 * level both pass. busy, holds and settled compare the caller's time with that timestamp, so they
 * must use the same time base as the nowMs passed to feed. awaitClear is static and separate: it
 * accepts any busy predicate, such as a bound busy or holds, and runs p-persistence with the
 * injected clock and random source. Only lastScore and lastBusy are volatile, so other threads can
 * read them.
 */
package com.zalbemex.radio.pkt;

import java.util.Random;
import java.util.function.LongPredicate;

/**
 * Channel-busy detection from received audio.
 *
 * Sliding correlators over the last [L] samples at the 1200 Hz mark and 2200 Hz space tones score
 * how unevenly the energy falls on the two tones. A block whose average score is above [THRESHOLD]
 * at a usable signal level marks the channel busy.
 *
 * All timing flows through the injected [Clock] so callers and tests control time and sleeping.
 */
public final class ChannelBusy {

    /** Time source and sleeper; injectable so tests need not sleep. */
    public interface Clock {
        long now();
        void sleep(long ms) throws InterruptedException;
    }

    /** Back-off after a lost p-persistence draw in [awaitClear]. */
    public static final long   SLOT_MS              = 100L;
    /** Average mark/space balance score (0…1) above which a block counts as busy. */
    public static final double THRESHOLD     = 0.45;
    /** Correlator window length (samples). */
    static final int    L                = 7;
    /** Sample rate the tone phase steps are computed for. */
    static final int    SR             = 8000;
    /** The channel stays busy this long after the last busy block. */
    public static final long   HOLD_MS              = 300L;
    public static final long   MAX_HOLD_MS          = 10_000L;
    /** With a live hint, [holds] keeps the channel held this long after the last busy block. */
    public static final long   HINT_MS              = 1_000L;

    /** p-persistence: chance of going ahead in each slot once the channel is clear. */
    public static final double PERSIST              = 0.25;
    /** Re-check interval while the channel is busy. */
    public static final long   POLL_MS       = 50L;

    /** How long after the last busy block [settled] can report true. */
    public static final long   SETTLE_SPAN_MS = 5_000L;

    /** Phase step per sample of the 1200 Hz mark tone at [SR]. */
    private static final double MARK_STEP  = 0.9424777960769379;
    /** Phase step per sample of the 2200 Hz space tone at [SR]. */
    private static final double SPACE_STEP = 1.7278759594743862;

    // Last L correlator terms per tone; the sums below slide over them.
    private final double[] markReRing    = new double[L];
    private final double[] markImRing    = new double[L];
    private final double[] spaceReRing   = new double[L];
    private final double[] spaceImRing   = new double[L];
    /**
     * Each running sum equals the total of its ring. Every step subtracts the slot's old term
     * before storing the new one, so each sum always covers exactly the last L terms.
     */
    private double markRe, markIm, spaceRe, spaceIm;
    /**
     * This index carries across feed calls, so tone phase and ring slot stay continuous between
     * blocks. It also counts the first L samples until the window is full.
     */
    private long   sampleIndex;

    private volatile double lastScore = 0.0;
    /**
     * Half of Long.MIN_VALUE keeps nowMs - lastBusy from overflowing. With Long.MIN_VALUE itself,
     * a non-negative nowMs would wrap to a negative difference and busy() would report true.
     */
    private volatile long   lastBusy  = Long.MIN_VALUE / 2; // "never busy yet"

    /**
     * Feed raw 16-bit LE PCM. Returns the mark/space balance score in 0…1, averaged over every
     * sample once the window is filled. A score above [THRESHOLD] with an RMS level above 200
     * marks the channel busy at nowMs.
     */
    public double feed(byte[] pcm16le, int count, long nowMs) {
        double scoreSum = 0.0;
        int    scored   = 0;
        double sumSq    = 0.0;
        for (int i = 0; i + 1 < count; i += 2) {
            // The low byte is masked to 0…255 and the high byte is sign-extended by the shift. The
            // short cast keeps 16 signed bits, so bytes 0x00, 0x80 give -32768.
            int sample = (short) ((pcm16le[i] & 0xFF) | (pcm16le[i + 1] << 8));
            final long n         = sampleIndex;
            // Slot n % L holds the term from exactly L samples ago, which is the one that leaves
            // the window.
            final int  slot      = (int) (n % L);
            // Multiplying by cos/sin at the tone's phase step mixes that tone down to DC. The
            // window sum is then its complex amplitude. The phase uses the absolute index n, so
            // terms from different calls line up.
            final double dmr     = sample * Math.cos(MARK_STEP  * n);
            final double dmi     = sample * Math.sin(MARK_STEP  * n);
            final double dsr     = sample * Math.cos(SPACE_STEP * n);
            final double dsi     = sample * Math.sin(SPACE_STEP * n);
            markRe  -= markReRing[slot];   markIm  -= markImRing[slot];
            spaceRe -= spaceReRing[slot];  spaceIm -= spaceImRing[slot];
            markReRing[slot]  = dmr;       markImRing[slot]  = dmi;
            spaceReRing[slot] = dsr;       spaceImRing[slot] = dsi;
            markRe  += dmr;                markIm  += dmi;
            spaceRe += dsr;                spaceIm += dsi;
            sampleIndex++;
            sumSq += (double) sample * sample;
            // Until L samples have arrived the sums cover fewer terms, so no score is taken.
            if (sampleIndex >= L) {         // window filled — score the mark/space balance
                final double mark  = Math.hypot(markRe,  markIm);
                final double space = Math.hypot(spaceRe, spaceIm);
                // The score is 0 when both tones are equally strong and 1 when only one is
                // present. For example, mark 300 and space 100 give 200/400 = 0.5. The 1e-9 turns
                // silence into 0 instead of 0/0.
                scoreSum += Math.abs(mark - space) / (mark + space + 1e-9);
                scored++;
            }
        }
        // A block too short to score leaves lastScore and lastBusy unchanged.
        if (scored == 0) return 0.0;               // window not yet filled
        final double score = scoreSum / scored;
        // The RMS covers every sample in the block, including those fed before the window filled.
        // count / 2 is the sample count.
        final double rms   = Math.sqrt(sumSq / Math.max(1, count / 2));
        lastScore = score;
        // Score threshold plus a minimum signal level.
        if (score > THRESHOLD && rms > 200.0) lastBusy = nowMs;
        return score;
    }

    /** Busy right now: the last busy block is within [HOLD_MS]. */
    public boolean busy(long nowMs) { return nowMs - lastBusy < HOLD_MS; }

    /** Busy, or a live hint within [HINT_MS] of the last busy block. */
    public boolean holds(long nowMs, boolean hintLive) {
        // A live hint stretches the hold from 300 to 1000 ms. With last busy at 1000 and now 1500,
        // busy is false but holds(1500, true) is true.
        return busy(nowMs) || (hintLive && nowMs - lastBusy < HINT_MS);
    }

    /**
     * Channel free now, the last busy block within [SETTLE_SPAN_MS], and sinceMs at least
     * [HOLD_MS] past that last busy block.
     */
    public boolean settled(long nowMs, long sinceMs) {
        // With lastBusy 1000, now 2000 and sinceMs 1300: not busy (1000 ≥ 300), within 5000, and
        // 1300 ≥ 1300, so true. At now 7000 it is false, because the span has run out.
        return !busy(nowMs) && nowMs - lastBusy < SETTLE_SPAN_MS && sinceMs >= lastBusy + HOLD_MS;
    }

    /** Last feed()'s mark/space balance score in 0…1 (compare to [THRESHOLD]). */
    public double lastScore() { return lastScore; }

    /**
     * Waits until the channel may be used: while busy (the predicate is true) it re-checks every
     * [POLL_MS]; once clear it goes ahead with probability [PERSIST] per slot, else waits [SLOT_MS].
     * Gives up after maxWaitMs. Returns the ms waited.
     */
    public static long awaitClear(LongPredicate busy, Clock clock,
                                  Random random, long maxWaitMs) throws InterruptedException {
        final long start = clock.now();
        for (;;) {
            final long now = clock.now();
            final long waited = now - start;
            // Elapsed time is checked before each test, so maxWaitMs ≤ 0 returns 0 without
            // sleeping. The returned wait can exceed maxWaitMs by up to one sleep.
            if (waited >= maxWaitMs) return waited;
            // Busy time is only polled and does not use up persistence draws.
            if (busy.test(now)) {
                clock.sleep(POLL_MS);
                continue;
            }
            // Each clear check draws once. With p = 0.25 the expected number of lost draws is (1 -
            // p) / p = 3, about 300 ms of slots on a clear channel.
            if (random.nextDouble() < PERSIST) return waited;
            clock.sleep(SLOT_MS);
        }
    }
}
