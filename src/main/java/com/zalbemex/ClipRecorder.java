/*
 * Records a length-capped 8 kHz 16-bit mono PCM WAV file and gathers level statistics along the
 * way. The constructor empties the target and reserves a 44-byte header. write() appends whole
 * samples up to the byte cap and updates running sums, peak, clipping and zero-run counters.
 * finish() seeks back, fills in the header with the final data length and closes the file. Every
 * entry point is synchronized, and once done is set no further data is accepted, while rms() and
 * stats() keep reporting the counters.
 */
package com.zalbemex;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

/**
 * Writes a bounded 8 kHz 16-bit mono WAV clip and keeps a few numbers that
 * describe the recorded signal: RMS level, peak, share of clipped samples and
 * runs of digital silence (dropouts).
 */
public final class ClipRecorder {
    private final File file;
    private final RandomAccessFile out;
    private final long maxBytes;
    private long bytes;
    private long sumSq;
    private long samples;
    private int peak;
    private long clipped;
    private int zeroRun;
    private int longestZero;
    private int dropouts;
    private volatile boolean done;

    public ClipRecorder(File target, int maxMillis) throws IOException {
        file = target;
        // For example, 20000 ms gives a cap of 320000 bytes of sample data, not counting the
        // header.
        maxBytes = maxMillis * 16L; // 16 bytes per ms at 8 kHz, 16-bit mono
        out = new RandomAccessFile(target, "rw");
        // Truncating first means a reused file cannot keep stale bytes beyond the new clip.
        out.setLength(0);
        out.write(new byte[44]); // placeholder header, finish() fills it in
    }

    /** False once the clip is complete (length reached or finish() called). */
    public synchronized boolean write(byte[] data, int count) {
        if (done) return false;
        // Clearing the low bit drops a trailing odd byte, so every write stays sample-aligned;
        // e.g. count 161 with 100 bytes left gives min(160, 100) = 100.
        int n = (int) Math.min(count & ~1, maxBytes - bytes); // whole samples only
        if (n <= 0) { finish(); return false; }
        try {
            out.write(data, 0, n);
        } catch (IOException e) {
            finish();
            return false;
        }
        bytes += n;
        for (int i = 0; i + 1 < n; i += 2) {
            // The low byte is masked to avoid sign extension, the high byte keeps its sign; the
            // short cast then yields the signed little-endian sample.
            short sample = (short) ((data[i] & 0xFF) | (data[i + 1] << 8));
            sumSq += (long) sample * sample;
            samples++;
            int magnitude = Math.abs(sample);
            if (magnitude > peak) peak = magnitude;
            // Samples within 767 of full scale (32767) count as clipped.
            if (magnitude >= 32000) clipped++;
            if (sample == 0) {
                // 80 zero samples = 10 ms of digital silence
                if (++zeroRun == 80) dropouts++;
                if (zeroRun > longestZero) longestZero = zeroRun;
            } else {
                zeroRun = 0;
            }
        }
        // Hitting the cap finishes at once, so the header is patched without waiting for another
        // call.
        if (bytes >= maxBytes) { finish(); return false; }
        return true;
    }

    public synchronized boolean isDone() { return done; }

    /** Patches the WAV header and closes the file. Safe to call twice. */
    public synchronized void finish() {
        if (done) return;
        // The flag is set before any I/O, so even a failed header write leaves the recorder closed
        // to further data.
        done = true;
        try {
            out.seek(0);
            ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            // The RIFF size is 36 + data length because it excludes the first 8 header bytes; byte
            // rate 16000 is 8000 samples × 2 bytes, block align 2.
            h.put("RIFF".getBytes()).putInt((int) (36 + bytes))
             .put("WAVE".getBytes())
             .put("fmt ".getBytes()).putInt(16)
             .putShort((short) 1).putShort((short) 1)   // PCM mono
             .putInt(8000).putInt(16000)
             .putShort((short) 2).putShort((short) 16)
             .put("data".getBytes()).putInt((int) bytes);
            out.write(h.array());
        } catch (IOException ignored) {
            // a failed header write leaves the clip as it is
        } finally {
            try {
                out.close();
            } catch (IOException ignored) {
                // the handle is released as far as the platform allows
            }
        }
    }

    /** RMS of the samples seen so far, or -1 if none arrived yet. */
    public synchronized double rms() {
        return samples == 0 ? -1 : Math.sqrt(sumSq / (double) samples);
    }

    /** One human-readable line for the log: "clip.wav: 20.0 s, RMS …, …". */
    public synchronized String stats() {
        // Unlike rms(), an empty recording yields 0 here, which drops dbfs to the -99 floor.
        double rms = samples == 0 ? 0 : Math.sqrt(sumSq / (double) samples);
        // RMS as dBFS: 20*log10(rms/full scale)
        double dbfs = rms > 0 ? 20 * Math.log10(rms / 32768.0) : -99;
        return String.format(Locale.US,
                "%s: %.1f s, level RMS %d (%.0f dBFS), peak %d, clipped %.2f %%,"
                        + " dropouts (\u226510 ms of digital silence) %d, longest %d ms",
                file.getName(), samples / 8000.0, Math.round(rms), dbfs,
                peak, samples == 0 ? 0 : 100.0 * clipped / samples,
                dropouts, longestZero / 8);
    }
}
