/*
 * Provides the TLS server side for the web UI from a single EC key kept in the Android keystore
 * under ALIAS. keyStore() creates the key and its self-signed certificate on first use and returns
 * the loaded store on later calls. serverFactory() and fingerprint() both go through keyStore(),
 * so whichever runs first creates the key. The same certificate is served to every client, and its
 * SHA-256 hash is what fingerprint() reports.
 */
package com.zalbemex.radio.web;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.security.auth.x500.X500Principal;

/**
 * A self-signed certificate for the web UI, backed by the Android keystore so the
 * private key is generated inside the keystore and never exportable. The certificate
 * fingerprint can be shown for the operator to check.
 */
public final class WebTls {
    static final String ALIAS = "signaldeck-web";

    private static KeyStore keyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // load(null) must be called before the AndroidKeyStore can be queried; it takes no file or
        // password.
        ks.load(null);
        if (!ks.containsAlias(ALIAS)) {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            long now = System.currentTimeMillis();
            // The keystore issues the certificate itself from these fields. The serial is the
            // creation time in milliseconds, and validity runs from one day before creation to
            // 3650 days after.
            kpg.initialize(new KeyGenParameterSpec.Builder(
                    ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256,
                    KeyProperties.DIGEST_SHA384, KeyProperties.DIGEST_SHA512)
                .setCertificateSubject(new X500Principal(
                    "CN=SignalDeck Web, O=SignalDeck"))
                .setCertificateSerialNumber(BigInteger.valueOf(now))
                .setCertificateNotBefore(new Date(now - 86_400_000L))
                .setCertificateNotAfter(new Date(now + 3650L * 86_400_000L))
                .build());
            kpg.generateKeyPair();
        }
        return ks;
    }

    /** An SSLServerSocketFactory over the keystore-held certificate. */
    public static SSLServerSocketFactory serverFactory() throws Exception {
        final KeyStore ks = keyStore();
        // The key is a keystore handle, so signing during the handshake happens inside the
        // keystore.
        final PrivateKey key = (PrivateKey) ks.getKey(ALIAS, null);
        final X509Certificate cert = (X509Certificate) ks.getCertificate(ALIAS);
        // The requested key type and issuers are ignored, and ALIAS with its one-certificate chain
        // is always offered. The client-alias methods return null, so this manager never presents
        // a client certificate.
        X509ExtendedKeyManager km = new X509ExtendedKeyManager() {
            public X509Certificate[] getCertificateChain(String a) {
                return new X509Certificate[] { cert }; }
            public PrivateKey getPrivateKey(String a) { return key; }
            public String[] getClientAliases(String t, Principal[] p) { return null; }
            public String chooseClientAlias(String[] t, Principal[] p,
                    Socket s) { return null; }
            public String[] getServerAliases(String t, Principal[] p) {
                return new String[] { ALIAS }; }
            public String chooseServerAlias(String t, Principal[] p,
                    Socket s) { return ALIAS; }
            public String chooseEngineServerAlias(String t, Principal[] p,
                    SSLEngine e) { return ALIAS; }
        };
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Null trust managers and a null random source leave the provider defaults in place.
        ctx.init(new KeyManager[] { km }, null, null);
        return ctx.getServerSocketFactory();
    }

    /** SHA-256 fingerprint of the certificate, formatted AA:BB:..:. ("?" on failure). */
    public static String fingerprint() {
        try {
            // Hashes the DER encoding of the certificate. The 32 bytes print as 95 characters:
            // uppercase hex pairs joined by colons.
            byte[] d = MessageDigest.getInstance("SHA-256")
                .digest(keyStore().getCertificate(ALIAS).getEncoded());
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < d.length; i++) {
                if (i > 0) sb.append(':');
                sb.append(String.format("%02X", d[i]));
            }
            return sb.toString();
        } catch (Exception e) { return "?"; }
    }

    private WebTls() {}
}
