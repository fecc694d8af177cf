/*
 * Parses a module patch and builds it onto an image, returning the patched bytes or null.
 */
package com.zalbemex.radio.fw;

/**
 * Applies a bridge module patch to an image.
 */
public final class BridgePatch {

    private BridgePatch() {}

    /** The patched image, or null when the module can't be parsed or the build fails. */
    public static byte[] apply(byte[] module, byte[] image) {
        ModulePatch p = ModulePatch.parse(module);
        if (p == null) {
            return null;
        }
        ModulePatch.Result r = p.build(image, null);
        // r.image is returned only when the build reports ok.
        return r.ok() ? r.image : null;
    }
}
