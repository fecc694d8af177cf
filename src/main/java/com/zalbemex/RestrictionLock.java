/*
 * Guards settings access with a salted PIN hash and a timed lockout. setPin builds the State, and
 * check compares guesses against it while updating the wrong count and the wait deadline.
 * unlockFor, unlocked and lock manage a separate timed session unlock. All state lives in the
 * mutable State, which callers persist through pack and unpack. Every time-dependent method takes
 * now from the caller rather than reading a clock.
 */
package com.zalbemex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

/** Settings-access lock. A PIN of 4 to 8 digits; five wrong tries make the user wait one minute.
 *  Pure logic: no Android. */
public final class RestrictionLock {

    /**
     * TRIES is the number of misses in a row that starts a WAIT_MS lockout; the digit bounds feed
     * validPin.
     */
    public static final int MIN_DIGITS = 4, MAX_DIGITS = 8, TRIES = 5;
    public static final long WAIT_MS = 60_000;

    /** The persisted security state. */
    public static final class State {
        /**
         * An empty hash means no PIN is set; hasPin and check rely on that.
         */
        public String salt = "", hash = "";
        public int wrong;
        public long waitUntil;
        public long unlockedUntil;
        public boolean hasPin() { return !hash.isEmpty(); }

        /**
         * Fields are joined by a pipe in the order salt, hash, wrong, waitUntil, unlockedUntil;
         * salt and hash are hex, so they never hold the separator.
         */
        public String pack() { return salt + "|" + hash + "|" + wrong + "|" + waitUntil + "|" + unlockedUntil; }
        public static State unpack(String s) {
            State st = new State();
            if (s == null) return st;
            // The -1 limit keeps empty fields. Missing or unparsable fields keep their defaults,
            // so "ab|cd" gives wrong 0, no wait and no session.
            String[] p = s.split("\\|", -1);
            if (p.length >= 2) { st.salt = p[0]; st.hash = p[1]; }
            try { if (p.length >= 3) st.wrong = Integer.parseInt(p[2]); } catch (NumberFormatException ignored) { }
            try { if (p.length >= 4) st.waitUntil = Long.parseLong(p[3]); } catch (NumberFormatException ignored) { }
            try { if (p.length >= 5) st.unlockedUntil = Long.parseLong(p[4]); } catch (NumberFormatException ignored) { }
            return st;
        }
    }

    /**
     * NO_PIN when none is set; WAIT is returned both during a lockout and for the guess that
     * starts one.
     */
    public enum Try { OK, WRONG, WAIT, NO_PIN }

    /**
     * Accepts only ASCII digits, 4 to 8 of them; null, too short or too long all fail.
     */
    public static boolean validPin(String p) {
        if (p == null || p.length() < MIN_DIGITS || p.length() > MAX_DIGITS) return false;
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    /** A fresh salted hash. 12 random bytes make the salt; SHA-256 over salt:pin. */
    public static State setPin(String pin) {
        if (!validPin(pin)) throw new IllegalArgumentException("PIN must be 4 to 8 digits");
        byte[] bytes = new byte[12];
        new SecureRandom().nextBytes(bytes);
        State fresh = new State();
        fresh.salt = hex(bytes);
        fresh.hash = hash(fresh.salt, pin);
        return fresh;
    }

    /** Check a guess at time {@code now}; mutates {@code state} (new wrong count / wait). */
    public static Try check(State state, String pin, long now) {
        if (!state.hasPin()) return Try.NO_PIN;
        // never wait longer than WAIT_MS from now
        if (state.waitUntil > now + WAIT_MS) state.waitUntil = now + WAIT_MS;
        // A guess during the wait is neither hashed nor counted, so it cannot add to the wrong
        // count.
        if (now < state.waitUntil) return Try.WAIT;
        // A null guess counts as wrong. Success clears the count and the wait but leaves
        // unlockedUntil alone; the caller grants the session through unlockFor.
        if (pin != null && hash(state.salt, pin).equals(state.hash)) {
            state.wrong = 0;
            state.waitUntil = 0;
            return Try.OK;
        }
        state.wrong++;
        // With TRIES 5, misses 1 to 4 return WRONG; the fifth resets the count to 0 and sets a
        // wait of 60000 ms from now, so five fresh tries follow it.
        if (state.wrong >= TRIES) {
            state.wrong = 0;
            state.waitUntil = now + WAIT_MS;
            return Try.WAIT;
        }
        return Try.WRONG;
    }

    public static long waitLeft(State state, long now) {
        // Milliseconds until guesses are accepted again, never negative.
        return Math.max(0, state.waitUntil - now);
    }

    /** Grant/revoke the session unlock. {@code durationMs} <= 0 revokes it. */
    public static void unlockFor(State state, long now, long durationMs) {
        // For example, now 1000 and durationMs 300000 set unlockedUntil to 301000, and unlocked
        // stays true while now is below 301000.
        state.unlockedUntil = durationMs > 0 ? now + durationMs : 0;
    }

    public static boolean unlocked(State state, long now) {
        return state.unlockedUntil > now;
    }

    /** Lock immediately. */
    public static void lock(State state) {
        state.unlockedUntil = 0;
    }

    /**
     * Lowercase hex SHA-256 of the salt, a colon and the pin in UTF-8. setPin and check both go
     * through here, so stored hashes match only while this format stays the same.
     */
    static String hash(String salt, String pin) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(
                    (salt + ":" + pin).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // Two lowercase hex digits per byte; the mask stops negative bytes from sign-extending, so
        // 12 salt bytes give 24 characters.
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xFF));
        return sb.toString();
    }
}
