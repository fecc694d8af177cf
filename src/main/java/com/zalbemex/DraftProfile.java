/*
 * Builds a draft radio profile from the plain text of a diagnostic report, without applying
 * anything. The report is split into "==== title" sections with section, then fields mines them in
 * a fixed order and returns one Field per finding, each carrying a value, a confidence and the
 * evidence for it. The sources are ranked: a probe answer beats the stock app's log, which beats
 * serial traffic. Fields can depend on earlier ones: the power node is excluded from the PTT and
 * receive searches, and the control port chooses the SELinux label. The helpers turn the report's
 * line-use block into a path-to-writes map, which the power, PTT and line searches then query;
 * text formats the whole list.
 */
package com.zalbemex;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A draft profile read from a report's text: each field names a value, a confidence
 * level, and the evidence in the report. Nothing here is applied.
 */
final class DraftProfile {

    /**
     * The confidence words every Field uses; UNKNOWN also fills the value when nothing was found.
     */
    static final String HIGH = "high", MEDIUM = "medium", LOW = "low", UNKNOWN = "unknown";

    // One value of the draft with its confidence and evidence.
    static final class Field {

        /**
         * All four are plain strings; value and confidence are UNKNOWN when the report gave
         * nothing.
         */
        final String name, value, confidence, evidence;

        Field(String name, String value, String confidence, String evidence) {
            this.name = name;
            this.value = value;
            this.confidence = confidence;
            this.evidence = evidence;
        }
    }

    /**
     * Only static helpers, so no instances.
     */
    private DraftProfile() { }

    // The text of one "==== title" section up to the next one, "" if absent.
    static String section(String report, String title) {
        // The title is matched as a prefix and the first occurrence wins, so "Settings of " finds
        // any section whose title starts that way.
        int start = report.indexOf("==== " + title);
        if (start < 0) return "";
        // Searching from start + 5 skips this section's own header; a later header counts only at
        // the start of a line.
        int end = report.indexOf("\n==== ", start + 5);
        // The returned text keeps the header line, so callers can anchor a regex on "^==== ...".
        // Example: for "a\n==== X\nb\n==== Y" and title "X", the result is "==== X\nb".
        return report.substring(start, end < 0 ? report.length() : end);
    }

    /**
     * Returns the chosen group of the first match anywhere in s, or null; group 0 is the whole
     * match.
     */
    private static String first(String s, String regex, int group) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.find() ? m.group(group) : null;
    }

    // One Field per value the report gives, with confidence and evidence.
    static List<Field> fields(String report) {
        // A null report is read as empty, so every section is "" and each field falls to its
        // UNKNOWN or default branch.
        String r = report == null ? "" : report;
        String stock = section(r, "The stock app at work");
        String probe = section(r, "Radio probe");
        String summary = section(r, "Summary");
        String ptt = section(r, "PTT key capture");
        String libs = section(r, "Serial-looking system libraries");
        StringBuilder clues = new StringBuilder();
        Matcher cm = Pattern.compile("==== Clues in [^\\n]*").matcher(r);
        while (cm.find()) clues.append(section(r, cm.group().substring(5)));
        String clueText = clues.toString();
        // The USB-bridge pattern is recognised only by this exact sentence in the report; later
        // steps use it together with bridgePort.
        boolean bridge = r.contains("this phone's radio is a USB device on the phone's only USB port: while the radio"
                + " is on, a computer on the USB cable loses the phone (adb, file transfer). The checks give"
                + " the port back when they close the stock app; for bench work use Wi-Fi ADB");

        List<Field> f = new ArrayList<>();

        // Stock app and module.
        String stockApp = first(stock, "^==== The stock app at work \\(([A-Za-z0-9_.]+),", 1);
        String candidate = first(r, "(?m)^  examined below: ([A-Za-z0-9_.]+)", 1);
        // A watched app is preferred over a ranked candidate; each branch adds exactly one
        // stockApp field.
        if (stockApp != null)
            f.add(new Field("stockApp", stockApp, HIGH, "watched for 15 s"));
        else if (candidate != null)
            f.add(new Field("stockApp", candidate, MEDIUM, "best-ranked candidate, not watched"));
        else f.add(new Field("stockApp", UNKNOWN, UNKNOWN, "no candidate"));

        // Protocol: the probe's answers first, then the stock app's log and the Summary's
        // lines, the serial traffic last.
        String agold = first(stock, "module replies in its log: (the module answered the stock app "
                + "\\d+ times \\(Agold frames[^\\n]*)", 1);
        // Group 0 keeps the whole sentence with port and baud, because the controlPort branch
        // below parses it again.
        String atAccepted = first(probe,
                "an AT-command module \\(SA818 class\\) answered on (\\S+) at (\\d+) baud", 0);
        // The "none..." value the report writes when there was no traffic is rejected at the
        // fallback below.
        String trafficLine = first(summary, "(?m)^its serial traffic \\(stock_serial.txt\\): ([^\\n]+)", 1);
        String bridgeReply = first(section(r, "Radio probe through the USB bridge"),
                java.util.regex.Pattern.quote("the module answered through the bridge: ") + "([^\\n]+)", 1);
        // Branches are tried in evidence order, and exactly one protocol field is always added.
        if (atAccepted != null) {
            f.add(new Field("protocol", "sa818", HIGH, "the probe: " + atAccepted.trim()));
        } else if (bridgeReply != null) {
            f.add(new Field("protocol", "agold: mcu68 inside the Agold 7E 96 69 envelope "
                    + "(SignalDeck's agold engine)", HIGH,
                    "SignalDeck's own probe through the bridge, checksums verified: " + bridgeReply.trim()));
        } else if (agold != null) {
            f.add(new Field("protocol", "agold: mcu68 inside the Agold 7E 96 69 envelope "
                    + "(SignalDeck's agold engine)", HIGH,
                    agold.replaceAll("\\)\\s*$", ")")));
        } else if (summary.contains("radio module answered the version query: yes")) {
            // The version-query line is matched as fixed text in the Summary section.
            f.add(new Field("protocol", "mcu68", HIGH, "the probe's 0x34 version query was answered"));
        } else if (trafficLine != null && !trafficLine.startsWith("none")) {
            f.add(new Field("protocol", trafficLine, MEDIUM, "the stock app's serial traffic"));
        } else {
            f.add(new Field("protocol", UNKNOWN, UNKNOWN, "no answer, no serial traffic recognised"));
        }

        // Baud and control port. On the USB-bridge pattern the radio answers as
        // CDC-ACM USB serial, held by the process named in the report.
        java.util.regex.Matcher used = Pattern
                .compile("skipped (/dev/tty(?:ACM|USB)\\d+): in use by (\\S+)").matcher(probe);
        // The lazy match takes the first tty-like device on the "devices it holds open" line.
        String seenPort = first(stock, "devices it holds open:[^\\n]*?(/dev/tty(?:S|MT|HS|ACM|USB)\\d+)", 1);
        // The baud is looked up only for that port, from its "  <port>: speed N baud" line.
        String seenBaud = seenPort == null ? null : first(stock,
                java.util.regex.Pattern.quote("  " + seenPort + ": speed ") + "(\\d+) baud", 1);
        String usbSection = section(r, "Radio probe through the USB bridge");
        // The stock app section is searched first, then the bridge probe section. The code uses
        // [0] as the port path, [1] as its SELinux label and [2] as the holder text.
        String[] bridgePort = AgoldUsb.port(stock);
        if (bridgePort == null) bridgePort = AgoldUsb.port(usbSection);
        // Each branch from here to the else adds exactly one controlPort, which the SELinux step
        // relies on when it calls get without a check.
        if (bridgePort != null) {
            // Only the first whitespace-separated token of the holder text is used, the executable
            // path.
            String holder = bridgePort[2].split("\\s+")[0];
            f.add(new Field("controlPort", bridgePort[0] + " (USB serial to a bridge MCU)", HIGH,
                    "listed while the radio was on, held by " + bridgePort[2]));
            // USB serial has no line speed.
            f.add(new Field("baud", "none (USB CDC-ACM)", HIGH,
                    "a USB serial port has no line speed"));
            // For a holder under /vendor/bin/hw/, the directory and a trailing "-service" are
            // stripped; for example "/vendor/bin/hw/foo-service" gives "vendor HAL foo".
            f.add(new Field("transport", holder.contains("/vendor/bin/hw/")
                    ? "vendor HAL " + holder.replaceAll(".*/", "").replaceAll("-service$", "")
                            + " (the stock app calls it over HwBinder)"
                    : "held by " + holder, HIGH, "the process holding the port"));
        } else if (used.find()) {
            f.add(new Field("controlPort", used.group(1) + " (USB serial to a bridge MCU)", HIGH,
                    "held by " + used.group(2) + " while the radio is on"));
            f.add(new Field("baud", "none (USB CDC-ACM)", HIGH,
                    "a USB serial port has no line speed"));
            f.add(new Field("transport", used.group(2).contains("/vendor/bin/hw/")
                    ? "vendor HAL " + used.group(2).replaceAll(".*/", "").replaceAll("-se(rvice)?$", "")
                            + " (the stock app calls it over HwBinder)"
                    : "held by " + used.group(2), HIGH, "the probe found the port in use by it"));
        } else if (atAccepted != null) {
            // atAccepted is the whole match of a pattern containing this one, so find always
            // succeeds and both groups are set.
            java.util.regex.Matcher m = Pattern.compile("answered on (\\S+) at (\\d+) baud").matcher(atAccepted);
            m.find();
            f.add(new Field("controlPort", m.group(1), HIGH, "the module answered there"));
            f.add(new Field("baud", m.group(2), HIGH, "the module answered at this speed"));
        } else if (seenPort != null) {
            f.add(new Field("controlPort", seenPort, HIGH, "the stock app holds it open"));
            // Without a speed line the port is still HIGH, but baud becomes UNKNOWN with UNKNOWN
            // confidence.
            f.add(new Field("baud", seenBaud != null ? seenBaud : UNKNOWN,
                    seenBaud != null ? HIGH : UNKNOWN,
                    seenBaud != null ? "its line settings while the stock app ran" : "no line settings read"));
        } else {
            f.add(new Field("controlPort", UNKNOWN, UNKNOWN, "the stock app held no serial port the report saw"));
            f.add(new Field("baud", UNKNOWN, UNKNOWN, "-"));
        }

        // Audio.
        java.util.regex.Matcher pcm = Pattern.compile(
                "-- /proc/asound/card(\\d+)/stream\\d+[\\s\\S]*?Channels: (\\d+)[\\s\\S]*?Rates: (\\d+)")
                .matcher(stock + "\n" + usbSection);
        // Group 1 is the card number, group 3 the rate and group 2 the channel count, so the value
        // reads card, Hz, then channels.
        if (pcm.find()) {
            f.add(new Field("audio", "USB Audio card " + pcm.group(1) + ", "
                    + pcm.group(3) + " Hz, " + pcm.group(2) + " channels (SignalDeck's direct USB capture,"
                    + " per reception)", HIGH, "its stream while the radio was on"));
        } else if (r.contains("PrizeTinyService")) {
            f.add(new Field("audio", "TINY_SERVICE", MEDIUM, "PrizeTinyService is a binder service"));
        } else {
            f.add(new Field("audio", UNKNOWN, UNKNOWN, "see Sound card streams and mixer, Audio clues"));
        }

        // Module firmware version: the module's own answer to AT+DMOVERQ, else the stock
        // app's settings dump, where "-" marks the value unset and is skipped.
        String moduleVersion = first(stock + "\n" + probe, "(?<![A-Z])\\+DMOVERQ:([A-Za-z0-9._-]{2,24})", 1);
        String dumpedVersion = first(section(r, "Settings of "),
                "(?m)^  module/firmware version values: (?!-$)([^\\n]+)", 1);
        // The evidence names the stock app's traffic only if that section holds the same answer;
        // otherwise the answer came from the probe text. With neither source, no module field is
        // added.
        if (moduleVersion != null) {
            f.add(new Field("module", moduleVersion, HIGH, "the module's answer to AT+DMOVERQ"
                    + (stock.contains("+DMOVERQ:" + moduleVersion)
                    ? " in the stock app's serial traffic" : " to the probe")));
        } else if (dumpedVersion != null) {
            // A dumped settings value, not a module answer.
            f.add(new Field("module", dumpedVersion.trim(), MEDIUM, "the stock app's settings"));
        }

        // Power node.
        Map<String, List<String[]>> uses = lineUse(clueText);
        String[] off = powerFromUse(uses);
        String gpio = changedLine(stock);
        // The bridge pattern wins over every other clue and always gets the fixed node, MEDIUM.
        // Its evidence depends on whether the watch read "mcu_power = 0".
        if (bridge || bridgePort != null) {
            f.add(new Field("powerNode",
                    "/sys/bus/platform/drivers/mcu/mcu_power, through the HAL's startMcu/stopMcu"
                    + " (release: STOP_DEVICE, then the USB controller's cmode 0 and 1)",
                    MEDIUM, stock.contains("mcu_power = 0")
                    ? "the release at the end of the watch read it as off"
                    : "the probe through the bridge powered it this way"));
        } else if (namedLine(r, "(?i)(^|_)(pwd|pwr|power)(_|$)") != null) {
            String[] pair = namedLine(r, "(?i)(^|_)(pwd|pwr|power)(_|$)");
            f.add(new Field("powerNode", pair[1], MEDIUM, "named " + pair[0] + " in the stock app's code"));
        } else if (off != null) {
            // Example: gpio "gpio12" confirms an off path containing "/gpio12/", which raises
            // confidence from MEDIUM to HIGH.
            boolean observed = gpio != null && off[0].contains("/" + gpio + "/");
            f.add(new Field("powerNode", off[0], observed ? HIGH : MEDIUM,
                    off[1] + (observed ? "; it went to 1 when the stock app started (watch)" : "")));
        } else if (gpio != null) {
            f.add(new Field("powerNode", "/sys/class/gpio/" + gpio + "/value", LOW,
                    "the only GPIO line that changed when the stock app started (watch)"));
        } else {
            f.add(new Field("powerNode", UNKNOWN, UNKNOWN, "not found by the report"));
        }
        // Every branch above adds exactly one powerNode, so the last field is it; its value, even
        // UNKNOWN, is excluded from the PTT and receive flag searches.
        String power = f.get(f.size() - 1).value;

        // PTT node, only off the USB-bridge pattern; the power node is never taken for it.
        String[] pttNode = namedLine(r, "(?i)(^|_)ptt(_|$)");
        // The regex contains "speak", which puts readBy into transmit mode: the flag must be one
        // some method sets to 1.
        String[] flag = readBy(uses, "(?i)^is(speak|transmit|tx|ptt|send)", power);
        // Both PTT sources are skipped on the bridge pattern, so no pttNode field is added there.
        if (pttNode != null && !bridge && bridgePort == null) {
            f.add(new Field("pttNode", pttNode[1], MEDIUM, "named " + pttNode[0] + " in the stock app's code"));
        } else if (flag != null && !bridge && bridgePort == null) {
            f.add(new Field("pttNode", flag[0], MEDIUM, "read by " + flag[1]
                    + " and set to 1 by " + flag[2] + " in the stock app's code"));
        }
        // Reception: a line a receive-check method reads and no method sets to 1.
        String[] rxFlag = readBy(uses, "(?i)^is(receiv|rece|rx|busy|squelch)", power);
        String rxBroadcast = first(clueText, "(?m)^  receive / channel broadcasts: (?!-$)([^\\n]+)", 1);
        // rxFlag[3] lists the other matching read paths, and is "" when there were none.
        if (rxFlag != null) {
            f.add(new Field("rxDetectNode", rxFlag[0], MEDIUM,
                    "read by " + rxFlag[1] + " in the stock app's code"
                    + (rxFlag[3].isEmpty() ? "" : "; it also reads " + rxFlag[3])));
        }
        if (rxBroadcast != null)
            f.add(new Field("rxBroadcasts", rxBroadcast.trim(), MEDIUM,
                    "receive and channel-knob broadcast names in the stock app's code"));
        // Transmit and receive line writes, by method name, both branches of a headset
        // test included.
        String txStart = linesSetBy(uses, "(?i)^(start(speak|ptt|tx|transmit|talk)|ptt(down|on)|transmit|keyup|txon)");
        String txStop = linesSetBy(uses, "(?i)^(stop(speak|ptt|tx|transmit|talk)|ptt(up|off)|txoff)");
        if (txStart != null)
            f.add(new Field("txLinesOn", txStart, LOW, "lines its transmit method sets, by line"
                    + " (both branches of a headset test included; the order of the writes is in its code)"));
        if (txStop != null)
            f.add(new Field("txLinesOff", txStop, LOW, "lines its stop-transmit method sets, by line"));
        String rxStart = linesSetBy(uses, "(?i)^(rece?start|rxstart|startrece?|receivestart|startreceiv"
                + "|speakeron|openspeaker)");
        String rxStop = linesSetBy(uses, "(?i)^(rece?end|rxend|stoprece?|receiveend|stopreceiv"
                + "|speakeroff|closespeaker)");
        if (rxStart != null)
            f.add(new Field("rxLinesOn", rxStart, LOW, "lines its receive-start method sets, by line"
                    + " (both branches of a headset test included)"));
        if (rxStop != null)
            f.add(new Field("rxLinesOff", rxStop, LOW, "lines its receive-end method sets, by line"));

        // PTT key.
        String scancode = first(ptt, "(?m)^  scancode 0x[0-9a-f]+ \\(\\d+\\) on [^\\n]+ maps it to [^\\n]+", 0);
        String press = first(ptt, "(/dev/input/event\\d+): EV_KEY +([0-9a-fA-F]{4}|KEY_\\w+) +DOWN[^\\n]*", 0);
        // A scancode line is preferred over a raw key-down event; the "scancode " prefix is
        // dropped from the value.
        if (scancode != null)
            f.add(new Field("pttKey", scancode.trim().replaceAll("^scancode ", ""), MEDIUM,
                    "pressed during the capture (check it was the side key)"));
        else if (press != null)
            f.add(new Field("pttKey", press.trim(), MEDIUM, "pressed during the capture"));
        else f.add(new Field("pttKey", UNKNOWN, UNKNOWN, "no key was pressed during the capture"));
        String ptts = first(clueText, "(?m)^  PTT broadcasts: ([^\\n]+)", 1);
        // An empty result after filtering counts as none found, the same as a missing line.
        if (ptts != null) ptts = broadcasts(ptts);
        if (ptts != null && !ptts.isEmpty())
            f.add(new Field("pttActions", ptts, MEDIUM, "names in the stock app's code"));
        else f.add(new Field("pttActions", UNKNOWN, UNKNOWN, "none in the stock app's code"));

        // SELinux and ownership.
        String node = f.stream().filter(x -> x.name.equals("controlPort")).findFirst()
                .get().value.replaceAll(" .*", "");
        // The bridge label is used bare, so "u:object_r:foo_device:s0" gives "foo_device".
        // Otherwise the probe's label listing is searched for the exact node, and only for /dev/
        // paths.
        String type = bridgePort != null ? bridgePort[1].replaceAll("^u:object_r:|:s0$", "")
                : node.startsWith("/dev/") ? first(probe,
                "u:object_r:([A-Za-z0-9_]+):s0 +" + java.util.regex.Pattern.quote(node) + "\\b", 1) : null;
        // On the bridge pattern the rule is LOW, because the port label alone does not let an app
        // reach the port.
        if (type != null)
            f.add(new Field("sepolicy", "allow untrusted_app " + type
                    + " chr_file { open read write ioctl getattr lock }; typeattribute " + type + " mlstrustedobject",
                    bridge || bridgePort != null ? LOW : MEDIUM,
                    bridge || bridgePort != null
                    ? "the port's label; reaching it also needs the HAL stopped, or hwservice rules for the HAL route"
                    : "the port's label"));
        else f.add(new Field("sepolicy", UNKNOWN, UNKNOWN, "the control port's label was not listed"));
        // Checked only for tty nodes off the bridge pattern, against the listing in the "Serial
        // ports (root" section.
        if (node.matches("/dev/tty\\w+") && bridgePort == null) {
            // After 'c' and six owner/group characters, group 1 captures the three "others" bits,
            // then owner and group follow the link count. Example: "crw-rw---- 1 system radio ...
            // /dev/ttyS1" gives others "---", so a field is added.
            java.util.regex.Matcher m = Pattern.compile("(?m)^c[rwx-]{6}([rwx-]{3}) +\\d+ +(\\S+) +(\\S+) .*"
                    + java.util.regex.Pattern.quote(node) + "\\s*$").matcher(section(r, "Serial ports (root"));
            if (m.find() && !m.group(1).startsWith("rw"))
                f.add(new Field("portToApp", "true", HIGH,
                        node + " is not open to apps (others " + m.group(1) + ", owner "
                        + m.group(2) + ":" + m.group(3) + "): bring-up makes this app its owner"));
        }

        // Serial-looking system libraries.
        String lib = first(libs, "(?m)^\\s*(/\\S+\\.so)", 1);
        // Only the first absolute .so path in the section is reported; with none, the value is
        // "none" at LOW.
        f.add(lib != null
                ? new Field("serialLib", lib, MEDIUM, "serial-looking system library")
                : new Field("serialLib", "none", LOW, "no serial-looking system library"));

        // The USB constraint of the bridge pattern: release on exit.
        if (bridge || bridgePort != null)
            f.add(new Field("usb", "the radio takes the phone's only USB port while it is on",
                    HIGH, "the radio is a USB device behind the bridge: release needed on exit"));
        // Fields come in a fixed order; module, pttNode, rxDetectNode, rxBroadcasts, the line
        // fields and portToApp appear only when found.
        return f;
    }

    // A broadcast list with "-" and system property names left out.
    static String broadcasts(String line) {
        // Tokens are split on whitespace and rejoined with single spaces. Example: "- ro.x
        // com.a.PTT_DOWN" gives "com.a.PTT_DOWN".
        StringBuilder b = new StringBuilder();
        for (String action : line.trim().split("\\s+"))
            if (!action.equals("-") && !action.matches("(ro|persist|sys|vendor|debug)\\..*"))
                b.append(b.length() == 0 ? "" : " ").append(action);
        return b.toString();
    }

    // The report's line-use block as a map: path to [method, value] writes, in code order.
    static Map<String, List<String[]>> lineUse(String clueText) {
        // A LinkedHashMap keeps report order, which decides which path wins in the first-match
        // searches.
        Map<String, List<String[]>> map = new LinkedHashMap<>();
        boolean in = false;
        for (String line : (clueText == null ? "" : clueText).split("\n")) {
            // The block is the indented lines after a "  line use" header. It ends at the first
            // line that is not "    /sys/...: ...", and a later header starts a new block.
            if (line.startsWith("  line use")) { in = true; continue; }
            if (!in) continue;
            java.util.regex.Matcher m = Pattern.compile("^    (/sys/\\S+): (.+)$").matcher(line);
            if (!m.find()) { in = false; continue; }
            // A path seen in two blocks keeps adding writes to its one list.
            List<String[]> writes = map.computeIfAbsent(m.group(1), k -> new ArrayList<>());
            for (String tok : m.group(2).trim().split("\\s+")) {
                // lastIndexOf keeps any '=' inside the method name, and eq > 0 drops tokens with
                // an empty method.
                int eq = tok.lastIndexOf('=');
                if (eq > 0) writes.add(new String[] { tok.substring(0, eq), tok.substring(eq + 1) });
            }
        }
        return map;
    }

    // The first line a power-on method sets to 1, with the method that sets it to 0 if any, or null.
    static String[] powerFromUse(Map<String, List<String[]>> uses) {
        // Paths are tried in map order and the first with a power-on writer is returned. Within a
        // path, the last matching on and off writers win because the loop never breaks.
        for (Map.Entry<String, List<String[]>> entry : uses.entrySet()) {
            String on = null, offWriter = null;
            for (String[] w : entry.getValue()) {
                if (w[1].equals("1") && w[0].matches("(?i).*(openmodule|poweron|power_on|moduleon|module_on"
                        + "|openradio|startmodule|enablemodule).*")) on = w[0];
                if (w[1].equals("0") && w[0].matches("(?i).*(exit|close|poweroff|power_off|moduleoff"
                        + "|shutdown|stopmodule|disablemodule).*")) offWriter = w[0];
            }
            // Example: [openModule=1, exitApp=0] on "/sys/p" gives {"/sys/p", "openModule sets it
            // to 1, exitApp to 0 in the stock app's code"}.
            if (on != null) return new String[] { entry.getKey(),
                    on + " sets it to 1" + (offWriter != null ? ", " + offWriter + " to 0" : "") + " in the stock app's code" };
        }
        return null;
    }

    // A path read by a method matching signalRegex, other than offPath: {path, reader,
    // writer, other read paths}, or null.
    static String[] readBy(Map<String, List<String[]>> uses, String signalRegex, String offPath) {
        // Maps each qualifying path to its first matching reader method; offPath is never a
        // candidate.
        Map<String, String> readers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String[]>> entry : uses.entrySet())
            for (String[] w : entry.getValue())
                if (w[1].equals("read") && Pattern.compile(signalRegex).matcher(w[0]).find()
                        && !entry.getKey().equals(offPath)) readers.putIfAbsent(entry.getKey(), w[0]);
        // Whether this is a transmit search is decided by the regex text alone, through the
        // substring "speak".
        if (readers.isEmpty()) return null;
        // A transmit flag must be one some method sets to 1; any other flag one that no
        // method sets to 1.
        boolean tx = signalRegex.contains("speak");
        String path = null, writer = null;
        for (String candidate : readers.keySet()) {
            String on = null;
            // The keys of readers are paths, so this scans that path's writes for the first write
            // of "1".
            for (String[] w : uses.get(candidate))
                if (w[1].equals("1")) { on = w[0]; break; }
            // Candidates are tried in map order; the first that fits the mode wins, and the writer
            // is "" in receive mode.
            if (tx && on != null) { path = candidate; writer = on; break; }
            if (!tx && on == null) { path = candidate; writer = ""; break; }
        }
        if (path == null) return null;
        // The other candidate read paths, whichever mode rejected them, are returned
        // space-separated as element 3.
        StringBuilder skipped = new StringBuilder();
        for (String s : readers.keySet()) if (!s.equals(path))
            skipped.append(skipped.length() == 0 ? "" : " ").append(s);
        return new String[] { path, readers.get(path), writer, skipped.toString() };
    }

    // "line=value" pairs for every line a method whose name matches methodRegex writes,
    // in map order; null if there are none.
    static String linesSetBy(Map<String, List<String[]>> uses, String methodRegex) {
        // Read entries are skipped, so only real writes appear, each as path=value in map and
        // write order; one path can appear more than once.
        StringBuilder lines = new StringBuilder();
        for (Map.Entry<String, List<String[]>> entry : uses.entrySet()) {
            for (String[] w : entry.getValue()) {
                if (w[1].equals("read")) continue;
                if (!Pattern.compile(methodRegex).matcher(w[0]).find()) continue;
                lines.append(lines.length() == 0 ? "" : " ")
                     .append(entry.getKey()).append('=').append(w[1]);
            }
        }
        return lines.length() == 0 ? null : lines.toString();
    }

    // The GPIO line that went from 0 to 1 across the stock app's run, if exactly one did.
    static String changedLine(String stock) {
        // Works only when the stock section holds this exact header; otherwise, or on null, the
        // result is null.
        int start = stock == null ? -1 : stock.indexOf(
                "its GPIO lines (the plain /sys/class/gpio/gpioN/value lines its code names; * = changed):");
        if (start < 0) return null;
        String found = null;
        // Every line after the header is scanned, but only starred "  gpioN*" lines count.
        for (String line : stock.substring(start).split("\n")) {
            java.util.regex.Matcher m = Pattern.compile("^  (gpio\\d+)\\*\\s+(.+)$").matcher(line);
            if (!m.find()) continue;
            String[] t = m.group(2).trim().split("\\s+");
            // With four or more tokens the before and after values are tokens 1 and 2; with
            // exactly three they are 0 and 1; shorter lines are ignored. Example: "out 0 1 x"
            // gives before "0" and after "1", a match.
            int before = t.length >= 4 ? 1 : t.length == 3 ? 0 : -1, after = before >= 0 ? before + 1 : -1;
            if (before >= 0 && t[before].equals("0") && t[after].equals("1")) {
                // A second 0-to-1 line makes the answer ambiguous, so null is returned rather than
                // either line.
                if (found != null) return null; // more than one changed
                found = m.group(1);
            }
        }
        return found;
    }

    // The draft as text: every field with its confidence and evidence.
    static String text(String report) {
        // Each field takes two lines: the name padded to 12 with its value, then a blank name
        // column with "(confidence: evidence)". Locale.US keeps the output the same on every
        // locale.
        StringBuilder out = new StringBuilder(
                "draft profile (confidence: evidence); nothing here is applied:\n");
        for (Field field : fields(report))
            out.append(String.format(Locale.US, "  %-12s %s\n  %-12s   (%s: %s)\n",
                    field.name, field.value, "", field.confidence, field.evidence));
        return out.toString();
    }

    // The {name, path} of a named line whose name matches regex, from the report's own
    // "named lines" record, or null.
    static String[] namedLine(String report, String nameRegex) {
        // Only the first "  named lines:" line in the report is read.
        java.util.regex.Matcher m = Pattern.compile("(?m)^  named lines: (.+)$")
                .matcher(report == null ? "" : report);
        if (!m.find()) return null;
        Pattern p = Pattern.compile(nameRegex);
        for (String tok : m.group(1).trim().split("\\s+")) {
            // Unlike lineUse, the split is at the first '=', so the path keeps any '=' it
            // contains.
            int eq = tok.indexOf('=');
            if (eq > 0) {
                String name = tok.substring(0, eq), path = tok.substring(eq + 1);
                // The first pair whose path is under /sys/ and whose name matches the regex wins.
                if (path.startsWith("/sys/") && p.matcher(name).find()) return new String[] { name, path };
            }
        }
        return null;
    }
}
