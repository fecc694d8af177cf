/*
 * One managed-mode policy: which zones the radio shows, what it may transmit on, which modes are
 * hidden and which settings areas are closed. Zones are kept by name. The policy is a plain value:
 * Restricted stores it (as toJson) and decides when it is in force. An empty policy allows
 * everything, and receiveOnly and simpleRadio build the two presets the setup sheet offers.
 */
package com.zalbemex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A managed-mode policy (zones, transmit rule, hidden modes, closed settings areas). */
public final class Restriction {

    /** Modes that can be hidden, each with a restricted_mode_* label. */
    public static final List<String> MODES = Arrays.asList("aprs", "aprsis", "captions", "conditions",
            "dmrtext", "dtmf", "emergency", "exam", "finder", "forms", "fox", "ft8", "keyer", "kiss",
            "logbook", "m17", "morse", "nets", "parrot", "pocsag", "pota", "range", "satellites",
            "schedules", "scope", "sstv", "terminal", "textmodes", "winlink", "wx");

    /** Settings areas that can be closed, each with a restricted_admin_* label. */
    public static final List<String> ADMIN = Arrays.asList("advanced", "backup", "clear",
            "editChannels", "editContacts", "editZones", "exit", "firmware", "history", "kv4p",
            "moduleguard", "notifications", "position", "region", "report", "scan", "txlimit",
            "txtest", "vfo", "web");

    /** Modes that only send; the receive-only preset hides them. */
    private static final List<String> SENDING = Arrays.asList("dtmf", "emergency", "forms", "keyer",
            "kiss", "parrot", "range", "terminal", "winlink");

    public final boolean allZones;
    public final Set<String> zones;
    /** 0 transmit anywhere, 1 only on the visible zones' channels, 2 never. */
    public final int transmit;
    public final Set<String> hiddenModes;
    public final Set<String> hiddenAdmin;

    public Restriction(boolean allZones, Set<String> zones, int transmit,
                       Set<String> hiddenModes, Set<String> hiddenAdmin) {
        this.allZones = allZones;
        this.zones = new LinkedHashSet<>(zones);
        this.transmit = transmit;
        this.hiddenModes = new LinkedHashSet<>(hiddenModes);
        this.hiddenAdmin = new LinkedHashSet<>(hiddenAdmin);
    }

    /** Listen only: no transmit, the sending modes hidden, every settings area but scanning closed. */
    public static Restriction receiveOnly(boolean allZones, Set<String> zones) {
        Set<String> admin = new LinkedHashSet<>(ADMIN);
        admin.remove("scan");
        return new Restriction(allZones, zones, 2, new LinkedHashSet<>(SENDING), admin);
    }

    /** A plain radio: talk on the chosen zones, every mode but the emergency call hidden,
     *  every settings area but scanning closed. */
    public static Restriction simpleRadio(boolean allZones, Set<String> zones) {
        Set<String> modes = new LinkedHashSet<>(MODES);
        modes.remove("emergency");
        Set<String> admin = new LinkedHashSet<>(ADMIN);
        admin.remove("scan");
        return new Restriction(allZones, zones, 1, modes, admin);
    }

    /** True when the policy restricts nothing. */
    public boolean isEmpty() {
        return allZones && transmit == 0 && hiddenModes.isEmpty() && hiddenAdmin.isEmpty();
    }

    public boolean modeAllowed(String mode) {
        return !hiddenModes.contains(mode);
    }

    public boolean adminAllowed(String area) {
        return !hiddenAdmin.contains(area);
    }

    /** Clearing needs the "clear" area and the owning mode or area ("" = no owner) to be open. */
    public boolean clearAllowed(String area) {
        if (!adminAllowed("clear")) return false;
        if (area == null || area.isEmpty()) return true;
        return MODES.contains(area) ? modeAllowed(area) : adminAllowed(area);
    }

    public boolean anyModeAllowed() {
        for (String m : MODES) if (modeAllowed(m)) return true;
        return false;
    }

    public String toJson() {
        try {
            return new JSONObject().put("allZones", allZones).put("zones", new JSONArray(zones))
                    .put("transmit", transmit).put("hiddenModes", new JSONArray(hiddenModes))
                    .put("hiddenAdmin", new JSONArray(hiddenAdmin)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The policy of {@link #toJson()} text; a policy that allows everything for null or bad text. */
    static Restriction fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            return new Restriction(o.optBoolean("allZones", true), set(o.optJSONArray("zones")),
                    o.optInt("transmit", 0), set(o.optJSONArray("hiddenModes")),
                    set(o.optJSONArray("hiddenAdmin")));
        } catch (JSONException | NullPointerException e) {
            return new Restriction(true, Set.of(), 0, Set.of(), Set.of());
        }
    }

    private static Set<String> set(JSONArray a) {
        Set<String> s = new LinkedHashSet<>();
        if (a != null) for (int i = 0; i < a.length(); i++) s.add(a.optString(i));
        return s;
    }
}
