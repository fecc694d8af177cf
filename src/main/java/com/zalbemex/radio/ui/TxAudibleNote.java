/*
 * Decides whether a sheet shows a warning hint that transmitted app audio is audible over the air,
 * and adds that hint to a sheet layout.
 */
package com.zalbemex.radio.ui;

import android.view.ViewGroup;
import android.widget.TextView;

import com.zalbemex.DeviceProfile;

/**
 * Hint for sheets whose mode transmits app audio, on verified profiles where that audio is
 * audible over the air and transmitting is not blocked.
 */
public final class TxAudibleNote
{
  private TxAudibleNote() {}

  public static boolean shows(DeviceProfile p, boolean selfTransmitting)
  {
    // All five must hold; a null profile means the note never shows.
    return p != null && p.appTxAudible && p.verified && !p.txBlocked && selfTransmitting;
  }

  /**
   * Adds the note at {@code index} (at the end when negative) and returns it, or null when
   * it does not apply.
   */
  public static TextView addTo(android.content.Context c, ViewGroup col, int index,
      com.zalbemex.RadioService svc, boolean selfTransmitting)
  {
    if (svc == null || !shows(svc.profile(), selfTransmitting)) return null;
    TextView n = Neo.sheetHint(c, com.zalbemex.radio.i18n.Txt.s(com.zalbemex.R.string.packet_tx_audible_note));
    n.setTextColor(0xFFFFB020);
    // A negative index appends, while any other index inserts at that position.
    if (index < 0) col.addView(n); else col.addView(n, index);
    return n;
  }
}
