package com.zalbemex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A pseudo-terminal for tests: python3 opens the pair, sets the slave raw and relays the master
 * to its own stdin and stdout, so the test plays the device at the far end of {@link #path}.
 */
public final class Pty implements AutoCloseable {
    private static final String RELAY = "import os,pty,select,tty\n"
            + "m,s=pty.openpty();tty.setraw(s);print(os.ttyname(s),flush=True)\n"
            + "while True:\n"
            + " r=select.select([m,0],[],[])[0]\n"
            + " if m in r: os.write(1,os.read(m,4096))\n"
            + " if 0 in r:\n"
            + "  d=os.read(0,4096)\n"
            + "  if not d: break\n"
            + "  os.write(m,d)\n";

    private final Process p;
    public final String path;
    /** What the device under test wrote; what the test writes reaches it. */
    public final InputStream in;
    public final OutputStream out;

    public Pty() throws IOException {
        p = new ProcessBuilder("python3", "-c", RELAY).start();
        in = p.getInputStream();
        out = p.getOutputStream();
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != '\n' && c >= 0; ) sb.append((char) c);
        path = sb.toString();
    }

    /** Reads exactly n bytes the device wrote. */
    public byte[] read(int n) throws IOException {
        byte[] b = new byte[n];
        for (int got = 0; got < n; ) {
            int k = in.read(b, got, n - got);
            if (k < 0) throw new IOException("relay ended");
            got += k;
        }
        return b;
    }

    public void write(byte[] b) throws IOException {
        out.write(b);
        out.flush();
    }

    @Override public void close() {
        p.destroy();
    }
}
