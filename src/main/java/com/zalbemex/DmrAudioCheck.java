/*
 * Runs a two-part receive-audio self-test against a RadioService and turns the measurements into a
 * plain-text report. run() fills one Facts object step by step: phone and system details, the
 * profile and audio backend, and the channel. On an analog channel it then holds MON for 10 s and
 * tests whether the squelch closes afterwards. Next it listens for the given number of seconds,
 * sampling the signal and audio byte counters once per second. Finally it replays the service's
 * events since the start. verdict() reads only Facts, so the report's first section is derived
 * purely from what run() measured, and the detail sections and logs follow it.
 */
package com.zalbemex;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/** Self-test that finds why a phone's receive audio might not work. On analog
 *  channels it first holds the squelch open (MON) for 10 seconds, so even with
 *  no station on the air it shows whether the audio path delivers anything;
 *  then it listens with normal squelch, keeping a timestamped event list, the
 *  signal of each second and the level of the delivered audio. The result is
 *  a ready-to-send report. */
public final class DmrAudioCheck {
    /**
     * Everything here is static; the private constructor keeps the class from being instantiated.
     */
    private DmrAudioCheck() {}

    /** Facts gathered during the run; verdict() derives the beginner's verdict
     *  from them. */
    public static final class Facts {
        public boolean classMissing;   // PrizeTinyService framework class not found
        public boolean directAudio;    // SignalDeck reads the sound card itself (no-tiny ROMs)
        public boolean directKnown;    // the active profile takes a stance on direct audio
        public boolean uartPcm;        // audio arrives as PCM over the radio's serial port
        public String pcmPort = "";    // the audio serial device named in the audio start result
        public boolean binderPresent;  // a "tiny" binder service is listed (root only)
        public boolean daemonRunning;  // a "tiny" process is running (root only)
        public boolean notReady;       // radio still starting/restarting when the check ran
        public boolean receivedAnything; // at least one reception
        public int receptions;         // receptions seen (start events or receiving seconds)
        public int callerReports;      // caller-ID reports seen (digital)
        public int callsOutsideList;   // group calls to targets the channel's RX lists don't contain
        /**
         * Audio bytes counted only in seconds that were receiving or that followed a receiving
         * second; stays 0 when nothing was received.
         */
        public long pcmDuringCalls;
        /**
         * All audio bytes delivered over the whole listening part, receiving or not.
         */
        public long pcmTotal;
        public double rms = -1;       // -1 = nothing recorded
        public boolean muted;          // SignalDeck's receive audio is muted
        public boolean mediaMode;      // media mode
        /**
         * Starts true so that, if run() never reads the service, verdict() does not report the
         * audio as switched off.
         */
        public boolean rxAudioOn = true;
        public boolean digitalChannel; // false = analog FM channel (MON test applies)
        public boolean monTested;      // the MON test ran (analog channel)
        public long monPcm;            // audio bytes during the MON test's 10 s
        public double monRms = -1;     // level during the MON test
        public long monAckMs = -1;     // ms until the radio acknowledged MON; -1 = not acknowledged
        public boolean monUnanswered;  // MON was sent but never acknowledged
        public boolean monRefused;     // radio answered the MON request with a refusal
        public boolean squelchStuck;   // still receiving with no signal after MON off
        /**
         * Stays -1 unless the stuck-squelch test ran; run() sets 0 first and raises it to the
         * attempt number that closed the squelch.
         */
        public int closedBy = -1;      // fix that closed it: 0 = none, 1 = channel re-send, 2 = monitor value 0
        // beginner-relevant phone facts (for the verdict's "check this" steps)
        public int musicVolume = -1, musicMax = -1; // -1 = unknown
        public String output = "";     // "Bluetooth", "speaker, wired headset", …
        public String audioError;      // start error of the receive audio, if any
    }

    /** Where the receive audio comes from on this phone. */
    static String source(Facts f) {
        // The checks run in a fixed order: the serial port wins over direct sound-card reading,
        // which wins over the audio service. The port name is appended only when run() extracted
        // one, for example " (/dev/ttyS1)".
        return f.uartPcm ? "the radio's audio serial port" + (f.pcmPort.isEmpty() ? "" : " (" + f.pcmPort + ")")
                : f.directAudio ? "the phone's sound card (read directly, this ROM has no radio audio service)"
                : "the phone's radio audio service";
    }

    /** The start of the blockage chain below Android. */
    static String below(Facts f) {
        // Uses the same priority order as source(), so the two sentences verdict() joins always
        // describe the same path.
        return f.uartPcm ? "The radio module is not sending audio on its audio serial port"
                : f.directAudio ? "The sound card path (SignalDeck's sdalsa helper, through root) is not delivering"
                : "The audio path below Android (the tinyservice/tinyserver daemon) is not delivering";
    }

    /** The beginner's verdict, derived from the measured facts. Pure. */
    public static List<String> verdict(Facts r) {
        // Each blocking cause adds one sentence and returns at once, so the first match decides
        // the verdict. Non-blocking findings, such as a passing MON test, calls outside the list
        // or a stuck squelch, accumulate and checking continues.
        List<String> v = new ArrayList<>();
        // A radio that was not ready makes every later fact meaningless, so this check comes
        // before all others.
        if (r.notReady) {
            v.add("The radio was still starting up (or being restarted) when the check ran, so nothing could be measured. Run the check again once the intercom says READY.");
            return v;
        }
        // The absent framework class matters only when neither the serial port nor direct reading
        // is active. With a profile that takes a stance on direct audio, direct reading was
        // expected but directAudio is false, so it is reported as not started.
        if (r.classMissing && !r.uartPcm && !r.directAudio && r.directKnown) {
            v.add("This ROM does not have Ulefone's PrizeTinyService framework class, so SignalDeck reads the radio audio straight from the phone's sound card instead, through root. That did not start"
                    + (r.audioError != null ? ": " + r.audioError : "")
                    + ". Check that SignalDeck has root access in Magisk, then run this check again; if it still fails, please send this report.");
            return v;
        }
        // Same absent class, but the profile says nothing about direct audio. The extra sentence
        // depends on the root-only findings: binder first, then daemon, then neither.
        if (r.classMissing && !r.uartPcm && !r.directAudio) {
            v.add("This ROM does not have Ulefone's PrizeTinyService framework class, which carries the radio's receive audio on this phone. SignalDeck (and the stock app) can't get any receive audio on it, analog and DMR alike. On a custom ROM or GSI: a Magisk module that adds Ulefone's audio service and its PrizeTinyService library, taken from the phone's stock firmware, brings it back (SignalDeck already asks Android for that library); then reboot and run this check again."
                    + (r.binderPresent
                        ? " The vendor audio service itself is still running (binder \"tinyservice\"), so the audio exists below Android: support for this ROM means talking to that service directly. Please send this report."
                        : (r.daemonRunning ? " The vendor audio daemon is running."
                                           : " The vendor audio service is not running either. Please send this report.")));
            return v;
        }
        // Any other start error of the receive audio ends the verdict here, before MON or
        // reception results are read.
        if (r.audioError != null) {
            v.add("Receive audio did not start: " + r.audioError + ". Please send this report.");
            return v;
        }
        // Chooses the noun used in the reception sentences: "call" for DMR, "reception" for analog
        // FM.
        String what = r.digitalChannel ? "call" : "reception";
        if (r.monTested) {
            // A refusal is tested separately below, so an unanswered and also refused MON falls
            // through to the refusal message.
            if (r.monPcm == 0 && r.monUnanswered && !r.monRefused) {
                v.add("The radio did not answer the MON command (SignalDeck sent it four times)"
                        + ", so the squelch stayed closed for the first part and nothing could be measured there."
                        + (r.pcmDuringCalls > 0 ? " Receptions in the second part did bring audio, so receive audio works on this phone: only MON did not switch on." : "")
                        + " Run the check again after a few seconds on the channel; please send this report if MON keeps failing.");
                return v;
            }
            if (r.monPcm == 0 && r.monRefused) {
                v.add("The radio refused to switch MON on (it answered the request with a refusal, also after three retries)"
                        + ", so the squelch never opened for the first part."
                        + " This happens right after many quick channel changes: wait a few seconds on the channel and run the check again."
                        + " Please send this report if it keeps happening.");
                return v;
            }
            // MON was acknowledged or already on, yet zero bytes arrived during the 10 s, so the
            // path below Android is blamed.
            if (r.monPcm == 0) {
                v.add("With the squelch held open (MON) for 10 seconds, no audio at all arrived from " + source(r) + "."
                        + " " + below(r) + ", so nothing can be heard on any channel."
                        + " Please send this report.");
                return v;
            }
            // The check monRms >= 0 skips the unrecorded value -1. For example, a level of 12 is
            // reported as silent, while 30 or more counts as the noise an open squelch should
            // produce.
            if (r.monRms >= 0 && r.monRms < 30) {
                v.add(String.format(Locale.US,
                        "With the squelch held open (MON) audio arrived but it was silent (level %.0f): receiver noise should be loud. "
                        + (r.uartPcm ? "The radio module is sending silence on its audio serial port. "
                            : "The radio's audio output is not reaching the audio service (muted or routed elsewhere below Android). ")
                        + "Please send this report.", r.monRms));
                return v;
            }
            // A passing MON test adds this line and does not return, so the stuck-squelch note and
            // the later checks can still follow it.
            v.add(String.format(Locale.US,
                    "The audio path works: with the squelch held open, the radio's noise arrived (level %.0f).", r.monRms));
            // closedBy selects the message: 1 and 2 name the close attempt that worked, and any
            // other value means neither did.
            if (r.squelchStuck) {
                v.add(r.closedBy == 1
                        ? "After MON was switched off the squelch stayed open with no signal; re-sending the channel, monitor off and squelch the way the stock app does closed it. Please send this report: it tells us how to fix this phone."
                        : r.closedBy == 2
                        ? "After MON was switched off the squelch stayed open with no signal; monitor value 0 closed it. Please send this report: it tells us how to fix this phone."
                        : "After MON was switched off the squelch stayed open with no signal, and neither fix closed it. Please send this report.");
            }
        }
        // No reception was counted, either from start events or from receiving seconds in the
        // per-second poll.
        if (r.receptions == 0) {
            if (r.digitalChannel) {
                v.add("The radio never reported a call in this minute. Either nobody transmitted, or the calls don't match this channel: colour code, timeslot, or a talkgroup that is not in the channel's RX group list (the radio drops calls to talkgroups outside the list before they reach the app). Ask someone to key up on the talkgroup and run the check again, and check the channel's RX list.");
            } else {
                v.add("No signal opened the squelch in this minute. Choose a channel with a station on the air (a NOAA weather channel always has one) and run the check again.");
            }
            // Digital channels and runs without the MON test stop here, because no received audio
            // is left to judge playback by.
            if (!r.monTested || r.digitalChannel) return v;
            // analog with MON: the audio path was proven, so the playback checks follow
        } else {
            // This is informational only; the remaining checks still run after it.
            if (r.callsOutsideList > 0) {
                v.add(r.callsOutsideList + " call(s) were to a target that is not in this channel's RX list or call number (they got through as private or all calls).");
            }
            // Receptions were seen, but the byte counter did not move during them. The serial-port
            // path gets a plain period, while the other paths get " on this ROM.".
            if (r.pcmDuringCalls == 0) {
                v.add("The radio received " + r.receptions + " " + what + "(s), but no audio arrived from "
                        + source(r) + " while they were on. "
                        + below(r) + (r.uartPcm ? "." : " on this ROM.")
                        + " Please send this report.");
                return v;
            }
            // The level comes from the part 2 recorder, and -1 (nothing recorded) skips this test.
            // For example, rms 5 during two DMR calls gives "Audio arrived during the calls but it
            // is silent (level 5)".
            if (r.rms >= 0 && r.rms < 30) {
                v.add(String.format(Locale.US,
                        "Audio arrived during the %ss but it is silent (level %.0f). ", what, r.rms)
                        + (r.digitalChannel ? "The radio passed the calls on without voice: often a colour-code or slot mismatch on the radio side, or an encrypted call. " : "")
                        + "Please send this report.");
                return v;
            }
        }
        // Audio reached the app but was held back inside it, so phone-side playback checks would
        // be pointless.
        if (r.muted || !r.rxAudioOn) {
            v.add("Audio arrived, but SignalDeck's receive audio is muted or off (the media or car mode, or the speaker switched off).");
            return v;
        }
        // Only an exact 0 triggers this; the unknown value -1 falls through to the final sentence.
        if (r.musicVolume == 0) {
            v.add("Audio arrived, but the phone's media volume is 0. Turn it up.");
            return v;
        }
        // Prefers the part 2 level and falls back to the MON level. When both are -1 the sentence
        // says "not measured".
        double shown = r.rms >= 0 ? r.rms : r.monRms;
        // With output "speaker, Bluetooth" and level 42 this gives "Audio arrived (level 42) and
        // was played to speaker, Bluetooth. If nothing is heard, check where the phone plays media
        // (a Bluetooth device is connected) and the media volume."
        v.add(String.format(Locale.US,
                "Audio arrived (level %s) and was played%s. If nothing is heard, check where the phone plays media%s and the media volume.",
                shown < 0 ? "not measured" : String.format(Locale.US, "%.0f", shown),
                r.output.isEmpty() ? "" : " to " + r.output,
                r.output.contains("Bluetooth") ? " (a Bluetooth device is connected)" : ""));
        return v;
    }

    /** Shows the first three digits of a caller id and masks up to four more. */
    static String maskId(int id) {
        // The length counts every character of the decimal text, including a minus sign.
        String s = String.valueOf(id);
        // Digits beyond the seventh are dropped. For example, 2345678 gives "234xxxx", 23456 gives
        // "234xx", 1234567890 gives "123xxxx" and 123 stays "123".
        return s.length() > 3 ? s.substring(0, 3) + "xxxx".substring(0, Math.min(4, s.length() - 3)) : s;
    }

    /** Runs the check and returns a ready-to-send report. Blocks; call it from a worker thread. */
    @SneakyThrows
    public static String run(Context context, RadioService service, int seconds, FirstRunCheck.Progress progress) throws InterruptedException {
        // The Facts object is filled in order: system, app state, channel, MON test and listening.
        // The event replay comes last and also adjusts receptions.
        Facts r = new Facts();
        // Root is checked once. It gates the binder, process, SELinux and jar probes here and the
        // system log section at the end.
        boolean root = RootSetup.haveRoot();

        progress.step("Checking the phone's system and audio service…");
        StringBuilder sys = new StringBuilder();
        sys.append("system:\n");
        sys.append("  model ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(" · Android ").append(Build.VERSION.RELEASE).append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
        sys.append("  build ").append(DeviceReport.getprop("ro.build.display.id")).append(" · ").append(Build.FINGERPRINT).append("\n");
        sys.append("  system image ").append(DeviceReport.getprop("ro.product.system.name")).append(" / ")
                .append(DeviceReport.getprop("ro.system.build.fingerprint")).append("\n");
        sys.append("  vendor image ").append(DeviceReport.getprop("ro.vendor.build.fingerprint")).append("\n");
        sys.append("  security patch ").append(Build.VERSION.SECURITY_PATCH)
                .append(" · build type ").append(Build.TYPE).append('/').append(Build.TAGS).append("\n");
        // Without a profile, the audio path is inferred by comparing the backend name with
        // "UartPcmAudio".
        r.uartPcm = service.profile() != null
            ? service.profile().audio == DeviceProfile.Audio.UART_PCM
            : "UartPcmAudio".equals(service.audioBackendName());
        // directKnown is true only when a profile exists and its directAudio setting is not null.
        r.directKnown = service.profile() != null && service.profile().directAudio != null;
        // A check run on a radio that is just (re)starting sees everything "dead".
        // Give the radio 30 s to come up; if it is still not there, the minute
        // would prove nothing.
        for (int i = 0; i < 30 && !service.isReady(); i++) {
            // The countdown shown runs from 30 down to 1, one step per second, and ends early as
            // soon as the service reports ready.
            progress.step("Waiting for the radio to be ready (" + (30 - i) + " s)…");
            Thread.sleep(1000);
        }
        // Readiness is read again after the wait, so a radio that came up on the last second still
        // counts as ready.
        r.notReady = !service.isReady();
        // This is read after the wait, since the service decides on direct audio only once it is
        // running.
        r.directAudio = service.directAudio();
        if (r.uartPcm) {
            // Takes the first whitespace-free token starting with /dev/ from the start result.
            // String.valueOf turns a null result into "null", which does not match, so pcmPort
            // stays empty.
            Matcher m = Pattern.compile("(/dev/\\S+)")
                .matcher(String.valueOf(service.audioStartResult()));
            if (m.find()) r.pcmPort = m.group(1);
        }
        try {
            // Catching Throwable means any failure to load the class, not only
            // ClassNotFoundException, marks it as absent; the report names the exception type.
            Class.forName("android.os.PrizeTinyService");
            sys.append("  framework class android.os.PrizeTinyService: present\n");
        } catch (Throwable t) {
            r.classMissing = true;
            sys.append("  framework class android.os.PrizeTinyService: MISSING (")
                    .append(t.getClass().getSimpleName()).append(")")
               .append(r.uartPcm ? " (not used on this phone: its audio comes over the radio's audio serial port)" : (r.directAudio ? " (SignalDeck reads the sound card directly)" : ""))
               .append("\n");
        }
        if (root) {
            // The trailing "; true" makes the command succeed even when grep matches nothing. Only
            // lines containing "tiny" set binderPresent; "prize"-only matches are listed but do
            // not count.
            String bin = RootSetup.run("service list 2>/dev/null | grep -i -E 'tiny|prize' ; true");
            // The output is lowercased first, so the match ignores case just as grep -i did.
            r.binderPresent = bin.toLowerCase(Locale.US).contains("tiny");
            sys.append("  binder services: ").append(bin.trim().isEmpty() ? "(none matching tiny/prize)"
                : bin.trim().replace("\n", "\n    ")).append("\n");
            // Same pattern as the binder probe: the listing goes into the report, and any "tiny"
            // match marks the daemon as running.
            String ps = RootSetup.run("ps -A -o PID,USER,NAME 2>/dev/null | grep -i tiny ; true");
            r.daemonRunning = ps.toLowerCase(Locale.US).contains("tiny");
            sys.append("  processes: ").append(ps.trim().isEmpty() ? "(no tiny* process)"
                : ps.trim().replace("\n", "\n    ")).append("\n");
            sys.append("  SELinux ").append(RootSetup.run("getenforce").trim())
                .append(" · su ").append(RootSetup.run("su -v 2>/dev/null; true").trim()).append("\n");
            // tr joins the matching jar names onto one line separated by spaces.
            sys.append("  vendor framework jars: ")
                .append(RootSetup.run("ls /system/framework /system_ext/framework /product/framework 2>/dev/null | grep -i -E 'prize|tiny|mediatek-framework' | tr '\\n' ' '; true").trim())
                .append('\n');
        } else {
            sys.append("  (no root: the binder service and process checks were skipped)\n");
        }

        // The start error is stored before the app section is built, so the report line and
        // verdict() see the same value.
        r.audioError = service.audioError();
        StringBuilder app = new StringBuilder();
        app.append("SignalDeck:\n");
        DeviceProfile profile = service.profile();
        // A null profile prints "(none)" and never "(untested)"; a present but unverified profile
        // gets the "(untested)" suffix.
        app.append("  link ").append(service.link()).append(" · profile ").append(profile == null ? "(none)" : profile.name)
                .append(profile == null || profile.verified ? "" : " (untested)").append("\n");
        app.append("  receive audio: backend ").append(service.audioBackendName())
                .append(", start ").append(service.audioStartResult() == null ? "(not started)" : service.audioStartResult())
                .append(r.audioError == null ? "" : ", ERROR " + r.audioError).append("\n");
        r.muted = service.isMuted();
        r.mediaMode = service.inMediaMode();
        r.rxAudioOn = service.rxAudioOn();
        app.append("  receive audio on ").append(r.rxAudioOn).append(", muted ").append(r.muted)
                .append(", media mode ").append(r.mediaMode).append("\n");
        // Audio manager failures are written into the report instead of aborting the run.
        // musicVolume then stays -1, and verdict() treats -1 as unknown.
        try {
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            r.musicVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
            r.musicMax = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            StringBuilder outs = new StringBuilder();
            AudioDeviceInfo[] devs =
                    am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            // Output devices are reduced to four labels, each added once. SCO and A2DP both become
            // "Bluetooth", and types without a label are ignored.
            for (AudioDeviceInfo d : devs) {
                String label = null;
                switch (d.getType()) {
                    case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: label = "Bluetooth"; break;
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES: label = "wired headset"; break;
                    case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: label = "speaker"; break;
                    case AudioDeviceInfo.TYPE_USB_HEADSET:
                    case AudioDeviceInfo.TYPE_USB_DEVICE: label = "USB audio"; break;
                    default: break;
                }
                // indexOf on the builder keeps duplicates out, for example two USB device entries
                // give a single "USB audio".
                if (label != null && outs.indexOf(label) < 0) {
                    if (outs.length() > 0) outs.append(", ");
                    outs.append(label);
                }
            }
            r.output = outs.toString();
            app.append("  media volume ").append(r.musicVolume).append('/').append(r.musicMax)
                    .append(" · outputs ").append(r.output.isEmpty() ? "?" : r.output)
                    .append(am.isBluetoothA2dpOn() ? " · Bluetooth media on" : "")
                    .append("\n");
        } catch (Throwable t) {
            app.append("  audio manager: ").append(t).append('\n');
        }

        // With no channel, digitalChannel stays false, but the MON test is still skipped because
        // it requires ch to be non-null.
        ChannelStore.Channel ch = service.current();
        StringBuilder chLine = new StringBuilder();
        chLine.append("channel:\n");
        // Holds the RX group list plus the transmit contact; group calls to any other target are
        // counted as outside the list later.
        Set<Integer> liveGroups = new HashSet<>();
        if (ch == null) {
            chLine.append("  (none selected)\n");
        } else {
            r.digitalChannel = ch.isDigital();
            chLine.append(String.format(Locale.US, "  %s · %s MHz rx / %s tx · %s\n",
                    ch.name, ch.freqText(ch.rxFreq), ch.freqText(ch.txFreq), ch.isDigital() ? "DMR" : "analog FM"));
            if (ch.isDigital()) {
                StringBuilder grp = new StringBuilder();
                for (int tg : ch.groups) { liveGroups.add(tg); grp.append(grp.length() > 0 ? "," : "").append(tg); }
                // A transmit contact of 0 or less is not added to the set.
                if (ch.txContact > 0) liveGroups.add(ch.txContact);
                // Slots are stored from 0 and printed from 1. contactType 0 prints "private", 1
                // prints "group" and any other value prints "all".
                chLine.append(String.format(Locale.US,
                        "  colour code %d · timeslot in %d / out %d · call %s %d · RX group list [%s] · encryption %s\n",
                        ch.cc, ch.inSlot + 1, ch.outSlot + 1,
                        ch.contactType == 0 ? "private" : ch.contactType == 1 ? "group" : "all", ch.txContact, grp,
                        ch.encryptSw == 1 ? "on" : "off"));
            }
        }

        // ---- part 1 (analog channels): open the squelch with MON for 10 s to
        // prove the audio path, even with no station on the air.
        String monLevel = "";
        StringBuilder monTail = new StringBuilder();
        // Part 1 runs only for a selected analog channel on a ready radio; otherwise monTested
        // stays false and verdict() skips all MON checks.
        if (ch != null && !ch.isDigital() && service.isReady()) {
            r.monTested = true;
            // If MON was already on, it is neither switched on nor waited for, and it is left on
            // afterwards. Only MON switched on here is switched off again.
            boolean monWasOn = service.monitorOn();
            File mf = new File(context.getCacheDir(), "audio_check_static.wav");
            ClipRecorder mc = null;
            try {
                // Wait up to 6 s for the radio to acknowledge MON.
                long monSentAt = System.currentTimeMillis();
                if (!monWasOn) service.setMonitor(true);
                // Polls every 100 ms for at most 6000 ms. The loop is skipped entirely when MON
                // was already on.
                while (!monWasOn && service.monAckAt() < monSentAt
                        && System.currentTimeMillis() - monSentAt < 6000) {
                    Thread.sleep(100);
                }
                // Example: sent at t and acknowledged at t+350 gives 350. With MON already on
                // there is normally no new acknowledgement, so the value is -1, but monUnanswered
                // stays false.
                r.monAckMs = service.monAckAt() >= monSentAt
                    ? service.monAckAt() - monSentAt : -1;
                r.monUnanswered = !monWasOn && r.monAckMs < 0;
                // An 800 ms pause comes before the recorder starts and the byte counter is read.
                Thread.sleep(800);
                // The test always runs the full 10 s; an unacknowledged MON is
                // reported as a finding, not an abort.
                try {
                    // A recorder that fails to start leaves mc null. The 10 s still run, and
                    // monRms stays -1, which verdict() treats as unmeasured.
                    mc = new ClipRecorder(mf, 10000);
                    service.recordClip(mc, false);
                } catch (Throwable ignore) {}
                long before = service.rxAudioBytes();
                long end = System.currentTimeMillis() + 10000;
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(1000);
                    // The elapsed seconds are counted from end minus 10000, which is the moment
                    // the 10 s began, so the display runs from 1 to about 10.
                    progress.step(String.format(Locale.US,
                            "Part 1 of 2: squelch held open (MON), %d of 10 s"
                                    + ": the speaker should hiss (receiver noise) or play a station.",
                            (System.currentTimeMillis() - (end - 10000)) / 1000));
                }
                // The difference of the service's byte counter over the 10 s; 0 means nothing at
                // all was delivered.
                r.monPcm = service.rxAudioBytes() - before;
                // the radio may have answered the MON request with a refusal
                r.monRefused = service.monRefusedAt() >= monSentAt;
            } catch (Throwable t) {
                // On any failure the same cleanup as the normal path runs, stopping the clip,
                // deleting the file and switching off MON this check switched on, before the error
                // is rethrown.
                if (mc != null) { service.recordClip(null, false); mc.finish(); monLevel = mc.stats(); r.monRms = mc.rms(); }
                mf.delete();
                if (!monWasOn) service.setMonitor(false);
                throw t;
            }
            // The clip is detached from the service before finish(), and stats() and rms() are
            // read only after finish().
            if (mc != null) {
                service.recordClip(null, false); mc.finish();
                monLevel = mc.stats(); r.monRms = mc.rms();
            }
            mf.delete();
            if (!monWasOn) service.setMonitor(false);
            // MON off: does the squelch close?
            Thread.sleep(2000);
            // A fresh signal reading is requested, followed by a 600 ms wait for it to arrive,
            // before receiving state and signal are judged.
            service.pollRssiMeasure();
            Thread.sleep(600);
            // Stuck means the radio still reports receiving while lastRssi is above -999 and at or
            // below -100 dBm. A stronger signal is taken as a real station.
            if (service.mcuReceiving() && service.lastRssi() > -999 && service.lastRssi() <= -100) {
                r.squelchStuck = true;
                r.closedBy = 0;
                // Try the two fixes one after another and report which one closed it.
                for (int attempt = 1; attempt <= 2 && r.closedBy == 0; attempt++) {
                    progress.step("The squelch stayed open with no signal: trying fix " + attempt + " of 2 (receive only)…");
                    String how = service.squelchCloseAttempt(attempt);
                    Thread.sleep(2500);
                    service.pollRssiMeasure();
                    Thread.sleep(600);
                    // Each attempt is judged only by whether the radio stopped receiving after 2.5
                    // s plus a fresh signal poll.
                    boolean closed = !service.mcuReceiving();
                    monTail.append(String.format(Locale.US, "  fix %d: sent %s → %s (signal %d dBm)\n",
                            attempt, how, closed ? "squelch CLOSED" : "still open", service.lastRssi()));
                    if (closed) r.closedBy = attempt;
                }
            } else {
                // Not receiving means the squelch closed. Receiving with a stronger signal means
                // the result could not be judged, and only a note is added.
                monTail.append(service.mcuReceiving()
                        ? String.format(Locale.US, "  receiving after MON off with a signal of %d dBm: a station is on the air, so whether the squelch closes could not be judged\n", service.lastRssi())
                        : "  squelch closed after MON off (as it should)\n");
            }
        }

        // ---- part 2: listening with the normal squelch.
        File clip = new File(context.getCacheDir(), "dmr_check.wav");
        ClipRecorder rec = null;
        // A recorder that fails to start leaves rec null, so level2 stays empty and rms stays -1
        // while the byte counts are still taken.
        try { rec = new ClipRecorder(clip, seconds * 1000); service.recordClip(rec, true); } catch (Throwable ignore) {}

        // This start time anchors the loop, the event offsets and the logcat start time.
        long start = System.currentTimeMillis();
        long pcm0 = service.rxAudioBytes();
        StringBuilder rssi = new StringBuilder();
        // A reception already under way when listening starts is counted here once, and the event
        // list notes it at +0.0 s.
        boolean wasRx = service.rxActive(), receivedSec = wasRx;
        if (wasRx) { r.receptions++; }
        int second = 0;
        long lastSample = pcm0;
        // Each pass requests a signal reading, waits 1 s, then samples receiving state and the
        // byte counter once.
        while (System.currentTimeMillis() - start < seconds * 1000L) {
            service.pollRssiMeasure();
            Thread.sleep(1000);
            boolean rx = service.rxActive();
            long now = service.rxAudioBytes();
            // count the bytes of this second if it or the second before was receiving
            if (rx || receivedSec) r.pcmDuringCalls += Math.max(0, now - lastSample);
            lastSample = now;
            // The elapsed second is computed from the clock, not from loop passes, so a slow pass
            // cannot make the display lag behind.
            second = (int) ((System.currentTimeMillis() - start) / 1000);
            receivedSec = rx;
            int lvl = service.lastRssi();
            // Each second adds a token such as "-87*" (receiving) or "-120" (not); rxSeconds()
            // later counts the starred tokens.
            rssi.append(lvl).append(rx ? "*" : "").append(' ');
            progress.step(String.format(Locale.US, "%s on %s: %d of %d s · receiving %d s.\n%s",
                    r.monTested ? "Part 2 of 2: normal squelch" : "Listening", ch == null ? "the channel" : ch.name, Math.min(second, seconds), seconds,
                    rxSeconds(rssi), ch != null && ch.isDigital() ? "Ask someone to talk on the talkgroup now." : "A station on the air opens the squelch (NOAA weather always has one)."));
        }
        // The total covers the whole listening part; pcmDuringCalls above is the subset counted in
        // receiving seconds.
        r.pcmTotal = service.rxAudioBytes() - pcm0;
        String level2 = "";
        if (rec != null) {
            service.recordClip(null, false);
            rec.finish();
            level2 = rec.stats();
            r.rms = rec.rms();
        }
        clip.delete();

        // ---- event list ----
        StringBuilder events = new StringBuilder("events (time, reception start/stop, caller reports; audio bytes so far):\n");
        if (wasRx) events.append("  +  0.0 s already receiving when the minute started\n");
        long pcmRunning = pcm0;
        // Only events with timestamps from start onward are replayed, with offsets shown in
        // seconds to one decimal.
        for (RadioService.DmrEvent e : service.dmrEventsSince(start)) {
            String tag = String.format(Locale.US, "  +%5.1f s ", (e.ts - start) / 1000.0);
            // Each start event adds to receptions, on top of the one counted for a reception
            // already running at start.
            if ("start".equals(e.kind)) { r.receptions++; events.append(tag).append("reception start\n"); }
            else if ("stop".equals(e.kind)) {
                // A stop event carries the service's cumulative byte count, so subtracting pcm0
                // gives the bytes since listening began.
                pcmRunning = e.pcmBytes;
                events.append(tag).append("reception stop · ").append(pcmRunning - pcm0).append(" audio bytes so far\n");
            } else {
                r.callerReports++;
                // Only group calls (type 1) are checked against the list; private and all calls
                // always count as in the list.
                boolean inList = e.type != 1 || liveGroups.contains(e.target);
                if (!inList) r.callsOutsideList++;
                events.append(tag).append(e.type == 1 ? "group call to TG " + e.target : e.type == 2 ? "all call" : "private call")
                        .append(" from ").append(maskId(e.caller))
                        .append(e.type == 1 && !inList ? " (TG not in the RX list)" : "")
                        .append('\n');
            }
        }
        // This fallback raises receptions to 1 at most, however many separate receptions the poll
        // saw.
        if (r.receptions == 0 && rxSeconds(rssi) > 0) r.receptions = 1; // the per-second poll saw a reception the events missed
        r.receivedAnything = r.receptions > 0;
        // "(none)" is printed only when there was neither a reception nor a caller report.
        if (r.receptions == 0 && r.callerReports == 0) events.append("  (none)\n");

        // ---- assemble ----
        StringBuilder out = new StringBuilder();
        // The verdict comes first in the report, computed from the fully filled Facts.
        out.append("verdict:\n");
        for (String line : verdict(r)) out.append("  ").append(line).append('\n');
        // The sections are separated by blank lines: system, app, channel, then the MON results if
        // that test ran.
        out.append('\n').append(sys).append('\n').append(app).append('\n').append(chLine).append('\n');
        if (r.monTested) {
            out.append(String.format(Locale.US,
                    "part 1, squelch held open (MON) 10 s: %s · %d audio bytes%s\n",
                    r.monAckMs >= 0 ? "MON acknowledged after " + r.monAckMs + " ms"
                            : "MON not acknowledged by the radio",
                    r.monPcm, monLevel.isEmpty() ? "" : " · level: " + monLevel));
            out.append("after MON off:\n").append(monTail);
        }
        // Only the "part 2" prefix differs between the two formats, so the arguments are the same
        // in both cases.
        out.append(String.format(Locale.US,
                r.monTested ? "part 2, minute: receiving %d of %d s · %d reception(s) · %d caller report(s) · audio %d bytes in total, %d during receptions%s\n"
                            : "minute: receiving %d of %d s · %d reception(s) · %d caller report(s) · audio %d bytes in total, %d during receptions%s\n",
                rxSeconds(rssi), seconds, r.receptions, r.callerReports, r.pcmTotal, r.pcmDuringCalls,
                level2.isEmpty() ? "" : " · level of what arrived while receiving: " + level2));
        out.append("signal each second (* = receiving): ").append(rssi.toString().trim()).append('\n');
        out.append(events).append('\n');
        List<String> rl = new ArrayList<>();
        for (String l : service.recentLog()) if (!l.contains("cmd=0x32")) rl.add(l); // leave out the signal polls
        out.append("SignalDeck log (redacted, signal polls left out):\n")
           .append(DeviceReport.redactAppLog(rl.subList(Math.max(0, rl.size() - 120), rl.size()))).append('\n');
        if (root) {
            // system log since the check started, filtered for the audio stack, then redacted
            String pat = "tiny|prize|interphone|AudioTrack|AudioFlinger.*(8000|underrun)|avc.*(tiny|zalbemex)";
            // -T takes the start time in epoch seconds, so only lines logged since listening began
            // are read. Decoder lines are then dropped and the last 80 lines kept.
            String sys2 = RootSetup.run(String.format(Locale.US,
                    "logcat -d -T %d.000 2>/dev/null | grep -i -E '%s' | grep -v -i 'APRS-Decoder' | tail -80",
                    start / 1000L, pat));
            out.append("system log during the check (root, masked):\n").append(DeviceReport.redact(sys2)).append('\n');
        }
        return out.toString();
    }

    /** Number of seconds marked as receiving in the signal line. */
    private static int rxSeconds(StringBuilder rssi) {
        // An empty builder splits into one empty token, which has no '*', so the result is 0.
        int n = 0;
        for (String t : rssi.toString().trim().split("\\s+")) if (t.contains("*")) n++;
        return n;
    }
}
