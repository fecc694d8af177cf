/*
 * Maps a frequency in hertz to a localized description of its use, an optional caution and an
 * amateur flag. of() converts the frequency to MHz and walks an ordered chain of range tests in
 * which the first match wins. Narrow windows such as MURS, railroad and GMRS channels are
 * therefore tested before the broad blocks that contain them. Spot frequencies inside a range are
 * matched with small tolerances. An unlisted frequency gives null, which line() renders as an
 * outside-the-plan text.
 */
package com.solravio;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;

/**
 * Static US VHF/UHF band-plan lookup — how each part of the 2 m and 70 cm
 * amateur bands and a number of nearby allocations is used (beacons,
 * satellite, packet, FM repeater ranges, …) and what to keep off.
 *
 * It is advisory display text only.
 */
public final class BandPlan {

    private BandPlan() {}

    /** One placement: a short human label of the frequency's use, plus an
     *  optional caution (null if none) and whether the point is within an
     *  amateur allocation. */
    public static final class Info {
        public final String use;
        public final String caution;
        public final boolean amateur;
        Info(String use, String caution, boolean amateur) {
            this.use = use; this.caution = caution; this.amateur = amateur;
        }
        /** Single-line, readable form: use with caution, or just use. */
        public String text() {
            // With a caution, both parts go into one resource template; without one, the label is
            // returned unchanged.
            return caution == null ? use : Txt.s(R.string.channels_bandplan_use_caution, use, caution);
        }
    }

    /**
     * The same sentence is exposed to callers as HAM_NOTE; it is a fixed English string, not a
     * resource.
     */
    private static final String HAM = "Amateur licence needed to transmit";
    /** Transmit note for an amateur allocation. */
    public static final String HAM_NOTE = HAM;

    /**
     * ham and hamCare set amateur to true and other sets it to false; only hamCare and other carry
     * a caution.
     */
    private static Info ham(String use) { return new Info(use, null, true); }
    private static Info hamCare(String use, String caution) { return new Info(use, caution, true); }
    private static Info other(String use, String caution) { return new Info(use, caution, false); }

    /**
     * Band-plan entry for {@code hz}, or null outside every allocation
     * described here.
     */
    public static Info of(long hz) {
        // Floating-point MHz lets every boundary below be written as a decimal; for example
        // 146520000 Hz becomes 146.52 and lands on the national simplex entry.
        double mhz = hz / 1_000_000.0;

        // In this branch each else-if tests only an upper bound, because earlier branches have
        // already taken the lower frequencies. The APRS test at 144.39 uses ±5.1 kHz and comes
        // before the 144.50 bound. So 144.385–144.395 reads as APRS, while the rest of
        // 144.30–144.50 reads as new satellite/miscellaneous. Between 144.90 and 145.10,
        // 145.01–145.09 inclusive is labelled packet and the rest weak-signal FM.
        if (mhz >= 144 && mhz < 148) {               // 2 m ham
            // 144.0–144.1 is the CW/EME window.
            if (mhz < 144.1)
                return hamCare(Txt.s(R.string.channels_bandplan_2_m_cw_moonbounce_eme), Txt.s(R.string.channels_bandplan_no_fm_here));
            else if (mhz < 144.275)
                return hamCare(Txt.s(R.string.channels_bandplan_2_m_weak_signal_ssb), Txt.s(R.string.channels_bandplan_no_fm_here));
            else if (mhz < 144.30)
                return hamCare(Txt.s(R.string.channels_bandplan_2_m_beacons), Txt.s(R.string.channels_bandplan_do_not_transmit));
            else if (Math.abs(mhz - 144.39) < 0.0051)
                return ham(Txt.s(R.string.channels_bandplan_aprs_north_american_packet_frequency));
            else if (mhz < 144.50)
                return hamCare(Txt.s(R.string.channels_bandplan_2_m_new_satellite_miscellaneous), Txt.s(R.string.channels_bandplan_keep_fm_off));
            else if (mhz < 144.60)
                return hamCare(Txt.s(R.string.channels_bandplan_2_m_linear_translator_inputs), Txt.s(R.string.channels_bandplan_satellites_translators_not_fm));
            else if (mhz < 144.90)
                return ham(Txt.s(R.string.channels_bandplan_2_m_fm_repeater_inputs));
            else if (mhz < 145.10)
                return ham(mhz >= 145.01 && mhz <= 145.09 ? Txt.s(R.string.channels_bandplan_2_m_packet) : Txt.s(R.string.channels_bandplan_2_m_weak_signal_fm));
            else if (mhz < 145.20)
                return hamCare(Txt.s(R.string.channels_bandplan_2_m_linear_translator_outputs), Txt.s(R.string.channels_bandplan_not_fm));
            else if (mhz < 145.50)
                return ham(Txt.s(R.string.channels_bandplan_2_m_fm_repeater_outputs));
            else if (mhz < 145.80)
                return ham(Txt.s(R.string.channels_bandplan_2_m_miscellaneous_experimental));
            else if (mhz < 146.00) {
                // Spot channels in the satellite subband use ±5.1 kHz windows; 145.80 and 145.825
                // are 25 kHz apart, so their windows cannot overlap. Anything else from 145.80 up
                // to 146.00 gets the generic subband label.
                String u =
                        Math.abs(mhz - 145.80) < 0.0051 ? Txt.s(R.string.channels_bandplan_iss_voice_downlink)
                        : Math.abs(mhz - 145.825) < 0.0051 ? Txt.s(R.string.channels_bandplan_satellite_aprs_iss_moved_437)
                        : Math.abs(mhz - 145.99) < 0.0051 ? Txt.s(R.string.channels_bandplan_iss_repeater_uplink)
                        : Txt.s(R.string.channels_bandplan_2_m_satellite_subband);
                // Every point in this subband carries the satellites-only caution, whether or not
                // it is a spot channel.
                return hamCare(u, Txt.s(R.string.channels_bandplan_satellites_only_no_terrestrial_fm));
            } else if (mhz < 146.40)
                return ham(Txt.s(R.string.channels_bandplan_2_m_fm_repeater_inputs));
            else if (mhz < 146.60)
                return ham(Math.abs(mhz - 146.52) < 0.0051 ? Txt.s(R.string.channels_bandplan_2_m_national_fm_simplex) : Txt.s(R.string.channels_bandplan_2_m_fm_simplex));
            else if (mhz < 147.00)
                return ham(Txt.s(R.string.channels_bandplan_2_m_fm_repeater_outputs));
            else if (mhz < 147.40)
                return ham(Txt.s(R.string.channels_bandplan_2_m_fm_repeater_outputs_2));
            else if (mhz < 147.60)
                return ham(Txt.s(R.string.channels_bandplan_2_m_fm_simplex));
            else
                return ham(Txt.s(R.string.channels_bandplan_2_m_fm_repeater_inputs));
        } else if (mhz >= 420 && mhz < 450) {        // 70 cm ham
            // The 70 cm branch uses the same upper-bound-only pattern. 446.0 ±5.1 kHz is singled
            // out as national simplex within 445–447, and 447–450 reuses the local repeater label.
            if (mhz < 432.00)
                return ham(Txt.s(R.string.channels_bandplan_70_cm_amateur_television_links));
            else if (mhz < 432.07)
                return hamCare(Txt.s(R.string.channels_bandplan_70_cm_moonbounce_eme), Txt.s(R.string.channels_bandplan_no_fm_here));
            else if (mhz < 432.30)
                return hamCare(Txt.s(R.string.channels_bandplan_70_cm_weak_signal_cw), Txt.s(R.string.channels_bandplan_no_fm_here));
            else if (mhz < 433.00)
                return hamCare(Txt.s(R.string.channels_bandplan_70_cm_weak_signal_beacons), Txt.s(R.string.channels_bandplan_no_fm_here));
            else if (mhz < 435.00)
                return ham(Txt.s(R.string.channels_bandplan_70_cm_auxiliary_repeater_links));
            else if (mhz < 438.00) {
                // These windows are wider and do overlap: 437.825 ±15.1 kHz covers
                // 437.8099–437.8401, and 437.8 ±10.1 kHz covers 437.7899–437.8101. The APRS entry
                // is tested first, so it wins the overlap; for example 437.810 gives |−0.015| <
                // 0.0151, which is APRS, not repeater.
                String u =
                        Math.abs(mhz - 437.825) < 0.0151 ? Txt.s(R.string.channels_bandplan_iss_aprs_digipeater)
                        : Math.abs(mhz - 437.55) < 0.0151 ? Txt.s(R.string.channels_bandplan_iss_sstv_downlink)
                        : Math.abs(mhz - 437.8) < 0.0101 ? Txt.s(R.string.channels_bandplan_iss_repeater_downlink)
                        : Txt.s(R.string.channels_bandplan_70_cm_satellite_subband);
                return hamCare(u, Txt.s(R.string.channels_bandplan_satellites_only_no_terrestrial_fm));
            } else if (mhz < 442.00)
                return ham(Txt.s(R.string.channels_bandplan_70_cm_amateur_television_repeaters));
            else if (mhz < 445.00)
                return ham(Txt.s(R.string.channels_bandplan_70_cm_fm_repeaters_local));
            else if (mhz < 447.00)
                return ham(Math.abs(mhz - 446.0) < 0.0051
                        ? Txt.s(R.string.channels_bandplan_70_cm_national_fm_simplex) : Txt.s(R.string.channels_bandplan_70_cm_fm_simplex_links));
            else
                return ham(Txt.s(R.string.channels_bandplan_70_cm_fm_repeaters_local));            // 447.000–450.000
        } else if (mhz >= 136 && mhz < 137) {        // space operations / aviation
            // The non-amateur allocations follow. All use other(), so amateur is false, and every
            // one carries a caution except MURS.
            return other(Txt.s(R.string.channels_bandplan_space_operations_aviation), Txt.s(R.string.channels_bandplan_receive_only));
        } else if (mhz >= 137 && mhz < 138) {        // satellite downlinks
            return other(Txt.s(R.string.channels_bandplan_weather_other_satellites_downlinks), Txt.s(R.string.channels_bandplan_receive_only));
        } else if (mhz >= 138 && mhz < 144) {
            // The 138–144 block and the 148–150.8 block sit on either side of the 2 m band and get
            // the same government label.
            return other(Txt.s(R.string.channels_bandplan_us_government_military), Txt.s(R.string.channels_bandplan_do_not_transmit));
        } else if (mhz >= 148 && mhz < 150.8) {
            return other(Txt.s(R.string.channels_bandplan_us_government_military), Txt.s(R.string.channels_bandplan_do_not_transmit));
        } else if (mhz >= 151.8175 && mhz <= 151.9425) {          // MURS
            // Checked before the broad 150.8–156 block so MURS isn't labelled
            // as land mobile there.
            return other(Txt.s(R.string.channels_bandplan_murs_licence_free_2_w), null);
        } else if (Math.abs(mhz - 154.570) < 0.006 || Math.abs(mhz - 154.600) < 0.006) {
            // 154.57 / 154.6 get the same MURS label.
            return other(Txt.s(R.string.channels_bandplan_murs_licence_free_2_w), null);
        } else if (mhz >= 150.8 && mhz < 156) {
            // Only 150.8–156 frequencies that missed both MURS tests above reach this block. The
            // MURS range uses inclusive bounds 151.8175–151.9425, and the 154.57 and 154.6 points
            // use ±6 kHz. For example, 151.88 is MURS and 152.0 falls here.
            return other(Txt.s(R.string.channels_bandplan_land_mobile_public_safety_business), Txt.s(R.string.channels_bandplan_licensed_users_only_public_safety));
        } else if (mhz >= 156 && mhz <= 157.45) {     // marine VHF
            // Both marine bounds are inclusive, so 157.45 is marine and the next block starts
            // strictly above it.
            return other(Txt.s(R.string.channels_bandplan_marine_vhf), Txt.s(R.string.channels_bandplan_receive_only_radio));
        } else if (mhz >= 159.81 && mhz <= 161.565) { // AAR railroad channels
            // Checked before the broad land-mobile block so these aren't mislabelled.
            return other(Txt.s(R.string.channels_bandplan_aar_railroad_channels), Txt.s(R.string.channels_bandplan_receive_only_radio));
        } else if (mhz > 157.45 && mhz < 162.4) {
            // This block covers 157.45–162.4 minus the railroad range tested above. From 161.6 up
            // it is labelled shore/land mobile, so 161.565–161.6 falls back to the business label.
            return other(mhz >= 161.6
                    ? Txt.s(R.string.channels_bandplan_marine_shore_stations_land_mobile)
                    : Txt.s(R.string.channels_bandplan_land_mobile_business_industry_utilities),
                    Txt.s(R.string.channels_bandplan_licensed_users_only));
        } else if (mhz >= 162.4 && mhz <= 162.55) {   // NOAA WX radio
            // The range is inclusive, 162.4–162.55, and the federal block below starts strictly
            // above 162.55, leaving no gap and no overlap.
            return other(Txt.s(R.string.channels_bandplan_noaa_weather_radio), Txt.s(R.string.channels_bandplan_receive_only));
        } else if (mhz > 162.55 && mhz <= 174) {
            return other(Txt.s(R.string.channels_bandplan_us_federal_government), Txt.s(R.string.channels_bandplan_do_not_transmit));
        } else if (mhz >= 400 && mhz < 406.1) {
            // 400–420 is split at 406.1 between balloons/satellites and federal use; 420 is where
            // the 70 cm branch above begins.
            return other(Txt.s(R.string.channels_bandplan_weather_balloons_satellites), Txt.s(R.string.channels_bandplan_do_not_transmit));
        } else if (mhz >= 406.1 && mhz < 420) {
            return other(Txt.s(R.string.channels_bandplan_us_federal_government), Txt.s(R.string.channels_bandplan_do_not_transmit));
        } else if (frs(mhz)) {                        // FRS/GMRS channel centres
            // FRS centres are tested before the GMRS-input block and the 450–470 block that
            // contain them; within 467.5–467.72 the label names channels 8–14.
            return other(mhz >= 467.5 && mhz <= 467.72 ? Txt.s(R.string.channels_bandplan_frs_gmrs_channels_8_14) : Txt.s(R.string.channels_bandplan_frs_gmrs),
                    Txt.s(R.string.channels_bandplan_gmrs_needs_fcc_licence_frs));
        } else if (mhz >= 467.5375 && mhz <= 467.7375) {     // GMRS repeater inputs
            // Checked before the broader land-mobile block so GMRS isn't mislabelled.
            return other(Txt.s(R.string.channels_bandplan_gmrs_repeater_inputs), Txt.s(R.string.channels_bandplan_fcc_gmrs_licence_needed));
        } else if (mhz >= 450 && mhz < 470) {
            // Catches the rest of 450–470. For example, 467.5625 is channel 8 and is matched by
            // frs(). 467.575 is 12.5 kHz from every centre, so it misses frs() and lands in the
            // GMRS repeater-input range above, not here.
            return other(Txt.s(R.string.channels_bandplan_land_mobile_business_public_safety), Txt.s(R.string.channels_bandplan_licensed_users_only));
        } else if (mhz >= 470 && mhz <= 480) {
            // Below 136 MHz, in gaps such as 174–400 MHz, and above 480 MHz, the chain ends in
            // null.
            return other(Txt.s(R.string.channels_bandplan_land_mobile_some_cities_tv), Txt.s(R.string.channels_bandplan_licensed_users_only));
        } else
            return null;
    }

    /** True if {@code mhz} is within ±3 kHz of an FRS/GMRS channel centre
     *  (1–7: 462.5625–.7125; 8–14: 467.5625–.7125; 15–22: 462.5500–.7250,
     *  25 kHz steps). */
    private static boolean frs(double mhz) {
        // Each centre is computed from its channel group; for example channel 7 is 462.5625 + 0.15
        // = 462.7125 and channel 22 is 462.55 + 0.175 = 462.725. Channels 15–22 interleave 12.5
        // kHz away from channels 1–7.
        for (int ch = 1; ch <= 22; ch++) {
            double c = ch <= 7 ? 462.5625 + 0.025 * (ch - 1)
                     : ch <= 14 ? 467.5625 + 0.025 * (ch - 8)
                     : 462.5500 + 0.025 * (ch - 15);
            // The strict ±3 kHz test is far narrower than the 12.5 kHz spacing, so at most one
            // channel can match.
            if (Math.abs(mhz - c) < 0.003) return true;
        }
        return false;
    }

    /** Single line with the frequency and its description, or an
     *  "outside" text if unmapped. */
    public static String line(long hz) {
        // A null from of() becomes the outside text; the frequency is formatted by Txt.freqMhz
        // with 4 as its second argument.
        Info i = of(hz);
        String freq = Txt.freqMhz(hz, 4);
        return Txt.s(R.string.channels_bandplan_line, freq, i == null ? Txt.s(R.string.channels_bandplan_outside) : i.text());
    }
}
