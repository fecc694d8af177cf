/*
 * Parses a JSON release list into Releases, picks the release to offer for an installed version,
 * and decides from flags and remembered versions whether to show a notice.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** App update notices from a release list: the newer build of this channel, unless skipped or told already. */
public class AppUpdateCheckTest {

    @Test public void offersTheNewerBetaOnceUnlessSkipped() throws Exception {
        List<Updater.Release> releases = Updater.parse("["
                + "{\"tag_name\":\"v1.0.0-beta.41\",\"prerelease\":true,\"assets\":[{\"name\":\"SignalDeck-1.0.0-beta.41.apk\"}]},"
                + "{\"draft\":true,\"assets\":[{\"name\":\"SignalDeck-1.0.0-beta.50.apk\"}]},"
                + "{\"tag_name\":\"v1.1.0\",\"assets\":[{\"name\":\"SignalDeck-1.1.0.apk\"}]},"
                + "{\"tag_name\":\"v9\",\"assets\":[{\"name\":\"Other-9.0.apk\"}]}]");
        // Of four entries, the draft and the asset named for another app are dropped, leaving two.
        assertEquals(2, releases.size());
        Updater.Release offer = AppUpdateCheck.offer(releases, "1.0.0-beta.39");
        // An installed beta is offered the newer beta. Installing that same beta gets no offer,
        // and a stable install is offered the stable 1.1.0.
        assertEquals("a beta build follows the betas", "1.0.0-beta.41", offer.version);
        assertNull(AppUpdateCheck.offer(releases, "1.0.0-beta.41"));
        assertEquals("1.1.0", AppUpdateCheck.offer(releases, "1.0.0").version);

        assertFalse(AppUpdateCheck.shouldNotify(offer, true, false, "", "1.0.0-beta.41", true));
        assertFalse(AppUpdateCheck.shouldNotify(offer, true, true, "", "", true));
        // When the offer was already announced, the last flag decides: false stays quiet, while
        // true, at app start, announces it again.
        assertFalse("told already", AppUpdateCheck.shouldNotify(offer, true, false, "1.0.0-beta.41", "", false));
        assertTrue("told again at app start", AppUpdateCheck.shouldNotify(offer, true, false, "1.0.0-beta.41", "", true));
        // A What's New heading followed directly by another heading gives empty notes.
        assertEquals("an empty What's New section", "", UpdatePaths.ownNotes("## What's New\n## Fixes\n- one"));
    }
}
