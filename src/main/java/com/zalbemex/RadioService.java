/*
 * The foreground service that owns the radio link. It picks the module engine and the audio path
 * from the device profile, brings them up on a worker thread, and turns what the engine reports
 * (RadioEngine.Events, Kv4pEngine.Host) into state, history and listener calls on the main thread.
 * On top of the link it keeps the tuning (channels, zones, VFO, scan, roaming), the soft squelch,
 * keying with its limits, the status notification, the DMR texts and the data modes, and it answers
 * the screens, the widget, the car surfaces, the scheduler, the web host and the bench broadcast.
 * Radio commands run one at a time on the "radio-io" thread; listeners are called on the main
 * thread. Sections: lifecycle and link; engine reports; tuning, scan and keying; messages; modes;
 * car, media, widget and schedules; firmware and restrictions; bench.
 */
package com.zalbemex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;

import com.solravio.Forms;
import com.solravio.PageReply;
import com.solravio.PagerSpec;
import com.solravio.Pocsag;
import com.solravio.SatTrack;
import com.zalbemex.radio.coverage.CoverageLogger;
import com.zalbemex.radio.car.RadioCallService;
import com.zalbemex.radio.i18n.Msg;
import com.zalbemex.radio.media.RadioMedia;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.web.WebHost;
import com.zalbemex.radio.winlink.Winlink;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

public class RadioService extends Service implements RadioEngine.Events, Kv4pEngine.Host {

    private static final String TAG = "RadioService";

    /** The live instance, set in onCreate and cleared in onDestroy; null while none runs. */
    public static volatile RadioService running;
    /** Set while exit runs; MainActivity clears it on a fresh launch. */
    public static volatile boolean exiting;
    /** Bench switches set by DiagReceiver: no RSSI polling, no pause before texts, the receive
     *  watch interval (0 = the normal one). */
    public static volatile boolean benchNoPoll, benchNoSendPause;
    public static volatile int benchRxWatchMs;

    /** The status notification's id. */
    static final int NOTIFY_ID = 1;
    /**
     * Accepted by onStartCommand as a request to bring the link up. It is also the action of the
     * activity intent that lost() puts in its notice, so tapping that notice reaches MainActivity
     * with this action.
     */
    static final String ACTION_RECONNECT = "com.zalbemex.radio.action.RECONNECT";

    // ===================================================================================
    // Nested types
    // ===================================================================================

    /** What onBind hands to MainActivity. */
    public final class LocalBinder extends Binder {
        /**
         * Hands out the service instance itself, not a proxy. A bound screen therefore calls the
         * service's methods directly on its own thread, and the methods that talk to the module
         * queue that work on radio-io themselves.
         */
        public RadioService get() { return RadioService.this; }
    }

    /**
     * What the screens and the web host follow. Every call arrives on the main thread.
     */
    public interface Listener {
        /**
         * Receives the very channel object held in current, not a copy. It is called after every
         * tune, when the link comes up with a channel, and after a talkgroup pick.
         */
        void onChannel(ChannelStore.Channel c);
        /**
         * Called with true from receptionStarted and false from receptionEnded. Both return early
         * when rx already has that value, so each reception gives one true and one false.
         */
        void onRx(boolean on);
        /**
         * Called from txStarted and txStopped, which are guarded by tx the same way. Each
         * transmission gives exactly one true and one false, whether the key came from the user, a
         * mode or the radio.
         */
        void onTx(boolean on);
        /** A signal reading in dBm. */
        void onRssi(int dbm);
        /** The peak of a block of received audio, 0..32767. */
        void onAudioLevel(int level);
        /**
         * on tells whether captions run. live is the partial text or a status message. sentence is
         * the last finished sentence, which the service keeps in captionLine.
         */
        void onCaption(boolean on, String live, String sentence);
        /**
         * Gets the line built by callerLine(), which is empty while no DMR id is known for the
         * call.
         */
        void onCaller(String line);
        /**
         * Gets the localised text of each history row. For a finished caption it gets the text
         * with the speaker's name in front.
         */
        void onHistory(String line);
        /**
         * Sent by locationTick only when a new position has come in, with the summary
         * PositionSheet builds for it.
         */
        void onLocation(String summary);
        /**
         * One snapshot built by fireModes: every value is read once before the listeners run. zone
         * is the display name from zoneName(), so "all channels" appears as the localised label.
         */
        void onModes(boolean softSq, int softSqLevel, boolean squelchOpen, boolean monitor,
                     boolean record, boolean scanning, boolean holding, String zone);
        /** A received DMR text: the sender's id and the call type. */
        void onSms(int peer, int type, String text);
        /**
         * True when the text in flight ends with status 1 or 4. False for status 2 (failed) or 3
         * (no answer within 20 s).
         */
        void onSmsResult(boolean ok);
        /**
         * Receives every state setLink stores, including the reason texts openLink returns, such
         * as "no root" or "kv4p usb permission".
         */
        void onLink(String state);
        /**
         * Only called while setUiLog(true) is in force. The line carries its HH:mm:ss.SSS stamp.
         */
        void onLog(String line);
        /**
         * Fired whenever the channels, zones or their visibility may have changed. Listeners
         * re-read visibleChannels() or zoneChannels() rather than getting the list passed in.
         */
        default void onChannels() {}
        /**
         * Fired when the link comes up without a current channel, or when deletions or an exit
         * from the VFO leave no tunable channel to move to.
         */
        default void onNoChannel() {}
        /**
         * Fired after link-up while stockImportPending() holds. The offer is answered through
         * answerStockImport.
         */
        default void onStockImportOffer() {}
        /**
         * One band scope sweep: point i lies at fromHz + i * stepHz, with dbm holding one reading
         * per point.
         */
        default void onScope(int fromHz, int stepHz, float[] dbm) {}
        /**
         * Receives the scope's own state text, such as progress or a stop reason, as BandScope
         * reports it.
         */
        default void onScopeState(String state) {}
        /**
         * Gets a clone of the analyser's bins, at most one every 100 ms, and only while the
         * receive squelch is open.
         */
        default void onSpectrum(float[] bins) {}
        /** A pager or M17 text was filed under this thread key. */
        default void onPage(String from, String text) {}
        /**
         * The second kv4p radio or its connection state changed. Listeners query second() and
         * dualSummary() for details.
         */
        default void onSecondRadio() {}
        /**
         * Fired after each firmware update check ends, whatever it found.
         */
        default void onFirmwareUpdate() {}
    }

    /** A satellite pass being worked: mode 1 ISS APRS, 2 ISS SSTV, 0 voice. */
    public static class SatState {
        /**
         * Copied from the satellite's mode. aprsMonitorHz and the packet host compare it with 1
         * and 2 to pick the ISS behaviour.
         */
        public int mode;
        /** True before the pass comes over the horizon. */
        public boolean waiting;
        /**
         * The pass's start and end in epoch milliseconds. satTick ends the tracking once the clock
         * passes los, and issBeacon names aos while the pass is still waiting.
         */
        public long aos, los;
        /**
         * The highest elevation of the pass, as SatTrack computed it for the pass list.
         */
        public double maxEl;
        /** The latest look angles; null before the pass. */
        public SatTrack.Look look;
        /** The Doppler-corrected frequencies and the nominal one. */
        public long rxHz, txHz, nominalHz;
        /**
         * Set when the satellite is listen-only or its uplink lies outside the profile's bands.
         * txHz then stays 0, the VFO transmits on the receive frequency, and issBeacon refuses.
         */
        public boolean listenOnly;
        /**
         * The satellite's own name, or the orbit's when that is empty. It names the parked VFO
         * during the pass.
         */
        public String name;
    }

    /** A DMR reception event for the audio checks: "start", "stop" or "caller". */
    public static class DmrEvent {
        /**
         * Wall-clock creation time. dmrEventsSince keeps the events whose ts is at or after the
         * time asked for.
         */
        public long ts;
        /**
         * One of "start", "stop" or "caller". receptionStarted, receptionEnded and callerInfo add
         * one of each kind.
         */
        public String kind;
        /** Received audio bytes so far, at "stop". */
        public long pcmBytes;
        /** 1 group, 2 all-call, else private. */
        public int type;
        /**
         * For a "caller" event, target is the channel's transmit contact and caller the reported
         * id. A "stop" event fills caller only, with the id still known at the end.
         */
        public int target, caller;

        /**
         * Stamps the event with the wall clock at creation.
         */
        DmrEvent(String kind) { this.kind = kind; ts = System.currentTimeMillis(); }
    }

    /** What an emergency call did. */
    public static class Sos {
        /**
         * True when at least one of the DMR text, the APRS position or the APRS status message
         * went out.
         */
        public boolean sent;
        /**
         * The lines of what went out, joined by newlines, or the single reason nothing did.
         */
        public String text;
    }

    // ===================================================================================
    // State
    // ===================================================================================

    private final LocalBinder binder = new LocalBinder();
    /**
     * The main-thread handler. Listener calls, the poll and location loops, scan and satellite
     * ticks, the fox beacon, the SMS time-out and delayed notices all run through it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** Radio commands, one at a time. */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> new Thread(r, "radio-io"));
    /**
     * Copy-on-write, so fire can iterate on the main thread while a screen adds or removes itself
     * from another thread.
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The last 500 stamped log lines. It is guarded by its own monitor, since log is called from
     * the worker, decoder and main threads.
     */
    private final ArrayDeque<String> logRing = new ArrayDeque<>();
    /**
     * Set by setUiLog. While false, log lines reach only logcat, ProblemLog and the ring, not the
     * listeners.
     */
    private volatile boolean uiLog;

    /**
     * Tracks heat for the screens. txRefusal and key() read the battery temperature through
     * ThermalGuard's static helper instead.
     */
    public final ThermalGuard thermal = new ThermalGuard();
    /**
     * The "radio" preferences. They hold the switches readSettings loads plus flags such as
     * radioUp, recordWas, ran.<profile id> and the stock-firmware stamps.
     */
    private SharedPreferences prefs;
    private ChannelStore store;
    /**
     * Detected in onCreate and again at every openLink, so a changed profile takes effect on the
     * next bring-up without a restart.
     */
    private volatile DeviceProfile profile;
    /**
     * Null while the link is closed. Readers copy it to a local first, because closeLink may clear
     * it at any moment from the worker thread.
     */
    private volatile ModuleEngine engine;
    /**
     * Null until startAudio runs and again after closeLink. Like engine, it is always copied to a
     * local before use.
     */
    private volatile AudioBackend audio;
    /** Link state text: "stopped", "starting", "ready", or why it is down. */
    private volatile String link = "stopped";
    /**
     * True between afterLinkUp and closeLink. isReady also needs engine to be set, so a
     * half-closed link counts as not ready.
     */
    private volatile boolean ready;
    /**
     * Set while a bring-up job is queued or running, so a second bringUp call returns at once
     * instead of opening the port twice.
     */
    private volatile boolean bringing;
    /**
     * Null until the module answers a version query. readModuleTag clears it so that its wait ends
     * only on a fresh answer.
     */
    private volatile String moduleVersion;
    /**
     * audioError keeps the message of a failed audio path choice. audioStartResult keeps the last
     * text startRx, stopRx or startTx returned.
     */
    private volatile String audioError, audioStartResult;
    /**
     * Set once startForeground succeeded. refreshSurfaces only re-posts the status notification
     * after that.
     */
    private volatile boolean foreground;
    /**
     * Built in onCreate and started there; the range station can start it again when it needs
     * location updates.
     */
    private PositionKeeper position;
    /**
     * Decides per title plus text whether notifyUser posts now, later, or drops the notice.
     */
    private final NotifyGate notifyGate = new NotifyGate();
    /**
     * Remembers the charge-blocked state between battery broadcasts and turns each broadcast into
     * show, refresh, clear or low events.
     */
    private final ChargeNote chargeNote = new ChargeNote();

    // ===================================================================================
    // Lifecycle
    // ===================================================================================

    @Override
    public void onCreate() {
        // The service's own setup follows the platform's, in an order where each step finds what
        // it reads already prepared.
        super.onCreate();
        // Set before anything else, so code that reaches the service through running finds it
        // during the rest of start-up.
        running = this;
        // Private preferences named "radio". Nearly every switch below, and the link flags, live
        // here.
        prefs = getSharedPreferences("radio", MODE_PRIVATE);
        // The registry is initialised before detect, which then finds the device's profile.
        ProfileRegistry.init(this);
        profile = DeviceProfile.detect();
        // The channel store is opened before restrictionChanged and readSettings, which both read
        // zones and channels from it.
        store = new ChannelStore(this);
        // Computes the managed-mode restriction before anything reads it. restriction stays null
        // until this runs, and channelVisible and modeAllowed dereference it. At this point
        // current is null and zoneId still 0, so only the restriction itself and the onChannels
        // notice take effect.
        restrictionChanged();
        // The notification channels must exist before promoteForeground or notifyUser post on
        // them.
        createChannels();
        // Loads the stored switches before createModes and before the link comes up. writeChannel,
        // the scanner and the captions use zoneId, the soft squelch settings and monitor as loaded
        // here.
        readSettings();
        // Position tracking is built before the location loop below first asks for a position.
        position = new PositionKeeper(this);
        // A failure to start position updates is swallowed, so the service still starts without
        // location.
        try { position.start(); } catch (Throwable ignored) {}
        // Builds the scanner, packet engine, scope, stations and coverage logger that ride on the
        // link, before any link exists.
        createModes();
        // Schedules are armed again at every start: an alarm is lost when the process dies.
        Scheduler.arm(this);
        // Telecom places the car's talk call only on a registered account.
        RadioCallService.register(this);
        // Asks the profile registry for fresh profile data; the result is used from the next
        // detect on.
        ProfileRegistry.maybeFetch();
        // Registering for the sticky battery broadcast delivers the current charge state at once.
        registerBattery();
        // Starts following the car connection, so a phone already in the car is seen during
        // start-up.
        watchCar();
        // Starts the 30-second location loop. It reschedules itself until onDestroy removes it.
        ui.post(locationTick);
        // The browser host is only started when it was enabled; web() creates it either way.
        if (web().enabled()) web().start();
        // The log line names the profile id and where the profile came from.
        log("service created, profile " + profile.id + " (" + profile.source + ")");
    }

    /**
     * Every start request lands here, whether from the system, the widget or a screen.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: the notification must go up at once.
        promoteForeground();
        // The system passes a null intent only when it recreates a START_STICKY service after
        // killing its process, so that case alone counts as a restart.
        boolean restart = intent == null;
        // An explicit bring-up request or a reconnect action starts the link only when it is not
        // already up. bringUp also ignores calls while a bring-up is in progress.
        if (intent != null && (intent.getBooleanExtra("bringUp", false)
                || ACTION_RECONNECT.equals(intent.getAction()))) {
            // Nothing else in the intent is read here.
            if (!ready) bringUp();
        } else if (restart) {
            // The plan asks for root, which can take a while: off the main thread.
            io.execute(this::restartAfterKill);
        }
        // Asks the system to recreate the service after a kill. That later arrives here with the
        // null intent handled above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    /**
     * Tears down in an order that stops the keying modes before the link they use is closed.
     */
    @Override
    public void onDestroy() {
        // Cleared first, so delayed jobs that check running == this, such as the reconnect posted
        // by lost(), stop acting on this instance.
        running = null;
        // Stops the location loop and a pending managed-mode re-lock from firing on a dead
        // service.
        ui.removeCallbacks(locationTick);
        ui.removeCallbacks(relock);
        // A failure to stop position updates is ignored, so teardown goes on.
        try { position.stop(); } catch (Throwable ignored) {}
        // Releases every mode that keys the radio or holds audio before the engine goes, so
        // nothing keys a closing link.
        stopModes();
        // The helpers are only stopped if they were ever created; web and the others may still be
        // null.
        if (web != null) web.stop();
        if (packet != null) packet.shutdown();
        if (coverage != null) coverage.stop();
        if (netWatch != null) netWatch.stop();
        if (captions != null) captions.release();
        // The car observer was only set when watching the car connection succeeded.
        if (carObserver != null) carType.removeObserver(carObserver);
        unregisterBattery();
        // Closes without powering the module off, and directly on the main thread rather than
        // through io.
        closeLink(false);
        // shutdown lets jobs already queued on radio-io finish, but it accepts no new ones.
        io.shutdown();
        // Hands the widget a null service, as running now is.
        RadioWidget.refresh(this, null);
        super.onDestroy();
    }

    /**
     * The system started us again after it had killed the process. What to do is ServiceRestart's
     * plan: bring the link up again, or ask the user to open the app.
     */
    private void restartAfterKill() {
        // radioUp is set true in afterLinkUp and false by shutDown and exit, so it tells whether
        // the link was up when the process died.
        boolean wasUp = prefs.getBoolean("radioUp", false);
        // For kv4p profiles: a USB board is attached and the app already holds permission for it.
        // No permission is requested from here.
        boolean usb = profile.kv4p() && com.zalbemex.radio.kv4p.Kv4pUsb.find(this) != null
                && com.zalbemex.radio.kv4p.Kv4pUsb.hasPermission(this,
                com.zalbemex.radio.kv4p.Kv4pUsb.find(this));
        // The system restarts only a service the user did not exit, so the restart is allowed.
        ServiceRestart.Plan plan = ServiceRestart.plan(profile.supported || profile.kv4p(), true, profile.protocol != null,
                RootSetup.haveRoot(), wasUp, profile.kv4p() ? usb : profile.verified, !profile.kv4p() || usb);
        // The chosen plan is logged, whichever it is.
        log("restarted by the system: " + plan);
        // Recording comes back only when the plan allows it and it was on before. recordWas is
        // written by every setRecord call.
        if (ServiceRestart.restoreRecord(plan, prefs.getBoolean("recordWas", false))) setRecord(true);
        // pendingResume is set before bringUp, so afterLinkUp's resumeModes restores the saved
        // listening modes with the restart wording.
        if (plan == ServiceRestart.Plan.BRING_UP) {
            pendingResume = ListeningResume.Reason.RESTART;
            history("info", Msg.of(R.string.service_restart_reattached));
            bringUp();
        } else if (plan == ServiceRestart.Plan.ASK_TO_OPEN) {
            // With the ASK_TO_OPEN plan, an alert with an open-app action is posted under
            // ServiceRestart.NOTIFY_ID. appLaunched cancels it by the same id on the next launch.
            NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_ALERTS)
                    .setSmallIcon(R.drawable.ic_stat_radio)
                    .setContentTitle(Txt.s(R.string.service_restart_notify_title))
                    .setContentText(Txt.s(R.string.service_restart_notify_text))
                    .setAutoCancel(true)
                    .setContentIntent(RadioWidget.openApp(this))
                    .addAction(0, Txt.s(R.string.service_restart_open_app), RadioWidget.openApp(this));
            // Any other plan posts nothing and leaves the link down.
            nm().notify(ServiceRestart.NOTIFY_ID, b.build());
        }
    }

    // ===================================================================================
    // Notification
    // ===================================================================================

    static final String CH_RADIO = "radio", CH_ALERTS = "alerts", CH_NETS = "nets", CH_PACKET = "packet";

    /**
     * Looked up fresh at each call; callers guard with try or a null check where a failure
     * matters.
     */
    private NotificationManager nm() { return (NotificationManager) getSystemService(NOTIFICATION_SERVICE); }

    /**
     * Creates four channels: the ongoing status at low importance, alerts at high, nets and packet
     * at default. Creating a channel that already exists only updates its name, so this runs at
     * each start.
     */
    private void createChannels() {
        NotificationManager n = nm();
        // Without a notification manager nothing is created, and later posts fail quietly inside
        // their try blocks.
        if (n == null) return;
        n.createNotificationChannel(new NotificationChannel(CH_RADIO,
                Txt.s(R.string.service_channel_radio), NotificationManager.IMPORTANCE_LOW));
        n.createNotificationChannel(new NotificationChannel(CH_ALERTS,
                Txt.s(R.string.service_channel_alerts), NotificationManager.IMPORTANCE_HIGH));
        n.createNotificationChannel(new NotificationChannel(CH_NETS,
                Txt.s(R.string.service_channel_nets), NotificationManager.IMPORTANCE_DEFAULT));
        n.createNotificationChannel(new NotificationChannel(CH_PACKET,
                Txt.s(R.string.service_channel_packet), NotificationManager.IMPORTANCE_DEFAULT));
    }

    /** The status notification: channel, link or scan state, and prev/next/scan/exit. */
    private Notification buildNotification() {
        // Reads current once, so the text stays consistent if another thread retunes meanwhile.
        ChannelStore.Channel c = current;
        String text;
        // Until the link is ready, the text shows the link state, for example "starting" or a
        // failure reason such as "no root".
        if (!ready) text = Txt.s(R.string.service_radio_link, link);
        else if (c == null) text = Txt.s(R.string.service_notif_idle);
        else text = c.number + " · " + c.name + " · " + Txt.freqMhz(c.rxFreq, 4) + " MHz";
        // Scanning replaces the channel line, because the scanner's quiet retunes change current
        // with every dwell.
        if (scanning()) text = Txt.s(R.string.service_scanning_zone, zoneName());
        // Ongoing and alerting only once, so redraws after each state change stay silent. Tapping
        // it opens the app.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_RADIO)
                .setSmallIcon(R.drawable.ic_stat_radio)
                .setContentTitle(Txt.s(R.string.service_notif_title))
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(RadioWidget.openApp(this));
        // Prev, next and scan appear only while the link is ready. Exit appears always.
        if (ready) {
            b.addAction(0, Txt.s(R.string.service_notif_prev), RadioWidget.command(this, RadioWidget.CMD_PREV, 1));
            b.addAction(0, Txt.s(R.string.service_notif_next), RadioWidget.command(this, RadioWidget.CMD_NEXT, 2));
            // The scan action's label follows the scan state, so the same button stops a running
            // scan.
            b.addAction(0, Txt.s(scanning() ? R.string.service_notif_stop_scan
                    : R.string.service_notif_scan), RadioWidget.command(this, RadioWidget.CMD_SCAN, 3));
        }
        // Exit is added last, after the link-dependent actions.
        b.addAction(0, Txt.s(R.string.service_notif_exit), RadioWidget.command(this, RadioWidget.CMD_EXIT, 5));
        // Built fresh each time; refreshSurfaces and promoteForeground post the result under
        // NOTIFY_ID.
        return b.build();
    }

    /**
     * Goes foreground with the status notification. MainActivity calls it again once permissions
     * may have changed, since the microphone and location types need their grants.
     */
    public void promoteForeground() {
        // The notification is built before the try, so both attempts post the same one.
        Notification n = buildNotification();
        try {
            // Only the types the manifest declares may be asked for.
            int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
            // Connected-device is always asked for. Location is added only when fine location is
            // granted, since asking for a type whose permission is missing throws.
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
            // Posting under NOTIFY_ID makes this the status notification that refreshSurfaces
            // later replaces.
            startForeground(NOTIFY_ID, n, type);
            // foreground is set only after success, so refreshSurfaces never posts the status
            // notification before the service is foreground.
            foreground = true;
        } catch (Throwable t) {
            // Any failure with types is logged and followed by the plain two-argument call.
            Log.w(TAG, "startForeground with types: " + t);
            // The typeless call is the last attempt; if it fails too, the service runs without
            // being foreground.
            try {
                startForeground(NOTIFY_ID, n);
                foreground = true;
            } catch (Throwable t2) {
                // Both failures are only logged.
                Log.w(TAG, "startForeground: " + t2);
            }
        }
    }

    /** Redraws the notification, the widget and the media session after a state change. */
    private void refreshSurfaces() {
        // Posted to the main thread, so it can be called from radio-io and decoder threads. The
        // status notification is only redrawn once the service is foreground.
        ui.post(() -> {
            if (foreground) try { nm().notify(NOTIFY_ID, buildNotification()); } catch (Throwable ignored) {}
            // The widget is handed the live instance, or null once onDestroy has cleared running.
            RadioWidget.refresh(this, running);
            // The media session is only updated while the car shows it or the phone is in the car.
            if (carMedia || inCar) updateMedia();
        });
    }

    /** The first bind after a fresh launch: clears the restart notice, checks auto-start and app updates. */
    public void appLaunched() {
        // A fresh launch ends any earlier exit, so the delayed reconnect in lost() may act again.
        exiting = false;
        // The restart notice from restartAfterKill is no longer needed once the app is open.
        nm().cancel(ServiceRestart.NOTIFY_ID);
        // The auto-start check runs on the worker, not on the main thread.
        io.execute(() -> {
            int flag = AutoStartNotice.read(this);
            // A flag that clears the shown mark lets the notice come back later. Otherwise it is
            // shown at most once, since autoStartShown is set before posting.
            if (AutoStartNotice.clearsShown(flag)) prefs.edit().remove("autoStartShown").apply();
            // The notice goes up only when boot ownership is on, the phone's auto-start state
            // calls for it and it was not shown before.
            if (AutoStartNotice.shouldNotify(ownAtBoot(), flag, prefs.getBoolean("autoStartShown", false))) {
                prefs.edit().putBoolean("autoStartShown", true).apply();
                notifyUser(Txt.s(R.string.service_autostart_title), Txt.s(R.string.service_autostart_off_text), true);
                history("warn", Msg.of(R.string.service_autostart_off));
            }
        });
        // The update check gets a supplier that reports true while transmitting or loading
        // firmware. It runs on its own thread.
        new Thread(() -> AppUpdateCheck.run(this, () -> tx || firmwareLoading, true), "app-update").start();
    }

    // ===================================================================================
    // Listeners, log, history, notices
    // ===================================================================================

    public void addListener(Listener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }

    /**
     * Removing a listener that was never added does nothing.
     */
    public void removeListener(Listener l) { listeners.remove(l); }

    /** Calls every listener on the main thread. */
    private void fire(Consumer<Listener> call) {
        // Each listener runs inside its own try, so one failing screen does not keep the others
        // from the event.
        Runnable r = () -> {
            for (Listener l : listeners) {
                try { call.accept(l); } catch (Throwable t) { Log.w(TAG, "listener: " + t); }
            }
        };
        // Runs inline when already on the main thread, which keeps order with code that follows
        // the fire call. Otherwise it posts to the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else ui.post(r);
    }

    /**
     * The switch only gates the onLog calls; the ring, logcat and ProblemLog always get the line.
     */
    public void setUiLog(boolean on) { uiLog = on; }

    /** Appends a line to the service log and a recording problem log; screens that asked see it through onLog. */
    public void log(String line) {
        // Stamped as TxReport.logSince cuts the log: HH:mm:ss.SSS.
        String l = String.format(Locale.US, "%tT.%<tL ", System.currentTimeMillis()) + line;
        // Each append drops the oldest lines beyond 500, so the ring never holds more.
        synchronized (logRing) {
            logRing.addLast(l);
            while (logRing.size() > 500) logRing.removeFirst();
        }
        // Logcat and ProblemLog get the bare text without the stamp.
        Log.i(TAG, line);
        // ProblemLog gets every line, whether or not a screen follows the log.
        ProblemLog.append(line);
        // Screens get the stamped line, the one recentLog also returns.
        if (uiLog) fire(x -> x.onLog(l));
    }

    /**
     * Oldest line first, as appended.
     */
    public List<String> recentLog() {
        // A copy taken under the lock, so the caller may iterate while logging goes on.
        synchronized (logRing) { return new ArrayList<>(logRing); }
    }

    /** A history line: stored with the current channel, the caller and the reading. */
    public void history(String tag, Msg m) { addHistory(tag, m.english(), m, current == null ? 0 : current.number, callerId); }

    /**
     * Plain-text form: the row has no message key or arguments, and the screens get the text as
     * given.
     */
    public void history(String tag, String text) { addHistory(tag, text, null, current == null ? 0 : current.number, callerId); }

    /** dmrId is the station the row is about: the caller, or the sender of a text. */
    private void addHistory(String kind, String text, Msg m, int channel, int dmrId) {
        // A storage error is logged and swallowed, so a history write cannot break the caller's
        // radio path.
        try {
            // The store gets the English text plus the message key and arguments, with the
            // channel, the last RSSI reading and the DMR id.
            store.addHistory(kind, text, m == null ? null : m.key(), m == null ? null : m.args(),
                    channel, lastRssi, dmrId);
        } catch (Throwable t) { Log.w(TAG, "history: " + t); }
        // Listeners get the localised text for a Msg, the given text otherwise. The log line is
        // always the English text.
        String shown = m == null ? text : m.text();
        // The listener call is posted when needed, so history may be written from any thread.
        fire(l -> l.onHistory(shown));
        // Logged with its kind in brackets, for example "[tx] ...".
        log("[" + kind + "] " + text);
    }

    /** Posts a notice on the alerts channel, throttled per title. */
    public void notifyUser(String title, String text, boolean alert) {
        // The time is taken once, so the gate's decision and its posted mark use the same clock.
        long now = System.currentTimeMillis();
        // The gate keys on title plus text. A negative answer drops the notice, a positive one
        // asks to retry after that many milliseconds, and 0 posts now.
        long wait = notifyGate.decide(title + text, now);
        if (wait < 0) return;
        if (wait > 0) {
            // The retry calls notifyUser again, so the gate decides afresh when it fires.
            ui.postDelayed(() -> notifyUser(title, text, alert), wait);
            return;
        }
        // The post is recorded before it happens, so a call arriving right after is throttled
        // against it.
        notifyGate.posted(title + text, now);
        // Posted on the alerts channel with the full text in a big-text style; tapping it opens
        // the app.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_ALERTS)
                .setSmallIcon(R.drawable.ic_stat_radio)
                .setContentTitle(title).setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setOnlyAlertOnce(!alert)
                .setContentIntent(RadioWidget.openApp(this));
        // The id comes from the title alone, so a later notice with the same title replaces the
        // earlier one. The battery receiver cancels its notice through the same hash.
        try { nm().notify(title.hashCode(), b.build()); } catch (Throwable ignored) {}
    }

    // ===================================================================================
    // Link: bring up, shut down, exit
    // ===================================================================================

    public ModuleEngine engine() { return engine; }

    /**
     * The profile may change at every openLink, so callers should not keep it across a reconnect.
     */
    public DeviceProfile profile() { return profile; }

    /**
     * Needs both flags, because closeLink clears ready before engine and the two may be seen in
     * between.
     */
    public boolean isReady() { return ready && engine != null; }

    /**
     * The raw state text, the same one the screens get through onLink.
     */
    public String link() { return link; }

    /** Whether a link() text tells of a link that was lost rather than never made. */
    public static boolean linkLost(String link) {
        // "lost bench" or "reconnecting" count as lost. "stopped", "starting" and "no root" do
        // not.
        return link != null && (link.startsWith("lost") || link.startsWith("reconnecting"));
    }

    /** The module's firmware tag, "" until it answers (the screens read it unchecked). */
    public String moduleVersion() { String v = moduleVersion; return v == null ? "" : v; }

    /** Whether the profile has been brought up at least once on this phone. */
    public boolean profileHasRun() { return prefs.getBoolean("ran." + profile.id, false); }

    /**
     * Stores the state, tells the listeners and redraws the surfaces. Both the listener call and
     * the redraw are posted when needed, so any thread may call it.
     */
    private void setLink(String state) {
        link = state;
        fire(l -> l.onLink(state));
        refreshSurfaces();
    }

    /** Brings the module link up on the worker thread; does nothing when it is up or coming up. */
    public void bringUp() {
        // ready or bringing already set means the link is up or a bring-up is queued, so the call
        // is dropped.
        if (ready || bringing) return;
        // bringing is set before the job is queued, so a second call arriving in the meantime is
        // dropped.
        bringing = true;
        // "starting" shows on every surface while the job waits on radio-io.
        setLink("starting");
        io.execute(() -> {
            // why stays null on success and holds the link text of what failed otherwise.
            String why = null;
            try {
                // openLink runs on radio-io and may block on root commands, opening the port and
                // the boot handshake.
                why = openLink();
            } catch (Throwable t) {
                // An exception becomes the link text "error " plus its message.
                why = "error " + t.getMessage();
                Log.w(TAG, "bring up", t);
            } finally {
                // bringing is cleared whether openLink succeeded, failed or threw, before the
                // outcome is handled, so a failed attempt can be retried at once.
                bringing = false;
            }
            // On failure, the partly opened engine and audio are closed and the reason becomes the
            // link text shown everywhere.
            if (why != null) {
                log("link: " + why);
                closeLink(false);
                setLink(why);
                return;
            }
            // afterLinkUp runs on radio-io too, right after a successful open.
            afterLinkUp();
        });
    }

    /**
     * Makes the engine the profile names, opens it, powers and boots the module, and starts the
     * audio path. Returns null when the link is up, else the link text of what failed.
     */
    private String openLink() throws Exception {
        // Detected again at each attempt, so a kv4p board plugged in since start is picked up.
        profile = DeviceProfile.detect();
        DeviceProfile p = profile;
        // kv4p is used for a kv4p profile, or for another profile when the user picked a kv4p
        // line.
        if (p.kv4p() || Kv4pChoice.inUse()) {
            // A missing board, a missing permission or a Bluetooth unit without permission stops
            // the attempt with a link text.
            String why = kv4pLineReady();
            if (why != null) return why;
            // The engine gets kv4pTransport as a supplier of the line, so it can open the chosen
            // USB or Bluetooth line itself.
            Kv4pEngine k = new Kv4pEngine(p, this, this::kv4pTransport);
            // The engine reports drops, radio PTT and firmware notices back to this service as its
            // host.
            k.setHost(this);
            engine = k;
        } else {
            // A profile not marked supported has no engine to make.
            if (!p.supported) return "unsupported";
            // Root takes the port from the stock app and sets it up; a port the app can already
            // use (the extmodule daemon's socket, or a device file open to it), with no stock app
            // to stop, needs none.
            File port = new File(p.controlPort);
            // Root is checked once here and used for every step below.
            boolean rooted = RootSetup.haveRoot();
            // Without root, the attempt fails when the port is neither the extmodule socket nor a
            // device file that is both readable and writable, or when the profile names a stock
            // app. For example, no root with the socket port and no stock app passes; no root with
            // a readable, writable tty but a stock app fails.
            if (!rooted && (!ExtModuleLink.isSocket(p.controlPort) && (!port.canRead() || !port.canWrite())
                    || !p.stockApp.isEmpty())) return "no root";
            // A profile that names a vendor serial library has it loaded once per process, before
            // the engine opens the port.
            if (p.serialLib != null && !VendorSerial.isLoaded()) VendorSerial.load(this, p.serialLib);
            // The root steps below change the system and run only with root.
            if (rooted) {
                // The result of applying the profile's SELinux rules is logged.
                if (p.sepolicy.length > 0) log("sepolicy: " + RootSetup.applySepolicy(getFilesDir(), p));
                // The stock app is switched with false before the engine takes the port.
                // releaseLink later calls stockAppRestored when handing the radio back.
                if (!p.stockApp.isEmpty()) RootSetup.stockApp(p, false);
                // The phone's USB routing before the bridge takes it, for BootReceiver to put back.
                if ("agold".equals(p.protocol) && !prefs.contains("agoldUsbRouting"))
                    prefs.edit().putString("agoldUsbRouting", RootSetup.quick("cat " + AgoldUsb.MCU + "/usb_path").trim()).apply();
                // For a tty port, root gives the device to this app's uid and sets it up. The
                // setup's result is logged.
                if (p.controlPort.startsWith("/dev/tty")) {
                    RootSetup.portOwner(p, android.os.Process.myUid());
                    log("tty: " + RootSetup.ensureTty(p));
                }
            }
            // The sa818 protocol uses the AT engine; every other protocol uses the framed
            // RadioEngine.
            engine = "sa818".equals(p.protocol) ? new AtModuleEngine(p, this) : new RadioEngine(p, this);
        }
        // A local copy, since closeLink on another path may clear engine at any time.
        ModuleEngine e = engine;
        // The module time-out derived from the transmit limit is handed over before the engine
        // opens, for use during boot.
        e.setBootTot(TxLimit.moduleTot(txLimit));
        // Opening may throw, which bringUp turns into an "error" link text.
        e.open();
        // powerOn reports whether the module had to be switched on.
        boolean justOn = e.powerOn();
        // A module that had to be switched on is noted in history, except on kv4p.
        if (justOn && !(e instanceof Kv4pEngine)) history("info", Msg.of(R.string.service_module_restarted_startup));
        // bootHandshake calls tuneAfterBoot during the handshake, so the saved tuning is written
        // before the link is marked ready.
        e.bootHandshake(this::tuneAfterBoot, justOn);
        // Marks the profile as brought up at least once on this phone; profileHasRun reads it.
        prefs.edit().putBoolean("ran." + p.id, true).apply();
        // Audio starts only once the module has booted and been tuned.
        startAudio();
        // Null means success to bringUp.
        return null;
    }

    /** Runs inside the boot handshake: puts back the tuning of the last session. */
    private void tuneAfterBoot() {
        // Parses the last saved tuning. TuningResume.plan then chooses between the VFO and a
        // channel, falling back to the active channel or to the first stored one.
        TuningResume.Saved saved = TuningResume.parse(getSharedPreferences(TuningResume.PREF, MODE_PRIVATE)
                .getString("last", null));
        // The fallback is the active channel's number when there is one, else the first channel
        // store.all returns. An empty store gives 0.
        int fallback = store.activeNumber() > 0 ? store.activeNumber() : firstNumber();
        // The plan may cap a channel's power. The two lambdas tell it whether a number exists and
        // what power that channel has stored.
        TuningResume.Plan plan = TuningResume.plan(saved, true, true, fallback,
                n -> store.byNumber(n) != null,
                n -> { ChannelStore.Channel c = store.byNumber(n); return c == null ? 0 : c.power; });
        // The saved VFO becomes current directly, together with its return channel and mode flag,
        // so exitVfo later goes back where it came from.
        if (plan.vfo) {
            // vfoOn is not set here, so the restored VFO tunes but does not count as active VFO
            // mode.
            vfo = saved.vfo;
            vfoReturn = saved.returnNumber;
            vfoFromMode = saved.fromMode;
            current = vfo;
        } else {
            // A channel plan may name a number that is not stored; current then stays null and
            // nothing is written.
            ChannelStore.Channel c = store.byNumber(plan.channel);
            // The cap only lowers power: the smaller of stored power and cap, with a negative cap
            // meaning none. The change stays in memory and the stored channel is not updated.
            if (c != null && plan.powerCap >= 0) c.power = Math.min(c.power, plan.powerCap);
            current = c;
        }
        // This runs on radio-io inside the boot handshake, so writeChannel executes inline rather
        // than queueing behind itself.
        if (current != null) writeChannel(current);
    }

    /**
     * Feeds tuneAfterBoot's fallback.
     */
    private int firstNumber() {
        List<ChannelStore.Channel> all = store.all();
        // 0 when the store holds no channels, which the plan takes as no fallback.
        return all.isEmpty() ? 0 : all.get(0).number;
    }

    /** The link is up: marks it, starts what rides on it and resumes saved modes. */
    private void afterLinkUp() {
        // Runs on radio-io after openLink returned null.
        ready = true;
        // Stored so that a restart after a kill knows the link was up.
        prefs.edit().putBoolean("radioUp", true).apply();
        // Screens and surfaces see "ready" before the volume and version steps below.
        setLink("ready");
        // A local copy, since a drop on another thread may clear engine meanwhile.
        ModuleEngine e = engine;
        try {
            // A profile's fixed module volume wins over its analog volume; a negative fixed value
            // means there is none.
            e.setVolume(profile.fixedModuleVolume >= 0 ? profile.fixedModuleVolume : profile.analogVolume);
            // The version is asked for only while none is known. The answer arrives later through
            // version().
            if (moduleVersion == null) e.queryVersion();
        } catch (IOException ex) { log("setup: " + ex.getMessage()); }
        // Starts the one-second poll that reads RSSI and watches for a silent module.
        startPolling();
        // The module guard is only synced on profiles it applies to, and warns when a debug image
        // is present.
        if (ModuleGuard.applies(profile)) {
            ModuleGuard.sync(profile, moduleGuardOn());
            if (ModuleGuard.debugImagePresent())
                notifyUser(Txt.s(R.string.service_module_debug_image_title), Txt.s(R.string.service_module_debug_image, ModuleGuard.DEBUG_IMAGE), true);
        }
        // The channel notice, the custom PTT key and the mode resume run on the main thread, where
        // the listeners and timers live.
        ui.post(() -> {
            if (current != null) fire(l -> l.onChannel(current));
            else fire(Listener::onNoChannel);
            // The custom PTT listener follows the link's life: it starts here once the link is up.
            startCustomPtt();
            // Listening modes resume only after the link is up and the channel announced, since
            // APRS and SSTV may park the VFO.
            resumeModes();
            // The stock import offer appears only after the first successful link with an empty
            // channel store.
            if (stockImportPending()) fire(Listener::onStockImportOffer);
        });
        // The link's readiness is also kept as a history row.
        history("info", Msg.of(R.string.service_radio_link, "ready"));
    }

    /** Stops the audio path and closes the engine; powerOff switches the module off too. */
    private void closeLink(boolean powerOff) {
        // ready goes false first, so the poll loop and isReady stop using the link while it is
        // torn down.
        ready = false;
        // Stops the one-second poll loop; afterLinkUp starts it again.
        stopPolling();
        // audio is cleared before it is stopped, so other threads that copy it see null rather
        // than a backend being stopped.
        AudioBackend a = audio;
        audio = null;
        if (a != null) {
            // Transmit stops before receive; errors are ignored.
            try { a.stopTx(); a.stopRx(); } catch (Throwable ignored) {}
        }
        // The engine is cleared from the field before it is switched off and closed, for the same
        // reason as audio.
        ModuleEngine e = engine;
        engine = null;
        if (e != null) {
            // Powers off only on request. A failure is logged and close still runs.
            try { if (powerOff) e.powerOff(); } catch (Throwable t) { log("power off: " + t.getMessage()); }
            e.close();
        }
        // The flags are reset without listener calls: no onTx(false) or onRx(false) follows from
        // here.
        tx = false;
        rx = false;
        // The next startAudio or rxAudio(true) starts receive audio afresh.
        rxAudioOn = false;
    }

    /** Closes the link, handing the radio back to the stock app when asked; the app keeps running. */
    public void shutDown(boolean handBackToStock) {
        // Modes are stopped and the tuning saved on the caller's thread before the release is
        // queued.
        stopModes();
        saveTuning();
        // The release runs on radio-io, behind any command already queued.
        io.execute(() -> {
            releaseLink(handBackToStock);
            // radioUp false means a restart after a kill will not bring the link back.
            prefs.edit().putBoolean("radioUp", false).apply();
            // "stopped" makes ptt refuse with the not-on wording.
            setLink("stopped");
        });
    }

    /**
     * On the worker thread: closes the link, switching the module off, or, handing it back, leaving
     * it as the stock app expects and enabling that app again. Whether all went through.
     */
    private boolean releaseLink(boolean handBackToStock) {
        // Stays true unless the hand-back step or the stock app restore fails.
        boolean ok = true;
        // Both are read before closeLink clears them.
        ModuleEngine e = engine;
        AudioBackend a = audio;
        try {
            if (handBackToStock) {
                // The audio backend and the engine leave the module as the stock app expects
                // before the engine closes. The engine's handBackPowerOff returns a line that is
                // logged.
                if (a != null) a.releaseForStockApp();
                if (e != null) log(e.handBackPowerOff());
            }
        } catch (Throwable t) { ok = false; log("hand back: " + t.getMessage()); }
        // Powers off only when the radio is not being handed back.
        closeLink(!handBackToStock);
        // ok turns false when the stock app could not be enabled again, and a warning goes into
        // history.
        if (handBackToStock && profile.stockApp != null && !profile.stockApp.isEmpty()) {
            ok &= RootSetup.stockAppRestored(profile);
            if (!ok) history("warn", Msg.of(R.string.service_stock_app_not_restored));
        }
        return ok;
    }

    /**
     * Ends the session: closes the link (handing the radio back to the stock app when asked),
     * stops the service and tells the screens to finish. done gets whether all went through.
     */
    public void exit(boolean handBackToStock, Consumer<Boolean> done) {
        // Set at once, so a delayed reconnect sees it and stops. MainActivity clears it on the
        // next launch.
        exiting = true;
        // Modes stop and tuning is saved on the caller's thread, before the release is queued.
        stopModes();
        saveTuning();
        // The release runs on radio-io behind any queued command; the finish broadcast and
        // stopSelf follow on the main thread.
        io.execute(() -> {
            final boolean result = releaseLink(handBackToStock);
            // radioUp false means no automatic bring-up after a kill.
            prefs.edit().putBoolean("radioUp", false).apply();
            setLink("stopped");
            ui.post(() -> {
                // done receives releaseLink's result: false when the hand-back or the stock app
                // restore failed.
                if (done != null) done.accept(result);
                // Limited to this package, so only the app's own receivers get the finish request.
                sendBroadcast(new Intent(MainActivity.ACTION_FINISH).setPackage(getPackageName()));
                // The status notification is removed together with the foreground state.
                stopForeground(STOP_FOREGROUND_REMOVE);
                // onDestroy then closes the link again, which finds engine and audio already null.
                stopSelf();
            });
        });
    }

    /**
     * Read by BootReceiver as well as by the auto-start check in appLaunched.
     */
    public boolean ownAtBoot() { return prefs.getBoolean("ownAtBoot", false); }

    /** Whether boot takes the radio back; BootReceiver reads it. */
    public void setOwnAtBoot(boolean on) { prefs.edit().putBoolean("ownAtBoot", on).apply(); }

    /** Re-reads the module's firmware tag, after a flash. */
    public String readModuleTag() {
        // Null when no link is open, without waiting.
        ModuleEngine e = engine;
        if (e == null) return null;
        // Cleared so the wait below ends only on a fresh answer delivered through version().
        moduleVersion = null;
        try {
            // After a YMODEM load the sender has closed the wire, and with it the engine.
            if (!e.isOpen()) e.open();
            e.queryVersion();
            // Polls every 100 ms, up to 30 times (about 3 s), blocking the calling thread. An
            // empty answer also ends the wait; a null one does not.
            for (int i = 0; i < 30 && moduleVersion == null; i++) SystemClock.sleep(100);
        } catch (IOException ex) { log("version: " + ex.getMessage()); }
        // Null when no answer came in time.
        return moduleVersion;
    }

    /**
     * Delegates to StationPosition, which picks the best known position.
     */
    public Location lastKnownLocation() { return StationPosition.best(this); }

    /**
     * The last position passed to the screens, compared against each new reading.
     */
    private Location lastSeenFix;

    /** Every half minute: a new position goes to the screens, and roaming follows it. */
    private final Runnable locationTick = new Runnable() {
        @Override public void run() {
            // Read from StationPosition, not from a listener, once per tick.
            Location l = lastKnownLocation();
            // A position counts as new when its time differs or it lies more than 1 m from the
            // last one seen. The first position always counts.
            if (l != null && (lastSeenFix == null || l.getTime() != lastSeenFix.getTime()
                    || l.distanceTo(lastSeenFix) > 1)) {
                lastSeenFix = l;
                // The summary is built on the main thread, where this loop runs.
                String s = com.zalbemex.radio.ui.PositionSheet.summary(RadioService.this, RadioService.this);
                fire(x -> x.onLocation(s));
                // Roaming is checked quietly: it reports nothing when it cannot move.
                roamNow(false);
            }
            // Reschedules itself every 30 s whether or not a new position came.
            ui.postDelayed(this, 30_000);
        }
    };

    // ===================================================================================
    // Audio path
    // ===================================================================================

    /** The kv4p line the user picked: the stored Bluetooth unit, else the USB board. */
    private com.zalbemex.radio.kv4p.Kv4pTransport kv4pTransport() {
        // A stored Bluetooth unit wins over a plugged USB board.
        String bt = Kv4pChoice.bluetooth(this);
        if (bt != null) return new com.zalbemex.radio.kv4p.Kv4pBluetooth(this, bt);
        android.hardware.usb.UsbDevice d = com.zalbemex.radio.kv4p.Kv4pUsb.find(this);
        // Null when neither a stored unit nor a board is there.
        return d == null ? null : new com.zalbemex.radio.kv4p.Kv4pUsb(this, d);
    }

    /** Null when the picked kv4p line can be opened, else the link text that says why not. */
    private String kv4pLineReady() {
        // Refreshes the stored choice before it is read.
        Kv4pChoice.refresh(this);
        // With a Bluetooth unit picked, only the Bluetooth permission is checked, and USB is not
        // looked at.
        if (Kv4pChoice.bluetooth(this) != null) {
            if (com.zalbemex.radio.kv4p.Kv4pBluetooth.hasPermission(this)) return null;
            // A missing Bluetooth permission is also kept as a history warning.
            history("warn", Msg.of(R.string.service_kv4p_permission));
            return "kv4p bt permission";
        }
        android.hardware.usb.UsbDevice d = com.zalbemex.radio.kv4p.Kv4pUsb.find(this);
        // No board on the bus gives "kv4p not connected".
        if (d == null) return "kv4p not connected";
        if (!com.zalbemex.radio.kv4p.Kv4pUsb.hasPermission(this, d)) {
            // Asks for USB permission and returns at once. On a grant the callback calls bringUp
            // again, which proceeds since bringing was cleared in bringUp's finally block.
            com.zalbemex.radio.kv4p.Kv4pUsb.requestPermission(this, d, ok -> { if (ok) bringUp(); });
            return "kv4p usb permission";
        }
        // Null means the engine may open the line.
        return null;
    }

    /** Picks the audio path the profile names and wires the receive chain into it. */
    private void startAudio() {
        // A local copy, since profile is reassigned at each openLink.
        DeviceProfile p = profile;
        AudioBackend a;
        // Cleared so a successful choice leaves no old error behind.
        audioError = null;
        try {
            // Choice order: the kv4p engine's audio, the extmodule path, UART PCM, direct ALSA
            // when AlsaDirectAudio.choose picks it, else the camcorder path.
            if (engine instanceof Kv4pEngine) a = new Kv4pAudio((Kv4pEngine) engine);
            else if (p.audio == DeviceProfile.Audio.EXTMODULE) a = new ExtModuleAudio();
            else if (p.audio == DeviceProfile.Audio.UART_PCM) a = new UartPcmAudio(p.pcmPort, p.pcmBaud);
            else if (p.directAudio != null && "direct".equals(AlsaDirectAudio.choose(
                    prefs.getString("audioPath", null), p.audio != DeviceProfile.Audio.CAMCORDER, true)))
                a = new AlsaDirectAudio(this, p.directAudio);
            else a = new CamcorderAudio(p.appPlayback, CamcorderAudio.GAIN, p.rxLinesOn, p.rxLinesOff,
                    prefs.getFloat("txScale", 1f), (AudioManager) getSystemService(AUDIO_SERVICE), 0.4f);
        } catch (Throwable t) {
            // Any failure building the chosen path falls back to a plain camcorder path. The error
            // stays readable through audioError().
            audioError = String.valueOf(t.getMessage());
            log("audio: " + audioError);
            // The fallback uses only the profile's playback setting.
            a = new CamcorderAudio(p.appPlayback);
        }
        // Every block the backend receives reaches onRxPcm, where the chain below splits it.
        a.setSink(this::onRxPcm);
        // The backend plays audio only while the soft squelch is off, open, or the monitor is on.
        a.setGate(() -> !softSq.isEnabled() || softSq.isOpen() || monitor);
        // Published only after sink and gate are in place.
        audio = a;
        // The chosen backend's class name is logged.
        log("audio path " + audioBackendName());
        // Receive audio starts at once when monitoring, or when the profile gets no RSSI reports
        // (rssi false). Otherwise it waits for a reception.
        if (monitor || !p.rssi) rxAudio(true);
    }

    /**
     * The simple class name, or "none" without a backend.
     */
    public String audioBackendName() { AudioBackend a = audio; return a == null ? "none" : a.getClass().getSimpleName(); }

    public String audioError() { return audioError; }

    public String audioStartResult() { return audioStartResult; }

    /**
     * Null unless the extmodule path is in use.
     */
    public ExtModuleAudio extModuleAudio() { return audio instanceof ExtModuleAudio ? (ExtModuleAudio) audio : null; }

    /**
     * True only while the direct ALSA path is in use.
     */
    public boolean directAudio() { return audio instanceof AlsaDirectAudio; }

    /**
     * Mirrors whether rxAudio last started or stopped the backend's receive side.
     */
    private volatile boolean rxAudioOn;

    /** Starts or stops the receive audio; started at reception or while monitoring. */
    private void rxAudio(boolean on) {
        // A local copy, since closeLink may clear audio meanwhile.
        AudioBackend a = audio;
        // A no-op without a backend or when the state already matches, so start and stop calls may
        // repeat freely.
        if (a == null || on == rxAudioOn) return;
        rxAudioOn = on;
        // playing, false after a media pause, is handed to startRx, so muted audio still reaches
        // the chain without being played.
        audioStartResult = on ? a.startRx(playing) : a.stopRx();
        // The soft squelch is told each time receive audio starts.
        if (on) softSq.rxStarted();
        // Only a non-null result is logged.
        if (audioStartResult != null) log("rx audio: " + audioStartResult);
    }

    /**
     * Read by the screens and the bench.
     */
    public boolean rxAudioOn() { return rxAudioOn; }

    /**
     * A one-line summary of the audio path for the bench.
     */
    public String audioStats() {
        // bytes counts every block since start and err is the last path error, or "null".
        return audioBackendName() + " rx=" + rxAudioOn + " bytes=" + rxBytes + " err=" + audioError;
    }

    // --- the receive chain ---
    private final com.zalbemex.radio.dsp.SoftSquelch softSq = new com.zalbemex.radio.dsp.SoftSquelch();
    /**
     * Turns open receive audio into spectrum bins for onSpectrum.
     */
    private final com.zalbemex.radio.dsp.Spectrum spectrum = new com.zalbemex.radio.dsp.Spectrum();
    /**
     * Decodes CTCSS at 8000 Hz on the mono audio. Its detected index feeds the tone offer and
     * coverage's tone match.
     */
    private final com.zalbemex.radio.dsp.CtcssDecoderBank ctcssBank =
            new com.zalbemex.radio.dsp.CtcssDecoderBank(8000);
    /**
     * Stereo bytes received since start. Nothing resets it, so it grows across receptions and
     * links.
     */
    private volatile long rxBytes;
    /**
     * The first 16000 stereo bytes ever received, kept for the bench. At 32000 bytes per second of
     * 8 kHz stereo 16-bit audio, that is half a second.
     */
    private final byte[] rxHead = new byte[16000];
    /**
     * How much of rxHead is filled; it stops growing at 16000.
     */
    private volatile int rxHeadLen;
    /**
     * Uptime of the last level and spectrum notices, holding each to one per 100 ms.
     */
    private volatile long levelAt, spectrumAt;
    /**
     * A bench or test clip recorder, set through recordClip and cleared when a write reports it
     * full.
     */
    private volatile ClipRecorder clip;
    /**
     * True keeps closed-squelch blocks out of the clip.
     */
    private volatile boolean clipActiveOnly;
    /**
     * The recorder of the reception in progress, or null.
     */
    private volatile WavRecorder wav;

    /**
     * Every block of received audio passes here: counted as the backend gives it (8 kHz s16le
     * stereo, both channels alike), then as mono gated by the soft squelch and handed to the
     * recorders, decoders, captions and the web listeners.
     */
    private void onRxPcm(byte[] stereo, int len) {
        // Fills rxHead from the first blocks only; after that nothing is copied.
        if (rxHeadLen < rxHead.length) {
            int k = Math.min(len, rxHead.length - rxHeadLen);
            System.arraycopy(stereo, 0, rxHead, rxHeadLen, k);
            rxHeadLen += k;
        }
        // Counted before any gating, so it also includes noise while the squelch is closed.
        rxBytes += len;
        // Mono byte count: each 4-byte stereo frame yields one 2-byte sample. For example, len 640
        // gives n 320, and len 642 also gives 320, dropping the partial frame.
        int n = len / 4 * 2;
        // A fresh buffer per block, since decoders and recorders on other threads may keep it.
        byte[] pcm = new byte[n];
        // Copies the first channel's two bytes of each frame: mono bytes i and i+1 come from
        // stereo bytes 2i and 2i+1, the left sample of frame i/2.
        for (int i = 0; i < n; i += 2) { pcm[i] = stereo[2 * i]; pcm[i + 1] = stereo[2 * i + 1]; }
        // The tone decoder sees every block, gated or not, so a tone can be found while the
        // squelch is closed.
        ctcssBank.processMono(pcm, n);
        // The soft squelch decides per block; the monitor forces it open.
        boolean open = softSq.process(pcm, n) || monitor;
        // Listeners hear only changes of the squelch state, not every block.
        if (open != squelchOpen) {
            squelchOpen = open;
            fireModes();
        }
        // A local copy, since recordClip may swap the clip from another thread.
        ClipRecorder c = clip;
        // The clip takes every block unless activeOnly is set, and then only open ones. A full
        // clip (write returns false) is dropped.
        if (c != null && (open || !clipActiveOnly) && !c.write(pcm, n)) clip = null;
        // The data decoders want every block; the ear and the recorders only the open ones.
        feedDecoders(pcm, n);
        // Everything below needs open audio.
        if (!open) return;
        // A local copy, since recordStop may clear wav on another thread.
        WavRecorder w = wav;
        // A write error is logged and the recorder kept.
        if (w != null) try { w.write(pcm, n); } catch (IOException e) { log("record: " + e.getMessage()); }
        // Local captions get only open audio, and only while switched on.
        if (captions != null && captionsOn) captions.feed8kMono(pcm, n);
        java.io.ByteArrayOutputStream speech = heardSpeech;
        if (speech != null) {
            // At 55 * 16000 bytes, 55 s of 8 kHz 16-bit mono, the buffer is swapped for a fresh
            // one and the full one goes off for recognition.
            speech.write(pcm, 0, n);
            // The service takes up to a minute of audio at once.
            if (speech.size() >= 55 * 16_000) { heardSpeech = new java.io.ByteArrayOutputStream(); cloudCaption(speech.toByteArray()); }
        }
        WebHost wh = web;
        // Browser listeners get the audio upsampled to 16 kHz, and only when at least one is
        // connected.
        if (wh != null && wh.listeners() > 0) {
            byte[] up = to16k(pcm, n);
            wh.rxAudio(up, up.length);
        }
        // Uptime, so clock changes do not disturb the 100 ms spacing.
        long now = SystemClock.uptimeMillis();
        // At most every 100 ms: the peak absolute sample of the block. For example, samples -12000
        // and 9000 give 12000.
        if (now - levelAt >= 100) {
            levelAt = now;
            int peak = 0;
            for (int i = 0; i + 1 < n; i += 2) peak = Math.max(peak, Math.abs((short) ((pcm[i + 1] << 8) | (pcm[i] & 0xff))));
            final int lv = peak;
            fire(l -> l.onAudioLevel(lv));
        }
        // feed may return null, and then no spectrum is sent.
        float[] bins = spectrum.feed(pcm, n);
        if (bins != null && now - spectrumAt >= 100) {
            spectrumAt = now;
            // Cloned so the posted listeners get a copy the analyser cannot change.
            float[] copy = bins.clone();
            fire(l -> l.onSpectrum(copy));
        }
    }

    /** 8 kHz s16le to 16 kHz by linear interpolation, for the browsers. */
    private static byte[] to16k(byte[] pcm, int n) {
        // Each input sample s yields two outputs: the mean of the previous sample and s, then s
        // itself. For example, prev 100 and s 300 give 200, 300. The first sample is paired with
        // itself, so its mean equals it.
        int samples = n / 2;
        byte[] out = new byte[samples * 4];
        // The first sample seeds prev; an empty block yields an empty array.
        short prev = samples > 0 ? (short) ((pcm[1] << 8) | (pcm[0] & 0xff)) : 0;
        for (int i = 0; i < samples; i++) {
            short s = (short) ((pcm[2 * i + 1] << 8) | (pcm[2 * i] & 0xff));
            // The sum is taken as int before the shift, so the average cannot overflow a short.
            short mid = (short) ((prev + s) >> 1);
            out[4 * i] = (byte) mid; out[4 * i + 1] = (byte) (mid >> 8);
            out[4 * i + 2] = (byte) s; out[4 * i + 3] = (byte) (s >> 8);
            prev = s;
        }
        // Twice the input length in bytes.
        return out;
    }

    /**
     * The same counter audioStats reports.
     */
    public long rxAudioBytes() { return rxBytes; }

    /**
     * A copy of at most the 16000 bytes kept.
     */
    public byte[] rxAudioHead() { return java.util.Arrays.copyOf(rxHead, rxHeadLen); }

    /** The CTCSS tone heard on the channel, or -1. */
    public double heardToneHz() { return ctcssBank.detectedHz(); }

    /** Records received audio into rec until it is full; null stops. activeOnly keeps gated blocks out. */
    public void recordClip(ClipRecorder rec, boolean activeOnly) {
        // The old clip is finished only when another replaces it; passing the same recorder twice
        // keeps it open.
        ClipRecorder old = clip;
        // The flag is set before the clip, so the new clip's first block is already gated as
        // asked.
        clipActiveOnly = activeOnly;
        clip = rec;
        if (old != null && old != rec) old.finish();
    }

    // ===================================================================================
    // Engine reports (RadioEngine.Events)
    // ===================================================================================

    /** Installed by TxTestSession: sees every status report. */
    public volatile java.util.function.BiConsumer<Integer, String> statusTap;
    /** Set by TxTestSession while it keys; the AT engine asks through txTestOpen. */
    public volatile boolean txTestKeying;

    /**
     * rx follows the module's reception reports and the receive watch. squelchOpen follows the
     * soft squelch, or the monitor, on the audio itself.
     */
    private volatile boolean rx, squelchOpen;
    /**
     * -999 until the first reading; rssi() ignores readings at or below -999.
     */
    private volatile int lastRssi = -999;
    /**
     * rssiNow and the range station use it to tell a fresh reading from an old one.
     */
    private volatile long lastRssiAt;
    /**
     * The call in progress, from callerInfo. callerId goes back to 0 when a reception ends.
     */
    private volatile int callerId, callerCc, callerType, callerTarget;
    /**
     * The last non-zero caller, kept after the call ends.
     */
    private volatile int lastCallerId;
    /**
     * Set when a reception starts; its length in history is counted from here.
     */
    private volatile long rxStartAt;
    /**
     * The last 200 reception events, for the audio checks.
     */
    private final ArrayDeque<DmrEvent> dmrEvents = new ArrayDeque<>();
    /**
     * Watches RSSI readings during a reception and may end one the module never reported as ended.
     */
    private final ReceptionWatch receptionWatch = new ReceptionWatch();
    /**
     * Learned from readings while idle. The watch compares readings against it to end a reception
     * the module did not report.
     */
    private volatile double noiseFloor = ReceptionWatch.NO_FLOOR_DBM;


    @Override
    public void ack(int cmd, boolean ok) {
        // Monitor answers are time-stamped. setMonitor compares them with the time it asked, to
        // spot a missing answer.
        if (cmd == RadioEngine.CMD_MONITOR) {
            if (ok) monAckAt = System.currentTimeMillis();
            else { monRefusedAt = System.currentTimeMillis(); history("warn", Msg.of(R.string.service_mon_refused)); }
        } else if (!ok && (cmd == RadioEngine.CMD_SET_ANALOG || cmd == RadioEngine.CMD_SET_DIGITAL)) {
            // A refused channel command is worded from the channel tuned now.
            ChannelStore.Channel c = current;
            // again is true when the same channel was refused last time, choosing the "still"
            // wording. For example, refusing channel 4 twice in a row gives the plain text, then
            // the "still" text.
            boolean again = c != null && c.number == refusedNumber;
            refusedNumber = c == null ? -1 : c.number;
            // A digital channel with no transmit contact gets the call-specific wording.
            boolean call = cmd == RadioEngine.CMD_SET_DIGITAL && c != null && c.txContact <= 0;
            // Wording order: not tunable here first, then a missing call target, then a plain
            // refusal. A null channel is tested as an empty one.
            int id = !ChannelStore.tunable(c == null ? new ChannelStore.Channel() : c)
                    ? (again ? R.string.service_channel_outside_still : R.string.service_channel_outside)
                    : call ? (again ? R.string.service_channel_refused_call_still : R.string.service_channel_refused_call)
                    : (again ? R.string.service_channel_refused_still : R.string.service_channel_refused);
            history("warn", Msg.of(id, c == null ? "?" : c.name));
        } else if (ok && (cmd == RadioEngine.CMD_SET_ANALOG || cmd == RadioEngine.CMD_SET_DIGITAL)) {
            // An accepted channel clears the record, so the next refusal is worded as new.
            refusedNumber = -1;
        }
    }

    @Override
    public void callerInfo(int callType, int dmrId, int cc, int slot, int callMode) {
        // Stored before the event and line below are built, since callerLine reads these fields.
        callerType = callType;
        callerId = dmrId;
        callerCc = cc;
        // lastCallerId keeps only real ids; a 0 report leaves it.
        if (dmrId > 0) lastCallerId = dmrId;
        ChannelStore.Channel c = current;
        // The target comes from the channel's transmit contact, not from the report.
        callerTarget = c == null ? 0 : c.txContact;
        DmrEvent e = new DmrEvent("caller");
        e.type = callType;
        e.caller = dmrId;
        e.target = callerTarget;
        // Added to the bounded reception event list for the audio checks.
        addDmrEvent(e);
        // Built once and shared by the listeners and the contact's heard note.
        String line = callerLine();
        fire(l -> l.onCaller(line));
        // Heard stations go into the logbook only when switched on and the id is real.
        if (logHeard && dmrId > 0) logbookHeard(callerName(dmrId), "DMR");
        // Looked up with type 0, the same type callerName tries first.
        ChannelStore.Contact ct = store.contactByNumber(dmrId, 0);
        if (ct != null) store.contactHeard(ct.id, System.currentTimeMillis(), "dmr", line, Double.NaN, Double.NaN);
        // The widget and car surfaces show the caller through currentCaller().
        refreshSurfaces();
    }

    /** "Caller → target" for the screens. */
    private String callerLine() {
        // Empty without a caller. Type 2 shows the all-call form, 1 the caller with the talkgroup
        // name, anything else a private call, naming the target only when it is set and not our
        // own id.
        if (callerId <= 0) return "";
        String who = callerName(callerId);
        if (callerType == 2) return Txt.s(R.string.service_dmr_all_call, who);
        if (callerType == 1) return Txt.s(R.string.service_dmr_who, who, talkgroupName(callerTarget));
        return callerTarget > 0 && callerTarget != localId()
                ? Txt.s(R.string.service_dmr_private_call_to, who, callerName(callerTarget))
                : Txt.s(R.string.service_dmr_private_call, who);
    }

    /** A received text; DiagReceiver injects bench texts through here too (data = the call type). */
    @Override
    public void sms(int data, int id, String text) {
        // A null text means the module could not read it: history notes the sender and nothing is
        // stored.
        if (text == null) {
            history("warn", Msg.of(R.string.service_sms_unreadable, callerName(id)));
            return;
        }
        // Only data 1 becomes type 1; every other value is stored as 0.
        int type = data == 1 ? 1 : 0;
        onSmsReceived(id, type, text);
    }

    @Override
    public void version(int m, String fw) {
        // The previous tag is read before it is overwritten, so a change can be reported.
        String old = prefs.getString(ModuleGuard.PREF_TAG, null);
        // Stored even when empty, which ends readModuleTag's wait; a null answer does not end it.
        moduleVersion = fw;
        if (fw != null && !fw.isEmpty()) {
            // Only a non-empty tag is kept in the preferences.
            prefs.edit().putString(ModuleGuard.PREF_TAG, fw).apply();
            // The third argument is true when no tag was ever stored.
            String change = ModuleGuard.tagChange(old, fw, old == null);
            if (change != null) {
                history("fw", Msg.of(R.string.service_module_tag_changed, change));
                notifyUser(Txt.s(R.string.service_module_tag_changed_title), change, false);
            }
            // Skipped during a firmware load, so a tag read mid-flash is not stamped as the stock
            // firmware.
            if (!firmwareLoading()) stampStock(fw);
            // A firmware update check follows each non-empty tag when the user enabled it.
            if (FirmwareUpdateCheck.enabled(this)) checkFirmwareUpdate();
        }
        // For kv4p, the tag's "UHF" substring gives the band. A positive model number is needed
        // before the band or the unit is recorded.
        if (engine instanceof Kv4pEngine) {
            boolean uhf = fw != null && fw.toUpperCase(Locale.US).contains("UHF");
            // A true answer from moduleSeen puts a band warning into history.
            if (m > 0 && Kv4pChoice.moduleSeen(this, uhf))
                history("warn", Msg.of(R.string.service_kv4p_other_band, DeviceProfile.kv4p));
            // Bluetooth units are remembered with their line name and band.
            String unit = Kv4pChoice.bluetooth(this);
            if (unit != null && m > 0) {
                Kv4pChoice.unitSeen(this, unit, ((Kv4pEngine) engine).lineName());
                Kv4pChoice.bandSeen(this, unit, uhf);
            }
        }
        // Every answer is logged, the empty or null ones too.
        log("module version " + m + " " + fw);
    }

    @Override
    public void rssi(int raw, double dbm) {
        // The band scope gets every raw reading, even invalid ones, before the dBm check.
        BandScope sc = scope;
        if (sc != null) sc.onRssi(raw);
        // -999 or below means no usable reading.
        if (dbm <= -999) return;
        // Rounded to whole dBm for the screens and history rows.
        int d = (int) Math.round(dbm);
        lastRssi = d;
        lastRssiAt = System.currentTimeMillis();
        fire(l -> l.onRssi(d));
        // Read again for the watch and floor logic below.
        long now = System.currentTimeMillis();
        // The watch treats DMR channels differently, so the channel type is passed along.
        boolean dmr = current != null && current.isDigital();
        // While receiving, the watch may decide the signal has gone quiet and end the reception
        // itself. While idle, the readings ReceptionWatch accepts, given the time since the last
        // tune and the last reception, update the noise floor.
        if (rx && receptionWatch.onReading(dbm, noiseFloor, dmr, now)) {
            log("reception watch: quiet since " + receptionWatch.quietSince() + " " + receptionWatch.recent());
            receptionEnded();
        } else if (!rx && ReceptionWatch.learnsFloor(now, lastTuneAt, rxStopAt, dbm)) {
            noiseFloor = ReceptionWatch.nextFloor(noiseFloor, dbm);
        }
        // A local copy, since coverage may be replaced.
        CoverageLogger cov = coverage;
        // Coverage logging gets the rounded dBm only while it is switched on.
        if (cov != null && coverageLogging) cov.onRssi(d);
    }

    /**
     * Set when a reception ends; the noise floor skips readings too close to it.
     */
    private volatile long rxStopAt;
    /** The channel the module refused last, for the "still refused" wording; -1 none. */
    private volatile int refusedNumber = -1;

    @Override
    public void status(int code, String name) {
        // The tap sees every code first, including codes not handled below.
        java.util.function.BiConsumer<Integer, String> tap = statusTap;
        if (tap != null) tap.accept(code, name);
        // Codes 1, 10 and 12 start a reception and 2, 11 and 13 end one. Both handlers ignore
        // repeats.
        switch (code) {
            case 1: case 10: case 12: receptionStarted(); break;
            case 2: case 11: case 13: receptionEnded(); break;
            case 3:
                // When a held key's send-start report comes more than 1.5 s after keying, the
                // delay in ms goes into history. For example, keyed at t with the report at t +
                // 2100 logs 2100.
                if (pttHeld && System.currentTimeMillis() - txStartAt > 1500)
                    history("warn", Msg.of(R.string.service_tx_send_start_late, System.currentTimeMillis() - txStartAt));
                // For a keyed test that did not pass through ptt, the report itself marks the
                // transmission.
                txStarted();
                break;
            // A module-side end of transmission updates the state even if the app did not unkey.
            case 4: txStopped(); break;
            // 5 asks the engine to fetch the waiting text. Any Throwable, a closed link included,
            // is only logged.
            case 5: try { engine.fetchSms(); } catch (Throwable t) { log("fetch sms: " + t.getMessage()); } break;
            case 6: history("warn", Msg.of(R.string.service_tx_repeater_no_answer)); break;
            case 7: history("busy", Msg.of(R.string.service_channel_busy)); break;
            // 8 and 9 end the text in flight as sent or failed.
            case 8: smsResult(true); break;
            case 9: smsResult(false); break;
            // Any other code only reaches the tap.
            default: break;
        }
    }

    private void receptionStarted() {
        // A repeat start report is ignored.
        if (rx) return;
        rx = true;
        // The reception's length is counted from here.
        rxStartAt = System.currentTimeMillis();
        // The watch starts afresh for each reception.
        receptionWatch.reset();
        addDmrEvent(new DmrEvent("start"));
        // Receive audio starts with the reception unless it already runs.
        rxAudio(true);
        // With recording on, each reception opens its own file.
        if (recordOn && wav == null) recordStart(null);
        // The cloud engine collects speech for the whole reception; local captions start their
        // recogniser instead.
        if (captionsOn && "google".equals(captionEngine())) heardSpeech = new java.io.ByteArrayOutputStream();
        else if (captionsOn && captions != null) captions.start();
        // On a DMR module tuned to a digital channel, the caller is asked for. The answer comes
        // back through callerInfo.
        try { if (engine != null && engine.dmr() && current != null && current.isDigital()) engine.queryCallerInfo(); }
        catch (IOException e) { log("caller: " + e.getMessage()); }
        // Listeners learn of the reception after audio and recording are already set up.
        fire(l -> l.onRx(true));
        refreshSurfaces();
    }

    private void receptionEnded() {
        // A repeat end report is ignored.
        if (!rx) return;
        rx = false;
        // Marks the end for the noise-floor learning and the length below.
        rxStopAt = System.currentTimeMillis();
        DmrEvent e = new DmrEvent("stop");
        // The stop event carries the running byte count, so a check can compare it with earlier
        // events.
        e.pcmBytes = rxBytes;
        e.caller = callerId;
        addDmrEvent(e);
        PacketEngine p = packet;
        // The packet engine is told the reception ended.
        if (p != null) p.rxEnded();
        // With the monitor on, receive audio keeps running and the parrot and M17 are not told of
        // the end.
        if (!monitor) {
            rxAudio(false);
            // No audio follows now: the parrot is fed once its hang has passed, and M17 ends the call.
            com.solravio.Parrot pa = parrot;
            if (pa != null && pa.enabled())
                ui.postDelayed(() -> pa.feed(new byte[0], 0, false, System.currentTimeMillis()), com.solravio.Parrot.HANG_MS);
            M17Station m = m17;
            if (m != null && m.running()) m.rxEnded();
        }
        // Rounded to the nearest second: 1499 ms gives 1, 1500 ms gives 2.
        long secs = (rxStopAt - rxStartAt + 500) / 1000;
        // A DMR call is always kept in history; an analog reception only when longer than 1.5 s,
        // so short squelch openings leave no row.
        if (callerId > 0) history("dmr", Msg.of(R.string.service_dmr_voice_rx, callerLine(), secs));
        else if (rxStopAt - rxStartAt > 1500) history("rx", Msg.of(R.string.service_rx_received, callerLineOrChannel(), secs));
        // Cleared after the history row, which still names the caller.
        callerId = 0;
        // A satellite pass is kept whole in one file, which the pass list decodes later.
        if (!passRec) recordStop();
        // Local captions end their utterance with the reception.
        if (captions != null) captions.stop();
        // The speech buffer is taken and cleared, so a late block cannot add to a buffer already
        // sent.
        java.io.ByteArrayOutputStream speech = heardSpeech;
        heardSpeech = null;
        // Sent for recognition only if captions are still on.
        if (speech != null && captionsOn) cloudCaption(speech.toByteArray());
        // Listeners learn of the end after recording and captions are closed.
        fire(l -> l.onRx(false));
        refreshSurfaces();
    }

    private String callerLineOrChannel() {
        // The caller line, or the channel's name for an analog reception.
        String l = callerLine();
        return l.isEmpty() ? (current == null ? "" : current.name) : l;
    }

    private void addDmrEvent(DmrEvent e) {
        // Keeps at most 200 events, dropping the oldest.
        synchronized (dmrEvents) {
            dmrEvents.addLast(e);
            while (dmrEvents.size() > 200) dmrEvents.removeFirst();
        }
    }

    /**
     * Events with ts at or after t, oldest first.
     */
    public List<DmrEvent> dmrEventsSince(long t) {
        List<DmrEvent> out = new ArrayList<>();
        // Copied under the lock, so the caller may iterate freely.
        synchronized (dmrEvents) { for (DmrEvent e : dmrEvents) if (e.ts >= t) out.add(e); }
        return out;
    }

    /**
     * The module's boot banner is only logged.
     */
    @Override
    public void booted(String banner) { log("module booted: " + banner.trim()); }

    @Override
    public void writeFailed(IOException e) {
        // Only the first failure on a ready link changes it to "reconnecting"; later failures only
        // log. writeOk sets it back to "ready".
        if (ready && "ready".equals(link)) {
            setLink("reconnecting");
            history("warn", Msg.of(R.string.service_link_reconnecting));
        }
        // Every failure is logged, the first included.
        log("write failed: " + e.getMessage());
    }

    /**
     * A successful write after failures restores "ready" on every surface.
     */
    @Override
    public void writeOk() { if (ready && !"ready".equals(link)) setLink("ready"); }

    @Override
    public void bridgeFault(String detail) {
        // The detail is kept as a history warning only; the link stays as it is.
        history("warn", Msg.of(R.string.service_bridge_lost, detail));
    }

    /**
     * The AT engine asks through here whether a test session is keying.
     */
    @Override
    public boolean txTestOpen() { return txTestKeying; }

    // ===================================================================================
    // kv4p host (Kv4pEngine.Host)
    // ===================================================================================

    @Override
    public void physicalPtt(boolean down) {
        // The radio's own PTT button is only logged; it does not key the app.
        log("kv4p: radio PTT " + (down ? "down" : "up"));
    }

    @Override
    public void lost(String reason) {
        // Read before closeLink resets tx, to pick the wording for a loss while transmitting.
        boolean wasTx = tx;
        log("kv4p lost: " + reason);
        // Bluetooth and USB losses get different wordings.
        boolean bt = engine instanceof Kv4pEngine && ((Kv4pEngine) engine).onBluetooth();
        // The link watch ends a module link that stopped answering through here too.
        history("warn", Msg.of(!(engine instanceof Kv4pEngine) ? R.string.service_link_lost_text
                : bt ? (wasTx ? R.string.service_kv4p_bt_lost_tx : R.string.service_kv4p_bt_lost)
                : (wasTx ? R.string.service_kv4p_lost_tx : R.string.service_kv4p_lost), reason));
        // The close is queued on radio-io, while the link text below changes at once.
        io.execute(() -> closeLink(false));
        // "lost " plus the reason makes linkLost true, so ptt refuses with the lost wording.
        setLink("lost " + reason);
        // Opens MainActivity with the reconnect action, on top of an existing instance if there is
        // one.
        Intent open = new Intent(this, MainActivity.class).setAction(ACTION_RECONNECT)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // One pending intent under request code 20; FLAG_UPDATE_CURRENT refreshes its extras.
        PendingIntent pi = PendingIntent.getActivity(this, 20, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The text says whether a reconnect will be tried, following the autoReconnect setting.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_ALERTS)
                .setSmallIcon(R.drawable.ic_stat_radio)
                .setContentTitle(Txt.s(R.string.service_link_lost_title))
                .setContentText(Txt.s(prefs.getBoolean("autoReconnect", true)
                        ? R.string.service_link_lost_text_restart : R.string.service_link_lost_text, reason))
                .setAutoCancel(true).setContentIntent(pi)
                .addAction(0, Txt.s(R.string.service_link_lost_action), pi);
        // One above the restart notice's id, so the two do not replace each other.
        try { nm().notify(ServiceRestart.NOTIFY_ID + 1, b.build()); } catch (Throwable ignored) {}
        // A drop during a car transmission also raises the car notice.
        if (inCar && wasTx) com.zalbemex.radio.car.AutoTrust.notifyUsbDrop(this, Txt.s(R.string.service_usb_dropped_tx), reason, true);
        // With autoReconnect on (the default), a reconnect is tried 3 s later, unless the link
        // came back, the user is exiting or the service instance has changed.
        if (prefs.getBoolean("autoReconnect", true)) ui.postDelayed(() -> {
            if (!ready && !exiting && running == this) { setLink("reconnecting"); bringUp(); }
        }, 3000);
    }

    @Override
    public void radioEndedTx(String why) {
        // The radio's reason for ending the transmission goes into history.
        history("tx", Msg.of(R.string.service_kv4p_radio_ended_tx, why));
        // pttHeld is cleared first, so txStopped does not add the "still on" warning.
        pttHeld = false;
        txStopped();
    }

    @Override
    public void linkQuality(boolean dropping, int lossPct, int gaps) {
        // The wording differs for Bluetooth and USB lines.
        boolean bt = engine instanceof Kv4pEngine && ((Kv4pEngine) engine).onBluetooth();
        if (dropping) {
            // The loss percentage and gap count go into both the history row and the notice.
            String t = Txt.s(bt ? R.string.service_kv4p_audio_drops_bt : R.string.service_kv4p_audio_drops, lossPct, gaps);
            history("warn", t);
            notifyUser(Txt.s(R.string.service_kv4p_audio_drops_title), t, false);
        } else {
            // A recovered line is noted in history without a notice.
            history("info", Msg.of(R.string.service_kv4p_audio_ok));
        }
    }

    @Override
    public void firmwareFrame(byte[] frame) {
        // Frames from the kv4p firmware go to the packet engine, when there is one.
        PacketEngine p = packet;
        if (p != null) p.firmwareFrame(frame);
    }

    @Override
    public void firmwareNotice(int what, int version) {
        // A newer protocol and an old firmware get different wordings; the notice repeats the
        // history text.
        int id = what == Kv4pEngine.FIRMWARE_NEWER_PROTOCOL ? R.string.service_kv4p_newer_protocol
                : R.string.service_kv4p_old_firmware;
        history("fw", Msg.of(id, version));
        notifyUser(Txt.s(R.string.service_notif_title), Txt.s(id, version), false);
    }

    @Override
    public void rememberHello(byte[] hello) {
        // The hello bytes are kept as Base64 text without line breaks, so knownHello can return
        // them next session.
        prefs.edit().putString("kv4pHello", android.util.Base64.encodeToString(hello, android.util.Base64.NO_WRAP)).apply();
    }

    @Override
    public byte[] knownHello() {
        // Null until a hello was remembered.
        String s = prefs.getString("kv4pHello", null);
        return s == null ? null : android.util.Base64.decode(s, android.util.Base64.NO_WRAP);
    }

    /**
     * The kv4p engine's own status text, else the link text.
     */
    public String kv4pStatus() { ModuleEngine e = engine; return e instanceof Kv4pEngine ? ((Kv4pEngine) e).status() : link; }

    /** The user picked another kv4p line (USB or a Bluetooth unit): reconnect on it. */
    public void kv4pLineChanged() {
        // The close is queued on radio-io ahead of the bring-up job, so on the single worker it
        // runs first.
        io.execute(() -> closeLink(false));
        // ready is cleared at once, so bringUp below proceeds.
        ready = false;
        // Shown as stopped until bringUp switches to "starting".
        setLink("stopped");
        bringUp();
    }

    /**
     * With the link down this simply brings it up; with it up, it reconnects on the chosen line.
     */
    public void kv4pReconnectNow() { if (!ready) bringUp(); else kv4pLineChanged(); }

    // ===================================================================================
    // Polling, battery, custom PTT key
    // ===================================================================================

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // Stops rescheduling once the link is not ready; startPolling starts it again.
            if (!ready) return;
            // RSSI is asked for only while something needs it: a reception, a scan, a transmitting
            // fox, or coverage logging. benchNoPoll turns it off.
            if (!benchNoPoll && (rx || scanning() || fox != null && foxTx || coverageLogging)) pollRssi();
            ModuleEngine e = engine;
            // Checked every second, even without RSSI polling, so a silent module is caught.
            // lost() ends the link, and the loop returns without rescheduling.
            if (e != null && e.linkDead()) {
                log("link watch: the module stopped answering");
                history("warn", Msg.of(R.string.service_rx_line_dead));
                lost(Txt.s(R.string.service_radio_not_ready));
                return;
            }
            // A positive bench interval replaces the 1 s period.
            ui.postDelayed(this, benchRxWatchMs > 0 ? benchRxWatchMs : 1000);
        }
    };

    /**
     * Removing first keeps a single loop even when called twice.
     */
    private void startPolling() { ui.removeCallbacks(poll); ui.postDelayed(poll, 1000); }

    /**
     * The loop stops at once rather than at its next tick.
     */
    private void stopPolling() { ui.removeCallbacks(poll); }

    /** Asks the module for one RSSI reading; the answer comes back through onRssi. */
    public void pollRssi() {
        // Skipped while transmitting or without a ready link.
        ModuleEngine e = engine;
        if (e == null || !ready || tx) return;
        // The query runs on radio-io; the answer comes back through rssi().
        io.execute(() -> { try { e.queryRssi(); } catch (IOException ex) { log("rssi: " + ex.getMessage()); } });
    }

    /** The bench form: polls even while nothing is heard. */
    public void pollRssiMeasure() {
        // Unlike pollRssi, it asks even while transmitting or before the link is marked ready.
        ModuleEngine e = engine;
        if (e == null) return;
        // A failure is only logged, like pollRssi's.
        io.execute(() -> { try { e.queryRssi(); } catch (IOException ex) { log("rssi: " + ex.getMessage()); } });
    }

    /**
     * Kept so onDestroy can unregister it.
     */
    private android.content.BroadcastReceiver battery;

    private void registerBattery() {
        // Each battery broadcast is turned into charge-note events.
        battery = new android.content.BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // 0 means not plugged in.
                int plugged = i.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0);
                int status = i.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1);
                // A percentage from level and scale, with the scale held at 1 or more to avoid
                // dividing by zero. For example, level 45 of 50 gives 90; a missing level gives
                // -1.
                int level = i.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1) * 100
                        / Math.max(1, i.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
                // Mains and wireless count as AC; USB does not.
                boolean ac = plugged == android.os.BatteryManager.BATTERY_PLUGGED_AC
                        || plugged == android.os.BatteryManager.BATTERY_PLUGGED_WIRELESS;
                // ChargeNote answers with a bit set. SHOW and REFRESH post the blocked notice
                // (SHOW also writes history), CLEAR cancels it, and LOW warns of a low charge.
                int evt = chargeNote.update(profile, plugged != 0, ac, status, level);
                if ((evt & (ChargeNote.SHOW | ChargeNote.REFRESH)) != 0) {
                    notifyUser(Txt.s(R.string.service_charge_blocked_title), Txt.s(R.string.service_charge_blocked_text), true);
                    if ((evt & ChargeNote.SHOW) != 0) history("warn", Msg.of(R.string.service_charge_blocked_history));
                }
                // Cancelled by the title's hash, the id notifyUser used.
                if ((evt & ChargeNote.CLEAR) != 0) nm().cancel(Txt.s(R.string.service_charge_blocked_title).hashCode());
                // The low-charge warning is both a notice and a history row.
                if ((evt & ChargeNote.LOW) != 0) {
                    notifyUser(Txt.s(R.string.service_charge_low_title), Txt.s(R.string.service_charge_low_text, level), true);
                    history("warn", Msg.of(R.string.service_charge_low_history, level));
                }
            }
        };
        // The battery broadcast is sticky, so the receiver runs once at registration with the
        // current state.
        registerReceiver(battery, new android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /** The radio keeps a charger from charging the phone (the note is up). */
    public boolean chargeBlocked() { return chargeNote.showing(); }

    /**
     * Unregistering a receiver that was never registered throws, hence the guard.
     */
    private void unregisterBattery() {
        try { if (battery != null) unregisterReceiver(battery); } catch (Throwable ignored) {}
    }

    /**
     * The root key listener, or null while none runs.
     */
    private CustomPttKey.Listener pttKey;
    /**
     * While true, customPttConsumes swallows every key and no listener runs.
     */
    private volatile boolean pttLearning;

    /** Follows a root-bound PTT key while the link is up. */
    private void startCustomPtt() {
        // Any old listener is stopped first, so calling again restarts it cleanly.
        if (pttKey != null) pttKey.stop();
        pttKey = null;
        // Not started when the key is disabled, or when the app itself handles the key.
        if (!CustomPttKey.enabled(this) || CustomPttKey.appMode(this)) return;
        // Key changes are posted to the main thread, where ptt runs.
        pttKey = new CustomPttKey.Listener(this, down -> ui.post(() -> ptt(down)), this::log);
        // Starts listening; customPttConsumes later asks whether it is running.
        pttKey.start();
    }

    /**
     * A settings change restarts the listener with the new binding.
     */
    public void customPttChanged() { startCustomPtt(); }

    /** While learning a key, or when a root binding already handles this key, the app ignores it. */
    public boolean customPttConsumes(int keyCode) {
        // While learning, every key is swallowed.
        if (pttLearning) return true;
        CustomPttKey.Listener l = pttKey;
        CustomPttKey.Key k = CustomPttKey.saved(this);
        // Otherwise only the saved key's Android code is swallowed, and only while the root
        // listener runs.
        return l != null && l.isRunning() && k != null && k.androidKey != 0 && k.androidKey == keyCode;
    }

    /**
     * While learning, the root listener is stopped; when learning ends, it starts again with the
     * new binding.
     */
    public void setPttLearning(boolean on) {
        pttLearning = on;
        if (on && pttKey != null) { pttKey.stop(); pttKey = null; }
        if (!on) startCustomPtt();
    }
    // ===================================================================================
    // Tuning: channels, zones, VFO
    // ===================================================================================

    private volatile ChannelStore.Channel current;
    /** The free-tune channel; never null once asked for. */
    private volatile ChannelStore.Channel vfo;
    /**
     * vfoOn marks the VFO as tuned; vfoFromMode marks that a mode parked it there.
     */
    private volatile boolean vfoOn, vfoFromMode;
    /**
     * The channel number to return to from the VFO; -1 means none.
     */
    private volatile int vfoReturn = -1;
    /**
     * Loaded from "vfoStep", 12.5 kHz by default.
     */
    private volatile int vfoStepHz = 12_500;
    /**
     * 0 means all channels.
     */
    private volatile long zoneId;
    /**
     * Wall-clock time of the last channel write. The noise floor skips readings too soon after it.
     */
    private volatile long lastTuneAt;
    /**
     * Per-session talkgroup picks. writeChannel asks it for the groups and the call to send.
     */
    private final TalkgroupOverride tgOverride = new TalkgroupOverride();
    /** The heard tone offered for the current channel, as a table index; -1 none. */
    private volatile int pendingTone = -1;

    /**
     * The live store, shared with the screens.
     */
    public ChannelStore store() { return store; }

    /**
     * The channel tuned now, which may be a VFO or probe channel with number 0.
     */
    public ChannelStore.Channel current() { return current; }

    public long lastTuneAt() { return lastTuneAt; }

    /**
     * The same value as lastTuneAt().
     */
    public long lastTunedAt() { return lastTuneAt; }

    /** Tunes the module to c on the worker thread, in the argument order its engine takes. */
    private void writeChannel(ChannelStore.Channel c) {
        // A local copy, since closeLink may clear engine meanwhile.
        ModuleEngine e = engine;
        // Without an engine (link down) or a channel, nothing is written and lastTuneAt stays.
        if (e == null || c == null) return;
        // Stamped before the module call is queued.
        lastTuneAt = System.currentTimeMillis();
        // The override is told of the channel being applied.
        tgOverride.onApply(c);
        // The soft squelch runs when either the channel or the global switch asks for it. The
        // channel's level is used when set, else the global one; tone squelch mode 1 applies when
        // the channel's receive tone type is 1.
        softSq.configure(c.softSq || softSqOn, c.softSqLevel > 0 ? c.softSqLevel : softSqLevel,
                c.rxType == 1 ? 1 : 0, c.rxSubCode);
        // Retuning resets the squelch state, the tone decoders and any pending tone offer, so
        // nothing heard on the old channel carries over.
        softSq.onRetune();
        ctcssBank.reset();
        pendingTone = -1;
        Runnable w = () -> {
            try {
                // The monitor bit is set by the global monitor or by the channel's own.
                int monitorBit = monitor || c.monitor ? 1 : 0;
                // Argument orders differ per engine. kv4p and the AT engine take band before
                // power, the AT engine also takes the receive tone before the transmit one and the
                // module volume, and RadioEngine's analog form takes power before band.
                if (e instanceof Kv4pEngine) {
                    e.setAnalog(c.rxFreq, txHz(c), c.band, c.power, c.sq, c.txType, c.txSubCode,
                            c.rxType, c.rxSubCode, 0, monitorBit);
                } else if (e instanceof AtModuleEngine) {
                    e.setAnalog(c.rxFreq, txHz(c), c.band, c.power, c.sq, c.rxType, c.rxSubCode,
                            c.txType, c.txSubCode, volume, monitorBit);
                } else if (c.isDigital()) {
                    // Digital channels on RadioEngine go through setDigital with the override's
                    // groups and call pair, our id, the colour code and slot. Encryption switch 1
                    // becomes 4.
                    int[] call = tgOverride.call(c);
                    e.setDigital(c.rxFreq, txHz(c), localId(), tgOverride.groups(c), call[0], call[1],
                            c.cc, c.outSlot, monitorBit, c.sq, c.encryptSw == 1 ? 4 : 0, 1, c.power);
                } else {
                    e.setAnalog(c.rxFreq, txHz(c), c.power, c.band, c.sq, c.txType, c.txSubCode,
                            c.rxType, c.rxSubCode, 0, monitorBit);
                }
            } catch (IOException ex) {
                // A failed write is logged; the module keeps its old tuning.
                log("tune: " + ex.getMessage());
            }
        };
        // Runs inline when already on radio-io, as inside the boot handshake, and is queued
        // otherwise.
        if (Thread.currentThread().getName().equals("radio-io")) w.run(); else io.execute(w);
    }

    /** The transmit frequency; a receive-only channel transmits nowhere, so it sends its receive one. */
    private static int txHz(ChannelStore.Channel c) { return c.txFreq > 0 ? c.txFreq : c.rxFreq; }

    /** Makes c the current channel: tunes it, remembers it and tells everyone. */
    private void tune(ChannelStore.Channel c, boolean quiet) {
        // The channel before the change, to compare numbers.
        ChannelStore.Channel was = current;
        // A real channel change stops the parrot; quiet retunes from the scanner do not.
        if (parrot != null && parrot.enabled() && was != null && c != null && was.number != c.number && !quiet) {
            parrot.setEnabled(false);
            history("mode", Msg.of(R.string.service_parrot_stopped_channel, was.name));
        }
        // current changes before the module write is queued, so readers see the new channel at
        // once.
        current = c;
        writeChannel(c);
        // Quiet tunes (the scanner's) are not saved, so a scan does not overwrite the resume
        // point.
        if (!quiet) saveTuning();
        // Listeners get the channel even for quiet tunes, so screens follow a scan.
        fire(l -> l.onChannel(c));
        refreshSurfaces();
    }

    /** Keeps where we are tuned for the next start (TuningResume). */
    private void saveTuning() {
        // Read once for both the save and the active mark.
        ChannelStore.Channel c = current;
        // In VFO mode the VFO and its return are saved; otherwise the channel. save may return
        // null, and then nothing is written.
        String s = TuningResume.save(vfoOn ? vfo : null, vfoFromMode, vfoReturn, vfoOn ? null : c);
        if (s != null) getSharedPreferences(TuningResume.PREF, MODE_PRIVATE).edit().putString("last", s).apply();
        // A stored channel that is not already the active one is marked active in the store.
        if (c != null && !vfoOn && c.number > 0 && store.activeNumber() != c.number) {
            c.active = true;
            store.update(c);
        }
    }

    /** Why c cannot be tuned here, or null. */
    private String tuneRefusal(ChannelStore.Channel c) {
        // Checked in order: no channel, firmware load, transmitting, hidden by managed mode,
        // outside the module's bands.
        if (c == null) return Txt.s(R.string.service_no_tunable_channel);
        if (firmwareLoading()) return Txt.s(R.string.service_fw_busy);
        if (tx) return Txt.s(R.string.service_not_while_tx);
        if (!channelVisible(c)) return Txt.s(R.string.service_channel_outside, c.name);
        if (!ChannelStore.tunable(c)) return Txt.s(R.string.service_channel_untunable, c.name, profile.bandsText());
        return null;
    }

    /**
     * The refusal text is dropped.
     */
    public void selectChannel(int number) { trySelectChannel(number); }

    /** Tunes the stored channel with this number; returns why not, or null. */
    public String trySelectChannel(int number) {
        // Unknown numbers are refused with the number in the text.
        ChannelStore.Channel c = store.byNumber(number);
        if (c == null) return Txt.s(R.string.service_no_channel_number, number);
        String why = tuneRefusal(c);
        if (why != null) return why;
        // A manual pick ends a scan and leaves the VFO before tuning.
        if (scanning()) scanner.stop();
        leaveVfo();
        tune(c, false);
        // The pick is kept in history as number and name.
        history("chan", c.number + " " + c.name);
        return null;
    }

    /** Steps through the zone's tunable channels, wrapping round. */
    public void stepChannel(int delta) {
        // Only the current zone's tunable channels take part.
        List<ChannelStore.Channel> list = ChannelStore.tunable(zoneChannels());
        // An empty list leaves the tuning as it is.
        if (list.isEmpty()) return;
        ChannelStore.Channel c = current;
        int at = -1;
        for (int i = 0; c != null && i < list.size(); i++) if (list.get(i).number == c.number) at = i;
        // From a channel not in the list, forward goes to the first and back to the last. For
        // example, with 5 channels at index 4, +1 wraps to 0; at 0, -1 gives 4.
        int next = at < 0 ? (delta > 0 ? 0 : list.size() - 1) : Math.floorMod(at + delta, list.size());
        // Goes through trySelectChannel, so refusals such as transmitting still apply and are
        // dropped silently.
        trySelectChannel(list.get(next).number);
    }

    /**
     * 0 while all channels are shown.
     */
    public long zoneId() { return zoneId; }

    /**
     * A missing or zero zone falls back to the all-channels label.
     */
    public String zoneName() {
        ChannelStore.Zone z = zoneId == 0 ? null : store.zone(zoneId);
        return z == null ? Txt.s(R.string.intercom_zones_all_channels) : z.name;
    }

    /** The zone a channel is shown under: the current one when it holds c, else the first that does. */
    public String zoneLabelFor(ChannelStore.Channel c) {
        // Without a channel, the current zone's name.
        if (c == null) return zoneName();
        ChannelStore.Zone cur = zoneId == 0 ? null : store.zone(zoneId);
        // The current zone wins when it holds the channel.
        if (cur != null && contains(cur.numbers, c.number)) return cur.name;
        // Otherwise the first visible zone that holds it.
        for (ChannelStore.Zone z : visibleZones()) if (contains(z.numbers, c.number)) return z.name;
        // A channel in no visible zone shows the current zone's name.
        return zoneName();
    }

    /**
     * A null array contains nothing.
     */
    private static boolean contains(int[] a, int v) {
        if (a != null) for (int x : a) if (x == v) return true;
        return false;
    }

    /** Shows the channels of a zone (0 = all); returns why not, or null. */
    public String setZone(long id) {
        // 0 always works and shows all channels.
        if (id != 0) {
            ChannelStore.Zone z = store.zone(id);
            if (z == null) return Txt.s(R.string.service_zone_missing);
            boolean visible = false;
            // A zone hidden by managed mode is refused.
            for (ChannelStore.Zone v : visibleZones()) visible |= v.id == id;
            if (!visible) return Restricted.refused();
            boolean any = false;
            // A zone with no tunable channel is refused and noted in history.
            for (int n : z.numbers) { ChannelStore.Channel c = store.byNumber(n); any |= c != null && ChannelStore.tunable(c); }
            if (!any) {
                history("warn", Msg.of(R.string.service_zone_untunable_history, z.name));
                return Txt.s(R.string.service_zone_untunable, z.name);
            }
        }
        // The zone is stored for the next start.
        zoneId = id;
        prefs.edit().putLong("zone", id).apply();
        // A running scan restarts on the new zone's channels.
        if (scanning()) { scanner.stop(); scanner.start(); }
        // The lists, the mode line and the surfaces all follow the new zone.
        fire(Listener::onChannels);
        fireModes();
        refreshSurfaces();
        return null;
    }

    /**
     * Managed mode's filter over all stored zones.
     */
    public List<ChannelStore.Zone> visibleZones() { return Restricted.filterZones(this, store.zones()); }

    /**
     * Channels managed mode lets the user see, across all zones.
     */
    public List<ChannelStore.Channel> visibleChannels() {
        return Restricted.filterChannels(this, store.zones(), store.all());
    }

    /** The channels of the current zone that managed mode lets the user see. */
    public List<ChannelStore.Channel> zoneChannels() {
        // Starts from the visible channels only.
        List<ChannelStore.Channel> all = visibleChannels();
        ChannelStore.Zone z = zoneId == 0 ? null : store.zone(zoneId);
        // With all channels shown, every visible channel.
        if (z == null) return all;
        List<ChannelStore.Channel> out = new ArrayList<>();
        // Keeps the zone's own order and drops numbers that are hidden or deleted.
        for (int n : z.numbers) for (ChannelStore.Channel c : all) if (c.number == n) { out.add(c); break; }
        return out;
    }

    /**
     * No channel is never visible.
     */
    public boolean channelVisible(ChannelStore.Channel c) {
        if (c == null) return false;
        // Numbers 0 or below, the VFO and probe channels, are visible only when the admin allows
        // the VFO.
        if (c.number <= 0) return restriction.adminAllowed("vfo");
        // A stored channel is visible when its number is among the visible channels.
        for (ChannelStore.Channel v : visibleChannels()) if (v.number == c.number) return true;
        return false;
    }

    /** Stores an edited or new channel and retunes when it is the current one. */
    public void saveChannel(ChannelStore.Channel ch, boolean isNew) {
        // Inserted when flagged new or when it has no id yet.
        if (isNew || ch.id <= 0) store.insert(ch); else store.update(ch);
        ChannelStore.Channel c = current;
        // Retunes only when the edited channel is the one tuned and the VFO is off.
        if (c != null && !vfoOn && c.number == ch.number) tune(ch, false);
        // Listeners reload the lists after any save.
        fire(Listener::onChannels);
    }

    public void deleteChannel(ChannelStore.Channel ch) {
        // channelsGone then moves off the deleted channel if it was tuned.
        store.delete(ch);
        channelsGone();
    }

    /** Deletes the channels with these numbers; returns the result line. */
    public String deleteChannels(List<Integer> numbers) {
        // An empty selection is refused with its own text.
        if (numbers == null || numbers.isEmpty()) return Txt.s(R.string.service_channels_none_selected);
        int n = 0;
        for (int number : numbers) {
            ChannelStore.Channel c = store.byNumber(number);
            // Numbers with no stored channel are skipped and not counted.
            if (c != null) { store.delete(c); n++; }
        }
        channelsGone();
        // The plural text counts the channels actually deleted.
        return n == 0 ? Txt.s(R.string.service_channels_none_deleted) : Txt.p(R.plurals.service_channels_deleted, n, n);
    }

    /**
     * After deletions: leaves a channel that no longer exists. Here and in the bulk actions below
     * the change notice is posted, so the channel list the action came from leaves its selection
     * first and does not take its own action for a change made elsewhere.
     */
    private void channelsGone() {
        ChannelStore.Channel c = current;
        // Only a channel that no longer exists is left; the VFO is untouched.
        if (c != null && !vfoOn && store.byNumber(c.number) == null) {
            // Cleared first, so the fallback tune below starts from no channel.
            current = null;
            List<ChannelStore.Channel> left = ChannelStore.tunable(zoneChannels());
            // Moves to the first tunable channel of the zone, or reports that none is left.
            if (left.isEmpty()) fire(Listener::onNoChannel);
            else tune(left.get(0), false);
        }
        // Posted, as the method's comment explains.
        ui.post(() -> fire(Listener::onChannels));
    }

    public String favouriteChannels(List<Integer> numbers, boolean on) {
        // An empty selection is refused.
        if (numbers == null || numbers.isEmpty()) return Txt.s(R.string.service_channels_none_selected);
        // Each number is flagged, whether or not it was already.
        for (int n : numbers) store.setFavourite(n, on);
        ui.post(() -> fire(Listener::onChannels));
        // The count is of the numbers given, not of changes made.
        return Txt.p(on ? R.plurals.service_channels_starred : R.plurals.service_channels_unstarred,
                numbers.size(), numbers.size());
    }

    /** Adds channels to a zone, or to a new zone named newZoneName when zoneId is 0. */
    public String addChannelsToZone(long zoneId, String newZoneName, List<Integer> numbers) {
        // An empty selection is refused.
        if (numbers == null || numbers.isEmpty()) return Txt.s(R.string.service_channels_none_selected);
        ChannelStore.Zone z;
        // A positive id names an existing zone; 0 or less makes a new one.
        if (zoneId > 0) {
            z = store.zone(zoneId);
            if (z == null) return Txt.s(R.string.service_zone_missing);
        } else {
            // A new zone needs a non-blank name, stored trimmed.
            if (newZoneName == null || newZoneName.trim().isEmpty()) return Txt.s(R.string.service_zone_needs_name);
            z = new ChannelStore.Zone();
            z.name = newZoneName.trim();
            // A new zone starts empty and gets its id on saveZone.
            z.numbers = new int[0];
        }
        // A linked set keeps the zone's order and appends new numbers once. For example, zone {1,
        // 2} plus [2, 5] gives {1, 2, 5} with 1 added.
        java.util.LinkedHashSet<Integer> set = new java.util.LinkedHashSet<>();
        for (int n : z.numbers) set.add(n);
        int before = set.size();
        set.addAll(numbers);
        z.numbers = set.stream().mapToInt(Integer::intValue).toArray();
        store.saveZone(z);
        ui.post(() -> fire(Listener::onChannels));
        int added = set.size() - before;
        // The text counts only the numbers that were new to the zone.
        return zoneId > 0 ? Txt.p(R.plurals.service_zone_added, added, added, z.name)
                : Txt.p(R.plurals.service_zone_new, added, added, z.name);
    }

    public String removeChannelsFromZone(long zoneId, List<Integer> numbers) {
        // A missing zone is refused.
        ChannelStore.Zone z = store.zone(zoneId);
        if (z == null) return Txt.s(R.string.service_zone_missing);
        List<Integer> keep = new ArrayList<>();
        // Keeps every number not in the removal list, in order.
        for (int n : z.numbers) if (!numbers.contains(n)) keep.add(n);
        // Refuses to empty a zone.
        if (keep.isEmpty()) return Txt.s(R.string.service_zone_would_empty, z.name);
        // Counted from the zone, so numbers not in it do not count.
        int removed = z.numbers.length - keep.size();
        z.numbers = keep.stream().mapToInt(Integer::intValue).toArray();
        store.saveZone(z);
        ui.post(() -> fire(Listener::onChannels));
        return Txt.p(R.plurals.service_zone_removed, removed, removed, z.name);
    }

    // --- VFO ---

    public boolean vfoActive() { return vfoOn; }

    /**
     * Made on first use from the current channel, or a default one, with its name blanked.
     */
    public ChannelStore.Channel vfoChannel() {
        if (vfo == null) {
            ChannelStore.Channel c = vfoCopy(current);
            c.name = "";
            vfo = c;
        }
        return vfo;
    }

    /** A detached copy of ch for the VFO (a default analog channel when ch is null). */
    public ChannelStore.Channel vfoCopy(ChannelStore.Channel ch) {
        // A fresh object, so changes to the VFO never touch a stored channel.
        ChannelStore.Channel c = new ChannelStore.Channel();
        if (ch == null) {
            // Default analog channel: type 1, the profile's listening test frequency, band 1,
            // squelch 2.
            c.type = 1; c.rxFreq = c.txFreq = (int) profile.listenTestHz(); c.band = 1; c.sq = 2;
        } else try {
            // A full copy through the JSON form TuningResume uses. Should that fail, only the type
            // and frequencies are kept.
            c = TuningResume.channelFrom(TuningResume.channelJson(ch));
        } catch (org.json.JSONException e) {
            c.type = ch.type; c.rxFreq = ch.rxFreq; c.txFreq = ch.txFreq;
        }
        // id -1 and number 0 mark it as not stored, which saveTuning and channelVisible rely on.
        c.id = -1;
        c.number = 0;
        return c;
    }

    public void applyVfo(ChannelStore.Channel ch) { applyVfo(ch, false); }

    /** Tunes the VFO to ch; fromMode marks a mode that parked it, so a restart puts it back. */
    public void applyVfo(ChannelStore.Channel ch, boolean fromMode) {
        // vfoReturn is taken only on entering the VFO, and only from a stored channel, so
        // switching VFO frequencies keeps the first return.
        if (!vfoOn) vfoReturn = current == null || current.number <= 0 ? vfoReturn : current.number;
        // Forced to number 0, and an id of 0 becomes -1, marking it as not stored.
        ch.number = 0;
        if (ch.id == 0) ch.id = -1;
        vfo = ch;
        vfoOn = true;
        // Replaced on each call, so the latest caller decides whether a mode parked the VFO.
        vfoFromMode = fromMode;
        // The VFO and a scan exclude each other.
        if (scanning()) scanner.stop();
        // Saved as VFO tuning, since vfoOn is already set.
        tune(ch, false);
    }

    /** Leaves the VFO for the channel it came from. */
    public void exitVfo() {
        // Does nothing when the VFO is not tuned.
        if (!vfoOn) return;
        leaveVfo();
        // Back to vfoReturn when it still exists, else the first tunable zone channel, else no
        // channel at all with the tuning saved.
        ChannelStore.Channel back = vfoReturn > 0 ? store.byNumber(vfoReturn) : null;
        if (back == null) { List<ChannelStore.Channel> l = ChannelStore.tunable(zoneChannels()); back = l.isEmpty() ? null : l.get(0); }
        if (back != null) tune(back, false); else { current = null; fire(Listener::onNoChannel); saveTuning(); }
    }

    /**
     * Clears both flags; vfo and vfoReturn stay for a later return.
     */
    private void leaveVfo() { vfoOn = false; vfoFromMode = false; }

    public int vfoStepHz() { return vfoStepHz; }

    /**
     * Stored for the next start.
     */
    public void setVfoStepHz(int hz) { vfoStepHz = hz; prefs.edit().putInt("vfoStep", hz).apply(); }

    /** The VFO name a mode parked it with ("APRS", "SSTV"...), or null. */
    public String modeVfoName() { return vfoOn && vfoFromMode && vfo != null && !vfo.name.isEmpty() ? vfo.name : null; }

    /** True while the tuned channel lies outside the module's bands (a mode parked it there). */
    public boolean parkedOutOfBand() { ChannelStore.Channel c = current; return c != null && !ChannelStore.tunable(c); }

    /** Bench tune to hz without touching the stored tuning. */
    public void probeTune(int hz) {
        // Sets current directly: no notices, no saving and no VFO state.
        ChannelStore.Channel c = vfoCopy(null);
        c.rxFreq = c.txFreq = hz;
        current = c;
        writeChannel(c);
    }

    /** Tunes a listening test frequency on the VFO, named label. */
    public void listenTest(int hz, String label) {
        // Squelch 0 and marked as parked by a mode, so a restart puts it back.
        ChannelStore.Channel c = vfoCopy(null);
        c.rxFreq = c.txFreq = hz;
        c.name = label;
        c.sq = 0;
        applyVfo(c, true);
    }

    // --- tone heard, talkgroup override ---

    /** The CTCSS tone heard on an analog channel that has none set, as an offer; null without one. */
    public String pendingToneLabel() {
        // Offers a tone only on an idle analog channel that has no receive tone. Otherwise it
        // returns the label of an earlier offer, if there is one.
        ChannelStore.Channel c = current;
        int idx = ctcssBank.detectedIndex();
        if (c == null || c.isDigital() || c.isM17() || c.rxType != 0 || idx < 0 || rx) return pendingTone >= 0
                ? com.zalbemex.radio.dsp.ToneConverter.ctcssLabelAt(pendingTone) : null;
        // Remembered as the offer applyPendingTone will write.
        pendingTone = idx;
        return Txt.s(R.string.service_tone_heard, com.zalbemex.radio.dsp.ToneConverter.ctcssLabelAt(idx));
    }

    /** Writes the heard tone into the current channel's receive and transmit tone. */
    public String applyPendingTone() {
        // Needs a current channel and an offer.
        ChannelStore.Channel c = current;
        int idx = pendingTone;
        if (c == null || idx < 0) return Txt.s(R.string.service_tone_nothing);
        // Editing channels may be locked by managed mode.
        if (!restriction.adminAllowed("editChannels")) return Restricted.refused();
        // Type 1 on both sides, with the detected table index as sub-code.
        c.rxType = c.txType = 1;
        c.rxSubCode = c.txSubCode = idx;
        // The offer is used up.
        pendingTone = -1;
        // A stored channel is saved, which retunes it; a VFO channel is only retuned.
        if (c.number > 0) saveChannel(c, false); else tune(c, false);
        String label = com.zalbemex.radio.dsp.ToneConverter.ctcssLabelAt(idx);
        history("tone", Msg.of(R.string.service_tone_note_history, c.name, label));
        return Txt.s(R.string.service_tone_applied, label);
    }

    /**
     * -2 hides the label until a tone is detected again on an idle channel.
     */
    public void dismissPendingTone() { pendingTone = -2; }

    /**
     * The talkgroup picked for the current channel this session, as the override reports it.
     */
    public int talkgroupOverride() { return tgOverride.talkgroup(current); }

    public List<TalkgroupOverride.Option> talkgroupOptions() {
        ChannelStore.Channel c = current;
        // No channel gives an empty list.
        return c == null ? new ArrayList<>() : TalkgroupOverride.options(c, store.contacts());
    }

    /** Calls tg on the current digital channel for this session (0 = back to its own). */
    public String pickTalkgroup(int tg) {
        // set returns false when the channel cannot take an override, and the DMR refusal is
        // returned.
        ChannelStore.Channel c = current;
        if (!tgOverride.set(c, tg)) return Txt.s(R.string.service_tg_needs_dmr);
        // Rewrites the channel so the module uses the picked call at once.
        writeChannel(c);
        tgOverride.set(c, tg);
        // Listeners refresh with the same channel object.
        fire(l -> l.onChannel(c));
        String name = talkgroupName(tg);
        // tg 0 or less means back to the channel's own.
        history("tg", tg <= 0 ? Msg.of(R.string.service_tg_back, c.name) : Msg.of(R.string.service_tg_override, name));
        return null;
    }

    /** A talkgroup's contact name, or its number. */
    private String talkgroupName(int tg) {
        // Looked up as a group contact (type 1).
        String n = store.contactName(tg, 1);
        return n != null ? Txt.s(R.string.service_tg_named, n, tg) : Txt.s(R.string.service_tg_number, tg);
    }

    // --- roaming ---

    private volatile boolean roaming;

    /**
     * Loaded from "roaming" at start.
     */
    public boolean roaming() { return roaming; }

    /** Follows the nearest repeater channel of the same talkgroup as the phone moves. */
    public void setRoaming(boolean on) {
        // Stored, and checked at once with reporting, so the user learns why roaming cannot move.
        roaming = on;
        prefs.edit().putBoolean("roaming", on).apply();
        if (on) roamNow(true);
    }

    /** Moves to a nearer repeater of the same talkgroup; report tells why not when asked. */
    private void roamNow(boolean report) {
        // Read once for the whole decision.
        ChannelStore.Channel c = current;
        // Never moves during a reception, a transmission or a scan, or with roaming off.
        if (!roaming || c == null || rx || tx || scanning()) return;
        // Only digital channels roam.
        if (!c.isDigital()) { if (report) history("warn", Msg.of(R.string.service_roam_not_dmr)); return; }
        Location l = lastKnownLocation();
        if (l == null) {
            if (report) history("warn", Msg.of(StationPosition.hasGps(this) ? R.string.service_roam_no_fix
                    : R.string.service_roam_no_location));
            return;
        }
        // Roaming.choose picks among the zone's tunable channels by position.
        ChannelStore.Channel to = Roaming.choose(c, ChannelStore.tunable(zoneChannels()), l.getLatitude(), l.getLongitude());
        // Choosing the current one counts as no move.
        if (to == null || to.number == c.number) return;
        // The distance to the new channel's site goes into the history row.
        double km = Roaming.km(l.getLatitude(), l.getLongitude(), to.lat, to.lon);
        // A full tune: saved and announced to the screens.
        tune(to, false);
        history("chan", Msg.of(R.string.service_roam_switched, to.name, Txt.decimal(km, 1)));
    }

    // --- stock channels ---

    /**
     * The stock radio app's channel table, read from a root copy of its databases: the table
     * with a receive-frequency column, its columns found by name, and a contacts table when one
     * has DMR numbers.
     */
    private static final class StockDb implements AutoCloseable {
        /**
         * Opened read-only; close() closes it.
         */
        final android.database.sqlite.SQLiteDatabase db;
        /**
         * The channel and contacts table names, and the column of the channel table that holds
         * areas.
         */
        String channels, contacts, area;

        /**
         * Opened read-only from the cache copy.
         */
        StockDb(File f) { db = android.database.sqlite.SQLiteDatabase.openDatabase(f.getPath(), null,
                android.database.sqlite.SQLiteDatabase.OPEN_READONLY); }

        /** The first column whose lower-case name holds one of the hints, or null. */
        String column(String table, String... hints) {
            // LIMIT 0 reads only the column names.
            try (android.database.Cursor c = db.rawQuery("SELECT * FROM \"" + table + "\" LIMIT 0", null)) {
                // Hints are tried in order, each against every column, so the first hint wins. For
                // example, hints "rxfreq", "receive" on columns Receive and RxFreq give RxFreq.
                for (String h : hints) for (String n : c.getColumnNames()) if (n.toLowerCase(Locale.US).contains(h)) return n;
            }
            return null;
        }

        @Override public void close() { db.close(); }
    }

    /** Copies the stock app's databases and finds its channel table; null without one. */
    private StockDb stockDb() {
        // No stock app, no database.
        if (profile.stockApp == null || profile.stockApp.isEmpty()) return null;
        File dir = new File(getCacheDir(), "stock");
        dir.mkdirs();
        // Copies the stock app's .db files with root and makes them readable. Success needs the
        // trailing "ok".
        String out = RootSetup.run("cp /data/data/" + profile.stockApp + "/databases/*.db " + dir.getAbsolutePath()
                + "/ && chmod 644 " + dir.getAbsolutePath() + "/*.db && echo ok");
        File[] dbs = dir.listFiles((d, n) -> n.endsWith(".db"));
        // A missing "ok" or an unreadable directory gives null.
        if (out == null || !out.trim().endsWith("ok") || dbs == null) return null;
        for (File f : dbs) {
            StockDb s = new StockDb(f);
            // Every table is checked: the first with a receive-frequency column becomes the
            // channel table, and the first other table with a DMR id column becomes the contacts
            // table.
            try (android.database.Cursor t = s.db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
                while (t.moveToNext()) {
                    String name = t.getString(0);
                    if (s.channels == null && s.column(name, "rxfreq", "rx_freq", "receive") != null) s.channels = name;
                    else if (s.contacts == null && s.column(name, "callid", "call_id", "dmrid", "dmr_id") != null) s.contacts = name;
                }
            }
            // Returns the first database with a channel table and closes the others; the caller
            // closes the one returned.
            if (s.channels != null) {
                // The area column is looked for by its hints.
                s.area = s.column(s.channels, "area", "zone", "region");
                return s;
            }
            s.close();
        }
        // Null when no copied database has a channel table.
        return null;
    }

    /**
     * Offered only on an empty store, before it was answered, and with a stock app named.
     */
    public boolean stockImportPending() {
        return store.all().isEmpty() && !prefs.getBoolean("stockImportAnswered", false)
                && profile.stockApp != null && !profile.stockApp.isEmpty();
    }

    /** The user answered the stock-import offer; null when it was answered before. */
    public String answerStockImport(boolean doImport) {
        // Answers only once; a second call returns null.
        if (prefs.getBoolean("stockImportAnswered", false)) return null;
        // Marked before importing, so the offer does not come back even if the import fails.
        prefs.edit().putBoolean("stockImportAnswered", true).apply();
        fire(Listener::onChannels);
        if (!doImport) {
            history("info", Msg.of(R.string.service_import_declined));
            return Txt.s(R.string.service_import_declined);
        }
        // An accepted offer imports all areas.
        return reimportFromStock(null);
    }

    /**
     * Reads the stock databases again each time it is asked.
     */
    public boolean stockHasAreas() { return !stockAreas().isEmpty(); }

    /** The stock app's channel areas (its zone or region values). */
    public List<String> stockAreas() {
        // Empty without a database or an area column.
        List<String> out = new ArrayList<>();
        try (StockDb s = stockDb()) {
            if (s == null || s.area == null) return out;
            // Null area values are skipped.
            try (android.database.Cursor c = s.db.rawQuery("SELECT DISTINCT \"" + s.area + "\" FROM \"" + s.channels + "\"", null)) {
                while (c.moveToNext()) if (c.getString(0) != null) out.add(c.getString(0));
            }
        } catch (RuntimeException e) {
            // A read error is logged and whatever was found is returned.
            log("stock areas: " + e.getMessage());
        }
        return out;
    }

    /** Whether the stock app keeps channels only (no contacts to bring along). */
    public boolean stockImportsChannelsOnly() {
        // Without a contacts table, or on any read error, it counts as channels only.
        try (StockDb s = stockDb()) {
            return s == null || s.contacts == null;
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** A stock frequency in Hz, whether it was kept in MHz, kHz or Hz. */
    private static int stockHz(double v) {
        // Below 10,000 the value is read as MHz, below 10,000,000 as kHz, otherwise as Hz. For
        // example, 145.5 and 145500 both give 145500000, and 145500000 stays as it is.
        return (int) Math.round(v < 10_000 ? v * 1e6 : v < 10_000_000 ? v * 1e3 : v);
    }

    /** Reads the stock app's channels (of one area, or all) and its contacts into the store. */
    public String reimportFromStock(String area) {
        // n counts inserted channels, tones those with a receive or transmit tone.
        int n = 0, tones = 0;
        try (StockDb s = stockDb()) {
            if (s == null) return Txt.s(R.string.service_import_failed);
            // Columns are found by name hints in each one's list.
            String rx = s.column(s.channels, "rxfreq", "rx_freq", "receive"), tx = s.column(s.channels, "txfreq", "tx_freq", "transmit"),
                    name = s.column(s.channels, "name", "alias"), mode = s.column(s.channels, "type", "mode", "digital"),
                    cc = s.column(s.channels, "colorcode", "color_code", "cc"), slot = s.column(s.channels, "slot"),
                    call = s.column(s.channels, "callid", "call_id", "contact", "tg"),
                    rxTone = s.column(s.channels, "rxctcss", "rx_ctcss", "rxtone", "decode"),
                    txTone = s.column(s.channels, "txctcss", "tx_ctcss", "txtone", "encode");
            // Only with both an area asked for and an area column is the query filtered.
            String where = area != null && s.area != null ? " WHERE \"" + s.area + "\" = ?" : "";
            // rxFreq/name pairs already stored. A row matching one, or repeating one from this
            // import, is skipped.
            java.util.Set<String> have = new java.util.HashSet<>();
            for (ChannelStore.Channel c : store.all()) have.add(c.rxFreq + "/" + c.name);
            try (android.database.Cursor c = s.db.rawQuery("SELECT * FROM \"" + s.channels + "\"" + where,
                    where.isEmpty() ? null : new String[]{area})) {
                while (c.moveToNext()) {
                    ChannelStore.Channel ch = new ChannelStore.Channel();
                    ch.rxFreq = stockHz(c.getDouble(c.getColumnIndex(rx)));
                    // Without a transmit column the channel is simplex.
                    ch.txFreq = tx == null ? ch.rxFreq : stockHz(c.getDouble(c.getColumnIndex(tx)));
                    // Without a name column, the frequency in MHz becomes the name, cut to the
                    // store's length.
                    ch.name = ChannelStore.fitName(name == null ? Txt.freqMhz(ch.rxFreq, 4) : c.getString(c.getColumnIndex(name)));
                    String m = mode == null ? "" : String.valueOf(c.getString(c.getColumnIndex(mode))).toLowerCase(Locale.US);
                    // A mode text containing "dmr" or "dig", or exactly "0", makes a digital
                    // channel (type 0); anything else is analog (1).
                    ch.type = m.contains("dmr") || m.contains("dig") || m.equals("0") ? 0 : 1;
                    if (cc != null) ch.cc = c.getInt(c.getColumnIndex(cc));
                    // The slot column is read as 1-based and stored 0-based, never below 0. For
                    // example, 2 becomes 1 and 0 becomes 0.
                    if (slot != null) ch.inSlot = ch.outSlot = Math.max(0, c.getInt(c.getColumnIndex(slot)) - 1);
                    // The call column is used only on digital channels.
                    if (call != null && ch.isDigital()) ch.txContact = c.getInt(c.getColumnIndex(call));
                    boolean tone = false;
                    try {
                        if (rxTone != null && c.getString(c.getColumnIndex(rxTone)) != null) {
                            String t = c.getString(c.getColumnIndex(rxTone));
                            ch.rxType = com.zalbemex.radio.dsp.ToneConverter.parseType(t);
                            ch.rxSubCode = com.zalbemex.radio.dsp.ToneConverter.parseSubCode(t);
                            tone |= ch.rxType != 0;
                        }
                        if (txTone != null && c.getString(c.getColumnIndex(txTone)) != null) {
                            String t = c.getString(c.getColumnIndex(txTone));
                            ch.txType = com.zalbemex.radio.dsp.ToneConverter.parseType(t);
                            ch.txSubCode = com.zalbemex.radio.dsp.ToneConverter.parseSubCode(t);
                            tone |= ch.txType != 0;
                        }
                    } catch (RuntimeException unreadable) {
                        // A tone text that fails to parse leaves the channel without tone types.
                        ch.rxType = ch.txType = 0;
                    }
                    // Out-of-band frequencies are skipped; have.add also records each new pair.
                    if (!ChannelStore.inBand(ch.rxFreq) || !have.add(ch.rxFreq + "/" + ch.name)) continue;
                    store.insert(ch);
                    n++;
                    if (tone) tones++;
                }
            }
            // Contacts are added when their id is positive and not yet stored with the same type.
            // A type column value of 1 makes type 1, anything else 0.
            if (s.contacts != null) {
                String num = s.column(s.contacts, "callid", "call_id", "dmrid", "dmr_id"), cname = s.column(s.contacts, "name", "alias");
                String ctype = s.column(s.contacts, "type");
                try (android.database.Cursor c = s.db.rawQuery("SELECT * FROM \"" + s.contacts + "\"", null)) {
                    while (c.moveToNext()) {
                        int id = c.getInt(c.getColumnIndex(num));
                        int type = ctype == null ? 0 : c.getInt(c.getColumnIndex(ctype)) == 1 ? 1 : 0;
                        if (id <= 0 || store.contactByNumber(id, type) != null) continue;
                        ChannelStore.Contact ct = new ChannelStore.Contact();
                        ct.number = id;
                        ct.type = type;
                        ct.name = cname == null ? String.valueOf(id) : c.getString(c.getColumnIndex(cname));
                        store.insertContact(ct);
                    }
                }
            }
        } catch (RuntimeException e) {
            // On an error, the channels inserted so far stay, and the text gives their count with
            // the error.
            fire(Listener::onChannels);
            return Txt.p(R.plurals.service_imported_err, n, n, String.valueOf(e.getMessage()));
        }
        fire(Listener::onChannels);
        // The tone count is mentioned only when at least one channel got a tone.
        String msg = tones > 0 ? Txt.p(R.plurals.service_imported_tones, n, n, tones) : Txt.p(R.plurals.service_imported, n, n);
        history("chan", msg);
        // With no channel yet on a ready link, the first tunable zone channel is tuned.
        if (current == null && ready) stepChannel(1);
        return msg;
    }

    // ===================================================================================
    // Scanning
    // ===================================================================================

    private Scanner scanner;
    /**
     * The channel number the scanner checks as priority; 0 means none.
     */
    private volatile int scanPriority;
    /**
     * Forces the soft squelch on the channels the scanner tunes.
     */
    private volatile boolean scanSoftSq;

    private void createScanner() {
        // The scanner reads its channels and state through this host each time it asks.
        scanner = new Scanner(new Scanner.Host() {
            // The current zone's tunable channels, read fresh at each step.
            @Override public List<ChannelStore.Channel> candidates() { return ChannelStore.tunable(zoneChannels()); }
            @Override public ChannelStore.Channel priority() { return scanPriority > 0 ? store.byNumber(scanPriority) : null; }
            // Counts as receiving only while the soft squelch, when enabled, is open too, so noise
            // that opens the module's squelch does not hold the scan.
            @Override public boolean receiving() { return rx && (!softSq.isEnabled() || squelchOpen); }
            @Override public boolean softGated() { return softSq.isEnabled(); }
            // The profile's dwell when set, else the scanner's default.
            @Override public long dwellMs() { return profile.scanDwellMs > 0 ? profile.scanDwellMs : Scanner.DWELL_MS; }
            // Each scan state change redraws the mode line and surfaces; a stop is noted in
            // history.
            @Override public void status(boolean scanning, boolean holding, ChannelStore.Channel ch) {
                fireModes();
                refreshSurfaces();
                if (!scanning) history("info", Msg.of(R.string.service_scan_stopped));
            }
            @Override public void tune(ChannelStore.Channel ch) {
                // The flag is set on the channel object handed over, before the quiet tune
                // configures the squelch from it.
                if (scanSoftSq) ch.softSq = true;
                // A quiet tune: no parrot stop, no saved tuning.
                RadioService.this.tune(ch, true);
            }
        });
    }

    /**
     * False before the scanner exists.
     */
    public boolean isScanning() { return scanner != null && scanner.isScanning(); }

    public boolean scanning() { return isScanning(); }

    /**
     * True while the scan holds on a busy channel.
     */
    public boolean isScanHolding() { return scanner != null && scanner.isHolding(); }

    /** Starts or stops the scan; returns why it cannot start, or null. */
    public String toggleScan() {
        // Stopping saves the tuning, since quiet scan retunes were not saved.
        if (isScanning()) { scanner.stop(); saveTuning(); return null; }
        // Managed mode, the link and the VFO are checked, in that order, before starting.
        if (!restriction.adminAllowed("scan")) return Restricted.refused();
        if (!ready) return Txt.s(R.string.service_radio_not_ready);
        if (vfoOn) return Txt.s(R.string.service_scan_vfo_on);
        // The scanner's own refusal, such as no channels, is returned as is.
        String why = scanner.start();
        if (why == null) history("info", Msg.of(R.string.service_scanning_zone, zoneName()));
        return why;
    }

    /**
     * The scanner's answer is returned as is.
     */
    public String skipScanChannel() { return scanner.skipCurrent(); }

    public int scanPriority() { return scanPriority; }

    public void setScanPriority(int number) {
        // Stored, and the lists refresh to mark the new priority channel.
        scanPriority = number;
        prefs.edit().putInt("scanPriority", number).apply();
        fire(Listener::onChannels);
    }

    public boolean scanSoftSq() { return scanSoftSq; }

    /**
     * Stored; applies from the next channel the scanner tunes.
     */
    public void setScanSoftSq(boolean on) { scanSoftSq = on; prefs.edit().putBoolean("scanSoftSq", on).apply(); }

    // ===================================================================================
    // Squelch, monitor, volume, reception state
    // ===================================================================================

    private volatile boolean monitor, softSqOn;
    /**
     * Defaults before readSettings: soft squelch level 5, module volume 8.
     */
    private volatile int softSqLevel = 5, volume = 8;
    /**
     * Times of the last monitor ack and refusal, compared with the time of each request.
     */
    private volatile long monAckAt, monRefusedAt;

    /**
     * Values are read once here, so every listener gets the same snapshot.
     */
    private void fireModes() {
        boolean s = softSq.isEnabled(), open = squelchOpen, m = monitor, rec = recordOn, sc = isScanning(),
                h = isScanHolding();
        int lv = softSq.level();
        String z = zoneName();
        fire(l -> l.onModes(s, lv, open, m, rec, sc, h, z));
    }

    public boolean monitorOn() { return monitor; }

    public long monAckAt() { return monAckAt; }

    public long monRefusedAt() { return monRefusedAt; }

    /** Opens the squelch (monitor): the module's and the soft squelch. */
    public void setMonitor(boolean on) {
        // Stored before the module call, so the audio gate follows at once.
        monitor = on;
        ModuleEngine e = engine;
        long asked = System.currentTimeMillis();
        // Only the framed RadioEngine is checked for an answer: 2 s later, if neither an ack nor a
        // refusal came after the request and the link is up, history notes it.
        if (e instanceof RadioEngine) ui.postDelayed(() -> {
            if (monAckAt < asked && monRefusedAt < asked && ready) history("warn", Msg.of(R.string.service_mon_no_answer));
        }, 2000);
        // The module call is queued on radio-io.
        if (e != null) io.execute(() -> {
            try { e.setMonitor(on); } catch (IOException ex) { log("monitor: " + ex.getMessage()); }
        });
        // Receive audio stays on while monitoring or receiving, so turning the monitor off during
        // a reception keeps it.
        rxAudio(on || rx);
        // The mode line shows the new monitor state.
        fireModes();
    }

    /** The user's monitor switch: also remembered for the next start. */
    public void setMonitorByUser(boolean on) {
        // Warns when a digital channel is monitored on a module without DMR support; the switch is
        // still applied and stored.
        ChannelStore.Channel c = current;
        if (on && c != null && c.isDigital() && engine != null && !engine.dmr())
            history("warn", Msg.of(R.string.service_mon_digital_none));
        setMonitor(on);
        // Stored for the next start, unlike setMonitor alone.
        prefs.edit().putBoolean("monitor", on).apply();
    }

    /** Bench: sets a squelch level and reports how the module took it. */
    public String squelchCloseAttempt(int level) {
        // Writes on the calling thread, not on radio-io.
        ModuleEngine e = engine;
        if (e == null) return Txt.s(R.string.service_radio_not_ready);
        // Null on success, the exception message on failure.
        try { e.setSquelch(level); return null; } catch (IOException ex) { return String.valueOf(ex.getMessage()); }
    }

    public boolean softSqOn() { return softSqOn; }

    public int softSqLevel() { return softSqLevel; }

    /** True while the soft squelch is doing its work on this channel. */
    public boolean softSqActive() { return softSq.isEnabled(); }

    /**
     * Stored, then applied to the soft squelch at once.
     */
    public void setSoftSq(boolean on) {
        softSqOn = on;
        prefs.edit().putBoolean("softSq", on).apply();
        ChannelStore.Channel c = current;
        // Reconfigures with the global level. The next writeChannel applies a channel's own level
        // when it has one.
        softSq.configure(on || c != null && c.softSq, softSqLevel, c != null && c.rxType == 1 ? 1 : 0,
                c == null ? 0 : c.rxSubCode);
        fireModes();
    }

    public void setSoftSqLevel(int level) {
        // Clamped to 1..9: 0 becomes 1, 12 becomes 9.
        softSqLevel = Math.max(1, Math.min(9, level));
        prefs.edit().putInt("softSqLevel", softSqLevel).apply();
        // Reapplied through setSoftSq with the current switch.
        setSoftSq(softSqOn);
    }

    /** Whether the module reports reception by itself (else the meter needs polls). */
    public boolean rxReportsReception() { return profile.rssi || engine instanceof Kv4pEngine; }

    /**
     * hearing, rxActive and mcuReceiving all return the same rx flag.
     */
    public boolean hearing() { return rx; }

    public boolean rxActive() { return rx; }

    /**
     * Needs audio actually passing: the squelch open or the monitor on.
     */
    public boolean receivingNow() { return rx && (squelchOpen || monitor); }

    public boolean mcuReceiving() { return rx; }

    /**
     * True only when the module also reported within the last 2 s.
     */
    public boolean moduleReceiving() {
        ModuleEngine e = engine;
        return e != null && e.sinceModuleReportMs() < 2000 && rx;
    }

    /**
     * A one-line state of the receive line for the bench.
     */
    public String receptionLineState() {
        ModuleEngine e = engine;
        return e == null ? "none" : "bytes=" + e.receptionLineBytes() + " sinceReport=" + e.sinceModuleReportMs()
                + " watch=" + receptionWatch.recent();
    }

    public int lastRssi() { return lastRssi; }

    /**
     * The last reading if it is under 3 s old, else -999.
     */
    public int rssiNow() { return System.currentTimeMillis() - lastRssiAt < 3000 ? lastRssi : -999; }

    public long lastRssiAt() { return lastRssiAt; }

    /**
     * Muted means the media play state is off.
     */
    public boolean isMuted() { return !playing; }

    /** Who is talking, "" when nobody is (the car screen reads it unchecked). */
    public String currentCaller() { return callerId > 0 ? callerName(callerId) : ""; }

    /**
     * 0 while no call is in progress.
     */
    public int currentCallerId() { return callerId; }

    public int currentCallerCc() { return callerCc; }

    /**
     * Survives the end of the call.
     */
    public int lastCallerId() { return lastCallerId; }

    /** The caller's callsign, from the contacts or the radio-ID database. */
    public String currentCallsign() {
        // Null without a call.
        int id = callerId;
        if (id <= 0) return null;
        ChannelStore.Contact c = store.contactByNumber(id, 0);
        // A contact with a callsign wins over the radio-ID database.
        if (c != null && !c.callsign.isEmpty()) return c.callsign;
        RadioIdStore.Record r = radioId() == null ? null : radioId().lookup(id);
        // Null when neither source knows the id.
        return r == null ? null : r.callsign;
    }

    /** Who the current call goes to: its talkgroup or "private"; "" without a call. */
    public String currentTarget() {
        // Empty without a call.
        if (callerId <= 0) return "";
        if (callerType == 2) return Txt.s(R.string.service_dmr_all_call, "");
        if (callerType == 1) return talkgroupName(callerTarget);
        // A private call names its target only when there is one.
        return callerTarget > 0 ? Txt.s(R.string.service_dmr_private_to, callerName(callerTarget)) : Txt.s(R.string.service_dmr_private);
    }

    /** A DMR id as a name: contact, radio-ID callsign, or the number. */
    public String callerName(int id) {
        // A private contact first, then a group contact, then the radio-ID record, else the plain
        // number.
        String n = store.contactName(id, 0);
        if (n == null) n = store.contactName(id, 1);
        if (n != null) return n;
        RadioIdStore ri = radioId();
        RadioIdStore.Record r = ri == null ? null : ri.lookup(id);
        return r != null ? r.display() : String.valueOf(id);
    }

    /**
     * Made on first use.
     */
    private RadioIdStore radioIdStore;

    public RadioIdStore radioId() {
        // Created lazily on the calling thread.
        if (radioIdStore == null) radioIdStore = new RadioIdStore(this);
        return radioIdStore;
    }

    /** Our DMR id. */
    public int localId() { return prefs.getInt("localId", 0); }

    /**
     * Stored at once.
     */
    public void setLocalId(int id) {
        prefs.edit().putInt("localId", id).apply();
        ChannelStore.Channel c = current;
        // A digital channel is rewritten, so the module uses the new id immediately.
        if (c != null && c.isDigital()) writeChannel(c);
    }

    /**
     * Both the DMR id and the callsign are gated by the "advanced" admin permission.
     */
    public boolean mayChangeDmrId() { return restriction.adminAllowed("advanced"); }

    public boolean mayChangeCallsign() { return restriction.adminAllowed("advanced"); }

    /** Sets the station callsign everywhere it is used; false when managed mode forbids it. */
    public boolean setStationCallsign(String call, int ssid) {
        // Refused under managed mode's lock.
        if (!mayChangeCallsign()) return false;
        Station.setCallsign(this, call, ssid);
        // The packet engine picks up the new callsign at once.
        if (packet != null) packet.applySettings();
        return true;
    }

    // ===================================================================================
    // Keying: PTT, limits, inhibit, roger
    // ===================================================================================

    private volatile boolean tx, pttHeld;
    /**
     * Set at keying; the length of a transmission in history is counted from here.
     */
    private volatile long txStartAt;
    /**
     * The user's limit in seconds and a per-test override (0 means none); effectiveTxLimit
     * combines them.
     */
    private volatile int txLimit = TxLimit.DEFAULT_S, txLimitOverride;
    /**
     * rogerStyle picks the roger sound (0 none); voxStop is the car's silence stop in seconds (0
     * off).
     */
    private volatile int rogerStyle, voxStop = 1;
    /**
     * Loaded from "hwPtt" at start.
     */
    private volatile boolean hwPtt;
    /**
     * Posted at keying for the limit. It does nothing if the key was already released.
     */
    private final Runnable txLimitEnd = () -> {
        if (!pttHeld && !tx) return;
        history("tx", Msg.of(R.string.service_tx_limit_ended, TxLimit.name(effectiveTxLimit())));
        notifyUser(Txt.s(R.string.service_notif_title), Txt.s(R.string.service_tx_limit_ended,
                TxLimit.name(effectiveTxLimit())), true);
        // Releases the key as if the user let go.
        ptt(false);
    };

    public boolean isTransmitting() { return tx; }

    public boolean pttHeld() { return pttHeld; }

    /**
     * TxLimit decides how the override and the setting combine.
     */
    private int effectiveTxLimit() { return TxLimit.effective(txLimit, txLimitOverride); }

    public int txLimitSetting() { return txLimit; }

    /** Sets the transmit time limit in seconds; returns why not, or null. */
    public String setTxLimit(int seconds) {
        // Managed mode can lock the limit.
        if (!restriction.adminAllowed("txlimit")) return Txt.s(R.string.service_txlimit_locked);
        // Apart from NONE, nothing under MIN_CUSTOM_S is accepted.
        if (seconds != TxLimit.NONE && seconds < TxLimit.MIN_CUSTOM_S)
            return Txt.s(R.string.service_txlimit_minimum, TxLimit.MIN_CUSTOM_S);
        // The value is validated by TxLimit before it is stored.
        txLimit = TxLimit.valid(seconds);
        prefs.edit().putInt("txLimit", txLimit).apply();
        ModuleEngine e = engine;
        // The module's own time-out follows the effective limit, so a running override stays in
        // force.
        if (e != null) io.execute(() -> {
            try { e.setTot(TxLimit.moduleTot(effectiveTxLimit())); } catch (IOException ex) { log("tot: " + ex.getMessage()); }
        });
        // Null means accepted.
        return null;
    }

    /** A limit just for one test session (0 = none). */
    public void setTxLimitOverride(int seconds) { txLimitOverride = seconds; }

    /** Receive only: the profile, managed mode, the channel or the heat says no. */
    public boolean txInhibited() { return txRefusal() != null; }

    /**
     * Checked in order: profile, managed mode, channel, band, heat, then kv4p's own reasons. The
     * first that applies is returned.
     */
    private String txRefusal() {
        ChannelStore.Channel c = current;
        if (profile.txBlocked) return Txt.s(R.string.service_tx_untested_profile);
        // transmit 2 refuses everywhere, 1 only on channels managed mode hides.
        if (restriction.transmit == 2 || restriction.transmit == 1 && !channelVisible(c))
            return Txt.s(R.string.service_tx_blocked_receive_only);
        if (c == null) return Txt.s(R.string.service_no_tunable_channel);
        // A receive-only channel gets one of two wordings, depending on whether its own flag or
        // its frequencies make it so.
        if (ChannelStore.receiveOnly(c)) return Txt.s(c.rxOnly ? R.string.service_receive_only_channel : R.string.service_tx_receive_only);
        // The transmit frequency must lie in a band the device allows.
        if (!DeviceProfile.inBands(txHz(c))) return Txt.s(R.string.service_tx_out_of_band, Txt.freqMhz(txHz(c), 4));
        // A battery at 55 °C or more stops transmitting; key() caps the time from 45 °C.
        if (ThermalGuard.batteryC(this) >= 55) return Txt.s(R.string.service_heat_stop);
        ModuleEngine e = engine;
        if (e instanceof Kv4pEngine) return ((Kv4pEngine) e).txRefusal();
        // Null means transmitting is allowed.
        return null;
    }

    /** Keys or releases the transmitter; refusals become a history line. */
    public void ptt(boolean down) {
        if (down) {
            // Repeated presses while held are ignored.
            if (pttHeld) return;
            // Link problems are worded by state: a firmware load first, then a lost or
            // reconnecting link, then a stopped one, then not ready, and only then txRefusal.
            String why = firmwareLoading() ? Txt.s(R.string.service_fw_busy)
                    : linkLost(link) ? Txt.s(link.startsWith("lost") ? R.string.service_link_refused_lost
                            : R.string.service_link_refused_reconnecting)
                    : "stopped".equals(link) ? Txt.s(R.string.service_radio_not_on)
                    : !isReady() ? Txt.s(R.string.service_radio_not_ready) : txRefusal();
            if (why != null) {
                // A refusal is kept in history and nothing keys.
                history("warn", why);
                return;
            }
            // pttHeld is set before keying, so a second press is ignored.
            pttHeld = true;
            // Keying ends a scan.
            if (scanning()) scanner.stop();
            key();
        } else {
            // A release without a press is ignored.
            if (!pttHeld) return;
            pttHeld = false;
            unkey();
        }
        // Both keying and releasing redraw the surfaces.
        refreshSurfaces();
    }

    /**
     * Locals, since the worker job below runs later.
     */
    private void key() {
        ModuleEngine e = engine;
        AudioBackend a = audio;
        txStartAt = System.currentTimeMillis();
        // The effective limit in ms, 0 or less meaning none.
        long limit = TxLimit.limitMs(effectiveTxLimit());
        // From 45 °C the limit is at most 60 s, and with no limit it becomes 60 s. For example, a
        // 180 s limit becomes 60 s while 30 s stays 30 s.
        if (ThermalGuard.batteryC(this) >= 45) {
            limit = limit > 0 ? Math.min(limit, 60_000) : 60_000;
            history("warn", Msg.of(R.string.service_heat_cap));
        }
        // Any earlier limit timer is replaced.
        ui.removeCallbacks(txLimitEnd);
        if (limit > 0) ui.postDelayed(txLimitEnd, limit);
        // Audio start and the key command run together in one worker job.
        io.execute(() -> {
            try {
                // The app's transmit audio starts before the key command, within that same job, on
                // profiles that send app audio.
                if (a != null && profile.appTxAudio()) audioStartResult = a.startTx();
                e.ptt(true);
            } catch (IOException ex) {
                log("ptt: " + ex.getMessage());
                // A failed key command is kept in history as a module time-out.
                history("warn", Msg.of(R.string.service_tx_module_timeout));
            }
        });
        // txStarted runs at once, before the worker keys; the module's send-start report later
        // finds tx already set.
        txStarted();
    }

    private void unkey() {
        ModuleEngine e = engine;
        AudioBackend a = audio;
        // The limit timer is dropped as soon as the user lets go.
        ui.removeCallbacks(txLimitEnd);
        // The roger sound is built on the caller's thread. The worker plays it before stopping
        // transmit audio and unkeying.
        short[] roger = rogerStyle > 0 ? rogerPcm(rogerStyle) : null;
        io.execute(() -> {
            try {
                if (a != null && roger != null) a.playPcm(roger);
                if (a != null) a.stopTx();
                if (e != null) e.ptt(false);
            } catch (IOException ex) {
                log("unkey: " + ex.getMessage());
                // A failed unkey tells the user to release again.
                history("warn", Msg.of(R.string.service_tx_release_again));
            }
        });
        // The state ends at once, before the worker has unkeyed.
        txStopped();
    }

    private void txStarted() {
        // A repeat is ignored.
        if (tx) return;
        tx = true;
        // idFrom marks the first transmission since the last ID. idDueInMs counts from it, and
        // markIdentified clears it.
        if (prefs.getLong("idFrom", 0) == 0) prefs.edit().putLong("idFrom", System.currentTimeMillis()).apply();
        // Coverage logging marks the start of a transmission.
        if (coverage != null && coverageLogging) coverage.onTxStart();
        fire(l -> l.onTx(true));
        refreshSurfaces();
    }

    private void txStopped() {
        // A repeat is ignored.
        if (!tx) return;
        tx = false;
        // Rounded to the nearest second, as for receptions.
        long secs = (System.currentTimeMillis() - txStartAt + 500) / 1000;
        if (coverage != null && coverageLogging) coverage.onTxEnd();
        ChannelStore.Channel c = current;
        history("tx", Msg.of(R.string.service_tx_voice_done, c == null ? "" : c.name, secs));
        // Transmissions longer than the warning threshold add a warning row.
        if (secs > TxLimit.WARN_ABOVE_S) history("warn", Msg.of(R.string.service_tx_long_voice, secs));
        // The ID reminder comes when it is due, a callsign is set and the transmit frequency is
        // amateur in the cached region.
        if (c != null && idDueInMs() <= 0 && Station.callsignSet(this)
                && com.zalbemex.radio.region.Region.cached().amateur(txHz(c))) {
            history("warn", Msg.of(R.string.service_id_due_history, Station.callsign(this)));
            notifyUser(Txt.s(R.string.service_notif_title), Txt.s(R.string.service_id_due_toast, Station.callsign(this)), false);
        }
        // A stop while the key is still held means the radio ended the transmission: pttHeld is
        // cleared and history warns.
        if (pttHeld && txStartAt > 0) { pttHeld = false; history("warn", Msg.of(R.string.service_tx_still_on)); }
        fire(l -> l.onTx(false));
        refreshSurfaces();
    }

    /**
     * Serialises whole transmitNow runs from different threads.
     */
    private final Object txLock = new Object();

    /**
     * Keys, plays an 8 kHz buffer and unkeys on the calling thread (not the main one), at the
     * given power (1 high, 0 low; -1 the channel's). Returns why not, or null once it went out.
     */
    String transmitNow(short[] pcm, String label, int power, Runnable onSent) {
        // Refusals are checked before the lock, so a busy radio answers at once.
        String why = !isReady() ? Txt.s(R.string.service_radio_not_ready) : tx ? Txt.s(R.string.service_already_tx) : txRefusal();
        if (why != null) return why;
        // Profiles that cannot send app audio cannot send a buffer.
        if (!profile.appTxAudio()) return Txt.s(R.string.service_tx_no_app_audio);
        int limit = effectiveTxLimit();
        // pcm.length / 8000 is whole seconds at 8 kHz, refused only when it exceeds the limit. For
        // example, 90,000 samples is 11 s, refused under a 10 s limit.
        if (limit > 0 && pcm.length / 8000 > limit) return Txt.s(R.string.service_tx_too_long_limit, pcm.length / 8000, limit);
        synchronized (txLock) {
            ModuleEngine e = engine;
            AudioBackend a = audio;
            ChannelStore.Channel c = current;
            // A different power is applied through a temporary copy of the channel, written on
            // radio-io and waited for. The finally block writes the channel back.
            boolean repower = power >= 0 && c != null && c.power != power;
            // pttHeld and txStarted mark the transmission before keying, so other keying code sees
            // the radio busy.
            pttHeld = true;
            txStartAt = System.currentTimeMillis();
            txStarted();
            try {
                if (repower) { ChannelStore.Channel p = vfoCopy(c); p.power = power; io.submit(() -> writeChannel(p)).get(); }
                e.ptt(true);
                // The lead is at least 150 ms and the tail at least 50 ms, longer when the profile
                // asks.
                SystemClock.sleep(Math.max(150, profile.txAudioLeadMs));
                // Without an audio backend the text "no audio" is logged and the key still goes
                // down and up.
                String r = a == null ? "no audio" : a.playPcm(pcm);
                if (r != null) log("transmit audio: " + r);
                SystemClock.sleep(Math.max(50, profile.txAudioTailMs));
                e.ptt(false);
                history("tx", Msg.of(R.string.service_tx_label_done, label));
                // onSent runs on this thread, only after a clean send.
                if (onSent != null) onSent.run();
                return null;
            } catch (Exception ex) {
                // On any failure the module is unkeyed, ignoring a second failure, and the message
                // is returned.
                try { e.ptt(false); } catch (IOException ignored) { }
                return String.valueOf(ex.getMessage());
            } finally {
                // Whatever happened, the state ends here and the channel's own power is written
                // back.
                pttHeld = false;
                txStopped();
                if (repower) writeChannel(c);
            }
        }
    }

    /** The same on its own thread; then runs on the main thread afterwards. False when refused at once. */
    boolean transmitPcm(short[] pcm, String label, Runnable then) {
        // The same checks as transmitNow run up front, so a refusal is reported without starting a
        // thread; then still runs.
        String why = !isReady() ? Txt.s(R.string.service_radio_not_ready) : tx ? Txt.s(R.string.service_already_tx) : txRefusal();
        if (why != null) {
            history("warn", why);
            if (then != null) ui.post(then);
            return false;
        }
        // The thread runs transmitNow with the channel's power.
        new Thread(() -> {
            String r = transmitNow(pcm, label, -1, null);
            // A failure during sending is kept in history.
            if (r != null) history("warn", r);
            if (then != null) ui.post(then);
        }, "transmit").start();
        return true;
    }

    public boolean hwPtt() { return hwPtt; }

    /** Whether the radio's own PTT line keys us (profiles with a PTT node). */
    public void setHwPtt(boolean on) { hwPtt = on; prefs.edit().putBoolean("hwPtt", on).apply(); }

    public int rogerStyle() { return rogerStyle; }

    /**
     * Stored; unkey reads it at each release.
     */
    public void setRogerStyle(int style) { rogerStyle = style; prefs.edit().putInt("roger", style).apply(); }

    /** None, beep, two-tone, Morse K. */
    public static String[] rogerNames() {
        return new String[]{Txt.s(R.string.common_off), Txt.s(R.string.service_roger_beep),
                Txt.s(R.string.service_roger_two_tone), Txt.s(R.string.service_roger_morse_k)};
    }

    /** The roger sound, 8 kHz. */
    static short[] rogerPcm(int style) {
        // Style 3 is the letter K through Morse.pcm. Style 2 is 1200 Hz then 800 Hz, 120 ms each.
        // Anything else is one 1000 Hz tone of 180 ms.
        if (style == 3) return com.zalbemex.radio.coverage.Morse.pcm("K", 20, 800);
        int[][] parts = style == 2 ? new int[][]{{1200, 120}, {800, 120}} : new int[][]{{1000, 180}};
        int n = 0;
        // ms * 8 samples per part at 8 kHz: 180 ms gives 1440 samples.
        for (int[] p : parts) n += p[1] * 8;
        short[] out = new short[n];
        int o = 0;
        // Each sample is a sine of amplitude 9000, scaled by a ramp over the first and last 80
        // samples (10 ms), so the tone starts and stops without a click.
        for (int[] p : parts) for (int i = 0; i < p[1] * 8; i++, o++)
            out[o] = (short) (Math.sin(2 * Math.PI * p[0] * i / 8000.0) * 9000 * Math.min(1, Math.min(i, p[1] * 8 - i) / 80.0));
        return out;
    }

    /** Plays a roger sound on the phone. */
    public static void previewRoger(int style) {
        // Style 0 or less plays nothing.
        if (style <= 0) return;
        short[] pcm = rogerPcm(style);
        new Thread(() -> {
            // A static 8 kHz mono track sized to the sound.
            android.media.AudioTrack t = new android.media.AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                    android.media.AudioFormat.CHANNEL_OUT_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT,
                    pcm.length * 2, android.media.AudioTrack.MODE_STATIC);
            t.write(pcm, 0, pcm.length);
            t.play();
            // Sleeps the sound's length in ms (samples / 8) plus 100 ms before releasing the
            // track.
            SystemClock.sleep(pcm.length / 8 + 100);
            t.release();
        }, "roger").start();
    }

    public int voxStop() { return voxStop; }

    /**
     * Stored; keyFromCar reads it at each car keying.
     */
    public void setVoxStop(int v) { voxStop = v; prefs.edit().putInt("voxStop", v).apply(); }

    /** Off, then 1-3 s of silence that ends a hands-free transmission. */
    public static String[] voxNames() {
        // Index 0 is off and 1 to 3 are seconds, matching voxStop's values.
        return new String[]{Txt.s(R.string.common_off), Txt.s(R.string.service_vox_seconds, 1),
                Txt.s(R.string.service_vox_seconds, 2), Txt.s(R.string.service_vox_seconds, 3)};
    }

    /** Browser talk: the browser's audio is the transmit source while held. */
    public void pttFromWeb(boolean down, com.zalbemex.radio.web.WebTxFeed feed) {
        // The feed is set before keying and cleared before the release runs.
        AudioBackend a = audio;
        if (a != null) a.setTxFeed(down ? feed : null);
        ptt(down);
    }

    /** Keys the current channel briefly to see a repeater answer; returns the result. */
    public String keyupTest() {
        // Needs a repeater channel, one whose transmit frequency differs from its receive one.
        ChannelStore.Channel c = current;
        if (c == null || txHz(c) == c.rxFreq) return Txt.s(R.string.service_keyup_needs_repeater);
        // Coverage logging must be on; the test's result is measured there.
        if (!coverageLogging) return Txt.s(R.string.service_keyup_needs_coverage);
        // Only analog channels.
        if (c.isDigital()) return Txt.s(R.string.service_keyup_dmr);
        if (!Station.callsignSet(this)) return Txt.s(R.string.service_keyup_needs_callsign);
        // Keys our callsign in Morse through transmitPcm; its result comes through coverage and
        // history.
        transmitPcm(com.zalbemex.radio.coverage.Morse.pcm(Station.callsign(this), 20, 800), "keyup", null);
        return null;
    }
    // ===================================================================================
    // DMR texts and conversations
    // ===================================================================================

    /** The text being sent now (store id), or -1. */
    private volatile long sendingId = -1;
    /**
     * The peer and type of the text in flight, set in nextSms.
     */
    private volatile int sendingPeer, sendingType;
    /**
     * Entries are {store id, peer, type, text}; one is in flight at a time.
     */
    private final ArrayDeque<Object[]> smsQueue = new ArrayDeque<>();
    /**
     * The thread key the user has open, "" for none.
     */
    private volatile String watchedThread = "";
    /**
     * Ends the text in flight with status 3 when no result came within 20 s.
     */
    private final Runnable smsTimeout = () -> smsDone(3);

    /** Why texts cannot go out now, or null. */
    public String textRefusal() {
        // Checked in order: link, a DMR module on a digital channel, managed mode, transmit block.
        if (!isReady()) return Txt.s(R.string.service_radio_not_ready);
        ModuleEngine e = engine;
        ChannelStore.Channel c = current;
        if (e == null || !e.dmr() || c == null || !c.isDigital()) return Txt.s(R.string.service_form_needs_dmr);
        if (!modeAllowed("dmrtext")) return Restricted.refused();
        if (txInhibited()) return Txt.s(R.string.service_sms_tx_off);
        return null;
    }

    /** Queues a text to a contact; the result comes back through onSmsResult. */
    public void sendSms(ChannelStore.Contact to, String text) {
        // Split into parts; a null split sends the text whole.
        List<String> parts = com.solravio.TextParts.split(text);
        if (parts == null) parts = Collections.singletonList(text);
        for (String p : parts) {
            // Each part is stored as outgoing with status 0 and queued, then sending starts if
            // idle.
            long id = store.addMessage(to.number, to.type, true, p, 0, localId());
            synchronized (smsQueue) { smsQueue.addLast(new Object[]{id, to.number, to.type, p}); }
        }
        // Starts the first queued part unless one is already in flight.
        nextSms();
    }

    /** Sends the next queued text once the previous one has its answer. */
    private void nextSms() {
        Object[] q;
        synchronized (smsQueue) {
            // Returns while a text is in flight; smsDone calls again when it ends.
            if (sendingId >= 0 || smsQueue.isEmpty()) return;
            q = smsQueue.removeFirst();
            // sendingId is set under the lock, so two callers cannot both take a text.
            sendingId = (Long) q[0];
        }
        sendingPeer = (Integer) q[1];
        sendingType = (Integer) q[2];
        String why = textRefusal();
        // A refusal marks the text failed (2) and moves on to the next.
        if (why != null) { history("sms", why); smsDone(2); return; }
        ModuleEngine e = engine;
        io.execute(() -> {
            try {
                // The pause runs on radio-io before each send, unless the bench disables it.
                if (!benchNoSendPause) SystemClock.sleep(300);
                // Types 1 and 2 pass through; anything else is sent as 0.
                e.sendSms(sendingType == 1 ? 1 : sendingType == 2 ? 2 : 0, sendingPeer, sendingPeer, (String) q[3]);
                // The 20 s time-out starts only after the send went out.
                ui.postDelayed(smsTimeout, 20_000);
            } catch (IOException ex) {
                log("sms: " + ex.getMessage());
                // A failed send ends the text as failed on the main thread.
                ui.post(() -> smsDone(2));
            }
        });
    }

    private void smsResult(boolean ok) {
        // Success on a type-0 text means delivered (1); on other types only sent (4). Failure is
        // 2.
        ui.post(() -> smsDone(ok ? (sendingType == 0 ? 1 : 4) : 2));
    }

    /** The text in flight ended with this status (1 delivered, 2 failed, 3 no answer, 4 sent). */
    private void smsDone(int status) {
        // The time-out is dropped whatever the status.
        ui.removeCallbacks(smsTimeout);
        long id = sendingId;
        // A late result when nothing is in flight is ignored.
        if (id < 0) return;
        store.setMessageStatus(id, status);
        sendingId = -1;
        fire(l -> l.onSmsResult(status == 1 || status == 4));
        // The next queued text goes out after this one's answer.
        nextSms();
    }

    /** A text arrived (from the module, or injected on the bench). */
    private void onSmsReceived(int from, int type, String text) {
        // A running range test may take the text as its own, and then it is not stored.
        if (range != null && range.running() && range.onSms(from, text)) return;
        ChannelStore.Contact c = store.contactByNumber(from, 0);
        ChannelStore.Channel ch = current;
        // A group text needs a channel to know its talkgroup.
        boolean group = type == 1 && ch != null;
        // A group text belongs to the talkgroup's thread, so a reply goes to the group.
        int peer = group ? ch.txContact : from;
        // Stored as incoming (status 1) under the peer, with the sender's id.
        store.addMessage(peer, type, false, text, 1, from);
        String who = callerName(from);
        Msg line = ch == null ? Msg.of(R.string.service_sms_from, who, text)
                : Msg.of(R.string.service_sms_from_on, who, ch.name, text);
        // The history row carries the channel and the sender, not the caller.
        addHistory("sms", line.english(), line, ch == null ? 0 : ch.number, from);
        fire(l -> l.onSms(peer, type, text));
        // The thread key "d:peer:type", matched by watchingThread and the mute list.
        String key = "d:" + peer + ":" + type;
        // Muted threads raise nothing. Otherwise the car gets the text, and a notice goes up
        // unless the thread is open or the phone is in the car.
        if (!conversationMuted(key)) {
            CarMessages.dmr(this, peer, group ? 1 : 0, who, text);
            if (!watchedThread.equals(key) && !inCar) notifyUser(Txt.s(R.string.service_sms_from, who, ""), text, true);
        }
        // The sender's contact is marked heard by text.
        if (c != null) store.contactHeard(c.id, System.currentTimeMillis(), "sms", text, Double.NaN, Double.NaN);
        // Every text is also offered to the form assembler.
        onFormText(who, text, "dmr");
    }

    public long sendingTextId() { return sendingId; }

    /**
     * True only for the DMR thread whose peer and type match the text in flight.
     */
    public boolean sendingIn(ChannelStore.Conversation g) {
        return sendingId >= 0 && "dmr".equals(transport(g)) && g.peer == sendingPeer && g.type == sendingType;
    }

    /**
     * An empty or null transport counts as DMR.
     */
    private static String transport(ChannelStore.Conversation g) {
        return g.transport == null || g.transport.isEmpty() ? "dmr" : g.transport;
    }

    /** Failed and unanswered outgoing texts can be sent again. */
    public static boolean resendable(ChannelStore.Message m) { return m.outgoing && (m.status == 2 || m.status == 3); }

    public String resendSms(long messageId) {
        // Only failed or unanswered outgoing texts can be sent again.
        ChannelStore.Message m = store.message(messageId);
        if (m == null || !resendable(m)) return Txt.s(R.string.service_nothing_to_send);
        String why = textRefusal();
        // A refusal leaves the message's status as it was.
        if (why != null) return why;
        // The status is reset to 0 and the text queued again under the same store id.
        store.setMessageStatus(messageId, 0);
        synchronized (smsQueue) { smsQueue.addLast(new Object[]{messageId, m.peer, m.type, m.text}); }
        nextSms();
        return null;
    }

    public List<ChannelStore.Conversation> conversations() { return store.conversations(); }

    public List<ChannelStore.Conversation> searchMessages(String q) { return store.searchMessages(q); }

    public int deleteConversations(List<ChannelStore.Conversation> list) {
        int n = 0;
        // Each thread is deleted only when managed mode allows clearing its transport's messages.
        for (ChannelStore.Conversation g : list)
            if (clearAllowed(messageOwner(transport(g)))) n += store.deleteConversation(g);
        return n;
    }

    /** Deletes messages of one thread; -1 when managed mode forbids it. */
    public int deleteThreadMessages(ChannelStore.Conversation g, List<Long> ids) {
        // -1 when managed mode forbids it.
        if (!clearAllowed(messageOwner(transport(g)))) return -1;
        List<Long> keep = new ArrayList<>(ids);
        // The text in flight is kept out of the deletion.
        keep.remove(Long.valueOf(sendingId));
        return store.deleteMessages(g, keep);
    }

    public void markConversationRead(ChannelStore.Conversation g, boolean read) {
        // DMR threads are marked by peer and type; other threads only by key, and only as read.
        if ("dmr".equals(transport(g))) store.markDmrRead(g.peer, g.type, read);
        else if (read) store.markThreadRead(g.threadKey);
    }

    /** The clear scope of a transport's messages. */
    public static String messageOwner(String transport) {
        // "page" maps to pocsag, "m17" to m17, and anything else to dmrtext.
        return "page".equals(transport) ? "pocsag" : "m17".equals(transport) ? "m17" : "dmrtext";
    }

    /** The thread the user has open ("" for none): its texts raise no notice, and what was shown there is read. */
    public void watchingThread(String key) {
        // Marks both the thread being left and the one opened as read.
        store.markThreadRead(watchedThread);
        watchedThread = key == null ? "" : key;
        store.markThreadRead(watchedThread);
    }

    /**
     * A copy of the stored set, since the set getStringSet returns must not be changed in place.
     */
    private java.util.Set<String> keySet(String pref) { return new java.util.HashSet<>(prefs.getStringSet(pref, new java.util.HashSet<>())); }

    private void keySet(String pref, String key, boolean on) {
        // Adds or removes the key in a copy, then stores the copy.
        java.util.Set<String> s = keySet(pref);
        if (on) s.add(key); else s.remove(key);
        prefs.edit().putStringSet(pref, s).apply();
    }

    public boolean pinned(String key) { return keySet("pinned").contains(key); }

    public void setPinned(String key, boolean on) { keySet("pinned", key, on); }

    public boolean conversationMuted(String key) { return keySet("muted").contains(key); }

    public void setConversationMuted(String key, boolean on) { keySet("muted", key, on); }

    // ===================================================================================
    // Emergency and forms
    // ===================================================================================

    /**
     * Sends an emergency call: a DMR text to the chosen target (or all-call), and an APRS position
     * with the text as status when the packet station can.
     */
    public Sos emergency(String text, int to, int toType, String toName) {
        Sos r = new Sos();
        // A blank text becomes "SOS".
        String body = text == null || text.trim().isEmpty() ? "SOS" : text.trim();
        Location l = lastKnownLocation();
        // The position goes in with five decimals, for example " 52.12345,4.12345".
        if (l != null) body += String.format(Locale.US, " %.5f,%.5f", l.getLatitude(), l.getLongitude());
        List<String> done = new ArrayList<>();
        // Refused outright when the link is down or transmitting is blocked.
        if (!isReady()) { r.text = Txt.s(R.string.service_sos_radio_off); return r; }
        if (txInhibited()) { r.text = Txt.s(R.string.service_sos_receive_only); return r; }
        // The DMR part is tried only when texts can go out.
        if (textRefusal() == null) {
            // A target is needed unless the all-call type (2) is chosen.
            if (to <= 0 && toType != 2) { r.text = Txt.s(R.string.service_sos_choose_recipient); return r; }
            ChannelStore.Contact c = new ChannelStore.Contact();
            // Without a number, the text goes to 0xFFFFFF.
            c.number = to > 0 ? to : 0xFFFFFF;
            c.type = toType;
            c.name = toName;
            sendSms(c, body);
            // The line names the target or, when the name is empty, its number.
            done.add(Txt.s(l == null ? R.string.service_sos_text_sent_no_fix : R.string.service_sos_text_sent,
                    toName.isEmpty() ? String.valueOf(to) : toName));
        }
        PacketEngine p = packet;
        // APRS needs the mode allowed and a callsign.
        if (p != null && modeAllowed("emergency") && p.callsignSet()) {
            // The position beacon goes only with a known position; the status message always.
            if (l != null && p.sendBeacon() == null) done.add(Txt.s(R.string.service_sos_aprs_position_sent));
            if (p.sendMessage("SOS", body) == null) done.add(Txt.s(R.string.service_sos_aprs_status_sent));
        } else if (done.isEmpty()) {
            r.text = Txt.s(R.string.service_sos_no_packet);
            return r;
        }
        // Sent when at least one line was added.
        r.sent = !done.isEmpty();
        r.text = r.sent ? String.join("\n", done) : Txt.s(R.string.service_sos_not_sent);
        // A sent call is kept in history with its body.
        if (r.sent) history("alert", Msg.of(R.string.service_sos_history, body));
        return r;
    }

    private com.solravio.FormStore forms;

    /**
     * Made on first use.
     */
    public com.solravio.FormStore forms() {
        if (forms == null) forms = new com.solravio.FormStore(this);
        return forms;
    }

    /**
     * Sends or saves a form: "winlink" as a message, "aprs" as numbered APRS messages, "dmr" as
     * texts to c, "save" only into the form store. Returns why not, or null.
     */
    public String sendForm(Forms.Form f, String via, String to, ChannelStore.Contact c) {
        // Refused when managed mode locks forms.
        if (!modeAllowed("forms")) return Restricted.refused();
        com.solravio.FormStore.Row row = new com.solravio.FormStore.Row();
        row.ts = System.currentTimeMillis();
        row.outgoing = true;
        row.form = f;
        row.via = via;
        // The typed address, trimmed, or "" without one.
        row.peer = to == null ? "" : to.trim();
        String err = null;
        switch (via) {
            // "save" stores the form without sending.
            case "save": row.status = "saved"; break;
            case "winlink":
                if (row.peer.isEmpty()) return Txt.s(R.string.service_form_need_address);
                String[] mail = Forms.winlink(f);
                // Winlink composes the message from the form's subject and body.
                err = winlink().compose(row.peer, "", mail[0], mail[1]);
                break;
            case "aprs": {
                PacketEngine p = packet;
                if (p == null || !p.callsignSet()) return Txt.s(R.string.service_form_need_callsign);
                if (row.peer.isEmpty()) return Txt.s(R.string.service_form_need_address);
                // APRS messages are cut to 67-character pieces; sending stops at the first error.
                for (String chunk : Forms.split(f, 67)) if (err == null) err = p.sendMessage(row.peer, chunk);
                break;
            }
            case "dmr": {
                if (c == null) return Txt.s(R.string.service_form_need_contact);
                err = textRefusal();
                // DMR pieces use the text part limit, and each piece is queued as its own text.
                if (err == null) for (String chunk : Forms.split(f, com.solravio.TextParts.MAX_CHARS)) sendSms(c, chunk);
                // The row names the contact, not the typed address.
                row.peer = c.name;
                break;
            }
            default: return Txt.s(R.string.service_form_open);
        }
        // Nothing is stored when sending failed.
        if (err != null) return err;
        // A sent row gets "sent"; a saved one keeps "saved".
        if (row.status.isEmpty()) row.status = "sent";
        forms().save(row);
        return null;
    }

    /** A form arrived as text (DMR, APRS or Winlink); stored once it is whole. */
    public void onFormText(String from, String text, String via) {
        // The assembler collects pieces per sender and returns a form once it is whole; until then
        // nothing happens.
        Forms.Form f = formAssembler.add(from, text, System.currentTimeMillis());
        if (f == null) return;
        com.solravio.FormStore.Row row = new com.solravio.FormStore.Row();
        row.ts = System.currentTimeMillis();
        row.form = f;
        row.peer = from;
        row.via = via;
        // Stored as received, with the transport it came by.
        row.status = "received";
        forms().save(row);
        String subject = Forms.title(f.kind);
        history("info", Msg.of(R.string.service_form_from_subject, from, subject));
        // A notice goes up for every complete form.
        notifyUser(Txt.s(R.string.service_form_notify_title), Txt.s(R.string.service_form_from, from), true);
    }

    /**
     * Keeps partly received forms between texts.
     */
    private final Forms.Assembler formAssembler = new Forms.Assembler();
    // ===================================================================================
    // Modes: settings, start and stop, resume, the receive decoders
    // ===================================================================================

    private Restriction restriction;
    /**
     * Set when a mode starts; screens read how long it has run.
     */
    private volatile long modeSince;
    /** Set by a restart or boot: the listening modes to put back once the link is up. */
    private volatile ListeningResume.Reason pendingResume;

    /** Reads the switches kept in the "radio" preferences. */
    private void readSettings() {
        // Missing keys take the same defaults the fields start with.
        zoneId = prefs.getLong("zone", 0);
        scanPriority = prefs.getInt("scanPriority", 0);
        scanSoftSq = prefs.getBoolean("scanSoftSq", false);
        softSqOn = prefs.getBoolean("softSq", false);
        softSqLevel = prefs.getInt("softSqLevel", 5);
        monitor = prefs.getBoolean("monitor", false);
        // The stored limit is validated again.
        txLimit = TxLimit.valid(prefs.getInt("txLimit", TxLimit.DEFAULT_S));
        rogerStyle = prefs.getInt("roger", 0);
        voxStop = prefs.getInt("voxStop", 1);
        hwPtt = prefs.getBoolean("hwPtt", false);
        vfoStepHz = prefs.getInt("vfoStep", 12_500);
        roaming = prefs.getBoolean("roaming", false);
        logHeard = prefs.getBoolean("logHeard", false);
        lookupOnline = prefs.getBoolean("lookupOnline", false);
        coverageInCar = prefs.getBoolean("coverageInCar", false);
        // Playing is stored as "muted", inverted.
        playing = !prefs.getBoolean("muted", false);
        issRepeat = prefs.getInt("issRepeat", -1);
        satRecord = prefs.getBoolean("satRecord", false);
        // A pending resume reason left by a boot or an update is taken once and removed.
        ListeningResume.Reason r = ListeningResume.reason(prefs.getString(ListeningResume.PENDING, null));
        if (r != null) {
            pendingResume = r;
            prefs.edit().remove(ListeningResume.PENDING).apply();
        }
    }

    /** Builds the helpers that ride on the link. */
    private void createModes() {
        // The scanner host reads the zone and store, which exist by now.
        createScanner();
        // The packet engine gets packetHost for keying and position.
        packet = new PacketEngine(this, packetHost);
        finder = new PacketFinder(this);
        createScope();
        createStations();
        // The coverage logger starts in the state it kept.
        coverage = new CoverageLogger(this, coverageHost());
        coverageLogging = coverage.enabled();
        coverage.resume();
        // The wheel handler gets wheelOut for talking and stepping.
        wheel = new com.solravio.WheelNext(wheelOut());
        wheel.setMode(nextTalkMode);
        // Captions come back on when they were on last time.
        if (prefs.getBoolean("captions", false)) setCaptions(true);
    }

    /** Stops every mode that keys the radio or holds the audio. */
    private void stopModes() {
        // Each mode is stopped only if it runs; the key is released last.
        if (scanner != null) scanner.stop();
        if (scope != null && scope.running()) scope.stop();
        if (ft8 != null && ft8.running()) ft8.stop();
        if (parrot != null) parrot.setEnabled(false);
        if (range != null && range.running()) range.stop();
        if (foxTx) setFoxTx(false);
        if (m17 != null && m17.running()) m17.stop();
        if (pager != null && pager.monitoring()) pager.monitor(false);
        if (finder != null && finder.running()) finder.stop();
        // Ends a satellite pass, leaving its parked VFO.
        endSatTracking();
        // A running recording is closed.
        if (recordOn) setRecord(false);
        if (pttHeld) ptt(false);
    }

    /** Puts back the listening modes saved when the app last stopped, for a restart or boot. */
    private void resumeModes() {
        // Taken once, so a second link-up does not resume again.
        ListeningResume.Reason why = pendingResume;
        pendingResume = null;
        String saved = prefs.getString(ListeningResume.KEY, "");
        // toResume filters the saved list by the reason.
        for (ListeningResume.Mode m : ListeningResume.toResume(saved, why)) {
            String err = null;
            switch (m.kind) {
                case ListeningResume.APRS: err = aprsMonitor(true); break;
                case ListeningResume.SSTV: err = sstvMonitor(true, m.park); break;
                case ListeningResume.PAGER: err = setPager(true); break;
                case ListeningResume.PAGER_MONITOR: err = setPagerMonitor(true, m.hz, m.baud); break;
                default: break;
            }
            // The mode's name and the reason's wording for the history row.
            int mode = ListeningResume.APRS.equals(m.kind) ? R.string.service_resume_mode_aprs
                    : ListeningResume.SSTV.equals(m.kind) ? R.string.service_resume_mode_sstv
                    : ListeningResume.PAGER.equals(m.kind) ? R.string.service_resume_mode_pager
                    : R.string.service_resume_mode_pager_monitor;
            int reason = why == ListeningResume.Reason.BOOT ? R.string.service_resume_after_boot
                    : why == ListeningResume.Reason.UPDATE ? R.string.service_resume_after_update
                    : why == ListeningResume.Reason.REPLUG ? R.string.service_resume_after_replug
                    : R.string.service_resume_after_restart;
            // The monitors answer with a line even when they start; they started if they run.
            boolean ok = err == null || ListeningResume.APRS.equals(m.kind) && packet.monitoring()
                    || ListeningResume.SSTV.equals(m.kind) && packet.sstvRx();
            // One row per mode, saying it resumed or why not.
            history(ListeningResume.HISTORY_KIND, ok ? Msg.of(reason, Txt.s(mode)) : Msg.of(R.string.service_resume_failed, Txt.s(mode), err));
        }
    }

    /** Keeps a listening mode in the resume list (or drops it). */
    private void rememberMode(ListeningResume.Mode m, String kind, boolean on) {
        // The list is kept as text in "ListeningResume.KEY".
        String list = prefs.getString(ListeningResume.KEY, "");
        list = on ? ListeningResume.remember(list, m) : ListeningResume.forget(list, kind);
        prefs.edit().putString(ListeningResume.KEY, list).apply();
    }

    public void markModeStart() { modeSince = System.currentTimeMillis(); }

    public long modeSince() { return modeSince; }

    /**
     * Managed mode's per-mode switch.
     */
    public boolean modeAllowed(String mode) { return restriction.modeAllowed(mode); }

    /** Every received block for the data decoders and the station modes. */
    private void feedDecoders(byte[] pcm, int n) {
        // Every decoder gets the same mono buffer; the parrot also gets rx and the time.
        PacketEngine p = packet;
        if (p != null) p.onRxAudio(pcm, n);
        com.solravio.Parrot pa = parrot;
        if (pa != null && pa.enabled()) pa.feed(pcm, n, rx, System.currentTimeMillis());
        com.solravio.Ft8Station f = ft8;
        if (f != null && f.running()) f.feed(pcm, n);
        M17Station m = m17;
        if (m != null && m.running()) m.feed(pcm, n);
        PagerStation pg = pager;
        if (pg != null && pg.monitoring()) pg.feed(pcm, n);
    }

    // --- packet, APRS, SSTV ---

    private PacketEngine packet;
    /**
     * Made in createModes.
     */
    private PacketFinder finder;

    public PacketEngine packet() { return packet; }

    /**
     * Reads the packet engine without a null check.
     */
    public PacketLevel packetLevel() { return packet.level(); }

    public PacketFinder finder() { return finder; }

    /**
     * True while APRS, SSTV or the KISS TNC runs.
     */
    public boolean packetActive() { return packet != null && (packet.monitoring() || packet.sstvRx() || packet.kiss().isActive()); }

    /** Hearing every talkgroup: the monitor on a DMR channel. */
    public boolean promiscuousOn() { ChannelStore.Channel c = current; return monitor && c != null && c.isDigital(); }

    /** The APRS frequency: the user's choice, else the region's. */
    public int aprsHz() {
        // A stored aprsHz in the packet preferences wins; 0 means the region's.
        int hz = getSharedPreferences("packet", MODE_PRIVATE).getInt("aprsHz", 0);
        return hz > 0 ? hz : com.zalbemex.radio.region.Region.current(this).aprsHz;
    }

    /**
     * Whether the module can tune the APRS frequency.
     */
    public boolean aprsTunable() { return profile.tunable(aprsHz()); }

    /** Where the monitor listens: the parked VFO, else the current channel. */
    public int aprsMonitorHz() {
        // During an ISS APRS pass, the Doppler-corrected frequency.
        SatState s = sat;
        if (s != null && s.mode == 1) return (int) s.rxHz;
        ChannelStore.Channel c = current;
        // Otherwise the current channel, or the APRS frequency without one.
        return c == null ? aprsHz() : c.rxFreq;
    }

    /** A VFO channel parked on hz for a data mode, named after it. */
    private ChannelStore.Channel parkVfo(int hz, String name) {
        // Analog, simplex, band 1, squelch 2, power 1, named after the mode.
        ChannelStore.Channel c = vfoCopy(null);
        c.type = 1; c.rxFreq = c.txFreq = hz; c.band = 1; c.sq = 2; c.power = 1; c.name = name;
        return c;
    }

    /** APRS monitoring on the APRS frequency; returns the line to show. */
    public String aprsMonitor(boolean on) {
        // The packet engine is used without a null check.
        PacketEngine p = packet;
        if (on) {
            if (!modeAllowed("aprs")) return Restricted.refused();
            if (!aprsTunable()) return Txt.s(R.string.service_aprs_out_of_band,
                    com.zalbemex.radio.region.Region.mhzShown(aprsHz()), profile.bandsText());
            // Parks the VFO on the APRS frequency unless a satellite pass is tracked or the
            // current channel is already on it.
            if (sat == null && (current == null || current.rxFreq != aprsHz()))
                applyVfo(parkVfo(aprsHz(), "APRS"), true);
            // The mode clock restarts only when monitoring was off.
            if (!p.monitoring()) markModeStart();
            p.setMonitoring(true);
            // Remembered for a resume after a restart or boot.
            rememberMode(ListeningResume.aprs(), ListeningResume.APRS, true);
            return Txt.s(R.string.service_aprs_monitor_on, com.zalbemex.radio.region.Region.mhzShown(aprsHz()));
        }
        p.setMonitoring(false);
        rememberMode(null, ListeningResume.APRS, false);
        // Leaving APRS exits a mode-parked VFO unless SSTV still uses it.
        if (modeVfoName() != null && !p.sstvRx()) exitVfo();
        return Txt.s(R.string.service_aprs_monitor_off);
    }

    /** SSTV receive, parked on the region's SSTV frequency or on the current channel. */
    public String sstvMonitor(boolean on, boolean park) {
        // The packet engine is used without a null check.
        PacketEngine p = packet;
        if (on) {
            if (!modeAllowed("sstv")) return Restricted.refused();
            int hz = com.zalbemex.radio.region.Region.current(this).sstvHz;
            // park tunes the region's SSTV frequency; without it SSTV decodes on the current
            // channel.
            if (park) {
                if (hz <= 0 || !profile.tunable(hz)) return Txt.s(R.string.service_sstv_out_of_band,
                        com.zalbemex.radio.region.Region.mhzShown(hz), profile.bandsText());
                applyVfo(parkVfo(hz, "SSTV"), true);
            }
            markModeStart();
            p.setSstvRx(true);
            // Remembered together with whether it parked.
            rememberMode(ListeningResume.sstv(park), ListeningResume.SSTV, true);
            ChannelStore.Channel c = current;
            return park ? Txt.s(R.string.service_sstv_on_park, com.zalbemex.radio.region.Region.mhzShown(hz))
                    : Txt.s(R.string.service_sstv_on_channel, c == null ? "" : c.name);
        }
        p.setSstvRx(false);
        rememberMode(null, ListeningResume.SSTV, false);
        // Leaving SSTV exits a mode-parked VFO unless APRS still uses it.
        if (modeVfoName() != null && !p.monitoring()) exitVfo();
        return Txt.s(R.string.service_sstv_off);
    }

    // --- satellites ---

    private com.solravio.Satellites satellites;
    /**
     * The pass being worked, or null.
     */
    private volatile SatState sat;
    /**
     * The orbit of the tracked satellite, needed at each tick.
     */
    private volatile com.solravio.Sgp4 satOrbit;
    /**
     * The uplink tone, 0 for none.
     */
    private volatile double satToneHz;
    /**
     * The nominal uplink, corrected at each tick.
     */
    private volatile long satUpHz;
    /**
     * The mode to follow the next ISS pass in; -1 means none.
     */
    private volatile int issRepeat = -1;
    /**
     * passRec keeps the recording open across receptions until the pass ends.
     */
    private volatile boolean satRecord, passRec;
    /**
     * A single runnable, so removeCallbacks finds it.
     */
    private final Runnable satTick = this::satTick;

    /**
     * Made on first use.
     */
    public com.solravio.Satellites satellites() {
        if (satellites == null) satellites = new com.solravio.Satellites(this);
        return satellites;
    }

    public SatState satState() { return sat; }

    /**
     * 0 without a pass.
     */
    public int satMode() { SatState s = sat; return s == null ? 0 : s.mode; }

    public int issRepeat() { return issRepeat; }

    /** Follows the ISS pass after pass in this mode; -1 cancels. */
    public void setIssRepeat(int mode) { issRepeat = mode; prefs.edit().putInt("issRepeat", mode).apply(); }

    public boolean satRecord() { return satRecord; }

    /**
     * Stored; satTick starts a recording at AOS when on.
     */
    public void setSatRecord(boolean on) { satRecord = on; prefs.edit().putBoolean("satRecord", on).apply(); }

    /** Tracks one pass of a satellite: the VFO follows its Doppler shift from AOS to LOS. */
    public String trackSat(com.solravio.Satellites.Sat s, com.solravio.Sgp4 orbit, SatTrack.Pass pass) {
        // Refused when managed mode locks satellites.
        if (!modeAllowed("satellites")) return Restricted.refused();
        if (!profile.tunable(s.downHz))
            return Txt.s(R.string.service_sat_out_of_band, Txt.freqMhz(s.downHz, 3), profile.bandsText());
        // A running scope sweep is stopped; scopeStart in turn refuses during a pass.
        if (scope != null && scope.running()) {
            scope.stop();
            history("mode", Msg.of(R.string.service_scope_stopped_pass));
        }
        SatState st = new SatState();
        st.mode = s.mode;
        st.name = s.name.isEmpty() ? orbit.name : s.name;
        st.nominalHz = s.downHz;
        st.rxHz = s.downHz;
        st.txHz = s.upHz;
        // Listen-only when the satellite is, or when its uplink lies outside the profile's bands.
        st.listenOnly = s.listenOnly() || !profile.tunable(s.upHz);
        st.aos = pass.aos;
        st.los = pass.los;
        st.maxEl = pass.maxEl;
        // Waiting until AOS; satTick updates it.
        st.waiting = System.currentTimeMillis() < pass.aos;
        satOrbit = orbit;
        satToneHz = s.toneHz;
        satUpHz = s.upHz;
        sat = st;
        history("info", Msg.of(R.string.service_sat_tracking, st.name, Txt.clock(minuteOf(pass.aos))));
        // Any earlier tick loop is removed before a new one starts.
        ui.removeCallbacks(satTick);
        ui.post(satTick);
        return null;
    }

    /**
     * Minutes since local midnight: 14:35 gives 875.
     */
    private static int minuteOf(long t) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(t);
        return c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE);
    }

    /** Every 5 s of a pass: new look angles, retune for the Doppler shift, record, end at LOS. */
    private void satTick() {
        // Read once per tick.
        SatState s = sat;
        com.solravio.Sgp4 orbit = satOrbit;
        if (s == null || orbit == null) return;
        long now = System.currentTimeMillis();
        Location me = lastKnownLocation();
        // Without a position the tracking ends.
        if (me == null) { history("warn", Msg.of(R.string.service_no_fix_location)); endSatTracking(); return; }
        // Past LOS, a pass recording is closed and tracking ends. With issRepeat set, the next ISS
        // pass starts in that mode.
        if (now > s.los) {
            boolean rec = recordOn && satRecord;
            history("info", Msg.of(rec ? R.string.service_sat_pass_recorded : R.string.service_sat_pass_over, s.name));
            if (rec) setRecord(false);
            int again = issRepeat;
            endSatTracking();
            // The repeat needs a nominal downlink.
            if (again > 0 && s.nominalHz > 0) {
                String err = startIssMode(again);
                history("info", err == null ? Msg.of(R.string.service_iss_resumed) : Msg.of(R.string.service_sat_repeat_failed_history, s.name, err));
            }
            return;
        }
        SatTrack.Look look = SatTrack.look(orbit, now, me.getLatitude(), me.getLongitude(), me.getAltitude());
        s.look = look;
        // Waiting until AOS; before that nothing is tuned.
        s.waiting = now < s.aos;
        if (!s.waiting) {
            // Downlink and uplink follow the range rate. Listen-only keeps txHz at 0 and transmits
            // on the receive frequency.
            s.rxHz = SatTrack.downlink(s.nominalHz, look.rangeRateKmS);
            s.txHz = s.listenOnly ? 0 : SatTrack.uplink(satUpHz, look.rangeRateKmS);
            ChannelStore.Channel c = parkVfo((int) s.rxHz, s.name);
            c.txFreq = s.listenOnly ? (int) s.rxHz : (int) s.txHz;
            // The uplink tone is set as the closest CTCSS table entry.
            if (satToneHz > 0) { c.txType = 1; c.txSubCode = toneIndex(satToneHz); }
            // The VFO is not retuned while transmitting; the next tick catches up.
            if (!tx) applyVfo(c, true);
            // Recording begins at AOS. passRec comes first, so receptionEnded keeps the file open;
            // recordStart opens the pass file before setRecord, which then finds it open and
            // starts no other.
            if (satRecord && !recordOn) {
                passRec = true;
                recordStart("pass");
                setRecord(true);
                history("rec", Msg.of(R.string.service_sat_recording, s.name));
            }
        }
        // Every 5 s until LOS.
        ui.postDelayed(satTick, 5000);
    }

    /**
     * The nearest table tone by absolute difference; ties keep the lower index.
     */
    private static int toneIndex(double hz) {
        int best = 0;
        for (int i = 0; i < com.zalbemex.radio.dsp.ToneConverter.ctcssCount(); i++)
            if (Math.abs(com.zalbemex.radio.dsp.ToneConverter.ctcssHz(i) - hz)
                    < Math.abs(com.zalbemex.radio.dsp.ToneConverter.ctcssHz(best) - hz)) best = i;
        return best;
    }

    /**
     * Removes the tick even without a pass.
     */
    public void endSatTracking() {
        ui.removeCallbacks(satTick);
        if (sat == null) return;
        sat = null;
        satOrbit = null;
        // A VFO parked by a mode is left for the channel it came from.
        if (vfoOn && vfoFromMode) exitVfo();
    }

    /** The next ISS pass for APRS (1) or SSTV (2): tracks it and starts the matching decoder. */
    public String startIssMode(int mode) {
        // Refused when managed mode locks satellites.
        if (!modeAllowed("satellites")) return Restricted.refused();
        Location me = lastKnownLocation();
        if (me == null) return Txt.s(R.string.service_no_fix_yet);
        com.solravio.Satellites.Sat iss = null;
        // The last listed ISS entry of the matching mode wins.
        for (com.solravio.Satellites.Sat s : com.solravio.Satellites.all(this))
            if (s.catalog == com.solravio.Satellites.ISS_CATALOG
                    && s.mode == (mode == 2 ? com.solravio.Satellites.SSTV : com.solravio.Satellites.APRS)) iss = s;
        com.solravio.Sgp4 orbit = satellites().elements().get(com.solravio.Satellites.ISS_CATALOG);
        // Needs both the entry and its orbital elements.
        if (iss == null || orbit == null) return Txt.s(R.string.service_iss_no_orbit);
        if (!profile.tunable(iss.downHz)) return Txt.s(R.string.service_iss_out_of_band, Txt.freqMhz(iss.downHz, 3));
        // Tracks the first pass SatTrack.passes returns, called with 24 and 10.
        List<SatTrack.Pass> passes = SatTrack.passes(orbit, System.currentTimeMillis(), 24,
                me.getLatitude(), me.getLongitude(), me.getAltitude(), 10);
        if (passes.isEmpty()) return Txt.s(R.string.service_iss_no_pass);
        String err = trackSat(iss, orbit, passes.get(0));
        if (err != null) return err;
        history("info", Msg.of(R.string.service_iss_pass_when, Txt.clock(minuteOf(passes.get(0).aos))));
        // Starts the matching decoder: SSTV for mode 2, APRS otherwise.
        if (mode == 2) packet.setSstvRx(true); else packet.setMonitoring(true);
        markModeStart();
        return null;
    }

    /** Sends our APRS position through the ISS digipeater during a pass. */
    public String issBeacon() {
        SatState s = sat;
        // Needs an ISS APRS pass.
        if (s == null || s.mode != 1) return Txt.s(R.string.service_iss_beacon_not_tuned);
        if (s.waiting || s.look == null)
            return Txt.s(R.string.service_iss_not_in_view_next, Txt.clock(minuteOf(s.aos)));
        // A negative elevation means below the horizon.
        if (s.look.el < 0) return Txt.s(R.string.service_iss_below_horizon);
        if (!packet.callsignSet()) return Txt.s(R.string.service_iss_need_callsign);
        if (s.listenOnly) return Txt.s(R.string.service_iss_link_out_of_band);
        String err = packet.sendBeacon();
        if (err != null) return Txt.s(R.string.service_iss_beacon_failed, err);
        // Names the Doppler-corrected uplink in MHz.
        return Txt.s(R.string.service_iss_beaconing_at, Txt.freqMhz(s.txHz, 3));
    }

    // --- M17 ----------------------------------------------------------------------

    private M17Station m17;
    /** The voice stream on the air, until its tail is out. */
    private M17Station.Voice m17Tx;

    /**
     * Made in createStations.
     */
    public M17Station m17() { return m17; }

    public boolean m17Running() { return m17 != null && m17.running(); }

    /** M17 needs an analog channel on a module that passes raw audio. */
    public boolean canHoldRawAudio() { return audio != null && !(engine instanceof AtModuleEngine); }

    public String setM17(boolean on) { return setM17(on, false); }

    /** Starts or stops M17 receive; hold keeps the held-radio path. */
    public String setM17(boolean on, boolean hold) {
        // Stopping needs no check.
        if (!on) {
            if (m17 != null) m17.stop();
            return null;
        }
        // Refused when managed mode locks M17.
        if (!modeAllowed("m17")) return Restricted.refused();
        ChannelStore.Channel c = current;
        // Needs an analog channel.
        if (c == null || c.isDigital()) {
            history("warn", Msg.of(R.string.service_m17_needs_analog_history));
            return Txt.s(R.string.service_m17_needs_analog);
        }
        // Needs a backend that carries raw audio.
        if (!canHoldRawAudio()) return Txt.s(R.string.service_m17_needs_fm);
        markModeStart();
        // hold keeps the held-radio path.
        m17.start(hold);
        return null;
    }

    /**
     * Needs M17 running, transmitting allowed and app audio.
     */
    public boolean m17CanSend() { return m17Running() && !txInhibited() && profile.appTxAudio(); }

    /**
     * The station callsign, "" without one.
     */
    public String m17Source() { return Station.callsign(this); }

    public boolean m17SignOn() { return prefs.getBoolean("m17Sign", false); }

    public String setM17Sign(boolean on) {
        // Signing needs a callsign and a key.
        if (on && m17Source().isEmpty()) return Txt.s(R.string.service_m17_sign_no_callsign);
        if (on && m17PublicKey() == null) return Txt.s(R.string.service_m17_sign_no_key);
        prefs.edit().putBoolean("m17Sign", on).apply();
        return null;
    }

    /**
     * Null without a callsign.
     */
    public byte[] m17PublicKey() { String c = m17Source(); return c.isEmpty() ? null : M17Keys.publicXy(c); }

    /** Makes a new signing key for our callsign; returns why not, or null. */
    public String m17NewKey() {
        String c = m17Source();
        if (c.isEmpty()) return Txt.s(R.string.service_m17_sign_no_callsign);
        try {
            // The old key is deleted before a new one is made.
            M17Keys.delete(c);
            return M17Keys.create(c) == null ? Txt.s(R.string.service_m17_sign_no_key) : null;
        } catch (Exception e) {
            // Any failure is returned as the refusal text.
            return Txt.s(R.string.service_m17_reset_refused, String.valueOf(e.getMessage()));
        }
    }

    /** The line others paste to know our signing key. */
    public String m17ShareLine() { byte[] k = m17PublicKey(); return k == null ? null : com.solravio.M17Sig.shareLine(m17Source(), k); }

    /** Sends an M17 text to dest ("@ALL" or a callsign); returns why not, or null. */
    public String sendM17Sms(String dest, String text) {
        // Refused unless M17 can send.
        if (!m17CanSend()) return Txt.s(R.string.service_m17_receive_only);
        if (text == null || text.trim().isEmpty()) return Txt.s(R.string.service_nothing_to_send);
        ChannelStore.Channel c = current;
        // "@ALL" when no destination is given.
        String to = dest == null ? "@ALL" : dest;
        short[] pcm = m17.textPcm(m17Source(), to, c == null ? 0 : c.can(), text);
        // A null rendering is refused.
        if (pcm == null) return Txt.s(R.string.service_m17_text_failed);
        // Goes out on its own thread; the thread is filed at once, before the air time ends.
        if (!transmitPcm(pcm, "M17", null)) return Txt.s(R.string.service_m17_busy);
        history("m17", Msg.of(R.string.service_m17_text_sent, m17Source(), to, text));
        m17Text(to, to, text, true);
        return null;
    }

    /** Files an M17 text under its thread in the messages: the sender's, or everyone's for "@ALL". */
    private void m17Text(String who, String dst, String body, boolean sent) {
        // Files under the thread key MessageThreads builds from the pair.
        String key = com.solravio.MessageThreads.keyText(com.solravio.MessageThreads.m17(who, dst, store));
        store.addM17(key, body, sent);
        // Only received texts reach the listeners; sent ones are filed silently.
        if (!sent) fire(l -> l.onPage(key, body));
    }

    /** M17 voice: the microphone goes out as Codec2 frames while talk is held. */
    public void m17Voice(boolean talk) {
        // Nothing without the station.
        if (m17 == null) return;
        AudioBackend a = audio;
        if (talk) {
            // Refused when M17 cannot send or there is no backend.
            if (!m17CanSend() || a == null) { history("warn", Msg.of(R.string.service_m17_receive_only)); return; }
            ChannelStore.Channel c = current;
            // The voice feed becomes the transmit source, then the key goes down.
            m17Tx = m17.voiceFeed(m17Source(), c == null ? "@ALL" : c.m17Dest(), c == null ? 0 : c.can(), m17SignOn());
            a.setTxFeed(m17Tx);
            ptt(true);
        } else {
            M17Station.Voice v = m17Tx;
            m17Tx = null;
            // end() asks the stream to finish; m17Unkey waits for the tail.
            if (v != null) v.end();
            m17Unkey(v, a, 50);
        }
    }

    /** Unkeys once the stream's tail (and signature) is out; after tries 40 ms waits, without it. */
    private void m17Unkey(M17Station.Voice v, AudioBackend a, int tries) {
        // Up to 50 tries of 40 ms, about 2 s. If the tail is not out by then, history notes an
        // unsigned end and the key is released anyway.
        if (v != null && !v.ended() && tries > 0) {
            ui.postDelayed(() -> m17Unkey(v, a, tries - 1), 40);
            return;
        }
        if (v != null && !v.ended()) history("m17", Msg.of(R.string.service_m17_unsigned_end, m17Source()));
        // Released even when the stream did not finish.
        ptt(false);
        if (a != null) a.setTxFeed(null);
    }

    /** Bench: a steady tone through the M17 modulator path. */
    public void m17BenchTone(int hz) {
        // Two seconds at 8 kHz, amplitude 12000.
        short[] pcm = new short[8000 * 2];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (Math.sin(2 * Math.PI * hz * i / 8000.0) * 12000);
        transmitPcm(pcm, "M17 tone " + hz, null);
    }

    // --- pager ----------------------------------------------------------------------

    private PagerStation pager;

    public PagerStation pager() { return pager; }

    /**
     * False before the station exists.
     */
    public boolean pagerRunning() { return pager != null && pager.monitoring(); }

    /** The pager tools show where pages can be heard or sent: app audio or kv4p. */
    public boolean pagerSectionShown() { return modeAllowed("pocsag") && (profile.appTxAudio() || engine instanceof Kv4pEngine); }

    /** The Atom's module sends pages at half deviation. */
    public boolean pagerTxHalfDeviation() { return "agold".equals(profile.protocol); }

    public String setPager(boolean on) { return setPager(on, false); }

    /** Listens for pages on the current channel (hold keeps it across channel changes). */
    public String setPager(boolean on, boolean hold) {
        // Stopping also drops the pager from the resume list.
        if (!on) {
            if (pager != null) pager.monitor(false);
            rememberMode(null, ListeningResume.PAGER, false);
            return null;
        }
        // Refused when managed mode locks pages.
        if (!modeAllowed("pocsag")) return Restricted.refused();
        ChannelStore.Channel c = current;
        // Needs an analog channel.
        if (c == null || c.isDigital()) return Txt.s(R.string.service_pages_need_analog);
        markModeStart();
        pager.monitor(true);
        // Remembered for a resume.
        rememberMode(ListeningResume.pager(), ListeningResume.PAGER, true);
        return null;
    }

    /** Scans pager frequencies (a parked VFO) for pages. */
    public String setPagerMonitor(boolean on, int[] hz, int baud) {
        // Stopping goes through setPager.
        if (!on) return setPager(false);
        if (hz == null || hz.length == 0) return Txt.s(R.string.service_page_need_ric);
        // Every frequency must be tunable before anything changes.
        for (int f : hz) if (!profile.tunable(f)) return Txt.s(R.string.service_page_out_of_band, Txt.freqMhz(f, 4));
        // Parks on the first frequency; pager.scan steps through the list.
        applyVfo(parkVfo(hz[0], Txt.s(R.string.service_vfo_pager)), true);
        String err = setPager(true, true);
        if (err != null) return err;
        pager.scan(hz);
        // Remembered with its frequencies and baud rate.
        rememberMode(ListeningResume.pagerMonitor(hz, baud), ListeningResume.PAGER_MONITOR, true);
        return null;
    }

    /**
     * RICs are stored as text in "mutedRics".
     */
    public void muteRic(int ric, boolean on) { keySet("mutedRics", String.valueOf(ric), on); }

    /** A page came in (PagerStation reports it here). */
    void onPage(Pocsag.Page p, long hz, int baud) {
        // An unreadable RIC shows its own text.
        String from = p.ricUnreadable ? Txt.s(R.string.service_ric_unreadable) : String.valueOf(p.ric);
        String text = p.text;
        // A RIC thread, or the saved pager contact's thread when a contact holds the RIC.
        String key = "ric:" + p.ric;
        ChannelStore.Contact c = p.ric >= 0 ? store.contactByRic(p.ric) : null;
        if (c != null) key = com.solravio.MessageThreads.pagerKey(c.id);
        // Stored before the mute check, so muted pages are still kept.
        store.addPage(key, hz, p.ric, p.func, baud, text, false, p.incomplete, p.corrected > 0);
        if (keySet("mutedRics").contains(String.valueOf(p.ric))) return;
        // Pages to our own RIC raise a notice.
        boolean mine = Station.isMyRic(this, p.ric);
        String who = c != null ? c.name : from, thread = key;
        history("page", Msg.of(p.incomplete ? R.string.service_page_incomplete : R.string.service_page_line, who, text));
        fire(l -> l.onPage(thread, text));
        // The car gets every unmuted page.
        CarMessages.page(this, thread, String.valueOf(p.ric), who, text);
        if (mine) notifyUser(Txt.s(R.string.service_page_for_you), text, true);
    }

    /**
     * Sends a POCSAG page on hz: the bits go out as audio through the app's transmit path. Returns
     * why not, or null.
     */
    public String sendPage(int baud, int hz, int[] rics, int func, String text, boolean sign) {
        // Without a contact, pages file under RIC threads.
        return sendPage(baud, hz, rics, func, text, sign, 0);
    }

    public String sendPage(int baud, int hz, int[] rics, int func, String text, boolean sign, long contactId) {
        // Refused when managed mode locks pages.
        if (!modeAllowed("pocsag")) return Restricted.refused();
        if (rics == null || rics.length == 0) return Txt.s(R.string.service_page_need_ric);
        if (!profile.tunable(hz)) return Txt.s(R.string.service_page_out_of_band, Txt.freqMhz(hz, 4));
        if (!profile.appTxAudio()) return Txt.s(profile.firmwareLoader() ? R.string.service_page_needs_fw
                : R.string.service_pages_no_fw_phone);
        // At most 8 RICs.
        if (rics.length > 8) return Txt.s(R.string.service_page_over_limit, 8);
        // Each RIC must be valid.
        for (int r : rics) if (!com.solravio.PageReply.valid(r)) return Txt.s(R.string.modes_pager_err_ric, String.valueOf(r));
        // Signing applies to alphanumeric pages only.
        String body = sign && func == PagerSpec.ALPHA ? Pocsag.sign(Station.callsign(this), text) : text;
        // The 240-character limit counts the signature too.
        if (body.length() > 240) return Txt.s(R.string.service_page_too_long, 240);
        if (txInhibited()) return txRefusal();
        List<Pocsag.Page> pages = new ArrayList<>();
        for (int r : rics) pages.add(new Pocsag.Page(r, func, body));
        int[] bits = Pocsag.bits(pages);
        // The VFO state is remembered and put back once the page has gone out.
        ChannelStore.Channel back = vfoOn ? vfo : current;
        boolean wasVfo = vfoOn;
        applyVfo(parkVfo(hz, Txt.s(R.string.service_vfo_pager)), true);
        // then runs on the main thread after the transmission, putting the VFO or the channel
        // back.
        boolean ok = transmitPcm(nrzPcm(bits, baud), "POCSAG", () -> {
            if (wasVfo) applyVfo(back, vfoFromMode); else exitVfo();
        });
        // A refusal leaves the page unsent.
        if (!ok) return Txt.s(R.string.service_page_failed);
        // The page is filed per RIC, under the pager's thread when a contact id is given.
        for (int r : rics) {
            String key = contactId > 0 ? com.solravio.MessageThreads.pagerKey(contactId) : "ric:" + r;
            store.addPage(key, hz, r, func, baud, body, true, false, false);
        }
        // Remembered as the default frequency for replies.
        prefs.edit().putLong("pagerHz", hz).apply();
        history("page", Msg.plural(R.plurals.service_page_sent, rics.length, rics.length, Txt.freqMhz(hz, 4)));
        return null;
    }

    /** NRZ audio of POCSAG bits at 8 kHz: a 1 is the low level, as pagers expect. */
    private static short[] nrzPcm(int[] bits, int baud) {
        // 512 and 2400 baud are kept; any other rate becomes 1200.
        int rate = baud == 512 || baud == 2400 ? baud : 1200;
        int level = Pocsag.level(rate);
        // Samples from bits: at 1200 baud, 15 bits give 100 samples, about 6.67 samples per bit.
        int n = (int) ((long) bits.length * 8000 / rate);
        short[] out = new short[n];
        // Sample i takes bit i * rate / 8000.
        for (int i = 0; i < n; i++) out[i] = (short) ((bits[(int) ((long) i * rate / 8000)] & 1) == 1 ? -level : level);
        return out;
    }

    /** How to answer a page thread: the saved pager, or what was heard on it. */
    public PageReply pageReply(String threadKey, String address) {
        // Thread keys "c:<id>" name a saved pager contact.
        ChannelStore.Contact c = threadKey != null && threadKey.startsWith("c:")
                ? store.contactById(Long.parseLong(threadKey.substring(2))) : null;
        PagerSpec spec = c == null ? null : PagerSpec.parse(c.pager);
        int ric;
        // A non-numeric address gives RIC -1.
        try { ric = Integer.parseInt(address); } catch (Exception e) { ric = -1; }
        long heard = 0;
        boolean wasHeard = false;
        // Scans up to 20 earlier pages; the last with a frequency wins, and wasHeard tells whether
        // it was received rather than sent.
        for (ChannelStore.PageRow r : store.pagesBefore(threadKey, Long.MAX_VALUE, Long.MAX_VALUE, 20)) {
            if (r.hz > 0) { heard = r.hz; wasHeard = !r.outgoing; }
        }
        // Falls back to 1200 baud and the last pager frequency.
        PageReply pr = PageReply.plan(spec, c == null ? null : c.ricList(), ric, heard, wasHeard,
                1, 1200, prefs.getLong("pagerHz", 0));
        // A contact names the reply.
        if (c != null) { pr.name = c.name; pr.pagerId = c.id; }
        return pr;
    }

    public static String pageReplyText(PageReply pr) {
        // Not ready gives the need-RIC text.
        if (pr == null || !pr.ready()) return Txt.s(R.string.service_page_need_ric);
        return Txt.s(R.string.service_sched_r_calling_on, pr.name.isEmpty() ? com.zalbemex.ChannelStore.ricText(pr.rics) : pr.name,
                Txt.freqMhz(pr.hz, 4));
    }

    public String sendPageReply(String threadKey, String address, String text) {
        PageReply pr = pageReply(threadKey, address);
        // Not ready is refused.
        if (!pr.ready()) return Txt.s(R.string.service_page_need_ric);
        // Tone-only replies send an empty text.
        return sendPage(pr.baud, (int) pr.hz, pr.rics, pr.func, pr.toneOnly() ? "" : text, pr.sign, pr.pagerId);
    }

    /** Saves a heard pager as a contact; returns its thread key, or null. */
    public String savePagerFromThread(String threadKey, String address, String label, long hz) {
        int ric;
        // A non-numeric address saves nothing.
        try { ric = Integer.parseInt(address); } catch (Exception e) { return null; }
        ChannelStore.Contact c = new ChannelStore.Contact();
        c.name = label;
        c.rics = ChannelStore.ricText(new int[]{ric});
        PagerSpec spec = new PagerSpec();
        spec.hz = hz;
        // The spec holds only the frequency.
        c.pager = spec.text();
        store.insertContact(c);
        // The key of the new contact's thread.
        return com.solravio.MessageThreads.pagerKey(c.id);
    }

    public String pagerThreadKey(ChannelStore.Contact c) { return com.solravio.MessageThreads.pagerKey(c.id); }

    /** Another saved pager that shares a capcode with rics, or null. */
    public static ChannelStore.Contact pagerSharingCapcode(List<ChannelStore.Contact> all, int[] rics, long exceptId) {
        // Skips the contact being edited.
        for (ChannelStore.Contact c : all)
            if (c.id != exceptId && sharedCapcode(c.ricList(), rics) >= 0) return c;
        return null;
    }

    /** The first capcode both lists hold, or -1. */
    public static int sharedCapcode(int[] a, int[] b) {
        // For example, {100, 200} and {300, 200} give 200; no match gives -1.
        if (a != null && b != null) for (int x : a) for (int y : b) if (x == y) return x;
        return -1;
    }

    // --- FT8, parrot, range, fox, keyer ---

    private com.solravio.Ft8Station ft8;
    /**
     * The parrot stored by createStations.
     */
    private com.solravio.Parrot parrot;
    private RangeStation range;
    /**
     * Final, so the poll loop reads it without a null check.
     */
    private final com.solravio.FoxHunt fox = new com.solravio.FoxHunt();
    /**
     * True while the fox beacon runs.
     */
    private volatile boolean foxTx;
    /**
     * The offset from the channel the receiver listens at.
     */
    private volatile int foxOffsetHz;
    /**
     * Made on first use.
     */
    private com.solravio.VoiceKeyer keyer;
    /**
     * Loaded from "voice" at start.
     */
    private volatile boolean voiceOn;
    /**
     * Every 500 ms while FT8 runs; it stops itself when FT8 does not run.
     */
    private final Runnable ft8Tick = new Runnable() {
        @Override public void run() {
            com.solravio.Ft8Station f = ft8;
            if (f == null || !f.running()) return;
            f.tick();
            ui.postDelayed(this, 500);
        }
    };

    /** Makes the station modes, each with the service as its radio. */
    private void createStations() {
        // The M17 station reports through history, with texts posted to the main thread.
        m17 = new M17Station(this, new M17Station.Host() {
            @Override public String profile() { return profile.id; }
            @Override public int rssiDbm() { return lastRssi; }
            @Override public void event(Msg m) { history("m17", m); }
            // Posted to the main thread, where filing and listeners run.
            @Override public void text(String src, String dst, String body) { ui.post(() -> m17Text(src, dst, body, false)); }
        });
        pager = new PagerStation(new PagerStation.Host() {
            // Pages are posted to the main thread.
            @Override public void page(Pocsag.Page p, long hz, int baud) { ui.post(() -> onPage(p, hz, baud)); }
            // Tunes by parking the VFO, posted to the main thread.
            @Override public void tune(int hz) { ui.post(() -> applyVfo(parkVfo(hz, Txt.s(R.string.service_vfo_pager)), true)); }
            @Override public long hz() { ChannelStore.Channel c = current; return c == null ? 0 : c.rxFreq; }
            // The accepted calibration taps for this profile, read fresh at each call.
            @Override public double[] heldTaps() { return new HeldCal(RadioService.this, profile.id).accepted(); }
        });
        // Made here too, so netWatch() finds it.
        netWatch = new NetWatch(this);
        ft8 = new com.solravio.Ft8Station(new com.solravio.Ft8Station.Host() {
            @Override public String callsign() { return Station.callsign(RadioService.this); }
            @Override public String grid() { return ft8Grid(); }
            @Override public long now() { return System.currentTimeMillis(); }
            @Override public void event(String msg) { log("FT8: " + msg); }
            @Override public void event(Msg m) { history("mode", m); }
            @Override public void heard(String call, String grid, int snr) {
                if (logHeard) logbookHeard(call, "FT8");
            }
            // FT8 keys through transmitPcm.
            @Override public void transmit(short[] pcm, String label, Runnable done) { transmitPcm(pcm, label, done); }
            // Needs transmitting allowed and app audio.
            @Override public boolean canTransmit() { return !txInhibited() && profile.appTxAudio(); }
            // Each decode runs on its own thread.
            @Override public void decodeAsync(Runnable task) { new Thread(task, "ft8-decode").start(); }
            // A QSO is logged with the current receive frequency.
            @Override public void logQso(String call, String theirGrid, String rptSent, String rptRcvd) {
                com.solravio.Logbook.Entry e = new com.solravio.Logbook.Entry();
                e.ts = System.currentTimeMillis();
                e.call = call;
                e.grid = theirGrid == null ? "" : theirGrid;
                e.rstSent = rptSent == null ? "" : rptSent;
                e.rstRcvd = rptRcvd == null ? "" : rptRcvd;
                e.mode = "FT8";
                e.qso = true;
                e.freqHz = current == null ? 0 : current.rxFreq;
                e.source = "FT8";
                logbook().save(e);
            }
        });
        parrot = new com.solravio.Parrot(new com.solravio.Parrot.Host() {
            // The parrot keys through transmitPcm too.
            @Override public boolean transmit(short[] pcm16, String label, Runnable then) { return transmitPcm(pcm16, label, then); }
            @Override public String idCallsign() { return Station.callsign(RadioService.this); }
            @Override public void event(String en) { log("parrot: " + en); }
            @Override public void event(Msg m) { history("mode", m); }
        });
        // The range station's host reads radio state fresh at each call.
        range = new RangeStation(new RangeStation.Host() {
            @Override public com.zalbemex.radio.coverage.CoverageStore store() { return coverage.store(); }
            @Override public PacketEngine packet() { return packet; }
            @Override public boolean ready() { return isReady(); }
            @Override public boolean digital() { return current != null && current.isDigital(); }
            // A bare contact with only the id; the type stays 0.
            @Override public void sendDmrText(int id, String text) {
                ChannelStore.Contact c = new ChannelStore.Contact();
                c.number = id;
                sendSms(c, text);
            }
            @Override public boolean receiving() { return rx; }
            @Override public boolean hasRssi() { return profile.rssi; }
            @Override public long rssiAt() { return lastRssiAt; }
            @Override public int rssiDbm() { return lastRssi; }
            @Override public void pollRssi() { pollRssiMeasure(); }
            // Only switches location on; off is ignored.
            @Override public void locationUpdates(boolean on) { if (on) position.start(); }
            @Override public Location location() { return lastKnownLocation(); }
            @Override public void event(Msg m) { history("mode", m); }
            // Listeners reload the lists.
            @Override public void changed() { fire(Listener::onChannels); }
        });
    }

    public com.solravio.Ft8Station ft8() { return ft8; }

    /**
     * False before the station exists.
     */
    public boolean ft8Running() { return ft8 != null && ft8.running(); }

    /** FT8 on the current channel (remembered for next time). */
    public void setFt8(boolean on) {
        // Refused when managed mode locks FT8.
        if (on) {
            if (!modeAllowed("ft8")) { history("warn", Restricted.refused()); return; }
            ChannelStore.Channel c = current;
            // The channel is remembered for next time.
            if (c != null) prefs.edit().putInt("ft8Channel", c.number).apply();
            markModeStart();
            ft8.start();
            // Removing first keeps one tick loop.
            ui.removeCallbacks(ft8Tick);
            ui.post(ft8Tick);
        } else {
            ft8.stop();
        }
    }

    public int ft8LastChannel() { return prefs.getInt("ft8Channel", 0); }

    public String ft8GridSetting() { return prefs.getString("ft8Grid", ""); }

    /**
     * Stored trimmed and in upper case.
     */
    public void setFt8Grid(String grid) { prefs.edit().putString("ft8Grid", grid == null ? "" : grid.trim().toUpperCase(Locale.US)).apply(); }

    /** The typed grid, else the one of our position, else "". */
    public String ft8Grid() {
        // The typed grid wins.
        String g = ft8GridSetting();
        if (!g.isEmpty()) return g;
        Location l = lastKnownLocation();
        // The four-character grid of the known position.
        return l == null ? "" : com.solravio.Maidenhead.grid(l.getLatitude(), l.getLongitude(), 4);
    }

    public com.solravio.Parrot parrot() { return parrot; }

    /** The parrot repeats what it hears on this analog channel. */
    public String setParrot(boolean on) {
        // Stopping needs no check.
        if (!on) {
            parrot.setEnabled(false);
            history("mode", Msg.of(R.string.service_parrot_off_history));
            return Txt.s(R.string.service_parrot_off);
        }
        if (!modeAllowed("parrot")) return Restricted.refused();
        ChannelStore.Channel c = current;
        // Needs an analog channel and app audio.
        if (c == null || c.isDigital() || !profile.appTxAudio()) return Txt.s(R.string.service_parrot_needs_fm);
        // Refused on an untoned channel unless the soft squelch is on or the profile gets RSSI
        // reports.
        if (c.rxType == 0 && !softSq.isEnabled() && !profile.rssi) return Txt.s(R.string.service_parrot_needs_squelch);
        // The transmit refusal is returned as is.
        if (txInhibited()) return txRefusal();
        markModeStart();
        parrot.setEnabled(true);
        history("mode", Msg.of(R.string.service_parrot_on_history, c.name));
        return Txt.s(R.string.service_parrot_on, c.name);
    }

    public RangeStation range() { return range; }

    public boolean rangeRunning() { return range != null && range.running(); }

    /** The coverage session a running range test writes into, or 0. */
    public long rangeSessionNow() { return rangeRunning() ? range.sessionId() : 0; }

    /**
     * Stopping needs no check.
     */
    public String setRange(boolean on, RangeStation.Role role, String partner) {
        if (!on) { range.stop(); return null; }
        if (!modeAllowed("range")) return Restricted.refused();
        markModeStart();
        // The range station's answer is returned as is.
        return range.start(role, partner);
    }

    public com.solravio.FoxHunt fox() { return fox; }

    public boolean foxTxOn() { return foxTx; }

    /**
     * Stops when the channel changed from the one the fox started on; otherwise sends and repeats
     * every 60 s.
     */
    private final Runnable foxBeacon = new Runnable() {
        @Override public void run() {
            if (!foxTx) return;
            ChannelStore.Channel c = current;
            if (c == null || c.number != foxChannel) {
                foxTx = false;
                history("mode", Msg.of(R.string.service_fox_stopped_channel));
                return;
            }
            transmitPcm(com.solravio.FoxHunt.beacon(2, Station.callsign(RadioService.this)), "fox", null);
            ui.postDelayed(this, 60_000);
        }
    };

    /** Be the fox: a beacon every minute on this analog channel. */
    public String setFoxTx(boolean on) {
        // Stopping removes the next beacon.
        if (!on) {
            foxTx = false;
            ui.removeCallbacks(foxBeacon);
            history("mode", Msg.of(R.string.service_fox_off_history));
            return Txt.s(R.string.service_fox_off);
        }
        if (!modeAllowed("fox")) return Restricted.refused();
        ChannelStore.Channel c = current;
        // Needs an analog channel and app audio.
        if (c == null || c.isDigital() || !profile.appTxAudio()) return Txt.s(R.string.service_fox_needs_fm);
        if (txInhibited()) return txRefusal();
        foxTx = true;
        // The channel the beacon must stay on.
        foxChannel = c.number;
        // The first beacon goes out at once.
        ui.post(foxBeacon);
        history("mode", Msg.of(R.string.service_fox_on_history, c.name));
        return Txt.s(R.string.service_fox_on, c.name);
    }

    /**
     * Compared by the beacon at each send.
     */
    private volatile int foxChannel;

    public int foxOffsetHz() { return foxOffsetHz; }

    /** Listens hz beside the channel, so a close fox does not swamp the receiver. */
    public String foxOffset(int hz) {
        // A non-zero offset needs an analog channel.
        ChannelStore.Channel c = current;
        if (hz != 0 && (c == null || c.isDigital())) return Txt.s(R.string.service_fox_needs_fm);
        // The offset frequency must be tunable.
        if (c != null && hz != 0 && !profile.tunable(c.rxFreq + hz)) return Txt.s(R.string.service_freq_outside, Txt.freqMhz(c.rxFreq + hz, 4));
        foxOffsetHz = hz;
        // The offset copy is written to the module only; current stays the channel. For example,
        // 146520000 with +20000 listens on 146540000.
        if (c != null) {
            ChannelStore.Channel off = vfoCopy(c);
            off.rxFreq = c.rxFreq + hz;
            writeChannel(hz == 0 ? c : off);
        }
        return null;
    }

    /**
     * Made on first use.
     */
    public com.solravio.VoiceKeyer keyer() {
        if (keyer == null) keyer = new com.solravio.VoiceKeyer(this);
        return keyer;
    }

    /** Sends a recorded keyer message (with the station ID when it is due). */
    public String sendKeyer(int slot) {
        // Refused when managed mode locks the keyer.
        if (!modeAllowed("keyer")) return Restricted.refused();
        ChannelStore.Channel c = current;
        // Needs an analog channel and app audio.
        if (c == null || c.isDigital() || !profile.appTxAudio()) return Txt.s(R.string.service_keyer_needs_fm);
        short[] pcm = keyer().pcm(slot);
        // An empty slot is refused.
        if (pcm == null || pcm.length == 0) return Txt.s(R.string.service_keyer_nothing_recorded);
        if (txInhibited()) return txRefusal();
        // The ID goes in only when the slot asks for it, it is due and a callsign is set.
        boolean id = keyer().addId(slot) && idDueInMs() <= 0 && Station.callsignSet(this);
        if (id) {
            short[] cw = com.zalbemex.radio.coverage.Morse.pcm(Station.callsign(this), 20, 800);
            // 2400 samples of silence (0.3 s at 8 kHz) sit between the message and the Morse
            // callsign.
            short[] all = java.util.Arrays.copyOf(pcm, pcm.length + 2400 + cw.length);
            System.arraycopy(cw, 0, all, pcm.length + 2400, cw.length);
            pcm = all;
            // Marked as identified before sending.
            markIdentified();
        }
        if (!transmitPcm(pcm, keyer().name(slot), null)) return txRefusal();
        history("tx", Msg.of(id ? R.string.service_keyer_sent_id : R.string.service_keyer_sent, keyer().name(slot)));
        return null;
    }

    /**
     * How long until the station ID is due, counted from the first transmission since the last
     * ID; 0 or less when it is due, Long.MAX_VALUE while nothing is pending.
     */
    public long idDueInMs() {
        // Example: idFrom at 10:00 with a 10-minute interval and the clock at 10:07 gives 3
        // minutes. With no idFrom or no interval, Long.MAX_VALUE.
        long from = prefs.getLong("idFrom", 0);
        long every = com.solravio.Parrot.idEveryMs();
        return from == 0 || every <= 0 ? Long.MAX_VALUE : from + every - System.currentTimeMillis();
    }

    /** The station identified: nothing is pending until the next transmission. */
    public void markIdentified() { prefs.edit().remove("idFrom").apply(); }

    public boolean voiceOn() { return voiceOn; }

    /** Spoken replies to remote commands (else Morse). */
    public void setVoiceOn(boolean on) { voiceOn = on; prefs.edit().putBoolean("voice", on).apply(); }

    /**
     * What the packet engine needs of the radio: keying with audio, the channel, the signal and
     * the position, history and notices, and the DTMF remote's actions answered on the air.
     */
    private final PacketEngine.Host packetHost = new PacketEngine.Host() {
        // The packet engine's power passes through, -1 meaning the channel's.
        @Override public String transmit(short[] pcm, int power, Runnable onSent) {
            return transmitNow(pcm, "packet", power, onSent);
        }
        // Analog means neither DMR nor M17.
        @Override public boolean analogChannel() { ChannelStore.Channel c = current; return c != null && !c.isDigital() && !c.isM17(); }
        // The fresh reading, or -999.
        @Override public int rssi() { return rssiNow(); }
        @Override public Location location() { return lastKnownLocation(); }
        @Override public int channelNumber() { ChannelStore.Channel c = current; return c == null ? 0 : c.number; }
        @Override public String channelName() { ChannelStore.Channel c = current; return c == null ? "" : c.name; }
        @Override public void history(String tag, Msg m) { RadioService.this.history(tag, m); }
        @Override public void notify(Msg title, String text) {
            NotificationCompat.Builder b = new NotificationCompat.Builder(RadioService.this, CH_PACKET)
                    .setSmallIcon(R.drawable.ic_stat_radio).setContentTitle(title.text()).setContentText(text)
                    .setAutoCancel(true).setContentIntent(RadioWidget.openApp(RadioService.this));
            // The id comes from the title's key hash, so notices of one kind replace each other.
            try { nm().notify(title.key().hashCode(), b.build()); } catch (Throwable ignored) {}
        }
        @Override public void markModeStart() { RadioService.this.markModeStart(); }
        // Clearing APRS may be locked by managed mode.
        @Override public String clearRefused() { return clearAllowed("aprs") ? null : Restricted.refused(); }
        // The profile's audio lead, as a floor.
        @Override public int leadFloorMs() { return profile.txAudioLeadMs; }
        // The packet engine learns the transmit limit in seconds.
        @Override public int txLimitSeconds() { return effectiveTxLimit(); }
        // True during an ISS SSTV pass.
        @Override public boolean issSstv() { return satMode() == 2; }
        // True when tuned to the APRS frequency.
        @Override public boolean aprsChannel() { ChannelStore.Channel c = current; return c != null && c.rxFreq == aprsHz(); }
        @Override public void event(String msg) { log("remote: " + msg); }
        // A 6-character grid, or the no-position text in English.
        @Override public void speakPosition() {
            Location l = lastKnownLocation();
            reply(l == null ? Txt.en(R.string.service_no_fix_location)
                    : com.solravio.Maidenhead.grid(l.getLatitude(), l.getLongitude(), 6));
        }
        // The callsign and the battery temperature, no decimals.
        @Override public void speakStatus() {
            reply(Station.callsign(RadioService.this) + " " + String.format(Locale.US, "%.0f", ThermalGuard.batteryC(RadioService.this)));
        }
        // A failed beacon is kept in history.
        @Override public void beacon() {
            String err = packet.sendBeacon();
            if (err != null) RadioService.this.history("warn", Msg.of(R.string.service_remote_beacon_failed, err));
        }
        // Arms or disarms the parrot and notes it.
        @Override public void parrot(boolean armed) {
            setParrot(armed);
            RadioService.this.history("mode", Msg.of(R.string.service_remote_parrot_history, armed ? "on" : "off"));
        }
        // A successful send clears the pending ID.
        @Override public void morseId() {
            if (!transmitPcm(com.zalbemex.radio.coverage.Morse.pcm(Station.callsign(RadioService.this), 20, 800), "ID", null))
                RadioService.this.history("warn", Msg.of(R.string.service_remote_morse_failed_history));
            else { markIdentified(); RadioService.this.history("tx", Msg.of(R.string.service_morse_id, Station.callsign(RadioService.this))); }
        }
        /** A spoken answer (voiceOn), else the text in Morse. */
        private void reply(String text) {
            // Spoken text is rendered asynchronously and keyed on the main thread once ready.
            if (voiceOn) new com.solravio.VoiceReply(RadioService.this).say(text, pcm -> ui.post(() -> {
                if (transmitPcm(pcm, "reply", null)) RadioService.this.history("tx", Msg.of(R.string.service_remote_reply_sent, text));
            }));
            else if (transmitPcm(com.zalbemex.radio.coverage.Morse.pcm(text, 20, 800), "reply", null))
                RadioService.this.history("tx", Msg.of(R.string.service_remote_reply_sent, text));
        }
    };

    // --- logbook, call lookup, nets ---

    private com.solravio.Logbook logbook;
    /**
     * Made on first use.
     */
    private com.solravio.CallLookup callLookup;
    /**
     * Made on first use.
     */
    private com.solravio.NetStore nets;
    private NetWatch netWatch;
    private volatile boolean logHeard, lookupOnline;

    public com.solravio.Logbook logbook() {
        if (logbook == null) logbook = new com.solravio.Logbook(this);
        return logbook;
    }

    public com.solravio.CallLookup callLookup() {
        if (callLookup == null) callLookup = new com.solravio.CallLookup(this);
        return callLookup;
    }

    public boolean logHeard() { return logHeard; }

    /** Heard stations go into the logbook as heard-only rows. */
    public void setLogHeard(boolean on) { logHeard = on; prefs.edit().putBoolean("logHeard", on).apply(); }

    public boolean lookupOnline() { return lookupOnline; }

    public void setLookupOnline(boolean on) { lookupOnline = on; prefs.edit().putBoolean("lookupOnline", on).apply(); }

    private void logbookHeard(String call, String mode) {
        if (!com.solravio.Logbook.looksLikeCall(call)) return;
        ChannelStore.Channel c = current;
        logbook().heard(call, c == null ? 0 : c.rxFreq, mode, "", mode);
    }

    /** Looks a callsign up (the cache, then online when allowed) and hands a found answer back on the main thread. */
    public void enrichCall(String call, Consumer<com.solravio.CallLookup.Info> cb) {
        new Thread(() -> {
            com.solravio.CallLookup.Info info = lookupOnline ? callLookup().lookup(call) : callLookup().cached(call);
            if (info == null || !info.found) return;
            logbook().enrich(call, info.name, info.grid, info.place());
            ui.post(() -> cb.accept(info));
        }, "call-lookup").start();
    }

    public com.solravio.NetStore nets() {
        if (nets == null) nets = new com.solravio.NetStore(this);
        return nets;
    }

    public NetWatch netWatch() {
        if (netWatch == null) netWatch = new NetWatch(this);
        return netWatch;
    }

    // --- band scope ---

    private BandScope scope;
    /** Squelch of the scope's sweeps, 0..9 (bench). */
    public int scopeSq;

    private void createScope() {
        scope = new BandScope(new BandScope.Hooks() {
            private ChannelStore.Channel back;
            @Override public void query() throws Exception { engine.queryRssi(); }
            @Override public int readMs() { return profile.scopeReadMs > 0 ? profile.scopeReadMs : 300; }
            @Override public void tune(int hz) throws Exception {
                if (back == null) back = current;
                ModuleEngine e = engine;
                if (e == null) throw new IOException(link);
                e.setAnalog(hz, hz, 0, 0, scopeSq, 0, 0, 0, 0, 0, 1);
            }
            @Override public void restore() {
                ChannelStore.Channel c = back;
                back = null;
                if (c != null) writeChannel(c);
            }
            @Override public void state(String text) { fire(l -> l.onScopeState(text)); }
            @Override public void sweep(int from, int step, float[] dbm, int points) {
                fire(l -> l.onScope(from, step, dbm));
            }
            @Override public double stepDb() { return profile.rssiStepDb; }
            @Override public double offsetDb() { return profile.rssiOffsetDb; }
        });
    }

    public BandScope scope() { return scope; }

    /** Sweeps fromHz..toHz; returns why not, or null. */
    public String scopeStart(int fromHz, int toHz, int stepHz, int settleMs) {
        if (!modeAllowed("scope")) return Restricted.refused();
        if (!isReady()) return Txt.s(R.string.service_radio_not_ready);
        if (sat != null) return Txt.s(R.string.service_scope_sat_busy);
        if (tx) return Txt.s(R.string.service_not_while_tx);
        if (scanning()) scanner.stop();
        markModeStart();
        return scope.start(fromHz, toHz, stepHz, settleMs > 0 ? settleMs : profile.scopeSettleMs);
    }

    public void scopeStop() { if (scope != null) scope.stop(); }

    // --- coverage logging ---

    private CoverageLogger coverage;
    private volatile boolean coverageLogging, coverageInCar;

    private CoverageLogger.Host coverageHost() {
        return new CoverageLogger.Host() {
            @Override public boolean ready() { return isReady(); }
            @Override public boolean busyTx() { return tx || (scope != null && scope.running()); }
            @Override public ChannelStore.Channel current() { return current; }
            @Override public boolean hearing() { return rx; }
            @Override public boolean toneMatches(ChannelStore.Channel ch) {
                return ch.rxType != 1 || ctcssBank.detectedIndex() == ch.rxSubCode;
            }
            @Override public void pollRssi() { pollRssiMeasure(); }
            @Override public void event(String text) { log("coverage: " + text); }
            @Override public void event(Msg m) { history("cov", m); }
        };
    }

    public CoverageLogger coverage() { return coverage; }

    public boolean coverageLogging() { return coverageLogging; }

    public void setCoverageLogging(boolean on) {
        coverageLogging = on;
        coverage.setEnabled(on);
    }

    public boolean coverageInCar() { return coverageInCar; }

    /** Coverage logging follows the car: on while connected to it. */
    public void setCoverageInCar(boolean on) { coverageInCar = on; prefs.edit().putBoolean("coverageInCar", on).apply(); }

    // --- Winlink ---

    private Winlink winlink;

    public Winlink winlink() {
        if (winlink == null) winlink = new Winlink(this, new Winlink.Radio() {
            @Override public com.zalbemex.radio.winlink.B2fClient.Wire open(String gatewayCall, String gatewayVia,
                    Winlink.StatusSink status) throws IOException {
                String why = packet == null ? Txt.s(R.string.service_packet_not_running) : winlinkRefusal();
                if (why != null) throw new IOException(why);
                if (!packet.kiss().isActive()) {
                    String err = packet.kissStart();
                    if (err != null) throw new IOException(err);
                }
                KissWire w = new KissWire(packet.kissPort(), gatewayCall, gatewayVia, status);
                kissWire = w;
                return w;
            }
            @Override public void close() { KissWire w = kissWire; if (w != null) w.close(); }
            @Override public String linkCounts() { KissWire w = kissWire; return w == null ? null : w.session.counts().toString(); }
            @Override public String callsign() { return Station.callsign(RadioService.this); }
            @Override public String refusal() { return modeAllowed("winlink") ? null : Restricted.refused(); }
            @Override public void notifyUser(String title, String text) { RadioService.this.notifyUser(title, text, true); }
            @Override public void formText(String from, String xml) { onFormText(from, xml, "winlink"); }
            @Override public double[] position() {
                Location l = lastKnownLocation();
                return l == null ? null : new double[]{l.getLatitude(), l.getLongitude()};
            }
        });
        return winlink;
    }

    private volatile KissWire kissWire;

    /**
     * A connected AX.25 link to a Winlink gateway, run here and carried as KISS frames through the
     * packet engine's own TNC on this phone; the B2F exchange reads and writes its bytes.
     */
    private final class KissWire implements com.zalbemex.radio.winlink.B2fClient.Wire {
        final com.zalbemex.radio.pkt.Ax25Session session;
        private final java.net.Socket socket;
        private final java.io.OutputStream out;
        private final java.util.concurrent.LinkedBlockingQueue<Byte> in = new java.util.concurrent.LinkedBlockingQueue<>();
        private volatile boolean open = true;

        KissWire(int port, String gateway, String via, Winlink.StatusSink status) throws IOException {
            socket = new java.net.Socket("127.0.0.1", port);
            out = socket.getOutputStream();
            session = new com.zalbemex.radio.pkt.Ax25Session(packet.callsign(), packet.ssid(),
                    new com.zalbemex.radio.pkt.Ax25Session.Link() {
                @Override public void send(List<byte[]> frames) { for (byte[] fr : frames) kissOut(fr); }
                @Override public void state(String text) { status.status(text); }
                @Override public void received(String text) { }
                @Override public void receivedBytes(byte[] bytes) { for (byte x : bytes) in.offer(x); }
            });
            Thread reader = new Thread(this::readKiss, "winlink-kiss");
            reader.setDaemon(true);
            reader.start();
            String v = via == null ? "" : via.trim().toUpperCase(Locale.US);
            session.connect(gateway, v.isEmpty() ? new String[0] : v.split("\\s*,\\s*"), System.currentTimeMillis());
            long start = System.currentTimeMillis();
            while (session.state() != com.zalbemex.radio.pkt.Ax25Session.State.CONNECTED) {
                long t = System.currentTimeMillis() - start;
                if (t > 60_000 || t > 5000 && session.state() == com.zalbemex.radio.pkt.Ax25Session.State.DISCONNECTED) {
                    close();
                    throw new IOException(Txt.s(R.string.service_sched_r_no_gateway));
                }
                SystemClock.sleep(100);
            }
        }

        /** One frame to the TNC: FEND, data command, escaped frame, FEND. */
        private synchronized void kissOut(byte[] frame) {
            java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
            b.write(0xC0);
            b.write(0x00);
            for (byte x : frame) {
                if (x == (byte) 0xC0) { b.write(0xDB); b.write(0xDC); }
                else if (x == (byte) 0xDB) { b.write(0xDB); b.write(0xDD); }
                else b.write(x);
            }
            b.write(0xC0);
            try { out.write(b.toByteArray()); out.flush(); } catch (IOException e) { log("winlink kiss: " + e.getMessage()); }
        }

        /** Frames from the TNC go into the session; its timers tick between them. */
        private void readKiss() {
            java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
            boolean esc = false;
            try {
                socket.setSoTimeout(200);
                java.io.InputStream s = socket.getInputStream();
                while (open) {
                    int x;
                    try { x = s.read(); } catch (java.net.SocketTimeoutException t) { session.tick(System.currentTimeMillis()); continue; }
                    if (x < 0) break;
                    if (x == 0xC0) {
                        byte[] fr = frame.toByteArray();
                        frame.reset();
                        if (fr.length > 1 && (fr[0] & 0x0F) == 0)
                            session.receive(java.util.Arrays.copyOfRange(fr, 1, fr.length), System.currentTimeMillis());
                    } else if (x == 0xDB) esc = true;
                    else { frame.write(esc ? (x == 0xDC ? 0xC0 : x == 0xDD ? 0xDB : x) : x); esc = false; }
                }
            } catch (IOException e) {
                log("winlink kiss: " + e.getMessage());
            }
        }

        @Override public void write(byte[] data) { session.sendBytes(data, System.currentTimeMillis()); }

        @Override public int read(long timeoutMs) throws IOException {
            try {
                Byte b = in.poll(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS);
                if (b == null && session.state() == com.zalbemex.radio.pkt.Ax25Session.State.DISCONNECTED)
                    throw new IOException("disconnected");
                return b == null ? -1 : b & 0xff;
            } catch (InterruptedException e) {
                throw new IOException("interrupted");
            }
        }

        void close() {
            if (!open) return;
            open = false;
            session.disconnect(System.currentTimeMillis());
            SystemClock.sleep(500);
            try { socket.close(); } catch (IOException ignored) { }
        }
    }

    /** Why a Winlink radio session cannot run now, or null. */
    private String winlinkRefusal() {
        if (!modeAllowed("winlink")) return Restricted.refused();
        if (!isReady()) return Txt.s(R.string.service_radio_not_ready);
        if (txInhibited()) return txRefusal();
        ChannelStore.Channel c = current;
        if (c == null || c.isDigital()) return Txt.s(R.string.service_needs_analog);
        return null;
    }

    // ===================================================================================
    // Recording and captions
    // ===================================================================================

    private volatile boolean recordOn, captionsOn;
    private volatile boolean playing = true;
    private VoskCaptions captions;
    /** The speech of the reception in progress, for the cloud captions. */
    private volatile java.io.ByteArrayOutputStream heardSpeech;
    private final java.util.Set<File> openRecordings = java.util.Collections.synchronizedSet(new java.util.HashSet<>());
    private String captionLine = "";

    public boolean recordOn() { return recordOn; }

    /** Records what is heard into a WAV file per reception. */
    public void setRecord(boolean on) {
        recordOn = on;
        prefs.edit().putBoolean("recordWas", on).apply();
        if (on && rx && wav == null) recordStart(null);
        else if (!on) { passRec = false; recordStop(); }
        fireModes();
    }

    /** Opens a file: the reception's, named after the channel, or a satellite pass's ("pass"). */
    private void recordStart(String tag) {
        WavRecorder w = new WavRecorder(String.valueOf(localId()));
        try {
            ChannelStore.Channel c = current;
            w.start(tag != null ? tag : c == null ? "radio" : c.name);
            openRecordings.add(w.file());
            wav = w;
        } catch (IOException e) { log("record: " + e.getMessage()); }
    }

    /** Closes the reception's file; a file too short to keep is dropped by the recorder. */
    private void recordStop() {
        WavRecorder w = wav;
        wav = null;
        if (w == null) return;
        try {
            File f = w.stop();
            openRecordings.clear();
            if (f != null) history("rec", Msg.of(R.string.service_recorded, f.getName()));
        } catch (IOException e) { log("record: " + e.getMessage()); }
    }

    /** Files still being written, which the recordings list must not offer yet. */
    public java.util.Set<File> recordingsOpen() { return new java.util.HashSet<>(openRecordings); }

    /** Bench: records the received audio into f for ms; returns the clip's numbers. */
    public String captureRxAudio(File f, int ms) {
        try {
            ClipRecorder c = new ClipRecorder(f, ms);
            recordClip(c, false);
            SystemClock.sleep(ms + 300);
            recordClip(null, false);
            c.finish();
            return c.stats();
        } catch (IOException e) {
            return "error " + e.getMessage();
        }
    }

    /** Bench: keeps the receive audio running with the squelch open, for measurements. */
    public void benchCapture(boolean on) { setMonitor(on); rxAudio(on); }

    /** Bench: plays a WAV file through the receive chain as if heard. */
    public void injectWav(File f) {
        new Thread(() -> {
            try {
                byte[] all = java.nio.file.Files.readAllBytes(f.toPath());
                for (int o = 44; o < all.length; o += 320) {
                    int n = Math.min(320, all.length - o);
                    onRxPcm(java.util.Arrays.copyOfRange(all, o, o + n), n);
                    SystemClock.sleep(20);
                }
            } catch (IOException e) { log("inject: " + e.getMessage()); }
        }, "inject-wav").start();
    }

    public boolean captionsOn() { return captionsOn; }

    public boolean captionsAvailable() { return "google".equals(captionEngine()) ? !googleKey().isEmpty() : true; }

    public String captionEngine() { return prefs.getString("captionEngine", "vosk"); }

    /** Switches the engine; running captions move to it. */
    public void setCaptionEngine(String e) {
        prefs.edit().putString("captionEngine", e).apply();
        if (captionsOn) ui.post(() -> setCaptions(true));
    }

    public String googleKey() { return prefs.getString("googleKey", ""); }

    public void setGoogleKey(String k) { prefs.edit().putString("googleKey", k).apply(); }

    public String captionModel() { return prefs.getString("captionModel", VoskCaptions.DEFAULT_MODEL); }

    public void setCaptionModel(String m) {
        prefs.edit().putString("captionModel", m).apply();
        if (captions != null) captions.setModel(m);
    }

    public String captionLoadedModel() { return captions == null ? null : captions.loadedName(); }

    public boolean captionModelBusy() { return captions != null && captions.isLoading(); }

    public String captionStatus() { return captions == null ? "idle" : captions.status(); }

    /** Where the captions of either engine go. */
    private final VoskCaptions.Listener captionOut = new VoskCaptions.Listener() {
        @Override public void sentence(String text) {
            captionLine = text;
            fire(l -> l.onCaption(true, "", text));
            keywordCheck(text);
        }
        @Override public void partial(String text) { fire(l -> l.onCaption(true, text, captionLine)); }
        @Override public void status(String message) { fire(l -> l.onCaption(captionsOn, message, captionLine)); }
        @Override public void finished(String finalText) {
            if (finalText.isEmpty()) return;
            ChannelStore.Channel c = current;
            store.addCaption(c == null ? 0 : c.number, finalText, callerId);
            String who = callerId > 0 ? callerName(callerId) : null;
            // Stored once, above; the screens and the log get the line with its speaker.
            String line = who == null ? finalText : Txt.s(R.string.service_caption_speaker, who, finalText);
            fire(l -> l.onHistory(line));
            log("[txt] " + line);
        }
    };

    /** Captions of what is heard, one utterance per reception. */
    public void setCaptions(boolean on) {
        captionsOn = on;
        prefs.edit().putBoolean("captions", on).apply();
        boolean cloud = "google".equals(captionEngine());
        if (on && !cloud && captions == null) captions = new VoskCaptions(this, captionOut);
        if (on && !cloud) captions.want(captionModel());
        else if (captions != null) captions.release();
        fire(l -> l.onCaption(on, "", captionLine));
    }

    /** The cloud engine: a reception's speech goes to the speech service, its text where Vosk's goes. */
    private void cloudCaption(byte[] pcm) {
        String key = googleKey();
        new Thread(() -> {
            try {
                String text = TranscriptionClient.recognize(key, pcm, Txt.locale().toLanguageTag());
                if (text.isEmpty()) return;
                captionOut.sentence(text);
                captionOut.finished(text);
            } catch (IOException e) {
                captionOut.status(Txt.s(R.string.service_stt_error, e.getMessage()));
            }
        }, "cloud-caption").start();
    }

    public String keywords() { return prefs.getString("keywords", ""); }

    public void setKeywords(String k) { prefs.edit().putString("keywords", k == null ? "" : k).apply(); }

    /** A caption that holds a watched word raises an alert. */
    private void keywordCheck(String text) {
        String lower = text.toLowerCase(Locale.ROOT);
        for (String k : keywords().split(",")) {
            String w = k.trim().toLowerCase(Locale.ROOT);
            if (w.isEmpty() || !lower.contains(w)) continue;
            ChannelStore.Channel c = current;
            history("alert", Msg.of(R.string.service_keyword_heard, w, text));
            notifyUser(c == null ? Txt.s(R.string.service_keyword_notify_title, w)
                    : Txt.s(R.string.service_keyword_notify_title_radio, w, c.name), text, true);
            return;
        }
    }
    // ===================================================================================
    // Car, media session, steering wheel, widget
    // ===================================================================================

    private volatile boolean inCar, carMedia;
    private volatile int nextTalkMode = com.solravio.WheelNext.OFF;
    private com.solravio.WheelNext wheel;
    private volatile com.solravio.VoxStop vox;
    private androidx.lifecycle.Observer<Integer> carObserver;
    private androidx.lifecycle.LiveData<Integer> carType;
    private volatile boolean talkCallPending;

    /** Follows the car connection (Android Auto), for the car modes and notices. */
    private void watchCar() {
        androidx.lifecycle.Observer<Integer> o = type -> {
            boolean now = type != null && type != androidx.car.app.connection.CarConnection.CONNECTION_TYPE_NOT_CONNECTED;
            if (now == inCar) return;
            inCar = now;
            if (now) {
                com.zalbemex.radio.car.AutoTrust.State s = com.zalbemex.radio.car.AutoTrust.check(this);
                if (s != com.zalbemex.radio.car.AutoTrust.State.OK) {
                    com.zalbemex.radio.car.AutoTrust.notifyHidden(this, s);
                    history("car", Msg.of(R.string.service_car_unknown_sources));
                }
                if (coverageInCar && !coverageLogging) { setCoverageLogging(true); history("cov", Msg.of(R.string.service_cov_car_on)); }
                ui.postDelayed(() -> {
                    if (!inCar || carMedia) return;
                    com.zalbemex.radio.car.AutoTrust.notifyNotLoaded(this);
                    history("car", Msg.of(R.string.service_car_not_loaded));
                }, 60_000);
            } else {
                carMedia = false;
                if (RadioCallService.active()) { RadioCallService.end(); history("car", Msg.of(R.string.service_car_dropped_tx)); }
                if (pttHeld) ptt(false);
                history("car", Msg.of(R.string.service_car_disconnected));
            }
            refreshSurfaces();
        };
        try {
            carType = new androidx.car.app.connection.CarConnection(this).getType();
            carType.observeForever(o);
            carObserver = o;
        } catch (Throwable t) {
            log("car connection: " + t);
        }
    }

    public boolean inCar() { return inCar; }

    /** Whether received audio plays as media (the car's media session has us). */
    public boolean inMediaMode() { return carMedia; }

    /** Something happened in the car surfaces worth a history line. */
    public void carEvent(Msg m) {
        history("car", m);
    }

    /** A car media browser bound to us: the car shows our media session. */
    public void carMediaBound() {
        carMedia = true;
        history("car", Msg.of(R.string.service_car_connected_media));
        updateMedia();
    }

    private void updateMedia() {
        RadioMedia.get(this).update(this, playing, currentCaller(), zoneName(), isScanning());
    }

    /** Play/pause from the car: the received audio is heard or muted. */
    public void mediaPlay(boolean play) {
        playing = play;
        prefs.edit().putBoolean("muted", !play).apply();
        AudioBackend a = audio;
        if (a != null && rxAudioOn) { a.stopRx(); audioStartResult = a.startRx(play); }
        history("media", Msg.of(play ? R.string.service_media_playing : R.string.service_media_paused));
        refreshSurfaces();
    }

    public boolean carControlsScreen() { return prefs.getBoolean("carControls", true); }

    public void setCarControlsScreen(boolean on) {
        prefs.edit().putBoolean("carControls", on).apply();
        if (on && inCar) history("car", Msg.of(R.string.service_car_connected_controls));
    }

    /** Talk through the car's microphone (a self-managed call routes it). */
    public boolean carMic() { return prefs.getBoolean("carMic", false); }

    public void setCarMic(boolean on) { prefs.edit().putBoolean("carMic", on).apply(); }

    public int wheelMic() { return prefs.getInt("wheelMic", 0); }

    public void setWheelMic(int m) { prefs.edit().putInt("wheelMic", m).apply(); }

    public static String[] wheelMicNames() {
        return new String[]{Txt.s(R.string.service_wheel_mic_phone), Txt.s(R.string.service_wheel_mic_car)};
    }

    public boolean wheelTalk() { return prefs.getBoolean("wheelTalk", false); }

    public void setWheelTalk(boolean on) { prefs.edit().putBoolean("wheelTalk", on).apply(); }

    public int nextTalkMode() { return nextTalkMode; }

    public void setNextTalkMode(int m) {
        nextTalkMode = m;
        prefs.edit().putInt("nextTalk", m).apply();
        if (wheel != null) wheel.setMode(m);
    }

    /** Off, hold to talk, double press to talk. */
    public static String[] nextTalkNames() {
        return new String[]{Txt.s(R.string.common_off), Txt.s(R.string.service_next_talk_hold),
                Txt.s(R.string.service_next_talk_double)};
    }

    public boolean holdNextTalk() { return nextTalkMode != com.solravio.WheelNext.OFF; }

    private com.solravio.WheelNext.Out wheelOut() {
        return new com.solravio.WheelNext.Out() {
            @Override public void talk(boolean on) { carTalk(on); }
            @Override public void step() { stepChannel(1); }
            @Override public void schedule(Runnable task, long delayMs) { ui.postDelayed(task, delayMs); }
            @Override public void cancel(Runnable task) { ui.removeCallbacks(task); }
            @Override public void note(String message) { log("wheel: " + message); }
        };
    }

    /** The wheel's next key, as WheelNext reads it. */
    public void wheelNext(KeyEvent e) {
        if (e.getAction() == KeyEvent.ACTION_DOWN) wheel.down(e.getRepeatCount(), e.getEventTime());
        else if (e.getAction() == KeyEvent.ACTION_UP) wheel.up(e.getEventTime());
    }

    /** The head unit sent "next" as a command rather than a key. */
    public void wheelSkipCommand() { history("car", Msg.of(R.string.service_car_next_command)); }

    /** Every wheel key, for the log. */
    public void wheelKeySeen(KeyEvent e) {
        int id = e.getAction() == KeyEvent.ACTION_UP ? R.string.service_wheel_released
                : e.getRepeatCount() > 0 ? R.string.service_wheel_repeat : R.string.service_wheel_pressed;
        log(Txt.en(id, KeyEvent.keyCodeToString(e.getKeyCode())));
    }

    /** The wheel's play key with wheel talk on: a press starts talking, the next ends it. */
    public void wheelButton() { carTalk(!pttHeld && !talkCallPending); }

    /**
     * Talking from the car: with the car microphone the talk call comes first and keys once its
     * audio is routed; a VOX stop ends the talk after that much silence.
     */
    private void carTalk(boolean on) {
        if (!on) {
            talkCallPending = false;
            vox = null;
            ptt(false);
            if (RadioCallService.active()) RadioCallService.end();
            if (wheel != null) wheel.stopped();
            return;
        }
        if (txInhibited()) { history("car", txRefusal()); return; }
        if (carMic() || wheelMic() == 1) {
            String err = RadioCallService.start(this);
            if (err == null) { talkCallPending = true; return; }
            history("car", Msg.of(R.string.service_car_no_mic, err));
        }
        keyFromCar();
    }

    private void keyFromCar() {
        ptt(true);
        if (voxStop > 0) {
            vox = new com.solravio.VoxStop(voxStop * 1000L, System.currentTimeMillis());
            ui.postDelayed(voxCheck, 200);
        }
    }

    private volatile int txPeak;
    private final Runnable voxCheck = new Runnable() {
        @Override public void run() {
            com.solravio.VoxStop v = vox;
            if (v == null || !pttHeld) return;
            if (v.level(txPeak, System.currentTimeMillis())) { carTalk(false); return; }
            ui.postDelayed(this, 200);
        }
    };

    /** The talk call is up: the car's microphone is routed (over Bluetooth when true). */
    public void talkCallReady(boolean bluetoothRoute) {
        if (!talkCallPending) return;
        talkCallPending = false;
        if (!bluetoothRoute) history("car", Msg.of(R.string.service_car_sound_taken));
        AudioBackend a = audio;
        if (a != null) {
            a.setTxSource(android.media.MediaRecorder.AudioSource.VOICE_COMMUNICATION);
            a.setTxLevel(level -> txPeak = level);
        }
        keyFromCar();
    }

    public void talkCallFailed() {
        talkCallPending = false;
        history("car", Msg.of(R.string.service_car_no_mic, "Telecom"));
        keyFromCar();
    }

    public void talkCallHungUp() {
        talkCallPending = false;
        history("car", Msg.of(R.string.service_car_hung_up));
        vox = null;
        ptt(false);
    }

    // ===================================================================================
    // Firmware, stock app, module guard, updates
    // ===================================================================================

    private volatile boolean firmwareLoading;
    private final java.util.concurrent.atomic.AtomicBoolean firmwareCancel = new java.util.concurrent.atomic.AtomicBoolean();

    public boolean firmwareLoading() { return firmwareLoading; }

    public void haltFirmware() { firmwareCancel.set(true); }

    /** Flashes a module image through the bootloader (FirmwareSession), on its own thread. */
    public void loadFirmware(com.zalbemex.radio.fw.ImageTable.Row row, byte[] image,
                             com.zalbemex.radio.fw.FirmwareSession.Ui ui, boolean forceMismatch) {
        if (firmwareLoading) { ui.log(Txt.s(R.string.service_fw_load_running)); return; }
        if (!profile.firmwareLoader()) { ui.log(Txt.s(R.string.service_fw_no_loader)); return; }
        firmwareLoading = true;
        firmwareCancel.set(false);
        stopModes();
        new Thread(() -> {
            try {
                com.zalbemex.radio.fw.FirmwareSession.run(this, row, image, ui, firmwareCancel, forceMismatch);
            } finally {
                firmwareLoading = false;
                refreshSurfaces();
            }
        }, "firmware").start();
    }

    /** Replaces (image) or restores (null) the Agold module's firmware through its loader bridge. */
    public void loadAgoldFirmware(byte[] image, com.zalbemex.radio.fw.FirmwareSession.Ui ui,
                                  java.util.function.BooleanSupplier replaceConfirmed) {
        if (firmwareLoading) { ui.log(Txt.s(R.string.service_fw_load_running)); return; }
        firmwareLoading = true;
        firmwareCancel.set(false);
        stopModes();
        AgoldFirmwareSession.Ops ops = agoldOps(image, ui, replaceConfirmed);
        new Thread(() -> {
            try {
                Object out = image == null ? AgoldFirmwareSession.restore(ops)
                        : AgoldFirmwareSession.run(ops, image, com.zalbemex.radio.fw.AgoldFirmware.tagOf(image));
                ui.log(String.valueOf(out));
                history("fw", "agold: " + out);
                ui.finished(String.valueOf(out));
            } finally {
                firmwareLoading = false;
                refreshSurfaces();
            }
        }, "agold-firmware").start();
    }

    /** The Agold session's hands: the bridge tool, the loader wire over the divert, and the screen. */
    private AgoldFirmwareSession.Ops agoldOps(byte[] image, com.zalbemex.radio.fw.FirmwareSession.Ui ui,
                                              java.util.function.BooleanSupplier confirmed) {
        Consumer<String> log = line -> { ui.log(line); log(line); };
        AgoldBridgeDfu dfu = new AgoldBridgeDfu(log);
        File dir = com.zalbemex.radio.fw.FirmwareVault.dir(this);
        return new AgoldFirmwareSession.Ops() {
            @Override public void phase(String name) { ui.phase(name); }
            @Override public void log(String message) { log.accept(message); }
            @Override public com.zalbemex.radio.fw.AgoldFirmware.Facts facts() {
                com.zalbemex.radio.fw.AgoldFirmware.Facts f = new com.zalbemex.radio.fw.AgoldFirmware.Facts();
                f.certified = profile.verified && "agold".equals(profile.protocol);
                f.bridgeDate = bridgeDate();
                f.dfuTool = RootSetup.quick("[ -x " + AgoldBridgeDfu.DFU_UTIL + " ] && echo yes").contains("yes");
                f.stockBridgeFile = RootSetup.quick("[ -f " + AgoldBridgeDfu.STOCK_FILE + " ] && echo yes").contains("yes");
                f.imageTag = image == null ? null : com.zalbemex.radio.fw.AgoldFirmware.tagOf(image);
                f.imageListed = image != null && AgoldLoaderWire.IMAGES.containsValue(
                        com.zalbemex.radio.fw.FirmwareVault.sha256(image));
                f.moduleTag = moduleVersion;
                return f;
            }
            @Override public AgoldLoaderWire.Hardware probe() {
                ModuleEngine e = engine;
                if (e == null) return null;
                try {
                    e.loaderOpen();
                    e.startDivert();
                    return wire(log).probe();
                } catch (IOException ex) {
                    log.accept("probe: " + ex.getMessage());
                    return null;
                } finally {
                    e.stopDivert();
                }
            }
            @Override public boolean replaceConfirmed() { return confirmed.getAsBoolean(); }
            @Override public byte[] restoreImage() {
                com.zalbemex.radio.fw.FirmwareVault.Copy c = com.zalbemex.radio.fw.FirmwareVault.factory(RadioService.this);
                return c == null ? null : c.bytes;
            }
            @Override public boolean backupBridge() { return dfu.backup(new File(dir, "bridge-backup.bin"), null).ok; }
            @Override public String bridgeDate() {
                ModuleEngine e = engine;
                return e instanceof RadioEngine ? readBridgeBuild((RadioEngine) e) : null;
            }
            @Override public boolean writeLoaderBridge() {
                byte[] stock = rootBytes(AgoldBridgeDfu.STOCK_FILE);
                List<com.zalbemex.radio.fw.ModulePatch> patches = com.zalbemex.radio.fw.FirmwareVault.localPatches(RadioService.this);
                if (stock == null || patches.isEmpty()) { log.accept("loader bridge: no stock bridge or no patch"); return false; }
                com.zalbemex.radio.fw.ModulePatch.Result r = patches.get(0).build(stock, null);
                if (!r.ok()) { log.accept("loader bridge: " + r); return false; }
                String path = stageForRoot(r.image, "signaldeck_loader_bridge.bin");
                return path != null && dfu.write(path, r.image, new File(dir, "bridge-written.bin")).ok;
            }
            @Override public boolean writeStockBridge() {
                byte[] stock = rootBytes(AgoldBridgeDfu.STOCK_FILE);
                return stock != null && dfu.write(AgoldBridgeDfu.STOCK_FILE, stock, new File(dir, "bridge-written.bin")).ok;
            }
            @Override public boolean firstBoot() { return dfu.firstBoot(); }
            @Override public String load(byte[] img) {
                ModuleEngine e = engine;
                if (e == null) return null;
                try {
                    e.loaderOpen();
                } catch (IOException ex) {
                    log.accept("load: " + ex.getMessage());
                    return null;
                }
                e.startDivert();
                try {
                    AgoldLoaderWire w = wire(log);
                    com.zalbemex.radio.fw.YModemSender.Result r = new com.zalbemex.radio.fw.YModemSender(w, log)
                            .halt(firmwareCancel::get)
                            .send(img, "module.bin", profile.powerNode, profile.pttNode, w, null, false,
                                    () -> { e.stopDivert(); return readModuleTag(); });
                    if (!r.ok()) log.accept("load: " + r);
                    return r.ok() ? r.detail : null;
                } finally {
                    e.stopDivert();
                }
            }
        };
    }

    /** A root-only file's bytes, through a copy in the cache; null when it cannot be read. */
    private byte[] rootBytes(String path) {
        File f = new File(getCacheDir(), "root-copy.bin");
        String out = RootSetup.run("cp '" + path + "' '" + f.getAbsolutePath() + "' && chmod 644 '"
                + f.getAbsolutePath() + "' && echo ok");
        try {
            return out.trim().endsWith("ok") ? java.nio.file.Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            return null;
        } finally {
            f.delete();
        }
    }

    /** Writes bytes where root tools can read them; returns the path, or null. */
    private String stageForRoot(byte[] bytes, String name) {
        File f = new File(getCacheDir(), name);
        try {
            java.nio.file.Files.write(f.toPath(), bytes);
        } catch (IOException e) {
            return null;
        }
        String path = "/data/local/tmp/" + name;
        return RootSetup.run("cp '" + f.getAbsolutePath() + "' " + path + " && echo ok").trim().endsWith("ok") ? path : null;
    }

    /** The loader's byte wire over the engine's divert. */
    private AgoldLoaderWire wire(Consumer<String> log) {
        ModuleEngine e = engine;
        return new AgoldLoaderWire(new com.zalbemex.radio.fw.YModemSender.Wire() {
            @Override public void write(byte[] data) throws IOException { e.writeRaw(data); }
            @Override public int read(int timeoutMs) throws IOException { return e.readRaw(timeoutMs); }
            @Override public void close() { }
        }, log, () -> { try { e.releaseKeyLine(); } catch (IOException ignored) { } });
    }

    /** Agold images kept on the phone: {file path, sha256, name, "catalogue" or "file"}. */
    public List<String[]> agoldImagesOnPhone() {
        List<String[]> out = new ArrayList<>();
        for (File f : agoldImageFiles()) {
            String sha = com.zalbemex.radio.fw.FirmwareVault.sha256(agoldFileBytes(f));
            out.add(new String[]{f.getAbsolutePath(), sha, f.getName(),
                    com.zalbemex.radio.fw.ImageTable.bySha(sha) != null ? "catalogue" : "file"});
        }
        return out;
    }

    /** The image on the phone whose sha256 is the key a row of agoldImagesOnPhone carries at index 1. */
    public byte[] agoldImageBytes(String sha) {
        for (File f : agoldImageFiles()) {
            byte[] b = agoldFileBytes(f);
            if (com.zalbemex.radio.fw.FirmwareVault.sha256(b).equals(sha)) return b;
        }
        return null;
    }

    /** The Agold image files in the vault: the .bin files that are no bridge image. */
    private List<File> agoldImageFiles() {
        List<File> out = new ArrayList<>();
        File[] files = com.zalbemex.radio.fw.FirmwareVault.dir(this).listFiles();
        if (files != null) for (File f : files)
            if (f.getName().endsWith(".bin") && !f.getName().startsWith("bridge")) out.add(f);
        return out;
    }

    private static byte[] agoldFileBytes(File f) {
        try { return java.nio.file.Files.readAllBytes(f.toPath()); } catch (Exception e) { return null; }
    }

    /** Why the patched image cannot be made here, or null. */
    public String agoldPatchRefusal() { return com.zalbemex.radio.fw.FirmwareVault.lastPatchRefusal; }

    /** The module's stock firmware as stamped at first sight (the factory tag after our own images). */
    public String stockFirmware() { return prefs.getString("stockFirmware." + profile.id, ""); }

    public String factoryFirmware() {
        return com.zalbemex.radio.fw.FirmwareUpdates.factoryTag(com.zalbemex.radio.fw.FirmwareUpdates.deviceFor(profile.id));
    }

    /** Stamps the stock firmware again from what the module runs now (or its factory tag). */
    public void resetStockFirmware() {
        prefs.edit().putString("stockFirmware." + profile.id, Firmware.stockReset(moduleVersion,
                com.zalbemex.radio.fw.FirmwareUpdates.deviceFor(profile.id))).apply();
    }

    private void stampStock(String fw) {
        String now = Firmware.stockAfter(stockFirmware(), fw, com.zalbemex.radio.fw.FirmwareUpdates.deviceFor(profile.id));
        prefs.edit().putString("stockFirmware." + profile.id, now).apply();
    }

    public void checkAppUpdate() {
        new Thread(() -> AppUpdateCheck.run(this, () -> tx || firmwareLoading, false), "app-update").start();
    }

    public void checkFirmwareUpdate() {
        String v = moduleVersion;
        new Thread(() -> {
            FirmwareUpdateCheck.run(this, profile, v);
            fire(Listener::onFirmwareUpdate);
        }, "fw-update").start();
    }

    public boolean moduleGuardOn() { return ModuleGuard.enabled(prefs, profile); }

    public void setModuleGuard(boolean on) {
        String r = ModuleGuard.set(this, profile, on);
        if (r != null) log("module guard: " + r);
    }

    /** Whether the stock radio app is switched off while we hold the radio. */
    public boolean stockAppPaused() {
        return profile.stockApp != null && !profile.stockApp.isEmpty() && !RootSetup.stockAppEnabled(profile);
    }

    /** Whether the phone's auto-start manager keeps us from starting at boot. */
    public boolean autoStartOff() { return AutoStartNotice.read(this) == AutoStartNotice.OFF; }

    // ===================================================================================
    // Managed mode
    // ===================================================================================

    public Restriction restriction() { return restriction; }

    private final Runnable relock = this::restrictionChanged;

    public boolean restrictedOn() { return Restricted.on(this); }

    public boolean adminAllowed(String what) { return restriction.adminAllowed(what); }

    public boolean clearAllowed(String scope) { return restriction.clearAllowed(scope); }

    /** The channels whose history managed mode shows; null for all. */
    public java.util.Set<Integer> historyAllowed() {
        if (restriction.allZones) return null;
        java.util.Set<Integer> s = new java.util.HashSet<>();
        for (ChannelStore.Channel c : visibleChannels()) s.add(c.number);
        return s;
    }

    /** The policy or the lock changed: everything shown is filtered again, and once more when a timed unlock ends. */
    public void restrictionChanged() {
        restriction = Restricted.effective(this);
        ui.removeCallbacks(relock);
        long left = Restricted.lock(this).unlockedUntil - System.currentTimeMillis();
        if (Restricted.on(this) && left > 0) ui.postDelayed(relock, left + 500);
        ChannelStore.Channel c = current;
        if (c != null && !channelVisible(c)) {
            List<ChannelStore.Channel> l = ChannelStore.tunable(zoneChannels());
            if (!l.isEmpty()) tune(l.get(0), false);
        }
        if (zoneId != 0) {
            boolean seen = false;
            for (ChannelStore.Zone z : visibleZones()) seen |= z.id == zoneId;
            if (!seen) setZone(0);
        }
        fire(Listener::onChannels);
    }

    // ===================================================================================
    // Schedules
    // ===================================================================================

    /** What a running schedule changed, to put back at its end. */
    private volatile int schedBack = -1;
    private volatile String schedAction;

    /** The alarm of schedule id went off (Scheduler.Receiver). */
    public void runSchedule(int id) {
        Scheduler.Entry e = Scheduler.byId(this, id);
        if (e == null) { history("info", Msg.of(R.string.service_sched_skipped_missing, id)); return; }
        ui.post(() -> runScheduleNow(e));
    }

    private void runScheduleNow(Scheduler.Entry e) {
        String label = e.label.isEmpty() ? e.actionName() : e.label;
        ChannelStore.Channel ch = Scheduler.usesChannel(e.action) ? store.byNumber(e.channel) : null;
        if (tx) { schedHistory(label, Msg.of(R.string.service_sched_skipped_tx)); return; }
        if (sat != null) { schedHistory(label, Msg.of(R.string.service_sched_skipped_sat)); return; }
        String band = Scheduler.bandProblem(profile, e, ch, aprsHz());
        if (band != null) { schedHistory(label, Msg.of(R.string.service_sched_skipped_band, band)); return; }
        if (Scheduler.usesChannel(e.action) && e.channel > 0 && ch == null) {
            schedHistory(label, Msg.of(R.string.service_sched_r_missing, e.channel));
            return;
        }
        if (scope != null && scope.running()) {
            scope.stop();
            history("mode", Msg.of(R.string.service_scope_stopped_sched, label));
        }
        history("info", Msg.of(R.string.service_sched_started_for, label, e.actionName()));
        schedBack = current == null ? -1 : current.number;
        schedAction = e.action;
        Msg result;
        switch (e.action) {
            case Scheduler.LISTEN:
                if (ch != null) tune(ch, false);
                if (e.record) setRecord(true);
                result = ch == null ? Msg.of(R.string.service_sched_r_this) : Msg.of(e.record
                        ? R.string.service_sched_r_channel_rec : R.string.service_sched_r_channel, ch.name);
                break;
            case Scheduler.SCAN: {
                String err = isScanning() ? null : toggleScan();
                result = err == null ? Msg.of(R.string.service_sched_r_scanning, zoneName()) : Msg.of(R.string.service_sched_result, err);
                break;
            }
            case Scheduler.APRS:
                result = Msg.of(R.string.service_sched_r_monitoring, aprsMonitor(true));
                break;
            case Scheduler.SSTV:
                if (ch != null) tune(ch, false);
                if (e.record) setRecord(true);
                result = Msg.of(R.string.service_sched_r_receiving, sstvMonitor(true, ch == null));
                break;
            case Scheduler.BEACON: {
                String err = packet == null ? Txt.s(R.string.service_sched_r_no_packet) : packet.sendBeacon();
                result = err == null ? Msg.of(R.string.service_sched_r_sent) : Msg.of(R.string.service_sched_result, err);
                break;
            }
            case Scheduler.FINDER: {
                String err = finder.start(e.minutes);
                result = err == null ? Msg.of(R.string.service_sched_r_listening) : Msg.of(R.string.service_sched_result, err);
                break;
            }
            case Scheduler.WINLINK:
            case Scheduler.WINLINK_NET: {
                boolean radio = Scheduler.WINLINK.equals(e.action);
                Winlink w = winlink();
                if (w.busy()) { result = Msg.of(R.string.service_sched_r_winlink_busy); break; }
                if (radio && w.gateway().isEmpty()) { result = Msg.of(R.string.service_sched_r_no_gateway); break; }
                int back = schedBack;
                boolean moved = radio && ch != null && (current == null || current.number != ch.number);
                if (moved) tune(ch, false);
                new Thread(() -> {
                    String r = radio ? w.connectRadio(w.gateway(), w.via()) : w.connectInternet();
                    // The session runs on: its result, and the way back, come when it ends.
                    while (r == null && w.busy()) SystemClock.sleep(500);
                    ui.post(() -> {
                        history("info", Msg.of(R.string.service_sched_winlink, label, r == null ? w.lastResult() : r));
                        if (moved && back > 0 && !tx) {
                            ChannelStore.Channel b = store.byNumber(back);
                            if (b != null) { tune(b, false); history("info", Msg.of(R.string.service_sched_winlink_back, b.name)); }
                        } else if (radio && !moved) history("info", Msg.of(R.string.service_sched_winlink_not_moved));
                    });
                }, "sched-winlink").start();
                result = radio ? Msg.of(R.string.service_sched_r_calling_on, w.gateway(), ch == null ? "" : ch.name)
                        : Msg.of(R.string.service_sched_r_cms);
                break;
            }
            default:
                result = Msg.of(R.string.service_sched_what, e.action);
        }
        if (e.hasDuration()) Scheduler.setRunning(this, e.id, System.currentTimeMillis() + e.minutes * 60_000L);
        Scheduler.arm(this);
        schedHistory(label, result);
    }

    private void schedHistory(String label, Msg result) {
        history("info", Msg.of(R.string.service_sched_result_for, label, result.text()));
    }

    /** The running schedule's time is up: undoes what it started. */
    public void endSchedule(int id) {
        Scheduler.setRunning(this, 0, 0);
        String a = schedAction;
        schedAction = null;
        if (a == null) return;
        Scheduler.Entry e = Scheduler.byId(this, id);
        String label = e == null ? String.valueOf(id) : e.label.isEmpty() ? e.actionName() : e.label;
        if (Scheduler.SCAN.equals(a) && isScanning()) scanner.stop();
        if (Scheduler.APRS.equals(a)) aprsMonitor(false);
        if (Scheduler.SSTV.equals(a)) sstvMonitor(false, false);
        if (Scheduler.FINDER.equals(a) && finder.running()) finder.stop();
        if (recordOn) setRecord(false);
        ChannelStore.Channel back = schedBack > 0 ? store.byNumber(schedBack) : null;
        if (back != null && (Scheduler.LISTEN.equals(a) || Scheduler.SSTV.equals(a)) && !tx) {
            tune(back, false);
            history("info", Msg.of(R.string.service_sched_ended_back, label, back.name));
        } else {
            history("info", Msg.of(R.string.service_sched_ended, label));
        }
    }

    // ===================================================================================
    // Web host, second kv4p radio, dual band
    // ===================================================================================

    private WebHost web;

    public WebHost web() {
        if (web == null) web = new WebHost(this);
        return web;
    }

    private Kv4pSecond second;
    private DualBand dual;

    /** The second kv4p radio, or null without one. */
    public Kv4pSecond second() { return second; }

    public boolean dualBandOn() { return dual != null && dual.on(); }

    public DualBand.Priority dualPriority() { return DualBand.Priority.valueOf(prefs.getString("dualPriority", "BOTH")); }

    public String dualSummary() { return dual == null ? "" : dual.summary(); }

    /** Listens on both kv4p radios, A on the current channel and B on its own. */
    public String setDualBand(boolean on) {
        if (!on) {
            if (dual != null) dual.stop();
            return null;
        }
        if (!(engine instanceof Kv4pEngine)) return Txt.s(R.string.service_kv4p_b_not_up);
        if (second == null) second = new Kv4pSecond(this, () -> fire(Listener::onSecondRadio));
        String err = second.connect();
        if (err != null) return err;
        if (dual == null) dual = new DualBand(this, second);
        dual.setPriority(dualPriority());
        fire(Listener::onSecondRadio);
        return dual.start();
    }

    public String setDualPriority(DualBand.Priority p) {
        prefs.edit().putString("dualPriority", p.name()).apply();
        if (dual != null) dual.setPriority(p);
        return null;
    }

    // ===================================================================================
    // Bench (DiagReceiver, DiagnosticsView, FirstRunCheck)
    // ===================================================================================

    /** When the last bench command came. */
    public long diagAt;

    /**
     * Bench sub-operations of the module firmware's 0x40 frame (after 0x0C flash read): send a
     * symbol block, report the symbol engine, hold the receive path, dump receive RAM.
     */
    private static final int SYM_SEND = 0x20, SYM_STATUS = 0x21, SYM_HOLD = 0x22, SYM_RXRAM = 0x23;

    /** Runs a bench step on the radio thread with the engine, logging what fails. */
    private void bench(String what, BenchStep step) {
        diagAt = System.currentTimeMillis();
        ModuleEngine e = engine;
        if (e == null) { log(what + ": " + Txt.en(R.string.service_radio_not_ready)); return; }
        io.execute(() -> {
            try { step.run(e); } catch (Exception ex) { log(what + ": " + ex); }
        });
    }

    private interface BenchStep { void run(ModuleEngine e) throws Exception; }

    private static String hex(byte[] b) {
        if (b == null) return "none";
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format(Locale.US, "%02X ", x & 0xff));
        return s.toString().trim();
    }

    private static String frameText(Frame f) { return f == null ? "no answer" : "sr=" + f.sr + " " + hex(f.body); }

    public void diagVersion() { bench("version", ModuleEngine::queryVersion); }

    public void diagPowerCycle() {
        bench("power cycle", e -> {
            e.powerCycle();
            log("power cycle done, booted " + e.waitBooted(10_000));
        });
    }

    public void diagRestartModule() {
        history("info", Msg.of(R.string.service_module_restarting));
        bench("restart", e -> {
            e.powerCycle();
            boolean up = e.waitBooted(10_000);
            history(up ? "info" : "warn", Msg.of(up ? R.string.service_module_restart_ok : R.string.service_module_restart_failed));
            if (up) e.bootHandshake(this::tuneAfterBoot, false);
        });
    }

    public void diagCmd(int b, int d) { bench("cmd", e -> e.diagCommand(b, d)); }

    public void diagSine(int n, int amp, int hz) { bench("sine", e -> e.diagSine(n, amp, hz)); }

    /** Sends n samples of a PCM file from off, in blocks. */
    public void diagPcm(File f, int off, int n) {
        bench("pcm", e -> {
            byte[] all = java.nio.file.Files.readAllBytes(f.toPath());
            int from = Math.min(all.length, off * 2), to = Math.min(all.length, from + n * 2);
            for (int seq = 0, o = from; o + 1 < to; o += 796, seq++) {
                int end = Math.min(to, o + 796);
                e.diagPcm(seq, java.util.Arrays.copyOfRange(all, o, end - ((end - o) & 1)));
            }
        });
    }

    /** Sends a file as one 0x40 body and logs the answer. */
    public void diagRaw40(File f) {
        bench("raw40", e -> log("raw40: " + frameText(e.diag40(java.nio.file.Files.readAllBytes(f.toPath()), 1500))));
    }

    /** Reads len bytes of module flash from offset in chunk-sized pieces. */
    public void diagFlashDump(int offset, int len, int chunk) {
        bench("flash", e -> {
            for (int at = offset; at < offset + len; at += chunk) {
                int n = Math.min(chunk, offset + len - at);
                byte[] args = {0x0C, (byte) at, (byte) (at >> 8), (byte) (at >> 16), (byte) (at >> 24), (byte) n, (byte) (n >> 8)};
                log(String.format(Locale.US, "flash %06X: %s", at, frameText(e.diag40(args, 800))));
            }
        });
    }

    /** Sends a symbol file to the module's symbol engine, keyed or not. */
    public void diagSym(File f, boolean eot, boolean key, boolean noUnkey) {
        bench("sym", e -> {
            byte[] all = java.nio.file.Files.readAllBytes(f.toPath());
            if (key) e.symbolKey(true);
            for (int o = 0; o < all.length; o += 792) {
                byte[] chunk = java.util.Arrays.copyOfRange(all, o, Math.min(all.length, o + 792));
                byte[] body = new byte[chunk.length + 2];
                body[0] = (byte) SYM_SEND;
                body[1] = (byte) (eot && o + 792 >= all.length ? 1 : 0);
                System.arraycopy(chunk, 0, body, 2, chunk.length);
                Frame r = e.diag40(body, 1000);
                if (r == null || r.sr != 0) { log("sym: block at " + o + " " + frameText(r)); break; }
            }
            if (key && !noUnkey) e.symbolKey(false);
        });
    }

    /** Renders a symbol file to 8 kHz PCM (4 levels, 4800 symbols/s) for a look on the phone. */
    public void diagSymRender(File f, int n) {
        bench("symrender", e -> {
            byte[] sym = java.nio.file.Files.readAllBytes(f.toPath());
            int count = n > 0 ? Math.min(n, sym.length) : sym.length;
            short[] pcm = new short[(int) ((long) count * 8000 / 4800)];
            for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (sym[(int) ((long) i * 4800 / 8000)] * 2500);
            File out = new File(getExternalCacheDir(), f.getName() + ".wav");
            ClipRecorder c = new ClipRecorder(out, pcm.length / 8 + 10);
            byte[] b = new byte[pcm.length * 2];
            for (int i = 0; i < pcm.length; i++) { b[2 * i] = (byte) pcm[i]; b[2 * i + 1] = (byte) (pcm[i] >> 8); }
            c.write(b, b.length);
            c.finish();
            log("symrender: " + out + " " + c.stats());
        });
    }

    public void diagSymStatus() {
        bench("symstatus", e -> {
            Frame caps = e.diag40(new byte[]{(byte) Firmware.CAPS_OPCODE}, 800);
            log("caps: " + (caps == null ? "no answer" : Integer.toHexString(Firmware.features(caps.body))));
            log("sym: " + frameText(e.diag40(new byte[]{(byte) SYM_STATUS}, 800)));
        });
    }

    public void diagHold(int mode, int action) {
        bench("hold", e -> log("hold: " + frameText(e.diag40(new byte[]{(byte) SYM_HOLD, (byte) mode, (byte) action}, 800))));
    }

    public void diagRxRam(int mode, int n) {
        bench("rxram", e -> {
            for (Frame f : e.diag40n(new byte[]{(byte) SYM_RXRAM, (byte) mode, (byte) n}, Math.max(1, Math.min(6, n)), 2000))
                log("rxram: " + frameText(f));
        });
    }

    /** Tunes a bench analog VFO straight on the module. */
    public void diagVfo(int hz, int power, float ctcss, int band, int sq) {
        ChannelStore.Channel c = vfoCopy(null);
        c.rxFreq = c.txFreq = hz;
        c.power = power;
        c.band = band;
        c.sq = sq;
        if (ctcss > 0) { c.rxType = c.txType = 1; c.rxSubCode = c.txSubCode = toneIndex(ctcss); }
        diagAt = System.currentTimeMillis();
        applyVfo(c, false);
    }

    public void diagVfoOff() { exitVfo(); }

    /** Keys with a tone for ms (lift allows longer keying), for power and deviation checks. */
    public void diagTestTone(int ms) { diagTestTone(ms, false, 1000, 12_000); }

    public void diagTestTone(int ms, boolean lift, int hz, int amp) {
        short[] pcm = new short[ms * 8];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) (Math.sin(2 * Math.PI * hz * i / 8000.0) * amp);
        if (lift) setTxLimitOverride(Math.max(TxLimit.MIN_CUSTOM_S, ms / 1000 + 2));
        diagAt = System.currentTimeMillis();
        transmitPcm(pcm, "test tone " + hz, () -> setTxLimitOverride(0));
    }

    /** Tones from 300 to 3000 Hz, half a second each, to see the transmit response. */
    public void diagToneSweep(int amp) {
        int steps = 10;
        short[] pcm = new short[steps * 4000];
        for (int s = 0; s < steps; s++) {
            int hz = 300 + s * 300;
            for (int i = 0; i < 4000; i++) pcm[s * 4000 + i] = (short) (Math.sin(2 * Math.PI * hz * i / 8000.0) * amp);
        }
        transmitPcm(pcm, "tone sweep", null);
    }

    /** Transmits a WAV file (8 kHz mono); returns what happened. */
    public Object diagTxWav(File f) {
        try {
            byte[] all = java.nio.file.Files.readAllBytes(f.toPath());
            short[] pcm = new short[Math.max(0, (all.length - 44) / 2)];
            for (int i = 0; i < pcm.length; i++) pcm[i] = (short) ((all[44 + 2 * i] & 0xff) | (all[45 + 2 * i] << 8));
            return transmitPcm(pcm, f.getName(), null) ? "sent " + pcm.length + " samples" : txRefusal();
        } catch (IOException e) {
            return "error " + e.getMessage();
        }
    }

    /** The gateway sample factor of the camcorder path. */
    public Object diagTxScale(float v) {
        prefs.edit().putFloat("txScale", v).apply();
        AudioBackend a = audio;
        return a instanceof CamcorderAudio ? ((CamcorderAudio) a).setTxScale(v) : "stored for the next start: " + v;
    }

    /** Keys for ms and reports the status codes seen meanwhile. */
    public String diagBenchKey(int ms) {
        if (!isReady()) return Txt.s(R.string.service_radio_not_ready);
        StringBuilder seen = new StringBuilder();
        java.util.function.BiConsumer<Integer, String> was = statusTap;
        long t0 = System.currentTimeMillis();
        statusTap = (code, name) -> seen.append(System.currentTimeMillis() - t0).append("ms ").append(name).append(' ');
        ptt(true);
        SystemClock.sleep(ms);
        ptt(false);
        SystemClock.sleep(1500);
        statusTap = was;
        if (seen.indexOf("SEND_START") < 0) history("warn", Msg.of(R.string.service_tx_no_send_start));
        return "benchkey " + ms + " ms: " + (seen.length() == 0 ? Txt.en(R.string.service_tx_not_reported) : seen.toString().trim());
    }

    /** Raw module volume 0..255, bypassing the profile's fixed one. */
    public void diagAnalogVolume(int v) {
        volume = v;
        bench("volume", e -> e.setVolume(v));
    }

    /** Picks the audio path (auto, vendor, direct) and restarts audio on it. */
    public void diagAudioPath(String path) {
        if ("auto".equals(path)) prefs.edit().remove("audioPath").apply();
        else prefs.edit().putString("audioPath", path).apply();
        io.execute(() -> {
            AudioBackend a = audio;
            if (a != null) { a.stopRx(); a.stopTx(); }
            rxAudioOn = false;
            if (engine != null) startAudio();
        });
    }

    /** The kv4p's emphasis and filters. */
    public String diagKv4pFilters(boolean pre, boolean high, boolean low) {
        ModuleEngine e = engine;
        if (!(e instanceof Kv4pEngine)) return Txt.s(R.string.service_kv4p_starter);
        ((Kv4pEngine) e).setFilters(pre, high, low);
        return "kv4p filters pre=" + pre + " high=" + high + " low=" + low;
    }

    /** Traces the kv4p's frames on hz for ms. */
    public void diagKv4pTrace(int hz, int ms, int sq) {
        ModuleEngine e = engine;
        if (!(e instanceof Kv4pEngine)) { log("kv4ptrace: no kv4p"); return; }
        Kv4pEngine k = (Kv4pEngine) e;
        probeTune(hz);
        if (sq >= 0) bench("kv4ptrace", x -> x.setSquelch(sq));
        k.traceStart(ms / 10);
        ui.postDelayed(() -> log("kv4ptrace:\n" + k.traceStop()), ms);
    }

    /** A kv4p transmit window: keys for ms and reports what the radio said. */
    public String diagKv4pTxWindow(int ms) {
        ModuleEngine e = engine;
        if (!(e instanceof Kv4pEngine)) return Txt.s(R.string.service_kv4p_starter);
        String why = ((Kv4pEngine) e).txRefusal();
        if (why != null) return why;
        return diagBenchKey(ms) + " | " + ((Kv4pEngine) e).status();
    }

    /** Holds the second kv4p's line open for ms and logs it. */
    public void diagKv4pSecondLink(int ms) {
        if (second == null) second = new Kv4pSecond(this, () -> fire(Listener::onSecondRadio));
        String err = second.connect();
        log("kv4p B: " + (err == null ? "connecting" : err));
        ui.postDelayed(() -> {
            log("kv4p B: up " + second.up() + ", receiving " + second.receiving() + ", " + second.rssiDbm() + " dBm");
            fire(Listener::onSecondRadio);
        }, ms);
    }

    /**
     * Simulates a lost link: a write failure, several of them (fails), or the port closing
     * under the engine (port); giveUp stops the reconnects.
     */
    public String diagLinkDrop(boolean giveUp, int fails, boolean port) {
        ModuleEngine e = engine;
        if (e == null) return Txt.s(R.string.service_radio_not_ready);
        if (giveUp) prefs.edit().putBoolean("autoReconnect", false).apply();
        for (int i = 0; i < fails; i++) writeFailed(new IOException("bench " + (i + 1)));
        if (port) lost("bench");
        return Txt.s(port ? R.string.service_link_dropped_ok : R.string.service_link_dropped_failed, fails);
    }

    /** Flashes a module image file without the screen; abort50 stops half-way. */
    public void diagFwLoad(File f, boolean abort50, int pause) {
        try {
            byte[] img = java.nio.file.Files.readAllBytes(f.toPath());
            com.zalbemex.radio.fw.ImageTable.Row row = com.zalbemex.radio.fw.ImageTable.byTag(
                    com.zalbemex.radio.fw.AgoldFirmware.tagOf(img));
            if (row == null) row = com.zalbemex.radio.fw.ImageTable.FW22;
            loadFirmware(row, img, benchUi(abort50 ? img.length / 2048 : -1, pause), false);
        } catch (IOException e) {
            log("fwload: " + e.getMessage());
        }
    }

    /** An Agold image load without the screen, stopped after stopAfter blocks when given. */
    public void diagAxlLoad(File f, int stopAfter) {
        try {
            byte[] img = java.nio.file.Files.readAllBytes(f.toPath());
            loadAgoldFirmware(img, benchUi(stopAfter > 0 ? stopAfter : -1, -1), () -> true);
        } catch (IOException e) {
            log("axlload: " + e.getMessage());
        }
    }

    /** Probes the Agold loader through the divert and logs the hardware it reports. */
    public void diagAxlProbe() {
        bench("axlprobe", e -> {
            e.loaderOpen();
            e.startDivert();
            try { log("axlprobe: " + wire(this::log).probe()); } finally { e.stopDivert(); }
        });
    }

    /** Asks the Agold bridge for its build date. */
    public void diagBridgeVersion() {
        ModuleEngine e = engine;
        if (!(e instanceof RadioEngine)) { log("bridge: no bridge"); return; }
        log("bridge build: " + readBridgeBuild((RadioEngine) e));
    }

    /** Asks the bridge for its build date afresh and waits up to 2 s for the answer. */
    private String readBridgeBuild(RadioEngine r) {
        r.clearBridgeBuild();
        try { r.queryVersion(); } catch (IOException ex) { log("bridge: " + ex.getMessage()); }
        for (int i = 0; i < 20 && r.bridgeBuild() == null; i++) SystemClock.sleep(100);
        return r.bridgeBuild();
    }

    /** Bridge DFU bench: backup, write (file), firstboot. */
    public void diagBridgeDfu(String op, File f) {
        new Thread(() -> {
            AgoldBridgeDfu dfu = new AgoldBridgeDfu(this::log);
            File dest = f != null && "backup".equals(op) ? f : new File(getCacheDir(), "bridge-readback.bin");
            try {
                if ("backup".equals(op)) log("bridgedfu: " + dfu.backup(dest, null));
                else if ("write".equals(op) && f != null) {
                    byte[] img = java.nio.file.Files.readAllBytes(f.toPath());
                    String path = stageForRoot(img, "signaldeck_bridge_write.bin");
                    log("bridgedfu: " + (path == null ? "not staged" : dfu.write(path, img, dest)));
                } else if ("firstboot".equals(op)) log("bridgedfu: first boot " + dfu.firstBoot());
                else log("bridgedfu: backup | write file= | firstboot");
            } catch (IOException e) {
                log("bridgedfu: " + e.getMessage());
            }
        }, "bridge-dfu").start();
    }

    /** Builds a patched image from a patch file over the factory image; returns what it did. */
    public String diagPatchTest(String file, boolean wrongBase) {
        try {
            byte[] patch = java.nio.file.Files.readAllBytes(new File(file).toPath());
            com.zalbemex.radio.fw.FirmwareVault.Copy base = com.zalbemex.radio.fw.FirmwareVault.factory(this);
            if (base.bytes == null) return "no factory image";
            byte[] image = base.bytes.clone();
            if (wrongBase) image[image.length / 2] ^= 0x55;
            byte[] out = com.zalbemex.radio.fw.BridgePatch.apply(patch, image);
            return out == null ? "refused: " + com.zalbemex.radio.fw.FirmwareVault.lastPatchRefusal
                    : "built " + out.length + " bytes, sha256 " + com.zalbemex.radio.fw.FirmwareVault.sha256(out);
        } catch (IOException e) {
            return "error " + e.getMessage();
        }
    }

    /** A firmware screen stand-in that logs, and halts after stopBlock blocks. */
    private com.zalbemex.radio.fw.FirmwareSession.Ui benchUi(int stopBlock, int pauseMs) {
        return new com.zalbemex.radio.fw.FirmwareSession.Ui() {
            @Override public void checks(List<com.zalbemex.radio.fw.FirmwareSession.Check> checks) { log("fw checks: " + checks); }
            @Override public void phase(String phase) { log("fw phase: " + phase); }
            @Override public void block(int block, int total, long bytes, int retriesSoFar) {
                if (stopBlock >= 0 && block >= stopBlock) haltFirmware();
                if (pauseMs > 0) SystemClock.sleep(pauseMs);
            }
            @Override public void log(String line) { RadioService.this.log("fw: " + line); }
            @Override public void finished(String outcome) { RadioService.this.log("fw done: " + outcome); }
        };
    }

    // ===================================================================================
    // UART PCM audio path
    // ===================================================================================

    /**
     * Audio over the module's second UART: 8 kHz mono s16le both ways. Receive blocks go to the
     * sink and, while the gate is open and play was asked, to the speaker; transmit takes the
     * microphone (or a transmit feed) and writes it to the port.
     */
    static final class UartPcmAudio implements AudioBackend {
        private final String port;
        private final int baud;
        private volatile Sink sink;
        private volatile Gate gate;
        private volatile TxFeed feed;
        private volatile Level level;
        private volatile int source = android.media.MediaRecorder.AudioSource.MIC;
        private volatile Thread rxThread, txThread;
        private volatile java.io.OutputStream out;
        private VendorSerial.Port vendor;

        UartPcmAudio(String port, int baud) { this.port = port; this.baud = baud; }

        private synchronized java.io.InputStream openIn() throws IOException {
            if (VendorSerial.isLoaded() && vendor == null) vendor = VendorSerial.openPort(port, baud);
            if (vendor != null) {
                out = new java.io.FileOutputStream(vendor.fd());
                return new java.io.FileInputStream(vendor.fd());
            }
            if (out == null) out = new java.io.FileOutputStream(port);
            return new java.io.FileInputStream(port);
        }

        @Override public String startRx(boolean play) {
            if (rxThread != null) return null;
            java.io.InputStream in;
            try { in = openIn(); } catch (IOException e) { return "error " + e.getMessage(); }
            Thread t = new Thread(() -> {
                android.media.AudioTrack track = play ? new android.media.AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                        android.media.AudioFormat.CHANNEL_OUT_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT,
                        6400, android.media.AudioTrack.MODE_STREAM) : null;
                if (track != null) track.play();
                byte[] buf = new byte[320], stereo = new byte[640];
                try {
                    // An odd byte left by a read starts the next one, so samples stay aligned.
                    for (int n, odd = 0; rxThread == Thread.currentThread() && (n = in.read(buf, odd, buf.length - odd)) > 0; ) {
                        n += odd;
                        // The port carries 8 kHz mono; the sink takes both channels.
                        for (int i = 0; i + 1 < n; i += 2) {
                            stereo[2 * i] = stereo[2 * i + 2] = buf[i];
                            stereo[2 * i + 1] = stereo[2 * i + 3] = buf[i + 1];
                        }
                        Sink s = sink;
                        if (s != null) s.onPcm(stereo, n / 2 * 4);
                        Gate g = gate;
                        if (track != null && (g == null || g.open())) track.write(buf, 0, n & ~1);
                        odd = n & 1;
                        buf[0] = buf[n - 1];
                    }
                } catch (IOException ignored) {
                } finally {
                    if (track != null) track.release();
                    try { in.close(); } catch (IOException ignored) { }
                }
            }, "uart-pcm-rx");
            rxThread = t;
            t.start();
            return "receive audio from " + port + " at " + baud;
        }

        @Override public String stopRx() { Thread t = rxThread; rxThread = null; if (t != null) t.interrupt(); return null; }

        @Override public String startTx() {
            if (txThread != null) return null;
            if (out == null) try { openIn().close(); } catch (IOException e) { return "error " + e.getMessage(); }
            Thread t = new Thread(() -> {
                byte[] buf = new byte[320];
                android.media.AudioRecord rec = null;
                try {
                    if (feed == null) {
                        rec = new android.media.AudioRecord(source, 8000, android.media.AudioFormat.CHANNEL_IN_MONO,
                                android.media.AudioFormat.ENCODING_PCM_16BIT, 6400);
                        rec.startRecording();
                    }
                    while (txThread == Thread.currentThread()) {
                        TxFeed f = feed;
                        int n = f != null ? f.read(buf, 0, buf.length) : rec.read(buf, 0, buf.length);
                        if (n <= 0) { SystemClock.sleep(10); continue; }
                        Level l = level;
                        if (l != null) {
                            int peak = 0;
                            for (int i = 0; i + 1 < n; i += 2) peak = Math.max(peak, Math.abs((short) ((buf[i + 1] << 8) | (buf[i] & 0xff))));
                            l.peak(peak);
                        }
                        out.write(buf, 0, n);
                    }
                } catch (Throwable e) {
                    Log.w(TAG, "uart tx: " + e);
                } finally {
                    if (rec != null) rec.release();
                }
            }, "uart-pcm-tx");
            txThread = t;
            t.start();
            return null;
        }

        @Override public String stopTx() { txThread = null; return null; }

        @Override public void setGate(Gate g) { gate = g; }

        @Override public String playPcm(short[] pcm) {
            try {
                if (out == null) openIn().close();
                byte[] b = new byte[pcm.length * 2];
                for (int i = 0; i < pcm.length; i++) { b[2 * i] = (byte) pcm[i]; b[2 * i + 1] = (byte) (pcm[i] >> 8); }
                for (int o = 0; o < b.length; o += 320) {
                    out.write(b, o, Math.min(320, b.length - o));
                    SystemClock.sleep(20);
                }
                return null;
            } catch (IOException e) {
                return "error " + e.getMessage();
            }
        }

        @Override public void setSink(Sink s) { sink = s; }

        @Override public void setTxFeed(TxFeed f) { feed = f; }

        @Override public void setTxLevel(Level l) { level = l; }

        @Override public void setTxSource(int audioSource) { source = audioSource; }
    }
}
