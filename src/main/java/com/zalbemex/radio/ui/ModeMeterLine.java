/*
 * Shows a signal bar and a text line on the mode screen, driven by RadioService listener callbacks
 * for receive, transmit, tone gating and RSSI readings. The receive, transmit and gate flags feed
 * ModeMeter through update. When the meter reports a change while a signal is heard, a single RSSI
 * poll is scheduled 800 ms later on the main looper, and its reading comes back through onRssi.
 * The listener is registered only while the view is attached to a window, and detaching also
 * cancels a pending poll.
 */
package com.zalbemex.radio.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalbemex.ChannelStore;
import com.zalbemex.ModeMeter;
import com.zalbemex.RadioService;

/** Signal meter line for the mode screen: RSSI bar plus the meter text.
 *  RSSI readings are polled only while reception is heard. */
final class ModeMeterLine extends LinearLayout implements RadioService.Listener {
    private final RadioService svc;
    private final ModeScreen.SignalBar bar;
    private final TextView text;
    private final ModeMeter meter = new ModeMeter();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable rxReading = this::readDuringReception;
    /**
     * Latest service state; gate is true only when soft squelch is on and the squelch is open.
     */
    private boolean rx, tx, gate;

    ModeMeterLine(Context ui, RadioService svc) {
        super(ui);
        this.svc = svc;
        float dp = Theme.dp(ui);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(0, (int) (4 * dp), 0, (int) (6 * dp));
        bar = new ModeScreen.SignalBar(ui);
        int gap = (int) (10 * dp);
        // The bar is 120 dp wide and 10 dp tall; the same 10 dp is used as the gap before the
        // text.
        addView(bar, new LayoutParams((int) (120 * dp), gap));
        text = Neo.text(ui, "", 0xFF6F849A, 12, Neo.mono(ui));
        text.setPadding(gap, 0, 0, 0);
        addView(text, new LayoutParams(0, -2, 1f));
        // Models without RSSI hide the bar; the text still reflects reception.
        if (!svc.profile().rssi) bar.setVisibility(GONE);
        // Initial state is read here so the text is right before the first callback arrives.
        rx = svc.hearing();
        tx = svc.isTransmitting();
        show();
    }

    private void readDuringReception() {
        // Checked again when the post runs, because reception may have ended or the link dropped
        // during the 800 ms delay.
        if (meter.heard() && svc.isReady()) svc.pollRssi();
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        svc.addListener(this);
        // Refreshes on attach, picking up changes made while the view was detached and not
        // listening.
        update();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        svc.removeListener(this);
        ui.removeCallbacks(rxReading);
    }

    private void update() {
        // When the meter state changes, reschedule the reading poll while
        // a signal is heard.
        if (svc.profile().rssi && meter.update(rx, tx, svc.softSqActive(),
                gate, svc.rxReportsReception())) {
            ui.removeCallbacks(rxReading);
            // Schedules one poll per meter change; readDuringReception does not re-post, so
            // further polls follow only later state changes.
            if (meter.heard()) ui.postDelayed(rxReading, ModeScreen.RX_READING_MS);
        }
        show();
    }

    private void show() {
        // No RSSI on this model: text only, based on reception
        if (!svc.profile().rssi) {
            text.setText(ModeMeter.noReadingsText(rx));
            return;
        }
        bar.set(meter.barDbm());
        text.setText(meter.text());
    }

    /* Listener callbacks */
    @Override public void onRx(boolean active) { rx = active; update(); }
    @Override public void onTx(boolean active) { tx = active; update(); }
    @Override public void onAudioLevel(int level) { /* n/a */ }
    @Override public void onChannel(ChannelStore.Channel c) { /* n/a */ }
    /**
     * Readings are ignored on models without RSSI, whose text depends on reception alone.
     */
    @Override public void onRssi(int value) { if (svc.profile().rssi) { meter.onReading(value); show(); } }
    @Override public void onModes(boolean softSq, int softSqLevel, boolean squelchOpen, boolean monitor, boolean record, boolean scanning, boolean holding, String zone) {
        gate = softSq && squelchOpen; update();
    }
    @Override public void onCaption(boolean on, String live, String sentence) { /* n/a */ }
    @Override public void onHistory(String block) { /* n/a */ }
    @Override public void onLog(String line) { /* n/a */ }
    @Override public void onSms(int peer, int type, String text) { /* n/a */ }
    @Override public void onSmsResult(boolean ok) { /* n/a */ }
    @Override public void onLocation(String text) { /* n/a */ }
    @Override public void onCaller(String id) { /* n/a */ }
    @Override public void onLink(String status) { }
}
