package com.solravio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Up to three stored voice messages, each recorded as an 8 kHz mono
 * 16-bit PCM file of at most MAX_MS.
 */
public final class VoiceKeyer {
    public static final int SLOTS = 3;
    public static final int MAX_MS = 25000;
    public static final int SR = 8000;

    private final Context ctx;
    private volatile AudioRecord recorder;
    /** Which slot {@link #recorder} is filling, or -1. */
    private volatile int recSlot = -1;
    private volatile Thread recThread;

    public VoiceKeyer(Context c) {
        ctx = c;
    }

    private File dir() {
        File d = new File(ctx.getFilesDir(), "keyer");
        d.mkdirs();
        return d;
    }

    private File file(int slot) {
        return new File(dir(), "slot" + slot + ".pcm");
    }

    private static final int[] SLOT_NAMES =
            {R.string.modes_keyer_slot_cq, R.string.modes_keyer_slot_net, R.string.modes_keyer_slot_id};

    public String name(int slot) {
        return ctx.getSharedPreferences("keyer", 0).getString("name" + slot, Txt.s(SLOT_NAMES[slot]));
    }

    public void setName(int slot, String name) {
        ctx.getSharedPreferences("keyer", 0).edit().putString("name" + slot, name).apply();
    }

    /** Whether to add an ID when keying this slot; on by default only
     *  for slot 0. */
    public boolean addId(int slot) {
        return ctx.getSharedPreferences("keyer", 0).getBoolean("" + slot, slot == 0);
    }

    public void setAddId(int slot, boolean add) {
        ctx.getSharedPreferences("keyer", 0).edit().putBoolean("" + slot, add).apply();
    }

    public boolean has(int slot) {
        return file(slot).length() > 0;
    }

    public int lengthMs(int slot) {
        return (int) (file(slot).length() / 2 / (SR / 1000));
    }

    public int recordingSlot() {
        return recSlot;
    }

    public short[] pcm(int slot) {
        try {
            byte[] d = Files.readAllBytes(file(slot).toPath());
            short[] s = new short[d.length / 2];
            java.nio.ByteBuffer.wrap(d).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                    .asShortBuffer().get(s);
            return s;
        } catch (Throwable e) {
            return null;
        }
    }

    /** Write a slot from 8 kHz mono PCM, capped at MAX_MS. */
    public synchronized void save(int slot, short[] samples) throws IOException {
        short[] s = samples.length > MAX_MS * SR / 1000 ? Arrays.copyOf(samples, MAX_MS * SR / 1000) : samples;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(s.length * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (short v : s) b.putShort(v);
        Files.write(file(slot).toPath(), b.array());
    }

    /** Begin recording into {@code slot}, capped at MAX_MS; returns null or
     *  an error. Stops by itself at the cap, trims to the speech (keeping
     *  0.1 s before and 0.2 s after) and scales the peak toward 24000 with a
     *  gain of at most 4. {@code done} runs on the recording thread. */
    public String start(int slot, Runnable done) {
        synchronized (this) {
            if (recorder != null) return Txt.s(R.string.modes_keyer_err_recording);
            int min = AudioRecord.getMinBufferSize(SR,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            AudioRecord r;
            try {
                r = new AudioRecord(MediaRecorder.AudioSource.MIC, SR,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(min, 8192));
            } catch (SecurityException e) {
                return Txt.s(R.string.modes_keyer_err_permission);
            }
            if (r.getState() != AudioRecord.STATE_INITIALIZED) {
                r.release();
                return Txt.s(R.string.modes_keyer_err_busy);
            }
            recorder = r;
            recSlot = slot;
            recThread = new Thread(() -> {
                short[] rec = new short[MAX_MS * SR / 1000];
                short[] buf = new short[1024];
                r.startRecording();
                int n = 0;
                while (recorder == r && n < rec.length) {
                    int read = r.read(buf, 0, Math.min(buf.length, rec.length - n));
                    if (read <= 0) continue; // ERROR_* are negative codes
                    System.arraycopy(buf, 0, rec, n, read);
                    n += read;
                }
                try { r.stop(); } catch (Throwable ignore) {}
                r.release();
                // trim the lead-in to the first and the tail to the last sound
                int lo = 0, hi = n;
                while (lo < hi && Math.abs(rec[lo]) < 600) lo++;
                while (hi > lo && Math.abs(rec[hi - 1]) < 600) hi--;
                lo = Math.max(0, lo - SR / 10);
                hi = Math.min(n, hi + SR / 5);
                if (hi - lo < SR / 2) { lo = 0; hi = n; } // too little sound: keep it all
                int peak = 1;
                for (int i = lo; i < hi; i++) peak = Math.max(peak, Math.abs(rec[i]));
                double gain = Math.min(4.0, 24000.0 / peak);
                java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate((hi - lo) * 2)
                        .order(java.nio.ByteOrder.LITTLE_ENDIAN);
                for (int i = lo; i < hi; i++)
                    b.putShort((short) Math.max(-32768, Math.min(32767, Math.round(rec[i] * gain))));
                try {
                    Files.write(file(slot).toPath(), b.array());
                } catch (Throwable e) {
                }
                synchronized (VoiceKeyer.this) {
                    if (recorder == r) recorder = null;
                    recSlot = -1;
                }
                if (done != null) done.run();
            }, "keyer-record");
            recThread.start();
            return null;
        }
    }

    public synchronized void stop() {
        recorder = null;
    }

    public void delete(int slot) {
        file(slot).delete();
    }

    /** Play a slot through the default output. */
    public void preview(int slot) {
        short[] s = pcm(slot);
        if (s == null) return;
        new Thread(() -> {
            try {
                AudioTrack t = new AudioTrack(AudioManager.STREAM_MUSIC, SR,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, s.length * 2,
                        AudioTrack.MODE_STATIC);
                t.write(s, 0, s.length);
                t.play();
                Thread.sleep(s.length * 1000L / SR + 300);
                t.release();
            } catch (Throwable ignore) {
            }
        }, "keyer-preview").start();
    }
}
