/*
 * Parses a line-based text capture of serial traffic into a short readable account or a redacted
 * copy. data() turns the transfer lines into Io records, and family() sorts the writes into a
 * protocol family by their leading bytes. summary() scans the raw lines once for the first open
 * and every line setting. It then builds totals from data() and adds the AT-command timeline from
 * atSequence() when the family is the AT one. redact() works on the raw text on its own and
 * rewrites only long binary frame lines. Everything is static, and no state is kept between calls.
 */
package com.zalbemex;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a text trace of serial port activity: the port opened, the line
 * settings the app asked for, and every data transfer as one line.
 */
public final class SerialTrace {

    /** A data transfer read back from the trace. */
    static final class Io {
        /**
         * The transferred bytes in order; data() always fills at least one, because the pattern
         * requires at least one hex pair.
         */
        byte[] b;
        /**
         * Timestamp taken from the line's first field; atSequence() subtracts the open time from
         * it and prints the difference as ms.
         */
        double t;
        /**
         * True for W lines, false for R lines.
         */
        boolean write;
    }

    // Data line: "<t> <thread> W|R fd <fd> <len>: <hex bytes> |<text>|<rest>"
    static final Pattern DATA = Pattern.compile(
            "^(\\d+(?:\\.\\d+)?) (\\d+) ([WR]) fd (\\d+) (\\d+):((?: [0-9a-f]{2})+) "
            + "\\|(.*)\\|(.*)$");
    /**
     * summary() uses find(), so text after the fd number is allowed; only the first open or dup
     * line is used.
     */
    static final Pattern OPEN = Pattern.compile(
            "^(\\d+(?:\\.\\d+)?) \\d+ (?:open|dup) (\\S+) -> fd (\\d+)");
    /**
     * Groups 3 and 4 are the two settings words and group 5 the mode; the fd in group 2 is not
     * used.
     */
    static final Pattern SET  = Pattern.compile(
            "^(\\d+(?:\\.\\d+)?) \\d+ set fd (\\d+) (\\S+) (\\S+) (raw|icanon)");

    /**
     * Anchored at the start of the write, so a command counts only when the write begins with
     * AT+DMO; group 1 is the name used to pair replies.
     */
    private static final Pattern AT_CMD   = Pattern.compile("^AT\\+(DMO[A-Z]+)");
    /**
     * Not anchored, so every reply inside one read is found; group 2 stops at the first CR or LF,
     * and a reply split over two reads keeps only what lies in the read holding its name.
     */
    private static final Pattern AT_REPLY = Pattern.compile("\\+(DMO[A-Z]+):([^\\r\\n]*)");

    private SerialTrace() {}

    /** The data transfers in a trace, separated from the port setup lines. */
    static List<Io> data(String traceCapture) {
        List<Io> events = new ArrayList<>();
        // A null capture gives an empty list; each trimmed line must match DATA as a whole, so
        // lines with upper-case hex or extra text are skipped.
        for (String line : (traceCapture == null ? "" : traceCapture).split("\n")) {
            Matcher m = DATA.matcher(line.trim());
            if (!m.matches()) continue;
            Io event = new Io();
            event.t = Double.parseDouble(m.group(1));
            event.write = m.group(3).equals("W");
            // Group 6 has a space before each pair, hence the trim; " 41 54 0d" gives 0x41, 0x54,
            // 0x0d. The fd and the declared length are not checked against this count.
            String[] hex = m.group(6).trim().split(" ");
            event.b = new byte[hex.length];
            for (int i = 0; i < hex.length; i++) {
                event.b[i] = (byte) Integer.parseInt(hex[i], 16);
            }
            events.add(event);
        }
        return events;
    }

    /** Text view of a byte run: printable characters as they are, the rest safe. */
    static String text(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) {
            // Java bytes are signed, so 0x80..0xff arrive negative and print as "."; the bytes 41
            // 0d ff give A, then backslash-r, then a dot.
            out.append(value >= 0x20 && value < 0x7f ? (char) value
                    : value == '\r' ? "\\r" : value == '\n' ? "\\n" : ".");
        }
        return out.toString();
    }

    /** Which protocol family the writes belong to, for the account's header. */
    static String family(List<SerialTrace.Io> events) {
        int writes = 0, at = 0, dmr = 0, agold = 0;
        for (SerialTrace.Io event : events) {
            if (!event.write) continue;
            writes++;
            // ISO-8859-1 maps each byte to one char, so the prefix test compares raw bytes;
            // nothing is upper-cased, so it is case-sensitive.
            String text = new String(event.b, StandardCharsets.ISO_8859_1);
            // The three tests are exclusive and tried in this order, so a write counts for at most
            // one family.
            if (text.startsWith("AT+DMO")) at++;
            else if ((event.b[0] & 0xff) == 0x68
                    && (event.b[event.b.length - 1] & 0xff) == 0x10) dmr++;
            else if (event.b.length > 3
                    && (event.b[0] & 0xff) == 0x7e
                    && (event.b[1] & 0xff) == 0x96
                    && (event.b[2] & 0xff) == 0x69) agold++;
        }
        if (writes == 0) return "none: the app wrote nothing to a serial port while it was watched";
        // A family needs at least half the writes, and AT is tested first so it wins a tie: 3 AT
        // writes of 6 gives 6 >= 6 and this label, while 2 of 6 falls through.
        if (at * 2 >= writes) return "SA818-class AT commands (" + at + " of " + writes + " writes start AT+DMO)";
        if (dmr * 2 >= writes) return "the DMR module's 68 … 10 frames (" + dmr + " of " + writes + " writes)";
        if (agold * 2 >= writes) return "the Agold 7E 96 69 envelope (" + agold + " of " + writes + " writes)";
        return "unknown (" + writes + " writes; see the bytes below)";
    }

    /**
     * Compact account of a trace: the port opened, the line settings the app
     * asked for, the protocol family spoken on its writes, the traffic totals,
     * and for AT commands the whole command sequence with timings and replies.
     */
    public static String summary(String traceCapture) {
        StringBuilder out = new StringBuilder();
        String[] lines = (traceCapture == null ? "" : traceCapture).split("\n");

        String port = null;
        double openAt = -1;
        // A single pass: the first open or dup line fixes the port and the open time, and every
        // set line is appended in the order found.
        for (String line : lines) {
            Matcher opened = OPEN.matcher(line.trim());
            // port == null is tested after find(), so later open or dup lines match but are
            // ignored.
            if (opened.find() && port == null) {
                port = opened.group(2);
                openAt = Double.parseDouble(opened.group(1));
            }
            Matcher setLine = SET.matcher(line.trim());
            if (setLine.find()) {
                out.append("  line set by the app: ").append(setLine.group(3)).append(' ')
                        .append(setLine.group(4)).append(' ').append(setLine.group(5)).append('\n');
            }
        }
        List<SerialTrace.Io> events = data(traceCapture);
        // With no port and no transfers, this return drops any set lines already collected.
        if (port == null && events.isEmpty()) {
            return "  no serial port opened or used while it was watched\n";
        }
        // The port line is placed ahead of the set lines gathered above.
        if (port != null) out.insert(0, "  port: " + port + "\n");
        // Parsed open times are never negative, so openAt < 0 means there was no open line; the
        // first transfer then serves as time zero.
        if (openAt < 0 && !events.isEmpty()) openAt = events.get(0).t;

        int writes = 0, writeBytes = 0, reads = 0, readBytes = 0;
        for (SerialTrace.Io event : events) {
            if (event.write) {
                writes++;
                writeBytes += event.b.length;
            } else {
                reads++;
                readBytes += event.b.length;
            }
        }
        out.append("  protocol: ").append(family(events)).append('\n');
        out.append(String.format(Locale.US,
                "  traffic: %d writes (%d bytes), %d reads (%d bytes)\n",
                writes, writeBytes, reads, readBytes));

        String head = family(events);
        // Only the AT family gets the command timeline, and the test relies on that label starting
        // with SA818.
        if (head.startsWith("SA818")) out.append(atSequence(events, openAt));
        return out.toString();
    }

    /** The AT-command account of an SA818 exchange, first reply per command inline. */
    static String atSequence(List<Io> events, double openAt) {
        // Maps each command name to the first reply seen for it; putIfAbsent ignores later replies
        // with the same name.
        Map<String, String> firstReply = new LinkedHashMap<>();
        StringBuilder commands = new StringBuilder();
        // Null until the first command; after that it holds the shared ending, or "mixed" once two
        // endings differ, and "mixed" never reverts.
        String lineEnding = null;
        List<String[]> commandLog = new ArrayList<>();
        // Replies are paired with commands by name alone, across the whole trace, so a reply shows
        // even if it came before its command.
        for (Io event : events) {
            String text = new String(event.b, StandardCharsets.ISO_8859_1);
            if (event.write) {
                Matcher cmd = AT_CMD.matcher(text);
                if (!cmd.find()) continue;
                // CR LF is tested first because a text ending in CR LF also ends in LF.
                String ending = text.endsWith("\r\n") ? "\\r\\n"
                        : text.endsWith("\r") ? "\\r" : text.endsWith("\n") ? "\\n" : "none";
                lineEnding = lineEnding == null ? ending
                        : lineEnding.equals(ending) ? ending : "mixed";
                // Each entry holds the offset from the open time, the trimmed command, and the
                // lookup name; t 1250.4 with openAt 1000 prints "  +250 ms".
                commandLog.add(new String[] {
                        String.format(Locale.US, "%+6.0f ms", event.t - openAt),
                        text.trim(), cmd.group(1)});
            } else {
                Matcher reply = AT_REPLY.matcher(text);
                while (reply.find()) {
                    firstReply.putIfAbsent(reply.group(1), "+" + reply.group(1) + ":" + reply.group(2));
                }
            }
        }
        // Each matching write is logged as one command, so a write holding two commands appears
        // once.
        commands.append("  commands end with: ").append(lineEnding == null ? "-" : lineEnding)
                .append(" (one write per command)\n");
        commands.append("  sequence:\n");
        for (String[] entry : commandLog) {
            commands.append("    ").append(entry[0]).append("  ").append(entry[1])
                    .append("  -> ").append(firstReply.getOrDefault(entry[2], "(no answer seen)"))
                    .append('\n');
        }
        return commands.toString();
    }

    /**
     * The capture with binary frame bodies blanked. Data lines longer than nine
     * bytes that start with 68, or with the 7e 96 69 envelope, keep their first
     * eight bytes and their last byte; the rest become "xx". Setup lines and
     * everything else pass through unchanged.
     */
    public static String redact(String traceCapture) {
        StringBuilder out = new StringBuilder();
        // The -1 limit keeps trailing empty strings so blank lines survive; the final replaceAll
        // folds the extra trailing newlines into one.
        for (String line : (traceCapture == null ? "" : traceCapture).split("\n", -1)) {
            Matcher m = DATA.matcher(line.trim());
            // Non-data lines are copied untrimmed.
            if (!m.matches()) { out.append(line).append('\n'); continue; }
            String[] hex = m.group(6).trim().split(" ");
            // A 68 start alone marks a frame, while the envelope also needs more than three bytes.
            boolean opaque = hex[0].equals("68")
                    || (hex.length > 3 && hex[0].equals("7e") && hex[1].equals("96") && hex[2].equals("69"));
            // Frames of nine bytes or fewer have nothing between the eight kept bytes and the last
            // one, so they pass as they are.
            if (!opaque || hex.length <= 9) { out.append(line).append('\n'); continue; }
            StringBuilder blanked = new StringBuilder();
            StringBuilder ascii = new StringBuilder();
            for (int i = 0; i < hex.length; i++) {
                // With 12 bytes, indexes 0 to 7 and 11 are kept and 8 to 10 become xx.
                boolean keep = i < 8 || i == hex.length - 1;
                blanked.append(' ').append(keep ? hex[i] : "xx");
                int value = Integer.parseInt(hex[i], 16);
                // The text column is rebuilt from the kept bytes only; the original text between
                // the bars is dropped.
                ascii.append(keep && value >= 0x20 && value < 0x7f ? (char) value : '.');
            }
            // The line is rebuilt from the matched groups, so leading whitespace is lost, while
            // the declared length and the trailing part stay unchanged.
            out.append(m.group(1)).append(' ').append(m.group(2)).append(' ')
                    .append(m.group(3)).append(" fd ").append(m.group(4)).append(' ')
                    .append(m.group(5)).append(':').append(blanked).append(" |").append(ascii)
                    .append('|').append(m.group(8)).append(" (frame body blanked)\n");
        }
        // "a\n" splits into "a" and "", builds "a\n\n" and ends as "a\n"; input with no final
        // newline gains one.
        return out.toString().replaceAll("\n+$", "\n");
    }
}
