/*
 * Builds the SSTV mode screen: a live preview fed by the packet engine's SSTV listener, a status
 * line with line progress, buttons that drive the monitor and decoder mode, and a thumbnail
 * gallery of saved pictures. The listener is registered on attach and cleared on detach, and each
 * decode callback updates the preview; a finished decode resets galleryStamp so the next refresh()
 * rescans the folder. refresh() syncs labels, button visibility and the gallery, and skips the
 * rebuild when the stamp is unchanged. The gallery cells, the selection bar actions (combine,
 * share, delete) and endSelect all share the multi-select state in selected, thumbs and selBar.
 * Combining plans the mosaic on a worker thread, then a review sheet edits that plan's arrays in
 * place before saving.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.zalbemex.ChannelStore;
import com.zalbemex.PacketEngine;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.SstvCombine;
import com.zalbemex.radio.i18n.Msg;
import com.zalbemex.radio.i18n.Txt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/** SSTV mode: shows pictures as they are decoded, plus a gallery of the
 *  pictures saved to Download/DMR/SSTV. */
public final class SstvScreen extends ModeScreen {

    /**
     * Taken once from svc.packet(); it supplies the last decoded bitmap, status messages and the
     * continuous-decoder switch.
     */
    private final PacketEngine pe;

    private final PassCard passCard;
    private final ImageView live;
    private final TextView status;
    private final ProgressBar progress;
    private final TextView progressText;
    private final LinearLayout gallery;
    private final TextView galleryTitle;
    /**
     * Signature of the last gallery scan: file count plus folder modification time, or 0 when the
     * folder cannot be listed. Setting it to -1 forces the next refresh() to rebuild.
     */
    private long galleryStamp = -1;

    /** Multi-select state: a set of file names plus the thumbnails, so a tap
     *  toggles without re-walking the directory. null = not selecting. */
    private Set<String> selected;
    /**
     * File name to thumbnail for the cells now in the gallery, so toggle() and endSelect() re-tint
     * views without listing the folder again; emptied on every rebuild.
     */
    private final Map<String, ImageView> thumbs = new HashMap<>();
    /**
     * Stays GONE until a long-press starts a selection; endSelect() hides it again.
     */
    private LinearLayout selBar;
    private TextView selCount;

    /**
     * Hidden together with switchBtn while the ISS session runs, and shown again otherwise.
     */
    private TextView sendBtn;
    private final TextView switchBtn;
    private TextView decoderBtn;

    public SstvScreen(Context c, RadioService svc, Runnable closeMode) {
        super(c, svc, "SSTV", "pkt", 0xFFB08CFF, closeMode);
        // Only the reference is kept here; the listener is attached later, in onAttachedToWindow.
        pe = svc.packet();

        ScrollView scroll = new ScrollView(c);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout wrap = new LinearLayout(c);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(14), dp(4), dp(14), dp(10));
        scroll.addView(wrap);

        // Upcoming ISS pass information.
        passCard = new PassCard(c);
        wrap.addView(passCard);

        // Live image being decoded, large, with an accent border.
        live = new ImageView(c);
        live.setAdjustViewBounds(true);
        live.setScaleType(ImageView.ScaleType.FIT_CENTER);
        live.setBackground(Neo.card(c, Neo.alpha(0xFFB08CFF, 0x66), 12));
        live.setPadding(dp(3), dp(3), dp(3), dp(3));
        // Full width (-1) with a fixed 260dp height, so the layout does not jump as preview
        // bitmaps of different sizes arrive.
        wrap.addView(live, new LinearLayout.LayoutParams(-1, dp(260)));

        status = Neo.text(c, "", 0xFFE2EDF7, 16, Neo.uiSemi(c));
        status.setPadding(0, dp(10), 0, dp(4));
        wrap.addView(status);

        progress = new ProgressBar(c, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is kept in thousandths so fractional line counts still move the bar smoothly.
        progress.setMax(1000);
        progress.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFFB08CFF));
        progress.setProgressBackgroundTintList(
                android.content.res.ColorStateList.valueOf(0xFF14263A));
        wrap.addView(progress, new LinearLayout.LayoutParams(-1, dp(8)));

        progressText = Neo.text(c, "", 0xFF6F849A, 12, Neo.mono(c));
        progressText.setPadding(0, dp(4), 0, 0);
        wrap.addView(progressText);

        wrap.addView(Neo.sheetHint(c, Txt.s(R.string.modes_sstv_hint)));

        galleryTitle = Neo.caps(c, Txt.s(R.string.modes_sstv_received));
        galleryTitle.setPadding(0, dp(14), 0, dp(6));
        wrap.addView(galleryTitle);
        // Long-press the Received header to delete all pictures.
        galleryTitle.setOnLongClickListener(longPressedView -> {
            deleteAll();
            return true;
        });

        // Multi-select controls, shown only while picking. Long-press a
        // thumbnail to start; tapping toggles.
        selBar = new LinearLayout(c);
        selBar.setOrientation(LinearLayout.VERTICAL);
        selBar.setVisibility(View.GONE);
        selBar.setPadding(0, 0, 0, dp(8));
        selCount = Neo.text(c, "", 0xFF8FE9FF, 15, Neo.uiMedium(c));
        selCount.setPadding(0, 0, 0, dp(6));
        selBar.addView(selCount);
        TextView selShare = Neo.button(c, Txt.s(R.string.common_share), null, 0xFF19D3FF);
        final TextView selDelete = Neo.button(c, Txt.s(R.string.common_delete), null, 0xFFFF5468);
        TextView selDone = Neo.button(c, Txt.s(R.string.common_done), null, 0xFF8DA2B8);
        TextView selCombine = Neo.button(c, Txt.s(R.string.modes_sstv_combine), null, 0xFF2BEA7A);
        // selectedFiles() drops names whose files are gone, so combine() may get fewer files than
        // are marked.
        selCombine.setOnClickListener(v -> combine(selectedFiles()));
        LinearLayout selRow = new LinearLayout(c);
        selBar.addView(selRow, new LinearLayout.LayoutParams(-1, -2));
        // Sets the left-to-right order; only buttons after the first get a left margin.
        TextView[] selButtons = {selCombine, selShare, selDelete, selDone};
        for (int i = 0; i < selButtons.length; i++) {
            TextView b = selButtons[i];
            b.setTextSize(14);
            b.setPadding(dp(4), 0, dp(4), 0);
            Neo.fit(b, true);
            LinearLayout.LayoutParams bp =
                    new LinearLayout.LayoutParams(0, dp(42), 1);
            if (i > 0) bp.leftMargin = dp(6);
            selRow.addView(b, bp);
        }
        selShare.setOnClickListener(v -> {
            List<File> sel = selectedFiles();
            if (sel.isEmpty()) toast(Txt.s(R.string.modes_sstv_tap_to_select));
            else share(sel);
        });
        ClearConfirm.gate(selDelete, svc, "sstv");
        selDelete.setOnClickListener(v -> {
            List<File> sel = selectedFiles();
            if (sel.isEmpty()) toast(Txt.s(R.string.modes_sstv_tap_to_select));
            else delete(sel, null);
        });
        selDone.setOnClickListener(v -> endSelect());

        HorizontalScrollView gScroll = new HorizontalScrollView(c);
        gScroll.setHorizontalScrollBarEnabled(false);
        gallery = new LinearLayout(c);
        gScroll.addView(gallery);
        wrap.addView(gScroll);
        // Replaces the bottom padding set earlier with top padding, because the bar is added below
        // the gallery.
        selBar.setPadding(0, dp(8), 0, 0);
        wrap.addView(selBar);

        content.addView(scroll);

        LinearLayout row1 = buttonRow();
        sendBtn = button(row1, Txt.s(R.string.modes_sstv_send), "send", 0xFFFFB020,
                v -> PktDialog.sheet(c, svc, "sstvSend"));
        // Restart the monitor, parked at 144.500 unless it already was.
        switchBtn = button(row1, "", "radio", 0xFF19D3FF,
                v -> {
                    // Read before the monitor stops, so the restart's second argument reflects the
                    // channel at the moment of the tap: already on 144.500 passes false.
                    boolean parkedFirst = parked();
                    svc.sstvMonitor(false, false);
                    // The restart's return value is shown directly as the toast.
                    toast(svc.sstvMonitor(true, !parkedFirst));
                });
        LinearLayout row2 = buttonRow();
        decoderBtn = button(row2, "", "scan", 0xFFB08CFF,
                v -> {
                    // While the ISS session runs, the decoder mode is fixed.
                    if (iss()) {
                        toast(Txt.s(R.string.modes_sstv_iss_robot));
                        return;
                    }
                    // Flips the engine flag, then reads it back for the toast; refresh() then
                    // relabels decoderBtn.
                    pe.setSstvContinuousMode(!pe.sstvContinuousMode());
                    toast(Txt.s(pe.sstvContinuousMode()
                            ? R.string.modes_sstv_mode_continuous_toast
                            : R.string.modes_sstv_mode_any_toast));
                    refresh();
                });
        button(row2, Txt.s(R.string.modes_sstv_stop), "stop", 0xFFFF5468,
                v -> {
                    // In ISS mode, Stop ends satellite tracking; otherwise it
                    // stops the SSTV monitor.
                    if (iss()) {
                        svc.endSatTracking();
                        toast(Txt.s(R.string.modes_sstv_iss_stopped));
                        close();
                    } else {
                        // Shows the message returned when the monitor is stopped, then closes the
                        // mode.
                        toast(svc.sstvMonitor(false, false));
                        close();
                    }
                });
        // Decode a saved recording instead of a live signal.
        LinearLayout row3 = buttonRow();
        button(row3, Txt.s(R.string.modes_sstv_decode_recording), "rec", 0xFF19D3FF,
                v -> RecordingsDialog.show(c, svc, "sstv"));

        // Show the last decoded picture unless the ISS session is active.
        if (pe.sstvLast() != null && !iss()) live.setImageBitmap(pe.sstvLast());
        // nice() turns a null or idle status into the waiting text.
        status.setText(nice(pe.sstvStatusMsg()));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs for every decode update; preview may be null, and totalLines is 0 when the line
        // count is not yet known.
        pe.setSstvListener((statusMsg, preview, lines, totalLines, finished) -> {
            if (preview != null) live.setImageBitmap(preview);
            status.setText(nice(statusMsg));
            if (totalLines > 0) {
                // Per-mille progress: 128 of 256 lines gives round(128000/256) = 500, a half-full
                // bar.
                progress.setProgress(Math.round(lines * 1000f / totalLines));
                progressText.setText(Txt.s(
                        R.string.modes_sstv_lines, lines, totalLines));
            } else if (!is(statusMsg, R.string.packet_sstv_receiving_line,
                    R.string.packet_sstv_receiving_mode,
                    R.string.packet_sstv_receiving_lines)) {
                // Any other unknown-total status shows a full bar if finished, otherwise an empty
                // one.
                progress.setProgress(finished ? 1000 : 0);
                progressText.setText("");
            }
            // The decode that just finished is not in the gallery yet; -1 makes the next refresh()
            // rescan.
            if (finished) galleryStamp = -1;   // a new file landed — re-scan
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Undoes the registration made on attach.
        pe.setSstvListener(null);
    }

    /** Status text for display, capitalised; idle or no status shows the
     *  waiting text. */
    private static String nice(Msg m) {
        // Both a missing status and the idle status key show the same waiting text.
        if (m == null || is(m, R.string.packet_sstv_idle)) return Txt.s(R.string.modes_sstv_waiting);
        String s = m.text();
        if (s.isEmpty()) return Txt.s(R.string.modes_sstv_waiting);
        // Upper-cases only the first character, using the app's locale: "receiving" becomes
        // "Receiving".
        return s.substring(0, 1).toUpperCase(Txt.locale()) + s.substring(1);
    }

    private static boolean is(Msg message, int... particularKeys) {
        // Matches when the message key equals the resource name of any given id; the message
        // itself must be non-null.
        for (int k : particularKeys) if (message.key().equals(Txt.name(k))) return true;
        return false;
    }

    /** True while the ISS satellite session is active. */
    private boolean iss() { return svc.satMode() == 2; }

    /** The satellite's nominal frequency when the ISS session is ready but the
     *  overhead pass has not started yet. */
    @Override
    protected long waitingHz() {
        RadioService.SatState sv = svc.satState();
        // Returns 0 unless the satellite state is ISS (mode 2) and still waiting for the pass.
        return sv != null && sv.mode == 2 && sv.waiting ? sv.nominalHz : 0;
    }

    /** One minute before the AOS the ISS tracker is waiting for. */
    @Override
    protected long waitingUntil() {
        RadioService.SatState sv = svc.satState();
        // Subtracts 60 000 ms from the AOS time; with no satellite state it returns 0.
        return sv == null ? 0 : sv.aos - 60_000L;
    }

    /** ISS keeps listening all pass. */
    @Override
    protected boolean stillRunning() { return pe.sstvRx() || iss(); }

    private boolean parked() {
        ChannelStore.Channel ch = svc.current();
        // Compares the current channel's receive frequency with 144.500 MHz exactly; with no
        // channel it returns false.
        return ch != null && ch.rxFreq == 144_500_000L;
    }

    @Override
    protected void refresh() {
        passCard.update(svc);
        // During ISS the label always reads continuous, matching the decoder button's refusal to
        // switch modes.
        String decoderLabel = Txt.s(pe.sstvUsingContinuous() || iss()
                ? R.string.modes_sstv_dec_continuous : R.string.modes_sstv_dec_any);
        // The text is set and refitted only when it changes, so repeated refreshes do not relayout
        // the button.
        if (!decoderLabel.contentEquals(decoderBtn.getText())) {
            decoderBtn.setText(decoderLabel);
            Neo.fit(decoderBtn);
        }
        // While waiting for the pass, the status line says so.
        long waitingH = waitingHz();
        // Overrides the status line while the pass has not started; the next listener update
        // replaces it.
        if (waitingH > 0) {
            set(status, Txt.s(R.string.modes_sstv_starts_with_pass));
            set(progressText, "");
        }
        if (iss()) {
            setSubtitle(Txt.s(R.string.modes_sstv_iss_subtitle,
                    Txt.freqMhz(svc.satState().nominalHz, 3)));
            if (switchBtn.getVisibility() != View.GONE) {
                switchBtn.setVisibility(View.GONE);
                sendBtn.setVisibility(View.GONE);
            }
        } else {
            setSubtitle(Txt.s(parked() ? R.string.modes_sstv_on_144
                    : R.string.modes_sstv_on_channel));
            // The switch is offered when the radio profile can tune 144.500 MHz, or when already
            // parked, so the user can always switch back to the channel.
            boolean show = svc.profile().tunable(144_500_000L) || parked();
            if (switchBtn.getVisibility() != (show ? View.VISIBLE : View.GONE))
                switchBtn.setVisibility(show ? View.VISIBLE : View.GONE);
            if (sendBtn.getVisibility() != View.VISIBLE) sendBtn.setVisibility(View.VISIBLE);
            String switchLabel = Txt.s(parked() ? R.string.modes_sstv_use_channel
                    : R.string.modes_sstv_go_144);
            if (!switchLabel.contentEquals(switchBtn.getText())) {
                switchBtn.setText(switchLabel);
                Neo.fit(switchBtn);
            }
        }

        // Rebuild the gallery only when the file count or folder changed.
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "DMR/SSTV");
        // Case-insensitive .png/.jpg filter; listFiles returns null when the folder is missing or
        // cannot be read.
        File[] files = dir.listFiles((d, n) ->
                n.toLowerCase(Locale.US).endsWith(".png") || n.toLowerCase(Locale.US).endsWith(".jpg"));
        // Example: 5 files and a folder time T give T + 5; a new file changes both parts.
        long stamp = files == null ? 0 : files.length + dir.lastModified();
        if (stamp == galleryStamp) return;
        galleryStamp = stamp;
        gallery.removeAllViews();
        // The old views are discarded by removeAllViews, so their map entries go too.
        thumbs.clear();   // old thumb views are about to be discarded
        if (files == null || files.length == 0) {
            galleryTitle.setText(Txt.s(R.string.modes_sstv_received_none));
            // Nothing is left to select, so selection mode ends and its bar hides.
            endSelect();   // the files it selected no longer exist
            return;
        }
        // Newest first, so the 24-cell cap keeps the most recent pictures.
        java.util.Arrays.sort(files, (a, b) ->
                Long.compare(b.lastModified(), a.lastModified()));
        galleryTitle.setText(Txt.s(R.string.modes_sstv_received_count, files.length));
        // At most 24 cells are built, but the title still shows the full file count.
        int max = Math.min(24, files.length);
        for (int i = 0; i < max; i++) {
            final File f = files[i];
            BitmapFactory.Options o = new BitmapFactory.Options();
            // A sample size of 4 decodes a quarter of the width and height (1/16 of the pixels).
            // decodeFile returns null for an unreadable file, leaving that thumbnail blank.
            o.inSampleSize = 4;
            Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), o);

            LinearLayout cell = new LinearLayout(c);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView thumb = new ImageView(c);
            // Fill the slot, cropping the picture rather than letterboxing it.
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            thumb.setImageBitmap(bm);
            thumb.setBackground(Neo.card(c, 0x3819D3FF, 8));
            thumb.setPadding(dp(2), dp(2), dp(2), dp(2));
            thumb.setClipToOutline(true);
            cell.addView(thumb, new LinearLayout.LayoutParams(dp(120), dp(96)));
            TextView t = Neo.text(c, ago(f.lastModified()), 0xFF6F849A, 11, Neo.uiMedium(c));
            t.setPadding(0, dp(3), 0, 0);
            cell.addView(t);
            // Keyed by file name, the same key the selected set uses.
            thumbs.put(f.getName(), thumb);
            // A selection survives a rebuild for any file that is still present.
            boolean sel = selected != null && selected.contains(f.getName());
            mark(thumb, sel);
            cell.setOnClickListener(v -> {
                // While selecting, a tap toggles; otherwise it opens the picture.
                if (selected != null) toggle(f);
                else view(f);
            });
            cell.setOnLongClickListener(v -> {
                // The first long-press creates the empty set and shows the bar, then toggle()
                // selects that picture; during a selection, a long-press toggles just like a tap.
                if (selected == null) { selected = new LinkedHashSet<>(); selBar.setVisibility(View.VISIBLE); }
                toggle(f);
                return true;
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.rightMargin = dp(8);
            gallery.addView(cell, lp);
        }
    }

    /** Show a received picture full-size, with its actions as buttons. */
    private void view(final File f) {
        // Delete is offered only when clearing SSTV pictures is allowed.
        showPicture(c, f, ClearConfirm.allowed(svc, "sstv")
                ? done -> delete(Collections.singletonList(f), done) : null);
    }

    /**
     * Builds and shows a picture sheet. When deletePicture is given, its Delete button passes the
     * handler a Runnable that dismisses this sheet, so the caller can close it after confirming.
     */
    static void showPicture(Context c, final File f,
                              Consumer<Runnable> deletePicture) {
        float density = Theme.dp(c);
        LinearLayout body = Neo.sheetBody(c, "📺  " + f.getName());
        ImageView picture = new ImageView(c);
        picture.setAdjustViewBounds(true);        // keep the aspect ratio, never crop
        // Decoded at full size, unlike the sampled gallery thumbnails; may be null for an
        // unreadable file.
        Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
        picture.setImageBitmap(bitmap);
        // The height comes from the picture's proportions; if decoding failed it falls back to
        // WRAP_CONTENT.
        int legibleHeight = bitmap != null && bitmap.getWidth() > 0
                ? Neo.sheetPictureHeightPx(c, bitmap.getWidth(), bitmap.getHeight())
                : ViewGroup.LayoutParams.WRAP_CONTENT;
        body.addView(picture, new LinearLayout.LayoutParams(-1, legibleHeight));
        body.addView(Neo.sheetHint(c, Txt.s(R.string.modes_sstv_received_at,
                new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        .format(new Date(f.lastModified())))));

        TextView shareBtn = Neo.button(c, Txt.s(R.string.common_share),
                "send", 0xFF19D3FF);
        shareBtn.setOnClickListener(cv -> MediaDialogs.share(c, f, "image/*",
                Txt.s(R.string.modes_sstv_share_picture)));
        body.addView(shareBtn, new LinearLayout.LayoutParams(-1,
                (int) (48 * density)));
        // A one-element holder lets the click lambda reach the dialog assigned after showSheet
        // returns; the null check covers a click before that.
        final AlertDialog[] dialogRef = {null};
        // Delete is offered only when the caller passes a handler.
        if (deletePicture != null) {
            TextView deleteBtn = Neo.button(c, Txt.s(R.string.common_delete),
                    "stop", 0xFFFF5468);
            LinearLayout.LayoutParams deleteParams = new LinearLayout.LayoutParams(-1,
                    (int) (48 * density));
            deleteParams.topMargin = (int) (8 * density);
            body.addView(deleteBtn, deleteParams);
            deleteBtn.setOnClickListener(cv -> deletePicture.accept(
                    () -> { if (dialogRef[0] != null) dialogRef[0].dismiss(); }));
        }
        dialogRef[0] = Neo.showSheet(c, body);
    }

    /** Tint a thumbnail to show whether it is selected; the rest dim while a
     *  selection is in progress, so "what is checked" reads at a glance. */
    private void mark(ImageView thumb, boolean sel) {
        thumb.setBackground(sel
                ? Neo.outline(c, 0xFF19D3FF, 0x40, 8, 3)
                : Neo.card(c, 0x3819D3FF, 8));
        thumb.setAlpha(selected != null && !sel ? 0.6f : 1f);
    }

    private void toggle(File f) {
        if (selected == null) return;
        // remove() returns false when the name was absent, and then it is added, so one call flips
        // the state.
        if (!selected.remove(f.getName())) selected.add(f.getName());
        // Re-tint every visible thumb rather than only the one touched, so the
        // dimming reflects the whole selection state.
        for (Map.Entry<String, ImageView> e : thumbs.entrySet())
            mark(e.getValue(), selected.contains(e.getKey()));
        // The plural resource gets the count twice: once to pick the form and once as the
        // formatted value.
        selCount.setText(Txt.p(R.plurals.modes_sstv_selected, selected.size(), selected.size()));
    }

    /** Stitch the selected pictures into one mosaic. The alignment plan is
     *  worked out off the UI thread, then the review sheet opens. */
    private void combine(final List<File> sel) {
        // A mosaic needs at least two pictures; with fewer, only a toast appears.
        if (sel.size() < 2) { toast(Txt.s(R.string.modes_sstv_select_two)); return; }
        toast(Txt.p(R.plurals.modes_sstv_lining_up, sel.size(), sel.size()));
        // Planning reads and aligns the images off the UI thread; post() returns to the UI thread,
        // where why[0] holds the reason when plan() returns null.
        new Thread(() -> {
            String[] why = new String[1];
            final SstvCombine.Plan plan = SstvCombine.plan(sel, why);
            post(() -> {
                if (plan == null) toast(why[0]);
                else combineSheet(plan);
            });
        }, "sstv-combine").start();
    }

    /** Review sheet for a mosaic: step through the sources, include or exclude
     *  each one, nudge its offset with a live preview, reset to the automatic
     *  plan, then save. */
    private void combineSheet(final SstvCombine.Plan plan) {
        LinearLayout body = Neo.sheetBody(c, Txt.p(
                R.plurals.modes_sstv_combine_title, plan.files.size(), plan.files.size()),
                "report");

        ImageView preview = new ImageView(c);
        preview.setAdjustViewBounds(true);
        // Reserve the preview's height from the mosaic's aspect ratio.
        body.addView(preview, new LinearLayout.LayoutParams(-1,
                Neo.sheetPictureHeightPx(c, Math.max(1, plan.w), plan.h)));
        TextView notice = Neo.sheetHint(c, "");
        body.addView(notice);

        // Starts on the first picture that is not the reference: with ref 0, picture 1 is shown
        // first.
        final int[] current = {plan.ref == 0 ? 1 : 0};
        // Chooses between the manual note and the automatic or unsure notes; reset clears it.
        final boolean[] touched = {false};   // set once the plan is edited by hand
        TextView pick = Neo.button(c, "", null, 0xFF19D3FF);
        final TextView include = Neo.button(c, "", null, 0xFF8DA2B8);
        pick.setTextSize(13);
        Neo.fit(include, true);
        LinearLayout row1 = new LinearLayout(c);
        row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.addView(pick, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams incLp = new LinearLayout.LayoutParams(dp(104), -1);
        incLp.leftMargin = dp(6);
        row1.addView(include, incLp);
        LinearLayout.LayoutParams r1p = new LinearLayout.LayoutParams(-1, -2);
        r1p.topMargin = dp(6);
        body.addView(row1, r1p);

        LinearLayout row2 = new LinearLayout(c);
        row2.setOrientation(LinearLayout.HORIZONTAL);
        final TextView[] nudge = {
                Neo.button(c, "▲", null, 0xFFB08CFF),
                Neo.button(c, "▼", null, 0xFFB08CFF),
                Neo.button(c, "◀", null, 0xFFB08CFF),
                Neo.button(c, "▶", null, 0xFFB08CFF)};
        // Pairs with nudge by index: ▲ adds -1 to dy, ▼ +1, ◀ adds +1 to dx, ▶ -1. The label code
        // likewise treats positive dx as left.
        final int[][] step = {{-1, 0}, {1, 0}, {0, 1}, {0, -1}};  // dy,dx
        for (int i = 0; i < 4; i++) {
            LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(0, dp(46), 1);
            if (i > 0) np.leftMargin = dp(6);
            row2.addView(nudge[i], np);
        }
        LinearLayout.LayoutParams r2p = new LinearLayout.LayoutParams(-1, -2);
        r2p.topMargin = dp(6);
        body.addView(row2, r2p);

        TextView reset = Neo.button(c, Txt.s(R.string.modes_sstv_automatic), null, 0xFF8DA2B8);
        TextView save = Neo.button(c, Txt.s(R.string.common_save), "check", 0xFF2BEA7A);
        Neo.fit(reset, true);
        Neo.fit(save, true);
        LinearLayout row3 = new LinearLayout(c);
        row3.setOrientation(LinearLayout.HORIZONTAL);
        row3.addView(reset, new LinearLayout.LayoutParams(0, dp(48), 1));
        LinearLayout.LayoutParams s3 = new LinearLayout.LayoutParams(0, dp(48), 1);
        s3.leftMargin = dp(6);
        row3.addView(save, s3);
        LinearLayout.LayoutParams r3p = new LinearLayout.LayoutParams(-1, -2);
        r3p.topMargin = dp(8);
        body.addView(row3, r3p);

        // Snapshots of the automatic plan, because the edits below change plan.dy, plan.dx and
        // plan.use in place and reset needs the originals.
        final int[] autoDy = plan.dy.clone();
        final int[] autoDx = plan.dx.clone();
        final boolean[] autoUse = plan.use.clone();
        final Runnable[] show = new Runnable[1];
        // Redraws all sheet state from the plan. Every edit handler calls it, so the labels,
        // notes, Save state and preview never lag behind the arrays.
        show[0] = () -> {
            int i = current[0];
            boolean isRef = i == plan.ref;
            // Strips the SSTV_ prefix and .png extension for a shorter label.
            String name = plan.files.get(i).getName().replace("SSTV_", "").replace(".png", "");
            // Example: dy -3 and dx 5 pick the up-left text with 3 and 5; an excluded picture
            // shows the out text, and the reference shows its own.
            String where = isRef ? Txt.s(R.string.modes_sstv_where_ref)
                    : !plan.use[i] ? Txt.s(R.string.modes_sstv_where_out)
                    : Txt.s(plan.dy[i] < 0
                        ? (plan.dx[i] > 0 ? R.string.modes_sstv_where_up_left
                            : R.string.modes_sstv_where_up_right)
                        : (plan.dx[i] > 0 ? R.string.modes_sstv_where_down_left
                            : R.string.modes_sstv_where_down_right),
                    Math.abs(plan.dy[i]), Math.abs(plan.dx[i]));
            pick.setText(Txt.s(R.string.modes_sstv_pick,
                    i + 1, plan.files.size(), name, where));
            include.setText(Txt.s(isRef ? R.string.modes_sstv_use_ref
                    : plan.use[i] ? R.string.modes_sstv_use_in
                    : R.string.modes_sstv_use_out));
            include.setEnabled(!isRef);
            include.setAlpha(isRef ? 0.5f : 1f);
            // Nudging is disabled for the reference and for excluded pictures, and they are dimmed
            // to show it.
            for (TextView n : nudge) { n.setEnabled(!isRef && plan.use[i]);
                n.setAlpha(isRef || !plan.use[i] ? 0.4f : 1f); }

            String unsure = plan.unsure();
            java.util.List<String> notes = new java.util.ArrayList<>();
            // With fewer than two pictures in use, a note explains it and Save is disabled below.
            if (plan.used() < 2)
                notes.add(Txt.s(R.string.modes_sstv_note_one));
            notes.add(touched[0]
                    ? Txt.s(R.string.modes_sstv_note_manual)
                    : unsure.isEmpty() ? Txt.s(R.string.modes_sstv_note_auto)
                    : Txt.s(R.string.modes_sstv_note_unsure, unsure));
            notes.add(Txt.s(R.string.modes_sstv_note_partial));
            notice.setText(String.join(Txt.s(R.string.modes_sentence_separator), notes));
            save.setEnabled(plan.used() >= 2);
            save.setAlpha(plan.used() >= 2 ? 1f : 0.4f);
            // render() supplies the w×h pixel array; the copy is scaled 2× without filtering so
            // edges stay sharp, then the unscaled bitmap is recycled because only the scaled one
            // is shown.
            Bitmap mosaic = Bitmap.createBitmap(plan.render(), plan.w, plan.h, Bitmap.Config.ARGB_8888);
            preview.setImageBitmap(Bitmap.createScaledBitmap(mosaic, plan.w * 2, plan.h * 2, false));
            mosaic.recycle();
        };

        // Steps through every source, including the reference, and wraps back to the first after
        // the last.
        pick.setOnClickListener(v -> { current[0] = (current[0] + 1) % plan.files.size(); show[0].run(); });
        include.setOnClickListener(v -> {
            int i = current[0];
            if (i == plan.ref) return;          // the reference is always in
            plan.use[i] = !plan.use[i];
            touched[0] = true; show[0].run();
        });
        for (int i = 0; i < 4; i++) {
            final int[] s = step[i];
            nudge[i].setOnClickListener(v -> { int k = current[0];
                plan.dy[k] += s[0]; plan.dx[k] += s[1]; touched[0] = true; show[0].run(); });
            nudge[i].setOnLongClickListener(v -> { int k = current[0];
                // A long-press moves eight pixels in that direction instead of one.
                plan.dy[k] += s[0] * 8; plan.dx[k] += s[1] * 8; touched[0] = true; show[0].run();
                return true; });
        }
        reset.setOnClickListener(v -> {
            // Copies the snapshots back into the plan's own arrays, so the plan object is the same
            // while its contents return to the automatic values.
            System.arraycopy(autoDy, 0, plan.dy, 0, autoDy.length);
            System.arraycopy(autoDx, 0, plan.dx, 0, autoDx.length);
            System.arraycopy(autoUse, 0, plan.use, 0, autoUse.length);
            touched[0] = false; show[0].run();
        });

        final AlertDialog[] dlg = {null};
        save.setOnClickListener(v -> {
            // On failure r.file is null: the message is shown and the sheet stays open for more
            // edits.
            SstvCombine.Result r = SstvCombine.save(plan);
            toast(r.message);
            if (r.file != null) {
                if (dlg[0] != null) dlg[0].dismiss();
                // Clears the selection and refreshes the gallery before opening the saved mosaic
                // in the picture sheet.
                endSelect();
                refresh();
                // Open the saved mosaic.
                view(r.file);
            }
        });

        // Fills the sheet once before it appears; the dialog reference is set afterwards for the
        // Save handler.
        show[0].run();
        dlg[0] = Neo.showSheet(c, body);
    }

    private void endSelect() {
        selected = null;
        if (selBar != null) selBar.setVisibility(View.GONE);
        // With selected now null, mark() restores the normal background and full opacity.
        for (ImageView v : thumbs.values()) mark(v, false);
    }

    private File sstvDir() {
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "DMR/SSTV");
    }

    private List<File> selectedFiles() {
        List<File> out = new ArrayList<>();
        // Outside selection mode the result is an empty list, which the callers report with a
        // toast.
        if (selected == null) return out;
        for (String name : selected) {
            File f = new File(sstvDir(), name);
            // Skips names whose files have been deleted or renamed since they were picked.
            if (f.isFile()) out.add(f);
        }
        return out;
    }

    /** Share the selection through FileProvider URIs. */
    private void share(List<File> files) {
        try {
            // Stage copies in the cache so the FileProvider can hand them out.
            File cacheDir = new File(c.getCacheDir(), "share");
            cacheDir.mkdirs();
            ArrayList<Uri> uris = new ArrayList<>();
            for (File f : files) {
                File staged = new File(cacheDir, f.getName());
                try (InputStream in = new FileInputStream(f);
                     OutputStream out = new FileOutputStream(staged)) {
                    byte[] buffer = new byte[65536];
                    // Copies in 64 KiB chunks until read() returns -1 at end of file.
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                }
                uris.add(FileProvider.getUriForFile(c,
                        c.getPackageName() + ".files", staged));
            }
            Intent send;
            // One picture uses ACTION_SEND with a single stream; more use ACTION_SEND_MULTIPLE
            // with a list.
            if (uris.size() == 1) {
                send = new Intent(Intent.ACTION_SEND).setType("image/*")
                        .putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }
            send.putExtra(Intent.EXTRA_TEXT, uris.size() == 1
                    ? Txt.s(R.string.modes_sstv_share_text_one)
                    : Txt.p(R.plurals.modes_sstv_share_text,
                        uris.size(), uris.size()))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            c.startActivity(Intent.createChooser(send, uris.size() == 1
                    ? Txt.s(R.string.modes_sstv_share_title_one)
                    : Txt.p(R.plurals.modes_sstv_share_title,
                        uris.size(), uris.size())));
        } catch (Throwable t) {
            toast(Txt.s(R.string.modes_sstv_share_failed, String.valueOf(t.getMessage())));
        }
    }

    /** Delete every picture in the folder, behind the same clear-confirmation
     *  gate and confirmation as a single delete. */
    private void deleteAll() {
        // Returns silently when clearing SSTV pictures is not allowed.
        if (!ClearConfirm.allowed(svc, "sstv")) return;
        File[] files = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "DMR/SSTV")
                .listFiles((d, n) -> n.toLowerCase(Locale.US).endsWith(".png")
                        || n.toLowerCase(Locale.US).endsWith(".jpg"));
        if (files == null || files.length == 0) return;
        // Passes every picture, including those beyond the 24 shown, to the same confirmation as a
        // single delete.
        delete(java.util.Arrays.asList(files), null);
    }

    private void delete(final List<File> files, final Runnable afterDeleted) {
        // A single-picture title for one file, and a plural title with the count for more.
        String title = files.size() == 1 ? Txt.s(R.string.modes_sstv_delete_one)
                : Txt.p(R.plurals.modes_sstv_delete_many, files.size(), files.size());
        ClearConfirm.ask(c, svc, "sstv", title,
                Txt.s(R.string.modes_sstv_delete_message), Txt.s(R.string.common_delete), false,
                () -> {
                    int n = 0;
                    // Counts only files that were actually removed, so the toast reports real
                    // deletions.
                    for (File f : files) if (f.delete()) n++;
                    toast(Txt.p(R.plurals.modes_sstv_deleted, n, n));
                    endSelect();
                    // The stamp is reset here because deletions can leave the count-plus-time sum
                    // unchanged.
                    galleryStamp = -1;   // force the grid to rebuild
                    refresh();
                    // From the picture sheet this dismisses it; selection and delete-all pass
                    // null.
                    if (afterDeleted != null) afterDeleted.run();
                });
    }
}
