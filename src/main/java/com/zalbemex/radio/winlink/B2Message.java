/*
 * Builds, serializes and parses one Winlink message whose parts live in public mutable fields.
 * create fills a new outgoing message with a generated mid, the current UTC date, a rewritten From
 * address and a body with CRLF line ends. toBytes writes Mid first, then the other headers in
 * TreeMap key order, a blank line, the body and the attachments, taking the Body and File counts
 * from the data at that moment. parse does the reverse: it reads header lines up to the first
 * empty one, sorts them into fields or into other, then cuts out the body and each attachment by
 * their declared byte counts.
 */
package com.zalbemex.radio.winlink;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * One Winlink message, in the B2F block format: CRLF-separated
 * headers, a blank line, the body bytes, then any file attachments.
 * "Body:" and "File:" carry byte counts.
 */
public final class B2Message {

    /**
     * Base32 alphabet; each 5-bit group of the digest picks one character.
     */
    private static final char[] B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".toCharArray();

    /** One attachment; data is raw bytes, not base64. */
    public static final class Attachment {
        public final String name;
        public final byte[] data;

        public Attachment(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    /** Message id. */
    public String mid = "";
    /** "yyyy/MM/dd HH:mm" in UTC. */
    public String date = "";
    /**
     * Written as-is by toBytes; parse overwrites it when a Type header is present.
     */
    public String type = "Private";
    public String from = "";
    /** Written as From when empty. */
    public String mbo = "";
    public String subject = "";
    /**
     * Each entry becomes its own To line; with no entries toBytes writes no To header at all.
     */
    public final List<String> to = new ArrayList<>();
    public final List<String> cc = new ArrayList<>();
    /** Body bytes, exact bytes off the wire; decode with bodyText(). */
    public byte[] body = new byte[0];
    /** Encoding name off the Content-Type header; ISO-8859-1 by default. */
    public String charset = "ISO-8859-1";
    /**
     * Order matters: toBytes writes the File headers and the data blocks in this order, and parse
     * pairs them again by position.
     */
    public final List<Attachment> files = new ArrayList<>();
    /** Any header not recognized, by name, case-blind. */
    public final Map<String, List<String>> other = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    /** A new outgoing message dated now, ready to fill in and send. */
    public static B2Message create(String from, String subject, String body) {
        B2Message m = new B2Message();
        m.mid = newMid(from, System.currentTimeMillis());
        m.date = formatDate(System.currentTimeMillis());
        m.from = address(from);
        // Mbo takes the raw argument upper-cased, without the rewriting that address() applies to
        // From.
        m.mbo = from.toUpperCase(Locale.US);
        m.subject = subject;
        // CRLF is first collapsed to LF so that the second replace cannot produce CR CR LF. For
        // example, "a\r\nb\nc" becomes "a\nb\nc" and then "a\r\nb\r\nc"; a lone CR is left as it
        // is.
        String flat = body.replace("\r\n", "\n").replace("\n", "\r\n");
        // Encoded with the default ISO-8859-1; getBytes swaps characters that charset cannot map
        // for its replacement byte.
        m.body = flat.getBytes(Charset.forName(m.charset));
        return m;
    }

    /** A 12-char Winlink mid: base32 of an MD5 over time/nanos/callsign. */
    public static String newMid(String callsign, long millis) {
        try {
            // nanoTime is mixed in so that two calls in the same millisecond still give different
            // seeds.
            String seed = millis + "-" + System.nanoTime() + "-" + callsign.toUpperCase(Locale.US);
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(seed.getBytes(StandardCharsets.US_ASCII));
            StringBuilder sb = new StringBuilder();
            int buffer = 0;
            int bits = 0;
            // Bits from the 16-byte digest are fed in one byte at a time and drained 5 at a time,
            // most significant first. The first byte yields one character and leaves 3 bits; the
            // second brings that to 11 bits, which yields two characters and leaves 1. Output
            // stops at 12 characters, which uses 60 of the 128 bits.
            for (byte b : digest) {
                buffer = (buffer << 8) | (b & 0xFF);
                bits += 8;
                while (bits >= 5 && sb.length() < 12) {
                    sb.append(B32[(buffer >> (bits - 5)) & 31]);
                    bits -= 5;
                }
            }
            return sb.toString();
        } catch (Exception e) {
            // MD5 is a standard JDK digest, so this only wraps the checked exception.
            throw new IllegalStateException(e);
        }
    }

    /** Winlink date text for an instant, in UTC. */
    public static String formatDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** Parse the Winlink date forms; 0 if none match. */
    public static long parseDate(String text) {
        if (text == null) {
            return 0;
        }
        // Forms are tried in this order, and the first one that parses wins.
        String[] forms = {"yyyy/MM/dd HH:mm", "yyyy.MM.dd HH:mm", "yyyy-MM-dd HH:mm", "yyyyMMddHHmmss"};
        for (String form : forms) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(form, Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Non-lenient parsing rejects out-of-range fields such as month 13 rather than
                // rolling them over.
                f.setLenient(false);
                Date d = f.parse(text.trim());
                if (d != null) {
                    return d.getTime();
                }
            } catch (Exception ignore) {
                // try the next form
            }
        }
        // 0 also stands for null input, so callers cannot tell a failed parse from the epoch.
        return 0;
    }

    /**
     * Canonical wire form of an address. A@winlink.org becomes the
     * bare callsign and every other SMTP address is written as
     * SMTP:x, so plain user@domain gains the SMTP: prefix.
     */
    public static String address(String raw) {
        String t = raw.trim();
        int colon = t.indexOf(':');
        // Any scheme prefix is kept: the scheme is upper-cased and the rest is left alone, so
        // "smtp:a@b" becomes "SMTP:a@b".
        if (colon > 0) {
            return t.substring(0, colon).toUpperCase(Locale.US)
                    + ":" + t.substring(colon + 1);
        }
        int at = t.indexOf('@');
        // With no '@', the text is treated as a callsign and upper-cased.
        if (at < 0) {
            return t.toUpperCase(Locale.US);
        }
        String domain = t.substring(at + 1);
        if (domain.equalsIgnoreCase("winlink.org")) {
            return t.substring(0, at).toUpperCase(Locale.US);
        }
        // The case of the local part is kept.
        return "SMTP:" + t;
    }

    /** Reader-facing form of an address: the SMTP: scheme is an
     *  internal marker and shows as the bare address it carries. */
    public static String shown(String address) {
        // The prefix test ignores case, so "smtp:x@y" shows as "x@y".
        return address.regionMatches(true, 0, "SMTP:", 0, 5)
                ? address.substring(5) : address;
    }

    /** The body decoded with the declared charset. */
    public String bodyText() {
        try {
            // Charset.forName throws on an unknown or illegal name. ISO-8859-1 maps every byte
            // value, so the fallback always decodes.
            return new String(body, Charset.forName(charset));
        } catch (Exception e) {
            return new String(body, StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * The sent date as epoch millis, or 0 when date is empty or in no known form.
     */
    public long time() {
        return parseDate(date);
    }

    /** Serialize to the B2F wire form, headers CRLF-terminated. */
    public byte[] toBytes() {
        // Header set, alphabetical; Body and File are byte counts,
        // computed from the current data.
        Map<String, List<String>> h = new TreeMap<>();
        // The lists are copied so that serializing leaves other unchanged. Standard headers put
        // afterwards replace keys from other that share their exact spelling.
        for (Map.Entry<String, List<String>> e : other.entrySet()) {
            h.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
        // Counts bytes, not characters, because parse cuts the body by this number.
        put(h, "Body", String.valueOf(body.length));
        put(h, "Content-Transfer-Encoding", "8bit");
        put(h, "Content-Type", "text/plain; charset=" + charset);
        put(h, "Date", date);
        put(h, "From", from);
        put(h, "Mbo", mbo.isEmpty() ? from : mbo);
        // Line breaks are flattened so that a subject cannot start a new header line.
        put(h, "Subject", subject.replace("\r", " ").replace("\n", " "));
        put(h, "Type", type);
        if (!to.isEmpty()) {
            h.put("To", new ArrayList<>(to));
        }
        if (!cc.isEmpty()) {
            h.put("Cc", new ArrayList<>(cc));
        }
        if (!files.isEmpty()) {
            List<String> fh = new ArrayList<>();
            for (Attachment a : files) {
                // Each entry is "size name", the same form parse splits at its first space.
                fh.add(a.data.length + " " + a.name);
            }
            h.put("File", fh);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Mid leads.
        write(out, ("Mid: " + mid + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        for (Map.Entry<String, List<String>> e : h.entrySet()) {
            for (String v : e.getValue()) {
                // Values are trimmed; names are written as stored.
                write(out, (e.getKey() + ": " + v.trim() + "\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        // The empty line is what parse looks for to end the header block.
        write(out, "\r\n".getBytes(StandardCharsets.ISO_8859_1));
        write(out, body);
        // A CRLF separates the body from attachments only when there are any.
        if (!files.isEmpty()) {
            write(out, "\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        for (Attachment a : files) {
            write(out, a.data);
            // Every attachment is followed by CRLF; parse skips it when present.
            write(out, "\r\n".getBytes(StandardCharsets.ISO_8859_1));
        }
        return out.toByteArray();
    }

    /** Parse one message from its B2F wire form. */
    public static B2Message parse(byte[] content) throws IOException {
        B2Message m = new B2Message();
        // i is the read cursor shared by the header, body and attachment stages below.
        int i = 0;
        // Skip leading blank space before the headers start.
        while (i < content.length
                && (content[i] == '\r' || content[i] == '\n'
                || content[i] == ' ' || content[i] == '\t')) {
            i++;
        }
        List<String[]> headers = new ArrayList<>();
        while (true) {
            int eol = i;
            while (eol < content.length && content[eol] != '\n') {
                eol++;
            }
            // The header block must end with an LF-terminated empty line; running out of input
            // first is an error.
            if (eol >= content.length) {
                throw new IOException("message: no end of headers");
            }
            String line = new String(content, i, eol - i, StandardCharsets.ISO_8859_1);
            // The trailing CR is stripped, so both CRLF and bare-LF lines are accepted.
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            i = eol + 1;
            if (line.isEmpty()) {
                break;
            }
            // Folded continuation line joins the previous field.
            if ((line.startsWith(" ") || line.startsWith("\t")) && !headers.isEmpty()) {
                String[] last = headers.get(headers.size() - 1);
                last[1] = last[1] + " " + line.trim();
                continue;
            }
            int colon = line.indexOf(':');
            // Lines with no colon, or that begin with one, are dropped without error.
            if (colon <= 0) {
                continue;
            }
            headers.add(new String[]{line.substring(0, colon).trim(),
                    line.substring(colon + 1).trim()});
        }

        // -1 marks "no Body header seen".
        int bodyLength = -1;
        List<String> fileHeaders = new ArrayList<>();
        for (String[] kv : headers) {
            String name = kv[0];
            String value = kv[1];
            // Names are matched ignoring case. For a repeated single-valued header the last one
            // wins, while To and Cc collect every occurrence.
            switch (name.toLowerCase(Locale.US)) {
                case "mid":
                    m.mid = value;
                    break;
                case "date":
                    m.date = value;
                    break;
                case "type":
                    m.type = value;
                    break;
                case "from":
                    m.from = value;
                    break;
                case "mbo":
                    m.mbo = value;
                    break;
                case "subject":
                    m.subject = value;
                    break;
                case "to":
                    m.to.add(value);
                    break;
                case "cc":
                    m.cc.add(value);
                    break;
                case "body":
                    try {
                        bodyLength = Integer.parseInt(value.trim());
                    } catch (NumberFormatException e) {
                        throw new IOException("message: bad Body length " + value);
                    }
                    break;
                case "file":
                    fileHeaders.add(value);
                    break;
                case "content-type": {
                    // Pull charset= when the declared label is real.
                    int cs = value.toLowerCase(Locale.US).indexOf("charset=");
                    if (cs >= 0) {
                        // Skips the 8 characters of "charset=", drops quotes and stops at ';' or
                        // whitespace, so `text/plain; charset="UTF-8"` gives UTF-8.
                        String label = value.substring(cs + 8).replace("\"", "")
                                .split("[;\\s]")[0];
                        try {
                            // The label is kept only if the JDK accepts it; otherwise charset
                            // stays ISO-8859-1.
                            Charset.forName(label);
                            m.charset = label;
                        } catch (Exception ignore) {
                            // keep the default
                        }
                    }
                    break;
                }
                case "content-transfer-encoding":
                    break; // ignored
                default:
                    // The name keeps its spelling as received, and the case-blind map merges names
                    // that differ only in case.
                    m.other.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }

        // Body is required even when the body is empty ("Body: 0").
        if (bodyLength < 0) {
            throw new IOException("message: no Body header");
        }
        if (bodyLength > content.length - i) {
            throw new IOException("message: body shorter than its header says");
        }
        m.body = new byte[bodyLength];
        // The exact byte count is copied, with no decoding.
        System.arraycopy(content, i, m.body, 0, bodyLength);
        i += bodyLength;
        // The CRLF that toBytes writes between the body and the attachments is skipped only when
        // attachments are declared.
        if (!fileHeaders.isEmpty() && i + 1 < content.length
                && content[i] == '\r' && content[i + 1] == '\n') {
            i += 2;
        }
        for (String fh : fileHeaders) {
            // The split is at the first space only, so "1024 photo 1.jpg" gives size 1024 and name
            // "photo 1.jpg".
            int sp = fh.indexOf(' ');
            if (sp <= 0) {
                throw new IOException("message: bad File header " + fh);
            }
            int size;
            try {
                size = Integer.parseInt(fh.substring(0, sp));
            } catch (NumberFormatException e) {
                throw new IOException("message: bad File size " + fh);
            }
            // A size that runs past the end of the input is an error rather than a truncated
            // attachment.
            if (size < 0 || size > content.length - i) {
                throw new IOException("message: attachment "
                        + fh.substring(sp + 1) + " is cut short");
            }
            byte[] data = new byte[size];
            System.arraycopy(content, i, data, 0, size);
            i += size;
            // A trailing CRLF is optional, so the last attachment may end the input without one.
            if (i + 1 < content.length && content[i] == '\r' && content[i + 1] == '\n') {
                i += 2;
            }
            m.files.add(new Attachment(fh.substring(sp + 1), data));
        }
        return m;
    }

    /**
     * Replaces any existing list under this exact name with a single value.
     */
    private static void put(Map<String, List<String>> h, String name, String value) {
        List<String> v = new ArrayList<>();
        v.add(value);
        h.put(name, v);
    }

    /**
     * ByteArrayOutputStream.write(byte[], int, int) declares no IOException, unlike write(byte[]),
     * so callers need no try block.
     */
    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
