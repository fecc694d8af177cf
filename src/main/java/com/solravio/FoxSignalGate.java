/*
 * Decides whether the live receive state fits a saved transmitter expectation and, while it does,
 * gathers signal-strength readings into one run per squelch opening. Callers feed state through
 * update and samples through reading. Samples wait in pending until TAIL_MS old, then move to run
 * and out. level averages the newest run entries, and takeIfReady or autoTake hand out at most one
 * level per run. steadyHeading and diff are standalone circular-angle helpers.
 */
package com.solravio;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/** Pure rules for the optional transmitter lock and post-squelch S-meter capture. */
public final class FoxSignalGate {

    /** Settling after the squelch edge, before readings count. */
    public static final long START_MS = 300;
    /** Readings closer than this to the last retune are ignored. */
    public static final long SETTLE_MS = 700;
    /** Readings are published into the run only once they are this old. */
    public static final long TAIL_MS = 600;
    /** Readings a run needs before it can be taken. */
    public static final int MIN_READINGS = 2;
    /**
     * level averages at most this many of the newest published readings.
     */
    public static final int AVG_READINGS = 4;
    public static final double DEFAULT_MOVE_M = 50;

    /** The instantaneous decode/tuning facts the gate understands. Values <0 are "absent". */
    public static final class Now {
        public boolean rx;
        public boolean tx;
        public boolean mcuRx;
        public boolean softSq;
        public int caller;
        public int cc = -1;
        public int channelCc = -1;
        public double toneHz; /* 0 = no live CTCSS */
        public long t;
    }

    /** One saved expectation. {@code only=false} means any squelch-open reading can mark. */
    public static final class Fox {
        public boolean only;
        public boolean digital;
        public boolean dcs;
        public int id; /* DMR only: <=0 means any ID */
        public int cc = -1; /* DMR only: <0 means don't check */
        public double toneHz; /* analog only: 0 means no tone */

        public String describe() {
            if (!only) return Txt.s(R.string.modes_fox_any_signal);
            if (digital) {
                if (id > 0) {
                    return cc >= 0
                            ? Txt.s(R.string.modes_fox_dmr_id_cc,
                                    String.valueOf(id), String.valueOf(cc))
                            : Txt.s(R.string.modes_fox_dmr_id, String.valueOf(id));
                }
                return cc >= 0
                        ? Txt.s(R.string.modes_fox_dmr_any_cc, String.valueOf(cc))
                        : Txt.s(R.string.modes_fox_dmr_any);
            }
            if (dcs) return Txt.s(R.string.modes_fox_dcs);
            return toneHz > 0
                    ? Txt.s(R.string.modes_fox_ctcss, Txt.decimal(toneHz, 1))
                    : Txt.s(R.string.modes_fox_no_tone);
        }
    }

    /** Strict equality: the live colour code falls back to the channel's only when absent. */
    public static boolean matches(Fox f, Now n) {
        // Transmitting or not receiving never matches, even with no lock. Otherwise a null or
        // non-only expectation accepts any reception.
        if (n.tx || !n.rx) return false;
        if (f == null || !f.only) return true;
        if (f.digital) {
            if (f.id > 0 && n.caller != f.id) return false;
            // The live colour code wins, and the channel's is used only when the live one is
            // negative: n.cc=-1, channelCc=3, f.cc=3 gives a match.
            int cc = n.cc >= 0 ? n.cc : n.channelCc;
            return f.cc < 0 || cc == f.cc;
        }
        // DCS checks no code here, only hardware receive without soft squelch.
        if (f.dcs) return n.mcuRx && !n.softSq;
        // Tones within 1.5 Hz count as equal: 88.5 against 88.0 matches, while 67.0 against 69.3
        // does not.
        if (f.toneHz > 0) return n.toneHz > 0 && Math.abs(n.toneHz - f.toneHz) < 1.5;
        return true;
    }

    public static final class Reading {
        public final long at;
        public final int dbm;
        public final double heading;

        public Reading(long atMs, int level, double headingDeg) {
            at = atMs;
            dbm = level;
            heading = headingDeg;
        }
    }

    private final ArrayDeque<Reading> pending = new ArrayDeque<>();
    private final List<Reading> run = new ArrayList<>();
    private final List<Reading> out = new ArrayList<>();
    private Fox fox = new Fox();
    private boolean on;
    private long runStart;
    private long runId;
    private long takenRun = -1;
    private long lastReadingAt = Long.MIN_VALUE;
    private boolean waiting;

    public void setFox(Fox next) {
        // A null argument becomes an any-signal expectation, because only defaults to false.
        fox = next != null ? next : new Fox();
        on = false;
        waiting = false;
        pending.clear();
        run.clear();
    }

    public Fox fox() {
        return fox;
    }

    /** Returns whether a matching run is currently open. */
    public boolean update(Now n) {
        boolean matched = matches(fox, n);
        // On the rising edge runId advances, so the takenRun check in autoTake starts fresh for
        // each run.
        if (matched && !on) {
            on = true;
            runStart = n.t;
            runId++;
            run.clear();
            pending.clear();
        }
        if (on) {
            while (!pending.isEmpty() && pending.peekFirst().at <= n.t - TAIL_MS) {
                Reading r = pending.pollFirst();
                run.add(r);
                out.add(r);
            }
        }
        if (!matched && on) {
            on = false;
            pending.clear();
        }
        return on;
    }

    /** Buffer a reading captured at {@code at}, after the current tune/retune {@code retuneAt}. */
    public void reading(long at, int dbm, double heading, long retuneAt) {
        // Repeated or older timestamps and the -999 sentinel are dropped. lastReadingAt advances
        // even when the reading is not buffered.
        if (at <= lastReadingAt || dbm == -999) return;
        lastReadingAt = at;
        // With runStart=1000 and retuneAt=900, a reading needs at>=1300 and at>=1600.
        if (on && at >= runStart + START_MS && at >= retuneAt + SETTLE_MS) {
            pending.addLast(new Reading(at, dbm, heading));
        }
    }

    public boolean active() {
        return on;
    }

    public boolean ready() {
        return on && run.size() >= MIN_READINGS;
    }

    /** Mean of the newest published readings, rounded to dBm. */
    public int level() {
        // -999 is the shared no-value result, also returned by takeIfReady and autoTake.
        if (run.isEmpty()) return -999;
        int n = Math.min(AVG_READINGS, run.size());
        double sum = 0;
        // With run dBm -80, -82, -90, -91, -85, the last four sum to -348, and the mean is -87.
        for (int i = run.size() - n; i < run.size(); i++) sum += run.get(i).dbm;
        return (int) Math.round(sum / n);
    }

    /** Hands over the readings published since the last call and clears them. */
    public List<Reading> drain() {
        // The caller receives a separate list, so clearing out does not empty it.
        List<Reading> copy = new ArrayList<>(out);
        out.clear();
        return copy;
    }

    public void requestMark() {
        waiting = true;
    }

    public void cancel() {
        waiting = false;
    }

    public boolean waiting() {
        return waiting;
    }

    /** Consumed only when a pending manual request and a stabilised run coincide. */
    public int takeIfReady() {
        if (!waiting || !ready()) return -999;
        waiting = false;
        // Marking the run as taken makes a later autoTake in the same run return -999.
        takenRun = runId;
        return level();
    }

    /** Per-run automatic mark. A run may consume at most one, and only after enough movement. */
    public int autoTake(boolean enabledNow, double movedM, double limitM) {
        if (!enabledNow || !ready() || takenRun == runId) return -999;
        // An unknown (NaN) distance never blocks. Otherwise the movement must strictly exceed
        // limitM.
        if (!Double.isNaN(movedM) && movedM <= limitM) return -999;
        takenRun = runId;
        return level();
    }

    public static double steadyHeading(double[] headings, double maxSpreadDeg) {
        double sx = 0;
        double sy = 0;
        int n = 0;
        for (double h : headings) {
            // Any NaN heading, or fewer than two headings, gives NaN.
            if (Double.isNaN(h)) return Double.NaN;
            sx += Math.sin(Math.toRadians(h));
            sy += Math.cos(Math.toRadians(h));
            n++;
        }
        if (n < 2) return Double.NaN;
        // atan2(sx, sy) measures clockwise from north. For 350 and 10 the sines cancel and the
        // cosines add, so the mean is 0, not the arithmetic 180.
        double mean = (Math.toDegrees(Math.atan2(sx, sy)) + 360.0) % 360.0;
        for (double h : headings) {
            // Every heading must lie within maxSpreadDeg of the circular mean.
            if (Math.abs(diff(h, mean)) > maxSpreadDeg) return Double.NaN;
        }
        return mean;
    }

    public static double diff(double a, double b) {
        // Wraps the result into [-180, 180). For diff(10, 350): -340 % 360 = -340, +540 = 200,
        // %360 = 200, -180 = 20.
        return (((a - b) % 360.0) + 540.0) % 360.0 - 180.0;
    }
}
