/*
 * Carries kv4p audio both ways between the radio engine and the phone. For receive, startRx opens
 * a mono 8 kHz AudioTrack, starts playLoop and registers onRx as the engine's tap. onRx widens the
 * 16 kHz samples to stereo for the two-channel converter, hands the 8 kHz result to the sink, and
 * writes the left channel (or silence when the gate is closed) into the jitter buffer that
 * playLoop drains. For transmit, startTx or playPcm fills a fresh pump while a pacer thread ticks
 * it every 10 ms. The volatile rxRunning and txRunning flags are what the threads poll to stop,
 * and onRx drops input while transmitting.
 */
package com.zalbemex;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.zalbemex.radio.kv4p.Emphasis;
import com.zalbemex.radio.kv4p.RxJitter;

import java.util.Arrays;
import java.util.Locale;

/**
 * kv4p HT audio.
 *
 * <p>RX: 16 kHz samples from the radio, optionally de-emphasized, converted to
 * 8 kHz and played from a jitter buffer through a mono AudioTrack. The sink gets
 * the converted stream; the gated mono goes to the jitter buffer.
 *
 * <p>TX: 8 kHz PCM from the microphone or a feed, optionally pre-emphasized, is
 * queued in a {@link Kv4pTxPump} that a pacer thread ticks every 10 ms.
 */
public final class Kv4pAudio implements AudioBackend {

    private static final int SR = 8000;
    /**
     * At 8 kHz, 160 samples are 20 ms, and the millisecond notes on the limits below use the same
     * rate, e.g. 1600 / 8000 = 0.2 s.
     */
    static final int RX_CHUNK = 160;
    static final int RX_PREFILL = 1600;              // 200 ms
    static final int RX_PREFILL_MAX = 3200;          // 400 ms
    static final int RX_PREFILL_MAX_BT = 8000;       // 1 s
    static final int RX_MAX = 8_000;                 // 1 s
    static final int RX_MAX_BT = 12_000;             // 1.5 s
    static final long RX_GAP_MS = 1000;
    static final long RX_STATS_MS = 60_000;

    private AudioTrack track;
    private AudioRecord rec;
    private Thread player, srcThread, pacer;
    private volatile Kv4pTxPump pump;
    private volatile boolean rxRunning, txRunning;
    /** 16 kHz stereo to 8 kHz stereo. */
    private final RateConverter down = new RateConverter(2, 16000);
    /**
     * The limits given here are replaced in startRx by either the Bluetooth or the normal pair;
     * the clock is wall time, which onRx and playLoop also use.
     */
    private final RxJitter jitter = new RxJitter(RX_PREFILL, RX_PREFILL_MAX, RX_MAX, RX_GAP_MS,
            System::currentTimeMillis);
    /**
     * Scratch buffers reused across onRx calls and only ever grown, so steady traffic allocates
     * nothing.
     */
    private byte[] st16 = new byte[0];
    private byte[] st8 = new byte[0];
    private short[] mono8 = new short[0];
    private final Emphasis rxDe = Emphasis.de(16_000), txPre = Emphasis.pre(8_000);
    private short[] rxEm = new short[512]; // grown on demand
    private short[] txEm = new short[512];
    /**
     * Kept clamped to 0..1 by setLevel and applied in startRx, so a level set before the track
     * exists still takes effect.
     */
    private volatile float level = 1f;
    private volatile int txSource = MediaRecorder.AudioSource.MIC;
    private volatile TxFeed txFeed;
    private volatile Level txLevel;
    private volatile Sink sink;
    private volatile Gate gate;
    /**
     * rxSamples counts 16 kHz radio samples; onRx writes these fields and playLoop reads and
     * resets maxGapMs for each report.
     */
    private volatile long rxSamples, lastRxAt, maxGapMs;
    private final Kv4pEngine engine;

    public Kv4pAudio(Kv4pEngine engine) {
        this.engine = engine;
    }

    @Override
    public void setSink(Sink s) {
        sink = s;
    }

    @Override
    public void setGate(Gate g) {
        gate = g;
    }

    @Override
    public synchronized String startRx(boolean play) {
        try {
            if (track == null) {
                int mb = AudioTrack.getMinBufferSize(SR, AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                // Buffer is twice the platform minimum but at least 4096 bytes, i.e. 2048 samples
                // or 256 ms of 16-bit mono at 8 kHz.
                track = new AudioTrack(
                        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
                        new AudioFormat.Builder().setSampleRate(SR)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
                        Math.max(mb * 2, 4096), AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
            }
            // A failed volume call is ignored so playback still starts.
            try { track.setVolume(level); } catch (Throwable ignored) {}
            track.play();
            // Classic Bluetooth gets the deeper jitter buffer limits.
            if (engine.onBluetooth() && !engine.onBluetoothLe()) jitter.setLimits(RX_PREFILL_MAX_BT, RX_MAX_BT, true);
            else jitter.setLimits(RX_PREFILL_MAX, RX_MAX, false);
            // Clearing drops audio left from the previous session; lastRxAt of 0 tells onRx not to
            // measure a gap for the first delivery.
            jitter.clear();
            lastRxAt = 0;
            maxGapMs = 0;
            rxRunning = true;
            // Only one player thread runs; if the old one is still alive, setting rxRunning again
            // simply keeps it looping.
            if (player == null || !player.isAlive()) {
                player = new Thread(this::playLoop, "kv4p-rx-play");
                player.start();
            }
            // The tap is set last, so onRx only ever sees a playing track and a cleared buffer.
            engine.setRxTap(this::onRx);
            return "kv4p RX audio on (16 kHz ADPCM from the radio, played at 8 kHz)";
        } catch (Throwable t) {
            return "startRx failed: " + t;
        }
    }

    /** Steady playout from the jitter buffer; the audio clock paces it. */
    private void playLoop() {
        // Each pass moves 160 samples (20 ms) as little-endian 16-bit bytes.
        short[] s = new short[RX_CHUNK];
        byte[] pcm = new byte[320];
        long next = System.currentTimeMillis() + RX_STATS_MS;
        long u0 = jitter.underruns(), o0 = jitter.overflows(), n0 = rxSamples, t0 = System.currentTimeMillis();
        while (rxRunning) {
            AudioTrack t = track;
            if (t == null) break;
            jitter.read(s, RX_CHUNK);
            for (int i = 0; i < RX_CHUNK; i++) {
                pcm[i * 2] = (byte) s[i];
                pcm[i * 2 + 1] = (byte) (s[i] >> 8);
            }
            try {
                if (t.write(pcm, 0, 320) < 0) sleepQuietly(20); // write error -> brief back-off
            } catch (Throwable e) {
                sleepQuietly(20);
            }
            long now = System.currentTimeMillis();
            // Once a minute the counters are compared with the previous baselines. rxSamples is
            // divided by 16000 because it counts radio-rate samples, e.g. 960000 samples report as
            // 60.0 s; prefill * 1000 / SR turns samples into ms, e.g. 1600 gives 200 ms.
            if (now >= next) {
                long u = jitter.underruns(), o = jitter.overflows(), n = rxSamples;
                long maxGap = maxGapMs;
                // Reset so each report shows the longest gap of that minute only.
                maxGapMs = 0;
                // Logged when the buffer under- or overran, or always on Bluetooth.
                long du = u - u0, dv = o - o0;
                if (du != 0 || dv != 0 || engine.onBluetooth()) engine.log("kv4p RX audio: " + du + " underruns, "
                        + dv + " overflows in the last minute (jitter buffer now "
                        + jitter.prefill() * 1000 / SR + " ms); " + String.format(Locale.US,
                        "%.1f s of audio from the radio in %.1f s, longest gap between deliveries %d ms",
                        (n - n0) / 16000.0, (now - t0) / 1000.0, maxGap));
                u0 = u;
                o0 = o;
                n0 = n;
                t0 = now;
                next = now + RX_STATS_MS;
            }
        }
    }

    private static void sleepQuietly(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException ignored) {}
    }

    @Override
    public void dropQueued() {
        jitter.clear();
    }

    /** Offer radio-rate samples to the active TX pump, after optional pre-emphasis. */
    private void offerTx(Kv4pTxPump p, short[] pcm, int off, int n) {
        // With soft emphasis off, the filter is reset so stale state does not colour audio when it
        // is switched back on.
        if (!engine.softEmphasis()) {
            txPre.reset();
            p.offer(pcm, off, n);
            return;
        }
        if (txEm.length < n) txEm = new short[n];
        txPre.process(pcm, off, n, txEm);
        p.offer(txEm, 0, n);
    }

    /** RX path: decoded radio samples -> sink tap and jitter buffer. */
    private void onRx(short[] dec16, int n) {
        // Dropped while stopped or transmitting, so receive audio never plays during TX.
        if (!rxRunning || txRunning) return;
        rxSamples += n;
        long now = System.currentTimeMillis();
        // Deliveries at 1000 and 1250 ms give a 250 ms gap, kept if larger than the current
        // maximum.
        if (lastRxAt > 0 && now - lastRxAt > maxGapMs) maxGapMs = now - lastRxAt;
        lastRxAt = now;
        short[] pcm = dec16;
        if (engine.softEmphasis()) {
            if (rxEm.length < n) rxEm = new short[n];
            rxDe.process(dec16, 0, n, rxEm);
            pcm = rxEm;
        } else rxDe.reset();
        // Duplicate each sample into a stereo frame, then decimate.
        if (st16.length < n * 4) { st16 = new byte[n * 4]; st8 = new byte[n * 2 + 8]; }
        for (int i = 0; i < n; i++) {
            st16[i * 4] = (byte) pcm[i];
            st16[i * 4 + 1] = (byte) (pcm[i] >> 8);
            st16[i * 4 + 2] = st16[i * 4];
            st16[i * 4 + 3] = st16[i * 4 + 1];
        }
        int bytes = down.decimate(st16, n * 4, st8);
        // Nothing produced means neither the sink nor the jitter buffer gets a call.
        if (bytes <= 0) return;
        Sink s = sink;
        // The sink sees the converted stereo stream whatever the gate says.
        if (s != null) s.onPcm(st8, bytes);
        // bytes / 4 is the number of stereo frames; only the left channel is kept. A closed gate
        // still writes the same count of zeros, so playout keeps its length.
        if (mono8.length < bytes / 4 + 1) mono8 = new short[bytes / 4 + 1];
        Gate g = gate;
        if (g != null && !g.open()) Arrays.fill(mono8, 0, bytes / 4, (short) 0); // closed: silence
        else for (int i = 0, j = 0; i + 3 < bytes; i += 4) mono8[j++] = (short) ((st8[i] & 0xff) | (st8[i + 1] << 8));
        jitter.write(mono8, 0, bytes / 4);
    }

    @Override
    public synchronized String stopRx() {
        // Clearing the flag first lets playLoop exit; the join waits at most 300 ms. The tap stays
        // registered, but onRx returns early once rxRunning is false.
        rxRunning = false;
        if (player != null) {
            try { player.join(300); } catch (InterruptedException ignored) {}
        }
        jitter.clear();
        try {
            if (track != null) track.pause();
        } catch (Throwable ignored) {}
        return "kv4p RX audio stopped";
    }

    /** Samples delivered from the radio so far. */
    public long rxSamples() {
        return rxSamples;
    }

    public synchronized void setLevel(float v) {
        // Clamped to 0..1, e.g. 1.5 becomes 1 and -0.2 becomes 0.
        level = Math.max(0f, Math.min(1f, v));
        try {
            if (track != null) track.setVolume(level);
        } catch (Throwable ignored) {}
    }

    @Override
    public void setTxSource(int source) {
        txSource = source;
    }

    @Override
    public void setTxFeed(TxFeed feed) {
        txFeed = feed;
    }

    @Override
    public void setTxLevel(Level lvl) {
        txLevel = lvl;
    }

    /** A pump that sends to the radio link while it is open and discards otherwise. */
    private Kv4pTxPump newPump() {
        // While the engine is not open the lambda reports all n samples as taken, so queued audio
        // is discarded rather than held.
        return new Kv4pTxPump((pcm, off, n) -> engine.isOpen() ? engine.link().txAudio(pcm, off, n) : n);
    }

    /** Ticks the pump every 10 ms while TX runs. */
    private void startPacer(Kv4pTxPump p) {
        // Each start replaces the pacer field; the thread ends when txRunning clears or it is
        // interrupted.
        pacer = new Thread(() -> {
            while (txRunning) {
                p.tick(System.nanoTime());
                try { Thread.sleep(10); } catch (InterruptedException e) { return; }
            }
        }, "kv4p-tx-pace");
        pacer.start();
    }

    @Override
    public synchronized String startTx() {
        try {
            // The feed is read once, so changing it later does not affect a running transmission;
            // the recorder is created only when no feed is set.
            TxFeed feed = txFeed;
            if (feed == null) {
                int mb = AudioRecord.getMinBufferSize(SR, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);
                rec = new AudioRecord(txSource, SR, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(mb, 4096));
                rec.startRecording();
            }
            Kv4pTxPump p = newPump();
            pump = p;
            txRunning = true;
            srcThread = new Thread(() -> {
                byte[] b = new byte[320];
                short[] s = new short[160];
                while (txRunning) {
                    // Reads up to 320 bytes (160 samples, 20 ms); a non-positive result is retried
                    // straight away.
                    int r = feed != null ? feed.read(b, 0, 320) : rec.read(b, 0, 320);
                    if (r <= 0) continue;
                    // An odd trailing byte is dropped by the integer division.
                    int n = r / 2;
                    int peak = 0;
                    for (int i = 0; i < n; i++) {
                        s[i] = (short) ((b[i * 2] & 0xff) | (b[i * 2 + 1] << 8));
                        peak = Math.max(peak, Math.abs(s[i]));
                    }
                    Level lvl = txLevel;
                    // The peak of each block is reported to the level listener before emphasis.
                    if (lvl != null) lvl.peak(peak);
                    offerTx(p, s, 0, n);
                }
            }, "kv4p-tx-src");
            srcThread.start();
            startPacer(p);
            return "kv4p TX audio started (16 kHz ADPCM, paced by the radio's window, 80 ms buffer)";
        } catch (Throwable t) {
            // Clearing the flag stops any thread that had already started.
            txRunning = false;
            if (rec != null) { rec.release(); rec = null; }
            return "startTx failed: " + t;
        }
    }

    @Override
    public synchronized String stopTx() {
        // The flag is cleared and both threads joined (up to 500 ms each) before the recorder is
        // stopped and released, so the source thread stops reading first.
        txRunning = false;
        try {
            if (srcThread != null) srcThread.join(500);
            if (pacer != null) pacer.join(500);
        } catch (InterruptedException ignored) {}
        try {
            if (rec != null) {
                rec.stop();
                rec.release();
                rec = null;
            }
        } catch (Throwable ignored) {}
        Kv4pTxPump p = pump;
        pump = null;
        // Stats come from the pump that was active, if any.
        return "kv4p TX audio stopped" + (p != null ? " (" + p.stats() + ")" : "");
    }

    // One-shot transmission of a whole buffer: start -> queue everything ->
    // drain -> stop.

    private volatile boolean abortPlay;

    @Override
    public void abortPlay() {
        // Polled by playPcm's feeding and draining loops on the caller's thread.
        abortPlay = true;
    }

    @Override
    public String playPcm(short[] pcm) {
        // Runs on the caller's thread and blocks until the buffer is drained or aborted; the lock
        // covers only the setup and the final flag change.
        Kv4pTxPump p = newPump();
        synchronized (this) {
            pump = p;
            txRunning = true;
            abortPlay = false;
            startPacer(p);
        }
        try {
            int i = 0;
            while (i < pcm.length && !abortPlay) {
                // Keep fewer than 3200 samples queued ahead of the pacer.
                if (p.queued() < 3200) {
                    // Chunks of up to 160 samples while fewer than 3200 (400 ms) are queued, e.g.
                    // 1000 samples go as six of 160 then one of 40.
                    int c = Math.min(160, pcm.length - i);
                    offerTx(p, pcm, i, c);
                    i += c;
                } else {
                    Thread.sleep(10);
                }
            }
            // Wait for the pacer to drain the pump.
            while (p.queued() > 0 && !abortPlay) Thread.sleep(10);
            // The extra 100 ms pause is taken even after an abort.
            Thread.sleep(100);
            return (abortPlay ? "aborted after part of " : "played ") + pcm.length + " samples (" + p.stats() + ")";
        } catch (Throwable t) {
            return "playPcm: " + t;
        } finally {
            // The finally block stops the pacer and clears the pump on every path, including an
            // exception.
            synchronized (this) {
                txRunning = false;
            }
            try {
                if (pacer != null) pacer.join(500);
            } catch (InterruptedException ignored) {}
            pump = null;
        }
    }
}
