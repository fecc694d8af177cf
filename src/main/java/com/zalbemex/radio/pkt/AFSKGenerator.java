/*
 * Turns AX.25 frame bytes into 8 kHz signed 16-bit PCM using the 1200/2200 Hz tone pair at 1200
 * baud. generateAFSK maps each raw bit straight to a tone, LSB first, then appends a mark-tone
 * tail. generateAFSKWithNRZI wraps the frame in 0x7E flags, bit-stuffs only the frame bytes and
 * NRZI-encodes every bit. Its running state (output index, oscillator phase, current tone,
 * consecutive-ones count and elapsed bit time) is passed through transmitByte and transmitBit as
 * one-element arrays, so bytes must go through that shared state in transmission order. Phase
 * carries across bits, so tone changes stay continuous.
 */
package com.zalbemex.radio.pkt;

/**
 * AFSK (Audio Frequency Shift Keying) Generator for Bell 202 modem.
 * Generates audio signals for packet radio transmission.
 * Mark (1) = 1200 Hz, Space (0) = 2200 Hz
 * Baud rate: 1200 bps
 */
public class AFSKGenerator {
    private static final int SAMPLE_RATE = 8000;  // samples per second
    private static final int BAUD_RATE = 1200;
    /**
     * 8000/1200 = 6.666…; generateAFSK and transmitBit both keep the exact fraction by deriving each
     * bit's sample range from its running bit position.
     */
    private static final double SAMPLES_PER_BIT = (double) SAMPLE_RATE / BAUD_RATE;  // ~6.67 samples per bit
    private static final int MARK_FREQ = 1200;    // 1200 Hz for '1'
    private static final int SPACE_FREQ = 2200;   // 2200 Hz for '0'
    /**
     * Radians advanced per sample: 2π·1200/8000 ≈ 0.942 for mark, 2π·2200/8000 ≈ 1.728 for space.
     */
    private static final double MARK_PHASE_INC = 2.0 * Math.PI * MARK_FREQ / SAMPLE_RATE;
    private static final double SPACE_PHASE_INC = 2.0 * Math.PI * SPACE_FREQ / SAMPLE_RATE;
    /**
     * Math.round(sin·32767) stays within -32767..32767, so the short cast never wraps.
     */
    private static final int AMPLITUDE = Short.MAX_VALUE;
    
    private static final int TX_DELAY_MS = 0;   // milliseconds of preamble
    private static final int TX_TAIL_MS = 100;    // milliseconds of tail
    
    /**
     * Generate AFSK audio samples from AX.25 frame bytes.
     * Returns array of 16-bit PCM audio samples.
     */
    public static short[] generateAFSK(byte[] ax25Frame) {
        int totalBits = ax25Frame.length * 8;
        // Sized at the fractional rate: a 10-byte frame is 80 bits → 533 samples, plus 0 preamble
        // and 800 tail samples (100 ms at 8 kHz), for 1333 in total.
        int samplesNeeded = (int) (totalBits * SAMPLES_PER_BIT);
        int totalSamples = samplesNeeded + (TX_DELAY_MS * SAMPLE_RATE / 1000);
        totalSamples += (TX_TAIL_MS * SAMPLE_RATE / 1000);
        
        short[] audio = new short[totalSamples];
        double phase = 0;
        int sampleIdx = 0;
        
        // Generate bits from frame
        int byteIdx = 0;
        int bitIdx = 0;
        
        while (byteIdx < ax25Frame.length) {
            byte b = ax25Frame[byteIdx];
            
            while (bitIdx < 8) {
                // Bits go out LSB first; only bit 0 survives the mask, so sign extension of the
                // byte does not matter.
                int bit = (b >> bitIdx) & 1;
                double phaseInc = bit == 1 ? MARK_PHASE_INC : SPACE_PHASE_INC;
                
                // Generate samples for this bit
                int bitNum = byteIdx * 8 + bitIdx;
                int samplesForBit = (bitNum + 1) * SAMPLE_RATE / BAUD_RATE - bitNum * SAMPLE_RATE / BAUD_RATE;
                // Data samples stop where the tail region starts, so they never overrun the 800
                // samples reserved for the tail.
                for (int i = 0; i < samplesForBit && sampleIdx < totalSamples - (TX_TAIL_MS * SAMPLE_RATE / 1000); i++) {
                    audio[sampleIdx++] = (short) Math.round(Math.sin(phase) * AMPLITUDE);
                    phase += phaseInc;
                    // Phase is wrapped rather than reset so the waveform has no jump when the tone
                    // changes between bits.
                    if (phase >= 2.0 * Math.PI) {
                        phase -= 2.0 * Math.PI;
                    }
                }
                
                bitIdx++;
            }
            
            bitIdx = 0;
            byteIdx++;
        }
        
        // Tail: mark tone
        int tailSamples = TX_TAIL_MS * SAMPLE_RATE / 1000;
        // The tail continues from the data's last phase at the mark tone; with 80 bits, 533 data
        // plus 800 tail samples fill all 1333.
        for (int i = 0; i < tailSamples && sampleIdx < totalSamples; i++) {
            audio[sampleIdx++] = (short) Math.round(Math.sin(phase) * AMPLITUDE);
            phase += MARK_PHASE_INC;
            if (phase >= 2.0 * Math.PI) {
                phase -= 2.0 * Math.PI;
            }
        }
        
        return audio;
    }
    
    /**
     * Generate AFSK with opening and closing HDLC flags, bit stuffing inside the frame
     * and NRZI encoding.
     */
    public static short[] generateAFSKWithNRZI(byte[] ax25FrameWithFCS) {
        // 50 opening flags are 400 bits, about 333 ms at 1200 baud.
        return generateAFSKWithNRZI(ax25FrameWithFCS, 50);
    }

    public static short[] generateAFSKWithNRZI(byte[] ax25FrameWithFCS, int flagBytes) {
        // At least one opening flag is always sent, even for a zero or negative count.
        flagBytes = Math.max(1, flagBytes);
        // Bits for flags and frame, plus room for stuffed bits
        int estimatedSize = (ax25FrameWithFCS.length + flagBytes + 10) * 8;
        // Allows one stuffed bit per five bits as the worst case, plus 1000 spare samples; the
        // output is trimmed later, and transmitBit stops writing at the array end instead of
        // throwing.
        int samplesNeeded = (int) ((estimatedSize + (estimatedSize / 5 + 1)) * SAMPLES_PER_BIT);
        int preambleSamples = (TX_DELAY_MS * SAMPLE_RATE / 1000);  // no silence
        int totalSamples = samplesNeeded + preambleSamples + 1000;  // safety margin
        
        short[] audio = new short[totalSamples];
        // One-element arrays act as mutable references so transmitBit can update index, phase,
        // tone, ones-run and time across calls.
        int[] sampleIdx = {0};
        double[] phase = {0.0};
        // NRZI starts on the mark tone; the first 0 bit switches to space.
        int[] currentFreq = {MARK_FREQ};
        int[] flagCount = {0};
        double[] fTime = {0.0};  // running bit time in seconds
        
        // Opening flags, not bit-stuffed
        for (int i = 0; i < flagBytes; i++) {
            // Flags go out unstuffed so their six consecutive 1s stay intact and mark the frame
            // boundary.
            transmitByte(audio, sampleIdx, phase, currentFreq, flagCount, fTime, (byte) 0x7E, false);
        }
        
        // Send bit-stuffed frame
        for (int i = 0; i < ax25FrameWithFCS.length; i++) {
            // flagCount carries across byte boundaries, so a run of 1s spanning two bytes is still
            // stuffed.
            transmitByte(audio, sampleIdx, phase, currentFreq, flagCount, fTime, ax25FrameWithFCS[i], true);
        }
        
        // Trailing flags, not bit-stuffed
        for (int i = 0; i < 10; i++) {
            transmitByte(audio, sampleIdx, phase, currentFreq, flagCount, fTime, (byte) 0x7E, false);
        }
        
        // Trim array to actual size
        short[] trimmed = new short[sampleIdx[0]];
        System.arraycopy(audio, 0, trimmed, 0, sampleIdx[0]);
        return trimmed;
    }
    
    /**
     * Transmit one byte, LSB first, optionally with bit stuffing.
     */
    private static void transmitByte(short[] audio, int[] sampleIdx, double[] phase, 
            int[] currentFreq, int[] flagCount, double[] fTime, byte data, boolean applyStuffing) {
        for (int bit = 0; bit < 8; bit++) {
            transmitBit(audio, sampleIdx, phase, currentFreq, flagCount, fTime, ((data >> bit) & 1) == 1,
                    applyStuffing);
        }
    }
    
    /**
     * Transmit one NRZI bit; a 0 toggles the tone. With stuffing on, a 0 is inserted
     * after five consecutive 1s.
     */
    private static void transmitBit(short[] audio, int[] sampleIdx, double[] phase,
            int[] currentFreq, int[] flagCount, double[] fTime, boolean bitVal, boolean applyStuffing) {
        final double BIT_STEP = 1.0 / BAUD_RATE;
        
        // The tone for this bit is chosen before its samples are written: a 0 toggles it, a 1
        // keeps it.
        if (!bitVal) {
            currentFreq[0] = (currentFreq[0] == MARK_FREQ) ? SPACE_FREQ : MARK_FREQ;
        }
        
        // Sample range from continuous bit time, so fractional samples per bit do not drift
        int startSample = (int) Math.round(fTime[0] * SAMPLE_RATE);
        fTime[0] += BIT_STEP;
        int endSample = (int) Math.round(fTime[0] * SAMPLE_RATE);
        
        double phaseInc = 2.0 * Math.PI * currentFreq[0] / SAMPLE_RATE;
        for (int s = startSample; s < endSample && sampleIdx[0] < audio.length; s++) {
            // This cast truncates toward zero, unlike the rounding in generateAFSK.
            audio[sampleIdx[0]++] = (short) (Math.sin(phase[0]) * AMPLITUDE);
            phase[0] += phaseInc;
            if (phase[0] >= 2.0 * Math.PI) {
                phase[0] -= 2.0 * Math.PI;
            }
        }
        
        // Handle flag counting for bit-stuffed insertions
        if (applyStuffing) {
            if (bitVal) {
                flagCount[0]++;
                if (flagCount[0] == 5) {
                    // Insert 0 bit (no recursion, just this extra bit)
                    transmitBit(audio, sampleIdx, phase, currentFreq, flagCount, fTime, false, false);
                    flagCount[0] = 0;
                }
            } else {
                // Any data 0 restarts the ones count.
                flagCount[0] = 0;
            }
        }
    }
    
    /**
     * Get sample rate for audio playback.
     */
    public static int getSampleRate() {
        return SAMPLE_RATE;
    }
    
    /**
     * Get TX delay in milliseconds.
     */
    public static int getTxDelayMs() {
        return TX_DELAY_MS;
    }
    
    /**
     * Get TX tail in milliseconds.
     */
    public static int getTxTailMs() {
        return TX_TAIL_MS;
    }
}
