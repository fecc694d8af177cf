/*
 * Turns periodic signal readings into logged coverage observations at the phone's position, and
 * judges transmit attempts on repeater channels. A two-second loop on the main thread keeps
 * location updates in step with the current channel and asks the host for a reading. Readings come
 * back through onRssi(), which feeds a per-channel noise floor when nothing is heard and stores a
 * deduplicated observation when the channel's signal is heard. onTxStart() and onTxEnd() bracket a
 * transmit. A long enough key-up then switches onRssi() into probe mode, schedules staggered
 * readings, and later stores a verdict judged against the noise floor.
 */
package com.zalbemex.radio.coverage;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zalbemex.ChannelStore;
import com.zalbemex.R;
import com.zalbemex.StationPosition;
import com.zalbemex.radio.i18n.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * While on, signal readings taken on a channel with coordinates become observations at the
 * phone's own position. On a repeater channel it also judges each key-up by probing for the
 * repeater's reply after the transmit ends.
 *
 * Readings are requested from the host through pollRssi() and arrive back in onRssi().
 */
public final class CoverageLogger {

    /**
     * Callbacks the logger uses to query and drive the radio. pollRssi() returns nothing directly;
     * its result arrives later through onRssi().
     */
    public interface Host {
        /** Radio connected and ready to measure. */
        boolean ready();

        /** A transmit is in progress. */
        boolean busyTx();

        /**
         * May return null; every caller here checks for it.
         */
        ChannelStore.Channel current();

        /** Whether the radio currently hears a signal. */
        boolean hearing();

        /** Whether the received tone matches the given channel. */
        boolean toneMatches(ChannelStore.Channel ch);

        /** Ask the host to take one reading. Result lands in onRssi(). */
        void pollRssi();

        /** A line for the user. */
        void event(String text);

        /** Same, from a catalogue message, passed on in English. */
        default void event(Msg m) {
            event(m.english());
        }
    }

    private final Context ctx;
    private final Host host;
    private final CoverageStore store;
    private final SharedPreferences prefs;
    /**
     * The poll loop, the probe polls, the verdict and the onData callbacks all run on the main
     * looper.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Volatile so that onRssi() and the poll loop see start() and stop() without taking the lock.
     */
    private volatile boolean on;
    /**
     * Non-null exactly while location updates are requested, which syncFix() relies on to decide
     * whether to start or stop them.
     */
    private LocationListener listener;
    private volatile Location fix;
    /**
     * Set when permission is refused, so syncFix() stops retrying; start() clears it.
     */
    private boolean denied;

    // dedupe: a run of readings on one channel at one spot is one observation
    private long lastRxAt;
    private String lastRxKey;
    private Location lastRxLoc;

    /**
     * Counts since this logger was created; nothing here resets them.
     */
    private volatile int sessionRx;
    private volatile int sessionTx;

    /** Readings taken while nothing was heard, per channel number; the noise floor for key-up judging. */
    private final Map<Integer, List<Integer>> quiet = new HashMap<>();
    /**
     * Readings gathered during a key-up probe, guarded by its own monitor because onRssi() and the
     * verdict task both touch it.
     */
    private final List<Integer> probe = new ArrayList<>();
    /**
     * While true, onRssi() diverts readings into probe and the poll loop skips its own reading.
     */
    private volatile boolean probing;
    /**
     * Zero means no transmit is in progress.
     */
    private long txStartAt;
    private final Set<String> noted = new HashSet<>(); // repeaters already written once by this logger

    private volatile Runnable onData;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            // stop() removes pending callbacks, and this check ends a run that was already
            // executing, so the loop does not reschedule itself.
            if (!on) return;
            // Run on every tick so that switching channels starts or stops location updates
            // without any other trigger.
            syncFix();
            // a poll that lands mid key-up would sample our own carrier and read as a strong signal
            if (host.ready() && !host.busyTx() && !probing) host.pollRssi();
            ui.postDelayed(this, 2000);
        }
    };

    public CoverageLogger(Context ctx, Host host) {
        // Keeps the application context, which outlives any activity passed in.
        this.ctx = ctx.getApplicationContext();
        this.host = host;
        this.store = new CoverageStore(this.ctx);
        this.prefs = this.ctx.getSharedPreferences("coverage", Context.MODE_PRIVATE);
    }

    public CoverageStore store() {
        return store;
    }

    /** Run on the UI thread whenever the log changes. */
    public void setOnData(Runnable r) {
        this.onData = r;
    }

    private void dataChanged() {
        // Read into a local once, so a setOnData() call between the null check and the post cannot
        // change what is posted.
        Runnable r = onData;
        if (r != null) ui.post(r);
    }

    public boolean enabled() {
        return prefs.getBoolean("log", false); // off by default
    }

    public boolean running() {
        return on;
    }

    public int sessionRx() {
        return sessionRx;
    }

    public int sessionTx() {
        return sessionTx;
    }

    public Location fix() {
        return fix;
    }

    public void setEnabled(boolean enable) {
        // The choice is persisted for resume() and applied at once.
        prefs.edit().putBoolean("log", enable).apply();
        if (enable) start();
        else stop();
    }

    public void resume() {
        if (enabled()) start();
    }

    public synchronized void start() {
        // Calling start() twice has no effect; removing the poll before posting it ensures only
        // one loop ever runs.
        if (on) return;
        on = true;
        denied = false; // each start tries the location permission again
        syncFix();
        ui.removeCallbacks(poll);
        ui.post(poll);
    }

    public synchronized void stop() {
        on = false;
        ui.removeCallbacks(poll);
        stopFix();
    }

    /** A position is wanted while running on a channel that has coordinates. */
    static boolean wantsFix(boolean on, ChannelStore.Channel ch) {
        return on && target(ch);
    }

    /** Location updates run only while a position is wanted and permission was not denied. */
    private synchronized void syncFix() {
        // Update requests are made only on a false-to-true change of want and removed only on a
        // true-to-false change, so repeated ticks do not request again.
        boolean want = wantsFix(on, host.current()) && !denied;
        if (want && listener == null) startFix();
        else if (!want && listener != null) stopFix();
    }

    @SuppressWarnings("MissingPermission") // a SecurityException is caught below
    private void startFix() {
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            listener = loc -> {
                // a non-GPS fix within 10 s of a held GPS fix does not replace it
                Location held = fix;
                // Example: a GPS fix held at 0 s makes a network fix at 4 s be ignored, but a
                // network fix at 12 s replaces it.
                if (held != null
                        && !LocationManager.GPS_PROVIDER.equals(loc.getProvider())
                        && LocationManager.GPS_PROVIDER.equals(held.getProvider())
                        && loc.getElapsedRealtimeNanos() - held.getElapsedRealtimeNanos() < 10_000_000_000L) {
                    return;
                }
                fix = loc;
            };
            try {
                // GPS every 2 s with no minimum distance, delivered on the main looper like the
                // poll loop.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 0, listener, Looper.getMainLooper());
            } catch (IllegalArgumentException ignored) {
                // provider not available
            }
            try {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 0, listener, Looper.getMainLooper());
            } catch (IllegalArgumentException ignored) {
                // provider not available
            }
            // start from the best position already known
            Location best = StationPosition.best(ctx);
            if (best != null) fix = best;
        } catch (SecurityException e) {
            listener = null;
            this.denied = true; // stop asking on every poll
            host.event(Msg.of(R.string.packet_cov_event_no_permission));
        } catch (Throwable ignored) {
            // no location service: logging simply gets no position
        }
    }

    private void stopFix() {
        try {
            if (listener != null) {
                ((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
            }
        } catch (Throwable ignored) {
        }
        // Cleared even if removal failed, so a later syncFix() can start updates again.
        listener = null;
    }

    /** Observations are logged only against a channel that has coordinates. */
    static boolean target(ChannelStore.Channel ch) {
        // Coordinates of exactly 0,0 count as none, so such a channel is never logged.
        return ch != null && (ch.lat != 0 || ch.lon != 0);
    }

    /** A channel with coordinates whose transmit frequency differs from its receive frequency. */
    static boolean repeaterChannel(ChannelStore.Channel ch) {
        // Example: receive and transmit frequencies that differ give a repeater, while a zero
        // transmit frequency counts as simplex.
        return target(ch) && ch.txFreq != ch.rxFreq && ch.txFreq > 0;
    }

    /** The current fix, or null if it is too old or too inaccurate to log. */
    private Location usableFix() {
        Location f = fix;
        if (f == null) return null;
        // The age is measured on the elapsed-realtime clock, so wall-clock changes do not affect
        // it; a fix without accuracy is passed in as 0.
        long ageMs = (android.os.SystemClock.elapsedRealtimeNanos() - f.getElapsedRealtimeNanos()) / 1_000_000;
        if (!CoverageMath.fixUsable(f.hasAccuracy() ? f.getAccuracy() : 0f, ageMs)) return null;
        return f;
    }

    private String key(ChannelStore.Channel ch) {
        // The key depends on receive frequency and coordinates only, so channels pointing at the
        // same repeater share one key.
        String key = CoverageMath.repeaterKey(ch.rxFreq, ch.lat, ch.lon);
        // add() returns true only the first time a key is seen by this logger.
        if (noted.add(key)) {
            // one store write per repeater, not one per reading
            store.noteRepeater(key, ch.name, ch.rxFreq, ch.txFreq, ch.lat, ch.lon);
        }
        return key;
    }

    /** Receives the host's readings, for both the regular poll and the key-up probes. */
    public void onRssi(int rssi) {
        // -999 means the host had no reading.
        if (!on || rssi == -999) return;

        if (probing) {
            if (host.busyTx()) return; // that reading was our own carrier
            synchronized (probe) {
                probe.add(rssi);
            }
            return; // a probe reading never doubles as a session observation
        }
        if (host.busyTx()) return; // that reading was our own carrier
        ChannelStore.Channel ch = host.current();
        if (ch == null) return;
        // a continuous station is credited on its frequency alone
        boolean continuous = target(ch) && CoverageMath.continuousStation(ch.rxFreq);

        if (!host.hearing() && !continuous) {
            // nothing heard: keep the last 15 readings as this channel's noise floor
            synchronized (quiet) {
                // The floor is kept by channel number and is later read by onTxEnd() for the same
                // channel.
                List<Integer> floor = quiet.get(ch.number);
                if (floor == null) {
                    floor = new ArrayList<>();
                    quiet.put(ch.number, floor);
                }
                floor.add(rssi);
                while (floor.size() > 15) floor.remove(0);
            }
            return;
        }
        if (!target(ch)) return;
        // otherwise only a signal with the channel's tone counts
        if (!continuous && !host.toneMatches(ch)) return;

        Location f = usableFix();
        if (f == null) return;

        String key = key(ch);
        long now = System.currentTimeMillis();
        // Example: the same key 3 s after the last observation and 10 m away is dropped, but 30 m
        // away it is logged.
        if (key.equals(lastRxKey) && now - lastRxAt < 5_000
                && lastRxLoc != null && lastRxLoc.distanceTo(f) < 25) {
            return; // holding still on one channel is noise
        }
        lastRxKey = key;
        lastRxAt = now;
        lastRxLoc = f;
        // The store gets a wall-clock time, which the exports print as UTC.
        store.addRx(key, f.getLatitude(), f.getLongitude(), f.getAccuracy(), rssi, now);
        sessionRx++;
        dataChanged();
    }

    public void onTxStart() {
        // Elapsed realtime keeps the measured transmit length unaffected by clock changes.
        txStartAt = android.os.SystemClock.elapsedRealtime();
    }

    public void onTxEnd() {
        // An end without a matching start is ignored.
        if (!on || txStartAt == 0) return;
        long txMs = android.os.SystemClock.elapsedRealtime() - txStartAt;
        // Reset at once so a second end call cannot judge the same transmit twice.
        txStartAt = 0;
        ChannelStore.Channel ch = host.current();
        // only a long enough key-up on a repeater channel is judged
        if (!repeaterChannel(ch) || txMs < CoverageMath.MIN_TX_MS || probing) return;

        Location f = usableFix();
        if (f == null) return;
        int floor;
        synchronized (quiet) {
            // The floor comes from the quiet readings gathered before this transmit.
            floor = CoverageMath.floor(quiet.get(ch.number));
        }
        synchronized (probe) {
            // Cleared before probing is set, so no stale readings from an earlier probe enter the
            // judgement.
            probe.clear();
        }
        probing = true;
        // staggered polls collect several readings after the transmit
        for (long at : CoverageMath.PROBE_MS) ui.postDelayed(host::pollRssi, at);
        // Runs 300 ms after the last scheduled probe poll, leaving time for that reading to
        // arrive.
        ui.postDelayed(() -> {
            List<Integer> got;
            synchronized (probe) {
                got = new ArrayList<>(probe);
            }
            // Cleared only after the copy, so later readings return to the normal path.
            probing = false;
            if (!on) return;
            int verdict = CoverageMath.judgeKeyup(got, floor);
            // Stays -999 when no probe reading arrived.
            int peak = -999;
            for (int r : got) peak = Math.max(peak, r);
            // Uses the channel captured when the transmit ended, even if the user has switched
            // channels since.
            String key = key(ch);
            store.addTx(key, f.getLatitude(), f.getLongitude(), f.getAccuracy(),
                    ch.power, txMs, verdict, peak, floor, System.currentTimeMillis());
            sessionTx++;
            dataChanged();
            // Verdicts other than 1 or 0 are stored but produce no event.
            if (verdict == CoverageMath.KEYED) {
                host.event(Msg.of(R.string.packet_cov_event_keyed, ch.name, peak, CoverageMath.sUnits(peak)));
            } else if (verdict == CoverageMath.NO_REPLY) {
                host.event(Msg.of(R.string.packet_cov_event_no_reply, ch.name));
            }
        }, CoverageMath.PROBE_MS[CoverageMath.PROBE_MS.length - 1] + 300);
    }
}
