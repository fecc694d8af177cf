/*
 * Signs a JSON profile list with a fresh EC P-256 key and checks that verify accepts it only with
 * the matching key and unchanged bytes. select then merges the list with a built-in profile of
 * revision 1. The newer list entry replaces the built-in, and a transmit advisory blocks it until
 * its id is in the override set. The newest revision wins whatever the list's order.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Set;

/** The signed profile list: only the signed bytes pass, a newer entry replaces the built-in, an advisory holds until overridden. */
@RunWith(RobolectricTestRunner.class)
public class ProfileRegistryTest {

    @Test public void signedListReplacesTheBuiltInAndItsAdvisoryHoldsUntilOverridden() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("EC");
        gen.initialize(256);
        KeyPair kp = gen.generateKeyPair();
        // The second advisory expires earlier than the date handed to select, so only pa counts.
        byte[] list = ("{serial:2,profiles:[{id:'bench',revision:2,name:'Bench 2'}],advisories:["
                + "{id:'pa',profile:'bench',restrict:'transmit',title:'Hot PA'},"
                + "{id:'old',profile:'bench',restrict:'profile',expires:'2020-01-01'}]}").getBytes(StandardCharsets.UTF_8);
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(kp.getPrivate());
        s.update(list);
        // The signature carries a trailing newline, which verify must accept.
        String sig = Base64.getEncoder().encodeToString(s.sign()) + "\n";
        // X.509 encoding of the public key, in base64.
        String key = Base64.getEncoder().encodeToString(kp.getPublic().getEncoded());
        assertTrue(ProfileRegistry.verify(list, sig, key));
        // The app's own key did not sign this list.
        assertFalse(ProfileRegistry.verify(list, sig, ProfileRegistry.PUBLIC_KEY));
        byte[] changed = list.clone();
        // Index 8 is the digit of serial:2, and changing that one byte must break the signature.
        changed[8] = '3';
        assertFalse(ProfileRegistry.verify(changed, sig, key));

        DeviceProfile builtIn = new DeviceProfile();
        builtIn.id = "bench";
        builtIn.supported = builtIn.verified = true;
        builtIn.revision = 1;
        JSONObject parsed = new JSONObject(new String(list, StandardCharsets.UTF_8));
        // false leaves the list's profiles in play, and the empty set overrides no advisory.
        ProfileRegistry.Selection sel = ProfileRegistry.select(builtIn, parsed, null, false, Set.of(), "2025-06-01");
        assertEquals("updated Bench 2 blocked by pa, 1 advisories",
                sel.source + " " + sel.profile.name + (sel.profile.txBlocked ? " blocked by " + sel.profile.restrictedBy : "")
                        + ", " + sel.advisories.size() + " advisories");
        sel = ProfileRegistry.select(builtIn, parsed, null, false, Set.of("pa"), "2025-06-01");
        assertTrue(sel.advisories.get(0).overridden);
        assertFalse(sel.profile.txBlocked);
        // "Use built-in" keeps the APK's profile; the advisory on its id still applies.
        sel = ProfileRegistry.select(builtIn, parsed, null, true, Set.of(), "2025-06-01");
        // The built-in profile keeps revision 1, yet pa still blocks transmit.
        assertEquals("built-in 1 true", sel.source + " " + sel.profile.revision + " " + sel.profile.txBlocked);
        // The newest revision wins whatever the list's order.
        JSONObject both = new JSONObject("{profiles:[{id:'bench',revision:3,name:'Bench 3'},{id:'bench',revision:2,name:'Bench 2'}]}");
        assertEquals("Bench 3", ProfileRegistry.select(builtIn, both, null, false, Set.of(), "2025-06-01").profile.name);
    }
}
