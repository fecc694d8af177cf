/*
 * Builds the bottom-sheet lists of saved WAV recordings and stored captions, plus the helpers
 * those lists use to play, share, find and delete a recording. Playback is one shared MediaPlayer
 * and the label of the row it plays, both held in static fields that only toggle and stop change.
 * Every delete path calls stop first, so no playback is left running on a file being removed.
 * Recordings are gathered by scanning the audio root's subfolders and the MediaStore index.
 * Captions come from the service's store, and the captions sheet is rebuilt by dismissing it and
 * calling captions again.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.ChannelStore;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.i18n.Txt;

import java.io.File;
import java.util.List;
import java.util.Locale;

/** Shared helpers for the media viewers: the audio root, recording
 *  playback, the share sheet and the recordings / captions lists. */
public final class MediaDialogs {
    private MediaDialogs() {}

    /** Public Download/DMR/Audio folder that holds the audio recordings. */
    public static File audioRoot() {
        // Resolved on every call. Recordings sit one level down, in per-channel subfolders;
        // findRecording builds that folder name from the channel name.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "DMR/Audio");
    }

    /** Playback state: the active player and the label of the row being played. */
    private static MediaPlayer MP;
    private static TextView NOW;

    /**
     * Shows at most the 150 newest recordings as rows. The bulk delete still covers every
     * collected file that the service does not have open, including files beyond the 150 shown.
     */
    public static void recordings(Context ui, RadioService svc) {
        float dp = Theme.dp(ui);
        LinearLayout box = page(ui, Txt.s(R.string.modes_media_recordings_title), "rec");
        // Collect WAVs from the audio root's subfolders and from the
        // MediaStore index, deduplicating by path.
        List<File> all = new java.util.ArrayList<>();
        java.util.HashSet<String> seen = new java.util.HashSet<>();
        File root = audioRoot();
        File[] kidDirs = root.listFiles();
        if (kidDirs != null) for (File dir : kidDirs) {
            // Only direct children of each subfolder are read, so WAVs lying in the root itself or
            // nested deeper are not listed; a plain file in the root returns null here and is
            // skipped.
            File[] fs = dir.listFiles();
            if (fs != null) for (File f : fs) {
                if (f.getName().endsWith(".wav") && seen.add(f.getAbsolutePath())) all.add(f);
            }
        }
        // Catches recordings that are indexed but sit outside the scanned folders. Any failure of
        // the query is swallowed, which keeps the folder-scan results.
        try (Cursor c = ui.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{android.provider.MediaStore.Audio.Media.DATA},
                android.provider.MediaStore.Audio.Media.RELATIVE_PATH + " LIKE ?",
                new String[]{"Download/DMR/Audio/%"}, null)) {
            while (c != null && c.moveToNext()) {
                String path = c.getString(0);
                if (path != null && path.endsWith(".wav") && seen.add(path)) all.add(new File(path));
            }
        } catch (Throwable ignored) {}
        // Newest first: b is compared before a on modification time.
        all.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        box.addView(hint(ui, all.isEmpty()
                ? Txt.s(R.string.modes_media_recordings_none)
                : Txt.s(R.string.modes_media_recordings_hint)));
        java.text.SimpleDateFormat df = Txt.dates("MM-dd HH:mm:ss", "MMddHHmmss");
        int n = 0;
        for (File f : all) {
            // n counts the rows already added, so rows 0 to 149 are built and the loop stops at
            // the 151st file.
            if (n++ >= 150) break;
            LinearLayout row = shell(ui);
            TextView top = Neo.label(ui,
                    "▶ " + f.getParentFile().getName() + "  ·  " + f.getName().replace(".wav", ""),
                    0xFF00E5FF, 14, true);
            row.addView(top);
            // Duration subtracts a 44-byte header and assumes 16000 bytes per second: a
            // 160044-byte file shows "10 s · 156 kB". Math.max keeps files shorter than the header
            // at 0 s.
            row.addView(Neo.label(ui, df.format(new java.util.Date(f.lastModified())) + String.format(
                            Locale.US, "  ·  %.0f s  ·  %.0f kB",
                            Math.max(0, f.length() - 44) / 16000.0, f.length() / 1024.0),
                    0xFFBFC8D0, 12, false));
            row.setClickable(true); row.setLongClickable(true);
            // The top label is passed so toggle can swap its ▶/■ prefix and colour.
            row.setOnClickListener(v -> toggle(ui, f, top));
            // Long-press deletes the recording after confirmation.
            if (ClearConfirm.allowed(svc, null)) row.setOnLongClickListener(v -> {
                ClearConfirm.ask(ui, svc, null,
                        Txt.s(R.string.modes_media_delete_confirm), f.getName(),
                        Txt.s(R.string.common_delete), true, () -> {
                    stop();
                    if (f.delete()) {
                        // Only this row is removed; the sheet stays open, and the bulk-delete list
                        // built below still contains the file.
                        box.removeView(row);
                        Toast.makeText(ui, Txt.s(R.string.modes_media_deleted), Toast.LENGTH_SHORT).show();
                    }
                });
                return true;
            });
            box.addView(row);
        }
        // Bulk delete of every listed recording the service does not
        // currently have open.
        java.util.Set<File> open = svc.recordingsOpen();
        List<File> sweep = new java.util.ArrayList<>();
        for (File rf : all) if (!open.contains(rf.getAbsoluteFile())) sweep.add(rf);
        // The sheet is created only after the button listener is set, so the listener reads the
        // dialog from this holder at click time rather than capturing it directly.
        final AlertDialog[] dlgHolder = { null };
        if (!sweep.isEmpty() && ClearConfirm.allowed(svc, null)) {
            TextView wipe = Neo.button(ui, Txt.s(R.string.modes_media_recordings_delete_all), "stop", 0xFFFF5468);
            wipe.setTextSize(14);
            LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(-1, -2);
            wlp.topMargin = (int) (12 * dp);
            box.addView(wipe, wlp);
            wipe.setOnClickListener(v -> ClearConfirm.ask(ui, svc, null,
                    Txt.p(R.plurals.modes_media_recordings_delete_all_ask, sweep.size(), sweep.size()),
                    Txt.s(R.string.modes_media_recordings_delete_all_msg),
                    Txt.s(R.string.common_delete), true, () -> {
                stop();
                int removed = 0;
                for (File rf : sweep) if (rf.delete()) removed++;
                Toast.makeText(ui, Txt.p(R.plurals.common_deleted_n, removed, removed), Toast.LENGTH_SHORT).show();
                // The sheet is dismissed instead of refreshed, because its rows now point to
                // deleted files.
                AlertDialog dd = dlgHolder[0]; if (dd != null) dd.dismiss();
            }));
        }
        dlgHolder[0] = dialog(ui, box);
        // Closing the sheet by any route ends playback.
        dlgHolder[0].setOnDismissListener(d -> stop());
    }

    static void toggle(Context ui, File f, TextView label) {
        // Tapping the row that is playing stops it. Tapping any other row stops the current player
        // and starts the new file.
        if (MP != null && NOW == label) { stop(); return; }
        stop();
        try {
            MP = new MediaPlayer();
            MP.setDataSource(f.getAbsolutePath());
            // Synchronous prepare: the file is loaded on the calling thread before start.
            MP.prepare();
            MP.start();
            NOW = label;
            // substring(2) drops the one-character symbol and the space that recordings puts
            // before every label.
            label.setText("■ " + label.getText().toString().substring(2));
            label.setTextColor(0xFF00FF00);
            // At the end of the file the player is released and the label returns to ▶.
            MP.setOnCompletionListener(m -> stop());
        } catch (Throwable t) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // throwing.
            Toast.makeText(ui, Txt.s(R.string.modes_media_cannot_play, String.valueOf(t.getMessage())), Toast.LENGTH_LONG).show();
            stop();
        }
    }

    static void stop() {
        // MP is cleared even when stop or release throws, so the next toggle always starts from a
        // fresh player.
        try { if (MP != null) MP.stop(); } catch (Throwable ignored) {}
        try { if (MP != null) MP.release(); } catch (Throwable ignored) {}
        MP = null;
        if (NOW != null) {
            // Puts the ▶ prefix and cyan colour back; a label text shorter than two characters
            // throws, and that is swallowed.
            try { NOW.setText("▶ " + NOW.getText().toString().substring(2));
                NOW.setTextColor(0xFF00E5FF); } catch (Throwable ignored) {}
            NOW = null;
        }
    }

    /** Locates a recording by its file name: the channel's folder first,
     *  then every folder under the audio root, then the MediaStore index. */
    public static File findRecording(Context ui, String channel, String filename) {
        // The name must be a plain basename; anything that looks like a
        // path is refused so the lookup cannot escape audioRoot.
        if (filename == null || filename.isEmpty()
                || filename.contains("/") || filename.contains("\\")) return null;
        File root = audioRoot();
        if (channel != null) {
            // Characters not allowed in file names are stripped from the channel name to form the
            // folder name, e.g. "A/B:1" becomes "AB1".
            File f = new File(new File(root, channel.replaceAll("[\\\\/:*?\"<>|]", "")), filename);
            if (f.isFile()) return f;
        }
        // Falls back to any channel folder; when several hold the same name, the first one in
        // listFiles order wins, and that order is not defined.
        File[] dirs = root.listFiles();
        if (dirs != null) for (File dir : dirs) {
            File f = new File(dir, filename);
            if (f.isFile()) return f;
        }
        // Without a Context the MediaStore cannot be queried, so only the folder lookups apply.
        if (ui == null) return null;
        // Fall back to the MediaStore audio index.
        try (Cursor hit = ui.getContentResolver().query(
                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{android.provider.MediaStore.Audio.Media.DATA},
                android.provider.MediaStore.Audio.Media.DISPLAY_NAME + "=? AND "
                        + android.provider.MediaStore.Audio.Media.RELATIVE_PATH + " LIKE ?",
                new String[]{filename, "Download/DMR/Audio/%"}, null)) {
            while (hit != null && hit.moveToNext()) {
                String path = hit.getString(0);
                // Index entries whose file no longer exists are skipped.
                if (path != null && new File(path).isFile()) return new File(path);
            }
        } catch (Throwable ignored) {}
        return null;
    }

    static void share(Context ui, File f, String mime, String title) {
        try {
            // Copy into the cache "share" folder and share that copy
            // through the FileProvider.
            File dir = new File(ui.getCacheDir(), "share");
            dir.mkdirs();
            // The copy keeps the original name, so sharing a file of the same name again
            // overwrites the earlier copy.
            File copy = new File(dir, f.getName());
            byte[] chunk = new byte[65536];
            try (java.io.InputStream in = new java.io.FileInputStream(f);
                    java.io.OutputStream out = new java.io.FileOutputStream(copy)) {
                // read returns -1 at end of stream, which ends the loop.
                for (int got; (got = in.read(chunk)) > 0; ) out.write(chunk, 0, got);
            }
            android.net.Uri uri = androidx.core.content.FileProvider.getUriForFile(
                    ui, ui.getPackageName() + ".files", copy);
            ui.startActivity(Intent.createChooser(
                    new Intent(Intent.ACTION_SEND).setType(mime)
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), title));
        } catch (Throwable t) {
            // Any failure, whether copying, building the URI or launching the chooser, ends here.
            Toast.makeText(ui, Txt.s(R.string.modes_sstv_share_failed, String.valueOf(t.getMessage())), Toast.LENGTH_LONG).show();
        }
    }

    /** Share / Delete menu for one recording. Delete is offered only when
     *  clearing is allowed and asks for confirmation; the runnable runs
     *  after a successful delete. */
    static void recordingActions(Context ui, File f, Runnable deleted) {
        // The delete option and its confirmation use whichever service instance is running when
        // the menu opens.
        RadioService svc = RadioService.running;
        String[] items = ClearConfirm.allowed(svc, null)
                ? new String[]{Txt.s(R.string.common_share), Txt.s(R.string.common_delete)}
                : new String[]{Txt.s(R.string.common_share)};
        new AlertDialog.Builder(ui).setTitle(f.getName())
                .setItems(items, (d, which) -> {
                    // Index 0 is always Share; index 1 exists only when delete was offered.
                    if (which == 0) share(ui, f, "audio/wav", Txt.s(R.string.common_share));
                    else ClearConfirm.ask(ui, svc, null,
                            Txt.s(R.string.modes_media_delete_confirm), f.getName(),
                            Txt.s(R.string.common_delete), true, () -> {
                        stop();
                        if (f.delete()) {
                            Toast.makeText(ui, Txt.s(R.string.modes_media_deleted), Toast.LENGTH_SHORT).show();
                            if (deleted != null) deleted.run();
                        }
                    });
                }).show();
    }

    public static void captions(Context ui, RadioService svc) {
        LinearLayout box = page(ui, Txt.s(R.string.modes_media_captions_title), "txt");
        // Each row is {timestamp, channel number, text, id}, at most 300 rows.
        List<Object[]> rows = svc.store().captions(300); // ts, channel, text, id
        box.addView(hint(ui, rows.isEmpty()
                ? Txt.s(R.string.modes_media_captions_none)
                : Txt.s(R.string.modes_media_captions_hint)));
        final AlertDialog[] dlg = {null};
        // Snapshot of the ids shown, which HistorySelect uses as the selectable set.
        List<Long> visibleIds = new java.util.ArrayList<>();
        for (Object[] r : rows) visibleIds.add((Long) r[3]);
        HistorySelect sel = new HistorySelect(ui, svc, "captions",
                () -> visibleIds,
                ids -> svc.store().deleteCaptions(ids),
                () -> { AlertDialog d = dlg[0]; if (d != null) d.dismiss(); captions(ui, svc); });
        box.addView(sel.bar);
        java.text.SimpleDateFormat df = Txt.dates("MM-dd HH:mm:ss", "MMddHHmmss");
        for (Object[] r : rows) {
            ChannelStore.Channel ch = svc.store().byNumber((Integer) r[1]);
            LinearLayout row = shell(ui);
            // The marker prefix and its trailing space are removed from the caption text before
            // display.
            row.addView(Neo.label(ui, ((String) r[2]).replace("\uD83D\uDCDD ", ""), 0xFFFFFFFF, 14, false));
            row.addView(Neo.label(ui, df.format(new java.util.Date((Long) r[0]))
                            + "  ·  " + (ch != null ? ch.name : Txt.s(R.string.modes_media_channel, String.valueOf(r[1]))),
                    0xFF8A98A6, 11, false));
            box.addView(sel.wrap(row, (Long) r[3]));
        }
        // Offer deleting the captions older than a chosen point.
        int totalCap = svc.store().captionCount();
        if (totalCap > 0) box.addView(HistorySelect.olderButton(ui, svc, "captions",
                ts -> svc.store().captionCountBefore(ts),
                ts -> svc.store().deleteCaptionsBefore(ts),
                () -> { AlertDialog d = dlg[0]; if (d != null) d.dismiss(); captions(ui, svc); }));
        if (totalCap > 0 && ClearConfirm.allowed(svc, "captions")) {
            TextView clear = Neo.button(ui, Txt.s(R.string.modes_media_captions_clear), "stop", 0xFFFF5468);
            clear.setTextSize(14);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
            cp.topMargin = (int) (12 * Theme.dp(ui));
            box.addView(clear, cp);
            clear.setOnClickListener(v -> ClearConfirm.ask(ui, svc, "captions",
                    Txt.p(R.plurals.modes_media_captions_clear_ask, totalCap, totalCap),
                    Txt.s(R.string.modes_media_captions_clear_msg),
                    Txt.s(R.string.common_delete), true, () -> {
                        // clearCaptions returns how many rows it removed; the sheet is then
                        // closed, not rebuilt.
                        int removed = svc.store().clearCaptions();
                        Toast.makeText(ui, Txt.p(R.plurals.common_deleted_n, removed, removed), Toast.LENGTH_SHORT).show();
                        AlertDialog d = dlg[0]; if (d != null) d.dismiss();
                    }));
        }
        dlg[0] = dialog(ui, box);
    }

    // --- Neo-look shell -----------------------------------------------
    /** Bottom-sheet body with a title and a meta tag. */
    private static LinearLayout page(Context ui, String title, String meta) {
        return Neo.sheetBody(ui, title, meta);
    }

    private static AlertDialog dialog(Context ui, LinearLayout box) {
        return Neo.showSheet(ui, box);
    }

    private static TextView hint(Context ui, String text) {
        return Neo.sheetHint(ui, text);
    }

    /**
     * One card per list entry, full width with 6 dp of space below it.
     */
    private static LinearLayout shell(Context ui) {
        float dp = Theme.dp(ui);
        LinearLayout box = new LinearLayout(ui);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(com.zalbemex.radio.ui.Neo.rowCard(ui));
        box.setPadding((int) (12 * dp), (int) (8 * dp), (int) (12 * dp), (int) (8 * dp));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = (int) (6 * dp);
        box.setLayoutParams(lp);
        return box;
    }
}
