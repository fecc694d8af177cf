/*
 * Builds the device tab's handset tools: a radio audio check, a second-radio test, a two-part "do
 * you hear us" check, full report generation, and rows for interface language, layout size and
 * transmit-button side. Long checks run on worker threads that send progress back through this
 * view's post, so every dialog change happens on the main thread. Prompts that need an answer
 * block the worker on a latch or a sheet until the owner taps. Each check copies the radio service
 * into a local once, does nothing when it is null, and appends its text to the saved device report
 * before offering to share it. The setting rows store a key and recreate the activity so the
 * change applies at once.
 */
package com.zalbemex.radio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zalbemex.ChannelStore;
import com.zalbemex.DeviceProfile;
import com.zalbemex.DeviceReport;
import com.zalbemex.DmrAudioCheck;
import com.zalbemex.FirstRunCheck;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.SecondRadioTest;
import com.zalbemex.TestFrequency;
import com.zalbemex.radio.i18n.Txt;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * "Device" tab: test tools, reports and settings about the handset itself.
 */
public class DeviceView extends LinearLayout implements RadioService.Listener {
    /**
     * Radio service the checks run against; each method reads it into a local once, so a run keeps
     * using the service it started with.
     */
    private RadioService svc;

    // --- Audio testing -------------------------------------------------------

    /**
     * Runs the DMR audio check, optionally on a test frequency chosen first; private-call
     * targets are masked in the saved report.
     */
    private void runDmrAudioCheck() {
        Context c = getContext();
        RadioService s = svc;
        // Without a service there is nothing to check, so no dialog appears.
        if (s == null) return;
        // Not cancelable, because the worker keeps posting progress lines into this dialog until
        // it dismisses it.
        AlertDialog progress = new AlertDialog.Builder(c)
            .setTitle(Txt.s(R.string.device_audio))
            .setMessage(Txt.s(R.string.device_starting))
            .setCancelable(false)
            .create();
        progress.show();
        // Runs off the main thread because the frequency prompt and the audio check both block;
        // every UI update goes back through post.
        new Thread(() -> {
            // Collects private-call target ids so maskIds can hide them in the saved report; it
            // stays empty for group or analog choices.
            List<Integer> privateTargets = new ArrayList<>();
            // Stays null unless a test frequency is applied; the finally block uses that to decide
            // whether tuning needs restoring.
            TestFrequency.Tuning tuning = null;
            String report;
            try {
                String prefix = "";
                ChannelStore.Channel ch = s.current();
                // The frequency prompt appears only when the radio is ready and a channel is
                // current; otherwise the check runs on whatever is tuned, with no prefix line.
                if (s.isReady() && ch != null) {
                    TestFrequency.Choice choice = testSheet(c, s,
                        TestFrequency.from(ch, ch.isDigital(), false, false, s.localId()),
                        Txt.s(R.string.common_cancel));
                    // A null choice means the owner cancelled: the progress dialog closes and
                    // nothing is written to the report.
                    if (choice == null) {
                        post(progress::dismiss);
                        return;
                    }
                    // Only a digital choice that is not a group call counts as private; for
                    // example dmr true and group false adds the target to the mask list.
                    boolean privateCall = choice.dmr && !choice.group;
                    if (privateCall) privateTargets.add(choice.target);
                    // The Tuning object captures the current state before apply retunes, so close
                    // in the finally block can return the radio to it even when the check throws.
                    tuning = new TestFrequency.Tuning(TestFrequency.of(s));
                    tuning.apply(TestFrequency.copy(ch, choice, false, privateCall, s.localId()));
                    prefix = "test frequency: " + TestFrequency.reportLine(choice, privateCall) + "\n";
                }
                // The check gets 60 as its count argument when the radio is ready, else 1; each
                // progress line replaces the dialog message.
                report = prefix + DmrAudioCheck.run(c, s, s.isReady() ? 60 : 1,
                    line -> post(() -> progress.setMessage(line)));
            } catch (Throwable t) {
                // Any failure, including one while tuning, becomes the report text, so it is still
                // saved and shown.
                report = "failed: " + t + "\n";
            } finally {
                if (tuning != null) tuning.close();
            }
            // Masking comes after the try, so failure text is masked as well; the final copy is
            // what the UI lambda needs.
            final String masked = TestFrequency.maskIds(report, privateTargets);
            DeviceReport.append("Radio audio check", masked);
            post(() -> {
                progress.dismiss();
                // Show only the verdict block when there is one
                int start = masked.indexOf("verdict:\n");
                // With no verdict start is -1, so the search begins at 0; the start >= 0 test
                // below then rejects that case.
                int end = masked.indexOf("\n\n", Math.max(0, start));
                String summary;
                if (start >= 0 && end > start) {
                    // Adds 9 to skip the "verdict:\n" header itself, leaving only the block body,
                    // trimmed.
                    summary = masked.substring(start + 9, end).trim();
                } else {
                    // With no verdict block, the first 600 characters are shown instead; a shorter
                    // report is shown whole.
                    summary = masked.substring(0, Math.min(600, masked.length()));
                }
                new AlertDialog.Builder(c)
                    .setTitle(Txt.s(R.string.device_audio))
                    .setMessage(Txt.s(R.string.device_audio_result, summary))
                    .setPositiveButton(Txt.s(R.string.device_share_report), (d, w) -> shareReport())
                    .setNegativeButton(Txt.s(R.string.common_close), null)
                    .show();
            });
        }, "dmr-audio-check").start();
    }

    /** Asks for a test frequency on the main thread; blocks the calling thread until answered. */
    private static TestFrequency.Choice testSheet(Context c, RadioService s, TestFrequency.Choice start,
            String cancel) throws InterruptedException {
        // Builds a receive-only spec (transmit false) with the current channel and own id; ask
        // gets a main-looper handler so it can show the sheet there while the worker thread that
        // calls this waits.
        TestFrequencySheet.Spec spec = new TestFrequencySheet.Spec();
        spec.start = start;
        spec.transmit = false;
        spec.now = s.current();
        spec.ownId = s.localId();
        spec.cancel = cancel;
        return TestFrequencySheet.ask(c, new Handler(Looper.getMainLooper()), spec);
    }

    /**
     * The second radio's support test. Walks the owner through it step by step against a
     * second handset and reports what worked. Requires the primary radio.
     */
    private void secondRadioIntro() {
        Context c = getContext();
        RadioService s = svc;
        if (s == null) return;
        // Without the primary radio the test is refused with the take-over hint instead of
        // starting.
        if (!s.isReady()) { locked(Txt.s(R.string.device_take_over_first)); return; }
        // The intro names the bands of the detected device; Start leads to runSecondRadioTest.
        new AlertDialog.Builder(c)
            .setTitle(Txt.s(R.string.device_second))
            .setMessage(Txt.s(R.string.device_second_intro,
                                 DeviceProfile.detect().bandsText()))
            .setPositiveButton(Txt.s(R.string.common_start), (d, w) -> runSecondRadioTest())
            .setNegativeButton(Txt.s(R.string.common_later), null)
            .show();
    }

    private void runSecondRadioTest() {
        Context c = getContext();
        RadioService s = svc;
        if (s == null) return;
        AlertDialog progress = new AlertDialog.Builder(c)
            .setTitle(Txt.s(R.string.device_second))
            .setMessage(Txt.s(R.string.device_starting))
            .setCancelable(false)
            .create();
        progress.show();

        // A one-element array so the dialog callbacks can set it from inside lambdas; the worker
        // reads it later to decide whether to stamp the run.
        boolean[] cancelled = { false };
        // SecondRadioTest calls these from the worker thread; each method posts its UI work, and
        // the ones that need an answer wait on a latch.
        SecondRadioTest.Ui ui = new SecondRadioTest.Ui() {
            @Override
            public boolean ask(String title, String message) throws InterruptedException {
                // Prep instructions need an answer; "cancel" marks the run as cancelled.
                CountDownLatch got = new CountDownLatch(1);
                // Stays false when cancel is tapped, so ask returns false while the shared flag
                // records the cancellation.
                boolean[] go = { false };
                post(() -> new AlertDialog.Builder(c)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(Txt.s(R.string.device_second_ready),
                                       (d, w) -> { go[0] = true; got.countDown(); })
                    .setNegativeButton(Txt.s(R.string.device_second_cancel),
                                       (d, w) -> { cancelled[0] = true; got.countDown(); })
                    .show());
                // Blocks the worker until a button releases the latch; the dialog is not
                // cancelable, so one of its two buttons must be tapped.
                got.await();
                return go[0];
            }
            @Override
            public void status(String msg) {
                // Fire and forget: the test keeps running while the message updates.
                post(() -> progress.setMessage(msg));
            }
            // Buttons in a Neo sheet; the call blocks until one is tapped.
            @Override
            public int choose(String title, String messageText, String... options)
                    throws InterruptedException {
                CountDownLatch got = new CountDownLatch(1);
                // Holds -1 until a tap; every button writes its index before releasing the latch.
                int[] result = { -1 };
                post(() -> {
                    LinearLayout sheet = Neo.sheetBody(c, title);
                    sheet.addView(Neo.sheetHint(c, messageText));
                    // Holder so click listeners created before the sheet exists can dismiss it;
                    // showSheet fills it after the loop, before any tap can happen.
                    final AlertDialog[] me = new AlertDialog[1];
                    for (int i = 0; i < options.length; i++) {
                        final int idx = i;
                        // The first option gets its own colour value and all others share a second
                        // one.
                        TextView b = Neo.button(c, options[i], null,
                            i == 0 ? -13899142 : -15084545);
                        b.setOnClickListener(v -> { result[0] = idx; me[0].dismiss(); got.countDown(); });
                        // Full width (-1 is MATCH_PARENT) and 48 dp tall; the first button sits 4
                        // dp below the hint, later ones 8 dp apart.
                        LinearLayout.LayoutParams lp =
                            new LinearLayout.LayoutParams(-1, Theme.dp(c, 48.0F));
                        lp.topMargin = Theme.dp(c, i == 0 ? 4.0F : 8.0F);
                        sheet.addView(b, lp);
                    }
                    me[0] = Neo.showSheet(c, sheet);
                    // Not cancelable, so the back key cannot close the sheet and leave the latch
                    // waiting forever.
                    me[0].setCancelable(false);
                });
                got.await();
                return result[0];
            }
            // Lets the owner pick the test frequency; the sheet offers "skip" instead of "cancel".
            @Override
            public TestFrequency.Choice testFrequency(TestFrequency.Choice start)
                    throws InterruptedException {
                // Same prompt as the audio check, but its cancel button reads "skip".
                return testSheet(c, s, start, Txt.s(R.string.testfreq_skip));
            }
        };

        // The whole test blocks on owner answers, so it runs on its own thread.
        new Thread(() -> {
            String report;
            try {
                report = SecondRadioTest.run(s, ui);
            } catch (Throwable t) {
                report = "failed: " + t + "\n";
            }
            // Keep the evidence, and make sure there is a folder to keep it in.
            if (DeviceReport.newestDir() == null) {
                try { DeviceReport.currentOrNew(c); } catch (Throwable ignored) {}
            }
            DeviceReport.append("Second radio test", report);
            // Stamp the run unless the owner cancelled it.
            if (!cancelled[0]) {
                c.getSharedPreferences("radio", Context.MODE_PRIVATE).edit()
                    .putLong("supportSecond", System.currentTimeMillis()).apply();
            }

            // Boil the report down to the numbered steps and the verdict. The saved file keeps
            // all of it.
            StringBuilder story = new StringBuilder();
            // Each numbered step starts a new line and a verdict joins the current line after a
            // dash; for example "1. tune ok" then "verdict: pass" gives "1. tune ok — pass". The
            // pattern matches only single-digit step numbers.
            for (String raw : report.split("\n")) {
                String ln = raw.trim();
                if (ln.matches("[0-9]\\. .*")) {
                    if (story.length() > 0) story.append("\n");
                    story.append(ln);
                } else if (ln.startsWith("verdict:")) {
                    // substring(8) drops the "verdict:" prefix.
                    story.append(" — ").append(ln.substring(8).trim());
                }
            }
            // If no step or verdict line was found, the whole report is shown.
            final String headline = story.length() > 0 ? story.toString() : report;
            post(() -> {
                progress.dismiss();
                new AlertDialog.Builder(c)
                    .setTitle(Txt.s(R.string.device_second))
                    .setMessage(Txt.s(R.string.device_second_result, headline))
                    .setPositiveButton(Txt.s(R.string.device_share_report),
                                       (d, w) -> shareReport())
                    .setNegativeButton(Txt.s(R.string.common_close), null)
                    .show();
            });
        }, "second-radio-test").start();
    }

    // --- Do you hear us? -----------------------------------------------------

    /**
     * Intro, then action: the check needs the primary radio; without it the intro says so and
     * starting only shows the take-over hint.
     */
    private void listenCheckIntro() {
        Context c = getContext();
        RadioService s = svc;
        if (s == null) return;
        // The need-radio note is appended only when the radio is not ready.
        String extra = s.isReady() ? "" : Txt.s(R.string.device_listen_need_radio);
        new AlertDialog.Builder(c)
            .setTitle(Txt.s(R.string.device_listen))
            .setMessage(Txt.s(R.string.device_listen_intro) + extra)
            .setPositiveButton(Txt.s(R.string.common_start), (d, w) -> {
                // Readiness is checked again at tap time because it may change while the intro is
                // open; this reads the field, not a local copy.
                if (svc.isReady()) runListenCheck();
                else locked(Txt.s(R.string.device_take_over_first));
            })
            .setNegativeButton(Txt.s(R.string.common_later), null)
            .show();
    }

    private void runListenCheck() {
        Context c = getContext();
        RadioService s = svc;
        if (s == null) return;
        // A DMR (digital) channel has no static to hear: skip straight to part 2, labeled so.
        ChannelStore.Channel ch = s.current();
        // Digital channels skip part 1 and go straight to part 2 with a note explaining the skip.
        if (ch != null && ch.isDigital()) {
            listenStation(s, "part 1 (static) skipped: DMR channel, no static to hear\n");
            return;
        }
        AlertDialog progress = new AlertDialog.Builder(c)
            .setTitle(Txt.s(R.string.device_listen_part1))
            .setMessage(Txt.s(R.string.device_starting))
            .setCancelable(false)
            .create();
        progress.show();
        // Remembers the monitor state so the finally block switches monitor off only when this
        // check switched it on.
        boolean monitoringBefore = s.monitorOn();
        new Thread(() -> {
            String report;
            try {
                if (!monitoringBefore) s.setMonitor(true);
                // The count 10 matches the "10 s" written in the report label; the recording goes
                // to listen_static.wav in listenDir.
                report = FirstRunCheck.listenCheck(s, 10,
                    line -> post(() -> progress.setMessage(
                        Txt.s(R.string.device_listen_part1_msg, line))),
                    new File(listenDir(c), "listen_static.wav"), 5_000, false);
            } catch (Throwable t) {
                report = "failed: " + t + "\n";
            } finally {
                if (!monitoringBefore) s.setMonitor(false);
            }
            final String partReport = report;
            post(() -> {
                progress.dismiss();
                // Answers are kept as resource ids so the dialog shows the interface language
                // while the report records the English text of the same id.
                int[] labels = { R.string.device_listen_ans_static,
                                 R.string.device_listen_ans_talking,
                                 R.string.device_listen_ans_none,
                                 R.string.device_listen_ans_unsure };
                String[] options = new String[labels.length];
                for (int i = 0; i < options.length; i++) options[i] = Txt.s(labels[i]);
                new AlertDialog.Builder(c)
                    .setTitle(Txt.s(R.string.device_listen_q1))
                    .setItems(options, (d, which) -> listenStation(s, "part 1 (static, MON on, 10 s):\n"
                        + partReport + "owner's answer: " + Txt.en(labels[which]) + "\n"))
                    .setCancelable(false)
                    .show();
            });
        }, "listen-check-static").start();
    }

    /** Part 2 of the do-you-hear-us check: listening to a station with normal squelch. */
    private void listenStation(RadioService s, String partOne) {
        Context c = getContext();
        new AlertDialog.Builder(c)
            .setTitle(Txt.s(R.string.device_listen_part2))
            .setMessage(Txt.s(R.string.device_listen_part2_msg))
            .setCancelable(false)
            .setPositiveButton(Txt.s(R.string.device_listen_part2_start), (d, w) -> {
                // Created only when the owner taps start, after they have tuned to a station.
                AlertDialog progress = new AlertDialog.Builder(c)
                    .setTitle(Txt.s(R.string.device_listen_part2_progress))
                    .setMessage(Txt.s(R.string.device_starting))
                    .setCancelable(false)
                    .create();
                progress.show();
                new Thread(() -> {
                    String part2;
                    try {
                        // The count 50 matches the "50 s" in the report label; the recording goes
                        // to listen_station.wav.
                        part2 = FirstRunCheck.listenCheck(s, 50,
                            line -> post(() -> progress.setMessage(line)),
                            new File(listenDir(c), "listen_station.wav"), 20_000, true);
                    } catch (Throwable t) {
                        part2 = "failed: " + t + "\n";
                    }
                    // Joins part one's text, whether a static result or the skip note, with the
                    // part 2 result.
                    final String report = partOne + "\npart 2 (station, normal squelch, 50 s):\n" + part2;
                    post(() -> {
                        progress.dismiss();
                        int[] labels = { R.string.device_listen_ans_clear,
                                         R.string.device_listen_ans_distorted,
                                         R.string.device_listen_ans_none,
                                         R.string.device_listen_ans_nobody };
                        String[] options = new String[labels.length];
                        for (int i = 0; i < options.length; i++) options[i] = Txt.s(labels[i]);
                        new AlertDialog.Builder(c)
                            .setTitle(Txt.s(R.string.device_listen_q2))
                            .setItems(options, (d2, which) -> new Thread(() -> {
                                // Move the two recordings (if they hold more than a WAV header)
                                // into the report folder.
                                File outDir = DeviceReport.currentOrNew(c);
                                // If no report folder is available, both recordings stay where
                                // they are and only the text is appended.
                                if (outDir != null) {
                                    File[] keep = {
                                        new File(listenDir(c), "listen_static.wav"),
                                        new File(listenDir(c), "listen_station.wav") };
                                    for (File f : keep) {
                                        // 44 bytes is a plain WAV header, so only files holding
                                        // audio samples are copied into the report folder and then
                                        // deleted.
                                        if (f.length() > 44) {
                                            DeviceReport.copyFile(f, new File(outDir, f.getName()));
                                            f.delete();
                                        }
                                    }
                                }
                                // The report keeps the English answer; the dialog below shows the
                                // localized option.
                                DeviceReport.append("Listen check", report
                                    + "owner's answer: " + Txt.en(labels[which]) + "\n");
                                // Stamp the check as done, whatever the answer.
                                c.getSharedPreferences("radio",
                                    Context.MODE_PRIVATE).edit()
                                    .putLong("supportListen",
                                        System.currentTimeMillis()).apply();
                                // Back on the main thread to show the saved text and offer to send
                                // the report.
                                post(() -> new AlertDialog.Builder(c)
                                    .setTitle(Txt.s(R.string.device_listen_saved))
                                    .setMessage(Txt.s(R.string.device_listen_saved_msg,
                                                         report, options[which]))
                                    .setPositiveButton(Txt.s(R.string.device_listen_send),
                                        (d3, w3) -> shareReport())
                                    .setNegativeButton(Txt.s(R.string.common_later), null)
                                    .show());
                            }).start())
                            .setCancelable(false)
                            .show();
                    });
                }, "listen-check-station").start();
            })
            .show();
    }

    /** Public entry to the checks flow. */
    public void offerChecks(boolean micReady) {
        // Delegates straight to checks, passing the microphone flag unchanged.
        checks(micReady);
    }

    /**
     * Needs no radio service, so unlike the checks it never returns early.
     */
    private void generateReport() {
        Context c = getContext();
        AlertDialog progress = new AlertDialog.Builder(c)
            .setTitle(Txt.s(R.string.device_report))
            .setMessage(Txt.s(R.string.device_starting))
            .setCancelable(false)
            .create();
        progress.show();
        new Thread(() -> {
            try {
                // Each step name shows with a trailing ellipsis; success and failure each dismiss
                // the progress dialog themselves.
                DeviceReport.generate(c, step -> post(() -> progress.setMessage(step + "…")));
                post(() -> {
                    progress.dismiss();
                    new AlertDialog.Builder(c)
                        .setTitle(Txt.s(R.string.device_report_ready))
                        .setMessage(Txt.s(R.string.device_report_ready_msg))
                        .setPositiveButton(Txt.s(R.string.common_ok), null)
                        .show();
                });
            } catch (Throwable t) {
                // A failed report only shows a long toast with the exception message; nothing is
                // appended.
                post(() -> {
                    progress.dismiss();
                    Toast.makeText(c, Txt.s(R.string.device_report_failed, t.getMessage()),
                        Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * The interface-language choice; the first entry follows the phone's language.
     */
    private LinearLayout languageRow(Context c) {
        // Index 0 is the empty tag, meaning follow the phone; the other tags follow at indexes 1
        // and up.
        List<String> tags = new ArrayList<>();
        tags.add(""); // system/Android choice
        Collections.addAll(tags, Txt.LANGUAGES);
        String[] names = new String[tags.size()];
        // The phone entry is named from the system's first locale, not from the app's current
        // language.
        Locale deviceLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
        for (int i = 0; i < names.length; i++) {
            names[i] = tags.get(i).isEmpty()
                ? Txt.s(R.string.device_language_phone, Txt.nativeName(deviceLocale.toLanguageTag()))
                : Txt.nativeName(tags.get(i));
        }
        // A current language missing from the list gives indexOf -1, which clamps to 0, the phone
        // entry.
        int selected = Math.max(0, tags.indexOf(Txt.language()));

        LinearLayout row = Neo.switchRow(c, "globe", -15084545,
            Txt.s(R.string.device_language), names[selected], null);
        row.setOnClickListener(v -> new AlertDialog.Builder(c)
            .setTitle(Txt.s(R.string.device_language))
            .setSingleChoiceItems(names, selected, (d, which) -> {
                d.dismiss();
                // Picking the already selected entry changes nothing.
                if (which == selected) return;
                Txt.setLanguage(tags.get(which));
            })
            .setNegativeButton(Txt.s(R.string.common_cancel), null)
            .show());
        return row;
    }

    /**
     * The layout-size choice. Selecting re-creates the activity so the new layout applies
     * immediately.
     */
    private LinearLayout layoutRow(Context c) {
        // Keys are index-aligned with names; the stored preference holds the key.
        String[] keys = { "auto", "regular", "compact" };
        // "auto" is shown with what it currently resolves to
        int h = c.getResources().getConfiguration().screenHeightDp;
        Configuration cfg = c.getResources().getConfiguration();
        String auto = Txt.s(
            IntercomView.compactFor(h, "auto") ? R.string.device_layout_auto_compact
          : IntercomView.largeFor(cfg.smallestScreenWidthDp, cfg.screenWidthDp,
                                  h, "auto") ? R.string.device_layout_auto_large
          : R.string.device_layout_auto_regular, h);
        String[] names = {
            auto,
            Txt.s(R.string.device_layout_regular),
            Txt.s(R.string.device_layout_compact) };
        String current = IntercomView.layoutPref(c);
        int selected = 0;
        // An unknown stored value leaves the selection at 0, auto.
        for (int i = 0; i < keys.length; i++) if (keys[i].equals(current)) selected = i;

        // Effectively final copy so the dialog lambda can use it.
        int chosen = selected;
        LinearLayout row = Neo.switchRow(c, "intercom", -15084545,
            Txt.s(R.string.device_layout), names[selected], null);
        row.setOnClickListener(v -> new AlertDialog.Builder(c)
            .setTitle(Txt.s(R.string.device_layout))
            .setSingleChoiceItems(names, chosen, (d, which) -> {
                d.dismiss();
                // Compares against the stored preference, so choosing the current value neither
                // saves nor recreates.
                if (keys[which].equals(IntercomView.layoutPref(c))) return;
                IntercomView.setLayoutPref(c, keys[which]);
                // re-inflate so the new layout applies now
                if (c instanceof Activity) ((Activity) c).recreate();
            })
            .setNegativeButton(Txt.s(R.string.common_cancel), null)
            .show());
        return row;
    }

    /** On which side the transmit button sits. */
    private LinearLayout pttSideRow(Context c) { return pttSideRow(c, null); }

    /** Same row as {@link #pttSideRow(Context)}, with a callback run after a change. */
    public static LinearLayout pttSideRow(Context c, Runnable onChanged) {
        // Keys are index-aligned with names; the row uses the short labels.
        String[] keys = { "auto", "left", "right" };
        String[] names = {
            Txt.s(R.string.device_ptt_side_auto_short),
            Txt.s(R.string.device_ptt_side_left_short),
            Txt.s(R.string.device_ptt_side_right_short) };
        String current = WindowSize.pttSide(c);
        int selected = 0;
        // An unknown stored value falls back to index 0, auto.
        for (int i = 0; i < keys.length; i++) if (keys[i].equals(current)) selected = i;

        LinearLayout row = Neo.switchRow(c, "intercom", -15084545,
            Txt.s(R.string.device_ptt_side), names[selected], null);
        // The row and the public dialog share one chooser, so the callback runs after a change
        // made from either.
        row.setOnClickListener(v -> choosePttSide(c, onChanged));
        return row;
    }

    /** The dialog behind {@link #pttSideRow(Context, Runnable)}. */
    public static void choosePttSide(Context c, Runnable onChanged) {
        String[] keys = { "auto", "left", "right" };
        // The dialog uses the long labels, in the same key order as the row.
        String[] names = {
            Txt.s(R.string.device_ptt_side_auto),
            Txt.s(R.string.device_ptt_side_left),
            Txt.s(R.string.device_ptt_side_right) };
        String current = WindowSize.pttSide(c);
        int selected = 0;
        for (int i = 0; i < keys.length; i++) if (keys[i].equals(current)) selected = i;
        int chosen = selected;
        new AlertDialog.Builder(c)
            .setTitle(Txt.s(R.string.device_ptt_side))
            .setSingleChoiceItems(names, chosen, (d, which) -> {
                d.dismiss();
                // Choosing the current side saves nothing, skips the callback and does not
                // recreate.
                if (which == chosen) return;
                WindowSize.setPttSide(c, keys[which]);
                // re-inflate so the button moves now
                if (onChanged != null) onChanged.run();
                if (c instanceof Activity) ((Activity) c).recreate();
            })
            .setNegativeButton(Txt.s(R.string.common_cancel), null)
            .show();
    }

}
