/*
 * Shows the live state of the service's parrot and lets the user stop it. The constructor builds a
 * headline and two stat boxes once, and each refresh call rereads the Parrot object to rewrite the
 * subtitle, headline text and colour, the repeat count and the last-heard time. stillRunning
 * follows parrot.enabled(), and the stop button switches the parrot off through the service before
 * closing the screen.
 */
package com.zalbemex.radio.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalbemex.ChannelStore;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.solravio.Parrot;
import com.zalbemex.radio.i18n.Txt;

/**
 * Parrot status screen: shows whether the parrot is waiting, recording or replaying, how many
 * transmissions it has repeated and when it last heard one, with a button to stop it.
 */
public final class ParrotScreen extends ModeScreen {

    private final Parrot parrot;
    private final TextView now, count, last;

    public ParrotScreen(Context c, RadioService s, Runnable onClose) {
        super(c, s, Txt.s(R.string.modes_parrot_title), "repeaters", 0xFFFFB020, onClose);
        // The Parrot instance is fetched once and kept, so refresh and stillRunning always read
        // this same object.
        parrot = s.parrot();
        ScrollView scroll = new ScrollView(c);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(14), dp(10), dp(14), dp(10));
        scroll.addView(col);

        now = Neo.text(c, "", 0xFFFFCB6B, 24, Neo.display(c));
        now.setGravity(Gravity.CENTER);
        now.setPadding(0, dp(18), 0, dp(6));
        col.addView(now);

        LinearLayout stats = new LinearLayout(c);
        stats.setPadding(0, dp(10), 0, dp(10));
        count = stat(stats, Txt.s(R.string.modes_parrot_stat_repeated));
        last = stat(stats, Txt.s(R.string.modes_parrot_stat_last));
        col.addView(stats);

        // idEveryMs() is divided by 60000 with integer division, so the hint shows whole minutes:
        // 600000 ms gives 10.
        col.addView(Neo.sheetHint(c, Txt.s(R.string.modes_parrot_hint,
                String.valueOf(26), String.valueOf(Parrot.idEveryMs() / 60000L))));

        content.addView(scroll);
        LinearLayout row = buttonRow();
        button(row, Txt.s(R.string.modes_parrot_stop), "stop", 0xFFFF5468, new View.OnClickListener() {
            // The result of setParrot(false) is shown as a toast before the screen closes.
            public void onClick(View v) { toast(s.setParrot(false)); close(); }
        });
    }

    /**
     * Adds an equal-width card with a large value above a small label, and returns only the value
     * view. That view shows "0" until refresh fills it.
     */
    private TextView stat(LinearLayout row, String label) {
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackground(Neo.card(c, 0x2919D3FF, 10));
        box.setPadding(dp(4), dp(10), dp(4), dp(10));
        TextView v = Neo.text(c, "0", 0xFFE2EDF7, 24, Neo.display(c));
        v.setGravity(Gravity.CENTER);
        TextView l = Neo.text(c, label, 0xFF6F849A, 11, Neo.ui(c));
        l.setGravity(Gravity.CENTER);
        Neo.tracking(l, .08f);
        box.addView(v);
        box.addView(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.setMargins(dp(3), 0, dp(3), 0);
        row.addView(box, lp);
        return v;
    }

    @Override protected boolean stillRunning() { return parrot.enabled(); }

    /**
     * The subtitle names the channel's number and name when current() returns one, and falls back
     * to generic text when it returns null.
     */
    @Override protected void refresh() {
        ChannelStore.Channel ch = svc.current();
        setSubtitle(ch != null ? Txt.s(R.string.modes_parrot_on_channel,
                String.valueOf(ch.number), ch.name) : Txt.s(R.string.modes_parrot_on_this));
        set(now, Txt.s(parrot.playing() ? R.string.modes_parrot_replaying
                : parrot.recording() ? R.string.modes_parrot_recording : R.string.modes_parrot_waiting));
        // Playing outranks recording, which outranks waiting, for both the text and the colour, so
        // the two always agree. The last-heard box shows a dash until lastHeardMs is above zero.
        color(now, parrot.playing() ? 0xFFFF5468
                : parrot.recording() ? 0xFF7CF5AE : 0xFFFFCB6B);
        set(count, String.valueOf(parrot.played()));
        set(last, parrot.lastHeardMs() > 0 ? since(parrot.lastHeardMs()) : "—");
    }
}
