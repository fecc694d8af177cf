/*
 * Draws range-test results on the map: one dot per probe, arcs showing how far each direction
 * reached from the base, and a pin at the base. set() takes the probe list, finds the base
 * position from the first probe that carries one, and refits the direction sectors. draw() then
 * paints these in order: bands first, then dots, then the pin, so later layers sit on top. The
 * paints are reused across frames, and their colors are changed per shape just before drawing.
 */
package com.zalbemex.radio.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.zalbemex.radio.coverage.CoverageMath;
import com.zalbemex.radio.coverage.CoverageStore;
import com.zalbemex.radio.coverage.RangeFit;

import java.util.ArrayList;
import java.util.List;

/**
 * Coverage overlay: measured probes as colored dots, directional extent
 * bands around the base station and a pin marking the base.
 */
final class RangeOverlay implements MapView.Overlay {

    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint band = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint edge = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    /**
     * Never null. set() substitutes an empty list for null input.
     */
    private List<CoverageStore.RangePoint> pts = new ArrayList<>();
    /**
     * Recomputed by RangeFit.fit on every set() call, using the same uplink flag that colors the
     * dots.
     */
    private RangeFit.Sector[] sectors = new RangeFit.Sector[0];
    private boolean uplink = true;
    private double baseLat, baseLon;
    private boolean hasBase;

    RangeOverlay(float density) {
        this.density = density;
        fill.setStyle(Paint.Style.FILL);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(2f * density);
        band.setStyle(Paint.Style.STROKE);
        band.setColor(Neo.alpha(0xFF2BEA7A, 64));
        edge.setStyle(Paint.Style.STROKE);
        edge.setStrokeWidth(1.2f * density);
        edge.setColor(Neo.alpha(0xFF2BEA7A, 160));
    }

    /** Replace the probe set. [uplink] picks the uplink or downlink level
     *  for coloring decoded probes. */
    void set(List<CoverageStore.RangePoint> points, boolean uplinkNow) {
        pts = points != null ? points : new ArrayList<>();
        uplink = uplinkNow;
        // Cleared first so that a new probe set without any base drops the band and pin from the
        // previous set.
        hasBase = false;
        for (CoverageStore.RangePoint p : pts) {
            if (p.hasBase) {
                hasBase = true;
                baseLat = p.baseLat;
                baseLon = p.baseLon;
                break;
            }
        }
        sectors = RangeFit.fit(pts, uplink);
    }

    List<CoverageStore.RangePoint> points() {return pts;}

    @Override public void draw(Canvas canvas, MapView m) {
        if (hasBase) drawBand(canvas, m);
        float dot = 5.5f * density;
        for (CoverageStore.RangePoint p : pts) {
            float cx = m.screenX(p.lon), cy = m.screenY(p.lat);
            // Outcome 2 is a decoded probe and gets a filled dot, colored by the chosen level. A
            // level of -999 means unknown and gets a fixed color instead of the signal scale.
            if (p.outcome == 2) {
                int dbm = uplink ? p.upDbm : p.downDbm;
                fill.setColor(dbm == CoverageStore.NO_DBM ? 0xFF19D3FF
                        : CoverageMath.signalColor(dbm));
                canvas.drawCircle(cx, cy, dot, fill);
                ring.setColor(0xCC07121C);
                // A dark outline drawn over the fill keeps adjacent dots distinguishable.
                canvas.drawCircle(cx, cy, dot, ring);
            } else {
                //no decode -- ring outline only
                ring.setColor(p.outcome == 1 ? 0xFFFFB020 : 0xFF8899AA);
                canvas.drawCircle(cx, cy, dot, ring);
            }
        }
        if (hasBase) {
            //base pin
            float bx = m.screenX(baseLon), by = m.screenY(baseLat);
            // A triangle whose tip is exactly at the base point, topped by a filled head 15dp
            // above it with a small dark center.
            Path pin = new Path();
            pin.moveTo(bx, by);
            pin.lineTo(bx - 7f * density, by - 14f * density);
            pin.lineTo(bx + 7f * density, by - 14f * density);
            pin.close();
            fill.setColor(0xFF2BEA7A);
            canvas.drawPath(pin, fill);
            canvas.drawCircle(bx, by - 15f * density, 6f * density, fill);
            fill.setColor(0xFF07121C);
            canvas.drawCircle(bx, by - 15f * density, 2.5f * density, fill);
        }
    }

    //directional extent bands: each active sector's reached annulus as an
    //arc at its own radius.
    //Meter->pixel via a one-meter latitude probe at the base location.
    private void drawBand(Canvas canvas, MapView m) {
        float cx = m.screenX(baseLon), cy = m.screenY(baseLat);
        // Converts meters to pixels by measuring how far a fixed latitude step above the base
        // moves on screen. The scale is taken at the base, so it holds for this zoom and latitude.
        double pxPerM = Math.abs(m.screenY(baseLat + 8.98311174991017e-06) - cy);
        // Skips drawing when the projection yields no vertical separation, which would give
        // zero-size arcs.
        if (pxPerM <= 0) return;
        for (RangeFit.Sector s : sectors) {
            // Null sectors and those with no reached radius are left out, so a direction is drawn
            // only if the fit produced a positive extent for it.
            if (s == null || s.radiusM <= 0) continue;
            float rMain = (float) (s.radiusM * pxPerM);
            // The width is 30% of the radius, with a 3dp floor. The stroke is centered on rMain,
            // so it spans 0.85r to 1.15r; the edge arcs below sit exactly on its borders. For
            // example, r = 200px gives a 60px band from 170px to 230px.
            band.setStrokeWidth(Math.max(3f * density, rMain * 0.3f));
            float sweep = 45f;
            // Canvas angles start at 3 o'clock and run clockwise, so -90 puts index 0 centered at
            // the top of the screen. Each index turns 45 degrees further: index 2 gives start
            // -22.5 and sweep 45, centered at 3 o'clock.
            float start = s.index * 45f - sweep / 2f - 90f;
            canvas.drawArc(new RectF(cx - rMain, cy - rMain, cx + rMain, cy + rMain),
                    start, sweep, false, band);
            //boundary arcs bracket the band
            RectF inner = new RectF(cx - rMain * 0.85f, cy - rMain * 0.85f,
                    cx + rMain * 0.85f, cy + rMain * 0.85f);
            RectF outer = new RectF(cx - rMain * 1.15f, cy - rMain * 1.15f,
                    cx + rMain * 1.15f, cy + rMain * 1.15f);
            canvas.drawArc(inner, start, sweep, false, edge);
            canvas.drawArc(outer, start, sweep, false, edge);
        }
    }
}
