/*
 * Runs Winlink mail sessions and keeps the settings, message store and session log they use. A
 * connect call checks for a refusal, a callsign and the busy flag, then start() resets the
 * per-session fields and runs a job on a new thread. The job opens a CMS socket (answering the
 * telnet callsign and password prompts) or a radio link, then hands the wire to exchange(), which
 * drives a B2fClient through a mailbox backed by WinlinkStore. State, progress and log lines all
 * go out through setState()/note() to the single Listener. The thread's finally block closes the
 * socket or radio link and clears busy, whether the session succeeded or failed.
 */
package com.zalbemex.radio.winlink;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.zalbemex.R;
import com.solravio.Forms;
import com.zalbemex.radio.i18n.Msg;
import com.zalbemex.radio.i18n.Txt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/** Winlink mail sessions, over the internet to the CMS or over the radio
 *  through an RMS gateway.
 *
 *  One session runs at a time, on its own thread. The radio side comes in
 *  through {@link Radio}. */
public final class Winlink {

    /** CMS telnet host (port {@link #CMS_PORT}). */
    public static final String CMS_HOST = "server.winlink.org";
    /** Winlink's test CMS, used when {@link #testServer()} is on. */
    public static final String CMS_HOST_TEST = "cms-z.winlink.org";
    public static final int CMS_PORT = 8772;
    /**
     * Gateway target for internet sessions; radio sessions pass the gateway callsign without its
     * SSID instead.
     */
    public static final String CMS_TARGET = "WL2K";

    /** Fixed password sent at the CMS telnet password prompt; the account
     *  password goes to the B2F client. */
    public static final String CMS_TELNET_PASSWORD = "CMSTelnet";

    /** True when a CMS message says this client is not approved. Matched by
     *  substring; the production refusal counts only when it mentions cms-z. */
    public static boolean unapprovedClient(String message) {
        // A null message counts as approved, so a failure without a message falls through to the
        // generic failure text.
        if (message == null) return false;
        // Lowercasing with the US locale keeps the match the same whatever the device language is.
        String m = message.toLowerCase(java.util.Locale.US);
        // Example: "Unknown Client Type" matches on the first phrase, while "not allowed on
        // production" without "cms-z" returns false.
        return m.contains("unknown client type") || (m.contains("not allowed on production") && m.contains("cms-z"));
    }

    /** The string resource explaining the refusal, for a radio or an
     *  internet session. */
    static int unapprovedMessage(boolean radio) {
        // start() chooses the text from viaRadio when a session is refused.
        return radio ? R.string.modes_winlink_unapproved_radio : R.string.modes_winlink_unapproved_internet;
    }

    /** CMS host by server choice. */
    public static String cmsHost(boolean testServer) {
        return testServer ? CMS_HOST_TEST : CMS_HOST;
    }

    /** When > 0, internet sessions connect to a test CMS at 127.0.0.1 on this
     *  port instead of the real CMS. */
    public static volatile int benchPort = 0;

    /** Bridge into the Android and radio logic. */
    public interface Radio {
        /** Opens a link to the gateway over the radio; status receives
         *  progress lines for the state line. */
        B2fClient.Wire open(String gatewayCall, String gatewayVia, StatusSink status)
                throws IOException;

        /**
         * Called both by cancel() and by the session thread's cleanup after a radio session, so
         * one session may close the link twice.
         */
        void close();

        /**
         * An empty callsign stops compose() and both connect calls before any session starts;
         * B2fClient also gets it as our identity.
         */
        String callsign();

        /** A last-moment refusal to run a session at all (e.g. another engine
         *  holds the data path), shown instead of connecting; null when free
         *  to proceed. Optional. */
        default String refusal() { return null; }

        /** Shows a notification to the user, e.g. about new mail. */
        void notifyUser(String title, String text);

        /** One line of link statistics, logged when a radio session ends;
         *  null when the radio has none. Optional. */
        default String linkCounts() { return null; }

        /** Optional sink for the radio's frame log. A diagnostic radio
         *  session routes it into this log under the '#' prefix and clears it
         *  with null when the session ends. */
        default void frameLog(java.util.function.Consumer<String> sink) {}

        /** A short description of the radio for the diagnostic log header;
         *  empty for none. Optional. */
        default String describe() { return ""; }

        /** Receives the form part found in a received message, with the
         *  sender as shown. Failures are ignored by the caller. Optional. */
        default void formText(String from, String xml) {}

        /** Our position (two coordinates) for ranking the gateway list, or
         *  null when none is known. Optional. */
        default double[] position() { return null; }
    }

    /** Receives status lines while a radio session connects. */
    public interface StatusSink {
        /**
         * connectRadio passes this::setState, so each line replaces the shown state and notifies
         * the listener.
         */
        void status(String state);
    }

    /** Told whenever the state, the log or the stored data changes. */
    public interface Listener { void changed(); }

    /**
     * The application context, so the instance and its session thread never keep the shorter-lived
     * context that was passed in.
     */
    private final Context ctx;
    private final Radio radio;
    /**
     * Holds the "outbox" and "inbox" lists used by compose() and the mailbox in exchange().
     */
    private final WinlinkStore store;
    /**
     * Private preferences named "winlink": password, server choice, grid, gateway and via,
     * diagnostic flags and the imported gateway list.
     */
    private final SharedPreferences prefs;

    /**
     * busy is set by start() on the caller's thread and cleared only in the session thread's
     * finally; cancelled is cleared by start(), set by cancel() and polled by socketWire.
     */
    private volatile boolean busy, cancelled;
    /**
     * Written by setState() from the session thread and read by the UI through state().
     */
    private volatile String state = Txt.s(R.string.modes_winlink_state_idle);
    /**
     * Per-message transfer text from the mailbox's progress callback; emptied when a session
     * starts and when it ends.
     */
    private volatile String progress = "";
    /**
     * Guarded by the instance lock: note(), logText() and the reset in start() all synchronize on
     * this.
     */
    private final StringBuilder log = new StringBuilder();
    /**
     * lastResult is the English text, lastShown the localized one; exchange() fills both on
     * success, and the session thread shows lastShown as the final state.
     */
    private volatile String lastResult = "", lastShown = "";
    /** Set when the last session was refused because we are an unapproved
     *  client. */
    private volatile boolean lastUnapproved;
    /**
     * Wall-clock millis when the last session ended, whether or not it succeeded; 0 before the
     * first one.
     */
    private volatile long lastSession;
    /**
     * changed() reads this once into a local, so setListener(null) on another thread cannot make
     * it call null.
     */
    private volatile Listener listener;
    /**
     * Published so cancel() can close the socket from another thread and unblock a read or
     * connect; null when no internet session is running.
     */
    private volatile Socket socket;

    /** Whether the running session keeps the detailed diagnostic log, taken
     *  from {@link #diagEnabled()} when it starts. */
    private volatile boolean diagNow;
    /**
     * Session start in millis; note() stamps diagnostic lines relative to it, and the closing line
     * reports the duration.
     */
    private volatile long t0;

    /** Whether message data is currently passing, as reported by the B2F
     *  client. */
    private volatile boolean inBinary;

    /**
     * Thrown by session code to end with a prepared message; unless the session was cancelled,
     * start() shows its text in place of the generic failure wording.
     */
    public static final class SessionEnd extends IOException {
        public final Msg msg;
        /**
         * The exception message is the English form, so getMessage() does not depend on the device
         * language.
         */
        public SessionEnd(Msg msg) { super(msg.english()); this.msg = msg; }
    }

    public Winlink(Context ctx, Radio radio) {
        this.ctx = ctx.getApplicationContext();
        this.radio = radio;
        // Messages live in a "winlink" folder under the app's files directory.
        this.store = new WinlinkStore(new java.io.File(this.ctx.getFilesDir(), "winlink"));
        this.prefs = this.ctx.getSharedPreferences("winlink", Context.MODE_PRIVATE);
    }

    public WinlinkStore store() { return store; }
    public String state() { return state; }
    public boolean busy() { return busy; }
    public String progress() { return progress; }
    /**
     * Synchronized so a copy is never taken while note() appends or trims.
     */
    public synchronized String logText() { return log.toString(); }
    public void setListener(Listener listener) { this.listener = listener; }
    public long lastSession() { return lastSession; }
    public String lastResult() { return lastResult; }

    // ---- identity ------------------------------------------------------------------

    public boolean passwordSet() { return !prefs.getString("password", "").isEmpty(); }

    /** Save the Winlink password. Null or blank keeps what is saved; "-"
     *  clears it. */
    public void setPassword(String value) {
        // Null and empty return without touching the stored value; clearing needs "-", which
        // stores "" so that passwordSet() reads false.
        if (value == null || value.isEmpty()) return;
        prefs.edit().putString("password", "-".equals(value) ? "" : value).apply();
    }

    // Test server: cms-z.winlink.org instead of the production CMS; stored as
    // "test" or "live", live by default.
    public boolean testServer() {
        // Anything other than "test", including a missing key, counts as the live server.
        return "test".equals(prefs.getString("server", "live"));
    }

    public void setTestServer(boolean test) {
        prefs.edit().putString("server", test ? "test" : "live").apply();
        // Notifies the listener so the shown server choice updates; setPassword() and setGrid() do
        // not notify.
        changed();
    }

    /** True when the last session was refused as an unapproved client;
     *  cleared when a session starts. */
    public boolean lastUnapproved() { return lastUnapproved; }

    /** Our Maidenhead grid, passed to the B2F client, or empty. */
    public String grid() { return prefs.getString("grid", ""); }

    public void setGrid(String value) {
        // Null is stored as empty; the value is trimmed but not checked or upper-cased.
        prefs.edit().putString("grid", value == null ? "" : value.trim()).apply();
    }

    /** The last gateway called over the radio. */
    public String gateway() { return prefs.getString("gateway", ""); }

    /** Optional digipeater path for reaching the gateway; blank to call it
     *  directly. */
    public String via() { return prefs.getString("via", ""); }

    public void setGateway(String gateway, String via) {
        // Both arguments must be non-null (connectRadio passes "" for a null via); e.g. " n0abc-10
        // " is stored as "N0ABC-10".
        prefs.edit().putString("gateway", gateway.trim().toUpperCase(java.util.Locale.US))
                .putString("via", via.trim().toUpperCase(java.util.Locale.US)).apply();
    }

    // ---- diagnostic log ---------------------------------------------------------

    /** Detailed session logging for field diagnosis; off by default. */
    public boolean diagEnabled() { return prefs.getBoolean("diag", false); }

    public void setDiag(boolean on) {
        prefs.edit().putBoolean("diag", on).apply();
        changed();
    }

    /** Whether the diagnostic log may show message data; off logs only byte
     *  counts. Off by default. */
    public boolean diagContents() { return prefs.getBoolean("diagContents", false); }

    public void setDiagContents(boolean on) {
        prefs.edit().putBoolean("diagContents", on).apply();
    }

    /** Whether the diagnostic log question has been asked. */
    public boolean diagAsked() { return prefs.getBoolean("diagAsked", false); }

    public void setDiagAsked() { prefs.edit().putBoolean("diagAsked", true).apply(); }

    /** Reset the diagnostic settings and the asked flag to their defaults. */
    public void resetDiag() {
        // diagAsked is removed instead of set to false, so it reads back as its default, false.
        prefs.edit().remove("diagAsked")
                .putBoolean("diag", false).putBoolean("diagContents", false).apply();
        // The last session's flag is cleared too, so lastWasDiag() stays false until the next
        // diagnostic session.
        lastWasDiag = false;
        changed();
    }

    /** Whether the last session started with the detailed log. */
    public boolean lastWasDiag() { return lastWasDiag; }

    /**
     * Set by each start() from diagEnabled(), together with diagNow.
     */
    private volatile boolean lastWasDiag;

    /** Write the session log to a file in the cache for sharing. */
    public java.io.File logFile() throws IOException {
        java.io.File dir = new java.io.File(ctx.getCacheDir(), "share");
        // The mkdirs result is ignored; if the folder cannot be made, the FileOutputStream below
        // throws.
        dir.mkdirs();
        // A fixed name, so each export overwrites the previous one.
        java.io.File f = new java.io.File(dir, "signaldeck_winlink_log.txt");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            // Writes a snapshot taken through logText(); lines noted while the file is written are
            // not included.
            out.write(logText().getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    /** Wraps a wire so the bytes each way go to the diagnostic log. The login
     *  answer (";PR:") is hidden, and message data is only counted unless
     *  contents logging is on. */
    private B2fClient.Wire diagWire(B2fClient.Wire inner) {
        // Delegates both directions to inner and logs around each call; received bytes are batched
        // into lines before being logged.
        return new B2fClient.Wire() {
            // rxBin counts received message-data bytes not yet logged; rx buffers plain received
            // bytes until a line ends.
            private int rxBin;
            private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
            public int read(long timeoutMs) throws IOException {
                int b;
                // On a read failure the buffered bytes are logged before the error, so the log
                // keeps the order in which they arrived.
                try { b = inner.read(timeoutMs); }
                catch (IOException e) { flushRx(); note("~ read: " + e.getMessage()); throw e; }
                // While message data passes, only count it unless contents
                // logging is on.
                if (inBinary && !diagContents()) { rxBin++; return b; }
                // On leaving message data, the count is logged before the first plain byte, so the
                // log shows where the data ended.
                if (rxBin > 0) { note("~ RX " + rxBin + " bytes of message data (contents not logged)"); rxBin = 0; }
                rx.write(b);
                // A carriage return ends a protocol line, and 64 bytes caps a line without one;
                // e.g. 130 bytes with no CR are logged as 64, then 64, then 2 at the next flush.
                if (b == '\r' || rx.size() >= 64) flushRx();
                return b;
            }
            public void write(byte[] data) throws IOException {
                // Buffered receive bytes are flushed first, so RX and TX entries appear in the
                // order they happened.
                flushRx();
                if (inBinary && !diagContents())
                    note("~ TX " + data.length + " bytes of message data (contents not logged)");
                else note("~ TX " + data.length + " B: " + dump(data));
                // Logged before writing, so a write that throws still leaves its TX line in the
                // log.
                inner.write(data);
            }
            private void flushRx() {
                if (rxBin > 0) { note("~ RX " + rxBin + " bytes of message data (contents not logged)"); rxBin = 0; }
                if (rx.size() > 0) {
                    byte[] b = rx.toByteArray();
                    rx.reset();
                    note("~ RX " + b.length + " B: " + dump(b));
                }
            }
        };
    }

    static String dump(byte[] data) {
        // ISO-8859-1 maps each byte to one char, so the check works on any bytes; a chunk holding
        // the login marker is replaced as a whole.
        if (new String(data, StandardCharsets.ISO_8859_1).contains(";PR:"))
            return "(the login answer, hidden)";
        StringBuilder hex = new StringBuilder(), asc = new StringBuilder();
        // At most 256 bytes are shown, with an ellipsis when there are more; hex is grouped by
        // four bytes, e.g. bytes 46 43 0D give "46430D | FC↵".
        for (int i = 0; i < data.length && i < 256; i++) {
            hex.append(String.format(Locale.US, "%02X", data[i] & 0xff))
                    .append(i % 4 == 3 ? " " : "");
            int b = data[i] & 0xff;
            // Printable ASCII is shown as is, CR as a return arrow and every other byte as a dot.
            asc.append(b >= 0x20 && b < 0x7f ? (char) b : b == 13 ? '\u21b5' : '.');
        }
        return hex.toString().trim() + " | " + asc + (data.length > 256 ? " \u2026" : "");
    }

    // ---- RMS gateway list -----------------------------------------------------------

    /** Replace the stored list with an imported file's usable rows; returns
     *  the filtering summary as plain text. */
    public String importGateways(String tsv) {
        // The import replaces the list instead of merging it: the old list is gone even when no
        // row is usable.
        RmsList.Result r = RmsList.parse(tsv);
        // The import time is read back by gatewaysImportedAt().
        prefs.edit().putString("gateways", RmsList.toJson(r.usable))
                .putLong("gatewaysAt", System.currentTimeMillis()).apply();
        changed();
        List<String> parts = new java.util.ArrayList<>();
        // The usable count chooses the plural form and is passed with the total row count; each
        // rejection reason is added only when nonzero.
        parts.add(Txt.p(R.plurals.modes_winlink_import_usable, r.usable.size(), r.usable.size(), r.rows));
        if (r.hf > 0) parts.add(Txt.s(R.string.modes_winlink_import_hf, r.hf));
        if (r.otherBaud > 0) parts.add(Txt.p(R.plurals.modes_winlink_import_other_baud, r.otherBaud, r.otherBaud));
        if (r.outOfRange > 0) parts.add(Txt.p(R.plurals.modes_winlink_import_other_bands, r.outOfRange, r.outOfRange));
        // Joined with the localized clause separator into one summary line.
        return String.join(Txt.s(R.string.modes_clause_separator), parts);
    }

    /** The stored list, ranked by our position when it is known. */
    public List<RmsList.Gateway> gateways() {
        // A missing list reads as an empty JSON array, giving an empty list.
        List<RmsList.Gateway> gs = RmsList.fromJson(prefs.getString("gateways", "[]"));
        double[] pos = radio.position();
        // Ranking is skipped when the radio reports no position.
        if (pos != null) RmsList.rank(gs, pos[0], pos[1]);
        return gs;
    }

    /**
     * 0 when no list has been imported or after clearGateways().
     */
    public long gatewaysImportedAt() { return prefs.getLong("gatewaysAt", 0); }

    public void clearGateways() {
        prefs.edit().remove("gateways").remove("gatewaysAt").apply();
        changed();
    }

    // ---- compose ------------------------------------------------------------------

    /** Validate and save a composed message to the outbox; an error string on
     *  failure, null on success. To and Cc each take several comma, space or
     *  semicolon separated addresses. */
    public String compose(String to, String cc, String subject, String body) {
        // The callsign is checked first because B2Message.create takes it as the sender.
        String me = radio.callsign();
        if (me.isEmpty()) return Txt.s(R.string.modes_winlink_err_callsign);
        // A blank subject becomes "No subject"; any other subject is trimmed.
        B2Message m = B2Message.create(me, subject.trim().isEmpty() ? "No subject" : subject.trim(), body);
        // Each token goes through B2Message.address; e.g. To "A1AA, B2BB" adds two To entries.
        for (String a : split(to)) m.to.add(B2Message.address(a));
        for (String a : split(cc)) m.cc.add(B2Message.address(a));
        // Validation runs after the message is built: no To address, a subject over 128 chars
        // after trimming, or an empty body each return an error.
        if (m.to.isEmpty()) return Txt.s(R.string.modes_winlink_err_no_to);
        if (m.subject.length() > 128) return Txt.s(R.string.modes_winlink_err_subject);
        if (m.body.length == 0) return Txt.s(R.string.modes_winlink_err_empty);
        try {
            // Saved messages are offered to the gateway by the mailbox's outbox() in the next
            // session.
            store.save("outbox", m);
        } catch (IOException e) {
            return Txt.s(R.string.modes_sat_save_failed, String.valueOf(e.getMessage()));
        }
        // The listener is notified only after a successful save.
        changed();
        return null;
    }

    static List<String> split(String s) {
        List<String> out = new java.util.ArrayList<>();
        if (s == null) return out;
        // Runs of separators count as one and empty tokens are dropped, so "A, B;;C" gives three
        // entries and null or blank input gives none.
        for (String t : s.split("[,;\\s]+")) if (!t.trim().isEmpty()) out.add(t.trim());
        return out;
    }

    // ---- sessions ------------------------------------------------------------------

    /** Direct CMS telnet: the same B2F exchange over a socket. */
    public String connectInternet() {
        // Checks run in order (refusal, callsign, busy); a non-null return is shown to the user,
        // and null means the session thread was started.
        String refusal = radio.refusal();
        if (refusal != null) return refusal;
        String me = radio.callsign();
        if (me.isEmpty()) return Txt.s(R.string.modes_winlink_err_callsign);
        if (busy) return Txt.s(R.string.modes_winlink_err_busy);

        start("internet", () -> {
            // The socket is published before connecting, so cancel() during the 20 s connect can
            // close it.
            Socket s = new Socket();
            socket = s;
            setState(Txt.s(R.string.modes_winlink_state_connecting_cms));
            // benchPort is read once, so the log line and the connect target always agree.
            int bench = benchPort;
            String cms = cmsHost(testServer());
            if (bench > 0) {
                note("* bench: test CMS at 127.0.0.1:" + bench);
            } else {
                note("* server " + cms + ":" + CMS_PORT
                        + (testServer() ? " (Winlink's test server)" : ""));
            }
            s.connect(bench > 0 ? new InetSocketAddress("127.0.0.1", bench)
                    : new InetSocketAddress(cms, CMS_PORT), 20000);
            // A 1 s read timeout lets socketWire wake every second to check cancelled and its own
            // deadline.
            s.setSoTimeout(1000);
            B2fClient.Wire wire = socketWire(s.getInputStream(), s.getOutputStream());

            // Callsign prompt, then password prompt on the telnet port.
            while (true) {
                // Each pass reads one line up to CR, dropping LF; every byte may wait up to 30 s.
                StringBuilder line = new StringBuilder();
                while (true) {
                    int b = wire.read(30000);
                    if (b == '\r') break;
                    if (b != '\n') line.append((char) b);
                    // The 512-char cap ends the session when the peer sends a long run of text
                    // without CR.
                    if (line.length() > 512) throw new IOException("unexpected answer from the CMS");
                }
                // Other lines, such as a banner, are skipped; the callsign is sent every time it
                // is asked for, and the loop ends once the password is sent.
                String lower = line.toString().trim().toLowerCase(Locale.US);
                if (lower.startsWith("callsign")) {
                    wire.write((me + "\r").getBytes(StandardCharsets.US_ASCII));
                } else if (lower.startsWith("password")) {
                    wire.write((CMS_TELNET_PASSWORD + "\r").getBytes(StandardCharsets.US_ASCII));
                    break;
                }
            }
            setState(Txt.s(R.string.modes_winlink_state_cms));
            // The B2F exchange runs on the same socket with the CMS target and a 60 s timeout.
            exchange(wire, CMS_TARGET, 60000);
        });
        // Returns at once; the outcome arrives later through state() and lastResult().
        return null;
    }

    /** Winlink over the radio through one RMS gateway. */
    public String connectRadio(String gateway, String via) {
        String refusal = radio.refusal();
        if (refusal != null) return refusal;
        if (radio.callsign().isEmpty()) return Txt.s(R.string.modes_winlink_err_callsign);
        if (busy) return Txt.s(R.string.modes_winlink_err_busy);
        // The gateway is normalized and checked; e.g. " n0abc-10" becomes "N0ABC-10" and passes,
        // while "N0ABC-100" fails because the SSID allows only one or two digits.
        String g = gateway == null ? "" : gateway.trim().toUpperCase(Locale.US);
        if (!g.matches("[A-Z0-9]{3,6}(-[0-9]{1,2})?"))
            return Txt.s(R.string.modes_winlink_err_gateway);
        // The gateway and via are saved before the session starts, even if it later fails.
        setGateway(g, via == null ? "" : via);

        String gateway2 = g;
        start("radio", () -> {
            // Set inside the job, so cancel() and the cleanup close the radio only once this
            // session has begun on its thread.
            viaRadio = true;
            setState(Txt.s(R.string.modes_winlink_state_calling, gateway2));
            // open() may block while the gateway is called; its status lines replace the shown
            // state.
            B2fClient.Wire link = radio.open(gateway2, via, this::setState);
            setState(Txt.s(R.string.modes_winlink_state_gateway, gateway2));
            // The target is the gateway callsign without its SSID.
            exchange(link, gateway2.replaceAll("-.*", ""), 240000);
        });
        return null;
    }

    /**
     * Tells cancel() and the session's cleanup whether a radio link must be closed; start() resets
     * it to false.
     */
    private volatile boolean viaRadio;

    public void cancel() {
        // The flag is set before closing, so the failure this causes is reported as stopped rather
        // than as an error.
        cancelled = true;
        Socket s = socket;
        // Closing the socket wakes a read or connect blocked on it; busy stays set until the
        // session thread finishes.
        if (s != null) try { s.close(); } catch (IOException ignored) {}
        if (viaRadio) radio.close();
    }

    /**
     * Like Runnable, but it may throw checked exceptions, which the session thread catches.
     */
    private interface Job { void run() throws Exception; }

    /**
     * Runs on the caller's thread and resets every per-session field before the session thread
     * starts.
     */
    private void start(String kind, Job job) {
        busy = true;
        cancelled = false;
        viaRadio = false;
        progress = "";
        lastUnapproved = false;
        // The log is cleared under the same lock that note() and logText() use.
        synchronized (this) { log.setLength(0); }
        t0 = System.currentTimeMillis();
        // The diagnostic choice is fixed for the whole session; changing the setting later does
        // not affect the running one.
        lastWasDiag = diagNow = diagEnabled();
        inBinary = false;
        note("* " + kind + " session started " + B2Message.formatDate(System.currentTimeMillis()) + " UTC");
        if (diagNow) {
            String ver = "";
            // If the version lookup fails the header shows an empty version.
            try { ver = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
            catch (Exception ignored) {}
            note("* detailed diagnostic log on: SignalDeck " + ver
                    + ", " + Build.MANUFACTURER + " " + Build.MODEL
                    + ", Android " + Build.VERSION.RELEASE
                    + (radio.describe().isEmpty() ? "" : ", " + radio.describe())
                    + "; password never logged"
                    + (diagContents() ? "; message data included" : "; message data left out"));
            // Only radio sessions route the frame log, but the cleanup clears the sink with null
            // after every session.
            if ("radio".equals(kind))
                radio.frameLog(from -> note("# " + from));
        }
        new Thread(() -> {
            String result, shown;
            try {
                // On success the result texts come from exchange().
                job.run();
                result = lastResult;
                shown = lastShown;
            } catch (Throwable t) {   // Throwable: an Error must not leave busy set
                // A SocketTimeoutException, such as socketWire's after its deadline, is reported
                // with the timeout wording instead of its own message.
                boolean timeout = t instanceof SocketTimeoutException;
                String msg = t.getMessage() == null ? t.toString() : t.getMessage();
                // Cancellation comes first: after cancel(), any exception, SessionEnd included,
                // reports "stopped".
                if (!cancelled && t instanceof SessionEnd) {
                    result = ((SessionEnd) t).msg.english();
                    shown = ((SessionEnd) t).msg.text();
                } else if (!cancelled && unapprovedClient(msg)) {
                    // An approval question, not an outage: name the situation
                    // instead of showing the raw CMS line.
                    note("< " + msg);
                    // The explanation fits the kind of session, chosen by viaRadio.
                    int id = unapprovedMessage(viaRadio);
                    result = Txt.en(id);
                    shown = Txt.s(id);
                    lastUnapproved = true;
                } else {
                    result = cancelled ? Txt.en(R.string.modes_winlink_stopped)
                            : Txt.en(R.string.modes_winlink_failed,
                                    timeout ? Txt.en(R.string.modes_winlink_timeout) : msg);
                    shown = cancelled ? Txt.s(R.string.modes_winlink_stopped)
                            : Txt.s(R.string.modes_winlink_failed,
                                    timeout ? Txt.s(R.string.modes_winlink_timeout) : msg);
                }
                // Only failures log their result here; a successful result reaches the log only
                // through the diagnostic closing line.
                note("* " + result);
            } finally {
                // Cleanup runs after success and failure; the field is cleared before closing, so
                // a later cancel() finds no socket.
                Socket s = socket;
                socket = null;
                if (s != null) try { s.close(); } catch (IOException ignored) {}
                if (viaRadio) {
                    radio.close();
                    // Link counts are read after the radio is closed and logged only when the
                    // radio has some.
                    String counts = radio.linkCounts();
                    if (counts != null) note("* link: " + counts);
                }
                radio.frameLog(null);
                // busy is cleared in finally, so even an Error leaves the instance able to start
                // another session.
                busy = false;
                progress = "";
            }
            // On failure lastResult now holds the failure text in place of anything exchange()
            // set.
            lastResult = result;
            lastSession = System.currentTimeMillis();
            if (diagNow)
                note("* " + result + " (" + (lastSession - t0) / 1000
                        + " s). Please share this log (Session log \u2192 Share log), whether it worked or not.");
            // The final state goes through setState(), which notifies the listener.
            setState(shown);
        }, "winlink").start();
    }

    /** Run the B2F exchange against an open wire (internet socket or the
     *  radio link). timeout goes to the B2F client: 240 s over the radio,
     *  60 s on the internet. */
    private void exchange(B2fClient.Wire wire, String gatewayTarget, long timeout) throws IOException {
        // A one-element array so the anonymous mailbox can increment the count.
        int[] received = new int[]{0};
        B2fClient.Mailbox mailbox = new B2fClient.Mailbox() {
            public List<B2Message> outbox() {
                // Items are put at the front, so a stored order A, B, C is offered as C, B, A.
                List<B2Message> out = new java.util.ArrayList<>();
                // in reverse of the stored order
                for (WinlinkStore.Item it : store.list("outbox"))
                    out.add(0, it.m);
                return out;
            }
            // A message ID already in the inbox is reported as held.
            public boolean have(String mid) { return store.has("inbox", mid); }
            public void received(B2Message m) throws IOException {
                // The message is saved before it is counted; a save failure throws into the B2F
                // client and the count does not grow.
                store.save("inbox", m);
                received[0]++;
                changed();
                // A form part in the body goes to the radio's form handler;
                // failures there are ignored.
                String text = Forms.winlinkPart(m.bodyText());
                // Throwable is caught so a fault in the form handler does not end the mail
                // session.
                if (text != null)
                    try { radio.formText(B2Message.shown(m.from), text); } catch (Throwable ignored) {}
            }
            public void sent(String mid) { store.markSent(mid); changed(); }
            public void log(String line) { note(line); }
            public void progress(String text, int done, int total) {
                // The localized text combines the transfer text with the bytes done and the total,
                // e.g. 300 of 1200.
                Winlink.this.progress = Txt.s(R.string.modes_winlink_progress, text, done, total);
                changed();
            }
            // Switches diagWire between logging bytes and only counting them.
            public void binary(boolean on) { inBinary = on; }
        };

        // "1.0" is sent if the version lookup fails.
        String version = "1.0";
        try { version = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName; }
        catch (Exception ignored) { }

        // The wire is wrapped only when the session started with the diagnostic log on.
        B2fClient.Wire wiretap = diagNow ? diagWire(wire) : wire;
        // The password is read at each session and is empty when none is saved.
        B2fClient client = new B2fClient(wiretap, mailbox, radio.callsign(), gatewayTarget,
                grid(), version, prefs.getString("password", ""), timeout);
        // Blocks until the exchange ends or throws; an exception skips the result lines and the
        // notification below.
        client.run();
        // Both the English and localized results carry the client's sent and received counts.
        lastResult = Txt.en(R.string.modes_winlink_done, client.sent(), client.received());
        lastShown = Txt.s(R.string.modes_winlink_done, client.sent(), client.received());
        // Notify only when new mail arrived.
        if (received[0] > 0)
            radio.notifyUser("Winlink", Txt.p(R.plurals.modes_winlink_new_mail,
                    received[0], received[0]));
    }

    private B2fClient.Wire socketWire(InputStream in, OutputStream out) {
        return new B2fClient.Wire() {
            public int read(long timeoutMs) throws IOException {
                // The deadline covers the whole call, not a single socket timeout.
                long deadline = System.currentTimeMillis() + timeoutMs;
                while (!cancelled) {
                    try {
                        // Each read blocks for at most the 1 s socket timeout; the loop retries
                        // until the deadline, so read(30000) makes about 30 attempts.
                        int b = in.read();
                        // End of stream becomes an IOException, so callers never see -1.
                        if (b < 0) throw new IOException("the CMS closed the connection");
                        return b;
                    } catch (SocketTimeoutException e) {
                        if (System.currentTimeMillis() > deadline) throw e;
                    }
                }
                // Reached when cancelled is set, either before the first attempt or between
                // timeouts.
                throw new IOException("stopped");
            }
            public void write(byte[] data) throws IOException {
                // Writes are refused once cancelled, so a session cannot send after cancel().
                if (cancelled) throw new IOException("stopped");
                out.write(data);
                // Flushed each time so every protocol line goes out at once.
                out.flush();
            }
        };
    }

    private void setState(String s) { state = s; changed(); }

    /**
     * Synchronized because the session thread, diagWire and the frame-log sink all append here.
     */
    private synchronized void note(String s) {
        if (diagNow)
            log.append(String.format(Locale.US, "+%7.3f ",
                    (System.currentTimeMillis() - t0) / 1000.0));
        log.append(s).append('\n');
        // A diagnostic session keeps a deeper log; past the cap the log is
        // cut to its newest three quarters of the cap.
        int cap = diagNow ? 600_000 : 40_000;
        // Example: with the 40,000 cap, a log of 40,010 chars loses its first 10,010, leaving
        // 30,000; the cut may fall in the middle of a line.
        if (log.length() > cap) log.delete(0, log.length() - cap * 3 / 4);
        // The listener runs while the log lock is held.
        changed();
    }

    /**
     * Reads the field once, so it works with setListener() running on another thread.
     */
    private void changed() { Listener l = listener; if (l != null) l.changed(); }
}
