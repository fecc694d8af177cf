/*
 * Turns a captured DTMF digit string into at most one remote action and guards it with a PIN.
 * handle() normalizes the sequence, drops anything that is not PIN plus one digit, counts wrong
 * PINs inside a time window and locks the channel after the third, and otherwise reports and
 * dispatches the command through the Actions callbacks. The failure count and lock time are
 * instance state shared by handle() and locked(), both synchronized.
 */
package com.solravio;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Msg;
import com.zalbemex.radio.i18n.Txt;

/**
 * DTMF command channel: a keypad PIN followed by a single command digit
 * ({@code PPPPc}) triggers one action. Three wrong PINs within the window
 * lock the channel for the same length of time.
 */
public final class DtmfRemote {

    /** Failure-counting window and lockout duration. */
    private static final long WINDOW_MS = 10 * 60_000L;

    /** English command names, indexed by command digit; index 0 is empty. */
    public static final String[] COMMANDS = new String[7];
    private static final int[] COMMAND_NAMES = {
        0,
        R.string.modes_dtmf_cmd_position,
        R.string.modes_dtmf_cmd_status,
        R.string.modes_dtmf_cmd_beacon,
        R.string.modes_dtmf_cmd_parrot_on,
        R.string.modes_dtmf_cmd_parrot_off,
        R.string.modes_dtmf_cmd_morse_id,
    };

    static {
        COMMANDS[0] = "";
        // COMMANDS must be as long as COMMAND_NAMES, since both are indexed by the same digit.
        for (int i = 1; i < COMMANDS.length; i++) COMMANDS[i] = Txt.en(COMMAND_NAMES[i]);
    }

    /** The command's localized name, or "" for an unknown digit. */
    public static String commandName(int cmd) {
        return cmd > 0 && cmd < COMMAND_NAMES.length ? Txt.s(COMMAND_NAMES[cmd]) : "";
    }

    private final Actions actions;
    private int failures;
    private long firstFailureMs, lockedUntil;

    public DtmfRemote(Actions actions) { this.actions = actions; }

    public interface Actions {

        /** An operator-facing one-liner (lock / wrong PIN / unknown digit / command). */
        void event(String msg);

        /** The same line as a message; forwarded in English. */
        default void event(Msg msg) { event(msg.english()); }

        /** Command 1. */
        void speakPosition();

        /** Command 2. */
        void speakStatus();

        /** Command 3. */
        void beacon();

        /** Commands 4/5. */
        void parrot(boolean armed);

        /** Command 6. */
        void morseId();
    }

    /**
     * Act on one captured sequence. Returns the command digit when it
     * matched (0 otherwise).
     *
     * @param seq      the captured digit string
     * @param pin      the configured code
     * @param enabled  the channel switch
     * @param nowMs    caller's clock
     */
    public synchronized int handle(String seq, String pin, boolean enabled, long nowMs) {
        // A PIN shorter than four digits disables the channel entirely.
        if (!enabled || pin == null || pin.length() < 4 || seq == null) return 0;
        seq = seq.trim();
        // strip leading '*' and trailing '#' brackets
        while (seq.startsWith("*")) seq = seq.substring(1);
        while (seq.endsWith("#")) seq = seq.substring(0, seq.length() - 1);
        // exactly PIN plus one command digit; anything else is not an attempt
        if (seq.length() != pin.length() + 1) return 0;
        // The lock is checked after the length test, so malformed input during a lock is dropped
        // the same way.
        if (nowMs < lockedUntil) return 0;          // locked: ignored silently
        if (!seq.startsWith(pin)) {
            // The window runs from the first failure. Wrong PINs at 0, 5 and 9 minutes lock the
            // channel until minute 19, but a second wrong PIN at 11 minutes starts a new count of
            // one.
            if (failures == 0 || nowMs - firstFailureMs > WINDOW_MS) { failures = 0; firstFailureMs = nowMs; }
            if (++failures >= 3) {
                lockedUntil = nowMs + WINDOW_MS;
                failures = 0;
                actions.event(Msg.of(R.string.modes_dtmf_event_locked));
            } else {
                actions.event(Msg.of(R.string.modes_dtmf_event_wrong_pin));
            }
            return 0;
        }
        // A correct PIN clears the count even when the command digit turns out to be unknown.
        failures = 0;
        char cmd = seq.charAt(pin.length());
        // Only digits 1 to 6 map to commands; 0, 7 to 9, '*', '#' and letters report as unknown.
        int c = cmd >= '1' && cmd <= '6' ? cmd - '0' : 0;
        if (c == 0) { actions.event(Msg.of(R.string.modes_dtmf_event_unknown, String.valueOf(cmd))); return 0; }
        actions.event(Msg.of(R.string.modes_dtmf_event_command, Msg.of(COMMAND_NAMES[c])));
        switch (c) {
            case 1 -> actions.speakPosition();
            case 2 -> actions.speakStatus();
            case 3 -> actions.beacon();
            case 4 -> actions.parrot(true);
            case 5 -> actions.parrot(false);
            case 6 -> actions.morseId();
            default -> { }
        }
        return c;
    }

    /** Whether the channel is locked at the given time. */
    public synchronized boolean locked(long nowMs) { return nowMs < lockedUntil; }
}
