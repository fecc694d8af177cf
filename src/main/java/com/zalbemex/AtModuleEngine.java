/*
 * Drives an AT-command radio module over a serial port. A reader thread turns incoming bytes into
 * lines and hands each parsed reply to whichever command is waiting for that reply type. Every
 * command runs on the cmds thread through command(), which waits on answerLock for the matching
 * reply, tries once more on timeout, and counts results per command type. Channel, squelch,
 * monitor and volume changes all rebuild the full group command from the stored group array, so
 * nothing group-related is sent until setAnalog has stored one. An optional watcher thread polls a
 * receive-detect node and switches line sets through the root shell, as ptt does for transmit.
 */
package com.zalbemex;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The engine for radio modules spoken to in <b>AT commands</b> (protocol "sa818"). It has no DMR.
 * <br><br>
 * All commands go out one at a time from a single executor, at least 100 ms apart, and each
 * waits for its reply before the next one is written. Transmit and receive audio are not
 * switched by AT commands but by the profile's lines, written through root.
 */
public final class AtModuleEngine implements ModuleEngine, UartPort.Listener {

    /**
     * A module reply such as {@code +DMOVERQ:V4.1} or {@code +DMOCONNECT:0}. RSSI replies may
     * also come as a decimal line without the +DMO prefix, e.g. {@code RSSI:83} — see {@link #reply}.
     */
    private static final Pattern REPLY = Pattern.compile("^\\+DMO([A-Z]+):(.*)$");
    /**
     * Catches RSSI lines that REPLY rejects, such as "RSSI=83" or "+DMORSSI=83". Only the digit
     * run is captured, and because the pattern is anchored only at the start, any text after the
     * digits is ignored.
     */
    private static final Pattern RSSI = Pattern.compile("^\\+?(?:DMO)?RSSI[=:]\\s*(\\d+)");

    private final DeviceProfile profile;
    private final RadioEngine.Events ev;
    private final UartPort port;
    /**
     * Power switch taken from the profile; powerOn, powerOff, powerCycle and powerState all go
     * through it.
     */
    private final SysfsGpio power;

    /** Every command to the module runs in a queue on this thread. */
    private final ExecutorService cmds = Executors.newSingleThreadExecutor(r -> new Thread(r, "at-commands"));
    /**
     * Cleared by close. The reader and receive-watch loops check it on every pass, so they end
     * within one read timeout or one sleep.
     */
    private volatile boolean running;
    private Thread reader;
    private Thread rxWatch;
    /**
     * True while the receive-detect node reads "1". setSpeakerLevel uses it to decide whether the
     * lines must be switched right away.
     */
    private volatile boolean rxOn;

    // AT module config, kept for setVolume / setMonitor (group write wants all fields).
    private volatile int[] group;          // {bandwidth,rx,tx,tx tone,rx tone,squelch,power} rx/tx in Hz
    /**
     * When true, every group write uses squelch 0. setAnalog keeps it only while the frequencies
     * are unchanged (see monitorAfterWrite).
     */
    private volatile boolean monitor;
    private volatile int squelchOverride = -1;   // < 0: group squelch
    private volatile int moduleVolume = -1;      // last module volume (1-8), < 0 = none sent yet
    private volatile int speakerLevel = -1;      // speaker level (0-8), < 0 = not set yet
    /**
     * Starts at 0, so the first command never waits for the 100 ms gap.
     */
    private long lastSentAt;               // cmds-thread only
    /** Beginning (System.currentTimeMillis) of the oldest SETGROUP / VERQ write still waiting
     *  for any reply, 0 when none — see {@link ModuleEngine#unansweredForMs}. */
    private volatile long firstUnansweredAt;

    /** The currently waited-for reply type, null = no waiter. Guarded by answerLock. */
    private String waitingFor, answer;
    /**
     * Pairs command()'s wait with onLine's notifyAll; waitingFor and answer are read and written
     * only while holding it.
     */
    private final Object answerLock = new Object();

    /** Per-command counters, keyed by command type number. */
    private final Map<Integer, RadioEngine.CommandStats> stats = new TreeMap<>();
    /**
     * Unknown types, CONNECT included, all share key 39. The same numbers are used for ev.ack,
     * e.g. 35 for a group write.
     */
    static int statsKey(String type) {
        switch (type) {
            case "SETGROUP": return RadioEngine.CMD_SET_ANALOG;
            case "SETVOLUME": return RadioEngine.CMD_VOLUME;
            case "SETMIC": return RadioEngine.CMD_MIC;
            case "RSSI": return RadioEngine.CMD_RSSI;
            case "VERQ": return RadioEngine.CMD_VERSION;
            default: return 39;                 // CONNECT and anything else
        }
    }
    /**
     * One shell serves line writes and, when direct reads fail, reads of the detect node. open
     * starts it early and close ends it.
     */
    private final RootShell root = new RootShell();

    public AtModuleEngine(DeviceProfile profile, RadioEngine.Events ev) {
        this.profile = profile;
        this.ev = ev;
        // The port is created here but not opened until open().
        this.port = new UartPort(profile.controlPort, this);
        this.power = profile.power();
    }

    @Override public DeviceProfile profile() { return profile; }
    @Override public boolean isOpen() { return port.isOpen(); }

    @Override
    public void open() throws IOException {
        // A second open returns here, before any more threads are started.
        if (port.isOpen()) return;
        port.open(0);
        port.startDivert();
        running = true;
        // The reader must be running before any command is queued; otherwise command() would time
        // out waiting for replies nobody reads.
        reader = new Thread(this::readLines, "at-reader");
        reader.start();
        // Without a detect node no watcher runs, rxOn stays false, and receive lines are never
        // switched automatically.
        if (profile.rxDetectNode != null) {
            rxWatch = new Thread(this::watchReceive, "at-rx-watch");
            rxWatch.start();
        }
        // Start the root shell now, ahead of the first line switch.
        if (profile.txLinesOn != null || profile.rxLinesOn != null) root.run("true");
    }

    @Override
    public void close() {
        // running is cleared before the port closes, so a read failure caused by the close ends
        // the reader without logging.
        running = false;
        port.stopDivert();
        port.close();
        root.close();
    }

    // ---- port <-> replies -------------------------------------------------------------------

    private void readLines() {
        // Bytes collect until a CR or LF. The empty line between a CR and LF pair is skipped, and
        // after 200 characters further bytes are dropped until the next line end.
        StringBuilder cur = new StringBuilder();
        while (running) {
            int b;
            // readRaw waits up to 250 ms. A negative result means nothing arrived, and the loop
            // checks running again.
            try { b = port.readRaw(250); }
            catch (IOException e) { if (running) ev.log("AT read: " + e.getMessage()); return; }
            if (b < 0) continue;
            if (b == '\r' || b == '\n') {
                if (cur.length() > 0) { onLine(cur.toString()); cur.setLength(0); }
            } else if (cur.length() < 200) {
                cur.append((char) b);
            }
        }
    }

    /**
     * Splits a reply line into {type, rest}: {@code +DMOVERQ:V4.1} -> {VERQ, V4.1},
     * a naked {@code RSSI:83} -> {RSSI, 83}. Null = no reply.
     */
    static String[] reply(String s) {
        Matcher m = REPLY.matcher(s);
        if (m.find()) return new String[]{m.group(1), m.group(2).trim()};
        // REPLY is tried first, so "+DMORSSI:83" already yields {RSSI, 83} there. This pattern is
        // only the fallback for lines REPLY does not match.
        m = RSSI.matcher(s);
        if (m.find()) return new String[]{"RSSI", m.group(1)};
        return null;
    }

    private void onLine(String line) {
        ev.log("AT RX " + line);
        // Trimming lets REPLY's end anchor match a line with trailing spaces.
        String[] r = reply(line.trim());
        if (r == null) return;
        firstUnansweredAt = 0;        // any reply proves the module alive
        // Version replies are reported even when nobody waits, e.g. one that arrives after its
        // command() has timed out.
        if (r[0].equals("VERQ")) ev.version(0, r[1]);
        synchronized (answerLock) {
            // Only a reply of the awaited type is stored. A late reply of another type is ignored,
            // but a late reply of the same type can satisfy a new wait.
            if (r[0].equals(waitingFor)) {
                answer = r[1];
                answerLock.notifyAll();
            }
            // Replies nobody waits for are dropped quietly.
        }
    }

    /**
     * Writes a command and waits up to timeoutMs for its reply; a write that gets no reply
     * is written again, once. Returns the reply, or null when neither write was answered.
     */
    private String command(String expect, String cmd, long timeoutMs)
            throws IOException, InterruptedException {
        // Each command ends with a single CR.
        byte[] bytes = (cmd + "\r").getBytes(StandardCharsets.US_ASCII);
        for (int attempt = 0; attempt < 2; attempt++) {
            // Example: a write 40 ms ago gives a wait of 60 ms. The retry keeps the same gap,
            // because lastSentAt is updated after each write.
            long wait = 100 - (System.currentTimeMillis() - lastSentAt);
            if (wait > 0) Thread.sleep(wait);
            long sentAt = System.currentTimeMillis();
            RadioEngine.CommandStats st;
            synchronized (stats) {
                // sent counts every attempt, so a command that needs its retry counts twice.
                st = stats.computeIfAbsent(statsKey(expect), k -> new RadioEngine.CommandStats());
                st.sent++;
            }
            // Remember when the oldest unanswered group / version write went out.
            if ((expect.equals("SETGROUP") || expect.equals("VERQ"))
                    && firstUnansweredAt == 0) firstUnansweredAt = sentAt;
            // waitingFor is set before the write, so a fast reply that lands on the reader thread
            // straight away is still caught. answer is cleared so a stale reply is not taken.
            synchronized (answerLock) {
                waitingFor = expect;
                answer = null;
            }
            port.writeRaw(bytes);
            lastSentAt = System.currentTimeMillis();
            ev.log("AT TX " + cmd);
            String reply;
            synchronized (answerLock) {
                // The deadline counts from sentAt, so time spent in writeRaw comes out of the
                // timeout. wait() can return early on other notifies, hence the loop. The wait is
                // at least 1 ms because wait(0) would block with no limit.
                long deadline = sentAt + timeoutMs;
                while (answer == null && System.currentTimeMillis() < deadline) {
                    answerLock.wait(Math.max(1, deadline - System.currentTimeMillis()));
                }
                reply = answer;
                // Clearing waitingFor stops later replies from being stored until the next command
                // sets it again.
                waitingFor = null;
            }
            if (reply != null) {
                // Example: a reply 1200 ms after sentAt adds 1200 to sumMs, raises maxMs if it is
                // larger, and counts as slow.
                long rtt = System.currentTimeMillis() - sentAt;
                synchronized (stats) {
                    st.answered++;
                    // Anything but "0" is a refusal, except for the query replies.
                    if (!reply.equals("0") && !expect.equals("VERQ")
                            && !expect.equals("RSSI")) st.refused++;
                    st.sumMs += rtt;
                    if (rtt > st.maxMs) st.maxMs = rtt;
                    if (rtt > 1000) st.slow++;
                }
                return reply;
            }
        }
        // Both attempts timed out. With the 1000 ms timeout used by async, this takes about 2 s
        // plus pacing.
        return null;
    }

    /**
     * The single cmds thread runs commands strictly in the order they are queued. onReply gets the
     * reply, or null on timeout or an exception, and it runs on that same thread, so a slow
     * callback delays every later command.
     */
    private void async(String expect, String cmd, Consumer<String> onReply) {
        cmds.execute(() -> {
            try {
                String r = command(expect, cmd, 1000);
                if (onReply != null) onReply.accept(r);
            } catch (Throwable e) {
                ev.log("AT " + expect + ": " + e.getMessage());
                if (onReply != null) onReply.accept(null);
            }
        });
    }

    /** Frequency in MHz with four decimal places, one trailing zero dropped. */
    static String mhz(int hz) {
        // Example: 433500000 Hz formats as "433.5000" and is returned as "433.500"; 433000000
        // becomes "433.000", because only one zero is dropped.
        String s = String.format(Locale.US, "%.4f", hz / 1_000_000.0);
        return s.endsWith("0") ? s.substring(0, s.length() - 1) : s;
    }

    /** The {@code AT+DMOSETGROUP} command for a stored group, with the given squelch. */
    static String groupCommand(int[] g, int squelch) {
        // Fields go out as bandwidth, tx frequency (g[2]), rx frequency (g[1]), tx tone, rx tone,
        // squelch, power; the squelch argument replaces g[5]. Example:
        // {1,433500000,433500000,0,0,3,1} with squelch 3 gives
        // AT+DMOSETGROUP=1,433.500,433.500,0,0,3,1.
        return "AT+DMOSETGROUP=" + g[0] + "," + mhz(g[2]) + "," + mhz(g[1]) + ","
                + g[3] + "," + g[4] + "," + squelch + "," + g[6];
    }

    private void sendGroup() {
        // group is read once into a local, so a concurrent setAnalog cannot swap it halfway
        // through building the command.
        int[] g = group;
        if (g == null) return;
        // Monitor forces 0; otherwise a setSquelch override wins over the channel's own squelch.
        int sq = monitor ? 0 : (squelchOverride >= 0 ? squelchOverride : g[5]);
        // Only a reply of "0" acks true; a refusal or a timeout (null) acks false.
        async("SETGROUP", groupCommand(g, sq), r -> ev.ack(RadioEngine.CMD_SET_ANALOG, "0".equals(r)));
    }

    /**
     * Both bounds are inclusive: exactly 400 MHz and 470 MHz pass.
     */
    static boolean inBand(int hz) { return hz >= 400_000_000 && hz <= 470_000_000; }

    // ---- commands ---------------------------------------------------------------------------

    @Override
    public void setAnalog(int rxFreqHz, int txFreqHz, int bandwidth, int power,
                          int squelch, int rxCtcssCode, int rxDcsCode,
                          int txCtcssCode, int txDcsCode, int volume, int monitorType) {
        // If either frequency is out of band, nothing is stored or sent and the group write is
        // acked as failed.
        if (!inBand(rxFreqHz) || !inBand(txFreqHz)) {
            ev.log("AT: " + mhz(rxFreqHz) + " / " + mhz(txFreqHz)
                    + " MHz is outside this module's 400–470 MHz");
            ev.ack(RadioEngine.CMD_SET_ANALOG, false);
            return;
        }
        // A negative result means the module has no code for the tone; Math.max below sends it as
        // 0.
        int txt = Sa818Tones.toModule(txCtcssCode, txDcsCode);
        int rxt = Sa818Tones.toModule(rxCtcssCode, rxDcsCode);
        if (txt < 0 || rxt < 0) ev.log("AT: this module has no code for the channel's tone (inverted DCS?): sent without it");
        // The old group is kept only so monitorAfterWrite can compare frequencies.
        int[] previous = group;
        // Any nonzero bandwidth becomes 1, squelch is clamped to 0-8, and power is 1 only for
        // input 1. Example: squelch 12 is stored as 8.
        group = new int[]{bandwidth == 0 ? 0 : 1, rxFreqHz, txFreqHz, Math.max(0, txt), Math.max(0, rxt),
                Math.max(0, Math.min(8, squelch)), power == 1 ? 1 : 0};
        // Monitor must be settled before sendGroup, because it decides the squelch that is sent.
        monitor = monitorAfterWrite(previous, rxFreqHz, txFreqHz, monitorType, monitor);
        sendGroup();
        // The volume write is queued after the group write, so it goes out after it.
        setVolume(volume);
    }

    /** Monitor is forced on by monitorType 1, otherwise kept only while the frequencies stay the same. */
    static boolean monitorAfterWrite(int[] previous, int rxFreqHz, int txFreqHz, int monitorType, boolean monitor) {
        if (monitorType == 1) return true;
        // Example: monitor on, the same rx and tx, type 0: monitor stays on. Any frequency change,
        // or no previous group, turns it off.
        return monitor && previous != null && previous[1] == rxFreqHz && previous[2] == txFreqHz;
    }

    /** Maps a 0-16 style volume to the module's 1-8. */
    static int moduleVolumeFor(int volume) {
        // Example: 5 becomes 2.5 and rounds to 3; 0 becomes 1; 16 and anything above become 8.
        return Math.max(1, Math.min(8, Math.round(volume / 2.0F)));
    }

    /**
     * Sets the module volume (1-8). With app playback the profile's fixed module volume is used;
     * otherwise a set speaker level wins over the channel volume.
     */
    @Override
    public void setVolume(int volume) {
        int want = speakerLevel;
        // With app playback, both the channel volume and the speaker level are ignored.
        if (profile.appPlayback) want = profile.fixedModuleVolume;
        // speakerLevel 0 = muted: keep the last module volume (at least 1);
        // < 0 = not set yet: follow the channel volume.
        else if (want <= 0) want = (want == 0) ? Math.max(1, moduleVolume) : moduleVolumeFor(volume);
        // A repeat of the last value queues nothing. moduleVolume is updated before any reply
        // comes back, so a write that failed is not sent again by a repeat call.
        if (want == moduleVolume) return;
        moduleVolume = want;
        async("SETVOLUME", "AT+DMOSETVOLUME=" + want, null);
    }

    /**
     * Speaker level 0-8; 0 mutes through the mute lines, the module volume is only set
     * to positive levels.
     */
    @Override
    public void setSpeakerLevel(int level) {
        int previous = speakerLevel;
        speakerLevel = Math.max(0, Math.min(8, level));
        // Only positive levels reach the module, and only while open. Level 0 leaves the module
        // volume as it is, which matches setVolume keeping it while muted.
        if (speakerLevel > 0 && !profile.appPlayback && speakerLevel != moduleVolume && running) {
            moduleVolume = speakerLevel;
            async("SETVOLUME", "AT+DMOSETVOLUME=" + speakerLevel, null);
        }
        // The lines are switched only on the muted/unmuted edge while receiving,
        // not on every level change.
        if (rxOn && !profile.appPlayback && (previous == 0) != (speakerLevel == 0)) {
            // Example: a change from 0 to 5 while receiving is an edge and reapplies rxLinesOn; a
            // change from 5 to 0 applies muteLines.
            lines(speakerLevel == 0 ? profile.muteLines : profile.rxLinesOn);
        }
    }

    /** Maps an Android volume to a speaker level 1-8, 0 when it is 0. */
    static int speakerLevelFor(int android, int androidMax) {
        if (android <= 0 || androidMax <= 0) return 0;
        // Example: 3 of 15 gives ceil(1.6) = 2. Any positive value gives at least 1, so only 0
        // maps to muted.
        return Math.max(1, Math.min(8, (int) Math.ceil(android * 8.0 / androidMax)));
    }

    /** Mic gain is not sent: the format of AT+DMOSETMIC is not known. */
    @Override
    public void setMic(int micGain) {
        ev.log("AT: mic gain not set (AT+DMOSETMIC's format is not known yet)");
    }

    @Override
    public void setSquelch(int squelch) {
        // The override stays in force for later channel writes too, until it is replaced.
        squelchOverride = Math.max(0, Math.min(8, squelch));
        sendGroup();
    }

    @Override
    public void setMonitor(boolean monitor) {
        this.monitor = monitor;
        int[] g = group;
        // With no stored group, the call is acked as successful and nothing is sent.
        if (g == null) { ev.ack(RadioEngine.CMD_MONITOR, true); return; }
        // Open squelch (0) for monitoring, back to normal otherwise.
        async("SETGROUP", groupCommand(g, monitor ? 0 : (squelchOverride >= 0 ? squelchOverride : g[5])),
                r -> ev.ack(RadioEngine.CMD_MONITOR, "0".equals(r)));
    }

    /**
     * Only code 1 turns monitoring on; every other code turns it off.
     */
    @Override public void setMonitorRaw(int code) { setMonitor(code == 1); }

    @Override
    public void setDigital(int rxMHz, int txMHz, int gatePercent, int[] delays, int colorCode,
                           int slot, int cdt, int hang, int myid, int ktms, int kctc, int hungPenalty,
                           int mixMode) {
        ev.log("AT: this module has no DMR; the digital channel is not written");
        // Acked as failed, so the caller sees the digital write refused.
        ev.ack(RadioEngine.CMD_SET_DIGITAL, false);
    }

    /**
     * No callback is needed: onLine reports the version whenever a VERQ reply arrives.
     */
    @Override public void queryVersion() { async("VERQ", "AT+DMOVERQ", null); }

    // ---- signal strength --------------------------------------------------------------------

    /** Set after 3 unanswered RSSI? queries in a row; no more queries are sent then. */
    private volatile boolean rssiDead;
    /**
     * Counts RSSI? queries in a row that got no answer; any answer resets it to 0.
     */
    private volatile int rssiMisses;
    /**
     * Counts answered RSSI? queries; reported through rssiCounts.
     */
    private volatile int rssiReadings;
    private volatile int rssiNoReading;

    @Override
    public void queryRssi() {
        // Nothing in this class clears rssiDead, so after three misses in a row queries stop for
        // the life of the engine.
        if (rssiDead) return;
        async("RSSI", "RSSI?", r -> {
            if (r == null) {
                // All these callbacks run on the single cmds thread, so the increments do not race
                // one another.
                rssiNoReading++;
                if (++rssiMisses >= 3 && !rssiDead) {
                    rssiDead = true;
                    ev.log("AT: the module does not answer RSSI?: no signal readings on this phone");
                }
                return;
            }
            rssiMisses = 0;
            rssiReadings++;
            int rssi = Integer.parseInt(r);
            ev.rssi(rssi, rssiDbm(rssi));
        });
    }

    /** No conversion of the module's reading to dBm is known. */
    static double rssiDbm(int rssi) {
        return -999;
    }

    // ---- boot -------------------------------------------------------------------------------

    /** Waits for the module to answer AT+DMOCONNECT, then queries the version and lets the channel go out. */
    @Override
    public void bootHandshake(Runnable groupWritten, boolean powerOnJustPressed) {
        // Must not run on the cmds thread. waitBooted queues its CONNECT commands there, so each
        // try would wait behind this call and time out.
        if (!waitBooted(10_000)) {
            ev.log("the module did not answer AT+DMOCONNECT within 10 s: sending the channel anyway");
        }
        // The version query is queued before groupWritten runs, so a channel write queued by that
        // callback goes out after it.
        queryVersion();
        groupWritten.run();
    }

    /**
     * Polls the receive-detect node ("1" = receiving) and switches the receive lines on
     * each change. Reads the node directly and, once that fails, through root every 250 ms.
     */
    private void watchReceive() {
        // Once a direct read has failed, every later read goes through root; the direct read is
        // never tried again.
        boolean viaRoot = false;
        boolean prev = false;
        while (running) {
            String line = null;
            if (!viaRoot) {
                // Reads at most 8 bytes; an empty node gives "".
                try (FileInputStream in = new FileInputStream(profile.rxDetectNode)) {
                    byte[] b = new byte[8];
                    int n = in.read(b);
                    line = n > 0 ? new String(b, 0, n).trim() : "";
                } catch (IOException e) {
                    ev.log("receive line not readable directly (" + e.getMessage()
                            + "): reading it through root every 250 ms");
                    viaRoot = true;
                }
            }
            if (viaRoot) {
                line = root.run("cat " + profile.rxDetectNode).trim();
            }
            // Anything other than exactly "1" after trimming, such as "0" or empty text, counts as
            // not receiving.
            boolean now = "1".equals(line);
            // prev starts false, so an idle node at start switches nothing. Only changes trigger
            // line writes and status events.
            if (now != prev) {
                prev = now;
                rxOn = now;
                if (now) {
                    // rxLinesOn is applied first and muteLines after it, so muting takes effect
                    // over whatever the receive lines set.
                    lines(profile.rxLinesOn);
                    // Muted or played by the app: the speaker path stays muted.
                    if (speakerLevel == 0 || profile.appPlayback) lines(profile.muteLines);
                    ev.status(1, RadioEngine.statusName(1));
                } else {
                    ev.status(2, RadioEngine.statusName(2));
                    lines(profile.rxLinesOff);
                }
            }
            // Polls every 100 ms directly or every 250 ms through root; an interrupt ends the
            // watcher.
            try { Thread.sleep(viaRoot ? 250 : 100); } catch (InterruptedException e) { return; }
        }
    }

    /** Writes each {node, value} pair with echo, in order, in a single root call. */
    private void lines(String[][] pairs) {
        if (pairs == null || pairs.length == 0) return;
        StringBuilder sb = new StringBuilder();
        // Example: {{"n","1"},{"m","0"}} builds "echo 1 > n; echo 0 > m; ". Index 0 is the node
        // and index 1 is the value.
        for (String[] p : pairs) sb.append("echo ").append(p[1]).append(" > ").append(p[0]).append("; ");
        long at = System.currentTimeMillis();
        String res = root.run(sb.toString());
        // Echo writes normally print nothing, so any output is logged.
        if (!res.isEmpty()) ev.log("lines: " + res);
        // A null from slowNote means there is nothing to log about the duration.
        String slow = RootShell.slowNote(System.currentTimeMillis() - at);
        if (slow != null) ev.log(slow);
    }

    /** Keys or unkeys through the profile's transmit lines. */
    @Override public void ptt(boolean on) throws java.io.IOException {
        // The check runs before any line is switched, so a refused key leaves every line as it
        // was.
        if (!mayKey(profile, on, ev.txTestOpen())) {
            throw new java.io.IOException("transmit is off on this phone until its profile has been tested on air");
        }
        if (on) {
            lines(profile.txLinesOn);
            ev.status(3, RadioEngine.statusName(3));
        } else {
            lines(profile.txLinesOff);
            ev.status(4, RadioEngine.statusName(4));
        }
    }

    /** Verified profiles may key; unverified ones only when allowed to test and the test is open. Unkeying is always allowed then. */
    static boolean mayKey(DeviceProfile profile, boolean on, boolean txTestOpen) {
        // Example: an unverified profile with txTestUnverified and the test closed gives true for
        // unkeying and false for keying. txBlocked refuses both.
        return !profile.txBlocked && (profile.verified || profile.txTestUnverified && (!on || txTestOpen));
    }

    @Override public void sendSms(int type, int source, int target, String text) throws IOException {
        throw new IOException("this radio module has no DMR texts");
    }

    @Override public void writeRaw(byte[] payload) throws IOException {
        throw new IOException("no raw port use on this module");
    }

    @Override public int readRaw(int timeoutMs) throws IOException {
        throw new IOException("no raw port use on this module");
    }

    /**
     * These do nothing for this module, so callers can call them whatever the protocol.
     */
    @Override public void queryCallerInfo() {}
    @Override public void queryInit() {}
    @Override public boolean rawSession() { return false; }
    @Override public void setInterrupt(boolean on) {}
    @Override public void setSpkEn(boolean on) {}
    @Override public void setTot(int seconds) {}
    @Override public void startDivert() {}
    @Override public void stopDivert() {}
    /**
     * Unlike the no-ops above, all diagnostic calls fail with an IOException.
     */
    @Override public void diagCommand(int tag) throws IOException {
        throw new IOException("not on this module");
    }

    @Override public void diagCommand(int tag, int arg) throws IOException {
        throw new IOException("not on this module");
    }

    @Override public void diagSine(int tone, int level_dbfs, int seconds) throws IOException {
        throw new IOException("not on this module");
    }

    @Override public void diagPcm(int tone, byte[] pcm) throws IOException {
        throw new IOException("not on this module");
    }

    @Override public Frame diag40(byte[] params) throws IOException {
        throw new IOException("not on this module");
    }

    @Override public Frame diag40(byte[] params, int timeoutMs) throws IOException {
        throw new IOException("not on this module");
    }

    @Override public List<Frame> diag40n(byte[] params, int timeoutMs, int after) throws IOException {
        throw new IOException("not on this module");
    }

    // ---- power ------------------------------------------------------------------------------

    @Override public String powerNode() { return profile.powerNode; }
    @Override public String pttNode() { return profile.pttNode; }
    @Override public String powerState() { return power.read(); }

    @Override public boolean powerOn() throws java.io.IOException {
        // Returns false when power is already on, so the caller knows no power-up took place.
        if (power.isOn()) {
            ev.log("module already powered (" + power.read() + ")");
            return false;
        }
        power.set(true);
        ev.log("module power -> on (" + power.read() + ")");
        return true;
    }

    @Override public void powerOff() throws java.io.IOException {
        power.set(false);
        ev.log("module power -> off (" + power.read() + ")");
    }

    @Override public void powerCycle() throws java.io.IOException {
        power.set(false);
        // An interrupt during the 1 s off period is ignored, and power comes back on at once.
        try { Thread.sleep(1000); } catch (InterruptedException ignored) {}
        power.set(true);
        firstUnansweredAt = 0;   // the fresh module has nothing outstanding
        ev.log("module power-cycled (" + power.read() + ")");
    }

    /**
     * Sends AT+DMOCONNECT every ~0.5 s until the module answers 0 or the budget runs out.
     * Returns true once it has answered.
     */
    @Override public boolean waitBooted(long budgetMs) {
        long end = System.currentTimeMillis() + budgetMs;
        while (System.currentTimeMillis() < end) {
            // The one-element array carries the reply out of the callback. The latch makes this
            // thread wait for it and see the value written.
            String[] reply = new String[1];
            CountDownLatch latch = new CountDownLatch(1);
            async("CONNECT", "AT+DMOCONNECT", r -> { reply[0] = r; latch.countDown(); });
            try {
                // The 3 s wait covers command()'s two 1 s tries plus pacing. If it runs out,
                // reply[0] is still null and the loop tries again.
                latch.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException ie) {
                return false;
            }
            // Only "0" counts as booted. Any other answer, or none, means a 0.5 s pause and
            // another try until the budget runs out.
            if ("0".equals(reply[0])) {
                ev.booted("+DMOCONNECT:0");
                return true;
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException ie) {
                return false;
            }
        }
        return false;
    }

    @Override public boolean dmr() { return false; }
    @Override public void onFrame(Frame f) {}
    @Override public void onRaw(byte[] data, int n) {}
    @Override public void fetchSms() {}
    @Override public long unansweredForMs() {
        long t = firstUnansweredAt;
        // Example: a SETGROUP written 1500 ms ago with no reply of any kind since gives 1500; any
        // reply resets it to 0.
        return t != 0 ? System.currentTimeMillis() - t : 0;
    }
    @Override public Map<Integer, RadioEngine.CommandStats> stats() {
        // Copies, so callers can read them while command() keeps counting.
        java.util.TreeMap<Integer, RadioEngine.CommandStats> snap = new java.util.TreeMap<>();
        synchronized (stats) {
            for (Map.Entry<Integer, RadioEngine.CommandStats> e : stats.entrySet()) {
                RadioEngine.CommandStats o = new RadioEngine.CommandStats(), s = e.getValue();
                o.sent = s.sent; o.answered = s.answered; o.refused = s.refused;
                o.slow = s.slow; o.sumMs = s.sumMs; o.maxMs = s.maxMs;
                snap.put(e.getKey(), o);
            }
        }
        return snap;
    }
    /**
     * Returns {answered readings, rssiNoReading} as a new array on each call.
     */
    @Override public int[] rssiCounts() { return new int[]{rssiReadings, rssiNoReading}; }
    @Override public String protocol() { return "sa818"; }

    @Override public void onLog(String line) {
        // Log lines passed in here are forwarded to the event log unchanged.
        ev.log(line);
    }
}
