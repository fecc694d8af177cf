/*
 * Keeps kv4p radio choices in the "radio" shared preferences and mirrors the active module into
 * the static DeviceProfile.kv4p, which holds "vhf" or "uhf" while a kv4p radio is in use and null
 * otherwise. refresh, choose, setLine, moduleSeen and forget keep that field in step with the
 * stored CHOSEN flag, while unit address, name and band are kept for labels and later lookups.
 * Writes use apply, so later reads through the same preferences see them at once.
 */
package com.zalbemex;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalbemex.radio.kv4p.Kv4pUsb;

import java.util.Locale;

/**
 * Remembered kv4p choices: whether the radio is chosen, its module, the
 * Bluetooth unit's address and last name, and the last band per unit address.
 */
public final class Kv4pChoice {
    /**
     * BAND is a key prefix; the full key adds the upper-cased unit address.
     */
    static final String PREFS = "radio", CHOSEN = "kv4pRadio", MODULE = "kv4pModule",
            BT = "kv4pBluetooth", LAST_BT = "kv4pLastBt", LAST_BT_NAME = "kv4pLastBtName", BAND = "kv4pBand_";

    private Kv4pChoice() {
    }

    private static android.content.SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Sets the active module; a USB unit with no Bluetooth unit stored marks the radio chosen. */
    public static void refresh(Context ctx) {
        android.content.SharedPreferences p = prefs(ctx);
        // A USB unit counts only when no Bluetooth address is stored; once CHOSEN is saved it
        // stays set after unplugging until forget clears it.
        boolean usbOnly = bluetooth(ctx) == null && Kv4pUsb.find(ctx) != null;
        if (usbOnly && !p.getBoolean(CHOSEN, false)) p.edit().putBoolean(CHOSEN, true).apply();
        // An unset module falls back to "vhf".
        DeviceProfile.kv4p = usbOnly || p.getBoolean(CHOSEN, false) ? p.getString(MODULE, "vhf") : null;
    }

    public static boolean inUse() {
        return DeviceProfile.kv4p != null;
    }

    /**
     * Stores the module the radio reported and marks the radio chosen.
     * Returns whether it differs from the module stored before.
     */
    public static boolean moduleSeen(Context ctx, boolean uhf) {
        String m = uhf ? "uhf" : "vhf";
        android.content.SharedPreferences p = prefs(ctx);
        // The comparison uses the "vhf" default, so a first report of VHF returns false and a
        // first report of UHF returns true.
        boolean swapped = !m.equals(p.getString(MODULE, "vhf"));
        p.edit().putString(MODULE, m).putBoolean(CHOSEN, true).apply();
        // Only updates a radio already in use; it never switches one on.
        if (DeviceProfile.kv4p != null) DeviceProfile.kv4p = m;
        return swapped;
    }

    public static void choose(Context ctx) {
        prefs(ctx).edit().putBoolean(CHOSEN, true).apply();
        DeviceProfile.kv4p = prefs(ctx).getString(MODULE, "vhf");
    }

    public static void forget(Context ctx) {
        // Only CHOSEN and the address are cleared; the last address, name, module and bands
        // remain.
        prefs(ctx).edit().putBoolean(CHOSEN, false).remove(BT).apply();
        DeviceProfile.kv4p = null;
    }

    /** The Bluetooth unit's address, or null. */
    public static String bluetooth(Context ctx) {
        return prefs(ctx).getString(BT, null);
    }

    /** @param address the Bluetooth unit; null forgets it. */
    public static void setLine(Context ctx, String address) {
        android.content.SharedPreferences.Editor e = prefs(ctx).edit();
        // A null address removes only the stored address, leaving CHOSEN and DeviceProfile.kv4p as
        // they were.
        if (address == null) e.remove(BT);
        else e.putString(BT, address).putString(LAST_BT, address).putBoolean(CHOSEN, true);
        e.apply();
        if (address != null) DeviceProfile.kv4p = prefs(ctx).getString(MODULE, "vhf");
    }

    /** Remembers the unit's name when the address is the last used Bluetooth unit. */
    public static void unitSeen(Context ctx, String address, String name) {
        if (address == null || name == null) return;
        android.content.SharedPreferences p = prefs(ctx);
        // The address matches without regard to case, and the name is written only when it
        // changed.
        if (!address.equalsIgnoreCase(p.getString(LAST_BT, ""))) return;
        if (!name.equals(p.getString(LAST_BT_NAME, null))) p.edit().putString(LAST_BT_NAME, name).apply();
    }

    /** Remembers the band seen on the unit with this Bluetooth address. */
    public static void bandSeen(Context ctx, String address, boolean uhf) {
        if (address == null) return;
        // Locale.ROOT upper-casing makes the key independent of address case and device locale,
        // matching band().
        prefs(ctx).edit().putString(BAND + address.toUpperCase(Locale.ROOT), uhf ? "UHF" : "VHF").apply();
    }

    /** The last band seen on the unit with this Bluetooth address, or null. */
    public static String band(Context ctx, String address) {
        return address == null ? null : prefs(ctx).getString(BAND + address.toUpperCase(Locale.ROOT), null);
    }

    public static String lastBluetooth(Context ctx) {
        return prefs(ctx).getString(LAST_BT, null);
    }

    public static String lastBluetoothName(Context ctx) {
        return prefs(ctx).getString(LAST_BT_NAME, null);
    }

    /** "Module · unit", with the unit part omitted when null. */
    public static String label(String module, String unit) {
        // ("VHF", "Unit") gives "VHF · Unit"; a null unit gives just "VHF".
        return unit == null ? module : module + " \u00b7 " + unit;
    }
}
