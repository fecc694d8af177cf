/*
 * arrive is the entry point. It first expires stale entries, then either pairs the frame with a
 * held one from the other source or holds a copy. Unmatched frames are dropped and logged only
 * when arrive or expire runs. A caller that stops offering frames calls expire, with waiting()
 * showing whether any remain. Counters and the pending list change only inside synchronized
 * methods.
 */
package com.zalbemex.radio.pkt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

/**
 * Cross-source frame dedup for the two APRS receive paths: the firmware TNC (fw) and the sound-card
 * demodulator (sd). Each frame is held for up to [MATCH_MS]; the same frame from the other source
 * within that time is logged as "both" and not passed on again. A frame left unmatched when its
 * time runs out is counted and logged by its source.
 */
public final class FrameMerge {

    public static final int FW = 1;
    public static final int SD = 2;

    /** How long a frame waits for its duplicate. */
    public static final long MATCH_MS = 12_000;

    private static final class Entry {
        final byte[] frame;
        final int    source;
        final long   at;
        final String id;
        Entry(byte[] frame, int source, long at, String id) {
            this.frame = frame; this.source = source; this.at = at; this.id = id; } }

    private final Consumer<String> log;
    private final List<Entry> pending = new ArrayList<>();
    /**
     * These totals are repeated in every log line.
     */
    private long fw, sd, both;

    public FrameMerge(Consumer<String> log) { this.log = log; }

    /**
     * Offer a frame received by [source]. A held equal frame from the other source is removed
     * (logged as "both") and false is returned; otherwise the frame is held and true is returned.
     * An equal frame from the same source is held separately.
     */
    public synchronized boolean arrive(byte[] frame, int source, long now) {
        expire(now);
        for (Iterator<Entry> it = pending.iterator(); it.hasNext();) {
            Entry e = it.next();
            // Entries stay in arrival order, so the oldest matching frame is paired.
            if (e.source != source && Arrays.equals(e.frame, frame)) {
                it.remove(); both++;
                line("both", e.id, " (" + name(source) + " +" + (now - e.at) + " ms)");
                return false; } }
        // The copy keeps later changes to the caller's array from affecting matching.
        pending.add(new Entry(frame.clone(), source, now, id(frame)));
        return true;
    }

    /** Drops held frames whose [MATCH_MS] has run out, counting and logging them by source. */
    public synchronized void expire(long now) {
        for (Iterator<Entry> it = pending.iterator(); it.hasNext();) {
            Entry e = it.next();
            // An entry stored at 0 expires at now 12000, because the check is strictly less than.
            if (now - e.at < MATCH_MS) continue;
            it.remove();
            // Any source other than FW is counted as sd.
            if (e.source == FW) fw++; else sd++;
            line(name(e.source), e.id, ""); } }

    /** True while any frame still awaits its duplicate. */
    public synchronized boolean waiting() { return !pending.isEmpty(); }

    /** {fw, sd, both} so far. */
    public synchronized long[] counts() { return new long[] { fw, sd, both }; }

    private void line(String tag, String id, String detail) {
        if (log != null) log.accept("aprs rx: " + tag + " #" + id + detail
                + " (fw " + fw + ", sd " + sd + ", both " + both + ")"); }

    /** Hex frame id for the log: FCS over the whole frame plus its length. */
    static String id(byte[] frame) {
        // The FCS and the length, masked to 16 bits, are each printed as four hex digits.
        return String.format(Locale.US, "%04x%04x",
                Ax25.fcs(frame, frame.length), frame.length & 0xFFFF); }

    /**
     * Drops a trailing FCS: when the last two bytes match the FCS of the rest, returns a copy
     * without them; otherwise (or for null or short frames) returns the frame unchanged.
     */
    public static byte[] withoutFcs(byte[] frame) {
        if (frame == null || frame.length < 18) return frame;          // two addresses, control, PID and FCS
        int last = frame.length - 2;
        int fcs  = Ax25.fcs(frame, last);                 // CRC over the body, FCS excluded
        // The FCS is stored low byte first.
        if ((frame[last] & 0xFF) != (fcs & 0xFF) || (frame[last + 1] & 0xFF) != ((fcs >> 8) & 0xFF)) {
            return frame; }                               // the tail isn't our FCS — leave it
        // Only the stripped case returns a new array; every other case returns the caller's own.
        return Arrays.copyOf(frame, last);
    }

    static String name(int source) { return source == FW ? "fw" : "sd"; }
}
