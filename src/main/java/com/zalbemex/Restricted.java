/*
 * Keeps managed mode: whether it is on, its policy and its PIN lock, in the "restricted"
 * preferences, and answers the gates the screens ask. The lock state is RestrictionLock's packed
 * State. While managed mode is on and the lock is closed, effective() is the stored policy;
 * otherwise it is a policy that allows everything. An unlock lasts for a time held in the lock
 * state, or until the app process restarts, which only this process remembers.
 */
package com.zalbemex;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Managed mode: the stored policy, the PIN lock and the gates built on them. */
public final class Restricted {

    /** Unlocked until the process ends (the "until restart" choice). */
    private static volatile boolean sessionUnlocked;

    private Restricted() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("restricted", Context.MODE_PRIVATE);
    }

    public static boolean on(Context c) {
        return prefs(c).getBoolean("on", false);
    }

    /** The stored policy, whether or not it is in force. */
    public static Restriction policy(Context c) {
        return Restriction.fromJson(prefs(c).getString("policy", null));
    }

    /** The policy in force: the stored one while managed mode is on and locked, else none. */
    public static Restriction effective(Context c) {
        return on(c) && !unlocked(c) ? policy(c) : Restriction.fromJson(null);
    }

    public static RestrictionLock.State lock(Context c) {
        return RestrictionLock.State.unpack(prefs(c).getString("lock", null));
    }

    public static void saveLock(Context c, RestrictionLock.State st) {
        prefs(c).edit().putString("lock", st.pack()).apply();
    }

    public static boolean unlocked(Context c) {
        return sessionUnlocked || RestrictionLock.unlocked(lock(c), System.currentTimeMillis());
    }

    /** Opens the lock for {@code ms}, or until the app restarts. */
    public static void unlock(Context c, long ms, boolean untilRestart) {
        if (untilRestart) {
            sessionUnlocked = true;
            return;
        }
        RestrictionLock.State st = lock(c);
        RestrictionLock.unlockFor(st, System.currentTimeMillis(), ms);
        saveLock(c, st);
    }

    public static void lockNow(Context c) {
        sessionUnlocked = false;
        RestrictionLock.State st = lock(c);
        RestrictionLock.lock(st);
        saveLock(c, st);
    }

    /** Switches managed mode on with this policy, locked behind a new PIN. */
    public static void turnOn(Context c, Restriction r, String pin) {
        RestrictionLock.State st = RestrictionLock.setPin(pin);
        sessionUnlocked = false;
        prefs(c).edit().putString("policy", r.toJson()).putString("lock", st.pack())
                .putBoolean("on", true).apply();
    }

    /** Switches managed mode off; the policy is kept to prefill the next setup. */
    public static void turnOff(Context c) {
        sessionUnlocked = false;
        prefs(c).edit().putBoolean("on", false).remove("lock").apply();
    }

    public static void savePolicy(Context c, Restriction r) {
        prefs(c).edit().putString("policy", r.toJson()).apply();
    }

    /** The label of a mode id, or 0. */
    public static int modeLabel(String mode) {
        return Txt.id("restricted_mode_" + mode, false);
    }

    /** The label of a settings area id, or 0. */
    public static int adminLabel(String area) {
        return Txt.id("restricted_admin_" + area, false);
    }

    /** The toast text for a refused action. */
    public static String refused() {
        return Txt.s(R.string.restricted_refused);
    }

    /** The zones the policy in force shows. */
    public static List<ChannelStore.Zone> filterZones(Context c, List<ChannelStore.Zone> zones) {
        Restriction r = effective(c);
        if (r.allZones) return zones;
        List<ChannelStore.Zone> out = new ArrayList<>();
        for (ChannelStore.Zone z : zones) if (r.zones.contains(z.name)) out.add(z);
        return out;
    }

    /** The channels of the shown zones, in the order given. */
    public static List<ChannelStore.Channel> filterChannels(Context c, List<ChannelStore.Zone> zones,
                                                            List<ChannelStore.Channel> channels) {
        if (effective(c).allZones) return channels;
        Set<Integer> shown = new HashSet<>();
        for (ChannelStore.Zone z : filterZones(c, zones)) for (int n : z.numbers) shown.add(n);
        List<ChannelStore.Channel> out = new ArrayList<>();
        for (ChannelStore.Channel ch : channels) if (shown.contains(ch.number)) out.add(ch);
        return out;
    }
}
