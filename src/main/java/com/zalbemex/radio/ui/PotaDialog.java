/*
 * Builds the Parks on the Air / Summits on the Air sheet and the smaller sheets opened from it:
 * start an activation, log a contact, act on a spot, export the log. show draws the current
 * activation or the start buttons, then loads spots on a worker thread and posts the tiles back to
 * the main looper. chooseRef and log both finish by calling show again, so the sheet is rebuilt
 * from scratch rather than updated in place. Each action dismisses the open sheet before opening
 * the next one, through the dialog kept in show's one-element array.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.BuildConfig;
import com.zalbemex.ChannelStore;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.solravio.Logbook;
import com.solravio.Pota;
import com.zalbemex.radio.i18n.Txt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Parks on the Air / Summits on the Air sheet: the running activation, who is
 * spotted on the air, and logging contacts with their SIG fields.
 */
public final class PotaDialog {
    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private PotaDialog() {}

    /**
     * Entry point, also re-entered after an activation starts or ends and after every saved
     * contact, so everything it shows is re-read from Pota and the logbook on each call.
     */
    public static void show(Context ctx, RadioService radio) {
        // Scale factor that every size below is multiplied by before the cast to int.
        float d = Theme.dp(ctx);

        LinearLayout b = Neo.sheetBody(ctx, "POTA / SOTA");
        b.addView(Neo.sheetHint(ctx, Txt.s(R.string.modes_pota_hint)));

        // A one-element array lets the click lambdas, built before the sheet exists, read the
        // dialog at click time; it stays null until showSheet returns, hence the null checks.
        final AlertDialog[] self = {null};

        // ---- Your activation ----
        b.addView(Neo.sheetSection(ctx, Txt.s(R.string.modes_pota_your_activation)));
        // A null activation selects the start-buttons branch instead of the progress card.
        Pota.Activation act = Pota.active(ctx);
        if (act != null) {
            // The count is per UTC day, so contacts logged just before UTC midnight drop out of
            // the tally right after it.
            String day = Pota.utcDay(System.currentTimeMillis());
            int have = radio.logbook().activation(act.ref, day).size();
            // The card switches to the "counts" text and the other colour once have reaches need.
            // With need 10, have 9 shows the plain text and have 10 shows the counts text.
            int need = Pota.needed(act.program);
            LinearLayout card = new LinearLayout(ctx);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackground(Neo.tint(ctx, -13899142, 12, 1));
            card.setPadding((int) (14 * d), (int) (10 * d), (int) (14 * d), (int) (12 * d));
            card.addView(Neo.text(ctx, act.program + " " + act.ref,
                -8587858, 20, Neo.display(ctx)));
            if (!act.name.isEmpty())
                card.addView(Neo.text(ctx, act.name, -1905161, 15, Neo.uiMedium(ctx)));
            // The start time is formatted in the device's time zone, while the contact count above
            // uses the UTC day.
            String since = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(act.since));
            card.addView(Neo.text(ctx,
                Txt.s(have >= need ? R.string.modes_pota_since_counts : R.string.modes_pota_since, since, have, need),
                have >= need ? -13899142 : -7494984, 14, Neo.uiMedium(ctx)));
            b.addView(card);

            LinearLayout act1 = row(ctx, b);
            // Logging from here passes no spot, so the form starts from the current channel's
            // frequency and empty call and reference fields.
            btn(ctx, act1, Txt.s(R.string.modes_pota_log_contact), "plus", -13899142,
                v -> { if (self[0] != null) self[0].dismiss(); log(ctx, radio, null); });
            btn(ctx, act1, Txt.s(R.string.modes_log_export), "send", -15084545,
                v -> export(ctx, radio, act));
            LinearLayout act2 = row(ctx, b);
            // Ending asks first; on confirm the activation is cleared, the sheet dismissed and
            // show reopened so it comes back with the start buttons.
            btn(ctx, act2, Txt.s(R.string.modes_pota_end_activation), "stop", -43928,
                v -> new AlertDialog.Builder(ctx)
                    .setTitle(Txt.s(R.string.modes_pota_end_confirm, act.ref))
                    .setMessage(Txt.s(R.string.modes_pota_end_message))
                    .setPositiveButton(Txt.s(R.string.modes_pota_end), (d2, w) -> {
                        Pota.end(ctx);
                        if (self[0] != null) self[0].dismiss();
                        show(ctx, radio);   // reopen the sheet
                    })
                    .setNegativeButton(Txt.s(R.string.common_cancel), null).show());
        } else {
            // Both start buttons close this sheet and open the reference picker for their program.
            b.addView(Neo.sheetHint(ctx, Txt.s(R.string.modes_pota_start_hint)));
            LinearLayout act1 = row(ctx, b);
            btn(ctx, act1, Txt.s(R.string.modes_pota_activate_park_button), "map", -13899142,
                v -> { if (self[0] != null) self[0].dismiss(); chooseRef(ctx, radio, "POTA"); });
            btn(ctx, act1, Txt.s(R.string.modes_pota_activate_summit_button), "signal", 0xFFFFB020,
                v -> { if (self[0] != null) self[0].dismiss(); chooseRef(ctx, radio, "SOTA"); });
        }

        // ---- On the air now ----
        b.addView(Neo.sheetSection(ctx, Txt.s(R.string.modes_pota_on_air)));
        // Placeholder text that the header built from the spot results replaces.
        TextView status = Neo.label(ctx, Txt.s(R.string.modes_pota_loading),
            -7494984, 14, false);
        b.addView(status);
        LinearLayout list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        b.addView(list);

        // Assigned only after the whole body is built, so every click handler above sees the live
        // dialog.
        self[0] = Neo.showSheet(ctx, b);

        Handler main = new Handler(Looper.getMainLooper());
        // Spots are fetched off the main thread; all view work is posted back through the
        // main-looper handler.
        new Thread(() -> {
            List<String> warn = new ArrayList<>();
            // Pota.spots fills warn with any problems it reports, and these are appended to the
            // header so a partial result still shows.
            List<Pota.Spot> spots = Pota.spots(warn);
            main.post(() -> {
                int workable = 0;
                // Three header cases: no spots at all; spots but none workable, using the plural
                // of the total; otherwise the workable count. For example, 12 spots with 3
                // workable gives the workable text with 3.
                for (Pota.Spot s : spots) if (s.workable()) workable++;
                String head;
                if (workable == 0) {
                    head = spots.isEmpty()
                        ? Txt.s(R.string.modes_pota_nobody)
                        : Txt.p(R.plurals.modes_pota_nobody_others, spots.size(), spots.size());
                } else {
                    head = Txt.s(R.string.modes_pota_workable, workable);
                }
                if (!warn.isEmpty()) head += "  " + TextUtils.join(Txt.s(R.string.modes_list_separator), warn);
                status.setText(head);

                SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.getDefault());
                int shown = 0;
                for (Pota.Spot s : spots) {
                    // The counter is raised before the test, so tiles are built for the first 40
                    // spots in list order, workable or not, and the loop stops at the 41st.
                    if (++shown > 40) break;   // show at most 40 spots
                    // Locale.US keeps the formatted line independent of the device locale. A null
                    // mode becomes empty, the place is added only when non-empty, and the time
                    // only when positive.
                    String line = String.format(Locale.US, "%s %s MHz %s · %s %s",
                        s.program, Txt.freqMhz(s.freqHz, 4), s.mode == null ? "" : s.mode, s.ref, s.name)
                        + (s.where != null && !s.where.isEmpty() ? " (" + s.where + ")" : "")
                        + (s.time > 0 ? " · " + hhmm.format(new Date(s.time)) : "");
                    LinearLayout tile = Neo.tile(ctx,
                        s.program.equals("SOTA") ? "signal" : "map",
                        s.workable() ? -13899142 : -9468774, s.call, line);
                    // Spots that are not workable are faded but stay clickable, since they can
                    // still be logged.
                    if (!s.workable()) tile.setAlpha(0.6f);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.bottomMargin = (int) (6 * d);
                    list.addView(tile, lp);
                    // The sheet is passed along so the logging path can close it before opening
                    // the form.
                    tile.setOnClickListener(v -> spotActions(ctx, radio, s, self[0]));
                }
            });
        }, "pota-spots").start();
    }

    /** What to do with a spotted activator: go tune up, or log the hunt. */
    private static void spotActions(Context ctx, RadioService radio, Pota.Spot s, AlertDialog sheet) {
        // The tune entry is added only for workable spots, so index 0 means tune only in that
        // case. For a spot that is not workable the single item has index 0, and the check falls
        // to the log branch.
        List<String> items = new ArrayList<>();
        if (s.workable())
            items.add(Txt.s(R.string.modes_pota_tune_to, Txt.freqMhz(s.freqHz, 4)));
        items.add(Txt.s(R.string.modes_pota_log_hunting, s.call, s.ref));
        new AlertDialog.Builder(ctx).setTitle(s.call + " · " + s.ref)
            .setItems(items.toArray(new String[0]), (d, w) -> {
                if (s.workable() && w == 0) {
                    ChannelStore.Channel ch = new ChannelStore.Channel();
                    // A simplex channel is built from the spot, with the same frequency for
                    // receive and transmit; the long frequency is narrowed to int.
                    ch.type = 1; ch.rxFreq = ch.txFreq = (int) s.freqHz;
                    ch.band = 1; ch.power = 1; ch.sq = 2;
                    ch.name = s.call + " " + s.ref;
                    // The spot sheet stays open after tuning, so the user can still pick another
                    // spot or log this one.
                    radio.applyVfo(ch);
                    Toast.makeText(ctx, Txt.s(R.string.modes_pota_tuned, s.call), Toast.LENGTH_SHORT).show();
                } else {
                    // Logging closes the spot sheet first, because log reopens show when it saves.
                    if (sheet != null) sheet.dismiss();
                    log(ctx, radio, s);
                }
            }).show();
    }

    // ---- Starting an activation ----
    // The typed reference is checked for its program and looked up before the
    // activation starts; an unknown reference can still be started after asking.
    private static void chooseRef(Context ctx, RadioService radio, String program) {
        float d = Theme.dp(ctx);
        // Both the title and the field label depend on whether program is exactly "POTA"; any
        // other value gets the summit texts.
        LinearLayout b = Neo.sheetBody(ctx,
            Txt.s("POTA".equals(program) ? R.string.modes_pota_activate_park : R.string.modes_pota_activate_summit), "radio");

        EditText ref = field(ctx, b,
            Txt.s("POTA".equals(program) ? R.string.modes_pota_park_ref : R.string.modes_pota_summit_ref), "");
        // Letters are capitalised as they are typed, and the value is upper-cased again on submit.
        ref.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        TextView start = Neo.button(ctx, Txt.s(R.string.modes_pota_start), "check", -13899142);
        b.addView(start);

        // Nearby parks, listed for POTA only.
        LinearLayout nearList = new LinearLayout(ctx);
        // The nearby list is added to the body only after the sheet is shown, and only for POTA.
        nearList.setOrientation(LinearLayout.VERTICAL);
        AlertDialog sheet = Neo.showSheet(ctx, b);

        start.setOnClickListener(v -> {
            // Trimmed and upper-cased with a fixed locale before the program check and lookup, so
            // stray spaces or lower case do not cause a rejection.
            String r = ref.getText().toString().trim().toUpperCase(Locale.US);
            // programOf must name the same program the picker was opened for; a null result or the
            // other program is refused before any network call.
            if (!program.equals(Pota.programOf(r))) {
                Toast.makeText(ctx, Txt.s(R.string.modes_pota_bad_ref, program), Toast.LENGTH_SHORT).show();
                return;
            }
            // Disabled while the lookup runs so a second tap cannot start a second thread, and
            // enabled again on the main thread with the result.
            start.setEnabled(false);
            new Thread(() -> {
                String name = Pota.lookup(r);   // null when the reference isn't found
                new Handler(Looper.getMainLooper()).post(() -> {
                    start.setEnabled(true);
                    // An unknown reference is not a hard stop: the user may confirm and start it
                    // with an empty name, which hides the name line on the activation card.
                    if (name == null) {
                        new AlertDialog.Builder(ctx)
                            .setTitle(Txt.s(R.string.modes_pota_not_found, r))
                            .setMessage(Txt.s(R.string.modes_pota_not_found_message, program))
                            .setPositiveButton(Txt.s(R.string.common_start), (d2, w) -> {
                                Pota.start(ctx, r, "");
                                sheet.dismiss();
                                // Reopening show after starting makes the new activation card
                                // appear right away.
                                show(ctx, radio);
                            })
                            .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
                        return;
                    }
                    Pota.start(ctx, r, name);
                    sheet.dismiss();
                    Toast.makeText(ctx, Txt.s(R.string.modes_pota_activating, r, name), Toast.LENGTH_SHORT).show();
                    show(ctx, radio);
                });
            }, "pota-lookup").start();
        });

        // Summit picks end here, with no nearby-parks section and no location use.
        if (!"POTA".equals(program)) return;

        b.addView(Neo.sheetSection(ctx, Txt.s(R.string.modes_pota_parks_near)));
        TextView near = Neo.label(ctx, Txt.s(R.string.modes_pota_looking), -7494984, 14, false);
        b.addView(near); b.addView(nearList);

        // Without a known fix the search is skipped and only the explanation is shown.
        Location fix = radio.lastKnownLocation();
        if (fix == null) {
            near.setText(Txt.s(R.string.modes_pota_needs_fix));
            return;
        }
        new Thread(() -> {
            java.util.List<Pota.Park> parks = null;
            // Any failure is swallowed and leaves parks null, which is reported as unreachable.
            // That is different from an empty list, which means nothing was found.
            try { parks = Pota.parksNear(fix.getLatitude(), fix.getLongitude()); } catch (Throwable ignore) {}
            final java.util.List<Pota.Park> found = parks;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (found == null) {
                    near.setText(Txt.s(R.string.modes_pota_unreachable_parks));
                    return;
                }
                // The empty message passes 60000 in the same unit as p.km * 1000 below, so it
                // reads as 60 km.
                near.setText(found.isEmpty()
                    ? Txt.s(R.string.modes_pota_no_park, com.zalbemex.radio.repeaters.GeoUtil.dist(60000))
                    : Txt.s(R.string.modes_pota_tap_park));
                // At most 25 parks are listed, in the order parksNear returned them.
                for (int i = 0; i < Math.min(25, found.size()); i++) {
                    Pota.Park p = found.get(i);
                    LinearLayout t = Neo.tile(ctx, "map", -13899142, p.ref,
                        p.name + " · " + com.zalbemex.radio.repeaters.GeoUtil.dist(p.km * 1000));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.bottomMargin = (int) (6 * d);
                    nearList.addView(t, lp);
                    // A tap only fills the field; the start button still runs the program check
                    // and the lookup.
                    t.setOnClickListener(x -> ref.setText(p.ref));
                }
            });
        }, "pota-parks").start();
    }

    // ---- Log a contact ----
    private static void log(Context ctx, RadioService radio, Pota.Spot spot) {
        float d = Theme.dp(ctx);
        // Read once when the form opens; the saved entry and the dupe check use this value even if
        // the activation changes while the form is open.
        Pota.Activation act = Pota.active(ctx);

        LinearLayout b = Neo.sheetBody(ctx,
            spot != null ? Txt.s(R.string.modes_pota_log_call, spot.call) : Txt.s(R.string.modes_pota_log_contact), "diag");

        ChannelStore.Channel ch = radio.current();
        // The frequency comes from the spot, else from the current channel's receive frequency,
        // else 0. The mode is always recorded as FM.
        long freq = spot != null ? spot.freqHz : (ch != null ? ch.rxFreq : 0);
        List<String> ctxLine = new ArrayList<>();
        ctxLine.add(Txt.freqMhz(freq, 4) + " MHz FM");
        if (act != null) ctxLine.add(Txt.s(R.string.modes_pota_under_activation, act.ref));
        if (spot != null) ctxLine.add(Txt.s(R.string.modes_pota_their_ref, spot.program, spot.ref));
        b.addView(Neo.sheetHint(ctx, String.join(Txt.s(R.string.modes_middot_separator), ctxLine)));

        EditText call = field(ctx, b, Txt.s(R.string.modes_log_f_call), spot != null ? spot.call : "");
        call.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // Both reports are prefilled with 59 and saved as typed, without validation.
        EditText rstS = field(ctx, b, Txt.s(R.string.modes_pota_f_sent), "59");
        EditText rstR = field(ctx, b, Txt.s(R.string.modes_log_f_rcvd), "59");
        EditText their = field(ctx, b, Txt.s(R.string.modes_pota_f_their_ref), spot != null ? spot.ref : "");
        their.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        EditText notes = field(ctx, b, Txt.s(R.string.modes_pota_f_notes), "");

        TextView save = Neo.button(ctx, Txt.s(R.string.common_save), "check", -13899142);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * d));
        lp.topMargin = (int) (12 * d);
        b.addView(save, lp);

        AlertDialog sheet = Neo.showSheet(ctx, b);
        save.setOnClickListener(v -> {
            String c = call.getText().toString().trim().toUpperCase(Locale.US);
            // A call that Logbook.baseCall cannot parse blocks the save.
            if (Logbook.baseCall(c) == null) {
                Toast.makeText(ctx, Txt.s(R.string.modes_pota_enter_call), Toast.LENGTH_SHORT).show();
                return;
            }
            // One save routine, shared by the direct path and the confirmation after a dupe
            // warning.
            Runnable save2 = () -> {
                Logbook.Entry e = new Logbook.Entry();
                e.ts = System.currentTimeMillis();
                e.call = c; e.freqHz = freq; e.mode = "FM";
                e.qso = true;
                e.rstSent = rstS.getText().toString().trim();
                e.rstRcvd = rstR.getText().toString().trim();
                e.notes = notes.getText().toString().trim();
                e.source = act != null ? act.program + " activation" : "POTA/SOTA hunting";
                String tref = their.getText().toString().trim().toUpperCase(Locale.US);
                // The other station's reference is kept in the SIG fields only when programOf
                // recognises it; otherwise it is not stored anywhere.
                if (Pota.programOf(tref) != null) { e.sig = Pota.programOf(tref); e.sigInfo = tref; }
                // MY_SIG fields are filled only under an active activation, which is what the
                // later activation count and export select on.
                if (act != null) { e.mySig = act.program; e.mySigInfo = act.ref; }
                radio.logbook().save(e);
                sheet.dismiss();
                // Recounted after the save, so the toast includes this contact; while hunting, n
                // stays 0 and is unused.
                int n = act == null ? 0
                    : radio.logbook().activation(act.ref, Pota.utcDay(e.ts)).size();
                Toast.makeText(ctx,
                    act != null
                        ? Txt.s(R.string.modes_pota_logged_count, c, n, Pota.needed(act.program))
                        : Txt.s(R.string.modes_pota_logged, c),
                    Toast.LENGTH_SHORT).show();
                // reopen so the counter updates
                show(ctx, radio);
            };

            // Dupes are checked only during an activation, against its reference; hunted contacts
            // are always saved directly.
            boolean dupe = act != null && radio.logbook().isDupe(c, freq, System.currentTimeMillis(), act.ref);
            if (dupe) new AlertDialog.Builder(ctx)
                .setTitle(Txt.s(R.string.modes_pota_dupe, c))
                .setMessage(Txt.s(R.string.modes_pota_dupe_message, act.ref))
                .setPositiveButton(Txt.s(R.string.modes_pota_log_again), (d2, w) -> save2.run())
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
            else save2.run();
        });
    }

    /**
     * ADIF of the activation's contacts, written to Downloads and then offered
     * to the share sheet. The SIG/MY_SIG fields carry the references.
     */
    private static void export(Context ctx, RadioService radio, Pota.Activation act) {
        try {
            // With no packet object the callsign is empty, and the file name falls back to MYCALL.
            String call = radio.packet() == null ? "" : radio.packet().callsign();
            String day = Pota.utcDay(System.currentTimeMillis());
            // Passes null where the progress counter passes a UTC day.
            List<com.solravio.Logbook.Entry> rows = radio.logbook().activation(act.ref, null);
            // Nothing is written or shared when there are no contacts for this reference.
            if (rows.isEmpty()) {
                Toast.makeText(ctx, Txt.s(R.string.modes_pota_no_contacts, act.ref), Toast.LENGTH_SHORT).show();
                return;
            }
            String adif = com.solravio.Logbook.adif(rows, BuildConfig.VERSION_NAME, call);
            java.io.File dir = new java.io.File(
                android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS),
                "DMR/Logbook");
            // The result of mkdirs is ignored; if the folder cannot be made, opening the stream
            // throws and the catch below reports it.
            dir.mkdirs();
            // A slash in the reference would act as a path separator, so it is replaced. With no
            // callsign and reference X/Y-1 the name becomes MYCALL@X_Y-1-<utc day>.adi.
            java.io.File f = new java.io.File(dir, (call.isEmpty() ? "MYCALL" : call) + "@"
                + act.ref.replace('/', '_') + "-" + day + ".adi");
            // try-with-resources closes the writer even if the write fails; the text is written as
            // UTF-8.
            try (java.io.Writer w = new java.io.OutputStreamWriter(
                    new java.io.FileOutputStream(f), java.nio.charset.StandardCharsets.UTF_8)) {
                w.write(adif);
            }
            Toast.makeText(ctx,
                call.isEmpty() ? Txt.s(R.string.modes_pota_exported_no_call, f.getName())
                    : Txt.s(R.string.modes_log_exported, f.getName()),
                Toast.LENGTH_LONG).show();

            // The share carries the ADIF text itself, not the saved file.
            Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, f.getName())
                .putExtra(Intent.EXTRA_TEXT, adif);
            ctx.startActivity(Intent.createChooser(share, Txt.s(R.string.modes_pota_send_log)));
        } catch (Throwable t) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing inside the error toast.
            Toast.makeText(ctx, Txt.s(R.string.modes_log_export_failed, String.valueOf(t.getMessage())),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A new LinearLayout is horizontal by default, so buttons added to it sit side by side.
     */
    private static LinearLayout row(Context ctx, LinearLayout parent) {
        LinearLayout r = new LinearLayout(ctx);
        parent.addView(r);
        return r;
    }

    /**
     * Zero width with weight 1 makes every button in a row take an equal share of the width.
     */
    private static void btn(Context ctx, LinearLayout row, String label, String glyph, int color,
                            View.OnClickListener click) {
        float d = Theme.dp(ctx);
        TextView t = Neo.button(ctx, label, glyph, color);
        t.setTextSize(14);
        Neo.fit(t); // keep long labels on one line
        t.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            0, (int) (48 * d), 1);
        lp.setMargins((int) (3 * d), (int) (6 * d), (int) (3 * d), 0);
        row.addView(t, lp);
    }

    /**
     * Adds a section label and then a single-line field under it, and returns the field so the
     * caller can read it on submit.
     */
    private static EditText field(Context ctx, LinearLayout b, String label, String initial) {
        float d = Theme.dp(ctx);
        b.addView(Neo.sheetSection(ctx, label));
        EditText e = new EditText(ctx);
        e.setText(initial); e.setSingleLine(true);
        e.setTextColor(-1905161); e.setHintTextColor(-9468774);
        e.setTextSize(16); e.setBackground(Neo.rowCard(ctx));
        e.setPadding((int) (12 * d), (int) (10 * d), (int) (12 * d), (int) (10 * d));
        b.addView(e);
        return e;
    }
}
