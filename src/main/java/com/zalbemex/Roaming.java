/*
 * Picks a channel to roam to. choose keeps only candidates that are digital, have a position, are
 * tunable and carry the current talkgroup, and among them picks the nearest by great-circle
 * distance from km. It returns that channel only if it beats the current one by both a fixed and a
 * relative margin.
 */
package com.zalbemex;

import java.util.List;

public final class Roaming {

    /** A roaming candidate must be this much closer than the current channel. */
    public static final double RATIO = 0.7;
    /**
     * The absolute gain needed in km; choose applies it together with RATIO.
     */
    public static final double MIN_GAIN_KM = 5;

    private Roaming() { }

    /** Whether the candidate carries the current channel's talkgroup. */
    static boolean sameTalkgroup(ChannelStore.Channel current, ChannelStore.Channel candidate) {
        // A current channel without a positive transmit contact never matches. A match is the same
        // contact id and type, or, for contact type 1, that id appearing in the candidate's
        // groups.
        if (current.txContact <= 0) return false;
        if (candidate.txContact == current.txContact
                && candidate.contactType == current.contactType) return true;
        if (current.contactType == 1 && candidate.groups != null) {
            for (int id : candidate.groups) if (id == current.txContact) return true;
        }
        return false;
    }

    /** Nearest same-talkgroup channel, if it improves enough. Null means stay on current. */
    public static ChannelStore.Channel choose(ChannelStore.Channel current,
                                              List<ChannelStore.Channel> candidates,
                                              double myLat, double myLon) {
        // Latitude and longitude both 0 mean no position, so such channels are skipped here and
        // among the candidates.
        if (current == null || !current.isDigital()
                || (current.lat == 0 && current.lon == 0)) return null;

        double currentKm = km(myLat, myLon, current.lat, current.lon);
        ChannelStore.Channel best = null;
        double bestKm = Double.MAX_VALUE;
        for (ChannelStore.Channel candidate : candidates) {
            if (candidate.number == current.number || !candidate.isDigital()
                    || candidate.lat == 0 && candidate.lon == 0
                    || !sameTalkgroup(current, candidate)
                    || !ChannelStore.tunable(candidate)) continue;
            double distance = km(myLat, myLon, candidate.lat, candidate.lon);
            if (distance < bestKm) {
                best = candidate;
                bestKm = distance;
            }
        }
        // must beat by both margins
        if (best == null || !(bestKm <= currentKm - MIN_GAIN_KM && bestKm <= currentKm * RATIO)) return null;
        return best;
    }

    /** Haversine. */
    public static double km(double lat1, double lon1, double lat2, double lon2) {
        // Degrees become radians; the final line is the haversine form 2R times the arcsine, with
        // 12742 as 2R in km.
        double dLat = (lat2 - lat1) * 0.017453292519943295, dLon = (lon2 - lon1) * 0.017453292519943295;
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1 * 0.017453292519943295) * Math.cos(lat2 * 0.017453292519943295)
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 12742 * Math.asin(Math.sqrt(a));
    }
}
