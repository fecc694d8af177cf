/*
 * Settings panel view for the radio's device options that keeps the dual-band rows and the
 * web-access status in step with a RadioService, and lets the user choose and connect the kv4p
 * link (cable or a paired Bluetooth unit). Listener callbacks from the service trigger
 * refreshDual() or refresh(). User actions that change the link all go through setKv4pLine(),
 * which stores the choice, tells the service and refreshes. Actions needing Bluetooth first ask
 * for the runtime permission and leave a retry in afterBtPermission.
 */
package com.zalbemex.radio.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import com.zalbemex.ChannelStore;
import com.zalbemex.DualBand;
import com.zalbemex.Kv4pChoice;
import com.zalbemex.PhoneNotices;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.Restricted;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.kv4p.Kv4pBluetooth;
import com.zalbemex.radio.web.WebHost;
import com.zalbemex.radio.web.WebTls;
import java.util.List;

public class DeviceView extends LinearLayout implements RadioService.Listener {

    /**
     * Holds the step to re-run once the Bluetooth permission result arrives; each permission
     * request stores a lambda that posts the interrupted action back onto this view.
     */
    public static volatile Runnable afterBtPermission;

    public interface Host {
        void openFirmware();
        void openDiagnostics();

        void openHelp();

        void intercomStyleChanged();

        void animatedPanelChanged(boolean on);
    }

    /**
     * Null until a service is attached, so every method that reads it checks for null first.
     */
    private RadioService svc;
    private Host host;

    /**
     * Field initializers run after the LinearLayout constructor, so getContext() already returns
     * the view's context here.
     */
    private final Neo.NeonSwitch dualSw = new Neo.NeonSwitch(getContext());
    private final TextView kv4pConnect;

    // Rows and texts updated in place by refreshDual() and updateWeb().
    private LinearLayout dualSwRow, dualPrioRow;
    private TextView dualPrioValue, dualInfo;
    private Neo.NeonSwitch webSw, webTxSw, webPosSw, webNoticeSw;
    private TextView webSub, webNoticeSub;
    private LinearLayout webNoticeRow;

    /**
     * Both rows are hidden unless the profile is kv4p and the admin allows "kv4p". Example: kv4p
     * profile, allowed, dual-band on, no second radio, so the switch row shows and the priority
     * row stays hidden. For a non-kv4p profile it stops after hiding the rows and leaves the texts
     * untouched.
     */
    private void refreshDual() {
        if (svc == null || dualSwRow == null) return;
        boolean kv4p = svc.profile().kv4p();
        boolean shown = kv4p && svc.adminAllowed("kv4p");
        showRow(dualSwRow, shown);
        // priority row only while dual-band is on and a second radio is attached
        showRow(dualPrioRow, shown && svc.dualBandOn() && svc.second() != null);
        if (!kv4p) return;
        dualSw.setChecked(svc.dualBandOn());
        dualPrioValue.setText(Txt.s(
                svc.dualPriority() == DualBand.Priority.BOTH
                        ? R.string.device_dual_priority_both
                        : R.string.device_dual_priority_main));
        dualInfo.setText(svc.dualSummary());
    }

    /**
     * Handles the phone-notification switch. With no settings screen available, it forces the
     * switch off and explains why once, using a flag in the private "web" preferences. Otherwise
     * it explains the access and offers to open the system screen.
     */
    private void noticeAccessDialog() {
        Context ctx = getContext();
        Intent settings = PhoneNotices.settingsIntent(ctx);
        SharedPreferences prefs = ctx.getSharedPreferences("web", Context.MODE_PRIVATE);
        if (settings == null) {
            // no phone screen for notification access: revert the switch and
            // explain it only once
            PhoneNotices.setSwitch(ctx, false);
            updateWeb();
            if (!prefs.getBoolean("noticesUnsupportedShown", false)) {
                prefs.edit().putBoolean("noticesUnsupportedShown", true).apply();
                new AlertDialog.Builder(ctx)
                        .setTitle(Txt.s(R.string.device_web_notices))
                        .setMessage(Txt.s(R.string.device_web_notices_unsupported))
                        .setPositiveButton(Txt.s(R.string.common_ok), null).show();
            }
            return;
        }
        new AlertDialog.Builder(ctx)
                .setTitle(Txt.s(R.string.device_web_notices_access_title))
                .setMessage(Txt.s(R.string.device_web_notices_explain))
                .setPositiveButton(Txt.s(R.string.device_web_notices_open), (d, w) -> {
                    try {
                        // NEW_TASK is added because the view's context need not be an Activity,
                        // and starting an activity from a non-Activity context requires that flag.
                        ctx.startActivity(settings.addFlags(
                                android.content.Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Throwable t) {
                        // the settings screen could not be opened
                        Toast.makeText(ctx,
                                Txt.s(R.string.device_web_notices_unsupported),
                                Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

    /**
     * Mirrors the WebHost state into the switches and subtitles. The notice subtitle has three
     * states: off, on with access granted, or on and still needing access.
     */
    private void updateWeb() {
        if (svc == null || svc.web() == null || webSw == null) return;
        WebHost w = svc.web();
        webSw.setChecked(w.enabled());
        webTxSw.setChecked(w.allowTx());
        webPosSw.setChecked(w.showPosition());
        boolean nOn = PhoneNotices.switchOn(getContext());
        webNoticeSw.setChecked(nOn);
        webNoticeRow.setVisibility(svc.adminAllowed("notifications")
                ? VISIBLE : GONE);
        webNoticeSub.setText(Txt.s(!nOn ? R.string.device_web_notices_sub_off
                : PhoneNotices.accessGranted(getContext())
                        ? R.string.device_web_notices_sub_on : R.string.device_web_notices_sub_need));
        // The subtitle is chosen in order: disabled shows the access hint, enabled but not running
        // shows the last start error when there is one, and running shows the addresses.
        if (!w.enabled()) {
            webSub.setText(Txt.s(R.string.device_web_access_sub));
            return;
        }
        if (!w.running()) {
            // show the last start error, if any
            webSub.setText(w.lastError() != null
                    ? Txt.s(R.string.device_web_not_running_err, w.lastError())
                    : Txt.s(R.string.device_web_not_running));
            return;
        }
        // Example: two URLs and one client produce the "open" text with both URLs joined by the
        // "or" string, then the PIN, then the singular client text. The TLS part is added only
        // when TLS is running and at least one plain URL exists, and it shows the first secure URL
        // with the first 11 characters of the certificate fingerprint.
        List<String> urls = w.urls();
        webSub.setText((urls.isEmpty()
                ? Txt.s(R.string.device_web_no_address)
                : Txt.s(R.string.device_web_open, TextUtils.join(Txt.s(R.string.device_web_url_or), urls)))
                + Txt.s(R.string.device_web_pin, w.pin())
                + (w.tlsRunning() && !urls.isEmpty()
                        ? Txt.s(R.string.device_web_tls, w.secureUrls().get(0),
                                WebTls.fingerprint().substring(0, 11)) : "")
                + (w.clients() > 0 ? Txt.p(R.plurals.device_web_clients, w.clients(), w.clients()) : ""));
    }

    /**
     * Of the service callbacks, only link status, a second radio and firmware updates change this
     * panel; the rest are deliberately empty.
     */
    @Override public void onTx(boolean on) {}
    @Override public void onRx(boolean on) {}
    @Override public void onLink(String status) { refresh(); }
    @Override public void onRssi(int db10) {}
    @Override public void onSmsResult(boolean sent) {}
    @Override public void onChannel(ChannelStore.Channel ch) {}
    @Override public void onModes(boolean tx, int step, boolean wide,
            boolean sql, boolean scan, boolean muted, boolean mon, String profile) {}
    @Override public void onCaption(boolean partial, String text, String source) {}
    @Override public void onHistory(String line) {}
    @Override public void onLog(String line) {}
    @Override public void onCaller(String name) {}
    @Override public void onSecondRadio() { refreshDual(); }
    @Override public void onFirmwareUpdate() { refresh(); }
    @Override public void onLocation(String grid) {}
    @Override public void onAudioLevel(int percent) {}

    @Override public void onSms(int ring, int pos, String text) {}

    /**
     * With no saved Bluetooth unit the link is the cable; otherwise the label names the unit,
     * worded as LE when autoLink is set and as classic Bluetooth when it is not.
     */
    private static String kv4pLinkName(Context ctx, boolean autoLink) {
        String saved = Kv4pChoice.bluetooth(ctx);
        if (saved == null) return Txt.s(R.string.device_kv4p_link_usb);
        return Txt.s(autoLink ? R.string.device_kv4p_link_le : R.string.device_kv4p_link_bt,
                kv4pUnitLabel(ctx, saved));
    }

    /**
     * The name is looked up in order: the paired list first, then the remembered name if the
     * chosen address matches the last used one (ignoring case), and finally the literal "kv4p".
     * The unit's band is added to whichever name is found.
     */
    private static String kv4pUnitLabel(Context ctx, String chosen) {
        Kv4pBluetooth.Paired p = Kv4pBluetooth.find(ctx, chosen);
        String name;
        if (p != null) name = p.name;
        else if (chosen != null && chosen.equalsIgnoreCase(String.valueOf(Kv4pChoice.lastBluetooth(ctx))))
                name = Kv4pChoice.lastBluetoothName(ctx);
        else name = null;
        return Kv4pChoice.label(name != null ? name : "kv4p", Kv4pChoice.band(ctx, chosen));
    }

    /**
     * Returns 0 for no connect offer, 1 for a Bluetooth connect and 2 for a switch back after an
     * unplug. Examples: autoLink with link "kv4p bt away" gives 1; no autoLink, a remembered unit
     * and link "kv4p unplugged" gives 2; no remembered unit gives 0.
     */
    public static int kv4pConnectMode(String link, boolean autoLink, String lastBluetooth) {
        if (autoLink) {
            // offer to connect while the unit is away, waiting on the
            // Bluetooth permission, or the link is lost
            return "kv4p bt away".equals(link) || "kv4p bt permission".equals(link)
                    || RadioService.linkLost(link) ? 1 : 0;
        }
        // cable link: offer only after an unplug, and only when a Bluetooth
        // unit was remembered
        return lastBluetooth != null && "kv4p unplugged".equals(link) ? 2 : 0;
    }

    private void kv4pConnect() {
        Context ctx = getContext();
        if (svc == null) return;
        if (!svc.adminAllowed("kv4p")) {
            Toast.makeText(ctx, Restricted.refused(), Toast.LENGTH_SHORT).show();
            return;
        }
        String perm = Kv4pBluetooth.permission();
        // The permission is requested only when the context is an Activity; in any other context
        // the code carries on without it.
        if (perm != null && !Kv4pBluetooth.hasPermission(ctx) && ctx instanceof Activity) {
            afterBtPermission = () -> post(this::kv4pConnect);
            ActivityCompat.requestPermissions((Activity) ctx, new String[]{ perm }, 41);
            return;
        }
        // With a unit chosen it reconnects at once. With none chosen it switches back to the last
        // used unit, and it returns there because setKv4pLine() already refreshes.
        String chosen = Kv4pChoice.bluetooth(ctx);
        if (chosen != null) {
            svc.kv4pReconnectNow();
        } else {
            // no unit chosen: switch back to the last used Bluetooth unit, if any
            chosen = Kv4pChoice.lastBluetooth(ctx);
            if (chosen != null) {
                setKv4pLine(chosen);
                return;
            }
        }
        refresh();
    }

    /**
     * Lets the user pick the cable or a paired unit, with the same admin and permission gates as
     * kv4pConnect().
     */
    private void kv4pLinkChooser() {
        Context ctx = getContext();
        if (svc == null) return;
        if (!svc.adminAllowed("kv4p")) {
            Toast.makeText(ctx, Restricted.refused(), Toast.LENGTH_SHORT).show();
            return;
        }
        String perm = Kv4pBluetooth.permission();
        if (perm != null && !Kv4pBluetooth.hasPermission(ctx) && ctx instanceof Activity) {
            afterBtPermission = () -> post(this::kv4pLinkChooser);
            ActivityCompat.requestPermissions((Activity) ctx, new String[]{ perm }, 41);
            return;
        }
        List<Kv4pBluetooth.Paired> bt = Kv4pBluetooth.paired(ctx);
        String chosen = Kv4pChoice.bluetooth(ctx);
        String last = Kv4pChoice.lastBluetooth(ctx);
        // With nothing paired, the neutral cable button only changes the line when a Bluetooth
        // unit is currently chosen.
        if (bt.isEmpty()) {
            // bluetooth off or nothing paired: offer the settings instead
            // of a list with one row in it
            boolean on = Kv4pBluetooth.enabled(ctx);
            new AlertDialog.Builder(ctx)
                    .setTitle(Txt.s(R.string.device_kv4p_link_title))
                    .setMessage(Txt.s(on
                            ? R.string.device_kv4p_link_none_paired
                            : R.string.device_kv4p_link_bt_off))
                    .setPositiveButton(Txt.s(R.string.device_kv4p_link_settings), (d, w) -> {
                        try {
                            ctx.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                        } catch (Throwable t) { /* ignore */ }
                    })
                    .setNeutralButton(Txt.s(R.string.device_kv4p_link_usb), (d, w) -> {
                        if (chosen != null) setKv4pLine(null);
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
            return;
        }
        // row 0 is the cable, then every paired Bluetooth unit with its band;
        // the last used unit is marked
        String[] choices = new String[bt.size() + 1];
        choices[0] = Txt.s(R.string.device_kv4p_link_usb);
        int select = 0;
        for (int i = 0; i < bt.size(); i++) {
            choices[i + 1] = Txt.s(R.string.device_kv4p_link_bt,
                    Kv4pChoice.label(bt.get(i).name,
                            Kv4pChoice.band(ctx, bt.get(i).address)))
                    + (bt.get(i).address.equalsIgnoreCase(last == null ? "" : last)
                            ? " · " + Txt.s(R.string.device_kv4p_link_last) : "");
            if (bt.get(i).address.equalsIgnoreCase(chosen == null ? "" : chosen))
                select = i + 1;
        }
        // The click lambda needs an effectively final copy, because select is reassigned inside
        // the loop.
        final int selectNow = select;
        new AlertDialog.Builder(ctx)
                .setTitle(Txt.s(R.string.device_kv4p_link_title))
                .setSingleChoiceItems(choices, select, (d, which) -> {
                    d.dismiss();
                    // Tapping the row that is already checked only closes the dialog, so the line
                    // is not reset and the service is not told about a change.
                    if (which == selectNow) return;
                    setKv4pLine(which == 0 ? null : bt.get(which - 1).address);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * A null mac means the cable link; the choice is stored before the service is notified, and
     * the panel then refreshes.
     */
    private void setKv4pLine(String mac) {
        Kv4pChoice.setLine(getContext(), mac);
        // let the service switch to the newly chosen line
        if (svc != null) svc.kv4pLineChanged();
        refresh();
    }
}
