/*
 * Runs the FT8 mode screen on the Android main thread: it draws a slot clock and a waterfall from
 * the Ft8Station the service returns, lists decodes and sent messages, and passes taps and button
 * presses back to that station. A self-reposting 160 ms frame runnable feeds spectrum lines to the
 * waterfall and redraws the clock. It starts on attach and is removed on detach. Separately,
 * refresh rewrites every text, the channel hint and, when list sizes change, the signal list. The
 * station listener and every state-changing button call refresh, so the screen follows each change
 * at once.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalbemex.ChannelStore;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.solravio.Ft8Station;
import com.zalbemex.radio.i18n.Txt;

/**
 * FT8 mode screen.
 *
 * <ul>
 *   <li>a <b>slot clock</b>: fills across the 15 s slot and shows which half
 *       we are in, red while it is our transmit slot;
 *   <li>a <b>waterfall</b>: the audio spectrum scrolling down, with a
 *       marker at the TX offset — tap it to set where you transmit;
 *   <li>a <b>list of decoded signals</b>: one line per decode, CQ and
 *       calls to us highlighted;
 *   <li>the <b>QSO line</b> showing what we are sending next and to whom.
 * </ul>
 *
 * <p>Tapping a decode replies to that station.
 */
public final class Ft8Screen extends ModeScreen {

    /**
     * Station obtained from the service in the constructor; every reading and every transmit
     * action on this screen goes through it.
     */
    private final Ft8Station st;
    private final SlotClock clock;
    private final Waterfall fall;
    private final TextView qso;
    private final TextView status;
    private final LinearLayout list;
    private final TextView periodBtn;
    /** Hint line under the status: a warning about the current channel
     *  and/or an offer to switch back to the last FT8 channel. */
    private TextView chanHint;
    /**
     * Main-looper handler that carries the frame loop, the listener's refresh posts and the
     * delayed intro dialog.
     */
    private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * Sizes of the heard and sent lists at the last rebuild; starting at -1 makes the first
     * refresh always build the list, even when both lists are empty.
     */
    private int shown = -1;
    private int sentShown = -1;

    /**
     * Kept so refresh can dim it to 45 % opacity whenever transmit is not enabled.
     */
    private final android.widget.TextView haltBtn; 
    /** Every 160 ms while the station runs: add a waterfall line and redraw
     *  the slot clock. */
    private final Runnable frame = new Runnable() {
        @Override public void run() {
            // When the station is stopped the loop still reposts itself but adds nothing, so the
            // waterfall freezes instead of drifting.
            if (st.running()) {
                // sample density follows the view: one bin per two pixels
                fall.addLine(st.spectrum(fall.columns(), F_LO, F_HI));
                clock.invalidate();
            }
            // Reposting from inside run keeps a single chain alive; onDetachedFromWindow removes
            // it, and nothing else ends the loop.
            ui.postDelayed(this, 160);
        }
    };

    /** The audio band we cover. */
    static final double F_LO = 200, F_HI = 2800;

    public Ft8Screen(Context ctx, RadioService svc, Runnable onClose) {
        super(ctx, svc, "FT8", "ft8", 0xFF19D3FF, onClose);
        this.st = svc.ft8();
        // The listener only posts refresh to the main looper, so the view updates run on the UI
        // thread whichever thread invokes it.
        st.setListener(() -> ui.post(this::refresh));

        LinearLayout top = new LinearLayout(ctx);
        top.setOrientation(LinearLayout.VERTICAL);
        top.setPadding(dp(14), dp(4), dp(14), dp(6));

        // slot clock + waterfall, fixed height at the top
        clock = new SlotClock(ctx);
        // Width -1 is MATCH_PARENT; the clock is a fixed 30 dp strip and the waterfall below it is
        // 118 dp.
        top.addView(clock, new LinearLayout.LayoutParams(-1, dp(30)));
        fall = new Waterfall(ctx);
        LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-1, dp(118));
        fp.topMargin = dp(6);
        top.addView(fall, fp);

        // QSO line + status
        qso = Neo.text(ctx, "", 0xFFFFCB6B, 15, Neo.mono(ctx));
        qso.setPadding(0, dp(8), 0, 0);
        top.addView(qso);
        status = Neo.text(ctx, "", 0xFF8DA2B8, 12.5f, Neo.uiMedium(ctx));
        status.setPadding(0, dp(2), 0, dp(4));
        top.addView(status);

        // channel hint; tapping it switches to the last FT8 channel when
        // that is offered
        chanHint = Neo.text(ctx, "", 0xFFFFCB6B, 13, Neo.uiMedium(ctx));
        chanHint.setPadding(0, dp(2), 0, dp(4));
        chanHint.setVisibility(View.GONE);
        chanHint.setOnClickListener(v -> {
            // The number is read again at tap time instead of when the hint was built, and
            // offerLast is checked again, so a stale hint never switches to a channel that is
            // current or gone.
            int n = svc.ft8LastChannel();
            if (offerLast(svc.current(), n)) svc.selectChannel(n);
        });
        top.addView(chanHint);

        // the signal list fills the rest
        ScrollView sv = new ScrollView(ctx);
        sv.setVerticalScrollBarEnabled(false);
        list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        sv.addView(list);
        // Height 0 with weight 1 lets the list host take whatever height remains under the top
        // block, so the ScrollView scrolls inside that space.
        LinearLayout.LayoutParams svLp = new LinearLayout.LayoutParams(-1, 0, 1);

        // assemble below the header: the top block and the list
        LinearLayout rest = new LinearLayout(ctx);
        rest.setOrientation(LinearLayout.VERTICAL);
        rest.addView(top);
        LinearLayout.LayoutParams restLp = new LinearLayout.LayoutParams(-1, -1);
        LinearLayout listHost = new LinearLayout(ctx);
        listHost.setOrientation(LinearLayout.VERTICAL);
        listHost.setPadding(dp(14), 0, dp(14), 0);
        listHost.addView(sv, new LinearLayout.LayoutParams(-1, -1));
        rest.addView(listHost, svLp);
        content.addView(rest, restLp);

        // buttons
        LinearLayout r1 = buttonRow();
        button(r1, Txt.s(R.string.modes_ft8_call_cq), "send", 0xFF2BEA7A,
            v -> { toast(st.callCq()); refresh(); });
        haltBtn = button(r1, Txt.s(R.string.modes_ft8_halt), "stop", 0xFFFF5468,
            v -> { st.haltTx(); refresh(); });
        button(r1, Txt.s(R.string.modes_ft8_send_text), "txt", 0xFF19D3FF,
            v -> sendText());
        LinearLayout r2 = buttonRow();
        // The label is left empty here because refresh fills it with the current period; tapping
        // flips the parity between 0 and 1 via 1 - parity.
        periodBtn = button(r2, "", "scan", 0xFFFFB020,
            v -> { st.setTxParity(1 - st.txParity()); refresh(); });
        button(r2, Txt.s(R.string.modes_ft8_settings), "menu", 0xFF19D3FF,
            v -> settings());
        button(r2, Txt.s(R.string.modes_ft8_stop), "power", 0xFFFF5468,
            v -> { svc.setFt8(false); close(); });

        // Runs once before the window attaches so every text, the hint and the list are filled
        // before the first frame.
        refresh();
        // First use: show the intro once.
        android.content.SharedPreferences pp =
            ctx.getSharedPreferences("radio", android.content.Context.MODE_PRIVATE);
        if (!pp.getBoolean("ft8IntroShown", false)) {
            // The flag is saved before the dialog is shown 400 ms later, so a screen reopened in
            // that gap will not queue a second intro.
            pp.edit().putBoolean("ft8IntroShown", true).apply();
            ui.postDelayed(() -> new android.app.AlertDialog.Builder(ctx)
                .setTitle(Txt.s(R.string.modes_ft8_intro_title))
                .setMessage(Txt.s(R.string.modes_ft8_intro_text))
                .setPositiveButton(Txt.s(R.string.common_ok), null).show(), 400);
        }
    }

    /** What to warn about on the current channel, as a string resource (0 =
     *  nothing to say). */
    static int channelWarning(boolean receiveOnly, boolean digitalOrM17, boolean txOffset) {
        // Checks run in priority order and only one warning is returned: a receive-only channel
        // that is also digital reports receive-only.
        if (receiveOnly) return R.string.modes_ft8_warn_receive_only;
        if (digitalOrM17) return R.string.modes_ft8_warn_digital;
        if (txOffset) return R.string.modes_ft8_warn_offset;
        return 0;
    }

    /** Whether the "last channel" offer is worth showing: there was one, it
     *  is not the current channel, and it still exists in the store. */
    boolean offerLast(ChannelStore.Channel current, int last) {
        // A null current channel counts as different, so the offer still shows when no channel is
        // selected; last values of 0 or below mean no FT8 channel was recorded.
        return last > 0 && (current == null || current.number != last)
            && svc.store().byNumber(last) != null;
    }

    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); st.setListener(() -> ui.post(this::refresh)); ui.post(frame); ui.post(this::refresh); }
    @Override protected void onDetachedFromWindow() { super.onDetachedFromWindow(); st.setListener(() -> { }); ui.removeCallbacks(frame); }
    @Override protected boolean stillRunning() { return st.running(); }

    @Override protected void refresh() {
        ChannelStore.Channel ch = svc.current();
        // which channel we are on
        setSubtitle(ch != null
            ? Txt.s(R.string.modes_ft8_on_channel, String.valueOf(ch.number), ch.name)
            : Txt.s(R.string.modes_ft8_on_this));
        // The offset warning fires whenever the TX and RX frequencies differ at all, not only past
        // some tolerance.
        int warn = ch == null ? 0
            : channelWarning(ChannelStore.receiveOnly(ch),
                ch.isDigital() || ch.isM17(), ch.txFreq != ch.rxFreq);
        // the offer to go back to the last FT8 channel, with any warning in front
        int last = svc.ft8LastChannel();
        // When both apply, the warning text is placed in front of the offer in one hint; a warning
        // alone fills the hint by itself, and with neither the hint is hidden.
        if (offerLast(ch, last)) {
            ChannelStore.Channel lastChan = svc.store().byNumber(last);
            set(chanHint, (warn != 0 ? Txt.s(warn) + " " : "")
                + Txt.s(R.string.modes_ft8_use_last, String.valueOf(last),
                        lastChan != null ? lastChan.name : ""));
            chanHint.setVisibility(View.VISIBLE);
        } else if (warn != 0) {
            set(chanHint, Txt.s(warn));
            chanHint.setVisibility(View.VISIBLE);
        } else chanHint.setVisibility(View.GONE);
        // The QSO line shows the queued message with its period while transmit is enabled, else
        // the partner's call if any, else the not-transmitting text, dimmed to grey whenever
        // transmit is off.
        String nm = st.nextMessage();
        set(qso, st.txEnabled() && nm != null
            ? Txt.s(st.txParity() == 0 ? R.string.modes_ft8_tx_first : R.string.modes_ft8_tx_second, nm)
            : (st.partner() != null ? Txt.s(R.string.modes_ft8_qso_with, st.partner())
                            : Txt.s(R.string.modes_ft8_not_tx)));
        color(qso, st.txEnabled() ? 0xFFFFCB6B : 0xFF6F849A);
        set(status, (svc.ft8Grid().isEmpty()
            ? Txt.s(R.string.modes_ft8_status_line, st.status(), String.valueOf(Math.round(st.txHz())))
            : Txt.s(R.string.modes_ft8_status_line_grid, st.status(), String.valueOf(Math.round(st.txHz())), svc.ft8Grid())));
        set(periodBtn, Txt.s(st.txParity() == 0 ? R.string.modes_ft8_period_first : R.string.modes_ft8_period_second));
        haltBtn.setAlpha(st.txEnabled() ? 1f : 0.45f);

        // rebuild the list only when its content changed
        java.util.List<Ft8Station.Heard> hs = st.heard();
        java.util.List<String> sent = st.sent();
        // Change is detected by list sizes only, so the list is rebuilt when a decode or sent line
        // is added or the lists are cleared, and not on every listener call.
        if (hs.size() != shown || sent.size() != sentShown) {
            shown = hs.size(); sentShown = sent.size();
            rebuild(hs, sent);
        }
        // The marker follows the station's TX frequency on every refresh, covering changes made
        // outside the waterfall tap.
        fall.marker = st.txHz();
        fall.invalidate();
    }

    private void rebuild(java.util.List<Ft8Station.Heard> hs, java.util.List<String> sent) {
        list.removeAllViews();
        if (hs.isEmpty() && sent.isEmpty()) {
            list.addView(Neo.sheetHint(c, Txt.s(R.string.modes_ft8_empty_hint)));
            return;
        }
        // newest first, stopping after about 120 rows
        long lastSlot = Long.MIN_VALUE;
        // Walking from the end shows the newest decode first. The child count is checked after
        // each add, so the loop stops once 121 rows exist.
        for (int i = hs.size() - 1; i >= 0; i--) {
            Ft8Station.Heard h = hs.get(i);
            if (h.slot != lastSlot) lastSlot = h.slot;
            // Example row: SNR -12, DT 0.3 s and 1234 Hz format as "-12 +0.3 1234" after the time,
            // followed by the message text; the US locale keeps a dot as the decimal sign.
            TextView row = Neo.text(c, String.format(java.util.Locale.US,
                "%s %+3d %+4.1f %4.0f  %s",
                h.time(), h.d.snrDb, h.d.dtS, h.d.freqHz, h.d.text),
                h.toMe ? 0xFFFFCB6B : (h.cq ? 0xFF7CF5AE : 0xFFE2EDF7),
                13.5f, Neo.mono(c));
            row.setSingleLine(true);
            row.setPadding(dp(8), dp(7), dp(8), dp(7));
            // A call to us outranks a CQ for both text colour and background, so a CQ that is also
            // to us gets the amber style.
            row.setBackground(h.toMe ? Neo.tint(c, 0xFFFFB020, 8f, 1f)
                : (h.cq ? Neo.tint(c, 0xFF2BEA7A, 8f, 0f) : null));
            row.setOnClickListener(v -> {
                // A null result from reply means the reply was accepted, and the toast names the
                // period we will call in; any other result is shown as the message itself.
                String msg = st.reply(h);
                toast(msg == null ? Txt.s(st.txParity() == 0
                    ? R.string.modes_ft8_calling_first
                    : R.string.modes_ft8_calling_second, h.from) : msg);
                refresh();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = dp(2);
            list.addView(row, lp);
            if (list.getChildCount() > 120) break;
        }

        // our own transmissions below the decodes, newest 20, not tappable
        if (!sent.isEmpty()) {
            list.addView(Neo.sheetSection(c, Txt.s(R.string.modes_ft8_sent)));
            // Both bounds stop the loop: with 35 sent lines j runs from 34 down to 15, and with 5
            // it runs 4 down to 0.
            for (int j = sent.size() - 1; j >= 0 && j >= sent.size() - 20; j--) {
                TextView row = Neo.text(c, sent.get(j), 0xFFFF9AA6, 13, Neo.mono(c));
                row.setSingleLine(true);
                row.setPadding(dp(8), dp(4), dp(8), dp(4));
                list.addView(row);
            }
        }
    }

    private void sendText() {
        LinearLayout sheet = Neo.sheetBody(c, Txt.s(R.string.modes_ft8_send_title), "radio");
        sheet.addView(Neo.sheetHint(c, Txt.s(R.string.modes_ft8_send_hint, safeCall())));
        EditText t = new EditText(c);
        t.setTextColor(0xFFE2EDF7); t.setHintTextColor(0xFF6F849A);
        t.setTypeface(Neo.mono(c));
        t.setHint("TNX 73 GL");
        // one line, upper case, no suggestions
        t.setInputType(android.text.InputType.TYPE_CLASS_TEXT
            | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        t.setSingleLine(true);
        sheet.addView(t);
        // One-element array so the click lambda can reach the dialog, which is only assigned after
        // showSheet returns.
        AlertDialog[] d = new AlertDialog[1];
        LinearLayout row = new LinearLayout(c);
        TextView ok = Neo.button(c, Txt.s(R.string.common_send), "send", 0xFFFFB020);
        ok.setOnClickListener(v -> {
            // A null return means the text was queued; the toast then says so and the sheet
            // closes. Any other return is an error shown to the user with the sheet left open.
            String msg = st.sendText(t.getText().toString());
            toast(msg != null ? msg : Txt.s(R.string.modes_ft8_queued));
            if (msg == null) d[0].dismiss();   // on error the field stays
            refresh();
        });
        row.addView(ok, new LinearLayout.LayoutParams(0, dp(48), 1));
        sheet.addView(row);
        d[0] = Neo.showSheet(c, sheet);
    }

    private String safeCall() {
        // Falls back to a placeholder call for the hint when there is no packet service or its
        // callsign is empty.
        String c = svc.packet() != null ? svc.packet().callsign() : "";
        return c.isEmpty() ? "YOURCALL" : c;
    }

    /** The settings sheet: grid square, TX frequency and clock hints, and
     *  clearing the list (behind {@link ClearConfirm}). */
    private void settings() {
        LinearLayout sheet = Neo.sheetBody(c, Txt.s(R.string.modes_ft8_settings_title), "device");

        // grid square
        sheet.addView(Neo.sheetSection(c, Txt.s(R.string.modes_ft8_grid_section)));
        sheet.addView(Neo.sheetHint(c, Txt.s(R.string.modes_ft8_grid_hint,
            svc.ft8Grid().isEmpty() ? Txt.s(R.string.modes_ft8_grid_none) : svc.ft8Grid())));
        EditText grid = new EditText(c);
        grid.setTextColor(0xFFE2EDF7);
        grid.setTypeface(Neo.mono(c));
        // The field is prefilled from the stored setting, which may differ from the grid in use
        // that the hint above shows.
        grid.setText(svc.ft8GridSetting());
        grid.setSingleLine(true);
        grid.setInputType(android.text.InputType.TYPE_CLASS_TEXT
            | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        grid.setHint(Txt.s(R.string.modes_ft8_grid_input_hint));
        sheet.addView(grid);

        sheet.addView(Neo.sheetSection(c, Txt.s(R.string.modes_ft8_txfreq_section)));
        sheet.addView(Neo.sheetHint(c, Txt.s(R.string.modes_ft8_txfreq_hint,
            String.valueOf(Math.round(st.txHz())))));
        sheet.addView(Neo.sheetSection(c, Txt.s(R.string.modes_ft8_clock_section)));
        sheet.addView(Neo.sheetHint(c, clockHint()));

        LinearLayout row = new LinearLayout(c);
        TextView save = Neo.button(c, Txt.s(R.string.common_save), "check", 0xFF2BEA7A);
        TextView clear = Neo.button(c, Txt.s(R.string.modes_ft8_clear_list), "close", 0xFFFF5468);
        Neo.fit(save, true); Neo.fit(clear, true);
        AlertDialog[] d = new AlertDialog[1];
        save.setOnClickListener(v -> {
            // Input is trimmed and upper-cased before checking, so " jo62qm" is saved as "JO62QM".
            // "JO62" is also accepted, but "JO6" or "JO62Q" gets the invalid toast and the sheet
            // stays open.
            String g = grid.getText().toString().trim().toUpperCase(java.util.Locale.US);
            // 4 or 6 character grid square, empty or "-"
            if (g.isEmpty() || g.equals("-") || g.matches("[A-R]{2}[0-9]{2}([A-X]{2})?")) {
                svc.setFt8Grid(g);
                d[0].dismiss();
                refresh();
            } else toast(Txt.s(R.string.modes_ft8_grid_invalid));
        });
        // Clearing goes through ClearConfirm, and the sheet closes only after the clear action
        // runs.
        ClearConfirm.gate(clear, svc, "ft8");
        clear.setOnClickListener(v -> ClearConfirm.ask(c, svc, "ft8",
            Txt.s(R.string.modes_ft8_clear_ask), "",
            Txt.s(R.string.common_clear), true,
            () -> { st.clear(); d[0].dismiss(); }));
        row.addView(save, new LinearLayout.LayoutParams(0, dp(48), 1));
        row.addView(clear, new LinearLayout.LayoutParams(0, dp(48), 1));
        sheet.addView(row);
        d[0] = Neo.showSheet(c, sheet);
    }

    private String clockHint() {
        java.util.List<Ft8Station.Heard> hs = st.heard();
        if (hs.isEmpty()) return Txt.s(R.string.modes_ft8_clock_hint);
        // mean DT of the last 20 decodes
        double sum = 0; int n = 0;
        // Averages the DT of at most the last 20 decodes: with 25 decodes i runs 5 to 24. n is at
        // least 1 here because the empty case returned above.
        for (int i = Math.max(0, hs.size() - 20); i < hs.size(); i++) { sum += hs.get(i).d.dtS; n++; }
        double mean = sum / n;
        // A mean under 0.8 s in magnitude, such as +0.4, gives the fine hint; -1.2 gives the
        // clock-off hint, both with the signed one-decimal value.
        return Math.abs(mean) < 0.8
            ? Txt.s(R.string.modes_ft8_clock_fine, String.format(java.util.Locale.US, "%+.1f", mean))
            : Txt.s(R.string.modes_ft8_clock_off, String.format(java.util.Locale.US, "%+.1f", mean));
    }

    // ---------------------------------------------------------------- clock

    private final class SlotClock extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint t = new Paint(Paint.ANTI_ALIAS_FLAG);
        SlotClock(Context c) { super(c); t.setTypeface(Neo.mono(c)); t.setTextSize(dp(12.5f)); }
        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight(), r = h / 2f;
            // Odd and even slot numbers alternate as the two periods; the bar turns red only when
            // transmit is enabled and this period matches our TX parity.
            int parity = (int) (st.slotNow() & 1);
            boolean tx = st.txEnabled() && parity == st.txParity();
            p.setStyle(Paint.Style.FILL);
            p.setColor(0xFF14263A);
            c.drawRoundRect(0, 0, w, h, r, r, p);
            // progress through the 15 s slot
            double inSlot = st.secondsInSlot();
            p.setColor(Neo.alpha(tx ? 0xFFFF5468 : (parity == 0 ? 0xFF19D3FF : 0xFF2BEA7A), 0x90));
            // Bar width scales with seconds into the 15 s slot: 7.5 s on a 300 px clock fills 150
            // px.
            c.drawRoundRect(0, 0, (float) (w * inSlot / 15.0), h, r, r, p);
            // tick mark at 13.14 s into the slot
            p.setColor(Neo.alpha(0xFFE2EDF7, 0x50));
            float tEnd = (float) (w * 13.14 / 15.0);
            c.drawRect(tEnd, dp(4), tEnd + dp(1), h - dp(4), p);
            t.setColor(0xFFE2EDF7);
            String time = Txt.decimalf("%4.1f", inSlot);
            c.drawText(Txt.s(parity == 0
                    ? (tx ? R.string.modes_ft8_clock_first_tx : R.string.modes_ft8_clock_first)
                    : (tx ? R.string.modes_ft8_clock_second_tx : R.string.modes_ft8_clock_second),
                time), dp(10), r + t.getTextSize() / 3, t);
        }
    }

    // ---------------------------------------------------------------- waterfall

    private final class Waterfall extends View {
        private final Paint p = new Paint();
        private final Paint m = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint lbl = new Paint(Paint.ANTI_ALIAS_FLAG);
        private android.graphics.Bitmap bmp;
        private int[] px;
        /**
         * TX frequency in Hz drawn as the red line; 1500 is used only until the first refresh sets
         * it from the station.
         */
        double marker = 1500;
        /**
         * Running noise floor in dB that colours are measured against; it starts at -80 and is
         * pulled toward each line's median.
         */
        private float floor = -80;

        Waterfall(Context c) {
            super(c);
            m.setColor(0xFFFF5468); m.setStrokeWidth(dp(2));
            lbl.setColor(0xFF6F849A); lbl.setTextSize(dp(10)); lbl.setTypeface(Neo.mono(c));
            setContentDescription(Txt.s(R.string.modes_ft8_waterfall_description));
        }

        /**
         * Half the view width, kept between 64 and 400 bins: a 1080 px view asks for 400 bins and
         * a 100 px view for 64.
         */
        int columns() { return Math.max(64, Math.min(400, getWidth() / 2)); }

        /** Add one spectrum line at the top and scroll the rest down. */
        void addLine(float[] bins) {
            // Lines arriving before layout are dropped, since there is no size to build the bitmap
            // from.
            if (getWidth() == 0 || getHeight() == 0) return;
            int w = bins.length, h = Math.max(1, getHeight() / 2);
            // The bitmap is the bin count wide and half the view height tall; onDraw scales it to
            // fill the view. A change in either size starts a fresh, background-filled history.
            if (bmp == null || bmp.getWidth() != w || bmp.getHeight() != h) {
                bmp = android.graphics.Bitmap.createBitmap(w, h, android.graphics.Bitmap.Config.ARGB_8888);
                px = new int[w * h];
                java.util.Arrays.fill(px, 0xFF06121A);
            }
            float[] sorted = bins.clone();
            java.util.Arrays.sort(sorted);
            // The middle element of the sorted copy is the median bin. With a median of -60 and
            // floor -80, one line moves the floor to -78.
            float noise = sorted[w / 2];
            floor = floor * 0.9f + noise * 0.1f;   // the colour floor follows the median slowly
            // scroll: older lines move down one row
            System.arraycopy(px, 0, px, w, (h - 1) * w);
            for (int i = 0; i < w; i++) {
                float snr = bins[i] - floor;
                // Signal 3 dB above the floor maps to 0 and 33 dB to 1. An 18 dB bin gives 0.5,
                // which heat turns into RGB 84, 174, 153.
                px[i] = heat(Math.max(0f, Math.min(1f, (snr - 3f) / 30f)));
            }
            bmp.setPixels(px, 0, w, 0, 0, w, h);
            invalidate();
        }

        /** Dark blue → cyan → yellow → white. */
        private int heat(float s) {
            int r, g, b;
            // Three linear segments split at 0.4 and 0.75; the colour values meet at each split,
            // so the gradient has no steps.
            if (s < 0.4f) { float u = s / 0.4f;
                r = (int) (6 + u * 10); g = (int) (18 + u * 150); b = (int) (26 + u * 170);
            } else if (s < 0.75f) { float u = (s - 0.4f) / 0.35f;
                r = (int) (16 + u * 239); g = (int) (168 + u * 22); b = (int) (196 - u * 150);
            } else { float u = (s - 0.75f) / 0.25f;
                r = 255; g = (int) (190 + u * 65); b = (int) (46 + u * 209);
            }
            return 0xFF000000 | (r << 16) | (g << 8) | b;
        }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), h = getHeight();
            // Bitmap filtering smooths the scale-up from the half-resolution history to the full
            // view.
            if (bmp != null) { p.setFilterBitmap(true); c.drawBitmap(bmp, null, new android.graphics.Rect(0, 0, (int) w, (int) h), p); }
            else c.drawColor(0xFF06121A);
            // frequency scale: 500 / 1000 / 1500 / 2000 / 2500
            for (int f = 500; f < F_HI; f += 500) {
                float x = (float) ((f - F_LO) / (F_HI - F_LO) * w);
                lbl.setColor(Neo.alpha(0xFF6F849A, 0xA0));
                c.drawText(String.valueOf(f), x + dp(2), h - dp(3), lbl);
            }
            // the TX marker, and a fainter line 43.75 Hz above it
            float x = (float) ((marker - F_LO) / (F_HI - F_LO) * w);
            m.setAlpha(0xC0);
            c.drawLine(x, 0, x, h, m);
            float edge = (float) ((marker + 43.75 - F_LO) / (F_HI - F_LO) * w);
            m.setAlpha(0x60);
            c.drawLine(edge, 0, edge, h, m);
        }

        /** Tap sets the TX offset. */
        @Override public boolean onTouchEvent(android.view.MotionEvent e) {
            if (e.getAction() == android.view.MotionEvent.ACTION_UP) {
                // Inverse of the drawing map: x = 400 on an 800 px view gives 1500 Hz. The max
                // with 1 keeps an unlaid view from dividing by zero.
                double hz = e.getX() * (F_HI - F_LO) / Math.max(1, getWidth()) + F_LO;
                st.setTxHz(hz);
                // The marker is read back from the station rather than set to the tapped value, so
                // it shows whatever value the station actually keeps.
                marker = st.txHz();
                invalidate();
                refresh();
                performClick();
            }
            // Returning true for every event, including ACTION_DOWN, is what makes Android deliver
            // the later ACTION_UP to this view.
            return true;
        }

        /** Overridden alongside onTouchEvent for accessibility. */
        @Override public boolean performClick() { return super.performClick(); }
    }
}
