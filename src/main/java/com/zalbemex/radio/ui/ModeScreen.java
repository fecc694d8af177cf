/*
 * Builds the shared frame for the focused mode screens: a header with back and packet-tools
 * buttons, a state card with the banner, elapsed time, frequency and signal meter, a content area
 * for the subclass and a button footer. Once attached, the screen registers as a service listener
 * and starts a one-second tick. The tick closes the screen when the mode stops, updates the
 * waiting and live frequencies and the timer, then calls refresh. Rx, tx, mode and RSSI callbacks
 * feed the flags and the ModeMeter, which decides when reception is heard and when a delayed RSSI
 * poll runs. While a waiting frequency is shown, it owns the banner and the signal text.
 */
package com.zalbemex.radio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.ChannelStore;
import com.zalbemex.ModeMeter;
import com.zalbemex.PacketLevel;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.i18n.Txt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Common frame for the focused mode screens.
 *
 * <p>The frame owns the header with the back and packet-tools buttons, the state card with
 * the frequency and the signal meter, and the button footer. A mode fills the content area
 * between them and implements {@link #refresh()}, which runs once a second and whenever the
 * service reports new modes.
 */
public abstract class ModeScreen extends LinearLayout implements RadioService.Listener {

    protected final Context c;
    protected final RadioService svc;
    /**
     * Density factor from Theme.dp; every dp() conversion multiplies by it.
     */
    protected final float d;

    protected final LinearLayout header;
    /** Area between the state card and the footer; filled by the mode. */
    protected final FrameLayout content;
    /** Buttons along the foot of a mode that has things to do. */
    protected final LinearLayout footer;

    private final View stateDot;
    private final TextView stateText;
    private final TextView timeText;
    private final TextView freqText;
    private final SignalBar signal;
    private final TextView signalText;

    /**
     * tx and rx keep the last onTx/onRx values so that showState can repaint the banner at any
     * time.
     */
    private boolean tx;
    private boolean rx;
    /**
     * True while the last showLive found a positive liveHz; it lets the channel frequency be
     * restored once, on the change back to zero.
     */
    private boolean live;
    /** A waiting frequency is shown in place of the channel. */
    private boolean waiting;

    /** Fallback session start when the service reports no mode start. */
    private final long openedAt = System.currentTimeMillis();
    /** Delay before polling the RSSI once reception is heard. */
    public static final long RX_READING_MS = 800L;

    /**
     * The tick and the RSSI poll are both posted to the main looper, so their view updates run on
     * the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable onClose;
    private final Runnable tick = new Runnable() {
        public void run() {
            // Returns without reposting, so once the mode ends the tick chain stops after the
            // close callback.
            if (!stillRunning()) { onClose.run(); return; }
            // Runs first so that the waiting flag reflects this tick's waitingHz before the timer
            // and signal steps test it.
            showWaiting();
            if (!waiting) set(timeText, elapsed(since()));
            // While nothing is heard, the packet-labelled signal text is redrawn each second so
            // the packet age in it stays current; only RSSI profiles in packet-showing modes do
            // this.
            if (!waiting && !meter.heard()
                    && svc != null && svc.profile().rssi && showsPackets()) showSignal();
            showLive();
            refresh();
            // Reschedules itself each second; onDetachedFromWindow removes the pending run.
            ui.postDelayed(this, 1000);
        }
    };

    /** Whether the mode is still active; the screen closes itself once it is not. */
    protected abstract boolean stillRunning();

    /** Start of the current mode session, or the time this screen was opened. */
    protected long since() {
        long s = svc.modeSince();
        // A non-positive modeSince means the service has no start time, so the time this screen
        // was built is used.
        return s > 0L ? s : openedAt;
    }

    /**
     * Views are added in the order header, state card, optional audible note, content, footer,
     * which is their top-to-bottom order on screen.
     */
    protected ModeScreen(Context ctx, RadioService svc, String title, String toolIcon,
                         int tint, Runnable onClose) {
        super(ctx);
        this.c = ctx;
        this.svc = svc;
        this.onClose = onClose;
        d = Theme.dp(ctx);

        setOrientation(VERTICAL);
        setBackground(Neo.page(ctx));
        // A clickable root consumes touches on empty areas, so they do not reach views behind this
        // screen.
        setClickable(true);

        // Header: back chevron + screen name, with the packet tools on the right.
        header = Neo.header(ctx, title, "");

        ImageView back = Neo.iconButton(ctx, "left", -15084545, Txt.s(R.string.intercom_mode_back));
        back.setOnClickListener(v -> onClose.run());
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(44), dp(44));
        bp.rightMargin = dp(12);
        // Inserted at index 0 so the back button sits before the title that Neo.header already
        // added.
        header.addView(back, 0, bp);

        ImageView tools = Neo.iconTile(ctx, toolIcon, tint, 40);
        tools.setContentDescription(Txt.s(R.string.intercom_mode_all_packet_tools));
        tools.setOnClickListener(v -> PktDialog.show(ctx, svc));
        Neo.addAction(header, tools);
        addView(header);

        // State banner and signal meter; the frequency is the largest text on the card.
        LinearLayout card = new LinearLayout(ctx);
        card.setOrientation(VERTICAL);
        card.setBackground(Neo.card(ctx, Neo.alpha(tint, 0x55), 14));
        card.setPadding(dp(14), dp(10), dp(14), dp(10));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-1, -2);
        cp.setMargins(dp(14), dp(10), dp(14), dp(6));
        LinearLayout stateRow = new LinearLayout(ctx);
        stateRow.setGravity(Gravity.CENTER_VERTICAL);
        stateDot = new View(ctx);
        stateDot.setBackground(Neo.outline(ctx, -15084545, 255, 6.0F, 0.0F));
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(dp(10), dp(10));
        dp.rightMargin = dp(8);
        stateRow.addView(stateDot, dp);
        stateText = Neo.text(ctx, Txt.s(R.string.intercom_mode_state_listening), -15084545, 15, Neo.ui(ctx));
        Neo.tracking(stateText, 0.12f);
        stateRow.addView(stateText, new LinearLayout.LayoutParams(0, -2, 1));
        timeText = Neo.text(ctx, "", -7494984, 14, Neo.mono(ctx));
        stateRow.addView(timeText);
        card.addView(stateRow);

        LinearLayout freqRow = new LinearLayout(ctx);
        freqRow.setGravity(Gravity.CENTER_VERTICAL);
        freqRow.setPadding(0, dp(6), 0, 0);
        // A screenWidthDp of 0 means the width is undefined, so that case is not treated as
        // narrow. Under 360 dp the frequency text drops from 26 to 22 and the bar narrows from 120
        // to 84 dp.
        boolean phone = ctx.getResources().getConfiguration().screenWidthDp > 0
                && ctx.getResources().getConfiguration().screenWidthDp < 360;
        freqText = Neo.text(ctx, "", -1905161, phone ? 22 : 26, Neo.display(ctx));
        freqText.setSingleLine(true);
        freqRow.addView(freqText, new LinearLayout.LayoutParams(0, -2, 1));

        LinearLayout signalStack = new LinearLayout(ctx);
        signalStack.setOrientation(VERTICAL);
        signalStack.setGravity(Gravity.END);
        signal = new SignalBar(ctx);
        signalStack.addView(signal, new LinearLayout.LayoutParams(dp(phone ? 84 : 120), dp(14)));
        // Without RSSI in the profile the bar is hidden and the label starts out as quiet; onRx
        // then toggles it between receiving and quiet.
        if (svc != null && !svc.profile().rssi) signal.setVisibility(GONE);
        signalText = Neo.text(ctx, svc != null && !svc.profile().rssi
                ? Txt.s(R.string.intercom_mode_signal_quiet)
                : Txt.s(R.string.intercom_mode_signal_none), -9468774, 12, Neo.mono(ctx));
        signalText.setGravity(Gravity.END);
        signalText.setPadding(0, dp(3), 0, 0);
        signalStack.addView(signalText);
        freqRow.addView(signalStack);
        card.addView(freqRow);
        addView(card, cp);
        TextView note = TxAudibleNote.addTo(ctx, this, -1, svc,
                        sendsAudio());
        // The note is optional; padding is applied only when addTo returned one.
        if (note != null) note.setPadding(dp(16), 0, dp(16), dp(4));

        content = new FrameLayout(ctx);
        // Zero height with weight 1 lets the content take all space left between the card and the
        // footer.
        addView(content, new LinearLayout.LayoutParams(-1, 0, 1));

        footer = new LinearLayout(ctx);
        footer.setOrientation(VERTICAL);
        footer.setPadding(dp(14), dp(6), dp(14), dp(10));
        footer.setBackgroundColor(Neo.alpha(-16446960, 0xF0));
        addView(footer);
    }

    /** Whether this mode's actions transmit audio; passed on to {@code TxAudibleNote}. */
    protected boolean sendsAudio() { return true; }

    /** Whether the signal text reports the service's packet level for this mode. */
    protected boolean showsPackets() { return false; }

    /** Sets the header subtitle, if the header has one. */
    protected void setSubtitle(String s) {
        TextView t = Neo.headerSubtitle(header);
        if (t != null) set(t, s);
    }

    protected static void set(TextView tv, CharSequence s) {
        // Skips setText when the text is unchanged, so the one-second tick does not cause a
        // relayout when nothing differs.
        if (!TextUtils.equals(tv.getText(), s)) tv.setText(s);
    }

    protected static void color(TextView tv, int c) {
        if (tv.getCurrentTextColor() != c) tv.setTextColor(c);
    }

    /**
     * Rounds to the nearest pixel; with d = 2.75, dp(14) = 38.5, which rounds to 39.
     */
    protected int dp(float v) { return Math.round(v * d); }

    /** One equal-weight row of buttons along the foot. */
    protected LinearLayout buttonRow() {
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
        p.topMargin = dp(4);
        row.setLayoutParams(p);
        footer.addView(row);
        return row;
    }

    /** Neo button sized to share a row ({@link #buttonRow}). */
    protected TextView button(LinearLayout row, String label, String icon, int hue, View.OnClickListener click) {
        TextView b = Neo.button(c, label, icon, hue);
        b.setTextSize(14);
        Neo.fit(b);
        b.setOnClickListener(click);
        // Zero width with weight 1 splits the row equally among its buttons, each 48 dp tall.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(48), 1);
        p.setMargins(dp(3), 0, dp(3), 0);
        row.addView(b, p);
        return b;
    }

    protected void toast(String m) {
        if (m != null) Toast.makeText(c, m, Toast.LENGTH_LONG).show();
    }

    /** Runs the close callback. */
    protected void close() { onClose.run(); }

    protected static String ago(long when) {
        // A non-positive time shows a dash. A future time is clamped to 0 s. Example: 4000 s ago
        // gives 4000/3600 = 1 h and (400)/60 = 6 min.
        if (when <= 0) return "\u2014";
        long s = Math.max(0, (System.currentTimeMillis() - when) / 1000);
        if (s < 60)   return Txt.s(R.string.intercom_mode_ago_s, s);
        if (s < 3600) return Txt.s(R.string.intercom_mode_ago_min, s / 60);
        return Txt.s(R.string.intercom_mode_ago_h_min, s / 3600, (s % 3600) / 60);
    }

    protected static String since(long when) {
        // Same buckets and clamping as ago, formatted with the "since" strings.
        if (when <= 0) return "\u2014";
        long s = Math.max(0, (System.currentTimeMillis() - when) / 1000);
        if (s < 60)   return Txt.s(R.string.intercom_mode_since_s, s);
        if (s < 3600) return Txt.s(R.string.intercom_mode_since_min, s / 60);
        return Txt.s(R.string.intercom_mode_since_h_min, s / 3600, (s % 3600) / 60);
    }

    private static String elapsed(long start) {
        // Hours appear only from one hour on: 125 s gives "02:05", and 3725 s gives "1:02:05".
        // Locale.US keeps the digits ASCII.
        long s = Math.max(0, (System.currentTimeMillis() - start) / 1000);
        return s >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
                : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    // ── Live state ──────────────────────────────────────────────────────────────

    /** Frequency currently in use by this mode; 0 when there is none. */
    protected long liveHz() { return 0; }

    /** Frequency this mode is waiting to tune to; 0 when not waiting. */
    protected long waitingHz() { return 0; }

    /** Time at which the waiting frequency gets tuned. */
    protected long waitingUntil() { return 0; }

    /**
     * A positive liveHz overrides the channel frequency in its own colour on every call. The
     * restore branch runs only once, when liveHz falls back to zero after having been live.
     */
    protected void showLive() {
        long hz = liveHz();
        if (hz > 0) {
            SpannableString s = freqSpan(hz);
            if (!TextUtils.equals(freqText.getText(), s)) freqText.setText(s);
            color(freqText, -8587858);
            live = true;
        } else if (live) {
            live = false;
            color(freqText, -1905161);
            ChannelStore.Channel c = svc.current();
            if (c != null) freqText.setText(freqSpan(c.rxFreq));
        }
    }

    /** While waiting, shows the waiting frequency and its tune time; once it ends, restores
     *  the normal banner, meter and channel frequency. */
    private void showWaiting() {
        // The waiting branch repaints the banner, dot, frequency and time, and shows the tune time
        // as HH:mm in place of the signal reading.
        long hz = waitingHz();
        boolean now = hz > 0;
        if (now) {
            set(stateText, Txt.s(R.string.intercom_mode_state_waiting_pass));
            color(stateText, -20448);
            stateDot.setBackground(Neo.outline(c, -20448, 255, 6.0F, 0.0F));
            SpannableString s = freqSpan(hz);
            if (!TextUtils.equals(freqText.getText(), s)) freqText.setText(s);
            color(freqText, -7494984);
            set(timeText, "");
            set(signalText, Txt.s(R.string.intercom_mode_tunes_at,
                    new SimpleDateFormat("HH:mm", Locale.US).format(new Date(waitingUntil()))));
            if (signal.getVisibility() != GONE) signal.setVisibility(GONE);
        } else if (waiting) {
            // When the waiting ends, the bar returns only for RSSI profiles. Otherwise the label
            // goes back to the receiving or quiet text that matches the last onRx.
            boolean analyser = svc == null || svc.profile().rssi;
            if (analyser) signal.setVisibility(VISIBLE);
            set(signalText, analyser ? Txt.s(R.string.intercom_mode_signal_none)
                              : rx ? Txt.s(R.string.intercom_mode_signal_receiving) : Txt.s(R.string.intercom_mode_signal_quiet));
            // Must be cleared before showState, which returns at once while waiting is set.
            waiting = false;                  // lets showState repaint
            color(freqText, -1905161);
            showState();
            ChannelStore.Channel c = svc.current();
            if (c != null) freqText.setText(freqSpan(c.rxFreq));
        }
        // Stored at the end, so the restore branch above fires only on the tick where waitingHz
        // first drops to zero.
        waiting = now;
    }

    /** Renders {@code 458.4625 MHz} with a smaller, grey MHz. */
    private static SpannableString freqSpan(long hz) {
        SpannableString s = new SpannableString(Txt.freqMhz(hz, 4) + " MHz");
        // The two spans cover the last four characters, the space and "MHz", making them half size
        // and grey.
        s.setSpan(new RelativeSizeSpan(0.5f), s.length() - 4, s.length(), 0);
        s.setSpan(new ForegroundColorSpan(-7494984), s.length() - 4, s.length(), 0);
        return s;
    }

    private void showState() {
        if (waiting) return;                  // waiting owns the banner
        boolean loading = svc.firmwareLoading();
        // Precedence is firmware loading, then transmitting, then receiving, then listening. The
        // same choice picks both the tint and the label.
        int tint = loading ? -20448 : tx ? -43928 : rx ? -13899142 : -15084545;
        set(stateText, loading ? Txt.s(R.string.intercom_mode_state_loading) : tx ? Txt.s(R.string.intercom_mode_state_transmitting) : rx ? Txt.s(R.string.intercom_mode_state_receiving) : Txt.s(R.string.intercom_mode_state_listening));
        color(stateText, tint);
        stateDot.setBackground(Neo.outline(c, tint, 255, 6.0F, 0.0F));
    }

    // ── Service wiring ──────────────────────────────────────────────────────────

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        svc.addListener(this);
        // Posted rather than run, so the first tick runs after attachment, with the listener
        // already registered.
        ui.post(tick);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        svc.removeListener(this);
        ui.removeCallbacks(tick);
        // Also drops a pending RSSI poll, so none fires after the screen leaves the window.
        ui.removeCallbacks(rxReading);
    }

    @Override public void onChannel(ChannelStore.Channel c) {
        // A channel change is ignored while a waiting or live frequency owns the text; showWaiting
        // and showLive restore the channel themselves when those states end.
        if (c != null && !waiting && liveHz() <= 0)
            freqText.setText(freqSpan(c.rxFreq));
    }
    @Override public void onHistory(String hist) {}

    /** The level bar and its labels — one renderer for every mode. */
    private final com.zalbemex.ModeMeter meter = new com.zalbemex.ModeMeter();

    /** Without RSSI support the signal text only says whether something is being received. */
    @Override public void onRx(boolean active) {
        rx = active;
        showState();
        // Without RSSI support this returns before updateHeard, so the meter and the delayed poll
        // are never used.
        if (svc != null && !svc.profile().rssi) {
            if (!waiting)
                signalText.setText(active
                        ? Txt.s(R.string.intercom_mode_signal_receiving)
                        : Txt.s(R.string.intercom_mode_signal_quiet));
            return;
        }
        updateHeard();
    }

    @Override public void onTx(boolean active) {
        tx = active;
        showState();
        updateHeard();
    }

    /** Delegates to {@link ModeMeter#heard}. */
    public static boolean heard(boolean rx, boolean tx, boolean squelch, boolean open,
                         boolean externalToneDetect) {
        return ModeMeter.heard(rx, tx, squelch, open, externalToneDetect);
    }

    /** Set from {@link #onModes}: its first and third flags are both set. */
    private boolean gate;
    /**
     * Acts only when meter.update returns true. Becoming heard schedules one RSSI poll after
     * RX_READING_MS, and losing it cancels that poll. The gate flag from onModes is passed as the
     * fourth argument.
     */
    private void updateHeard() {
        if (svc == null || !svc.profile().rssi) return;
        if (!meter.update(rx, tx, svc.softSqActive(), gate, svc.rxReportsReception())) return;
        if (meter.heard()) ui.postDelayed(rxReading, RX_READING_MS);
        else ui.removeCallbacks(rxReading);
        if (!waiting) showSignal();
    }

    /** Polls the RSSI while reception is heard. */
    private final Runnable rxReading = this::readDuringReception;

    private void readDuringReception() {
        // Checks heard again because reception may have ended during the delay, and polls only
        // when the service reports it is ready.
        if (meter.heard() && svc != null && svc.isReady()) svc.pollRssi();
    }

    @Override public void onRssi(int dbm) {
        // Readings are dropped while waiting, since the signal text then shows the tune time, and
        // dropped for profiles without RSSI.
        if (waiting || (svc != null && !svc.profile().rssi)) return;
        meter.onReading(dbm);
        showSignal();
    }

    /** Updates the bar and its label; modes that show packets label it with the service's
     *  packet level. */
    private void showSignal() {
        signal.set(meter.barDbm());
        // Packet labels are used only when the mode opts in through showsPackets and a service is
        // present; otherwise the meter's own text is shown.
        PacketLevel p = showsPackets() && svc != null ? svc.packetLevel() : null;
        signalText.setText(p != null
                ? meter.text(p.lastAt(), p.lastDbm())
                : meter.text());
    }

    /** Delegates to {@link ModeMeter#packetShown}. */
    public static boolean packetShown(long packetAt, int packetDbm, long lastPeakAt) {
        return ModeMeter.packetShown(packetAt, packetDbm, lastPeakAt);
    }
    /** Delegates to {@link ModeMeter#reading}. */
    public static int[] reading(boolean heard, int dbm, int floorDbm, int peakDbm) {
        return ModeMeter.reading(heard, dbm, floorDbm, peakDbm);
    }

    @Override public void onLocation(String desc) {}
    @Override public void onModes(boolean softSq, int softSqLevel, boolean squelchOpen, boolean monitor, boolean record, boolean scanning, boolean holding, String zone) {
        // gate is recomputed before refresh and updateHeard, so the meter sees the new value in
        // the same call.
        gate = softSq && squelchOpen;
        refresh();
        updateHeard();
    }
    @Override public void onCaption(boolean on, String live, String sentence) {}
    @Override public void onCaller(String line) {}
    @Override public void onLog(String msg) {}

    @Override public void onAudioLevel(int level) {}
    @Override public void onLink(String summary) {}
    @Override public void onSmsResult(boolean ok) {}
    @Override public void onSms(int id, int type, String body) {}

    protected abstract void refresh();

    /**
     * Segmented signal meter: -121 dBm or less is empty, -33 dBm or more is full; the top
     * segments light in the warning colour.
     */
    static final class SignalBar extends View {
        /**
         * Number of bar segments; segments from index 12 upward use the warning colour when lit.
         */
        private static final int N = 16;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * -999 marks "no reading yet" and leaves the bar empty until set() gives a real value.
         */
        private int dbm = ModeMeter.NONE;
        SignalBar(Context c) { super(c); }

        void set(int value) {
            if (value != dbm) { dbm = value; invalidate(); }
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            float gap = w * 0.02f;
            // Segment width after gaps of 2% of the width; at w = 120 px each gap is 2.4 px and
            // each segment is (120 - 36) / 16 = 5.25 px.
            float segW = (w - gap * (N - 1)) / N;
            // -999 means no reading: the bar stays empty.
            float frac = dbm > ModeMeter.NONE
                    ? Math.max(0f, Math.min(1f, (dbm + 121) / 88f)) : 0f;
            int lit = Math.round(frac * N);
            for (int i = 0; i < N; i++) {
                // At -40 dBm, 81/88 × 16 ≈ 14.7, which rounds to 15 lit segments, of which 12 to
                // 14 show in the warning colour.
                p.setColor(i < lit ? (i >= 12 ? -20448 : -13899142)
                                   : -15456710);
                float x = i * (segW + gap);
                canvas.drawRoundRect(x, 0, x + segW, h, 2, 2, p);
            }
        }
    }
}
