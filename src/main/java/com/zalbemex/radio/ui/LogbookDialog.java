/*
 * Builds the logbook sheets on top of RadioService and its Logbook. show lists up to 300 entries
 * with summary, action and filter rows; edit opens a second sheet for one entry; export writes
 * every entry as an ADIF file and offers the text to the share sheet. Sheets are never updated in
 * place: after each change the open sheet is dismissed through a one-element AlertDialog array,
 * and show is called again with the same qsoOnly flag. That flag lives only in the parameters
 * passed along these rebuilds. edit changes the Logbook.Entry it is given in place and hands it to
 * Logbook.save or Logbook.delete.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.BuildConfig;
import com.zalbemex.ChannelStore;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.solravio.CallLookup;
import com.solravio.Logbook;
import com.solravio.Maidenhead;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.region.Region;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Logbook sheet: lists contacts and heard stations, filters them, and lets the user add,
 * edit, look up, export and clear entries.
 */
public final class LogbookDialog {
    /**
     * Holds only static methods, so it is never instantiated.
     */
    private LogbookDialog() {}

    /**
     * Array order is the tap cycle in edit. An entry whose mode is not listed, or is null, opens
     * as index 0, FM, and is written back as FM on Save.
     */
    private static final String[] MODES = { "FM", "DMR", "PKT", "CW" };

    /**
     * The public entry point always starts with the full list of contacts and heard stations. Only
     * the filter button in show narrows it.
     */
    public static void show(Context ctx, RadioService svc) { show(ctx, svc, false); }

    /**
     * Builds the whole list sheet in one pass. Every action that changes data, or the filter,
     * dismisses this sheet and calls show again, because rows and counts are read only once here.
     */
    private static void show(Context ctx, RadioService svc, boolean qsoOnly) {
        float d = Theme.dp(ctx);
        Logbook lb = svc.logbook();
        LinearLayout box = Neo.sheetBody(ctx, Txt.s(R.string.modes_log_title), "diag");

        // Grid count, with our own grid when a location is known.
        Location stat = svc.lastKnownLocation();
        // The grid set's size is passed twice: once to pick the plural form and once as the shown
        // number.
        Set<String> grids = lb.gridsWorked();
        box.addView(Neo.label(ctx, stat != null
            ? Txt.p(R.plurals.modes_log_grids_here, grids.size(),
                Maidenhead.grid(stat.getLatitude(), stat.getLongitude(), 6), grids.size())
            : Txt.p(R.plurals.modes_log_grids, grids.size(), grids.size()),
            0xFF00E5FF, 14, true));
        int contacts = lb.count(true);
        // Heard is the difference of the two counts. If count(false) is 12 and count(true) is 5,
        // the hint shows 5 contacts and 7 heard.
        int heard = lb.count(false) - contacts;
        box.addView(Neo.sheetHint(ctx, Txt.s(
            R.string.modes_log_hint,
            Txt.p(R.plurals.modes_log_contacts, contacts, contacts),
            Txt.p(R.plurals.modes_log_heard, heard, heard))));

        // Filled by reference so the row buttons can dismiss the sheet they belong to.
        final AlertDialog[] ref = new AlertDialog[1];

        LinearLayout top = new LinearLayout(ctx);
        // Turning off baseline alignment keeps the weighted buttons top-aligned even when their
        // labels wrap to different line counts.
        top.setBaselineAligned(false);
        TextView add = Neo.button(ctx, Txt.s(R.string.modes_log_add),
            "plus", 0xFF2BEA7A);
        TextView export = Neo.button(ctx, Txt.s(R.string.modes_log_export),
            "backup", 0xFF19D3FF);
        for (TextView b : new TextView[] { add, export }) {
            b.setTextSize(14);
            Neo.fit(b, true);
            // Width 0 with weight 1 makes both buttons share the row equally, whatever their text
            // length.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            p.setMargins((int) (3 * d), (int) (4 * d), (int) (3 * d), 0);
            top.addView(b, p);
        }
        box.addView(top);

        // Builds a new, unsaved entry with no id, so edit treats it as new and stores nothing
        // until Save. With no current channel, freqHz keeps its default and mode stays null, so
        // the form opens as FM.
        add.setOnClickListener(x -> {
            ChannelStore.Channel ch = svc.current();
            Logbook.Entry e = new Logbook.Entry();
            e.ts = System.currentTimeMillis();
            e.qso = true;
            if (ch != null) {
                e.freqHz = ch.rxFreq;
                e.mode = ch.isDigital() ? "DMR" : "FM";
            }
            e.rstRcvd = "59"; e.rstSent = "59";
            // The callback closes this list and rebuilds it with the same filter, so the saved
            // entry shows up.
            edit(ctx, svc, e, () -> { if (ref[0] != null) ref[0].dismiss(); show(ctx, svc, qsoOnly); });
        });
        export.setOnClickListener(x -> export(ctx, lb));

        // Filter row — QSOs-only plus the two logging toggles (heard + online lookup).
        LinearLayout filt = new LinearLayout(ctx);
        filt.setBaselineAligned(false);
        TextView f1 = Neo.button(ctx, Txt.s(qsoOnly
            ? R.string.modes_log_showing_contacts
            : R.string.modes_log_showing_all),
            "search", 0xFF19D3FF);
        TextView f2 = Neo.button(ctx, Txt.s(svc.logHeard()
            ? R.string.modes_log_heard_on
            : R.string.modes_log_heard_off),
            "signal", 0xFFB08CFF);
        TextView f3 = Neo.button(ctx, Txt.s(svc.lookupOnline()
            ? R.string.modes_log_lookup_on
            : R.string.modes_log_lookup_off),
            "globe", 0xFFB08CFF);
        // Filtering is done by rebuilding the sheet with the flag inverted, since the row list is
        // queried only when show runs.
        f1.setOnClickListener(x -> {
            if (ref[0] != null) ref[0].dismiss();
            show(ctx, svc, !qsoOnly);
        });
        f2.setOnClickListener(x -> {
            // These two toggles change service settings without a rebuild. The label is read back
            // from svc after the setter, so it shows what the service now holds rather than the
            // local guess.
            svc.setLogHeard(!svc.logHeard());
            f2.setText(Txt.s(svc.logHeard()
                ? R.string.modes_log_heard_on
                : R.string.modes_log_heard_off));
        });
        f3.setOnClickListener(x -> {
            svc.setLookupOnline(!svc.lookupOnline());
            f3.setText(Txt.s(svc.lookupOnline()
                ? R.string.modes_log_lookup_on
                : R.string.modes_log_lookup_off));
        });
        for (TextView b : new TextView[] { f1, f2, f3 }) {
            b.setTextSize(14);
            Neo.fit(b);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            p.setMargins((int) (3 * d), (int) (6 * d), (int) (3 * d), (int) (6 * d));
            filt.addView(b, p);
        }
        box.addView(filt);

        // At most 300 rows are drawn. The counts above and the delete-all total still cover the
        // whole logbook, not just these rows.
        List<Logbook.Entry> rows = lb.list(300, qsoOnly);
        if (rows.isEmpty()) {
            box.addView(Neo.sheetHint(ctx, Txt.s(qsoOnly
                ? R.string.modes_log_no_contacts
                : R.string.modes_log_nothing)));
        }
        // One formatter is built and reused for every row, not created per entry.
        SimpleDateFormat df = Txt.dates("MM-dd HH:mm", "MMddHHmm");
        for (Logbook.Entry e : rows) {
            LinearLayout c = new LinearLayout(ctx);
            c.setOrientation(LinearLayout.VERTICAL);
            // Contacts get a tinted card and heard stations a plain one. The same qso flag also
            // picks the call colour and the chip text below.
            c.setBackground(e.qso ? Neo.tint(ctx, 0xFF2BEA7A, 12, 1) : Neo.rowCard(ctx));
            c.setPadding((int) (12 * d), (int) (8 * d), (int) (12 * d), (int) (8 * d));
            // Call highlighted (with the callbook name, if any), QSO-vs-heard chip on the right.
            LinearLayout head = new LinearLayout(ctx);
            head.setGravity(Gravity.CENTER_VERTICAL);
            // The name is appended after two spaces only when it is non-null and non-empty, so a
            // bare call shows alone.
            TextView call = Neo.text(ctx, e.call + (e.name != null && !e.name.isEmpty() ? "  " + e.name : ""),
                e.qso ? 0xFF7CF5AE : 0xFFE2EDF7, 16, Neo.ui(ctx));
            head.addView(call, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            head.addView(Neo.chip(ctx, e.qso ? "QSO" : Txt.s(R.string.modes_log_chip_heard),
                e.qso ? 0xFF2BEA7A : 0xFF9FB4C8));
            c.addView(head);
            // Each optional piece is dropped together with its separator when the value is zero,
            // null or empty. With freqHz 0 and no RST or source, the line is just the time and the
            // mode.
            c.addView(Neo.label(ctx,
                df.format(new Date(e.ts))
                    + "  ·  " + (e.freqHz > 0 ? Txt.freqMhz(e.freqHz, 4) + " MHz  ·  " : "") + e.mode
                    + ((e.rstSent != null && !e.rstSent.isEmpty())
                        ? "  ·  " + Txt.s(R.string.modes_log_rst_sent, e.rstSent) : "")
                    + ((e.rstRcvd != null && !e.rstRcvd.isEmpty())
                        ? " " + Txt.s(R.string.modes_log_rst_rcvd, e.rstRcvd) : "")
                    + ((e.source != null && !e.source.isEmpty()) ? "  ·  " + e.source : ""),
                0xFFBFC8D0, 12, false));
            // QTH/grid line — plus distance + bearing from our last known location.
            String place = ((e.qth != null && !e.qth.isEmpty()) ? e.qth : "")
                + ((e.grid != null && !e.grid.isEmpty()) ? ((e.qth != null && !e.qth.isEmpty()) ? "  ·  " : "") + e.grid : "");
            // ep stays null when the entry has no grid. The distance part is also skipped when
            // centre returns null or no location fix is known.
            double[] ep = e.grid == null ? null : Maidenhead.centre(e.grid);
            if (ep != null && stat != null) {
                // The distance comes back in km. Miles are km / 1.609344, so 100 km prints as "62
                // mi" after %.0f rounding. Locale.US keeps the digits ASCII.
                double km = Maidenhead.km(stat.getLatitude(), stat.getLongitude(), ep[0], ep[1]);
                place += String.format(Locale.US, "  ·  %s %s",
                    Region.km() ? String.format(Locale.US, "%.0f km", km)
                        : String.format(Locale.US, "%.0f mi", km / 1.609344),
                    Maidenhead.compass(Maidenhead.bearing(stat.getLatitude(), stat.getLongitude(),
                        ep[0], ep[1])));
            }
            // With no QTH, no grid and no distance, place is empty and the line is left out rather
            // than drawn blank.
            if (!place.isEmpty()) {
                c.addView(Neo.label(ctx, place, 0xFF9FB4C8, 12, false));
            }
            if (e.notes != null && !e.notes.isEmpty()) {
                c.addView(Neo.label(ctx, e.notes, 0xFF8A98A6, 12, false));
            }
            c.setClickable(true);
            // Tapping a card edits this same Entry object. The callback rebuilds the list so saved
            // or deleted changes appear.
            c.setOnClickListener(x -> edit(ctx, svc, e, () -> {
                if (ref[0] != null) ref[0].dismiss();
                show(ctx, svc, qsoOnly);
            }));
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
            LinearLayout.LayoutParams lpv = new LinearLayout.LayoutParams(-1, -2);
            lpv.bottomMargin = (int) (6 * d);
            box.addView(c, lpv);
        }

        // Clear the logbook — gated and confirmed, with a translatable count.
        int total = lb.count(false);
        // The button needs at least one entry in the whole logbook and the ClearConfirm gate for
        // "logbook", so it can appear even when the current filter shows no rows.
        if (total > 0 && ClearConfirm.allowed(svc, "logbook")) {
            TextView clear = Neo.button(ctx, Txt.s(R.string.modes_log_delete_all), "stop", 0xFFFF5468);
            clear.setTextSize(14);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
            p.topMargin = (int) (Theme.dp(ctx) * 12);
            box.addView(clear, p);
            clear.setOnClickListener(x -> ClearConfirm.ask(ctx, svc, "logbook",
                Txt.p(R.plurals.modes_log_delete_all_ask, total, total),
                Txt.s(R.string.modes_log_delete_all_msg),
                Txt.s(R.string.common_delete), true, () -> {
                    // The toast uses the count returned by deleteAll, not the total read when the
                    // sheet was built.
                    int n = lb.deleteAll();
                    Toast.makeText(ctx, Txt.p(R.plurals.common_deleted_n, n, n),
                        Toast.LENGTH_SHORT).show();
                    if (ref[0] != null) ref[0].dismiss();
                    show(ctx, svc, qsoOnly);
                }));
        }

        // ref is filled only here, after every listener exists. Listeners read ref[0] when
        // clicked, and the null checks cover a click before assignment.
        ref[0] = Neo.showSheet(ctx, box);
    }

    // ======================================================================
    // Edit / add one entry — Lookup autofills name, QTH and grid from the callbook.
    private static void edit(Context ctx, RadioService svc, Logbook.Entry e, Runnable onChange) {
        // Form fields are copied into e only when Save is tapped, so backing out leaves the entry
        // unchanged. Mode index and QSO flag sit in one-element arrays because the click lambdas
        // must change them.
        float d = Theme.dp(ctx);
        // An id above zero means a stored entry. It picks the entry title and the "diag" icon over
        // the new-entry ones.
        LinearLayout box = Neo.sheetBody(ctx, e.id > 0
            ? Txt.s(R.string.modes_log_entry_title)
            : Txt.s(R.string.modes_log_new_title),
            e.id > 0 ? "diag" : "radio");
        String when = Txt.dates("EEE MMM d yyyy, HH:mm", "EEEMMMdyyyyHHmm")
            .format(new Date(e.ts));
        box.addView(Neo.sheetHint(ctx, when
            + ((e.source != null && !e.source.isEmpty()) ? "  ·  " + e.source : "")));

        EditText call = field(ctx, box, Txt.s(
            R.string.modes_log_f_call), e.call, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        EditText freq = field(ctx, box, Txt.s(
            R.string.modes_log_f_freq),
            e.freqHz > 0 ? String.format(Locale.US, "%.4f", e.freqHz / 1.0e6) : "",
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Mode cycles through MODES on each tap.
        final int[] mi = { 0 };
        // If no mode matches, the index stays 0. The loop keeps the last match, though MODES has
        // no duplicates.
        for (int i = 0; i < MODES.length; i++) if (MODES[i].equals(e.mode)) mi[0] = i;
        TextView modeBtn = Neo.button(ctx, Txt.s(
            R.string.modes_log_mode, MODES[mi[0]]),
            "radio", 0xFF19D3FF);
        box.addView(modeBtn);
        modeBtn.setOnClickListener(v -> {
            // The index wraps with modulo: from CW, index 3, (3 + 1) % 4 gives 0, so the next tap
            // shows FM.
            mi[0] = (mi[0] + 1) % MODES.length;
            modeBtn.setText(Txt.s(
                R.string.modes_log_mode, MODES[mi[0]]));
        });
        EditText rs = field(ctx, box, Txt.s(
            R.string.modes_log_f_sent), e.rstSent,
            InputType.TYPE_CLASS_TEXT);
        EditText rr = field(ctx, box, Txt.s(
            R.string.modes_log_f_rcvd), e.rstRcvd,
            InputType.TYPE_CLASS_TEXT);
        EditText name = field(ctx, box, Txt.s(
            R.string.modes_log_f_name), e.name,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText qth = field(ctx, box, Txt.s(
            R.string.modes_log_f_qth), e.qth,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        EditText grid = field(ctx, box, Txt.s(
            R.string.modes_log_f_grid), e.grid,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        TextView look = Neo.button(ctx, Txt.s(
            R.string.modes_log_lookup),
            "globe", 0xFFB08CFF);
        box.addView(look, lp(d, 6));
        look.setOnClickListener(v -> {
            String c = call.getText().toString().trim();
            // Lookup is refused with a toast when Logbook.baseCall returns null for the typed
            // call, before any thread starts.
            if (Logbook.baseCall(c) == null) {
                Toast.makeText(ctx, Txt.s(
                    R.string.modes_log_enter_call_first),
                    Toast.LENGTH_SHORT).show();
                return;
            }
            look.setText(Txt.s(
                R.string.modes_log_looking_up));
            // The network lookup runs on a worker thread named "lookup". Its result is posted to
            // the main looper, because views and toasts must be touched on the UI thread. c is
            // captured at tap time, so later edits to the call field do not change the query.
            new Thread(() -> {
                CallLookup.Info info = svc.callLookup().lookup(c);
                new Handler(Looper.getMainLooper()).post(() -> {
                    look.setText(Txt.s(
                        R.string.modes_log_lookup));
                    if (info == null || !info.found) {
                        Toast.makeText(ctx, Txt.s(
                            R.string.modes_log_not_found),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A typed name is kept and only an empty name is filled. QTH and grid are
                    // always overwritten with the callbook values.
                    if (name.getText().length() == 0) name.setText(info.name);
                    qth.setText(info.place());
                    grid.setText(info.grid);
                    // The toast shows just the name when the licence class is empty. Otherwise it
                    // uses the formatted name-plus-class string.
                    Toast.makeText(ctx, info.licClass.isEmpty()
                        ? info.name
                        : Txt.s(
                            R.string.modes_log_found_class,
                            info.name, info.licClass),
                        Toast.LENGTH_SHORT).show();
                });
            }, "lookup").start();
        });
        EditText notes = field(ctx, box, Txt.s(
            R.string.modes_log_f_notes), e.notes, InputType.TYPE_CLASS_TEXT);
        // QSO vs heard — a flip of the flag, so a heard line can be promoted to a contact.
        final boolean[] qso = { e.qso };
        TextView qsoBtn = Neo.button(ctx, Txt.s(qso[0]
            ? R.string.modes_log_was_qso
            : R.string.modes_log_only_heard),
            "check", 0xFF2BEA7A);
        box.addView(qsoBtn, lp(d, 8));
        qsoBtn.setOnClickListener(v -> {
            qso[0] = !qso[0];
            qsoBtn.setText(Txt.s(qso[0]
                ? R.string.modes_log_was_qso
                : R.string.modes_log_only_heard));
        });

        // This sheet has its own ref, separate from the list sheet's. Save and Delete close only
        // this one and leave reopening the list to onChange.
        final AlertDialog[] ref = new AlertDialog[1];
        LinearLayout buttons = new LinearLayout(ctx);
        buttons.setBaselineAligned(false);
        TextView save = Neo.button(ctx, Txt.s(
            R.string.common_save), null, 0xFF2BEA7A);
        TextView del = Neo.button(ctx, Txt.s(
            R.string.common_delete), null, 0xFFFF5468);
        for (TextView b : new TextView[] { save, del }) {
            Neo.fit(b, true);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1f);
            p.setMargins((int) (3 * d), (int) (10 * d), (int) (3 * d), 0);
            buttons.addView(b, p);
        }
        box.addView(buttons);

        save.setOnClickListener(v -> {
            // Locale.US is used for uppercasing so that device-locale case rules, such as Turkish
            // dotted i, do not change the call. An empty call after trimming blocks the save.
            String c = call.getText().toString().trim().toUpperCase(Locale.US);
            if (c.isEmpty()) {
                Toast.makeText(ctx, Txt.s(
                    R.string.modes_log_enter_call), Toast.LENGTH_SHORT).show();
                return;
            }
            // Frequency field is in MHz; empty means unknown.
            long fhz;
            try {
                String fs = freq.getText().toString().trim();
                // The field holds MHz, so "145.5" becomes 145500000 Hz after Math.round. Text that
                // Txt.parseDecimal rejects ends the save with a toast, and nothing is written.
                fhz = fs.isEmpty() ? 0 : Math.round(Txt.parseDecimal(fs) * 1.0e6);
            } catch (NumberFormatException nf) {
                Toast.makeText(ctx, Txt.s(
                    R.string.modes_log_freq_invalid), Toast.LENGTH_SHORT).show();
                return;
            }
            e.call = c;
            e.mode = MODES[mi[0]];
            e.rstSent = rs.getText().toString().trim();
            e.rstRcvd = rr.getText().toString().trim();
            e.name = name.getText().toString().trim();
            e.notes = notes.getText().toString().trim();
            e.qso = qso[0];
            e.qth = qth.getText().toString().trim();
            e.grid = grid.getText().toString().trim();
            e.freqHz = fhz;
            // Order matters: persist first, then close this sheet, then let onChange rebuild the
            // list from the logbook.
            svc.logbook().save(e);
            if (ref[0] != null) ref[0].dismiss();
            onChange.run();
        });
        // Deleting a saved entry goes through the same logbook clear gate.
        if (e.id > 0) ClearConfirm.gate(del, svc, "logbook");
        del.setOnClickListener(v -> {
            if (e.id <= 0) {   // never saved yet — nothing on disk to delete
                if (ref[0] != null) ref[0].dismiss();
                onChange.run();
                return;
            }
            // The prompt falls back to an empty call string, and the message body is empty. The
            // delete runs only after ClearConfirm accepts.
            ClearConfirm.ask(ctx, svc, "logbook",
                Txt.s(
                    R.string.modes_log_delete_ask,
                    e.call != null ? e.call : ""), "",
                Txt.s(R.string.common_delete),
                true,
                () -> {
                    svc.logbook().delete(e.id);
                    if (ref[0] != null) ref[0].dismiss();
                    onChange.run();
                });
        });
        ref[0] = Neo.showSheet(ctx, box);
    }


    // ======================================================================
    private static void export(Context ctx, Logbook lb) {
        try {
            // Every entry, contacts and heard alike, up to 100000, is formatted as ADIF text once.
            // The same string is then written to the file and put in the share intent.
            String adif = Logbook.adif(lb.list(100000, false), BuildConfig.VERSION_NAME);
            File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "DMR/Logbook");
            // The mkdirs result is ignored. If the folder cannot be made, opening the stream
            // throws and the catch below reports it.
            dir.mkdirs();
            // The name carries a second-resolution timestamp, so each export makes a new file
            // instead of overwriting the last.
            File out = new File(dir, "logbook_" + new SimpleDateFormat(
                "yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".adi");
            // try-with-resources closes and flushes the UTF-8 writer before the success toast and
            // the share intent.
            try (Writer w = new OutputStreamWriter(new FileOutputStream(out),
                    StandardCharsets.UTF_8)) {
                w.write(adif);
            }
            Toast.makeText(ctx, Txt.s(
                R.string.modes_log_exported, out.getName()),
                Toast.LENGTH_LONG).show();
            // Offer the ADIF text to the share sheet as well.
            ctx.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, out.getName())
                .putExtra(Intent.EXTRA_TEXT, adif), Txt.s(
                R.string.modes_log_share)));
        } catch (Throwable t) {
            Toast.makeText(ctx, Txt.s(
                R.string.modes_log_export_failed,
                String.valueOf(t.getMessage())), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Full-width, wrap-content params with a top margin of top dp, scaled by the density factor d.
     */
    private static LinearLayout.LayoutParams lp(float d, int top) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = (int) (top * d);
        return p;
    }

    /**
     * Wraps a hint label and a single-line editor in a card, adds the card to p with a 6 dp top
     * margin, and returns the editor so callers can read it on Save. A null value shows as empty
     * text.
     */
    private static EditText field(Context ctx, LinearLayout p, String hint, String value, int type) {
        float d = Theme.dp(ctx);
        LinearLayout w = new LinearLayout(ctx);
        w.setOrientation(LinearLayout.VERTICAL);
        w.setBackground(Neo.rowCard(ctx));
        w.setPadding((int) (12 * d), (int) (6 * d), (int) (12 * d), (int) (4 * d));
        w.addView(Neo.label(ctx, hint, 0xFF9AA4AE, 12, false));
        EditText e = new EditText(ctx);
        e.setText(value == null ? "" : value);
        e.setInputType(type);
        e.setTextSize(16);
        e.setTextColor(0xFFE2EDF7);
        e.setSingleLine(true);
        // Clearing the editor's background removes the default underline, so only the card outline
        // frames the field.
        e.setBackground(null);
        e.setPadding(0, (int) (2 * d), 0, (int) (2 * d));
        w.addView(e);
        p.addView(w, lp(d, 6));
        return e;
    }
}
