/*
 * Builds a provenance report for the running app. gather reads the signing-certificate digest, the
 * cached official profile list and the active selection; classify turns the digest into official,
 * fork or unknown; and fromBuildConfig combines these with the compiled stamp into an Info. Info
 * holds the facts as public fields, writes them to a JSON object with a nested profile object,
 * parses that shape back leniently, and renders it as indented text lines. All helpers are static
 * and stateless, and sanitizeRemote strips credentials from the remote before it reaches any
 * output.
 */
package com.zalbemex;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The build identity: this binary's stamp plus a classification of whose binary it is,
 * printable as text and readable back from JSON.
 *
 * <p>The classification reads the running build's signing-certificate digest and
 * nothing else: a build is official only when that digest matches the project's
 * release certificate; otherwise it is a fork, or unknown when the digest can't be read.
 */
public final class BuildIdentity {

    private BuildIdentity() {}

    /** SHA-256 of the project's official signing certificate. A build whose
     *  certificate digest matches was signed with the project's release key. */
    public static final String OFFICIAL_CERT_SHA256 =
            "9a9a4eb2ec1e0c4a3faafe0039f8a7bae4d72f4039d49fa994bd51bd01a922b9";

    /**
     * These three strings are the only values classify returns. kindText maps the first two; any
     * other kind prints as unknown origin.
     */
    public static final String OFFICIAL = "official";
    public static final String FORK = "fork";
    public static final String UNKNOWN = "unknown";

    /** Readable name for each provenance class. */
    static String kindText(String kind) {
        if (OFFICIAL.equals(kind)) return "official build (signed with the project's release key)";
        if (FORK.equals(kind)) return "fork build (not signed with the project's release key)";
        return "build origin unknown";
    }

    /**
     * Strip credentials a remote may embed so a pasted stamp never leaks them: the userinfo
     * of a scheme URL, the user of an SCP-style user@host:path (except git@), any query or
     * fragment, and GitHub/GitLab token shapes (replaced by a fixed marker).
     */
    public static String sanitizeRemote(String remote) {
        if (remote == null || remote.trim().isEmpty()) return UNKNOWN;
        // URL userinfo up to the first '@' before any '/'; the scheme prefix stays.
        String out = remote.trim().replaceAll("(?i)^([a-z][a-z0-9+.-]*://)[^/@]*@", "$1");
        // SCP-style git URL: drop the user unless it is "git".
        out = out.replaceAll("^(?!git@)[^@/:]+@([^:/]+):", "$1:");
        // Query and fragment.
        out = out.replaceAll("[?#].*$", "");
        // Embedded tokens, matched by shape.
        return out.replaceAll(
                "(?:gh[pousr]_[A-Za-z0-9]{20,}|github_pat_[A-Za-z0-9_]{20,}|glpat-[A-Za-z0-9_-]{20,})",
                "<token>");
    }

    /** Normalize a SHA-256: strip separators/whitespace, lowercase, and require a
     *  well-formed 64-hex digest. Returns null when absent or malformed. */
    public static String normalizeSha256(String s) {
        if (s == null) return null;
        // Colons and all whitespace are removed, then the string is lowercased. A colon-separated
        // uppercase fingerprint passes if 64 hex digits remain; 63 digits or any non-hex character
        // gives null.
        String n = s.replaceAll("[\\s:]", "").toLowerCase(Locale.ROOT);
        return n.matches("[0-9a-f]{64}") ? n : null;
    }

    /**
     * Classify provenance by comparing the running build's signing-certificate
     * digest to the official one. {@link #OFFICIAL} only on a match;
     * {@link #UNKNOWN} when either digest is absent or malformed; otherwise
     * {@link #FORK}.
     */
    public static String classify(String certSha256, String officialCertSha256) {
        // Both sides go through the same normalization, so a colon-separated or uppercase
        // fingerprint compares equal to the compact lowercase form.
        String build = normalizeSha256(certSha256);
        String official = normalizeSha256(officialCertSha256);
        if (build == null || official == null) return UNKNOWN;
        return build.equals(official) ? OFFICIAL : FORK;
    }

    /**
     * Note on whether the profile is verified in this build and in the official signed
     * profile list. {@code registryVerified} is null when the list does not name the profile.
     */
    public static String verifiedNote(String kind, boolean builtVerified, Boolean registryVerified) {
        // Order decides the note. An unverified build profile wins first, then a list entry of
        // true, then the build kind. A list entry of false with a verified build falls through to
        // the kind checks.
        if (!builtVerified) return "verified=false: transmit is off for this profile";
        if (Boolean.TRUE.equals(registryVerified)) return "verified=true, as in the official signed profile list";
        if (OFFICIAL.equals(kind)) return "verified=true in this official build";
        return "verified=true in this build; not in the official profile list";
    }

    /**
     * The {@code verified} the official signed list gives a profile id, or
     * {@code null} when the list has no such entry (or is unavailable).
     */
    public static Boolean listVerified(JSONObject list, String profileId) {
        // A null list or id, a missing profiles array and no matching entry all give null, which
        // verifiedNote treats as not listed.
        if (list == null || profileId == null) return null;
        JSONArray profiles = list.optJSONArray("profiles");
        if (profiles == null) return null;
        for (int i = 0; i < profiles.length(); i++) {
            JSONObject p = profiles.optJSONObject(i);
            // The first entry with a matching id wins, and a matching entry without a verified
            // field reads as false.
            if (p != null && profileId.equals(p.optString("id")))
                return p.optBoolean("verified", false);
        }
        return null;
    }

    /**
     * The id of the first advisory restricting transmit or takeover that is overridden
     * on this phone, or {@code null} when none is.
     */
    public static String txForcedBy(ProfileRegistry.Selection sel) {
        // An advisory counts only when it is overridden and restricts transmit or takeover; when
        // several do, the order of sel.advisories decides which id is returned.
        if (sel == null) return null;
        for (ProfileRegistry.Advisory a : sel.advisories) {
            if (a.overridden && ("transmit".equals(a.restrict) || "takeover".equals(a.restrict)))
                return a.id;
        }
        return null;
    }

    /** The stamped build, signing-certificate and active-profile facts. */
    public static final class Info {
        /**
         * Every string starts as UNKNOWN, so a partly filled Info still prints and serialises
         * without nulls. verifiedNote starts empty, so text skips it.
         */
        public String version = UNKNOWN, versionCode = UNKNOWN, commit = UNKNOWN,
                commitFull = UNKNOWN, branch = UNKNOWN, remote = UNKNOWN,
                dirty = UNKNOWN, builtUtc = UNKNOWN, certSha256 = UNKNOWN,
                kind = UNKNOWN, profileId = UNKNOWN, profileName = UNKNOWN,
                profileSource = UNKNOWN, verifiedNote = "";
        public int profileRevision;
        public boolean profileVerified, txBlocked;
        /** Advisory id that forced TX ON here ({@link #txForcedBy}), else null. */
        public String txForcedBy;

        /**
         * Top-level build fields and a nested "profile" object, which is the same shape fromJson
         * reads back.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject o = new JSONObject();
            o.put("version", version).put("versionCode", versionCode)
             .put("commit", commit).put("commitFull", commitFull).put("branch", branch)
             .put("remote", remote)
             .put("dirty", dirty).put("builtUtc", builtUtc)
             .put("certSha256", certSha256).put("kind", kind);
            JSONObject p = new JSONObject();
            // txForcedBy is written as JSONObject.NULL rather than omitted, so the key is always
            // present.
            p.put("id", profileId).put("name", profileName)
             .put("revision", profileRevision).put("source", profileSource)
             .put("verified", profileVerified).put("txBlocked", txBlocked)
             .put("txForcedBy", txForcedBy == null ? JSONObject.NULL : txForcedBy)
             .put("verifiedNote", verifiedNote);
            o.put("profile", p);
            return o;
        }

        public static Info fromJson(JSONObject o) {
            Info i = new Info();
            // A null object yields an Info with all the defaults.
            if (o == null) return i;
            // optString with no fallback gives an empty string for a missing key, so these fields
            // become "" rather than UNKNOWN when absent. Only certSha256 and kind fall back to
            // UNKNOWN.
            i.version = o.optString("version");
            i.versionCode = o.optString("versionCode");
            i.commit = o.optString("commit");
            i.commitFull = o.optString("commitFull");
            i.branch = o.optString("branch");
            i.remote = o.optString("remote");
            i.dirty = o.optString("dirty");
            i.builtUtc = o.optString("builtUtc");
            i.certSha256 = o.optString("certSha256", UNKNOWN);
            i.kind = o.optString("kind", UNKNOWN);
            JSONObject p = o.optJSONObject("profile");
            // Without a profile object, the profile fields keep their UNKNOWN, zero or false
            // defaults.
            if (p != null) {
                i.profileId = p.optString("id");
                i.profileName = p.optString("name");
                i.profileRevision = p.optInt("revision");
                i.profileSource = p.optString("source");
                i.profileVerified = p.optBoolean("verified");
                i.txBlocked = p.optBoolean("txBlocked");
                // isNull is true both for an explicit JSON null and for a missing key, so either
                // reads back as null.
                i.txForcedBy = p.isNull("txForcedBy") ? null : p.optString("txForcedBy", null);
                i.verifiedNote = p.optString("verifiedNote");
            }
            return i;
        }

        /** Readable lines describing the build and the active profile. */
        public String text() {
            StringBuilder b = new StringBuilder();
            // Example: version 1.2 with code 12 and kind official prints "build: 1.2 (code 12) ·
            // official build (signed with the project's release key)".
            b.append("build: ").append(version).append(" (code ").append(versionCode)
             .append(") \u00b7 ").append(BuildIdentity.kindText(kind)).append('\n');
            // A dirty value of "true" adds the uncommitted note and "unknown" adds the
            // unknown-state note. Any other value, including "false" or "", adds nothing.
            b.append("  commit ").append(commit).append(" (").append(commitFull).append(")")
             .append("true".equals(dirty) ? " + uncommitted changes"
                    : "unknown".equals(dirty) ? " (working tree state unknown)" : "")
             .append('\n');
            b.append("  branch ").append(branch).append(" \u00b7 repository ").append(remote)
             .append(" \u00b7 built ").append(builtUtc).append('\n');
            b.append("  signing certificate SHA-256 ").append(certSha256).append('\n');
            b.append("  profile ").append(profileId).append(" revision ").append(profileRevision)
             .append(" (").append(profileSource).append(") \u00b7 ")
             .append(profileVerified ? "verified" : "not verified")
             .append(txBlocked ? " \u00b7 transmit switched off by an advisory" : "").append('\n');
            // The forced-transmit and note lines appear only when there is something to report; a
            // null or empty note prints nothing.
            if (txForcedBy != null)
                b.append("  transmit forced on by the owner: advisory ").append(txForcedBy)
                 .append(" overridden on this phone\n");
            if (verifiedNote != null && !verifiedNote.isEmpty())
                b.append("  ").append(verifiedNote).append('\n');
            return b.toString();
        }
    }

    /**
     * Assemble the build + active-profile facts from {@link BuildConfig} and the
     * given profile, selection and official profile list.
     */
    public static Info fromBuildConfig(DeviceProfile prof, ProfileRegistry.Selection sel,
                                       JSONObject registryList, String kind) {
        // Build fields come from the compiled stamp. The certificate digest is not read here and
        // stays UNKNOWN until gather fills it.
        Info i = new Info();
        i.version = BuildConfig.VERSION_NAME;
        i.versionCode = String.valueOf(BuildConfig.VERSION_CODE);
        i.commit = BuildConfig.GIT_COMMIT;
        i.commitFull = BuildConfig.GIT_COMMIT_FULL;
        i.branch = BuildConfig.GIT_BRANCH;
        // The remote is sanitized before it is stored, so both JSON and text output carry the
        // stripped form.
        i.remote = sanitizeRemote(BuildConfig.GIT_REMOTE);
        i.dirty = BuildConfig.GIT_DIRTY;
        i.builtUtc = BuildConfig.BUILD_TIME_UTC;
        i.kind = kind != null ? kind : UNKNOWN;
        if (prof != null) {
            i.profileId = prof.id;
            i.profileName = prof.name;
            i.profileRevision = prof.revision;
            i.profileSource = prof.source;
            i.profileVerified = prof.verified;
            i.txBlocked = prof.txBlocked;
            // The official list feeds only the verified note. A null list makes listVerified
            // return null, so the note falls back to the build kind.
            i.verifiedNote = verifiedNote(i.kind, prof.verified, listVerified(registryList, prof.id));
        }
        // This is set from the selection even when prof is null; a null selection gives null.
        i.txForcedBy = txForcedBy(sel);
        return i;
    }

    /** SHA-256 of this build's signing certificate (the first signer), as
     *  lowercase hex, or {@code null} when it can't be read. */
    public static String certSha256(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(
                    ctx.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            Signature[] sigs = (pi.signingInfo == null) ? null
                    : pi.signingInfo.getApkContentsSigners();
            if (sigs == null || sigs.length == 0) return null;
            // Only the first signer is hashed, over the certificate's encoded bytes.
            byte[] d = MessageDigest.getInstance("SHA-256").digest(sigs[0].toByteArray());
            StringBuilder h = new StringBuilder();
            // Each byte is masked to 0..255 and printed as two lowercase hex digits, giving 64
            // characters for the 32-byte digest.
            for (byte v : d) h.append(String.format(Locale.US, "%02x", v & 0xff));
            return h.toString();
        } catch (Throwable t) {
            // Any failure gives null, which classify turns into UNKNOWN.
            return null;
        }
    }

    /** Gather the full identity for the running app (cert + stamp + profile + registry). */
    public static Info gather(Context ctx) {
        // A null context skips both the certificate read and the list lookup, so the kind comes
        // out UNKNOWN.
        String cert = (ctx == null) ? null : certSha256(ctx);
        JSONObject list = null;
        // A failure reading the cached list is swallowed, and the report is still built, with the
        // note based on the build alone.
        try { if (ctx != null) list = ProfileRegistry.cachedList(ctx); } catch (Throwable ignored) {}
        Info i = fromBuildConfig(ProfileRegistry.active(), ProfileRegistry.selection(), list,
                classify(cert, OFFICIAL_CERT_SHA256));
        // fromBuildConfig leaves certSha256 at UNKNOWN, so it is filled here; an unreadable
        // certificate stays UNKNOWN.
        i.certSha256 = cert != null ? cert : UNKNOWN;
        return i;
    }
}
