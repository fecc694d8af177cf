/*
 * Audio enters through processAudio or processSamples and push gathers it into fixed blocks. Each
 * full block is analysed for at most one key. Two-block confirmation and two-block release turn
 * per-block detections into key presses. Each press is reported through onDigit and appended to
 * the sequence. The sequence is reported through onSequence when a later block finds the quiet gap
 * has passed, or when flush is called. All state lives in unsynchronized fields changed only by
 * these calls.
 */
package com.zalbemex.radio.pkt;

/**
 * Decodes DTMF ("touch-tone") keys from 16-bit PCM.
 *
 * Each 20 ms block is checked with Goertzel filters on the four row and four column tones. A key
 * must be seen in two consecutive blocks before it is reported, and the collected keys are
 * reported as one sequence once no key has been held for [SEQUENCE_GAP_MS].
 */
public class DTMFDecoder {

    private static final int BLOCK_MS = 20;
    private static final double[] ROW = {697, 770, 852, 941};
    private static final double[] COL = {1209, 1336, 1477, 1633};
    private static final char[][] KEYS = {
            {'1', '2', '3', 'A'},
            {'4', '5', '6', 'B'},
            {'7', '8', '9', 'C'},
            {'*', '0', '#', 'D'},
    };

    public interface Listener {
        /** A new, debounced key was recognized. */
        void onDigit(char key);

        /**
         * The accumulated key sequence is complete: no key for at least [SEQUENCE_GAP_MS], or
         * [flush] was called mid-sequence. Timestamps come from the decoder's clock: wall clock
         * by default, or the block clock when constructed with useWallClock=false.
         */
        void onSequence(String thisSequence, long startTimestampMs, long endTimestampMs);
    }

    /** Quiet time (ms) after the last digit before a sequence is considered complete. */
    public static final int SEQUENCE_GAP_MS = 1200;

    private final int sampleRate;
    private final boolean stereoDuplicated;
    private final Listener listener;
    private final boolean useWallClock;

    private final short[] block;
    private final int blockLen;
    private final double[] coefRow = new double[4], coefCol = new double[4];
    private int blockFill = 0;
    private long clockMs = 0;

    private double minLevel = 200;

    private char candidate = 0; private int candidateCount = 0;   // consecutive-block confirmation
    private char current = 0;    private int silentCount = 0;      // currently-held key + release hysteresis

    private final StringBuilder sequence = new StringBuilder();
    private long seqStartMs = 0, lastDigitMs = 0;

    public DTMFDecoder(int sampleRate, boolean stereoDuplicated, Listener listener) {
        this(sampleRate, stereoDuplicated, listener, true);
    }

    /**
     * [useWallClock]: timestamps from System.currentTimeMillis(); otherwise from a clock that
     * advances [BLOCK_MS] per analysed block, so timing follows the audio itself.
     */
    DTMFDecoder(int sampleRate, boolean stereoDuplicated, Listener listener, boolean useWallClock) {
        this.sampleRate = sampleRate;
        this.stereoDuplicated = stereoDuplicated;
        this.listener = listener;
        this.useWallClock = useWallClock;
        // The block is 20 ms of samples, with integer division: 8000 Hz gives 160 and 44100 Hz
        // gives 882.
        this.blockLen = sampleRate * BLOCK_MS / 1000;
        this.block = new short[blockLen];
        for (int i = 0; i < 4; i++) {
            double wr = 2 * Math.PI * ROW[i] / sampleRate;
            double wc = 2 * Math.PI * COL[i] / sampleRate;
            // Each tone's Goertzel coefficient is 2·cos(2πf/fs), computed once for the fixed
            // sample rate.
            coefRow[i] = 2 * Math.cos(wr);
            coefCol[i] = 2 * Math.cos(wc);
        }
    }

    /** Overall RMS a block must reach before key detection is even attempted. */
    public void setMinLevel(double rms) { this.minLevel = rms; }

    public void reset() {
        // clockMs and the timestamps are kept. A partial sequence is discarded without onSequence.
        blockFill = 0; candidate = 0; candidateCount = 0; current = 0; silentCount = 0;
        sequence.setLength(0);
    }

    public void processAudio(byte[] pcm16le, int count) {
        // In duplicated-stereo input the step is 4 bytes and only the first channel's sample is
        // read.
        int bytesPerFrame = stereoDuplicated ? 4 : 2;
        for (int i = 0; i + 1 < count; i += bytesPerFrame) {
            short s = (short) ((pcm16le[i] & 0xFF) | (pcm16le[i + 1] << 8));
            push(s);
        }
    }

    /** Feeds samples that are already decoded to shorts (mono, at [sampleRate]). */
    public void processSamples(short[] samples, int count) {
        for (int i = 0; i < count; i++) push(samples[i]);
    }

    private void push(short s) {
        block[blockFill++] = s;
        if (blockFill < blockLen) return;
        blockFill = 0;
        clockMs += BLOCK_MS;                        // only advances while blocks actually process
        analyseBlock();
    }

    /** Current timestamp on this decoder's configured clock. */
    private long now() { return useWallClock ? System.currentTimeMillis() : clockMs; }

    /** Goertzel power at one target frequency. */
    private double goertzel(double coef) {
        double q1 = 0, q2 = 0;
        for (int i = 0; i < blockLen; i++) {
            // This is the Goertzel recurrence; only the last two states are kept.
            double q0 = block[i] + coef * q1 - q2;
            q2 = q1;
            q1 = q0;
        }
        // The squared magnitude at the target frequency is derived from the final two states.
        return q1 * q1 + q2 * q2 - coef * q1 * q2;
    }

    private void analyseBlock() {
        double rmsSum = 0;
        for (int i = 0; i < blockLen; i++) rmsSum += (double) block[i] * block[i];
        double rms = Math.sqrt(rmsSum / blockLen);

        char detected = 0;
        if (rms >= minLevel) {
            double[] rowPow = new double[4], colPow = new double[4];
            int rIdx = 0, cIdx = 0;
            for (int i = 0; i < 4; i++) {
                rowPow[i] = goertzel(coefRow[i]);
                colPow[i] = goertzel(coefCol[i]);
                // Strict > keeps the lowest index on a tie.
                if (rowPow[i] > rowPow[rIdx]) rIdx = i;
                if (colPow[i] > colPow[cIdx]) cIdx = i;
            }
            boolean ok = true;
            for (int i = 0; i < 4 && ok; i++) {
                // The strongest tone in each group must have at least 4 times the power of every
                // other tone in that group. For example, 100 against 30 passes and 100 against 30
                // ×4 = 120 fails.
                if (i != rIdx && rowPow[rIdx] < rowPow[i] * 4) ok = false;
                if (i != cIdx && colPow[cIdx] < colPow[i] * 4) ok = false;
            }
            if (ok) {
                double twist = rowPow[rIdx] / colPow[cIdx];
                // Twist is the row-to-column power ratio, allowed from 0.1 to 10.
                if (twist > 10 || twist < 0.1) ok = false;
            }
            if (ok) {
                double tonePower = (rowPow[rIdx] + colPow[cIdx]) * 4;   // scaled so a tone of amplitude A reads ~A^2 * N^2
                // After dividing by N² the two tones together must reach the block's mean square.
                // A clean two-tone key of amplitude A each reads about 2A² against rms² ≈ A², so
                // it passes. Speech or noise spread over other frequencies fails.
                if (tonePower / ((double) blockLen * blockLen) < 1.0 * rms * rms) ok = false;
            }
            if (ok) detected = KEYS[rIdx][cIdx];
        }

        // A key must be seen in two consecutive blocks (~40 ms).
        if (detected != 0) {
            silentCount = 0;
            // A repeat grows the count; a different key restarts confirmation at 1.
            if (detected == candidate) candidateCount++;
            else { candidate = detected; candidateCount = 1; }
            // current != detected means a held key is reported once per press.
            if (candidateCount >= 2 && current != detected) {
                current = detected; onKey(detected);
            }
        } else {
            // A block with no key clears the candidate. The held key is released only after two
            // such blocks, so a one-block dropout does not re-trigger it.
            candidate = 0; candidateCount = 0;
            if (current != 0) { if (++silentCount >= 2) current = 0; }
        }

        // The gap is checked only when a block is analysed, so with no audio arriving no sequence
        // is emitted. On the block clock, 1200 ms equals 60 blocks.
        if (sequence.length() > 0 && current == 0 && (now() - lastDigitMs) >= SEQUENCE_GAP_MS) {
            String seq = sequence.toString();
            sequence.setLength(0);
            if (listener != null) listener.onSequence(seq, seqStartMs, lastDigitMs);
        }
    }

    private void onKey(char key) {
        long ts = now();
        // seqStartMs is set only by the first key of a sequence.
        if (sequence.length() == 0) seqStartMs = ts;
        lastDigitMs = ts;
        sequence.append(key);
        // Only the last 64 keys are kept, but seqStartMs still holds the first key's time.
        if (sequence.length() > 64) sequence.delete(0, sequence.length() - 64);
        if (listener != null) listener.onDigit(key);
    }

    /** Emit any in-progress sequence right now without waiting for [SEQUENCE_GAP_MS] of
     *  silence. */
    public void flush() {
        if (sequence.length() > 0) {
            String seq = sequence.toString();
            sequence.setLength(0);
            // Key state is cleared here, so a key still held after flush is reported again after
            // two blocks. An empty sequence leaves all state untouched.
            current = 0; candidate = 0; candidateCount = 0;
            if (listener != null) listener.onSequence(seq, seqStartMs, lastDigitMs);
        }
    }
}
