/*
 * Stand-in for the phone's extmodule daemon (/system/bin/extmodule) and the radio module behind it,
 * as on the Ulefone Armor 3WT; the start (Phone) runs it beside the app. The daemon listens on
 * 127.0.0.1:9980 for commands and on 9985 for audio. Every frame on either port is a 12-byte
 * little-endian header (magic, type 0 control or 1 data, payload length) and its payload. On 9980
 * control words start and stop the module and key it, and data frames carry the bridge envelopes
 * (7E 96 69, route, command, rw, 16-bit length, body, checksum, 81): route 0 is the bridge, route 1
 * the radio module. On 9985 control words switch transmit (1 on, 2 off) and receive (3 on, 4 off),
 * and data frames carry 10 ms of 16-bit stereo PCM at 48 kHz both ways.
 *
 * The module keeps the channel and the volume the app writes. It works as a parrot repeater: what
 * the app transmits between key-up and key-down is heard back after it as a reception on the
 * frequency it went out on, with the module's reception reports around the received audio.
 */

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class ExtModuleDaemon implements AutoCloseable {
    private static final int MAGIC = 0xF12FFE4F, CONTROL = 0, DATA = 1;
    /** One 10 ms frame of 48 kHz stereo 16-bit audio. */
    private static final int FRAME = 1920;
    /** What the bridge and the module report of themselves. */
    private static final String BUILD = "extmodule stand-in build 1", VERSION = "ARMOR3WT-STANDIN-V1";

    private final ServerSocket cmd, audio;
    private volatile OutputStream cmdOut, audioOut;
    private volatile boolean mcuOn, keyed, rxOn;
    /** The frequency of the channel the app wrote last (0 before any). */
    private volatile int tunedHz;
    /** What the app sends while keyed: the audio that goes on the air. */
    private final ByteArrayOutputStream onAir = new ByteArrayOutputStream();

    ExtModuleDaemon() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        cmd = new ServerSocket(9980, 1, local);
        audio = new ServerSocket(9985, 1, local);
        serve(cmd, this::command, s -> cmdOut = s);
        serve(audio, this::audio, s -> audioOut = s);
    }

    /** Takes the app's connections one after another and reads each one's frames. */
    private void serve(ServerSocket server, BiConsumer<Integer, byte[]> frames, Consumer<OutputStream> out) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    out.accept(s.getOutputStream());
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    byte[] head = new byte[12];
                    while (true) {
                        in.readFully(head);
                        if (le(head, 0) != MAGIC) throw new IOException("no frame header");
                        byte[] payload = new byte[le(head, 8)];
                        in.readFully(payload);
                        frames.accept(le(head, 4), payload);
                    }
                } catch (IOException closed) {
                    // The app closed the line; the next connection takes its place.
                }
            }
        }, "extmodule-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    /** A frame from the command port. */
    private void command(int type, byte[] p) {
        if (type == CONTROL) {
            switch (le(p, 0)) {
                case 2: mcuOn = false; break;
                case 7:
                    // The bridge powers the MCU and reports it started.
                    mcuOn = true;
                    send(0, 6, 0, new byte[0]);
                    break;
                case 3:
                    synchronized (onAir) { onAir.reset(); }
                    keyed = true;
                    break;
                case 4:
                    keyed = false;
                    send(0, 8, 0, new byte[]{2});
                    byte[] sent;
                    synchronized (onAir) { sent = onAir.toByteArray(); }
                    int hz = tunedHz;
                    if (sent.length > 0) new Thread(() -> repeat(sent, hz), "extmodule-parrot").start();
                    break;
                default: break;
            }
            return;
        }
        int route = p[3] & 0xFF, c = p[4] & 0xFF, len = (p[6] & 0xFF) << 8 | p[7] & 0xFF;
        byte[] body = Arrays.copyOfRange(p, 8, 8 + len);
        if (route == 0 && c == 1) send(0, 1, 0, BUILD.getBytes(StandardCharsets.US_ASCII));
        if (route != 1 || !mcuOn) return;
        if (c == 0x25) {
            send(1, c, 0, VERSION.getBytes(StandardCharsets.US_ASCII));
            return;
        }
        // The channel writes: analog 0x35 has the frequency after two bytes, digital 0x36 after one.
        if (c == 0x35) tunedHz = le(body, 2);
        if (c == 0x36) tunedHz = le(body, 1);
        send(1, c, 0, new byte[]{0});
    }

    /** A frame from the audio port. */
    private void audio(int type, byte[] p) {
        if (type == CONTROL) {
            int w = le(p, 0);
            if (w == 3 || w == 4) rxOn = w == 3;
        } else if (keyed) {
            synchronized (onAir) { onAir.write(p, 0, p.length); }
        }
    }

    /** The repeater sends back what it heard: a reception on that frequency, at the pace it was sent. */
    private void repeat(byte[] pcm, int hz) {
        pause(500);
        if (tunedHz != hz || keyed) return;
        send(1, 0x04, 2, new byte[]{0});
        for (int i = 0; i < 100 && !rxOn; i++) pause(10);
        long t0 = System.currentTimeMillis();
        for (int i = 0; i + FRAME <= pcm.length && !keyed; i += FRAME) {
            pause(t0 + i / FRAME * 10L - System.currentTimeMillis());
            OutputStream o = audioOut;
            if (rxOn && o != null) write(o, DATA, Arrays.copyOfRange(pcm, i, i + FRAME));
        }
        send(1, 0x04, 2, new byte[]{1});
    }

    /** An envelope to the app on the command port. */
    private void send(int route, int c, int rw, byte[] body) {
        byte[] f = new byte[11 + body.length];
        f[0] = 0x7E; f[1] = (byte) 0x96; f[2] = 0x69;
        f[3] = (byte) route; f[4] = (byte) c; f[5] = (byte) rw;
        f[6] = (byte) (body.length >> 8); f[7] = (byte) body.length;
        System.arraycopy(body, 0, f, 8, body.length);
        // One's complement of the big-endian word sum from the route through the body.
        int end = 8 + body.length, sum = 0;
        for (int i = 3; i < end; i += 2) sum += (f[i] & 0xFF) << 8 | (i + 1 < end ? f[i + 1] & 0xFF : 0);
        while (sum >> 16 != 0) sum = (sum & 0xFFFF) + (sum >> 16);
        sum ^= 0xFFFF;
        f[end] = (byte) (sum >> 8); f[end + 1] = (byte) sum; f[end + 2] = (byte) 0x81;
        OutputStream o = cmdOut;
        if (o != null) write(o, DATA, f);
    }

    private static void write(OutputStream o, int type, byte[] payload) {
        byte[] frame = new byte[12 + payload.length];
        putLe(frame, 0, MAGIC);
        putLe(frame, 4, type);
        putLe(frame, 8, payload.length);
        System.arraycopy(payload, 0, frame, 12, payload.length);
        synchronized (o) {
            try {
                o.write(frame);
                o.flush();
            } catch (IOException gone) {
                // The app closed the line meanwhile.
            }
        }
    }

    private static int le(byte[] b, int o) {
        return b[o] & 0xFF | (b[o + 1] & 0xFF) << 8 | (b[o + 2] & 0xFF) << 16 | (b[o + 3] & 0xFF) << 24;
    }

    private static void putLe(byte[] b, int o, int v) {
        for (int i = 0; i < 4; i++) b[o + i] = (byte) (v >> 8 * i);
    }

    private static void pause(long ms) {
        try { if (ms > 0) Thread.sleep(ms); } catch (InterruptedException ignored) { }
    }

    @Override public void close() throws IOException {
        cmd.close();
        audio.close();
    }
}
