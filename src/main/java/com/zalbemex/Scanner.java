/*
 * Drives a channel scan from a self-rescheduling tick on the main looper. Every TICK_MS the tick
 * reads the host's receive state, starts or ends holds, and calls step() to move on. step() picks
 * the next channel: the next walk entry, the priority channel after PRIORITY_EVERY walk hops, or
 * the channel that a priority peek interrupted. It then has the host tune and report status.
 * start() builds the walk list and posts the first tick, stop() ends the chain, and skipCurrent()
 * drops the held channel; idx, onPriority, peeking and holding together say what is tuned and why.
 */
package com.zalbemex;

import android.os.Handler;
import android.os.Looper;

import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sequential channel scanner with a priority channel.
 *
 * <p>Walks the candidate channels one at a time: tune, listen, hold while
 * activity is received, then move on after the dwell time. The priority
 * channel is rotated in every {@link #PRIORITY_EVERY} hops, and while holding
 * elsewhere it is peeked every {@link #PRIORITY_PEEK_MS}; if the peek finds
 * activity, the scanner holds there, otherwise it returns to where it was.
 * Timing runs on a main-looper handler.
 */
public final class Scanner {

    /** Default time on a channel before hopping on. */
    static final long DWELL_MS = 1500;
    /** Dwell floor while squelch gating is on. */
    static final long DWELL_SOFT_MS = 2000;
    /** Default time after landing on a channel during which activity is ignored. */
    static final long SETTLE_MS = 700;
    /** How long a hold lasts after the last activity before the walk resumes. */
    static final long HANG_MS = 2500;
    /** Poll cadence of the scan timer. */
    static final long TICK_MS = 150;
    /** The priority channel is rotated in after this many walk hops. */
    public static final int PRIORITY_EVERY = 3;
    /** While holding, the priority channel is peeked every this long. */
    public static final long PRIORITY_PEEK_MS = 10000;

    /** What the scanner needs from its owner. */
    public interface Host {
        /** The channels to scan. */
        List<ChannelStore.Channel> candidates();
        /** Minimum ms on a channel before a hop; default {@link #DWELL_MS}. */
        default long dwellMs() { return DWELL_MS; }
        /** The priority channel, or null for none. */
        ChannelStore.Channel priority();
        /** True while activity is being received. */
        boolean receiving();
        /** Settle time after landing on a channel; default {@link #SETTLE_MS}. */
        default long settleMs() { return SETTLE_MS; }
        /** True while squelch gating is on; the dwell is then floored to
         *  {@link #DWELL_SOFT_MS}. */
        boolean softGated();
        /** Scan state for display: scanning, holding, current channel. */
        void status(boolean scanning, boolean holding, ChannelStore.Channel current);
        /** Tune to this channel. */
        void tune(ChannelStore.Channel ch);
    }

    private final Host host;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Volatile because isScanning and isHolding read them without the lock, while the tick changes
     * them on the main thread.
     */
    private volatile boolean scanning, holding;
    private List<ChannelStore.Channel> list = new ArrayList<>();
    /**
     * -1 means no walk channel is tuned yet; the next step() moves it to 0.
     */
    private int idx = -1;
    private long landedAt, lastActivityAt;
    private ChannelStore.Channel prio;
    /**
     * Walk hops since the priority channel was last rotated in; reset to 0 on each rotation.
     */
    private int sincePriority;
    /** Last priority-channel peek (ms). */
    private long lastPeek;
    /** Priority is the current channel rather than a walk stop. */
    private boolean onPriority;
    /** Mid-peek on priority: on activity hold here, otherwise return to where we were. */
    private boolean peeking;
    /** Channel numbers skipped by the user, left out of later scans until {@link #clearSkips}. */
    private final Set<Integer> skipped = new HashSet<>();

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // With scanning false the tick does not repost itself, which ends the chain.
            if (!scanning) return;
            long now = System.currentTimeMillis();
            boolean busy = host.receiving();
            if (idx >= 0 || onPriority) {
                // Held by activity only once the settle time after landing has passed.
                boolean settled = now - landedAt > host.settleMs();
                if (settled && busy) {
                    lastActivityAt = now;
                    if (!holding) {
                        holding = true;
                        if (onPriority) peeking = false; // activity on priority: stay there
                        host.status(true, true, here());
                    }
                }
            }
            // Math.max counts the peek period from the later of the last peek and the landing, so
            // a new hold waits the full period first. Example: landed at 0 and held since then,
            // the peek fires on the first tick after 10000 ms.
            if (holding && !onPriority && prio != null
                    && now - Math.max(lastPeek, landedAt) > PRIORITY_PEEK_MS) {
                // Timed peek at the priority channel while holding elsewhere.
                lastPeek = now;
                // landedAt is reset so the priority channel gets its own settle and dwell. If no
                // activity comes before the dwell runs out, the dwell branch calls step(), which
                // sees peeking and tunes back.
                peeking = true;
                onPriority = true;
                holding = false;
                lastActivityAt = 0;
                landedAt = now;
                host.tune(prio);
                host.status(true, false, prio);
            } else if (holding) {
                // Resume the walk once the hang time has passed without activity.
                if (!busy && now - lastActivityAt > HANG_MS) {
                    holding = false;
                    step();
                }
            } else if ((idx < 0 && !onPriority)
                    || now - landedAt > (host.softGated()
                            ? Math.max(DWELL_SOFT_MS, host.dwellMs())
                            : host.dwellMs())) {
                step();
            }
            // Posted after every branch, including after step(), so ticks continue at TICK_MS
            // until stop().
            handler.postDelayed(this, TICK_MS);
        }
    };

    /** The channel currently tuned. */
    private ChannelStore.Channel here() {
        // Returns null while nothing has been tuned yet.
        if (onPriority) return prio;
        return (idx >= 0 && idx < list.size()) ? list.get(idx) : null;
    }

    public Scanner(Host host) { this.host = host; }

    public boolean isScanning() { return scanning; }
    public boolean isHolding() { return holding; }

    /** Start scanning — builds the scan set from the host's candidates minus
     *  skipped channels and digital channels without a TX contact, and fails
     *  when that leaves fewer than two channels.
     *  @return null on start, or an explanation of why it can't. */
    public synchronized String start() {
        if (scanning) return Txt.s(R.string.service_scan_already);
        list = new ArrayList<>();
        for (ChannelStore.Channel c : host.candidates())
            if (!skipped.contains(c.number) && (!c.isDigital() || c.txContact > 0)) list.add(c);
        if (list.size() < 2) return Txt.s(R.string.service_scan_too_few);
        scanning = true;
        holding = false;
        idx = -1;
        landedAt = 0;
        lastActivityAt = 0;
        prio = host.priority();
        onPriority = false;
        sincePriority = 0;
        peeking = false;
        lastPeek = 0;
        if (prio != null) // priority is sampled on its own cadence, not as a walk stop
            for (int i = 0; i < list.size(); i++)
                if (list.get(i).number == prio.number) { list.remove(i); break; }
        // Removing any queued tick before posting keeps a single self-rescheduling chain; without
        // it, two chains would tick twice as often.
        handler.removeCallbacks(tick);
        handler.post(tick);
        return null;
    }

    public synchronized void stop() {
        if (!scanning) return;
        scanning = false;
        holding = false;
        handler.removeCallbacks(tick);
        host.status(false, false, null);
    }

    /** Skip the walk channel we're holding on: it leaves the scan and is
     *  remembered in the skip set. If fewer than two channels remain, the scan
     *  stops. Returns a message describing the outcome. */
    public synchronized String skipCurrent() {
        if (!scanning) return Txt.s(R.string.service_scan_not_scanning);
        // Only a hold on a walk channel can be skipped; the message for a hold on priority is
        // returned just below.
        if (!holding || idx < 0)
            return Txt.s(R.string.service_scan_skip_how);
        if (onPriority) return Txt.s(R.string.service_scan_skip_priority);
        ChannelStore.Channel c = list.get(idx);
        skipped.add(c.number);
        holding = false;
        lastActivityAt = 0;
        // Step back one so the next step() lands on the channel that slid into idx.
        list.remove(idx);
        idx = Math.max(-1, idx - 1);
        // stop() also reports the stopped status to the host.
        if (list.size() < 2) { stop(); return Txt.s(R.string.service_scan_skip_last); }
        // Same single-chain rule as in start(); the repost runs the tick now rather than after the
        // pending delay.
        handler.removeCallbacks(tick);
        handler.post(tick);
        return Txt.s(R.string.service_scan_skipping, c.number);
    }

    /** Clear the skip set, re-admitting those channels on the next start. */
    public void clearSkips() { skipped.clear(); }

    private void step() {
        // An empty walk list ends the scan instead of indexing into it.
        if (list.isEmpty()) { stop(); return; }
        if (peeking) {
            // Peek timed out with no activity on priority: return to where we were.
            peeking = false;
            onPriority = false;
            // idx still points at the walk channel held before the peek, so the scan resumes
            // there; sincePriority is left unchanged by a peek.
            ChannelStore.Channel c = list.get(idx);
            landedAt = System.currentTimeMillis();
            host.tune(c);
            host.status(true, false, c);
            return;
        }
        // Example with PRIORITY_EVERY 3: the walk goes A, B, C, then priority, then D, E, F, then
        // priority again.
        if (prio != null && !onPriority && sincePriority >= PRIORITY_EVERY) {
            // Rotate in the priority channel.
            onPriority = true;
            sincePriority = 0;
            landedAt = System.currentTimeMillis();
            host.tune(prio);
            host.status(true, false, prio);
            return;
        }
        // Also reached when a hold that began during a peek ends: peeking was cleared then, so the
        // walk continues with the channel after the interrupted one.
        onPriority = false;
        sincePriority++;
        // Wraps to 0 after the last channel, so the walk cycles the list.
        if (++idx >= list.size()) idx = 0;
        ChannelStore.Channel c = list.get(idx);
        landedAt = System.currentTimeMillis();
        host.tune(c);
        host.status(true, false, c);
    }
}
