/*
 * Reads the phone's temperatures for the transmit checks: the processor from the kernel's thermal
 * zones (the hottest zone whose type names a CPU or the SoC, in millidegrees) and the battery from
 * the sticky battery broadcast (tenths of a degree). Unreadable values come back as NaN.
 */
package com.zalbemex;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/** Processor and battery temperatures in °C. */
public final class ThermalGuard {
    static final File ZONES = new File("/sys/class/thermal");

    /** The hottest processor zone, NaN when none can be read. */
    public double readC() {
        double hottest = Double.NaN;
        File[] zones = ZONES.listFiles((d, n) -> n.startsWith("thermal_zone"));
        if (zones == null) return hottest;
        for (File z : zones) {
            try {
                String type = read(new File(z, "type")).toLowerCase(Locale.US);
                if (!type.matches(".*(cpu|soc|tsens|ap_therm).*")) continue;
                double c = Long.parseLong(read(new File(z, "temp"))) / 1000.0;
                // Zones that are switched off read 0 or nonsense; keep what a phone can reach.
                if (c > -40 && c < 150 && !(c <= hottest)) hottest = c;
            } catch (Exception ignored) {
            }
        }
        return hottest;
    }

    private static String read(File f) throws java.io.IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).trim();
    }

    /** The battery temperature, NaN when the battery does not report it. */
    public static double batteryC(Context ctx) {
        Intent i = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int t = i == null ? Integer.MIN_VALUE : i.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Integer.MIN_VALUE);
        return t == Integer.MIN_VALUE ? Double.NaN : t / 10.0;
    }
}
