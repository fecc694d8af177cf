/*
 * Checks the refusal rules for a test-frequency choice and that a Tuning puts the stored channel
 * back when it closes. The radio is modelled as a one-element array, read by a supplier and
 * written by both setters.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.zalbemex.radio.i18n.Txt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Test frequencies: a choice outside the bands or with a bad slot is refused, and a tuning puts back
 *  the channel from before when it closes. */
@RunWith(RobolectricTestRunner.class)
public class TestFrequencyTest {

    @Test public void refusesBadChoicesAndRestoresOnClose() {
        ChannelStore.Channel stored = new ChannelStore.Channel();
        stored.number = 12;
        stored.rxFreq = stored.txFreq = 145_500_000;
        TestFrequency.Choice c = TestFrequency.from(stored, true, true, false, 2620001);
        // A comma works as the decimal mark, and this value becomes 446006250 Hz. That fails a
        // band predicate of below 400000000, so the refusal names the frequency at five decimals
        // with the band label.
        c.hz = TestFrequency.parseMhz("446,00625");
        assertEquals(Txt.s(R.string.testfreq_out_of_band, Txt.freqMhz(c.hz, 5), "144-148 MHz"),
                TestFrequency.refusal(c, hz -> hz < 400_000_000, "144-148 MHz"));
        c.target = 9;
        c.slot = 3;
        // With target 9, slot 3 is refused and slot 2 passes with no refusal.
        assertEquals(Txt.s(R.string.testfreq_bad_slot), TestFrequency.refusal(c, hz -> true, ""));
        c.slot = 2;
        assertNull(TestFrequency.refusal(c, hz -> true, ""));

        ChannelStore.Channel[] tuned = {stored};
        TestFrequency radio = new TestFrequency(() -> tuned[0], ch -> tuned[0] = ch, ch -> tuned[0] = ch);
        // Closing the try block ends the tuning, which writes the very same stored object back, as
        // assertSame checks.
        try (TestFrequency.Tuning t = new TestFrequency.Tuning(radio)) {
            t.apply(TestFrequency.copy(stored, c, true, false, 2620001));
            // The copy carries the chosen frequency, type 0, out slot 1 for the chosen slot 2, and
            // contact 9.
            assertEquals("446006250 0 1 9", tuned[0].rxFreq + " " + tuned[0].type + " " + tuned[0].outSlot + " " + tuned[0].txContact);
        }
        assertSame(stored, tuned[0]);
    }
}
