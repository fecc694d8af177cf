/*
 * Probes a rooted phone's serial ports for a radio module and returns a plain-text report of every
 * step. The full run lists tty nodes with their SELinux labels and the processes holding them, and
 * picks candidate ports. It builds policy rules for their labels and for module sysfs nodes and
 * applies them live, reads and optionally pulses a power node, then queries each candidate. Every
 * test is bracketed by save and restore of the port's stty state, ports that never came back are
 * listed at the end, and a port whose speed cannot be set and read back is never moved to another
 * speed. All shell work goes through RootSetup.run, and Progress.step marks each stage.
 */
package com.zalbemex;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks for the serial port the radio module is on. Lists the serial ports with their
 * SELinux labels, derives sepolicy rules for them, reads (and optionally pulses) the
 * module's power nodes, and asks each candidate port the known DMR query frames and the
 * AT identity commands. Every port's line settings are put back after each test.
 */
public final class RadioProbe {

    /** Labels of ports that belong to other subsystems. */
    private static final Pattern OTHER_USE = Pattern.compile(
            "(?i)mux|modem|ccci|radio|gps|gnss|bt_|bluetooth|nfc|console|wifi|wlan|fm_");

    /** Wraps every stty call in a time limit. */
    static final String STTY_TIMEOUT = "timeout 5 ";

    /** The known DMR query frames. */
    static final byte[] QUERY_ULEFONE = {
            (byte) 0x68, 0x34, 0x01, 0x01, (byte) 0x95, (byte) 0xb9, 0x00, 0x01, 0x01, 0x10 };
    /**
     * looksLikeModule cuts all three frames out of a reply before it searches, so a port that only
     * echoes a frame is not taken for a module.
     */
    static final byte[] QUERY_AGOLD_34 = {
            0x7e, (byte) 0x96, 0x69, 0x01, 0x34, 0x01, 0x00, 0x00, (byte) 0xfd, (byte) 0xcb, (byte) 0x81 };
    static final byte[] QUERY_AGOLD_25 = {
            0x7e, (byte) 0x96, 0x69, 0x01, 0x25, 0x01, 0x00, 0x00, (byte) 0xfd, (byte) 0xda, (byte) 0x81 };

    /** The AT identity commands of SA818-class modules. */
    static final byte[] AT_CONNECT = "AT+DMOCONNECT\r".getBytes();
    /**
     * The text is plain ASCII, so each character becomes one byte under the platform's default
     * charset.
     */
    static final byte[] AT_VERSION = "AT+DMOVERQ\r".getBytes();
    /**
     * The shared wording of every success line that probePort and probeAt write when an AT reply
     * is recognised.
     */
    static final String AT_MARK = "an AT-command module (SA818 class) answered";

    /**
     * Only static members, so no instance is ever made.
     */
    private RadioProbe() {}

    /**
     * Sends one query frame straight through Java and returns, as hex, what came back
     * within 3 s. Read on a separate thread, so that a silent port does not block.
     */
    private static String javaQuery(String dev, byte[] query) {
        StringBuilder out = new StringBuilder();
        // The device is opened twice, one stream for reading and one for writing, and both close
        // when the try block ends, on success or failure.
        try (FileInputStream in = new FileInputStream(dev);
                FileOutputStream fos = new FileOutputStream(dev)) {
            byte[] buf = new byte[512];
            // A one-element array lets the lambda advance the count, because captured locals must
            // be effectively final. The main thread reads it after the fixed wait, without joining
            // the reader.
            int[] got = {0};
            Thread reader = new Thread(() -> {
                try {
                    // The reader fills the 512-byte buffer until it is full, until read returns 0
                    // or -1, or until it throws, and the exception is dropped silently.
                    while (got[0] < buf.length) {
                        int n = in.read(buf, got[0], buf.length - got[0]);
                        if (n <= 0)
                            break;
                        synchronized (got) { got[0] += n; }
                    }
                } catch (Throwable ignored) {}
            });
            // A daemon thread, so a read still blocked on a silent port does not keep the process
            // alive.
            reader.setDaemon(true);
            reader.start();
            // The 300 ms pause lets the reader block in read before the frame goes out, so an
            // immediate reply is caught.
            Thread.sleep(300);
            fos.write(query);
            fos.flush();
            // Whatever arrived within this 3 s window is the whole answer; later bytes are not
            // reported.
            Thread.sleep(3000);
            // Each byte becomes two lowercase hex digits and a space, so bytes 0x0d and 0xff give
            // "0d ff ", trimmed to "0d ff" on return.
            synchronized (got) {
                for (int i = 0; i < got[0]; i++)
                    out.append(String.format(Locale.US, "%02x ", buf[i] & 0xFF));
            }
        } catch (Throwable e) {
            // The failure text is returned in place of hex. probePort prints it as received data,
            // and looksLikeModule does not match it.
            return "(open failed: " + e.getMessage() + ")";
        }
        return out.toString().trim();
    }

    /** A port's line settings before a test, so that they can be put back. */
    static final class Saved {
        /**
         * sttyState holds the output of stty -g, or is empty when unreadable. speed is the decimal
         * rate from the first stty line, or empty. canChange is set by save only.
         */
        String sttyState = "";
        String speed = "";
        boolean canChange;
    }

    /** Probes without a list of named ports. */
    public static String run(Context context, Progress prog, boolean allowPower) {
        // An empty set means the label filter in the main run decides which ports are probed.
        return run(context, prog, allowPower, Collections.<String> emptySet());
    }

    /**
     * The /dev/tty paths named on the "paths:" lines of the device report, on the lines of
     * open devices in the holder report, and the configured path itself.
     */
    static Set<String> namedPorts(String report, String holders, String configured) {
        // A TreeSet, so the names come out sorted and each appears once.
        Set<String> names = new TreeSet<>();
        // Matches letters then digits after "tty", e.g. /dev/ttyMT2, but not /dev/tty1. With find,
        // "/dev/ttyS1," still yields /dev/ttyS1.
        Pattern tty = Pattern.compile("/dev/tty[A-Za-z]+\\d+");
        // Null text counts as empty, and a line counts only if its trimmed text starts with
        // "paths:".
        for (String line : (report == null ? "" : report).split("\n"))
            if (line.trim().startsWith("paths:"))
                for (Matcher m = tty.matcher(line); m.find();)
                    names.add(m.group());
        // These two prefixes must sit at the very start of the untrimmed line. Every port named on
        // such a line is collected.
        for (String line : (holders == null ? "" : holders).split("\n"))
            if (line.startsWith("devices it holds open:")
                    || line.startsWith("at the end of the watch it holds:"))
                for (Matcher m = tty.matcher(line); m.find();)
                    names.add(m.group());
        // The configured path must match in full, so a value with a trailing space or any other
        // suffix is not added.
        if (configured != null && configured.matches("/dev/tty[A-Za-z]+\\d+"))
            names.add(configured);
        return names;
    }

    /** Probes only the named ports, or, with none named, every port the label filter lets through. */
    public static String run(Context context, Progress prog, boolean allowPower,
            Set<String> namedPorts) {
        // An AT speed of 0 selects the full probe: DMR queries, vendor libraries and the PCM
        // sniff.
        return run(context, prog, allowPower, namedPorts, 0);
    }

    /**
     * The baud rate at which a report shows SA818-class AT commands being spoken, or 0
     * when it shows none.
     */
    static int atBaud(String reply) {
        // Without this exact protocol line the report is ignored, whatever speeds it mentions.
        if (reply == null || !reply.contains("protocol: SA818-class AT commands"))
            return 0;
        // The first choice is a line that starts with two spaces, e.g. "  /dev/ttyS1: speed 9600
        // baud", which gives 9600. A digit run beyond int range makes parseInt throw
        // NumberFormatException.
        Matcher sz = Pattern.compile("(?m)^  /dev/tty\\w+: speed (\\d+) baud").matcher(reply);
        if (sz.find())
            return Integer.parseInt(sz.group(1));
        // The fallback is a line like " set fd 5 57600 8N1", which gives 57600. With neither form
        // present the result is 0.
        Matcher ss = Pattern.compile(" set fd \\d+ (\\d+) 8N1").matcher(reply);
        return ss.find() ? Integer.parseInt(ss.group(1)) : 0;
    }

    /**
     * @param atBaud when > 0, only the AT identity commands are sent, at this speed first;
     *     the DMR queries, the vendor libraries and the PCM sniff are skipped
     */
    public static String run(Context context, Progress prog, boolean allowPower,
            Set<String> namedPorts, int atBaud) {
        StringBuilder r = new StringBuilder();
        // Root is checked first. Without it nothing else runs, no port is touched, and the whole
        // report is this one message.
        if (!RootSetup.haveRoot())
            return "Root is not granted: the probe needs Magisk root (Superuser → allow SignalDeck).";
        // Progress steps come in a fixed order: Labels, Power nodes, Serial probe, Vendor serial
        // library, PCM sniff.
        prog.step("Labels");

        // 1. The inventory: devices with SELinux label and in-use state.
        String nodes = RootSetup.run(
                "ls -Z /dev/ttyS* /dev/ttyMT* /dev/ttyHS* /dev/ttyACM* /dev/ttyUSB* 2>/dev/null; true");
        // nodes holds one ls -Z line per device. Unmatched globs are silenced by 2>/dev/null and
        // the trailing true, so it may be empty, and then no port is a candidate.
        r.append("Serial ports and labels:\n").append(nodes).append("\nProcesses holding a serial port:\n");
        // The holder text is formatted by portHolders. heldBy searches it per device, and the
        // report shows it as is.
        String holders = portHolders();
        r.append(holders.isEmpty() ? "  (none)" : "  " + holders).append('\n');

        // 2. The rule set: the label of every unused port that passes the filter.
        StringBuilder rule = new StringBuilder();
        // candidates holds each distinct label once, for the rules. namedCandidates holds one
        // device path per accepted line, for the probes.
        List<String> candidates = new ArrayList<>();
        List<String> namedCandidates = new ArrayList<>();
        for (String line : nodes.split("\n")) {
            // The label must end in the level s0 followed by whitespace. For example
            // "u:object_r:ttyS_device:s0 /dev/ttyS1" gives the label ttyS_device and the device
            // /dev/ttyS1, while a line whose level carries categories is skipped silently.
            Matcher m = Pattern.compile("u:object_r:(\\w+):s0\\s+(/dev/\\S+)").matcher(line);
            if (!m.find())
                continue;
            String label = m.group(1), dev = m.group(2);
            String use = heldBy(holders, dev);
            // The checks run in order. A non-empty name list replaces the label filter entirely,
            // and the in-use check applies in both cases.
            if (!namedPorts.isEmpty() && !namedPorts.contains(dev))
                r.append("  skipped ").append(dev)
                        .append(": no app or profile names it (named: ")
                        .append(String.join(" ", namedPorts)).append(")\n");
            else if (namedPorts.isEmpty() && OTHER_USE.matcher(label).find())
                r.append("  skipped ").append(dev).append(": its label ").append(label)
                        .append(" belongs to another subsystem\n");
            else if (use != null)
                r.append("  skipped ").append(dev).append(": in use by ").append(use)
                        .append(use.contains(context.getPackageName())
                                ? " (this app: Hand back first)" : " (close that app and probe again)")
                        .append('\n');
            else {
                // Two ports with the same label produce only one rule pair, but both are probed.
                if (!candidates.contains(label))
                    candidates.add(label);
                namedCandidates.add(dev);
            }
        }
        // allow untrusted_app on each label, and mark the type mlstrustedobject
        for (String t : candidates)
            rule.append("allow untrusted_app ").append(t)
                    .append(" chr_file { open read write ioctl getattr lock }\n")
                    .append("typeattribute ").append(t).append(" mlstrustedobject\n");

        // 3. Module nodes under /sys/devices/platform.
        String nodes2 = RootSetup.run(
                "ls -Z /sys/devices/platform/*dmr*/* /sys/devices/platform/*intercom*/* "
                        + "/sys/devices/platform/*walkie*/* /sys/devices/platform/*ptt*/* 2>/dev/null; true");
        // sysfsPlain only adds a note to the report; it never produces a rule.
        boolean sysfsPlain = false;
        for (String line : nodes2.split("\n")) {
            Matcher m = Pattern.compile("u:object_r:(\\w+):s0").matcher(line);
            if (!m.find())
                continue;
            // The whole line must end in one of these node names for the note to apply.
            // Plain-sysfs lines with other names are passed over.
            if (m.group(1).equals("sysfs")) {
                // the plain sysfs label gets no rule: the app uses root for those nodes
                if (line.matches(".*/(pwd|ptt|pd|power|enable|en|\\w+_control)\\s*$"))
                    sysfsPlain = true;
            } else if (!rule.toString().contains(" " + m.group(1) + " file")) {
                // The check looks for " label file" in the text so far. Serial rules read " label
                // chr_file", so a label used both by a tty and by a sysfs node still gets this
                // file rule too.
                rule.append("allow untrusted_app ").append(m.group(1))
                        .append(" file { open read write getattr }\ntypeattribute ")
                        .append(m.group(1)).append(" mlstrustedobject\n");
            }
        }
        // The rule text is reported whether or not it is applied.
        r.append("Derived sepolicy.rule lines:\n")
                .append(rule.length() == 0 ? "  (none)\n" : rule)
                .append(sysfsPlain ? "  (module nodes with the plain sysfs label: no rule, the app uses root for them)\n" : "")
                .append('\n');

        // Nothing is written or applied when no rule was derived.
        if (rule.length() > 0) {
            try {
                // The rule file goes in the app's cache directory, and each run overwrites it.
                File f = new File(context.getCacheDir(), "probe.rule");
                try (FileOutputStream fos = new FileOutputStream(f)) {
                    fos.write(rule.toString().getBytes());
                }
                // The file is made world-readable before the root-side policy tool reads it.
                RootSetup.run("chmod 644 " + f.getAbsolutePath());
                // --live changes only the running policy, which is why the report says it lasts
                // until reboot.
                r.append("Applied live (until reboot): ")
                        .append(RootSetup.run("magiskpolicy --live --apply " + f.getAbsolutePath() + " 2>&1"))
                        .append('\n');
            } catch (Throwable t) {
                // Any failure, including a failed write, is reported, and the probe goes on.
                r.append("live apply failed: ").append(t).append('\n');
            }
        }

        // 4. Power nodes: read only, unless allowPower is set.
        prog.step("Power nodes");
        // The raw ls -Z listing is shown in full, so nodes that no name check picks up are still
        // visible.
        r.append("\nSysfs nodes:\n").append(nodes2).append('\n');
        // Shows the first 80 bytes of each readable regular file, with newlines as spaces. Only
        // the dmr and intercom globs are read here, not walkie or ptt.
        r.append(RootSetup.run(
                "for f in /sys/devices/platform/*dmr*/* /sys/devices/platform/*intercom*/*; do"
                        + " [ -f \"$f\" ] && [ -r \"$f\" ] && echo \"  $f = $(head -c 80 \"$f\" 2>&1 | tr '\\n' ' ')\"; done; true"))
                .append('\n');
        // Stays null when no listed node has a power-like name, and then nothing is read or
        // written.
        String power = null;
        for (String line : nodes2.split("\n")) {
            // Keeps the last whitespace-separated /sys/ token of the line. For example
            // "u:object_r:sysfs:s0 /sys/devices/platform/dmr/power" gives ".../dmr/power", which
            // then matches the name check.
            String path = line.trim().replaceAll(".*\\s(/sys/\\S+)$", "$1");
            if (path.matches(".*/(pwd|power|intercom_power_control|intercom_pwd_control|enable|en)$")) {
                // The first match in listing order wins, even if later lines hold other power-like
                // nodes.
                power = path;
                break;
            }
        }
        if (power != null) {
            r.append("Power-looking node: ").append(power).append(" = ")
                    .append(RootSetup.run("cat " + power)).append('\n');
            // The device profile supplies the line setup, the power node and whether a pulse is
            // allowed at all.
            DeviceProfile dev = DeviceProfile.detect();
            // the profile's line setup is written first, then the power node is pulsed
            if (allowPower && dev.lineSetup != null)
                for (String[] ls : dev.lineSetup)
                    r.append("  first ").append(ls[0]).append(" = ").append(ls[1]).append(": ")
                            .append(RootSetup.run("echo " + ls[1] + " > " + ls[0] + " 2>&1 && echo ok")).append('\n');
            // The profile's own power node is used only when pulsing is allowed and the profile is
            // supported. Otherwise the node found in the listing is named.
            String candidateNode;
            if (allowPower && dev.supported && dev.powerNode != null)
                candidateNode = dev.powerNode;
            else
                candidateNode = power;
            // A pulse needs both allowPower and a supported profile. Without allowPower the node
            // is only read.
            if (allowPower && !dev.supported) {
                r.append("  (no power pulse on a phone without a profile: which line keys the transmitter is unknown)\n");
            } else if (allowPower) {
                // Writes 1, waits 3 s and reads the node back within the same root shell call.
                r.append("  write 1 to ").append(candidateNode).append(" → ")
                        .append(RootSetup.run("echo 1 > " + candidateNode + " 2>&1; sleep 3; cat " + candidateNode))
                        .append('\n');
            }
        } else {
            // This branch skips the profile lookup and any writes.
            r.append("No power-looking node found under /sys/devices/platform/*{dmr,intercom,walkie,ptt}*\n");
        }

        // 5. Each candidate port is probed, and its line settings are put back afterwards.
        prog.step("Serial probe");
        // tool is the full command prefix, timeout included, reused by every stty call below.
        String tool = stty();
        r.append("\nline settings tool: ").append(tool).append('\n');
        // A port is listed here when a restore result does not start with "yes", at most once.
        List<String> unrestored = new ArrayList<>();
        for (String dev : namedCandidates) {
            r.append("\n--- ").append(dev).append(" ---\n");
            // The first stty line before any change, shown for comparison with the readback lines
            // later.
            r.append("before: ").append(RootSetup.run(tool + " -F " + dev + " -a 2>&1 | head -1")).append('\n');
            // Saved before the first test, so restore in the finally block has the state to go
            // back to.
            Saved saved = save(tool, dev);
            // The finally block puts the line back even when a probe throws.
            try {
                // The AT-only path sends no DMR frame at all.
                if (atBaud > 0) {
                    r.append("  the stock app spoke AT commands at ").append(atBaud).append(" baud: only the AT identity queries are sent (the DMR-query sweep silenced the S10's module until a power cycle)\n");
                    if (saved.canChange)
                        probeAt(r, tool, dev, saved, atBaud);
                    else
                        r.append("  AT queries not sent: its speed ")
                                .append(saved.speed.isEmpty() ? "(unreadable)" : saved.speed)
                                .append(" could not be put back if changed\n");
                } else {
                    probePort(r, tool, dev, saved);
                }
            } finally {
                String back = restore(tool, dev, saved);
                r.append("  line settings put back: ").append(back).append('\n');
                // A speed-only result, "yes (speed ...; other flags may differ)", still counts as
                // restored, because it starts with "yes".
                if (!back.startsWith("yes"))
                    unrestored.add(dev);
            }
        }

        // 5b. Vendor serial libraries, skipped when only AT commands may be sent.
        prog.step("Vendor serial library");
        // In AT-only mode no vendor library is loaded.
        if (atBaud > 0)
            r.append("\nvendor serial libraries not tried: their check sends the DMR query at 57600\n");
        else {
            int from = r.length();
            probeVendorLibs(context, r, namedCandidates);
            for (String dev : namedCandidates)
                if (r.indexOf(dev + ": line settings NOT put back", from) >= 0 && !unrestored.contains(dev))
                    unrestored.add(dev);
        }

        // 6. PCM sniff: a port that streams continuously at 230400 may carry audio.
        //    Ports whose speed could not be put back are not sniffed.
        prog.step("PCM sniff");
        // In AT-only mode the list is empty, so no port is set to 230400.
        for (String dev : (atBaud > 0 ? Collections.<String> emptyList() : namedCandidates)) {
            // Saved afresh, since the restore after the serial probe may not have brought back
            // every flag.
            Saved saved = save(tool, dev);
            // Only ports whose current speed can be set and read back are moved to 230400.
            if (!saved.canChange) {
                r.append(dev).append(": not sniffed at 230400 (its speed ")
                        .append(saved.speed).append(" could not be put back if changed)\n");
                continue;
            }
            // Sets 230400 raw without echo, then counts up to 4000 bytes read within 2 s. An error
            // from stty or cat ends up in the same text.
            String bytes = RootSetup.run(tool + " -F " + dev + " 230400 raw -echo 2>&1; "
                    + "timeout 2 cat " + dev + " | head -c 4000 | wc -c").trim();
            // The check against the list avoids naming a port twice that the serial probe already
            // failed to restore.
            if (!restore(tool, dev, saved).startsWith("yes") && !unrestored.contains(dev))
                unrestored.add(dev);
            // At 230400 baud with 8N1 framing a line carries at most 23040 bytes/s, so more than
            // 1000 bytes in 2 s means steady traffic. "4000" is flagged, while "0" and any
            // non-numeric text never are.
            r.append(String.format(Locale.US, "%s @230400: %s bytes in 2 s%s\n",
                    dev, bytes, bytes.matches("[1-9]\\d*") && Integer.parseInt(bytes) > 1000
                            ? "  (continuous stream — a PCM audio port?)" : ""));
        }

        // 7. Ports whose line settings did not come back, and the SELinux denials.
        r.append(unrestored.isEmpty()
                ? "\nline settings: every probed port is back as it was\n"
                : "\nline settings NOT back on " + String.join(", ", unrestored)
                        + " (a reboot puts them back)\n");
        // Takes the last 30 lines of the whole log buffer that contain "avc: denied".
        r.append("\nSELinux denials during the probe:\n")
                .append(RootSetup.run("logcat -d -b all 2>/dev/null | grep -i 'avc: denied' | tail -30"))
                .append('\n');
        // Everything above is returned as one text; no stage stops the others, apart from the root
        // check.
        return r.toString();
    }

    /** The stty command to use: busybox's if one is found, else the system's, under a time limit. */
    private static String stty() {
        // Tries two busybox paths in order. The first that is executable and answers stty --help
        // is echoed, and the loop stops.
        String bb = RootSetup.run(
                "for b in /data/adb/magisk/busybox /data/adb/ksu/bin/busybox;"
                        + " do [ -x $b ] && $b stty --help >/dev/null 2>&1 && { echo $b; break; }; done; true")
                .trim();
        // Gives either "timeout 5 <busybox> stty" or "timeout 5 stty", so a hanging port cannot
        // stall the probe beyond 5 s per call.
        return STTY_TIMEOUT + (bb.isEmpty() ? "stty" : bb + " stty");
    }

    /**
     * Takes three separate readings of the same port: the -g state, the speed, and whether the
     * speed can be rewritten.
     */
    private static Saved save(String stty, String dev) {
        Saved s = new Saved();
        // stty -g prints the whole line state as one string that stty accepts back as an argument.
        // Its errors are dropped, so a failure leaves the string empty.
        s.sttyState = RootSetup.run(stty + " -F " + dev + " -g 2>/dev/null").trim();
        // The speed comes from the first line of plain stty output. An empty result makes
        // canChange false below.
        s.speed = speedOf(RootSetup.run(stty + " -F " + dev + " 2>&1 | head -1"));
        // the port may be changed only if its own speed can be set and reads back the same
        s.canChange = !s.speed.isEmpty()
                && RootSetup.run(stty + " -F " + dev + " " + s.speed + " >/dev/null 2>&1 && echo ok")
                        .trim().equals("ok")
                && speedOf(RootSetup.run(stty + " -F " + dev + " 2>&1 | head -1")).equals(s.speed);
        // canChange is true only if setting the port to its own speed printed "ok" and a fresh
        // readback gave the same speed.
        return s;
    }

    /**
     * "speed 9600 baud; line = 0;" gives "9600". Null or a line without the pattern gives the
     * empty string.
     */
    static String speedOf(String firstLine) {
        Matcher m = Pattern.compile("speed (\\d+) baud").matcher(firstLine == null ? "" : firstLine);
        return m.find() ? m.group(1) : "";
    }

    private static String restore(String stty, String dev, Saved s) {
        // It gives up only when neither the state string nor the speed was read. Either one alone
        // is enough to try.
        if (!s.sttyState.matches("[0-9a-fA-F:]+") && s.speed.isEmpty())
            return "(could not read them beforehand)";
        // The state is written back only if it has the form of a -g string, hex digits and colons.
        if (s.sttyState.matches("[0-9a-fA-F:]+"))
            RootSetup.run(stty + " -F " + dev + " " + s.sttyState + " 2>/dev/null");
        // A fresh -g string equal to the saved one means every flag is back.
        if (RootSetup.run(stty + " -F " + dev + " -g 2>/dev/null").trim().equals(s.sttyState))
            return "yes";
        // the full state did not come back: at least put the speed back
        String now = speedOf(RootSetup.run(stty + " -F " + dev + " 2>&1 | head -1"));
        // Setting the speed is tried only when the speed read now differs from the saved one.
        if (!s.speed.isEmpty() && !now.equals(s.speed)) {
            RootSetup.run(stty + " -F " + dev + " " + s.speed + " 2>/dev/null");
            now = speedOf(RootSetup.run(stty + " -F " + dev + " 2>&1 | head -1"));
        }
        // Callers treat only results that start with "yes" as restored, so a "NO" or "(could not
        // read...)" result is counted as not put back.
        return now.equals(s.speed) ? "yes (speed " + now + "; other flags may differ)"
                : "NO: speed " + now + " instead of " + s.speed;
    }

    /**
     * Each output line looks like "  <command line, up to 60 chars> (<pid>): /dev/ttyS1 /dev/ttyS2
     * ". A process appears only if it holds at least one tty.
     */
    private static String portHolders() {
        // the tty devices each process holds open, read from /proc
        return RootSetup.run(
                "for p in /proc/[0-9]*; do t=$(ls -l $p/fd 2>/dev/null"
                        + " | grep -o '/dev/tty[A-Za-z]*[0-9]*' | sort -u | tr '\\n' ' ');"
                        + " [ -n \"$t\" ] && echo \"  $(tr '\\0' ' ' < $p/cmdline 2>/dev/null | cut -c1-60)"
                        + " ($(basename $p)): $t\"; done; true");
    }

    private static String heldBy(String holders, String dev) {
        // A space is added to each line, and the device must be followed by a space, so a device
        // at the end of a line matches, while /dev/ttyS1 does not match /dev/ttyS10.
        for (String line : holders.split("\n"))
            if ((line + " ").contains(dev + " "))
                return line.trim().replaceAll(":\\s+/dev/.*$", "");
        // null means no process holds the port, which run reads as free.
        return null;
    }

    private static String printf(byte[] bytes) {
        // Builds "printf '<escapes>' > " with the device path still to be appended by the caller.
        // The byte -1 becomes \xff, because of the & 0xFF mask.
        StringBuilder p = new StringBuilder("printf '");
        for (byte b : bytes)
            p.append(String.format(Locale.US, "\\x%02x", b & 0xFF));
        return p.append("' > ").toString();
    }

    /** A DMO reply carrying the error code 1. */
    static boolean atError(String text) {
        // "+DMOCONNECT:1" is an error, because the text contains "DMO" and ":1" ends a word. ":10"
        // is not an error.
        String t = asText(text);
        return t.contains("DMO") && Pattern.compile(":1( |$)").matcher(t).find();
    }

    /** A {@code +DMO<UPPERCASE>:} reply that is not the echo of an AT+DMO command. */
    static boolean looksLikeAt(String text) {
        String t = asText(text);
        // "+DMOCONNECT:0" matches. "AT+DMOX:" does not, because the T before the plus sign is
        // excluded.
        return Pattern.compile("(^|[^T])\\+DMO[A-Z]+:").matcher(t).find();
    }

    /** A hex dump as text: CR and LF become spaces, other non-printable bytes dots. */
    static String asText(String hexDump) {
        StringBuilder out = new StringBuilder();
        // Tokens that are not exactly two hex digits, such as "(nothing" or "received)", are
        // skipped.
        for (String tok : hexDump.trim().split("\\s+"))
            if (tok.matches("[0-9a-fA-F]{2}")) {
                int v = Integer.parseInt(tok, 16);
                // "41 54 0d 0a ff" becomes "AT", two spaces and ".", and the spaces collapse
                // below, giving "AT .".
                out.append(v == 13 || v == 10 ? " " : v < 32 || v >= 127 ? "." : String.valueOf((char) v));
            }
        // Runs of spaces become one, so CR LF pairs show as a single gap.
        return out.toString().trim().replaceAll(" +", " ");
    }

    /** True when the reply contains the start of a DMR module answer. */
    static boolean looksLikeModule(String hexDump) {
        // the query frames themselves are cut out so that an echo is not read as an answer
        String body = " " + hexDump.toLowerCase(Locale.US).replaceAll("\\s+", " ").trim() + " ";
        // The dump is lowercased and padded with spaces, so a frame at either end can be matched
        // whole. Only a complete frame is cut out; a partial echo stays.
        for (byte[] p : new byte[][] { QUERY_ULEFONE, QUERY_AGOLD_34, QUERY_AGOLD_25 })
            body = body.replace(" " + hexOf(p) + " ", " | ");
        // Any one of these byte pairs or triples is enough.
        return body.contains("68 34") || body.contains("bf aa")
                || body.contains("7e 96 69");
    }

    /**
     * Lowercase bytes separated by single spaces, with none leading or trailing, in the same form
     * as the normalised dump it is compared with.
     */
    private static String hexOf(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte v : b)
            s.append(s.length() == 0 ? "" : " ").append(String.format(Locale.US, "%02x", v & 0xFF));
        return s.toString();
    }

    private static void probePort(StringBuilder r, String tool, String dev, Saved saved) {
        // ACM and USB ports are USB serial, where the line speed does not matter.
        boolean usb = dev.matches("/dev/tty(ACM|USB)\\d+");
        // first as-is: opened from Java, without stty
        String direct = javaQuery(dev, QUERY_ULEFONE);
        // USB ports get all three frames, while a UART gets only the first one at this stage.
        if (usb)
            direct = (direct + " " + javaQuery(dev, QUERY_AGOLD_34) + " "
                    + javaQuery(dev, QUERY_AGOLD_25)).trim();
        r.append("  as-is (opened by the app, no stty): ").append(
                direct.isEmpty() ? "(nothing received)" : direct).append('\n');
        // An answer at the current speed ends the probe of this port, and nothing is changed.
        if (looksLikeModule(direct)) {
            r.append("  ^ the DMR module answered on this port at its current line speed\n");
            return;
        }

        // a UART whose speed cannot be changed gets AT+DMOCONNECT at its current speed
        String a;
        // A UART that cannot safely change speed gets one AT try at its current speed, as its only
        // chance.
        if (!usb && !saved.canChange) {
            a = javaQuery(dev, AT_CONNECT);
            r.append("  as-is, after AT+DMOCONNECT: ")
                    .append(a.isEmpty() ? "(nothing received)" : a + "  \"" + asText(a) + "\"").append('\n');
            if (looksLikeAt(a)) {
                r.append("  ^ ").append(AT_MARK).append(" on ").append(dev)
                        .append(" at ").append(saved.speed.isEmpty() ? "its current" : saved.speed)
                        .append(" baud\n");
                return;
            }
        }
        // USB ports never reach the speed sweep or the AT sessions.
        if (usb) {
            r.append("  (USB serial: the line speed does not matter, no other speeds tried)\n");
            return;
        }
        // The port's speed would not come back after a change, so the sweep is not run.
        if (!saved.canChange) {
            r.append("  other speeds not tried: its speed ")
                    .append(saved.speed.isEmpty() ? "(unreadable)" : saved.speed)
                    .append(" could not be put back if changed\n");
            return;
        }
        // Speeds are tried in this order. Each query changes the line speed, and run's finally
        // block restores it.
        for (int speed : new int[] { 57600, 115200, 9600, 230400 }) {
            String b = query(tool, dev, speed, QUERY_ULEFONE);
            // The readback shows whether stty really took the requested speed.
            r.append(String.format(Locale.US, "  %6d baud (readback %s), after 0x34 query: %s\n",
                    speed, speedOf(RootSetup.run(tool + " -F " + dev + " 2>&1 | head -1")),
                    b.isEmpty() ? "(nothing received)" : b));
            if (looksLikeModule(b)) {
                r.append("  ^ looks like the DMR module answered at ").append(speed)
                        .append(" baud\n");
                return;
            }
        }
        // 0 means no preferred speed, so the AT sessions try the saved speed and then 9600.
        probeAt(r, tool, dev, saved, 0);
    }

    /**
     * One AT session on one opening of the port: CR, AT+DMOCONNECT and AT+DMOVERQ, with
     * everything read back as hex for up to 5 s. {@code raw -echo} keeps the line from
     * echoing, so what is printed is what the port sent.
     */
    private static String atSession(String tool, String dev, int speed) {
        // Fd 3 holds the port open read-write across all three writes. The background cat reads
        // for 5 s, up to 600 bytes, and 600 × 3 hex characters gives the 1800-character cut. The
        // sleeps add up to 5.3 s, past the read window, before the fd is closed.
        return RootSetup.run(tool + " -F " + dev + " " + speed + " raw -echo 2>&1; exec 3<>" + dev
                + "; (timeout 5 cat <&3 | head -c 600 | od -An -tx1 | tr -d '\\n' | cut -c1-1800) & "
                + "sleep 0.3; printf '\\r' >&3; sleep 0.4; printf 'AT+DMOCONNECT\\r' >&3;"
                + " sleep 1; printf 'AT+DMOVERQ\\r' >&3; sleep 3.6; exec 3>&-; echo")
                .replaceAll("\\s+", " ").trim();
    }

    private static String query(String tool, String dev, int speed, byte[] frame) {
        // The reader runs for 3 s and takes up to 400 bytes, but the 600-character cut keeps only
        // the first 200 bytes of hex. The sleeps total 3.5 s, so the shell outlasts the reader.
        return RootSetup.run(tool + " -F " + dev + " " + speed + " raw -echo 2>&1; "
                + "(timeout 3 cat " + dev + " | head -c 400 | od -An -tx1 | tr -d '\\n' | cut -c1-600) & "
                + "sleep 0.3; " + printf(frame) + dev + "; sleep 3.2; echo")
                .replaceAll("\\s+", " ").trim();
    }

    private static void probeAt(StringBuilder r, String tool, String dev, Saved saved, int blindBaud) {
        // Speeds are kept in insertion order without repeats. A blind 9600 with a saved 115200
        // gives 9600 then 115200, and 9600 is not added again.
        LinkedHashSet<Integer> speeds = new LinkedHashSet<>();
        if (blindBaud > 0)
            speeds.add(blindBaud);
        if (saved.speed.matches("\\d+"))
            speeds.add(Integer.parseInt(saved.speed));
        speeds.add(9600);
        for (int speed : speeds) {
            // Set when any session at this speed got an error reply.
            int swallowed = 0;
            // At most two sessions per speed. The second runs only after an error reply.
            for (int session = 1; session <= 2; session++) {
                String b = atSession(tool, dev, speed);
                r.append(String.format(Locale.US,
                        "  %6d baud, CR, AT+DMOCONNECT, AT+DMOVERQ on one open port: ", speed))
                        .append(b.isEmpty() ? "(nothing received)" : b + "  \"" + asText(b) + "\"").append('\n');
                // A proper reply ends all AT probing of this port.
                if (looksLikeAt(b)) {
                    r.append("  ^ ").append(AT_MARK).append(" on ").append(dev)
                            .append(" at ").append(speed).append(" baud\n");
                    return;
                }
                // No reply and no error reply moves on to the next speed.
                if (!atError(b))
                    break;
                if (session == 1) {
                    r.append("  (an error reply from the module: its command was cut; one more session)\n");
                }
                // Left set even if the second session is silent, so one error reply at a speed is
                // enough.
                swallowed = 1;
            }
            // Any error reply at this speed is taken as proof of an AT module, and no further
            // speed is tried.
            if (swallowed != 0) {
                r.append("  ^ ").append(AT_MARK).append(" on ").append(dev).append(" at ").append(speed)
                        .append(" baud (with an error reply: the commands arrived cut)\n");
                return;
            }
        }
    }

    /**
     * Tries each vendor serial library that has a known wrapper class: every candidate
     * port is opened through it at 57600 and sent the DMR query.
     */
    private static void probeVendorLibs(Context context, StringBuilder r, List<String> candidates) {
        // An empty stock-app name is passed as null to the library lookup.
        DeviceProfile profile = DeviceProfile.detect();
        for (File lib : DeviceReport.serialLibs(context, profile.stockApp.isEmpty() ? null : profile.stockApp)) {
            // An empty JNI symbol list means the library registers its natives at load time. Such
            // a library is only reported, never loaded.
            String classes = DeviceReport.jniSymbols(lib);
            if (classes.isEmpty()) {
                String methods = DeviceReport.registeredNatives(lib);
                if (!methods.isEmpty())
                    r.append("\n").append(lib.getAbsolutePath())
                            .append(" (registers its methods at load time):\n").append(methods);
                continue;
            }
            r.append("\n").append(lib.getAbsolutePath()).append(":\n").append(classes);
            // Only a library whose JNI class has a matching wrapper is loaded.
            if (!VendorSerial.haveWrapper(classes)) {
                r.append("  no wrapper class for this JNI class yet: add one named exactly as above (see VendorSerial.java) and the app can open the port the vendor way\n");
                continue;
            }
            r.append("  known wrapper class (").append(VendorSerial.wrapperFor(classes))
                    .append(") available: trying it on each port at 57600\n");
            // A failed load skips just this library and leaves the ports untouched.
            if (!VendorSerial.load(context, lib.getAbsolutePath())) {
                r.append("  could not load it (another serial library is already loaded until SignalDeck restarts, or the load failed)\n");
                continue;
            }
            // Looked up again here rather than passed in from run.
            String stty = stty();
            for (String dev : candidates) {
                // The same save-before-test rule as the serial probe. Ports whose speed cannot
                // come back are not opened at 57600.
                Saved saved = save(stty, dev);
                if (!saved.canChange) {
                    r.append("  ").append(dev).append(": not opened at 57600 (its speed ")
                            .append(saved.speed).append(" could not be put back)\n");
                    continue;
                }
                try {
                    // Opened through the vendor's native code at 57600. A null port skips the
                    // device, and the finally block still runs restore.
                    VendorSerial.Port p = VendorSerial.openPort(dev, 57600);
                    if (p == null) {
                        r.append("  ").append(dev).append(": native open failed\n");
                        continue;
                    }
                    // Both streams share the descriptor the native open returned.
                    FileInputStream in = new FileInputStream(p.fd());
                    FileOutputStream out = new FileOutputStream(p.fd());
                    try {
                    byte[] buf = new byte[512];
                    int[] got = { 0 };
                    // The same timed read as javaQuery: a daemon reader with a 300 ms head start
                    // and a 3 s window after the write.
                    Thread reader = new Thread(() -> {
                        try {
                            while (got[0] < buf.length) {
                                int n = in.read(buf, got[0], buf.length - got[0]);
                                if (n <= 0)
                                    break;
                                synchronized (got) { got[0] += n; }
                            }
                        } catch (Throwable ignored) {}
                    });
                    reader.setDaemon(true);
                    reader.start();
                    Thread.sleep(300);
                    out.write(QUERY_ULEFONE);
                    out.flush();
                    Thread.sleep(3000);
                    StringBuilder seen = new StringBuilder();
                    synchronized (got) {
                        for (int i = 0; i < got[0]; i++)
                            seen.append(String.format(Locale.US, "%02x ", buf[i] & 0xFF));
                    }
                    r.append("  ").append(dev).append(" via vendor library @57600: ")
                            .append(seen.length() == 0 ? "(nothing received)" : seen.toString().trim())
                            .append(looksLikeModule(seen.toString()) ? "  <- module answered" : "")
                            .append('\n');
                    } finally {
                    // Errors from closing are dropped, so release still runs.
                    try {
                        in.close();
                        out.close();
                    } catch (Throwable ignored) {}
                    p.release();
                    }
                } catch (Throwable t) {
                    r.append("  ").append(dev).append(": ").append(t).append('\n');
                } finally {
                    // Runs whether the open failed, threw or succeeded, so the speed set by the
                    // library is undone.
                    if (!restore(stty, dev, saved).startsWith("yes"))
                        r.append("  ").append(dev).append(": line settings NOT put back after the vendor library\n");
                }
            }
        }
    }

    /**
     * The caller's callback for stage names. Each stage is announced once, before its work starts.
     */
    public interface Progress {
        void step(String stage);
    }
}
