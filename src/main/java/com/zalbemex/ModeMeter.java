/*
 * Tracks a receive signal meter: whether the channel is heard, the noise floor taken from readings
 * while quiet, the peak while heard, and the last peak once reception ends. update() switches the
 * heard state from squelch inputs, onReading() folds each dBm sample in, and barDbm(), fill() and
 * text() turn the state into display values. Instance methods are synchronized, so readings and
 * state changes arriving on different threads see one consistent state.
 */
package com.zalbemex;

import com.zalbemex.radio.i18n.Txt;

public final class ModeMeter {
    /**
     * Sentinel for no value; code tests "> NONE" to mean a real reading.
     */
    public static final int NONE = -999;

    public static final long RX_READING_MS = 800;

    private boolean heard;
    private int floorDbm = NONE;
    private int peakDbm = NONE;
    private int lastPeakDbm = NONE;
    private long lastPeakAt;
    private int nowDbm = NONE;

    // While heard, a reading raises the peak; otherwise it becomes the noise floor.
    public static int[] reading(boolean heard, int dbm, int floorDbm, int peakDbm) {
        if (!heard) return new int[]{ dbm, peakDbm };
        return new int[]{ floorDbm, Math.max(peakDbm, dbm) };
    }

    /**
     * A powered-off module is never heard, an override decides alone, and otherwise an unarmed
     * squelch counts as heard.
     */
    public static boolean heard(boolean squelchSignal, boolean moduleOff, boolean squelchOverride,
            boolean overrideOpen, boolean squelchArmed) {
        if (moduleOff) return false;
        if (squelchOverride) return overrideOpen;
        return !squelchArmed || squelchSignal;
    }

    public static boolean packetShown(long packetAt, int packetDbm, long lastPeakAt) {
        // lastPeakAt is 0 before any peak, so at first any packet with a positive time and a real
        // dBm qualifies.
        return packetAt > 0 && packetDbm > NONE && packetAt >= lastPeakAt;
    }

    public synchronized boolean update(boolean squelchSignal, boolean moduleOff,
            boolean squelchOverride, boolean overrideOpen, boolean squelchArmed) {
        boolean now = heard(squelchSignal, moduleOff, squelchOverride, overrideOpen, squelchArmed);
        // Returns false on no change, leaving peak and current reading untouched.
        if (now == heard) return false;
        heard = now;
        if (now) {
            peakDbm = NONE;
            nowDbm = NONE;
        } else {
            // Only a peak that was actually measured replaces the last peak, so a reception with
            // no readings keeps the previous one.
            if (peakDbm > NONE) {
                lastPeakDbm = peakDbm;
                lastPeakAt = System.currentTimeMillis();
            }
            peakDbm = NONE;
            // Once quiet, the current value falls back to the floor.
            nowDbm = floorDbm;
        }
        return true;
    }

    public synchronized void onReading(int dbm) {
        int[] r = reading(heard, dbm, floorDbm, peakDbm);
        floorDbm = r[0];
        peakDbm = r[1];
        nowDbm = dbm;
    }

    public synchronized boolean heard() {
        return heard;
    }

    // Bar height follows the instantaneous reading while heard.
    public synchronized int barDbm() {
        return heard ? nowDbm : NONE;
    }

    public static float fill(int dbm) {
        // Maps -121 dBm to 0 and -33 dBm to 1, clamped. For example, -77 gives 44/88 = 0.5.
        return dbm > NONE ? Math.max(0f, Math.min(1f, (dbm + 121) / 88f)) : 0f;
    }

    public synchronized String text() {
        if (heard) {
            // Heard with no reading yet shows a plain receiving text.
            return nowDbm <= NONE
                    ? Txt.s(R.string.intercom_mode_signal_receiving)
                    : Txt.s(R.string.intercom_mode_signal_dbm, SignalMeter.sUnits(nowDbm), nowDbm);
        }
        // When quiet, the last peak takes precedence over the floor.
        if (lastPeakDbm > NONE) {
            return Txt.s(R.string.intercom_mode_signal_last,
                    SignalMeter.sUnits(lastPeakDbm), lastPeakDbm);
        }
        return floorDbm <= NONE
                ? Txt.s(R.string.intercom_mode_signal_none)
                : Txt.s(R.string.intercom_mode_signal_floor, floorDbm);
    }

    // While not heard, a packet newer than the last peak is shown instead.
    public synchronized String text(long averageAt, int averageDbm) {
        if (!heard && packetShown(averageAt, averageDbm, lastPeakAt))
            return Txt.s(R.string.intercom_mode_signal_last_packet,
                    SignalMeter.sUnits(averageDbm), averageDbm);
        return text();
    }

    public static String noReadingsText(boolean receiving) {
        return Txt.s(receiving
                ? R.string.intercom_mode_signal_receiving
                : R.string.intercom_mode_signal_quiet);
    }
}
