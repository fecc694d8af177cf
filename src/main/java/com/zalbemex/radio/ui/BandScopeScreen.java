/*
 * Renders the sweep that the service's BandScope runs in the background, and lets the user choose
 * what to sweep and where to listen. The constructor restores the saved preset index, builds the
 * trace view and text panels, then the buttons, and only then calls refresh. The service's onScope
 * and onScopeState callbacks call refresh again, which rewrites the start/stop label, the subtitle
 * and the peak list, then invalidates the view. A preset index equal to PRESETS.length stands for
 * the custom range kept in the "scope" preferences. Stops run on worker threads, and any UI work
 * that follows them is posted back to the view.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalbemex.BandScope;
import com.zalbemex.ChannelStore;
import com.zalbemex.DeviceProfile;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.region.Region;

import java.util.List;
import java.util.Locale;

/** Spectrum scope. The service sweeps in the background; we only render and react. */
public final class BandScopeScreen extends ModeScreen {
    /**
     * Draws the spectrum and waterfall; its selHz is also read by listenHere.
     */
    private final ScopeView view;
    private final TextView info;
    private final TextView peaks;
    /**
     * Reassigned on every buildButtons call, so refresh always updates the button that is
     * currently shown.
     */
    private TextView startBtn;
    /**
     * Index into BandScope.PRESETS; the value PRESETS.length selects the custom range.
     */
    private int presetIdx;

    public BandScopeScreen(Context c, RadioService s, Runnable d) {
        super(c, s, Txt.s(R.string.modes_scope_title), "signal", 0xFF2BEA7A, d);
        s.scope();

        presetIdx = c.getSharedPreferences("scope", Context.MODE_PRIVATE).getInt("preset", 0);

        LinearLayout body = new LinearLayout(c);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(14), dp(4), dp(14), dp(4));
        view = new ScopeView(c);
        // A zero height with weight 1 lets the scope take all vertical space left over by the text
        // rows.
        body.addView(view, new LinearLayout.LayoutParams(-1, 0, 1f));

        info = Neo.text(c, "", 0xFF8FE9FF, 15f, Neo.mono(c));
        info.setPadding(0, dp(8), 0, dp(2));
        body.addView(info);
        peaks = Neo.text(c, "", 0xFF8DA2B8, 13.5f, Neo.uiMedium(c));
        peaks.setLineSpacing(0f, 1.1f);
        body.addView(peaks);

        content.addView(body);
        // A saved preset that is out of range or no longer fits the hardware falls back to the first fitting one.
        if (presetIdx < 0 || presetIdx > BandScope.PRESETS.length
                || presetIdx < BandScope.PRESETS.length && !BandScope.fits(BandScope.PRESETS[presetIdx]))
            presetIdx = BandScope.firstFitting();
        // Must run before refresh, which dereferences startBtn.
        buildButtons();
        setSubtitle(Txt.s(R.string.modes_scope_subtitle));
        refresh();
    }

    @Override protected void refresh() {
        BandScope sc = svc.scope();
        boolean running = sc.running();
        String label = Txt.s(running ? R.string.common_stop : R.string.common_start);
        // Relabels and refits only when the text actually changes, because refresh runs on every
        // scope callback.
        if (!label.contentEquals(startBtn.getText())) {
            startBtn.setText(label);
            Neo.fit(startBtn);
        }
        // Point count of the range being swept, used in the subtitle.
        int n = BandScope.steps(sc.from(), sc.to(), sc.step());
        if (running) {
            String from = Txt.freqMhz(sc.from(), 3);
            String to = Txt.freqMhz(sc.to(), 3);
            String approx = sc.sweepMs() > 0L ? "" : "\u2248";   // no measured sweep yet: the time is an estimate
            String dur = BandScope.duration(sc.estimateMs());
            // A partialIndex of 0 or more means a sweep is mid-way, and the subtitle then also
            // shows the one-based current point.
            setSubtitle(sc.partialIndex() >= 0
                    ? Txt.s(R.string.modes_scope_running_step, from, to, n, khzShown(sc.step()), approx, dur,
                    sc.partialIndex() + 1)
                    : Txt.s(R.string.modes_scope_running, from, to, n, khzShown(sc.step()), approx, dur));
        } else {
            setSubtitle(Txt.s(R.string.modes_scope_subtitle));
        }
        showLive();
        float[] last = sc.last();
        if (last != null) {
            StringBuilder sb = new StringBuilder();
            // Takes the five strongest peaks of the last complete sweep, each as {hz, dBm}, and
            // appends the name of any analog channel near each one.
            for (int[] pk : firstPeaks(BandScope.peaks(last, sc.from(), sc.step(), 8f), 5)) {
                ChannelStore.Channel ch = channelAt(pk[0]);
                sb.append(sb.length() > 0 ? "\n" : "")
                        .append(String.format(Locale.US, "%s MHz  %d dBm", Txt.freqMhz(pk[0], 4), pk[1]))
                        .append(ch == null ? "" : "  \u00b7 " + ch.name);
            }
            set(peaks, sb.length() == 0 ? Txt.s(R.string.modes_scope_no_peaks)
                    : Txt.s(R.string.modes_scope_peaks, sb.toString()));
        } else {
            set(peaks, running ? Txt.s(R.string.modes_scope_first_sweep) : Txt.s(R.string.modes_scope_intro));
        }
        view.invalidate();
    }

    /** Strongest peaks first, at most {@code max} of them. */
    private static List<int[]> firstPeaks(List<int[]> list, int max) {
        // Sorts the caller's list in place by descending dBm; the sublist returned is a view of
        // that same list.
        list.sort((a, b) -> b[1] - a[1]);
        return list.size() > max ? list.subList(0, max) : list;
    }

    /** An analog stored channel within half a step of {@code hz}, or null. */
    private ChannelStore.Channel channelAt(int hz) {
        for (ChannelStore.Channel ch : svc.store().all()) {
            // Integer division sets the tolerance. With a 12500 Hz step it is 6250 Hz, so a
            // channel at 446006250 matches a peak at 446000000.
            if (!ch.isDigital() && Math.abs(ch.rxFreq - hz) <= svc.scope().step() / 2) return ch;
        }
        return null;
    }

    private SharedPreferences prefs() { return c.getSharedPreferences("scope", Context.MODE_PRIVATE); }
    /**
     * True when the index points one past the last preset.
     */
    private boolean custom() { return presetIdx == BandScope.PRESETS.length; }
    /** Resolve the active scan range (preset or the user's own) into {from,to,step}. */
    private int[] range() {
        if (!custom()) {
            BandScope.Preset p = BandScope.PRESETS[presetIdx];
            return new int[]{p.from, p.to, p.step};
        }
        // Falls back to 446.0–446.2 MHz in 12.5 kHz steps when no custom range has been saved.
        return new int[]{prefs().getInt("customFrom", 446_000_000),
                prefs().getInt("customTo", 446_200_000),
                prefs().getInt("customStep", 12_500)};
    }
    private String rangeLabel() {
        if (!custom()) return BandScope.PRESETS[presetIdx].label();
        int[] r = range();
        return Txt.freqMhz(r[0], 3) + "\u2013" + Txt.freqMhz(r[1], 3);
    }

    private void buildButtons() {
        // Clearing first keeps repeated calls, such as after picking a preset, from stacking
        // duplicate rows.
        footer.removeAllViews();
        LinearLayout row1 = buttonRow();
        // The first button shows the current range label, so buildButtons must run again whenever
        // the range changes.
        button(row1, rangeLabel(), "scan", 0xFF19D3FF, v -> choosePreset());
        startBtn = button(row1, Txt.s(svc.scope().running() ? R.string.common_stop
                : R.string.common_start), "signal", 0xFF2BEA7A, v -> toggle());
        LinearLayout row2 = buttonRow();
        button(row2, Txt.s(R.string.modes_scope_listen_here), "radio", 0xFFFFB020, v -> listenHere());
        button(row2, Txt.s(R.string.modes_scope_clear_peaks), "restore", 0xFFB08CFF, v -> {
            svc.scope().clearPeak();
            view.invalidate();
        });
    }

    private void toggle() {
        BandScope sc = svc.scope();
        if (sc.running()) {                       // stop off the UI thread
            // Returns at once without refreshing; the button label changes on a later refresh.
            new Thread(svc::scopeStop, "scope-stop").start();
            return;
        }
        int[] r = range();
        // The settle time comes from a saved "settle" preference, or else from the device profile.
        // The text returned describes why a start did not happen and is passed to toast.
        String problem = svc.scopeStart(r[0], r[1], r[2],
                prefs().getInt("settle", svc.profile().scopeSettleMs));
        toast(problem);
        // Refreshes immediately so the button reads Stop if the start succeeded.
        refresh();
    }

    private void picked(int idx) {
        // The index is saved and the buttons rebuilt before any restart, so both the label and the
        // later toggle see the new range.
        presetIdx = idx;
        prefs().edit().putInt("preset", idx).apply();
        buildButtons();
        if (svc.scope().running()) {           // switch range while sweeping
            // The stop runs off the UI thread. Once it finishes, toggle is posted back, finds the
            // scope stopped, and starts the new range.
            new Thread(() -> {
                svc.scopeStop();
                post(this::toggle);
            }, "scope-restart").start();
        }
        refresh();
    }

    private void choosePreset() { choosePreset(false); }

    /** Offers the presets for the current region that fit the hardware, a custom range, and a "show all" entry
     *  while some fitting presets are left out. */
    private void choosePreset(boolean includeAll) {
        // The region's offered indices are filtered again by hardware fit, so a preset the radio
        // cannot tune is never listed.
        java.util.List<Integer> idx = BandScope.offered(Region.current(c), includeAll);
        idx.removeIf(i -> !BandScope.fits(BandScope.PRESETS[i]));

        // "Show all" is only offered when not every fitting preset is listed yet.
        int acceptedPresets = 0;
        for (BandScope.Preset p : BandScope.PRESETS) if (BandScope.fits(p)) acceptedPresets++;
        // For example, if 6 presets fit but the region offers 4, the dialog gets an extra "show
        // all" item.
        boolean showAll = idx.size() < acceptedPresets;

        // One row per offered preset, then the custom item at index idx.size(), then the optional
        // show-all item.
        String[] labels = new String[idx.size() + 1 + (showAll ? 1 : 0)];
        for (int k = 0; k < idx.size(); k++) {
            BandScope.Preset p = BandScope.PRESETS[idx.get(k)];
            // Runtime shown assumes one second per point.
            int n = BandScope.steps(p.from, p.to, p.step);
            // n is passed twice: once to pick the plural form and once as a format argument. A
            // 201-point preset shows the duration of 201000 ms.
            labels[k] = Txt.p(R.plurals.modes_scope_preset_item, n, p.label(), Txt.freqMhz(p.from, 3),
                    Txt.freqMhz(p.to, 3), khzShown(p.step), n, BandScope.duration((long) n * 1000));
        }
        labels[idx.size()] = Txt.s(R.string.modes_scope_custom_item);
        if (showAll) labels[idx.size() + 1] = Txt.s(R.string.modes_scope_show_all);
        new AlertDialog.Builder(c)
                .setTitle(Txt.s(R.string.modes_scope_which_band))
                .setItems(labels, (d, which) -> {
                    // Maps the click back through the same layout; any index below idx.size()
                    // selects the preset idx.get(which).
                    if (which == idx.size()) customRange();
                    else if (showAll && which == idx.size() + 1) choosePreset(true);
                    else picked(idx.get(which));
                })
                .show();
    }

    /** Let the user type their own range. Shows the estimated duration live and validates before saving. */
    private void customRange() {
        LinearLayout l = Neo.sheetBody(c, Txt.s(R.string.modes_scope_custom_title), "radio");
        l.addView(Neo.sheetHint(c, Txt.s(R.string.modes_scope_custom_hint,
                DeviceProfile.detect().bandsText(), 1200)));

        int[] cur = range();
        // Fields start from the active custom range. When a preset is active, they start from the
        // last saved custom values, using the same defaults as range().
        EditText eFrom = field(l, Txt.s(R.string.modes_scope_from),
                String.format(java.util.Locale.US, "%.4f", (custom() ? cur[0] : prefs().getInt("customFrom", 446_000_000)) / 1e6));
        EditText eTo = field(l, Txt.s(R.string.modes_scope_to),
                String.format(java.util.Locale.US, "%.4f", (custom() ? cur[1] : prefs().getInt("customTo", 446_200_000)) / 1e6));
        EditText eStep = field(l, Txt.s(R.string.modes_scope_step),
                khz(custom() ? cur[2] : prefs().getInt("customStep", 12_500)));

        TextView est = Neo.sheetHint(c, "");
        l.addView(est);
        // Validates again and re-estimates from all three fields after every edit.
        Runnable recompute = () -> set(est, describe(parse(eFrom), parse(eTo), parseKhz(eStep)));
        TextWatcher w = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { recompute.run(); }
        };
        eFrom.addTextChangedListener(w);
        eTo.addTextChangedListener(w);
        eStep.addTextChangedListener(w);
        // Runs once so the estimate appears before any edit.
        recompute.run();

        // The one-element array lets the click listener reach the dialog, which is only created at
        // the end of this method.
        AlertDialog[] dlg = new AlertDialog[1];
        TextView use = Neo.button(c, Txt.s(R.string.modes_scope_use), "check", 0xFF2BEA7A);
        use.setOnClickListener(v -> {
            int from = parse(eFrom), to = parse(eTo), step = parseKhz(eStep);
            // When there is problem text, it is shown, nothing is saved, and the sheet stays open.
            String problem = BandScope.problem(from, to, step);
            if (problem != null) { toast(problem); return; }
            prefs().edit().putInt("customFrom", from).putInt("customTo", to).putInt("customStep", step).apply();
            dlg[0].dismiss();
            // Selecting the custom slot saves it, rebuilds the buttons and restarts a sweep that
            // is running.
            picked(BandScope.PRESETS.length);
        });
        LinearLayout r = new LinearLayout(c);
        r.addView(use, new LinearLayout.LayoutParams(0, dp(48), 1f));
        l.addView(r);
        dlg[0] = Neo.showSheet(c, l);
    }

    private EditText field(LinearLayout l, String label, String value) {
        l.addView(Neo.sheetSection(c, label));
        EditText e = new EditText(c);
        e.setTextColor(0xFFE2EDF7);
        e.setTypeface(Neo.mono(c));
        e.setSingleLine(true);
        e.setText(value);
        e.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        l.addView(e);
        return e;
    }
    /**
     * Input is in MHz; for example, "435,5" becomes 435.5 and then 435500000 Hz. Any parse failure
     * returns 0.
     */
    private static int parse(EditText e) {
        // Accept both "435.5" and "435,5".
        try { return (int) Math.round(Double.parseDouble(e.getText().toString().trim().replace(',', '.')) * 1e6); }
        catch (Exception ex) { return 0; }
    }

    /**
     * Input is in kHz, with the same comma handling: "12,5" gives 12500. A failure returns 0.
     */
    private static int parseKhz(EditText e) {
        try { return (int) Math.round(Double.parseDouble(e.getText().toString().trim().replace(',', '.')) * 1000); }
        catch (Exception ex) { return 0; }
    }
    /**
     * Returns the validation problem if there is one. Otherwise it returns the point count and a
     * duration of points × (settle + read) ms from the device profile, not the one second per
     * point used in the preset list.
     */
    private String describe(int from, int to, int step) {
        String bad = BandScope.problem(from, to, step);
        if (bad != null) return bad;
        int n = BandScope.steps(from, to, step);
        return Txt.p(R.plurals.modes_scope_estimate, n, n,
                BandScope.duration((long) n * (svc.profile().scopeSettleMs + svc.profile().scopeReadMs)));
    }

    private void listenHere() {
        // selHz stays at -1 until the trace is tapped.
        if (view.selHz <= 0) { toast(Txt.s(R.string.modes_scope_tap_first)); return; }
        int hz = view.selHz;
        // Stops the scope on a worker thread before tuning; the channel is built and applied back
        // on the UI thread.
        new Thread(() -> {
            svc.scopeStop();
            post(() -> {
                ChannelStore.Channel ch = new ChannelStore.Channel();
                // A temporary channel with equal transmit and receive frequencies and an empty
                // name.
                ch.type = 1; ch.txFreq = hz; ch.rxFreq = hz; ch.band = 1;
                ch.power = 0; ch.sq = 2; ch.name = "";
                svc.applyVfo(ch);
                toast(Txt.s(R.string.modes_scope_listening, Txt.freqMhz(hz, 4)));
                close();
            });
        }, "scope-listen").start();
    }

    /**
     * Rebuilds everything from the service's scope state rather than from the callback arguments.
     */
    @Override public void onScope(int fromHz, int stepHz, float[] dbm) { refresh(); }
    /**
     * Reports the frequency the scope is currently sampling to the base screen.
     */
    @Override protected long liveHz() { return svc.scope().currentHz(); }
    @Override public void onScopeState(String state) { refresh(); }
    @Override protected boolean stillRunning() { return true; }

    /** Step in kHz for display (15000 → "15", 12500 → "12.5"). */
    static String khzShown(int hz) {
        return Txt.decimalText(khz(hz));
    }

    /** Step in kHz as plain US-decimal text for editing and parsing. */
    static String khz(int hz) {
        // Whole kHz values print without decimals. Other values get two decimals with trailing
        // zeros stripped, so 6250 → "6.25" and 12500 → "12.50" → "12.5".
        return hz % 1000 == 0 ? String.valueOf(hz / 1000)
                : String.format(java.util.Locale.US, "%.2f", hz / 1000.0).replaceAll("0+$", "");
    }

    /** Spectrum trace over a waterfall of past sweeps; tap to select a frequency. */
    private final class ScopeView extends View {
        /**
         * dBm scale of the spectrum: -40 at the top edge and -125 at the bottom of the plot area.
         */
        private static final float TOP = -40f, BOTTOM = -125f;
        private final Paint grid = new Paint();
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint hold = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint();
        private final Paint cursor = new Paint();
        /**
         * Frequency and x position of the last tap; both are -1 until the first tap.
         */
        int selHz = -1;
        float selX = -1;

        ScopeView(Context c) {
            super(c);
            grid.setColor(0x33FFFFFF); grid.setStrokeWidth(1);
            line.setColor(0xFF19D3FF); line.setStrokeWidth(dp(2)); line.setStyle(Paint.Style.STROKE);
            hold.setColor(0xFFFFB020); hold.setStrokeWidth(dp(1)); hold.setStyle(Paint.Style.STROKE); hold.setAlpha(170);
            text.setColor(0xFF6F849A); text.setTextSize(dp(10));
            text.setTypeface(Neo.mono(c));
            cursor.setColor(0xFF2BEA7A); cursor.setStrokeWidth(dp(1.5f));
            setContentDescription(Txt.s(R.string.modes_scope_graph_description));
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            BandScope s = svc.scope();
            int n = BandScope.steps(s.from(), s.to(), s.step());
            if (n < 2) return true;
            // Clamps the touch to the view, then snaps it to the nearest sweep point. For example,
            // n = 17 and a tap at 30% of the width gives i = round(4.8) = 5, so selHz = from +
            // 5·step.
            float frac = Math.max(0, Math.min(getWidth(), e.getX())) / getWidth();
            int i = Math.round(frac * (n - 1));
            selHz = s.from() + i * s.step();
            selX = (float) i / (n - 1) * getWidth();
            float[] b = s.last();
            // NaN when no complete sweep exists or the index lies past it, which leaves the dBm
            // part blank.
            float p = b != null && i < b.length ? b[i] : Float.NaN;
            ChannelStore.Channel chan = channelAt(selHz);
            info.setText(String.format(java.util.Locale.US, "%s MHz  %s",
                    Txt.freqMhz(selHz, 4), Float.isNaN(p) ? "" : Math.round(p) + " dBm")
                    + (chan != null ? "  \u00b7 " + chan.name : ""));
            invalidate();
            return true;
        }

        /** dBm → y within a spectrum area of height plotH, clamped to BOTTOM..TOP. */
        float dbToY(float db, float plotH) {
            float c = Math.max(BOTTOM, Math.min(TOP, db));
            // For example, -82.5 dBm lands halfway down: plotH·(1 − 42.5/85) = 0.5·plotH.
            return plotH * (1f - (c - BOTTOM) / (TOP - BOTTOM));
        }

        /** Waterfall colour: a dark → cyan → green → amber → red ramp over -118..-68 dBm. */
        int heat(float db) {
            if (Float.isNaN(db)) return 0xFF0A1420;
            // Maps -118 dBm to 0 and -68 dBm to 1. For example, -93 gives t = 0.5 and x = 2.5, so
            // i = 2, f = 0.5, a blend of ramp[2] and ramp[3].
            float t = Math.max(0, Math.min(1, (db + 118f) / 50f));
            int[] ramp = {0xFF0A1420, 0xFF0E4E6A, 0xFF19D3FF, 0xFF2BEA7A, 0xFFFFB020, 0xFFFF5468};
            float x = t * (ramp.length - 1);
            // The cap keeps ramp[i+1] in range when t = 1: then x = 5, i = 4 and f = 1, which
            // yields the last colour.
            int i = Math.min(ramp.length - 2, (int) x);
            float f = x - i;
            int a = ramp[i], b = ramp[i + 1];
            // Each colour channel is blended separately, and alpha is forced to opaque.
            return 0xFF000000
                    | ((int) (((a >> 16) & 0xFF) * (1f - f) + ((b >> 16) & 0xFF) * f) << 16)
                    | ((int) (((a >> 8)  & 0xFF) * (1f - f) + ((b >> 8)  & 0xFF) * f) << 8)
                    |  (int) ((a & 0xFF) * (1f - f) + (b & 0xFF) * f);
        }

        @Override protected void onDraw(Canvas cv) {
            BandScope s = svc.scope();
            int w = getWidth(), h = getHeight();
            float plotH = h * 0.55f;                 // spectrum on top, waterfall below
            // A 6 dp gap separates the spectrum from the waterfall.
            float watTop = plotH + dp(6), watH = h - watTop;

            // dB grid with labels.
            for (float db = -120; db <= -40; db += 20) {
                float y = dbToY(db, plotH);
                cv.drawLine(0, y, w, y, grid);
                cv.drawText("" + (int) db, dp(2), y - dp(2), text);
            }
            int n = BandScope.steps(s.from(), s.to(), s.step());
            // The dB grid is drawn even with fewer than two points, but nothing else is, which
            // also avoids dividing by n − 1 = 0.
            if (n < 2) return;

            // x axis: MHz labels at five evenly spaced positions.
            for (int i = 0; i <= 4; i++) {
                float x = w * i / 4f;
                double hz = s.from() + (s.to() - s.from()) * i / 4.0;
                cv.drawLine(x, 0, x, plotH, grid);
                String label = Txt.decimal(hz / 1e6, 3);
                float lw = text.measureText(label);
                // Each label is centred on its line but clamped so the first and last labels stay
                // inside the view.
                cv.drawText(label, Math.max(0, Math.min(w - lw, x - lw / 2)), plotH - dp(2), text);
            }

            // Peak hold underneath, then the last complete trace (dimmed while a partial sweep is drawn over it).
            float[] ph = s.peak();
            if (ph != null) cv.drawPath(path(ph, w, plotH), hold);
            float[] bars = s.last();
            float[] partial = s.partial();
            int partialI = s.partialIndex();
            if (bars != null) {
                // Dimmed to alpha 90 while a partial sweep is drawn over it; alpha goes back to
                // 255 before the partial trace is drawn.
                line.setAlpha(partial != null && partialI >= 0 ? 90 : 255);
                cv.drawPath(path(bars, w, plotH), line);
            }
            if (partial != null && partialI >= 0) {
                line.setAlpha(255);
                cv.drawPath(path(partial, w, plotH), line);
                // n is at least 2 here, so the division is defined; the faint line marks the point
                // being swept.
                float x = n == 1 ? 0 : (float) partialI / (n - 1) * w;
                cursor.setAlpha(120);
                cv.drawLine(x, 0, x, plotH, cursor);
                cursor.setAlpha(255);
            }

            // Waterfall: newest row at the top, as many rows as fit.
            List<float[]> hist = s.history();
            if (!hist.isEmpty()) {
                // Rows are at least 1 px tall, sized so about 120 of them fill the waterfall; the
                // break skips rows that would start below the view.
                float rowH = Math.max(1f, watH / 120f);
                float cw = (float) w / n;
                for (int r = 0; r < hist.size(); r++) {
                    // Reading in reverse puts the newest history entry in the top row.
                    float[] row = hist.get(hist.size() - 1 - r);
                    float y = watTop + r * rowH;
                    if (y > h) break;
                    for (int i = 0; i < row.length; i++) {
                        fill.setColor(heat(row[i]));
                        // The extra pixel on each cell hides hairline gaps caused by float
                        // rounding.
                        cv.drawRect(i * cw, y, (i + 1) * cw + 1, y + rowH + 1, fill);
                    }
                }
            }
            // The tap cursor spans both the spectrum and the waterfall.
            if (selX >= 0) cv.drawLine(selX, 0, selX, h, cursor);
        }

        /** Only contiguous finite points draw; a NaN reading breaks the line. */
        Path path(float[] power, int w, float plotH) {
            Path p = new Path();
            boolean pen = false;
            for (int i = 0; i < power.length; i++) {
                if (Float.isNaN(power[i])) {
                    pen = false;
                    continue;
                }
                // Spreads the array over the full width; a single point is placed at x = 0.
                float x = power.length == 1 ? 0 : (float) i / (power.length - 1) * w;
                float y = dbToY(power[i], plotH);
                if (!pen) {
                    p.moveTo(x, y);
                    pen = true;
                } else {
                    p.lineTo(x, y);
                }
            }
            return p;
        }
    }

}
