/*
 * Holds the fixed table of images this build can verify, and the rules for whether one may be
 * sent. A Row names an image by the tag it carries at TAG_AT, its sha256 and size, and the tag of
 * its base. The lookups and policy checks also take a row list, so callers can add rows beyond
 * FACTORY and FW22. refuse and unlistedPolicy return null to allow, or a localized reason; they
 * check in a fixed order, so the first rule that fails names the reason.
 */
package com.zalbemex.radio.fw;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The images this build can verify, plus the rules that govern sending any
 * of them.
 *
 * <p>{@link #FACTORY} is the image the phone shipped with; {@link #FW22} is
 * a bench image built on the same base.</p>
 *
 * <p>A firmware version here is an image tag, not the APK version that
 * carries it, and a loaded image stays on the module across reboots until
 * another image is loaded.</p>
 */
public final class ImageTable {

    private ImageTable() { }

    /** Largest image size accepted. */
    public static final int MAX_SIZE = 384 * 1024;

    /** True when the size lies between the factory image's size and MAX_SIZE. */
    public static boolean sizeAllowed(long bytes) {
        // With the factory size of 378620 and MAX_SIZE of 393216 (384 × 1024), an image smaller
        // than the factory image is refused as well as one over 393216.
        return bytes >= FACTORY.size && bytes <= MAX_SIZE;
    }

    /**
     * True when both rows are the same image: same factory and unlisted
     * flags and the same sha256, ignoring case.
     */
    public static boolean sameImage(Row a, Row b) {
        // The tag is not compared. A null hash on a gives false, and equalsIgnoreCase returns
        // false for a null hash on b.
        return a != null && b != null && a.factory == b.factory
                && a.unlisted == b.unlisted && a.sha256 != null
                && a.sha256.equalsIgnoreCase(b.sha256);
    }
    /**
     * One flashable image. tag is what the image itself reports; baseTag is
     * the tag of the image it is built on. model, stockPackage and
     * stockVersion identify the phone, the stock app that carries the
     * factory image and that app's version.
     */
    public static final class Row {
        public final String tag;
        public final String sha256;
        public final int size;
        public final String summary;
        public final String baseTag;
        public final String model;
        public final String stockPackage;
        public final String stockVersion;
        /** True only for the row that restores this phone's shipped image. */
        public final boolean factory;
        /** Whether readback is offered for this image. */
        public final boolean readBack;
        /** True for an image that is not on this build's own list. */
        public final boolean unlisted;

        /**
         * Sets unlisted to false, so every row built this way, including both fixed rows, counts
         * as listed.
         */
        Row(String tag, String sha256, int size, String summary,
            String baseTag, String model, String stockPackage,
            String stockVersion, boolean factory, boolean readBack) {
            this(tag, sha256, size, summary, baseTag, model, stockPackage,
                    stockVersion, factory, readBack, false);
        }

        Row(String tag, String sha256, int size, String summary,
            String baseTag, String model, String stockPackage,
            String stockVersion, boolean factory, boolean readBack,
            boolean unlisted) {
            this.tag = tag;
            this.sha256 = sha256;
            this.size = size;
            this.summary = summary;
            this.baseTag = baseTag;
            this.model = model;
            this.stockPackage = stockPackage;
            this.stockVersion = stockVersion;
            this.factory = factory;
            this.readBack = readBack;
            this.unlisted = unlisted;
        }
    }

    /** The image this phone shipped with. */
    public static final Row FACTORY = new Row(
            "DMR003.UV4T.V022",
            "90e361fda1082cdd010f8f2127eab97786f2a078f2f7590821c26867526c8c10",
            378620,
            "The firmware this phone shipped with. Loading it puts the module back "
                    + "the way it was. The image stays until another one is loaded, "
                    + "including across a reboot.",
            "DMR003.UV4T.V022",
            "Armor 26 Ultra",
            "com.mitaren.prizeinterphone", "V1.0",
            true, false);

    /**
     * Shares size, model, stock package and version with FACTORY, and its baseTag is FACTORY's
     * tag, which refuse requires of any non-factory row.
     */
    public static final Row FW22 = new Row(
            "DMR003.FW22.V022",
            "38f900a0df169c0101f9e6183fe8ec8d2e9cdca74169f034f5571b04aa988d6a",
            378620,
            "Bench image. A tone still plays when nothing else is queued, and the "
                    + "module can read its own flash. The radio's own transmit limit "
                    + "on this image is 120 seconds. It stays until another image is "
                    + "loaded, including across a reboot. It does not change bands "
                    + "or power.",
            FACTORY.tag, FACTORY.model, FACTORY.stockPackage, FACTORY.stockVersion, false, true);

    /**
     * The default list for every lookup and policy check. rows() hands out clones, so callers
     * cannot replace its entries; the final Row objects themselves are shared.
     */
    private static final Row[] ROWS = { FACTORY, FW22 };

    /** Localized summary for the fixed rows; any other row's own summary. */
    public static String summary(Row row) {
        // Compares by identity: only the two built-in instances get localized text, and any other
        // row, even with the same values, gets its own summary field.
        if (row == FACTORY)
            return Txt.s(R.string.device_fw_factory_summary);
        if (row == FW22)
            return Txt.s(R.string.device_fw_fw22_summary);
        return row.summary;
    }

    /** A copy - the table is fixed, and a caller cannot change what it sees. */
    public static Row[] rows() { return ROWS.clone(); }

    public static Row byTag(String tag) { return byTag(tag, Arrays.asList(ROWS)); }

    public static Row byTag(String tag, List<Row> rows) {
        if (tag == null) return null;
        // Trimmed, then compared exactly and case-sensitively; a null tag gives null.
        tag = tag.trim();
        for (Row r : rows) if (r.tag.equals(tag)) return r;
        return null;
    }

    public static Row bySha(String sha) { return bySha(sha, Arrays.asList(ROWS)); }

    public static Row bySha(String sha, List<Row> rows) {
        if (sha == null) return null;
        // The input is trimmed and lowercased before an exact compare, so " 38F9…" finds FW22,
        // whose stored hash is lowercase.
        sha = sha.trim().toLowerCase(Locale.US);
        for (Row r : rows) if (r.sha256.equals(sha)) return r;
        return null;
    }

    /**
     * The tag a file reports about itself: up to 16 bytes at TAG_AT, ended
     * by a NUL and trimmed. Empty when the image is too short to hold one.
     */
    public static final int TAG_AT = 230500;

    public static String tagOf(byte[] image) {
        // Needs at least TAG_AT + 16 = 230516 bytes even for a shorter tag. "DMR003.UV4T.V022" is
        // 16 characters and fills the field, so the loop stops at n = 16 without finding a NUL.
        if (image == null || image.length < TAG_AT + 16) return "";
        int n = 0;
        while (n < 16 && image[TAG_AT + n] != 0) n++;
        return new String(image, TAG_AT, n, StandardCharsets.US_ASCII).trim();
    }

    /**
     * The loader's model name when the device's own model does not match
     * but the loader's does; otherwise the device's model.
     */
    public static String loaderModel(String model, String loaderModel) {
        // A device model that already matches wins, as it does when the loader model is blank. The
        // loader model is returned trimmed only when it matches; otherwise the device model comes
        // back even though it does not match.
        if (modelMatches(model) || loaderModel == null
                || loaderModel.trim().isEmpty()) return model;
        return modelMatches(loaderModel.trim())
                ? loaderModel.trim() : model;
    }

    /**
     * True when {@code model} equals or ends with the factory row's model.
     */
    public static boolean modelMatches(String model) {
        // Case-sensitive; endsWith also accepts any text in front of the factory model, such as
        // "Phone " followed by it.
        return model != null && (model.equals(FACTORY.model)
                || model.endsWith(FACTORY.model));
    }

    /**
     * The one place the sending rule lives. null = allowed, anything else is
     * why not.
     *
     * <ul>
     *   <li>A row this build does not know is refused.</li>
     *   <li>Without a reported tag only the factory image may go, and only
     *       with a backup present.</li>
     *   <li>The reported tag must be a known row on the factory base, or the
     *       factory image with a backup present.</li>
     *   <li>The model and the stock app must match; the stock app's image
     *       must match the factory image unless a backup is present.</li>
     *   <li>Anything but the factory image needs a backup and the factory
     *       base.</li>
     * </ul>
     */
    public static String refuse(Row row, String reportedTag,
            String stockSha, String stockTag, String model,
            String stockPackage, String stockVersion, boolean backupPresent,
            boolean recoveryFollowsReportedTag) {
        return refuse(row, reportedTag, stockSha, stockTag, model,
                stockPackage, stockVersion, backupPresent,
                recoveryFollowsReportedTag, Arrays.asList(ROWS));
    }

    public static String refuse(Row row, String reportedTag,
            String stockSha, String stockTag, String model,
            String stockPackage, String stockVersion, boolean backupPresent,
            boolean recoveryFollowsReportedTag, List<Row> rows) {
        // The first rule that fails is returned. A row passes this first gate when its hash is the
        // factory hash or is found in rows.
        if (row == null) return Txt.s(R.string.device_fw_not_known_image);
        if (!FACTORY.sha256.equals(row.sha256) && bySha(row.sha256, rows) == null)
            return Txt.s(R.string.device_fw_not_known_image);

        // Blank or null counts as no report; recoveryFollowsReportedTag only chooses which refusal
        // text is shown.
        boolean reportUnavailable = reportedTag == null || reportedTag.trim().isEmpty();
        if (reportUnavailable) {
            // Without a reported tag only the factory image may be sent.
            if (!row.factory)
                return Txt.s(R.string.device_fw_recovery_factory_only);
            // And only with a backup present.
            if (!backupPresent)
                return Txt.s(recoveryFollowsReportedTag
                        ? R.string.device_fw_backup_needed_recovery
                        : R.string.device_fw_stock_gone);
            return null;
        }
        reportedTag = reportedTag.trim();
        // Looked up in the same rows list, so the tag of an added row counts as known.
        Row reported = byTag(reportedTag, rows);
        if (reported == null) {
            if (row.factory && backupPresent) {
                // An unknown tag is accepted for the factory image with a
                // backup present; model and stock checks below still apply.
            } else {
                return Txt.s(R.string.device_fw_variant_tag, reportedTag);
            }
        } else if (!FACTORY.tag.equals(reported.baseTag)
                && !FACTORY.tag.equals(reported.tag)) {
            // The reported image must be the factory image or built on it.
            return Txt.s(R.string.device_fw_variant_tag, reportedTag);
        }
        // Reached for a known reported tag on the factory base, or an unknown one for the factory
        // image with a backup.
        if (!modelMatches(model))
            return Txt.s(R.string.device_fw_wrong_model);
        if (stockPackage == null || !FACTORY.stockPackage.equals(stockPackage))
            return Txt.s(R.string.device_fw_wrong_stock_app);
        // The stock app's image must be the exact factory image.
        boolean stockOk = FACTORY.sha256.equals(stockSha)
                && FACTORY.tag.equals(stockTag);
        // A present backup stands in for a mismatching stock image.
        if (!stockOk && !backupPresent)
            return Txt.s(recoveryFollowsReportedTag
                    ? R.string.device_fw_stock_mismatch
                    : R.string.device_fw_stock_gone);
        // For example, FW22 with a reported factory tag, the right model and stock app, the exact
        // stock image and a backup passes every rule and gets null. Without the backup it stops
        // here with the backup reason.
        if (!row.factory) {
            if (!backupPresent) return Txt.s(R.string.device_fw_backup_first);
            if (!FACTORY.tag.equals(row.baseTag))
                return Txt.s(R.string.device_fw_wrong_base);
        }
        return null;
    }

    /** null = the unlisted offer may be available. Needs a backup, a
     *  reported tag on the factory base, the right model and stock app. */
    public static String unlistedPolicy(String reportedTag, boolean backupPresent, String model,
            String stockPackage) {
        return unlistedPolicy(reportedTag, backupPresent, model, stockPackage, Arrays.asList(ROWS));
    }

    public static String unlistedPolicy(String reportedTag, boolean backupPresent, String model,
            String stockPackage, List<Row> rows) {
        // Unlike refuse, the backup is checked first and the stock image's hash is never checked.
        if (!backupPresent) return Txt.s(R.string.device_fw_backup_first);
        if (reportedTag == null || reportedTag.trim().isEmpty())
            return Txt.s(R.string.device_fw_recovery_factory_only);
        reportedTag = reportedTag.trim(); Row base = byTag(reportedTag, rows);
        // The reported image must be a known row, and either the factory image itself or built on
        // it.
        if (base == null) return Txt.s(R.string.device_fw_variant_tag, reportedTag);
        if (!FACTORY.tag.equals(base.baseTag) && !FACTORY.tag.equals(base.tag))
            return Txt.s(R.string.device_fw_variant_tag, reportedTag);
        if (!modelMatches(model)) return Txt.s(R.string.device_fw_wrong_model);
        // A null stockPackage gives the wrong-stock-app reason, since equals(null) is false.
        return FACTORY.stockPackage.equals(stockPackage) ? null
                : Txt.s(R.string.device_fw_wrong_stock_app);
    }

    /**
     * An informational note that never blocks anything: the installed stock
     * app's version differs from the one the factory image came with. Null
     * means nothing to say.
     */
    public static String versionWarning(String factorySha, String currentStockVersion) {
        // Only the factory hash can produce a note; a null current version means nothing to say
        // rather than a difference.
        if (!FACTORY.sha256.equals(factorySha)) return null;
        if (currentStockVersion == null)
            return null;
        return FACTORY.stockVersion.equals(currentStockVersion) ? null
                : Txt.s(R.string.device_fw_stock_version_note, currentStockVersion, FACTORY.stockVersion);
    }
}
