/*
 * Finds the file paths of an installed package's APKs and makes one readable for the app. paths
 * asks the PackageManager first and, only when that throws, runs "pm path" as root and parses its
 * output with parsePmPath. readable then returns the file in place, or a root-made copy in the app
 * cache.
 */
package com.zalbemex;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Locates the APK(s) of an installed package.
 */
public final class StockApk {

    private StockApk() {}

    /**
     * Every on-device apk path for {@code pkg}, base first. Asks the
     * PackageManager; when that fails, falls back to {@code pm path} as root.
     */
    public static List<String> paths(Context ctx, String pkg) {
        List<String> apks = new ArrayList<>();
        try {
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(pkg, 0);
            // The base APK is always first, with split APKs after it in PackageManager order.
            apks.add(ai.sourceDir);                       // base
            if (ai.splitSourceDirs != null) {
                Collections.addAll(apks, ai.splitSourceDirs);
            }
        } catch (Throwable ignored) {
            // PackageManager refused: use pm path if we can run it
            if (pkg.matches("[A-Za-z0-9_.]+") && RootSetup.haveRoot()) {
                apks.addAll(parsePmPath(RootSetup.quick("pm path " + pkg + " 2>/dev/null")));
            }
        }
        return apks;
    }

    /** Pull the absolute {@code .apk} paths from {@code pm path} output,
     *  in order, de-duplicated. */
    static List<String> parsePmPath(String out) {
        List<String> apks = new ArrayList<>();
        if (out == null) return apks;
        for (String line : out.split("\n")) {
            String t = line.trim();
            if (!t.startsWith("package:")) continue;
            String p = t.substring("package:".length()).trim();
            // Example: "package:/data/app/x/base.apk" gives "/data/app/x/base.apk". Relative
            // paths, non-.apk entries and repeats are dropped.
            if (p.startsWith("/") && p.endsWith(".apk") && !apks.contains(p)) apks.add(p);
        }
        return apks;
    }

    /**
     * Make an apk readable: use it in place when it can be read, else copy it
     * into the cache as root and chmod 644. Returns null when that fails.
     */
    public static File readable(Context ctx, String src, String cacheName) {
        File in = new File(src);
        if (in.canRead()) return in;
        // The command wraps paths in single quotes, so a source path containing one is refused.
        if (!RootSetup.haveRoot() || src.contains("'")) return null;
        File copy = new File(ctx.getCacheDir(), cacheName);
        RootSetup.run("cat '" + src + "' > '" + copy.getAbsolutePath()
                + "' && chmod 644 '" + copy.getAbsolutePath() + "'");
        // An empty or missing copy counts as failure. An earlier copy under the same cacheName is
        // overwritten by the cat.
        return copy.length() > 0 ? copy : null;
    }
}
