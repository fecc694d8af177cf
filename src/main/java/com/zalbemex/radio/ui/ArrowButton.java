/*
 * Draws a fixed-size round control whose ring and triangle colours follow the touch state.
 * onTouchEvent records the pressed flag and forces a redraw, and onDraw reads that flag to choose
 * colours before it paints the fill, the ring and the triangle. Every touch event is still passed
 * to the View superclass, so normal click delivery is kept.
 */
package com.zalbemex.radio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/** Round button with a ring and a triangle pointing left or right; lights up while pressed. */
public class ArrowButton extends View {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tri = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fixed at construction; selects which mirror image of the triangle onDraw builds.
     */
    private final boolean left;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; only onDraw reads it.
     */
    private boolean pressed;

    public ArrowButton(Context c, boolean left) {
        super(c);
        this.left = left;
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(Theme.dp(c, 2.5f));
        ring.setColor(0xFF1A5560);
        tri.setColor(0xFF1E8FA6);
        fill.setColor(0xFF0B1E2A);
        // Without this, the superclass touch handling would not deliver clicks.
        setClickable(true);
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        // Asks for a 62 dp square; resolveSize lets an exact or smaller limit from the parent take
        // precedence.
        int s = Theme.dp(getContext(), 62);
        setMeasuredDimension(resolveSize(s, wSpec), resolveSize(s, hSpec));
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) { pressed = true; invalidate(); }
        else if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
            pressed = false; invalidate();
        }
        return super.onTouchEvent(e);
    }

    @Override protected void onDraw(Canvas cv) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Subtracting the stroke width keeps the whole ring inside the view. For example, a 124 px
        // view with a 5 px stroke gives r = 62 − 5 = 57.
        float r = Math.min(cx, cy) - ring.getStrokeWidth();
        ring.setColor(pressed ? 0xFF00E5FF : 0xFF1A5560);
        tri.setColor(pressed ? 0xFF00E5FF : 0xFF1E8FA6);
        cv.drawCircle(cx, cy, r, fill);
        cv.drawCircle(cx, cy, r, ring);
        float ts = r * 0.52f;          // triangle size
        Path p = new Path();
        if (left) {                    // pointing left
            p.moveTo(cx - ts * 0.7f, cy);
            p.lineTo(cx + ts * 0.55f, cy - ts * 0.85f);
            p.lineTo(cx + ts * 0.55f, cy + ts * 0.85f);
        } else {                       // pointing right
            p.moveTo(cx + ts * 0.7f, cy);
            p.lineTo(cx - ts * 0.55f, cy - ts * 0.85f);
            p.lineTo(cx - ts * 0.55f, cy + ts * 0.85f);
        }
        p.close();
        cv.drawPath(p, tri);
    }
}
