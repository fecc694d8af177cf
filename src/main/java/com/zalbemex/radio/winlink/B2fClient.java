/*
 * Runs one client side of a B2F mail-forwarding session over a byte transport, using a mailbox
 * that supplies outgoing messages and stores incoming ones. run() reads the gateway's greeting up
 * to its prompt, answers with our SID and the optional secure-login response, then alternates
 * turns: outbound() proposes up to five compressed messages and sends the accepted ones, and
 * inbound() answers the gateway's proposals and receives bodies. The remoteNoMsgs flag carries
 * state between turns, so we send FQ only after the gateway has said it has nothing for us. Any
 * "***" line aborts the session with an IOException.
 */
package com.zalbemex.radio.winlink;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Winlink B2F mail-forwarding client: SID and secure login, proposals
 * (FC/FA/FB/FD), and LZHUF-compressed message transfer. The transport comes in
 * through {@link Wire} and the mail store through {@link Mailbox}.
 */
public final class B2fClient {

    /** What B2fClient needs to send and receive mail. */
    public interface Mailbox {
        /** Pending outbound messages (the client proposes at most 5 per batch). */
        List<B2Message> outbox();
        /**
         * Asked for each incoming FC proposal; true makes us answer '-' so the message is not
         * received twice.
         */
        boolean have(String mid);
        /**
         * Receives each fully decompressed and parsed incoming message; an IOException from here
         * ends the session.
         */
        void received(B2Message message) throws IOException;
        /** Called once [mid] was sent or the gateway already has it. */
        void sent(String mid);
        /**
         * Gets every protocol line we send or receive, prefixed "> " or "< ", and "* " status
         * notes; the secure-login response is masked before it gets here.
         */
        void log(String line);

        /**
         * Brackets a span of binary message-body transfer, so the owner can
         * switch the wire to a binary-safe path for just that span.
         */
        default void binary(boolean on) { }

        /** Reports message body transfer progress ({@code done} of {@code total} bytes). */
        default void progress(String text, int done, int total) { }
    }

    /** The byte transport of a session. */
    public interface Wire {
        /**
         * Receives whole command batches as one array, and message bodies in chunks of at most 512
         * bytes.
         */
        void write(byte[] data) throws IOException;

        /** Reads one byte, waiting at most [timeoutMs]. */
        int read(long timeoutMs) throws IOException;
    }

    /** Salt of the secure-login algorithm. */
    static final byte[] SALT = "SECURE_LOGIN_SALT_PLACEHOLDER".getBytes(StandardCharsets.US_ASCII);

    /** Feature flags sent in our SID. */
    public static final String SID_FLAGS = "B2FHM$";

    /**
     * Upper bound on the FC lines in one outbound batch; further outbox messages wait for a later
     * turn.
     */
    static final int MAX_PROPOSALS = 5;
    /**
     * Largest data block we send after a 0x02 marker; it fits in the one-byte length field.
     */
    static final int MAX_BLOCK = 125;

    private final Wire wire;
    private final Mailbox box;
    private final String myCall;
    private final String target;
    private final String locator;
    private final String version;
    private final String password;
    /**
     * Applied to every single-byte read, so a long message has no overall limit as long as bytes
     * keep arriving.
     */
    private final long timeoutMs;

    /** Did the remote say "nothing is waiting for you" last round? */
    private boolean remoteNoMsgs;
    /**
     * Counts only messages whose body we actually sent, not those the gateway already had.
     */
    private int sentCount;
    private int receivedCount;
    /** Ids the gateway deferred in this session; they are not proposed again until the next one. */
    private final Set<String> deferred = new HashSet<>();

    public B2fClient(Wire wire, Mailbox box, String myCallsign, String targetCallsign,
                     String locator, String programVersion, String password, long timeoutMs) {
        this.wire = wire;
        this.box = box;
        // Uppercased with a fixed locale so the result does not depend on the device language.
        this.myCall = myCallsign.toUpperCase(Locale.US);
        this.target = targetCallsign.toUpperCase(Locale.US);
        this.locator = locator == null ? "" : locator;
        // Dashes are replaced because the SID uses '-' as its field separator, and flags are taken
        // after the last '-'.
        this.version = programVersion.replace('-', '.');
        this.password = password == null ? "" : password;
        this.timeoutMs = timeoutMs;
    }

    public int sent() {
        return sentCount;
    }

    public int received() {
        return receivedCount;
    }

    /**
     * The secure-login response to a gateway challenge ([challenge], without the
     * leading ";PQ:"): 8 digits.
     */
    public static String secureLoginResponse(String challenge, String password) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(challenge.getBytes(StandardCharsets.UTF_8));
            md5.update(password.getBytes(StandardCharsets.UTF_8));
            md5.update(SALT);
            byte[] digest = md5.digest();
            // Takes the low 6 bits of digest byte 3 as the top of a 30-bit value, then appends
            // bytes 2, 1, 0; e.g. digest bytes 01 02 03 04 give 0x04030201 = 67305985.
            int pr = digest[3] & 0x3f;
            for (int i = 2; i >= 0; i--) {
                pr = pr << 8 | (digest[i] & 0xff);
            }
            String response = String.format(Locale.US, "%08d", pr);
            // A 30-bit value can reach ten decimal digits; keeping the last eight always yields
            // exactly eight, zero-padded by the format above.
            return response.substring(response.length() - 8);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs a B2F session (login through FQ). */
    public void run() throws IOException {
        // Our side always proposes first, so the very first outbound() call sees remoteNoMsgs
        // false and sends FF rather than FQ when the outbox is empty.
        boolean outTurn = true;
        boolean sessionEnd = false;
        String sessionHeader = null;
        String challenge = null;
        for (; ; ) {
            String line = readLine();
            box.log("< " + line);
            // Checked on every greeting line, so a "***" rejection ends the session before the
            // prompt.
            remoteError(line);
            if (line.startsWith("[") && line.endsWith("]")) {
                // the gateway's SID, e.g. [WL2K-5.0-B2FWIHJM$]
                sessionHeader = line;
            } else if (line.startsWith(";PQ:")) {
                // Kept without the ";PQ:" prefix; its presence later decides whether a ";PR:" line
                // is sent.
                challenge = line.substring(4).trim();
            } else if (line.endsWith(">")) {
                // prompt — the gateway is waiting for our answer
                break;
            }
            // other lines (system messages, banners) are skipped
        }
        if (sessionHeader == null) {
            throw new IOException("no SID from the gateway");
        }
        // Takes the text after the last '-' up to the closing bracket; for [WL2K-5.0-B2FWIHJM$]
        // the flags are B2FWIHJM$.
        String flags = sessionHeader.substring(sessionHeader.lastIndexOf('-') + 1,
                sessionHeader.length() - 1);
        if (!flags.toUpperCase(Locale.US).contains("B2")) {
            throw new IOException("the gateway does not offer B2F (" + sessionHeader + ")");
        }
        // Fails before anything is written, so no login attempt is made with an empty password.
        if (challenge != null && password.isEmpty()) {
            throw new IOException("the gateway asks for your Winlink password (secure login): "
                    + "set it in Winlink settings");
        }

        // The whole answer is built first and written in one call, in the order FW, SID, PR, then
        // the greeting comment line.
        StringBuilder answer = new StringBuilder();
        answer.append(";FW: ").append(myCall).append("\r");
        answer.append('[').append("SignalDeck").append('-').append(version)
                .append('-').append(SID_FLAGS).append("]\r");
        if (challenge != null) {
            answer.append(";PR: ").append(secureLoginResponse(challenge, password)).append('\r');
        }
        answer.append("; ").append(target).append(" DE ").append(myCall)
                .append(locator.isEmpty() ? "" : " (" + locator + ")").append('\r');
        // Each logged line with the login response is masked so the 8 digits never reach the log.
        for (String logLine : answer.toString().split("\r")) {
            box.log("> " + (logLine.startsWith(";PR:") ? ";PR: ********" : logLine));
        }
        write(answer.toString());

        // Alternate between our proposals and the gateway's, starting with ours,
        // until one side ends the session with FQ.
        while (!sessionEnd) {
            // Each turn returns true only when the session has ended, either by our FQ or the
            // gateway's FQ.
            sessionEnd = outTurn ? outbound() : inbound();
            outTurn = !outTurn;
        }
        box.log("* done: " + sentCount + " sent, " + receivedCount + " received");
    }

    // ---- OUT: we propose, the gateway answers FS, we send the data ---------

    /** One prepared outbound proposal. */
    private static final class Out {
        char answer;
        B2Message message;
        int size;
        byte[] data;
    }

    /** True if the session is over (both ends have an empty outbox). */
    private boolean outbound() throws IOException {
        // Read again on every outbound turn, so messages marked sent in the previous turn are
        // expected to be gone from this list.
        List<B2Message> pending = new ArrayList<>(box.outbox());
        pending.removeIf(m -> deferred.contains(m.mid));
        if (pending.isEmpty()) {
            // FQ is sent only when the gateway's last turn reported nothing waiting; otherwise FF
            // hands the turn over.
            final String line = remoteNoMsgs ? "FQ" : "FF";
            box.log("> " + line);
            write(line + "\r");
            // Returns true only together with our FQ, ending the loop in run().
            return remoteNoMsgs;
        }
        List<Out> proposals = new ArrayList<>();
        StringBuilder lines = new StringBuilder();
        // Running sum of every character of every FC line plus its CR, used for the F> checksum.
        int sum = 0;
        for (B2Message message : pending) {
            if (proposals.size() >= MAX_PROPOSALS) {
                break;
            }
            Out out = new Out();
            out.message = message;
            byte[] payload = message.toBytes();
            out.size = payload.length;
            // Compressed now so that both sizes appear in the proposal and the same bytes are
            // reused if accepted.
            out.data = Lzhuf.compressB2(payload);
            // Fields: type EM, message id, uncompressed size, compressed size, and 0.
            String line = "FC EM " + message.mid + " " + out.size + " " + out.data.length + " 0";
            for (char c : line.toCharArray()) {
                sum += c;
            }
            sum += 13; // the CR also tallies into the checksum
            lines.append(line).append('\r');
            box.log("> " + line);
            proposals.add(out);
        }
        // F> xx: the two's complement of the proposal sum (CRs included)
        String close = String.format(Locale.US, "F> %02X", -sum & 0xFF);
        lines.append(close).append('\r');
        box.log("> " + close);
        write(lines.toString());

        // Answer: an FS line (possibly preceded by system messages)
        String fs = null;
        // Lines starting with ';' are skipped as system messages; anything else except FS aborts.
        while (fs == null) {
            String line = readLine();
            box.log("< " + line);
            remoteError(line);
            if (line.startsWith("FS ")) {
                fs = line.substring(3).trim();
            } else if (!line.startsWith(";")) {
                throw new IOException("expected an answer to our proposals, got: " + line);
            }
        }
        // Answer characters map to proposals in order; a proposal left without an answer keeps
        // char 0 and falls to the deferred branch below.
        int index = 0;
        for (int i = 0; i < fs.length(); i++) {
            if (index >= proposals.size()) {
                throw new IOException("more answers than proposals: " + fs);
            }
            char a = fs.charAt(i);
            Out out = proposals.get(index++);
            if ("Yy+".indexOf(a) >= 0) {
                out.answer = '+';
            } else if ("NnRr-".indexOf(a) >= 0) {
                out.answer = '-';
            } else if ("LlHh=".indexOf(a) >= 0) {
                out.answer = '=';
            } else if ("Aa!".indexOf(a) >= 0) {
                // Accept with an offset: skip the offset digits and send the
                // whole message as an ordinary accept.
                while (i + 1 < fs.length() && Character.isDigit(fs.charAt(i + 1))) {
                    i++;
                }
                out.answer = '+';
            } else {
                throw new IOException("bad answer character '" + a + "' in " + fs);
            }
        }
        // Then the data, in the order of the '+' answers
        for (Out out : proposals) {
            if (out.answer == '+') {
                writeCompressed(out);
                box.sent(out.message.mid);
                sentCount++;
            } else if (out.answer == '-') {
                box.log("* the gateway already has " + out.message.mid);
                // A refused message is reported to the mailbox like a sent one, but sentCount is
                // not raised.
                box.sent(out.message.mid);
            } else {
                // '=' defer — stays in the outbox for the next session
                box.log("* the gateway deferred " + out.message.mid + " (stays in the outbox)");
                deferred.add(out.message.mid);
            }
        }
        // Proposing never ends the session; the turn passes to inbound().
        return false;
    }

    private void writeCompressed(Out out) throws IOException {
        // Non-printable and non-ASCII characters become '?', so the title is plain bytes for the
        // header.
        String subject = ascii(out.message.subject.isEmpty() ? "No title" : out.message.subject);
        if (subject.length() > 80) {
            subject = subject.substring(0, 80);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] title = subject.getBytes(StandardCharsets.US_ASCII);
        stream.write(0x01);
        // Header length counts title, its NUL, the '0' offset and its NUL; a title "Hi" gives 2 +
        // 1 + 2 = 5.
        stream.write(title.length + 1 + 2); // headerLen
        stream.write(title, 0, title.length);
        stream.write(0x00);       // NUL
        stream.write('0');        // offset 0
        stream.write(0x00);       // NUL
        // Only data bytes are summed, not markers or length bytes, matching the check in
        // readCompressedBody().
        int sum = 0;
        for (int offset = 0; offset < out.data.length; ) {
            int n = Math.min(MAX_BLOCK, out.data.length - offset);
            stream.write(0x02);
            stream.write(n); // 125 never collides with 0x00
            stream.write(out.data, offset, n);
            for (int i = 0; i < n; i++) {
                sum += out.data[offset + i] & 0xFF;
            }
            offset += n;
        }
        stream.write(0x04);
        // Trailing byte after 0x04 makes the data sum zero modulo 256, the same rule as the
        // proposal checksum.
        stream.write(-sum & 0xFF);
        box.log("* sending " + out.message.mid + " (" + out.data.length
                + " bytes compressed)");
        byte[] wireBytes = stream.toByteArray();
        // the body is binary: let the owner switch the wire to its binary-safe
        // path while it is sent in chunks of 512 bytes
        box.binary(true);
        try {
            // Progress is reported after each 512-byte chunk, counting framing bytes as well as
            // data.
            for (int offset = 0; offset < wireBytes.length; offset += 512) {
                int n = Math.min(512, wireBytes.length - offset);
                byte[] chunk = new byte[n];
                System.arraycopy(wireBytes, offset, chunk, 0, n);
                wire.write(chunk);
                box.progress(Txt.s(R.string.modes_winlink_sending, out.message.mid),
                        Math.min(offset + n, wireBytes.length), wireBytes.length);
            }
        } finally {
            box.binary(false);
        }
    }

    // ---- IN: the gateway proposes, we answer FS, then receive --------------

    private static final class In {
        String mid;
        int size;
        int csize;
        char answer;
    }

    /** True if the session is over (the other end's FQ). */
    private boolean inbound() throws IOException {
        List<In> proposals = new ArrayList<>();
        int sum = 0;
        for (; ; ) {
            String line = readLine();
            box.log("< " + line);
            remoteError(line);
            // *** has already been handled by remoteError; here only system messages/empty lines
            if (line.isEmpty() || line.startsWith(";")) {
                continue;
            }
            // Only two-letter F commands are accepted here; anything else ends the session.
            if (line.length() < 2 || line.charAt(0) != 'F') {
                throw new IOException("unexpected line from the gateway: " + line);
            }
            switch (line.substring(0, 2)) {
                case "FC":
                case "FA":
                case "FB":
                case "FD": {
                    // plain sum + CR
                    for (char c : line.toCharArray()) {
                        sum += c;
                    }
                    sum += 13;
                    // After "FC " the fields are type, id, size, compressed size, and at least one
                    // more, e.g. "EM ABC123 1200 640 0".
                    String[] fields = line.substring(3).trim().split(" ");
                    if (fields.length < 5) {
                        throw new IOException("bad proposal: " + line);
                    }
                    In in = new In();
                    in.mid = fields[1];
                    try {
                        in.size = Integer.parseInt(fields[2]);
                        in.csize = Integer.parseInt(fields[3]);
                    } catch (NumberFormatException e) {
                        throw new IOException("bad proposal: " + line);
                    }
                    // Negative sizes would break the remaining-length check during receive, so
                    // they are rejected up front.
                    if (in.size < 0 || in.csize < 0) {
                        throw new IOException("bad proposal: " + line);
                    }
                    // FA, FB and FD are deferred since only FC bodies are decompressed by this
                    // client.
                    if (line.charAt(1) != 'C') {
                        in.answer = '='; // only compressed transfer is accepted
                    } else if (box.have(in.mid)) {
                        in.answer = '-'; // no duplicates
                    } else {
                        in.answer = '+';
                    }
                    // A second proposal with an id already in this batch is deferred, so each id
                    // is received at most once per batch.
                    for (In known : proposals) {
                        if (known.mid.equals(in.mid)) {
                            in.answer = '='; // conflict inside the batch
                        }
                    }
                    proposals.add(in);
                    break;
                }
                case "F>": {
                    int believed;
                    try {
                        // The checksum after F> is read as hexadecimal, as we write it.
                        believed = Integer.parseInt(line.substring(2).trim(), 16);
                    } catch (NumberFormatException e) {
                        throw new IOException("bad checksum line: " + line);
                    }
                    // Must equal the two's complement of the sum of all proposal lines and CRs
                    // seen since this turn began.
                    if (believed != (-sum & 0xFF)) {
                        throw new IOException("proposal checksum error");
                    }
                    // An F> with no proposals means the gateway has nothing for us; no FS is sent.
                    if (proposals.isEmpty()) {
                        remoteNoMsgs = true;
                        return false;
                    }
                    remoteNoMsgs = false;
                    StringBuilder fs = new StringBuilder("FS ");
                    for (In in : proposals) {
                        fs.append(in.answer);
                    }
                    box.log("> " + fs);
                    // One answer character per proposal, in order; only '+' ones are then
                    // received.
                    write(fs + "\r");
                    for (In in : proposals) {
                        if (in.answer == '+') {
                            // Bodies arrive in the order of the accepted proposals, one after
                            // another.
                            readCompressed(in);
                        }
                    }
                    return false;
                }
                // FF also marks the remote as empty, so our next empty outbox sends FQ.
                case "FF":
                    remoteNoMsgs = true;
                    return false;
                case "FQ":
                    return true;
                default:
                    throw new IOException("unknown command from the gateway: " + line);
            }
        }
    }

    private void readCompressed(In in) throws IOException {
        // the body is binary: the owner switches the wire to its binary-safe
        // path for the span of the transfer
        box.binary(true);
        try {
            readCompressedBody(in);
        } finally {
            box.binary(false);
        }
    }

    private void readCompressedBody(In in) throws IOException {
        // A '*' here means a "***" error line replaced the body; the rest of that line is read and
        // reported.
        int marker = wire.read(timeoutMs);
        if (marker == '*') {
            // a *** error line of the gateway instead of the message
            throw new IOException("the gateway reported an error: *" + readLine());
        }
        if (marker != 0x01) {
            throw new IOException("expected the start of a message, got byte " + marker);
        }
        int headerLen = wire.read(timeoutMs);
        String subject = readZ();
        String offsetStr = readZ();
        // The header length byte must match both NUL-terminated fields plus their two terminators.
        if (headerLen != subject.length() + offsetStr.length() + 2) {
            throw new IOException("message header length mismatch");
        }
        // Only transfers starting at offset 0 are handled; resumed transfers abort.
        if (!"0".equals(offsetStr.trim())) {
            throw new IOException("the gateway resumed at offset " + offsetStr + " (not supported)");
        }
        box.log("* receiving " + in.mid + " · " + subject);

        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int sum = 0;
        for (; ; ) {
            marker = wire.read(timeoutMs);
            if (marker == 0x02) {
                int n = wire.read(timeoutMs);
                // A length byte of 0 stands for a 256-byte block.
                if (n == 0) {
                    n = 256;
                }
                // Rejects a block that would exceed the compressed size from the proposal, before
                // its bytes are read.
                if (n > in.csize - data.size()) {
                    throw new IOException("message length mismatch");
                }
                for (int i = 0; i < n; i++) {
                    int b = wire.read(timeoutMs);
                    data.write(b);
                    sum += b;
                }
                box.progress(Txt.s(R.string.modes_winlink_receiving, in.mid), data.size(), in.csize);
            } else if (marker == 0x04) {
                break;
            } else {
                throw new IOException("unexpected byte " + marker + " in a message");
            }
        }
        // The byte after 0x04 is the checksum; added to the data sum it must give zero modulo 256.
        int check = wire.read(timeoutMs);
        if ((sum + check & 0xFF) != 0) {
            throw new IOException("message checksum error");
        }
        // A body shorter than its proposed compressed size is rejected even if the checksum
        // matches.
        if (data.size() != in.csize) {
            throw new IOException("message length mismatch");
        }
        // The message is counted and stored only after length and checksum both pass and
        // decompression succeeds.
        B2Message message = B2Message.parse(Lzhuf.decompressB2(data.toByteArray()));
        box.received(message);
        receivedCount++;
    }

    // ---- Lines, errors -----------------------------------------------------

    private void remoteError(String line) throws IOException {
        if (line.startsWith("***")) {
            // Strips the leading asterisks and spaces; "*** Bad login" becomes "Bad login".
            String text = line.replaceFirst("^\\*+\\s*", "");
            throw new IOException(text.isEmpty() ? "the gateway ended the session" : text);
        }
    }

    /** Reads a line ended by CR or LF; an LF right at the start of a line is skipped. */
    private String readLine() throws IOException {
        StringBuilder out = new StringBuilder();
        for (; ; ) {
            int b = wire.read(timeoutMs);
            if (b == '\r') {
                return out.toString();
            }
            if (b == '\n') {
                // Skips the LF of a CR LF pair, so CR, LF and CR LF endings all give one line and
                // no extra empty one.
                if (out.length() == 0) {
                    continue;
                }
                return out.toString();
            }
            out.append((char) b);
            // Bounds memory if the gateway never sends a line end.
            if (out.length() > 2048) {
                throw new IOException("line too long");
            }
        }
    }

    /**
     * Reads one NUL-terminated header field; the NUL is consumed and not returned.
     */
    private String readZ() throws IOException {
        StringBuilder out = new StringBuilder();
        for (; ; ) {
            int b = wire.read(timeoutMs);
            if (b == 0) {
                return out.toString();
            }
            out.append((char) b);
            if (out.length() > 255) {
                throw new IOException("header field too long");
            }
        }
    }

    private void write(String text) throws IOException {
        // ISO-8859-1 writes each char up to 0xFF as one byte, matching how readLine() turns bytes
        // back into chars.
        wire.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String ascii(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Control characters and everything from DEL upward become '?'.
            out.append(c < ' ' || c >= 0x7F ? '?' : c);
        }
        return out.toString();
    }
}
