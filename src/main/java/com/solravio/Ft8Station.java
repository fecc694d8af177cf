/*
 * Runs an unattended FT8 station on a clock cut into 15 s slots. Captured audio goes into a 16 s
 * ring buffer, tied to the host clock by an anchor. Once a slot has nearly ended, its audio is
 * copied out and decoded on a host thread. Decoded lines fill the heard list, and those addressed
 * to our callsign drive the QSO sequencer, which sets the next message. Operator commands go
 * through ready(), which starts the station, and then also set the next message. Periodic tick()
 * calls send that message just before each slot of our parity, using host tones or PCM. The ring
 * and the two lists are guarded by this object's monitor; the other state is volatile so the UI
 * can read it.
 */
package com.solravio;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Msg;
import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Running FT8 QSO.
 *
 * Cycle: the wall clock is sliced into 15 s slots. From live audio we decode
 * the slot that just finished, then enter any reply/CQ transmission for the
 * slot coming up.
 *
 * Operator surface: CQ (or reply to a heard station), “next” and a report
 * level to send, an auto-following QSO sequencer, a free macro box, halt,
 * and the two live lists (heard / my transmissions).
 */
public final class Ft8Station
{
    /**
     * Sample rate in Hz: the ring holds 16 s (128000 samples) and a slot window is 15 s (120000
     * samples).
     */
    public static final int RATE    = 8000;
    /**
     * tick() uses this as the repeat limit, except at S_TX_73 where the limit is 2.
     */
    public static final int WATCHDOG = 8;     // tx attempts before giving up

    /** Transmit lead time, ms before the slot boundary at which the
     *  transmission is scheduled. */
    public static volatile int txAdvanceMs = 1100;

    public static final int TX_LEAD_MS = 1600;

    /** Expected output latency, ms; taken off the delay before the tones
     *  start so they begin on time. */
    public static volatile int txLatencyMs = 320;

    /**
     * Everything the station needs from outside. now() is a millisecond clock, and slot numbers
     * are simply floorDiv(now, 15000).
     */
    public interface Host
    {
        String callsign();
        String grid();
        long now();
        /**
         * By default a Msg event is passed on as its English text.
         */
        default void event(Msg m) { event(m.english()); }
        void event(String msg);
        /** Report a station heard on the air. */
        void heard(String call, String grid, int snr);
        /** Key up and play the PCM; done fires when it has finished. */
        void transmit(short[] pcm, String label, Runnable done);
        /** Free at the rig? */
        boolean canTransmit();
        /** Decode may take a second — never block the engine thread. */
        void decodeAsync(Runnable task);
        void logQso(String call, String theirGrid, String rptSent, String rptRcvd);
        /** Tone path: send the symbol tones starting t0ms from now; done
         *  fires when the burst has drained. Return false to fall back to
         *  the PCM path. */
        default boolean transmitTones(int[] tones, double baseHz, int t0ms,
                String label, Runnable done) { return false; }
    }

    // ---------- sequencer steps ----------
    private static final int S_IDLE = 0, S_TX_GRID = 1, S_TX_REPORT = 2, S_TX_RR73 = 3,
                             S_TX_73 = 4, S_TX_LOG = 5, S_TX_CQ = 6;

    /**
     * One decoded line, with the slot it was heard in and the results of parsing it in onDecoded.
     */
    public static final class Heard
    {
        public final long slot; public final Ft8.Decode d;
        public final boolean toMe, cq; public final String from;
        Heard(long slot, Ft8.Decode d, boolean toMe, boolean cq, String from)
        { this.slot = slot; this.d = d; this.toMe = toMe; this.cq = cq; this.from = from; }
        /**
         * slot*15 gives seconds on the host clock, shown as HHMMSS wrapped at 24 h; for example
         * slot 5 → 75 s → "000115".
         */
        public String time()
        { long t = slot * 15; return String.format(Locale.US, "%02d%02d%02d",
                            (t / 3600) % 24, (t / 60) % 60, t % 60); }
    }

    public interface Listener { void changed(); }

    private final Host host;
    private volatile Listener listener;
    public void setListener(Listener l) { listener = l; }
    /**
     * The listener is read into a local so that setting it to null between the check and the call
     * cannot cause a null dereference.
     */
    private void changed() { Listener l = listener; if (l != null) l.changed(); }

    // hashTable the decoder learns from, and the encoder replies against
    final Ft8Message.Hashes hashes = new Ft8Message.Hashes();

    // ---- calling window: a REAL slot-aligned ring so every 15 s buffer
    // starts at a genuine boundary.
    private final float[] ring = new float[RATE * 16];
    /**
     * Total samples ever written; a sample's ring position is its index modulo ring.length.
     */
    private long written;
    /**
     * Pairs a clock time with a sample index, so any millisecond time can be mapped to a sample
     * index in slotAudio.
     */
    private long anchorMs = -1, anchorIdx;   // anchorMs = host.now() when anchorIdx was TAKEN
    /**
     * Allows only one decode at a time; the async task clears it in its finally block.
     */
    private volatile boolean decoding;

    // ---- state (guarded; readable from the UI thread) ----
    private final List<Heard> heard = new ArrayList<>();
    private final List<String> sent = new ArrayList<>();
    private volatile boolean running, txEnabled;
    private volatile int txParity = 0;          // 0 = even slots, 1 = odd
    private volatile double txHz = 1500;
    private volatile String partner, partnerGrid, rptSent, rptRcvd;
    private volatile int step = S_IDLE;
    private volatile String nextMsg;            // free message / macro
    private volatile Msg status = Msg.of(R.string.modes_ft8_status_off);
    private volatile int repeats;
    /**
     * Stops the same slot from being scheduled twice during tick's 600 ms window.
     */
    private volatile long scheduledSlot = -1;
    /**
     * lastDecodedSlot allows one decode attempt per slot; lastTxSlot makes maybeDecode skip the
     * slot we keyed up in.
     */
    private long lastDecodedSlot = -1, lastTxSlot = -1;
    /**
     * Makes sure logQso fires at most once per QSO; it is reset whenever a new partner is taken.
     */
    private volatile String lastMsg; private boolean logged;
    private Ft8.MixedFft specFft;

    public Ft8Station(Host h) { host = h; }

    public boolean running() { return running; }
    public void start() { running = true; status = Msg.of(R.string.modes_ft8_status_listening); changed(); }
    /**
     * Clears the QSO and transmit state, but leaves the ring, the anchor and the heard/sent lists
     * as they are.
     */
    public void stop() { running = false; txEnabled = false; step = S_IDLE;
                         partner = null; nextMsg = null;
                         status = Msg.of(R.string.modes_ft8_status_off); changed(); }
    public String status() { return status.text(); }
    public Msg statusMsg() { return status; }
    public synchronized List<Heard> heard() { return new ArrayList<>(heard); }
    public synchronized List<String> sent() { return new ArrayList<>(sent); }
    public synchronized void clear() { heard.clear(); sent.clear(); changed(); }

    /**
     * Searches newest first, so if the same text appears twice in one slot, the later entry is
     * returned.
     */
    public Heard find(long slot, String text)
    {
        synchronized (this)
        {
            for (int i = heard.size() - 1; i >= 0; i--)
            {
                Heard h = heard.get(i);
                if (h.slot == slot && h.d.text.equals(text)) return h;
            }
        }
        return null;
    }

    public boolean txEnabled() { return txEnabled; }
    public int txParity() { return txParity; }
    /** 0 = transmit on even 15 s slots (00/30 s), 1 = odd. */
    public void setTxParity(int p) { txParity = p & 1; changed(); }
    public double txHz() { return txHz; }
    /**
     * The value is rounded, then clamped to 300..2700 Hz; for example 2999.6 → 2700, and 1499.6 →
     * 1500.
     */
    public void setTxHz(double hz)
    { txHz = Math.max(300, Math.min(2700, Math.round(hz))); changed(); }

    public String partner() { return partner; }
    public String nextMessage() { return nextMsg; }
    public int step() { return step; }

    // ---------- metronome: 15 s slots ----------
    static long slotOf(long nowMs) { return Math.floorDiv(nowMs, 15_000); }
    /** Index of the current 15 s slot. */
    public long slotNow() { return slotOf(host.now()); }
    /**
     * For example, now=47300 falls in slot 3, which starts at 45000, so the result is 2.3.
     */
    public double secondsInSlot()
    { long n = host.now(); return (n - slotOf(n) * 15_000) / 1000.0; }

    // ---------- audio in ----------
    /** Feed 16-bit LE 8 kHz mono captured audio. */
    public void feed(byte[] pcm, int bytes)
    {
        if (!running) return;
        // An odd trailing byte is ignored.
        int n = bytes / 2;
        long now = host.now();
        synchronized (this)
        {
            // A capture pause leaves a HOLE in history. Without handling it,
            // the anchor would be stamped to the real clock while the ring
            // still holds stale audio, and later slots would be read from
            // the wrong positions. Instead pad the ring forward with the
            // silence that actually passed: the wrap keeps only the last
            // 16 s and every later slot lands on its true ring position.
            if (anchorMs >= 0)
            {
                // The capture clock should have moved on by about this chunk's length since the
                // last anchor. For example, 800 samples (100 ms) arriving 1000 ms after the anchor
                // give a gap of 900 ms, which pads 7200 zero samples, capped at one ring length.
                long gap = now - (anchorMs + 1000L * n / RATE);
                if (gap > 250)
                {
                    int pad = (int) Math.min(ring.length, gap * RATE / 1000);
                    for (int i = 0; i < pad; i++) ring[(int) (written++ % ring.length)] = 0f;
                }
            }
            for (int i = 0; i < n; i++)
                ring[(int) (written++ % ring.length)] =
                    (short)((pcm[2*i] & 0xff) | (pcm[2*i+1] << 8)) / 32768f;
            // The anchor marks the newest sample as having arrived at now.
            anchorMs = now; anchorIdx = written;
        }
        maybeDecode(now);
    }

    /** The 15 s window starting at slotStartMs, zero-filled where not yet
     *  written. */
    synchronized float[] slotAudio(long slotStartMs)
    {
        float[] out = new float[RATE * 15];
        // Counts back from the anchor by the elapsed time. For example, anchorMs=60200 and
        // slotStartMs=45000 give 15200 ms, so the window starts 121600 samples before anchorIdx.
        long startIdx = anchorIdx - (anchorMs - slotStartMs) * RATE / 1000;
        for (int i = 0; i < out.length; i++)
        {
            long s = startIdx + i;
            // A sample is copied only if it has been written and the ring has not yet overwritten
            // it; anything else stays zero.
            if (s >= 0 && s < written && s > written - ring.length)
                out[i] = ring[(int) (s % ring.length)];
        }
        return out;
    }

    /** FFT power of the newest ~320 ms of audio → {@code bins} steps from
     *  fLo to fHi in dB. The FFT never disturbs the decoder's calling
     *  window. */
    public float[] spectrum(int bins, double fLo, double fHi)
    {
        // 2560 samples at 8 kHz, giving bins 3.125 Hz apart.
        final int n = 2560;                 // 0.32 s
        float[] frame = new float[n];
        synchronized (this)
        {
            for (int i = 0; i < n; i++)
            {
                // Before enough audio exists, negative indices read as silence.
                long s = written - n + i;
                frame[i] = s >= 0 ? ring[(int) (s % ring.length)] : 0f;
            }
        }
        // The FFT is built on first use and reused on every later call.
        if (specFft == null) specFft = new Ft8.MixedFft(n);
        double[] re = new double[n], im = new double[n];
        for (int i = 0; i < n; i++)                     // Hann
        {
            // sin² is the Hann window, so it is applied as w*w.
            double w = Math.sin(Math.PI * i / n);
            re[i] = frame[i] * w * w;
        }
        specFft.transform(re, im);
        float[] out = new float[bins];
        for (int b = 0; b < bins; b++)
        {
            // Maps the band onto FFT bins (k = Hz * n / RATE; 200 Hz → bin 64). Each output takes
            // the peak power over its bins and spans at least one bin. Bins at or above n/2
            // (Nyquist) are left out.
            int k0 = (int) ((fLo + (fHi - fLo) * b / bins) * n / RATE);
            int k1 = Math.max(k0 + 1, (int) ((fLo + (fHi - fLo) * (b + 1) / bins) * n / RATE));
            double p = 0;
            for (int k = k0; k < k1 && k < n / 2; k++)
                p = Math.max(p, re[k] * re[k] + im[k] * im[k]);
            // The 1e-12 floor keeps an empty or silent band at -120 dB instead of -infinity.
            out[b] = (float) (10 * Math.log10(p + 1e-12));   // already squared
        }
        return out;
    }

    private synchronized void maybeDecode(long now)
    {
        long slot = slotOf(now);
        long slotStart = slot * 15_000;
        // decode right at the slot's end, not after the next slot has
        // played a second already.
        if (now - slotStart < 15_000 - TX_LEAD_MS || slot == lastDecodedSlot || decoding) return;
        // The slot is marked before the transmit check, so a slot we sent in is skipped for good.
        lastDecodedSlot = slot;
        // never decode audio we were transmitting over
        if (slot == lastTxSlot) return;

        // The window is copied under the lock before it leaves the thread, so audio fed later
        // cannot change it during the decode.
        final float[] audio = slotAudio(slotStart);
        decoding = true;
        host.decodeAsync(() -> {
            // Clearing the flag in finally means a decoder exception cannot block every later
            // slot.
            try { onDecoded(slot, Ft8.decode(audio, audio.length, hashes)); }
           finally { decoding = false; }
        });
    }

    void onDecoded(long slot, List<Ft8.Decode> decodes)
    {
        // With no callsign, me is empty and toMe stays false, so the sequencer is never triggered.
        String me = host.callsign() == null ? "" : host.callsign().toUpperCase(Locale.US);
        List<Heard> fresh = new ArrayList<>();
        for (Ft8.Decode d : decodes)
        {
            String[] f = d.text.split(" ");
            boolean cq = f[0].equals("CQ");
            // "CQ DX <call> <grid>" → the station is f[2]; plain "CQ <call>".
            int call = cq && f.length >= 3 && isCqModifier(f[1]) ? 2 : 1;
            String from = f.length >= 2 ? strip(f[call]) : null;
            // A message is for us when its first field, without hash brackets, equals our
            // callsign.
            boolean toMe = !me.isEmpty() && f.length >= 2 && strip(f[0]).equals(me);
            fresh.add(new Heard(slot, d, toMe, cq, from));
            if (from != null && Logbook.looksLikeCall(from))
            {
                // The grid is taken only from the last field, and only when it passes isGrid.
                String grid = f.length >= 3 && isGrid(f[f.length - 1])
                        ? f[f.length - 1] : null;
                host.heard(from, grid, d.snrDb);
            }
        }
        synchronized (this)
        {
            heard.addAll(fresh);
            while (heard.size() > 400) heard.remove(0);
        }
        status = decodes.isEmpty()
                 ? Msg.of(R.string.modes_ft8_status_nothing)
                 : Msg.plural(R.plurals.modes_ft8_status_decoded, decodes.size(),
                              decodes.size());

        // react — but only to traffic addressed to us
        for (Heard h : fresh) if (h.toMe) answer(h);
        changed();
    }

    static String strip(String t) { return t.replace("<", "").replace(">", ""); }
    /**
     * Two letters A..R followed by two digits. "RR73" has that same shape and is excluded
     * explicitly.
     */
    static boolean isGrid(String g)
    { return g.length() == 4 && g.charAt(0) >= 'A' && g.charAt(0) <= 'R'
             && g.charAt(1) >= 'A' && g.charAt(1) <= 'R'
             && Character.isDigit(g.charAt(2)) && Character.isDigit(g.charAt(3))
             && !g.equals("RR73"); }
    /** Continent / zone / location modifier after "CQ". */
    static boolean isCqModifier(String w)
    { return w.matches("[A-Z]{1,4}|\\d{3}"); }

    /** Report we send: signed dB, clamped to -30..+49. */
    static String report(int snr)
    { return String.format(Locale.US, "%+03d", Math.max(-30, Math.min(49, snr))); }

    // ---------- building my next transmission ----------
    private String msg(int s)
    {
        // CQ and grid messages use the bare callsign; the report-stage messages put a non-standard
        // call in brackets.
        String me = host.callsign(), grid = host.grid();
        // non-standard call goes hashed.
        String mine = Ft8Message.standardCall(me) ? me : "<" + me + ">";
        switch (s)
        {
            case S_TX_CQ:     return "CQ " + me + (grid != null && !grid.isEmpty() ? " "+grid : "");
            case S_TX_GRID:   return partner + " " + me + (grid != null && !grid.isEmpty() ? " "+grid : "");
            case S_TX_REPORT: return partner + " " + mine + " " + rptSent;
            case S_TX_RR73:   return partner + " " + mine + " R" + rptSent;
            case S_TX_73:     return partner + " " + mine + " RR73";
            case S_TX_LOG:    return partner + " " + mine + " 73";
        }
        // Any other step, including S_IDLE, yields no message.
        return null;
    }

    private void go(int step) { this.step = step; nextMsg = msg(step); repeats = 0; }

    // ---------- operator commands ----------
    /** Call CQ. Returns null on success, an error otherwise. */
    public String callCq()
    {
        String err = ready(); if (err != null) return err;
        // Clears every trace of the previous QSO, so the first station to answer the CQ becomes
        // the new partner in answer().
        partner = null; partnerGrid = null; rptSent = rptRcvd = null; logged = false;
        lastMsg = null;
        go(S_TX_CQ); txEnabled = true; changed();
        return null;
    }

    /** Answer a heard station. Traffic addressed to us goes through the
     *  sequencer; anything else is opened with our grid. */
    public String reply(Heard to)
    {
        String err = ready(); if (err != null) return err;
        if (to.from == null) return Txt.s(R.string.modes_ft8_err_no_call);
        partner = to.from;
        String[] f = to.d.text.split(" ");
        partnerGrid = f.length >= 3 && isGrid(f[f.length - 1]) ? f[f.length - 1] : null;
        rptSent = report(to.d.snrDb); rptRcvd = null; logged = false; lastMsg = null;
        // transmit on the slot after theirs
        txParity = (int) ((to.slot + 1) & 1);

        if (to.toMe)
            // addressed to us — let the sequencer answer
            answer(to);
        else
            // a CQ or general call — open with our grid
            go(S_TX_GRID);
        txEnabled = true; changed();
        return null;
    }

    /** Send a free message or macro once. */
    public String sendText(String text)
    {
        String err = ready(); if (err != null) return err;
        if (Ft8Message.pack(text, null) == null)
            return Txt.s(R.string.modes_ft8_err_no_fit);
        // Setting step to S_IDLE makes tick's done handler turn transmitting off after a single
        // send.
        step = S_IDLE; nextMsg = text.trim().toUpperCase(Locale.US); repeats = 0;
        txEnabled = true; changed();
        return null;
    }

    public void haltTx() { txEnabled = false; step = S_IDLE; nextMsg = null; changed(); }

    private String ready()
    {
        String me = host.callsign();
        // The callsign must be set, must not be N0CALL, and must fit into a packed CQ.
        if (me == null || me.isEmpty() || me.equals("N0CALL"))
            return Txt.s(R.string.modes_ft8_err_callsign);
        if (Ft8Message.pack("CQ " + me, null) == null)
            return Txt.s(R.string.modes_ft8_err_call_unsendable);
        String grid = host.grid();
        // A grid the packer would drop only raises an event; the command still goes ahead.
        if (grid != null && !grid.isEmpty() && Ft8Message.dropsGrid("CQ " + me + " " + grid))
            host.event(Msg.of(R.string.modes_ft8_event_nonstandard));
        if (!running) start();
        return null;
    }

    // ---------- the QSO sequencer ----------
    void answer(Heard h)
    {
        String[] f = h.d.text.split(" ");
        if (f.length < 2) return;
        // The second field is taken as the sender and the last field as the payload; two-field
        // messages have an empty payload.
        String from = strip(f[1]);
        String payload = f.length >= 3 ? f[f.length - 1] : "";
        if (partner != null && !from.equals(partner)) return;     // not our QSO
        if (partner == null)
        {
            // Unsolicited calls are ignored unless we are calling CQ; in that case the caller
            // becomes the partner.
            if (step != S_TX_CQ) return;                          // only an answer to our CQ
            partner = from; partnerGrid = null; rptSent = report(h.d.snrDb);
            rptRcvd = null; logged = false; txParity = (int) ((h.slot + 1) & 1);
        }

        // The order of these checks matters. A grid or a bare "ME THEM" is answered with our
        // report. "-12" is stored and answered with "R" plus our report. "R-05" is stored,
        // answered with RR73, and the QSO is logged. RRR/RR73 is answered with 73 and logged. A 73
        // while at S_TX_73 or S_TX_LOG ends the QSO.
        if (isGrid(payload))
        { partnerGrid = payload; rptSent = report(h.d.snrDb); go(S_TX_REPORT); }
        else if (f.length == 2 && (step == S_TX_CQ || step == S_TX_REPORT))
        { if (step == S_TX_CQ) rptSent = report(h.d.snrDb); go(S_TX_REPORT); }
        else if (payload.matches("[+-]\\d\\d"))
        { rptRcvd = payload; if (rptSent == null) rptSent = report(h.d.snrDb); go(S_TX_RR73); }
        else if (payload.matches("R[+-]\\d\\d"))
        { rptRcvd = payload.substring(1); go(S_TX_73); logIt(); }
        else if (payload.equals("RRR") || payload.equals("RR73"))
        { go(S_TX_LOG); logIt(); }
        else if (payload.equals("73") && (step == S_TX_73 || step == S_TX_LOG))
        { host.event(Msg.of(R.string.modes_ft8_event_complete, partner));
          txEnabled = false; step = S_IDLE; nextMsg = null; partner = null; changed(); return; }
        else return;                                              // a message not for this QSO state
        // Every accepted transition turns transmitting back on, even after a watchdog halt.
        txEnabled = true; changed();
    }

    private void logIt()
    {
        if (logged || partner == null) return;
        logged = true;
        host.logQso(partner, partnerGrid, rptSent, rptRcvd);
        host.event(Msg.of(R.string.modes_ft8_event_logged,
                partner + (partnerGrid != null ? " " + partnerGrid : ""), String.valueOf(rptSent),
                rptRcvd != null ? rptRcvd : "-"));
    }

    /** Periodic tick; sends on the next slot when our parity comes up. */
    public void tick()
    {
        if (!running) return;
        long now = host.now();

        // Safety net only — the real decode trigger is maybeDecode on
        // incoming audio. This makes sure a decode runs for a slot whose
        // audio has already arrived.
        synchronized (this) { if (anchorMs >= slotOf(now) * 15_000) maybeDecode(now); }

        if (!txEnabled || nextMsg == null) return;
        // Always targets the next slot.
        long slot = slotOf(now) + 1;
        if ((slot & 1) != txParity) return;                       // not our turn
        long slotStart = slot * 15_000;
        long due = slotStart - txAdvanceMs;
        // For example, with a slot starting at 60000 the send is allowed only between 58900 and
        // 59500.
        if (now < due || now > due + 600 || scheduledSlot == slot) return;
        if (!host.canTransmit()) return;

        final String chosen = nextMsg;
        byte[] pkt = Ft8Message.pack(chosen, hashes);
        if (pkt == null)
        { status = Msg.of(R.string.modes_ft8_status_cannot_encode, chosen);
          txEnabled = false; changed(); return; }

        int limit = step == S_TX_73 ? 2 : WATCHDOG;     // don't badger a closing station
        // repeats counts consecutive identical sends. With limit 8 the text goes out 8 times and
        // the 9th attempt halts; with limit 2 it goes out twice.
        if (chosen.equals(lastMsg))
        {
            if (++repeats >= limit)
            { txEnabled = false;
              status = Msg.plural(R.plurals.modes_ft8_status_no_answer, limit, limit);
              host.event(Msg.of(R.string.modes_ft8_event_no_answer, chosen));
              changed(); return; }
        }
        else repeats = 0;
        // Setting lastTxSlot here is what makes maybeDecode skip this slot's audio.
        lastMsg = chosen; scheduledSlot = slot; lastTxSlot = slot;

        // delay so the tones start 0.5 s into the slot, allowing for output latency
        int t0 = (int) Math.max(0, slotStart + 500 - now - txLatencyMs);
        final short[] audio = Ft8.pcm(pkt, txHz, t0, 0.7);       // -3 dB
        // Each entry is the slot time as HHMMSS, the audio frequency, then the text; at most 200
        // are kept.
        synchronized (this) { sent.add(String.format(Locale.US, "%02d%02d%02d  %4.0f  %s",
                (slot * 15 / 3600) % 24, (slot * 15 / 60) % 60, (slot * 15) % 60, txHz, chosen));
                              while (sent.size() > 200) sent.remove(0); }
        status = Msg.of(R.string.modes_ft8_status_transmitting, chosen);

        // Prefer the tone path: hand the host just the symbol tones.
        // Falls back to raw PCM when the host declines.
        final int step = this.step;
        Runnable done = () -> {
            status = Msg.of(R.string.modes_ft8_status_listening);
            // Once our 73 has gone out, the QSO is over, so transmitting stops and the partner is
            // cleared.
            if (step == S_TX_LOG) { txEnabled = false; this.step = S_IDLE; nextMsg = null;
                partner = null; host.event(Msg.of(R.string.modes_ft8_event_sent_73)); }
            else if (step == S_IDLE)
            { txEnabled = false; nextMsg = null; }      // one-shot free text: done
            changed();
        };
        // The PCM built above is used only if the host refuses the tone path.
        if (!host.transmitTones(Ft8.tones(pkt), txHz, t0, "FT8 " + chosen, done))
            host.transmit(audio, "FT8 " + chosen, done);
        changed();
    }
}
