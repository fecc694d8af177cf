/*
 * Decodes one SSTV picture of a known mode from a stream of audio chunks. Each chunk goes through
 * the IQ demodulator into a growing frequency record. Sync pulses are found in that record; the
 * decoder locks once two syncs lie one line period apart, then takes each following sync that
 * lands within 2% of the expected place, and coasts over up to eight missing ones. A line is read
 * once its last scan is in the record, every pixel the mean frequency over its slice of the scan.
 */
package com.zalbemex.radio.pkt;

import android.graphics.Bitmap;

import com.zalbemex.radio.pkt.sstv.SSTVIQDemodulator;

import java.util.ArrayDeque;
import java.util.Arrays;

public final class SSTVImageDecoderIQ {

    private static final float SYNC_LEVEL = (1350f - 1900f) / 900f;

    private final SSTVMode.Mode mode;
    private final int rate;
    private final double period, tol;
    private SSTVIQDemodulator demod;
    private float[] freq;
    private int n, scanned, pulseStart, above;
    private double cand, lineStart;
    private boolean locked;
    private int coast, rows;
    private final ArrayDeque<Double> pending = new ArrayDeque<>();
    /** Per row: the mode's channels in the order of mode.ch, 0..255; chroma of Robot 36 keyed by type. */
    private int[][][] planes;
    private final int[] chromaType;

    public SSTVImageDecoderIQ(SSTVMode.Mode mode, int sampleRate) {
        this.mode = mode;
        this.rate = sampleRate;
        period = mode.lineMs * sampleRate / 1000.0;
        tol = period * 0.02;
        chromaType = new int[mode.height];
    }

    public void initStreaming() {
        demod = new SSTVIQDemodulator(rate);
        freq = new float[rate * 8];
        n = scanned = rows = coast = 0;
        pulseStart = -1;
        cand = -1;
        locked = false;
        pending.clear();
        planes = new int[mode.height][mode.ch.length][];
    }

    public void processChunk(short[] chunk) {
        if (n + chunk.length > freq.length) freq = Arrays.copyOf(freq, Math.max(freq.length * 2, n + chunk.length));
        float[] out = new float[chunk.length];
        demod.process(chunk, out);
        System.arraycopy(out, 0, freq, n, chunk.length);
        n += chunk.length;
        findSyncs();
        while (locked && !isComplete() && n > lineStart + period + tol + rate / 500) {
            pending.add(lineStart);
            lineStart += period;
            if (++coast > 8) locked = false;
        }
        decodeReady(false);
    }

    private void findSyncs() {
        int confirm = rate / 1000;
        double minWidth = mode.syncMs * rate / 1000 * 0.6;
        for (; scanned < n; scanned++) {
            if (freq[scanned] < SYNC_LEVEL) {
                if (pulseStart < 0) pulseStart = scanned;
                above = 0;
            } else if (pulseStart >= 0 && ++above >= confirm) {
                int end = scanned - above + 1;
                if (end - pulseStart >= minWidth) onSync(end);
                pulseStart = -1;
            }
        }
    }

    private void onSync(double end) {
        if (isComplete()) return;
        if (!locked) {
            if (cand >= 0 && Math.abs(end - cand - period) < tol) {
                locked = true;
                coast = 0;
                pending.add(cand);
                lineStart = end;
            } else cand = end;
        } else if (Math.abs(end - lineStart - period) < tol) {
            pending.add(lineStart);
            lineStart = end;
            coast = 0;
        }
    }

    private void decodeReady(boolean all) {
        double last = 0;
        for (int i = 0; i < mode.ch.length; i++) last = Math.max(last, mode.at[i] + mode.len[i]);
        double need = last * rate / 1000;
        while (!pending.isEmpty() && !isComplete() && (all || pending.peek() + need + rate / 500 <= n))
            decodeLine(pending.poll());
    }

    private void decodeLine(double sync) {
        int w = mode.width;
        double k = rate / 1000.0;
        int[][] row = new int[mode.ch.length][w];
        for (int c = 0; c < mode.ch.length; c++) {
            double from = sync + mode.at[c] * k, px = mode.len[c] * k / w;
            for (int x = 0; x < w; x++) row[c][x] = level(mean(from + x * px, px));
        }
        if (mode.rowsPerSync == 2) {
            planes[rows++] = new int[][]{row[0], row[1], row[2]};
            if (rows < mode.height) planes[rows++] = new int[][]{row[3], row[1], row[2]};
            return;
        }
        if (mode.ch.length > 1 && mode.ch[1] == 'c')
            chromaType[rows] = mean(sync + (mode.at[1] - 5.5) * k, 3.5 * k) < 0 ? 'r' : 'b';
        planes[rows++] = row;
    }

    private double mean(double start, double count) {
        int a = (int) Math.max(0, Math.floor(start)), b = Math.min(n, Math.max(a + 1, (int) Math.ceil(start + count)));
        double s = 0;
        for (int i = a; i < b; i++) s += freq[i];
        return b > a ? s / (b - a) : 0;
    }

    private static int level(double f) {
        int v = (int) Math.round((f * 900 + 400) * 255 / 800);
        return v < 0 ? 0 : Math.min(v, 255);
    }

    public int getProcessedLines() {
        return rows;
    }

    public int getTotalLines() {
        return mode.height;
    }

    public boolean isComplete() {
        return rows >= mode.height;
    }

    /** Reads the lines whose sync was found, even when their audio stops short. */
    public void finalizeStreaming() {
        if (locked && lineStart + period <= n) pending.add(lineStart);
        decodeReady(true);
    }

    public Bitmap getCurrentBitmap() {
        int w = mode.width, h = mode.height;
        int[] argb = new int[w * h];
        Arrays.fill(argb, 0xFF000000);
        for (int y = 0; y < rows; y++) {
            int[][] p = planes[y];
            for (int x = 0; x < w; x++) {
                int r, g, b;
                switch (mode.ch.length == 1 ? 'Y' : mode.ch[0]) {
                    case 'G':
                        r = p[2][x];
                        g = p[0][x];
                        b = p[1][x];
                        break;
                    case 'Y':
                        if (mode.ch.length == 1) {
                            r = g = b = p[0][x];
                            break;
                        }
                        int cr = chroma(y, 'r', x), cb = chroma(y, 'b', x), l = p[0][x];
                        r = clamp(l + 1.402 * (cr - 128));
                        g = clamp(l - 0.344136 * (cb - 128) - 0.714136 * (cr - 128));
                        b = clamp(l + 1.772 * (cb - 128));
                        break;
                    default:
                        r = g = b = 0;
                }
                argb[y * w + x] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Cr or Cb for a row: its own plane, or for Robot 36 the nearest row within two that carries it. */
    private int chroma(int y, char type, int x) {
        if (mode.ch[1] != 'c') return planes[y][type == 'r' ? 1 : 2][x];
        for (int d : new int[]{0, -1, 1, -2, 2}) {
            int r = y + d;
            if (r >= 0 && r < rows && chromaType[r] == type) return planes[r][1][x];
        }
        return 128;
    }

    private static int clamp(double v) {
        return v < 0 ? 0 : v > 255 ? 255 : (int) v;
    }
}
