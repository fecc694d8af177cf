/*
 * Judges whether the module still answers. Each request sent counts against the link until
 * anything at all is heard back; the link is dead once DEAD_AFTER requests in a row went
 * unanswered, or once the oldest of them has waited SILENCE_MS.
 */
package com.zalbemex;

/** Counts requests that went out with no answer heard in between. */
final class LinkWatch {
    static final int DEAD_AFTER = 5;
    static final long SILENCE_MS = 10_000;

    private int unanswered;
    /** When the first of the unanswered requests went out; 0 while none waits. */
    private long waitingSince;

    synchronized void sent(long now) {
        if (unanswered++ == 0) waitingSince = now;
    }

    synchronized void heard() {
        unanswered = 0;
        waitingSince = 0;
    }

    synchronized boolean dead(long now) {
        // Example: two requests out since 1000 ms give dead at 11000 ms, and five give dead at
        // once; a quiet link with nothing asked is never dead.
        return unanswered >= DEAD_AFTER || (unanswered > 0 && now - waitingSince >= SILENCE_MS);
    }

    synchronized int unansweredInARow() {
        return unanswered;
    }
}
