/*
 * Wraps a command run as root in a java Process whose streams are named pipes. start makes
 * per-call FIFOs and empty rc and pid files in a rootpipe folder, launches the command detached
 * through a shared RootShell, then opens its end of each FIFO on a helper thread within a
 * deadline. After that, the exit status is polled from the rc file, which the wrapping shell fills
 * when the command ends, and the pid file feeds kill. Only one of stdin and stdout is piped; the
 * other is tied to /dev/null and replaced by an empty stream or a discarding sink.
 */
package com.zalbemex;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs a command as root with its stdin or stdout, and its stderr, carried over named pipes
 * created with Os.mkfifo(), so callers get a regular Process.
 *
 * <p>The pipe endpoints open on a background thread because FIFO opens block until both ends
 * meet. The open is bounded and, if it misses the deadline, unblocked with a non-blocking
 * probe open before the stragglers are closed.
 */
final class RootPipedProcess extends Process {

    /**
     * How long start waits for both FIFO ends to meet before giving up.
     */
    private static final long OPEN_MS = 3000;
    private static final RootShell SHELL = new RootShell();
    /**
     * Numbers each call's files so concurrent processes get distinct names.
     */
    private static final AtomicInteger SEQ = new AtomicInteger();

    private final File rc, pid;
    private final InputStream out, err;
    private final OutputStream in;
    /**
     * Caches the exit code once it has been read from rc; volatile so that polls from several
     * threads see it.
     */
    private volatile Integer exit;

    private RootPipedProcess(File rc, File pid, InputStream out, InputStream err,
                             OutputStream in) {
        this.rc = rc;
        this.pid = pid;
        this.out = out;
        this.err = err;
        this.in = in;
    }

    static Process start(File dir, String command, boolean feedStdin) throws IOException {
        File pipes = new File(dir, "rootpipe");
        if (!pipes.isDirectory() && !pipes.mkdirs()) {
            throw new IOException("cannot create " + pipes);
        }
        int n = SEQ.incrementAndGet();
        File in = new File(pipes, n + ".in");
        File out = new File(pipes, n + ".out");
        File err = new File(pipes, n + ".err");
        File rc = new File(pipes, n + ".rc");
        File pid = new File(pipes, n + ".pid");
        // Clears leftovers from an earlier call with the same number, since mkfifo fails on an
        // existing path.
        for (File f : new File[]{in, out, err, rc, pid}) f.delete();
        try {
            // Only the piped direction gets a FIFO; the other path is never created, and the
            // command uses /dev/null for it.
            Os.mkfifo(feedStdin ? in.getPath() : out.getPath(), 0600);
            Os.mkfifo(err.getPath(), 0600);
        } catch (ErrnoException e) {
            throw new IOException("mkfifo: " + e.getMessage());
        }
        // sentinels: empty until written; an empty rc reads as still running
        new FileOutputStream(rc).close();
        new FileOutputStream(pid).close();

        // run detached; the shell records the pid and, once it ends, the exit code
        String command_line = "( " + command
                + " <" + q(feedStdin ? in.getPath() : "/dev/null")
                + " >" + q(feedStdin ? "/dev/null" : out.getPath())
                + " 2>" + q(err.getPath())
                + " & echo $! > " + q(pid.getPath())
                + "; wait $!; echo $? > " + q(rc.getPath())
                + " ) </dev/null >/dev/null 2>&1 &";
        // With stdout piped and call number 1, this runs ( command </dev/null >'…/1.out'
        // 2>'…/1.err' & echo $! > '…/1.pid'; wait $!; echo $? > '…/1.rc' ) in the background. It
        // returns at once, and the command blocks on its FIFO opens until the opener below meets
        // it.
        SHELL.run(command_line);

        // One-element arrays carry results out of the lambda, which can only capture effectively
        // final locals.
        final OutputStream[] oin = new OutputStream[1];
        final InputStream[] oout = new InputStream[1], oerr = new InputStream[1];
        final IOException[] failure = new IOException[1];
        Thread opener = new Thread(() -> {
            try {
                // Each open blocks until the root side opens the other end: the writer side of in,
                // or the reader sides of out and err.
                if (feedStdin) oin[0] = new FileOutputStream(in); else oout[0] = new FileInputStream(out);
                oerr[0] = new FileInputStream(err);
            } catch (IOException e) {
                failure[0] = e;
            }
        }, "rootpipe-open");
        opener.setDaemon(true);
        opener.start();
        try {
            // An interrupt ends the wait early; the flag is restored, and a still-running opener
            // is then handled like a timeout.
            opener.join(OPEN_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (opener.isAlive() || failure[0] != null) {
            // release an opener stuck on a FIFO, then clean everything up
            FileDescriptor errHold = null;
            if (opener.isAlive()) {
                // Keeping a read-write end of err open until the opener is collected lets its
                // later err open return even if it has not reached that open yet.
                try {
                    errHold = Os.open(err.getPath(), OsConstants.O_RDWR | OsConstants.O_NONBLOCK, 0);
                } catch (ErrnoException ignored) {
                }
                // A non-blocking open of the matching end lets the stuck open return, so the late
                // streams can be collected and closed.
                unblock(feedStdin ? in : out, feedStdin);
                unblock(err, false);
            }
            try { opener.join(500); } catch (InterruptedException ignored) { }
            if (errHold != null) {
                try {
                    Os.close(errHold);
                } catch (ErrnoException ignored) {
                }
            }
            for (Object s : new Object[]{oin[0], oout[0], oerr[0]}) closeQuietly(s);
            // Stops the command if it has already written its pid; with an empty pid file nothing
            // is killed.
            kill(pid);
            for (File f : new File[]{in, out, err, rc, pid}) f.delete();
            throw new IOException("root pipe did not open"
                    + (failure[0] != null ? ": " + failure[0].getMessage() : " in " + OPEN_MS + " ms"));
        }
        // Once both ends are open, the FIFO names are no longer needed; the open descriptors keep
        // the pipes in use.
        in.delete();
        out.delete();
        err.delete();

        return new RootPipedProcess(rc, pid,
                oout[0] != null ? oout[0] : new ByteArrayInputStream(new byte[0]),
                oerr[0],
                oin[0] != null ? oin[0] : new OutputStream() { @Override public void write(int b) { } });
    }

    @Override public OutputStream getOutputStream() { return in; }
    @Override public InputStream getInputStream() { return out; }
    @Override public InputStream getErrorStream() { return err; }

    @Override
    public int exitValue() {
        Integer code = exit;
        if (code != null) return code;
        String text = read(rc);
        // An empty rc means the shell has not written the code yet, which Process signals with
        // IllegalThreadStateException. A non-numeric code becomes -1. The value is cached and both
        // sentinels are deleted, so later calls never read the file again.
        if (text.isEmpty()) throw new IllegalThreadStateException("running");
        int value;
        try {
            value = Integer.parseInt(text);
        } catch (NumberFormatException e) {
            value = -1;
        }
        exit = value;
        rc.delete();
        pid.delete();
        return value;
    }

    /**
     * Any readable exit code means not alive, so each call polls the rc file until a code appears.
     */
    @Override public boolean isAlive() {
        try {
            exitValue();
            return false;
        } catch (IllegalThreadStateException running) {
            return true;
        }
    }

    @Override public int waitFor() throws InterruptedException {
        while (isAlive()) Thread.sleep(20);
        return exitValue();
    }

    @Override public boolean waitFor(long timeout, TimeUnit unit) throws InterruptedException {
        long deadline = System.currentTimeMillis() + unit.toMillis(timeout);
        while (isAlive()) {
            // For example, with a one-second timeout this returns false after about 1000 ms of
            // empty rc, and true as soon as a code appears.
            if (System.currentTimeMillis() >= deadline) return false;
            Thread.sleep(20);
        }
        return true;
    }

    @Override public void destroy() {
        if (isAlive()) kill(pid);            // TERM; the wrapping shell then writes the rc sentinel
        // The streams are closed even when the process has already exited, releasing the pipe
        // descriptors.
        closeQuietly(in);
        closeQuietly(out);
        closeQuietly(err);
    }

    private static void kill(File pidFile) {
        String id = read(pidFile);
        // Only an all-digit pid reaches the shell, so an empty or partly written pid file is
        // ignored.
        if (id.matches("[0-9]+")) SHELL.run("kill " + id + " 2>/dev/null");
    }

    /** Open a blocked FIFO endpoint just far enough for a pending peer to complete. */
    private static void unblock(File pipe, boolean forWriter) {
        try {
            // A read-only open satisfies a writer that is waiting for a reader. For a waiting
            // reader a read-write open is used, since a non-blocking write-only open of a FIFO
            // with no reader fails.
            FileDescriptor fd = Os.open(pipe.getPath(), (forWriter ? OsConstants.O_RDONLY : OsConstants.O_RDWR) | OsConstants.O_NONBLOCK, 0);
            Os.close(fd);
        } catch (Throwable none) {
            // best effort
        }
    }

    private static String read(File f) {
        try (InputStream in = new FileInputStream(f)) {
            // Reads only the first 32 bytes, which is enough for a pid or an exit code; any open
            // or read error gives empty text.
            byte[] buffer = new byte[32];
            int count = in.read(buffer);
            return count > 0 ? new String(buffer, 0, count, StandardCharsets.US_ASCII).trim() : "";
        } catch (IOException e) {
            return "";
        }
    }

    private static void closeQuietly(Object c) {
        try {
            if (c instanceof Closeable) ((Closeable) c).close();
        } catch (IOException ignored) {
        }
    }

    private static String q(String value) {
        // Wraps the value in single quotes and turns each embedded quote into '\'', so a path like
        // a'b stays one shell word.
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
