/*
 * Turns the text of a pager RIC box into an ordered array of RICs with no duplicates. Tokens are
 * split on commas, semicolons and whitespace. All-digit tokens are parsed as RICs, and any other
 * token is looked up through the caller's Book. The first bad token stops the whole box with an
 * IllegalArgumentException whose message is worded for the user.
 */
package com.zalbemex.radio.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Resolves a pager send/monitor RIC box to the list of RICs to use. The box takes raw RICs
 * (0 to 2097151) and saved-contact names (resolved to that contact's pager RICs);
 * "69420" and "MAC" can be mixed on one line. Pure and Android-free (contacts arrive behind the
 * [Book] seam).
 */
public final class PagerTargets {

    /** Contact names to their pager RICs. */
    public interface Book { int[] ricsOf(String first); }

    private PagerTargets() {}

    /** Upper-cases a contact name into its lookup form */
    public static String key(String first) {
        return first.toUpperCase(Locale.US);
    }

    /** Valid RICs from a "69420 MAC, 1234" box, in order, duplicates removed */
    public static int[] resolve(String spec, Book book) {
        List<Integer> out = new ArrayList<>();
        if (spec == null || spec.trim().isEmpty()) throw new IllegalArgumentException("Add a RIC or a contact");
        for (String tok : spec.trim().split("[,;\\s]+")) {
            if (tok.isEmpty()) continue;
            boolean digits = true;
            // Only tokens made entirely of digits are treated as numbers, so a signed token such
            // as -5 or +5 goes to the contact lookup instead.
            for (int i = 0; i < tok.length(); i++) if (!Character.isDigit(tok.charAt(i))) digits = false;
            if (digits) {
                int ric;
                try { ric = Integer.parseInt(tok); }
                // Too long for int is reported the same as out of range
                catch (NumberFormatException e) {
                    throw new IllegalArgumentException(tok + " is not a RIC (0 to 2097151)");
                }
                if (ric < 0 || ric > 2097151)
                    throw new IllegalArgumentException(tok + " is not a RIC (0 to 2097151)");
                // A RIC typed twice is added once
                if (!out.contains(ric)) out.add(ric);
                continue;
            }
            // A named contact stands for every in-range RIC on it
            int[] rics = book == null ? null : book.ricsOf(tok);
            if (rics == null)
                throw new IllegalArgumentException("No contact named " + tok);
            if (rics.length == 0)
                throw new IllegalArgumentException(tok + " has no pager RIC");
            // Out-of-range contact RICs are dropped without an error. For example, with MAC =
            // {1234, 69420, 3000000}, the box "69420 MAC" gives [69420, 1234].
            for (int ric : rics)
                if (ric >= 0 && ric <= 2097151 && !out.contains(ric)) out.add(ric);
        }
        // This is only reachable when every RIC of every named contact was out of range, because
        // each numeric token either adds a RIC or throws.
        if (out.isEmpty()) throw new IllegalArgumentException("Add a RIC or a contact");
        int[] rics = new int[out.size()];
        for (int i = 0; i < rics.length; i++) rics[i] = out.get(i);
        return rics;
    }
}
