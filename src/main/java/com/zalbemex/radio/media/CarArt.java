/*
 * Draws the car display's media-browser artwork into bitmaps from the live radio state. panelFor
 * copies readings from a RadioService into a State, and panel paints a fresh 512px bitmap from
 * that State on every call. The layers, in order, are a gradient ground with corner traces, a
 * state-coloured ring, the zone text and status pill, the channel number, the frequency and chips,
 * and the S-meter. State.key reduces every field that affects the art to one string, with RSSI
 * binned, so a caller can compare keys to decide when to redraw. The 128px channel and zone tiles
 * live in one static map, guarded by the class lock of their synchronized builders, and nothing
 * removes them.
 */
package com.zalbemex.radio.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.zalbemex.ChannelStore;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.coverage.CoverageMath;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.ui.Neo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Artwork for the car-display media browser, drawn to bitmaps on the fly
 * so it follows the live radio state.
 *
 * Pieces:
 *   - {@link #channelTile} — a 128px tile with the channel number, used as the
 *     icon on every channel row in the car's list.
 *   - {@link #zoneTile} — a 128px glyph tile for the zone rows.
 *   - {@link #panel} — the 512px "now playing" art: a mode-coloured ring,
 *     the zone and status pill, the big channel number, frequency/mode/power
 *     (or caller/target) chips, and the receive S-meter.
 */
public final class CarArt {
    // Background gradient colours: GROUND_TOP → GROUND.
    private static final int GROUND_TOP = 0xFF0D1B2B;
    private static final int GROUND     = 0xFF060B12;

    // Accent colours.
    private static final int CYAN   = 0xFF19D3FF;
    private static final int VIOLET = 0xFFB08CFF;
    private static final int AMBER  = 0xFFFFB020;
    private static final int YELLOW = 0xFFFFD84D;
    private static final int GREEN  = 0xFF2BEA7A;
    private static final int RED    = 0xFFFF5468;

    // Text colours.
    private static final int MUTED = 0xFF8DA2B8;
    private static final int TEXT_SOFT = 0xFFCFE0EE;
    private static final int DIM  = 0xFF6F849A;

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private CarArt() {}

    /** Sentinel meaning "no real RSSI sample". */
    private static final int NO_RSSI = -999;

    /**
     * The "now playing" big art for the current radio state of {@code radio}.
     */
    public static Bitmap panelFor(Context ctx, RadioService radio) {
        // Each reading is copied into a State, and panel reads only that State, never the service.
        State s = new State();
        s.ch = radio.current();
        s.zone = radio.zoneLabelFor(radio.current());
        s.tx = radio.isTransmitting();
        s.rx = radio.hearing();
        s.scanning = radio.isScanning();
        s.ready = radio.isReady();
        s.muted = radio.isMuted();
        s.dbm = radio.lastRssi();
        s.caller = radio.currentCallsign();
        s.target = radio.currentTarget();
        return panel(ctx, s);
    }

    /** Input to the big-art renderer — everything the draw reads. */
    static final class State {
        /**
         * A null channel makes panel show "--" and skip the frequency and chip row.
         */
        ChannelStore.Channel ch;
        String zone = "";
        boolean tx, rx, scanning, ready, muted;
        int dbm = NO_RSSI;           // receive RSSI, or NO_RSSI
        String caller = "";          // station heard ("" if none)
        String target = "";          // station being called ("" if none)

        /** Key built from every field that changes the art. */
        String key() {
            // Quantize RSSI to 4 dB bins so the key doesn't change on every sample.
            int rssiBin = (rx && dbm != NO_RSSI) ? Math.max(0, Math.min(15, (dbm + 125) / 4)) : -1;
            // Integer division truncates toward zero. -97 dBm gives 28/4 = 7, -130 gives -5/4 = -1
            // and is clamped to 0, and -60 gives 16 and is clamped to 15. Without reception or
            // without a sample the bin is -1, so a stale reading never changes the key. The five
            // flags are joined without separators, e.g. "truefalsefalsetruefalse".
            return (ch == null ? "-" :
                    ch.number + "|" + ch.name + "|" + ch.rxFreq + "|" + ch.power + "|" + ch.isDigital()) + "|" + zone
                    + "|" + tx + rx + scanning + ready + muted
                    + "|" + rssiBin + "|" + caller + "|" + target;
        }
    }

    /**
     * Every layout coordinate in panel is an absolute pixel position that assumes this edge
     * length.
     */
    private static final int S = 512;   // big-art canvas edge

    /**
     * Allocates a new bitmap on every call and caches nothing; later draws cover earlier ones, so
     * the step order sets the layering.
     */
    static Bitmap panel(Context ctx, State s) {
        Bitmap b = Bitmap.createBitmap(S, S, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        float cx = S / 2f;

        // ── ground: radial gradient + faint traces ──
        Paint bg = new Paint();
        // The centre sits slightly above the middle (0.42 × 512 ≈ 215) with radius 409.6; CLAMP
        // holds the corners at GROUND.
        bg.setShader(new RadialGradient(cx, S * 0.42f, S * 0.80f,
                GROUND_TOP, GROUND, Shader.TileMode.CLAMP));
        c.drawRect(0, 0, S, S, bg);
        traces(c, S);

        // ── outer ring: red while transmitting, otherwise the channel's mode colour ──
        final int ringCol;
        // Transmitting overrides the mode colour; with no channel loaded the ring falls back to
        // CYAN.
        if (s.tx) ringCol = RED;
        else if (s.ch != null && s.ch.isDigital()) ringCol = VIOLET;
        else ringCol = CYAN;

        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(5f);
        ring.setColor(Neo.alpha(ringCol, 0x88));
        // A 10px inset with a 46px corner radius keeps the 5px stroke fully inside the bitmap.
        c.drawRoundRect(new RectF(10, 10, S - 10, S - 10), 46, 46, ring);

        // ── status strip: zone (top-left, caps) + a tinted
        //    status pill (top-right) in the state colour.
        Typeface ui = Neo.ui(ctx);
        Paint zonePaint = text(ctx, ui, 26f, MUTED);
        Neo.tracking(zonePaint, 0.18f);
        // Skipped when the zone is empty. Locale.US upper-casing keeps the result the same
        // whatever the device locale.
        if (s.zone != null && !s.zone.isEmpty())
            c.drawText(Txt.s(R.string.intercom_carart_zone, s.zone).toUpperCase(java.util.Locale.US), 40f, 70f, zonePaint);

        final String stWord; final int stCol;
        // The first matching state wins. A radio that is not ready shows the off word even if
        // other flags are set, and transmit outranks receive, scanning and muted.
        if (!s.ready)        { stWord = Txt.s(R.string.intercom_carart_radio_off); stCol = AMBER; }
        else if (s.tx)       { stWord = Txt.s(R.string.intercom_carart_transmitting); stCol = RED; }
        else if (s.rx)       { stWord = Txt.s(R.string.intercom_carart_receiving); stCol = GREEN; }
        else if (s.scanning) { stWord = Txt.s(R.string.intercom_carart_scanning); stCol = VIOLET; }
        else if (s.muted)    { stWord = Txt.s(R.string.intercom_carart_paused); stCol = MUTED; }
        else           { stWord = Txt.s(R.string.intercom_carart_ready); stCol = CYAN; }

        Paint stPaint = text(ctx, Neo.ui(ctx), 26f, stCol);
        Neo.tracking(stPaint, 0.12f);
        // The width is the text plus 34px, i.e. 17px on each side, which matches the text start at
        // left + 17.
        float pillW = stPaint.measureText(stWord) + 34f;
        Paint pillFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        pillFill.setColor(Neo.alpha(stCol, 0x2A));
        Paint pillStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        pillStroke.setStyle(Paint.Style.STROKE); pillStroke.setStrokeWidth(3f);
        pillStroke.setColor(Neo.alpha(stCol, 0xCC));
        // The right edge is fixed at 472, so longer words grow the pill leftward. The height of 46
        // with radius 23 gives fully rounded ends.
        RectF pillR = new RectF(S - 40f - pillW, 38f, S - 40f, 84f);
        c.drawRoundRect(pillR, 23f, 23f, pillFill);
        c.drawRoundRect(pillR, 23f, 23f, pillStroke);
        c.drawText(stWord, pillR.left + 17f, 71f, stPaint);

        // ── big channel number with a glow ──
        String num = (s.ch == null) ? "--" : String.format(Locale.US, "%02d", s.ch.number);
        int numCol = s.tx ? RED : GREEN;
        // "%02d" pads to at least two digits, so channel 3 shows "03". Three-digit numbers drop to
        // 150px to fit, while "--" keeps 196px.
        float numSize = num.length() > 2 ? 150f : 196f;
        Paint numPaint = text(ctx, Neo.display(ctx), numSize, numCol);
        numPaint.setTextAlign(Paint.Align.CENTER);
        numPaint.setShadowLayer(34f, 0f, 0f, Neo.alpha(numCol, 0xB0));
        Paint.FontMetrics nfm = numPaint.getFontMetrics();
        // Centres the glyphs on y = 250. ascent is negative, so ascent -180 and descent 50 give a
        // baseline of 250 + 65 = 315.
        float numBase = 250f - (nfm.ascent + nfm.descent) / 2f;
        c.drawText(num, cx, numBase, numPaint);

        // ── frequency + chips (only when a channel is loaded) ──
        if (s.ch != null) {
            Paint fp = text(ctx, Neo.mono(ctx), 44f, TEXT_SOFT);
            fp.setTextAlign(Paint.Align.CENTER);
            c.drawText(Txt.freqMhz(s.ch.rxFreq, 3) + " MHz", cx, 372f, fp);

            String[] labels;
            int[] colors;
            // Mode · band · power.
            String mode = s.ch.isDigital() ? "DMR" : "FM";
            // rxFreq values below 300_000_000 are labelled VHF and all others UHF. Power 1 is high
            // and red; any other value counts as low and amber.
            String band = s.ch.rxFreq < 300_000_000 ? "VHF" : "UHF";
            String pwr  = s.ch.power == 1 ? Txt.s(R.string.intercom_carart_high_pwr) : Txt.s(R.string.intercom_carart_low_pwr);
            labels = new String[] { mode, band, pwr };
            colors = new int[] {
                    s.ch.isDigital() ? VIOLET : CYAN,
                    CYAN,
                    s.ch.power == 1 ? RED : AMBER
            };
            // With a caller, the chips show the caller (and target, if any) instead, truncated to 14 chars.
            if (s.caller != null && !s.caller.isEmpty()) {
                // A name longer than 14 chars becomes its first 13 plus an ellipsis, keeping 14 in
                // all; exactly 14 is kept as is. A null target counts as empty.
                String who = s.caller.length() > 14 ? s.caller.substring(0, 13) + "…" : s.caller;
                String targ = s.target == null ? "" : (s.target.length() > 14 ? s.target.substring(0, 13) + "…" : s.target);
                // When there is a caller, these chips replace the mode, band and power chips
                // entirely.
                if (targ.isEmpty()) { labels = new String[]{ who };                 colors = new int[]{ AMBER }; }
                else                { labels = new String[]{ who, targ };           colors = new int[]{ AMBER, VIOLET }; }
            }

            // The colour passed here is a placeholder; each chip sets its own colour before its
            // label is drawn.
            Paint chipP = text(ctx, Neo.ui(ctx), 24f, 0);
            Neo.tracking(chipP, 0.10f);
            float[] chipW = new float[labels.length];
            // Each chip is its text width plus 30px, and the label is drawn at x + 15 so the
            // padding is even.
            float total = 0; for (int i = 0; i < labels.length; i++) { chipW[i] = chipP.measureText(labels[i]) + 30f; total += chipW[i]; }
            float gap = 12f;
            // Centres the row. For chips of 80, 80 and 100, total = 260 plus two 12px gaps = 284,
            // so x = (512 − 284)/2 = 114.
            float x = (S - (total + gap * (labels.length - 1))) / 2f, cy1 = 396f, ch1 = 40f;
            for (int i = 0; i < labels.length; i++) {
                RectF chip = new RectF(x, cy1, x + chipW[i], cy1 + ch1);
                Paint st = new Paint(Paint.ANTI_ALIAS_FLAG);
                st.setStyle(Paint.Style.STROKE); st.setStrokeWidth(2.5f);
                st.setColor(Neo.alpha(colors[i], 0xAA));
                c.drawRoundRect(chip, 11f, 11f, st);
                chipP.setColor(colors[i]);
                c.drawText(labels[i], x + 15f, cy1 + 29f, chipP);
                x += chipW[i] + gap;
            }
        }

        // ── RX S-meter: 18 cells over a 424px strip; lit count follows -125..-65 dBm ──
        int cells = 18, cellGap = 5;
        // (424 − 17 × 5)/18 ≈ 18.83px per cell. The strip spans 44 to 468, the same right edge as
        // the reading label.
        float cellW = (424 - (cells - 1) * cellGap) / (float) cells;
        float mx = 44f, my = 472f, meterH = 20f;
        int lit = 0;
        if (s.rx && s.dbm != NO_RSSI) {
            float f = (s.dbm + 125) / 60f;            // -125 dBm → 0, -65 dBm → 1
            // -95 dBm gives f = 30/60 = 0.5, so round(9.0) = 9 cells lit. At -125 or below none
            // are lit; at -65 or above all 18 are.
            lit = Math.round(Math.max(0f, Math.min(1f, f)) * cells);
        }
        Paint cp = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (int i = 0; i < cells; i++) {
            // Cells 0–9 are green (i < 9.9), 10–14 yellow (i < 14.4) and 15–17 red.
            int col = i < cells * 0.55 ? GREEN : (i < cells * 0.80 ? YELLOW : RED);
            // Unlit cells keep their zone colour at low alpha, so the full scale stays visible.
            if (i >= lit) col = Neo.alpha(col, 0x22);
            cp.setColor(col);
            float x0 = mx + i * (cellW + cellGap);
            c.drawRoundRect(new RectF(x0, my, x0 + cellW, my + meterH), 4f, 4f, cp);
        }
        Paint lp = text(ctx, Neo.mono(ctx), 22f, (s.rx && s.dbm != NO_RSSI) ? TEXT_SOFT : DIM);
        // "No signal" text instead of a reading when there's no real sample.
        String rLabel = (s.rx && s.dbm != NO_RSSI)
                ? (CoverageMath.sUnits(s.dbm) + "  " + s.dbm + " dBm")
                : Txt.s(R.string.intercom_carart_no_signal);
        lp.setTextAlign(Paint.Align.RIGHT);
        // Right-aligned at x = 468 on baseline 464, just above the 472 meter top.
        c.drawText(rLabel, S - 44f, my - 8f, lp);

        return b;
    }

    /** Faint trace polylines in the corners — ambient texture. */
    private static void traces(Canvas c, int s) {
        // Each row of tr holds x,y pairs drawn as a polyline, with a dot on the last point; the
        // right-hand rows mirror the left through s − x.
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2f);
        p.setColor(Neo.alpha(CYAN, 0x1E));
        Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        dot.setColor(Neo.alpha(CYAN, 0x40));
        float[][] tr = {
                {30, 130, 90, 130, 120, 100},
                {30, 160, 70, 160, 100, 190, 150, 190},
                {s - 30, 140, s - 100, 140, s - 130, 110},
                {s - 30, 170, s - 80, 170},
                {30, 330, 80, 330, 110, 360},
                {s - 30, 320, s - 90, 320, s - 120, 350, s - 170, 350},
        };
        for (float[] seg : tr) {
            Path path = new Path();
            path.moveTo(seg[0], seg[1]);
            // The i + 1 < length condition stops before a trailing unpaired value.
            for (int i = 2; i + 1 < seg.length; i += 2) path.lineTo(seg[i], seg[i + 1]);
            c.drawPath(path, p);
            c.drawCircle(seg[seg.length - 2], seg[seg.length - 1], 4f, dot);
        }
    }

    /**
     * Anti-aliased text paint; callers add alignment, tracking or a shadow afterwards.
     */
    private static Paint text(Context ctx, Typeface tf, float px, int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(tf); p.setTextSize(px); p.setColor(color);
        return p;
    }

    // ── list tiles (128px) ──

    private static final Map<String, Bitmap> tiles = new HashMap<>();

    /** Tile for one channel in the car's browse list — channel number
     *  over a mode-tinted rim. Cached. */
    public static Bitmap channelTilePublic(Context ctx, ChannelStore.Channel ch) {
        // Public entry points that delegate to the synchronized, cached builders below.
        return channelTile(ctx, ch);
    }

    /** Glyph tile for the zone rows. Cached. */
    public static Bitmap zoneTilePublic(Context ctx, String zoneName) {
        return zoneTile(ctx, zoneName);
    }

    /**
     * The key is the number plus the type, so channels that share both get the same bitmap
     * instance. The name is not part of the key, and every caller receives the shared cached
     * bitmap.
     */
    static synchronized Bitmap channelTile(Context ctx, ChannelStore.Channel ch) {
        String key = "ch" + ch.number + "|" + ch.type;
        Bitmap hit = tiles.get(key);
        if (hit != null) return hit;
        final int s = 128;
        // Digital channels get VIOLET and all others CYAN, which also picks the lighter number
        // tint.
        int acc = ch.isDigital() ? VIOLET : CYAN;
        Bitmap b = tileBase(acc);
        Canvas c = new Canvas(b);
        String num = String.format(Locale.US, "%02d", ch.number);
        // Three or more digits drop to 44px so they fit within the 120px tile interior.
        Paint numP = text(ctx, Neo.display(ctx), num.length() > 2 ? 44f : 58f,
                acc == VIOLET ? Neo.VIOLET_LIGHT : Neo.CYAN_LIGHT);
        numP.setTextAlign(Paint.Align.CENTER);
        numP.setShadowLayer(10f, 0f, 0f, Neo.alpha(acc, 0xAA));
        Paint.FontMetrics fm = numP.getFontMetrics();
        // Uses the same ascent/descent centring as the big number, here around y = 64.
        c.drawText(num, s / 2f, s / 2f - (fm.ascent + fm.descent) / 2f, numP);
        tiles.put(key, b);
        return b;
    }

    static synchronized Bitmap zoneTile(Context ctx, String zoneName) {
        // Pick a glyph by substrings of the lower-cased zone name.
        String n = (zoneName == null ? "" : zoneName).toLowerCase(Locale.US);
        final String icon;
        if (n.contains("last heard"))       icon = "intercom";
        else if (n.contains("fav"))         icon = "star";     // Favorites
        else if (n.contains("weather") || n.contains("wx")) icon = "alert";   // Weather
        else if (n.contains("dmr"))         icon = "radio";    // DMR
        else if (n.contains("nearby"))      icon = "repeaters"; // Nearby repeaters
        else if (n.contains("gmrs") || n.contains("family") || n.contains("frs"))
                                            icon = "intercom"; // Family Radios / GMRS
        else if (n.contains("all"))         icon = "channels"; // All Channels
        else                                icon = "zone";     // any other zone
        // Keyed by glyph rather than by name, so every zone that maps to the same glyph shares one
        // bitmap.
        String key = "zone|" + icon;
        Bitmap hit = tiles.get(key);
        if (hit != null) return hit;
        // White glyph on a transparent 128px bitmap.
        final int s = 128;
        Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        Neo.IconDrawable glyph = new Neo.IconDrawable(icon, 0xFFFFFFFF);
        // A 16px inset gives a 96px glyph centred in the tile.
        glyph.setBounds(16, 16, 112, 112);
        glyph.draw(c);
        tiles.put(key, b);
        return b;
    }

    /** Rounded tile ground with an accent-tinted rim, shared by the channel tiles. */
    private static Bitmap tileBase(int acc) {
        // Not cached itself; channelTile draws on the returned bitmap and caches the result.
        final int s = 128;
        Bitmap b = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        // Vertical GROUND_TOP→GROUND gradient fill.
        Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        bg.setShader(new LinearGradient(0, 0, 0, s,
                GROUND_TOP, GROUND, Shader.TileMode.CLAMP));
        // A 4px inset keeps the 3px rim stroke inside the bitmap edges.
        RectF r = new RectF(4, 4, s - 4, s - 4);
        c.drawRoundRect(r, 26f, 26f, bg);
        Paint rimP = new Paint(Paint.ANTI_ALIAS_FLAG);
        rimP.setStyle(Paint.Style.STROKE); rimP.setStrokeWidth(3f);
        rimP.setColor(Neo.alpha(acc, 0x99));
        c.drawRoundRect(r, 26f, 26f, rimP);
        return b;
    }
}
