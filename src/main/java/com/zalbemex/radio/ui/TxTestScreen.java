/*
 * Runs the transmit test. It checks the build and the service first, then shows a warning sheet
 * whose switches must all be on before a worker thread starts TxTestSession. The session calls
 * back through the Ui methods from that worker thread. Each question posts a sheet to the main
 * looper and blocks on a CountDownLatch until the operator answers. The transmitting sheet lives
 * in keySheet and keyText, which are touched only inside main-looper runnables. After the run the
 * transmitter is released, the report is saved and a result sheet offers sharing.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zalbemex.BuildIdentity;
import com.zalbemex.MainActivity;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.TestFrequency;
import com.zalbemex.TxReport;
import com.zalbemex.TxTestSession;
import com.zalbemex.radio.i18n.Txt;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;

/** Launches the transmit-test flow and draws its dialogs — the {@link TxTestSession.Ui}
 *  implementation. */
public final class TxTestScreen implements TxTestSession.Ui {

    /**
     * Every view change made from a worker thread goes through this handler. Because keySheet and
     * keyText are only read and written in runnables posted here, they need no locking.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Context context;
    private final RadioService svc;
    private final Runnable shareReport;
    /**
     * Set in run() before the worker starts, and null until then. The release button checks for
     * null; result() reads its report after the worker has finished.
     */
    private TxTestSession session;
    /**
     * The single transmitting sheet, non-null while it is shown, so that repeated keying calls
     * update one sheet instead of stacking new ones.
     */
    private AlertDialog keySheet;
    private TextView keyText;

    private TxTestScreen(Context c, RadioService service, Runnable shareReport) {
        this.context = c;
        this.svc = service;
        this.shareReport = shareReport;
    }

    /** Entry point: the build gate and the service readiness check first, then
     *  the warning sheet, then the run itself. */
    public static void open(Context c, RadioService svc, Runnable shareReport) {
        // With no service the call does nothing at all, not even an info sheet.
        if (svc == null) return;
        BuildIdentity.Info build = BuildIdentity.gather(c);
        TxReport.Gate gate = TxTestSession.gate(svc, build);
        if (!gate.ok) {
            // A refused build shows the gate's reason followed by the build text, so the operator
            // sees which build was refused.
            info(c, Txt.s(R.string.device_txtest_title), gate.reason + "\n\n" + build.text());
            return;
        }
        // Readiness is checked only after the gate passes, so a refused build always gets the gate
        // message, even when the service is also not ready.
        if (!svc.isReady()) {
            info(c, Txt.s(R.string.device_txtest_title), Txt.s(R.string.device_txtest_take_over));
            return;
        }
        // An instance exists only once both checks pass, and each instance owns one session and
        // its sheets.
        new TxTestScreen(c, svc, shareReport).safety(build, gate);
    }

    // --- Warning sheet -------------------------------------------------------

    private static void info(Context c, String title, String body) {
        LinearLayout body1 = Neo.sheetBody(c, title, "radio");
        body1.addView(Neo.sheetHint(c, body));
        // The one-element array lets the click lambda reach the dialog, which only exists once
        // showSheet returns at the end.
        final AlertDialog[] d = new AlertDialog[1];
        TextView ok = Neo.button(c, Txt.s(R.string.common_ok), null, -15084545);
        ok.setOnClickListener(v -> d[0].dismiss());
        body1.addView(ok, new LinearLayout.LayoutParams(
                -1, Theme.dp(c, 48)));
        d[0] = Neo.showSheet(c, body1);
    }

    /** The build identity plus the operator conditions. The operator must switch
     *  each one on before the test can start. */
    private void safety(BuildIdentity.Info build, TxReport.Gate gate) {
        LinearLayout body = Neo.sheetBody(c(), Txt.s(R.string.device_txtest_title), "radio");
        body.addView(Neo.sheetHint(c(), Txt.s(R.string.device_txtest_intro)));

        // When the gate reports a fork, the build text gets a warning prefix, a different colour
        // and an extra hint below it.
        TextView who = Neo.label(c(), (gate.fork ? "⚠ " : "") + build.text().trim(),
                gate.fork ? -20448 : -7494984, 12, false);
        who.setTypeface(Neo.mono(c()));
        who.setTextSize(11);
        body.addView(who);
        if (gate.fork) body.addView(Neo.sheetHint(c(), Txt.s(R.string.device_txtest_fork)));

        body.addView(Neo.sheetSection(c(), Txt.s(R.string.device_txtest_before)));
        // There is one switch per TxReport.SAFETY entry, and its label comes from SAFETY_SHOWN at
        // the same index, so SAFETY_SHOWN needs at least as many entries.
        final Neo.NeonSwitch[] checks = new Neo.NeonSwitch[TxReport.SAFETY.length];
        for (int i = 0; i < checks.length; i++) {
            checks[i] = new Neo.NeonSwitch(c());
            checks[i].setAccent(-20448);
            LinearLayout row = Neo.switchRow(c(), "alert", -20448,
                    Txt.s(TxTestSession.SAFETY_SHOWN[i]), null, checks[i]);
            row.setBackground(Neo.rowCard(c()));
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
            rp.bottomMargin = Theme.dp(c(), 6);
            body.addView(row, rp);
        }

        final AlertDialog[] d = new AlertDialog[1];
        TextView start = Neo.button(c(), Txt.s(R.string.device_txtest_start), "ptt", -43928);
        // The switches are read only when Start is clicked. If any is off, a toast appears and the
        // sheet stays open; if all are on, the sheet closes and the run begins.
        start.setOnClickListener(v -> {
            for (Neo.NeonSwitch sw : checks)
                if (!sw.isChecked()) {
                    Toast.makeText(c(), Txt.s(R.string.device_txtest_confirm_rules), Toast.LENGTH_SHORT).show();
                    return;
                }
            d[0].dismiss();
            // The start time is taken at the moment of confirmation, not when the sheet opened.
            run(build, System.currentTimeMillis());
        });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, Theme.dp(c(), 52));
        sp.topMargin = Theme.dp(c(), 10);
        body.addView(start, sp);
        TextView no = Neo.button(c(), Txt.s(R.string.common_not_now), null, -15084545);
        // Not now only closes the sheet, and no session is created.
        no.setOnClickListener(v -> d[0].dismiss());
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, Theme.dp(c(), 48));
        np.topMargin = Theme.dp(c(), 8);
        body.addView(no, np);
        d[0] = Neo.showSheet(c(), body);
    }

    private Context c() { return context; }

    // --- The run -------------------------------------------------------------

    private void run(BuildIdentity.Info build, long startedAt) {
        // Created on the main thread before the worker starts, so both the worker and the later
        // result() see the same session.
        session = new TxTestSession(svc, c(), this);
        new Thread(() -> {
            // Stays null unless something fails, and collects the messages of every failure.
            String fatal = null;
            File out = null;
            // Catching Throwable means the release and the save below always run. A null message
            // becomes the text "null" through String.valueOf.
            try { session.run(build, startedAt); }
            catch (Throwable t) { fatal = String.valueOf(t.getMessage()); }
            // Whatever happened above, never leave the transmitter keyed.
            try { if (svc.pttHeld()) svc.ptt(false); } catch (Throwable ignored) {}
            // The save runs even after a failed run, so a partial report is still kept. If the run
            // failed with "a" and the save with "b", fatal becomes "a; " followed by the saving
            // text built from "b".
            try { out = TxTestSession.save(c(), svc, session.report); }
            catch (Throwable t) {
                fatal = (fatal == null ? "" : fatal + "; ")
                        + Txt.s(R.string.device_txtest_saving, String.valueOf(t.getMessage()));
            }
            File finalOut = out;
            String finalFatal = fatal;
            // Views must be built on the main thread, so the result sheet is posted rather than
            // shown from here.
            ui.post(() -> result(finalOut, finalFatal));
        }, "tx-test-session").start();
    }

    private void result(File out, String fatal) {
        LinearLayout body = Neo.sheetBody(c(), Txt.s(R.string.device_txtest_results), "radio");
        StringBuilder sb = new StringBuilder();
        // Each step becomes one "name: result" line, and any fatal text follows after a blank
        // line. Trimming drops the last newline; with no steps and no failure the label is empty.
        for (TxReport.Step s : session.report.steps) {
            sb.append(TxTestSession.shown(s)).append(": ")
                    .append(TxTestSession.shownResult(s.result)).append('\n');
        }
        if (fatal != null) sb.append('\n').append(Txt.s(R.string.device_txtest_problem, fatal)).append('\n');
        body.addView(Neo.label(c(), sb.toString().trim(), -1905161, 14, false));
        // A successful save is described by the report file name and the name of the folder that
        // holds it.
        body.addView(Neo.sheetHint(c(), out != null
                ? Txt.s(R.string.device_txtest_saved,
                        "tx-report.json", out.getParentFile().getName())
                : Txt.s(R.string.device_txtest_not_saved)));

        final AlertDialog[] d = new AlertDialog[1];
        // The share buttons appear only when the save succeeded; otherwise the only button is
        // Close.
        if (out != null) {
            // The caller's export shares the saved report along with everything else.
            TextView share = Neo.button(c(), Txt.s(R.string.device_txtest_share_zip), "send", -13899142);
            share.setOnClickListener(v -> {
                d[0].dismiss();
                // With no shareReport callback, this button only closes the sheet.
                if (shareReport != null) shareReport.run();
            });
            body.addView(share, new LinearLayout.LayoutParams(-1, Theme.dp(c(), 50)));

            TextView json = Neo.button(c(), Txt.s(R.string.device_txtest_share_json,
                    "tx-report.json"), "send", -15084545);
            json.setOnClickListener(v -> {
                d[0].dismiss();
                shareJson(out);
            });
            LinearLayout.LayoutParams jp = new LinearLayout.LayoutParams(-1, Theme.dp(c(), 50));
            jp.topMargin = Theme.dp(c(), 8);
            body.addView(json, jp);
        }
        TextView close = Neo.button(c(), Txt.s(R.string.common_close), null, -15084545);
        close.setOnClickListener(v -> d[0].dismiss());
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, Theme.dp(c(), 48));
        cp.topMargin = Theme.dp(c(), 8);
        body.addView(close, cp);
        d[0] = Neo.showSheet(c(), body);
    }

    /** Share the report on its own as a JSON file. */
    private void shareJson(File out) {
        try {
            // A copy made by shareCopy is shared, not the saved file itself. Its URI comes from
            // FileProvider under the package name plus ".files", and the read-grant flag lets the
            // receiving app open it.
            File shared = TxTestSession.shareCopy(c(), out);
            Uri uri = FileProvider.getUriForFile(c(), c().getPackageName() + ".files", shared);
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType("application/json")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_SUBJECT,
                            "SignalDeck transmit test: " + Build.MANUFACTURER + " " + Build.MODEL)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            c().startActivity(Intent.createChooser(send,
                    Txt.s(R.string.device_txtest_share_file, "tx-report.json")));
        } catch (Throwable t) {
            Toast.makeText(c(), Txt.s(R.string.device_txtest_share_failed,
                    String.valueOf(t.getMessage())), Toast.LENGTH_LONG).show();
        }
    }

    // --- TxTestSession.Ui ----------------------------------------------------

    @Override
    public int choose(String title, String body, String... options) throws InterruptedException {
        // Called on the session's worker thread, where it blocks until a button is pressed. Called
        // on the main thread, the await would block the looper, so the posted sheet could never
        // appear.
        CountDownLatch latch = new CountDownLatch(1);
        // Only a button click sets the answer and opens the latch, so the method always returns an
        // option index. An interrupt throws InterruptedException instead.
        int[] answer = {-1};
        ui.post(() -> {
            LinearLayout b = Neo.sheetBody(c(), title);
            b.addView(Neo.sheetHint(c(), body));
            final AlertDialog[] d = new AlertDialog[1];
            for (int i = 0; i < options.length; i++) {
                // The stop check comes first, then the transmit check, and otherwise only the
                // first option is highlighted. For example, with options "Key" (transmits) and the
                // stop text, index 0 gets the transmit colour and index 1 the stop colour.
                boolean stop = options[i].equals(Txt.s(R.string.txtest_stop));
                boolean drive = TxTestSession.transmits(options[i]);
                int color = stop ? -43928 : drive ? -20448 : i == 0 ? -13899142 : -15084545;
                TextView b1 = Neo.button(c(), options[i], null, color);
                int code = i;
                b1.setOnClickListener(v -> {
                    answer[0] = code;
                    d[0].dismiss();
                    latch.countDown();
                });
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, Theme.dp(c(), 48));
                p.topMargin = Theme.dp(c(), i == 0 ? 4 : 8);
                b.addView(b1, p);
            }
            d[0] = Neo.showSheet(c(), b);
            // Not cancelable, so neither back nor an outside tap can close the sheet without
            // opening the latch.
            d[0].setCancelable(false);
        });
        latch.await();
        return answer[0];
    }

    @Override
    public String[] form(String title, String body, String[] labels, String[] defaults, boolean[] numeric)
            throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        String[][] answer = {null};
        ui.post(() -> {
            LinearLayout b = Neo.sheetBody(c(), title);
            b.addView(Neo.sheetHint(c(), body));
            // labels, defaults and numeric are read at the same index, so defaults and numeric
            // must be at least as long as labels.
            EditText[] fields = new EditText[labels.length];
            for (int i = 0; i < labels.length; i++) {
                b.addView(Neo.sheetSection(c(), labels[i]));
                EditText e = new EditText(c());
                e.setTextColor(-1905161);
                e.setHintTextColor(-9468774);
                e.setTypeface(Neo.mono(c()));
                e.setText(defaults[i]);
                e.setBackground(Neo.rowCard(c()));
                int pad = Theme.dp(c(), 10);
                e.setPadding(pad, pad, pad, pad);
                // Numeric fields accept a sign and a decimal point, such as "-12.5"; text fields
                // start each sentence with a capital.
                e.setInputType(numeric[i]
                        ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                                | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                b.addView(e, new LinearLayout.LayoutParams(-1, -2));
                fields[i] = e;
            }
            final AlertDialog[] d = new AlertDialog[1];
            TextView go = Neo.button(c(), Txt.s(R.string.common_continue), null, -13899142);
            go.setOnClickListener(v -> {
                String[] values = new String[fields.length];
                // The values are read when Continue is clicked and come back in label order.
                for (int i = 0; i < fields.length; i++) values[i] = fields[i].getText().toString();
                answer[0] = values;
                d[0].dismiss();
                latch.countDown();
            });
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(-1, Theme.dp(c(), 48));
            gp.topMargin = Theme.dp(c(), 12);
            b.addView(go, gp);
            TextView skip = Neo.button(c(), Txt.s(R.string.device_txtest_leave_empty), null, -15084545);
            skip.setOnClickListener(v -> {
                // Leave empty returns TxTestSession.leftEmpty for the field count, so anything
                // typed into the fields is discarded.
                answer[0] = TxTestSession.leftEmpty(fields.length);
                d[0].dismiss();
                latch.countDown();
            });
            LinearLayout.LayoutParams skipP = new LinearLayout.LayoutParams(-1, Theme.dp(c(), 48));
            skipP.topMargin = Theme.dp(c(), 8);
            b.addView(skip, skipP);
            d[0] = Neo.showSheet(c(), b);
            d[0].setCancelable(false);
        });
        latch.await();
        return answer[0];
    }

    @Override
    public String[] pickRecording() throws InterruptedException {
        // Only MainActivity can pick a document. Any other context returns null at once, the same
        // as choosing no file.
        if (!(context instanceof MainActivity)) return null;
        CountDownLatch latch = new CountDownLatch(1);
        String[][] answer = {null};
        // Declared outside the post so that the hashing thread can dismiss the sheet later.
        final AlertDialog[] d = new AlertDialog[1];
        ui.post(() -> {
            LinearLayout b = Neo.sheetBody(c(), Txt.s(R.string.device_txtest_recording), "rec");
            TextView status = Neo.label(c(), Txt.s(R.string.device_txtest_pick),
                    -7494984, 13, false);
            b.addView(status);
            TextView none = Neo.button(c(), Txt.s(R.string.device_txtest_no_file), null, -15084545);
            // No file leaves the answer null and unblocks the session.
            none.setOnClickListener(v -> {
                d[0].dismiss();
                latch.countDown();
            });
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-1, Theme.dp(c(), 48));
            np.topMargin = Theme.dp(c(), 12);
            b.addView(none, np);
            d[0] = Neo.showSheet(c(), b);
            d[0].setCancelable(false);
            ((MainActivity) context).pickDocument(uri -> {
                status.setText(Txt.s(R.string.device_txtest_hashing));
                new Thread(() -> {
                    try (InputStream in = c().getContentResolver().openInputStream(uri)) {
                        // The last path segment is the fallback name. The display-name query
                        // replaces it when it returns a row, and a failed query keeps the
                        // fallback.
                        String name = uri.getLastPathSegment();
                        try (Cursor cur = c().getContentResolver().query(uri,
                                new String[]{android.provider.OpenableColumns.DISPLAY_NAME},
                                null, null, null)) {
                            if (cur != null && cur.moveToFirst()) name = cur.getString(0);
                        } catch (Throwable ignored) {}
                        // The answer is the name followed by the two strings from sha256, in the
                        // order sha256 returns them.
                        String[] hash = TxReport.sha256(in);
                        answer[0] = new String[]{name, hash[0], hash[1]};
                    }
                    catch (Throwable t) {
                        ui.post(() -> Toast.makeText(c(), Txt.s(R.string.device_txtest_read_failed,
                                String.valueOf(t.getMessage())), Toast.LENGTH_LONG).show());
                    }
                    // The sheet is closed and the latch opened on both paths, so the session never
                    // stays blocked once a file has been picked.
                    ui.post(() -> d[0].dismiss());
                    latch.countDown();
                }, "tx-test-hash").start();
            });
        });
        latch.await();
        return answer[0];
    }

    @Override
    public void keying(String status) {
        ui.post(() -> {
            // The first call builds the sheet, and later calls only replace its status text. All
            // calls are posted to one looper, so they apply in the order they were made.
            if (keySheet == null) {
                LinearLayout b = Neo.sheetBody(c(), Txt.s(R.string.device_txtest_transmitting), "radio");
                keyText = Neo.label(c(), status, -1905161, 15, false);
                b.addView(keyText);
                TextView stop = Neo.button(c(), Txt.s(R.string.device_txtest_release), "stop", -43928);
                // Release asks the session to let go of the transmitter, but the sheet stays open
                // until keyingDone arrives.
                stop.setOnClickListener(v -> { if (session != null) session.releaseNow(); });
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, Theme.dp(c(), 56));
                p.topMargin = Theme.dp(c(), 14);
                b.addView(stop, p);
                keySheet = Neo.showSheet(c(), b);
                keySheet.setCancelable(false);
            } else {
                keyText.setText(status);
            }
        });
    }

    @Override
    public void keyingDone() {
        ui.post(() -> {
            // The null check makes a second call, or a call without any keying, harmless. Clearing
            // both fields makes the next keying build a fresh sheet.
            if (keySheet != null) {
                keySheet.dismiss();
                keySheet = null;
                keyText = null;
            }
        });
    }

    @Override
    public TestFrequency.Choice testFrequency(TestFrequency.Choice start) throws InterruptedException {
        // The sheet starts from the caller's choice, is marked as a transmit pick, gets the
        // current channel and local id from the service and labels its cancel option as skip. The
        // method returns whatever ask returns.
        TestFrequencySheet.Spec spec = new TestFrequencySheet.Spec();
        spec.start = start;
        spec.transmit = true;
        spec.now = svc.current();
        spec.ownId = svc.localId();
        spec.cancel = Txt.s(R.string.txtest_skip);
        return TestFrequencySheet.ask(c(), ui, spec);
    }
}
