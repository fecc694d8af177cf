/*
 * Draws a pannable, zoomable raster map on a plain View by projecting everything into a Web
 * Mercator unit square, where the view state is a centre (cx, cy) and a fractional zoom. Each
 * frame draws, in order, tiles loaded through a memory, disk and network chain on a three-thread
 * pool, then coverage cells, an optional overlay, markers, collision-checked labels, the
 * own-position dot and the attribution. Touch events go to a scale detector and a gesture
 * detector, which pan, zoom and pick markers or cells. Finished tile loads are handed back through
 * a main-looper Handler, so the loading, failed and mem collections are only updated on the UI
 * thread. Callers supply markers, cells and visibility flags, and each setter calls invalidate to
 * trigger a redraw.
 */
package com.zalbemex.radio.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.zalbemex.R;
import com.zalbemex.radio.coverage.CoverageMath;
import com.zalbemex.radio.coverage.CoverageStore;
import com.zalbemex.radio.i18n.Txt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Slippy map without a map SDK. OSM tiles are fetched asynchronously and cached on
 * disk; marker labels are dropped when they would collide.
 */
public class MapView extends View {

    /**
     * Kind codes index the visible array and select the colour and shape in color() and
     * drawMarker. Any new kind must stay below visible.length, which is 6.
     */
    public static final int STATION = 0, REPEATER_FM = 1, REPEATER_DMR = 2, CHANNEL = 3, ME = 4;
    /**
     * Slot 5 starts hidden because visible[5] is false. Stale repeaters are drawn as the same
     * diamond as other repeaters, but in grey.
     */
    public static final int REPEATER_STALE = 5;

    /**
     * Runs after the coverage cells and before the markers. Implementations can project
     * coordinates with screenX and screenY.
     */
    public interface Overlay { void draw(Canvas c, MapView m); }

    /** Predicted coverage cells, drawn under the markers. */
    private List<CoverageStore.Cell> predicted = new ArrayList<>();

    /**
     * Null becomes an empty list so drawCells and cellAt can iterate without null checks. The list
     * is stored by reference, so later changes by the caller appear on the next draw.
     */
    public void setPredicted(List<CoverageStore.Cell> p) {
        predicted = p == null ? new ArrayList<>() : p;
        invalidate();
    }

    /** What the painted cell layer represents. */
    public static final int LAYER_NONE = 0, LAYER_RX = 1, LAYER_TX = 2;

    /**
     * Observed cells, painted over the predicted ones.
     */
    private List<CoverageStore.Cell> cells = new ArrayList<>();
    /**
     * LAYER_NONE turns off both cell drawing and cell picking on tap.
     */
    private int layer = LAYER_NONE;

    /** Tapping a coverage cell reports it. */
    public interface OnCell { void onCell(CoverageStore.Cell c); }
    /**
     * Fires only when a single tap misses every marker and lands inside a cell.
     */
    private OnCell onCell;
    public void setOnCell(OnCell l) { onCell = l; }
    public void setOnSelect(OnSelect l) { onSelect = l; }
    public int layer() { return layer; }

    /** The tapped cell, outlined on the map. */
    private CoverageStore.Cell selectedCell;
    /**
     * Drawn over the cell that is the same object as selectedCell, so a cell list rebuilt with new
     * objects loses the outline.
     */
    private final Paint cellEdge = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Observed coverage cells painted on the map. */
    public void setCells(List<CoverageStore.Cell> c, int l) {
        // A null list is stored as an empty one, as in setPredicted.
        cells = c == null ? new ArrayList<>() : c;
        layer = l;
        selectedCell = null;   // a fresh set invalidates any picked cell
        invalidate();
    }

    /**
     * Immutable. Selection and the contains check in setMarkers compare by identity, because
     * equals is not overridden.
     */
    public static final class Marker {
        public final double lat, lon;
        public final int kind;
        public final String label;   // null = no label
        public final Object data;

        public Marker(double lat, double lon, int kind, String label, Object data) {
            this.lat = lat; this.lon = lon; this.kind = kind; this.label = label; this.data = data;
        }
    }

    public interface OnSelect { void onSelect(Marker m); }

    /**
     * Owned copy of the caller's list. It is refilled by setMarkers and iterated each frame in
     * list order, which also sets label priority.
     */
    private final List<Marker> markers = new ArrayList<>();
    /**
     * Indexed by Marker.kind. Hidden kinds are skipped in drawing, labelling and hit testing.
     */
    private final boolean[] visible = {true, true, true, true, true, false}; // stale repeaters off by default
    private Marker selected;
    private OnSelect onSelect;
    /**
     * NaN means no position yet, so onDraw skips the self dot until setMe is called.
     */
    private double meLat = Double.NaN, meLon, meAcc;

    // ---- view state, in mercator [0,1] space so tiles and markers share one projection ----
    private double cx = lonToX(-98.35), cy = latToY(39.5);     // center
    /**
     * Fractional. onDraw renders at the nearest whole tile level and scales those tiles to match.
     */
    private double zoom = 4;   // OSM zoom 2..18

    // ---- tile machinery ----
    private static final String TILE_URL = "https://tile.openstreetmap.org/%d/%d/%d.png";
    private static final String UA = "SignalDeck/1.0 (Android; com.zalbemex.radio)";
    /**
     * Thirty days in milliseconds is 2,592,000,000. The 30L keeps the product in long, because an
     * int would overflow.
     */
    private static final long TILE_MAX_AGE = 30L * 86_400_000; // re-fetch after 30 days
    /**
     * Capacity is counted in entries, since sizeOf is not overridden, so at most 90 bitmaps are
     * held.
     */
    private final LruCache<String, Bitmap> mem = new LruCache<>(90);
    /**
     * Keys of tiles currently in flight, so that repeated frames don't queue the same download
     * twice.
     */
    private final Set<String> loading = new HashSet<>();
    /**
     * Each key maps to the time of its last failed load. tile() refuses to retry it until
     * TILE_DEBOUNCE has passed.
     */
    private final Map<String, Long> failed = new HashMap<>();   // key -> last failure, backoff
    /**
     * Three workers bound how many tile loads run at once.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(3);
    /**
     * Posts load results back to the main thread, where the caches are modified and invalidate is
     * called.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Tiles are stored as z/x/y.png under the app cache directory, so each zoom level and column
     * gets its own subdirectory.
     */
    private final File dir;
    private final Paint tilePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint bg = new Paint();
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textBg = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint attr = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint grid = new Paint();
    private final Rect src = new Rect();
    private final RectF dst = new RectF();
    private final Path diamond = new Path();

    private final ScaleGestureDetector scale;
    private final GestureDetector gestures;
    /**
     * unit is density / 2, floored at 1. For example, density 3 gives unit 1.5, so a 256-pixel
     * tile is drawn at 384 px.
     */
    private final float density, unit;   // unit: tile scale, above 1 on high-density screens

    public MapView(Context ctx) {
        super(ctx);
        density = ctx.getResources().getDisplayMetrics().density;
        unit = Math.max(1f, density / 2f);
        dir = new File(ctx.getCacheDir(), "tiles");
        // dark tiles: invert, then rotate the hue
        tilePaint.setColorFilter(new ColorMatrixColorFilter(darkMatrix()));
        bg.setColor(0xFF07101A);
        grid.setColor(0xFF0E1C2A);
        grid.setStrokeWidth(density);
        halo.setStyle(Paint.Style.FILL);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(2 * density);
        text.setTextSize(12 * density);
        text.setTypeface(Neo.uiSemi(ctx));
        text.setColor(0xFFE2EDF7);
        textBg.setColor(0xCC07101A);
        attr.setTextSize(10 * density);
        attr.setColor(0xFF8DA2B8);
        // white border for the selected cell
        cellEdge.setStyle(Paint.Style.STROKE);
        cellEdge.setStrokeWidth(2 * density);
        cellEdge.setColor(0xffffffff);

        // Converts the pinch ratio to zoom levels with log2. A factor of 2 gives +1 level and 0.5
        // gives -1, anchored at the focus point.
        scale = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                zoomAt(d.getFocusX(), d.getFocusY(), Math.log(d.getScaleFactor()) / Math.log(2));
                return true;
            }
        });
        gestures = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }
            // dx and dy are pixel deltas since the last event. Dividing by world(), the pixel
            // width of the whole unit square, converts them to Mercator units. x wraps around the
            // globe while y is clamped.
            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                final double world = world();
                cx += dx / world;
                cy = clampY(cy + dy / world);
                cx = wrapX(cx);
                invalidate();
                return true;
            }
            @Override public boolean onDoubleTap(MotionEvent e) {
                // double tap zooms in one level around the tap
                zoomAt(e.getX(), e.getY(), 1);
                return true;
            }
            // Called only after the double-tap timeout, so a double tap never also selects.
            // Markers take precedence over cells. selectedCell and the selection are reset to null
            // on an empty tap, and OnSelect is told null.
            @Override public boolean onSingleTapConfirmed(MotionEvent e) {
                Marker m = hit(e.getX(), e.getY());
                // no marker nearby: try a coverage cell
                CoverageStore.Cell c = m == null ? cellAt(e.getX(), e.getY()) : null;
                selectedCell = c;
                select(m);
                if (c != null && onCell != null) onCell.onCell(c);
                return true;
            }
        });
        // describe the map to screen readers
        setContentDescription(Txt.s(R.string.packet_map_cd));
    }

    /**
     * Keeps the current selection only if the same object is still in the new list.
     */
    public void setMarkers(List<Marker> l) {
        markers.clear();
        markers.addAll(l);
        if (selected != null && !markers.contains(selected)) selected = null;
        invalidate();
    }

    /**
     * A kind outside 0..5 throws ArrayIndexOutOfBoundsException. Hiding the selected marker's kind
     * also deselects it and notifies the listener.
     */
    public void setVisible(int kind, boolean v) {
        visible[kind] = v;
        if (!v && selected != null && selected.kind == kind) select(null);
        invalidate();
    }

    public boolean isVisible(int kind) { return visible[kind]; }

    /**
     * The zoom is clamped to 2..18, and the latitude to the range clampY allows.
     */
    public void center(double lat, double lon, double z) {
        cx = lonToX(lon);
        cy = clampY(latToY(lat));
        zoom = clampZoom(z);
        invalidate();
    }

    public double zoom() { return zoom; }

    /**
     * Anchors at the view centre, so the centre point stays put.
     */
    public void zoomBy(double dz) { zoomAt(getWidth() / 2f, getHeight() / 2f, dz); }

    /** Selects a marker and notifies the listener. */
    public void select(Marker m) {
        // Listeners are notified even when m is null, which is how deselection is reported.
        selected = m;
        invalidate();
        if (onSelect != null) onSelect.onSelect(m);
    }

    /** Fits the view to a set of markers. */
    public void fit(List<Marker> ms) {
        // Needs a laid-out width; before layout it returns without change. Each axis computes the
        // zoom at which the marker span fills 80% of the width or 75% of the height, and the
        // smaller zoom wins. Example: width 1080, unit 1.5, span 0.001 gives log2(864 / 0.384) ≈
        // 11.1.
        if (ms.isEmpty() || getWidth() == 0) return;
        double minX = 1, maxX = 0, minY = 1, maxY = 0;
        for (Marker m : ms) {
            double x = lonToX(m.lon), y = latToY(m.lat);
            minX = Math.min(minX, x); maxX = Math.max(maxX, x);
            minY = Math.min(minY, y); maxY = Math.max(maxY, y);
        }
        cx = (minX + maxX) / 2;
        cy = clampY((minY + maxY) / 2);
        // The 1e-6 floor avoids log of infinity for a single marker or identical points. Such a
        // set then hits the cap of 14.
        double span = Math.max(maxX - minX, 1e-6), spanY = Math.max(maxY - minY, 1e-6);
        double z = Math.min(Math.log(getWidth() * 0.8 / (256 * unit * span)),
                Math.log(getHeight() * 0.75 / (256 * unit * spanY))) / Math.log(2);
        zoom = clampZoom(Math.min(z, 14));          // never tighter than "neighbourhood"
        invalidate();
    }

    /**
     * Stops the worker pool and attempts to interrupt in-flight downloads. Call this when the view
     * is discarded.
     */
    public void shutdown() { pool.shutdownNow(); }

    /** Fits the view to a box given as south, west, north, east. */
    public void fitBox(double s, double w, double n, double e) {
        if (getWidth() == 0) return;
        final double mn = lonToX(w), mx = lonToX(e), yN = latToY(n), yS = latToY(s);
        cx = (mn + mx) / 2;
        cy = clampY((yN + yS) / 2);
        double z = Math.min(
                Math.log(getWidth() * 0.9 / (256 * unit * Math.max(mx - mn, 1e-7))),
                Math.log(getHeight() * 0.9 / (256 * unit * Math.max(yS - yN, 1e-7))))
                / Math.log(2);
        zoom = clampZoom(Math.min(z, 17));
        invalidate();
    }

    // -------------------- overlay slot --------------------

    private Overlay overlay;
    public void setOverlay(Overlay o) { overlay = o; invalidate(); }
    /**
     * Exposes the same projection used for markers, so overlays line up with them.
     */
    public float screenX(double lon) { return sx(lon); }
    public float screenY(double lat) { return sy(lat); }
    /**
     * True once at least one tile has reached the memory cache.
     */
    public boolean anyTile() { return mem.size() > 0; }

    // -------------------- self-dot --------------------

    public void setMe(double lat, double lon, float accuracyM) {
        // Also draws an accuracy halo whose radius follows accuracyM.
        meLat = lat; meLon = lon; meAcc = accuracyM;
        invalidate();
    }

    // ============================ input ============================

    @Override public boolean onTouchEvent(MotionEvent e) {
        // Stops parent scroll containers from stealing drags. The scale detector sees every event;
        // the gesture detector is skipped during a pinch so a pinch does not also pan.
        getParent().requestDisallowInterceptTouchEvent(true);
        scale.onTouchEvent(e);
        if (!scale.isInProgress()) gestures.onTouchEvent(e);
        return true;
    }

    // ============================ draw ============================

    @Override protected void onDraw(Canvas canvas) {
        final int w = getWidth(), h = getHeight();
        canvas.drawRect(0, 0, w, h, bg);

        // The whole tile level nearest the fractional zoom, clamped to 2..18.
        final int z = (int) Math.max(2, Math.min(18, Math.round(zoom)));
        final int n = 1 << z;
        // Example at unit 1: zoom 4.4 uses level 4 with tiles of 256·2^0.4 ≈ 338 px, while zoom
        // 4.6 uses level 5 with tiles of ≈ 194 px.
        final double tile = 256 * unit * Math.pow(2, zoom - z);   // on-screen tile size, px
        final double ox = cx * n, oy = cy * n;                    // center in tile units
        // The visible window in tile units around the centre. Columns may run past 0 or n and are
        // wrapped per tile below; rows are clamped, since the map does not repeat vertically.
        final double left = ox - (w / 2.0) / tile, right = ox + (w / 2.0) / tile;
        final double top = oy - (h / 2.0) / tile, bot = oy + (h / 2.0) / tile;
        final int tx0 = (int) Math.floor(left), tx1 = (int) Math.floor(right);
        final int ty0 = (int) Math.max(0, Math.floor(top));
        final int ty1 = (int) Math.min(n - 1, Math.floor(bot));

        for (int ty = ty0; ty <= ty1; ty++) {
            for (int tx = tx0; tx <= tx1; tx++) {
                float l = (float) ((w / 2.0) + (tx - ox) * tile);
                float t = (float) ((h / 2.0) + (ty - oy) * tile);
                // The extra half pixel overlaps neighbouring tiles to hide hairline seams from
                // rounding.
                dst.set(l, t, (float) (l + tile) + 0.5f, (float) (t + tile) + 0.5f);
                // Java % can be negative, so adding n first folds columns back into 0..n-1. For
                // example, tx = -1 with n = 16 gives 15.
                int wx = ((tx % n) + n) % n;
                Bitmap b = tile(z, wx, ty, true);
                if (b != null) {
                    canvas.drawBitmap(b, null, dst, tilePaint);
                    continue;
                }
                // not cached yet: cover it with the parent zoom level's quadrant rather
                // than a hole
                Bitmap parent = tile(z - 1, wx / 2, ty / 2, false);
                if (parent != null) {
                    int half = parent.getWidth() / 2;
                    // The low bits of the child indices pick the quadrant. For example, child (5,
                    // 2) uses parent (2, 1) with a 256-px tile, and its src is left half 128..256,
                    // top half 0..128.
                    src.set((wx % 2) * half, (ty % 2) * half, (wx % 2) * half + half, (ty % 2) * half + half);
                    canvas.drawBitmap(parent, src, dst, tilePaint);
                } else {
                    // Neither tile is available, so the background is drawn with top and left grid
                    // lines, which join into a grid across the empty tiles.
                    canvas.drawRect(dst, bg);
                    canvas.drawLine(dst.left, dst.top, dst.right, dst.top, grid);
                    canvas.drawLine(dst.left, dst.top, dst.left, dst.bottom, grid);
                }
            }
        }

        // coverage cells under the markers
        if (layer != LAYER_NONE) drawCells(canvas, w, h);

        // Drawn after the tiles and cells and before the markers, so markers sit above the
        // overlay.
        if (overlay != null) overlay.draw(canvas, this);

        // markers
        for (Marker m : markers) {
            if (!visible[m.kind]) continue;
            float x = sx(m.lon), y = sy(m.lat);
            // skip markers well off screen
            if (x < -60 * density || x > w + 60 * density || y < -30 * density || y > h + 30 * density) continue;
            drawMarker(canvas, m, x, y);
        }

        // labels second pass (above all dots), collision-checked, selected first
        placed.clear();
        if (selected != null && visible[selected.kind]) label(canvas, selected, w, h);
        for (Marker m : markers) {
            if (m == selected || !visible[m.kind]) continue;
            label(canvas, m, w, h);
        }

        // me, drawn last with its accuracy halo
        if (!Double.isNaN(meLat)) {
            float x = sx(meLon), y = sy(meLat);
            // Pixels per metre at this latitude: world pixels divided by the circumference
            // constant scaled by cos(latitude). Multiplying the accuracy in metres by it gives a
            // pixel radius.
            double mPerPx = world() / (4.0075016686e7 * Math.cos(Math.toRadians(meLat)));
            float radius = (float) Math.max(16 * density, meAcc * mPerPx); // 16 dp floor: never vanishes
            halo.setColor(0x264DA3FF);
            canvas.drawCircle(x, y, radius, halo);
            ring.setColor(0xFFFFFFFF);
            dot.setColor(0xFF4DA3FF);
            canvas.drawCircle(x, y, 7 * density, dot);
            canvas.drawCircle(x, y, 7 * density, ring);
        }

        // attribution
        String credit = "\u00a9 OpenStreetMap contributors";
        // The credit is right-aligned in a rounded dark box in the bottom-right corner, with
        // padding derived from its measured width.
        float aw = attr.measureText(credit);
        canvas.drawRoundRect(w - aw - 14 * density, h - 20 * density, w - 4 * density,
                h - 4 * density, 4 * density, 4 * density, textBg);
        canvas.drawText(credit, w - aw - 9 * density, h - 8.5f * density, attr);
    }

    /**
     * Screen rectangles of labels already drawn this frame. Reused across frames to avoid
     * allocation.
     */
    private final List<RectF> placed = new ArrayList<>();

    /**
     * The Paint objects are shared, so each branch sets every colour it uses. The halo takes the
     * kind colour at alpha 0x40. Channel dots get a dark inner hole, and the selected marker gets
     * a 13 dp ring in its own colour.
     */
    private void drawMarker(Canvas c, Marker m, float x, float y) {
        int col = color(m.kind);
        halo.setColor((col & 0x00FFFFFF) | 0x40000000);
        dot.setColor(col);
        if (m.kind == ME) {
            halo.setColor(0x334DA3FF);
            c.drawCircle(x, y, 16 * density, halo);
            ring.setColor(0xFFFFFFFF);
            dot.setColor(0xFF4DA3FF);
            c.drawCircle(x, y, 7 * density, dot);
            c.drawCircle(x, y, 7 * density, ring);
            return;
        }
        c.drawCircle(x, y, 11 * density, halo);
        if (m.kind == REPEATER_FM || m.kind == REPEATER_DMR || m.kind == REPEATER_STALE) {
            float s = 6.5f * density;          // diamond = repeater
            diamond.reset();
            diamond.moveTo(x, y - s); diamond.lineTo(x + s, y);
            diamond.lineTo(x, y + s); diamond.lineTo(x - s, y);
            diamond.close();
            c.drawPath(diamond, dot);
        } else if (m.kind == CHANNEL) {
            c.drawCircle(x, y, 6 * density, dot);
            dot.setColor(0xFF07101A);
            c.drawCircle(x, y, 2.4f * density, dot);
        } else {
            c.drawCircle(x, y, 5.5f * density, dot);
        }
        if (m == selected) {
            ring.setColor(col);
            c.drawCircle(x, y, 13 * density, ring);
        }
    }

    /**
     * Places the label 9 dp below the point with the same off-screen culling as the markers.
     * Labels longer than 22 characters become 21 characters plus an ellipsis. Collision testing is
     * linear in the number of labels already placed.
     */
    private void label(Canvas c, Marker m, int w, int h) {
        if (m.label == null) return;
        if (m.kind == ME) return;
        float x = sx(m.lon), y = sy(m.lat) + 9 * density;
        if (x < -60 * density || x > w + 60 * density || y < -30 * density || y > h + 30 * density) return;
        String s = m.label.length() > 22 ? m.label.substring(0, 21) + "…" : m.label;
        float pad = 4 * density, tw = text.measureText(s);
        RectF box = new RectF(x - tw / 2 - pad, y, x + tw / 2 + pad, y + 17 * density);
        for (RectF r : placed) if (RectF.intersects(r, box)) return;   // drop on conflict
        placed.add(box);
        // The selected marker's label gets the brighter text colour.
        text.setColor(m == selected ? 0xFFE2EDF7 : 0xFFCFE0EE);
        c.drawRoundRect(box, 5 * density, 5 * density, textBg);
        c.drawText(s, x - tw / 2, y + 12.5f * density, text);
    }

    /** Hit-test in screen space so tap radius is finger-sized, not degree-sized. */
    private Marker hit(float x, float y) {
        // The search radius is 26 dp, compared in squared pixels to avoid sqrt. The nearest
        // visible non-ME marker inside it wins, and ties keep the earlier marker.
        Marker best = null;
        double bestD = 26 * density * (26 * density);
        for (Marker m : markers) {
            if (!visible[m.kind] || m.kind == ME) continue;
            double dx = sx(m.lon) - x, dy = sy(m.lat) - y;
            double d = dx * dx + dy * dy;
            if (d < bestD) { bestD = d; best = m; }
        }
        return best;
    }

    /** Marker colour by kind. */
    private int color(int kind) {
        // Unknown kinds, including ME, fall back to the same blue as the self dot.
        if (kind == STATION) return 0xFF2BEA7A;
        if (kind == REPEATER_FM) return 0xFF19D3FF;
        if (kind == REPEATER_DMR) return 0xFFB08CFF;
        if (kind == CHANNEL) return 0xFFFFB020;
        if (kind == REPEATER_STALE) return 0xFF8DA2B8;
        return 0xFF4DA3FF;
    }

    // ============================ projection ============================

    private double world() { return 256 * unit * Math.pow(2, zoom); }

    /**
     * Example: cx 0.99 with a marker at longitude -179 (x ≈ 0.0028) gives dx ≈ -0.987, which
     * becomes 0.013, so the marker is drawn just right of centre instead of a world away.
     */
    private float sx(double lon) {
        double dx = lonToX(lon) - cx;
        if (dx > 0.5) dx -= 1; else if (dx < -0.5) dx += 1;  // shortest path across the antimeridian
        return (float) (getWidth() / 2.0 + dx * world());
    }

    /**
     * No wrapping is needed vertically, because y is bounded.
     */
    private float sy(double lat) {
        return (float) (getHeight() / 2.0 + (latToY(lat) - cy) * world());
    }

    /**
     * Maps -180..180 to 0..1.
     */
    static double lonToX(double lon) { return (lon + 180.0) / 360.0; }

    /**
     * Latitude is clamped to ±85 degrees, because the projection diverges at the poles. Latitude 0
     * maps to 0.5 and 85 degrees north to about 0.0017.
     */
    static double latToY(double lat) {
        double r = Math.toRadians(Math.max(-85.0, Math.min(85.0, lat)));
        return (1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) / 2.0;
    }

    /** Latitude of the view centre. */
    public double centerLat() { return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * cy)))); }
    /**
     * The inverse of lonToX for the current centre.
     */
    public double centerLon() { return cx * 360.0 - 180.0; }

    /**
     * Keeps the centre slightly off the projection's top and bottom edges.
     */
    private static double clampY(double y) { return Math.max(0.02, Math.min(0.98, y)); }
    /**
     * Wraps into [0, 1); for example, -0.1 becomes 0.9.
     */
    private static double wrapX(double x) { return x - Math.floor(x); }
    private static double clampZoom(double z) { return Math.max(2, Math.min(18, z)); }

    /** Keep the touched map point under the finger while zooming. */
    private void zoomAt(float px, float py, double dz) {
        // Returns early when clamping leaves the zoom unchanged, so hitting a limit does not nudge
        // the centre. Otherwise it records the Mercator point under the finger at the old zoom and
        // solves for the centre that keeps that point under the finger at the new one.
        double nz = clampZoom(zoom + dz);
        if (nz == zoom) return;
        double anchorX = cx + (px - getWidth() / 2.0) / world();
        double anchorY = cy + (py - getHeight() / 2.0) / world();
        zoom = nz;
        cx = wrapX(anchorX - (px - getWidth() / 2.0) / world());
        cy = clampY(anchorY - (py - getHeight() / 2.0) / world());
        invalidate();
    }

    /** The cell whose frame holds this point, or null. */
    private CoverageStore.Cell cellAt(float x, float y) {
        // Observed cells are checked first, with a 6 dp slop for small cells; predicted cells
        // require an exact hit. The first match in list order is returned.
        if (layer == LAYER_NONE) return null;
        // observed cells first, with a touch slop
        final float slop = 6 * density;
        for (CoverageStore.Cell c : cells) {
            float l = sx(c.w), r = sx(c.e), t = sy(c.n), b = sy(c.s);
            if (x >= l - slop && x <= r + slop && y >= t - slop && y <= b + slop) return c;
        }
        for (CoverageStore.Cell c : predicted) {
            float l = sx(c.w), r = sx(c.e), t = sy(c.n), b = sy(c.s);
            if (x >= l && x <= r && y >= t && y <= b) return c;
        }
        return null;
    }


    /**
     * Observed cells are never drawn smaller than this many dp on either side.
     */
    private static final float MIN_CELL_PX = 3;

    /** Paints predicted cells, then observed cells over them. */
    private void drawCells(Canvas c, int w, int h) {
        // Predicted cells are painted first so the observed cells cover them. Both loops skip
        // cells entirely off screen. The selected cell gets a white outline after its fill.
        final float minPx = MIN_CELL_PX * density;
        // predicted
        for (CoverageStore.Cell pc : predicted) {
            float le = sx(pc.w), r = sx(pc.e), t = sy(pc.n), b = sy(pc.s);
            if (r < 0 || le > w || b < 0 || t > h) continue;
            int tone, alpha;
            if (layer == LAYER_RX) {
                tone = CoverageMath.signalColor(pc.value);
                alpha = 0x4C;
            } else {
                // green, more opaque as the value grows
                tone = 0xFF2BEA7A;
                // Example: value 5 gives alpha 0x22 + 20 = 0x36. Values of 20 and above saturate
                // at 0x72.
                alpha = 0x22 + Math.min(20, pc.value) * 4;
            }
            cellPaint.setColor((alpha << 24) | (tone & 0x00FFFFFF));
            c.drawRect(le, t, r + 0.5f, b + 0.5f, cellPaint);
            if (pc == selectedCell) c.drawRect(le, t, r, b, cellEdge);
        }
        // observed, over the prediction
        for (CoverageStore.Cell cl : cells) {
            float le = sx(cl.w), r = sx(cl.e), t = sy(cl.n), b = sy(cl.s);
            if (r < 0 || le > w || b < 0 || t > h) continue;   // off screen
            // Tiny observed cells are grown to minPx around their centre so they stay visible and
            // tappable; the hit test in cellAt covers the rest with its slop.
            if (r - le < minPx) { float cx1 = (le + r) / 2, hx = minPx / 2; le = cx1 - hx; r = cx1 + hx; }
            if (b - t < minPx) { float cy1 = (t + b) / 2, hy = minPx / 2; t = cy1 - hy; b = cy1 + hy; }
            int ca;
            if (layer == LAYER_RX) {
                ca = CoverageMath.signalColor(cl.value);
            } else {
                // green where the cell was keyed, red otherwise
                ca = cl.keyed > 0 ? 0xFF2BEA7A : 0xFFFF5468;
            }
            // Observed cells use a fixed alpha of 0xA8, regardless of the colour that CoverageMath
            // or the keyed flag supplies.
            cellPaint.setColor(0xA8000000 | (ca & 0x00FFFFFF));
            c.drawRect(le, t, r, b, cellPaint);
            if (cl == selectedCell) c.drawRect(le, t, r, b, cellEdge);
        }
    }

        /**
         * Shared fill Paint; its colour is reset before every cell is drawn.
         */
        private final Paint cellPaint = new Paint();

    /** Dark tiles: invert, rotate the hue by 180 degrees, then tone down. */
    static ColorMatrix darkMatrix() {
        // Inverts each RGB channel as 255 - c and leaves alpha unchanged.
        ColorMatrix inv = new ColorMatrix(new float[]{
                -1, 0, 0, 0, 255,
                0, -1, 0, 0, 255,
                0, 0, -1, 0, 255,
                0, 0, 0, 1, 0});
        // A half turn of the hue wheel, which swaps the hues the inversion flipped back toward
        // their originals while keeping the inverted lightness.
        double radians = Math.PI;
        double cosv = Math.cos(radians), sinv = Math.sin(radians);
        ColorMatrix hue = new ColorMatrix(new float[]{
                (float) (0.213 + cosv * 0.787 - sinv * 0.213), (float) (0.715 - cosv * 0.715 - sinv * 0.715), (float) (0.072 - cosv * 0.072 + sinv * 0.928), 0, 0,
                (float) (0.213 - cosv * 0.213 + sinv * 0.143), (float) (0.715 + cosv * 0.285 + sinv * 0.140), (float) (0.072 - cosv * 0.072 - sinv * 0.283), 0, 0,
                (float) (0.213 - cosv * 0.213 - sinv * 0.787), (float) (0.715 - cosv * 0.715 + sinv * 0.715), (float) (0.072 + cosv * 0.928 + sinv * 0.072), 0, 0,
                0, 0, 0, 1, 0});
        // Scales each channel down slightly and adds small offsets, largest in blue.
        ColorMatrix tone = new ColorMatrix(new float[]{
                0.78f, 0, 0, 0, 2,
                0, 0.84f, 0, 0, 6,
                0, 0, 0.95f, 0, 14,
                0, 0, 0, 1, 0});
        // postConcat applies each matrix after those already joined, so colours go through
        // inversion, then hue rotation, then tone.
        ColorMatrix m = new ColorMatrix();
        m.postConcat(inv);
        m.postConcat(hue);
        m.postConcat(tone);
        return m;
    }

    /**
     * Failed keys are refused until 30 seconds after the failure.
     */
    private static final long TILE_DEBOUNCE = 30_000;   // don't re-request failed tiles for 30 s

    /**
     * Memory → disk → network. A miss returns null and loads on a worker; the view is
     * invalidated when the tile lands. {@code allowFetch=false} is for the parent-zoom
     * fallback so it never queues a second download.
     */
    private Bitmap tile(final int z, final int x, final int y, boolean allowFetch) {
        // Guards the parent lookup against levels below zero.
        if (z < 0) return null;
        final String key = z + "/" + x + "/" + y;
        Bitmap b = mem.get(key);
        // A memory miss with allowFetch false returns null at once, without touching loading or
        // failed.
        if (b != null || !allowFetch) return b;
        if (loading.contains(key)) return null;
        Long last = failed.get(key);
        // Backoff check: a key that failed within the last 30 seconds returns null without a new
        // request.
        if (last != null && System.currentTimeMillis() - last < TILE_DEBOUNCE) return null;
        // Marked before submission, so later frames skip the key until the worker's result is
        // posted back.
        loading.add(key);
        pool.execute(() -> {
            Bitmap loaded = null;
            final File f = new File(dir, key + ".png");
            try {
                // A disk copy is used only while it is younger than TILE_MAX_AGE. An older file
                // triggers a network fetch but is kept as a fallback.
                if (f.exists() && System.currentTimeMillis() - f.lastModified() < TILE_MAX_AGE) {
                    loaded = decode(f);
                }
                if (loaded == null) {
                    // The tile URL is formatted with Locale.US so the numbers always use ASCII
                    // digits.
                    HttpURLConnection conn = (HttpURLConnection)
                            new URL(String.format(Locale.US, TILE_URL, z, x, y)).openConnection();
                    conn.setRequestProperty("User-Agent", UA);
                    conn.setConnectTimeout(8000);
                    conn.setReadTimeout(10000);
                    if (conn.getResponseCode() == 200) {
                        // The body is written to a .part file and renamed only when complete, so a
                        // cut-off download never stands as a cached tile.
                        File tmp = new File(dir, key + ".part");
                        // Creates the z/x subdirectories on the first tile of a column.
                        tmp.getParentFile().mkdirs();
                        try (InputStream in = conn.getInputStream();
                             OutputStream out = new FileOutputStream(tmp)) {
                            byte[] buf = new byte[16384];
                            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                        }
                        if (tmp.renameTo(f)) loaded = decode(f);
                    }
                    conn.disconnect();
                    // Runs after a non-200 response or a failed rename: an expired disk copy is
                    // decoded rather than leaving the tile blank.
                    if (loaded == null && f.exists()) loaded = decode(f); // stale beats blank
                }
            } catch (Throwable ignored) {
                // offline or blocked: an expired disk copy still beats a blank tile
                if (loaded == null && f.exists()) loaded = decode(f);
            }
            // When loaded stays null, including after an exception with no usable disk copy, the
            // main thread records a failure for the backoff.
            final Bitmap result = loaded;
            ui.post(() -> {
                // Always clears the in-flight mark. A success caches the tile and redraws; a null
                // result stamps the failure time.
                loading.remove(key);
                if (result != null) { mem.put(key, result); invalidate(); }
                else failed.put(key, System.currentTimeMillis());
            });
        });
        return null;
    }

    /**
     * RGB_565 uses two bytes per pixel instead of four and drops alpha, which opaque map tiles do
     * not need.
     */
    private static Bitmap decode(File f) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(f.getPath(), o);
    }
}
