/*
 * Creates, looks up and uses this device's P-256 signing keys in the Android Keystore, one alias
 * for each callsign. Each call opens the store again, and failures become false or null, except in
 * create. A signer looks up its key on every call and signs the given bytes with NONEwithECDSA.
 * benchTiming runs create, signer and verify together on a temporary "BENCH" key. The switch for
 * signing is kept in the "m17sig" preferences file.
 */
package com.zalbemex;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import com.solravio.M17Sig;

import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Locale;

/**
 * This device's own M17 callsign-signing keys, each a P-256 pair held in the Android Keystore, one
 * key per callsign. Signers handed out here sign with the Keystore key; the private half is never
 * read out.
 *
 * <p>Whether to sign is one stored switch, off by default.
 */
public final class M17Keys {

    static final String PROVIDER = "AndroidKeyStore";
    /** The alias prefix that keeps these keys apart from other entries in the store. */
    private static final String PREFIX = "m17sig_";
    static final String PREFS = "m17sig";
    static final String SIGN = "sign";

    private M17Keys() { }

    static String alias(String callsign) {
        // Trimming and using Locale.US upper case make " n0call " and "N0CALL" map to the same
        // alias, "m17sig_N0CALL".
        return PREFIX + callsign.trim().toUpperCase(Locale.US);
    }

    private static KeyStore store() throws Exception {
        KeyStore ks = KeyStore.getInstance(PROVIDER);
        // The Android Keystore is loaded with no stream or password.
        ks.load(null);
        return ks;
    }

    /** Whether this device holds a key for a callsign. */
    public static boolean has(String callsign) {
        try {
            return store().containsAlias(alias(callsign));
        } catch (Throwable t) {
            return false;
        }
    }

    /** The public half of a generated key as xy, null when there is none or it cannot be read. */
    public static byte[] publicXy(String callsign) {
        try {
            // The Keystore gives out the public key through the certificate stored with the entry,
            // so a missing certificate means there is no key.
            Certificate cert = store().getCertificate(alias(callsign));
            if (cert == null) {
                return null;
            }
            return M17Sig.xy(cert.getPublicKey());
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Generate a signing key for a callsign in the Keystore. Returns its public xy; generation
     * failures are thrown.
     */
    public static byte[] create(String callsign) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, PROVIDER);
        kpg.initialize(new KeyGenParameterSpec.Builder(alias(callsign), KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                // NONE: the data passed in is signed as is, without hashing by the Keystore.
                .setDigests(KeyProperties.DIGEST_NONE)
                .build());
        kpg.generateKeyPair();
        // The public half is read back through publicXy, so this can return null even after a key
        // was generated.
        return publicXy(callsign);
    }

    /** Forget a callsign's key. */
    public static void delete(String callsign) {
        try {
            store().deleteEntry(alias(callsign));
        } catch (Throwable ignored) {
        }
    }

    /**
     * A signer for a callsign's Keystore key, returning raw signatures, or null from the signer when
     * signing fails. Null when there is no key.
     */
    public static M17Sig.Signer signer(String callsign) {
        // The key is checked only once, here. If it is deleted later, each call to the signer
        // returns null.
        if (!has(callsign)) {
            return null;
        }
        final String alias = alias(callsign);
        return digest -> {
            try {
                // The Keystore hands back a handle to the key, so it can sign, but the private
                // bytes stay inside the store.
                PrivateKey key = (PrivateKey) store().getKey(alias, null);
                if (key == null) {
                    return null;
                }
                Signature sig = Signature.getInstance("NONEwithECDSA");
                sig.initSign(key);
                sig.update(digest);
                // sign() returns DER, which derToRaw turns into the raw signature form.
                return M17Sig.derToRaw(sig.sign());
            } catch (Throwable t) {
                return null;
            }
        };
    }

    /**
     * A self-test on a throwaway key: signs random data the given number of times and reports how many
     * signatures verified, the min, median and max time in ms, and the key's fingerprint. The test key
     * is deleted afterwards.
     */
    static String benchTiming(int samples) {
        byte[] xy = null;
        try {
            // Deletes any leftover BENCH key first, so the test always starts with a freshly made
            // key.
            delete("BENCH");
            xy = create("BENCH");
            M17Sig.Signer signer = signer("BENCH");
            long[] times = new long[samples];
            int good = 0;
            SecureRandom rng = new SecureRandom();
            for (int i = 0; i < samples; i++) {
                byte[] digest = new byte[16];
                rng.nextBytes(digest);
                long start = System.nanoTime();
                byte[] sig = signer.sign(digest);
                // Integer division cuts the time down to whole milliseconds, so a signature that
                // takes less than 1 ms counts as 0.
                times[i] = (System.nanoTime() - start) / 1_000_000;
                if (sig != null && M17Sig.verify(xy, digest, sig)) {
                    good++;
                }
            }
            Arrays.sort(times);
            // The median is times[samples / 2]; for 5 samples that is times[2]. With 0 samples,
            // times[0] throws and the result is "failed: ...".
            return String.format(Locale.US,
                    "%d signatures, %d verified, min %d ms, median %d ms, max %d ms, key %s",
                    samples, good, times[0], times[times.length / 2], times[times.length - 1],
                    M17Sig.fingerprint(xy));
        } catch (Throwable t) {
            return "failed: " + t;
        } finally {
            // Runs on success and on failure, so the test key never stays in the store.
            delete("BENCH");
        }
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Whether new frames are signed, off by default. */
    public static boolean signOn(Context c) {
        return prefs(c).getBoolean(SIGN, false);
    }

    public static void setSignOn(Context c, boolean on) {
        // apply() saves in the background, so a read straight after it in the same process already
        // sees the new value.
        prefs(c).edit().putBoolean(SIGN, on).apply();
    }

}
