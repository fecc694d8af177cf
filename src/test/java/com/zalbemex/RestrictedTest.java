/*
 * Checks managed mode through the static Restricted calls and through the app's screens and
 * service. The first test walks a policy through turn on, timed unlock, lock and turn off, and
 * reads the effective restriction and the zone and channel filters after each step. The UI tests
 * turn a policy on from the Device tab with a PIN entered twice, and let a one-second unlock lapse
 * so the service locks again. They also check that a contact merge is refused with a toast.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.ui.ContactEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/** Managed mode: a policy that hides a zone and forbids transmit holds while locked, not while unlocked. */
@RunWith(RobolectricTestRunner.class)
public class RestrictedTest {

    private static ChannelStore.Zone zone(String name, int... numbers) {
        ChannelStore.Zone z = new ChannelStore.Zone();
        z.name = name;
        z.numbers = numbers;
        return z;
    }

    private static ChannelStore.Channel channel(int number) {
        ChannelStore.Channel c = new ChannelStore.Channel();
        c.number = number;
        return c;
    }

    @Test public void lockedPolicyHidesZonesAndTransmit() {
        Context ctx = RuntimeEnvironment.getApplication();
        List<ChannelStore.Zone> zones = Arrays.asList(zone("Local", 1, 2), zone("Far", 3));
        List<ChannelStore.Channel> channels = Arrays.asList(channel(1), channel(2), channel(3));
        // With no policy turned on, the effective restriction is empty.
        assertTrue(Restricted.effective(ctx).isEmpty());

        // The zone set names the zone that is kept. filterZones leaves only "Local", and
        // filterChannels keeps its channels 1 and 2 while channel 3 of "Far" drops out.
        Restricted.turnOn(ctx, Restriction.receiveOnly(false, Set.of("Local")), "1234");
        Restriction r = Restricted.effective(ctx);
        // Under this preset transmit reads 2, and editing channels, the dtmf mode and clearing
        // history are all refused.
        assertEquals(2, r.transmit);
        assertFalse(r.adminAllowed("editChannels"));
        assertFalse(r.modeAllowed("dtmf"));
        assertFalse(r.clearAllowed("history"));
        assertEquals(1, Restricted.filterZones(ctx, zones).size());
        assertEquals(2, Restricted.filterChannels(ctx, zones, channels).size());

        // While unlocked, the effective restriction is empty and all three channels come back
        // through the filter.
        Restricted.unlock(ctx, 60_000, false);
        assertTrue(Restricted.effective(ctx).isEmpty());
        assertEquals(3, Restricted.filterChannels(ctx, zones, channels).size());

        // lockNow ends the unlock at once, so the preset's transmit value of 2 is back.
        Restricted.lockNow(ctx);
        assertEquals(2, Restricted.effective(ctx).transmit);
        // Turning off clears the effective restriction but keeps the stored policy, whose zone set
        // still reads "Local".
        Restricted.turnOff(ctx);
        assertTrue(Restricted.effective(ctx).isEmpty());
        assertEquals(Set.of("Local"), Restricted.policy(ctx).zones);
    }

    /** Types a PIN into the newest PIN dialog and confirms it. */
    private static void pin(String p) {
        // The first EditText of the newest dialog takes the PIN. The positive button submits it,
        // and idling the main looper runs whatever the click posted.
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        Ui.all(d.getWindow().getDecorView(), EditText.class).get(0).setText(p);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test public void deviceTabTurnsItOnAndTheServiceLocksAgainWhenATimedUnlockEnds() throws Exception {
        RadioService svc = Ui.service();
        MainActivity a = Ui.main(new Intent());
        Ui.tab(a, R.string.device_main_tab_device);
        // The managed-mode row of the Device tab.
        for (android.widget.TextView t : Ui.all(a.getWindow().getDecorView(), android.widget.TextView.class))
            if (Txt.s(R.string.restricted_row_off).contentEquals(t.getText()) && ((View) t.getParent().getParent()).hasOnClickListeners())
                ((View) t.getParent().getParent()).performClick();
        // The row is found by its off-state label, and its grandparent view carries the click
        // listener, so that view is the one clicked.
        ShadowLooper.idleMainLooper();
        Ui.tap(Txt.s(R.string.restricted_preset_rx));
        Ui.tap(Txt.s(R.string.restricted_turn_on));
        // The same PIN goes into two dialogs in turn. Only after both is managed mode on, with the
        // service inhibiting transmit and refusing channel edits.
        pin("2468");
        pin("2468");
        assertTrue(Restricted.on(a));
        assertTrue(svc.txInhibited());
        assertFalse(svc.adminAllowed("editChannels"));

        // restrictionChanged makes the service read the policy again, so the one-second unlock
        // shows as an empty restriction.
        Restricted.unlock(a, 1000, false);
        svc.restrictionChanged();
        assertTrue(svc.restriction().isEmpty());
        // Sleeping carries real time past the 1000 unlock. Idling the main looper for two seconds
        // of its clock then runs the delayed work posted there, after which transmit is back to 2.
        Thread.sleep(1100);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, svc.restriction().transmit);
    }

    @Test public void lockedPolicyRefusesMergingAHeardCallIntoAContact() {
        RadioService svc = Ui.service();
        MainActivity a = Ui.main(new Intent());
        ChannelStore.Contact c = new ChannelStore.Contact();
        c.name = "Bob";
        c.callsign = "K1ABC";
        svc.store().insertContact(c);
        // This preset has an empty zone set, and the service is told of the change before the
        // editor opens.
        Restricted.turnOn(a, Restriction.receiveOnly(true, Set.of()), "1234");
        svc.restrictionChanged();
        // The editor opens on the heard call W2XYZ, with the stored contact for K1ABC able to take
        // a merge. Tapping merge must show the refusal text as the latest toast.
        ContactEditor.open(a, svc, ContactEditor.Identity.call("W2XYZ"), null);
        Ui.tap(Txt.s(R.string.channels_contact_merge));
        assertEquals(Restricted.refused(), ShadowToast.getTextOfLatestToast());
    }
}
