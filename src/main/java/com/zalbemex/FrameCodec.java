/*
 * Separates how frames are written and recognised on a byte stream, so a reader can drive any wire
 * format through encode and tryDecode. The optional hooks for logging, bridge values and command
 * filtering by default do nothing or accept everything. ARMOR is the plain codec that hands both
 * directions straight to Frame.
 */
package com.zalbemex;

import java.util.function.Consumer;

/**
 * A command-transport codec: how frames are armored on the wire and read back.
 */
public interface FrameCodec {

    byte[] encode(Frame frame);

    /*
     * Same contract as {@link Frame#tryDecode}:
     *   > 0  frame consumed (placed in out[0])
     *   == 0 need more data
     *   < 0  no frame at this offset; skip a byte
     */
    int tryDecode(byte[] buf, int off, int avail, Frame[] out);

    /** Receives values the codec works out of the traffic. */
    interface BridgeListener {

        /**
         * Called with a serial and the bytes the codec worked out; the default setBridge never
         * registers anyone.
         */
        void onBridge(int serial, byte[] rdt);
    }

    /** Where the codec's log lines go; ignored by default. */
    default void setLog(Consumer<String> sink) { }

    /** Where the codec's bridge values go; ignored by default. */
    default void setBridge(BridgeListener sink) { }

    /** Whether the codec reads frames of this command; all of them by default. */
    default boolean carries(int cmd) { return true; }

    // The shared armor for the Frame protocol.
    FrameCodec ARMOR = new FrameCodec() {
        @Override public byte[] encode(Frame frame) { return frame.encode(); }
        @Override public int tryDecode(byte[] buf, int off, int avail, Frame[] out) {
            return Frame.tryDecode(buf, off, avail, out);
        }
    };

    /** The Frame protocol's armor. */
    static FrameCodec armor() { return ARMOR; }
}
