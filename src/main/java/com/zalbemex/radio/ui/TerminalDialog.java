/*
 * Builds the packet terminal sheet over the engine's AX.25 connected-mode session: the station and
 * path to call (kept as termCall/termVia in the "packet" prefs, which the packet finder also
 * fills), connect/disconnect, whether others may connect to us, the transcript and a send line.
 * The engine keeps the transcript and link state; the sheet polls them once a second while it is
 * shown, since the session has no listener of its own. It does nothing without a packet engine.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.PacketEngine;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.pkt.Ax25Session;

/** The packet terminal: call a station, talk to it line by line, hang up. */
public final class TerminalDialog {

    private TerminalDialog() {}

    /**
     * Returns at once, with no sheet, when the service has no packet engine. Otherwise it builds
     * the form, wires the buttons to one shared refresh, shows the sheet and starts the one-second
     * poll.
     */
    public static void show(Context c, RadioService svc) {
        PacketEngine pe = svc.packet();
        if (pe == null) return;
        float d = Theme.dp(c);
        SharedPreferences pf = c.getSharedPreferences("packet", Context.MODE_PRIVATE);

        LinearLayout col = Neo.sheetBody(c, Txt.s(R.string.modes_term_title), "radio");
        TextView status = Neo.label(c, pe.terminalState(), 0xFF00E5FF, 14f, true);
        col.addView(status);
        col.addView(Neo.sheetHint(c, Txt.s(R.string.modes_term_hint)));

        LinearLayout target = new LinearLayout(c);
        target.setBaselineAligned(false);
        // Both fields start from the last target saved in the "packet" prefs, or empty when none
        // was saved.
        EditText call = field(c, Txt.s(R.string.modes_term_call), pf.getString("termCall", ""));
        EditText via = field(c, Txt.s(R.string.modes_term_via), pf.getString("termVia", ""));
        target.addView(call, new LinearLayout.LayoutParams(0, -2, 1));
        target.addView(via, new LinearLayout.LayoutParams(0, -2, 1));
        col.addView(target);

        LinearLayout buttons = new LinearLayout(c);
        buttons.setBaselineAligned(false);
        // The two toggle buttons are made with empty text, because only refresh knows whether the
        // link is up and whether connections are accepted.
        TextView link = Neo.button(c, "", null, 0xFF2BEA7A);
        TextView accept = Neo.button(c, "", null, 0xFF19D3FF);
        for (TextView b : new TextView[]{link, accept}) {
            b.setTextSize(14f);
            Neo.fit(b, true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
            lp.setMargins((int) (3 * d), (int) (6 * d), (int) (3 * d), 0);
            buttons.addView(b, lp);
        }
        col.addView(buttons);

        TextView panel = Neo.text(c, "", 0xFFCFE8D8, 14f, Neo.mono(c));
        panel.setBackground(Neo.rowCard(c));
        int pad = (int) (10 * d);
        panel.setPadding(pad, (int) (8 * d), pad, (int) (8 * d));
        panel.setMinHeight((int) (220 * d));
        panel.setTextIsSelectable(true);
        LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, -2);
        plp.topMargin = (int) (8 * d);
        col.addView(panel, plp);

        LinearLayout entry = new LinearLayout(c);
        entry.setBaselineAligned(false);
        EditText input = field(c, Txt.s(R.string.modes_term_input_hint), "");
        input.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        TextView send = Neo.button(c, Txt.s(R.string.common_send), null, 0xFFFFB020);
        Neo.fit(send, true);
        entry.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
        entry.addView(send, new LinearLayout.LayoutParams((int) (90 * d), -1));
        col.addView(entry);

        // Reads all its state from the engine, so it can run at any time. The link counts as up
        // when a session exists in any state but DISCONNECTED, and the pending count is added to
        // the status only when above zero. For example, 3 pending gives the engine's state, a
        // middle dot, then the plural text for 3.
        Runnable refresh = () -> {
            Ax25Session s = pe.terminal();
            boolean up = s != null && s.state() != Ax25Session.State.DISCONNECTED;
            int pending = s == null ? 0 : s.pending();
            status.setText(pending > 0 ? pe.terminalState() + " · "
                    + Txt.p(R.plurals.modes_term_state_pending, pending, pending) : pe.terminalState());
            link.setText(Txt.s(up ? R.string.modes_term_disconnect : R.string.modes_term_connect));
            accept.setText(Txt.s(pe.acceptConnections() ? R.string.modes_term_refuse : R.string.modes_term_accept));
            Neo.pillStyle(accept, pe.acceptConnections(), 0xFF19D3FF);
            String t = pe.transcriptText();
            // Shows only the newest 6000 characters. A 6500-character transcript drops its first
            // 500.
            if (t.length() > 6000) t = t.substring(t.length() - 6000);
            panel.setText(t.isEmpty() ? Txt.s(R.string.modes_term_nothing) : t);
        };
        link.setOnClickListener(v -> {
            Ax25Session s = pe.terminal();
            // One button toggles the link: it hangs up a live or connecting session, and otherwise
            // dials the typed target.
            if (s != null && s.state() != Ax25Session.State.DISCONNECTED) {
                pe.terminalDisconnect();
            } else {
                // Uppercasing with Locale.US keeps the letter mapping the same whatever the device
                // language is.
                String to = call.getText().toString().trim().toUpperCase(java.util.Locale.US);
                String path = via.getText().toString().trim().toUpperCase(java.util.Locale.US);
                // The target is saved before the connect attempt, so it is kept even when the
                // engine refuses the call.
                pf.edit().putString("termCall", to).putString("termVia", path).apply();
                // terminalConnect returns the text to toast; the toast helper skips a null text.
                toast(c, pe.terminalConnect(to, path));
            }
            refresh.run();
        });
        accept.setOnClickListener(v -> {
            pe.setAcceptConnections(!pe.acceptConnections());
            refresh.run();
        });
        Runnable doSend = () -> {
            // The input is cleared only when the engine accepts the line, so refused text stays in
            // the field for another try.
            String refusal = pe.terminalSend(input.getText().toString());
            if (refusal != null) toast(c, refusal);
            else input.setText("");
            refresh.run();
        };
        send.setOnClickListener(v -> doSend.run());
        // Every editor action, not only Send, sends the line, and returning true consumes the
        // action.
        input.setOnEditorActionListener((v, a, k) -> { doSend.run(); return true; });

        refresh.run();
        AlertDialog dlg = Neo.showSheet(c, col);
        // The session has no listener: poll it while the sheet is open.
        Runnable poll = new Runnable() {
            public void run() {
                // The loop ends on the first tick after the sheet is gone. Until then it refreshes
                // and re-posts itself on the panel every 1000 ms.
                if (!dlg.isShowing()) return;
                refresh.run();
                panel.postDelayed(this, 1000);
            }
        };
        // The first poll waits a full second, since refresh already ran just before the sheet was
        // shown.
        panel.postDelayed(poll, 1000);
    }

    /**
     * A single-line field in the mono face that asks the keyboard for capitals and no suggestions,
     * suited to call signs and paths.
     */
    private static EditText field(Context c, String hint, String value) {
        EditText e = new EditText(c);
        e.setHint(hint);
        e.setText(value);
        e.setTextColor(0xFFE2EDF7);
        e.setHintTextColor(0xFF6F849A);
        e.setTypeface(Neo.mono(c));
        e.setSingleLine(true);
        e.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        return e;
    }

    private static void toast(Context c, String text) {
        // Ignores null, which is how the engine's calls report that there is nothing to say.
        if (text != null) Toast.makeText(c, text, Toast.LENGTH_SHORT).show();
    }
}
