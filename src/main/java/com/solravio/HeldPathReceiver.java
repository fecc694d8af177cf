/*
 * Buffers 16-bit PCM from an audio thread into a linear hunt buffer and a circular capture ring,
 * both guarded by the monitor of buf. A worker thread, or a test calling poll, snapshots the
 * buffer, runs HeldPath.live on the copy outside the lock, and walks the returned chains to open,
 * feed and close one transmission through Listener callbacks. The fields len, ignore, lastN and
 * emitted carry position across passes: emitted lets a re-decode of the same buffer skip frames
 * already handed over, and each cut renumbers the buffer. A transmission closes on a last stream
 * frame, an end-of-file packet, QUIET_MS without new frames, or stop.
 */
package com.solravio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The audio thread feeds audio into a buffer and a ring; a worker thread decodes it with {@link HeldPath#live}.
 */
public final class HeldPathReceiver {

    private static final Logger LOG = Logger.getLogger("HeldPath");

    /** Most samples the hunt buffer holds; audio past this is dropped until the buffer is cut. */
    private static final int CAP = 160_000;
    /** Samples kept ahead of the cut point. */
    private static final int KEEP = 800;

    /** No new frame for this long ends an open transmission. */
    private static final long QUIET_MS = 2_000;

    /** Samples a frame's end must clear before it is taken while audio is still arriving. */
    static final int EDGE = 80;

    /** Size of the clean capture ring. */
    static final int RING = 168_000;

    private final double[] taps;
    private final Listener listener;
    private final Thread thread;

    /** The feed the hunt runs on; its monitor guards it and the ring. */
    private final short[] buf = new short[CAP];

    /**
     * len counts filled samples in buf, ignore is the offset the hunt starts from, and lastN is
     * len as of the previous poll.
     */
    private int len;
    private int ignore;
    private int lastN;

    /** A transmission is in progress. */
    private boolean open;
    /**
     * Count of frames, in chain order, already handed over since the buffer was last renumbered;
     * take skips any frame whose sequence number is below it.
     */
    private int emitted;
    /**
     * Totals passed to ended; good counts only stream frames whose LICH was present with at most
     * two errors.
     */
    private int frames;
    private int good;
    private final List<M17.Packet> packetFrames = new ArrayList<>();
    /**
     * Identity taken at open when it is not a stream; packet assembly prefers it over the chain's
     * own identity.
     */
    private M17.Lsf packetLsf;
    private boolean lsfSent;
    private long lastEmit;

    /** What the fit keeps from this transmission, capped at 400. */
    private final ArrayList<HeldFit.Frame> kept = new ArrayList<>();

    /** The clean capture, a ring. {@code callMark} ≥ 0 while its claim is armed. */
    private final short[] ring  = new short[RING];
    /**
     * ringAt is the next write index, callWritten counts samples written since the claim, and
     * callGap is the lead-in counted before callMark.
     */
    private int ringAt;
    private int callMark = -1;
    private int callWritten;
    private int callGap;

    private boolean stop;

    /**
     * The worker runs by default. {@code threaded} false is for the tests, which put audio in and call
     * {@link #poll} themselves.
     */
    HeldPathReceiver(double[] taps, Listener listener, boolean threaded) {
        // Exactly 41 taps are required; any other length fails here before a thread starts.
        if (taps.length != HeldPath.TAPS) throw new IllegalArgumentException("taps");
        this.taps = taps.clone();
        this.listener = listener;
        if (!threaded) { thread = null; return; }
        thread = new Thread(this::loop, "m17-held");
        // A daemon thread does not keep the JVM running.
        thread.setDaemon(true);
        thread.start();
    }

    public HeldPathReceiver(double[] taps, Listener listener) {
        this(taps, listener, true);
    }

    /** Audio thread. Takes {@code n} bytes of little-endian 16-bit PCM. */
    public void feed(byte[] pcm, int n) {
        if (stop) return;
        synchronized (buf) {
            // A trailing odd byte is ignored, and once len reaches CAP the rest of the chunk is
            // dropped from both buf and the ring, since both are written in this one loop.
            for (int i = 0; i + 1 < n && len < CAP; i += 2) {
                // The low byte is masked to unsigned and the high byte is shifted, so the sign of
                // the sample comes from the high byte.
                short s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
                buf[len++] = s;
                ring[ringAt] = s;
                ringAt = (ringAt + 1) % ring.length;
                if (callMark >= 0) callWritten++;
            }
        }
    }

    /** Drains the frames kept for the fit. */
    public List<HeldFit.Frame> takeFrames() {
        synchronized (buf) {
            ArrayList<HeldFit.Frame> f = new ArrayList<>(kept);
            kept.clear();
            return f;
        }
    }

    /**
     * The clean capture since the claim was placed, oldest first, including the lead-in recorded before it.
     * Empty when no claim is armed. The claim is consumed.
     */
    public short[] takeAudio() {
        synchronized (buf) {
            if (callMark < 0) return new short[0];
            // Lead-in plus everything written since the mark; with the 8000-sample lead-in and
            // 3000 samples written, n is 11000.
            int n = callGap + callWritten;
            int from = callMark;
            if (n >= ring.length) {
                // The transmission outran the ring; keep what is left rather than nothing.
                n = ring.length;
                // Once n reaches RING the oldest samples have been overwritten, so the write head
                // itself is the oldest surviving sample.
                from = ringAt;
            }
            short[] out = new short[n];
            for (int i = 0; i < n; i++) out[i] = ring[(from + i) % ring.length];
            callMark = -1;
            callWritten = 0;
            callGap = 0;
            return out;
        }
    }

    /** Arms the capture claim at the current write position. */
    void beginCallForTest() {
        synchronized (buf) {
            callMark = ringAt;
            callWritten = 0;
            callGap = 0;
        }
    }

    /** One decode pass over the buffered audio. */
    void poll() {
        final short[] audio;
        final int ignore, growth;
        synchronized (buf) {
            // Growth tells take whether audio is still arriving, which decides whether a frame
            // near the end may be held back.
            growth = len - lastN;
            lastN = len;
            ignore = this.ignore;
            // Fewer than KEEP samples past ignore skips decoding; otherwise a copy lets feed
            // continue while the decode runs unlocked.
            audio = len - ignore < KEEP ? null : Arrays.copyOf(buf, len);
        }
        if (audio == null) {
            // The quiet timeout is still checked on passes with too little audio to decode.
            if (open && System.currentTimeMillis() - lastEmit > QUIET_MS) finish("signal lost");
            return;
        }

        take(HeldPath.live(audio, audio.length, taps, ignore, open), audio, growth > 0);
    }

    public void stop() {
        stop = true;
        if (thread != null) thread.interrupt();
        // Without a worker, finish runs on the calling thread, so ended can fire there; otherwise
        // the worker runs it once its loop exits, and stop waits so ended has fired when it returns.
        if (thread == null) finish("stopped");
        else try { thread.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private void loop() {
        while (!stop) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
                if (stop) break;
            }
            // Catching Throwable keeps the worker looping after a failed pass; the error is only
            // logged.
            try { poll(); } catch (Throwable t) { report(t); }
        }
        finish("stopped");
    }

    private void take(HeldPath.Live r, short[] audio, boolean growing) {
        final long now = System.currentTimeMillis();
        int activity = 0;
        // The end of the last frame handed over, or -1 if none was.
        int edge = -1;
        boolean ended = false;

        // seq numbers frames across all chains of this pass, so it lines up with emitted from
        // earlier passes over the same buffer.
        int seq = 0;
        hunt:
        for (List<HeldPath.FrameHit> chain : r.chains) {
            M17.Lsf link = identity(chain);
            if (!open) {
                // Only an identified chain may open a transmission.
                if (link == null) continue;
                open = true;
                frames = 0;
                good = 0;
                emitted = 0;
                lsfSent = true;
                lastEmit = now;
                packetFrames.clear();
                packetLsf = (link != null && !link.stream()) ? link : null;
                synchronized (buf) {
                    kept.clear();
                    // Place the capture claim with a lead-in behind the write head.
                    int held = 8000;
                    callMark = (ringAt - held + ring.length) % ring.length;
                    callWritten = 0;
                    callGap = held;
                }
                listener.started(link);
                activity++;
            } else if (link != null && !lsfSent) {
                // The identity appeared after the opener; pass it on once.
                lsfSent = true;
                listener.link(link);
            }
            for (HeldPath.FrameHit h : chain) {
                if (h.stream == null && h.packet == null) continue;
                // End of the frame in buffer samples; with origin8 100 and syncAt 0 it is 100 +
                // 1920/6 = 420.
                int fEnd = r.origin8 + (h.syncAt + HeldPath.FRAME48) / 6;
                // Frames before {@code emitted} were handed over on an earlier pass.
                if (seq >= emitted) {
                    // While audio is growing, a frame ending within EDGE samples of the end waits
                    // for a later pass; once growth stops it is taken anyway.
                    if (growing && fEnd + EDGE > audio.length) {
                        break hunt;
                    }
                    frames++;
                    if (h.stream != null) {
                        if (h.stream.lich != null && h.stream.lichErrors <= 2) good++;
                        keep(audio, r, h);
                        // The score is clamped into the range 0 to 1.
                        listener.frame(h.stream, Math.max(0f, Math.min(1f, h.score)));
                        ended = h.stream.last();
                    } else {
                        packetFrames.add(h.packet);
                        if (h.packet.eof) {
                            M17.Lsf source = packetLsf != null ? packetLsf : link;
                            byte[] data = M17.assemble(packetFrames);
                            // An assembled packet with no identity is neither reported nor counted
                            // as lost.
                            if (data != null && source != null) listener.packet(source, data);
                            else if (data == null) listener.framesLost();
                            ended = true;
                        }
                    }
                    activity++;
                    lastEmit = now;
                    edge = fEnd;
                }
                seq++;
            }
        }
        // emitted only grows here; it is reset to zero only by consumed and finish.
        if (seq > emitted) emitted = seq;

        if (!open) {
            // With nothing open, the hunt moves on to resume8, clamped between ignore and the
            // decoded length.
            advance(r.resume8, audio.length);
            return;
        }
        // A closing frame ends the transmission even if a frame after it is still pending.
        if (ended) {
            finish("last frame");
            return;
        }
        // A frame handed over this pass moves the cut to its end; with no frame and no other
        // activity, the quiet timeout may close.
        if (edge > 0) {
            consumed(edge);
        } else if (activity == 0 && now - lastEmit > QUIET_MS) {
            finish("signal lost");
        }
    }

    /**
     * Hands a good frame's raw capture and its symbols to the fit: only a LICH with zero errors, and only
     * a target the fit accepts.
     */
    private void keep(short[] audio, HeldPath.Live r, HeldPath.FrameHit h) {
        // Only frames whose LICH has zero errors and that carry a payload qualify, and at most 400
        // are kept per transmission.
        if (h.stream == null || h.stream.lich == null || h.stream.lichErrors != 0) return;
        if (h.stream.payload == null || kept.size() >= 400) return;
        int[] syms = M17.streamSymbolsFromLich(h.stream.lich, h.stream.fn, h.stream.payload);
        double[] d = HeldPath.rawWindow(audio, r.origin8, h.syncAt);
        if (d == null) return;
        // The window is equalised with the current taps and kept only if the fit accepts the
        // result as a target.
        if (!HeldFit.targetOk(HeldFit.equalise(d, syms, taps), syms)) return;
        kept.add(new HeldFit.Frame(d, syms));
    }

    /**
     * A link identity for the chain: a CRC-good link frame, or the six LICH pieces joined into a full LSF
     * when all of them were seen and its CRC holds.
     */
    private M17.Lsf identity(List<HeldPath.FrameHit> chain) {
        // Votes are indexed by the LICH counter 0 to 5, and a later frame with the same counter
        // overwrites an earlier one.
        byte[][] votes = new byte[6][];
        M17.Lsf own = null;
        for (HeldPath.FrameHit h : chain) {
            // The last CRC-good link frame in the chain wins, and it is the fallback when the
            // joined LSF is incomplete or fails its CRC.
            if (h.link != null && h.link.crcOk) own = h.link;
            if (h.stream != null && h.stream.lich != null) {
                int i = h.stream.lichCount();
                if (i >= 0 && i <= 5) votes[i] = Arrays.copyOf(h.stream.lich, 5);
            }
        }
        boolean all = true;
        for (byte[] v : votes) {
            if (v == null) {
                all = false;
                break;
            }
        }
        if (!all) return own;
        byte[] lsf = new byte[30];
        for (int i = 0; i < 6; i++) System.arraycopy(votes[i], 0, lsf, i * 5, 5);
        // The CRC over the first 28 bytes must equal bytes 28 and 29 read big-endian.
        boolean ok = M17.crc16(lsf, 28) == (((lsf[28] & 0xff) << 8) | (lsf[29] & 0xff));
        return ok ? new M17.Lsf(lsf, true) : own;
    }

    /** Resume the hunt from the point it reported, within what was decoded. */
    private void advance(int resume8, int span) {
        // Example: with ignore 500, resume8 3000 and span 2000, the skip is 2000.
        int skip = Math.max(ignore, Math.min(resume8, span));
        synchronized (buf) {
            cut(skip);
            lastN = len;
        }
    }

    private void consumed(int resume8) {
        synchronized (buf) {
            cut(Math.max(ignore, Math.min(resume8, len)));
            // The buffer was renumbered, so the frame count starts over.
            emitted = 0;
            // Resetting lastN to the new length means audio removed by the cut is not counted as
            // shrinkage on the next poll.
            lastN = len;
        }
    }

    /** Drop accounted audio, keeping a leading window ahead of the cut point. */
    private void cut(int skip) {
        // Example: skip 5000 gives keep 4200, so samples from 4200 move to index 0 and ignore
        // becomes 800, the old skip point; a skip of at most KEEP only raises ignore.
        int keep = skip - KEEP;
        if (keep <= 0) {
            ignore = skip;
            return;
        }
        // When the cut reaches past the filled length, the whole buffer is discarded.
        if (keep >= len) {
            len = 0;
            ignore = 0;
            return;
        }
        System.arraycopy(buf, keep, buf, 0, len - keep);
        len -= keep;
        ignore = Math.min(KEEP, len);
    }

    private void finish(String why) {
        int f;
        int g;
        synchronized (buf) {
            // With nothing open there is nothing to report, so only the buffer state is reset.
            if (!open) {
                // Nothing is open; just clear the buffer.
                len = 0;
                ignore = 0;
                lastN = 0;
                return;
            }
            open = false;
            f = frames;
            g = good;
            frames = 0;
            good = 0;
            emitted = 0;
            lsfSent = false;
            packetFrames.clear();
            packetLsf = null;
            len = 0;
            ignore = 0;
            lastN = 0;
        }
        // The counts are captured under the lock, and ended is called after it is released.
        listener.ended(f, g, why);
    }

    private static void report(Throwable t) {
        LOG.log(Level.WARNING, "decode", t);
        try { // Android Log, when there is one.
            // Looking the class up by name avoids a compile-time dependency; any failure,
            // including its absence, is swallowed.
            Class<?> log = Class.forName("android.util.Log");
            log.getMethod("w", String.class, String.class, Throwable.class).invoke(null, "HeldPath", "decode", t);
        } catch (Throwable ignored) {}
    }

    public interface Listener {
        /** A transmission opened, with its identity. */
        void started(M17.Lsf lsf);

        /** An identity surfaced after the opener; it belongs to the transmission already open. */
        void link(M17.Lsf lsf);

        /**
         * Called once per handed-over stream frame, with the score clamped to 0 to 1.
         */
        void frame(M17.Stream stream, float score);

        /** A packet's frames could not be assembled. */
        default void framesLost() {}

        /** A complete packet and the identity it came with. */
        default void packet(M17.Lsf lsf, byte[] data) {}

        /**
         * The transmission closed.
         *
         * @param reason "last frame", "signal lost" or "stopped".
         */
        void ended(int frames, int good, String reason);
    }
}
