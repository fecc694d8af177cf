/*
 * Holds, for one session, a talkgroup that replaces a digital channel's programmed call target,
 * plus the list of targets offered for choosing one. At most one channel has an override at a
 * time: set records it, onApply drops it when any other channel is applied, and talkgroup, call
 * and groups read it. Reads and writes of the two fields synchronise on the instance.
 */
package com.zalbemex;

import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayList;
import java.util.List;

/**
 * A session-only digital talkgroup override for one channel.
 */
public final class TalkgroupOverride {

    /**
     * -1 means no override. Real channels have positive ids, so -1 never matches one.
     */
    private long channelId = -1;
    private int tg;

    /**
     * A channel was applied. Any channel other than the overridden one drops
     * the override.
     */
    public synchronized void onApply(ChannelStore.Channel c) {
        // Reapplying the overridden channel keeps the override. A null channel or one with a
        // non-positive id clears it.
        if (c == null || c.id <= 0 || c.id != channelId) {
            channelId = -1;
            tg = 0;
        }
    }

    /**
     * Set the override for a digital channel. A non-positive {@code tg}, or the
     * channel's own programmed talkgroup, clears it.
     *
     * @return false when {@code c} is not a usable digital channel.
     */
    public synchronized boolean set(ChannelStore.Channel c, int tg) {
        if (c == null || !c.isDigital() || c.id <= 0) return false;
        // Choosing the channel's own programmed group target counts as clearing, so the override
        // is never equal to the programmed group.
        if (tg <= 0 || (tg == c.txContact && c.contactType == 1)) {
            channelId = -1;
            this.tg = 0;
            return true;
        }
        channelId = c.id;
        this.tg = tg;
        return true;
    }

    /** The active override for this channel, or 0. */
    public synchronized int talkgroup(ChannelStore.Channel channel) {
        return channel != null && channel.id > 0 && channel.id == channelId ? tg : 0;
    }

    /**
     * The call for a digital channel: the held override as a group call, else
     * the programmed target with its own type.
     *
     * @return {number, contactType}
     */
    public int[] call(ChannelStore.Channel channel) {
        // The override is always sent with type 1, whatever contactType the channel is programmed
        // with.
        int held = talkgroup(channel);
        return held > 0
                ? new int[] { held, 1 }
                : new int[] { channel.txContact, channel.contactType };
    }

    /**
     * Returns channel.groups itself, not a copy, when there is no override or the list already
     * contains it.
     */
    public int[] groups(ChannelStore.Channel channel) {
        return withTalkgroup(channel.groups, talkgroup(channel));
    }

    /** Put {@code tg} at the front of a copy of {@code base} (at most 32 entries),
     *  unless it is already present. */
    static int[] withTalkgroup(int[] base, int tg) {
        if (tg <= 0) return base;
        for (int value : base) if (value == tg) return base;
        // Keeping at most 31 base entries caps the result at 32. Example: [10, 20, 30] with tg 5
        // gives [5, 10, 20, 30]; a 40-entry base loses its last 9.
        int copied = Math.min(base.length, 31);
        int[] out = new int[copied + 1];
        out[0] = tg;
        System.arraycopy(base, 0, out, 1, copied);
        return out;
    }

    /** One offered target. */
    public static final class Option {
        public final int number;
        public final int type;
        public final String label;
        /** True for the channel's programmed target. */
        public final boolean programmed;
        Option(int number, int type, String label, boolean programmed) {
            this.number = number;
            this.type = type;
            this.label = label;
            this.programmed = programmed;
        }
    }

    /** The offered targets: the programmed one first, then each distinct
     *  group contact. */
    public static List<Option> options(
            ChannelStore.Channel channel, List<ChannelStore.Contact> contacts) {
        List<Option> out = new ArrayList<>();
        // Type 1 is labelled "TG ", type 2 uses the localised "all" word, and any other type is
        // labelled "ID ".
        String wordKind = channel.contactType == 1 ? "TG "
                : channel.contactType == 2 ? Txt.s(R.string.channels_tg_kind_all) + " " : "ID ";
        String name = null;
        if (contacts != null) {
            for (ChannelStore.Contact c : contacts) {
                // A channel of type 0 is matched against type-0 contacts, and any other channel
                // type against type-1 contacts. When several contacts match, the last one's name
                // wins.
                if (c.number == channel.txContact
                        && c.type == (channel.contactType == 0 ? 0 : 1)) name = c.name;
            }
        }
        // The programmed entry is always first and always present, even when no contact names it.
        out.add(new Option(channel.txContact, channel.contactType,
                Txt.s(R.string.channels_tg_programmed,
                        wordKind + channel.txContact + (name == null || name.isEmpty() ? "" : "  " + name)),
                true));
        if (contacts != null) for (ChannelStore.Contact c : contacts) {
            // only group contacts are offered
            if (c.type != 1 || c.number <= 0) continue;
            if (c.number == channel.txContact && channel.contactType == 1) continue;
            boolean seen = false;
            // A number already in the list as type 1 is not added again, so duplicate contacts
            // appear once.
            for (Option o : out) if (o.number == c.number && o.type == 1) seen = true;
            if (!seen) out.add(new Option(c.number, 1, "TG " + c.number
                    + (c.name.isEmpty() ? "" : "  " + c.name), false));
        }
        return out;
    }
}
