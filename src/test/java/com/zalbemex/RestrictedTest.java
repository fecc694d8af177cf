package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        assertTrue(Restricted.effective(ctx).isEmpty());

        Restricted.turnOn(ctx, Restriction.receiveOnly(false, Set.of("Local")), "1234");
        Restriction r = Restricted.effective(ctx);
        assertEquals(2, r.transmit);
        assertFalse(r.adminAllowed("editChannels"));
        assertFalse(r.modeAllowed("dtmf"));
        assertFalse(r.clearAllowed("history"));
        assertEquals(1, Restricted.filterZones(ctx, zones).size());
        assertEquals(2, Restricted.filterChannels(ctx, zones, channels).size());

        Restricted.unlock(ctx, 60_000, false);
        assertTrue(Restricted.effective(ctx).isEmpty());
        assertEquals(3, Restricted.filterChannels(ctx, zones, channels).size());

        Restricted.lockNow(ctx);
        assertEquals(2, Restricted.effective(ctx).transmit);
        Restricted.turnOff(ctx);
        assertTrue(Restricted.effective(ctx).isEmpty());
        assertEquals(Set.of("Local"), Restricted.policy(ctx).zones);
    }
}
