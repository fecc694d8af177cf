/*
 * Records timestamped diagnostic lines into a raw file under the cache "share" directory between
 * start and stop, and on stop writes a masked copy under a date-stamped name. start opens the
 * writer, append writes while the time and size limits hold, and stop closes the writer and runs
 * the raw text through DeviceReport's two mask steps. The writer, file, counter and start time are
 * static state guarded by LOCK. startedAt is volatile so that recording() and append's quick check
 * can read it without the lock.
 */
package com.zalbemex;

import android.content.Context;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The "record a problem" tool. While recording, timestamped lines are appended to a raw file
 * in cache/share. On stop, the whole file is run through
 * {@link DeviceReport#maskCallerFrames} then {@link DeviceReport#redact}, and the masked result
 * is written to a dated file beside it, which is returned to the caller.
 *
 * Lines containing {@code cmd=0x32} are skipped.
 *
 * The recording is bounded by time ({@link #MAX_MS}) and size ({@link #MAX_BYTES}); past either
 * it stops itself.
 */
public final class ProblemLog {

    /** Auto-stop window: 30 min of recording. */
    static final long MAX_MS = 30 * 60_000L;
    /** Size limit for the raw file. */
    static final long MAX_BYTES = 8 * 1024 * 1024L;

    /**
     * Used only while LOCK is held, since SimpleDateFormat is not thread-safe.
     */
    private static final SimpleDateFormat TF =
            new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);

    private static final Object LOCK = new Object();
    private static BufferedWriter out;   // null when not recording
    private static File raw;             // the raw file of the current/last recording
    private static volatile long startedAt;       // 0 = not recording
    /**
     * Counts characters written, header included, and is compared with MAX_BYTES.
     */
    private static long bytes;

    private ProblemLog() {}

    /** True while a recording is open. */
    public static boolean recording() { return startedAt > 0; }

    /** Recording start time (ms), or 0. */
    public static long startedAt() { return startedAt; }

    /**
     * Open a fresh recording: truncates any previous raw file and writes the given header.
     * Throws if cache/share cannot be written.
     */
    public static void start(Context ctx, String maskedHeader) throws IOException {
        synchronized (LOCK) {
            // Closes any open recording first, which also zeroes startedAt until the new writer is
            // ready.
            close_();
            File dir = new File(ctx.getCacheDir(), "share");
            dir.mkdirs();
            raw = new File(dir, "problem-log-raw.txt");
            // Opening with append=false truncates the previous raw file.
            out = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(raw, false), StandardCharsets.UTF_8));
            out.write(maskedHeader);
            out.write("\n");
            bytes = maskedHeader.length();
            // Set last, so that lock-free readers see a recording only once the writer exists.
            startedAt = System.currentTimeMillis();
        }
    }

    /**
     * Append one line, raw; masking happens at stop time. Ignored unless recording.
     */
    public static void append(String line) {
        // Lock-free fast path on the volatile startedAt; out is checked again under the lock
        // because a stop can happen in between.
        if (startedAt == 0 || line == null) return;
        if (skip(line)) return;
        synchronized (LOCK) {
            if (out == null) return;
            long now = System.currentTimeMillis();
            // Hard stop on the time window or the byte limit.
            if (now - startedAt > MAX_MS || bytes > MAX_BYTES) { stopLocked("limit reached"); return; }
            try {
                String stamp = TF.format(new Date(now)) + " ";
                out.write(stamp);
                out.write(line);
                out.write("\n");
                bytes += stamp.length() + line.length() + 1;
            } catch (IOException e) {
                // A write failure closes the recording without writing a note.
                close_();
            }
        }
    }

    /** Lines that are not recorded. */
    static boolean skip(String line) {
        // A plain substring match anywhere in the line.
        return line.contains("cmd=0x32");
    }

    /**
     * Stop recording and return the masked report file, or null when there is no raw file or on
     * I/O failure.
     */
    public static File stop(Context ctx) {
        synchronized (LOCK) {
            // Stops without a note. Calling stop after an auto-stop, or with nothing open, still
            // builds a report from the last raw file, because raw survives the close.
            stopLocked(null);
            File report = null;
            if (raw != null && raw.isFile()) {
                try {
                    String whole = new String(Files.readAllBytes(raw.toPath()),
                            StandardCharsets.UTF_8);
                    // The name has minute resolution, so two stops within the same minute write
                    // the same file and the later one overwrites it.
                    String stamp = new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US)
                            .format(new Date());
                    report = new File(raw.getParentFile(), "SignalDeck-problem-log-" + stamp + ".txt");
                    Files.write(report.toPath(),
                            mask(whole).getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    report = null;
                }
            }
            return report;
        }
    }

    /** The stop-time mask pipeline: maskCallerFrames, then redact. */
    static String mask(String whole) {
        // maskCallerFrames runs first, and redact works on its output.
        return DeviceReport.redact(DeviceReport.maskCallerFrames(whole));
    }

    private static void stopLocked(String note) {
        if (out != null && note != null) {
            try { out.write("--- recording stopped: " + note + "\n"); } catch (IOException ignored) {}
        }
        close_();
    }

    private static void close_() {
        // Zeroed before the writer closes, so lock-free readers stop treating the log as recording
        // at once.
        startedAt = 0;
        if (out != null) {
            try { out.close(); } catch (IOException ignored) {}
            out = null;
        }
    }
}
