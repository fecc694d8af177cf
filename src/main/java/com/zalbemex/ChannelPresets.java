/*
 * Builds a catalogue of ready-made radio channel sets, orders them for a region, and writes a
 * chosen set into a ChannelStore. all(region) creates fresh Preset objects on each call, each
 * holding Ch entries whose frequencies are converted to whole Hz; the ham set is derived from the
 * region's calling frequencies. offers judges each preset with legality against the region's
 * licence-free services, sorts them into tiers and hides those offered elsewhere. install filters
 * channels through a frequency predicate, reuses equivalent stored channels found by find, inserts
 * the rest built by build, and saves a zone listing their numbers; a DMR preset first gets the
 * simplex group contact. preview renders the same channels as text.
 */
package com.zalbemex;

import com.zalbemex.ChannelStore.Channel;
import com.zalbemex.ChannelStore.Contact;
import com.zalbemex.ChannelStore.Zone;
import com.zalbemex.radio.dsp.ToneConverter;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.region.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.LongPredicate;

/**
 * Built-in channel presets. Each {@link Preset} is a zone of channels for one service
 * (FRS, GMRS, NOAA weather, MURS, marine, ham, DMR simplex, business, railroad, satellites,
 * UHF CB, PMR446) that can be installed into a {@link ChannelStore}. The ham preset is built
 * from the given {@link Region}.
 */
public final class ChannelPresets {

    private ChannelPresets() {
    }

    /**
     * Rounds rather than truncates, so a value such as 446.00625 that is not exact in binary still
     * lands on 446006250 Hz; the long result is cast to int, so inputs must stay below about 2147
     * MHz.
     */
    private static int hz(double mhz) {
        return (int) Math.round(mhz * 1_000_000.0);
    }

    /** One channel of a preset. {@code txTone} 0 = no TX tone; otherwise a CTCSS frequency in Hz.
     *  {@code rxOnly} marks a receive-only channel. */
    public static final class Ch {
        public final String name;
        /**
         * Both are in Hz after hz(); equal values mean simplex, and repeater pairs carry the
         * offset TX here.
         */
        public final int rx, tx;
        public final boolean digital, high, wide;
        public final boolean repeater; //gets the caller's sub code on install
        public final double txTone;
        /**
         * Only rxOnly is mutable, so listenOnly can flag channels after the preset is built; build
         * copies it onto the stored channel, and legality skips such channels.
         */
        public boolean rxOnly;

        /**
         * Form for channels without a TX tone; it delegates with txTone 0, which build and preview
         * both treat as no tone.
         */
        Ch(String name, double rx, double tx, boolean digital,
           boolean high, boolean wide, boolean repeater) {
            this(name, rx, tx, digital, high, wide, repeater, 0.0);
        }

        Ch(String name, double rx, double tx, boolean digital,
           boolean high, boolean wide, boolean repeater, double txTone) {
            this.name = name;
            this.rx = hz(rx);
            this.tx = hz(tx);
            this.digital = digital;
            this.high = high;
            this.wide = wide;
            this.repeater = repeater;
            this.txTone = txTone;
        }
    }

    /**
     * A named zone of channels with display strings. Channels are appended through fm and split,
     * which return this so a whole list can be written as one chained expression, and where,
     * licenceFree and weather are read only by offers and legality.
     */
    public static final class Preset {
        /**
         * zone is both the label and the name of the ChannelStore zone install fills; offers
         * filters by where, not by the region text.
         */
        public final String zone, region, about, licence;
        public final List<Ch> channels = new ArrayList<>();
        /** null = offered everywhere; otherwise the region ids it is offered in. */
        public Set<String> where;
        /** Judged against the region's licence-free services by {@link #legality}. */
        public boolean licenceFree;
        /** Offered only where the region has weather radio; takes precedence over 'where'. */
        public boolean weather;

        Preset(String zone, String region, String about, String licence) {
            this.zone = zone;
            this.region = region;
            this.about = about;
            this.licence = licence;
        }

        /** Whether any channel is a repeater pair. */
        public boolean hasRepeaters() {
            for (Ch c : channels) {
                if (c.repeater) return true;
            }
            return false;
        }

        /** Whether every channel is receive-only. */
        public boolean receiveOnly() {
            // An empty preset counts as receive-only because the loop finds nothing to contradict
            // it.
            for (Ch c : channels) {
                if (!c.rxOnly) return false;
            }
            return true;
        }

        /** Marks every channel receive-only. */
        Preset listenOnly() {
            // Mutates the Ch objects already in the list, so it must run after all channels are
            // added; channels added later stay transmittable.
            for (Ch c : channels) c.rxOnly = true;
            return this;
        }

        /**
         * Counts against the profile detected at call time; install filters with a LongPredicate
         * instead, so the two counts agree only when the predicate matches the profile's bands.
         */
        public int tunableCount() {
            return tunableCount(DeviceProfile.detect());
        }

        public int tunableCount(DeviceProfile profile) {
            int tunable = 0;
            for (Ch ch : channels) {
                if (tunable(profile, ch)) {
                    tunable++;
                }
            }
            return tunable;
        }

        /**
         * Simplex analog channel: RX equals TX, no repeater flag and no tone.
         */
        Preset fm(String name, double mhz, boolean high, boolean wide) {
            channels.add(new Ch(name, mhz, mhz, false, high, wide, false));
            return this;
        }

        /**
         * Analog channel with separate RX and TX frequencies and an optional CTCSS tone in Hz,
         * where 0 means none.
         */
        Preset split(String name, double rx, double tx, boolean high,
                     boolean wide, double txTone) {
            channels.add(new Ch(name, rx, tx, false, high, wide, false, txTone));
            return this;
        }
    }

    /**
     * Both ends must pass, so a repeater pair whose output is in band but whose input is not
     * counts as untunable.
     */
    public static boolean tunable(DeviceProfile profile, Ch ch) {
        return profile.tunable(ch.rx) && profile.tunable(ch.tx);
    }

    /**
     * Given to every digital channel by build as its contact and group, created as a group contact
     * by ensureSimplexContact, and compared through txContact by find.
     */
    public static final int DMR_SIMPLEX_TG = 99;

    /**
     * Uses the cached region, so the ham preset reflects whichever region Region.cached returns.
     */
    public static List<Preset> all() {
        return all(Region.cached());
    }

    /**
     * Every call builds new Preset and Ch objects, so listenOnly and other changes never leak
     * between callers; this list order is the order offers keeps inside each tier.
     */
    public static List<Preset> all(Region region) {
        List<Preset> out = new ArrayList<>();

        Preset frs = new Preset("FRS", "US",
                Txt.s(R.string.channels_preset_frs_about),
                Txt.s(R.string.channels_preset_licence_none));
        // All 22 FRS channels are low power and narrow; frequencies come from frsMhz, e.g. FRS 8
        // is 467.5625 MHz.
        for (int c = 1; c <= 22; c++) {
            frs.fm(String.format(Locale.US, "FRS %d", c), frsMhz(c),
                    false, false);
        }
        frs.licenceFree = true;
        out.add(frs);

        Preset gmrs = new Preset("GMRS", "US",
                Txt.s(R.string.channels_preset_gmrs_about),
                Txt.s(R.string.channels_preset_gmrs_licence));
        for (int c = 1; c <= 22; c++) {
            // This flag only picks power and width; these entries go in through fm as simplex
            // channels and are never repeater pairs.
            boolean lowNarrow = c >= 8 && c <= 14;
            //channels 8-14 are low power and narrow
            gmrs.fm(String.format(Locale.US, "GMRS %d", c), frsMhz(c),
                    !lowNarrow, !lowNarrow);
        }
        //repeater pairs 15R-22R transmit 5 MHz above the output
        for (int c = 15; c <= 22; c++) {
            // Example: 15R receives on frsMhz(15) = 462.550 and transmits on 467.550 MHz, and as a
            // repeater pair it takes the caller's sub code on install.
            gmrs.channels.add(new Ch(String.format(Locale.US, "GMRS %dR", c), frsMhz(c),
                    frsMhz(c) + 5.0, false, true, true, true));
        }
        gmrs.licenceFree = true;
        out.add(gmrs);

        Preset noaa = new Preset("NOAA Weather", Txt.s(R.string.channels_preset_where_us_canada),
                Txt.s(R.string.channels_preset_wx_about),
                Txt.s(R.string.channels_preset_licence_rx_only));
        double[] wx = {162.550, 162.400, 162.475, 162.425, 162.450, 162.500, 162.525};
        for (int i = 0; i < wx.length; i++) {
            // Names run NOAA WX1 to WX7 in array order, not frequency order.
            noaa.fm("NOAA WX" + (i + 1), wx[i], false, true);
        }
        // weather makes offers test region.weatherRadio instead of where; listenOnly then marks
        // all seven receive-only.
        noaa.weather = true;
        noaa.listenOnly();
        out.add(noaa);

        Preset murs = new Preset("MURS", "US",
                Txt.s(R.string.channels_preset_murs_about),
                Txt.s(R.string.channels_preset_licence_none));
        murs.fm("MURS 1", 151.820, false, true)
                .fm("MURS 2", 151.880, false, true)
                .fm("MURS 3", 151.940, false, true)
                .fm("MURS 4 Blue", 154.570, false, true)
                .fm("MURS 5 Green", 154.600, false, true);
        murs.licenceFree = true;
        out.add(murs);

        Preset marine = new Preset("Marine VHF", Txt.s(R.string.channels_preset_where_us_intl),
                Txt.s(R.string.channels_preset_marine_about),
                Txt.s(R.string.channels_preset_licence_rx_only));
        marine.fm("Marine 16", 156.800, false, true)
                .fm("Marine 9", 156.450, false, true)
                .fm("Marine 13", 156.650, false, true)
                .fm("Marine 22A", 157.100, false, true)
                .fm("Marine 6", 156.300, false, true)
                .fm("Marine 68", 156.425, false, true)
                .fm("Marine 69", 156.475, false, true)
                .fm("Marine 71", 156.575, false, true)
                .fm("Marine 72", 156.625, false, true)
                .fm("Marine 78A", 156.925, false, true);
        // Marine has no where set and is not licence-free, so once a region is chosen it is left
        // unjudged and falls in the shown neutral tier.
        marine.listenOnly();
        out.add(marine);

        // The only preset whose channels depend on the region.
        out.add(ham(region));

        Preset dmrSimplex = new Preset("DMR simplex", Txt.s(R.string.channels_preset_where_worldwide),
                Txt.s(R.string.channels_preset_dmr_about),
                Txt.s(R.string.channels_preset_licence_amateur));
        double[] dmr = {441.000, 446.500, 446.075, 433.450, 145.790, 145.510};
        // Every DMR simplex channel is digital and high power with RX equal to TX; names use three
        // decimals, e.g. "DMR S 441.000", and build gives them colour code 1 and the simplex
        // talkgroup.
        for (double mhz : dmr) dmrSimplex.channels.add(new Ch(
                String.format(Locale.US, "DMR S %.3f", mhz), mhz, mhz, true, true, true, false));
        out.add(dmrSimplex);

        Preset biz = new Preset("Business", "US",
                Txt.s(R.string.channels_preset_biz_about),
                Txt.s(R.string.channels_preset_biz_licence));
        biz.fm("Red Dot", 151.625, true, true)
                .fm("Purple Dot", 151.955, true, true)
                .fm("Biz 151.700", 151.700, true, true)
                .fm("Biz 151.760", 151.760, true, true)
                .fm("Brown Dot", 464.500, true, false)
                .fm("Yellow Dot", 464.550, true, false)
                .fm("Biz 469.500", 469.500, true, false)
                .fm("Biz 469.550", 469.550, true, false)
                .fm("Silver Star", 467.850, true, false)
                .fm("Gold Star", 467.875, true, false)
                .fm("Red Star", 467.900, true, false)
                .fm("Blue Star", 467.925, true, false);
        // Railroad and Business are the only presets with where set; FRS and others labelled "US"
        // keep where null and are offered everywhere.
        biz.where = new HashSet<>(Arrays.asList("US"));
        out.add(biz);

        Preset rail = new Preset("Railroad", Txt.s(R.string.channels_preset_where_us_canada),
                Txt.s(R.string.channels_preset_rail_about),
                Txt.s(R.string.channels_preset_licence_rx_only));
        rail.fm("AAR 02", 159.810, false, true)
                .fm("AAR 03", 159.930, false, true)
                .fm("AAR 04", 160.050, false, true);
        // AAR 05 to 97 step 15 kHz from 160.185 MHz: AAR 05 is 160.185 and AAR 97 is 160.185 + 92
        // × 0.015 = 161.565 MHz; small floating errors are absorbed by hz rounding.
        for (int i = 5; i <= 97; i++) {
            rail.fm(String.format(Locale.US, "AAR %02d", i), 160.185 + (i - 5) * 0.015, false, true);
        }
        rail.where = new HashSet<>(Arrays.asList("US", "CA"));
        rail.listenOnly();
        out.add(rail);

        Preset iss = new Preset("ISS and satellites", Txt.s(R.string.channels_preset_where_worldwide),
                Txt.s(R.string.channels_preset_sat_about),
                Txt.s(R.string.channels_preset_licence_amateur_tx));
        // The + and - entries sit 10 kHz either side of their middle entry (ISS APRS + receives
        // 437.835 and sends 437.815); the repeater entries keep a fixed uplink and carry a 67.0 Hz
        // tone that build maps through ctcssIndex.
        iss.split("ISS Voice", 145.800, 144.490, true, true, 0)
                .split("ISS APRS +", 437.835, 437.815, true, true, 0)
                .fm("ISS APRS", 437.825, true, true)
                .split("ISS APRS -", 437.815, 437.835, true, true, 0)
                .split("ISS SSTV +", 437.560, 437.560, true, true, 0)
                .split("ISS SSTV", 437.550, 437.550, true, true, 0)
                .split("ISS SSTV -", 437.540, 437.540, true, true, 0)
                .split("ISS Rptr +", 437.810, 145.990, true, true, 67.0)
                .split("ISS Rptr", 437.800, 145.990, true, true, 67.0)
                .split("ISS Rptr -", 437.790, 145.990, true, true, 67.0)
                .split("SO-50 +", 436.805, 145.850, true, true, 67.0)
                .split("SO-50", 436.795, 145.850, true, true, 67.0)
                .split("SO-50 -", 436.785, 145.850, true, true, 67.0);
        out.add(iss);

        Preset cbAu = new Preset("UHF CB", Txt.s(R.string.channels_preset_where_au_nz),
                Txt.s(R.string.channels_preset_cb_about),
                Txt.s(R.string.channels_preset_cb_licence));
        for (int ch = 1; ch <= 80; ch++) {
            //1-8 and 41-48 are repeater pairs; 22, 23, 31-38, 61-63 and 71-78 are left out
            boolean simplex = ch >= 9 && (ch < 41 || ch > 48);
            if (ch == 22 || ch == 23 || (ch >= 61 && ch <= 63)
                    || (ch >= 31 && ch <= 38)
                    || (ch >= 71 && ch <= 78)) continue;
            // Channels 1-40 step 25 kHz from 476.425 (CB 40 is 477.400); 41-80 sit 12.5 kHz above
            // them from 476.4375.
            double rx = ch <= 40 ? 476.425 + (ch - 1) * 0.025
                    : 476.4375 + (ch - 41) * 0.025;
            // Channel 5 is a repeater pair, so its name comes out as "CB 5R Emerg".
            String nick = ch == 5 ? " Emerg" : ch == 40 ? " Road" : ch == 18 ? " Caravan"
                    : ch == 10 ? " 4WD" : ch == 11 ? " Call" : "";
            if (simplex) {
                cbAu.fm(String.format(Locale.US, "CB %d%s", ch, nick), rx, true, false);
            } else {
                cbAu.channels.add(new Ch(String.format(Locale.US, "CB %dR%s", ch, nick),
                        rx, rx + 0.75, false, true, false, true));
            }
        }
        cbAu.licenceFree = true;
        out.add(cbAu);

        Preset pmr = new Preset("PMR446", Txt.s(R.string.channels_preset_where_eu_uk),
                Txt.s(R.string.channels_preset_pmr_about),
                Txt.s(R.string.channels_preset_pmr_licence));
        for (int ch = 1; ch <= 16; ch++) {
            // 12.5 kHz spacing: PMR 1 is 446.00625 and PMR 16 is 446.00625 + 15 × 0.0125 =
            // 446.19375 MHz, all low power and narrow.
            pmr.fm(String.format(Locale.US, "PMR %d", ch), 446.00625 + (ch - 1) * 0.0125,
                    false, false);
        }
        pmr.licenceFree = true;
        out.add(pmr);

        return out;
    }

    /** Amateur simplex preset built from the region's calling frequencies. The extra 2m and
     *  70cm simplex channels are added only where the calling frequency is 146.520 or 446.000. */
    static Preset ham(Region region) {
        int b2 = region.call2mHz;
        int b70 = region.call70Hz;
        // Exact equality in Hz, so a region whose calling frequency differs at all gets only its
        // call channel, without the extra list.
        boolean add2m = b2 == 146_520_000;
        boolean add70cm = b70 == 446_000_000;
        // Shows the region's own name only when a region was chosen and it is not US; otherwise
        // "US".
        String where = region.chosen && !region.id.equals("US") ? region.name : "US";
        // Four texts: the common-list variants when either extra list is added, each with an SSTV
        // variant when sstvHz is positive; all are given the APRS frequency formatted by
        // Region.mhzShown.
        String about = add2m || add70cm
                ? Txt.s(region.sstvHz > 0 ? R.string.channels_preset_ham_about_common_sstv
                : R.string.channels_preset_ham_about_common,
                Region.mhzShown(region.aprsHz))
                : Txt.s(region.sstvHz > 0 ? R.string.channels_preset_ham_about_sstv
                : R.string.channels_preset_ham_about,
                Region.mhzShown(region.aprsHz));
        Preset ham = new Preset("Ham simplex", where, about,
                Txt.s(R.string.channels_preset_licence_amateur));
        // Call and SSTV channels are added only for positive frequencies while APRS is always
        // added; order is 2m call, 2m extras, APRS, SSTV, 70cm call, 70cm extras. Hz is turned
        // back into MHz for fm, which hz rounds back exactly.
        if (region.call2mHz > 0) {
            ham.fm("2m Call", region.call2mHz / 1e6, true, true);
        }
        if (add2m) {
            for (double mhz : new double[]{146.550, 146.580, 147.420, 147.450, 147.480,
                    147.510, 147.540, 147.570}) {
                ham.fm(String.format(Locale.US, "2m %.3f", mhz), mhz, true, true);
            }
        }
        ham.fm("APRS", region.aprsHz / 1e6, true, true);
        if (region.sstvHz > 0) {
            ham.fm("SSTV", region.sstvHz / 1e6, true, true);
        }
        if (region.call70Hz > 0) {
            ham.fm("70cm Call", region.call70Hz / 1e6, true, true);
        }
        if (add70cm) {
            for (double mhz : new double[]{445.950, 446.050, 446.100, 446.150}) {
                ham.fm(String.format(Locale.US, "70cm %.3f", mhz), mhz, true, true);
            }
        }
        return ham;
    }

    /** Results of {@link #legality}: every transmit channel covered, some, none, or not judged. */
    public static final int LEGAL = 0, PARTLY = 1, NOT_LEGAL = 2, NA = -1;

    /** How far the region's licence-free services cover a licence-free preset's transmit
     *  channels; NA unless the preset is licence-free and the region was chosen. */
    public static int legality(Preset p, Region region) {
        // offers relies on NA to choose between the neutral and the hidden tier.
        if (!p.licenceFree || !region.chosen) return NA;
        int total = 0, inPlan = 0;
        // Receive-only channels are skipped, and a channel counts once in inPlan when any service
        // covers its TX frequency; if every channel is receive-only both counts stay 0 and the
        // result is NOT_LEGAL.
        for (Ch ch : p.channels) {
            if (ch.rxOnly) {
                continue;
            }
            total++;
            for (Region.Service svc : region.licenseFree) {
                if (svc.covers(ch.tx)) {
                    inPlan++;
                    break;
                }
            }
        }
        // Example: 22 transmit channels with 15 covered gives PARTLY; 22 of 22 gives LEGAL.
        return inPlan == 0 ? NOT_LEGAL : inPlan < total ? PARTLY : LEGAL;
    }

    /** One offered preset with its legality and whether it is hidden by default. */
    public static final class Offer {
        public final Preset preset;
        /**
         * One of LEGAL, PARTLY, NOT_LEGAL or NA from legality; hidden is true only for the last
         * tier.
         */
        public final int legal;
        public final boolean hidden;

        Offer(Preset preset, int legal, boolean hidden) {
            this.preset = preset;
            this.legal = legal;
            this.hidden = hidden;
        }
    }

    /** Presets ordered for the region: legal, partly legal, not judged, not legal, then the
     *  ones not offered in the region, which are hidden. Without a chosen region: every
     *  preset, unjudged and shown. */
    public static List<Offer> offers(Region region) {
        List<Preset> all = all(region);
        List<Offer> out = new ArrayList<>();
        // Without a chosen region legality would be NA for every preset, so the list comes back in
        // all() order with nothing hidden.
        if (!region.chosen) {
            for (Preset p : all) {
                out.add(new Offer(p, NA, false));
            }
            return out;
        }
        // One pass over the presets per tier keeps all() order within each tier; legality and
        // location are recomputed on every pass.
        for (int tier = 0; tier < 5; tier++) {
            for (Preset p : all) {
                int leg = legality(p, region);
                boolean outside = p.weather
                        ? !region.weatherRadio
                        : p.where != null && !p.where.contains(region.id);
                // Legality wins over location: a judged preset lands in tier 0, 1 or 3 even when
                // outside, so only unjudged ones can be hidden, and licence-free presets never
                // are. Example: Railroad in a region other than US or CA is NA and outside, so
                // tier 4 and hidden.
                int t = leg == LEGAL ? 0 : leg == PARTLY ? 1 : leg == NOT_LEGAL ? 3 : outside ? 4 : 2;
                if (t == tier) {
                    out.add(new Offer(p, leg, t == 4));
                }
            }
        }
        return out;
    }

    /** Index of the CTCSS tone within 0.05 Hz of the given frequency, or -1. */
    public static int ctcssIndex(double hz) {
        // Linear scan returning the first table entry within 0.05 Hz, so small floating
        // differences in the requested tone still match.
        for (int i = 0; i < ToneConverter.ctcssCount(); i++) {
            if (Math.abs(ToneConverter.ctcssHz(i) - hz) < 0.05) return i;
        }
        return -1;
    }

    // Installing: channels land in a zone named after the preset, and an identical existing
    // channel is reused instead of being added again.

    public static final class Result {
        /**
         * summary is the localized message, zoneId is what saveZone returned, and added + reused +
         * skipped equals the preset's channel count.
         */
        public String summary;
        public long zoneId;
        public int added, reused, skipped;
    }

    /** Installs the channels whose RX and TX frequencies both pass the predicate; the others
     *  are skipped. Throws when no channel passes. */
    public static Result install(ChannelStore store, Preset preset, int txSubCode,
                                 LongPredicate tunable) {
        Result r = new Result();
        // The detected profile only supplies band text for the error; filtering uses the
        // predicate.
        DeviceProfile profile = DeviceProfile.detect();
        // Fails before touching the store, so a preset with nothing passing leaves zones, contacts
        // and channels unchanged.
        if (tunableCount(preset, tunable) == 0) {
            throw new IllegalStateException(
                    Txt.s(R.string.channels_preset_none_tunable, profile.bandsText()));
        }
        Zone zone = null;
        // No break, so when several zones share the preset's name the last one listed is reused.
        for (Zone z : store.zones()) {
            if (z.name.equals(preset.zone)) {
                zone = z;
            }
        }
        // A new zone starts with no members and is stored only by saveZone at the end.
        if (zone == null) {
            zone = new Zone();
            zone.name = preset.zone;
            zone.numbers = new int[0];
        }
        List<Integer> members = new ArrayList<>();
        // Existing members keep their order; reused channels are appended only when absent and new
        // ones always, so installing the same preset twice neither duplicates channels nor zone
        // entries.
        for (int n : zone.numbers) {
            members.add(n);
        }
        // The contact is ensured when any channel is digital, even if the filter then skips every
        // digital channel.
        boolean digital = false;
        for (Ch ch : preset.channels) {
            digital |= ch.digital;
        }
        if (digital) {
            ensureSimplexContact(store);
        }
        for (Ch ch : preset.channels) {
            if (!inBands(ch, tunable)) {
                r.skipped++;
                continue;
            }
            // build uses txSubCode only for analog repeater pairs.
            Channel c = build(ch, txSubCode);
            // Matching by find rather than by name means a stored channel with another name but
            // the same frequencies and settings is reused.
            Channel existing = find(store, c);
            if (existing != null) {
                r.reused++;
                if (!members.contains(existing.number)) {
                    members.add(existing.number);
                }
                continue;
            }
            store.insert(c);
            r.added++;
            members.add(c.number);
        }
        // Members are copied back into a fresh array that replaces the zone's old one.
        zone.numbers = new int[members.size()];
        for (int i = 0; i < members.size(); i++) zone.numbers[i] = members.get(i);
        r.zoneId = store.saveZone(zone);
        // Picks one of four plural messages by whether any channels were reused and whether any
        // were skipped; the added count selects the plural form.
        r.summary = r.reused > 0
                ? Txt.p(r.skipped > 0 ? R.plurals.channels_preset_added_reused_skipped
                                : R.plurals.channels_preset_added_reused,
                r.added, r.added, preset.zone, r.reused, r.skipped)
                : r.skipped > 0
                ? Txt.p(R.plurals.channels_preset_added_skipped, r.added, r.added, preset.zone,
                r.skipped)
                : Txt.p(R.plurals.channels_preset_added, r.added, r.added, preset.zone);
        return r;
    }

    /** Whether both frequencies of the channel pass the predicate. */
    public static boolean inBands(Ch ch, LongPredicate tunable) {
        // Same both-ends rule as tunable(profile, ch), but against any predicate on Hz values.
        return tunable.test(ch.rx) && tunable.test(ch.tx);
    }

    public static int tunableCount(Preset preset, LongPredicate tunable) {
        int n = 0;
        for (Ch ch : preset.channels) {
            if (inBands(ch, tunable)) {
                n++;
            }
        }
        return n;
    }

    /** Installs without a band filter. */
    public static Result install(ChannelStore store, Preset preset, int txSubCode) {
        // Accepting every frequency means nothing is skipped, and the no-tunable check fails only
        // for an empty preset.
        return install(store, preset, txSubCode, hz -> true);
    }

    static Channel build(Ch ch, int txSubCode) {
        Channel c = new Channel();
        c.name = ch.name;
        c.rxFreq = ch.rx;
        c.txFreq = ch.tx;
        // High power maps to 1 and low to 0; the band code comes from ChannelStore.band with the
        // wide flag as 1 or 0.
        c.power = ch.high ? 1 : 0;
        c.relay = 2;
        c.sq = 2;
        c.encryptSw = 2;
        c.band = ChannelStore.band(ch.rx, ch.wide ? 1 : 0);
        c.rxOnly = ch.rxOnly;
        if (ch.digital) {
            // Digital channels: colour code 1, both slots 0 and a group call to DMR_SIMPLEX_TG;
            // txSubCode is ignored here.
            c.type = 0;
            c.cc = 1;
            c.outSlot = 0;
            c.inSlot = 0;
            c.mode = 0;
            c.contactType = 1;
            c.txContact = DMR_SIMPLEX_TG;
            c.groups = new int[]{DMR_SIMPLEX_TG};
            c.interrupt = 2;
        } else {
            // Analog: a negative txSubCode leaves repeater pairs without tones.
            c.type = 1;
            c.contactType = 0;
            c.interrupt = 0;
            //repeater pairs take the caller's sub code both ways
            if (ch.repeater && txSubCode >= 0) {
                c.txType = 1;
                c.rxType = 1;
                c.txSubCode = txSubCode;
                c.rxSubCode = txSubCode;
            }
            //the channel's own CTCSS tone, when it has one, sets the TX tone
            int idx = ch.txTone > 0 ? ctcssIndex(ch.txTone) : -1;
            // A tone with no table entry yields -1 and changes nothing; when both apply, the
            // tone's index replaces only the TX code, so a repeater pair with sub code 5 and a
            // 67.0 Hz tone gets RX code 5 and TX code ctcssIndex(67.0).
            if (idx >= 0) {
                c.txType = 1;
                c.txSubCode = idx;
            }
        }
        return c;
    }

    /** An existing channel equivalent to the given one, or null. */
    private static Channel find(ChannelStore store, Channel c) {
        // Type and both frequencies must match; name, power and band are not compared. Digital
        // channels also need the same cc, inSlot and txContact; analog ones need the same tone
        // types and the same codes wherever a type is non-zero. The first match in store order is
        // returned.
        for (Channel existing : store.all()) {
            if (existing.type == c.type && existing.rxFreq == c.rxFreq && existing.txFreq == c.txFreq) {
                if (c.isDigital()) {
                    if (existing.cc == c.cc
                            && existing.inSlot == c.inSlot
                            && existing.txContact == c.txContact) {
                        return existing;
                    }
                } else if (existing.rxType == c.rxType && existing.txType == c.txType
                        && (c.rxType == 0 || existing.rxSubCode == c.rxSubCode)
                        && (c.txType == 0 || existing.txSubCode == c.txSubCode)) {
                    return existing;
                }
            }
        }
        return null;
    }

    /** Adds the group contact for the DMR simplex talkgroup unless it already exists. */
    private static void ensureSimplexContact(ChannelStore store) {
        // Matches on number and type 1 only, so an existing group contact with that number under
        // any name prevents a second one.
        for (Contact c : store.contacts()) {
            if (c.number == DMR_SIMPLEX_TG && c.type == 1) {
                return;
            }
        }
        Contact c = new Contact();
        c.name = "Simplex";
        c.number = DMR_SIMPLEX_TG;
        c.type = 1;
        store.insertContact(c);
    }

    /**
     * One line per channel: name and RX MHz, the TX frequency only when it differs from RX,
     * the CTCSS tone, and a receive-only, DMR or low-power tag. Channels the device cannot
     * tune are marked as such.
     */
    public static String preview(Preset p) {
        return preview(p, DeviceProfile.detect());
    }

    /**
     * Each line pads the name to 13 characters and shows RX in MHz to four decimals; untunable
     * lines stop after the marker, omitting TX, tone and tags. Tags go receive-only first, then
     * DMR, then low power, and high-power analog channels get none.
     */
    static String preview(Preset p, DeviceProfile dev) {
        StringBuilder sb = new StringBuilder();
        for (Ch ch : p.channels) {
            if (!tunable(dev, ch)) {
                sb.append(String.format(Locale.US, "%-13s %9.4f", ch.name, ch.rx / 1e6))
                        .append("  ").append(Txt.s(R.string.channels_preset_preview_not_tunable)).append("\n");
                continue;
            }
            sb.append(String.format(Locale.US, "%-13s %9.4f", ch.name, ch.rx / 1e6));
            if (ch.tx != ch.rx) {
                sb.append(String.format(Locale.US, " TX %.4f", ch.tx / 1e6));
            }
            if (ch.txTone > 0) {
                sb.append(String.format(Locale.US, " %.1f", ch.txTone));
            }
            sb.append(ch.rxOnly ? "  " + Txt.s(R.string.channels_preset_preview_rx_only)
                    : ch.digital ? "  DMR"
                    : ch.high ? "" : "  " + Txt.s(R.string.channels_preset_preview_low)).append('\n');
        }
        // trim drops the final newline.
        return sb.toString().trim();
    }

    /** FRS/GMRS channel number to MHz: 1-7 and 15-22 at 462 MHz, 8-14 at 467 MHz. */
    private static double frsMhz(int ch) {
        // Example: 1 gives 462.5625, 8 gives 467.5625, 15 gives 462.5500 and 22 gives 462.7250
        // MHz, in 25 kHz steps within each block; numbers outside 1-22 are not rejected and simply
        // extend the arithmetic.
        if (ch <= 7) {
            return 462.5625 + (ch - 1) * 0.025;
        }
        if (ch <= 14) {
            return 467.5625 + (ch - 8) * 0.025;
        }
        return 462.5500 + (ch - 15) * 0.025;
    }
}
