/*
 * Collects possible radio firmware images from a fixed list of system and storage folders, read
 * through a root shell, and from firmware-looking entries inside the given APKs. Each image is
 * copied into a private cache folder, and its SHA-256 and embedded version strings are taken from
 * that copy. scan builds the list of Found records, and markKnown compares each hash with the
 * bundled table and the cached catalogue. describe turns the list into report text, and copy
 * writes the cached files to the public Downloads folder with a sources file. scan fills the
 * cache, copy reads it and cleanUp empties it, so copy must run after scan and before cleanUp.
 */
package com.zalbemex;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.zalbemex.radio.fw.FirmwareCatalog;
import com.zalbemex.radio.fw.ImageTable;
import com.zalbemex.radio.i18n.Txt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Finds radio firmware files on the phone (root folders) and inside the stock radio app's APK,
 * hashes them and reports them. Files are copied to shared storage only through {@link #copy}.
 */
public final class FirmwareFinder {
    private FirmwareFinder() {
    }

    /** SignalDeck's own folder on shared storage. */
    static final String APP_DIR = "/sdcard/DMR";
    /** Folder from which the stock app may load a .bin into the radio by itself. */
    static final String AUTO_FLASH_DIR = "/sdcard/intercom/dmr/";

    /** Folders the root scan looks in. */
    static final String[] FOLDERS = {
            "/vendor/data/mcu",
            "/vendor/data/dmr",
            "/vendor/data/DMR",
            "/system/data/mcu",
            "/system/data/dmr",
            "/odm/data/mcu",
            "/sdcard/intercom/dmr",
            "/sdcard/intercom/mcu",
            "/sdcard/DMR",
            "/vendor/firmware",
            "/odm/firmware",
            "/system/etc/firmware"
    };

    /** Largest file that is copied and hashed. */
    static final long MAX_BYTES = 32 * 1024 * 1024;
    /** Smallest .bin under {@link #APP_DIR} that is reported. */
    static final long APP_DIR_MIN_BYTES = 100 * 1024;

    /**
     * The pattern is matched against the whole path with .* on both sides, so a radio-like word
     * anywhere, even in a folder name, is enough; (?i) ignores letter case.
     */
    private static final Pattern RADIO_NAME = Pattern.compile(
            "(?i).*(dmr|mcu|intercom|interphone|walkie|ptt|agold|at1846|hrc|c7000|c5000|bk48"
                    + "|sa8[0-9]{2}|rda18|uv4t|u4a).*");
    /** Firmware-looking entries in an APK's assets or res/raw. */
    private static final Pattern APK_IMAGE = Pattern.compile(
            "(?i)(assets|res/raw)/.*\\.(bin|hex|img|fw|dfu)$");
    /** Version strings shown in the report. */
    private static final Pattern VERSION = Pattern.compile(
            "DMR\\d{3}\\.[A-Za-z0-9]{2,8}\\.V\\d{2,4}"
                    + "|ver\\d+\\.\\d+\\.\\d+_[A-Za-z0-9_]{2,24}");

    /** Receives a line for each scan step. */
    public interface Progress {
        void step(String looking);
    }

    /** A firmware image found: a file, or an entry in an APK. */
    public static final class Found {
        /** Where it was found: the path, or apk!entry for an image from the app itself. */
        public final String source;
        public final long size;
        /**
         * This stays empty when no cached copy could be hashed, and digest puts an error text in
         * parentheses here when reading fails; known() rejects both because they are not 64
         * characters long.
         */
        public String sha256 = "";
        /** Version strings the image contains, when there were any. */
        public String versions = "";
        /** Non-empty when this image is already known (SignalDeck, the catalogue). */
        public String known = "";
        /** The copy in the cache, or null when the file could not be read. */
        File cached;

        Found(String source, long size) {
            this.source = source;
            this.size = size;
        }

        /**
         * The name is the text after the last slash or exclamation mark: x.apk!assets/fw/a.bin
         * yields a.bin. With neither present, cut is -1 and the whole source is returned.
         */
        public String name() {
            int cut = Math.max(source.lastIndexOf('/'), source.lastIndexOf('!'));
            return source.substring(cut + 1);
        }

        /** One file's report line. */
        public String line() {
            return String.format(Locale.US, "%s  %d bytes  sha256 %s%s%s", source, size, sha256,
                    versions.isEmpty() ? "" : "  contains " + versions,
                    known.isEmpty() ? "" : "  already known: " + known);
        }
    }

    /** APK paths of the given package and of up to two more likely radio apps. */
    public static List<String> stockApks(Context context, String pkg) {
        // The explicitly named package goes first. Ranked apps scoring at least 5 are then
        // appended, skipping duplicates, until three packages are held.
        List<String> packages = new ArrayList<>();
        if (pkg != null && !pkg.isEmpty()) packages.add(pkg);
        try {
            // A failure in ranking only logs, so the named package is still searched.
            for (RadioAppFinder.App app : RadioAppFinder.rank(context)) {
                if (packages.size() >= 3) break;
                if (app.score < 5) continue;
                if (!packages.contains(app.pkg)) packages.add(app.pkg);
            }
        } catch (Throwable t) {
            Log.w("FirmwareFinder", "radio app ranking failed: " + t);
        }
        Log.i("FirmwareFinder", "stock packages: " + packages);
        // Paths are de-duplicated across packages, so an APK that two packages report is scanned
        // once.
        List<String> parts = new ArrayList<>();
        for (String whose : packages) {
            /* One package that throws costs that one package, not all of the find. */
            try {
                List<String> paths = StockApk.paths(context, whose);
                Log.i("FirmwareFinder", "stock app " + whose + ": "
                        + (paths.isEmpty() ? "no APK path" : paths));
                for (String path : paths)
                    if (!parts.contains(path)) parts.add(path);
            } catch (Throwable t) {
                Log.w("FirmwareFinder", "stock app " + whose + ": " + t);
            }
        }
        return parts;
    }

    /** The line listed, with the reason, when no stock APK could be found. */
    public static Found noStockApk(String pkg) {
        String whose = (pkg == null || pkg.isEmpty()) ? "stock app" : pkg;
        // Size 0 and no cached copy make copy list this line as not copied. The text after the
        // exclamation mark is the reason, and name() returns it.
        return new Found(whose + "! (APK not found: not installed, or the package manager hides it and root gave no path)", 0);
    }

    /** Scans the root folders (when root is available), then the given APKs, for firmware images. */
    public static List<Found> scan(Context context, List<String> apks, Progress progress) {
        List<Found> found = new ArrayList<>();
        // Each cached copy is named f plus the list size at that moment, so names are unique
        // within one scan and overwrite files left by an earlier scan.
        File cache = new File(context.getCacheDir(), "fwfind");
        //noinspection ResultOfMethodCallIgnored
        cache.mkdirs();
        // Without root the folders are skipped entirely, and only the APKs are searched.
        if (RootSetup.haveRoot()) scanFolders(FOLDERS, ROOT_FS, cache, progress, found);
        for (String part : apks) {
            progress.step(Txt.s(R.string.device_fw_finder_looking, new File(part).getName()));
            // The result may be the path itself or a temporary copy. The finally block tells the
            // two apart by comparing paths, so only the copy is deleted.
            File apk = StockApk.readable(context, part, "fwfind.apk");
            Log.i("FirmwareFinder", "apk " + part + ": "
                    + (apk == null ? "not readable" : "readable as " + apk.getPath()));
            if (apk == null) {
                found.add(new Found(part + "! (could not read)", 0));
                continue;
            }
            /* A temporary copy of the APK is deleted afterwards; the original is left alone. */
            try {
                try (ZipFile zip = new ZipFile(apk)) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry e = entries.nextElement();
                        if (e.isDirectory() || !APK_IMAGE.matcher(e.getName()).matches()) continue;
                        if (e.getSize() > MAX_BYTES) continue;
                        Found hit = new Found(part + "!" + e.getName(), e.getSize());
                        File out = new File(cache, "f" + found.size());
                        try (InputStream in = zip.getInputStream(e);
                             OutputStream os = new FileOutputStream(out)) {
                            pipe(in, os);
                        }
                        hit.cached = out;
                        digest(hit);
                        found.add(hit);
                    }
                } catch (Throwable t) {
                    // A failure part way through keeps the hits already added and adds one error
                    // line for this APK.
                    found.add(new Found(part + "! (could not read: " + t.getMessage() + ")", 0));
                }
            } finally {
                if (!apk.getPath().equals(part)) //noinspection ResultOfMethodCallIgnored
                    apk.delete();
            }
        }

        // Only the cached catalogue is used, so a scan never fetches it. With no cached document,
        // only the bundled table is checked.
        FirmwareCatalog.Doc doc = FirmwareCatalog.cached(context);
        markKnown(found, doc == null ? null : doc.images);
        return found;
    }

    /** How the folder walk lists, sizes and copies files. */
    interface Fs {
        List<String> files(String dir);
        long size(String path);
        boolean copy(String path, File to);
    }

    /** Reads files through the root shell: a capped `find` per folder. */
    static final Fs ROOT_FS = new Fs() {
        @Override public List<String> files(String dir) {
            List<String> got = new ArrayList<>();
            String listing = RootSetup.run(
                    "find " + dir + " -maxdepth 2 -type f 2>/dev/null | head -200");
            for (String path : listing.split("\n"))
                if (!path.trim().isEmpty()) got.add(path.trim());
            return got;
        }
        @Override public long size(String path) {
            // Single quotes in the path are escaped for the shell. Output that is not a number,
            // including an empty reply, becomes -1 through parseLong.
            return parseLong(RootSetup.run("stat -c %s '" + path.replace("'", "'\\''") + "' 2>/dev/null").trim());
        }
        @Override public boolean copy(String path, File to) {
            // Success is judged only by whether the target file exists afterwards. scanFolders
            // also checks its length against the stat size.
            RootSetup.run("cat '" + path.replace("'", "'\\''") + "' > '" + to.getAbsolutePath() + "' && chmod 644 '"
                    + to.getAbsolutePath() + "'");
            return to.isFile();
        }
    };

    /** Walks the folders through the given reader, copies and hashes what looks like a radio
     *  image, and adds it to the list. */
    static void scanFolders(String[] folders, Fs fs, File cache, Progress progress,
                            List<Found> out) {
        for (String folder : folders) {
            progress.step(Txt.s(R.string.device_fw_finder_looking, folder));
            /* In generic firmware folders only files with radio-like names count. */
            boolean whole = folder.endsWith("/firmware");
            // Only the entry equal to APP_DIR gets the own-folder rules; its subfolders are
            // reached because find goes two levels deep.
            boolean own = folder.equals(APP_DIR);
            for (String path : fs.files(folder)) {
                if (whole && !radioName(path)) continue;
                /* In SignalDeck's own folder only .bin files outside its own output folders count. */
                if (own && (ownOutput(path)
                        || !path.toLowerCase(Locale.US).endsWith(".bin"))) continue;
                // A size of -1 from a failed stat still makes a hit, but one without a cached copy
                // or hash.
                long size = fs.size(path);
                if (own && size < APP_DIR_MIN_BYTES) continue;
                Found hit = new Found(path, size);
                // Only files of known positive size up to MAX_BYTES are copied. A copy whose
                // length differs from the stat size gets no cached link and no hash.
                if (size > 0 && size <= MAX_BYTES) {
                    File cached = new File(cache, "f" + out.size());
                    if (fs.copy(path, cached) && cached.length() == size) {
                        hit.cached = cached;
                        digest(hit);
                    }
                }
                /* From these two kinds of folder only files with a version string are kept. */
                if ((own || whole) && hit.versions.isEmpty()) {
                    // The discarded copy is deleted because nothing refers to it. The next hit
                    // reuses the same cache name, since the list did not grow.
                    if (hit.cached != null) //noinspection ResultOfMethodCallIgnored
                        hit.cached.delete();
                    continue;
                }
                out.add(hit);
            }
        }
    }

    /** True for a path inside one of SignalDeck's own output folders under /sdcard/DMR. */
    static boolean ownOutput(String path) {
        // For example, /sdcard/DMR/Audio/x.bin gives rest Audio/x.bin with slash at 5, and Audio
        // is in OWN_OUTPUT. A file directly in /sdcard/DMR has no slash in rest and returns false.
        // Matching is case-sensitive.
        if (!path.startsWith(APP_DIR + "/")) return false;
        String rest = path.substring(APP_DIR.length() + 1);
        int slash = rest.indexOf('/');
        return slash > 0 && OWN_OUTPUT.contains(rest.substring(0, slash));
    }

    /** SignalDeck's output folders under /sdcard/DMR. */
    static final Set<String> OWN_OUTPUT = new HashSet<>(Arrays.asList(
            "uart_logs",
            "Audio",
            "DeviceReport",
            "Firmware",
            "FoundFirmware",
            "APRS",
            "DMR_Backups",
            "SSTV",
            "NOAA",
            "Coverage",
            "Transcription",
            "RadioID"
    ));

    /**
     * -1 stands for an unknown size in scanFolders.
     */
    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (Throwable t) {
            return -1;
        }
    }

    static boolean radioName(String path) {
        return RADIO_NAME.matcher(path).matches();
    }

    /**
     * Because matches() anchors the pattern, an entry must begin with assets/ or res/raw/ and end
     * in one of the listed extensions, in any letter case.
     */
    static boolean apkImage(String entry) {
        return APK_IMAGE.matcher(entry).matches();
    }

    /** The report text for the found files. */
    public static String describe(List<Found> found) {
        // With nothing found, the text names every folder searched.
        if (found.isEmpty())
            return "no radio firmware files found in " + String.join(", ", FOLDERS)
                    + " or in the stock app\n";
        StringBuilder out = new StringBuilder();
        boolean anyKnown = false, exports = false;
        for (Found f : found) {
            out.append("  ").append(f.line()).append('\n');
            // The flags accumulate over all entries, so each note is appended once, after the
            // list.
            anyKnown |= !f.known.isEmpty();
            exports |= autoFlash(f.source);
        }
        if (anyKnown)
            out.append("Files marked already known are in SignalDeck or its firmware catalogue:"
                    + " nobody needs a copy of those.\n");
        if (exports)
            out.append("Note: on some phones (Unihertz Atom XL, Ulefone Armor 3WT) the stock"
                    + " walkie-talkie app loads a .bin from /sdcard/intercom/dmr/ into the radio"
                    + " module by itself when its name sorts after the module's version. Leave"
                    + " nothing there you do not mean to load.\n");
        return out.append("Nothing was copied or sent. Copy files only if the SignalDeck"
                        + " maintainer asks for them, and hand them over privately: they are the"
                        + " phone maker's.\n")
                .toString();
    }

    /** Copies the readable files into Downloads/DMR/FoundFirmware/&lt;maker_model&gt;, with a
     *  SOURCES.txt that says where each one came from. */
    public static File copy(List<Found> found) throws Exception {
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File dir = new File(new File(root, "DMR/FoundFirmware"),
                safe(Build.MANUFACTURER + "_" + Build.MODEL));
        // mkdirs returns false when the folder already exists, so an existing folder is accepted
        // through isDirectory.
        if (!dir.mkdirs() && !dir.isDirectory()) throw new Exception("cannot create " + dir);
        StringBuilder sources = new StringBuilder(
                "Radio firmware files copied by SignalDeck " + BuildConfig.VERSION_NAME
                        + " from " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DISPLAY + ")\n"
                        + "These belong to the phone maker. Share them only privately, never in a public place.\n\n");
        // These are the names already written in this run, so two images with the same name get
        // distinct files.
        Set<String> used = new LinkedHashSet<>();
        // Only entries whose cache file still exists are copied; the rest appear only in
        // SOURCES.txt, so a copy after cleanUp writes just the list.
        for (Found f : found) if (f.cached != null && f.cached.isFile()) {
            String name = uniqueName(used, safe(f.name()));
            // An exception while copying one file ends the whole method, and SOURCES.txt is then
            // not written.
            try (InputStream in = new FileInputStream(f.cached);
                 OutputStream os = new FileOutputStream(new File(dir, name))) {
                pipe(in, os);
            }
            sources.append(name).append("  <-  ").append(f.line()).append('\n');
        } else sources.append("not copied (unreadable): ").append(f.source).append('\n');
        try (OutputStream os = new FileOutputStream(new File(dir, "SOURCES.txt"))) {
            os.write(sources.toString().getBytes("UTF-8"));
        }
        return dir;
    }

    /** Removes the scan's cached copies. */
    public static void cleanUp(Context context) {
        // Only the files are deleted, and the fwfind folder stays for the next scan. listFiles
        // gives null when the folder does not exist.
        File[] files = new File(context.getCacheDir(), "fwfind").listFiles();
        if (files != null) for (File f : files) //noinspection ResultOfMethodCallIgnored
            f.delete();
    }

    /** The printable version strings an image carries, at most six. */
    static String versionsIn(byte[] header) {
        // Every byte outside printable ASCII becomes a newline, so a match never spans binary
        // data. For example, the text DMR001.AB12.V02 matches the first alternative.
        StringBuilder text = new StringBuilder(header.length);
        for (byte b : header) text.append(b >= 32 && b < 127 ? (char) b : '\n');
        Set<String> found = new LinkedHashSet<>();
        Matcher m = VERSION.matcher(text);
        while (m.find() && found.size() < 6) found.add(m.group());
        return String.join(", ", found);
    }

    /** Fills in {@link Found#known} for each file. */
    static void markKnown(List<Found> found, List<FirmwareCatalog.Image> online) {
        for (Found f : found) f.known = known(f.sha256, online);
    }

    /** Describes an image found in ImageTable or the catalogue, or returns empty. */
    static String known(String sha256, List<FirmwareCatalog.Image> online) {
        // Delegates with this build's version code.
        return known(sha256, online, BuildConfig.VERSION_CODE);
    }

    /** {@link #known} with the app version code given explicitly. */
    static String known(String sha256, List<FirmwareCatalog.Image> online, int appVersionCode) {
        // The hash must be exactly 64 characters, so empty hashes and digest error texts are never
        // looked up.
        if (sha256 == null || sha256.length() != 64) return "";
        // The bundled table is checked first and takes precedence over the catalogue.
        ImageTable.Row row = ImageTable.bySha(sha256);
        if (row != null)
            return row.tag + (row.factory ? ", the factory image for the " : ", a SignalDeck bench image for the ")
                    + row.model;
        if (online != null) for (FirmwareCatalog.Image i : online) {
            // Case is ignored, so a catalogue hash in upper case still matches the lower-case hex
            // from hex(). The first matching image decides the text.
            if (!sha256.equalsIgnoreCase(i.sha256)) continue;
            String model = (i.model == null || i.model.isEmpty()) ? "another phone" : "the " + i.model;
            if (i.factory) return i.tag + ", the factory image for " + model;
            if ("released".equals(i.status)) return i.tag + ", a released image for " + model;
            /* A min-versioned image this build is too old for says which version code it needs. */
            if ("released-min".equals(i.status))
                return FirmwareCatalog.offered(i.status, i.minAppVersionCode, appVersionCode)
                        ? i.tag + ", a released image for " + model
                        : i.tag + ", a released image for " + model
                                + " that needs a newer SignalDeck (version code " + i.minAppVersionCode + " or newer)";
            // Any other status, including a missing one, is described as a research copy.
            return i.tag + ", a stock copy for " + model + " kept for research (not offered for loading)";
        }
        return "";
    }

    /** True for files in the folder from which the stock app may load a .bin into the radio. */
    static boolean autoFlash(String path) {
        // Only the /sdcard and /storage/self/primary prefixes are matched, and the check decides
        // whether describe adds its warning note.
        return path.startsWith(AUTO_FLASH_DIR)
                || path.startsWith("/storage/self/primary/intercom/dmr/");
    }

    /** SHA-256 and version strings of the cached copy. */
    private static void digest(Found f) {
        try (InputStream in = new FileInputStream(f.cached)) {
            // The whole copy, up to MAX_BYTES, is read into memory, and the buffer is sized from
            // the file length before reading.
            byte[] head = new byte[(int) Math.min(f.cached.length(), MAX_BYTES)];
            int got = 0;
            // read may return fewer bytes than asked, so the loop goes on until the buffer is full
            // or the stream ends.
            for (int r; got < head.length && (r = in.read(head, got, head.length - got)) > 0; )
                got += r;
            // copyOf trims to the bytes actually read, so a file that shrank after its length was
            // taken is hashed as read.
            f.sha256 = hex(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(head, got)));
            f.versions = versionsIn(head);
        } catch (Throwable t) {
            // On failure, the hash field holds the message in parentheses, and versions stay
            // empty.
            f.sha256 = "(" + t.getMessage() + ")";
        }
    }

    /**
     * For example, Foo Bar/2 becomes Foo_Bar_2. Input made only of disallowed characters becomes
     * one underscore; only empty input gives file.
     */
    static String safe(String name) {
        String clean = name.replaceAll("[^A-Za-z0-9._-]+", "_");
        return clean.isEmpty() ? "file" : clean;
    }

    /**
     * For example, with a.bin already used, the loop tries a_2.bin and then a_3.bin. Every try
     * starts from the original name. A dot at position 0, as in .bin, puts the suffix at the end:
     * .bin_2.
     */
    static String uniqueName(Set<String> used, String name) {
        String final_ = name;
        for (int i = 2; !used.add(final_); i++) {
            int dot = name.lastIndexOf('.');
            final_ = dot > 0 ? name.substring(0, dot) + "_" + i + name.substring(dot)
                    : name + "_" + i;
        }
        return final_;
    }

    /**
     * Masking with 0xFF stops negative bytes from widening when formatted. Each byte gives two
     * lower-case digits, so a SHA-256 gives the 64 characters that known() requires.
     */
    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format(Locale.US, "%02x", b & 0xFF));
        return out.toString();
    }

    /**
     * The loop stops at the first read that returns 0 or -1. Neither stream is closed here,
     * because the callers close them.
     */
    private static void pipe(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
    }
}
