/*
 * The M17 station. Receive runs on one of two paths fed with the radio's 8 kHz audio: the strong
 * path, M17Receiver with a coefficient table, or the held path, HeldPathReceiver with the held
 * radio's equaliser from HeldCal. Both listeners land in the same steps (opened, identity, frame,
 * packet, ended), which keep the heard and text lists, rebuild META with M17Meta.Collector, check
 * signatures with M17Sig.Tracker against M17KnownKeys, play voice through Codec2 and tell the host
 * what happened. After each call the path's calibration is refitted: HeldCal's two-call cycle on
 * the held path, and on the strong path the receiver's learned table, kept when it reads the call
 * better than the table in use. The built-in table is fitted once to this station's own
 * modulation. Transmit audio is made here too: textPcm for a text, Voice for a voice stream.
 */
package com.zalbemex;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.solravio.Codec2;
import com.solravio.HeldPath;
import com.solravio.HeldPathReceiver;
import com.solravio.M17;
import com.solravio.M17Meta;
import com.solravio.M17Receiver;
import com.solravio.M17Sig;
import com.zalbemex.radio.i18n.Msg;
import com.zalbemex.radio.i18n.Txt;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/** M17 receive (heard list, texts, voice, calibration) and the transmit audio. */
public final class M17Station {

    /** Bench switches (DiagReceiver "m17"): log every step; write each call's audio to the cache. */
    public static volatile boolean benchLog, benchDump;

    /** What the station needs from the service. */
    public interface Host {
        /** The device profile's id; each profile keeps its own held-radio calibration. */
        String profile();
        /** The last signal reading, dBm. */
        int rssiDbm();
        /** A line for the history. */
        void event(Msg m);
        /** A text heard, to be filed with the messages. */
        void text(String src, String dst, String body);
    }

    /** One transmission heard. src and dst are "" until known. */
    public static final class Heard {
        public long start, end;
        public String src = "", dst = "", meta;
        public int frames, good;
        public boolean encrypted, data;
        public M17Sig.Badge badge = M17Sig.Badge.UNSIGNED;
    }

    /** A text heard or sent. */
    public static final class Text {
        public long ts;
        public boolean sent;
        public String src, dst, body;
    }

    static final String TAG = "M17Station";
    /** Entries kept in each list. */
    static final int KEEP = 200;
    /** Frames a call needs before the strong path fits a table from it. */
    static final int FIT_FRAMES = 25;
    /** Transmit level: the filtered ±3 symbols peak near 0.43. */
    static final double LEVEL = 20000;
    /** Audio kept for the strong path's table check, 30 s. */
    static final int RING = 8000 * 30;

    private final Context ctx;
    private final Host host;
    private final HeldCal cal;
    private final File dir;
    private final List<Heard> heard = new ArrayList<>();
    private final List<Text> texts = new ArrayList<>();

    private volatile boolean running, held;
    private volatile M17Receiver strong;
    private volatile HeldPathReceiver heldRx;
    private double[] taps;
    private volatile Heard current;
    private volatile float quality;
    private volatile Msg calibration;

    // the call in progress
    private M17Meta.Collector meta = new M17Meta.Collector();
    private M17Sig.Tracker sig;
    private long callFrom;

    // strong-path audio ring, written by feed
    private final short[] ring = new short[RING];
    private long ringCount;

    /** Guards the decoder and the track, which stop() frees while frames may still arrive. */
    private final Object voice = new Object();
    private Codec2 codec;
    private boolean codecFailed;
    private AudioTrack out;

    public M17Station(Context ctx, Host host) {
        this.ctx = ctx;
        this.host = host;
        cal = new HeldCal(ctx, host.profile());
        dir = new File(ctx.getFilesDir(), "m17");
    }

    // ---- running ------------------------------------------------------------------------------

    /** Starts receive on the held path (hold) or the strong path. */
    public synchronized void start(boolean hold) {
        stop();
        held = hold;
        running = true;
        if (hold) {
            double[] accepted = cal.accepted();
            taps = accepted != null ? accepted : shippedTaps();
            heldRx = new HeldPathReceiver(taps, new HeldListener());
            calibration = cal.lineMsg() != null ? cal.lineMsg()
                    : Msg.of(accepted != null ? R.string.modes_m17_cal_fitted : R.string.modes_m17_cal_held);
            return;
        }
        float[] fitted = read(tableFile());
        if (fitted != null) {
            startStrong(fitted);
            calibration = Msg.of(R.string.modes_m17_cal_phone);
            return;
        }
        calibration = Msg.of(R.string.modes_m17_cal_model);
        // The first fit of the built-in table takes a moment; audio is not read until it is done.
        new Thread(() -> {
            float[] t = model(dir);
            synchronized (this) {
                if (!running || held || strong != null) return;
                if (t == null) calibration = Msg.of(R.string.modes_m17_err_calibration);
                else startStrong(t);
            }
        }, "m17-model").start();
    }

    private void startStrong(float[] table) {
        strong = new M17Receiver(table, new StrongListener());
    }

    public synchronized void stop() {
        running = false;
        HeldPathReceiver h = heldRx;
        heldRx = null;
        strong = null;
        if (h != null) h.stop();
        current = null;
        synchronized (voice) {
            try {
                if (codec != null) codec.close();
                if (out != null) out.release();
            } catch (Throwable ignored) { }
            codec = null;
            out = null;
        }
    }

    public boolean running() { return running; }

    public boolean receiving() { return current != null; }

    /** Whether the held path is in use. */
    public boolean held() { return held; }

    /** Received audio, 16-bit little-endian at 8 kHz; one block at a time, rxEnded's quiet included. */
    public synchronized void feed(byte[] pcm, int n) {
        HeldPathReceiver h = heldRx;
        if (h != null) h.feed(pcm, n);
        M17Receiver s = strong;
        if (s == null) return;
        for (int i = 0; i + 1 < n; i += 2)
            ring[(int) (ringCount++ % RING)] = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
        s.feed(pcm, n);
    }

    /**
     * The reception ended and its audio stopped: the strong path hears the half second of quiet
     * that would have followed, so a call still open ends (the held path ends on its own timeout).
     */
    public synchronized void rxEnded() {
        M17Receiver s = strong;
        if (s != null && s.receiving()) feed(new byte[8000], 8000);
    }

    // ---- what the screens read ---------------------------------------------------------------

    /** The transmission now heard, or null. */
    public Heard current() { return current; }

    public List<Heard> heard() {
        synchronized (heard) { return new ArrayList<>(heard); }
    }

    public List<Text> texts() {
        synchronized (texts) { return new ArrayList<>(texts); }
    }

    public int listCount() {
        synchronized (heard) { synchronized (texts) { return heard.size() + texts.size(); } }
    }

    /** Empties both lists; returns how many entries went. */
    public int clearLists() {
        synchronized (heard) {
            synchronized (texts) {
                int n = heard.size() + texts.size();
                heard.clear();
                texts.clear();
                return n;
            }
        }
    }

    /** Frame quality of the current or last call, 0..1. */
    public float quality() { return quality; }

    public String calibration() {
        Msg m = calibration;
        return m == null ? "" : m.text();
    }

    public String calibrationEnglish() {
        Msg m = calibration;
        return m == null ? "" : m.english();
    }

    /** Drops the path's fitted calibration and goes back to the shipped one. */
    public synchronized void resetCalibration() {
        cal.reset();
        tableFile().delete();
        calibration = held ? cal.lineMsg() : Msg.of(R.string.modes_m17_cal_model);
        if (running) start(held);
    }

    // ---- receive steps --------------------------------------------------------------------------

    private void opened(M17.Lsf lsf) {
        Heard h = new Heard();
        h.start = h.end = System.currentTimeMillis();
        meta = new M17Meta.Collector();
        sig = null;
        callFrom = Math.max(0, ringCount - 8000L * 3);
        quality = 0;
        synchronized (heard) {
            heard.add(h);
            if (heard.size() > KEEP) heard.remove(0);
        }
        current = h;
        if (lsf != null && lsf.crcOk) identify(h, lsf);
        else if (lsf != null && !zero(lsf.raw)) host.event(Msg.of(R.string.modes_m17_event_damaged));
        bench("opened " + h.src + " > " + h.dst);
    }

    /** The link setup: who, to whom, what kind, and a call line for a stream. */
    private void identify(Heard h, M17.Lsf lsf) {
        if (!h.src.isEmpty()) return;
        h.src = lsf.src();
        h.dst = lsf.dst();
        h.encrypted = lsf.encryption() != 0;
        h.data = !lsf.stream();
        if (lsf.stream()) sig = new M17Sig.Tracker(lsf.type());
        String m = meta.lsf(lsf);
        if (m != null) h.meta = m;
        if (!lsf.stream()) return;
        host.event(h.meta == null
                ? Msg.of(h.encrypted ? R.string.modes_m17_event_call_enc : R.string.modes_m17_event_call, h.src, h.dst)
                : Msg.of(h.encrypted ? R.string.modes_m17_event_call_meta_enc : R.string.modes_m17_event_call_meta,
                        h.src, h.dst, h.meta));
    }

    private void linked(M17.Lsf lsf) {
        Heard h = current;
        if (h != null && lsf != null && lsf.crcOk) identify(h, lsf);
    }

    private void frame(M17.Stream s, float q) {
        Heard h = current;
        if (h == null) return;
        h.end = System.currentTimeMillis();
        h.frames++;
        if (s.lich != null && s.lichErrors <= 2) h.good++;
        quality = h.frames == 1 ? q : quality * 0.9f + q * 0.1f;
        String m = meta.frame(s);
        if (m != null) h.meta = m;
        if (sig != null) sig.frame(s.fn, s.payload, s.lich != null && s.lichErrors == 0);
        if (!h.encrypted && !s.signatureNumber()) play(s.payload);
        bench("frame " + Integer.toHexString(s.fn) + " lich errors " + s.lichErrors + " q " + q);
    }

    private void packet(M17.Lsf lsf, byte[] data) {
        Heard h = current;
        if (h != null) h.data = true;
        String src = lsf.src(), dst = lsf.dst();
        String body = M17.smsText(data);
        if (body == null) {
            host.event(Msg.of(R.string.modes_m17_event_packet, src, dst, M17.protocolName(data[0] & 0xff),
                    Msg.plural(R.plurals.modes_m17_packet, data.length, data.length)));
            return;
        }
        addText(false, src, dst, body);
        host.text(src, dst, body);
        host.event(Msg.of(R.string.modes_m17_event_sms, src, dst, body));
    }

    private void ended(int frames, int good, String why) {
        Heard h = current;
        current = null;
        if (h == null) return;
        // The counts are the frames handed over here, on either path.
        h.end = System.currentTimeMillis();
        bench("ended " + frames + "/" + good + " " + why);
        if (sig != null && sig.signed()) {
            h.badge = sig.result(M17KnownKeys.forCallsign(ctx, h.src));
            host.event(Msg.of(badgeEvent(h.badge), h.src));
        }
        if (!h.data) {
            boolean lossy = h.frames > 0 && h.good * 5 < h.frames * 4;
            String secs = Txt.decimal((h.end - h.start) / 1000.0, 1);
            host.event(h.src.isEmpty()
                    ? Msg.of(lossy ? R.string.modes_m17_event_ended_lossy : R.string.modes_m17_event_ended,
                            secs, h.good, h.frames)
                    : Msg.of(lossy ? R.string.modes_m17_event_ended_from_lossy : R.string.modes_m17_event_ended_from,
                            h.src, secs, h.good, h.frames));
        }
        if (h.data) return;
        if (held) heldCall(h);
        else strongCall(h.frames);
    }

    private static int badgeEvent(M17Sig.Badge b) {
        switch (b) {
            case VERIFIED: return R.string.modes_m17_sig_event_verified;
            case UNKNOWN_KEY: return R.string.modes_m17_sig_event_unknown;
            case MISMATCH: return R.string.modes_m17_sig_event_mismatch;
            case MISSING: return R.string.modes_m17_sig_event_missing;
            default: return R.string.modes_m17_sig_event_not_verifiable;
        }
    }

    private void addText(boolean sent, String src, String dst, String body) {
        Text t = new Text();
        t.ts = System.currentTimeMillis();
        t.sent = sent;
        t.src = src;
        t.dst = dst;
        t.body = body;
        synchronized (texts) {
            texts.add(t);
            if (texts.size() > KEEP) texts.remove(0);
        }
    }

    /** Voice: each 16-byte payload is two Codec2 3200 frames. */
    private void play(byte[] payload) {
        synchronized (voice) {
            if (running) decode(payload);
        }
    }

    private void decode(byte[] payload) {
        if (codecFailed) return;
        try {
            if (codec == null) codec = new Codec2(Codec2.MODE_3200);
            if (out == null) {
                out = new AudioTrack.Builder()
                        .setAudioFormat(new AudioFormat.Builder().setSampleRate(8000)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                        .setBufferSizeInBytes(8000).build();
                out.play();
            }
            for (int i = 0; i + codec.bytes <= payload.length; i += codec.bytes) {
                short[] pcm = codec.decode(Arrays.copyOfRange(payload, i, i + codec.bytes));
                out.write(pcm, 0, pcm.length, AudioTrack.WRITE_NON_BLOCKING);
            }
        } catch (Throwable t) {
            codecFailed = true;
            host.event(Msg.of(R.string.modes_m17_err_codec, String.valueOf(t.getMessage())));
        }
    }

    private final class StrongListener implements M17Receiver.Listener {
        @Override public void started(M17.Lsf lsf) { opened(lsf); }
        @Override public void lsfFromLich(M17.Lsf lsf) { linked(lsf); }
        @Override public void frame(M17.Stream f, float q) { M17Station.this.frame(f, q); }
        @Override public void packet(M17.Lsf lsf, byte[] data) { M17Station.this.packet(lsf, data); }
        @Override public void ended(int frames, int good, String why) { M17Station.this.ended(frames, good, why); }
        @Override public void framesLost() { host.event(Msg.of(R.string.modes_m17_frames_lost)); }
    }

    private final class HeldListener implements HeldPathReceiver.Listener {
        @Override public void started(M17.Lsf lsf) { opened(lsf); }
        @Override public void link(M17.Lsf lsf) { linked(lsf); }
        @Override public void frame(M17.Stream f, float q) { M17Station.this.frame(f, q); }
        @Override public void packet(M17.Lsf lsf, byte[] data) { M17Station.this.packet(lsf, data); }
        @Override public void ended(int frames, int good, String why) { M17Station.this.ended(frames, good, why); }
        @Override public void framesLost() { host.event(Msg.of(R.string.modes_m17_frames_lost)); }
    }

    // ---- calibration ----------------------------------------------------------------------------

    /** HeldCal's cycle on the call just ended; a kept fit restarts the path on it. */
    private void heldCall(Heard h) {
        HeldPathReceiver rx = heldRx;
        if (rx == null) return;
        List<com.solravio.HeldFit.Frame> frames = rx.takeFrames();
        short[] audio = rx.takeAudio();
        dump(audio);
        String src = h.src;
        int dbm = host.rssiDbm();
        double[] from = taps;
        new Thread(() -> {
            boolean kept = cal.onCall(frames, audio, src, dbm, from);
            calibration = cal.lineMsg();
            if (kept) synchronized (this) { if (running && held) start(true); }
        }, "m17-held-fit").start();
    }

    /** The receiver's learned table, kept when it reads the call's audio better. */
    private void strongCall(int frames) {
        M17Receiver rx = strong;
        if (rx == null) return;
        long n = Math.min(ringCount - callFrom, RING);
        short[] audio = new short[(int) Math.max(0, n)];
        for (int i = 0; i < audio.length; i++) audio[i] = ring[(int) ((ringCount - n + i) % RING)];
        dump(audio);
        float[] now = rx.coefficients();
        float[] fit = rx.learnedTable(FIT_FRAMES, M17Receiver.LEARN_FEEDBACK);
        if (fit == null) {
            calibration = Msg.of(R.string.service_m17eq_waiting);
            return;
        }
        new Thread(() -> {
            if (audio.length < 8000) {
                calibration = Msg.of(R.string.service_m17eq_unchanged);
                return;
            }
            int[] a = M17Receiver.score(audio, now), b = M17Receiver.score(audio, fit);
            if (b[2] == 0 && a[2] > 0) calibration = Msg.of(R.string.service_m17eq_not_kept_nolink);
            else if (b[0] < a[0]) calibration = Msg.of(R.string.service_m17eq_not_kept_fewer, b[0], a[0]);
            else if (b[0] == a[0]) calibration = Msg.of(R.string.service_m17eq_not_kept_same);
            else {
                write(tableFile(), fit);
                calibration = Msg.of(R.string.service_m17eq_fitted, frames);
                synchronized (this) { if (running && !held && strong == rx) startStrong(fit); }
            }
        }, "m17-table-fit").start();
    }

    private File tableFile() {
        return new File(dir, "strong_" + (host.profile() == null ? "unknown" : host.profile()) + ".txt");
    }

    /** No equalising: the centre tap alone. */
    private static double[] shippedTaps() {
        double[] t = new double[41];
        t[20] = 1;
        return t;
    }

    /**
     * The built-in strong-path table: fitted to a transmission of this station's own modulation
     * with a little noise, and kept in the files once made. Null when the fit fails.
     */
    static float[] model(File dir) {
        File f = new File(dir, "model.txt");
        float[] t = read(f);
        if (t != null) return t;
        try {
            byte[] lsf = M17.lsf("N0CALL", "@ALL", M17.streamVoice(0), null);
            Random r = new Random(17);
            int lead = 400;
            int[] syms = new int[lead + 192 * 8 + lead];
            System.arraycopy(M17.preamble(), 0, syms, lead, 192);
            System.arraycopy(M17.lsfSymbols(lsf), 0, syms, lead + 192, 192);
            for (int fn = 0; fn < 6; fn++) {
                byte[] voice = new byte[16];
                r.nextBytes(voice);
                System.arraycopy(M17.streamSymbols(lsf, fn, voice, fn), 0, syms, lead + 384 + fn * 192, 192);
            }
            short[] pcm = audio(syms, 0, syms.length);
            for (int i = 0; i < pcm.length; i++) pcm[i] += (short) (r.nextGaussian() * LEVEL * 0.0375);
            float[] fitted = M17Receiver.calibrate(pcm, lead * 10 / 6,
                    Arrays.copyOfRange(syms, lead, lead + 192 * 4));
            t = Arrays.copyOf(fitted, M17Receiver.NCOEF);
            write(f, t);
            return t;
        } catch (Throwable e) {
            Log.w(TAG, "model", e);
            return null;
        }
    }

    static float[] read(File f) {
        try {
            if (!f.isFile()) return null;
            String[] w = new String(Files.readAllBytes(f.toPath()), "UTF-8").trim().split("\\s+");
            if (w.length < M17Receiver.NCOEF) return null;
            float[] t = new float[M17Receiver.NCOEF];
            for (int i = 0; i < t.length; i++) t[i] = Float.parseFloat(w[i]);
            return t;
        } catch (Exception e) {
            return null;
        }
    }

    static void write(File f, float[] t) {
        try {
            StringBuilder s = new StringBuilder();
            for (float v : t) s.append(String.format(Locale.US, "%.9g\n", v));
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), s.toString().getBytes("UTF-8"));
        } catch (Exception e) {
            Log.w(TAG, "write " + f, e);
        }
    }

    private static boolean zero(byte[] b) {
        for (byte x : b) if (x != 0) return false;
        return true;
    }

    private void bench(String line) {
        if (benchLog) Log.i(TAG, line);
    }

    private void dump(short[] audio) {
        if (!benchDump || audio.length == 0) return;
        byte[] b = new byte[audio.length * 2];
        for (int i = 0; i < audio.length; i++) {
            b[2 * i] = (byte) audio[i];
            b[2 * i + 1] = (byte) (audio[i] >> 8);
        }
        try {
            Files.write(new File(ctx.getCacheDir(), "m17-" + System.currentTimeMillis() + ".raw").toPath(), b);
        } catch (Exception e) {
            Log.w(TAG, "dump", e);
        }
    }

    // ---- transmit -----------------------------------------------------------------------------

    /**
     * 8 kHz audio of symbols[from, from + count): impulses ten samples apart at 48 kHz through the
     * M17 root-raised-cosine filter, every sixth sample kept. Symbols around the range shape its
     * edges.
     */
    static short[] audio(int[] symbols, int from, int count) {
        double[] x = new double[symbols.length * 10];
        for (int i = 0; i < symbols.length; i++) x[i * 10] = symbols[i];
        double[] y = HeldPath.matched(x);
        short[] pcm = new short[count * 10 / 6];
        for (int i = 0; i < pcm.length; i++)
            pcm[i] = (short) Math.max(-32767, Math.min(32767, Math.round(y[from * 10 + i * 6] * LEVEL)));
        return pcm;
    }

    /** A text as one packet transmission from src to dst on the channel access number. */
    public short[] textPcm(String src, String dst, int can, String body) {
        int[] syms = M17.packetTransmission(M17.voiceCall(src), dst, can, M17.smsPayload(body));
        addText(true, M17.voiceCall(src), dst, body);
        return audio(syms, 0, syms.length);
    }

    /** A voice stream fed from the microphone; sign adds the signature when src has a key. */
    public Voice voiceFeed(String src, String dst, int can, boolean sign) {
        return new Voice(M17.voiceCall(src), dst, can, sign ? M17Keys.signer(M17.voiceCall(src)) : null);
    }

    /**
     * Transmit audio of a voice stream: preamble and link setup, then one frame for every 40 ms of
     * microphone audio (two Codec2 3200 frames). end() closes the stream with the last frame, the
     * signature frames of a signed stream and the end-of-transmission tail; ended() tells when
     * they are out. Each frame goes out once the next one is made, which shapes its edges.
     */
    public final class Voice implements AudioBackend.TxFeed {
        private final byte[] lsf;
        private final M17Sig.Signer signer;
        private final M17Sig.Digest digest = new M17Sig.Digest();
        private final List<int[]> frames = new ArrayList<>();
        private int[] before = new int[192];
        private short[] pcm = new short[0];
        private int at, fn;
        private volatile boolean end, ended, closed;
        /** The microphone or the codec failed: the frames carry silence. */
        private boolean mute;
        private AudioRecord mic;
        private Codec2 enc;

        Voice(String src, String dst, int can, M17Sig.Signer signer) {
            this.signer = signer;
            lsf = M17.lsf(src, dst, M17.streamVoice(can) | (signer != null ? M17Sig.TYPE_SIGNED : 0), null);
            frames.add(M17.preamble());
            frames.add(M17.lsfSymbols(lsf));
        }

        public void end() { end = true; }

        public boolean ended() { return ended; }

        @Override public int read(byte[] buf, int off, int len) {
            int n = 0;
            while (n + 1 < len) {
                if (at == pcm.length && !next()) break;
                short s = pcm[at++];
                buf[off + n++] = (byte) s;
                buf[off + n++] = (byte) (s >> 8);
            }
            if (n > 0) return n;
            // Ended: silence at the pace of the audio, until the service unkeys.
            try { Thread.sleep(len / 16); } catch (InterruptedException ignored) { }
            Arrays.fill(buf, off, off + len, (byte) 0);
            return len;
        }

        /** The next frame's audio; false once the stream is out. */
        private boolean next() {
            while (frames.size() < 2 && !closed) make();
            if (frames.isEmpty()) {
                ended = true;
                release();
                return false;
            }
            int[] f = frames.remove(0);
            int[] after = frames.isEmpty() ? new int[192] : frames.get(0);
            int[] w = new int[192 * 3];
            System.arraycopy(before, 0, w, 0, 192);
            System.arraycopy(f, 0, w, 192, 192);
            System.arraycopy(after, 0, w, 384, 192);
            pcm = audio(w, 192, 192);
            at = 0;
            before = f;
            return true;
        }

        private void make() {
            boolean last = end || fn == 0x7FFB;
            byte[] voice = speech();
            if (signer != null) digest.add(voice);
            frames.add(M17.streamSymbols(lsf, M17Sig.voiceFn(fn, last, signer != null), voice, fn % 6));
            fn++;
            if (!last) return;
            if (signer != null) {
                byte[] s = signer.sign(digest.value());
                for (int i = 0; i < M17Sig.SIG_FRAMES; i++)
                    frames.add(M17.streamSymbols(lsf, M17Sig.SIG_FN[i],
                            s == null ? new byte[16] : Arrays.copyOfRange(s, i * 16, i * 16 + 16), (fn + i) % 6));
            }
            frames.add(M17.eotTail());
            closed = true;
        }

        /** 40 ms from the microphone as 16 bytes of Codec2; silence when it cannot be had. */
        private byte[] speech() {
            byte[] voice = new byte[16];
            if (mute) {
                try { Thread.sleep(40); } catch (InterruptedException ignored) { }
                return voice;
            }
            try {
                if (enc == null) {
                    enc = new Codec2(Codec2.MODE_3200);
                    mic = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, Math.max(4096,
                            AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
                    mic.startRecording();
                }
                for (int i = 0; i + enc.bytes <= 16; i += enc.bytes) {
                    short[] s = new short[enc.samples];
                    for (int got = 0; got < s.length; ) {
                        int r = mic.read(s, got, s.length - got);
                        if (r <= 0) throw new IllegalStateException("microphone " + r);
                        got += r;
                    }
                    System.arraycopy(enc.encode(s), 0, voice, i, enc.bytes);
                }
            } catch (Throwable t) {
                host.event(Msg.of(R.string.modes_m17_err_codec, String.valueOf(t.getMessage())));
                mute = true;
                release();
            }
            return voice;
        }

        private void release() {
            try {
                if (mic != null) mic.release();
                if (enc != null) enc.close();
            } catch (Throwable ignored) { }
            mic = null;
            enc = null;
        }
    }
}
