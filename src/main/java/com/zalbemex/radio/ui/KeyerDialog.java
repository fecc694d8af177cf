/*
 * Builds and shows the voice keyer sheet for the service's VoiceKeyer. A loop creates one card per
 * slot. It keeps each slot's record button, status text and ID toggle in arrays that a single
 * paint runnable later rewrites from keyer and service state. Button handlers call the keyer or
 * service and then repaint, while a handler-driven tick repaints every second to move the station
 * ID countdown. Dismissing the sheet cancels the tick and stops any recording still running.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.solravio.VoiceKeyer;
import com.zalbemex.radio.i18n.Txt;

import java.util.Locale;

/** The voice keyer sheet: three slots that can be renamed, recorded,
 * previewed and sent, each with an ID toggle, plus the station ID
 * countdown. */
public final class KeyerDialog {
    private KeyerDialog() {}

    public static void show(Context c, RadioService svc) {
        float dp = Theme.dp(c);
        VoiceKeyer k = svc.keyer();

        LinearLayout col = Neo.sheetBody(c, Txt.s(R.string.modes_keyer_title), "radio");

        TxAudibleNote.addTo(c, col, -1, svc, true);
        col.addView(Neo.sheetHint(c, Txt.s(R.string.modes_keyer_hint)));

        // A main-looper handler; it drives the one-second tick and carries the keyer's recording
        // callback back to the UI thread.
        Handler h = new Handler(Looper.getMainLooper());
        TextView[] record = new TextView[3], info = new TextView[3], ident = new TextView[3];
        // A one-element holder lets handlers built in the loop refer to the paint runnable, which
        // is assigned after the loop and before any handler can run.
        final Runnable[] paint = new Runnable[1];

        for (int i = 0; i < 3; i++) {
        // A final copy of the index for the lambdas below.
        final int slot = i;

        // One card per slot.
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackground(Neo.rowCard(c));
        int padX = (int) (12 * dp), padY = (int) (8 * dp);
        row.setPadding(padX, padY, padX, padY);

        LinearLayout top = new LinearLayout(c);
        top.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = Neo.text(c, k.name(slot), -1905161, 16, Neo.ui(c));
        top.addView(name, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        info[slot] = Neo.text(c, "", -7494984, 13, Neo.uiMedium(c));
        top.addView(info[slot]);
        row.addView(top);

        // Tapping the name renames the slot.
        name.setOnClickListener(v -> {
            EditText in = new EditText(c);
            in.setText(k.name(slot));
            in.setSingleLine(true);
            in.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            new AlertDialog.Builder(c)
                    .setTitle(Txt.s(R.string.modes_keyer_name_title))
                    .setView(in)
                    .setPositiveButton(Txt.s(R.string.common_ok), (d, w) -> {
                        // Blank or whitespace-only names are ignored and the old name is kept; the
                        // label updates at once rather than waiting for paint.
                        String n = in.getText().toString().trim();
                        if (!n.isEmpty()) { k.setName(slot, n); name.setText(n); }
                    })
                    .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
        });

        LinearLayout ctl = new LinearLayout(c);
        ctl.setBaselineAligned(false);
        record[slot] = Neo.button(c, Txt.s(R.string.modes_keyer_record), "rec", -43928);
        TextView play = Neo.button(c, Txt.s(R.string.modes_keyer_listen), "volume", -15084545);
        TextView send = Neo.button(c, Txt.s(R.string.common_send), "send", -13899142);
        ident[slot] = Neo.button(c, "", null, -5206785);
        for (TextView b : new TextView[]{record[slot], play, send, ident[slot]}) {
            b.setTextSize(13);
            Neo.fit(b);
            // Equal weights give the four buttons equal width in the row.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            lp.setMargins((int) (2 * dp), (int) (6 * dp), (int) (2 * dp), 0);
            ctl.addView(b, lp);
        }
        row.addView(ctl);
        LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cardLp.bottomMargin = padY;
        col.addView(row, cardLp);

        record[slot].setOnClickListener(v -> {
            // Tapping the slot that is recording stops it.
            if (k.recordingSlot() == slot) { k.stop(); return; }
            if (k.recordingSlot() >= 0) return; // one at a time
            // The callback is posted through the main-thread handler, so the repaint runs on the
            // UI thread whatever thread calls it; a non-null return is an error message.
            String err = k.start(slot, () -> h.post(paint[0]));
            if (err != null) Toast.makeText(c, err, Toast.LENGTH_LONG).show();
            // Repaints even after an error, so the button label shows whether recording really
            // started.
            paint[0].run();
        });
        play.setOnClickListener(v -> {
            // Previews only when the slot holds audio; otherwise a toast says there is nothing.
            if (k.has(slot)) k.preview(slot);
            else Toast.makeText(c, Txt.s(R.string.modes_keyer_nothing),
                    Toast.LENGTH_SHORT).show();
        });
        send.setOnClickListener(v -> {
            // A null result counts as success, and the toast then names the slot being sent.
            String err = svc.sendKeyer(slot);
            Toast.makeText(c, err != null ? err
                    : Txt.s(R.string.modes_keyer_sending, k.name(slot)),
                    Toast.LENGTH_SHORT).show();
        });
        ident[slot].setOnClickListener(v -> {
            k.setAddId(slot, !k.addId(slot));
            paint[0].run();
        });
        }

        col.addView(Neo.sheetSection(c, Txt.s(R.string.modes_keyer_id_section)));
        // Countdown to the next station ID, refreshed every second.
        TextView timer = Neo.text(c, "", -7345665, 22, Neo.display(c));
        timer.setGravity(Gravity.CENTER);
        col.addView(timer);
        col.addView(Neo.sheetHint(c, Txt.s(R.string.modes_keyer_id_hint)));

        TextView ack = Neo.button(c, Txt.s(R.string.modes_keyer_identified), "check", -13899142);
        col.addView(ack);
        // Repaints at once so the countdown updates without waiting for the next tick.
        ack.setOnClickListener(v -> { svc.markIdentified(); paint[0].run(); });

        paint[0] = () -> {
            for (int i = 0; i < 3; i++) {
                // A recording slot shows Stop and a recording note; others show their length in
                // seconds, or the empty note.
                boolean rec = k.recordingSlot() == i;
                record[i].setText(Txt.s(rec ? R.string.common_stop
                        : R.string.modes_keyer_record));
                // For example, lengthMs 2350 is passed on as 2.35 with one decimal.
                info[i].setText(rec ? Txt.s(R.string.modes_keyer_recording)
                        : k.has(i)
                        ? Txt.s(R.string.modes_keyer_length,
                                Txt.decimal(k.lengthMs(i) / 1000.0, 1))
                        : Txt.s(R.string.modes_keyer_empty));
                ident[i].setText(Txt.s(k.addId(i)
                        ? R.string.modes_keyer_id_on : R.string.modes_keyer_id_off));
            }
            // Long.MAX_VALUE means no ID is pending. A positive value counts down as m:ss, e.g.
            // 125,000 ms gives 2:05, and zero or less shows the due-now text.
            long due = svc.idDueInMs();
            timer.setText(due == Long.MAX_VALUE ? Txt.s(R.string.modes_keyer_timer_idle)
                    : due > 0 ? Txt.s(R.string.modes_keyer_timer_due,
                            String.format(Locale.US, "%d:%02d",
                                    due / 60_000, (due / 1000) % 60))
                    : Txt.s(R.string.modes_keyer_timer_now));
            // The colour has three states as well: idle, more than a minute left, and the last
            // minute or overdue.
            timer.setTextColor(due == Long.MAX_VALUE ? -7494984
                    : due > 60_000 ? -7345665 : -13461);
        };
        Runnable tick = new Runnable() {
            // Repaints, then schedules itself again one second later, until it is removed.
            @Override public void run() { paint[0].run(); h.postDelayed(this, 1000); }
        };
        h.post(tick);

        // Closing the sheet stops the ticking and any recording in progress.
        Neo.showSheet(c, col).setOnDismissListener(d -> {
            // Without this the tick would keep rescheduling itself after the sheet closes.
            h.removeCallbacks(tick);
            // A recording started here does not outlive the sheet.
            if (k.recordingSlot() >= 0) k.stop();
        });
    }
}
