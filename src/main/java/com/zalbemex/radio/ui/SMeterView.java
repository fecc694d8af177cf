/*
 * Draws a horizontal bar of rounded segments, lighting as many as SignalMeter gives for the
 * current dBm. In full mode it adds S-unit labels below the bar; compact mode is shorter and has
 * no labels.
 */
package com.zalbemex.radio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.zalbemex.SignalMeter;

/** Segmentový S-metr: nasvícené segmenty = aktuální síla signálu. S9 je oranžový zlom. dBm→segmenty
 *  a popisky přebírá ze sdílené třídy [SignalMeter]. */
public class SMeterView extends View {
    /**
     * Segment count, which also fixes the colour bands in onDraw.
     */
    private static final int SEGS = 24;
    private final Paint segPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF segRect = new RectF();
    /**
     * Starts at -999 until the first setDbm; SignalMeter decides how many segments that lights.
     */
    private int dbm = SignalMeter.NONE;
    private boolean compact;

    public SMeterView(Context c) {
        super(c);
        txt.setColor(0xFF6F849A);
        txt.setTypeface(Neo.mono(c));
        txt.setTextSize(10f * c.getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Redraws only when the value actually changes.
     */
    public void setDbm(int dbm) { if (dbm == this.dbm) return; this.dbm = dbm; invalidate(); }

    /** S-jednotky pro danou sílu v dBm. */
    public static String sUnits(int dbm) { return SignalMeter.sUnits(dbm); }

    /** Kompaktní metr: nižší, bez popisků. */
    public void setCompact(boolean on) {
        if (on == compact) return;
        compact = on;
        requestLayout();
        invalidate();
    }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        // Takes the full offered width, with a fixed height of 12 dp in compact mode or 34 dp
        // otherwise.
        setMeasuredDimension(MeasureSpec.getSize(wSpec), Theme.dp(getContext(), compact ? 12 : 34));
    }

    @Override protected void onDraw(Canvas cv) {
        float d = Theme.dp(getContext());
        float w = getWidth();
        float gap = compact ? 2 * d : 3 * d;
        // Width left after the gaps, split evenly: with w=480 and d=1, (480-3·23)/24 ≈ 17.1 px per
        // segment.
        float sw = (w - gap * (SEGS - 1)) / SEGS;
        // y = horní hrana segmentu, h = dolní hrana segmentu
        float y = 2 * d, h = compact ? 10 * d : 18 * d;
        int lit = SignalMeter.segments(dbm);
        for (int i = 0; i < SEGS; i++) {
            // Segments 0–15 are cyan, 16–19 orange and 20–23 red.
            int col = i < 16 ? 0xFF19D3FF : (i < 20 ? 0xFFFFB020 : 0xFFFF5468);
            boolean on = i < lit;
            float x = i * (sw + gap);
            if (on) { // slabá záře kolem rozsvíceného segmentu
                segPaint.setColor(Neo.alpha(col, 64));
                segRect.set(x - 1.5f * d, y - 1.5f * d, x + sw + 1.5f * d, h + 1.5f * d);
                cv.drawRoundRect(segRect, 3.5f * d, 3.5f * d, segPaint);
            }
            segPaint.setColor(on ? col : 0xFF122234);
            segRect.set(x, y, x + sw, h);
            // The corner radius reuses y, the 2 dp top offset.
            cv.drawRoundRect(segRect, y, y, segPaint);
        }
        if (compact) return; // kompaktní metr je bez popisků
        String[] labs = {"S1", "S3", "S5", "S7", "S9", "+20", "+40"};
        float[] pos = {0f, 1f / 6f, 2f / 6f, 3f / 6f, 4f / 6f, 5f / 6f, 1f};
        float ty = h + 13 * d;
        for (int i = 0; i < labs.length; i++) {
            float tw = txt.measureText(labs[i]);
            // Labels sit at sixths of the width. The first is left-aligned and the last
            // right-aligned so both stay inside the view; the others are centred.
            float x = pos[i] * w - (i == 0 ? 0 : (i == labs.length - 1 ? tw : tw / 2));
            cv.drawText(labs[i], x, ty, txt);
        }
    }
}
