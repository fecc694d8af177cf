/*
 * Captures keyed caller audio into a fixed buffer, then plays it back through the host with an
 * optional Morse ID. feed is called with every received frame and owns the recording state. Once
 * the key has been released long enough, it calls finish, which builds the padded output and hands
 * it to a short-lived thread that waits, transmits and reports. playing blocks feed from the start
 * of finish until the host's completion callback or a declined transmit clears it, so frames
 * arriving during playback are not recorded. Recording state is guarded by the object lock, which
 * the playback thread also takes to clear playing.
 */
package com.solravio;

import com.zalbemex.R;
import com.zalbemex.radio.coverage.Morse;
import com.zalbemex.radio.i18n.Msg;
import com.zalbemex.radio.region.Region;

/**
 * Voice PARROT: while enabled it records the caller's audio and, once the caller has been quiet
 * for {@link #HANG_MS}, transmits it back after a short delay, followed by a Morse ID when one is
 * due. Recordings shorter than {@link #MIN_MS} are dropped.
 **/
public final class Parrot {
    /** What the parrot needs from its host. */
    public interface Host {
        /** Transmit the PCM; {@code then} runs when done. Returns false when it can't. */
        boolean transmit(short[] pcm16, String label, Runnable then);

        /** The station callsign for the ID; null/blank = none. */
        String idCallsign();

        /** A status line, reported by its English text. */
        default void event(Msg msg) { event(msg.english()); }

        void event(String en);
    }

    /** Max recording. */
    public static final int MAX_MS = 26_000;
    /** Hang after a caller's last audio before ending. */
    public static final int HANG_MS = 700;
    /** Below this the recording is not a message: dropped without an ID. */
    public static final int MIN_MS = 700;
    /** Delay before playback. */
    public static final int REPLY_DELAY_MS = 1_000;

    private static final int SR = 8000;
    /** The ID cadence for the current region. */
    public static long idEveryMs() { return Region.cached().idEveryMs(); }

    private final Host host;
    private volatile boolean enabled;
    /**
     * This buffer holds 208,000 samples, MAX_MS of 8 kHz audio; samples beyond that set truncated
     * instead of growing the buffer.
     */
    private final short[] buf = new short[MAX_MS * SR / 1000];
    private int len;
    private boolean recording;
    private boolean truncated;
    private long lastHeardMs;
    /** Parroted-playback count; reset when enabled. */
    private int played;
    /** Last callsign ID sent with a playback. */
    private long lastIdMs;
    private volatile boolean playing;

    public Parrot(Host host) { this.host = host; }

    public boolean enabled() { return enabled; }

    public boolean busy() { return recording || playing; }

    public int played() { return played; }

    public synchronized boolean recording() { return recording; }

    /** A parrot playback is in flight right now. */
    public boolean playing() { return playing; }

    /** Time of the last caller-audio frame. */
    public long lastHeardMs() { return lastHeardMs; }

    public synchronized void setEnabled(boolean enabled) {
        this.enabled = enabled;
        recording = false;
        len = 0;
        // played restarts only on enabling; disabling drops any partial recording but keeps the
        // count.
        if (enabled) played = 0;
    }

    /**
     * Caller audio in (frames are raw little-endian 16-bit samples): record while keyed; once
     * unkeyed for {@link #HANG_MS}, finish the recording. Ignored while disabled or playing.
     */
    public synchronized void feed(byte[] pcm, int bytes, boolean rxKey, long nowMs) {
        if (!enabled || playing) return;
        if (rxKey) {
            // A new key-up starts over at len 0, discarding the previous samples.
            if (!recording) {
                recording = true;
                len = 0;
                truncated = false;
            }
            for (int i = 0; i + 1 < bytes; i += 2) {
                // The low byte comes first and the high byte keeps its sign through the shift, so
                // bytes 0x34 0x12 give 0x1234; an odd trailing byte is ignored.
                if (len < buf.length) buf[len++] = (short) ((pcm[i] & 0xFF) | (pcm[i + 1] << 8));
                else truncated = true;
            }
            lastHeardMs = nowMs;
        } else if (recording && nowMs - lastHeardMs >= HANG_MS) {
            recording = false;
            finish(nowMs);
        }
    }

    private void finish(long nowMs) {
        // Example: 4,000 samples give 500 ms and are dropped; 16,000 samples give 2,000 ms.
        long ms = len * 1_000L / SR;
        if (ms < MIN_MS) return;   // too short to be a message
        String id = host.idCallsign();
        boolean idDue = id != null && !id.isEmpty()
                && (lastIdMs == 0 || nowMs - lastIdMs >= idEveryMs());
        short[] rec = normalize(buf, len);
        short[] cw = idDue ? Morse.pcm(id, 20, 800.0) : new short[0];
        int gap = idDue ? SR * 3 / 10 : 0;
        // lead is 12,000 zero samples (1.5 s) before the message, and gap is 2,400 (0.3 s) before
        // the ID.
        int lead = SR * 3 / 2;
        int total = lead + rec.length + gap + cw.length;
        // The cap is 224,000 samples (28 s); a full 208,000-sample recording plus lead already
        // uses 220,000, leaving 4,000 for gap and ID.
        if (total > 28 * SR) {
            // too long with the ID: send the message without it
            cw = new short[0];
            total = lead + rec.length;
            gap = 0;
            idDue = false;
        }
        short[] out = new short[total];
        System.arraycopy(rec, 0, out, lead, rec.length);
        System.arraycopy(cw, 0, out, lead + rec.length + gap, cw.length);
        boolean cut = truncated;   // the recording hit MAX_MS
        int sec = Math.round(ms / 1000f);
        playing = true;            // until the transmission completes or is declined
        boolean withId = idDue;
        new Thread(() -> {
            try {
                Thread.sleep(REPLY_DELAY_MS);
            } catch (InterruptedException ignored) { }
            // The completion callback runs when the host finishes and is the only place played
            // increases.
            boolean cleared = host.transmit(out, "parrot " + sec + " s", () -> {
                synchronized (this) { playing = false; played++; }
            });
            if (!cleared) {
                synchronized (this) { playing = false; }
                host.event(Msg.of(R.string.modes_parrot_event_failed, sec));
                return;
            }
            // The ID time is recorded once the host accepts the transmission, not when it
            // completes.
            if (withId) synchronized (this) { lastIdMs = System.currentTimeMillis(); }
            host.event(Msg.of(cut ? (withId ? R.string.modes_parrot_event_repeated_cut_id : R.string.modes_parrot_event_repeated_cut)
                    : (withId ? R.string.modes_parrot_event_repeated_id : R.string.modes_parrot_event_repeated), sec));
        }, "parrot").start();
    }

    /** Rescale to a uniform playback level (peak near -3 dBFS). Gain is capped between 0.5 and 4. */
    static short[] normalize(short[] pcm, int n) {
        int peak = 1;
        for (int i = 0; i < n; i++) peak = Math.max(peak, Math.abs(pcm[i]));
        // Example: peak 11,000 gives gain 2.0; peak 2,000 would give 11 but is capped at 4;
        // silence keeps peak at 1 and also gets 4.
        double g = Math.max(0.5, Math.min(4.0, 22_000.0 / peak));
        short[] out = new short[n];
        // Rounding and then clamping to the 16-bit range keeps loud samples from wrapping when the
        // gain exceeds 1.
        for (int i = 0; i < n; i++) out[i] = (short) Math.max(-32768, Math.min(32767, Math.round(pcm[i] * g)));
        return out;
    }

}
