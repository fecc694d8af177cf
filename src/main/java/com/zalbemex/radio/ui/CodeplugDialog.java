/*
 * Moves channel lists between this radio app and other apps, in both directions. The menu sends
 * the user to one of two places. The export sheet gathers ticked channels, their nets and a name
 * into a Codeplug, then hands its text and optional file attachments to a share chooser. The
 * import path reads text from the clipboard or a picked document, parses it with Codeplug.read and
 * opens the preview sheet, which ticks only channels the store does not already hold and saves the
 * ticked ones as new channels, optionally wrapped in a freshly named zone. Both sheets keep their
 * selection in a set local to the call and redraw every CheckRow's tick from it after each change,
 * while export choices and the list name persist in the "codeplug" shared preferences.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.ChannelStore;
import com.zalbemex.Codeplug;
import com.zalbemex.MainActivity;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.solravio.NetFinder;
import com.zalbemex.radio.i18n.Txt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Import and share of channel lists (codeplugs).
 */
public final class CodeplugDialog {

    /**
     * Only static helpers live here; the private constructor keeps the class from being
     * instantiated.
     */
    private CodeplugDialog() {}

    /**
     * Share menu: share the channels, import a codeplug from the clipboard,
     * or import one from a file. Both imports land in the same preview.
     */
    public static void menu(Context a, RadioService svc, Runnable refresh) {
        // Refused when backup is not allowed.
        if (svc != null
                && !svc.adminAllowed("backup")) {
            // A null service skips the permission check, so the menu can still open without one;
            // the refusal toast ends the call before any dialog is built.
            android.widget.Toast.makeText(a, com.zalbemex.Restricted.refused(),
                    android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(a)
            .setTitle(Txt.s(R.string.channels_share_title))
            .setItems(new String[]{
                    Txt.s(R.string.channels_share_menu_share),
                    Txt.s(R.string.channels_share_menu_clipboard),
                    Txt.s(R.string.channels_share_menu_file)}, (d, w) -> {
                // The index follows the order of the three labels: 0 shares, 1 imports from the
                // clipboard, anything else opens the file picker, which happens only when the
                // context is a MainActivity and otherwise does nothing.
                if (w == 0) { CodeplugDialog.share(a, svc); return; }
                if (w == 1) {
                    ClipboardManager cm =
                            (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
                    CharSequence clip = null;
                    // Text is read only when the clipboard holds at least one item; coerceToText
                    // turns the first item into a string even when it is a URI or intent clip.
                    if (cm != null && cm.getPrimaryClip() != null
                            && cm.getPrimaryClip().getItemCount() > 0) {
                        clip = cm.getPrimaryClip().getItemAt(0).coerceToText(a);
                    }
                    // Clipboard text has no file name to pass, and a null result from the reader
                    // is treated as nothing importable.
                    Codeplug c = Codeplug.read(clip == null ? null : clip.toString(), null);
                    if (c == null) {
                        android.widget.Toast.makeText(a,
                                Txt.s(R.string.channels_share_clipboard_empty),
                                android.widget.Toast.LENGTH_LONG).show();
                    } else {
                        CodeplugDialog.preview(a, svc, c, refresh);
                    }
                } else if (a instanceof MainActivity) {
                    ((MainActivity) a).pickDocument(
                            uri -> CodeplugDialog.openFile(a, svc, uri, refresh));
                }
            }).show();
    }

    /**
     * Opens a shared codeplug file. The file's name goes along to the reader.
     */
    public static void openFile(Context a, RadioService svc, Uri uri, Runnable refresh) {
        // read and displayName each swallow their own failures and may return null; the name only
        // feeds the reader and the error toast, where null selects the unnamed wording.
        String text = read(a, uri);
        String name = displayName(a, uri);
        Codeplug c = Codeplug.read(text, name);
        if (c == null) {
            android.widget.Toast.makeText(a, name == null
                            ? Txt.s(R.string.channels_share_file_empty_unnamed)
                            : Txt.s(R.string.channels_share_file_empty, name),
                    android.widget.Toast.LENGTH_LONG).show();
            return;
        }
        preview(a, svc, c, refresh);
    }

    /**
     * Reading stops once more than this has come in.
     */
    private static final int MAX_SHARE_BYTES = 2000000;

    /** Reads a content uri as UTF-8 text, or null when it can't be read. */
    public static String read(Context a, Uri uri) {
        if (uri == null) return null;
        // try-with-resources closes the stream on every path, including the early returns, and any
        // Throwable from opening through decoding yields null.
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            if (in == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16 * 1024];
            // The loop ends when read returns 0 or -1, and each pass copies only the n bytes just
            // read.
            for (int n; (n = in.read(buf)) > 0; ) {
                // With 16 KiB chunks the cap check fires on the first chunk that lifts the total
                // past 2,000,000. 122 full chunks make 1,998,848 bytes and carry on, while the
                // 123rd makes 2,015,232 and stops, so the text returned can run up to one buffer
                // past the cap.
                out.write(buf, 0, n);
                // Past the cap: keep what has been read so far.
                if (out.size() > MAX_SHARE_BYTES) return out.toString("UTF-8");
            }
            return out.toString("UTF-8");
        } catch (Throwable t) { return null; }
    }

    /** The file's display name, or else the last part of its path. */
    public static String displayName(Context a, Uri uri) {
        // The resolver's display-name column wins; a null cursor, an empty one or any exception
        // from query falls through to the URI path.
        try (android.database.Cursor c = a.getContentResolver().query(uri,
                new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) return c.getString(0);
        } catch (Throwable ignored) {}
        String p = uri.getLastPathSegment();
        return p == null ? null : p.replaceFirst(".*/", "");
    }

    /**
     * Export: pick channels, name the list, choose what travels with it, then
     * copy it or share it.
     */
    public static void share(Context a, RadioService svc) {
        final float dp = Theme.dp(a);
        final List<ChannelStore.Channel> chans = svc.store().all();
        // With no channels in the store there is nothing to export, so the sheet is never built.
        if (chans.isEmpty()) {
            Toast.makeText(a, Txt.s(R.string.channels_share_no_channels), Toast.LENGTH_SHORT).show();
            return;
        }
        // Ticks are keyed by channel number, and the rows, quick picks and collect step all match
        // c.number against this set.
        final Set<Integer> picked = new HashSet<>();

        LinearLayout body = Neo.sheetBody(a, Txt.s(R.string.channels_share_title), "radio");
        body.addView(Neo.sheetHint(a, Txt.s(R.string.channels_share_intro)));

        // The name the list goes out under.
        final EditText name = new EditText(a);
        SharedPreferences prefs = a.getSharedPreferences("codeplug", Context.MODE_PRIVATE);
        name.setText(prefs.getString("lastName", "My channels"));
        name.setSingleLine(true);
        name.setTextColor(0xFFE2EDF7);
        name.setTextSize(16);
        name.setBackground(Neo.rowCard(a));
        // Sizes are pixels scaled from dp; padv is reused below as the horizontal padding of the
        // quick-pick pills.
        int pad = (int) (12 * dp), padv = (int) (10 * dp);
        name.setPadding(pad, padv, pad, padv);
        body.addView(Neo.sheetSection(a, Txt.s(R.string.channels_share_section_name)));
        body.addView(name);

        // what to send: the channels, then the things that travel with them.
        body.addView(Neo.sheetSection(a, Txt.s(R.string.channels_list_title)));
        // How many are picked.
        final TextView count = Neo.label(a, "", 0xFF8FE9FF, 13.5f, true);
        body.addView(count);

        final LinearLayout zoneRow = new LinearLayout(a);
        // The rows, held so the quick picks can update their ticks too.
        final List<CheckRow> rows = new ArrayList<>();
        // Redraws every row's tick from picked and rewrites the picked-of-total label, so every
        // change to picked must be followed by a call to it. It reads the rows list at run time,
        // which is why rows added after this point are still covered.
        final Runnable redoCount = () -> {
            for (CheckRow row : rows) row.show(picked.contains(row.ch.number));
            count.setText(Txt.s(R.string.channels_share_picked,
                    picked.size(), chans.size()));
        };
        // Quick picks: all, none, analog only, or a zone.
        String[] quick = {
                Txt.s(R.string.channels_share_quick_all),
                Txt.s(R.string.channels_share_quick_none),
                Txt.s(R.string.channels_share_quick_analog),
                Txt.s(R.string.channels_share_quick_zone)};
        // Four pills, one per label in quick, in the same order the click handler tests q.
        for (int qi = 0; qi < 4; qi++) {
            final int q = qi;
            TextView b = Neo.label(a, quick[q], 0xFF19D3FF, 13.5f, true);
            b.setGravity(Gravity.CENTER);
            Neo.pillStyle(b, false, 0xFF19D3FF);
            int ph = (int) (7 * dp); b.setPadding(padv, ph, padv, ph);
            b.setOnClickListener(v -> {
                // All adds every number without clearing, which yields the full set anyway; Analog
                // clears first, then keeps only channels where isDigital is false.
                if (q == 0) { for (ChannelStore.Channel c : chans) picked.add(c.number); }
                else if (q == 1) picked.clear();
                else if (q == 2) {
                    picked.clear();
                    for (ChannelStore.Channel c : chans) if (!c.isDigital()) picked.add(c.number);
                } else {
                    // The zone pick returns before the shared redoCount call below, because the
                    // zone dialog's own handler redraws once the user chooses; with no zones it
                    // only shows a toast.
                    List<ChannelStore.Zone> zs = svc.store().zones();
                    if (zs.isEmpty()) {
                        Toast.makeText(a, Txt.s(R.string.channels_share_no_zones),
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String[] labels = new String[zs.size()];
                    for (int zi = 0; zi < zs.size(); zi++)
                        labels[zi] = zs.get(zi).name + " (" + zs.get(zi).numbers.length + ")";
                    new AlertDialog.Builder(a)
                            .setTitle(Txt.s(R.string.channels_share_pick_zone_title))
                            .setItems(labels, (d, w) -> {
                                picked.clear();
                                // The chosen zone's channel numbers replace the current ticks
                                // outright.
                                for (int num : zs.get(w).numbers) picked.add(num);
                                // The zone's name becomes the list's name.
                                name.setText(zs.get(w).name.replaceFirst("^\\W+\\s*", ""));
                                redoCount.run();
                            }).show();
                    return;
                }
                redoCount.run();
            });
            // Width 0 with weight 1 shares the row equally among the four pills; -2 is
            // WRAP_CONTENT for the height.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            lp.setMargins((int) (2 * dp), (int)(6*dp), (int) (2 * dp), (int)(6*dp));
            zoneRow.addView(b, lp);
        }
        body.addView(zoneRow);

        for (ChannelStore.Channel c : chans) {
            CheckRow row = new CheckRow(a, c);
            rows.add(row);
            // remove reports whether the number was present, so an absent number is added and a
            // present one dropped, then every row is redrawn.
            row.setOnClickListener(v -> { if (!picked.remove(row.ch.number)) picked.add(row.ch.number); redoCount.run(); });
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
            rp.topMargin = (int) (4 * dp);
            body.addView(row, rp);
        }
        // The current channel starts ticked.
        com.zalbemex.ChannelStore.Channel live = svc.current();
        // The channel the service reports as current starts ticked; with none, the sheet opens
        // with nothing picked.
        if (live != null) picked.add(live.number);
        redoCount.run();

        // the extras that travel with the channels, as switches.
        body.addView(Neo.sheetSection(a, Txt.s(R.string.channels_share_section_include)));
        final Neo.NeonSwitch swLoc = new Neo.NeonSwitch(a);
        final Neo.NeonSwitch swFile = new Neo.NeonSwitch(a);
        final Neo.NeonSwitch swChirp = new Neo.NeonSwitch(a);
        final Neo.NeonSwitch swNets = new Neo.NeonSwitch(a);
        final Neo.NeonSwitch swNotes = new Neo.NeonSwitch(a);
        // Remembered from the last share.
        swLoc.setChecked(prefs.getBoolean("loc", false));
        // On first use the file and nets switches start on, while location, CHIRP and notes start
        // off.
        swFile.setChecked(prefs.getBoolean("file", true));
        swChirp.setChecked(prefs.getBoolean("chirp", false));
        swNets.setChecked(prefs.getBoolean("nets", true));
        swNotes.setChecked(prefs.getBoolean("notes", false));
        body.addView(Neo.switchRow(a, "contacts", 0xFFFFB020,
                Txt.s(R.string.channels_share_inc_nets),
                Txt.s(R.string.channels_share_inc_nets_sub), swNets));
        body.addView(Neo.switchRow(a, "report", 0xFFB08CFF,
                Txt.s(R.string.channels_share_inc_notes),
                Txt.s(R.string.channels_share_inc_notes_sub), swNotes));
        // Off by default.
        body.addView(Neo.switchRow(a, "map", 0xFF19D3FF,
                Txt.s(R.string.channels_share_inc_loc),
                Txt.s(R.string.channels_share_inc_loc_sub), swLoc));
        body.addView(Neo.switchRow(a, "backup", 0xFF2BEA7A,
                Txt.s(R.string.channels_share_inc_file),
                Txt.s(R.string.channels_share_inc_file_sub), swFile));
        body.addView(Neo.switchRow(a, "radio", 0xFFFFB020,
                Txt.s(R.string.channels_share_inc_chirp),
                Txt.s(R.string.channels_share_inc_chirp_sub), swChirp));

        // Builds the codeplug from the picks; the name and switches are kept for next time.
        final java.util.function.Supplier<Codeplug> collect = () -> {
            // Runs afresh on each Copy or Share press, so it reflects the ticks, name and switches
            // at that moment.
            Codeplug out = new Codeplug();
            out.name = name.getText().toString().trim();
            // A blank or all-space name becomes "Channels".
            if (out.name.isEmpty()) out.name = "Channels";
            // Channels go out in store order rather than tick order, and nets are attached only
            // for channels that have any, keyed by the channel object.
            for (ChannelStore.Channel c : chans) {
                if (!picked.contains(c.number)) continue;
                out.channels.add(c);
                List<NetFinder.Manual> nets = svc.store().netsOf(c.id);
                if (!nets.isEmpty()) out.nets.put(c, nets);
            }
            // The preferences are written before the buttons check for an empty pick, so even a
            // press with nothing ticked remembers the name and switches.
            prefs.edit().putString("lastName", out.name)
                    .putBoolean("loc", swLoc.isChecked()).putBoolean("file", swFile.isChecked())
                    .putBoolean("chirp", swChirp.isChecked()).putBoolean("nets", swNets.isChecked())
                    .putBoolean("notes", swNotes.isChecked()).apply();
            return out;
        };

        // ── copy: the share text to the clipboard; share: handed to another app ──
        TextView copyBtn = Neo.button(a, Txt.s(R.string.channels_share_copy), "import", 0xFF19D3FF);
        TextView go = Neo.button(a, Txt.s(R.string.common_share), "send", 0xFF2BEA7A);
        Neo.fit(copyBtn, true);
        Neo.fit(go, true);
        // Side by side.
        LinearLayout buttons = new LinearLayout(a);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, -2, 1);
        int gap = (int) (3 * dp);
        bp.setMargins(gap, (int) (14 * dp), gap, 0);
        buttons.addView(copyBtn, bp);
        // The second button gets a copy of bp, so both share the same weight and margins without
        // sharing one params object.
        buttons.addView(go, new LinearLayout.LayoutParams(bp));
        body.addView(buttons);
        // The sheet is shown before the listeners are set because the Share handler needs its
        // handle to dismiss it.
        final AlertDialog dlg = Neo.showSheet(a, body);
        // Copy leaves the sheet open and never writes files; only the location, notes and nets
        // switches shape the copied text.
        copyBtn.setOnClickListener(v -> {
            Codeplug out = collect.get();
            if (out.channels.isEmpty()) {
                Toast.makeText(a, Txt.s(R.string.channels_share_pick_one), Toast.LENGTH_SHORT).show(); return; }
            ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip is labelled with the list name.
            if (clip != null) clip.setPrimaryClip(ClipData.newPlainText(out.name,
                    Codeplug.shareText(out, swLoc.isChecked(), swNotes.isChecked(), swNets.isChecked())));
            Toast.makeText(a, Txt.s(R.string.channels_share_copied), Toast.LENGTH_SHORT).show();
        });

        go.setOnClickListener(v -> {
            Codeplug out = collect.get();
            if (out.channels.isEmpty()) {
                Toast.makeText(a, Txt.s(R.string.channels_share_pick_one), Toast.LENGTH_SHORT).show(); return; }
            try {
                // The sheet closes only after the chooser starts. If writing the files or starting
                // the activity throws, the sheet stays open and the exception message appears in a
                // toast.
                a.startActivity(shareIntent(a, out, swLoc.isChecked(), swNotes.isChecked(),
                        swNets.isChecked(), swFile.isChecked(), swChirp.isChecked()));
                dlg.dismiss();
            } catch (Throwable t) {
                Toast.makeText(a, Txt.s(R.string.channels_share_failed, String.valueOf(t.getMessage())), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The chooser intent for a share: the share text, plus the signaldeck.txt
     * file and the CHIRP CSV when asked for.
     */
    static android.content.Intent shareIntent(Context a, Codeplug out, boolean loc, boolean notes,
            boolean withNets, boolean asFile, boolean asChirp) throws Exception {
        // This same text goes into EXTRA_TEXT and, when asked for, into the signaldeck.txt file.
        String text = Codeplug.shareText(out, loc, notes, withNets);
        java.io.File dir = new java.io.File(a.getCacheDir(), "share");
        // The result of mkdirs is ignored, since an existing folder is all that is needed.
        dir.mkdirs();
        // Files from earlier shares are cleared first.
        java.io.File[] old = dir.listFiles();
        // Only the two suffixes this method writes are removed, so the share folder holds at most
        // the latest pair and other files there are left alone.
        if (old != null) for (java.io.File o : old) {
            if (o.getName().endsWith(".signaldeck.txt") || o.getName().endsWith(".chirp.csv")) o.delete();
        }
        // File names keep only letters, digits, space, underscore, dot and hyphen, so "Club
        // #1/North" becomes "Club 1North"; a name with none of these falls back to "channels".
        String base = out.name.replaceAll("[^A-Za-z0-9 _.-]+", "").trim();
        if (base.isEmpty()) base = "channels";
        java.util.ArrayList<android.net.Uri> attach = new java.util.ArrayList<>();
        if (asFile) attach.add(write(a, new java.io.File(dir, base + ".signaldeck.txt"), text));
        // The CHIRP CSV only goes when there is an analog channel to put in it.
        boolean hasRadio = false;
        // Only the exported channels are checked, so an all-DMR list with CHIRP switched on yields
        // no CSV.
        for (ChannelStore.Channel c : out.channels) if (!c.isDigital()) hasRadio = true;
        if (asChirp && hasRadio)
            attach.add(write(a, new java.io.File(dir, base + ".chirp.csv"), Codeplug.chirpCsv(out)));
        android.content.Intent send;
        if (attach.isEmpty()) {
            send = new android.content.Intent(android.content.Intent.ACTION_SEND).setType("text/plain");
        } else if (attach.size() == 1) {
            send = new android.content.Intent(android.content.Intent.ACTION_SEND)
                    .setType(asFile ? "text/plain" : "text/csv")
                    .putExtra(android.content.Intent.EXTRA_STREAM, attach.get(0));
        } else {
            send = new android.content.Intent(android.content.Intent.ACTION_SEND_MULTIPLE)
                    .setType("text/*")
                    .putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, attach);
        }
        // The subject's plural form follows the channel count, which also fills the text alongside
        // the list name.
        send.putExtra(android.content.Intent.EXTRA_TEXT, text)
            .putExtra(android.content.Intent.EXTRA_SUBJECT,
                Txt.p(R.plurals.channels_share_subject, out.channels.size(), out.name, out.channels.size()));
        if (!attach.isEmpty()) {
            // The attachments are granted to the receiver through the clip data
            // and the read flag.
            android.content.ClipData clip = android.content.ClipData.newRawUri(out.name, attach.get(0));
            // The first URI starts the ClipData and the rest follow as items in the same order as
            // the stream list.
            for (int ai = 1; ai < attach.size(); ai++)
                clip.addItem(new android.content.ClipData.Item(attach.get(ai)));
            send.setClipData(clip);
            send.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // The chooser's title carries the list name.
        return android.content.Intent.createChooser(send,
                Txt.s(R.string.channels_share_chooser, out.name));
    }

    /**
     * Overwrites the file with the UTF-8 bytes and closes it before the URI is made. getUriForFile
     * needs the package name plus ".files" declared as a FileProvider authority whose paths cover
     * the cache share folder, and throws to the caller otherwise.
     */
    private static Uri write(Context a, java.io.File f, String text) throws Exception {
        try (java.io.FileOutputStream fo = new java.io.FileOutputStream(f)) {
            fo.write(text.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return androidx.core.content.FileProvider.getUriForFile(a, a.getPackageName() + ".files", f);
    }

    // ── IMPORT PREVIEW: what's in it, what to skip, what to call the zone ────

    /**
     * Shows what is in a codeplug and imports the ticked ones.
     *
     * <p>Channels already held start unticked and are marked as such.
     */
    public static void preview(Context ctx, RadioService svc, Codeplug c, Runnable refresh) {
        final float dp = Theme.dp(ctx);
        // Without a service nothing can be checked or saved, so the preview is not built and a
        // toast says so.
        if (svc == null) {
            Toast.makeText(ctx, Txt.s(R.string.channels_share_starting), Toast.LENGTH_SHORT).show();
            return;
        }
        // Held channels are read once, when the sheet opens, for the duplicate checks below.
        final List<ChannelStore.Channel> held = svc.store().all();
        // Import ticks are keyed by position in c.channels rather than channel number, because
        // numbers are reset on save and may clash with held ones.
        final java.util.Set<Integer> picked = new java.util.HashSet<>();

        LinearLayout body = Neo.sheetBody(ctx, Txt.s(R.string.channels_import_title), "radio");
        int total = c.channels.size();
        // c.format is compared with equals, so it must not be null; "CHIRP" selects the CSV
        // wording of the intro.
        body.addView(Neo.sheetHint(ctx, c.format.equals("CHIRP")
                ? Txt.p(R.plurals.channels_import_intro_chirp, total, c.name, total)
                : Txt.p(R.plurals.channels_import_intro, total, c.name, total)));

        // Entries the reader left out are listed one per line under a warning heading.
        if (!c.skipped.isEmpty()) {
            StringBuilder sk = new StringBuilder(Txt.s(R.string.channels_import_left_out));
            for (String s : c.skipped) sk.append("\n· ").append(s);
            TextView sub = Neo.label(ctx, sk.toString(), 0xFFFFCB6B, 12.5f, false);
            sub.setPadding(0, (int) (4 * dp), 0, (int) (6 * dp));
            body.addView(sub);
        }

        final TextView count = Neo.label(ctx, "", 0xFF8FE9FF, 13.5f, true);
        body.addView(count);

        final List<CheckRow> rows = new ArrayList<>();
        // A Supplier returning null stands in for a Runnable. It redraws each tick and counts only
        // positions that have a row, out of the codeplug's size.
        java.util.function.Supplier<Void> tickAll = () -> {
            int on = 0;
            for (CheckRow r : rows) { r.show(picked.contains(r.index)); if (picked.contains(r.index)) on++; }
            count.setText(Txt.s(R.string.channels_import_ticked, on, c.channels.size()));
            return null;
        };

        for (int i = 0; i < c.channels.size(); i++) {
            final ChannelStore.Channel ch = c.channels.get(i);
            final boolean dupe = Codeplug.duplicate(ch, held);
            CheckRow row = new CheckRow(ctx, ch);
            row.index = i;
            // Flag wording: notes alone give the notes flag, nets alone a count, and both the
            // nets-and-notes form. For example, 3 nets plus notes picks the combined plural with
            // 3.
            int nets = c.netsOf(ch).size();
            if (nets > 0 || !ch.notes.isEmpty())
                row.note(nets == 0
                        ? Txt.s(R.string.channels_import_note_notes)
                        : (ch.notes.isEmpty()
                            ? Txt.p(R.plurals.channels_import_note_nets, nets, nets)
                            : Txt.p(R.plurals.channels_import_note_nets_notes, nets, nets)));
            // A held channel gets a second flag and starts unticked, but the user can still tick
            // it to import a copy.
            if (dupe) row.note(Txt.s(R.string.channels_import_have_it));
            else picked.add(i);                          // new channels are on by default
            rows.add(row);
            row.setOnClickListener(v -> {
                // The same toggle as in the export rows, keyed by position, followed by a full
                // redraw.
                if (!picked.remove(row.index)) picked.add(row.index);
                tickAll.get();
            });
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
            p.topMargin = (int) (4 * dp);
            body.addView(row, p);
        }
        tickAll.get();

        // zone ───────────────────────────────────────────────────────────────
        final Neo.NeonSwitch swZone = new Neo.NeonSwitch(ctx);
        // Both switches start on. The extras switch is shown only when the codeplug has notes or
        // nets, and otherwise stays on unseen.
        swZone.setChecked(true);
        final Neo.NeonSwitch swNotes = new Neo.NeonSwitch(ctx);
        swNotes.setChecked(true);
        if (c.hasNotesOrNets())
            body.addView(Neo.switchRow(ctx, "contacts", 0xFFFFB020,
                    Txt.s(R.string.channels_import_extras),
                    Txt.s(R.string.channels_import_extras_sub), swNotes));
        body.addView(Neo.switchRow(ctx, "zone", 0xFF19D3FF,
                Txt.s(R.string.channels_import_zone),
                Txt.s(R.string.channels_import_zone_sub, c.name), swZone));

        // ── import button + dialog (need the dialog handle for the dismiss) ──

        TextView go = Neo.button(ctx, Txt.s(R.string.common_import), "import", 0xFF2BEA7A);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.topMargin = (int) (14 * dp);
        body.addView(go, bp);
        AlertDialog dlg = Neo.showSheet(ctx, body);

        go.setOnClickListener(v -> {
            // An empty pick changes nothing and leaves the sheet open.
            if (picked.isEmpty()) {
                Toast.makeText(ctx, Txt.s(R.string.channels_import_tick_one), Toast.LENGTH_SHORT).show(); return; }
            java.util.List<Integer> added = new ArrayList<>();
            // Positions are walked in order, so channels are saved, and listed in the zone, in
            // codeplug order.
            for (int i = 0; i < c.channels.size(); i++) {
                if (!picked.contains(i)) continue;
                ChannelStore.Channel ch = c.channels.get(i);
                ch.id = 0; ch.number = 0; ch.active = false;     // saved as a new, inactive channel
                // With the extras switch off, notes are cleared on the Codeplug's own channel
                // object before it is saved.
                if (!swNotes.isChecked()) ch.notes = "";
                svc.saveChannel(ch, true);
                // added records ch.number as it reads after saveChannel, and the nets below are
                // saved only when ch.id is positive after the save.
                added.add(Integer.valueOf(ch.number));
                // The nets are pointed at the channel's new id and number.
                if (swNotes.isChecked() && ch.id > 0)
                    for (NetFinder.Manual nm : c.netsOf(ch)) {
                        // Each net gets id 0 and is tied to the new channel's id and number before
                        // saving.
                        nm.id = 0; nm.channelId = ch.id; nm.channel = ch.number;
                        svc.store().saveNet(nm);
                    }
            }
            String zoneName = null;
            // The zone lists every number collected in added and takes the codeplug's name, made
            // unique against held zones.
            if (swZone.isChecked()) {
                ChannelStore.Zone z = new ChannelStore.Zone();
                z.name = uniqueZone(svc, c.name);
                z.numbers = new int[added.size()];
                for (int i = 0; i < z.numbers.length; i++) z.numbers[i] = added.get(i);
                svc.store().saveZone(z);
                zoneName = z.name;
            }
            dlg.dismiss();
            // The net watcher is told places changed and the caller's optional refresh runs, both
            // after the sheet is dismissed.
            svc.netWatch().placesChanged();
            Toast.makeText(ctx, zoneName == null
                    ? Txt.p(R.plurals.channels_import_added, added.size(), added.size())
                    : Txt.p(R.plurals.channels_import_added_zone, added.size(), added.size(), zoneName),
                Toast.LENGTH_LONG).show();
            if (refresh != null) refresh.run();
        });
    }

    /** The zone's name, uniquified against what is already held. */
    private static String uniqueZone(RadioService svc, String base) {
        // Held zone names are lowercased under Locale.US, so the match ignores case whatever the
        // device locale.
        java.util.Set<String> have = new java.util.HashSet<>();
        for (ChannelStore.Zone z : svc.store().zones()) have.add(z.name.toLowerCase(java.util.Locale.US));
        String name = base;
        // Suffixes start at 2: with "Club" and "club 2" held, the base "Club" yields "Club 3",
        // while a free base comes back unchanged.
        for (int i = 2; have.contains(name.toLowerCase(java.util.Locale.US)); i++) name = base + " " + i;
        return name;
    }

    /** One channel row with a tick. */
    private static final class CheckRow extends LinearLayout {
        /**
         * index is set only by the preview, which matches on position; the export sheet matches
         * rows through ch.number.
         */
        int index;
        final ChannelStore.Channel ch;
        private final TextView tick;
        private final TextView sub;

        CheckRow(Context a, ChannelStore.Channel c) {
            super(a); ch = c;
            float dp = Theme.dp(a);
            setGravity(Gravity.CENTER_VERTICAL);
            setBackground(Neo.rowCard(a));
            int p = (int) (10 * dp), pv = (int) (6 * dp);
            setPadding(p, pv, p, pv);

            tick = Neo.label(a, "", 0xFF2BEA7A, 18, true);
            tick.setGravity(Gravity.CENTER);
            addView(tick, new LayoutParams((int) (30 * dp), (int) (30 * dp)));

            LinearLayout col = new LinearLayout(a);
            col.setOrientation(VERTICAL);
            col.setPadding((int) (8 * dp), 0, 0, 0);
            // The title is prefixed with the channel number only when it is positive, so a channel
            // numbered 0 shows its name alone.
            col.addView(Neo.text(a, (c.number > 0 ? c.number + "  " : "") + c.name,
                    0xFFE2EDF7, 15, Neo.ui(a)));
            String rx = Txt.freqMhz(c.rxFreq, 4) + " MHz";
            String kind = c.isDigital() ? "DMR" : "FM";
            // Digital channels pass tx type 0 to Codeplug.tone. The subline adds " TG " and the
            // contact only when txContact is positive, and for FM adds the tone only when it is
            // non-empty.
            String tone = Codeplug.tone(c.isDigital() ? 0 : c.txType, c.txSubCode);
            sub = Neo.text(a, rx + " · " + kind
                    + (c.isDigital() ? (c.txContact > 0 ? " TG " + c.txContact : "")
                                     : (tone.isEmpty() ? "" : " · " + tone)),
                    0xFF8DA2B8, 12.5f, Neo.uiMedium(a));
            col.addView(sub);
            addView(col, new LayoutParams(0, -2, 1));
            setClickable(true);
        }

        /** A flag on the row ("you have this", "3 nets"), beside the facts. */
        void note(String s) { sub.setText(sub.getText() + " · " + s); }

        /**
         * Called after every change, it sets the tick text and outline outright: green at alpha
         * 0x33 when on, grey-blue at 0x10 when off.
         */
        void show(boolean on) {
            tick.setText(on ? "✓" : "");
            tick.setBackground(Neo.outline(getContext(), on ? 0xFF2BEA7A : 0xFF3E5468,
                    on ? 0x33 : 0x10, 8, 1.5f));
        }
    }
}
