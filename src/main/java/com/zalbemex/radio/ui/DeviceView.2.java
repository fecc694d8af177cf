/*
 * Builds the radio app's device screen in code: a fixed header above a scrolling column with a
 * hero panel for the module link and firmware, a settings card, restricted mode, the web-access
 * card, call sign and DMR ID cards, and a grid of tool tiles. Rows are added or left out once, in
 * the constructor, from what DeviceProfile.detect() reports, and switches that exist without a row
 * still get listeners. Nearly every listener forwards to the RadioService held in svc, or to the
 * Host for navigation, and checks each for null first. Changes that can be refused either revert
 * the control or re-sync it from the service afterwards. Work that may block runs on plain threads
 * and returns to the UI thread through post().
 */
package com.zalbemex.radio.ui;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import com.zalbemex.AppUpdateCheck;
import com.zalbemex.AutoStartNotice;
import com.zalbemex.CustomPttKey;
import com.zalbemex.DeviceProfile;
import com.zalbemex.DualBand;
import com.zalbemex.FirmwareUpdateCheck;
import com.zalbemex.FirmwareVariantCheck;
import com.zalbemex.Kv4pChoice;
import com.zalbemex.ModuleGuard;
import com.zalbemex.PhoneNotices;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.Restricted;
import com.zalbemex.RootSetup;
import com.zalbemex.Station;
import com.zalbemex.Updater;
import com.zalbemex.radio.i18n.Txt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements RadioService.Listener, so a service can push state changes into this view. The
 * constructor only builds views and wires listeners, and svc and host are not yet set while it
 * runs. Every listener reads svc or host when it fires, not when it is built, so both can be
 * attached or replaced later without rebuilding the views.
 */
public class DeviceView extends LinearLayout implements RadioService.Listener {
    /** Hooks back to the parts of the app this screen reaches into. */
    public interface Host {
        /**
         * Each hook below is only called behind a host != null check, so until a Host is attached
         * these taps do nothing.
         */
        void openFirmware();
        void openDiagnostics();
        void openHelp();
        void intercomStyleChanged();
        void animatedPanelChanged(boolean on);
    }

    /**
     * Nullable. Listeners check it on every tap, so controls are inert until a service is
     * attached. The threaded handlers copy it into a local first, so a later reassignment cannot
     * swap it out between the null check and the call.
     */
    private RadioService svc;
    /**
     * Nullable. It receives navigation requests (firmware, diagnostics, help) and the
     * look-and-feel changes (intercom style, animated panel).
     */
    private Host host;
    /** Dual-band switch. */
    private final Neo.NeonSwitch dualSw = new Neo.NeonSwitch(getContext());

    /**
     * The view fields below are final where the constructor always creates them. They stay
     * non-final where they are only built on some profiles (guardSw, guardRow) or are assigned
     * partway through the constructor.
     */
    private final LinearLayout header, hero;
    private final ImageView heroIcon;
    private final View linkDot;
    private final TextView linkText, profileText, firmwareText, fwUpdateText, variantText;
    private final TextView takeOver, handBack, kv4pUse, kv4pLink, kv4pConnect;
    private TextView exitBtn;
    private final TextView bootBtn, autoStartBtn, reportNow, linkNote;
    /**
     * Switches are made through sw() and placed into rows later. A switch is created even when its
     * row is not added, so its listener and any state written to it stay valid on every profile.
     */
    private final Neo.NeonSwitch ownAtBoot, hwPttSw, volPttSw, scanSqSw, voiceSw, styleSw;
    private final Neo.NeonSwitch animSw, covSw;
    /** Car-audio microphone choice. */
    private final Neo.NeonSwitch carMicSw;
    /** Coverage logging in the car. */
    private final Neo.NeonSwitch carCovSw;
    /** Steering-wheel PTT. */
    private final Neo.NeonSwitch wheelSw;
    /** Car-controls screen switch. */
    private final Neo.NeonSwitch carScreenSw;
    /** The Region row's live value line (RegionSheet). */
    private TextView regionSub;
    /** The Position row's live value line (PositionSheet). */
    private TextView positionSub;
    /** Custom PTT key — the switch, and the row's value line (CustomPttKey). */
    private Neo.NeonSwitch customPttSw;
    /**
     * Value line of the custom PTT row, taken out of the row built by Neo.switchRow in the same
     * way as regionSub and positionSub.
     */
    private TextView customPttSub;
    /** DMR roaming switch. */
    private final Neo.NeonSwitch roamSw;
    /** Module guard switch (ModuleGuard). */
    private Neo.NeonSwitch guardSw;
    /** Its row, only added where ModuleGuard applies. */
    private LinearLayout guardRow;
    /** Firmware-update notice (FirmwareUpdateCheck). */
    private final Neo.NeonSwitch fwNotifySw;
    /** App-update notice (AppUpdateCheck). */
    private final Neo.NeonSwitch appNotifySw;
    /**
     * Warning row that opens autoTrustSheet. It starts hidden together with its divider
     * autoWarnDiv, and checkAutoTrust decides whether both show.
     */
    private LinearLayout autoWarn;
    private View autoWarnDiv;
    /** Wheel-PTT next talk-group mode. */
    private TextView nextTalkValue;
    /** Wheel-PTT microphone. */
    private TextView wheelMicValue;
    /** VOX stop setting. */
    private TextView voxValue;
    /** The Dual band card (DualBand): its row, its status line, and the priority row. */
    private LinearLayout dualSwRow;
    /**
     * Extra status line appended under the dual-band row's own subtitle.
     */
    private TextView dualInfo;
    private LinearLayout dualPrioRow;
    /**
     * Chip that shows the current monitoring priority. refreshDual re-syncs it after each tap.
     */
    private TextView dualPrioValue;
    /** Restricted mode row and its value line. */
    private LinearLayout restrictedRow;
    /**
     * Subtitle of the restricted-mode row, pulled out so its text can change without rebuilding
     * the row.
     */
    private TextView restrictedSub;
    private LinearLayout webCard;
    private Neo.NeonSwitch webSw, webTxSw, webPosSw, webNoticeSw;
    private TextView webSub, webNoticeSub;
    private LinearLayout webNoticeRow;

    private TextView callText, setCallButton, callNotice;
    private final TextView idText;

    private TextView setIdButton;
    private final LinearLayout radioIdTile;
    /**
     * Tiles whose use depends on restricted mode: backup, restore, reimport, report, diagnostics,
     * SOS and history.
     */
    private LinearLayout[] restrictTiles;
    /**
     * Ordered list of the tiles that layoutTiles places into tileGrid. It is filled before
     * layoutTiles runs.
     */
    private List<LinearLayout> allTiles;
    private LinearLayout tileGrid;

    /**
     * The views are built in the order they appear on screen, and every lookup such as
     * getChildAt(1).getChildAt(1) happens right after its row is made. Sizes use density d: on a
     * 2.0-density screen, 16 * d gives 32 px.
     */
    public DeviceView(Context ctx) {
        super(ctx);
        setOrientation(VERTICAL);
        // Density factor for dp-to-pixel conversion. The results are cast to int, so fractional
        // pixels are truncated, for example 9 * 1.5 = 13.5 becomes 13 px.
        float d = Theme.dp(ctx);

        header = Neo.header(ctx, Txt.s(R.string.device_title), "");
        addView(header);
        ScrollView scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout inner = new LinearLayout(ctx);
        inner.setOrientation(VERTICAL);
        inner.setPadding((int) (16 * d), (int) (12 * d), (int) (16 * d), (int) (28 * d));
        scroll.addView(inner);
        // Width -1 (match parent), height 0 and weight 1 let the scroll view take all the height
        // left under the header, so the header stays fixed while the content scrolls.
        addView(scroll, new LayoutParams(-1, 0, 1));

        // ── hero: module + link state ───────────────────────────────────────
        hero = new LinearLayout(ctx);
        // The hero panel holds the module icon, the link state with its dot, the profile and
        // firmware lines, the hidden notices, and the action buttons stacked below.
        hero.setOrientation(VERTICAL);
        int hpad = (int) (14 * d);
        hero.setPadding(hpad, hpad, hpad, hpad);
        LinearLayout heroRow = new LinearLayout(ctx);
        heroRow.setGravity(Gravity.CENTER_VERTICAL);
        heroIcon = Neo.iconTile(ctx, "module", 0xFF2BEA7A, 52);
        // Width and height are both 52 * d so the icon tile is square and matches the size passed
        // to Neo.iconTile.
        heroRow.addView(heroIcon, new LinearLayout.LayoutParams((int) (52 * d), (int) (52 * d)));
        LinearLayout heroText = new LinearLayout(ctx);
        heroText.setOrientation(VERTICAL);
        heroText.setPadding((int) (12 * d), 0, 0, 0);
        LinearLayout linkRow = new LinearLayout(ctx);
        linkRow.setGravity(Gravity.CENTER_VERTICAL);
        linkDot = new View(ctx);
        linkRow.addView(linkDot, new LinearLayout.LayoutParams((int) (9 * d), (int) (9 * d)));
        linkText = Neo.text(ctx, "", 0xFF7CF5AE, 18, Neo.ui(ctx));
        linkText.setPadding((int) (8 * d), 0, 0, 0);

        // Width 0 with weight 1 lets the link text fill the space left beside the 9 dp dot.
        linkRow.addView(linkText, new LinearLayout.LayoutParams(0, -2, 1));
        heroText.addView(linkRow);
        profileText = Neo.text(ctx, "", 0xFF9FB4C8, 13, Neo.mono(ctx));
        profileText.setPadding(0, (int) (5 * d), 0, 0);
        heroText.addView(profileText);
        // Tapping the profile line opens profileDialog.
        profileText.setOnClickListener(v -> profileDialog());
        firmwareText = Neo.text(ctx, "", 0xFF9FB4C8, 13, Neo.mono(ctx));
        firmwareText.setPadding(0, (int) (3 * d), 0, 0);
        heroText.addView(firmwareText);
        firmwareText.setOnClickListener(v -> openFirmwareChecked());
        // Returning true consumes the long press, so Android does not also deliver the ordinary
        // click that would open the firmware screen.
        firmwareText.setOnLongClickListener(v -> {
            firmwareSheet();
            return true;
        });
        // Firmware-update notice — hidden by default; tap opens the firmware screen.
        fwUpdateText = Neo.text(ctx, "", 0xFF7CF5AE, 13, Neo.ui(ctx));
        fwUpdateText.setPadding(0, (int) (5 * d), 0, 0);
        fwUpdateText.setVisibility(GONE);
        heroText.addView(fwUpdateText);
        // Goes straight to host.openFirmware, not openFirmwareChecked as the firmware line and
        // button do.
        fwUpdateText.setOnClickListener(v -> { if (host != null) host.openFirmware(); });
        // Firmware-variant notice — hidden by default; tap offers the variant FirmwareVariantCheck found.
        variantText = Neo.text(ctx, "", 0xFFFFCB6B, 13, Neo.ui(ctx));
        variantText.setPadding(0, (int) (5 * d), 0, 0);
        variantText.setVisibility(GONE);
        heroText.addView(variantText);
        variantText.setOnClickListener(v -> {
            // The finding is fetched again at tap time, and a null result makes the tap do
            // nothing. refresh is passed as the callback so the hero can update after the variant
            // offer closes.
            FirmwareVariantCheck.Finding f = FirmwareVariantCheck.finding(getContext());
            if (f != null) offerVariant(getContext(), f, this::refresh);
        });
        heroRow.addView(heroText, new LinearLayout.LayoutParams(0, -2, 1));
        hero.addView(heroRow);

        // The standalone firmware button appears only where firmwareLoaderHere reports a loader.
        // The same test decides whether the firmware tile is put at the front of the tool grid.
        if (firmwareLoaderHere(ctx)) {
            TextView fw = Neo.button(ctx, Txt.s(R.string.device_fw_title), "bolt", 0xFF19D3FF);
            LinearLayout.LayoutParams lpfw = new LinearLayout.LayoutParams(-1, -2);
            lpfw.topMargin = (int) (12 * d);
            hero.addView(fw, lpfw);
            fw.setOnClickListener(v -> openFirmwareChecked());
        }

        // Contribute button.
        TextView contribute = Neo.button(ctx, Txt.s(R.string.device_contribute), "heart", 0xFFB08CFF);
        LinearLayout.LayoutParams lpContribute = new LinearLayout.LayoutParams(-1, -2);
        lpContribute.topMargin = (int) (12 * d);
        hero.addView(contribute, lpContribute);
        contribute.setOnClickListener(v -> contributeSheet());

        LinearLayout botRow = new LinearLayout(ctx);
        // Baseline alignment is turned off so the two weighted buttons line up by their boxes and
        // not by their text baselines, which can differ when Neo.fit shrinks one label.
        botRow.setBaselineAligned(false);
        takeOver = Neo.button(ctx, Txt.s(R.string.device_link_take_over), "takeover", 0xFF2BEA7A);
        handBack = Neo.button(ctx, Txt.s(R.string.device_link_hand_back), "handback", 0xFFFFB020);
        Neo.fit(takeOver, true);
        Neo.fit(handBack, true);
        // Width 0 with weight 1 each splits the row evenly. The 4 dp inner margins on each side
        // leave an 8 dp gap between take-over and hand-back.
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(0, -1, 1);
        blp.setMargins(0, (int) (12 * d), (int) (4 * d), 0);
        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(0, -1, 1);
        rlp.setMargins((int) (4 * d), (int) (12 * d), 0, 0);
        botRow.addView(takeOver, blp);
        botRow.addView(handBack, rlp);
        hero.addView(botRow);

        // KV4P-HT role chooser (Kv4pChoice).
        kv4pUse = Neo.button(ctx, Txt.s(R.string.device_kv4p_use), "radio", 0xFF19D3FF);
        LinearLayout.LayoutParams kv4pLp = new LinearLayout.LayoutParams(-1, -2);
        kv4pLp.topMargin = (int) (8 * d);
        hero.addView(kv4pUse, kv4pLp);
        // The three KV4P buttons start hidden. Nothing in this constructor shows them.
        kv4pUse.setVisibility(GONE);

        // KV4P-HT link picker.
        kv4pLink = Neo.button(ctx, Txt.s(R.string.device_kv4p_link, Txt.s(R.string.device_kv4p_link_usb)), "radio", 0xFF19D3FF);
        LinearLayout.LayoutParams kv4pLinkLp = new LinearLayout.LayoutParams(-1, -2);
        kv4pLinkLp.topMargin = (int) (8 * d);
        hero.addView(kv4pLink, kv4pLinkLp);
        kv4pLink.setVisibility(GONE);
        kv4pLink.setOnClickListener(v -> kv4pLinkChooser());

        // KV4P-HT reconnect.
        kv4pConnect = Neo.button(ctx, Txt.s(R.string.device_kv4p_reconnect, "kv4p"), "radio", 0xFF2BEA7A);
        LinearLayout.LayoutParams kv4pConnectLp = new LinearLayout.LayoutParams(-1, -2);
        kv4pConnectLp.topMargin = (int) (8 * d);
        hero.addView(kv4pConnect, kv4pConnectLp);
        kv4pConnect.setVisibility(GONE);
        kv4pConnect.setOnClickListener(v -> kv4pConnect());

        kv4pUse.setOnClickListener(v -> {
            if (svc == null) return;
            // The restricted-mode check runs before Kv4pChoice.choose, so a refused tap changes
            // nothing and only shows the refusal toast.
            if (!svc.adminAllowed("kv4p")) {
                Toast.makeText(getContext(), Restricted.refused(), Toast.LENGTH_SHORT).show();
                return;
            }
            Kv4pChoice.choose(getContext());
            // bringUp runs right after the choice is stored, and refresh then redraws the hero for
            // the new role.
            svc.bringUp();
            refresh();
        });
        takeOver.setOnClickListener(v -> {
            if (svc == null) return;
            // The confirmation appears only when all three hold: the profile is not marked
            // verified, the service is not ready yet, and the profile is not KV4P. In any other
            // case the tap brings the link up at once.
            if (!svc.profile().verified && !svc.isReady() && !svc.profile().kv4p()) {
                // Selects which message to show. ran true picks the variant for a profile that has
                // been run before. Both variants are formatted with the profile name and its stock
                // app.
                boolean ran = svc.profileHasRun();
                new AlertDialog.Builder(getContext())
                        .setTitle(Txt.s(R.string.device_link_untested_title))
                        .setMessage(Txt.s(ran ? R.string.device_link_untested_ran_msg
                                : R.string.device_link_untested_msg,
                                svc.profile().name, svc.profile().stockApp))
                        .setPositiveButton(Txt.s(R.string.device_link_take_over),
                                (d2, w) -> svc.bringUp())
                        .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
                return;
            }
            svc.bringUp();
        });
        handBack.setOnClickListener(v -> {
            // Hand-back shuts the service down, passing true.
            if (svc != null) svc.shutDown(true);
        });

        // Exit.
        exitBtn = Neo.button(ctx, Txt.s(R.string.device_exit), "power", 0xFFFF5468);
        LinearLayout.LayoutParams exitLp = new LinearLayout.LayoutParams(-1, -2);
        exitLp.topMargin = (int) (8 * d);
        hero.addView(exitBtn, exitLp);
        exitBtn.setOnClickListener(v -> exitSheet());

        // "Keep access" — installs the boot module off the UI thread and reports the result.
        bootBtn = Neo.button(ctx, Txt.s(R.string.device_link_keep_access), "shield", 0xFF19D3FF);
        LinearLayout.LayoutParams bootLp = new LinearLayout.LayoutParams(-1, -2);
        bootLp.topMargin = (int) (8 * d);
        hero.addView(bootBtn, bootLp);
        // installBootModule runs on a new thread so the UI thread does not wait on it. The result
        // text is always shown, including the not-ready message when no service is attached.
        bootBtn.setOnClickListener(v -> new Thread(() -> {
            // Local copy of svc, so the null check and the profile() call below use the same
            // object even if the field changes while the thread runs.
            RadioService s2 = svc;
            String res = s2 != null ? RootSetup.installBootModule(s2.profile(), getContext().getCacheDir())
                    : Txt.s(R.string.device_link_boot_not_ready);
            // AlertDialog has to be shown on the UI thread, so the result is handed back through
            // post().
            post(() -> new AlertDialog.Builder(getContext())
                    .setTitle(Txt.s(R.string.device_link_boot_title))
                    .setMessage(res)
                    .setPositiveButton(Txt.s(R.string.common_ok), null).show());
        }).start());

        // Auto-start settings shortcut (AutoStartNotice).
        autoStartBtn = Neo.button(ctx, Txt.s(R.string.device_autostart_button), "power", 0xFFFFB020);
        // A copy of bootLp is used so the auto-start and support buttons get the same 8 dp top
        // margin without sharing one LayoutParams object.
        hero.addView(autoStartBtn, new LinearLayout.LayoutParams(bootLp));
        autoStartBtn.setVisibility(GONE);
        autoStartBtn.setOnClickListener(v -> {
            // AutoStartNotice.open returns false when it cannot open a settings screen, and a long
            // toast then tells the user so.
            if (!AutoStartNotice.open(getContext())) Toast.makeText(getContext(), Txt.s(R.string.device_autostart_no_screen), Toast.LENGTH_LONG).show();
        });

        // Support menu.
        reportNow = Neo.button(ctx, Txt.s(R.string.device_support), "report", 0xFFB08CFF);
        hero.addView(reportNow, new LinearLayout.LayoutParams(bootLp));
        // Starts hidden. Tapping it opens supportMenu.
        reportNow.setVisibility(GONE);
        reportNow.setOnClickListener(v -> supportMenu());

        linkNote = Neo.text(ctx, Txt.s(R.string.device_link_note), 0xFF8DA2B8, 13, Neo.uiMedium(ctx));
        linkNote.setLineSpacing(0, 1.1f);
        linkNote.setPadding(0, (int) (10 * d), 0, 0);
        hero.addView(linkNote);

        inner.addView(hero, new LinearLayout.LayoutParams(-1, -2));

        // ── settings card ───────────────────────────────────────────────────
        LinearLayout setCard = card(inner, Txt.s(R.string.device_set_title));
        // All switches come from sw() before any row exists, so the rows below can be added in any
        // order.
        ownAtBoot = sw();
        hwPttSw = sw();
        volPttSw = sw();
        scanSqSw = sw();
        voiceSw = sw();
        styleSw = sw();
        animSw = sw();
        covSw = sw();
        carMicSw = sw();
        carCovSw = sw();
        wheelSw = sw();
        carScreenSw = sw();
        // Region & timezone — the row is a picker; its value line shows the current pick.
        LinearLayout regionRow = Neo.switchRow(ctx, "globe", 0xFF19D3FF,
                Txt.s(R.string.device_set_region), "", null);
        // Built with a null switch, so this row is a plain picker. The cast assumes Neo.switchRow
        // puts a LinearLayout at child 1 whose child 1 is the subtitle TextView. The same
        // assumption holds for positionSub, customPttSub, restrictedSub, webSub and webNoticeSub.
        regionSub = (TextView) ((LinearLayout) regionRow.getChildAt(1)).getChildAt(1);
        // The sheet gets svc as it is at tap time, and updateRegion as its callback to rewrite the
        // value line after a pick.
        regionRow.setOnClickListener(v -> RegionSheet.show(ctx, svc, this::updateRegion));
        addRow(setCard, regionRow);
        // Called only after regionSub is assigned, so the first value line is filled before the
        // screen is shown.
        updateRegion();
        // Position sharing (PositionSheet).
        LinearLayout posRow = Neo.switchRow(ctx, "map", 0xFF19D3FF,
                Txt.s(R.string.device_set_position), "", null);
        positionSub = (TextView) ((LinearLayout) posRow.getChildAt(1)).getChildAt(1);
        posRow.setOnClickListener(v -> PositionSheet.show(ctx, svc, this::updatePosition));
        addRow(setCard, posRow);
        updatePosition();

        addRow(setCard, languageRow(ctx));

        // The subtitle is picked once, at build time, from whether the detected profile is
        // verified.
        addRow(setCard, Neo.switchRow(ctx, "power", 0xFF2BEA7A, Txt.s(R.string.device_set_own_boot),
                Txt.s(DeviceProfile.detect().verified ? R.string.device_set_own_boot_sub : R.string.device_set_own_boot_untested), ownAtBoot));
        addRow(setCard, Neo.switchRow(ctx, "ptt", 0xFFFFB020, Txt.s(R.string.device_set_side_ptt),
                Txt.s(R.string.device_set_side_ptt_sub), hwPttSw));
        addRow(setCard, Neo.switchRow(ctx, "volume", 0xFFFFB020, Txt.s(R.string.device_set_vol_ptt),
                Txt.s(R.string.device_set_vol_ptt_sub), volPttSw));
        customPttSw = sw();
        LinearLayout customPttRow = Neo.switchRow(ctx, "ptt", 0xFFFFB020,
                Txt.s(R.string.device_set_custom_ptt),
                Txt.s(R.string.device_set_custom_ptt_sub), customPttSw);
        customPttSub = (TextView) ((LinearLayout) customPttRow.getChildAt(1)).getChildAt(1);
        // A tap on the row body always opens the learning sheet, while the switch itself only
        // turns the key on or off.
        customPttRow.setOnClickListener(v -> learnKeySheet());
        customPttSw.setOnChange(on -> {
            // No key learned yet: teach one first.
            if (on && CustomPttKey.saved(ctx) == null) {
                // Turning on with no saved key puts the switch back off and opens learnKeySheet.
                // CustomPttKey.setEnabled is not reached, so nothing is stored until a key exists.
                customPttSw.setChecked(false);
                learnKeySheet();
                return;
            }
            CustomPttKey.setEnabled(ctx, on);
            // The setting is saved even when no service is attached. svc.customPttChanged is only
            // called when one is.
            if (svc != null) svc.customPttChanged();
        });
        addRow(setCard, customPttRow);
        addRow(setCard, Neo.switchRow(ctx, "softsq", 0xFF19D3FF, Txt.s(R.string.device_set_scan_sq),
                Txt.s(R.string.device_set_scan_sq_sub), scanSqSw));
        addRow(setCard, Neo.switchRow(ctx, "voice", 0xFFB08CFF, Txt.s(R.string.device_set_voice),
                Txt.s(R.string.device_set_voice_sub), voiceSw));
        // The roger row only where the app carries the TX audio.
        if (DeviceProfile.detect().appTxAudio())
            addRow(setCard, rogerRow(ctx));
        // The TX-limit, layout and PTT-side rows come from helper methods and are added on every
        // profile.
        addRow(setCard, txLimitRow(ctx));
        addRow(setCard, Neo.switchRow(ctx, "intercom", 0xFF19D3FF, Txt.s(R.string.device_set_new_look),
                Txt.s(R.string.device_set_new_look_sub), styleSw));
        addRow(setCard, layoutRow(ctx));
        addRow(setCard, pttSideRow(ctx));
        addRow(setCard, Neo.switchRow(ctx, "diag", 0xFF19D3FF, Txt.s(R.string.device_set_anim),
                Txt.s(R.string.device_set_anim_sub), animSw));
        // Chosen by whether the detected profile reports RSSI.
        String rssiSub = DeviceProfile.detect().rssi ? Txt.s(R.string.device_set_coverage_sub_rssi)
                : Txt.s(R.string.device_set_coverage_sub_no_rssi);
        addRow(setCard, Neo.switchRow(ctx, "signal", 0xFFB08CFF, Txt.s(R.string.device_set_coverage), rssiSub, covSw));
        // DMR roaming — the row only shows on DMR profiles.
        roamSw = sw();
        // roamSw exists on every profile, but its row is added only when the profile is DMR.
        if (DeviceProfile.detect().dmr())
            addRow(setCard, Neo.switchRow(ctx, "repeaters", 0xFF2BEA7A,
                    Txt.s(R.string.device_set_roaming), Txt.s(R.string.device_set_roaming_sub), roamSw));
        roamSw.setOnChange(on -> {
            if (svc == null) return;
            // The toast reports the new state, and it is not shown when svc is null.
            svc.setRoaming(on);
            Toast.makeText(ctx, Txt.s(on ? R.string.device_set_roaming_on : R.string.device_set_roaming_off),
                    Toast.LENGTH_SHORT).show();
        });
        // Module guard — only where ModuleGuard applies to this profile.
        if (ModuleGuard.applies(DeviceProfile.detect()))
        {
            // guardSw and guardRow are only assigned inside this branch, so both stay null on
            // profiles where ModuleGuard does not apply.
            guardSw = sw();
            guardRow = Neo.switchRow(ctx, "shield", 0xFF2BEA7A,
                    Txt.s(R.string.device_set_module_guard), Txt.s(R.string.device_set_module_guard_sub), guardSw);
            addRow(setCard, guardRow);
            // Read from the "radio" preferences before the listener is attached, so this initial
            // write is made while no change listener is set.
            guardSw.setChecked(ModuleGuard.enabled(ctx.getSharedPreferences("radio", Context.MODE_PRIVATE), DeviceProfile.detect()));
            guardSw.setOnChange(on -> {
                // The restricted check uses Restricted.effective(ctx), not svc, so it applies even
                // with no service attached.
                if (!Restricted.effective(ctx).adminAllowed("moduleguard")) {
                    // Flips the switch back to its value before the tap.
                    guardSw.setChecked(!on);   // revert the flip
                    Toast.makeText(ctx, Restricted.refused(), Toast.LENGTH_SHORT).show();
                    return;
                }
                RadioService s = svc;
                // Runs on a thread named "module-guard". Through the service when one is captured,
                // otherwise ModuleGuard.set is called directly with the detected profile. The
                // result toast is posted back to the UI thread.
                new Thread(() -> { if (s != null) s.setModuleGuard(on); else ModuleGuard.set(ctx, DeviceProfile.detect(), on);
                    post(() -> Toast.makeText(ctx, Txt.s(on ? R.string.service_module_guard_on : R.string.service_module_guard_off), Toast.LENGTH_SHORT).show()); }, "module-guard").start();
            });
        }
        // Firmware-update notice — the row only where a firmware loader exists.
        fwNotifySw = sw();
        { DeviceProfile fp = DeviceProfile.detect();
          // The notice row is shown when either loader test passes. Its switch and listener exist
          // either way.
          if (fp.firmwareLoader() || fp.agoldLoader(ctx)) {
            addRow(setCard, Neo.switchRow(ctx, "update", 0xFF2BEA7A, Txt.s(R.string.device_set_fw_notify), Txt.s(R.string.device_set_fw_notify_sub), fwNotifySw));
        } }
        fwNotifySw.setOnChange(on -> {
            FirmwareUpdateCheck.setEnabled(ctx, on);
            // Turning the notice off only saves the setting. Turning it on also asks a running
            // service to check for firmware now.
            if (on && svc != null) svc.checkFirmwareUpdate();    // user just opted in → a check now
        });
        // App-update notice (AppUpdateCheck).
        appNotifySw = sw();
        addRow(setCard, Neo.switchRow(ctx, "update", 0xFF19D3FF, Txt.s(R.string.device_set_app_notify), Txt.s(R.string.device_set_app_notify_sub), appNotifySw));
        // Loaded before setOnChange, so the saved value is written to the switch while no listener
        // is attached.
        appNotifySw.setChecked(AppUpdateCheck.enabled(ctx));
        appNotifySw.setOnChange(on -> {
            AppUpdateCheck.setEnabled(ctx, on);
            // As with firmware, only switching on triggers an immediate app-update check, and only
            // when a service is attached.
            if (on && svc != null) svc.checkAppUpdate();     // user just opted in → a check now
        });
        // Car-audio microphone choice.
        addRow(setCard, Neo.switchRow(ctx, "ptt", 0xFFFFB020, Txt.s(R.string.device_set_car_mic),
                Txt.s(R.string.device_set_car_mic_sub), carMicSw));
        carMicSw.setOnChange(on -> { if (svc != null) svc.setCarMic(on); });
        // Note for radios that take the USB port.
        if (DeviceProfile.detect().radioTakesUsb)
            addRow(setCard, Neo.switchRow(ctx, "alert", 0xFFFFB020, Txt.s(R.string.device_auto_no_usb),
            Txt.s(R.string.device_auto_no_usb_sub), null));

        // Auto-trust warning row and its divider, hidden by default (autoTrustSheet).
        autoWarn = Neo.switchRow(ctx, "alert", 0xFFFFB020, Txt.s(R.string.device_set_auto_hidden), Txt.s(R.string.device_set_auto_hidden_sub), null);
        // The divider is 1 px high, not dp, so it stays a hairline at any density.
        autoWarnDiv = new View(ctx);
        autoWarnDiv.setBackgroundColor(0xFF12212F);
        setCard.addView(autoWarnDiv, new LinearLayout.LayoutParams(-1, 1));
        setCard.addView(autoWarn);
        autoWarn.setOnClickListener(v -> autoTrustSheet());
        // Both start hidden, and checkAutoTrust runs afterwards so it can show them once they are
        // in the card.
        autoWarn.setVisibility(GONE);
        autoWarnDiv.setVisibility(GONE);
        // Must come after both views are added to setCard.
        checkAutoTrust();
        // Coverage logging in the car.
        addRow(setCard, Neo.switchRow(ctx, "signal", 0xFFB08CFF, Txt.s(R.string.device_set_car_cov),
                Txt.s(R.string.device_set_car_cov_sub), carCovSw));
        carCovSw.setOnChange(on -> { if (svc != null) svc.setCoverageInCar(on); });
        // Steering-wheel push-to-talk.
        addRow(setCard, Neo.switchRow(ctx, "ptt", 0xFFFF5468, Txt.s(R.string.device_set_wheel),
                Txt.s(R.string.device_set_wheel_sub), wheelSw));
        wheelSw.setOnChange(on -> { if (svc != null) svc.setWheelTalk(on); });
        // Next talk-group mode: tappable cycle row over three modes.
        LinearLayout nextRow = Neo.switchRow(ctx, "ptt", 0xFFFF5468, Txt.s(R.string.device_set_wheel_next),
                Txt.s(R.string.device_set_wheel_next_sub), null);
        // The chip starts on entry 2 of the service's name list.
        nextRow.addView(nextTalkValue = Neo.chip(ctx, RadioService.nextTalkNames()[2], 0xFFFF5468));
        nextRow.setOnClickListener(v -> {
            if (svc == null) return;
            // Steps through three modes and wraps: 0→1, 1→2, 2→0. The new mode is stored in the
            // service first, then the chip is relabelled from the same index.
            int m = (svc.nextTalkMode() + 1) % 3;
            svc.setNextTalkMode(m);
            nextTalkValue.setText(RadioService.nextTalkNames()[m]);
        });
        addRow(setCard, nextRow);
        // Wheel-PTT microphone: tappable cycle row over two choices.
        LinearLayout micRow = Neo.switchRow(ctx, "voice", 0xFFFF5468, Txt.s(R.string.device_set_wheel_mic),
                Txt.s(R.string.device_set_wheel_mic_sub), null);
        micRow.addView(wheelMicValue = Neo.chip(ctx, RadioService.wheelMicNames()[1], 0xFFFF5468));
        micRow.setOnClickListener(v -> {
            if (svc == null) return;
            // Two choices, so each tap toggles between 0 and 1 (0→1, 1→0).
            int m = (svc.wheelMic() + 1) % 2;
            svc.setWheelMic(m);
            wheelMicValue.setText(RadioService.wheelMicNames()[m]);
        });
        addRow(setCard, micRow);
        // VOX stop: tappable cycle row over the service's choices.
        LinearLayout voxRow = Neo.switchRow(ctx, "mon", 0xFFFF5468, Txt.s(R.string.device_set_vox),
                Txt.s(R.string.device_set_vox_sub), null);
        voxRow.addView(voxValue = Neo.chip(ctx, RadioService.voxNames()[1], 0xFFFF5468));
        voxRow.setOnClickListener(v -> {
            if (svc == null) return;
            // The modulus follows the length of voxNames(), so the cycle follows however many stop
            // choices the service lists. With four names, 3 wraps to 0.
            int s = (svc.voxStop() + 1) % RadioService.voxNames().length;
            svc.setVoxStop(s);
            // The label reads the same index that was just stored.
            voxValue.setText(RadioService.voxNames()[s]);
        });
        addRow(setCard, voxRow);
        // Car-controls screen switch.
        addRow(setCard, Neo.switchRow(ctx, "intercom", 0xFF19D3FF, Txt.s(R.string.device_set_car_screen),
                Txt.s(R.string.device_set_car_screen_sub), carScreenSw));
        carScreenSw.setOnChange(on -> { if (svc != null) svc.setCarControlsScreen(on); });
        // Dual band — the switch, its status line and the monitoring priority (DualBand).
        dualSwRow = Neo.switchRow(ctx, "radio", 0xFF19D3FF, Txt.s(R.string.device_dual_title),
                Txt.s(R.string.device_dual_sub), dualSw);
        // The padding recomputes density from display metrics instead of using d. Both come from
        // the same resources.
        dualInfo = Neo.text(ctx, "", 0xFF6F849A, 12, Neo.ui(ctx));
        dualInfo.setPadding(0, (int) (4 * getResources().getDisplayMetrics().density), 0, 0);
        ((LinearLayout) dualSwRow.getChildAt(1)).addView(dualInfo);   // the helper sub
        addRow(setCard, dualSwRow);
        dualSw.setOnChange(on -> {
            if (svc == null) return;
            // A non-null string means the service did not simply accept the change. It is shown,
            // and the switch is reset from dualBandOn(). A null return leaves the switch as the
            // user set it.
            String msg = svc.setDualBand(on);
            if (msg != null) {
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
                dualSw.setChecked(svc.dualBandOn());   // reflect what the service settled to
            }
        });
        // Monitoring priority — toggles between Both and Main wins.
        dualPrioRow = Neo.switchRow(ctx, "mon", 0xFF19D3FF, Txt.s(R.string.device_dual_priority),
                Txt.s(R.string.device_dual_priority_sub), null);
        dualPrioRow.addView(dualPrioValue = Neo.chip(ctx,
                Txt.s(R.string.device_dual_priority_both), 0xFF19D3FF));
        dualPrioRow.setOnClickListener(v -> {
            if (svc == null) return;
            // Any current value other than BOTH, not only MAIN_WINS, switches to BOTH. Only BOTH
            // switches to MAIN_WINS.
            DualBand.Priority p = svc.dualPriority() == DualBand.Priority.BOTH
                    ? DualBand.Priority.MAIN_WINS : DualBand.Priority.BOTH;
            String err = svc.setDualPriority(p);
            if (err != null) Toast.makeText(ctx, err, Toast.LENGTH_SHORT).show();
            // Runs whether or not the service returned an error, so the chip always matches the
            // service's state afterwards.
            refreshDual();
        });
        addRow(setCard, dualPrioRow);
        covSw.setOnChange(on -> {
            if (svc == null) return;
            svc.setCoverageLogging(on);
            Toast.makeText(ctx, Txt.s(on ? R.string.device_set_coverage_on : R.string.device_set_coverage_off), Toast.LENGTH_SHORT).show();
        });
        // Only forwarded to the host. Unlike most switches, this one needs no service.
        animSw.setOnChange(on -> { if (host != null) host.animatedPanelChanged(on); });
        ownAtBoot.setOnChange(on -> { if (svc != null) svc.setOwnAtBoot(on); });
        hwPttSw.setOnChange(on -> { if (svc != null) svc.setHwPtt(on); });
        // Written straight to the "radio" preferences under "volPtt" with apply(), which saves in
        // the background. It also works with no service attached.
        volPttSw.setOnChange(on -> ctx.getSharedPreferences("radio", Context.MODE_PRIVATE).edit().putBoolean("volPtt", on).apply());
        scanSqSw.setOnChange(on -> { if (svc != null) svc.setScanSoftSq(on); });
        voiceSw.setOnChange(on -> { if (svc != null) svc.setVoiceOn(on); });
        styleSw.setOnChange(on -> {
            // The style is saved first, then the host is told so it can rebuild the intercom with
            // the new look.
            IntercomView.setNewLook(ctx, on);
            if (host != null) host.intercomStyleChanged();
        });

        // Restricted mode — its own card; the row opens RestrictedDialog.
        LinearLayout restrictedCard = card(inner, Txt.s(R.string.restricted_title));
        restrictedRow = Neo.switchRow(ctx, "shield", 0xFFFFB020, Txt.s(R.string.restricted_title),
                Txt.s(R.string.restricted_row_off), null);
        restrictedSub = (TextView) ((LinearLayout) restrictedRow.getChildAt(1)).getChildAt(1);
        // Opens only when a service is attached. refresh runs after the dialog closes so
        // restrictedSub and the tiles update.
        restrictedRow.setOnClickListener(v -> { if (svc != null) RestrictedDialog.show(ctx, svc, this::refresh); });
        addRow(restrictedCard, restrictedRow);

        // ── SignalDeck Web ──────────────────────────────────────────────────
        webCard = card(inner, "SignalDeck Web");
        webSw = sw();
        webTxSw = sw();
        webPosSw = sw();
        webNoticeSw = sw();
        LinearLayout webRow = Neo.switchRow(ctx,
                "M12,3 A9,9 0 1,0 12.01,3 Z M3,12 H21 M12,3 C8.5,7 8.5,17 12,21 M12,3 C15.5,7 15.5,17 12,21",
                0xFF19D3FF, Txt.s(R.string.device_web_access), Txt.s(R.string.device_web_access_sub), webSw);
        // webSub is kept so updateWeb can rewrite this line.
        webSub = (TextView) ((LinearLayout) webRow.getChildAt(1)).getChildAt(1);
        addRow(webCard, webRow);
        addRow(webCard, Neo.switchRow(ctx, "ptt", 0xFFFF5468, Txt.s(R.string.device_web_allow_tx),
                Txt.s(R.string.device_web_allow_tx_sub), webTxSw));
        addRow(webCard, Neo.switchRow(ctx, "locate", 0xFFFFB020, Txt.s(R.string.device_web_show_position),
                Txt.s(R.string.device_web_show_position_sub), webPosSw));
        // Phone notifications on the web page (PhoneNotices).
        webNoticeRow = Neo.switchRow(ctx, "M12,3 C8.7,3 6.5,5.6 6.5,9 V13.5 L4.5,17 H19.5 L17.5,13.5 V9 C17.5,5.6 15.3,3 12,3 Z M10,19.5 C10.4,20.6 11.1,21 12,21 C12.9,21 13.6,20.6 14,19.5",
                0xFF19D3FF, Txt.s(R.string.device_web_notices), Txt.s(R.string.device_web_notices_sub_on), webNoticeSw);
        webNoticeSub = (TextView) ((LinearLayout) webNoticeRow.getChildAt(1)).getChildAt(1);
        // The row and the switch behave differently. On a row tap where the switch is already on
        // but notification access is missing, the access dialog opens and the switch keeps its
        // state. Otherwise performClick routes the tap through the switch so its listener runs.
        webNoticeRow.setOnClickListener(v -> {
            // Already on but without access: ask for access; otherwise flip the switch.
            if (webNoticeSw.isChecked() && !PhoneNotices.accessGranted(ctx)) noticeAccessDialog();
            else webNoticeSw.performClick();
        });
        addRow(webCard, webNoticeRow);
        LinearLayout pinRow = Neo.switchRow(ctx, "shield", 0xFFFFB020, Txt.s(R.string.device_web_new_pin),
                Txt.s(R.string.device_web_new_pin_sub), null);
        pinRow.setOnClickListener(v -> {
            if (svc == null) return;
            EditText et = new EditText(ctx);
            // Typing is forced to capital letters with no suggestions, so the PIN is not changed
            // or remembered by the keyboard's suggestions.
            et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            new AlertDialog.Builder(ctx)
                    .setTitle(Txt.s(R.string.device_web_pin_title))
                    .setMessage(Txt.s(R.string.device_web_pin_msg))
                    .setView(et)
                    .setPositiveButton(Txt.s(R.string.common_save), (di, w) -> {
                        // svc is checked again inside the button handler, since it can change
                        // while the dialog is open.
                        if (svc == null) return;
                        // setOwnPin returns false to reject the entered PIN, and a long toast then
                        // says so. updateWeb runs in both cases.
                        if (!svc.web().setOwnPin(et.getText().toString()))
                            Toast.makeText(ctx, Txt.s(R.string.device_web_pin_bad), Toast.LENGTH_LONG).show();
                        updateWeb();
                    })
                    .setNeutralButton(Txt.s(R.string.device_web_pin_random), (di, w) -> {
                        if (svc != null) {
                            // Replaces the PIN with a generated one and shows it through
                            // updateWeb.
                            svc.web().newPin();
                            updateWeb();
                        }
                    })
                    .setNegativeButton(Txt.s(R.string.common_cancel), null)
                    .show();
        });
        addRow(webCard, pinRow);
        webSw.setOnChange(on -> {
            if (svc == null) return;
            // setEnabled returns an error string or null. updateWeb runs either way, so webSub and
            // the switch show what the server actually did.
            String err = svc.web().setEnabled(on);
            if (err != null) Toast.makeText(ctx, err, Toast.LENGTH_LONG).show();
            updateWeb();
        });
        // Allowing TX and showing the position are passed to svc.web() with no restricted check in
        // this view.
        webTxSw.setOnChange(on -> { if (svc != null) svc.web().setAllowTx(on); });
        webPosSw.setOnChange(on -> { if (svc != null) svc.web().setShowPosition(on); });
        webNoticeSw.setOnChange(on -> {
            // A restricted phone may not change the notification bridge.
            if (svc != null && !svc.adminAllowed("notifications")) {
                Toast.makeText(ctx, Restricted.refused(), Toast.LENGTH_SHORT).show();
                // Re-reads the saved state, which puts the refused flip back.
                updateWeb(); // refresh the switch
                return;
            }
            PhoneNotices.setSwitch(ctx, on);
            // After the switch is saved, the access dialog opens only when it was turned on and
            // access is still missing. Turning it off never opens the dialog.
            if (on && !PhoneNotices.accessGranted(ctx)) noticeAccessDialog();
            updateWeb();
        });

        // ── Call / transmission identity ────────────────────────────────────
        LinearLayout callCard = card(inner, Txt.s(R.string.device_call_title));
        LinearLayout callRow = new LinearLayout(ctx);
        callRow.setGravity(Gravity.CENTER_VERTICAL);
        // Uses the hero's hpad for the sides so the call line lines up with the hero content.
        callRow.setPadding(hpad, (int) (4 * d), hpad, (int) (6 * d));
        callRow.addView(Neo.iconTile(ctx, "radio", 0xFF2BEA7A, 38), new LinearLayout.LayoutParams((int) (38 * d), (int) (38 * d)));
        callText = Neo.text(ctx, "", 0xFF7CF5AE, 22, Neo.mono(ctx));
        callText.setPadding((int) (12 * d), 0, 0, 0);
        callRow.addView(callText, new LinearLayout.LayoutParams(0, -2, 1));
        // Both identity cards reuse the device_id_change label for their change buttons.
        setCallButton = Neo.button(ctx, Txt.s(R.string.device_id_change), null, 0xFF2BEA7A);
        setCallButton.setMinHeight((int) (40 * d));
        callRow.addView(setCallButton, new LinearLayout.LayoutParams(-2, -2));
        callCard.addView(callRow);
        callNotice = Neo.text(ctx, Txt.s(R.string.device_call_notice), 0xFFFFCB6B, 13, Neo.ui(ctx));
        callNotice.setPadding(hpad, 0, hpad, (int) (12 * d));
        callCard.addView(callNotice);
        // Opens callsignDialog.
        setCallButton.setOnClickListener(v -> callsignDialog());

        // ── Radio ID ────────────────────────────────────────────────────────
        LinearLayout idCard = card(inner, Txt.s(R.string.device_id_title));
        LinearLayout idRow = new LinearLayout(ctx);
        idRow.setGravity(Gravity.CENTER_VERTICAL);
        idRow.setPadding(hpad, (int) (4 * d), hpad, (int) (12 * d));
        idRow.addView(Neo.iconTile(ctx, "id", 0xFF19D3FF, 38), new LinearLayout.LayoutParams((int) (38 * d), (int) (38 * d)));
        idText = Neo.text(ctx, "", 0xFF19D3FF, 22, Neo.mono(ctx));
        idText.setPadding((int) (12 * d), 0, 0, 0);
        idRow.addView(idText, new LinearLayout.LayoutParams(0, -2, 1));
        TextView changeId = Neo.button(ctx, Txt.s(R.string.device_id_change), null, 0xFF19D3FF);
        changeId.setMinHeight((int) (40 * d));
        // Kept in a field so code outside the constructor can reach the ID change button.
        setIdButton = changeId;
        idRow.addView(changeId, new LinearLayout.LayoutParams(-2, -2));
        idCard.addView(idRow);
        // Radio ID card only on DMR profiles.
        if (!DeviceProfile.detect().dmr()) idCard.setVisibility(GONE);
        changeId.setOnClickListener(v -> {
            // Changing our own ID is governed by restricted mode.
            if (svc != null && !svc.mayChangeDmrId()) {
                Toast.makeText(ctx, Restricted.refused(), Toast.LENGTH_SHORT).show();
                return;
            }
            EditText et = new EditText(ctx);
            et.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Pre-filled with the current local ID, or left empty when no service is attached.
            et.setText(svc != null ? String.valueOf(svc.localId()) : "");
            LinearLayout content = new LinearLayout(ctx);
            content.setOrientation(VERTICAL);
            int pad20 = (int) (20 * d);
            content.setPadding(pad20, 0, pad20, 0);
            content.addView(et);
            // The callback returns an error message to reject the input or null to accept it.
            keepOpenDialog(ctx, Txt.s(R.string.device_id_title),
                    Txt.s(R.string.device_id_msg),
                    content, () -> {
                // Station.parseDmrId returns 0 for input it will not take, and that value is
                // turned into the device_id_bad message.
                int id = Station.parseDmrId(et.getText().toString());
                if (id == 0) return Txt.s(R.string.device_id_bad);
                if (svc != null) svc.setLocalId(id);
                // refresh redraws idText even when no service stored the ID.
                refresh();
                return null;  // accepted
            });
        });

        // ── Mission ──────────────────────────────────────────────────────────
        TextView mission = Neo.button(ctx, Txt.s(R.string.device_mission), "star", 0xFFB08CFF);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-1, -2);
        mlp.topMargin = (int) (18 * d);
        inner.addView(mission, mlp);
        mission.setOnClickListener(v -> missionSheet());

        // ── Tools ────────────────────────────────────────────────────────────
        TextView toolsCaption = Neo.caps(ctx, Txt.s(R.string.device_tools));
        toolsCaption.setPadding((int) (2 * d), (int) (18 * d), 0, (int) (8 * d));
        inner.addView(toolsCaption);
        LinearLayout tb = Neo.tile(ctx, "backup", 0xFF2BEA7A, Txt.s(R.string.device_tool_backup), Txt.s(R.string.device_tool_backup_sub));
        LinearLayout tr = Neo.tile(ctx, "restore", 0xFFFFB020, Txt.s(R.string.device_restore), Txt.s(R.string.device_tool_restore_sub));
        LinearLayout ti = Neo.tile(ctx, "import", 0xFFFFB020, Txt.s(R.string.device_tool_reimport), Txt.s(R.string.device_tool_reimport_sub));
        // Radio ID lookup — only kept on DMR profiles.
        LinearLayout rid = Neo.tile(ctx, "globe", 0xFF19D3FF, Txt.s(R.string.device_radioid), "");
        radioIdTile = rid;
        LinearLayout tt = Neo.tile(ctx, "report", 0xFFB08CFF, Txt.s(R.string.device_report), Txt.s(R.string.device_tool_report_sub));
        LinearLayout tinfo = Neo.tile(ctx, "module", 0xFF2BEA7A, Txt.s(R.string.device_about_radio), Txt.s(R.string.device_tool_about_sub));
        LinearLayout tupdates = Neo.tile(ctx, "update", 0xFF19D3FF, Txt.s(R.string.device_tool_updates), Txt.s(R.string.device_tool_updates_sub));
        LinearLayout help = Neo.tile(ctx, "help", 0xFF2BEA7A, Txt.s(R.string.device_tool_help), Txt.s(R.string.device_tool_help_sub));
        LinearLayout diag = Neo.tile(ctx, "diag", 0xFFFFB020, Txt.s(R.string.device_tool_diag), Txt.s(R.string.device_tool_diag_sub));
        LinearLayout widget = Neo.tile(ctx, "widget", 0xFFB08CFF, Txt.s(R.string.device_widget), Txt.s(R.string.device_tool_widget_sub));
        LinearLayout sos = Neo.tile(ctx, "alert", 0xFFFF5468, Txt.s(R.string.device_tool_sos), Txt.s(R.string.device_tool_sos_sub));
        LinearLayout contributeTile = Neo.tile(ctx, "heart", 0xFFB08CFF, Txt.s(R.string.device_contribute), Txt.s(R.string.device_tool_contribute_sub));
        LinearLayout hist = Neo.tile(ctx, "history", 0xFF19D3FF, Txt.s(R.string.device_tool_history), Txt.s(R.string.device_tool_history_sub));
        LinearLayout fw = Neo.tile(ctx, "bolt", 0xFF19D3FF, Txt.s(R.string.device_fw_title), Txt.s(R.string.device_tool_firmware_sub));
        // Tiles that restricted mode affects.
        restrictTiles = new LinearLayout[]{ tb, tr, ti, tt, diag, sos, hist };
        // This order sets the grid order. On a DMR profile with a loader the firmware tile becomes
        // first, followed by hist, tb, tr and the rest.
        List<LinearLayout> allT = new ArrayList<>(Arrays.asList(hist, tb, tr, ti, rid, tt, tinfo, tupdates, help, diag, widget, sos, contributeTile));
        // remove(Object) takes out the rid tile itself. radioIdTile still holds it and its
        // listener is still set, but it is never placed in the grid.
        if (!DeviceProfile.detect().dmr()) allT.remove(rid);   // Radio ID tool is DMR-only
        // Inserted at index 0, after the DMR filter, so firmware leads the grid whenever it is
        // present.
        if (firmwareLoaderHere(ctx)) allT.add(0, fw);            // only where a firmware loader is present
        allTiles = allT;
        tileGrid = new LinearLayout(ctx);
        tileGrid.setOrientation(VERTICAL);
        inner.addView(tileGrid);
        // allTiles must be assigned before layoutTiles runs, since layoutTiles places that list
        // into tileGrid.
        layoutTiles();
        tb.setOnClickListener(v -> doBackup());
        tr.setOnClickListener(v -> doRestore());
        ti.setOnClickListener(v -> doReimport());
        rid.setOnClickListener(v -> doRadioId());
        tt.setOnClickListener(v -> reportMenu());
        // The tile's firmware tap goes through the same openFirmwareChecked path as the firmware
        // line and the hero button.
        fw.setOnClickListener(v -> openFirmwareChecked());
        tinfo.setOnClickListener(v -> radioNotesSheet());
        tupdates.setOnClickListener(v -> Updater.show(ctx));
        help.setOnClickListener(v -> { if (host != null) host.openHelp(); });
        // Opens only with a host, and then either with no service attached or when the service
        // allows "report". A refused tap shows nothing.
        diag.setOnClickListener(v -> { if (host != null && (svc==null || svc.adminAllowed("report"))) host.openDiagnostics(); });
        widget.setOnClickListener(v -> widgetSheet());
        // svc is passed as it is at tap time and may be null.
        sos.setOnClickListener(v -> EmergencyDialog.show(ctx, svc));
        contributeTile.setOnClickListener(v -> contributeSheet());
        hist.setOnClickListener(v -> HistoryDialog.show(ctx, svc));

        // The footer text depends on whether the profile is DMR, and a fixed version string is
        // passed as its format argument.
        TextView foot = Neo.text(ctx, Txt.s(DeviceProfile.detect().dmr() ? R.string.device_foot_dmr : R.string.device_foot_analog,
                "1.0.0-beta.39"),
                0xFF6F849A, 12.5f, Neo.uiMedium(ctx));
        foot.setLineSpacing(0, 1.1f);
        foot.setPadding((int) (2 * d), (int) (8 * d), (int) (2 * d), 0);
        // The footer is the last child of the scrolling column, below the tool grid.
        inner.addView(foot);
    }

}
