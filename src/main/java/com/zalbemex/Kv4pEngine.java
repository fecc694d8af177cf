/*
 * Drives a handheld FM radio over a byte transport by keeping the full desired radio state in a
 * Kv4pLink and sending all of it for every change. Each write's sequence number is matched against
 * the appliedSequence in the radio's STATE reports. open() takes a transport from the supplier and
 * feeds its bytes into the link, whose decoded HELLO, STATE, audio, AX.25 and debug frames come
 * back through the inner Link class to onState and the host callbacks. Writes wait in pending by
 * sequence and are acked true when a report covers them, or false after ACK_MS or when the line
 * drops. A per-connection guard thread ticks the audio-loss meter, unkeys after a backstop and
 * pushes state again while idle, and awaitSeen lets callers block until a report arrives.
 */
package com.zalbemex;

import com.zalbemex.radio.kv4p.Kv4pBluetooth;
import com.zalbemex.radio.kv4p.Kv4pFrames;
import com.zalbemex.radio.kv4p.Kv4pLink;
import com.zalbemex.radio.kv4p.Kv4pTransport;
import com.zalbemex.radio.kv4p.LinkQuality;
import com.zalbemex.radio.pkt.Ax25;
import com.zalbemex.radio.pkt.FrameMerge;
import com.zalbemex.radio.region.Region;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The kv4p HT radio over a byte line (USB serial or Bluetooth). State is pushed by
 * the radio; every control goes out as the complete desired state through
 * {@link Kv4pLink}, and a write counts as applied once a STATE report carries its
 * sequence number.
 */
public final class Kv4pEngine implements ModuleEngine {

    /** Receives the decoded receive audio. Called on the reader thread, kept cheap. */
    public interface RxTap { void rx(short[] samples, int count); }

    /**
     * The profile supplies the transmit block, the RSSI step and offset, and the band edges used
     * when no HELLO gives a range.
     */
    private final DeviceProfile profile;
    private final RadioEngine.Events ev;
    /**
     * Asked once per open() for a new transport; a null answer makes open() throw.
     */
    private final Supplier<Kv4pTransport> lines;

    /**
     * Holds the desired radio state and its sequence numbers. It writes through out(), so frames
     * are dropped while no open line is set, and it reports decoded frames to the inner Link
     * class.
     */
    private final Kv4pLink link;
    /**
     * Null while closed or after the line is lost. Every user reads it once into a local, because
     * the reader and guard threads can clear it at any time.
     */
    private volatile Kv4pTransport line;

    public Kv4pEngine(DeviceProfile profile, RadioEngine.Events ev,
                      Supplier<Kv4pTransport> lines) {
        this.profile = profile;
        this.ev = ev;
        this.lines = lines;
        // Created once and reused across connections; open() and onLost() reset the link rather
        // than replacing it.
        this.link = new Kv4pLink(this::out, new Link());
    }

    // --- receive-audio meter: fed from the rx audio frames and ticked by the guard. ---
    private final LinkQuality quality = new LinkQuality();
    /** Percent of receive audio lost in the meter's window. */
    public int audioLossPct() { return quality.lossPct(); }
    /** True while the meter judges the receive audio as dropping out. */
    public boolean audioDropping() { return quality.bad(); }

    /** What the engine needs back from the session. */
    public interface Host {
        /** The radio's own PTT button went down or up. */
        void physicalPtt(boolean down);
        /** The line to the radio dropped. */
        void lost(String reason);
        /** A transmission we keyed was ended by the radio itself or by the key backstop. */
        void radioEndedTx(String why);
        /** Receive audio started or stopped dropping out. */
        default void linkQuality(boolean dropping, int lossPct, int gaps) {}
        /** An AX.25 frame the radio's firmware decoded. */
        default void firmwareFrame(byte[] frame) {}
        /** A firmware notice: {@link Kv4pEngine#FIRMWARE_OLD_AUDIO} when the receive audio
         *  is not 128-byte ADPCM blocks, {@link Kv4pEngine#FIRMWARE_NEWER_PROTOCOL} when the
         *  radio speaks a newer protocol version. */
        default void firmwareNotice(int what, int version) {}
        /** A HELLO the radio sent, to persist for later reuse. */
        default void rememberHello(byte[] hello) {}
        /** A previously remembered HELLO to reuse if the radio answers a probe. */
        default byte[] knownHello() { return null; }
    }

    /**
     * Copied into a local before each call, because setHost may swap or clear it from another
     * thread between the null check and the call.
     */
    private volatile Host host;
    public void setHost(Host h) { host = h; }
    /**
     * Fed on the reader thread for every decoded receive frame, so a slow tap stalls decoding of
     * the whole line.
     */
    private volatile RxTap rxTap;
    public void setRxTap(RxTap t) { rxTap = t; }

    public void log(String line) { ev.log(line); }

    // --- identity learned from HELLO/STATE ---
    private volatile Kv4pFrames.Hello hello;
    /**
     * The latest STATE report, also set from the state carried inside a HELLO. stateAt holds the
     * millis it arrived and is 0 until one arrives after open().
     */
    private volatile Kv4pFrames.DeviceState state;
    private volatile long helloAt, stateAt;
    /** True when a HELLO is expected (the line delivers one on connect, or the
     *  controller was restarted for it). */
    private volatile boolean helloExpected;
    /** Millis of our last unkey, and of the last unkey re-sent for a stray key. */
    private volatile long unkeyedAt, lastStrayUnkey;
    /** True once a state report showed the radio not transmitting after our unkey. */
    private volatile boolean txClearSinceUnkey = true;

    /** The module's CTCSS code for a tone, or 0 when it is not one of the 38 standard tones. */
    static int toneCode(int kind, int value) {
        // Example: a lookup result of 39 and one of 0 both become 0, which the channel write sends
        // as no tone; only 1 to 38 pass through.
        int code = Sa818Tones.toModule(kind, value);
        return code < 1 || code > 38 ? 0 : code;
    }
    public Kv4pLink link() { return link; }
    public Kv4pFrames.Hello hello() { return hello; }
    public Kv4pFrames.DeviceState state() { return state; }

    /** True when this engine rides Bluetooth (classic or LE) rather than USB. */
    public boolean onBluetooth() { return line instanceof Kv4pBluetooth; }
    /** True when the live link is Bluetooth LE specifically. */
    public boolean onBluetoothLe() {
        // Read once, so a concurrent close cannot send the instanceof test and the le() call to
        // different lines.
        Kv4pTransport t = line;
        return t instanceof Kv4pBluetooth && ((Kv4pBluetooth) t).le();
    }

    /**
     * txActive mirrors the radio's own report (transmitting flag or mode 0), not our key.
     * squelched starts true, so the first open report raises a status change.
     */
    private volatile boolean txActive;
    private volatile boolean squelched = true;
    /** Name of the line to the radio, or "none". */
    public String lineName() {
        Kv4pTransport l = line;
        return l == null ? "none" : l.name();
    }
    /** Bytes moved across the line: {rxBytes, txBytes}. */
    public long[] lineBytes() {
        Kv4pTransport l = line;
        // Two zeros when no line is set.
        return l == null ? new long[2] : l.byteCounts();
    }
    // {AX.25 frames, digital frames} received from the radio.
    private volatile long rxAx25Frames, rxDigitalFrames;
    /**
     * Returns a new array on each call. The two counters are read separately, so a frame arriving
     * between the reads can make the pair straddle it.
     */
    public long[] rxFrameCounts() { return new long[] { rxAx25Frames, rxDigitalFrames }; }
    /**
     * The last physical PTT state the radio reported; only changes are forwarded to the host.
     */
    private volatile boolean physPtt;
    /** Are WE holding the key. */
    public boolean keyed() { return keyedByUs; }
    /**
     * Set in ptt(true). Cleared by our unkey, the guard backstop, the radio ending the
     * transmission itself, or a lost line.
     */
    private volatile boolean keyedByUs;
    /** Why a keyup is refused outright, or null when transmitting is permitted. */
    public String txRefusal() {
        // The checks run in order, so a refused protocol hides every later reason. Example: a
        // HELLO with firmware 17, no feature 8 and no audio yet gives the waiting message; once
        // three ADPCM frames arrive, audioFormat becomes AUDIO_ADPCM and null is returned.
        if (refusedProtocol)
            return "kv4p protocol not supported";
        if (newerProtocol > 0)
            return "the radio's firmware speaks protocol " + newerProtocol
                    + ", newer than this SignalDeck: receive only until SignalDeck is updated";
        int fmt = audioFormat();
        if (fmt == AUDIO_OTHER)
            return "the radio's firmware is an older build (Opus audio): update its firmware";
        if (fmt != AUDIO_ADPCM && mayBeOldAudioBuild())
            return "checking the radio's audio format (an older firmware build is possible): transmit waits for its receive audio";
        return null;
    }
    /** Name of a firmware DEBUG level. */
    static String debugLevel(int level) {
        // Any level outside 2 to 5, including 0 and 1, is reported as info.
        switch (level) {
            case 5: return "trace";
            case 4: return "debug";
            case 3: return "warn";
            case 2: return "error";
            default: return "info";
        }
    }

    // internals
    private final ScheduledExecutorService timer =
            Executors.newSingleThreadScheduledExecutor(r -> {
                // The timer's single daemon thread only runs the expiry checks that expect()
                // schedules. It lives for the whole engine rather than for one connection, and it
                // never keeps the process alive.
                Thread t = new Thread(r, "kv4p-acks");
                t.setDaemon(true);
                return t;
            });
    /**
     * Keyed by sequence and guarded, together with sentAt, by its own monitor. The TreeMap keeps
     * sequences in ascending order, so answerPending walks them oldest first.
     */
    private final Map<Long, Integer> pending = new TreeMap<>();  // issued seq -> control code
    /**
     * Per control code: counts of sent, answered, refused and slow writes, plus latency sums.
     * Guarded by its own monitor, which is never taken while pending's monitor is held.
     */
    private final Map<Integer, RadioEngine.CommandStats> stats = new TreeMap<>();
    /** Issue time per pending seq, for per-control ack latency. */
    private final Map<Long, Long> sentAt = new HashMap<>();
    private volatile int lastRssi = -1;
    /**
     * Millis when pending went from empty to non-empty; 0 while nothing is pending.
     */
    private volatile long firstUnansweredAt;
    /**
     * Moved on each ptt write, each stray unkey and each idle refresh. The guard pushes the
     * desired state again once this is IDLE_REFRESH_MS old.
     */
    private volatile long lastActivity;
    private volatile long keyedAt;
    /** The sequence of our last channel write, and when a STATE report first showed it
     *  applied: RSSI is withheld for a short time after it. channelSeq 0 = none yet. */
    private volatile long channelSeq, channelAppliedAt;
    /**
     * A report gives fresh RSSI only when taken at least 90 ms after the radio applied the channel
     * write; queryRssi waits at most 400 ms for such a report.
     */
    static final long RSSI_FRESH_MS = 90, RSSI_WAIT_MS = 400;
    /**
     * Woken on every HELLO, every STATE and every unsupported-protocol frame; awaitSeen parks on
     * it.
     */
    private final Object seen = new Object();
    /**
     * One executor per connection, created by startGuard and shut down by stopGuard, both
     * synchronized on the engine.
     */
    private ScheduledExecutorService guard;

    /** Idle time after which the desired state is pushed again while not keyed. */
    static final long IDLE_REFRESH_MS = 5_000;
    /** The longest we hold the key before the guard unkeys. */
    static final long KEY_BACKSTOP_MS = 3 * 60 * 1000L;
    /** How long a probe waits for a state report. */
    static final long PROBE_MS = 1_500;
    /** The longest wait for a HELLO. */
    static final long HELLO_MS = 9_000;
    /** After our unkey, how long a reported transmission is still taken as its tail. */
    static final long UNKEY_GRACE_MS = 600;

    @Override public DeviceProfile profile() { return profile; }
    @Override public boolean isOpen() { Kv4pTransport t = line; return t != null && t.isOpen(); }

    /**
     * Runs on whichever thread called the link. A write error is logged, not thrown, so a failed
     * write shows up only as a missing ack that expires after ACK_MS.
     */
    private void out(byte[] frame) {
        Kv4pTransport t = line;
        if (t == null || !t.isOpen()) return;
        try { t.write(frame); } catch (IOException e) { ev.log("kv4p write: " + e.getMessage()); }
    }

    /**
     * Does nothing when a line is already open. Everything learned on the last connection is
     * cleared before the new line is published and opened, so no frame from the new line mixes
     * with an old HELLO, state, counter or pending write. Pending writes cleared here get no ack.
     */
    @Override
    public synchronized void open() throws IOException {
        if (isOpen()) return;
        Kv4pTransport t = lines.get();
        if (t == null) throw new IOException("no kv4p HT on the USB port (or no USB permission yet)");
        link.reset();
        hello = null; state = null; helloAt = 0; stateAt = 0;
        txActive = false; squelched = true; physPtt = false; keyedByUs = false;
        refusedProtocol = false; newerProtocol = 0; adpcmFrames = 0; otherFrames = 0;
        oldAudioNoticed = false;
        synchronized (pending) { pending.clear(); sentAt.clear(); }
        quality.reset();
        // Published before the transport opens; out() still drops writes until t.isOpen() is true.
        line = t;
        t.open(new Kv4pTransport.Listener() {
            // Incoming bytes go straight to the link decoder on the transport's reader thread,
            // which then calls the Link handlers below.
            public void bytes(byte[] b, int n) { link.feed(b, 0, n); }
            public void lost(String what) { onLost(what); }
            public void log(String line2) { ev.log(line2); }
        });
        ev.log("kv4p line open: " + t.name());
        // The guard starts only after the line is open; guardTick returns at once whenever
        // isOpen() is false.
        startGuard();
    }

    /** The key backstop, the idle refresh and the quality-meter clock. Lives with the connection. */
    private synchronized void startGuard() {
        // A second call keeps the existing guard, so repeated opens never stack guard threads.
        if (guard != null) return;
        guard = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread th = new Thread(r, "kv4p-tx-guard");
            th.setDaemon(true);
            return th;
        });
        // The first tick runs one second after start, and each later tick one second after the
        // previous one ends, so a slow tick delays the next rather than overlapping it.
        guard.scheduleWithFixedDelay(this::guardTick, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * shutdownNow interrupts a running tick; the next startGuard builds a new executor.
     */
    private synchronized void stopGuard() {
        ScheduledExecutorService g = guard;
        if (g != null) { g.shutdownNow(); guard = null; }
    }

    /**
     * One pass per second: it reports meter transitions to the log and the host, enforces the key
     * backstop, and otherwise pushes the desired state after IDLE_REFRESH_MS of quiet. While we
     * hold the key it never refreshes.
     */
    void guardTick() {
        try {
            if (!isOpen()) return;
            long now = System.currentTimeMillis();
            // tick returns NONE except when the meter's judgement changes, so the log and the host
            // hear each dropout start and end once.
            LinkQuality.Event ev2 = quality.tick(now);
            if (ev2 != LinkQuality.Event.NONE) {
                boolean drop = ev2 == LinkQuality.Event.BAD;
                Kv4pTransport l = line;
                ev.log("kv4p RX audio " + (drop ? "dropping out" : "whole again") + ": "
                        + quality.lossPct() + " % lost, " + quality.gaps()
                        + " pauses of 1 s or more in the last minute (" + (l != null ? l.name() : "no line") + ")");
                Host h = host;
                if (h != null) h.linkQuality(drop, quality.lossPct(), quality.gaps());
            }
            if (keyedByUs) {
                // A keyedAt of 0 skips the check. Example: keyed at t, the tick at t+180001 ms is
                // past KEY_BACKSTOP_MS (180000) and unkeys; a tick at exactly t+180000 does not.
                if (keyedAt > 0 && now - keyedAt > KEY_BACKSTOP_MS) {
                    ev.log("kv4p: key held " + ((now - keyedAt) / 1000)
                            + " s, past SignalDeck's kv4p backstop: unkeying");
                    // Cleared before the unkey goes out, so a later report of the radio dropping
                    // to receive does not raise a second radioEndedTx from onState.
                    keyedByUs = false;
                    unkeyedAt = now; txClearSinceUnkey = false;
                    link.ptt(false);
                    Host h = host;
                    if (h != null) h.radioEndedTx("SignalDeck's kv4p key backstop ended the transmission");
                }
                return;
            }
            // Nothing heard from the radio yet: no refresh.
            if (helloAt == 0 && stateAt == 0) return;
            // Skipped while the link still wants PTT. lastActivity is moved first, so the next
            // refresh is a full interval later.
            if (now - lastActivity >= IDLE_REFRESH_MS && !link.pttWanted()) {
                lastActivity = now;
                link.push();
            }
        } catch (Throwable t) {
            // A scheduled executor stops running a task that throws: keep the guard alive.
            this.ev.log("kv4p guard: " + t);
        }
    }

    /**
     * Stops the guard first so no refresh or backstop push lands on a closing line. Then clears
     * flag 4 and the key before closing, so the radio is left unkeyed; errors while sending them
     * are swallowed so the transport always closes. Pending writes are left to expire.
     */
    @Override
    public synchronized void close() {
        stopGuard();
        Kv4pTransport t = line;
        if (t != null && t.isOpen()) {
            try {
                link.flag(4, false);
                link.ptt(false);
            } catch (Throwable ignored) {}
            t.close();
        }
        line = null;
    }

    /**
     * Called from the transport listener when the line drops. The guard stops and the link resets
     * before the host hears of it, and every pending write is acked false. Any transmission or
     * open squelch is closed out with status 4 or 2, so the session shows neither as still active.
     */
    private void onLost(String why) {
        stopGuard();
        // Captured before the fields are cleared; either our key or the radio's own report counts
        // as transmitting.
        boolean tx = keyedByUs || txActive;
        line = null;
        link.reset();
        keyedByUs = false; txActive = false;
        failPending();
        ev.log("kv4p line lost: " + why + (tx ? " (was transmitting: unkeyed)" : ""));
        if (tx) ev.status(4, RadioEngine.statusName(4));
        if (!squelched) { squelched = true; ev.status(2, RadioEngine.statusName(2)); }
        Host h = host;
        if (h != null) h.lost(why);
    }

    /** True when the latest state report was taken at least RSSI_FRESH_MS after our
     *  last channel write was applied (or no channel was written yet). */
    private boolean rssiFresh() {
        // Example: the channel write is seen applied at stateAt 10000 ms; a report at 10050 is
        // stale (50 < 90) and one at 10090 is fresh. Until the write is seen applied,
        // channelAppliedAt is 0 and no report is fresh.
        return channelSeq == 0 || (channelAppliedAt > 0 && stateAt - channelAppliedAt >= RSSI_FRESH_MS);
    }

    // --- bench trace of STATE samples; null when not armed. ---
    private volatile long[][] trace;
    private volatile int traceN;
    private volatile long traceT0;

    public void traceStart(int n) {
        traceT0 = System.nanoTime(); traceN = 0;
        // The row count is clamped to 1..2000: traceStart(0) keeps one row and traceStart(5000)
        // keeps 2000. Rows past the end are dropped, not wrapped.
        trace = new long[Math.max(1, Math.min(2000, n))][];
    }
    /** Stop and return "ms seq rssi sq tx" lines. */
    public String traceStop() {
        long[][] t = trace; trace = null;
        if (t == null) return "";
        StringBuilder sb = new StringBuilder();
        // Only filled rows are printed. The first column is ms since traceStart, followed by
        // applied sequence, RSSI, and squelch and transmit as 0 or 1.
        for (int i = 0, m = Math.min(traceN, t.length); i < m; i++)
            sb.append(t[i][0]).append(' ').append(t[i][1]).append(' ').append(t[i][2])
              .append(' ').append(t[i][3]).append(' ').append(t[i][4]).append('\n');
        return sb.toString();
    }

    /** Receive audio format seen: 0 unknown, 1 ADPCM, 2 other (an older build). */
    public static final int AUDIO_UNKNOWN = 0;
    public static final int AUDIO_ADPCM = 1;
    public static final int AUDIO_OTHER = 2;
    /** Frames needed before the audio format is decided. */
    static final int FORMAT_FRAMES = 3;
    /**
     * Counted since open(): frames the link decoded as ADPCM, and frames it could not decode.
     * open() zeroes both.
     */
    private volatile int adpcmFrames, otherFrames;

    public int audioFormat() {
        // Example: 2 ADPCM and 4 other frames give AUDIO_OTHER. 5 and 3 give AUDIO_ADPCM, because
        // other frames must outnumber ADPCM ones. 2 and 2 stay AUDIO_UNKNOWN.
        if (otherFrames >= FORMAT_FRAMES && otherFrames > adpcmFrames) return AUDIO_OTHER;
        return adpcmFrames >= FORMAT_FRAMES ? AUDIO_ADPCM : AUDIO_UNKNOWN;
    }

    /** A firmware up to 17 without feature bit 8 may be an older build with other audio. */
    boolean mayBeOldAudioBuild() {
        Kv4pFrames.Hello h = hello;
        // With no HELLO this is false, so a radio known only from STATE reports never holds
        // transmit for the audio check.
        return h != null && h.firmware <= 17 && !h.has(8);
    }

    /**
     * Makes the old-audio notice fire at most once per open().
     */
    private volatile boolean oldAudioNoticed;

    /**
     * Receives the link's decoded frames on the transport's reader thread; each handler limits
     * itself to counters, logging and short host calls.
     */
    private final class Link implements Kv4pLink.Events {
        public void hello(Kv4pFrames.Hello h) {
            // The HELLO is stored and stamped before the seen monitor is woken, so a waitBooted
            // predicate checking helloAt finds it set.
            hello = h;
            helloAt = System.currentTimeMillis();
            ev.log("kv4p HELLO: " + describe(h));
            Host hst = host;
            if (hst != null && h.raw != null) hst.rememberHello(h.raw);
            synchronized (seen) { seen.notifyAll(); }
            // The state carried in a HELLO goes through the same path as a STATE report; a null
            // state is ignored there.
            onState(h.state, false);
        }
        public void unsupported(int protocol) {
            // Sets the refusal and wakes the waiters, so powerOn and waitBooted stop waiting at
            // once; txRefusal then refuses every keyup.
            refusedProtocol = true;
            ev.log("kv4p: the radio speaks protocol version " + protocol
                    + "; this SignalDeck speaks version 1 only, so it leaves the radio alone");
            synchronized (seen) { seen.notifyAll(); }
        }
        public void newerProtocol(int protocol) {
            // Only transmit is stopped, through txRefusal; receive frames keep being handled.
            newerProtocol = protocol;
            ev.log("kv4p: the radio speaks protocol version " + protocol
                    + ", newer than this SignalDeck (1): receive only, transmit off until"
                    + " SignalDeck is updated");
            Host hst = host;
            if (hst != null) hst.firmwareNotice(FIRMWARE_NEWER_PROTOCOL, protocol);
        }
        public void state(Kv4pFrames.DeviceState s, boolean ktx) { onState(s, true); }
        public void rxAudio(short[] pcm, int n) {
            // Counts toward the format decision before the audio meter and the tap see the
            // samples.
            adpcmFrames++;
            quality.audio(n, System.currentTimeMillis());
            RxTap tap = rxTap;
            if (tap != null) tap.rx(pcm, n);
        }
        public void rxAudioUndecodable(int len) {
            otherFrames++;
            // audioFormat() is checked after counting, so the notice fires on the frame that makes
            // the other format decisive. Example: with no ADPCM frames, that is the third
            // undecodable frame.
            if (!oldAudioNoticed && audioFormat() == AUDIO_OTHER) {
                oldAudioNoticed = true;
                ev.log("kv4p: the radio sends receive audio that is not 128-byte ADPCM blocks ("
                        + len + " bytes): an older firmware build (Opus audio, the May 2026 v17). Its audio"
                        + " is not played and transmit is off: update the radio's firmware");
                Host hst = host;
                if (hst != null) hst.firmwareNotice(FIRMWARE_OLD_AUDIO,
                        hello != null ? hello.firmware : 0);
            }
        }
        public void rxAx25(byte[] ax25) {
            rxAx25Frames++;
            // The log shows the frame's shape with its FCS removed; the host receives the frame as
            // the link delivered it.
            ev.log("kv4p AFSK frame from the radio: " + Ax25.shape(FrameMerge.withoutFcs(ax25)));
            Host hst = host;
            if (hst != null) hst.firmwareFrame(ax25);
        }
        public void rxDigital(byte[] codecBits) { rxDigitalFrames++; }
        public void debug(int level, String text) {
            ev.log("kv4p " + debugLevel(level) + ": " + text.trim());
        }
    }

    /**
     * Applies one report in order: stamps it, marks the last channel write applied, records a
     * trace row, wakes waiters and acks covered writes. It then works out transmit, stray keys,
     * squelch and physical PTT from the report.
     */
    private void onState(Kv4pFrames.DeviceState s, boolean logKtx) {
        if (s == null) return;
        state = s;
        stateAt = System.currentTimeMillis();
        // Set only once per channel write; later reports leave the first applied time in place.
        // Example: with channelSeq 12, a report with appliedSequence 12 or more stamps it and one
        // with 11 does not.
        if (channelSeq > 0 && channelAppliedAt == 0 && s.appliedSequence >= channelSeq)
            channelAppliedAt = stateAt;
        long[][] t = trace;
        if (t != null && traceN < t.length)
            t[traceN++] = new long[] { (System.nanoTime() - traceT0) / 1_000_000, s.appliedSequence, s.rssi,
                    s.squelched() ? 1 : 0, s.transmitting() ? 1 : 0 };
        lastRssi = s.rssi;
        synchronized (seen) { seen.notifyAll(); }
        // Anything the radio has applied by now is confirmed.
        answerPending(s.appliedSequence);
        // Transmitting: the transmitting flag, or mode 0.
        boolean tx = s.transmitting() || s.mode == 0;
        // Any non-transmitting report after our unkey ends the grace window that strayKey allows.
        if (!tx) txClearSinceUnkey = true;
        // Stray key: re-send the unkey, at most once a second.
        if (strayKey(tx, keyedByUs, s.physicalPtt(), link.pttWanted(),
                System.currentTimeMillis(), unkeyedAt, txClearSinceUnkey)) {
            long now = System.currentTimeMillis();
            // lastActivity moves too, so the guard's idle push does not follow right after.
            // Example: strays seen at 5000 and 5600 ms send one unkey; a stray at 6001 sends
            // another.
            if (now - lastStrayUnkey > 1000) {
                lastStrayUnkey = now; lastActivity = now;
                ev.log("kv4p: the radio is transmitting but SignalDeck did not key it: sending the unkey");
                link.ptt(false);
            }
        }
        // Only edges are reported: status 3 when the radio starts transmitting, 4 when it stops.
        if (tx != txActive) {
            txActive = tx;
            ev.status(tx ? 3 : 4, RadioEngine.statusName(tx ? 3 : 4));
            // The radio dropped to receive on its own while we still held the key.
            if (!tx && keyedByUs && link.pttWanted()) {
                // Our key and flags 2 and 2048 are dropped from the desired state and pushed. The
                // host is told once, since keyedByUs is now false.
                keyedByUs = false;
                link.flag(2, false);
                link.flag(2048, false);
                link.push();
                Host hst = host;
                if (hst != null) hst.radioEndedTx(
                        "the radio ended the transmission itself (its audio watchdog or its time limit)");
            }
        }
        boolean sq = s.squelched();
        // The meter counts only while the squelch is open outside a transmission.
        quality.squelch(!sq && !tx, stateAt);
        // Squelch changes are ignored during a transmission, so the receive status resumes from
        // the first report after it ends; status 1 is open, 2 is closed.
        if (!tx && sq != squelched) {
            squelched = sq;
            ev.status(sq ? 2 : 1, RadioEngine.statusName(sq ? 2 : 1));
        }
        boolean pp = s.physicalPtt();
        // Only edges of the physical button reach the host.
        if (pp != physPtt) {
            physPtt = pp;
            Host hst = host;
            if (hst != null) hst.physicalPtt(pp);
        }
    }

    /** Track an issued seq -> control code for the ack and the per-control
     *  command stats. */
    private void expect(int ctrl) {
        // Reads the link's current sequence, so it must follow the push or PTT write it tracks;
        // write() and ptt() both call it right after sending. The stats entry for a control code
        // is created on its first use.
        long seq = link.sequence();
        synchronized (stats) {
            stats.computeIfAbsent(ctrl, c -> new RadioEngine.CommandStats()).sent++;
        }
        synchronized (pending) { pending.put(seq, ctrl); sentAt.put(seq, System.currentTimeMillis()); }
        // Set only when no write was already waiting, so it marks the start of the unanswered
        // period rather than the newest write.
        if (firstUnansweredAt == 0) firstUnansweredAt = System.currentTimeMillis();
        // Every write gets an expiry ACK_MS later on the timer thread. If a report has already
        // answered the write, expire finds nothing and does nothing.
        timer.schedule(() -> expire(seq), ACK_MS, TimeUnit.MILLISECONDS);
    }

    /** STATE reported appliedSequence >= seq: fold the ack latency into the
     *  command's stats, then notify. */
    private void answerPending(long applied) {
        // Matches are collected under pending's monitor and reported after it is released, so
        // ev.ack and the stats lock never run while pending is held.
        List<long[]> found = new ArrayList<>();   // {ctrlCode, latencyMs}
        synchronized (pending) {
            Iterator<Map.Entry<Long, Integer>> it = pending.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, Integer> e = it.next();
                // Every sequence up to the applied one counts as answered, since each push carries
                // the whole state. Example: with 7, 8 and 9 pending and applied 8, writes 7 and 8
                // are acked and 9 keeps waiting.
                if (e.getKey() <= applied) {
                    Long t0 = sentAt.remove(e.getKey());
                    // A missing send time gives a latency of 0 rather than skipping the ack.
                    found.add(new long[] { e.getValue(), t0 != null ? System.currentTimeMillis() - t0 : 0 });
                    it.remove();
                }
            }
            if (pending.isEmpty()) firstUnansweredAt = 0;
        }
        for (long[] f : found) {
            synchronized (stats) {
                RadioEngine.CommandStats cs = stats.get((int) f[0]);
                if (cs != null) {
                    cs.answered++;
                    cs.sumMs += f[1];
                    if (f[1] > cs.maxMs) cs.maxMs = f[1];
                    // A latency over 1000 ms counts as slow; the ack is still true.
                    if (f[1] > 1000) cs.slow++;
                }
            }
            ev.ack((int) f[0], true);
        }
    }

    /**
     * Runs on the timer thread ACK_MS after a write. A write that was answered or cleared in the
     * meantime is no longer in pending, so only a write still waiting is counted as refused,
     * logged and acked false.
     */
    private void expire(long seq) {
        Integer which;
        synchronized (pending) {
            which = pending.remove(seq);
            sentAt.remove(seq);
            if (pending.isEmpty()) firstUnansweredAt = 0;
        }
        if (which == null) return;
        synchronized (stats) {
            RadioEngine.CommandStats cs = stats.get(which);
            if (cs != null) cs.refused++;
        }
        ev.log("kv4p: state write " + seq + " not applied within " + ACK_MS + " ms");
        ev.ack(which, false);
    }

    /**
     * Used when the line is lost. Every waiting write is acked false at once, outside the lock;
     * their later expiries then find nothing.
     */
    private void failPending() {
        List<Integer> dead;
        synchronized (pending) {
            dead = new ArrayList<>(pending.values());
            pending.clear();
            sentAt.clear();
            firstUnansweredAt = 0;
        }
        for (int c : dead) ev.ack(c, false);
    }

    /**
     * Sends the whole desired state, not only the control that changed, then tracks the new
     * sequence under ctrl. With no open line, the caller still gets its false ack at once and
     * nothing is tracked.
     */
    private void write(int ctrl) {
        if (!isOpen()) { ev.ack(ctrl, false); return; }
        link.push();   // the whole current desired state
        expect(ctrl);
    }

    // --- the channel surface ---
    public static final int BW_NUDGE_HZ = 5_000;

    /** The offset (-5 kHz, then +5 kHz) that keeps both frequencies inside the radio's
     *  range and inside the amateur band they are in, or 0 when neither fits. */
    public static int bandwidthNudgeHz(int rxHz, int txHz, long[] rangeHz, long[][] amateurHz) {
        // -5 kHz is tried before +5 kHz, and both frequencies must fit with the same step.
        // Example: receive and transmit at 146.52 MHz, a 136-174 MHz radio and a 144-148 MHz band
        // give -5000. At 144.002 MHz the downward step leaves the band, so +5000 is returned.
        for (int d : new int[] { -BW_NUDGE_HZ, BW_NUDGE_HZ })
            if (nudgeFits(rxHz, d, rangeHz, amateurHz) && nudgeFits(txHz, d, rangeHz, amateurHz))
                return d;
        return 0;
    }

    /**
     * The stepped frequency must stay inside the radio range when one is given. Only the first
     * amateur band containing the frequency is then checked. A frequency in no listed band, or any
     * frequency when there is no band list, passes on the range test alone.
     */
    private static boolean nudgeFits(int hz, int delta, long[] rangeHz, long[][] amateurHz) {
        long t = hz;
        if (rangeHz != null && (t + delta < rangeHz[0] || t + delta > rangeHz[1]))
            return false;
        if (amateurHz == null) return true;
        for (long[] b : amateurHz)
            if (t >= b[0] && t <= b[1])
                return t + delta >= b[0] && t + delta <= b[1];
        return true;
    }

    private static long[][] amateurBands() {
        // Any failure of the region lookup gives null, which lets a nudge pass on the radio range
        // alone.
        try { return Region.cached().amateurBands; } catch (Throwable t) {
            return null;
        }
    }
    /** Squelch in effect (0-8): 0 while monitoring, else the override if set, else
     *  the channel's squelch. */
    private int squelchNow() {
        // Example: channel squelch 2 with an override of 5 gives 5; with monitoring on, the result
        // is 0 whatever the override.
        return monitor ? 0 : (squelchOverride >= 0 ? squelchOverride : chanSq);
    }

    /**
     * chanSq is 2 until a channel is written. squelchOverride -1 means no override; once
     * setSquelch sets one, it outlives later channel writes.
     */
    private volatile int chanSq = 2, squelchOverride = -1;
    private volatile boolean monitor;

    /**
     * Checks both frequencies against rangeHz(), maps the tones, then writes the channel and flag
     * 8 as control 35. The write's sequence becomes channelSeq, so queryRssi withholds RSSI until
     * a report shows the write applied. On the same-frequency narrow-to-wide path, it may block
     * the calling thread for up to one second while the nudged channel is applied.
     */
    @Override
    public void setAnalog(int rxHz, int txHz, int wide, int n, int sq,
                          int txKind, int txVal, int rxKind, int rxVal, int devMask, int pre300) {
        long[] span = rangeHz();
        // An out-of-range channel is refused before any field changes, so chanSq, monitor and the
        // link keep the previous channel.
        if (!inRange(rxHz) || !inRange(txHz)) {
            ev.log(String.format(Locale.US,
                    "kv4p: %.4f / %.4f MHz is outside this radio's %.3f-%.3f MHz: not sent",
                    rxHz / 1e6d, txHz / 1e6d, span[0] / 1e6d, span[1] / 1e6d));
            ev.ack(RadioEngine.CMD_SET_ANALOG, false);
            return;
        }
        int rx = toneCode(rxKind, rxVal), tx = toneCode(txKind, txVal);
        // A non-zero tone kind that maps to no standard tone is sent as 0 and logged; the rest of
        // the channel still goes out.
        boolean dropped = (rxKind != 0 && rx == 0)
                || (txKind != 0 && tx == 0);
        if (dropped)
            ev.log("kv4p: this radio has the 38 standard CTCSS tones only (no DCS): the channel's other tone is left off");
        // Clamped to 0..8: -1 becomes 0 and 12 becomes 8.
        chanSq = Math.max(0, Math.min(8, sq));
        monitor = pre300 == 1;
        // The module can ignore a bandwidth-only change on the same frequency: move the
        // radio 5 kHz first, then send the channel itself.
        if (link.narrowToWideSameFrequency(mhz(rxHz), mhz(txHz), wide != 0)) {
            // While keyed, the change waits until the key drops.
            if (keyedByUs || link.pttWanted()) {
                // All eleven arguments are kept in call order, and ptt(false) replays them through
                // setAnalog on its own thread. A later deferral replaces an earlier one.
                pendingWide = new int[] { rxHz, txHz, wide, n, sq, txKind, txVal, rxKind, rxVal, devMask, pre300 };
                ev.log("kv4p: narrow to wide on the same frequency while transmitting; applied after the key");
                return;
            } else {
                int d = bandwidthNudgeHz(rxHz, txHz, span,
                        amateurBands());
                if (d != 0) {
                    // The nudged channel is sent narrow, so the wide channel that follows on the
                    // real frequency changes frequency as well as bandwidth.
                    link.channel(mhz(rxHz + d), mhz(txHz + d), false,
                                 tx, rx, squelchNow());
                    link.push();
                    long seq = link.sequence();
                    // Waits up to one second for a report whose appliedSequence reaches the nudge's
                    // sequence. On timeout the real channel is sent anyway.
                    awaitSeen(() -> {
                        Kv4pFrames.DeviceState st = state;
                        return st != null && st.appliedSequence >= seq;
                    }, System.currentTimeMillis() + 1000);
                    ev.log(String.format(Locale.US,
                            "kv4p: narrow to wide on %.4f MHz: the radio was moved %+d kHz first (its module can ignore a bandwidth-only change)",
                            rxHz / 1e6d, d / 1000));
                } else {
                    ev.log("kv4p: narrow to wide on the same frequency, no room to step 5 kHz inside the band: sent as it is");
                }
            }
        }
        // The real channel goes out after any nudge. mhz rounds each frequency to 100 Hz, so
        // 146523456 Hz is sent as 146.5235 MHz.
        link.channel(mhz(rxHz), mhz(txHz), wide != 0,
                     tx, rx, squelchNow());
        // Flag 8 is set exactly when n is 1 and cleared otherwise.
        link.flag(8, n == 1);
        write(RadioEngine.CMD_SET_ANALOG);
        // Read after write() has pushed, so it is this channel write's sequence; the nudge's
        // sequence is never tracked as channelSeq.
        channelSeq = link.sequence();
        channelAppliedAt = 0;   // set when a state report shows this write applied
    }

    @Override
    public void setSquelch(int level) {
        // Clamped to 0..8 and applied through squelchNow, so 0 is still sent while monitoring is
        // on.
        squelchOverride = Math.max(0, Math.min(8, level));
        link.squelch(squelchNow());
        write(RadioEngine.CMD_SQUELCH);
    }
    @Override public void setMonitor(boolean open) {
        // Changes only the squelch that is sent; the channel's own squelch and any override remain
        // for when monitoring ends.
        monitor = open;
        link.squelch(squelchNow());
        write(RadioEngine.CMD_MONITOR);
    }
    /**
     * Any raw value other than 1 turns monitoring off.
     */
    @Override public void setMonitorRaw(int value) { setMonitor(value == 1); }

    private volatile boolean softEmphasis = true;
    public boolean softEmphasis() { return softEmphasis; }
    /**
     * Each call stores the emphasis choice, clears flag 32, sets flags 64 and 128 from highpass
     * and lowpass, and sends them as control 39.
     */
    public void setFilters(boolean softEmphasis, boolean highpass, boolean lowpass) {
        this.softEmphasis = softEmphasis;
        link.flag(32, false);
        link.flag(64, highpass);
        link.flag(128, lowpass);
        write(39);
    }

    @Override public void setInterrupt(boolean on) {}

    /**
     * Always refused: the call is logged and acked false as control 34, and nothing is sent.
     */
    @Override public void setDigital(int slot, int rxHz, int txHz, int[] slotMask, int color,
                                     int ccFilter, int tgId, int rxTg, int txTg, int power,
                                     int sq, int hangMs, int group) {
        ev.log("kv4p: an analog FM radio; the digital channel is not written");
        ev.ack(RadioEngine.CMD_SET_DIGITAL, false);
    }
    @Override public void fetchSms() {}
    @Override public void sendSms(int group, int toColor, int slot, String text) throws IOException {
        throw new IOException("this radio has no DMR texts");
    }
    @Override public boolean dmr() { return false; }

    /**
     * Reports whatever version is known, then always runs suppressRestore; no frame is sent to the
     * radio.
     */
    @Override
    public void bootHandshake(Runnable suppressRestore, boolean freshProcess) {
        queryVersion();
        suppressRestore.run();
    }

    /**
     * Reports the HELLO's firmware and text, or version 0 when only a state report has arrived;
     * with neither, nothing is reported.
     */
    @Override public void queryVersion() {
        Kv4pFrames.Hello h = hello;
        if (h != null)
            ev.version(h.firmware, versionText(h));
        else if (state != null)
            ev.version(0, "kv4p HT (no HELLO since the line opened: firmware version unknown)");
    }
    @Override public void queryInit() {}
    @Override public void queryCallerInfo() {}

    /** A same-frequency narrow-to-wide change waiting for the key to drop. */
    private volatile int[] pendingWide;

    @Override public void startDivert() {}
    @Override public void stopDivert() {}
    @Override public boolean rawSession() { return false; }
    /**
     * Counts from when pending last became non-empty, not from the oldest write still waiting; 0
     * while nothing is outstanding.
     */
    @Override public long unansweredForMs() {
        long t = firstUnansweredAt;
        return t != 0 ? System.currentTimeMillis() - t : 0;
    }

    @Override
    public Map<Integer, RadioEngine.CommandStats> stats() {
        // Each entry is copied under the stats monitor, so callers get a snapshot that later acks
        // and expiries do not change.
        Map<Integer, RadioEngine.CommandStats> copy = new TreeMap<>();
        synchronized (stats) {
            for (Map.Entry<Integer, RadioEngine.CommandStats> e : stats.entrySet()) {
                RadioEngine.CommandStats c = new RadioEngine.CommandStats();
                c.sent = e.getValue().sent;
                c.answered = e.getValue().answered;
                c.refused = e.getValue().refused;
                c.slow = e.getValue().slow;
                c.sumMs = e.getValue().sumMs;
                c.maxMs = e.getValue().maxMs;
                copy.put(e.getKey(), c);
            }
        }
        return copy;
    }

    // RSSI is not polled: it comes with every STATE report.
    private volatile int rssiReadings, rssiNone;
    /**
     * rssiReadings counts the reports queryRssi delivered; rssiNone counts the queries that found
     * no usable report.
     */
    @Override public int[] rssiCounts() { return new int[] { rssiReadings, rssiNone }; }
    /** A newer kv4p protocol version the radio speaks, or 0. */
    private volatile int newerProtocol;
    /** True when the radio speaks a protocol version this app refuses. */
    private volatile boolean refusedProtocol;

    /** Firmware notices the session may raise a popup for. */
    public static final int FIRMWARE_OLD_AUDIO = 1;
    public static final int FIRMWARE_NEWER_PROTOCOL = 2;

    /** Reports the RSSI of a recent state report, waiting up to RSSI_WAIT_MS for one
     *  taken after the last channel change. */
    @Override public void queryRssi() {
        // No RSSI is reported when there is no report, when the last one is more than 3000 ms old,
        // or while the radio is transmitting.
        if (state == null || System.currentTimeMillis() - stateAt > 3_000 || txActive) {
            rssiNone++;
            return;
        }
        // A fresh report returns at once. Otherwise the call waits up to RSSI_WAIT_MS on the seen
        // monitor, and a timeout counts as no reading.
        if (!rssiFresh() && !awaitSeen(this::rssiFresh, System.currentTimeMillis() + RSSI_WAIT_MS)) {
            rssiNone++;
            return;
        }
        // Read again after the wait, so the reading comes from the report that made rssiFresh true
        // or from a later one.
        Kv4pFrames.DeviceState s = state;
        rssiReadings++;
        ev.rssi(s.rssi, rssiDbm(profile, s.rssi));
    }

    /** The radio's RSSI index mapped linearly to dBm from a -120 dBm floor, with the
     *  profile's step and offset. */
    static double rssiDbm(DeviceProfile p, int rssi) {
        // Example: with a step of 0.5 dB and an offset of 0, index 60 gives -120 + 30 = -90 dBm.
        return -120.0 + rssi * p.rssiStepDb + p.rssiOffsetDb;
    }

    // --- power and bring-up ---

    @Override
    public String powerState() {
        // Reports the transport kind only while the line is open.
        return isOpen() ? (line instanceof Kv4pBluetooth ? "Bluetooth" : "USB") : "not connected";
    }

    @Override public String pttNode() { return null; }
    @Override public String powerNode() { return null; }
    @Override public String protocol() { return "kv4p"; }

    /**
     * Returns true only when a HELLO is expected next, either one the transport sends on connect
     * or one a restart should produce. Returns false when a remembered HELLO was reused, the
     * protocol is refused, or the bridge cannot restart, which leaves waitBooted to probe.
     */
    @Override
    public boolean powerOn() throws IOException {
        Kv4pTransport t = line;
        if (t == null) throw new IOException("kv4p line not open");
        // A transport that sends HELLO on connect is never restarted; helloAt may already be set
        // by then.
        if (t.helloOnConnect()) {
            helloExpected = true;
            ev.log("kv4p: " + (helloAt > 0 ? "HELLO received when the line connected"
                    : "waiting for the HELLO the radio sends when a host connects"));
            return true;
        }
        // A radio whose HELLO is remembered is probed first; if it answers, the
        // remembered HELLO is reused and the controller is not restarted.
        helloAt = 0;
        byte[] known = null;
        Host h0 = host; if (h0 != null) known = h0.knownHello();
        // A remembered HELLO that does not decode is treated as none, so the radio goes straight
        // to a restart.
        Kv4pFrames.Hello reuse = known != null ? Kv4pFrames.Hello.decode(known) : null;
        if (reuse != null) {
            long asked = System.currentTimeMillis();
            link.probe();
            // Any state report stamped at or after the probe counts as an answer. A refusal also
            // ends the wait early; otherwise the probe gets PROBE_MS (1500 ms).
            if (awaitSeen(() -> stateAt >= asked || refusedProtocol, asked + PROBE_MS) && !refusedProtocol) {
                hello = reuse;
                helloAt = System.currentTimeMillis();
                helloExpected = false;
                ev.log("kv4p: a known radio answered without a restart (its last HELLO reused: "
                        + describe(reuse) + ")");
                return false;
            }
            if (refusedProtocol) { helloExpected = false; return false; }   // never restart a refused-protocol radio
            ev.log("kv4p: the radio did not answer; restarting the controller");
        }
        // Restart the controller (EN pulse) so it sends its HELLO; a bridge that
        // cannot do so gets a state probe in waitBooted instead.
        boolean asserted = t.restartRadio();
        // When the pulse cannot be asserted, no HELLO is expected and waitBooted falls back to a
        // probe.
        helloExpected = asserted;
        ev.log(asserted ? "kv4p: controller restarted (EN pulse) for its HELLO"
                : "kv4p: this bridge cannot restart the controller; asking for its state instead");
        return asserted;
    }

    @Override public void powerOff() {
        Kv4pTransport t = line;
        if (t != null && t.isOpen()) {
            // Clears flag 4 and the key as close() does, but keeps the line and the guard running.
            link.flag(4, false);
            link.ptt(false);
        }
    }

    /**
     * powerOn's result is not used: waitBooted decides from helloExpected and helloAt, waiting at
     * most HELLO_MS.
     */
    @Override public void powerCycle() throws IOException { powerOn(); waitBooted(HELLO_MS); }

    @Override
    public boolean waitBooted(long timeoutMs) {
        // Wait for the HELLO when one is expected; otherwise (or if none comes) ask
        // for a state report.
        long deadline = System.currentTimeMillis() + Math.min(timeoutMs, HELLO_MS);
        // Succeeds at once if a HELLO has already arrived; otherwise it waits for one only when
        // powerOn expects it. A refusal seen during the wait ends it and returns false without
        // reporting boot.
        if (helloAt > 0 || (helloExpected && awaitSeen(() -> helloAt > 0 || refusedProtocol, deadline))) {
            if (!refusedProtocol) ev.booted("HELLO");
            return !refusedProtocol;
        }
        // Reached when no HELLO was expected or none came before the deadline; the probe then gets
        // its own PROBE_MS beyond that deadline.
        long asked = System.currentTimeMillis();
        link.probe();
        if (awaitSeen(() -> stateAt >= asked || refusedProtocol, asked + PROBE_MS)) {
            if (refusedProtocol) return false;
            // state is set here, because onState stores it before moving stateAt past the probe
            // time.
            ev.log("kv4p: no HELLO, but the radio reports its state (sequence "
                    + state.appliedSequence + "): carrying on");
            ev.booted("state report");
            return true;
        }
        return false;
    }

    /** Park on the seen monitor until the predicate holds or the deadline passes,
     *  in slices of at most 100 ms. */
    private boolean awaitSeen(BooleanSupplier done, long deadline) {
        // The predicate is checked under the seen monitor. The wait is cut into 100 ms slices, so
        // a change that does not notify the monitor is still seen within that time. An interrupt
        // restores the thread's flag and returns false.
        synchronized (seen) {
            while (!done.getAsBoolean()) {
                long timeLeft = deadline - System.currentTimeMillis();
                if (timeLeft <= 0) return false;
                try { seen.wait(Math.min(timeLeft, 100)); }
                catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
            }
            return true;
        }
    }

    /** Hz to MHz, rounded to 100 Hz. */
    static float mhz(int hz) { return (float) (Math.round(hz / 100.0) / 10000.0); }

    /**
     * How long a write may wait for a report that covers it before expire acks it false.
     */
    static final long ACK_MS = 2500;

    public long sentSequence() { return link.sequence(); }

    /** The radio's frequency range from its HELLO, else the profile's bands. */
    long[] rangeHz() {
        // The HELLO's range is used only when its maximum is above its minimum; otherwise the
        // first and last entries of profile.bandsHz give the edges. Example: a HELLO with 134.0
        // and 174.0 MHz gives 134000000 and 174000000 Hz.
        Kv4pFrames.Hello h = hello;
        if (h != null && h.maxMhz > h.minMhz)
            return new long[] { Math.round(h.minMhz * 1_000_000.0), Math.round(h.maxMhz * 1_000_000.0) };
        return new long[] { profile.bandsHz[0], profile.bandsHz[profile.bandsHz.length - 1] };
    }

    boolean inRange(int hz) {
        long[] r = rangeHz();
        // Both edges are inclusive.
        return hz >= r[0] && hz <= r[1];
    }

    static String versionText(Kv4pFrames.Hello h) {
        // The module part is left out when the module was found.
        return String.format(Locale.US,
                "kv4p HT firmware %d, %s %.3f-%.3f MHz%s",
                h.firmware, h.uhf() ? "UHF" : "VHF", h.minMhz, h.maxMhz,
                h.moduleStatus == 'f' ? "" : ", radio module " + moduleStatus(h.moduleStatus));
    }

    // --- interface stubs not in the kv4p flow ---

    @Override public void setMic(int level) {}
    @Override public void setSpkEn(boolean on) {}
    @Override public void writeRaw(byte[] frame) throws IOException { throw new IOException("no raw port use on this radio"); }
    @Override public int readRaw(int timeoutMs) throws IOException { throw new IOException("no raw port use on this radio"); }
    @Override public void setVolume(int level) {}
    @Override public void setTot(int seconds) {}
    @Override public void diagCommand(int cmd) throws IOException { throw new IOException("not on this radio"); }
    @Override public void diagCommand(int cmd, int arg) throws IOException { throw new IOException("not on this radio"); }
    @Override public void diagSine(int freq, int level, int ms) throws IOException { throw new IOException("not on this radio"); }
    @Override public void diagPcm(int mode, byte[] pcm) throws IOException { throw new IOException("not on this radio"); }
    @Override public Frame diag40(byte[] payload) throws IOException { throw new IOException("not on this radio"); }
    @Override public Frame diag40(byte[] payload, int timeoutMs) throws IOException { throw new IOException("not on this radio"); }
    @Override public List<Frame> diag40n(byte[] payload, int count, int timeoutMs) throws IOException { throw new IOException("not on this radio"); }

    /**
     * A keyup is checked in order for the profile's transmit block, a closed line, and then
     * txRefusal, and each check throws before any state changes. keyedByUs and keyedAt are set
     * before the frame goes out, so the guard and onState already see our key.
     */
    @Override public void ptt(boolean down) throws IOException {
        if (down) {
            if (profile.txBlocked)
                throw new IOException("transmit is switched off for this radio");
            if (!isOpen()) throw new IOException("kv4p not connected");
            String wire = txRefusal();
            if (wire != null) throw new IOException(wire);
            keyedByUs = true;
            keyedAt = System.currentTimeMillis();
        } else {
            // Stamp the unkey before the key is forgotten: strayKey uses it.
            if (keyedByUs) { unkeyedAt = System.currentTimeMillis(); txClearSinceUnkey = false; }
            keyedByUs = false;
        }
        // A key drop on a closed line still clears keyedByUs, but sends nothing and tracks no ack.
        if (!isOpen()) return;
        link.ptt(down);
        lastActivity = System.currentTimeMillis();
        // Tracked as control 38 like any other write, so a key change not applied within ACK_MS is
        // acked false.
        expect(RadioEngine.CMD_LAUNCH);
        // Apply a deferred narrow-to-wide change now the key has dropped, on its own
        // thread since it waits for the radio.
        int[] w = down ? null : pendingWide;
        // A deferred change never runs on key down, and it is taken and cleared only once. The new
        // thread lets ptt return while setAnalog waits up to a second for the radio.
        if (w != null) {
            pendingWide = null;
            Thread t = new Thread(() -> setAnalog(w[0], w[1], w[2], w[3], w[4],
                                                  w[5], w[6], w[7], w[8], w[9], w[10]), "kv4p-bw");
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Builds one line of space-separated key=value fields. Spaces in the link info become
     * underscores so the fields still split on spaces. Per-command averages divide sumMs by
     * answered and show 0 when nothing was answered.
     */
    public String status() {
        Kv4pFrames.Hello h = hello;
        Kv4pFrames.DeviceState s = state;
        long[] bytes = lineBytes();
        long[] link2 = link.txCounts();
        StringBuilder b = new StringBuilder();
        Kv4pTransport l = line;
        String info = l != null ? l.linkInfo() : null;
        b.append("line=").append(lineName()).append(info != null ? " link=" + info.replace(' ', '_') : "")
                .append(" open=").append(isOpen()).append(" bytesIn=").append(bytes[0])
                .append(" bytesOut=").append(bytes[1]);
        b.append(" hello=").append(h == null ? "none" : describe(h));
        int fmt = audioFormat();
        b.append(" audio=").append(fmt == AUDIO_ADPCM ? "adpcm" : fmt == AUDIO_OTHER ? "old-build" : "unknown")
                .append('(').append(adpcmFrames).append('/').append(otherFrames).append(')');
        if (newerProtocol > 0) b.append(" protocol=").append(newerProtocol).append("(receive-only)");
        if (s != null)
            b.append(String.format(Locale.US,
                    " state={applied=%d flags=0x%04X bw=%d tx=%.4f rx=%.4f ctcssTx=%d sq=%d ctcssRx=%d "
                            + "module=%s mode=%d err=%d rssi=%d age=%dms}",
                            s.appliedSequence, s.flags, s.bandwidth, s.txMhz, s.rxMhz, s.ctcssTx, s.squelch,
                                    s.ctcssRx, moduleStatus(s.moduleStatus), s.mode, s.lastError, s.rssi,
                                            System.currentTimeMillis() - stateAt));
        else b.append(" state=none");
        b.append(" seq=").append(link.sequence()).append(" desiredFlags=0x")
                .append(Integer.toHexString(link.desiredFlags()))
                .append(" window=").append(link.window());
        b.append(" txBlocks=").append(link2[0]).append(" txWindowWaits=").append(link2[1])
                .append(" ax25In=").append(rxAx25Frames)
                .append(" digitalIn=").append(rxDigitalFrames)
                .append(" garbled=").append(link.garbled());
        for (Map.Entry<Integer, RadioEngine.CommandStats> e : stats().entrySet()) {
            RadioEngine.CommandStats c = e.getValue();
            // Control codes print as two hex digits; control 35 appears as cmd23.
            b.append(String.format(Locale.US, " cmd%02X={sent=%d ok=%d refused=%d avgMs=%d maxMs=%d}",
                    e.getKey(), c.sent, c.answered, c.refused, c.answered == 0 ? 0L : c.sumMs / c.answered, c.maxMs));
        }
        return b.toString();
    }

    /**
     * 'f' and 'x' are named; any other code is shown as its character.
     */
    static String moduleStatus(char code) {
        switch (code) {
            case 'f': return "found";
            case 'x': return "not found";
            default: return "status '" + code + "'";
        }
    }

    static String describe(Kv4pFrames.Hello h) {
        return String.format(Locale.US, "firmware %d, module %s (%s), %.3f-%.3f MHz, window %d, features 0x%02X (%s)",
                h.firmware, h.uhf() ? "UHF" : "VHF", moduleStatus(h.moduleStatus),
                h.minMhz, h.maxMhz, h.windowSize, h.features, features(h.features));
    }

    /** A stray key: the radio reports transmitting with no key of ours, no physical
     *  PTT and no key wanted, and either a clear state was seen since our unkey or
     *  UNKEY_GRACE_MS have passed since it. */
    static boolean strayKey(boolean txReported, boolean keyedByUs, boolean physicalPtt, boolean pttWanted,
                            long now, long unkeyedAt, boolean txClearSinceUnkey) {
        // Example: we unkey at 1000 ms with no clear report since. A transmitting report at 1300
        // ms is taken as the tail (300 < 600), while one at 1600 ms is a stray key. A clear report
        // in between makes any later transmitting report stray at once.
        return txReported && !keyedByUs && !physicalPtt && !pttWanted
                && (txClearSinceUnkey || now - unkeyedAt >= UNKEY_GRACE_MS);
    }

    /**
     * Bits 1, 2, 4 and 8 are named and other bits are ignored. Example: 5 gives the first and
     * third names joined by a comma, and 0 gives "none"; the trailing separator is cut off.
     */
    static String features(int bits) {
        StringBuilder sb = new StringBuilder();
        if ((bits & 1) != 0) sb.append("high/low power, ");
        if ((bits & 2) != 0) sb.append("PTT button, ");
        if ((bits & 4) != 0) sb.append("ESP32 AFSK, ");
        if ((bits & 8) != 0) sb.append("FreeDV 2400B, ");
        return sb.length() == 0 ? "none" : sb.substring(0, sb.length() - 2);
    }
}
