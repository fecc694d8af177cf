/*
 * Turns successive battery readings into edge events, so a caller posts each note once instead of
 * on every reading. update() keeps three flags between calls and must see every battery change in
 * order; showing() reads the same flag under the same lock.
 */
package com.zalbemex;

import android.os.BatteryManager;

/**
 * Decides when to show, clear or refresh the note that the radio keeps the
 * phone from charging, and when to show a low-battery note, for profiles
 * with radioBlocksCharging set.
 */
final class ChargeNote {
    /** update() event bits. */
    static final int SHOW = 1, CLEAR = 2, LOW = 4, REFRESH = 8;

    /** Set once the note was shown during the current plug-in; reset when unplugged. */
    private boolean notedThisPlug;
    /**
     * True from the reading that raised SHOW or REFRESH until the one that returns CLEAR.
     */
    private boolean noteShown;
    /** At most one low-battery note until the level rises to REARM_PCT again. */
    private boolean lowShown;
    /** Battery percent at/below which the low-battery note is raised. */
    static final int LOW_PCT = 20;
    /** Battery percent at/above which the low-battery note re-arms. */
    static final int REARM_PCT = 30;

    /** Is charging blocked by the radio? */
    static boolean blocked(DeviceProfile p, boolean pluggedCharging,
                                   boolean acOrWireless, int status) {
        // Blocked needs a profile declaring radioBlocksCharging, a charger attached over AC or
        // wireless, and a battery reporting not charging or discharging.
        return p != null && p.radioBlocksCharging
                && pluggedCharging && acOrWireless && notCharging(status);
    }

    /** Updates edge state and returns the events to post
     * (OR of SHOW/CLEAR/LOW/REFRESH, 0 = nothing). */
    synchronized int update(DeviceProfile p, boolean pluggedCharging,
                                   boolean acOrWireless, int status, int level) {
        // Unplugging or switching to another source ends the plug-in, so the next block gives SHOW
        // again.
        if (!pluggedCharging || !acOrWireless) notedThisPlug = false;
        boolean block = blocked(p, pluggedCharging, acOrWireless, status);
        int evt = 0;
        // Example in one plug-in: a blocked reading gives SHOW, an unblocked one CLEAR, blocked
        // again REFRESH; after unplugging, the next block gives SHOW.
        if (block && !noteShown) {
            noteShown = true;
            // SHOW on the first block of a plug-in, REFRESH on later ones.
            evt |= notedThisPlug ? REFRESH : SHOW;
            notedThisPlug = true;
        } else if (!block && noteShown) {
            noteShown = false; evt |= CLEAR;
        }
        // Re-arming runs first, so a level going from 20 up to 30 and back down to 20 gives a
        // second LOW.
        if (level >= REARM_PCT) lowShown = false;
        // A negative level means unknown and never triggers; this test needs pluggedCharging but
        // not AC or wireless.
        if (p != null && p.radioBlocksCharging && pluggedCharging
                && level >= 0 && level <= LOW_PCT && !lowShown) {
            lowShown = true; evt |= LOW;
        }
        return evt;
    }

    /** True while the charging note is shown. */
    synchronized boolean showing() { return noteShown; }

    /** STATUS_NOT_CHARGING or STATUS_DISCHARGING. */
    static boolean notCharging(int status) {
        return status == BatteryManager.BATTERY_STATUS_NOT_CHARGING
                || status == BatteryManager.BATTERY_STATUS_DISCHARGING;
    }
}
