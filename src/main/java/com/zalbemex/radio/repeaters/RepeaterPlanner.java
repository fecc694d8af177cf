/*
 * Turns one repeater record into a channel plan: either a single FM channel, or DMR LISTEN and
 * TALK channels for each time slot, plus the talkgroup contacts those channels need and warnings
 * for cases that yield nothing or lose groups. Both plan overloads lead to the four-argument one.
 * It checks the repeater kind, buckets talkgroups by slot, then builds channels through base,
 * which copies the frequencies, colour code and one shared group array into every channel of a
 * slot. The private helpers trim, nz, toGroups and tgName are stateless, so the planner holds no
 * state between calls.
 */
package com.zalbemex.radio.repeaters;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pure-logic turner of a repeater into a channel plan.
 *
 *   - An analogue repeater (or a mixed one when DMR is not allowed) becomes a
 *     single FM channel.
 *   - A DMR repeater gets, per time slot, one LISTEN channel plus one TALK
 *     channel for each talkgroup the operator may transmit to.
 *   - rxGroupList is capped at {@link #MAX_GROUPS} entries per channel.
 *   - All channels of a slot share rxHz/txHz/colorCode/slotIndex and the
 *     same RX group list.
 *
 * The output is a list of {@link ChannelSpec}s. Whether a channel is LISTEN
 * or TALK is encoded in {@link ChannelSpec#role}. Contacts are collected in
 * {@link Plan#contactsNeeded} keyed by tgId (the same talkgroup is the same
 * contact regardless of channel).
 */
public final class RepeaterPlanner {

    /** Hard limit on RX group list per channel. */
    public static final int MAX_GROUPS = 32;

    /**
     * Only static members are used, so the class is never instantiated.
     */
    private RepeaterPlanner() {}

    /**
     * One channel to write. {@link #role} is "listen" or "talk" for DMR;
     * "fm" for an analogue channel.
     */
    public static final class ChannelSpec {
        /** 0 = DMR, 1 = FM. */
        public int    type        = 0;
        /** 1 for DMR channels, 0 for FM channels. */
        public int    contactType = 1;
        public long   rxHz;
        public long   txHz;
        /** DMR colour code (ignored for FM). */
        public int    cc;
        /** DMR slot index 0 or 1 (ignored for FM). */
        public int    slotIndex;
        /** "listen" — DMR channel per slot, txContact=first TG of the slot, rxGroups set. */
        /** "talk"   — DMR channel per permitted TG, txContact=tgId, same rxGroups. */
        /** "fm"     — analogue channel. */
        public String role;
        /**
         * Always has length MAX_GROUPS, and unused tail entries stay 0. Every channel of a slot
         * holds the same array instance, so changing it for one channel changes it for the whole
         * slot.
         */
        public int[]  groups;
        /** True when the repeater has more than {@link #MAX_GROUPS} RX groups
         *  on this slot, so {@link #groups} holds only the first 32. */
        public boolean groupsTruncated;
        /** The tgId that this channel transmits to. */
        public int    txContact;
        public String name;
        public String toneUp;   // FM only
        public String toneDown; // FM only
        /**
         * Default for DMR channels; the FM branch replaces it with the repeater's value.
         */
        public int    bandwidth = 1; // FM only

        public boolean isFm() { return type == 1; }

        /**
         * The slot is printed one-based, so slotIndex 0 shows as "slot1".
         */
        @Override public String toString() {
            if (type == 1) {
                return "fm " + name + " rx=" + rxHz + " tx=" + txHz
                        + " txTone=" + toneUp + " rxTone=" + toneDown
                        + " bw=" + bandwidth;
            }
            return role + " " + name + " txTG=" + txContact
                    + " slot" + (slotIndex + 1) + " rxGroups=" + java.util.Arrays.toString(groups);
        }
    }

    public static final class Plan {
        public String zoneName;
        public final List<ChannelSpec> channels = new ArrayList<>();
        /** Map of tgId -> display name. */
        public final Map<Integer, String> contactsNeeded = new LinkedHashMap<>();
        /** Warnings to show the operator (e.g. >32 groups on a slot). */
        public final List<String> warnings = new ArrayList<>();
    }

    /**
     * Build a plan for a repeater. {@code talkIds} are tgIds the operator may
     * transmit to. If a TG of the repeater is NOT in this set, no talk channel
     * is produced for it.
     *
     * Passing null for either collection makes the planner treat it as empty.
     */
    public static Plan plan(RepeaterModels.Repeater rep,
                            Set<Integer> talkIds,
                            Map<Integer, String> tgNames) {
        return plan(rep, talkIds, tgNames, true);
    }

    /**
     * @param allowDmr when false, DMR repeaters are skipped with a warning
     *                 instead of producing channels; mixed repeaters fall
     *                 back to a single FM channel.
     */
    public static Plan plan(RepeaterModels.Repeater rep,
                            Set<Integer> talkIds,
                            Map<Integer, String> tgNames,
                            boolean allowDmr) {
        Plan plan = new Plan();
        if (rep == null) { plan.warnings.add(Txt.s(R.string.channels_rep_warn_none)); return plan; }

        // The callsign and city are each stripped of nulls and edge spaces before the 32-character
        // cap is applied, so a repeater with neither yields "»".
        plan.zoneName = trim("»" + nz(rep.callsign) + " " + nz(rep.city), 32);

        // Analogue: a single FM channel, also for mixed repeaters when DMR
        // is not allowed.
        if (rep.fm && (!rep.dmr || !allowDmr)) {
            ChannelSpec ch = new ChannelSpec();
            ch.type = 1;
            ch.contactType = 0;
            ch.rxHz = rep.rxHz;
            ch.txHz = rep.txHz;
            ch.bandwidth = rep.bandwidth;
            ch.toneUp = rep.toneUp;
            ch.toneDown = rep.toneDown;
            ch.role = "fm";
            ch.name = trim(nz(rep.callsign) + " " + nz(rep.city), 32);
            if (ch.name.isEmpty()) ch.name = nz(rep.callsign);
            plan.channels.add(ch);
            return plan;
        }

        // These checks run in order. With allowDmr false, any repeater that did not take the FM
        // branch gets the no-DMR warning, even one that is not DMR at all.
        if (!allowDmr) {
            plan.warnings.add(Txt.s(R.string.channels_rep_warn_no_dmr));
            return plan;
        }
        if (!rep.dmr) {
            plan.warnings.add(Txt.s(R.string.channels_rep_warn_not_dmr_fm));
            return plan;
        }
        if (rep.talkgroups.isEmpty()) {
            plan.warnings.add(Txt.s(R.string.channels_rep_warn_no_tgs));
            return plan;
        }

        // Null inputs are replaced with empty collections. With no talkIds, each slot gets only
        // its LISTEN channel.
        Set<Integer> capSet = talkIds != null ? talkIds : new LinkedHashSet<Integer>();
        Map<Integer, String> names = tgNames != null ? tgNames : new LinkedHashMap<Integer, String>();

        // Group talkgroups by slot (2 stays 2, anything else -> 1); ids <= 0 are skipped.
        Map<Integer, List<Integer>> bySlot = new LinkedHashMap<>();
        for (RepeaterModels.Talkgroup t : rep.talkgroups) {
            int id = t.id;
            if (id <= 0) continue;
            // Any slot value other than 2, including 0 or a negative one, goes to slot 1.
            int slot = t.slot == 2 ? 2 : 1;
            List<Integer> bucket = bySlot.get(slot);
            if (bucket == null) { bucket = new ArrayList<>(); bySlot.put(slot, bucket); }
            // Duplicates are dropped within a slot, but one id may sit in both slots.
            // contactsNeeded keeps only the name from the first occurrence.
            if (!bucket.contains(id)) bucket.add(id);
            if (!plan.contactsNeeded.containsKey(id)) {
                plan.contactsNeeded.put(id, tgName(id, t.name, names));
            }
        }

        // LinkedHashMap keeps slots in first-seen order, so if the first talkgroup is on slot 2,
        // its channels come first. If every id is 0 or less, there are no entries and the plan has
        // no channels and no warning.
        for (Map.Entry<Integer, List<Integer>> e : bySlot.entrySet()) {
            int slotOneBased = e.getKey();
            List<Integer> tgs = e.getValue();
            int[] groups = toGroups(tgs);
            // Example: 40 talkgroups on slot 2 give groups holding the first 32 and a warning
            // built from 2, 40 and 32.
            boolean truncated = tgs.size() > MAX_GROUPS;
            if (truncated) {
                plan.warnings.add(Txt.s(R.string.channels_rep_warn_truncated,
                        slotOneBased, tgs.size(), MAX_GROUPS));
            }

            // The first TG of the slot is the LISTEN channel's TX default.
            int defaultTx = tgs.get(0);

            // The LISTEN channel is made even when its default talkgroup is not in capSet.
            ChannelSpec listen = base(rep, slotOneBased, groups, truncated);
            listen.txContact = defaultTx;
            listen.role = "listen";
            listen.name = trim(nz(rep.callsign) + " S" + slotOneBased, 32);
            plan.channels.add(listen);

            for (Integer tg : tgs) {
                if (!capSet.contains(tg)) continue;
                // tg is unboxed against the int defaultTx, so this compares values, not
                // references.
                if (tg == defaultTx) continue; // already a listen channel
                ChannelSpec talk = base(rep, slotOneBased, groups, truncated);
                talk.txContact = tg;
                talk.role = "talk";
                String label = names.get(tg);
                // The label comes only from tgNames, not from the talkgroup's own name, so it can
                // differ from the contactsNeeded entry. With no entry, the numeric id is used.
                talk.name = trim(nz(rep.callsign) + " " + (label != null ? label : tg), 32);
                plan.channels.add(talk);
            }
        }
        return plan;
    }

    private static ChannelSpec base(RepeaterModels.Repeater rep, int slotOneBased,
                                    int[] groups, boolean truncated) {
        ChannelSpec ch = new ChannelSpec();
        ch.rxHz = rep.rxHz;
        ch.txHz = rep.txHz;
        // A negative colour code falls back to 1.
        ch.cc = rep.cc >= 0 ? rep.cc : 1;
        // Slots arrive one-based (1 or 2) and are stored zero-based.
        ch.slotIndex = slotOneBased - 1;
        ch.groups = groups;
        ch.groupsTruncated = truncated;
        return ch;
    }

    private static int[] toGroups(List<Integer> tgs) {
        int n = Math.min(tgs.size(), MAX_GROUPS);
        // The array always has MAX_GROUPS entries, whatever the list size.
        int[] out = new int[MAX_GROUPS]; // padded to fixed size
        for (int i = 0; i < n; i++) out[i] = tgs.get(i);
        return out;
    }

    /**
     * Order of preference: the talkgroup's own non-empty name, then tgNames, then "TG " followed
     * by the id.
     */
    private static String tgName(int id, String fromTg, Map<Integer, String> names) {
        if (fromTg != null && !fromTg.isEmpty()) return fromTg;
        String n = names.get(id);
        return n != null ? n : ("TG " + id);
    }

    /**
     * Cuts after trimming and trims again, so a cut never leaves a trailing space. Example with
     * max 5: "ABCD EF" gives "ABCD ", which becomes "ABCD". Null gives "".
     */
    static String trim(String s, int max) {
        if (s == null) return "";
        String t = s.trim();
        if (t.length() <= max) return t;
        return t.substring(0, max).trim();
    }

    /**
     * Turns null into "" and strips surrounding spaces, so callers can concatenate safely.
     */
    private static String nz(String s) { return s == null ? "" : s.trim(); }
}
