/*
 * Radio audio through the extmodule daemon's audio port (127.0.0.1:9985). One framed connection
 * carries both directions: CONTROL words switch receive and transmit on and off, DATA frames carry
 * 10 ms of 16-bit stereo PCM at the daemon's rate (48 or 32 kHz, from ro.agold.extmodule.32k).
 * Received frames are decimated to the 8 kHz stereo the sink and the player take; transmit audio
 * (8 kHz mono from the microphone, a feed or playPcm) is widened to stereo and interpolated up.
 */
package com.zalbemex;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** The audio branch of the extmodule daemon. */
public final class ExtModuleAudio implements AudioBackend {

    /** The daemon's sample rate and the bytes of one 10 ms stereo frame. */
    public final int rate, frameBytes;
    /**
     * Rate conversion factor between the daemon's rate and 8 kHz, used by both directions: 48000 /
     * 8000 = 6, 32000 / 8000 = 4.
     */
    private final int ratio;

    /**
     * The socket and its stream are replaced only under this object's monitor, in link and
     * unlinkIfIdle.
     */
    private Socket sock;
    private OutputStream out;
    /**
     * Control words from the start and stop calls and data frames from the transmit thread or
     * playPcm share one stream; this lock keeps each frame whole.
     */
    private final Object writeLock = new Object();
    /**
     * abortPlay sets abort and playPcm clears it when it starts, so an abort that comes before a
     * play does not cancel it; the flag is checked every 80 samples.
     */
    private volatile boolean rxOn, txOn, abort;
    /**
     * Updated only by the reader thread, and only for DATA frames accepted while receive is on;
     * byte counts are daemon-rate bytes before decimation.
     */
    private volatile long rxFrames, rxBytes;
    private volatile Sink sink;
    private volatile Gate gate;
    private volatile TxFeed feed;
    private volatile Level level;
    private volatile int source = MediaRecorder.AudioSource.MIC;
    private AudioTrack track;
    private Thread txThread;

    public ExtModuleAudio() {
        rate = ExtModuleLink.audioRate(DeviceReport.getprop(ExtModuleLink.PROP_32K));
        frameBytes = ExtModuleLink.frameBytes(rate);
        ratio = rate / 8000;
    }

    public long rxFrames() { return rxFrames; }

    public long rxBytes() { return rxBytes; }

    @Override public void setSink(Sink s) { sink = s; }
    @Override public void setGate(Gate g) { gate = g; }
    @Override public void setTxFeed(TxFeed f) { feed = f; }
    @Override public void setTxLevel(Level l) { level = l; }
    @Override public void setTxSource(int s) { source = s; }
    @Override public void abortPlay() { abort = true; }

    /** The connection, opened on first use; its reader hands receive frames on. */
    private synchronized void link() throws IOException {
        // An open socket is reused; after unlinkIfIdle the field is null and a new connection is
        // made.
        if (sock != null && !sock.isClosed()) return;
        Socket s = ExtModuleLink.connect(ExtModuleLink.AUDIO_PORT, 3000);
        sock = s;
        out = s.getOutputStream();
        // Each connection gets its own reader bound to that socket, so the reader ends when its
        // socket is closed.
        Thread r = new Thread(() -> readLoop(s), "extmodule-audio-rx");
        r.setDaemon(true);
        r.start();
    }

    /**
     * Closes the connection only when both receive and transmit are off; each stop and each failed
     * start calls it.
     */
    private synchronized void unlinkIfIdle() {
        if (rxOn || txOn || sock == null) return;
        try { sock.close(); } catch (IOException ignored) {}
        sock = null;
    }

    private void control(int word) throws IOException {
        send(ExtModuleLink.control(word));
    }

    private void send(byte[] frame) throws IOException {
        synchronized (writeLock) {
            out.write(frame);
            out.flush();
        }
    }

    private void readLoop(Socket s) {
        ExtModuleLink.Reader reader = new ExtModuleLink.Reader();
        RateConverter down = new RateConverter(ratio, rate);
        byte[] chunk = new byte[8192];
        // A one-element array lets the callback swap in a larger buffer; it only ever grows and is
        // reused frame after frame.
        byte[][] dec = { new byte[0] };
        try (InputStream in = s.getInputStream()) {
            for (int n; (n = in.read(chunk)) > 0; ) {
                reader.feed(chunk, 0, n, (type, b, off, len) -> {
                    // Frames that arrive while receive is off are read and thrown away, keeping
                    // the stream framed.
                    if (type != ExtModuleLink.TYPE_DATA || !rxOn) return;
                    rxFrames++;
                    rxBytes += len;
                    byte[] pcm = java.util.Arrays.copyOfRange(b, off, off + len);
                    // Room for the decimated frame plus a small margin, e.g. 1920 bytes at ratio 6
                    // need 320, and 324 are allocated.
                    if (dec[0].length < len / ratio + 4) dec[0] = new byte[len / ratio + 4];
                    int m = down.decimate(pcm, len, dec[0]);
                    Sink k = sink;
                    // The sink gets every decimated frame; the gate below only mutes what the
                    // player plays.
                    if (k != null) k.onPcm(dec[0], m);
                    AudioTrack t = track;
                    Gate g = gate;
                    if (t != null) {
                        // A closed gate writes zeros rather than skipping the write, so the track
                        // keeps receiving data at the frame pace.
                        if (g != null && !g.open()) java.util.Arrays.fill(dec[0], 0, m, (byte) 0);
                        // A non-blocking write keeps a full playback buffer from stalling the
                        // reader; what does not fit is not written.
                        t.write(dec[0], 0, m, AudioTrack.WRITE_NON_BLOCKING);
                    }
                });
            }
        } catch (IOException ignored) {
            // The socket closed.
        }
    }

    @Override
    public synchronized String startRx(boolean play) {
        try {
            link();
            // The player is built once and reused by later calls; its buffer is at least 8192
            // bytes or twice the platform minimum.
            if (play && track == null) {
                int mb = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_STEREO,
                        AudioFormat.ENCODING_PCM_16BIT);
                track = new AudioTrack(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
                        new AudioFormat.Builder().setSampleRate(8000).setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
                        Math.max(mb * 2, 8192), AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
                track.play();
            }
            // rxOn is set before the daemon is told to send, so the reader accepts the first
            // frames that follow.
            rxOn = true;
            control(ExtModuleLink.AUDIO_RX_ON);
            return "extmodule RX audio on (" + rate / 1000 + " kHz stereo, " + frameBytes + "-byte frames)";
        } catch (Throwable t) {
            // Any failure, including building the track, undoes the start: receive off, track
            // released, connection closed if transmit is idle.
            rxOn = false;
            if (track != null) {
                track.release();
                track = null;
            }
            unlinkIfIdle();
            return "startRx failed: " + t;
        }
    }

    @Override
    public synchronized String stopRx() {
        if (!rxOn) return "extmodule RX audio already off";
        rxOn = false;
        // A failed control write is ignored so the local teardown still runs.
        try { control(ExtModuleLink.AUDIO_RX_OFF); } catch (IOException ignored) {}
        if (track != null) {
            track.release();
            track = null;
        }
        unlinkIfIdle();
        return "extmodule RX audio off";
    }

    /** 8 kHz mono samples as one daemon-rate stereo stream, sent frame by frame. */
    private final class TxOut {
        /**
         * Each transmit stream builds its own TxOut, so converter state and the partial frame
         * start empty; only full frames are sent.
         */
        private final RateConverter up = new RateConverter(ratio, rate);
        private final byte[] frame = new byte[frameBytes];
        private int fill;

        void put(short[] s, int off, int n) throws IOException {
            // Mono to stereo: each sample's low and high bytes go to both channels, e.g. 0x1234
            // becomes 34 12 34 12.
            byte[] st = new byte[n * 4];
            for (int i = 0; i < n; i++) {
                st[4 * i] = st[4 * i + 2] = (byte) s[off + i];
                st[4 * i + 1] = st[4 * i + 3] = (byte) (s[off + i] >> 8);
            }
            byte[] hi = new byte[n * 4 * ratio];
            int m = up.interpolate(st, st.length, hi);
            for (int i = 0; i < m; ) {
                // Copies what fits in the current frame, sends it when full and carries the rest
                // into the next frame.
                int k = Math.min(m - i, frameBytes - fill);
                System.arraycopy(hi, i, frame, fill, k);
                fill += k;
                i += k;
                if (fill == frameBytes) {
                    send(ExtModuleLink.wrap(ExtModuleLink.TYPE_DATA, frame));
                    fill = 0;
                }
            }
        }
    }

    @Override
    public synchronized String startTx() {
        try {
            link();
            // txOn is set before the thread starts, since the thread loops only while it is true.
            txOn = true;
            control(ExtModuleLink.AUDIO_TX_ON);
            TxFeed f = feed;
            // A feed takes precedence over the microphone and is captured here, so setTxFeed
            // during a transmission takes effect at the next startTx.
            AudioRecord rec = f != null ? null : new AudioRecord(source, 8000, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(4096,
                    AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
            if (rec != null) {
                try {
                    rec.startRecording();
                } catch (RuntimeException e) {
                    rec.release();
                    throw e;
                }
            }
            TxOut o = new TxOut();
            txThread = new Thread(() -> {
                // 320 bytes are 160 16-bit samples, 20 ms at 8 kHz.
                byte[] b = new byte[320];
                short[] s = new short[160];
                try {
                    while (txOn) {
                        int r = f != null ? f.read(b, 0, 320) : rec.read(b, 0, 320);
                        if (r <= 0) continue;
                        int n = r / 2, peak = 0;
                        for (int i = 0; i < n; i++) {
                            // Little-endian bytes to a signed sample; the high byte's sign
                            // extends, so 0x00 0x80 gives -32768, and the peak is its absolute
                            // value.
                            s[i] = (short) ((b[2 * i] & 0xFF) | b[2 * i + 1] << 8);
                            peak = Math.max(peak, Math.abs(s[i]));
                        }
                        Level l = level;
                        if (l != null) l.peak(peak);
                        o.put(s, 0, n);
                    }
                } catch (IOException ignored) {
                } finally {
                    // The recorder is released when the loop ends, whether by stopTx or by a write
                    // error.
                    if (rec != null) rec.release();
                }
            }, "extmodule-audio-tx");
            txThread.start();
            return "extmodule TX audio on";
        } catch (Throwable t) {
            txOn = false;
            try { control(ExtModuleLink.AUDIO_TX_OFF); } catch (Throwable ignored) {}
            unlinkIfIdle();
            return "startTx failed: " + t;
        }
    }

    @Override
    public synchronized String stopTx() {
        if (!txOn) return "extmodule TX audio already off";
        txOn = false;
        try {
            // Waits up to 500 ms for the thread to leave its loop, so TX_OFF follows the thread's
            // last frames.
            if (txThread != null) txThread.join(500);
        } catch (InterruptedException ignored) {}
        try { control(ExtModuleLink.AUDIO_TX_OFF); } catch (IOException ignored) {}
        unlinkIfIdle();
        return "extmodule TX audio off";
    }

    /** Sends the samples at the pace they play, 10 ms at a time. */
    @Override
    public String playPcm(short[] pcm) {
        abort = false;
        try {
            // Only the setup holds the monitor; the paced loop runs outside it, so the start and
            // stop calls are not blocked for the length of the play.
            synchronized (this) {
                link();
                txOn = true;
                control(ExtModuleLink.AUDIO_TX_ON);
            }
            TxOut o = new TxOut();
            long t0 = System.currentTimeMillis();
            int i = 0;
            // 80 samples are 10 ms at 8 kHz, one daemon frame.
            for (; i < pcm.length && !abort; i += 80) {
                o.put(pcm, i, Math.min(80, pcm.length - i));
                // i / 8 is the milliseconds of audio handed over before this chunk, so sending
                // stays about one chunk ahead of real time: at i = 800 that is 100 ms, and if 60
                // ms have passed it sleeps 40.
                long ahead = t0 + i / 8 - System.currentTimeMillis();
                if (ahead > 0) Thread.sleep(ahead);
            }
            return (abort ? "aborted after " + i + " of " : "played ") + pcm.length + " samples";
        } catch (Throwable t) {
            return "playPcm: " + t;
        } finally {
            synchronized (this) {
                // txOn is shared with startTx's thread, so clearing it here also ends that
                // thread's loop.
                txOn = false;
                try { control(ExtModuleLink.AUDIO_TX_OFF); } catch (Throwable ignored) {}
                unlinkIfIdle();
            }
        }
    }
}
