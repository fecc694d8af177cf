/*
 * Runs a two-station range test between a base and a rover. start() checks the partner and
 * transport, resets every counter, opens a coverage session and starts a daemon worker loop that
 * samples RSSI about once a second. For the rover, that loop decides when to send a numbered
 * beacon and closes each exchange on a matching reply or on timeout. Inbound traffic arrives
 * through onFrame (packet frames from the engine's range tap) or onSms (DMR text). The rover parks
 * a matching reply for the loop, while the base starts one thread per beacon to send its levels
 * back. Both roles read the shared RSSI samples by time window.
 */
package com.zalbemex;

import android.location.Location;
import android.util.Log;

import com.zalbemex.radio.coverage.CoverageStore;
import com.zalbemex.radio.coverage.RangeLogic;
import com.zalbemex.radio.i18n.Msg;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.pkt.APRSPacketDecoder;
import com.zalbemex.radio.pkt.Ax25;
import com.zalbemex.radio.pkt.RangeFrame;
import com.zalbemex.radio.repeaters.GeoUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Range testing between two stations.
 *
 * One station is the <strong>Base</strong>, the other the <strong>Rover</strong>. The rover
 * sends numbered beacons carrying its position; the base answers each one with the level it
 * heard the beacon at, its noise floor and its own position. The rover measures the level of
 * the answer itself, so every exchange yields an uplink and a downlink reading, and each
 * point is stored in the coverage database.
 *
 * <p>Over DMR the exchange runs as text messages to the partner's radio ID; otherwise it runs
 * as packet frames through the {@link PacketEngine}.
 */
public final class RangeStation {
    /** Capabilities supplied by the owner of the radio. */
    public interface Host {
        CoverageStore store();
        PacketEngine packet();
        boolean ready();                    // a radio engine is addressable
        boolean digital();                  // DMR transport: partner is a radio ID
        void sendDmrText(int id, String text);
        boolean receiving();                // the radio is currently receiving
        boolean hasRssi();                  // a live RSSI source exists for this radio
        /**
         * Time of the latest RSSI sample; run() compares it against System.currentTimeMillis(), so
         * it must be on the same wall clock.
         */
        long rssiAt();
        int rssiDbm();
        void pollRssi();                    // request one RSSI sample
        void locationUpdates(boolean on);   // turn location updates on or off
        android.location.Location location();
        /**
         * User-facing notices such as failed sends or a finished calibration.
         */
        void event(Msg m);
        /**
         * Called after every change to the values the live view reads.
         */
        void changed();
    }

    public enum Role { BASE, ROVER }

    /** One entry of the live log. */
    public static final class LogLine {
        public long ts;
        public int seq;
        public int up = CoverageStore.NO_DBM;       // level the base heard the beacon at, -999 unknown
        public int down = CoverageStore.NO_DBM;     // level the rover heard the reply at, -999 unknown
        public int nf = CoverageStore.NO_DBM;       // base's noise floor, -999 unknown
        public double distM = -1;   // base↔rover distance, −1 unknown
        public int outcome;         // 0 miss, 1 carrier only, 2 reply
    }

    static final long ANSWER_GAP_MS = 1_000;
    private static final long BEACON_TIMEOUT_MS = 9_000;   // reply deadline after a beacon leaves

    private final Host host;

    /**
     * Volatile because the worker loop, the per-beacon answer threads and the inbound callbacks
     * all read it without a lock.
     */
    private volatile boolean running;
    private volatile Role role = Role.ROVER;
    private volatile String partner = "";
    /**
     * Only replaced inside the synchronized start() and stop().
     */
    private Thread loop;

    // Continuous RSSI sampler fed by the worker loop.
    private final RangeLogic.Samples samples = new RangeLogic.Samples();

    // Rover exchange state.
    private volatile int seq;
    /**
     * Position the current beacon was sent from; used both for the movement gate and as the stored
     * point's position.
     */
    private volatile Location beaconAt;
    private volatile long lastBeaconAt;
    private volatile long waitUntil;   // reply deadline, 0 when not waiting
    private volatile long waitFrom;    // when the last beacon was sent
    /**
     * Written by onFrame/onSms on the receiving thread and consumed by roverStep, and only when
     * its seq equals the current seq.
     */
    private volatile RangeFrame.Reply reply;
    private volatile long replyAt;

    // Last completed exchange + running counters — the live view.
    private volatile int lastUp = CoverageStore.NO_DBM;
    private volatile int lastDown = CoverageStore.NO_DBM;
    private volatile int lastNf = CoverageStore.NO_DBM;
    /**
     * Stays -1 until an answered exchange carries the base's position.
     */
    private volatile double farthestM = -1;
    private volatile int beacons, replies, misses, carriers;
    private final List<LogLine> log = new ArrayList<>();

    // Measured-pair calibration: offset between the level the base reports and the level
    // the rover measures.
    private volatile double offsetDb = Double.NaN;
    private volatile boolean pairing;       // collecting pairs for the offset
    /**
     * Each entry is {level the base reported, level the rover measured}; guarded by the list's own
     * monitor.
     */
    private final List<int[]> pairs = new ArrayList<>();

    private volatile long sessionId;        // the DB row every point hangs from

    public RangeStation(Host host) { this.host = host; }

    public boolean running() { return running; }
    public Role role() { return role; }
    public String partner() { return partner; }
    public int beacons() { return beacons; }
    public int replies() { return replies; }
    public int misses() { return misses; }
    public int carriers() { return carriers; }
    public int lastUp() { return lastUp; }
    public int lastDown() { return lastDown; }
    public int lastNf() { return lastNf; }
    public double farthestM() { return farthestM; }
    public double offsetDb() { return offsetDb; }
    public boolean pairing() { return pairing; }
    public long sessionId() { return sessionId; }
    /**
     * False whenever waitUntil is 0, so it is true only between the reply timer being armed and
     * finishBeacon clearing it.
     */
    public boolean waiting() { return waitUntil > System.currentTimeMillis(); }
    /**
     * Returns a copy taken under the lock, so callers can iterate while addLog keeps inserting.
     */
    public synchronized List<LogLine> log() { return new ArrayList<>(log); }

    /** Trimmed, upper-case id with a "-0" SSID suffix removed. */
    static String normalize(String partner) {
        // Null becomes empty. For example " ab1cd-0 " becomes "AB1CD", while "AB1CD-7" is kept
        // unchanged.
        String p = partner == null ? "" : partner.trim().toUpperCase(Locale.US);
        return p.endsWith("-0") ? p.substring(0, p.length() - 2) : p;
    }

    /** @return null on success, an error message otherwise. */
    public synchronized String start(Role r, String partnerId) {
        // A running session is stopped first, so its thread and packet tap are released before any
        // state is reset.
        if (running) stop();
        String p = normalize(partnerId);
        if (p.isEmpty()) return Txt.s(R.string.range_err_partner);
        if (!host.ready()) return Txt.s(R.string.range_err_radio);
        boolean dmr = host.digital();
        // The DMR partner must be 1 to 8 digits, because sendBeacon parses it with
        // Integer.parseInt and onSms compares it with String.valueOf(fromId).
        if (dmr && !p.matches("\\d{1,8}")) return Txt.s(R.string.range_err_partner_dmr);
        if (!dmr) {
            // The packet transport needs a callsign to send under.
            PacketEngine pe = host.packet();
            if (pe == null || !pe.callsignSet()) return Txt.s(R.string.packet_err_callsign_aprs);
        }
        // A base without a fix still starts; it only warns, and its replies then carry no
        // position.
        if (r == Role.BASE && host.location() == null) {
            host.event(Msg.of(R.string.range_base_no_fix));
        }
        role = r;
        partner = p;
        carriers = 0;
        misses = 0;
        replies = 0;
        beacons = 0;
        lastDown = lastNf = lastUp = CoverageStore.NO_DBM;
        farthestM = -1;
        synchronized (this) { log.clear(); }
        // Starting number comes from wall-clock seconds, e.g. 1234567 s gives (567) × 10 = 5670;
        // the first beacon uses RangeFrame.wrap(5671).
        seq = (int) ((System.currentTimeMillis() / 1000) % 1000) * 10;
        lastBeaconAt = 0;
        waitUntil = 0;
        waitFrom = 0;
        reply = null;
        beaconAt = null;
        // Cleared so the base answers a beacon even if its seq equals the last one answered in a
        // previous session.
        lastAnswered = -1;
        offsetDb = Double.NaN;
        pairing = false;
        pairs.clear();
        samples.clear();
        // The session row is created before running is set, so every stored point has a valid sid.
        sessionId = host.store().newRangeSession(
            r == Role.BASE ? "base" : "rover", p, System.currentTimeMillis());
        running = true;
        // Packet transport: route received frames to this station.
        if (!dmr) {
            PacketEngine pe = host.packet();
            // The tap is installed after running is true, because onFrame drops everything while
            // not running.
            if (pe != null) pe.setRangeTap(this::onFrame);
        }
        if (r == Role.ROVER) host.locationUpdates(true);
        loop = new Thread(this::run, "range-" + r.name().toLowerCase(Locale.US));
        // Daemon so the worker never keeps the process alive on its own.
        loop.setDaemon(true);
        loop.start();
        host.changed();
        return null;
    }

    public synchronized void stop() {
        if (!running) return;
        // Cleared first so the loop exits at its next check and answer threads drop their pending
        // reply; counters and the log are kept for display.
        running = false;
        PacketEngine pe = host.packet();
        if (pe != null) pe.setRangeTap(null);
        // Turned off for either role, although only the rover turned updates on.
        host.locationUpdates(false);
        Thread t = loop;
        loop = null;
        // The interrupt wakes the loop's sleep, and the InterruptedException makes run() return.
        if (t != null) t.interrupt();
        host.changed();
    }

    /** Rover: send one beacon now, whatever the interval gate says. */
    public String beaconNow() {
        if (!running || role != Role.ROVER) return "not running as the rover";
        // Same 30 s grace as roverStep: refused while a reply is pending or a previous beacon has
        // not yet been reported sent.
        if (waitUntil > 0 || (waitFrom > 0 && System.currentTimeMillis() - waitFrom < 30_000)) {
            return "still waiting for the last answer";
        }
        Location l = host.location();
        if (l == null) return "no position";
        // Bypasses the RangeLogic.beaconDue time/distance gate that roverStep applies.
        sendBeacon(l);
        return null;
    }

    /** Start collecting level pairs until the calibration offset can be computed. */
    public void startPairing() {
        // Any earlier pairs are discarded; pairing stays on until recordPair gets a number from
        // RangeLogic.offset.
        synchronized (pairs) { pairs.clear(); }
        pairing = true;
        host.changed();
    }

    // ---- worker loop (about once a second) --------------------------------------------------

    private void run() {
        // One cycle is poll, 400 ms for the sample to arrive, the rover step, then 600 ms, so
        // roughly one second per pass.
        while (running) {
            try {
                if (host.hasRssi()) {
                    host.pollRssi();
                    Thread.sleep(400);
                    long at = host.rssiAt();
                    // only take samples that are recent
                    if (at > System.currentTimeMillis() - 1500) {
                        samples.add(at, host.rssiDbm(), host.receiving());
                    }
                } else {
                    // Sleeps anyway so the cycle keeps the same timing without an RSSI source.
                    Thread.sleep(400);
                }
                if (role == Role.ROVER) roverStep();
                Thread.sleep(600);
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                Log.w("RangeStation", "loop: " + t);
            }
        }
    }

    private void roverStep() {
        long now = System.currentTimeMillis();
        // A nonzero waitUntil means the beacon left and the reply timer is armed.
        if (waitUntil > 0) {
            RangeFrame.Reply r = reply;
            // A reply to an earlier seq is ignored; past the deadline the exchange closes as
            // unanswered.
            if (r != null && r.seq == seq) {
                finishBeacon(true, r, replyAt);
                return;
            }
            if (now >= waitUntil) finishBeacon(false, null, now);
            return;   // no new beacon while waiting for an answer
        }
        // A beacon is on its way out: hold off until it was sent or the grace ran out.
        if (waitFrom > 0) {
            if (now - waitFrom < 30_000) return;
            waitFrom = 0;
        }
        Location here = host.location();
        if (here == null) return;
        // With no previous beacon, MAX_VALUE makes movement never hold back the first one.
        double moved = beaconAt == null ? Double.MAX_VALUE
            : GeoUtil.haversineMeters(beaconAt.getLatitude(), beaconAt.getLongitude(),
                here.getLatitude(), here.getLongitude());
        if (!RangeLogic.beaconDue(now, lastBeaconAt, moved)) return;
        sendBeacon(here);
    }

    /** Send the next beacon; the reply wait is armed once the beacon has gone out. */
    private void sendBeacon(Location here) {
        // The seq advances before sending, so reply matching uses the new number.
        int s = RangeFrame.wrap(seq + 1);
        seq = s;
        // Cleared so a late reply to the previous seq cannot close this exchange.
        reply = null;
        lastBeaconAt = System.currentTimeMillis();
        beaconAt = here;
        waitFrom = lastBeaconAt;
        Runnable onSent = () -> {
            // Restarts both the deadline and the window start from the actual send time, e.g. sent
            // at 5 000 gives waitUntil 14 000, so queueing delay does not shorten the reply
            // window.
            waitUntil = (waitFrom = System.currentTimeMillis()) + BEACON_TIMEOUT_MS;
            beacons++;
            host.changed();
        };
        // Over DMR the beacon counts as sent as soon as sendDmrText returns.
        if (host.digital()) {
            try {
                host.sendDmrText(Integer.parseInt(partner),
                    RangeFrame.dmrBeacon(s, here.getLatitude(), here.getLongitude()));
            } catch (NumberFormatException e) {
                waitFrom = 0;  // bad target — no frame went out
                return;
            }
            onSent.run();
            return;
        }
        PacketEngine pe = host.packet();
        String err = pe == null ? "no packet engine"
            : pe.sendRangeBeacon(s, onSent);
        if (err != null) {
            // Clearing waitFrom lets the next beacon go out without waiting out the 30 s grace.
            waitFrom = 0;
            host.event(Msg.of(R.string.range_beacon_failed, Msg.shown(err)));
        } else {
            // Guard: if the send never completes, release the wait after 20 s.
            final long gen = lastBeaconAt;
            new Thread(() -> {
                try { Thread.sleep(20_000); } catch (InterruptedException e) { return; }
                if (waitUntil == 0 && waitFrom == gen) waitFrom = 0;
            }, "range-tx-guard").start();
        }
    }

    /** Close one exchange: log it, persist the point, fold the counters. */
    private void finishBeacon(boolean answered, RangeFrame.Reply r, long replyAt) {
        // Read before clearing; after onSent this is the send time, which starts the sampling
        // window.
        long sentAt = waitFrom;
        // A miss looks from the send time to the deadline, e.g. 5 000 to 14 000. An answer looks
        // up to 500 ms past the reply.
        long windowEnd = answered ? replyAt + 500 : waitUntil;
        // Cleared first so the next roverStep can consider a new beacon.
        waitUntil = 0;
        waitFrom = 0;
        Location here = beaconAt;

        CoverageStore.RangePoint p = new CoverageStore.RangePoint();
        p.sid = sessionId;
        p.ts = System.currentTimeMillis();
        // seq has not moved since sendBeacon, so this is the beacon's own number.
        p.seq = seq;
        if (here != null) {
            p.lat = here.getLatitude();
            p.lon = here.getLongitude();
            p.acc = here.hasAccuracy() ? here.getAccuracy() : 0f;
        }
        // Noise floor taken from the samples over a 30 s span tied to the send time.
        final int nf = samples.floor(sentAt, RangeLogic.FLOOR_SPAN_MS);
        if (answered) {
            // The downlink: the peak level from 3 s before to 0.5 s after the reply.
            p.downDbm = samples.maxIn(replyAt - 3_000, replyAt + 500);
            // -999 marks a reply that carried no level.
            int w = r.hasRx() ? r.rxDbm : CoverageStore.NO_DBM;
            // The raw reported level is paired before correction, so the offset is learned from
            // uncorrected values.
            if (pairing) recordPair(w, p.downDbm);
            p.upDbm = RangeLogic.corrected(w, offsetDb);
            p.nfDbm = r.hasNf() ? r.nfDbm : CoverageStore.NO_DBM;
            // Distance and bearing are measured from the base to where the beacon was sent, and
            // only when both positions are known.
            if (r.hasPos && here != null) {
                p.hasBase = true;
                p.baseLat = r.lat;
                p.baseLon = r.lon;
                p.distM = GeoUtil.haversineMeters(r.lat, r.lon, p.lat, p.lon);
                p.bearing = GeoUtil.bearingDegrees(r.lat, r.lon, p.lat, p.lon);
            }
        } else {
            // Even a miss is a reading: the peak level while waiting.
            p.downDbm = samples.maxIn(sentAt, windowEnd);
        }
        // The "heard a carrier" hint is only computed for misses.
        p.outcome = RangeLogic.outcome(answered,
            !answered && samples.receivingIn(sentAt, windowEnd), p.downDbm, nf);
        // A plain miss stores -999 instead of the peak level sampled while waiting.
        if (!answered && p.outcome == CoverageStore.OUTCOME_NOTHING) p.downDbm = CoverageStore.NO_DBM;
        // Points without a beacon position are not stored but are still counted and logged.
        if (here != null) host.store().addRangePoint(p);

        if (answered) {
            replies++;
            lastUp = p.upDbm;
            lastDown = p.downDbm;
            lastNf = p.nfDbm;
            // Only answered exchanges can raise the farthest distance.
            if (p.distM > farthestM) farthestM = p.distM;
        } else if (p.outcome == CoverageStore.OUTCOME_CARRIER) {
            carriers++;
        } else {
            misses++;
        }
        addLog(p.seq, p.outcome, p.upDbm, p.downDbm, p.nfDbm, p.distM);
        host.changed();
    }

    private void recordPair(int reported, int caught) {
        synchronized (pairs) {
            pairs.add(new int[]{reported, caught});
            // While RangeLogic.offset returns NaN, pairs keep accumulating. The first number is
            // stored, persisted with the session and shown signed with one decimal, e.g. 4.0 gives
            // "+4.0".
            double off = RangeLogic.offset(pairs);
            if (!Double.isNaN(off)) {
                offsetDb = off;
                pairing = false;
                host.store().setRangeOffset(sessionId, off);
                host.event(Msg.of(R.string.range_paired, String.format(Locale.US, "%+.1f", off)));
            }
        }
    }

    private synchronized void addLog(int s, int outcome, int up, int down, int nf, double distM) {
        LogLine l = new LogLine();
        l.ts = System.currentTimeMillis();
        l.seq = s;
        l.outcome = outcome;
        l.up = up;
        l.down = down;
        l.nf = nf;
        l.distM = distM;
        // Newest first; once past 50 entries the oldest ones are dropped.
        log.add(0, l);
        while (log.size() > 50) log.remove(log.size() - 1);   // live view only
    }

    // ---- inbound traffic ---------------------------------------------------------------------

    /** Every received packet frame: filter to this session's partner, route by role. */
    void onFrame(byte[] frame) {
        if (!running) return;
        // The arrival time becomes replyAt for the rover or the beacon time for the base.
        long at = System.currentTimeMillis();
        String src = RangeFrame.source(frame);
        // The source is normalized the same way as partner, so "AB1CD-0" matches "AB1CD".
        if (src == null || !normalize(src).equals(partner)) return;
        if (role == Role.ROVER) {
            String tnc2 = Ax25.tnc2(frame);
            int cut = tnc2.indexOf(':');
            // The rover accepts only frames whose first address is "RANGE" and whose TNC2 text has
            // a ':' before the info part.
            if ("RANGE".equals(Ax25.addr(frame, 0)) && cut >= 0) {
                RangeFrame.Reply r = RangeFrame.parseReply(tnc2.substring(cut + 1));
                // Must be waiting and match the current seq; late or foreign replies are dropped.
                if (r != null && waitUntil > 0 && r.seq == seq) {
                    // Only parked here; roverStep closes the exchange, so storage and counters are
                    // updated from the worker thread.
                    this.reply = r;   // finished by the loop
                    this.replyAt = at;
                }
            }
        } else {
            APRSPacketDecoder.APRSPacket pk = APRSPacketDecoder.decode(frame);
            if (pk != null && pk.rawInfo != null) {
                int s = RangeFrame.beaconSeq(pk.rawInfo);
                // A negative seq means the info field is not a beacon.
                if (s < 0) return;
                answer(s, at, null);
            }
        }
    }

    /** A DMR text message arrived. Returns whether the text was range traffic (consumed). */
    boolean onSms(int fromId, String text) {
        // Non-range text returns false so other handlers can take it; range text from anyone else
        // is still swallowed.
        if (!running || !RangeFrame.isRangeText(text)) return false;
        if (!String.valueOf(fromId).equals(partner)) return true;   // range traffic, but not from the partner
        long at = System.currentTimeMillis();
        if (role == Role.ROVER) {
            RangeFrame.Reply r = RangeFrame.parseReply(text);
            if (r != null && waitUntil > 0 && r.seq == seq) { this.reply = r; this.replyAt = at; }
        } else {
            int s = RangeFrame.dmrBeaconSeq(text);
            // fromId is passed so the answer goes back over DMR.
            if (s >= 0) answer(s, at, fromId);
        }
        return true;
    }

    /**
     * A seq received twice is answered only once; start() resets it.
     */
    private volatile int lastAnswered = -1;    // one reply per beacon seq — duplicates ignored

    /** Base: answer a beacon once the channel is quiet (waiting at most 2.5 s), then after
     *  another second send the measured levels and the base's position. */
    private void answer(int s, long heardAt, Integer dmrFrom) {
        if (s == lastAnswered) return;
        lastAnswered = s;
        new Thread(() -> {
            try {
                // Waits in 100 ms steps while the radio is receiving, for at most 2.5 s, then 1 s
                // more: about 3.5 s after arrival at worst.
                long cap = System.currentTimeMillis() + 2500;
                while (host.receiving() && System.currentTimeMillis() < cap) Thread.sleep(100);
                Thread.sleep(1000);
            } catch (InterruptedException e) { return; }
            if (!running) return;
            // heardAt is the beacon's arrival time, so the uplink level is the peak from 3 s
            // before to 0.5 s after it.
            int up = host.hasRssi() ? samples.maxIn(heardAt - 3000, heardAt + 500)
                : CoverageStore.NO_DBM;
            int nf = host.hasRssi() ? samples.floor(heardAt, RangeLogic.FLOOR_SPAN_MS) : CoverageStore.NO_DBM;
            Location here = host.location();
            // Unknown levels go out as Integer.MIN_VALUE and the position as null when there is no
            // fix.
            String body = RangeFrame.replyInfo(s,
                up == CoverageStore.NO_DBM ? Integer.MIN_VALUE : up,
                nf == CoverageStore.NO_DBM ? Integer.MIN_VALUE : nf,
                here == null ? null : here.getLatitude(),
                here == null ? null : here.getLongitude());
            if (dmrFrom != null) {
                // The DMR reply is sent without an error result to check.
                host.sendDmrText(dmrFrom, body);
            } else {
                PacketEngine pe = host.packet();
                String err = pe == null ? "no packet engine"
                    : pe.sendRangeReply(body, null);
                if (err != null) {
                    host.event(Msg.of(R.string.range_reply_failed, Msg.shown(err)));
                    // A failed packet send leaves the counters and the log untouched.
                    return;
                }
            }
            // The base counts each answered beacon as both a beacon and a reply.
            beacons++;
            replies++;
            lastUp = up;
            lastNf = nf;
            // Logged as a reply with no downlink and no distance, since the base measures neither.
            addLog(s, CoverageStore.OUTCOME_DECODED, up, CoverageStore.NO_DBM, nf, -1);
            host.changed();
        }, "range-answer").start();
    }
}
