/*
 * Runs a guided transmit test on a RadioService: it asks the tester through Ui before every keying
 * and fills the public TxReport with statuses, timings, temperatures and answers. run raises the
 * transmit limit and opens one TestFrequency.Tuning for the whole walk, then steps goes through
 * fm, release, watchdog, measure, the optional dmr and text steps, heat and a recording choice, in
 * that order. The shared stopped flag ends the walk early, and every exit stamps the end time
 * through finish. fmChannel and dmrChannel build a test copy of a channel once per mode and
 * reapply it on later steps. key installs svc.statusTap to time the module's statuses while PTT is
 * held and always drops PTT before it returns. Static helpers turn channels and profiles into
 * report text, map ids to localised words, and save and share the JSON.
 */
package com.zalbemex;

import android.content.Context;
import android.os.Build;

import com.zalbemex.radio.i18n.Txt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Drives the transmit test: walks the tester through each step, keys only
 * after the tester presses the step's go button, and records the results in
 * a TxReport.  Keying goes through RadioService.ptt().
 */
public final class TxTestSession {

    /** What the screen shows and returns.  The methods that throw
     *  InterruptedException block until the tester answers. */
    public interface Ui {
        /** Show the live keying display.  Returns immediately. */
        void keying(String what);
        /** Dismiss the keying display. */
        void keyingDone();
        /**
         * Returns the index of the chosen option. The steps treat a negative value the same as
         * Stop.
         */
        int choose(String title, String text, String... options) throws InterruptedException;
        /** Free-entry fields for one screen.  May return null. */
        String[] form(String title, String text, String[] labels,
                      String[] hints, boolean[] numeric) throws InterruptedException;
        /** Pick a recording from storage.  Returns { name, sha256, bytes },
         *  or null. */
        String[] pickRecording() throws InterruptedException;
        /** Show the proposed test frequency for the tester to confirm.
         *  Returns null if the tester skips it. */
        TestFrequency.Choice testFrequency(TestFrequency.Choice defaults) throws InterruptedException;
    }

    /** Wait after selecting a channel before it is used. */
    static final long RETUNE_SETTLE_MS = 3500L;

    /** The index of Skip in a step's question. */
    private static final int SKIP = 1;

    /**
     * String resource ids of the safety rules for the screen to show. run takes its startedMs as
     * the moment they were shown, while the report stores the wording from TxReport.SAFETY.
     */
    public static final int[] SAFETY_SHOWN = {R.string.txtest_rule_licence, R.string.txtest_rule_load,
            R.string.txtest_rule_short, R.string.txtest_rule_stay, R.string.txtest_rule_heat};

    private final RadioService svc;
    private final Context c;
    private final Ui ui;
    /**
     * Filled in place as the steps run; callers read it after run returns and hand it to save.
     */
    public  final TxReport report = new TxReport();

    /** Set by the screen's RELEASE button to end a deliberate manual hold. */
    private volatile boolean release;

    /** The channels the test keys: copies built by TestFrequency, one per
     *  mode, so the tester's own channels are not rewritten. */
    private ChannelStore.Channel fmTest;
    private ChannelStore.Channel dmrTest;

    /** The test frequency confirmed for each mode.  Null for a mode not yet
     *  tested. */
    private TestFrequency.Choice fmChoice;
    private TestFrequency.Choice dmrChoice;

    /** Tuning for the whole run, closed when the run ends. */
    private TestFrequency.Tuning tuning;

    /** True once the tester has picked a channel in this session. */
    private boolean picked;

    /**
     * Set when the tester chooses Stop or leaves a choice with a negative index. Every channel
     * helper and step checks it, and steps then calls finish and returns.
     */
    private boolean stopped;

    /**
     * Only stores its arguments; nothing is read from the service until run.
     */
    public TxTestSession(RadioService svc, Context c, Ui ui) {
        this.svc = svc; this.c = c; this.ui = ui;
    }

    /** End a manual hold.  Called from the screen. */
    public void releaseNow() { release = true; }

    // ---- The gate --------------------------------------------------------

    /** Whether the transmit test may run, from the profile, the mode and
     *  admin settings and the build kind. */
    public static TxReport.Gate gate(RadioService svc, BuildIdentity.Info build) {
        // The verified flag, the unverified-test override and the transmit block all come from the
        // active profile. A registry-wide block also counts as blocked.
        DeviceProfile p = svc.profile();
        // Both the mode setting and the admin setting must allow the test id.
        boolean modeOn = svc.modeAllowed("txtest")
                && svc.adminAllowed("txtest");
        return TxReport.gate(p.verified, p.txTestUnverified,
                             p.txBlocked || ProfileRegistry.transmitBlocked(),
                             modeOn, build.kind);
    }

    // ---- Reading the profile --------------------------------------------

    /** The control path the profile says the PTT takes, in words, for the
     *  report. */
    static String pttPath(DeviceProfile p) {
        // The branches are tried in order, so a profile matching a protocol id is described by
        // that branch even if it also has phone lines set.
        if ("agold".equals(p.protocol)) {
            return "SignalDeck's own key (the same path as the on-screen Talk key) -> "
                    + "the USB bridge's PTT line (/sys/bus/platform/drivers/mcu/handle_ptt)";
        }
        // The hold clause appears only when txReleaseHoldMs is positive. For example, 300 adds
        // "key and microphone held 300 ms past the release".
        if ("agold-legacy".equals(p.protocol)) {
            return "SignalDeck's own key (the same path as the on-screen Talk key) -> "
                    + "extmodule's PTT control (3 / 4) and transmit audio on its audio "
                    + "socket; no module key command"
                    + (p.txReleaseHoldMs > 0
                        ? "; key and microphone held " + p.txReleaseHoldMs
                          + " ms past the release" : "");
        }
        // The third protocol id, or any profile with receive lines set, is described by its
        // transmit lines only. lines() prints "(none)" when those are null.
        if ("sa818".equals(p.protocol)
            || p.rxLinesOn != null) {
            return "SignalDeck's own key (the same path as the on-screen Talk key) -> "
                    + "phone lines " + lines(p.txLinesOn);
        }
        // Transmit lines without receive lines: the release lines are listed, and the audio-start,
        // tail and key-gap clauses are appended only when set.
        if (p.txLinesOn != null) {
            return "SignalDeck's own key (the same path as the on-screen Talk key) -> "
                    + "phone lines " + lines(p.txLinesOn) + ", released with "
                    + lines(p.txLinesOff) + "; no 0x26"
                    + (p.txAudioOnSendStart
                        ? "; the audio starts at the module's SEND_START "
                          + "(none sent without it)" : "")
                    + (p.txAudioTailMs > 0
                        ? "; the microphone runs " + p.txAudioTailMs
                          + " ms past the release" : "")
                    + (p.minKeyGapMs > 0
                        ? "; a key within " + p.minKeyGapMs
                          + " ms of the last release waits for the rest" : "");
        }
        // The fallback keys by module command on controlPort. For example, txAudioLeadMs 200 adds
        // that the audio path opens 200 ms before the key.
        return "SignalDeck's own key (the same path as the on-screen Talk key) -> "
                + "module command 0x26 (launch) on " + p.controlPort
                + (p.txAudioLeadMs > 0
                        ? "; the audio path opens " + p.txAudioLeadMs
                          + " ms before the key, so the module keys that much after the press"
                        : "")
                + (p.minKeyGapMs > 0
                        ? "; a key within " + p.minKeyGapMs
                          + " ms of the last release waits for the rest" : "");
    }

    /**
     * Prints each pair as name=value, joined by commas. [["a","1"],["b","0"]] gives "a=1, b=0".
     * Each inner array needs at least two entries, and any extra entries are ignored.
     */
    private static String lines(String[][] ls) {
        if (ls == null) return "(none)";
        StringBuilder sb = new StringBuilder();
        for (String[] l : ls) {
            sb.append(sb.length() > 0 ? ", " : "").append(l[0]).append('=')
              .append(l[1]);
        }
        return sb.toString();
    }

    // ---- Channel → report -----------------------------------------------

    static TxReport.Channel channel(ChannelStore.Channel c) {
        // A null channel gives a null report channel, which keyOnce then leaves without a source.
        if (c == null) return null;
        TxReport.Channel t = new TxReport.Channel();
        t.number = c.number; t.name = c.name;
        // M17 is tested before digital, so an M17 channel is labelled M17 whatever isDigital says.
        t.mode = c.isM17() ? "M17" : c.isDigital() ? "DMR" : "FM";
        t.rxHz = c.rxFreq; t.txHz = c.txFreq;
        // Only power 1 counts as high, and only band 0 counts as narrow; every other value maps to
        // low or wide.
        t.power = c.power == 1 ? "high" : "low";
        t.bandwidth = c.band == 0 ? "narrow" : "wide";
        if (c.isDigital()) {
            // The report's slot is 1-based, so outSlot 0 is written as slot 1.
            t.colorCode = c.cc; t.slot = c.outSlot + 1;
            // The talkgroup is written only when contactType is nonzero; otherwise it is 0.
            t.talkgroup = c.contactType != 0 ? c.txContact : 0;
        }
        return t;
    }

    // ---- Keyed ----------------------------------------------------------

    /** Keys for maxMs, or when maxMs is 0 holds until the watchdog, the
     *  tester's RELEASE or the 35 s session limit ends it.  Records the
     *  module's statuses, the timings, the temperatures and the log lines of
     *  the keying. */
    TxReport.Key key(String what, long maxMs) throws InterruptedException {
        // The flag stays set for the whole keying, refusals included, and the finally clears it
        // even on interruption.
        svc.txTestKeying = true;
        try { return keyOnce(what, maxMs); }
        finally {
            svc.txTestKeying = false;
        }
    }

    private TxReport.Key keyOnce(String what, long maxMs)
            throws InterruptedException {
        // Everything below fills this one record. Refusals return it early with only the channel,
        // path, start time and reason.
        final TxReport.Key k = new TxReport.Key();
        k.plannedMs = maxMs;
        // The path is taken from the profile at keying time, so a profile change between keys
        // shows in each key's record.
        k.pttPath = pttPath(svc.profile());
        ChannelStore.Channel ch = svc.current();
        k.channel = channel(ch);
        // Tells whether the keyed channel is a test copy (its confirmed choice's source), a picked
        // channel or the standing one.
        if (k.channel != null) k.channel.source = source(ch);

        // Log lines from this instant on go into the key's record.
        long startedAt = System.currentTimeMillis();
        k.startUtc = TxReport.utc(startedAt);
        // Local wall-clock time in the log's format; the finally passes it to TxReport.logSince to
        // keep only lines from this key on.
        String since = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
                .format(new Date(startedAt));
        // Checked before PTT, the status tap or any temperature reading. A refused key therefore
        // has no duration and no temperatures.
        if (!svc.isReady()) {
            k.refused = "the radio is not ready";
            k.releasedBy = "not keyed";
            return k;
        }
        // Refused up front so the report says why.
        if (svc.txInhibited()) {
            k.refused = "transmit is off on this channel "
                      + "(receive-only channel, or the profile)";
            k.releasedBy = "not keyed";
            return k;
        }
        // Unreadable temperatures come back as NaN and are stored as null through nan().
        k.batteryBefore = nan(ThermalGuard.batteryC(svc));
        k.processorBefore = nan(svc.thermal.readC());

        // Cleared here so a RELEASE pressed during an earlier key does not end this one on its
        // first poll.
        release = false;
        // A one-element array, so the lambda can read the start time that is assigned only after
        // the tap is installed.
        final long[] t0 = { 0 };
        // Status 3 is the module's send start, 4 its send stop.
        svc.statusTap = (code, st) -> {
            // Locks k so the tap's writes and this thread's reads in lastStatus and the stop wait
            // do not interleave.
            synchronized (k) {
                TxReport.Status s = new TxReport.Status();
                s.tMs = System.currentTimeMillis() - t0[0];
                s.code = code; s.name = st;
                k.statuses.add(s);
                // Only the first send start is kept. A stop counts only after a start, and a later
                // stop overwrites an earlier one.
                if (code == 3 && k.sendStartMs < 0) {
                    k.sendStartMs = s.tMs;
                }
                if (code == 4 && k.sendStartMs >= 0) {
                    k.sendStopMs = s.tMs;
                }
            }
        };
        // The start time is taken right before PTT is asserted. Status times, elapsed time and
        // durationMs all count from here.
        t0[0] = System.currentTimeMillis();
        boolean keyed = false;
        try {
            // Asserting PTT is under the finally too, so a failure here
            // still releases the transmitter.
            svc.ptt(true);
            // A timed key stops at maxMs. A hold (maxMs 0) is cut at 35 s if nothing else ends it
            // first.
            long limit = maxMs > 0 ? maxMs : 35_000;
            long el;
            // Polls every 100 ms. el is the time since t0 at the current poll.
            for (;;) {
                Thread.sleep(100);
                el = System.currentTimeMillis() - t0[0];
                // PTT not held: if it was held before, the key has ended. If it was never held and
                // more than 1.5 s have passed, it never started. Below 1.5 s a slow start is
                // tolerated, so a never-held key is reported at about 1.6 s.
                if (!svc.pttHeld()) {
                    if (keyed || el > 1500) {
                        // It was keying and has stopped, or it never
                        // keyed at all.
                        if (!keyed) {
                            k.refused = "SignalDeck did not key "
                                    + "(the reason is in this key's log)";
                            k.releasedBy = "not keyed";
                        } else {
                            // Only a hold that drops at 26 s or later is credited to the watchdog.
                            // A 5 s key dropping at 3 s, or a hold dropping at 20 s, is credited
                            // to the module.
                            k.releasedBy = (maxMs == 0 && el >= 26_000)
                                    ? "watchdog" : "module";
                        }
                        break;
                    }
                } else keyed = true;
                // The tester's RELEASE ends any key, timed or held, on the next poll.
                if (release) {
                    svc.ptt(false);
                    k.releasedBy = "tester";
                    break;
                }
                // With maxMs 2000 this fires at the first poll at or after 2000 ms, so the key
                // runs about 2.0 to 2.1 s.
                if (el >= limit) {
                    // Release from OUR side even during a deliberate hold.
                    svc.ptt(false);
                    k.releasedBy = maxMs > 0 ? "app"
                            : "session (35 s, the watchdog did not release)";
                    break;
                }
                // Whole seconds for the display. An elapsed 2460 ms shows as 2.
                int s = (int) Math.round(el / 1000.0);
                ui.keying(what + "\n\n"
                        + (maxMs > 0 ? Txt.s(R.string.txtest_keying_of, s, (int) (maxMs / 1000),
                                lastStatus(k)) : Txt.s(R.string.txtest_keying, s, lastStatus(k))));
            }
            // The elapsed time at the poll that ended the loop. It can run up to one poll interval
            // past the real drop.
            k.durationMs = el;
            // Give the module a moment to report the stop.  Only a stop at
            // or after the release counts.
            long until = System.currentTimeMillis() + 2500;
            // Waits up to 2.5 s for a stop at or after el - 50. With el 5020, a stop at 4990 ends
            // the wait, but one at 3000 does not.
            while (System.currentTimeMillis() < until) {
                synchronized (k) {
                    if (k.sendStopMs >= 0
                            && k.sendStopMs >= el - 50) break;
                }
                Thread.sleep(100);
            }
        } finally {
            // Nothing this session does ends with the transmitter found
            // still keying.
            if (svc.pttHeld()) svc.ptt(false);
            // The tap is removed on every path, so later statuses do not land in this key.
            svc.statusTap = null;
            // Log collection errors are swallowed so they never replace the key's result or an
            // interruption.
            try { k.log.addAll(TxReport.logSince(svc.recentLog(), since, 60)); }
            catch (Throwable e) { /* evidence, not function */ }
            // The keying display is always dismissed, whether the key ended normally or by
            // exception.
            ui.keyingDone();
        }

        // The after-temperatures are read only on a normal return; an exception from the loop
        // skips them.
        k.batteryAfter = nan(ThermalGuard.batteryC(svc));
        k.processorAfter = nan(svc.thermal.readC());
        return k;
    }

    /**
     * NaN becomes null so a missing reading is absent from the record rather than stored as NaN.
     */
    private static Double nan(double v) {
        return Double.isNaN(v) ? null : Double.valueOf(v);
    }

    /**
     * The name of the most recent status, or the no-reply text while none has arrived. It is shown
     * on the live display.
     */
    private static String lastStatus(TxReport.Key k) {
        synchronized (k) {
            return k.statuses.isEmpty() ? Txt.s(R.string.txtest_no_reply)
                    : k.statuses.get(k.statuses.size() - 1).name;
        }
    }

    // ---- The run --------------------------------------------------------

    /** Run the test.  startedMs is recorded as the time the safety rules
     *  were shown. */
    public void run(BuildIdentity.Info buildInfo, long startedMs)
            throws InterruptedException {
        // The transmit limit is raised for the session and put back however
        // the run ends.
        svc.setTxLimitOverride(TxLimit.TEST_SESSION_S);
        // One tuning object serves every step; fmChannel and dmrChannel apply their test copies
        // through it.
        tuning = new TestFrequency.Tuning(TestFrequency.of(svc));
        // The finally resets the override to 0 and closes the tuning even when the tester's
        // answers are interrupted.
        try { steps(buildInfo, startedMs); }
        finally {
            svc.setTxLimitOverride(0);
            tuning.close();
        }
    }

    /**
     * Each step either keys and records a verdict or is left skipped, and a Stop anywhere calls
     * finish and returns. The report is complete on every exit.
     */
    private void steps(BuildIdentity.Info buildInfo, long startedMs)
            throws InterruptedException {
        report.created = TxReport.utc(System.currentTimeMillis());
        report.build = buildInfo;
        // moduleVersion is trimmed and stored as returned.
        report.module = svc.moduleVersion().trim();

        report.safetyUtc = TxReport.utc(startedMs);
        // DMR steps need both the profile and the engine to support DMR. plan uses this to decide
        // whether the dmr and text steps exist.
        boolean dmrMode = svc.profile().dmr() && svc.engine().dmr();
        for (String line : TxReport.SAFETY) report.safety.add(line);
        try {
            // The phone details are best effort; a failure leaves them out without stopping the
            // run.
            report.phone
                .put("manufacturer", Build.MANUFACTURER)
                .put("model", Build.MODEL)
                .put("device", Build.DEVICE)
                .put("android", Build.VERSION.RELEASE);
        } catch (Throwable e) { /* evidence, not function */ }
        // The planned steps are added here, and report.step(id) later returns them, or null for a
        // step the plan left out.
        report.steps.addAll(TxReport.plan(dmrMode, svc.profile().smsUtf8));

        // The tester's own equipment first, once for the whole run.
        if (!equipment(report, ui.form(Txt.s(R.string.txtest_equipment_title), Txt.s(R.string.txtest_equipment_text),
                new String[]{Txt.s(R.string.txtest_equipment_measuring), Txt.s(R.string.txtest_equipment_receiver)},
                new String[]{"", ""},
                new boolean[]{false, false}))) {
            // Cancelling the equipment form ends the run before any channel is touched or any key
            // is made.
            finish(); return;
        }

        // Put into the watchdog and heat texts so they name the button that ends a hold.
        final String releaseLabel = Txt.s(R.string.device_txtest_release);

        // fmChannel may prompt for a channel and a frequency on this first FM step. A skip leaves
        // the result set by the helper and moves on, and only a Stop ends the run.
        TxReport.Step s = report.step("fm");
        if (fmChannel(s) && ask(s, Txt.s(R.string.txtest_go_key5), Txt.s(R.string.txtest_fm_text))) {
            TxReport.Key k = key(shown(s), 5000);
            s.keys.add(k);
            // The tester's hearing answer is asked after the key, and heardVerdict combines it
            // with the key's own record.
            heard(s, Txt.s(R.string.txtest_fm_heard), false);
            s.auto = TxReport.keyFinding(k);
            s.result = TxReport.heardVerdict(k, s.heard);
        } else if (stopped) { finish(); return; }

        s = report.step("release");
        // Three 2 s keys, with 3 s between them and no wait after the last. A Stop set while
        // answering ends the series early.
        if (fmChannel(s) && ask(s, Txt.s(R.string.txtest_go_three), Txt.s(R.string.txtest_release_text))) {
            for (int i = 0; i < 3 && !stopped; i++) {
                s.keys.add(key(Txt.s(R.string.txtest_key_n, shown(s), i + 1, 3), 2000));
                if (i < 2) Thread.sleep(3000);
            }
            heard(s, Txt.s(R.string.txtest_release_heard), false);
            StringBuilder sb = new StringBuilder();
            for (TxReport.Key k : s.keys)
                sb.append(sb.length() > 0 ? "\n" : "")
                  .append(TxReport.keyFinding(k));
            s.auto = sb.toString();
            // releaseVerdict judges all three keys together, and the per-key findings are joined
            // one per line for the report.
            s.result = TxReport.releaseVerdict(s.keys);
            // A pass that the receiver did not hear is a fail.
            if ("pass".equals(s.result) && "no".equals(s.heard))
                s.result = "fail";
        } else if (stopped) { finish(); return; }

        // key(…, 0) holds until the watchdog, RELEASE or the 35 s cut. watchdogVerdict reads
        // releasedBy and the timing.
        s = report.step("watchdog");
        if (fmChannel(s) && ask(s, Txt.s(R.string.txtest_go_hold),
                Txt.s(R.string.txtest_watchdog_text, releaseLabel))) {
            TxReport.Key k = key(shown(s), 0);
            s.keys.add(k);
            s.auto = TxReport.keyFinding(k);
            s.result = TxReport.watchdogVerdict(k);
            // The hearing question comes after the verdict here, so a "no" can downgrade a pass.
            heard(s, Txt.s(R.string.txtest_watchdog_heard), false);
            if ("pass".equals(s.result) && "no".equals(s.heard))
                s.result = "fail";
        } else if (stopped) { finish(); return; }

        s = report.step("measure");
        // Choices are 0 measure with a key, 1 enter values only, 2 skip and 3 stop. An earlier
        // Stop is mapped to -1 and handled as Stop.
        int st = stopped ? -1
                : ui.choose(shown(s), Txt.s(R.string.txtest_measure_text),
                            Txt.s(R.string.txtest_go_measure), Txt.s(R.string.txtest_go_enter),
                            Txt.s(R.string.txtest_skip), Txt.s(R.string.txtest_stop));
        // The fourth choice is Stop.
        if (st == 3 || st < 0) { stopped = true; finish(); return; }
        // If the tester picks measure but the channel step is skipped, no key is made, yet the
        // form below is still offered.
        if (st == 0 && fmChannel(s)) {
            TxReport.Key k = key(Txt.s(R.string.txtest_measure_now, shown(s)), 10000);
            s.keys.add(k);
            s.auto = TxReport.keyFinding(k);
        }
        // fmChannel may have set stopped during the channel prompts.
        if (stopped) { finish(); return; }
        if (st == 0 || st == 1) {
            String[] f = ui.form(shown(s), Txt.s(R.string.txtest_measure_form),
                    new String[]{Txt.s(R.string.txtest_measure_offset), Txt.s(R.string.txtest_measure_deviation), Txt.s(R.string.txtest_measure_notes)},
                    new String[]{"", "", ""},
                    new boolean[]{true, true, false});
            // A cancelled form leaves both values null, so the step is marked skipped.
            if (f != null) {
                s.offsetHz = TxReport.parseHz(f[0]);
                s.deviationHz = TxReport.parseHz(f[1]);
                s.notes = f[2].trim();
            }
            // Recorded when either the offset or the deviation parsed to a value.
            s.result = (s.offsetHz == null && s.deviationHz == null)
                    ? "skipped" : "recorded";
        } else {
            s.result = "skipped";
        }

        // The DMR steps run only when the plan has them.
        s = report.step("dmr");
        // Null when the plan has no DMR steps, and the step is then passed over.
        if (s != null) {
            // 0 means ready, 1 skipped and -1 stopped. The stopped check comes first so -1 ends
            // the run.
            int ok = dmrChannel(s, Txt.s(R.string.txtest_need_dmr_call));
            if (stopped) { finish(); return; }
            ChannelStore.Channel ch = svc.current();
            // Guards the key against a current channel that is missing or not digital despite a
            // ready answer.
            if (ok == 0 && (ch == null || !ch.isDigital())) {
                s.result = "skipped"; s.auto = "no DMR channel selected";
            } else if (ok == 0 && ask(s, Txt.s(R.string.txtest_go_key5),
                    Txt.s(R.string.txtest_dmr_text, ch.txContact, ch.outSlot + 1, ch.cc))) {
                TxReport.Key k = key(shown(s), 5000);
                s.keys.add(k);
                // Passing true also asks whether the caller ID was shown.
                heard(s, Txt.s(R.string.txtest_dmr_heard), true);
                s.auto = TxReport.keyFinding(k);
                s.result = TxReport.heardVerdict(k, s.heard);
                // A pass without the caller ID shown is a fail.
                if ("pass".equals(s.result) && "no".equals(s.callerId))
                    s.result = "fail";
            } else {
                // Reached when ask declined, having already recorded a skip or a Stop, or when the
                // channel step was skipped.
                if (stopped) { finish(); return; }
                if (ok == 1) s.result = "skipped";
            }
        }

        s = report.step("text");
        // stopped is checked again because a Stop in the DMR step returns early only from inside
        // its own branch.
        if (s != null && !stopped) {
            int ok = dmrChannel(s, Txt.s(R.string.txtest_need_dmr_text));
            if (stopped) { finish(); return; }
            ChannelStore.Channel ch = svc.current();
            // Shown to the tester as the expected text. text() sends the same literal, so a change
            // must be made in both places.
            String body = "SignalDeck test 1";
            if (ok == 0 && (ch == null || !ch.isDigital())) {
                s.result = "skipped"; s.auto = "no DMR channel selected";
            } else if (ok == 0 && ask(s, Txt.s(R.string.txtest_go_text),
                    Txt.s(ch.contactType == 1
                        ? R.string.txtest_text_to_talkgroup : R.string.txtest_text_to_radio, body, ch.txContact))) {
                // The module answers 8 when delivered, 9 when not.
                int result = text(ch);
                // The report line names the confirmed DMR frequency and the profile's text body. 8
                // means delivered, 9 not delivered, and 0 no answer within 15 s.
                s.auto = TestFrequency.reportLine(dmrChoice, false)
                       + "\nbody " + svc.profile().textBody()
                       + "; module: " + (result == 8 ? "status 8, delivered"
                                     : result == 9 ? "status 9, not delivered"
                                     : "no answer in 15 s");
                // For this step heard holds whether the text appeared on the receiver.
                s.heard = answer(ui.choose(shown(s),
                        Txt.s(R.string.txtest_text_shown, body), Txt.s(R.string.txtest_yes), Txt.s(R.string.txtest_no),
                        Txt.s(R.string.txtest_not_checked)));
                String[] f = ui.form(shown(s), Txt.s(R.string.txtest_text_notes),
                        new String[]{Txt.s(R.string.txtest_notes)}, new String[]{""},
                        new boolean[]{false});
                if (f != null) s.notes = f[0].trim();
                // textVerdict combines the module's answer with the tester's.
                s.result = TxReport.textVerdict(result, s.heard);
            } else {
                if (stopped) { finish(); return; }
                if (ok == 1) s.result = "skipped";
            }
        }

        s = report.step("heat");
        // Five 3 s keys, 5 s apart. RELEASE during a key ends that key and, through the loop test,
        // the whole series.
        if (fmChannel(s) && ask(s, Txt.s(R.string.txtest_go_five),
                Txt.s(R.string.txtest_heat_text, releaseLabel))) {
            release = false;
            for (int i = 0; i < 5 && !stopped && !release; i++) {
                s.keys.add(key(Txt.s(R.string.txtest_key_n, shown(s), i + 1, 5), 3000));
                if (i < 4) Thread.sleep(5000);
            }
            // last is non-null whenever first is, since both come from the same non-empty list.
            TxReport.Key first = s.keys.isEmpty() ? null : s.keys.get(0);
            TxReport.Key last = s.keys.isEmpty() ? null : s.keys.get(s.keys.size() - 1);
            if (first != null) {
                // Missing readings print as "?". With battery 31.2 then 38.7 the line reads
                // "battery 31.2 → 38.7 °C".
                s.auto = String.format(Locale.US,
                        "%d keys · battery %s → %s °C · processor %s → %s °C",
                        s.keys.size(), d(first.batteryBefore), d(last.batteryAfter),
                        d(first.processorBefore), d(last.processorAfter));
                // A battery at 45 °C or more after the keyings fails the
                // step; otherwise the temperatures are recorded.
                Double aB = last.batteryAfter;
                // A missing final battery reading never fails the step.
                s.result = (aB != null && aB >= 45) ? "fail"
                        : "recorded";
            }
        } else if (stopped) { finish(); return; }

        // 0 picks a file, 1 enters a link and 2 records none; any other answer adds nothing.
        st = ui.choose(Txt.s(R.string.txtest_recording_title), Txt.s(R.string.txtest_recording_text),
                Txt.s(R.string.txtest_recording_pick), Txt.s(R.string.txtest_recording_link), Txt.s(R.string.txtest_recording_none));
        if (st == 0) {
            // The array is { name, sha256, bytes }. A bytes value that does not parse leaves the
            // record's default.
            String[] rec = ui.pickRecording();
            if (rec != null) {
                TxReport.Recording r = new TxReport.Recording();
                r.name = rec[0]; r.sha256 = rec[1];
                try { r.bytes = Long.parseLong(rec[2]); }
                catch (Throwable e) { /* evidence, not function */ }
                report.recordings.add(r);
            }
        } else if (st == 1) {
            String[] f = ui.form(Txt.s(R.string.txtest_link_title), Txt.s(R.string.txtest_link_text),
                    new String[]{Txt.s(R.string.txtest_link_url), Txt.s(R.string.txtest_link_sha)},
                    new String[]{"", ""},
                    new boolean[]{false, false});
            // A blank link adds nothing. The hash goes through sha256OrNull.
            if (f != null && !f[0].trim().isEmpty()) {
                TxReport.Recording r = new TxReport.Recording();
                r.url = f[0].trim();
                r.sha256 = TxReport.sha256OrNull(f[1]);
                report.recordings.add(r);
            }
        }

        // The normal end of the run stamps the finish time.
        finish();
    }

    // ---- One SMS keying -------------------------------------------------

    /** Send one SMS to the channel's contact through RadioService.sendSms
     *  and wait up to 15 s for the module's answer: 8, 9, or 0 for none. */
    private int text(ChannelStore.Channel ch) throws InterruptedException {
        // Shared with the status tap. Only the first 8 or 9 is kept, and 0 means no answer.
        final int[] result = { 0 };
        ChannelStore.Contact dest = new ChannelStore.Contact();
        dest.number = ch.txContact; dest.type = ch.contactType;
        dest.name = "Transmit test";

        // Replaces any tap still installed; the finally removes it.
        svc.statusTap = (code, st) -> {
            if (code == 8
                    || code == 9) {
                synchronized (result) { if (result[0] == 0) result[0] = code; }
            }
        };
        // Keeps the keying flag set while the text goes out, as key does.
        svc.txTestKeying = true;
        try {
            svc.sendSms(dest, "SignalDeck test 1");
            // Polls every 200 ms for up to 15 s and refreshes the waiting display on each poll.
            long deadline = System.currentTimeMillis() + 15_000;
            while (System.currentTimeMillis() < deadline) {
                synchronized (result) { if (result[0] != 0) break; }
                ui.keying(Txt.s(R.string.txtest_sending_text, ch.txContact) + "\n\n"
                        + Txt.s(R.string.txtest_waiting));
                Thread.sleep(200);
            }
        } finally {
            svc.txTestKeying = false;
            svc.statusTap = null;
            ui.keyingDone();
        }
        // Read under the lock, so a late answer from the tap is seen consistently.
        synchronized (result) { return result[0]; }
    }

    private static String d(Double v) {
        // One decimal in US format, for example 38.66 prints as 38.7. Null prints as "?".
        return v == null ? "?"
                : String.format(Locale.US, "%.1f", v);
    }

    // ---- Mechanics ------------------------------------------------------

    /** Tunes the FM test channel: the copy made earlier, or, the first time,
     *  an FM channel the tester stands on or picks, with the test frequency
     *  the tester confirms.  False if skipped or stopped. */
    private boolean fmChannel(TxReport.Step s) throws InterruptedException {
        // After the first success later FM steps only reapply fmTest, with no prompt.
        if (stopped) return false;
        if (fmTest != null) { tuning.apply(fmTest); return true; }
        if (needChannel(s, false, Txt.s(R.string.txtest_need_fm)) != 0) return false;
        TestFrequency.Choice f = confirm(s, false);
        // confirm has already marked the step skipped.
        if (f == null) return false;
        fmChoice = f;
        // A copy of the current channel with the confirmed frequency, so the tester's stored
        // channel stays unchanged.
        fmTest = TestFrequency.copy(svc.current(), f, true, false, svc.localId());
        tuning.apply(fmTest);
        return true;
    }

    /** As fmChannel, for a DMR channel.  0 ready, 1 skipped, -1 stopped. */
    private int dmrChannel(TxReport.Step s, String why)
            throws InterruptedException {
        // Same rules as fmChannel, except it returns needChannel's 1 or -1 unchanged, and a
        // skipped frequency returns 1.
        if (stopped) return -1;
        if (dmrTest != null) { tuning.apply(dmrTest); return 0; }
        int need = needChannel(s, true, why);
        if (need != 0) return need;
        TestFrequency.Choice f = confirm(s, true);
        if (f == null) return 1;
        dmrChoice = f;
        dmrTest = TestFrequency.copy(svc.current(), f, true, false, svc.localId());
        tuning.apply(dmrTest);
        return 0;
    }

    /** The test frequency dialog, proposed from the open channel.  Null
     *  marks the step skipped. */
    private TestFrequency.Choice confirm(TxReport.Step s, boolean digital)
            throws InterruptedException {
        // Proposed from whichever channel is current after needChannel.
        TestFrequency.Choice defaults =
                TestFrequency.from(svc.current(), digital, true, false, svc.localId());
        // A channel picked in this session is recorded as such.
        if (picked) defaults.source = "picker";
        // The tester may change or skip the proposal; a null return skips the step.
        TestFrequency.Choice f = ui.testFrequency(defaults);
        if (f == null) {
            s.result = "skipped"; s.auto = "test frequency skipped";
        }
        return f;
    }

    private String source(ChannelStore.Channel c) {
        // No channel counts as the standing one. A test copy reports the source its confirmed
        // choice recorded.
        if (c == null) return "intercom";
        if (fmTest != null && TestFrequency.same(c, fmTest)) return fmChoice.source;
        if (dmrTest != null && TestFrequency.same(c, dmrTest)) return dmrChoice.source;
        return picked ? "picker" : "intercom";
    }

    /** Keep only the channels of the kind: DMR, or FM (neither DMR nor
     *  M17). */
    static List<ChannelStore.Channel> channelsOfKind(
            List<ChannelStore.Channel> all, boolean dmr) {
        // With one FM, one DMR and one M17 channel, dmr=true keeps the DMR one and false keeps
        // only the FM one.
        List<ChannelStore.Channel> out = new ArrayList<>();
        for (ChannelStore.Channel c : all) {
            boolean digital = c.isDigital();
            if (dmr ? digital : (!digital && !c.isM17())) out.add(c);
        }
        return out;
    }

    /** Waits until the current channel is of the kind, letting the tester
     *  pick one.  Returns 0 once it is, 1 if skipped, -1 if stopped. */
    int needChannel(TxReport.Step s, boolean dmr, String why)
            throws InterruptedException {
        // Returns 0 at once if the current channel is already of the kind. Otherwise it loops
        // through the prompts until one of the exit cases below.
        while (!stopped) {
            ChannelStore.Channel now = svc.current();
            if (now != null && (dmr ? now.isDigital() : (!now.isDigital() && !now.isM17()))) return 0;

            // The candidates for the picker menu, taken from every stored channel of the kind.
            List<ChannelStore.Channel> opener = channelsOfKind(svc.store().all(), dmr);

            String noneMsg = dmr ? "no DMR channel selected" : "no FM channel selected";
            // Here the choices are Skip at 0 and Stop at 1, so SKIP does not apply. Any answer
            // other than 0 stops.
            if (opener.isEmpty()) {
                // Only Skip and Stop are offered here.
                if (ui.choose(shown(s), why + " "
                        + Txt.s(dmr ? R.string.txtest_no_dmr_channel : R.string.txtest_no_fm_channel),
                        Txt.s(R.string.txtest_skip), Txt.s(R.string.txtest_stop))
                            == 0) {
                    s.result = "skipped"; s.auto = noneMsg; return 1;
                }
                stopped = true; return -1;
            }
            // Three choices: 0 opens the picker, SKIP (1) skips, and Stop or a negative answer
            // ends the run.
            int st = ui.choose(shown(s), why, Txt.s(R.string.txtest_choose_channel), Txt.s(R.string.txtest_skip),
                    Txt.s(R.string.txtest_stop));
            if (st == SKIP) {
                s.result = "skipped";
                s.auto = noneMsg;
                return 1;
            }
            if (st != 0) { stopped = true; return -1; }
            // The channel rows come first, with Back as the last entry.
            String[] menu = new String[opener.size() + 1];
            for (int i = 0; i < opener.size(); i++) menu[i] = channelRow(opener.get(i));
            menu[opener.size()] = Txt.s(R.string.common_back);
            int pick = ui.choose(shown(s), why, menu);
            if (pick < 0) { stopped = true; return -1; }
            // Back returns to the first question on the next loop.
            if (pick >= opener.size()) continue;

            ChannelStore.Channel c = opener.get(pick);
            // Set before selecting so confirm and source label later channels as picked.
            picked = true;
            svc.selectChannel(c.number);
            long walkedAt = System.currentTimeMillis();
            // Waits up to 5 s for the service to report the picked channel as current.
            while (System.currentTimeMillis() - walkedAt < 5000) {
                ChannelStore.Channel landed = svc.current();
                if (landed != null && landed.number == c.number) break;
                Thread.sleep(100);
            }
            // Let it settle before it is used.
            long settle = RETUNE_SETTLE_MS - (System.currentTimeMillis() - walkedAt);
            // The settle time counts from the selection. If it landed after 1.2 s the wait is 2.3
            // s more; after a full 5 s wait there is none.
            if (settle > 0) Thread.sleep(settle);
            // Loop to check the current channel again.
        }
        // Reached only when stopped was already set on entry or by the loop.
        return -1;
    }

    /** One channel as a menu row: number, name and transmit frequency. */
    static String channelRow(ChannelStore.Channel c) {
        // The transmit frequency is shown in MHz with three decimals.
        return Txt.s(R.string.txtest_channel_row, c.number, c.name,
                Txt.freqMhz(c.txFreq, 3));
    }

    /** Returns true to go ahead; false means the step has been decided. */
    private boolean ask(TxReport.Step s, String go, String text)
            throws InterruptedException {
        // The channel the go button will key, shown with its mode, five-decimal frequency and a
        // high or low power wording.
        TxReport.Channel c = channel(svc.current());
        // Say which channel, mode, frequency and power the button keys.
        String where = c == null ? "" : "\n\n" + Txt.s(
                "high".equals(c.power) ? R.string.txtest_where_high : R.string.txtest_where_low,
                Integer.valueOf(c.number), c.mode, Txt.freqMhz(c.txHz, 5));
        int st = ui.choose(shown(s), text + where, go, Txt.s(R.string.txtest_skip),
                           Txt.s(R.string.txtest_stop));
        // Skip marks the step skipped. Stop or a negative answer sets stopped, and the caller
        // checks it.
        if (st == SKIP) { s.result = "skipped"; return false; }
        if (st != 0) { stopped = true; return false; }
        return true;
    }

    private void heard(TxReport.Step s, String q, boolean caller)
            throws InterruptedException {
        // 0 is yes, 1 no, and anything else not checked.
        s.heard = answer(ui.choose(shown(s), q,
                Txt.s(R.string.txtest_yes), Txt.s(R.string.txtest_no), Txt.s(R.string.txtest_not_checked)));
        // The caller ID question is asked only for DMR keys.
        if (caller) {
            s.callerId = answer(ui.choose(shown(s), Txt.s(R.string.txtest_caller_id),
                    Txt.s(R.string.txtest_yes), Txt.s(R.string.txtest_no), Txt.s(R.string.txtest_not_checked)));
        }
        String[] f = ui.form(shown(s), Txt.s(R.string.txtest_heard_notes),
                new String[]{Txt.s(R.string.txtest_notes)}, new String[]{""},
                new boolean[]{false});
        // A cancelled notes form keeps any notes already stored.
        if (f != null) s.notes = f[0].trim();
    }

    /** The localised title of a step, or its stored title for an unknown
     *  id. */
    public static String shown(TxReport.Step step) {
        // ids and titles are parallel arrays and must stay aligned, index for index.
        String[] ids = {"fm","release","watchdog","measure","dmr","text","heat"};
        int[] titles = {R.string.txtest_step_fm, R.string.txtest_step_release,
            R.string.txtest_step_watchdog, R.string.txtest_step_measure, R.string.txtest_step_dmr,
            R.string.txtest_step_text, R.string.txtest_step_heat};
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(step.id)) return Txt.s(titles[i]);
        } return step.title;
    }

    /** How a step's verdict is shown.  The JSON keeps the canonical word;
     *  only the screen is localised. */
    public static String shownResult(String result) {
        // Unknown results, null included, are returned unchanged.
        String[] codes = {"pass","fail","recorded","skipped","not run"};
        int[] words = {R.string.txtest_result_pass, R.string.txtest_result_fail,
            R.string.txtest_result_recorded, R.string.txtest_result_skipped, R.string.txtest_result_not_run};
        for (int i = 0; i < codes.length; i++)
            if (codes[i].equals(result)) return Txt.s(words[i]);
        return result;
    }

    /** Whether a button, matched by its label, keys the radio. */
    public static boolean transmits(String button) {
        // Matched on the localised label, so another button with the same wording would also count
        // as transmitting.
        int[] labels = { R.string.txtest_go_key5, R.string.txtest_go_three, R.string.txtest_go_hold,
                         R.string.txtest_go_measure, R.string.txtest_go_text, R.string.txtest_go_five };
        for (int id : labels) if (Txt.s(id).equals(button)) return true;
        return false;
    }

    /** The empty answers a form screen is opened with. */
    public static String[] leftEmpty(int n) {
        // For example, n = 3 gives { "", "", "" }.
        String[] v = new String[n]; Arrays.fill(v, ""); return v;
    }

    static boolean equipment(TxReport report, String[] f) {
        // Null means the form was cancelled, and steps then ends the run.
        if (f == null) return false;
        report.equipment = f[0].trim();
        report.receiver  = f[1].trim();
        return true;
    }

    private void finish() {
        // Every exit from steps calls this once, just before returning.
        report.finished = TxReport.utc(System.currentTimeMillis());
    }

    // ---- Writing it down -------------------------------------------------

    static String callsign(Context c) {
        // Returns an empty string when no callsign is stored.
        return c.getSharedPreferences("packet", Context.MODE_PRIVATE)
                .getString("callsign", "");
    }

    /** Writes the report, with the callsign and local id redacted, into the
     *  device report folder, appends its summary to the device report, and
     *  returns the file. */
    public static File save(Context c, RadioService svc, TxReport report)
            throws Exception {
        // Throws when no device report folder can be found or made, before anything is written.
        File dst = DeviceReport.currentOrNew(c);
        if (dst == null) throw new Exception("no device report folder");
        String callsign = callsign(c);
        int id = svc.localId();
        // The JSON is indented by 2, and the callsign and local id are redacted before it reaches
        // disk.
        String json = TxReport.redact(report.toJson().toString(2), callsign, id);
        File out = new File(dst, "tx-report.json");
        // Each save overwrites the tx-report.json already in that folder.
        try (OutputStream os = new FileOutputStream(out)) {
            os.write(json.getBytes("UTF-8"));
        }
        // The summary goes through the same redaction as the file.
        DeviceReport.append("Transmit test session",
                TxReport.redact(report.summaryText(), callsign, id));
        return out;
    }

    /** Copies the saved report into the cache's share folder and returns the
     *  copy. */
    public static File shareCopy(Context c, File saved) throws Exception {
        File dir = new File(c.getCacheDir(), "share");
        // The mkdirs result is not checked; a missing folder surfaces as an exception from the
        // copy.
        dir.mkdirs();
        File copy = new File(dir, "tx-report.json");
        // Any earlier share copy is replaced.
        Files.copy(saved.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    static String answer(int st) {
        // Matches the yes, no, not checked order of every question; a negative answer counts as
        // not checked.
        return st == 0 ? "yes" : st == 1 ? "no" : "not checked";
    }
}
