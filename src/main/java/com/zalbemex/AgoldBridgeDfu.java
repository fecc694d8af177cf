/*
 * Drives the bridge MCU's ROM DFU loader by passing root shell scripts to AgoldUsb.powerRoot and
 * running dfu-util inside them. Each operation runs enterScript, then an upload or download
 * script, and always runs leaveScript in a finally block. Success is judged by the marker lines
 * the scripts echo. write flashes and then calls backup, which enters DFU again and checks the
 * full read-back.
 */
package com.zalbemex;

import com.zalbemex.radio.fw.FirmwareVault;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.Consumer;

/**
 * Flashes and reads back the bridge MCU through its ROM DFU (0483:df11), driving
 * the {@code mcu} platform driver's sysfs switches ({@code mcu_power},
 * {@code rstmcu}, {@code usb_path}) as root.
 */
final class AgoldBridgeDfu {
  static final String DFU_UTIL = "/vendor/bin/dfu-util";
  static final String DFU_ID = "0483:df11";
  /** 512 KiB of flash. */
  static final int FLASH_BYTES = 512 * 1024;
  /** How long the ROM DFU may take to enumerate after {@code echo 1 > rstmcu}. */
  static final int ENTER_WAIT_S = 10;
  /** Stock MCU firmware image. */
  static final String STOCK_FILE = "/vendor/data/mcu/20201016161541.bin";

  static final String STOCK_VERSION = "20201016161541";
  static final String STOCK_SHA256 =
      "7606305434c269f9ca7446e099714540b6dda3e37390396a6e3d07efdbd60abb";
  static final String P1_SHA256 =
      "4b744510e26564fe2138289e311485ac430e4de47b21e33e34c3919241642854";
  static final String B4_SHA256 =
      "3af0346c7bfa50e605ba5cdaec34e0de35f3c1d50258158c9e1304249936fb31";

  private final Consumer<String> log;

  AgoldBridgeDfu(Consumer<String> log) {
    // A null log becomes a no-op, so log.accept is called below without null checks.
    this.log = log == null ? s -> {} : log;
  }

  /** The read-back must contain the image, and nothing but 0xFF beyond it. */
  static boolean readbackMatches(byte[] readback, byte[] image) {
    // Erased flash reads 0xFF: a 3-byte image AA BB CC passes against AA BB CC FF … FF but fails
    // if any later byte is 00; a null array or a read-back shorter than the image fails.
    if (readback == null || image == null || readback.length < image.length) return false;
    for (int i = 0; i < image.length; ++i) if (readback[i] != image[i]) return false;
    for (int i = image.length; i < readback.length; ++i) if (readback[i] != (byte) 0xFF) return false;
    return true;
  }

  /** Powers the bridge for its first boot, waits for its serial port, then cuts power again. */
  boolean firstBoot() {
    String out = AgoldUsb.powerRoot(firstBootScript());
    log.accept("bridge first boot: " + out.replace('\n', ' '));
    // The script's exit status is ignored; only this echoed line counts as success.
    return out.contains("first boot: port after");
  }

  static String uploadScript(String file) {
    // Reads 0x80000 bytes (FLASH_BYTES) from 0x08000000. The old file is removed first so the
    // echoed size belongs to this run, and PIPESTATUS[0] gives the exit code of timeout rather
    // than of tail.
    return "rm -f '" + file + "'; timeout 120 " + DFU_UTIL + " -d " + DFU_ID
        + " -a 0 -s 0x08000000:0x" + Integer.toHexString(FLASH_BYTES) + " -U '" + file
        + "' 2>&1 | tail -3; echo \"upload rc ${PIPESTATUS[0]:-?} size $(stat -c %s '"
        + file + "' 2>/dev/null)\"";
  }

  static String downloadScript(String file) {
    // Gives no length, so the file's size decides how much is written from 0x08000000.
    return "timeout 120 " + DFU_UTIL + " -d " + DFU_ID + " -a 0 -s 0x08000000 -D '" + file
        + "' 2>&1 | tail -3; echo 'download done'";
  }

  private boolean enter() {
    String out = AgoldUsb.powerRoot(enterScript());
    log.accept("bridge dfu enter: " + out.replace('\n', ' '));
    return out.contains("dfu: up");
  }

  private void leave() {
    log.accept("bridge dfu leave: " + AgoldUsb.powerRoot(leaveScript()).replace('\n', ' '));
  }

  /**
   * Reads the whole flash back into {@code dest}. When {@code expected} is given,
   * the read-back must be that image followed by nothing but {@code 0xFF}.
   */
  Result backup(File dest, byte[] expected) {
    // The finally block runs leaveScript even when enter fails and this returns early, so rstmcu
    // is released and power cut on every path.
    try {
      if (!enter()) return new Result(false, "the bridge's ROM DFU (" + DFU_ID
          + ") did not appear within " + ENTER_WAIT_S + " s; nothing written");
      String out = AgoldUsb.powerRoot(uploadScript("/data/local/tmp/signaldeck_bridge_readback.bin"));
      log.accept("bridge dfu upload: " + out.replace('\n', ' '));
    } finally {
      leave();
    }
    // The && chain echoes ok only if copy, chown to the app's uid and delete all succeed; the
    // chown lets Files.readAllBytes read dest without root.
    String got = RootSetup.run(
        "cp '/data/local/tmp/signaldeck_bridge_readback.bin' '" + dest.getAbsolutePath()
            + "' && chown " + android.os.Process.myUid() + ":"
            + android.os.Process.myUid() + " '" + dest.getAbsolutePath()
            + "' && rm -f '/data/local/tmp/signaldeck_bridge_readback.bin' && echo ok");
    if (!got.endsWith("ok")) return new Result(false, "read-back not copied: " + got);
    try {
      byte[] back = Files.readAllBytes(dest.toPath());
      String sha = FirmwareVault.sha256(back);
      // A read-back of the wrong size fails before any content comparison; with expected null only
      // the size is checked.
      if (back.length != FLASH_BYTES) return new Result(false,
          "read-back is " + back.length + " bytes, not " + FLASH_BYTES);
      if (expected != null && !readbackMatches(back, expected)) return new Result(false,
          "read-back (sha256 " + sha + ") is not the expected image + FF");
      return new Result(true, "read back " + back.length + " bytes, sha256 " + sha
          + (expected != null ? ", equal to the expected image + FF" : ""));
    } catch (IOException e) {
      return new Result(false, "read-back: " + e.getMessage());
    }
  }

  /** Flashes the file {@code name}, then reads the flash back and compares it with {@code image}. */
  Result write(String name, byte[] image, File dest) {
    // Download output is logged but not parsed; success is decided by the read-back.
    try {
      if (!enter()) return new Result(false, "the bridge's ROM DFU did not appear; nothing written");
      String out = AgoldUsb.powerRoot(downloadScript(name));
      log.accept("bridge dfu download: " + out.replace('\n', ' '));
    } finally {
      leave();
    }
    // backup power-cycles into DFU a second time and compares the whole flash with image.
    Result read = backup(dest, image);
    return read.ok
        ? new Result(true, "written and verified: " + read.detail)
        : new Result(false, "written, but " + read.detail);
  }

  // -- scripts ----------------------------------------------------------------

  /** Cuts power, then powers up with rstmcu held so the MCU starts in ROM DFU, and waits for it. */
  static String enterScript() {
    // Waits up to 30 × 0.2 s = 6 s for ttyACM0 to vanish, and sets rstmcu before power-on. Polling
    // allows ENTER_WAIT_S × 2 = 20 tries of 0.5 s; the printed delay is i × 5 tenths, so i = 4
    // gives 20 tenths.
    return "echo 0 > /sys/bus/platform/drivers/mcu/mcu_power; k=0; "
        + "while [ -e /sys/class/tty/ttyACM0 ] && [ $k -lt 30 ]; do sleep 0.2; k=$((k+1)); done; "
        + "sleep 0.3; "
        + "echo 1 > /sys/bus/platform/drivers/mcu/usb_path; "
        + "echo 1 > /sys/bus/platform/drivers/mcu/rstmcu; "
        + "echo 1 > /sys/bus/platform/drivers/mcu/mcu_power; "
        + "i=0; while ! " + DFU_UTIL + " -l 2>/dev/null | grep -q '" + DFU_ID
        + "' && [ $i -lt " + (ENTER_WAIT_S * 2) + " ]; do sleep 0.5; i=$((i+1)); done; "
        + "if " + DFU_UTIL + " -l 2>/dev/null | grep -q '" + DFU_ID + "'; "
        + "then echo \"dfu: up after $((i*5)) tenths\"; else echo 'dfu: none'; fi";
  }

  /**
   * Powers the bridge with the MCU released and waits up to 45 s for
   * {@code /dev/ttyACM0} to be seen on two polls in a row, then cuts power again.
   */
  static String firstBootScript() {
    // A miss resets the counter, so the port must show on two polls in a row: seen at i = 3 and 4,
    // the loop breaks at i = 4 and prints 20 tenths.
    return "echo 0 > /sys/bus/platform/drivers/mcu/rstmcu; "
        + "echo 1 > /sys/bus/platform/drivers/mcu/usb_path; "
        + "echo 1 > /sys/bus/platform/drivers/mcu/mcu_power; "
        + "sleep 0.75; "
        + "echo 0 > /sys/bus/platform/drivers/mcu/rstmcu; "
        + "i=0; up=0; while [ $i -lt 90 ]; do "
        +   "if [ -e /dev/ttyACM0 ]; then up=$((up+1)); [ $up -ge 2 ] && break; else up=0; fi; "
        +   "sleep 0.5; i=$((i+1)); done; "
        + "[ $up -lt 2 ] && echo 'first boot: no port in 45 s'; "
        + "if [ -e /dev/ttyACM0 ]; then echo \"first boot: port after $((i*5)) tenths\"; "
        + "else echo 'first boot: no port'; fi; "
        + "echo 0 > /sys/bus/platform/drivers/mcu/mcu_power; "
        + "k=0; while [ -e /sys/class/tty/ttyACM0 ] && [ $k -lt 30 ]; do sleep 0.2; k=$((k+1)); done; "
        + "sleep 0.3";
  }

  static String leaveScript() {
    return "echo 0 > /sys/bus/platform/drivers/mcu/rstmcu; "
        + "echo 0 > /sys/bus/platform/drivers/mcu/mcu_power; sleep 1; echo 'dfu: left'";
  }

  /**
   * Immutable outcome of backup and write; toString prefixes the detail with ok or FAILED.
   */
  static final class Result {
    final boolean ok;
    final String detail;

    Result(boolean ok, String detail) {
      this.ok = ok;
      this.detail = detail;
    }

    @Override
    public String toString() {
      return (ok ? "ok" : "FAILED") + ": " + detail;
    }
  }
}
