/*
 * Checks ToneConverter's CSV text against its tables: each CTCSS and DCS index formats and parses
 * back, a few known texts match, and strings outside the tables throw.
 */
package com.zalbemex.radio.dsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The CSV tone text: every table entry formats and parses back to its index; bad tones are refused. */
public class ToneConverterTest {

    @Test public void everyToneRoundTripsThroughItsCsvText() {
        assertEquals(50, ToneConverter.ctcssCount());
        assertEquals(104, ToneConverter.dcsCount());
        // Type 1 walks the 50 CTCSS entries, and types 2 and 3 each walk the 104 DCS entries,
        // giving 258 round trips in all.
        for (int type = 1; type <= 3; type++) {
            int n = type == 1 ? ToneConverter.ctcssCount() : ToneConverter.dcsCount();
            for (int i = 0; i < n; i++) {
                String text = ToneConverter.toCSVFormat(type, i);
                assertEquals(text, type, ToneConverter.parseType(text));
                assertEquals(text, i, ToneConverter.parseSubCode(text));
            }
        }
        assertEquals("88.5", ToneConverter.toCSVFormat(1, 8));
        assertEquals("D023I", ToneConverter.toCSVFormat(3, 0));
        // Type 0 gives "Disabled" whatever the index.
        assertEquals("Disabled", ToneConverter.toCSVFormat(0, 5));
        assertEquals(0, ToneConverter.parseType("Disabled"));
        assertEquals(0, ToneConverter.parseSubCode(""));
    }

    @Test public void aToneOutsideTheTablesIsRefused() {
        // Each string must make parseSubCode throw a RuntimeException; returning any value fails
        // the test.
        for (String bad : new String[]{"88.6", "D024N", "D0231", "tone"}) {
            try {
                ToneConverter.parseSubCode(bad);
                fail(bad);
            } catch (RuntimeException expected) {
                // refused
            }
        }
    }
}
