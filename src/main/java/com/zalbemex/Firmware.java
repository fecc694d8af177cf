/*
 * Interprets firmware version tags and capability replies from the receiver module. The stock
 * helpers pick which tag to present. When a factory tag exists for the image and the tag belongs
 * to our own image, they report the factory tag instead. The tag matchers recognize fixed tag
 * families by regular expression. features decodes the reply mask into the CAP_ bits. line builds
 * the localized firmware text and chooses the "changed" wording when the tag differs from a
 * reference.
 */
package com.zalbemex;

import com.zalbemex.radio.fw.FirmwareUpdates;
import com.zalbemex.radio.i18n.Txt;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Firmware tag helpers and capability bits of the receiver module.
 */
public final class Firmware {
    private Firmware() {
    }

    public static final int CAPS_OPCODE = 0x7F;

    /**
     * Bits of the mask returned by features; test them with a bitwise AND.
     */
    public static final int CAP_FLASH_READ = 0x01;
    public static final int CAP_M17_TX = 0x02;
    public static final int CAP_M17_RX = 0x08;
    public static final int CAP_SYMBOLS = 0x04;
    public static final int CAP_PROMISCUOUS = 0x10;
    public static final int CAP_ALLCALL = 0x20;

    static String stockAfter(String tag, String fallback) {
        return stockAfter(tag, fallback, null);
    }

    /** The given tag (or the fallback when blank); the factory tag instead when
     * the resulting tag is our own image. */
    static String stockAfter(String tag, String fallback, String image) {
        // A null or blank tag falls back to the trimmed fallback, and a null fallback gives an
        // empty string.
        String t = tag == null ? "" : tag.trim();
        if (t.isEmpty()) t = fallback != null ? fallback.trim() : "";
        String factory = FirmwareUpdates.factoryTag(image);
        // With no factory tag for the image, the tag is returned unchanged even when it is our own
        // image.
        return !factory.isEmpty() && FirmwareUpdates.ownImage(image, t) ? factory : t;
    }

    /** The factory tag, else the given tag trimmed. */
    static String stockReset(String tag, String image) {
        // Unlike stockAfter, this ignores whether the tag is our own image and prefers the factory
        // tag whenever one exists.
        String factory = FirmwareUpdates.factoryTag(image);
        if (factory.isEmpty()) {
            factory = tag == null ? "" : tag.trim();
        }
        return factory;
    }

    public static boolean stubTag(String tag) {
        if (tag == null) return false;
        // The lookahead rules out one middle field: "DMR003.AB12.V022" matches, while
        // "DMR003.UV4T.V022" does not.
        return tag.trim().matches("DMR003\\.(?!UV4T)[A-Za-z0-9]{4}\\.V022");
    }

    public static boolean atomBenchTag(String tag) {
        // Needs exactly one upper-case letter after V076, so "DMR006.U4A.V076" alone does not
        // match.
        return tag != null && tag.trim().matches("DMR006\\.U4A\\.V076[A-Z]");
    }

    /** Capability bits from a version-1 reply: a little-endian 16-bit mask. */
    public static int features(byte[] reply) {
        // Byte 0 is the version and bytes 1 to 2 are the mask. For example, {1, 0x0A, 0} gives
        // 0x0A, which is CAP_M17_TX | CAP_M17_RX. Any other length or version gives 0.
        if (reply != null && reply.length == 3 && reply[0] == 1) {
            return (reply[2] & 0xff) << 8 | (reply[1] & 0xff);
        }
        return 0;
    }

    public static int tagNumber(String tag) {
        if (tag == null) return 0;
        // Accepts one or two digits: "DMR003.FW12.V022" gives 12, while a non-matching or null tag
        // gives 0.
        Matcher m = Pattern
            .compile("DMR003\\.FW(\\d{1,2})\\.V022").matcher(tag.trim());
        return m.matches() ? Integer.parseInt(m.group(1)) : 0;
    }

    public static boolean differs(String a, String b) {
        // A null or empty value on either side never counts as a change.
        return a != null && !a.isEmpty() && b != null && !b.isEmpty() && !a.equals(b);
    }

    /** The firmware line shown for a device; empty when no tag is known. */
    public static String line(String tag, String reference) {
        if (tag == null || tag.isEmpty()) return "";
        // The changed text receives the reference first and then the tag.
        return differs(tag, reference)
                ? Txt.s(R.string.device_firmware_line_changed, reference, tag)
                : Txt.s(R.string.device_firmware_line_stock, tag);
    }
}
