/*
 * Throttles status notifications per key. decide tells the caller whether to post now, later or
 * not at all, but changes nothing itself, so posted must record what actually went out. Before the
 * first posted call everything goes out at once.
 */
package com.zalbemex;

/**
 * Drosselt Status-Benachrichtigungen: dieselbe Meldung höchstens einmal pro
 * Minute, zwischen zwei Meldungen mindestens eine Sekunde Abstand.
 */
final class NotifyGate {
    /** dieselbe Meldung nicht neu, solange diese Zeit nicht vergangen ist. */
    static final long SAME_REPOST_MS = 60_000;
    /** so viel Abstand muss zwischen zwei Meldungen bleiben. */
    static final long MIN_GAP_MS = 1_000;

    private boolean any;
    private String lastKey;
    private long lastAt;

    /**
     * Was mit dieser Meldung zu tun ist:
     * {@code -1} = sparen, {@code 0} = sofort, positiv = so viele Millisekunden
     * bis dahin.
     */
    synchronized long decide(String key, long now) {
        if (!any) return 0;
        if (key != null && key.equals(lastKey) && now - lastAt < SAME_REPOST_MS) return -1;
        // Example: last post at 10,000 ms and now 10,400 gives 600 ms to wait. A null key never
        // counts as a repeat.
        long wait = lastAt + MIN_GAP_MS - now;
        return Math.max(0, wait);
    }

    /** Merkt sich die zuletzt gepostete Meldung und ihre Zeit. */
    synchronized void posted(String key, long at) {
        lastKey = key;
        lastAt = at;
        any = true;
    }
}
