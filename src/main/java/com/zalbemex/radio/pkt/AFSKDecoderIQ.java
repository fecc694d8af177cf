/*
 * Second Bell 202 receiver, built as an FM discriminator: an optional band-pass prefilter, a mix
 * down around 1700 Hz (half-way between mark and space), a low-pass tone filter on I and Q, and
 * the phase step between samples as the frequency. Its sign feeds the same clock recovery and
 * HDLC deframing as AFSKDecoder, so both give frames without FCS and with the end sample.
 */
package com.zalbemex.radio.pkt;

import java.util.ArrayList;
import java.util.List;

/** IQ discriminator AFSK decoder; amplitude tilt between the tones does not move its slicing point. */
public class AFSKDecoderIQ {

    /** Band-pass 900–2500 Hz before the mixer. */
    public static boolean PREFILTER = true;
    /** Taps of the I/Q tone low-pass at 8 kHz (scaled with the sample rate). */
    public static int toneFilterSize = 52;

    private final int rate;

    public AFSKDecoderIQ(int sampleRate) {
        this.rate = sampleRate;
    }

    public List<AFSKDecoder.Frame> decode(short[] pcm) {
        int n = pcm.length;
        double[] x = new double[n];
        for (int i = 0; i < n; i++) x[i] = pcm[i];
        if (PREFILTER) {
            int taps = 31 * rate / 8000 | 1;
            double[] hi = lowpass(taps, 2500), lo = lowpass(taps, 900);
            for (int k = 0; k < taps; k++) hi[k] -= lo[k];
            x = fir(x, hi);
        }
        double w = 2 * Math.PI * 1700 / rate;
        double[] i = new double[n], q = new double[n];
        for (int k = 0; k < n; k++) {
            i[k] = x[k] * Math.cos(w * k);
            q[k] = -x[k] * Math.sin(w * k);
        }
        double[] lp = lowpass(Math.max(8, toneFilterSize * rate / 8000), 1100);
        i = fir(i, lp);
        q = fir(q, lp);
        float[] level = new float[n];
        for (int k = 1; k < n; k++) {
            // Im(z[k]·conj(z[k-1])) is negative for the mark tone, which lies below the mix.
            level[k] = (float) -(q[k] * i[k - 1] - i[k] * q[k - 1]);
        }
        List<AFSKDecoder.Frame> out = new ArrayList<>();
        new AFSKDecoder.Slicer(rate).run(level, out);
        return AFSKDecoder.sorted(out);
    }

    /** Hamming-windowed sinc low-pass with unity gain at DC. */
    private double[] lowpass(int taps, double cutHz) {
        double[] h = new double[taps];
        double fc = cutHz / rate, sum = 0, mid = (taps - 1) / 2.0;
        for (int k = 0; k < taps; k++) {
            double t = k - mid;
            h[k] = (t == 0 ? 2 * fc : Math.sin(2 * Math.PI * fc * t) / (Math.PI * t))
                    * (0.54 - 0.46 * Math.cos(2 * Math.PI * k / (taps - 1)));
            sum += h[k];
        }
        for (int k = 0; k < taps; k++) h[k] /= sum;
        return h;
    }

    /** Convolution aligned so that output k is input k delayed by the filter's half length. */
    private static double[] fir(double[] x, double[] h) {
        double[] y = new double[x.length];
        for (int k = 0; k < x.length; k++) {
            double s = 0;
            for (int j = 0; j < h.length && j <= k; j++) s += h[j] * x[k - j];
            y[k] = s;
        }
        return y;
    }
}
