/*
 * Registers a self-managed Telecom phone account and places one outgoing call on it, so the car
 * treats talking through the radio as a phone call and sends its audio over Bluetooth when it can.
 * start asks Telecom to place the call and returns at once. Telecom then calls
 * onCreateOutgoingConnection, which makes a Talk, marks it active and stores it in the static
 * current field, or onCreateOutgoingConnectionFailed, which tells RadioService. A Talk reports
 * readiness once its audio route settles, and it also reports a hang-up from the car. Every ending
 * goes through finish, which clears current so a new call can be placed.
 */
package com.zalbemex.radio.car;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.CallAudioState;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.i18n.Txt;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A self-managed phone-call connection used while talking through the car.
 * The hangup button is a real disconnect and is never blocked.
 */
public final class RadioCallService extends ConnectionService {

    private static final String TAG = "RadioCall";
    /**
     * The id inside the PhoneAccountHandle; register and start both build their handle from it, so
     * the placed call lands on this registered account.
     */
    public static final String ACCOUNT = "dmr-radio-talk";

    /** The single talk call in flight, if any. */
    private static volatile Talk current;

    /** True from placeCall until Telecom creates the connection or refuses it. */
    private static final AtomicBoolean placing = new AtomicBoolean();

    /**
     * Builds a new handle on every call from this service's component and ACCOUNT, so the handles
     * made by register and start are equal.
     */
    public static PhoneAccountHandle handle(Context c) {
        return new PhoneAccountHandle(
                new ComponentName(c, RadioCallService.class), ACCOUNT);
    }

    /** Register the account with Telecom. Returns true on success. */
    public static boolean register(Context c) {
        // Any failure, such as a security error from Telecom, is logged and turned into false
        // instead of being thrown.
        try {
            TelecomManager tm = (TelecomManager) c.getSystemService(Context.TELECOM_SERVICE);
            // Self-managed means the app shows the call itself; the "radio" scheme matches the
            // address that start dials.
            PhoneAccount account = PhoneAccount.builder(handle(c),
                            Txt.s(R.string.intercom_car_call_account))
                    .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                    .addSupportedUriScheme("radio")
                    .build();
            tm.registerPhoneAccount(account);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "register: " + t);
            return false;
        }
    }

    /**
     * Place the talk call. Returns null when the call is up or on the way, and a
     * message when it could not be placed.
     */
    public static String start(Context c) {
        try {
            // placing covers the wait until Telecom creates the connection and current covers the
            // time after it, so this refuses a second call while one is on the way or exists.
            if (!placing.compareAndSet(false, true)) return "already in a talk call";
            if (current != null) {
                placing.set(false);
                return "already in a talk call";
            }
            TelecomManager tm = (TelecomManager) c.getSystemService(Context.TELECOM_SERVICE);
            Bundle extras = new Bundle();
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle(c));
            // Checked before placing, so the caller gets a readable refusal instead of a request
            // Telecom would turn down.
            if (!tm.isOutgoingCallPermitted(handle(c))) {
                placing.set(false);
                return "Android does not permit a call now";
            }
            // placeCall does not wait: null means only that the request went out, and the outcome
            // arrives later in onCreateOutgoingConnection or onCreateOutgoingConnectionFailed.
            tm.placeCall(Uri.fromParts("radio", "talk", null), extras);
            return null;
        } catch (Throwable t) {
            Log.w(TAG, "start: " + t);
            placing.set(false);
            // String.valueOf turns a missing message into the text "null", so a failure still
            // never returns null.
            return String.valueOf(t.getMessage());
        }
    }

    /** End the talk call, if there is one. */
    public static void end() {
        // Reads current once into a local, so a finish that clears the field cannot null it
        // between the check and the call.
        Talk tc = current;
        if (tc != null) tc.finish(DisconnectCause.LOCAL);
    }

    public static boolean active() {
        return current != null;
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle account, ConnectionRequest request) {
        // Telecom calls this after placeCall. The connection goes from initializing straight to
        // active and is then published in current for end and active.
        Talk tc = new Talk();
        tc.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        tc.setAudioModeIsVoip(true);
        tc.setAddress(Uri.fromParts("radio", "talk", null), TelecomManager.PRESENTATION_ALLOWED);
        tc.setCallerDisplayName(Txt.s(R.string.intercom_car_call_name), TelecomManager.PRESENTATION_ALLOWED);
        tc.setInitializing();
        tc.setActive();
        current = tc;
        placing.set(false);
        Log.i(TAG, "talk call created");
        return tc;
    }

    @Override
    public void onCreateOutgoingConnectionFailed(PhoneAccountHandle account, ConnectionRequest request) {
        Log.w(TAG, "talk call refused by Telecom");
        placing.set(false);
        // current stays null here, so start can be tried again; RadioService is told only if it is
        // running.
        RadioService s = RadioService.running;
        if (s != null) s.talkCallFailed();
    }

    /** The talk call itself. */
    static final class Talk extends Connection {

        /**
         * done makes finish act only once; keyed makes the readiness report happen only once.
         */
        private boolean done;
        private boolean keyed;

        @Override
        public void onCallAudioStateChanged(CallAudioState state) {
            Log.i(TAG, "audio route " + CallAudioState.audioRouteToString(state.getRoute()));
            // Prefer Bluetooth (the car) whenever it is available.
            if ((state.getSupportedRouteMask() & CallAudioState.ROUTE_BLUETOOTH) != 0
                    && state.getRoute() != CallAudioState.ROUTE_BLUETOOTH) {
                // The readiness check below then waits for a later state whose route really is
                // Bluetooth.
                setAudioRoute(CallAudioState.ROUTE_BLUETOOTH);
            }
            // Report readiness once: when on Bluetooth, or when Bluetooth is not offered at all.
            if (!keyed && (state.getRoute() == CallAudioState.ROUTE_BLUETOOTH
                    || (state.getSupportedRouteMask() & CallAudioState.ROUTE_BLUETOOTH) == 0)) {
                // If Bluetooth is offered but the route is the earpiece, nothing is reported until
                // a state arrives on Bluetooth, which reports true. If Bluetooth is not offered at
                // all, false is reported at once.
                keyed = true;
                RadioService s = RadioService.running;
                if (s != null) s.talkCallReady(state.getRoute() == CallAudioState.ROUTE_BLUETOOTH);
            }
        }

        @Override
        public void onDisconnect() {
            // Someone hung up for us, from the car
            Log.i(TAG, "hung up from the car");
            // RadioService is told before finish, so it learns the hang-up came from the car
            // rather than from end.
            RadioService s = RadioService.running;
            if (s != null) s.talkCallHungUp();
            finish(DisconnectCause.LOCAL);
        }

        @Override
        public void onAbort() {
            finish(DisconnectCause.CANCELED);
        }

        @Override
        public void onReject() {
            finish(DisconnectCause.REJECTED);
        }

        /**
         * end and onDisconnect can both reach this, and done stops the second call. current is
         * cleared only if it still points here, so an old Talk cannot wipe a newer one.
         */
        void finish(int code) {
            if (done) return;
            done = true;
            if (current == this) current = null;
            setDisconnected(new DisconnectCause(code));
            destroy();
        }
    }
}
