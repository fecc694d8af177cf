package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shipped sdalsa and sdtrace stand-ins, run by this machine's sh against fake device tools. */
@RunWith(RobolectricTestRunner.class)
public class HelperScriptsTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context c = RuntimeEnvironment.getApplication();

    private void fake(String name, String body) throws IOException {
        File f = new File(tmp.getRoot(), "bin/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), ("#!/bin/sh\n" + body + "\n").getBytes(StandardCharsets.UTF_8));
        f.setExecutable(true);
    }

    /** The script's interpreter is the phone's /system/bin/sh; here the machine's sh runs it. */
    private Process sh(String path, String... args) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(args).redirectErrorStream(true);
        pb.environment().put("PATH", path);
        return pb.start();
    }

    private static String all(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) out.write(b);
        return out.toString("UTF-8");
    }

    @Test public void sdalsaCapturesWholeBlocksBetweenItsMixerSettings() throws Exception {
        File log = tmp.newFile("log");
        fake("tinymix", "echo \"mix $*\" >> " + log);
        fake("tinycap", "echo \"cap $*\" >> " + log + "; head -c 3000 /dev/zero | tr '\\0' a; sleep 0.3;"
                + " head -c 3000 /dev/zero | tr '\\0' b; sleep 2");
        DeviceProfile.DirectAudio da = new DeviceProfile.DirectAudio();
        da.card = 1;
        da.captureDevice = 2;
        da.rate = 16000;
        da.rxOn = new String[]{"ADC Mux=1"};
        da.rxOff = new String[]{"ADC Mux=0"};
        String cmd = AlsaDirectAudio.command(AlsaDirectAudio.install(c, "sdalsa"), true, da);
        Process p = sh(tmp.getRoot() + "/bin:" + System.getenv("PATH"), "sh", "-c", cmd.replace("exec ", "exec sh "));
        byte[] got = new byte[8192];
        // One block of 2048 * (16000 / 8000) bytes, held back until it is whole.
        assertEquals(4096, p.getInputStream().read(got));
        assertEquals('a', got[2999]);
        assertEquals('b', got[3000]);
        p.destroy();
        p.waitFor();
        assertEquals("mix -D 1 set ADC Mux 1\ncap -- -D 1 -d 2 -c 2 -r 16000 -b 16 -p 1024 -n 4\n"
                + "mix -D 1 set ADC Mux 0\n", new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
    }

    /** A string as strace -xx prints it. */
    private static String x(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char ch : s.toCharArray()) out.append(String.format("\\x%02x", (int) ch));
        return out.append('"').toString();
    }

    @Test public void sdtraceRewritesTheAppsTtyCallsForSerialTrace() throws Exception {
        fake("pidof", "[ \"$1\" = com.vendor.radio ] && echo 9999999");
        fake("strace", "cat >&2 <<'X'\n"
                + "1700000000.100000 openat(AT_FDCWD, " + x("/data/x") + ", O_RDONLY) = 6\n"
                + "1700000000.100100 close(6) = 0\n"
                + "1700000000.200000 openat(AT_FDCWD, " + x("/dev/ttyS1") + ", O_RDWR|O_NOCTTY) = 6\n"
                + "1700000000.200200 ioctl(6, SNDCTL_TMR_START or TCSETS, {c_iflag=, c_oflag=, "
                + "c_cflag=B9600|CS8|CREAD|CLOCAL, c_lflag=, c_line=N_TTY, c_cc=[[VMIN]=0x1]}) = 0\n"
                + "[pid  4243] 1700000000.210000 read(6,  <unfinished ...>\n"
                + "[pid 4242] 1700000000.300000 write(6, " + x("AT+DMOCONNECT\r\n") + ", 15) = 15\n"
                + "[pid  4243] 1700000000.350000 <... read resumed>" + x("+DMOCONNECT:0\r\n") + ", 64) = 15\n"
                + "[pid 4242] 1700000000.360000 fcntl(6, F_DUPFD_CLOEXEC, 0) = 7\n"
                + "[pid 4242] 1700000000.370000 close(6) = 0\n"
                + "[pid 4242] 1700000000.380000 openat(AT_FDCWD, " + x("/data/x") + ", O_RDONLY) = 6\n"
                + "[pid 4242] 1700000000.390000 read(6, " + x("xx") + ", 4096) = 2\n"
                + "[pid 4242] 1700000000.400000 write(7, " + x("AT+DMOSETVOLUME=5\r\n") + ", 19) = 19\n"
                + "[pid  4243] 1700000000.410000 read(7, 0x7ff0, 64) = -1 EAGAIN (Resource temporarily unavailable)\n"
                + "1700000000.500000 +++ exited with 0 +++\nX");
        String tool = AlsaDirectAudio.install(c, "sdtrace");
        String trace = all(sh(tmp.getRoot() + "/bin:" + System.getenv("PATH"),
                "sh", tool, "-n", "com.vendor.radio", "-t", "2000", "-w", "500").getInputStream());
        assertTrue(trace, trace.startsWith("sdtrace: attaching to com.vendor.radio (pid 9999999)"));
        assertEquals("  port: /dev/ttyS1\n"
                + "  line set by the app: 9600 8N1 raw\n"
                + "  protocol: SA818-class AT commands (2 of 2 writes start AT+DMO)\n"
                + "  traffic: 2 writes (34 bytes), 1 reads (15 bytes)\n"
                + "  commands end with: \\r\\n (one write per command)\n"
                + "  sequence:\n"
                + "      +100 ms  AT+DMOCONNECT  -> +DMOCONNECT:0\n"
                + "      +200 ms  AT+DMOSETVOLUME=5  -> (no answer seen)\n", SerialTrace.summary(trace));
        // Without strace it says so in a line FirstRunCheck quotes.
        String none = all(sh("/nonexistent", "sh", tool, "-n", "com.vendor.radio").getInputStream());
        assertTrue(none, none.startsWith("sdtrace: strace not found"));
    }
}
