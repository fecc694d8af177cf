/*
 * Runs an interactive test in which this phone listens while the user keys a second radio, then
 * returns a plain-text report of what arrived. run checks that the radio is ready, holds one
 * TestFrequency.Tuning for the whole test, and hands it to fmParts and then, if both the profile
 * and the engine support DMR, to dmrPart. Both parts share a loop that polls RSSI every 200 ms,
 * reads RSSI and the receiving flag, and measures loudness through Level recordings. They append
 * to one StringBuilder, and the IDs collected on the way are masked in the final text.
 */
package com.zalbemex;

import com.zalbemex.radio.i18n.Txt;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The second-radio test: this phone listens while the user keys another radio,
 * and the report states what arrived. Parts: FM reception, MON (squelch held
 * open and closing again afterwards), CTCSS, and - when both the profile and
 * the engine support DMR - a DMR receive part. The text ends with a suggested
 * scan dwell measured from the receive report. Single judgements use
 * TxTestSession's answer encoding (Yes / No / Not checked).
 */
public final class SecondRadioTest {
    /**
     * Only static members are used; the class is never instantiated.
     */
    private SecondRadioTest() {}

    /** Level (RMS) above which arriving audio counts as sound rather than quiet. */
    static final int AUDIBLE = 300;

    /** Dialogs and visible status, implemented by the screen. */
    public interface Ui {
        /**
         * Ready/Cancel step dialog. Returns true on Ready, false on Cancel.
         */
        boolean ask(String title, String message) throws InterruptedException;
        /**
         * Ordered single-choice step dialog: {@code options} are button labels
         * left to right; returns the index tapped.
         */
        int choose(String title, String message, String... options) throws InterruptedException;
        /** Update the visible progress line of the dialog in front. */
        void status(String line);
        /**
         * Pick the test frequency, starting from {@code preselect}.
         * Returns null when the part should be skipped.
         */
        TestFrequency.Choice testFrequency(TestFrequency.Choice preselect) throws InterruptedException;
    }

    /** What one RX part observed. Filled by {@link #watch}. */
    static final class Rx {
        /**
         * seen means RSSI reached floor + 10, heard means the module reported receiving, and
         * closed means the squelch was judged shut after the signal ended.
         */
        boolean seen, heard, closed;
        long signalAt = -1;      // first tick with rssi >= floor + 10
        long reportAt = -1;      // first tick with the module reporting reception
        long endAt = -1;         // when the signal dropped back to the floor
        /**
         * Starts at -999 so that the first valid reading, which is always above -900, replaces it.
         */
        int peakDbm = -999;
        long audio;              // audio bytes received during the part
        int level = -1;          // loudest half second, RMS
        /**
         * A level of -1, from a failed or missing recording, counts as not audible.
         */
        boolean audible() { return level > AUDIBLE; }
    }

    /** Records the received audio to a cache file and measures its loudest half second. */
    static final class Level {
        final RadioService svc;
        final File file;
        final ClipRecorder clip;

        /**
         * Recording starts at construction. Every Level uses the same cache file name, so each use
         * stops one Level before creating the next (watch, the MON part).
         */
        Level(RadioService svc, int limitMs) throws IOException {
            this.svc = svc;
            file = new File(svc.getCacheDir(), "second_radio_level.wav");
            clip = new ClipRecorder(file, limitMs);
            svc.recordClip(clip, false);
        }

        /** Stops the recording; returns the loudest RMS over 4000-sample windows, or -1 on a read error. */
        int stop() {
            // Detaches the clip from the service before finishing it, so no more audio is written
            // while the file is read back.
            svc.recordClip(null, false);
            clip.finish();
            int loudest;
            try {
                byte[] wav = Files.readAllBytes(file.toPath());
                loudest = 0;
                // 16-bit little-endian samples after the 44-byte WAV header
                for (int off = 44; off + 8000 <= wav.length; off += 4000) {
                    double sum = 0.0;
                    for (int s = 0; s < 4000; s++) {
                        int pos = s * 2 + off;
                        int low = wav[pos] & 0xff;
                        // Casting to short keeps only the low 16 bits, so the sign comes from the
                        // high byte. For example, bytes 0x00 then 0x80 give -32768.
                        double sample = (short) (wav[pos + 1] << 8 | low);
                        sum += sample * sample;
                    }
                    // This is the RMS of the window, and the result keeps the largest value over
                    // all windows.
                    loudest = Math.max(loudest, (int) Math.sqrt(sum / 4000));
                }
            } catch (Throwable t) {
                file.delete();
                return -1;
            }
            // The file is deleted on both the success and the error path, so the next Level starts
            // from a fresh file.
            file.delete();
            return loudest;
        }
    }

    /**
     * Poll the receiver once per tick until the other radio finished: the
     * signal fell back near the floor for 2.5 s after having been seen, or
     * the part's timeout ran out.
     */
    static Rx watch(RadioService service, Ui ui, int floor, long timeoutMs,
                    String title) throws InterruptedException {
        // The Rx starts with all timestamps at -1, meaning not observed.
        Rx rx = new Rx();
        long start = System.currentTimeMillis();
        long audio0 = service.rxAudioBytes();
        Level lv = null;
        // The recording cap is the timeout plus 2 s, so it outlasts the loop. If construction
        // fails, lv stays null and rx.level stays -1.
        try { lv = new Level(service, (int) timeoutMs + 2000); } catch (Throwable t) {}
        long quietSince = -1;
        while (System.currentTimeMillis() - start < timeoutMs) {
            service.pollRssiMeasure();
            Thread.sleep(200);
            long now = System.currentTimeMillis();
            int rssi = service.rssiNow();
            boolean receiving = service.receivingNow();
            // Readings of -900 or below are ignored everywhere. With floor -110, a reading of -100
            // or higher counts as signal and cancels any pending quiet period.
            if (rssi > -900 && rssi >= floor + 10) {
                if (rx.signalAt < 0) rx.signalAt = now;
                rx.seen = true;
                if (rssi > rx.peakDbm) rx.peakDbm = rssi;
                quietSince = -1;
            }
            if (receiving && rx.reportAt < 0) rx.reportAt = now;
            if (receiving) rx.heard = true;
            // Quiet needs a reading below floor + 6 (below -104 for floor -110). Readings between
            // the two thresholds neither start nor cancel the quiet timer.
            if (rx.seen && rssi > -900 && rssi < floor + 6 && quietSince < 0) {
                quietSince = now;
            }
            // The part ends only after the signal was seen and then stayed below the quiet
            // threshold for more than 2.5 s, without climbing back to floor + 10.
            if (rx.seen && quietSince > 0 && now - quietSince > 2500) {
                rx.endAt = quietSince; // the signal was gone 2.5 s ago
                break;
            }
            ui.status(title + String.format(Locale.US, " · signal %s · %s",
                    rssi > -900 ? rssi + " dBm" : "—",
                    receiving ? "receiving" : "quiet"));
        }
        // Audio is counted as the growth of the service's byte counter during the part.
        rx.audio = service.rxAudioBytes() - audio0;
        if (lv != null) rx.level = lv.stop();
        // The squelch check runs only when the signal really ended. On timeout, endAt stays -1 and
        // closed stays false.
        if (rx.endAt > 0) {
            // Did the module really close the squelch? Measure the following
            // 2 seconds.
            Level tail = null;
            try { tail = new Level(service, 2500); } catch (Throwable t) {}
            Thread.sleep(2000);
            int lvTail = tail == null ? -1 : tail.stop();
            // Closed requires the module to have stopped receiving and the 2 s tail to be no
            // louder than AUDIBLE. A failed tail recording (-1) does not block closed.
            rx.closed = !service.receivingNow() && (lvTail < 0 || lvTail <= AUDIBLE);
        }
        return rx;
    }

    public static String run(RadioService service, Ui ui) throws InterruptedException {
        StringBuilder o = new StringBuilder();
        // Returns early, before anything else is appended, when the service is not ready or has no
        // current channel.
        if (!service.isReady() || service.current() == null) {
            return "not run: SignalDeck does not have the radio\n";
        }
        o.append("profile: ").append(service.profile().name)
         .append(" (").append(service.profile().id).append(" r")
         .append(service.profile().revision).append(")\n");

        // The DMR receive part runs only when both the profile and the
        // engine support DMR. IDs collected in ids are masked in the report.
        boolean dmr = service.profile().dmr() && service.engine().dmr();
        // The number of parts appears in every step title as "n of parts".
        int parts = dmr ? 4 : 3;
        // The local ID is always masked. dmrPart adds the private-call target and any reported
        // caller IDs.
        final Set<Integer> ids = new HashSet<>();
        ids.add(service.localId());
        // One Tuning holds the test frequency for all parts.
        try (TestFrequency.Tuning freq = new TestFrequency.Tuning(TestFrequency.of(service))) {
            ChannelStore.Channel cur = service.current();
            // The dialog starts from the current channel, and a null answer skips all three FM
            // parts without stopping the DMR part.
            TestFrequency.Choice c = ui.testFrequency(TestFrequency.from(cur, false, false, false, service.localId()));
            if (c == null) {
                o.append("\nparts 1-3 (FM): skipped\n");
            } else {
                freq.apply(TestFrequency.copy(cur, c, false, false, service.localId()));
                o.append("frequency: ").append(TestFrequency.reportLine(c, false)).append("\n\n");
                // A cancel in any FM step ends the whole test here, so the DMR part does not run.
                // The partial report is still masked.
                if (!fmParts(service, ui, o, service.current(), parts, freq)) return TestFrequency.maskIds(o.append("cancelled\n").toString(), ids);
            }
            if (dmr) dmrPart(service, ui, o, parts, freq, ids);
        }
        return TestFrequency.maskIds(o.toString(), ids);
    }

    /** The FM parts 1-3 on the already chosen frequency. */
    private static boolean fmParts(RadioService service, Ui ui, StringBuilder o,
                                   ChannelStore.Channel cur, int parts,
                                   TestFrequency.Tuning freq) throws InterruptedException {
        // Treats rxFreq as Hz. For example, 145500000 becomes "145.5000 MHz".
        String mhz = String.format(Locale.US, "%.4f MHz", cur.rxFreq / 1e6);

        ui.status("Measuring the noise floor…");
        // Six readings 400 ms apart are averaged with integer division. If none is valid, the
        // floor stays at -110. For example, a sum of -661 over 6 gives -110.
        int floor = -110, n = 0, sum = 0;
        for (int i = 0; i < 6; i++) {
            service.pollRssiMeasure();
            Thread.sleep(400);
            int v = service.rssiNow();
            if (v > -900) { sum += v; n++; }
        }
        if (n > 0) floor = sum / n;
        o.append("noise floor: ").append(floor).append(" dBm\n");

        // ---- Part 1: reception -------------------------------------------------
        if (!ui.ask("1 of " + parts + " · Reception", "Set your other radio to " + mhz
                + " FM with no tone, low power, a few metres away.\n\n"
                + "Tap Ready, then key it and talk for about 5 seconds, then stop.")) return false;
        // Allows 25 s for the user to key the other radio, talk, and stop.
        Rx p1 = watch(service, ui, floor, 25000, "Key your other radio and talk for 5 s");
        // Gives -1 when the signal or the report is missing. A report that arrives before the
        // signal is clamped to 0. For example, signalAt 1000 and reportAt 1600 give 600.
        long repDelay = p1.signalAt > 0 && p1.reportAt > 0 ? Math.max(0, p1.reportAt - p1.signalAt) : -1;
        o.append("\n1. reception\n");
        if (!p1.seen) {
            o.append("  verdict: no signal arrived (check the frequency and that the other radio transmits)\n");
        } else {
            o.append(String.format(Locale.US,
                    "  signal: up to %d dBm\n  receive report: %s\n  audio: loudest half second RMS %d (%s), %d bytes\n  squelch after the other radio stopped: %s\n",
                    p1.peakDbm,
                    p1.heard ? (repDelay >= 0 ? repDelay + " ms after the signal appeared" : "yes") : "NEVER reported",
                    p1.level, p1.audible() ? "sound" : "near silence", p1.audio,
                    p1.endAt < 0 ? "not measured (the signal did not end in time)"
                                 : (p1.closed ? "closed (as it should)" : "STAYED OPEN")));
            // The cases are checked in order, so a missing reception report with audible sound
            // still falls through to the audio and squelch checks.
            o.append("  verdict: ").append(!p1.heard && !p1.audible()
                    ? "the radio saw the signal but never reported a reception or played it"
                    : !p1.audible() ? "reception reported but no sound arrived"
                    : (p1.endAt > 0 && !p1.closed) ? "received, but the squelch stays open after the signal"
                    : "works").append('\n');
        }

        // ---- Part 2: MON holds the squelch open --------------------------------
        if (!ui.ask("2 of " + parts + " · Squelch held open (MON)",
                "Keep your other radio quiet.\n\n"
                + "Tap Ready: SignalDeck holds the squelch open for 6 seconds; the speaker should hiss.")) return false;
        // t0 marks the start of MON, so that only refusals at or after this moment count.
        long t0 = System.currentTimeMillis(), audio0 = service.rxAudioBytes();
        // MON is switched on and off only if it was off before, which leaves a MON the user had
        // already set unchanged.
        boolean monBefore = service.monitorOn();
        Level lvMon = null;
        try { lvMon = new Level(service, 8000); } catch (Throwable t) {}
        if (!monBefore) service.setMonitor(true);
        // Twelve half-second steps give the 6 seconds promised in the dialog.
        for (int i = 0; i < 12; i++) {
            Thread.sleep(500);
            ui.status("MON on · " + (service.rxAudioBytes() - audio0) + " bytes of audio");
        }
        long monBytes = service.rxAudioBytes() - audio0;
        boolean refused = service.monRefusedAt() >= t0;
        int lvMonP = lvMon == null ? -1 : lvMon.stop();
        if (!monBefore) service.setMonitor(false);
        Thread.sleep(1500);          // let the opened squelch actually close
        Level lvAfter = null;
        try { lvAfter = new Level(service, 2500); } catch (Throwable t) {}
        Thread.sleep(2000);
        int lvAfterP = lvAfter == null ? -1 : lvAfter.stop();
        // Here a failed recording (-1) is at most AUDIBLE, so it counts as closed.
        boolean closed = !service.receivingNow() && lvAfterP <= AUDIBLE;
        o.append("\n2. MON (squelch held open)\n")
         .append("  audio: loudest half second RMS ").append(lvMonP)
         .append(lvMonP > AUDIBLE ? " (receiver noise)" : " (near silence)")
         .append(", ").append(monBytes).append(" bytes")
         .append(refused ? "\n  the radio REFUSED MON (also after retries)" : "")
         .append("\n  after MON off: ").append(closed ? "squelch closed (RMS " : "squelch STAYED OPEN (RMS ")
         .append(lvAfterP).append(")").append('\n');
        o.append("  verdict: ").append(refused ? "the radio refused MON"
                : lvMonP <= AUDIBLE ? "MON on, but no sound arrived"
                : closed ? "works" : "works, but the squelch does not close afterwards").append('\n');

        // ---- Part 3: CTCSS opens and closes it ----------------------------------
        if (!ui.ask("3 of " + parts + " · Tone squelch (CTCSS)",
                "SignalDeck now listens with a 100.0 Hz tone (only for this test; your channel is not changed).\n\n"
                + "Tap Ready, then key your other radio WITHOUT a tone for 5 seconds. This phone should stay silent.")) return false;
        // The tone applies to a VFO copy of the channel, which gets rxType 1 and the CTCSS index
        // for 100.0 Hz. cur itself is only read.
        ChannelStore.Channel tested = service.vfoCopy(cur);
        tested.rxType = 1; tested.rxSubCode = ChannelPresets.ctcssIndex(100.0); tested.name = "Tone test";
        service.applyVfo(tested, false);
        // The 4 s wait comes before watch starts, so it is not counted in the 20 s window.
        Thread.sleep(4000);
        Rx pNo = watch(service, ui, floor, 20000, "Key WITHOUT a tone");
        Rx pTone = null;
        // Cancelling this second step does not abort the test. pTone stays null, and the CTCSS
        // verdict becomes "incomplete".
        if (ui.ask("3 of " + parts + " · Tone squelch (CTCSS)",
                "Now set your other radio's transmit tone (CTCSS / CTC / T) to 100.0 Hz.\n\n"
                + "Tap Ready, then key it for 5 seconds. This phone should open and play it.")) {
            pTone = watch(service, ui, floor, 20000, "Key WITH 100.0 Hz");
        }
        // Runs on both paths, so the tone channel never outlives part 3.
        freq.reapply(); // back to the chosen test frequency without the tone
        o.append("\n3. CTCSS 100.0 Hz on this phone's receive\n")
         .append("  without a tone: ").append(!pNo.seen ? "no signal seen (not tested)"
                : (pNo.audible() ? "OPENED (sound came through, RMS " : "stayed silent (as it should; RMS ")
                  + pNo.level + ")").append(pNo.heard ? ", the module reported a reception" : "").append('\n');
        if (pTone != null) {
            o.append("  with 100.0 Hz: ").append(!pTone.seen ? "no signal seen (not tested)"
                    : (pTone.audible() ? "opened (as it should; RMS " : "stayed SILENT (the tone was not recognised; RMS ")
                      + pTone.level + ")").append('\n');
        }
        // Works only if a toneless signal was seen and stayed quiet and a toned signal was seen
        // and was audible. If either signal was missing, the verdict is incomplete.
        boolean fmVerdict = pNo.seen && !pNo.audible() && pTone != null && pTone.seen && pTone.audible();
        o.append("  verdict: ").append(fmVerdict ? "works"
                : (pNo.seen && pTone != null && pTone.seen) ? "does not work as expected" : "incomplete").append('\n');

        o.append("\n").append("suggested profile values\n");
        if (repDelay >= 0) {
            // Adds 1 s to the report delay, rounds up to a multiple of 250 and clamps to
            // 1500..4000. Delay 700 gives 1949/250 = 7, so 1750. Delay 0 gives 1000, raised to
            // 1500. Delay 3500 gives 4500, capped at 4000.
            long dwell = Math.max(1500, Math.min(4000, ((1000 + repDelay + 249) / 250) * 250));
            o.append("  scanDwellMs: ").append(dwell)
             .append(" (receive report ").append(repDelay).append(" ms after the signal + 1 s; now ")
             .append(service.profile().scanDwellMs).append(")\n");
        } else {
            o.append("  scanDwellMs: not measured\n");
        }
        return true;
    }

    /**
     * The DMR receive part: the other radio calls the TG or ID chosen here,
     * then the report states what this phone did: did the module report the
     * reception, did a caller report name the test's target, did audio
     * arrive, and did the tester hear the call clearly.
     */
    private static void dmrPart(RadioService service, Ui ui, StringBuilder o,
                                int parts, TestFrequency.Tuning freq,
                                final Set<Integer> ids) throws InterruptedException {
        // DMR is always the last part, so parts fills both the step number and the total.
        String title = Txt.s(R.string.second_dmr_title, parts, parts);

        // The DMR frequency gets its own choice, starting from the channel
        // before the test if that one was digital.
        ChannelStore.Channel base = freq.before() != null && freq.before().isDigital()
                ? freq.before() : service.current();
        int localId = service.localId();
        TestFrequency.Choice c = ui.testFrequency(TestFrequency.from(base, true, false, false, localId));
        o.append("\n").append(parts).append(". DMR receive\n");
        if (c == null) { o.append("  skipped\n"); return; }
        boolean priv = !c.group;
        // Group targets are not added here, so a talkgroup number stays visible in the report.
        if (priv) ids.add(c.target); // the private call target is masked in the report
        freq.apply(TestFrequency.copy(base, c, false, priv, localId));
        o.append("  frequency: ").append(TestFrequency.reportLine(c, priv)).append('\n');
        String call = Txt.s(priv
                ? R.string.second_dmr_call_private : R.string.second_dmr_call_group,
                Txt.freqMhz(c.hz, 5), c.cc, c.slot, c.target);

        ui.status("Measuring the noise floor…");
        // Measured on the DMR frequency in the same way as the FM floor, with the same -110
        // default.
        int floor = -110, n = 0, sum = 0;
        for (int i = 0; i < 6; i++) {
            service.pollRssiMeasure();
            Thread.sleep(400);
            int v = service.rssiNow();
            if (v > -900) { sum += v; n++; }
        }
        if (n > 0) floor = sum / n;

        // The 30 s window is measured from the Ready tap.
        if (!ui.ask(title, call)) { o.append("  cancelled\n"); return; }
        // The 30 s window, the audio counter and the event query all start at the Ready tap.
        long t0 = System.currentTimeMillis(), audio0 = service.rxAudioBytes();
        long repAt = -1, lastRx = -1, callStart = -1, quietSince = -1, callEnd = -1;
        Level lv = null;
        // The 32 s cap outlasts the 30 s loop.
        try { lv = new Level(service, 32000); } catch (Throwable t) {}
        String stop = null;
        while (System.currentTimeMillis() - t0 < 30000) {
            service.pollRssiMeasure();
            Thread.sleep(200);
            long now = System.currentTimeMillis();
            boolean rx = service.receivingNow();
            int rssi = service.rssiNow();
            // lastRx keeps moving while the module reports reception. repAt is set only once.
            if (rx) { if (repAt < 0) repAt = now; lastRx = now; }
            // Uses the same hysteresis as watch. callStart is set at floor + 10, and quiet starts
            // below floor + 6.
            if (rssi > -900 && rssi >= floor + 10) { if (callStart < 0) callStart = now; quietSince = -1; }
            else if (callStart >= 0 && rssi > -900 && rssi < floor + 6 && quietSince < 0) quietSince = now;
            // The module's own end is checked first: reception was reported and has been absent
            // for more than 2.5 s, and callEnd is the last receiving tick.
            if (repAt >= 0 && !rx && now - lastRx > 2500) { stop = "module end report"; callEnd = lastRx; break; }
            // Otherwise the loop ends when the signal was seen, or reception was reported, and
            // then stayed below the quiet threshold for more than 2.5 s.
            if ((repAt >= 0 || callStart >= 0) && quietSince > 0 && now - quietSince > 2500) {
                stop = "signal back at the floor"; callEnd = quietSince; break;
            }
            // Show in the status line whether a DMR caller report arrived yet.
            boolean callerSeen = false;
            // Re-reads every event since t0 on each tick; this only changes the status text.
            for (RadioService.DmrEvent e0 : service.dmrEventsSince(t0)) {
                if ("caller".equals(e0.kind)) { callerSeen = true; break; }
            }
            ui.status(String.format(Locale.US, "Waiting for the DMR call · %d of 30 s · signal %s · %s",
                    (now - t0) / 1000, rssi > -900 ? rssi + " dBm" : "—",
                    callerSeen ? "DMR call identified"
                    : rx ? "receiving, no DMR caller report yet" : "quiet"));
        }
        // Measured after the loop whether it broke early or timed out.
        long audio = service.rxAudioBytes() - audio0;
        int lvP = lv == null ? -1 : lv.stop();

        // What the module reported: the first caller report since the window
        // opened; every reported caller ID is masked in the report.
        RadioService.DmrEvent rep = null;
        // rep is the first caller event, but every positive caller ID from the window is masked,
        // not only rep's.
        for (RadioService.DmrEvent e : service.dmrEventsSince(t0)) {
            if ("caller".equals(e.kind)) {
                if (e.caller > 0) ids.add(e.caller); // the peer's ID reported by the module
                if (rep == null) rep = e;
            }
        }

        String heardQ = Txt.s(R.string.second_dmr_heard);
        // The tapped index (Yes 0, No 1, Not checked 2) is turned into the shared answer text.
        String heard = TxTestSession.answer(ui.choose(title, heardQ,
                Txt.s(R.string.txtest_yes), Txt.s(R.string.txtest_no),
                Txt.s(R.string.txtest_not_checked)));

        // Call type 0 is a private call, 1 a group call, 2 an all call.
        boolean targetOk = rep != null && rep.target == c.target
                && (priv ? rep.type == 0
                         : rep.type == 1);
        o.append("  noise floor: ").append(floor).append(" dBm\n")
         .append("  reception: ").append(repAt >= 0
                 ? "started " + (repAt - t0) + " ms after Ready" : "NEVER reported").append('\n')
         .append("  call end: ").append(callEnd < 0
                 ? "not seen in 30 s" : stop + " " + (callEnd - t0) + " ms after Ready").append('\n');
        if (rep == null) {
            o.append("  caller report: none\n");
        } else {
            o.append("  caller report: ").append(
                    rep.type == 1 ? "group call to TG " + rep.target
                            + (targetOk ? " (the test talkgroup)" : " (NOT the test talkgroup)")
                    : rep.type == 2 ? "all call"
                    : targetOk ? "private call to the test ID" : "private call to ANOTHER ID")
              .append(", caller ID ").append(rep.caller > 0 ? "present" : "missing").append('\n');
        }
        o.append(String.format(Locale.US,
                "  audio: loudest half second RMS %d (%s), %d bytes\n"
                + "  heard (tester): %s\n",
                lvP, lvP > AUDIBLE ? "sound" : "near silence", audio, heard));
        // Checked from the most basic failure to the finest. No reception at all comes first, then
        // no caller report, a wrong target, silence, and the tester answering "no".
        String verdict = !(repAt >= 0 || rep != null)
                ? "no reception: check the frequency, colour code, time slot and "
                  + (priv ? "the ID called" : "the talkgroup") + " on the other radio"
                : rep == null
                ? "a reception was reported but no DMR call was identified (no caller report): "
                  + "the other radio may be sending FM or another colour code, so this is not a DMR result"
                : !targetOk ? "a call came, but to another target than the test's"
                : lvP <= AUDIBLE ? "reception reported but no sound arrived"
                : "no".equals(heard) ? "sound arrived, but the tester did not hear it clearly"
                : "works";
        o.append("  verdict: ").append(verdict).append('\n');
    }
}
