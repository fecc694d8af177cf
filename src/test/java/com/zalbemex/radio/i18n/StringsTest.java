package com.zalbemex.radio.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every string and plural of res/values resolves through Txt and formats with arguments of the types its own
 *  specifiers name, giving the text the resource file spells. */
@RunWith(RobolectricTestRunner.class)
public class StringsTest {

    private static final Pattern SPEC = Pattern.compile("%(\\d+\\$)?[-#+ 0,(<]*\\d*(?:\\.\\d+)?([a-zA-Z%])");

    @Test public void everyTextFormatsWithItsOwnSpecifiers() {
        List<StringsXml.Entry> entries = StringsXml.read(StringsXml.valuesDir());
        assertTrue(entries.size() > 4000);
        for (StringsXml.Entry e : entries) {
            int id = Txt.id(e.name, e.plural != null);
            assertNotEquals(e.name, 0, id);
            if (e.plural == null) {
                Object[] a = args(e.text);
                assertEquals(e.name, a.length == 0 ? e.text : String.format(Locale.US, e.text, a), Txt.s(id, a));
            } else {
                Object[] a = args(String.join(" ", e.plural.values()));
                assertEquals(e.name, String.format(Locale.US, e.plural.get("one"), a), Txt.p(id, 1, a));
                assertEquals(e.name, String.format(Locale.US, e.plural.get("other"), a), Txt.p(id, 7, a));
            }
        }
    }

    /** Each language the app offers translates every string and plural, with the English format arguments: none
     *  missing, added or of another type, and each formats with the English text's arguments in its own locale. */
    @Test public void everyTranslationFormatsWithTheEnglishArguments() {
        Map<String, StringsXml.Entry> english = new HashMap<>();
        for (StringsXml.Entry e : StringsXml.read(StringsXml.valuesDir())) english.put(e.name, e);
        for (String tag : Txt.LANGUAGES) {
            if (tag.equals("en")) continue;
            File dir = new File(StringsXml.resDir(), "values-" + tag.replace("-", "-r"));
            List<StringsXml.Entry> entries = StringsXml.read(dir);
            assertEquals(tag, english.size(), entries.size());
            for (StringsXml.Entry e : entries) {
                String name = tag + " " + e.name;
                StringsXml.Entry en = english.get(e.name);
                assertNotNull(name, en);
                if (e.plural == null) {
                    assertEquals(name, specifiers(en.text), specifiers(e.text));
                    String.format(Locale.forLanguageTag(tag), e.text, args(en.text));
                } else {
                    Map<Integer, Character> all = new TreeMap<>(), got = new TreeMap<>();
                    for (String item : en.plural.values()) all.putAll(specifiers(item));
                    for (String item : e.plural.values()) {
                        assertTrue(name, all.entrySet().containsAll(specifiers(item).entrySet()));
                        got.putAll(specifiers(item));
                        String.format(Locale.forLanguageTag(tag), item, args(en.plural.get("other")));
                    }
                    assertEquals(name, all, got);
                }
            }
        }
    }

    @Test public void aDevicePortugueseFirstShowsNoJapaneseRendering() {
        // No app language chosen: Brazilian Portuguese is supported as pt-BR, so it wins over the Japanese
        // behind it, while a list that starts with an unsupported language falls through to Japanese.
        assertNull(Txt.cjkLocale(null, Arrays.asList(Locale.forLanguageTag("pt-BR"), Locale.JAPAN), Txt.LANGUAGES));
        assertEquals(Locale.JAPAN, Txt.cjkLocale(null, Arrays.asList(Locale.KOREA, Locale.JAPAN), Txt.LANGUAGES));
    }

    /** Argument index (from 1) to conversion, for the specifiers that take an argument; where an index
     *  stands twice, a %d wins, else the first. */
    private static Map<Integer, Character> specifiers(String text) {
        Map<Integer, Character> out = new TreeMap<>();
        Matcher m = SPEC.matcher(text);
        for (int next = 0; m.find(); ) {
            char c = m.group(2).charAt(0);
            if (c != '%' && c != 'n') out.merge(m.group(1) != null ? Integer.parseInt(m.group(1).replace("$", "")) : ++next,
                    c, (was, now) -> now == 'd' ? now : was);
        }
        return out;
    }

    /** A dummy argument per specifier index: a number for %d, a decimal for %f, text otherwise. */
    private static Object[] args(String text) {
        List<Object> out = new ArrayList<>();
        for (Map.Entry<Integer, Character> e : specifiers(text).entrySet()) {
            while (out.size() < e.getKey()) out.add(null);
            char c = e.getValue();
            out.set(e.getKey() - 1, c == 'd' ? (Object) 7 : c == 'f' ? (Object) 1.5 : "x");
        }
        return out.toArray();
    }
}
