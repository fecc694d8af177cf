/*
 * Runs the Android Auto behaviour against a Robolectric RadioService that holds two channels. The
 * tests cover the car screen's channel row and its step action, and an APRS-IS line for our
 * callsign becoming a car notification. They also cover wheel-talk placing a Telecom call whose
 * audio route makes the service key and whose disconnect ends it, WheelNext's hold mode, and a
 * second call start refused while the first is pending. The wheel-talk test replaces the @Before
 * service so that the car connection and the car microphone setting exist when the service starts.
 */
package com.zalbemex.radio.car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telecom.CallAudioState;
import android.telecom.TelecomManager;

import androidx.car.app.OnDoneCallback;
import androidx.car.app.model.PaneTemplate;

import com.solravio.WheelNext;
import com.zalbemex.ChannelStore;
import com.zalbemex.DiagReceiver;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelecomManager;

/** Android Auto: the control screen, messages for the car, talking through the car as a phone call, and holding the wheel's next key to talk. */
@RunWith(RobolectricTestRunner.class)
public class CarTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private RadioService svc;

    /**
     * Stores channels 1 and 2, named CH1 and CH2, each with equal receive and transmit
     * frequencies: 145,500,000 + n × 25,000 gives 145,525,000 Hz for channel 1 and 145,550,000 Hz
     * for channel 2.
     */
    @Before public void service() {
        svc = Robolectric.setupService(RadioService.class);
        for (int n = 1; n <= 2; n++) {
            ChannelStore.Channel c = new ChannelStore.Channel();
            c.number = n;
            c.name = "CH" + n;
            c.rxFreq = c.txFreq = 145_500_000 + n * 25_000;
            svc.store().insert(c);
        }
    }

    @Test public void controlScreenShowsTheChannelAndItsArrowSteps() throws Exception {
        svc.selectChannel(1);
        RadioCarAppService car = Robolectric.setupService(RadioCarAppService.class);
        androidx.car.app.Screen screen = car.onCreateSession().onCreateScreen(new Intent());
        PaneTemplate t = (PaneTemplate) screen.onGetTemplate();
        assertEquals(Txt.s(R.string.intercom_car_channel_title, 1, "CH1"),
                t.getPane().getRows().get(0).getTitle().toString());
        // The strip's second action is the forward step, so from channel 1 it must land on 2; the
        // looper is drained so that work posted by the click has run before the check.
        t.getActionStrip().getActions().get(1).getOnClickDelegate().sendClick(new OnDoneCallback() {});
        ShadowLooper.idleMainLooper();
        assertEquals(2, svc.current().number);
    }

    @Test public void anAprsMessageForUsOpensACarThread() {
        // The addressee field is N0CALL padded to nine characters, as the APRS message format
        // requires, and matches the callsign stored here; "{12" is the message number.
        app.getSharedPreferences("packet", 0).edit().putString("callsign", "N0CALL").commit();
        // adb's diagnostic broadcast hands the packet engine a line as APRS-IS would.
        app.sendBroadcast(new Intent(DiagReceiver.ACTION).putExtra("cmd", "isline")
                .putExtra("line", "DL1ABC>APRS,TCPIP*::N0CALL   :Meet at 7{12"));
        ShadowLooper.idleMainLooper();
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification("aprsis|DL1ABC", 7));
    }

    /** The head unit's content provider answering "projection" (Android Auto). */
    public static class Connected extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // A single column named CarConnectionState with one row, the column the androidx car
            // connection query reads from this authority.
            MatrixCursor c = new MatrixCursor(new String[]{"CarConnectionState"});
            c.addRow(new Object[]{2});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void wheelTalkPlacesTheTalkCallAndTheCarHangsItUp() throws Exception {
        // The @Before service is destroyed, and a new one is started only after the provider and
        // the carMic setting exist, so the new service sees a connected car from its start.
        svc.onDestroy();
        Robolectric.setupContentProvider(Connected.class, "androidx.car.app.connection");
        app.getSharedPreferences("radio", 0).edit().putBoolean("carMic", true).commit();
        svc = Robolectric.setupService(RadioService.class);
        ShadowLooper.idleMainLooper();
        assertTrue(svc.inCar());
        ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
        assertEquals(RadioCallService.handle(app), telecom.getAllPhoneAccounts().get(0).getAccountHandle());
        telecom.setIsOutgoingCallPermitted(true);
        svc.selectChannel(1);
        // What the session does with the wheel's play key in wheel-talk mode.
        svc.wheelButton();
        // Allowing the pending outgoing call hands back the service's Talk connection, which the
        // test then drives as the car would.
        RadioCallService.Talk talk = (RadioCallService.Talk) telecom.allowOutgoingCall(telecom.getOnlyOutgoingCall());
        // Routing the audio to Bluetooth, with the earpiece also offered, is how the test brings
        // the call up.
        talk.onCallAudioStateChanged(new CallAudioState(false, CallAudioState.ROUTE_BLUETOOTH,
                CallAudioState.ROUTE_BLUETOOTH | CallAudioState.ROUTE_EARPIECE));
        ShadowLooper.idleMainLooper();
        // The call is up, so the service keys: here it is refused, the radio being off.
        String refusal = Txt.s(R.string.service_radio_not_on);
        assertTrue(svc.recentLog().stream().anyMatch(l -> l.contains(refusal)));
        talk.onDisconnect();
        assertFalse(RadioCallService.active());
        assertTrue(svc.recentLog().stream().anyMatch(l -> l.contains(Txt.s(R.string.service_car_hung_up))));
    }

    /** Next-as-PTT in hold mode: a held key talks for as long as it is held, repeats and all. */
    @Test public void heldNextKeyTalksUntilReleased() {
        List<Boolean> talk = new ArrayList<>();
        // Only talk() is recorded, and schedule does nothing, so no timed task ever runs and the
        // outcome rests on the down and up timestamps alone.
        WheelNext w = new WheelNext(new WheelNext.Out() {
            @Override public void talk(boolean on) { talk.add(on); }
            @Override public void step() { }
            @Override public void schedule(Runnable task, long delayMs) { }
            @Override public void cancel(Runnable task) { }
            @Override public void note(String message) { }
        });
        w.setMode(WheelNext.HOLD);
        w.down(0, 1000);
        // The repeats, counted 1 to 60, come every 50 ms up to 1000 + 50 × 60 = 4000 ms; none may
        // add a second talk event, so the release at 4100 ms brings the only false.
        for (int i = 1; i <= 60; i++) w.down(i, 1000 + 50 * i);   // three seconds of repeats
        assertEquals(Arrays.asList(true), talk);
        w.up(4100);
        assertEquals(Arrays.asList(true, false), talk);
    }

    @Test public void aSecondStartWhileTheTalkCallIsOnItsWayPlacesNoSecondCall() {
        ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
        telecom.setIsOutgoingCallPermitted(true);
        // Null means the call was requested; the second start gets a refusal text instead.
        assertEquals(null, RadioCallService.start(app));
        // Telecom has not created the connection yet when the second start comes.
        assertEquals("already in a talk call", RadioCallService.start(app));
        // Telecom holds one outgoing call only, so the refusal came before any second request.
        assertEquals(1, telecom.getAllOutgoingCalls().size());
        telecom.allowOutgoingCall(telecom.getOnlyOutgoingCall());
        // The call is allowed and then ended so that the test leaves no active talk call behind.
        RadioCallService.end();
        assertFalse(RadioCallService.active());
    }
}
