/*
 * Finds the VIS header SSTVEncoder sends (leader 1900 Hz, 10 ms break, leader, then a 30 ms 1200 Hz
 * start bit, seven data bits LSB first and an even parity bit at 1100 Hz for 1 and 1300 Hz for 0,
 * and a 30 ms 1200 Hz stop bit) in a window of audio. The window is demodulated to frequency; a
 * start bit is a fall from at least 190 ms of leader to 1200 Hz, and each bit is read from the
 * middle 20 ms of its slot.
 */
package com.zalbemex.radio.pkt;

import com.zalbemex.radio.pkt.sstv.SSTVIQDemodulator;

public final class SSTVVISDetector {

    private final int rate;

    public SSTVVISDetector(int sampleRate) {
        rate = sampleRate;
    }

    /** The first whole VIS header in the window with good parity, or null. */
    public SSTVVISResult detectVIS(short[] window) {
        float[] f = new float[window.length];
        new SSTVIQDemodulator(rate).process(window, f);
        double[] sum = new double[f.length + 1];
        for (int i = 0; i < f.length; i++) sum[i + 1] = sum[i] + f[i] * 900 + 1900;
        int ms = rate / 1000, bit = 30 * ms;
        for (int t = 200 * ms; t + 10 * bit <= f.length; t++) {
            if (Math.abs(mean(sum, t - 195 * ms, t - 5 * ms) - 1900) > 60) continue;
            if (f[t] * 900 + 1900 > 1550 || f[t - 1] * 900 + 1900 <= 1550) continue;
            if (Math.abs(mean(sum, t + 5 * ms, t + 25 * ms) - 1200) > 60) continue;
            int code = 0, ones = 0;
            boolean ok = true;
            for (int b = 0; b < 8 && ok; b++) {
                double hz = mean(sum, t + (b + 1) * bit + 5 * ms, t + (b + 2) * bit - 5 * ms);
                ok = hz > 1000 && hz < 1400;
                if (hz < 1200) {
                    ones++;
                    if (b < 7) code |= 1 << b;
                }
            }
            double stop = mean(sum, t + 9 * bit + 5 * ms, t + 10 * bit - 5 * ms);
            if (ok && ones % 2 == 0 && Math.abs(stop - 1200) < 60) return new SSTVVISResult(code, t + 10 * bit);
        }
        return null;
    }

    private static double mean(double[] sum, int from, int to) {
        return (sum[to] - sum[from]) / (to - from);
    }
}
