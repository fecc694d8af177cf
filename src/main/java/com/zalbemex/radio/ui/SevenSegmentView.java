/*
 * Draws a non-negative number as two or more neon seven-segment digits. onMeasure and onDraw both
 * use as many digits as the value has, and two when it has one. onDraw zero-pads the text and
 * gives each digit an equal cell; drawDigit places seven hexagonal segments inside that cell, and
 * seg draws a lit segment twice, as a blurred glow and then a solid fill, or an unlit one in a dim
 * ghost colour. setColor and setValue change the shared paints or value and call invalidate to
 * redraw.
 */
package com.zalbemex.radio.ui;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Neon seven-segment readout of a number of two or more digits. */
public class SevenSegmentView extends View {
    // Order: a top, b top-right, c bottom-right, d bottom, e bottom-left, f top-left, g middle.
    private static final int[][] DIGITS = new int[][] {
        {1,1,1,1,1,1,0}, {0,1,1,0,0,0,0}, {1,1,0,1,1,0,1}, {1,1,1,1,0,0,1},
        {0,1,1,0,0,1,1}, {1,0,1,1,0,1,1}, {1,0,1,1,1,1,1}, {1,1,1,0,0,0,0},
        {1,1,1,1,1,1,1}, {1,1,1,1,0,1,1}
    };

    private final Paint lit = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ghost = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Blurred copy of the lit colour, drawn under each lit segment.
     */
    private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int value = 0;
    private int color = 0xff00e5ff;

    public SevenSegmentView(Context context) {
        super(context);
        setColor(0xff00e5ff);
        ghost.setColor(0xff0e2a33);
        // A software layer is needed because BlurMaskFilter has no effect on hardware-accelerated
        // canvases.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setColor(int argb) {
        color = argb;
        lit.setColor(argb);
        // The mask keeps the RGB and limits alpha to the bits of 0x60, so an opaque colour glows
        // at alpha 0x60.
        glow.setColor(argb & 0x60ffffff);
        glow.setMaskFilter(new BlurMaskFilter(14, BlurMaskFilter.Blur.NORMAL));
        invalidate();
    }

    public void setValue(int frequencyKhz) {
        // Negative input is clamped to 0.
        value = Math.max(0, frequencyKhz);
        invalidate();
    }

    public int getValue() { return value; }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int digits = Math.max(2, String.valueOf(value).length());
        int h = resolveSize(Theme.dp(getContext(), 74), heightMeasureSpec);
        // Each digit takes 46 dp and each gap 8 dp, so three digits take 154 dp and two 100 dp;
        // the height is 74 dp unless the spec overrides it.
        int w = digits * Theme.dp(getContext(), 46) + (digits - 1) * Theme.dp(getContext(), 8);
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), h);
    }

    @Override protected void onDraw(Canvas canvas) {
        int digits = Math.max(2, String.valueOf(value).length());
        float spacing = Theme.dp(getContext(), 10);
        // Each digit gets an equal share of the width left after the gaps between digits.
        float digitW = (getWidth() - (digits - 1) * spacing) / digits;
        float digitH = getHeight();
        String text = String.valueOf(value);
        while (text.length() < digits) text = "0" + text;
        for (int i = 0; i < digits; i++)
            drawDigit(canvas, i * (digitW + spacing), 0, digitW, digitH, text.charAt(i) - '0');
    }

    private void drawDigit(Canvas c, float x, float y, float w, float h, int digit) {
        // The segment thickness t is 19% of the cell width, and the margin g is 55% of t; for w
        // 100, t is 19, g is 10.45 and the inner width iw is 79.1.
        float t = w * 0.19f;
        float g = t * 0.55f;
        float iw = w - 2 * g;
        float ih = (h - 2 * g - 1.5f * t) / 2;
        float cx = x + g, cy = y + g;
        int[] on = DIGITS[digit];
        // Horizontal segments are indented by t / 2 at each end, so their pointed tips sit between
        // the vertical segments.
        seg(c, cx + t / 2, cy, iw - t, t, true, on[0] == 1);
        seg(c, cx + iw - t, cy + t / 2, t, ih, false, on[1] == 1);
        seg(c, cx + iw - t, cy + ih + 2 * t / 2, t, ih, false, on[2] == 1);
        seg(c, cx + t / 2, cy + 2 * ih + t / 2, iw - t, t, true, on[3] == 1);
        seg(c, cx, cy + ih + t / 2 + t / 2, t, ih, false, on[4] == 1);
        seg(c, cx, cy + t / 2, t, ih, false, on[5] == 1);
        seg(c, cx + t / 2, cy + ih, iw - t, t, true, on[6] == 1);
    }

    private void seg(Canvas c, float left, float top, float w, float h, boolean horizontal, boolean lit) {
        Path p = new Path();
        // cut is half the thickness, which turns each bar into a six-sided segment with pointed
        // ends.
        float cut = (horizontal ? h : w) / 2;
        if (horizontal) {
            p.moveTo(left, top + cut); p.lineTo(left + cut, top); p.lineTo(left + w - cut, top);
            p.lineTo(left + w, top + cut); p.lineTo(left + w - cut, top + h);
            p.lineTo(left + cut, top + h); p.close();
        } else {
            p.moveTo(left + cut, top); p.lineTo(left + w, top + cut); p.lineTo(left + w, top + h - cut);
            p.lineTo(left + cut, top + h); p.lineTo(left, top + h - cut); p.lineTo(left, top + cut); p.close();
        }
        if (lit) {
            // The glow goes down first so the solid fill covers its middle, leaving only the halo
            // around the edges.
            c.drawPath(p, glow);
            c.drawPath(p, this.lit);
        } else c.drawPath(p, ghost);
    }
}
