/*
 * Chooses the device profile the app runs under by combining the built-in profile with a
 * downloaded profile list, which is accepted only when its ECDSA signature over the raw bytes
 * verifies. The pure select method picks a profile from the list's entries, where the highest
 * revision wins. It then applies the matching advisories as restrictions. The runtime half keeps
 * the verified list and its signature in app-private files and the user's pin and override choices
 * in shared preferences. The result sits in a volatile field that readers take without locking.
 * init must run first: every wiring method returns early or reports "not ready" while the stored
 * context is null, and fetch and the test loaders write the cache and then call reselect, which
 * rebuilds the selection from disk and preferences.
 */
package com.zalbemex;

import android.os.Build;

import com.zalbemex.radio.i18n.Txt;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Selects the device profile.
 *
 * <p>The accepted update list is cached as a file next to a
 * {@code SHA256withECDSA} signature over the <b>exact served bytes</b>. A list whose
 * signature doesn't verify is discarded.
 *
 * <p>The built-in profile is what ships in the APK; it's the fallback, and what an
 * unknown phone gets with nothing else added.
 */
public final class ProfileRegistry {
    /** EC public key (X.509/DER, base64) the list signature is checked against. */
    public static final String PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAESoOXZsfoRfdkCfyCAdZjNm6gL6MOU42q08UQGUYonPEgZruRBwTh1uo+9toFUqopphqIb9i7WV2zuSBRZRB6GQ==";

    /** Primary location of the signed list; {@link #fetch()} also passes a mirror. */
    public static final String LIST_URL =
            "https://raw.githubusercontent.com/example-user/example-repo/main/profiles/profiles.json";

    /** Result of a selection: the profile to use, where it came from, and its advisories. */
    public static final class Selection {
        /**
         * Never null in a returned selection: select starts it at the built-in and only ever
         * replaces it.
         */
        public DeviceProfile profile;
        /** "built-in" or "updated" (an accepted download beat the built-in). */
        public String source = "built-in";
        /**
         * Holds overridden advisories too, so they can still be listed; only the ones not
         * overridden changed the profile.
         */
        public final List<Advisory> advisories = new ArrayList<>();
    }

    /**
     * One list advisory as it applied to the chosen profile; restrict keeps the raw kind string
     * and overridden records whether the user's override set named its id.
     */
    public static final class Advisory {
        public String id, title, why, restrict, issued, expires;
        public boolean overridden;
        public String restrictionText() {
            // Unknown kinds are shown verbatim, while restrict treats any unknown kind like
            // transmit.
            return "profile".equals(restrict) ? Txt.s(R.string.device_profile_restrict_profile)
                    : "takeover".equals(restrict) ? Txt.s(R.string.device_profile_restrict_takeover)
                    : "transmit".equals(restrict) ? Txt.s(R.string.device_profile_restrict_transmit) : restrict;
        }
    }

    /** The environment facts matching reads, injectable so the precedence logic is unit-testable. */
    public interface Env {
        String manufacturer();
        String model();
        String device();
        boolean exists(String path);
    }

    /**
     * Production environment that reads the platform Build fields and checks paths on the real
     * file system.
     */
    private static final Env PHONE = new Env() {
        @Override public String manufacturer() { return Build.MANUFACTURER; }
        @Override public String model() {
            // For example, MODEL "A5" with vendor name "Radio" gives "A5 Radio", but a vendor name
            // equal to MODEL ignoring case gives just "A5".
            String m = Build.MODEL, v = DeviceProfile.vendorModel();
            // append the vendor model name when it adds something to Build.MODEL
            return (!v.isEmpty() && !v.equalsIgnoreCase(m)) ? m + " " + v : m;
        }
        @Override public String device() { return Build.DEVICE; }
        @Override public boolean exists(String path) { return new java.io.File(path).exists(); }
    };

    private ProfileRegistry() {}

    // ---------- pure selection ----------

    /**
     * Pick the active profile from the built-in + the (already signature-verified) remote
     * list. Applies newest-wins matching, the use-built-in setting, and advisory restriction.
     */
    public static Selection select(DeviceProfile builtIn, JSONObject list, Env env,
                                   boolean userRefuses, Set<String> overrides, String today) {
        // Starting from builtIn means that a null list, a list without profiles, or userRefuses
        // all keep the built-in, changed only by advisories.
        Selection sel = new Selection();
        sel.profile = builtIn;
        JSONArray profs = list == null ? null : list.optJSONArray("profiles");

        // the user can pin the built-in profile and skip the list's profiles
        if (!userRefuses && profs != null) {
            for (int i = 0; i < profs.length(); i++) {
                JSONObject p = profs.optJSONObject(i);
                if (p == null) continue;
                String id = p.optString("id");
                int rev = p.optInt("revision", 0);

                // A supported built-in is replaced only by an entry with its own id and a strictly
                // higher revision; built-in revision 3 loses to revision 4 of the same id but not
                // to another revision 3.
                boolean replacesKnown = builtIn.supported && id.equals(builtIn.id)
                        && rev > sel.profile.revision;
                // An unsupported built-in gives way to any entry whose match block fits the phone;
                // comparing against the current pick (or -1 while that pick is unsupported) lets
                // the highest-revision match win whatever the list order, and on a tie the earlier
                // entry stays.
                boolean insteadMatched = !builtIn.supported && matches(p.optJSONObject("match"), env)
                        && rev > (sel.profile.supported ? sel.profile.revision : -1);
                if (replacesKnown || insteadMatched) {
                    try {
                        // A parse failure leaves sel as it was and the loop goes on, so a bad
                        // entry only loses its own chance.
                        DeviceProfile got = DeviceProfile.fromJson(p);
                        got.source = "updated";
                        // a list entry can't switch on the module loader the built-in lacks
                        if (!builtIn.moduleLoader) got.moduleLoader = false;
                        // methods the entry didn't spell out carry over from the built-in profile
                        if (replacesKnown && !p.has("stockService"))
                            got.stockService = builtIn.stockService;
                        if (replacesKnown && !p.has("pttSenderOpen"))
                            got.pttSenderOpen = builtIn.pttSenderOpen;
                        sel.profile = got;
                        sel.source = "updated";
                    } catch (Throwable ignored) { /* a broken entry can't disable anything */ }
                }
            }
        }

        // advisories: only those matching the profile now in force
        JSONArray advs = list == null ? null : list.optJSONArray("advisories");
        if (advs != null) {
            for (int i = 0; i < advs.length(); i++) {
                JSONObject a = advs.optJSONObject(i);
                if (a == null) continue;
                // Advisories are tied to the id in force after profile selection, so one aimed at
                // the built-in id stops applying once another entry is chosen.
                if (!a.optString("profile").equals(sel.profile.id)) continue;
                // maxRevision caps the revisions affected: maxRevision 4 covers revision 4 but
                // skips revision 5; without the key every revision is covered.
                if (a.has("maxRevision") && sel.profile.revision > a.optInt("maxRevision")) continue;
                String expires = a.optString("expires", "");
                // yyyy-MM-dd strings sort in date order, so an advisory still applies on its
                // expiry day and drops out the day after; an empty expiry never lapses.
                if (!expires.isEmpty() && today.compareTo(expires) > 0) continue;
                Advisory ad = new Advisory();
                ad.id = a.optString("id");
                ad.title = a.optString("title", "Advisory");
                ad.why = a.optString("why", "");
                ad.restrict = a.optString("restrict", "transmit");
                ad.issued = a.optString("issued", "");
                ad.expires = expires;
                // A null overrides set counts as no overrides.
                ad.overridden = overrides != null && overrides.contains(ad.id);
                sel.advisories.add(ad);
                if (!ad.overridden) {
                    // Each advisory that is not overridden restricts the result of the previous
                    // one, so restrictions pile up and restrictedBy ends up naming the last one
                    // applied.
                    sel.profile = restrict(sel.profile, ad.restrict, ad.id);
                }
            }
        }
        return sel;
    }

    /** A profile entry matches the environment on a model-name substring OR an existing
     *  sysfs path. Case-insensitive substring on the identity strings. */
    static boolean matches(JSONObject match, Env env) {
        // An entry without a match block can never match the environment.
        if (match == null) return false;
        // Joining the three identity strings with spaces lets one pattern hit any of them or span
        // two, e.g. "acme x1" against manufacturer Acme and model X1.
        String id = (env.manufacturer() + " " + env.model() + " " + env.device()).toLowerCase(Locale.ROOT);
        JSONArray models = match.optJSONArray("model");
        JSONArray sysfs = match.optJSONArray("sysfs");
        if (models != null) {
            for (int i = 0; i < models.length(); i++) {
                if (id.contains(models.optString(i).toLowerCase(Locale.ROOT))) return true;
            }
        }
        if (sysfs != null) {
            for (int i = 0; i < sysfs.length(); i++) {
                // Reached only when no model pattern matched; the first path that env reports as
                // existing decides.
                if (env.exists(sysfs.optString(i))) return true;
            }
        }
        return false;
    }

    /** Apply an advisory's restriction to a profile. */
    private static DeviceProfile restrict(DeviceProfile p, String restrict, String advisoryId) {
        DeviceProfile out;
        if ("profile".equals(restrict)) {
            // Going by the transmit branch, which passes the current values through, the copy
            // arguments set supported and verified; "profile" clears both.
            out = p.copy(false, false);
        } else if ("takeover".equals(restrict)) {
            // "takeover" keeps supported and clears only verified.
            out = p.copy(p.supported, false);
        } else {
            // Any other kind, including the default "transmit" and unknown strings, keeps both
            // flags and only blocks transmit.
            out = p.copy(p.supported, p.verified);      // tx-block
            out.txBlocked = true;
        }
        out.restrictedBy = advisoryId;
        return out;
    }

    // ---------- signature ----------

    /** Verify the exact list bytes against a signature + public key. Nothing else is trusted. */
    public static boolean verify(byte[] listBytes, String base64Sig, String base64Key) {
        try {
            // Any failure (bad base64, malformed DER key, unsupported algorithm, malformed
            // signature) yields false instead of throwing, so callers only see accepted or
            // rejected.
            java.security.PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(base64Key)));
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(key);
            s.update(listBytes);
            // Trimming lets a signature file end with a newline or spaces.
            return s.verify(Base64.getDecoder().decode(base64Sig.trim()));
        } catch (Throwable t) {
            return false;
        }
    }

    // ---------- runtime wiring (cache, settings, service) ----------

    private static volatile Selection current;
    /**
     * Application context, set once by init; null means not yet initialised.
     */
    private static volatile android.content.Context app;

    private static android.content.SharedPreferences prefs(android.content.Context c) {
        return c.getSharedPreferences("profiles", android.content.Context.MODE_PRIVATE);
    }
    private static File dir(android.content.Context c) {
        // mkdirs on every call keeps the directory present before any read or write.
        File d = new File(c.getFilesDir(), "profiles");
        //noinspection ResultOfMethodCallIgnored
        d.mkdirs();
        return d;
    }

    /** Today's date as yyyy-MM-dd, compared against advisory expiry dates. */
    private static String today() {
        // A fresh formatter per call, because SimpleDateFormat is not thread-safe; it uses the
        // default time zone, so the day rolls over at local midnight.
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US);
        return f.format(new java.util.Date());
    }

    /** Call once from the Application: refreshes the Kv4p choice, loads the cache and does
     *  the initial selection. */
    public static synchronized void init(android.content.Context c) {
        // Later calls return at once, so only the first context counts.
        if (app != null) return;
        app = c.getApplicationContext();
        try { Kv4pChoice.refresh(app); }
        catch (Throwable ignored) { /* bundle problems never block startup */ }
        reselect();
    }

    /** The device this phone is — built-in when no signed update matches. */
    public static DeviceProfile active() {
        Selection s = current;
        // Before init, or after useForTest(null), this detects afresh on every call and applies no
        // advisories.
        return s != null ? s.profile : DeviceProfile.detectBuiltIn();
    }

    /** Test seam: pin a profile/selection without the app/cache/signing machinery.
     *  null re-pins lazily (detect fresh, no advisories). */
    static void useForTest(DeviceProfile p) {
        if (p == null) {
            current = null;
        } else {
            Selection s = new Selection();
            s.profile = p;
            current = s;
        }
    }

    public static Selection selection() {
        Selection s = current;
        // The default built when nothing is pinned is not stored, so later calls build a new one.
        if (s == null) {
            s = new Selection();
            s.profile = DeviceProfile.detectBuiltIn();
        }
        return s;
    }

    /** True while the active profile blocks transmit. */
    public static boolean transmitBlocked() {
        return active().txBlocked;
    }

    /** Parse the cached signed list, or null (no cache, or its signature no longer verifies). */
    static JSONObject cachedList(android.content.Context c) {
        try {
            File f = new File(dir(c), "profiles.json");
            File g = new File(dir(c), "profiles.json.sig");
            // Both files must exist, and the signature is checked again on every read; a changed
            // or half-written pair yields null, and selection falls back to the built-in.
            if (!f.exists() || !g.exists()) return null;
            byte[] body = java.nio.file.Files.readAllBytes(f.toPath());
            String sig = new String(java.nio.file.Files.readAllBytes(g.toPath()),
                    StandardCharsets.US_ASCII);
            if (!verify(body, sig, PUBLIC_KEY)) return null;
            return new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (Throwable t) {
            return null;
        }
    }

    static synchronized void reselect() {
        android.content.Context c = app;
        // Does nothing before init.
        if (c == null) return;
        android.content.SharedPreferences p = prefs(c);
        // The override set is copied because the set that getStringSet returns must not be
        // modified; the useBuiltIn pin becomes userRefuses.
        current = select(DeviceProfile.detectBuiltIn(), cachedList(c), PHONE,
                p.getBoolean("useBuiltIn", false),
                new HashSet<>(p.getStringSet("overrides", new HashSet<>())), today());
    }

    // ---------- settings surface ----------

    public static boolean useBuiltIn() {
        android.content.Context c = app;
        return c != null && prefs(c).getBoolean("useBuiltIn", false);
    }
    public static void setUseBuiltIn(boolean v) {
        android.content.Context c = app;
        if (c == null) return;
        // apply updates the in-memory preferences at once, so reselect already sees the new value.
        prefs(c).edit().putBoolean("useBuiltIn", v).apply();
        reselect();
    }
    public static void setOverride(String advisoryId, boolean on) {
        android.content.Context c = app;
        if (c == null) return;
        // Copied before editing, since the stored set itself must not be changed; adding a present
        // id or removing an absent one changes nothing.
        Set<String> s = new HashSet<>(prefs(c).getStringSet("overrides", new HashSet<>()));
        if (on) s.add(advisoryId); else s.remove(advisoryId);
        prefs(c).edit().putStringSet("overrides", s).apply();
        reselect();
    }

    /** When the list was last fetched (0 = never) — for the Device Profile screen. */
    public static long lastCheck() {
        android.content.Context c = app;
        return c == null ? 0 : prefs(c).getLong("lastCheck", 0);
    }

    /** Fetch, verify, cache, re-select — in that order, every step required.
     *  Returns a status message for the user. */
    public static String fetch() {
        android.content.Context c = app;
        if (c == null) return "not ready";
        try {
            // The primary and mirror locations are passed together; when the pair is not ok, the
            // codes are reported with 0 for a missing side.
            Mirror.Pair pair = Mirror.signedPair(LIST_URL, "https://mirror.example/profiles/profiles.json");
            // lastCheck is stamped before success is known, so a failed attempt also holds off
            // maybeFetch for 12 hours.
            prefs(c).edit().putLong("lastCheck", System.currentTimeMillis()).apply();
            if (!pair.ok()) {
                return Txt.s(R.string.device_profile_unreachable,
                        pair.body == null ? 0 : pair.body.code, pair.sig == null ? 0 : pair.sig.code);
            }
            byte[] body = pair.body.body;
            String sig = pair.sig.bodyUtf8();
            // Checked before parsing, so unverified bytes are never read as JSON.
            if (!verify(body, sig, PUBLIC_KEY)) {
                return Txt.s(R.string.device_profile_bad_signature);
            }
            JSONObject parsed = new JSONObject(new String(body, StandardCharsets.UTF_8));
            JSONObject prev = cachedList(c);
            // A lower serial than the cached list is refused and an equal one counts as current; a
            // missing serial reads as 0, so two lists without one are treated as the same.
            if (prev != null && parsed.optInt("serial", 0) < prev.optInt("serial", 0)) {
                return Txt.s(R.string.device_profile_older);
            }
            if (prev != null && parsed.optInt("serial", 0) == prev.optInt("serial", 0)) {
                return Txt.s(R.string.device_profile_current, parsed.optInt("serial"));
            }
            // Ids are captured before the cache is replaced, so only advisories the new list adds
            // lead to a notification.
            Set<String> prevAdvisories = advisoryIds(selection());
            // Body first, then signature; a pair that does not verify is later ignored by
            // cachedList.
            java.nio.file.Files.write(new File(dir(c), "profiles.json").toPath(), body);
            java.nio.file.Files.write(new File(dir(c), "profiles.json.sig").toPath(), sig.getBytes(StandardCharsets.US_ASCII));
            reselect();
            // notify about advisories that are new with this list, once each
            Selection now = selection();
            for (Advisory a : now.advisories) {
                // Advisories the user has already overridden raise no notification.
                if (!prevAdvisories.contains(a.id) && !a.overridden) notifyAdvisory(a);
            }
            return Txt.s(R.string.device_profile_loaded, parsed.optInt("serial"), describe(now));
        } catch (Throwable t) {
            // String.valueOf turns a null message into "null" rather than failing.
            return Txt.s(R.string.device_profile_failed, String.valueOf(t.getMessage()));
        }
    }

    /** Test seam: install a LOCAL list file + its .sig as the cache and reselect — the
     *  on-device matching/signature path with no network. */
    static String loadForTest(File src) {
        android.content.Context c = app;
        if (c == null) return "not ready";
        try {
            byte[] body = java.nio.file.Files.readAllBytes(src.toPath());
            // The signature is read from the file of the same name with ".sig" appended.
            String sig = new String(java.nio.file.Files.readAllBytes(
                    new File(src.getPath() + ".sig").toPath()), StandardCharsets.US_ASCII);
            if (!verify(body, sig, PUBLIC_KEY)) return "signature not valid";
            Set<String> prev = advisoryIds(selection());
            java.nio.file.Files.write(new File(dir(c), "profiles.json").toPath(), body);
            java.nio.file.Files.write(new File(dir(c), "profiles.json.sig").toPath(), sig.getBytes(StandardCharsets.US_ASCII));
            reselect();
            for (Advisory a : selection().advisories) if (!prev.contains(a.id) && !a.overridden) notifyAdvisory(a);
            return "loaded: " + describe(selection()) + ", " + selection().advisories.size() + " advisories";
        } catch (Throwable t) { return "failed: " + t; }
    }

    /** Test seam companion: drop the cached list + overrides, back to built-in/detect. */
    static String clearForTest() {
        android.content.Context c = app;
        if (c == null) return "not ready";
        new File(dir(c), "profiles.json").delete();
        new File(dir(c), "profiles.json.sig").delete();
        // useBuiltIn is left alone, so a pinned built-in stays pinned.
        prefs(c).edit().remove("overrides").remove("lastCheck").apply();
        reselect();
        return "cleared: " + describe(selection());
    }

    /** Periodic re-fetch: at most every 12 hours, off-thread. */
    public static void maybeFetch() {
        // 12 × 3,600,000 ms = 43,200,000 ms; with lastCheck at 0 (never fetched, or no context)
        // the check passes at once.
        if (System.currentTimeMillis() - lastCheck() < 12 * 3_600_000L) return;
        // fetch catches its own errors, so the thread only logs the status string.
        new Thread(() -> android.util.Log.i("ProfileRegistry", fetch()), "profile-check").start();
    }

    private static Set<String> advisoryIds(Selection s) {
        Set<String> ids = new HashSet<>();
        for (Advisory a : s.advisories) ids.add(a.id);
        return ids;
    }

    private static void notifyAdvisory(Advisory a) {
        // With no running service the advisory is dropped without notice.
        RadioService svc = RadioService.running;
        if (svc != null) {
            svc.notifyUser(Txt.s(R.string.device_profile_advisory_title, a.title),
                    Txt.s(R.string.device_profile_advisory_text, a.restrictionText(), a.why), false);
        }
    }

    public static String describe(Selection s) {
        return Txt.s("updated".equals(s.source) ? R.string.device_profile_describe_updated
                        : R.string.device_profile_describe_builtin, s.profile.name,
                String.valueOf(s.profile.revision));
    }
}
