/*
 * The SSTV modes SSTVEncoder sends, by VIS code, with the raster and the line layout a decoder
 * needs. Each scan of a line is given as a channel letter, its start in ms counted from the end
 * of the line's sync pulse, and its length: Y luma (y the second row of a PD pair), R G B, r Cr,
 * b Cb, and c for Robot 36's chroma, which is Cr or Cb by the separator tone before it. Scottie's
 * sync sits between blue and red, so its green and blue lie before the sync they are counted from.
 */
package com.zalbemex.radio.pkt;

public final class SSTVMode {

    private SSTVMode() {
    }

    public static final class Mode {
        public final String name;
        final int vis, width, height, rowsPerSync;
        final double syncMs, lineMs;
        final char[] ch;
        final double[] at, len;

        Mode(int vis, int width, int height, int rowsPerSync, double syncMs, double lineMs, String chans,
             double... scans) {
            this.name = SSTVEncoder.name(vis);
            this.vis = vis;
            this.width = width;
            this.height = height;
            this.rowsPerSync = rowsPerSync;
            this.syncMs = syncMs;
            this.lineMs = lineMs;
            ch = chans.toCharArray();
            at = new double[ch.length];
            len = new double[ch.length];
            for (int i = 0; i < ch.length; i++) {
                at[i] = scans[2 * i];
                len[i] = scans[2 * i + 1];
            }
        }

        /** Samples from one sync to the next. */
        public int fullLineSamples(int sampleRate) {
            return (int) Math.round(lineMs * sampleRate / 1000.0);
        }
    }

    private static final double MG = 0.572, M1 = 146.432, M2 = M1 / 2, SG = 1.5, S1 = 138.24, S2 = 88.064,
            PD = 170.24;

    private static final Mode[] MODES = {
            new Mode(SSTVEncoder.ROBOT_8_BW, 160, 120, 1, 7, 66, "Y", 3, 56),
            new Mode(SSTVEncoder.ROBOT_12_BW, 160, 120, 1, 7, 100, "Y", 3, 90),
            new Mode(SSTVEncoder.ROBOT_24_COLOR, 320, 120, 1, 6, 197, "Yrb", 3, 88, 97, 44, 147, 44),
            new Mode(SSTVEncoder.ROBOT_36, 320, 240, 1, 9, 150, "Yc", 3, 88, 97, 44),
            martin(SSTVEncoder.MARTIN_M1, M1),
            martin(SSTVEncoder.MARTIN_M2, M2),
            scottie(SSTVEncoder.SCOTTIE_S1, S1),
            scottie(SSTVEncoder.SCOTTIE_S2, S2),
            new Mode(SSTVEncoder.PD_90, 320, 256, 2, 20, 20 + 2.08 + 4 * PD, "Yrby",
                    2.08, PD, 2.08 + PD, PD, 2.08 + 2 * PD, PD, 2.08 + 3 * PD, PD),
    };

    private static Mode martin(int vis, double scan) {
        return new Mode(vis, 320, 256, 1, 4.862, 4.862 + 4 * MG + 3 * scan, "GBR",
                MG, scan, 2 * MG + scan, scan, 3 * MG + 2 * scan, scan);
    }

    private static Mode scottie(int vis, double scan) {
        return new Mode(vis, 320, 256, 1, 9, 9 + 3 * SG + 3 * scan, "GBR",
                -(9 + SG + 2 * scan), scan, -(9 + scan), scan, SG, scan);
    }

    /** The mode sent under this VIS code, or null for one SSTVEncoder does not send. */
    public static Mode getModeByVIS(int vis) {
        for (Mode m : MODES) if (m.vis == vis) return m;
        return null;
    }
}
