/*
 * Runs a first-run diagnostic session on a phone with a built-in radio and packs everything it
 * finds into one zip. run() drives the sequence: it closes a running stock app, builds the device
 * report and reads clues from the chosen app's package. It then captures the PTT key, watches the
 * stock app start up for 15 s with a serial sniffer, probes the radio ports (through the USB
 * bridge first when there is one) and can take the radio over under supervision before handing it
 * back. Each step appends a section to the newest report folder through DeviceReport, while a
 * summary text gathers one-line verdicts that also feed the draft profile. Most helpers run root
 * shell commands and sleep, so they block, and they share lastTrace, which the watch sets and
 * run() reads back; benchRun starts the same sequence without UI, one run at a time.
 */
package com.zalbemex;

import android.content.Context;
import android.util.Log;

import com.zalbemex.radio.i18n.Txt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * First-run checks on a new phone: device report, a watch of the stock walkie-talkie app,
 * the radio probe and an optional supervised take-over trial, all packed into one zip.
 */
public final class FirstRunCheck {
    /** Radio driver lines of the kernel log. */
    private static final String KMSG =
            "dmesg 2>/dev/null | grep -i -E 'intercom|dmr|interphone|walkie|ptt|pwd|pdt|ttyS|ttyMT' | tail -40";

    /** Where the serial sniffer writes while the stock app is watched. */
    private static final String TRACE_FILE = "/data/local/tmp/signaldeck_sdtrace.txt";

    /**
     * Only static helpers live here, so no instance is ever created.
     */
    private FirstRunCheck() {}

    /** Progress callback: the caller shows the step text in its dialog. */
    public interface Progress { void step(String description); }

    /**
     * Runs the whole set: device report, clues from the chosen app's code, the PTT key
     * capture, the stock-app watch, the radio probe and optionally the supervised
     * take-over trial. Returns the zip with everything.
     * @param chosenApp package of the owner's walkie-talkie app, or null to skip the watch
     */
    public static File run(Context context, RadioService service, boolean takeOverTrial,
                           String chosenApp, Progress progress) throws Exception {
        // The profile supplies the stock app, control port, baud, power node and serial library
        // the later steps use; profile.supported guards each use of its port fields.
        DeviceProfile profile = service.profile();
        // Collects one-line verdicts as the steps run; it becomes the last report section and is
        // also fed to the draft profile.
        StringBuilder summary = new StringBuilder();
        // A running stock app would hold the radio during the checks: close it first and
        // note the closing in the summary.
        if (profile.supported && !profile.stockApp.isEmpty()
                && !service.isReady() && RootSetup.haveRoot()) {
            // pidof prints nothing when the app is not running and "|| true" keeps the shell
            // status zero; stripping every non-digit leaves either an empty string or the digits
            // of the pid.
            String stockPid = RootSetup.run("pidof " + profile.stockApp + " || true")
                    .replaceAll("[^0-9]", "");
            // Only a running app is stopped and noted, so the summary never claims a close that
            // did not happen.
            if (!stockPid.isEmpty()) {
                progress.step(Txt.s(R.string.device_firstrun_closing_stock, profile.stockApp));
                RootSetup.run("am force-stop " + profile.stockApp);
                // The pause gives the system time to tear the process down before the report reads
                // device state.
                Thread.sleep(1500);
                // This note is the first summary line, so a reader sees that the phone's normal
                // state was changed for the checks.
                summary.append("closed the stock app (").append(profile.stockApp)
                        .append(") for the checks\n");
            }
        }
        // 1. Device report.
        DeviceReport.generate(context, step ->
                progress.step(Txt.s(R.string.device_firstrun_step_report, step)));
        // 2. Code of the chosen app, when the report did not already cover it.
        if (chosenApp != null && !DeviceReport.lastCandidates.contains(chosenApp)) {
            // Any failure while reading the chosen app is written into its report section instead
            // of ending the run.
            try {
                // sourceDir is the installed package file; getApplicationInfo throws for a package
                // that is not installed, which lands in the catch below.
                File sourceApk = new File(
                        context.getPackageManager().getApplicationInfo(chosenApp, 0).sourceDir);
                // With no report folder the package is not copied, but its clues are still
                // appended.
                File reportDir = DeviceReport.newestDir();
                progress.step(Txt.s(R.string.device_firstrun_reading_code, chosenApp));
                StringBuilder codeSection = new StringBuilder(
                        "chosen by the owner as the walkie-talkie app\n")
                        .append(DeviceReport.apkClues(sourceApk));
                if (reportDir != null) {
                    // The copy is prefixed with the package name so two apps whose package files
                    // share a name stay apart in the folder; the copy is noted only when copyFile
                    // reports success.
                    if (DeviceReport.copyFile(sourceApk, new File(reportDir,
                            chosenApp + "_" + sourceApk.getName()))) {
                        codeSection.append("  copied ").append(chosenApp).append('_')
                                .append(sourceApk.getName()).append('\n');
                    }
                }
                // The same section title is used on success and failure, so the report always
                // holds one entry for the chosen app.
                DeviceReport.append("Clues in " + chosenApp + "'s code", codeSection.toString());
            } catch (Throwable problem) {
                DeviceReport.append("Clues in " + chosenApp + "'s code", String.valueOf(problem));
            }
        }
        // stockView holds the watch's text, or an empty string when no watch ran; stockReplies is
        // null unless the watch's log showed module replies. The probe and the USB-port check
        // below both parse stockView.
        String stockView;
        String stockReplies;
        {
            // The protocol hint the report found in the stock app's code.
            File reportDir = DeviceReport.newestDir();
            // Without a report folder an empty text is searched and codeHint returns null, so no
            // line is added.
            String appCode = codeHint(reportDir == null ? "" : DeviceReport.readReport(reportDir));
            if (appCode != null)
                summary.append("the stock app's code names ").append(appCode).append('\n');
        }
        // 3. The owner's PTT key.
        progress.step(Txt.s(R.string.device_firstrun_press_ptt));
        // What captureKeys records while the owner presses the key becomes its own section; the 10
        // is passed through unchanged.
        DeviceReport.append("PTT key capture", DeviceReport.captureKeys(context, 10));
        // 4. The stock app at work: started and watched for 15 s, receive only.
        if (chosenApp != null && !service.isReady() && RootSetup.haveRoot()) {
            // Cleared first so a trace from an earlier run is never saved with this one;
            // watchStockApp sets it only when the sniffer ran.
            lastTrace = null;
            // The watch sleeps about 15 s plus its shell calls, blocking this thread throughout.
            stockView = watchStockApp(context, chosenApp, progress);
            DeviceReport.append("The stock app at work (" + chosenApp + ", 15 s, receive only)",
                    stockView);
            summary.append("watched ").append(chosenApp).append(" start up for 15 s\n");
            // Database structure only for the profile's own stock app
            if (chosenApp.equals(profile.stockApp))
                DeviceReport.append("Databases of " + chosenApp + " after the watch (structure only)",
                        DeviceReport.dbStructure(context, chosenApp));
            // The sniffer's trace is saved next to the report, radio IDs blanked.
            File watchDir = DeviceReport.newestDir();
            // Both are needed: without the sniffer there is no trace, and without a folder there
            // is nowhere to put the file.
            if (lastTrace != null && watchDir != null) {
                try (FileOutputStream out = new FileOutputStream(
                        new File(watchDir, "stock_serial.txt"))) {
                    // A write failure is ignored so the remaining checks still run; the summary
                    // line below is added either way.
                    out.write(SerialTrace.redact(lastTrace).getBytes("UTF-8"));
                } catch (Throwable ignored) { }
                // The family name comes from SerialTrace reading the data part of the same trace.
                String family = SerialTrace.family(SerialTrace.data(lastTrace));
                summary.append("its serial traffic (stock_serial.txt): ").append(family)
                        .append('\n');
            }
            // stockAnswers pulls the "module replies in its log:" line back out of the watch text;
            // releaseNote does the same for the release line, which the watch writes only for a
            // bridged radio.
            stockReplies = stockAnswers(stockView);
            // A non-null release note means the radio sat behind the USB bridge during the watch,
            // so the summary carries the warning about losing the USB link.
            String released = releaseNote(stockView);
            if (released != null)
                summary.append("USB bridge: this phone's radio is a USB device on the phone's only USB port: while the radio is on, a computer on the USB cable loses the phone (adb, file transfer). The checks give the port back when they close the stock app; for bench work use Wi-Fi ADB\n  ")
                        .append(released).append('\n');
        } else {
            // The reason is picked in order: no app chosen, then the radio already owned by the
            // service, otherwise missing root.
            summary.append("stock app not watched: ").append(chosenApp == null
                    ? "skipped (no app chosen)"
                    : (service.isReady() ? "SignalDeck owns the radio" : "no root")).append('\n');
            // No watch means no replies to report, which later keeps the "module works"
            // explanations out of the summary.
            stockReplies = null;
            // Empty rather than null because stockAnswers, RadioProbe and AgoldUsb.port are handed
            // this text later.
            stockView = "";
        }
        // The stock app may have started itself again: stop it before the probe.
        if (!service.isReady() && !profile.stockApp.isEmpty() && RootSetup.haveRoot()) {
            // Checked again after the watch: the profile's stock app may have relaunched itself
            // and would hold the port during the probe.
            String stockPid = RootSetup.run("pidof " + profile.stockApp + " || true")
                    .replaceAll("[^0-9]", "");
            // stopFully tries up to four force-stops and says how many it took.
            if (!stockPid.isEmpty())
                summary.append("stock app was running again before the probe: ")
                        .append(stopFully(profile.stockApp)).append('\n');
        }
        // 5. Radio probe, only on the ports the stock app or the profile name.
        if (service.isReady()) {
            // Probing would contend with the port the service already holds open, so it is skipped
            // while the service is ready.
            summary.append("radio probe skipped: SignalDeck owns the radio (Hand back first to probe the ports)\n");
        } else {
            // Ports come from the report text, the watch text and the profile's control port; with
            // no supported profile, null stands in for that port.
            File probeDir = DeviceReport.newestDir();
            Set<String> probePorts = RadioProbe.namedPorts(
                    probeDir == null ? "" : DeviceReport.readReport(probeDir), stockView,
                    profile.supported ? profile.controlPort : null);
            // answered collects success from every probe path and also decides whether the serial
            // sweep runs at all.
            boolean answered = false;
            // A radio behind a USB bridge is asked through the bridge first.
            if (AgoldUsb.bridged()) {
                progress.step(Txt.s(R.string.device_firstrun_probe_bridge));
                // The bridge probe needs a package: the chosen app, else the profile's stock app,
                // else the fixed package name written here.
                String bridgeText = AgoldUsb.identityProbe(context.getCacheDir(),
                        chosenApp != null ? chosenApp :
                                (profile.stockApp.isEmpty() ? "com.agold.intercom" : profile.stockApp));
                DeviceReport.append("Radio probe through the USB bridge", bridgeText);
                // 40 is the length of this marker text, so substring(verMark + 40) starts right
                // after it and runs to the end of that line.
                int verMark = bridgeText.indexOf("the module answered through the bridge: ");
                if (verMark >= 0) {
                    // Once the bridge answered, the serial sweep below is not run.
                    answered = true;
                    int verEnd = bridgeText.indexOf('\n', verMark);
                    summary.append("radio module answered through the USB bridge: ")
                            .append(bridgeText.substring(verMark + 40, verEnd).trim()).append('\n');
                }
                // The warning quotes the probe's own "did not answer" sentence, from its start up
                // to the end of its line.
                if (bridgeText.contains("the bridge did not answer"))
                    summary.append("WARNING: ").append(bridgeText.substring(
                            bridgeText.indexOf("the bridge did not answer"),
                            bridgeText.indexOf('\n', bridgeText.indexOf("the bridge did not answer")))).append('\n');
            }
            // When the bridge answered, probeText stays empty, so the AT-module and speed checks
            // below find nothing in it.
            String probeText;
            if (answered) {
                // The serial sweep is skipped when the module already answered through the bridge.
                probeText = "";
                DeviceReport.append("Radio probe", SWEEP_SKIPPED);
            } else {
                // The first pass runs with the third argument false, leaving module power alone;
                // the speed hint comes from RadioProbe.atBaud reading the watch text.
                probeText = RadioProbe.run(context,
                        step -> progress.step(Txt.s(R.string.device_firstrun_step_probe, step)),
                        false, probePorts, RadioProbe.atBaud(stockView));
                DeviceReport.append("Radio probe", probeText);
                // Success is read as the word "answered" anywhere in the probe's text.
                answered = probeText.contains("answered");
                // Second try with the module power switched on first.
                if (!answered && profile.supported && profile.powerNode != null) {
                    probeText = RadioProbe.run(context,
                            step -> progress.step(Txt.s(R.string.device_firstrun_step_probe_power, step)),
                            true, probePorts, RadioProbe.atBaud(stockView));
                    DeviceReport.append("Radio probe (module power switched on first)", probeText);
                    answered = probeText.contains("answered");
                }
            }
            // An AT-command module is a different module family: name it for what it is.
            if (probeText.contains("an AT-command module (SA818 class) answered")) {
                // Example: a probe line ending "answered on /dev/ttyS1 at 9600 baud" yields " on
                // /dev/ttyS1 at 9600 baud", appended as is; without port and speed nothing is
                // appended.
                String atWhere = atWhere(probeText);
                summary.append("radio module answered: yes, with AT commands (SA818 class)")
                        .append(atWhere).append(": SignalDeck has no engine for this module family yet\n");
            } else {
                summary.append("radio module answered the version query: ")
                        .append(answered ? "yes" : "no").append('\n');
            }
            // The list is shown only when at least one port was named.
            if (!probePorts.isEmpty())
                summary.append("ports probed: only those the stock app or the profile name (")
                        .append(String.join(" ", probePorts)).append(")\n");
            // The module answered the stock app in the watch, so a silent probe does not
            // mean the module is missing.
            String[] usbPort = AgoldUsb.port(stockView);
            // Both branches need replies seen during the watch: then a silent probe is put down to
            // the path taken, not to a missing module.
            if (!answered && stockReplies != null && usbPort != null) {
                summary.append("  the module sits behind a USB bridge on ")
                        .append(usbPort[0]).append(", held by ").append(usbPort[2])
                        .append(" while the radio is on; ")
                        .append(stockReplies)
                        .append(": the module works; SignalDeck's probe does not ask through the bridge yet\n");
            } else if (!answered && stockReplies != null) {
                summary.append("  but ").append(stockReplies)
                        .append(": the module works; SignalDeck's probe did not reach the port it is on\n");
            }
            // Silence on the profile's own port proves nothing when the probe could not
            // set the speed there.
            if (!answered && profile.supported && profile.serialLib != null
                    && speedNotSet(probeText, profile.controlPort, profile.baud))
                summary.append("  the probe could not set ").append(profile.controlPort)
                        .append(" to ").append(profile.baud).append(" baud with stty, so its silence there proves nothing; the trial opens the port through the stock serial library\n");
        }
        // 6. Supervised take-over trial on request.
        if (takeOverTrial && profile.supported && !service.isReady()) {
            // trialTakeOver always hands the radio back before it returns, whatever the outcome.
            String trialText = trialTakeOver(context, service, progress);
            DeviceReport.append("Trial take-over", trialText);
            // Each extra line of the trial text is indented two spaces so it nests under "trial:"
            // in the summary.
            summary.append("trial: ").append(trialText.replace("\n", "\n  ").trim()).append('\n');
        } else if (takeOverTrial) {
            // Reached only when the trial was asked for; a missing profile is named first,
            // otherwise the radio is already owned.
            summary.append("trial take-over skipped: ")
                    .append(!profile.supported ? "no profile for this phone yet" : "SignalDeck already owns the radio")
                    .append('\n');
        }
        // 7. SignalDeck's own log, the draft profile and the summary, then the zip.
        DeviceReport.append("SignalDeck log (personal details removed)",
                DeviceReport.redactAppLog(service.recentLog()));
        // The report is read again after every section above is appended, so the draft sees all
        // the steps.
        File summaryDir = DeviceReport.newestDir();
        String reportText = summaryDir == null ? "" : DeviceReport.readReport(summaryDir);
        // The draft is derived from the report plus the summary so far, then added to both;
        // anything appended to the summary afterwards is not in it.
        String draft = DraftProfile.text(reportText + "\n==== Summary ====\n" + summary);
        DeviceReport.append("Draft profile", draft);
        summary.append(draft);
        // The summary is the last text section; the JSON and the zip are built from the same
        // newest folder right after.
        DeviceReport.append("Summary", summary.toString());
        DeviceReport.writeJson(DeviceReport.newestDir(), BuildIdentity.gather(context));
        progress.step(Txt.s(R.string.device_firstrun_zipping));
        // Zips the newest report folder, the one every append above wrote into.
        return DeviceReport.zipNewest(context, true);
    }

    /**
     * Listen check on the current channel: polls the module's signal reading once a
     * second for the given number of seconds and reports how often something was heard.
     * Receive only; blocks for the whole listen.
     * @throws InterruptedException when interrupted mid-pause
     */
    public static String listenCheck(RadioService service, int seconds,
                                     Progress progress) throws InterruptedException {
        // Same listen with no recording.
        return listenCheck(service, seconds, progress, null, 0, false);
    }

    /**
     * The same listen with an optional recording to {@code recordTo}; with
     * {@code activeOnly} only what is heard gets recorded.
     */
    public static String listenCheck(RadioService service, int seconds, Progress progress,
                                     File recordTo, int maxSeconds,
                                     boolean activeOnly) throws InterruptedException {
        StringBuilder yield = new StringBuilder();
        // The current channel is read once; the listen reports on it even if the channel changes
        // meanwhile.
        ChannelStore.Channel channel = service.current();
        // Returns a one-line reason instead of throwing; nothing is polled or recorded then.
        if (!service.isReady() || channel == null)
            return "not run: SignalDeck does not own the radio or no channel is selected\n";
        yield.append(String.format(Locale.US, "channel: %s, %s MHz, %s\n", channel.name,
                channel.freqText(channel.rxFreq), channel.isDigital() ? "DMR" : "analog FM"));
        // clip stays null when no file is given or setup failed, and only a non-null clip is
        // stopped and reported at the end.
        ClipRecorder clip = null;
        if (recordTo != null) try {
            // Any failure here, including a target file with no parent folder, is caught below and
            // written into the text, and the listen still runs.
            recordTo.getParentFile().mkdirs();
            clip = new ClipRecorder(recordTo, maxSeconds);
            service.recordClip(clip, activeOnly);
        } catch (Throwable problem) {
            yield.append("recording failed: ").append(problem).append('\n');
        }
        // Receive audio is measured as the change of the byte counter across the listen.
        long audioAtStart = service.rxAudioBytes();
        long startedAt = System.currentTimeMillis();
        // readings counts polls; heardReadings counts the polls during which rxActive was true.
        int readings = 0, heardReadings = 0;
        // minDbm starts at 0 as "no reading yet" and maxDbm at -999, the value meaning no answer;
        // readings of -999 update neither.
        int minDbm = 0, maxDbm = -999;
        StringBuilder series = new StringBuilder();
        // The loop is bounded by wall-clock time, so slow polls give fewer readings instead of a
        // longer listen: a 10 s listen gives at most about ten.
        while (System.currentTimeMillis() - startedAt < seconds * 1000L) {
            // Asks the module for a fresh reading; the one-second sleep gives it time to arrive
            // before lastRssi is read.
            service.pollRssiMeasure();
            Thread.sleep(1000);
            int dbm = service.lastRssi();
            readings++;
            if (service.rxActive()) heardReadings++;
            if (dbm > -999) {
                maxDbm = Math.max(maxDbm, dbm);
                // Example: readings -95, -999, -80 give minDbm -95 and maxDbm -80; the -999 is
                // skipped.
                minDbm = minDbm == 0 ? dbm : Math.min(minDbm, dbm);
            }
            // The series stops growing after 60 entries so long listens keep the report short; a *
            // marks a second in which something was heard.
            if (readings <= 60) series.append(dbm).append(service.rxActive() ? "*" : "").append(' ');
            progress.step(Txt.s(R.string.device_firstrun_listening, readings, seconds,
                    heardReadings));
        }
        // The byte counter is read after the loop, before the recording is stopped.
        long audioDuring = service.rxAudioBytes() - audioAtStart;
        // The clip is detached from the service before finish, so no audio is handed to a finished
        // clip.
        if (clip != null) {
            service.recordClip(null, false);
            clip.finish();
            yield.append("recording ").append(clip.stats())
                    .append(activeOnly ? " (only while something was heard)" : "").append('\n');
        }
        // With no valid reading at all the line shows 0 … -999, the two start values.
        yield.append(String.format(Locale.US,
                "something heard in %d of %d seconds; signal %d … %d dBm\n",
                heardReadings, readings, minDbm, maxDbm));
        yield.append("signal each second (* = heard): ")
                .append(series.toString().trim()).append('\n');
        // The audio stats are added in brackets only when the service has any to report.
        yield.append(String.format(Locale.US, "receive audio: %d bytes in %d s%s\n",
                audioDuring, seconds, service.audioStats().isEmpty() ? ""
                        : " (" + service.audioStats() + ")"));
        // Mostly silent with a weak strongest signal: the squelch stayed closed, which is
        // not a failure.
        if (heardReadings * 10 < readings && maxDbm > -999 && maxDbm <= -88)
            yield.append(String.format(Locale.US,
                    "note: the strongest signal was %d dBm, at or below the radio's squelch "
                            + "level (about -90 dBm), so the squelch stayed closed most of the "
                            + "time — that is normal for a signal this weak. Pick a stronger "
                            + "channel, or turn MON on (Intercom) to hear it anyway, and run "
                            + "the check again.\n", maxDbm));
        // The squelch note is added only when under a tenth of the readings heard something and
        // the strongest valid reading was -88 dBm or weaker: 2 of 30 heard at -92 dBm qualifies, 5
        // of 30 does not.
        return yield.toString();
    }

    /**
     * Header line of the table that lineTable builds.
     */
    static final String LINES_HEAD =
            "its GPIO lines (the plain /sys/class/gpio/gpioN/value lines its code names; * = changed):";

    /**
     * Written by watchStockApp and searched for by stockAnswers, so both must use this exact text.
     */
    static final String STOCK_ANSWERS = "module replies in its log: ";

    /**
     * Written by the watch when no replies were found; stockAnswers maps it to null.
     */
    static final String NONE_RECOGNISED = "none recognised";

    /** The module replies the watch found in the stock app's log, or null when none
     *  were recognised. */
    static String stockAnswers(String stockView) {
        // Example: "module replies in its log: none recognised\n" gives null, while "module
        // replies in its log: X\n" gives "X"; a missing marker also gives null.
        String intro = STOCK_ANSWERS;
        int at = stockView.indexOf(intro);
        if (at < 0) return null;
        // With no newline after the marker, the rest of the text is taken.
        int end = stockView.indexOf('\n', at + intro.length());
        String line = stockView.substring(at + intro.length(),
                end < 0 ? stockView.length() : end).trim();
        return line.isEmpty() || line.equals(NONE_RECOGNISED) ? null : line;
    }

    /**
     * The section run() writes when the bridge answered and the sweep is skipped.
     */
    static final String SWEEP_SKIPPED =
            "serial ports not swept: the module answered through its USB bridge (see the section before)\n";

    /**
     * Written by watchStockApp ahead of the release result and found again by releaseNote.
     */
    static final String RELEASED = "radio released before closing: ";

    /** Which app a bench run watches: "none" skips the watch, "auto" or an empty value
     *  takes the profile's stock app or else the first launchable app found, anything
     *  else is a package name. */
    static String benchWatch(String watch, String declaredStock, List<RadioAppFinder.App> apps) {
        // Order matters: "none" beats everything, an explicit package comes next, then the
        // profile's stock app, then the first launchable app in the list's order; null means no
        // watch.
        if ("none".equals(watch)) return null;
        if (watch != null && !watch.isEmpty() && !"auto".equals(watch)) return watch;
        if (declaredStock != null && !declaredStock.isEmpty()) return declaredStock;  // the profile's own app
        for (RadioAppFinder.App found : apps) if (found.launcher) return found.pkg;
        return null;
    }

    /**
     * Shared across threads; compareAndSet lets one bench run through at a time, and the worker
     * clears it in finally.
     */
    private static final AtomicBoolean benchBusy = new AtomicBoolean();

    /** Runs the checks without the UI on a background thread, one run at a time; the
     *  progress goes to logcat under the tag BenchChecks. */
    static void benchRun(Context context, RadioService service,
                         String watch, boolean trial, long clockMs) {
        // A second request while one runs is logged and dropped, not queued.
        if (!benchBusy.compareAndSet(false, true)) {
            Log.w("BenchChecks", "busy: a run is in progress");
            return;
        }
        // A positive clockMs is taken as the caller's clock and its difference from the phone's
        // clock is stored for DeviceReport; zero or less leaves the stored offset alone.
        if (clockMs > 0) DeviceReport.clockOffsetMs = clockMs - System.currentTimeMillis();
        new Thread(() -> {
            try {
                // Without a supported profile the declared app is empty, so benchWatch falls
                // through to the found apps.
                String declaredStock = service.profile().supported ? service.profile().stockApp : "";
                // Apps are ranked only when a watch could happen: not "none", radio not owned,
                // root present; otherwise an empty list is used.
                boolean hasRoot = !"none".equals(watch) && !service.isReady() && RootSetup.haveRoot();
                List<RadioAppFinder.App> apps = hasRoot ? RadioAppFinder.rank(context)
                        : new ArrayList<>();
                String stock = benchWatch(watch, declaredStock, apps);
                Log.i("BenchChecks", "start watch=" + stock + " trial=" + trial
                        + " clockOffsetMs=" + DeviceReport.clockOffsetMs);
                // The same sequence as the UI run, with progress sent to logcat only.
                File zip = run(context, service, trial, stock, step -> Log.i("BenchChecks", "step " + step));
                // when the support checks last ran
                context.getSharedPreferences("radio", Context.MODE_PRIVATE).edit()
                        .putLong("supportChecks", System.currentTimeMillis()).apply();
                // The folder is looked up again only for the log line; "-" stands for no folder.
                File folder = DeviceReport.newestDir();
                Log.i("BenchChecks", "done " + (folder == null ? "-" : folder.getAbsolutePath())
                        + " " + zip.getAbsolutePath());
            } catch (Throwable problem) {
                // Any failure is logged; the finally block frees the flag so the next bench run
                // can start.
                Log.w("BenchChecks", "failed " + problem);
            } finally {
                benchBusy.set(false);
            }
        }, "bench-checks").start();
    }

    /** The protocol hint the report found in the stock app's code, or null. */
    static String codeHint(String report) {
        // (?m) lets ^ and $ match each line; only a line with exactly two leading spaces before
        // the hint label counts, and the first such line wins.
        Matcher matcher = java.util.regex.Pattern.compile(
                "(?m)^  protocol hint from its code: (.+)$").matcher(report == null ? "" : report);
        return matcher.find() ? matcher.group(1).trim() : null;
    }

    /** Port and speed at which an AT-command module answered the probe
     *  (" on PORT at N baud"), or "" when the probe text does not name them. */
    static String atWhere(String probeText) {
        // Example: "…answered on /dev/ttyS3 at 115200 baud" gives " on /dev/ttyS3 at 115200 baud";
        // quote() keeps the brackets in the label literal.
        Matcher line = java.util.regex.Pattern.compile(
                java.util.regex.Pattern.quote("an AT-command module (SA818 class) answered")
                        + "( on \\S+ at \\d+ baud)").matcher(probeText);
        return line.find() ? line.group(1) : "";
    }

    /** The serial trace of the last stock-app watch, kept for the support package. */
    static volatile String lastTrace;

    /**
     * Starts the stock app and watches it for 15 s: the devices it opens, its log, the
     * kernel messages, its serial traffic (when the sniffer is available) and the GPIO
     * lines its code names. Receive only: only the app's own launch is done.
     */
    static String watchStockApp(Context context, String pkg,
                                 Progress progress) throws InterruptedException {
        // Sections are appended in watch order; the launch result and close result come last.
        StringBuilder yield = new StringBuilder();
        // The launcher activity starts the app as the owner would
        String component = RootSetup.run("cmd package resolve-activity --brief -a android.intent.action.MAIN "
                + "-c android.intent.category.LAUNCHER " + pkg + " | tail -1").trim();
        // resolve-activity prints a "package/activity" component on its last line; without a slash
        // nothing launchable was found and the watch ends with that raw output.
        if (!component.contains("/"))
            return "no launcher activity found for " + pkg + " (" + component + ")\n";
        // The serial sniffer; without it the rest of the watch still runs.
        String tool = null;
        // A failed install leaves tool null, and every sniffer step below checks for that.
        try {
            tool = AlsaDirectAudio.install(context, "sdtrace");
        } catch (Throwable problem) {
            yield.append("serial sniff not available: ").append(problem.getMessage()).append('\n');
        }
        // The GPIO lines the report names, read once per phase of the watch.
        List<String> gpioLines = gpioLines(DeviceReport.newestDir() == null ? ""
                : DeviceReport.readReport(DeviceReport.newestDir()));
        // Each row pairs a phase label with "gpioN=value" tokens; lineTable turns the rows into
        // columns.
        List<String[]> gpioTable = new ArrayList<>();
        // GPIO rows are taken only when the report named some lines, so the table is left out
        // otherwise.
        if (!gpioLines.isEmpty()) gpioTable.add(new String[] { "before the watch", readLines(gpioLines) });
        // The app is stopped first only when the sniffer can trace it, so its start-up is what
        // gets traced.
        if (tool != null) yield.append("stopped first, so its start-up is seen: ")
                .append(stopFully(pkg)).append('\n');
        // A "stopped" column exists only when that stop actually ran.
        if (!gpioLines.isEmpty() && tool != null)
            gpioTable.add(new String[] { "stopped", readLines(gpioLines) });
        // Kernel messages before the start, so that only the new ones are shown later
        String dmesg0 = RootSetup.run(KMSG);
        // Clearing the buffer, together with the kernel snapshot just taken, keeps only messages
        // from this watch in what is read later.
        RootSetup.run("logcat -c");
        // A radio behind the USB bridge takes the phone's only USB port while it is on.
        boolean bridged = AgoldUsb.bridged();
        // With the radio on the USB bridge, a computer on the cable loses the phone, hence the
        // note before anything is launched.
        if (bridged) {
            yield.append("note: this phone's radio is a USB device on the phone's only USB port: "
                    + "while the radio is on, a computer on the USB cable loses the phone (adb, "
                    + "file transfer). The checks give the port back when they close the stock "
                    + "app; for bench work use Wi-Fi ADB\n");
            // A non-null reason ends the watch here, before the app is launched.
            String blocked = AgoldUsb.stockWatchBlocked(context.getCacheDir(), pkg);
            if (blocked != null)
                return yield.append("watch skipped: ").append(blocked).append('\n').toString();
        }
        progress.step(Txt.s(bridged ?
                R.string.device_firstrun_watch_open_bridged : R.string.device_firstrun_watch_open));
        // A one-element array lets the sniffer thread's lambda store the launch output for the
        // final line.
        String[] appStart = { "" };
        Thread sniffer = null;
        if (tool != null) {
            // quote keeps the tool path as one shell word.
            String toolCmd = AlsaDirectAudio.quote(tool);
            // The sniffer starts first and the app a moment later, so its start-up is traced.
            String traceCmd = toolCmd + " -n " + pkg + " -t 15000 -w 10000"
                    + " > " + TRACE_FILE + " 2>&1 & sleep 0.3; am start -n " + component
                    + " 2>&1 | tail -1; wait";
            // The whole line runs on its own thread because "wait" holds the shell until the
            // backgrounded sniffer exits; its output goes to the trace file, so appStart[0] gets
            // the last line of the launch.
            sniffer = new Thread(() -> appStart[0] = RootSetup.run(traceCmd), "sdtrace");
            sniffer.start();
        } else {
            // Without the sniffer only the launch runs, directly on this thread.
            appStart[0] = RootSetup.run("am start -n " + component + " 2>&1 | tail -1");
        }
        // The first device check comes 8 s after launch; with the later 7 s the watch spans 15 s.
        Thread.sleep(8000);
        // pidof may list several pids and only the first is watched; no process gives an empty
        // string and watchable is false.
        String watchPid = RootSetup.run("pidof " + pkg + " || true").trim().split("\\s+")[0];
        boolean watchable = watchPid.matches("\\d+");
        // What it opened after 8 s and how its serial ports are set
        String fds;
        if (watchable) {
            // grep keeps only /dev paths from the fd links, so sockets and plain files are
            // dropped.
            fds = RootSetup.run("ls -l /proc/" + watchPid
                    + "/fd 2>/dev/null | grep -o '/dev/[A-Za-z0-9_]*' | sort -u");
            yield.append("devices it holds open: ").append(fds.replace('\n', ' ')).append('\n');
            // For each tty it holds, stty -a shows the line settings; timeout 5 stops a stty that
            // hangs.
            for (String dev : fds.split("\\s+"))
                if (dev.matches("/dev/tty\\w+"))
                    yield.append("  ").append(dev).append(": ")
                            .append(RootSetup.run("timeout 5 stty -F " + dev + " -a 2>&1 | head -2")
                                    .replace('\n', ' ')).append('\n');
        } else {
            yield.append("not running after 8 s (pid: ").append(watchPid).append(")\n");
        }
        // The running column is read at the 8 s mark, beside the device listing.
        if (!gpioLines.isEmpty()) gpioTable.add(new String[] { "running (8 s)", readLines(gpioLines) });
        // USB devices are listed while the radio is still on, since releasing it ends the state
        // being shown.
        if (bridged)
            yield.append("USB devices and USB sound cards while the radio is on (root):\n")
                    .append(AgoldUsb.whileOn());
        // The second half of the 15 s watch.
        Thread.sleep(7000);
        // This second listing's pattern also allows '/', so device paths in subfolders show in
        // full.
        if (watchable) {
            // Asked again at the end of the watch, with its TCP connections
            yield.append("at the end of the watch it holds: ")
                    .append(RootSetup.run("ls -l /proc/" + watchPid
                    + "/fd 2>/dev/null | grep -o '/dev/[A-Za-z0-9_/]*' | sort -u").replace('\n', ' '))
                    .append("\nits TCP connections: ");
            // tcpOf receives both TCP tables and this process's fd listing and picks out the
            // connections it reports.
            yield.append(DeviceReport.tcpOf(
                    RootSetup.run("cat /proc/net/tcp /proc/net/tcp6 2>/dev/null"),
                    RootSetup.run("ls -l /proc/" + watchPid + "/fd 2>/dev/null"))).append('\n');
        }
        // Without a pid the last 400 lines of the whole buffer are taken; the buffer was cleared
        // just before launch.
        String log = RootSetup.run(watchable
                ? "logcat -d --pid=" + watchPid + " 2>/dev/null | tail -600"
                : "logcat -d 2>/dev/null | tail -400");
        StringBuilder logPart = new StringBuilder();
        int dumpLines = 0;
        // Lines pass three filters: class-loader noise dropped, long hex dumps counted and
        // sampled, all others cut to 260 characters.
        for (String line : log.split("\n")) {
            // Class-loader chatter says nothing about the radio
            if (line.contains("ClassLoader referenced unknown path")) continue;
            // Long hex dumps: only three samples, each cut to 260 characters
            if (line.matches(".*[0-9A-Fa-f ,]{120,}.*")) {
                // Example: five dump lines give three samples in the text and a count of 5 in the
                // heading.
                if (++dumpLines <= 3)
                    logPart.append(line, 0, Math.min(line.length(), 260)).append(" …\n");
                continue;
            }
            if (line.length() > 260) line = line.substring(0, 260) + " …";
            logPart.append(line).append('\n');
        }
        // Module replies in its log: vendor frames first, AT replies otherwise
        String answers = AgoldFrames.answers(log);
        if (answers == null) answers = atAnswers(log);
        // Writes the line stockAnswers later reads back, so the marker and the none value must
        // stay the same.
        yield.append(STOCK_ANSWERS).append(answers == null ? NONE_RECOGNISED : answers)
                .append("\n\nits log (");
        yield.append(dumpLines).append(" data-dump lines shortened to 3 samples; personal details removed):\n")
                .append(DeviceReport.redact(logPart.toString()));
        // Only kernel lines absent from the first snapshot are shown; a line repeated word for
        // word would not show as new.
        String dmesg1 = RootSetup.run(KMSG);
        yield.append("\nradio driver kernel messages that appeared meanwhile:\n")
                .append(newLines(dmesg0, dmesg1));
        // The sniffer's serial traffic, and its own messages about attaching
        if (sniffer != null) {
            // join waits at most 15 s more; the watch's own sleeps already gave the sniffer most
            // of its run.
            sniffer.join(15000);
            // The trace file is read and removed in one shell call, so the next watch never sees
            // an old trace.
            String watchTrace = RootSetup.run("cat " + TRACE_FILE + " 2>&1; "
                    + "rm -f " + TRACE_FILE);
            // Kept for run(), which saves the redacted trace beside the report.
            lastTrace = watchTrace;
            yield.append("\nits serial traffic from its first call (sdtrace; every byte in "
                        + "stock_serial.txt, radio IDs blanked):\n")
                    .append(SerialTrace.summary(watchTrace));
            // The sniffer's own lines about attaching are quoted, so a failed attach shows up.
            for (String line : watchTrace.split("\n"))
                if (line.contains("sdtrace:") && (line.contains("attach")
                        || line.contains("not found") || line.contains("not listed")))
                    yield.append("  ").append(line.trim()).append('\n');
        }
        // The launch output collected by the sniffer thread or the direct launch.
        yield.append("\nstart ").append(component).append(": ").append(appStart[0].trim()).append('\n');
        // A bridged radio is released before the app is closed
        if (bridged) {
            // The bridged radio is released before the force-stop; the result is indented so
            // releaseNote can later cut it out up to the "closed:" line.
            yield.append(RELEASED).append(AgoldUsb.release(pkg).replace("\n", "\n  ").trim())
                    .append('\n');
        }
        // stopFully retries when the app restarts itself.
        yield.append("closed: ").append(stopFully(pkg)).append('\n');
        // The closed phase is the last column; the table appears only when GPIO lines were named.
        if (!gpioLines.isEmpty()) {
            gpioTable.add(new String[] { "closed", readLines(gpioLines) });
            yield.append(lineTable(gpioTable));
        }
        return yield.toString();
    }

    /** AT replies (+DMO…:) in a log: how many there were and up to four distinct ones,
     *  or null when there are none. */
    static String atAnswers(String log) {
        // No capital letter may stand right before the '+'
        Matcher line = java.util.regex.Pattern.compile(
                "(?<![A-Z])\\+DMO[A-Z]+:[A-Za-z0-9._,-]{1,24}").matcher(log == null ? "" : log);
        // LinkedHashSet keeps first-seen order and drops repeats; at most four distinct replies
        // are shown while total counts every match.
        LinkedHashSet<String> shown = new LinkedHashSet<>();
        int total = 0;
        while (line.find()) {
            total++;
            if (shown.size() < 4) shown.add(line.group());
        }
        // Example: "+DMOX:0", "+DMOX:0", "+DMOY:1" give "…3 times (AT replies: +DMOX:0 +DMOY:1)";
        // no match gives null.
        if (total == 0) return null;
        return "the module answered the stock app " + total + " times (AT replies: "
                + String.join(" ", shown) + ")";
    }

    /** The plain /sys/class/gpio/gpioN/value lines named on the report's "paths:" lines,
     *  sorted, at most 24. */
    static List<String> gpioLines(String identityReport) {
        // TreeSet sorts by text and drops duplicates, so gpio100 comes before gpio20 here;
        // lineTable later orders rows by number.
        TreeSet<String> lines = new TreeSet<>();
        // Only report lines that begin with "paths:" after trimming are searched.
        for (String section : (identityReport == null ? "" : identityReport).split("\n")) {
            if (section.trim().startsWith("paths:")) {
                // The lookahead rejects a path that continues after "value", so only the plain
                // value file counts; collecting stops once 24 distinct lines are kept.
                java.util.regex.Matcher found = java.util.regex.Pattern.compile(
                        "/sys/class/gpio/gpio\\d{1,4}/value(?![A-Za-z0-9_/])")
                        .matcher(section);
                while (found.find() && lines.size() < 24) lines.add(found.group());
            }
        }
        return new ArrayList<>(lines);
    }

    /** Current values of all tracked GPIO lines in one root shell, as "gpioN=value" tokens
     *  ("-" when unreadable). */
    static String readLines(List<String> lines) {
        // One shell line reads every GPIO line in a single root call, so all values come from
        // nearly the same moment.
        StringBuilder command = new StringBuilder();
        for (String line : lines)
            command.append("echo \"").append(line.replaceAll(".*/(gpio\\d+)/value$", "$1"))
                    .append("=$(cat ").append(line).append(" 2>/dev/null || echo -)\"; ");
        // The trailing "true" follows the last "; "; collapsing whitespace turns the
        // newline-separated output into single-space tokens.
        return RootSetup.run(command.append("true").toString()).trim().replaceAll("\\s+", " ");
    }

    /** The GPIO values of every phase in a fixed-width table, one row per line; a line
     *  whose value changed is marked with *. */
    static String lineTable(List<String[]> phases) {
        // Keys are compared by their digits so gpio9 sorts before gpio10; two keys with the same
        // number count as one, and a key without digits counts as 0.
        Map<String, List<String>> byLine = new TreeMap<>((a, b) -> Integer.compare(num(a), num(b)));
        // Each token splits at its first '='; a token with no '=' or starting with one is skipped,
        // and values are kept in phase order.
        for (String[] phase : phases)
            for (String token : phase[1].split(" ")) {
                int equals = token.indexOf('=');
                if (equals > 0)
                    byLine.computeIfAbsent(token.substring(0, equals),
                                    key -> new ArrayList<>())
                            .add(token.substring(equals + 1));
            }
        // The first column is 8 wide for the line name and each phase column 16 wide, so headers
        // and values line up.
        StringBuilder table = new StringBuilder(LINES_HEAD).append("\n  ").append(String.format(Locale.US, "%-8s", ""));
        for (String[] phase : phases) table.append(String.format(Locale.US, "  %-16s", phase[0]));
        table.append('\n');
        for (Map.Entry<String, List<String>> line : byLine.entrySet()) {
            // A line is starred when its values are not all equal: gpio5 reading 0, 0, 1, 0
            // becomes "gpio5*".
            boolean toggled = new HashSet<>(line.getValue()).size() > 1;
            table.append(String.format(Locale.US, "  %-8s",
                    line.getKey() + (toggled ? "*" : "")));
            for (String value : line.getValue()) table.append(String.format(Locale.US, "  %-16s", value));
            table.append('\n');
        }
        return table.toString();
    }

    /**
     * Strips every non-digit: "gpio42" gives 42; no digits, or too many to fit an int, give 0.
     */
    private static int num(String gpioToken) {
        try { return Integer.parseInt(gpioToken.replaceAll("\\D", "")); }
        catch (Throwable ignored) { return 0; }
    }

    /** What the watch noted on releasing a bridged radio, up to its "closed:" line, or
     *  null when nothing was released. */
    static String releaseNote(String watchText) {
        // Example: "radio released before closing: done\n  x\nclosed: stopped" gives "done\n  x";
        // a null or marker-free text gives null.
        int at = watchText == null ? -1 : watchText.indexOf(RELEASED);
        if (at < 0) return null;
        // The end is searched from the marker, before at moves past it; without a "closed:" line
        // the rest of the text is taken.
        int end = watchText.indexOf("\nclosed: ", at);
        at += RELEASED.length();
        return watchText.substring(at, end < 0 ? watchText.length() : end).trim();
    }

    /** Counts per command that the stock app does not use (sent / answered / refused),
     *  sorted by code; empty when either input is missing. */
    static String unusedCommands(int[] stockUsed, Map<Integer, RadioEngine.CommandStats> total) {
        // Either input missing gives an empty string, which the trial treats as nothing to report.
        if (stockUsed == null || total == null) return "";
        java.util.Set<Integer> usedByStock = new HashSet<>();
        for (int code : stockUsed) usedByStock.add(code);
        StringBuilder unused = new StringBuilder();
        // The TreeMap copy sorts entries by command code without touching the engine's map.
        for (Map.Entry<Integer, RadioEngine.CommandStats> code
                : new TreeMap<>(total).entrySet()) {
            if (usedByStock.contains(code.getKey())) continue;
            RadioEngine.CommandStats stats = code.getValue();
            // Example: code 0x25 sent 4, answered 0 gives "  0x25  4 / 0 / 0   <- no answer";
            // answered 3, refused 3 gives "always refused". The no-answer check comes first, so 0
            // answered and 0 refused never counts as always refused.
            unused.append(String.format(Locale.US, "  0x%02X  %d / %d / %d%s\n",
                    code.getKey(), stats.sent, stats.answered, stats.refused,
                    stats.answered == 0 ? "   <- no answer"
                            : stats.refused == stats.answered ? "   <- always refused" : ""));
        }
        return unused.toString();
    }

    /** Whether the probe's section for the named port shows a readback speed other than
     *  the one it set; silence on such a port says nothing. False when the section or its
     *  readback line is missing. */
    static boolean speedNotSet(String probeText, String port, int baud) {
        if (probeText == null || port == null) return false;
        // Probe sections start with "--- port ---"; the slice runs to the next section header or
        // the end of the text.
        int start = probeText.indexOf("--- " + port + " ---");
        if (start < 0) return false;
        int end = probeText.indexOf("\n--- ", start + 1);
        String slice = probeText.substring(start, end < 0 ? probeText.length() : end);
        java.util.regex.Matcher readback = java.util.regex.Pattern
                .compile("\\b" + baud + " baud \\(readback (\\d+)\\)").matcher(slice);
        return readback.find() && !readback.group(1).equals(String.valueOf(baud));
    }

    /** Verdict of the squelch check from the reception reports and audio bytes of both
     *  phases (squelch 0 alone, then with monitor on). */
    static String squelchVerdict(boolean loudAlone, long rxAlone, boolean loudMonitor, long rxMonitor) {
        // Order matters: audio in both phases means the path works; then monitor only; then
        // squelch only; the reception flags are consulted only when no audio arrived at all.
        if (rxAlone > 0 && rxMonitor > 0)
            return "verdict: audio flows with squelch 0 alone; the audio path works";
        if (rxMonitor > 0)
            return "verdict: audio flows only with monitor on; the module honours 0x2F";
        if (rxAlone > 0)
            return "verdict: audio flows with squelch 0 but not with monitor on; monitor does something else on this module";
        if (!loudAlone && !loudMonitor)
            return "verdict: the module never opened its squelch, so the audio path is still untested"
                    + " (try the Listen check on a busy channel)";
        return "verdict: the module reported a reception but no audio arrived; the audio path is the problem";
    }

    /** Squelch check: 3 s with squelch 0 alone, then 3 s with monitor on, counting the
     *  module's reception reports and the receive audio bytes. Leaves monitor off. */
    static String squelchCheck(RadioService service, Progress progress) throws InterruptedException {
        StringBuilder summary = new StringBuilder(
                "squelch check (446.00625 MHz, nobody needed on the channel):\n");
        // Index 0 holds the squelch-only phase, index 1 the phase with monitor on.
        long[] rxBytes = new long[2];
        boolean[] loud = new boolean[2];
        for (int phase = 0; phase < 2; phase++) {
            progress.step(Txt.s(phase == 0
                    ? R.string.device_firstrun_trial_squelch_alone
                    : R.string.device_firstrun_trial_squelch_monitor));
            // Monitor is off for the first phase and on for the second.
            service.setMonitor(phase == 1);
            // Two seconds to settle before counting, so the switch itself is not measured.
            Thread.sleep(2000);
            long rxStart = service.rxAudioBytes();
            boolean heard = false;
            // Fifteen samples 200 ms apart cover the 3 s the text reports; one sample showing
            // reception is enough.
            for (int sample = 0; sample < 15; sample++) { Thread.sleep(200); heard |= service.moduleReceiving(); }
            rxBytes[phase] = service.rxAudioBytes() - rxStart;
            loud[phase] = heard;
            summary.append(String.format(Locale.US,
                    "  %s: the module %s a reception, %d audio bytes in 3 s\n",
                    phase == 0 ? "squelch 0 alone" : "squelch 0 and monitor (0x2F)",
                    heard ? "reported" : "did not report", rxBytes[phase]));
        }
        // Monitor is left off whatever the phases did.
        service.setMonitor(false);
        summary.append("  ").append(squelchVerdict(loud[0], rxBytes[0], loud[1], rxBytes[1])).append('\n');
        return summary.toString();
    }

    /** Receive level of the noise with monitor on, for the profile's volume byte and for
     *  volume 8, each recorded as a clip when a folder is given. Restores the profile's
     *  volume and turns monitor off. */
    static String levelCheck(RadioService service, File savedTo, Progress progress)
            throws InterruptedException {
        StringBuilder summary =
                new StringBuilder("receive level by module volume byte (monitor on, noise):\n");
        // The profile's volume byte; it is restored before returning.
        int owner = service.profile().analogVolume;
        service.setMonitor(true);
        Thread.sleep(1500);
        // Volume 8 is the fixed comparison; when the profile already uses 8 it is measured once.
        for (int step : owner == 8 ? new int[] { 8 } : new int[] { owner, 8 }) {
            progress.step(Txt.s(R.string.device_firstrun_trial_level, step));
            service.diagAnalogVolume(step);
            // 1.5 s for the new volume to take effect before recording.
            Thread.sleep(1500);
            ClipRecorder clip = null;
            if (savedTo != null)
                try {
                    // The file name carries the volume, such as rx_level_v5.wav; 2000 is handed to
                    // ClipRecorder as its limit.
                    clip = new ClipRecorder(new File(savedTo, "rx_level_v" + step + ".wav"), 2000);
                    service.recordClip(clip, false);
                } catch (IOException problem) {
                    summary.append("  recording failed: ").append(problem).append('\n');
                }
            // Records 2.3 s of noise before stopping the clip.
            Thread.sleep(2300);
            if (clip != null) { service.recordClip(null, false); clip.finish(); }
            // -1 when there is no clip; any RMS of zero or less is shown as no audio.
            double rms = clip != null ? clip.rms() : -1;
            summary.append(String.format(Locale.US, "  volume %d%s: %s\n", step,
                    step == owner ? " (this profile)" : "",
                    rms > 0 ? String.format(Locale.US, "%.1f dBFS RMS",
                            20 * Math.log10(rms / 32768)) : "no audio"));
        }
        // Restores the profile's own volume byte after the comparison.
        service.diagAnalogVolume(owner);
        service.setMonitor(false);
        Thread.sleep(500);
        return summary.toString();
    }

    /** How soon after a retune the signal reading arrives and settles: five retunes,
     *  alternating between two channels, each followed for 2 s. */
    static String settleCheck(RadioService service, Progress progress) throws InterruptedException {
        StringBuilder text = new StringBuilder(
                "signal reading after a retune (ms after the channel write: dBm):\n");
        List<Long> firstReadingMs = new ArrayList<>(), steadyAtMs = new ArrayList<>();
        for (int run = 0; run < 5; run++) {
            progress.step(Txt.s(R.string.device_firstrun_trial_retune, run + 1));
            // Even runs tune 446.1 MHz and odd runs 446.00625 MHz, so every run is a real
            // frequency change.
            service.probeTune(run % 2 == 0 ? 446_100_000 : 446_006_250);
            Thread.sleep(100);
            // The last reading time before the loop is the baseline; only readings newer than both
            // it and the tune count.
            long tunedAt = service.lastTuneAt(), seenAt = service.lastRssiAt();
            List<long[]> readings = new ArrayList<>();        // {ms after tune, dBm}
            // Each run follows the reading for 2 s measured from the tune time the service
            // reports.
            while (System.currentTimeMillis() - tunedAt < 2000) {
                service.pollRssiMeasure();
                Thread.sleep(150);
                long at = service.lastRssiAt();
                if (at == seenAt || at <= tunedAt) continue; // no new reading since the tune
                seenAt = at;
                readings.add(new long[] { at - tunedAt, service.lastRssi() });
            }
            StringBuilder line = new StringBuilder("  run ").append(run + 1).append(':');
            for (long[] reading : readings)
                line.append(' ').append(reading[0]).append(':').append(reading[1]);
            // A run with no new reading is marked and left out of both medians.
            text.append(line).append(readings.isEmpty() ? " no reading" : "").append('\n');
            if (!readings.isEmpty()) {
                firstReadingMs.add(readings.get(0)[0]);
                // Tolerance 2 dB; the result is milliseconds after the tune.
                long settledAt = settledAtMs(readings, 2);
                if (settledAt >= 0) steadyAtMs.add(settledAt);
            }
        }
        // Medians over the runs; "?" when no run contributed.
        text.append(String.format(Locale.US,
                "  first reading after %s ms; steady (within 2 dB of the end) from %s ms\n",
                median(firstReadingMs), median(steadyAtMs)));
        return text.toString();
    }

    /** Start of the stable tail of a reading series: the oldest reading from which every
     *  later one is within the tolerance of the final value — or -1 for no readings. */
    static long settledAtMs(List<long[]> readings, int toleranceDb) {
        if (readings.isEmpty()) return -1;
        long last = readings.get(readings.size() - 1)[1];
        long settledAt = readings.get(readings.size() - 1)[0];
        // Walks back from the end while readings stay within tolerance of the final one. Example
        // with tolerance 2: (100,-70), (250,-80), (400,-81), (550,-80) stops at -70, so 250 is
        // returned.
        for (int index = readings.size() - 1; index >= 0
                && Math.abs(readings.get(index)[1] - last) <= toleranceDb; index--)
            settledAt = readings.get(index)[0];
        return settledAt;
    }

    /**
     * Takes the upper middle for even counts: 100, 200, 300, 400 gives 300; an empty list gives
     * "?".
     */
    static String median(List<Long> values) {
        if (values.isEmpty()) return "?";
        List<Long> sorted = new ArrayList<>(values);
        Collections.sort(sorted);
        return String.valueOf(sorted.get(sorted.size() / 2));
    }

    /** Receive frequencies on both sides of the usual band edges, for the band-edge check. */
    static final int[] EDGES_HZ = { 136_000_000, 135_995_000, 174_000_000, 174_005_000,
            400_000_000, 399_995_000, 480_000_000, 480_005_000 };

    /** Band-edge frequencies for the Armor 3WT checks. */
    static final int[] EDGES_3WT_HZ = { 100_000_000, 120_000_000, 130_000_000, 135_995_000,
            136_000_000, 174_000_000, 174_005_000, 399_995_000, 400_000_000, 470_000_000,
            470_005_000, 480_000_000 };

    /**
     * Queried in this order after the band-edge sweep of the extmodule checks.
     */
    static final int[] PROBES_3WT = { 0x32, 0x34 };        // 0x32 signal reading, 0x34 version

    static String bandEdgeCheck(RadioService service, Progress progress)
            throws InterruptedException {
        // Uses the general edge list.
        return bandEdgeCheck(service, progress, EDGES_HZ);
    }

    /** Band-edge check: one receive channel write (0x23) per frequency, nothing keyed;
     *  the verdict comes from which of the engine's counters for 0x23 moved. */
    static String bandEdgeCheck(RadioService service, Progress progress, int[] edgesHz)
            throws InterruptedException {
        StringBuilder text = new StringBuilder(
                "band edges (the module's answer to a receive channel write; nothing keyed):\n");
        for (int hz : edgesHz) {
            progress.step(Txt.s(R.string.device_firstrun_trial_band_edges,
                    String.format(Locale.US, "%.3f", hz / 1e6)));
            // Counters are read before the write so this answer can be told from earlier ones; a
            // missing entry counts as zero.
            RadioEngine.CommandStats tune = service.engine().stats().get(RadioEngine.CMD_SET_ANALOG);
            int answeredBefore = tune == null ? 0 : tune.answered;
            int refusedBefore = tune == null ? 0 : tune.refused;
            service.probeTune(hz);
            // Wait up to 2 s for an answer and see whether it was a refusal
            String verdict = "no answer";
            // Twenty polls 100 ms apart wait up to 2 s; the first rise in answered decides, and
            // refused rising with it marks a refusal.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                RadioEngine.CommandStats now = service.engine().stats().get(RadioEngine.CMD_SET_ANALOG);
                if (now != null && now.answered > answeredBefore) {
                    verdict = now.refused > refusedBefore ? "refused" : "accepted";
                    break;
                }
            }
            text.append(String.format(Locale.US, "  %.3f MHz: %s\n",
                    hz / 1e6, verdict));
            // 300 ms between edges so answers do not overlap.
            Thread.sleep(300);
        }
        return text.toString();
    }

    /** Whether /proc/net/tcp{,6} output shows a socket on the given local port in state
     *  0A (listening). */
    static boolean listening(String tcp, int port) {
        // The port as four uppercase hex digits after a colon: 9980 gives ":26FC".
        String hexPort = String.format(Locale.US, ":%04X", port);
        for (String line : tcp.split("\n")) {
            // In these tables field 1 is the local address and port and field 3 the state; the
            // header line fails both checks.
            String[] fields = line.trim().split("\\s+");
            if (fields.length > 3 && fields[1].toUpperCase(Locale.US).endsWith(hexPort)
                    && "0A".equalsIgnoreCase(fields[3])) return true;
        }
        return false;
    }

    /** Checks for the Armor 3WT: the extmodule daemon and its ports, the bridge MCU
     *  build and start report, the receive stream forced open, the band edges and two
     *  query commands. Nothing keyed. */
    static String armor3wtChecks(RadioService service, Progress progress)
            throws InterruptedException {
        StringBuilder text = new StringBuilder("Armor 3WT (extmodule):\n");
        // "|| true" gives an empty result, not an error, when the daemon is not running.
        String daemonPid = RootSetup.run("pidof extmodule || true").trim();
        String tcp = RootSetup.run("cat /proc/net/tcp /proc/net/tcp6 2>/dev/null");
        text.append("  extmodule: ")
                .append(daemonPid.isEmpty() ? "not running" : "running (pid " + daemonPid + ")")
                .append(", listening on 9980: ")
                .append(listening(tcp, ExtModuleLink.CMD_PORT) ? "yes" : "no")
                .append(", on 9985: ")
                .append(listening(tcp, ExtModuleLink.AUDIO_PORT) ? "yes" : "no")
                .append("\n  bridge MCU build: ");
        ModuleEngine engine = service.engine();
        // Only this engine type reports a bridge build; any other gives null, shown as no answer.
        String build = engine instanceof RadioEngine
                ? ((RadioEngine) engine).bridgeBuild()
                : null;
        text.append(build == null ? "(no answer to route 00 0x01)" : build)
                .append('\n');
        boolean mcuStarted = false;
        // Scans the whole recent log; one matching entry is enough.
        for (String entry : service.recentLog())
            if (entry.contains("the bridge reports the MCU started")) mcuStarted = true;
        text.append("  bridge MCU-started report after the daemon's MCU start: ")
                .append(mcuStarted ? "seen" : "not seen").append('\n');
        text.append("  ro.agold.extmodule.32k = '")
                .append(RootSetup.run("getprop ro.agold.extmodule.32k").trim()).append("'\n");
        // The receive stream part runs only when the service has this audio branch.
        ExtModuleAudio branch = service.extModuleAudio();
        if (branch != null) {
            progress.step(Txt.s(R.string.device_firstrun_trial_extmodule));
            // Counters are read before and the differences after 5 s of forced capture.
            long frames = branch.rxFrames(), bytes = branch.rxBytes();
            service.benchCapture(true);
            Thread.sleep(5000);
            service.benchCapture(false);
            // Example: 250 frames and 160000 bytes give 640 per frame, shown next to the size the
            // profile expects; zero frames shows "-" instead of dividing.
            long frames2 = branch.rxFrames() - frames, bytes2 = branch.rxBytes() - bytes;
            text.append(String.format(Locale.US,
                    "  receive stream forced open 5 s: %d frames, %d bytes (%s per frame; this profile expects %d at %d kHz)\n",
                    frames2, bytes2, frames2 > 0 ? String.valueOf(bytes2 / frames2) : "-",
                    branch.frameBytes, branch.rate / 1000));
        }
        text.append(bandEdgeCheck(service, progress, EDGES_3WT_HZ));
        for (int command : PROBES_3WT) {
            progress.step(Txt.s(R.string.device_firstrun_trial_command,
                    String.format(Locale.US, "0x%02X", command)));
            // The last log entry before the query marks where its answers begin
            List<String> before = service.recentLog();
            // The last log entry marks where this query's replies begin; with an empty log every
            // entry counts.
            String marker = before.isEmpty() ? null : before.get(before.size() - 1);
            try {
                // A write failure skips to the next query with the reason in the text.
                engine.writeRaw(AgoldFrames.request(0x01, command, 1));
            } catch (IOException problem) {
                text.append(String.format(Locale.US, "  0x%02X: not sent (%s)\n", command, problem.getMessage()));
                continue;
            }
            // 1.5 s for replies to reach the log.
            Thread.sleep(1500);
            List<String> after = service.recentLog();
            StringBuilder replies = new StringBuilder();
            // lastIndexOf finds the marker's latest copy; if it has dropped out of the log, -1 + 1
            // starts from the first entry.
            for (int i = marker == null ? 0 : after.lastIndexOf(marker) + 1; i < after.size(); i++) {
                String entry = after.get(i);
                // Received frames and legacy frames only, masked before they go into the report.
                if (entry.contains(" RX ") || entry.contains("legacy module frame"))
                    replies.append("\n      ").append(DeviceReport.mask(entry));
            }
            text.append(String.format(Locale.US, "  0x%02X 01 (the Armor set's %s):",
                    command, command == 0x32 ? "signal reading" : "version"))
                    .append(replies.length() == 0 ? " no answer" : replies.toString()).append('\n');
        }
        return text.toString();
    }

    /** Supervised take-over: SignalDeck brings the radio up (waiting up to 45 s), reads
     *  signal and receive audio, runs the extra checks for unverified profiles, and
     *  always hands the radio back to the stock app. Receive only. */
    private static String trialTakeOver(Context context, RadioService service,
                                        Progress progress) throws InterruptedException {
        StringBuilder yield = new StringBuilder();
        progress.step(Txt.s(R.string.device_firstrun_trial_take_over));
        // Kernel snapshot for the diff written after the hand-back.
        String kernelBefore = RootSetup.run(KMSG);
        long started = System.currentTimeMillis();
        // bringUp returns at once; the loop polls the link every 500 ms until ready, a final
        // state, or 45 s.
        service.bringUp();
        String link = service.link();
        while (System.currentTimeMillis() - started < 45000) {
            Thread.sleep(500);
            link = service.link();
            // These states end the wait early; any other link text is shown as progress.
            if ("ready".equals(link) || link.startsWith("error") || "no root".equals(link)
                    || "unsupported".equals(link)) break;
            progress.step(Txt.s(R.string.device_firstrun_trial_link, link));
        }
        long elapsed = System.currentTimeMillis() - started;
        // Elapsed time in whole seconds, rounded down.
        yield.append("result: ").append("ready".equals(link) ? "radio came up in " + elapsed / 1000 + " s"
                : "did not come up (" + link + " after " + elapsed / 1000 + " s)").append('\n');
        if ("ready".equals(link)) {
            // Unverified profiles listen on the profile's test frequency, squelch open
            // and monitor on.
            if (!service.profile().verified) {
                long listenHz = service.profile().listenTestHz();
                // Up to two trailing zeros are removed: 446100000 Hz gives "446.100", while
                // 446006250 gives "446.00625" unchanged.
                String frequencyText = String.format(Locale.US, "%.5f",
                        listenHz / 1e6).replaceAll("0{1,2}$", "");
                progress.step(Txt.s(R.string.device_firstrun_trial_listening, frequencyText));
                service.listenTest((int) listenHz,
                        Txt.s(R.string.device_firstrun_listen_channel, frequencyText));
                // 3 s for the tune, then monitor on and 1.5 s more before reading.
                Thread.sleep(3000);
                service.setMonitor(true);
                Thread.sleep(1500);
                yield.append("tuned ").append(frequencyText)
                        .append(" MHz analog, squelch open and monitor on (receive only)\n");
            }
            progress.step(Txt.s(R.string.device_firstrun_trial_reading));
            File savedTo = DeviceReport.newestDir();
            // 5 s of raw receive audio, then five signal readings
            StringBuilder readings = new StringBuilder();
            // Without a report folder the capture is skipped and the text says so.
            File rawCapture = savedTo != null ? new File(savedTo, "rx_audio_raw.bin") : null;
            // Bench capture is switched on only around the 5 s capture.
            service.benchCapture(true);
            String captureResult = rawCapture != null
                    ? service.captureRxAudio(rawCapture, 5000) : "no report folder";
            service.benchCapture(false);
            // Five readings 1.2 s apart; -999 in the list means no answer.
            for (int i = 0; i < 5; i++) {
                service.pollRssiMeasure();
                Thread.sleep(1200);
                readings.append(service.lastRssi()).append(' ');
            }
            Thread.sleep(1000);
            yield.append("RSSI readings (dBm, -999 = no answer): ").append(readings.toString().trim()).append('\n')
                    .append("receive audio: ").append(captureResult).append('\n')
                    .append("received audio bytes so far: ").append(service.rxAudioBytes()).append('\n');
            // The first received bytes, when any, are saved and the first 64 shown in hex.
            byte[] head = service.rxAudioHead();
            if (head != null && head.length > 0 && savedTo != null) {
                try (FileOutputStream out = new FileOutputStream(new File(savedTo, "rx_audio_first.bin"))) {
                    out.write(head);
                } catch (IOException problem) {
                    yield.append("could not save the first bytes: ").append(problem).append('\n');
                }
                StringBuilder shown = new StringBuilder();
                for (int i = 0; i < Math.min(64, head.length); i++)
                    shown.append(String.format(Locale.US, "%02x ", head[i] & 0xff));
                yield.append("first ").append(head.length)
                        .append(" bytes saved to rx_audio_first.bin; they start: ")
                        .append(shown.toString().trim()).append('\n');
            }
            // Turns monitor off on unverified profiles, where it was turned on above.
            if (!service.profile().verified) service.setMonitor(false);
            // Profiles on the legacy protocol get the extmodule checks, then are retuned to
            // 446.00625 MHz, since the band-edge sweep left another frequency.
            if (!service.profile().verified && "agold-legacy".equals(service.profile().protocol)) {
                yield.append(armor3wtChecks(service, progress));
                service.listenTest(446_006_250, Txt.s(R.string.device_firstrun_listen_channel,
                        "446.00625"));
                Thread.sleep(1500);
            }
            // Unverified mcu68 profiles: squelch, level, settling and band-edge checks
            if (!service.profile().verified && "mcu68".equals(service.profile().protocol)) {
                // Squelch first, which leaves monitor off, then level, settle and band edges; they
                // change the tuning, so the final listenTest retunes.
                yield.append(squelchCheck(service, progress));
                yield.append(levelCheck(service, savedTo, progress));
                yield.append(settleCheck(service, progress));
                yield.append(bandEdgeCheck(service, progress));
                service.listenTest(446_006_250, Txt.s(R.string.device_firstrun_listen_channel,
                        "446.00625"));
                Thread.sleep(1500);
            }
            // An empty version string means the module did not answer the version query.
            yield.append("module version: ")
                    .append(service.moduleVersion().isEmpty() ? "(no answer to 0x34)" : service.moduleVersion())
                    .append('\n');
            // Port opening and module boot lines from SignalDeck's log
            for (String entry : service.recentLog())
                if (entry.contains("UART ") && entry.contains(" open") || entry.contains("module booted")
                        || entry.contains("no boot banner"))
                    yield.append("  ").append(DeviceReport.mask(entry)).append('\n');
            // Only commands the profile does not list for the stock app; empty when either input
            // is missing.
            String usage = unusedCommands(service.profile().stockCommands,
                    service.engine().stats());
            if (!usage.isEmpty())
                yield.append("commands the stock app does not use (sent / answered / refused):\n")
                        .append(usage);
        }
        // Always: hand the radio back to the stock app
        progress.step(Txt.s(R.string.device_firstrun_trial_hand_back));
        // The hand-back runs whether or not the radio came up.
        service.shutDown(true);
        Thread.sleep(3000);
        // On agold profiles, wait up to 30 s for the stock app to be enabled again
        for (int i = 0; i < 30 && "agold".equals(service.profile().protocol)
                && !RootSetup.stockAppEnabled(service.profile()); i++)
            Thread.sleep(1000);
        // The trial time counts from before bringUp, so it includes the hand-back waits.
        yield.append("handed back; stock app enabled: ").append(RootSetup.stockAppEnabled(service.profile()))
                .append("\nradio driver kernel messages during the trial:\n")
                .append(newLines(kernelBefore, RootSetup.run(KMSG)))
                .append(String.format(Locale.US, "(trial ran %d s)\n", (System.currentTimeMillis() - started) / 1000));
        return yield.toString();
    }

    /** Force-stops the app up to four times, until it no longer runs. */
    static String stopFully(String pkg) throws InterruptedException {
        // Each attempt waits 1.5 s before checking, so four attempts take about 6 s at worst.
        for (int attempt = 1; attempt <= 4; attempt++) {
            RootSetup.run("am force-stop " + pkg);
            Thread.sleep(1500);
            if (RootSetup.run("pidof " + pkg + " || true").replaceAll("[^0-9]", "").isEmpty())
                return "stopped" + (attempt > 1 ? " (after " + attempt + " tries: it restarted itself)" : "");
        }
        // The remaining pid is quoted so the summary shows which process survived.
        return "still running after 4 force-stops: "
                + RootSetup.run("pidof " + pkg + " || true").trim();
    }

    /** Non-blank lines in {@code after} that are not in {@code before}. */
    private static String newLines(String before, String after) {
        // Lines present before count as old even when they appear again after.
        HashSet<String> seen = new HashSet<>(Arrays.asList(before.split("\n")));
        StringBuilder found = new StringBuilder();
        for (String line : after.split("\n"))
            if (!line.trim().isEmpty() && !seen.contains(line)) found.append("  ").append(line).append('\n');
        // "(none)" keeps the section from being empty.
        return found.length() == 0 ? "  (none)\n" : found.toString();
    }

}
