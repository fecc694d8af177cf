/*
 * Follows the device position through LocationManager in two tiers. One listener, on the passive
 * provider plus slow network updates, runs from start to stop; a GPS listener is added only while
 * recent fixes show movement. Both feed onFix on the main looper, which compares each fix with an
 * anchor fix, records when movement was last seen, and adds or removes the GPS subscription. All
 * state is guarded by the instance lock, and stop resets it so that a later start begins from
 * scratch.
 */
package com.zalbemex;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Keeps the operator's coordinates fresh, spending little to do it.
 *
 *  - While running, listens on the `passive` provider and requests a network fix every
 *    2 minutes.
 *  - When movement is detected (reported speed, or distance from the last anchor fix), GPS is
 *    subscribed at a 5 s interval and stays on until no movement has been seen for 5 minutes,
 *    after which the subscription is removed.
 */
public final class PositionKeeper {

    /** How long GPS stays on after the last detected movement. */
    static final long STILL_AFTER_MS = 5 * 60_000L;
    /** Network provider polling interval. */
    static final long STILL_INTERVAL_MS = 2 * 60_000L;
    /** GPS interval while moving. */
    static final long MOVING_INTERVAL_MS = 5_000L;
    /** Distance that counts as movement for a GPS fix. */
    static final float GPS_MOVED_METRES = 50f;
    /** Distance that counts as movement for a non-GPS fix. */
    static final float OTHER_MOVED_METRES = 150f;
    /** Reported speed (m/s) at or above which the phone counts as moving. */
    static final float MOVING_SPEED_MS = 1.5f;

    private final Context ctx;
    private LocationListener net;          // passive + network: always on while running
    private LocationListener gps;          // on only after recent movement
    private boolean running;
    private long movedAt = -1;             // SystemClock.elapsedRealtime() of the last movement, -1 = none
    private Location anchor;               // previous fix, for the position-change movement test

    public PositionKeeper(Context ctx) { this.ctx = ctx.getApplicationContext(); }

    /** Registers the passive and network requests. */
    public synchronized void start() {
        // Repeated starts are ignored, so the listeners are never registered twice.
        if (running) return;
        running = true;
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            net = l -> onFix(l);
            try { // network can be absent
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        STILL_INTERVAL_MS, 0, net, Looper.getMainLooper());
            } catch (Throwable ignored) {}
            // Passive updates carry fixes requested by anyone on the device, at whatever rate they
            // arrive, without requesting new ones.
            lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0, net, Looper.getMainLooper());
        } catch (Throwable ignored) {}
    }

    /** Remove every request and the GPS subscription. */
    public synchronized void stop() {
        running = false;
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        try { if (net != null) lm.removeUpdates(net); } catch (Throwable ignored) {}
        try { if (gps != null) lm.removeUpdates(gps); } catch (Throwable ignored) {}
        // Clearing movedAt and anchor means a later start judges movement from a fresh first fix.
        net = null; gps = null; movedAt = -1; anchor = null;
    }

    /** Whether GPS is currently subscribed. */
    public synchronized boolean gpsOn() { return gps != null; }

    /**
     * Whether a fix counts as movement: a reported speed of at least MOVING_SPEED_MS, or a
     * distance from the anchor of at least GPS_MOVED_METRES (GPS fix) or OTHER_MOVED_METRES (other
     * fix).
     */
    static boolean movement(boolean hasSpeed, float speed, float movedMetres, boolean fromGps) {
        if (hasSpeed && speed >= MOVING_SPEED_MS) return true;
        // Example: a network fix 120 m from the anchor with no speed is not movement (120 < 150),
        // while a GPS fix 60 m away is (60 >= 50).
        return movedMetres >= (fromGps ? GPS_MOVED_METRES : OTHER_MOVED_METRES);
    }

    /** GPS is wanted while the last movement lies within STILL_AFTER_MS. */
    static boolean wantsGps(long movedAt, long nowElapsed) {
        // Example: movedAt 1,000,000 and now 1,200,000 give 200,000 < 300,000, so GPS stays on; at
        // 1,300,000 it goes off. A movedAt of -1 never wants GPS.
        return movedAt >= 0 && nowElapsed - movedAt < STILL_AFTER_MS;
    }

    private synchronized void onFix(Location fix) {
        if (!running || fix == null) return;
        long now = SystemClock.elapsedRealtime();
        // Movement: the reported speed when the provider has one, else position change
        // between fixes.
        float moved = anchor == null ? 0 : anchor.distanceTo(fix);
        boolean moving = movement(fix.hasSpeed(), fix.hasSpeed() ? fix.getSpeed() : 0f,
                moved, "gps".equals(fix.getProvider()));
        // The first fix only becomes the anchor and never sets movedAt, even with speed. After
        // that the anchor moves only on movement, so slow drift accumulates until it crosses the
        // distance threshold.
        if (anchor == null) anchor = fix;
        else if (moving) { movedAt = now; anchor = fix; }
        boolean gpsWanted = wantsGps(movedAt, now);
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // The GPS listener also feeds onFix, so its fixes keep extending movedAt while the device
        // moves. Once five minutes pass without movement, the next fix from either listener
        // removes it.
        if (gpsWanted && gps == null) {
            gps = l -> onFix(l);
            try { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    MOVING_INTERVAL_MS, 0,
                    gps, Looper.getMainLooper()); }
            catch (Throwable ignored) { gps = null; }   // provider absent: stay on the network rate
        } else if (!gpsWanted && gps != null) {
            try { lm.removeUpdates(gps); } catch (Throwable ignored) {}
            gps = null;
        }
    }
}
