/*
 * Sets out an audio path between the module and the phone. Its members start and stop receive and
 * transmit, play PCM, and take a gate, a PCM sink, a transmit feed and a level listener; start,
 * stop and play return a String.
 */
package com.zalbemex;

/**
 * A path that carries receive and transmit audio between the radio module and the phone.
 */
public interface AudioBackend {

    String startRx(boolean play);
    String stopRx();

    String startTx();
    String stopTx();

    void setGate(Gate gate);

    String playPcm(short[] pcm);

    /** Whether the app plays the received radio audio itself. */
    default boolean appPlaysRadio() { return true; }

    void setSink(Sink sink);

    interface Gate { boolean open(); }

    /** Receives PCM data of the given length. */
    interface Sink { void onPcm(byte[] data, int length); }

    /** Receives the transmit audio's peak level. */
    interface Level { void peak(int level); }

    /** A source of transmit audio. */
    interface TxFeed { int read(byte[] buf, int off, int len); }

    /**
     * The optional hooks default to doing nothing, so simple backends need not implement them.
     */
    default void abortPlay() {}

    default void releaseForStockApp() {}

    default void dropQueued() {}

    default void setTxFeed(TxFeed feed) {}

    default void setTxLevel(Level level) {}

    default void setTxSource(int audioSource) {}
}
