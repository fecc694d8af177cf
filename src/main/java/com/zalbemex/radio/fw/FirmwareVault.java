/*
 * Finds, checks and stores firmware images for the radio module. bytesFor is the entry point for
 * one table row. The factory row comes only from factory(), which reads the stock app's APK (as a
 * zip, then through a root unzip) or the saved private copy, and saves a verified copy privately
 * and in the public folder. Other rows try a patch built on that factory copy, then the private
 * downloaded copy, then .bin files copied through root from the public folder. Every source is
 * used only after its sha256 and tag match, and the three volatile fields carry the result of the
 * last patch attempt to callers.
 */
package com.zalbemex.radio.fw;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.zalbemex.R;
import com.zalbemex.RootSetup;
import com.zalbemex.StockApk;
import com.zalbemex.radio.i18n.Txt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Finds, verifies and keeps firmware images. A verified factory image is
 * saved in two places:
 *
 * <ul>
 *   <li>private, with a hash file beside it; and</li>
 *   <li>public, in Download/DMR/Firmware, copied there through root and
 *       made readable with {@code chmod 644}.</li>
 * </ul>
 *
 * The factory bytes come from the stock radio app on this device, or from
 * the saved private copy, and are only used when both their sha256 and their
 * tag match {@link ImageTable#FACTORY}.
 */
public final class FirmwareVault {

    /** Why the patch gate refused on the last build, or null after a success. */
    public static volatile String lastPatchRefusal = null;
    /**
     * What a BASE_MISMATCH saw as the base, as "tag · first 12 hex digits of
     * the sha256" - or null when the last refusal was not a base mismatch.
     */
    public static volatile String lastPatchBaseSeen = null;
    /**
     * The SHA of the row whose last successfully built patch came from a
     * local file in Download/DMR/Firmware rather than from the catalog, or
     * null when the last successful patch came from the catalog.
     */
    public static volatile String localPatchSha = null;

    private FirmwareVault() { }

    /**
     * The factory copy and downloaded images are kept here under names built from a tag and a hash
     * prefix; the directory is created when missing.
     */
    public static File dir(Context c) {
        File d = new File(c.getFilesDir(), "firmware");
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    /**
     * Each of the 32 digest bytes is masked with 0xFF, so -1 prints as "ff", giving 64 lowercase
     * hex characters. If the digest cannot be made the result is empty, which matches none of the
     * table's fixed hashes.
     */
    public static String sha256(byte[] b) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(b);
            StringBuilder s = new StringBuilder(h.length * 2);
            for (byte v : h) s.append(String.format(Locale.US, "%02x", v & 0xFF));
            return s.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** versionName of the given package on this device.
     *  Empty when the app is not installed or has none. */
    public static String stockVersion(Context c, String pkg) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(pkg, 0);
            return pi.versionName == null ? "" : pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Same lookup as stockVersion; installed means the package manager knows the package, whatever
     * its version.
     */
    public static boolean stockInstalled(Context c, String pkg) {
        try {
            c.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Bytes for one row - null when they are not there or do not verify.
     *
     * <p>For a listed, non-factory row a patch is tried first: it is built
     * from the verified factory copy and checked by the patch itself. When
     * there is no patch or it is refused, the app's own downloaded copy and
     * then the .bin files in Download/DMR/Firmware are tried, each only if
     * it matches the row's sha256 and tag.</p>
     */
    public static byte[] bytesFor(Context c, ImageTable.Row row) {
        if (row == null) return null;
        // The factory row never uses a patch or the public folder: only a verified factory copy is
        // returned.
        if (row.factory) {
            Copy f = factory(c);
            return f.verified ? f.bytes : null;
        }
        // patchFor returns null for unlisted rows as well, so unlisted rows go straight to the
        // stored copies.
        ModulePatch patch = row.unlisted ? null : patchFor(c, row);
        if (patch != null) {
            // An unverified factory copy reaches the patch as null, never as its bytes; the
            // patch's own base gate decides what then happens.
            Copy f = factory(c);
            ModulePatch.Result r = patch.build(
                    f.verified ? f.bytes : null, ImageTable::tagOf);
            Log.i(TAG, "patch " + patch.name + " for " + row.tag + ": "
                    + (r.ok()
                    ? "base gate PASS, output gate PASS (sha256, size, tag)"
                    : r.refusal + " " + r.detail));
            // On success both refusal fields are cleared, and localPatchSha records whether the
            // recipe came from a local file; usesUnlistedSwitch reads it later.
            if (r.ok()) {
                lastPatchRefusal = null;
                lastPatchBaseSeen = null;
                localPatchSha = isLocal(c, patch) ? row.sha256 : null;
                return r.image;
            }
            // On refusal the localized reason is kept and control falls through to the stored
            // copies below, so a refused patch does not end the search; localPatchSha keeps its
            // earlier value.
            lastPatchRefusal = Txt.s(r.refusal
                    == ModulePatch.Refusal.BASE_MISMATCH
                    ? R.string.device_fw_patch_base_mismatch
                    : R.string.device_fw_patch_failed);
            // Only a base mismatch records what base was seen, in the form baseSeen builds from
            // the factory lookup.
            lastPatchBaseSeen = r.refusal == ModulePatch.Refusal.BASE_MISMATCH
                    ? baseSeen(f) : null;
        }
        try {
            // The app's own downloaded copy first.
            File d = downloaded(c, row.tag, row.sha256);
            // A file name carries only 8 hex digits of the hash, so a file with the same prefix
            // but other contents still fails the full size, hash and tag check.
            if (d.isFile()) {
                byte[] b = Files.readAllBytes(d.toPath());
                if (matches(b, row.tag, row.sha256, row.size)) return b;
            }
        } catch (Exception ignore) { }

        // A copy the user put in Download/DMR/Firmware by hand; used only
        // when its sha256 and tag match this row.
        String ls = RootSetup.run(
                "ls /sdcard/Download/DMR/Firmware/ 2>/dev/null");
        // Without root, or when ls fails, the search ends with null.
        if (ls == null) return null;
        // Every candidate is copied into this one cache file and overwrites the one before, so
        // each is checked before the next copy.
        File tmp = new File(c.getCacheDir(), "fw-candidate.bin");
        // The copy is chowned to this app's uid so the app process can read a file that root
        // created.
        String uid = String.valueOf(android.os.Process.myUid());
        for (String f : ls.split("\\r?\\n")) {
            if (!f.endsWith(".bin")) continue;
            // A quote in the name would break out of the shell quoting.
            if (f.indexOf('\'') >= 0) continue;
            String r = RootSetup.run(
                    "cp '/sdcard/Download/DMR/Firmware/" + f + "' '"
                            + tmp.getAbsolutePath() + "' && chown " + uid + ":"
                            + uid + " '" + tmp.getAbsolutePath() + "' && echo ok");
            // echo ok runs only when both cp and chown succeeded; any other output skips the file.
            if (r == null || !r.endsWith("ok")) continue;
            try {
                byte[] b = Files.readAllBytes(tmp.toPath());
                // Hash and tag must both match; an equal sha256 also fixes the size.
                if (row.sha256.equals(sha256(b)) && row.tag.equals(ImageTable.tagOf(b)))
                    return b;
            } catch (Exception ignore) { }
        }
        return null;
    }

    /**
     * The modification recipe that applies to this row on this device, from
     * the cached catalog first and a user-dropped local patch second. Null
     * for the factory row, unlisted rows, or rows with no matching recipe.
     */
    public static ModulePatch patchFor(Context c, ImageTable.Row row) {
        // Catalog recipes come first; local recipes are looked at only when the cached catalog has
        // none for this hash.
        if (row == null || row.factory || row.unlisted) return null;
        ModulePatch p = FirmwareCatalog
                .patchFor(FirmwareCatalog.cached(c), row.sha256,
                        "ulefone-armor-26-ultra", "hr-c7000", 139);
        if (p != null) return p;
        // A local recipe must match the row's sha256 ignoring case, and the same device and module
        // strings the catalog query uses. The list is empty without the unlisted opt-in.
        for (ModulePatch lp : localPatches(c)) {
            if (lp.sha256.equalsIgnoreCase(row.sha256)
                    && "ulefone-armor-26-ultra".equals(lp.device)
                    && "hr-c7000".equals(lp.module)) return lp;
        }
        return null;
    }

    /**
     * Patch recipes (*.patch.json) the user put in Download/DMR/Firmware by
     * hand. Empty unless the unlisted opt-in is allowed.
     */
    public static List<ModulePatch> localPatches(Context c) {
        List<ModulePatch> out = new ArrayList<>();
        // Local patches ride the unlisted opt-in; without it this directory
        // is never read.
        if (c == null || !Unlisted.allowed(c)) return out;
        String ls = RootSetup.run(
                "ls /sdcard/Download/DMR/Firmware/ 2>/dev/null");
        if (ls == null) return out;
        // Each recipe is copied into the same cache file and parsed before the next copy
        // overwrites it.
        File tmp = new File(c.getCacheDir(), "fw-patch.json");
        String uid = String.valueOf(android.os.Process.myUid());
        for (String f : ls.split("\\r?\\n")) {
            if (!f.endsWith(".patch.json")) continue;
            // A quote in the name would break out of the shell quoting.
            if (f.indexOf('\'') >= 0) continue;
            String r = RootSetup.run(
                    "cp '/sdcard/Download/DMR/Firmware/" + f + "' '"
                            + tmp.getAbsolutePath() + "' && chown " + uid + ":"
                            + uid + " '" + tmp.getAbsolutePath() + "' && echo ok");
            if (r == null || !r.endsWith("ok")) continue;
            try {
                ModulePatch p =
                        ModulePatch.parse(
                                Files.readAllBytes(tmp.toPath()));
                // A file that parses to null or throws is skipped; the list keeps the order ls
                // printed.
                if (p != null) out.add(p);
            } catch (Exception ignore) { }
        }
        return out;
    }

    /** The copy's tag plus the first 12 hex digits of its sha256, either
     *  alone when the other is missing. */
    static String baseSeen(Copy f) {
        // Trimmed tag and at most 12 hex digits. For example, tag "A" and sha "0123456789abcdef…"
        // give "A · 0123456789ab", and a null copy gives an empty string.
        String model = f == null || f.tag == null ? "" : f.tag.trim();
        String sha = f == null || f.sha256 == null ? ""
                : f.sha256.substring(0, Math.min(12, f.sha256.length()));
        return model.isEmpty() ? sha : model.isEmpty() || sha.isEmpty()
                ? model : model + " · " + sha;
    }

    /** True when the cached catalog has no recipe for this patch's SHA on
     *  this device and module, so it came from a local file. */
    static boolean isLocal(Context c, ModulePatch applied) {
        // Repeats patchFor's catalog query with the same arguments, so a recipe that patchFor took
        // from the catalog always reads as not local.
        return FirmwareCatalog.patchFor(
                FirmwareCatalog.cached(c), applied.sha256,
                "ulefone-armor-26-ultra", "hr-c7000", 139) == null;
    }

    /** True when dispatching this row requires the unlisted opt-in switch:
     *  either the row itself is unlisted, or its last successfully built
     *  patch came from a local file. */
    public static boolean usesUnlistedSwitch(ImageTable.Row row) {
        // localPatchSha is null after a catalog patch, and equalsIgnoreCase(null) is false. So
        // only unlisted rows, or a row whose hash equals the last local patch's, need the switch.
        return row != null && (row.unlisted
                || (row.sha256 != null && row.sha256.equalsIgnoreCase(
                localPatchSha)));
    }

    /**
     * Result of factory(): bytes is non-null only when verified is true. Otherwise sha256, tag and
     * source describe the stock app's payload, or are empty when there was none.
     */
    public static final class Copy {
        public final byte[] bytes;
        public final String sha256;
        public final String tag;
        public final String source;
        /** True when the copy matches the known factory image. */
        public final boolean verified;

        public Copy(byte[] bytes, String sha256, String tag, String source, boolean v) {
            this.bytes = bytes;
            this.sha256 = sha256;
            this.tag = tag;
            this.source = source;
            this.verified = v;
        }
    }

    /**
     * The factory image from the stock app, else from the saved private
     * copy; either must match FACTORY's sha256 and tag. When neither does,
     * the result has no bytes and describes what the stock app holds, if
     * anything.
     */
    public static Copy factory(Context c) {
        // The stock app is read on every call, even when a saved copy exists, and each verified
        // stock read rewrites the private file, its hash file and the public copy.
        byte[] stock = readStockAsset(c, ImageTable.FACTORY.stockPackage);
        if (stock != null && ImageTable.FACTORY.sha256.equals(sha256(stock))
                && ImageTable.FACTORY.tag.equals(ImageTable.tagOf(stock))) {
            // Keep a verified copy from the stock app.
            save(c, stock);
            return new Copy(stock, ImageTable.FACTORY.sha256, ImageTable.FACTORY.tag,
                    Txt.s(R.string.device_fw_source_stock), true);
        }
        // The saved copy is hashed again on every read, so a changed or damaged file fails here
        // like any other.
        byte[] saved = readPrivate(c);
        if (saved != null && ImageTable.FACTORY.sha256.equals(sha256(saved))
                && ImageTable.FACTORY.tag.equals(ImageTable.tagOf(saved)))
            return new Copy(saved, ImageTable.FACTORY.sha256, ImageTable.FACTORY.tag,
                    Txt.s(R.string.device_fw_source_saved), true);
        // Nothing matches: report what the stock app holds instead.
        return new Copy(null,
                stock == null ? "" : sha256(stock),
                stock == null ? "" : ImageTable.tagOf(stock),
                stock == null ? "" : Txt.s(R.string.device_fw_source_stock), false);
    }

    /**
     * For example, the current FACTORY row gives factory-DMR003.UV4T.V022-90e361fd.bin.
     */
    private static File privateFile(Context c) {
        // Named by the factory tag and the first 8 hex digits of its sha256.
        return new File(dir(c), "factory-" + ImageTable.FACTORY.tag + "-"
                + ImageTable.FACTORY.sha256.substring(0, 8) + ".bin");
    }

    /**
     * Any read failure, a missing file included, becomes null, which factory() treats as no saved
     * copy.
     */
    private static byte[] readPrivate(Context c) {
        try { return Files.readAllBytes(privateFile(c).toPath()); }
        catch (Exception e) { return null; }
    }

    // ---- downloaded and user-supplied images -------------------------------

    /**
     * True when the bytes have exactly the given size, sha256 and tag.
     */
    static boolean matches(byte[] b, String tag, String hash, int size) {
        // The null checks come before hashing, and the length is compared first, so a wrong size
        // never pays for a digest.
        return b != null && tag != null && hash != null && b.length == size
                && hash.equals(sha256(b)) && tag.equals(ImageTable.tagOf(b));
    }

    /**
     * For example, FW22's tag and hash give DMR003.FW22.V022-38f900a0.bin. The hash must have at
     * least 8 characters or substring throws, which keepImage turns into false.
     */
    private static File downloaded(Context c, String tag, String hash) {
        return new File(dir(c), tag + "-" + hash.substring(0, 8) + ".bin");
    }

    /**
     * Saves a verified image privately, then copies it to the public folder
     * through root. False when it does not verify or the private write fails.
     */
    public static boolean keepImage(Context c, byte[] b, String tag,
                                    String hash, int size) {
        // Nothing is written for bytes that fail the size, hash and tag check.
        if (!matches(b, tag, hash, size)) return false;
        try {
            File f = downloaded(c, tag, hash);
            // Only this private write can make the method return false after the check; the root
            // copy below does not affect the result.
            Files.write(f.toPath(), b);
            String dst = "/sdcard/Download/DMR/Firmware/" + f.getName();
            RootSetup.run("mkdir -p "
                    + "/sdcard/Download/DMR/Firmware"
                    + " && cp '" + f.getAbsolutePath() + "' '" + dst + "'"
                    + " && chmod 644 '" + dst + "'");
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Saves the bytes as the factory copy, privately and publicly, only when
     * both the sha256 and the tag match the factory image.
     */
    public static boolean keepFactory(Context c, byte[] b) {
        // Same gate that factory() applies. save catches its own errors, so true means the bytes
        // verified, not that they were written.
        if (b == null || !ImageTable.FACTORY.sha256.equals(sha256(b))
                || !ImageTable.FACTORY.tag.equals(ImageTable.tagOf(b))) return false;
        save(c, b);
        return true;
    }

    private static void save(Context c, byte[] b) {
        try {
            File f = privateFile(c);
            // The side file holds one ASCII line: hash, a space, tag, newline.
            Files.write(f.toPath(), b);
            Files.write(
                    new File(f.getAbsolutePath() + ".sha256").toPath(),
                    (ImageTable.FACTORY.sha256 + " " + ImageTable.FACTORY.tag + "\n")
                            .getBytes(StandardCharsets.US_ASCII));
            // Public copy as well, through root.
            String dst = "/sdcard/Download/DMR/Firmware/" + f.getName();
            // Missing root or a failed copy is not reported; the private copy stays as written.
            RootSetup.run("mkdir -p "
                    + "/sdcard/Download/DMR/Firmware"
                    + " && cp '" + f.getAbsolutePath() + "' '" + dst + "'"
                    + " && chmod 644 '" + dst + "'");
        } catch (Exception ignore) { }
    }

    /**
     * The factory payload from the stock app's APK.
     *
     * Two routes, tried in order: each APK path from {@link StockApk}, read
     * as a zip, then the root fallback in {@link #readStockAssetUnzip}.
     */
    static byte[] readStockAsset(Context c, String pkg) {
        // StockApk.readable may give the APK path itself or a temporary copy. The finally block
        // deletes only a file whose path differs, whether or not an asset was found.
        for (String path : StockApk.paths(c, pkg)) {
            File apk = StockApk.readable(c, path, "stock-fw.apk");
            if (apk == null) continue;
            try {
                byte[] b = dmrAsset(apk);
                if (b != null) return b;
            } finally {
                // Temp copy only: never delete the system file itself.
                if (!apk.getAbsolutePath().equals(path)) apk.delete();
            }
        }
        // Reached only when no APK path yields exactly one matching asset.
        return readStockAssetUnzip(c, pkg);
    }

    /** The single assets/DMR* bin inside an APK, or null unless unique. */
    static byte[] dmrAsset(File apk) {
        // All entries are scanned before any is read, so two or more assets/DMR…bin entries give
        // null instead of one picked at random.
        try (ZipFile zf = new ZipFile(apk)) {
            ZipEntry hit = null;
            int n = 0;
            for (Enumeration<? extends ZipEntry> e =
                         zf.entries(); e.hasMoreElements(); ) {
                ZipEntry en = e.nextElement();
                if (en.getName().startsWith("assets/DMR")
                        && en.getName().endsWith("bin")) { hit = en; n++; }
            }
            if (n != 1 || hit == null) return null;
            try (InputStream in = zf.getInputStream(hit)) {
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                // Reads until read returns 0 or -1; any zip or I/O error returns null.
                for (int r; (r = in.read(buf)) > 0; ) bo.write(buf, 0, r);
                return bo.toByteArray();
            }
        } catch (Exception ignore) {
            return null;
        }
    }

    /** Root fallback: finds the APK with pm path, lists it with unzip and
     *  extracts the single assets/DMR*bin entry into the cache. */
    static byte[] readStockAssetUnzip(Context c, String pkg) {
        // pm path prints one line per APK, such as "package:/data/app/…/base.apk"; the text after
        // the first colon is kept.
        String path = RootSetup.run("pm path " + pkg + " 2>/dev/null");
        if (path == null) return null;
        File tmp = new File(c.getCacheDir(), "factory-asset.bin");
        for (String line : path.split("\n")) {
            String p = line.trim();
            int i = p.indexOf(':');
            if (i >= 0) p = p.substring(i + 1).trim();
            if (!p.endsWith(".apk")) continue;
            // The entry name is the last column of the unzip listing.
            String listing = RootSetup.run(
                    "unzip -l '" + p + "' 2>/dev/null");
            if (listing == null) continue;
            String name = "";
            int n = 0;
            for (String row : listing.split("\n")) {
                // Header, separator and totals lines of the listing end in other text, so they
                // never count as an asset.
                String[] col = row.trim().split("\\s+");
                if (col.length == 0) continue;
                String f = col[col.length - 1];
                if (f.startsWith("assets/DMR") && f.endsWith("bin")) { name = f; n++; }
            }
            if (n != 1) continue;         // only a sole payload is used
            // A quote in the name would break out of the shell quoting.
            if (name.indexOf('\'') >= 0) continue;
            String uid = String.valueOf(android.os.Process.myUid());
            String r = RootSetup.run(
                    "unzip -p '" + p + "' '" + name + "' > '" + tmp.getAbsolutePath()
                            + "' && chown " + uid + ":" + uid + " '"
                            + tmp.getAbsolutePath() + "' && echo ok");
            // echo ok follows only a successful unzip and chown into the cache file.
            if (r == null || !r.endsWith("ok")) continue;
            // The first APK whose extraction succeeds decides the result; a read error here
            // returns null without trying later APKs.
            try { return Files.readAllBytes(tmp.toPath()); }
            catch (Exception e) { return null; }
        }
        return null;
    }

    private static final String TAG = "FirmwareVault";
}
