/*
 * Builds a panel that stays hidden until update() finds an active satellite mode in the service's
 * state, then fills a headline and a detail line from that state. Before a pass it shows the
 * countdown to the start, the start time, the peak elevation, the length and the follow setting.
 * During a pass it shows elevation and compass bearing, the receive frequency and its offset, the
 * time left, the range and, in mode 1, a transmit line. The owner must call update() repeatedly
 * for the text and visibility to stay current.
 */
package com.zalbemex.radio.ui;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.solravio.Maidenhead;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.repeaters.GeoUtil;

import java.util.Date;
import java.util.Locale;

// Java class: "PassCard" is a custom "card" (container panel) that shows
// live satellite / ISS pass information: where the satellite is, when its
// next pass happens, and which frequencies to use. It keeps its own
// "show me / hide me" logic: it asks the RadioService whether a satellite
// mode is active and only shows itself then. The mode screen drives it
// with update().
final class PassCard extends LinearLayout {
    /**
     * Set only through ModeScreen.set in update(); the constructor leaves both empty.
     */
    private final TextView title, detail;

    PassCard(Context c) {
        super(c);
        // d scales dp sizes to pixels; each product is truncated by the int cast.
        float d = Theme.dp(c);
        setOrientation(VERTICAL);
        // Hidden until the radio is actually in a satellite mode (see update()).
        setVisibility(GONE);
        setBackground(Neo.outline(c, -5206785, 20, 12, 1));
        int p = (int) (12 * d);
        setPadding(p, (int) (8 * d), p, (int) (8 * d));
        title = Neo.text(c, "", -3558401, 15, Neo.ui(c));
        addView(title);
        detail = Neo.text(c, "", -3153682, 13, Neo.uiMedium(c));
        detail.setPadding(0, (int) (2 * d), 0, 0);
        addView(detail);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = (int) (8 * d);
        setLayoutParams(lp);
    }

    /** Refresh from the live satellite state. Only shown while in a satellite/ISS mode. */
    void update(RadioService svc) {
        RadioService.SatState s = svc.satState();
        // A null state or mode 0 hides the card; any non-zero mode counts as live.
        boolean live = s != null && s.mode != 0; // still present while waiting
        // Only change the visibility when it really changes.
        if ((getVisibility() == VISIBLE) != live) setVisibility(live ? VISIBLE : GONE);
        // A hidden card keeps its old text, so the next live update must rewrite both lines.
        if (!live) return;
        long now = System.currentTimeMillis();
        // The follow-all wording is chosen only when the service's ISS repeat setting equals the
        // current mode; it ends both detail variants.
        boolean followAll = svc.issRepeat() == s.mode;
        String print = Txt.s(followAll ? R.string.modes_pass_follow_all : R.string.modes_pass_follow_one);
        String t, dt; // t = headline, dt = smaller detail line
        // With no look angles yet, the card shows the pre-pass countdown even if waiting is false.
        if (s.waiting || s.look == null) {
            // BEFORE AOS
            long toAos = Math.max(0, s.aos - now) / 1000;
            t = toAos >= 3600
                    ? Txt.s(R.string.modes_pass_in_hours, (int) (toAos / 3600), (int) (toAos % 3600 / 60))
                    : Txt.s(R.string.modes_pass_in_minutes, (int) (toAos / 60), (int) (toAos % 60));
            String when = Txt.dates("EEE HH:mm", "EEEHHmm").format(new Date(s.aos));
            t = Txt.s(R.string.modes_pass_next, when, t);
            // Adding 30000 ms before the integer division rounds to the nearest minute: 570000 ms
            // becomes 600000 / 60000 = 10, while 540000 ms gives 9.
            String dur = String.valueOf((s.los - s.aos + 30000) / 60000);
            dt = Txt.s(R.string.modes_pass_next_detail, String.format(Locale.US, "%.0f", s.maxEl), dur, print);
        } else {
            // DURING THE PASS
            boolean up = s.look.el >= 0;
            long toLos = Math.max(0, s.los - now) / 1000;
            t = up ? Txt.s(R.string.modes_pass_up, String.format(Locale.US, "%.0f", s.look.el), Maidenhead.compass(s.look.az)) : Txt.s(R.string.modes_pass_rising);
            // Time to LOS as m:ss, so 125 s gives "2:05".
            String rx = Txt.freqMhz(s.rxHz, 4), untilLos = String.format(Locale.US, "%d:%02d", toLos / 60, toLos % 60);
            // Offset is receive minus nominal in kHz: 145803000 minus 145800000 Hz gives 3.0,
            // shown signed with one decimal; range is converted from km to metres before
            // formatting.
            dt = Txt.s(up ? R.string.modes_pass_listening_sets : R.string.modes_pass_listening_ends, rx, Txt.signed((s.rxHz - s.nominalHz) / 1000.0, 1), untilLos, GeoUtil.dist(s.look.rangeKm * 1000));
            // The transmit line appears only in mode 1 and only when the state is not listen-only.
            if (s.mode == 1 && !s.listenOnly)
                dt += "\n" + Txt.s(R.string.modes_pass_talk, Txt.freqMhz(s.txHz, 4));
            dt += "\n" + print;
        }
        ModeScreen.set(title, t);
        ModeScreen.set(detail, dt);
    }
}
