/*
 * Gathers battery, cellular and Wi-Fi readings into one JSON object and estimates battery time
 * left from a ring of level samples. sampleIfDue must be called periodically to fill the ring;
 * json() reads the ring through ratePerHour and minutesLeft. Both methods synchronize on the
 * instance, so json() never sees a half-written sample. Each section carries its own "ok" flag, so
 * a missing system service blanks only that section.
 */
package com.zalbemex.radio.web;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

/**
 * Live readouts for the header chips: battery straight off the sticky battery broadcast,
 * cellular through TelephonyManager, and Wi-Fi link quality through WifiManager. Everything
 * is produced as JSON; missing services degrade to "ok": false.
 */
final class PhoneStats {
    private final Context app;

    /**
     * The application context is kept instead of the caller's, so this object holds no reference
     * to a shorter-lived component.
     */
    PhoneStats(Context ctx) { app = ctx.getApplicationContext(); }

    synchronized JSONObject json() throws Exception {
        JSONObject j = new JSONObject();
        j.put("battery", batteryJson());
        j.put("cell", cellJson());
        j.put("wifi", wifiJson());
        return j;
    }

    private Intent battery() {
        try {
            // A null receiver registers nothing and simply returns the last sticky battery
            // broadcast. Any throw is read as no battery data.
            return app.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        } catch (Throwable t) { return null; }
    }

    private JSONObject batteryJson() throws Exception {
        JSONObject b = new JSONObject();
        Intent i = battery();
        if (i == null) return b.put("ok", false);
        double pct = percent(i);
        boolean charging = charging(i);
        int status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int plug = i.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        // The level is the rounded percent, so 84.6 becomes 85. An unknown level (-1) is passed
        // through as -1.
        b.put("ok", true).put("level", pct < 0 ? -1L : Math.round(pct));
        // Full and charging come from the status field. Otherwise a non-zero plug value means
        // power is connected but the battery is not charging.
        b.put("state", status == BatteryManager.BATTERY_STATUS_FULL ? "full"
                : status == BatteryManager.BATTERY_STATUS_CHARGING ? "charging"
                : plug != 0 ? "plugged, not charging" : "on battery");
        b.put("plug", plug == BatteryManager.BATTERY_PLUGGED_AC ? "charger"
                : plug == BatteryManager.BATTERY_PLUGGED_USB ? "USB"
                : plug == BatteryManager.BATTERY_PLUGGED_WIRELESS ? "wireless"
                : plug == BatteryManager.BATTERY_PLUGGED_DOCK ? "dock" : "");
        int temp = i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
        // Temperature arrives in tenths of a degree, so 312 becomes 31.2 C.
        if (temp != Integer.MIN_VALUE) b.put("tempC", temp / 10.0);
        int mv = i.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        // Values over 100 are read as millivolts and converted, so 4200 gives 4.2. Smaller
        // positive values are taken as volts already.
        if (mv > 0) b.put("volts", mv > 100 ? mv / 1000.0 : mv);
        b.put("health", health(i.getIntExtra(BatteryManager.EXTRA_HEALTH, 0)));
        // live current + remaining charge via BatteryManager; some kernels report the
        // current in microamps and some in milliamps, so anything over 20000 is microamps
        BatteryManager bm = (BatteryManager) app.getSystemService(Context.BATTERY_SERVICE);
        if (bm != null) {
            // currentMa returns Integer.MIN_VALUE when there is no reading, and the key is then
            // left out.
            int ma = currentMa(bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW), charging);
            if (ma != Integer.MIN_VALUE) b.put("currentMa", ma);
            int uah = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER);
            // The charge counter is in microamp-hours, so 3,000,000 becomes 3000 mAh. Anything
            // under 100 mAh is left out.
            if (uah != Integer.MIN_VALUE && uah / 1000 >= 100) b.put("chargeMah", Math.round(uah / 1000.0));
        }
        // Time left from a rolling window of levels fit against time
        double perHour = ratePerHour(when, levels, count, SystemClock.elapsedRealtime());
        // The rate is rounded to one decimal place, so -6.04 becomes -6.0.
        if (!Double.isNaN(perHour)) b.put("ratePerHour", Math.round(perHour * 10) / 10.0);
        int minutes = minutesLeft(pct, perHour, charging);
        // The key name follows the charging state, so at most one of minutesToFull and
        // minutesToEmpty is present.
        if (minutes >= 0) b.put(charging ? "minutesToFull" : "minutesToEmpty", minutes);
        return b;
    }

    /** Ring of samples: up to 30 minutes at a minute apart */
    static final long SAMPLE_MS = 60_000L;
    /**
     * KEEP holds three hours of one-minute samples, but ratePerHour only uses samples taken within
     * the last WINDOW_MS.
     */
    static final long WINDOW_MS = 30L * 60_000L;
    static final int KEEP = 180;
    // Samples spanning less than this are one early jump in the percentage, not a rate
    static final long MIN_SPAN_MS = 5L * 60_000L;
    /**
     * Sample times are in elapsedRealtime milliseconds, which keep counting through deep sleep.
     * Each new sample is written at head, wrapping at KEEP.
     */
    private final long[] when = new long[KEEP];
    // Battery percent of each sample
    private final double[] levels = new double[KEEP];
    /**
     * head is the next slot to write. count is how many slots hold samples and is capped at KEEP.
     */
    private int head, count;
    private long lastSample;
    /**
     * The charging state at the last sample, compared on each call to detect a switch between
     * charging and discharging.
     */
    private boolean lastCharging;

    /** Takes a battery sample when a minute has passed or the charging state changed */
    synchronized void sampleIfDue() {
        // Without a battery broadcast no sample is taken and the ring is left untouched.
        Intent i = battery();
        if (i == null) return;
        long now = SystemClock.elapsedRealtime();
        boolean charging = charging(i);
        // A change between charging and discharging starts a fresh window
        if (count > 0 && charging != lastCharging) { count = 0; head = 0; }
        if (count > 0 && now - lastSample < SAMPLE_MS && charging == lastCharging) return;
        double lvl = percent(i);
        // An unknown level is skipped without updating lastSample, so the next call tries again.
        if (lvl < 0) return;
        // Once the ring is full, each write overwrites the oldest slot.
        when[head] = now; levels[head] = lvl; head = (head + 1) % KEEP; if (count < KEEP) count++;
        lastSample = now; lastCharging = charging;
    }

    private static boolean charging(Intent i) {
        int status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Full counts as charging, so a full battery needs a rising rate in minutesLeft rather
        // than a falling one.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    private double percent(Intent i) {
        int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // For example, level 170 on scale 200 gives 85.0. A missing level or a non-positive scale
        // gives -1.
        return level >= 0 && scale > 0 ? 100.0 * level / scale : -1;
    }

    /**
     * Least-squares slope of (level, time) in percent per hour over the last 30 minutes, or
     * NaN when there are not enough points or not a wide enough spread to call that a rate.
     */
    static double ratePerHour(long[] when, double[] pct, int count, long now) {
        // Slots 0 to count-1 are all filled slots, whether or not the ring has wrapped. Their
        // order does not matter because only the sums are used. x is each sample's time in hours
        // relative to now.
        int n = count;
        double sx = 0, sy = 0, sxx = 0, sxy = 0;
        long first = Long.MAX_VALUE, last = Long.MIN_VALUE;
        int used = 0;
        for (int k = 0; k < n; k++) {
            if (now - when[k] > WINDOW_MS) continue;
            double h = (when[k] - now) / 3_600_000.0;     // negative: hours ago
            sx += h; sy += pct[k]; sxx += h * h; sxy += h * pct[k]; used++;
            if (when[k] < first) first = when[k];
            if (when[k] > last) last = when[k];
        }
        // Too few points, or too short a span to read as a rate
        if (used < 2 || last - first < MIN_SPAN_MS) return Double.NaN;
        double denom = used * sxx - sx * sx;
        // This is the closed-form least-squares slope, (n·Σxy − Σx·Σy) / (n·Σx² − (Σx)²).
        return denom == 0 ? Double.NaN : (used * sxy - sx * sy) / denom;
    }

    /**
     * Minutes to full while charging, to empty otherwise, or -1 when there is no meaningful
     * rate to extrapolate (standing still, or moving the wrong way for the state).
     */
    static int minutesLeft(double percent, double perHour, boolean charging) {
        // Rates within ±0.2 percent per hour count as standing still. Charging at +20 per hour
        // from 80 percent gives 20/20×60 = 60 minutes. Discharging at -6 per hour from 48 percent
        // gives 48/6×60 = 480 minutes.
        if (Double.isNaN(perHour) || percent < 0) return -1;
        if (charging) return perHour > 0.2 && percent < 100 ? (int) Math.round((100 - percent) / perHour * 60) : -1;
        return perHour < -0.2 ? (int) Math.round(percent / (-perHour) * 60) : -1;
    }

    /**
     * Battery current magnitude in mA, sign normalised so charging is positive and
     * discharging negative. Readings over 20,000 are taken as microamps, the rest as
     * milliamps.
     */
    static int currentMa(int uaOrMa, boolean charging) {
        // Zero and Integer.MIN_VALUE both mean no reading. The raw sign is discarded and replaced
        // using the charging flag. For example, -350000 while discharging becomes 350 and then
        // -350, while 850 is taken as milliamps and stays 850 while charging.
        if (uaOrMa == Integer.MIN_VALUE || uaOrMa == 0) return Integer.MIN_VALUE;
        long a = Math.abs((long) uaOrMa);
        int ma = (int) (a > 20000 ? Math.round(a / 1000.0) : a);
        return charging ? ma : -ma;
    }

    private JSONObject cellJson() throws Exception {
        JSONObject c = new JSONObject();
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Airplane mode is read from the global settings and included even when telephony is
        // unavailable.
        c.put("airplane", Settings.Global.getInt(app.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
        if (tm == null) return c.put("ok", false);
        int sim = tm.getSimState();
        c.put("sim", sim == TelephonyManager.SIM_STATE_READY ? "ready"
                : sim == TelephonyManager.SIM_STATE_ABSENT ? "no SIM" : "not ready");
        String op = tm.getNetworkOperatorName();
        if (op != null && !op.isEmpty()) c.put("operator", op);
        SignalStrength ss = null;
        // Any throw from the signal query is treated the same as a null result.
        try { ss = tm.getSignalStrength(); } catch (Throwable t) {}
        if (ss == null) return c.put("ok", false);
        // bars is the platform's overall level. The per-technology details below come from the
        // single strongest cell reading.
        c.put("ok", true).put("bars", ss.getLevel());
        CellSignalStrength best = null;
        for (CellSignalStrength cs : ss.getCellSignalStrengths())
            if (best == null || cs.getLevel() > best.getLevel()) best = cs;
        if (best != null) {
            String tech = best instanceof CellSignalStrengthNr ? "5G"
                    : best instanceof CellSignalStrengthLte ? "LTE"
                    : best instanceof CellSignalStrengthWcdma || best instanceof CellSignalStrengthTdscdma ? "3G"
                    : best instanceof CellSignalStrengthGsm ? "2G" : "";
            c.put("tech", tech);
            int dbm = best.getDbm();
            // Only negative dBm values other than UNAVAILABLE are kept.
            if (dbm != CellInfo.UNAVAILABLE && dbm < 0) c.put("dbm", dbm);
            if (best instanceof CellSignalStrengthLte) {
                int rsrq = ((CellSignalStrengthLte) best).getRsrq();
                if (rsrq != CellInfo.UNAVAILABLE) c.put("rsrq", rsrq);
                int snr = ((CellSignalStrengthLte) best).getRssnr();
                if (snr != CellInfo.UNAVAILABLE) c.put("snr", snr);
            }
        }
        return c;
    }

    private JSONObject wifiJson() throws Exception {
        JSONObject w = new JSONObject();
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        if (wm == null) return w.put("ok", false);
        w.put("enabled", wm.isWifiEnabled());
        WifiInfo wi = wm.getConnectionInfo();
        // A network id of -1, or an RSSI at or below -127 dBm, is reported as not connected, with
        // ok still true.
        if (wi == null || wi.getNetworkId() == -1 || wi.getRssi() <= -127)
            return w.put("ok", true).put("connected", false);
        w.put("ok", true).put("connected", true).put("dbm", wi.getRssi())
                .put("bars", WifiManager.calculateSignalLevel(wi.getRssi(), 5));
        if (wi.getLinkSpeed() > 0) w.put("mbps", wi.getLinkSpeed());
        int freq = wi.getFrequency();
        // Frequency is in MHz: 2437 gives 2.4 GHz, 5180 gives 5 GHz and 5955 gives 6 GHz.
        if (freq > 0) w.put("band", freq >= 5925 ? "6 GHz" : freq >= 4900 ? "5 GHz" : "2.4 GHz");
        String ssid = wi.getSSID();
        if (ssid != null && !ssid.contains("unknown ssid"))
            w.put("ssid", ssid.replaceAll("^\"|\"$", ""));
        return w;
    }

    private static String health(int h) {
        switch (h) {
            case BatteryManager.BATTERY_HEALTH_GOOD: return "good";
            case BatteryManager.BATTERY_HEALTH_OVERHEAT: return "overheating";
            case BatteryManager.BATTERY_HEALTH_DEAD: return "dead";
            case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE: return "over voltage";
            case BatteryManager.BATTERY_HEALTH_COLD: return "cold";
            // Unlisted health codes, including 0 when the extra is missing, become an empty
            // string.
            default: return "";
        }
    }
}
