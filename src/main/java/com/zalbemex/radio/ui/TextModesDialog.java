/*
 * Builds the packet engine's text-mode sheet, where every control reads or changes engine state
 * directly. It does nothing if the service has no packet engine. Two buttons map to `TEXT_MODES`
 * entries 1 and 2, and a toggle starts or stops listening. The panel and status are pushed by the
 * engine through a text listener registered while the sheet is open. Each click changes the engine
 * and then runs `refresh`, which redraws the pills, toggle label and status from the engine's
 * current values. The listener is removed when the sheet is dismissed.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalbemex.PacketEngine;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.i18n.Txt;

/**
 * The packet engine's text modes as one sheet: transmit-mode pills, a listen toggle, the
 * received-text panel and a send line.
 */
public final class TextModesDialog
{

  private TextModesDialog() {}

  public static void show(Context c, RadioService svc)
  {
    PacketEngine pe = svc.packet();
    // Without a packet engine no sheet is shown.
    if (pe == null) return;
    // Display density; the dp values below are multiplied by it and truncated to whole pixels.
    float d = Theme.dp(c);

    LinearLayout col = Neo.sheetBody(c, Txt.s(R.string.modes_text_title), "radio");

    // Index -1 appends the note at the end; it is skipped when the device profile does not
    // qualify.
    com.zalbemex.radio.ui.TxAudibleNote.addTo(c, col, -1, svc, true);

    TextView status = Neo.label(c, pe.textStatus(), 0xFF00E5FF, 14f, true);
    col.addView(status);
    col.addView(Neo.sheetHint(c, Txt.s(R.string.modes_text_hint)));

    LinearLayout pills = new LinearLayout(c);
    pills.setBaselineAligned(false);
    TextView[] tb = new TextView[2];
    // Button i stands for mode i + 1, so entry 0 of `TEXT_MODES` gets no button; elsewhere the
    // sheet treats a listening mode of 0 as not listening.
    for (int i = 0; i < tb.length; i++) {
      int m = i + 1;
      tb[i] = Neo.button(c, PacketEngine.TEXT_MODES[m], null, 0xFF19D3FF);
      tb[i].setTextSize(14f);
      Neo.fit(tb[i], true);
      LinearLayout.LayoutParams lp =
          new LinearLayout.LayoutParams(0, -1, 1);
      lp.setMargins((int) (3 * d), (int) (6 * d), (int) (3 * d), 0);
      pills.addView(tb[i], lp);
    }
    // Listen toggle.
    TextView listen = Neo.button(c, "", null, 0xFF2BEA7A);
    listen.setTextSize(14f);
    Neo.fit(listen, true);
    LinearLayout.LayoutParams llp =
        new LinearLayout.LayoutParams(0, -1, 1);
    llp.setMargins((int) (3 * d), (int) (6 * d), (int) (3 * d), 0);
    pills.addView(listen, llp);
    col.addView(pills);

    TextView panel = Neo.text(c, "", 0xFFCFE8D8, 14f, Neo.mono(c));
    panel.setBackground(Neo.rowCard(c));
    int pad = (int) (10 * d);
    panel.setPadding(pad, (int) (8 * d), pad, (int) (8 * d));
    // The minimum height keeps the panel tall even when it holds only the empty-text message.
    panel.setMinHeight((int) (220 * d));
    // Selectable so received text can be copied out.
    panel.setTextIsSelectable(true);
    LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-1, -2);
    plp.topMargin = (int) (8 * d);
    col.addView(panel, plp);

    LinearLayout entry = new LinearLayout(c);
    entry.setBaselineAligned(false);
    EditText input = new EditText(c);
    input.setHint(Txt.s(R.string.modes_text_input_hint));
    input.setTextColor(0xFFE2EDF7);
    input.setHintTextColor(0xFF6F849A);
    input.setTypeface(Neo.mono(c));
    input.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
    // Upper-case letters and no suggestions, so the keyboard does not rewrite the outgoing text.
    input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
        | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
        | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    input.setSingleLine(true);
    TextView send = Neo.button(c, Txt.s(R.string.common_send), null, 0xFFFFB020);
    TextView del = Neo.button(c, Txt.s(R.string.common_clear), null, 0xFFFF5468);
    Neo.fit(send, true);
    Neo.fit(del, true);
    entry.addView(input, new LinearLayout.LayoutParams(0, -2, 1));
    entry.addView(send, new LinearLayout.LayoutParams((int) (90 * d), -1));
    entry.addView(del, new LinearLayout.LayoutParams((int) (90 * d), -1));
    col.addView(entry);

    Runnable refresh = () -> {
      // The TX mode alone decides the highlight: pill i is active when `textTxMode()` equals i +
      // 1.
      int mode = pe.textTxMode();
      for (int i = 0; i < tb.length; i++)
        Neo.pillStyle(tb[i], mode == i + 1, 0xFF19D3FF);
      listen.setText(pe.textMode() > 0 ? Txt.s(R.string.modes_text_stop_listening)
                                       : Txt.s(R.string.modes_text_listen));
      status.setText(pe.textStatus());
    };
    for (int i = 0; i < tb.length; i++) {
      int m = i + 1;
      tb[i].setOnClickListener(v -> {
        // While listening a pick switches the listening mode; otherwise it sets the TX mode.
        if (pe.textMode() > 0) pe.setTextMode(m); else pe.setTextTxMode(m);
        refresh.run();
      });
    }
    listen.setOnClickListener(v -> {
      // Stop listening, or listen in the current TX mode.
      pe.setTextMode(pe.textMode() > 0 ? 0 : pe.textTxMode());
      refresh.run();
    });

    // Each callback replaces the whole panel and status with what the engine sends, rather than
    // appending.
    pe.setTextListener((text, stat) -> {
      // Show only the last 6000 characters.
      if (text.length() > 6000)
        text = text.substring(text.length() - 6000);
      panel.setText(text.isEmpty() ? Txt.s(R.string.modes_text_nothing) : text);
      status.setText(stat);
    });

    Runnable doSend = () -> {
      // A non-null return is a refusal message. The input is then kept, so the operator can edit
      // and retry; it is cleared only on success.
      String refusal = pe.textSend(input.getText().toString());
      if (refusal != null) {
        android.widget.Toast.makeText(c, refusal, android.widget.Toast.LENGTH_SHORT)
            .show();
        return;
      }
      input.setText("");
    };
    send.setOnClickListener(v -> doSend.run());
    // Any editor action, including the Send key, sends, and returning true consumes the action.
    input.setOnEditorActionListener((v, a, k) -> { doSend.run(); return true; });
    com.zalbemex.radio.ui.ClearConfirm.gate(del, svc, "textmodes");
    // Clearing goes through a confirmation under the same "textmodes" key passed to `gate`, with
    // `pe::textClear` as the confirmed action.
    del.setOnClickListener(v -> com.zalbemex.radio.ui.ClearConfirm.ask(
        c, svc, "textmodes", Txt.s(R.string.modes_text_clear_ask),
        "", Txt.s(R.string.common_clear), true, pe::textClear));

    // This first run fills the pills, toggle label and status before the sheet is shown.
    refresh.run();

    // Clearing the listener on dismiss stops the engine from writing into the panel and status of
    // a closed sheet.
    AlertDialog dlg = Neo.showSheet(c, col);
    // Detach the text listener when the sheet closes.
    dlg.setOnDismissListener(dd -> pe.setTextListener(null));
  }
}
