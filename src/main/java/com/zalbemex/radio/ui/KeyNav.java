/*
 * Supplies keypad focus visuals and a digit buffer. install() adds one Ring drawable to the
 * window's decor overlay. Four tree observers then re-place it whenever focus, touch mode,
 * scrolling or layout may have moved the focused view. The ring keeps its rectangle in decor
 * coordinates and draws only while on is set. listSelector() gives lists their own outline
 * instead, and ChannelEntry buffers up to four digits for a caller to take.
 */
package com.zalbemex.radio.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;

import com.zalbemex.DeviceProfile;

/** Keypad navigation helpers: a focus ring drawn over the focused view,
 * a list selector for keypad devices, and channel-number entry. */
public final class KeyNav {

    private KeyNav() {}

    /** Draws a ring around the focused view in the window's overlay,
     * re-placed on focus, touch-mode, scroll and layout changes. */
    public static void install(Activity a) {
        View decor = a.getWindow().getDecorView();
        final Ring ring = new Ring(Theme.dp(a));
        // The overlay is drawn after every view of the window.
        decor.getOverlay().add(ring);

        // Every observer funnels into this one runnable, so after any change the ring follows
        // whichever view holds focus.
        final Runnable meter = () -> {
            // In touch mode there is no keypad focus to show.
            View f = decor.isInTouchMode() ? null : decor.findFocus();
            ring.place(decor, f);
        };
        ViewTreeObserver vto = decor.getViewTreeObserver();
        vto.addOnGlobalFocusChangeListener((o, n) -> meter.run());
        vto.addOnTouchModeChangeListener(t -> meter.run());
        vto.addOnScrollChangedListener(meter::run);
        vto.addOnGlobalLayoutListener(meter::run);
    }

    static final class Ring extends Drawable {
        private final float d;
        private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF();
        /**
         * Reused on each place(), which runs on every scroll and layout, so no arrays are
         * allocated there.
         */
        private final int[] at = new int[2], base = new int[2];
        /**
         * Whether draw() paints at all, so a leftover rectangle is never shown once focus is gone.
         */
        private boolean on;

        Ring(float d) {
            this.d = d;
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(2 * d);
            line.setColor(-15084545);
            // A wider, translucent stroke of the same colour as a halo.
            glow.setStyle(Paint.Style.STROKE);
            glow.setStrokeWidth(6 * d);
            glow.setColor(-15084545);
            glow.setAlpha(70);
        }

        void place(View decor, View t) {
            // Lists draw their own selector, so they get no ring.
            boolean ok = t != null && t.isShown() && t.getWidth() > 0
                    && !(t instanceof AbsListView);
            if (ok) {
                int[] base = this.base, p = at;
                decor.getLocationInWindow(base);
                t.getLocationInWindow(p);
                // Both locations are in window coordinates; subtracting the decor's gives
                // coordinates inside the decor, whose overlay the ring draws in.
                float x = p[0] - base[0], y = p[1] - base[1];
                // Inset slightly inside the focused view's bounds.
                float g = d * 1.5f;
                r.set(x + g, y + g, x + t.getWidth() - g, y + t.getHeight() - g);
                // Bounds span the whole decor so the rectangle always lies inside the drawable and
                // its invalidation covers it.
                setBounds(0, 0, decor.getWidth(), decor.getHeight());
            }
            // When the ring was off and stays off nothing is invalidated, so scroll and layout
            // callbacks then cost no redraw.
            if (ok || on) { on = ok; invalidateSelf(); } // redraw once more when turning off
        }

        @Override public void draw(Canvas c) {
            if (!on) return;
            // Corner radius capped at half the smaller side.
            float cr = Math.min(d * 12, Math.min(r.width(), r.height()) / 2);
            // The wide glow goes first and the thin line is drawn over it.
            c.drawRoundRect(r, cr, cr, glow);
            c.drawRoundRect(r, cr, cr, line);
        }
        /**
         * Alpha and colour filters are ignored; the ring always paints with its own paints.
         */
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter f) {}
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /** Collects typed channel digits until they are taken. */
    public static final class ChannelEntry {
        public static final long COMMIT_MS = 2500L;
        /**
         * Four digits keep take() within 0 to 9999, well inside int.
         */
        public static final int MAX_DIGITS = 4;
        private final StringBuilder typed = new StringBuilder();

        /** Appends a digit 0-9; false when it is out of range or the
         * entry is full. */
        public boolean digit(int n) {
            // A rejected digit leaves the buffer unchanged.
            if (n < 0 || n > 9 || typed.length() >= MAX_DIGITS) return false;
            typed.append((char) ('0' + n));
            return true;
        }

        public boolean active() { return typed.length() > 0; }
        public String text() { return typed.toString(); }

        /** The typed number, or -1 when nothing was typed; clears the entry. */
        public int take() {
            // Nothing typed returns -1 and leaves the state as it is; otherwise the buffer is
            // emptied, so a second take() returns -1. Leading zeros vanish: typing 0, 4, 2 gives
            // 42.
            if (typed.length() == 0) return -1;
            int n = Integer.parseInt(typed.toString()); // bounded by MAX_DIGITS
            typed.setLength(0);
            return n;
        }

        public void clear() { typed.setLength(0); }
    }

    /** A list selector that outlines the selected row on keypad devices;
     * elsewhere it draws nothing. */
    public static Drawable listSelector(Context c) {
        // Non-keypad devices get a fully transparent drawable, so lists show no selection
        // highlight.
        if (!DeviceProfile.detect().keypad) return new ColorDrawable(0);
        float d = Theme.dp(c);
        return new Drawable() {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            { p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2 * d);
              p.setColor(-15084545); }
            @Override public void draw(Canvas cv) {
                RectF r = new RectF(getBounds());
                // Inset by 2 dp so the 2 dp stroke stays inside the row's bounds.
                r.inset(2 * d, 2 * d);
                cv.drawRoundRect(r, 12 * d, 12 * d, p);
            }
            @Override public void setAlpha(int a) {}
            @Override public void setColorFilter(ColorFilter f) {}
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }
}
