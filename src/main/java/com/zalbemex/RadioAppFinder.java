/*
 * Ranks the installed apps by how likely each is the phone's own walkie-talkie app. Evidence and
 * its weight: radio words in the package name or label (3), a serial-port library among its
 * native libraries (3), /dev/tty named inside those libraries (2), PTT in the names of its
 * receivers or services (2), a process of it holding a tty open right now (4, needs root),
 * preinstalled (1), a launcher entry (1). Apps without any radio evidence are left out; a score
 * of 5 or more counts as a likely radio app.
 */
package com.zalbemex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zalbemex.radio.i18n.Txt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The walkie-talkie app candidates. */
public final class RadioAppFinder {
    private RadioAppFinder() {}

    static final String NAME = "(?i).*(intercom|interphone|walkie|talkie|dmr|ptt|poc|radio|trunk).*";

    public static final class App {
        public final String pkg, label;
        public final int score;
        public final boolean launcher;
        private final List<Integer> why;

        App(String pkg, String label, int score, boolean launcher, List<Integer> why) {
            this.pkg = pkg;
            this.label = label;
            this.score = score;
            this.launcher = launcher;
            this.why = why;
        }

        /** The evidence in words. */
        public String whyText() {
            StringBuilder sb = new StringBuilder();
            for (int id : why) {
                if (sb.length() > 0) sb.append(Txt.s(R.string.device_radioapp_why_separator));
                sb.append(Txt.s(id));
            }
            return sb.toString();
        }
    }

    /** Highest score first. */
    public static List<App> rank(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        String holders = ttyHolders();
        List<App> out = new ArrayList<>();
        for (ApplicationInfo ai : pm.getInstalledApplications(0)) {
            if (ai.packageName.equals(ctx.getPackageName())) continue;
            String label = String.valueOf(ai.loadLabel(pm));
            List<Integer> why = new ArrayList<>();
            int score = 0;
            if ((ai.packageName + " " + label).matches(NAME)) {
                score += 3;
                why.add(R.string.device_radioapp_why_name);
            }
            int libs = nativeClues(ai.nativeLibraryDir);
            if ((libs & 1) != 0) {
                score += 3;
                why.add(R.string.device_radioapp_why_serial_lib);
            }
            if ((libs & 2) != 0) {
                score += 2;
                why.add(R.string.device_radioapp_why_tty);
            }
            if (pttComponents(pm, ai.packageName)) {
                score += 2;
                why.add(R.string.device_radioapp_why_ptt);
            }
            if (holders.contains("\n" + ai.packageName + "\n") || holders.contains("\n" + ai.packageName + ":")) {
                score += 4;
                why.add(R.string.device_radioapp_why_serial_open);
            }
            // Only radio evidence makes a candidate; the two below merely add to it.
            if (score == 0) continue;
            if ((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                score += 1;
                why.add(R.string.device_radioapp_why_sys);
            }
            Intent launch = pm.getLaunchIntentForPackage(ai.packageName);
            if (launch != null) {
                score += 1;
                why.add(R.string.device_radioapp_why_launcher);
            }
            out.add(new App(ai.packageName, label, score, launch != null, why));
        }
        out.sort((a, b) -> a.score != b.score ? b.score - a.score : a.label.compareToIgnoreCase(b.label));
        return out;
    }

    /** "score: label (package): evidence", one app a line. */
    public static String describe(List<App> apps) {
        if (apps.isEmpty()) return "  none found\n";
        StringBuilder sb = new StringBuilder();
        for (App a : apps)
            sb.append(String.format(Locale.US, "  %d: %s (%s): %s%n", a.score, a.label, a.pkg, a.whyText()));
        return sb.toString();
    }

    /** Bit 1: a library named like a serial port; bit 2: "/dev/tty" inside a library. */
    static int nativeClues(String dir) {
        File[] libs = dir == null ? null : new File(dir).listFiles((d, n) -> n.endsWith(".so"));
        if (libs == null) return 0;
        int bits = 0;
        for (File so : libs) {
            if (so.getName().toLowerCase(Locale.US).matches(".*(serial|uart|tty).*")) bits |= 1;
            try {
                if (so.length() < 8_000_000 && new String(Files.readAllBytes(so.toPath()),
                        StandardCharsets.ISO_8859_1).contains("/dev/tty")) bits |= 2;
            } catch (Exception ignored) {
            }
        }
        return bits;
    }

    private static boolean pttComponents(PackageManager pm, String pkg) {
        try {
            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
            List<ComponentInfo> all = new ArrayList<>();
            if (pi.receivers != null) java.util.Collections.addAll(all, pi.receivers);
            if (pi.services != null) java.util.Collections.addAll(all, pi.services);
            for (ComponentInfo c : all) if (c.name.toLowerCase(Locale.US).contains("ptt")) return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /** Command lines of the processes holding a tty open, one a line; empty without root. */
    private static String ttyHolders() {
        if (!RootSetup.haveRoot()) return "";
        return "\n" + RootSetup.run("for p in /proc/[0-9]*; do ls -l $p/fd 2>/dev/null | grep -q '/dev/tty'"
                + " && tr '\\0' '\\n' < $p/cmdline 2>/dev/null | head -1; done; true") + "\n";
    }
}
