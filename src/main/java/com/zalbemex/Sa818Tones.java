/*
 * Maps a channel's tone, given as the stored kind and table index, to the tone number an
 * SA818-class module takes: 0 for none, 1-38 for the 38 standard CTCSS tones in ascending order,
 * 39 and up for normal DCS codes in the app's DCS table order. A tone the module has no number
 * for (an off-standard CTCSS tone, inverted DCS) gives -1.
 */
package com.zalbemex;

import com.zalbemex.radio.dsp.ToneConverter;

/** Tone numbers of AT-command radio modules. */
final class Sa818Tones {
    private Sa818Tones() {}

    /** The module's CTCSS tones, number 1 first. */
    static final double[] CTCSS = {
            67.0, 71.9, 74.4, 77.0, 79.7, 82.5, 85.4, 88.5, 91.5, 94.8,
            97.4, 100.0, 103.5, 107.2, 110.9, 114.8, 118.8, 123.0, 127.3, 131.8,
            136.5, 141.3, 146.2, 151.4, 156.7, 162.2, 167.9, 173.8, 179.9, 186.2,
            192.8, 203.5, 210.7, 218.1, 225.7, 233.6, 241.8, 250.3 };

    /**
     * @param kind  0 none, 1 CTCSS, 2 DCS normal, 3 DCS inverted (a channel's rxType/txType)
     * @param value the index into the app's CTCSS or DCS table (rxSubCode/txSubCode)
     */
    static int toModule(int kind, int value) {
        switch (kind) {
            case 0:
                return 0;
            case 1: {
                // Example: index of 100.0 Hz gives 12; 69.3 Hz, not among the 38, gives -1.
                if (value < 0 || value >= ToneConverter.ctcssCount()) return -1;
                double hz = ToneConverter.ctcssHz(value);
                for (int i = 0; i < CTCSS.length; i++)
                    if (Math.abs(CTCSS[i] - hz) < 0.05) return i + 1;
                return -1;
            }
            case 2:
                return value >= 0 && value < ToneConverter.dcsCount() ? CTCSS.length + 1 + value : -1;
            default:
                return -1;
        }
    }
}
