/*
 * Identifies DMR006 U4A firmware by release tag and SHA-256, classifies tags, and decides whether
 * a flash may proceed. tagOf reads the tag out of an image, and variant grades a tag against a tag
 * set that knownTags builds from RELEASES. refusal then walks a fixed order of gates over a Facts
 * record and returns the first one that fails. All state is static and fixed when the class loads.
 */
package com.zalbemex.radio.fw;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static knowledge about DMR006 U4A firmware images and bridges, and the
 * refusal gates applied before a flash.
 */
public final class AgoldFirmware {

    private AgoldFirmware() {
    }

    /** Image releases known to this build: tag -> SHA-256 of the image. */
    public static final Map<String, String> RELEASES;

    /** The stock image's release tag. */
    public static final String RESTORE_TAG = "DMR006.U4A.V076";

    static {
        Map<String, String> r = new java.util.LinkedHashMap<>();
        r.put("DMR006.U4A.V076",
                "4f5f287bef875fad4a5c8ca9a94c9e841a21f5b507f2cc2a0645d5947e4d40fe");
        r.put("DMR006.U4A.V076J",
                "e8e44635a849a9101c69e0dfb33116b53a97ffeab25ea576cc780f225698bfea");
        r.put("DMR006.U4A.V076P",
                "09ea1ea949aef88bc73568c54b712ff36efc665140382ddf07ca932227ebcac4");

        // Insertion order is kept, and callers get a read-only view.
        RELEASES = java.util.Collections.unmodifiableMap(r);
    }

    // ---- Bridge landing dates. ----
    public static final String P1_BRIDGE_DATE = "20261102000002";
    public static final String B4_BRIDGE_DATE = "20261102000001";
    public static final String STOCK_BRIDGE_DATE = "20201016161541";

    /** True for the two loader bridge dates. */
    public static boolean loaderBridge(String bridgeDate) {
        return B4_BRIDGE_DATE.equals(bridgeDate)
                || P1_BRIDGE_DATE.equals(bridgeDate);
    }

    /**
     * Hash-verified image identity: {@code tag} is one the given releases
     * know AND {@code imageSha256} is that release's hash (case-insensitive).
     */
    public static boolean releaseImage(String tag, String imageSha256,
            Map<String, String> releases) {
        if (tag == null || imageSha256 == null || releases == null) {
            return false;
        }
        // Only the tag is trimmed, so a hash with surrounding whitespace never matches, although
        // letter case is ignored.
        String expected = releases.get(tag.trim());
        return expected != null && expected.equalsIgnoreCase(imageSha256);
    }

    /** The tag set of {@code releases}; empty when {@code releases} is null. */
    public static Set<String> knownTags(Map<String, String> releases) {
        // The keys are copied, so changing the result leaves the map untouched.
        return releases == null ? Collections.<String>emptySet()
                : new HashSet<>(releases.keySet());
    }

    /**
     * Offset of the image tag (up to 20 ASCII bytes, zero-terminated).
     */
    public static final int TAG_AT = 209936;

    /** The image's release tag, or {@code ""} when the image is too short. */
    public static String tagOf(byte[] image) {
        if (image == null || image.length < TAG_AT + 16) {
            return "";
        }
        int end = 0;
        // Reads at most 20 bytes and stops at the first zero or at the end of the image; if no
        // zero appears, the tag is 20 characters long.
        while (end < 20 && TAG_AT + end < image.length
                && image[TAG_AT + end] != 0) {
            end++;
        }
        return new String(image, TAG_AT, end, java.nio.charset.StandardCharsets.US_ASCII).trim();
    }

    /** Tag classification. */
    public enum Variant {
        /** Tag this build accepts. */
        KNOWN,
        /** Unsuffixed tag above V076: warn, proceed. */
        NEWER,
        /** Unreadable or unrecognised tag: hard stop. */
        UNKNOWN,
        ;
    }

    /** Classifies {@code tag} against the tags of {@link #RELEASES}. */
    public static Variant variant(String tag) {
        return variant(tag, knownTags(RELEASES));
    }

    /**
     * Classify {@code tag}: unsuffixed V067 and V076 are KNOWN, a suffixed
     * V076 is KNOWN only when listed in {@code knownTags}, unsuffixed tags
     * above V076 are NEWER, everything else is UNKNOWN.
     */
    public static Variant variant(String tag, Set<String> knownTags) {
        if (tag == null) {
            return Variant.UNKNOWN;
        }
        Matcher m = TAG.matcher(tag.trim());
        if (!m.matches()) {
            return Variant.UNKNOWN;
        }
        // The three digits parse as decimal, so V076 gives 76.
        int v = Integer.parseInt(m.group(1));
        // For example, V080 is NEWER, V080A is UNKNOWN, and V076J is KNOWN only when the full tag
        // appears in knownTags.
        boolean lettered = !m.group(2).isEmpty();
        // V067 is accepted here even though RELEASES has no V067 entry.
        if (v == 67 && !lettered) {
            return Variant.KNOWN;
        }
        if (v == 76 && !lettered) {
            return Variant.KNOWN;
        }
        if (v == 76) {
            // A letter-suffixed V076 is only accepted when this build lists it.
            if (knownTags != null && knownTags.contains(tag.trim())) {
                return Variant.KNOWN;
            }
            return Variant.UNKNOWN;
        }
        if (v > 76 && !lettered) {
            return Variant.NEWER;
        }
        return Variant.UNKNOWN;
    }

    // DMR006.U4A.V<three digits>[optional capital letter]
    private static final Pattern TAG =
            Pattern.compile("DMR006\\.U4A\\.V(\\d{3})([A-Z]?)");

    /** Reasons a flash is refused. */
    public enum Refusal {
        UNCERTIFIED,
        NO_DFU_TOOL,
        STOCK_BRIDGE_FILE,
        UNKNOWN_BRIDGE,
        IMAGE_NOT_LISTED,
        UNKNOWN_MODULE;
    }

    /** Inputs to {@link #refusal}. */
    public static final class Facts {
        /**
         * The fields default to false and null, so a fresh Facts is refused as UNCERTIFIED.
         */
        public boolean certified;
        public String bridgeDate;
        public boolean dfuTool;
        public boolean stockBridgeFile;
        public String imageTag;
        public boolean imageListed;
        public String moduleTag;
        public Set<String> ourTags;
    }

    /** The first failing gate, or {@code null} when every gate passes. */
    public static Refusal refusal(Facts f) {
        // Only the first failing gate is reported, so fixing one fault can expose the next one.
        if (!f.certified) {
            return Refusal.UNCERTIFIED;
        }
        if (!f.dfuTool) {
            return Refusal.NO_DFU_TOOL;
        }
        if (!f.stockBridgeFile) {
            return Refusal.STOCK_BRIDGE_FILE;
        }
        if (!knownBridge(f.bridgeDate)) {
            return Refusal.UNKNOWN_BRIDGE;
        }
        if (!f.imageListed) {
            return Refusal.IMAGE_NOT_LISTED;
        }
        // A null ourTags falls back to the tags of RELEASES.
        java.util.Set<String> ourTags = f.ourTags != null ? f.ourTags
                : AgoldFirmware.knownTags(RELEASES);
        // The image tag must be KNOWN, so a NEWER image is refused as IMAGE_NOT_LISTED, while the
        // module check below refuses only UNKNOWN and lets NEWER pass.
        if (AgoldFirmware.variant(f.imageTag, ourTags) != AgoldFirmware.Variant.KNOWN) {
            return Refusal.IMAGE_NOT_LISTED;
        }
        if (AgoldFirmware.variant(f.moduleTag, ourTags) == AgoldFirmware.Variant.UNKNOWN) {
            return Refusal.UNKNOWN_MODULE;
        }
        return null;
    }

    /**
     * True only for an exact match with STOCK_BRIDGE_DATE or with either loader bridge value.
     */
    public static boolean knownBridge(String bridgeDate) {
        return STOCK_BRIDGE_DATE.equals(bridgeDate)
                || loaderBridge(bridgeDate);
    }

    public static boolean needsWarning(String tag) {
        // Graded against the tags of RELEASES; KNOWN and UNKNOWN tags get no warning.
        return variant(tag) == Variant.NEWER;
    }
}
