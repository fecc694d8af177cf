/*
 * Collects incoming bytes in a fixed 4096-byte buffer and keeps asking the codec for frames,
 * handing whole frames to Sink.frame and runs of skipped bytes to Sink.raw. A partial frame is
 * kept across feed calls for up to STALL_MS, then one byte is dropped so decoding can resume after
 * it.
 */
package com.zalbemex;

/**
 * The tolerant frame loop: resync on garbage (never let it poison a good
 * frame) and bound a stalled partial, so one noise byte before a message
 * can't swallow it.
 */
final class FrameReader {

    interface Sink {

        void frame(Frame frame);

        void raw(byte[] bytes, int n);
    }

    static final long STALL_MS = 400;

    private final FrameCodec codec;
    private final byte[] buf = new byte[4096];
    private int n;
    private long partialSince;
    /**
     * Total bytes discarded as noise or lost to overflow; reset() leaves it untouched.
     */
    private long garbled;

    FrameReader(FrameCodec codec) {
        this.codec = codec;
    }

    long garbledBytes() {
        return garbled;
    }

    void reset() {
        n = 0;
        partialSince = 0;
    }

    void feed(byte[] data, int len, long nowMs, Sink sink) {
        if (len <= 0) {
            return;
        }
        // On overflow the whole buffered content is dropped and counted as garbled.
        if (n + len > buf.length) {
            // Backstop against runaway growth (noise it never resolves).
            garbled += n;
            n = 0;
            partialSince = 0;
        }
        System.arraycopy(data, 0, buf, n, len);
        n += len;

        Frame[] fr = new Frame[1];
        // frozen marks the start of the current run of skipped bytes, which is flushed as one raw
        // chunk.
        int pos = 0, frozen = -1;
        while (pos < n) {
            int k = codec.tryDecode(buf, pos, n - pos, fr);
            if (k == 0) {
                // Partial at this offset: wait briefly, then drop one byte so a
                // stray byte can't strand the stream.
                if (partialSince == 0) {
                    partialSince = nowMs;
                }
                // The stall is judged only when feed is called again. For example, a lone 0x68
                // waits; if a valid frame arrives behind it in time, decoding from the 0x68
                // usually fails its checks, that byte is reported raw, and the frame decodes at
                // the next offset.
                if (nowMs - partialSince < STALL_MS) {
                    break;
                }
                k = -1;
            }
            if (k > 0) {
                if (frozen >= 0) {
                    raw(sink, frozen, pos - frozen);
                    frozen = -1;
                }
                // A codec may consume bytes without producing a frame.
                if (fr[0] != null) {
                    sink.frame(fr[0]);
                }
                pos += k;
                partialSince = 0;
            } else {
                if (frozen < 0) {
                    frozen = pos;
                }
                pos++;
                partialSince = 0;
            }
        }
        if (frozen >= 0) {
            raw(sink, frozen, pos - frozen);
        }
        // Unconsumed bytes, such as a waiting partial, move to the front of the buffer.
        if (pos > 0) {
            System.arraycopy(buf, pos, buf, 0, n - pos);
            n -= pos;
        }
    }

    private void raw(Sink sink, int off, int len) {
        if (len <= 0) {
            return;
        }
        garbled += len;
        byte[] copy = new byte[len];
        System.arraycopy(buf, off, copy, 0, len);
        sink.raw(copy, len);
    }
}
