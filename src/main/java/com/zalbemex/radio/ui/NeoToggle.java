/*
 * Turns the NeonToggle tile into a glyph-over-label tile drawn in one accent colour. The parent
 * constructor is handed an empty emoji and the Theme.SOFTSQ palette, and it calls setOn before
 * this class has built its glyph, so the override skips its styling until the constructor's own
 * closing setOn(false). From then on each setOn lets the parent set its palette background and
 * then replaces it with a fresh accent-tinted drawable, while large and compact only resize glyph,
 * text and padding.
 */
package com.zalbemex.radio.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;

/**
 * Accent tile: an icon glyph above a one-line label, outlined in the accent colour. ON uses a stronger
 * fill, a heavier fully-opaque border and white text and glyph; OFF uses a faint fill and a translucent
 * border with accent-coloured text and glyph.
 */
public class NeoToggle extends NeonToggle {
    private int accent;
    private Neo.IconDrawable icon; // the accent glyph above the label (colour swapped ON/OFF)

    public NeoToggle(Context c, String emoji, String label, int accent) {
        super(c, "", label, Theme.SOFTSQ);
        this.accent = accent;
        setText(label); // just the name below the glyph
        // The parent asks for two lines; one is enough now that the glyph is a compound drawable.
        setLines(1);
        setTextSize(12);
        setTypeface(Neo.ui(c));
        Neo.tracking(this, 0.10f);
        setGravity(Gravity.CENTER);
        icon = new Neo.IconDrawable(emoji, accent);
        final int dp = Theme.dp(c, 21);
        icon.setBounds(0, 0, dp, dp);
        setCompoundDrawables(null, icon, null, null);
        setCompoundDrawablePadding(Theme.dp(c, 3));
        setPadding(Theme.dp(c, 2), Theme.dp(c, 6), Theme.dp(c, 2), Theme.dp(c, 6));
        setOn(false);
    }

    /** Larger glyph, text and padding. */
    public void large() {
        Context c = getContext();
        setTextSize(14.5f);
        int dp = Theme.dp(c, 27);
        // After the bounds change the drawable is passed again so the TextView lays out at the new
        // size; compact does the same.
        icon.setBounds(0, 0, dp, dp);
        setCompoundDrawables(null, icon, null, null);
        setCompoundDrawablePadding(Theme.dp(c, 5));
        setPadding(Theme.dp(c, 4), Theme.dp(c, 8), Theme.dp(c, 4), Theme.dp(c, 8));
    }

    /** Smaller glyph, text and padding. */
    public void compact() {
        Context c = getContext();
        setTextSize(10.5f);
        int dp = Theme.dp(c, 17);
        icon.setBounds(0, 0, dp, dp);
        setCompoundDrawables(null, icon, null, null);
        setCompoundDrawablePadding(Theme.dp(c, 2));
        setPadding(Theme.dp(c, 2), Theme.dp(c, 3), Theme.dp(c, 2), Theme.dp(c, 3));
    }

    @Override public void setOn(boolean on) {
        super.setOn(on);
        if (icon == null) return; // called from the ctor before icon exists
        Context c = getContext();
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(Theme.dp(c, 16));
        // Fill goes nearly invisible when OFF so the accent outline + glyph dominate;
        // ON keeps a clearer fill so the now-full-opacity border reads bolder.
        gd.setColor(Neo.alpha(accent, on ? 0x40 : 0x12));
        int border = on ? Theme.dp(c, 2f) : Theme.dp(c, 1.5f);
        gd.setStroke(border, on ? accent : Neo.alpha(accent, 0xB0));
        setBackground(gd);
        // -1 is opaque white, so ON text and glyph sit white on the stronger fill.
        setTextColor(on ? -1 : accent);
        icon.setColor(on ? -1 : accent);
    }
}
