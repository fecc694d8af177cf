/*
 * Connects a RadioService to an embedded WebServer: it keeps the web settings in the private "web"
 * preferences, starts and stops the HTTP and HTTPS listeners, serves assets, and forwards radio
 * events to connected browsers as typed JSON pushes through pub. start builds a server from the
 * current port and PIN plus a session store kept as JSON in the same preferences, then registers
 * the event listener on the main thread and starts a daemon ticker thread; stop undoes each of
 * these. The server field is volatile and copied into a local before each use, so a caller racing
 * with stop sees either a live server or null. Mode-meter inputs (mmRx, mmTx, mmGate) are
 * refreshed from listener callbacks and decide when an RSSI poll is scheduled on the main handler.
 */
package com.zalbemex.radio.web;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import com.solravio.ActivityStats;
import com.solravio.CallLookup;
import com.solravio.Conditions;
import com.solravio.DtmfRemote;
import com.solravio.ExamPool;
import com.solravio.FmSats;
import com.solravio.FormStore;
import com.solravio.Forms;
import com.solravio.FoxHunt;
import com.solravio.Ft8Station;
import com.solravio.Logbook;
import com.solravio.M17Sig;
import com.solravio.Maidenhead;
import com.solravio.MorseTrainer;
import com.solravio.NetFinder;
import com.solravio.NetStore;
import com.solravio.PageReply;
import com.solravio.Parrot;
import com.solravio.Pota;
import com.solravio.SatTrack;
import com.solravio.Satellites;
import com.solravio.Sgp4;
import com.solravio.TextParts;
import com.solravio.VoiceKeyer;
import com.zalbemex.About;
import com.zalbemex.Backup;
import com.zalbemex.BandScope;
import com.zalbemex.CaptionModelSlot;
import com.zalbemex.ChannelStore;
import com.zalbemex.CustomPttKey;
import com.zalbemex.DeviceProfile;
import com.zalbemex.DualBand;
import com.zalbemex.FirmwareUpdateCheck;
import com.zalbemex.FirmwareVariantCheck;
import com.zalbemex.HistoryQuery;
import com.zalbemex.Kv4pSecond;
import com.zalbemex.M17KnownKeys;
import com.zalbemex.M17Station;
import com.zalbemex.ModeMeter;
import com.zalbemex.NetWatch;
import com.zalbemex.PacketEngine;
import com.zalbemex.PacketFinder;
import com.zalbemex.PacketLevel;
import com.zalbemex.PagerStation;
import com.zalbemex.PhoneNotices;
import com.zalbemex.R;
import com.zalbemex.RadioNotes;
import com.zalbemex.RadioService;
import com.zalbemex.RangeStation;
import com.zalbemex.RecordingDecodeJob;
import com.zalbemex.Restricted;
import com.zalbemex.RootSetup;
import com.zalbemex.RxGroupList;
import com.zalbemex.Scheduler;
import com.zalbemex.SignalMeter;
import com.zalbemex.SstvCombine;
import com.zalbemex.Station;
import com.zalbemex.TalkgroupOverride;
import com.zalbemex.TranscriptionClient;
import com.zalbemex.TxLimit;
import com.zalbemex.Updater;
import com.zalbemex.VoskCaptions;
import com.zalbemex.radio.coverage.CoverageExport;
import com.zalbemex.radio.coverage.CoverageMath;
import com.zalbemex.radio.coverage.CoverageStore;
import com.zalbemex.radio.coverage.Prediction;
import com.zalbemex.radio.coverage.RangeFit;
import com.zalbemex.radio.dsp.ToneTable;
import com.zalbemex.radio.i18n.Msg;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.pkt.AprsTally;
import com.zalbemex.radio.pkt.Ax25Session;
import com.zalbemex.radio.pkt.PacketStore;
import com.zalbemex.radio.pkt.SSTVEncoder;
import com.zalbemex.radio.pkt.StationsGpx;
import com.zalbemex.radio.region.Region;
import com.zalbemex.radio.repeaters.GeoUtil;
import com.zalbemex.radio.repeaters.RepeaterModels;
import com.zalbemex.radio.repeaters.RepeaterPlanner;
import com.zalbemex.radio.repeaters.RepeaterService;
import com.zalbemex.radio.ui.ActivityDialog;
import com.zalbemex.radio.ui.ChannelEditorView;
import com.zalbemex.radio.ui.ChannelHistoryDialog;
import com.zalbemex.radio.ui.ContactEditor;
import com.zalbemex.radio.ui.HelpView;
import com.zalbemex.radio.ui.HistoryDialog;
import com.zalbemex.radio.ui.LastHeardDialog;
import com.zalbemex.radio.ui.MediaDialogs;
import com.zalbemex.radio.ui.MorseTrainerDialog;
import com.zalbemex.radio.ui.OrbitGlobeView;
import com.zalbemex.radio.ui.PktDialog;
import com.zalbemex.radio.ui.RepeatersDialog;
import com.zalbemex.radio.ui.RxListEditor;
import com.zalbemex.radio.winlink.B2Message;
import com.zalbemex.radio.winlink.RmsList;
import com.zalbemex.radio.winlink.Winlink;
import com.zalbemex.radio.winlink.WinlinkStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wires the radio service to the WebServer: settings, the server lifecycle, and the
 * events pushed to connected browsers.
 */
public final class WebHost {

    private final RadioService svc;
    /**
     * Main-thread handler: listener registration, listener removal and the delayed RSSI polls all
     * go through it, so they run in the order they were posted.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Null while stopped; it is assigned only after a successful bind in start and cleared first
     * in stop.
     */
    private volatile WebServer server;
    /**
     * The web-tick thread; stop interrupts it and clears this field.
     */
    private volatile Thread ticker;

    public WebHost(RadioService svc) {
        this.svc = svc;
    }

    // Created lazily on first use.
    private volatile PhoneStats phone;
    /**
     * Built from svc on the first call and reused after that.
     */
    private PhoneStats phone() {
        if (phone == null) phone = new PhoneStats(svc);
        return phone;
    }

    // ---- settings ------------------------------------------------------------

    private SharedPreferences prefs() {
        // Fetched on every call rather than cached, so a value written by apply() anywhere is seen
        // at once by the next read.
        return svc.getSharedPreferences("web", Context.MODE_PRIVATE);
    }

    public boolean enabled() {
        // Only the remembered flag, false until setEnabled(true) runs; reading it starts nothing.
        return prefs().getBoolean("enabled", false);
    }

    /** Whether the page may key the radio. Off by default. */
    public boolean allowTx() {
        return prefs().getBoolean("tx", false);
    }

    public void setAllowTx(boolean allowed) {
        // apply() updates the in-memory value immediately and writes to disk in the background.
        prefs().edit().putBoolean("tx", allowed).apply();
    }

    // ---- sharing the device location with the web page ----

    static final boolean SHOW_POSITION_DEFAULT = true;

    public boolean showPosition() {
        // Defaults to true when the operator has never chosen.
        return prefs().getBoolean("pos", SHOW_POSITION_DEFAULT);
    }

    public void setShowPosition(boolean on) {
        prefs().edit().putBoolean("pos", on).apply();
    }

    /**
     * Where to say things are from: {@code {lat, lon, fixTime}}, or null when the
     * position is not shared, not allowed by the administrator, or not known.
     */
    double[] sharedPosition() {
        // Three gates checked in order: the operator setting, the administrator's "position"
        // permission, and a known fix; any failure gives null.
        if (!showPosition()) return null;
        if (!svc.adminAllowed("position")) return null;
        Location l = svc.lastKnownLocation();
        if (l == null) return null;
        // Latitude and longitude are rounded before they leave the device, while the fix time is
        // kept whole in the double; a millisecond timestamp fits exactly.
        return new double[] { round3(l.getLatitude()), round3(l.getLongitude()), l.getTime() };
    }

    /** Rounds to three decimals, about 100 m in latitude. */
    static double round3(double v) {
        // Example: 51.50749 becomes 51507.49, rounds to 51507 and returns 51.507; -12.3455 becomes
        // -12345.5, which Math.round takes up to -12345, giving -12.345.
        return Math.round(v * 1000.0) / 1000.0;
    }

    static final boolean SAT_LOOK_NEEDS_POSITION = true;

    /** True when the ISS APRS frequency lies in this device's bands. */
    private boolean issBeaconOffered() {
        // The band check uses whatever frequency Satellites.issHz returns for the "issAprs" key,
        // with 437825000 passed along as its third argument.
        return DeviceProfile.inBands(Satellites.issHz(svc, "issAprs", 437825000L));
    }

    /**
     * Why a gateway address or message cannot be used, or null when it can: a phone
     * gateway needs at least ten digits, an e-mail gateway an '@', and the gateway
     * text may not run more than 67 characters.
     */
    static String gatewayProblem(boolean sms, String address, String body) {
        // Only digits are counted, so "+1 (555) 123-4567" has 11 and passes; an SMS address is
        // checked only for digits and an e-mail address only for an '@'.
        if (sms && address.replaceAll("[^0-9]", "").length() < 10)
            return Txt.s(R.string.packet_pkt_gw_err_phone);
        if (!sms && !address.contains("@"))
            return Txt.s(R.string.packet_pkt_gw_err_email);
        // The length limit applies to the composed gateway text, not to the address alone;
        // composed text of 70 characters gives over = 3 and a plural message carrying 3.
        int over = PktDialog.gatewayText(sms, address, body).length() - 67;
        return over > 0 ? Txt.p(R.plurals.packet_pkt_gw_too_long, over, over) : null;
    }

    /** The position block: whether it is shared and, if so, where and when. */
    static JSONObject positionJson(double[] pos) {
        try {
            // "shared" is always present; lat, lon and ts are added only with a position, and ts
            // is cast back to a long from its double slot.
            JSONObject j = new JSONObject().put("shared", pos != null);
            if (pos != null) j.put("lat", pos[0]).put("lon", pos[1]).put("ts", (long) pos[2]);
            return j;
        } catch (JSONException e) { return new JSONObject(); }
    }

    /**
     * Add distance and compass bearing to {@code target}, from a shared position.
     * Nothing is added without one, or when the target has no coordinates.
     */
    static void putDistance(JSONObject target, double[] me,
                             double lat, double lon) throws JSONException {
        // A target at exactly 0,0 counts as having no coordinates and gets no distance.
        if (me == null || (lat == 0 && lon == 0)) return;
        double m = GeoUtil.haversineMeters(me[0], me[1], lat, lon);
        // Adding 360 before the modulo folds a negative bearing into range (-90 gives 270);
        // rounding after the modulo can still give 360 (359.7 rounds to 360), which compass8 maps
        // to N.
        int bearing = (int) Math.round((GeoUtil
                .bearingDegrees(me[0], me[1], lat, lon) + 360.0) % 360.0);
        target.put("distText", GeoUtil.dist(m))
                .put("bearing", bearing)
                .put("compass", compass8(bearing));
    }

    static String compass8(int degrees) {
        String[] names = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };
        // The double modulo maps negatives into 0..359 (-45 gives 315, index 7, NW); dividing by
        // 45 and rounding picks the nearest sector, so 22 gives N and 23 gives NE, and 350 rounds
        // to 8, which % 8 wraps back to N.
        return names[(int) Math.round((((degrees % 360) + 360) % 360) / 45.0) % 8];
    }

    public int port() {
        // Defaults to 8080 when no port is stored.
        return prefs().getInt("port", DEFAULT_PORT);
    }

    /** The session PIN: generated once and kept. */
    public String pin() {
        // The first call draws and stores a PIN; every later call returns that stored value until
        // newPin or setOwnPin replaces it.
        String p = prefs().getString("pin", null);
        if (p == null) {
            p = WebServer.newPin();
            prefs().edit().putString("pin", p).apply();
        }
        return p;
    }

    /** Replace the PIN with a newly drawn one. */
    public void newPin() {
        setPin(WebServer.newPin());
    }

    /**
     * Use the operator's own PIN. Returns false, changing nothing, when WebServer
     * does not accept it.
     */
    public boolean setOwnPin(String pin) {
        // WebServer.ownPin returns the PIN to store, or null to refuse; only a non-null result is
        // saved.
        String p = WebServer.ownPin(pin);
        if (p == null) return false;
        setPin(p);
        return true;
    }

    /** The one place the PIN is replaced — generating, and accepting the operator's own. */
    private void setPin(String pin) {
        // Sessions issued under the old PIN are dropped.
        prefs().edit().putString("pin", pin).remove("sessions").apply();
        // The PIN and the cleared session map are written in one edit, so the restarted server's
        // SessionStore.load finds no old sessions; a stopped server needs no restart because start
        // reads pin() afresh.
        if (running()) {            // the listener holds the old one in memory
            stop();
            start();
        }
    }

    public boolean running() {
        WebServer s = server;
        // Needs both a server object and its own running state, so a server that failed to bind or
        // has stopped reports false.
        return s != null && s.running();
    }

    public int clients() {
        WebServer s = server;
        // Zero while stopped.
        return s == null ? 0 : s.clients();
    }

    /** Browsers playing live received audio. */
    public int listeners() {
        WebServer s = server;
        return s == null ? 0 : s.audioClients();
    }

    /** Send received audio to the browsers listening. */
    public void rxAudio(byte[] pcm16k, int n) {
        WebServer s = server;
        // Audio is dropped when no server exists; n is passed through as the count of data in the
        // buffer.
        if (s != null) s.publishAudio(pcm16k, n);
    }

    /** The last reason {@link #start()} failed, or null. */
    private volatile String lastError;
    /**
     * Set by a failed start and cleared by a successful one.
     */
    public String lastError() { return lastError; }

    /**
     * Turn the listener on or off and remember it. Returns a failure message or null.
     * Turning it on is refused while the administrator has not allowed the web listener.
     */
    public String setEnabled(boolean on) {
        // Only enabling is refused; disabling is always stored and always stops the listener.
        if (on && !svc.adminAllowed("web")) return Restricted.refused();
        // The flag is stored before start runs, so it stays on even when the bind fails and the
        // failure text is returned.
        prefs().edit().putBoolean("enabled", on).apply();
        if (on) return start();
        stop();
        return null;
    }

    /** Start listening. Returns a failure message, or null when running. */
    public synchronized String start() {
        // Synchronized with stop so a start and a stop never interleave; a running server is left
        // as it is and counts as success.
        if (running()) return null;
        // Sessions are token-to-long pairs kept as one JSON object under "sessions"; load returns
        // the pairs read before any parse error, and save replaces the whole stored object.
        WebServer s = new WebServer(port(), pin(), this::asset, this::api, new WebServer.SessionStore() {
            @Override public Map<String, Long> load() {
                Map<String, Long> out = new HashMap<>();
                try {
                    JSONObject o = new JSONObject(
                            prefs().getString("sessions", "{}"));
                    for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                        String tok = it.next();
                        out.put(tok, o.getLong(tok));
                    }
                } catch (Exception ignored) { }
                return out;
            }
            @Override public void save(Map<String, Long> sessions) {
                prefs().edit().putString("sessions", new JSONObject(sessions).toString())
                        .apply();
            }
        });
        try {
            // On a bind failure the server field is left untouched, so running() stays false;
            // String.valueOf turns a null exception message into "null" rather than failing.
            s.start();
        } catch (Exception e) {
            // Report the bind failure with its message.
            lastError = Txt.s(R.string.web_server_port_error, port(), String.valueOf(e.getMessage()));
            return lastError;
        }
        // The field is published only after the bind works, so pushes and counts never reach an
        // unbound server.
        server = s;
        lastError = null;

        // The talk socket path gets a fresh TalkSession for each connection.
        s.webSocket("/api/ws/talk", (req, peer) -> new TalkSession(req, peer));

        // HTTPS as well; if it fails, the plain listener keeps running.
        try {
            // A TLS failure is recorded in tlsError and logged, and the plain listener keeps
            // serving.
            s.startTls(TLS_PORT, WebTls.serverFactory());
            tlsError = null;
        } catch (Exception e) {
            tlsError = String.valueOf(e.getMessage());
            Log.w("WebHost", "https: " + e);
        }

        // The mode meter is seeded from the service's current receive and transmit state before
        // the listener is added, so it is right before the first event arrives.
        ui.post(() -> {
            mmRx = svc.hearing();
            mmTx = svc.isTransmitting();
            svc.addListener(events);
            mmUpdate();
        });
        Thread t = new Thread(this::tick, "web-tick");
        // A daemon thread does not keep the process alive on its own.
        t.setDaemon(true);
        ticker = t;
        t.start();
        return null;
    }

    public synchronized void stop() {
        WebServer s = server;
        // The field is cleared before the server stops, so pushes and counts racing with shutdown
        // see null at once.
        server = null;
        if (s != null) s.stop();
        Thread t = ticker;
        ticker = null;
        if (t != null) t.interrupt();
        // The removal is posted through the same handler as start's registration, so it runs after
        // that registration when both are queued.
        ui.post(() -> svc.removeListener(events));
    }

    // ---- HTTPS ----------------------------------------------------------------

    public boolean tlsRunning() {
        WebServer s = server;
        // False while the plain server is stopped, whatever the TLS listener did.
        return s != null && s.tlsRunning();
    }

    /** The last reason the HTTPS listener failed to start, or null. */
    private volatile String tlsError;
    /**
     * Set when startTls throws and cleared when it succeeds.
     */
    public String tlsError() { return tlsError; }

    /** {@code https://} twin of {@link #urls()}, on the TLS port. */
    public List<String> secureUrls() {
        ArrayList<String> out = new ArrayList<>();
        for (String http : urls()) {
            String host = http.replace("http://", "https://").replaceAll(":\\d+$", "");
            out.add(host + ":" + TLS_PORT);
        }
        return out;
    }

    public static final int DEFAULT_PORT = 8080;
    /** HTTPS port. */
    public static final int TLS_PORT = 8443;

    /** The page's address on every site-local IPv4 interface that is up. */
    public List<String> urls() {
        // Only site-local IPv4 addresses (10/8, 172.16/12, 192.168/16) on up, non-loopback
        // interfaces are listed; any exception ends the scan and returns what was gathered so far.
        ArrayList<String> out = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(
                    NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) {
                        // The port is left off the address when it is 80.
                        out.add("http://" + a.getHostAddress() + (port() == 80 ? "" : ":" + port()));
                    }
                }
            }
        } catch (Exception ignored) { }
        return out;
    }

    // ---- assets ---------------------------------------------------------------

    private byte[] asset(String path) throws IOException {
        // Fonts and exam sets are read from their own asset folders, everything else from web/.
        String full = path.startsWith("fonts/") || path.startsWith("exam/")
                ? path : "web/" + path;
        // "fonts/a.ttf" is opened as given and "index.html" as "web/index.html"; a missing file
        // gives null, while other IO errors reach the caller, and the stream is always closed.
        try (InputStream in = svc.getAssets().open(full)) {
            return readAll(in);
        } catch (FileNotFoundException notThere) {
            return null;      // missing asset
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) != -1) if (n > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---- events → push --------------------------------------------------------

    private final RadioService.Listener events = new RadioService.Listener() {
        // Times of the last level, RSSI and spectrum pushes, each used to throttle its own event
        // type.
        private long lastLevel, lastRssi, lastSpec;

        @Override public void onChannel(ChannelStore.Channel c) { pub("channel", channelJson(c)); }
        // Pushes an empty object; the page gets only the event type.
        @Override public void onChannels() { pub("channels", "{}"); }
        @Override public void onStockImportOffer() { pub("stockImport", "{}"); }
        // Sent under the same "channel" type as a real channel, with an empty body.
        @Override public void onNoChannel() { pub("channel", "{}"); }
        @Override public void onRx(boolean rx) {
            pub("rx", "{\"on\":" + rx + "}");
            // The receive state also feeds the mode meter, which is recomputed and pushed.
            mmRx = rx; mmUpdate();
        }
        @Override public void onTx(boolean tx) {
            pub("tx", "{\"on\":" + tx + "}");
            mmTx = tx; mmUpdate();
        }

        @Override public void onRssi(int dbm) {
            // Every reading feeds the mode meter; the push is throttled to one per 400 ms.
            if (svc.profile().rssi) modeMeter.onReading(dbm);
            long now = System.currentTimeMillis();
            if (now - lastRssi < 400) return;
            lastRssi = now;
            pub("rssi", meterJson(dbm).toString());
            pubModeMeter();
        }
        @Override public void onScope(int fromHz, int stepHz, float[] dbm) {
            // A row that fails to build is dropped so that the listener call itself never throws.
            try { pub("scope", scopeRow(fromHz, stepHz, dbm).toString()); } catch (Exception ignored) { }
        }
        /** The scope state, sent together with whether the scope is running. */
        @Override public void onScopeState(String state) {
            try { pub("scopeState", new JSONObject()
                    .put("state", state).put("running", svc.scope().running()).toString()); }
            catch (Exception ignored) { }
        }

        @Override public void onSpectrum(float[] bins) {
            // Throttled to one frame per 80 ms, unless every bin is zero.
            long now = System.currentTimeMillis();
            boolean flat = true;
            for (float v : bins) if (v > 0) { flat = false; break; }
            // All-zero frames bypass the throttle, so a spectrum going quiet is always sent; each
            // frame sent also restarts the 80 ms window.
            if (!flat && now - lastSpec < 80) return;
            lastSpec = now;
            StringBuilder s = new StringBuilder("{\"b\":[");
            for (int i = 0; i < bins.length; i++) {
                if (i > 0) s.append(',');
                // Bins are sent as whole numbers scaled by 100: 0.734 is sent as 73.
                s.append(Math.round(bins[i] * 100));
            }
            pub("spectrum", s.append("]}").toString());
        }
        @Override public void onAudioLevel(int level) {
            long now = System.currentTimeMillis();
            // Level pushes are limited to one per 100 ms; readings in between are dropped.
            if (now - lastLevel < 100) return;
            lastLevel = now;
            pub("level", "{\"amp\":" + level + "}");
        }
        @Override public void onHistory(String line) {
            pub("history", "{\"line\":" + WebServer.quote(line) + "}");
        }
        @Override public void onCaller(String line) {
            lastCallerLine = line;
            pub("caller", "{\"text\":" + WebServer.quote(line) + "}");
        }
        @Override public void onLink(String msg) {
            pub("link", "{\"state\":" + WebServer.quote(msg) + "}");
        }
        @Override public void onLocation(String summary) {
            lastLocation = summary;
            pub("location", "{\"text\":" + WebServer.quote(summary) + "}");
        }
        @Override public void onSms(int from, int type, String message) {
            pub("sms", "{\"from\":" + from + ",\"type\":" + type + ",\"text\":" + WebServer.quote(message) + "}");
        }
        @Override public void onSmsResult(boolean ok) {
            pub("smsResult", "{\"ok\":" + ok + "}");
        }

        // Log lines are not pushed to the page.
        @Override public void onLog(String line) { }
        @Override public void onModes(boolean softSq, int softSqLevel, boolean squelchOpen,
                boolean monitor, boolean record, boolean scanning, boolean holding, String zone) {
            lastOpen = squelchOpen;
            lastHold = holding;
            // The mode meter is gated on the squelch being open while soft squelch is on.
            mmGate = softSq && squelchOpen;
            mmUpdate();
            // reportsRx is read from the service when the push is built, not passed in with the
            // event.
            pub("modes", "{\"softSq\":" + softSq + ",\"softSqLevel\":" + softSqLevel
                    + ",\"squelchOpen\":" + squelchOpen + ",\"monitor\":" + monitor
                    + ",\"record\":" + record + ",\"scanning\":" + scanning
                    + ",\"holding\":" + holding + ",\"reportsRx\":" + svc.rxReportsReception()
                    + ",\"zone\":" + WebServer.quote(zone) + "}");
        }
        @Override public void onCaption(boolean on, String live, String sentence) {
            pub("caption", "{\"enabled\":" + on + ",\"live\":" + WebServer.quote(live)
                    + ",\"sentence\":" + WebServer.quote(sentence) + "}");
        }
    };

    // The latest caller line and location summary.
    private volatile String lastCallerLine = "";
    private volatile String lastLocation = "";

    // ---- mode meter -----------------------------------------------------------

    private final ModeMeter modeMeter = new ModeMeter();
    /**
     * Written from listener callbacks and from start's main-thread post, and read in mmUpdate.
     */
    private volatile boolean mmRx, mmTx, mmGate;
    /**
     * One shared Runnable so removeCallbacks can cancel a poll that is still pending.
     */
    private final Runnable mmRead = this::mmReadNow;

    private final Map<String, RepeaterModels.Repeater> lastRepeaters =
            new ConcurrentHashMap<>();

    private RepeaterService repeaterService;

    private volatile boolean lastOpen, lastHold;

    /** Ask the radio for a signal reading while the meter hears something and a page is connected. */
    private void mmReadNow() {
        // Runs once per post and does not post itself again; a later poll is scheduled only when
        // mmUpdate runs again.
        if (modeMeter.heard() && clients() > 0 && svc.isReady()) {
            svc.pollRssi();
        }
    }

    private void mmUpdate() {
        // When the meter reports a change, any pending poll is cancelled and, if the meter now
        // hears something, a new one is set for 800 ms later; the meter state is pushed in every
        // case.
        if (svc.profile().rssi && modeMeter.update(mmRx, mmTx, svc.softSqActive(), mmGate, svc.rxReportsReception())) {
            ui.removeCallbacks(mmRead);
            if (modeMeter.heard()) {
                ui.postDelayed(mmRead, 800L);
            }
        }
        pubModeMeter();
    }

    private void pubModeMeter() {
        pub("modeMeter", modeMeterJson().toString());
    }

    /** The mode meter's state, or a "no readings" text when the device reports no RSSI. */
    JSONObject modeMeterJson() {
        try {
            // Without RSSI support the same text goes out as both "text" and "aprsText", with an
            // empty bar.
            if (!svc.profile().rssi) {
                String text = ModeMeter.noReadingsText(mmRx);
                return new JSONObject().put("heard", false).put("fill", 0).put("text", text).put("aprsText", text);
            }
            PacketLevel level = svc.packetLevel();
            // When the service has no packet level, 0 and -999 are passed as the time and level.
            return modeMeterJson(modeMeter, level == null ? 0L : level.lastAt(), level == null ? -999 : level.lastDbm());
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    static JSONObject modeMeterJson(ModeMeter meter, long packetAt, int packetDbm) throws JSONException {
        // Static and given all its inputs, so it depends on no WebHost state.
        return new JSONObject().put("heard", meter.heard()).put("fill", ModeMeter.fill(meter.barDbm()))
                .put("text", meter.text()).put("aprsText", meter.text(packetAt, packetDbm));
    }

    private void pub(String type, String json) {
        // Pushes are dropped while no server exists.
        WebServer s = server;
        if (s != null) {
            s.publish(type, json);
        }
    }

    // ---- constants and tables -------------------------------------------------

    public static final int[] VFO_STEPS = { 5000, 6250, 10000, 12500, 25000 };

    // Default quick messages, one per line.
    private static final String DEFAULT_QUICK = "QSL\nCopy, I will call you back\nOn my way\nWhere are you?\nSwitch to the other channel\nAll OK here";

    private static volatile TalkSession talker;

    // Routes and the mode each belongs to.
    static final String[][] ROUTE_MODES = concat(WebRoutes.ROUTE_MODES,
            new String[][]{{"/api/aprs", "aprs"}, {"/api/packet/settings", "aprs"}, {"/api/sstv", "sstv"},
            {"/api/iss", "satellites"}, {"/api/sat", "satellites"}, {"/api/scope", "scope"},
            {"/api/conditions", "conditions"}, {"/api/schedules", "schedules"}, {"/api/logbook", "logbook"},
            {"/api/pota", "pota"}, {"/api/forms", "forms"}, {"/api/winlink", "winlink"}, {"/api/finder", "finder"},
            {"/api/dtmf", "dtmf"}, {"/api/cwid", "morse"}, {"/api/trainer", "morse"}, {"/api/exam", "exam"},
            {"/api/nets", "nets"}, {"/api/keyer", "keyer"}, {"/api/ft8", "ft8"}, {"/api/m17", "m17"},
            {"/api/textmodes", "textmodes"}, {"/api/terminal", "terminal"}, {"/api/pager/pages", "pocsag"},
            {"/api/pager/listen", "pocsag"}, {"/api/captions", "captions"}, {"/api/range", "range"},
            {"/api/coverage/range", "range"}, {"/api/fox", "fox"}, {"/api/aprs/issbeacon", "satellites"}});

    // Routes and the administrator permission each needs.
    static final String[][] ROUTE_ADMIN = concat(WebRoutes.ROUTE_ADMIN,
            new String[][]{{"/api/channel/save", "editChannels"}, {"/api/rxlist", "editChannels"},
            {"/api/channel/delete", "editChannels"}, {"/api/channels/stockimport", "editChannels"},
            {"/api/repeaters/add", "editChannels"}, {"/api/zones/delete", "editZones"},
            {"/api/contacts/delete", "editContacts"}, {"/api/backup", "backup"}, {"/api/backups", "backup"},
            {"/api/restore", "backup"}, {"/api/vfo", "vfo", "="}, {"/api/scan", "scan"}, {"/api/log", "report"},
            {"/api/position", "position"}, {"/api/notices", "notifications"}, {"/api/history/all", "history"}});

    // Routes that clear or delete stored data.
    static final String[][] CLEAR_ROUTES = {{"/api/history/channel", "history", "clear"},
            {"/api/history/channel", "history", "ids"}, {"/api/history/channel", "history", "before"},
            {"/api/history/all", "history", "clear"}, {"/api/history/all", "history", "ids"},
            {"/api/history/all", "history", "filter"}, {"/api/history/all", "history", "before"},
            {"/api/heard/delete", "history", ""}, {"/api/captions/delete", "captions", ""},
            {"/api/aprs/stations/clear", "aprs", ""}, {"/api/aprs/stats/reset", "aprs", ""},
            {"/api/aprs/messages/clear", "aprs", ""}, {"/api/sstv/delete", "sstv", ""}, {"/api/recording", "", ""},
            {"/api/recording/delete", "", ""}, {"/api/logbook/delete", "logbook", ""},
            {"/api/forms", "forms", "action=delete"}, {"/api/winlink", "winlink", "action=delete"},
            {"/api/winlink", "winlink", "action=cleargateways"}, {"/api/finder", "finder", "action=clear"},
            {"/api/nets/delete", "nets", ""}, {"/api/nets/update", "nets", "remove"}, {"/api/ft8", "ft8", "clear"},
            {"/api/textmodes", "textmodes", "clear"}, {"/api/fox", "fox", "clear"}, {"/api/coverage/clear", "", ""},
            {"/api/coverage/range/delete", "range", ""}, {"/api/captions/clear", "captions", ""},
            {"/api/aprs/log/clear", "aprs", ""}, {"/api/dtmf/log/clear", "dtmf", ""}, {"/api/wx/clear", "wx", ""},
            {"/api/m17", "m17", "clear"}, {"/api/contacts/history", "editContacts", "clear"},
            {"/api/logbook/clear", "logbook", ""}, {"/api/forms", "forms", "action=deleteall"},
            {"/api/winlink", "winlink", "action=deletefolder"}, {"/api/nets/clearpast", "nets", ""},
            {"/api/coverage/range/clear", "range", ""}, {"/api/recordings/clear", "", ""},
            {"/api/messages/delete", "", ""}};

    private static String txOff() {
        // The localized text for transmit being off.
        return Txt.s(R.string.web_tx_off);
    }

    // ---- coverage prediction ----

    static final class PredJob {
        /**
         * The fields are volatile because one thread writes them while another reads them; status
         * starts with the "starting" text and done is set once the job ends.
         */
        volatile String status = Txt.s(R.string.web_coverage_predict_starting);
        volatile Prediction.Result res;
        volatile String err;
        volatile boolean done;
        volatile long doneAt;
        String id;

        /**
         * Private, so only code inside WebHost can create a job.
         */
        private PredJob() {}
    }

    /**
     * The current prediction job, or null when none has been started.
     */
    private volatile PredJob predJob;

    /*
     * Builds the JSON that the web UI reads from the radio service and pushes live state to attached
     * browsers on a background loop. The push loop in tick runs only while the ticker field points at
     * its own thread, so it is stopped by replacing or clearing that field or by an interrupt. Status,
     * mode, satellite and SSTV objects are rebuilt from the service on each call, and the loop sends
     * some of them only when a change counter moves. applyChannel copies a browser form onto a
     * channel, clamping or rejecting each value, and prediction runs one coverage prediction at a time
     * on its own thread, which other threads then poll.
     */

    /**
     * Pushes state every two seconds while {@link #ticker} is this thread.
     *
     * <p>With no client attached only the phone stats are sampled; nothing is pushed.
     */
    private void tick() {
        // The counters below remember the last value sent for each topic, so an unchanged topic is
        // not sent again.
        int n = 0;
        long lastNotices = -1;
        String lastSstv = null;
        long lastAprs = -1, packetLevelSeen = 0;
        while (Thread.currentThread() == ticker) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // An interrupt ends the loop at once, even if ticker still points at this thread.
                return;
            }
            try {
                phone().sampleIfDue();
            } catch (Throwable ignored) {
            }
            if (clients() == 0) {
                // Phone stats keep being sampled with no browser attached, so the first push after
                // a browser connects already has current numbers.
                continue;
            }
            // phone stats move slowly → every 4 s
            if (n++ % 2 == 0) try {
                pub("phone", phone().json().toString());
            } catch (Throwable ignored) {
            }
            try {
                // Packs the change count and the access flag into one number, so a change in
                // either one causes a push. For example, 3 changes with access granted gives 7,
                // without access 6. When the tab is hidden the value is -2.
                long nt = noticesShown() ? PhoneNotices.changes() * 2 + (PhoneNotices.accessGranted(svc) ? 1 : 0) : -2;
                if (nt != lastNotices) {
                    try {
                        pub("notices", "{\"changes\":" + nt + "}");
                    } catch (Throwable ignored) {
                    }
                    // Recorded even when the publish threw, so a failed send is not retried until
                    // the value changes again.
                    lastNotices = nt;
                }
            } catch (Throwable ignored) {
            }
            try {
                svc.pollRssi();
                pub("sat", satJson().toString());
                pub("mode", modeJson().toString());
                // the data-mode level is pushed only when it has changed
                PacketLevel mlv = svc.packetLevel();
                // lastAt serves as a change marker. The meter is sent only when it differs from
                // the one seen last.
                if (mlv != null && mlv.lastAt() != packetLevelSeen) {
                    packetLevelSeen = mlv.lastAt();
                    pubModeMeter();
                }
                PacketEngine pr = svc.packet();
                if (pr != null) {
                    long ch = pr.store().changes();
                    boolean aprsPushed = true;
                    if (ch != lastAprs) {
                        try {
                            pub("aprs", "{\"changes\":" + ch + "}");
                        } catch (Throwable e) {
                            aprsPushed = false;
                        }
                        // Updated whether or not the publish worked. A failed APRS publish also
                        // skips the SSTV step in this pass.
                        lastAprs = ch;
                    }
                    if (aprsPushed) {
                        String sj = sstvJson().toString();
                        // SSTV state is sent when its JSON text changes, and on every pass while
                        // SSTV reception is active.
                        if (!sj.equals(lastSstv) || pr.sstvRx()) {
                            try {
                                pub("sstv", sj);
                            } catch (Throwable ignored) {
                            }
                            lastSstv = sj;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /** Is the phone's Notifications tab shown — switch on and the screen allowed. */
    private boolean noticesShown() {
        // Both the phone-side switch and the admin permission must allow it. noticesJson and
        // statusJson share this test.
        return PhoneNotices.switchOn(svc) && svc.adminAllowed("notifications");
    }

    /** The Notifications tab's data — items and a package → icon sidecar so each row
     *  can show its app's own icon without bloating every item with one. */
    private JSONObject noticesJson() throws Exception {
        JSONObject js = new JSONObject();
        boolean on = noticesShown();
        // Access is reported as false whenever the tab is off, even if it has been granted.
        js.put("on", on).put("access", on && PhoneNotices.accessGranted(svc));
        JSONArray items = new JSONArray();
        JSONObject icons = new JSONObject();
        if (on) {
            for (PhoneNotices.Notice no : PhoneNotices.list()) {
                items.put(new JSONObject().put("pkg", no.pkg).put("app", no.app).put("title", no.title)
                        .put("text", no.text).put("when", no.when));
                // Each package's icon is looked up once per call and stored in the icons object,
                // not in every item. A package with no icon URI is left out.
                if (!icons.has(no.pkg)) {
                    String uri = PhoneNotices.iconOf(no.pkg);
                    if (uri != null) icons.put(no.pkg, uri);
                }
            }
        }
        return js.put("items", items).put("icons", icons);
    }

    private static String channelJson(ChannelStore.Channel c) {
        try {
            return channelObj(c).toString();
        } catch (Exception e) {
            // An empty object is returned if serialising fails.
            return "{}";
        }
    }

    /** The public channel description — the encryption key never leaves. */
    private static JSONObject channelObj(ChannelStore.Channel c) throws Exception {
        JSONObject js = new JSONObject();
        // A null channel gives an empty object, which statusJson sends when no channel is current.
        if (c == null) return js;
        js.put("number", c.number).put("name", c.name).put("digital", c.isDigital())
                .put("rxFreq", c.rxFreq).put("txFreq", c.txFreq).put("power", c.power)
                .put("band", c.band).put("cc", c.cc)
                .put("slot", c.inSlot).put("txContact", c.txContact)
                .put("rxType", c.rxType).put("rxSubCode", c.rxSubCode).put("txType", c.txType).put("txSubCode", c.txSubCode)
                .put("location", c.location);
        // 0,0 stands for "no position", the same value applyChannel writes when both fields are
        // blank, so those coordinates are left out.
        if (c.lat != 0 || c.lon != 0) js.put("lat", c.lat).put("lon", c.lon);
        js.put("notes", c.notes == null ? "" : c.notes);
        js.put("rxOnly", c.rxOnly).put("monitor", c.monitor)
                .put("receiveOnly", ChannelStore.receiveOnly(c)).put("tunable", ChannelStore.tunable(c));
        return js;
    }

    /** The full editor form — adds the remaining fields and whether a key is present, but never the key itself. */
    private static JSONObject channelFull(ChannelStore.Channel c) throws Exception {
        JSONObject js = channelObj(c);
        js.put("type", c.type).put("relay", c.relay).put("mode", c.mode).put("contactType", c.contactType)
                .put("encryptSw", c.encryptSw).put("hasKey", c.encryptKey != null && !c.encryptKey.isEmpty())
                .put("interrupt", c.interrupt).put("sq", c.sq).put("softSq", c.softSq).put("softSqLevel", c.softSqLevel)
                .put("m17dest", c.m17Dest());
        JSONArray g = new JSONArray();
        // Group IDs are copied in stored order. applyChannel puts the call contact first when it
        // had to add it.
        for (int v : c.groups) g.put(v);
        js.put("groups", g);
        return js;
    }

    /** Validate ranges; never write bad values into the radio. Returns an error, or null on success. */
    public static String applyChannel(ChannelStore.Channel c, JSONObject js) {
        // c is changed in place as each field is read, so an error return leaves the fields
        // handled before it already changed.
        try {
            c.name = ChannelStore.fitName(js.optString("name", c.name));
            int t = js.optInt("type", c.type);
            // Normalises the type. 0 and 2 are kept and any other number becomes 1.
            c.type = (t == 2 ? 2 : t == 0 ? 0 : 1);
            Double rx = number(js, "rxMHz");
            Double tx = number(js, "txMHz");
            if (rx == null) return Txt.s(R.string.web_ch_rx_needed);
            // A missing transmit frequency copies the receive one. For example, rxMHz 145.5 alone
            // gives 145500000 Hz for both.
            if (tx == null) tx = rx;
            c.rxFreq = (int) Math.round(rx * 1e6);
            c.txFreq = (int) Math.round(tx * 1e6);
            if (!ChannelStore.inBand(c.rxFreq) || !ChannelStore.inBand(c.txFreq))
                return Txt.s(R.string.web_ch_band, DeviceProfile.detect().bandsText());
            // Each two-state field keeps one named value and maps everything else to the other.
            // Power 1 stays 1 and anything else becomes 0. Relay 1 stays 1 and anything else
            // becomes 2.
            c.power = js.optInt("power", c.power) == 1 ? 1 : 0;
            c.relay = js.optInt("relay", c.relay) == 1 ? 1 : 2;
            // Notes, rxOnly and monitor change only when the form sends them. Otherwise the stored
            // values stay.
            if (js.has("notes")) c.notes = js.optString("notes", "").trim();
            if (js.has("rxOnly")) c.rxOnly = js.optBoolean("rxOnly", false);
            if (js.has("monitor")) c.monitor = js.optBoolean("monitor", false);
            String la = js.optString("lat", "").trim(), lo = js.optString("lon", "").trim();
            // Two blank coordinates clear the position. Otherwise both are parsed and checked
            // against ±90 and ±180.
            if (la.isEmpty() && lo.isEmpty()) { c.lat = 0; c.lon = 0; }
            else {
                c.lat = Txt.parseDecimal(la);
                c.lon = Txt.parseDecimal(lo);
                if (Math.abs(c.lat) > 90 || Math.abs(c.lon) > 180) return Txt.s(R.string.web_ch_latlon);
            }
            if (c.isDigital()) {
                c.cc = Math.max(0, Math.min(15, js.optInt("cc", c.cc)));
                c.mode = js.optInt("mode", c.mode) == 4 ? 4 : 0;
                // One slot value sets both the receive and the transmit slot.
                c.outSlot = c.inSlot = js.optInt("slot", c.inSlot) == 1 ? 1 : 0;
                c.contactType = Math.max(0, Math.min(2, js.optInt("contactType", c.contactType)));
                String tc = js.optString("txContact", "").trim();
                // A non-numeric contact throws NumberFormatException, which is turned into the
                // "check numbers" message below. The upper limit is the largest 24-bit value.
                c.txContact = tc.isEmpty() ? 0 : Integer.parseInt(tc);
                if (c.txContact < 0 || c.txContact > 16777215) return Txt.s(R.string.web_ch_call_number);
                // a group call transmits on the current contact, so this group must listen to it too
                List<Integer> gs = new ArrayList<>();
                // The list may be separated by commas, semicolons or spaces. For example, "9,
                // 91;3100" gives 9, 91 and 3100.
                for (String g : js.optString("groups", "").split("[,; ]+")) {
                    g = g.trim();
                    if (!g.isEmpty()) gs.add(Integer.parseInt(g));
                }
                if (c.contactType == 1 && c.txContact > 0 && !gs.contains(c.txContact)) {
                    gs.add(0, c.txContact);
                }
                // The 32-group limit is checked after the contact may have been added, so 32 typed
                // groups plus a missing contact are rejected.
                if (gs.size() > RxGroupList.MAX) return Txt.s(R.string.web_ch_groups_max);
                c.groups = new int[gs.size()];
                for (int i = 0; i < gs.size(); i++) c.groups[i] = gs.get(i);
                c.encryptSw = js.optInt("encryptSw", c.encryptSw) == 1 ? 1 : 2;
                // The key is replaced only when sent, so saving without it keeps the stored key.
                // Turning encryption on still needs an 8-character key.
                if (js.has("encryptKey")) c.encryptKey = js.getString("encryptKey");
                if (c.encryptSw == 1 && (c.encryptKey == null || c.encryptKey.length() != 8)) return Txt.s(R.string.web_ch_key_len);
                c.interrupt = js.optInt("interrupt", c.interrupt) == 1 ? 1 : 2;
            } else if (c.isM17()) {
                // An M17 channel gets band 1 and has its squelch, tone and soft-squelch settings
                // cleared.
                c.band = 1;
                c.cc = Math.max(0, Math.min(15, js.optInt("cc", c.cc)));
                if (js.has("m17dest")) c.m17dest = ChannelStore.Channel.cleanM17Dest(js.optString("m17dest", ""));
                c.sq = 0;
                c.txType = c.rxType = c.rxSubCode = c.txSubCode = 0;
                c.softSq = false;
            } else {
                c.band = js.optInt("band", c.band) == 0 ? 0 : 1;
                c.softSq = js.optBoolean("softSq", c.softSq);
                c.softSqLevel = Math.max(1, Math.min(9, js.optInt("softSqLevel", c.softSqLevel)));
                c.sq = Math.max(0, Math.min(9, js.optInt("sq", c.sq)));
                c.txType = Math.max(0, Math.min(3, js.optInt("txType", c.txType)));
                c.rxType = Math.max(0, Math.min(3, js.optInt("rxType", c.rxType)));
                // Type 1 indexes the CTCSS table, and types 2 and 3 index the DCS codes. Sub-codes
                // are clamped to that table, and type 0 forces the sub-code to 0.
                int txMax = c.txType == 1 ? ToneTable.CTCSS.length : ToneTable.DCS_COUNT, rxMax = c.rxType == 1 ? ToneTable.CTCSS.length : ToneTable.DCS_COUNT;
                c.txSubCode = c.txType == 0 ? 0 : Math.max(0, Math.min(txMax - 1, js.optInt("txSubCode", 0)));
                c.rxSubCode = c.rxType == 0 ? 0 : Math.max(0, Math.min(rxMax - 1, js.optInt("rxSubCode", 0)));
            }
            // the band follows the receive frequency
            c.band = ChannelStore.band(c.rxFreq, c.band);
            return null;
        } catch (NumberFormatException e) {
            return Txt.s(R.string.web_check_numbers_detail, String.valueOf(e.getMessage()));
        } catch (Exception e) {
            // The error text falls back to the exception's toString when it has no message.
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    /** One heat cell, described as a rectangle plus a colour rather than raw samples. */
    private static JSONObject cellJson(CoverageStore.Cell c, boolean colorBlind, boolean predicted) throws Exception {
        // predicted cells are drawn fainter than observed ones
        int rgb;
        double alpha;
        if (predicted) {
            // In colour-blind mode a predicted cell uses a fixed colour, and its opacity rises
            // with the value. Value 5 gives (34+20)/255 ≈ 0.21, and any value of 20 or more gives
            // 114/255 ≈ 0.45. Otherwise it uses 76/255 ≈ 0.30.
            rgb = colorBlind ? 0x2BEA7A : CoverageMath.signalColor(c.value);
            alpha = colorBlind ? (34 + Math.min(20, c.value) * 4) / 255.0 : 76 / 255.0;
        } else {
            // Observed cells in colour-blind mode show only whether any transmission was keyed
            // there, as one of two fixed colours, at opacity 168/255 ≈ 0.66.
            if (colorBlind) rgb = c.keyed > 0 ? 0x2BEA7A : 0xFF5468;
            else rgb = CoverageMath.signalColor(c.value);
            alpha = 168 / 255.0;
        }
        // The colour is masked to 24 bits and written as #RRGGBB. Opacity is rounded to two
        // decimals. S-units are left blank in colour-blind mode.
        return new JSONObject().put("s", c.s).put("w", c.w).put("n", c.n).put("e", c.e)
                .put("value", c.value).put("count", c.count).put("keyed", c.keyed).put("failed", c.failed)
                .put("color", String.format("#%06X", rgb & 0xFFFFFF))
                .put("alpha", Math.round(alpha * 100) / 100.0)
                .put("predicted", predicted)
                .put("sunits", colorBlind ? "" : CoverageMath.sUnits(c.value));
    }

    /** Run a prediction in the background, or hand back an in-flight/finished one. */
    private synchronized PredJob prediction(String key, double lat, double lon, double hz) {
        SharedPreferences prefs = svc.getSharedPreferences("coverage", Context.MODE_PRIVATE);
        // The stored settings default to 0 when unset.
        double antennaM = prefs.getInt("ant_" + key, 0), powerW = prefs.getInt("pwr_" + key, 0);
        // The range is stored in miles and converted to metres.
        double rangeM = prefs.getInt("predRangeMi", 0) * 1609.344;
        Location fix = svc.lastKnownLocation();
        // NaN stands in for the user's position when there is no location fix.
        double uLat = fix != null ? fix.getLatitude() : Double.NaN, uLon = fix != null ? fix.getLongitude() : Double.NaN;
        String id = key + "|" + antennaM + "|" + powerW + "|" + rangeM;
        PredJob job = predJob;
        // a job with the same parameters is reused while it runs; a finished answer for two
        // minutes, a failure for one
        long wait = job == null ? 0 : System.currentTimeMillis() - job.doneAt;
        // A finished job is reused for two minutes and a failed one for one minute. For example, a
        // job that finished cleanly 90 s ago is returned as it is, and at 120 s a new run starts.
        if (job == null || !job.id.equals(id) || (job.done && (job.err == null ? wait >= 120000 : wait >= 60000))) {
            job = new PredJob();
            job.id = id;
            // Swapping in the new job makes the old worker's callback return false from then on.
            predJob = job;
            final PredJob j = job;
            new Thread(() -> {
                try {
                    j.res = Prediction.run(svc, svc.coverage().store(), key, lat, lon, hz, antennaM, powerW, rangeM, uLat, uLon, s -> {
                        j.status = s;
                        // The callback records progress text and reports whether this job is still
                        // the current one.
                        return predJob == j;
                    });
                    // A null result is reported as "stopped" rather than as an error.
                    j.status = j.res == null ? "stopped" : "done";
                } catch (Throwable e) {
                    j.err = e.getMessage() == null ? e.toString() : e.getMessage();
                    j.status = "failed";
                }
                j.doneAt = System.currentTimeMillis();
                j.done = true;
            }, "web-prediction").start();
        }
        return job;
    }

    /** CTCSS tones and DCS codes as labels, indexed the way the channel form numbers them. */
    private static JSONObject toneLists() throws Exception {
        JSONArray ctcss = new JSONArray();
        for (int i = 0; i < ToneTable.CTCSS.length; i++) ctcss.put(ToneTable.ctcssLabel(i));
        JSONArray dcs = new JSONArray();
        for (int i = 0; i < ToneTable.DCS_COUNT; i++) dcs.put("DCS D" + ToneTable.dcsCode(i));
        return new JSONObject().put("ctcss", ctcss).put("dcs", dcs);
    }

    /** Per-country profile — calling channels, SSTV frequency, units, ID cadence and weather radio. */
    static JSONObject regionJson(Region r) throws Exception {
        // Units are given as "km" or "mi" from the region's km flag.
        return new JSONObject().put("id", r.id).put("name", r.name).put("chosen", r.chosen)
                .put("aprsHz", r.aprsHz).put("call2mHz", r.call2mHz).put("call70Hz", r.call70Hz)
                .put("sstvHz", r.sstvHz).put("weatherRadio", r.weatherRadio)
                .put("units", r.km ? "km" : "mi").put("stationIdMinutes", r.stationIdMinutes);
    }

    // ---------------- live state ----------------

    /** The whole live state in one object. */
    private JSONObject statusJson() throws Exception {
        // Rebuilt in full on each call from the service and from the fields that hold the last
        // squelch, hold, caller and location.
        JSONObject o = new JSONObject();
        o.put("link", svc.link()).put("ready", svc.isReady())
                .put("channel", channelObj(svc.current()))
                .put("stockImport", svc.stockImportPending());
        // The connected unit's capabilities.
        DeviceProfile dp = svc.profile();
        // display name from the profile and the phone's make and model
        o.put("phoneName", DeviceProfile.displayName(dp, Build.MANUFACTURER, Build.MODEL));
        JSONArray bands = new JSONArray();
        // Band limits are sent as raw hertz values.
        for (long b : dp.bandsHz) bands.put(b);
        o.put("radio", new JSONObject().put("dmr", dp.dmr()).put("messages", dp.hasMessages())
                .put("contacts", dp.hasContacts()).put("rssi", dp.rssi)
                .put("bands", bands).put("bandsText", dp.bandsText())
                .put("symbolEngine", dp.symbolEngine())
                .put("aprsTerrestrial", svc.aprsTunable())
                .put("aprsHz", svc.aprsHz())
                // whether this model can tune 162.400 MHz weather radio and 144.500 MHz SSTV
                .put("weather", dp.tunable(162400000L))
                .put("sstv144", dp.tunable(144500000L))
                .put("region", regionJson(Region.current(svc))));
        o.put("transmitting", svc.isTransmitting()).put("firmwareLoad", svc.firmwareLoading())
                .put("hearing", svc.hearing())
                .put("rssi", svc.lastRssi())
                .put("meter", meterJson(svc.lastRssi()))
                // the data modes' own level meter
                .put("modeMeter", modeMeterJson())
                .put("caller", svc.currentCaller());
        o.put("softSq", svc.softSqOn()).put("softSqLevel", svc.softSqLevel()).put("monitor", svc.monitorOn())
                .put("promiscuous", svc.promiscuousOn())
                .put("record", svc.recordOn())
                .put("scanning", svc.scanning()).put("vfo", svc.vfoActive())
                .put("zone", svc.zoneName()).put("zoneId", svc.zoneId())
                .put("txInhibited", svc.txInhibited())
                .put("webTx", allowTx())
                .put("tls", tlsRunning()).put("tlsPort", TLS_PORT);
        // What the radio's own screen shows; a talkgroup override applies only to a memory channel.
        ChannelStore.Channel cc = svc.current();
        // A talkgroup override is passed only on a memory channel. In VFO mode, or with no
        // channel, 0 is passed.
        o.put("readout", readoutJson(cc, svc.vfoActive(), DeviceProfile.detect().timeSlots,
                cc != null && !svc.vfoActive() ? svc.talkgroupOverride() : 0))
                .put("reportsRx", svc.rxReportsReception()).put("squelchOpen", lastOpen).put("holding", lastHold).put("callerLine", lastCallerLine)
                .put("location", lastLocation == null ? "" : lastLocation)
                .put("modeVfoName", svc.modeVfoName() == null ? "" : svc.modeVfoName())
                .put("outOfBand", svc.isReady() && svc.parkedOutOfBand() && cc != null
                        ? (cc.rxFreq < 300_000_000L ? "VHF" : "UHF") : "")
                .put("pendingTone", svc.pendingToneLabel() != null ? svc.pendingToneLabel() : "");
        o.put("mode", modeJson()).put("sat", satJson()).put("sstv", sstvJson());
        o.put("version", APP_VERSION).put("captions", svc.captionsOn());
        // the language in use, so the client can translate text it builds itself
        o.put("lang", Txt.locale().toLanguageTag());
        o.put("restricted", restrictedJson());
        // the phone's own notifications, for the Notifications tab
        o.put("notices", noticesShown()).put("noticesAccess", noticesShown() && PhoneNotices.accessGranted(svc));
        o.put("second", secondJson());
        return o;
    }

    /** The second radio — its band, channel and activity, or null when it is not up. */
    private Object secondJson() throws Exception {
        Kv4pSecond sec = svc.second();
        DualBand.Unit unit = sec != null && sec.up() ? sec.unit() : null;
        // JSONObject.NULL keeps the "second" key present as JSON null. A plain null would drop the
        // key from the object.
        if (unit == null) return JSONObject.NULL;
        // The channel may be null, and then the frequency and name fall back to 0 and "".
        ChannelStore.Channel c = sec.channel();
        return new JSONObject()
                .put("band", unit.band())
                .put("rxHz", c != null ? c.rxFreq : 0)
                .put("name", c != null ? c.name : "")
                .put("receiving", sec.receiving())
                .put("transmitting", sec.keyed())
                .put("rssi", sec.rssiDbm());
    }

    /** Which data mode owns the radio and what it is doing — the modes' unified live state. */
    private JSONObject modeJson() throws Exception {
        JSONObject o = new JSONObject();
        PacketEngine pe = svc.packet();
        o.put("active", svc.packetActive()).put("since", svc.modeSince());
        if (pe != null) {
            // The APRS, SSTV and KISS flags appear only when a packet engine exists, so a client
            // must treat them as possibly absent.
            o.put("aprs", pe.monitoring()).put("sstv", pe.sstvRx())
                    .put("kiss", pe.kiss().isActive());
        }
        o.put("parrot", svc.parrot().enabled());
        return o;
    }

    /*
     * Turns the live state of the radio service into JSON for a browser client and reads that client's
     * request bodies back into values. Snapshot builders for satellite tracking, ground tracks, SSTV
     * reception, scope rows and settings all read RadioService through `svc`. Settings are `Setting`
     * records that each pair a getter with a setter. `settingsJson` renders their getters, and a write
     * hands the setter the request body, which carries the new value under "value". `onMain` lets
     * callers on other threads run code on the main looper through the shared `ui` handler. The path
     * helpers refuse names that could point outside the backup or audio roots.
     */

    /**
     * Sent to the client as "version" in settingsJson.
     */
    private static final String APP_VERSION = "1.0.0-beta.39";

    /**
     * Builds one satellite snapshot: the current sub-point, the sub-solar point, and a track from
     * 45 minutes back to 95 minutes ahead. The track uses OrbitGlobeView.subPoint, whose array
     * gives lat, lon, altitude in km and speed in km/s, in the order of the keys written below.
     */
    static JSONObject groundJson(Sgp4 s, String name, long now) throws JSONException {
        double[] sub = OrbitGlobeView.subPoint(s, now);
        double[] sun = OrbitGlobeView.subSolar(now);
        JSONArray past = new JSONArray(), next = new JSONArray();
        // One sample per minute; m == 0 goes into past, so past holds 46 points and next holds 95.
        for (int m = -45; m <= 95; m++) {
            double[] p = OrbitGlobeView.subPoint(s, now + m * 60000L);
            // Rounds to two decimals to keep the payload small, e.g. 51.23789 becomes 51.24.
            JSONArray ll = new JSONArray().put(Math.round(p[0] * 100) / 100.0)
                    .put(Math.round(p[1] * 100) / 100.0);
            (m <= 0 ? past : next).put(ll);
        }
        // footprintDeg is the Earth-central angle to the horizon, acos(R/(R+h)) with R = 6371 km;
        // at 400 km altitude that is acos(6371/6771), about 19.8°.
        return new JSONObject()
                .put("name", name).put("ts", now)
                .put("lat", sub[0]).put("lon", sub[1]).put("altKm", sub[2]).put("speedKmS", sub[3])
                .put("altText", GeoUtil.dist(sub[2] * 1000))
                .put("speedText", perSecond(sub[3]))
                .put("footprintDeg", Math.toDegrees(Math.acos(
                        6371.0 / (6371.0 + sub[2]))))
                .put("past", past).put("next", next)
                .put("sun", new JSONArray().put(sun[0]).put(sun[1]));
    }

    /** A speed given in km/s, written in the region's unit (km/s or mi/s). */
    static String perSecond(double kmPerSecond) {
        // For example, 7.66 km/s prints as "7.66 km/s" in km regions and as 7.66 × 0.621371 =
        // "4.76 mi/s" otherwise; Locale.US keeps the decimal point a dot.
        return Region.km()
                ? String.format(Locale.US, "%.2f km/s", kmPerSecond)
                : String.format(Locale.US, "%.2f mi/s", kmPerSecond * 0.621371);
    }

    /** Adds elevation, azimuth, range and compass direction to an object.
     *  Writes nothing when the position is not shared, so the client hides the row. */
    static void satLook(JSONObject o, double el, double az, double rangeKm,
                        boolean shareFix) throws JSONException {
        if (!shareFix) return;
        // Azimuth is rounded to a whole degree before being mapped to one of eight compass points.
        o.put("el", el).put("az", az)
                .put("rangeKm", rangeKm).put("rangeText", GeoUtil.dist(rangeKm * 1000))
                .put("compass", compass8((int)Math.round(az)));
    }

    /** Adds a repeater's distance to an object. Writes nothing when the distance is unknown,
     *  or when it is measured for the laptop and the position is not shared there. */
    static void repeaterDistance(JSONObject o, double distanceM, boolean onLaptop,
                          boolean shareFixHere) throws JSONException {
        if (Double.isNaN(distanceM)) return;
        if (onLaptop && !shareFixHere) return;
        // distanceKm is the raw value divided down, e.g. 12345 m gives 12.345; distText is the
        // region-formatted string.
        o.put("distanceKm", distanceM / 1000)
                .put("distText", GeoUtil.dist(distanceM));
    }

    /**
     * With no satellite state, only "tracking": false and "repeat" are sent, and the client must
     * treat every other key as absent.
     */
    private JSONObject satJson() throws Exception {
        JSONObject o = new JSONObject();
        RadioService.SatState s = svc.satState();
        o.put("tracking", s != null).put("repeat", svc.issRepeat());
        // Everything after this reads fields of s, so this return is what keeps a null state from
        // being dereferenced.
        if (s == null) return o;
        o.put("name", s.name).put("mode", s.mode)
                .put("rxHz", s.rxHz).put("txHz", s.txHz).put("nominalHz", s.nominalHz)
                .put("aos", s.aos).put("los", s.los).put("maxEl", s.maxEl)
                .put("waiting", s.waiting)
                .put("listenOnly", s.listenOnly);
        // Look angles are only given when the position is shared.
        if (s.look != null) satLook(o, s.look.el, s.look.az, s.look.rangeKm, sharedPosition() != null);
        // So the client greys the rows rather than printing zeros for them.
        o.put("lookShared", s.look != null && sharedPosition() != null);
        return o;
    }

    private JSONObject sstvJson() throws Exception {
        PacketEngine pe = svc.packet();
        JSONObject o = new JSONObject();
        if (pe == null) return o;
        Bitmap bmp = pe.sstvLast();
        // Nothing but an empty object is sent when the packet engine is absent (see the early
        // return above).
        o.put("on", pe.sstvRx())
                .put("status", pe.sstvStatusText())
                .put("picture", bmp != null)
                // Changes whenever a new picture lands, even if the status text does not.
                .put("stamp", bmp == null ? "" : System.identityHashCode(bmp) + "_" + bmp.getGenerationId());
        // listFiles can return null; guarded below.
        java.io.File[] files = sstvDir().listFiles(
                (d, n) -> n.endsWith(".png") || n.endsWith(".jpg"));
        // Stays 0 for an empty or unreadable folder, so "gallery" reads "0_0" in both cases.
        long newest = 0;
        if (files != null) for (java.io.File f : files) newest = Math.max(newest, f.lastModified());
        // Count and newest modification time together identify the gallery's state.
        o.put("gallery", (files == null ? 0 : files.length) + "_" + newest)
                .put("count", files == null ? 0 : files.length);
        // Index 0 is lines received, 1 is the total, and 2 is a done flag that counts only when it
        // equals 1.
        int[] prog = pe.sstvProgress();
        // When svc.satMode() is 2, "continuous" is forced to true whatever the engine reports.
        boolean iss = svc.satMode() == 2;
        ChannelStore.Channel cur = svc.current();
        // Whether the current channel is parked on 144.500 MHz.
        boolean parked = cur != null && cur.rxFreq == 144500000;
        // can144 is also true when already parked, so the control stays usable even if the profile
        // says the frequency is not tunable.
        o.put("lines", prog[0]).put("total", prog[1]).put("done", prog[2] == 1)
                .put("continuous", pe.sstvUsingContinuous() || iss)
                .put("continuousPref", pe.sstvContinuousMode())
                .put("iss", iss)
                .put("parked", parked)
                .put("can144", svc.profile().tunable(144500000L) || parked)
                .put("since", svc.modeSince());
        return o;
    }

    /** Runs on the main thread, inline when already there; otherwise waits up to 5 s. */
    private <T> T onMain(Callable<T> c) throws Exception {
        // Runs inline on the main thread, because posting there and then blocking on get would
        // wait on itself until the timeout.
        if (Looper.myLooper() == Looper.getMainLooper()) return c.call();
        FutureTask<T> f = new FutureTask<>(c);
        ui.post(f);
        // If the task takes longer than 5 s, this throws TimeoutException, and the task may still
        // run later. An exception thrown inside c comes back wrapped in ExecutionException.
        return f.get(5, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** dB values → JSONArray, rounded to half a dB, NaN → null. */
    private static JSONArray arr(float[] v) throws Exception {
        JSONArray a = new JSONArray();
        // f × 2 is rounded then halved, so -87.3 gives round(-174.6) = -175 and then -87.5. NaN
        // becomes JSON null, so the client can leave a gap.
        for (float f : v) a.put(Float.isNaN(f) ? JSONObject.NULL : Math.round(f * 2) / 2.0);
        return a;
    }

    /** One scope row: start frequency, step, levels and sweep time. */
    private JSONObject scopeRow(int from, int step, float[] bins) throws Exception {
        // sweepMs is read from the scope at call time, not passed in, so every row of one reply
        // reports the current sweep.
        return new JSONObject()
                .put("from", from).put("step", step)
                .put("dbm", arr(bins))
                .put("sweepMs", svc.scope().sweepMs());
    }

    /** Name of the first analog channel within tol/2 of hz, else {@code ""}. */
    private String channelNameAt(int hz, int tol) {
        // Digital channels are skipped. With integer halving, tol = 12500 accepts channels up to
        // 6250 Hz away, and the first match in store order wins.
        for (ChannelStore.Channel c : svc.store().all())
            if (!c.isDigital() && Math.abs(c.rxFreq - hz) <= tol / 2) return c.name;
        return "";
    }

    /**
     * Both ok overloads answer 200. This one sends the object as given; the next one wraps a
     * message in {"ok":true,"message":…} with the text quoted by WebServer.quote.
     */
    private static WebServer.Response ok(JSONObject o) {
        return WebServer.Response.json(200, o.toString());
    }
    private static WebServer.Response ok(String message) {
        return WebServer.Response.json(200, "{\"ok\":true,\"message\":" + WebServer.quote(message) + "}");
    }

    /**
     * Replaces every use of the operator's own callsign in the text with "(you)".
     * {@code (?<![A-Z0-9/])…(?![A-Z0-9])} keeps it from matching inside a longer call or word;
     * an optional /suffix and surrounding angle brackets are taken along.
     */
    static String hideCall(String text, String callsign) {
        // Null or empty inputs return the text unchanged, since an empty callsign would match
        // between characters.
        if (text == null || callsign == null || callsign.isEmpty()) return text;
        // Matching is case-sensitive and only uppercase letters and digits count as part of a
        // call. With callsign "CALL", "de <CALL/P> k" becomes "de (you) k", but "CALLX" and
        // "X/CALL" are left alone.
        return text.replaceAll("(?<![A-Z0-9/])<?" + Pattern.quote(callsign) + "(/[A-Z0-9]+)?>?(?![A-Z0-9])",
                "(you)");
    }

    private static JSONObject body(WebServer.Request req) {
        try {
            // An empty body or one that does not parse gives an empty object, so handlers see
            // every key as missing instead of failing.
            return req.body.length == 0 ? new JSONObject() : new JSONObject(req.bodyText());
        } catch (Exception e) { return new JSONObject(); }
    }

    /** Quick replies from the "radio" preferences, one per line, blanks skipped. */
    private List<String> quickReplies() {
        ArrayList<String> out = new ArrayList<>();
        SharedPreferences qp = svc.getSharedPreferences("radio", Context.MODE_PRIVATE);
        // The built-in list is used only when the preference is absent. A stored value like "a\n\n
        // b " gives ["a", "b"], because each line is trimmed and blank lines are dropped.
        for (String s : qp.getString("quickReplies",
                DEFAULT_QUICK).split("\n"))
            if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    private static double parseD(String s, double d) {
        // Null, empty or unparseable text all give the default d.
        try { return s == null || s.isEmpty() ? d : Double.parseDouble(s); } catch (Exception e) { return d; }
    }
    private static long parseLong(String s, long d) {
        // An empty string throws inside parseLong and so also falls back to d.
        try { return s == null ? d : Long.parseLong(s); } catch (Exception e) { return d; }
    }

    private static int parse(String s, int d) {
        // Same fallback as parseLong, including for "" and for values outside the int range.
        try { return s == null ? d : Integer.parseInt(s); } catch (Exception e) { return d; }
    }

    /** A numeric field out of a request body, or null when the key is absent, null or blank.
     *  Text is parsed with {@link Txt#parseDecimal}; a non-finite number throws. */
    public static Double number(JSONObject body, String key) {
        // opt returns null for a missing key; a JSON null is the JSONObject.NULL sentinel, so both
        // checks are needed.
        Object v = body.opt(key);
        if (v == null || v == JSONObject.NULL) return null;
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d))
                throw new NumberFormatException(key + ": " + v);
            return d;
        }
        String s = String.valueOf(v).trim();
        // Blank text counts as absent rather than as zero; any other text goes to
        // Txt.parseDecimal.
        return s.isEmpty() ? null : Txt.parseDecimal(s);
    }

    /** The same parse, for a field that must hold a whole number; a fraction or a magnitude
     *  above 9e15 throws. */
    public static Long whole(JSONObject body, String key) {
        Double v = number(body, key);
        if (v == null) return null;
        // 9e15 keeps the value below 2^53, where every whole number is exact in a double. So 3.0
        // gives 3, while 2.5 throws.
        if (v != Math.rint(v) || Math.abs(v) > 9e15)
            throw new NumberFormatException(key + ": not a whole number (" + v + ")");
        return Math.round(v);
    }

    /** 400 with the offending field named. */
    private static WebServer.Response badNumber(NumberFormatException e) {
        // The exception message names the field, e.g. "dmrId: not a whole number (2.5)";
        // String.valueOf guards a null message.
        return WebServer.Response.error(400, Txt.s(R.string.web_check_numbers_detail,
                String.valueOf(e.getMessage())));
    }

    private static JSONObject checkInJson(NetStore.CheckIn c) throws Exception {
        return new JSONObject()
                .put("id", c.id).put("ts", c.ts)
                .put("call", c.call).put("name", c.name).put("notes", c.notes)
                .put("traffic", c.traffic).put("late", c.late).put("out", c.out);
    }

    /**
     * Synchronized, so two requests arriving together build only one RepeaterService and then
     * share it.
     */
    private synchronized RepeaterService repeaters() {
        if (repeaterService == null) repeaterService = new RepeaterService(svc, svc.store());
        return repeaterService;
    }

    /** Bare 8 kHz mono 16-bit WAV around raw PCM. */
    static byte[] wav(short[] pcm) {
        // The 44-byte header plus two bytes per sample; 8000 samples give a 16044-byte array, one
        // second of audio.
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF size is the file length minus 8. The fmt fields are PCM format 1, one channel, 8000
        // Hz, a byte rate of 8000 × 2 = 16000, a block align of 2 and 16 bits per sample, all
        // little-endian.
        b.put("RIFF".getBytes()).putInt(36 + pcm.length * 2).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes())
                .putInt(pcm.length * 2);
        for (short s : pcm) b.putShort(s);
        return b.array();
    }

    /** A backup folder by name, without letting the name walk out of the backup root. */
    private static java.io.File backupDir(String name) {
        // Any separator or ".." anywhere, even inside a name like "a..b", is rejected, so the name
        // can only be a direct child of the backup root.
        if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\")
                || name.contains("..")) return null;
        java.io.File d = new java.io.File(Backup.backupRoot(), name);
        // A name that is not an existing directory also gives null, so callers get one answer for
        // both cases.
        return d.isDirectory() ? d : null;
    }

    private static void deleteTree(java.io.File f) {
        // Children are removed before their parent, because deleting a directory fails while it
        // still has contents. Failed deletes are ignored.
        java.io.File[] ch = f.listFiles();
        if (ch != null) for (java.io.File c : ch) deleteTree(c);
        f.delete();
    }

    /** A recording by "folder/file", without letting the name walk out of the audio root. */
    private static java.io.File recording(String name) {
        if (name == null) return null;
        // Only "folder/file.wav" passes: "a/b/c.wav" has three parts and "a/" splits into one, so
        // both are rejected.
        String[] parts = name.split("/");
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()
                || name.contains("..") || name.contains("\\") || !parts[1].endsWith(".wav"))
            return null;
        java.io.File f = new java.io.File(new java.io.File(MediaDialogs.audioRoot(), parts[0]), parts[1]);
        return f.isFile() ? f : null;
    }

    /** Where decoded SSTV images are saved. */
    private java.io.File sstvDir() {
        // The folder is not created here; listFiles on a missing folder returns null, which
        // sstvJson allows for.
        return new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_DOWNLOADS), "DMR/SSTV");
    }

    /** The TX time limit as a choice of presets, plus the current value when it is none of them. */
    private Setting txLimitSetting() {
        // With k presets and a current value that is not one of them, choices has k + 1 entries
        // and the getter reports index k, the custom entry.
        final int[] presets = TxLimit.PRESETS_S;
        final int cur = svc.txLimitSetting();
        final int idx = TxLimit.presetIndex(cur);
        // A custom value gets an extra entry so the control can show it.
        final String[] choices = new String[presets.length + (idx < 0 ? 1 : 0)];
        final String[] warn = new String[choices.length];
        for (int i = 0; i < presets.length; i++) {
            choices[i] = TxLimit.name(presets[i]);
            if (presets[i] == 120)
                choices[i] = Txt.s(R.string.web_set_txlimit_default, choices[i]);
            if (TxLimit.needsWarning(presets[i])) warn[i] = TxLimit.heatWarning();
        }
        if (idx < 0) {
            choices[presets.length] = Txt.s(R.string.web_set_txlimit_custom, TxLimit.name(cur));
            warn[presets.length] = null;
        }
        // The 120 s preset is labelled as the default, and presets that need it carry the heat
        // warning in the matching warn slot.
        return new Setting("txLimit", Txt.s(R.string.web_set_group_radio),
                Txt.s(R.string.web_set_txlimit_label),
                Txt.s(R.string.web_set_txlimit_sub),
                "choice", choices, () -> idx >= 0 ? idx : presets.length,
                b -> {
                    // Picking the custom entry or an out-of-range index does nothing. An error
                    // text from setTxLimit becomes an IllegalArgumentException for the caller to
                    // report.
                    int i = b.getInt("value");
                    if (i < 0 || i >= presets.length) return; // the custom entry is display only
                    String err = svc.setTxLimit(presets[i]);
                    if (err != null) throw new IllegalArgumentException(err);
                }).warn(warn);
    }

    /**
     * The list is rebuilt on each call, so choices, current values and the DMR-only entries follow
     * the profile that is active at that moment.
     */
    private List<Setting> settings() {
        List<Setting> s = new ArrayList<>();
        final SharedPreferences qp = svc.getSharedPreferences("radio", Context.MODE_PRIVATE);
        if (svc.profile().dmr()) s.add(new Setting("dmrId", Txt.s(R.string.web_set_group_identity), Txt.s(R.string.web_set_dmrid_label),
                Txt.s(R.string.web_set_dmrid_sub), "int", null,
                svc::localId, b -> {
            // Values outside 1 to 16776415 are refused before anything is stored.
            int id = b.getInt("value");
            if (id < 1 || id > 16776415) throw new IllegalArgumentException(Txt.s(R.string.web_set_dmrid_range));
            svc.setLocalId(id);
        }));
        s.add(new Setting("hwPtt", Txt.s(R.string.web_set_group_radio), Txt.s(R.string.web_set_hwptt_label),
                Txt.s(R.string.web_set_hwptt_sub), "bool", null,
                svc::hwPtt, b -> svc.setHwPtt(b.getBoolean("value"))));
        s.add(new Setting("volPtt", Txt.s(R.string.web_set_group_radio), Txt.s(R.string.web_set_volptt_label),
                Txt.s(R.string.web_set_volptt_sub), "bool", null,
                () -> qp.getBoolean("volPtt", false),
                b -> qp.edit().putBoolean("volPtt", b.getBoolean("value")).apply()));
        // Only takes effect once a custom PTT key has been saved.
        s.add(new Setting("customPtt", Txt.s(R.string.web_set_group_radio), Txt.s(R.string.web_set_customptt_label),
                Txt.s(R.string.web_set_customptt_sub), "bool", null,
                () -> CustomPttKey.enabled(svc),
                b -> { if (CustomPttKey.saved(svc) != null) {
                    CustomPttKey.setEnabled(svc, b.getBoolean("value"));
                    svc.customPttChanged(); } }));
        s.add(new Setting("scanSoftSq", Txt.s(R.string.web_set_group_radio), Txt.s(R.string.web_set_scansoftsq_label),
                Txt.s(R.string.web_set_scansoftsq_sub), "bool", null,
                svc::scanSoftSq, b -> svc.setScanSoftSq(b.getBoolean("value"))));
        s.add(txLimitSetting());
        // Choice writes are clamped instead of refused; with three roger names, a value of 99
        // becomes 2 and -1 becomes 0.
        s.add(new Setting("roger", Txt.s(R.string.web_set_group_radio), Txt.s(R.string.web_set_roger_label),
                Txt.s(R.string.web_set_roger_sub), "choice", RadioService.rogerNames(),
                svc::rogerStyle, b -> svc.setRogerStyle(Math.max(0,
                Math.min(RadioService.rogerNames().length - 1, b.getInt("value"))))));
        s.add(new Setting("voice", Txt.s(R.string.web_set_group_radio), Txt.s(R.string.web_set_voice_label),
                Txt.s(R.string.web_set_voice_sub), "bool", null,
                svc::voiceOn, b -> svc.setVoiceOn(b.getBoolean("value"))));
        s.add(new Setting("keywords", Txt.s(R.string.web_set_group_radio), Txt.s(R.string.web_set_keywords_label),
                Txt.s(R.string.web_set_keywords_sub), "text", null,
                svc::keywords, b -> svc.setKeywords(b.getString("value"))));
        s.add(new Setting("logHeard", Txt.s(R.string.web_set_group_logbook), Txt.s(R.string.web_set_logheard_label),
                Txt.s(R.string.web_set_logheard_sub), "bool", null,
                svc::logHeard, b -> svc.setLogHeard(b.getBoolean("value"))));
        s.add(new Setting("lookupOnline", Txt.s(R.string.web_set_group_logbook), Txt.s(R.string.web_set_lookup_label),
                Txt.s(R.string.web_set_lookup_sub), "bool", null,
                svc::lookupOnline, b -> svc.setLookupOnline(b.getBoolean("value"))));
        // Roaming is only offered on DMR profiles.
        if (svc.profile().dmr()) s.add(new Setting("roaming", Txt.s(R.string.web_set_group_radio), Txt.s(R.string.web_set_roaming_label),
                Txt.s(R.string.web_set_roaming_sub), "bool", null,
                svc::roaming, b -> svc.setRoaming(b.getBoolean("value"))));
        s.add(new Setting("coverage", Txt.s(R.string.web_set_group_coverage), Txt.s(R.string.web_set_coverage_label),
                Txt.s(R.string.web_set_coverage_sub), "bool", null,
                () -> svc.coverage().enabled(),
                b -> svc.setCoverageLogging(b.getBoolean("value"))));
        s.add(new Setting("covInCar", Txt.s(R.string.web_set_group_coverage), Txt.s(R.string.web_set_covincar_label),
                Txt.s(R.string.web_set_covincar_sub), "bool", null,
                svc::coverageInCar, b -> svc.setCoverageInCar(b.getBoolean("value"))));
        s.add(new Setting("carMic", Txt.s(R.string.web_set_group_car), Txt.s(R.string.web_set_carmic_label),
                Txt.s(R.string.web_set_carmic_sub), "bool", null,
                svc::carMic, b -> svc.setCarMic(b.getBoolean("value"))));
        s.add(new Setting("wheelTalk", Txt.s(R.string.web_set_group_car), Txt.s(R.string.web_set_wheeltalk_label),
                Txt.s(R.string.web_set_wheeltalk_sub), "bool", null,
                svc::wheelTalk, b -> svc.setWheelTalk(b.getBoolean("value"))));
        s.add(new Setting("nextTalk", Txt.s(R.string.web_set_group_car), Txt.s(R.string.web_set_nexttalk_label),
                Txt.s(R.string.web_set_nexttalk_sub), "choice", RadioService.nextTalkNames(),
                svc::nextTalkMode, b -> svc.setNextTalkMode(Math.max(0,
                Math.min(RadioService.nextTalkNames().length - 1, b.getInt("value"))))));
        // Clamped to 0 or 1, whatever the length of wheelMicNames().
        s.add(new Setting("wheelMic", Txt.s(R.string.web_set_group_car), Txt.s(R.string.web_set_wheelmic_label),
                Txt.s(R.string.web_set_wheelmic_sub), "choice", RadioService.wheelMicNames(),
                svc::wheelMic, b -> svc.setWheelMic(Math.max(0, Math.min(1, b.getInt("value"))))));
        s.add(new Setting("voxStop", Txt.s(R.string.web_set_group_car), Txt.s(R.string.web_set_voxstop_label),
                Txt.s(R.string.web_set_voxstop_sub), "choice", RadioService.voxNames(),
                svc::voxStop, b -> svc.setVoxStop(Math.max(0,
                Math.min(RadioService.voxNames().length - 1, b.getInt("value"))))));
        s.add(new Setting("carScreen", Txt.s(R.string.web_set_group_car), Txt.s(R.string.web_set_carscreen_label),
                Txt.s(R.string.web_set_carscreen_sub), "bool", null,
                svc::carControlsScreen, b -> svc.setCarControlsScreen(b.getBoolean("value"))));
        return s;
    }

    private JSONObject settingsJson() throws Exception {
        JSONArray a = new JSONArray();
        // Each getter is called once per render, so a value is read at the moment of the request.
        for (Setting se : settings()) {
            JSONObject o = new JSONObject().put("key", se.key).put("group", se.group)
                    .put("label", se.label).put("sub", se.sub).put("kind", se.kind)
                    .put("value", se.get.get());
            if (se.choices != null) o.put("choices", new JSONArray(java.util.Arrays.asList(se.choices)));
            if (se.warn != null) {
                JSONArray w = new JSONArray();
                // A null warning is written as JSON null, not skipped, so warn stays the same
                // length as choices and their indices line up.
                for (String x : se.warn) w.put(x == null ? JSONObject.NULL : x);
                o.put("warn", w);
            }
            a.put(o);
        }
        // Settings go out together with link, readiness, profile, firmware, version and client
        // state, so one reply is enough to fill the settings page.
        return new JSONObject().put("settings", a)
                .put("link", svc.link()).put("ready", svc.isReady())
                .put("profile", svc.profile() == null ? "" : svc.profile().name)
                .put("firmware", svc.moduleVersion().trim())
                .put("firmwareStock", svc.stockFirmware())
                .put("version", APP_VERSION)
                .put("webTx", allowTx())
                .put("browsers", clients()).put("listeners", listeners())
                .put("region", regionJson(Region.current(svc)));
    }

    /*
     * Answers the browser control page's JSON and file requests for the radio service. api() takes one
     * parsed request and parses a POST body once into a JSONObject. It lets restrictedRoute refuse the
     * request, then switches on the exact path. Nearly every route reads or changes state through the
     * shared RadioService in svc. Work that retunes, keys or reconfigures the radio goes through
     * onMain, whose result (an error text or null) decides between a 409 and an ok reply. Transmit
     * routes check allowTx first, lastRepeaters carries the newest repeater search into later
     * talkgroup and add requests, and unmatched or GET-on-POST-only paths fall out of the switch as
     * null.
     */

    // ── API ────────────────────────────────────────────────────────────────────

    private WebServer.Response api(WebServer.Request q) throws Exception {
        // Routes one request. A POST body is parsed once into b; a GET gets an empty object, so
        // every b.opt* call below simply returns its default. restrictedRoute sees the path,
        // method and body of every request first, and any answer it gives ends handling before the
        // switch. Each case either returns a response or breaks, and a break leads to the null at
        // the bottom.
        String path = q.path;
        boolean post = "POST".equals(q.method);
        JSONObject b = post ? body(q) : new JSONObject();
        WebServer.Response restricted = restrictedRoute(path, post, b);
        if (restricted != null) return restricted;
        switch (path) {
            case "/api/status":
                // The live status snapshot; /api/record, /api/monitor and /api/softsq send the
                // same object back after changing something, so the page refreshes with one round
                // trip.
                return ok(statusJson());

            case "/api/history": {
                ChannelStore.Channel ch = svc.current();
                // The history limit defaults to 120 lines and is capped at 500 before it reaches
                // recentHistory.
                int limit = Math.min(500, parse(q.param("limit"), 120));
                JSONArray rows = new JSONArray();
                // With no current channel the reply is an empty list rather than an error.
                if (ch != null) for (String s : svc.store().recentHistory(ch.number, limit)) rows.put(s);
                return ok(new JSONObject().put("lines", rows));
            }

            case "/api/channels": {
                java.util.Set<Integer> favs = svc.store().favourites();
                Map<Integer, Object[]> heard;
                // Last-heard times are an extra: if that lookup throws anything, the channel list
                // is still sent, with heardTs 0 for every row.
                try { heard = svc.store().channelLastHeard(); } catch (Throwable ignored) { heard = new HashMap<>(); }
                JSONArray rows = new JSONArray();
                // all=1 lists every visible channel; without it only the current zone's channels
                // are sent.
                List<ChannelStore.Channel> list = "1".equals(q.param("all"))
                        ? svc.visibleChannels() : svc.zoneChannels();
                for (ChannelStore.Channel c : list) {
                    // h[0] holds the last-heard time; channels that were never heard get 0.
                    Object[] h = heard.get(c.number);
                    rows.put(channelObj(c)
                            .put("fav", favs.contains(c.number))
                            .put("heardTs", h != null ? (long) h[0] : 0L));
                }
                JSONArray zones = new JSONArray();
                // A pseudo-zone with id 0 named ALL is always listed first, ahead of the stored
                // zones; /api/zones/delete falls back to the same id 0.
                zones.put(new JSONObject().put("id", 0).put("name", "ALL"));
                for (ChannelStore.Zone z : svc.visibleZones())
                    zones.put(new JSONObject().put("id", z.id).put("name", z.name));
                // zoneId and priority let the page mark the active zone and the priority scan
                // channel without another request.
                return ok(new JSONObject().put("channels", rows).put("zones", zones)
                        .put("zoneId", svc.zoneId()).put("priority", svc.scanPriority()));
            }

            case "/api/channel/select":
                if (post) {
                    // A missing number becomes -1 and is refused with 400 before any lookup.
                    int n = b.optInt("number", -1);
                    if (n < 0) return WebServer.Response.error(400, "number needed");
                    ChannelStore.Channel sel = svc.store().byNumber(n);
                    // A stored channel the radio cannot tune is refused with 409 naming the bands
                    // it does support, unless profile().kv4p() is true. A number with no stored
                    // channel skips this check and goes on to selectChannel.
                    if (sel != null && !ChannelStore.tunable(sel) && !svc.profile().kv4p())
                        return WebServer.Response.error(409,
                                Txt.s(R.string.web_channel_untunable, sel.name,
                                        svc.profile().bandsText()));
                    // The selection runs through onMain and its result is not checked; the reply
                    // only repeats the number that was asked for.
                    onMain(() -> { svc.selectChannel(n); return null; });
                    return ok(Txt.s(R.string.web_channel_selected, Integer.valueOf(n)));
                }
                break;

            case "/api/messages": {
                if (post) {
                    // Every send needs web transmit allowed. The transport field then picks the
                    // path: page and m17 hand off to their own senders and return, and anything
                    // else, including a missing transport, is sent as a DMR text.
                    if (!allowTx()) return WebServer.Response.error(403, txOff());
                    String transport = b.optString("transport", "dmr");
                    String text = b.optString("text", "").trim();
                    if ("page".equals(transport)) return sendWebPageReply(b, text);
                    if ("m17".equals(transport)) return sendWebM17(b, text);
                    // gate applies only to the DMR path here; the page and M17 paths above return
                    // before reaching it and do their own checks.
                    WebServer.Response gated = gate("/api/messages");
                    if (gated != null) return gated;
                    int peer = b.optInt("peer", 0);
                    // A DMR text needs non-empty text and a positive peer ID.
                    if (text.isEmpty() || peer <= 0)
                        return WebServer.Response.error(400, Txt.s(R.string.web_msg_need));
                    // A null from TextParts.split is taken to mean the text cannot be split into
                    // sendable parts, and it is refused as too long.
                    if (TextParts.split(text) == null)
                        return WebServer.Response.error(400, Txt.s(R.string.packet_msg_err_too_long, 1000));
                    // A radio that is not ready, or any refusal text from textRefusal, is a 409 so
                    // the page can tell a busy radio apart from a bad request.
                    if (!svc.isReady())
                        return WebServer.Response.error(409, Txt.s(R.string.web_radio_not_ready));
                    String refusal = svc.textRefusal();
                    if (refusal != null) return WebServer.Response.error(409, refusal);
                    int type = b.optInt("type", 0);
                    // A throwaway contact addressed by peer number and type; the stored name, if
                    // there is one, is filled in for the send and for the reply text.
                    ChannelStore.Contact to = new ChannelStore.Contact();
                    to.number = peer;
                    to.type = type;
                    String nm = svc.store().contactName(peer, type);
                    to.name = nm == null ? "" : nm;
                    // sendSms runs through onMain and its result is not checked. The reply only
                    // says the text is on its way, naming the contact, or the bare number when no
                    // name is stored.
                    onMain(() -> { svc.sendSms(to, text); return null; });
                    return ok(Txt.s(R.string.web_sending_to, !to.name.isEmpty() ? to.name : String.valueOf(peer)));
                }
                String thread = q.param("thread");
                // A thread key asks for a keyed conversation (pages and other non-DMR threads)
                // instead of a DMR peer conversation.
                if (thread != null && !thread.isEmpty()) {
                    svc.watchingThread(thread);
                    // The own callsign is only known when the packet engine exists and has one
                    // set; it goes to hideCall for every text shown, and null leaves texts
                    // unchanged.
                    String me = svc.packet() == null || !svc.packet().callsignSet()
                            ? null : svc.packet().callsign();
                    JSONArray rows = new JSONArray();
                    // before and beforeId form a paging cursor. Both default to Long.MAX_VALUE, so
                    // the first request gets the newest rows; to fetch older ones the page sends
                    // back the timestamp and id of the oldest row it has.
                    long before = parseLong(q.param("before"), Long.MAX_VALUE);
                    long beforeId = parseLong(q.param("beforeId"), Long.MAX_VALUE);
                    // Page size defaults to 200 and is clamped to 1..1000.
                    int limit = Math.max(1, Math.min(1000, parse(q.param("limit"), 200)));
                    List<ChannelStore.PageRow> pages = svc.store().pagesBefore(
                            thread, before, beforeId, limit);
                    // Page rows have no stored delivery status, so the status sent is fixed: 4 for
                    // outgoing rows and 1 for incoming ones.
                    for (ChannelStore.PageRow r : pages) rows.put(new JSONObject()
                            .put("id", r.id).put("outgoing", r.outgoing).put("ts", r.ts)
                            .put("text", hideCall(r.shown(), me))
                            .put("incomplete", r.incomplete)
                            .put("status", r.outgoing ? 4 : 1)
                            .put("transport", r.transport).put("baud", r.baud)
                            .put("hz", r.hz).put("ric", r.ric));
                    JSONObject page = new JSONObject().put("messages", rows)
                            .put("more", pages.size() == limit);
                    String replyTo = q.param("address");
                    // A reply plan is attached only when the page names a reply address and pocsag
                    // mode is allowed; it tells the page whether a reply would be tone-only and
                    // whether it can be sent now.
                    if (replyTo != null && svc.modeAllowed("pocsag")) {
                        PageReply plan = svc.pageReply(thread, replyTo);
                        page.put("pagePlan", RadioService.pageReplyText(plan))
                                .put("pageTone", plan.toneOnly())
                                .put("pageReady", plan.ready());
                    }
                    return ok(page);
                }
                // Without a thread key, the DMR conversation with peer and type is read, paged by
                // the same cursor and limit rules as above.
                int peer = parse(q.param("peer"), 0);
                int type = parse(q.param("type"), 0);
                long before = parseLong(q.param("before"), Long.MAX_VALUE);
                long beforeId = parseLong(q.param("beforeId"), Long.MAX_VALUE);
                int limit = Math.max(1, Math.min(1000, parse(q.param("limit"), 200)));
                JSONArray rows = new JSONArray();
                List<ChannelStore.Message> msgs = svc.store().messagesBefore(
                        peer, type, before, beforeId, limit);
                // senderName is looked up only for positive sender IDs; rows with no sender get an
                // empty name.
                for (ChannelStore.Message m : msgs)
                    rows.put(new JSONObject().put("id", m.id).put("outgoing", m.outgoing)
                            .put("ts", m.ts).put("text", m.text).put("status", m.status)
                            .put("sender", m.sender)
                            .put("senderName", m.sender <= 0 ? "" : svc.callerName(m.sender)));
                // sendingId names the text being sent at the moment, so the page can mark it.
                return ok(new JSONObject().put("messages", rows)
                        .put("more", msgs.size() == limit)
                        .put("sendingId", svc.sendingTextId()));
            }

            case "/api/contacts": {
                if (post) {
                    // An id of 0 or less creates a new contact; a positive id edits the stored
                    // one, and an id that is not stored is 404 before anything is changed.
                    ChannelStore.Contact c = b.optLong("id", 0L) <= 0L
                            ? new ChannelStore.Contact()
                            : svc.store().contactById(b.optLong("id", 0L));
                    if (c == null)
                        return WebServer.Response.error(404, Txt.s(R.string.web_contact_none));
                    // name, number and type are always overwritten, so missing fields become empty
                    // or 0; callsign, rics, notes and homeLabel keep their stored values when the
                    // field is absent.
                    c.name = b.optString("name", "").trim();
                    c.number = b.optInt("number", 0);
                    c.type = b.optInt("type", 0);
                    // Upper-cased first. It must be 1 to 9 letters or digits with an optional one-
                    // or two-digit SSID after a dash, e.g. AB1CD-7 passes and AB1CD-123 is
                    // refused; an empty value clears the callsign.
                    String call = b.optString("callsign", c.callsign)
                            .trim().toUpperCase(Locale.US);
                    if (!call.isEmpty() && !call.matches("[A-Z0-9]{1,9}(-[0-9]{1,2})?"))
                        return WebServer.Response.error(400,
                                Txt.s(R.string.web_contact_call_format));
                    // A callsign that differs from the stored one sets callsignAuto to 2 before
                    // the new value is stored.
                    if (!call.equals(c.callsign)) c.callsignAuto = 2;
                    c.callsign = call;
                    // RICs are parsed and then written back out by ricText, so what is stored is
                    // the normalised list rather than the text as typed.
                    c.rics = ChannelStore.ricText(ChannelStore.parseRics(
                            b.optString("rics", c.rics)));
                    c.notes = b.optString("notes", c.notes).trim();
                    c.homeLabel = b.optString("homeLabel",
                            c.homeLabel).trim();
                    // home is only touched when the field is present: an empty value clears both
                    // coordinates to NaN, while a value parseLocation cannot read is a 400 and
                    // nothing is saved.
                    if (b.has("home")) {
                        String home = b.optString("home", "").trim();
                        double[] coords = home.isEmpty() ? null
                                : ContactEditor.parseLocation(home);
                        if (!home.isEmpty() && coords == null)
                            return WebServer.Response.error(400,
                                    Txt.s(R.string.web_contact_home));
                        c.homeLat = coords != null ? coords[0] : Double.NaN;
                        c.homeLon = coords != null ? coords[1] : Double.NaN;
                    }
                    // The DMR number must fit in 24 bits, 0 to 16777215.
                    if (c.number < 0 || c.number > 0xFFFFFF)
                        return WebServer.Response.error(400,
                                Txt.s(R.string.web_contact_id_range));
                    // A contact needs at least one address: a DMR number, a callsign or a RIC.
                    if (c.number == 0 && c.callsign.isEmpty() && c.rics.isEmpty())
                        return WebServer.Response.error(400,
                                Txt.s(R.string.web_contact_needs_id));
                    // Only types 0, 1 and 2 are accepted.
                    if (c.type < 0 || c.type > 2)
                        return WebServer.Response.error(400, "type: 0 private, 1 group, 2 all");
                    // An empty name falls back to the callsign, then to "ID" plus the number, then
                    // to "RIC" plus the RIC text.
                    if (c.name.isEmpty()) c.name = !c.callsign.isEmpty() ? c.callsign
                            : (c.number > 0 ? "ID " + c.number : "RIC " + c.rics);
                    // Insert or update follows the id rule from the top of this branch: new
                    // contacts have no positive id yet.
                    if (c.id <= 0) svc.store().insertContact(c);
                    else svc.store().updateContact(c);
                    return ok(Txt.s(R.string.web_saved_item,
                            !c.name.isEmpty() ? c.name : String.valueOf(c.number)));
                }
                // GET lists every contact. Home and last positions are included only when the
                // contact has them, so missing lat/lon fields mean unknown rather than 0.
                JSONArray rows = new JSONArray();
                for (ChannelStore.Contact c : svc.store().contacts()) {
                    JSONObject o = new JSONObject().put("id", c.id).put("name", c.name)
                            .put("number", c.number).put("type", c.type)
                            .put("callsign", c.callsign).put("rics", c.rics)
                            .put("notes", c.notes)
                            .put("homeLabel", c.homeLabel)
                            .put("lastTs", c.lastTs).put("lastSource", c.lastSource);
                    if (c.hasHome()) o.put("homeLat", c.homeLat).put("homeLon", c.homeLon);
                    if (c.hasLast()) o.put("lastLat", c.lastLat).put("lastLon", c.lastLon);
                    rows.put(o);
                }
                return ok(new JSONObject().put("contacts", rows));
            }

            case "/api/contacts/delete":
                if (post) {
                    // The contact is found by scanning the full list for the id; an id that
                    // matches nothing, including the default 0, ends in 404.
                    long id = b.optLong("id", 0);
                    for (ChannelStore.Contact c : svc.store().contacts()) {
                        if (c.id == id) {
                            svc.store().deleteContact(c);
                            return ok(Txt.s(R.string.web_deleted_item,
                                    !c.name.isEmpty() ? c.name : String.valueOf(c.number)));
                        }
                    }
                    return WebServer.Response.error(404, Txt.s(R.string.web_contact_none));
                }
                break;

            case "/api/contacts/history": {
                // The id may come from the body or the query string; the query is used only when
                // the body gave none.
                long contactId = b.optLong("id", 0);
                if (contactId <= 0) contactId = parse(q.param("id"), 0);
                // clear=true counts the rows first and then clears them, so the reply can say how
                // many were removed.
                if (post && b.optBoolean("clear", false)) {
                    int n = svc.store().contactHeardCount(contactId);
                    svc.store().clearContactHeard(contactId);
                    return ok(Txt.p(R.plurals.common_deleted_n, n, n));
                }
                JSONArray rows = new JSONArray();
                // At most the 200 newest heard records are listed; count carries the full total so
                // the page can show that more exist.
                for (ChannelStore.Heard h : svc.store().contactHeard(contactId, 200)) {
                    JSONObject o = new JSONObject().put("ts", h.ts).put("source", h.source)
                            .put("detail", h.detail).put("sent", h.sent);
                    if (h.hasPosition()) o.put("lat", h.lat).put("lon", h.lon);
                    rows.put(o);
                }
                return ok(new JSONObject().put("history", rows)
                        .put("count", svc.store().contactHeardCount(contactId)));
            }

            case "/api/conversations": {
                JSONArray rows = new JSONArray();
                // A missing or empty transport is reported as dmr, and null thread keys or
                // addresses become empty strings, so the page only sees strings.
                for (ChannelStore.Conversation cv : svc.conversations())
                    rows.put(new JSONObject().put("peer", cv.peer).put("type", cv.type)
                            .put("name", cv.name).put("lastText", cv.lastText)
                            .put("lastTs", cv.lastTs).put("outgoing", cv.outgoing)
                            .put("transport", cv.transport == null || cv.transport.isEmpty()
                                    ? "dmr" : cv.transport)
                            .put("threadKey", cv.threadKey != null ? cv.threadKey : "")
                            .put("address", cv.address != null ? cv.address : "")
                            .put("unread", cv.unread));

                return ok(new JSONObject().put("conversations", rows)
                        .put("quickReplies", new JSONArray(quickReplies())));
            }

            case "/api/messages/delete":
                if (post) {
                    // Two request shapes: a conversations array deletes whole threads, and without
                    // it a thread object plus an ids array deletes only the listed messages from
                    // that one thread.
                    JSONArray cl = b.optJSONArray("conversations");
                    if (cl == null) {
                        // Single thread: the listed message ids only.
                        JSONObject cv = b.optJSONObject("thread");
                        JSONArray ids = b.optJSONArray("ids");
                        if (cv == null || ids == null)
                            return WebServer.Response.error(400, Txt.s(R.string.web_msg_need));
                        List<Long> one = new ArrayList<>();
                        for (int i = 0; i < ids.length(); i++) one.add(ids.getLong(i));
                        ChannelStore.Conversation single = webConv(cv);
                        // A negative count from deleteThreadMessages is reported as a 403 refusal
                        // rather than as a number deleted.
                        int done = onMain(() -> svc.deleteThreadMessages(single, one));
                        if (done < 0)
                            return WebServer.Response.error(403, Txt.s(R.string.web_restricted));
                        return ok(Txt.p(R.plurals.common_deleted_n, done, done));
                    }
                    List<ChannelStore.Conversation> convs = new ArrayList<>();
                    // webConv turns each posted thread description into a Conversation before the
                    // bulk delete.
                    for (int i = 0; i < cl.length(); i++)
                        convs.add(webConv(cl.getJSONObject(i)));
                    int done = onMain(() -> svc.deleteConversations(convs));
                    return ok(Txt.p(R.plurals.common_deleted_n, done, done));
                }
                break;

            case "/api/heard": {
                // One row per station and kind, newest first.
                LinkedHashMap<String, JSONObject> grouped = new LinkedHashMap<>();
                // Each grouped row is an array: g[0] is the time, g[1] the channel, g[2] the kind,
                // g[4] the DMR ID and g[6] the count.
                for (Object[] g : svc.store().lastHeardGrouped(400)) {
                    long ts = (long) g[0];
                    int ch = (int) g[1];
                    String kind = (String) g[2];
                    int dmrId = (int) g[4];
                    // Key: channel plus DMR ID for dmr and sms rows, so each caller gets a line,
                    // and channel plus kind for every other kind. E.g. channel 5 with ID 3100123
                    // gives "5:3100123", while an fm row on channel 5 gives "5:fm".
                    String key = ch + ":" + ((kind.equals("dmr") || kind.equals("sms"))
                            ? dmrId : kind);
                    ChannelStore.Channel hc = svc.store().byNumber(ch);
                    // The channel name is the stored name, a "channel n" text for an unknown
                    // non-zero number, or VFO for channel 0.
                    grouped.put(key, new JSONObject().put("ts", ts).put("channel", ch)
                            .put("channelName", hc == null ? (ch != 0
                                    ? Txt.s(R.string.web_heard_channel, Integer.valueOf(ch)) : "VFO") : hc.name)
                            .put("kind", kind).put("text", shownText(g))
                            .put("dmrId", dmrId)
                            .put("name", dmrId > 0 ? svc.callerName(dmrId) : "")
                            .put("count", (int) g[6]));
                }
                JSONArray rows = new JSONArray();
                for (JSONObject o : grouped.values()) rows.put(o);
                // Events from the last seven days.
                JSONArray alerts = new JSONArray();
                JSONArray recent = new JSONArray();
                // Events since 7 × 86 400 000 ms ago, at most 300, are split by eventSections into
                // alert rows and the rest.
                eventSections(svc.store().events(
                        System.currentTimeMillis() - 7 * 86400000L, 300), alerts, recent);
                // Both event sections get the same channel naming rule as the heard rows.
                for (JSONArray section : new JSONArray[] {alerts, recent}) {
                    for (int i = 0; i < section.length(); i++) {
                        JSONObject e = section.getJSONObject(i);
                        ChannelStore.Channel hc = svc.store().byNumber(e.getInt("channel"));
                        e.put("channelName", hc == null ? (e.getInt("channel") != 0
                                ? Txt.s(R.string.web_heard_channel, Integer.valueOf(e.getInt("channel")))
                                : "VFO") : hc.name);
                    }
                }
                return ok(new JSONObject().put("heard", rows).put("alerts", alerts)
                        .put("events", recent));
            }

            case "/api/heard/delete":
                if (post) {
                    // Needs the history admin right. A negative channel, or one outside
                    // historyAllowed (null means every channel), is reported as not found.
                    if (!svc.adminAllowed("history"))
                        return WebServer.Response.error(403, Restricted.refused());
                    int ch = b.optInt("channel", -1);
                    java.util.Set<Integer> allowed = svc.historyAllowed();
                    if (ch < 0 || (allowed != null && !allowed.contains(ch)))
                        return WebServer.Response.error(404, Txt.s(R.string.web_not_found));
                    // Rows are deleted by channel, kind and DMR ID; a missing kind or dmrId is
                    // passed as an empty string and 0.
                    int n = svc.store().deleteStationHistory(
                            ch, b.optString("kind", ""), b.optInt("dmrId", 0));
                    return ok(Txt.p(R.plurals.common_deleted_n, n, n));
                }
                break;

            case "/api/heard/detail": {
                // The row is matched by exact timestamp among the rows around() returns for a
                // 20000 ms window; when several share that time, the last one in the list is used.
                long ts = parseLong(q.param("ts"), 0L);
                List<Object[]> around = svc.store().around(ts, 20000L);
                Object[] hit = null;
                for (Object[] r : around) if (((Long) r[0]).longValue() == ts) hit = r;
                if (hit == null)
                    return WebServer.Response.error(404, Txt.s(R.string.web_heard_gone));
                // hit[3] is the raw text that LastHeardDialog explains into a title and body, and
                // hit[4] is the text as shown in the list.
                String raw = (String) hit[3];
                int chNo = (Integer) hit[1];
                String[] explained = LastHeardDialog.explain(raw);
                ChannelStore.Channel ch = svc.store().byNumber(chNo);
                // For a stored channel: its name, transmit and receive frequencies to four
                // decimals, FM or DMR by isDigital, with the low or high power wording picked by
                // power != 1. Otherwise the channel-number text, or VFO for 0.
                String where = ch != null
                        ? Txt.s(ch.power != 1 ? R.string.intercom_lastheard_where_low
                                : R.string.intercom_lastheard_where_high, ch.name,
                                Txt.freqMhz(ch.txFreq, 4), Txt.freqMhz(ch.rxFreq, 4),
                                !ch.isDigital() ? "FM" : "DMR")
                        : chNo != 0 ? Txt.s(R.string.web_heard_channel, Integer.valueOf(chNo)) : "VFO";
                JSONArray nearby = new JSONArray();
                // Neighbouring rows are listed only when there is at least one besides the hit,
                // and the hit itself is flagged with this.
                if (around.size() > 1) {
                    for (Object[] r : around)
                        nearby.put(new JSONObject().put("ts", r[0]).put("text", r[4])
                                .put("this", ((Long) r[0]).longValue() == ts));
                }
                JSONObject out = new JSONObject().put("title", explained[0]).put("text", explained[1])
                        .put("shown", hit[4]).put("alert", LastHeardDialog.isAlert(raw))
                        .put("ts", ts).put("where", where).put("around", nearby);
                // A tune suggestion is offered only for a stored channel that is not already the
                // current one.
                if (ch != null && (svc.current() == null || svc.current().number != ch.number))
                    out.put("tune", new JSONObject().put("number", ch.number).put("name", ch.name));
                return ok(out);
            }

            case "/api/channel": {
                // A missing or non-positive number asks for a blank new channel; a positive number
                // must name a stored, visible channel or it is 404.
                int n = parse(q.param("number"), 0);
                ChannelStore.Channel ch = n > 0 ? svc.store().byNumber(n) : null;
                if (n > 0 && (ch == null || !svc.channelVisible(ch)))
                    return WebServer.Response.error(404, Txt.s(R.string.web_no_channel, n));
                // The blank channel copies type and both frequencies from the current channel, so
                // a new channel starts where the radio is; type 0 is changed to 1 on a radio
                // without DMR.
                if (ch == null) {
                    ch = new ChannelStore.Channel();
                    ChannelStore.Channel cur = svc.current();
                    if (cur != null) {
                        ch.type = cur.type;
                        ch.rxFreq = cur.rxFreq;
                        ch.txFreq = cur.txFreq;
                    }
                    if (!svc.profile().dmr() && ch.type == 0) ch.type = 1;
                }
                JSONObject help = new JSONObject();
                // Editor field help as key and text pairs, taken from the app's channel editor.
                for (String[] f : ChannelEditorView.helpForWeb())
                    help.put(f[0], f[1]);
                // nameMax tells the page the longest channel name it should allow: 32 characters.
                return ok(new JSONObject().put("channel", channelFull(ch))
                        .put("isNew", n <= 0).put("help", help).put("tones", toneLists())
                        .put("nameMax", 32));
            }

            case "/api/channel/save":
                if (post) {
                    // A number of 0 or less makes a new channel; a positive number edits the
                    // stored channel in place. applyChannel returns an error text or null.
                    int n = b.optInt("number", 0);
                    ChannelStore.Channel c = n > 0 ? svc.store().byNumber(n)
                            : new ChannelStore.Channel();
                    if (c == null)
                        return WebServer.Response.error(404, Txt.s(R.string.web_no_channel, n));
                    String err = applyChannel(c, b);
                    if (err != null) return WebServer.Response.error(400, err);
                    // A new digital channel needs a radio with DMR.
                    if (n <= 0 && c.isDigital() && !svc.profile().dmr())
                        return WebServer.Response.error(400, Txt.s(R.string.web_ch_no_dmr));
                    // Copied into a final local for use inside the onMain lambda.
                    boolean isNew = n <= 0;
                    onMain(() -> { svc.saveChannel(c, isNew); return null; });
                    // Built as raw JSON so the reply carries the channel's number next to the
                    // message; a new channel gets its number during the save.
                    return WebServer.Response.json(200,
                            new JSONObject().put("ok", true)
                            .put("message", !c.name.isEmpty()
                                    ? Txt.s(R.string.web_saved_item, c.name)
                                    : Txt.s(R.string.web_ch_saved_number, Integer.valueOf(c.number)))
                            .put("number", c.number).toString());
                }
                break;

            case "/api/channel/delete":
                if (post) {
                    // A number that names no stored channel is 404; then firmware loading and
                    // transmitting are each refused with 409, in that order.
                    ChannelStore.Channel c = svc.store().byNumber(b.optInt("number", 0));
                    if (c == null) return WebServer.Response.error(404, Txt.s(R.string.web_no_such_channel));
                    if (svc.firmwareLoading())
                        return WebServer.Response.error(409, Txt.s(R.string.web_firmware_busy));
                    if (svc.isTransmitting())
                        return WebServer.Response.error(409, Txt.s(R.string.web_not_while_tx));
                    // The delete runs through onMain; the reply falls back to the channel number
                    // when the channel has no name.
                    onMain(() -> { svc.deleteChannel(c); return null; });
                    return ok(!c.name.isEmpty() ? Txt.s(R.string.web_deleted_item, c.name)
                            : Txt.s(R.string.web_ch_deleted_number, Integer.valueOf(c.number)));
                }
                break;

            case "/api/channel/step":
                if (post) {
                    // Only the sign of delta counts: zero or positive steps one channel up,
                    // negative one channel down.
                    int d = b.optInt("delta", 1);
                    onMain(() -> { svc.stepChannel(d >= 0 ? 1 : -1); return null; });
                    return ok(Txt.s(R.string.web_channel_stepped));
                }
                break;

            case "/api/channel/star":
                if (post) {
                    int n = b.optInt("number", 0);
                    boolean on = b.optBoolean("on", true);
                    // The channel must exist and be visible (404) before the editZones right is
                    // checked (403).
                    if (svc.store().byNumber(n) == null
                            || !svc.channelVisible(svc.store().byNumber(n)))
                        return WebServer.Response.error(404,
                                Txt.s(R.string.web_no_channel, n));
                    if (!svc.adminAllowed("editZones"))
                        return WebServer.Response.error(403, Restricted.refused());
                    // The favourite flag is set through onMain; on defaults to true, so a POST
                    // without on stars the channel.
                    onMain(() -> { svc.store().setFavourite(n, on); return null; });
                    return ok(on ? Txt.s(R.string.web_star_on, Integer.valueOf(n))
                            : Txt.s(R.string.web_star_off, Integer.valueOf(n)));
                }
                break;

            case "/api/channels/bulk":
                if (post) {
                    JSONArray nums = b.optJSONArray("numbers");
                    List<Integer> list = new ArrayList<>();
                    // Entries that are not numbers become 0 through optInt rather than failing the
                    // request.
                    if (nums != null) for (int i = 0; i < nums.length(); i++)
                        list.add(nums.optInt(i, 0));
                    if (list.isEmpty())
                        return WebServer.Response.error(400, Txt.s(R.string.web_bulk_none));
                    String action = b.optString("action", "");
                    long zoneId = b.optLong("zoneId", 0L);
                    String zoneName = b.optString("zoneName", "");
                    String msg;
                    // Each action's service call returns the reply text; an unknown action is
                    // refused with 400 before any service call runs.
                    switch (action) {
                        case "delete":
                            msg = onMain(() -> svc.deleteChannels(list));
                            break;
                        case "unstar":
                        case "star":
                            // star and unstar share one call, with the action name giving the
                            // flag.
                            msg = onMain(() -> svc.favouriteChannels(list, action.equals("star")));
                            break;
                        case "unzone":
                            msg = onMain(() -> svc.removeChannelsFromZone(zoneId, list));
                            break;
                        case "zone":
                            msg = onMain(() -> svc.addChannelsToZone(zoneId, zoneName, list));
                            break;
                        default:
                            return WebServer.Response.error(400, Txt.s(R.string.web_unknown_action_named, action));
                    }
                    return ok(msg);
                }
                break;

            case "/api/channels/stockimport":
                if (post) {
                    // import=true is answered on the request thread, declining goes through
                    // onMain. A null answer means the stock-import question was already answered,
                    // reported as 409.
                    String msg = b.optBoolean("import", false)
                            ? svc.answerStockImport(true)
                            : onMain(() -> svc.answerStockImport(false));
                    return msg != null ? ok(msg)
                            : WebServer.Response.error(409, Txt.s(R.string.web_stock_answered));
                }
                break;

            case "/api/zones":
                if (post) {
                    // A zone is built fresh from the body; id is passed to saveZone as given, and
                    // saveZone returns the id that was used.
                    ChannelStore.Zone z = new ChannelStore.Zone();
                    z.id = b.optLong("id", 0);
                    z.name = b.optString("name", "").trim();
                    if (z.name.isEmpty())
                        return WebServer.Response.error(400, Txt.s(R.string.web_zone_name_needed));
                    JSONArray nums = b.optJSONArray("numbers");
                    List<Integer> keep = new ArrayList<>();
                    // Only numbers of stored channels are kept, each once, then sorted. E.g. [7,
                    // 3, 7, 99] with no channel 99 becomes [3, 7].
                    if (nums != null) for (int i = 0; i < nums.length(); i++) {
                        int n = nums.getInt(i);
                        if (svc.store().byNumber(n) != null && !keep.contains(n)) keep.add(n);
                    }
                    // An empty result, whether nothing was sent or nothing sent is stored, is a
                    // 400.
                    if (keep.isEmpty())
                        return WebServer.Response.error(400, Txt.s(R.string.web_zone_pick));
                    Collections.sort(keep);
                    z.numbers = new int[keep.size()];
                    for (int i = 0; i < keep.size(); i++) z.numbers[i] = keep.get(i);
                    long id = svc.store().saveZone(z);
                    // When the saved zone is the active one, setZone applies it again so the
                    // change shows at once.
                    if (svc.zoneId() == id) onMain(() -> { svc.setZone(id); return null; });
                    // Raw JSON again, so the reply carries the id the zone was saved under.
                    return WebServer.Response.json(200,
                            new JSONObject().put("ok", true)
                                    .put("message", Txt.s(R.string.web_zone_saved, z.name))
                                    .put("id", id).toString());
                } else {
                    // GET lists the visible zones with their channel numbers and every visible
                    // channel with a tunable flag, so the page can build the zone editor from one
                    // reply.
                    JSONArray zones = new JSONArray();
                    for (ChannelStore.Zone z : svc.visibleZones()) {
                        JSONArray nums = new JSONArray();
                        for (int n : z.numbers) nums.put(n);
                        zones.put(new JSONObject().put("id", z.id).put("name", z.name).put("numbers", nums));
                    }
                    JSONArray chans = new JSONArray();
                    for (ChannelStore.Channel c : svc.visibleChannels())
                        chans.put(new JSONObject().put("number", c.number)
                                .put("name", c.name).put("rxFreq", c.rxFreq)
                                .put("digital", c.isDigital())
                                .put("tunable", ChannelStore.tunable(c)));
                    return ok(new JSONObject().put("zones", zones).put("channels", chans)
                            .put("active", svc.zoneId()));
                }

            case "/api/zones/delete":
                if (post) {
                    // A zone that is not stored is 404. Inside one onMain call, the active zone is
                    // first switched to 0 before the delete, so the active zone never names a
                    // deleted one.
                    long id = b.optLong("id", 0);
                    ChannelStore.Zone z = svc.store().zone(id);
                    if (z == null)
                        return WebServer.Response.error(404, Txt.s(R.string.web_zone_none));
                    onMain(() -> {
                        if (svc.zoneId() == id) svc.setZone(0L);
                        svc.store().deleteZone(id);
                        return null;
                    });
                    return ok(Txt.s(R.string.web_zone_deleted, z.name));
                }
                break;

            case "/api/zone":
                if (post) {
                    long id = b.optLong("id", 0L);
                    // setZone returns an error text or null; on success the reply is the new
                    // zone's name.
                    String err = onMain(() -> svc.setZone(id));
                    if (err == null) return ok(svc.zoneName());
                    return WebServer.Response.error(409, err);
                }
                break;

            case "/api/scan":
                // toggleScan's result is the reply text.
                if (post) return ok(onMain(svc::toggleScan));
                break;

            case "/api/scan/priority":
                if (post) {
                    int n = b.optInt("number", 0);
                    // Set directly, not through onMain; 0 clears the priority channel. The reply
                    // names the channel, or its number when none is stored.
                    svc.setScanPriority(n);
                    return ok(n != 0 ? Txt.s(R.string.channels_list_prio_set,
                            svc.store().byNumber(n) != null ? svc.store().byNumber(n).name
                                    : String.valueOf(n),
                            Integer.valueOf(3))
                            : Txt.s(R.string.channels_list_prio_none));
                }
                break;

            case "/api/scan/skip":
                // skipScanChannel's result is turned into the reply text.
                if (post) return ok(String.valueOf((Object) onMain(svc::skipScanChannel)));
                break;

            case "/api/tone/apply":
                if (post) {
                    // A null from applyPendingTone becomes an empty message.
                    String msg = onMain(svc::applyPendingTone);
                    return ok(msg == null ? "" : msg);
                }
                break;

            case "/api/tone/dismiss":
                if (post) {
                    // Called directly on the request thread; the reply is an empty object.
                    svc.dismissPendingTone();
                    return ok(new JSONObject());
                }
                break;

            case "/api/talkgroup": {
                if (!post) {
                    ChannelStore.Channel ch = svc.current();
                    JSONArray options = new JSONArray();
                    // The option marked on: with no override (0 or less) it is the programmed
                    // talkgroup, with an override it is the non-programmed option whose number
                    // matches it.
                    int override = svc.talkgroupOverride();
                    for (TalkgroupOverride.Option o : svc.talkgroupOptions())
                        options.put(new JSONObject().put("number", o.number).put("type", o.type)
                                .put("label", o.label).put("programmed", o.programmed)
                                .put("on", override <= 0 ? o.programmed
                                        : !o.programmed && o.number == override));
                    // digital lets the page hide the picker on analogue channels.
                    return ok(new JSONObject().put("channel", ch != null ? ch.name : "")
                            .put("digital", ch != null && ch.isDigital()).put("options", options));
                }
                // POST: a missing tg is passed as 0, and pickTalkgroup returns an error text or
                // null.
                int tg = b.optInt("tg", 0);
                String err = onMain(() -> svc.pickTalkgroup(tg));
                return err != null ? WebServer.Response.error(409, err) : ok(new JSONObject());
            }

            case "/api/messages/resend":
                if (post) {
                    // Needs web transmit. A missing id is passed as -1, and resendSms returns an
                    // error text or null.
                    if (!allowTx()) return WebServer.Response.error(403, txOff());
                    long id = b.optLong("id", -1);
                    String err = onMain(() -> svc.resendSms(id));
                    return err != null ? WebServer.Response.error(409, err)
                            : ok(Txt.s(R.string.packet_msg_resent));
                }
                break;

            case "/api/history/all": {
                // The full log by category and channel, within the operator's allowed channels.
                if (!svc.adminAllowed("history"))
                    return WebServer.Response.error(403, Restricted.refused());
                // historyAllowed is the set of channels this operator may see, null meaning all;
                // every store call below is given it.
                java.util.Set<Integer> allowed = svc.historyAllowed();
                // clear=true removes everything within the allowed channels.
                if (post && b.optBoolean("clear", false)) {
                    int n = svc.store().clearAllHistory(allowed);
                    return ok(new JSONObject().put("removed", n)
                            .put("msg", Txt.s(R.string.device_history_cleared)));
                }
                // cat comes from the body on POST and the query on GET; an unknown category
                // becomes null, while null or empty pass through unchanged.
                String t = post ? b.optString("cat", "") : q.param("cat");
                String cat = t == null || t.isEmpty() || HistoryQuery.isCategory(t) ? t : null;
                // ch -1 means every channel; any other channel outside the allowed set is reported
                // as not found.
                int ch = post ? b.optInt("ch", -1) : parse(q.param("ch"), -1);
                if (ch != -1 && allowed != null && !allowed.contains(ch))
                    return WebServer.Response.error(404, Txt.s(R.string.web_not_found));
                // A POST deletes one of three ways: listed ids, everything older than before, or
                // whatever the current filter and search show. A POST with none of these breaks
                // out of the switch.
                if (post) {
                    int n;
                    if (b.has("ids")) {
                        List<Long> ids = new ArrayList<>();
                        JSONArray a = b.getJSONArray("ids");
                        for (int i = 0; i < a.length(); i++) ids.add(a.getLong(i));
                        n = svc.store().deleteHistory(ids, allowed);
                    } else if (b.has("before")) {
                        n = svc.store().deleteHistoryBefore(cat, ch, allowed, b.getLong("before"));
                    } else if (b.optBoolean("filter", false)) {
                        // Delete what the current filter and search show.
                        String search = b.optString("q", "");
                        // With a usable search needle the matching ids are collected and deleted;
                        // with none, deleteHistoryBefore is given 0L together with the category
                        // and channel alone.
                        if (HistoryQuery.needle(search) != null)
                            n = svc.store().deleteHistory(svc.store().historyIds(
                                    cat, ch, allowed, search,
                                    HistoryQuery.cached(svc::callerName)), allowed);
                        else n = svc.store().deleteHistoryBefore(cat, ch, allowed, 0L);
                    } else {
                        break;
                    }
                    return ok(new JSONObject().put("removed", n)
                            .put("msg", Txt.p(R.plurals.common_deleted_n, n, n)));
                }
                // ids=1 returns only the ids, with no rows.
                if ("1".equals(q.param("ids"))) {
                    // Every id behind the filter and search, for a select-all.
                    JSONArray ids = new JSONArray();
                    for (long id : svc.store().historyIds(cat, ch, allowed, q.param("q"),
                            HistoryQuery.cached(svc::callerName))) ids.put(id);

                    return ok(new JSONObject().put("ids", ids));
                }
                // countBefore returns only how many rows of the filter are older than the given
                // time.
                if (q.param("countBefore") != null) {
                    int n = svc.store().historyCountBefore(cat, ch, allowed,
                            parseLong(q.param("countBefore"), 0L));
                    return ok(new JSONObject().put("n", n));
                }
                // Page size 1..20000, default 300; offset is at least 0.
                int limit = Math.max(1, Math.min(20000, parse(q.param("limit"), 300)));
                int offset = Math.max(0, parse(q.param("offset"), 0));
                HistoryQuery.Page page = svc.store().allHistory(
                        cat, ch, allowed, q.param("q"),
                        HistoryQuery.cached(svc::callerName),
                        offset, limit);
                Map<Integer, String> names = new HashMap<>();
                // Names of every stored channel, built once per request for the row labels.
                for (ChannelStore.Channel cc : svc.store().all()) names.put(cc.number, cc.name);
                // media=0 asks for plain rows without audio.
                boolean audio = !"0".equals(q.param("media"));
                JSONArray rows = new JSONArray();
                for (Object[] r : page.rows) {
                    // In these rows r[8] is the channel number, r[9] the row id and r[1] the kind
                    // that gives the category.
                    int chNo = (int) r[8];
                    JSONObject out = audio ? historyRow(r, chNo != 0 ? names.get(chNo) : null)
                            : historyRowPlain(r);
                    out.put("id", r[9]);
                    rows.put(out.put("ch", chNo)
                            .put("chName", HistoryDialog.channelLabel(names, chNo))
                            .put("cat", HistoryQuery.categoryOf((String) r[1])));
                }
                JSONArray channels = new JSONArray();
                // Only channels with history that the operator may see are listed for the channel
                // filter.
                for (int no : svc.store().historyChannels()) {
                    if (allowed != null && !allowed.contains(no)) continue;
                    channels.put(new JSONObject().put("n", no)
                            .put("name", HistoryDialog.channelLabel(names, no)));
                }
                // total counts rows matching the filter, all counts every row within the allowed
                // channels.
                return ok(new JSONObject().put("rows", rows)
                        .put("more", page.more).put("offset", offset)
                        .put("total", svc.store().allHistoryCount(cat, ch, allowed))
                        .put("all", svc.store().allHistoryCount(null, -1, allowed))
                        .put("channels", channels));
            }

            case "/api/history/channel": {
                // The channel must be among the visible channels; -1 or an invisible number is
                // 404.
                int n = parse(q.param("number"), -1);
                ChannelStore.Channel ch = null;
                for (ChannelStore.Channel c : svc.visibleChannels())
                    if (c.number == n) ch = c;
                if (ch == null)
                    return WebServer.Response.error(404, Txt.s(R.string.web_not_found));
                if (post && b.optBoolean("clear", false)) {
                    // clear removes all of this channel's history and answers with an empty
                    // object.
                    svc.store().clearChannelHistory(n);
                    return ok(new JSONObject());
                }
                if (post && b.has("ids")) {
                    List<Long> ids = new ArrayList<>();
                    JSONArray a = b.getJSONArray("ids");
                    for (int i = 0; i < a.length(); i++) ids.add(a.getLong(i));

                    // The id delete is bounded by historyAllowed, not by this one channel.
                    int deleted = svc.store().deleteHistory(ids, svc.historyAllowed());
                    return ok(Txt.p(R.plurals.common_deleted_n, deleted, deleted));
                }
                if (post && b.has("before")) {
                    // before removes this channel's rows older than the given time.
                    int removed = svc.store().deleteChannelHistoryBefore(n, b.getLong("before"));
                    return ok(Txt.p(R.plurals.common_deleted_n, removed, removed));
                }
                if (q.param("countBefore") != null)
                    return ok(new JSONObject().put("n", svc.store()
                            .channelHistoryCountBefore(n, parseLong(q.param("countBefore"), 0L))));
                // The 300 newest rows. total and summary describe the whole channel, and here r[8]
                // is the row id.
                List<Object[]> rows = svc.store().channelHistory(n, 300);
                int total = svc.store().channelHistoryCount(n);
                JSONArray items = new JSONArray();
                for (Object[] r : rows)
                    items.put(historyRow(r, ch.name).put("id", r[8]));
                return ok(new JSONObject().put("name", ch.name)
                        .put("summary", ChannelHistoryDialog.summary(rows, total))
                        .put("total", total)
                        .put("rows", items));
            }

            case "/api/backups": {
                JSONArray dirs = new JSONArray();
                // Each backup is a folder; only its .csv file names are listed, with the folder's
                // modified time.
                for (File d : Backup.backups()) {
                    JSONArray names = new JSONArray();
                    File[] fs = d.listFiles();
                    if (fs != null) for (File f : fs)
                        if (f.getName().endsWith(".csv")) names.put(f.getName());
                    dirs.put(new JSONObject().put("name", d.getName())
                            .put("ts", d.lastModified()).put("files", names));
                }
                return ok(new JSONObject().put("backups", dirs));
            }

            case "/api/backup/zip": {
                // backupDir returns null for a name that is not a stored backup, answered with
                // 404.
                File d = backupDir(q.param("name"));
                if (d == null)
                    return WebServer.Response.error(404, Txt.s(R.string.web_backup_none));
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                // The zip is built in memory. Each .csv file goes in under the folder name, e.g.
                // the folder's Channels.csv becomes name/Channels.csv; other files and subfolders
                // are left out.
                try (ZipOutputStream zo = new ZipOutputStream(bo)) {
                    File[] files = d.listFiles();
                    if (files != null) for (File f : files) {
                        if (!f.isFile() || !f.getName().endsWith(".csv")) continue;
                        zo.putNextEntry(new ZipEntry(d.getName() + "/" + f.getName()));
                        try (InputStream in = new FileInputStream(f)) { zo.write(readAll(in)); }
                        zo.closeEntry();
                    }
                }
                WebServer.Response zr = WebServer.Response.bytes("application/zip", bo.toByteArray());
                // Content-Disposition makes the browser save the reply as the folder name plus
                // .zip.
                zr.headers.put("Content-Disposition", "attachment; filename=\"" + d.getName() + ".zip\"");
                return zr;
            }

            case "/api/backup":
                if (post) {
                    ChannelStore store = svc.store();
                    // DTMF memories are exported only when the packet engine exists; otherwise
                    // null is passed.
                    LinkedHashMap<String, String> dtmf = svc.packet() == null
                            ? null : svc.packet().dtmfSaved();
                    // export returns the folder it wrote; its name goes in the reply so the page
                    // can fetch it through /api/backup/zip.
                    File out = Backup.export(store, dtmf);
                    return WebServer.Response.json(200,
                            new JSONObject().put("ok", true)
                            .put("message", Txt.s(R.string.web_backup_done, out.getName()))
                            .put("name", out.getName()).toString());
                }
                break;

            case "/api/restore":
                // Either a backup on the phone (name) or the CSV files sent by the browser (files).
                if (post) {
                    // Refused while firmware loads or while transmitting, the same checks as
                    // channel delete.
                    if (svc.firmwareLoading())
                        return WebServer.Response.error(409, Txt.s(R.string.web_firmware_busy));
                    if (svc.isTransmitting())
                        return WebServer.Response.error(409, Txt.s(R.string.web_not_while_tx));
                    File dir;
                    if (b.has("files")) {
                        // Uploaded files arrive as a map of file name to CSV text, and
                        // Channels.csv is required.
                        JSONObject files = b.getJSONObject("files");
                        java.util.Set<String> known = new HashSet<>(Arrays.asList(
                                "Contacts.csv", "TG_Lists.csv", "Channels.csv", "Zones.csv", "DTMF.csv"));
                        if (!files.has("Channels.csv"))
                            return WebServer.Response.error(400,
                                    Txt.s(R.string.web_restore_need_channels));
                        // A scratch folder under the cache dir is deleted and made again on every
                        // upload, so files from an earlier upload cannot mix in.
                        dir = new File(svc.getCacheDir(), "web_restore");
                        deleteTree(dir);
                        dir.mkdirs();

                        Iterator<String> keys = files.keys();
                        while (keys.hasNext()) {
                            String name = keys.next();
                            if (!known.contains(name)) continue;   // only the known file names are written
                            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                                out.write(files.getString(name).getBytes(StandardCharsets.UTF_8));
                            }
                        }
                    } else {
                        // A stored backup is chosen by name; a name that is not a backup is 404.
                        dir = backupDir(b.optString("name", ""));
                        if (dir == null)
                            return WebServer.Response.error(404,
                                    Txt.s(R.string.web_backup_none));
                    }

                    // A backup on the phone is read through a readable copy, dropped afterwards.
                    File read = null;
                    String result;
                    try {
                        // Uploaded files are read straight from the scratch folder; a stored
                        // backup is read through the copy Backup.readable makes. The finally block
                        // hands read to dropCopy on success and on failure alike.
                        read = b.has("files") ? dir : Backup.readable(svc, dir);
                        result = Backup.restore(svc.store(), read, dir.getName());
                        // DTMF memories found in the backup are saved into the packet engine one
                        // by one when the engine exists.
                        if (svc.packet() != null)
                            for (Map.Entry<String, String> e : Backup.readDtmf(read).entrySet())
                                svc.packet().dtmfSave(e.getKey(), e.getValue());
                    } catch (Exception e) {
                        // Any failure while restoring is a 400 carrying the exception's message.
                        return WebServer.Response.error(400,
                                Txt.s(R.string.web_restore_failed, String.valueOf(e.getMessage())));
                    } finally {
                        Backup.dropCopy(svc, read);
                    }
                    // After a restore the stored active channel is selected again so the radio
                    // matches the restored data.
                    onMain(() -> { svc.selectChannel(svc.store().activeNumber()); return null; });
                    return ok(result);
                }
                break;

            case "/api/settings": {
                // Reading settings is open; changing one needs the advanced admin right.
                if (post && !svc.adminAllowed("advanced"))
                    return WebServer.Response.error(403, Restricted.refused());
                if (!post) return ok(settingsJson());
                String key = b.optString("key", "");
                // The first entry whose key matches has its set run through onMain. An exception
                // inside set arrives as ExecutionException, and its cause's message becomes the
                // 400 text.
                for (Setting s : settings()) {
                    if (!s.key.equals(key)) continue;
                    try {
                        onMain(() -> { s.set.set(b); return null; });
                    } catch (ExecutionException e) {
                        Throwable cause = e.getCause();
                        return WebServer.Response.error(400,
                                String.valueOf(cause != null ? cause.getMessage() : e));
                    }
                    // On success the whole settings list goes back, with a saved message naming
                    // the setting.
                    return ok(settingsJson().put("message", Txt.s(R.string.web_set_saved, s.label)));
                }
                // No entry with that key is 404.
                return WebServer.Response.error(404, Txt.s(R.string.web_set_none));
            }

            case "/api/packet": {
                // Needs the packet engine; 409 while it does not exist.
                PacketEngine pe = svc.packet();
                if (pe == null)
                    return WebServer.Response.error(409, Txt.s(R.string.web_pkt_not_ready));
                // Some values come from the engine and others straight from the packet
                // preferences, with defaults supplied here, e.g. WIDE1-1,WIDE2-1 for the path.
                SharedPreferences pp = svc.getSharedPreferences("packet", Context.MODE_PRIVATE);
                // Secrets are not sent back: isPasscodeSet only says whether the stored passcode
                // differs from -1, and ricsSet is a count of configured RICs.
                JSONObject ps = new JSONObject()
                        .put("callsignSet", pe.callsignSet())
                        .put("ssid", pe.ssid())
                        .put("comment", pe.comment())
                        .put("path", pp.getString("path", "WIDE1-1,WIDE2-1"))
                        .put("symbol", pp.getString("symTable", "/") + pp.getString("symCode", "["))
                        .put("autoBeacon", pe.autoBeacon())
                        .put("beaconMin", pe.beaconMin())
                        .put("txPower", pe.dataTxPower())
                        .put("leadKind", pe.packetLeadKind())
                        .put("leadMs", pe.packetLeadMs())
                        .put("leadFloorMs", pe.packetLeadFloorMs())
                        .put("passive", pe.passiveMode())
                        .put("autoAck", pp.getBoolean("autoAck", false))
                        .put("autoAckAllowed", pe.autoAckAllowed())
                        .put("digipeat", pp.getBoolean("digipeat", false))
                        .put("dtmf", pp.getBoolean("dtmf", true))
                        .put("wx", pp.getBoolean("wx", true))
                        .put("cw", pp.getBoolean("cw", true))
                        .put("cwId", pp.getBoolean("cwId", false))
                        .put("telemetry", pp.getBoolean("telemetry", false))
                        .put("weather", pp.getBoolean("weather", false))
                        .put("txIgate", pp.getBoolean("txIgate", false))
                        .put("groups", pp.getString("groups", ""))
                        .put("kissPort", pp.getInt("kissPort", 8001))
                        .put("isServer", pe.isServer())
                        .put("isPort", pe.isPort())
                        .put("isPasscodeSet", !"-1".equals(pp.getString("isPasscode", "-1")))
                        .put("isBeaconMin", pe.isBeaconMin())
                        .put("isComment", pp.getString("isComment", pe.comment()))
                        .put("ricsSet", Station.rics(svc).length);
                // Choices for the lead kind and lead time editors.
                JSONArray leadKinds = new JSONArray();
                for (String s : PacketEngine.leadKindNames()) leadKinds.put(s);
                JSONArray leadChoices = new JSONArray();
                for (int n : PacketEngine.LEAD_CHOICES) leadChoices.put(n);
                JSONArray dtmfLog = new JSONArray();
                // The 100 newest DMR DTMF log rows and 100 newest alerts; their full counts go out
                // separately.
                for (PacketStore.Dtmf d : pe.store().dtmfLog(100))
                    dtmfLog.put(new JSONObject().put("ts", d.ts).put("digits", d.digits)
                            .put("channel", d.channel).put("channelName", d.channelName));
                JSONArray alertLog = new JSONArray();
                for (PacketStore.Alert a : pe.store().alerts(100))
                    alertLog.put(new JSONObject().put("ts", a.ts).put("event", a.event)
                            .put("summary", a.summary).put("eom", a.eom)
                            .put("raw", a.raw != null ? a.raw : ""));
                // Tool states; webTx tells the page whether transmit controls may be used.
                JSONObject tools = new JSONObject()
                        .put("is", pe.isEnabled()).put("isStatus", pe.isStatus())
                        .put("kiss", pe.kiss().isActive()).put("kissClient", pe.kiss().clientConnected())
                        .put("parrot", svc.parrot().enabled()).put("fox", svc.foxTxOn())
                        .put("webTx", allowTx());
                // Parrot state: replaying while playing, else recording, else waiting.
                Parrot par = svc.parrot();
                ChannelStore.Channel onCh = svc.current();
                tools.put("parrotInfo", new JSONObject()
                        .put("state", par.playing() ? "replaying"
                                : par.recording() ? "recording" : "waiting")
                        .put("played", par.played())
                        .put("lastHeard", par.lastHeardMs())
                        .put("channel", onCh != null ? onCh.number : 0)
                        .put("channelName", onCh != null ? onCh.name : "")
                        .put("maxS", 26)
                        .put("idMin", Parrot.idEveryMs() / 60000L));
                // The remote-control commands, skipping the first entry.
                JSONArray remoteCmds = new JSONArray();
                for (int i = 1; i < DtmfRemote.COMMANDS.length; i++)
                    remoteCmds.put(DtmfRemote.commandName(i));
                // pinSet only tests the stored PIN against 4 to 6 digits; the PIN itself is not
                // sent.
                tools.put("remote", new JSONObject().put("on", pe.remoteOn())
                        .put("pinSet", pe.remotePin().matches("[0-9]{4,6}"))
                        .put("commands", remoteCmds));
                // dtmfSaved is stored as JSON text and parsed back into an array here.
                return ok(new JSONObject().put("settings", ps)
                        .put("leadKinds", leadKinds).put("leadChoices", leadChoices)
                        .put("tools", tools).put("dtmf", dtmfLog).put("alerts", alertLog)
                        .put("dtmfCount", pe.store().dtmfCount())
                        .put("alertCount", pe.store().alertCount())
                        .put("dtmfSaved", new JSONArray(pp.getString("dtmfSaved", "[]"))));
            }

            case "/api/packet/settings":
                if (post) {
                    // All changes go into one editor, and every check below returns before
                    // apply(), so a rejected request stores nothing from the editor.
                    SharedPreferences.Editor ed = svc.getSharedPreferences("packet", Context.MODE_PRIVATE).edit();
                    try {
                        // A non-empty callsign or any ssid needs mayChangeCallsign, checked before
                        // anything is read.
                        if (((b.has("callsign") && !b.getString("callsign").trim().isEmpty())
                                || b.has("ssid")) && !svc.mayChangeCallsign())
                            return WebServer.Response.error(403, Restricted.refused());
                        if (b.has("callsign") && !b.getString("callsign").trim().isEmpty()) {
                            String c = b.getString("callsign").trim().toUpperCase(Locale.US);
                            // "CALL-7" carries its SSID along.
                            int dash = c.indexOf('-');
                            // The part after the dash is written into the body as ssid, so the
                            // SSID check below validates it; a non-number there throws and ends in
                            // the catch's 400. E.g. "ab1cd-9" stores AB1CD with SSID 9.
                            if (dash > 0) {
                                b.put("ssid", Integer.parseInt(c.substring(dash + 1).trim()));
                                c = c.substring(0, dash).trim();
                            }
                            // The base call must be 1 to 6 letters or digits.
                            if (!c.matches("[A-Z0-9]{1,6}"))
                                return WebServer.Response.error(400,
                                        Txt.s(R.string.web_aprs_call_format));
                            ed.putString("callsign", c);
                        }
                        if (b.has("ssid")) {
                            int s = b.getInt("ssid");
                            // SSID 0 to 15.
                            if (s < 0 || s > 15)
                                return WebServer.Response.error(400, Txt.s(R.string.web_aprs_ssid));
                            ed.putInt("ssid", s);
                        }
                        // RICs are saved by Station.setRics at once rather than through the
                        // editor, so they stay saved even if a later check refuses the request.
                        if (b.has("rics") && !b.getString("rics").trim().isEmpty()) {
                            if (!svc.mayChangeCallsign())
                                return WebServer.Response.error(403, Restricted.refused());
                            Station.setRics(svc, b.getString("rics"));
                        }
                        if (b.has("symbol")) {
                            String s = b.getString("symbol").trim();
                            // The first character is the symbol table and the second the symbol
                            // code; missing ones default to / and [.
                            ed.putString("symTable", s.length() < 1 ? "/" : s.substring(0, 1))
                              .putString("symCode", s.length() < 2 ? "[" : s.substring(1, 2));
                        }
                        if (b.has("comment")) ed.putString("comment", b.getString("comment").trim());
                        if (b.has("path"))
                            ed.putString("path", b.getString("path").trim().toUpperCase(Locale.US));
                        if (b.has("groups"))
                            ed.putString("groups", b.getString("groups").trim().toUpperCase(Locale.US));
                        // autoBeacon is clamped to 0..2, beaconMin to at least 1, and txPower is
                        // stored as 1 for any non-zero value.
                        if (b.has("autoBeacon")) ed.putInt("autoBeacon",
                                Math.max(0, Math.min(2, b.getInt("autoBeacon"))));
                        if (b.has("beaconMin")) ed.putInt("beaconMin",
                                Math.max(1, b.getInt("beaconMin")));
                        if (b.has("txPower"))
                            ed.putInt("txPower", b.getInt("txPower") != 0 ? 1 : 0);
                        // leadKind is clamped into the LEAD_KINDS index range and stored under
                        // txLeadKind.
                        if (b.has("leadKind"))
                            ed.putInt("txLeadKind", Math.max(0,
                                    Math.min(PacketEngine.LEAD_KINDS.length - 1,
                                            b.getInt("leadKind"))));
                        if (b.has("leadMs")) {
                            // leadMs must equal one of LEAD_CHOICES exactly; anything else is 400.
                            int ms = b.getInt("leadMs");
                            boolean known = false;
                            for (int c : PacketEngine.LEAD_CHOICES) known |= c == ms;
                            if (!known) return WebServer.Response.error(400,
                                    Txt.s(R.string.web_aprs_lead));
                            ed.putInt("txLeadMs", ms);
                        }
                        // passive is clamped to 0..2.
                        if (b.has("passive"))
                            ed.putInt("passive", Math.max(0, Math.min(2, b.getInt("passive"))));
                        // "-" stands in for autoAck when the engine does not allow it.
                        String[] bk = {svc.packet() == null || svc.packet().autoAckAllowed() ? "autoAck" : "-",
                                       "digipeat", "dtmf", "wx", "cw", "cwId", "telemetry", "weather",
                                       "txIgate"};
                        // Each flag named in bk that the body contains is stored as a boolean.
                        // When autoAck is not allowed its slot holds "-", so a posted autoAck is
                        // not stored.
                        for (int i = 0; i < bk.length; i++)
                            if (b.has(bk[i])) ed.putBoolean(bk[i], b.getBoolean(bk[i]));
                        if (b.has("kissPort")) {
                            int port = b.getInt("kissPort");
                            // KISS port 1024 to 65535.
                            if (port < 1024 || port > 65535)
                                return WebServer.Response.error(400, Txt.s(R.string.web_aprs_kiss_port));
                            ed.putInt("kissPort", port);
                        }
                        if (b.has("isServer")) ed.putString("isServer", b.getString("isServer").trim());
                        // isPort is stored as given, with no range check.
                        if (b.has("isPort")) ed.putInt("isPort", b.getInt("isPort"));
                        // An empty passcode leaves the stored one alone.
                        if (b.has("isPasscode") && !b.getString("isPasscode").trim().isEmpty())
                            ed.putString("isPasscode", b.getString("isPasscode").trim());
                        if (b.has("isBeaconMin"))
                            ed.putInt("isBeaconMin", Math.max(0, b.getInt("isBeaconMin")));
                        if (b.has("isComment")) ed.putString("isComment", b.getString("isComment").trim());
                    } catch (Exception e) {
                        // Any JSON type error or number parse failure above lands here as one
                        // generic 400.
                        return WebServer.Response.error(400, Txt.s(R.string.web_check_numbers));
                    }
                    // Stored by apply(), then the engine rereads its settings through onMain.
                    ed.apply();
                    onMain(() -> { svc.packet().applySettings(); return null; });
                    return ok(Txt.s(R.string.web_aprs_saved));
                }
                break;

            case "/api/packet/tool":
                if (post) {
                    PacketEngine engine = svc.packet();
                    String tool = b.optString("tool", "");
                    boolean on = b.optBoolean("on", false);
                    // Switching the parrot or the fox on transmits.
                    if (on && ("parrot".equals(tool) || "fox".equals(tool)) && !allowTx())
                        return WebServer.Response.error(403, txOff());
                    // Each tool returns its reply text. For is and kiss, the start call returns an
                    // error text or null, and null gets the default started text. An unknown tool
                    // returns null, which becomes the 400 below.
                    String msg = onMain(() -> {
                        switch (tool) {
                            case "is":
                                if (!on) { engine.isStop(); return Txt.s(R.string.web_tool_is_off); }
                                String s = engine.isStart();
                                return s != null ? s : Txt.s(R.string.web_tool_is_start);
                            case "kiss":
                                if (!on) { engine.kissStop(); return Txt.s(R.string.web_tool_kiss_off); }
                                String k = engine.kissStart();
                                return k != null ? k : Txt.s(R.string.web_tool_kiss_on);
                            case "parrot": return svc.setParrot(on);
                            case "fox": return svc.setFoxTx(on);
                            default: return null;
                        }
                    });
                    if (msg == null)
                        return WebServer.Response.error(400, "tool: is, kiss, parrot or fox");
                    return ok(msg);
                }
                break;

            case "/api/aprs/gateway":
                if (post) {
                    if (!allowTx()) return WebServer.Response.error(403, txOff());
                    // sms defaults to true.
                    boolean sms = b.optBoolean("sms", true);
                    String to = b.optString("to", "").trim(),
                            text = b.optString("text", "");
                    // gatewayProblem checks the recipient and text first, 400 on a problem;
                    // PktDialog.gatewayText then builds the body, addressed to SMSGTE for SMS or
                    // EMAIL-2 for mail.
                    String problem = gatewayProblem(sms, to, text);
                    if (problem != null) return WebServer.Response.error(400, problem);
                    String msgBody = PktDialog.gatewayText(sms, to, text);
                    // sendMessage returns an error text or null, checked below.
                    String msg = onMain(() -> svc.packet().sendMessage(
                            sms ? "SMSGTE" : "EMAIL-2", msgBody));
                    return msg != null ? WebServer.Response.error(409, msg)
                            : ok(Txt.s(R.string.packet_pkt_gw_queued));
                }
                break;

            case "/api/aprs/stations": {
                JSONArray stations = new JSONArray();
                // The shared position, or null, used for distances.
                double[] me = sharedPosition();
                if (svc.packet() != null) {
                    // At most limit stations, default 200, capped at 500.
                    int limit = Math.min(500, parse(q.param("limit"), 200));
                    for (PacketStore.Station st : svc.packet().store().stations(limit)) {
                        JSONObject o = new JSONObject().put("call", st.call)
                                .put("lastTs", st.lastTs).put("count", st.count)
                                .put("comment", st.comment).put("via", st.via)
                                .put("sym", "" + st.symTable + st.symCode);
                        // 0,0 is treated as no position; negative speed or course means unknown,
                        // and altitude 0 is left out.
                        if (st.lat != 0 || st.lon != 0) o.put("lat", st.lat).put("lon", st.lon);
                        if (st.speedKmh >= 0) o.put("speedKmh", st.speedKmh)
                                .put("speedText", GeoUtil.speed(st.speedKmh));
                        if (st.courseDeg >= 0) o.put("course", st.courseDeg);
                        if (st.alt != 0) o.put("alt", st.alt)
                                .put("altText", GeoUtil.alt(st.alt));
                        putDistance(o, me, st.lat, st.lon);
                        stations.put(o);
                    }
                }
                return ok(new JSONObject().put("stations", stations)
                        .put("positionShared", me != null));
            }

            case "/api/aprs/stations.gpx": {
                // With no packet engine, null is passed to StationsGpx.gpx.
                String gpx = StationsGpx.gpx(
                        svc.packet() != null ? svc.packet().store().stations(500) : null);
                WebServer.Response g = WebServer.Response.bytes(
                        "application/gpx+xml; charset=utf-8",
                        gpx.getBytes(StandardCharsets.UTF_8));
                g.headers.put("Content-Disposition",
                        "attachment; filename=\"aprs_stations.gpx\"");
                return g;
            }

            case "/api/aprs/stats/reset":
                if (post) {
                    // A text from resetStats is sent as a 403 refusal.
                    String msg = svc.packet() == null ? null
                            : svc.packet().resetStats();
                    return msg != null ? WebServer.Response.error(403, msg)
                            : ok(Txt.s(R.string.packet_aprs_reset_done));
                }
                break;

            case "/api/aprs/page": {
                PacketEngine engine = svc.packet();
                if (engine == null)
                    return WebServer.Response.error(409, Txt.s(R.string.web_pkt_not_ready));
                RadioService.SatState state = svc.satState();
                // satMode 1 is the ISS APRS mode started by /api/iss; running is true while
                // monitoring, while KISS is active or while that mode is on.
                boolean iss = svc.satMode() == 1;
                // issHz is 0 unless that mode is on with a pass state; waitUntil is one minute
                // before the pass's aos, or 0 with no state.
                return ok(new JSONObject()
                        .put("running", engine.monitoring() || engine.kiss().isActive() || iss)
                        .put("monitoring", engine.monitoring()).put("monitorHz", svc.aprsMonitorHz())
                        .put("iss", iss).put("issHz", !iss || state == null ? 0L : state.nominalHz)
                        .put("waiting", iss && state != null && state.waiting)
                        .put("waitUntil", state != null ? state.aos - 60000L : 0L)
                        .put("callsignSet", engine.callsignSet())
                        .put("kiss", new JSONObject().put("active", engine.kiss().isActive())
                                .put("port", engine.kissPort()).put("client", engine.kiss().clientConnected())
                                .put("rx", engine.kiss().rxFrames()).put("tx", engine.kiss().txFrames()))
                        .put("autoAck", engine.autoAck()).put("autoAckAllowed", engine.autoAckAllowed())
                        .put("digipeat", engine.digipeat()).put("autoBeacon", engine.autoBeacon())
                        .put("beaconMin", engine.beaconMin())
                        .put("is", new JSONObject().put("on", engine.isEnabled()).put("status", engine.isStatus()))
                        .put("txIgate", engine.txIgate()).put("gatedToRf", engine.gatedToRfCount())
                        .put("webTx", allowTx()).put("positionShared", sharedPosition() != null)
                        .put("hasBarometer", engine.hasBarometer()).put("issBeacon", issBeaconOffered())
                        .put("ricsSet", Station.rics(svc).length));
            }

            case "/api/aprs/issbeacon":
                if (post) {
                    if (!allowTx()) return WebServer.Response.error(403, txOff());
                    // Needs web transmit; issBeacon's result is sent as text.
                    return ok(String.valueOf((Object) onMain(() -> svc.issBeacon())));
                }
                break;

            case "/api/exam": {
                // Per exam element: the best score from best_<key> (-1 when never taken) and the
                // missed question ids from missed_<key>, which /api/exam/result and
                // /api/exam/answer keep up to date.
                SharedPreferences ep = svc.getSharedPreferences("exam", Context.MODE_PRIVATE);
                JSONArray els = new JSONArray();
                for (ExamPool.Element el : ExamPool.ELEMENTS)
                    els.put(new JSONObject().put("key", el.key).put("name", el.name)
                            .put("asset", el.asset).put("questions", el.questions)
                            .put("pass", el.pass)
                            .put("best", ep.getInt("best_" + el.key, -1))
                            .put("missed", new JSONArray(
                                    ep.getStringSet("missed_" + el.key, new HashSet<>()))));
                return ok(new JSONObject().put("elements", els));
            }

            case "/api/aprs/stations/clear":
                if (post) {
                    // Cleared only when the engine exists; the reply is the same either way.
                    if (svc.packet() != null) svc.packet().store().clearStations();
                    return ok(Txt.s(R.string.web_aprs_stations_cleared));
                }
                break;

            case "/api/aprs/log/clear":
                if (post) {
                    // With no engine the count is 0.
                    int n = svc.packet() == null ? 0 : svc.packet().store().clearLog();
                    return ok(Txt.p(R.plurals.common_deleted_n, n, n));
                }
                break;

            case "/api/aprs/messages/clear":
                if (post) {
                    int n = svc.packet() == null ? 0 : svc.packet().clearMessages();
                    // A negative count means the store refused.
                    return n >= 0
                            ? ok(Txt.p(R.plurals.packet_aprs_msgs_cleared, n, n))
                            : WebServer.Response.error(403, Restricted.refused());
                }
                break;

            case "/api/aprs/bulletins": {
                JSONArray rows = new JSONArray();
                // Up to 100 bulletins, empty with no engine.
                if (svc.packet() != null)
                    for (PacketStore.LogEntry en : svc.packet().bulletins(100))
                        rows.put(new JSONObject().put("ts", en.ts).put("from", en.from)
                                .put("to", en.to).put("text", en.text));
                return ok(new JSONObject().put("bulletins", rows));
            }

            case "/api/aprs/monitor":
                // on defaults to true; aprsMonitor's result is the reply text.
                if (post) return ok(onMain(() -> svc.aprsMonitor(b.optBoolean("on", true))));
                break;

            case "/api/aprs/testbeacon":
                if (post) {
                    if (!allowTx()) return WebServer.Response.error(403, txOff());
                    // Needs web transmit; position defaults to false, and sendTestBeacon returns
                    // an error text or null.
                    String err = onMain(() -> svc.packet().sendTestBeacon(
                            b.optBoolean("position", false)));
                    return err != null ? WebServer.Response.error(409, err)
                            : ok(Txt.s(R.string.packet_pkt_test_beacon_queued));
                }
                break;

            case "/api/aprs/bulletin":
                if (post) {
                    if (!allowTx()) return WebServer.Response.error(403, txOff());
                    // Needs web transmit; number defaults to 0, and sendBulletin returns an error
                    // text or null.
                    String err = onMain(() -> svc.packet().sendBulletin(
                            b.optInt("number", 0), b.optString("text", "")));
                    return err != null ? WebServer.Response.error(409, err)
                            : ok(Txt.s(R.string.packet_pkt_bln_queued));
                }
                break;

            case "/api/aprs/object":
                if (post) {
                    if (!allowTx()) return WebServer.Response.error(403, txOff());
                    Double lat;
                    Double lon;
                    try {
                        // number() reads lat and lon. A malformed value throws and becomes
                        // badNumber's reply; a missing one is null and fails the range check
                        // below.
                        lat = number(b, "lat");
                        lon = number(b, "lon");
                    } catch (NumberFormatException e) {
                        return badNumber(e);
                    }
                    if (lat == null || lon == null
                            || Math.abs(lat) > 90 || Math.abs(lon) > 180)
                        return WebServer.Response.error(400,
                                Txt.s(R.string.packet_pkt_obj_err_position));
                    // live defaults to true; false queues a removal of the object instead, with
                    // its own reply text.
                    boolean alive = b.optBoolean("live", true);
                    // Copied into plain doubles so the lambda gets effectively final values.
                    double objLat = lat;
                    double objLon = lon;
                    String err = onMain(() -> svc.packet().sendObject(
                            b.optString("name", ""), alive, objLat, objLon,
                            b.optString("symbol", "/.").trim(),
                            b.optString("comment", "")));
                    return err != null ? WebServer.Response.error(409, err)
                            : ok(Txt.s(alive ? R.string.packet_pkt_obj_queued
                                    : R.string.packet_pkt_obj_removal_queued));
                }
                break;

            case "/api/aprs/telemetry":
                if (post) {
                    if (!allowTx()) return WebServer.Response.error(403, txOff());
                    // Needs web transmit; sendTelemetry returns an error text or null.
                    String err = onMain(() -> svc.packet().sendTelemetry());
                    return err != null ? WebServer.Response.error(409, err)
                            : ok(Txt.s(R.string.packet_pkt_telemetry_queued));
                }
                break;

            case "/api/aprs/weather":
                if (post) {
                    if (!allowTx()) return WebServer.Response.error(403, txOff());
                    // Needs web transmit; sendWeather returns an error text or null.
                    String err = onMain(() -> svc.packet().sendWeather());
                    return err != null ? WebServer.Response.error(409, err)
                            : ok(Txt.s(R.string.packet_pkt_weather_queued));
                }
                break;

            case "/api/dtmf/remote":
                if (post) {
                    // Uses the engine's own preferences. An empty pin keeps the stored PIN and can
                    // turn remote on only when the stored one is 4 to 6 digits; a new pin must
                    // itself be 4 to 6 digits.
                    PacketEngine rp = svc.packet();
                    SharedPreferences.Editor ed = rp.prefs().edit();
                    String pin = b.optString("pin", "").trim();
                    boolean on = b.optBoolean("on", false);
                    if (pin.isEmpty()) {
                        // Remote control cannot be switched on without a PIN already stored.
                        if (on && !rp.remotePin().matches("[0-9]{4,6}"))
                            return WebServer.Response.error(400,
                                    Txt.s(R.string.packet_pkt_remote_err_pin));
                    } else if (pin.matches("[0-9]{4,6}")) ed.putString("remotePin", pin);
                    else return WebServer.Response.error(400,
                            Txt.s(R.string.packet_pkt_remote_err_pin));
                    // The on flag is written in the same apply as any new PIN.
                    ed.putBoolean("remote", on).apply();
                    return ok(Txt.s(on ? R.string.packet_pkt_remote_on
                            : R.string.packet_pkt_remote_off));
                }
                break;

            case "/api/dtmf/log/clear":
                if (post) {
                    // With no engine the count is 0.
                    int n = svc.packet() == null ? 0 : svc.packet().store().clearDtmf();
                    return ok(Txt.p(R.plurals.common_deleted_n, n, n));
                }
                break;

            case "/api/dtmf": {
                if (!post) break;
                // Needs web transmit.
                if (!allowTx()) return WebServer.Response.error(403, txOff());
                // After upper-casing, only digits, A to D, * and # are allowed, 1 to 32 of them,
                // e.g. "123#" passes and "12E" is refused.
                String seq = b.optString("seq", "").trim().toUpperCase(Locale.US);
                if (!seq.matches("[0-9A-D*#]{1,32}"))
                    return WebServer.Response.error(400,
                            Txt.s(R.string.web_dtmf_format));
                String err = onMain(() -> svc.packet().sendDtmf(seq));
                return err != null ? WebServer.Response.error(409, err)
                        : ok(Txt.s(R.string.web_dtmf_sending, seq));
            }

            case "/api/dtmf/saved":
                if (post) {
                    // The name is required; an empty code is allowed, otherwise the same key rule
                    // as sending applies.
                    String name = b.optString("name", "").trim();
                    String code = b.optString("code", "").trim().toUpperCase(Locale.US);
                    if (name.isEmpty())
                        return WebServer.Response.error(400,
                                Txt.s(R.string.web_dtmf_name_needed));
                    if (!code.isEmpty() && !code.matches("[0-9A-D*#]{1,32}"))
                        return WebServer.Response.error(400,
                                Txt.s(R.string.web_dtmf_keys_only));
                    svc.packet().dtmfSave(name, code);
                    return ok(new JSONObject());
                }
                break;

            case "/api/cwid":
                if (post) {
                    if (!allowTx()) return WebServer.Response.error(403, txOff());
                    // Needs web transmit; sendCwId returns an error text or null.
                    String err = onMain(() -> svc.packet().sendCwId());
                    return err != null ? WebServer.Response.error(409, err)
                            : ok(Txt.s(R.string.web_cwid_sending));
                }
                break;

            case "/api/winlink": {
                // POST picks an action by name; GET returns the three folders, the gateway list
                // and the session state.
                Winlink wl = svc.winlink();
                WinlinkStore store = wl.store();
                if (post) {
                    String action = b.optString("action");
                    switch (action) {
                        case "read":
                            // read marks one message read by its mid.
                            store.markRead(b.optString("mid"));
                            return ok("ok");
                        case "compose": {
                            // compose returns an error text, or null when the message went to the
                            // outbox.
                            String err = wl.compose(b.optString("to"), b.optString("cc"),
                                    b.optString("subject"), b.optString("text"));
                            return err != null ? WebServer.Response.error(400, err)
                                    : ok(Txt.s(R.string.web_wl_outbox));
                        }
                        case "delete":
                            // delete removes one message by folder and mid.
                            store.delete(b.optString("folder"), b.optString("mid"));
                            return ok(Txt.s(R.string.web_deleted));
                        case "deletefolder": {
                            int n = store.deleteAll(b.optString("folder"));
                            return ok(Txt.p(R.plurals.common_deleted_n, n, n));
                        }
                        case "connect": {
                            String err;
                            // Any how other than radio connects over the internet on the request
                            // thread; a radio connection runs through onMain with gateway and via.
                            if (!"radio".equals(b.optString("how"))) {
                                err = wl.connectInternet();
                            } else {
                                err = onMain(() -> wl.connectRadio(
                                        b.optString("gateway"), b.optString("via")));
                            }
                            return err != null ? WebServer.Response.error(409, err)
                                    : ok(Txt.s(R.string.web_wl_connecting));
                        }
                        case "tunelisten":
                        case "use": {
                            // tunelisten and use both set the gateway; only tunelisten also tunes
                            // a VFO to the gateway's frequency.
                            String call = b.optString("call");
                            int hz = b.optInt("hz");
                            boolean tune = "tunelisten".equals(b.optString("action"));
                            // Only tuning needs the frequency to be in the radio's bands.
                            if (tune && !DeviceProfile.inBands(hz))
                                return WebServer.Response.error(400,
                                        Txt.s(R.string.web_bad_frequency));
                            onMain(() -> {
                                wl.setGateway(call, "");
                                if (tune) {
                                    // A simplex VFO channel named after the gateway, receive and
                                    // transmit both on hz; applyVfo is passed true.
                                    ChannelStore.Channel gw = new ChannelStore.Channel();
                                    gw.type = 1; gw.txFreq = hz; gw.rxFreq = hz;
                                    gw.band = 1; gw.power = 1; gw.sq = 2; gw.name = call;
                                    svc.applyVfo(gw, true);
                                }
                                return null;
                            });
                            // The frequency is shown in MHz to four places, e.g. 145050000 Hz as
                            // 145.0500.
                            return ok(tune ? Txt.s(R.string.web_wl_tuning,
                                    String.format(Locale.US, "%.4f", hz / 1e6))
                                    : Txt.s(R.string.web_saved));
                        }
                        case "tuneconnect": {
                            String call = b.optString("call");
                            int hz = b.optInt("hz");
                            // Same band check and VFO as tunelisten, but the VFO is applied before
                            // the gateway is set and the connect follows by delay.
                            if (!DeviceProfile.inBands(hz))
                                return WebServer.Response.error(400,
                                        Txt.s(R.string.web_bad_frequency));
                            onMain(() -> {
                                ChannelStore.Channel gw = new ChannelStore.Channel();
                                gw.type = 1; gw.txFreq = hz; gw.rxFreq = hz;
                                gw.band = 1; gw.power = 1; gw.sq = 2; gw.name = call;
                                svc.applyVfo(gw, true);
                                wl.setGateway(call, "");
                                return null;
                            });
                            // Connect once the radio has had time to retune.
                            new Handler(Looper.getMainLooper()).postDelayed(
                                    () -> wl.connectRadio(call, ""), 4500L);
                            return ok(Txt.s(R.string.web_wl_tuning,
                                    String.format(Locale.US, "%.4f", hz / 1e6)));
                        }
                        case "diagasked":
                            // diagasked records that the diagnostics question was answered, and
                            // diag is stored when sent with it.
                            wl.setDiagAsked();
                            if (b.has("diag")) wl.setDiag(b.optBoolean("diag"));
                            return ok("ok");
                        case "settings": {
                            // A non-empty grid must be a 4- or 6-character locator in any case,
                            // e.g. FN31 or fn31pr; anything else is 400 before any other field
                            // changes.
                            String g = b.optString("grid", "").trim();
                            if (!g.isEmpty() && !g.matches("(?i)[A-R]{2}[0-9]{2}([A-X]{2})?"))
                                return WebServer.Response.error(400, Txt.s(R.string.web_wl_grid));
                            // The password is only replaced when a non-empty one is sent.
                            if (b.has("password") && !b.optString("password").isEmpty())
                                wl.setPassword(b.optString("password"));
                            if (b.has("diag")) wl.setDiag(b.optBoolean("diag"));
                            if (b.has("diagContents")) wl.setDiagContents(b.optBoolean("diagContents"));
                            // server=test picks the test server; any other value picks live.
                            if (b.has("server")) wl.setTestServer("test".equals(b.optString("server")));
                            wl.setGrid(g);
                            return ok(Txt.s(R.string.web_saved));
                        }
                        case "cancel":
                            wl.cancel();
                            return ok(Txt.s(R.string.web_stopping));
                        case "gateways":
                            try {
                                // importGateways returns the reply text; an
                                // IllegalArgumentException from it becomes a 400 with its message.
                                return ok(wl.importGateways(b.optString("csv")));
                            } catch (IllegalArgumentException e) {
                                return WebServer.Response.error(400, e.getMessage());
                            }
                        case "cleargateways":
                            wl.clearGateways();
                            return ok(Txt.s(R.string.web_removed));
                        case "finder": {
                            // Up to ten gateway frequencies become the packet finder's list.
                            LinkedHashSet<String> hz = new LinkedHashSet<>();
                            // Frequencies become MHz text to four places; the set drops repeats,
                            // so two gateways on one frequency count once, and the loop stops once
                            // ten are collected.
                            for (RmsList.Gateway g : wl.gateways()) {
                                if (hz.size() >= 10) break;
                                hz.add(String.format(Locale.US, "%.4f", g.hz / 1e6));
                            }
                            // Passed with 5 and 2 in the dwell and hours positions that the finder
                            // settings action uses.
                            String err = svc.finder().setSettings(String.join(", ", hz), 5, 2);
                            return err != null ? WebServer.Response.error(400, err)
                                    : ok(Txt.p(R.plurals.modes_wl_gw_finder_set,
                                    hz.size(), hz.size()));
                        }
                        default:
                            return WebServer.Response.error(400, Txt.s(R.string.web_unknown_action));
                    }
                }
                JSONObject folders = new JSONObject();
                // Each folder lists messages with shown addresses, the body with CRLF turned into
                // LF, and attachment names and sizes; unread is only set in the inbox.
                for (String f : new String[] {"inbox", "outbox", "sent"}) {
                    JSONArray fa = new JSONArray();
                    for (WinlinkStore.Item it : store.list(f)) {
                        B2Message m = it.m;
                        JSONArray to = new JSONArray(), cc = new JSONArray(), files = new JSONArray();
                        for (String a : m.to) to.put(B2Message.shown(a));
                        for (String a : m.cc) cc.put(B2Message.shown(a));
                        for (B2Message.Attachment at : m.files)
                            files.put(new JSONObject().put("name", at.name)
                                    .put("size", at.data.length));
                        fa.put(new JSONObject().put("mid", m.mid).put("subject", m.subject)
                                .put("from", B2Message.shown(m.from)).put("to", to)
                                .put("cc", cc).put("time", m.time())
                                .put("unread", f.equals("inbox") && !store.isRead(m.mid))
                                .put("text", m.bodyText().replace("\r\n", "\n"))
                                .put("files", files));
                    }
                    folders.put(f, fa);
                }
                // At most 60 gateways; a negative distance means unknown.
                JSONArray gateways = new JSONArray();
                // km is rounded to whole kilometres; distText formats metres, so km is multiplied
                // by 1000.
                int gi = 0;
                for (RmsList.Gateway g : wl.gateways()) {
                    if (++gi > 60) break;
                    gateways.put(g.json()
                            .put("km", g.km < 0 ? JSONObject.NULL : Math.round(g.km))
                            .put("distText", g.km < 0 ? "" : GeoUtil.dist(g.km * 1000))
                            .put("dir", g.km < 0 ? "" : Maidenhead.compass(g.bearing)));
                }
                // Settings, gateway list and session state in one reply; gatewayCount is the full
                // count even though at most 60 gateways are listed.
                return ok(new JSONObject()
                        .put("diag", wl.diagEnabled())
                        .put("diagContents", wl.diagContents())
                        .put("server", wl.testServer() ? "test" : "live")
                        .put("unapproved", wl.lastUnapproved())
                        .put("diagAsked", wl.diagAsked())
                        .put("lastWasDiag", wl.lastWasDiag() && wl.lastSession() > 0)
                        .put("gateways", gateways)
                        .put("gatewayCount", wl.gateways().size())
                        .put("gatewaysImportedAt", wl.gatewaysImportedAt())
                        .put("state", wl.state())
                        .put("busy", wl.busy())
                        .put("progress", wl.progress())
                        .put("passwordSet", wl.passwordSet())
                        .put("grid", wl.grid())
                        .put("gateway", wl.gateway())
                        .put("via", wl.via())
                        .put("log", wl.logText())
                        .put("folders", folders));
            }

            case "/api/winlink/file": {
                // One stored attachment of one message.
                WinlinkStore ws = svc.winlink().store();
                // The same 404 is used for a missing folder, message or attachment index.
                WebServer.Response none = WebServer.Response.error(404,
                        Txt.s(R.string.web_wl_no_attachment));
                for (WinlinkStore.Item it
                        : ws.list(q.param("folder") == null ? "" : q.param("folder"))) {
                    // Messages in the named folder are scanned for mid; a missing folder parameter
                    // is listed as the empty folder.
                    if (!it.m.mid.equals(q.param("mid"))) continue;
                    // i is the attachment index; a missing or out-of-range index is 404.
                    int i = parse(q.param("i"), -1);
                    if (i < 0 || i >= it.m.files.size()) return none;
                    B2Message.Attachment a = it.m.files.get(i);
                    // The MIME type comes from the lower-cased extension after the last dot,
                    // falling back to application/octet-stream.
                    String ext = a.name.contains(".")
                            ? a.name.substring(a.name.lastIndexOf('.') + 1).toLowerCase(Locale.US) : "";
                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    WebServer.Response file = WebServer.Response.bytes(
                            mime != null ? mime : "application/octet-stream", a.data);
                    // download=1 makes it an attachment, otherwise inline. Quotes, backslashes, CR
                    // and LF in the name are replaced with underscores before the name goes into
                    // the quoted header value.
                    file.headers.put("Content-Disposition",
                            ("1".equals(q.param("download")) ? "attachment" : "inline")
                                    + "; filename=\""
                                    + a.name.replaceAll("[\"\\\\\r\n]", "_") + "\"");
                    // no-store keeps the browser from caching the attachment.
                    file.headers.put("Cache-Control", "no-store");
                    return file;
                }
                return none;
            }

            case "/api/winlink/log": {
                // The raw session transcript as a text download.
                WebServer.Response lr = WebServer.Response.bytes(
                        "text/plain; charset=utf-8",
                        svc.winlink().logText().getBytes(StandardCharsets.UTF_8));
                // Sent as a download with a fixed file name, not cached.
                lr.headers.put("Content-Disposition", "attachment; filename=\"signaldeck_winlink_log.txt\"");
                lr.headers.put("Cache-Control", "no-store");
                return lr;
            }

            case "/api/messages/search": {
                // searchMessages returns one Conversation per hit; hit carries the matched message
                // id, and null keys or names become empty strings.
                String query = q.param("q");
                JSONArray hits = new JSONArray();
                for (ChannelStore.Conversation c : svc.searchMessages(query))
                    hits.put(new JSONObject()
                            .put("transport", c.transport).put("peer", c.peer)
                            .put("type", c.type)
                            .put("threadKey", c.threadKey != null ? c.threadKey : "")
                            .put("address", c.address != null ? c.address : "")
                            .put("name", c.name != null ? c.name : "")
                            .put("text", c.lastText != null ? c.lastText : "")
                            .put("ts", c.lastTs).put("outgoing", c.outgoing)
                            .put("hit", c.hitId));
                return ok(new JSONObject().put("hits", hits));
            }

            case "/api/pager/pages": {
                // Pages only, optionally for one RIC.
                int want = parse(q.param("ric"), -1);
                String mine = svc.packet() == null || !svc.packet().callsignSet() ? null
                        : svc.packet().callsign();
                JSONArray rows = new JSONArray();
                for (ChannelStore.PageRow r : svc.store().recentPages(200)) {
                    // Rows of other transports in the recent list are skipped.
                    if (!"page".equals(r.transport)) continue;
                    if (want >= 0 && r.ric != want) continue;
                    rows.put(new JSONObject()
                            .put("id", r.id).put("ts", r.ts).put("hz", r.hz)
                            .put("ric", r.ric).put("func", r.func).put("baud", r.baud)
                            .put("text", hideCall(r.shown(), mine))
                            .put("incomplete", r.incomplete).put("corrected", r.corrected)
                            .put("outgoing", r.outgoing)
                            .put("threadKey", r.threadKey));
                }
                PagerStation ps = svc.pager();
                ChannelStore.Channel cur = svc.current();
                // hz is the current channel's receive frequency, with a fixed fallback when there
                // is none.
                return ok(new JSONObject()
                        .put("pages", rows)
                        .put("listening", svc.pagerRunning())
                        .put("monitor", ps != null && ps.monitoring())
                        .put("ricsSet", Station.rics(svc).length)
                        .put("hz", cur != null ? cur.rxFreq : 467625000)
                        .put("webTx", allowTx())
                        .put("scan", pagerScanText()));
            }

            case "/api/pager/monitor":
                if (post) {
                    // gate is checked before anything else. on=true starts monitoring at
                    // pagerScanHz with the posted baud (default 1200); otherwise stopPagerMonitor
                    // runs. Either returns an error text or null.
                    WebServer.Response gated = gate("/api/pager/monitor");
                    if (gated != null) return gated;
                    boolean go = b.optBoolean("on", false);
                    String msg = onMain(() -> go
                            ? svc.setPagerMonitor(true, pagerScanHz(), b.optInt("baud", 1200))
                            : stopPagerMonitor());
                    return msg != null ? WebServer.Response.error(409, msg)
                            : ok(Txt.s(go ? R.string.web_pager_monitor_on
                                    : R.string.web_pager_monitor_off));
                }
                break;

            case "/api/pager/listen":
                if (post) {
                    boolean go = b.optBoolean("on", false);
                    // setPager returns an error text or null; the reply reports whether the pager
                    // is running afterwards.
                    String msg = onMain(() -> svc.setPager(go));
                    return msg != null ? WebServer.Response.error(409, msg)
                            : ok(new JSONObject().put("listening", svc.pagerRunning()));
                }
                break;

            case "/api/pager/send":
                if (post) {
                    // gate first, then web transmit, then sendWebPage with the trimmed text.
                    WebServer.Response gated = gate("/api/pager/send");
                    if (gated != null) return gated;
                    if (!allowTx()) return WebServer.Response.error(403, txOff());
                    return sendWebPage(b, b.optString("text", "").trim());
                }
                break;

            case "/api/scope": {
                BandScope s = svc.scope();
                JSONArray presets = new JSONArray();
                // Only presets that BandScope.fits allows are offered.
                for (BandScope.Preset pr : BandScope.PRESETS) {
                    if (!BandScope.fits(pr)) continue;
                    presets.put(new JSONObject().put("name", pr.name)
                            .put("from", pr.from).put("to", pr.to).put("step", pr.step));
                }
                JSONObject out = new JSONObject()
                        .put("presets", presets)
                        .put("running", s.running())
                        .put("from", s.from()).put("to", s.to())
                        .put("step", s.step())
                        .put("sweepMs", s.sweepMs())
                        .put("settleMs", s.settleMs())
                        .put("estimateMs", s.estimateMs())
                        .put("currentHz", s.currentHz())
                        .put("maxSteps", BandScope.MAX_STEPS);
                // Sweeps are float arrays with one value per step; partial is the sweep in
                // progress and is only sent together with its index.
                float[] last = s.last(), peak = s.peak();
                float[] part = s.partial();
                if (last != null) out.put("last", arr(last));
                if (peak != null) out.put("peak", arr(peak));
                if (part != null && s.partialIndex() >= 0)
                    out.put("partial", arr(part)).put("partialIndex", s.partialIndex());
                // Only the last 60 sweeps are sent.
                JSONArray hist = new JSONArray();
                List<float[]> h = s.history();
                for (int i = Math.max(0, h.size() - 60); i < h.size(); i++) hist.put(arr(h.get(i)));
                out.put("history", hist);
                JSONArray peaks = new JSONArray();
                // Peaks in the last sweep, each [hz, dbm], named with the channel channelNameAt
                // finds at that frequency for the scope's step.
                for (int[] pk : BandScope.peaks(last, s.from(), s.step(), 8.0F))
                    peaks.put(new JSONObject().put("hz", pk[0]).put("dbm", pk[1])
                            .put("name", channelNameAt(pk[0], s.step())));
                out.put("peaks", peaks);
                return ok(out);
            }

            case "/api/scope/start":
                if (post) {
                    // BandScope.problem checks the range and step first (step defaults to 25 kHz)
                    // and answers 400; scopeStart may still refuse with 409. The settle time comes
                    // from the device profile.
                    String problem = BandScope.problem(b.optInt("from"), b.optInt("to"),
                            b.optInt("step", 25_000));
                    if (problem != null)
                        return WebServer.Response.error(400, problem);
                    String err = svc.scopeStart(b.optInt("from"), b.optInt("to"),
                                                b.optInt("step", 25_000),
                                                svc.profile().scopeSettleMs);
                    return err != null ? WebServer.Response.error(409, err)
                            : ok(Txt.s(R.string.web_scope_sweeping));
                }
                break;

            case "/api/scope/stop":
                if (post) {
                    // Stopped off the request thread.
                    new Thread(svc::scopeStop, "scope-stop").start();
                    return ok(Txt.s(R.string.web_stopping));
                }
                break;

            case "/api/scope/clear":
                if (post) {
                    // Only the peak hold is cleared.
                    svc.scope().clearPeak();
                    return ok(Txt.s(R.string.web_scope_peaks_cleared));
                }
                break;

            case "/api/scope/listen":
                if (post) {
                    int hz = b.optInt("hz");
                    // The frequency must pass BandScope.tunable.
                    if (!BandScope.tunable(hz))
                        return WebServer.Response.error(400,
                                Txt.s(R.string.web_scope_untunable));
                    // stop the sweep off the request thread, then tune the receiver to the frequency
                    new Thread(() -> {
                        // In order: the sweep stops, then a nameless simplex VFO on hz is applied.
                        // Because this runs on its own thread, the reply goes out before tuning
                        // finishes.
                        svc.scopeStop();
                        ChannelStore.Channel cur = new ChannelStore.Channel();
                        cur.type = 1; cur.txFreq = hz; cur.rxFreq = hz;
                        cur.band = 1; cur.power = 0; cur.sq = 2; cur.name = "";
                        svc.applyVfo(cur);
                    }, "scope-listen").start();
                    return ok(Txt.s(R.string.web_scope_listening,
                            String.format(Locale.US, "%.4f", hz / 1e6)));
                }
                break;

            case "/api/aprs/log": {
                JSONArray aprsLog = new JSONArray();
                // Up to limit rows, default 200, capped at 500; null when there is no engine.
                List<PacketStore.LogEntry> entries = svc.packet() == null ? null
                        : svc.packet().store().aprsLog(Math.min(500, parse(q.param("limit"), 200)));
                if (entries != null)
                    for (PacketStore.LogEntry e : entries)
                        aprsLog.put(new JSONObject().put("ts", e.ts).put("kind", e.kind)
                                .put("from", e.from).put("to", e.to).put("text", e.text)
                                .put("mine", e.mine).put("id", e.id != null ? e.id : ""));
                // since is the service's mode start time when it has one, otherwise the query's
                // since value.
                long since = svc.modeSince() > 0 ? svc.modeSince()
                        : parseLong(q.param("since"), 0L);
                // tallyJson gets the engine's tally and station count (null and 0 without an
                // engine), then the message and log totals are added.
                return ok(new JSONObject().put("log", aprsLog)
                        .put("tally", tallyJson(
                                svc.packet() == null ? null : svc.packet().tally(since),
                                since, svc.packet() == null ? 0 : svc.packet().store().stationCount())
                                .put("messages", svc.packet() == null ? 0 :
                                        svc.packet().store().messageCount())
                                .put("logCount", svc.packet() == null ? 0 :
                                        svc.packet().store().logCount())));
            }

            case "/api/m17": {
                M17Station m17 = svc.m17();
                // on switches M17 first and an error ends the request with 409. clear removes the
                // lists and returns the count. Otherwise, including after a successful on, the
                // full state is returned.
                if (post && b.has("on")) {
                    String err = onMain(() -> svc.setM17(b.getBoolean("on")));
                    if (err != null) return WebServer.Response.error(409, err);
                }
                if (post && b.optBoolean("clear", false)) {
                    int n = m17.clearLists();
                    return ok(Txt.p(R.plurals.common_deleted_n, n, n));
                }
                JSONArray heard = new JSONArray();
                List<M17Station.Heard> log = m17.heard();
                // The last 50 heard entries, in stored order.
                for (int i = Math.max(0, log.size() - 50); i < log.size(); i++) {
                    M17Station.Heard h = log.get(i);
                    heard.put(new JSONObject().put("start", h.start).put("end", h.end)
                            .put("src", h.src).put("dst", h.dst)
                            .put("meta", h.meta != null ? h.meta : JSONObject.NULL)
                            .put("frames", h.frames).put("good", h.good)
                            .put("encrypted", h.encrypted).put("data", h.data)
                            .put("badge", h.badge.name()));
                }
                // Read once so both uses below see the same transmission.
                M17Station.Heard cur = m17.current();
                String myCall = svc.packet() == null || !svc.packet().callsignSet()
                        ? null : svc.packet().callsign();
                JSONArray got = new JSONArray();
                // The own callsign is hidden by hideCall in each text's source, destination and
                // body.
                for (M17Station.Text t : m17.texts())
                    got.put(new JSONObject().put("ts", t.ts).put("sent", t.sent)
                            .put("src", hideCall(t.src, myCall))
                            .put("dst", hideCall(t.dst, myCall))
                            .put("body", hideCall(t.body, myCall)));
                // quality is scaled to a whole percentage, e.g. 0.83 becomes 83. For the current
                // transmission, seconds is (end - start) / 1000, e.g. 4500 ms gives 4.5.
                return ok(new JSONObject()
                        .put("running", m17.running())
                        .put("receiving", cur != null)
                        .put("quality", Math.round(m17.quality() * 100.0F))
                        .put("texts", got)
                        .put("listCount", m17.listCount())
                        .put("webTx", allowTx())
                        .put("canSend", svc.m17CanSend())
                        .put("current", cur != null ? new JSONObject()
                                .put("src", cur.src).put("dst", cur.dst)
                                .put("meta", cur.meta != null ? cur.meta : JSONObject.NULL)
                                .put("frames", cur.frames)
                                .put("seconds", (cur.end - cur.start) / 1000.0)
                                .put("encrypted", cur.encrypted) : JSONObject.NULL)
                        .put("heard", heard)
                        .put("calibration", m17.calibration())
                        .put("analog", svc.current() != null && !svc.current().isDigital())
                        .put("page", m17PageJson(m17)));
            }

            case "/api/m17/sign": {
                if (post) {
                    // newKey wins over on when both are sent, and either failure is 409. Every
                    // request then gets the current state and a fingerprint of the public key,
                    // empty when there is none.
                    if (b.optBoolean("newKey", false)) {
                        String err = onMain(svc::m17NewKey);
                        if (err != null) return WebServer.Response.error(409, err);
                    } else if (b.has("on")) {
                        boolean set = b.optBoolean("on", false);
                        String err = onMain(() -> svc.setM17Sign(set));
                        if (err != null) return WebServer.Response.error(409, err);
                    }
                }
                byte[] pub = svc.m17PublicKey();
                return ok(new JSONObject().put("canSend", svc.m17CanSend())
                        .put("on", svc.m17SignOn())
                        .put("fingerprint", pub != null ? M17Sig.fingerprint(pub) : ""));
            }

            case "/api/m17/keys": {
                // Listing known keys is open; changing them needs the advanced admin right.
                if (!post) {
                    JSONArray keys = new JSONArray();
                    for (Map.Entry<String, byte[]> e : M17KnownKeys.all(svc).entrySet())
                        keys.put(new JSONObject().put("call", e.getKey())
                                .put("fingerprint", M17Sig.fingerprint(e.getValue())));

                    return ok(new JSONObject().put("keys", keys));
                }
                if (!svc.adminAllowed("advanced"))
                    return WebServer.Response.error(403, Restricted.refused());
                // remove deletes one call's key; otherwise the posted text is imported and the two
                // counts importText returns are shown in the reply.
                if (b.has("remove")) {
                    M17KnownKeys.remove(svc, b.optString("remove"));
                    return ok(new JSONObject());
                }
                int[] kr = M17KnownKeys.importText(svc, b.optString("text", ""));
                return ok(Txt.s(R.string.modes_m17_known_added, kr[0], kr[1]));
            }

            case "/api/m17/sms":
                if (post) {
                    // gate first, then web transmit, then sendWebM17 with the trimmed text.
                    WebServer.Response gated = gate("/api/m17/sms");
                    if (gated != null) return gated;
                    if (!allowTx()) return WebServer.Response.error(403, txOff());
                    return sendWebM17(b, b.optString("text", "").trim());
                }
                break;

            case "/api/ft8": {
                Ft8Station ft8 = svc.ft8();
                if (post) {
                    // Web transmit is needed only for cq, reply or send; settings changes go
                    // through without it.
                    if ((b.optBoolean("cq", false) || b.has("reply") || b.has("send"))
                            && !allowTx())
                        return WebServer.Response.error(403, txOff());
                    // A malformed frequency is refused before anything else changes.
                    Double txHz;
                    try { txHz = number(b, "txHz"); }
                    catch (NumberFormatException e) { return badNumber(e); }
                    // A txHz field that is present but reads as null is also a 400.
                    if (b.has("txHz") && txHz == null)
                        return WebServer.Response.error(400, Txt.s(R.string.web_check_numbers));
                    // All changes run in one onMain call in a fixed order: on, parity, txHz, grid,
                    // clear, halt, then at most one of cq, send or reply, whose result ends the
                    // call. An invalid grid returns its text early, so on, parity and txHz are
                    // already applied while clear, halt and the sends are skipped.
                    String sent = onMain(() -> {
                        if (b.has("on")) svc.setFt8(b.getBoolean("on"));
                        if (b.has("parity")) ft8.setTxParity(b.getInt("parity"));
                        if (txHz != null) ft8.setTxHz(txHz);
                        if (b.has("grid")) {
                            // "-" is accepted as well as a grid square.
                            String g = b.getString("grid").trim().toUpperCase(Locale.US);
                            // Upper-cased before matching, so lowercase locators are accepted.
                            if (!g.isEmpty() && !g.equals("-")
                                    && !g.matches("[A-R]{2}[0-9]{2}([A-X]{2})?"))
                                return Txt.s(R.string.web_ft8_grid);
                            svc.setFt8Grid(g);
                        }
                        if (b.optBoolean("clear", false)) ft8.clear();
                        if (b.optBoolean("halt", false)) ft8.haltTx();
                        if (b.optBoolean("cq", false)) return ft8.callCq();
                        if (b.has("send")) return ft8.sendText(b.getString("send"));
                        if (b.has("reply")) {
                            JSONObject r = b.getJSONObject("reply");
                            // A reply names a decode by slot and text; if it is no longer in the
                            // heard list, the gone text comes back and is sent as 409.
                            Ft8Station.Heard h = ft8.find(r.getLong("slot"), r.getString("text"));
                            return h == null ? Txt.s(R.string.web_ft8_gone) : ft8.reply(h);
                        }
                        return null;
                    });
                    if (sent != null) return WebServer.Response.error(409, sent);
                }
                String myCall = svc.packet() == null || !svc.packet().callsignSet()
                        ? null : svc.packet().callsign();
                JSONArray heard = new JSONArray();
                List<Ft8Station.Heard> all = ft8.heard();
                // The last 80 decodes: dt rounded to one decimal, hz to whole hertz, and shown is
                // the text with the own call hidden.
                for (int i = Math.max(0, all.size() - 80); i < all.size(); i++) {
                    Ft8Station.Heard h = all.get(i);
                    heard.put(new JSONObject().put("slot", h.slot)
                            .put("time", h.time()).put("snr", h.d.snrDb)
                            .put("dt", Math.round(h.d.dtS * 10.0) / 10.0)
                            .put("hz", Math.round(h.d.freqHz)).put("text", h.d.text)
                            .put("shown", hideCall(h.d.text, myCall))
                            .put("cq", h.cq).put("toMe", h.toMe)
                            .put("from", h.from != null ? h.from : JSONObject.NULL));
                }
                JSONArray sentLog = new JSONArray();
                for (String s : ft8.sent()) sentLog.put(hideCall(s, myCall));
                // The next queued message, null when none.
                String nxt = ft8.nextMessage();
                return ok(new JSONObject().put("running", ft8.running())
                        .put("status", hideCall(ft8.status(), myCall))
                        .put("tx", ft8.txEnabled())
                        .put("next", nxt != null ? hideCall(nxt, myCall) : JSONObject.NULL)
                        .put("partner", ft8.partner() != null ? ft8.partner() : JSONObject.NULL)
                        .put("parity", ft8.txParity())
                        .put("txHz", Math.round(ft8.txHz()))
                        .put("grid", svc.ft8Grid())
                        .put("gridSetting", svc.ft8GridSetting())
                        .put("now", System.currentTimeMillis())
                        .put("heard", heard).put("sent", sentLog)
                        .put("analog", svc.current() != null && !svc.current().isDigital())
                        .put("callsignSet", myCall != null)
                        .put("webTx", allowTx())
                        .put("page", ft8PageJson()));
            }

            case "/api/ft8/spectrum": {
                // 200 bins from 200 to 2800 Hz, rounded to 0.1 dB.
                Ft8Station decoder = svc.ft8();
                JSONArray bins = new JSONArray();
                // The list stays empty while the decoder is not running.
                if (decoder.running()) {
                    float[] sp = decoder.spectrum(200, 200.0, 2800.0);
                    for (float v : sp) bins.put(Math.round(v * 10.0F) / 10.0);
                }
                return ok(new JSONObject().put("db", bins));
            }

            case "/api/log": {
                JSONArray lines = new JSONArray();
                // Recent lines of the service log.
                for (String line : svc.recentLog()) lines.put(line);
                return ok(new JSONObject().put("lines", lines));
            }

            case "/api/mission":
                return ok(new JSONObject()
                        .put("text", "This project is a showcase of what an Android ham radio can do. It is built for innovation, and built on the innovation, discovery and hard work of those who came before me. I hope it inspires others to create, and to look for the next step.")
                        .put("by", "J. Doe, SignalDeck")
                        .put("legal", About.legal()));

            case "/api/ptt":
                if (post) {
                    // A key-down needs web transmit and is refused on a listen-only satellite
                    // pass; a release skips both checks, so the key can always be let go.
                    boolean down = b.optBoolean("down", false);
                    if (down && !allowTx()) return WebServer.Response.error(403, txOff());
                    RadioService.SatState sat = svc.satState();
                    // A receive-only satellite pass cannot be keyed from the browser.
                    if (down && sat != null && sat.listenOnly)
                        return WebServer.Response.error(409,
                                Txt.s(R.string.web_sat_receive_only));
                    // Every key-down from the browser is written to history as a warning naming
                    // the remote address.
                    if (down)
                        svc.history("warn", Msg.of(R.string.web_history_web_tx, q.remote));
                    onMain(() -> { svc.ptt(down); return null; });
                    return ok(down ? Txt.s(R.string.web_ptt_down)
                                   : Txt.s(R.string.web_ptt_up));
                }
                break;

            case "/api/conditions": {
                // With no known fix, 0,0 is passed along with a false flag.
                Location lastLoc = svc.lastKnownLocation();
                return ok(Conditions.json(Conditions.get(
                        lastLoc != null ? lastLoc.getLatitude() : 0.0,
                        lastLoc != null ? lastLoc.getLongitude() : 0.0,
                        lastLoc != null)));
            }

            case "/api/phone":
                return ok(phone().json());

            case "/api/radio":
                if (post) {
                    // Refused while firmware loads or while transmitting. takeover calls bringUp,
                    // handback calls shutDown(true), and any other action is 400.
                    String action = b.optString("action", "");
                    if (svc.firmwareLoading())
                        return WebServer.Response.error(409, Txt.s(R.string.web_firmware_busy));
                    if (svc.isTransmitting())
                        return WebServer.Response.error(409, Txt.s(R.string.web_not_while_tx));
                    if (action.equals("takeover")) {
                        svc.bringUp();
                        return ok(Txt.s(R.string.web_radio_takeover));
                    }
                    if (action.equals("handback")) {
                        svc.shutDown(true);
                        return ok(Txt.s(R.string.web_radio_handback));
                    }
                    return WebServer.Response.error(400, "action: takeover or handback");
                }
                break;

            case "/api/range": {
                // gate covers GET as well as POST here.
                WebServer.Response gated = gate("/api/range");
                if (gated != null) return gated;
                RangeStation rs = svc.range();
                if (!post) {
                    // distText is empty for negative distances, which mean no distance was known.
                    JSONArray log = new JSONArray();
                    for (RangeStation.LogLine line : rs.log())
                        log.put(new JSONObject().put("ts", line.ts).put("seq", line.seq)
                                .put("outcome", line.outcome).put("up", line.up).put("down", line.down)
                                .put("nf", line.nf).put("distM", Math.round(line.distM))
                                .put("distText", line.distM >= 0.0 ? GeoUtil.formatDistance(line.distM) : ""));
                    ChannelStore.Channel ch = svc.current();
                    PacketEngine engine = svc.packet();
                    // role is base only for BASE, otherwise rover; offsetDb is null when NaN; me
                    // is empty without a set callsign.
                    return ok(new JSONObject().put("running", rs.running())
                            .put("role", rs.role() != RangeStation.Role.BASE ? "rover" : "base")
                            .put("partner", rs.partner()).put("waiting", rs.waiting())
                            .put("pairing", rs.pairing())
                            .put("offsetDb", !Double.isNaN(rs.offsetDb()) ? rs.offsetDb() : JSONObject.NULL)
                            .put("beacons", rs.beacons())
                            .put("replies", rs.replies()).put("carriers", rs.carriers())
                            .put("misses", rs.misses()).put("up", rs.lastUp())
                            .put("down", rs.lastDown()).put("nf", rs.lastNf())
                            .put("farthestM", Math.round(rs.farthestM()))
                            .put("farthestText", rs.farthestM() > 0.0 ? GeoUtil.formatDistance(rs.farthestM()) : "")
                            .put("digital", ch != null && ch.isDigital())
                            .put("channel", ch != null ? ch.name : "")
                            .put("hz", ch != null ? ch.rxFreq : 0)
                            .put("me", engine == null || !engine.callsignSet() ? "" : engine.myCall())
                            .put("webTx", allowTx()).put("log", log));
                }
                String action = b.optString("action", "");
                // stop and pair need no web transmit, and pair needs a running session; only start
                // needs it, and any other action breaks out to null.
                if ("stop".equals(action)) {
                    onMain(() -> svc.setRange(false, null, null));
                    return ok(Txt.s(R.string.range_status_off));
                }
                if ("pair".equals(action)) {
                    if (!rs.running())
                        return WebServer.Response.error(409, Txt.s(R.string.range_status_off));
                    rs.startPairing();
                    return ok(Txt.s(R.string.range_pair_started));
                }
                if (!"start".equals(action)) break;
                if (!allowTx()) return WebServer.Response.error(403, txOff());
                // Any role other than base starts a rover.
                RangeStation.Role role = "base".equals(b.optString("role"))
                        ? RangeStation.Role.BASE : RangeStation.Role.ROVER;
                String partner = b.optString("partner", "");
                String err = onMain(() -> svc.setRange(true, role, partner));
                if (err != null) return WebServer.Response.error(409, err);
                return ok(Txt.s(role == RangeStation.Role.BASE ? R.string.range_status_base
                        : R.string.range_status_rover, rs.partner()));
            }

            case "/api/keyer": {
                VoiceKeyer keyer = svc.keyer();
                // identified=true marks the station identified and skips slot edits. Otherwise the
                // slot must be 0 to 2, and name, addId, delete and send are applied in that order.
                if (post && b.optBoolean("identified", false)) {
                    svc.markIdentified();
                } else if (post) {
                    int slot = b.optInt("slot", -1);
                    if (slot < 0 || slot >= 3)
                        return WebServer.Response.error(400, "slot 0 to 2");
                    if (b.has("name")) keyer.setName(slot, b.getString("name").trim());
                    if (b.has("addId")) keyer.setAddId(slot, b.getBoolean("addId"));
                    if (b.optBoolean("delete", false)) keyer.delete(slot);
                    if (b.optBoolean("send", false)) {
                        // Sending needs web transmit; an error from sendKeyer is 409.
                        if (!allowTx()) return WebServer.Response.error(403, txOff());
                        String err = onMain(() -> svc.sendKeyer(slot));
                        if (err != null) return WebServer.Response.error(409, err);
                    }
                }
                JSONArray slots = new JSONArray();
                // Three slots with name, whether recorded, length and the add-ID flag.
                for (int i = 0; i < 3; i++)
                    slots.put(new JSONObject().put("name", keyer.name(i)).put("has", keyer.has(i))
                            .put("ms", keyer.lengthMs(i)).put("addId", keyer.addId(i)));
                // idDueMs is null when idDueInMs returns Long.MAX_VALUE.
                long due = svc.idDueInMs();
                return ok(new JSONObject().put("slots", slots)
                        .put("idDueMs", due != Long.MAX_VALUE ? Long.valueOf(due) : null)
                        .put("webTx", allowTx()));
            }

            case "/api/keyer/audio": {
                // The slot is always in the query: GET serves that slot as WAV through wav(), POST
                // stores the body as its new audio.
                int slot = parse(q.param("slot"), -1);
                if (slot < 0 || slot >= 3)
                    return WebServer.Response.error(400, "slot 0 to 2");
                if (!post) {
                    short[] pcm = svc.keyer().pcm(slot);
                    if (pcm == null || pcm.length == 0)
                        return WebServer.Response.error(404, Txt.s(R.string.web_keyer_empty));
                    return WebServer.Response.bytes("audio/wav", wav(pcm));
                }
                // At least 1600 bytes, i.e. 800 samples or a tenth of a second at 8 kHz.
                if (q.body.length < 1600)
                    return WebServer.Response.error(400, Txt.s(R.string.web_keyer_short));
                // 16-bit little-endian samples at 8 kHz.
                int samples = q.body.length / 2;
                // An odd trailing byte is dropped by the integer division.
                short[] pcm = new short[samples];
                ByteBuffer.wrap(q.body).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
                svc.keyer().save(slot, pcm);
                // Seconds in the reply are capped at 200000 samples, e.g. a 400000-byte body is
                // 200000 samples and shows as 25.0.
                return ok(Txt.s(R.string.web_keyer_saved, svc.keyer().name(slot),
                        String.format(Locale.US, "%.1f", Math.min(samples, 200000) / 8000.0)));
            }

            case "/api/sstv/picture": {
                String name = q.param("name");
                // Names containing a slash, backslash or .. are refused, so only a file directly
                // inside sstvDir can be named.
                if (name == null || name.contains("/") || name.contains("\\") || name.contains(".."))
                    return WebServer.Response.error(400, Txt.s(R.string.web_bad_name));
                File f = new File(sstvDir(), name);
                if (!f.isFile())
                    return WebServer.Response.error(404, Txt.s(R.string.web_not_found));
                byte[] bytes;
                try (InputStream in = new FileInputStream(f)) { bytes = readAll(in); }
                // Served as PNG when the name ends in .png, otherwise as JPEG.
                return WebServer.Response.bytes(
                        name.endsWith(".png") ? "image/png" : "image/jpeg", bytes);
            }

            case "/api/sstv/combine": {
                if (!post) break;
                JSONArray nameArr = b.optJSONArray("names");
                // At least two names, each a plain file directly inside sstvDir.
                if (nameArr == null || nameArr.length() < 2)
                    return WebServer.Response.error(400, Txt.s(R.string.web_sstv_select_two));
                List<File> fs = new ArrayList<>();
                for (int i = 0; i < nameArr.length(); i++) {
                    String name = nameArr.optString(i, "");
                    if (name.isEmpty() || name.contains("/") || name.contains("\\")
                            || name.contains(".."))
                        return WebServer.Response.error(400, Txt.s(R.string.web_bad_name));
                    File f = new File(sstvDir(), name);
                    if (!f.isFile())
                        return WebServer.Response.error(404,
                                Txt.s(R.string.web_sstv_not_found_name, name));
                    fs.add(f);
                }
                String[] reason = {null};
                // plan writes its refusal into reason[0] when it returns null; the one-element
                // array carries the text out.
                SstvCombine.Plan plan = SstvCombine.plan(fs, reason);
                if (plan == null)
                    return WebServer.Response.error(409, reason[0]);
                // Offsets and choices sent back by the page, when given for every picture.
                JSONArray chDy = b.optJSONArray("dy"), chDx = b.optJSONArray("dx");
                JSONArray chUse = b.optJSONArray("use");
                // Posted offsets replace the plan's only when all three arrays match the picture
                // count. dy is clamped to ±h and dx to ±w/2, e.g. w 320 keeps dx within -160..160,
                // and the reference picture is always used.
                if (chDy != null && chDx != null && chUse != null
                        && chDy.length() == fs.size() && chDx.length() == fs.size()
                        && chUse.length() == fs.size()) {
                    for (int i = 0; i < fs.size(); i++) {
                        plan.dy[i] = Math.max(-plan.h, Math.min(plan.h, chDy.optInt(i)));
                        plan.dx[i] = Math.max(-plan.w / 2, Math.min(plan.w / 2, chDx.optInt(i)));
                        plan.use[i] = i == plan.ref || chUse.optBoolean(i);
                    }
                }
                if (!b.optBoolean("save", false)) {
                    // Preview only: nothing is saved until save is set.
                    JSONArray olDy = new JSONArray(), olDx = new JSONArray(),
                            olUse = new JSONArray(), olSure = new JSONArray();
                    // The preview sends the offsets and flags back so the page can adjust and post
                    // again, with the merged PNG as Base64 without line breaks.
                    for (int i = 0; i < fs.size(); i++) {
                        olDy.put(plan.dy[i]); olDx.put(plan.dx[i]);
                        olUse.put(plan.use[i]); olSure.put(plan.sure[i]);
                    }
                    return ok(new JSONObject()
                            .put("ref", plan.ref).put("dy", olDy).put("dx", olDx)
                            .put("use", olUse).put("sure", olSure)
                            .put("png", Base64.encodeToString(
                                    SstvCombine.png(plan), Base64.NO_WRAP)));
                }
                // A null file from save means nothing was saved, and the message says why.
                SstvCombine.Result result = SstvCombine.save(plan);
                if (result.file == null)
                    return WebServer.Response.error(409, result.message);
                return ok(new JSONObject().put("message", result.message)
                        .put("name", result.file.getName()));
            }

            case "/api/sstv":
                return ok(sstvJson());

            case "/api/sstv/pictures": {
                JSONArray pics = new JSONArray();
                // Only .png and .jpg files, newest first by modified time.
                File[] files = sstvDir().listFiles((dir, name) -> name.endsWith(".png") || name.endsWith(".jpg"));
                if (files != null) {
                    Arrays.sort(files, (x, y) -> Long.compare(y.lastModified(), x.lastModified()));
                    for (File f : files)
                        pics.put(new JSONObject().put("name", f.getName())
                                .put("ts", f.lastModified()).put("size", f.length()));
                }
                return ok(new JSONObject().put("pictures", pics));
            }

            case "/api/sstv/live.png": {
                // The last decoded picture, compressed to PNG on each request and marked no-store
                // so the browser keeps fetching the live one.
                Bitmap img = svc.packet() != null ? svc.packet().sstvLast() : null;
                if (img == null)
                    return WebServer.Response.error(404, Txt.s(R.string.web_sstv_no_picture));
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                img.compress(Bitmap.CompressFormat.PNG, 100, bo);
                WebServer.Response pr = WebServer.Response.bytes("image/png", bo.toByteArray());
                pr.headers.put("Cache-Control", "no-store");
                return pr;
            }

            case "/api/sstv/delete":
                // returns how many were removed
                if (post) {
                    JSONArray victims = b.optJSONArray("names");
                    // Each valid name is tried; invalid names are skipped, not refused, and the
                    // reply counts what was removed.
                    if (victims == null || victims.length() == 0)
                        return WebServer.Response.error(400, Txt.s(R.string.web_sstv_none_given));
                    int removed = 0;
                    for (int i = 0; i < victims.length(); i++) {
                        String name = victims.optString(i, "");
                        // plain .png or .jpg names only, no paths
                        if (name.isEmpty() || name.contains("/") || name.contains("\\")
                                || name.contains(".."))
                            continue;
                        // The extension check ignores case, so .PNG counts.
                        if (!name.toLowerCase(Locale.US).endsWith(".png")
                                && !name.toLowerCase(Locale.US).endsWith(".jpg"))
                            continue;
                        File f = new File(sstvDir(), name);
                        // Counted only when the file exists and the delete succeeds.
                        if (f.isFile() && f.delete()) removed++;
                    }
                    return ok(new JSONObject().put("deleted", removed));
                }
                break;

            case "/api/sstv/decoder":
                if (post) {
                    // satMode 2 is the ISS SSTV mode from /api/iss, which refuses a decoder change
                    // with 409.
                    if (svc.satMode() == 2) {
                        return WebServer.Response.error(409,
                                Txt.s(R.string.modes_sstv_iss_robot));
                    }
                    boolean cont = b.optBoolean("continuous", false);
                    onMain(() -> {
                        svc.packet().setSstvContinuousMode(cont);
                        return null;
                    });
                    return ok(Txt.s(cont
                            ? R.string.modes_sstv_mode_continuous_toast
                            : R.string.modes_sstv_mode_any_toast));
                }
                break;

            case "/api/sstv/monitor":
                if (post) {
                    boolean on = b.optBoolean("on", true);
                    // on defaults to true; at144 picks the band, and its presence with on=true
                    // triggers the stop-first step inside the lambda.
                    boolean at144 = b.optBoolean("at144", false);
                    return ok(String.valueOf((Object) onMain(() -> {
                        // an explicit band choice stops the running monitor first
                        if (on && b.has("at144")) svc.sstvMonitor(false, false);
                        return svc.sstvMonitor(on, at144);
                    })));
                }
                break;

            case "/api/sstv/send":
                if (post) {
                    if (!allowTx()) return WebServer.Response.error(403, txOff());
                    // mode is a query parameter indexing SSTVEncoder.MODES, default 2; the body is
                    // the raw image bytes, decoded by BitmapFactory.
                    int[] modes = SSTVEncoder.MODES;
                    int mi = parse(q.param("mode"), 2);
                    if (mi < 0 || mi >= modes.length)
                        return WebServer.Response.error(400,
                                "mode: 0 Robot 8 BW, 1 Robot 12 BW, 2 Robot 24 Color, 3 Robot 36, 4 Martin M2, 5 Scottie S2, 6 PD 90, 7 Scottie S1, 8 Martin M1");
                    Bitmap img = BitmapFactory.decodeByteArray(q.body, 0, q.body.length);
                    if (img == null)
                        return WebServer.Response.error(400, Txt.s(R.string.web_sstv_bad_picture));
                    String err = onMain(() -> svc.packet().sendSstv(img, modes[mi]));
                    return err != null ? WebServer.Response.error(409, err)
                            : ok(Txt.s(R.string.web_sstv_sending, SSTVEncoder.name(modes[mi])));
                }
                break;

            case "/api/trainer": {
                // lesson is clamped to 1..LESSONS, wpm and fw each to 5..40; POST stores them, and
                // both methods return the stored values.
                SharedPreferences tp = svc.getSharedPreferences("trainer", Context.MODE_PRIVATE);
                if (post) {
                    SharedPreferences.Editor ed = tp.edit();
                    if (b.has("lesson")) ed.putInt("lesson",
                            Math.max(1, Math.min(MorseTrainer.LESSONS, b.getInt("lesson"))));
                    if (b.has("wpm")) ed.putInt("wpm", Math.max(5, Math.min(40, b.getInt("wpm"))));
                    if (b.has("fw")) ed.putInt("fw", Math.max(5, Math.min(40, b.getInt("fw"))));
                    ed.apply();
                }
                return ok(new JSONObject().put("lesson", tp.getInt("lesson", 1))
                        .put("wpm", tp.getInt("wpm", 20)).put("fw", tp.getInt("fw", 10))
                        .put("koch", "KMURESNAPTLWI.JZ=FOY,VG5/Q92H38B?47C1D60X")
                        .put("lessons", MorseTrainer.LESSONS));
            }

            case "/api/trainer/key":
                if (post) {
                    // Key presses as [down, up] times, in order and not overlapping.
                    JSONArray presses = b.optJSONArray("presses");
                    // 1 to 600 presses. Each must have up at or after down and start no earlier
                    // than the previous up, e.g. [[0,100],[150,450]] passes and [[0,100],[50,200]]
                    // is refused.
                    if (presses == null || presses.length() == 0 || presses.length() > 600)
                        return WebServer.Response.error(400, Txt.s(R.string.modes_morse_unreadable));
                    List<long[]> keyed = new ArrayList<>();
                    long lastUp = Long.MIN_VALUE;
                    for (int i = 0; i < presses.length(); i++) {
                        JSONArray press = presses.getJSONArray(i);
                        long down = press.getLong(0);
                        long up = press.getLong(1);
                        if (up < down || down < lastUp)
                            return WebServer.Response.error(400, Txt.s(R.string.modes_morse_unreadable));
                        keyed.add(new long[] {down, up});
                        lastUp = up;
                    }
                    // decodeKey turns the checked presses into one line of text.
                    return ok(new JSONObject().put("line", MorseTrainerDialog.decodeKey(keyed)));
                }
                break;

            case "/api/decode": {
                // One decode at a time; GET reports it.
                if (!post) {
                    // GET reports the current job, or null when none has started.
                    RecordingDecodeJob decodeJob = RecordingDecodeJob.current();
                    if (decodeJob == null) return ok(new JSONObject().put("job", JSONObject.NULL));
                    JSONObject j = new JSONObject()
                            .put("file", decodeJob.file.getName())
                            .put("mode", decodeJob.mode)
                            .put("percent", decodeJob.percent)
                            .put("stage", decodeJob.stage)
                            .put("done", decodeJob.done)
                            .put("summary", decodeJob.summary != null ? decodeJob.summary : "")
                            .put("error", decodeJob.error != null ? decodeJob.error : "")
                            .put("started", decodeJob.startedAt);
                    JSONArray pics = new JSONArray();
                    // pictures and packets are copied while holding each list's lock, as the job
                    // may still be adding to them.
                    synchronized (decodeJob.pictures) {
                        for (String pic : decodeJob.pictures) pics.put(pic);
                    }
                    // Only the newest lines are sent; the total count goes along.
                    final int MAX_LIVE_DECODE_LINES = 300;
                    JSONArray pk = new JSONArray();
                    synchronized (decodeJob.packets) {
                        int n = decodeJob.packets.size();
                        // e.g. with 1000 packets, rows 700 to 999 are sent and packetCount is
                        // 1000.
                        for (int i = Math.max(0, n - MAX_LIVE_DECODE_LINES); i < n; i++)
                            pk.put(decodeJob.packets.get(i));
                        j.put("packetCount", n);
                    }
                    return ok(new JSONObject().put("job", j.put("pictures", pics).put("packets", pk)));
                }
                // recording() resolves folder and name to a stored recording, null when not found;
                // start returns an error text when a job cannot start.
                File wav = RecordingDecodeJob.recording(
                        b.optString("folder", null), b.optString("name", null));
                if (wav == null)
                    return WebServer.Response.error(404, Txt.s(R.string.web_decode_not_found));
                String err = RecordingDecodeJob.start(
                        b.optString("mode", "sstv"), wav, svc);
                return err != null ? WebServer.Response.error(409, err)
                        : ok(Txt.s(R.string.web_decode_started, wav.getName()));
            }

            case "/api/decode/upload": {
                // The browser posts the file's bytes.
                if (!post) break;
                // Fewer than 100 bytes is refused as empty; an IOException from saveUpload becomes
                // a 400 with its message.
                if (q.body == null || q.body.length < 100)
                    return WebServer.Response.error(400, Txt.s(R.string.web_decode_empty));
                File wav;
                try {
                    wav = RecordingDecodeJob.saveUpload(
                            q.param("name"),
                            new ByteArrayInputStream(q.body));
                } catch (IOException e) {
                    return WebServer.Response.error(400, e.getMessage());
                }
                // mode defaults to sstv.
                String mode = q.param("mode") != null ? q.param("mode") : "sstv";
                String err = RecordingDecodeJob.start(mode, wav, svc);
                return err != null
                        ? WebServer.Response.error(409,
                        Txt.s(R.string.web_decode_uploaded_failed, wav.getName(), err))
                        : ok(Txt.s(R.string.web_decode_uploaded, wav.getName()));
            }

            case "/api/decode/recordings": {
                // Up to 60 recordings. seconds assumes a 44-byte header and 16000 bytes a second,
                // e.g. 160044 bytes gives 10; pass marks names containing _pass.
                List<File> recs = RecordingDecodeJob.recordings(60);
                JSONArray out = new JSONArray();
                for (File r : recs)
                    out.put(new JSONObject().put("folder", r.getParentFile().getName())
                            .put("name", r.getName())
                            .put("ts", r.lastModified())
                            .put("seconds", Math.max(0L, (r.length() - 44L) / 16000L))
                            .put("pass", r.getName().contains("_pass")));
                return ok(new JSONObject().put("recordings", out));
            }

            case "/api/decode/stop":
                if (post) {
                    RecordingDecodeJob job = RecordingDecodeJob.current();
                    if (job != null) job.cancel();
                    return ok(Txt.s(R.string.web_stopping));
                }
                break;

            case "/api/recordings": {
                List<File> files = new ArrayList<>();
                // Every .wav file one folder deep under the audio root, newest first.
                File[] dirs = MediaDialogs.audioRoot().listFiles();
                if (dirs != null) for (File dir : dirs) {
                    File[] inDir = dir.listFiles();
                    if (inDir != null) for (File f : inDir)
                        if (f.getName().endsWith(".wav")) files.add(f);
                }
                files.sort((x, y) -> Long.compare(y.lastModified(), x.lastModified()));
                JSONArray rows = new JSONArray();
                java.util.Set<File> open = svc.recordingsOpen();
                int deletable = 0;
                // deletable counts every file not open for writing, including those past the 300
                // listed.
                for (File f : files) if (!open.contains(f.getAbsoluteFile())) deletable++;
                for (File f : files) {
                    // At most 300 rows; id is folder/name, the form /api/recording expects.
                    if (rows.length() >= 300) break;
                    // 44-byte header, 16000 bytes a second
                    rows.put(new JSONObject().put("id", f.getParentFile().getName() + "/" + f.getName())
                            .put("channel", f.getParentFile().getName()).put("name", f.getName())
                            .put("ts", f.lastModified())
                            .put("seconds", Math.max(0.0, (f.length() - 44L) / 16000.0)));
                }
                return ok(new JSONObject().put("recordings", rows).put("deletable", deletable));
            }

            case "/api/recordings/clear": {
                if (!post) break;
                // Recordings still being written are kept.
                java.util.Set<File> open = svc.recordingsOpen();
                File[] dirs = MediaDialogs.audioRoot().listFiles();
                int n = 0;
                if (dirs != null) for (File dir : dirs) {
                    File[] inDir = dir.listFiles();
                    if (inDir != null) for (File f : inDir)
                        if (f.getName().endsWith(".wav") && !open.contains(f.getAbsoluteFile())
                                && f.delete()) n++;
                }
                return ok(Txt.p(R.plurals.common_deleted_n, n, n));
            }

            case "/api/recording":
            case "/api/recording/delete": {
                // GET takes the id from the query and POST from the body; recording() returns null
                // for an unknown id. Either path serves the file on GET and deletes it on POST.
                File f = recording(post ? b.optString("id", "") : q.param("id"));
                if (f == null)
                    return WebServer.Response.error(404, Txt.s(R.string.web_rec_none));
                if (!post) {
                    byte[] bytes;
                    try (InputStream in = new FileInputStream(f)) { bytes = readAll(in); }
                    WebServer.Response rr = WebServer.Response.bytes("audio/wav", bytes);
                    if ("1".equals(q.param("download")))
                        rr.headers.put("Content-Disposition",
                                "attachment; filename=\"" + f.getName().replace("\"", "") + "\"");
                    return rr;
                }
                return f.delete() ? ok(Txt.s(R.string.web_deleted_item, f.getName()))
                        : WebServer.Response.error(500, Txt.s(R.string.web_delete_failed_item, f.getName()));
            }

            case "/api/record":
                if (post) {
                    // on defaults to the opposite of the current state, so an empty POST toggles
                    // recording.
                    onMain(() -> { svc.setRecord(b.optBoolean("on", !svc.recordOn())); return null; });
                    return ok(statusJson());
                }
                break;

            case "/api/monitor":
                if (post) {
                    // Same toggle rule for monitoring.
                    onMain(() -> { svc.setMonitorByUser(b.optBoolean("on", !svc.monitorOn())); return null; });
                    return ok(statusJson());
                }
                break;

            case "/api/softsq":
                if (post) {
                    // on and level are each applied only when present.
                    onMain(() -> {
                        if (b.has("on")) svc.setSoftSq(b.getBoolean("on"));
                        if (b.has("level")) svc.setSoftSqLevel(b.getInt("level"));
                        return null;
                    });
                    return ok(statusJson());
                }
                break;

            case "/api/rxlist": {
                if (!post) break;
                // An editing helper that stores nothing: it builds the list from the numbers field
                // with pin kept (a negative pin becomes 0), optionally merges pasted text and
                // returns the entries with names.
                List<Integer> list = RxGroupList.withPinned(
                        RxGroupList.fromField(b.optString("numbers", "")),
                        Math.max(0, b.optInt("pin", 0)));
                // max tells the page the list holds 32 entries.
                JSONObject out = new JSONObject().put("max", RxGroupList.MAX);
                // The paste report counts added, duplicate, invalid and overflowing entries.
                if (b.has("paste")) {
                    RxGroupList.Paste paste = RxGroupList.paste(list, b.optString("paste", ""));
                    out.put("report", new JSONObject().put("added", paste.added)
                            .put("duplicates", paste.duplicates)
                            .put("invalid", paste.invalid).put("overflow", paste.overflow));
                }
                RxGroupList.Names names = RxListEditor.names(svc, svc);
                out.put("list", rxEntries(list, names));
                if (b.optBoolean("sources", false)) {
                    JSONArray contacts = new JSONArray();
                    for (ChannelStore.Contact c : svc.store().contacts()) {
                        // Contacts whose number cannot go in the list are left out; type 1 is
                        // shown as group, every other type as private.
                        if (!RxGroupList.valid(c.number)) continue;
                        contacts.put(new JSONObject().put("number", c.number).put("name", c.name)
                                .put("kind", c.type != 1 ? "private" : "group"));
                    }
                    JSONArray recent = new JSONArray();
                    // Recent callers: the last 400 DMR calls reduced to 40 entries.
                    for (RxGroupList.Recent r : RxGroupList.recent(svc.store().recentDmrCalls(400), 40))
                        recent.put(new JSONObject().put("number", r.number)
                                .put("kind", r.kind != RxGroupList.Kind.GROUP ? "private" : "group")
                                .put("ts", r.ts)
                                .put("name", RxGroupList.describeRecent(r, names).name));
                    out.put("contacts", contacts).put("recent", recent);
                }
                return ok(out);
            }

            case "/api/fox": {
                FoxHunt hunt = svc.fox();
                if (post) {
                    // clear, offset and mark are exclusive and checked in that order; each returns
                    // at once.
                    if (b.optBoolean("clear", false)) {
                        hunt.clear();
                        return ok(new JSONObject());
                    }
                    if (b.has("offset")) {
                        int off = b.optInt("offset", 0);
                        // The offset must be 0, 10000, 20000 or 30000.
                        if (off != 0 && off != 10000 && off != 20000 && off != 30000)
                            return WebServer.Response.error(400, Txt.s(R.string.web_check_numbers));
                        String err = onMain(() -> svc.foxOffset(off));
                        return err != null ? WebServer.Response.error(409, err) : ok(new JSONObject());
                    }
                    if (b.optBoolean("mark", false)) {
                        // A mark needs all three: not transmitting, a known location and a signal
                        // reading.
                        if (svc.isTransmitting())
                            return WebServer.Response.error(409, Txt.s(R.string.modes_fox_not_while_tx));
                        Location loc = svc.lastKnownLocation();
                        if (loc == null)
                            return WebServer.Response.error(409, Txt.s(R.string.modes_fox_no_position));
                        int rssi = svc.lastRssi();
                        // -999 means no signal reading
                        if (rssi == -999)
                            return WebServer.Response.error(409, Txt.s(R.string.modes_fox_no_signal));
                        hunt.add(new FoxHunt.Mark(loc.getLatitude(), loc.getLongitude(),
                                rssi, Double.NaN, System.currentTimeMillis()));
                        return ok(Txt.s(R.string.modes_fox_marked,
                                Txt.s(R.string.modes_fox_how_marked), Integer.valueOf(rssi)));
                    }
                }
                // GET, or a POST with none of the actions, returns the marks with the current
                // channel, signal, offset, fox state and shared position.
                return ok(foxJson(hunt.marks(), svc.current(), svc.lastRssi(), svc.foxOffsetHz(),
                        svc.foxTxOn(), sharedPosition()));
            }

            case "/api/vfo": {
                if (post) {
                    if (svc.firmwareLoading())
                        return WebServer.Response.error(409, Txt.s(R.string.web_firmware_busy));
                    if (svc.isTransmitting())
                        return WebServer.Response.error(409, Txt.s(R.string.web_not_while_tx));
                    // Edits the VFO channel itself. Empty lat and lon are put into the body when
                    // absent, and the VFO's name and position are cleared after applyChannel.
                    ChannelStore.Channel ch = svc.vfoChannel();
                    if (!b.has("lat")) b.put("lat", "");
                    if (!b.has("lon")) b.put("lon", "");
                    // The VFO keeps its mode whatever the form says.
                    int mode = ch.mode;
                    String err = applyChannel(ch, b);
                    // Restored before the error check, so the mode is kept even when applyChannel
                    // refused.
                    ch.mode = mode;
                    if (err != null) return WebServer.Response.error(400, err);
                    // A digital VFO needs a transmit contact unless contactType is 2.
                    if (ch.isDigital() && ch.contactType != 2 && ch.txContact <= 0)
                        return WebServer.Response.error(400, Txt.s(R.string.web_vfo_call_needed));
                    ch.name = "";
                    ch.lat = 0.0;
                    ch.lon = 0.0;
                    // The step defaults to the current one; an unknown step is ignored rather than
                    // refused, and the VFO is still applied.
                    int step = b.optInt("step", svc.vfoStepHz());
                    boolean known = false;
                    for (int s : VFO_STEPS) known |= s == step;
                    boolean stepKnown = known;
                    onMain(() -> {
                        if (stepKnown) svc.setVfoStepHz(step);
                        svc.applyVfo(ch);
                        return null;
                    });
                    return ok(Txt.s(R.string.web_vfo_tuned,
                            String.format(Locale.US, "%.4f", ch.rxFreq / 1e6)));
                }
                JSONObject help = new JSONObject();
                for (String[] f : ChannelEditorView.helpForWeb()) help.put(f[0], f[1]);
                JSONArray steps = new JSONArray();
                for (int s : VFO_STEPS) steps.put(s);
                // GET sends the VFO channel in the same shape as /api/channel, plus the step list.
                return ok(new JSONObject().put("channel", channelFull(svc.vfoChannel()))
                        .put("active", svc.vfoActive()).put("step", svc.vfoStepHz())
                        .put("steps", steps).put("help", help).put("tones", toneLists()));
            }

            case "/api/vfo/exit":
                if (post) {
                    // Leaves VFO mode through onMain.
                    onMain(() -> { svc.exitVfo(); return null; });
                    return ok(Txt.s(R.string.web_vfo_back));
                }
                break;

            case "/api/terminal": {
                PacketEngine engine = svc.packet();
                if (post) {
                    // Web transmit is needed for connect, send or accept=true; accept=false and
                    // disconnect do not need it.
                    if ((b.has("connect") || b.has("send")
                            || (b.has("accept") && b.getBoolean("accept"))) && !allowTx())
                        return WebServer.Response.error(403, txOff());
                    // One action per POST, checked in this order: connect (which also remembers
                    // the call and path for the form), send, disconnect, accept.
                    String err = onMain(() -> {
                        if (b.has("connect")) {
                            svc.getSharedPreferences("packet", Context.MODE_PRIVATE).edit()
                                    .putString("termCall", b.getString("connect").trim().toUpperCase(Locale.US))
                                    .putString("termVia", b.optString("via", "").trim().toUpperCase(Locale.US))
                                    .apply();
                            return engine.terminalConnect(b.getString("connect"), b.optString("via", ""));
                        }
                        if (b.has("send")) return engine.terminalSend(b.getString("send"));
                        if (b.optBoolean("disconnect", false)) {
                            engine.terminalDisconnect();
                            return null;
                        }
                        if (b.has("accept")) engine.setAcceptConnections(b.getBoolean("accept"));
                        return null;
                    });
                    if (err != null) return WebServer.Response.error(409, err);
                }
                // pending is 0 without a session; call and via are the remembered form values.
                Ax25Session session = engine.terminal();
                SharedPreferences tp = svc.getSharedPreferences("packet", Context.MODE_PRIVATE);
                return ok(new JSONObject().put("state", engine.terminalState())
                        .put("transcript", engine.transcriptText()).put("accept", engine.acceptConnections())
                        .put("callsignSet", engine.callsignSet()).put("webTx", allowTx())
                        .put("pending", session != null ? session.pending() : 0)
                        .put("call", tp.getString("termCall", ""))
                        .put("via", tp.getString("termVia", "")));
            }

            case "/api/finder": {
                PacketFinder finder = svc.finder();
                if (!post) {
                    // Each station gets a kind name, MHz to three places and a gateway flag when
                    // its kind is Winlink gateway.
                    JSONObject out = finder.json();
                    JSONArray st = out.getJSONArray("stations");
                    for (int i = 0; i < st.length(); i++) {
                        JSONObject o = st.getJSONObject(i);
                        o.put("kindName", PacketFinder.kindName(o.optString("kind")))
                                .put("mhz", Txt.freqMhz(o.optInt("hz"), 3))
                                .put("gateway", "Winlink gateway".equals(o.optString("kind")));
                    }
                    return ok(out);
                }
                String action = b.optString("action");
                switch (action) {
                    case "mine": {
                        // mine returns the finder's text for the user's own channels, 409 when
                        // there are none.
                        String freqs = finder.myChannelsText();
                        return !freqs.isEmpty() ? ok(new JSONObject().put("freqs", freqs))
                                : WebServer.Response.error(409, Txt.s(R.string.packet_pfd_set_mine_none));
                    }
                    case "stop":
                        finder.stop();
                        return ok(Txt.s(R.string.web_stopping));
                    case "tune": {
                        // Refused while the finder runs. The station is looked up by call, and the
                        // last match wins.
                        if (finder.running())
                            return WebServer.Response.error(409, Txt.s(R.string.packet_pfd_err_running));
                        String call = b.optString("call", "");
                        PacketFinder.Station found = null;
                        for (PacketFinder.Station s : finder.stations())
                            if (s.call.equals(call)) found = s;
                        if (found == null)
                            return WebServer.Response.error(404, Txt.s(R.string.web_not_found));
                        String open = b.optString("open", "");
                        PacketFinder.Station target = found;
                        String err = onMain(() -> {
                            // A simplex VFO on the station's frequency. open=winlink also sets the
                            // Winlink gateway, but only for a gateway station; open=terminal fills
                            // the terminal form.
                            ChannelStore.Channel vfo = new ChannelStore.Channel();
                            vfo.type = 1;
                            vfo.rxFreq = vfo.txFreq = target.hz;
                            vfo.band = 1;
                            vfo.power = 0;
                            vfo.sq = 2;
                            vfo.name = target.call;
                            svc.applyVfo(vfo, true);
                            if ("winlink".equals(open) && "Winlink gateway".equals(target.kind)) {
                                svc.winlink().setGateway(target.call, "");
                            } else if ("terminal".equals(open)) {
                                svc.getSharedPreferences("packet", Context.MODE_PRIVATE).edit()
                                        .putString("termCall", target.call)
                                        .putString("termVia", "").apply();
                            }
                            return null;
                        });
                        return err != null ? WebServer.Response.error(409, err)
                                : ok(Txt.s(R.string.packet_pfd_vfo_on, Txt.freqMhz(found.hz, 3)));
                    }
                    case "clear":
                        finder.clear();
                        return ok(Txt.s(R.string.web_cleared));
                    case "start": {
                        // start(0) runs through onMain and returns an error text or null.
                        String err = onMain(() -> finder.start(0));
                        return err != null ? WebServer.Response.error(409, err)
                                : ok(Txt.s(R.string.web_listening));
                    }
                    case "settings": {
                        // Defaults: dwell 3, hours 2; setSettings returns an error text or null.
                        String err = finder.setSettings(b.optString("freqs", ""),
                                b.optInt("dwell", 3), b.optInt("hours", 2));
                        return err != null ? WebServer.Response.error(400, err)
                                : ok(Txt.s(R.string.web_saved));
                    }
                    default:
                        return WebServer.Response.error(400, Txt.s(R.string.web_unknown_action));
                }
            }

            case "/api/device":
                return ok(deviceJson());

            case "/api/device/restart":
                if (post) {
                    // gateAdmin first, then confirm=true is required; without it the reply is 400
                    // and nothing happens.
                    WebServer.Response gadm = gateAdmin("/api/device/restart");
                    if (gadm != null) return gadm;
                    if (b.optBoolean("confirm", false)) {
                        onMain(() -> { svc.diagRestartModule(); return null; });
                        return ok(Txt.s(R.string.web_device_restarting));
                    }
                    return WebServer.Response.error(400, Txt.s(R.string.web_confirm_first));
                }
                break;

            case "/api/device/update":
                if (post) {
                    WebServer.Response gadm = gateAdmin("/api/device/update");
                    if (gadm != null) return gadm;
                    // Same gate and confirm rule; install defaults to false.
                    if (b.optBoolean("confirm", false))
                        return deviceUpdate(b.optBoolean("install", false));
                    return WebServer.Response.error(400, Txt.s(R.string.web_confirm_first));
                }
                break;

            case "/api/captions": {
                // limit 1 to 5000, default 200; q filters the captions.
                int cap = Math.max(1, Math.min(5000, parse(q.param("limit"), 200)));
                Map<Integer, String> capNames = new HashMap<>();
                JSONArray caps = new JSONArray();
                for (Object[] row : svc.store().captions(cap, q.param("q"))) {
                    int chNo = (int) row[1];
                    String nm = capNames.get(chNo);
                    // Channel names are cached per request in capNames, so each channel is looked
                    // up once.
                    if (nm == null) {
                        ChannelStore.Channel ch = svc.store().byNumber(chNo);
                        nm = ch == null ? Txt.s(R.string.web_captions_channel, chNo) : ch.name;
                        capNames.put(chNo, nm);
                    }
                    // A fixed leading marker character and any spaces after it are stripped from
                    // each caption.
                    caps.put(new JSONObject().put("ts", row[0]).put("channel", chNo)
                            .put("channelName", nm)
                            .put("text", ((String) row[2]).replaceFirst("^\ud83d\udcdd\\s*", ""))
                            .put("id", row[3]));
                }
                // countBefore returns only the count; the rows already built are not sent.
                if (q.param("countBefore") != null)
                    return ok(new JSONObject().put("n",
                            svc.store().captionCountBefore(
                                    parseLong(q.param("countBefore"), 0L))));
                return ok(new JSONObject().put("captions", caps)
                        .put("count", svc.store().captionCount())
                        .put("on", svc.captionsOn())
                        .put("available", svc.captionsAvailable())
                        .put("engine", svc.captionEngine()));
            }

            case "/api/captions/set":
                // No on= means toggle.
                if (post) {
                    // A missing on toggles; turning on needs captionsAvailable, otherwise 409.
                    boolean on = b.optBoolean("on", !svc.captionsOn());
                    if (on && !svc.captionsAvailable()) {
                        return WebServer.Response.error(409,
                                Txt.s(R.string.web_captions_need_key));
                    }
                    onMain(() -> { svc.setCaptions(on); return null; });
                    return ok(!on ? Txt.s(R.string.web_captions_off)
                            : "vosk".equals(svc.captionEngine()) ? Txt.s(R.string.web_captions_on_vosk)
                                    : Txt.s(R.string.web_captions_on));
                }
                break;

            case "/api/captions/delete":
                if (post) {
                    int deleted;
                    if (b.has("ids")) {
                        List<Long> ids = new ArrayList<>();
                        JSONArray arr = b.getJSONArray("ids");
                        for (int i = 0; i < arr.length(); i++) ids.add(arr.getLong(i));
                        deleted = svc.store().deleteCaptions(ids);
                    } else if (b.has("before")) {
                        deleted = svc.store().deleteCaptionsBefore(b.getLong("before"));
                    } else {
                        return WebServer.Response.error(400, Txt.s(R.string.web_not_found));
                    }
                    return ok(Txt.p(R.plurals.common_deleted_n, deleted, deleted));
                }
                break;

            case "/api/captions/clear":
                if (post) {
                    int removed = svc.store().clearCaptions();
                    return ok(Txt.p(R.plurals.common_deleted_n, removed, removed));
                }
                break;

            case "/api/captions/engine":
                if (post) {
                    // Only vosk or google are accepted. A pasted key is stored before the check
                    // below.
                    String which = b.optString("engine", svc.captionEngine());
                    if (!"vosk".equals(which) && !"google".equals(which))
                        return WebServer.Response.error(400,
                                Txt.s(R.string.web_engine_unknown));
                    // A key sent along is stored first, so the check below sees it.
                    String pasted = b.optString("googleKey", "").trim();
                    if (!pasted.isEmpty()) svc.setGoogleKey(pasted);
                    if ("google".equals(which)
                            && TranscriptionClient.isPlaceholderKey(svc.googleKey()))
                        return WebServer.Response.error(409,
                                Txt.s(R.string.web_engine_need_key));
                    // Reached only when the engine is usable; the reply names which one.
                    svc.setCaptionEngine(which);
                    return ok("google".equals(which) ? Txt.s(R.string.web_engine_google)
                            : Txt.s(R.string.web_engine_phone));
                }
                break;

            case "/api/captions/model":
                if (post) {
                    // The name must be a known model that fits the phone's memory; the 409 text
                    // shows the model's need, the smallest phone that fits it and this phone's
                    // RAM.
                    String m = b.optString("name", "");
                    if (!Arrays.asList(VoskCaptions.MODELS).contains(m))
                        return WebServer.Response.error(400,
                                Txt.s(R.string.web_model_unknown));
                    long ram = VoskCaptions.totalMem(svc);
                    long needLimit = VoskCaptions.needBytes(m);
                    if (!VoskCaptions.fitsPhone(m, ram))
                        return WebServer.Response.error(409,
                                Txt.s(R.string.web_model_too_big,
                                        VoskCaptions.sizeText(needLimit),
                                        VoskCaptions.sizeText(CaptionModelSlot.minPhoneBytes(needLimit)),
                                        VoskCaptions.sizeText(ram)));
                    // A model still to be downloaded needs room for it first.
                    if (!VoskCaptions.modelPresent(svc, m)) {
                        // Download space by name: gigaspeech 5.2 GB, 0.22-lgraph 280 MB, small 90
                        // MB, otherwise 3.8 GB; the first test that matches wins.
                        long need = m.contains("gigaspeech")   ? 5_200_000_000L
                                    : m.contains("0.22-lgraph") ? 280_000_000L
                                    : m.contains("small")       ? 90_000_000L
                                    : 3_800_000_000L;
                        long free = svc.getFilesDir().getUsableSpace();
                        // Too little space is 507. The size shows as GB to one place above 1 GB,
                        // else whole MB, e.g. 280000000 gives 280 MB and 5200000000 gives 5.2 GB.
                        if (free < need)
                            return WebServer.Response.error(507,
                            Txt.s(R.string.web_model_no_space,
                                            need / 1e9 > 1
                                        ? String.format(Locale.US, "%.1f GB", need / 1e9)
                                        : (need / 1_000_000) + " MB"));
                    }
                    // The reply says loading when the model is already on the phone, downloading
                    // otherwise.
                    onMain(() -> { svc.setCaptionModel(m); return null; });
                    return ok(VoskCaptions.modelPresent(svc, m)
                            ? Txt.s(R.string.web_model_loading)
                            : Txt.s(R.string.web_model_downloading));
                }
                break;

            case "/api/captions/model/delete":
                if (post) {
                    // The name must be a known model, not selected or loaded, with no model job
                    // busy; a failed delete is 500.
                    String m = b.optString("name", "");
                    if (!Arrays.asList(VoskCaptions.MODELS).contains(m))
                        return WebServer.Response.error(400,
                                Txt.s(R.string.web_model_unknown));
                    // The selected or loaded model is not removed.
                    if (m.equals(svc.captionModel()) || m.equals(svc.captionLoadedModel()))
                        return WebServer.Response.error(409,
                                Txt.s(R.string.web_model_in_use));
                    if (svc.captionModelBusy())
                        return WebServer.Response.error(409,
                                Txt.s(R.string.web_model_busy));
                    if (!VoskCaptions.deleteModel(svc, m))
                        return WebServer.Response.error(500,
                                Txt.s(R.string.web_model_delete_failed));
                    return ok(Txt.s(R.string.web_deleted));
                }
                break;

            case "/api/captions/models": {
                JSONArray models = new JSONArray();
                String selected = svc.captionModel(), loaded = svc.captionLoadedModel();
                String[] labels = VoskCaptions.modelLabels();
                long ram = VoskCaptions.totalMem(svc);
                // One row per known model, with its label, presence, size on disk, fit and memory
                // need.
                for (int i = 0; i < VoskCaptions.MODELS.length; i++) {
                    String m = VoskCaptions.MODELS[i];
                    boolean present = VoskCaptions.modelPresent(svc, m);
                    long prep = VoskCaptions.needBytes(m);
                    models.put(new JSONObject().put("name", m).put("label", labels[i])
                            .put("present", present)
                            .put("selected", m.equals(selected))
                            .put("loaded", m.equals(loaded))
                            .put("bytes", present ? VoskCaptions.modelBytes(svc, m) : 0L)
                            .put("fits", VoskCaptions.fitsPhone(m, ram))
                            .put("needBytes", prep)
                            .put("minPhoneBytes", CaptionModelSlot.minPhoneBytes(prep)));
                }
                // googleKeySet only says whether the stored key is a placeholder; the key itself
                // is not sent.
                return ok(new JSONObject().put("engine", svc.captionEngine())
                        .put("models", models)
                        .put("status", svc.captionStatus())
                        .put("busy", svc.captionModelBusy())
                        .put("phoneBytes", ram)
                        .put("googleKeySet", !TranscriptionClient.isPlaceholderKey(svc.googleKey()))
                        .put("on", svc.captionsOn())
                        .put("freeBytes", svc.getFilesDir().getUsableSpace()));
            }

            case "/api/pota": {
                // The running activation, or null while hunting.
                Pota.Activation act = Pota.active(svc);
                if (!post) {
                    JSONObject potaOut = new JSONObject();
                    if (act != null) {
                        String day = Pota.utcDay(System.currentTimeMillis());
                        // today counts log entries for this reference on the current UTC day;
                        // total counts all of them.
                        int today = svc.logbook().activation(act.ref, day).size();

                        potaOut.put("activation", new JSONObject()
                                .put("program", act.program).put("ref", act.ref).put("name", act.name)
                                .put("since", act.since).put("today", today)
                                .put("needed", Pota.needed(act.program))
                                .put("total", svc.logbook().activation(act.ref, null).size()));
                    }
                    List<String> spotErrs = new ArrayList<>();
                    JSONArray spotsOut = new JSONArray();
                    // At most 60 spots; fetch problems are collected in spotErrs and sent as
                    // problems.
                    for (Pota.Spot s : Pota.spots(spotErrs)) {
                        if (spotsOut.length() >= 60) break;
                        spotsOut.put(new JSONObject().put("program", s.program).put("call", s.call)
                                .put("freqHz", s.freqHz).put("mode", s.mode).put("ref", s.ref)
                                .put("name", s.name).put("where", s.where).put("time", s.time)
                                .put("workable", s.workable()));
                    }
                    JSONArray probs = new JSONArray();
                    for (String e : spotErrs) probs.put(e);
                    return ok(potaOut.put("spots", spotsOut).put("problems", probs));
                }
                String action = b.optString("action");
                switch (action) {
                    case "start": {
                        // The reference must name a known program; lookup supplies a park name
                        // when it can.
                        String ref = b.optString("ref", "").trim().toUpperCase(Locale.US);
                        if (Pota.programOf(ref) == null)
                            return WebServer.Response.error(400, Txt.s(R.string.web_pota_bad_ref));
                        String named = Pota.lookup(ref);
                        Pota.start(svc, ref, named != null ? named : "");

                        return ok(named != null
                                ? Txt.s(R.string.web_pota_activating, ref, named)
                                : Txt.s(R.string.web_pota_activating_unknown, ref));
                    }

                    case "end":
                        // Ends the running activation.
                        Pota.end(svc);

                        return ok(Txt.s(R.string.web_pota_ended));

                    case "parks": {
                        // Needs a fix; the 25 nearest parks are listed with formatted distance.
                        Location loc = svc.lastKnownLocation();
                        if (loc == null)
                            return WebServer.Response.error(409, Txt.s(R.string.web_no_fix));
                        JSONArray near = new JSONArray();
                        for (Pota.Park pk : Pota.parksNear(loc.getLatitude(), loc.getLongitude())) {
                            if (near.length() >= 25) break;
                            near.put(new JSONObject().put("ref", pk.ref).put("name", pk.name)
                                    .put("distText", GeoUtil.dist(pk.km * 1000)));
                        }

                        return ok(new JSONObject().put("parks", near));
                    }

                    case "log": {
                        // baseCall returning null means the text is not a callsign.
                        String call = b.optString("call", "").trim().toUpperCase(Locale.US);
                        if (Logbook.baseCall(call) == null)
                            return WebServer.Response.error(400, Txt.s(R.string.web_enter_callsign));
                        ChannelStore.Channel cur = svc.current();
                        // freqHz defaults to the current channel's receive frequency, or 0 with
                        // none.
                        long hz = b.optLong("freqHz",
                                cur != null ? cur.rxFreq : 0L);
                        // A duplicate during an activation is refused unless forced.
                        boolean force = b.optBoolean("force", false);
                        // The dupe check only runs during an activation; while hunting every
                        // contact is logged.
                        if (act != null && !force
                                && svc.logbook().isDupe(call, hz,
                                        System.currentTimeMillis(), act.ref))
                            return WebServer.Response.error(409,
                                    Txt.s(R.string.web_pota_dupe, call, act.ref));
                        // Mode is FM; RST defaults to 59 each way.
                        Logbook.Entry e = new Logbook.Entry();
                        e.ts = System.currentTimeMillis(); e.call = call; e.freqHz = hz;
                        e.mode = "FM"; e.qso = true;
                        e.rstSent = b.optString("sent", "59");
                        e.rstRcvd = b.optString("rcvd", "59");
                        e.notes = b.optString("notes", "");
                        e.source = act == null ? "POTA/SOTA hunting"
                                : act.program + " activation";
                        // The other station's reference, when it names a known program.
                        String theirRef = b.optString("theirRef", "")
                                .trim().toUpperCase(Locale.US);
                        if (Pota.programOf(theirRef) != null) {
                            e.sig = Pota.programOf(theirRef);
                            e.sigInfo = theirRef;
                        }
                        // mySig and mySigInfo record our own program and reference while
                        // activating.
                        if (act != null) { e.mySig = act.program; e.mySigInfo = act.ref; }
                        svc.logbook().save(e);

                        return ok(Txt.s(R.string.web_pota_logged, call));
                    }

                    default:
                        return WebServer.Response.error(400, Txt.s(R.string.web_unknown_action));
                }
            }

            case "/api/wx/clear":
                if (post) {
                    // With no engine the count is 0.
                    int gone = svc.packet() == null ? 0
                            : svc.packet().store().clearAlerts();
                    return ok(Txt.p(R.plurals.common_deleted_n, gone, gone));
                }
                break;

            case "/api/forms": {
                if (!post) {
                    JSONArray rows = new JSONArray();
                    // Up to 100 forms with their fields, head and view, plus the field lists for
                    // ICS213 and RADIOGRAM and the contacts forms can go to.
                    for (FormStore.Row r : svc.forms().list(100)) {
                        JSONObject values = new JSONObject();
                        for (Map.Entry<String, String> en : r.form.f.entrySet())
                            values.put(en.getKey(), en.getValue());
                        rows.put(new JSONObject().put("id", r.id).put("ts", r.ts)
                                .put("outgoing", r.outgoing).put("peer", r.peer).put("via", r.via)
                                .put("status", r.status).put("kind", r.form.kind)
                                .put("title", Forms.title(r.form.kind)).put("fields", values)
                                .put("text", Forms.text(r.form)).put("head", formHead(r))
                                .put("view", formView(r.form)));
                    }
                    JSONObject schemas = new JSONObject();
                    for (String kind : new String[] {"ICS213", "RADIOGRAM"}) {
                        JSONArray def = new JSONArray();
                        for (String[] field : Forms.fields(kind))
                            def.put(new JSONArray().put(field[0]).put(field[1]));
                        schemas.put(kind, def);
                    }
                    JSONArray contacts = new JSONArray();
                    for (ChannelStore.Contact c : svc.store().contacts())
                        contacts.put(new JSONObject().put("id", c.id).put("name", c.name)
                                .put("number", c.number).put("type", c.type));
                    return ok(new JSONObject().put("forms", rows).put("total", svc.forms().count())
                            .put("kinds", schemas).put("contacts", contacts));
                }
                String action = b.optString("action");
                // delete and deleteall are handled first; any other action builds a form and sends
                // or saves it.
                if (action.equals("delete")) {
                    svc.forms().delete(b.optLong("id"));
                    return ok(Txt.s(R.string.web_deleted));
                }
                if (action.equals("deleteall")) {
                    int n = svc.forms().deleteAll();
                    return ok(Txt.p(R.plurals.common_deleted_n, n, n));
                }
                Forms.Form form = new Forms.Form();
                // Any kind other than RADIOGRAM becomes ICS213, and only that kind's fields are
                // copied, trimmed.
                form.kind = "RADIOGRAM".equals(b.optString("kind"))
                        ? "RADIOGRAM" : "ICS213";
                JSONObject in = b.optJSONObject("fields");
                if (in != null) for (String[] field : Forms.fields(form.kind))
                    form.f.put(field[0], in.optString(field[0], "").trim());
                // A radiogram's check is the word count of its message.
                if ("RADIOGRAM".equals(form.kind))
                    form.f.put("CK", String.valueOf(Forms.words(form.f.get("MS"))));
                // via defaults to save. For dmr, the contact with the posted id is the target, or
                // null when none matches.
                String via = b.optString("via", "save");
                ChannelStore.Contact target = null;
                if (via.equals("dmr")) {
                    long cid = b.optLong("contact", -1L);
                    for (ChannelStore.Contact c : svc.store().contacts())
                        if (c.id == cid) target = c;
                }
                // winlink is sent on the request thread; every other via goes through onMain.
                if (via.equals("winlink")) {
                    String err = svc.sendForm(form, "winlink", b.optString("to", ""), null);
                    return err != null ? WebServer.Response.error(409, err)
                            : ok(Txt.s(R.string.web_form_winlink_outbox));
                }
                ChannelStore.Contact t = target;
                // sendForm returns an error text or null; the reply says saved for save and
                // sending otherwise.
                String msg = onMain(() -> svc.sendForm(form, via,
                        b.optString("to", ""), t));
                return msg != null ? WebServer.Response.error(409, msg)
                        : ok(via.equals("save") ? Txt.s(R.string.web_saved)
                                : Txt.s(R.string.web_sending));
            }

            case "/api/nets/near": {
                NetWatch netWatch = svc.netWatch();
                // POST changes reminder settings and manual entries and returns an empty object.
                if (post) {
                    if (b.has("remind")) netWatch.setRemind(b.optBoolean("remind"));
                    if (b.has("live")) netWatch.setLiveAlerts(b.optBoolean("live"));
                    if (b.has("near")) netWatch.setNear(b.optString("near"), b.optInt("v", 0));
                    if (b.has("deleteManual"))
                        NetWatch.deleteManual(svc, b.optLong("deleteManual"));
                    return ok(new JSONObject());
                }
                NetWatch.Snapshot snap;
                // A failing snapshot still answers, with an empty snapshot carrying the error
                // text.
                try { snap = netWatch.snapshot(); }
                catch (Throwable t) { snap = new NetWatch.Snapshot(); snap.error = String.valueOf(t.getMessage()); }
                return ok(netsJson(snap, System.currentTimeMillis(), sharedPosition() != null)
                        .put("remind", netWatch.remind())
                        .put("live", netWatch.liveAlerts()));
            }

            case "/api/nets/checkins": {
                // The net must be in the active list by server and name; a fetch failure is 502.
                String nServer = q.param("server"), nName = q.param("name");
                NetFinder.Net open = null;
                for (NetFinder.Net n : svc.netWatch().active())
                    if (n.server.equals(nServer) && n.name.equals(nName)) open = n;
                if (open == null)
                    return WebServer.Response.error(404, Txt.s(R.string.web_not_found));
                JSONArray chk = new JSONArray();
                try {
                    for (NetFinder.Checkin c : svc.netWatch().checkins(open, new int[] {0}))
                        chk.put(new JSONObject().put("serial", c.serial).put("call", c.call)
                                .put("name", c.name).put("state", c.state).put("status", c.status));
                } catch (Exception e) {
                    return WebServer.Response.error(502,
                            Txt.s(R.string.intercom_nets_load_failed, String.valueOf(e.getMessage())));
                }
                // where joins the net's place with its net control text, left out when there is
                // none.
                return ok(new JSONObject().put("checkins", chk).put("where",
                        netsJoin(NetFinder.where(open), open.netControl.isEmpty() ? null
                                : Txt.s(R.string.intercom_nets_net_control, open.netControl))));
            }

            case "/api/nets": {
                NetStore nets = svc.nets();
                JSONObject out = new JSONObject();
                // The running net comes with its check-ins and callers heard recently who have not
                // checked in.
                NetStore.Net running = nets.running();
                if (running != null) {
                    JSONArray checkIns = new JSONArray();
                    java.util.Set<String> inNet = new HashSet<>();
                    for (NetStore.CheckIn in : nets.checkIns(running.id)) {
                        inNet.add(in.call);
                        checkIns.put(checkInJson(in));
                    }
                    // Logbook calls from the last 30 minutes that have not checked in.
                    JSONArray heard = new JSONArray();
                    java.util.Set<String> seen = new HashSet<>();
                    // 1800000 ms is 30 minutes. Only the newest 80 log entries are read, and
                    // seen.add keeps each call once.
                    long since = System.currentTimeMillis() - 1800000L;
                    for (Logbook.Entry e : svc.logbook().list(80, false)) {
                        if (e.ts < since || inNet.contains(e.call) || !seen.add(e.call)) continue;
                        heard.put(new JSONObject().put("call", e.call)
                                .put("name", e.name != null ? e.name : ""));
                    }
                    out.put("running", new JSONObject().put("id", running.id).put("name", running.name)
                            .put("channel", running.channel).put("freqHz", running.freqHz)
                            .put("start", running.start).put("checkIns", checkIns).put("heard", heard));
                }
                JSONArray past = new JSONArray();
                // Up to 30 past nets, each with its check-in count.
                for (NetStore.Net n : nets.past(30))
                    past.put(new JSONObject().put("id", n.id).put("name", n.name)
                            .put("channel", n.channel).put("start", n.start).put("end", n.end)
                            .put("count", nets.checkIns(n.id).size()));
                // lastName fills the start form with the last name used.
                return ok(out.put("past", past).put("pastCount", svc.nets().pastCount())
                        .put("lastName", svc.getSharedPreferences("nets", Context.MODE_PRIVATE).getString("last", "")));
            }

            case "/api/nets/start": {
                if (!post) break;
                // Only one net runs at a time. An empty name becomes the default name, and the
                // name used is remembered for the next form.
                if (svc.nets().running() != null)
                    return WebServer.Response.error(409, Txt.s(R.string.web_net_running));
                String typed = b.optString("name", "").trim();
                String name = typed.isEmpty() ? Txt.s(R.string.web_net_default_name) : typed;
                svc.getSharedPreferences("nets", Context.MODE_PRIVATE).edit().putString("last", name).apply();
                ChannelStore.Channel ch = svc.current();
                svc.nets().start(name, ch != null ? ch.name : "", ch != null ? ch.rxFreq : 0L);
                // The history line is written through onMain.
                onMain(() -> {
                    svc.history("pkt", Msg.of(R.string.web_history_net_started, name));
                    return null;
                });
                return ok(Txt.s(R.string.web_net_started, name));
            }

            case "/api/nets/end": {
                if (!post) break;
                NetStore.Net net = svc.nets().running();
                if (net == null)
                    return WebServer.Response.error(409, Txt.s(R.string.web_net_none));
                // Ended before counting; the count goes into the history line and the reply.
                svc.nets().end(net);
                int size = svc.nets().checkIns(net.id).size();
                onMain(() -> {
                    svc.history("pkt", Msg.plural(R.plurals.web_history_net_ended, size, net.name,
                            Integer.valueOf(size)));
                    return null;
                });
                return ok(Txt.p(R.plurals.web_net_ended, size, size));
            }

            case "/api/nets/checkin": {
                if (!post) break;
                NetStore.Net net = svc.nets().running();
                if (net == null)
                    return WebServer.Response.error(409, Txt.s(R.string.web_net_none));
                String call = b.optString("call", "").trim().toUpperCase(Locale.US);
                String name = b.optString("name", "").trim();
                // Upper-cased, then 3 to 12 letters, digits or slashes.
                if (!call.matches("[A-Z0-9/]{3,12}"))
                    return WebServer.Response.error(400, Txt.s(R.string.web_net_bad_call));
                NetStore.CheckIn in = svc.nets().checkIn(net, call, name);
                // Without a name, fill it in from a callsign lookup if it is still empty then.
                if (name.isEmpty()) {
                    // The lookup answers later; the name is set only if it is still empty then,
                    // and a net event is published through pub.
                    svc.enrichCall(call, info -> {
                        if (in.name == null || in.name.isEmpty()) {
                            in.name = info.name;
                            svc.nets().save(in);
                            pub("net", "{}");
                        }
                    });
                }
                return ok(Txt.s(R.string.web_net_checked_in, call));
            }

            case "/api/nets/update":
                if (post) {
                    NetStore.Net net = svc.nets().running();
                    if (net == null)
                        return WebServer.Response.error(409, Txt.s(R.string.web_net_none));
                    long id = b.optLong("id", 0L);
                    // Only the running net's check-ins are searched; remove wins over any edits in
                    // the same request.
                    for (NetStore.CheckIn in : svc.nets().checkIns(net.id)) {
                        if (in.id != id) continue;
                        if (b.optBoolean("remove", false)) {
                            svc.nets().remove(in);
                            return ok(Txt.s(R.string.web_removed_item, in.call));
                        }
                        if (b.has("traffic")) in.traffic = b.getBoolean("traffic");
                        if (b.has("late")) in.late = b.getBoolean("late");
                        if (b.has("out")) in.out = b.getBoolean("out");
                        if (b.has("notes")) in.notes = b.getString("notes");
                        if (b.has("name")) in.name = b.getString("name");
                        svc.nets().save(in);
                        return ok(Txt.s(R.string.web_net_checkin_updated, in.call));
                    }
                    return WebServer.Response.error(404, Txt.s(R.string.web_net_no_checkin));
                }
                break;

            case "/api/nets/delete":
                if (post) {
                    long id = b.optLong("id", 0L);
                    NetStore.Net running = svc.nets().running();
                    // The running net must be ended before it can be deleted.
                    if (running != null && running.id == id)
                        return WebServer.Response.error(409, Txt.s(R.string.web_net_end_first));
                    svc.nets().deleteNet(id);
                    return ok(Txt.s(R.string.web_net_deleted));
                }
                break;

            case "/api/nets/clearpast":
                if (post) {
                    int n = svc.nets().deletePast();
                    return ok(Txt.p(R.plurals.common_deleted_n, n, n));
                }
                break;

            case "/api/nets/logbook": {
                if (!post) break;
                long id = b.optLong("id", 0L);
                NetStore.Net net = null;
                // The net may be one of the last 300 past nets or the running one. Each check-in
                // becomes an FM QSO at the net's frequency, with notes naming the net and any
                // traffic.
                for (NetStore.Net n : svc.nets().past(300)) if (n.id == id) net = n;
                NetStore.Net running = svc.nets().running();
                if (net == null && running != null && running.id == id) net = running;
                if (net == null)
                    return WebServer.Response.error(404, Txt.s(R.string.web_not_found));
                int added = 0;
                for (NetStore.CheckIn in : svc.nets().checkIns(net.id)) {
                    Logbook.Entry e = new Logbook.Entry();
                    e.ts = in.ts;
                    e.call = in.call;
                    e.name = in.name;
                    e.freqHz = net.freqHz;
                    e.mode = "FM";
                    e.qso = true;
                    e.notes = "Net: " + net.name + (in.traffic ? ", traffic" : "");
                    e.source = "net check-in";
                    svc.logbook().save(e);
                    added++;
                }
                return ok(Txt.p(R.plurals.intercom_net_logbook_added, added, added));
            }

            case "/api/nets/report": {
                // With no id, the running net. With an id, the running net when it matches, else a
                // past one among the last 200.
                long id = q.param("id") != null ? Long.parseLong(q.param("id")) : -1L;
                NetStore.Net running = svc.nets().running();
                NetStore.Net net = running == null || (id >= 0L && running.id != id) ? null : running;
                if (net == null)
                    for (NetStore.Net n : svc.nets().past(200)) if (n.id == id) net = n;
                if (net == null)
                    return WebServer.Response.error(404, Txt.s(R.string.web_net_no_net));
                // Plain text; the own callsign goes into the report when set, and download=1 makes
                // it an attachment.
                WebServer.Response rr = WebServer.Response.bytes("text/plain; charset=utf-8",
                        NetStore.report(net, svc.nets().checkIns(net.id),
                                svc.packet() == null || !svc.packet().callsignSet() ? ""
                                        : svc.packet().callsign()).getBytes(StandardCharsets.UTF_8));
                if ("1".equals(q.param("download")))
                    rr.headers.put("Content-Disposition", "attachment; filename=\"net_report.txt\"");
                return rr;
            }

            case "/api/notices":
                return ok(noticesJson());

            case "/api/position":
                return ok(positionJson(sharedPosition()));

            case "/api/schedules": {
                if (!post) {
                    // running is the running schedule's id only while runningEnd is still in the
                    // future, otherwise 0.
                    long now = System.currentTimeMillis();
                    return ok(new JSONObject().put("schedules", Scheduler.json(svc))
                            .put("running", Scheduler.runningEnd(svc) <= now ? 0 : Scheduler.runningId(svc))
                            .put("runningEnd", Scheduler.runningEnd(svc)));
                }
                // Fields are clamped: hour 0-23, minute 0-59, days to 7 bits, minutes 1-1440; a
                // missing action is listen.
                Scheduler.Entry e = new Scheduler.Entry();
                e.id = b.optInt("id", 0);
                e.action = b.optString("action", "listen");
                e.hour = Math.max(0, Math.min(23, b.optInt("hour", 19)));
                e.minute = Math.max(0, Math.min(59, b.optInt("minute", 0)));
                // days is a 7-bit mask, so 0x7f is every weekday and 0 a one-off on the given
                // date.
                e.days = b.optInt("days", 0) & 0x7f;
                e.date = b.optString("date", "");
                e.minutes = Math.max(1, Math.min(1440, b.optInt("minutes", 60)));
                e.channel = b.optInt("channel", -1);
                e.record = b.optBoolean("record", false);
                e.label = b.optString("label", "").trim();
                e.enabled = b.optBoolean("enabled", true);
                // The action must be one of Scheduler.ACTIONS.
                if (!Arrays.asList(Scheduler.ACTIONS).contains(e.action))
                    return WebServer.Response.error(400, Txt.s(R.string.web_unknown_action));
                // bandProblem checks the action against the radio's bands, with the channel null
                // when none is chosen (-1).
                String problem = Scheduler.bandProblem(svc.profile(), e,
                        e.channel < 0 ? null : svc.store().byNumber(e.channel), svc.aprsHz());
                if (problem != null) return WebServer.Response.error(400, problem);
                // No weekdays means a one-off on the given date.
                if (e.days == 0) {
                    // A one-off date must look like YYYY-MM-DD; weekly entries have their date
                    // cleared.
                    if (!e.date.matches("\\d{4}-\\d{2}-\\d{2}"))
                        return WebServer.Response.error(400, Txt.s(R.string.web_sched_days));
                } else {
                    e.date = "";
                }
                // An enabled entry with no future start is refused; a disabled one can be saved
                // regardless.
                if (e.enabled && Scheduler.nextStart(e, System.currentTimeMillis(), TimeZone.getDefault()) < 0L)
                    return WebServer.Response.error(400, Txt.s(R.string.web_sched_past));
                Scheduler.put(svc, e);
                return ok(Txt.s(R.string.web_saved));
            }

            case "/api/schedules/delete":
                if (post) {
                    // Removed by id.
                    Scheduler.remove(svc, b.optInt("id"));
                    return ok(Txt.s(R.string.web_deleted));
                }
                break;

            case "/api/sat/passes": {
                // For each satellite whose downlink the radio can receive, passes are computed
                // over 24 hours starting 15 minutes back, keeping up to six that have not yet
                // ended.
                Location satFix = svc.lastKnownLocation();
                Satellites sats = svc.satellites();
                Map<Integer, Sgp4> els = sats.elements();
                long satNow = System.currentTimeMillis();
                JSONArray out = new JSONArray();
                for (Satellites.Sat s : Satellites.all(svc)) {
                    // only satellites whose downlink the radio can receive
                    if (!DeviceProfile.inBands(s.downHz)) continue;
                    JSONObject row = new JSONObject().put("key", s.key).put("name", s.name)
                            .put("about", s.about)
                            .put("downHz", s.downHz).put("upHz", s.upHz)
                            .put("toneHz", s.toneHz).put("mode", s.mode)
                            .put("listenOnly", s.listenOnly());
                    String ams = FmSats.amsatName(s);
                    // not for the ISS (catalog 25544) in mode 1
                    if (ams != null && !(s.catalog == Satellites.ISS_CATALOG && s.mode == 1))
                        row.put("amsat", ams);
                    JSONArray passes = new JSONArray();
                    Sgp4 el = els.get(s.catalog);
                    // No orbital elements gives a problem text instead of passes; no fix leaves
                    // passes empty.
                    if (el == null) row.put("problem", Txt.s(R.string.web_sat_no_orbit_it));
                    else if (satFix != null) {
                        for (SatTrack.Pass pass : SatTrack.passes(el, satNow - 15 * 60_000,
                                24.0, satFix.getLatitude(), satFix.getLongitude(),
                                satFix.hasAltitude() ? satFix.getAltitude() : 0.0, 10.0))
                        {
                            if (pass.los < satNow) continue;
                            passes.put(new JSONObject().put("aos", pass.aos).put("los", pass.los)
                                    .put("maxEl", pass.maxEl)
                                    .put("aosAz", pass.aosAz).put("losAz", pass.losAz));
                            if (passes.length() >= 6) break;
                        }
                    }
                    row.put("passes", passes);
                    out.put(row);
                }
                // elementsAgeH is the elements' age turned from milliseconds into hours.
                return ok(new JSONObject().put("satellites", out)
                        .put("hasFix", satFix != null)
                        .put("elementsAgeH", sats.elementsAgeMs() / 3_600_000.0));
            }

            case "/api/sat/ground": {
                // The satellite is found by key; without elements it is 409.
                String satKey = q.param("key");
                Satellites.Sat gs = null;
                for (Satellites.Sat s : Satellites.all(svc))
                    if (s.key.equals(satKey)) gs = s;
                if (gs == null)
                    return WebServer.Response.error(404, Txt.s(R.string.web_sat_unknown));
                Sgp4 el = svc.satellites().elements().get(gs.catalog);
                if (el == null)
                    return WebServer.Response.error(409, Txt.s(R.string.web_sat_no_orbit_it));
                JSONObject track = groundJson(el, gs.name, System.currentTimeMillis());
                // The shared position is added as me when there is one.
                double[] fix = sharedPosition();
                if (fix != null)
                    track.put("me", new JSONObject().put("lat", fix[0]).put("lon", fix[1]));
                return ok(track);
            }

            case "/api/sat/track":
                if (post) {
                    // Needs a fix. The pass is matched by its rise time within 2 minutes of the
                    // posted aos.
                    Location loc = svc.lastKnownLocation();
                    if (loc == null)
                        return WebServer.Response.error(409, Txt.s(R.string.web_no_fix_yet));
                    String key = b.optString("key", "");
                    long aos = b.optLong("aos", 0L);
                    for (Satellites.Sat sat : Satellites.all(svc)) {
                        if (!sat.key.equals(key)) continue;
                        Sgp4 el = svc.satellites().elements().get(sat.catalog);
                        if (el == null)
                            return WebServer.Response.error(409, Txt.s(R.string.web_sat_no_orbit, sat.name));
                        for (SatTrack.Pass pass : SatTrack.passes(el,
                                System.currentTimeMillis() - 900000L, 24.0, loc.getLatitude(),
                                loc.getLongitude(), loc.hasAltitude() ? loc.getAltitude() : 0.0, 10.0)) {
                            // the pass whose rise is within two minutes of the one asked for
                            if (Math.abs(pass.aos - aos) <= 120000L) {
                                // The ISS repeat is cleared with -1 before tracking starts, in the
                                // same onMain call.
                                String err = onMain(() -> {
                                    svc.setIssRepeat(-1);
                                    return svc.trackSat(sat, el, pass);
                                });
                                return err != null ? WebServer.Response.error(409, err)
                                        : ok(Txt.s(R.string.web_sat_tracking, sat.name));
                            }
                        }
                        return WebServer.Response.error(404, Txt.s(R.string.web_sat_pass_gone));
                    }
                    return WebServer.Response.error(404, Txt.s(R.string.web_sat_none));
                }
                break;

            case "/api/sat/status": {
                String nm = q.param("name");
                // The name must be letters, digits, spaces or dashes, an underscore, then capitals
                // in brackets, e.g. SAT-1_[FM].
                if (nm == null || !nm.matches("[A-Za-z0-9 -]+_\\[[A-Z]+\\]"))
                    return WebServer.Response.error(400, Txt.s(R.string.web_bad_name));
                FmSats.Status st = FmSats.status(nm, 96);
                // heard is heard plus crew, -1 when there is no status.
                return ok(new JSONObject()
                        .put("line", FmSats.describe(st, System.currentTimeMillis()))
                        .put("heard", st != null ? st.heard + st.crew : -1)
                        .put("telemetry", st != null ? st.telemetry : 0));
            }

            case "/api/sat/update":
                if (post) {
                    // updateAll returns an error text or null; an error is 502.
                    String err = svc.satellites().updateAll();
                    return err != null ? WebServer.Response.error(502, err)
                            : ok(Txt.s(R.string.web_sat_updated));
                }
                break;

            case "/api/logbook": {
                Logbook logbook = svc.logbook();
                if (post) {
                    // A positive id is looked up among the newest 5000 entries; when not found, or
                    // with no id, a new web entry stamped now is made.
                    long id = b.optLong("id", 0);
                    // With an id the existing entry is edited, otherwise a new one is made.
                    Logbook.Entry e = null;
                    if (id > 0)
                        for (Logbook.Entry cand : logbook.list(5000, false))
                            if (cand.id == id) e = cand;
                    if (e == null) {
                        e = new Logbook.Entry();
                        e.ts = System.currentTimeMillis();
                        e.qso = true;
                        e.source = "web";
                    }
                    String call = b.optString("call", "").trim().toUpperCase(Locale.US);
                    // The call is required.
                    if (call.isEmpty())
                        return WebServer.Response.error(400, Txt.s(R.string.web_log_call_needed));
                    // Parsed before anything changes, so a bad number stores nothing.
                    Double mhz;
                    try { mhz = number(b, "freqMHz"); }
                    catch (NumberFormatException x) { return badNumber(x); }
                    e.call = call;
                    // Fields absent from the body keep their current values.
                    e.mode = b.optString("mode", e.mode);
                    e.rstSent = b.optString("rstSent", e.rstSent);
                    e.rstRcvd = b.optString("rstRcvd", e.rstRcvd);
                    e.name = b.optString("name", e.name);
                    e.notes = b.optString("notes", e.notes);
                    e.qso = b.optBoolean("qso", e.qso);
                    // A null qth becomes empty before trimming.
                    e.qth = b.optString("qth", e.qth != null ? e.qth : "").trim();
                    // The grid rule matches FT8's: a 4- or 6-character locator, or empty.
                    if (b.has("grid")) {
                        String grid = b.optString("grid", "")
                                .trim().toUpperCase(Locale.US);
                        if (!grid.isEmpty() && !grid.matches("[A-R]{2}[0-9]{2}([A-X]{2})?"))
                            return WebServer.Response.error(400, Txt.s(R.string.web_wl_grid));
                        e.grid = grid;
                    }
                    // freqMHz to Hz, e.g. 146.52 gives 146520000.
                    if (mhz != null) e.freqHz = Math.round(mhz * 1e6);
                    if (b.has("ts")) e.ts = b.getLong("ts");
                    logbook.save(e);
                    return ok(Txt.s(R.string.web_log_logged, e.call));
                }
                // qso=1 lists only QSOs; limit defaults to 500, capped at 2000. format=adif
                // downloads the same entries instead.
                boolean qsosOnly = "1".equals(q.param("qso"));
                List<Logbook.Entry> all = logbook.list(
                        Math.min(2000, parse(q.param("limit"), 500)), qsosOnly);
                if ("adif".equals(q.param("format"))) {
                    WebServer.Response ar = WebServer.Response.bytes("text/plain; charset=utf-8",
                            Logbook.adif(all, APP_VERSION)
                                    .getBytes(StandardCharsets.UTF_8));
                    ar.headers.put("Content-Disposition", "attachment; filename=\"signaldeck_log.adi\"");

                    return ar;
                }
                JSONArray entries = new JSONArray();
                // distText is the distance from each entry's grid to the shared position; myGrid
                // is our 6-character locator.
                double[] mine = sharedPosition();
                for (Logbook.Entry en : all)
                    entries.put(new JSONObject().put("id", en.id).put("ts", en.ts)
                            .put("call", en.call).put("freqHz", en.freqHz)
                            .put("band", Logbook.band(en.freqHz)).put("mode", en.mode)
                            .put("name", en.name).put("notes", en.notes)
                            .put("rstSent", en.rstSent).put("rstRcvd", en.rstRcvd)
                            .put("qso", en.qso).put("source", en.source)
                            .put("grid", en.grid).put("qth", en.qth)
                            .put("distText", logDistance(en.grid, mine)));
                return ok(new JSONObject().put("entries", entries)
                        .put("qsos", logbook.count(true)).put("total", logbook.count(false))
                        .put("gridsWorked", logbook.gridsWorked().size())
                        .put("myGrid", mine != null
                                ? Maidenhead.grid(mine[0], mine[1], 6) : ""));
            }

            case "/api/logbook/delete":
                if (post) {
                    // Deleted by id.
                    svc.logbook().delete(b.optLong("id", 0L));
                    return ok(Txt.s(R.string.web_deleted));
                }
                break;

            case "/api/logbook/clear":
                if (post) {
                    // Clears the whole logbook and reports the count.
                    int n = svc.logbook().deleteAll();
                    return ok(Txt.p(R.plurals.common_deleted_n, n, n));
                }
                break;

            case "/api/logbook/lookup": {
                // The call must pass baseCall; not found is 404.
                String call = q.param("call");
                if (call == null || Logbook.baseCall(call) == null)
                    return WebServer.Response.error(400, Txt.s(R.string.modes_log_enter_call_first));
                CallLookup.Info who = svc.callLookup().lookup(call);
                if (who == null || !who.found)
                    return WebServer.Response.error(404, Txt.s(R.string.modes_log_not_found));
                return ok(new JSONObject().put("name", who.name).put("place", who.place())
                        .put("grid", who.grid).put("licClass", who.licClass));
            }

            case "/api/aprs/beacon":
                if (post) {
                    // Needs web transmit; sendBeacon returns an error text or null.
                    if (!allowTx()) return WebServer.Response.error(403, txOff());
                    String err = onMain(() -> svc.packet().sendBeacon());
                    return err != null ? WebServer.Response.error(409, err)
                            : ok(Txt.s(R.string.web_aprs_beacon_sent));
                }
                break;

            case "/api/iss":
                if (post) {
                    String mode = b.optString("mode", "");
                    if (mode.equals("stop")) {
                        onMain(() -> { svc.endSatTracking(); return null; });
                        return ok(Txt.s(R.string.web_iss_stopped));
                    }
                    // 1 is APRS, 2 is SSTV
                    int m = mode.equals("aprs") ? 1
                            : mode.equals("sstv") ? 2 : -1;
                    if (m < 0)
                        return WebServer.Response.error(400, "mode: aprs, sstv or stop");
                    // startIssMode and, on success, setIssRepeat run together in one onMain call.
                    String err = onMain(() -> {
                        String e = svc.startIssMode(m);
                        if (e == null) svc.setIssRepeat(m);
                        return e;
                    });
                    return err != null ? WebServer.Response.error(409, err)
                            : ok(Txt.s(R.string.web_iss_tracking, mode));
                }
                break;

            case "/api/activity": {
                if (!post) {
                    // days 1 to 30, default 1; activity since now minus days × 86 400 000 ms.
                    int days = Math.max(1, Math.min(30, parse(q.param("days"), 1)));
                    return ok(activityJson(ActivityStats.of(svc.store()
                            .activity(System.currentTimeMillis() - days * 86_400_000L)), svc.store()));
                }
                // Making a zone from the busiest channels needs the zone-editing right.
                if (!svc.adminAllowed("editZones"))
                    return WebServer.Response.error(403, Restricted.refused());
                int days = Math.max(1, Math.min(30, b.optInt("days", 1)));
                // The busiest-channel zone is made through onMain and its text is the reply.
                return ok(onMain(() -> ActivityDialog.makeBusiestZone(svc,
                        ActivityStats.of(svc.store().activity(System.currentTimeMillis() - days * 86_400_000L)))));
            }

            case "/api/repeaters": {
                // lat and lon are used when both are numbers in range; otherwise the phone's fix,
                // and 409 without one.
                double lat = parseD(q.param("lat"), Double.NaN);
                double lon = parseD(q.param("lon"), Double.NaN);
                boolean aim = !Double.isNaN(lat) && !Double.isNaN(lon)
                        && Math.abs(lat) <= 90 && Math.abs(lon) <= 180;
                Location loc = svc.lastKnownLocation();
                if (!aim && loc == null)
                    return WebServer.Response.error(409, Txt.s(R.string.web_no_fix_yet));
                // Radius 5 to 150 miles, defaulting to the stored radiusMi or 30; converted to km
                // by 1.609344, e.g. 30 mi is 48.28 km.
                double miles = Math.max(5, Math.min(150,
                        parse(q.param("radiusMi"), svc.getSharedPreferences(
                                "repeaters", 0).getInt("radiusMi", 30))));
                StringBuilder status = new StringBuilder();
                boolean haveShare = sharedPosition() != null;
                // Searched around the map point when given, else around the phone; radius in km.
                List<RepeaterModels.Repeater> near = repeaters().nearby(
                        aim ? lat : loc.getLatitude(), aim ? lon : loc.getLongitude(),
                        1.609344 * miles, "1".equals(q.param("force")), status);
                JSONArray reps = new JSONArray();
                // lastRepeaters is replaced by this search's results.
                lastRepeaters.clear();
                for (RepeaterModels.Repeater r : near) {
                    lastRepeaters.put(r.key, r);
                    JSONObject o = new JSONObject().put("key", r.key)
                            .put("callsign", r.callsign).put("rxHz", r.rxHz).put("txHz", r.txHz)
                            .put("fm", r.fm).put("dmr", r.dmr).put("cc", r.cc)
                            .put("network", r.network)
                            .put("city", r.city).put("region", r.region)
                            .put("toneUp", r.toneUp).put("toneDown", r.toneDown)
                            .put("status", r.status).put("approx", r.approx)
                            .put("lastSeenAt", r.lastSeenAt)
                            .put("seen", RepeatersDialog.seen(r));
                    // A stale repeater is flagged with the month it was last seen.
                    if (RepeaterModels.stale(r, System.currentTimeMillis())) {
                        o.put("stale", true).put("inactive",
                                Txt.s(R.string.channels_rep_inactive_since,
                                        RepeaterModels.monthYear(r.lastSeenAt)));
                    }
                    // The distance is shown according to whether the search was around the phone
                    // and whether a position is shared.
                    repeaterDistance(o, r.distanceMeters, !aim, haveShare);
                    if (r.hasCoords) o.put("lat", r.lat).put("lon", r.lon);
                    reps.put(o);
                }
                return ok(new JSONObject().put("repeaters", reps).put("status", status.toString())
                        .put("radiusMi", miles).put("around", aim ? "map" : "phone"));
            }

            case "/api/repeaters/talkgroups": {
                // The key must come from the latest search.
                RepeaterModels.Repeater r = lastRepeaters.get(q.param("key"));
                if (r == null)
                    return WebServer.Response.error(404, Txt.s(R.string.web_rpt_search_again));
                JSONArray tgs = new JSONArray();
                for (RepeaterModels.Talkgroup tg : repeaters().talkgroups(r))
                    tgs.put(new JSONObject().put("id", tg.id).put("slot", tg.slot)
                            .put("name", tg.name).put("kind", tg.kind));
                return ok(new JSONObject().put("talkgroups", tgs));
            }

            case "/api/repeaters/add":
                if (post) {
                    RepeaterModels.Repeater r = lastRepeaters.get(b.optString("key", ""));
                    if (r == null)
                        return WebServer.Response.error(404, Txt.s(R.string.web_rpt_search_again));
                    // talk lists the talkgroup IDs to keep; an empty plan is 409 with its first
                    // warning.
                    java.util.Set<Integer> keep = new HashSet<>();
                    JSONArray talk = b.optJSONArray("talk");
                    if (talk != null) for (int i = 0; i < talk.length(); i++)
                        keep.add(talk.getInt(i));
                    RepeaterPlanner.Plan plan = repeaters().plan(r, keep);
                    if (plan.channels.isEmpty())
                        return WebServer.Response.error(409, plan.warnings.isEmpty()
                                ? Txt.s(R.string.web_rpt_nothing) : plan.warnings.get(0));
                    // Without confirm only a preview is returned; nothing is written.
                    if (!b.optBoolean("confirm", false)) return ok(new JSONObject()
                            .put("preview", RepeatersDialog.addMessage(r,
                                    RepeaterService.preview(plan), RepeaterModels.stale(r,
                                            System.currentTimeMillis()))));
                    // With confirm=true the plan is programmed and its text returned.
                    return ok(repeaters().program(r, plan));
                }
                break;

            case "/api/pota/adif": {
                // Needs a running activation. The file is named operator@reference-day.adi,
                // slashes in the reference turned into underscores, and MYCALL with no call.
                Pota.Activation act = Pota.active(svc);
                if (act == null)
                    return WebServer.Response.error(409, Txt.s(R.string.web_pota_none));
                String operator = svc.packet() != null ? svc.packet().callsign() : "";
                WebServer.Response fr = WebServer.Response.bytes("application/octet-stream",
                        Logbook.adif(svc.logbook().activation(act.ref, null),
                                APP_VERSION, operator).getBytes(StandardCharsets.UTF_8));
                fr.headers.put("Content-Disposition", "attachment; filename=\""
                        + (operator.isEmpty() ? "MYCALL" : operator) + "@"
                        + act.ref.replace('/', '_') + "-" + Pota.utcDay(System.currentTimeMillis()) + ".adi\"");
                return fr;
            }

            case "/api/aprs/message":
                if (post) {
                    if (!allowTx()) return WebServer.Response.error(403, txOff());
                    // Needs web transmit; both to and text are required.
                    String to = b.optString("to", "").trim(), text = b.optString("text", "").trim();
                    if (to.isEmpty() || text.isEmpty())
                        return WebServer.Response.error(400, Txt.s(R.string.web_aprs_to_text_needed));
                    String err = onMain(() -> svc.packet().sendMessage(to, text));
                    return err != null ? WebServer.Response.error(409, err)
                            : ok(Txt.s(R.string.web_aprs_message_queued, to));
                }
                break;

            case "/api/exam/answer":
                if (post) {
                    String el = b.optString("element", "");
                    String qid = b.optString("id", "");
                    // element is tech, general or extra; id is letter, digit, letter, two digits,
                    // e.g. T1A01.
                    if (!el.matches("tech|general|extra") || !qid.matches("[A-Z][0-9][A-Z][0-9]{2}"))
                        return WebServer.Response.error(400, "element and id");
                    SharedPreferences xp = svc.getSharedPreferences("exam", Context.MODE_PRIVATE);
                    // a copy: the set returned by the preferences must not be changed
                    java.util.Set<String> missed = new HashSet<>(
                            xp.getStringSet("missed_" + el, new HashSet<>()));
                    // A right answer removes the id from missed, a wrong one adds it.
                    if (b.optBoolean("right", false)) missed.remove(qid);
                    else missed.add(qid);
                    xp.edit().putStringSet("missed_" + el, missed).apply();
                    return ok(new JSONObject().put("missed", missed.size()));
                }
                break;

            case "/api/exam/result":
                if (post) {
                    String el = b.optString("element", "");
                    int right = b.optInt("right", -1);
                    if (!el.matches("tech|general|extra") || right < 0)
                        return WebServer.Response.error(400, "element and right");
                    SharedPreferences xp = svc.getSharedPreferences("exam", Context.MODE_PRIVATE);
                    // Stored only when strictly higher than the stored best (-1 when none).
                    boolean best = right > xp.getInt("best_" + el, -1);
                    if (best) xp.edit().putInt("best_" + el, right).apply();
                    return ok(new JSONObject().put("best", best));
                }
                break;

            case "/api/coverage/logging":
                if (post) {
                    boolean on = b.optBoolean("on", false);
                    // Logging is switched through onMain.
                    onMain(() -> { svc.setCoverageLogging(on); return null; });
                    return ok(on ? Txt.s(R.string.packet_cov_on)
                            : Txt.s(R.string.packet_cov_off));
                }
                break;

            case "/api/coverage/test":
                if (post) {
                    if (!allowTx()) return WebServer.Response.error(403, txOff());
                    // Needs web transmit; keyupTest returns an error text or null.
                    String err = onMain(svc::keyupTest);
                    return err != null ? WebServer.Response.error(409, err)
                            : ok(Txt.s(R.string.packet_cov_test_sending));
                }
                break;

            case "/api/coverage/clear":
                if (post) {
                    String k = b.optString("key", "");
                    // An empty key clears everything (null).
                    svc.coverage().store().clear(k.isEmpty() ? null : k);
                    return ok(new JSONObject());
                }
                break;

            case "/api/coverage/export":
                if (post) {
                    try {
                        // Any exception during export is 500.
                        return ok(exportJson(CoverageExport.export(svc.coverage().store())));
                    } catch (Exception e) {
                        return WebServer.Response.error(500,
                                Txt.s(R.string.packet_pkt_export_failed, String.valueOf(e.getMessage())));
                    }
                }
                break;

            case "/api/coverage/file": {
                // exportFile resolves dir and name under the export root, null when not found; the
                // type follows the extension.
                File file = exportFile(CoverageExport.root(), q.param("dir"), q.param("name"));
                if (file == null)
                    return WebServer.Response.error(404, Txt.s(R.string.web_not_found));
                String type = file.getName().endsWith(".kml") ? "application/vnd.google-earth.kml+xml"
                        : file.getName().endsWith(".gpx") ? "application/gpx+xml" : "text/csv; charset=utf-8";
                WebServer.Response fr = WebServer.Response.bytes(type, Files.readAllBytes(file.toPath()));
                fr.headers.put("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
                return fr;
            }

            case "/api/coverage/range/export": {
                if (!post) break;
                // The session is found by id among rangeSessions; not found is 404.
                long sid = b.optLong("sid", -1);
                CoverageStore cs = svc.coverage().store();
                CoverageStore.RangeSession session = null;
                for (CoverageStore.RangeSession s : cs.rangeSessions())
                    if (s.id == sid) session = s;
                if (session == null)
                    return WebServer.Response.error(404, Txt.s(R.string.web_not_found));
                try {
                    return ok(exportJson(CoverageExport.exportRange(cs, session)));
                } catch (Exception e) {
                    return WebServer.Response.error(500,
                            Txt.s(R.string.packet_pkt_export_failed, String.valueOf(e.getMessage())));
                }
            }

            case "/api/coverage/range": {
                CoverageStore cs = svc.coverage().store();
                long sid = parseLong(q.param("sid"), -1L);
                // A non-negative sid returns that session's points; up is true unless up=0.
                if (sid >= 0)
                    return ok(rangeLayerJson(cs.rangePoints(sid), !"0".equals(q.param("up"))));
                JSONArray list = new JSONArray();
                int shown = 0;
                for (CoverageStore.RangeSession s : cs.rangeSessions()) {
                    if (++shown > 6) break;   // the first six sessions only
                    list.put(new JSONObject().put("id", s.id).put("started", s.started)
                            .put("role", s.role).put("partner", s.partner)
                            .put("points", s.points).put("decoded", s.decoded)
                            .put("farthest", s.farthestM > 0 ? GeoUtil.formatDistance(s.farthestM) : ""));
                }
                // rangeSessionNow is negative when no session runs.
                long now = svc.rangeSessionNow();
                // The running session does not count as deletable.
                int deletable = cs.rangeSessions().size() - (now >= 0 ? 1 : 0);
                return ok(new JSONObject().put("sessions", list)
                        .put("deletable", Math.max(0, deletable))
                        .put("running", now >= 0));
            }

            case "/api/coverage/range/delete":
                if (post) {
                    svc.coverage().store().deleteRangeSession(b.optLong("sid", -1));

                    return ok(new JSONObject());
                }
                break;

            case "/api/coverage/range/clear":
                if (post) {
                    // The running session is kept.
                    int n = svc.coverage().store().deleteRangeSessions(svc.rangeSessionNow());
                    return ok(Txt.p(R.plurals.common_deleted_n, n, n));
                }
                break;

            case "/api/coverage/predict": {
                if (!post) break;
                // Stores prediction settings for one repeater key. Each value is checked, and 0
                // clears it: antenna 3-600 m, power 1-100000 W, range 10/20/30/50 mi. apply runs
                // only after every check passes.
                String key = b.optString("key", "");
                if (key.isEmpty())
                    return WebServer.Response.error(400, Txt.s(R.string.web_cov_pick_repeater));
                // Prediction settings per repeater; 0 means not set.
                SharedPreferences.Editor ed = svc.getSharedPreferences("coverage", Context.MODE_PRIVATE).edit();
                if (b.has("antM")) {
                    int antM = b.optInt("antM", -1);
                    if (antM != 0 && (antM < 3 || antM > 600))
                        return WebServer.Response.error(400,
                                Txt.s(R.string.web_check_numbers));
                    ed.putInt("ant_" + key, antM);
                }
                if (b.has("powerW")) {
                    int powerW = b.optInt("powerW", -1);
                    if (powerW != 0 && (powerW < 1 || powerW > 100_000))
                        return WebServer.Response.error(400,
                                Txt.s(R.string.web_check_numbers));
                    ed.putInt("pwr_" + key, powerW);
                }
                if (b.has("rangeMi")) {
                    int rng = b.optInt("rangeMi", -1);
                    if (rng != 0 && rng != 10 && rng != 20 && rng != 30 && rng != 50)
                        return WebServer.Response.error(400,
                                Txt.s(R.string.web_check_numbers));
                    // The range is stored once for all repeaters, not per key.
                    ed.putInt("predRangeMi", rng);
                }
                ed.apply();
                return ok(new JSONObject());
            }

            case "/api/coverage": {
                // layer=tx selects transmit cells; anything else selects receive.
                boolean txLayer = "tx".equals(q.param("layer"));
                CoverageStore cs = svc.coverage().store();
                // An empty key is treated as no key.
                String key = q.param("key");
                if (key != null && key.isEmpty()) key = null;
                double qLat = parseD(q.param("lat"), Double.NaN);
                double qLon = parseD(q.param("lon"), Double.NaN);
                double hz = parseD(q.param("hz"), 0.0);
                String name = q.param("name");
                // With no key but a frequency and a latitude, the key is derived by
                // CoverageMath.repeaterKey.
                if (key == null && hz > 0 && !Double.isNaN(qLat))
                    key = CoverageMath.repeaterKey((int) hz, qLat, qLon);
                JSONObject out = new JSONObject();
                JSONArray groups = new JSONArray();
                for (CoverageStore.Repeater r : cs.repeaters()) {
                    groups.put(new JSONObject().put("key", r.key).put("name", r.name)
                            .put("rxHz", r.rxHz).put("lat", r.lat).put("lon", r.lon)
                            .put("rx", r.rxCount).put("tx", r.txCount));
                    // the selected repeater fills in what the request left out
                    if (key != null && r.key.equals(key)) {
                        if (Double.isNaN(qLat)) {
                            qLat = r.lat;
                            qLon = r.lon;
                        }
                        if (hz <= 0) hz = r.rxHz;
                        if (name == null || name.isEmpty()) name = r.name;
                    }
                }
                JSONArray cells = new JSONArray();
                // Cells of the chosen layer for the key.
                for (CoverageStore.Cell c : txLayer ? cs.txCells(key) : cs.rxCells(key))
                    cells.put(cellJson(c, txLayer, false));
                out.put("cells", cells).put("layer", txLayer ? "tx" : "rx")
                        .put("logging", svc.coverage().enabled())
                        .put("repeaters", groups)
                        .put("key", key != null ? key : "")
                        .put("rxCount", cs.rxCount()).put("txCount", cs.txCount());
                // predicted coverage for one repeater, when asked for and its place is known
                if (key != null && "1".equals(q.param("predict"))
                        && !Double.isNaN(qLat) && hz > 0) {
                    PredJob pj = prediction(key, qLat, qLon, hz);
                    out.put("predictStatus", pj.status)
                            .put("predictDone", pj.done);
                    if (pj.err != null) out.put("predictError", pj.err);
                    if (pj.res != null) {
                        JSONArray pc = new JSONArray();
                        Prediction.Result res = pj.res;
                        // Predicted cells of the chosen layer; summary's flag is true for receive.
                        for (CoverageStore.Cell c : txLayer ? res.tx : res.rx)
                            pc.put(cellJson(c, txLayer, true));
                        out.put("predicted", pc)
                                .put("predictSummary", pj.res.summary(!txLayer));
                    }
                }
                if (key != null) out.put("name", name != null ? name : "")
                        .put("lat", qLat).put("lon", qLon);
                out.put("legend", coverageLegend());
                if (key != null) {
                    // The stored prediction settings for the editor.
                    SharedPreferences sp = svc.getSharedPreferences("coverage", Context.MODE_PRIVATE);
                    JSONArray rngs = new JSONArray();
                    // Range choices in miles with their shown text.
                    for (int mi : new int[] {10, 20, 30, 50})
                        rngs.put(new JSONObject().put("mi", mi)
                                .put("text", GeoUtil.radiusText(mi)));
                    out.put("predSettings", new JSONObject()
                            .put("antM", sp.getInt("ant_" + key, 0))
                            .put("powerW", sp.getInt("pwr_" + key, 0))
                            .put("rangeMi", sp.getInt("predRangeMi", 0))
                            .put("ranges", rngs));
                }
                return ok(out);
            }

            case "/api/help": {
                // Each topic: group, title, summary, id, then id/head/text triples.
                JSONArray topics = new JSONArray();
                for (String[] t : HelpView.topicsForWeb()) {
                    JSONArray secs = new JSONArray();
                    // Sections start at index 4 in steps of three; a trailing group shorter than
                    // three is dropped, e.g. 10 entries give two sections (4-6 and 7-9).
                    for (int i = 4; i + 2 < t.length; i += 3)
                        secs.put(new JSONObject().put("id", t[i]).put("head", t[i + 1])
                                .put("text", t[i + 2]));
                    topics.put(new JSONObject().put("id", t[3]).put("group", t[0])
                            .put("title", t[1]).put("summary", t[2]).put("sections", secs));
                }
                return ok(new JSONObject().put("topics", topics));
            }

            case "/api/radionotes":
                // Notes for the active radio.
                return ok(radioNotesJson(RadioNotes.forActive(svc)));

            case "/api/textmodes": {
                // send needs web transmit and an error ends the request before mode changes; mode
                // is clamped to 0..2, and txMode other than 1 becomes 2.
                PacketEngine engine = svc.packet();
                if (post) {
                    if (b.has("send")) {
                        if (!allowTx()) return WebServer.Response.error(403, txOff());
                        String err = onMain(() -> engine.textSend(b.getString("send")));
                        if (err != null) return WebServer.Response.error(409, err);
                    }
                    onMain(() -> { if (b.has("mode"))
                                  engine.setTextMode(Math.max(0, Math.min(2, b.getInt("mode"))));
                        if (b.has("txMode"))
                            engine.setTextTxMode(b.getInt("txMode") == 1 ? 1 : 2);
                        if (b.optBoolean("clear", false)) engine.textClear(); return null; });
                }
                JSONArray modes = new JSONArray();
                for (String m : PacketEngine.textModeNames()) modes.put(m);
                return ok(new JSONObject().put("mode", engine.textMode())
                        .put("txMode", engine.textTxMode())
                        .put("status", engine.textStatus())
                        .put("text", engine.textReceived())
                        .put("modes", modes).put("webTx", allowTx()));
            }
        }
        // No route matched, or a POST-only route got a GET; null is left for the caller to answer.
        return null;
    }

    /*
     * Turns radio, coverage, activity, net-directory and form state into the org.json objects and
     * arrays a browser page draws, and checks the few request values that arrive from the page. Most
     * builders are static and take their inputs as parameters, so they read no shared state. Only the
     * FT8 and M17 workspaces read the live service held by the instance. Builders that declare
     * JSONException pass it to their callers, while the meter, tally and legend builders catch it and
     * return an empty object instead. Request handling goes the other way: exportFile and clearOwner
     * check names from the URL or body, and webConv rebuilds a conversation from the page's id.
     */

    /** The signal meter readout: dBm, S-units and lit segments out of 24. */
    static JSONObject meterJson(int dBm) {
        // Any JSONException gives an empty object, so callers always get an object back and never
        // have to handle the exception.
        try {
            return new JSONObject().put("dbm", dBm)
                    .put("s", SignalMeter.sUnits(dBm))
                    .put("segs", SignalMeter.segments(dBm))
                    .put("of", SignalMeter.SEGMENTS);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** The packet tally; a missing tally is reported as an empty one. */
    static JSONObject tallyJson(AprsTally tally, long day, int stationsToday) {
        // A null tally is treated as zero packets, zero for you and a last time of 0, so the page
        // still gets every key.
        if (tally == null) tally = AprsTally.of(0, 0, 0L);
        try {
            return new JSONObject().put("since", day).put("packets", tally.packets)
                    .put("forYou", tally.forYou).put("last", tally.last)
                    .put("stations", stationsToday);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * The text an event displays: column 5 when it holds non-empty text, column 3 otherwise.
     */
    static String shownText(Object[] row) {
        // Column 5 is used only when the row has at least six cells and that cell is a non-empty
        // String; a null, empty or non-String cell falls back to column 3.
        return row.length > 5 && row[5] instanceof String && !((String) row[5]).isEmpty()
                ? (String) row[5] : (String) row[3];
    }

    /**
     * The readout cells for the given channel: mode, band, power, frequencies and the
     * mode-specific cells.
     */
    static JSONObject readoutJson(ChannelStore.Channel c, boolean vfo, boolean cc, int talkgroup)
            throws JSONException {
        JSONObject r = new JSONObject();
        // A null channel gives an object with no mode, no cells and no vfo key.
        if (c == null) return r;
        // M17 is tested before digital, so a channel that answers true to both shows as M17. For
        // example, rxFreq 145_500_000 gives VHF and 433_000_000 gives UHF.
        r.put("mode", c.isM17() ? "M17" : c.isDigital() ? "DMR" : "FM")
                // Below 300 MHz counts as VHF, everything else as UHF.
                .put("band", c.rxFreq < 300_000_000 ? "VHF" : "UHF")
                .put("high", c.power == 1);
        JSONArray cells = new JSONArray();
        cells.put(new JSONObject().put("l", "TX").put("v", c.txFreq));
        cells.put(new JSONObject().put("l", "RX").put("v", c.rxFreq));
        if (c.isM17()) {
            // M17 channels show their CAN and destination in place of colour code and contact.
            cells.put(new JSONObject().put("l", "CAN").put("v", String.valueOf(c.can())));
            cells.put(new JSONObject().put("k", "dest").put("v", c.m17Dest()));
        } else if (c.isDigital()) {
            // With the slot shown, the cell holds colour code and timeslot together.
            if (cc)
                cells.put(new JSONObject().put("l", "CC \u00b7 TS")
                        .put("v", c.cc + " \u00b7 " + (c.inSlot + 1)));
            else
                cells.put(new JSONObject().put("l", "CC").put("v", String.valueOf(c.cc)));
            // A picked talkgroup overrides the channel's contact and is shown in amber.
            cells.put(new JSONObject().put("k", talkgroup > 0 ? "callPicked" : "call").put("v",
                    talkgroup > 0 ? "TG " + talkgroup
                    : (c.contactType == 1 ? "TG " : c.contactType == 2 ? "ALL " : "ID ") + c.txContact)
                    .put("amber", talkgroup > 0));
        } else {
            cells.put(new JSONObject().put("l", "SQ").put("v", String.valueOf(c.sq)));
            // The CTCSS lookup runs only for rxType 1. If it yields 0 or less, the later branches
            // see rxType 1, which is neither 2 nor 3, so the cell falls through to "none".
            double ctcssHz = c.rxType == 1 ? ToneTable.ctcssHz(c.rxSubCode) : 0;
            // One cell for the receive tone: a CTCSS frequency, a coded tone label, or none.
            JSONObject cell = new JSONObject().put("k", "tone");
            if (ctcssHz > 0) cell.put("hz", ctcssHz);
            else if (c.rxType == 2 || c.rxType == 3)
                cell.put("v", ToneTable.toneLabel(c.rxType, c.rxSubCode));
            else cell.put("none", true);
            cells.put(cell);
        }
        return r.put("cells", cells).put("vfo", vfo);
    }

    /** The activity statistics as the browser draws them, with up to 25 channels. */
    static JSONObject activityJson(ActivityStats stats, ChannelStore store) throws JSONException {
        JSONArray byHour = new JSONArray();
        // byHour is copied in the order stats holds it, so the browser's index matches the stats
        // array index.
        for (int n : stats.byHour) byHour.put(n);
        JSONArray channels = new JSONArray();
        int shown = 0;
        for (ActivityStats.Channel u : stats.channels) {
            // The counter is bumped before the test, so entries 1 to 25 are written and the 26th
            // stops the loop; with 30 channels the last 5 in iteration order are dropped.
            if (++shown > 25) break;
            // A channel number missing from the store, or a null store, still produces a row with
            // an empty name and stored false.
            ChannelStore.Channel c = store == null ? null : store.byNumber(u.number);
            channels.put(new JSONObject().put("number", u.number)
                    .put("name", c != null ? c.name : "").put("stored", c != null)
                    .put("receptions", u.receptions).put("seconds", u.seconds)
                    .put("lastTs", u.lastTs));
        }
        return new JSONObject()
                .put("receptions", stats.receptions).put("seconds", stats.seconds)
                .put("peakHour", stats.peakHour()).put("byHour", byHour).put("channels", channels);
    }

    /**
     * Split the log into alerts and notices, collapsing adjacent repeats of the same text on the
     * same channel into one entry with a count. Busy, alert and warn events count as alerts.
     */
    static void eventSections(List<Object[]> rows, JSONArray alerts, JSONArray notices)
            throws JSONException {
        // Each section keeps its own last entry and raw text, so a repeat can still collapse into
        // its section's previous entry even when rows of the other section came in between.
        JSONObject lastA = null, lastN = null;
        String lastATxt = null, lastNTxt = null;
        for (Object[] r : rows) {
            // Rows are read as ts in column 0, an Integer channel in column 1, kind in column 2
            // and raw text in column 3.
            String kind = (String) r[2], text = (String) r[3];
            int ch = (Integer) r[1];
            boolean directed = LastHeardDialog.isAlert(text)
                    || "busy".equals(kind) || "alert".equals(kind) || "warn".equals(kind);
            JSONObject last = directed ? lastA : lastN;
            // Repeats are matched on the raw column 3 text and the channel, not on the displayed
            // text. For example, three consecutive busy rows with the same text on channel 4
            // become one alert with count 3.
            if (last != null && text != null && text.equals(directed ? lastATxt : lastNTxt)
                    && last.getInt("channel") == ch) {
                last.put("count", last.getInt("count") + 1);
                continue;
            }
            JSONObject o = new JSONObject()
                    .put("ts", r[0]).put("channel", ch).put("kind", kind)
                    .put("text", shownText(r)).put("count", 1).put("alert", directed);
            if (directed) {
                // Once a section is full (10 alerts, 15 notices), new entries are not listed, but
                // they still become that section's last entry, so their repeats are counted
                // against them rather than against a listed one.
                if (alerts.length() < 10) alerts.put(o);
                lastA = o; lastATxt = text;
            } else {
                if (notices.length() < 15) notices.put(o);
                lastN = o; lastNTxt = text;
            }
        }
    }

    /**
     * Builds the colour scale for the coverage map, with the S-unit readings at both ends so the
     * browser can label it.
     */
    static JSONObject coverageLegend() {
        // Forty colour stops sampled evenly from -125 dBm to -65 dBm.
        try {
            JSONArray stops = new JSONArray();
            int lo = CoverageMath.SCALE_LOW, hi = CoverageMath.SCALE_HIGH;
            for (int i = 0; i < 40; i++) {
                // Integer division spaces the stops across the 60 dB span. i=0 gives -125, i=1
                // gives -125+60/39 = -124, i=20 gives -125+1200/39 = -95, and i=39 gives exactly
                // -65.
                int dbm = lo + i * (hi - lo) / 39;
                // Masking with 0xffffff keeps only the low 24 bits of the colour int, so the
                // string is always # followed by six hex digits, whatever the top byte held.
                stops.put(String.format(Locale.US, "#%06X",
                        CoverageMath.signalColor(dbm) & 0xffffff));
            }
            return new JSONObject().put("low", CoverageMath.sUnits(lo))
                    .put("high", CoverageMath.sUnits(hi)).put("colors", stops);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    static JSONObject exportJson(File reports) throws JSONException {
        JSONArray files = new JSONArray();
        // listFiles returns null when the path is not a readable directory; that case yields an
        // empty file list rather than an error.
        File[] names = reports.listFiles();
        if (names != null) {
            // Sorting the File array orders by path name, so the list comes out in a stable order;
            // directories are skipped by the isFile test below.
            Arrays.sort(names);
            for (File f : names) if (f.isFile()) files.put(f.getName());
        }
        return new JSONObject().put("dir", reports.getName()).put("files", files);
    }

    /** Resolve a directory and file name from the URL to an existing file, or nothing. The name
     *  patterns admit no path separators and no "..". */
    static File exportFile(File reports, String dir, String name) {
        // Both parts must be 1 to 64 letters, digits, underscores or hyphens, and the name must
        // end in .csv, .kml or .gpx; anything else, including null, returns null before the
        // filesystem is touched.
        if (dir == null || name == null || !dir.matches("[A-Za-z0-9_\\-]{1,64}")
                || !name.matches("[A-Za-z0-9_\\-]{1,64}\\.(csv|kml|gpx)")) return null;
        // For example, dir "run_1" and name "track.gpx" resolve to reports/run_1/track.gpx, which
        // is returned only if it exists as a regular file.
        File f = new File(new File(reports, dir), name);
        return f.isFile() ? f : null;
    }

    /** Range points for one direction, plus the per-sector radius fit and the base position. */
    static JSONObject rangeLayerJson(List<CoverageStore.RangePoint> points, boolean reach)
            throws JSONException {
        JSONArray pointJson = new JSONArray();
        JSONObject base = null;
        for (CoverageStore.RangePoint rp : points) {
            // reach selects the upward measurement; otherwise the downward one is plotted.
            int dbm = reach ? rp.upDbm : rp.downDbm;
            JSONObject o = new JSONObject().put("lat", rp.lat).put("lon", rp.lon)
                    .put("outcome", rp.outcome);
            // -999 marks an unmeasured signal level.
            if (rp.outcome == CoverageStore.OUTCOME_DECODED && dbm != -999) {
                o.put("dbm", dbm).put("color", String.format(Locale.US, "#%06X",
                        CoverageMath.signalColor(dbm) & 0xffffff));
            }
            pointJson.put(o);
            // The base position comes from the first point that has one; later bases are ignored.
            if (base == null && rp.hasBase) base = new JSONObject()
                    .put("lat", rp.baseLat).put("lon", rp.baseLon);
        }
        JSONArray sectorJson = new JSONArray();
        // The same reach flag is passed to the fit, so the sectors describe the same direction as
        // the plotted points.
        for (RangeFit.Sector s : RangeFit.fit(points, reach)) {
            // Only sectors with a positive fitted radius are sent.
            if (s != null && s.radiusM > 0) {
                sectorJson.put(new JSONObject().put("index", s.index).put("radiusM", s.radiusM));
            }
        }
        // sectorCount is always 8, so the browser can turn a sector index into an angle even when
        // some sectors were left out.
        JSONObject out = new JSONObject().put("points", pointJson).put("sectors", sectorJson)
                .put("sectorCount", RangeFit.SECTORS);
        if (base != null) out.put("base", base);
        return out;
    }

    /**
     * The FT8 page workspace: the current channel with a warning for receive-only, digital or
     * split-frequency channels, plus the last FT8 channel when it differs from the current one.
     */
    private JSONObject ft8PageJson() throws JSONException {
        ChannelStore.Channel powered = svc.current();
        JSONObject out = new JSONObject();
        if (powered != null) {
            // The warning checks run in order: receive-only wins over digital or M17, which wins
            // over a split between TX and RX; a plain simplex FM channel gets an empty warning.
            out.put("channel", powered.number).put("channelName", powered.name)
                    .put("warn", ChannelStore.receiveOnly(powered) ? "receiveOnly"
                            : powered.isDigital() || powered.isM17() ? "digital"
                            : powered.txFreq != powered.rxFreq ? "offset" : "");
        }
        int lastNumber = svc.ft8LastChannel();
        // A last channel number of 0 or below, or one no longer in the store, adds no "last"
        // entry.
        ChannelStore.Channel last = lastNumber > 0 ? svc.store().byNumber(lastNumber) : null;
        // The last FT8 channel is offered only when it differs from the channel now powered, or
        // when no channel is powered at all.
        if (last != null && (powered == null || powered.number != lastNumber)) {
            out.put("last", new JSONObject().put("number", lastNumber).put("name", last.name));
        }
        return out;
    }

    /**
     * The M17 page workspace: the current channel, the audio state and whether the connected
     * firmware can send.
     */
    private JSONObject m17PageJson(M17Station m17) throws JSONException {
        ChannelStore.Channel snapshot = svc.current();
        JSONObject out = new JSONObject();
        if (snapshot != null) out.put("channel", snapshot.number).put("channelName", snapshot.name);
        // buzz is true when the service cannot hold raw audio.
        return out.put("buzz", !svc.canHoldRawAudio()).put("held", m17.held())
                .put("firmwareCanSend", svc.profile().symbolEngine());
    }

    /** The fox-hunt panel, recomputed whole every time. */
    static JSONObject foxJson(List<FoxHunt.Mark> marks, ChannelStore.Channel target, int dbm,
            int beepHz, boolean foxTx, double[] me) throws JSONException {
        // The live level, beep offset and transmit flag are always present; the channel keys
        // appear only when there is a target.
        JSONObject out = new JSONObject().put("dbm", dbm).put("s", SignalMeter.sUnits(dbm))
                .put("offsetHz", beepHz).put("foxTx", foxTx);
        if (target != null) {
            out.put("channel", target.name).put("rxHz", target.rxFreq)
                    .put("analog", !target.isDigital());
        }
        JSONArray markJson = new JSONArray();
        for (FoxHunt.Mark m : marks) {
            JSONObject o = new JSONObject().put("ts", m.ts).put("lat", m.lat).put("lon", m.lon)
                    .put("dbm", m.dbm);
            // Marks without a bearing simply omit the key, so the browser tells them apart by its
            // absence.
            if (m.hasBearing()) o.put("bearing", m.bearing);
            markJson.put(o);
        }
        out.put("marks", markJson);
        // The estimate is recomputed from every mark on each call, so adding or removing a mark
        // changes it on the next render.
        FoxHunt.Estimate est = FoxHunt.estimate(marks);
        if (est != null) {
            JSONObject e = new JSONObject().put("lat", est.lat).put("lon", est.lon)
                    .put("fromBearings", est.fromBearings).put("used", est.used);
            putDistance(e, me, est.lat, est.lon);
            // me holds latitude at index 0 and longitude at index 1; here is true when the
            // estimate lies less than 10 m away.
            if (me != null) e.put("here",
                    GeoUtil.haversineMeters(me[0], me[1], est.lat, est.lon) < 10);
            out.put("estimate", e);
        }
        if (me != null) out.put("me", new JSONObject().put("lat", me[0]).put("lon", me[1]));
        return out;
    }

    /**
     * Join the non-null parts with the localized separator, skipping the missing ones.
     */
    private static String netsJoin(String... parts) {
        StringBuilder out = new StringBuilder();
        String seam = Txt.s(R.string.intercom_nets_sep);
        for (String part : parts) {
            // Only null parts are skipped; an empty string is still joined, so it adds a separator
            // with nothing after it.
            if (part != null) { if (out.length() > 0) out.append(seam); out.append(part); }
        }
        return out.toString();
    }

    /**
     * One card of the browser's nets sheet: title, line and colour.
     */
    private static JSONObject netCard(String title, String line, String color)
            throws JSONException {
        return new JSONObject().put("title", title).put("sub", line).put("color", color);
    }

    /** The tune action for a place; only a place with a channel has one. */
    private static JSONObject placeAct(NetFinder.Place place) throws JSONException {
        // A null or channel-less place gives null, and putting a null value into an org.json
        // object removes the key, so such cards carry no "tune" entry at all.
        return place == null || place.channel <= 0 ? null
                : new JSONObject().put("channel", place.channel);
    }

    /**
     * The browser's view of a {@link com.zalbemex.NetWatch} snapshot: the sections, each card
     * carrying what a tap acts on.
     */
    private static JSONObject netsJson(NetWatch.Snapshot s, long now, boolean metric)
            throws JSONException {
        JSONArray near = new JSONArray(), coming = new JSONArray();
        JSONArray maybe = new JSONArray(), elsewhere = new JSONArray();
        if (s.heard != null) {
            // The single heard session is shown first, as a green card, and tapping it goes to its
            // channel.
            NetFinder.Session h = s.heard;
            String who = h.name.isEmpty()
                    ? Txt.s(R.string.intercom_nets_heard_unnamed, s.heardLabel)
                    : Txt.s(R.string.intercom_nets_heard_named, h.name, s.heardLabel);
            String heardLine = h.stations > 0
                    ? Txt.p(R.plurals.intercom_nets_heard_sub_stations, h.receptions,
                            h.receptions, h.minutes(), h.stations)
                    : Txt.p(R.plurals.intercom_nets_heard_sub, h.receptions,
                            h.receptions, h.minutes());
            near.put(netCard(who, heardLine, "green").put("channel", h.channel));
        }
        for (NetWatch.Found f : s.yours) {
            NetFinder.Net n = f.net;
            // The distance is added only when it is known and distances are to be shown.
            String where = f.place.km >= 0 && metric
                    ? f.place.label + " \u00b7 " + GeoUtil.dist(f.place.km * 1000)
                    : f.place.label;
            String who = n.netControl.isEmpty() ? null
                    : Txt.s(R.string.intercom_nets_net_control, n.netControl);
            String followers = Txt.s(R.string.intercom_nets_following, n.followers);
            // Minutes since the net opened are clamped at zero, so a start time ahead of now shows
            // as 0. For example, opened 150 000 ms ago gives 2.
            String started = n.opened > 0
                    ? Txt.s(R.string.intercom_nets_started_ago,
                            Math.max(0, (now - n.opened) / 60_000)) : null;
            // A found net whose near value is 0 gets the long "place unknown" note.
            String far = f.near == 0
                    ? Txt.s(R.string.intercom_nets_place_unknown_long) : null;
            near.put(netCard(n.name, netsJoin(NetFinder.where(n), where, who, followers,
                            started, far), "cyan")
                    .put("net", new JSONObject().put("server", n.server).put("name", n.name))
                    .put("tune", placeAct(f.place))
                    .put("askNear", n.name));
        }
        for (NetFinder.Slot slot : s.schedule) {
            // Notes are added after a line break outside the join, so they sit on their own line
            // and add no separator.
            String notes = slot.notes.isEmpty() ? "" : "\n" + slot.notes;
            String stations = slot.stations > 0
                    ? Txt.p(R.plurals.intercom_nets_stations, slot.stations, slot.stations)
                    : null;
            String far = slot.near == 0
                    ? Txt.s(R.string.intercom_nets_place_unknown) : null;
            String line = netsJoin(NetFinder.when(slot), NetWatch.relative(slot, now),
                    slot.place != null ? slot.place.label : null,
                    Txt.s(R.string.intercom_nets_about_min, slot.durationMin),
                    stations, slot.source, far) + notes;
            JSONObject card = netCard(slot.name, line, "amber")
                    .put("tune", placeAct(slot.place))
                    .put("manualId", slot.manualId)
                    // Only entries without a manual id can be asked about by name.
                    .put("askNear", slot.manualId != 0 ? "" : slot.name);
            coming.put(card);
        }
        for (NetFinder.Slot slot : s.unsure) {
            // Unsure slots and maybe-nets share the muted "maybe" section, with the slots listed
            // first.
            String line = netsJoin(NetFinder.when(slot),
                    slot.place != null
                            ? Txt.s(R.string.intercom_nets_same_freq_as, slot.place.label)
                            : null, slot.source);
            maybe.put(netCard(slot.name, line, "muted")
                    .put("tune", placeAct(slot.place)).put("askNear", slot.name));
        }
        for (NetWatch.Found f : s.maybe) {
            NetFinder.Net n = f.net;
            String line = netsJoin(NetFinder.where(n),
                    Txt.s(R.string.intercom_nets_same_freq_as, f.place.label),
                    n.netControl.isEmpty() ? null
                            : Txt.s(R.string.intercom_nets_net_control, n.netControl),
                    Txt.s(R.string.intercom_nets_following, n.followers));
            maybe.put(netCard(n.name, line, "muted")
                    .put("net", new JSONObject().put("server", n.server).put("name", n.name))
                    .put("tune", placeAct(f.place)).put("askNear", n.name));
        }
        // Nets elsewhere get no tune action, only the net reference.
        for (NetFinder.Net n : s.elsewhere) {
            String mode = n.mode.isEmpty() ? null : n.mode;
            String who = n.netControl.isEmpty() ? null
                    : Txt.s(R.string.intercom_nets_net_control, n.netControl);
            elsewhere.put(netCard(n.name,
                    netsJoin(NetFinder.where(n), mode, who,
                            Txt.s(R.string.intercom_nets_following, n.followers)), "muted")
                    .put("net", new JSONObject().put("server", n.server).put("name", n.name)));
        }
        // An error is reported with or without an older directory; otherwise the total.
        String status = s.error != null
                ? (s.total > 0
                        ? Txt.s(R.string.intercom_nets_status_error_old, s.error)
                        : Txt.s(R.string.intercom_nets_status_error, s.error))
                : Txt.p(R.plurals.intercom_nets_status, s.total, s.total);
        return new JSONObject().put("status", status)
                .put("near", near).put("coming", coming)
                .put("maybe", maybe).put("elsewhere", elsewhere);
    }

    /** A logged contact's distance from here, or empty when either end is unknown. */
    static String logDistance(String theirGrid, double[] here) {
        // An empty or null grid, or a grid that Maidenhead.centre cannot place, gives an empty
        // string rather than a distance.
        double[] there = theirGrid != null && !theirGrid.isEmpty()
                ? Maidenhead.centre(theirGrid) : null;
        return there == null || here == null ? ""
                : GeoUtil.dist(Maidenhead.km(here[0], here[1], there[0], there[1]) * 1000.0);
    }

    /** A stored form's header line: direction, peer, route and time. */
    static String formHead(FormStore.Row f) {
        // A missing or empty peer shows as an em dash; the message is chosen by whether the form
        // was sent or received.
        return Txt.s(f.outgoing ? R.string.modes_forms_view_sent : R.string.modes_forms_view_received,
                f.peer != null && !f.peer.isEmpty() ? f.peer : "\u2014", f.via,
                Txt.dates("EEE d MMM yyyy, HH:mm", "EEEdMMMyyyyHHmm", false).format(new Date(f.ts)));
    }

    /** A form's filled-in answers as label/value pairs, the labels without parentheses. */
    static JSONArray formView(Forms.Form form) throws Exception {
        JSONArray out = new JSONArray();
        String[][] defs = Forms.fields(form.kind);
        for (int i = 0; i < defs.length; i++) {
            // Field definitions give the key in column 0, and the answers are looked up by that
            // key in form.f.
            String v = form.f.get(defs[i][0]);
            // Fields left null or only whitespace are left out, so the view lists only answered
            // fields in definition order.
            if (v == null || v.trim().isEmpty()) continue;
            // The greedy pattern removes everything from the first " (" to the last ")". For
            // example, "Location (grid)" becomes "Location".
            out.put(new JSONArray().put(Forms.label(form.kind, i).replaceAll(" \\(.*\\)", ""))
                    .put(v));
        }
        return out;
    }

    /** The receive list rendered for a page: every entry with its name and kind. */
    static JSONArray rxEntries(List<Integer> ids, RxGroupList.Names names) throws JSONException {
        JSONArray out = new JSONArray();
        for (int id : ids) {
            RxGroupList.Entry e = RxGroupList.describe(id, names);
            out.put(new JSONObject().put("number", id).put("name", e.name)
                    .put("kind", e.kind.name().toLowerCase(Locale.US)));
        }
        return out;
    }

    /** The owner of a clear request for an area, from the matching route: unconditional, by
     *  "action=" value, or by a key present in the body and not false. Null when none matches. */
    static String clearOwner(String area, JSONObject body) {
        // Routes are tried in table order and the first match wins. Each route holds the area at
        // index 0, the owner at index 1 and the condition at index 2.
        for (String[] route : CLEAR_ROUTES) {
            if (!area.equals(route[0])) continue;
            String by = route[2];
            if (by.isEmpty()) return route[1];
            if (by.startsWith("action=")) {
                // "action=" is 7 characters, so substring(7) is the required action. For example,
                // "action=wipe" matches a body whose action is "wipe".
                if (body != null && by.substring(7).equals(body.optString("action", ""))) return route[1];
            } else if (body != null && body.has(by) && !Boolean.FALSE.equals(body.opt(by))) {
                return route[1];
            }
        }
        return null;
    }

    /** The browser's id for a conversation, rebuilt into the Conversation it names. */
    static ChannelStore.Conversation webConv(JSONObject o) {
        ChannelStore.Conversation c = new ChannelStore.Conversation();
        // Missing or unusable keys fall back to dmr, peer 0, type 0 and an empty thread key, so a
        // partial id still yields a Conversation.
        c.transport = o.optString("transport", "dmr");
        c.peer = o.optInt("peer", 0);
        c.type = o.optInt("type", 0);
        c.threadKey = o.optString("threadKey", "");
        return c;
    }

    /** Concatenate two route tables, preserving order. */
    private static String[][] concat(String[][] a, String[][] b) {
        String[][] out = new String[a.length + b.length][];
        // Rows of a come first, then rows of b. Only the row references are copied, so the result
        // shares its inner arrays with both inputs.
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** True when `path` is the entry's route, or, for two-element entries, a sub-path of it. */
    static boolean routeMatches(String[] r, String path) {
        return path.equals(r[0]) || (r.length < 3 && path.startsWith(r[0] + "/"));
    }

    /** A 403 reply when the active restriction hides the route (or, for clearing requests, the action),
     *  or {@code null} when the request is allowed. */
    WebServer.Response restrictedRoute(String path, boolean clearing, JSONObject j) {
        com.zalbemex.Restriction r = svc.restriction();
        if (r.isEmpty()) return null;
        WebServer.Response prohibited = WebServer.Response.error(403, Txt.s(R.string.web_restricted));
        // The message routes skip the route tables
        if (!(path.equals("/api/messages") || path.equals("/api/messages/delete") || path.equals("/api/messages/search"))) {
            for (String[] m : ROUTE_MODES) if (routeMatches(m, path) && !r.modeAllowed(m[1])) return prohibited;
            for (String[] a : ROUTE_ADMIN) if (routeMatches(a, path) && !r.adminAllowed(a[1])) return prohibited;
        }
        if (!clearing) return null;

        // Clearing needs the owning area to allow it.
        String area = clearOwner(path, j);
        if (area != null && !r.clearAllowed(area)) return prohibited;
        // Some routes carry the action in the body; check it against the matching admin area or mode.
        if (path.equals("/api/zones") && !r.adminAllowed("editZones")) return prohibited;
        if (path.equals("/api/contacts") && !r.adminAllowed("editContacts")) return prohibited;
        if (path.equals("/api/radio") && "handback".equals(j.optString("action", "")) && !r.adminAllowed("exit")) return prohibited;
        if (path.equals("/api/channels/bulk")) {
            String act = j.optString("action", "");
            if (("delete".equals(act) && !r.adminAllowed("editChannels"))
                || (("zone".equals(act) || "unzone".equals(act)) && !r.adminAllowed("editZones"))) return prohibited;
        }
        if (path.equals("/api/decode") && !r.modeAllowed("aprs".equals(j.optString("mode", "sstv")) ? "aprs" : "sstv")) return prohibited;
        if (path.equals("/api/packet/tool") && j.optBoolean("on", false)) {
            String tool = j.optString("tool", "");
            String owner = "parrot".equals(tool) ? "parrot"
                : "fox".equals(tool) ? "fox" : "kiss".equals(tool) ? "kiss"
                : "is".equals(tool) ? "aprsis" : null;
            if (owner != null && !r.modeAllowed(owner)) return prohibited;
        }
        return null;
    }

    private JSONObject historyRow(Object[] r, String folder) throws Exception {
        JSONObject j = historyRowPlain(r);
        String kind = (String) r[1];
        String shown = (String) r[2];
        File rec = null, pic = null;
        String recName = com.zalbemex.radio.ui.HistoryTargets.recordingName(kind, shown);
        if (recName != null)
            rec = com.zalbemex.radio.ui.MediaDialogs.findRecording(svc, folder, recName);
        if (rec != null && rec.getParentFile() != null
                && recording(rec.getParentFile().getName() + "/" + rec.getName()) != null)
            j.put("rec", rec.getParentFile().getName() + "/" + rec.getName());
        if (com.zalbemex.radio.ui.HistoryTargets.sstvPicture(kind, shown))
            pic = com.zalbemex.radio.ui.HistoryTargets.sstvPictureFile((Long) r[0]);
        if (pic != null) j.put("pic", pic.getName());
        return j;
    }

    private JSONObject historyRowPlain(Object[] r) throws Exception {
        String kind = (String) r[1]; String shown = (String) r[2];
        int rssi = (int) r[3], dmrId = (int) r[4];
        return new JSONObject().put("ts", r[0]).put("kind", kind)
                .put("shown", r[5] == null ? shown : (String) r[5])
                .put("what", com.zalbemex.radio.ui.ChannelHistoryDialog.what(kind, shown))
                .put("rssi", rssi > -200 && rssi < 0 ? rssi : JSONObject.NULL)
                .put("dmrId", dmrId)
                .put("who", dmrId > 0 ? svc.callerName(dmrId) : "")
                .put("alert", com.zalbemex.radio.ui.ChannelHistoryDialog.alert(kind, shown));
    }

    private JSONObject restrictedJson() throws Exception {
        com.zalbemex.Restriction r = svc.restriction();
        JSONArray pages = new JSONArray();
        for (String[] p : new String[][]{{"aprs", "aprs"}, {"sstv", "sstv"}, {"sat", "satellites"},
                {"scope", "scope"}, {"exam", "exam"}, {"log", "logbook"},
                {"trans", "captions"}, {"pager", "pocsag"}, {"range", "range"}})
            if (!r.modeAllowed(p[1])) pages.put(p[0]);
        if (!r.modeAllowed("dmrtext") && !r.modeAllowed("m17") && !r.modeAllowed("pocsag")) pages.put("messages");
        if (!r.anyModeAllowed()) pages.put("pkt");
        if (!r.adminAllowed("history")) pages.put("history");
        JSONArray modes = new JSONArray();
        for (String p : r.hiddenModes) modes.put(p);
        JSONArray admin = new JSONArray();
        for (String p : r.hiddenAdmin) admin.put(p);
        return new JSONObject().put("on", svc.restrictedOn()).put("active", !r.isEmpty())
                .put("hiddenPages", pages).put("hiddenModes", modes).put("hiddenAdmin", admin);
    }

    /** A 403 reply when the mode owning this route is not allowed, else null. */
    private WebServer.Response gate(String path) {
        String need = null;
        for (String[] m : ROUTE_MODES) if (routeMatches(m, path)) need = m[1];
        if (need != null && !svc.modeAllowed(need))
            return WebServer.Response.error(403, Txt.s(R.string.web_restricted));
        return null;
    }

    /** A 403 reply when the admin area owning this route is not allowed, else null. */
    private WebServer.Response gateAdmin(String path) {
        String need = null;
        for (String[] a : ROUTE_ADMIN) if (routeMatches(a, path)) need = a[1];
        return (need != null && !svc.adminAllowed(need))
                ? WebServer.Response.error(403, Txt.s(R.string.web_restricted)) : null;
    }

    /** The RICs of the contact whose name or base call matches `to`, or null when none does. */
    private int[] ricsOf(String to) {
        String who = PagerTargets.key(to);
        for (ChannelStore.Contact c : svc.store().contacts())
            if (who.equals(c.name == null ? "" : c.name.toUpperCase(java.util.Locale.US))
                    || who.equals(c.baseCall() == null ? "" : c.baseCall().toUpperCase(java.util.Locale.US)))
                return c.ricList();
        return null;
    }

    /** The pager scan frequencies from preferences, keeping only in-band values. */
    private int[] pagerScanHz() {
        String raw = svc.getSharedPreferences("pager", Context.MODE_PRIVATE).getString("scan", "467625000,467650000");
        List<Integer> out = new ArrayList<>();
        for (String tok : raw.split("[,\\s]+"))
            try {
                int hz = Integer.parseInt(tok.trim());
                if (ChannelStore.inBand(hz)) out.add(hz);
            } catch (Exception e) { /* skip malformed entries */ }
        int[] hz = new int[out.size()];
        for (int i = 0; i < hz.length; i++) hz[i] = out.get(i);
        return hz;
    }

    /** The pager scan frequencies in MHz, comma separated. */
    private String pagerScanText() {
        StringBuilder s = new StringBuilder();
        for (int hz : pagerScanHz()) {
            if (s.length() > 0) s.append(", ");
            s.append(String.format(java.util.Locale.US, "%.4f", hz / 1e6));
        }
        return s.toString();
    }

    private String stopPagerMonitor() {
        PagerStation pg = svc.pager();
        if (pg != null) pg.monitor(false);
        return null;
    }

    /** The explicit "hz" value, or `current` when it is absent or zero. */
    static int pageHz(JSONObject j, int current) {
        Long hz = whole(j, "hz");
        if (hz != null && (hz < 0 || hz > Integer.MAX_VALUE)) throw new NumberFormatException("hz: " + hz);
        return hz != null && hz != 0 ? (int) (long) hz : current;
    }

    private WebServer.Response sendWebPage(JSONObject j, String body) throws Exception {
        WebServer.Response deny = gate("/api/pager/send");
        if (deny != null) return deny;
        if (!allowTx()) return WebServer.Response.error(403, txOff());
        if (body == null || body.trim().isEmpty()) return WebServer.Response.error(400, Txt.s(R.string.web_pager_write));
        int hz;
        try { hz = pageHz(j, svc.current() != null ? svc.current().rxFreq : 0); }
        catch (NumberFormatException e) { return badNumber(e); }
        int[] rics;
        if (j.has("ric") && !j.has("to")) {
            int ric = j.optInt("ric", -1);
            if (ric < 0 || ric > 0x1FFFFF)
                return WebServer.Response.error(400, Txt.s(R.string.web_pager_add_ric));
            rics = new int[]{ric};
        } else {
            try { rics = PagerTargets.resolve(j.optString("to", ""), this::ricsOf); }
            catch (IllegalArgumentException e) { return WebServer.Response.error(400, e.getMessage()); }
        }
        int baud = j.optInt("baud", 1200), func = j.optInt("func", 3);
        boolean confirm = j.optBoolean("sign", true);
        String msg = body.trim();
        String error = onMain(() -> svc.sendPage(baud, hz, rics, func, msg, confirm));
        if (error != null) return WebServer.Response.error(409, error);
        return ok(Txt.p(R.plurals.web_pager_sending, rics.length, rics.length));
    }

    private WebServer.Response sendWebPageReply(JSONObject j, String body) throws Exception {
        WebServer.Response deny = gate("/api/pager/send");
        if (deny != null) return deny;
        if (!allowTx()) return WebServer.Response.error(403, txOff());
        String threadKey = j.optString("threadKey", "");
        String address = j.has("address") ? j.optString("address", "")
                : String.valueOf(j.optInt("ric", -1));
        PageReply reply = onMain(() -> svc.pageReply(threadKey, address));
        if ((body == null || body.trim().isEmpty()) && !reply.toneOnly())
            return WebServer.Response.error(400, Txt.s(R.string.web_pager_write));
        String msg = body == null ? "" : body.trim();
        String error = onMain(() -> svc.sendPageReply(threadKey, address, msg));
        if (error != null) return WebServer.Response.error(409, error);
        return ok(Txt.p(R.plurals.web_pager_sending, reply.rics.length, reply.rics.length));
    }

    private WebServer.Response sendWebM17(JSONObject j, String body) throws Exception {
        WebServer.Response deny = gate("/api/m17/sms");
        if (deny != null) return deny;
        if (!allowTx()) return WebServer.Response.error(403, txOff());
        String dest = j.optString("dest", "");
        String text = body == null ? "" : body.trim();
        String error = onMain(() -> svc.sendM17Sms(dest, text));
        if (error != null) return WebServer.Response.error(409, error);
        return ok(Txt.s(R.string.web_sending));
    }

    private JSONObject deviceJson() throws Exception {
        String tag = svc.moduleVersion() == null ? "" : svc.moduleVersion().trim();
        String stock = svc.stockFirmware() == null ? "" : svc.stockFirmware().trim();
        // Factory firmware: the tag equals the known stock version; without one, a UV4T tag without ".FW".
        boolean factory = !tag.isEmpty()
                && (stock.isEmpty() ? tag.contains("UV4T") && !tag.contains(".FW") : tag.equals(stock));
        DeviceProfile prof = svc.profile();
        double cpu = svc.thermal.readC(), bat = com.zalbemex.ThermalGuard.batteryC(svc);
        String wifiPort = RootSetup.quick("getprop persist.adb.tcp.port");
        wifiPort = (wifiPort == null) ? "" : wifiPort.trim();
        int eol = wifiPort.indexOf('\n'); if (eol >= 0) wifiPort = wifiPort.substring(0, eol).trim();
        JSONObject out = new JSONObject()
                .put("tag", tag).put("stock", stock).put("factory", factory)
                .put("ready", svc.isReady()).put("profile", prof == null ? "" : prof.name)
                .put("profileId", prof == null ? "" : prof.id).put("profileRevision", prof == null ? 0 : prof.revision)
                .put("version", APP_VERSION).put("ownAtBoot", svc.ownAtBoot())
                .put("wifiAdb", "5555".equals(wifiPort)).put("wifiAdbPort", wifiPort);
        if (!Double.isNaN(bat)) out.put("batteryC", Math.round(bat * 10) / 10.0);
        if (!Double.isNaN(cpu)) out.put("apC", Math.round(cpu * 10) / 10.0);
        if (prof != null) {
            // Firmware update offer and variant finding, when the profile supports them.
            String fw = FirmwareUpdateCheck.device(svc, prof) != null
                    ? FirmwareUpdateCheck.offerFor(svc, tag) : "";
            if (!fw.isEmpty()) out.put("fwUpdate", Txt.s(R.string.device_status_fw_update, fw));
            FirmwareVariantCheck.Finding variant = prof.supported && prof.firmwareCatalogued()
                    ? FirmwareVariantCheck.finding(svc) : null;
            if (variant != null) out.put("variant", Txt.s(variant.opened
                    ? R.string.device_status_variant_sent : R.string.web_variant_on_phone));
        }
        return out;
    }

    /** The radio notes entry as JSON for the web UI.
     *
     *  Each block holds a `head` and one of:
     *    rows  -> label/value rows with a color (radio, firmware, features),
     *    cards -> title + text cards (quirks and measured values),
     *    text  -> prose (firmware note and sections).
     *
     *  `color` is one of "green", "amber", "red", "cyan" or empty. */
    static JSONObject radioNotesJson(RadioNotes.Entry r) throws Exception {
        if (r == null) return new JSONObject().put("none", Txt.s(R.string.device_notes_none));

        JSONObject out = new JSONObject()
                .put("name", r.name + (r.variant != null ? " · " + r.variant : ""))
                .put("status", r.status == null ? "" : r.status).put("statusText", r.statusText())
                .put("summary", r.summary == null ? "" : r.summary);
        JSONArray blocks = new JSONArray();

        // Radio and firmware details share one block.
        JSONArray rows = new JSONArray();
        JSONObject radio = new JSONObject()
                .put("head", r.radio != null ? Txt.s(R.string.device_notes_radio) : "")
                .put("rows", rows);
        if (r.radio != null) {
            if (r.radio.module != null)
                rows.put(noteRow(Txt.s(R.string.device_notes_module), r.radio.module, ""));
            if (!r.radio.modes.isEmpty())
                rows.put(noteRow(Txt.s(R.string.device_notes_modes), String.join(", ", r.radio.modes), ""));
            if (!r.radio.bands.isEmpty())
                rows.put(noteRow(Txt.s(R.string.device_notes_bands), RadioNotes.bandsText(r.radio), ""));
            StringBuilder power = new StringBuilder();
            if (r.radio.txPowerW != null) for (double w : r.radio.txPowerW) {
                if (power.length() > 0) power.append(" / ");
                power.append(w == Math.rint(w) ? String.valueOf((long) w) : String.valueOf(w));
            }
            rows.put(noteRow(Txt.s(R.string.device_notes_power),
                    r.radio.txPowerW == null ? Txt.s(R.string.device_notes_power_unknown) : power + " W", ""));
            if (r.radio.link != null)
                rows.put(noteRow(Txt.s(R.string.device_notes_link), r.radio.link, ""));
        }
        if (r.firmware != null) {
            if (r.firmware.stock != null)
                rows.put(noteRow(Txt.s(R.string.device_notes_fw_stock), r.firmware.stock, ""));
            if (r.firmware.modified != null)
                rows.put(noteRow(Txt.s(R.string.device_notes_fw_mod), r.firmware.modified, ""));
            if (r.firmware.note != null) radio.put("text", r.firmware.note);
        }
        if (rows.length() > 0 || radio.has("text")) blocks.put(radio);

        if (!r.features.isEmpty()) {                  // features: state text and color per row
            JSONArray fr = new JSONArray();
            for (RadioNotes.Feature f : r.features) {
                String state = "yes".equals(f.state) ? Txt.s(R.string.device_notes_yes)
                        : "partial".equals(f.state) ? Txt.s(R.string.device_notes_partly)
                        : "no".equals(f.state) ? Txt.s(R.string.device_notes_no) : Txt.s(R.string.device_notes_untested);
                fr.put(noteRow(f.name, state + (f.note != null ? " · " + f.note : ""),
                        "yes".equals(f.state) ? "green" : "partial".equals(f.state) ? "amber"
                      : "no".equals(f.state) ? "red"   : "cyan"));
            }
            blocks.put(new JSONObject().put("head", Txt.s(R.string.device_notes_works)).put("rows", fr));
        }
        if (!r.quirks.isEmpty()) {                    // quirks: cards with title + text
            JSONArray qr = new JSONArray();
            for (RadioNotes.Quirk q : r.quirks) qr.put(new JSONObject().put("title", q.title).put("text", q.text));
            blocks.put(new JSONObject().put("head", Txt.s(R.string.device_notes_quirks)).put("cards", qr));
        }
        if (!r.measured.isEmpty()) {                  // measured: cards with a value
            JSONArray mr = new JSONArray();
            for (RadioNotes.Measured m : r.measured) mr.put(new JSONObject()
                    .put("title", m.what).put("text", m.note == null ? "" : m.note)
                    .put("value", m.value == null ? "" : m.value));
            blocks.put(new JSONObject().put("head", Txt.s(R.string.device_notes_measured))
                    .put("hint", Txt.s(R.string.device_notes_measured_hint)).put("cards", mr));
        }
        for (RadioNotes.Section s : r.sections)       // remaining sections as prose
            blocks.put(new JSONObject().put("head", s.head).put("text", s.text));

        return out.put("blocks", blocks).put("source", Txt.s(R.string.device_notes_source, r.id));
    }

    private static JSONObject noteRow(String label, String value, String color) throws Exception {
        return new JSONObject().put("label", label).put("value", value).put("color", color);
    }

    /** Checks for a newer release and, when `install` is true and one exists, downloads the APK
     *  to the cache and installs it with root.
     *  @param install true to download and install; false to only report. */
    private WebServer.Response deviceUpdate(boolean install) {
        try {
            Updater.Release r = Updater.fetchLatest();
            if (r == null)
                return ok(new JSONObject().put("ok", true)
                        .put("message", Txt.s(R.string.web_update_none))
                        .put("installed", APP_VERSION).put("newer", false));

            boolean newer = Updater.compareVersions(r.version, APP_VERSION) > 0;
            if (!newer || !install)
                return ok(new JSONObject().put("ok", true)
                        .put("message", newer
                                ? Txt.s(R.string.web_update_available, r.version)
                                : Txt.s(R.string.web_update_latest, APP_VERSION))
                        .put("installed", APP_VERSION)
                        .put("latest", r.version == null ? "" : r.version).put("newer", newer)
                        .put("notes", r.notes != null ? r.notes : ""));

            // Download into the cache under a sanitized name, then install it.
            String name = r.apkName != null ? r.apkName.replaceAll("[^A-Za-z0-9._-]", "_") : "SignalDeck-update.apk";
            if (!name.endsWith(".apk")) name += ".apk";
            File apk = new File(svc.getCacheDir(), name);
            downloadTo(r.apkUrl, apk);
            String err = Updater.rootInstall(apk.getAbsolutePath());
            return ok(new JSONObject().put("ok", true)
                    .put("message", Txt.s(R.string.web_update_installing, r.version))
                    .put("installed", APP_VERSION).put("latest", r.version).put("newer", true)
                    .put("install", err != null ? err : ""));
        } catch (Exception e) {
            return WebServer.Response.error(502,
                    e.getMessage() == null ? Txt.s(R.string.web_update_failed) : e.getMessage());
        }
    }

    /*
     * Lets web clients key the radio by push-to-talk over a WebSocket, download an update file over
     * HTTPS, and describe prediction jobs and editable settings. Each TalkSession takes a single talk
     * lock shared by all instances, runs a series of readiness checks, then creates a WebTxFeed that
     * receives the client's binary audio frames. PTT changes run on the main thread. A watchdog thread
     * releases the session if the audio stops. Release is the one place that clears the feed, frees
     * the lock and unkeys, and every exit path calls it.
     */

    /**
     * A non-null feed means this session is keyed, and that feed object is also the token its
     * watchdog polls.
     */
    private final class TalkSession implements WebServer.WebSocketSession {
        private final WebServer.Request req;
        private final WebServer.WebSocketPeer peer;
        private volatile WebTxFeed feed;

        TalkSession(WebServer.Request req, WebServer.WebSocketPeer peer) {
            this.req = req;
            this.peer = peer;
            peer.sendText(state("ready", null));
        }

        /**
         * Builds {"state":st} and adds "error" only when err is non-null; if JSON building throws,
         * it returns "{}".
         */
        private String state(String st, String err) {
            try {
                JSONObject o = new JSONObject().put("state", st);
                if (err != null) o.put("error", err);
                return o.toString();
            } catch (Exception x) {
                return "{}";
            }
        }

        @Override public void text(String data) {
            // "down" starts talking and "up" releases with the reason "released"; any other text
            // is ignored.
            if ("down".equals(data)) {
                down();
            } else if ("up".equals(data)) {
                release("released");
            }
        }

        private synchronized void down() {
            // A repeated "down" while already keyed does nothing, so no second feed or watchdog is
            // created.
            if (feed != null) return;
            // The first check that fails replies "rx" with its reason, and nothing has been taken
            // or keyed at that point.
            if (!allowTx()) {
                peer.sendText(state("rx", txOff()));
                return;
            }
            RadioService.SatState sat = svc.satState();
            // A listen-only satellite state blocks talking unless it is still waiting.
            if (sat != null && sat.listenOnly && !sat.waiting) {
                peer.sendText(state("rx", Txt.s(R.string.web_sat_receive_only)));
                return;
            }
            if (svc.txInhibited()) {
                peer.sendText(state("rx", Txt.s(R.string.web_channel_receive_only)));
                return;
            }
            if (svc.firmwareLoading()) {
                peer.sendText(state("rx", Txt.s(R.string.web_firmware_busy)));
                return;
            }
            if (!svc.isReady()) {
                peer.sendText(state("rx", Txt.s(R.string.web_radio_not_ready)));
                return;
            }
            TalkSession cur = talker;
            // Another session holding the lock, or a radio already transmitting, means busy; this
            // same session may take the lock again.
            if ((cur != null && cur != this) || svc.isTransmitting()) {
                peer.sendText(state("rx", Txt.s(R.string.web_talk_busy)));
                return;
            }
            talker = this;
            WebTxFeed f = new WebTxFeed();
            feed = f;
            // Every talk start is logged with its source.
            svc.history("warn", Msg.of(R.string.web_history_talk_mic, req.remote));
            // PTT is switched on the main thread.
            ui.post(() -> svc.pttFromWeb(true, f));
            peer.sendText(state("tx", null));
            // No audio for ~1.5 s: release so we never stay keyed.
            Thread t = new Thread(() -> {
                // The loop ends once release clears or replaces the feed. At 200 ms polls, silence
                // is caught between about 1.5 s and 1.7 s.
                while (feed == f) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException x) {
                        // An interrupt ends the watchdog without releasing.
                        return;
                    }
                    if (feed == f && f.idleNanos() > 1_500_000_000L) {
                        release(Txt.s(R.string.web_talk_no_audio));
                        return;
                    }
                }
            }, "web-talk-watchdog");
            t.setDaemon(true);
            t.start();
        }

        private synchronized void release(String reason) {
            WebTxFeed f = feed;
            // "up", the watchdog and a closed socket can all call this; only the first call finds
            // a feed and does the work.
            if (f == null) return;
            feed = null;
            f.close();
            // The lock is cleared only if this session still holds it.
            if (talker == this) talker = null;
            ui.post(() -> svc.ptt(false));
            // A client "up" sends "rx" with no error; any other reason is wrapped in the stopped
            // message.
            peer.sendText(state("rx", "released".equals(reason) ? null : Txt.s(R.string.web_talk_stopped, reason)));
        }

        @Override public void binary(byte[] data, int len) {
            WebTxFeed f = feed;
            // Frames that arrive after release are dropped.
            if (f != null) f.push(data, 0, len);
        }

        @Override public void closed() {
            // Closing the socket releases, so a vanished browser cannot leave the radio keyed.
            release(Txt.s(R.string.web_talk_closed));
        }
    }

    // ── Downloading an update off the web ──

    private static void downloadTo(String currentUrl, File output) throws Exception {
        // Null or non-https URLs throw before any connection is opened.
        if (currentUrl == null || !currentUrl.startsWith("https://")) {
            throw new IllegalArgumentException(Txt.s(R.string.web_update_no_url));
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(currentUrl).openConnection();
            conn.setInstanceFollowRedirects(true);
            // Connecting may take up to 15 s, and each read may wait up to 120 s.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(120000);
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(output)) {
                byte[] buf = new byte[64 * 1024];
                long total = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // The cap is 80 MiB (83,886,080 bytes). It is checked before the write, so a
                    // chunk that crosses it is never written.
                    if (total > 80L * 1024 * 1024) {
                        throw new IllegalStateException(Txt.s(R.string.web_update_too_big));
                    }
                    out.write(buf, 0, n);
                }
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private interface Get { Object get(); }
    private interface Set { void set(JSONObject v) throws Exception; }

    /**
     * Pairs the display data for one setting with get and set accessors.
     */
    private static final class Setting {
        final String key, group, label, sub, kind;
        final String[] choices;
        String[] warn;
        final Get get;
        final Set set;

        Setting(String key, String group, String label, String sub, String kind, String[] choices,
                Get get, Set set) {
            this.key = key;
            this.group = group;
            this.label = label;
            this.sub = sub;
            this.kind = kind;
            this.choices = choices;
            this.get = get;
            this.set = set;
        }

        /**
         * Returns this so the call can follow the constructor; warn is the only field that is not
         * final.
         */
        Setting warn(String[] warn) {
            this.warn = warn;
            return this;
        }
    }

}
