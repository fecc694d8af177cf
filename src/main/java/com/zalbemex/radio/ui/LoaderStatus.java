/*
 * Derives the loader screen's status line from a State snapshot and a clock value the caller
 * passes in. kind() picks one Kind by a fixed precedence, and text() turns that Kind into a
 * localized line with elapsed seconds, a blinking dot or a minutes-and-seconds duration. text()
 * calls kind() itself, so for a given nowMs the line and its kind always agree.
 */
package com.zalbemex.radio.ui;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;

/** The loader screen's status line as a pure function of plain state values.
 *  The line carries the current phase and the elapsed time, so a slow step can
 *  be told apart from a dead one. */
public final class LoaderStatus {

    /** Screen state the line is derived from — plain values, so the derivation
     *  is testable without an Activity, a Handler, or a running update. */
    public static final class State {
        public boolean running;
        public boolean done;
        public boolean checked;
        public Missing missing = Missing.NONE;
        /**
         * Shown only when missing is CHECK: text() uses it for any MISSING state that is neither
         * IMAGE nor TAKE_OVER.
         */
        public String missingCheck = "";
        public String phaseLabel = "";
        public int blocksDone;
        public long startedAt;
        /**
         * Read only for the DONE line, where it is subtracted from startedAt.
         */
        public long finishedAt;
        /** Latest progress from the loader. The newest of this and startedAt is
         *  the last sign of life used for stall detection. */
        public long lastEventAt;
    }

    public enum Kind { IDLE, READY, MISSING, STARTING, TRANSFERRING, STALLED, DONE }

    /** What keeps a checked image from being ready. */
    public enum Missing { NONE, IMAGE, TAKE_OVER, CHECK }

    /** Milliseconds without any sign of life before a running update is shown
     *  as stalled. Nothing here stops the update; only the line changes. */
    public static final long STALL_MS = 20_000;

    private LoaderStatus() {}

    /**
     * Precedence is running, then done, then checked. So a running update is never DONE, and an
     * unchecked state is IDLE whatever missing holds. Example: startedAt 0, lastEventAt 5000,
     * nowMs 25000 gives 20000 ms of silence, which reaches STALL_MS and yields STALLED. At 24999
     * the result is STARTING or TRANSFERRING, depending on blocksDone.
     */
    public static Kind kind(State s, long nowMs) {
        if (s.running) {
            // Stalled takes precedence even over "starting": a silent install
            // is reported before any block has been sent.
            long lastSign = Math.max(s.startedAt, s.lastEventAt);
            if (nowMs - lastSign >= STALL_MS) return Kind.STALLED;
            return s.blocksDone > 0 ? Kind.TRANSFERRING : Kind.STARTING;
        }
        if (s.done) return Kind.DONE;
        if (!s.checked) return Kind.IDLE;
        return s.missing == Missing.NONE ? Kind.READY : Kind.MISSING;
    }

    /** The visible line; null for a kind without one of its own. */
    public static String text(State s, long nowMs) {
        switch (kind(s, nowMs)) {
            case IDLE:         return Txt.s(R.string.device_fw_status_checking);
            case READY:        return Txt.s(R.string.device_fw_status_ready);
            case MISSING: {
                if (s.missing == Missing.IMAGE) return Txt.s(R.string.device_fw_status_choose);
                if (s.missing == Missing.TAKE_OVER)
                    return Txt.s(R.string.device_fw_status_take_over);
                return Txt.s(R.string.device_fw_status_missing, s.missingCheck);
            }
            case STARTING: {
                // Whole seconds since start, clamped to 0 if the clock reads earlier than
                // startedAt. Even seconds draw the filled dot, so the dot alternates once a
                // second.
                long elapsed = Math.max(0, (nowMs - s.startedAt) / 1000);
                String frame = (elapsed % 2 == 0) ? "●" : "○";
                // A null or empty phase label falls back to the generic prepare phase.
                String phase = (s.phaseLabel != null && !s.phaseLabel.isEmpty())
                        ? s.phaseLabel : Txt.s(R.string.device_fw_phase_prepare);
                return Txt.s(R.string.device_fw_status_starting, frame, phase,
                        (int) elapsed);
            }
            case STALLED:
                // Seconds since the last sign of life, measured the same way as in kind(). For
                // example, 25000 - max(0, 5000) gives 20.
                return Txt.s(R.string.device_fw_status_stalled,
                        (int) ((nowMs - Math.max(s.startedAt, s.lastEventAt)) / 1000));
            case DONE: {
                // A negative span is clamped to 0. Example: startedAt 0 and finishedAt 125000 give
                // 125 s, shown as 2 min 5 s.
                long durationSec = Math.max(0, s.finishedAt - s.startedAt) / 1000;
                return Txt.s(R.string.device_fw_status_done,
                        (int) (durationSec / 60), (int) (durationSec % 60));
            }
            // Reached by TRANSFERRING, which has no case here, so it returns null.
            default:           return null;
        }
    }
}
