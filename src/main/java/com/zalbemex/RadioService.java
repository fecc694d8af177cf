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
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;

import com.solravio.Forms;
import com.solravio.SatTrack;
import com.zalbemex.radio.coverage.CoverageLogger;
import com.zalbemex.radio.i18n.Msg;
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
    static final String ACTION_RECONNECT = "com.zalbemex.radio.action.RECONNECT";

    // ===================================================================================
    // Nested types
    // ===================================================================================

    /** What onBind hands to MainActivity. */
    public final class LocalBinder extends Binder {
        public RadioService get() { return RadioService.this; }
    }

    /**
     * What the screens and the web host follow. Every call arrives on the main thread.
     */
    public interface Listener {
        void onChannel(ChannelStore.Channel c);
        void onRx(boolean on);
        void onTx(boolean on);
        /** A signal reading in dBm. */
        void onRssi(int dbm);
        /** The peak of a block of received audio, 0..32767. */
        void onAudioLevel(int level);
        void onCaption(boolean on, String live, String sentence);
        void onCaller(String line);
        void onHistory(String line);
        void onLocation(String summary);
        void onModes(boolean softSq, int softSqLevel, boolean squelchOpen, boolean monitor,
                     boolean record, boolean scanning, boolean holding, String zone);
        /** A received DMR text: the sender's id and the call type. */
        void onSms(int peer, int type, String text);
        void onSmsResult(boolean ok);
        void onLink(String state);
        void onLog(String line);
        default void onChannels() {}
        default void onNoChannel() {}
        default void onStockImportOffer() {}
        default void onScope(int fromHz, int stepHz, float[] dbm) {}
        default void onScopeState(String state) {}
        default void onSpectrum(float[] bins) {}
        default void onPage(String from, String text) {}
        default void onSecondRadio() {}
        default void onFirmwareUpdate() {}
    }

    /** A satellite pass being worked: mode 1 ISS APRS or voice, 2 ISS SSTV, 0 none. */
    public static class SatState {
        public int mode;
        /** True before the pass comes over the horizon. */
        public boolean waiting;
        public long aos, los;
        public double maxEl;
        /** The latest look angles; null before the pass. */
        public SatTrack.Look look;
        /** The Doppler-corrected frequencies and the nominal one. */
        public long rxHz, txHz, nominalHz;
        public boolean listenOnly;
        public String name;
    }

    /** A DMR reception event for the audio checks: "start", "stop" or "caller". */
    public static class DmrEvent {
        public long ts;
        public String kind;
        /** Received audio bytes so far, at "stop". */
        public long pcmBytes;
        /** 1 group, 2 all-call, else private. */
        public int type;
        public int target, caller;

        DmrEvent(String kind) { this.kind = kind; ts = System.currentTimeMillis(); }
    }

    /** What an emergency call did. */
    public static class Sos {
        public boolean sent;
        public String text;
    }

    // ===================================================================================
    // State
    // ===================================================================================

    private final LocalBinder binder = new LocalBinder();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** Radio commands, one at a time. */
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> new Thread(r, "radio-io"));
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final ArrayDeque<String> logRing = new ArrayDeque<>();
    private volatile boolean uiLog;

    public final ThermalGuard thermal = new ThermalGuard();
    private SharedPreferences prefs;
    private ChannelStore store;
    private volatile DeviceProfile profile;
    private volatile ModuleEngine engine;
    private volatile AudioBackend audio;
    /** Link state text: "off", "starting", "ready", or why it is down. */
    private volatile String link = "off";
    private volatile boolean ready;
    private volatile boolean bringing;
    private volatile String moduleVersion;
    private volatile String audioError, audioStartResult;
    private volatile boolean foreground;
    private volatile long linkUpAt;
    private PositionKeeper position;
    private final NotifyGate notifyGate = new NotifyGate();
    private final ChargeNote chargeNote = new ChargeNote();

    // ===================================================================================
    // Lifecycle
    // ===================================================================================

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        prefs = getSharedPreferences("radio", MODE_PRIVATE);
        ProfileRegistry.init(this);
        profile = DeviceProfile.detect();
        store = new ChannelStore(this);
        restriction = Restricted.effective(this);
        createChannels();
        readSettings();
        position = new PositionKeeper(this);
        try { position.start(); } catch (Throwable ignored) {}
        createModes();
        // Schedules are armed again at every start: an alarm is lost when the process dies.
        Scheduler.arm(this);
        ProfileRegistry.maybeFetch();
        registerBattery();
        if (web().enabled()) web().start();
        log("service created, profile " + profile.id + " (" + profile.source + ")");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService: the notification must go up at once.
        promoteForeground();
        boolean restart = intent == null;
        if (intent != null && (intent.getBooleanExtra("bringUp", false)
                || ACTION_RECONNECT.equals(intent.getAction()))) {
            if (!ready) bringUp();
        } else if (restart) {
            restartAfterKill();
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    @Override
    public void onDestroy() {
        running = null;
        try { position.stop(); } catch (Throwable ignored) {}
        stopModes();
        if (web != null) web.stop();
        unregisterBattery();
        closeLink(false);
        io.shutdown();
        RadioWidget.refresh(this, null);
        super.onDestroy();
    }

    /**
     * The system started us again after it had killed the process. What to do is ServiceRestart's
     * plan: bring the link up again, or ask the user to open the app.
     */
    private void restartAfterKill() {
        boolean wasUp = prefs.getBoolean("radioUp", false);
        boolean usb = profile.kv4p() && com.zalbemex.radio.kv4p.Kv4pUsb.find(this) != null
                && com.zalbemex.radio.kv4p.Kv4pUsb.hasPermission(this,
                com.zalbemex.radio.kv4p.Kv4pUsb.find(this));
        ServiceRestart.Plan plan = ServiceRestart.plan(profile.supported || profile.kv4p(),
                prefs.getBoolean("restartAllowed", true), profile.protocol != null,
                RootSetup.haveRoot(), wasUp, profile.kv4p() ? usb : profile.verified, !profile.kv4p() || usb);
        log("restarted by the system: " + plan);
        if (plan == ServiceRestart.Plan.BRING_UP) {
            pendingResume = ListeningResume.Reason.RESTART;
            bringUp();
        } else if (plan == ServiceRestart.Plan.ASK_TO_OPEN) {
            NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_ALERTS)
                    .setSmallIcon(R.drawable.ic_stat_radio)
                    .setContentTitle(Txt.s(R.string.service_restart_notify_title))
                    .setContentText(Txt.s(R.string.service_restart_notify_text))
                    .setAutoCancel(true)
                    .setContentIntent(RadioWidget.openApp(this))
                    .addAction(0, Txt.s(R.string.service_restart_open_app), RadioWidget.openApp(this));
            nm().notify(ServiceRestart.NOTIFY_ID, b.build());
        }
    }

    // ===================================================================================
    // Notification
    // ===================================================================================

    static final String CH_RADIO = "radio", CH_ALERTS = "alerts", CH_NETS = "nets", CH_PACKET = "packet";

    private NotificationManager nm() { return (NotificationManager) getSystemService(NOTIFICATION_SERVICE); }

    private void createChannels() {
        NotificationManager n = nm();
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
        ChannelStore.Channel c = current;
        String text;
        if (!ready) text = Txt.s(R.string.service_radio_link, link);
        else if (c == null) text = Txt.s(R.string.service_notif_idle);
        else text = c.number + " · " + c.name + " · " + Txt.freqMhz(c.rxFreq, 4) + " MHz";
        if (scanning()) text = Txt.s(R.string.service_scanning_zone, zoneName());
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_RADIO)
                .setSmallIcon(R.drawable.ic_stat_radio)
                .setContentTitle(Txt.s(R.string.service_notif_title))
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(RadioWidget.openApp(this));
        if (ready) {
            b.addAction(0, Txt.s(R.string.service_notif_prev), RadioWidget.command(this, RadioWidget.CMD_PREV, 1));
            b.addAction(0, Txt.s(R.string.service_notif_next), RadioWidget.command(this, RadioWidget.CMD_NEXT, 2));
            b.addAction(0, Txt.s(scanning() ? R.string.service_notif_stop_scan
                    : R.string.service_notif_scan), RadioWidget.command(this, RadioWidget.CMD_SCAN, 3));
        }
        b.addAction(0, Txt.s(R.string.service_notif_exit), RadioWidget.command(this, RadioWidget.CMD_EXIT, 5));
        return b.build();
    }

    /**
     * Goes foreground with the status notification. MainActivity calls it again once permissions
     * may have changed, since the microphone and location types need their grants.
     */
    public void promoteForeground() {
        try {
            int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) == 0)
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == 0)
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
            if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFY_ID, buildNotification(), type);
            else startForeground(NOTIFY_ID, buildNotification());
            foreground = true;
        } catch (Throwable t) {
            Log.w(TAG, "startForeground: " + t);
        }
    }

    /** Redraws the notification, the widget and the media session after a state change. */
    private void refreshSurfaces() {
        ui.post(() -> {
            if (foreground) try { nm().notify(NOTIFY_ID, buildNotification()); } catch (Throwable ignored) {}
            RadioWidget.refresh(this, running);
            if (carMedia || inCar) updateMedia();
        });
    }

    /** The first bind after a fresh launch: restores a restart record and clears notices. */
    public void appLaunched() {
        exiting = false;
        nm().cancel(ServiceRestart.NOTIFY_ID);
        if (ServiceRestart.restoreRecord(ready ? ServiceRestart.Plan.BRING_UP : ServiceRestart.Plan.NOTHING,
                prefs.getBoolean("recordWas", false)) && !recordOn) setRecord(true);
        if (AutoStartNotice.shouldNotify(prefs.getBoolean("autoStartShown", false), autoStartOff())) {
            prefs.edit().putBoolean("autoStartShown", true).apply();
            notifyUser(Txt.s(R.string.service_autostart_title), Txt.s(R.string.service_autostart_off_text), true);
        }
    }

    // ===================================================================================
    // Listeners, log, history, notices
    // ===================================================================================

    public void addListener(Listener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }

    public void removeListener(Listener l) { listeners.remove(l); }

    /** Calls every listener on the main thread. */
    private void fire(Consumer<Listener> call) {
        Runnable r = () -> {
            for (Listener l : listeners) {
                try { call.accept(l); } catch (Throwable t) { Log.w(TAG, "listener: " + t); }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) r.run(); else ui.post(r);
    }

    public void setUiLog(boolean on) { uiLog = on; }

    /** Appends a line to the service log; screens that asked for it see it through onLog. */
    public void log(String line) {
        String l = String.format(Locale.US, "%tT ", System.currentTimeMillis()) + line;
        synchronized (logRing) {
            logRing.addLast(l);
            while (logRing.size() > 500) logRing.removeFirst();
        }
        Log.i(TAG, line);
        if (uiLog) fire(x -> x.onLog(l));
    }

    public List<String> recentLog() {
        synchronized (logRing) { return new ArrayList<>(logRing); }
    }

    /** A history line: stored with the current channel, the caller and the reading. */
    public void history(String tag, Msg m) { addHistory(tag, m.english(), m, current == null ? 0 : current.number); }

    public void history(String tag, String text) { addHistory(tag, text, null, current == null ? 0 : current.number); }

    private void addHistory(String kind, String text, Msg m, int channel) {
        try {
            store.addHistory(kind, text, m == null ? null : m.key(), m == null ? null : m.args(),
                    channel, lastRssi, callerId);
        } catch (Throwable t) { Log.w(TAG, "history: " + t); }
        String shown = m == null ? text : m.text();
        fire(l -> l.onHistory(shown));
        log("[" + kind + "] " + text);
    }

    /** Posts a notice on the alerts channel, throttled per title. */
    public void notifyUser(String title, String text, boolean alert) {
        long now = System.currentTimeMillis();
        if (notifyGate.decide(title + text, now) != 0) return;
        notifyGate.posted(title + text, now);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_ALERTS)
                .setSmallIcon(R.drawable.ic_stat_radio)
                .setContentTitle(title).setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setOnlyAlertOnce(!alert)
                .setContentIntent(RadioWidget.openApp(this));
        try { nm().notify(title.hashCode(), b.build()); } catch (Throwable ignored) {}
    }

    // ===================================================================================
    // Link: bring up, shut down, exit
    // ===================================================================================

    public ModuleEngine engine() { return engine; }

    public DeviceProfile profile() { return profile; }

    public boolean isReady() { return ready && engine != null; }

    public String link() { return link; }

    /** Whether a link() text tells of a link that was lost rather than never made. */
    public static boolean linkLost(String link) {
        return link != null && (link.startsWith("lost") || link.startsWith("reconnecting"));
    }

    public String moduleVersion() { return moduleVersion; }

    /** Whether the profile has been brought up at least once on this phone. */
    public boolean profileHasRun() { return prefs.getBoolean("ran." + profile.id, false); }

    private void setLink(String state) {
        link = state;
        fire(l -> l.onLink(state));
        refreshSurfaces();
    }

    /** Brings the module link up on the worker thread; does nothing when it is up or coming up. */
    public void bringUp() {
        if (ready || bringing) return;
        bringing = true;
        setLink("starting");
        io.execute(() -> {
            String why = null;
            try {
                why = openLink();
            } catch (Throwable t) {
                why = "error " + t.getMessage();
                Log.w(TAG, "bring up", t);
            } finally {
                bringing = false;
            }
            if (why != null) {
                log("link: " + why);
                closeLink(false);
                setLink(why);
                return;
            }
            afterLinkUp();
        });
    }

    /**
     * Makes the engine the profile names, opens it, powers and boots the module, and starts the
     * audio path. Returns null when the link is up, else the link text of what failed.
     */
    private String openLink() throws Exception {
        profile = DeviceProfile.detect();
        DeviceProfile p = profile;
        if (p.kv4p() || Kv4pChoice.inUse()) {
            String why = kv4pLineReady();
            if (why != null) return why;
            Kv4pEngine k = new Kv4pEngine(p, this, this::kv4pTransport);
            k.setHost(this);
            engine = k;
        } else {
            if (!p.supported) return "unsupported";
            if (!RootSetup.haveRoot()) return "no root";
            if (p.serialLib != null && !VendorSerial.isLoaded()) VendorSerial.load(this, p.serialLib);
            if (p.sepolicy != null) RootSetup.applySepolicy(getFilesDir(), p);
            if (p.stockApp != null && !p.stockApp.isEmpty()) RootSetup.stockApp(p, false);
            if (p.controlPort != null && p.controlPort.startsWith("/dev/tty")) {
                RootSetup.portOwner(p, android.os.Process.myUid());
                log("tty: " + RootSetup.ensureTty(p));
            }
            engine = "sa818".equals(p.protocol) ? new AtModuleEngine(p, this) : new RadioEngine(p, this);
        }
        ModuleEngine e = engine;
        e.setBootTot(TxLimit.moduleTot(txLimit));
        e.open();
        boolean cold = !e.powerState().contains("1") && !p.kv4p();
        if (cold) e.powerOn();
        e.bootHandshake(this::tuneAfterBoot, !prefs.getBoolean("ranThisBoot", false));
        prefs.edit().putBoolean("ranThisBoot", true).putBoolean("ran." + p.id, true).apply();
        startAudio();
        return null;
    }

    /** Runs inside the boot handshake: puts back the tuning of the last session. */
    private void tuneAfterBoot() {
        TuningResume.Saved saved = TuningResume.parse(getSharedPreferences(TuningResume.PREF, MODE_PRIVATE)
                .getString("last", null));
        int fallback = store.activeNumber() > 0 ? store.activeNumber() : firstNumber();
        TuningResume.Plan plan = TuningResume.plan(saved, true, true, fallback,
                n -> store.byNumber(n) != null,
                n -> { ChannelStore.Channel c = store.byNumber(n); return c == null ? 0 : c.power; });
        if (plan.vfo) {
            vfo = saved.vfo;
            vfoReturn = saved.returnNumber;
            vfoFromMode = saved.fromMode;
            current = vfo;
        } else {
            ChannelStore.Channel c = store.byNumber(plan.channel);
            if (c != null && plan.powerCap >= 0) c.power = Math.min(c.power, plan.powerCap);
            current = c;
        }
        if (current != null) writeChannel(current);
    }

    private int firstNumber() {
        List<ChannelStore.Channel> all = store.all();
        return all.isEmpty() ? 0 : all.get(0).number;
    }

    /** The link is up: marks it, starts what rides on it and resumes saved modes. */
    private void afterLinkUp() {
        ready = true;
        linkUpAt = System.currentTimeMillis();
        prefs.edit().putBoolean("radioUp", true).apply();
        setLink("ready");
        ModuleEngine e = engine;
        try {
            e.setVolume(profile.fixedModuleVolume > 0 ? profile.fixedModuleVolume : 8);
            if (moduleVersion == null) e.queryVersion();
        } catch (IOException ex) { log("setup: " + ex.getMessage()); }
        startPolling();
        ui.post(() -> {
            if (current != null) fire(l -> l.onChannel(current));
            else fire(Listener::onNoChannel);
            startCustomPtt();
            resumeModes();
            if (stockImportPending()) fire(Listener::onStockImportOffer);
        });
        history("info", Msg.of(R.string.service_radio_link, "ready"));
    }

    /** Stops the audio path and closes the engine; powerOff switches the module off too. */
    private void closeLink(boolean powerOff) {
        ready = false;
        stopPolling();
        AudioBackend a = audio;
        audio = null;
        if (a != null) {
            try { a.stopTx(); a.stopRx(); } catch (Throwable ignored) {}
        }
        ModuleEngine e = engine;
        engine = null;
        if (e != null) {
            try { if (powerOff) e.powerOff(); } catch (Throwable t) { log("power off: " + t.getMessage()); }
            e.close();
        }
        tx = false;
        rx = false;
    }

    /** Switches the module off and closes the link; the app keeps running. */
    public void shutDown(boolean powerOff) {
        stopModes();
        saveTuning();
        io.execute(() -> {
            closeLink(powerOff);
            prefs.edit().putBoolean("radioUp", false).apply();
            setLink("off");
        });
    }

    /**
     * Ends the session: closes the link (handing the radio back to the stock app when asked),
     * stops the service and tells the screens to finish. done gets whether all went through.
     */
    public void exit(boolean handBackToStock, Consumer<Boolean> done) {
        exiting = true;
        stopModes();
        saveTuning();
        io.execute(() -> {
            boolean ok = true;
            ModuleEngine e = engine;
            AudioBackend a = audio;
            try {
                if (handBackToStock) {
                    if (a != null) a.releaseForStockApp();
                    if (e != null) log(e.handBackPowerOff());
                }
            } catch (Throwable t) { ok = false; log("hand back: " + t.getMessage()); }
            closeLink(!handBackToStock);
            if (handBackToStock && profile.stockApp != null && !profile.stockApp.isEmpty()) {
                ok &= RootSetup.stockAppRestored(profile);
                if (!ok) history("warn", Msg.of(R.string.service_stock_app_not_restored));
            }
            prefs.edit().putBoolean("radioUp", false).apply();
            final boolean result = ok;
            ui.post(() -> {
                if (done != null) done.accept(result);
                sendBroadcast(new Intent(MainActivity.ACTION_FINISH).setPackage(getPackageName()));
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            });
        });
    }

    public boolean ownAtBoot() { return prefs.getBoolean("ownAtBoot", false); }

    /** Whether boot takes the radio back; BootReceiver reads it. */
    public void setOwnAtBoot(boolean on) { prefs.edit().putBoolean("ownAtBoot", on).apply(); }

    /** Re-reads the module's firmware tag, after a flash. */
    public String readModuleTag() {
        ModuleEngine e = engine;
        if (e == null) return null;
        moduleVersion = null;
        try {
            e.queryVersion();
            for (int i = 0; i < 30 && moduleVersion == null; i++) SystemClock.sleep(100);
        } catch (IOException ex) { log("version: " + ex.getMessage()); }
        return moduleVersion;
    }

    public Location lastKnownLocation() { return StationPosition.best(this); }

    // ===================================================================================
    // Audio path
    // ===================================================================================

    /** The kv4p line the user picked: the stored Bluetooth unit, else the USB board. */
    private com.zalbemex.radio.kv4p.Kv4pTransport kv4pTransport() {
        String bt = Kv4pChoice.bluetooth(this);
        if (bt != null) return new com.zalbemex.radio.kv4p.Kv4pBluetooth(this, bt);
        android.hardware.usb.UsbDevice d = com.zalbemex.radio.kv4p.Kv4pUsb.find(this);
        return d == null ? null : new com.zalbemex.radio.kv4p.Kv4pUsb(this, d);
    }

    /** Null when the picked kv4p line can be opened, else the link text that says why not. */
    private String kv4pLineReady() {
        Kv4pChoice.refresh(this);
        if (Kv4pChoice.bluetooth(this) != null) {
            return com.zalbemex.radio.kv4p.Kv4pBluetooth.hasPermission(this) ? null : "kv4p bt permission";
        }
        android.hardware.usb.UsbDevice d = com.zalbemex.radio.kv4p.Kv4pUsb.find(this);
        if (d == null) return "kv4p not connected";
        if (!com.zalbemex.radio.kv4p.Kv4pUsb.hasPermission(this, d)) {
            com.zalbemex.radio.kv4p.Kv4pUsb.requestPermission(this, d, ok -> { if (ok) bringUp(); });
            return "kv4p usb permission";
        }
        return null;
    }

    /** Picks the audio path the profile names and wires the receive chain into it. */
    private void startAudio() {
        DeviceProfile p = profile;
        AudioBackend a;
        audioError = null;
        try {
            if (engine instanceof Kv4pEngine) a = new Kv4pAudio((Kv4pEngine) engine);
            else if (p.audio == DeviceProfile.Audio.EXTMODULE) a = new ExtModuleAudio();
            else if (p.audio == DeviceProfile.Audio.UART_PCM) a = new UartPcmAudio(p.pcmPort, p.pcmBaud);
            else if (p.directAudio != null && "direct".equals(AlsaDirectAudio.choose(
                    prefs.getString("audioPath", null), p.audio != DeviceProfile.Audio.CAMCORDER, true)))
                a = new AlsaDirectAudio(this, p.directAudio);
            else a = new CamcorderAudio(p.appPlayback, CamcorderAudio.GAIN, p.rxLinesOn, p.rxLinesOff,
                    prefs.getFloat("txScale", 1f), (AudioManager) getSystemService(AUDIO_SERVICE), 0.4f);
        } catch (Throwable t) {
            audioError = String.valueOf(t.getMessage());
            log("audio: " + audioError);
            a = new CamcorderAudio(p.appPlayback);
        }
        a.setSink(this::onRxPcm);
        a.setGate(() -> !softSq.isEnabled() || softSq.isOpen() || monitor);
        audio = a;
        log("audio path " + audioBackendName());
        if (monitor || !p.rssi) rxAudio(true);
    }

    public String audioBackendName() { AudioBackend a = audio; return a == null ? "none" : a.getClass().getSimpleName(); }

    public String audioError() { return audioError; }

    public String audioStartResult() { return audioStartResult; }

    public ExtModuleAudio extModuleAudio() { return audio instanceof ExtModuleAudio ? (ExtModuleAudio) audio : null; }

    public boolean directAudio() { return audio instanceof AlsaDirectAudio; }

    private volatile boolean rxAudioOn;

    /** Starts or stops the receive audio; started at reception or while monitoring. */
    private void rxAudio(boolean on) {
        AudioBackend a = audio;
        if (a == null || on == rxAudioOn) return;
        rxAudioOn = on;
        audioStartResult = on ? a.startRx(playing) : a.stopRx();
        if (on) softSq.rxStarted();
        if (audioStartResult != null) log("rx audio: " + audioStartResult);
    }

    public boolean rxAudioOn() { return rxAudioOn; }

    public String audioStats() {
        return audioBackendName() + " rx=" + rxAudioOn + " bytes=" + rxBytes + " err=" + audioError;
    }

    // --- the receive chain ---
    private final com.zalbemex.radio.dsp.SoftSquelch softSq = new com.zalbemex.radio.dsp.SoftSquelch();
    private final com.zalbemex.radio.dsp.Spectrum spectrum = new com.zalbemex.radio.dsp.Spectrum();
    private final com.zalbemex.radio.dsp.CtcssDecoderBank ctcssBank =
            new com.zalbemex.radio.dsp.CtcssDecoderBank(8000);
    private volatile long rxBytes;
    private final byte[] rxHead = new byte[16000];
    private volatile int rxHeadLen;
    private volatile long levelAt, spectrumAt;
    private volatile ClipRecorder clip;
    private volatile boolean clipActiveOnly;
    private volatile WavRecorder wav;

    /**
     * Every block of received audio (8 kHz mono s16le) passes here: counted, gated by the soft
     * squelch, then handed to the recorders, decoders, captions and the web listeners.
     */
    private void onRxPcm(byte[] pcm, int n) {
        if (rxHeadLen < rxHead.length) {
            int k = Math.min(n, rxHead.length - rxHeadLen);
            System.arraycopy(pcm, 0, rxHead, rxHeadLen, k);
            rxHeadLen += k;
        }
        rxBytes += n;
        ctcssBank.processMono(pcm, n);
        boolean open = softSq.process(pcm, n) || monitor;
        if (open != squelchOpen) {
            squelchOpen = open;
            fireModes();
        }
        ClipRecorder c = clip;
        if (c != null && (open || !clipActiveOnly) && !c.write(pcm, n)) clip = null;
        // The data decoders want every block; the ear and the recorders only the open ones.
        feedDecoders(pcm, n);
        if (!open) return;
        WavRecorder w = wav;
        if (w != null) try { w.write(pcm, n); } catch (IOException e) { log("record: " + e.getMessage()); }
        if (captions != null && captionsOn) captions.feed8kMono(pcm, n);
        WebHost wh = web;
        if (wh != null) wh.rxAudio(pcm, n);
        long now = SystemClock.uptimeMillis();
        if (now - levelAt >= 100) {
            levelAt = now;
            int peak = 0;
            for (int i = 0; i + 1 < n; i += 2) peak = Math.max(peak, Math.abs((short) ((pcm[i + 1] << 8) | (pcm[i] & 0xff))));
            final int lv = peak;
            fire(l -> l.onAudioLevel(lv));
        }
        float[] bins = spectrum.feed(pcm, n);
        if (bins != null && now - spectrumAt >= 100) {
            spectrumAt = now;
            float[] copy = bins.clone();
            fire(l -> l.onSpectrum(copy));
        }
    }

    public long rxAudioBytes() { return rxBytes; }

    public byte[] rxAudioHead() { return java.util.Arrays.copyOf(rxHead, rxHeadLen); }

    /** The CTCSS tone heard on the channel, or -1. */
    public double heardToneHz() { return ctcssBank.detectedHz(); }

    /** Records received audio into rec until it is full; null stops. activeOnly keeps gated blocks out. */
    public void recordClip(ClipRecorder rec, boolean activeOnly) {
        ClipRecorder old = clip;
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

    private volatile boolean rx, squelchOpen;
    private volatile int lastRssi = -999;
    private volatile long lastRssiAt;
    private volatile int callerId, callerCc, callerType, callerSlot, callerTarget;
    private volatile int lastCallerId;
    private volatile long rxStartAt;
    private final ArrayDeque<DmrEvent> dmrEvents = new ArrayDeque<>();
    private final ReceptionWatch receptionWatch = new ReceptionWatch();
    private volatile double noiseFloor = ReceptionWatch.NO_FLOOR_DBM;


    @Override
    public void ack(int cmd, boolean ok) {
        if (cmd == RadioEngine.CMD_MONITOR) {
            if (ok) monAckAt = System.currentTimeMillis();
            else { monRefusedAt = System.currentTimeMillis(); history("warn", Msg.of(R.string.service_mon_refused)); }
        } else if (!ok && (cmd == RadioEngine.CMD_SET_ANALOG || cmd == RadioEngine.CMD_SET_DIGITAL)) {
            ChannelStore.Channel c = current;
            history("warn", Msg.of(R.string.service_channel_refused, c == null ? "?" : c.name));
        }
    }

    @Override
    public void callerInfo(int callType, int dmrId, int cc, int slot, int callMode) {
        callerType = callType;
        callerId = dmrId;
        callerCc = cc;
        callerSlot = slot;
        if (dmrId > 0) lastCallerId = dmrId;
        ChannelStore.Channel c = current;
        callerTarget = c == null ? 0 : c.txContact;
        DmrEvent e = new DmrEvent("caller");
        e.type = callType;
        e.caller = dmrId;
        e.target = callerTarget;
        addDmrEvent(e);
        String line = callerLine();
        fire(l -> l.onCaller(line));
        if (logHeard && dmrId > 0) logbookHeard(callerName(dmrId), "DMR");
        ChannelStore.Contact ct = store.contactByNumber(dmrId, 0);
        if (ct != null) store.contactHeard(ct.id, System.currentTimeMillis(), "dmr", line, Double.NaN, Double.NaN);
        refreshSurfaces();
    }

    /** "Caller → target" for the screens. */
    private String callerLine() {
        if (callerId <= 0) return "";
        String who = callerName(callerId);
        if (callerType == 2) return Txt.s(R.string.service_dmr_all_call, who);
        if (callerType == 1) return Txt.s(R.string.service_dmr_who, who, talkgroupName(callerTarget));
        return Txt.s(R.string.service_dmr_private_call, who);
    }

    @Override
    public void sms(int data, int id, String text) {
        if (text == null) {
            history("warn", Msg.of(R.string.service_sms_unreadable, callerName(id)));
            return;
        }
        int type = data == 1 ? 1 : 0;
        onSmsReceived(id, type, text);
    }

    @Override
    public void version(int m, String fw) {
        String old = prefs.getString("moduleTag." + profile.id, null);
        moduleVersion = fw;
        if (fw != null && !fw.isEmpty()) {
            prefs.edit().putString("moduleTag." + profile.id, fw).apply();
            String change = ModuleGuard.tagChange(old, fw);
            if (change != null) {
                history("fw", Msg.of(R.string.service_module_tag_changed, change));
                notifyUser(Txt.s(R.string.service_module_tag_changed_title), change, false);
            }
            if (stockFirmware().isEmpty() && !firmwareLoading())
                prefs.edit().putString("stockFirmware." + profile.id, fw).apply();
            if (prefs.getBoolean("fwCheck", true)) checkFirmwareUpdate();
        }
        if (engine instanceof Kv4pEngine) {
            String unit = Kv4pChoice.bluetooth(this);
            if (unit != null) {
                Kv4pChoice.unitSeen(this, unit, ((Kv4pEngine) engine).lineName());
                Kv4pChoice.bandSeen(this, unit, "uhf".equals(DeviceProfile.kv4p));
            }
        }
        log("module version " + m + " " + fw);
    }

    @Override
    public void rssi(int raw, double dbm) {
        BandScope sc = scope;
        if (sc != null) sc.onRssi(raw);
        if (dbm <= -999) return;
        int d = (int) Math.round(dbm);
        lastRssi = d;
        lastRssiAt = System.currentTimeMillis();
        fire(l -> l.onRssi(d));
        long now = System.currentTimeMillis();
        boolean dmr = current != null && current.isDigital();
        if (rx && receptionWatch.onReading(dbm, noiseFloor, dmr, now)) {
            log("reception watch: quiet since " + receptionWatch.quietSince() + " " + receptionWatch.recent());
            receptionEnded();
        } else if (!rx && ReceptionWatch.learnsFloor(now, lastTuneAt, rxStopAt, dbm)) {
            noiseFloor = ReceptionWatch.nextFloor(noiseFloor, dbm);
        }
        CoverageLogger cov = coverage;
        if (cov != null && coverageLogging) cov.onRssi(d);
    }

    private volatile long rxStopAt;

    @Override
    public void status(int code, String name) {
        java.util.function.BiConsumer<Integer, String> tap = statusTap;
        if (tap != null) tap.accept(code, name);
        switch (code) {
            case 1: case 10: case 12: receptionStarted(); break;
            case 2: case 11: case 13: receptionEnded(); break;
            case 3: txStarted(); break;
            case 4: txStopped(); break;
            case 5: try { engine.fetchSms(); } catch (Throwable t) { log("fetch sms: " + t.getMessage()); } break;
            case 6: history("warn", Msg.of(R.string.service_tx_repeater_no_answer)); break;
            case 7: history("busy", Msg.of(R.string.service_channel_busy)); break;
            case 8: smsResult(true); break;
            case 9: smsResult(false); break;
            default: break;
        }
    }

    private void receptionStarted() {
        if (rx) return;
        rx = true;
        rxStartAt = System.currentTimeMillis();
        receptionWatch.reset();
        addDmrEvent(new DmrEvent("start"));
        rxAudio(true);
        try { if (engine != null && engine.dmr() && current != null && current.isDigital()) engine.queryCallerInfo(); }
        catch (IOException e) { log("caller: " + e.getMessage()); }
        fire(l -> l.onRx(true));
        refreshSurfaces();
    }

    private void receptionEnded() {
        if (!rx) return;
        rx = false;
        rxStopAt = System.currentTimeMillis();
        DmrEvent e = new DmrEvent("stop");
        e.pcmBytes = rxBytes;
        e.caller = callerId;
        addDmrEvent(e);
        if (!monitor) rxAudio(false);
        if (callerId > 0 || rxStopAt - rxStartAt > 1500)
            history(current != null && current.isDigital() ? "dmr" : "rx",
                    Msg.of(R.string.service_rx_received, callerLineOrChannel(), (rxStopAt - rxStartAt + 500) / 1000));
        callerId = 0;
        if (captions != null) captions.stop();
        fire(l -> l.onRx(false));
        refreshSurfaces();
    }

    private String callerLineOrChannel() {
        String l = callerLine();
        return l.isEmpty() ? (current == null ? "" : current.name) : l;
    }

    private void addDmrEvent(DmrEvent e) {
        synchronized (dmrEvents) {
            dmrEvents.addLast(e);
            while (dmrEvents.size() > 200) dmrEvents.removeFirst();
        }
    }

    public List<DmrEvent> dmrEventsSince(long t) {
        List<DmrEvent> out = new ArrayList<>();
        synchronized (dmrEvents) { for (DmrEvent e : dmrEvents) if (e.ts >= t) out.add(e); }
        return out;
    }

    @Override
    public void booted(String banner) { log("module booted: " + banner.trim()); }

    @Override
    public void writeFailed(IOException e) {
        if (ready && "ready".equals(link)) setLink("reconnecting");
        log("write failed: " + e.getMessage());
    }

    @Override
    public void writeOk() { if (ready && !"ready".equals(link)) setLink("ready"); }

    @Override
    public void bridgeFault(String detail) {
        history("warn", Msg.of(R.string.service_bridge_lost, detail));
    }

    @Override
    public boolean txTestOpen() { return txTestKeying; }

    // ===================================================================================
    // kv4p host (Kv4pEngine.Host)
    // ===================================================================================

    @Override
    public void physicalPtt(boolean down) {
        log("kv4p: radio PTT " + (down ? "down" : "up"));
    }

    @Override
    public void lost(String reason) {
        boolean wasTx = tx;
        log("kv4p lost: " + reason);
        boolean bt = engine instanceof Kv4pEngine && ((Kv4pEngine) engine).onBluetooth();
        history("warn", Msg.of(bt ? (wasTx ? R.string.service_kv4p_bt_lost_tx : R.string.service_kv4p_bt_lost)
                : (wasTx ? R.string.service_kv4p_lost_tx : R.string.service_kv4p_lost), reason));
        io.execute(() -> closeLink(false));
        setLink("lost " + reason);
        Intent open = new Intent(this, MainActivity.class).setAction(ACTION_RECONNECT)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 20, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_ALERTS)
                .setSmallIcon(R.drawable.ic_stat_radio)
                .setContentTitle(Txt.s(R.string.service_link_lost_title))
                .setContentText(Txt.s(prefs.getBoolean("autoReconnect", true)
                        ? R.string.service_link_lost_text_restart : R.string.service_link_lost_text, reason))
                .setAutoCancel(true).setContentIntent(pi)
                .addAction(0, Txt.s(R.string.service_link_lost_action), pi);
        try { nm().notify(ServiceRestart.NOTIFY_ID + 1, b.build()); } catch (Throwable ignored) {}
        if (inCar && wasTx) AutoTrust.notifyUsbDrop(this, Txt.s(R.string.service_usb_dropped_tx), reason, true);
        if (prefs.getBoolean("autoReconnect", true)) ui.postDelayed(() -> {
            if (!ready && !exiting && running == this) { setLink("reconnecting"); bringUp(); }
        }, 3000);
    }

    @Override
    public void radioEndedTx(String why) {
        history("tx", Msg.of(R.string.service_kv4p_radio_ended_tx, why));
        pttHeld = false;
        txStopped();
    }

    @Override
    public void linkQuality(boolean dropping, int lossPct, int gaps) {
        boolean bt = engine instanceof Kv4pEngine && ((Kv4pEngine) engine).onBluetooth();
        if (dropping) {
            String t = Txt.s(bt ? R.string.service_kv4p_audio_drops_bt : R.string.service_kv4p_audio_drops, lossPct, gaps);
            history("warn", t);
            notifyUser(Txt.s(R.string.service_kv4p_audio_drops_title), t, false);
        } else {
            history("info", Msg.of(R.string.service_kv4p_audio_ok));
        }
    }

    @Override
    public void firmwareFrame(byte[] frame) {
        PacketEngine p = packet;
        if (p != null) p.firmwareFrame(frame);
    }

    @Override
    public void firmwareNotice(int what, int version) {
        int id = what == Kv4pEngine.FIRMWARE_NEWER_PROTOCOL ? R.string.service_kv4p_newer_protocol
                : R.string.service_kv4p_old_firmware;
        history("fw", Msg.of(id, version));
        notifyUser(Txt.s(R.string.service_notif_title), Txt.s(id, version), false);
    }

    @Override
    public void rememberHello(byte[] hello) {
        prefs.edit().putString("kv4pHello", android.util.Base64.encodeToString(hello, android.util.Base64.NO_WRAP)).apply();
    }

    @Override
    public byte[] knownHello() {
        String s = prefs.getString("kv4pHello", null);
        return s == null ? null : android.util.Base64.decode(s, android.util.Base64.NO_WRAP);
    }

    public String kv4pStatus() { ModuleEngine e = engine; return e instanceof Kv4pEngine ? ((Kv4pEngine) e).status() : link; }

    /** The user picked another kv4p line (USB or a Bluetooth unit): reconnect on it. */
    public void kv4pLineChanged() {
        io.execute(() -> closeLink(false));
        setLink("off");
        bringUp();
    }

    public void kv4pReconnectNow() { if (!ready) bringUp(); else kv4pLineChanged(); }

    // ===================================================================================
    // Polling, battery, custom PTT key
    // ===================================================================================

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!ready) return;
            if (!benchNoPoll && (rx || scanning() || fox != null && foxTx || coverageLogging)) pollRssi();
            ModuleEngine e = engine;
            if (e != null && e.linkDead()) {
                log("link watch: the module stopped answering");
                history("warn", Msg.of(R.string.service_rx_line_dead));
                lost(Txt.s(R.string.service_radio_not_ready));
                return;
            }
            ui.postDelayed(this, benchRxWatchMs > 0 ? benchRxWatchMs : 1000);
        }
    };

    private void startPolling() { ui.removeCallbacks(poll); ui.postDelayed(poll, 1000); }

    private void stopPolling() { ui.removeCallbacks(poll); }

    /** Asks the module for one RSSI reading; the answer comes back through onRssi. */
    public void pollRssi() {
        ModuleEngine e = engine;
        if (e == null || !ready || tx) return;
        io.execute(() -> { try { e.queryRssi(); } catch (IOException ex) { log("rssi: " + ex.getMessage()); } });
    }

    /** The bench form: polls even while nothing is heard. */
    public void pollRssiMeasure() {
        ModuleEngine e = engine;
        if (e == null) return;
        io.execute(() -> { try { e.queryRssi(); } catch (IOException ex) { log("rssi: " + ex.getMessage()); } });
    }

    private android.content.BroadcastReceiver battery;

    private void registerBattery() {
        battery = new android.content.BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                int plugged = i.getIntExtra(android.os.BatteryManager.EXTRA_PLUGGED, 0);
                int status = i.getIntExtra(android.os.BatteryManager.EXTRA_STATUS, -1);
                int level = i.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1) * 100
                        / Math.max(1, i.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
                boolean ac = plugged == android.os.BatteryManager.BATTERY_PLUGGED_AC
                        || plugged == android.os.BatteryManager.BATTERY_PLUGGED_WIRELESS;
                int evt = chargeNote.update(profile, plugged != 0, ac, status, level);
                if ((evt & (ChargeNote.SHOW | ChargeNote.REFRESH)) != 0) {
                    notifyUser(Txt.s(R.string.service_charge_blocked_title), Txt.s(R.string.service_charge_blocked_text), true);
                    if ((evt & ChargeNote.SHOW) != 0) history("warn", Msg.of(R.string.service_charge_blocked_history));
                }
                if ((evt & ChargeNote.CLEAR) != 0) nm().cancel(Txt.s(R.string.service_charge_blocked_title).hashCode());
                if ((evt & ChargeNote.LOW) != 0) {
                    notifyUser(Txt.s(R.string.service_charge_low_title), Txt.s(R.string.service_charge_low_text, level), true);
                    history("warn", Msg.of(R.string.service_charge_low_history, level));
                }
            }
        };
        registerReceiver(battery, new android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    private void unregisterBattery() {
        try { if (battery != null) unregisterReceiver(battery); } catch (Throwable ignored) {}
    }

    private CustomPttKey.Listener pttKey;
    private volatile boolean pttLearning;

    /** Follows a root-bound PTT key while the link is up. */
    private void startCustomPtt() {
        if (pttKey != null) pttKey.stop();
        pttKey = null;
        if (!CustomPttKey.enabled(this) || CustomPttKey.appMode(this)) return;
        pttKey = new CustomPttKey.Listener(this, down -> ui.post(() -> ptt(down)), this::log);
        pttKey.start();
    }

    public void customPttChanged() { startCustomPtt(); }

    /** While learning a key, or when a root binding already handles this key, the app ignores it. */
    public boolean customPttConsumes(int keyCode) {
        if (pttLearning) return true;
        CustomPttKey.Listener l = pttKey;
        CustomPttKey.Key k = CustomPttKey.saved(this);
        return l != null && l.isRunning() && k != null && k.androidKey != 0 && k.androidKey == keyCode;
    }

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
    private volatile boolean vfoOn, vfoFromMode;
    private volatile int vfoReturn = -1;
    private volatile int vfoStepHz = 12_500;
    private volatile long zoneId;
    private volatile long lastTuneAt;
    private final TalkgroupOverride tgOverride = new TalkgroupOverride();
    /** The heard tone offered for the current channel, as a table index; -1 none. */
    private volatile int pendingTone = -1;

    public ChannelStore store() { return store; }

    public ChannelStore.Channel current() { return current; }

    public long lastTuneAt() { return lastTuneAt; }

    public long lastTunedAt() { return lastTuneAt; }

    /** Tunes the module to c on the worker thread, in the argument order its engine takes. */
    private void writeChannel(ChannelStore.Channel c) {
        ModuleEngine e = engine;
        if (e == null || c == null) return;
        lastTuneAt = System.currentTimeMillis();
        tgOverride.onApply(c);
        softSq.configure(c.softSq || softSqOn, c.softSqLevel > 0 ? c.softSqLevel : softSqLevel,
                c.rxType == 1 ? 1 : 0, c.rxSubCode);
        softSq.onRetune();
        ctcssBank.reset();
        pendingTone = -1;
        Runnable w = () -> {
            try {
                int monitorBit = monitor || c.monitor ? 1 : 0;
                if (e instanceof Kv4pEngine) {
                    e.setAnalog(c.rxFreq, txHz(c), c.band, c.power, c.sq, c.txType, c.txSubCode,
                            c.rxType, c.rxSubCode, 0, monitorBit);
                } else if (e instanceof AtModuleEngine) {
                    e.setAnalog(c.rxFreq, txHz(c), c.band, c.power, c.sq, c.rxType, c.rxSubCode,
                            c.txType, c.txSubCode, volume, monitorBit);
                } else if (c.isDigital()) {
                    int[] call = tgOverride.call(c);
                    e.setDigital(c.rxFreq, txHz(c), localId(), tgOverride.groups(c), call[0], call[1],
                            c.cc, c.outSlot, monitorBit, c.sq, c.encryptSw == 1 ? 4 : 0, 1, c.power);
                } else {
                    e.setAnalog(c.rxFreq, txHz(c), c.power, c.band, c.sq, c.txType, c.txSubCode,
                            c.rxType, c.rxSubCode, 0, monitorBit);
                }
            } catch (IOException ex) {
                log("tune: " + ex.getMessage());
            }
        };
        if (Thread.currentThread().getName().equals("radio-io")) w.run(); else io.execute(w);
    }

    /** The transmit frequency; a receive-only channel transmits nowhere, so it sends its receive one. */
    private static int txHz(ChannelStore.Channel c) { return c.txFreq > 0 ? c.txFreq : c.rxFreq; }

    /** Makes c the current channel: tunes it, remembers it and tells everyone. */
    private void tune(ChannelStore.Channel c, boolean quiet) {
        current = c;
        writeChannel(c);
        if (!quiet) saveTuning();
        fire(l -> l.onChannel(c));
        refreshSurfaces();
    }

    /** Keeps where we are tuned for the next start (TuningResume). */
    private void saveTuning() {
        ChannelStore.Channel c = current;
        String s = TuningResume.save(vfoOn ? vfo : null, vfoFromMode, vfoReturn, vfoOn ? null : c);
        if (s != null) getSharedPreferences(TuningResume.PREF, MODE_PRIVATE).edit().putString("last", s).apply();
        if (c != null && !vfoOn && c.number > 0 && store.activeNumber() != c.number) {
            c.active = true;
            store.update(c);
        }
    }

    /** Why c cannot be tuned here, or null. */
    private String tuneRefusal(ChannelStore.Channel c) {
        if (c == null) return Txt.s(R.string.service_no_tunable_channel);
        if (firmwareLoading()) return Txt.s(R.string.service_fw_busy);
        if (tx) return Txt.s(R.string.service_not_while_tx);
        if (!channelVisible(c)) return Txt.s(R.string.service_channel_outside, c.name);
        if (!ChannelStore.tunable(c)) return Txt.s(R.string.service_channel_untunable, c.name, profile.bandsText());
        return null;
    }

    public void selectChannel(int number) { trySelectChannel(number); }

    /** Tunes the stored channel with this number; returns why not, or null. */
    public String trySelectChannel(int number) {
        ChannelStore.Channel c = store.byNumber(number);
        if (c == null) return Txt.s(R.string.service_no_channel_number, number);
        String why = tuneRefusal(c);
        if (why != null) return why;
        if (scanning()) scanner.stop();
        leaveVfo();
        tune(c, false);
        history("chan", Msg.of(R.string.service_channel_radio, c.number, c.name));
        return null;
    }

    /** Steps through the zone's tunable channels, wrapping round. */
    public void stepChannel(int delta) {
        List<ChannelStore.Channel> list = ChannelStore.tunable(zoneChannels());
        if (list.isEmpty()) return;
        ChannelStore.Channel c = current;
        int at = -1;
        for (int i = 0; c != null && i < list.size(); i++) if (list.get(i).number == c.number) at = i;
        int next = at < 0 ? (delta > 0 ? 0 : list.size() - 1) : Math.floorMod(at + delta, list.size());
        trySelectChannel(list.get(next).number);
    }

    public long zoneId() { return zoneId; }

    public String zoneName() {
        ChannelStore.Zone z = zoneId == 0 ? null : store.zone(zoneId);
        return z == null ? Txt.s(R.string.intercom_zones_all_channels) : z.name;
    }

    /** The zone a channel is shown under: the current one when it holds c, else the first that does. */
    public String zoneLabelFor(ChannelStore.Channel c) {
        if (c == null) return zoneName();
        ChannelStore.Zone cur = zoneId == 0 ? null : store.zone(zoneId);
        if (cur != null && contains(cur.numbers, c.number)) return cur.name;
        for (ChannelStore.Zone z : visibleZones()) if (contains(z.numbers, c.number)) return z.name;
        return zoneName();
    }

    private static boolean contains(int[] a, int v) {
        if (a != null) for (int x : a) if (x == v) return true;
        return false;
    }

    /** Shows the channels of a zone (0 = all); returns why not, or null. */
    public String setZone(long id) {
        if (id != 0) {
            ChannelStore.Zone z = store.zone(id);
            if (z == null) return Txt.s(R.string.service_zone_missing);
            boolean visible = false;
            for (ChannelStore.Zone v : visibleZones()) visible |= v.id == id;
            if (!visible) return Restricted.refused();
            boolean any = false;
            for (int n : z.numbers) { ChannelStore.Channel c = store.byNumber(n); any |= c != null && ChannelStore.tunable(c); }
            if (!any) {
                history("warn", Msg.of(R.string.service_zone_untunable_history, z.name));
                return Txt.s(R.string.service_zone_untunable, z.name);
            }
        }
        zoneId = id;
        prefs.edit().putLong("zone", id).apply();
        if (scanning()) { scanner.stop(); scanner.start(); }
        fire(Listener::onChannels);
        fireModes();
        refreshSurfaces();
        return null;
    }

    public List<ChannelStore.Zone> visibleZones() { return Restricted.filterZones(this, store.zones()); }

    public List<ChannelStore.Channel> visibleChannels() {
        return Restricted.filterChannels(this, store.zones(), store.all());
    }

    /** The channels of the current zone that managed mode lets the user see. */
    public List<ChannelStore.Channel> zoneChannels() {
        List<ChannelStore.Channel> all = visibleChannels();
        ChannelStore.Zone z = zoneId == 0 ? null : store.zone(zoneId);
        if (z == null) return all;
        List<ChannelStore.Channel> out = new ArrayList<>();
        for (int n : z.numbers) for (ChannelStore.Channel c : all) if (c.number == n) { out.add(c); break; }
        return out;
    }

    public boolean channelVisible(ChannelStore.Channel c) {
        if (c == null) return false;
        if (c.number <= 0) return restriction.adminAllowed("vfo");
        for (ChannelStore.Channel v : visibleChannels()) if (v.number == c.number) return true;
        return false;
    }

    /** Stores an edited or new channel and retunes when it is the current one. */
    public void saveChannel(ChannelStore.Channel ch, boolean isNew) {
        if (isNew || ch.id <= 0) store.insert(ch); else store.update(ch);
        ChannelStore.Channel c = current;
        if (c != null && !vfoOn && c.number == ch.number) tune(ch, false);
        fire(Listener::onChannels);
    }

    public void deleteChannel(ChannelStore.Channel ch) {
        store.delete(ch);
        channelsGone();
    }

    /** Deletes the channels with these numbers; returns the result line. */
    public String deleteChannels(List<Integer> numbers) {
        if (numbers == null || numbers.isEmpty()) return Txt.s(R.string.service_channels_none_selected);
        int n = 0;
        for (int number : numbers) {
            ChannelStore.Channel c = store.byNumber(number);
            if (c != null) { store.delete(c); n++; }
        }
        channelsGone();
        return n == 0 ? Txt.s(R.string.service_channels_none_deleted) : Txt.p(R.plurals.service_channels_deleted, n, n);
    }

    /** After deletions: leaves a channel that no longer exists. */
    private void channelsGone() {
        ChannelStore.Channel c = current;
        if (c != null && !vfoOn && store.byNumber(c.number) == null) {
            current = null;
            List<ChannelStore.Channel> left = ChannelStore.tunable(zoneChannels());
            if (left.isEmpty()) fire(Listener::onNoChannel);
            else tune(left.get(0), false);
        }
        fire(Listener::onChannels);
    }

    public String favouriteChannels(List<Integer> numbers, boolean on) {
        if (numbers == null || numbers.isEmpty()) return Txt.s(R.string.service_channels_none_selected);
        for (int n : numbers) store.setFavourite(n, on);
        fire(Listener::onChannels);
        return Txt.p(on ? R.plurals.service_channels_starred : R.plurals.service_channels_unstarred,
                numbers.size(), numbers.size());
    }

    /** Adds channels to a zone, or to a new zone named newZoneName when zoneId is 0. */
    public String addChannelsToZone(long zoneId, String newZoneName, List<Integer> numbers) {
        if (numbers == null || numbers.isEmpty()) return Txt.s(R.string.service_channels_none_selected);
        ChannelStore.Zone z;
        if (zoneId > 0) {
            z = store.zone(zoneId);
            if (z == null) return Txt.s(R.string.service_zone_missing);
        } else {
            if (newZoneName == null || newZoneName.trim().isEmpty()) return Txt.s(R.string.service_zone_needs_name);
            z = new ChannelStore.Zone();
            z.name = newZoneName.trim();
            z.numbers = new int[0];
        }
        java.util.LinkedHashSet<Integer> set = new java.util.LinkedHashSet<>();
        for (int n : z.numbers) set.add(n);
        int before = set.size();
        set.addAll(numbers);
        z.numbers = set.stream().mapToInt(Integer::intValue).toArray();
        store.saveZone(z);
        fire(Listener::onChannels);
        int added = set.size() - before;
        return zoneId > 0 ? Txt.p(R.plurals.service_zone_added, added, added, z.name)
                : Txt.s(R.string.service_zone_new, z.name);
    }

    public String removeChannelsFromZone(long zoneId, List<Integer> numbers) {
        ChannelStore.Zone z = store.zone(zoneId);
        if (z == null) return Txt.s(R.string.service_zone_missing);
        List<Integer> keep = new ArrayList<>();
        for (int n : z.numbers) if (!numbers.contains(n)) keep.add(n);
        if (keep.isEmpty()) return Txt.s(R.string.service_zone_would_empty, z.name);
        int removed = z.numbers.length - keep.size();
        z.numbers = keep.stream().mapToInt(Integer::intValue).toArray();
        store.saveZone(z);
        fire(Listener::onChannels);
        return Txt.p(R.plurals.service_zone_removed, removed, removed, z.name);
    }

    // --- VFO ---

    public boolean vfoActive() { return vfoOn; }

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
        ChannelStore.Channel c = new ChannelStore.Channel();
        if (ch == null) {
            c.type = 1; c.rxFreq = c.txFreq = (int) profile.listenTestHz(); c.band = 1; c.sq = 2;
        } else try {
            c = TuningResume.channelFrom(TuningResume.channelJson(ch));
        } catch (org.json.JSONException e) {
            c.type = ch.type; c.rxFreq = ch.rxFreq; c.txFreq = ch.txFreq;
        }
        c.id = -1;
        c.number = 0;
        return c;
    }

    public void applyVfo(ChannelStore.Channel ch) { applyVfo(ch, false); }

    /** Tunes the VFO to ch; fromMode marks a mode that parked it, so a restart puts it back. */
    public void applyVfo(ChannelStore.Channel ch, boolean fromMode) {
        if (!vfoOn) vfoReturn = current == null || current.number <= 0 ? vfoReturn : current.number;
        ch.number = 0;
        if (ch.id == 0) ch.id = -1;
        vfo = ch;
        vfoOn = true;
        vfoFromMode = fromMode;
        if (scanning()) scanner.stop();
        tune(ch, false);
    }

    /** Leaves the VFO for the channel it came from. */
    public void exitVfo() {
        if (!vfoOn) return;
        leaveVfo();
        ChannelStore.Channel back = vfoReturn > 0 ? store.byNumber(vfoReturn) : null;
        if (back == null) { List<ChannelStore.Channel> l = ChannelStore.tunable(zoneChannels()); back = l.isEmpty() ? null : l.get(0); }
        if (back != null) tune(back, false); else { current = null; fire(Listener::onNoChannel); saveTuning(); }
    }

    private void leaveVfo() { vfoOn = false; vfoFromMode = false; }

    public int vfoStepHz() { return vfoStepHz; }

    public void setVfoStepHz(int hz) { vfoStepHz = hz; prefs.edit().putInt("vfoStep", hz).apply(); }

    /** The VFO name a mode parked it with ("APRS", "SSTV"...), or null. */
    public String modeVfoName() { return vfoOn && vfoFromMode && vfo != null && !vfo.name.isEmpty() ? vfo.name : null; }

    /** True while the tuned channel lies outside the module's bands (a mode parked it there). */
    public boolean parkedOutOfBand() { ChannelStore.Channel c = current; return c != null && !ChannelStore.tunable(c); }

    /** Bench tune to hz without touching the stored tuning. */
    public void probeTune(int hz) {
        ChannelStore.Channel c = vfoCopy(null);
        c.rxFreq = c.txFreq = hz;
        current = c;
        writeChannel(c);
    }

    /** Tunes a listening test frequency on the VFO, named label. */
    public void listenTest(int hz, String label) {
        ChannelStore.Channel c = vfoCopy(null);
        c.rxFreq = c.txFreq = hz;
        c.name = label;
        c.sq = 0;
        applyVfo(c, true);
    }

    // --- tone heard, talkgroup override ---

    /** The CTCSS tone heard on an analog channel that has none set, as an offer; null without one. */
    public String pendingToneLabel() {
        ChannelStore.Channel c = current;
        int idx = ctcssBank.detectedIndex();
        if (c == null || c.isDigital() || c.isM17() || c.rxType != 0 || idx < 0 || rx) return pendingTone >= 0
                ? com.zalbemex.radio.dsp.ToneConverter.ctcssLabelAt(pendingTone) : null;
        pendingTone = idx;
        return Txt.s(R.string.service_tone_heard, com.zalbemex.radio.dsp.ToneConverter.ctcssLabelAt(idx));
    }

    /** Writes the heard tone into the current channel's receive and transmit tone. */
    public String applyPendingTone() {
        ChannelStore.Channel c = current;
        int idx = pendingTone;
        if (c == null || idx < 0) return Txt.s(R.string.service_tone_nothing);
        if (!restriction.adminAllowed("editChannels")) return Restricted.refused();
        c.rxType = c.txType = 1;
        c.rxSubCode = c.txSubCode = idx;
        pendingTone = -1;
        if (c.number > 0) saveChannel(c, false); else tune(c, false);
        String label = com.zalbemex.radio.dsp.ToneConverter.ctcssLabelAt(idx);
        history("tone", Msg.of(R.string.service_tone_note_history, c.name, label));
        return Txt.s(R.string.service_tone_applied, label);
    }

    public void dismissPendingTone() { pendingTone = -2; }

    public int talkgroupOverride() { return tgOverride.talkgroup(current); }

    public List<TalkgroupOverride.Option> talkgroupOptions() {
        ChannelStore.Channel c = current;
        return c == null ? new ArrayList<>() : TalkgroupOverride.options(c, store.contacts());
    }

    /** Calls tg on the current digital channel for this session (0 = back to its own). */
    public String pickTalkgroup(int tg) {
        ChannelStore.Channel c = current;
        if (!tgOverride.set(c, tg)) return Txt.s(R.string.service_tg_needs_dmr);
        writeChannel(c);
        tgOverride.set(c, tg);
        fire(l -> l.onChannel(c));
        String name = talkgroupName(tg);
        history("tg", tg <= 0 ? Msg.of(R.string.service_tg_back, c.name) : Msg.of(R.string.service_tg_override, name));
        return null;
    }

    /** A talkgroup's contact name, or its number. */
    private String talkgroupName(int tg) {
        String n = store.contactName(tg, 1);
        return n != null ? Txt.s(R.string.service_tg_named, n, tg) : Txt.s(R.string.service_tg_number, tg);
    }

    // --- roaming ---

    private volatile boolean roaming;

    public boolean roaming() { return roaming; }

    /** Follows the nearest repeater channel of the same talkgroup as the phone moves. */
    public void setRoaming(boolean on) {
        roaming = on;
        prefs.edit().putBoolean("roaming", on).apply();
        if (on) roamNow();
    }

    private void roamNow() {
        ChannelStore.Channel c = current;
        if (!roaming || c == null || rx || tx || scanning()) return;
        if (!c.isDigital()) { history("warn", Msg.of(R.string.service_roam_not_dmr)); return; }
        Location l = lastKnownLocation();
        if (l == null) { history("warn", Msg.of(R.string.service_roam_no_location)); return; }
        ChannelStore.Channel to = Roaming.choose(c, ChannelStore.tunable(zoneChannels()), l.getLatitude(), l.getLongitude());
        if (to == null || to.number == c.number) return;
        double km = Roaming.km(l.getLatitude(), l.getLongitude(), to.lat, to.lon);
        tune(to, false);
        history("chan", Msg.of(R.string.service_roam_switched, to.name, Txt.decimal(km, 1)));
    }

    // --- stock channels ---

    /** The stock app's database, when one can be read (root copy of the stock app's channels). */
    private File stockDb() {
        if (profile.stockApp == null || profile.stockApp.isEmpty()) return null;
        File f = new File(getCacheDir(), "stock.db");
        String out = RootSetup.run("cp /data/data/" + profile.stockApp + "/databases/*.db " + f.getAbsolutePath()
                + " && chmod 644 " + f.getAbsolutePath() + " && echo ok");
        return out != null && out.contains("ok") && f.length() > 0 ? f : null;
    }

    public boolean stockImportPending() {
        return store.all().isEmpty() && !prefs.getBoolean("stockImportAnswered", false)
                && profile.stockApp != null && !profile.stockApp.isEmpty();
    }

    /** The user answered the stock-import offer. */
    public String answerStockImport(boolean doImport) {
        prefs.edit().putBoolean("stockImportAnswered", true).apply();
        if (!doImport) { history("info", Msg.of(R.string.service_import_declined)); return null; }
        return reimportFromStock(null);
    }

    public boolean stockHasAreas() { return !stockAreas().isEmpty(); }

    /** The stock app's channel areas (its zone names). */
    public List<String> stockAreas() {
        File db = stockDb();
        return db == null ? new ArrayList<>() : ChannelStore.stockAreas(db);
    }

    public boolean stockImportsChannelsOnly() { return !stockHasAreas(); }

    /** Reads the stock app's channels (of one area, or all) into the store. */
    public String reimportFromStock(String area) {
        File db = stockDb();
        if (db == null) return Txt.s(R.string.service_import_failed);
        try {
            int[] r = store.importStock(db, area);
            fire(Listener::onChannels);
            String msg = r[1] > 0 ? Txt.p(R.plurals.service_imported_tones, r[0], r[0], r[1])
                    : Txt.p(R.plurals.service_imported, r[0], r[0]);
            history("chan", msg);
            if (current == null && ready) stepChannel(1);
            return msg;
        } catch (Exception e) {
            return Txt.s(R.string.service_imported_err, String.valueOf(e.getMessage()));
        } finally {
            db.delete();
        }
    }

    // ===================================================================================
    // Scanning
    // ===================================================================================

    private Scanner scanner;
    private volatile int scanPriority;
    private volatile boolean scanSoftSq;

    private void createScanner() {
        scanner = new Scanner(new Scanner.Host() {
            @Override public List<ChannelStore.Channel> candidates() { return ChannelStore.tunable(zoneChannels()); }
            @Override public ChannelStore.Channel priority() { return scanPriority > 0 ? store.byNumber(scanPriority) : null; }
            @Override public boolean receiving() { return rx && (!softSq.isEnabled() || squelchOpen); }
            @Override public boolean softGated() { return softSq.isEnabled(); }
            @Override public long dwellMs() { return profile.scanDwellMs > 0 ? profile.scanDwellMs : Scanner.DWELL_MS; }
            @Override public void status(boolean scanning, boolean holding, ChannelStore.Channel ch) {
                fireModes();
                refreshSurfaces();
                if (!scanning) history("info", Msg.of(R.string.service_scan_stopped));
            }
            @Override public void tune(ChannelStore.Channel ch) {
                if (scanSoftSq) ch.softSq = true;
                RadioService.this.tune(ch, true);
            }
        });
    }

    public boolean isScanning() { return scanner != null && scanner.isScanning(); }

    public boolean scanning() { return isScanning(); }

    public boolean isScanHolding() { return scanner != null && scanner.isHolding(); }

    /** Starts or stops the scan; returns why it cannot start, or null. */
    public String toggleScan() {
        if (isScanning()) { scanner.stop(); saveTuning(); return null; }
        if (!restriction.adminAllowed("scan")) return Restricted.refused();
        if (!ready) return Txt.s(R.string.service_radio_not_ready);
        if (vfoOn) return Txt.s(R.string.service_scan_vfo_on);
        String why = scanner.start();
        if (why == null) history("info", Msg.of(R.string.service_scanning_zone, zoneName()));
        return why;
    }

    public String skipScanChannel() { return scanner.skipCurrent(); }

    public int scanPriority() { return scanPriority; }

    public void setScanPriority(int number) {
        scanPriority = number;
        prefs.edit().putInt("scanPriority", number).apply();
        fire(Listener::onChannels);
    }

    public boolean scanSoftSq() { return scanSoftSq; }

    public void setScanSoftSq(boolean on) { scanSoftSq = on; prefs.edit().putBoolean("scanSoftSq", on).apply(); }

    // ===================================================================================
    // Squelch, monitor, volume, reception state
    // ===================================================================================

    private volatile boolean monitor, softSqOn;
    private volatile int softSqLevel = 5, volume = 8;
    private volatile long monAckAt, monRefusedAt;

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
        monitor = on;
        ModuleEngine e = engine;
        if (e != null) io.execute(() -> {
            try { e.setMonitor(on); } catch (IOException ex) { log("monitor: " + ex.getMessage()); }
        });
        rxAudio(on || rx);
        fireModes();
    }

    /** The user's monitor switch: also remembered for the next start. */
    public void setMonitorByUser(boolean on) {
        ChannelStore.Channel c = current;
        if (on && c != null && c.isDigital() && engine != null && !engine.dmr())
            history("warn", Msg.of(R.string.service_mon_digital_none));
        setMonitor(on);
        prefs.edit().putBoolean("monitor", on).apply();
    }

    /** Bench: sets a squelch level and reports how the module took it. */
    public String squelchCloseAttempt(int level) {
        ModuleEngine e = engine;
        if (e == null) return Txt.s(R.string.service_radio_not_ready);
        try { e.setSquelch(level); return null; } catch (IOException ex) { return String.valueOf(ex.getMessage()); }
    }

    public boolean softSqOn() { return softSqOn; }

    public int softSqLevel() { return softSqLevel; }

    /** True while the soft squelch is doing its work on this channel. */
    public boolean softSqActive() { return softSq.isEnabled(); }

    public void setSoftSq(boolean on) {
        softSqOn = on;
        prefs.edit().putBoolean("softSq", on).apply();
        ChannelStore.Channel c = current;
        softSq.configure(on || c != null && c.softSq, softSqLevel, c != null && c.rxType == 1 ? 1 : 0,
                c == null ? 0 : c.rxSubCode);
        fireModes();
    }

    public void setSoftSqLevel(int level) {
        softSqLevel = Math.max(1, Math.min(9, level));
        prefs.edit().putInt("softSqLevel", softSqLevel).apply();
        setSoftSq(softSqOn);
    }

    /** Whether the module reports reception by itself (else the meter needs polls). */
    public boolean rxReportsReception() { return profile.rssi || engine instanceof Kv4pEngine; }

    public boolean hearing() { return rx; }

    public boolean rxActive() { return rx; }

    public boolean receivingNow() { return rx && (squelchOpen || monitor); }

    public boolean mcuReceiving() { return rx; }

    public boolean moduleReceiving() {
        ModuleEngine e = engine;
        return e != null && e.sinceModuleReportMs() < 2000 && rx;
    }

    public String receptionLineState() {
        ModuleEngine e = engine;
        return e == null ? "none" : "bytes=" + e.receptionLineBytes() + " sinceReport=" + e.sinceModuleReportMs()
                + " watch=" + receptionWatch.recent();
    }

    public int lastRssi() { return lastRssi; }

    public int rssiNow() { return System.currentTimeMillis() - lastRssiAt < 3000 ? lastRssi : -999; }

    public long lastRssiAt() { return lastRssiAt; }

    public boolean isMuted() { return !playing; }

    public String currentCaller() { return callerId > 0 ? callerName(callerId) : null; }

    public int currentCallerId() { return callerId; }

    public int currentCallerCc() { return callerCc; }

    public int lastCallerId() { return lastCallerId; }

    /** The caller's callsign, from the contacts or the radio-ID database. */
    public String currentCallsign() {
        int id = callerId;
        if (id <= 0) return null;
        ChannelStore.Contact c = store.contactByNumber(id, 0);
        if (c != null && !c.callsign.isEmpty()) return c.callsign;
        RadioIdStore.Record r = radioId() == null ? null : radioId().lookup(id);
        return r == null ? null : r.callsign;
    }

    /** Who the current call goes to: its talkgroup or "private". */
    public String currentTarget() {
        if (callerId <= 0) return null;
        if (callerType == 2) return Txt.s(R.string.service_dmr_all_call, "");
        return callerType == 1 ? talkgroupName(callerTarget) : Txt.s(R.string.service_dmr_private);
    }

    /** A DMR id as a name: contact, radio-ID callsign, or the number. */
    public String callerName(int id) {
        String n = store.contactName(id, 0);
        if (n == null) n = store.contactName(id, 1);
        if (n != null) return n;
        RadioIdStore ri = radioId();
        RadioIdStore.Record r = ri == null ? null : ri.lookup(id);
        return r != null ? r.display() : String.valueOf(id);
    }

    private RadioIdStore radioIdStore;

    public RadioIdStore radioId() {
        if (radioIdStore == null) radioIdStore = new RadioIdStore(this);
        return radioIdStore;
    }

    /** Our DMR id. */
    public int localId() { return prefs.getInt("localId", 0); }

    public void setLocalId(int id) {
        prefs.edit().putInt("localId", id).apply();
        ChannelStore.Channel c = current;
        if (c != null && c.isDigital()) writeChannel(c);
    }

    public boolean mayChangeDmrId() { return restriction.adminAllowed("advanced"); }

    public boolean mayChangeCallsign() { return restriction.adminAllowed("advanced"); }

    /** Sets the station callsign everywhere it is used; false when managed mode forbids it. */
    public boolean setStationCallsign(String call, int ssid) {
        if (!mayChangeCallsign()) return false;
        Station.setCallsign(this, call, ssid);
        if (packet != null) packet.applySettings();
        return true;
    }

    // ===================================================================================
    // Keying: PTT, limits, inhibit, roger
    // ===================================================================================

    private volatile boolean tx, pttHeld;
    private volatile long txStartAt;
    private volatile int txLimit = TxLimit.DEFAULT_S, txLimitOverride;
    private volatile int rogerStyle, voxStop = 1;
    private volatile boolean hwPtt;
    private final Runnable txLimitEnd = () -> {
        if (!pttHeld && !tx) return;
        history("tx", Msg.of(R.string.service_tx_limit_ended, TxLimit.name(effectiveTxLimit())));
        notifyUser(Txt.s(R.string.service_notif_title), Txt.s(R.string.service_tx_limit_ended,
                TxLimit.name(effectiveTxLimit())), true);
        ptt(false);
    };

    public boolean isTransmitting() { return tx; }

    public boolean pttHeld() { return pttHeld; }

    private int effectiveTxLimit() { return TxLimit.effective(txLimit, txLimitOverride); }

    public int txLimitSetting() { return txLimit; }

    /** Sets the transmit time limit in seconds; returns why not, or null. */
    public String setTxLimit(int seconds) {
        if (!restriction.adminAllowed("txlimit")) return Txt.s(R.string.service_txlimit_locked);
        if (seconds != TxLimit.NONE && seconds < TxLimit.MIN_CUSTOM_S)
            return Txt.s(R.string.service_txlimit_minimum, TxLimit.MIN_CUSTOM_S);
        txLimit = TxLimit.valid(seconds);
        prefs.edit().putInt("txLimit", txLimit).apply();
        ModuleEngine e = engine;
        if (e != null) io.execute(() -> {
            try { e.setTot(TxLimit.moduleTot(effectiveTxLimit())); } catch (IOException ex) { log("tot: " + ex.getMessage()); }
        });
        return null;
    }

    /** A limit just for one test session (0 = none). */
    public void setTxLimitOverride(int seconds) { txLimitOverride = seconds; }

    /** Receive only: the profile, managed mode, the channel or the heat says no. */
    public boolean txInhibited() { return txRefusal() != null; }

    private String txRefusal() {
        ChannelStore.Channel c = current;
        if (profile.txBlocked) return Txt.s(R.string.service_tx_untested_profile);
        if (restriction.transmit == 2 || restriction.transmit == 1 && !channelVisible(c))
            return Txt.s(R.string.service_tx_blocked_receive_only);
        if (c == null) return Txt.s(R.string.service_no_tunable_channel);
        if (ChannelStore.receiveOnly(c)) return Txt.s(R.string.service_tx_receive_only);
        if (!DeviceProfile.inBands(txHz(c))) return Txt.s(R.string.service_tx_out_of_band, Txt.freqMhz(txHz(c), 4));
        if (ThermalGuard.batteryC(this) >= 55) return Txt.s(R.string.service_heat_stop);
        ModuleEngine e = engine;
        if (e instanceof Kv4pEngine) return ((Kv4pEngine) e).txRefusal();
        return null;
    }

    /** Keys or releases the transmitter; refusals become a history line. */
    public void ptt(boolean down) {
        if (down) {
            if (pttHeld) return;
            String why = firmwareLoading() ? Txt.s(R.string.service_fw_busy)
                    : !isReady() ? Txt.s(R.string.service_radio_not_ready) : txRefusal();
            if (why != null) {
                history("warn", why);
                return;
            }
            pttHeld = true;
            if (scanning()) scanner.stop();
            keyUp();
        } else {
            if (!pttHeld) return;
            pttHeld = false;
            keyDown();
        }
        refreshSurfaces();
    }

    private void keyUp() {
        ModuleEngine e = engine;
        AudioBackend a = audio;
        txStartAt = System.currentTimeMillis();
        long limit = TxLimit.limitMs(effectiveTxLimit());
        if (ThermalGuard.batteryC(this) >= 45) {
            limit = limit > 0 ? Math.min(limit, 60_000) : 60_000;
            history("warn", Msg.of(R.string.service_heat_cap));
        }
        ui.removeCallbacks(txLimitEnd);
        if (limit > 0) ui.postDelayed(txLimitEnd, limit);
        io.execute(() -> {
            try {
                if (a != null && profile.appTxAudio()) audioStartResult = a.startTx();
                e.ptt(true);
            } catch (IOException ex) {
                log("ptt: " + ex.getMessage());
                history("warn", Msg.of(R.string.service_tx_module_timeout));
            }
        });
        txStarted();
    }

    private void keyDown() {
        ModuleEngine e = engine;
        AudioBackend a = audio;
        ui.removeCallbacks(txLimitEnd);
        short[] roger = rogerStyle > 0 ? rogerPcm(rogerStyle) : null;
        io.execute(() -> {
            try {
                if (a != null && roger != null) a.playPcm(roger);
                if (a != null) a.stopTx();
                if (e != null) e.ptt(false);
            } catch (IOException ex) {
                log("unkey: " + ex.getMessage());
                history("warn", Msg.of(R.string.service_tx_release_again));
            }
        });
        txStopped();
    }

    private void txStarted() {
        if (tx) return;
        tx = true;
        if (coverage != null && coverageLogging) coverage.onTxStart();
        fire(l -> l.onTx(true));
        refreshSurfaces();
    }

    private void txStopped() {
        if (!tx) return;
        tx = false;
        long secs = (System.currentTimeMillis() - txStartAt + 500) / 1000;
        if (coverage != null && coverageLogging) coverage.onTxEnd();
        ChannelStore.Channel c = current;
        history("tx", Msg.of(R.string.service_tx_voice_done, c == null ? "" : c.name, secs));
        if (pttHeld && txStartAt > 0) { pttHeld = false; history("warn", Msg.of(R.string.service_tx_still_on)); }
        fire(l -> l.onTx(false));
        refreshSurfaces();
    }

    /** Transmits a prepared tone or voice buffer (8 kHz) with the key held around it. */
    boolean transmitPcm(short[] pcm, String label, Runnable then) {
        if (txInhibited() || !isReady() || tx) {
            if (then != null) ui.post(then);
            return false;
        }
        ModuleEngine e = engine;
        AudioBackend a = audio;
        pttHeld = true;
        txStarted();
        io.execute(() -> {
            try {
                e.ptt(true);
                SystemClock.sleep(Math.max(150, profile.txAudioLeadMs));
                if (a != null) a.playPcm(pcm);
                SystemClock.sleep(Math.max(50, profile.txAudioTailMs));
                e.ptt(false);
                history("tx", Msg.of(R.string.service_tx_label_done, label));
            } catch (IOException ex) {
                log("transmit: " + ex.getMessage());
            } finally {
                pttHeld = false;
                ui.post(() -> { txStopped(); if (then != null) then.run(); });
            }
        });
        return true;
    }

    public boolean hwPtt() { return hwPtt; }

    /** Whether the radio's own PTT line keys us (profiles with a PTT node). */
    public void setHwPtt(boolean on) { hwPtt = on; prefs.edit().putBoolean("hwPtt", on).apply(); }

    public int rogerStyle() { return rogerStyle; }

    public void setRogerStyle(int style) { rogerStyle = style; prefs.edit().putInt("roger", style).apply(); }

    /** None, beep, two-tone, Morse K. */
    public static String[] rogerNames() {
        return new String[]{Txt.s(R.string.common_off), Txt.s(R.string.service_roger_beep),
                Txt.s(R.string.service_roger_two_tone), Txt.s(R.string.service_roger_morse_k)};
    }

    /** The roger sound, 8 kHz. */
    static short[] rogerPcm(int style) {
        if (style == 3) return com.zalbemex.radio.coverage.Morse.pcm("K", 20, 800);
        int[][] parts = style == 2 ? new int[][]{{1200, 120}, {800, 120}} : new int[][]{{1000, 180}};
        int n = 0;
        for (int[] p : parts) n += p[1] * 8;
        short[] out = new short[n];
        int o = 0;
        for (int[] p : parts) for (int i = 0; i < p[1] * 8; i++, o++)
            out[o] = (short) (Math.sin(2 * Math.PI * p[0] * i / 8000.0) * 9000 * Math.min(1, Math.min(i, p[1] * 8 - i) / 80.0));
        return out;
    }

    /** Plays a roger sound on the phone. */
    public static void previewRoger(int style) {
        if (style <= 0) return;
        short[] pcm = rogerPcm(style);
        new Thread(() -> {
            android.media.AudioTrack t = new android.media.AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                    android.media.AudioFormat.CHANNEL_OUT_MONO, android.media.AudioFormat.ENCODING_PCM_16BIT,
                    pcm.length * 2, android.media.AudioTrack.MODE_STATIC);
            t.write(pcm, 0, pcm.length);
            t.play();
            SystemClock.sleep(pcm.length / 8 + 100);
            t.release();
        }, "roger").start();
    }

    public int voxStop() { return voxStop; }

    public void setVoxStop(int v) { voxStop = v; prefs.edit().putInt("voxStop", v).apply(); }

    /** Off, then 1-3 s of silence that ends a hands-free transmission. */
    public static String[] voxNames() {
        return new String[]{Txt.s(R.string.common_off), Txt.s(R.string.service_vox_seconds, 1),
                Txt.s(R.string.service_vox_seconds, 2), Txt.s(R.string.service_vox_seconds, 3)};
    }

    /** Browser talk: the browser's audio is the transmit source while held. */
    public void pttFromWeb(boolean down, com.zalbemex.radio.web.WebTxFeed feed) {
        AudioBackend a = audio;
        if (a != null) a.setTxFeed(down ? feed : null);
        ptt(down);
    }

    /** Keys the current channel briefly to see a repeater answer; returns the result. */
    public String keyupTest() {
        ChannelStore.Channel c = current;
        if (c == null || txHz(c) == c.rxFreq) return Txt.s(R.string.service_keyup_needs_repeater);
        if (!coverageLogging) return Txt.s(R.string.service_keyup_needs_coverage);
        if (c.isDigital()) return Txt.s(R.string.service_keyup_dmr);
        if (!Station.callsignSet(this)) return Txt.s(R.string.service_keyup_needs_callsign);
        transmitPcm(com.zalbemex.radio.coverage.Morse.pcm(Station.callsign(this), 20, 800), "keyup", null);
        return null;
    }
    // ===================================================================================
    // DMR texts and conversations
    // ===================================================================================

    /** The text being sent now (store id), or -1. */
    private volatile long sendingId = -1;
    private volatile int sendingPeer, sendingType;
    private final ArrayDeque<Object[]> smsQueue = new ArrayDeque<>();
    private volatile String watchedThread = "";
    private final Runnable smsTimeout = () -> smsDone(3);

    /** Why texts cannot go out now, or null. */
    public String textRefusal() {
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
        List<String> parts = com.solravio.TextParts.split(text);
        if (parts == null) parts = Collections.singletonList(text);
        for (String p : parts) {
            long id = store.addMessage(to.number, to.type, true, p, 0, localId());
            synchronized (smsQueue) { smsQueue.addLast(new Object[]{id, to.number, to.type, p}); }
        }
        if (watchedThread.isEmpty()) fire(l -> l.onSms(to.number, to.type, null));
        nextSms();
    }

    /** Sends the next queued text once the previous one has its answer. */
    private void nextSms() {
        Object[] q;
        synchronized (smsQueue) {
            if (sendingId >= 0 || smsQueue.isEmpty()) return;
            q = smsQueue.removeFirst();
            sendingId = (Long) q[0];
        }
        sendingPeer = (Integer) q[1];
        sendingType = (Integer) q[2];
        String why = textRefusal();
        if (why != null) { history("sms", why); smsDone(2); return; }
        ModuleEngine e = engine;
        io.execute(() -> {
            try {
                if (!benchNoSendPause) SystemClock.sleep(300);
                e.sendSms(sendingType == 1 ? 1 : sendingType == 2 ? 2 : 0, sendingPeer, sendingPeer, (String) q[3]);
                ui.postDelayed(smsTimeout, 20_000);
            } catch (IOException ex) {
                log("sms: " + ex.getMessage());
                ui.post(() -> smsDone(2));
            }
        });
    }

    private void smsResult(boolean ok) {
        ui.post(() -> smsDone(ok ? (sendingType == 0 ? 1 : 4) : 2));
        fire(l -> l.onSmsResult(ok));
    }

    /** The text in flight ended with this status (1 delivered, 2 failed, 3 no answer, 4 sent). */
    private void smsDone(int status) {
        ui.removeCallbacks(smsTimeout);
        long id = sendingId;
        if (id < 0) return;
        store.setMessageStatus(id, status);
        sendingId = -1;
        int peer = sendingPeer, type = sendingType;
        fire(l -> l.onSms(peer, type, null));
        nextSms();
    }

    /** A text arrived (from the module, or injected on the bench). */
    private void onSmsReceived(int from, int type, String text) {
        ChannelStore.Contact c = store.contactByNumber(from, 0);
        store.addMessage(from, type, false, text, 1, from);
        String who = callerName(from);
        ChannelStore.Channel ch = current;
        history("sms", ch == null ? Msg.of(R.string.service_sms_from, who, text)
                : Msg.of(R.string.service_sms_from_on, who, ch.name, text));
        fire(l -> l.onSms(from, type, text));
        String key = "d:" + from + ":" + type;
        if (!conversationMuted(key)) {
            CarMessages.dmr(this, from, type == 1 ? (ch == null ? 0 : ch.txContact) : 0, who, text);
            if (!watchedThread.equals(key) && !inCar) notifyUser(Txt.s(R.string.service_sms_from, who, ""), text, true);
        }
        if (c != null) store.contactHeard(c.id, System.currentTimeMillis(), "sms", text, Double.NaN, Double.NaN);
        onFormText(who, text, "dmr");
    }

    /** Bench: a received text as the module would report it. */
    public void sms(int type, int from, String text) { onSmsReceived(from, type, text); }

    public long sendingTextId() { return sendingId; }

    public boolean sendingIn(ChannelStore.Conversation g) {
        return sendingId >= 0 && "dmr".equals(transport(g)) && g.peer == sendingPeer && g.type == sendingType;
    }

    private static String transport(ChannelStore.Conversation g) {
        return g.transport == null || g.transport.isEmpty() ? "dmr" : g.transport;
    }

    /** Failed and unanswered outgoing texts can be sent again. */
    public static boolean resendable(ChannelStore.Message m) { return m.outgoing && (m.status == 2 || m.status == 3); }

    public String resendSms(long messageId) {
        ChannelStore.Message m = store.message(messageId);
        if (m == null || !resendable(m)) return Txt.s(R.string.service_nothing_to_send);
        String why = textRefusal();
        if (why != null) return why;
        store.setMessageStatus(messageId, 0);
        synchronized (smsQueue) { smsQueue.addLast(new Object[]{messageId, m.peer, m.type, m.text}); }
        nextSms();
        return null;
    }

    public List<ChannelStore.Conversation> conversations() { return store.conversations(); }

    public List<ChannelStore.Conversation> searchMessages(String q) { return store.searchMessages(q); }

    public int deleteConversations(List<ChannelStore.Conversation> list) {
        int n = 0;
        for (ChannelStore.Conversation g : list)
            if (clearAllowed(messageOwner(transport(g)))) n += store.deleteConversation(g);
        return n;
    }

    /** Deletes messages of one thread; -1 when managed mode forbids it. */
    public int deleteThreadMessages(ChannelStore.Conversation g, List<Long> ids) {
        if (!clearAllowed(messageOwner(transport(g)))) return -1;
        List<Long> keep = new ArrayList<>(ids);
        keep.remove(Long.valueOf(sendingId));
        return store.deleteMessages(g, keep);
    }

    public void markConversationRead(ChannelStore.Conversation g, boolean read) {
        if ("dmr".equals(transport(g))) store.markDmrRead(g.peer, g.type, read);
        else if (read) store.markThreadRead(g.threadKey);
    }

    /** The clear scope of a transport's messages. */
    public static String messageOwner(String transport) {
        return "page".equals(transport) ? "pocsag" : "m17".equals(transport) ? "m17" : "dmrtext";
    }

    /** The thread the user has open ("" for none): its texts raise no notice. */
    public void watchingThread(String key) { watchedThread = key == null ? "" : key; }

    private java.util.Set<String> keySet(String pref) { return new java.util.HashSet<>(prefs.getStringSet(pref, new java.util.HashSet<>())); }

    private void keySet(String pref, String key, boolean on) {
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
        String body = text == null || text.trim().isEmpty() ? "SOS" : text.trim();
        Location l = lastKnownLocation();
        if (l != null) body += String.format(Locale.US, " %.5f,%.5f", l.getLatitude(), l.getLongitude());
        List<String> done = new ArrayList<>();
        if (!isReady()) { r.text = Txt.s(R.string.service_sos_radio_off); return r; }
        if (txInhibited()) { r.text = Txt.s(R.string.service_sos_receive_only); return r; }
        if (textRefusal() == null) {
            if (to <= 0 && toType != 2) { r.text = Txt.s(R.string.service_sos_choose_recipient); return r; }
            ChannelStore.Contact c = new ChannelStore.Contact();
            c.number = to > 0 ? to : 0xFFFFFF;
            c.type = toType;
            c.name = toName;
            sendSms(c, body);
            done.add(Txt.s(l == null ? R.string.service_sos_text_sent_no_fix : R.string.service_sos_text_sent,
                    toName.isEmpty() ? String.valueOf(to) : toName));
        }
        PacketEngine p = packet;
        if (p != null && modeAllowed("emergency") && p.callsignSet()) {
            if (l != null && p.sendBeacon() == null) done.add(Txt.s(R.string.service_sos_aprs_position_sent));
            if (p.sendStatus(body) == null) done.add(Txt.s(R.string.service_sos_aprs_status_sent));
        } else if (done.isEmpty()) {
            r.text = Txt.s(R.string.service_sos_no_packet);
            return r;
        }
        r.sent = !done.isEmpty();
        r.text = r.sent ? String.join("\n", done) : Txt.s(R.string.service_sos_not_sent);
        if (r.sent) history("alert", Msg.of(R.string.service_sos_history, body));
        return r;
    }

    private com.solravio.FormStore forms;

    public com.solravio.FormStore forms() {
        if (forms == null) forms = new com.solravio.FormStore(this);
        return forms;
    }

    /**
     * Sends or saves a form: "winlink" as a message, "aprs" as numbered APRS messages, "dmr" as
     * texts to c, "save" only into the form store. Returns why not, or null.
     */
    public String sendForm(Forms.Form f, String via, String to, ChannelStore.Contact c) {
        if (!modeAllowed("forms")) return Restricted.refused();
        com.solravio.FormStore.Row row = new com.solravio.FormStore.Row();
        row.ts = System.currentTimeMillis();
        row.outgoing = true;
        row.form = f;
        row.via = via;
        row.peer = to == null ? "" : to.trim();
        String err = null;
        switch (via) {
            case "save": row.status = "saved"; break;
            case "winlink":
                if (row.peer.isEmpty()) return Txt.s(R.string.service_form_need_address);
                err = winlink().compose(row.peer, "", Forms.title(f.kind) + " " + f.id, Forms.text(f));
                break;
            case "aprs": {
                PacketEngine p = packet;
                if (p == null || !p.callsignSet()) return Txt.s(R.string.service_form_need_callsign);
                if (row.peer.isEmpty()) return Txt.s(R.string.service_form_need_address);
                for (String chunk : Forms.split(f, 67)) if (err == null) err = p.sendMessage(row.peer, chunk);
                break;
            }
            case "dmr": {
                if (c == null) return Txt.s(R.string.service_form_need_contact);
                err = textRefusal();
                if (err == null) for (String chunk : Forms.split(f, com.solravio.TextParts.MAX_CHARS)) sendSms(c, chunk);
                row.peer = c.name;
                break;
            }
            default: return Txt.s(R.string.service_form_open);
        }
        if (err != null) return err;
        if (row.status.isEmpty()) row.status = "sent";
        forms().save(row);
        return null;
    }

    /** A form arrived as text (DMR, APRS or Winlink); stored once it is whole. */
    public void onFormText(String from, String text, String via) {
        Forms.Form f = formAssembler.add(from, text, System.currentTimeMillis());
        if (f == null) return;
        com.solravio.FormStore.Row row = new com.solravio.FormStore.Row();
        row.ts = System.currentTimeMillis();
        row.form = f;
        row.peer = from;
        row.via = via;
        row.status = "received";
        forms().save(row);
        String subject = Forms.title(f.kind);
        history("info", Msg.of(R.string.service_form_from_subject, from, subject));
        notifyUser(Txt.s(R.string.service_form_notify_title), Txt.s(R.string.service_form_from, from), true);
    }

    private final Forms.Assembler formAssembler = new Forms.Assembler();
}
