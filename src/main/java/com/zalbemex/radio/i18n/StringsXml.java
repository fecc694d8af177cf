/*
 * Parses Android string resource files into Entry records and converts between raw resource text
 * and the final word. read walks every strings*.xml in a values directory with DOM, and attaches
 * the most recent comment to the next string or plurals element. compile applies the resource
 * compiler's whitespace, quote and backslash rules to each text. escape writes a word as raw text
 * that compile turns back into the same word. resDir and valuesDir locate res under the working
 * directory.
 */
package com.zalbemex.radio.i18n;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reading and writing Android string resources: {@code strings*.xml}.
 *
 * <ul>
 *   <li>a comment becomes the {@link Entry#comment} of the next string or plurals.</li>
 *   <li>{@link #compile} turns raw XML text into the word, {@link #escape} turns it back.</li>
 * </ul>
 */
public final class StringsXml {

    public static final class Entry {
        public final String name;
        /** XML whitespace and escapes gone — the word alone. Null for a {@code <plurals>}. */
        public final String text;
        /** Quantity → word, in the order the file writes them. Null for a {@code <string>}. */
        public final Map<String, String> plural;
        /** The comment above the entry, trimmed. May be null. */
        public final String comment;
        /** False where the file says {@code translatable="false"}. */
        public final boolean translatable;
        /**
         * False where the file says formatted="false"; the five-argument constructor sets it true.
         */
        public final boolean formatted;

        Entry(String name, String text, Map<String, String> plural, String comment, boolean translatable) {
            this(name, text, plural, comment, translatable, true);
        }

        Entry(String name, String text, Map<String, String> plural, String comment,
                boolean translatable, boolean formatted) {
            this.name = name;
            this.text = text;
            this.plural = plural;
            this.comment = comment;
            this.translatable = translatable;
            this.formatted = formatted;
        }
    }

    private StringsXml() {}

    /** {@code res/values} of the source set, or null when there is none. */
    public static File valuesDir() {
        File res = resDir();
        return res == null ? null : new File(res, "values");
    }

    public static File resDir() {
        String dir = System.getProperty("user.dir");
        if (dir == null) return null;
        // Tried from the module directory first, then from the project root.
        for (String root : new String[] {"src/main/res", "app/src/main/res"}) {
            File d = new File(dir, root);
            if (d.isDirectory()) return d;
        }
        return null;
    }

    /** Every {@code strings*.xml} in the directory, in name order. */
    public static List<Entry> read(File valuesDir) {
        List<Entry> entries = new ArrayList<>();
        // listFiles returns null when the directory is missing or cannot be listed, which gives an
        // empty list.
        File[] files = valuesDir.listFiles((d, n) -> n.startsWith("strings") && n.endsWith(".xml"));
        if (files == null) return entries;
        // Sorted by path, so strings.xml comes before strings_extra.xml because '.' sorts before
        // '_', and entries come out in a stable order.
        Arrays.sort(files);

        for (File f : files) {
            try {
                // A fresh factory for each file. setFeature throws when the parser does not
                // support a feature, and that failure is reported for this file by the catch
                // below.
                DocumentBuilderFactory factory =
                        DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                // no external entities or DTDs are fetched while parsing
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                factory.setXIncludeAware(false);
                Element resources = factory.newDocumentBuilder()
                        .parse(f).getDocumentElement();

                String pending = null; // description belongs to the string that directly follows
                for (Node n = resources.getFirstChild(); n != null; n = n.getNextSibling()) {
                    // Only direct children of resources are examined; a later comment replaces an
                    // earlier unused one, so of two comments in a row only the second is kept.
                    if (n.getNodeType() == Node.COMMENT_NODE) {
                        // kept whole for the next entry.
                        pending = n.getNodeValue().trim();
                        continue;
                    }
                    // Whitespace text nodes are skipped without clearing pending, so a blank line
                    // between a comment and its element does not detach it.
                    if (n.getNodeType() != Node.ELEMENT_NODE) continue;
                    Element el = (Element) n;
                    // getAttribute gives an empty string when the attribute is absent, so a
                    // nameless element gets an empty name.
                    String name = el.getAttribute("name");
                    // An absent attribute reads as an empty string, not "false", so entries are
                    // translatable and formatted by default.
                    boolean translatable = !"false".equals(el.getAttribute("translatable"));
                    boolean formatted = !"false".equals(el.getAttribute("formatted"));

                    // Other elements, such as string-array, are not recorded but still clear
                    // pending.
                    if ("string".equals(el.getTagName())) {
                        entries.add(new Entry(name, compile(el.getTextContent()), null, pending, translatable, formatted));
                    } else if ("plurals".equals(el.getTagName())) {
                        Map<String, String> plural = new LinkedHashMap<>();
                        // getElementsByTagName searches all descendants; with a repeated quantity,
                        // the last text wins while the first position is kept.
                        NodeList items = el.getElementsByTagName("item");
                        for (int i = 0; i < items.getLength(); i++) {
                            Element item = (Element) items.item(i);
                            plural.put(item.getAttribute("quantity"), compile(item.getTextContent()));
                        }
                        entries.add(new Entry(name, null, plural, pending, translatable, formatted));
                    }
                    // a comment belongs to one element only.
                    pending = null;
                }
            } catch (Exception e) {
                // One bad file stops the whole read, and the path goes into the message.
                throw new IllegalStateException(f + ": " + e.getMessage(), e);
            }
        }
        return entries;
    }

    // ─── compile: raw XML text → the word ─────────────────────────────────────────────────────

    /**
     * XML whitespace and escapes collapse the way the resource compiler collapses them, and that is
     * all that changes.
     *
     * <p>Outside quotes, any run of whitespace becomes one space, and leading whitespace is dropped.
     * Backslash escapes {@code \n}, {@code \t} and {@code \}{@code uXXXX} are decoded; any other
     * escaped character stands for itself.
     */
    public static String compile(String raw) {
        StringBuilder out = new StringBuilder();
        // Each unescaped double quote toggles quoting and is itself dropped; inside quotes,
        // whitespace is copied exactly.
        boolean quoted = false;
        // A space is held back until a later visible character needs it, so trailing whitespace
        // disappears and leading whitespace never sets it: "  a \n  b  " compiles to "a b".
        boolean pendingSpace = false;
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // A backslash as the last character falls through and is appended as itself.
            if (c == '\\' && i + 1 < raw.length()) {
                char n = raw.charAt(i + 1);
                if (pendingSpace) { out.append(' '); pendingSpace = false; }
                switch (n) {
                    // Exactly four hex digits follow; i += 5 plus the loop's increment skips the u
                    // and the digits, and the character goes straight to out, so an escaped space
                    // is never collapsed.
                    case 'u': { out.append((char) Integer.parseInt(raw.substring(i + 2, i + 6), 16)); i += 5; break; }
                    case 't': out.append('\t'); i += 1; break;
                    case 'n': out.append('\n'); i += 1; break;
                    // For example, \" gives ", \' gives ', \\ gives \ and \@ gives @.
                    default:  out.append(n); i += 1; break;
                }
                continue;
            }
            if (c == '"') { quoted = !quoted; continue; }
            if (!quoted && Character.isWhitespace(c)) {
                // whitespace that is met is one thing, whatever it is: the compiler writes a space for it.
                if (out.length() > 0) pendingSpace = true;
                continue;
            }
            if (pendingSpace) { out.append(' '); pendingSpace = false; }
            out.append(c);
        }
        return out.toString();
    }

    // ─── escape: a word → raw XML text ────────────────────────────────────────────────────────

    /**
     * The word written so that {@link #compile} gives it back: XML specials as entities, quotes,
     * apostrophes, backslashes, tabs and line breaks as backslash escapes.
     */
    public static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case ' ': {
                    // a single space between two other characters may be written plainly; leading,
                    // trailing, repeated or next-to-a-line-break spaces would be folded, so they are
                    // written as a unicode escape.
                    boolean single = i > 0 && i < text.length() - 1
                            && text.charAt(i - 1) != ' ' && text.charAt(i + 1) != ' '
                            && text.charAt(i - 1) != '\n' && text.charAt(i + 1) != '\n';
                    out.append(single ? " " : "\\u0020");
                    break;
                }
                case '\t': out.append("\\t"); break;
                case '\n': out.append("\\n"); break;
                // A bare " would switch compile's quoted mode and vanish from the word, so it is
                // backslash-escaped.
                case '"':  out.append("\\\""); break;
                case '\'': out.append("\\'"); break;
                case '\\': out.append("\\\\"); break;
                // XML entities are decoded by the DOM parser before compile sees the text, so they
                // are written here as entities and not backslash escapes.
                case '&':  out.append("&amp;"); break;
                case '<':  out.append("&lt;"); break;
                case '>':  out.append("&gt;"); break;
                default:
                    // a leading @ or ? would be read as a reference, so it is escaped.
                    if (i == 0 && (c == '@' || c == '?')) out.append('\\');
                    // Only a first character gets the backslash; @ or ? later in the text is
                    // written plainly, and compile's default branch turns \@ back into @.
                    out.append(c);
            }
        }
        return out.toString();
    }

}
