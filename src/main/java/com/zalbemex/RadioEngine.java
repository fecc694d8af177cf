/*
 * Drives a radio module over a serial port using one of three frame codecs, chosen by the
 * profile's protocol: AgoldEnvelope, AgoldLegacyCodec (the extmodule daemon) or the armor codec.
 * Every request goes out through send, which keeps timestamps and per-command statistics. Replies
 * arrive on the port's listener callbacks onFrame, onRaw and onBridge, where they are matched,
 * parsed and passed to Events. Power, boot and keying follow a separate path for each protocol:
 * sysfs lines and a boot banner, a reopened bridge port with a reception-line thread, or control
 * codes with bridge reports. Channel writes wait until the previous unkey is answered or reported
 * finished.
 */
package com.zalbemex;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Drives a radio module: the frame exchange, the PTT line, the boot and
 * the link watch. The frame format comes from the device profile, and
 * everything the module says goes out through {@link Events}.
 */
public final class RadioEngine implements UartPort.Listener, ModuleEngine {

    /** What the engine reports to the screens. */
    public interface Events {
        /**
         * Every line of diagnostic text goes to the screens through this one call, including each
         * received frame and each raw delivery.
         */
        void log(String text);
        /**
         * Called for replies whose command has no parser of its own in onFrame; ok is true when
         * the frame's sr field is 0.
         */
        void ack(int cmd, boolean ok);
        /**
         * callMode is always -1 for Agold modules; slot and callMode are both -1 when the caller
         * info body is shorter than 11 bytes.
         */
        void callerInfo(int callType, int dmrId, int cc, int slot, int callMode);
        /**
         * text is null when the body after its header, optional leading ID and line break does not
         * decode as readable text.
         */
        void sms(int data, int id, String text);
        void version(int m, String fw);
        /**
         * dbm is -999.0 for a raw reading of 0 and for a reading that converts above the profile's
         * rssiMaxDbm.
         */
        void rssi(int raw, double dbm);
        /**
         * code is -1 for a status frame with an empty body; a SEND_STOP produced by ptt arrives as
         * code 4 with the SEND_STOP_AT_UNKEY name.
         */
        void status(int code, String name);
        /**
         * Receives the raw delivery decoded as GBK text, or its hex dump when decoding throws,
         * once the 0xBF 0xAA pair was seen in it.
         */
        void booted(String banner);

        /** A write to the module just failed. */
        default void writeFailed(IOException e) {}

        /** A write went through again after failed ones. */
        default void writeOk() {}

        /** The bridge reported a fault. */
        default void bridgeFault(String detail) {}

        default boolean txTestOpen() { return false; }
    }

    /** Per-command counts and reply times. Each reply is matched to the
     *  oldest request of its command that is still waiting. */
    public static final class CommandStats {
        /**
         * Counts rw 1 requests of this command, except status replies; a request is counted before
         * its write, so one whose write then throws is still counted.
         */
        public int sent;
        public int answered;
        public int refused;
        /** Replies that came more than a second after their request. */
        public int slow;
        /**
         * Sum and maximum reply times in ms; the mean is sumMs over the answers that found a
         * pending timestamp, which can be fewer than answered.
         */
        public long sumMs;
        public long maxMs;
        /**
         * Send times of requests still waiting, oldest first; send caps it at 20, so under a flood
         * the oldest are dropped and later replies match newer requests.
         */
        final java.util.ArrayDeque<Long> pending = new java.util.ArrayDeque<>();
    }
    private final DeviceProfile profile;
    private final Events ev;
    private final FrameCodec codec;
    private final UartPort port;
    private final SysfsGpio power;

    /**
     * The codec follows profile.protocol: "agold" gets the envelope, "agold-legacy" the legacy
     * codec, and any other value, null included, the armor codec. The port gets this engine as its
     * listener.
     */
    public RadioEngine(DeviceProfile profile, Events ev) {
        this.profile = profile;
        this.ev = ev;
        codec = "agold".equals(profile.protocol) ? new AgoldEnvelope()
                : "agold-legacy".equals(profile.protocol) ? new AgoldLegacyCodec() : FrameCodec.armor();
        port = new UartPort(profile.controlPort, this, codec);
        // Only the Agold protocol sets a 2000 ms write deadline on the port.
        if ("agold".equals(profile.protocol)) port.setWriteDeadline(2000L);
        power = profile.power();
    }

    /** Writes that failed since the last one that went through. */
    private volatile int writeFails;

    public static final int CMD_SET_DIGITAL = 34;
    public static final int CMD_SET_ANALOG = 35;
    /**
     * ptt and symbolKey send body byte 1 to key and 2 to unkey; send stamps launchOffAt for each
     * unkey frame.
     */
    public static final int CMD_LAUNCH = 0x26;
    public static final int CMD_QUERY_INIT = 39;
    public static final int CMD_ENHANCE = 40;
    public static final int CMD_MIC = 42;
    public static final int CMD_CALLER_INFO = 43;
    public static final int CMD_SEND_SMS = 0x2C;
    public static final int CMD_FETCH_SMS = 0x2D;
    public static final int CMD_VOLUME = 46;
    public static final int CMD_MONITOR = 47;
    public static final int CMD_SQUELCH = 48;
    public static final int CMD_VERSION = 52;
    public static final int CMD_INTERRUPT = 53;
    public static final int CMD_STATUS = 54;
    public static final int CMD_POLITE = 55;
    public static final int CMD_TOT = 59;
    public static final int CMD_SPK_EN = 60;
    public static final int CMD_INIT = 170;
    /** Largest text body the module is sent. */
    public static final int MAX_SMS_BODY = 320;

    /** How an Agold module is keyed. */
    public static final int AGOLD_KEY_LINE = 0;   // the bridge's PTT line only
    public static final int AGOLD_KEY_BOTH = 1;   // the PTT line and 0x26
    public static final int AGOLD_KEY_CMD = 2;    // 0x26 only
    /**
     * Static, so every engine shares it; ptt and symbolKey read it once per call, so a change
     * applies from the next key action.
     */
    public static volatile int agoldKeyMode = AGOLD_KEY_LINE;

    /**
     * Status name used with code 4 when ptt ends a send on a module whose profile says it reports
     * no SEND_STOP.
     */
    public static final String SEND_STOP_AT_UNKEY =
            "SEND_STOP (at the unkey; the module reports none)";

    /** How long a channel write waits for the extmodule bridge to report
     *  the end of an unkey. */
    static final long PTT_STOP_WAIT_MS = 2000L;

    /** What the PTT line reads when released. */
    static final String PTT_RELEASED = "ptt :1";

    /** Time left to wait for the answer to the unkey; none once it came. */
    static long channelWriteWaitMs(long offAt, long stoppedAt, long now,
                                   long waitMs) {
        // No wait before any unkey (offAt 0) or once the answer is at or after it. Example: offAt
        // 10000, answer at 9000, now 10500, wait 1500 gives 10000 + 1500 - 10500 = 1000 ms; from
        // 11500 on it is 0.
        if (offAt == 0 || stoppedAt >= offAt) return 0;
        return Math.max(0, offAt + waitMs - now);
    }

    /** How long a channel write waits for the module to answer the unkey. */
    static final long CHANNEL_AFTER_UNKEY_MS = 1500L;

    /** When the oldest watched request still without an answer went out; 0 if none. */
    private volatile long firstUnansweredAt;

    /** When the unkey went out and when the module answered it. */
    private volatile long launchOffAt;
    private volatile long launchAnsweredAt;

    @Override
    public long unansweredForMs() {
        // The field is read once, so a reset between the zero check and the subtraction cannot
        // measure from time 0. Example: oldest watched request at 5000, now 8200 gives 3200 ms.
        long t = firstUnansweredAt;
        return t == 0 ? 0 : System.currentTimeMillis() - t;
    }

    /** A one-byte request for any command, for diagnosis. */
    @Override
    public void diagCommand(int cmd) throws java.io.IOException {
        // Sends body byte 1, the same byte the query commands use.
        diagCommand(cmd, 1);
    }

    @Override
    public void diagCommand(int cmd, int bodyByte) throws java.io.IOException {
        // Only the low eight bits of cmd and bodyByte go out; send drops a command the codec
        // cannot carry and logs that once.
        send(Frame.request(cmd & 0xff, (byte) bodyByte));
    }

    /** A test tone as s16le samples at 8 kHz, sent in one 0x40 frame. */
    @Override
    public void diagSine(int samples, int amp, int hz) throws java.io.IOException {
        // Samples are clamped to 8..256, amplitude to 1..2048 and frequency to 50..3000 Hz, so the
        // body is 16 to 512 bytes.
        int n = Math.max(8, Math.min(256, samples));
        int a = Math.max(1, Math.min(2048, amp));
        int f = Math.max(50, Math.min(3000, hz));
        byte[] body = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            // Sample i is a * sin(2π f i / 8000); with f 1000 and i 2 the angle is π/2, giving the
            // full amplitude a. Each sample is stored low byte first.
            int v = (int) Math.round(a * Math.sin(2 * Math.PI * f * i / 8000.0));
            body[i * 2] = (byte) v;
            body[i * 2 + 1] = (byte) (v >> 8);
        }
        send(Frame.request(0x40, body));
    }

    /** Captured PCM (s16le 8 kHz mono) behind a two-byte block number, sent
     *  in one 0x40 frame; the length must be even. */
    @Override
    public void diagPcm(int blockSeq, byte[] pcm) throws java.io.IOException {
        // Accepts 2 to 796 bytes, even counts only, so the body with its two-byte block number
        // stays within 798 bytes.
        if (pcm == null || pcm.length == 0 || pcm.length > 796 || (pcm.length & 1) != 0)
            throw new java.io.IOException("pcm length " + (pcm == null ? -1 : pcm.length));
        byte[] body = new byte[2 + pcm.length];
        // The block number goes in little-endian; only its low 16 bits are kept.
        body[0] = (byte) blockSeq; body[1] = (byte) (blockSeq >> 8);
        System.arraycopy(pcm, 0, body, 2, pcm.length);
        send(Frame.request(0x40, body));
    }

    private volatile boolean pttStopSeen = true;

    /** The last answer to a 0x40 frame, guarded by gate40. */
    private final Object gate40 = new Object();
    /**
     * Written by onFrame on the listener thread and read by diag40 under gate40; null means no
     * answer has come since the last clear.
     */
    private Frame reply40;
    @Override
    public Frame diag40(byte[] body) throws java.io.IOException {
        return diag40(body, 500);
    }
    @Override
    public Frame diag40(byte[] body, int waitMs) throws java.io.IOException {
        if (body == null || body.length == 0 || body.length > 799)
            throw new java.io.IOException("body " + (body == null ? -1 : body.length));
        // Cleared before sending, so an answer left over from an earlier request is not taken for
        // this one.
        synchronized (gate40) { reply40 = null; }
        send(Frame.request(0x40, body));
        // The wait is at least 1 ms, even for a zero or negative waitMs.
        long deadline = System.currentTimeMillis() + Math.max(1, waitMs);
        synchronized (gate40) {
            // Loops because wait can return early, and the remaining time is recomputed each
            // round. An interrupt ends the wait and returns whatever has arrived, which is null on
            // a timeout.
            while (reply40 == null
                    && System.currentTimeMillis() < deadline) {
                try { gate40.wait(Math.max(1, deadline - System.currentTimeMillis())); }
                catch (InterruptedException e) { break; }
            }
            return reply40;
        }
    }

    /**
     * How many answers diag40n wants; it is 0 outside diag40n, so onFrame does not collect into
     * extra40 then.
     */
    private int want40;
    private final java.util.ArrayList<Frame> extra40 = new java.util.ArrayList<>();

    /** Sends one 0x40 frame and collects up to want answers within waitMs. */
    @Override
    public java.util.List<Frame> diag40n(byte[] body, int want, int waitMs)
            throws java.io.IOException {
        if (body == null || body.length == 0 || body.length > 799
                || want < 1 || want > 6)
            throw new java.io.IOException("body");
        // Clearing and arming happen in one block, so onFrame cannot add an answer between
        // clearing the list and setting want40.
        synchronized (gate40) { reply40 = null; extra40.clear(); want40 = want; }
        send(Frame.request(0x40, body));
        long deadline = System.currentTimeMillis() + Math.max(1, waitMs);
        synchronized (gate40) {
            while (extra40.size() < want
                    && System.currentTimeMillis() < deadline) {
                try { gate40.wait(Math.max(1, deadline - System.currentTimeMillis())); }
                catch (InterruptedException e) { break; }
            }
            // Disarmed before returning, so answers that arrive later are not kept; the caller
            // gets a copy that later changes do not touch.
            want40 = 0;
            return new java.util.ArrayList<>(extra40);
        }
    }

    /** While set, the port is diverted to raw reads and writes and no frames go out. */
    private volatile boolean rawHold;

    @Override
    public boolean rawSession() { return rawHold; }

    /** Per-command statistics of the requests sent. */
    private final java.util.Map<Integer, CommandStats> stats =
            new java.util.TreeMap<>();
    /** Commands this codec cannot carry, each logged once. */
    private final Set<Integer> notCarried = Collections.synchronizedSet(new HashSet<>());

    /**
     * All requests pass through here. The raw-session and carrier checks come first, so a dropped
     * frame leaves no timestamps or statistics. A channel write may then block for the unkey
     * answer before the bookkeeping, and only then is the frame written.
     */
    private void send(Frame f) throws IOException {
        // During a raw session frames are dropped silently, not queued.
        if (rawHold) return;
        if (!codec.carries(f.cmd)) {
            // add returns true only the first time a command is refused, so each command is logged
            // once for the engine's whole life.
            if (notCarried.add(f.cmd))
                ev.log(String.format(Locale.US, "not sent: this module has no command for 0x%02X", f.cmd));
            return;
        }
        // A channel write waits for the module to answer the unkey first.
        if (f.rw == 1 && (f.cmd == CMD_SET_DIGITAL || f.cmd == CMD_SET_ANALOG)) awaitUnkeyAnswer();
        // An unkey is a 0x26 request whose body starts with 2; its time is what channelWriteWaitMs
        // compares the answer against.
        if (f.rw == 1 && f.cmd == CMD_LAUNCH && f.body != null && f.body.length > 0 && f.body[0] == 2)
            launchOffAt = System.currentTimeMillis();
        // Set only when no timer is running, so it holds the time of the oldest watched request
        // still waiting; answered clears it on any watched reply.
        if (f.rw == 1 && watched(f.cmd) && firstUnansweredAt == 0)
            firstUnansweredAt = System.currentTimeMillis();
        // Status replies, which onFrame sends, are kept out of the link watch and out of the
        // statistics.
        if (f.rw == 1 && f.cmd != CMD_STATUS) link.sent(System.currentTimeMillis());
        // Set for any RSSI frame whatever its rw; onFrame clears it when the answer arrives.
        if (f.cmd == CMD_RSSI) rssiAskedAt = System.currentTimeMillis();
        if (f.rw == 1 && (f.cmd == CMD_SET_DIGITAL || f.cmd == CMD_SET_ANALOG
                || f.cmd == CMD_SQUELCH || f.cmd == CMD_MONITOR))
            lastSpeakerCmdAt = System.currentTimeMillis();
        if (f.rw == 1 && f.cmd != CMD_STATUS) {
            synchronized (stats) {
                CommandStats s = stats.computeIfAbsent(f.cmd, k -> new CommandStats());
                s.sent++;
                s.pending.addLast(System.currentTimeMillis());
                while (s.pending.size() > 20) s.pending.removeFirst();
            }
        }
        // The request is already counted when the write throws; the failure is counted and
        // reported, then rethrown to the caller.
        try {
            port.send(f);
        } catch (IOException e) {
            writeFails++;
            ev.writeFailed(e);
            throw e;
        }
        // The first write that succeeds after failures resets the count and reports the recovery
        // once.
        if (writeFails > 0) {
            writeFails = 0;
            ev.writeOk();
        }
    }

    /**
     * Polls in steps of at most 20 ms until the module answers the last unkey or 1500 ms have
     * passed since it went out; returns at once when no unkey is pending.
     */
    private void awaitUnkeyAnswer() {
        boolean waited = false;
        while (true) {
            long wait = channelWriteWaitMs(launchOffAt, launchAnsweredAt,
                    System.currentTimeMillis(), CHANNEL_AFTER_UNKEY_MS);
            if (wait <= 0) break;
            try {
                Thread.sleep(Math.min(20, wait));
                waited = true;
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops waiting; the channel write then goes
                // ahead.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // Logs only when it did wait and the answer is still older than the unkey, meaning the
        // wait ran out.
        if (waited && launchAnsweredAt < launchOffAt)
            ev.log("channel write: no answer to the unkey within 1500 ms");
    }

    /** Books an answer against the oldest pending request of its command. */
    private void answered(Frame f) {
        // Only answers (rw 0) are booked; requests and the module's own reports (rw 2) are not.
        if (f.rw != 0) return;
        if (f.cmd == CMD_LAUNCH) launchAnsweredAt = System.currentTimeMillis();
        // Any watched answer stops the unanswered timer, even one for a different command than the
        // oldest waiting request.
        if (watched(f.cmd)) firstUnansweredAt = 0;
        synchronized (stats) {
            CommandStats s = stats.get(f.cmd);
            // No entry means no request of this command ever went out through send, as with status
            // frames, so nothing is booked.
            if (s == null) return;
            // Null when more answers arrive than there are pending times, such as after the
            // 20-entry cap dropped some; the answer still counts but adds no time.
            Long sentAt = s.pending.pollFirst();
            s.answered++;
            if (f.sr != 0) s.refused++;
            if (sentAt != null) {
                long ms = System.currentTimeMillis() - sentAt;
                s.sumMs += ms;
                if (ms > s.maxMs) s.maxMs = ms;
                // Example: sent at 1000 and answered at 2300 gives 1300 ms; this is added to
                // sumMs, raises maxMs if larger, and counts as slow.
                if (ms > 1000) s.slow++;
            }
        }
    }

    /** A copy of the statistics, without the pending requests. */
    @Override
    public Map<Integer, CommandStats> stats() {
        // Builds fresh CommandStats with empty pending lists, so the caller can read or change
        // them without touching live state or the lock.
        Map<Integer, CommandStats> copy = new TreeMap<>();
        synchronized (stats) {
            for (Map.Entry<Integer, CommandStats> e : stats.entrySet()) {
                CommandStats s = new CommandStats();
                CommandStats v = e.getValue();
                s.sent = v.sent;
                s.answered = v.answered;
                s.refused = v.refused;
                s.slow = v.slow;
                s.sumMs = v.sumMs;
                s.maxMs = v.maxMs;
                copy.put(e.getKey(), s);
            }
            return copy;
        }
    }

    /**
     * First element is every RSSI answer handled, second is those dropped as above the profile's
     * ceiling.
     */
    @Override
    public int[] rssiCounts() { return new int[]{rssiReadings, rssiNoReading}; }

    public static final int CMD_RSSI = 0x32;
    /** When the last RSSI request went out; 0 once it was answered. */
    private volatile long rssiAskedAt;

    @Override
    public boolean writeStalled() { return port.writeStalled(); }
    private volatile int rssiReadings;
    private volatile int rssiNoReading;

    @Override
    public DeviceProfile profile() { return profile; }

    @Override
    public boolean isOpen() { return port.isOpen(); }

    private boolean agold() { return "agold".equals(profile.protocol); }
    private boolean daemon() { return "agold-legacy".equals(profile.protocol); }

    /** The build the bridge last reported. */
    private volatile String bridgeBuild;
    public String bridgeBuild() { return bridgeBuild; }
    public void clearBridgeBuild() { bridgeBuild = null; }

    /**
     * Released when the boot banner is seen, or directly on paths that await no banner. It is
     * replaced before each power-on, so waitBooted waits for the current boot.
     */
    private volatile CountDownLatch bootLatch = new CountDownLatch(1);
    /**
     * Released by onBridge on the extmodule bridge's command 6. daemonStart replaces it before the
     * start control, so only a report after that start counts.
     */
    private volatile CountDownLatch mcuStarted = new CountDownLatch(1);

    /** The extmodule start: stop, wait, start, wait for the MCU report,
     *  then open the session with the first frame. */
    private void daemonStart() throws java.io.IOException {
        // Control 2 is the same stop that powerOff sends; the 4 s pause separates it from the
        // start.
        port.control(2);
        pause(4000);
        mcuStarted = new java.util.concurrent.CountDownLatch(1);
        port.control(7);
        boolean up = false;
        // Waits up to 10 s; on an interrupt or a timeout the sequence goes on anyway, and the log
        // says which case happened.
        try { up = mcuStarted.await(10, java.util.concurrent.TimeUnit.SECONDS); }
        catch (InterruptedException ignored) {}
        ev.log(up ? "extmodule: the bridge reports the MCU started"
                  : "extmodule: no \"MCU started\" report within 10 s, continuing");
        // After control 1 and 300 ms, the first frame is written raw to open the session, and the
        // boot latch is released without a banner.
        port.control(1);
        pause(300);
        port.writeRaw(AgoldFrames.request(0, 1, 1));
        bootLatch.countDown();
    }

    @Override
    public void open() throws java.io.IOException {
        // The extmodule daemon opens at baud 0, with no bridge setup, no reception watch and no
        // line shell.
        if (daemon()) {
            port.open(0);
            return;
        }
        if (agold()) {
            ev.log(AgoldUsb.bridgeUp());
        }
        // The baud is applied only through the vendor library; without it the port opens with 0.
        int openBaud = profile.serialLib != null && VendorSerial.isLoaded() ? profile.baud : 0;
        port.open(openBaud);
        // Agold status bytes arrive on a separate reception line, which is watched on its own
        // thread.
        if (agold()) startRxWatch();
        // Started here so the first line write later does not pay the shell start-up time.
        if (phoneLines() || keyLines()) warmLineShell();
    }

    /** Starts the line shell before it is first needed. */
    private void warmLineShell() {
        // Runs a no-op command; any output it prints is logged.
        String o = lineShell.run("true");
        if (!o.isEmpty()) ev.log("lines: " + o);
    }

    @Override
    public void onBridge(int cmd, byte[] body) {
        ev.log(String.format(java.util.Locale.US, "bridge cmd=0x%02X body=%s",
                cmd, body == null ? "-" : java.util.Arrays.toString(body)));
        // 6: the MCU started; 8 with 02: the unkey finished.
        if (daemon() && cmd == 6) mcuStarted.countDown();
        // Lets a channel write held by awaitPttStop go ahead.
        if (daemon() && cmd == 8 && body != null
                && body.length >= 1 && body[0] == 2) pttStopSeen = true;
        // 1: the bridge's build string.
        if ((daemon() || agold()) && cmd == 1 && body != null) {
            // Kept as US-ASCII text with surrounding whitespace trimmed; clearBridgeBuild resets
            // it to null.
            bridgeBuild = new String(body, java.nio.charset.StandardCharsets.US_ASCII).trim();
            ev.log("bridge build " + bridgeBuild);
        }
        // 8 with 03: the bridge reports a PCM error.
        if (cmd == 8 && body != null
                && body.length >= 1 && body[0] == 3) {
            // Reported for every protocol, not only the two bridge ones.
            ev.bridgeFault("bridge state report 03 (pcm error)");
        }
    }

    /**
     * Counts every byte read since the watch last started, ignored ones included; startRxWatch
     * resets it.
     */
    private volatile long rxLineBytes;

    /** Bytes read from the reception line, or -1 where there is none. */
    @Override
    public long receptionLineBytes() { return agold() ? rxLineBytes : -1; }

    /** The thread that reads the reception line /dev/stmcu, and what
     *  closes its source so a blocked read ends. */
    private volatile Thread rxWatch;
    private volatile java.io.Closeable rxSource;
    /**
     * Guards the handover between rxWatch and rxSource, so a stop cannot miss a source being
     * registered at the same moment.
     */
    private final Object rxLock = new Object();

    private void startRxWatch() {
        // Any earlier watcher is stopped first; rxWatch then names the only thread allowed to keep
        // reading, and a thread that finds itself replaced exits.
        stopRxWatch();
        rxLineBytes = 0;
        final Thread t = new Thread(() -> {
            java.io.InputStream in = null;
            Process su = null;
            try {
                try {
                    in = new java.io.FileInputStream("/dev/stmcu");
                } catch (java.io.IOException noOpen) {
                    // Not readable by the app: read it through a root shell.
                    su = new ProcessBuilder(
                            "su", "--mount-master",
                            "--context", "u:r:magisk:s0",
                            "-c",
                            "exec cat /dev/stmcu").start();
                    in = su.getInputStream();
                    // When the device file cannot be opened directly, it is read from a root
                    // shell's cat output; that stream ends the watch at end of file instead of
                    // being reopened.
                    ev.log("reception line: /dev/stmcu through root (" + noOpen.getMessage() + ")");
                }
                // The closer is registered only if this thread is still the current watcher.
                // stopRxWatch takes rxSource under the same lock, so either the stop sees the
                // closer or this thread sees it was replaced.
                synchronized (rxLock) {
                    if (rxWatch != Thread.currentThread()) return;
                    final java.io.InputStream s = in;
                    final Process p = su;
                    // Closing also destroys the shell process when there is one.
                    rxSource = () -> { try { s.close(); } finally {
                        if (p != null) p.destroy();
                    } };
                }
                // emptyReopens is never reset, so only the first end of file is logged; since is
                // set once and not again at a reopen.
                int emptyReopens = 0;
                long since = System.currentTimeMillis();
            watch:
                while (true) {
                    while (true) {
                        if (rxWatch != Thread.currentThread()) break watch;
                        int c = in.read();
                        if (c < 0) {
                            // End of file ends the watch when reading through the shell or when
                            // this thread was replaced; otherwise the direct file is closed and
                            // reopened.
                            if (su != null || rxWatch != Thread.currentThread()) break watch;
                            // End of the file: reopen it, and say so only the first time.
                            if (emptyReopens++ == 0)
                                ev.log("reception line: empty read, reopening /dev/stmcu");
                            break;
                        }
                        rxLineBytes++;
                        // Example: a byte read 1500 ms after the start is only logged; one read at
                        // 2500 ms goes to AgoldUsb.receiveStatus.
                        if (System.currentTimeMillis() - since < 2000) {
                            // Bytes in the first two seconds are logged but not read as status.
                            ev.log(String.format(java.util.Locale.US,
                                    "reception line: 0x%02X at start, ignored", c));
                            continue;
                        }
                        int event = AgoldUsb.receiveStatus(c);
                        // A positive result is reported as a status code, just like a status
                        // frame's; any other byte is only logged.
                        if (event > 0) {
                            ev.log("reception line: " + statusName(event));
                            ev.status(event, statusName(event));
                        } else {
                            ev.log(String.format(java.util.Locale.US,
                                    "reception line: byte 0x%02X", c));
                        }
                    }
                    try { in.close(); } catch (java.io.IOException ignored) {}
                    // Reopens after 50 ms through the direct path only, since the shell path never
                    // gets here; an interrupt ends the watch.
                    try { Thread.sleep(50); } catch (InterruptedException stop) { break; }
                    in = new java.io.FileInputStream("/dev/stmcu");
                    synchronized (rxLock) {
                        if (rxWatch != Thread.currentThread()) break watch;
                        final java.io.InputStream s = in;
                        rxSource = () -> s.close();
                    }
                }
            } catch (java.io.IOException e) {
                // A closed source makes read throw; after stopRxWatch this thread is no longer
                // current, so that exception is not logged.
                if (rxWatch == Thread.currentThread())
                    ev.log("reception line: " + e.getMessage());
            } finally {
                try { if (in != null) in.close(); } catch (java.io.IOException ignored) {}
                if (su != null) su.destroy();
            }
        }, "agold-rx-watch");
        // A daemon thread, so a blocked read does not keep the process alive.
        t.setDaemon(true);
        // Set before start, so the thread's first identity check already sees itself.
        rxWatch = t;
        t.start();
    }

    private void stopRxWatch() {
        Closeable s;
        synchronized (rxLock) {
            // Clearing rxWatch makes the thread exit at its next check; closing the source,
            // outside the lock, ends a read already blocked.
            rxWatch = null;
            s = rxSource;
            rxSource = null;
        }
        // Closing the source is what ends a read blocked on it.
        if (s != null) try { s.close(); } catch (IOException ignored) {}
    }

    @Override
    public void close() {
        stopRxWatch();
        port.close();
        lineShell.close();
    }

    /** One root shell drives the lines, kept open between writes. */
    private final RootShell lineShell = new RootShell();

    /** Whether the profile switches reception through phone lines. */
    private boolean phoneLines() { return profile.rxLinesOn != null && !agold(); }

    /** Writes each value to its line file, all in one shell command. */
    private void lines(String[][] pairs) {
        // Does nothing for a null or empty list. Each pair is a path then a value: {{p, "1"}}
        // becomes "echo 1 > p; ", and all pairs run in one shell call.
        if (pairs == null || pairs.length == 0) return;
        StringBuilder cmd = new StringBuilder();
        for (String[] pair : pairs)
            cmd.append("echo ").append(pair[1]).append(" > ").append(pair[0]).append("; ");
        long start = System.currentTimeMillis();
        String o = lineShell.run(cmd.toString());
        if (!o.isEmpty()) ev.log("lines: " + o);
        // The time measured includes any wait for the shared shell; a non-null note from slowNote
        // is logged.
        String slow = RootShell.slowNote(System.currentTimeMillis() - start);
        if (slow != null) ev.log(slow);
    }

    @Override
    public void loaderOpen() throws IOException {
        // Agold only. The reception watch is not restarted here, so status bytes go unread while
        // the loader bridge is up.
        if (!agold()) throw new IOException("not an Agold bridge");
        stopRxWatch();
        port.close();
        ev.log(AgoldUsb.loaderBridgeUp());
        port.open(0);
    }

    @Override
    public void startDivert() {
        // Set before the port diverts, so send drops frames from the moment raw traffic may start;
        // the unanswered timer is cleared so the raw session does not count toward it.
        rawHold = true;
        firstUnansweredAt = 0;
        port.startDivert();
    }

    @Override
    public void stopDivert() {
        // Done in reverse order: the port goes back to reading frames before frames may be sent
        // again.
        port.stopDivert();
        rawHold = false;
    }

    @Override
    public void writeRaw(byte[] bytes) throws IOException { port.writeRaw(bytes); }

    @Override
    public int readRaw(int timeoutMs) throws IOException { return port.readRaw(timeoutMs); }

    @Override
    public String powerNode() { return profile.powerNode; }

    @Override
    public String pttNode() { return profile.pttNode; }

    @Override
    public String powerState() { return power.read(); }

    /** Powers the module; true when it was off and has just been switched on. */
    @Override
    public boolean powerOn() throws IOException {
        // The extmodule path runs the full start sequence, which releases the boot latch itself,
        // and returns false even though it just started the module.
        if (daemon()) {
            daemonStart();
            return false;
        }
        // Agold modules take power from the USB bridge, so nothing is switched here.
        if (agold()) {
            ev.log("module powered with the USB bridge (" + power.read() + ")");
            return false;
        }
        if (profile.lineSetup != null) {
            // Each setup line is a path then a value, written on every call before the power
            // check; the log shows only the part after the last slash.
            for (String[] line : profile.lineSetup) {
                SysfsGpio.write(line[0], line[1]);
                ev.log("line " + line[0].substring(line[0].lastIndexOf('/') + 1) + " -> " + line[1]);
            }
        }
        if (!power.isOn()) {
            // A fresh latch before switching on, so waitBooted waits for this boot's banner and
            // not one already counted.
            bootLatch = new CountDownLatch(1);
            power.set(true);
            ev.log("module power -> on (" + power.read() + ")");
            return true;
        }
        ev.log("module already powered (" + power.read() + ")");
        return false;
    }

    @Override
    public void powerOff() throws IOException {
        if (daemon()) {
            // The port is closed even when the stop control throws; the exception still reaches
            // the caller.
            try {
                port.control(2);
                ev.log("extmodule: stop (the daemon powers the bridge off)");
            } finally {
                port.close();
            }
            return;
        }
        if (agold()) {
            stopRxWatch();
            port.close();
            ev.log(AgoldUsb.bridgeDown());
            return;
        }
        power.set(false);
        ev.log("module power -> off (" + power.read() + ")");
    }

    /** Powers the module off only where the PTT line reads released. */
    @Override
    public String handBackPowerOff() throws IOException {
        // Profiles without both nodes, and the two bridge protocols, keep the module on and say so
        // in the returned text.
        if (daemon() || agold() || profile.powerNode == null || profile.pttNode == null)
            return "module kept on (no power and PTT lines)";
        String ptt = new SysfsGpio(profile.pttNode, "ptt :1").read();
        // pttReleased trims before comparing, so " ptt :1\n" counts as released, while null or any
        // other reading keeps the module on.
        if (!pttReleased(ptt))
            return "module kept on: the PTT line reads '" + ptt + "', not released";
        power.set(false);
        return "module power -> off (" + power.read() + "; PTT line "
                + new SysfsGpio(profile.pttNode, "ptt :1").read() + ")";
    }

    static boolean pttReleased(String state) {
        return state != null && state.trim().equals(PTT_RELEASED);
    }

    @Override
    public void powerCycle() throws IOException {
        // extmodule: the latch and the unanswered timer are reset, then daemonStart stops the
        // module, restarts it and releases the latch.
        if (daemon()) {
            bootLatch = new CountDownLatch(1);
            firstUnansweredAt = 0;
            daemonStart();
            ev.log("module restarted through extmodule");
            return;
        }
        // Agold: the bridge port is reopened, and the latch is released at once because this path
        // awaits no banner.
        if (agold()) {
            stopRxWatch();
            port.close();
            ev.log(AgoldUsb.bridgeUp());
            port.open(0);
            startRxWatch();
            firstUnansweredAt = 0;
            bootLatch.countDown();
            ev.log("module power-cycled with the USB bridge");
            return;
        }
        // Plain modules: power off, drop the setup lines in reverse order, wait 1 s, raise them
        // again in order, then power on with a fresh latch.
        power.set(false);
        // The set-up lines go low in reverse order while the power is off.
        if (profile.lineSetup != null) {
            for (int i = profile.lineSetup.length - 1; i >= 0; i--)
                SysfsGpio.write(profile.lineSetup[i][0], "0");
        }
        try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
        if (profile.lineSetup != null) {
            for (String[] line : profile.lineSetup) SysfsGpio.write(line[0], line[1]);
        }
        // Latch and timer are reset just before power-on, so a banner from this boot releases the
        // new latch.
        bootLatch = new CountDownLatch(1);
        firstUnansweredAt = 0;
        power.set(true);
        ev.log("module power-cycled (" + power.read() + ")");
    }

    /** Reopens the Agold bridge port without a power-cycle. */
    @Override
    public void reopenPort() throws IOException {
        // Does nothing for other protocols.
        if (!agold()) return;
        stopRxWatch();
        port.close();
        ev.log(AgoldUsb.portSetup());
        port.open(0);
        startRxWatch();
        firstUnansweredAt = 0;
        bootLatch.countDown();
        ev.log("bridge port reopened (no power-cycle)");
    }

    @Override
    public boolean waitBooted(long ms) {
        // Returns at once if the current latch is already released, and an interrupt counts as not
        // booted. The latch is read once, so a latch replaced during the wait goes unseen.
        try {
            return bootLatch.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /** Whether the profile keys the transmitter through phone lines. */
    private boolean keyLines() { return profile.txLinesOn != null && !agold(); }

    /** The path the transmitter is keyed on, for the screens. */
    public String keyPath() {
        // Follows the same order as ptt: extmodule first, then Agold, then the line profiles, else
        // the 0x26 command.
        return daemon() ? "extmodule's PTT control (3 / 4)"
                : agold() ? "the USB bridge's PTT line"
                : (phoneLines() || keyLines())
                ? "phone lines" : "module command 0x26";
    }

    /** The wait that runs before the next write while the unkey has gone
     *  out and the bridge has not reported it finished; none otherwise. */
    static long pttStopWait(boolean stopSeen, long offAt, long now) {
        // Example: unkey at 5000, no stop report, now 5600 gives 5000 + 2000 - 5600 = 1400 ms; a
        // stop report, or no unkey yet, gives 0.
        if (stopSeen || offAt == 0) return 0;
        return Math.max(0, offAt + PTT_STOP_WAIT_MS - now);
    }

    /** Only the extmodule bridge holds channel writes after an unkey. */
    static boolean holdsWritesAfterUnkey(DeviceProfile p) {
        return "agold-legacy".equals(p.protocol);
    }

    private void awaitPttStop() {
        // Only the extmodule profile waits; every other profile returns at once.
        if (!holdsWritesAfterUnkey(profile)) return;
        long wait = pttStopWait(pttStopSeen, pttOffAt, System.currentTimeMillis());
        if (wait <= 0) return;
        ev.log("channel write held until the bridge finishes the unkey ("
                + wait + " ms at most)");
        // Polls in steps of at most 50 ms, rechecking the stop flag each time, until the report
        // arrives or 2000 ms after the unkey have passed.
        for (long now; (now = pttStopWait(pttStopSeen, pttOffAt,
                System.currentTimeMillis())) > 0;
             pause(Math.min(50, now))) {}
    }

    /** Tunes an analog channel once the unkey is done. */
    @Override
    public void setAnalog(int rxHz, int chStepHz, int sql, int vol,
                          int power, int squelchType, int ctcssTx, int ctcssRx,
                          int dcsTx, int dcsRx, int spkAlways)
            throws java.io.IOException {
        // Extmodule profiles wait here for the bridge's stop report; send adds its own wait for
        // the module's answer to an unkey sent as 0x26.
        awaitPttStop();
        // Kept for the RSSI offset, which the profile looks up by the tuned frequency.
        tunedRxHz = rxHz;
        java.nio.ByteBuffer b = java.nio.ByteBuffer
                .allocate(2 * 4 + 11).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // 19 little-endian bytes: two ints (receive frequency, channel step), then eleven single
        // bytes. Three of those bytes are always 2, and the speaker byte is 1 when spkAlways is 1
        // and 2 for any other value.
        b.putInt(rxHz).putInt(chStepHz)
         .put((byte) sql).put((byte) vol).put((byte) power)
         .put((byte) squelchType).put((byte) ctcssTx).put((byte) ctcssRx)
         .put((byte) dcsTx).put((byte) 2)
         .put((byte) dcsRx)
         .put((byte) (spkAlways == 1 ? 1 : 2))
         .put((byte) 2);
        send(Frame.request(CMD_SET_ANALOG, b.array()));
    }

    /** Tunes a digital channel once the unkey is done. The receive list
     *  holds up to 32 valid IDs, and the call ID is added to it for
     *  callType 1 when missing. */
    @Override
    public void setDigital(int freqHz, int bandWidth, int dmrId,
                           int[] rxIds, int callId, int callType,
                           int colorCode, int timeSlot, int monitorType,
                           int squelch, int privacy, int spkAlways,
                           int power) throws java.io.IOException {
        awaitPttStop();
        tunedRxHz = freqHz;
        // Kept so an incoming text that starts with this terminal's ID can have that ID skipped.
        ownId = dmrId;
        java.nio.ByteBuffer b = java.nio.ByteBuffer
                .allocate(4 * 36 + 19).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // 163 bytes in all: three ints, 32 receive-list ints, the call ID, seven bytes, eight zero
        // bytes, then four more bytes.
        b.putInt(freqHz).putInt(bandWidth).putInt(dmrId);
        int[] list = new int[32];
        int n = 0;
        if (rxIds != null) {
            // Invalid IDs are skipped and only the first 32 valid ones kept; unused slots stay 0.
            // Example: rxIds {100, 0, 200}, callId 300, callType 1 gives 100, 200, 300 and 29
            // zeros.
            for (int x : rxIds) if (n < 32 && rxListEntry(x)) list[n++] = x;
        }
        boolean present = false;
        for (int x : list) if (x == callId) { present = true; break; }
        if (!present && callType == 1 && n < 32 && rxListEntry(callId))
            list[n++] = callId;
        for (int x : list) b.putInt(x);
        // privacy goes out as 4 only when it is 4, and as 0 otherwise.
        b.putInt(callId).put((byte) callType)
         .put((byte) colorCode).put((byte) timeSlot).put((byte) monitorType)
         .put((byte) squelch).put((byte) (privacy == 4 ? 4 : 0))
         .put((byte) 2)
         .put(new byte[8])
         .put((byte) 1)
         .put((byte) spkAlways)
         .put((byte) power)
         .put((byte) 2);
        send(Frame.request(CMD_SET_DIGITAL, b.array()));
    }

    @Override public void onLog(String s) { ev.log(s); }

    @Override
    public void onRaw(byte[] buf, int len) {
        String raw;
        try {
            // Decoded as GBK with NULs removed, for the log and for booted; if decoding throws,
            // the hex dump is used as the text.
            raw = new String(buf, 0, len, java.nio.charset.Charset.forName("GBK"))
                    .replace("\0", "").trim();
        } catch (Throwable e) { raw = Frame.hex(buf, len); }
        // The pair may sit anywhere in this one delivery, but a pair split across two deliveries
        // is not found.
        boolean seenReady = false;
        // The boot banner carries 0xBF 0xAA anywhere in the delivery.
        for (int i = 0; i + 1 < len; i++)
            if ((buf[i] & 0xFF) == 0xBF && (buf[i + 1] & 0xFF) == 0xAA)
                seenReady = true;
        ev.log("RAW " + Frame.hex(buf, len)
                + (!raw.isEmpty() ? "  \"" + raw + "\"" : ""));
        // A banner counts as hearing from the module and releases waitBooted.
        if (seenReady) {
            link.heard();
            bootLatch.countDown();
            ev.booted(raw);
        }
    }

    @Override
    public void onFrame(Frame f) {
        ev.log("RX " + f);
        // Every frame, whatever its rw, counts as hearing from the module for the link watch.
        link.heard();
        // rw 2 marks a report the module sent on its own; sinceModuleReportMs measures from it.
        if (f.rw == 2) moduleReportAt = System.currentTimeMillis();
        // An answer lets queryRssi send again at once.
        if (f.cmd == CMD_RSSI && f.rw == 0) rssiAskedAt = 0;
        answered(f);
        byte[] b = f.body;
        // 0x40 answers also fall through to the default case below and are reported as acks.
        if (f.cmd == 0x40 && f.rw == 0) {
            synchronized (gate40) {
                reply40 = f;
                // Kept in extra40 only while diag40n is waiting and still wants more.
                if (want40 > 0 && extra40.size() < want40) extra40.add(f);
                gate40.notifyAll();
            }
        }
        switch (f.cmd) {
            case CMD_FETCH_SMS:
                // Bodies under 5 bytes are ignored. Byte 0 is the data value, and bytes 1..4 are a
                // little-endian int cut to its low 24 bits.
                if (b.length >= 5) {
                    ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
                    int data = bb.get() & 0xFF;
                    int id = bb.getInt() & 0xFFFFFF;
                    // A body that does not read as text is reported as null.
                    int tStart = smsTextStart(b, 5, profile.smsUtf8, id, ownId);
                    String text = smsReadable(b, tStart, profile.smsUtf8)
                            ? smsText(b, tStart, profile.smsUtf8) : null;
                    ev.sms(data, id, text);
                }
                break;
            case CMD_VERSION:
                if (b.length >= 4) {
                    // m is the first four bytes as a little-endian int; the firmware text is the
                    // whole body, decoded with the platform's default charset and trimmed.
                    int m = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt();
                    ev.version(m, new String(b).trim());
                }
                break;
            case CMD_RSSI:
                // Only answers with at least one body byte are handled.
                if (f.rw != 0 || b.length < 1) break;
                int raw = b[0] & 0xFF;
                // 0, and readings above the profile's ceiling, count as no reading (-999).
                double dbm = raw > 0
                        ? rssiDbm(raw, profile.rssiStepDb, profile.rssiOffsetFor(tunedRxHz))
                        : -999.0;
                // Counted for every answer, raw 0 included; rssiNoReading counts only readings
                // above the ceiling. Example: raw 50, step 0.5, offset -3 gives -120 + 25 - 3 =
                // -98 dBm.
                rssiReadings++;
                if (dbm > profile.rssiMaxDbm) { rssiNoReading++; dbm = -999.0; }
                ev.rssi(raw, dbm);
                break;
            case CMD_STATUS: // status
                int code = b.length >= 1 ? b[0] & 0xFF : -1;
                // Armor modules get a reply with body 1; a failed write is ignored, and send keeps
                // the reply out of the statistics and the link watch.
                if (!agold() && !daemon())
                    try { send(new Frame(CMD_STATUS, 1, 1, new byte[]{1}));
                    } catch (IOException ignored) {}
                // The phone-line models switch reception by the module's status.
                if (phoneLines() && code == 1) {
                    // Reception start switches the reception lines on, and the mute lines too when
                    // the profile plays audio in the app; reception stop switches the reception
                    // lines off.
                    lines(profile.rxLinesOn);
                    if (profile.appPlayback) lines(profile.muteLines);
                } else if (phoneLines() && code == 2) {
                    lines(profile.rxLinesOff);
                }
                // Recorded for ptt, which produces a SEND_STOP at the unkey only after a
                // SEND_START was seen.
                if (code == 3) sendStartSeen = true;
                ev.status(code, statusName(code));
                break;
            case CMD_CALLER_INFO:
                // parseCallerInfo returns null for bodies under 9 bytes, and then nothing is
                // reported.
                int[] c = parseCallerInfo(b);
                if (c != null)
                    ev.callerInfo(c[0], c[1], c[2], c[3], agold() ? -1 : c[4]);
                break;
            case CMD_INIT: // module init frame
                ev.log("module init frame (0xAA)");
                break;
            default:
                // Any other command, with any rw and including 0x40 answers, is reported as an
                // ack, with ok true when sr is 0.
                ev.ack(f.cmd, f.sr == 0);
                break;
        }
    }

    /** Name of a module status code. */
    public static String statusName(int v) {
        // Unknown codes get a numeric name: -1 from an empty status body becomes STATUS_-1.
        switch (v) {
            case 1: return "RECEIVE_START";
            case 2: return "RECEIVE_STOP";
            case 3: return "SEND_START";
            case 4: return "SEND_STOP";
            case 5: return "SMS_RECEIVED";
            case 6: return "RELAY_ACTIVITY_TIME_OUT";
            case 7: return "CHANNEL_BUSY";
            case 8: return "SMS_SENT_SUCCESS";
            case 9: return "SMS_SENT_FAIL";
            case 10: return "MIX_DIGITAL_RX_START";
            case 11: return "MIX_DIGITAL_RX_STOP";
            case 12: return "MIX_ANALOG_RX_START";
            case 13: return "MIX_ANALOG_RX_STOP";
            default: return String.format(java.util.Locale.US, "STATUS_%d", v);
        }
    }

    /** A raw RSSI reading in dBm: -120 plus the scaled reading and the offset. */
    static double rssiDbm(int raw, double stepDb, double offsetDb) {
        // Linear in the raw value: with step 1 and offset 0, raw 30 gives -90 dBm.
        return -120 + raw * stepDb + offsetDb;
    }

    private volatile long tunedRxHz;
    private volatile int ownId;

    /** Whether an ID may go into the receive list. */
    static boolean rxListEntry(int id) {
        // Accepts 1 through 0xFFFCDF; 0, negative values and larger values are kept out of the
        // receive list.
        return id > 0 && id <= 0xFFFCDF;
    }

    /** When the last unkey went to the extmodule bridge. */
    private volatile long pttOffAt;
    /** The module reported SEND_START since the last key-up. */
    private volatile boolean sendStartSeen;
    /**
     * Time of the last channel, squelch or monitor request, set in send.
     */
    private volatile long lastSpeakerCmdAt;

    @Override
    public long lastSpeakerCmdAt() { return lastSpeakerCmdAt; }
    /** When the module last reported on its own (rw 2). */
    private volatile long moduleReportAt;
    /**
     * Fed by send for requests, and by onFrame and onRaw for anything heard.
     */
    private final LinkWatch link = new LinkWatch();
    @Override
    public boolean linkDead() { return link.dead(System.currentTimeMillis()); }
    /** How many requests went out one after the other without an
     *  answer coming back between. */
    @Override
    public int unansweredInARow() { return link.unansweredInARow(); }

    @Override
    public long sinceModuleReportMs() {
        long t = moduleReportAt;
        // Long.MAX_VALUE until the module has reported on its own at least once.
        return t == 0 ? Long.MAX_VALUE : System.currentTimeMillis() - t;
    }

    @Override public void queryCallerInfo() throws IOException { send(Frame.request(CMD_CALLER_INFO, (byte) 1)); }

    /** Caller info, little-endian: [0] call type, [1..4] ID (low 24 bits),
     *  [5..8] one int, and from 11 bytes on [9] low nibble and [10] low
     *  bit, else -1 for both. Null under 9 bytes. */
    public static int[] parseCallerInfo(byte[] b) {
        // Example: 01, 10 27 00 05, 01 00 00 00, 12, 03 gives call type 1, ID 0x002710 = 10000
        // (top byte dropped), cc 1, slot 2 and mode 1.
        if (b == null || b.length < 9) return null;
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        int callType = bb.get() & 0xFF;
        int dmrId = bb.getInt() & 0xFFFFFF;
        int cc = bb.getInt();
        int slot = -1, mode = -1;
        // Bytes 9 and 10 are read by index, because the buffer reads stop after byte 8.
        if (b.length >= 11) { slot = b[9] & 0x0F; mode = b[10] & 0x01; }
        return new int[]{callType, dmrId, cc, slot, mode};
    }

    /**
     * Only the low eight bits of seconds go out.
     */
    @Override public void setTot(int seconds) throws IOException {
        send(Frame.request(CMD_TOT, (byte) seconds)); }

    /** The TOT value the boot handshake sends. */
    private volatile int bootTot = TxLimit.moduleTot(TxLimit.DEFAULT_S);
    /** Sets the TOT of the next boot handshake, kept within 0..255. */
    @Override
    public void setBootTot(int seconds) { bootTot = Math.max(0, Math.min(255, seconds)); }

    /**
     * The value is cast to a byte, so only its low eight bits go out; 300, for example, is sent as
     * 44.
     */
    @Override public void setVolume(int v) throws IOException { send(Frame.request(CMD_VOLUME, (byte) v)); }
    @Override public void setMic(int v) throws IOException { send(Frame.request(CMD_MIC, (byte) v)); }
    /**
     * Squelch is clamped to 0..9 before the cast.
     */
    @Override public void setSquelch(int v) throws IOException { send(Frame.request(CMD_SQUELCH, (byte) Math.max(0, Math.min(9, v)))); }
    /**
     * On is sent as 1 and off as 2, as in setInterrupt; setMonitorRaw sends any byte as given.
     */
    @Override public void setMonitor(boolean on) throws IOException { send(Frame.request(CMD_MONITOR, (byte) (on ? 1 : 2))); }
    @Override public void setMonitorRaw(int v) throws IOException { send(Frame.request(CMD_MONITOR, (byte) v)); }
    /**
     * Speaker enable sends 1 and 0 instead.
     */
    @Override public void setSpkEn(boolean on) throws IOException { send(Frame.request(CMD_SPK_EN, (byte) (on ? 1 : 0))); }
    @Override public void setInterrupt(boolean on) throws IOException { send(Frame.request(CMD_INTERRUPT, (byte) (on ? 1 : 2))); }
    @Override public void setPolite(int sec) throws IOException { send(Frame.request(CMD_POLITE, (byte) sec)); }

    @Override public void queryInit() throws IOException { send(Frame.request(CMD_QUERY_INIT, (byte) 1)); }

    @Override public void queryVersion() throws IOException { send(Frame.request(CMD_VERSION, (byte) 1)); }

    /** How long an RSSI request waits for its answer before another is sent. */
    static final long RSSI_REPLY_MS = 1000L;

    /** With a poll pause, no new request goes out while the last one waits for its answer. */
    @Override
    public void queryRssi() throws IOException {
        // Example with a poll pause: a request at 10000 blocks new ones until 11000 unless its
        // answer comes first. Without a poll pause every call sends.
        if (profile.pollPauseMs > 0 && rssiAskedAt > 0
                && System.currentTimeMillis() - rssiAskedAt < RSSI_REPLY_MS) return;
        send(Frame.request(CMD_RSSI, (byte) 1));
    }

    /** Boot handshake: version, the caller's setup command, the mic or
     *  interrupt setting where the profile asks for it, then the TOT. */
    @Override public void bootHandshake(Runnable setup, boolean cold) throws IOException {
        // Waits up to 10 s for the boot latch, then goes on either way.
        if (!waitBooted(10_000)) ev.log("no boot banner within 10 s — sending the handshake anyway");
        pause(200); queryVersion();
        // The caller's setup command runs on this thread, between fixed pauses that space the
        // frames apart.
        pause(150); setup.run();
        pause(250);
        // Right after power-on the interrupt is turned off (byte 2); otherwise the mic is set to 4.
        if (profile.bootMicInterrupt) {
            if (cold) setInterrupt(false);
            else setMic(4);
            pause(150);
        }
        // The TOT comes last: the value from setBootTot, or the initial TxLimit value.
        setTot(bootTot);
        pause(150);
        ev.log("boot handshake sent");
    }
    /**
     * An interrupt cuts the current pause short, and the sequence goes on with its next step.
     */
    private static void pause(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) {} }

    @Override public void sendSms(int type, int id, int group, String text) throws IOException {
        byte[] body = smsBody(type, id, group, text);
        // Example: default layout, type 0: 5 header bytes plus 2 per UTF-16 unit allows 157
        // characters within 320; type 3 allows 155.
        if (body.length > MAX_SMS_BODY)
            throw new IOException("text body " + body.length + " bytes, over the module's safe "
                    + MAX_SMS_BODY);
        send(Frame.request(CMD_SEND_SMS, body));
    }

    /** The text body's layout depends on the protocol and the profile. The
     *  default one is the type byte, the LE ID, for types 3 and 1 one more
     *  LE int (group, or the ID again), then UTF-16LE text. */
    byte[] smsBody(int type, int id, int group, String text) {
        // Checked in this order: extmodule, Agold, UTF-8 profiles without the armor body,
        // short-header profiles, then the default layout.
        if (daemon())
            return AgoldLegacyCodec.textBody(type == 3, id, text);
        if (agold())
            return agoldSmsBody(type, id, text);
        if (profile.smsUtf8 && !profile.smsArmorBody)
            return utf8SmsBody(type, id, text);
        if (profile.smsShortHeader)
            return shortSmsBody(type, id, text);
        byte[] txt = text.getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
        // Example: type 3, ID 10000, group 9, text "hi" gives 1 + 4 + 4 + 4 = 13 bytes; type 1
        // repeats the ID where the group would go.
        int hdr = 1 + 4 + (type == 3 || type == 1 ? 4 : 0);
        ByteBuffer b = ByteBuffer.allocate(hdr + txt.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) type).putInt(id);
        if (type == 3) b.putInt(group);
        else if (type == 1) b.putInt(id);
        b.put(txt);
        return b.array();
    }

    /** Agold: type byte, LE ID, UTF-16LE text and four zero bytes. */
    static byte[] agoldSmsBody(int type, int dmrId, String text) {
        byte[] txt = text.getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
        // Example: text "hi" gives 1 + 4 + 4 + 4 = 13 bytes, the last four of them zero.
        ByteBuffer b = ByteBuffer.allocate(1 + 4 + txt.length + 4).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) type).putInt(dmrId);
        b.put(txt);
        b.putInt(0);
        return b.array();
    }

    /**
     * Type byte, LE ID and UTF-16LE text, with no second int for any type.
     */
    static byte[] shortSmsBody(int type, int dmrId, String text) {
        byte[] txt = text.getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
        return ByteBuffer.allocate(1 + 4 + txt.length).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) type).putInt(dmrId).put(txt).array();
    }

    /** First byte of an SMS body's text, from start on. */
    static int smsTextStart(byte[] b, int start, boolean utf8) {
        // Passing 0 for both IDs means no ID is ever skipped, since the reported ID must be
        // positive; only the line-break and padding checks apply.
        return smsTextStart(b, start, utf8, 0, 0);
    }

    /** Skips a leading LE int equal to the source ID or this terminal's
     *  own ID, then a UTF-16LE "\r\n", or else four bytes ending in 0
     *  where the text reads only after them. */
    static int smsTextStart(byte[] b, int start, boolean utf8,
                            int sourceId, int ownId) {
        // The ID check needs at least six bytes from start. Example after a five-byte header: LE
        // 10000 equal to the source, then 0D 00 0A 00, then text; start moves from 5 to 9, then to
        // 13.
        if (b.length >= start + 6) {
            int reported = (b[start] & 0xFF) | (b[start + 1] & 0xFF) << 8
                    | (b[start + 2] & 0xFF) << 16 | (b[start + 3] & 0xFF) << 24;
            if (reported > 0 && (reported == sourceId || reported == ownId))
                start += 4;
        }
        if (b.length < start + 6) return start;                       // too short to strip safely
        boolean headerLf = b[start] == 0x0D && b[start + 1] == 0
                && b[start + 2] == 0x0A && b[start + 3] == 0;         // UTF-16LE "\r\n"
        if (headerLf) return start + 4;
        // Four bytes whose fourth is 0 are skipped only when the text is unreadable with them and
        // readable without them.
        if (!smsReadable(b, start, utf8) && b[start + 3] == 0 && smsReadable(b, start + 4, utf8)) return start + 4;
        return start;
    }

    /** Type byte, LE ID and UTF-8 text. */
    static byte[] utf8SmsBody(int type, int id, String text) {
        byte[] txt = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(1 + 4 + txt.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) type).putInt(id).put(txt);
        return b.array();
    }

    /** Whether the bytes from start on decode as text: not empty once the
     *  NULs at both ends are dropped, with no replacement character and no
     *  control character other than newline, return and tab. */
    static boolean smsReadable(byte[] b, int start, boolean utf8) {
        String s = smsDecoded(b, start, utf8);
        int hi = s.length();
        while (hi > 0 && s.charAt(hi - 1) == '\0') hi--;
        int lo = 0;
        while (lo < hi && s.charAt(lo) == '\0') lo++;
        // Example: 00 00 decodes to a lone NUL and is not readable, while "hi" followed by NULs
        // is.
        if (lo == hi) return false;                                   // empty or NULs only
        for (int i = lo; i < hi; i++) {
            char c = s.charAt(i);
            if (c == '\uFFFD' || (c < 0x20 && c != '\n' && c != '\r' && c != '\t')) return false;
        }
        return true;
    }

    /** UTF-16LE unless the profile says UTF-8 and under a quarter of the odd bytes are zero. */
    private static String smsDecoded(byte[] b, int off, boolean utf8) {
        int len = b.length - off, u16 = 0;
        // Counts zero bytes at odd offsets from off, which are the high bytes of ASCII characters
        // in UTF-16LE.
        for (int i = off + 1; i < b.length; i += 2) if (b[i] == 0) u16++;
        // Compares the zero count with all bytes from off. Example: 68 00 69 00 has len 4 and two
        // zeros, 8 >= 4, so UTF-16LE; UTF-8 "hello" has no zeros and stays UTF-8. A non-UTF-8
        // profile always uses UTF-16LE.
        java.nio.charset.Charset cs = (!utf8 || (len >= 2 && u16 * 4 >= len))
                ? java.nio.charset.StandardCharsets.UTF_16LE : java.nio.charset.StandardCharsets.UTF_8;
        return new String(b, off, len, cs);
    }

    /** The SMS text from start on, decoded as in smsDecoded, without NULs and trimmed. */
    static String smsText(byte[] b, int start, boolean utf8) {
        // Chooses the charset the same way as smsDecoded, so the text returned matches what
        // smsReadable checked.
        int len = b.length - start, u16 = 0;
        for (int i = start + 1; i < b.length; i += 2) if (b[i] == 0) u16++;
        java.nio.charset.Charset cs = (!utf8 || (len >= 2 && u16 * 4 >= len))
                ? java.nio.charset.StandardCharsets.UTF_16LE : java.nio.charset.StandardCharsets.UTF_8;
        return new String(b, start, len, cs).replace("\0", "").trim();
    }

    @Override public void fetchSms() throws IOException { send(Frame.request(CMD_FETCH_SMS, (byte) 1)); }

    /** Keys an Agold module with 0x26, and with the PTT line too in
     *  AGOLD_KEY_BOTH; other modules go through ptt. */
    @Override
    public void symbolKey(boolean on) throws IOException {
        if (!agold()) {
            ptt(on);
            return;
        }
        // Unlike ptt, AGOLD_KEY_LINE still keys by 0x26 here; the line is used only in
        // AGOLD_KEY_BOTH.
        boolean line = agoldKeyMode == AGOLD_KEY_BOTH;
        if (on) {
            // The line goes up before 0x26 when keying and comes down after 0x26 when unkeying.
            if (line) AgoldUsb.ptt(true);
            send(Frame.request(CMD_LAUNCH, (byte) 1));
        } else {
            send(Frame.request(CMD_LAUNCH, (byte) 2));
            if (line) AgoldUsb.ptt(false);
        }
        ev.log("agold symbol key " + (on ? "on" : "off")
                + (line ? " by the PTT line and 0x26" : " by 0x26"));
    }

    /** Releases the Agold PTT line after the module ended the send itself. */
    @Override
    public void releaseKeyLine() throws IOException {
        if (!agold()) return;
        // No 0x26 off is sent, so launchOffAt is not set and channel writes do not wait for an
        // unkey answer.
        if (agoldKeyMode == AGOLD_KEY_BOTH) AgoldUsb.ptt(false);
        ev.log("agold key line released after the module's own end (no 0x26 off)");
    }

    @Override
    public void ptt(boolean on) throws IOException {
        if (daemon()) {
            // The unkey clears the stop flag and stamps its time before control 4, so a channel
            // write sent right after waits for the bridge's report.
            if (!on) {
                pttStopSeen = false;
                pttOffAt = System.currentTimeMillis();
            }
            port.control(on ? 3 : 4);
            return;
        }
        if (agold()) {
            int mode = agoldKeyMode;
            // Line mode raises or drops the bridge's line alone, with no frame and no log.
            if (mode == AGOLD_KEY_LINE) {
                AgoldUsb.ptt(on);
                return;
            }
            if (on) {
                if (mode == AGOLD_KEY_BOTH) AgoldUsb.ptt(true);
                send(Frame.request(CMD_LAUNCH, (byte) 1));
            } else {
                send(Frame.request(CMD_LAUNCH, (byte) 2));
                if (mode == AGOLD_KEY_BOTH) AgoldUsb.ptt(false);
            }
            ev.log("agold key " + (on ? "on" : "off") + " by "
                    + (mode == AGOLD_KEY_BOTH ? "the PTT line and 0x26" : "0x26 only"));
            return;
        }
        if (!phoneLines() && !keyLines()) {
            // Cleared when keying, so a SEND_START from an earlier send cannot produce a SEND_STOP
            // for this one.
            if (on) sendStartSeen = false;
            send(Frame.request(CMD_LAUNCH, (byte) (on ? 1 : 2)));
            // A module that reports no SEND_STOP gets one reported at the unkey.
            if (stopAtUnkey(on, profile.sendStopStatus, sendStartSeen)) {
                sendStartSeen = false;
                ev.status(4, SEND_STOP_AT_UNKEY);
            }
            return;
        }
        // Line profiles key by writing txLinesOn or txLinesOff; no 0x26 is sent.
        lines(on ? profile.txLinesOn : profile.txLinesOff);
    }

    static boolean stopAtUnkey(boolean on, boolean moduleReportsStop, boolean startSeen) {
        // True only for an unkey, on a module that reports no SEND_STOP, after a SEND_START was
        // seen.
        return !on && !moduleReportsStop && startSeen;
    }

    /** The commands whose missing answer marks the link as unanswered. */
    static boolean watched(int cmd) {
        // Channel writes, monitor, squelch and version queries only; RSSI and every other command
        // leave the unanswered timer alone.
        return cmd == CMD_SET_DIGITAL || cmd == CMD_SET_ANALOG || cmd == CMD_MONITOR
                || cmd == CMD_SQUELCH || cmd == CMD_VERSION;
    }

    private final StringBuilder banner = new StringBuilder();
}
