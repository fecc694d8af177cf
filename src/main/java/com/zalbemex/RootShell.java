/*
 * Keeps a single long-lived root shell process and runs commands through it one at a time. Each
 * command is wrapped by script() so that its output and exit status end with a numbered marker
 * line. run() starts the process on first use, writes the wrapped command and feeds output lines
 * to a Reply until the marker arrives, and Reply turns them into one result string. When the
 * process dies, run() tears it down with close() and either retries on a new process or, through
 * refused() and oldSu(), reports the output or hands the command to RootSetup.run. All process
 * state is guarded by the instance lock.
 */
package com.zalbemex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One root shell that stays alive across commands instead of spawning
 * {@code su -c …} per step. Commands are serialised over the shell's stdin
 * and delimited by a unique end-marker, so a caller still gets one String
 * per command.
 *
 * <p><b>Framing.</b> Each command is wrapped in a subshell
 * {@code ( body </dev/null 2>&1 ; printf end rc )}: output is captured
 * with stderr merged, and stdin is closed so nothing inside can swallow the
 * next command.
 *
 * <p><b>Fallback.</b> If a freshly started shell dies before answering and
 * its output looks like an old {@code su} rejecting the options, {@link #run}
 * falls back to the one-shot {@link RootSetup#run}.
 */
public final class RootShell {

    /** A command slower than this gets a diagnostic note from {@link #slowNote}. */
    public static final long SLOW_MS = 300;

    /**
     * Argument vector for ProcessBuilder; the public constructor supplies the su invocation, and
     * any other vector can be passed through the package-private constructor.
     */
    private final String[] command;
    private Process proc;
    private OutputStream in;
    private BufferedReader out;
    /**
     * Incremented before each command so every marker is distinct; leftover output carrying an
     * earlier command's marker cannot end a later command, because the number differs.
     */
    private int seq;
    private int starts; // how many shell instances have ever been spawned

    public RootShell() {
        this("su", "--mount-master", "--context", "u:r:magisk:s0");
    }

    RootShell(String... command) {
        this.command = command;
    }

    /**
     * Run one command. First use starts the shell. If a freshly started shell
     * fails, its output is returned as the diagnosis, unless it is an old
     * {@code su} rejecting the options, in which case the one-shot
     * {@link RootSetup#run} is used. A shell that was alive and then died is
     * restarted once; after two failures the one-shot path is used.
     */
    public synchronized String run(String cmd) {
        // At most two passes. A pass on a shell that was alive and then died closes it, so the
        // second pass sees proc == null and starts fresh, and a fresh pass always returns.
        for (int attempt = 0; attempt < 2; attempt++) {
            // Captured before start() so the failure handling below can tell a shell that never
            // answered from one that had worked before.
            boolean fresh = proc == null;
            try {
                if (fresh) start();
                String marker = "__signaldeck_end_" + (++seq) + "__";
                in.write(script(cmd, marker).getBytes(StandardCharsets.UTF_8));
                in.flush();
                Reply reply = new Reply(marker);
                String line;
                while ((line = out.readLine()) != null) if (reply.line(line)) return reply.result();
                // EOF before the end marker: the shell is gone. On a fresh
                // start, diagnose from whatever it printed.
                if (fresh) { String msg = refused(reply.partial()); return msg != null ? msg : RootSetup.run(cmd); }
                close(); // was alive, then died — retry on the next loop
            } catch (IOException e) {
                // Couldn't start / wrote to a dead pipe.
                if (fresh) { String msg = refused(""); return msg != null ? msg : RootSetup.run(cmd); }
                close(); // was alive, then died — retry once on a fresh shell
            }
        }
        // Fallback to the one-shot path if neither pass returned.
        return RootSetup.run(cmd);
    }

    /** Waits for the dead shell and tears it down. Returns {@code null} when
     *  {@code partial} looks like an old {@code su} rejecting the options (so
     *  the caller falls back to the one-shot path), else the output annotated
     *  with a non-zero exit code. */
    private String refused(String partial) {
        int rc = -1;
        // waitFor reaps the exited process to learn its exit code. rc stays -1 if there is no
        // process or the wait is interrupted, and the interrupt flag is restored for the caller.
        try { if (proc != null) rc = proc.waitFor(); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
        close();
        if (oldSu(partial)) return null;
        // Example: partial "permission denied" with rc 1 gives "permission denied(rc=1)"; with rc
        // 0 the text is returned alone, and an empty partial with rc 1 gives just "(rc=1)".
        return (partial + (rc != 0 ? "(rc=" + rc + ")" : "")).trim();
    }

    /** True for the out-of-date-{@code su} rejections of an unknown option. */
    static boolean oldSu(String s) {
        // Plain substring tests on the merged output, so any output containing one of these
        // phrases sends the command to the one-shot path.
        return s.contains("Unknown option") || s.contains("Invalid option") || s.contains("unrecognized");
    }

    /** How many shell instances have been spawned. */
    public synchronized int starts() { return starts; }

    /**
     * The wrapped command: a subshell capturing all output into the parent,
     * its end marker carrying {@code $?}.
     */
    static String script(String cmd, String marker) {
        // Example for cmd "id" and marker M: the shell reads "(\nid\n) </dev/null 2>&1; printf
        // '\n%s %d\n' M $?". The subshell's stdin is /dev/null, so a command that reads stdin
        // cannot consume the next command written to the shell. The leading \n in printf puts the
        // marker on its own line even when the output lacks a final newline.
        return "(\n" + cmd + "\n) </dev/null 2>&1; printf '\\n%s %d\\n' " + marker + " $?\n";
    }

    /** A diagnostic note for a slow command — null under {@link #SLOW_MS}. */
    public static String slowNote(long ms) {
        // Inclusive threshold: 300 ms yields the note, 299 ms yields null.
        return ms >= SLOW_MS ? "lines took " + ms + " ms (a root shell starting?)" : null;
    }

    private void start() throws IOException {
        // Errors printed by the su process itself are merged into stdout, so they reach refused()
        // as partial output.
        proc = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Counted only after the process actually started.
        starts++;
        in = proc.getOutputStream();
        out = new BufferedReader(new InputStreamReader(proc.getInputStream(), StandardCharsets.UTF_8));
    }

    /** Tear down the shell (requesting a graceful exit first). Safe to call
     *  any time; the next {@link #run} restarts it. */
    public synchronized void close() {
        if (proc != null) {
            // Asks the shell to exit, then destroys it regardless; a write failure only means the
            // pipe is already closed.
            try { in.write("exit\n".getBytes(StandardCharsets.UTF_8)); in.flush(); } catch (IOException ignore) { /* dead already */ }
            proc.destroy();
        }
        // Clearing proc is what makes the next run() treat the shell as fresh and start a new one.
        proc = null; in = null; out = null;
    }

    /**
     * Folds one command's output lines into its result: body lines joined with
     * {@code \n}, exit code parsed off the end marker, failing exits annotated
     * with {@code (rc=N)}, the whole thing trimmed.
     *
     * <p>The end marker is matched as a <em>suffix</em> of the line, so output
     * without a trailing newline that got glued to the marker is kept.
     */
    static final class Reply {
        private final StringBuilder sb = new StringBuilder();
        private int rc = -1;
        private final Pattern endLine;

        /**
         * Used with matches(), so a line ends the command only if it ends in the quoted marker, a
         * space and digits; group 1 is whatever text precedes the marker on that line.
         */
        Reply(String marker) { endLine = Pattern.compile("(.*)" + Pattern.quote(marker) + " (\\d+)"); }

        /** Feed one line; true once the command's end marker arrives. */
        boolean line(String l) {
            Matcher m = endLine.matcher(l);
            if (!m.matches()) { sb.append(l).append('\n'); return false; }
            if (!m.group(1).isEmpty()) sb.append(m.group(1)); // bytes the command left unterminated
            rc = Integer.parseInt(m.group(2));
            return true;
        }

        String result() {
            String r = sb.toString();
            // Example for "echo hi" exiting 0: the lines "hi", "" and the marker give sb "hi\n\n",
            // and dropping one newline and trimming yields "hi". Exit 1 would give "hi\n(rc=1)".
            if (r.endsWith("\n")) r = r.substring(0, r.length() - 1);
            if (rc != 0) r += "(rc=" + rc + ")";
            return r.trim();
        }

        /** The output collected so far, trimmed — used when the shell died
         *  before the end marker. */
        String partial() { return sb.toString().trim(); }
    }
}
