/*
 * Runs one AX.25 connected-mode link: it builds and parses address, control and I-frames, keeps
 * modulo-8 send and receive sequence numbers, and drives retries, delayed acks and idle polls from
 * timers. Callers drive it from outside with connect, disconnect, sendText/sendBytes, receive for
 * each heard frame, and tick on a regular schedule. Outgoing I-frames pass from the queue into the
 * unacked window through pump, and leave unacked through ackUpTo when the peer's N(R) covers them.
 * Every public method synchronizes on the session, so Link callbacks run while that lock is held.
 * All timers are absolute times where 0 means disarmed.
 */
package com.zalbemex.radio.pkt;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Msg;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** AX.25 connected-mode link: one link, modulo-8, RR/REJ flow control. */
public final class Ax25Session {

    /** Host side of the session: carries frames out and takes state lines and payload in. */
    public interface Link {
        /** Transmit these frames back-to-back. */
        void send(List<byte[]> frames);
        /** Human-readable link state for the caller's screen. */
        void state(String text);
        /** Link-state line as a localizable message; the default resolves to English. */
        default void state(com.zalbemex.radio.i18n.Msg msg) { state(msg.english()); }
        /** Payload for the terminal screen, as text. */
        void received(String text);
        /** The payload as received, byte-for-byte (I-frame info fields), for hosts that
         * carry binary data and must not feed it through the text decoder. */
        default void receivedBytes(byte[] bytes) {}
        /** Whether the channel is quiet right now; a pending delayed ack goes out as soon as
         * this is true instead of waiting for T2. Hosts that cannot tell report false. */
        default boolean settled(long now) { return false; }
    }

    /** Link-use tally: polls sent, polls answered, how many of those needed a retry after T1,
     * and the I-frames actually received. */
    public static final class Counts {
        /**
         * Read-only snapshot fields; a fresh Counts is built on every counts() call, so later
         * traffic does not change an instance already handed out.
         */
        public final int pollsSent, pollsAnswered, pollsRepeated, iFrames;
        Counts(int sent, int answered, int repeated, int iFrames) {
            this.pollsSent = sent; this.pollsAnswered = answered;
            this.pollsRepeated = repeated; this.iFrames = iFrames;
        }
        /** True when answered polls needed a repeat more often than not. */
        public boolean heardWeakly() {
            // Example: 3 answered polls with 2 of them repeated gives 4 > 3, so true; with no
            // answered poll at all the result is always false.
            return pollsAnswered > 0 && pollsRepeated * 2 > pollsAnswered;
        }
        @Override
        public String toString() {
            return "polls sent " + pollsSent + ", answered " + pollsAnswered
                + " (" + pollsRepeated + " after a repeat), I frames received "
                + iFrames;
        }
    }

    /** How the peer has behaved since a given time (see {@link #quietSince}).
     * NO_ANSWER: no poll answered since then. SILENT: a poll was answered but no I-frame
     * ever came. STALLED: a poll was answered and I-frames had come before. */
    public enum Quiet { NO_ANSWER, SILENT, STALLED }

    /**
     * CONNECTING and DISCONNECTING each have one SABM or DISC outstanding under T1; only CONNECTED
     * moves I-frames.
     */
    public enum State { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING }

    // modulo-8 window, retry limit and payload size per I-frame
    public static final int WINDOW = 4, N2 = 6, PACLEN = 128;
    /** Retry timer (T1) and delayed-ack timer (T2). */
    public static final long T1_MS = 15000L, T2_MS = 3000L;
    /** Time since the link completed before {@link #silentPeer} may report the peer. */
    public static final long SILENT_MS = 90_000L;
    /** Polls that must have been answered, with no I-frame received, before
     * {@link #silentPeer} may report the peer. */
    public static final int  SILENT_POLLS = 2;
    /** Idle time on a connected link before a channel-tracking poll. */
    public static final long T3_MS = 180_000L;
    /** Same timer while data from the peer is awaited (see {@link #expectData}). */
    public static final long T3_WAITING_MS = 20_000L;

    /**
     * Unnumbered control values with the P/F bit clear; received control bytes are matched after
     * masking off PF, and outgoing ones OR it in when needed.
     */
    private static final int SABM = 0x2F, UA = 0x63, DM = 0x0F, DISC = 0x43, FRMR = 0x87;
    /**
     * Supervisory values are matched against the low four bits of the control byte, so N(R) and
     * P/F do not affect the match.
     */
    private static final int RR = 0x01, REJ = 0x09, RNR = 0x05, UI = 0x03, PF = 0x10;

    private final String myCall;
    private final int mySsid;
    private final Link link;

    /**
     * Peer call without SSID, and the digipeater path in transmit order as "CALL" or "CALL-N"
     * strings; for a link the peer opened, this is the heard path reversed.
     */
    private String peer = "", via[] = {};
    private State state = State.DISCONNECTED;
    private int peerSsid;
    private int iFramesIn;
    /**
     * Only checked while DISCONNECTED: without it an incoming SABM is answered with DM.
     */
    private boolean acceptIncoming;

    /**
     * nextRecv is the N(S) expected next, lastAcked the sequence number of unacked[0], nextSend
     * the N(S) for the next new frame, and tries counts transmissions in the current T1 cycle,
     * starting at 1.
     */
    private int nextRecv, lastAcked, nextSend, tries;
    /**
     * queue holds PACLEN-sized chunks not yet sent; unacked holds sent chunks in sequence order,
     * so unacked.get(i) carries N(S) lastAcked + i mod 8.
     */
    private final List<byte[]> queue = new ArrayList<>(), unacked = new ArrayList<>();
    /**
     * t3From is when the idle period started, t2At when a delayed RR is due, and t1At when the
     * retry timer expires.
     */
    private long t3From, t2At, t1At;
    /**
     * awaiting shortens the idle poll interval, polling marks an RR command with P=1 still
     * unanswered, and rejSent limits REJ to one per sequence gap.
     */
    private boolean awaiting, polling, rejSent;

    public Ax25Session(String myCall, int mySsid, Link link) {
        this.myCall = myCall.toUpperCase(Locale.US);
        this.mySsid = mySsid;
        this.link = link;
    }

    /** The numbers a slow-link warning keys on. */
    public synchronized Counts counts() {
        // iFramesIn counts only in-sequence I-frames, so duplicates and out-of-order frames are
        // left out.
        return new Counts(pollsSent, pollsAnswered, pollsRepeated, iFramesIn);
    }

    /** True when a poll is outstanding and unanswered right now. */
    public synchronized boolean pollPending() { return state == State.CONNECTED && polling; }

    /** True once the link answers polls but carries nothing. See {@link #SILENT_MS} and
     * {@link #SILENT_POLLS} for what has to happen before it does. */
    public synchronized boolean silentPeer(long now) {
        // connectedAt is set only when our own SABM is answered with UA, so a link the peer opened
        // never reports here.
        if (state != State.CONNECTED || iFramesIn != 0 || pollsAnswered < SILENT_POLLS) return false;
        // Measured from when the link completed.
        if (connectedAt <= 0 || now - connectedAt < SILENT_MS) return false;
        // While a poll is outstanding, allow it one T1 to be answered first.
        return !polling || now - connectedAt >= SILENT_MS + T1_MS;
    }

    /** How the peer has behaved since {@code now}. */
    public synchronized Quiet quietSince(long now) {
        // Only a poll answer at or after now gives SILENT or STALLED; no answer yet, or an answer
        // before now, gives NO_ANSWER.
        if (answeredAt == 0 || answeredAt < now) return Quiet.NO_ANSWER;
        return iFramesIn == 0 ? Quiet.SILENT : Quiet.STALLED;
    }

    private int pollsSent, pollsAnswered, pollsRepeated;
    // When the last poll was answered, and when the link completed as the caller.
    private long answeredAt, connectedAt;

    public synchronized State state() { return state; }
    /** "CALL-SSID" of the far side. */
    public synchronized String peer() { return peer + (peerSsid != 0 ? "-" + peerSsid : ""); }
    /** While disconnected, accept an incoming SABM (we are the server). */
    public synchronized void setAcceptIncoming(boolean allow) { acceptIncoming = allow; }

    /** Frames queued + sent-but-unacked. */
    public synchronized int pending() { return queue.size() + unacked.size(); }

    /** Note that data from the peer is awaited; the idle poll then uses {@link #T3_WAITING_MS}. */
    public synchronized void expectData() {
        // Ignored unless connected; reset clears the flag, and so does the next in-sequence
        // I-frame.
        if (state == State.CONNECTED) awaiting = true;
    }

    /** Connect to CALL-SSID, optionally via digipeaters. */
    public synchronized void connect(String target, String[] digis, long now) {
        // A connect while any link is already up or in progress is ignored, not queued.
        if (state != State.DISCONNECTED) return;
        target = target.trim().toUpperCase(Locale.US);
        int dash = target.indexOf('-');
        peer = dash > 0 ? target.substring(0, dash) : target;
        // Integer.parseInt throws NumberFormatException on a non-numeric SSID; the mask keeps four
        // bits, so "CALL-17" becomes SSID 1.
        peerSsid = dash > 0 ? Integer.parseInt(target.substring(dash + 1)) & 0x0F : 0;
        via = digis != null ? digis : new String[0];
        // reset clears sequence numbers, queues, timers and flags left from any earlier link, and
        // must run before the SABM is built.
        reset();
        state = State.CONNECTING;
        // tries starts at 1 because the SABM sent just below is the first transmission; the poll
        // tallies restart only here, not in reset.
        tries = 1; iFramesIn = 0; pollsSent = pollsRepeated = pollsAnswered = 0; answeredAt = connectedAt = 0;
        send(uFrame(SABM | PF, true));
        t1At = now + T1_MS;
        link.state(Msg.of(R.string.packet_ax25_connecting, peer()));
    }

    /** Graceful disconnect. */
    public synchronized void disconnect(long now) {
        if (state == State.DISCONNECTED || state == State.DISCONNECTING) return;
        // A connect still in progress is dropped at once with no DISC, and its pending SABM
        // retries end because reset clears T1.
        if (state == State.CONNECTING) { state = State.DISCONNECTED; reset();
            link.state(Msg.of(R.string.packet_ax25_disconnected_cancelled)); return; }
        state = State.DISCONNECTING;
        tries = 1;
        // Unsent data is discarded, but frames already in unacked stay until the DISC is answered
        // or times out.
        queue.clear();
        send(uFrame(DISC | PF, true));
        t1At = now + T1_MS;
        link.state(Msg.of(R.string.packet_ax25_disconnecting));
    }

    /** Queue text for the connected peer (newlines go out as "\r"). */
    public synchronized void sendText(String text, long now) {
        if (state != State.CONNECTED) return;
        // CR is the line end on the link; characters outside Latin-1 become the encoder's
        // replacement byte. Example: 300 bytes queue as chunks of 128, 128 and 44.
        byte[] bytes = text.replace("\n", "\r").getBytes(StandardCharsets.ISO_8859_1);
        for (int at = 0; at < bytes.length; at += PACLEN)
            queue.add(Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + PACLEN)));
        // pump sends only what fits in the window; the rest waits until acks free slots.
        pump(now);
    }

    /** Queue raw bytes for the peer as-is — no newline translation, no charset encode. */
    public synchronized void sendBytes(byte[] bytes, long now) {
        // An empty array is ignored, so no empty I-frame is queued.
        if (state != State.CONNECTED || bytes.length == 0) return;
        for (int at = 0; at < bytes.length; at += PACLEN)
            queue.add(Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + PACLEN)));
        pump(now);
    }

    /** Timer duties: delayed acks, idle polls and retries. The host calls this periodically. */
    public synchronized void tick(long now) {
        // T2: deferred acknowledgement, sent when it comes due or the channel is quiet.
        if (t2At != 0 && (now >= t2At || link.settled(now))) {
            t2At = 0;
            if (state == State.CONNECTED) send(sFrame(RR, false, false));   // response: no P bit
        }
        // Also disarms timers left set by paths that switched to DISCONNECTED without calling
        // reset.
        if (state == State.DISCONNECTED) { t3From = t2At = t1At = 0; return; }

        // Idle link: after T3 (shorter while data is awaited) poll the peer.
        if (state == State.CONNECTED && t1At == 0) {
            if (t3From == 0) t3From = now;
            else if (now - t3From >= (awaiting ? T3_WAITING_MS : T3_MS)) {
                t3From = 0;
                // tries = 1 counts this poll as the first transmission, so a later T1 retry makes
                // it 2 and counts toward pollsRepeated when answered.
                polling = true; tries = 1; pollsSent++;
                send(sFrame(RR, true, true));         // command: P=1
                // The poll carries our current N(R), so any pending delayed ack is covered.
                t2At = 0;
                t1At = now + T1_MS;
            }
            return;
        }
        if (t1At != 0 && now >= t1At) {
            // tries reaches 2..6 on retries, so a frame goes out at most N2 = 6 times; the expiry
            // that would make it 7 ends the link.
            if ((tries = Math.max(tries, 1) + 1) <= N2) {
                switch (state) {
                    case CONNECTING:    send(uFrame(SABM | PF, true)); break;
                    case DISCONNECTING: send(uFrame(DISC | PF, true)); break;
                    default: {                                   // retransmit the unacked window, P=1 on last
                        if (unacked.isEmpty()) {
                            // T1 is left armed when nothing is unacked and no poll is pending; it
                            // is cleared here and the idle path takes over on the next tick.
                            if (!polling) { t1At = 0; return; }  // spurious T1: nothing in flight
                            pollsSent++;
                            send(sFrame(RR, true, true));        // repeat the poll
                            t2At = 0;
                            break;
                        }
                        List<byte[]> burst = new ArrayList<>();
                        for (int i = 0; i < unacked.size(); i++)
                            burst.add(iFrame(lastAcked + i & 7, unacked.get(i),
                                    i == unacked.size() - 1));
                        link.send(burst);
                        t2At = 0;              // the retry carries our N(R); no separate delayed ack
                    }
                }
                t1At = now + T1_MS;
            } else {
                // Giving up resets the link; the message says whether a connect went unanswered or
                // an established link was lost after N2 tries.
                State was = state;
                state = State.DISCONNECTED;
                reset();
                link.state(was == State.CONNECTING
                        ? Msg.of(R.string.packet_ax25_disconnected_no_answer, peer())
                        : Msg.of(R.string.packet_ax25_disconnected_link_lost, N2));
            }
        }
    }

    /** Handle one received frame. @return true if it addressed our callsign and was handled. */
    public synchronized boolean receive(byte[] frame, long now) {
        // Fifteen bytes is the smallest frame with two 7-byte addresses and a control byte, so the
        // fixed offsets below stay in range.
        if (frame == null || frame.length < 15) return false;   // short-frame guard before any addr() parsing
        String dst = addr(frame, 0);
        // The SSID sits in bits 1-4 of the seventh address byte; the mask also discards sign
        // extension from the byte.
        int dssid = frame[6] >> 1 & 0x0F;
        if (!dst.equals(myCall) || dssid != mySsid) return false;

        String src = addr(frame, 7);
        int ssid = frame[13] >> 1 & 0x0F;
        List<String> heardVia = new ArrayList<>();
        // Bit 0 of an SSID byte marks the last address; the loop walks 7-byte digipeater entries
        // until it finds that bit or runs out of bytes.
        boolean last = (frame[13] & 1) != 0;
        int p = 14;
        while (!last && p + 7 <= frame.length) {
            heardVia.add(addr(frame, p) + (((frame[p + 6] >> 1 & 0x0F) != 0)
                    ? "-" + (frame[p + 6] >> 1 & 0x0F) : ""));
            last = (frame[p + 6] & 1) != 0;
            p += 7;
        }
        // Returns false even though the frame is addressed to us, because there is no control byte
        // to act on.
        if (p >= frame.length) return false;          // no control byte: truncated
        // AX.25 v2 marks a command with the C bit set in the destination SSID and clear in the
        // source SSID; the reverse is a response.
        boolean command = (frame[6] & 0x80) != 0 && (frame[13] & 0x80) == 0;
        int c = frame[p] & 0xFF;
        boolean pb = (c & PF) != 0;
        // Only the call and SSID are compared; the digipeater path plays no part in deciding
        // whether a frame belongs to this link.
        boolean fromPeer = src.equals(peer) && ssid == peerSsid;

        // Low two bits 11 mark an unnumbered frame; 0 in bit 0 is an I-frame, and 01 is
        // supervisory.
        if ((c & 0x03) == 0x03) {                     // unnumbered
            switch (c & ~PF) {
                // UI frames pass back to the caller as unhandled, so the host can treat them as
                // unconnected traffic.
                case UI: return false;                // unproto, not ours
                case SABM:                            // server side: a peer is calling us
                    if (state == State.DISCONNECTED && !acceptIncoming) {
                        // reply answers the caller, not the current peer, with a path built from
                        // the reversed heard path, and echoes the P bit as F.
                        reply(src, ssid, heardVia, uFrame(DM | (pb ? PF : 0), false));
                        return true;                  // declined
                    }
                    // While busy with one peer, a SABM from any other station is refused with DM.
                    if (state != State.DISCONNECTED && !fromPeer) {
                        reply(src, ssid, heardVia, uFrame(DM | (pb ? PF : 0), false));
                        return true;
                    }
                    peer = src; peerSsid = ssid; via = reverse(heardVia);
                    // A SABM from the current peer while already connected restarts the link:
                    // sequence numbers and queued data are discarded.
                    boolean fresh = state != State.CONNECTED;   // false when the peer re-connects
                    reset();
                    state = State.CONNECTED;
                    send(uFrame(UA | (pb ? PF : 0), false));
                    link.state(fresh ? Msg.of(R.string.packet_ax25_connected_they_called, peer())
                             : Msg.of(R.string.packet_ax25_connected, peer()));
                    return true;
                case UA:
                    // UA, DM, DISC and FRMR from stations other than the peer are taken as handled
                    // and have no effect.
                    if (!fromPeer) return true;
                    if (state == State.CONNECTING) {
                        state = State.CONNECTED; t1At = 0; tries = 0;
                        // Sets the shorter T3_WAITING_MS for the first idle poll after connecting.
                        awaiting = true;   // the peer usually speaks first after a connect
                        connectedAt = now;
                        link.state(Msg.of(R.string.packet_ax25_connected, peer()));
                        // Data queued before UA is not kept (connect and sendText both prevent
                        // it), so this normally finds the queue empty.
                        pump(now);
                    } else if (state == State.DISCONNECTING) {
                        state = State.DISCONNECTED; reset();
                        link.state(Msg.of(R.string.packet_ax25_disconnected));
                    }
                    return true;
                case DM:
                    if (!fromPeer) return true;
                    if (state != State.DISCONNECTED) {
                        boolean wasConnecting = state == State.CONNECTING;
                        state = State.DISCONNECTED; reset();
                        link.state(wasConnecting ? Msg.of(R.string.packet_ax25_disconnected_busy, peer())
                                   : Msg.of(R.string.packet_ax25_disconnected));
                    }
                    return true;
                case DISC:
                    if (!fromPeer) return true;
                    // DISC is acknowledged with UA even when already disconnected, so the peer's
                    // retries can end.
                    send(uFrame(UA | (pb ? PF : 0), false));
                    if (state != State.DISCONNECTED) {
                        state = State.DISCONNECTED; reset();
                        link.state(Msg.of(R.string.packet_ax25_disconnected_by, peer()));
                    }
                    return true;
                case FRMR:
                    if (!fromPeer) return true;
                    state = State.DISCONNECTED; reset();
                    link.state(Msg.of(R.string.packet_ax25_disconnected_frmr));
                    return true;
                default: return true;
            }
        }

        if (!fromPeer || state != State.CONNECTED) {
            if (state == State.DISCONNECTED && command)   // a command while not connected: answer DM
                reply(src, ssid, heardVia, uFrame(DM | (pb ? PF : 0), false));
            return true;
        }

        // A frame from the peer means the peer is alive — idle timer restarts.
        t3From = 0;
        // Each frame heard from the peer pushes the pending ack a full T2 later, so several
        // arrivals can share one RR.
        if (t2At != 0) t2At = now + T2_MS;   // push a pending delayed ack back
        if (polling) {                        // answered our poll
            polling = false;
            pollsAnswered++;
            answeredAt = now;
            // Any peer frame, not only the F response, counts as the poll's answer.
            if (tries > 1) pollsRepeated++;   // it took a retry. See Counts.
            tries = 0;
            // T1 keeps running if I-frames are still unacked, since it also guards them.
            if (unacked.isEmpty()) t1At = 0;
        }

        // N(R) is in bits 5-7 and N(S) in bits 1-3; example control 0x6A gives N(R) 3 and N(S) 5.
        int nr = c >> 5 & 7;
        if ((c & 1) == 0) {                           // I frame
            int ns = c >> 1 & 7;
            ackUpTo(nr, now);
            if (ns == nextRecv) {
                // Receive sequence wraps mod 8: 7 is followed by 0.
                nextRecv = nextRecv + 1 & 7;
                rejSent = false;
                awaiting = false;                     // the thing awaited has arrived
                iFramesIn++;
                // Info field: everything after the control byte and the PID byte.
                int from = p + 1, to = Math.max(0, frame.length - from - 1);
                byte[] payloadBytes = new byte[to];
                // The raw bytes go to receivedBytes before the text form is sent to received, and
                // CR or CRLF is turned into "\n" for the text form.
                System.arraycopy(frame, from + 1, payloadBytes, 0, to);
                link.receivedBytes(payloadBytes);
                String text = new String(payloadBytes, StandardCharsets.ISO_8859_1)
                    .replace("\r\n", "\n").replace('\r', '\n');
                link.received(text);
                // A P=1 I-frame is answered at once with F=1; otherwise the ack waits for T2 or a
                // quiet channel.
                if (pb) sendAck(RR, true); else t2At = now + T2_MS;
            } else if (behind(ns)) {                  // duplicate: re-ack our position
                if (pb) sendAck(RR, true); else t2At = now + T2_MS;
            } else if (!rejSent) {                    // gap: ask for a resend — once per gap
                rejSent = true;
                // REJ carries our N(R), so the peer resends from the first missing frame; later
                // out-of-order frames send no further REJ until the gap closes.
                sendAck(REJ, pb);
            } else if (pb)
                sendAck(RR, true);                    // answer a poll even mid-gap (status only)
            // The N(R) in the I-frame may have freed slots, so queued data can go out now.
            pump(now);                                // ack may have opened the window
        } else {
            switch (c & 15) {
                case RR:  ackUpTo(nr, now); break;
                // REJ first drops frames the peer acknowledged, then resends the rest of the
                // window from the new lastAcked.
                case REJ: ackUpTo(nr, now); resendFrom(now); break;
                // RNR is treated like RR here: its N(R) is applied and sending continues.
                case RNR: ackUpTo(nr, now); break;
                default:  ackUpTo(nr, now); break;
            }
            // Only a P=1 command needs an answer; a response with F=1 answers our poll and was
            // counted above.
            if (command && pb) sendAck(RR, true);     // poll → F response
            pump(now);
        }
        return true;
    }

    /** Is seq within nextRecv-4..nextRecv-1 (mod 8), i.e. an old duplicate vs. a forward gap? */
    private boolean behind(int seq) {
        // Example: nextRecv 0 and seq 6 gives (0 - 6) & 7 = 2, so it is behind.
        int delta = nextRecv - seq & 7;
        return delta >= 1 && delta <= 4;
    }

    private void reset() {
        // Poll counters, iFramesIn and connectedAt are left as they are; only connect clears them.
        nextRecv = lastAcked = nextSend = tries = 0;
        queue.clear();
        unacked.clear();
        t3From = t2At = t1At = 0;
        awaiting = polling = rejSent = false;
    }

    private void ackUpTo(int nr, long now) {
        // Mod-8 distance from the oldest unacked frame; example: lastAcked 6, N(R) 1 gives 3
        // frames freed if at least three are in flight.
        int freed = nr - lastAcked & 7;
        // An N(R) pointing beyond the frames in flight changes nothing.
        if (freed > unacked.size()) return;           // ignore an invalid N(R)
        for (int i = 0; i < freed; i++) unacked.remove(0);
        lastAcked = nr;
        // An ack that frees frames restarts T1 for the rest, or stops it when none are left; tries
        // restarts so retries count from the new oldest frame.
        if (freed > 0) { tries = 0; t1At = unacked.isEmpty() ? 0 : now + T1_MS; }
    }

    private void resendFrom(long now) {
        if (unacked.isEmpty()) return;
        List<byte[]> burst = new ArrayList<>();
        for (int i = 0; i < unacked.size(); i++)
            burst.add(iFrame(lastAcked + i & 7, unacked.get(i), false));
        link.send(burst);
        // The burst goes out with no P bit; T1 runs again from now.
        t1At = now + T1_MS;
        t2At = 0;                        // the burst carries our N(R); no separate ack owed
    }

    private void pump(long now) {
        if (state != State.CONNECTED || queue.isEmpty()) return;
        List<byte[]> burst = new ArrayList<>();
        // At most WINDOW frames are in flight, keeping N(S) well inside modulo 8; example: six
        // queued chunks with none unacked sends four now and two after acks.
        while (!queue.isEmpty() && unacked.size() < WINDOW) {
            byte[] pkt = queue.remove(0);
            unacked.add(pkt);
            burst.add(iFrame(nextSend, pkt, false));
            nextSend = nextSend + 1 & 7;
        }
        if (burst.isEmpty()) return;
        link.send(burst);
        t2At = 0;                        // the tail frame's N(R) acks everything at once
        // An already running T1 is kept, so it times the oldest frame in flight, not the newest.
        if (t1At == 0) t1At = now + T1_MS;
    }

    private byte[] iFrame(int ns, byte[] payload, boolean poll) {
        byte[] hdr = header(peer, peerSsid, via, true);
        byte[] out = new byte[hdr.length + 2 + payload.length];
        System.arraycopy(hdr, 0, out, 0, hdr.length);
        // Control byte: N(R) in bits 5-7, P in bit 4, N(S) in bits 1-3, bit 0 zero; example
        // nextRecv 3, ns 5, no poll gives 0x6A.
        out[hdr.length] = (byte) (nextRecv << 5 | (poll ? PF : 0) | ns << 1);
        out[hdr.length + 1] = (byte) 0xF0;            // PID: no layer 3
        System.arraycopy(payload, 0, out, hdr.length + 2, payload.length);
        return out;
    }

    private byte[] sFrame(int supNibble, boolean command, boolean poll) {
        return appendControl(header(peer, peerSsid, via, command),
                nextRecv << 5 | (poll ? PF : 0) | supNibble);
    }

    private byte[] uFrame(int control, boolean command) {
        return appendControl(header(peer, peerSsid, via, command), control);
    }

    private static byte[] appendControl(byte[] hdr, int control) {
        byte[] out = new byte[hdr.length + 1];
        System.arraycopy(hdr, 0, out, 0, hdr.length);
        out[hdr.length] = (byte) control;
        return out;
    }

    private void send(byte[] frame) {
        List<byte[]> one = new ArrayList<>();
        one.add(frame);
        link.send(one);
    }

    /**
     * Any explicit ack carries the current N(R), so it clears the pending delayed ack.
     */
    private void sendAck(int supNibble, boolean poll) {
        t2At = 0;
        send(sFrame(supNibble, false, poll));
    }

    private void reply(String toCall, int toSsid, List<String> viaUs, byte[] unnumbered) {
        byte[] hdr = header(toCall, toSsid, reverse(viaUs), false);
        byte[] out = new byte[hdr.length + 1];
        System.arraycopy(hdr, 0, out, 0, hdr.length);
        // Only the control byte of the given frame is used; its address field is built for the
        // session's peer, so a new header for the caller replaces it.
        out[hdr.length] = unnumbered[unnumbered.length - 1];
        send(out);
    }

    private static String[] reverse(List<String> path) {
        String[] out = new String[path.size()];
        // A path heard in order A, B comes back as B, A.
        for (int i = 0; i < out.length; i++) out[i] = path.get(path.size() - 1 - i);
        return out;
    }

    /** Address field: dst, src, then digipeaters in order, with the end-of-address bit. */
    private byte[] header(String toCall, int toSsid, String[] via, boolean command) {
        java.io.ByteArrayOutputStream addrs = new java.io.ByteArrayOutputStream();
        String[] paths = via;
        addr(addrs, toCall, toSsid, command, false);
        // The source's C bit is the inverse of the destination's, which marks command or response,
        // and it carries the end-of-address bit when there are no digipeaters.
        addr(addrs, myCall, mySsid, !command, paths.length == 0);
        for (int i = 0; i < paths.length; i++) {
            String digi = paths[i];
            int d = digi.indexOf('-');
            // Digipeater SSIDs are parsed without a mask here but cut to four bits when written; a
            // non-numeric SSID throws NumberFormatException.
            addr(addrs, d > 0 ? digi.substring(0, d) : digi,
                 d > 0 ? Integer.parseInt(digi.substring(d + 1)) : 0, false, i == paths.length - 1);
        }
        return addrs.toByteArray();
    }

    private static void addr(java.io.ByteArrayOutputStream out, String call, int ssid,
                             boolean c, boolean last) {
        // Callsigns are space-padded or truncated to exactly six characters.
        String padded = (call.toUpperCase(Locale.US) + "      ").substring(0, 6);
        // Each character goes out shifted left one bit, leaving bit 0 clear because only the SSID
        // byte carries the end-of-address flag.
        for (int i = 0; i < 6; i++) out.write(padded.charAt(i) << 1 & 0xFE);
        // 0x60 sets the two reserved SSID-byte bits; C goes in bit 7, the SSID in bits 1-4 and the
        // end-of-address flag in bit 0.
        out.write(0x60 | (c ? 0x80 : 0) | (ssid & 0x0F) << 1 | (last ? 1 : 0));
    }

    static String addr(byte[] f, int at) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            // Undoes the one-bit shift; spaces are dropped wherever they appear, so a padded call
            // comes back without them.
            char ch = (char) ((f[at + i] & 0xFF) >> 1);
            if (ch != ' ') sb.append(ch);
        }
        return sb.toString();
    }

    /** Human-readable one-liner for a raw frame. */
    public static String describe(byte[] f) {
        // Never throws on short input: null reads as 0 bytes.
        if (f == null || f.length < 15) return "short frame (" + (f != null ? f.length : 0) + " B)";
        String dst = addr(f, 0) + ssid(f[6]), src = addr(f, 7) + ssid(f[13]);
        int p = 14;
        boolean last = (f[13] & 1) != 0;
        StringBuilder via = new StringBuilder();
        while (!last && p + 7 <= f.length) {
            via.append(',').append(addr(f, p)).append(ssid(f[p + 6]));
            // A set bit 7 on a digipeater entry is the has-been-repeated flag, shown as '*'.
            if ((f[p + 6] & 0x80) != 0) via.append('*');
            last = (f[p + 6] & 1) != 0;
            p += 7;
        }
        if (p >= f.length) return src + ">" + dst + via + " (no control byte)";
        int c = f[p] & 0xFF;
        boolean pb = (c & PF) != 0, command = (f[6] & 0x80) != 0 && (f[13] & 0x80) == 0;
        String body;
        // The byte count leaves out the control and PID bytes, and a frame too short for them
        // shows 0.
        if ((c & 1) == 0) body = "I ns=" + (c >> 1 & 7) + " nr=" + (c >> 5 & 7)
                + (pb ? " P" : "") + " " + Math.max(0, f.length - p - 2) + " B";
        else if ((c & 0x03) == 0x01) {
            int sup = c & 15;
            // The P/F bit reads P on a command and F on a response, judged by the same C-bit rule
            // that receive uses.
            body = (sup == RR ? "RR" : sup == RNR ? "RNR" : sup == REJ ? "REJ" : "S?")
                    + " nr=" + (c >> 5 & 7) + (pb ? (command ? " P" : " F") : "");
        } else {
            String what;
            switch (c & ~PF) {
                case SABM: what = "SABM"; break;
                case UA:   what = "UA"; break;
                case DISC: what = "DISC"; break;
                case DM:   what = "DM"; break;
                case FRMR: what = "FRMR"; break;
                case UI:   what = "UI"; break;
                // Unknown unnumbered controls are shown as hex with the P/F bit masked off.
                default:   what = String.format(Locale.US, "U 0x%02X", c & ~PF);
            }
            body = what + (pb ? (command ? " P" : " F") : "");
        }
        return src + ">" + dst + via + " " + body;
    }

    private static String ssid(byte b) {
        int s = b >> 1 & 0x0F;
        // SSID 0 is left out, matching how peer() prints calls.
        return s == 0 ? "" : "-" + s;
    }

    /** Does this raw AX.25 frame have the given callsign and SSID as its destination? */
    public static boolean addressedTo(byte[] f, String call, int ssid) {
        if (f == null || f.length < 15) return false;
        call = call.toUpperCase(Locale.US);
        // The callsign is upper-cased to match the decoded address, and the SSID must match
        // exactly; the digipeater path is not looked at.
        return addr(f, 0).equals(call) && (f[6] >> 1 & 0x0F) == ssid;
    }
}
