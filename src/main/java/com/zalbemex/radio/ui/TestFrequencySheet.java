/*
 * Shows a bottom sheet for editing a test frequency and hands the result back to a worker thread
 * that waits for it. `ask` posts `show` to the UI handler and waits on a one-count latch. `show`
 * builds the sheet and keeps the operator's edits in one-element arrays that the click lambdas
 * share. Use copies the seed, overlays the edits, and checks them with `TestFrequency.refusal`: a
 * refusal keeps the sheet open, while acceptance dismisses it and passes the copy to the callback.
 * Cancel passes null the same way, and that callback releases the waiting caller.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalbemex.ChannelStore;
import com.zalbemex.DeviceProfile;
import com.zalbemex.R;
import com.zalbemex.TestFrequency;
import com.zalbemex.radio.i18n.Txt;

import java.util.function.Consumer;

/**
 * The test-frequency editor as a modal bottom sheet.
 *
 * <p>{@code ask} takes the seed {@link Spec} and blocks until the operator confirms or
 * cancels, returning the edited {@link TestFrequency.Choice} or {@code null}. Input is
 * checked with {@link TestFrequency#refusal} before the sheet closes.</p>
 *
 * <p>Must be called off the UI thread; it blocks until the sheet resolves.</p>
 */
public final class TestFrequencySheet
{

  /** Everything the sheet needs to seed itself and to phrase its two directions. */
  public static final class Spec
  {
    /** The seed choice. */
    public TestFrequency.Choice start;
    /** The channel now live, for the "now …" line and the high-power note; may be null. */
    public ChannelStore.Channel now;
    /** Cancel button label. */
    public String cancel;
    /** true = transmit, false = receive. */
    public boolean transmit;
    /** Own DMR id, shown when transmitting. */
    public int ownId;
  }

  private TestFrequencySheet() {}

  /**
   * Show the sheet and wait for the operator.
   *
   * @return the edited test frequency, or {@code null} if cancelled.
   */
  public static TestFrequency.Choice ask(Context c, Handler ui, Spec spec)
      throws InterruptedException
  {
    // The UI-side callback counts the latch down once. If this ran on the UI thread, `await` would
    // park the very thread the posted `show` needs, so the sheet would never appear.
    java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
    // This is a one-element array because the lambda can only capture effectively final locals.
    // The callback writes it before `countDown`, and the latch makes that write visible after
    // `await` returns.
    final TestFrequency.Choice[] result = { null };
    ui.post(() -> show(c, spec, r -> { result[0] = r; done.countDown(); }));
    // An interrupt ends the wait with `InterruptedException`, and the result is never read.
    done.await();
    return result[0];
  }

  private static void show(Context c, Spec spec, Consumer<TestFrequency.Choice> cb)
  {
    TestFrequency.Choice start = spec.start;
    // The seed alone fixes DMR versus FM. That decides whether the target, CC and slot fields
    // exist and whether Use reads them back.
    boolean dmr = start.dmr;
    // Working copies the operator edits, discarded on cancel.
    boolean[] group = { start.group };

    LinearLayout col = Neo.sheetBody(c, Txt.s(R.string.testfreq_title), "vfo");

    String desc = Txt.s(spec.transmit ? R.string.testfreq_text_tx
                                      : R.string.testfreq_text_rx);
    col.addView(Neo.sheetHint(c, desc));
    // What is live right now.
    if (spec.now != null) {
      // A null or empty channel name falls back to the literal "VFO".
      String name = spec.now.name != null && !spec.now.name.isEmpty() ? spec.now.name : "VFO";
      // The direction picks which of the live channel's frequencies is shown, at five decimals.
      String f = Txt.freqMhz(spec.transmit ? spec.now.txFreq : spec.now.rxFreq, 5);
      String mode = spec.now.isDigital() ? "DMR" : "FM";
      col.addView(Neo.label(c, Txt.s(R.string.testfreq_now, name, f, mode),
          0xFFCFE0EE, 13.5f, false));
    }

    // ---- frequency -------------------------------------------------------------------------
    col.addView(Neo.sheetSection(c, Txt.s(R.string.testfreq_mhz)
        + (dmr ? " · DMR" : " · FM")));
    // A seed of zero or less shows an empty field. For example, 145500000 Hz becomes "145.50000",
    // and `Locale.US` keeps the dot separator whatever the device locale.
    String fs = start.hz > 0
        ? String.format(java.util.Locale.US, "%.5f", start.hz / 1e6) : "";
    EditText freq = field(c, fs, true, true);
    col.addView(freq, wrap());

    // ---- DMR target / CC / slot ------------------------------------------------------------
    EditText target = dmr ? field(c, start.target > 0 ? String.valueOf(start.target) : "",
                                  true, false) : null;
    // For FM, `cc` and `slot` (like `target`) stay null and are only touched inside `dmr`
    // branches.
    EditText cc = dmr ? field(c, String.valueOf(start.cc), true, false) : null;
    EditText slot = dmr ? field(c, String.valueOf(start.slot), true, false) : null;

    if (dmr) {
      TextView targetLabel = Neo.sheetSection(c, "");
      TextView ownLine = Neo.label(c, "", 0xFF8DA2B8, 12.5f, false);
      LinearLayout mode = new LinearLayout(c);
      mode.setOrientation(LinearLayout.HORIZONTAL);
      TextView gBtn = pill(c, Txt.s(spec.transmit ? R.string.testfreq_group
                                                  : R.string.testfreq_rx_group));
      TextView pBtn = pill(c, Txt.s(spec.transmit ? R.string.testfreq_private
                                                  : R.string.testfreq_rx_private));
      mode.addView(gBtn, new LinearLayout.LayoutParams(0, Theme.dp(c, 42), 1));
      LinearLayout.LayoutParams lp2 =
          new LinearLayout.LayoutParams(0, Theme.dp(c, 42), 1);
      lp2.leftMargin = Theme.dp(c, 8);
      mode.addView(pBtn, lp2);

      // Keep what was typed per mode, so flipping group/private doesn't retype it.
      String[] keep = { group[0] ? target.getText().toString() : "",
                        !group[0] ? target.getText().toString() : "" };

      // This reapplies the pill highlight, the target caption and the own-ID line from `group[0]`.
      // Every mode flip calls it.
      Runnable refresh = () -> {
        Neo.pillStyle(gBtn, group[0], 0xFF19D3FF);
        Neo.pillStyle(pBtn, !group[0], 0xFF19D3FF);
        targetLabel.setText(Txt.s(group[0] ? R.string.testfreq_target_tg
            : (spec.transmit ? R.string.testfreq_target_id_tx : R.string.testfreq_target_id_rx)));
        // The own-ID line shows when transmitting, and when receiving only in private mode.
        boolean showOwn = !spec.transmit && !group[0];
        ownLine.setText(spec.transmit ? Txt.s(R.string.testfreq_own_id, String.valueOf(spec.ownId))
            : (showOwn ? Txt.s(R.string.testfreq_own_id_rx) : ""));
        // `GONE` rather than `INVISIBLE`, so an empty own-ID line takes no space.
        ownLine.setVisibility(ownLine.getText().length() > 0 ? View.VISIBLE : View.GONE);
      };

      gBtn.setOnClickListener(v -> {
        // Without this early return, clicking the active pill would store the current text in the
        // other mode's `keep` slot.
        if (group[0]) return;
        keep[1] = target.getText().toString();
        group[0] = true;
        target.setText(keep[0]);
        refresh.run();
      });
      pBtn.setOnClickListener(v -> {
        if (!group[0]) return;
        keep[0] = target.getText().toString();
        group[0] = false;
        // Switching to private while receiving, with nothing kept and a positive own ID, prefills
        // that ID. For example, ownId 2620001 and an empty `keep[1]` gives "2620001".
        String next = keep[1].isEmpty() && !spec.transmit && spec.ownId > 0
            ? String.valueOf(spec.ownId) : keep[1];
        target.setText(next);
        refresh.run();
      });

      col.addView(Neo.sheetSection(c, "DMR"));
      col.addView(mode);
      col.addView(targetLabel);
      col.addView(target, wrap());
      col.addView(ownLine);
      col.addView(Neo.sheetSection(c, Txt.s(R.string.testfreq_cc)));
      col.addView(cc, wrap());
      col.addView(Neo.sheetSection(c, Txt.s(R.string.testfreq_slot)));
      col.addView(slot, wrap());
      // This first run sets the initial pill styles and labels, since no click has happened yet.
      refresh.run();
    }

    // ---- power (TX only) -------------------------------------------------------------------
    boolean[] high = { start.high };
    // The power row exists only for transmit. `high[0]` is still seeded from the start value, but
    // Use ignores it when receiving.
    if (spec.transmit) {
      col.addView(Neo.sheetSection(c, Txt.s(R.string.testfreq_power)));
      LinearLayout prow = new LinearLayout(c);
      prow.setOrientation(LinearLayout.HORIZONTAL);
      TextView lo = pill(c, Txt.s(R.string.testfreq_power_low));
      TextView hi = pill(c, Txt.s(R.string.testfreq_power_high));
      prow.addView(lo, new LinearLayout.LayoutParams(0, Theme.dp(c, 42), 1));
      LinearLayout.LayoutParams lp3 =
          new LinearLayout.LayoutParams(0, Theme.dp(c, 42), 1);
      lp3.leftMargin = Theme.dp(c, 8);
      prow.addView(hi, lp3);
      Runnable refresh = () -> {
        Neo.pillStyle(lo, !high[0], 0xFF19D3FF);
        Neo.pillStyle(hi, high[0], 0xFFFFB020);
      };
      // Dropping to low power needs no confirmation.
      lo.setOnClickListener(v -> { high[0] = false; refresh.run(); });
      hi.setOnClickListener(v -> {
        // High is already selected, so no confirmation dialog is opened.
        if (high[0]) return;
        // High power needs an explicit confirmation.
        new AlertDialog.Builder(c)
            .setTitle(Txt.s(R.string.testfreq_high_title))
            .setMessage(Txt.s(R.string.testfreq_high_text))
            .setPositiveButton(Txt.s(R.string.testfreq_high_yes), (d, w) -> {
              // Only the positive button sets high. The negative button or dismissing the dialog
              // leaves `high[0]` false.
              high[0] = true; refresh.run();
            })
            .setNegativeButton(Txt.s(R.string.common_cancel), null)
            .show();
      });
      col.addView(prow);
      refresh.run();
      // Note when the live channel was on high power.
      if (spec.now != null && spec.now.power == 1) {
        col.addView(Neo.label(c, Txt.s(R.string.testfreq_power_was_high),
            0xFF8DA2B8, 12.5f, false));
      }
    }

    if (spec.transmit) {
      TextView lic = Neo.label(c, Txt.s(R.string.testfreq_licence),
          0xFFFFCB6B, 13f, false);
      lic.setPadding(0, Theme.dp(c, 12), 0, 0);
      col.addView(lic);
    }

    TextView err = Neo.label(c, "", 0xFFFF5468, 13f, false);
    err.setPadding(0, Theme.dp(c, 8), 0, 0);
    err.setVisibility(View.GONE);
    col.addView(err);

    // This is a holder array because the button lambdas need the dialog before `showSheet` returns
    // it. It is filled at the end of `show`, before any click can fire.
    AlertDialog[] holder = new AlertDialog[1];
    TextView use = Neo.button(c, Txt.s(R.string.testfreq_use), "check",
        spec.transmit ? 0xFFFFB020 : 0xFF2BEA7A);
    use.setOnClickListener(v -> {
      // The copy carries over every field the sheet does not edit. For FM it also keeps the seed's
      // DMR fields unchanged.
      TestFrequency.Choice c2 = start.copy();
      // The raw text is parsed as typed; the field's key listener also admits commas.
      c2.hz = TestFrequency.parseMhz(freq.getText().toString());
      // A receive choice never comes back as high power.
      c2.high = spec.transmit && high[0];
      if (dmr) {
        c2.group = group[0];
        c2.target = TestFrequency.parseInt(target.getText().toString());
        c2.cc = TestFrequency.parseInt(cc.getText().toString());
        c2.slot = TestFrequency.parseInt(slot.getText().toString());
      }
      // The check gets the band test `DeviceProfile::inBands` and the detected bands text; null
      // means the edit is accepted.
      String refuse = TestFrequency.refusal(c2, DeviceProfile::inBands,
          DeviceProfile.detect().bandsText());
      if (refuse != null) {
        // A refused edit keeps the sheet open with the reason shown.
        err.setText(refuse);
        err.setVisibility(View.VISIBLE);
        return;
      }
      // The source is marked "typed" only when the result differs from the seed by
      // `TestFrequency.edited`; otherwise the seed's source stays.
      if (TestFrequency.edited(start, c2)) c2.source = "typed";
      // Dismiss first, then invoke the callback, which stores the result and releases the caller.
      holder[0].dismiss();
      cb.accept(c2);
    });
    LinearLayout.LayoutParams lpU = new LinearLayout.LayoutParams(-1, Theme.dp(c, 48));
    lpU.topMargin = Theme.dp(c, 12);
    col.addView(use, lpU);

    // Cancel hands back null.
    TextView cancel = Neo.button(c, spec.cancel, null, 0xFF19D3FF);
    cancel.setOnClickListener(v -> {
      holder[0].dismiss();
      cb.accept(null);
    });
    LinearLayout.LayoutParams lpC = new LinearLayout.LayoutParams(-1, Theme.dp(c, 48));
    lpC.topMargin = Theme.dp(c, 8);
    col.addView(cancel, lpC);

    holder[0] = Neo.showSheet(c, col);
    // The sheet is not cancelable because only Use and Cancel call the callback. A back-press or
    // outside-tap dismissal would leave `ask` waiting forever.
    holder[0].setCancelable(false);
  }

  /**
   * This is a single-line monospace input. `numeric` selects the number input class, and `decimal`
   * adds the decimal flag plus a key listener limited to digits, dot and comma.
   */
  private static EditText field(Context c, String text, boolean numeric, boolean decimal)
  {
    EditText e = new EditText(c);
    e.setTextColor(0xFFE2EDF7);
    e.setHintTextColor(0xFF6F849A);
    e.setTypeface(Neo.mono(c));
    e.setText(text);
    e.setBackground(Neo.rowCard(c));
    int p = Theme.dp(c, 10);
    e.setPadding(p, p, p, p);
    e.setSingleLine(true);
    int t = android.text.InputType.TYPE_CLASS_TEXT;
    if (numeric) t = android.text.InputType.TYPE_CLASS_NUMBER
        | (decimal ? android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL : 0);
    e.setInputType(t);
    if (decimal) e.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
    return e;
  }

  /**
   * This is a centered bold label with no background of its own. The refresh runnables give it its
   * selected or unselected look through `Neo.pillStyle`.
   */
  private static TextView pill(Context c, String text)
  {
    TextView b = Neo.label(c, text, 0xFF19D3FF, 13.5f, true);
    b.setGravity(Gravity.CENTER);
    return b;
  }

  /**
   * Full width, content height; each call makes a new params object, since views must not share
   * one.
   */
  private static LinearLayout.LayoutParams wrap()
  {
    return new LinearLayout.LayoutParams(-1, -2);
  }
}
