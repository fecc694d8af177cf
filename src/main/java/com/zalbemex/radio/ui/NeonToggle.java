/*
 * A clickable text tile showing its emoji above its label, whose on state only swaps the rounded
 * background between two fills from the four-colour palette; the text keeps the palette's text
 * colour throughout.
 */
package com.zalbemex.radio.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

/**
 * Toggle tile: emoji over a label, with a background that switches between on and off fills.
 */
public class NeonToggle extends TextView {
    private final String emoji;
    private final String label;
    private final int[] accent; // [onFill, offFill, stroke, text]
    private boolean on;

    public NeonToggle(Context c, String emoji, String label, int[] accent) {
        super(c);
        this.accent = accent;
        this.emoji = emoji;
        this.label = label;
        setText(emoji + "\n" + label);
        setGravity(android.view.Gravity.CENTER);
        setTextSize(13);
        setTypeface(Typeface.DEFAULT_BOLD);
        setIncludeFontPadding(false);
        setLineSpacing(0, 0.95f);
        setTextColor(accent[3]);
        setLines(2);
        setPadding(Theme.dp(c, 2), 0, Theme.dp(c, 2), 0);
        Neo.lang(this);
        setClickable(true);
        setFocusable(true);
        setOn(false);
    }

    /** Dress the tile in its on/off fill; the stroke is half-transparent when off. */
    public void setOn(boolean on) {
        this.on = on;
        Context c = getContext();
        // Masking with 0x80FFFFFF clears the top alpha bit, so an opaque stroke with alpha 0xFF
        // drops to 0x7F when off.
        setBackground(Theme.rounded(c, on ? accent[0] : accent[1], on ? accent[2] : (accent[2] & 0x80FFFFFF), 2, 20));
    }

    public boolean isOn() { return on; }
    public void toggle() { setOn(!on); }
    /**
     * Returns the label alone, without the emoji line.
     */
    public String labelText() { return label; }
}
