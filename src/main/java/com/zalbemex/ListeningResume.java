/*
 * Keeps a list of listening modes as one string and turns it back into modes. The list is a ";"
 * joined set of pieces, and each piece is a kind, sometimes followed by ":" and its detail. A
 * piece that cannot be read is dropped. remember and forget each decode the whole list, edit it
 * and encode it again, so the list holds at most one mode of each kind, and a pager monitor takes
 * the place of a plain pager listen. onBroadcast and reason produce a Reason, and toResume returns
 * the saved modes only when it is given one. Every method is static and works only on the values
 * passed in.
 */
package com.zalbemex;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Which listening modes to put back when the process comes back: pager and APRS listening, the pager
 * monitor, and SSTV. The modes are saved as a string and only handed back when there is a reason to
 * resume.
 *
 * <p>Pure logic and a storage encoding; this type decides what is remembered and what to do with it.
 */
public final class ListeningResume {

    /** The kinds of mode that can be put back. */
    public static final String PAGER = "pager";
    /** Pager monitoring, a scan of several channels at one baud rate. */
    public static final String PAGER_MONITOR = "pagermon";
    public static final String APRS = "aprs";
    public static final String SSTV = "sstv";

    private ListeningResume() { }

    /** One remembered mode: a kind, and the SSTV park distinguishing a parked decoder from a retune. */
    public static final class Mode {
        public final String kind;
        /**
         * Only SSTV reads this flag; every other factory sets it to false.
         */
        public final boolean park;
        /** The pager monitor baud rate, 0 for every other mode. */
        public final int baud;
        /** The pager monitor channels, never null for the pager monitor, null for every other mode. */
        public final int[] hz;

        /**
         * The constructor stores hz as given; only the pagerMonitor factory makes a copy.
         */
        Mode(String kind, boolean park, int baud, int[] hz) {
            this.kind = kind;
            this.park = park;
            this.baud = baud;
            this.hz = hz;
        }

        /** This mode's saved piece, the kind alone, or the kind and its detail behind a colon. */
        String encode() {
            if (SSTV.equals(kind)) {
                // Gives "sstv:park" for a parked decoder and "sstv:channel" for a retune.
                return SSTV + ":" + (park ? "park" : "channel");
            }
            if (PAGER_MONITOR.equals(kind)) {
                // With baud 1200 and channels {100, 200} this builds "pagermon:1200:100,200". With
                // no channels it builds "pagermon:1200:", and decode skips that piece.
                StringBuilder sb = new StringBuilder(PAGER_MONITOR).append(':').append(baud).append(':');
                for (int i = 0; i < hz.length; i++) {
                    sb.append(i > 0 ? "," : "").append(hz[i]);
                }
                return sb.toString();
            }
            // Pager and APRS have no detail, so their piece is the kind alone.
            return kind;
        }
    }

    /** The preference the modes are saved under, a ";" joined list. */
    public static final String KEY = "resumeModes";

    /** The preference marking a resume as pending. */
    public static final String PENDING = "resumePending";

    /** The history column kind for the listening mode. */
    public static final String HISTORY_KIND = "mode";

    /** Whether a mode keeps the VFO: APRS, the pager monitor and a parked SSTV decoder do. */
    public static boolean holdsVfo(Mode m) {
        return APRS.equals(m.kind) || PAGER_MONITOR.equals(m.kind)
                || (SSTV.equals(m.kind) && m.park);   // a park holds the vfo, a retune does not
    }

    /** APRS listening. */
    public static Mode aprs() {
        return new Mode(APRS, false, 0, null);
    }

    /** SSTV, distinguishing the two ways to leave it: parked decoding, or retuned. */
    public static Mode sstv(boolean park) {
        return new Mode(SSTV, park, 0, null);
    }

    /** Plain pager listening, with no channels to rescan. */
    public static Mode pager() {
        return new Mode(PAGER, false, 0, null);
    }

    /** Pager monitoring a scan of several channels at this baud rate; the channels are copied. */
    public static Mode pagerMonitor(int[] hz, int baud) {
        // A null channel array becomes an empty one, so hz is never null for a monitor.
        return new Mode(PAGER_MONITOR, false, baud, hz == null ? new int[0] : hz.clone());
    }

    /** The modes a saved list names, in order, an unrecognised piece dropped rather than guessed at. */
    public static List<Mode> decode(String s) {
        List<Mode> out = new ArrayList<>();
        // The result is always a new list that the caller can change, even for null or empty
        // input.
        if (s == null || s.isEmpty()) {
            return out;
        }
        // An empty piece, as between two ";", reaches the default case and is skipped.
        for (String part : s.split(";")) {
            // The -1 limit keeps trailing empty fields, so "pagermon:1200:" splits into three bits
            // and the third one is empty.
            String[] bits = part.split(":", -1);
            try {
                switch (bits[0]) {
                    case APRS:
                        out.add(aprs());
                        break;
                    case PAGER:
                        out.add(pager());
                        break;
                    case SSTV:
                        // Any detail other than "park", or no detail at all, decodes as a retune.
                        out.add(sstv(bits.length > 1 && "park".equals(bits[1])));
                        break;
                    case PAGER_MONITOR:
                        if (bits.length >= 3 && !bits[2].isEmpty()) {
                            String[] freqs = bits[2].split(",");
                            int[] hz = new int[freqs.length];
                            for (int i = 0; i < freqs.length; i++) {
                                // The channel values are trimmed before parsing. A value that is
                                // not a number throws, and the catch below drops only this piece.
                                hz[i] = Integer.parseInt(freqs[i].trim());
                            }
                            out.add(pagerMonitor(hz, Integer.parseInt(bits[1].trim())));
                        }
                        break;
                    default:
                        break;                // unknown kind
                }
            } catch (NumberFormatException bad) {
                // Corrupt list piece, dropped rather than guessed at.
            }
        }
        return out;
    }

    /** The saved string for a list of modes. */
    static String encode(List<Mode> modes) {
        StringBuilder sb = new StringBuilder();
        for (Mode m : modes) {
            // Puts ";" only between pieces, so an empty list encodes to an empty string.
            sb.append(sb.length() > 0 ? ";" : "").append(m.encode());
        }
        return sb.toString();
    }

    /**
     * A list with this mode saved as the only one of its kind, an SSTV mode replaces any other SSTV mode,
     * and a pager monitor replaces a plain pager listen, which it subsumes: a scan is listening to a pager.
     */
    public static String remember(String list, Mode mode) {
        List<Mode> modes = decode(list);
        // Example: with "pager;aprs", remembering a pager monitor removes "pager" and gives
        // "aprs;pagermon:...". The new mode always goes last.
        modes.removeIf(m -> m.kind.equals(mode.kind)
                || (PAGER_MONITOR.equals(mode.kind) && PAGER.equals(m.kind)));
        modes.add(mode);
        return encode(modes);
    }

    /** A list with every mode of a given kind taken off; forgetting the pager also drops the pager monitor. */
    public static String forget(String list, String kind) {
        List<Mode> modes = decode(list);
        // The reverse of remember: forgetting "pager" also removes any "pagermon" piece, but
        // forgetting "pagermon" leaves a plain pager.
        modes.removeIf(m -> m.kind.equals(kind) || (PAGER.equals(kind) && PAGER_MONITOR.equals(m.kind)));
        return encode(modes);
    }

    /** Why saved modes are being resumed. */
    public enum Reason { RESTART, UPDATE, BOOT, REPLUG }

    /** The reason to act on a broadcast, null when there is nothing to resume. */
    public static Reason onBroadcast(boolean coming, boolean booted) {
        // When both flags are set, coming wins, so the result is UPDATE and not BOOT.
        if (coming) {
            return Reason.UPDATE;
        }
        return booted ? Reason.BOOT : null;
    }

    /** Whether a replug resumes: some mode is saved and no recognised reason is pending. */
    public static boolean replugResumes(String list, String reason) {
        // Decodes the list to check it, so a list made only of unreadable pieces counts as empty.
        return !decode(list).isEmpty() && reason(reason) == null;
    }

    /** A saved reason back as one, null for a missing or unrecognised name. */
    public static Reason reason(String name) {
        if (name == null) {
            return null;
        }
        try {
            // valueOf matches the exact constant name, such as "BOOT". Other letter case counts as
            // unrecognised and gives null.
            return Reason.valueOf(name);
        } catch (IllegalArgumentException nope) {
            return null;
        }
    }

    /** The modes to put back, and only ever on a reason to resume, never a plain start. */
    public static List<Mode> toResume(String list, Reason reason) {
        // A null reason gives a new empty list; the saved string is never read in that case.
        if (reason == null) {
            return new ArrayList<>();
        }
        return decode(list);
    }
}
