/*
 * First-order FM emphasis for the voice band: de-emphasis falls 6 dB an octave between 300 Hz and
 * 3 kHz, pre-emphasis rises by the same. Both are shelves (bilinear transform of
 * (1 + s/wz) / (1 + s/wp)) scaled to unity gain at 1 kHz, so speech keeps its level and only its
 * tilt changes. One instance keeps the state of one stream.
 */
package com.zalbemex.radio.kv4p;

/** The receive de-emphasis and transmit pre-emphasis filters. */
public final class Emphasis {
    private static final double LOW = 2 * Math.PI * 300, HIGH = 2 * Math.PI * 3000, REF = 2 * Math.PI * 1000;

    private final double b0, b1, a1;
    private double x1, y1;

    private Emphasis(int rate, double wz, double wp) {
        double k = 2.0 * rate;
        double a0 = 1 + k / wp;
        // Gain of the analog shelf at 1 kHz, divided out so that 1 kHz passes unchanged.
        double g = Math.sqrt((1 + (REF / wz) * (REF / wz)) / (1 + (REF / wp) * (REF / wp)));
        b0 = (1 + k / wz) / a0 / g;
        b1 = (1 - k / wz) / a0 / g;
        a1 = (1 - k / wp) / a0;
    }

    /** Receive: -6 dB an octave from 300 Hz to 3 kHz. */
    public static Emphasis de(int rate) { return new Emphasis(rate, HIGH, LOW); }

    /** Transmit: +6 dB an octave from 300 Hz to 3 kHz. */
    public static Emphasis pre(int rate) { return new Emphasis(rate, LOW, HIGH); }

    public void process(short[] in, int off, int n, short[] out) {
        for (int i = 0; i < n; i++) {
            double x = in[off + i];
            double y = b0 * x + b1 * x1 - a1 * y1;
            x1 = x;
            y1 = y;
            out[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(y)));
        }
    }

    public void reset() {
        x1 = 0;
        y1 = 0;
    }
}
