/*
 * Turns text into 8 kHz speech samples for a callback. say() creates the TextToSpeech engine on
 * first use, and its init callback synthesizes that first text. synth() has the engine write a WAV
 * file to the cache directory, using the file name as the utterance id. When that utterance
 * finishes, the file is parsed, resampled by resample(), handed to Done and deleted.
 */
package com.solravio;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.nio.file.Files;
import java.util.Locale;

/**
 * Spoken reply: Android TTS renders the text to a 16-bit PCM WAV file,
 * which is read back and resampled here (windowed sinc) to 8 kHz PCM.
 */
public final class VoiceReply {
    private final Context ctx;
    private TextToSpeech tts;
    /**
     * Set from the engine's init callback.
     */
    private volatile boolean ready;

    public VoiceReply(Context c) {
        ctx = c;
    }

    public interface Done {
        void pcm(short[] pcm8k);
    }

    public void say(String text, Done done) {
        if (tts == null) {
            // The first text is spoken from inside the init callback, once the engine reports
            // SUCCESS.
            tts = new TextToSpeech(ctx.getApplicationContext(), s -> {
                ready = (s == TextToSpeech.SUCCESS);
                if (ready) {
                    tts.setLanguage(Locale.US);
                    synth(text, done);
                } else Log.w("VoiceReply", "" + s);
            });
            return;
        }
        // While init is pending, or after it failed, the text is dropped and done is never called.
        if (ready) synth(text, done);
    }

    private void synth(String text, Done done) {
        // The nanoTime suffix gives each synthesis its own file.
        java.io.File out = new java.io.File(ctx.getCacheDir(),
                "voice_reply_" + System.nanoTime() + ".wav");
        String id = out.getName();
        // Each call replaces the listener, so only the latest synth's callbacks run.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String u) {}

            @Override public void onError(String u) {
                Log.w("VoiceReply", "synthesis failed");
                out.delete();
            }

            @Override public void onDone(String u) {
                // Ignores completions of other utterances, matched by the file-name id.
                if (!id.equals(u)) return;
                try {
                    byte[] all = Files.readAllBytes(out.toPath());
                    short[] pcm = readWav8k(all);
                    // A null result (no data chunk, or no positive rate) means done is not called.
                    if (pcm != null) done.pcm(pcm);
                } catch (Throwable e) {
                    Log.w("VoiceReply", "read: " + e);
                } finally {
                    out.delete();
                }
            }
        });
        tts.synthesizeToFile(text, null, out, id);
    }

    /** 16-bit PCM WAV (any rate) → 8 kHz mono; null if it isn't one. */
    static short[] readWav8k(byte[] d) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(d).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // Chunks start at offset 12, after the RIFF size and WAVE tag; off walks the chunk
        // headers.
        int off = 12, data = -1, dataLen = 0, rate = 0, chans = 1;
        while (off + 8 <= d.length) {
            String id = new String(d, off, 4, java.nio.charset.StandardCharsets.US_ASCII);
            int len = b.getInt(off + 4);
            if (id.equals("fmt ")) {
                // In the fmt chunk, the channel count is at body offset 2 and the rate at offset
                // 4.
                chans = b.getShort(off + 10);
                rate = b.getInt(off + 12);
            }
            // The data length is clamped to the bytes actually present.
            if (id.equals("data")) { data = off + 8; dataLen = Math.min(len, d.length - (off + 8)); break; }
            // Odd-length chunks carry one pad byte.
            off += 8 + len + (len & 1);
        }
        if (data < 0 || rate <= 0) return null;
        // first channel only, windowed-sinc resampled to 8 kHz
        int n = dataLen / (2 * chans);
        double[] in = new double[n];
        for (int i = 0; i < n; i++) in[i] = b.getShort(data + i * 2 * chans);
        return resample(in, rate);
    }

    static short[] resample(double[] in, int inRate) {
        // For example, 22050 input samples at 22050 Hz give 8000 outputs.
        int outN = (int) ((long) in.length * VoiceKeyer.SR / inRate);
        double cutoff = (VoiceKeyer.SR / 2.0 - 400) / inRate; // under 4 kHz, a margin
        int taps = 32;
        double ratio = inRate / (double) VoiceKeyer.SR;
        double[] y = new double[outN];
        // Starting at 1 avoids dividing by zero when the output is silent.
        double gain = 1;
        for (int i = 0; i < outN; i++) {
            double pos = i * ratio;
            int c = (int) pos;
            double acc = 0;
            // The window covers input samples c-31 to c+32, so x stays within plus or minus taps.
            for (int k = c - taps + 1; k <= c + taps; k++) {
                if (k < 0 || k >= in.length) continue;
                double x = pos - k;
                double sinc = x == 0 ? 2 * cutoff
                        : Math.sin(2 * Math.PI * cutoff * x) / (Math.PI * x);
                double hann = 0.5 + 0.5 * Math.cos(Math.PI * x / taps); // |x| <= taps here
                acc += in[k] * sinc * hann;
            }
            y[i] = acc;
            gain = Math.max(gain, Math.abs(acc));
        }
        short[] out = new short[outN];
        // Quiet speech is boosted too, since every output's peak becomes 26000.
        double g = 26000.0 / gain; // normalize the peak to 26000
        for (int i = 0; i < outN; i++)
            out[i] = (short) Math.round(y[i] * g);
        return out;
    }
}
