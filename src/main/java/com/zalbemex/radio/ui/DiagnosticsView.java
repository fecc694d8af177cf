/*
 * Shows a radio diagnostics panel: a profile summary line, buttons that forward to the service's
 * debug calls, and a scrolling log of timestamped service events. After attach registers the view
 * as a service listener, every event line goes through say into a bounded deque, which render
 * joins into the log text. Rendering waits while the view is not shown, and onAttachedToWindow
 * replaces the deque with the service's recent log. Each button first checks svc, which is null
 * before attach and after detach, so the buttons do nothing then.
 */
package com.zalbemex.radio.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalbemex.Backup;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.i18n.Txt;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/**
 * Radio diagnostics: the active profile line, debug controls (Bring up /
 * Release / RSSI / version / power cycle / test tone), a backup round-trip
 * self-test, a car message test and the live log.
 */
public class DiagnosticsView extends LinearLayout implements RadioService.Listener {
    /**
     * Cap on kept log lines; say drops the oldest ones once the deque grows past this.
     */
    private static final int MAX_LINES = 300;

    private final TextView state;
    private final TextView log;
    /**
     * Timestamped log lines with the oldest at the head; emptied by Clear and replaced when the
     * view attaches to a window.
     */
    private final ArrayDeque<String> lines = new ArrayDeque<>();
    /**
     * Produces stamps such as 12:04:09.031; the fixed US locale keeps the digits ASCII whatever
     * the device language.
     */
    private final SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
    private RadioService svc;
    /**
     * Set when a line arrives while the view is not shown, so the next attach to a window renders
     * it; render clears it.
     */
    private boolean dirty;

    public DiagnosticsView(Context c) {
        super(c);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFF0A1520);
        // 10 dp converted to pixels and used on all four sides.
        int p = Theme.dp(c, 10);
        setPadding(p, p, p, p);

        // State section
        state = Theme.label(c, "", 0xFF00E5FF, 13, false);
        state.setTypeface(Typeface.MONOSPACE);
        addView(state);

        // Debug row 1
        LinearLayout row1 = new LinearLayout(c);
        row1.setGravity(Gravity.CENTER);
        TextView btnUp = Theme.pillButton(c, Txt.s(R.string.device_diag_bring_up));
        TextView btnDown = Theme.pillButton(c, Txt.s(R.string.device_diag_release));
        TextView btnRssi = Theme.pillButton(c, "RSSI");
        TextView btnClear = Theme.pillButton(c, Txt.s(R.string.common_clear));
        // Zero width with weight 1 gives the four buttons equal shares of the row.
        for (TextView b : new TextView[]{btnUp, btnDown, btnRssi, btnClear}) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins(4, 8, 4, 8);
            row1.addView(b, lp);
        }
        addView(row1);

        // The null check makes the button do nothing when no service is attached.
        btnUp.setOnClickListener(v -> { if (svc != null) svc.bringUp(); });

        // Debug row 2
        TextView btnVersion = Theme.pillButton(c, Txt.s(R.string.device_diag_version));
        TextView btnPowerCycle = Theme.pillButton(c, Txt.s(R.string.device_diag_power_cycle));
        TextView btnTone = Theme.pillButton(c, Txt.s(R.string.device_diag_tone));
        btnVersion.setOnClickListener(v -> { if (svc != null) svc.diagVersion(); });
        btnPowerCycle.setOnClickListener(v -> {
            if (svc == null) return;
            // Power cycle and test tone both ask for confirmation first; only the positive button
            // calls the service, and Cancel just closes the dialog.
            new android.app.AlertDialog.Builder(c)
                .setTitle(Txt.s(R.string.device_diag_power_cycle_q))
                .setMessage(Txt.s(R.string.device_diag_power_cycle_msg))
                .setPositiveButton(Txt.s(R.string.device_diag_power_cycle_go), (d, w) -> svc.diagPowerCycle())
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
        });
        btnTone.setOnClickListener(v -> {
            if (svc == null) return;
            new android.app.AlertDialog.Builder(c)
                .setTitle(Txt.s(R.string.device_diag_tone_q))
                .setMessage(Txt.s(R.string.device_diag_tone_msg))
                .setPositiveButton(Txt.s(R.string.device_diag_tone_go), (d, w) -> svc.diagTestTone(3000))
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
        });
        LinearLayout row2 = new LinearLayout(c);
        row2.setGravity(Gravity.CENTER);
        for (TextView b : new TextView[]{btnVersion, btnPowerCycle, btnTone}) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins(4, 0, 4, 8);
            row2.addView(b, lp);
        }
        addView(row2);

        // Backup round-trip self-test: exports and restores into a scratch
        // database on a worker thread, logs the report and shows it in a dialog.
        TextView btnBackup = Theme.pillButton(c, Txt.s(R.string.device_diag_backup_check));
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        blp.setMargins(4, 0, 4, 8);
        addView(btnBackup, blp);
        btnBackup.setOnClickListener(v -> {
            if (svc == null) return;
            say("backup round trip: exporting and restoring into a scratch database…");
            // selfTest runs on its own thread, and the report is posted back so say and the dialog
            // run on the UI thread; dtmfSaved is passed only when the service has a packet object,
            // otherwise null.
            final RadioService s = svc;
            new Thread(() -> {
                String report = Backup.selfTest(c, s.store(),
                        s.packet() != null ? s.packet().dtmfSaved() : null);
                post(() -> {
                    // Each report line is logged on its own so that each gets its own timestamp.
                    for (String ln : report.split("\n")) say(ln);
                    new android.app.AlertDialog.Builder(c)
                            .setTitle(Txt.s(R.string.device_diag_backup_title)).setMessage(report)
                            .setPositiveButton(Txt.s(R.string.common_ok), null).show();
                });
            }).start();
        });

        // Post a test message to the phone and Android Auto
        TextView btnCarMsg = Theme.pillButton(c, Txt.s(R.string.device_diag_car_message));
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        clp.setMargins(4, 0, 4, 8);
        addView(btnCarMsg, clp);
        btnCarMsg.setOnClickListener(v -> {
            // Unlike the other buttons, this one needs no attached service and works before
            // attach.
            com.zalbemex.CarMessages.test(c);
            say("test message posted (shows on the phone and in Android Auto; its reply is not sent)");
        });

        // Remaining row 1 actions
        btnDown.setOnClickListener(v -> { if (svc != null) svc.shutDown(true); });
        btnRssi.setOnClickListener(v -> { if (svc != null) svc.pollRssiMeasure(); });

        // Live log
        ScrollView sv = new ScrollView(c);
        log = new TextView(c);
        log.setTextSize(11);
        log.setTypeface(Typeface.MONOSPACE);
        log.setTextColor(0xFFB0E8F0);
        log.setMovementMethod(new android.text.method.ScrollingMovementMethod());
        sv.addView(log);
        // Clear empties the deque and the text view together; it leaves dirty unchanged.
        btnClear.setOnClickListener(v -> { lines.clear(); log.setText(""); });
        // Zero height with weight 1 lets the log take all vertical space left below the buttons.
        addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
    }

    /**
     * Registers this view for service events and fills the state line, for example "profile X ·
     * uart Y · audio Z"; s must not be null.
     */
    public void attach(RadioService s) {
        svc = s;
        svc.addListener(this);
        state.setText("profile " + svc.profile().name + " · uart " + svc.profile().controlPort
                + " · audio " + svc.profile().audio);
    }

    /**
     * Unregisters and drops the service; a second call does nothing because svc is already null.
     */
    public void detach() {
        if (svc != null) svc.removeListener(this);
        svc = null;
    }

    /**
     * Stamps and appends the line, trims the oldest lines down to MAX_LINES, then redraws now or
     * marks the log for later.
     */
    private void say(String s) {
        lines.addLast(tf.format(new Date()) + " " + s);
        while (lines.size() > MAX_LINES) lines.removeFirst();
        // isShown is false while this view or any ancestor is hidden or off-window, so the costly
        // redraw is put off until onAttachedToWindow.
        if (isShown()) render(); else dirty = true;
    }

    private void render() {
        // Capacity guess of about 60 characters per line to limit resizing while joining.
        StringBuilder sb = new StringBuilder(lines.size() * 60);
        for (String l : lines) sb.append(l).append('\n');
        log.setText(sb);
        dirty = false;
    }

    /** Turns on the service's UI log and reloads its recent lines while attached. */
    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Reloads from the service rather than keeping old lines, and sets dirty so the following
        // render always runs.
        if (svc != null) { svc.setUiLog(true); lines.clear(); lines.addAll(svc.recentLog()); dirty = true; }
        if (dirty) render();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pairs with setUiLog(true) in onAttachedToWindow, which turns the service's UI log back
        // on.
        if (svc != null) svc.setUiLog(false);
    }

    // ---- RadioService.Listener ----
    @Override public void onChannel(com.zalbemex.ChannelStore.Channel ch) { say("channel " + ch.number + " " + ch.name); }
    @Override public void onRx(boolean on) { say(on ? "RECEIVE_START" : "RECEIVE_STOP"); }
    @Override public void onTx(boolean on) { say(on ? "SEND_START" : "SEND_STOP"); }
    @Override public void onRssi(int dBm) { say("RSSI " + dBm + " dBm"); }
    /**
     * Audio level, captions, history, location, modes and SMS events are ignored; only the events
     * below reach the log.
     */
    @Override public void onAudioLevel(int p) {}
    @Override public void onCaption(boolean on, String live, String sentence) {}
    @Override public void onCaller(String line) { say("caller " + line); }
    @Override public void onHistory(String history) {}
    @Override public void onLocation(String summary) {}
    @Override public void onModes(boolean softSq, int softSqLevel, boolean squelchOpen, boolean monitor, boolean record, boolean scanning, boolean holding, String zone) {}
    @Override public void onSms(int peer, int type, String text) {}
    @Override public void onSmsResult(boolean sent) {}
    @Override public void onLink(String s) { say("link: " + s); }
    /**
     * Service log lines already arrive as text; say only adds the timestamp.
     */
    @Override public void onLog(String line) { say(line); }
}
