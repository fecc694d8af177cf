/*
 * Builds and decodes M17 radio frames as ±1/±3 four-level symbols. On transmit, bytes are split
 * into bits and convolutionally encoded and punctured, and the stream LICH is Golay coded.
 * frameSymbols then interleaves and randomizes the coded bits and puts an 8-symbol sync word in
 * front, giving 192-symbol frames; packetTransmission joins these between a preamble and an EOT
 * tail. On receive, softBits undoes randomizing and interleaving on 184 soft symbols, viterbi or
 * golayDecode recover the bits, and pack rebuilds the bytes for the Lsf, Stream and Packet
 * holders. assemble reorders nothing: it checks packet frames in the order given, joins them and
 * verifies the CRC; all lookup tables are filled once in the static block.
 */
package com.solravio;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * M17 frame coding: LSF, stream and packet frames, with the matching soft decoders.
 */
public final class M17 {

    /**
     * Only static members; no instances are made.
     */
    private M17() {}

    // ---- Constants ----

    static final String CHARS = " ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-/.";

    /**
     * At this rate every 192-symbol frame, preamble or tail lasts 40 ms.
     */
    public static final int SYM_RATE = 4800;
    /**
     * Each sync word is 16 bits sent as 8 symbols, high dibit first; 0x55F7 splits into dibits 01
     * 01 01 01 11 11 01 11 and becomes +3 +3 +3 +3 -3 -3 +3 -3 through SYMBOL_MAP.
     */
    public static final int SYNC_LSF = 0x55F7;   // frame sync next to LSF data
    public static final int SYNC_STR = 0xFF5D;   // stream
    public static final int SYNC_PKT = 0x75FF;   // packet mode
    public static final int SYNC_BERT = 0xDF55;  // BER test stream (not used here)
    public static final int EOT = 0x555D;        // end-of-transmission marker frame

    /**
     * Dibit 0 maps to +1, 1 to +3, 2 to -1 and 3 to -3; packSymbols and softBits apply the same
     * mapping in reverse.
     */
    static final int[] SYMBOL_MAP = {+1, +3, -1, -3};   // index = dibit value (MSB first)
    // End-of-transmission symbol pattern, repeated by eotTail().
    static final int[] EOT_SYMBOLS = {+3, +3, +3, +3, +3, +3, -3, +3};

    /**
     * 61 entries with 46 kept: 240 LSF bits plus 4 flush bits give 488 coded bits, exactly eight
     * periods, so 8 × 46 = 368 bits survive.
     */
    static final byte[] P1 = { // LSF puncture pattern
            1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1,
            0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1, 1, 0, 1, 1};
    /**
     * Keeps 11 of 12: 148 steps give 296 coded bits, 24 full periods keep 264, and the first 8
     * entries of the next period are all ones, giving 272.
     */
    static final byte[] P2 = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0};   // stream payload
    /**
     * Keeps 7 of 8: 210 steps give 420 coded bits, 52 periods keep 364, and the 4 leftover entries
     * add 4, giving 368.
     */
    static final byte[] P3 = {1, 1, 1, 1, 1, 1, 1, 0};              // packet frame

    /**
     * 46 bytes give 368 bits, one per coded bit of a frame, read MSB first by randBit; on transmit
     * the bit is XORed in, and on receive a set bit flips the soft value's sign.
     */
    private static final int[] RAND = {
            0xd6, 0xb5, 0xe2, 0x30, 0x82, 0xff, 0x84, 0x62, 0xba, 0x4e, 0x96, 0x90, 0xd8, 0x98, 0xdd,
            0x5d, 0x0c, 0xc8, 0x52, 0x43, 0x91, 0x1d, 0xf8, 0x6e, 0x68, 0x2f, 0x35, 0xda, 0x14, 0xea,
            0xcd, 0x76, 0x19, 0x8d, 0xd5, 0x80, 0xd1, 0x33, 0x87, 0x13, 0x57, 0x18, 0x2d, 0x29, 0x78,
            0xc3};
    /**
     * One 12-bit parity mask per data bit; golay XORs together the masks of the set data bits.
     */
    private static final int[] GOLAY = {0x8eb, 0x93e, 0xa97, 0xdc6, 0x367, 0x6cd, 0xd99, 0x3da,
            0x7b4, 0xf68, 0x63b, 0xc75};
    /** Interleaver permutation, used for both interleaving and deinterleaving. */
    static final int[] INTRL = new int[368];
    /**
     * Indexed by the 12-bit info word, so the index of the nearest entry is the decoded data.
     */
    private static final int[] GOLAY_TABLE = new int[4096];

    static {
        // A quadratic permutation of 0..367; n = 1 gives 137 and n = 2 gives 458 mod 368 = 90.
        // frameSymbols sends coded bit INTRL[i] at position i, and softBits writes position i back
        // to INTRL[i].
        for (int n = 0; n < 368; n++) {
            INTRL[n] = (int) ((45L * n + 92L * n * n) % 368);
        }
        // Relies on GOLAY already being set; static initialisers run in source order and GOLAY is
        // declared above this block.
        for (int n = 0; n < 4096; n++) {
            GOLAY_TABLE[n] = golay(n);  // all 4096 codewords for brute-force decoding
        }
    }

    /**
     * Index 0..367 selects byte index/8 and bit 7 - index%8, so index 0 is the MSB of RAND[0].
     */
    static int randBit(int index) {
        return (RAND[index >> 3] >> (7 - (index & 7))) & 1;
    }

    // ---- CRC ----

    /** MSB-first poly 0x5935, init 0xFFFF, no reflection, no final XOR. */
    public static int crc16(byte[] data, int len) {
        // With len 0 the loop is skipped and 0xFFFF is returned.
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            // Each byte is XORed into the high half and shifted out one bit at a time; bit 16
            // being set after a shift triggers the polynomial XOR, and the mask keeps 16 bits.
            crc ^= (data[i] & 0xFF) << 8;
            for (int b = 0; b < 8; b++) {
                crc <<= 1;
                if ((crc & 0x10000) != 0) {
                    crc = (crc ^ 0x5935) & 0xFFFF;
                }
            }
        }
        return crc & 0xFFFF;
    }

    // ---- Callsigns ----

    public static byte[] callsign(String call) {
        long value;
        if (call.equals("@ALL")) {
            value = 0xFFFFFFFFFFFFL;
        } else {
            String s = call.toUpperCase(Locale.US);
            int len = Math.min(9, s.length());
            value = 0;
            // Characters are read last to first, so the first character becomes the least
            // significant base-40 digit; "AB" gives 2 × 40 + 1 = 81. Characters not in CHARS count
            // as 0, the space digit, and anything past nine characters is ignored.
            for (int i = len - 1; i >= 0; i--) {
                value = value * 40 + Math.max(0, CHARS.indexOf(s.charAt(i)));
            }
        }
        byte[] output = new byte[6];
        // The value is written big-endian into 6 bytes, with the low byte at index 5.
        for (int i = 5; i >= 0; i--) {
            output[i] = (byte) value;
            value >>>= 8;
        }
        return output;
    }

    public static String callsign(byte[] data, int offset) {
        long value = 0;
        for (int i = 0; i < 6; i++) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        if (value == 0xFFFFFFFFFFFFL) {
            return "@ALL";
        }
        if (value == 0) {
            return "";
        }
        // 0xEE6B28000000 equals 40^9, the first value nine base-40 digits can't reach; values from
        // there up to 40^9 + 40^8 show as "#" plus the base-40 text of the excess, and anything
        // higher shows as "?".
        if (value >= 0xEE6B28000000L) {
            return value < 0xF46109000000L ? "#" + base40(value - 0xEE6B28000000L) : "?";
        }
        return base40(value);
    }

    private static String base40(long value) {
        StringBuilder sb = new StringBuilder();
        // Emits the least significant digit first, matching the encoder's order, so 81 yields "A"
        // then "B".
        while (value > 0) {
            sb.append(CHARS.charAt((int) (value % 40)));
            value /= 40;
        }
        return sb.toString().trim();    // zero digits decode as padding spaces
    }

    // ---- Forward error coding ----

    /** Systematic (24,12) Golay encoder: data in the upper 12 bits, parity in the lower 12. */
    static int golay(int data) {
        // Data bit i contributes GOLAY[i]; the result has the same 24-bit layout as GOLAY_TABLE
        // entries.
        int parity = 0;
        for (int i = 0; i < 12; i++) {
            if (((1 << i) & data) != 0) {
                parity ^= GOLAY[i];
            }
        }
        return (data << 12) | parity;
    }

    /** Brute-force nearest codeword over all 4096 words; returns {info12, errors}. */
    static int[] golayDecode(int word) {
        // 99 exceeds any 24-bit distance, so the first word always sets best; the strict
        // comparison keeps the lowest index on ties. Each call costs 4096 popcounts.
        int best = 99, value = 0;
        for (int i = 0; i < 4096; i++) {
            int dist = Integer.bitCount(GOLAY_TABLE[i] ^ word);
            if (dist < best) {
                best = dist;
                value = i;
            }
        }
        return new int[]{value, best};
    }

    /**
     * Unpacks MSB first; data must hold at least ceil(nBits/8) bytes.
     */
    static byte[] bits(byte[] data, int nBits) {
        byte[] out = new byte[nBits];
        for (int i = 0; i < nBits; i++) {
            out[i] = (byte) ((data[i >> 3] >> (7 - (i & 7))) & 1);
        }
        return out;
    }

    /** K=5 r=1/2 convolutional encoder + puncturing, G1=0b11001, G2=0b10111. */
    static byte[] convEncode(byte[] input, byte[] puncture, int outLen) {
        byte[] output = new byte[outLen];
        // state holds the last four input bits with the newest in bit 0; g1 taps bits 3 and 2 and
        // g2 taps bits 3, 1 and 0, each XORed with the current input.
        int state = 0;
        int pIdx = 0, oPos = 0;
        // Four extra zero input bits flush the register back to state 0, which viterbi relies on
        // when it starts its traceback from state 0.
        for (int i = 0; i < input.length + 4; i++) {
            int bit = (i < input.length) ? input[i] : 0;
            int g1 = bit ^ ((state >> 3) & 1) ^ ((state >> 2) & 1);
            int g2 = bit ^ ((state >> 3) & 1) ^ (state & 1) ^ ((state >> 1) & 1);
            state = ((state << 1) | bit) & 0xF;
            // The puncture index advances for every coded bit, kept or dropped, so the pattern
            // stays aligned with the g1/g2 pairs; the oPos guard stops writing at outLen.
            if (puncture[pIdx] != 0 && oPos < outLen) {
                output[oPos++] = (byte) g1;
            }
            pIdx = (pIdx + 1) % puncture.length;
            if (puncture[pIdx] != 0 && oPos < outLen) {
                output[oPos++] = (byte) g2;
            }
            pIdx = (pIdx + 1) % puncture.length;
        }
        return output;
    }

    /** Sync word (8 symbols, MSB first) + randomized and interleaved data symbols. */
    static int[] frameSymbols(int sync, byte[] encoded) {
        // 8 sync symbols plus 184 data symbols make 192 per frame.
        int[] output = new int[8 + 184];
        for (int i = 0; i < 8; i++) {
            output[i] = SYMBOL_MAP[(sync >> (14 - i * 2)) & 3];
        }
        for (int i = 0; i < 184; i++) {
            // Coded bits 2i and 2i+1 are fetched through INTRL, XORed with randomizer bits 2i and
            // 2i+1, and combined as a dibit with the first bit high.
            int b1 = encoded[INTRL[i * 2]] ^ randBit(i * 2);
            int b2 = encoded[INTRL[i * 2 + 1]] ^ randBit(i * 2 + 1);
            output[i + 8] = SYMBOL_MAP[b1 * 2 + b2];
        }
        return output;
    }

    // ---- Frame building ----

    /** Stream-mode voice TYPE word with the given CAN (clamped to 0..15). */
    public static int streamVoice(int can) {
        // A negative CAN becomes 0 and anything over 15 becomes 15; CAN 3 gives 3 << 7 | 5 =
        // 0x185. The low value 5 sets bit 0 and puts 2 in bits 1–2, which Lsf.stream and Lsf.voice
        // test.
        return ((can < 0 ? 0 : Math.min(15, can)) << 7) | 5;
    }

    public static final int TYPE_SIGNED = 0x0800;

    /** 30-byte LSF (destination + source + type 2 B + meta 14 B + CRC); without sync/tail. */
    public static byte[] lsf(String src, String dst, int type, byte[] meta) {
        // Layout: destination 0–5, source 6–11, type 12–13 big-endian, meta 14–27, CRC 28–29.
        byte[] output = new byte[30];
        System.arraycopy(callsign(dst), 0, output, 0, 6);
        System.arraycopy(callsign(src), 0, output, 6, 6);
        output[12] = (byte) (type >> 8);
        output[13] = (byte) type;
        if (meta != null) {
            // Meta longer than 14 bytes is cut; null or shorter meta leaves zeros.
            System.arraycopy(meta, 0, output, 14, Math.min(14, meta.length));
        }
        // The CRC covers bytes 0–27 and is stored big-endian; decodeLsf checks it the same way.
        int crc = crc16(output, 28);
        output[28] = (byte) (crc >> 8);
        output[29] = (byte) crc;
        return output;
    }

    /**
     * Normalise this app's voice callsign to M17 form: upper-case, SSID dropped, only
     * base-40 characters, at most 9 of them. Empty/invalid input → "N0CALL".
     */
    public static String voiceCall(String callsign) {
        if (callsign == null) {
            return "N0CALL";
        }
        String s = callsign.trim().toUpperCase(Locale.US);
        int dash = s.indexOf('-');
        if (dash >= 0) {
            s = s.substring(0, dash);       // SSIDs not used for voice
        }
        StringBuilder clean = new StringBuilder();
        // Characters outside CHARS are dropped, not replaced, and the loop stops at 9 kept
        // characters; " ab1cd-7" becomes "AB1CD".
        for (int i = 0; i < s.length() && clean.length() < 9; i++) {
            if (CHARS.indexOf(s.charAt(i)) >= 0) {
                clean.append(s.charAt(i));
            }
        }
        return clean.length() == 0 ? "N0CALL" : clean.toString();
    }

    /** Packs four symbols per byte as dibits, first symbol in the high bits. */
    public static byte[] packSymbols(int[] symbols) {
        // Each byte holds exactly four dibits, so a count not divisible by 4 is rejected.
        if ((symbols.length & 3) != 0) {
            throw new IllegalArgumentException("symbol count " + symbols.length);
        }
        byte[] packed = new byte[symbols.length / 4];
        for (int j = 0; j < packed.length; j++) {
            int value = 0;
            for (int k = 0; k < 4; k++) {
                int sym = symbols[j * 4 + k];
                // Any value other than +3, +1 or -1 packs as dibit 3.
                int dibit = sym == 3 ? 1 : sym == 1 ? 0 : sym == -1 ? 2 : 3;   // +3,+1,-1,-3
                value = (value << 2) | dibit;
            }
            packed[j] = (byte) value;
        }
        return packed;
    }

    // ---- TX waveform assembly ----

    /** Preamble: 192 alternating +3/-3 symbols (40 ms). */
    public static int[] preamble() {
        int[] out = new int[192];
        for (int i = 0; i < 192; i += 2) {
            out[i] = 3;
            out[i + 1] = -3;
        }
        return out;
    }

    /** End-of-transmission tail: 192 symbols of the repeated EOT_SYMBOLS pattern. */
    public static int[] eotTail() {
        int[] out = new int[192];
        for (int i = 0; i < 192; i++) {
            // 192 is a multiple of 8, so the pattern repeats exactly 24 times.
            out[i] = EOT_SYMBOLS[i % EOT_SYMBOLS.length];
        }
        return out;
    }

    /** LSF data symbols (sync + punctured + randomized/interleaved) for full 30 B raw. */
    public static int[] lsfSymbols(byte[] raw30) {
        // 30 bytes become 240 bits, then 368 punctured coded bits, then 184 data symbols after the
        // sync.
        return frameSymbols(SYNC_LSF, convEncode(bits(raw30, 240), P1, 368));
    }

    /**
     * One stream frame's symbols for voice-frame index {@code fr} (0..5). LICH
     * chunk = the 30 B LSF split into 6×5 B with the chunk number in the 3 MSBs of
     * byte 5. {@code voice} = 16 B payload.
     */
    public static int[] streamSymbols(byte[] lsf30, int fn12, byte[] voice, int fr) {
        // fr must be 0..5 so that the 5 bytes read stay inside the 30-byte LSF; chunk 5 covers
        // bytes 25–29, including the CRC.
        byte[] lich = new byte[6];
        System.arraycopy(lsf30, fr * 5, lich, 0, 5);
        // The shift puts the chunk number in the top 3 bits and leaves the lower 5 bits zero;
        // Stream.lichCount reads it back.
        lich[5] = (byte) (fr << 5);
        long lich48 = 0;
        for (int i = 0; i < 6; i++) {
            lich48 = (lich48 << 8) | (lich[i] & 0xFF);
        }
        byte[] encoded = new byte[368];
        // The 48 LICH bits are split into four 12-bit groups from the top (shifts 36, 24, 12, 0);
        // each group is Golay coded to 24 bits and written MSB first into coded bits 0–95.
        for (int i = 0; i < 4; i++) {
            int word = golay((int) ((lich48 >> (36 - i * 12)) & 0xFFFL));
            for (int j = 0; j < 24; j++) {
                encoded[i * 24 + j] = (byte) ((word >> (23 - j)) & 1);
            }
        }
        // The payload is the frame number in 2 big-endian bytes followed by 16 voice bytes; its
        // 144 bits code to exactly 272 bits with P2, filling coded bits 96–367.
        byte[] payload = new byte[18];
        payload[0] = (byte) (fn12 >> 8);
        payload[1] = (byte) fn12;
        System.arraycopy(voice, 0, payload, 2, 16);
        System.arraycopy(convEncode(bits(payload, 144), P2, 272), 0, encoded, 96, 272);
        return frameSymbols(SYNC_STR, encoded);
    }

    /** Like streamSymbols, but from a ready 6 B LICH chunk. */
    public static int[] streamSymbolsFromLich(byte[] lich, int fn12, byte[] voice) {
        // Same coding as streamSymbols once the LICH is built; lich needs at least 6 bytes and its
        // sixth byte is sent as given, chunk number included.
        long lich48 = 0;
        for (int i = 0; i < 6; i++) {
            lich48 = (lich48 << 8) | (lich[i] & 0xFF);
        }
        byte[] encoded = new byte[368];
        for (int i = 0; i < 4; i++) {
            int word = golay((int) ((lich48 >> (36 - i * 12)) & 0xFFFL));
            for (int j = 0; j < 24; j++) {
                encoded[i * 24 + j] = (byte) ((word >> (23 - j)) & 1);
            }
        }
        byte[] payload = new byte[18];
        payload[0] = (byte) (fn12 >> 8);
        payload[1] = (byte) fn12;
        System.arraycopy(voice, 0, payload, 2, 16);
        System.arraycopy(convEncode(bits(payload, 144), P2, 272), 0, encoded, 96, 272);
        return frameSymbols(SYNC_STR, encoded);
    }

    /**
     * Decoded 30-byte LSF; the accessors read raw whether or not crcOk is set, so callers must
     * check it first.
     */
    public static final class Lsf {
        public final byte[] raw;
        public final boolean crcOk;

        Lsf(byte[] raw, boolean crcOk) {
            this.raw = raw;
            this.crcOk = crcOk;
        }

        public String dst() {
            return callsign(raw, 0);
        }

        public String src() {
            return callsign(raw, 6);
        }

        public int type() {
            return ((raw[12] & 0xFF) << 8) | (raw[13] & 0xFF);
        }

        public boolean stream() {
            return (type() & 1) != 0;
        }

        /**
         * The data-type field sits in bits 1–2; values 2 and 3 count as voice, and streamVoice
         * writes 2.
         */
        public boolean voice() {
            return ((type() >> 1) & 3) == 2 || ((type() >> 1) & 3) == 3;
        }

        /**
         * Two-bit field in bits 3–4 of the type word.
         */
        public int encryption() {
            return (type() >> 3) & 3;
        }

        /**
         * Bits 7–10, the same place streamVoice and packetType write the CAN.
         */
        public int can() {
            return (type() >> 7) & 0xF;
        }

        /** Decoded META text for display. */
        public String metaText() {
            return M17Meta.single(type(), raw);
        }
    }

    /**
     * Decoded stream frame; lich is null when the four Golay words together needed more than 8
     * corrections, and lichErrors keeps the total either way.
     */
    public static final class Stream {
        public final int fn;          // bit 15 = last frame, bits 14..0 = frame counter
        public final byte[] payload;  // 16 B frame payload
        public final byte[] lich;     // 6 B LICH chunk (null if more than 8 bit errors)
        public final int lichErrors;
        public final float metric;    // decoder path metric (lower = better)

        Stream(int fn, byte[] payload, byte[] lich, int lichErrors, float metric) {
            this.fn = fn;
            this.payload = payload;
            this.lich = lich;
            this.lichErrors = lichErrors;
            this.metric = metric;
        }

        public boolean last() {
            return (fn & 0x8000) != 0;
        }

        /**
         * True for the four highest counter values, 0x7FFC–0x7FFF, whatever the last-frame bit is.
         */
        public boolean signatureNumber() {
            return (fn & 0x7FFF) >= 0x7FFC;
        }

        /** Chunk number from the LICH, or -1 if the LICH was rejected. */
        public int lichCount() {
            return lich == null ? -1 : (lich[5] & 0xFF) >> 5;
        }
    }

    /**
     * Decoded packet frame: on non-EOF frames counter is the sequence number, and on the EOF frame
     * it is a byte count.
     */
    public static final class Packet {
        public final boolean eof;
        public final int counter;
        public final byte[] chunk;    // always 25 B; EOF frame: valid up to count()

        Packet(boolean eof, int counter, byte[] chunk) {
            this.eof = eof;
            this.counter = counter;
            this.chunk = chunk;
        }

        /**
         * encodePacket writes 1..25 as the count on the EOF frame; other frames are always full.
         */
        public int count() {
            return eof ? counter : 25;
        }
    }

    /** Packet-mode TYPE word with the given CAN (clamped to 0..15). */
    public static int packetType(int can) {
        // Bit 0 stays clear, which Lsf.stream reads as packet mode.
        return (can < 0 ? 0 : Math.min(15, can)) << 7;
    }

    public static byte[] encodePacketLsf(String src, String dst, int can) {
        return lsf(src, dst, packetType(can), null);
    }

    /**
     * Maps the protocol byte at the start of a packet payload to a label; 0 and unknown values use
     * localized strings.
     */
    public static String protocolName(int proto) {
        switch (proto) {
            case 0:
                return Txt.s(R.string.modes_m17_proto_raw);
            case 1:
                return "AX.25";
            case 2:
                return "APRS";
            case 3:
                return "6LoWPAN";
            case 4:
                return "IPv4";
            case 5:
                return "SMS";
            case 6:
                return "Winlink";
            default:
                return Txt.s(R.string.modes_m17_proto_other, proto);
        }
    }

    /** SMS packet payload: protocol byte + UTF-8 text (max 818 bytes) + NUL + CRC16. */
    public static byte[] smsPayload(String text) {
        // Layout: 0x05, text bytes, a zero terminator, CRC high, CRC low; "Hi" gives 1 + 2 + 1 + 2
        // = 6 bytes.
        byte[] utf8 = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
        if (utf8.length > 818) {
            utf8 = java.util.Arrays.copyOf(utf8, 818);
        }
        byte[] inner = new byte[1 + 1 + utf8.length + 2];
        inner[0] = 0x05;                                // SMS protocol byte
        System.arraycopy(utf8, 0, inner, 1, utf8.length);
        // The CRC covers the protocol byte, text and terminator; the terminator needs no write
        // because a new array is zero-filled.
        int crc = crc16(inner, inner.length - 2);
        inner[inner.length - 2] = (byte) (crc >> 8);
        inner[inner.length - 1] = (byte) crc;
        return inner;
    }

    /** frame bits = 200 data + EOF flag + 5-bit counter. */
    static byte[] packetBits(byte[] data25, boolean eof, int counter) {
        byte[] output = new byte[206];
        for (int i = 0; i < 200; i++) {
            output[i] = (byte) ((data25[i >> 3] >> (7 - (i & 7))) & 1);
        }
        // The EOF flag sits above a 5-bit counter; an EOF frame holding 7 bytes gives 0x27, sent
        // as 1 0 0 1 1 1 in bits 200–205.
        int header = ((eof ? 1 : 0) << 5) | (counter & 0x1F);
        for (int i = 0; i < 6; i++) {
            output[200 + i] = (byte) ((header >> (5 - i)) & 1);
        }
        return output;
    }

    public static int[] packetSymbols(byte[] data25, boolean eof, int counter) {
        // Null or short data is zero-padded to 25 bytes, and longer data is cut.
        byte[] padded = new byte[25];
        if (data25 != null) {
            System.arraycopy(data25, 0, padded, 0, Math.min(25, data25.length));
        }
        return frameSymbols(SYNC_PKT, convEncode(packetBits(padded, eof, counter), P3, 368));
    }

    /** 25-B chunking into packet frames (no preamble/LSF/tail). */
    public static List<int[]> encodePacket(byte[] data) {
        List<int[]> frames = new ArrayList<>();
        if (data == null || data.length == 0) {
            return frames;
        }
        int pos = 0, counter = 0;
        while (pos < data.length && counter < 33) {
            int take = Math.min(25, data.length - pos);
            // 60 bytes give three frames: 25 bytes with counter 0, 25 with counter 1, then 10
            // bytes with EOF and a counter field of 10.
            boolean eof = pos + take >= data.length;
            byte[] chunk = new byte[25];
            System.arraycopy(data, pos, chunk, 0, take);
            // The EOF frame carries its byte count in place of a sequence number, and counter
            // advances only after non-EOF frames.
            frames.add(packetSymbols(chunk, eof, eof ? take : counter));
            pos += take;
            if (!eof) {
                counter++;
            }
        }
        return frames;
    }

    /** Preamble + LSF + packet frames + EOT → complete symbol stream. */
    public static int[] packetTransmission(String src, String dst, int can, byte[] payload) {
        List<int[]> packetFrames = encodePacket(payload);
        // Preamble, LSF, one 192-symbol block per packet frame, and the tail; the 60-byte example
        // gives 6 × 192 = 1152 symbols, 240 ms at SYM_RATE.
        int total = 192 + 192 + packetFrames.size() * 192 + 192;
        int[] output = new int[total];
        int position = 0;
        System.arraycopy(preamble(), 0, output, position, 192);
        position += 192;
        System.arraycopy(lsfSymbols(encodePacketLsf(src, dst, can)), 0, output, position, 192);
        position += 192;
        for (int[] frame : packetFrames) {
            System.arraycopy(frame, 0, output, position, 192);
            position += 192;
        }
        System.arraycopy(eotTail(), 0, output, position, 192);
        return output;
    }

    /** Decode one received packet frame (no sync). */
    public static Packet decodePacket(float[] soft, int offset) {
        // offset points at the 184 data symbols after the sync; 368 soft bits decode to 200 data
        // bits plus the 6 header bits.
        byte[] decoded = viterbi(softBits(soft, offset), 0, 368, P3, 206, null);
        byte[] data = pack(decoded, 25);
        int header = 0;
        for (int i = 0; i < 6; i++) {
            header = (header << 1) | (decoded[200 + i] & 1);
        }
        return new Packet((header & 0x20) != 0, header & 0x1F, data);
    }

    /**
     * Collect a complete message: chunks 0..counter-1 + EOF chunk, then the trailing CRC16.
     * {@code null} if incomplete/corrupt.
     */
    public static byte[] assemble(List<Packet> packets) {
        if (packets == null || packets.isEmpty()) {
            return null;
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Frames must arrive in order with counters 0, 1, 2, … and exactly one EOF frame, at the
        // end.
        int expected = 0;
        for (int i = 0; i < packets.size(); i++) {
            Packet packet = packets.get(i);
            boolean isLast = i == packets.size() - 1;
            if (packet.eof != isLast) {
                return null;    // EOF must be exactly the last frame
            }
            if (!packet.eof && packet.counter != expected) {
                return null;    // hole or duplicate in the counter sequence
            }
            int count = packet.count();
            // On the EOF frame count comes from counter, so a corrupted value of 0 or over 25
            // rejects the message.
            if (count < 1 || count > 25) {
                return null;
            }
            output.write(packet.chunk, 0, count);
            if (!packet.eof) {
                expected++;
            }
        }
        byte[] bytes = output.toByteArray();
        // Needs at least one content byte plus the 2-byte CRC.
        if (bytes.length < 3) {
            return null;
        }
        int crcReceived = ((bytes[bytes.length - 2] & 0xFF) << 8) | (bytes[bytes.length - 1] & 0xFF);
        // The CRC is stripped on success, so an smsPayload round trip returns 0x05, the text and
        // the terminator, which is the form smsText accepts.
        return crc16(bytes, bytes.length - 2) == crcReceived
                ? java.util.Arrays.copyOf(bytes, bytes.length - 2)
                : null;
    }

    public static String smsText(byte[] payload) {
        if (payload == null || payload.length < 2 || (payload[0] & 0xFF) != 0x05) {
            return null;    // only SMS payloads
        }
        // Text runs from byte 1 to the first zero byte, or to the end when there is no terminator.
        int end = 1;
        while (end < payload.length && payload[end] != 0) {
            end++;
        }
        return new String(payload, 1, end - 1, StandardCharsets.UTF_8);
    }

    // ---- RX soft decode ----

    /** Soft symbols → derandomized, deinterleaved soft bits. */
    static float[] softBits(float[] soft, int start) {
        float[] derandomized = new float[368];
        float[] metrics = new float[368];
        for (int i = 0; i < 184; i++) {
            // ±3 scales to ±1.5 and ±1 to ±0.5, and positive values favour bit 1 in viterbi. The
            // first bit is the sign negated, since +3 and +1 carry 0; the second is |x|·2 − 2,
            // giving +1 for the outer levels and −1 for the inner ones.
            float bit0 = Math.max(-1.5f, Math.min(1.5f, soft[start + i] / 2));    // ±3 → ±1.5
            float bit1 = clamp(-bit0);
            float bit2 = clamp(Math.abs(bit0) * 2 - 2);
            // undo the randomizer
            derandomized[i * 2] = randBit(i * 2) != 0 ? -bit1 : bit1;
            derandomized[i * 2 + 1] = randBit(i * 2 + 1) != 0 ? -bit2 : bit2;
        }
        // Inverse of frameSymbols: position i carried coded bit INTRL[i].
        for (int i = 0; i < 368; i++) {
            metrics[INTRL[i]] = derandomized[i];
        }
        return metrics;
    }

    private static float clamp(float value) {
        return Math.max(-1.0f, Math.min(1.0f, value));
    }

    /** Minimal K=5 Viterbi decoder (soft decisions, punctured, tail-terminated). */
    static byte[] viterbi(float[] soft, int offset, int nSoft,
                          byte[] puncture, int nInfo, float[] metricOut) {
        // nInfo steps plus 4 flush steps, each with two coded bits.
        int steps = nInfo + 4;
        float[] llr = new float[steps * 2];
        int index = offset;
        int pIdx = 0, end = offset + nSoft;
        // Dropped positions get 0, which favours neither bit, while kept positions take the next
        // soft value; the pattern advances exactly as in convEncode.
        for (int i = 0; i < steps * 2; i++) {
            llr[i] = (puncture[pIdx] != 0 && index < end) ? soft[index++] : 0;
            pIdx = (pIdx + 1) % puncture.length;
        }
        float[] pathMetric = new float[16];
        float[] newMetric = new float[16];
        // 1e9 marks unreachable states; only state 0 starts reachable because the encoder starts
        // there.
        java.util.Arrays.fill(pathMetric, 1e9f);
        pathMetric[0] = 0;
        byte[][] history = new byte[steps][16];
        byte[][] bitHistory = new byte[steps][16];
        for (int i = 0; i < steps; i++) {
            java.util.Arrays.fill(newMetric, 1e9f);
            float s0 = llr[i * 2];
            float s1 = llr[i * 2 + 1];
            for (int state = 0; state < 16; state++) {
                if (pathMetric[state] >= 1e8f) {
                    continue;
                }
                for (int input = 0; input < 2; input++) {
                    int s3 = (state >> 3) & 1;
                    int next = ((state << 1) | input) & 0xF;
                    // Each expected coded bit is mapped to ±1 and multiplied by its soft value;
                    // subtracting this correlation makes paths that agree cheaper. The expected
                    // bits use convEncode's g1 and g2 taps.
                    float cost = pathMetric[state]
                            - (((input ^ ((state >> 2) & 1) ^ s3) * 2 - 1) * s0
                            + ((input ^ (state & 1) ^ ((state >> 1) & 1) ^ s3) * 2 - 1) * s1);
                    // The strict comparison keeps the first predecessor found on ties.
                    if (cost < newMetric[next]) {
                        newMetric[next] = cost;
                        history[i][next] = (byte) state;
                        bitHistory[i][next] = (byte) input;
                    }
                }
            }
            // Swapping the two arrays reuses them instead of allocating every step.
            float[] swap = newMetric;
            newMetric = pathMetric;
            pathMetric = swap;
        }
        byte[] decoded = new byte[nInfo];
        int state = 0;
        // Traceback starts at state 0, where the flush bits left the encoder; the flush steps past
        // nInfo are walked but not stored.
        for (int i = steps - 1; i >= 0; i--) {
            if (i < nInfo) {
                decoded[i] = bitHistory[i][state];
            }
            state = history[i][state];
        }
        if (metricOut != null) {
            // Reports the final metric of state 0, which decodeStream stores as Stream.metric.
            metricOut[0] = pathMetric[0];
        }
        return decoded;
    }

    static byte[] pack(byte[] bits, int nBytes) {
        byte[] output = new byte[nBytes];
        // MSB first; stops at whichever runs out first, so missing bits leave zeros.
        for (int i = 0; i < nBytes * 8 && i < bits.length; i++) {
            if (bits[i] != 0) {
                output[i >> 3] |= (byte) (0x80 >> (i & 7));
            }
        }
        return output;
    }

    /** Decode a full LSF from the 184 soft symbols at {@code offset}. */
    public static Lsf decodeLsf(float[] symbolBuffer, int offset) {
        // offset addresses the 184 soft symbols after the sync word.
        byte[] decoded = viterbi(softBits(symbolBuffer, offset), 0, 368, P1, 240, null);
        byte[] raw = pack(decoded, 30);
        int crc = ((raw[28] & 0xFF) << 8) | (raw[29] & 0xFF);
        // The Lsf is returned even on a CRC mismatch, with crcOk false.
        return new Lsf(raw, crc16(raw, 28) == crc);
    }

    /**
     * True if the frame number is one of the four signature frame numbers (0x7FFC..0x7FFF,
     * ignoring the last-frame bit), unless {@code metaPresent} is explicitly false.
     */
    public static boolean signatureFrame(int fn, Boolean metaPresent) {
        // A null metaPresent counts as present; only an explicit FALSE suppresses the match.
        return (fn & 0x7FFF) >= 0x7FFC && !Boolean.FALSE.equals(metaPresent);
    }

    /** Decode one stream frame (184 soft symbols at {@code offset}, no sync). */
    public static Stream decodeStream(float[] symbolBuffer, int offset) {
        float[] bits = softBits(symbolBuffer, offset);
        long lich48 = 0;
        int golayErrors = 0;
        for (int i = 0; i < 4; i++) {
            int word = 0;
            for (int j = 0; j < 24; j++) {
                // Hard decisions on coded bits 0–95: a positive soft bit becomes 1, 24 bits per
                // Golay word.
                word = (word << 1) | (bits[i * 24 + j] > 0 ? 1 : 0);
            }
            int[] decoded = golayDecode(word);
            lich48 = (lich48 << 12) | decoded[0];
            // Errors are summed over the four words; the LICH is kept only if the total is 8 or
            // less.
            golayErrors += decoded[1];
        }
        byte[] lich = new byte[6];
        long temp = lich48;
        for (int i = 5; i >= 0; i--) {
            lich[i] = (byte) temp;
            temp >>>= 8;
        }
        float[] metric = new float[1];
        // Coded bits 96–367 hold the punctured payload, 144 info bits.
        byte[] decoded = viterbi(bits, 96, 272, P2, 144, metric);
        byte[] payload = pack(decoded, 18);
        // Full 16-bit value, including the last-frame bit that Stream.last tests.
        int fn = ((payload[0] & 0xFF) << 8) | (payload[1] & 0xFF);
        return new Stream(fn, java.util.Arrays.copyOfRange(payload, 2, 18),
                golayErrors <= 8 ? lich : null, golayErrors, metric[0]);
    }
}
