/*
 * Turns a stream of PCM audio into decoded SAME headers, end-of-message markers and attention-tone
 * on/off events. processAudio turns each frame into a sample. processSample correlates it against
 * the mark and space tones over a one-bit sliding window and clocks out one bit per bit period to
 * onBit. onBit locks byte alignment on the preamble, assembles printable characters and hands a
 * complete header or NNNN to emit, which drops repeats and passes a parsed Message to the
 * Listener. Decoder state is shared by these steps and guarded by the synchronized processAudio
 * and reset; parse and the event-name lookups are static and work on their own.
 */
package com.zalbemex.radio.pkt;

import android.util.Log;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Msg;
import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * SAME receiver.
 *  - FSK: 520.8333 baud, mark 2083.3333 Hz, space 1562.5 Hz, bytes sent LSB first,
 *    printable ASCII characters.
 *  - Attention tone: 1050 Hz (detected separately, reported through the listener).
 *  - Messages: ZCZC-ORG-EEE-PSSCCC+TTTT-JJJHHMM-LLLLLLLL- ... NNNN (EOM).
 *
 * Uses sliding-window quadrature correlation on each sample over one bit length,
 * and a simple clock-recovery loop at bit edges.
 */
public class SAMEDecoder {
    private static final String TAG = "DMRModHooks-SAME";
    public static final double BAUD    = 520.8333;
    public static final double F_MARK  = 2083.3333;
    public static final double F_SPACE = 1562.5;
    public static final double F_ATTN  = 1050.0;

    /**
     * Both callbacks run synchronously on the thread calling processAudio, while that call still
     * holds the decoder's monitor.
     */
    public interface Listener {
        void onMessage(Message m);
        void onAttentionTone(boolean on);
    }

    /**
     * Built with defaults and then filled field by field by parse; an EOM message keeps every
     * default except raw and eom.
     */
    public static class Message {
        public final String raw;          // full ZCZC-…+hhmm-… string, or "NNNN" EOM
        public final boolean eom;
        public String originator = "";    // originator code
        public String event = "";         // 3-letter event code (LAE, EVI …)
        public String eventName = "";
        public String sender = "";
        public List<String> areas = new ArrayList<>(); // SAME 6-digit codes
        public int durationMin = 0;
        public String issued = "";
        /**
         * Taken when the object is constructed, i.e. at emit or parse time, not when the audio
         * arrived.
         */
        public final long receivedMs = System.currentTimeMillis();

        Message(String raw, boolean eom) { this.raw = raw; this.eom = eom; }

        public String summary() {
            return summaryMsg().english();
        }

        // Same content, but the event name and "N areas" stay symbolic for translation.
        public Msg summaryMsg() {
            if (eom) return Msg.of(R.string.packet_same_end_of_message);
            // Falls back to the bare code when parse never set a name, for example after a parse
            // exception.
            Object ev = eventName.isEmpty() ? event : eventArg(event);
            Msg areasM = Msg.plural(R.plurals.packet_same_areas, areas.size(), areas.size());
            // Hours and zero-padded minutes, so 90 minutes becomes 1 and "30".
            Msg duration = Msg.of(R.string.packet_same_duration,
                    durationMin / 60, String.format(Locale.US, "%02d", durationMin % 60));
            String from = sender.trim();
            if (durationMin > 0)
                return sender.isEmpty()
                        ? Msg.of(R.string.packet_same_summary_dur, ev, duration, areasM)
                        : Msg.of(R.string.packet_same_summary_dur_sender, ev, duration, areasM, from);
            return sender.isEmpty()
                    ? Msg.of(R.string.packet_same_summary, ev, areasM)
                    : Msg.of(R.string.packet_same_summary_sender, ev, areasM, from);
        }
    }

    /**
     * Maps a three-letter event code to a string resource id; filled once by the static block and
     * only read afterwards.
     */
    private static final Map<String, Integer> EVENTS = new HashMap<>();
    static {
        for (Object[] e : new Object[][]{
            {"TOR",R.string.packet_same_tor},
            {"TOA",R.string.packet_same_toa},
            {"SVR",R.string.packet_same_svr},
            {"SVA",R.string.packet_same_sva},
            {"SVS",R.string.packet_same_svs},
            {"FFW",R.string.packet_same_ffw},
            {"FFA",R.string.packet_same_ffa},
            {"FFS",R.string.packet_same_ffs},
            {"FLW",R.string.packet_same_flw},
            {"FLA",R.string.packet_same_fla},
            {"FLS",R.string.packet_same_fls},
            {"WSW",R.string.packet_same_wsw},
            {"WSA",R.string.packet_same_wsa},
            {"BZW",R.string.packet_same_bzw},
            {"HWW",R.string.packet_same_hww},
            {"HWA",R.string.packet_same_hwa},
            {"SMW",R.string.packet_same_smw},
            {"SPS",R.string.packet_same_sps},
            {"HUW",R.string.packet_same_huw},
            {"HUA",R.string.packet_same_hua},
            {"HLS",R.string.packet_same_hls},
            {"TRW",R.string.packet_same_trw},
            {"TRA",R.string.packet_same_tra},
            {"TSW",R.string.packet_same_tsw},
            {"TSA",R.string.packet_same_tsa},
            {"SSW",R.string.packet_same_ssw},
            {"SSA",R.string.packet_same_ssa},
            {"EWW",R.string.packet_same_eww},
            {"DSW",R.string.packet_same_dsw},
            {"FRW",R.string.packet_same_frw},
            {"FZW",R.string.packet_same_fzw},
            {"HMW",R.string.packet_same_hmw},
            {"LEW",R.string.packet_same_lew},
            {"LAE",R.string.packet_same_lae},
            {"NUW",R.string.packet_same_nuw},
            {"RHW",R.string.packet_same_rhw},
            {"SPW",R.string.packet_same_spw},
            {"VOW",R.string.packet_same_vow},
            {"CAE",R.string.packet_same_cae},
            {"CDW",R.string.packet_same_cdw},
            {"CEM",R.string.packet_same_cem},
            {"EVI",R.string.packet_same_evi},
            {"EQW",R.string.packet_same_eqw},
            {"AVW",R.string.packet_same_avw},
            {"AVA",R.string.packet_same_ava},
            {"CFW",R.string.packet_same_cfw},
            {"CFA",R.string.packet_same_cfa},
            {"EAN",R.string.packet_same_ean},
            {"EAT",R.string.packet_same_eat},
            {"NIC",R.string.packet_same_nic},
            {"NPT",R.string.packet_same_npt},
            {"RMT",R.string.packet_same_rmt},
            {"RWT",R.string.packet_same_rwt},
            {"ADR",R.string.packet_same_adr},
            {"DMO",R.string.packet_same_dmo},
            {"BHW",R.string.packet_same_bhw},
            {"BWW",R.string.packet_same_bww},
            {"CHW",R.string.packet_same_chw},
            {"TOE",R.string.packet_same_toe},
            {"WFW",R.string.packet_same_wfw},
            {"WFA",R.string.packet_same_wfa},
        }) EVENTS.put((String) e[0], (Integer) e[1]);
    }

    // --- audio buffer (cosine/sine correlators for mark & space) ---
    private final double fs;
    private final int bytesPerSample;
    /**
     * Rounded length of the sliding correlation window; the fractional bit length stays in spb for
     * the clock.
     */
    private final int win;                 // samples per bit
    private final double[] hist;
    /**
     * Ring buffers holding each sample's mixer products, so a product can be subtracted from the
     * running sums exactly win samples after it was added.
     */
    private final double[] cosMark, sinMark, cosSpace, sinSpace;
    private double markI, markQ, spaceI, spaceQ;
    private int hpos = 0;
    private double phaseMark = 0, phaseSpace = 0, phaseAttn = 0;
    private boolean lastBit = false;
    /**
     * Counts down one per sample; a bit is sampled each time it reaches zero.
     */
    private double clock = 0;              // bit-clock accumulator
    private final double spb;              // samples per bit (win = round(spb))
    private long nSamples = 0;
    private int lastEdgeAge = 0;

    // --- framer state ---
    private int bitWindow = 0;             // last 24 bits received
    /**
     * Bits taken since the last byte boundary; only used once aligned.
     */
    private int bitCount = 0;
    private boolean aligned = false;
    private int preambleRun = 0;           // count of preamble bytes (0xAB) collected
    private final StringBuilder msg = new StringBuilder();
    private final Listener listener;
    private int idleBits = 0;
    /**
     * Shared by headers and EOM, so an EOM between two identical headers lets the second header
     * through.
     */
    private String lastHeader = null;
    private long lastHeaderMs = 0L;

    // --- attention tone detector (coherent amplitude) ---
    private double attnAcc = 0;
    private double attnAccQ = 0;
    private int attnN = 0;
    /**
     * Hysteresis counter of 100 ms blocks, capped at 0..100.
     */
    private int attnOn = 0;
    private boolean attnState = false;
    private double levelAcc = 0;           // slow average of mark + space power

    /**
     * At 48000 Hz, spb = 48000 / 520.8333 ≈ 92.16 and win = 92 samples.
     */
    public SAMEDecoder(int sampleRateHz, boolean stereo, Listener listener) {
        this.fs = sampleRateHz;
        this.bytesPerSample = stereo ? 4 : 2;
        this.listener = listener;
        this.spb = fs / BAUD;
        this.win = (int) Math.round(spb);
        int W = win;
        this.hist = new double[W];
        cosMark = new double[W]; sinMark = new double[W];
        cosSpace = new double[W]; sinSpace = new double[W];
        phaseStepMark  = 2 * Math.PI * F_MARK / fs;
        phaseStepSpace = 2 * Math.PI * F_SPACE / fs;
        phaseStepAttn  = 2 * Math.PI * F_ATTN / fs;
        // Starts half a bit in, so the first decision falls mid-bit if the first bit starts with
        // the stream.
        clock = spb / 2.0;
    }

    private final double phaseStepMark, phaseStepSpace, phaseStepAttn;

    /**
     * Header dedup state and the oscillator phases are left as they are, so a repeat arriving just
     * after a reset is still suppressed.
     */
    public synchronized void reset() {
        Arrays.fill(hist, 0);
        Arrays.fill(cosMark, 0); Arrays.fill(sinMark, 0);
        Arrays.fill(cosSpace, 0); Arrays.fill(sinSpace, 0);
        markI = markQ = spaceI = spaceQ = 0;
        hpos = 0; clock = spb / 2.0;
        aligned = false; preambleRun = 0; bitWindow = 0; bitCount = 0; msg.setLength(0);
        idleBits = 0;
        attnAcc = 0; attnAccQ = 0; attnN = 0; attnOn = 0; attnState = false;
    }

    /** Feed raw little-endian 16-bit PCM audio bytes; only the first 2 bytes of each sample frame are used. */
    public synchronized void processAudio(byte[] data, int n) {
        // Steps a whole frame at a time; with stereo the second channel's two bytes are skipped.
        // The i + 1 < n test stops before a trailing lone byte.
        for (int i = 0; i + 1 < n; i += bytesPerSample) {
            // The short cast sign-extends the 16-bit value; dividing by 32768 maps it into [-1,
            // 1).
            int s = (short) ((data[i+1] & 0xff) << 8 | (data[i] & 0xff));
            processSample(s / 32768.0);
        }
    }

    // Mixes one sample against the mark, space and attention-tone references.
    private void processSample(double x) {
        // mix
        double cm = Math.cos(phaseMark), sm = Math.sin(phaseMark);
        double cp = Math.cos(phaseSpace), sp = Math.sin(phaseSpace);
        double ci = x * cm, cq = x * sm;
        double si = x * cp, sq = x * sp;
        // Wrapping keeps the phase small so cos and sin stay precise over long runs.
        phaseMark += phaseStepMark; if (phaseMark > 2*Math.PI) phaseMark -= 2*Math.PI;
        phaseSpace += phaseStepSpace; if (phaseSpace > 2*Math.PI) phaseSpace -= 2*Math.PI;

        // update sliding sums
        markI  += ci - cosMark[hpos];
        markQ  += cq - sinMark[hpos];
        spaceI += si - cosSpace[hpos];
        spaceQ += sq - sinSpace[hpos];
        cosMark[hpos] = ci; sinMark[hpos] = cq;
        cosSpace[hpos] = si; sinSpace[hpos] = sq;
        hpos = (hpos + 1 == win) ? 0 : hpos + 1;

        // Squared magnitude ignores the carrier's phase, so the tone with more energy in the last
        // bit wins whatever its alignment to the references.
        double pMark  = markI * markI + markQ * markQ;
        double pSpace = spaceI * spaceI + spaceQ * spaceQ;
        double d = pMark - pSpace;
        boolean cur = d > 0;

        // slow average of the total signal power
        levelAcc = 0.999 * levelAcc + 0.001 * (pMark + pSpace);

        // bit-clock
        if (cur != lastBit) {
            // Phase transition: nudge clock toward the bit centre.
            clock -= 0.25 * (clock - spb / 2.0);
            lastBit = cur;
        }
        // On every mark/space change, the edge nudge a few lines above first pulls clock a quarter
        // of the way toward spb/2, so sampling settles half a bit after edges. Example with spb ≈
        // 92.16: clock 60 at an edge loses 0.25 × (60 − 46.08) = 3.48 and becomes 56.52.
        clock -= 1.0;
        if (clock <= 0) {
            // Adding spb rather than setting it keeps the fractional remainder, so the average bit
            // period is 92.16 samples, not 92.
            clock += spb;
            onBit(cur);
        }

        // attention-tone detection
        attnAcc += Math.cos(phaseAttn) * x;
        attnAccQ += Math.sin(phaseAttn) * x;
        // Cosine and sine correlation over the block; their combined magnitude per sample is
        // compared against a fixed level.
        phaseAttn += phaseStepAttn; if (phaseAttn > 2*Math.PI) phaseAttn -= 2*Math.PI;
        attnN++;
        // fs / 10 samples, e.g. 4800 at 48000 Hz.
        if (attnN >= (int)(fs / 10)) {   // check every 100 ms
            double mag = Math.hypot(attnAcc, attnAccQ) / attnN;
            attnAcc = 0; attnAccQ = 0; attnN = 0;
            // Rises by one per loud block but falls by two per quiet one; from the cap of 100, 47
            // quiet blocks are needed to drop below 8.
            if (mag > 0.05) attnOn = Math.min(attnOn + 1, 100); else attnOn = Math.max(attnOn - 2, 0);
            boolean on = attnOn >= 8;        // need ~0.8 s steady tone
            // The listener hears only changes, not every block.
            if (on != attnState) { attnState = on; if (listener != null) listener.onAttentionTone(on); }
        }
    }

    // LSB-first
    private void onBit(boolean b) {
        int shift = ((b ? 1 : 0)) & 1;
        // The newest bit lands in bit 0, so after eight bits the first-sent bit of an LSB-first
        // byte sits in bit 7 and reverse8 restores the byte order.
        bitWindow = ((bitWindow << 1) | shift) & 0xFFFFFF;
        // try to sync on the 24-bit SAME byte pattern 0xAB 0xAB 0xAB
        int last8 = reverse8(bitWindow & 0xFF);     // LSB-first -> bit-reversed
        if (!aligned) {
            // detect three consecutive AB
            if (last8 == 0xAB
                    && reverse8((bitWindow >> 8) & 0xFF) == 0xAB
                    && reverse8((bitWindow >> 16) & 0xFF) == 0xAB) {
                // Three preamble bytes fix the byte boundary; bitCount restarts so each later
                // group of eight bits is one character.
                aligned = true; bitCount = 0; msg.setLength(0); preambleRun = 3; idleBits = 0;
            }
            return;
        }
        bitCount++;
        // Only every eighth bit completes a character.
        if (bitCount < 8) return;
        bitCount = 0;
        int cc = reverse8((bitWindow) & 0xFF);      // LSB-first reception
        // Extra preamble bytes before any text are absorbed rather than treated as characters.
        if (cc == 0xAB && msg.length() == 0) {
            preambleRun++; return; // more preamble
        }
        char c = (char) cc;
        // Any non-printable byte is taken as lost lock, and the partial text is discarded.
        if (c < 0x20 || c >= 0x7F) {      // non-ASCII -> resync
            aligned = false; msg.setLength(0); return;
        }
        msg.append(c);
        idleBits = 0;
        String m = msg.toString();
        // Any character stream starting with NNNN is reported as EOM as soon as the fourth N
        // arrives.
        if (m.length() >= 4 && m.startsWith("NNNN")) {
            emit(m, true);
            aligned = false; msg.setLength(0);
            return;
        }
        // anything other than EOM must be a ZCZC header
        if (m.length() > 4 && !m.startsWith("ZCZC")) { aligned = false; msg.setLength(0); return; }
        // emit once the header ends with "+TTTT-JJJHHMM-LLLLLLLL-"
        if (m.startsWith("ZCZC") && m.length() > 8) {
            // No header can be complete until the '+' before the duration has arrived.
            int plus = m.indexOf('+');
            if (plus > 0) {
                int dash2 = m.indexOf('-', plus);       // after TTTT
                int dash3 = dash2 > 0 ? m.indexOf('-', dash2 + 1) : -1;   // after JJJHHMM
                // The sender field must be exactly eight characters followed by '-'. Example: in
                // "ZCZC-WXR-TOR-039091+0030-1231545-STATION1-" the '+' is at 19, dash2 at 24,
                // dash3 at 32, and the header is emitted when '-' arrives at 41, length 42. If
                // that position holds something else, the text keeps growing until the overflow
                // check or a non-printable byte.
                if (dash3 > 0 && m.length() >= dash3 + 10 && m.charAt(dash3 + 9) == '-') {
                    emit(m.substring(0, dash3 + 10), false);
                    aligned = false; msg.setLength(0);
                }
            }
        }
        // Caps a header that never terminates; the limit is checked after each appended character.
        if (m.length() > 268) { aligned = false; msg.setLength(0); }  // overflow
    }

    private void emit(String header, boolean eom) {
        if (eom) {
            // EOM is suppressed only if the previous emission was also EOM within 3 s.
            if (lastHeader != null
                    && System.currentTimeMillis() - lastHeaderMs < 3000
                    && lastHeader.equals("NNNN")) return;
            lastHeader = "NNNN"; lastHeaderMs = System.currentTimeMillis();
            Message m = new Message("NNNN", true);
            Log.d("pkt", TAG + ": EOM");
            if (listener != null) listener.onMessage(m);
            return;
        }
        // An identical header within 5 s is dropped; a differing header always passes and becomes
        // the new reference.
        if (header.equals(lastHeader) && System.currentTimeMillis() - lastHeaderMs < 5000) return;
        lastHeader = header; lastHeaderMs = System.currentTimeMillis();
        Message m = parse(header);
        Log.d("pkt", TAG + ": header " + header + " -> " + m.summary());
        if (listener != null) listener.onMessage(m);
    }

    /** Public parser for a SAME header string. */
    public static Message parse(String header) {
        // Fields stay at their defaults when absent, so a header without '+' yields zero duration
        // and empty issue and sender.
        Message m = new Message(header, false);
        try {
            int plus = header.indexOf('+');
            String part1 = plus > 0 ? header.substring(0, plus) : header;
            // e.g. "ZCZC-WXR-TOR-033045-038047-039091-" plus duration..."0030"
            String[] f = part1.split("-");
            // Field 0 is the ZCZC marker, so originator and event are fields 1 and 2.
            if (f.length >= 3) {
                m.originator = f[1];
                m.event = f[2];
            }
            // Every later field of exactly six characters is kept as an area; String.split drops
            // the trailing empty field.
            for (int i = 3; i < f.length; i++) {
                String aa = f[i];
                if (aa.length() == 6) m.areas.add(aa);    // 6-digit area code
            }
            // Only the first '+' splits the header; later fields are read positionally.
            if (plus > 0) {
                String rest = header.substring(plus + 1);
                String[] r = rest.split("-");
                // r[0] -> duration "HHMM", r[1] -> issue time, r[2] -> sender
                if (r.length >= 1 && r[0].length() == 4) {
                    // "0130" gives 1 × 60 + 30 = 90 minutes; a non-digit such as "00A5" throws and
                    // is caught below.
                    int h = Integer.parseInt(r[0].substring(0, 2));
                    int mn = Integer.parseInt(r[0].substring(2));
                    m.durationMin = h * 60 + mn;
                }
                if (r.length >= 2) m.issued = r[1];
                if (r.length >= 3) m.sender = r[2];
            }
            m.eventName = eventName(m.event);
        } catch (Exception e) {
            // Fields parsed before the failure remain; eventName stays empty because it is set
            // last.
            Log.d("pkt", TAG + ": parse error: " + e.getMessage());
        }
        return m;
    }

    /** English event name, for plain-text consumers. */
    public static String eventName(String code) {
        // An unknown code is returned as is, and a null code becomes "" since HashMap accepts a
        // null key.
        Integer r = EVENTS.get(code);
        return r != null ? Txt.en(r) : (code == null ? "" : code);
    }

    /** Event name in the UI language, for the screen. */
    public static String eventTitle(String code) {
        // Same lookup as eventName but resolved in the current UI language.
        Integer r = EVENTS.get(code);
        return r != null ? Txt.s(r) : (code == null ? "" : code);
    }

    /** The event name as a translatable argument for Msg (null becomes ""). */
    static Object eventArg(String code) {
        // Returns a resource-backed Msg so summaryMsg can translate the name later; unknown codes
        // pass through as plain strings.
        Integer r = EVENTS.get(code);
        return r != null ? Msg.of(r) : (code == null ? "" : code);
    }

    /**
     * Moves bit 0 to bit 7 and so on; for example 0x01 becomes 0x80 and 0xD5 becomes 0xAB.
     */
    private static int reverse8(int v) {
        int r = 0;
        for (int i = 0; i < 8; i++) { r = (r << 1) | (v & 1); v >>= 1; }
        return r;
    }
}
