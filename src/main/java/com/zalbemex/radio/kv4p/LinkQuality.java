/*
 * Judges link quality from received audio over fixed windows. Callers report squelch changes via
 * squelch(), arriving samples via audio() and the clock via tick(). The window holds open time,
 * sample count and long pauses. When tick() finds the window has run for WINDOW_MS, it compares
 * samples received with those expected at RATE for the open time. It returns BAD or RECOVERED when
 * the flag changes.
 */
package com.zalbemex.radio.kv4p;

/**
 * Link quality from the received audio: the share of expected samples that
 * did not arrive while the squelch was open, and the number of long pauses.
 */
public final class LinkQuality
{

    public static final int RATE = 16000;
    /** How long to listen before judging. */
    public static final long WINDOW_MS = 60_000;
    /** How much of that window the squelch must have been open to judge it. */
    public static final long MIN_OPEN_MS = 20_000;
    /** Loss at or above this marks the link bad. */
    public static final double BAD_LOSS = 0.10;
    /** Loss below this (with no gaps) lets a bad link recover. */
    public static final double GOOD_LOSS = 0.04;
    /** A pause in audio at least this long while open counts as a gap. */
    public static final long LONG_GAP_MS = 1_000;
    /** This many gaps in one window mark the link bad. */
    public static final int BAD_GAPS = 2;

    public enum Event { NONE, BAD, RECOVERED }

    /**
     * windowStart below zero means no window has started; the first squelch() or tick() starts
     * one.
     */
    private long windowStart = -1, lastTick;
    private long openMs, samples;
    private int gaps;
    private long lastAudioAt;
    private boolean open, bad;
    /** Results of the last judged window. */
    private int lossPct = -1, lastGaps;
    /** The current pause has already been counted as a gap by tick(). */
    private boolean pauseCounted;

    public synchronized void audio(int n, long now)
    {
        // A pause of at least LONG_GAP_MS ending in fresh audio counts as a gap, unless tick()
        // already counted it while it was still going on.
        if (open && lastAudioAt > 0 && now - lastAudioAt >= LONG_GAP_MS && !pauseCounted)
            gaps++;
        pauseCounted = false;
        samples += n;
        lastAudioAt = now;
    }

    public synchronized void squelch(boolean frameOpen, long now)
    {
        accumulate(now);
        // Opening the squelch restarts the pause clock, so time spent closed never counts as a
        // gap.
        if (frameOpen && !open) { lastAudioAt = now; pauseCounted = false; }
        open = frameOpen;
    }

    private void accumulate(long now)
    {
        if (windowStart < 0) { windowStart = now; lastTick = now; return; }
        // Time since the last event is added only if the squelch was open during it, because open
        // still holds the previous state here.
        if (open && now > lastTick) openMs += now - lastTick;
        lastTick = now;
    }

    /** Close the window if it has run its course. */
    public synchronized Event tick(long now)
    {
        /* Count a pause still in progress, once, so it lands in this window. */
        if (open && lastAudioAt > 0 && now - lastAudioAt >= LONG_GAP_MS && !pauseCounted)
        {
            gaps++;
            pauseCounted = true;
        }
        accumulate(now);
        // A window shorter than WINDOW_MS keeps collecting; a tick that starts the window always
        // returns NONE.
        if (now - windowStart < WINDOW_MS) return Event.NONE;

        Event e = Event.NONE;
        // A window with less than MIN_OPEN_MS of open squelch is not judged: the flag and last
        // results stay, but the counters still reset below.
        if (openMs >= MIN_OPEN_MS)
        {
            // With 30000 ms open, 480000 samples are expected. Receiving 420000 gives a loss of
            // 0.125, so lossPct is 13 and the link is marked bad.
            double expected = openMs * (double) RATE / 1000.0;
            double loss = Math.max(0, 1.0 - samples / expected);
            lossPct = (int) Math.round(100 * loss);
            lastGaps = gaps;
            if (!bad && (loss >= BAD_LOSS || gaps >= BAD_GAPS))
            {
                bad = true;
                e = Event.BAD;
            }
            /* Recover only below the lower threshold, so the flag does not
               flap around BAD_LOSS. */
            else if (bad && loss < GOOD_LOSS && gaps == 0)
            {
                bad = false;
                e = Event.RECOVERED;
            }
        }
        // Every completed window resets its counters whether or not it was judged; lastAudioAt and
        // pauseCounted carry over so a pause can span windows.
        windowStart = now;
        openMs = 0;
        samples = 0;
        gaps = 0;
        return e;
    }

    public synchronized void reset()
    {
        windowStart = -1;
        openMs = 0;
        samples = 0;
        gaps = 0;
        lastAudioAt = 0;
        open = false;
        bad = false;
        lossPct = -1;
        lastGaps = 0;
        pauseCounted = false;
    }

    public synchronized int lossPct()
    {
        // -1 until a window has been judged, and again after reset().
        return lossPct;
    }

    public synchronized int gaps()
    {
        return lastGaps;
    }

    public synchronized boolean bad() { return bad; }

}
