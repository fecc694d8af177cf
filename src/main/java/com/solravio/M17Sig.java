package com.solravio;

import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stream signing for M17: ECDSA over P-256 on a running digest of the voice
 * payloads. The wire signature is the raw r||s form, 64 bytes, and rides as four
 * signature frames of 16 bytes each after the voice frames (see SIG_FN).
 */
public final class M17Sig {
    private M17Sig() {}

    /** A published identity: a callsign and its P-256 uncompressed point X||Y (64 bytes). */
    public static final class Key {
        public final String callsign;
        public final byte[] xy;
        public Key(String callsign, byte[] xy) { this.callsign = callsign; this.xy = xy; }
    }

    /** Outcome of verifying a received stream. */
    public enum Badge { UNSIGNED, VERIFIED, UNKNOWN_KEY, NOT_VERIFIABLE, MISMATCH, MISSING }

    /** Stream type bit marking a signed stream. */
    public static final int TYPE_SIGNED = 0x800;

    /** The four signature frame numbers, in order; the last one carries the end bit. */
    public static final int[] SIG_FN = { 0x7FFC, 0x7FFD, 0x7FFE, 0xFFFF };
    public static final int SIG_FRAMES = 4;

    /** Air time of the four signature frames, 40 ms each. */
    public static final int SIG_MS = 160;

    public static boolean signed(int streamType) { return (streamType & TYPE_SIGNED) != 0; }

    /** Signature frames are not part of the digest. */
    public static boolean isSigFrame(int fn) { return (fn & 0x7FFF) >= 0x7FFC; }

    /**
     * Frame number for a voice frame: the last frame carries the 0x8000 end bit,
     * unless `clearReserved` asks for it to stay clear.
     */
    public static int voiceFn(int fn, boolean last, boolean clearReserved) {
        return (fn & 0x7FFF) | (last && !clearReserved ? 0x8000 : 0);
    }

    /** Position 0..3 of a signature frame; -1 for any other frame. */
    public static int sigIndex(int fn) {
        return isSigFrame(fn) ? (fn & 0x7FFF) - 0x7FFC : -1;
    }

    /** Largest voice-frame count that fits `maxMillis`; Long.MAX_VALUE means unlimited. */
    public static long maxVoiceFrames(long maxMillis, boolean signed) {
        if (maxMillis <= 0) return Long.MAX_VALUE;
        // 40 ms per frame; a signed stream keeps room for its four signature frames.
        long budget = maxMillis / 40 - (signed ? SIG_FRAMES : 0);
        return Math.max(1, budget);
    }

    /** The timed release closes the stream this much early. */
    private static final long RELEASE_SLACK_MS = 500;

    /**
     * Transmit time after which a stream being released should be closed,
     * leaving room at its budget for the release slack and a signed stream's
     * trailing signature frames.
     */
    public static long releaseAtMs(long maxMillis, boolean signed) {
        if (maxMillis <= 0) return Long.MAX_VALUE;  // unlimited, no budget to watch
        return maxMillis - RELEASE_SLACK_MS - (signed ? SIG_MS : 0);
    }

    /**
     * Running 16-byte digest of the voice payloads, in order: each payload is
     * xored in, then the accumulator rotates left by one byte, so frame order
     * matters.
     */
    public static final class Digest {
        private final byte[] acc = new byte[16];

        /** Fold one 16-byte frame payload into the digest. */
        public void add(byte[] payload16) {
            for (int i = 0; i < 16; i++) acc[i] ^= payload16[i];
            byte first = acc[0];
            System.arraycopy(acc, 1, acc, 0, 15);
            acc[15] = first;
        }

        /** The current 16-byte digest. */
        public byte[] value() { return acc.clone(); }
    }

    /**
     * Collects the digest and the signature of a received signed stream from its
     * frames, and notes whether any frame was lost or damaged on the way.
     */
    public static final class Tracker {
        private final boolean signed;
        private final Digest digest = new Digest();
        private final byte[] sig = new byte[SIG_FRAMES * 16];
        private int seen;
        private int voiceFrames;
        private int lastFn = -1;
        private boolean damaged;

        public Tracker(int streamType) { this.signed = M17Sig.signed(streamType); }

        public boolean signed() { return signed; }
        public int voiceFrames() { return voiceFrames; }

        /** Digest of the voice payloads fed so far. */
        public byte[] digest() { return digest.value(); }

        /** True for a signature frame of a signed stream. */
        public boolean holdsBack(int fn) { return signed && isSigFrame(fn); }

        /** Feed one received frame. `intact` is whether it was received without errors. */
        public void frame(int fn, byte[] payload16, boolean intact) {
            if (!signed) return;
            int bare = fn & 0x7FFF;
            int idx = sigIndex(fn);
            if (idx >= 0) {
                if (!intact) damaged = true;
                System.arraycopy(payload16, 0, sig, idx * 16, 16);
                seen |= 1 << idx;
                return;
            }
            // A gap in the run leaves a hole in the digest, and the sender's
            // digest has no hole: the signature is over the whole stream.
            if (lastFn >= 0 && bare != lastFn + 1) damaged = true;
            // A stream starts at frame 0; frames lost before the first one
            // received are missing from the digest.
            if (lastFn < 0 && bare != 0) damaged = true;
            // A damaged frame still goes into the digest, but marks the stream damaged.
            if (!intact) damaged = true;
            lastFn = bare;
            voiceFrames++;
            digest.add(payload16);
        }

        /** The verification badge, given the sender's X||Y key; null if the key is not known. */
        public Badge result(byte[] signerXy) {
            if (!signed) return Badge.UNSIGNED;
            if (seen != 0b1111) return damaged ? Badge.NOT_VERIFIABLE : Badge.MISSING;
            if (signerXy == null) return Badge.UNKNOWN_KEY;
            if (verify(signerXy, digest.value(), sig)) return Badge.VERIFIED;
            // A damaged stream that fails to verify is not taken for a forged one.
            return damaged ? Badge.NOT_VERIFIABLE : Badge.MISMATCH;
        }
    }

    /** Signs message bytes with the sender's private key. */
    public interface Signer { byte[] sign(byte[] message); }

    // ---- raw r||s <-> DER ----------------------------------------------------

    /** Repackages a DER-encoded ECDSA signature as raw 64-byte r||s. */
    public static byte[] derToRaw(byte[] der) {
        int[] p = {0};
        if (der == null || der.length < 8 || der[p[0]++] != 0x30) throw new IllegalArgumentException("not a DER signature");
        len(der, p); // total sequence length; the two integers follow
        byte[] raw = new byte[64];
        for (int i = 0; i < 2; i++) {
            if (der[p[0]++] != 0x02) throw new IllegalArgumentException("not a DER integer");
            int length = len(der, p);
            int n = length;
            int off = p[0];
            while (n > 32 && der[off] == 0) { off++; n--; } // strip the leading zero that keeps the value positive
            if (n > 32) throw new IllegalArgumentException("integer longer than 32 bytes");
            System.arraycopy(der, off, raw, i * 32 + (32 - n), n);
            p[0] += length;
        }
        return raw;
    }

    private static int len(byte[] b, int[] p) {
        int v = b[p[0]++] & 0xFF;
        if (v < 0x80) return v;
        int n = v & 0x7F, out = 0;
        for (int i = 0; i < n; i++) out = (out << 8) | (b[p[0]++] & 0xFF);
        return out;
    }

    /** Packages raw r||s as DER, for verifying with the standard provider. */
    public static byte[] rawToDer(byte[] raw) {
        if (raw == null || raw.length != 64) throw new IllegalArgumentException("a signature is 64 bytes");
        byte[] r = derInt(Arrays.copyOfRange(raw, 0, 32));
        byte[] s = derInt(Arrays.copyOfRange(raw, 32, 64));
        int content = r.length + s.length;
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        o.write(0x30);
        if (content >= 0x80) o.write(0x81); // content is at most 70, so one length byte
        o.write(content);
        o.write(r, 0, r.length);
        o.write(s, 0, s.length);
        return o.toByteArray();
    }

    private static byte[] derInt(byte[] v) {
        int i = 0;
        while (i < 31 && v[i] == 0) i++;
        boolean pad = (v[i] & 0x80) != 0; // keep the integer positive
        int n = 32 - i;
        byte[] out = new byte[2 + n + (pad ? 1 : 0)];
        out[0] = 0x02;
        out[1] = (byte) (n + (pad ? 1 : 0));
        System.arraycopy(v, i, out, 2 + (pad ? 1 : 0), n);
        return out;
    }

    // ---- keys ----------------------------------------------------------------

    private static volatile ECParameterSpec p256;

    static ECParameterSpec p256() throws Exception {
        if (p256 != null) return p256;
        AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
        ap.init(new ECGenParameterSpec("secp256r1"));
        return p256 = ap.getParameterSpec(ECParameterSpec.class);
    }

    /** Builds a verifiable public key from X||Y, after checking the point lies on the curve. */
    public static java.security.PublicKey publicKey(byte[] xy) {
        if (xy == null || xy.length != 64) return null;
        try {
            java.math.BigInteger x = new java.math.BigInteger(1, Arrays.copyOfRange(xy, 0, 32));
            java.math.BigInteger y = new java.math.BigInteger(1, Arrays.copyOfRange(xy, 32, 64));
            if (!onCurve(x, y)) return null;
            return KeyFactory.getInstance("EC").generatePublic(new java.security.spec.ECPublicKeySpec(new ECPoint(x, y), p256()));
        } catch (Exception e) { return null; }
    }

    /** True if (x, y) lies on P-256; the prime comes from the curve spec. */
    static boolean onCurve(java.math.BigInteger x, java.math.BigInteger y) throws Exception {
        ECParameterSpec ps = p256();
        java.math.BigInteger p = ((ECFieldFp) ps.getCurve().getField()).getP();
        if (x.signum() < 0 || y.signum() < 0 || x.compareTo(p) >= 0 || y.compareTo(p) >= 0) return false;
        java.math.BigInteger lhs = y.multiply(y).mod(p);
        java.math.BigInteger rhs = x.pow(3).add(ps.getCurve().getA().multiply(x)).add(ps.getCurve().getB()).mod(p);
        return lhs.equals(rhs);
    }

    /** The X||Y of a P-256 public key, each coordinate left-padded to 32 bytes. */
    public static byte[] xy(java.security.PublicKey key) {
        java.security.interfaces.ECPublicKey ec = (java.security.interfaces.ECPublicKey) key;
        ECPoint w = ec.getW();
        byte[] out = new byte[64];
        put32(w.getAffineX(), out, 0);
        put32(w.getAffineY(), out, 32);
        return out;
    }

    private static void put32(java.math.BigInteger v, byte[] out, int off) {
        byte[] b = v.toByteArray();
        int n = Math.min(32, b.length);
        System.arraycopy(b, b.length - n, out, off + 32 - n, n);
    }

    // ---- sign / verify -------------------------------------------------------

    /** Signs `message` with the sender's private key and returns the 64-byte raw signature. */
    public static byte[] sign(java.security.PrivateKey priv, byte[] message) throws Exception {
        Signature s = Signature.getInstance("NONEwithECDSA");
        s.initSign(priv);
        s.update(message);
        return derToRaw(s.sign());
    }

    /** True if `sig64` verifies over `message` under the given X||Y key. */
    public static boolean verify(byte[] xy, byte[] message, byte[] sig64) {
        java.security.PublicKey k = publicKey(xy);
        if (k == null || sig64 == null || sig64.length != 64 || message == null) return false;
        try {
            Signature s = Signature.getInstance("NONEwithECDSA");
            s.initVerify(k);
            s.update(message);
            return s.verify(rawToDer(sig64));
        } catch (Exception e) { return false; }
    }

    /** First 8 bytes of the SHA-256 of the key, grouped for reading aloud. */
    public static String fingerprint(byte[] xy) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(xy);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                if (i > 0 && i % 2 == 0) sb.append(' ');
                sb.append(String.format(Locale.US, "%02X", h[i] & 0xFF));
            }
            return sb.toString();
        } catch (Exception e) { return "?"; }
    }

    // ---- key sharing ---------------------------------------------------------

    /** `M17SIG1 <CALLSIGN> <raw X||Y hex>`. */
    public static String shareLine(String callsign, byte[] xy) {
        StringBuilder sb = new StringBuilder("M17SIG1 ").append(callsign.trim().toUpperCase(Locale.US)).append(' ');
        for (byte b : xy) sb.append(String.format(Locale.US, "%02x", b & 0xFF));
        return sb.toString();
    }

    /**
     * Parses one published identity. Three forms are accepted:
     *   M17SIG1 <CALLSIGN> <128 hex>      the share line
     *   <CALLSIGN> <128 hex>              a keys file
     *   <128 hex>                         just the point, callsign supplied
     * The point is checked to lie on the curve and the callsign must be 1 to 9
     * characters. Returns null rather than throwing, so one bad line in a bulk
     * import does not cost the rest.
     */
    public static Key parse(String line, String defaultCallsign) {
        if (line == null) return null;
        String[] t = line.trim().split("[\\s,;]+");
        String cs = null, hex = null;
        if (t.length == 3 && t[0].equalsIgnoreCase("M17SIG1")) { cs = t[1]; hex = t[2]; }
        else if (t.length == 2) { cs = t[0]; hex = t[1]; }
        else if (t.length == 1) { hex = t[0]; cs = defaultCallsign; }
        if (cs == null || hex == null || !hex.matches("(?i)[0-9a-f]{128}")) return null;
        cs = cs.trim().toUpperCase(Locale.US);
        if (cs.isEmpty() || cs.length() > 9) return null;
        byte[] xy = new byte[64];
        for (int i = 0; i < 64; i++) xy[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        if (publicKey(xy) == null) return null;
        return new Key(cs, xy);
    }

    /** Parses a block of identities; returns the keys found and how many lines were rejected. */
    public static Object[] parseMany(String text) {
        java.util.List<Key> keys = new java.util.ArrayList<>();
        int bad = 0;
        if (text != null) {
            for (String line : text.split("\\r?\\n")) {
                if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
                Key k = parse(line, null);
                if (k != null) keys.add(k); else bad++;
            }
        }
        return new Object[]{ keys, bad };
    }

    /** The identities an operator holds, one per line, sorted for a stable file. */
    public static String format(Map<String, byte[]> keys) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, byte[]> e : new TreeMap<>(keys).entrySet())
            sb.append(shareLine(e.getKey(), e.getValue())).append('\n');
        return sb.toString();
    }
}
