/*
 * Decides whether the phone's stock module firmware is missing from the project's firmware
 * catalogue, and if it is, builds a prefilled new-issue link. run checks the radio service first,
 * refreshes the catalogue at most once a day, builds Facts, merges the build-time ImageTable rows
 * with the exported JSON into Known, and asks missing for a reason. A positive result is stored in
 * the "radio" preferences, and finding reads it back for the dialogs; the per-key asked and opened
 * flags survive clear. prepareAttachment can later copy the stock app's firmware image into the
 * Downloads tree and add a note to the link, but only when its sha256 matches the stored one.
 */
package com.zalbemex;

import android.os.Build;
import android.os.Environment;

import com.zalbemex.radio.fw.FirmwareVault;
import com.zalbemex.radio.fw.ImageTable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** "You have firmware the project has not seen", driven by the exported catalog. */
public final class FirmwareVariantCheck {

    public static final String ISSUES =
            "https://git.example/radio-project/firmware-project/issues/new";

    private static final String PREFS = "radio";
    /**
     * Matches the tags of the project's own builds, such as DMR123.FW2.V4 or DMR123.R1a.V3, and
     * missing treats any match as known whatever the catalogue says.
     */
    private static final java.util.regex.Pattern OWN_TAG =
            java.util.regex.Pattern.compile("^DMR\\d{3}\\.(FW\\d+|R\\d[0-9A-Za-z]*)\\.V\\d+$");

    /**
     * Holds the tags and hashes the catalogue knows; serial is 0 when no exported file was parsed
     * or it has no serial.
     */
    public static final class Known {
        public int serial;
        public final List<String> tags = new ArrayList<>();
        public final List<String> shas = new ArrayList<>();
    }

    /** What is known about the phone's stock firmware. */
    public static final class Facts {
        public final String model;
        public final String stockTag;
        public final String stockPkg;
        public final String stockPkgVersion;
        public final String assetSha;

        /**
         * Nulls become empty strings, and the hash is trimmed and lowercased so it compares equal
         * to the lowercased hashes that known() collects from JSON.
         */
        public Facts(String model, String stockTag, String stockPkg, String pkgVersion, String sha) {
            this.model = model == null ? "" : model.trim();
            this.stockTag = stockTag == null ? "" : stockTag.trim();
            this.stockPkg = stockPkg == null ? "" : stockPkg;
            this.stockPkgVersion = pkgVersion == null ? "" : pkgVersion;
            this.assetSha = sha == null ? "" : sha.trim().toLowerCase(Locale.US);
        }

        /**
         * Suffix for the asked and opened preference flags; a change in either the tag or the hash
         * gives a new key and therefore a new prompt.
         */
        public String key() { return stockTag + "|" + assetSha; }
    }

    /**
     * A stored result as finding() reads it back from preferences; opened is the per-key flag that
     * markOpened sets.
     */
    public static final class Finding {
        public final String key;
        public final String url;
        public final String why;
        public final String pkg;
        public final String sha;
        public final boolean fileNew;
        public final boolean opened;

        Finding(String key, String url, String why, String pkg, String sha,
                boolean fileNew, boolean opened) {
            this.key = key;
            this.url = url;
            this.why = why;
            this.pkg = pkg;
            this.sha = sha;
            this.fileNew = fileNew;
            this.opened = opened;
        }

        /** Only a new file with a full 64-character sha256 is copied for attaching. */
        public boolean fileToAttach() { return fileNew && sha.length() == 64; }
    }

    private FirmwareVariantCheck() { }

    // --- the decision, as a pure function ------------------------------------

    /** Why this firmware is not in the catalogue, or null if it is. The
     *  project's own tags count as known, and so does a missing file hash. */
    public static String missing(Facts f, Known known) {
        // An empty tag leaves nothing to check, and the project's own tags are never reported.
        if (f.stockTag.isEmpty() || OWN_TAG.matcher(f.stockTag).matches()) return null;

        boolean tagKnown = known.tags.contains(f.stockTag);
        // An empty hash cannot be checked, so it counts as known; in run the hash stays empty for
        // the factory tag, without root or a stock app, or when reading it fails.
        boolean fileKnown = f.assetSha.isEmpty() || known.shas.contains(f.assetSha);

        if (tagKnown && fileKnown) return null;

        // There are three outcomes; for example, an unknown tag with an empty hash takes the
        // tag-only branch because fileKnown is true.
        if (!tagKnown && !fileKnown)
            return "the module version " + f.stockTag + " and the stock app's firmware file are"
                    + " not in the firmware catalogue";
        if (!tagKnown)
            return "the module version " + f.stockTag + " is not in the firmware catalogue";
        return "the stock app's firmware file (sha256 " + f.assetSha + ") is not in the firmware"
                + " catalogue";
    }

    /** The catalog, as known: build-time rows plus the exported file if present. */
    public static Known known(byte[] catalogJson) {
        Known k = new Known();
        // Build-time rows go in first and unconditionally, so a null or unparsable catalogue still
        // yields them.
        for (ImageTable.Row r : ImageTable.rows()) {
            k.tags.add(r.tag);
            k.shas.add(r.sha256);
        }
        if (catalogJson == null) return k;
        // Any parse failure is swallowed, keeping whatever was added before it.
        try {
            JSONObject doc = new JSONObject(new String(catalogJson, StandardCharsets.UTF_8));
            k.serial = doc.optInt("serial");
            JSONArray images = doc.optJSONArray("images");
            // Array items that are not objects are skipped; a missing field gives "" and add()
            // drops it.
            if (images != null) for (int i = 0; i < images.length(); i++) {
                JSONObject im = images.optJSONObject(i);
                if (im == null) continue;
                add(k.tags, im.optString("tag"));
                add(k.shas, im.optString("sha256").toLowerCase(Locale.US));
            }
            JSONArray variants = doc.optJSONArray("variants");
            // Each group object holds its own "variants" array of moduleVersion and assetSha256
            // entries.
            if (variants != null) for (int i = 0; i < variants.length(); i++) {
                JSONObject group = variants.optJSONObject(i);
                JSONArray list = group == null ? null : group.optJSONArray("variants");
                if (list != null) for (int j = 0; j < list.length(); j++) {
                    JSONObject v = list.optJSONObject(j);
                    if (v == null) continue;
                    add(k.tags, v.optString("moduleVersion"));
                    // An explicit JSON null hash adds nothing.
                    if (!v.isNull("assetSha256"))
                        add(k.shas, v.optString("assetSha256").toLowerCase(Locale.US));
                }
            }
        } catch (Exception ignored) { }
        return k;
    }

    private static void add(List<String> list, String v) {
        // Skips null, empty and duplicate values; the build-time rows above are added without this
        // check.
        if (v != null && !v.isEmpty() && !list.contains(v)) list.add(v);
    }

    // --- attaching the file, as the issue format intends ---------------------

    /** The new-issue URL describing this firmware variant. */
    public static String issueUrl(Facts f, String why, String versionName) {
        // The stock app line is "package version", only the package when there is no version, and
        // empty when there is no package.
        String pkg = f.stockPkg.isEmpty() ? "" : f.stockPkg
                + (f.stockPkgVersion.isEmpty() ? "" : " " + f.stockPkgVersion);
        StringBuilder body = new StringBuilder()
                .append("Phone model: ").append(f.model).append('\n')
                .append("Module version: ").append(f.stockTag).append('\n')
                .append("Stock app: ").append(pkg).append('\n')
                .append("Stock firmware file sha256: ").append(f.assetSha).append("\n\n")
                .append("SignalDeck ").append(versionName).append(": ").append(why).append('.');
        // The title falls back to "unknown version" when the tag is empty; Projects.newIssue
        // builds the URL from the base, the title and the body.
        return Projects.newIssue("https://git.example/radio-project/firmware-project", "[variant] "
                + (f.stockTag.isEmpty() ? "unknown version" : f.stockTag) + " on " + f.model,
                body.toString());
    }

    /** The issue URL with a note on where the copied file lies on the phone. */
    public static String withFileNote(String url, String deviceDir, String file) {
        String note = "The stock firmware file " + file + " was copied on the phone to "
                + "Download/DMR/FoundFirmware/" + deviceDir + "/."
                + " Attach it here only if you choose to: an attachment on this issue is public,"
                + " and the file belongs to the phone maker.";
        // If the URL already has an issue description, the note goes at its end after a blank
        // line; otherwise it goes in a separate report parameter. Both parts are percent-encoded
        // by enc.
        return url + (url.contains("issue%5Bdescription%5D=") ? enc("\n\n") : "&report=")
                + enc(note);
    }

    /** The file name of the stock app's firmware image inside the apk; firmware.bin if none. */
    static String assetName(File apk) {
        // Returns the last path segment of the first entry named assets/DMR…bin; an open or read
        // error falls through to the default.
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(apk)) {
            java.util.Enumeration<? extends java.util.zip.ZipEntry> en = z.entries();
            while (en.hasMoreElements()) {
                String n = en.nextElement().getName();
                if (n.startsWith("assets/DMR") && n.endsWith("bin"))
                    return n.substring(n.lastIndexOf('/') + 1);
            }
        } catch (Exception ignored) { }
        return "firmware.bin";
    }

    /** Writes the image into dir together with a SOURCES.txt note, but only
     *  if it matches the expected sha256. Returns the written name, or null. */
    static String writeFile(byte[] asset, String assetName, String sha, String apk, File dir)
            throws Exception {
        // Nothing is written unless the bytes hash to the expected sha, and letter case is ignored
        // in that comparison.
        if (asset == null || !sha.equalsIgnoreCase(FirmwareVault.sha256(asset))) return null;
        // mkdirs returns false when the folder already exists, so only a folder that is still
        // missing counts as an error.
        if (!dir.mkdirs() && !dir.isDirectory()) throw new Exception("cannot create " + dir);
        // The entry name from inside the apk goes through FirmwareFinder.safe before it becomes a
        // file name.
        String name = FirmwareFinder.safe(assetName);
        File out = new File(dir, name);
        java.nio.file.Files.write(out.toPath(), asset);
        String notes = "Stock firmware file copied by SignalDeck for the firmware project's"
                + " \"Firmware variant seen\" issue.\n"
                + name + "  <-  " + apk + "  " + asset.length + " bytes  sha256 "
                + sha.toLowerCase(Locale.US) + "\n"
                + "It belongs to the phone maker. Attaching it to the issue is your choice; an"
                + " attachment there is public.\n";
        // SOURCES.txt is rewritten on each copy, so it describes only the latest file in this
        // device folder.
        java.nio.file.Files.write(new File(dir, "SOURCES.txt").toPath(),
                notes.getBytes(StandardCharsets.UTF_8));
        return name;
    }

    /**
     * Copies the stock app's firmware image into
     * Download/DMR/FoundFirmware/<device>/ and returns the issue URL with a note
     * on where it lies; the plain issue URL if no copy was made. The file is
     * never sent anywhere.
     */
    public static String prepareAttachment(android.content.Context ctx, Finding f) {
        // A copy is made only for a new file with a full hash and a known package; otherwise the
        // plain issue URL comes back.
        if (!f.fileToAttach() || f.pkg.isEmpty()) return f.url;
        // Scratch copy for an apk the app cannot open itself; it is reused for every path and
        // deleted in finally.
        File tmp = new File(ctx.getCacheDir(), "fwvariant.apk");
        try {
            for (String apk : StockApk.paths(ctx, f.pkg)) {
                File src = new File(apk);
                byte[] asset = assetFrom(src);
                String name = asset == null ? null : assetName(src);
                // When the apk cannot be read directly, a root shell copies it into the cache and
                // makes it world-readable, so the same zip code can read the copy.
                if (asset == null && RootSetup.haveRoot()) {
                    RootSetup.run("cat '" + apk + "' > '" + tmp.getAbsolutePath() + "'"
                            + " && chmod 644 '" + tmp.getAbsolutePath() + "'");
                    asset = assetFrom(tmp);
                    name = asset == null ? null : assetName(tmp);
                }
                if (asset == null) continue;
                // Beneath the common DMR tree, one folder per device.
                String deviceDir = FirmwareFinder.safe(Build.MANUFACTURER + "_" + Build.MODEL);
                File dir = new File(new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS), "DMR/FoundFirmware"), deviceDir);
                String written = writeFile(asset, name, f.sha, f.pkg + "!assets/" + name, dir);
                // A hash mismatch moves on to the next apk path instead of giving up.
                if (written == null) continue;
                return withFileNote(f.url, deviceDir, written);
            }
        } catch (Throwable ignored) {
        } finally {
            // The scratch copy is removed on every exit, including the early return with a note.
            tmp.delete();
        }
        return f.url;
    }

    /** The single assets/DMR*bin entry of an apk, up to 32 MiB; null otherwise. */
    static byte[] assetFrom(File apk) {
        java.util.zip.ZipFile z = null;
        try {
            z = new java.util.zip.ZipFile(apk);
            java.util.zip.ZipEntry hit = null;
            java.util.Enumeration<? extends java.util.zip.ZipEntry> en = z.entries();
            int n = 0;
            while (en.hasMoreElements()) {
                java.util.zip.ZipEntry e = en.nextElement();
                if (e.isDirectory()) continue;
                if (e.getName().startsWith("assets/DMR") && e.getName().endsWith("bin")) {
                    hit = e;
                    n++;
                }
            }
            // Exactly one matching file entry is required, and because n != 1 is tested first, hit
            // is never read while null. The cap is 32 << 20 = 33,554,432 bytes; an unknown size of
            // -1 passes it.
            if (n != 1 || hit.getSize() > (32 << 20)) return null;
            try (java.io.InputStream in = z.getInputStream(hit);
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream()) {
                // Copies in 64 KiB chunks until read reports no more bytes.
                byte[] buf = new byte[1 << 16];
                for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
                return out.toByteArray();
            }
        } catch (Exception e) {
            return null;
        } finally {
            // The ZipFile is closed in finally because it is opened outside try-with-resources.
            try { if (z != null) z.close(); } catch (Exception ignored) { }
        }
    }

    /** The stock app's version name; read through dumpsys as root when the
     *  package manager has none and the package name is plain. */
    static String stockAppVersion(android.content.Context ctx, String pkg) {
        String v = FirmwareVault.stockVersion(ctx, pkg);
        // Root and dumpsys are used only when the package manager gave nothing and the name is
        // non-empty and made of letters, digits, underscore and dot, since it is placed into the
        // shell command.
        if (!v.isEmpty() || pkg.isEmpty() || !pkg.matches("[A-Za-z0-9_.]+")
                || !RootSetup.haveRoot()) return v;
        return versionFromDumpsys(RootSetup.run(
                "dumpsys package " + pkg + " 2>/dev/null | grep -m 1 versionName="));
    }

    /** "versionName=2.1.0 ..." -> "2.1.0", at most 40 characters. */
    static String versionFromDumpsys(String s) {
        if (s == null) return "";
        int i = s.indexOf("versionName=");
        if (i < 0) return "";
        // 12 is the length of "versionName="; for example, "  versionName=2.1.0 code=3" gives
        // "2.1.0".
        String v = s.substring(i + 12).trim();
        int sp = v.indexOf(' ');
        if (sp >= 0) v = v.substring(0, sp);
        return v.length() > 40 ? v.substring(0, 40) : v;
    }

    /** URLEncoder form-encodes; the report needs percent-encoding. */
    static String enc(String s) {
        try {
            // enc("a b+c"): URLEncoder gives "a+b%2Bc", and the replace turns it into "a%20b%2Bc";
            // a literal plus is already %2B, so the replace only touches spaces.
            return java.net.URLEncoder.encode(s == null ? "" : s, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            return "";
        }
    }

    // --- the whole operation, recorded where the dialogs can reach it --------

    public static Finding finding(android.content.Context ctx) {
        android.content.SharedPreferences p =
                ctx.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE);
        // An empty key means no finding is stored.
        String key = p.getString("fwVariantKey", "");
        if (key.isEmpty()) return null;
        // The opened flag is looked up under the current key, so it starts false for each new
        // variant.
        return new Finding(key, p.getString("fwVariantUrl", ""), p.getString("fwVariantWhy", ""),
                p.getString("fwVariantPkg", ""), p.getString("fwVariantSha", ""),
                p.getBoolean("fwVariantFileNew", false),
                p.getBoolean("fwVariantOpened:" + key, false));
    }

    /**
     * Removes the current finding but keeps the per-key asked and opened flags, so a variant that
     * disappears and comes back is not offered again.
     */
    private static void clear(android.content.SharedPreferences p) {
        p.edit().remove("fwVariantKey").remove("fwVariantUrl")
                .remove("fwVariantWhy").remove("fwVariantPkg")
                .remove("fwVariantSha").remove("fwVariantFileNew").apply();
    }

    /**
     * Sets the flag that finding() reports as opened for this key.
     */
    public static void markOpened(android.content.Context ctx, String key) {
        ctx.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
                .edit().putBoolean("fwVariantOpened:" + key, true).apply();
    }

    public static Finding run(android.content.Context ctx, RadioService svc) {
        DeviceProfile dev = svc.profile();
        // Nothing is checked until the device is supported, the service is ready and the module
        // has reported a stock firmware version.
        if (!dev.supported || !svc.isReady() || svc.stockFirmware().isEmpty()) return null;
        android.content.SharedPreferences p =
                ctx.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE);
        // A device whose firmware the project does not catalogue never keeps a stale finding.
        if (!dev.firmwareCatalogued()) { clear(p); return null; }

        long now = System.currentTimeMillis();
        // Fetches at most once per 24 hours (86,400,000 ms); the time is recorded once fetch
        // returns, whether or not a catalogue came of it, so the next try waits a day.
        if (now - p.getLong("fwCatalogCheckedAt", 0) > 24L * 3600_000L) {
            com.zalbemex.radio.fw.FirmwareCatalog.fetch(ctx);
            p.edit().putLong("fwCatalogCheckedAt", now).apply();
        }
        // Without a cached catalogue there is nothing to compare against.
        if (com.zalbemex.radio.fw.FirmwareCatalog.cached(ctx) == null) return null;

        byte[] catalog;
        try {
            catalog = java.nio.file.Files.readAllBytes(new File(ctx.getFilesDir(),
                    "firmware/catalog/firmware.json").toPath());
        } catch (Exception e) {
            return null;
        }

        String stock = svc.stockFirmware().trim();
        String sha = "";
        // No hash is taken for the factory tag; otherwise it is read through FirmwareVault only
        // when there is a stock app and root, and any failure leaves it empty.
        if (!ImageTable.FACTORY.tag.equals(stock)) {
            try {
                if (!dev.stockApp.isEmpty() && RootSetup.haveRoot())
                    sha = FirmwareVault.factory(ctx).sha256;
            } catch (Throwable ignored) { }
        }

        // The untrimmed stock version is passed here; Facts trims it.
        Facts f = new Facts(Build.MANUFACTURER + " " + Build.MODEL, svc.stockFirmware(),
                dev.stockApp, stockAppVersion(ctx, dev.stockApp), sha);

        Known known = known(catalog);
        String why = missing(f, known);
        if (why == null) { clear(p); return null; }

        String ver = "";
        try {
            ver = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (Throwable ignored) { }
        String url = issueUrl(f, why, ver);

        // The finding is stored before the asked check, so finding() can still give it to the
        // dialogs when run returns null. fileNew marks a non-empty hash that the catalogue lacks.
        p.edit().putString("fwVariantKey", f.key())
                .putString("fwVariantUrl", url)
                .putString("fwVariantWhy", why)
                .putString("fwVariantPkg", f.stockPkg)
                .putString("fwVariantSha", f.assetSha)
                .putBoolean("fwVariantFileNew",
                        !f.assetSha.isEmpty() && !known.shas.contains(f.assetSha))
                .apply();
        // Each key is offered once: the first call returns the finding and sets the flag, and
        // later calls return null.
        if (p.getBoolean("fwVariantAsked:" + f.key(), false)) return null;
        p.edit().putBoolean("fwVariantAsked:" + f.key(), true).apply();
        return finding(ctx);
    }
}
