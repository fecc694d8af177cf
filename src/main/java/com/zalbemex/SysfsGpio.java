/*
 * Reads and writes one on/off file node, such as a sysfs value. Direct file I/O is tried first,
 * and root commands are used only when it throws. State is compared by text: isOn matches the
 * trimmed token that read returns against the onToken given at construction.
 */
package com.zalbemex;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A boolean node read as a text token and written as {@code 1}/{@code 0},
 * falling back to root when direct access fails.
 */
public final class SysfsGpio {

    private final String node;
    private final String onToken;

    public SysfsGpio(String node, String onToken) {
        this.node = node;
        this.onToken = onToken;
    }

    /** The node's current token, trimmed; never null. Error string if unreadable. */
    public String read() {
        try (FileInputStream in = new FileInputStream(node)) {
            byte[] buf = new byte[64];
            // Only one read of at most 64 bytes is made, enough for a short token. The bytes are
            // decoded with the platform's default charset.
            int n = in.read(buf);
            return n > 0 ? new String(buf, 0, n).trim() : "";
        } catch (IOException e) {
            // The error comes back as text, not as an exception, so isOn reports false for an
            // unreadable node.
            if (!RootSetup.haveRoot()) return "ERR " + e.getMessage();
            return RootSetup.quick("cat " + node).trim();
        }
    }

    /** True when the node reads back as the configured on-token. */
    public boolean isOn() { return read().equals(onToken); }

    /** Write {@code 1} or {@code 0} to the node. */
    public void set(boolean up) throws IOException {
        write(node, up ? "1" : "0");
    }

    /**
     * Write {@code data} to {@code node}. Tries direct I/O, then retries as root.
     */
    public static void write(String node, String data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(node)) {
            out.write(data.getBytes());
        } catch (IOException e) {
            if (!RootSetup.haveRoot()) throw e;
            // The trailing "echo ok" runs only if the redirect succeeds. The output must end with
            // "ok", or the original error and the root output are thrown together.
            String r = RootSetup.quick("echo " + data + " > " + node + " && echo ok");
            if (!r.endsWith("ok")) {
                throw new IOException(node + ": " + e.getMessage() + " / root: " + r);
            }
        }
    }

    /** The node path. */
    public String node() { return node; }
}
