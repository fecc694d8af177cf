/*
 * Shows a sheet for sending an emergency message, with the message text, an optional DMR contact
 * or talkgroup target, and a send button that must be held. Text and target persist in the
 * "emergency" shared preferences, so the next opening restores them. A main-thread Handler runs a
 * 100 ms tick while the button is held; the tick shows a countdown and calls svc.emergency once
 * the hold reaches HOLD_MS. The shared downAt value lets the touch listener and the tick agree
 * whether a hold is running, so releasing early sends nothing.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalbemex.ChannelStore;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.Restricted;
import com.zalbemex.radio.i18n.Txt;

import java.util.List;

/**
 * The emergency message sheet. Sending means holding the button for
 * {@link #HOLD_MS}; releasing early (or a cancelled touch) sends nothing.
 */
public final class EmergencyDialog {
    /** How long to hold the button before the distress text is actually sent. */
    static final long HOLD_MS = 2000;

    private EmergencyDialog() {}

    public static void show(final Context ctx, final RadioService svc) {
        // Refuse if the profile doesn't allow emergency mode.
        if (svc != null && !svc.modeAllowed("emergency")) {
            android.widget.Toast.makeText(ctx,
                Restricted.refused(), android.widget.Toast.LENGTH_SHORT).show();
            return;
        }
        if (svc == null) return;
        // Density factor; the dp sizes below are multiplied by it and cast to pixels.
        final float d = Theme.dp(ctx);
        final SharedPreferences prefs = ctx.getSharedPreferences("emergency", Context.MODE_PRIVATE);

        LinearLayout box = Neo.sheetBody(ctx, Txt.s(R.string.intercom_emergency_title), "alert");
        box.addView(Neo.sheetHint(ctx, Txt.s(R.string.intercom_emergency_hint)));

        final ChannelStore.Channel ch = svc.current();
        // The hint depends on the current channel: none, digital, or analog with or without a
        // callsign set; its colour is cyan only for a digital channel and amber otherwise.
        TextView how = Neo.label(ctx, ch == null ? Txt.s(R.string.intercom_emergency_no_channel)
                : ch.isDigital() ? Txt.s(R.string.intercom_emergency_how_dmr, ch.name)
                : Txt.s(svc.packet() != null && svc.packet().callsignSet()
                        ? R.string.intercom_emergency_how_analog : R.string.intercom_emergency_how_analog_no_call, ch.name),
                ch != null && ch.isDigital() ? 0xFF19D3FF : 0xFFFFB020, 14, true);
        how.setPadding(0, (int)(8 * d), 0, 0);
        box.addView(how);

        // The alert text, in a row card.
        box.addView(Neo.sheetSection(ctx, Txt.s(R.string.intercom_emergency_message)));
        final EditText text = new EditText(ctx);
        // Restores the last sent text, or "Need help" the first time.
        text.setText(prefs.getString("text", "Need help"));
        text.setSingleLine(true);
        text.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        text.setTextSize(17);
        text.setTextColor(0xFFE2EDF7);
        text.setHintTextColor(0xFF6F849A);
        text.setTypeface(Neo.uiSemi(ctx));
        text.setHint(Txt.s(R.string.intercom_emergency_message_hint));
        text.setBackground(Neo.rowCard(ctx));
        text.setPadding((int)(12 * d), (int)(10 * d), (int)(12 * d), (int)(10 * d));
        box.addView(text);

        // DMR delivery target (contact or talkgroup picker), shown only on DMR profiles.
        final View toHead = Neo.sheetSection(ctx, Txt.s(R.string.intercom_emergency_dmr_to));
        box.addView(toHead);
        final TextView toView = Neo.label(ctx, recipient(prefs), 0xFFE2EDF7, 16, true);
        toView.setBackground(Neo.rowCard(ctx));
        toView.setPadding((int)(12 * d), (int)(12 * d), (int)(12 * d), (int)(12 * d));
        box.addView(toView);
        // On non-DMR profiles the target row is hidden, but the saved target is still read from
        // prefs and passed to emergency.
        if (!svc.profile().dmr()) { toHead.setVisibility(View.GONE); toView.setVisibility(View.GONE); }
        toView.setOnClickListener(v -> {
            List<ChannelStore.Contact> all = svc.store().contacts();
            // With no contacts stored, a toast explains and no picker opens.
            if (all.isEmpty()) {
                android.widget.Toast.makeText(ctx,
                    Txt.s(R.string.intercom_emergency_no_contacts_toast), android.widget.Toast.LENGTH_LONG).show();
                return;
            }
            String[] names = new String[all.size()];
            for (int i = 0; i < all.size(); i++) {
                ChannelStore.Contact c = all.get(i);
                // Contacts of type 1 use the talkgroup wording; all others show name · number.
                names[i] = c.type == 1
                    ? Txt.s(R.string.intercom_emergency_tg_item, c.name, c.number) : c.name + "  ·  " + c.number;
            }
            new AlertDialog.Builder(ctx)
                .setTitle(Txt.s(R.string.intercom_emergency_to_title))
                .setItems(names, (di, which) -> {
                    ChannelStore.Contact c = all.get(which);
                    // The pick is saved at once and the row is redrawn from prefs, so the row and
                    // the later send read the same values.
                    prefs.edit().putInt("to", c.number).putInt("toType", c.type)
                        .putString("toName", c.name).apply();
                    toView.setText(recipient(prefs));
                }).show();
        });

        // Deliberate send: press and hold; the button counts down during the hold.
        final TextView send = Neo.button(ctx, Txt.s(R.string.intercom_emergency_hold_to_send), "alert", 0xFFFF5468);
        send.setTextSize(18);
        send.setGravity(android.view.Gravity.CENTER);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int)(64 * d));
        sl.topMargin = (int)(18 * d);
        box.addView(send, sl);
        final TextView result = Neo.sheetHint(ctx, Txt.s(R.string.intercom_emergency_hold_hint));
        box.addView(result);

        // The sheet is shown first; the hold timer and touch handling below are wired to views
        // already in it.
        Neo.showSheet(ctx, box);

        // Hold timer: ticks every 100 ms while the button is held.
        final Handler h = new Handler(Looper.getMainLooper());
        // One-element array so both lambdas can change it; 0 means no hold is running.
        final long[] downAt = {0};
        final Runnable tick = new Runnable() {
            @Override public void run() {
                // A release sets downAt to 0, so any pending tick stops here without its callback
                // having to be removed.
                if (downAt[0] == 0) return; // released
                long held = System.currentTimeMillis() - downAt[0];
                if (held >= HOLD_MS) {
                    // Cleared before sending so the following ACTION_UP skips its not-sent branch
                    // and the result text stays.
                    downAt[0] = 0;
                    // The text is saved before the send, so it is kept even if the send reports
                    // failure.
                    prefs.edit().putString("text", text.getText().toString()).apply();
                    // With no target picked, the defaults 0, 0 and "" are passed.
                    RadioService.Sos r = svc.emergency(text.getText().toString(),
                            prefs.getInt("to", 0), prefs.getInt("toType", 0),
                            prefs.getString("toName", ""));
                    send.setText(r.sent ? Txt.s(R.string.intercom_emergency_send_again)
                            : Txt.s(R.string.intercom_emergency_hold_to_send));
                    result.setText(r.text);
                    result.setTextColor(r.sent ? 0xFF2BEA7A : 0xFFFFB020);
                } else {
                    long left = HOLD_MS - held;
                    // Whole seconds left, rounded up: held 300 ms leaves 1700, shown as 2; held
                    // 1500 leaves 500, shown as 1.
                    send.setText(Txt.s(R.string.intercom_emergency_keep_holding, (int)(left / 1000 + 1)));
                    h.postDelayed(this, 100);
                }
            }
        };
        send.setOnTouchListener((v, ev) -> {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downAt[0] = System.currentTimeMillis();
                    h.post(tick);
                    v.setPressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    // Only a hold still counting is reported as not sent; after a send downAt is
                    // already 0.
                    if (downAt[0] != 0) {
                        downAt[0] = 0;
                        send.setText(Txt.s(R.string.intercom_emergency_hold_to_send));
                        result.setText(Txt.s(R.string.intercom_emergency_not_sent));
                        result.setTextColor(0xFF8DA2B8);
                    }
                    break;
                default: break;
            }
            // Consuming every event keeps the view's own click handling from running, so only a
            // full hold sends.
            return true;
        });
    }

    /** The recipient line for the picker row, from the saved delivery target. */
    private static String recipient(SharedPreferences prefs) {
        // A saved number of 0 or below, including nothing saved, shows the choose prompt; type 1
        // uses the talkgroup wording, and any other type shows name · number followed by an arrow.
        int to = prefs.getInt("to", 0);
        if (to <= 0) return Txt.s(R.string.intercom_emergency_choose);
        return prefs.getInt("toType", 0) == 1
            ? Txt.s(R.string.intercom_emergency_recipient_tg, prefs.getString("toName", ""), to)
            : prefs.getString("toName", "") + "  ·  " + to + "  ›";
    }
}
