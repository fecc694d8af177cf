/*
 * Tracks received signal-strength readings to decide when a reception has gone quiet, for DMR or
 * analog. onReading keeps a run of consecutive quiet readings, judged by quietReading against a
 * noise floor that nextFloor updates. It ends the run after enough readings and enough time, or
 * marks a stale DMR end. The static helpers decide when watching applies and when floor learning
 * may run, and an eight-reading ring buffer keeps the latest levels for recent().
 */
package com.zalbemex;

public final class ReceptionWatch {
    public static final double ANALOG_SQ_DBM = -97;
    public static final double NO_FLOOR_DBM = -103;

    public static final long DMR_STALE_MS = 30_000;
    public static final long ANALOG_QUIET_MS = 30_000;
    public static final long QUIET_MS = 5_000;
    public static final int MIN_READINGS = 4;
    public static final double FLOOR_MARGIN_DB = 6;

    private long quietSince = -1;
    private long idleSince = -1;
    private boolean stale;
    private int quietCount;

    public static boolean applies(String radioModel, boolean rxDetailOn, boolean connected,
                                  boolean h96Blocked, boolean keying, boolean lowPwr, boolean analog, int dmrCnt) {
        return "mcu68".equals(radioModel) && rxDetailOn && connected && !h96Blocked
                && !keying && !lowPwr && (analog || dmrCnt > 0);
    }

    /**
     * A reading is quiet if it is within 6 dB above a known floor, below -97 dBm on analog, or
     * below -103 dBm when no floor is known; for example, a floor of -110 makes -105 quiet.
     */
    public static boolean quietReading(double dbm, double floor, boolean dmr) {
        if (!Double.isNaN(floor) && dbm <= floor + FLOOR_MARGIN_DB) return true;
        if (!dmr && dbm < ANALOG_SQ_DBM) return true;
        return Double.isNaN(floor) && dbm < NO_FLOOR_DBM;
    }

    public boolean onReading(double dbm, double floor, boolean dmr, long now) {
        return onReading(dbm, floor, dmr, now, true);
    }

    /**
     * Every reading enters the ring buffer, even when live is false, and any reading that is not
     * quiet restarts the quiet run.
     */
    public boolean onReading(double dbm, double floor, boolean dmr, long now, boolean live) {
        last[lastAt] = dbm;
        lastAt = (lastAt + 1) % KEEP;
        if (lastN < KEEP) lastN++;

        if (!quietReading(dbm, floor, dmr)) {
            quietSince = -1;
            idleSince = -1;
            quietCount = 0;
            return false;
        }
        if (quietSince < 0) quietSince = now;
        quietCount++;

        if (dmr && dbm < NO_FLOOR_DBM) { if (idleSince < 0) idleSince = now; }
        else idleSince = -1;

        if (quietLongEnough(dmr, now) && live) {
            stale = false;
            quietSince = -1;
            idleSince = -1;
            quietCount = 0;
            return true;
        }
        // The idle run lies within the quiet run, and 30 s exceeds the 5 s DMR quiet time, so this
        // stale end is reached only when live is false.
        if (dmr && idleSince >= 0 && quietCount >= MIN_READINGS
                && now - idleSince >= DMR_STALE_MS) {
            stale = true;
            quietSince = -1;
            idleSince = -1;
            quietCount = 0;
            return true;
        }
        return false;
    }

    public boolean endedStale() {
        return stale;
    }

    private boolean quietLongEnough(boolean dmr, long now) {
        return quietSince >= 0 && quietCount >= MIN_READINGS && now - quietSince >= quietMs(dmr);
    }

    public boolean awaitingConfirm(long now) {
        return quietLongEnough(true, now);
    }

    public long quietSince() {
        return quietSince;
    }

    static final int KEEP = 8;
    private final double[] last = new double[KEEP];
    private int lastAt, lastN;

    public String recent() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lastN; i++) {
            // The loop walks oldest first: with 8 readings kept and lastAt at 3, the first index
            // is 3, the slot that will be overwritten next.
            int idx = (lastAt - lastN + i + KEEP) % KEEP;
            if (sb.length() > 0) sb.append(' ');
            sb.append(Math.round(last[idx]));
        }
        return sb.toString();
    }

    public void reset() {
        quietSince = -1;
        idleSince = -1;
        quietCount = 0;
        lastN = 0;
        lastAt = 0;
        stale = false;
    }

    public static final double FLOOR_CAP_DBM = -100;

    /**
     * A reading more than 12 dB above the floor counts as signal and is ignored; any other reading
     * pulls the floor 10% of the way toward it, so a floor of -110 and a reading of -100 give
     * -109.
     */
    public static double nextFloor(double floor, double dbm) {
        if (Double.isNaN(floor)) return dbm;
        if (dbm > floor + 12) return floor;
        return floor + (dbm - floor) * 0.10;
    }

    static String floorText(double floor) {
        return Double.isNaN(floor) ? "unknown" : String.valueOf(Math.round(floor));
    }

    public static long quietMs(boolean dmr) {
        return dmr ? QUIET_MS : ANALOG_QUIET_MS;
    }

    public static final long LEARN_SETTLE_MS = 1_000;
    public static final long LEARN_AFTER_STOP_MS = 2_000;
    public static final long LEARN_AFTER_WRITE_MS = 3_000;

    /**
     * A negative settleFrom means nothing is pending; the end is confirmed once settleFrom has
     * passed with no lock seen at or after it.
     */
    public static boolean dmrEndConfirmed(long now, long lastLockAt, long settleFrom) {
        return settleFrom >= 0 && now >= settleFrom && lastLockAt < settleFrom;
    }

    public static boolean learnsFloor(long now, long from, long to, double dbm) {
        return now >= from && now <= to && dbm <= FLOOR_CAP_DBM;
    }
}
