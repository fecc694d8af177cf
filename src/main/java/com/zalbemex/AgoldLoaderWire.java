/*
 * Wraps a raw YModemSender.Wire so that a module behind a bridge is reached through framed
 * requests. Outgoing bytes are cut into command-9 envelopes, and feed parses incoming frames,
 * queueing command-9 bodies for read and recording the bridge's version answer. open and probe
 * share a preamble: request the version (command 1), accept only B4 or P1, raise the update flag
 * with command 8 payload 1, then drive the loader menu by single keypresses. open goes on with '1'
 * and waits for 'C' before releasing the PTT, so the sender can then stream through write. probe
 * only reads '6' and '7' and exits with '3'. leave lowers the flag once per raise and is called
 * from probe's finally and from close.
 */
package com.zalbemex;

import com.zalbemex.radio.fw.YModemSender;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The module queue, the frame buffer and the updating flag are unsynchronized instance state
 * shared by open, probe, read, write and feed.
 */
final class AgoldLoaderWire implements YModemSender.Wire, YModemSender.Prompt {
    static final String HARD_VERSION = "HardVersion 1.1";
    /**
     * B4 and P1 are the only version answers loaderBridge accepts, compared exactly after feed
     * trims them.
     */
    static final String B4 = "20261102000001";
    static final String P1 = "20261102000002";
    static final String V076_SHA256 = "4f5f287bef875fad4a5c8ca9a94c9e841a21f5b507f2cc2a0645d5947e4d40fe";

    static final Map<String, String> IMAGES;

    static {
        // Keys are lowercase SHA-256 hex digests and values are image file names; LinkedHashMap
        // keeps insertion order, and the unmodifiable view blocks later changes.
        Map<String, String> images = new LinkedHashMap<>();
        images.put(V076_SHA256, "DMR006.U4A.V076.bin");
        images.put("8edb7a8aed965781eb0d8e3caa9d2e38cf44458086ac8cb482a69d913008cf23", "DMR006.U4A.V076A.bin");
        images.put("3f8b05576e6e08e2470ec682408409c1278b0fc51603d52bf0a23abd6add0946", "DMR006.U4A.V076B.bin");
        images.put("ffe514a699589ed998403292c3c811274f62cc039ae1f01e7d86366a9d0ca9a8", "DMR006.U4A.V076C.bin");
        images.put("609ccdafe8cbe5286469d6b06e87969b2b77a804170066fae438bdad76f10081", "DMR006.U4A.V076D.bin");
        images.put("9945cc76fcaf320f60cde094f6f24cc1dc049b49320865a6141ee3818e2c1bba", "DMR006.U4A.V076E.bin");
        images.put("4937f1a2f5715ca03e5884981efb3f87151fd905cee7a89767495d894b3db582", "DMR006.U4A.V076G.bin");
        images.put("e8306beaf0ffb281fc674fbe76b449c789672b9783533e783d5324a560a3f1e4", "DMR006.U4A.V076I.bin");
        images.put("e8e44635a849a9101c69e0dfb33116b53a97ffeab25ea576cc780f225698bfea", "DMR006.U4A.V076J.bin");
        images.put("89bf4f23bd0267b74658c7ee5aae63c8ee1558ff8f9ad5063edd0f6cb1010d90", "DMR006.U4A.V076K.bin");
        images.put("d34d76968dc79dfc70bebc15bd4cd2b0f9482fc92f9ca11ca19a056fb945141c", "DMR006.U4A.V076L.bin");
        images.put("4521c46e805c1677fc0ebcf9474f002c9292c76ab546015089a6eda0aa98ba20", "DMR006.U4A.V076M.bin");
        images.put("09ea1ea949aef88bc73568c54b712ff36efc665140382ddf07ca932227ebcac4", "DMR006.U4A.V076P.bin");
        images.put("542cc8117f9f1953a020935313768cf562350186fc928aecac34bd9ba8860366", "DMR006.U4A.V076S.bin");
        images.put("f8214a147c628479b9f9f140fcb494ba2e782f20fef7057fa5d60cc8beb1f806", "DMR006.U4A.V076T.bin");
        IMAGES = Collections.unmodifiableMap(images);
    }

    // Largest body one command-9 envelope carries.
    static final int MAX_BODY = 256;
    // How long to wait for the '6' reply, for the C after '1', and for the
    // bridge's version answer.
    static final int MENU_MS = 10000;
    static final int PROMPT_MS = 30000;
    static final int VERSION_MS = 2000;

    private final YModemSender.Wire raw;
    private final Consumer<String> log;
    private final PttRelease ptt;
    /**
     * Body bytes of valid command-9 replies in arrival order, drained by read; cleared before each
     * keypress so earlier output cannot satisfy a new wait.
     */
    private final ArrayDeque<Integer> module = new ArrayDeque<>();
    /**
     * Parse window for feed, holding size pending bytes; 2048 fits the largest accepted frame of 8
     * header + 1024 body + 3 tail = 1035 bytes.
     */
    private final byte[] buf = new byte[2048];
    private String bridgeVersion;
    private int size;
    /**
     * True from sending command 8 payload 1 until leave sends payload 0.
     */
    private boolean updating;

    interface PttRelease { void release(); }

    static boolean loaderBridge(String version) {
        // A null version, meaning no answer arrived, returns false.
        return B4.equals(version) || P1.equals(version);
    }

    AgoldLoaderWire(YModemSender.Wire raw, Consumer<String> log, PttRelease ptt) {
        this.raw = raw;
        // No-op defaults let callers pass null for either hook.
        this.log = log != null ? log : message -> {};
        this.ptt = ptt != null ? ptt : () -> {};
    }

    // One command-9 envelope carrying the bytes' module-wire body verbatim.
    static byte[] envelope(byte[] body, int offset, int length) {
        // write never exceeds MAX_BODY, so this only trips on direct calls with a larger length.
        if (length > MAX_BODY) {
            throw new IllegalArgumentException("command 9 body " + length);
        }
        int[] payload = new int[length];
        for (int i = 0; i < length; i++) {
            payload[i] = body[offset + i] & 0xff;
        }
        return AgoldFrames.request(0, 9, payload);
    }

    // Splits the data into command-9 envelopes of at most MAX_BODY bytes each.
    @Override public void write(byte[] data) throws IOException {
        // Example: 600 bytes go out as three envelopes at offsets 0, 256 and 512 with bodies of
        // 256, 256 and 88; an empty array sends nothing.
        for (int offset = 0; offset < data.length; offset += MAX_BODY) {
            raw.write(envelope(data, offset, Math.min(MAX_BODY, data.length - offset)));
        }
    }

    @Override public int read(int timeoutMs) throws IOException {
        // One deadline covers the whole call, because raw bytes that belong to other frames or to
        // partial frames use up time without yielding module data. A negative timeout acts as
        // zero, and a non-empty queue answers at once.
        long deadline = System.currentTimeMillis() + Math.max(0, timeoutMs);
        while (module.isEmpty()) {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) return -1;
            int b = raw.read((int) remaining);
            if (b < 0) return -1;
            feed(b);
        }
        return module.poll();
    }

    @Override public void close() throws IOException {
        // leave runs first so the flag-off request is written while raw is still open.
        leave();
        raw.close();
    }

    // Clear the update flag (event 8 payload 0), but only if it was raised.
    void leave() {
        // The guard makes repeated calls send nothing, and a write failure is only logged so close
        // still closes raw.
        if (!updating) return;
        updating = false;
        try {
            raw.write(AgoldFrames.request(0, 8, 0));
        } catch (IOException e) {
            log.accept("loader: update flag off: " + e.getMessage());
        }
    }

    // Read-only interrogation: '6' prints the version string, '7' the
    // hardware info, '3' leaves the menu. Nothing is erased or written.
    Hardware probe() throws IOException {
        // Reset so a version left over from an earlier call cannot pass the check.
        bridgeVersion = null;
        raw.write(AgoldFrames.request(0, 1, 1));
        long deadline = System.currentTimeMillis() + VERSION_MS;
        while (bridgeVersion == null && System.currentTimeMillis() < deadline) {
            // The floor of 1 keeps the timeout positive near the deadline; the loop ends on the
            // first version frame, after VERSION_MS, or on a negative read.
            int b = raw.read((int) Math.max(1, deadline - System.currentTimeMillis()));
            if (b < 0) break;
            feed(b);
        }
        if (!loaderBridge(bridgeVersion)) {
            log.accept("probe: the bridge is " + bridgeVersion + ", not a loader bridge");
            // updating is still false here, so the finally below is not reached and nothing clears
            // a flag that was never raised.
            return null;
        }
        // Once the flag is raised, every exit from the try, including the early return and
        // exceptions, lowers it through leave.
        raw.write(AgoldFrames.request(0, 8, 1));
        updating = true;
        module.clear();
        try {
            String version = menu('6', HARD_VERSION, MENU_MS);
            if (!version.contains(HARD_VERSION)) {
                log.accept("probe: '6' answered " + version.trim());
                // info and infoHex are null, so matchesTested is false for this result.
                return new Hardware(version.trim(), null, null);
            }
            module.clear();
            StringBuilder hex = new StringBuilder();
            StringBuilder text = new StringBuilder();
            write(new byte[]{'7'});
            long end = System.currentTimeMillis() + 2500;
            // Collects everything that arrives within 2.5 s of the keypress, not until a gap; byte
            // 0x41 adds "41" to hex and 'A' to text, and bytes outside 0x20..0x7e show as '.'.
            for (int b; (b = read((int) Math.max(0, end - System.currentTimeMillis()))) >= 0; ) {
                if (hex.length() > 0) hex.append(' ');
                hex.append(String.format(Locale.US, "%02X", b));
                text.append(b >= 0x20 && b < 0x7f ? (char) b : '.');
            }
            Hardware hardware = new Hardware(version.trim(), text.toString().trim(), hex.toString());
            log.accept("probe: " + hardware);
            // Leave the menu with '3' and count what arrives over the next
            // three seconds.
            module.clear();
            write(new byte[]{'3'});
            int rebooted = 0;
            long bootEnd = System.currentTimeMillis() + 3000;
            while (read((int) Math.max(0, bootEnd - System.currentTimeMillis())) >= 0) rebooted++;
            log.accept("probe: '3' sent, " + rebooted + " bytes after it (the application's boot)");
            return hardware;
        } finally {
            leave();
        }
    }

    // Everything the loader sent since the keypress, up to the marker.
    private String menu(char key, String marker, int timeoutMs) throws IOException {
        module.clear();
        write(new byte[]{(byte) key});
        StringBuilder out = new StringBuilder();
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (out.indexOf(marker) < 0) {
            int b = read((int) Math.max(0, deadline - System.currentTimeMillis()));
            if (b < 0) break;
            // Each byte 0..255 becomes the char with the same code.
            out.append((char) b);
        }
        return out.toString();
    }

    String bridgeVersion() { return bridgeVersion; }

    // Interrogation answers: the '6' output, and the raw bytes of '7' both
    // as ASCII and as hex.
    static final class Hardware {
        final String version;
        final String info;
        final String infoHex;

        Hardware(String version, String info, String infoHex) {
            this.version = version;
            this.info = info;
            this.infoHex = infoHex;
        }

        // Whether the answers match those of the tested unit.
        boolean matchesTested() {
            // A result from a failed '6' step has null infoHex, so it never matches.
            return version != null && version.contains(HARD_VERSION)
                && infoHex != null && infoHex.startsWith("30 30 32");
        }

        @Override public String toString() {
            return "6: " + version + " | 7: " + info + " [" + infoHex + "]";
        }
    }

    // Pull complete command-9 bodies and the bridge version out of the byte
    // stream.
    void feed(int b) {
        // When the window is full, the oldest byte is dropped; this avoids overflow but can cut
        // into a frame being assembled.
        if (size == buf.length) {
            System.arraycopy(buf, 1, buf, 0, size - 1);
            size--;
        }
        buf[size++] = (byte) b;
        while (size > 0) {
            int index = 0;
            while (index < size && (buf[index] & 0xff) != 0x7e) index++;
            if (index > 0) { shift(index); continue; }
            if (size >= 2 && (buf[1] & 0xff) != 0x96) { shift(1); continue; }
            if (size >= 3 && (buf[2] & 0xff) != 0x69) { shift(1); continue; }
            if (size < 8) return;
            // Big-endian body length, e.g. bytes 0x01 0x00 give 256; anything over 1024 is treated
            // as a false start.
            int length = ((buf[6] & 0xff) << 8) | (buf[7] & 0xff);
            if (length > 1024) { shift(1); continue; }
            // Frame layout: 8 header bytes, the body, 2 checksum bytes and a 0x81 trailer; a
            // length of 5 gives end 16, checksum bytes at 13 and 14, and the trailer at 15.
            int end = 8 + length + 3;
            if (size < end) return;
            int[] frame = new int[end];
            for (int i = 0; i < end; i++) frame[i] = buf[i] & 0xff;
            int checksumAt = 8 + length;
            boolean valid = frame[end - 1] == 0x81
                && AgoldFrames.checksum(frame, 3, checksumAt) == ((frame[checksumAt] << 8) | frame[checksumAt + 1]);
            if (valid) {
                int group = frame[3];
                int type = frame[4];
                int sub = frame[5];
                // Only group 0, type 9, sub 0 carries module data; group 0, type 1 carries the
                // version with any sub; other valid frames are consumed and discarded.
                if (group == 0x00 && type == 0x09 && sub == 0x00) {
                    for (int i = 8; i < checksumAt; i++) module.add(frame[i]);
                } else if (group == 0x00 && type == 0x01) {
                    bridgeVersion = new String(buf, 8, length, StandardCharsets.US_ASCII).trim();
                }
                shift(end);
            } else {
                // Dropping one byte rather than the whole span lets a real frame that starts
                // inside the rejected one be found.
                shift(1);
            }
        }
    }

    private void shift(int n) {
        // n must not exceed size; callers pass an index, 1 or end, each at most size.
        System.arraycopy(buf, n, buf, 0, size - n);
        size -= n;
    }

    // Bridge handshake, update request, '6' and its HardVersion reply, then
    // '1' until the loader's C. true means the C arrived and the PTT was
    // released; false means the preamble stopped early.
    @Override public boolean open(YModemSender.Wire wire) throws IOException {
        // Same version check as probe, but any failure returns false instead of a Hardware.
        bridgeVersion = null;
        raw.write(AgoldFrames.request(0, 1, 1));
        long deadline = System.currentTimeMillis() + VERSION_MS;
        while (bridgeVersion == null && System.currentTimeMillis() < deadline) {
            int b = raw.read((int) Math.max(1, deadline - System.currentTimeMillis()));
            if (b < 0) break;
            feed(b);
        }
        if (!loaderBridge(bridgeVersion)) {
            log.accept("loader: the bridge is " + bridgeVersion + ", not a loader bridge; nothing sent to the module");
            return false;
        }
        log.accept("loader: bridge " + (P1.equals(bridgeVersion) ? "P1" : "B4"));
        raw.write(AgoldFrames.request(0, 8, 1));
        updating = true;
        module.clear();
        write(new byte[]{'6'});
        StringBuilder out = new StringBuilder();
        deadline = System.currentTimeMillis() + MENU_MS;
        // Same wait as menu('6', HARD_VERSION, MENU_MS), written out here.
        while (out.indexOf(HARD_VERSION) < 0) {
            int b = read((int) Math.max(0, deadline - System.currentTimeMillis()));
            if (b < 0) break;
            out.append((char) b);
        }
        if (out.indexOf(HARD_VERSION) < 0) {
            log.accept("loader: '6' was not answered with " + HARD_VERSION
                + " (" + out.toString().trim() + "); nothing sent to the module");
            // updating stays true on this and the later false return; a following close lowers it
            // through leave.
            return false;
        }
        log.accept("loader: " + HARD_VERSION);
        module.clear();
        write(new byte[]{'1'});
        long started = System.currentTimeMillis();
        deadline = started + PROMPT_MS;
        for (;;) {
            // Menu output other than 'C' is skipped, and the 30 s deadline runs from the '1'
            // keypress.
            int b = read((int) Math.max(0, deadline - System.currentTimeMillis()));
            if (b < 0) {
                log.accept("loader: no C within " + (PROMPT_MS / 1000) + " s of '1'");
                return false;
            }
            if (b == 'C') break;
        }
        log.accept("loader: C " + (System.currentTimeMillis() - started) + " ms after '1'");
        // The PTT hook runs only on this path, after the loader has shown it is ready to receive.
        ptt.release();
        return true;
    }
}
