/*
 * Supplies ground height for Predictor from elevation tiles in the Web Mercator grid. tiles()
 * counts what a bounding box needs, and load() brings each tile into memory through fetch(). fetch
 * downloads a tile to disk once and decodes the PNG into 256×256 heights in metres. at() converts
 * a coordinate to a global pixel position and interpolates across up to four tiles via sample().
 * Only load fills the in-memory map, so at() reads flat ground anywhere no load has covered.
 */
package com.zalbemex.radio.coverage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Elevation from Terrarium PNG tiles at zoom Z, cached under the app's files
 * directory. Tiles that are not loaded read as height 0.
 */
public final class Terrain implements Predictor.Elevation {

    /** Tiles per axis at zoom Z. */
    static final int N = 2048;
    public static final int TILE_BYTES = 120000;
    private static final String URL_FMT = "https://s3.amazonaws.com/elevation-tiles-prod/terrarium/%d/%d/%d.png";
    /** Tile zoom level. */
    static final int Z = 11;

    public interface Progress { void step(int done, int total); }

    /**
     * Decoded 256×256 height grids keyed by key(x, y); only load adds entries, and only sample
     * reads them.
     */
    private final Map<Long, short[]> tiles = new HashMap<>();
    private final File dir;

    /**
     * The cache path embeds zoom 11, matching Z; each tile sits at x/y.png beneath it.
     */
    public Terrain(Context c) { dir = new File(c.getFilesDir(), "terrain/11"); }

    /** Returns {tiles covering the box, tiles neither loaded nor cached on disk}. */
    public int[] tiles(double la1, double lo1, double la2, double lo2) {
        int x1 = Terrain.tileX(lo1), x2 = Terrain.tileX(lo2);
        // Mercator rows grow southward, so the northern edge la2 gives the smaller row; the loops
        // expect la1 <= la2 and lo1 <= lo2.
        int y1 = Terrain.tileY(la2), y2 = Terrain.tileY(la1);
        int missing = 0;
        for (int y = y1; y <= y2; y++)
            for (int x = x1; x <= x2; x++)
                if (!tiles.containsKey(key(x, y))
                        && !new File(dir, x + "/" + y + ".png").exists()) missing++;
        // The first value counts every tile in the box, loaded or not.
        return new int[]{(x2 - x1 + 1) * (y2 - y1 + 1), missing};
    }

    /**
     * Loads the tiles covering the box, downloading the missing ones. Returns
     * null, or a message saying how many tiles could not be had.
     */
    public String load(double la1, double lo1, double la2, double lo2, Progress p) {
        int x1 = Terrain.tileX(lo1), x2 = Terrain.tileX(lo2);
        int y1 = Terrain.tileY(la2), y2 = Terrain.tileY(la1);
        int total = (x2 - x1 + 1) * (y2 - y1 + 1), missing = 0, done = 0;
        for (int y = y1; y <= y2; y++)
            for (int x = x1; x <= x2; x++) {
                // Called before each tile, so the last report shows total-1 of total.
                if (p != null) p.step(done, total);
                // Tiles already in memory are neither fetched again nor counted as missing.
                if (!tiles.containsKey(key(x, y))) {
                    short[] t = fetch(x, y);
                    if (t != null) tiles.put(key(x, y), t);
                    else missing++;
                }
                done++;
            }
        return missing == 0 ? null
                : Txt.s(R.string.packet_cov_terrain_missing, missing, total);
    }

    /** Reads a tile from disk, downloading it first if needed; null on any failure. */
    private short[] fetch(int x, int y) {
        File f = new File(dir, x + "/" + y + ".png");
        try {
            if (!f.exists()) {
                // Reached only without a cached file; a cached tile skips the network entirely.
                HttpURLConnection c = (HttpURLConnection) new URL(
                        String.format(Locale.US, URL_FMT, Z, x, y)).openConnection();
                c.setRequestProperty("User-Agent", "SignalDeck/1.0 (Android; com.zalbemex.radio)");
                c.setConnectTimeout(10_000);
                c.setReadTimeout(15_000);
                // Any status other than 200 gives up on this tile and leaves the disk cache
                // untouched.
                if (c.getResponseCode() != 200) { c.disconnect(); return null; }
                // Write aside, promote when complete: a download that dies in the
                // middle must never pass as a tile next time.
                File part = new File(dir, x + "/" + y + ".part");
                part.getParentFile().mkdirs();
                try (InputStream in = c.getInputStream();
                     OutputStream out = new FileOutputStream(part)) {
                    byte[] b = new byte[16384]; int n;
                    while ((n = in.read(b)) > 0) out.write(b, 0, n);
                }
                c.disconnect();
                // If the rename fails the .part file stays, the tile counts as missing, and the
                // exists() checks never see it.
                if (!part.renameTo(f)) return null;
            }
            // Decode unscaled and unpremultiplied so the colour channels keep
            // the exact height code.
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;
            o.inScaled = false; o.inPremultiplied = false;
            Bitmap bmp = BitmapFactory.decodeFile(f.getPath(), o);
            // An undecodable or wrongly sized file is deleted, so the next load downloads it
            // again.
            if (bmp == null || bmp.getWidth() != 256 || bmp.getHeight() != 256) {
                f.delete(); return null;
            }
            int[] px = new int[256 * 256];
            bmp.getPixels(px, 0, 256, 0, 0, 256, 256);
            // The pixels are copied out first, so the bitmap's memory is freed before the
            // conversion loop.
            bmp.recycle();
            short[] h = new short[256 * 256];
            for (int i = 0; i < h.length; i++) {
                int p = px[i];
                // Terrarium: R*256 + G + B/256 - 32768 metres, clamped to -500..9000.
                double m = ((p >> 16) & 0xFF) * 256 + ((p >> 8) & 0xFF) + (p & 0xFF) / 256.0 - 32768;
                // The clamp keeps every height inside short range before the cast.
                h[i] = (short) Math.max(-500, Math.min(9000, Math.round(m)));
            }
            return h;
        } catch (Throwable t) { return null; }
    }

    /** Elevation in metres, bilinear between the four nearest samples. */
    @Override public double at(double lat, double lon) {
        // Global pixel x at N*256 = 524288 pixels per axis; the -0.5 places each sample at its
        // pixel centre, so fx measures from the nearest centres.
        double px = (lon + 180) / 360 * N * 256.0 - 0.5;
        // Clamped to ±85 degrees as in tileY, which keeps tan and 1/cos finite.
        double lr = Math.toRadians(Math.max(-85, Math.min(85, lat)));
        double py = (1 - Math.log(Math.tan(lr) + 1 / Math.cos(lr)) / Math.PI) / 2
                * N * 256.0 - 0.5;
        int x0 = (int) Math.floor(px), y0 = (int) Math.floor(py);
        double fx = px - x0, fy = py - y0;
        // The four neighbours can lie in different tiles; sample resolves each one's tile on its
        // own.
        double a = sample(x0, y0), b = sample(x0 + 1, y0), c = sample(x0, y0 + 1), d = sample(x0 + 1, y0 + 1);
        // With fx = 0.25 and fy = 0, this gives 0.75*a + 0.25*b.
        return (a * (1 - fx) + b * fx) * (1 - fy) + (c * (1 - fx) + d * fx) * fy;
    }

    private double sample(int px, int py) {
        // >>8 selects the tile and &0xFF the pixel within it; coordinates past the map edges land
        // on tiles that are never loaded and read 0.
        short[] t = tiles.get(key(px >> 8, py >> 8));
        if (t == null) return 0;             // unknown tile → flat
        return t[(py & 0xFF) * 256 + (px & 0xFF)];
    }

    static int tileX(double lon) {
        // Longitude 0 gives 180/360*2048 = 1024; the clamp keeps a box edge at +180 inside 0..N-1.
        return (int) Math.max(0, Math.min(N - 1, Math.floor((lon + 180) / 360 * N)));
    }

    static int tileY(double lat) {
        double l = Math.toRadians(Math.max(-85, Math.min(85, lat)));
        // Latitude 0 gives (1 - 0)/2*2048 = 1024; northern latitudes give smaller rows.
        return (int) Math.max(0, Math.min(N - 1,
                Math.floor((1 - Math.log(Math.tan(l) + 1 / Math.cos(l)) / Math.PI) / 2 * N)));
    }

    /**
     * x takes the high 32 bits and y the low; the mask stops a negative y from sign-extending over
     * x.
     */
    private static long key(int x, int y) { return ((long) x << 32) | (y & 0xFFFFFFFFL); }
}
