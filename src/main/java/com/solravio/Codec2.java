/*
 * Wraps a native codec2 instance behind a long handle. The constructor loads the JNI library once,
 * creates the instance and caches its frame sizes. decode and encode each allocate an output array
 * of those sizes and fill it through the native call. close frees the handle.
 */
package com.solravio;

/**
 * JNI bindings for the codec2 vocoder (native library "codec2jni"),
 * wrapping a native handle.
 */
public final class Codec2 implements AutoCloseable {

    public static final int MODE_3200 = 0;   // 3200 bit/s mode

    private long h;
    public final int samples;   // PCM samples per frame
    public final int bytes;     // coded bytes per frame

    private static boolean loaded;

    /**
     * Synchronized with a flag, so concurrent first constructions load the library only once.
     */
    private static synchronized void load() {
        if (!loaded) {
            System.loadLibrary("codec2jni");
            loaded = true;
        }
    }

    public Codec2(int mode) {
        load();
        h = create(mode);
        // A zero handle means native creation failed; the object is never built around it.
        if (h == 0) throw new IllegalStateException("codec2_create failed");
        samples = samplesPerFrame(h);
        bytes = bytesPerFrame(h);
    }

    /** Decode one frame of {@link #bytes} bytes into {@link #samples} PCM
     *  samples. */
    public short[] decode(byte[] bits) {
        short[] pcm = new short[samples];
        decode(h, bits, pcm);
        return pcm;
    }

    /** Encode {@link #samples} PCM samples into one frame of {@link #bytes}
     *  bytes. */
    public byte[] encode(short[] pcm) {
        byte[] out = new byte[bytes];
        encode(h, pcm, out);
        return out;
    }

    @Override
    public synchronized void close() {
        // Zeroing the handle means repeated close calls free the native instance only once.
        if (h != 0) {
            destroy(h);
            h = 0;
        }
    }

    private static native long create(int mode);
    private static native void destroy(long h);
    private static native int samplesPerFrame(long h);
    private static native int bytesPerFrame(long h);
    private static native void decode(long h, byte[] bits, short[] pcm);
    private static native void encode(long h, short[] pcm, byte[] bits);
}
