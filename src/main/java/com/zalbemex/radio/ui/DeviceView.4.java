/*
 * Builds and updates the device settings screen, a view that listens to the radio service and
 * sends each tile or row tap to a dialog or a background task. Most actions need the service in
 * svc and return at once when it is null. Long work (backup, restore, reimport, RadioID download)
 * runs on a new thread and posts its toast back to the UI thread through View.post. The current
 * restriction decides which tiles, cards and buttons are shown. updateRestricted calls layoutTiles
 * again only when the restriction's JSON has changed, and tileAllowed finds each restricted tile's
 * id through a parallel array.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import com.zalbemex.Backup;
import com.zalbemex.DeviceProfile;
import com.zalbemex.DeviceReport;
import com.zalbemex.MainActivity;
import com.zalbemex.ProblemLog;
import com.zalbemex.Projects;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.Restricted;
import com.zalbemex.Restriction;
import com.zalbemex.Station;
import com.zalbemex.TxLimit;
import com.zalbemex.radio.i18n.Txt;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The "Device" screen: callsign, backup / restore, re-import, RadioID, reports and the tiles
 * shown or hidden by the current restriction.
 */
public class DeviceView extends LinearLayout implements RadioService.Listener {

    /**
     * Most handlers check this first and do nothing while it is null; the tile and restriction
     * checks treat null as no restriction and allow everything.
     */
    private RadioService svc;
    private Host host;

    // Restriction ids of the tiles in restrictTiles, by index.
    private static final String[] RESTRICT_TILE_IDS =
            {"backup", "backup", "backup", "report", "report", "emergency", "history"};
    /**
     * Parallel to RESTRICT_TILE_IDS: the tile at index i is gated by the id at the same index, so
     * both arrays must keep the same length and order.
     */
    private LinearLayout[] restrictTiles;
    private List<LinearLayout> allTiles;
    /**
     * JSON of the restriction the tile grid was last laid out for; updateRestricted compares
     * against it to skip rebuilding the grid when nothing changed.
     */
    private String tilesFor = "";
    private LinearLayout restrictedRow, guardRow, webCard;
    private TextView restrictedSub, exitBtn;
    private final TextView handBack, reportNow;
    private LinearLayout tileGrid;
    private TextView txLimitValue;
    private TextView callText, setCallButton, callNotice;

    /**
     * Each call builds a new, separate switch instance.
     */
    private Neo.NeonSwitch sw() { return new Neo.NeonSwitch(getContext()); }

    // The firmware manager appears only where a certified loader fits this phone.
    private static boolean firmwareLoaderHere(Context ctx) {
        // Either loader is enough: the generic firmware loader is checked first, and the
        // context-dependent loader check runs only when that one is absent.
        DeviceProfile prof = DeviceProfile.detect();
        return prof.firmwareLoader() || prof.agoldLoader(ctx);
    }

    // Show the station callsign, or a not-set notice when it is missing, and hide the Set
    // button where the callsign may not be changed.
    private void updateCallsign() {
        // Returns early while the callsign views have not been built, so early listener calls
        // cannot fail.
        if (callText == null) return;
        Context ctx = getContext();
        boolean unset = Station.callsignMissing(ctx);
        callText.setText(unset ? Txt.s(R.string.device_call_not_set) : Station.withSsid(ctx));
        callText.setTextColor(unset ? 0xFFFFCB6B : 0xFF7CF5AE);
        callNotice.setVisibility(unset ? View.VISIBLE : View.GONE);
        // The Set button is only shown or hidden while a service is bound; without one it keeps
        // its previous visibility.
        if (svc != null) setCallButton.setVisibility(svc.mayChangeCallsign() ? View.VISIBLE : View.GONE);
    }

    /** Apply a TX limit through the radio service; shows the refusal message if it is not applied. */
    private void saveTxLimit(Context ctx, int max) {
        if (svc == null) return;
        // A non-null return is the refusal text, and the shown value is then left unchanged.
        String error = svc.setTxLimit(max);
        if (error != null) {
            Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
            return;
        }
        // Shows the setting read back from the service rather than max, so the label shows
        // whatever the service actually stored.
        txLimitValue.setText(TxLimit.name(svc.txLimitSetting()));
    }

    // Set the callsign and SSID. The dialog stays open until both validate, so a bad entry
    // can be fixed in place.
    private void callsignDialog() {
        Context ctx = getContext();
        float d = Theme.dp(ctx);
        // The restriction is checked before any form is built, so a refused user never sees the
        // editor.
        if (svc != null && !svc.mayChangeCallsign()) {
            Toast.makeText(ctx, Restricted.refused(), Toast.LENGTH_SHORT).show();
            return;
        }
        LinearLayout form = new LinearLayout(ctx);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * d);
        form.setPadding(pad, 0, pad, 0);

        EditText callEd = new EditText(ctx);
        callEd.setHint(Txt.s(R.string.packet_set_callsign));
        callEd.setSingleLine(true);
        callEd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        String cur = Station.callsign(ctx);
        // The placeholder callsign is shown as an empty field so the user types a fresh one
        // instead of editing the placeholder.
        callEd.setText("N0CALL".equals(cur) ? "" : cur);

        EditText ssidEd = new EditText(ctx);
        ssidEd.setHint(Txt.s(R.string.packet_set_ssid));
        ssidEd.setSingleLine(true);
        ssidEd.setInputType(InputType.TYPE_CLASS_NUMBER);
        ssidEd.setText(String.valueOf(Station.ssid(ctx)));

        TextView ssidLabel = Neo.text(ctx, Txt.s(R.string.packet_set_ssid), 0xFF9FB4C8, 12, Neo.ui(ctx));
        ssidLabel.setPadding(0, (int) (8 * d), 0, 0);
        form.addView(callEd);
        form.addView(ssidLabel);
        form.addView(ssidEd);

        // The lambda runs on every Save tap: a non-null string is shown under the form and keeps
        // the dialog open, and null closes it.
        keepOpenDialog(ctx, Txt.s(R.string.device_call_title), Txt.s(R.string.device_call_msg), form, () -> {
            // Both fields are parsed together, so an entry with a bad callsign and a bad SSID
            // reports only one error, chosen by e.error.
            Station.CallEntry e = Station.parseEntry(callEd.getText().toString(), ssidEd.getText().toString());
            // error 1: bad callsign, any other non-zero: bad SSID
            if (e.error != 0)
                return Txt.s(e.error == 1
                        ? R.string.packet_set_err_callsign : R.string.packet_set_err_ssid);
            // A refusal from the service is returned as an error text, so the dialog stays open
            // and shows it instead of closing silently.
            if (svc != null && !svc.setStationCallsign(e.call, e.ssid)) return Restricted.refused();
            // No radio session: store the callsign directly.
            if (svc == null) Station.setCallsign(ctx, e.call, e.ssid);
            updateCallsign();
            return null;
        });
    }

    /** A dialog whose Save button doesn't auto-dismiss: the callback returns an error to keep it open, or null to close. */
    private static void keepOpenDialog(Context ctx, String title, String message, LinearLayout form, Supplier<String> onSave) {
        float d = Theme.dp(ctx);
        // The error line is appended to the caller's form and stays hidden until a Save attempt
        // fails.
        TextView err = Neo.text(ctx, "", 0xFFFF5468, 13, Neo.ui(ctx));
        err.setPadding(0, (int) (6 * d), 0, 0);
        err.setVisibility(View.GONE);
        form.addView(err);
        // The positive button is given a null listener here and gets its real one once the dialog
        // is shown, because the builder's own button handling would dismiss the dialog on every
        // tap.
        AlertDialog dlg = new AlertDialog.Builder(ctx)
                .setTitle(title).setMessage(message).setView(form)
                .setPositiveButton(Txt.s(R.string.common_save), null)
                .setNegativeButton(Txt.s(R.string.common_cancel), null).create();
        // The button only exists after show(), which is why the click listener is attached in the
        // show listener and not on the builder.
        dlg.setOnShowListener(x -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String msg = onSave.get();
            // On failure the message replaces any earlier error text, so only the latest problem
            // is visible.
            if (msg == null) dlg.dismiss(); else { err.setText(msg); err.setVisibility(View.VISIBLE); }
        }));
        dlg.show();
    }

    /** Open the firmware manager, if the restriction's firmware flag allows it and a certified
     *  loader fits this phone. */
    private void openFirmwareChecked() {
        if (host == null) return;
        // The restriction is checked before the hardware check, so a restricted user gets the
        // refusal even on a phone with a certified loader.
        if (svc != null && !svc.adminAllowed("firmware")) {
            Toast.makeText(getContext(), Restricted.refused(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Without a fitting loader the manager is not opened; a long not-certified toast is shown
        // instead.
        if (firmwareLoaderHere(getContext())) host.openFirmware();
        else Toast.makeText(getContext(),
                Txt.s(R.string.device_link_fw_not_certified), Toast.LENGTH_LONG).show();
    }

    /** Re-place the allowed tiles for the current restriction. Every tile is first taken
     *  out of its old parent so it can be added to the new grid. */
    private void layoutTiles() {
        if (tileGrid == null || allTiles == null) return;
        Context ctx = getContext();
        Theme.dp(ctx);
        // An Android view can have only one parent, so each tile is detached from wherever it was
        // placed before being given to the new grid.
        for (LinearLayout t : allTiles)
            if (t.getParent() != null) ((ViewGroup) t.getParent()).removeView(t);
        tileGrid.removeAllViews();
        List<View> kept = new ArrayList<>();
        // Tiles keep their order from allTiles; refused ones are left out, and the grid closes up
        // around them.
        for (LinearLayout t : allTiles) if (tileAllowed(t)) kept.add(t);
        tileGrid.addView(new Neo.TileGrid(ctx, kept));
    }

    private boolean tileAllowed(LinearLayout t) {
        // With no service or no restricted tiles every tile counts as allowed.
        if (svc == null || restrictTiles == null) return true;
        Restriction r = svc.restriction();
        // Matching is by object identity. For example, if restrictTiles[5] is the tile passed in,
        // its id is "emergency" and the restriction's mode list is consulted; any other index is
        // checked against the admin list.
        for (int i = 0; i < restrictTiles.length; i++)
            if (restrictTiles[i] == t)
                return "emergency".equals(RESTRICT_TILE_IDS[i])
                        ? r.modeAllowed("emergency") : r.adminAllowed(RESTRICT_TILE_IDS[i]);
        // Tiles not listed in restrictTiles are never gated.
        return true;
    }

    /** Toggle the parts the open panel can change. */
    private void updateRestricted() {
        if (restrictedRow == null || svc == null) return;
        Restriction r = svc.restriction();
        // The JSON form serves as a change signature, so the costly tile re-layout runs only when
        // the restriction really changed.
        String sig = r.toJson();
        if (!sig.equals(tilesFor)) { tilesFor = sig; layoutTiles(); }
        if (webCard != null) webCard.setVisibility(r.adminAllowed("web")
                ? View.VISIBLE : View.GONE);
        if (exitBtn != null) exitBtn.setVisibility(r.adminAllowed("exit")
                ? View.VISIBLE : View.GONE);
        // These two controls are only hidden here; this method never sets them visible.
        if (!r.adminAllowed("exit")) handBack.setVisibility(View.GONE);
        if (!r.adminAllowed("report")) reportNow.setVisibility(View.GONE);
        if (guardRow != null)
            guardRow.setVisibility(r.adminAllowed("moduleguard")
                    ? View.VISIBLE : View.GONE);
        // The subtitle has three states: off when restriction is not on, and otherwise unlocked or
        // locked depending on the stored unlock state.
        boolean on = svc.restrictedOn();
        restrictedSub.setText(Txt.s(!on ? R.string.restricted_row_off
                : (Restricted.unlocked(getContext())
                ? R.string.restricted_row_unlocked : R.string.restricted_row_locked)));
    }

    // -- card helpers -----------------------------------------------------------------------

    private LinearLayout card(LinearLayout parent, String title) {
        Context ctx = getContext();
        float d = Theme.dp(ctx);
        // Builds a titled vertical card, appends it to parent with a top margin, and returns it so
        // rows can be added with addRow.
        LinearLayout c = new LinearLayout(ctx);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(Neo.card(ctx, 0x3819D3FF, 18));
        c.setPadding(0, (int) (4 * d), 0, (int) (4 * d));
        TextView cap = Neo.caps(ctx, title);
        cap.setPadding((int) (14 * d), (int) (10 * d), (int) (14 * d), (int) (6 * d));
        c.addView(cap);
        LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (12 * d);
        parent.addView(c, lp);
        return c;
    }

    private void addRow(LinearLayout card, LinearLayout row) {
        // A one-pixel divider is added above every row, including the first one below the caption.
        View line = new View(getContext());
        line.setBackgroundColor(0xFF12212F);
        card.addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        card.addView(row);
    }

    // -- backup / reimport -------------------------------------------------------------------

    private void doBackup() {
        final Context ctx = getContext();
        if (svc == null) return;
        // Export writes files, so it runs off the UI thread; both outcomes come back through post
        // so the toasts are shown on the UI thread.
        new Thread(() -> {
            try {
                // With no packet component the DTMF entries are passed as null and only the store
                // is exported.
                File f = Backup.export(svc.store(), svc.packet() != null ? svc.packet().dtmfSaved() : null);
                post(() -> Toast.makeText(ctx, Txt.s(R.string.device_backup_done, f.getName()),
                        Toast.LENGTH_LONG).show());
            } catch (Throwable t) {
                // Catching Throwable means any failure, not only I/O errors, ends in a toast
                // instead of crashing the worker thread.
                post(() -> Toast.makeText(ctx, Txt.s(R.string.device_backup_failed, t.getMessage()),
                        Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private void doRestore() {
        final Context ctx = getContext();
        if (svc == null) return;
        // The list is read once and captured by the click lambdas, so the indexes in names and
        // backups stay aligned even if files change while the dialog is open.
        List<File> backups = Backup.backups();
        // One extra slot holds the browse entry. For example, three backups give four names, and
        // index 3 means browse; with no backups index 0 is browse.
        String[] names = new String[backups.size() + 1];
        for (int i = 0; i < backups.size(); i++) names[i] = backups.get(i).getName();
        names[backups.size()] = Txt.s(R.string.device_restore_browse);
        new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_restore_which))
                .setItems(names, (d, which) -> {
                    // Browsing needs the activity's folder picker, so from any other context the
                    // tap does nothing.
                    if (which == backups.size()) {        // browse another folder
                        if (!(ctx instanceof MainActivity)) return;
                        ((MainActivity) ctx).pickFolder(tree -> new Thread(() -> {
                            // copy starts as null so the finally block can always run dropCopy,
                            // even when copyTree throws before a copy exists.
                            File copy = null;
                            try {
                                copy = Backup.copyTree(ctx, tree);
                                String out = Backup.restore(svc.store(), copy);
                                // DTMF entries from the backup are written back only when a packet
                                // component exists; otherwise they are skipped without error.
                                if (svc.packet() != null)
                                    for (Map.Entry<String, String> t : Backup.readDtmf(copy).entrySet())
                                        svc.packet().dtmfSave(t.getKey(), t.getValue());
                                // Selecting the store's active channel after the restore makes the
                                // radio use the restored channel table.
                                svc.selectChannel(svc.store().activeNumber());
                                post(() -> Toast.makeText(ctx, out, Toast.LENGTH_LONG).show());
                            } catch (Throwable t) {
                                post(() -> Toast.makeText(ctx, Txt.s(R.string.device_restore_failed, t.getMessage()),
                                        Toast.LENGTH_LONG).show());
                            } finally { Backup.dropCopy(ctx, copy); }
                        }).start());
                        return;
                    }
                    // A backup from the list needs a second confirmation before anything is
                    // overwritten; only the browse path restores without one.
                    new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_restore_confirm, names[which]))
                            .setMessage(Txt.s(R.string.device_restore_msg))
                            .setPositiveButton(Txt.s(R.string.device_restore), (d2, w) -> new Thread(() -> {
                                File copy = null;
                                try {
                                    // The selected file is first made readable as a temporary
                                    // copy, and the original name is passed on separately so the
                                    // restore can report it.
                                    copy = Backup.readable(ctx, backups.get(which));
                                    String out = Backup.restore(svc.store(), copy, backups.get(which).getName());
                                    if (svc.packet() != null)
                                        for (Map.Entry<String, String> t : Backup.readDtmf(copy).entrySet())
                                            svc.packet().dtmfSave(t.getKey(), t.getValue());
                                    svc.selectChannel(svc.store().activeNumber());
                                    post(() -> Toast.makeText(ctx, out, Toast.LENGTH_LONG).show());
                                } catch (Throwable t) {
                                    post(() -> Toast.makeText(ctx, Txt.s(R.string.device_restore_failed, t.getMessage()),
                                            Toast.LENGTH_LONG).show());
                                } finally { Backup.dropCopy(ctx, copy); }
                            }).start())
                            .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
                }).show();
    }

    private void doReimport() {
        final Context ctx = getContext();
        if (svc == null) return;
        // With no stock areas there is nothing to choose, so a single confirmation reimports with
        // a null area.
        if (!svc.stockHasAreas()) {
            new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_reimport_title))
                    .setMessage(Txt.s(R.string.device_reimport_msg))
                    .setPositiveButton(Txt.s(R.string.common_import), (d, w) -> new Thread(() -> {
                        String out = svc.reimportFromStock(null);
                        post(() -> Toast.makeText(ctx, out, Toast.LENGTH_LONG).show());
                    }).start())
                    .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
            return;
        }
        // The area list is built on a worker thread, and the chooser dialog is posted back to the
        // UI thread once it is ready.
        new Thread(() -> {   // stock areas are read off the UI thread
            final List<String> areas = svc.stockAreas();
            post(() -> {
                String[] names = new String[areas.size()];
                // Area ids are shown as they are in channels-only mode; otherwise underscores
                // become spaces and the text is upper-cased with Locale.US, for example
                // "north_east" becomes "NORTH EAST", so the result does not depend on the phone's
                // locale.
                for (int i = 0; i < names.length; i++)
                    names[i] = svc.stockImportsChannelsOnly() ? areas.get(i)
                            : areas.get(i).replace('_', ' ').toUpperCase(Locale.US);
                new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_reimport_which))
                        .setItems(names, (d, which) ->
                                new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_reimport_confirm, names[which]))
                                        .setMessage(svc.stockImportsChannelsOnly()
                                                ? Txt.s(R.string.device_reimport_msg_channels) : Txt.s(R.string.device_reimport_msg_all))
                                        .setPositiveButton(Txt.s(R.string.common_import), (d2, w) -> new Thread(() -> {
                                            // The raw area id, not its display form, is passed to
                                            // the reimport, using the same index as the chosen
                                            // name.
                                            String out = svc.reimportFromStock(areas.get(which));
                                            post(() -> Toast.makeText(ctx, out, Toast.LENGTH_LONG).show());
                                        }).start())
                                        .setNegativeButton(Txt.s(R.string.common_cancel), null).show())
                        .show();
            });
        }).start();
    }

    private void doRadioId() {
        final Context ctx = getContext();
        if (svc == null) return;
        new AlertDialog.Builder(ctx)
                .setTitle(Txt.s(R.string.device_radioid))
                .setMessage(Txt.s(R.string.device_radioid_msg, svc.radioId().status()))
                .setPositiveButton(Txt.s(R.string.device_radioid_download), (d, w) -> {
                    // The progress dialog cannot be cancelled, so it stays until the worker thread
                    // dismisses it on success or failure.
                    AlertDialog progress = new AlertDialog.Builder(ctx)
                            .setTitle(Txt.s(R.string.device_radioid))
                            .setMessage(Txt.s(R.string.device_radioid_connecting))
                            .setCancelable(false).create();
                    progress.show();
                    new Thread(() -> {
                        try {
                            // Each progress message from the download is posted to the UI thread
                            // before it replaces the dialog text; n is the number of imported
                            // entries.
                            int n = svc.radioId().downloadAndImport(
                                    msg -> post(() -> progress.setMessage(msg)));
                            post(() -> {
                                // refresh runs before the toast so the screen already shows the
                                // new data. The count is formatted with grouping, for example
                                // 12345 becomes "12,345".
                                progress.dismiss(); refresh();
                                Toast.makeText(ctx,
                                        Txt.p(R.plurals.device_radioid_loaded, n,
                                                String.format(Locale.US, "%,d", n)),
                                        Toast.LENGTH_LONG).show();
                            });
                        } catch (Throwable t) {
                            post(() -> {
                                progress.dismiss();
                                Toast.makeText(ctx, Txt.s(R.string.device_radioid_failed, t.getMessage()),
                                        Toast.LENGTH_LONG).show();
                            });
                        }
                    }).start();
                })
                .setNegativeButton(Txt.s(R.string.common_close), null).show();
    }

    // -- reports list --------------------------------------------------------------------------

    private void reportMenu() {
        Context ctx = getContext();
        new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_report))
                .setItems(new String[]{
                                Txt.s(R.string.device_report_support),
                                Txt.s(R.string.device_report_generate),
                                Txt.s(R.string.device_report_share_last),
                                Txt.s(R.string.device_report_capture),
                                Txt.s(R.string.device_report_probe),
                                Txt.s(R.string.device_report_issue),
                                Txt.s(R.string.device_report_what),
                                Txt.s(R.string.device_report_audio),
                                Txt.s(R.string.device_report_second),
                                Txt.s(R.string.device_report_fwfiles),
                                Txt.s(R.string.device_report_txtest),
                                Txt.s(R.string.device_report_problemlog)},
                        (d, which) -> {
                            // The item indexes must match the order of the array above: 0 support
                            // through 11 problem log. Adding or moving an entry means renumbering
                            // these checks.
                            if (which == 11) {
                                problemLogSheet();
                                return;
                            }
                            if (which == 10) {
                                TxTestScreen.open(ctx, svc, this::shareReport);
                                return;
                            }
                            if (which == 9) {
                                firmwareFilesIntro();
                                return;
                            }
                            if (which == 7) {
                                dmrAudioCheckIntro();
                                return;
                            }
                            if (which == 8) {
                                secondRadioIntro();
                                return;
                            }
                            // Index 6 is the only one not tested by number; it falls through to
                            // the final else and shows the explanation dialog.
                            if (which == 0) supportMenu();
                            else if (which == 1) generateReport();
                            else if (which == 2) shareReport();
                            else if (which == 3) captureKeys();
                            else if (which == 4) probe();
                            else if (which == 5) DeviceReport.openIssue(ctx);
                            else new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_report))
                                    .setMessage(Txt.s(R.string.device_report_what_msg))
                                    .setPositiveButton(Txt.s(R.string.common_ok), null).show();
                        })
                .show();
    }

    /**
     * The problem-log sheet. Start begins recording a log file; while one is recording the
     * same button stops it and shares the file. The recording state and its start time are
     * shown on the sheet beside the button.
     */
    private void problemLogSheet() {
        Context ctx = getContext();
        if (svc == null) return;
        float d = Theme.dp(ctx);
        LinearLayout body = Neo.sheetBody(ctx, Txt.s(R.string.device_problemlog_title), "diag");
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.device_problemlog_intro)));
        // The recording state is read once to build the sheet's text and button; the click handler
        // reads it again, so it acts on the state at tap time.
        boolean on = ProblemLog.recording();
        if (on) body.addView(Neo.sheetHint(ctx, Txt.s(R.string.device_problemlog_recording,
                DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(ProblemLog.startedAt())))));
        TextView go = Neo.button(ctx, Txt.s(on ? R.string.device_problemlog_stop
                : R.string.device_problemlog_start), on ? "send" : "diag",
                on ? 0xFF19D3FF : 0xFFFFB020);
        go.setTextSize(14);
        LayoutParams gp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (46 * d));
        gp.topMargin = (int) (8 * d);
        body.addView(go, gp);
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.device_problemlog_hint,
                Projects.issues("https://git.example/radio-group/radio"))));
        Dialog sheet = Neo.showSheet(ctx, body);
        go.setOnClickListener(v -> {
            // The sheet is closed before starting or stopping so the next toast or share chooser
            // is not hidden behind it.
            if (sheet != null) sheet.dismiss();
            // String.valueOf turns a missing exception message into the text "null" instead of
            // failing on a null toast text.
            if (!ProblemLog.recording()) {
                try {
                    ProblemLog.start(ctx, problemLogHeader());
                    svc.log("problem log started");
                } catch (Exception e) {
                    Toast.makeText(ctx, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
                }
            } else {
                // A null result means there is no file to share, and the user gets the empty-log
                // notice instead.
                File log = ProblemLog.stop(ctx);
                if (log == null) {
                    Toast.makeText(ctx, Txt.s(R.string.device_problemlog_empty), Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // The authority is the package name plus ".files", and it must match the
                    // FileProvider authority declared for the app or getUriForFile throws. The
                    // read grant flag lets the chosen receiving app open the attached file.
                    Uri u = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".files", log);
                    ctx.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                                    .setType("text/plain").putExtra(Intent.EXTRA_STREAM, u)
                                    .putExtra(Intent.EXTRA_SUBJECT, "SignalDeck problem log")
                                    .putExtra(Intent.EXTRA_TEXT,
                                            "SignalDeck problem log (attached). What I did and what went wrong: ")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                            Txt.s(R.string.device_problemlog_share_title)));
                } catch (Exception e) {
                    Toast.makeText(ctx, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

}
