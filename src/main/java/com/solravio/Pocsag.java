/*
 * Builds POCSAG pager transmissions and recovers pages from received bit streams. For sending,
 * words turns each Page into an address codeword placed in the frame set by its low three RIC
 * bits, followed by numeric or 7-bit data codewords. bits then wraps these words in a preamble and
 * sync-led batches, and pack or atomSymbols turn the bits into bytes or a symbol stream, with
 * waveform and level giving the tone settings. For receiving, decode walks a demodulated bit
 * array, locks onto sync words, repairs each codeword through correct and assembles Pages from
 * address and data words. All members are static and share no state; sign, sender and body add and
 * strip a callsign prefix in message text.
 */
package com.solravio;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * POCSAG paging: encoding pages to a bit stream and decoding them back.
 *
 * A transmission is a preamble of alternating bits, then batches of a
 * 32-bit frame-sync codeword (0x7CD215D8) followed by 16 codewords.
 * Codewords are sent MSB-first.
 *
 * A codeword holds 21 information bits, the 10 check bits of the (31,21) BCH
 * code with generator x^10+x^9+x^8+x^6+x^5+x^3+1 (0x769), and an even-parity
 * bit. The top information bit tells data words (1) from address words (0).
 * Numeric pages (function 0) carry 4-bit characters, alphanumeric pages
 * (function 3) 7-bit characters, both shifted in LSB-first.
 */
public final class Pocsag {

    /** Symbol rate of the stream built by {@link #atomSymbols(int[], int)} (symbols/sec). */
    public static final int ATOM_SYMBOL_RATE = 4800;

    public static final int SYNC = 0x7CD215D8;                // frame sync codeword
    public static final int IDLE = 0x7A89C197;                // idle codeword

    private static final int GENERATOR_POLY = 0x769;  // x^10+x^9+x^8+x^6+x^5+x^3+1, for the systematic (31,21) BCH code
    /**
     * The index in this string is the 4-bit numeric code. Code 12, the space, is both the padding
     * nibble and a character the decoder drops.
     */
    private static final String NUMERIC = "0123456789*U -)(";

    private Pocsag() {}

    /* ============ Codeword construction (BCH + even parity) ============
       Codeword = 21-bit info | 10 BCH check bits | 1 even-parity bit. */

    /** 10 BCH check bits for a 21-bit info field (info<<10 mod the checking poly). */
    public static int bch(int info21) {
        // The info bits sit above 10 zero bits, so the remainder after division by the 11-bit
        // generator is exactly the check field. Example: info 1 gives 0x400, and one XOR with
        // 0x769 at i = 10 leaves 0x369.
        long r = ((long) (info21 & 0x1FFFFF)) << 10;
        // This is long division in GF(2): each set bit from 30 down to 10 is cleared by XORing the
        // generator aligned under it, which leaves only bits 9..0.
        for (int i = 30; i >= 10; i--)
            if ((r & (1L << i)) != 0L) r ^= ((long) GENERATOR_POLY) << (i - 10);
        return (int) (r & 0x3FF);
    }

    /**
     * Build a full 32-bit codeword from a 21-bit information field:
     * info in bits 31..11, BCH check bits in bits 10..1, and in bit 0 the
     * even parity over bits 31..1.
     */
    public static int codeword(int info21) {
        // body is 31 bits, with the info in bits 30..10 and the check bits in 9..0; the shift
        // frees bit 0 for parity. Worked: info 1 gives body 0x769 and data 0xED2; popcount 7 is
        // odd, so the codeword is 0xED3.
        long body = ((info21 & 0x1FFFFFL) << 10) | bch(info21);
        int data = ((int) (body & 0xFFFFFFFFL)) << 1;
        return data | (Integer.bitCount(data) & 1);   // even parity: set bit0 if popcount odd
    }

    /** True if a full codeword is error-free (BCH syndrome 0 + even parity). */
    public static boolean check(int cw) {
        long body = cw & 0xFFFFFFFFL;
        // Dropping the parity bit leaves the 31 BCH bits. A valid word reduces to remainder 0 the
        // same way bch divides, and parity is checked over all 32 bits.
        long r = body >>> 1;
        for (int i = 30; i >= 10; i--)
            if ((r & (1L << i)) != 0L) r ^= ((long) GENERATOR_POLY) << (i - 10);
        return (r & 0x3FF) == 0L && (Long.bitCount(body) & 1) == 0;
    }

    /**
     * Repair a damaged codeword: its 31 BCH bits are fixed by the only 1-bit
     * flip, else the only 2-bit flip, that gives syndrome 0, and the result is
     * kept if the received parity bit matches it. Otherwise the original word
     * is returned (detect-only, caller drops it).
     */
    public static int correct(int cw) {
        long value = cw & 0xFFFFFFFFL;
        // A valid word comes back as it is, so error-free input costs one syndrome check.
        if (check(cw)) return cw;
        int parity = cw & 1;
        value = value >>> 1;                     // 31 BCH bits (bits 31..1)
        int candidate = auto((int) value);
        if (candidate >= 0) {
            int p = Integer.bitCount(candidate) & 1;
            // The received parity bit must agree with the even parity of the repaired 31 bits. A
            // BCH-valid word whose parity bit is wrong also ends up here and is returned
            // unchanged, so check still rejects it.
            if (parity == p) return (candidate << 1) | parity;
        }
        return cw;
    }

    /** Search 1-bit then 2-bit flips; return a hit only if exactly one exists, else -1. */
    private static int auto(int value) {
        // A zero syndrome means only the parity bit was wrong; the 31 bits come back untouched for
        // correct to judge.
        if (syndrome(value) == 0) return value & 0x7FFFFFFF;
        // A unique single-bit fix wins without trying pairs. An ambiguous single-bit result (-2)
        // gives up at once, and the 465 two-bit flips are tried only when no single flip works.
        int found = corrector(value, 1, 0, 0, -1);
        if (found == -2) return -1;
        if (found < 0) found = corrector(value, 2, 0, 0, -1);
        return found < 0 ? -1 : found;
    }

    /** Try every set of {@code flips} bit flips from bit {@code start}; {@code found} is -1 (no hit yet), the hit, or -2 (several). */
    private static int corrector(int value, int flips, int start, int mask, int found) {
        // Base case: the mask now holds exactly the requested number of flipped bits, so this
        // candidate is tested and folded into found.
        if (flips == 0) {
            int candidate = value ^ mask;
            if (syndrome(candidate) == 0) return oneOf(found, candidate & 0x7FFFFFFF);
            return found;
        }
        // Bits are picked in rising order from start, so each set of flips is tried once. The loop
        // stops early once two different hits have made found -2.
        for (int bit = start; bit < 31 && found != -2; bit++)
            found = corrector(value, flips - 1, bit + 1, mask | (1 << bit), found);
        return found;
    }

    /**
     * The first hit is kept, a repeat of the same value changes nothing, and a different value
     * marks the result ambiguous (-2); hits are never negative because they are masked to 31 bits.
     */
    private static int oneOf(int found, int candidate) {
        if (found < 0) return candidate;
        return found == candidate ? found : -2;
    }

    /** BCH syndrome of a 31-bit field (0 = valid). */
    private static int syndrome(int value) {
        // This is the same division as bch and check, applied to a word that already carries its
        // check bits, so any nonzero remainder means errors.
        long r = value & 0x7FFFFFFFL;
        for (int i = 30; i >= 10; i--)
            if ((r & (1L << i)) != 0L) r ^= ((long) GENERATOR_POLY) << (i - 10);
        return (int) (r & 0x3FF);
    }

    /**
     * The single address codeword for a pager. RIC bits 20..3 (18 bits) are the
     * upper bits of the 21-bit information field, the 2 function bits the
     * lowest. Wrapped into a full codeword.
     */
    public static int addressWord(int ric, int function) {
        // The low three RIC bits are not sent; the frame the word sits in implies them. Example:
        // RIC 0x12345 gives high18 0x2468, and with function 3 the info field is 0x91A3, with bit
        // 20 clear as in every address word.
        int high18 = (ric & 0x1FFFFF) >> 3;                 // RIC bits 20..3
        int info   = (high18 << 2) | (function & 3);
        return codeword(info & 0x1FFFFF);
    }

    /** A short message as 7-bit character data codewords (function 3). */
    public static List<Integer> messageWords(String text) {
        // Each character adds 7 bits LSB-first to one flat list, so characters can straddle
        // codewords; empty text yields no data words.
        List<Integer> bits = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            int b = text.charAt(i) & 0x7F;
            for (int k = 0; k < 7; k++) bits.add((b >> k) & 1);   // LSB-first
        }
        while (bits.size() % 20 != 0) bits.add(0);
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < bits.size(); i += 20) {
            int d = 0;
            // The first list bit becomes the most significant payload bit. Example: "A" (0x41)
            // gives 1,0,0,0,0,0,1 and then 13 zeros, so d is 0x82000 and the info field is
            // 0x182000.
            for (int k = 0; k < 20; k++) d = (d << 1) | bits.get(i + k);
            out.add(codeword(0x100000 | d));                  // MSB of info = 1 → data
        }
        return out;
    }

    /** BCD data words for a function-0 numeric pager page. Bits are shipped LSB-first. */
    public static List<Integer> numericWords(String text) {
        List<Integer> bits = new ArrayList<>();
        // Upper-casing maps a lower-case u to U, and square brackets are taken as the round ones.
        // Any other character outside the table throws.
        String upper = text.toUpperCase(Locale.US).replace('[', '(').replace(']', ')');
        for (int i = 0; i < upper.length(); i++) {
            int digit = NUMERIC.indexOf(upper.charAt(i));
            if (digit < 0) throw new IllegalArgumentException("not a numeric pager character: " + upper.charAt(i));
            for (int k = 0; k < 4; k++) bits.add((digit >> k) & 1);
        }
        // Padding uses code 0xC, the table's space, one nibble at a time. The count is already a
        // multiple of 4, so this reaches a multiple of 20, which is five characters per data word.
        while (bits.size() % 20 != 0)
            for (int k = 0; k < 4; k++) bits.add((0xC >> k) & 1);
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < bits.size(); i += 20) {
            int d = 0;
            for (int k = 0; k < 20; k++) d = (d << 1) | bits.get(i + k);
            out.add(codeword(0x100000 | d));
        }
        return out;
    }

    /** One page: target RIC, function bits and text. */
    public static final class Page {
        /**
         * words encodes func 0 as numeric and func 3 as alphanumeric, and sends only the address
         * word for functions 1 and 2.
         */
        public final int ric, func;
        public final String text;
        /** Bit errors corrected in this page's address and data words. */
        public int corrected;
        /** The RIC could not be read; such a page reports RIC -1. */
        public boolean ricUnreadable;
        /** The message was not closed by a terminator character or an idle word. */
        public boolean incomplete;
        /** The message ran into the end of the bit stream. */
        public boolean audioEnded;
        /** The address codeword itself needed bit correction. */
        public boolean addressRepaired;
        /** Bit index into the demodulated stream of the sync this page was found after. */
        public int startBit;
        /** Audio sample where this page began. */
        public int startSample;

        /**
         * func is masked to 0..3 and a null text becomes empty, so the encoders read both without
         * checks.
         */
        public Page(int ric, int func, String text) {
            this.ric = ric;
            this.func = func & 3;
            this.text = text == null ? "" : text;  
        }
    }

    /** Build the codeword sequence (without syncs) for a list of pages. */
    public static List<Integer> words(List<Page> pages) {
        // Word positions count from the first batch slot, so w.size() % 16 is the slot the next
        // word takes once bits inserts the syncs.
        List<Integer> w = new ArrayList<>();
        for (Page p : pages) {
            if (p.ric < 0 || p.ric > 0x1FFFFF) {
                throw new IllegalArgumentException("RIC out of range");
            }
            // Each frame is two codewords. If the next free slot is already past this frame, idles
            // run on into the next batch, up to 15 of them. When the count is odd, the address
            // takes the second slot of its frame.
            int cwIndex = p.ric & 0x7;                     // frame 0..7 within the batch
            // pad with idles so the address lands in its frame
            while (((w.size() / 2) % 8) != cwIndex) w.add(IDLE);
            w.add(addressWord(p.ric, p.func));
            // Functions 1 and 2 get only the address word, and their text is ignored.
            if (p.func == 0) w.addAll(numericWords(p.text));
            else if (p.func == 3) w.addAll(messageWords(p.text));
        }
        return w;
    }

    /* ========= The framing transmission format (FSK bit stream) ========= */

    /** True if the word count fills its last batch exactly. */
    static boolean endsBatchExactly(int wordCount) {
        // Zero words never count as filling a batch, so an empty page list gets no extra idle
        // batch.
        return wordCount > 0 && (wordCount % 16 == 0);
    }

    /**
     * Full frame: 576-bit preamble (alternating bits), then for each batch
     * a 32-bit sync followed by 16 codewords (idle-padded past the end).
     * An exactly filled last batch is followed by one more batch of idles,
     * and a single idle word ends the stream.
     */
    public static int[] bits(List<Page> pages) {
        List<Integer> words = words(pages);
        List<Integer> all = new ArrayList<>();
        // Preamble: 576 bits 1,0,1,0,…
        for (int i = 0; i < 576; i++) all.add(1 - (i % 2));
        int total = words.size();
        // At least one batch is always sent, even with no words. Example: 20 words give two
        // batches (16 words, then 4 words and 12 idles), so the stream is 576 + 2×544 + 32 = 1696
        // bits.
        for (int start = 0; ; start += 16) {
            all.addAll(wordBits(SYNC));
            for (int i = 0; i < 16; i++) {
                int idx = start + i;
                all.addAll(wordBits(idx < total ? words.get(idx) : IDLE));
            }
            if (start + 16 >= total) break;
        }
        // When the words end exactly at a batch boundary, no idle follows them yet, so a whole
        // idle batch is added and the decoder meets an idle after the last page.
        if (endsBatchExactly(total)) {
            all.addAll(wordBits(SYNC));
            for (int i = 0; i < 16; i++) all.addAll(wordBits(IDLE));
        }
        // This trailing idle word has no sync before it.
        all.addAll(wordBits(IDLE));
        int[] out = new int[all.size()];
        for (int i = 0; i < out.length; i++) out[i] = all.get(i);
        return out;
    }

    private static List<Integer> wordBits(int word) {
        List<Integer> b = new ArrayList<>(32);
        // The long mask keeps bit 31 from sign-extending while bits are taken MSB-first.
        long u = word & 0xFFFFFFFFL;
        for (int i = 31; i >= 0; i--) b.add((int) ((u >> i) & 1L));
        return b;
    }

    /**
     * Pack the bit stream 4 bits per byte as 2-bit symbols, zero-padded to a
     * multiple of 4. Bits b[0], b[1], b[2], b[3] land in the low bit of byte
     * bit pairs 7-6, 5-4, 3-2 and 1-0.
     */
    public static byte[] pack(int[] bits) {
        // The bit count is rounded up to a multiple of 4, and each bit fills a 2-bit field whose
        // high bit is always 0. Example: bits 1,0,1,1 give 01 00 01 01 = 0x45, and 5 bits take 2
        // bytes.
        int total = (bits.length + 3) & ~3;
        int nbytes = total / 4;
        byte[] bytes = new byte[nbytes];
        for (int i = 0; i < total; i += 4) {
            int b = 0;
            for (int k = 0; k < 4; k++) {
                int v = (i + k) < bits.length ? (bits[i + k] & 1) : 0;
                b = (b << 2) | v;
            }
            bytes[i / 4] = (byte) b;
        }
        return bytes;
    }

    /**
     * Symbol stream at {@link #ATOM_SYMBOL_RATE}: each bit is held as +3 (0)
     * or -3 (1) for its share of the symbols, with bit boundaries rounded from
     * their exact positions so fractional symbols-per-bit rates keep their
     * timing. Unknown baud rates fall back to 1200; the tail is padded to a
     * multiple of 4 symbols with the last bit's level.
     */
    public static int[] atomSymbols(int[] bits, int baud) {
        // Symbols per bit are 4800/1200 = 4, 4800/2400 = 2 and 4800/512 = 9.375, which is why each
        // bit's end is rounded instead of using a fixed count.
        if (baud != 512 && baud != 2400) baud = 1200;
        long half = baud / 2;
        // The total is the rounded end of the last bit, rounded up to a multiple of 4, so pos
        // never passes it. Example: 3 bits at 512 baud end at (14400+256)/512 = 28, already a
        // multiple of 4.
        int total = (int) (((bits.length * (long) ATOM_SYMBOL_RATE + half) / baud + 3L) & ~3L);
        int[] out = new int[total];
        int pos = 0;
        for (int i = 0; i < bits.length; i++) {
            // Bit i ends at round((i+1)·4800/baud). At 512 baud bit 0 ends at 5056/512 = 9 and bit
            // 1 at 9856/512 = 19, so bits get 9 or 10 symbols and average 9.375.
            int end = (int) (((i + 1) * (long) ATOM_SYMBOL_RATE + half) / baud);
            int symbol = (bits[i] & 1) == 0 ? 3 : -3;
            for (; pos < end; pos++) out[pos] = symbol;
        }
        // Empty input has no last bit, so the padding uses the level for 0.
        int last = bits.length == 0 || (bits[bits.length - 1] & 1) == 0 ? 3 : -3;
        for (; pos < total; pos++) out[pos] = last;
        return out;
    }

    /** Peak level of the FSK tone for {@code baud}. */
    public static int level(int baud) {
        // Any rate other than 512 and 2400 gets the 1200 level, the same fallback that atomSymbols
        // and seconds use.
        if (baud == 512)  return 4600;
        if (baud == 2400) return 7000;
        return 6500; 
    }

    /**
     * The 11-byte waveform descriptor for {@code baud}: a fixed header, two
     * 16-bit little-endian rate parameters, then the low and high tone levels
     * (±{@link #level(int)}) as 16-bit little-endian values.
     */
    public static byte[] waveform(int baud) {
        int cyc, symRate;
        // cyc and symRate are written exactly as set here, and any other baud falls back to the
        // 1200 settings.
        if (baud == 512)  { cyc = 8; symRate = 125;
        } else if (baud == 2400) { cyc = 3; symRate = 10; }
        else                { cyc = 3; symRate = 20; }
        int level = level(baud);
        byte[] te = new byte[11];
        te[0] = 8; te[1] = 0; te[2] = 2; te[3] = (byte) cyc; te[4] = (byte) (cyc >> 8);
        te[5] = (byte) symRate; te[6] = (byte) (symRate >> 8);
        // The levels go out as two's-complement 16-bit values, low byte first. At 1200 baud −6500
        // is 0xE69C, giving 0x9C then 0xE6, and 6500 gives 0x64 then 0x19.
        te[7] = (byte) (-level); te[8] = (byte) ((-level) >> 8);
        te[9] = (byte) level; te[10] = (byte) (level >> 8);
        return te;
    }

    /** Stream duration in seconds at {@code baud}: bits / bit-rate. */
    public static double seconds(int[] bits, int baud) {
        // Example: the 1696-bit stream for 20 words lasts about 1.41 s at 1200 baud.
        int rate = (baud == 512 || baud == 2400) ? baud : 1200;
        return (double) bits.length / rate;
    }

    /**
     * Prefix a message with a station callsign: {@code "<CALL>: <text>"}.
     * The call is upper-cased, its "-SSID" suffix dropped, non-alphanumerics
     * removed and the rest cut to 9 chars. Empty/null call returns the text bare.
     */
    public static String sign(String call, String text) {
        // Example: " dl1abc-10 " becomes "DL1ABC", so the result is "DL1ABC: text".
        String c = call == null ? "" : call.trim().toUpperCase(Locale.US);
        // A dash at index 0 is not cut here; the character filter below drops it.
        int dash = c.indexOf('-');
        if (dash > 0) c = c.substring(0, dash);            // drop the SSID suffix
        StringBuilder sb = new StringBuilder();
        // Filtering comes before the 9-character cut, so removed characters do not count toward
        // the limit.
        for (int i = 0; i < c.length() && sb.length() < 9; i++) {
            char ch = c.charAt(i);
            if ((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) sb.append(ch);
        }
        // When nothing usable is left of the call, no prefix is added and a null text becomes
        // empty.
        if (sb.length() == 0) return text == null ? "" : text;
        return sb + ": " + (text == null ? "" : text);
    }
    
    /** The "<CALL>: " sender prefix of a decoded message, or null if absent. */
    public static String sender(String text) {
        if (text == null) return null;
        // Only the first ": " counts, and it must sit at index 1..9, which matches the at most
        // nine characters that sign writes.
        int colon = text.indexOf(": ");
        if (colon < 1 || colon > 9) return null;
        String head = text.substring(0, colon);
        for (int i = 0; i < head.length(); i++) {
            char ch = head.charAt(i);
            // Any character outside A–Z and 0–9 means the prefix is not one sign could have
            // written.
            if (!((ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9'))) return null;
        }
        return head;
    }

	/** The decoded message body with any "<CALL>: " sender prefix stripped. */
    public static String body(String text) {
        String s = sender(text);
        // The call and the two characters of ": " are skipped; a null text yields an empty body.
        return s == null ? (text == null ? "" : text) : text.substring(s.length() + 2);
    }

    /**
     * Decode pages from a demodulated bit stream. Slides bit by bit until an
     * exact sync codeword follows a preamble, then reads the 16 codewords of
     * the batch, repairing them with {@link #correct(int)}, and expects the
     * next sync (up to 2 bit errors) right after the batch. Address words open
     * pages, data words fill them; idle and unreadable words close them. A
     * batch that hits a flat (noise) word is skipped without expecting a sync.
     */
    public static List<Page> decode(int[] b) {
        List<Page> out = new ArrayList<>();
        // pg is the page being filled, acc its text and pending the data bits that do not yet make
        // a whole character. All three are reset together whenever a page is closed.
        StringBuilder acc = new StringBuilder();
        int sa = 0;           // bit index of the last sync found after a preamble
        // scanned is the bit position under test. It moves one bit at a time while hunting and
        // jumps 544 bits (a sync plus 16 words) after each batch.
        int scanned = 0;
        List<Integer> pending = new ArrayList<>();
        boolean textEnded = false;   // a NUL/EOT character closed the current text
        // fs = -1 means no sync is expected, so only an exact sync after a preamble can start a
        // batch.
        int fs = -1;          // bit index where the next sync is expected
        Page pg = null;
        while (scanned + 32 <= b.length) {
            int word = wordAt(b, scanned);
            // Within a run of batches the sync may have up to 2 bit errors; a fresh lock needs the
            // exact word with a preamble before it.
            boolean synced = fs == scanned && syncErrors(word) <= 2;
            boolean freshLock = !synced && word == SYNC && preambleBefore(b, scanned);
            if (freshLock) sa = scanned;
            if (!synced && !freshLock) {
                // The expected sync is missing. The open page closes, marked incomplete unless a
                // NUL/EOT ended its text or the following words open cleanly, and hunting resumes
                // bit by bit.
                if (fs == scanned) {
                    finish(out, pg, acc, pending, !(textEnded || endsAfterSync(b, scanned)), false);
                    acc.setLength(0); pending.clear();
                    pg = null; fs = -1;
                }
                scanned++;
                continue;
            }
            boolean terminatorSeen = false;
            for (int s = 0; s < 16; s++) {
                int p = scanned + 32 + 32 * s;
                // A batch cut short by the end of the stream keeps what it read, and the outer
                // loop then ends because fewer than 32 bits remain.
                if (p + 32 > b.length) break;
                int raw = wordAt(b, p);
                // A near-constant word closes the page. terminatorSeen then makes the outer loop
                // skip the rest of the batch without expecting a sync.
                if (flat(raw)) {
                    finish(out, pg, acc, pending, !textEnded, false);
                    acc.setLength(0); pending.clear();
                    pg = null; fs = -1;
                    terminatorSeen = true;
                    break;
                }
                int cw = correct(raw);
                if (cw == IDLE) {
                    finish(out, pg, acc, pending);
                    acc.setLength(0); pending.clear();
                    pg = null;
                    continue;
                }
                // A word that is still invalid after correction loses the page, which is flagged
                // incomplete unless its text was already ended.
                if (!check(cw)) {
                    finish(out, pg, acc, pending, !textEnded, false);
                    acc.setLength(0); pending.clear(); pg = null;
                    continue;
                }
                // This counts the bits that correct changed, the parity bit included.
                int corrected = Integer.bitCount(raw ^ cw);
                // A correction is trusted only if the following word is clean enough; otherwise
                // this word counts as unreadable.
                if (corrected > 0 && !confirmed(b, p, s, corrected)) {
                    finish(out, pg, acc, pending, !textEnded, false);
                    acc.setLength(0); pending.clear(); pg = null;
                    continue;
                }
                if (pg != null && (cw & 0x80000000) != 0) pg.corrected += corrected;
                // Dropping the 10 check bits and the parity bit leaves the 21-bit info field; bit
                // 20 set marks a data word.
                int info = (int) ((cw & 0xFFFFFFFFL) >>> 11);
                if ((info & 0x100000) != 0) {
                    if (pg != null) {
                        int payload = info & 0xFFFFF;
                        int chunk = pg.func == 0 ? 4 : 7;
                        // Payload bits are queued MSB-first, as they were sent, and leftover bits
                        // wait in pending for the next data word.
                        for (int i = 19; i >= 0; i--) pending.add((payload >> i) & 1);
                        while (pending.size() >= chunk) {
                            int code = 0;
                            // The first queued bit becomes the least significant one. Example:
                            // payload 0x82000 queues 1,0,0,0,0,0,1,… so the first 7-bit code is
                            // 0x41, 'A', and the following zero codes set the end flag.
                            for (int i = 0; i < chunk; i++) code |= pending.remove(0) << i;
                            if (pg.func == 0) {
                                // Code 12 is the space used as padding, so a space is never added
                                // to numeric text.
                                if (code < 16 && NUMERIC.charAt(code) != ' ')
                                    acc.append(NUMERIC.charAt(code));
                            } else {
                                // A code of 0 or 4 ends the text, and later characters of this
                                // page are dropped, including the zero padding from messageWords.
                                if (code == 0x00 || code == 0x04) textEnded = true;
                                else if (!textEnded) acc.append((char) code);
                            }
                        }
                    }
                    // Data words with no open page, such as after an address that needed two
                    // corrected bits, are ignored.
                    continue;
                }
                // An address word closes the previous page as complete before the next one opens.
                finish(out, pg, acc, pending);
                acc.setLength(0);
                pending.clear();
                // An address may have at most one corrected bit; with two, no page opens and its
                // data words are skipped.
                if (corrected <= 1) {
                    int high18 = (info >> 2) & 0x3FFFF;
                    // Example: an address in slot 10 is in frame 5, so high18 0x2468 gives RIC
                    // 0x2468 << 3 | 5 = 0x12345.
                    int slot = s / 2;                       // frame number = low 3 RIC bits
                    pg = new Page((high18 << 3) | slot,
                              info & 3, "");
                    pg.corrected = corrected;
                    pg.addressRepaired = corrected > 0;
                    pg.startBit = sa;
                    textEnded = false;
                } else {
                    pg = null;
                }
            }
            // After a flat word the whole batch is skipped and hunting restarts.
            if (terminatorSeen) {
                scanned += 544;
                fs = -1;
                continue;
            } else {
                // A normal batch fixes where the next sync must appear.
                scanned = fs = scanned + 544;
            }
        } 
        // A page still open at the end of the stream is flagged both incomplete and cut by the
        // stream end, unless a NUL/EOT already ended its text.
        finish(out, pg, acc, pending, !textEnded, !textEnded);
        return out;
    }

    /* ---- helpers over a raw bit stream ---- */

    /** See {@link #finish(List, Page, StringBuilder, List, boolean, boolean)}. */
    private static void finish(List<Page> out, Page pg, StringBuilder acc, List<Integer> pending) {
        // With both flags false, the page is closed as complete.
        finish(out, pg, acc, pending, false, false);
    }

    /** Emit the collected text of {@code pg}, if any, as a new {@link Page} with the given incomplete / stream-end flags. */
    private static void finish(List<Page> out, Page pg, StringBuilder acc, List<Integer> pending, boolean unterminated, boolean end_of_audio) {
        // An address with no decoded characters is never emitted.
        if (pg != null && acc.length() != 0) {
            // A fresh Page is built because ric, func and text are final; the caller then drops
            // pg.
            Page finished = new Page(pg.ricUnreadable ? -1 : pg.ric, pg.func, acc.toString());
            finished.corrected = pg.corrected;
            finished.ricUnreadable = pg.ricUnreadable;
            finished.incomplete = unterminated;
            // audioEnded is set only on pages that are also marked incomplete.
            finished.audioEnded = unterminated && end_of_audio;
            finished.addressRepaired = pg.addressRepaired;
            finished.startBit = pg.startBit;
            out.add(finished);
        }
    }
    
    /**
     * True if the words after the sync slot at {@code sa} open cleanly: with an
     * idle word (unreadable words before it are skipped), or with an error-free
     * address word in the first slot.
     */
    static boolean endsAfterSync(int[] b, int sa) {
        // sa is a slot where a sync was expected; the words after it are read as if the sync were
        // there.
        for (int s = 0; s < 16; s++) {
            int p = sa + 32 + 32 * s;
            if (p + 32 > b.length) return false;
            int raw = wordAt(b, p);
            int cw = correct(raw);
            if (cw == IDLE) return true;
            // Words that stay invalid are skipped, and the first valid word that is not idle
            // decides the result.
            if (!check(cw)) continue;
            int info = (int) ((cw & 0xFFFFFFFFL) >>> 11);
            // Only an uncorrected address word in slot 0 counts as a clean opening.
            return s == 0 && (info & 0x100000) == 0 && cw == raw;
        }
        return false;
    }

    /** True if the word is nearly all zeros or all ones (noise or a dead carrier). */
    static boolean flat(int word) {
        int ones = Integer.bitCount(word);
        // Up to three stray bits away from all zeros or all ones still counts as flat.
        return ones <= 3 || ones >= 29;
    }

    /** True if the word after a corrected one (past the next sync at the batch end) is clean enough to trust the correction. */
    static boolean confirmed(int[] b, int p, int s, int corrected) {
        // The word after slot 15 lies past the 32-bit sync that starts the next batch.
        int next = s < 15 ? p + 32 : p + 64;
        // Nothing follows at the end of the stream, so the correction is accepted.
        if (next + 32 > b.length) return true;
        int raw = wordAt(b, next);
        if (flat(raw)) return false;
        int cw = correct(raw);
        if (!check(cw)) return false;
        // After a two-bit correction the next word must be exact; after a one-bit correction it
        // may itself need one bit fixed.
        return Integer.bitCount(raw ^ cw) <= (corrected >= 2 ? 0 : 1);
    }

    /** The 32-bit codeword starting at bit index {@code i}. */
    private static int wordAt(int[] b, int i) {
        int w = 0;
        // Bits go in MSB-first, and the caller must ensure i + 32 ≤ b.length.
        for (int k = 0; k < 32; k++) w = (w << 1) | (b[i + k] & 1);
        return w;
    }

    /** Bit errors between {@code w} and the SYNC codeword. */
    private static int syncErrors(int w) {
        // This is the Hamming distance to SYNC; the mask stops sign extension from adding ones
        // above bit 31.
        return Long.bitCount((w ^ SYNC) & 0xFFFFFFFFL);
    }

    /** True if the 256 bits ending at {@code sa} look like preamble: at least 192 bit transitions. */
    private static boolean preambleBefore(int[] b, int sa) {
        // Fewer than 256 bits before the sync cannot hold the preamble window.
        if (sa < 256) return false;
        int transitions = 0;
        // This counts changes over the 255 neighbouring pairs in the window. A clean 1,0 preamble
        // changes at every pair, and 192 is about three quarters of them.
        for (int i = sa - 256; i < sa - 1; i++) {
            if ((b[i] & 1) != (b[i + 1] & 1)) transitions++;
        }
        return transitions >= 192;
    }
}
