/*
 * Dual band on two kv4p radios: the first on the current channel, the second (Kv4pSecond) on its
 * own. Both are heard; with MAIN_WINS the second is muted while the first receives. The dual band
 * only gates the second radio's audio and describes the pair, e.g. "VHF 12 Club · UHF 40 Repeater".
 */
package com.zalbemex;

import com.zalbemex.radio.i18n.Txt;

import java.util.Locale;

/** Listening on two kv4p radios at once. */
public final class DualBand {

    /** Which radio is heard when both receive. */
    public enum Priority { BOTH, MAIN_WINS }

    /** One radio of the pair: its band. */
    public static final class Unit {
        final boolean uhf;

        Unit(boolean uhf) {
            this.uhf = uhf;
        }

        /** "VHF" or "UHF". */
        public String band() { return uhf ? "UHF" : "VHF"; }
    }

    private final RadioService svc;
    private final Kv4pSecond second;
    private volatile Priority priority = Priority.BOTH;
    private volatile boolean on;

    public DualBand(RadioService svc, Kv4pSecond second) {
        this.svc = svc;
        this.second = second;
    }

    /** Starts hearing the second radio, which the service has opened; why not, or null. */
    public String start() {
        on = true;
        second.gate(() -> on && (priority == Priority.BOTH || !svc.rxActive()));
        return null;
    }

    public void stop() {
        on = false;
        second.close();
    }

    public boolean on() { return on; }

    public void setPriority(Priority p) { priority = p; }

    /** The pair in one line, or what is missing. */
    public String summary() {
        ChannelStore.Channel a = svc.current();
        String first = DeviceProfile.kv4p == null ? null
                : Txt.s(R.string.device_dual_unit, DeviceProfile.kv4p.toUpperCase(Locale.US), label(a));
        Unit u = second.up() ? second.unit() : null;
        if (u == null) return first == null ? Txt.s(R.string.device_dual_none) : Txt.s(R.string.device_dual_summary_one, first);
        String other = Txt.s(R.string.device_dual_unit, u.band(), label(second.channel()));
        return first == null ? Txt.s(R.string.device_dual_summary_one, other)
                : Txt.s(R.string.device_dual_summary_two, first, other);
    }

    private static String label(ChannelStore.Channel c) {
        return c == null ? "—" : c.number > 0 ? c.number + " " + c.name : Txt.freqMhz(c.rxFreq, 4);
    }
}
