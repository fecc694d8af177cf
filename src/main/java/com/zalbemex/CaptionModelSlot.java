/*
 * Keeps one AutoCloseable model open, tied to the name it was opened under, and offers static size
 * checks a caller can run before loading. load and free are synchronized on the slot, while
 * model(), name() and holds() read volatile fields without taking the lock. The claim/unclaim bit
 * is separate from that lock and load never touches it, so a caller wanting one loader at a time
 * must claim before loading and unclaim afterwards, including when loading throws.
 */
package com.zalbemex;

import java.util.concurrent.atomic.AtomicBoolean;

/** Holds at most one caption model at a time. Loading a model by name frees
 * any other held model first; reloading the held name is a no-op.
 *
 * The static fit checks decide whether a model of a given size may be loaded:
 * it must take no more than MAX_SHARE of the phone's RAM, and, where the
 * device total is known, leave HEADROOM_BYTES on top of it. */
public final class CaptionModelSlot<M extends AutoCloseable> {

    /** Largest share of the phone's RAM a model may need. */
    public static final double MAX_SHARE = 0.4;
    /** Headroom required above the model's need on the device (768 MiB). */
    public static final long HEADROOM_BYTES = 768L * 1024 * 1024;

    /**
     * Supplies the instance for a name; whatever it throws passes out of load unchanged.
     */
    public interface Opener<M> {
        M open(String name) throws Exception;
    }

    /** Smallest phone RAM on which a model needing needBytes passes fitsPhone. */
    public static long minPhoneBytes(long needBytes) {
        // Inverse of the MAX_SHARE test, rounded up: a need of 400 MiB gives 1000 MiB of phone
        // RAM.
        return (long) Math.ceil(needBytes / MAX_SHARE);
    }

    /** The MAX_SHARE check alone. Unknown values (<= 0) pass. */
    public static boolean fitsPhone(long needBytes, long phoneTotalBytes) {
        // A zero or negative value on either side counts as unknown, so this check cannot refuse
        // it.
        if (needBytes <= 0 || phoneTotalBytes <= 0) return true;
        return needBytes <= phoneTotalBytes * MAX_SHARE;
    }

    /** Does a model fit? It must pass fitsPhone and, when need and device
     * total are known, leave HEADROOM_BYTES beyond the device total plus any
     * extra headroom. */
    public static boolean fits(long needBytes, long phoneTotalBytes,
                               long deviceTotalBytes, long extraHeadroomBytes) {
        if (!fitsPhone(needBytes, phoneTotalBytes)) return false;
        // Example: need 1 GiB, device total 1.5 GiB, no extra: 1 GiB plus 768 MiB is 1.75 GiB,
        // above 1.5 GiB, so it fails; a negative extra counts as zero.
        return needBytes <= 0 || deviceTotalBytes <= 0
                || needBytes + HEADROOM_BYTES <= deviceTotalBytes + Math.max(0, extraHeadroomBytes);
    }

    private final Opener<M> opener;
    /** Single-flight bit taken by claim() and released by unclaim(). */
    private final AtomicBoolean loading = new AtomicBoolean();
    /**
     * Volatile so readers outside the lock see the latest model without synchronizing.
     */
    private volatile M model;
    private volatile String name;

    public CaptionModelSlot(Opener<M> opener) { this.opener = opener; }

    /** The loaded instance, or null. */
    public M model() { return model; }

    /** The loaded model's name, or null. */
    public String name() { return name; }

    /** Is the single-flight bit held? */
    public boolean isLoading() { return loading.get(); }

    /** Is a model loaded under the name {@code n}? */
    public boolean holds(String n) { return model != null && n != null && n.equals(name); }

    /** Take the single-flight bit; false if someone else holds it. */
    public boolean claim() { return loading.compareAndSet(false, true); }

    public void unclaim() { loading.set(false); }

    /** Load {@code n}, freeing any other instance first. Reloading the held
     * name is a no-op. If the opener throws, the slot stays empty and the
     * exception propagates. */
    public synchronized M load(String n) throws Exception {
        if (holds(n)) return model;
        // Closing the old model before opening the new one keeps at most one instance alive at any
        // moment.
        free();
        model = opener.open(n);
        name = n;
        return model;
    }

    /** Close and forget the held model, if any. Idempotent; close errors are ignored. */
    public synchronized void free() {
        M m = model;
        // Fields are cleared before close runs, so the slot already reads as empty even if close
        // throws.
        model = null;
        name = null;
        if (m != null) {
            try { m.close(); } catch (Exception ignored) {}
        }
    }
}
