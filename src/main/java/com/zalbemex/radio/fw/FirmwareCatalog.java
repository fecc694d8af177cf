/*
 * Reads a signed JSON catalogue of firmware images, module patches and device variants, and
 * verifies it against a pinned public key chosen by its serial. The body and signature are cached
 * under the app's files directory. fetch accepts a downloaded pair only when it verifies and its
 * serial is not below the cached one, then writes both files. cached re-verifies the stored pair
 * on every read, so rows, variantRefusal and download work only from a document that passed
 * verification. rows merges the bundled ImageTable rows with offered catalogue images and patches,
 * deduplicating by digest, while download checks one listed image's size, digest and embedded tag
 * before keeping it in FirmwareVault.
 */
package com.zalbemex.radio.fw;

import android.content.Context;

import com.zalbemex.Mirror;
import com.zalbemex.ProfileRegistry;
import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.repeaters.HttpClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The firmware release catalogue: a signed document, cached locally so a
 * restart needs no network.
 *
 * <p>The catalogue must verify against a pinned key chosen by its serial,
 * and its serial never goes below the cached one. A fetched document that
 * fails either check never replaces the cache.
 *
 * <p>Images with a missing tag, a malformed digest, a disallowed size or an
 * unoffered status are left out of the offer; the rest still show.
 */
public final class FirmwareCatalog {

    /** Where the signed catalogue lives. */
    public static final String URL =
            "https://firmware.example/catalog"
            + "/firmware.json";

    /** The device that patches offered as rows must target. */
    public static final String ARMOR_DEVICE = "ulefone-armor-26-ultra";
    /**
     * Module name that a patch must carry, together with ARMOR_DEVICE and the factory base digest,
     * for rows to list it.
     */
    public static final String MODULE_HR_C7000 = "hr-c7000";

    /**
     * First catalogue serial verified with {@link #FIRMWARE_PUBLIC_KEY};
     * earlier serials are verified with the older pinned key. The key is
     * chosen by serial, never named by the document itself.
     */
    public static final int FIRMWARE_KEY_FROM_SERIAL = 6;

    /** Pinned verifier key for catalogue serials from {@link #FIRMWARE_KEY_FROM_SERIAL} on. */
    public static final String FIRMWARE_PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEm8EYMfAtrrQnIqRzAPjH2ZdZjK"
            + "m9z8SnrVQep042zlGbaxPomUz8qw7ref7vBOBY/hB1UrBNyElaF6SqOydVcw==";

    /**
     * The first patch whose digest matches {@code sha256} (case-insensitive),
     * optionally restricted to a device and module, that is offered to this
     * app version; null if none.
     */
    public static ModulePatch patchFor(Doc doc, String sha256, String device, String module,
                                       int appVersionCode) {
        // A null document or digest yields null without scanning.
        if (doc == null || sha256 == null) {
            return null;
        }
        for (ModulePatch patch : doc.patches) {
            // Each condition skips the patch. The digest is compared ignoring case, and device and
            // module are checked only when the caller passes them. The version gate then goes
            // through offered. The first surviving patch in document order is returned; with
            // device null, a matching patch for any device qualifies.
            if (!patch.sha256.equalsIgnoreCase(sha256)
                    || device != null && !device.equals(patch.device)
                    || module != null && !module.equals(patch.module)
                    || patch.minAppVersionCode > appVersionCode
                    || !offered(patch.status, patch.minAppVersionCode, appVersionCode)) {
                continue;
            }
            return patch;
        }
        return null;
    }

    private FirmwareCatalog() {
    }

    /**
     * The cache directory under the app's private files dir is created with parents when absent.
     * The mkdirs result is not checked: if the directory still does not exist, cached finds no
     * files and the writes in fetch throw and are caught there.
     */
    private static File dir(Context context) {
        File d = new File(context.getFilesDir(), "firmware/catalog");
        if (!d.isDirectory()) {
            d.mkdirs();
        }
        return d;
    }

    /** One firmware image in the catalogue. */
    public static final class Image {
        /**
         * download also requires this to equal the tag read from inside the downloaded bytes.
         */
        public final String tag;
        /**
         * Lower-cased hex digest as parsed; rows require exactly 64 characters, and download
         * compares it with FirmwareVault.sha256 of the body.
         */
        public final String sha256;
        /**
         * Expected byte length; it must pass ImageTable.sizeAllowed to be offered and must equal
         * the downloaded length.
         */
        public final int size;
        public final String summary;
        /**
         * Tag of the image this one builds on; a non-factory image is offered only when this
         * equals the factory tag.
         */
        public final String baseTag;
        public final String model;
        public final String stockPackage;
        public final String stockVersion;
        /**
         * Download location; an empty value makes download refuse the image.
         */
        public final String url;
        /**
         * Release status fed to offered; only stock, released and a gated released-min pass.
         */
        public final String status;
        /** The device this image is scoped to. */
        public final String device;
        /** A factory image. */
        public final boolean factory;
        /**
         * Copied into the image row unchanged; not examined here.
         */
        public final boolean readBack;
        /**
         * Minimum app version code for a "released-min" image; 0 = ungated.
         */
        public int minAppVersionCode;
        /** Change notes, trimmed, with blank lines dropped. */
        public final java.util.List<String> changes = new java.util.ArrayList<>();

        Image(String tag, String sha256, int size, String summary, String baseTag,
              String model, String stockPackage, String stockVersion, String url,
              String status, String device, boolean factory, boolean readBack) {
            this.tag = tag;
            this.sha256 = sha256;
            this.size = size;
            this.summary = summary;
            this.baseTag = baseTag;
            this.model = model;
            this.stockPackage = stockPackage;
            this.stockVersion = stockVersion;
            this.url = url;
            this.status = status;
            this.device = device;
            this.factory = factory;
            this.readBack = readBack;
        }
    }

    /**
     * A parsed catalogue; patches starts empty and is filled by parse after construction.
     */
    public static final class Doc {
        /**
         * Selects the verifier key and acts as the floor that later fetches must not go below.
         */
        public final int serial;
        public final List<Image> images;
        public final List<Variant> variants;
        public final List<ModulePatch> patches = new ArrayList<>();

        Doc(int serial, List<Image> images, List<Variant> variants) {
            this.serial = serial;
            this.images = images;
            this.variants = variants;
        }
    }

    /** One device/build/module row used only for refusal guards. */
    public static final class Variant {
        /**
         * Device id that variantRefusal matches against the device resolved from the build model.
         */
        public final String device;
        /** Build model this row applies to; empty when not given. */
        public final String buildModel;
        public final String moduleVersion;
        public final String stockPackage;
        public final String stockVersion;
        /** Whether this row names a supported stock base. */
        public final boolean supportedBase;

        Variant(String device, String moduleVersion, String stockPackage,
                String stockVersion, boolean supportedBase) {
            // Delegates with an empty build model, so such a row is never matched by build model
            // in variantRefusal.
            this(device, "", moduleVersion, stockPackage, stockVersion, supportedBase);
        }

        Variant(String device, String buildModel, String moduleVersion, String stockPackage,
                String stockVersion, boolean supportedBase) {
            this.device = device;
            // Null becomes empty so variantRefusal can call isEmpty without a null check.
            this.buildModel = buildModel == null ? "" : buildModel;
            this.moduleVersion = moduleVersion;
            this.stockPackage = stockPackage;
            this.stockVersion = stockVersion;
            this.supportedBase = supportedBase;
        }
    }

    /** Parse a catalogue document (no validation). */
    public static Doc parse(byte[] bytes) throws Exception {
        // The whole body is decoded as UTF-8; malformed JSON throws, which accept turns into null.
        JSONObject o = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        List<Image> images = new ArrayList<>();
        // A missing images array leaves the list empty, and entries that are not objects are
        // skipped.
        JSONArray arr = o.optJSONArray("images");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject e = arr.optJSONObject(i);
                if (e == null) {
                    continue;
                }
                // Missing fields become empty strings, zero or false through the opt getters. The
                // digest is lower-cased, so the later plain equals comparisons act
                // case-insensitively.
                images.add(new Image(
                        e.optString("tag"),
                        e.optString("sha256").toLowerCase(Locale.US),
                        e.optInt("size"),
                        e.optString("summary"),
                        e.optString("base"),
                        e.optString("model"),
                        e.optString("stockPackage"),
                        e.optString("stockVersion"),
                        e.optString("url"),
                        e.optString("status"),
                        e.optString("device"),
                        e.optBoolean("factory"),
                        e.optBoolean("readBack")));
                // Set on the image just added because the constructor does not take it. Absent
                // means 0, and offered never offers a released-min image with gate 0.
                images.get(images.size() - 1).minAppVersionCode = e.optInt("minAppVersionCode", 0);
                JSONArray changes = e.optJSONArray("changes");
                if (changes != null) {
                    for (int c = 0; c < changes.length(); c++) {
                        // Each change line is trimmed and kept only if non-empty, so [" a ", "  "]
                        // yields just "a".
                        String line = changes.optString(c, "").trim();
                        if (!line.isEmpty()) {
                            images.get(images.size() - 1).changes.add(line); } } } }
        }
        List<Variant> variants = new ArrayList<>();
        // Variants are nested: each top-level entry names a device and an optional build model,
        // and its own variants array holds per-module rows that inherit both.
        JSONArray top = o.optJSONArray("variants");
        if (top != null) {
            for (int i = 0; i < top.length(); i++) {
                JSONObject d = top.optJSONObject(i);
                if (d == null) {
                    continue;
                }
                String device = d.optString("device");
                // The build model is optional; null or missing becomes empty.
                String buildModel = d.isNull("buildModel")
                        ? "" : d.optString("buildModel", "");
                // An entry without an inner array contributes no rows, even though it names a
                // device.
                JSONArray modules = d.optJSONArray("variants");
                if (modules == null) {
                    continue;
                }
                for (int m = 0; m < modules.length(); m++) {
                    JSONObject e = modules.optJSONObject(m);
                    if (e == null) {
                        continue;
                    }
                    // A missing stockApp object gives an empty package and version, which match
                    // only an empty stock package in variantRefusal.
                    JSONObject stock = e.optJSONObject("stockApp");
                    variants.add(new Variant(
                            device,
                            buildModel,
                            e.optString("moduleVersion", ""),
                            stock == null ? "" : stock.optString("package"),
                            stock == null ? "" : stock.optString("version"),
                            e.optBoolean("supportedBase")));
                }
            }
        }
        // serial defaults to 0 when absent, which selects the older key and passes only a floor of
        // 0.
        Doc doc = new Doc(o.optInt("serial"), images, variants);
        JSONArray patches = o.optJSONArray("patches");
        if (patches != null) {
            for (int i = 0; i < patches.length(); i++) {
                // ModulePatch.parse receives entries that may be null, and its null results are
                // dropped.
                ModulePatch patch = ModulePatch.parse(patches.optJSONObject(i));
                if (patch != null) {
                    doc.patches.add(patch);
                }
            }
        }
        return doc;
    }

    /**
     * Parse, then verify against the key pinned for the document's serial;
     * the document is never asked to name its own key. A serial below
     * {@code floor} is refused whole.
     */
    public static Doc accept(byte[] bytes, String sigBase64, int floor) {
        // Pins the older key for serials below FIRMWARE_KEY_FROM_SERIAL and FIRMWARE_PUBLIC_KEY
        // from that serial on.
        return accept(bytes, sigBase64, floor,
                "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAESoOXZsfoRfdkCfyCAdZjNm6gL6"
                + "MOU42q08UQGUYonPEgZruRBwTh1uo+9toFUqopphqIb9i7WV2zuSBRZRB6GQ==",
                FIRMWARE_PUBLIC_KEY);
    }

    // Serials from FIRMWARE_KEY_FROM_SERIAL on verify with keyFromGate, earlier ones with keyBeforeGate.
    static Doc accept(byte[] bytes, String sigBase64, int floor,
                      String keyBeforeGate, String keyFromGate) {
        // Missing bytes or signature are refused before any parsing.
        if (bytes == null || sigBase64 == null) {
            return null;
        }
        try {
            // Parsing comes first because the key depends on the serial read from the body. The
            // signature is then checked over the same raw bytes that were parsed. For example,
            // serial 5 uses keyBeforeGate and serial 6 uses keyFromGate.
            Doc doc = parse(bytes);
            String key = doc.serial >= FIRMWARE_KEY_FROM_SERIAL
                    ? keyFromGate : keyBeforeGate;
            if (!ProfileRegistry.verify(bytes, sigBase64, key)) {
                return null;
            }
            // The floor check runs after verification, so with floor 7 a validly signed serial 6
            // is still refused.
            if (doc.serial < floor) {
                return null;
            }
            return doc;
        } catch (Exception e) {
            return null;
        }
    }

    /** The last catalogue that verified and parsed, or null. */
    public static Doc cached(Context context) {
        // Both files must exist. The stored pair is re-verified on every call with floor 0, so a
        // cache that no longer verifies reads as no catalogue.
        try {
            File body = new File(dir(context), "firmware.json");
            File sig = new File(dir(context), "firmware.json.sig");
            if (!body.isFile() || !sig.isFile()) {
                return null;
            }
            // The signature file is decoded as ASCII, matching how fetch writes it.
            return accept(Files.readAllBytes(body.toPath()),
                    new String(Files.readAllBytes(sig.toPath()), StandardCharsets.US_ASCII), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stock and released entries are always offered; released-min only when
     * it names a gate and the app version code reaches it.
     */
    public static boolean offered(String status, int minAppVersionCode, int appVersionCode) {
        // For example, released-min with gate 140 is not offered at app 139 but is offered at 140,
        // and gate 0 is never offered. Any other status, including null or empty, is not offered.
        return "stock".equals(status)
                || "released".equals(status)
                || ("released-min".equals(status) && minAppVersionCode > 0
                && appVersionCode >= minAppVersionCode);
    }

    /**
     * The image rows on offer for this build: the bundled rows plus offered
     * catalogue images and patches from the cached catalogue.
     */
    public static List<ImageTable.Row> rows(android.content.Context context) {
        // A null context skips the cache and gives only the bundled rows; the app version code
        // passed here is fixed at 139.
        Doc cached = context == null ? null : cached(context);
        return rows(cached == null ? null : cached.images,
                cached == null ? null : cached.patches, 139);
    }

    static List<ImageTable.Row> rows(List<Image> catalogue, List<ModulePatch> patches,
                                     int appVersionCode) {
        // Images are merged first, so a patch sharing a digest with an image or bundled row is not
        // added again.
        List<ImageTable.Row> supported = rows(catalogue, appVersionCode);
        if (patches == null) {
            return supported;
        }
        for (ModulePatch patch : patches) {
            // A patch becomes a row only if it targets ARMOR_DEVICE and MODULE_HR_C7000, builds on
            // the factory digest, is offered to this version and has an allowed size.
            if (!ARMOR_DEVICE.equals(patch.device)
                    || !MODULE_HR_C7000.equals(patch.module)
                    || !ImageTable.FACTORY.sha256.equals(patch.baseSha256)
                    || patch.minAppVersionCode > appVersionCode
                    || !offered(patch.status, patch.minAppVersionCode, appVersionCode)
                    || !ImageTable.sizeAllowed(patch.size)) {
                continue;
            }
            // Linear digest scan over the rows so far, including ones added by earlier patches, so
            // repeated patches yield a single row.
            boolean present = false;
            for (ImageTable.Row row : supported) {
                present = present || row.sha256.equals(patch.sha256);
            }
            if (!present) {
                // Patch rows borrow the base tag, model and stock fields from the factory row,
                // with factory false and the read-back flag true.
                supported.add(new ImageTable.Row(
                        patch.tag,
                        patch.sha256,
                        patch.size,
                        patch.summary,
                        ImageTable.FACTORY.tag,
                        ImageTable.FACTORY.model,
                        ImageTable.FACTORY.stockPackage,
                        ImageTable.FACTORY.stockVersion,
                        false,
                        true));
            }
        }
        return supported;
    }

    static List<ImageTable.Row> rows(List<Image> catalogue, int appVersionCode) {
        // Bundled rows come first and always stay, so a catalogue entry never replaces a bundled
        // row with the same digest.
        List<ImageTable.Row> out = new ArrayList<>();
        Collections.addAll(out, ImageTable.rows());
        if (catalogue == null) {
            return out;
        }
        for (Image image : catalogue) {
            // A hex SHA-256 is 64 characters long, so an empty digest from a missing field fails
            // here.
            if (image.tag == null || image.sha256 == null || image.sha256.length() != 64
                    || !ImageTable.sizeAllowed(image.size)
                    || !offered(image.status, image.minAppVersionCode, appVersionCode)) {
                continue;
            }
            boolean present = false;
            for (ImageTable.Row row : out) {
                present = present || row.sha256.equals(image.sha256); }
            if (present) {
                continue;
            }
            // A non-factory image is only offered when it builds on the factory image.
            if (!image.factory && !ImageTable.FACTORY.tag.equals(image.baseTag)) {
                continue;
            }
            // Catalogue rows are appended in document order after the bundled rows.
            out.add(new ImageTable.Row(
                    image.tag,
                    image.sha256,
                    image.size,
                    image.summary,
                    image.baseTag,
                    image.model,
                    image.stockPackage,
                    image.stockVersion,
                    image.factory,
                    image.readBack));
        }
        return out;
    }

    /**
     * A refusal message when the catalogue lists variants for the device of
     * this build model but none is a supported base with the given stock
     * package. Returns null when there is no catalogue, the build is unknown
     * to it, the device has no variants, or a supported base matches.
     */
    public static String variantRefusal(Context context, String model, String stockPackage) {
        // Reads the verified cache; no cache or a null model means no refusal.
        Doc doc = cached(context);
        if (doc == null || model == null) {
            return null;
        }
        String device = null;
        // Every matching row overwrites device, so the last match in document order wins. Suffix
        // matching lets a model such as X-ABC match a row for ABC.
        for (Variant d : doc.variants) {
            if (!d.buildModel.isEmpty() && (model.equals(d.buildModel)
                    || model.endsWith(d.buildModel))) {
                device = d.device;
            }
        }
        if (device == null) { // fall back to the image models
            // Consulted only when no variant row matched; again the last matching image wins.
            for (Image i : doc.images) {
                if (!i.model.isEmpty() && (model.equals(i.model)
                        || model.endsWith(i.model))) {
                    device = i.device;
                }
            }
        }
        if (device == null) {
            return null; // build not in the catalogue
        }
        boolean support = false;
        boolean listed = false;
        // listed records that the device has rows at all, and support needs one row with
        // supportedBase and exactly the given stock package. With rows A supported and B
        // unsupported and package B, listed is true and support false, so the refusal text is
        // returned.
        for (Variant d : doc.variants) {
            if (!device.equals(d.device)) {
                continue;
            }
            if (d.supportedBase && stockPackage != null
                    && stockPackage.equals(d.stockPackage)) {
                support = true;
            }
            listed = true;
        }
        return listed && !support
                ? Txt.s(R.string.device_fw_variant_unsupported) : null;
    }

    /**
     * Fetch the catalogue now and return a summary for the UI. Never fatal:
     * a document that does not verify, or any failure, leaves the cache
     * untouched (see {@link #accept}).
     */
    public static String fetch(Context context) {
        try {
            // Requests body and signature together through Mirror.signedPair with a primary and a
            // mirror location; anything but ok() is reported as unreachable.
            Mirror.Pair fetched = Mirror.signedPair(URL,
                    "https://mirror.example/fw/catalog/firmware.json");
            if (!fetched.ok()) {
                return Txt.s(R.string.device_fw_catalogue_unreachable);
            }
            HttpClient.Response r = fetched.body;
            HttpClient.Response sig = fetched.sig;
            Doc cached = cached(context);
            // The cached serial becomes the floor, so a verified but older document is ignored
            // rather than rolling back the cache.
            int floor = cached == null ? 0 : cached.serial;
            Doc doc = accept(r.body, sig.bodyUtf8(), floor);
            if (doc == null) {
                return Txt.s(R.string.device_fw_catalogue_ignored);
            }
            // An equal serial leaves the existing files untouched and only reports the current
            // serial.
            if (cached != null && doc.serial == cached.serial) {
                return Txt.s(R.string.device_fw_catalogue_current, doc.serial);
            }
            Files.write(new File(dir(context), "firmware.json").toPath(), r.body);
            // The signature is stored trimmed as ASCII, the same encoding cached reads it back
            // with.
            Files.write(new File(dir(context), "firmware.json.sig").toPath(),
                    sig.bodyUtf8().trim().getBytes(StandardCharsets.US_ASCII));
            // The image count is passed twice: once to pick the plural form, then as a format
            // argument alongside the serial.
            return Txt.p(R.plurals.device_fw_catalogue_loaded,
                    doc.images.size(), doc.serial, doc.images.size());
        } catch (Exception e) {
            return Txt.s(R.string.device_fw_catalogue_failed);
        }
    }

    /**
     * Download one catalogue image, checking that it is on offer, the
     * download's size and digest, and the tag inside the file, then keep it
     * in the vault. Returns the verified bytes, or null.
     */
    public static byte[] download(Context context, String tag) {
        // Works only from the verified cache, so an image must be listed in a document that still
        // verifies.
        Doc doc = cached(context);
        if (doc == null || tag == null) {
            return null;
        }
        Image image = null;
        // If a tag repeats, the last image with that tag wins.
        for (Image candidate : doc.images) {
            if (tag.equals(candidate.tag)) {
                image = candidate;
            }
        }
        if (image == null || image.url == null || image.url.isEmpty()) {
            return null;
        }
        // Non-factory images must be on offer to be downloadable.
        if (!image.factory && !offered(image.status,
                image.minAppVersionCode, 139)) {
            return null;
        }
        try {
            HttpClient.Response r = HttpClient.get(image.url);
            // Length, digest and embedded tag must all match before anything is kept. The length
            // test runs first, so a truncated or oversized body is rejected before hashing.
            if (!r.isOk() || r.body.length != image.size
                    || !image.sha256.equals(FirmwareVault.sha256(r.body))
                    || !image.tag.equals(ImageTable.tagOf(r.body))) {
                return null;
            }
            // A factory image is kept as the factory copy; any other image
            // is kept under its tag, and a failure to keep it refuses it.
            if (image.factory) {
                FirmwareVault.keepFactory(context, r.body);
            } else if (!FirmwareVault.keepImage(context, r.body,
                    image.tag, image.sha256, image.size)) {
                return null;
            }
            // The bytes returned are the same ones that were checked and kept.
            return r.body;
        } catch (Exception e) {
            return null;
        }
    }

    /** True for any non-null line. */
    public static boolean isFetchLine(String line) {
        // Only null is rejected; an empty line counts as a fetch line.
        return line != null;
    }
}
