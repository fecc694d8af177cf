/*
 * Turns steering-wheel next-key events into two effects, a talk on/off signal and a channel step,
 * sent through the Out it is given. In HOLD mode, a press released early steps on its up event. A
 * press held long enough starts talk, either when a late enough repeat arrives or when the
 * holdCheck timer fires. DOUBLE mode ignores up events and uses the stepLater timer as the window
 * in which a second press turns into talk. The flags pressed, talking, stepPending and swallowUp
 * are the shared state; setMode and stopped clear them.
 */
package com.solravio;

/**
 * The interpretation of multimedia-next presses from a steering wheel, pure so it is testable off
 * Android.
 *
 * <p>Short and long are decided by time rather than by the number of key events, and the long press
 * may come from the held timer when the wheel sends no repeats.
 *
 * <ul>
 *   <li><b>hold</b> — short = next channel, hold = talk</li>
 *   <li><b>double</b> — double press = talk, single press = next channel</li>
 *   <li><b>off</b> — the next channel does nothing</li>
 * </ul>
 *
 * <p>{@link #stopped()} ends a push that was stopped elsewhere. Every public method is
 * {@code synchronized} on this object, and so are the timers, so one lock serialises the key events
 * and the scheduled checks.
 */
public final class WheelNext {
    /** Nothing talks and the next channel does nothing. */
    public static final int OFF = 0;
    /** A short press steps to the next channel; holding it talks for as long as you hold it. */
    public static final int HOLD = 1;
    /** A double press talks; a single press steps to the next channel. */
    public static final int DOUBLE = 2;

    // ms. How long a press must be held to talk, and how long a single press waits for a second one.
    public static final long HOLD_MS = 500;
    public static final long DOUBLE_MS = 500;
    // A repeat further apart than this from the previous event counts as a new press.
    public static final long REPEAT_MS = 1000;

    /**
     * All effects leave through these callbacks; cancel is always passed the same Runnable object
     * that was scheduled, either holdCheck or stepLater.
     */
    public interface Out {
        void talk(boolean on);
        void step();
        void schedule(Runnable task, long delayMs);
        void cancel(Runnable task);
        void note(String message);
    }

    private Out out;
    /**
     * Starting near half of Long.MIN_VALUE makes the first at - lastDownAt hugely positive, so it
     * exceeds REPEAT_MS without overflowing and the very first event counts as a new press
     * whatever its repeat count.
     */
    private long lastDownAt = Long.MIN_VALUE / 2;

    private int mode = OFF;
    private boolean talking;   // true while talking
    private boolean stepPending; // a double-press window is open
    private boolean swallowUp;   // the matching up must not be acted on
    private boolean pressed;      // awaiting the held timer
    /**
     * Time of the repeat-0 down that set pressed; both the hold timer's backdated start and the
     * early-repeat test measure from it.
     */
    private long downAt;
    /** When this talk began. */
    private long talkAt;

    /**
     * The talk it starts is dated downAt + HOLD_MS, the moment the hold was reached, not the
     * moment the timer ran; if up already cancelled it or cleared pressed, it does nothing.
     */
    private final Runnable holdCheck = () -> {
        synchronized (this) {
            // firing here means the wheel sent no repeats, so the timer is the held press finding out.
            if (pressed && !talking) start("held", downAt + HOLD_MS);
        }
    };

    /**
     * Scheduled by a lone first press in DOUBLE mode; a second press inside DOUBLE_MS clears
     * stepPending and cancels it, so only an unanswered press steps.
     */
    private final Runnable stepLater = () -> {
        synchronized (this) {
            if (stepPending) {
                stepPending = false;
                this.out.note("single press: next channel");
                this.out.step();
            }
        }
    };

    public WheelNext(Out out) {
        this.out = out;
    }

    /** Switches the mode and clears any press in progress. */
    public synchronized void setMode(int mode) {
        this.mode = mode;
        // reset cancels both timers, so a task scheduled under the old mode cannot act under the
        // new one; talking is cleared as a flag only, with no talk(false) sent.
        reset();
    }

    public synchronized boolean talking() {
        return talking;
    }

    /** Ends a push that was stopped elsewhere and forgets any press in progress. */
    public synchronized void stopped() {
        // Only the state follows here, with no talk(false) call; stepPending and stepLater are
        // left alone, so a pending single-press step in DOUBLE mode still fires.
        if (talking) {
            talking = false;
            out.note("stopped elsewhere");
        }
        pressed = false;
        swallowUp = false;
        out.cancel(holdCheck);
    }

    private void reset() {
        talking = false;
        swallowUp = false;
        stepPending = false;
        pressed = false;
        out.cancel(holdCheck);
        out.cancel(stepLater);
    }

    private void start(String why, long at) {
        // Clearing pressed means the up ending this talk goes to stop and does not also step.
        talking = true;
        talkAt = at;
        pressed = false;
        out.note("talk (" + why + ")");
        out.talk(true);
    }

    private void stop(String why) {
        talking = false;
        out.note("stop (" + why + ")");
        out.talk(false);
    }

    public synchronized void down(int repeat, long at) {
        if (mode == OFF) return;

        // A first event (repeat 0), or a repeat that comes too long after the last event, is a new press.
        boolean firstOfItsKey = repeat == 0
                || at - lastDownAt > REPEAT_MS;
        // Updated on every down, ignored ones included, so a steady stream of repeats stays one
        // press: repeats at 1000, 1100 and 1200 are not new, but one at 2300 (1100 after 1200) is.
        lastDownAt = at;

        if (mode == DOUBLE) {
            // Only new presses count here; repeats of a held key are ignored.
            if (!firstOfItsKey) return;
            // A new press while talking always ends it and schedules no step, so in DOUBLE mode
            // talk toggles: a double press turns it on, a single press turns it off.
            if (talking) stop("pressed");
            else if (stepPending) {
                // the second press of the double: it talks, the step must not fire too.
                stepPending = false;
                out.cancel(stepLater);
                start("double press", at);
            } else {
                stepPending = true;
                out.schedule(stepLater, DOUBLE_MS);
            }
            return;
        }

        // HOLD
        if (talking) {
            // A held key keeps the talk for as long as each repeat comes within REPEAT_MS of the
            // previous event; a new press ends it.
            if (firstOfItsKey) {
                stop("pressed again");
                // the matching up must not be acted on.
                swallowUp = true;
            }
        } else if (repeat == 0) {
            // Cancelling before scheduling leaves at most one holdCheck pending, measured from
            // this press.
            pressed = true; downAt = at; swallowUp = false;
            out.cancel(holdCheck);
            out.schedule(holdCheck, HOLD_MS);
        } else if (firstOfItsKey) {
            // a repeat with no press waiting: ignore it, and the up that follows it too.
            swallowUp = true;
            // A repeat that arrives more than REPEAT_MS after the last event has no repeat-0
            // behind it; clearing pressed also turns any holdCheck still pending into a no-op.
            pressed = false;
            out.note("stray repeat ignored");
        } else if (pressed && at - downAt >= HOLD_MS - 150) {
            // The wheel repeated while held. That is the long press, decided now rather than on the
            // timer.
            out.cancel(holdCheck);
            // With HOLD_MS 500 the threshold is 350 ms, so a repeat 400 ms after downAt starts
            // talk at once, dated at the repeat, ahead of the timer.
            start("held, repeat " + repeat, at);
        }
    }

    public synchronized void up(long at) {
        // Only HOLD mode acts on releases; DOUBLE decides everything on downs.
        if (mode != HOLD) return;
        if (swallowUp) {
            swallowUp = false;
            return;
        }
        // Cancelling here stops a release before HOLD_MS from being followed by talk: down at 0
        // and up at 300 cancel the timer, and the still-set pressed steps.
        out.cancel(holdCheck);
        if (talking) stop("released");
        else if (pressed) {
            pressed = false;
            out.note("short press: next channel");
            out.step();
        }
    }
}
