/*
 * Checks that the process starts with RadioApp as its application and that Txt serves the same
 * English string as the resources, then the German one after setLanguage.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.zalbemex.radio.i18n.Txt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Process start: the manifest's application runs and Txt serves the packaged strings. */
@RunWith(RobolectricTestRunner.class)
public class RadioAppTest {

    @Test public void processStartServesStringsInEachLanguage() {
        RadioApp app = (RadioApp) RuntimeEnvironment.getApplication();
        assertSame(RadioApp.class, app.getClass());
        String en = Txt.s(R.string.widget_desc);
        assertEquals(app.getString(R.string.widget_desc), en);
        // The same id now resolves to the packaged German text.
        Txt.setLanguage("de");
        assertEquals("de", Txt.language());
        assertEquals("Kanal, Status und Sprechen für das Funkgerät", Txt.s(R.string.widget_desc));
    }
}
