/*
 * Abstracts the byte link to a KV4P radio: callers open it with a Listener, write bytes, may drive
 * DTR/RTS or restart the radio, and close it; received data and drops come back through the
 * listener.
 */
package com.zalbemex.radio.kv4p;

import java.io.IOException;

/**
 * What the KV4P link is made of below the wire protocol: USB serial or a
 * stream.
 */
public interface Kv4pTransport
{

    String name();

    /** Connect. Throws {@link IOException} with a reason. */
    void open(Listener listener) throws IOException;

    /** Send bytes to the radio. */
    void write(byte[] buf) throws IOException;

    /** Drive both modem-control leads. */
    void lines(boolean dtr, boolean rts) throws IOException;

    /** Reset the radio. Returns false where that reset is unavailable. */
    boolean restartRadio() throws IOException;

    void close();

    boolean isOpen();

    /** Bytes received and sent. */
    long[] byteCounts();

    /** Extra information about the link, or null. */
    default String linkInfo() { return null; }

    /** Whether to send a hello the moment the link opens. */
    default boolean helloOnConnect() { return false; }

    /**
     * Callbacks from a transport; the transports here pass a reused buffer to bytes(), so only its
     * first n bytes are valid, and only until the call returns.
     */
    interface Listener
    {
        /** Bytes arriving from the radio. Called from the read thread. */
        void bytes(byte[] buf, int n);

        /** The link dropped. */
        void lost(String reason);

        /** One line to the protocol log. */
        void log(String line);
    }

}
