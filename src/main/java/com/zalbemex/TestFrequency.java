/*
 * The frequency a test runs on. A Choice is what the operator confirms in TestFrequencySheet:
 * from() proposes one from a channel, refusal() checks an edit, and copy() turns it into an unsaved
 * channel for the test. A Tuning holds the radio on such channels for the length of a test and
 * puts back the channel that was tuned before when it closes; the instance of() gives it reads and
 * tunes the service. reportLine and maskIds write the test's report.
 */
package com.zalbemex;

import com.zalbemex.radio.i18n.Txt;

import org.json.JSONException;

import java.util.Collection;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.LongPredicate;
import java.util.function.Supplier;

/** Test frequencies: the operator's choice, the test channel and the tuning that restores. */
public final class TestFrequency {

    /** What the operator picked. slot is 1 or 2; target is a talkgroup or a radio id. */
    public static final class Choice {
        public long hz;
        public int cc, slot, target;
        public boolean group, high, dmr;
        /** "intercom" (the channel standing), "picker" (one picked for the test) or "typed". */
        public String source = "intercom";

        public Choice copy() {
            Choice c = new Choice();
            c.hz = hz; c.cc = cc; c.slot = slot; c.target = target;
            c.group = group; c.high = high; c.dmr = dmr; c.source = source;
            return c;
        }
    }

    /** Holds the test channels; close() tunes back the channel from before. */
    public static final class Tuning implements AutoCloseable {
        private final TestFrequency radio;
        private final ChannelStore.Channel before;
        private ChannelStore.Channel applied;

        public Tuning(TestFrequency radio) {
            this.radio = radio;
            before = radio.current.get();
        }

        /** The channel tuned when the tuning opened; null when there was none. */
        public ChannelStore.Channel before() { return before; }

        public void apply(ChannelStore.Channel c) {
            applied = c;
            radio.tune.accept(c);
        }

        /** Tunes the last applied channel again, e.g. after a part changed the tone. */
        public void reapply() {
            if (applied != null) radio.tune.accept(applied);
        }

        /** Nothing applied leaves the radio as it is. */
        @Override public void close() {
            if (applied != null && before != null) radio.restore.accept(before);
            applied = null;
        }
    }

    private final Supplier<ChannelStore.Channel> current;
    private final Consumer<ChannelStore.Channel> tune, restore;

    TestFrequency(Supplier<ChannelStore.Channel> current, Consumer<ChannelStore.Channel> tune,
                  Consumer<ChannelStore.Channel> restore) {
        this.current = current;
        this.tune = tune;
        this.restore = restore;
    }

    /**
     * Test channels go on the VFO. A stored channel comes back by its number, and a VFO channel,
     * or a stored one the service now refuses, as a VFO copy.
     */
    public static TestFrequency of(RadioService s) {
        return new TestFrequency(s::current, c -> s.applyVfo(c, false), c -> {
            if (c.number > 0 && s.trySelectChannel(c.number) == null) return;
            s.applyVfo(s.vfoCopy(c), false);
        });
    }

    /**
     * The proposal from a channel: its transmit or receive frequency, and for DMR its colour code,
     * slot and contact when the channel is digital. A private call received is addressed to us.
     */
    public static Choice from(ChannelStore.Channel base, boolean digital, boolean transmit, boolean high,
                              int localId) {
        Choice c = new Choice();
        c.dmr = digital;
        c.high = high;
        if (base != null) c.hz = transmit && base.txFreq > 0 ? base.txFreq : base.rxFreq;
        c.cc = 1;
        c.slot = 1;
        c.group = true;
        if (digital && base != null && base.isDigital()) {
            c.cc = base.cc;
            c.slot = (transmit ? base.outSlot : base.inSlot) + 1;
            c.group = base.contactType != 0;
            c.target = base.txContact;
        }
        if (digital && !transmit && !c.group) c.target = localId;
        return c;
    }

    /**
     * An unsaved simplex copy of base on the chosen frequency, at low power unless a transmit test
     * chose high. For DMR it carries the colour code, the slot both ways and the call; a private
     * call to our own id keeps the base's contact, since the call comes to us.
     */
    public static ChannelStore.Channel copy(ChannelStore.Channel base, Choice ch, boolean transmit,
                                            boolean privateCall, int localId) {
        ChannelStore.Channel c;
        try { c = TuningResume.channelFrom(TuningResume.channelJson(base)); }
        catch (JSONException e) { c = new ChannelStore.Channel(); }
        c.name = "Test " + Txt.freqMhz(ch.hz, 4);
        c.rxFreq = c.txFreq = (int) ch.hz;
        c.power = transmit && ch.high ? 1 : 0;
        c.rxOnly = false;
        if (ch.dmr) {
            c.type = 0;
            c.cc = ch.cc;
            c.inSlot = c.outSlot = ch.slot - 1;
            c.contactType = privateCall ? 0 : 1;
            if (!(privateCall && !transmit && ch.target == localId)) c.txContact = ch.target;
            if (!privateCall) c.groups = new int[] {ch.target};
        } else if (c.type == 0) {
            c.type = 1;
        }
        return c;
    }

    /** The same test channel: frequencies, mode, power and the DMR call. */
    public static boolean same(ChannelStore.Channel a, ChannelStore.Channel b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.rxFreq == b.rxFreq && a.txFreq == b.txFreq && a.type == b.type && a.power == b.power
                && a.cc == b.cc && a.inSlot == b.inSlot && a.outSlot == b.outSlot
                && a.contactType == b.contactType && a.txContact == b.txContact;
    }

    /** Whether the operator changed anything the proposal set. */
    public static boolean edited(Choice a, Choice b) {
        return a.hz != b.hz || a.cc != b.cc || a.slot != b.slot || a.target != b.target
                || a.group != b.group || a.high != b.high;
    }

    /** Why a choice cannot be used, or null. inBands is the radio's band test. */
    public static String refusal(Choice c, LongPredicate inBands, String bandsText) {
        if (c.hz <= 0) return Txt.s(R.string.testfreq_bad_number);
        if (!inBands.test(c.hz)) return Txt.s(R.string.testfreq_out_of_band, Txt.freqMhz(c.hz, 5), bandsText);
        if (!c.dmr) return null;
        if (c.cc < 0 || c.cc > 15) return Txt.s(R.string.testfreq_bad_cc);
        if (c.slot < 1 || c.slot > 2) return Txt.s(R.string.testfreq_bad_slot);
        if (c.target < 1 || c.target > 16_777_215) return Txt.s(R.string.testfreq_bad_id);
        return null;
    }

    /** One report line, e.g. "439.10000 MHz DMR CC1 TS2 group 9, low power (typed)". */
    public static String reportLine(Choice c, boolean privateCall) {
        StringBuilder s = new StringBuilder(String.format(Locale.US, "%.5f MHz %s", c.hz / 1e6,
                c.dmr ? "DMR" : "FM"));
        if (c.dmr) s.append(String.format(Locale.US, " CC%d TS%d %s %d", c.cc, c.slot,
                privateCall ? "private" : "group", c.target));
        return s.append(c.high ? ", high power" : ", low power").append(" (").append(c.source).append(')')
                .toString();
    }

    /** The text with every listed radio id shortened as DmrAudioCheck shows caller ids. */
    public static String maskIds(String text, Collection<Integer> ids) {
        for (int id : ids)
            if (id > 0) text = text.replaceAll("(?<!\\d)" + id + "(?!\\d)", DmrAudioCheck.maskId(id));
        return text;
    }

    /** A whole number typed, or -1. */
    public static int parseInt(String s) {
        try { return Integer.parseInt(s.trim()); }
        catch (RuntimeException e) { return -1; }
    }

    /** MHz typed with a dot or a comma, in Hz; -1 when it does not read. */
    public static long parseMhz(String s) {
        try { return Math.round(Double.parseDouble(s.trim().replace(',', '.')) * 1e6); }
        catch (RuntimeException e) { return -1; }
    }
}
