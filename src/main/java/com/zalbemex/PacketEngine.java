/*
 * The packet side of the radio service. The service hands it every block of received 8 kHz audio
 * (onRxAudio) and every frame the kv4p firmware decoded (firmwareFrame); the engine runs the AFSK
 * decoders over StreamWindows runs, merges both frame sources, and then logs, stores, answers,
 * digipeats, gates and passes frames on to the KISS client, the terminal session and the range and
 * finder taps. The same audio feeds the DTMF, SAME, text-mode and SSTV receivers. Everything it
 * sends becomes 8 kHz audio that goes back to the service through Host.transmit, after the
 * channel has been clear. Decoding runs on one worker thread, sending on another, timers on a
 * third; listeners of the screens are called on the main thread.
 */
package com.zalbemex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.solravio.CwDecoder;
import com.solravio.DtmfRemote;
import com.solravio.Psk31;
import com.solravio.Rtty;
import com.zalbemex.radio.i18n.Msg;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.pkt.AFSKDecoder;
import com.zalbemex.radio.pkt.AFSKDecoderIQ;
import com.zalbemex.radio.pkt.AFSKGenerator;
import com.zalbemex.radio.pkt.APRSPacketDecoder;
import com.zalbemex.radio.pkt.AprsExtras;
import com.zalbemex.radio.pkt.AprsIsClient;
import com.zalbemex.radio.pkt.AprsTally;
import com.zalbemex.radio.pkt.Ax25;
import com.zalbemex.radio.pkt.Ax25Session;
import com.zalbemex.radio.pkt.ChannelBusy;
import com.zalbemex.radio.pkt.CwGate;
import com.zalbemex.radio.pkt.DTMFDecoder;
import com.zalbemex.radio.pkt.FrameMerge;
import com.zalbemex.radio.pkt.KissTnc;
import com.zalbemex.radio.pkt.PacketStore;
import com.zalbemex.radio.pkt.RangeFrame;
import com.zalbemex.radio.pkt.SAMEDecoder;
import com.zalbemex.radio.pkt.SSTVEncoder;
import com.zalbemex.radio.pkt.SSTVImageDecoderIQ;
import com.zalbemex.radio.pkt.SSTVMode;
import com.zalbemex.radio.pkt.SSTVVISDetector;
import com.zalbemex.radio.pkt.SSTVVISResult;
import com.zalbemex.radio.pkt.SstvContinuous;
import com.zalbemex.radio.pkt.StreamWindows;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Turns received audio blocks and firmware frames into deduplicated AX.25 frames and fans each one
 * out, and turns every outgoing item into 8 kHz audio queued for the radio. Each audio block is
 * copied and handled on the rx executor, where the busy detector, StreamWindows and the DTMF,
 * SAME, Morse, text and SSTV receivers take what they need. AFSK hits pass a five-second duplicate
 * check and FrameMerge before heard() hands them to KISS, the taps, the terminal session, the
 * iGate, the digipeater and aprs(). Outgoing info goes through sendInfo and sendFrame, which build
 * the frame and its lead; sendAudio then waits on the tx executor for ChannelBusy to report a
 * clear channel before Host.transmit. A one-second tick drives session timers, merge expiry and
 * the position, APRS-IS and telemetry beacons, while APRS-IS lines re-enter through
 * diagServerLine. Settings are read from the "packet" SharedPreferences at each use.
 */
public final class PacketEngine {

    /** Text modes by number: 0 off, 1 RTTY, 2 PSK31. */
    public static final String[] TEXT_MODES = {"", "RTTY", "PSK31"};
    /** Transmit lead lengths offered, ms; DEFAULT_LEAD_MS is the one set before any choice. */
    public static final int[] LEAD_CHOICES = {0, 150, 300, 500, 1000, 1500, 2000};
    /**
     * packetLeadMs falls back to this when "txLeadMs" was never written, and leadNames labels the
     * LEAD_CHOICES entry equal to it as the default.
     */
    static final int DEFAULT_LEAD_MS = 300;
    /** What the lead is made of: HDLC flags, a steady mark tone, or keyed silence. */
    public static final int[] LEAD_KINDS = {R.string.packet_lead_kind_flags, R.string.packet_lead_kind_tone,
            R.string.packet_lead_kind_silence};
    /**
     * Destination of every UI frame sendInfo builds, and of the TNC2 lines sent to APRS-IS; the
     * beacon log rows also record it as the addressee.
     */
    static final String TOCALL = "APZSDK";

    /**
     * Labels in LEAD_KINDS order, so an index into the result equals the packetLeadKind value (0
     * flags, 1 tone, 2 silence).
     */
    public static String[] leadKindNames() {
        String[] out = new String[LEAD_KINDS.length];
        for (int i = 0; i < out.length; i++) out[i] = Txt.s(LEAD_KINDS[i]);
        return out;
    }

    /**
     * One label per LEAD_CHOICES entry in the same order: 0 gives the "none" text, 300 gives the
     * default text with 300 filled in, and 150 gives plain "150 ms".
     */
    public static String[] leadNames() {
        String[] out = new String[LEAD_CHOICES.length];
        for (int i = 0; i < out.length; i++) {
            int ms = LEAD_CHOICES[i];
            out[i] = ms == 0 ? Txt.s(R.string.packet_lead_none)
                    : ms == DEFAULT_LEAD_MS ? Txt.s(R.string.packet_lead_default, ms) : ms + " ms";
        }
        return out;
    }

    public static String[] textModeNames() {
        // clone returns a new array, so a caller that writes into the result leaves TEXT_MODES
        // unchanged.
        return TEXT_MODES.clone();
    }

    /** Bench switch: gate every heard packet to APRS-IS, not only the ones APRS-IS rules allow. */
    public boolean benchIgate;

    /** What the service does for the engine. */
    public interface Host extends DtmfRemote.Actions {
        /**
         * Keys the transmitter on the current channel at the given power (1 high, 0 low), plays the
         * 8 kHz mono audio and unkeys; runs onSent (if any) once the audio has gone out. Returns
         * null when it went out, else why not. Called on the engine's send thread; may block.
         */
        String transmit(short[] pcm, int power, Runnable onSent);

        /** Whether the current channel is analog FM, which every packet mode needs. */
        boolean analogChannel();

        /** Receiver signal now, dBm; -999 when unknown. */
        int rssi();

        /** Last known own position, or null. */
        Location location();

        /** The current channel's number and name, for the DTMF log. */
        int channelNumber();

        String channelName();

        /**
         * Every call from this class passes the tag "pkt".
         */
        void history(String tag, Msg m);

        /** A notice for the user on the packet notification channel. */
        void notify(Msg title, String text);

        /** Starts a new counting period for the mode screens (reset of the APRS counters). */
        void markModeStart();

        /** Why clearing logs or counters is refused (managed mode), or null when allowed. */
        default String clearRefused() {
            return null;
        }

        /** Shortest lead the radio needs before audio reaches the air, ms. */
        default int leadFloorMs() {
            return 0;
        }

        /** Longest transmission allowed, s; 0 for no limit. */
        default int txLimitSeconds() {
            return 0;
        }

        /** The current channel is on the APRS frequency, where passive mode 1 decodes. */
        default boolean aprsChannel() {
            return false;
        }

        /** An ISS SSTV pass is being tracked (it forces the continuous Robot 36 decoder). */
        default boolean issSstv() {
            return false;
        }
    }

    /** A frame heard (either source), without FCS. */
    public interface FrameTap {
        /**
         * Called on the rx thread from heard() before the terminal and APRS filters, so a tap
         * receives every frame that passed the merge, APRS or not.
         */
        void frame(byte[] frame);
    }

    public interface SstvListener {
        /**
         * Invoked on the main thread through sstvPost; preview is null for the status-only post
         * from setSstvRx, and finished is true only for the post from sstvSave.
         */
        void update(Msg status, Bitmap preview, int lines, int totalLines, boolean finished);
    }

    public interface TextListener {
        /**
         * Receives the whole received text and the current status on each post, not just the
         * change.
         */
        void update(String text, String status);
    }

    /**
     * Every decoder, generator and buffer size here assumes 8000 samples a second: RATE / 10 is
     * 800 samples, or 100 ms.
     */
    private static final int RATE = 8000;

    private final Context ctx;
    private final Host host;
    private final SharedPreferences prefs;
    private final PacketStore store;
    private final KissTnc kiss = new KissTnc();
    private final PacketLevel level = new PacketLevel();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so audio blocks, firmware frames, diagHeard frames and SSTV resets are
     * processed one at a time in the order they were queued.
     */
    private final ExecutorService rx = Executors.newSingleThreadExecutor(r -> new Thread(r, "packet-rx"));
    /**
     * Also a single thread: each send waits here for a clear channel and for transmit to return,
     * so later sends queue behind it.
     */
    private final ExecutorService tx = Executors.newSingleThreadExecutor(r -> new Thread(r, "packet-tx"));
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(
            r -> new Thread(r, "packet-timer"));
    /**
     * Hands window() stretches of the buffered audio; setMonitoring(false) clears it.
     */
    private final StreamWindows windows = new StreamWindows(this::window);
    private final AFSKDecoder afsk = new AFSKDecoder(RATE);
    private final AFSKDecoderIQ afskIq = new AFSKDecoderIQ(RATE);
    private final ChannelBusy busy = new ChannelBusy();
    /**
     * Compares frames from the firmware (FW) and from the software decoders (SD); arrive returns
     * true for the one to pass on, and tick calls expire every second.
     */
    private final FrameMerge merge = new FrameMerge(null);
    private final DTMFDecoder dtmf;
    private final SAMEDecoder same;
    private final DtmfRemote remote;
    /** Morse decoding, paused while packet tones are on the channel. */
    private final CwGate cw = new CwGate(new CwDecoder((text, hz, wpm) -> {
        // Whitespace-only decodes are dropped; the tone frequency is rounded to whole hertz for
        // the history line.
        if (!text.trim().isEmpty())
            host().history("pkt", Msg.of(R.string.packet_morse_heard, text.trim(), (int) Math.round(hz), wpm));
    }, true));
    private final Random random = new Random();
    /** Frames of the last few seconds, to pass each on once though windows overlap. */
    private final List<byte[]> recent = new ArrayList<>();
    private final List<Long> recentAt = new ArrayList<>();
    /** What digipeat sent in the last 30 s, by source, destination and info, to send each once. */
    private final Map<String, Long> repeated = new LinkedHashMap<>();

    /**
     * Volatile because the service threads set these while the rx thread reads them for every
     * block.
     */
    private volatile boolean monitoring, sstvRx;
    private volatile FrameTap rangeTap, finderTap;
    /**
     * Assigned only in the synchronized isStart and isStop; other readers copy it to a local first
     * so a concurrent stop cannot null it between the check and the use.
     */
    private AprsIsClient is;
    /**
     * msgId starts at (epoch seconds mod 900) + 1, so in 1..900, making a restart less likely to
     * reuse the ids of the previous run.
     */
    private int gatedToRf, msgId = (int) (System.currentTimeMillis() / 1000 % 900) + 1, telemetrySeq;
    private long lastBeacon, lastIsBeacon, lastTelemetry;
    /**
     * Written by the sensor callback; stays 0 until the first reading, and sendWeather refuses
     * while it is not above 0.
     */
    private float pressureHpa;
    private SensorEventListener baroListener;

    /**
     * Opens the prefs and store, wires the DTMF, SAME and remote-control handlers, registers the
     * barometer if present and starts the one-second tick, so the engine is fully running once the
     * constructor returns.
     */
    public PacketEngine(Context context, Host host) {
        this.ctx = context.getApplicationContext();
        this.host = host;
        prefs = ctx.getSharedPreferences("packet", Context.MODE_PRIVATE);
        store = new PacketStore(ctx);
        remote = new DtmfRemote(host);
        // Single keys are ignored; only completed sequences reach dtmfHeard.
        dtmf = new DTMFDecoder(RATE, false, new DTMFDecoder.Listener() {
            public void onDigit(char key) {
            }

            public void onSequence(String seq, long start, long end) {
                dtmfHeard(seq);
            }
        });
        same = new SAMEDecoder(RATE, false, new SAMEDecoder.Listener() {
            // Every SAME message and end-of-message is stored; only a non-EOM message raises a car
            // alert, named by eventName or by the raw event code when the name is empty.
            public void onMessage(SAMEDecoder.Message m) {
                store.alert(m.event, m.summary(), m.raw, m.eom);
                if (!m.eom) CarMessages.alert(ctx, m.eventName.isEmpty() ? m.event : m.eventName, m.summaryMsg().text());
                host.history("pkt", m.eom ? Msg.of(R.string.packet_same_event_eom)
                        : Msg.of(R.string.packet_same_event_alert, m.summaryMsg()));
            }

            public void onAttentionTone(boolean on) {
                if (on) host.history("pkt", Msg.of(R.string.packet_same_event_attention));
            }
        });
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        Sensor baro = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
        // The listener is kept in baroListener so shutdown can unregister it; without a pressure
        // sensor it stays null and pressureHpa stays 0.
        if (baro != null) sm.registerListener(baroListener = new SensorEventListener() {
            public void onSensorChanged(SensorEvent e) {
                pressureHpa = e.values[0];
            }

            public void onAccuracyChanged(Sensor s, int a) {
            }
        }, baro, SensorManager.SENSOR_DELAY_NORMAL);
        // Fixed delay starts each tick one second after the previous one finishes, so a slow tick
        // delays the next instead of stacking runs.
        timer.scheduleWithFixedDelay(this::tick, 1, 1, TimeUnit.SECONDS);
    }

    /**
     * The CwGate callback in the field initializer reads the host through this method; naming the
     * blank final field there directly would not compile, since the constructor has not yet
     * assigned it.
     */
    private Host host() {
        return host;
    }

    // ------------------------------------------------------------------ settings and identity

    public SharedPreferences prefs() {
        return prefs;
    }

    /** Takes in what the settings sheet or the web wrote to the prefs. */
    public void applySettings() {
        if (is != null) {
            isStop();
            isStart();
        }
        if (kiss.isActive() && kiss.port() != kissPort()) {
            kissStop();
            kissStart();
        }
    }

    public boolean callsignSet() {
        return Station.callsignSet(ctx);
    }

    public String callsign() {
        return Station.callsign(ctx);
    }

    public String myCall() {
        return Station.withSsid(ctx);
    }

    public int ssid() {
        return Station.ssid(ctx);
    }

    public String comment() {
        return prefs.getString("comment", "");
    }

    public String[] path() {
        // " wide1-1 , wide2-2 " becomes {"WIDE1-1", "WIDE2-2"}; a blank pref gives an empty path,
        // so frames go out direct.
        String p = prefs.getString("path", "WIDE1-1,WIDE2-1").trim();
        return p.isEmpty() ? new String[0] : p.toUpperCase(Locale.US).split("\\s*,\\s*");
    }

    public List<String> groups() {
        List<String> out = new ArrayList<>();
        // Splits on commas or whitespace, so "club, net" gives CLUB and NET; the empty pieces a
        // leading separator or blank pref leave are skipped.
        for (String g : prefs.getString("groups", "").toUpperCase(Locale.US).split("[,\\s]+"))
            if (!g.isEmpty()) out.add(g);
        return out;
    }

    public boolean autoAckAllowed() {
        return callsignSet();
    }

    public boolean autoAck() {
        // Requires a callsign as well as the pref, because an ack goes out under our call.
        return autoAckAllowed() && prefs.getBoolean("autoAck", false);
    }

    public boolean digipeat() {
        return prefs.getBoolean("digipeat", false);
    }

    public int autoBeacon() {
        return prefs.getInt("autoBeacon", 0);
    }

    public int beaconMin() {
        // Floored at 1, so a stored 0 or negative value cannot make the auto beacon fire every
        // second.
        return Math.max(1, prefs.getInt("beaconMin", 30));
    }

    public boolean telemetryOn() {
        return prefs.getBoolean("telemetry", false);
    }

    public boolean weatherOn() {
        return prefs.getBoolean("weather", false);
    }

    public boolean hasBarometer() {
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_PRESSURE) != null;
    }

    public boolean txIgate() {
        return prefs.getBoolean("txIgate", false);
    }

    public int gatedToRfCount() {
        return gatedToRf;
    }

    /** Decoding on the working channel when not monitoring: 0 none, 1 flagged channels, 2 every. */
    public int passiveMode() {
        return prefs.getInt("passive", 1);
    }

    public int dataTxPower() {
        return prefs.getInt("txPower", 1);
    }

    public int packetLeadMs() {
        return prefs.getInt("txLeadMs", DEFAULT_LEAD_MS);
    }

    public int packetLeadKind() {
        // Clamped to 0..2 so a stored out-of-range value cannot index past LEAD_KINDS or pick an
        // unknown lead.
        return Math.max(0, Math.min(LEAD_KINDS.length - 1, prefs.getInt("txLeadKind", 0)));
    }

    public int packetLeadFloorMs() {
        // Taken from the host each time; sendFrame uses the larger of this and the user's lead.
        return host.leadFloorMs();
    }

    public boolean dtmfEnabled() {
        return prefs.getBoolean("dtmf", true);
    }

    public boolean wxEnabled() {
        return prefs.getBoolean("wx", true);
    }

    public boolean cwEnabled() {
        return prefs.getBoolean("cw", true);
    }

    public boolean cwIdEnabled() {
        return prefs.getBoolean("cwId", false);
    }

    public boolean remoteOn() {
        return prefs.getBoolean("remote", false);
    }

    public String remotePin() {
        return prefs.getString("remotePin", "");
    }

    public int kissPort() {
        return prefs.getInt("kissPort", 8001);
    }

    public String isServer() {
        return prefs.getString("isServer", "rotate.aprs2.net");
    }

    public int isPort() {
        return prefs.getInt("isPort", 14580);
    }

    public int isBeaconMin() {
        return prefs.getInt("isBeaconMin", 0);
    }

    /** The engine's level of the last decoded packet, for the service's packetLevel(). */
    public PacketLevel level() {
        return level;
    }

    // ------------------------------------------------------------------ store and counters

    public PacketStore store() {
        return store;
    }

    public AprsTally tally(long since) {
        return store.tally(since);
    }

    /** Restarts the counting period; null when done, else why not. */
    public String resetStats() {
        String no = host.clearRefused();
        // The counting period is restarted only when the host allows clearing; the refusal text is
        // returned unchanged.
        if (no == null) host.markModeStart();
        return no;
    }

    /** Deletes the message log rows; -1 when refused. */
    public int clearMessages() {
        return host.clearRefused() != null ? -1 : store.clearMessages();
    }

    public List<PacketStore.LogEntry> bulletins(int limit) {
        // Scans the newest 500 APRS log rows and keeps at most limit rows addressed to a "BLN"
        // name, in the order aprsLog returns them.
        List<PacketStore.LogEntry> out = new ArrayList<>();
        for (PacketStore.LogEntry e : store.aprsLog(500))
            if (e.to != null && e.to.startsWith("BLN") && out.size() < limit) out.add(e);
        return out;
    }

    // ------------------------------------------------------------------ modes

    public boolean monitoring() {
        return monitoring;
    }

    /** The service's APRS monitor went on or off (it tunes the radio). */
    public void setMonitoring(boolean on) {
        monitoring = on;
        // Turning the monitor off clears the window buffer.
        if (!on) windows.clear();
    }

    public boolean sstvRx() {
        return sstvRx;
    }

    /** The service's SSTV receiver went on or off. */
    public void setSstvRx(boolean on) {
        sstvRx = on;
        // The reset and status change run on the rx thread, where sstvAudio touches the same SSTV
        // decoder fields.
        rx.execute(() -> {
            sstvReset();
            sstvStatus = on ? Msg.of(sstvUsingContinuous() ? R.string.packet_sstv_listening_continuous
                    : R.string.packet_sstv_listening_vis) : Msg.of(R.string.packet_sstv_idle);
            sstvPost(null, 0, 0, false);
        });
    }

    /** Whether AFSK decoding runs: monitor, KISS, a tap, or passive decoding on this channel. */
    private boolean afskWanted() {
        // Checked per audio block; && binds tighter than ||, so passive mode 1 counts only while
        // the host reports the APRS channel.
        return monitoring || kiss.isActive() || rangeTap != null || finderTap != null
                || terminal != null || passiveMode() == 2 || passiveMode() == 1 && host.aprsChannel();
    }

    public KissTnc kiss() {
        return kiss;
    }

    /** Starts the KISS TNC on 127.0.0.1; null when it started, else why not. */
    public String kissStart() {
        // Frames from the KISS client arrive without FCS; they get one and take the normal lead
        // and clear-channel path.
        return kiss.start(kissPort(), frame -> sendFrame(withFcs(frame), null));
    }

    public void kissStop() {
        kiss.stop();
    }

    public void setRangeTap(FrameTap tap) {
        rangeTap = tap;
    }

    public void setFinderTap(FrameTap tap) {
        finderTap = tap;
    }

    public void shutdown() {
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        // Unregisters the barometer first, then stops KISS and APRS-IS; shutdownNow interrupts a
        // send waiting in awaitClear, which sendAudio answers by skipping the transmit.
        if (sm != null && baroListener != null) sm.unregisterListener(baroListener);
        kiss.stop();
        isStop();
        timer.shutdownNow();
        rx.shutdownNow();
        tx.shutdownNow();
        store.close();
    }

    // ------------------------------------------------------------------ receive

    /** A block of received audio, 16-bit little-endian mono at 8 kHz. */
    public void onRxAudio(byte[] pcm, int len) {
        // Copies only len bytes so the caller can reuse its buffer, and stamps the arrival time
        // here rather than when the rx thread gets to the block.
        byte[] copy = Arrays.copyOf(pcm, len);
        long now = System.currentTimeMillis();
        rx.execute(() -> {
            // The busy detector is fed every block whatever else is enabled, so sends keep waiting
            // for a clear channel with no decoder on.
            busy.feed(copy, copy.length, now);
            if (afskWanted()) windows.add(copy, copy.length, now);
            if (dtmfEnabled()) dtmf.processAudio(copy, copy.length);
            if (wxEnabled()) same.processAudio(copy, copy.length);
            if (cwEnabled()) cw.process(copy, copy.length, now);
            // textMode is read for each block, so switching modes affects the very next block.
            if (textMode == 1) rtty.process(copy, copy.length);
            if (textMode == 2) psk.process(copy, copy.length);
            if (sstvRx) sstvAudio(copy);
        });
    }

    /** The reception ended: what the decoders still hold is decoded now, not with the next one. */
    public void rxEnded() {
        long now = System.currentTimeMillis();
        rx.execute(() -> {
            // Each decoder gets its flush call on the rx thread, after any blocks still queued
            // ahead of it.
            windows.end(now);
            dtmf.flush();
            cw.flush();
        });
    }

    /** A frame the kv4p firmware decoded; it may carry its FCS, which is dropped here. */
    public void firmwareFrame(byte[] frame) {
        // The FCS is dropped on the caller's thread, but arrive runs on the rx thread so it is
        // ordered with the software decoder's frames.
        byte[] f = FrameMerge.withoutFcs(frame);
        rx.execute(() -> {
            if (merge.arrive(f, FrameMerge.FW, System.currentTimeMillis())) heard(f);
        });
    }

    private void window(short[] pcm, boolean partial, double offset) {
        // Both decoders run over the same window and their frames are pooled, then sorted by end
        // sample so they pass on in the order they were on the air.
        List<AFSKDecoder.Frame> found = new ArrayList<>(afsk.decode(pcm));
        found.addAll(afskIq.decode(pcm));
        found.sort((a, b) -> Integer.compare(a.end, b.end));
        long now = System.currentTimeMillis();
        for (AFSKDecoder.Frame f : found) {
            boolean dup = false;
            for (int i = 0; i < recent.size(); i++)
                dup |= now - recentAt.get(i) < 5000 && Arrays.equals(recent.get(i), f.data);
            if (dup) continue;
            recent.add(f.data);
            recentAt.add(now);
            // Keeps at most 20 recent frames; the oldest goes first, so a burst of more than 20
            // distinct frames can let an older one through a second time.
            if (recent.size() > 20) {
                recent.remove(0);
                recentAt.remove(0);
            }
            // Passed on only when FrameMerge reports it as the first copy from either source.
            if (merge.arrive(f.data, FrameMerge.SD, now)) heard(f.data);
        }
    }

    /** One frame from the air, without FCS: every consumer gets it here. */
    private void heard(byte[] f) {
        long now = System.currentTimeMillis();
        // Level, Morse pause, KISS and the taps come first, so they see every frame including
        // connected-mode traffic that the session consumes below.
        level.heard(host.rssi());
        cw.packetHeard(now);
        kiss.deliver(f);
        FrameTap t = rangeTap;
        if (t != null) t.frame(f);
        t = finderTap;
        if (t != null) t.frame(f);
        Ax25Session s = terminal;
        // A frame the terminal session takes is not checked as APRS, gated or digipeated.
        if (s != null && s.receive(f, now)) return;
        if (!Ax25.plausible(f)) return;
        APRSPacketDecoder.APRSPacket p = APRSPacketDecoder.decode(f);
        if (p == null) return;
        String tnc2 = Ax25.tnc2(f);
        AprsIsClient c = is;
        // The bench switch gates everything; otherwise shouldGate decides, and the history line is
        // written only when gate() accepted the line.
        if (c != null && (benchIgate || AprsIsClient.shouldGate(tnc2)) && c.gate(tnc2))
            host.history("pkt", Msg.of(R.string.packet_igate_gated, p.sourceCallsign));
        // digipeat gets the frame without FCS and appends a new one to its own modified copy.
        if (digipeat()) digipeat(f);
        aprs(p, false);
    }

    /** Logs, stores, answers and announces one APRS packet from the air or from APRS-IS. */
    private void aprs(APRSPacketDecoder.APRSPacket p, boolean fromIs) {
        // N0CALL with SSID 7 becomes "N0CALL-7"; SSID 0 leaves the bare call.
        String from = p.sourceCallsign + (p.sourceSSID != 0 ? "-" + p.sourceSSID : "");
        String shown = fromIs ? from + " (IS)" : from;
        String me = myCall();
        if (p.addressee != null) {
            // Ours when the addressee matches the full call with SSID, or the bare callsign once
            // one is set.
            boolean mine = p.addressee.equalsIgnoreCase(me) || callsignSet() && p.addressee.equalsIgnoreCase(callsign());
            if (p.ack || p.rej) {
                // Acks and rejects are logged with the message id as both text and id, and nothing
                // more happens for them.
                store.log(p.ack ? "ack" : "rej", shown, p.addressee, p.messageId, p.messageId, mine);
                return;
            }
            // A bulletin is any addressee starting "BLN"; a group is any name listed in the groups
            // pref.
            boolean group = p.addressee.startsWith("BLN") || groups().contains(p.addressee.toUpperCase(Locale.US));
            store.log("msg", shown, p.addressee, p.message, p.messageId, mine);
            if (mine) {
                // Ack only messages from RF that carry an id while auto-ack is on; the ack-tx row
                // is logged only when sendInfo queued the ack.
                if (p.messageId != null && autoAck() && !fromIs
                        && sendInfo(Ax25.messageInfo(from, "ack" + p.messageId, 0), null) == null)
                    store.log("ack-tx", myCall(), from, p.messageId, p.messageId, false);
                host.notify(Msg.of(fromIs ? R.string.packet_is_notify_message : R.string.packet_aprs_notify_message, from),
                        p.message);
                CarMessages.aprs(ctx, from, p.message, fromIs);
            } else if (group) {
                host.notify(Msg.of(p.addressee.startsWith("BLN") ? R.string.packet_aprs_notify_bulletin
                        : R.string.packet_aprs_notify_group, from, p.addressee), p.message);
            }
            return;
        }
        // Packets the decoder could not make sense of are logged with their raw info and nothing
        // else.
        if (!p.isValid) {
            store.log("packet", shown, p.destination, p.rawInfo, null, false);
            return;
        }
        // Object wins over status, status over position: an APRS-IS status packet is logged as
        // "is-status", a plain RF position as "pos".
        String kind = p.objectFrom != null ? "object" : p.status != null ? "status" : p.hasPosition() ? "pos" : "packet";
        store.log(fromIs ? "is-" + kind : kind, shown, p.destination, APRSPacketDecoder.describe(p), null, false);
        // Only packets with a position update the station table that heardOnRf reads.
        if (p.hasPosition()) store.storeStation(p, System.currentTimeMillis());
    }

    /**
     * WIDEn-N and own-call digipeating: the first unused hop that names us or WIDEn with N left;
     * never our own packets, nor one sent on in the last 30 s.
     */
    private void digipeat(byte[] f) {
        // AX.25 addresses are 7 bytes: destination at 0, source at 7, hops from 14; bit 0 of the
        // last byte marks the final address and 0x80 on a hop marks it as already repeated.
        if (!callsignSet() || Ax25.addr(f, 7).equalsIgnoreCase(myCall())) return;
        int o = 14;
        // When the source carries the end bit the frame has no hops and the loop does not run.
        boolean last = (f[13] & 1) != 0;
        while (!last && o + 7 <= f.length) {
            last = (f[o + 6] & 1) != 0;
            // Hops already marked repeated are skipped to reach the first unused one.
            if ((f[o + 6] & 0x80) != 0) {
                o += 7;
                continue;
            }
            // Only the first unused hop decides: if it is neither our call nor a WIDE1-n or
            // WIDE2-n with n above 0, nothing is sent.
            String hop = Ax25.addr(f, o);
            byte[] out = f.clone();
            // n is the hop's SSID, bits 1 to 4 of its last byte.
            int n = (f[o + 6] >> 1) & 0x0F;
            if (hop.equalsIgnoreCase(myCall())) {
                // Our call as the hop: only the repeated bit is set and the SSID stays.
                out[o + 6] |= (byte) 0x80;
            } else if (hop.matches("WIDE[12]-\\d+") && n > 0) {
                // 0xE1 keeps bits 7 to 5 and the end bit and clears the SSID: WIDE2-2 goes out as
                // WIDE2-1 unmarked, and WIDE2-1 as SSID 0 with the repeated bit set.
                out[o + 6] = (byte) ((out[o + 6] & 0xE1) | ((n - 1) << 1) | (n == 1 ? 0x80 : 0));
            } else return;
            long now = System.currentTimeMillis();
            // Entries older than 30 s are pruned before the lookup, so the same packet may be
            // digipeated again after that.
            repeated.values().removeIf(at -> now - at >= 30000);
            // The key is the TNC2 text with everything from the first comma up to the colon
            // removed, e.g. "A>B,WIDE1-1:hi" becomes "A>B:hi", so copies via other paths count as
            // one.
            if (repeated.putIfAbsent(Ax25.tnc2(f).replaceFirst(",[^:]*", ""), now) != null) return;
            sendFrame(Ax25.appendFcs(out), null);
            // The log keeps the original source and destination with the modified TNC2 text.
            store.log("digi", Ax25.addr(f, 7), Ax25.addr(f, 0), Ax25.tnc2(out), null, false);
            return;
        }
    }

    // ------------------------------------------------------------------ transmit

    private static byte[] withFcs(byte[] frameNoFcs) {
        return Ax25.appendFcs(frameNoFcs);
    }

    /**
     * Returns the first refusal text: no callsign, then a non-analog channel.
     */
    private String txRefused() {
        if (!callsignSet()) return Txt.s(R.string.packet_err_callsign);
        if (!host.analogChannel()) return Txt.s(R.string.packet_err_analog);
        return null;
    }

    /** Sends an APRS info field from our call along the path; null when queued. */
    private String sendInfo(String info, Runnable onSent) {
        // The frame goes from our callsign and SSID to TOCALL with SSID 0 along path(); ISO-8859-1
        // gives one byte per char, and chars outside it become '?'.
        String no = txRefused();
        if (no != null) return no;
        sendFrame(Ax25.buildUiFrame(TOCALL, 0, callsign(), ssid(), path(),
                info.getBytes(StandardCharsets.ISO_8859_1)), onSent);
        return null;
    }

    /** Queues a frame with FCS: lead, AFSK, then the radio once the channel is clear. */
    private void sendFrame(byte[] frameWithFcs, Runnable onSent) {
        // The lead is the larger of the user's choice and the host floor. For flag leads the count
        // passed grows by one per 8 bit times at 1200 baud: 300 ms adds 300 * 1200 / 8 / 1000 =
        // 45, for 95 in all; tone and silence leads keep 50 and prepend the lead audio.
        int lead = Math.max(packetLeadMs(), packetLeadFloorMs()), kind = packetLeadKind();
        short[] body = AFSKGenerator.generateAFSKWithNRZI(frameWithFcs,
                kind == 0 ? 50 + lead * 1200 / 8 / 1000 : 50);
        short[] pcm = kind == 0 ? body : concat(leadAudio(kind, lead), body);
        sendAudio(pcm, onSent);
    }

    /** A steady mark tone or silence of the lead length. */
    private static short[] leadAudio(int kind, int ms) {
        // ms * 8 samples, e.g. 300 ms gives 2400; kind 1 fills them with a 1200 Hz sine at
        // amplitude 30000, and any other kind leaves them silent.
        short[] s = new short[ms * RATE / 1000];
        if (kind == 1) for (int i = 0; i < s.length; i++) s[i] = (short) (Math.sin(2 * Math.PI * 1200 * i / RATE) * 30000);
        return s;
    }

    private static short[] concat(short[] a, short[] b) {
        short[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private void sendAudio(short[] pcm, Runnable onSent) {
        // On the tx thread: awaitClear polls the busy detector with random waits bounded by the
        // 10_000 value, then the audio goes to the host; the caller already got its return value,
        // so a transmit error shows only in the history.
        tx.execute(() -> {
            try {
                ChannelBusy.awaitClear(now -> busy.busy(now), new ChannelBusy.Clock() {
                    public long now() {
                        return System.currentTimeMillis();
                    }

                    public void sleep(long ms) throws InterruptedException {
                        Thread.sleep(ms);
                    }
                }, random, 10_000);
                String err = host.transmit(pcm, dataTxPower(), onSent);
                if (err != null) host.history("pkt", Msg.of(R.string.packet_event_not_sent_analog, err));
            } catch (InterruptedException ignored) {
                // Interruption skips the transmit and restores the flag so shutdownNow can end the
                // thread.
                Thread.currentThread().interrupt();
            }
        });
    }

    private double[] position() {
        Location l = host.location();
        // Latitude, longitude and altitude in that order; sendWeather uses the altitude for the
        // sea-level correction.
        return l == null ? null : new double[]{l.getLatitude(), l.getLongitude(), l.getAltitude()};
    }

    private char symTable() {
        // An empty pref falls back to the same default as a missing one.
        String s = prefs.getString("symTable", "/");
        return s.isEmpty() ? '/' : s.charAt(0);
    }

    private char symCode() {
        String s = prefs.getString("symCode", "[");
        return s.isEmpty() ? '[' : s.charAt(0);
    }

    public String sendBeacon() {
        double[] p = position();
        // No fix, no beacon: the refusal comes before any frame is built.
        if (p == null) return Txt.s(R.string.packet_err_no_fix);
        String err = sendInfo(Ax25.positionInfo(p[0], p[1], symTable(), symCode(), comment()), null);
        if (err == null) {
            // lastBeacon is set only when the beacon was queued, so a manual beacon restarts the
            // auto-beacon interval.
            lastBeacon = System.currentTimeMillis();
            store.log("beacon", myCall(), TOCALL, comment(), null, false);
            host.history("pkt", Msg.of(R.string.packet_beacon_sent, String.join(",", path())));
        }
        return err;
    }

    public String sendTestBeacon(boolean withPosition) {
        String err = sendInfo(AprsExtras.testBeaconInfo(withPosition, symTable(), symCode()), null);
        if (err == null) host.history("pkt", Msg.of(R.string.packet_pkt_test_beacon_sent));
        return err;
    }

    public String sendMessage(String to, String text) {
        // The addressee is trimmed and upper-cased; the text must be non-blank and at most 67
        // chars.
        to = to == null ? "" : to.trim().toUpperCase(Locale.US);
        if (to.isEmpty() || text == null || text.trim().isEmpty()) return Txt.s(R.string.packet_err_addressee_text);
        if (text.length() > 67) return Txt.s(R.string.packet_err_message_long);
        // The id is taken before sendInfo, so a refused send still uses up a number.
        int id = nextId();
        String err = sendInfo(Ax25.messageInfo(to, text, id), null);
        if (err == null) {
            store.log("msg-tx", myCall(), to, text, String.valueOf(id), false);
            host.history("pkt", Msg.of(R.string.packet_aprs_event_sent, to, text));
        }
        return err;
    }

    /**
     * Synchronized because ids are taken for RF and APRS-IS sends from different threads; 5
     * becomes 6, and 99999 wraps to 1, so ids stay in 1..99999.
     */
    private synchronized int nextId() {
        msgId = msgId % 99999 + 1;
        return msgId;
    }

    public String sendObject(String name, boolean alive, double lat, double lon, String symbol2, String comment) {
        // The name must be 1 to 9 chars after trimming; the symbol is used only when exactly two
        // chars, otherwise '/' and '.'.
        if (name == null || name.trim().isEmpty() || name.trim().length() > 9) return Txt.s(R.string.packet_err_object_name);
        char t = symbol2 != null && symbol2.length() == 2 ? symbol2.charAt(0) : '/';
        char c = symbol2 != null && symbol2.length() == 2 ? symbol2.charAt(1) : '.';
        String err = sendInfo(AprsExtras.objectInfo(name, alive, lat, lon, t, c, comment, System.currentTimeMillis()), null);
        if (err == null) {
            store.log("object", myCall(), name.trim(), comment, null, false);
            host.history("pkt", Msg.of(alive ? R.string.packet_object_placed : R.string.packet_object_removed, name.trim()));
        }
        return err;
    }

    public String sendBulletin(int n, String text) {
        if (text == null || text.trim().isEmpty()) return Txt.s(R.string.packet_err_bulletin_empty);
        if (text.length() > 67) return Txt.s(R.string.packet_err_bulletin_long);
        // n is clamped to 0..9, so 12 addresses BLN9; bulletins carry no message id.
        String to = "BLN" + Math.max(0, Math.min(9, n));
        String err = sendInfo(Ax25.messageInfo(to, text, 0), null);
        if (err == null) {
            store.log("msg-tx", myCall(), to, text, null, false);
            host.history("pkt", Msg.of(R.string.packet_bulletin_sent, to));
        }
        return err;
    }

    public String sendTelemetry() {
        // The signal channel uses the last decoded packet's level, or -999 when no packet has been
        // heard.
        int signal = level.lastAt() > 0 ? level.lastDbm() : -999;
        android.content.Intent b = ctx.registerReceiver(null,
                new android.content.IntentFilter(android.content.Intent.ACTION_BATTERY_CHANGED));
        // Battery percent is level * 100 / scale with scale floored at 1: level 45 of 100 gives
        // 45; voltage arrives in mV and temperature in tenths of a degree.
        int pct = b == null ? 0 : b.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, 0) * 100
                / Math.max(1, b.getIntExtra(android.os.BatteryManager.EXTRA_SCALE, 100));
        double volts = b == null ? 0 : b.getIntExtra(android.os.BatteryManager.EXTRA_VOLTAGE, 0) / 1000.0;
        double temp = b == null ? 0 : b.getIntExtra(android.os.BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0;
        // The five channels in the order of EQNS, PARM and UNIT: battery %, volts, battery temperature, pressure, signal.
        int[] v = AprsExtras.telemetryValues(pct, volts, temp, pressureHpa, signal);
        // The sequence number is taken and advanced before sendInfo runs, so it moves on even when
        // the send is refused.
        String err = sendInfo(AprsExtras.telemetryInfo(telemetrySeq++, v), null);
        if (err != null) return err;
        // The addressee is our own call padded to 9 chars, e.g. "N0CALL-7" becomes "N0CALL-7 ".
        String me = String.format(Locale.US, "%-9s", myCall());
        // After the first report telemetrySeq is 1, so the definitions go with reports 0, 10, 20
        // and so on.
        if (telemetrySeq % 10 == 1)   // the channel names, units and scaling go out with every tenth report
            for (String spec : new String[]{AprsExtras.PARM, AprsExtras.UNIT, AprsExtras.EQNS})
                sendInfo(":" + me + ":" + spec, null);
        lastTelemetry = System.currentTimeMillis();
        host.history("pkt", pressureHpa > 0 ? Msg.of(R.string.packet_telemetry_sent_hpa, pressureHpa)
                : Msg.of(R.string.packet_telemetry_sent));
        return null;
    }

    public String sendWeather() {
        if (!hasBarometer()) return Txt.s(R.string.packet_err_no_barometer);
        double[] p = position();
        if (p == null) return Txt.s(R.string.packet_err_no_fix);
        // Checks run in order: barometer present, position known, then a pressure reading
        // received.
        if (pressureHpa <= 0) return Txt.s(R.string.packet_weather_not_sent);
        // Sea-level pressure is derived from the reading and the fix altitude.
        String err = sendInfo(AprsExtras.weatherInfo(p[0], p[1], AprsExtras.seaLevel(pressureHpa, p[2]), null), null);
        if (err == null) host.history("pkt", Msg.of(R.string.packet_weather_sent, AprsExtras.seaLevel(pressureHpa, p[2])));
        return err;
    }

    /** Sends our call in Morse at 20 wpm, 700 Hz. */
    public String sendCwId() {
        String no = txRefused();
        // A refusal from txRefused is replaced by the Morse-specific text, whichever check failed.
        if (no != null) return Txt.s(R.string.packet_morse_err_analog);
        sendAudio(com.zalbemex.radio.coverage.Morse.pcm(myCall(), 20, 700), null);
        host.history("pkt", Msg.of(R.string.packet_morse_sent, myCall()));
        return null;
    }

    /**
     * The 4 by 4 keypad read row by row: key index i uses row tone i / 4 and column tone i % 4, so
     * '5' (index 5) pairs 770 Hz with 1336 Hz.
     */
    private static final String DTMF_KEYS = "123A456B789C*0#D";
    private static final int[] DTMF_ROW = {697, 770, 852, 941}, DTMF_COL = {1209, 1336, 1477, 1633};

    /** Sends the keys as DTMF, 100 ms tone and 100 ms gap each. */
    public String sendDtmf(String keys) {
        String k = keys == null ? "" : keys.trim().toUpperCase(Locale.US);
        if (k.isEmpty() || !k.matches("[0-9A-D*#]+")) return Txt.s(R.string.packet_dtmf_err_chars);
        if (!host.analogChannel()) return Txt.s(R.string.packet_dtmf_err_analog);
        // One 200 ms slot per key plus one: 100 ms of silence leads, then key n sounds at samples
        // 800 + 1600n for 800 samples. "12" gives 4800 samples, 0.6 s.
        short[] pcm = new short[RATE / 5 * (k.length() + 1)];
        for (int n = 0; n < k.length(); n++) {
            int i = DTMF_KEYS.indexOf(k.charAt(n));
            double r = 2 * Math.PI * DTMF_ROW[i / 4] / RATE, c = 2 * Math.PI * DTMF_COL[i % 4] / RATE;
            for (int s = 0; s < RATE / 10; s++)
                pcm[RATE / 10 + n * RATE / 5 + s] = (short) (12000 * (Math.sin(r * s) + Math.sin(c * s)));
        }
        sendAudio(pcm, null);
        host.history("pkt", Msg.of(R.string.packet_dtmf_sent, k));
        return null;
    }

    public String sendSstv(Bitmap bmp, int vis) {
        if (bmp == null) return Txt.s(R.string.packet_sstv_err_no_picture);
        if (!SSTVEncoder.isSupported(vis)) return Txt.s(R.string.packet_sstv_err_unsupported, vis);
        if (!host.analogChannel()) return Txt.s(R.string.packet_sstv_err_analog);
        int limit = host.txLimitSeconds();
        // The duration check runs only when the host sets a limit; e.g. a limit of 120 refuses any
        // mode longer than 120000 ms.
        if (limit > 0 && SSTVEncoder.durationMs(vis) > limit * 1000)
            return Txt.s(R.string.packet_sstv_err_too_long, SSTVEncoder.label(vis), limit);
        // An ARGB_8888 copy is taken so later changes to the caller's bitmap cannot alter the
        // picture being sent.
        Bitmap copy = bmp.copy(Bitmap.Config.ARGB_8888, false);
        // Encoding runs on the tx thread instead of the caller's, and its sendAudio queues the
        // transmit behind whatever is waiting there.
        tx.execute(() -> sendAudio(SSTVEncoder.encode(copy, vis), null));
        host.history("pkt", Msg.of(R.string.packet_sstv_event_sent, SSTVEncoder.name(vis)));
        return null;
    }

    /** A range-test position beacon tagged with its sequence; onSent runs once it is on the air. */
    public String sendRangeBeacon(int seq, Runnable onSent) {
        double[] p = position();
        // Without a fix the beacon is a ">" status carrying the tagged comment; with one it is a
        // position report.
        String info = p == null ? ">" + RangeFrame.beaconComment(seq, null)
                : Ax25.positionInfo(p[0], p[1], symTable(), symCode(), RangeFrame.beaconComment(seq, null));
        return sendInfo(info, onSent);
    }

    public String sendRangeReply(String info, Runnable onSent) {
        String no = txRefused();
        if (no != null) return no;
        // The frame comes as RangeFrame builds it and goes straight to sendFrame, skipping
        // sendInfo's frame layout.
        sendFrame(RangeFrame.replyFrame(callsign(), ssid(), info), onSent);
        return null;
    }

    // ------------------------------------------------------------------ timers

    private void tick() {
        // Runs on the timer thread; every Throwable is swallowed because an exception escaping a
        // fixed-delay task would cancel all later ticks.
        try {
            long now = System.currentTimeMillis();
            Ax25Session s = terminal;
            if (s != null) s.tick(now);
            merge.expire(now);
            // Mode 1 beacons every beaconMin minutes, e.g. 30 gives 1,800,000 ms; lastBeacon is
            // set before sending so a beacon refused for no fix waits a full interval too.
            if (autoBeacon() == 1 && callsignSet() && now - lastBeacon > beaconMin() * 60_000L) {
                lastBeacon = now;
                sendBeacon();
            } else if (autoBeacon() == 2 && callsignSet()) {
                Location l = host.location();
                // Mode 2 lets the smart beacon decide from speed, converted from m/s to mph by
                // 2.23694, and bearing.
                if (l != null && smart.due(now, l.getSpeed() * 2.23694, l.getBearing())) sendBeacon();
            }
            AprsIsClient c = is;
            // The APRS-IS beacon needs a verified login and a non-zero interval; it goes as a TNC2
            // line with a TCPIP* path and uses "isComment", falling back to the RF comment.
            if (c != null && c.isVerified() && isBeaconMin() > 0 && now - lastIsBeacon > isBeaconMin() * 60_000L) {
                lastIsBeacon = now;
                double[] p = position();
                String cmt = prefs.getString("isComment", comment());
                if (p != null && c.send(myCall() + ">" + TOCALL + ",TCPIP*:" + Ax25.positionInfo(p[0], p[1], symTable(),
                        symCode(), cmt))) store.log("is-beacon", myCall(), TOCALL, cmt, null, false);
            }
            // Telemetry every 30 minutes, with a weather report after it when enabled.
            if (telemetryOn() && callsignSet() && now - lastTelemetry > 30 * 60_000L) {
                lastTelemetry = now;
                sendTelemetry();
                if (weatherOn()) sendWeather();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Keeps its state between ticks so turn and speed decisions can compare with the last beacon.
     */
    private final AprsExtras.SmartBeacon smart = new AprsExtras.SmartBeacon();

    // ------------------------------------------------------------------ APRS-IS

    public boolean isEnabled() {
        // True once isStart created the client, whether or not it has connected yet.
        return is != null;
    }

    /** Connects to APRS-IS; null when started, else why not. */
    public synchronized String isStart() {
        if (!callsignSet()) return Txt.s(R.string.packet_err_callsign_settings);
        // Refuses without a callsign; a second start while running is a no-op, and the passcode
        // defaults to "-1".
        if (is != null) return null;
        is = new AprsIsClient(isServer(), isPort(), myCall(), prefs.getString("isPasscode", "-1"), "SignalDeck",
                "m/50", new AprsIsClient.Listener() {
            // Only connections are logged, marked receive-only when the login is not verified.
            public void onStatus(String status, boolean connected) {
                AprsIsClient c = is;
                if (connected && c != null) host.history("pkt", Msg.of(c.isVerified() ? R.string.packet_is_connected
                        : R.string.packet_is_connected_rx_only, isServer()));
            }

            public void onServerLine(String line) {
                diagServerLine(line);
            }
        });
        is.start();
        return null;
    }

    public synchronized void isStop() {
        if (is != null) is.stop();
        is = null;
    }

    public String isStatus() {
        AprsIsClient c = is;
        return c == null ? Txt.s(R.string.packet_is_off) : c.lastStatus;
    }

    /** Sends a message over APRS-IS; null when it went out there. */
    public String isSendMessage(String to, String text) {
        AprsIsClient c = is;
        if (c == null || !c.isConnected()) return Txt.s(R.string.packet_is_err_send_failed);
        if (!c.isVerified()) return Txt.s(R.string.packet_is_err_not_verified);
        int id = nextId();
        if (!c.send(myCall() + ">" + TOCALL + ",TCPIP*:" + Ax25.messageInfo(to, text, id)))
            return Txt.s(R.string.packet_is_err_send_failed);
        store.log("msg-tx", myCall(), to.toUpperCase(Locale.US), text, String.valueOf(id), false);
        host.history("pkt", Msg.of(R.string.packet_is_event_sent, to, text));
        return null;
    }

    /** A TNC2 line from APRS-IS: logged as IS traffic, and gated to RF when it is a message for a station heard here. */
    public void diagServerLine(String line) {
        // Server comment lines start with '#' and are skipped; colon < gt also rejects lines with
        // no colon, since indexOf returns -1.
        if (line == null || line.startsWith("#")) return;
        int gt = line.indexOf('>'), colon = line.indexOf(':');
        if (gt <= 0 || colon < gt) return;
        String src = line.substring(0, gt);
        // hops[0] is the destination; the rest of the path is dropped when the frame is rebuilt
        // below.
        String[] hops = line.substring(gt + 1, colon).split(",");
        byte[] info = line.substring(colon + 1).getBytes(StandardCharsets.ISO_8859_1);
        int dash = src.indexOf('-');
        byte[] f;
        try {
            // The SSID keeps digits up to the first non-digit, so "N0CALL-9x" gives 9; a source
            // like "N0CALL-AB" fails to parse and the line is dropped.
            f = Ax25.buildUiFrame(hops[0], 0, dash > 0 ? src.substring(0, dash) : src,
                    dash > 0 ? Integer.parseInt(src.substring(dash + 1).replaceAll("\\D.*", "")) : 0, null, info);
        } catch (RuntimeException bad) {
            return;
        }
        // Drops the two FCS bytes buildUiFrame appended, so the decoder sees the same shape as a
        // frame from the air.
        APRSPacketDecoder.APRSPacket p = APRSPacketDecoder.decode(Arrays.copyOf(f, f.length - 2));
        if (p == null) return;
        // Gated to RF only for a message, not an ack or reject, to a station stored within the
        // last hour, and only when the third-party form could be built and sendInfo queued it;
        // otherwise it is logged as IS traffic.
        if (txIgate() && p.addressee != null && !p.ack && !p.rej && heardOnRf(p.addressee)) {
            String third = AprsExtras.thirdParty(line, myCall());
            if (third != null && sendInfo(third, null) == null) {
                gatedToRf++;
                store.log("igate-rf", src, p.addressee, p.message, p.messageId, false);
                return;
            }
        }
        aprs(p, true);
    }

    private boolean heardOnRf(String call) {
        // Checks the stations store.stations(200) returns; 3,600,000 ms is one hour since last
        // heard.
        for (PacketStore.Station s : store.stations(200))
            if (s.call.equalsIgnoreCase(call) && System.currentTimeMillis() - s.lastTs < 3_600_000L) return true;
        return false;
    }

    // ------------------------------------------------------------------ DTMF

    private void dtmfHeard(String seq) {
        // Every sequence is logged with the channel first; the remote handler then gets the PIN
        // and on switch, and a positive result names the command it ran.
        store.dtmf(seq, host.channelNumber(), host.channelName());
        host.history("pkt", Msg.of(R.string.packet_dtmf_heard, seq));
        int cmd = remote.handle(seq, remotePin(), remoteOn(), System.currentTimeMillis());
        if (cmd > 0) host.history("pkt", Msg.of(R.string.packet_dtmf_remote_command, DtmfRemote.commandName(cmd)));
    }

    public LinkedHashMap<String, String> dtmfSaved() {
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        try {
            // Stored as a JSON array of {name, code}; a malformed entry ends the loop, keeping
            // what was read before it, and a duplicate name keeps its later code.
            JSONArray a = new JSONArray(prefs.getString("dtmfSaved", "[]"));
            for (int i = 0; i < a.length(); i++)
                out.put(a.getJSONObject(i).getString("name"), a.getJSONObject(i).getString("code"));
        } catch (Exception ignored) {
        }
        return out;
    }

    /** Saves a named DTMF code; a null code deletes the name. */
    public void dtmfSave(String name, String code) {
        LinkedHashMap<String, String> m = dtmfSaved();
        // Replacing an existing name keeps its place, since a LinkedHashMap keeps the first
        // insertion order.
        if (code == null) m.remove(name);
        else m.put(name, code);
        JSONArray a = new JSONArray();
        try {
            for (Map.Entry<String, String> e : m.entrySet())
                a.put(new JSONObject().put("name", e.getKey()).put("code", e.getValue()));
        } catch (Exception ignored) {
        }
        prefs.edit().putString("dtmfSaved", a.toString()).apply();
    }

    // ------------------------------------------------------------------ terminal

    private volatile Ax25Session terminal;
    private boolean acceptConnections;
    /**
     * Capped at 20000 chars by transcriptLine.
     */
    private final StringBuilder transcript = new StringBuilder();
    /**
     * Null after a plain-text state change, so terminalStateMsg falls back to the disconnected
     * text.
     */
    private volatile Msg terminalMsg;

    public Ax25Session terminal() {
        return terminal;
    }

    private Ax25Session session() {
        if (terminal == null) {
            // Built with the callsign and SSID at first use; the same session stays for the
            // engine's life.
            terminal = new Ax25Session(callsign(), ssid(), new Ax25Session.Link() {
                public void send(List<byte[]> frames) {
                    // Each frame the session produces gets an FCS and joins the normal send queue
                    // with lead and clear-channel wait.
                    for (byte[] f : frames) sendFrame(withFcs(f), null);
                }

                public void state(String text) {
                    terminalMsg = null;
                    transcriptLine("*** " + text);
                }

                public void state(Msg m) {
                    terminalMsg = m;
                    transcriptLine("*** " + m.text());
                    host.history("pkt", Msg.of(R.string.packet_term_event_state, m));
                }

                public void received(String text) {
                    transcriptLine(text);
                    // A notice is raised only while the session names a peer.
                    if (!terminal.peer().isEmpty())
                        host.notify(Msg.of(R.string.packet_term_notify_connection, terminal.peer()), text);
                }

                public boolean settled(long now) {
                    // The session counts the channel settled when the busy detector reports it
                    // clear.
                    return !busy.busy(now);
                }
            });
            terminal.setAcceptIncoming(acceptConnections);
        }
        return terminal;
    }

    private synchronized void transcriptLine(String line) {
        transcript.append(line).append('\n');
        // Keeps the newest 20000 chars: at 20050 the first 50 are deleted.
        if (transcript.length() > 20000) transcript.delete(0, transcript.length() - 20000);
    }

    public String terminalConnect(String call, String viaCsv) {
        String no = txRefused();
        if (no != null) return no;
        String c = call == null ? "" : call.trim().toUpperCase(Locale.US);
        // Calls are 1 to 6 letters or digits with an optional -0 to -99, e.g. "N0CALL-15"; the
        // same rule holds for each of at most 8 digipeaters.
        if (!c.matches("[A-Z0-9]{1,6}(-\\d{1,2})?")) return Txt.s(R.string.packet_term_err_callsign);
        String v = viaCsv == null ? "" : viaCsv.trim().toUpperCase(Locale.US);
        String[] digis = v.isEmpty() ? new String[0] : v.split("\\s*,\\s*");
        for (String d : digis) if (!d.matches("[A-Z0-9]{1,6}(-\\d{1,2})?")) return Txt.s(R.string.packet_term_err_digis);
        if (digis.length > 8) return Txt.s(R.string.packet_term_err_digis);
        // The session's state callback writes the "Connecting" line.
        session().connect(c, digis, System.currentTimeMillis());
        return null;
    }

    public String terminalSend(String text) {
        Ax25Session s = terminal;
        if (s == null || s.state() != Ax25Session.State.CONNECTED) return Txt.s(R.string.packet_term_err_not_connected);
        // A carriage return is added to each line before it goes to the session.
        s.sendText(text + "\r", System.currentTimeMillis());
        transcriptLine("> " + text);
        return null;
    }

    public void terminalDisconnect() {
        Ax25Session s = terminal;
        if (s != null) s.disconnect(System.currentTimeMillis());
    }

    public void setAcceptConnections(boolean on) {
        acceptConnections = on;
        // The session is created now so incoming connects can be answered, but only with a
        // callsign set.
        if (on && callsignSet()) session();
        Ax25Session s = terminal;
        if (s != null) s.setAcceptIncoming(on);
    }

    public boolean acceptConnections() {
        return acceptConnections;
    }

    public synchronized String transcriptText() {
        return transcript.toString();
    }

    public Msg terminalStateMsg() {
        Ax25Session s = terminal;
        Msg m = terminalMsg;
        // The last state message shows only while a session exists; otherwise the disconnected
        // text is returned.
        return m != null && s != null ? m : Msg.of(R.string.packet_ax25_disconnected);
    }

    public String terminalState() {
        return terminalStateMsg().text();
    }

    // ------------------------------------------------------------------ text modes

    private volatile int textMode, textTxMode = 1;
    private final StringBuilder textRx = new StringBuilder();
    private volatile Msg textStatus = Msg.of(R.string.packet_text_not_listening);
    private volatile TextListener textListener;
    /**
     * Both decoders call textChar from the rx thread inside their process calls.
     */
    private final Rtty rtty = new Rtty(this::textChar);
    private final Psk31 psk = new Psk31(this::textChar);

    /**
     * Each character posts a full update to the main thread.
     */
    private void textChar(char ch) {
        synchronized (textRx) {
            textRx.append(ch);
        }
        textPost();
    }

    public int textMode() {
        return textMode;
    }

    public void setTextMode(int mode) {
        // Clamped to 0..2, so 5 becomes PSK31; a non-zero receive mode also becomes the transmit
        // mode.
        textMode = Math.max(0, Math.min(2, mode));
        if (textMode > 0) textTxMode = textMode;
        textStatus = textMode == 0 ? Msg.of(R.string.packet_text_not_listening)
                : Msg.of(textMode == 1 ? R.string.packet_text_rtty_listening : R.string.packet_text_psk_listening);
        textPost();
    }

    public int textTxMode() {
        return textTxMode;
    }

    public void setTextTxMode(int mode) {
        // Any value other than 1 selects PSK31.
        textTxMode = mode == 1 ? 1 : 2;
    }

    public String textSend(String text) {
        if (text == null || text.trim().isEmpty()) return Txt.s(R.string.packet_err_nothing_to_send);
        if (!host.analogChannel()) return Txt.s(R.string.packet_text_err_analog);
        boolean rttyTx = textTxMode == 1;
        // RTTY text is upper-cased and sent on the RTTY decoder's mark frequency; PSK31 uses the
        // PSK decoder's frequency, so replies go out on the tones being received.
        sendAudio(rttyTx ? Rtty.encode(text.toUpperCase(Locale.US), rtty.markHz(), 1000)
                : Psk31.encode(text, psk.hz()), null);
        textStatus = Msg.of(rttyTx ? R.string.packet_text_rtty_sent : R.string.packet_text_psk_sent, text.length());
        synchronized (textRx) {
            // The sent text is echoed into the received text after "> ".
            textRx.append("\n> ").append(text).append('\n');
        }
        textPost();
        return null;
    }

    public void textClear() {
        synchronized (textRx) {
            textRx.setLength(0);
        }
        textPost();
    }

    public String textReceived() {
        synchronized (textRx) {
            return textRx.toString();
        }
    }

    public Msg textStatusMsg() {
        // While the active decoder is not locked its "looking" text overrides the stored status.
        if (textMode == 2 && !psk.locked()) return Msg.of(R.string.packet_text_psk_looking);
        return textMode == 1 && !rtty.locked() ? Msg.of(R.string.packet_text_rtty_looking) : textStatus;
    }

    public String textStatus() {
        return textStatusMsg().text();
    }

    public void setTextListener(TextListener l) {
        textListener = l;
    }

    private void textPost() {
        // Text and status are read when the post runs on the main thread, not when it was queued.
        main.post(() -> {
            TextListener l = textListener;
            if (l != null) l.update(textReceived(), textStatus());
        });
    }

    // ------------------------------------------------------------------ SSTV

    private volatile Bitmap sstvLast;
    /**
     * Volatile fields written on the rx thread and read by the screens.
     */
    private volatile Msg sstvStatus = Msg.of(R.string.packet_sstv_idle);
    private volatile int sstvLines, sstvTotal;
    private volatile boolean sstvDone;
    /** The views following the receiver, newest last: the SSTV screen, and the live sheet opened over it. */
    private final List<SstvListener> sstvListeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    private SstvContinuous continuous;
    /**
     * Two seconds of audio, 16000 samples, searched for a VIS header.
     */
    private final short[] visRing = new short[RATE * 2];
    /**
     * visFill is how many samples the ring holds; visSince counts samples since the last VIS
     * check.
     */
    private int visFill, visSince;
    private short[] visKeep = new short[0];
    private SSTVImageDecoderIQ image;
    private SSTVMode.Mode imageMode;
    private int imageSince, imageLines;
    private long lastLive;

    public Bitmap sstvLast() {
        return sstvLast;
    }

    public Msg sstvStatusMsg() {
        return sstvStatus;
    }

    public String sstvStatusText() {
        return sstvStatus.text();
    }

    /** {lines, total, 1 when finished}. */
    public int[] sstvProgress() {
        return new int[]{sstvLines, sstvTotal, sstvDone ? 1 : 0};
    }

    /** Adds a view to follow the receiver; null drops the newest, which gives the one before it back. */
    public void setSstvListener(SstvListener l) {
        // Views stack: null pops the newest, and removal on an empty list does nothing.
        if (l != null) sstvListeners.add(l);
        else if (!sstvListeners.isEmpty()) sstvListeners.remove(sstvListeners.size() - 1);
    }

    public boolean sstvContinuousMode() {
        return prefs.getBoolean("sstvContinuous", true);
    }

    public void setSstvContinuousMode(boolean on) {
        prefs.edit().putBoolean("sstvContinuous", on).apply();
        host.history("pkt", Msg.of(R.string.packet_sstv_mode_changed,
                Txt.s(on ? R.string.modes_sstv_dec_continuous : R.string.modes_sstv_dec_any)));
        if (sstvRx) setSstvRx(true);
    }

    public boolean sstvUsingContinuous() {
        // An ISS pass forces the continuous decoder whatever the pref says.
        return sstvContinuousMode() || host.issSstv();
    }

    private void sstvReset() {
        continuous = null;
        image = null;
        visFill = visSince = 0;
        visKeep = new short[0];
    }

    /** On the rx thread: one block of audio for whichever SSTV receiver is in use. */
    private void sstvAudio(byte[] pcm) {
        short[] s = new short[pcm.length / 2];
        // Little-endian: the low byte is masked, the high byte sign-extends through the shift;
        // bytes 0x34, 0x12 give 0x1234 and 0xFF, 0xFF give -1; an odd last byte is ignored.
        for (int i = 0; i < s.length; i++) s[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
        if (sstvUsingContinuous()) {
            if (continuous == null) continuous = new SstvContinuous(RATE, new SstvContinuous.Listener() {
                public void onLive(int[] argb, int w, int h, boolean locked, int lines) {
                    // Unlocked updates are dropped; counters and status update on every locked
                    // call, but a preview bitmap goes out at most once a second.
                    if (!locked) return;
                    sstvLines = lines;
                    sstvTotal = h;
                    sstvDone = false;
                    sstvStatus = Msg.of(R.string.packet_sstv_receiving_lines, "Robot 36", lines, h);
                    long now = System.currentTimeMillis();
                    if (now - lastLive < 1000) return;
                    lastLive = now;
                    sstvPost(Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888), lines, h, false);
                }

                public void onPicture(int[] argb, int w, int h, int lines, boolean complete) {
                    sstvSave(Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888), "Robot 36", lines, h, complete);
                }
            });
            continuous.process(s, s.length);
            return;
        }
        // An image is in progress: imageSince counts samples since the last new line and resets
        // whenever one arrives.
        if (image != null) {
            image.processChunk(s);
            imageSince += s.length;
            if (image.getProcessedLines() > imageLines) {
                imageLines = image.getProcessedLines();
                imageSince = 0;
                sstvLines = imageLines;
                sstvTotal = image.getTotalLines();
                sstvStatus = Msg.of(R.string.packet_sstv_receiving_lines, imageMode.name, imageLines, sstvTotal);
                long now = System.currentTimeMillis();
                // Previews are limited to one a second, except that the finishing update always
                // goes out.
                if (now - lastLive >= 1000 || image.isComplete()) {
                    lastLive = now;
                    sstvPost(image.getCurrentBitmap(), imageLines, sstvTotal, false);
                }
            }
            // Ends when the decoder reports completion or after three full line durations with no
            // new line; at least 12 lines are saved, and within 4 lines of the total counts as
            // complete, so 236 of 240 is complete.
            if (image.isComplete() || imageSince > 3 * imageMode.fullLineSamples(RATE)) {
                image.finalizeStreaming();
                if (image.getProcessedLines() >= 12)
                    sstvSave(image.getCurrentBitmap(), imageMode.name, image.getProcessedLines(), image.getTotalLines(),
                            image.getProcessedLines() >= image.getTotalLines() - 4);
                image = null;
                // After the image the receiver goes back to searching for a VIS header.
                sstvStatus = Msg.of(R.string.packet_sstv_rx_waiting_vis);
            }
            return;
        }
        // Looking for a VIS header: the last 2 s, checked every 0.5 s (blocks come in any size).
        int n = Math.min(s.length, visRing.length), drop = Math.max(0, visFill + n - visRing.length);
        System.arraycopy(visRing, drop, visRing, 0, visFill - drop);
        visFill -= drop;
        System.arraycopy(s, s.length - n, visRing, visFill, n);
        visFill += n;
        visSince += s.length;
        // Detection runs only on a full ring and at least 4000 new samples since the last try.
        if (visFill < visRing.length || visSince < RATE / 2) return;
        visSince = 0;
        SSTVVISResult r = new SSTVVISDetector(RATE).detectVIS(visRing);
        if (r == null) return;
        imageMode = SSTVMode.getModeByVIS(r.visCode);
        // An unknown VIS code only changes the status; the search continues.
        if (imageMode == null) {
            sstvStatus = Msg.of(R.string.packet_sstv_rx_unknown_mode, r.visCode);
            return;
        }
        host.history("pkt", Msg.of(R.string.packet_sstv_event_detected, imageMode.name));
        sstvStatus = Msg.of(R.string.packet_sstv_receiving_mode, imageMode.name);
        image = new SSTVImageDecoderIQ(imageMode, RATE);
        image.initStreaming();
        // Decoding starts half a second before the reported image start, clamped to the ring's
        // beginning, so the start of the picture is not cut off.
        image.processChunk(Arrays.copyOfRange(visRing, Math.max(0, r.imageStartSample - RATE / 2), visRing.length));
        imageLines = imageSince = 0;
        // Emptying the ring makes the next search start from fresh audio after this image.
        visFill = 0;
    }

    /** Saves a received picture under Downloads/DMR/SSTV and tells the screens and the user. */
    private void sstvSave(Bitmap b, String mode, int lines, int total, boolean complete) {
        // The mode name loses every non-alphanumeric char, "Robot 36" becoming "Robot36", then a
        // local timestamp and "_partial" for an incomplete picture.
        String name = "SSTV_" + mode.replaceAll("[^A-Za-z0-9]", "") + "_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + (complete ? "" : "_partial") + ".png";
        boolean saved;
        try {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DMR/SSTV");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                saved = b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            // A failed write leaves saved false; the picture is still shown and announced with the
            // unsaved text.
            saved = false;
        }
        sstvLast = b;
        sstvLines = lines;
        sstvTotal = total;
        sstvDone = true;
        sstvStatus = complete ? Msg.of(saved ? R.string.packet_sstv_picture_received : R.string.packet_sstv_picture_received_unsaved, mode)
                : Msg.of(saved ? R.string.packet_sstv_picture_partial : R.string.packet_sstv_picture_partial_unsaved, mode, lines, total);
        host.history("pkt", complete ? Msg.of(R.string.packet_sstv_event_received, mode)
                : Msg.of(R.string.packet_sstv_event_received_partial, mode, lines, total));
        host.notify(Msg.of(complete ? R.string.packet_sstv_notify_received : R.string.packet_sstv_notify_partial, mode), name);
        sstvPost(b, lines, total, true);
    }

    private void sstvPost(Bitmap preview, int lines, int total, boolean finished) {
        // The status is captured now on the calling thread, so the listeners get the status as of
        // this post.
        Msg status = sstvStatus;
        main.post(() -> {
            for (SstvListener l : sstvListeners) l.update(status, preview, lines, total, finished);
        });
    }

    // ------------------------------------------------------------------ diagnostics

    /** Sends one test item by name: beacon, test, telemetry, weather, cwid; returns the outcome. */
    public String diagSend(String what) {
        if (what == null) what = "";
        switch (what) {
            case "beacon":
                return sendBeacon();
            case "telemetry":
                return sendTelemetry();
            case "weather":
                return sendWeather();
            case "cwid":
                return sendCwId();
            default:
                // Any other name sends the test beacon with position; "status" sends it without.
                return sendTestBeacon(!what.equals("status"));
        }
    }

    /** Feeds a made-up position packet from this call, as if heard on the air. */
    public void diagHeard(String call) {
        if (call == null || call.isEmpty()) return;
        double[] p = position();
        // The SSID comes from after the last '-' with non-digits turned into '0', so "N0CALL-1x"
        // gives 10 and "N0CALL-A" gives 0; the position is ours or the test coordinates.
        byte[] f = Ax25.buildUiFrame(TOCALL, 0, call.replaceAll("-.*", ""), call.contains("-")
                        ? Integer.parseInt(call.replaceAll(".*-", "").replaceAll("\\D", "0")) : 0, null,
                Ax25.positionInfo(p == null ? AprsExtras.TEST_LAT : p[0], p == null ? AprsExtras.TEST_LON : p[1], '/', '>',
                        "diag").getBytes(StandardCharsets.ISO_8859_1));
        // The FCS is dropped and heard runs on the rx thread, so the frame reaches KISS, the taps,
        // the iGate, the digipeater and the log like a real one.
        rx.execute(() -> heard(Arrays.copyOf(f, f.length - 2)));
    }

    /** Sends a test beacon reps times with the given lead; returns what was queued. */
    public String diagLeadTest(int kind, int ms, int reps, String tag) {
        String no = txRefused();
        if (no != null) return no;
        for (int i = 0; i < Math.max(1, reps); i++) {
            byte[] f = Ax25.buildUiFrame(TOCALL, 0, callsign(), ssid(), path(),
                    (">" + (tag == null ? "lead" : tag) + " " + (i + 1)).getBytes(StandardCharsets.ISO_8859_1));
            // Uses ms exactly as given, without the host floor, with the same flag-count rule as
            // sendFrame; each frame's info is the tag and its number, e.g. ">lead 1".
            short[] body = AFSKGenerator.generateAFSKWithNRZI(f, kind == 0 ? 50 + ms * 1200 / 8 / 1000 : 50);
            sendAudio(kind == 0 ? body : concat(leadAudio(kind, ms), body), null);
        }
        return "queued " + reps + " × " + ms + " ms " + leadKindNames()[Math.max(0, Math.min(2, kind))];
    }
}
