/*
 * Reduces packet-log entries to an immutable summary: how many were real on-air decodes, how many
 * were messages addressed to the user, and the newest decode timestamp. heard and forYou classify
 * entries by their kind string, and of applies both rules to every entry at or after a cutoff
 * time.
 */
package com.zalbemex.radio.pkt;

import java.util.List;

/** Folds heard-list entries into summary counts. */
public final class AprsTally {

    public final int packets;

    public final int forYou;

    /**
     * Newest timestamp among the counted heard entries, or 0 when there are none.
     */
    public final long last;

    private AprsTally(final int packets, final int forYou, final long last) {
        this.packets = packets;
        this.forYou = forYou;
        this.last = last;
    }

    /**
     * A real on-air decode: not a transmit echo, not our own beacon, not an
     * APRS-IS entry.
     */
    public static boolean heard(final PacketStore.LogEntry e) {
        return heard(e.kind);
    }

    /** {@link #heard(PacketStore.LogEntry)} by entry kind. */
    public static boolean heard(final String kind) {
        // Excludes kinds ending in "-tx", the kind "beacon", and kinds starting with "is-"; any
        // other kind, including an unknown one, counts as heard. A null kind throws.
        return !kind.endsWith("-tx") && !kind.equals("beacon") && !kind.startsWith("is-");
    }

    /** A message heard and addressed to you. */
    public static boolean forYou(final String kind, final boolean addressedToMe) {
        return addressedToMe && kind.equals("msg");
    }

    public static AprsTally of(final int packets, final int forYou, final long last) {
        return new AprsTally(packets, forYou, last);
    }

    /** Counts the entries logged at or after {@code since}. */
    public static AprsTally of(final List<PacketStore.LogEntry> log, final long since) {
        int packets = 0;
        int forYou = 0;
        long last = 0L;
        if (log != null) {
            for (PacketStore.LogEntry e : log) {
                if (e.ts < since) {
                    continue;
                }
                if (heard(e)) {
                    packets++;
                    last = Math.max(last, e.ts);
                }
                if (forYou(e.kind, e.mine)) {
                    forYou++;
                }
            }
        }
        return new AprsTally(packets, forYou, last);
    }
}
