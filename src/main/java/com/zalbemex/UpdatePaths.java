/*
 * Splits a release feed into a stable or beta channel by membership (prerelease flag or hyphen in
 * the version), not by number. It then compares that channel with the installed version to build a
 * Path: the newest release, whether it is newer, whether switching would be a downgrade, and which
 * releases overtake the installed one. The text helpers cut each release's own notes, flatten
 * their markdown and join them into a length-limited change list. changes relies on path having
 * already filled since newest first. All members are static and share no state.
 */
package com.zalbemex;

import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Auswahl und Darstellung von Update-Pfaden aus den Release-Notes.
 *
 * <p>Der Geräte-Schalter teilt das Feed nach der <strong>Zugehörigkeit</strong>
 * (stabil oder Beta), nicht nach Zahlen: {@code 1.0.3-beta2} ist neuer als
 * {@code 1.0.2}, gehört aber in den Beta-Kanal. Das macht Downgrades sichtbar –
 * wer Beta läuft und «stabil» wählt, bekommt den letzten stabilen Stand vorgeschlagen.
 */
public final class UpdatePaths {

    /** Ergebnis für einen Kanal, bezogen auf den installierten Stand. */
    public static final class Path {
        /** Neuestes Release des gewählten Kanals, sonst {@code null}. */
        public Updater.Release newest;

        /** {@code true}: {@link #newest} liegt über dem installierten Stand. */
        public boolean newer;

        /** Der Wechsel führt abwärts (Beta → stabil mit niedrigerer Zahl). */
        public boolean downgrade;

        /** Releases, die den installierten Stand überholen, neueste zuerst. */
        public final List<Updater.Release> since = new ArrayList<>();
    }

    private UpdatePaths() {
    }

    /** Das Release ist eine Vorabversion: Vorab-Flag oder Bindestrich ({@code -beta2}). */
    public static boolean isBeta(Updater.Release r) {
        // A release without the flag still counts as beta if its version has a hyphen, e.g.
        // 1.0.3-beta2.
        return r.prerelease || r.version.contains("-");
    }

    /**
     * Filtert {@code releases} nach Kanal und liefert den Pfad.
     *
     * @param releases  alle bekannten Releases
     * @param current   installierter Versionsname
     * @param betaUser  Nutzer hat den Beta-Kanal gewählt
     */
    public static Path path(List<Updater.Release> releases, String current, boolean betaUser) {
        Path out = new Path();
        List<Updater.Release> onChannel = new ArrayList<>();
        for (Updater.Release r : releases) {
            // Matching isBeta against betaUser keeps exactly one channel, so a stable user never
            // sees beta releases.
            if (isBeta(r) == betaUser) onChannel.add(r);
        }
        // Absteigend nach Version sortieren, damit der oberste Eintrag der neueste ist.
        onChannel.sort((a, b) -> Updater.compareVersions(b.version, a.version));
        // An empty channel leaves newest null, both flags false and since empty.
        if (onChannel.isEmpty()) return out;
        out.newest = onChannel.get(0);
        out.newer = Updater.compareVersions(out.newest.version, current) > 0;
        // Stabil gewählt, Beta installiert und das neueste stabile Release liegt
        // darunter: der Wechsel wäre ein Downgrade.
        out.downgrade = !betaUser && current.contains("-") && Updater.compareVersions(out.newest.version, current) < 0;
        for (Updater.Release r : onChannel) {
            // since inherits the descending order of onChannel, and a release equal to the
            // installed version is left out.
            if (Updater.compareVersions(r.version, current) > 0) out.since.add(r);
        }
        return out;
    }

    /**
     * Liefert nur den <strong>eigenen</strong> Text eines Release: den Abschnitt
     * unter {@code ## What's New} bis zur nächsten Überschrift, sonst den Text
     * ohne Zitatzeilen bis zur ersten Unterüberschrift.
     */
    public static String ownNotes(String notes) {
        if (notes == null) return "";
        String s = notes.replace("\r", "");
        // Die Überschrift wird in Kleinbuchstaben verglichen.
        int news = indexOfHeading(s, "what's new");
        if (news >= 0) {
            // The search starts past the heading's own "## ". It matches only a following
            // level-two heading, because "\n### " has no space after its second hash.
            int next = s.indexOf("\n## ", news + 3);
            int from = s.indexOf('\n', news);
            return s.substring(from + 1, next < 0 ? s.length() : Math.max(next, from + 1)).trim();
        }
        // Ohne solchen Abschnitt: Zitatzeilen entfernen und ab der ersten
        // Unterüberschrift abschneiden.
        String out = s.replaceAll("(?m)^>.*\n?", "").trim();
        int cut = out.indexOf("\n## ");
        return (cut > 0 ? out.substring(0, cut) : out).trim();
    }

    /** Erste Position von {@code ## …} am Zeilenanfang, auf die {@code lower}
     *  (z. B. «what's new») kleinschreibend folgt, sonst -1. */
    private static int indexOfHeading(String s, String lower) {
        int pos = 0;
        while ((pos = s.indexOf("## ", pos)) >= 0) {
            // Only "## " at a line start counts as a heading.
            if (pos == 0 || s.charAt(pos - 1) == '\n') {
                int from = pos + 3;
                // The window is clipped to the string end so substring cannot overflow. startsWith
                // checks only the prefix, so "## What's New in 1.2" matches too.
                int to = Math.min(s.length(), from + lower.length() + 2);
                if (s.substring(from, to).toLowerCase(Locale.US).startsWith(lower)) return pos;
            }
            pos += 3;
        }
        return -1;
    }

    /**
     * Reduziert Markdown in den Release-Notes auf lesbaren Text:
     * Überschriften werden großgeschrieben, Links zu ihrem Text, Sternlisten zu
     * echten Punkten, Fett-/Kursiv- und Code-Markierung fällt weg.
     */
    public static String plain(String md) {
        if (md == null) return "";
        StringBuilder out = new StringBuilder();
        for (String line : md.replace("\r", "").split("\n")) {
            // Uppercasing with Locale.ROOT keeps the result independent of the device locale.
            if (line.matches("^#{1,6} .*")) {
                line = line.replaceFirst("^#{1,6} ", "").toUpperCase(Locale.ROOT);
            }
            // Bold is stripped before single-star italics so that ** is not read as two italics.
            // The lookarounds and the non-space after the opening star keep a "* " list marker
            // intact for the final bullet replacement.
            line = line.replaceAll("\\[([^\\]]+)\\]\\(([^)]+)\\)", "$1")
                    .replaceAll("\\*\\*([^*]+)\\*\\*", "$1")
                    .replaceAll("(?<![\\w*])\\*([^*\\s][^*]*)\\*(?![\\w*])", "$1")
                    .replaceAll("`([^`]+)`", "$1")
                    .replaceFirst("^(\\s*)[-*] ", "$1• ");
            out.append(line).append('\n');
        }
        // Collapses runs of blank lines into a single blank line.
        return out.toString().replaceAll("\n{3,}", "\n\n").trim();
    }

    /**
     * Änderungsliste der Pfad-Releases, neueste zuerst; liegt sie über
     * {@code limit}, wird sie gekürzt und endet mit «…».
     */
    public static String changes(Path path, int limit) {
        StringBuilder sb = new StringBuilder();
        for (Updater.Release r : path.since) {
            String notes = plain(ownNotes(r.notes));
            sb.append("▸ ").append(r.version)
                    .append(r.published.isEmpty() ? "" : "  (" + r.published + ")").append('\n')
                    .append(notes.isEmpty() ? Txt.s(R.string.device_paths_no_notes) : notes)
                    .append("\n\n");
            // The limit is checked only after a whole entry. Example: with limit 500 and 620
            // characters after the second entry, the first 500 are kept, "…" is appended and later
            // releases are skipped.
            if (sb.length() > limit) {
                sb.setLength(limit);
                sb.append("…");
                break;
            }
        }
        // trim drops the blank line that follows the last entry.
        return sb.toString().trim();
    }
}
