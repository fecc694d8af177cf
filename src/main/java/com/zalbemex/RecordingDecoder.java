/*
 * The decoding passes over a whole recording for RecordingDecodeJob, plus the helpers that bring
 * a file to 8 kHz mono. aprs() runs both AFSK decoders over overlapping windows and reports each
 * frame once, with its place in the recording; sstv() streams the audio through the continuous
 * Robot 36 decoder. Both report progress and stop early once cancel() is called from another
 * thread. read8k() reads a 16-bit PCM WAV; to8k() low-passes and resamples.
 */
package com.zalbemex;

import com.zalbemex.radio.pkt.AFSKDecoder;
import com.zalbemex.radio.pkt.AFSKDecoderIQ;
import com.zalbemex.radio.pkt.SstvContinuous;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class RecordingDecoder {

    /** What a pass found; each caller takes only the calls it needs. */
    public interface Listener {
        default void progress(int percent) {
        }

        /** A frame without FCS and where it ended in the recording. */
        default void packet(byte[] frame, long msInRecording) {
        }

        /** A Robot 36 picture, whole or in part, and where it ended in the recording. */
        default void picture(int[] argb, int w, int h, int lines, boolean full, long msAtEnd) {
        }
    }

    private static final int RATE = 8000, WINDOW = 20 * RATE, OVERLAP = 4 * RATE;

    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean cancelled() {
        return cancelled;
    }

    /** The start time in a WavRecorder name ("yyyyMMdd_HHmmss..."), or 0 when it has none. */
    public static long startFromName(String name) {
        if (name == null || !name.matches("\\d{8}_\\d{6}.*")) return 0;
        try {
            return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).parse(name.substring(0, 15)).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /** m:ss, or h:mm:ss from an hour on. */
    public static String clock(long ms) {
        long s = ms / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /** Decodes every AFSK frame in 8 kHz audio; returns how many were reported. */
    public int aprs(short[] s8, Listener l) {
        AFSKDecoder corr = new AFSKDecoder(RATE);
        AFSKDecoderIQ iq = new AFSKDecoderIQ(RATE);
        List<byte[]> seen = new ArrayList<>();
        List<Long> seenAt = new ArrayList<>();
        int count = 0;
        for (int pos = 0; pos < s8.length && !cancelled; pos += WINDOW - OVERLAP) {
            short[] w = Arrays.copyOfRange(s8, pos, Math.min(s8.length, pos + WINDOW));
            List<AFSKDecoder.Frame> found = new ArrayList<>(corr.decode(w));
            found.addAll(iq.decode(w));
            found.sort((a, b) -> Integer.compare(a.end, b.end));
            for (AFSKDecoder.Frame f : found) {
                long end = pos + (long) f.end;
                boolean dup = false;
                for (int i = 0; i < seen.size(); i++)
                    dup |= Math.abs(seenAt.get(i) - end) < RATE / 2 && Arrays.equals(seen.get(i), f.data);
                if (dup) continue;
                seen.add(f.data);
                seenAt.add(end);
                if (seen.size() > 50) {
                    seen.remove(0);
                    seenAt.remove(0);
                }
                count++;
                l.packet(f.data, end * 1000 / RATE);
            }
            l.progress((int) (100L * Math.min(s8.length, pos + WINDOW) / s8.length));
            if (pos + WINDOW >= s8.length) break;
        }
        return count;
    }

    /** Runs the continuous Robot 36 decoder over 8 kHz audio, reporting each picture it closes. */
    public void sstv(short[] s8, Listener l) {
        final long[] at = {0};
        SstvContinuous dec = new SstvContinuous(RATE, new SstvContinuous.Listener() {
            public void onLive(int[] argb, int w, int h, boolean locked, int lines) {
            }

            public void onPicture(int[] argb, int w, int h, int lines, boolean complete) {
                l.picture(argb, w, h, lines, complete, at[0] * 1000 / RATE);
            }
        });
        short[] chunk = new short[1024];
        for (int pos = 0; pos < s8.length && !cancelled; pos += chunk.length) {
            int n = Math.min(chunk.length, s8.length - pos);
            System.arraycopy(s8, pos, chunk, 0, n);
            at[0] = pos + n;
            dec.process(chunk, n);
            if (pos % (RATE * 10) < chunk.length) l.progress((int) (100L * pos / s8.length));
        }
        if (!cancelled) dec.flush();
        l.progress(100);
    }

    /** A RIFF/WAVE file of 16-bit PCM as 8 kHz mono. */
    public static short[] read8k(byte[] wav) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 0, rate = 0, bits = 0, format = 0;
        for (int p = 12; p + 8 <= wav.length; ) {
            String id = new String(wav, p, 4, java.nio.charset.StandardCharsets.US_ASCII);
            int size = b.getInt(p + 4);
            if (size < 0) break;
            if (id.equals("fmt ") && size >= 16) {
                format = b.getShort(p + 8) & 0xFFFF;
                channels = b.getShort(p + 10);
                rate = b.getInt(p + 12);
                bits = b.getShort(p + 22);
            } else if (id.equals("data")) {
                if ((format != 1 && format != 0xFFFE) || bits != 16)
                    throw new IOException("not a 16-bit PCM WAV");
                if (channels < 1 || rate <= 0) throw new IOException("bad WAV header");
                int frames = Math.min(size, wav.length - p - 8) / (2 * channels);
                short[] mono = new short[frames];
                for (int i = 0; i < frames; i++) {
                    int sum = 0;
                    for (int c = 0; c < channels; c++) sum += b.getShort(p + 8 + 2 * (i * channels + c));
                    mono[i] = (short) (sum / channels);
                }
                return to8k(mono, rate);
            }
            p += 8 + size + (size & 1);
        }
        throw new IOException("no audio data in the WAV file");
    }

    /** Resamples to 8 kHz; from a higher rate the audio is low-passed below 3.6 kHz first. */
    public static short[] to8k(short[] mono, int rate) {
        if (rate == RATE) return mono;
        double ratio = (double) rate / RATE;
        int half = rate > RATE ? (int) Math.ceil(4 * ratio) : 0;
        double[] h = new double[2 * half + 1];
        double fc = Math.min(3600.0 / rate, 0.5), sum = 0;
        for (int k = -half; k <= half; k++) {
            h[k + half] = (k == 0 ? 2 * fc : Math.sin(2 * Math.PI * fc * k) / (Math.PI * k))
                    * (half == 0 ? 1 : 0.54 + 0.46 * Math.cos(Math.PI * k / (half + 1)));
            sum += h[k + half];
        }
        short[] out = new short[(int) (mono.length / ratio)];
        for (int i = 0; i < out.length; i++) {
            double t = i * ratio;
            int i0 = (int) t;
            double frac = t - i0, v = 0;
            for (int k = -half; k <= half; k++) {
                int a = i0 + k, c = Math.min(a + 1, mono.length - 1);
                if (a < 0 || a >= mono.length) continue;
                v += h[k + half] * (mono[a] * (1 - frac) + mono[c] * frac);
            }
            out[i] = (short) Math.max(-32768, Math.min(32767, Math.round(v / sum)));
        }
        return out;
    }
}
