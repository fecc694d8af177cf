/*
 * Builds the sheets for decoding a recording. One lists recent recordings and offers an upload.
 * The other shows live progress of a RecordingDecodeJob. Tapping a tile calls begin directly. An
 * upload goes through MainActivity.pickDocument and copyAndBegin, which copies the file on a
 * worker thread and posts back to the main looper before calling begin. begin starts the job and
 * opens progress, which reads the job's public fields every 500 ms on the main thread. Polling
 * stops once the job is done or the sheet is no longer showing.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.MainActivity;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.RecordingDecodeJob;
import com.zalbemex.radio.i18n.Txt;

import java.io.File;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Decode APRS packets or SSTV pictures from a recording: one from the
 * Recordings folder, or one you upload from storage. The progress dialog fills
 * with every packet or picture the decoder finds. Each entry is one tap away
 * from decoding.
 */
public final class RecordingsDialog {
    private RecordingsDialog() {}

    /** Open the pass list (or a progress view if a decode is already running). */
    public static void show(Context ctx, RadioService svc, String mode) {
        // A job that is still unfinished is reopened in its progress view rather than listed
        // again, so a second decode is never offered while one runs.
        RecordingDecodeJob running = RecordingDecodeJob.current();
        if (running != null && !running.done) {
            progress(ctx, running);
            return;
        }
        final float d = Theme.dp(ctx);
        final boolean sstv = "sstv".equals(mode);
        final LinearLayout c = Neo.sheetBody(ctx,
            Txt.s(sstv ? R.string.modes_recdec_title_sstv : R.string.modes_recdec_title_aprs), "rec");
        c.addView(Neo.sheetHint(ctx,
            Txt.s(sstv ? R.string.modes_recdec_hint_sstv : R.string.modes_recdec_hint_aprs)));

        // One-element array so the click lambdas, created before the sheet exists, can dismiss it
        // later. It stays null until showSheet returns, which is why each listener checks it
        // first.
        final AlertDialog[] holder = {null};
        List<File> files = RecordingDecodeJob.recordings(40);
        c.addView(Neo.sheetSection(ctx, Txt.s(files.isEmpty()
            ? R.string.modes_recdec_none : R.string.modes_recdec_list)));
        if (files.isEmpty()) {
            c.addView(Neo.sheetHint(ctx, Txt.s(R.string.modes_recdec_none_hint)));
        }

        TextView upload = Neo.button(ctx, Txt.s(R.string.modes_recdec_upload), "import", 0xFFFFB020);
        c.addView(upload);
        upload.setOnClickListener(v -> {
            // Only MainActivity offers pickDocument, so from any other Context the upload button
            // does nothing.
            if (!(ctx instanceof MainActivity)) {
                return;
            }
            if (holder[0] != null) {
                holder[0].dismiss();
            }
            ((MainActivity) ctx).pickDocument(uri -> copyAndBegin(ctx, svc, mode, uri));
        });

        SimpleDateFormat when = Txt.dates("EEE d MMM, HH:mm", "EEEdMMMHHmm", false);
        for (File f : files) {
            // Estimates duration from file size with a 44-byte header and 16000 bytes per second,
            // clamped at zero. For example, 1,000,044 bytes gives 62 s, shown in the minutes form
            // as 1 and 2.
            long secs = Math.max(0, (f.length() - 44) / 16000);
            // A "_pass" name picks the sstv icon in cyan with a generic title. A file whose parent
            // folder is "Uploaded" picks the import icon in amber. Any other file uses the rec
            // icon in violet with its own name.
            boolean pass = f.getName().contains("_pass");
            boolean uploaded = "Uploaded".equals(f.getParentFile().getName());
            // Only .wav files get a duration; any other file shows its size in KB, never less than
            // 1.
            String size = f.getName().toLowerCase(Locale.US).endsWith(".wav")
                ? (secs >= 60 ? Txt.s(R.string.modes_recdec_minutes, (int) (secs / 60), (int) (secs % 60))
                    : Txt.s(R.string.modes_recdec_seconds, (int) secs))
                : Txt.s(R.string.modes_recdec_kb, String.valueOf(Math.max(1, f.length() / 1024)));
            String detail = Txt.s(R.string.modes_recdec_row,
                f.getParentFile().getName(), when.format(new Date(f.lastModified())), size);
            LinearLayout tile = Neo.tile(ctx, pass ? "sstv" : (uploaded ? "import" : "rec"),
                pass ? 0xFF19D3FF : (uploaded ? 0xFFFFB020 : 0xFFB08CFF),
                pass ? Txt.s(R.string.modes_recdec_pass) : f.getName(), detail);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = (int) (8 * d);
            c.addView(tile, lp);
            // The list sheet is closed before begin, so only the progress sheet remains.
            tile.setOnClickListener(v -> {
                if (holder[0] != null) {
                    holder[0].dismiss();
                }
                begin(ctx, svc, mode, f);
            });
        }
        holder[0] = Neo.showSheet(ctx, c);
    }

    /** Copy a chosen document into the recordings Uploaded folder off the UI
     *  thread. */
    private static void copyAndBegin(Context ctx, RadioService svc, String mode, Uri uri) {
        // The content-resolver read and file write run off the UI thread; all UI work afterwards
        // is posted back to the main looper.
        new Thread(() -> {
            File dest = null;
            String error = null;
            try {
                String name = CodeplugDialog.displayName(ctx, uri);
                // Falls back to a fixed name when the document's display name can't be read or is
                // empty.
                if (name == null || name.isEmpty()) {
                    name = "recording.wav";
                }
                try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
                    dest = RecordingDecodeJob.saveUpload(name, in);
                }
            } catch (Throwable t) {
                // Any failure, including an Error, becomes a message. When the throwable carries
                // none, the generic unreadable text is used.
                error = t.getMessage() == null ? Txt.s(R.string.modes_recdec_unreadable) : t.getMessage();
            }
            // Effectively final copies so the posted lambda can capture the outcome of the try
            // block.
            String err = error;
            File saved = dest;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (err != null) {
                    Toast.makeText(ctx, err, Toast.LENGTH_LONG).show();
                } else {
                    begin(ctx, svc, mode, saved);
                }
            });
        }, "decode-copy").start();
    }

    /** Start the job and switch to its progress view. */
    private static void begin(Context ctx, RadioService svc, String mode, File recording) {
        // start returns null on success; any other value is an error text shown as a toast, and no
        // progress view opens.
        String start = RecordingDecodeJob.start(mode, recording, svc);
        if (start != null) {
            Toast.makeText(ctx, start, Toast.LENGTH_LONG).show();
            return;
        }
        // Relies on current() now returning the job that start just created.
        progress(ctx, RecordingDecodeJob.current());
    }

    /** Live progress of a running job: a bar, a stage line, and the tail of
     *  everything decoded so far. Closing the dialog does not stop the job. */
    private static void progress(Context ctx, RecordingDecodeJob job) {
        final float d = Theme.dp(ctx);
        final boolean sstv = "sstv".equals(job.mode);
        final LinearLayout c = Neo.sheetBody(ctx,
            Txt.s(sstv ? R.string.modes_recdec_decoding_sstv : R.string.modes_recdec_decoding_aprs),
            sstv ? "report" : "radio");
        c.addView(Neo.sheetHint(ctx, job.file.getName()));

        final TextView prog = Neo.text(ctx, "", 0xFFE2EDF7, 18, Neo.uiMedium(ctx));
        prog.setPadding(0, (int) (8 * d), 0, (int) (6 * d));
        c.addView(prog);
        final View bar = new View(ctx);
        LinearLayout frame = new LinearLayout(ctx);
        frame.setBackground(Neo.card(ctx, 0xFF1E3044, 6));
        // The bar starts at zero width and is resized on every tick to the job's percentage of the
        // frame.
        frame.addView(bar, new LinearLayout.LayoutParams(0, (int) (8 * d)));
        c.addView(frame, new LinearLayout.LayoutParams(-1, (int) (8 * d)));
        bar.setBackground(Neo.tint(ctx, sstv ? 0xFF19D3FF : 0xFF2BEA7A, 6, 0));
        final TextView log = Neo.text(ctx, "", 0xFF8DA2B8, 14, Neo.uiMedium(ctx));
        log.setLineSpacing(0, 1.15f);
        log.setTextIsSelectable(true);
        log.setPadding(0, (int) (12 * d), 0, (int) (8 * d));
        c.addView(log);
        final TextView stop = Neo.button(ctx, Txt.s(R.string.common_stop), "stop", 0xFFFF5468);
        c.addView(stop);

        // Stop only asks the job to cancel. The view keeps polling until the job reports done, and
        // then this button becomes Close.
        stop.setOnClickListener(v -> job.cancel());
        final AlertDialog dlg = Neo.showSheet(ctx, c);
        final Handler h = new Handler(Looper.getMainLooper());
        // A self-rescheduling runnable drives the view; each run repaints everything from the
        // job's current state.
        h.post(new Runnable() {
            @Override
            public void run() {
                if (!dlg.isShowing()) {
                    return; // dialog gone; the job keeps running off-screen
                }
                // The frame's width is 0 before layout, so the first tick may draw an empty bar.
                // Later, a 400 px frame at 37% gives a 148 px bar.
                int w = frame.getWidth();
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bar.getLayoutParams();
                lp.width = (int) (w * job.percent / 100.0);
                bar.setLayoutParams(lp);
                // An error takes precedence over done, and done over the running stage text. An
                // empty stage shows the percentage alone.
                if (job.error != null) {
                    prog.setText(Txt.s(R.string.modes_recdec_failed, job.error));
                } else if (job.done) {
                    prog.setText(job.summary != null ? job.summary : Txt.s(R.string.common_done));
                } else {
                    prog.setText(job.stage.isEmpty()
                        ? Txt.s(R.string.modes_recdec_percent, job.percent)
                        : Txt.s(R.string.modes_recdec_percent_stage, job.percent, job.stage));
                }
                StringBuilder sb = new StringBuilder();
                if (sstv) {
                    // Locks the list while reading because the decode thread appends to it
                    // concurrently.
                    synchronized (job.pictures) {
                        for (String picture : job.pictures) {
                            sb.append("📺 ").append(picture).append('\n');
                        }
                    }
                } else {
                    synchronized (job.packets) {
                        // Shows only the latest 60 packets. With 75 packets, indices 15 to 74 are
                        // shown, headed by a line carrying the total of 75.
                        int total = job.packets.size(), cap = 60; // show the latest 60
                        for (int i = Math.max(0, total - cap); i < total; i++) {
                            sb.append(job.packets.get(i)).append('\n');
                        }
                        if (total > cap) {
                            sb.insert(0, Txt.s(R.string.modes_recdec_last_60, total) + "\n");
                        }
                    }
                }
                // With nothing decoded, a placeholder shows while the job runs, and an empty log
                // once it is done.
                log.setText(sb.length() == 0
                    ? (job.done ? "" : Txt.s(sstv ? R.string.modes_recdec_pictures_here
                        : R.string.modes_recdec_packets_here))
                    : sb.toString().trim());
                // Once done, the button turns into Close and the runnable is not posted again,
                // which ends polling.
                if (job.done) {
                    stop.setText(Txt.s(R.string.common_close));
                    stop.setOnClickListener(v0 -> dlg.dismiss());
                } else {
                    h.postDelayed(this, 500);
                }
            }
        });
    }
}
