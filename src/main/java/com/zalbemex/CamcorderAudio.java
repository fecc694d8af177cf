/*
 * Implements AudioBackend over the CAMCORDER recording source and a root shell. startRx opens the
 * recorder and, when play is set, a local AudioTrack. A worker thread then reads 256-sample
 * blocks, hands each to the sink as gained stereo bytes and writes gated, gained mono to the
 * track; stopRx clears running and releases both devices. playPcm handles transmit audio: it
 * snapshots the gateway line values over the shared root shell, switches the route on, plays
 * scaled samples, and restores volume, route and prior values in its finally. startTx and stopTx
 * only report that the microphone needs no streaming.
 */
package com.zalbemex;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.util.ArrayList;
import java.util.List;

/**
 * Receive audio from the camcorder input at 8 kHz mono, amplified and duplicated into
 * stereo for the sink, optionally played locally. Transmit audio is played through a
 * gateway route switched on by root line writes, when the phone has one.
 */
public final class CamcorderAudio implements AudioBackend {
    /** When closed, local playback of receive audio is muted. */
    private volatile Gate gate;

    private static final String NO_TX =
            "transmit audio is not available on this phone yet";
    /**
     * RATE is used for recording, local playback and gateway playback, and playPcm uses it to turn
     * written samples into milliseconds.
     */
    static final int RATE = 8000;
    /**
     * BLOCK sets the read and write chunk size; stereo output needs BLOCK*4 bytes, two channels of
     * two bytes each.
     */
    static final int BLOCK = 256; // samples per block

    /** Default receive gain factor. */
    static final int GAIN = 12;
    private final boolean play;
    private final int gain;
    /**
     * A null gatewayOn makes playPcm return the no-transmit message without switching anything.
     */
    private final String[][] gatewayOn;  // gateway route ON writes (path, value)
    private final String[][] gatewayOff; // gateway route OFF writes
    private final AudioManager am;
    /**
     * Fraction of the music stream's maximum volume used while the gateway route is on.
     */
    private final float gatewayVolume;
    /** Factor applied to samples played through the gateway route. */
    private volatile float txScale;
    /**
     * rec and track are opened and released by startRx and stopRx under the object lock; the
     * worker thread reads through its own local references.
     */
    private AudioRecord rec;
    private AudioTrack track;
    /**
     * Exit flag for the worker loop; volatile so the write in stopRx is seen by the thread.
     */
    private volatile boolean running;
    private Thread thread;
    /**
     * Read once per block, so a setSink swap takes effect on the next block.
     */
    private volatile Sink sink;

    public CamcorderAudio() { this(false); }
    public CamcorderAudio(boolean play) { this(play, GAIN); }
    /**
     * These shorter constructors leave the gateway rows null (no transmit audio), the sample
     * factor at 1 and the gateway volume at 0.4.
     */
    public CamcorderAudio(boolean play, int gain) { this(play, gain, null, null, 1f, null, 0.4f); }
    public CamcorderAudio(boolean play, int gain, String[][] gatewayOn, String[][] gatewayOff,
                          float txScale, AudioManager am, float gatewayVolume) {
        // A gain below 1, including zero or a negative value, is raised to 1, so gain never mutes
        // or inverts receive audio.
        this.play = play; this.gain = Math.max(1, gain);
        this.gatewayOn = gatewayOn; this.gatewayOff = gatewayOff;
        this.txScale = txScale; this.am = am; this.gatewayVolume = gatewayVolume;
    }

    /** Gateway sample factor, clamped to 0.001..1.0. */
    String setTxScale(float requested) {
        // Example: 2.0 clamps to 1.0, and 0 or a negative value clamps to 0.001. playPcm reads the
        // factor once at the start of each play.
        txScale = Math.max(0.001f, Math.min(1.0f, requested));
        return "gateway sample factor " + txScale;
    }
    @Override public void setSink(Sink s) { sink = s; }
    @Override public void setGate(Gate g) { gate = g; }
    @Override public boolean appPlaysRadio() { return play; }

    /**
     * Duplicate a mono 16-bit block into interleaved stereo at {@code gain}, clamped to 16 bits.
     */
    static int toStereo(short[] mono, int n, byte[] out) { return toStereo(mono, n, out, GAIN); }
    /**
     * out must hold n*4 bytes. Example: sample 3000 at gain 12 is 36000, which clamps to 32767 and
     * is written low byte first as 0xFF, 0x7F to both channels. The byte count is returned.
     */
    static int toStereo(short[] mono, int n, byte[] out, int gain) {
        for (int i = 0; i < n; i++) {
            int v = mono[i] * gain;
            if (v > Short.MAX_VALUE) v = Short.MAX_VALUE; else if (v < Short.MIN_VALUE) v = Short.MIN_VALUE;
            byte lo = (byte) v, hi = (byte) (v >> 8);
            out[i * 4 + 0] = lo; out[i * 4 + 1] = hi;   // left
            out[i * 4 + 2] = lo; out[i * 4 + 3] = hi;   // right (mirror)
        }
        return n * 4;
    }

    @Override public synchronized String startRx(boolean playing) {
        // Synchronized with stopRx, so start and stop never interleave; a second start while
        // running opens nothing.
        if (running) return "receive audio already running (camcorder input)";
        try {
            int min = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            rec = new AudioRecord(MediaRecorder.AudioSource.CAMCORDER, RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(min, 4096));
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                // The failed recorder is released and nulled here, so stopRx has nothing left to
                // touch.
                rec.release(); rec = null;
                return "startRx failed: the camcorder input could not be opened";
            }
            rec.startRecording();
            if (play) {
                int tmin = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                track = new AudioTrack(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
                        new AudioFormat.Builder().setSampleRate(RATE)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
                        Math.max(tmin, 2048), AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
                track.play();
            }
        } catch (Throwable t) {
            stopRx();
            return "startRx failed: " + t.getMessage();
        }
        // running is set only after the recorder (and track, when play is set) opened without
        // error.
        running = true;
        final AudioRecord r = rec;
        final AudioTrack tk = track;
        thread = new Thread(() -> {
            final short[] mono = new short[BLOCK];
            final short[] gated = new short[BLOCK];
            final byte[] pcm = new byte[BLOCK * 4];
            while (running) {
                int n = r.read(mono, 0, BLOCK);
                // A zero or negative read just retries; the loop ends only when running goes
                // false.
                if (n <= 0) continue;
                Sink s = sink;
                // The sink always gets audio whatever the gate says; only local playback is gated.
                if (s != null) s.onPcm(pcm, toStereo(mono, n, pcm, gain));
                if (tk != null) {
                    Gate g = gate;
                    // No gate set counts as open.
                    boolean on = g == null || g.open();
                    for (int i = 0; i < n; i++) {
                        // Gained and clamped like toStereo but kept mono for the mono track. A
                        // closed gate writes zeros of the same length, so the track keeps
                        // receiving blocks at the recording rate.
                        gated[i] = on ? (short) Math.max(Short.MIN_VALUE,
                                Math.min(Short.MAX_VALUE, mono[i] * gain)) : (short) 0;
                    }
                    tk.write(gated, 0, n);
                }
            }
        }, "camcorder-rx");
        thread.start();
        return "receive audio from the camcorder input, 8 kHz"
                + (play ? ", played by SignalDeck (the module's speaker route stays off)"
                        : " (the speaker is the module's own path)");
    }

    @Override public synchronized String stopRx() {
        running = false;
        // Waits at most 500 ms for the worker to leave its loop before the devices are released.
        if (thread != null) { try { thread.join(500); } catch (InterruptedException ignored) {} }
        // A failing stop is ignored, so release always runs.
        if (rec != null) { try { rec.stop(); } catch (Throwable ignored) {} rec.release(); rec = null; }
        if (track != null) { try { track.stop(); } catch (Throwable ignored) {} track.release(); track = null; }
        return "receive audio stopped";
    }

    /** Set by abortPlay(); cleared at the start of each playPcm(). An in-flight
     *  gateway play stops when it is set. */
    private volatile boolean abortPlay;

    /**
     * Only sets the flag; playPcm checks it between chunk writes and in the drain wait.
     */
    @Override public void abortPlay() { abortPlay = true; }

    /**
     * Play a mono 8 kHz waveform through the gateway route: snapshot the route lines,
     * switch the route on, set the music stream to the gateway volume, play the samples
     * scaled by the gateway factor, then restore the volume, switch the route off and
     * write back the snapshotted line values.
     */
    @Override public String playPcm(short[] wave) {
        if (gatewayOn == null) return NO_TX;
        abortPlay = false;
        // The snapshot is taken before the route is switched on, so it holds the values from
        // before play. A null snapshot means no write-back at the end.
        String[][] prior = snapshot(gatewayOn);
        AudioTrack tk = null;
        int savedVol = -1;
        try {
            lines(gatewayOn);
            if (am != null) {
                // The music stream is set to gatewayVolume of its maximum, at least 1.
                savedVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                am.setStreamVolume(AudioManager.STREAM_MUSIC,
                        Math.max(1, Math.round(max * gatewayVolume)), 0);
            }
            int tmin = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            tk = new AudioTrack(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
                    new AudioFormat.Builder().setSampleRate(RATE)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
                    Math.max(tmin, 2048), AudioTrack.MODE_STREAM,
                    AudioManager.AUDIO_SESSION_ID_GENERATE);
            tk.play();
            short[] scaled = new short[wave.length];
            float s = txScale;
            // Example: sample 20000 at factor 0.5 becomes 10000. A factor of at most 1 keeps every
            // result within 16 bits.
            for (int i = 0; i < wave.length; i++) scaled[i] = (short) Math.round(wave[i] * s);
            int written = 0;
            while (written < scaled.length && !abortPlay) {
                // Chunks of up to BLOCK samples let the abort flag be checked between writes; a
                // non-positive write count ends the loop.
                int n = tk.write(scaled, written, Math.min(BLOCK, scaled.length - written));
                if (n <= 0) break;
                written += n;
            }
            // Drain: wait for the head to pass what was written, up to 2 s (abort
            // ends the wait).
            long deadline = System.currentTimeMillis() + 2000;
            while (!abortPlay && tk.getPlaybackHeadPosition() < written
                    && System.currentTimeMillis() < deadline) Thread.sleep(10);
            // Example: 4000 written samples at 8000 Hz report 500 ms.
            return "played " + (written * 1000 / RATE)
                    + " ms through the gateway route" + (abortPlay ? " (stopped)" : "");
        } catch (Throwable t) {
            return "playPcm: " + t;
        } finally {
            // Teardown order is track, then volume, then route off, then prior values, so the
            // snapshotted values are what remain on the lines. This runs on success, abort and
            // exception alike.
            if (tk != null) { try { tk.stop(); } catch (Throwable ignored) {} tk.release(); }
            if (savedVol >= 0) { try { am.setStreamVolume(AudioManager.STREAM_MUSIC, savedVol, 0); }
                                 catch (Throwable ignored) {} }
            // Switch the route off, then write back the prior line values.
            lines(gatewayOff);
            if (prior != null) lines(prior);
        }
    }

    /** Read the current values of the write paths; null when any read is
     *  non-numeric, so a garbage snapshot is never written back. */
    private String[][] snapshot(String[][] paths) {
        // Shares the object lock with lines, startRx and stopRx, so reads and writes use the
        // single root shell one at a time.
        synchronized (this) {
            if (lineShell == null) lineShell = new RootShell();
            List<String[]> out = new ArrayList<>();
            // Rows are walked from last to first and each path is read once, so a path that
            // appears in several rows is snapshotted only once.
            for (int i = paths.length - 1; i >= 0; i--) {
                String path = paths[i][0];
                boolean dup = false;
                for (String[] e : out) if (e[0].equals(path)) dup = true;
                if (dup) continue;
                String v = lineShell.run("cat " + path).trim();
                // Accepts an optional minus sign and digits only, after trimming; empty output
                // also fails.
                if (!v.matches("-?\\d+")) return null;
                out.add(new String[]{path, v});
            }
            // Relay lines are written back first.
            out.sort((x, y) -> x[0].contains("relay") ? -1 : y[0].contains("relay") ? 1 : 0);
            return out.toArray(new String[0][]);
        }
    }

    /**
     * Created on first use and reused for every line read and write.
     */
    private RootShell lineShell;

    private synchronized void lines(String[][] up) {
        if (up == null || up.length == 0) return;
        if (lineShell == null) lineShell = new RootShell();
        StringBuilder sb = new StringBuilder();
        // Example: rows {p1,1} and {p2,0} become "echo 1 > p1; echo 0 > p2; ", run as one shell
        // command in row order.
        for (String[] wl : up) sb.append("echo ").append(wl[1]).append(" > ").append(wl[0]).append("; ");
        lineShell.run(sb.toString());
    }

    /**
     * Transmit audio needs no stream here, so startTx and stopTx only return a status message.
     */
    @Override public String startTx() {
        return "transmit audio: the microphone goes to the radio on its own lines (nothing to stream)";
    }
    @Override public String stopTx() {
        return "transmit audio: nothing to stop (the microphone lines follow the key)";
    }
}
