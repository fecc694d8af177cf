/*
 * Demodulates M17 4FSK from 8 kHz 16-bit audio. Each input sample is upsampled into a 48 kHz ring
 * buffer, and a Goertzel tone detector arms acquisition. A coefficient model over nonlinear sample
 * features plus decision feedback then turns each symbol position into a soft value for the M17
 * decoders. After a preamble, acquire locks onto the LSF sync; stream or packet frames are then
 * tracked one at a time, each starting at next48 and carrying the decision history in past. While
 * idle, lateEntry scans recent audio for a stream sync word and walks back over earlier frames.
 * Frames whose LICH decodes supply known symbols that adapt the coefficients and build normal
 * equations, which learnedTable and calibrate solve into new tables.
 */
package com.solravio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * M17 receiver with a TRAINED, NONLINEAR symbol estimator.
 *
 * Implementation details:
 *  - The 8 kHz input is interpolated 6-fold to 48 kHz, 10 samples per symbol.
 *  - The preamble is detected using the Goertzel algorithm which calculates
 *    the power of the 2400 Hz preamble tone.
 *  - Each symbol is estimated from 17 samples (linear, cubic, signed square and
 *    fifth power), the 24 previous decisions and a bias. The coefficients are
 *    fitted by linear regression (closed-form least squares).
 *  - Each decoded LICH yields the known symbols of its frame, which are used
 *    for adapting and learning the model during reception.
 *  - A receiver started after the first frame can enter late by searching for
 *    the STREAM_SYNC word and confirming candidates over preceding frames.
 */
public final class M17Receiver {

    /**
     * Stream sync word as 8 symbol levels; passed as known decisions by frame, syncScore, frameAt
     * and the late-entry confirmation.
     */
    private static final int[] STREAM_SYNC;

    static {
        STREAM_SYNC = new int[8];
        // Each pass takes two bits of the 16-bit word, most significant pair first (i = 0 reads
        // bits 15 and 14), and maps them to a level through SYMBOL_MAP.
        for (int i = 0; i < 8; i++)
            STREAM_SYNC[i] = M17.SYMBOL_MAP[(M17.SYNC_STR >> (14 - 2 * i)) & 0x3];
    }

    // fixed parameters of the model
    public static final int GROUPS = 4;

    /// Number of past symbol decisions fed back into the model.
    public static final int FB = 24;

    /// Symbols used to prime the decision history.
    static final int PRIME = 32;

    /**
     * Samples per symbol at 48 kHz, so symbols come at 4800 per second and a 192-symbol frame
     * spans 1920 ring samples.
     */
    static final int SPS48 = 10;

    /**
     * Length of a sync word in symbols; the frame checks count matches over these first L symbols.
     */
    public static final int L = 8;
    static final int HALF = 16;

    /// Number of features: 17 samples in four nonlinear forms, FB past
    /// symbols and a bias.
    public static final int NCOEF = 4 * 17 + FB + 1;

    static final int CLOCK_LEAD = 2400;
    static final int LATE_EVERY = 1;

    /**
     * 193 taps: a sinc with zeros every 6 taps from the centre at index 96, shaped by a Blackman
     * window whose centre weight 0.42 + 0.5 + 0.08 is exactly 1.
     */
    private static final float[] INTERP = new float[6 * 32 + 1];

    static {
        int half = INTERP.length / 2;
        for (int i = 0; i < INTERP.length; i++) {
            // t counts 8 kHz input samples, so the sinc crosses zero at every whole input sample
            // other than the centre.
            double t = (i - half) / 6.0;
            double sinc = t == 0 ? 1 : Math.sin(Math.PI * t) / (Math.PI * t);
            INTERP[i] = (float) (sinc * (0.42 + 0.5 * Math.cos(Math.PI * (i - half) / (half + 1))
                    + 0.08 * Math.cos(2 * Math.PI * (i - half) / (half + 1))));
        }
    }

    /// Gain factors tried by the late entry search.
    static final float[] LATE_K = {0.25f, 0.32f, 0.40f, 0.50f, 0.63f, 0.80f, 1.00f};

    /**
     * 384000 samples hold 8 seconds of 48 kHz audio; sampleAt reads only positions still inside
     * it, which bounds how far back late entry and calibration can reach.
     */
    private static final int RING = 384000;
    private final float[] ring48 = new float[RING];

    /// 8 kHz input history for the 6-fold interpolation to 48 kHz.
    private final float[] history8 = new float[33];
    /**
     * Total 8 kHz samples taken in; to48 maps such counts to 48 kHz positions.
     */
    private long count8;
    /**
     * Total 48 kHz samples written; positions everywhere are absolute counts, and the ring slot is
     * count48 % RING.
     */
    private long count48;
    /**
     * Goertzel window of 160 input samples (20 ms); preamble keeps its newer half after each
     * evaluation.
     */
    private final float[] win = new float[160];
    private int winFill;
    /**
     * Consecutive windows whose tone ratio exceeded 0.6; the first weak window clears it.
     */
    private int strong;
    /**
     * 48 kHz span of the detected preamble, from its first to its last strong window; -1 while
     * none is seen.
     */
    private long preStart48 = -1;
    private long preEnd48 = -1;
    /**
     * Gain factor of the last accepted late entry; -1 until then, which makes lateEntry try the
     * whole LATE_K list.
     */
    private float lateK = -1;
    /**
     * count48 at the last late-entry attempt, spacing attempts one frame apart.
     */
    private long lastLate48;
    /**
     * Lowest position late entry may search; raised to next48 by each reset so audio already
     * received is not entered again.
     */
    private long lateFloor48;
    /**
     * True after a late entry until a frame's LICH confirms it; meanwhile frames are held instead
     * of reported and the loss limit is 2.
     */
    private boolean latePending;
    /**
     * Frames decoded while latePending, with their quality at the same index of heldQuality; both
     * are flushed to the listener on confirmation or dropped by reset.
     */
    private final List<M17.Stream> heldFrames = new ArrayList<>();
    private final List<Float> heldQuality = new ArrayList<>();
    /**
     * Frame count at which an unconfirmed late entry gives up.
     */
    private int pendingLimit;
    /**
     * Set by late entry; enables the per-frame gain correction in frame().
     */
    private boolean lateCall;
    private State state = State.IDLE;
    /**
     * Start of the next frame to track; trackFrame sets it one frame after the chosen timing.
     */
    private long next48;
    /**
     * Level that every sample is divided by in features(), putting audio on the scale the
     * coefficients were fitted at.
     */
    private float gain = 1f;
    /**
     * Frames accepted, frames with a usable LICH, and consecutive lost frames of the current
     * transmission.
     */
    private int frames, good, lost;
    /**
     * Start picked by the last trackFrame, reused for re-decoding, adaptation and learning of that
     * frame.
     */
    private long chosen;
    /**
     * Step size of the NLMS update in adapt(); 0 or less turns adaptation off. Volatile, so a
     * write from another thread is seen by the thread calling feed.
     */
    public volatile float adaptRate = 0f;

    /**
     * Decision history carried from frame to frame; index 0 is the most recent symbol, matching
     * feature slot 68.
     */
    private final float[] past = new float[FB];

    // lich data
    private final byte[][] lichChunks = new byte[6][];
    private boolean lsfFromLichSent;
    private float[] frameFeat;
    /**
     * 15-bit number of the last accepted frame, -1 when none is known.
     */
    private int lastFn = -1;
    /**
     * History rebuilt from the last 24 symbols of an LSF found by lsfAt, copied into past when
     * late entry starts at that LSF.
     */
    private final float[] lsfTail = new float[FB];
    private M17.Lsf lsf;
    private List<M17.Packet> packets;
    /**
     * Sums of x·xᵀ (upper triangle only) and x·symbol over confirmed frames; null until the first
     * acquisition or late entry creates them.
     */
    private double[][] learnA;
    private double[] learnB;
    private int learnFrames, learnSymbols;
    // Model coefficients; the last one weights the constant bias feature.
    private final float[] coef;
    /**
     * Shared scratch written by features() and read by out(), adapt(), learn() and
     * fitCoefficients; it must be read before the next features() call.
     */
    private final float[] featureVector = new float[NCOEF];
    private final Listener listener;

    /**
     * Output of the receiver
     * The reporter which defines the application interface to the receiver.
     */
    public interface Listener {
        // Reported when a lsf is received.
        void started(M17.Lsf lsf);

        // The LSF assembled from the LICH when all six chunks are received.
        void lsfFromLich(M17.Lsf lsf);

        // Stream frames with the according reliability, while 1.0 means sure.
        void frame(M17.Stream frame, float quality);

        // Reassembled packet, this is not used during streams.
        default void packet(M17.Lsf lsf, byte[] data) {
        }

        // End of a transmission with the frames received, the good ones and the reason.
        void ended(int frames, int good, String reason);

        // Reported when a packet could not be reassembled.
        default void framesLost() {
        }
    }

    /**
     * The table is copied, so adapt() changes only this receiver's coefficients; listener
     * callbacks run synchronously inside feed().
     */
    public M17Receiver(float[] coefficients, Listener listener) {
        if (coefficients.length != NCOEF)
            throw new IllegalArgumentException("coefficients: " + coefficients.length);
        coef = coefficients.clone();
        this.listener = listener;
    }

    /**
     * Returns a copy that includes any changes made by adapt().
     */
    public float[] coefficients() {
        return coef.clone();
    }

    public boolean receiving() {
        return state != State.IDLE;
    }

    /**
     * Feeding the incoming bytes to be processed.
     * This method is responsible for converting the signed 16-bit bytes to shorts,
     * the general representation of the signal over the demodulator chain.
     *
     * @param bytes is the bytes received
     * @param count is the amount of bytes to feed into the receiver
     */
    public void feed(byte[] bytes, int count) {
        // Little-endian pairs: the low byte is masked unsigned and the high byte sign-extended by
        // the shift, so 0x34,0x12 gives 0x1234 and 0x00,0x80 gives -32768; an odd trailing byte is
        // ignored.
        for (int i = 0; i + 1 < count; i += 2)
            push((short) ((bytes[i] & 0xff) | (bytes[i + 1] << 8)));
    }

    /**
     * Feeding the short shifted samples to the demodulator
     *
     * @param samples the samples that are to be processed
     * @param count   the number of valid samples in the buffer.
     */
    public void feed(short[] samples, int count) {
        for (int i = 0; i < count; i++)
            push(samples[i]);
    }

    /**
     * The 6-fold FIR interpolation from the 8kHz audio signal by phase table.
     */
    private void interpolate(float sample) {
        // Shift the 33-sample history one step towards index 0, dropping the oldest sample.
        System.arraycopy(history8, 1, history8, 0, history8.length - 1);

        /// The last sample is the most recent one, 0 is the oldest.
        history8[history8.length - 1] = sample;
        count8++;

        /// 6 output phases per input sample
        for (int phase = 0; phase < 6; phase++) {
            float out = 0;
            // Tap t = 6k + phase selects one of six polyphase sub-filters; t stops at 192, so the
            // oldest sample reaches phase 0 only. For phase 0 every tap falls on a sinc zero
            // except k = 16, whose weight is 1, so that output equals the input from 16 samples
            // ago; this 96-sample delay is the 16 * 6 in to48.
            for (int k = 0; k < history8.length; k++) {
                int t = k * 6 + phase;
                if (t < INTERP.length)
                    out += history8[history8.length - 1 - k] * INTERP[INTERP.length - 1 - t];
            }
            // Stored under absolute position count48 for sampleAt to read back.
            ring48[(int) (count48 % RING)] = out;
            count48++;
        }
    }

    /**
     * Per input sample: upsample, update the tone detector, then run whichever state step now has
     * enough audio buffered.
     */
    private void push(float sample) {
        interpolate(sample);
        preamble(sample);
        // Waits 330 symbols past the preamble end so that even the latest sync candidate (124
        // symbols after) has its 192-symbol LSF, the ±2-sample sweep and the 40-sample feature
        // reach in the buffer.
        if (state == State.ACQUIRE
                && count48 > preEnd48 + (320 + 4 + 6) * (long) SPS48)
            acquire();

        // Periodically try a late entry while idle
        if (state == State.IDLE && count48 - lastLate48 >= 192L * SPS48 * LATE_EVERY) {
            // 192 * SPS48 * LATE_EVERY is one frame, 1920 samples.
            lastLate48 = count48;
            lateEntry();
        }
        // A frame is processed once 202 symbols past its start are buffered; the loop drains
        // several frames at once when next48 lags behind, as after a late entry that restarts on
        // older audio.
        while (state == State.STREAM && count48 > next48 + (192 + 4 + 6) * (long) SPS48)
            frame();
        while (state == State.PACKET && count48 > next48 + (192 + 4 + 6) * (long) SPS48)
            packetFrame();
    }

    /**
     * Fetch and take out sample from the ring history buffer
     */
    private float sampleAt(long t) {
        // Positions not yet written, negative ones, and ones a ring length or more behind count48
        // read as 0, so features near the edges see silence instead of stale data.
        return t < 0 || t >= count48 || count48 - t >= RING ? 0f : ring48[(int) (t % RING)];
    }

    /**
     * Detects the preamble sequence at 2400 Hz carrier frequency with Goertzel.
     * <p>
     * The preamble is a synchronous sequence of +- 3.0 gaussian shaped pulses.
     */
    private void preamble(float sample) {
        // Goertzel over 160-sample windows of the 8 kHz input
        win[winFill++] = sample;
        if (winFill < win.length)
            return;

        // 0.6 pi rad/sample corresponds to a 2400 Hz frequency (fs = 8000).
        double k = 2 * Math.cos(1.8849555921538759);
        // power sums the window energy alongside the Goertzel recursion.
        double s1 = 0, s2 = 0, power = 0;
        for (float x : win) {
            double cur = x + k * s1 - s2;
            power += x * x;
            s2 = s1;
            s1 = cur;
        }
        // Tone power over total energy: |X|² = s1² + s2² − k·s1·s2, and 2|X|²/(N·Σx²) is about 1
        // for a pure 2400 Hz tone (exactly 48 cycles in 160 samples) and small for broadband
        // noise; silence gives 0 instead of dividing by zero.
        double tone = power > 1e-9 ? (s1 * s1 + s2 * s2 - k * s1 * s2) * 2.0 / (win.length * power) : 0;

        /// Keep the last 80 samples as a sliding window (50% overlap).
        System.arraycopy(win, 80, win, 0, 80);
        winFill = 80;

        // end48 marks the point 40 input samples before the window end, the middle of its newer
        // half; the first strong window's start is put 80 samples back.
        long end48 = to48(count8 - 40);
        if (tone > 0.6) {
            // strong++ == 0 holds only on the first strong window of a run, which fixes the
            // preamble start.
            if (strong++ == 0)
                preStart48 = to48(count8 - 80);
            preEnd48 = end48;
        } else if (strong > 0) {
            // Two or more strong windows (at least 240 samples, 30 ms, with the overlap) followed
            // by a weak one move an idle receiver to ACQUIRE; a single strong window is ignored.
            if (strong >= 2 && state == State.IDLE)
                state = State.ACQUIRE;
            strong = 0;
        }
    }

    /**
     * Builds the feature vector at position: 17 samples 5 apart in four
     * nonlinear forms, the FB previous decisions and a bias.
     */
    private void features(long position, float[] history) {
        // Taps are 5 samples, half a symbol, apart and reach ±40 samples (±4 symbols) around
        // position.
        int k = 0;
        for (int i = -8; i <= 8; i++) {
            // The nonlinear forms grow fast with level (the fifth power scales as gain⁵), so a
            // wrong gain distorts them far more than the linear taps.
            float s = sampleAt(position + i * 5L) / gain;
            featureVector[k] = s;
            featureVector[k + 17] = s * s * s;
            featureVector[k + 34] = Math.abs(s) * s;
            featureVector[k + 51] = s * s * s * s * s;
            k++;
        }
        // History fills slots 68-91, most recent decision first.
        System.arraycopy(history, 0, featureVector, 4 * 17, FB);
        featureVector[NCOEF - 1] = 1f;
    }

    /**
     * Model output: dot product of coef with the current featureVector, later sliced to −3, −1, 1
     * or 3.
     */
    private float out() {
        float sum = 0;
        for (int i = 0; i < NCOEF; i++)
            sum += coef[i] * featureVector[i];
        return sum;
    }

    /**
     * Runs the model for n symbols starting at this position,
     * while the state holds the last FB previous symbols.
     */
    private float run(long start, int n, float[] history, float[] out, int offset) {
        return run(start, n, history, out, offset, null);
    }

    /**
     * Each symbol's features hold the decisions for the previous ones, so symbols run in order and
     * history is updated in place; the caller's array ends with the last FB decisions.
     */
    private float run(long start, int n, float[] history, float[] out, int offset, int[] knownDecisions) {
        float error = 0;
        for (int i = 0; i < n; i++) {
            features(start + i * (long) SPS48, history);
            float score = out();
            float slice = slice(score);
            if (out != null)
                out[offset + i] = score;
            // Error is taken against the sliced level even where a known symbol replaces it, so it
            // measures how cleanly scores land on the levels.
            error += (score - slice) * (score - slice);

            // Insert the new decision
            System.arraycopy(history, 0, history, 1, FB - 1);
            // A nonzero known symbol replaces the decision only in the history, keeping a wrong
            // slice out of the next 24 feature vectors; the scores written to out are unaffected.
            if (knownDecisions != null && i < knownDecisions.length && knownDecisions[i] != 0)
                slice = knownDecisions[i];
            history[0] = slice;
        }
        return error;
    }

    /**
     * Searches for the LSF sync word after the received preamble to acquire
     * the signal.
     */
    private void acquire() {
        // Level is measured inside the preamble only, leaving out its first 12 and last 24 symbols
        // of the detected span.
        long zero = preStart48 + 12 * (long) SPS48;
        double energy = 0;
        int count = 0;
        for (long t = zero; t < preEnd48 - 24 * (long) SPS48; t++, count++) {
            float x = sampleAt(t);
            energy += x * x;
        }

        /// Get the running average (RMS) for gain adjustment.
        gain = (float) Math.sqrt(energy / Math.max(1, count));
        // Below 1e-3 in 16-bit sample units the input counts as silence.
        if (gain < 1e-3f) {
            reset("no level");
            return;
        }

        // Expected LSF sync symbols.
        int[] expected = new int[8];
        // Same bit-pair unpacking as STREAM_SYNC, applied to the LSF sync word.
        for (int i = 0; i < 8; i++)
            expected[i] = M17.SYMBOL_MAP[(M17.SYNC_LSF >> (14 - 2 * i)) & 3];

        float[] history = new float[FB];
        float[] output = new float[8];

        // Find the best alignment of the LSF sync word.
        long bestStart = -1;
        float bestScore = Float.MAX_VALUE;

        // Searching for the start of the sync sequence from 60 symbols before
        // to 124 symbols after the end of the preamble.
        for (long start = preEnd48 - SEARCH * (long) SPS48;
             start <= preEnd48 + SEARCH_AFTER * (long) SPS48;
             start++) {
            // Each candidate restarts with the preamble's alternating −3/+3 history; run mutates
            // the array, so it is refilled every time.
            for (int i = 0; i < FB; i++)
                history[i] = i % 2 == 0 ? -3 : 3;
            float error = run(start, 8, history, output, 0);
            int misses = 0;
            for (int i = 0; i < 8; i++)
                if (slice(output[i]) != expected[i])
                    misses++;
            // Each missed sync symbol costs 100, so the miss count dominates the ranking and the
            // squared error mainly orders candidates with equal misses.
            float score = misses * 100 + error;
            if (score < bestScore) {
                bestScore = score;
                bestStart = start;
            }
        }

        // At most one sync symbol may be wrong
        if (bestStart < 0 || bestScore >= 200) {
            // Reached when no start scored below 200; reset forgets the preamble span, so a new
            // preamble must be detected.
            reset("no LSF sync after the preamble");
            return;
        }

        // Track the LSF, with the preamble's alternating symbols as history.
        for (int i = 0; i < FB; i++)
            past[i] = i % 2 == 0 ? -3 : 3;
        float[] lsfSymbols = new float[192];
        // trackFrame leaves past holding the LSF's last decisions and sets next48 to the first
        // following frame.
        trackFrame(bestStart, lsfSymbols);
        lsf = M17.decodeLsf(lsfSymbols, L);

        lastFn = -1;
        frames = 0;
        good = 0;
        lost = 0;
        // Per-transmission state is cleared only after the LSF is tracked; learning sums start
        // fresh for every transmission and stay readable after it ends.
        java.util.Arrays.fill(lichChunks, null);
        lsfFromLichSent = false;

        learnA = new double[NCOEF][NCOEF];
        learnB = new double[NCOEF];
        learnFrames = 0;
        learnSymbols = 0;
        listener.started(lsf);
        // A CRC-valid LSF that is not a stream selects packet mode; a failed CRC falls back to
        // stream mode, whose frames carry their own sync and LICH.
        state = (lsf != null && lsf.crcOk && !lsf.stream()) ? State.PACKET : State.STREAM;
        if (state == State.PACKET)
            packets = new ArrayList<>();
    }

    /**
     * Model inference for one frame anchored at start.
     * <p>
     * Sweeps timing offsets of ±2 samples and keeps the one with the least
     * decision error, which tracks clock drift.
     *
     * @return mean squared deviation from the decided levels per symbol.
     */
    private float trackFrame(long start, float[] output) {
        return trackFrame(start, output, null);
    }

    private float trackFrame(long start, float[] output, int[] knownDecisions) {
        long bestStart = start;
        float bestError = Float.MAX_VALUE;
        float[] bestOutput = null, bestPast = null;

        // Sweep timing phase offsets ±2 samples to track clock drift.
        for (long s = start - 2; s <= start + 2; s++) {
            // Each offset starts from its own copy of past, so only the winning offset's history
            // is kept.
            float[] p = past.clone();
            float[] out = new float[192];
            float error = run(s, 192, p, out, 0, knownDecisions);

            if (error < bestError) {
                bestError = error;
                bestStart = s;
                bestOutput = out;
                bestPast = p;
            }
        }
        // Only the winning offset's scores and history are copied out.
        System.arraycopy(bestOutput, 0, output, 0, 192);
        System.arraycopy(bestPast, 0, past, 0, FB);

        chosen = bestStart;
        // The next frame is expected one frame after the chosen start, so each frame may slip up
        // to 2 samples; 2 in 1920 is about 1000 ppm of clock drift.
        next48 = bestStart + 192L * SPS48;
        // Per-symbol mean, which frame() turns into quality.
        return bestError / 192f;
    }

    /**
     * Decoding of stream frames.
     * <p>
     * The sync and EOT are decided from fixed expected symbols, the frame number
     * is checked against the previous one, the frame is re-decoded with the
     * symbols rebuilt from its LICH, and confirmed frames adapt the model.
     */
    private void frame() {
        long start = next48;
        // History before this frame, kept so re-decoding, adaptation and learning can replay the
        // frame from its start.
        float[] preTrain = past.clone();
        float[] symbols = new float[192];

        // With STREAM_SYNC as known decisions, the first 8 history entries are the sync symbols
        // even where some were sliced wrong.
        float trackingError = trackFrame(start, symbols, STREAM_SYNC);
        int syncRun = 0, eotRun = 0;
        for (int i = 0; i < L; i++) {
            int hard = (int) slice(symbols[i]);
            // Sliced scores are counted against both the sync word and the EOT pattern.
            if (hard == M17.SYMBOL_MAP[(M17.SYNC_STR >> (14 - 2 * i)) & 3]) syncRun++;
            if (hard == M17.EOT_SYMBOLS[i]) eotRun++;
        }
        // Seven or more of 8 symbols matching EOT, and more than matched the sync, ends the
        // transmission.
        if (eotRun >= L - 1 && eotRun > syncRun && latePending) {
            reset("late entry: end");
            return;
        }
        if (eotRun >= L - 1 && eotRun > syncRun) {
            end("end of transmission");
            return;
        }

        M17.Stream stream = M17.decodeStream(symbols, L);
        // Frame numbers have 15 bits, so after 0x7fff the expected number wraps to 0.
        int expectedFn = lastFn >= 0 ? (lastFn + 1) & 0x7fff : -1;
        // At most two of the 8 sync symbols may be wrong.
        boolean syncOk = syncRun >= L - 2;
        // Without a sync match, a frame is still accepted outside late entry when a previous
        // number exists, the decoded number follows it, and the decoder metric is below −180.
        boolean fnOk = syncOk || (!latePending && expectedFn >= 0
                && ((stream.fn & 0x7fff) == expectedFn || (stream.fn & 0x7fff) == 0x7ffc && expectedFn < 0x7ffc)
                && stream.metric < -180);
        if (!fnOk) {
            // A lost frame still advances the expected number; next48 has already moved one frame
            // on, so tracking goes on from the predicted position.
            if (expectedFn >= 0) lastFn = expectedFn;
            // Six lost frames in a row end a transmission; during late entry two reset it without
            // calling ended.
            if (++lost >= (latePending ? 2 : MAX_LOST))
                if (latePending) reset("late entry: no frames");
                else end("signal lost");
            return;
        }
        lost = 0;
        frames++;

        // Confidence concept for the decided soft-values relative to 4FSK level.
        float quality = Math.max(0, Math.min(1, 1 - trackingError / 0.5f));

        // Iterative decision with the decoded LICH
        boolean lichOk = stream.lich != null && stream.lichErrors <= 2 && stream.metric < -150;
        // All 192 expected levels are rebuilt from the LICH, frame number and payload, and used
        // below as known decisions.
        int[] expected = stream.lich != null ? M17.streamSymbolsFromLich(stream.lich, stream.fn, stream.payload) : null;
        // Up to two re-runs from the pre-frame history with those symbols fed back; a re-run is
        // kept only if the decoder metric drops, and the loop stops once the LICH is good.
        for (int iteration = 0; iteration < 2 && !lichOk && expected != null; iteration++) {
            float[] redone = preTrain.clone();
            float[] redoneSymbols = new float[192];
            run(chosen, 192, redone, redoneSymbols, 0, expected);
            M17.Stream second = M17.decodeStream(redoneSymbols, L);
            if (second.metric >= stream.metric) break;
            stream = second;
            symbols = redoneSymbols;
            lichOk = stream.lich != null && stream.lichErrors <= 2 && stream.metric < -150;
            expected = stream.lich != null ? M17.streamSymbolsFromLich(stream.lich, stream.fn, stream.payload) : null;
        }

        // 999 marks a missing expected sequence, leaving hardOk to lichOk alone.
        int mismatches = 999;
        if (expected != null) {
            mismatches = 0;
            // The 184 symbols after the sync are compared; 24 or fewer mismatches make the frame
            // hard-confirmed.
            for (int i = L * 1; i < 192; i++)
                if (slice(symbols[i]) != expected[i]) mismatches++;
        }

        boolean hardOk = lichOk || mismatches <= MAX_REENCODED_MISSES;
        int ref = expectedFn;
        // frames already counts this frame, so an unconfirmed entry is dropped once pendingLimit
        // frames have passed without a good LICH.
        if (latePending) {
            // Hold frames until a LICH confirms the late entry
            if (!lichOk) {
                // Zeroed history runs the next frame without decision feedback instead of with
                // unconfirmed decisions.
                java.util.Arrays.fill(past, 0f);
                if (frames >= pendingLimit) reset("late entry: not confirmed");
                else {
                    heldFrames.add(stream);
                    heldQuality.add(quality);
                }
                return;
            }
            latePending = false;
            // Listeners get started with an empty LSF marked invalid, then the held frames in
            // order, and after that this frame.
            listener.started(new M17.Lsf(new byte[30], false));
            for (int i = 0; i < heldFrames.size(); i++)
                listener.frame(heldFrames.get(i), heldQuality.get(i));
            heldFrames.clear();
            heldQuality.clear();
        }
        if (lichOk) {
            good++;
            // Adaptation and LICH collection use only frames with a good LICH.
            adapt(chosen, preTrain, stream);
            collectLich(stream);
        }
        if (hardOk && expected != null && expected.length == 192) {
            // Learning also needs the hard check, so the normal equations see only frames whose
            // known symbols fit the audio.
            if (lichOk) learn(chosen, preTrain, expected);

            // Seed the decision history with the known symbols
            for (int i = 0; i < FB; i++) past[i] = expected[expected.length - 1 - i];
            if (lateCall) {
                // t is the least-squares scale of the soft scores against the expected levels; t
                // above 1 means scores run large, and raising gain by √t shrinks the samples fed
                // to the model, e.g. t = 1.21 raises gain by 10 %. t outside 0.5-2 is ignored.
                double a = 0, b = 0;
                for (int i = L * 1; i < expected.length; i++) {
                    a += symbols[i] * expected[i];
                    b += expected[i] * expected[i];
                }
                double t = b > 0 ? a / b : 1;
                if (t > 0.5 && t < 2) gain *= (float) Math.sqrt(t);
            }
        } else {
            // Without confirmation the next frame starts with no decision feedback.
            java.util.Arrays.fill(past, 0f);
        }
        // A confirmed frame, or any frame when no number was expected, sets the frame number;
        // otherwise the expected one is kept, so a misdecoded number does not break the chain.
        if (hardOk || expectedFn < 0) ref = stream.fn & 0x7fff;
        lastFn = ref;
        listener.frame(stream, quality);
        // A frame marked last ends the transmission only when hard-confirmed.
        if (stream.last() && hardOk) end("last frame");
    }

    /**
     * Packet frames are tracked without known decisions and accepted on their own sync word,
     * unpacked the same way as STREAM_SYNC.
     */
    private void packetFrame() {
        long start = next48;
        float[] symbols = new float[192];
        trackFrame(start, symbols);
        int syncRun = 0, eotRun = 0;
        for (int i = 0; i < L; i++) {
            int sym = (int) slice(symbols[i]);
            if (sym == M17.SYMBOL_MAP[(M17.SYNC_PKT >> (14 - 2 * i)) & 3]) syncRun++;
            if (sym == M17.EOT_SYMBOLS[i]) eotRun++;
        }
        if (eotRun >= L - 1 && eotRun > syncRun) {
            end("end of transmission");
            return;
        }
        // More than two sync misses loses the frame; two losses in a row end the packet.
        if (syncRun < L - 2) {
            if (++lost >= 2) end("signal lost");
            return;
        }
        lost = 0;
        frames++;

        M17.Packet decoded = M17.decodePacket(symbols, L);
        // packets is created in acquire when PACKET mode is chosen.
        if (packets != null) packets.add(decoded);
        if (decoded.eof) {
            // A null result from assemble means the collected frames did not form a packet and is
            // reported as framesLost.
            byte[] data = M17.assemble(packets);
            if (data != null) listener.packet(lsf, data);
            else listener.framesLost();
            end("last frame");
        }
    }

    /**
     * LMS adaptation toward the known full symbol sequence.
     */
    private void adapt(long start, float[] preTrain, M17.Stream stream) {
        // Normalised LMS: each symbol moves coef along its feature vector by adaptRate·err/‖x‖²,
        // the 1e-3 keeping silent audio from dividing by zero; the history gets the expected
        // symbols, not decisions.
        if (adaptRate <= 0) return;
        int[] expected = M17.streamSymbolsFromLich(stream.lich, stream.fn, stream.payload);
        // Starting from the pre-frame history reproduces the feature vectors the frame was decoded
        // with.
        float[] h = preTrain.clone();
        for (int i = 0; i < 192; i++) {
            features(start + i * (long) SPS48, h);
            float y = out();
            float err = expected[i] - y;
            float fe = 1e-3f;
            for (float v : featureVector) fe += v * v;
            float step = adaptRate * err / fe;
            for (int j = 0; j < NCOEF; j++) coef[j] += step * featureVector[j];
            System.arraycopy(h, 0, h, 1, FB - 1);
            h[0] = expected[i];
        }
    }

    /**
     * Collects the LICH chunks and assembles the LSF once all six are present.
     */
    private void collectLich(M17.Stream stream) {
        int chunk = stream.lichCount();
        // Chunk indices outside 0-5 are ignored.
        if (chunk < 0 || chunk > 5) return;
        lichChunks[chunk] = java.util.Arrays.copyOf(stream.lich, 5);
        // Chunks are still stored once an LSF is known, but assembly is skipped after one was sent
        // or when the preamble LSF had a good CRC.
        if (lsfFromLichSent || (lsf != null && lsf.crcOk)) return;
        for (byte[] c : lichChunks) if (c == null) return;
        byte[] raw = new byte[30];
        for (int i = 0; i < 6; i++) System.arraycopy(lichChunks[i], 0, raw, i * 5, 5);
        // CRC over the first 28 bytes must equal the last two bytes read big-endian.
        boolean ok = M17.crc16(raw, 28) == (((raw[28] & 0xff) << 8) | (raw[29] & 0xff));
        M17.Lsf assembled = new M17.Lsf(raw, ok);
        // A failed CRC leaves the chunks stored; a later frame replacing one of them triggers
        // another attempt.
        if (ok) {
            lsfFromLichSent = true;
            lsf = assembled;
            listener.lsfFromLich(assembled);
        }
    }

    private void end(String reason) {
        // Listeners are told before reset, while frames and good still hold this transmission's
        // totals.
        listener.ended(frames, good, reason);
        reset(null);
    }

    /**
     * Returns to IDLE and forgets the preamble but keeps gain, lateK, the coefficients and the
     * learning sums; lateFloor48 rises to next48, so late entry never searches audio before the
     * frame that would have come next.
     */
    private void reset(String reason) {
        heldFrames.clear();
        heldQuality.clear();
        state = State.IDLE;
        strong = 0;
        preEnd48 = preStart48 = -1;
        latePending = false;
        lateCall = false;
        lateFloor48 = Math.max(lateFloor48, next48);
    }

    /**
     * Normalized correlation of the linear sample taps' output against the
     * expected symbols.
     */
    private float linCorr(long start, int[] expected) {
        // Uses only the 17 linear taps on raw samples; a/√b does not change with input level, so
        // candidates can be ranked before gain is known.
        double a = 0, b = 0;
        for (int i = 0; i < L; i++) {
            long position = start + i * (long) SPS48;
            double y = 0;
            for (int k = -8; k <= 8; k++) y += coef[k + 8] * sampleAt(position + k * 5L);
            a += expected[i] * y;
            b += y * y;
        }
        // Dividing by √(L·5), the norm of L symbols at the four levels' mean square (1 + 9)/2 = 5,
        // makes an output proportional to the expected symbols score near 1.
        return b > 0 ? (float) (a / Math.sqrt(b * L * 5)) : 0;
    }

    /**
     * Scores the 8 sync symbols at start, retrying with a primed history when a
     * symbol misses.
     */
    private float syncScore(long start, int[] expected) {
        // Empty history first; only when a symbol missed (score 100 or more) is the costlier
        // primed history also tried, keeping the lower score.
        float score = syncScore(start, expected, new float[FB]);
        if (score >= 100) score = Math.min(score, syncScore(start, expected, primed(start)));
        return score;
    }

    /**
     * Same 100-per-miss scoring as acquire, with the expected symbols also fed back as known
     * decisions.
     */
    private float syncScore(long start, int[] expected, float[] history) {
        float[] out = new float[8];
        float error = run(start, 8, history, out, 0, expected);
        int misses = 0;
        for (int i = 0; i < 8; i++)
            if (slice(out[i]) != expected[i]) misses++;
        return misses * 100 + error;
    }

    /**
     * Late entry for the signal while the receiver was enabled after the first
     * frame of the transmission. Searches recent audio for the stream sync word,
     * explores the starting offset and receiver gain, confirms candidates by
     * their LICH and the chain of preceding frames, and looks for the LSF at the
     * start of that chain.
     */
    private void lateEntry() {
        // The newest start considered lies 2100 samples (210 symbols) back, leaving room for a
        // whole frame, the next 8 sync symbols and the 40-sample feature reach.
        long windowEnd = count48 - 2100;
        // Skip audio before the end of the last reception
        long windowStart = Math.max(windowEnd - 192L * SPS48, lateFloor48);
        // Nothing to search once lateFloor48 has passed the window.
        if (windowEnd <= windowStart) return;
        // The window plus 4 symbols of margin must lie inside the ring.
        if (windowStart - 4L * SPS48 < 0 || count48 - windowStart + 4L * SPS48 >= RING) return;
        double meter = 0;
        int count = 0;
        // RMS over the window plus one frame, every third sample; below 1.0 in 16-bit units counts
        // as no signal.
        for (long t = windowStart; t < windowEnd + 192L * SPS48; t += 3) {
            float x = sampleAt(t);
            meter += x * x;
            count++;
        }
        float rms = (float) Math.sqrt(meter / Math.max(1, count));
        if (rms < 1.0f) return;
        int[] sync = STREAM_SYNC;

        // Keep the 16 best linear correlations with the sync word
        long[] bestPos = new long[16];
        float[] bestCorr = new float[16];
        java.util.Arrays.fill(bestCorr, -1);
        // Every fourth sample is a candidate; it replaces the lowest of the 16 kept correlations
        // when higher, and the initial -1 entries let the first candidates fill all slots.
        for (long s = windowStart; s < windowEnd; s += 4) {
            float corr = linCorr(s, sync);
            int slot = 0;
            for (int i = 1; i < bestCorr.length; i++) if (bestCorr[i] < bestCorr[slot]) slot = i;
            if (corr > bestCorr[slot]) {
                bestCorr[slot] = corr;
                bestPos[slot] = s;
            }
        }

        // Receiver-gain candidates
        float[] kList = lateK > 0 ? new float[]{lateK / 1.26f, lateK, lateK * 1.26f} : LATE_K;
        long[] shortStart = new long[8];
        float[] shortK = new float[8];
        float[] shortScore = new float[8];
        java.util.Arrays.fill(shortScore, Float.MAX_VALUE);
        for (float k : kList) {
            // gain is set as a side effect because syncScore reads it through features().
            gain = rms * k;
            for (int i = 0; i < bestPos.length; i++) {
                if (bestCorr[i] < 0) continue;
                long s = bestPos[i];
                float score = syncScore(s, sync);
                // Three or more misses drop the candidate; the rest enter the 8-slot shortlist
                // with the factor they scored at.
                if (score >= 300) continue;
                shortlist(shortStart, shortK, shortScore, s, k, score);
            }
        }

        for (int c = 0; c < 8; c++) {
            if (shortScore[c] == Float.MAX_VALUE) continue;
            // Each shortlisted start is refined over ±2 samples at its own gain.
            gain = rms * shortK[c];
            long s = shortStart[c];
            float score = shortScore[c];
            long refined = s;
            for (long q = s - 2; q <= s + 2; q++) {
                if (q == s) continue;
                float sc = syncScore(q, sync);
                if (sc < score) {
                    score = sc;
                    refined = q;
                }
            }
            shortStart[c] = refined;
            shortScore[c] = score;
        }
        Integer[] order = new Integer[8];
        for (int i = 0; i < 8; i++) order[i] = i;
        // Slots are sorted by score, empty ones (MAX_VALUE) last.
        java.util.Arrays.sort(order, (a, b) -> Float.compare(shortScore[a], shortScore[b]));

        // Confirm each shortlisted candidate at three gains around its own, keeping the best metric.
        float[] frameSymbols = new float[192];
        Integer[] pick = new Integer[8];
        int pickCount = 0;
        // Starts with at most one miss are picked in score order, skipping any within 2 samples of
        // a better-ranked start.
        for (int o = 0; o < order.length; o++) {
            int r = order[o];
            float sc = shortScore[r];
            if (sc == Float.MAX_VALUE) break;
            if (sc >= 200) break;
            boolean duplicate = false;
            for (int p = 0; p < o; p++)
                if (Math.abs(shortStart[order[p]] - shortStart[r]) <= 2) duplicate = true;
            if (duplicate) continue;
            pick[pickCount++] = r;
        }
        long bestStart = -1;
        float bestGain = 0, bestK = 0, bestScore = Float.MAX_VALUE;
        int bestReference = 0;
        for (int r = 0; r < pickCount; r++) {
            int i = pick[r];
            int meterCount = 0;
            double pickMeter = 0;
            // Level re-measured over up to two frames of written audio from the candidate, so the
            // gain fits that signal rather than the whole window.
            for (long t = shortStart[i]; t < Math.min(shortStart[i] + 2 * 192L * SPS48, count48); t += 3) {
                float v = sampleAt(t);
                pickMeter += v * v;
                meterCount++;
            }
            float pickRms = (float) Math.sqrt(pickMeter / Math.max(1, meterCount));
            float[] candidates = new float[]{shortK[i] / 1.26f, shortK[i], shortK[i] * 1.26f};
            for (float k : candidates) {
                gain = pickRms * k;
                float[] gainInit = new float[FB];
                // Decode the candidate frame from empty history; gainInit then holds the history
                // used to check the following frame's sync.
                run(shortStart[i], 192, gainInit, frameSymbols, 0, sync);
                M17.Stream confirm = M17.decodeStream(frameSymbols, L);
                // Only a LICH with at most 6 errors and a metric below −150 that beats the best so
                // far goes on.
                if (confirm.lich == null || confirm.lichErrors > 6) continue;
                if (confirm.metric >= -150) continue;
                if (confirm.metric >= bestScore) continue;
                // The next frame's first 8 symbols, continuing this frame's history, must match
                // the sync with at most one miss.
                run(shortStart[i] + 192L * SPS48, 8, gainInit, frameSymbols, 0, null);
                int gfnMisses = 0;
                for (int p = 0; p < 8; p++)
                    if (slice(frameSymbols[p]) != sync[p]) gfnMisses++;
                if (gfnMisses > 1) continue;
                int ref = confirm.fn & 0x7fff;
                // Two LICH errors or fewer suffice; otherwise frame ref − 1 must be found one
                // frame earlier, which frame 0 cannot have.
                if (confirm.lichErrors <= 2
                        || (ref != 0 && frameAt(shortStart[i] - 192L * SPS48, ref - 1, frameSymbols) >= 0)) {
                    // Decoded with a clean LICH or with a valid predecessor frame.
                    bestScore = confirm.metric;
                    bestStart = shortStart[i];
                    bestReference = ref;
                    bestGain = pickRms;
                    bestK = k;
                }
            }
        }
        if (bestStart < 0) return;
        // The remembered factor narrows the next late entry's gain search.
        lateK = bestK;
        gain = bestGain * bestK;
        // Walking the backwards chain, receiving valid frames until some fail
        int reference = bestReference - 1;
        long anchor = bestStart;
        M17.Lsf found = null;
        int back = 0;
        for (; back < MAX_BACK; back++) {
            long candidate = anchor - 192L * SPS48;
            // Stop when the earlier frame would lie below lateFloor48 or outside the ring.
            if (candidate - 340 - 40 < Math.max(0, lateFloor48)
                    || count48 - candidate + 340 + 40 >= RING) break;
            if (reference < 0) {
                found = lsfAt(candidate);
                break;
            }
            long earlier = frameAt(candidate, reference, frameSymbols);
            if (earlier < 0) break;
            // anchor moves to the exact start found, so drift is followed frame by frame
            // backwards.
            anchor = earlier;
            reference--;
        }

        // The signal is going to be tracked from its own soft decisions.
        java.util.Arrays.fill(past, 0f);
        // Per-transmission state is cleared as in acquire; with lastFn −1 the first frames are
        // accepted on sync alone.
        lastFn = -1;
        frames = 0;
        good = 0;
        lost = 0;
        java.util.Arrays.fill(lichChunks, null);
        lsfFromLichSent = false;
        lsf = null;
        learnA = new double[NCOEF][NCOEF];
        learnB = new double[NCOEF];
        learnFrames = 0;
        learnSymbols = 0;
        heldFrames.clear();
        heldQuality.clear();
        // Wait up to another 4 frames (plus the back-chain) for the LICH to confirm.
        pendingLimit = (back + 4);
        // Tracking restarts at the earliest frame of the chain; push then processes the buffered
        // frames back to back until next48 catches up with count48.
        next48 = anchor;
        latePending = true;
        lateCall = true;
        state = State.STREAM;
        // An LSF at the head of the chain confirms the entry at once: its last 24 symbols seed the
        // history and started reports it.
        if (found != null) {
            lsf = found;
            latePending = false;
            System.arraycopy(lsfTail, 0, past, 0, FB);
            listener.started(found);
        }
    }

    /**
     * Looks for the stream frame with number fn, searching ±2 samples around
     * anchor.
     * Returns the sample position of the frame's start or -1 if it is not found.
     */
    private long frameAt(long anchor, int fn, float[] scratch) {
        // The 380-sample margin covers primed's 320-sample look-back, the ±2 sweep and the
        // 40-sample feature reach.
        long lowerBound = Math.max(0, lateFloor48);
        if (anchor - 340 - 40 < lowerBound
                || count48 - anchor + 340 + 40 >= RING)
            return -1;
        long found = -1;
        float best = Float.MAX_VALUE;
        for (long s = anchor - 2; s <= anchor + 2; s++) {
            // Each offset is decoded from empty history and from history primed on the preceding
            // audio; the lowest metric with the requested frame number wins.
            for (int variant = 0; variant < 2; variant++) {
                run(s, 192, variant == 0 ? new float[FB] : primed(s), scratch, 0, STREAM_SYNC);
                M17.Stream decoded = M17.decodeStream(scratch, L);
                if ((decoded.fn & 0x7fff) == fn && decoded.metric < best) {
                    best = decoded.metric;
                    found = s;
                }
            }
        }
        return found;
    }

    /**
     * Decision history primed from the PRIME symbols preceding anchor, or empty
     * when that audio is quiet.
     */
    private float[] primed(long anchor) {
        float[] history = new float[FB];
        long from = anchor - PRIME * (long) SPS48;
        double meter = 0;
        int count = 0;
        for (long t = from; t < anchor; t += 3) {
            float x = sampleAt(t);
            meter += x * x;
            count++;
        }
        double rms = Math.sqrt(meter / Math.max(1, count));
        // Quiet means an RMS, sampled at every third position, below 0.3 times the current gain.
        if (rms < gain * 0.3) return history;
        // Runs the 32 preceding symbols from empty history; only the final 24 decisions remain in
        // history.
        run(from, PRIME, history, null, 0);
        return history;
    }

    /**
     * LSF recovery at sample anchor.
     */
    private M17.Lsf lsfAt(long anchor) {
        // Preamble-pattern history and the LSF sync as known decisions, as in acquire, at five
        // offsets around anchor.
        int[] expected = new int[L];
        for (int i = 0; i < L; i++) expected[i] = M17.SYMBOL_MAP[(M17.SYNC_LSF >> (14 - 2 * i)) & 3];
        float[] lsfSymbols = new float[192];
        float[] init = new float[FB];
        for (long s = anchor - 2; s <= anchor + 2; s++) {
            // Refilled for each offset because run mutates it.
            for (int i = 0; i < FB; i++) init[i] = i % 2 == 0 ? -3 : 3;
            run(s, 192, init, lsfSymbols, 0, expected);
            M17.Lsf candidate = M17.decodeLsf(lsfSymbols, L);
            // Only a CRC-valid stream LSF is accepted.
            if (candidate.crcOk && candidate.stream()) {
                // The last 24 symbols re-encoded from the LSF bytes, reversed so lsfTail[0] is the
                // final symbol.
                int[] decisions = M17.lsfSymbols(candidate.raw);
                for (int i = 0; i < FB; i++) lsfTail[i] = decisions[191 - i];
                return candidate;
            }
        }
        return null;
    }

    /**
     * Updates the 8-entry start-position shortlist. An offset within 4 samples
     * of a held one takes that slot, otherwise the weakest slot is used; the
     * slot is replaced when the score is better.
     */
    private static void shortlist(long[] starts, float[] gains, float[] scores, long p, float k, float score) {
        // Empty slots hold MAX_VALUE and count as weakest, so they fill first. Example: with slots
        // at 50, 120 and MAX_VALUE, a start 3 samples from the first slot competes only with it,
        // while a distant one takes the MAX_VALUE slot.
        int slot = 0;
        int near = -1;
        for (int i = 0; i < scores.length; i++) {
            if (scores[i] != Float.MAX_VALUE && Math.abs(starts[i] - p) <= 4) {
                near = i;
                break;
            }
        }
        if (near >= 0) slot = near;
        else
            for (int i = 1; i < scores.length; i++)
                if (scores[i] > scores[slot]) slot = i;
        if (score < scores[slot]) {
            scores[slot] = score;
            starts[slot] = p;
            gains[slot] = k;
        }
    }

    /**
     * Accumulates the normal equations for the 192 known symbols of a frame.
     */
    private void learn(long start, float[] preTrain, int[] expected) {
        // Nothing is learnt before the first acquisition or late entry creates the arrays.
        if (learnA == null) return;
        float[] history = preTrain.clone();
        for (int i = 0; i < 192; i++) {
            features(start + i * (long) SPS48, history);
            int e = expected[i];
            // Only the upper triangle (b ≥ a) is summed; solveNormal mirrors it.
            for (int a = 0; a < NCOEF; a++) {
                learnB[a] += featureVector[a] * e;
                for (int b = a; b < NCOEF; b++)
                    learnA[a][b] += featureVector[a] * featureVector[b];
            }
            System.arraycopy(history, 0, history, 1, FB - 1);
            // Expected symbols, not decisions, fill the history, matching how fitCoefficients
            // builds its sums.
            history[0] = expected[i];
        }
        learnFrames++;
        learnSymbols += 192;
    }

    public int learnedFrames() {
        return learnFrames;
    }

    /**
     * Solves the accumulated normal equations into a
     * coefficient table or null if there are too few frames or inversion failed.
     */
    public float[] learnedTable(int minFrames, int anchored) {
        // The sums are copied because solveNormal changes its arguments, so learning can go on
        // after a table is taken.
        if (learnA == null || learnFrames < minFrames) return null;
        double[][] a = new double[NCOEF][];
        for (int i = 0; i < NCOEF; i++)
            a[i] = learnA[i].clone();
        double[] b = learnB.clone();
        double[] w = solveNormal(a, b, learnSymbols, anchored);
        if (w == null) return null;
        float[] table = new float[NCOEF];
        for (int i = 0; i < NCOEF; i++) table[i] = (float) w[i];
        return table;
    }

    /**
     * Symmetrizes, adds a small ridge, pins the history taps from index
     * 68 + anchored to zero, and solves, or null if inversion fails.
     */
    static double[] solveNormal(double[][] a, double[] b, int symbols, int anchored) {
        for (int i = 0; i < NCOEF; i++) {
            // A ridge of 1e-6 per symbol on the diagonal (0.000192 after one 192-symbol frame)
            // keeps the system solvable when a feature never varies.
            a[i][i] += Math.max(1, symbols) * 1e-6;
            // Mirror the upper triangle into the lower one.
            for (int j = 0; j < i; j++) a[i][j] = a[j][i];
        }
        // Rows and columns of pinned history taps become identity with right-hand side 0, so those
        // coefficients come out exactly 0. anchored = FB pins none, 0 pins all 24, and 4 keeps
        // slots 68-71. The bias at NCOEF − 1 is never pinned.
        for (int i = 4 * 17 + Math.max(0, anchored); i < NCOEF - 1; i++) {
            java.util.Arrays.fill(a[i], 0);
            for (int j = 0; j < NCOEF; j++) a[j][i] = 0;
            a[i][i] = 1;
            b[i] = 0;
        }
        return solve(a, b);
    }

    /**
     * Runs the receiver over 8 kHz samples followed by one second of silence.
     *
     * @return {good frames, frames, LSFs with valid CRC}.
     */
    public static int[] score(short[] body, float[] coefficients) {
        // Filled by the listener callbacks while feed runs.
        int[] totals = new int[3];
        M17Receiver receiver = new M17Receiver(coefficients, new Listener() {
            @Override
            public void started(M17.Lsf lsf) {
                if (lsf.crcOk) totals[2]++;
            }

            @Override
            public void lsfFromLich(M17.Lsf lsf) {
            }

            @Override
            public void frame(M17.Stream frame, float quality) {
            }

            @Override
            public void ended(int frames, int good, String reason) {
                totals[0] += good;
                totals[1] += frames;
            }
        });
        receiver.feed(body, body.length);
        // One second of silence lets a transmission still open end and report its counts.
        receiver.feed(new short[8000], 8000);
        return totals;
    }

    /**
     * Fits a coefficient table to known symbols (two-pass fit over offset and
     * clock drift). start8 is the 8 kHz sample index where the symbols
     * start; zero entries of expectedSyms are unknown symbols.
     *
     * @return the NCOEF coefficients, the residual and the drift in ppm.
     */
    public static float[] calibrate(short[] samples, int start8, int[] expectedSyms) {
        // Defaults to anchored = FB, which pins no history tap.
        return calibrate(samples, start8, expectedSyms, FB);
    }

    public static float[] calibrate(short[] samples, int start8, int[] expectedSyms, int anchored) {
        M17Receiver receiver = new M17Receiver(new float[NCOEF], new Listener() {
            public void started(M17.Lsf f) {
            }

            public void lsfFromLich(M17.Lsf f) {
            }

            public void frame(M17.Stream s, float q) {
            }

            public void ended(int f, int g, String r) {
            }
        });
        // Feeds from half a second (4000 samples) before the target to half a second after the
        // last symbol; at 4800 symbols per second, n symbols span n·8000/4800 input samples.
        int lo = Math.max(0, start8 - 4000);
        receiver.feedRaw(java.util.Arrays.copyOfRange(samples, lo,
                Math.min(samples.length, start8 + expectedSyms.length * 8000 / 4800 + 4000)));
        // Position of the first symbol in this receiver's 48 kHz count, whose input starts at lo.
        long base48 = to48(start8 - lo);
        int[] expected = java.util.Arrays.copyOf(expectedSyms, expectedSyms.length);
        // The coarse search fits only the first 2400 symbols, half a second.
        for (int i = 2400; i < expected.length; i++) expected[i] = 0;

        int bestShift = 0;
        double bestErr = Double.MAX_VALUE;
        // Coarse offset search over ±120 samples (±12 symbols) in steps of 2, without drift.
        for (int shift = -120; shift <= 120; shift += 2) {
            double[] fit = receiver.fitCoefficients(base48 + shift, expected, anchored, 0);
            if (fit != null && fit[NCOEF] < bestErr) {
                bestErr = fit[NCOEF];
                bestShift = shift;
            }
        }
        double drift = 0, bestErrAt = Double.MAX_VALUE;
        double[] bestFit = null;
        // Two drift passes: ±400 ppm in 25 ppm steps at the coarse offset, then ±20 ppm in 5 ppm
        // steps around the best drift with the offset varied by ±4 samples; both use all known
        // symbols.
        int[] covRadius = {400, 20};
        int[] covSteps = {25, 5};
        for (int pass = 0; pass < 2; pass++) {
            double driftCenter = drift;
            int shiftCenter = bestShift;
            for (double sft = driftCenter - covRadius[pass]; sft <= driftCenter + covRadius[pass]; sft += covSteps[pass]) {
                for (int s = shiftCenter - (pass == 0 ? 0 : 4); s <= shiftCenter + (pass == 0 ? 0 : 4); s += 2) {
                    double[] fit = receiver.fitCoefficients(base48 + s, expectedSyms, anchored, sft);
                    if (fit != null && fit[NCOEF] < bestErrAt) {
                        bestErrAt = fit[NCOEF];
                        bestFit = fit;
                        drift = sft;
                        bestShift = s;
                    }
                }
            }
        }
        // NCOEF coefficients, then the mean squared residual at NCOEF and the drift at NCOEF + 1.
        float[] result = new float[NCOEF + 2];
        for (int f = 0; f <= NCOEF; f++) result[f] = (float) bestFit[f];
        result[NCOEF + 1] = (float) drift;
        return result;
    }

    /**
     * Fills the ring by interpolation only, skipping tone detection and the state machine.
     */
    private void feedRaw(short[] samples) { // no preamble gate
        state = State.IDLE;
        for (short s : samples) interpolate(s);
    }

    private double[] fitCoefficients(long start48, int[] truth, int anchored, double driftPpm) {
        // Symbol spacing stretched by the drift: 100 ppm gives 10.001 samples, moving symbol 24000
        // by 24 samples.
        double step = SPS48 * (1 + driftPpm * 1e-6);
        long end = start48 + Math.round(truth.length * step) + 4L * SPS48;
        // null when the symbols plus a 4-symbol margin are not all buffered or the start has left
        // the ring.
        if (end >= count48 || count48 - start48 > RING) {
            return null;
        }
        double e = 0;
        int n = 0;
        // Gain is the RMS of the 1520 samples from 200 after the start, fixing the scale the table
        // is fitted at.
        for (long q = start48 + 200; q < start48 + 1720; q++) {
            float x = sampleAt(q);
            e += x * x;
            n++;
        }
        gain = (float) Math.sqrt(e / n);

        double[][] a = new double[NCOEF][NCOEF];
        double[] b = new double[NCOEF];
        float[] history = new float[FB];
        int data = 0;
        for (int i = 0; i < truth.length; i++) {
            features(start48 + Math.round(i * step), history);
            int t = truth[i];
            // Zero entries are unknown: left out of the sums but still pushed into the history as
            // 0.
            if (t != 0) {
                data++;
                for (int r = 0; r < NCOEF; r++) {
                    b[r] += featureVector[r] * t;
                    for (int c = r; c < NCOEF; c++)
                        a[r][c] += featureVector[r] * featureVector[c];
                }
            }
            System.arraycopy(history, 0, history, 1, FB - 1);
            history[0] = truth[i];
        }
        double[] w = solveNormal(a, b, data, anchored);
        if (w == null) {
            return null;
        }

        // Residual of the fitted table over the known symbols.
        java.util.Arrays.fill(history, 0f);
        // The residual counts only known symbols; out[NCOEF] is its mean, the figure calibrate
        // minimises.
        double se = 0;
        for (int i = 0; i < truth.length; i++) {
            features(start48 + Math.round(i * step), history);
            double y = 0;
            for (int r = 0; r < NCOEF; r++) y += w[r] * featureVector[r];
            if (truth[i] != 0) se += (y - truth[i]) * (y - truth[i]);
            System.arraycopy(history, 0, history, 1, FB - 1);
            history[0] = truth[i];
        }
        double[] out = java.util.Arrays.copyOf(w, NCOEF + 1);
        out[NCOEF] = se / Math.max(1, data);
        return out;
    }

    /**
     * Gaussian elimination with partial pivoting on an augmented copy, leaving a and b unchanged;
     * a pivot below 1e-12 returns null, which callers treat as a failed fit.
     */
    private static double[] solve(double[][] a, double[] b) {
        int n = b.length;
        double[][] m = new double[n][];
        for (int i = 0; i < n; i++) {
            m[i] = java.util.Arrays.copyOf(a[i], n + 1);
            m[i][n] = b[i];
        }
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int r = col + 1; r < n; r++)
                if (Math.abs(m[r][col]) > Math.abs(m[pivot][col])) pivot = r;
            if (Math.abs(m[pivot][col]) < 1e-12) return null;
            double[] t = m[col];
            m[col] = m[pivot];
            m[pivot] = t;
            for (int r = col + 1; r < n; r++) {
                // Rows below the pivot are cleared column by column; rows already zero there are
                // skipped.
                double f = m[r][col] / m[col][col];
                if (f != 0) for (int c = col; c <= n; c++) m[r][c] -= f * m[col][c];
            }
        }
        double[] x = new double[n];
        // Back substitution from the last row up.
        for (int r = n - 1; r >= 0; r--) {
            double s = m[r][n];
            for (int c = r + 1; c < n; c++) s -= m[r][c] * x[c];
            x[r] = s / m[r][r];
        }
        return x;
    }

    /**
     * IDLE waits for a preamble or late entry, ACQUIRE looks for the LSF, STREAM and PACKET track
     * frames; end and reset return to IDLE.
     */
    private enum State {IDLE, ACQUIRE, STREAM, PACKET}

    public static final int LEARN_FEEDBACK = 4;

    /**
     * Consecutive lost stream frames before a transmission ends.
     */
    static final int MAX_LOST = 6;

    /**
     * Frames late entry may walk back before its confirmed frame.
     */
    static final int MAX_BACK = 20;

    /**
     * Mismatches allowed among the 184 non-sync symbols against the LICH-rebuilt sequence.
     */
    static final int MAX_REENCODED_MISSES = 24;

    /**
     * Symbols before the preamble end where acquire's sync search begins.
     */
    static final int SEARCH = 60;

    /**
     * Symbols after the preamble end where acquire's sync search stops.
     */
    static final int SEARCH_AFTER = 124;

    static final int UP = 6;

    static float slice(float x) {
        // Thresholds at −2, 0 and 2 lie between the levels: 2.5 → 3, 1.9 → 1, 0 → 1, −2.0 → −1,
        // −2.1 → −3.
        return x >= 2 ? 3 : x >= 0 ? 1 : x >= -2 ? -1 : -3;
    }

    static long to48(long count8) {
        // Adds 16·6 = 96, the delay of interpolate's centre tap; e.g. count8 100 maps to 696.
        return count8 * 6 + 16 * 6;
    }
}
