/*
 * A module firmware patch recipe (JSON, from the catalogue or a *.patch.json file): which base
 * image it applies to (baseSha256), byte edits at fixed offsets, and what the output must be
 * (sha256, size, tag). build checks the base, checks every edit's expected old bytes, applies the
 * edits, sizes the image, and accepts it only when the output gates pass.
 *
 * {"name":..., "sha256":..., "baseSha256":..., "device":..., "module":..., "status":...,
 *  "summary":..., "tag":..., "size":N, "minAppVersionCode":N,
 *  "edits":[{"offset":N, "from":"hex", "to":"hex"}, ...]}
 */
package com.zalbemex.radio.fw;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Function;

/** One recipe that turns a verified base image into a patched one. */
public final class ModulePatch {

    public enum Refusal { BASE_MISSING, BASE_MISMATCH, EDIT_MISMATCH, OUTPUT_MISMATCH }

    public static final class Result {
        public final byte[] image;
        /** Null when the build passed. */
        public final Refusal refusal;
        public final String detail;

        Result(byte[] image, Refusal refusal, String detail) {
            this.image = image;
            this.refusal = refusal;
            this.detail = detail;
        }

        public boolean ok() { return refusal == null; }
    }

    public final String name, sha256, baseSha256, device, module, status, summary, tag;
    public final int size, minAppVersionCode;
    private final int[] offsets;
    private final byte[][] from, to;

    private ModulePatch(JSONObject o, int[] offsets, byte[][] from, byte[][] to) {
        name = o.optString("name");
        sha256 = o.optString("sha256").toLowerCase(Locale.US);
        baseSha256 = o.optString("baseSha256").toLowerCase(Locale.US);
        device = o.optString("device");
        module = o.optString("module");
        status = o.optString("status");
        summary = o.optString("summary");
        tag = o.optString("tag");
        size = o.optInt("size");
        minAppVersionCode = o.optInt("minAppVersionCode");
        this.offsets = offsets;
        this.from = from;
        this.to = to;
    }

    public static ModulePatch parse(byte[] json) {
        try {
            return parse(new JSONObject(new String(json, StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    /** Null for a missing or incomplete recipe. */
    public static ModulePatch parse(JSONObject o) {
        try {
            JSONArray edits = o == null ? null : o.optJSONArray("edits");
            if (edits == null || o.optString("sha256").length() != 64
                    || o.optString("baseSha256").length() != 64 || o.optInt("size") <= 0) return null;
            int n = edits.length();
            int[] offsets = new int[n];
            byte[][] from = new byte[n][], to = new byte[n][];
            for (int i = 0; i < n; i++) {
                JSONObject e = edits.getJSONObject(i);
                offsets[i] = e.getInt("offset");
                from[i] = hex(e.optString("from"));
                to[i] = hex(e.getString("to"));
                if (offsets[i] < 0 || from[i].length > 0 && from[i].length != to[i].length) return null;
            }
            return new ModulePatch(o, offsets, from, to);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param base  the base image, or null when no verified copy is at hand
     * @param tagOf reads an image's tag, or null to skip the tag gate
     */
    public Result build(byte[] base, Function<byte[], String> tagOf) {
        if (base == null) return new Result(null, Refusal.BASE_MISSING, "no verified base image");
        String seen = FirmwareVault.sha256(base);
        if (!seen.equals(baseSha256))
            return new Result(null, Refusal.BASE_MISMATCH, "base " + seen.substring(0, 12) + ", wants " + baseSha256);
        byte[] img = Arrays.copyOf(base, Math.max(size, base.length));
        // Grown images are padded as erased flash.
        Arrays.fill(img, base.length, img.length, (byte) 0xFF);
        for (int i = 0; i < offsets.length; i++) {
            int at = offsets[i];
            if (at + to[i].length > img.length
                    || from[i].length > 0 && !Arrays.equals(Arrays.copyOfRange(img, at, at + from[i].length), from[i]))
                return new Result(null, Refusal.EDIT_MISMATCH, "edit " + i + " at " + at + " does not match the base");
            System.arraycopy(to[i], 0, img, at, to[i].length);
        }
        img = Arrays.copyOf(img, size);
        String out = FirmwareVault.sha256(img);
        String t = tagOf == null ? null : tagOf.apply(img);
        if (!out.equals(sha256) || t != null && !t.equals(tag))
            return new Result(null, Refusal.OUTPUT_MISMATCH, "output " + out.substring(0, 12)
                    + (t != null ? " tag " + t : "") + ", wants " + sha256.substring(0, 12) + " tag " + tag);
        return new Result(img, null, "ok");
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
