/*
 * Defines the two message forms as ordered field lists, flattens a filled form into an escaped
 * "ID=value|ID=value" body, and cuts that body into numbered lines of the form "KIND id n/m
 * chunk". On the receiving side, part parses each line and Assembler gathers the chunks per
 * sender, kind and id; once every part is present it concatenates them and decode rebuilds the
 * field map. winlink goes the other way for mail: it renders readable text and appends the whole
 * form as one 1/1 line, which winlinkPart later finds in a received body. The field order from
 * fields drives encode, text and the label arrays alike.
 */
package com.solravio;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ICS-213 General Message and ARRL Radiogram forms: their field lists, a compact wire encoding
 * split into numbered lines, reassembly of received lines, and a Winlink message rendering.
 */
public final class Forms {

    public static final String ICS213 = "ICS213";
    public static final String RADIOGRAM = "RADIOGRAM";

    private Forms() {}

    /** A form instance — the template kind plus its field values, keyed by the field id. */
    public static final class Form {
        /**
         * Any kind other than RADIOGRAM is treated as ICS-213 by fields, title, label and
         * wireKind, so this default and unknown kinds behave the same.
         */
        public String kind = ICS213;
        public String id = "";
        /**
         * Keys are field ids from fields; insertion order is kept, but encode and text walk the
         * field list, so only the ids it names are ever sent or shown.
         */
        public final Map<String, String> f = new LinkedHashMap<>();
    }

    /** Field descriptors: [id, label]. Order is the order on screen and on paper. */
    public static String[][] fields(String kind) {
        // Null or unknown kinds fall through to the ICS-213 list.
        if (RADIOGRAM.equals(kind)) {
            return new String[][]{
                    {"NR", "Number"},
                    {"PR", "Precedence (R routine, P priority, O immediate, EMERGENCY)"},
                    {"HX", "Handling (HX…, optional)"},
                    {"SO", "Station of origin"},
                    {"CK", "Check (word count of the text)"},
                    {"PL", "Place of origin"},
                    {"TF", "Time filed"},
                    {"DT", "Date"},
                    {"TO", "To: name and address"},
                    {"PH", "Phone"},
                    {"MS", "Text"},
                    {"SG", "Signature"}
            };
        }
        return new String[][]{
                {"TO", "To (name and position)"},
                {"FR", "From (name and position)"},
                {"SU", "Subject"},
                {"DT", "Date"},
                {"TM", "Time"},
                {"MS", "Message"},
                {"AP", "Approved by (name and position)"}
        };
    }

    public static String title(String kind) {
        return RADIOGRAM.equals(kind) ? "ARRL Radiogram" : "ICS-213 General Message";
    }

    // ---- field codec: "ID=value" joined by '|' for the wire, escaping the separators. ----

    /** Translated labels, index-matched to fields(). */
    private static final int[] RADIOGRAM_LABELS = {
            R.string.modes_forms_rg_nr,
            R.string.modes_forms_rg_pr,
            R.string.modes_forms_rg_hx,
            R.string.modes_forms_rg_so,
            R.string.modes_forms_rg_ck,
            R.string.modes_forms_rg_pl,
            R.string.modes_forms_rg_tf,
            R.string.modes_forms_rg_dt,
            R.string.modes_forms_rg_to,
            R.string.modes_forms_rg_ph,
            R.string.modes_forms_rg_ms,
            R.string.modes_forms_rg_sg};
    /**
     * Each array must stay the same length and order as the matching fields() list, because label
     * indexes them by field position.
     */
    private static final int[] ICS213_LABELS = {
            R.string.modes_forms_ics_to,
            R.string.modes_forms_ics_fr,
            R.string.modes_forms_ics_su,
            R.string.modes_forms_ics_dt,
            R.string.modes_forms_ics_tm,
            R.string.modes_forms_ics_ms,
            R.string.modes_forms_ics_ap};

    /** The user-facing (translated) label for field {@code index} of {@code kind}. */
    public static String label(String kind, int index) {
        // index comes from a fields() position; an index past the end of the array throws.
        return Txt.s((RADIOGRAM.equals(kind) ? RADIOGRAM_LABELS : ICS213_LABELS)[index]);
    }

    static String esc(String s) {
        // Backslash is doubled first so the backslashes added for '|' are not escaped again;
        // newlines become spaces because every wire line must stay on one line. For example
        // "a|b\nc" becomes "a\|b c".
        return s == null ? "" : s.replace("\\", "\\\\").replace("|", "\\|").replace("\n", " ");
    }

    /** Renders the form as "ID=value|ID=value" (empty fields omitted). */
    public static String encode(Form f) {
        StringBuilder b = new StringBuilder();
        for (String[] fd : fields(f.kind)) {
            String v = f.f.get(fd[0]);
            // Blank and whitespace-only values are left out, so a form such as TO=" Bob ", SU=""
            // encodes as just "TO=Bob".
            if (v == null || v.trim().isEmpty()) {
                continue;
            }
            b.append(b.length() > 0 ? "|" : "").append(fd[0]).append('=').append(esc(v.trim()));
        }
        return b.toString();
    }

    /** Parses "ID=value|ID=value" back into a field map (unescaping the separators). */
    public static Map<String, String> decode(String wire) {
        Map<String, String> out = new LinkedHashMap<>();
        StringBuilder tok = new StringBuilder();
        List<String> parts = new ArrayList<>();
        boolean esc = false;
        // A backslash makes the next character literal, so "SU=a\|b" yields one token "SU=a|b"
        // rather than a split at the pipe.
        for (char c : wire.toCharArray()) {
            if (esc) {
                tok.append(c);
                esc = false;
            } else if (c == '\\') {
                esc = true;
            } else if (c == '|') {
                parts.add(tok.toString());
                tok.setLength(0);
            } else {
                tok.append(c);
            }
        }
        parts.add(tok.toString());
        for (String p : parts) {
            int eq = p.indexOf('=');
            // Tokens without '=' or starting with '=' are dropped; the id is upper-cased but the
            // value is kept as is, and a repeated id keeps its last value.
            if (eq > 0) {
                out.put(p.substring(0, eq).trim().toUpperCase(Locale.US), p.substring(eq + 1));
            }
        }
        return out;
    }

    /** A fresh 2-char form id like "7K". */
    public static String newId(Random rnd) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; // no I/O/0/1
        // 32 symbols in each of two positions give 1024 possible ids.
        return ("" + abc.charAt(rnd.nextInt(abc.length())) + abc.charAt(rnd.nextInt(abc.length())));
    }

    // ---- the wire: lines of "KIND id n/m <chunk>". ----

    static String wireKind(String kind) {
        return RADIOGRAM.equals(kind) ? "RADIOGRAM" : "ICS213";
    }

    /**
     * Split one form into wire lines. A chunk never ends on a backslash or, unless it is the
     * last one, on a space (the receiver trims each line).
     *
     * @param budget the length budget per line
     */
    public static List<String> split(Form f, int budget) {
        String body = encode(f);
        String head = wireKind(f.kind) + " " + f.id + " ";
        // Six characters cover the widest counter "40/40 ", the most parts Assembler accepts. With
        // a budget of 60 and head "ICS213 7K " (10 characters), each chunk gets 44 characters.
        int avail = budget - head.length() - 6; // room for the "n/m " part counter
        List<String> chunks = new ArrayList<>();
        int i = 0;
        while (i < body.length()) {
            int cut = Math.min(body.length(), i + avail);
            // Moving the cut back one keeps a backslash in the same chunk as the character it
            // escapes.
            if (cut < body.length() && body.charAt(cut - 1) == '\\') {
                cut--;
            }
            // part trims each received line, so trailing spaces on a chunk would be lost; they are
            // pushed into the next chunk, whose leading spaces survive. The cut > i + 1 test keeps
            // at least one character per chunk so the loop always advances.
            while (cut < body.length() && cut > i + 1 && body.charAt(cut - 1) == ' ') {
                cut--;
            }
            chunks.add(body.substring(i, cut));
            i = cut;
        }
        // An empty form still yields one line, "KIND id 1/1 ", so the receiver gets a complete,
        // empty form.
        if (chunks.isEmpty()) {
            chunks.add("");
        }
        List<String> lines = new ArrayList<>();
        for (int k = 0; k < chunks.size(); k++) {
            lines.add(head + (k + 1) + "/" + chunks.size() + " " + chunks.get(k));
        }
        return lines;
    }

    /**
     * The form as a Winlink message: the readable form plus a marked section carrying the
     * whole form as one wire line, which {@link #winlinkPart} finds again.
     *
     * @return {subject, body}
     */
    public static String[] winlink(Form f) {
        String subject;
        String num = f.f.get("NR");
        if (RADIOGRAM.equals(f.kind)) {
            // For NR "12" and MS "Hello" this gives "Radiogram 12: Hello"; the number and text
            // parts are each omitted when absent.
            subject = "Radiogram" + (num != null && !num.trim().isEmpty() ? " " + num.trim() : "")
                    + (f.f.get("MS") != null ? ": " + first(f.f.get("MS"), 60) : "");
        } else {
            String su = f.f.get("SU");
            subject = "ICS-213: " + (su != null && !su.trim().isEmpty() ? su.trim() : "General Message");
        }
        StringBuilder body = new StringBuilder();
        body.append(text(f)).append('\n');
        // The whole form as a single 1/1 wire line.
        body.append("\n--\nSignalDeck form (SignalDeck puts it back in Message forms):\n")
                .append(split(f, 100000).get(0)).append('\n');
        return new String[]{subject, body.toString()};
    }

    private static String first(String s, int n) {
        String t = s.trim().replace('\n', ' ');
        // With n = 60, a 70-character text becomes its first 57 characters plus "...", 60 in
        // total.
        return t.length() <= n ? t : t.substring(0, n - 3) + "...";
    }

    /** The single-part (1/1) wire line in a message body, or null when absent. */
    public static String winlinkPart(String body) {
        if (body == null) return null;
        for (String line : body.split("\r?\n")) {
            String[] p = part(line);
            // The parts are compared as strings, so only a line counted exactly "1/1" is taken;
            // the trimmed line is returned so it can go straight to Assembler.add.
            if (p != null && "1".equals(p[2]) && "1".equals(p[3])) {
                return line.trim();
            }
        }
        return null;
    }

    /** The readable (non-wire) body text of a form. */
    public static String text(Form f) {
        StringBuilder b = new StringBuilder();
        b.append(title(f.kind).toUpperCase(Locale.US)).append('\n');
        for (String[] fd : fields(f.kind)) {
            String v = f.f.get(fd[0]);
            if (v != null && !v.trim().isEmpty()) {
                // Uses the English labels from fields, not the translated ones, and strips the
                // parenthetical hint: "To (name and position)" prints as "TO".
                b.append(fd[1].replaceAll(" \\(.*\\)", "").toUpperCase(Locale.US))
                        .append(": ").append(v.trim()).append('\n');
            }
        }
        return b.toString().trim();
    }

    /** Word count, as used for an ARRL Radiogram's CK. */
    public static int words(String text) {
        if (text == null) return 0;
        String t = text.trim();
        // Runs of whitespace count as one separator, so "  two   words " counts 2.
        return t.isEmpty() ? 0 : t.split("\\s+").length;
    }

    /**
     * Parse one wire line ("ICS213 AB 2/5 text") → {kind, id, part, total, chunk}, or null when
     * the line is not a form line.
     */
    public static String[] part(String line) {
        if (line == null) return null;
        Matcher m = Pattern
                .compile("^(ICS213|RADIOGRAM) ([A-Z0-9]{2}) (\\d{1,2})/(\\d{1,2})(?: |$)(.*)$", Pattern.DOTALL)
                .matcher(line.trim());
        if (!m.matches()) {
            return null;
        }
        // Normalises the matched text to the class constants so callers can compare kinds with
        // equals against ICS213 or RADIOGRAM.
        String kind = m.group(1).equals(RADIOGRAM) ? RADIOGRAM : ICS213;
        return new String[]{kind, m.group(2), m.group(3), m.group(4), m.group(5)};
    }

    /**
     * Collects chunk lines per (sender, kind, id) until all parts are present, then yields the
     * assembled form.
     */
    public static final class Assembler {
        private final Map<String, String[]> parts = new HashMap<>(); // key → chunks (null holes)
        /**
         * Time of the last chunk per key, on the same now clock the caller passes in; it drives
         * expiry.
         */
        private final Map<String, Long> seen = new HashMap<>();

        /** Feed one received wire line from {@code sender}; returns the completed form or null. */
        public synchronized Form add(String sender, String line, long now) {
            String[] p = part(line);
            if (p == null) return null;
            int n = Integer.parseInt(p[2]);
            int m = Integer.parseInt(p[3]);
            // A part number outside 1..total or a total above 40 is ignored without touching any
            // state.
            if (m < 1 || m > 40 || n < 1 || n > m) return null;
            // Expire stale partials (6 h) so abandoned drafts do not pile up.
            for (Iterator<Map.Entry<String, Long>> it = seen.entrySet().iterator(); it.hasNext();) {
                Map.Entry<String, Long> e = it.next();
                // Expiry runs on every call, so a partial key lasts until some line arrives more
                // than 21,600,000 ms after its last chunk.
                if (now - e.getValue() > 6 * 3600 * 1000L) {
                    parts.remove(e.getKey());
                    it.remove();
                }
            }
            // Sender is upper-cased so "w1aw" and "W1AW" share one slot, for example
            // "W1AW|ICS213|7K".
            String key = sender.toUpperCase(Locale.US) + "|" + p[0] + "|" + p[1];
            String[] chunks = parts.get(key);
            // A changed total for the same key discards the chunks collected so far and starts
            // over; a repeated part simply overwrites its slot.
            if (chunks == null || chunks.length != m) {
                chunks = new String[m];
                parts.put(key, chunks);
            }
            chunks[n - 1] = p[4];
            seen.put(key, now);
            StringBuilder wire = new StringBuilder();
            for (String c : chunks) {
                if (c == null) {
                    return null;
                }
                wire.append(c);
            }
            // Completed forms are removed so the same id can be reused by a later message.
            parts.remove(key);
            seen.remove(key);
            Form f = new Form();
            f.kind = p[0];
            f.id = p[1];
            f.f.putAll(decode(wire.toString()));
            return f;
        }

        /** Reception progress for a partial key, or null when untracked. */
        public synchronized int[] progress(String sender, String line) {
            String[] p = part(line);
            if (p == null) return null;
            // Uses the same key as add; the line's own n/m is not checked against the stored
            // total.
            String key = sender.toUpperCase(Locale.US) + "|" + p[0] + "|" + p[1];
            String[] chunks = parts.get(key);
            if (chunks == null) return null;
            int have = 0;
            for (String c : chunks) if (c != null) have++;
            return new int[]{have, chunks.length};
        }
    }
}
