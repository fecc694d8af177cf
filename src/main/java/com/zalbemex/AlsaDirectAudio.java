/*
 * Runs a root helper that reads and writes codec PCM straight through ALSA, and bridges that audio
 * to the app at 8 kHz. install copies the ABI-matching helper out of the assets, command builds
 * its shell line from the DeviceProfile.DirectAudio, and start launches it as root while a thread
 * drains its stderr into a shared buffer that takeErrors empties. startRx reads stereo blocks from
 * a capture helper's stdout and passes them to the Sink and a local AudioTrack, decimating them on
 * a second thread when the hardware rate is above 8 kHz. startTx and playPcm write stereo PCM into
 * a playback helper's stdin, interpolated up to the hardware rate. The start and stop methods lock
 * the instance, and the worker threads see changes through volatile flags.
 */
package com.zalbemex;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Audio backend that moves the codec PCM through the sdalsa helper, run as root and talking to
 * ALSA directly, instead of through the vendor audio path. Received audio is still played
 * locally on an AudioTrack; transmit audio comes from a TxFeed or an AudioRecord.
 */
public final class AlsaDirectAudio implements AudioBackend {

    /**
     * Bytes in one 8 kHz stereo 16-bit block: 512 frames of 4 bytes each.
     */
    static final int BLOCK = 2048;
    static final int PLAY_KEEP_MS = 60;

    private static final String TAG = "AlsaDirectAudio";

    /**
     * Supplies the card, devices, rate, periods and switch arguments for every helper command.
     */
    private final DeviceProfile.DirectAudio da;
    /**
     * Absolute path of the installed helper, quoted into each command.
     */
    private final String helper;
    /** The app's internal files dir, handed to the root pipe. */
    private final File filesDir;

    /**
     * Picks the audio backend: an explicit "direct"/"vendor" preference wins, otherwise the
     * default follows vendorByDefault. Without a usable helper it is always "vendor".
     */
    static String choose(String pref, boolean vendorByDefault, boolean helperAvailable) {
        // The helper check comes first, so choose("direct", false, false) gives "vendor".
        // choose(null, false, true) falls through to the default and gives "direct".
        if (!helperAvailable) return "vendor";
        if ("direct".equals(pref)) return "direct";
        if ("vendor".equals(pref)) return "vendor";
        return vendorByDefault ? "vendor" : "direct";
    }

    /**
     * install throws on failure, so an instance only ever exists with an executable helper in
     * place.
     */
    public AlsaDirectAudio(Context ctx, DeviceProfile.DirectAudio direct) throws Exception {
        da = direct;
        helper = install(ctx, "sdalsa");
        filesDir = ctx.getFilesDir();
    }

    static String install(Context ctx) throws Exception {
        return install(ctx, "sdalsa");
    }

    /**
     * Pick the helper of the right ABI out of the assets and install it into filesDir/bin,
     * leave it executable. An identical installed copy is not rewritten.
     */
    static String install(Context ctx, String name) throws Exception {
        String pick = null;
        // SUPPORTED_ABIS is in preference order, so the first ARM ABI listed wins. For arm64-v8a,
        // armeabi-v7a, armeabi it picks arm64-v8a, and the asset read is
        // "sdalsa/arm64-v8a/sdalsa".
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi.equals("arm64-v8a") || abi.equals("armeabi-v7a")) { pick = abi; break; }
        }
        if (pick == null) {
            throw new IllegalStateException("no " + name + " helper for " + Arrays.toString(Build.SUPPORTED_ABIS));
        }
        byte[] fresh;
        try (InputStream in = ctx.getAssets().open(name + "/" + pick + "/" + name)) {
            fresh = readAll(in);
        }
        File binDir = new File(ctx.getFilesDir(), "bin");
        if (!binDir.isDirectory() && !binDir.mkdirs()) throw new IllegalStateException("cannot create " + binDir);
        File bin = new File(binDir, name);
        // Only a copy of the same length is read back and compared byte for byte; a different
        // length already means the copy is out of date.
        boolean same = bin.length() == fresh.length;
        if (same) {
            try (InputStream in = new FileInputStream(bin)) {
                same = Arrays.equals(readAll(in), fresh);
            }
        }
        if (!same) {
            // The new bytes go to a .tmp sibling and are then renamed over bin, so the final name
            // only receives a complete file.
            File tmp = new File(binDir, name + ".tmp");
            try (OutputStream out = new FileOutputStream(tmp)) {
                out.write(fresh);
            }
            if (!tmp.renameTo(bin)) throw new IllegalStateException("cannot install " + bin);
        }
        // Runs even when nothing was rewritten, so owner-only execute permission is applied on
        // every install.
        if (!bin.setExecutable(true, true)) throw new IllegalStateException("cannot make " + bin + " executable");
        return bin.getAbsolutePath();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Stops at end of stream (read returns -1) and collects every chunk in order.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The shell command that runs the helper for capture (cap) or playback. */
    static String command(String helper, boolean cap, DeviceProfile.DirectAudio da) {
        // Ordinary callers get the watchdog option; only playPcm turns it off.
        return command(helper, cap, da, true);
    }

    /** watchdog adds the helper's -s option to a full-rate playback. */
    static String command(String helper, boolean cap, DeviceProfile.DirectAudio da, boolean watchdog) {
        // The hw period: the profile's capture period if set, else 256 frames per 8 kHz of rate.
        int period = cap && da.capturePeriod > 0 ? da.capturePeriod
                : da.rate / 8000 * 256;
        // Example at 48000 Hz playback with no overrides: period 6 * 256 = 1536, "-k 16" and " -s
        // 60". Capture at 8000 Hz with no overrides gets period 256, "-k 4" and no "-q 1". The
        // leading exec makes the helper replace the shell, so the process's streams and exit
        // status are the helper's own.
        StringBuilder cmd = new StringBuilder("exec " + quote(helper)
                + (cap ? " cap" : " play") + " -c " + da.card + " -d " + (cap ? da.captureDevice : da.playbackDevice)
                + " -r " + da.rate + " -n 2 -p " + period
                + " -k " + (cap && da.capturePeriods > 0 ? da.capturePeriods
                        : !cap && da.playbackPeriods > 0 ? da.playbackPeriods
                        : (da.rate > 8000 ? 16 : 4))
                + (cap && da.rate > 8000 ? " -q 1" : "")
                + (!cap && watchdog && da.rate > 8000 ? " -s " + PLAY_KEEP_MS : ""));
        // Switch-on arguments, then "--", then the switch-off arguments.
        for (String arg : cap ? da.rxOn : da.txOn) {
            // Each argument is quoted on its own, so spaces or quotes inside a profile value still
            // reach the helper as one argument.
            cmd.append(' ').append(quote(arg));
        }
        // The separator is always written; with both lists empty the command simply ends in " --".
        cmd.append(" --");
        for (String arg : cap ? da.rxOff : da.txOff) {
            cmd.append(' ').append(quote(arg));
        }
        return cmd.toString();
    }

    /** Single-quotes s for the shell. */
    static String quote(String s) {
        // Each embedded quote closes the quoted run, adds an escaped quote and reopens it. For
        // example it's becomes 'it'\''s'.
        return "'" + s.replace("'", "'\\''") + "'";
    }

    private Process start(boolean cap) throws IOException {
        return start(cap, true);
    }

    /**
     * Starts the helper as root. At full rate the root pipe is tried first; otherwise, or if
     * that fails, the helper is run through its own su. Its stderr is logged and collected.
     */
    private Process start(boolean cap, boolean watchdog) throws IOException {
        Process p = null;
        // Only full-rate audio tries the root pipe first. The last argument is !cap, so it is true
        // only for playback.
        if (da.rate > 8000) {
            try {
                p = RootPipedProcess.start(filesDir, command(helper, cap, da, watchdog), !cap);
            } catch (IOException e) {
                Log.w(TAG, "root pipe: " + e.getMessage() + "; starting the helper with its own su");
            }
        }
        if (p == null) {
            // At full rate su is asked for the init mount namespace and the magisk SELinux context.
            ProcessBuilder pb = da.rate > 8000
                    ? new ProcessBuilder("su", "--mount-master", "--context", "u:r:magisk:s0", "-c",
                            command(helper, cap, da, watchdog))
                    : new ProcessBuilder("su", "-c", command(helper, cap, da, watchdog));
            // If su itself cannot be started, the IOException goes to the caller, whose catch
            // turns it into a failure string.
            p = pb.start();
        }
        InputStream errs = p.getErrorStream();
        // Keeps reading stderr so the helper never stalls on a full error pipe. A line is appended
        // only while the buffer holds fewer than 2000 chars, so the last line added can take it a
        // little past that.
        Thread t = new Thread(() -> {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(errs))) {
                for (String line; (line = br.readLine()) != null; ) {
                    Log.i(TAG, line);
                    synchronized (err) {
                        if (err.length() < 2000) err.append(line).append('\n');
                    }
                }
            } catch (Throwable ignore) { }
        }, cap ? "sdalsa-cap-err" : "sdalsa-play-err");
        // Daemon, so it never keeps the process alive; it ends when the helper's stderr closes.
        t.setDaemon(true);
        t.start();
        return p;
    }

    /**
     * Shared by the capture helper, the playback helper and playPcm. Each start clears it first,
     * so a later report mostly carries the output of that start.
     */
    private final StringBuilder err = new StringBuilder();

    /**
     * Returns the collected text trimmed, and empties the buffer so the same lines are never
     * reported twice.
     */
    private String takeErrors() {
        synchronized (err) {
            String s = err.toString().trim();
            err.setLength(0);
            return s;
        }
    }

    /** Told, with the helper's error output, when a running capture ends by itself. */
    private volatile Consumer<String> onCaptureEnded;

    /**
     * Invoked from the capture reader thread, never from stopRx, so it only fires for an
     * unrequested end.
     */
    void setOnCaptureEnded(Consumer<String> cb) {
        onCaptureEnded = cb;
    }

    /**
     * Waits up to timeoutMs for the helper to exit and destroys it otherwise. An interrupt during
     * the wait destroys it too, and a null process is ignored.
     */
    private static void finish(Process p, long timeoutMs) {
        if (p == null) return;
        try {
            if (!p.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                p.destroy();
            }
        } catch (InterruptedException e) {
            p.destroy();
        }
    }

    // ---- RX -------------------------------------------------------------------------------

    private volatile boolean playing;
    /**
     * Created by the first startRx and then reused. stopRx leaves it in place and only stops the
     * writes by clearing playing.
     */
    private AudioTrack track;
    private volatile boolean rxRunning;
    /**
     * Each startRx installs a fresh flag that its own threads capture. Clearing an old capture's
     * flag therefore never stops a newer capture's threads.
     */
    private volatile AtomicBoolean rxLive = new AtomicBoolean(false);
    /**
     * Null when no capture is wanted. The reader thread compares it to its own process to tell
     * whether it is still the current capture.
     */
    private Process rxProc;
    private Thread rxThread;

    private volatile Sink sink;
    private volatile Gate gate;

    @Override
    public void setSink(Sink s) {
        sink = s;
    }

    @Override
    public void setGate(Gate g) {
        gate = g;
    }

    /** Capture blocks read from the helper. */
    private volatile long rxBlocks;
    /** Capture blocks dropped because the processing queue was full. */
    private volatile long rxDropped;
    /**
     * Wall-clock millis of the latest startRx call, set even when that call is refused.
     */
    volatile long rxOpenAskedAt;

    @Override
    public synchronized String startRx(boolean play) {
        rxOpenAskedAt = System.currentTimeMillis();
        try {
            // Only one live capture: a second start while one lives is refused.
            if (capturing()) return "capture already running";
            // Cleared before the new helper starts, so a failure below leaves no stale process
            // recorded.
            rxProc = null;
            if (track == null) {
                // The track runs at 8 kHz stereo 16-bit. Its buffer is at least twice the minimum
                // and at least 8192 bytes, which is 2048 frames or 256 ms.
                int buf = AudioTrack.getMinBufferSize(8000,
                        AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                track = new AudioTrack(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
                        new AudioFormat.Builder().setSampleRate(8000)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
                        Math.max(buf * 2, 8192), AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
                track.play();
            }
            // Drops old stderr so any failure text returned below belongs to this start.
            takeErrors();
            Process p = start(true);
            rxProc = p;
            rxRunning = true;
            playing = true;
            AtomicBoolean live = new AtomicBoolean(true);
            rxLive = live;
            // Baseline count; the wait loop below compares rxBlocks against it to spot the first
            // new block.
            long blocksAtStart = rxBlocks;
            int rate = da.rate;
            // Integer division, e.g. 48000 gives 6. At 8000 the ratio is 1 and no converter or
            // queue is made.
            final int ratio = rate / 8000; // hw rate over the 8 kHz of sink and track
            final RateConverter conv = ratio > 1 ? new RateConverter(ratio, rate) : null;
            // Above 8 kHz the blocks are decimated and handed on by a second thread.
            ArrayBlockingQueue<byte[]> q = ratio > 1 ? new ArrayBlockingQueue<>(32) : null;
            if (q != null) {
                // Runs until the flag is cleared and the queue is drained. The 200 ms poll timeout
                // lets it notice a cleared flag while the queue stays empty.
                new Thread(() -> {
                    byte[] dec = new byte[BLOCK];
                    byte[] empty = new byte[BLOCK];
                    try {
                        while (live.get() || !q.isEmpty()) {
                            byte[] hw = q.poll(200, TimeUnit.MILLISECONDS);
                            if (hw == null) continue;
                            // Turns one ratio*2048-byte hardware block into one 2048-byte 8 kHz
                            // block in dec.
                            conv.decimate(hw, hw.length, dec);
                            Sink pipe = sink;
                            // The sink always gets the real audio; the gate only affects what the
                            // local track plays.
                            if (pipe != null) pipe.onPcm(dec, BLOCK);
                            // A closed gate plays silence on the track.
                            Gate g = gate;
                            if (playing && track != null) {
                                // Non-blocking, so this thread never waits on the track. When the
                                // track is full, whatever bytes it does not take are not played.
                                track.write(g == null || g.open() ? dec : empty, 0, BLOCK,
                                        AudioTrack.WRITE_NON_BLOCKING);
                            }
                        }
                    } catch (Throwable t) {
                        // Any error ends the processing thread; blocks still queued are then never
                        // handed on.
                        Log.w(TAG, "capture processing: " + t);
                    }
                }, "sdalsa-rx-proc").start();
            }
            rxThread = new Thread(() -> {
                byte[] pcm = new byte[BLOCK];
                byte[] empty = new byte[BLOCK];
                try (InputStream in = p.getInputStream()) {
                    // At ratio 6 a block is 12288 bytes, or 3072 hw frames. That is 64 ms, the
                    // same span as 2048 bytes at 8 kHz.
                    byte[] block = ratio > 1 ? new byte[ratio * BLOCK] : pcm; // one read = one block
                    while (live.get()) {
                        int got = 0;
                        // Fills exactly one block, since a single read may return less.
                        while (got < block.length) {
                            int n = in.read(block, got, block.length - got);
                            if (n < 0) break;
                            got += n;
                        }
                        // A short block only happens at end of stream; the partial data is dropped
                        // and reading stops.
                        if (got < block.length) break;
                        // Only this thread increments the count; startRx polls it to see the first
                        // block arrive.
                        rxBlocks++;
                        if (q != null) {
                            // offer does not block; with 32 blocks already queued, the new one is
                            // discarded and counted.
                            if (!q.offer(block)) {
                                rxDropped++;
                            }
                            // The queued array is still referenced by the queue, so the next read
                            // needs a new one.
                            block = new byte[ratio * BLOCK]; // the queue holds the old one
                            continue;
                        }
                        Sink pipe = sink;
                        if (pipe != null) pipe.onPcm(pcm, BLOCK);
                        Gate g = gate;
                        if (playing && track != null) {
                            // A blocking write, so at 8 kHz a slow track holds up reading from the
                            // helper.
                            track.write(g == null || g.open() ? pcm : empty, 0, BLOCK);
                        }
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "capture: " + t);
                }
                // Lets this capture's processing thread drain its queue and end.
                live.set(false);
                // Report only when this process ended while its capture was still wanted.
                Consumer<String> cb = onCaptureEnded;
                // rxRunning still true and rxProc still p mean neither stopRx, a failed start nor
                // a newer capture took over. A requested stop therefore never triggers the
                // callback.
                if (rxRunning && rxProc == p && cb != null) {
                    try {
                        // Gives the helper a moment to exit so its last stderr lines get collected
                        // before takeErrors.
                        p.waitFor(300, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) { }
                    cb.accept(takeErrors());
                }
            }, "sdalsa-rx");
            rxThread.start();
            // Wait for the first block, or for the helper to die, for a bounded time.
            long started = System.currentTimeMillis();
            // Wait limit: 800 ms above 8 kHz, 2000 ms at 8 kHz.
            long waitMs = ratio > 1 ? 800 : 2000;
            while (rxBlocks == blocksAtStart && System.currentTimeMillis() - started < waitMs) {
                // The helper died before sending a block. Clearing rxProc and rxRunning keeps the
                // reader thread from also reporting the end.
                if (!p.isAlive()) {
                    rxProc = null;
                    rxRunning = false;
                    live.set(false);
                    return "startRx failed: sdalsa capture ended (exit " + p.exitValue() + ") " + takeErrors();
                }
                Thread.sleep(20);
            }
            // A timeout without any block still returns without failing; the helper stays up and
            // the reader keeps waiting on it.
            return rxBlocks == blocksAtStart
                    ? "sdalsa capture started, no audio block yet " + takeErrors()
                    : "sdalsa capture on device " + da.captureDevice;
        } catch (Throwable t) {
            // Clears the capture state and that capture's flag, so its threads stop at their next
            // check.
            rxProc = null;
            rxRunning = false;
            rxLive.set(false);
            return "startRx failed: " + t;
        }
    }

    /**
     * A helper that has died no longer counts, so it does not block a new startRx.
     */
    boolean capturing() {
        Process p = rxProc;
        return p != null && p.isAlive();
    }

    @Override
    public synchronized String stopRx() {
        // The flags are cleared first so the threads wind down and the end callback is suppressed.
        // The thread gets up to 500 ms to join, then the helper gets 1500 ms to exit before it is
        // destroyed.
        playing = false;
        rxRunning = false;
        rxLive.set(false);
        Process p = rxProc;
        rxProc = null;
        if (p == null) return "capture not running";
        try {
            if (rxThread != null) rxThread.join(500);
        } catch (InterruptedException ignore) {
        }
        finish(p, 1500);
        String e = takeErrors();
        // rxDropped is never reset, so it counts drops over every capture this instance has run.
        return "sdalsa capture stopped"
                + (rxDropped > 0 ? " (" + rxDropped + " blocks dropped so far: the processing fell behind)" : "")
                + (e.isEmpty() ? "" : ": " + e);
    }

    // ---- TX -------------------------------------------------------------------------------

    private AudioRecord rec;
    /**
     * Used only when no TxFeed is set, and read when startTx creates the AudioRecord.
     */
    private volatile int txSource = MediaRecorder.AudioSource.MIC;
    /**
     * Read once by startTx, so a new feed takes effect at the next start.
     */
    private volatile TxFeed txFeed;
    private volatile Level txLevel;
    private Process txProc;
    private Thread txThread;
    private volatile boolean txRunning;

    @Override
    public void setTxSource(int source) {
        txSource = source;
    }

    @Override
    public void setTxFeed(TxFeed feed) {
        txFeed = feed;
    }

    @Override
    public void setTxLevel(Level level) {
        txLevel = level;
    }

    @Override
    public synchronized String startTx() {
        try {
            // txProc stays non-null until stopTx, which is the only place that resets it.
            if (txProc != null) return "playback already running";
            takeErrors();
            final TxFeed feed = txFeed;
            // Without a feed the microphone is recorded.
            if (feed == null) {
                // 8 kHz mono 16-bit, with a buffer of at least 4096 bytes.
                int rbuf = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                rec = new AudioRecord(txSource, 8000, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(rbuf, 4096));
                rec.startRecording();
            }
            Process p = start(false);
            txProc = p;
            txRunning = true;
            // Null when a feed is used; the thread then never touches it.
            final AudioRecord in = rec;
            final int ratio = da.rate / 8000;
            RateConverter up = ratio > 1 ? new RateConverter(ratio, da.rate) : null;
            txThread = new Thread(() -> {
                // 1024 mono bytes are 512 samples. They become 2048 bytes of 8 kHz stereo, then
                // ratio*2048 bytes at the hardware rate.
                byte[] mic = new byte[1024];
                byte[] s16m = new byte[BLOCK]; // 8 kHz stereo
                byte[] out = new byte[ratio * BLOCK]; // hw rate stereo
                try (OutputStream o = p.getOutputStream()) {
                    while (txRunning) {
                        int n = feed != null
                                ? feed.read(mic, 0, mic.length) : in.read(mic, 0, mic.length);
                        // An empty or failed read is retried at once while txRunning holds.
                        if (n <= 0) continue;
                        // ns is twice the whole samples read, e.g. 1024 mono bytes give 2048.
                        int ns = stereo(mic, n, s16m);
                        Level lv = txLevel;
                        // The peak comes from the mono samples, before they are doubled to stereo.
                        if (lv != null) lv.peak(peak(mic, n));
                        // interpolate returns the byte count it filled in out. The write blocks
                        // while the helper's pipe is full, which paces this loop.
                        if (up != null) o.write(out, 0, up.interpolate(s16m, ns, out));
                        else o.write(s16m, 0, ns);
                    }
                } catch (Throwable t) {
                    // The error is kept in the shared buffer so that stopTx reports it.
                    synchronized (err) {
                        err.append(t).append('\n');
                    }
                }
            }, "sdalsa-tx");
            txThread.start();
            return "TX started (sdalsa playback on device " + da.playbackDevice + ")";
        } catch (Throwable t) {
            if (txProc == null && rec != null) {
                rec.release();
                rec = null;
            }
            return "startTx failed: " + t;
        }
    }

    @Override
    public synchronized String stopTx() {
        // The thread exits after its current read and write; leaving the try closes stdin, which
        // gives the helper end of stream.
        txRunning = false;
        try {
            if (txThread != null) txThread.join(500);
        } catch (InterruptedException ignore) {
        }
        try {
            // Stops and frees the AudioRecord made for microphone input; with a feed, rec is null
            // and this is skipped.
            if (rec != null) {
                rec.stop();
                rec.release();
                rec = null;
            }
        } catch (Throwable ignore) {
        }
        Process p = txProc;
        txProc = null;
        // Waits up to 1500 ms for the helper to exit before destroying it.
        finish(p, 1500);
        String e = takeErrors();
        return "TX stopped" + (e.isEmpty() ? "" : " errors: " + e);
    }

    /**
     * Volatile, because abortPlay is called from another thread while playPcm is writing.
     */
    private volatile boolean abortPlay;

    @Override
    public void abortPlay() {
        abortPlay = true;
    }

    /**
     * Plays 8 kHz mono samples through a playback helper of its own, started without the
     * watchdog option. abortPlay stops it early.
     */
    @Override
    public String playPcm(short[] pcm) {
        // Reset on entry, so an abort issued before this call has no effect on it.
        abortPlay = false;
        Process p;
        // Only the helper start holds the lock, so the long write loop below does not block the
        // start and stop methods.
        synchronized (this) {
            takeErrors();
            try {
                // Started without the watchdog, so its command never gets " -s 60".
                p = start(false, false);
            } catch (Throwable t) {
                return "playPcm: " + t;
            }
        }
        final int ratio = da.rate / 8000;
        try {
            RateConverter up = ratio > 1 ? new RateConverter(ratio, da.rate) : null;
            try (OutputStream o = p.getOutputStream()) {
                byte[] st = new byte[BLOCK]; // 512 mono frames per write, doubled to L/R
                byte[] out = new byte[ratio * BLOCK];
                // Example: 1300 samples go out as chunks of 512, 512 and 276, and the last chunk
                // fills 1104 bytes of st.
                for (int i = 0; i < pcm.length && !abortPlay; i += 512) {
                    int bytes = 0;
                    for (int j = i; j < Math.min(pcm.length, i + 512); j++) {
                        short s = pcm[j];
                        // Little endian: low byte first, then high byte.
                        st[bytes++] = (byte) s; st[bytes++] = (byte) (s >> 8); // L
                        st[bytes++] = (byte) s; st[bytes++] = (byte) (s >> 8); // R = L
                    }
                    if (up != null) o.write(out, 0, up.interpolate(st, bytes, out));
                    else o.write(st, 0, bytes);
                }
            }
            // Leaving the try closed stdin, so the helper sees end of stream. It gets 3 s to
            // finish playing, or 500 ms after an abort.
            finish(p, abortPlay ? 500 : 3000);
            String e = takeErrors();
            return (abortPlay ? "aborted after part of " : "played ") + pcm.length + " samples"
                    + (e.isEmpty() ? "" : " (" + e + ")");
        } catch (Throwable t) {
            // On any error the helper is given 500 ms and then destroyed.
            finish(p, 500);
            return "playPcm: " + t;
        }
    }

    /** Mono 16-bit little endian to interleaved stereo: both channels get the same sample. */
    static int stereo(byte[] mono, int n, byte[] out) {
        int o = 0;
        // Copies whole samples only, while four output bytes still fit. A trailing odd byte is
        // ignored, e.g. n = 1025 gives 2048 bytes.
        for (int i = 0; i + 1 < n && o + 3 < out.length; i += 2) {
            out[o++] = mono[i];
            out[o++] = mono[i + 1];
            out[o++] = mono[i];
            out[o++] = mono[i + 1];
        }
        return o;
    }

    private static int peak(byte[] le, int n) {
        int max = 0;
        for (int i = 0; i + 1 < n; i += 2) {
            // Builds each signed little-endian sample. Bytes 0x00, 0x80 give -32768, whose
            // absolute value 32768 still fits in an int.
            max = Math.max(max, Math.abs((short) ((le[i] & 0xff) | (le[i + 1] << 8))));
        }
        return max;
    }
}
