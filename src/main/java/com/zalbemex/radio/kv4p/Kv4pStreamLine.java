/*
 * Carries the KV4P byte link over an input/output stream pair, either handed in at construction or
 * created by a subclass's connect(). open() stores the listener, connects, and then starts a
 * daemon reader thread that forwards each received chunk to the listener. write() sends under a
 * lock, and a failure in either direction goes through lost(). lost() closes the line and tells
 * the listener once. close() clears the listener and runs the Closer, which ends the reader.
 */
package com.zalbemex.radio.kv4p;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the radio protocol over an ordinary stream, such as a socket.
 *
 * A stream cannot change a serial cable's DTR/RTS, so {@link #lines} does
 * nothing and {@link #restartRadio} reports false.
 */
public class Kv4pStreamLine implements Kv4pTransport
{

    /**
     * Name of the reader thread; the public constructor uses kv4p-stream-rx.
     */
    private final String threadName;
    private volatile boolean open;
    private InputStream in;
    private OutputStream out;
    private volatile Listener listener;
    private Closer closer;
    private Thread reader;
    private final Object writeLock = new Object();
    /**
     * Set by the first lost() since the last open(), so the listener hears of a drop only once
     * even when the reader and a writer fail together.
     */
    private final AtomicBoolean lostOnce = new AtomicBoolean();
    private volatile long bytesIn;
    private volatile long bytesOut;
    private final String name;

    /** For transports whose streams only exist after a connect. */
    protected Kv4pStreamLine(String name, String threadName)
    {
        this.name = name;
        this.threadName = threadName;
    }

    /** The streams already exist; hand them over. */
    public Kv4pStreamLine(String name, InputStream in, OutputStream out, Closer closer)
    {
        this(name, "kv4p-stream-rx");
        this.in = in;
        this.out = out;
        this.closer = closer;
    }

    /** Make the connection. Throwing here leaves the line closed.
     *  Implementations fill in the streams via {@link #streams}. */
    protected void connect() throws IOException
    {
        // The default connect only checks that the public constructor supplied both streams;
        // subclasses override it and must call streams() before returning.
        if (in == null || out == null) throw new IOException("no streams");
    }

    /** The listener being served. */
    protected final Listener listener() { return listener; }

    /**
     * Subclasses call this from connect(); the reader then reads inStream, write() writes
     * outStream, and close() runs the closer.
     */
    protected final void streams(InputStream inStream, OutputStream outStream, Closer closer)
    {
        this.in = inStream;
        this.out = outStream;
        this.closer = closer;
    }


    @Override public String name() { return name; }

    @Override public boolean isOpen() { return open; }

    @Override public long[] byteCounts() { return new long[]{bytesIn, bytesOut}; }

    @Override public synchronized void open(Listener listener) throws IOException
    {
        // A second open while already open keeps the first listener and ignores the new one.
        if (open) return;
        // Cleared so that a line reopened after a drop can report its next loss.
        lostOnce.set(false);
        this.listener = listener;

        /* A failed connect drops the listener again and leaves the line closed;
         * the reader only starts once the link is up. */
        try { connect(); }
        catch (IOException | RuntimeException e) { this.listener = null; throw e; }

        open = true;
        reader = new Thread(this::readLoop, threadName);
        reader.setDaemon(true);
        reader.start();
    }

    @Override public void write(byte[] buf) throws IOException
    {
        if (!open) throw new IOException("kv4p line closed");
        synchronized (writeLock)
        {
            // bytesOut grows only after the flush succeeds, so a failed send is not counted.
            try { out.write(buf); out.flush(); bytesOut += buf.length; }
            catch (IOException e)
            {
                lost("the link broke while sending (" + e.getMessage() + ")");
                throw e;
            }
        }
    }

    private void readLoop()
    {
        // One buffer serves every read, so the listener must use its n bytes before bytes()
        // returns; the next read overwrites them.
        byte[] buf = new byte[2048];
        while (open)
        {
            int n;
            try { n = in.read(buf); }
            catch (IOException e)
            {
                // When close() ends the link, open is already false, so the read error that
                // follows is not reported as a loss.
                if (open) lost("the link broke (" + e.getMessage() + ")");
                return;
            }
            if (n < 0) { if (open) lost("the radio closed the link"); return; }
            if (n == 0) continue;
            bytesIn += n;
            Listener l = listener;
            // After close() the listener is null; bytes read in the meantime are counted but
            // dropped.
            if (l == null) continue;
            try { l.bytes(buf, n); }
            catch (Throwable t) { l.log("kv4p receive handler: " + t); }
        }
    }

    protected final void lost(String reason)
    {
        if (!lostOnce.compareAndSet(false, true)) return;
        Listener l = listener;
        // The listener is read first because close() clears the field.
        close();
        if (l != null) l.lost(reason);
    }

    @Override public synchronized void close()
    {
        open = false;
        listener = null;
        // The closer is taken and cleared so that repeated close calls run it only once; its
        // errors are swallowed.
        Closer c = closer; closer = null;
        if (c != null) try { c.close(); } catch (Throwable ignored) { }
    }

    /**
     * Stream links send a hello as soon as they open, unlike the interface default.
     */
    @Override public boolean helloOnConnect() { return true; }

    /** A stream cannot change a serial cable's DTR/RTS; ignored. */
    @Override public void lines(boolean dtr, boolean rts) { }

    /** A stream cannot reset the radio. */
    @Override public boolean restartRadio() { return false; }

    /** Hands the stream pair to the line once connected. */
    public interface StreamSink { void streams(InputStream in, OutputStream out, Closer closer); }

    /** Closes whatever lies behind the streams. */
    public interface Closer { void close() throws IOException; }

}
