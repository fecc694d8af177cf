package com.zalbemex.radio.i18n;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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

    /** A dummy argument per specifier index: a number for %d, a decimal for %f, text otherwise. */
    private static Object[] args(String text) {
        List<Object> out = new ArrayList<>();
        Matcher m = SPEC.matcher(text);
        for (int next = 0; m.find(); ) {
            char c = m.group(2).charAt(0);
            if (c == '%' || c == 'n') continue;
            int i = m.group(1) != null ? Integer.parseInt(m.group(1).replace("$", "")) - 1 : next++;
            while (out.size() <= i) out.add(null);
            Object v = c == 'd' ? (Object) 7 : c == 'f' ? (Object) 1.5 : "x";
            if (out.get(i) == null || v instanceof Integer) out.set(i, v);
        }
        return out.toArray();
    }
}
