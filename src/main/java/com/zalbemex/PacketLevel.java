/*
 * The signal level of the last decoded packet, for the mode screens' meter: when it was heard and
 * the RSSI the radio read then. The packet engine marks it on every decode; readers poll it.
 */
package com.zalbemex;

public final class PacketLevel {
    private volatile long at;
    private volatile int dbm = -999;

    /** Time of the last decoded packet, 0 before the first. */
    public long lastAt() {
        return at;
    }

    /** RSSI in dBm at that packet, -999 when none or unknown. */
    public int lastDbm() {
        return dbm;
    }

    void heard(int rssiDbm) {
        dbm = rssiDbm;
        at = System.currentTimeMillis();
    }
}
