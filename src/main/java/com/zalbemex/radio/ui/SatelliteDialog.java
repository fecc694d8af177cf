/*
 * Builds the satellite sheet, the ISS frequency editor and the orbit-globe sheet. show() first
 * checks how old the orbital elements are and may download new ones on a worker thread. It then
 * calls open(), which lists satellites whose downlink is in band, with the next passes for the
 * last known location. Tapping a pass hands the satellite, its elements and the pass to the
 * service for tracking. A main-looper Handler polls the service's live state into the status line
 * once a second until the sheet is dismissed, while a background thread fills in per-satellite
 * status labels.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.solravio.FmSats;
import com.solravio.SatTrack;
import com.solravio.Satellites;
import com.solravio.Sgp4;
import com.zalbemex.radio.i18n.Txt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Satellite passes as a sheet (Satellites / Sgp4 / SatTrack): pick one and the service
 *  tracks it; record-pass switch. */
public final class SatelliteDialog {
    private SatelliteDialog() {}

    /** Downloads orbital elements first when they are older than two days. */
    public static void show(android.content.Context ctx, RadioService svc) {
        Satellites sats = svc.satellites();
        // 48 × 3,600,000 ms is 48 hours, so elements 49 hours old trigger a download first. A
        // missing set reports Long.MAX_VALUE, so it always triggers one too.
        if (sats.elementsAgeMs() > 48 * 3_600_000L) {                       // older than ~2 days
            android.widget.Toast.makeText(ctx,
                Txt.s(R.string.modes_satd_downloading),
                android.widget.Toast.LENGTH_SHORT).show();
            // update() runs off the main thread, and the result is posted back to the main looper
            // because the Toast and the sheet must be created there.
            new Thread(() -> {
                String err = sats.update();
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The error is shown only when there are still no elements at all. A failed
                    // refresh over an older set still opens the sheet with the stale elements.
                    if (err != null && sats.elementsAgeMs() == Long.MAX_VALUE)
                        android.widget.Toast.makeText(ctx, err, android.widget.Toast.LENGTH_LONG).show();
                    else open(ctx, svc);
                });
            }, "tle").start();
            // Returning here keeps the sheet from opening twice. The posted callback opens it once
            // the download ends.
            return;
        }
        open(ctx, svc);
    }

    /** User-editable ISS frequencies and repeater tone. */
    private static void issFrequencies(android.content.Context ctx, RadioService svc) {
        LinearLayout body = Neo.sheetBody(ctx,
            Txt.s(R.string.modes_satd_iss_title), "radio");
        body.addView(Neo.sheetHint(ctx,
            Txt.s(R.string.modes_satd_iss_hint)));

        // Each row pairs the storage key passed to Satellites.issHz/setIssHz with its label. The
        // defaults and tunable arrays are indexed in step with it, so all three must keep the same
        // order and length.
        String[][] fields = {
            {"issAprs",     Txt.s(R.string.modes_satd_iss_aprs)},
            {"issSstv",     Txt.s(R.string.modes_satd_iss_sstv)},
            {"issRptrDown", Txt.s(R.string.modes_satd_iss_rptr_down)},
            {"issRptrUp",   Txt.s(R.string.modes_satd_iss_rptr_up)},
            {"issVoiceDown",Txt.s(R.string.modes_satd_iss_voice_down)},
            {"issVoiceUp",  Txt.s(R.string.modes_satd_iss_voice_up)},
        };
        long[] defaults = { 437_825_000L, 437_550_000L, 437_800_000L, 145_990_000L,
                            145_800_000L, 144_490_000L };
        // frequencies outside the radio's bands stay editable but are marked
        boolean[] tunable = { true, true, true, false, true, false };
        EditText[] eds = new EditText[fields.length];
        long[] cur = new long[fields.length];
        for (int i = 0; i < fields.length; i++) {
            // Loads the stored value for each key, falling back to the default at the same index.
            cur[i] = Satellites.issHz(ctx, fields[i][0], defaults[i]);
            String hint = fields[i][1];
            // An out-of-band value keeps its field but has its label wrapped in one of two
            // notices, chosen by tunable[i].
            if (!com.zalbemex.DeviceProfile.inBands(cur[i]))
                hint = Txt.s(tunable[i] ? R.string.modes_satd_not_tunable :
                        R.string.modes_satd_listen_only, hint);
            // Frequencies are shown in MHz with three decimals, so 145,800,000 Hz appears as
            // "145.800".
            eds[i] = field(ctx, body, hint,
                String.format(java.util.Locale.US, "%.3f", cur[i] / 1e6));
        }
        // Aliases that the click lambdas below capture.
        long[] curF = cur;
        String[][] fieldsF = fields; EditText[] edsF = eds;
        String bandsTxt = com.zalbemex.DeviceProfile.detect().bandsText();
        EditText toneEd = field(ctx, body,
            Txt.s(R.string.modes_satd_iss_tone),
            String.format(java.util.Locale.US, "%.1f", Satellites.issRptrTone(ctx)));
        // A one-slot array lets the button handlers, created before the sheet exists, dismiss it
        // once showSheet fills the slot at the end.
        AlertDialog[] sh = new AlertDialog[1];
        LinearLayout row = new LinearLayout(ctx);
        TextView save = Neo.button(ctx, Txt.s(R.string.common_save), "check", -13899142);
        TextView reset = Neo.button(ctx, Txt.s(R.string.modes_satd_defaults), "restore", -20448);
        TextView status = Neo.button(ctx, Txt.s(R.string.modes_satd_ariss_status), "globe", -15084545);
        for (TextView b : new TextView[]{save, reset, status}) {
            b.setTextSize(14f); Neo.fit(b);
            // Zero width with weight 1 splits the row evenly among the three buttons.
            LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(0, (int)(48*Theme.dp(ctx)), 1f);
            rl.setMargins(4, 8, 4, 0); row.addView(b, rl);
        }
        body.addView(row);
        save.setOnClickListener(v -> {
            try {
                // Every field is parsed and checked before anything is written. One bad entry
                // therefore leaves all stored values untouched.
                long[] hz = new long[edsF.length];
                for (int i = 0; i < edsF.length; i++) {
                    // A comma is turned into a point, so "145,8" parses as 145.8. An empty field
                    // throws NumberFormatException and ends up in the catch below.
                    double mhz = Double.parseDouble(
                        edsF[i].getText().toString().trim().replace(',', '.'));
                    // Rounds to whole kHz: 145.8004 MHz gives 145800.4, which rounds to 145800 and
                    // becomes 145,800,000 Hz.
                    hz[i] = Math.round(mhz * 1e3) * 1_000L;
                    // tunable entries must be in band or unchanged; the others within 136-480 MHz
                    boolean ok = tunable[i]
                        ? (com.zalbemex.DeviceProfile.inBands(hz[i]) || hz[i] == curF[i])
                        : !(mhz < 136 || mhz > 480);
                    // The exception carries the field label, but the catch shows only the generic
                    // invalid-value message with the radio's bands.
                    if (!ok) throw new NumberFormatException(fieldsF[i][1]);
                }
                // The tone is parsed after the frequencies and before any write, so a bad tone
                // also leaves everything unsaved.
                double tone = Double.parseDouble(
                    toneEd.getText().toString().trim().replace(',', '.'));
                for (int i = 0; i < edsF.length; i++)
                    Satellites.setIssHz(ctx, fieldsF[i][0], hz[i]);
                Satellites.setIssRptrTone(ctx, tone);
                android.widget.Toast.makeText(ctx,
                    Txt.s(R.string.modes_satd_iss_saved),
                    android.widget.Toast.LENGTH_LONG).show();
                // The sheet closes only on a successful save. After an error it stays open so the
                // entries can be corrected.
                if (sh[0] != null) sh[0].dismiss();
            } catch (Throwable bad) {
                android.widget.Toast.makeText(ctx,
                    Txt.s(R.string.modes_satd_iss_invalid, bandsTxt),
                    android.widget.Toast.LENGTH_LONG).show();
            }
        });
        reset.setOnClickListener(v -> {
            // Both reset and save close the editor, so it is reopened with fresh values next time.
            Satellites.resetIss(ctx);
            android.widget.Toast.makeText(ctx,
                Txt.s(R.string.modes_satd_iss_reset),
                android.widget.Toast.LENGTH_LONG).show();
            if (sh[0] != null) sh[0].dismiss();
        });
        // ARISS station status: opened in the browser
        status.setOnClickListener(v -> {
            try {
                // With no app to handle the view intent, startActivity throws, and the catch shows
                // a notice instead.
                ctx.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse("https://www.ariss.org/current-status-of-iss-stations.html")));
            } catch (Throwable e) {
                android.widget.Toast.makeText(ctx, Txt.s(R.string.modes_satd_no_browser), android.widget.Toast.LENGTH_LONG).show();
            }
        });
        // Fills the slot read by the save and reset handlers.
        sh[0] = Neo.showSheet(ctx, body);
    }

    /** 3D look at a satellite + its ground track. */
    private static void globe(android.content.Context ctx, RadioService svc,
                              Sgp4 sgp, final String name) {
        float dp = Theme.dp(ctx);
        LinearLayout b = Neo.sheetBody(ctx,
            Txt.s(R.string.modes_satd_globe_title, name), "globe");
        b.addView(Neo.sheetHint(ctx,
            Txt.s(R.string.modes_satd_globe_hint)));
        // The globe is given the SGP4 elements and name. Without a location fix it is shown with
        // no observer marker.
        OrbitGlobeView g = new OrbitGlobeView(ctx);
        g.setSatellite(sgp, name);
        android.location.Location loc = svc.lastKnownLocation();
        if (loc != null) g.setMe(loc.getLatitude(), loc.getLongitude());
        // The view is square-ish but capped at 60% of screen height. On a 1080×2400 display that
        // is min(1080, 1440) = 1080 px.
        int h = Math.min(ctx.getResources().getDisplayMetrics().widthPixels,
                         (int)(ctx.getResources().getDisplayMetrics().heightPixels * 0.6));
        b.addView(g, new LinearLayout.LayoutParams(-1, h));
        TextView follow = Neo.button(ctx, Txt.s(R.string.modes_satd_globe_follow), "radio", -20448);
        LinearLayout.LayoutParams fl = new LinearLayout.LayoutParams(-1, -2); fl.topMargin = (int)(8*dp);
        b.addView(follow, fl);
        follow.setOnClickListener(v -> g.follow());
        Neo.showSheet(ctx, b);
    }

    /** labeled numeric field */
    private static EditText field(android.content.Context ctx, LinearLayout f, String label, String val) {
        float dp = Theme.dp(ctx);
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackground(Neo.rowCard(ctx));
        row.setPadding((int)(12*dp), (int)(6*dp), (int)(12*dp), (int)(6*dp));
        row.addView(Neo.label(ctx, label, -7494984, 12f, false));
        EditText e = new EditText(ctx);
        e.setText(val);
        // A decimal keypad still lets locales type a comma, which the save handler converts.
        e.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
            | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        e.setTextSize(17f);
        e.setTextColor(-1905161);
        e.setSingleLine(true);
        e.setBackground(null);
        e.setPadding(0, (int)(2*dp), 0, (int)(2*dp));
        row.addView(e);
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(-1, -2);
        rl.bottomMargin = (int)(6*dp);
        f.addView(row, rl);
        return e;
    }

    private static void open(android.content.Context ctx, RadioService svc) {
        float dp = Theme.dp(ctx);
        Satellites sats = svc.satellites();
        LinearLayout b = Neo.sheetBody(ctx,
            Txt.s(R.string.modes_satd_title), "radio");
        android.location.Location loc = svc.lastKnownLocation();
        long age = sats.elementsAgeMs();
        // Shows the element age in whole hours. 5,400,000 ms gives 1, and Math.max keeps a
        // negative age (clock set back) at 0.
        b.addView(Neo.sheetHint(ctx, age == Long.MAX_VALUE
            ? Txt.s(R.string.modes_satd_hint_no_orbits)
            : Txt.s(R.string.modes_satd_hint,
                String.valueOf(Math.max(0L, age / 3_600_000L)))));

        // live state while tracking: what is up, where, what it is doing
        android.widget.TextView status = Neo.label(ctx, "", -16718337, 14f, true);
        b.addView(status);
        TextView stopTrack = Neo.button(ctx,
            Txt.s(R.string.modes_satd_stop_tracking), "stop", -43928);
        b.addView(stopTrack);
        // Filled by showSheet near the end of open(). Every handler checks for null because it
        // could fire before assignment.
        AlertDialog[] shRef = new AlertDialog[1];       // this sheet, for self-dismiss on pick
        stopTrack.setOnClickListener(v -> {
            svc.endSatTracking();
            android.widget.Toast.makeText(ctx,
                Txt.s(R.string.modes_satd_tracking_stopped),
                android.widget.Toast.LENGTH_SHORT).show();
            // Stop clears tracking in the service and closes the sheet. The status poll hides this
            // button again whenever satState() is null.
            if (shRef[0] != null) shRef[0].dismiss();
        });
        if (loc == null) b.addView(Neo.sheetHint(ctx,
            Txt.s(R.string.modes_satd_no_fix)));
        java.util.Map<Integer, Sgp4> els = sats.elements();
        // Passed to Txt.dates, which provides the format for pass start times.
        java.text.SimpleDateFormat fmt = Txt.dates(
            "EEE HH:mm", "EEEHHmm");
        long now = System.currentTimeMillis();
        // AMSAT status labels, filled in by the thread below
        java.util.Map<TextView, String> amsat = new java.util.LinkedHashMap<>();

        // Copies into an ArrayList because the Arrays.asList view does not support the removals
        // below.
        java.util.List<Satellites.Sat> list = new java.util.ArrayList<>(
            java.util.Arrays.asList(Satellites.all(ctx)));
        // drop satellites whose downlink is outside this radio's bands
        int hiddenSats = 0;
        // Removes through the iterator so the list can be changed while it is walked, and counts
        // removals for the hint.
        for (java.util.Iterator<Satellites.Sat> it = list.iterator(); it.hasNext(); ) {
            if (!com.zalbemex.DeviceProfile.inBands(it.next().downHz)) {
                it.remove(); hiddenSats++;
            }
        }
        if (hiddenSats > 0) b.addView(Neo.sheetHint(ctx,
            Txt.p(R.plurals.modes_satd_outside, hiddenSats, hiddenSats,
                com.zalbemex.DeviceProfile.detect().bandsText())));
        if (loc != null) {
            // sort FM satellites by next AOS: "next up" instead of alphabet
            java.util.Map<String, Long> nextAos = new java.util.HashMap<>();
            for (Satellites.Sat st : list) {
                if (!st.key.startsWith("fm-")) continue;
                Sgp4 sgp = els.get(st.catalog);
                long best = Long.MAX_VALUE;
                // Uses a window starting 15 minutes back, so a pass already in progress is still
                // found. It takes the first pass not yet over as the sort key.
                if (sgp != null) for (SatTrack.Pass p : SatTrack.passes(sgp,
                        now - 15 * 60_000L, 24, loc.getLatitude(), loc.getLongitude(),
                        loc.hasAltitude() ? loc.getAltitude() : 0, 10))
                    if (p.los > now) { best = p.aos; break; }       // current/next, already rising
                // FM satellites with no elements or no pass keep Long.MAX_VALUE and so sort last.
                nextAos.put(st.key, best);
            }
            java.util.List<Satellites.Sat> fm = new java.util.ArrayList<>();
            for (Satellites.Sat st : list) if (st.key.startsWith("fm-")) fm.add(st);
            // Non-FM satellites keep their original order at the front, and the FM ones, sorted by
            // next AOS, follow them. With no fix this block is skipped and the list stays as
            // Satellites.all returns it.
            list.removeAll(fm);
            fm.sort((a, b2) -> Long.compare(nextAos.get(a.key), nextAos.get(b2.key)));
            list.addAll(fm);
        }
        for (Satellites.Sat s : list) {
            b.addView(Neo.sheetSection(ctx, s.name));
            // AMSAT status line
            String stName = FmSats.amsatName(s);
            // not for the ISS in mode 1
            if (stName != null && !(s.catalog == 25544 && s.mode == 1)) {
                android.widget.TextView tv = Neo.label(ctx,
                    Txt.s(R.string.modes_satd_amsat_loading), -9468774, 12.5f, false);
                b.addView(tv);
                // Registers the label for the background status thread. LinkedHashMap keeps the
                // updates in display order.
                amsat.put(tv, stName);
            }
            String rx = Txt.freqMhz(s.downHz, 3), tx = Txt.freqMhz(s.upHz, 3);
            // Listen-only satellites show only the downlink. The others show uplink too, plus the
            // tone when toneHz is positive.
            b.addView(Neo.sheetHint(ctx, s.listenOnly()
                ? Txt.s(R.string.modes_satd_listen, rx, s.about)
                : s.toneHz > 0
                    ? Txt.s(R.string.modes_satd_listen_talk_tone, rx, tx,
                        Txt.decimal(s.toneHz, 1), s.about)
                    : Txt.s(R.string.modes_satd_listen_talk, rx, tx, s.about)));
            Sgp4 s4 = els.get(s.catalog);
            // The globe button is offered whenever elements exist, even without a location fix.
            if (s4 != null) {
                TextView g3 = Neo.button(ctx,
                    Txt.s(R.string.modes_satd_globe), "globe", -15084545);
                b.addView(g3);
                String satName = s.name;
                g3.setOnClickListener(gv -> globe(ctx, svc, s4, satName));
            }
            if (s4 == null || loc == null) {
                // With elements but no fix, an empty hint is added, since a no-fix notice already
                // appears at the top.
                b.addView(Neo.sheetHint(ctx, s4 == null
                    ? Txt.s(R.string.modes_satd_no_orbit) : ""));
                continue;
            }
            int n = 0;
            // Same pass search as the sort above, so the order and the rows agree.
            for (SatTrack.Pass p : SatTrack.passes(s4, now - 15 * 60_000L, 24,
                    loc.getLatitude(), loc.getLongitude(),
                    loc.hasAltitude() ? loc.getAltitude() : 0, 10)) {
                if (p.los < now) continue;           // finished; window only starts 15 min back
                // only the next few upcoming passes
                if (++n > 4) break;
                boolean inProgress = p.aos <= now;
                LinearLayout row = new LinearLayout(ctx);
                row.setOrientation(LinearLayout.VERTICAL);
                // A pass that has already begun gets a tinted card and a different text color from
                // upcoming ones.
                row.setBackground(inProgress ? Neo.tint(ctx, -13899142, 12, 1f) : Neo.rowCard(ctx));
                row.setPadding((int)(12 * dp), (int)(8 * dp), (int)(12 * dp), (int)(8 * dp));
                String when = inProgress
                    ? Txt.s(R.string.modes_satd_pass_up,
                        String.format(Locale.US, "%.0f", p.maxEl), (int)((p.durationS() + 30) / 60))
                    : Txt.s(R.string.modes_satd_pass_at, fmt.format(new Date(p.aos)),
                        String.format(Locale.US, "%.0f", p.maxEl), (int)((p.durationS() + 30) / 60));
                row.addView(Neo.text(ctx, when, inProgress ? -8587858 : -1905161, 15.5f, Neo.ui(ctx)));
                row.addView(Neo.text(ctx,
                    Txt.s(R.string.modes_satd_pass_rises,
                        com.solravio.Maidenhead.compass(p.aosAz),
                        com.solravio.Maidenhead.compass(p.losAz)),
                    -7494984, 12.5f, Neo.uiMedium(ctx)));
                row.setClickable(true);
                // Final copies so each row's lambda keeps its own satellite, elements and pass.
                final Satellites.Sat sat = s;
                final Sgp4 sgp = s4;
                final SatTrack.Pass pass = p;
                row.setOnClickListener(v -> {
                    // Clears any ISS repeat before starting the new track.
                    svc.setIssRepeat(-1);    // cancel any ISS repeat
                    String err = svc.trackSat(sat, sgp, pass);
                    android.widget.Toast.makeText(ctx, err != null ? err :
                        (pass.aos > System.currentTimeMillis()
                            ? Txt.s(R.string.modes_satd_tracking_from, sat.name,
                                new SimpleDateFormat("HH:mm", Locale.US).format(new Date(pass.aos - 60_000L)))
                            : Txt.s(R.string.modes_satd_tracking_now, sat.name)),
                        android.widget.Toast.LENGTH_LONG).show();
                    // The sheet closes even when trackSat returns an error, which the Toast has
                    // just shown.
                    if (shRef[0] != null) shRef[0].dismiss();
                    // satellites with a mode open the mode screen
                    if (err == null && sat.mode != 0
                            && ctx instanceof com.zalbemex.MainActivity)
                        ((com.zalbemex.MainActivity) ctx).openModeScreen();
                });
                LinearLayout.LayoutParams prl = new LinearLayout.LayoutParams(-1, -2);
                prl.bottomMargin = (int)(6*dp);
                b.addView(row, prl);
            }
            if (n == 0) b.addView(Neo.sheetHint(ctx,
                Txt.s(R.string.modes_satd_no_pass)));
        }
        // record tracked passes
        com.zalbemex.radio.ui.Neo.NeonSwitch rec = new com.zalbemex.radio.ui.Neo.NeonSwitch(ctx);
        rec.setChecked(svc.satRecord());
        // The switch starts from the service's setting and writes every change straight back to
        // it.
        rec.setOnChange(svc::setSatRecord);
        b.addView(Neo.switchRow(ctx, "rec", -43928,
            Txt.s(R.string.modes_satd_record),
            Txt.s(R.string.modes_satd_record_hint), rec));
        // ISS frequencies editor
        TextView iss = Neo.button(ctx,
            Txt.s(R.string.modes_satd_iss_title), "radio", -20448);
        b.addView(iss);
        final AlertDialog[] shF = shRef;
        // This sheet is closed first so the editor is not stacked over it.
        iss.setOnClickListener(v -> { if (shF[0] != null) shF[0].dismiss(); issFrequencies(ctx, svc); });
        TextView upd = Neo.button(ctx,
            Txt.s(R.string.modes_satd_update), "update", -15084545);
        b.addView(upd);
        // updateAll runs on a worker thread, and the result is posted to the main looper. On
        // success the sheet is closed and rebuilt by open(), so the new elements take effect.
        upd.setOnClickListener(v -> new Thread(() -> {
            String err = sats.updateAll();
            new Handler(Looper.getMainLooper()).post(() -> {
                android.widget.Toast.makeText(ctx, err == null
                    ? Txt.s(R.string.modes_satd_updated)
                    : err, android.widget.Toast.LENGTH_LONG).show();
                if (err == null) { if (shF[0] != null) shF[0].dismiss(); open(ctx, svc); }
            });
        }, "tle").start());
        // poll the service's live state into the status line
        Handler h = new Handler(Looper.getMainLooper());
        // Runs on the main looper and reschedules itself every 1000 ms. Each run shows nothing, a
        // waiting line with AOS time, or live azimuth, elevation and frequencies.
        Runnable tick = new Runnable() { public void run() {
            RadioService.SatState st = svc.satState();
            stopTrack.setVisibility(st == null ? android.view.View.GONE : android.view.View.VISIBLE);
            if (st == null) { status.setText(""); }
            else if (st.waiting || st.look == null) {
                status.setText(Txt.s(R.string.modes_satd_live_waiting,
                    st.name,
                    new java.text.SimpleDateFormat("HH:mm", Locale.US).format(new Date(st.aos))));
            } else {
                // A negative range rate means the distance is shrinking, which picks the
                // approaching text.
                status.setText(Txt.s(st.look.rangeRateKmS < 0
                        ? R.string.modes_satd_live_approaching
                        : R.string.modes_satd_live_receding,
                    st.name,
                    String.format(Locale.US, "%.0f", st.look.az),
                    com.solravio.Maidenhead.compass(st.look.az),
                    String.format(Locale.US, "%.0f", st.look.el),
                    Txt.freqMhz(st.rxHz, 4), Txt.freqMhz(st.txHz, 4)));
            }
            h.postDelayed(this, 1000);
        }};
        // The first tick runs right away, so the status line and the stop button are correct
        // before the first one-second delay.
        h.post(tick);
        shRef[0] = Neo.showSheet(ctx, b);
        // Removing the callback on dismiss ends the self-rescheduling loop. Without it the poll
        // would go on against a closed sheet.
        shRef[0].setOnDismissListener(d -> h.removeCallbacks(tick));

        // fill the per-satellite status lines from AMSAT
        new Thread(() -> {
            for (java.util.Map.Entry<TextView, String> e : amsat.entrySet()) {
                // Network lookups run here, one per label, off the main thread. Each result is
                // posted back to the main looper, since views may only be changed there.
                FmSats.Status st = FmSats.status(e.getValue(), 96);
                String txt = FmSats.describe(st, System.currentTimeMillis());
                // The color follows a precedence: no status first, then heard or crew reports
                // above zero, then telemetry, else the default.
                int color = st == null ? -9468774
                    : st.heard + st.crew > 0 ? -8587858
                    : st.telemetry > 0 ? -20448 : -7494984;
                h.post(() -> { e.getKey().setText(txt); e.getKey().setTextColor(color); });
            }
        }, "amsat-status").start();
    }
}
