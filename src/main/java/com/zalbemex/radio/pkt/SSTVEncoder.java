/*
 * Turns an image into SSTV audio as mono 16-bit PCM samples at 8 kHz. The image is first scaled to
 * the mode's raster and each row is split into RGB and YCbCr values. A leader tone and the VIS
 * header go out first, then the rows in the chosen mode's layout of sync, porch and scan spans,
 * then a closing leader. One Tone instance carries the sample buffer, the oscillator phase and the
 * rounding error through the whole frame, so every span must be written in transmit order.
 * durationMs uses the same timing tables to size that buffer and to give the label.
 */
package com.zalbemex.radio.pkt;

import android.graphics.Bitmap;

/**
 * SSTV frame encoder. Supported modes: Robot 8/12 B/W, Robot 24 Color,
 * Robot 36, Scottie S1/S2, Martin M1/M2 and PD-90. Output is mono 8 kHz
 * 16-bit PCM, starting with a leader tone and the VIS header.
 */
public final class SSTVEncoder {

    /** Output sample rate, Hz (mono, 16-bit). */
    public static final int SAMPLE_RATE = 8000;

    // VIS mode codes for the supported modes.
    public static final int ROBOT_8_BW   = 0x02;
    public static final int ROBOT_12_BW  = 0x03;
    public static final int ROBOT_24_COLOR = 0x04;
    public static final int ROBOT_36     = 0x08;
    public static final int MARTIN_M2    = 0x28;
    public static final int SCOTTIE_S2   = 0x38;
    public static final int PD_90        = 0x63;
    public static final int SCOTTIE_S1   = 0x3C;
    public static final int MARTIN_M1    = 0x2C;

    public static final int[] MODES = {
            ROBOT_8_BW, ROBOT_12_BW, ROBOT_24_COLOR, ROBOT_36,
            MARTIN_M2, SCOTTIE_S2, PD_90, SCOTTIE_S1, MARTIN_M1
    };

    /**
     * Does a linear scan of MODES, so a code is supported only if it appears in that array.
     */
    public static boolean isSupported(int vis) {
        for (int v : MODES) if (v == vis) return true;
        return false;
    }

    // --------------------------------------------------------------- tunables
    /** Frequency for pixel value 0. */
    private static final double F_BLACK = 1500.0;
    /** Frequency for pixel value 255. */
    private static final double F_WHITE = 2300.0;
    private static final double F_LEADER = 1900.0;
    private static final double F_SYNC = 1200.0;
    private static final double F_BIT1 = 1100.0; // VIS logical 1
    private static final double F_BIT0 = 1300.0; // VIS logical 0
    /** Modulation amplitude, well under full scale to leave headroom. */
    private static final double AMP = 30000.0;

    // ----------------------------------------------- Martin M1 / M2 timing (ms)
    private static final double M_GAP         = 0.572;       // separator gap around each colour scan
    private static final double M1_SCAN       = 146.4320;    // per channel, ms (→ 446.446 ms line)
    private static final double M2_SCAN       = M1_SCAN / 2; // per channel, ms (→ 226.798 ms line)
    private static final double M_SYNC        = 4.862;

    // --------------------------------------------- Scottie S1 / S2 timing (ms)
    private static final double SC_GAP        = 1.5;
    private static final double SCOTTIE_SYNC  = 9.0;
    private static final double S1_SCAN       = 138.24;
    private static final double S2_SCAN       = 88.064;

    // ------------------------------------------------ PD-90 timing (ms)
    private static final double PD_SYNC       = 20.0;
    private static final double PD_PORCH      = 2.08;
    private static final double PD90_SCAN     = 170.24;      // per Y and Cr/Cb channel, ms

    private SSTVEncoder() {
    }

    // ------------------------------------------------------------- timing api

    /** Total transmit duration in ms for {@code vis}. */
    public static int durationMs(int vis) {
        // PD-90 sends two image rows per frame, so 256 rows give 128 frames. With lineMs 703.04
        // that is 89989.12 ms, and adding 1110 gives 91099 ms.
        int lines = (vis == PD_90) ? (lines(vis) / 2) : lines(vis); // PD processes 2 image rows per frame
        // The sum is 100 + 300 + 10 + 300 + 30 + 8 × 30 + 30 = 1010 ms, which matches the spans
        // emitted by encodePixels and vis.
        double preamble = 1010.0; // 100 ms leader + VIS header (300+10+300+30, 8 bits of 30, 30 stop)
        // Example for Martin M1: 256 × 446.446 + 1010 + 100 = 115400.176, which the int cast
        // truncates to 115400 ms.
        return (int) (lines * lineMs(vis) + preamble + 100.0);       // trailing leader tone
    }

    public static boolean isLong(int vis) {
        // Robot 36 takes 240 × 150 + 1110 = 37110 ms and is long. Robot 8 takes 9030 ms and is
        // not.
        return durationMs(vis) > 30000;
    }

    public static String name(int vis) {
        switch (vis) {
            case ROBOT_8_BW: return "Robot 8 BW";
            case ROBOT_12_BW: return "Robot 12 BW";
            case ROBOT_24_COLOR: return "Robot 24 Color";
            case ROBOT_36: return "Robot 36";
            case MARTIN_M1: return "Martin M1";
            case MARTIN_M2: return "Martin M2";
            case SCOTTIE_S1: return "Scottie S1";
            case SCOTTIE_S2: return "Scottie S2";
            case PD_90: return "PD 90";
            default: return "?";
        }
    }

    /** Mode name with its approximate duration in seconds. */
    public static String label(int vis) {
        // Martin M1 gives 115400 / 1000 = 115.4, which rounds to the label "Martin M1 (≈115 s)".
        return name(vis) + " (≈" + Math.round(durationMs(vis) / 1000.0) + " s)";
    }

    static int lines(int vis) {
        switch (vis) {
            case ROBOT_8_BW:
            case ROBOT_12_BW:
            case ROBOT_24_COLOR: return 120;
            case ROBOT_36: return 240;
            // Any code not listed, including unsupported ones, gets 256 rows.
            default: return 256;
        }
    }

    static int width(int vis) {
        switch (vis) {
            case ROBOT_12_BW:
            case ROBOT_8_BW: return 160;
            default: return 320;
        }
    }

    /**
     * The per-line time in ms, matching the spans encodePixels emits for each line. It returns 0
     * for unknown codes, so durationMs then counts only the preamble and trailer.
     */
    static double lineMs(int vis) {
        switch (vis) {
            case ROBOT_8_BW: return 66.0;      // 7 + 3 + 56
            case ROBOT_12_BW: return 100.0;    // 7 + 3 + 90
            case ROBOT_24_COLOR: return 197.0; // 6 + 3 + 88 + 2 × (4.5 + 1.5 + 44)
            case ROBOT_36: return 150.0;       // 9 + 3 + 88 + 4.5 + 1.5 + 44
            case MARTIN_M1:
            case MARTIN_M2: {
                double scan = vis == MARTIN_M1 ? M1_SCAN : M2_SCAN;
                // Example for M1: 4.862 + 4 × 0.572 + 3 × 146.432 = 446.446 ms.
                return M_SYNC + 4 * M_GAP + 3 * scan;
            }
            case SCOTTIE_S1:
            case SCOTTIE_S2: {
                double scan = vis == SCOTTIE_S1 ? S1_SCAN : S2_SCAN;
                // The start-of-image sync sent once before the first row is not part of this
                // per-line figure.
                return SCOTTIE_SYNC + 3 * SC_GAP + 3 * scan;
            }
            case PD_90: return PD_SYNC + PD_PORCH + 4 * PD90_SCAN; // Y, Cr, Cb, Y per frame
            default: return 0.0;
        }
    }

    // --------------------------------------------------------------- encode

    /**
     * Encode {@code bitmap} to a 16-bit mono PCM SSTV frame in mode {@code vis}.
     * The image is first scaled to the mode's raster.
     */
    public static short[] encode(Bitmap bitmap, int vis) {
        int width = width(vis), lines = lines(vis);
        // The image is resampled with filtering to exactly width × lines, so encodePixels always
        // gets a full raster with an even row count.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, lines, true);
        int[] px = new int[width * lines];
        // A stride of width packs the rows contiguously, so pixel (x, line) sits at index line ×
        // width + x, as rowOf expects.
        scaled.getPixels(px, 0, width, 0, 0, width, lines);
        return encodePixels(px, width, lines, vis);
    }

    /** Encodes a {@code width}×{@code height} raster of ARGB pixels in mode {@code vis}. */
    static short[] encodePixels(int[] px, int width, int height, int vis) {
        // The duration estimate only presizes the buffer. Tone grows the buffer if the real output
        // is longer.
        Tone t = new Tone(durationMs(vis));
        t.tone(F_LEADER, 100);
        vis(t, vis);

        double[] y = new double[width];
        double[] cb = new double[width];
        double[] cr = new double[width];
        double[] r = new double[width];
        double[] gg = new double[width];
        double[] b = new double[width];
        // Second-row buffers that only PD-90 uses. The other modes ignore them.
        double[] y2 = new double[width], cb2 = new double[width], cr2 = new double[width]; // PD row pair

        if (vis == SCOTTIE_S1 || vis == SCOTTIE_S2) t.tone(F_SYNC, SCOTTIE_SYNC); // Scottie's start-of-image sync
        for (int line = 0; line < height; line++) {
            // Refills all six row arrays from the current row before each mode writes its line.
            // Each mode sends only the arrays it needs.
            rowOf(px, width, line, y, cb, cr, r, gg, b);
            switch (vis) {
                case ROBOT_24_COLOR:
                    t.tone(F_SYNC, 6.0);
                    t.tone(1500, 3.0);
                    t.pixels(y, 88.0);
                    // Cr scan behind a 1500 Hz separator and a 1900 Hz porch. The Cb scan on the
                    // next line uses a 2300 Hz separator instead.
                    t.tone(1500, 4.5); t.tone(1900, 1.5); t.pixels(cr, 44.0);
                    t.tone(2300, 4.5); t.tone(1900, 1.5); t.pixels(cb, 44.0);
                    break;
                case ROBOT_36:
                    t.tone(F_SYNC, 9.0);
                    t.tone(1500, 3.0);
                    t.pixels(y, 88.0);
                    // chroma alternates by line: Cr on even lines, Cb on odd lines
                    if ((line & 1) == 0) {
                        // Even lines carry Cr with a 1500 Hz separator and odd lines carry Cb with
                        // a 2300 Hz separator, each scanned over 44 ms.
                        t.tone(1500, 4.5); t.tone(1900, 1.5); t.pixels(cr, 44.0);
                    } else {
                        t.tone(2300, 4.5); t.tone(1900, 1.5); t.pixels(cb, 44.0);
                    }
                    break;
                case MARTIN_M1:
                case MARTIN_M2: {
                    double scan = vis == MARTIN_M1 ? M1_SCAN : M2_SCAN;
                    t.tone(F_SYNC, M_SYNC);
                    // Channel order is green, blue, red, each scan preceded by a 0.572 ms 1500 Hz
                    // gap.
                    t.tone(1500, M_GAP); t.pixels(gg, scan);
                    t.tone(1500, M_GAP); t.pixels(b, scan);
                    t.tone(1500, M_GAP); t.pixels(r, scan);
                    t.tone(1500, M_GAP); // trailing separator after each line
                    break;
                }
                case SCOTTIE_S1:
                case SCOTTIE_S2: {
                    double scan = vis == SCOTTIE_S1 ? S1_SCAN : S2_SCAN;
                    // Each line starts directly with the green gap. The sync before green comes
                    // from the start-of-image tone on the first line and from the mid-line sync on
                    // the lines after it.
                    t.tone(1500, SC_GAP); t.pixels(gg, scan);
                    t.tone(1500, SC_GAP); t.pixels(b, scan);
                    t.tone(F_SYNC, SCOTTIE_SYNC); // line sync sits between blue and red
                    t.tone(1500, SC_GAP); t.pixels(r, scan);
                    break;
                }
                case PD_90:
                    // Under encode the row count is always 256, so this only triggers when
                    // encodePixels is called directly with an odd height.
                    if (line + 1 >= height) break;                       // odd trailing row dropped
                    // Row-two RGB overwrites r, gg and b, which is harmless because PD-90 sends
                    // only Y and chroma.
                    rowOf(px, width, line + 1, y2, cb2, cr2, r, gg, b);  // reuse r/g/b, refill row 2
                    for (int i = 0; i < width; i++) {
                        // Chroma is averaged over the row pair because one Cr and one Cb scan
                        // serve both rows.
                        cb[i] = (cb[i] + cb2[i]) * 0.5;
                        cr[i] = (cr[i] + cr2[i]) * 0.5;
                    }
                    t.tone(F_SYNC, PD_SYNC);
                    t.tone(1500, PD_PORCH);
                    t.pixels(y, PD90_SCAN);                              // even-row luma
                    t.pixels(cr, PD90_SCAN);
                    t.pixels(cb, PD90_SCAN);
                    t.pixels(y2, PD90_SCAN);                             // odd-row luma
                    // Together with the loop's own increment this advances two rows per frame. The
                    // next pass therefore starts at the next even row.
                    line++;                                               // skip the odd row, already consumed
                    break;
                default:
                    // Robot 8/12 B/W: luma only
                    t.tone(F_SYNC, 7.0);
                    t.tone(1500, 3.0);
                    // Any code that is neither a colour mode nor Robot 12 gets the 56 ms Robot 8
                    // scan.
                    t.pixels(y, vis == ROBOT_12_BW ? 90.0 : 56.0);
                    break;
            }
        }
        // The trailing 100 ms leader is counted in durationMs as well.
        t.tone(F_LEADER, 100);
        return t.toShorts();
    }

    // ------------------------------------------------------------- colour

    /** Fill {@code y/cb/cr} with luma/chroma and {@code r/g/b} with raw RGB for one row. */
    private static void rowOf(int[] px, int width, int line, double[] y, double[] cb, double[] cr,
                              double[] r, double[] g, double[] b) {
        for (int x = 0; x < width; x++) {
            int c = px[line * width + x];
            // The alpha byte is ignored and only the 8-bit R, G and B fields are used.
            double R = (c >> 16) & 0xFF, G = (c >> 8) & 0xFF, B = c & 0xFF;
            r[x] = R; g[x] = G; b[x] = B;
            // BT.601 full-range YCbCr
            double Y = 0.299 * R + 0.587 * G + 0.114 * B;
            // Example for pure red (255, 0, 0): Y = 76.2, Cb = 128 − 43.0 = 85.0, and Cr = 255.5,
            // which is clamped to 255.
            cb[x] = clamp(128.0 - 0.168736 * R - 0.331264 * G + 0.5 * B);
            cr[x] = clamp(128.0 + 0.5 * R - 0.418688 * G - 0.081312 * B);
            y[x] = clamp(Y);
        }
    }

    // --------------------------------------------------------------- VIS

    private static void vis(Tone t, int vis) {
        t.tone(F_LEADER, 300); t.tone(F_SYNC, 10); t.tone(F_LEADER, 300); t.tone(F_SYNC, 30); // 300-10-300-30
        int ones = 0;
        // Bits go out least significant first. Example: Robot 36 (0x08) sends 0, 0, 0, 1, 0, 0, 0,
        // so ones = 1.
        for (int i = 0; i < 7; i++) { int b = (vis >> i) & 1; ones += b; t.tone(b == 1 ? F_BIT1 : F_BIT0, 30); }
        // A 1 is sent when the count of ones is odd, which makes the total over all eight bits
        // even. For Robot 36 (ones = 1) the parity tone is 1100 Hz.
        t.tone((ones % 2 == 1) ? F_BIT1 : F_BIT0, 30); // parity bit (even parity over 7 data bits)
        t.tone(F_SYNC, 30);                            // stop bit
    }

    // ----------------------------------------------------------- helpers

    private static double clamp(double v) {
        // Keeps luma and chroma inside 0..255, the range pixels maps onto 1500–2300 Hz.
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    // ----------------------------------------------------------- Tone

    /**
     * A phase-continuous synth that carries the fractional sample count over
     * between spans so that long runs of short tones stay sample-accurate.
     */
    private static final class Tone {
        /**
         * n is the count of samples written so far. The tail of buf beyond n is unused.
         */
        private short[] buf;
        private int n = 0;
        private double phase = 0;
        /**
         * Rounding residue in samples carried from the previous span, always between −0.5 and 0.5.
         */
        private double tErr = 0;

        Tone(int totalMillisEstimate) {
            // Integer division drops partial seconds, and 2 seconds of slack are added. Example:
            // 115400 ms gives (115 + 2) × 8000 = 936000 samples.
            buf = new short[(totalMillisEstimate / 1000 + 2) * SAMPLE_RATE];
        }

        private void ensure(int extra) {
            if (n + extra > buf.length) {
                // At least doubles the buffer so repeated small appends stay amortised, but never
                // allocates less than is needed.
                short[] nb = new short[Math.max(buf.length * 2, n + extra)];
                System.arraycopy(buf, 0, nb, 0, n);
                buf = nb;
            }
        }

        private int count(double ms) {
            double exact = SAMPLE_RATE * ms / 1000.0 + tErr;
            // Example: a 4.862 ms sync is 38.896 samples. It rounds to 39 and leaves tErr =
            // −0.104. A following 0.572 ms gap is 4.576 − 0.104 = 4.472 samples, so it writes 4
            // and carries 0.472.
            int c = (int) Math.round(exact);
            tErr = exact - c;
            // A negative rounded count becomes 0, so that span writes no samples.
            return Math.max(c, 0);
        }

        void tone(double freq, double ms) {
            int count = count(ms);
            ensure(count);
            // The phase advance per sample is fixed for the span. Continuing from the stored phase
            // avoids a discontinuity at tone changes.
            double step = 2 * Math.PI * freq / SAMPLE_RATE;
            for (int i = 0; i < count; i++) {
                phase += step;
                buf[n++] = (short) (Math.sin(phase) * AMP);
            }
            // Wrapping the phase keeps it small over long transmissions, where an ever-growing
            // angle would lose sine precision.
            phase %= 2 * Math.PI;
        }

        /** Play {@code v} as a slant tone over {@code ms}, one nearest pixel per sample (phase-continuous). */
        void pixels(double[] v, double ms) {
            int count = count(ms);
            ensure(count);
            int P = v.length;
            for (int i = 0; i < count; i++) {
                // Nearest-pixel resampling across the span. Example: 320 pixels over 704 samples
                // (88 ms) gives about 2.2 samples per pixel, and i = 703 maps to index 319. When
                // count is 0 the loop body never runs, so the division is never reached.
                double val = v[(int) ((long) i * P / count)];
                // Linear from 1500 to 2300 Hz. Example: 128 gives 1500 + 128 × 800 / 255 ≈ 1901.6
                // Hz.
                double freq = F_BLACK + val * (F_WHITE - F_BLACK) / 255.0;
                phase += 2 * Math.PI * freq / SAMPLE_RATE;
                buf[n++] = (short) (Math.sin(phase) * AMP);
            }
            phase %= 2 * Math.PI;
        }

        short[] toShorts() {
            // Returns a trimmed copy of exactly n samples, without the unused buffer tail.
            short[] out = new short[n];
            System.arraycopy(buf, 0, out, 0, n);
            return out;
        }
    }
}
