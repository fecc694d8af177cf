/*
 * Splits the bridge's USB byte stream into checksummed envelopes and routes each by its type byte;
 * only type 01 becomes a Frame for the caller. tryDecode works on the caller's buffer window and
 * signals by return value whether it needs more bytes, rejects the start, or consumed an envelope.
 * The logged set lets each module or audio command be logged once per instance.
 */
package com.zalbemex;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Unwraps the AGold USB envelope {@code 7E 96 69 | type | cmd | arg | lenH lenL |
 * payload | sum sum | 81}.
 * <ul>
 *   <li>{@code type 00} goes to the {@link FrameCodec.BridgeListener};
 *   <li>{@code type 01} is the module route, unwrapped as a {@link Frame};
 *   <li>{@code type 02} is an audio-route notice, only logged.
 * </ul>
 * {@link #encode} wraps each outgoing frame in a {@code type 01} envelope.
 */
public final class AgoldEnvelope implements FrameCodec {
  /** Audio-route notice: audio stream closed. */
  static final int AUDIO_OFF = 0x66;
  /** Audio-route notice: audio stream opened. */
  static final int AUDIO_ON = 0x67;

  // Module commands forwarded as they come, and set commands whose lone
  // payload byte is taken as the reply value.
  private static final int[] DATA = {0x24, 0x25, 0x2B, 0x2D, 0x32, 0x34, 0x36, 0x40};
  private static final int[] SET = {0x22, 0x23, 0x2E, 0x30, 0x31};

  /**
   * @param raw forward every {@code type 01} frame unchanged, without the
   *        module-table handling
   */
  AgoldEnvelope(boolean raw) {
    this.raw = raw;
  }

  public AgoldEnvelope() {
    this(false);
  }

  private final boolean raw;
  private BridgeListener bridge;
  private Consumer<String> log;
  /** Commands already reported once in the log. */
  private final Set<Integer> logged = new HashSet<>();

  @Override
  public void setBridge(BridgeListener bridge) {
    this.bridge = bridge;
  }

  @Override
  public void setLog(Consumer<String> log) {
    this.log = log;
  }

  @Override
  public byte[] encode(Frame frame) {
    // Bytes are widened to 0–255 ints; the envelope type is always 1.
    int[] payload = new int[frame.body.length];
    for (int i = 0; i < payload.length; ++i) payload[i] = frame.body[i] & 0xFF;
    return AgoldFrames.request(1, frame.cmd, payload);
  }

  @Override
  public int tryDecode(byte[] buf, int off, int avail, Frame[] out) {
    // Returns 0 when more bytes are needed, -1 when buf[off] cannot start an envelope, else the
    // bytes consumed; out[0] is set only for a module frame.
    out[0] = null;
    if (avail < 1) return 0;
    // A whole zero run goes in one call: 00 00 7E returns 2.
    if (buf[off] == 0) {
      // Zero fill between envelopes: skip it.
      int n = 0;
      while (n < avail && buf[off + n] == 0) n++;
      return n;
    }
    if ((buf[off] & 0xFF) != 0x7E) return -1;
    if (avail < 3) return 0;
    if ((buf[off + 1] & 0xFF) != 0x96
        || (buf[off + 2] & 0xFF) != 0x69) return -1;

    if (avail < 8) return 0;
    int len = ((buf[off + 6] & 0xFF) << 8) | (buf[off + 7] & 0xFF);
    if (len > 1024) return -1;   // a desync can claim any length
    // Magic 3, header 3, length 2, payload, sum 2, end 1: len = 2 gives total 13, sum at bytes
    // 10–11 read big-endian, 0x81 at byte 12.
    int total = 3 + 3 + 2 + len + 2 + 1;
    if (avail < total) return 0;
    if ((buf[off + total - 1] & 0xFF) != 0x81) return -1;
    int[] env = new int[total];
    for (int i = 0; i < total; ++i) env[i] = buf[off + i] & 0xFF;
    int sumAt = 3 + 3 + 2 + len;
    if (AgoldFrames.checksum(env, 3, sumAt)
        != ((env[sumAt] << 8) | env[sumAt + 1]))
      return -1;   // structurally valid shape with a wrong sum: corrupted bytes
    int type = env[3];
    int cmd = env[4];
    int arg = env[5];
    byte[] payload = Arrays.copyOfRange(buf, off + 8, off + 8 + len);
    if (type == 0x00) {
      // Bridge frames go to the listener, never to the protocol.
      if (bridge != null) bridge.onBridge(cmd, payload);
      return total;
    }
    if (type == 0x02) {
      // Audio-route notice: logged, not forwarded.
      audioReport(cmd, payload);
      return total;
    }
    if (type != 0x01) {
      // Unknown type: consumed and dropped.
      return total;
    }
    out[0] = moduleFrame(cmd, arg, payload);
    return total;
  }

  /**
   * Builds the module frame. Listed DATA commands and raw mode forward the
   * payload as it is. For SET commands, and for unlisted ones with a single
   * payload byte, an {@code arg} of 0 makes the first byte the frame's value.
   * Unlisted commands are logged once.
   */
  private Frame moduleFrame(int cmd, int arg, byte[] payload) {
    // SET cmd 0x22, arg 0, payload 05 06 gives value 5 and an empty body; with arg 1 the payload
    // is kept. Unlisted 0x50 with arg 0 takes a lone byte 07 as value 7, but forwards 07 08.
    if (!raw && !listed(DATA, cmd)) {
      boolean lone = arg == 0x00;
      if (listed(SET, cmd)) {
        if (lone && payload.length >= 1) return new Frame(cmd, arg, payload[0] & 0xFF, new byte[0]);
        return new Frame(cmd, arg, 0x00, payload);
      }
      // A command is added even while log is null, so it is then never logged.
      if (logged.add(cmd) && log != null)
        log.accept(String.format(
            Locale.US, "envelope cmd=0x%02X unlisted", cmd));
      if (lone && payload.length == 1)
        return new Frame(cmd, arg, payload[0] & 0xFF, new byte[0]);
      return new Frame(cmd, arg, 0x00, payload);
    }
    return new Frame(cmd, arg, 0x00, payload);
  }

  /** Logs each audio-route command once: 0x67 = stream opened, 0x66 = closed. */
  private void audioReport(int cmd, byte[] payload) {
    // The 0x200 bit keeps audio keys apart from module commands 0x00–0xFF in the shared set.
    if (logged.add(0x200 | cmd) && log != null)
      log.accept(String.format(Locale.US,
          "envelope route 02 cmd=0x%02X len=%d%s", cmd, payload.length,
          cmd == AUDIO_ON ? " (audio stream opened)"
              : cmd == AUDIO_OFF ? " (audio stream closed)" : ""));
  }

  private static boolean listed(int[] table, int cmd) {
    for (int c : table) if (c == cmd) return true;
    return false;
  }
}
