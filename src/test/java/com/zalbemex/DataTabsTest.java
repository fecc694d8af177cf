/*
 * Runs UI tests under Robolectric against a bound RadioService from Ui.service(). Each test seeds
 * the service's store or feeds it radio events directly, opens MainActivity or a dialog, and then
 * checks views, toasts or the store. Looper idling after clicks and events lets posted UI updates
 * land before the assertions. Tabs are reached through Ui.tab, and views are found by type or
 * text.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.solravio.Pocsag;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.ui.ChannelsView;
import com.zalbemex.radio.ui.HistoryDialog;
import com.zalbemex.radio.ui.LastHeardDialog;
import com.zalbemex.radio.ui.MessagesView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Set;

/** The Channels, Contacts and Messages tabs and the history browser on a bound service. */
@RunWith(RobolectricTestRunner.class)
public class DataTabsTest {

    /**
     * Finds every ListView under v; a negative which counts from the end, so -1 is the last list.
     */
    private static ListView list(View v, int which) {
        List<ListView> all = Ui.all(v, ListView.class);
        return all.get(which < 0 ? all.size() + which : which);
    }

    @Test public void channelsTabStarsPickedChannelsAndFiltersToThem() {
        RadioService svc = Ui.service();
        // Two channels: CH1 receives on 145.525 MHz and CH2 on 145.550 MHz, both transmitting on
        // 145.5 MHz.
        for (int n = 1; n <= 2; n++) svc.store().insert(ChannelStoreTest.channel(1, "CH" + n, 145_500_000 + n * 25_000, 145_500_000));
        MainActivity a = Ui.main(new Intent());
        Ui.tab(a, R.string.device_main_tab_channels);
        ChannelsView tab = Ui.all(a.getWindow().getDecorView(), ChannelsView.class).get(0);
        ListView rows = list(tab, 0);
        // Long-clicks the second data row, past any headers, which is CH2.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, rows.getHeaderViewsCount() + 1, 0);
        Ui.text(tab, Txt.s(R.string.channels_list_sel_star)).performClick();
        // Lets the posted store update and toast run.
        ShadowLooper.idleMainLooper();

        // Only channel 2 is a favourite.
        assertEquals(Set.of(2), svc.store().favourites());
        // The plural toast for one starred channel.
        assertTrue(ShadowToast.showedToast(Txt.p(R.plurals.service_channels_starred, 1, 1)));
        // The list's own action is no change made elsewhere.
        assertFalse(ShadowToast.showedToast(Txt.s(R.string.channels_list_changed_elsewhere)));
        Ui.text(tab, Txt.s(R.string.channels_list_filter_favourites)).performClick();
        // With the favourites filter on, one data row remains below the headers.
        assertEquals(1, rows.getAdapter().getCount() - rows.getHeaderViewsCount());
        // Deleted, the channel leaves the favourites, or the next new channel, numbered 2 again, would be starred.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, rows.getHeaderViewsCount(), 0);
        // Under the filter, the first data row is CH2, the one deleted after the dialog is
        // confirmed.
        Ui.text(tab, Txt.s(R.string.common_delete)).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle, so the deletion reaches the store before the check.
        ShadowLooper.idleMainLooper();
        assertEquals(Set.of(), svc.store().favourites());
    }

    @Test public void contactsGetTheirCallsignFromTheRadioIdListAndLogWhenHeard() {
        RadioService svc = Ui.service();
        ChannelStore.Contact bob = new ChannelStore.Contact();
        bob.name = "Bob";
        bob.number = 3100123;
        svc.store().insertContact(bob);
        // Seeds the radio id list directly, with id, callsign and name.
        svc.radioId().getWritableDatabase().execSQL("INSERT INTO ids VALUES (3100123, 'N0CALL', 'Bob Smith')");
        // By the time the main screen has opened, the contact's callsign has been filled from the
        // id list.
        Ui.main(new Intent());

        ChannelStore.Contact got = svc.store().contactById(bob.id);
        // callsignAuto set to 1 marks a callsign taken from the list rather than typed.
        assertEquals("N0CALL 1", got.callsign + " " + got.callsignAuto);
        // A call from Bob's id must be logged against his contact.
        svc.callerInfo(0, 3100123, 1, 0, 0);
        // Asks for up to 10 heard entries; exactly one exists.
        assertEquals(1, svc.store().contactHeard(bob.id, 10).size());
    }

    @Test public void pagesFileUnderTheirContactAndReachTheOpenThread() {
        RadioService svc = Ui.service();
        ChannelStore.Contact ops = new ChannelStore.Contact();
        ops.name = "Ops";
        ops.rics = "1234";
        svc.store().insertContact(ops);
        // A page to RIC 1234, which the Ops contact holds.
        svc.onPage(new Pocsag.Page(1234, 3, "first"), 439_987_500L, 1200);
        MainActivity a = Ui.main(new Intent());
        Ui.tab(a, R.string.device_main_tab_messages);
        MessagesView tab = Ui.all(a.getWindow().getDecorView(), MessagesView.class).get(0);
        // The page files under Ops as one unread message.
        assertEquals("Ops 1", svc.conversations().get(0).name + " " + svc.conversations().get(0).unread);

        // Opening the thread marks it read.
        list(tab, 0).performItemClick(null, 0, 0);
        assertEquals(0, svc.conversations().get(0).unread);
        svc.onPage(new Pocsag.Page(1234, 3, "second"), 439_987_500L, 1200);
        ShadowLooper.idleMainLooper();
        // The last list is the open thread, now holding both pages.
        assertEquals(2, list(tab, -1).getAdapter().getCount());
        // A page on the open thread is no page "also heard" elsewhere.
        TextView also = Ui.text(tab, Txt.s(R.string.packet_msg_also_heard, "second"));
        assertTrue(also == null || !also.isShown());
        // A RIC no contact holds titles its own thread.
        svc.onPage(new Pocsag.Page(5678, 3, "unknown"), 439_987_500L, 1200);
        // The newest conversation comes first, and a RIC with no contact is titled by the bare
        // number.
        assertEquals("ric:5678 5678", svc.conversations().get(0).threadKey + " " + svc.conversations().get(0).name);
    }

    @Test public void historyBrowserShowsEventsOffChannelWhileManagedModeShowsAllZones() {
        RadioService svc = Ui.service();
        // Managed mode is turned on with PIN 1234, and the service is told of the change.
        Restricted.turnOn(svc, new Restriction(true, Set.of(), 0, Set.of("sstv"), Set.of()), "1234");
        svc.restrictionChanged();
        // An event filed with no channel tuned.
        svc.history("info", "no channel tuned yet");
        MainActivity a = Ui.main(new Intent());
        HistoryDialog.show(a, svc);
        // The browser must show it even though no channel owns it.
        assertNotNull(Ui.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "no channel tuned yet"));
    }

    @Test public void aReceivedTextStartsItsThreadAndIsHeardUnderItsSender() {
        RadioService svc = Ui.service();
        // Sent with first argument 0, a text from 3100123 becomes type 0 under its sender, unread.
        svc.sms(0, 3100123, "on my way");
        ChannelStore.Conversation g = svc.conversations().get(0);
        assertEquals("dmr 3100123 0 1", g.transport + " " + g.peer + " " + g.type + " " + g.unread);
        MainActivity a = Ui.main(new Intent());
        LastHeardDialog.show(a, svc);
        // With no name known, Last heard shows the id on both sides of the dot.
        assertNotNull(Ui.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "3100123  \u00b7  3100123"));
        // A group text files under the talkgroup it came on, so a reply goes to the group.
        ChannelStore.Channel tg = new ChannelStore.Channel();
        tg.name = "TG 91";
        tg.type = 0;
        tg.rxFreq = tg.txFreq = 438_000_000;
        tg.txContact = 91;
        svc.store().insert(tg);
        // Selecting the channel makes its txContact 91 the current talkgroup.
        svc.selectChannel(tg.number);
        svc.sms(1, 3100123, "net at eight");
        g = svc.conversations().get(0);
        // A type 1 text from the same sender files under talkgroup 91, not under the sender.
        assertEquals("91 1", g.peer + " " + g.type);
    }

    @Test public void activityStatsCountTheAirtimeOfReceptions() {
        RadioService svc = Ui.service();
        // The line the service files when a reception of 7 s ends.
        svc.history("rx", com.zalbemex.radio.i18n.Msg.of(R.string.service_rx_received, "CH1", 7L));
        // The 7 s in the received line must be counted as 7 s of airtime.
        assertEquals(7, com.solravio.ActivityStats.of(svc.store().activity(0)).seconds);
    }
}
