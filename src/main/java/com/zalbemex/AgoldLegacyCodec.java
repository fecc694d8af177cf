/*
 * Translates between canonical command frames and the legacy module's command ids and body
 * layouts. Outgoing, encode picks the legacy id, rewrites channel bodies and builds a route-1
 * request. Incoming, tryDecode lets the shared AgoldEnvelope cut out a frame, and translate maps
 * its id and body back. A command without a legacy counterpart gives -1 from legacyCmd, so carries
 * is false and encode returns null.
 */
package com.zalbemex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.function.Consumer;

/** Adapter for the legacy Agold module dialect: the same envelope, but a
 *  different command set and body layouts. This codec converts command ids and
 *  bodies both ways, so the rest of the app keeps the canonical ones. */
public final class AgoldLegacyCodec implements FrameCodec {

    static final int ALL_CALL = 0xFFFFFA;     // contact id for all-call
    static final int L_ANALOG = 0x35;
    static final int L_CALL_INFO = 0x10;
    static final int L_DIGITAL = 0x36;
    static final int L_FETCH_TEXT = 0x11;
    static final int L_RX_STATE = 0x04;
    static final int L_SEND_TEXT = 0x07;
    static final int L_VERSION = 0x25;
    static final int L_VOLUME = 0x02;
    static final int TEXT_WAITING = 0x70;     // send-text reply: a message is waiting

    /**
     * The envelope does the framing and receives the bridge and log set on this codec.
     */
    private final AgoldEnvelope env = new AgoldEnvelope(true);
    private Consumer<String> log;

    public void setBridge(BridgeListener bridge) { env.setBridge(bridge); }
    public void setLog(Consumer<String> l) { log = l; env.setLog(l); }
    public boolean carries(int cmd) { return legacyCmd(cmd) >= 0; }

    public byte[] encode(Frame f) {
        int lc = legacyCmd(f.cmd);
        // null for commands the legacy module lacks, and also for a channel body of the wrong
        // length.
        if (lc < 0) return null;
        byte[] body;
        switch (f.cmd) {
            case 0x22: body = digitalBody(f.body); break;   // DigitalChannel 0x22 → 0x36
            case 0x23: body = analogBody(f.body); break;    // AnalogChannel  0x23 → 0x35
            default:   body = f.body;
        }
        if (body == null) return null;
        int[] b = new int[body.length];
        // Bytes are widened to 0..255 because request takes ints.
        for (int i = 0; i < body.length; i++) b[i] = body[i] & 0xFF;
        return AgoldFrames.request(1, lc, b);
    }

    // 19-byte analog channel body → the legacy 15-byte one.
    static byte[] analogBody(byte[] ag) {
        // Any length other than 19 gives null, and encode passes that on.
        if (ag == null || ag.length != 19) return null;
        ByteBuffer a = ByteBuffer.wrap(ag).order(ByteOrder.LITTLE_ENDIAN);
        int rx = a.getInt(), tx = a.getInt();
        // After the two little-endian frequencies at 0..7, the fields are single bytes at 8..14.
        int bf = ag[8] & 0xFF, bw = ag[9] & 0xFF, sq = ag[10] & 0xFF;
        int txTone = ag[11] & 0xFF;   int txToneVal = ag[12] & 0xFF;
        int rxTone = ag[13] & 0xFF;   int rxToneVal = ag[14] & 0xFF;
        ByteBuffer o = ByteBuffer.allocate(15).order(ByteOrder.LITTLE_ENDIAN);
        // Legacy byte 0 is 0x80 only when byte 8 is 1, else 0; the output is 1+1+4+4+1+1+1+1+1 =
        // 15 bytes.
        o.put((byte) (bf == 1 ? 0x80 : 0x00));
        o.put((byte) bw);
        o.putInt(rx);
        o.putInt(tx);
        o.put((byte) sq);
        o.put((byte) toneType(txTone));
        // The tone value is kept only when the tone kind is nonzero; otherwise 0 is written.
        o.put((byte) (txTone == 0 ? 0 : txToneVal));
        o.put((byte) toneType(rxTone));
        o.put((byte) (rxTone == 0 ? 0 : rxToneVal));
        return o.array();
    }

    // 163-byte little-endian digital channel body → the legacy 156-byte one
    // (frequencies little-endian, the rest big-endian).
    static byte[] digitalBody(byte[] ag) {
        if (ag == null || ag.length != 163) return null;
        ByteBuffer a = ByteBuffer.wrap(ag).order(ByteOrder.LITTLE_ENDIAN);
        // Input layout: three ints, 32 receive-list ints ending at byte 140, the target at
        // 140..143, single bytes at 144..150, then 151..158 copied unchanged.
        int rx = a.getInt(), tx = a.getInt(), zone = a.getInt();
        int[] rxList = new int[32];
        for (int i = 0; i < 32; i++) rxList[i] = a.getInt();
        int tgt = a.getInt();
        int ct = ag[144] & 0xFF, cc = ag[145] & 0xFF, st = ag[146] & 0xFF;
        int tot = ag[150] & 0xFF;
        int callType;  // call type 0 → 1, 2 (all-call) → 4, anything else → 2
        if      (ct == 0) callType = 1;
        else if (ct == 2) callType = 4;
        else              callType = 2;
        // The output is 1 + 8 + 4 + 1 + 1 + 4 + 1 + 8 + 128 = 156 bytes.
        ByteBuffer o = ByteBuffer.allocate(156);
        o.put((byte) cc);
        o.order(ByteOrder.LITTLE_ENDIAN).putInt(rx).putInt(tx); // frequencies LE
        o.order(ByteOrder.BIG_ENDIAN);                          // the rest BE
        // Ids keep only their low 24 bits but still take four bytes each.
        o.putInt(zone & 0xFFFFFF);
        o.put((byte) st);
        o.put((byte) callType);
        o.putInt(callType == 4 ? ALL_CALL : (tgt & 0xFFFFFF));
        // A value of 1 passes through; every other value becomes 0xFF.
        o.put((byte) (tot == 1 ? 1 : 0xff));
        o.put(ag, 151, 8);                  // bytes 151..158 as they are
        for (int i = 0; i < 32; i++) o.putInt(rxList[i] & 0xFFFFFF);
        return o.array();
    }

    // Legacy text body: 9 for group or 2 for private, a 24-bit id, the UTF-16LE
    // text, then four zero bytes.
    static byte[] textBody(boolean group, int id, String text) {
        // The four trailing zeros come from the new array's zero fill; e.g. "Hi" is 4 UTF-16LE
        // bytes, making 12 bytes in all.
        byte[] t = text.getBytes(StandardCharsets.UTF_16LE);
        byte[] b = new byte[4 + t.length + 4];
        b[0] = (byte) (group ? 0x09 : 0x02);
        // Only the low 24 bits of id are written, high byte first.
        b[1] = (byte) (id >> 16); b[2] = (byte) (id >> 8); b[3] = (byte) id;
        System.arraycopy(t, 0, b, 4, t.length);
        return b;
    }

    public int tryDecode(byte[] buf, int off, int len, Frame[] out) {
        int n = env.tryDecode(buf, off, len, out);
        // Translation runs only when the envelope produced a frame; the count n is returned
        // unchanged.
        if (n > 0 && out[0] != null) out[0] = translate(out[0]);
        return n;
    }

    // Legacy cmd id + legacy body → canonical cmd id + body.
    Frame translate(Frame f) {
        byte[] lb = f.body;
        // -1 stands for an empty body, which the Math.max calls below turn into 0.
        int b0 = lb.length > 0 ? lb[0] & 0xFF : -1;
        switch (f.cmd) {
            case L_VOLUME:
                return new Frame(0x2E, f.rw, Math.max(0, b0), new byte[0]);
            case L_RX_STATE:
                // Receive states 0 and 2 map to status 1, and 1 and 3 to status 2; any other value
                // falls through to the log.
                if (b0 == 0 || b0 == 2) return status(1);
                if (b0 == 1 || b0 == 3) return status(2);
                break;
            case L_SEND_TEXT:
                // The waiting marker 0x70 becomes status 5 instead of a send-text reply.
                if (b0 == TEXT_WAITING) return status(5);
                return new Frame(0x2C, f.rw, Math.max(0, b0), new byte[0]);
            case L_FETCH_TEXT:
                // Only a body longer than the 3-byte id has text to convert; shorter ones are
                // logged and passed on.
                if (lb.length > 3) return new Frame(0x2D, f.rw, 0, fetchedText(lb));
                break;
            case L_VERSION:
                return new Frame(0x34, f.rw, 0, lb);
            case L_ANALOG:
                return new Frame(0x23, f.rw, Math.max(0, b0), new byte[0]);
            case L_DIGITAL:
                return new Frame(0x22, f.rw, Math.max(0, b0), new byte[0]);
        }
        // Every legacy command not mapped above, including L_CALL_INFO, is logged and returned
        // with its legacy id and body.
        if (log != null) log.accept(String.format(Locale.US,
                "legacy module frame cmd=0x%02X rw=%d len=%d", f.cmd, f.rw, lb.length));
        return f;
    }

    private static Frame status(int qt) {
        // Builds a canonical 0x36 frame with rw 0 and a one-byte body holding qt.
        return new Frame(0x36, 0, 0, new byte[]{(byte) qt});
    }

    // Legacy fetched text (24-bit id, then the text) → 1, the id as a
    // little-endian int, then the text.
    static byte[] fetchedText(byte[] lb) {
        // Reads the id big-endian and writes it little-endian; e.g. 00 01 02 'A' 'B' becomes 01 02
        // 01 00 00 'A' 'B'. The caller ensures there are more than 3 bytes.
        int id = ((lb[0] & 0xFF) << 16) | ((lb[1] & 0xFF) << 8) | (lb[2] & 0xFF);
        ByteBuffer o = ByteBuffer.allocate(5 + lb.length - 3).order(ByteOrder.LITTLE_ENDIAN);
        o.put((byte) 1).putInt(id)
                .put(lb, 3, lb.length - 3);
        return o.array();
    }

    // registry cmd → legacy cmd that carries it, or -1 = unsupported on legacy.
    static int legacyCmd(int cmd) {
        // Used by carries and encode; any command not listed here is unsupported and gives -1.
        switch (cmd) {
            case 0x22: return L_DIGITAL;
            case 0x23: return L_ANALOG;
            case 0x34: return L_VERSION;
            case 0x2B: return L_CALL_INFO;
            case 0x2C: return L_SEND_TEXT;
            case 0x2D: return L_FETCH_TEXT;
            case 0x2E: return L_VOLUME;
            default:   return -1;
        }
    }

    // Tone kinds 0..3 → 1..4; anything else → 1.
    static int toneType(int ag) { return (ag >= 0 && ag <= 3) ? 1 + ag : 1; }
}
