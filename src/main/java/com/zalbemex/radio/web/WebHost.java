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

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import com.zalbemex.ChannelStore;
import com.zalbemex.DeviceProfile;
import com.zalbemex.ModeMeter;
import com.zalbemex.PacketLevel;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.Restricted;
import com.zalbemex.radio.coverage.Prediction;
import com.solravio.Satellites;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.repeaters.GeoUtil;
import com.zalbemex.radio.repeaters.RepeaterModels;
import com.zalbemex.radio.repeaters.RepeaterService;
import com.zalbemex.radio.ui.PktDialog;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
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
        return svc.getSharedPreferences("web", android.content.Context.MODE_PRIVATE);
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
    static String gatewayProblem(boolean voice, String address, String prefix) {
        // Only digits are counted, so "+1 (555) 123-4567" has 11 and passes; a voice address is
        // checked only for digits and an e-mail address only for an '@'.
        if (voice && address.replaceAll("[^0-9]", "").length() < 10)
            return Txt.s(R.string.packet_pkt_gw_err_phone);
        if (!voice && !address.contains("@"))
            return Txt.s(R.string.packet_pkt_gw_err_email);
        // The length limit applies to the composed gateway text, not to the address alone;
        // composed text of 70 characters gives over = 3 and a plural message carrying 3.
        int over = PktDialog.gatewayText(voice, address, prefix).length() - 67;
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
        @Override public void onScope(int plane, int lanes, float[] roots) {
            // A row that fails to build is dropped so that the listener call itself never throws.
            try { pub("scope", scopeRow(plane, lanes, roots).toString()); } catch (Exception ignored) { }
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
        @Override public void onAudioLevel(int rms) {
            long now = System.currentTimeMillis();
            // Level pushes are limited to one per 100 ms; readings in between are dropped.
            if (now - lastLevel < 100) return;
            lastLevel = now;
            pub("level", "{\"amp\":" + rms + "}");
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
                boolean monitor, boolean hist, boolean scanning, boolean holding, String zone) {
            lastOpen = squelchOpen;
            lastHold = holding;
            // The mode meter is gated on the squelch being open while soft squelch is on.
            mmGate = softSq && squelchOpen;
            mmUpdate();
            // reportsRx is read from the service when the push is built, not passed in with the
            // event.
            pub("modes", "{\"softSq\":" + softSq + ",\"softSqLevel\":" + softSqLevel
                    + ",\"squelchOpen\":" + squelchOpen + ",\"monitor\":" + monitor
                    + ",\"record\":" + hist + ",\"scanning\":" + scanning
                    + ",\"holding\":" + holding + ",\"reportsRx\":" + svc.rxReportsReception()
                    + ",\"zone\":" + WebServer.quote(zone) + "}");
        }
        @Override public void onCaption(boolean on, String level, String trigger) {
            // The keys differ from the parameter names: level is sent as "live" and trigger as
            // "sentence".
            pub("caption", "{\"enabled\":" + on + ",\"live\":" + WebServer.quote(level)
                    + ",\"sentence\":" + WebServer.quote(trigger) + "}");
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

    private static final int[] VFO_STEPS = { 5000, 6250, 10000, 12500, 25000 };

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

}
