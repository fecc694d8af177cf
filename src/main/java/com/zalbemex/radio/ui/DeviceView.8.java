/*
 * Renders the device tab as a vertical layout that listens to RadioService and repaints itself
 * from the service held in svc. refresh() is the central repaint: it always updates the region
 * row, then returns early until a service is attached, and otherwise rebuilds the status hero,
 * firmware lines, KV4P rows, switches and value rows from service and preference state. The
 * firmware and Android Auto sheets are built with Neo helpers; the firmware reset goes through a
 * confirmation dialog, calls the service and then refresh(). offerVariant is static and prepares
 * its attachment on a worker thread before posting back to the main looper to open the browser.
 */
package com.zalbemex.radio.ui;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zalbemex.AppUpdateCheck;
import com.zalbemex.DeviceProfile;
import com.zalbemex.Firmware;
import com.zalbemex.FirmwareUpdateCheck;
import com.zalbemex.FirmwareVariantCheck;
import com.zalbemex.Kv4pChoice;
import com.zalbemex.Kv4pEngine;
import com.zalbemex.ProfileRegistry;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.TxLimit;
import com.zalbemex.radio.car.AutoTrust;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.kv4p.Kv4pBluetooth;
import com.zalbemex.radio.region.Region;
import java.util.Locale;

/**
 * Device tab — panels grouped by function.
 */
public class DeviceView extends LinearLayout implements RadioService.Listener {

    /**
     * header carries the profile name as its subtitle; hero is the status panel whose background
     * is tinted with the current accent colour.
     */
    private final LinearLayout header, hero;
    private final ImageView heroIcon;
    private final View linkDot;
    private final TextView linkText, profileText;

    private final TextView firmwareText, fwUpdateText, variantText, takeOver, handBack, kv4pUse, kv4pLink, kv4pConnect;
    private final TextView bootBtn, autoStartBtn, reportNow, linkNote;

    /**
     * Mirrors svc.ownAtBoot(); refresh() writes its checked state on every repaint.
     */
    private final Neo.NeonSwitch ownAtBoot;

    // Controls
    private final Neo.NeonSwitch hwPttSw, volPttSw, scanSqSw;

    // App-wide toggles
    private final Neo.NeonSwitch voiceSw, styleSw, animSw, covSw, carMicSw, carCovSw, wheelSw, carScreenSw, roamSw;
    /**
     * Not final and may stay null, so refresh() only syncs it when it exists.
     */
    private Neo.NeonSwitch guardSw;

    private final Neo.NeonSwitch fwNotifySw, appNotifySw; // update notifications

    /**
     * refresh() writes these without a null check, so they must be built before refresh() runs
     * with a service attached.
     */
    private TextView nextTalkValue, wheelMicValue, voxValue; // rows showing the current value

    /**
     * May be null; updateRegion() skips the update until the row exists.
     */
    private TextView regionSub; // region row: subtitle
    private TextView positionSub;

    /**
     * Null until a service is attached; refresh() and firmwareSheet() return early while it is
     * null.
     */
    private RadioService svc;
    private final LinearLayout radioIdTile;
    private final TextView idText;
    /**
     * May be null; refresh() only toggles it when present.
     */
    private TextView setIdButton;
    private TextView rogerValue, txLimitValue;

    /**
     * Builds a bottom sheet with the Android Auto hint, the steps for the last AutoTrust result,
     * and two buttons: one opens the settings screen, the other closes the sheet and hands off to
     * checkAutoTrust().
     */
    private void autoTrustSheet() {
        Context c = getContext();
        // One-element holder so the click handler below can reach the dialog returned by
        // showSheet.
        Dialog[] sheet = new Dialog[1];
        LinearLayout body = Neo.sheetBody(c, Txt.s(R.string.device_auto_title), "radio");
        body.addView(Neo.sheetHint(c, Txt.s(R.string.device_auto_hint)));
        body.addView(Neo.sheetHint(c, AutoTrust.steps(AutoTrust.last())));
        TextView open = Neo.button(c, Txt.s(R.string.device_auto_open), "intercom", 0xFFFFB020);
        TextView again = Neo.button(c, Txt.s(R.string.device_auto_again), "update", 0xFF19D3FF);
        // -1/-2 is match-parent width by wrap-content height, with a 10dp top gap above each
        // button.
        LayoutParams gap = new LayoutParams(-1, -2);
        gap.setMargins(0, (int) (10 * Theme.dp(c)), 0, 0);
        body.addView(open, gap);
        // The second button gets its own copy of the params, with the same 10dp top margin.
        body.addView(again, new LayoutParams(gap));
        sheet[0] = Neo.showSheet(c, body);
        open.setOnClickListener(v -> {
            // If the settings screen cannot be started, a long toast shows the exception message
            // instead of letting the click crash the view.
            try {
                c.startActivity(AutoTrust.settingsIntent(c));
            } catch (Throwable e) {
                Toast.makeText(c, Txt.s(R.string.intercom_lastheard_open_auto_failed, e.getMessage()), Toast.LENGTH_LONG).show();
            }
        });
        again.setOnClickListener(v -> {
            // The sheet is closed first so that checkAutoTrust() can show its own result without
            // stacking sheets.
            sheet[0].dismiss();
            checkAutoTrust();
        });
    }

    /**
     * Delegates to the full repaint, which recomputes the variant row along with everything else.
     */
    public void refreshVariant() {
        refresh();
    }

    /**
     * Offers the firmware variant that the check found; {@code after} runs once the
     * download page was opened (or failed to open).
     */
    public static void offerVariant(Context c,
            FirmwareVariantCheck.Finding nf, Runnable after) {
        // The message is built from three parts: the reason from the finding, then either the
        // attach or the stays text depending on nf.fileToAttach(), then the notice.
        new AlertDialog.Builder(c)
                .setTitle(Txt.s(R.string.device_variant))
                .setMessage(Txt.s(R.string.device_variant_msg, nf.why)
                        + Txt.s(nf.fileToAttach()
                        ? R.string.device_variant_attach : R.string.device_variant_stays)
                        + Txt.s(R.string.device_variant_notice))
                .setPositiveButton(Txt.s(R.string.device_variant_open), (d, w) -> {
                    // The finding is marked as opened as soon as the button is tapped, so the next
                    // refresh() shows the sent wording even if the browser then fails to open.
                    FirmwareVariantCheck.markOpened(c, nf.key);
                    // Preparing the attachment runs off the main thread, then
                    // the browser opens on what it returned.
                    Handler main = new Handler(Looper.getMainLooper());
                    // prepareAttachment can do file work, so it runs on a named worker thread; the
                    // Handler created above posts the rest back to the UI thread.
                    new Thread(() -> {
                        String url = FirmwareVariantCheck.prepareAttachment(c, nf);
                        main.post(() -> {
                            // A URL other than the finding's own means the preparation substituted
                            // its own target, which the copied toast announces.
                            if (!url.equals(nf.url))
                                Toast.makeText(c, Txt.s(R.string.device_variant_copied),
                                        Toast.LENGTH_LONG).show();
                            // FLAG_ACTIVITY_NEW_TASK allows starting the browser from any Context;
                            // a missing browser becomes a toast.
                            try {
                                c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            } catch (Throwable e) {
                                Toast.makeText(c, Txt.s(R.string.device_variant_no_browser),
                                        Toast.LENGTH_LONG).show();
                            }
                            // after runs on the main thread once the browser attempt is over,
                            // whether it succeeded or not; a null after is skipped.
                            if (after != null) after.run();
                        });
                    }, "fwvariant-file").start();
                })
                .setNegativeButton(Txt.s(R.string.common_not_now), null)
                .show();
    }

    /**
     * Shows the stamped stock firmware next to the version the module reports and, when allowed,
     * offers to reset the stock version; it does nothing without a service.
     */
    private void firmwareSheet() {
        if (svc == null) return;
        Context c = getContext();
        float d = Theme.dp(c);
        final String active = svc.stockFirmware();
        // The reported version is trimmed so stray whitespace in the module's answer does not make
        // it differ from the stamp.
        final String seen = svc.moduleVersion().trim();
        boolean differs = Firmware.differs(active, seen);
        // Reset is offered when the stamped stock differs from the factory version,
        // or, without a factory version, when the running module differs.
        String original = svc.factoryFirmware();
        // Example: factory "A", stamped "B" gives a reset regardless of the module; with no
        // factory version, reset is offered only when Firmware.differs reports a mismatch.
        boolean canReset = original.isEmpty() ? differs : !original.equals(active);
        LinearLayout body = Neo.sheetBody(c, Txt.s(R.string.device_modfw_title), "radio");
        body.addView(Neo.sheetHint(c, Txt.s(R.string.device_modfw_versions,
                active.isEmpty() ? Txt.s(R.string.device_modfw_stock_unknown) : active,
                seen.isEmpty() ? Txt.s(R.string.device_modfw_no_answer) : seen)));
        body.addView(Neo.sheetHint(c, Txt.s(
                differs ? R.string.device_modfw_hint_differs : R.string.device_modfw_hint_stock)));
        // Filled once the sheet is shown; the reset confirmation closes it.
        final Dialog[] selfRef = new Dialog[1];
        if (canReset) {
            // The confirmation title names the factory version, or the running module's version
            // when no factory version is known.
            String targetVersion = original.isEmpty() ? seen : original;
            TextView reset = Neo.button(c,
                    original.isEmpty() ? Txt.s(R.string.device_modfw_reset)
                            : Txt.s(R.string.device_modfw_reset_factory, original),
                    "update", 0xFFFFB020);
            LayoutParams lp = new LayoutParams(-1, -2);
            lp.setMargins(0, (int) (10 * d), 0, 0);
            body.addView(reset, lp);
            // Resetting needs a second confirmation that names the current stamped version.
            reset.setOnClickListener(v -> new AlertDialog.Builder(c)
                    .setTitle(Txt.s(R.string.device_modfw_reset_title, targetVersion))
                    .setMessage(Txt.s(R.string.device_modfw_reset_msg, active))
                    .setPositiveButton(Txt.s(R.string.device_modfw_reset_ok), (dd, ww) -> {
                        svc.resetStockFirmware();
                        // selfRef is only filled after showSheet returns, hence the null check
                        // before closing the firmware sheet.
                        if (selfRef[0] != null) selfRef[0].dismiss();
                        // Repaints so the firmware line and colour reflect the reset stock
                        // version.
                        refresh();
                    })
                    .setNegativeButton(Txt.s(R.string.common_cancel), null)
                    .show());
        }
        Dialog dlg = Neo.showSheet(c, body);
        // Stored for the reset handler, which runs only after the sheet is visible.
        selfRef[0] = dlg;
    }

    /**
     * Writes the position summary; skipped while the row is not built. svc is passed as it stands
     * and may be null.
     */
    public void updatePosition() {
        if (positionSub != null)
            positionSub.setText(PositionSheet.summary(getContext(), svc));
    }

    /**
     * Region text comes from the current Region stored for this context, not from the service.
     */
    public void updateRegion() {
        if (regionSub != null)
            regionSub.setText(RegionSheet.summary(getContext(), Region.current(getContext())));
    }

    /**
     * Rebuilds every status row and control state from svc and preferences; safe to call
     * repeatedly, as each call overwrites what it sets.
     */
    private void refresh() {
        // Region runs before the svc check because it does not depend on the service.
        updateRegion();
        if (svc == null) return;
        Context c = getContext();
        float d = Theme.dp(c);

        // Locale.US keeps the uppercase conversion independent of the device language.
        Neo.headerSubtitle(header).setText(svc.profile().name.toUpperCase(Locale.US));

        // Status row: "port · baud". KV4P over Bluetooth has no serial port or
        // baud — it shows the connection path instead.
        boolean leKv4p = svc.profile().kv4p() && Kv4pChoice.bluetooth(c) != null;
        // Example: a UART profile reads as port, baud, then the UART audio label; KV4P over
        // Bluetooth replaces port and baud with "bt:kv4p"; an sa818 protocol appends the analog AT
        // label.
        profileText.setText((leKv4p ? "bt:kv4p"
                : svc.profile().controlPort + " \u00b7 " + svc.profile().baud)
                + " \u00b7 " + (leKv4p ? Txt.s(R.string.device_status_audio_kv4p_bt)
                : svc.profile().audio == DeviceProfile.Audio.KV4P
                        ? Txt.s(R.string.device_status_audio_kv4p)
                        : svc.profile().audio == DeviceProfile.Audio.TINY_SERVICE
                                ? Txt.s(R.string.device_status_audio_vendor)
                        : svc.profile().audio == DeviceProfile.Audio.CAMCORDER
                                ? Txt.s(R.string.device_status_audio_camcorder)
                        : svc.profile().audio == DeviceProfile.Audio.EXTMODULE
                                ? Txt.s(R.string.device_status_audio_ext)
                        : Txt.s(R.string.device_status_audio_uart))
                        + ("sa818".equals(svc.profile().protocol)
                        ? " \u00B7 " + Txt.s(R.string.device_status_analog_at) : ""));
        // The revision is shown for supported profiles or when advisories exist, in the updated
        // wording when the profile came from an update, else as "r" plus the number.
        ProfileRegistry.Selection sel = ProfileRegistry.selection();
        if (sel.profile.supported || !sel.advisories.isEmpty()) {
            profileText.append(" \u00b7 " + ("updated".equals(sel.source)
                    ? Txt.s(R.string.device_status_rev_updated, String.valueOf(sel.profile.revision))
                    : "r" + sel.profile.revision));
        }
        // A single advisory marker is appended however many advisories are not overridden, hence
        // the break.
        for (ProfileRegistry.Advisory a : sel.advisories)
            if (!a.overridden) { profileText.append(" \u00b7 " + Txt.s(R.string.device_status_advisory)); break; }
        // The raw link state is read once here and drives the hero colour, link text and button
        // states below.
        String raw = svc.link();
        if (!svc.profile().verified && svc.profile().supported)
            profileText.append(" \u00b7 " + Txt.s(R.string.device_status_untested));

        String active = svc.stockFirmware();
        String shownVer = svc.moduleVersion().trim();
        // The line doubles as the door to the firmware loader when it is present.
        boolean tappable = firmwareLoaderHere(c);
        // Without a stamped stock version a generic label is shown; a trailing chevron marks the
        // line as tappable when the firmware loader is present.
        firmwareText.setText((active.isEmpty()
                ? Txt.s(R.string.device_status_module_fw)
                : Firmware.line(active, shownVer)) + (tappable ? "  \u203a" : ""));
        firmwareText.setVisibility(View.VISIBLE);
        // Amber when the module version differs from the stock stamp, light blue when tappable,
        // grey otherwise.
        firmwareText.setTextColor(Firmware.differs(active, shownVer)
                ? 0xFFFFCB6B : (tappable ? 0xFF8FE9FF : 0xFF9FB4C8));

        // Variant findings are only looked up for supported profiles whose firmware is catalogued;
        // otherwise the row is hidden.
        FirmwareVariantCheck.Finding vf =
                (svc.profile().supported && svc.profile().firmwareCatalogued())
                ? FirmwareVariantCheck.finding(c) : null;
        variantText.setVisibility(vf == null ? View.GONE : View.VISIBLE);
        if (vf != null) {
            variantText.setText(Txt.s(vf.opened
                    ? R.string.device_status_variant_sent : R.string.device_status_variant_new));
        }

        // Update offers are only checked when FirmwareUpdateCheck knows this device; an empty
        // offer hides the row.
        String fwUp = FirmwareUpdateCheck.device(c, svc.profile()) == null ? ""
                : FirmwareUpdateCheck.offerFor(c, shownVer);
        fwUpdateText.setVisibility(fwUp.isEmpty() ? View.GONE : View.VISIBLE);
        if (!fwUp.isEmpty())
            fwUpdateText.setText(Txt.s(R.string.device_status_fw_update, fwUp));
        fwNotifySw.setChecked(FirmwareUpdateCheck.enabled(c));
        if (guardSw != null && svc != null) guardSw.setChecked(svc.moduleGuardOn());
        appNotifySw.setChecked(AppUpdateCheck.enabled(c));

        // Hero accent: green when ready, blue when plainly stopped, amber otherwise.
        boolean ok = "ready".equals(raw), unsupported = "unsupported".equals(raw);
        boolean noRoot = "no root".equals(raw) || unsupported;
        boolean stockOn = "stopped".equals(raw) && svc.stockAppPaused();
        int accent = ok ? 0xFF2BEA7A
                : (!noRoot && "stopped".equals(raw) && !stockOn ? 0xFF19D3FF : 0xFFFFB020);
        int kv4pLine = IntercomView.kv4pLine(raw);
        // Known states are matched first; kv4pLine codes 1 to 5 pick the KV4P waiting reasons,
        // "bt" means Bluetooth connecting, and any other raw value is shown inside the starting
        // text.
        linkText.setText(ok ? Txt.s(R.string.device_status_ready)
                : "no root".equals(raw) ? Txt.s(R.string.device_status_no_root)
                : "stopped".equals(raw) ? Txt.s(stockOn
                        ? R.string.device_status_stock_paused : R.string.device_status_stopped)
                : "reconnecting".equals(raw) ? Txt.s(R.string.device_status_reconnecting)
                : unsupported ? Txt.s(R.string.device_status_unsupported)
                // KV4P waiting reasons.
                : kv4pLine == 1
                        ? Txt.s(Kv4pChoice.lastBluetooth(c) != null
                        ? R.string.device_status_kv4p_unplugged_bt : R.string.device_status_kv4p_unplugged)
                : kv4pLine == 2 ? Txt.s(R.string.device_status_kv4p_permission)
                : kv4pLine == 3 ? Txt.s(R.string.device_status_kv4p_refused)
                : kv4pLine == 4 ? Txt.s(R.string.device_status_kv4p_bt_away)
                : kv4pLine == 5 ? Txt.s(R.string.device_status_kv4p_bt_permission)
                : "bt".equals(raw) ? Txt.s(R.string.device_status_kv4p_bt_connecting)
                : Txt.s(R.string.device_status_starting, raw));
        // The text colour follows the accent: light green when ready, light blue for the blue
        // accent, soft amber for everything else.
        linkText.setTextColor(ok ? 0xFF7CF5AE : (accent == 0xFF19D3FF ? 0xFF8FE9FF : 0xFFFFCB6B));
        GradientDrawable dot = new GradientDrawable(); dot.setShape(GradientDrawable.OVAL); dot.setColor(accent);
        linkDot.setBackground(dot);
        hero.setBackground(Neo.tint(c, accent, 18, 1));
        heroIcon.setImageDrawable(new Neo.IconDrawable(unsupported ? "report" : "module", accent));
        // The icon ring uses the accent at alpha 22 for the fill and 0x77 for a 1dp stroke, with
        // 16dp corners.
        GradientDrawable ring = new GradientDrawable(); ring.setColor(Neo.alpha(accent, 22));
        ring.setCornerRadius(16 * d); ring.setStroke((int) d, Neo.alpha(accent, 0x77));
        heroIcon.setBackground(ring);

        boolean kv4pBoard = svc.profile().kv4p();
        takeOver.setVisibility(unsupported ? View.GONE : View.VISIBLE);
        handBack.setVisibility(unsupported || kv4pBoard ? View.GONE : View.VISIBLE); // KV4P has no stock app to hand back to
        // The KV4P use option appears only for an unsupported profile, when KV4P is not already
        // chosen and the admin allows it.
        kv4pUse.setVisibility(!svc.profile().supported && !Kv4pChoice.inUse()
                && svc.adminAllowed("kv4p") ? View.VISIBLE : View.GONE);
        kv4pLink.setVisibility((kv4pBoard || Kv4pChoice.inUse()) && svc.adminAllowed("kv4p")
                ? View.VISIBLE : View.GONE);
        // -1 means no audio figure, which drops the suffix; otherwise the loss is shown as
        // delivered audio, for example a loss of 12 becomes 88, never below 0.
        int audioPct = ok && svc.engine() instanceof Kv4pEngine
                ? ((Kv4pEngine) svc.engine()).audioLossPct() : -1;
        boolean leLink = ok && svc.engine() instanceof Kv4pEngine
                && ((Kv4pEngine) svc.engine()).onBluetoothLe();
        kv4pLink.setText(Txt.s(R.string.device_kv4p_link, kv4pLinkName(c, leLink))
                + (audioPct >= 0 ? " \u00B7 " + Txt.s(R.string.device_kv4p_link_audio,
                Math.max(0, 100 - audioPct)) : ""));

        // Offer to connect the Bluetooth unit while the link row is shown.
        String wantedBt = Kv4pChoice.bluetooth(c);
        String lastBt = Kv4pChoice.lastBluetooth(c);
        // This reads the visibility set just above, so the link row must be updated before this
        // block.
        boolean connecting = kv4pLink.getVisibility() == View.VISIBLE;
        // Mode 0 hides the connect button; mode 1 targets the wanted unit, any other mode the last
        // one used.
        int ble = connecting ? kv4pConnectMode(raw, wantedBt != null, lastBt) : 0;
        kv4pConnect.setVisibility(ble != 0 ? View.VISIBLE : View.GONE);
        if (ble != 0) {
            String btName = kv4pUnitLabel(c, ble == 1 ? wantedBt : lastBt);
            // Missing Bluetooth permission takes priority, so the button first asks to allow
            // access.
            kv4pConnect.setText(!Kv4pBluetooth.hasPermission(c)
                    ? Txt.s(R.string.device_kv4p_connect_allow, btName)
                    : ble == 1 ? Txt.s(R.string.device_kv4p_reconnect, btName)
                    : Txt.s(R.string.device_kv4p_connect_bt, btName));
        }
        bootBtn.setVisibility(kv4pBoard ? View.GONE : View.VISIBLE);
        autoStartBtn.setVisibility(svc.autoStartOff() ? View.VISIBLE : View.GONE);
        linkNote.setText(Txt.s(kv4pBoard ? R.string.device_link_note_kv4p : R.string.device_link_note));
        // The report button is hidden only for a supported, verified profile.
        reportNow.setVisibility(!unsupported && svc.profile().verified ? View.GONE : View.VISIBLE);
        // Whichever action matches the current state is dimmed: take over when ready, hand back
        // otherwise.
        takeOver.setAlpha(ok ? .55f : 1.0f); handBack.setAlpha(ok ? 1.0f : .55f);

        idText.setText(Txt.s(R.string.device_id_value, String.valueOf(svc.localId())));
        updateCallsign();
        if (setIdButton != null) setIdButton.setVisibility(svc.mayChangeDmrId()
                ? View.VISIBLE : View.GONE);
        if (rogerValue != null) rogerValue.setText(RadioService.rogerNames()[svc.rogerStyle()]);
        if (txLimitValue != null) txLimitValue.setText(TxLimit.name(svc.txLimitSetting()));
        ownAtBoot.setChecked(svc.ownAtBoot());
        voiceSw.setChecked(svc.voiceOn()); hwPttSw.setChecked(svc.hwPtt()); scanSqSw.setChecked(svc.scanSoftSq());
        // This switch is read straight from the "radio" preferences, defaulting to off, not from
        // the service.
        volPttSw.setChecked(c.getSharedPreferences("radio", Context.MODE_PRIVATE).getBoolean("volPtt", false));
        refreshCustomPtt();
        styleSw.setChecked(IntercomView.newLook(c)); animSw.setChecked(IntercomView.animatedPanel(c)); covSw.setChecked(svc.coverage().enabled());
        roamSw.setChecked(svc.roaming());
        carMicSw.setChecked(svc.carMic()); carCovSw.setChecked(svc.coverageInCar()); wheelSw.setChecked(svc.wheelTalk());
        nextTalkValue.setText(RadioService.nextTalkNames()[svc.nextTalkMode()]);
        // wheelMic is clamped to 0..1 and voxStop to 0..3 so the name-array index stays in range.
        wheelMicValue.setText(RadioService.wheelMicNames()[Math.max(0, Math.min(1, svc.wheelMic()))]);
        voxValue.setText(RadioService.voxNames()[Math.max(0, Math.min(3, svc.voxStop()))]);
        carScreenSw.setChecked(svc.carControlsScreen());

        // Radio identification status.
        ((TextView) radioIdTile.findViewWithTag("sub")).setText(svc.radioId().status());
        // The web, restricted and dual rows are refreshed last, after all the service-driven state
        // above.
        updateWeb();
        updateRestricted();
        refreshDual();
    }

    /**
     * Shows/collapses a row together with its divider: without this, two dividers would stack
     * when hiding, one when showing — so every row takes the matching divider line with it.
     */
    private static void showRow(LinearLayout row, boolean show) {
        // Hides or shows the row and, through its parent, the sibling directly before it, which is
        // taken to be its divider.
        row.setVisibility(show ? VISIBLE : GONE);
        if (row.getParent() instanceof LinearLayout) {
            LinearLayout p = (LinearLayout) row.getParent();
            int i = p.indexOfChild(row);
            // The first child has no preceding divider, so only the row itself changes.
            if (i > 0) p.getChildAt(i - 1).setVisibility(show ? VISIBLE : GONE);
        }
    }

}
