/*
 * Declares a radio device settings view: a LinearLayout that also implements RadioService.Listener
 * and keeps references to the widgets it shows. These include status texts, action buttons, many
 * Neo.NeonSwitch toggles, settings rows and a tile grid. Calls to open other screens, and changes
 * to intercom style or the animated panel, go out through the Host callbacks. The only static
 * mutable state is the Bluetooth-permission follow-up action; every other field belongs to one
 * instance.
 */
package com.zalbemex.radio.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import com.zalbemex.About;
import com.zalbemex.AppUpdateCheck;
import com.zalbemex.AutoStartNotice;
import com.zalbemex.Backup;
import com.zalbemex.BuildConfig;
import com.zalbemex.ChannelStore;
import com.zalbemex.Credits;
import com.zalbemex.CustomPttKey;
import com.zalbemex.DeviceProfile;
import com.zalbemex.DeviceReport;
import com.zalbemex.DmrAudioCheck;
import com.zalbemex.DualBand;
import com.zalbemex.Firmware;
import com.zalbemex.FirmwareFinder;
import com.zalbemex.FirmwareUpdateCheck;
import com.zalbemex.FirmwareVariantCheck;
import com.zalbemex.FirstRunCheck;
import com.zalbemex.Kv4pChoice;
import com.zalbemex.Kv4pEngine;
import com.zalbemex.MainActivity;
import com.zalbemex.ModuleGuard;
import com.zalbemex.PhoneNotices;
import com.zalbemex.ProblemLog;
import com.zalbemex.ProfileRegistry;
import com.zalbemex.Projects;
import com.zalbemex.R;
import com.zalbemex.RadioAppFinder;
import com.zalbemex.RadioNotes;
import com.zalbemex.RadioProbe;
import com.zalbemex.RadioService;
import com.zalbemex.RadioWidget;
import com.zalbemex.Restricted;
import com.zalbemex.Restriction;
import com.zalbemex.RootSetup;
import com.zalbemex.SecondRadioTest;
import com.zalbemex.Station;
import com.zalbemex.TestFrequency;
import com.zalbemex.TxLimit;
import com.zalbemex.Updater;
import com.zalbemex.radio.car.AutoTrust;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.kv4p.Kv4pBluetooth;
import com.zalbemex.radio.region.Region;
import com.zalbemex.radio.web.WebHost;
import com.zalbemex.radio.web.WebTls;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Implementing RadioService.Listener lets an instance be registered for that service's callbacks.
 */
public class DeviceView extends LinearLayout implements RadioService.Listener {

    /** Callbacks to the owner of the device settings screen. */
    public interface Host {
        void openFirmware();
        void openDiagnostics();
        void openHelp();
        void intercomStyleChanged();
        void animatedPanelChanged(boolean highRate);
    }

    /**
     * Private, so only this class can use it.
     */
    private static final String BELL_ICON = "M12,3 C8.7,3 6.5,5.6 6.5,9 V13.5 L4.5,17 H19.5 L17.5,13.5 V9 C17.5,5.6 15.3,3 12,3 Z M10,19.5 C10.4,20.6 11.1,21 12,21 C12.9,21 13.6,20.6 14,19.5";
    private static final String WEB_ICON = "M12,3 A9,9 0 1,0 12.01,3 Z M3,12 H21 M12,3 C8.5,7 8.5,17 12,21 M12,3 C15.5,7 15.5,17 12,21";

    /** App donation and project links. */
    static final String DONATE_SPONSORS = "https://github.com/sponsors/exampleauthor";
    /**
     * Package-private like the two constants below, so other classes in this package can read them
     * but code outside it cannot.
     */
    static final String DONATE_KOFI = "https://ko-fi.com/exampleauthor";
    static final String SITE = "https://radio-app.example";
    static final String REPO = "https://gitlab.com/example-group/example-app";

    /**
     * Public, so any class can show the same text.
     */
    public static final String MISSION = "This project is a showcase of what an Android ham radio can do. It is built for innovation, and built on the innovation, discovery and hard work of those who came before me. I hope it inspires others to create, and to look for the next step.";

    public static final int REQ_KV4P_BT = 41;

    /** Pending action to run once the Bluetooth permission request returns. */
    public static volatile Runnable afterBtPermission;

    /**
     * Holds seven entries, and some ids appear more than once, so a lookup by id alone can match
     * several positions.
     */
    private static final String[] RESTRICT_TILE_IDS = {"backup", "backup", "backup", "report", "report", "emergency",
            "history"};

    /**
     * Not final and not initialised here, so it stays null until assigned; any call through it
     * needs that assignment first.
     */
    private Host host;

    private TextView rogerValue;

    /**
     * Likewise null until a service reference is stored.
     */
    private RadioService svc;

    private TextView txLimitValue;

    /**
     * Field initialisers run after the LinearLayout super constructor returns, so getContext()
     * already yields the context passed to it.
     */
    private final Neo.NeonSwitch dualSw = new Neo.NeonSwitch(getContext());

    private String tilesFor = "";

    /**
     * Final fields like this one must be assigned exactly once in every constructor, so a new
     * final widget also needs a constructor assignment.
     */
    private final LinearLayout header;

    private final LinearLayout hero;

    private final ImageView heroIcon;
    private final View linkDot;
    private final TextView linkText;
    private final TextView profileText;
    private final TextView firmwareText;

    private final TextView fwUpdateText;
    private final TextView variantText;
    private final TextView takeOver;
    private final TextView handBack;
    private final TextView kv4pUse;
    private final TextView kv4pLink;
    private final TextView kv4pConnect;
    /**
     * Unlike its neighbours this button is not final, so it can be replaced or still be null.
     */
    private TextView exitBtn;
    private final TextView bootBtn;
    private final TextView reportNow;
    private final TextView autoStartBtn;

    private final TextView linkNote;
    /** The neon pill-switch widget for toggles (see {@link Neo.NeonSwitch}). */
    private final Neo.NeonSwitch ownAtBoot;

    private final Neo.NeonSwitch hwPttSw;  // hardware PTT key
    private final Neo.NeonSwitch volPttSw;  // volume-button PTT
    private final Neo.NeonSwitch scanSqSw;
    private final Neo.NeonSwitch voiceSw;
    private final Neo.NeonSwitch styleSw;
    private final Neo.NeonSwitch animSw;
    private final Neo.NeonSwitch covSw;
    private final Neo.NeonSwitch carMicSw;
    private final Neo.NeonSwitch carCovSw;
    private final Neo.NeonSwitch wheelSw;     // steering-wheel PTT
    private final Neo.NeonSwitch carScreenSw;
    private TextView regionSub;
    private TextView positionSub;

    /**
     * Non-final switches such as this one may be created later than the final ones and can be null
     * before then.
     */
    private Neo.NeonSwitch customPttSw;
    private TextView customPttSub;  // summary line under the switch
    private final Neo.NeonSwitch roamSw;
    private Neo.NeonSwitch guardSw;
    private LinearLayout guardRow;      // the guard row container
    private final Neo.NeonSwitch fwNotifySw;   // firmware-update notice
    private final Neo.NeonSwitch appNotifySw;  // app-update notice

    private LinearLayout autoWarn;
    private View autoWarnDiv;
    private TextView nextTalkValue;
    private TextView wheelMicValue;
    private TextView voxValue;
    private LinearLayout dualSwRow;
    private TextView dualInfo;
    private LinearLayout dualPrioRow;
    private TextView dualPrioValue;

    private LinearLayout restrictedRow;
    private TextView restrictedSub;
    private LinearLayout webCard;
    private Neo.NeonSwitch webSw;
    private Neo.NeonSwitch webTxSw;
    private Neo.NeonSwitch webPosSw;
    private Neo.NeonSwitch webNoticeSw;
    private TextView webSub;
    private LinearLayout webNoticeRow;
    private TextView webNoticeSub;  // current state line under the switch
    /**
     * Declares two fields at once; both start null.
     */
    private TextView callText, setCallButton;
    private TextView callNotice;
    private final TextView idText;
    private TextView setIdButton;
    private final LinearLayout radioIdTile;
    /**
     * Non-final, so the array and the tile list below can be rebuilt or replaced after
     * construction.
     */
    private LinearLayout[] restrictTiles;
    private List<LinearLayout> allTiles;
    private LinearLayout tileGrid;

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

        // The footer text depends on whether the profile is DMR, and the version name is passed as
        // its format argument.
        TextView foot = Neo.text(ctx, Txt.s(DeviceProfile.detect().dmr() ? R.string.device_foot_dmr : R.string.device_foot_analog,
                BuildConfig.VERSION_NAME),
                0xFF6F849A, 12.5f, Neo.uiMedium(ctx));
        foot.setLineSpacing(0, 1.1f);
        foot.setPadding((int) (2 * d), (int) (8 * d), (int) (2 * d), 0);
        // The footer is the last child of the scrolling column, below the tool grid.
        inner.addView(foot);
    }

    /*
     * Builds the device-related bottom sheets and settings rows: a per-radio notes sheet, a mission
     * sheet that leads to credits, a contribute sheet of outbound links, and a home-screen widget
     * sheet, plus rows for the roger sound and the transmit time limit. Each sheet follows one
     * pattern: Neo.sheetBody creates the container, helper builders (specRow, noteCard, notesText,
     * para, linkButton) append views in display order, and Neo.showSheet shows the result. The two
     * settings rows read and write through the shared svc field and do nothing while it is null. The
     * TX limit choice goes through confirmTxLimit, which decides whether a warning dialog comes before
     * saveTxLimit.
     */

    /**
     * Shows the notes for the active radio, adding each block only when its data is present, so a
     * sparse entry yields a short sheet rather than empty headings.
     */
    private void radioNotesSheet() {
        Context c = getContext();
        float d = Theme.dp(c);
        RadioNotes.Entry e = RadioNotes.forActive(c);
        LinearLayout content = Neo.sheetBody(c, Txt.s(R.string.device_about_radio), "radio");
        // With no entry for the active radio, the sheet holds only a hint, and the method returns
        // before reading any entry field.
        if (e == null) {
            content.addView(Neo.sheetHint(c, Txt.s(R.string.device_notes_none)));
            Neo.showSheet(c, content);
            return;
        }

        TextView name = Neo.text(c, e.name + (e.variant != null ? " · " + e.variant : ""), -1905161, 18, Neo.ui(c));
        name.setPadding((int) (2 * d), (int) (8 * d), 0, (int) (4 * d));
        content.addView(name);
        // Status "ok" gets one color, "beta" and "prog" share a second, and any other value gets a
        // third; a null status also falls to the third, because "ok".equals(null) is false.
        int sc = "ok".equals(e.status) ? -13899142 : ("beta".equals(e.status) || "prog".equals(e.status)) ? -20448 : -43928;
        LinearLayout chips = new LinearLayout(c);
        chips.addView(Neo.chip(c, e.statusText(), sc));
        content.addView(chips);
        content.addView(notesText(c, e.summary, -1905161, 15));

        if (e.radio != null) {
            content.addView(Neo.sheetSection(c, Txt.s(R.string.device_notes_radio)));
            if (e.radio.module != null) content.addView(specRow(c, Txt.s(R.string.device_notes_module), e.radio.module));
            if (!e.radio.modes.isEmpty()) content.addView(specRow(c, Txt.s(R.string.device_notes_modes),
                    TextUtils.join(", ", e.radio.modes)));
            if (!e.radio.bands.isEmpty()) content.addView(specRow(c, Txt.s(R.string.device_notes_bands),
                    RadioNotes.bandsText(e.radio)));
            // The power row is always added. A null txPowerW shows the unknown text; otherwise the
            // values are joined, so a list of 1 and 5 reads "1 / 5 W".
            content.addView(specRow(c, Txt.s(R.string.device_notes_power),
                    e.radio.txPowerW == null ? Txt.s(R.string.device_notes_power_unknown)
                            : TextUtils.join(" / ", e.radio.txPowerW) + " W"));
            if (e.radio.link != null) content.addView(specRow(c, Txt.s(R.string.device_notes_link), e.radio.link));
        }

        // Firmware rows have no section header of their own, so they appear under the radio
        // section, or directly after the summary when radio is null.
        if (e.firmware != null) {
            if (e.firmware.stock != null) content.addView(specRow(c, Txt.s(R.string.device_notes_fw_stock), e.firmware.stock));
            if (e.firmware.modified != null) content.addView(specRow(c, Txt.s(R.string.device_notes_fw_mod), e.firmware.modified));
            if (e.firmware.note != null) content.addView(notesText(c, e.firmware.note, -7494984, 13));
        }

        if (!e.features.isEmpty()) {
            content.addView(Neo.sheetSection(c, Txt.s(R.string.device_notes_works)));
            for (RadioNotes.Feature f : e.features) {
                // Unrecognized or null feature states fall through to the fourth color and the
                // untested label, which keeps the dot and the text consistent.
                int dot = "yes".equals(f.state) ? -13899142
                        : "partial".equals(f.state) ? -20448
                        : "no".equals(f.state) ? -43928 : -15084545;
                String wTxt = "yes".equals(f.state) ? Txt.s(R.string.device_notes_yes)
                        : "partial".equals(f.state) ? Txt.s(R.string.device_notes_partly)
                        : "no".equals(f.state) ? Txt.s(R.string.device_notes_no)
                        : Txt.s(R.string.device_notes_untested);
                content.addView(specRow(c, f.name, wTxt + (f.note != null ? " · " + f.note : ""), dot));
            }
        }

        if (!e.quirks.isEmpty()) {
            content.addView(Neo.sheetSection(c, Txt.s(R.string.device_notes_quirks)));
            // Quirks pass a null value, so their cards show only a title and a note.
            for (RadioNotes.Quirk q : e.quirks) noteCard(c, content, q.title, q.text, null);
        }

        if (!e.measured.isEmpty()) {
            content.addView(Neo.sheetSection(c, Txt.s(R.string.device_notes_measured)));
            content.addView(Neo.sheetHint(c, Txt.s(R.string.device_notes_measured_hint)));
            // Measurements pass m.value, which noteCard shows as a separate line between the title
            // and the note.
            for (RadioNotes.Measured m : e.measured) noteCard(c, content, m.what, m.note, m.value);
        }

        for (RadioNotes.Section s : e.sections) {
            content.addView(Neo.sheetSection(c, s.head));
            content.addView(notesText(c, s.text, -1905161, 14));
        }

        // The closing hint names the entry id, which ties the sheet back to its notes source.
        content.addView(Neo.sheetHint(c, Txt.s(R.string.device_notes_source, e.id)));
        Neo.showSheet(c, content);
    }

    /** Wrapped, selectable body text with extra line spacing. */
    private static TextView notesText(Context c, String s, int color, float sp) {
        float d = Theme.dp(c);
        TextView t = Neo.text(c, s, color, sp, Neo.uiMedium(c));
        // A 1.12 multiplier on line height loosens longer paragraphs; the notes, mission
        // disclaimer and para use the same value.
        t.setLineSpacing(0, 1.12f);
        t.setTextIsSelectable(true);
        t.setPadding((int) (2 * d), (int) (6 * d), (int) (2 * d), (int) (4 * d));
        return t;
    }

    /** A two-column spec line: fixed label, the value wrapping and selectable on its right. */
    private static LinearLayout specRow(Context c, String k, String v) {
        // Passing the plain text color as dot makes the value untinted, because the four-argument
        // overload only tints a value when dot differs from that color.
        return specRow(c, k, v, -1905161);
    }

    /** [dot] is a status color for the value; the plain text color leaves the value untinted. */
    private static LinearLayout specRow(Context c, String k, String v, int dot) {
        float d = Theme.dp(c);
        LinearLayout row = new LinearLayout(c);
        row.setPadding((int) (2 * d), (int) (3 * d), 0, (int) (3 * d));
        TextView key = Neo.text(c, k, -7494984, 13.5f, Neo.uiSemi(c));
        key.setTextIsSelectable(true);
        // A status color is passed through Neo.light before use; the plain text color is used
        // unchanged.
        TextView val = Neo.text(c, v, dot != -1905161 ? Neo.light(dot) : -1905161, 13.5f, Neo.uiMedium(c));
        val.setTextIsSelectable(true);
        val.setLineSpacing(0, 1.08f);
        // Zero widths with weights 0.38 and 0.62 split the row's width, so on a 300 px row the
        // label gets about 114 px and the value about 186 px, whatever the text lengths.
        row.addView(key, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.38f));
        row.addView(val, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.62f));
        return row;
    }

    /** Title / optional value / wrapping note card — for quirks and measurements. */
    private static void noteCard(Context c, LinearLayout into, String title, String note, String value) {
        // Only the title is required. The value and note lines are added only when non-null, and
        // the 8 dp bottom margin keeps consecutive cards apart.
        float d = Theme.dp(c);
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Neo.rowCard(c));
        card.setPadding((int) (12 * d), (int) (9 * d), (int) (12 * d), (int) (9 * d));
        TextView tt = Neo.text(c, title, -1905161, 15, Neo.ui(c));
        tt.setTextIsSelectable(true);
        card.addView(tt);
        if (value != null) {
            TextView vv = Neo.text(c, value, -7345665, 14.5f, Neo.uiSemi(c));
            vv.setTextIsSelectable(true);
            card.addView(vv);
        }
        if (note != null) {
            TextView nn = Neo.text(c, note, -7494984, 13.5f, Neo.uiMedium(c));
            nn.setLineSpacing(0, 1.10f);
            nn.setTextIsSelectable(true);
            nn.setPadding(0, (int) (3 * d), 0, 0);
            card.addView(nn);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, (int) (8 * d));
        into.addView(card, lp);
    }

    // ── mission sheet (mission text, the legal disclaimer, and the way to Credits) ──

    private void missionSheet() {
        // Builds the mission text, signature, legal disclaimer from About.legal and a credits
        // button; tapping the button opens the credits sheet on top of this one.
        Context c = getContext();
        float d = Theme.dp(c);
        LinearLayout content = Neo.sheetBody(c, Txt.s(R.string.device_mission), "radio");
        TextView body = Neo.text(c, Txt.s(R.string.device_mission_text), -1905161, 20, Neo.uiMedium(c));
        body.setLineSpacing(0, 1.18f);
        body.setPadding((int) (4 * d), (int) (14 * d), (int) (4 * d), (int) (10 * d));
        content.addView(body);
        TextView sig = Neo.text(c, "— ExampleDev, ExampleApp", -3558401, 15, Neo.ui(c));
        sig.setGravity(Gravity.END);
        sig.setPadding(0, 0, (int) (4 * d), (int) (6 * d));
        content.addView(sig);
        // The legal disclaimer.
        content.addView(Neo.sheetSection(c, Txt.s(R.string.device_mission_legal)));
        TextView disclaimerView = Neo.text(c, About.legal(), -7494984, 13, Neo.uiMedium(c));
        disclaimerView.setLineSpacing(0, 1.12f);
        disclaimerView.setTextIsSelectable(true);
        disclaimerView.setPadding((int) (4 * d), 0, (int) (4 * d), (int) (6 * d));
        content.addView(disclaimerView);
        TextView cred = Neo.button(c, Txt.s(R.string.device_credits), "heart", -5206785);
        cred.setOnClickListener(v -> creditsSheet());
        LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cLp.topMargin = (int) (6 * d);
        cLp.bottomMargin = (int) (8 * d);
        content.addView(cred, cLp);
        Neo.showSheet(c, content);
    }

    // ── credits sheet (one card per person: name and roles) ──

    private void creditsSheet() {
        // Adds one card per entry from Credits.load, with the name as title and the roles text as
        // note, followed by a closing invitation paragraph.
        Context c = getContext();
        LinearLayout content = Neo.sheetBody(c, Txt.s(R.string.device_credits), "heart");
        content.addView(Neo.sheetHint(c, Txt.s(R.string.device_credits_intro)));
        for (Credits.Person p : Credits.load(c)) {
            noteCard(c, content, p.name, Credits.roles(p), null);
        }
        content.addView(para(c, Txt.s(R.string.device_credits_join)));
        Neo.showSheet(c, content);
    }

    // ── contribute sheet (donation, development and phone-support links) ──

    private void contributeSheet() {
        // Instance entry point that forwards to the static version with the view's context.
        contributeSheet(getContext());
    }

    /** Needs only a Context (no radio state), so it can be opened from anywhere. */
    public static void contributeSheet(Context c) {
        // Sections appear in a fixed order (donate, develop, phone support); each pairs a
        // paragraph with one or more link buttons that open in an external app.
        LinearLayout content = Neo.sheetBody(c, Txt.s(R.string.device_contribute), "radio");
        content.addView(Neo.sheetHint(c, Txt.s(R.string.device_contrib_intro)));
        content.addView(Neo.sheetSection(c, Txt.s(R.string.device_contrib_donate)));
        content.addView(para(c, Txt.s(R.string.device_contrib_donate_text)));
        content.addView(linkButton(c, Txt.s(R.string.device_contrib_kofi), "heart", -5206785,
                "https://ko-fi.com/exampledev"));
        content.addView(linkButton(c, "GitHub Sponsors", "heart", -5206785,
                "https://github.com/sponsors/exampledev"));
        content.addView(Neo.sheetHint(c, Txt.s(R.string.device_contrib_github_down)));
        // Development: project site and issue tracker.
        content.addView(Neo.sheetSection(c, Txt.s(R.string.device_contrib_develop)));
        content.addView(para(c, Txt.s(R.string.device_contrib_develop_text)));
        content.addView(linkButton(c, "project.example", "globe", -15084545, "https://project.example"));
        content.addView(linkButton(c, Txt.s(R.string.device_contrib_issue), "report", -15084545,
                Projects.issues("https://gitlab.com/example-group/example-project")));
        content.addView(Neo.sheetSection(c, Txt.s(R.string.device_contrib_phone)));
        content.addView(para(c, Txt.s(R.string.device_contrib_phone_text)));
        content.addView(linkButton(c, Txt.s(R.string.device_contrib_repo), "globe", -13899142,
                "https://gitlab.com/example-group/example-project"));
        Neo.showSheet(c, content);
    }

    /**
     * Plain body paragraph with 8 dp below it, which spaces it from the next button or section.
     */
    private static TextView para(Context c, String s) {
        float d = Theme.dp(c);
        TextView t = Neo.text(c, s, -1905161, 14, Neo.uiMedium(c));
        t.setLineSpacing(0, 1.12f);
        t.setPadding((int) (4 * d), 0, (int) (4 * d), (int) (8 * d));
        return t;
    }

    /**
     * Full-width button that opens url with an ACTION_VIEW intent. The layout params are set on
     * the button itself, so callers can add it without passing params.
     */
    private static TextView linkButton(Context c, String label, String glyph, int color, String url) {
        float d = Theme.dp(c);
        TextView b = Neo.button(c, label, glyph, color);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = (int) (8 * d);
        b.setLayoutParams(lp);
        b.setOnClickListener(v -> {
            try {
                // If the launch throws, for example because no app handles the link, the error is
                // turned into a long toast that repeats the url instead of crashing the sheet.
                c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Throwable t) {
                Toast.makeText(c, Txt.s(R.string.device_no_browser, url), Toast.LENGTH_LONG).show();
            }
        });
        return b;
    }

    // ── widget sheet (preview of the app's own home-screen widget, and a way to add it) ──

    private void widgetSheet() {
        // Shows a live preview of the widget and, only where the home screen can take widgets, a
        // button that asks the launcher to pin one.
        Context c = getContext();
        float d = Theme.dp(c);
        LinearLayout content = Neo.sheetBody(c, Txt.s(R.string.device_widget), "widget");
        content.addView(Neo.sheetHint(c, Txt.s(R.string.device_widget_hint)));

        // Live preview built from the same views the widget itself uses.
        FrameLayout preview = new FrameLayout(c);
        try {
            // The preview is built by RadioWidget.build with the current running state. Any
            // failure is shown as a hint carrying the exception message, and the rest of the sheet
            // is still built.
            preview.addView(RadioWidget.build(c, RadioService.running)
                    .apply(c.getApplicationContext(), preview));
        } catch (Throwable e) {
            preview.addView(Neo.sheetHint(c, Txt.s(R.string.device_widget_no_preview, e.getMessage())));
        }
        // The preview box has a fixed 150 dp height whatever the widget layout measures.
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (150 * d));
        pLp.setMargins(0, (int) (10 * d), 0, (int) (12 * d));
        content.addView(preview, pLp);

        // Offer the add button only where the home screen can take widgets.
        AppWidgetManager awm = AppWidgetManager.getInstance(c);
        boolean pinSupported = false;
        try {
            // If this call throws, for instance where the platform lacks it, pinSupported stays
            // false.
            pinSupported = awm.isRequestPinAppWidgetSupported();
        } catch (Throwable ignored) {}
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager counts as not low-RAM.
        boolean lowRam = am != null && am.isLowRamDevice();
        // When RadioWidget.homeTakesWidgets rejects the device, the sheet shows an explanatory
        // hint and returns before the add button is created.
        if (!RadioWidget.homeTakesWidgets(pinSupported, lowRam)) {
            content.addView(Neo.sheetHint(c, Txt.s(R.string.device_widget_none)));
            Neo.showSheet(c, content);
            return;
        }
        TextView add = Neo.button(c, Txt.s(R.string.device_widget_add), "widget", -5206785);
        content.addView(add, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // The sheet is shown before the listener is attached so that the click handler can capture
        // the returned dialog and dismiss it.
        Dialog dialog = Neo.showSheet(c, content);
        add.setOnClickListener(v -> {
            AppWidgetManager mgr = AppWidgetManager.getInstance(c);
            boolean asked = false;
            try {
                // Pin support is checked again at tap time. asked stays false when pinning is
                // unsupported, when the call throws, or when requestPinAppWidget returns false.
                if (mgr.isRequestPinAppWidgetSupported()) {
                    ComponentName cn = new ComponentName(c, RadioWidget.class);
                    asked = mgr.requestPinAppWidget(cn, null, null);
                }
            } catch (Throwable ignored) {}
            // If the pin request could not be made, tell the user to add the widget by hand.
            if (dialog != null) dialog.dismiss();
            // Every path that did not make a pin request ends in the manual-add toast; the sheet
            // is already dismissed by this point.
            if (!asked)
                Toast.makeText(c, Txt.s(R.string.device_widget_manual), Toast.LENGTH_LONG).show();
        });
    }

    // ── roger row (tapping cycles the roger sound style) ──

    private LinearLayout rogerRow(Context c) {
        // Builds the roger row: an icon tile, a title and subtitle, and a chip showing the current
        // style.
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(Theme.dp(c, 60));
        row.setPadding(Theme.dp(c, 14), Theme.dp(c, 8), Theme.dp(c, 14), Theme.dp(c, 8));

        LinearLayout.LayoutParams boxLp = new LinearLayout.LayoutParams(Theme.dp(c, 38), Theme.dp(c, 38));
        boxLp.rightMargin = Theme.dp(c, 12);
        row.addView(Neo.iconTile(c, "volume", -13899142, 38), boxLp);

        LinearLayout labels = new LinearLayout(c);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.addView(Neo.label(c, Txt.s(R.string.device_roger), -1905161, 16, true));
        TextView sub = Neo.label(c, Txt.s(R.string.device_roger_sub), -7494984, 13, false);
        sub.setPadding(0, Theme.dp(c, 2), 0, 0);
        labels.addView(sub);
        row.addView(labels, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        String[] names = RadioService.rogerNames();
        // Without a service, the chip shows the first style name.
        rogerValue = Neo.chip(c, names[svc != null ? svc.rogerStyle() : 0], -13899142);
        row.addView(rogerValue);

        row.setOnClickListener(v -> {
            if (svc == null) return;
            // The modulo wraps the index, so with three styles, style 2 advances to 0.
            int next = (svc.rogerStyle() + 1) % RadioService.rogerNames().length;
            // The service is updated first, then the chip, so the label always matches the stored
            // style; the chosen sound is then previewed.
            svc.setRogerStyle(next);
            rogerValue.setText(RadioService.rogerNames()[next]);
            RadioService.previewRoger(next);   // play the chosen sound
        });
        return row;
    }

    // ── TX limit row (presets, or a custom value in seconds; 0 = no limit) ──

    private LinearLayout txLimitRow(Context c) {
        // Builds the TX limit row; the chip falls back to TxLimit.name(120) when there is no
        // service.
        LinearLayout row = Neo.switchRow(c, "ptt", -20448,
                Txt.s(R.string.device_txlimit),
                Txt.s(R.string.device_txlimit_sub), null);
        row.addView(txLimitValue = Neo.chip(c, TxLimit.name(svc != null ? svc.txLimitSetting() : 120),
                -20448));
        row.setOnClickListener(v -> {
            if (svc == null) return;
            // The admin may lock this setting; the press then explains why nothing opens.
            if (!svc.adminAllowed("txlimit")) {
                Toast.makeText(c, Txt.s(R.string.device_txlimit_locked),
                        Toast.LENGTH_LONG).show();
                return;
            }
            int[] cuts = TxLimit.PRESETS_S;
            int cur = svc.txLimitSetting();
            // The presetIndex result ci is -1 when cur matches no preset; that case preselects the
            // extra last entry.
            int ci = TxLimit.presetIndex(cur);          // -1 = a saved custom value
            // One label per preset plus a final custom slot. The 120-second preset is marked as
            // the default.
            String[] labels = new String[cuts.length + 1];
            for (int i = 0; i < cuts.length; i++)
                labels[i] = cuts[i] == 120
                        ? Txt.s(R.string.device_txlimit_default, TxLimit.name(cuts[i]))
                        : TxLimit.name(cuts[i]);
            // A saved custom value is echoed in the custom label; for example, with cur at 45 and
            // no preset of 45, the last entry names 45 and is the one checked.
            labels[cuts.length] = ci < 0 ? Txt.s(R.string.device_txlimit_custom_value, TxLimit.name(cur))
                    : Txt.s(R.string.device_txlimit_custom);

            new AlertDialog.Builder(c)
                    .setTitle(Txt.s(R.string.device_txlimit))
                    .setSingleChoiceItems(labels, ci < 0 ? cuts.length : ci, (dlg, which) -> {
                        dlg.dismiss();
                        // Picking a preset goes straight to confirmTxLimit; only the last slot
                        // opens the number-entry dialog.
                        if (which < cuts.length) {
                            confirmTxLimit(c, cuts[which]);
                            return;
                        }
                        // Custom value: whole seconds, validated by TxLimit.parseCustom.
                        EditText input = new EditText(c);
                        input.setInputType(InputType.TYPE_CLASS_NUMBER);
                        // Prefills the current value. Because 0 means no limit, it prefills 120
                        // instead.
                        input.setText(String.valueOf(cur == 0 ? 120 : cur));
                        new AlertDialog.Builder(c)
                                .setTitle(Txt.s(R.string.device_txlimit_custom_title))
                                .setMessage(Txt.s(R.string.device_txlimit_custom_msg, 10))
                                .setView(input)
                                .setPositiveButton(Txt.s(R.string.common_save), (d, w) -> {
                                    // A negative result from parseCustom means invalid input; a
                                    // toast reports it and nothing is saved.
                                    int s = TxLimit.parseCustom(input.getText().toString());
                                    if (s < 0) {
                                        Toast.makeText(c,
                                                Txt.s(R.string.device_txlimit_custom_bad, 10),
                                                Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    confirmTxLimit(c, s);
                                })
                                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
                    })
                    .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
        });
        return row;
    }

    /** Values that need no warning save directly; others first show the heat warning. */
    private void confirmTxLimit(Context c, int s) {
        if (!TxLimit.needsWarning(s)) {
            saveTxLimit(c, s);
            return;
        }
        // The title separates "no limit" (s of 0) from a long limit named by TxLimit.name. Only
        // the Continue button saves; Cancel leaves the setting unchanged.
        new AlertDialog.Builder(c)
                .setTitle(s == 0 ? Txt.s(R.string.device_txlimit_none_title)
                        : Txt.s(R.string.device_txlimit_long_title, TxLimit.name(s)))
                .setMessage(TxLimit.heatWarning())
                .setPositiveButton(Txt.s(R.string.common_continue), (d, w) -> saveTxLimit(c, s))
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

    /*
     * Builds and updates the device settings screen, a view that listens to the radio service and
     * sends each tile or row tap to a dialog or a background task. Most actions need the service in
     * svc and return at once when it is null. Long work (backup, restore, reimport, RadioID download)
     * runs on a new thread and posts its toast back to the UI thread through View.post. The current
     * restriction decides which tiles, cards and buttons are shown. updateRestricted calls layoutTiles
     * again only when the restriction's JSON has changed, and tileAllowed finds each restricted tile's
     * id through a parallel array.
     */

    /**
     * Each call builds a new, separate switch instance.
     */
    private Neo.NeonSwitch sw() { return new Neo.NeonSwitch(getContext()); }

    // The firmware manager appears only where a certified loader fits this phone.
    private static boolean firmwareLoaderHere(Context ctx) {
        // Either loader is enough: the generic firmware loader is checked first, and the
        // context-dependent loader check runs only when that one is absent.
        DeviceProfile prof = DeviceProfile.detect();
        return prof.firmwareLoader() || prof.agoldLoader(ctx);
    }

    // Show the station callsign, or a not-set notice when it is missing, and hide the Set
    // button where the callsign may not be changed.
    private void updateCallsign() {
        // Returns early while the callsign views have not been built, so early listener calls
        // cannot fail.
        if (callText == null) return;
        Context ctx = getContext();
        boolean unset = Station.callsignMissing(ctx);
        callText.setText(unset ? Txt.s(R.string.device_call_not_set) : Station.withSsid(ctx));
        callText.setTextColor(unset ? 0xFFFFCB6B : 0xFF7CF5AE);
        callNotice.setVisibility(unset ? View.VISIBLE : View.GONE);
        // The Set button is only shown or hidden while a service is bound; without one it keeps
        // its previous visibility.
        if (svc != null) setCallButton.setVisibility(svc.mayChangeCallsign() ? View.VISIBLE : View.GONE);
    }

    /** Apply a TX limit through the radio service; shows the refusal message if it is not applied. */
    private void saveTxLimit(Context ctx, int max) {
        if (svc == null) return;
        // A non-null return is the refusal text, and the shown value is then left unchanged.
        String error = svc.setTxLimit(max);
        if (error != null) {
            Toast.makeText(ctx, error, Toast.LENGTH_LONG).show();
            return;
        }
        // Shows the setting read back from the service rather than max, so the label shows
        // whatever the service actually stored.
        txLimitValue.setText(TxLimit.name(svc.txLimitSetting()));
    }

    // Set the callsign and SSID. The dialog stays open until both validate, so a bad entry
    // can be fixed in place.
    private void callsignDialog() {
        Context ctx = getContext();
        float d = Theme.dp(ctx);
        // The restriction is checked before any form is built, so a refused user never sees the
        // editor.
        if (svc != null && !svc.mayChangeCallsign()) {
            Toast.makeText(ctx, Restricted.refused(), Toast.LENGTH_SHORT).show();
            return;
        }
        LinearLayout form = new LinearLayout(ctx);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * d);
        form.setPadding(pad, 0, pad, 0);

        EditText callEd = new EditText(ctx);
        callEd.setHint(Txt.s(R.string.packet_set_callsign));
        callEd.setSingleLine(true);
        callEd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        String cur = Station.callsign(ctx);
        // The placeholder callsign is shown as an empty field so the user types a fresh one
        // instead of editing the placeholder.
        callEd.setText("N0CALL".equals(cur) ? "" : cur);

        EditText ssidEd = new EditText(ctx);
        ssidEd.setHint(Txt.s(R.string.packet_set_ssid));
        ssidEd.setSingleLine(true);
        ssidEd.setInputType(InputType.TYPE_CLASS_NUMBER);
        ssidEd.setText(String.valueOf(Station.ssid(ctx)));

        TextView ssidLabel = Neo.text(ctx, Txt.s(R.string.packet_set_ssid), 0xFF9FB4C8, 12, Neo.ui(ctx));
        ssidLabel.setPadding(0, (int) (8 * d), 0, 0);
        form.addView(callEd);
        form.addView(ssidLabel);
        form.addView(ssidEd);

        // The lambda runs on every Save tap: a non-null string is shown under the form and keeps
        // the dialog open, and null closes it.
        keepOpenDialog(ctx, Txt.s(R.string.device_call_title), Txt.s(R.string.device_call_msg), form, () -> {
            // Both fields are parsed together, so an entry with a bad callsign and a bad SSID
            // reports only one error, chosen by e.error.
            Station.CallEntry e = Station.parseEntry(callEd.getText().toString(), ssidEd.getText().toString());
            // error 1: bad callsign, any other non-zero: bad SSID
            if (e.error != 0)
                return Txt.s(e.error == 1
                        ? R.string.packet_set_err_callsign : R.string.packet_set_err_ssid);
            // A refusal from the service is returned as an error text, so the dialog stays open
            // and shows it instead of closing silently.
            if (svc != null && !svc.setStationCallsign(e.call, e.ssid)) return Restricted.refused();
            // No radio session: store the callsign directly.
            if (svc == null) Station.setCallsign(ctx, e.call, e.ssid);
            updateCallsign();
            return null;
        });
    }

    /** A dialog whose Save button doesn't auto-dismiss: the callback returns an error to keep it open, or null to close. */
    private static void keepOpenDialog(Context ctx, String title, String message, LinearLayout form, Supplier<String> onSave) {
        float d = Theme.dp(ctx);
        // The error line is appended to the caller's form and stays hidden until a Save attempt
        // fails.
        TextView err = Neo.text(ctx, "", 0xFFFF5468, 13, Neo.ui(ctx));
        err.setPadding(0, (int) (6 * d), 0, 0);
        err.setVisibility(View.GONE);
        form.addView(err);
        // The positive button is given a null listener here and gets its real one once the dialog
        // is shown, because the builder's own button handling would dismiss the dialog on every
        // tap.
        AlertDialog dlg = new AlertDialog.Builder(ctx)
                .setTitle(title).setMessage(message).setView(form)
                .setPositiveButton(Txt.s(R.string.common_save), null)
                .setNegativeButton(Txt.s(R.string.common_cancel), null).create();
        // The button only exists after show(), which is why the click listener is attached in the
        // show listener and not on the builder.
        dlg.setOnShowListener(x -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String msg = onSave.get();
            // On failure the message replaces any earlier error text, so only the latest problem
            // is visible.
            if (msg == null) dlg.dismiss(); else { err.setText(msg); err.setVisibility(View.VISIBLE); }
        }));
        dlg.show();
    }

    /** Open the firmware manager, if the restriction's firmware flag allows it and a certified
     *  loader fits this phone. */
    private void openFirmwareChecked() {
        if (host == null) return;
        // The restriction is checked before the hardware check, so a restricted user gets the
        // refusal even on a phone with a certified loader.
        if (svc != null && !svc.adminAllowed("firmware")) {
            Toast.makeText(getContext(), Restricted.refused(), Toast.LENGTH_SHORT).show();
            return;
        }
        // Without a fitting loader the manager is not opened; a long not-certified toast is shown
        // instead.
        if (firmwareLoaderHere(getContext())) host.openFirmware();
        else Toast.makeText(getContext(),
                Txt.s(R.string.device_link_fw_not_certified), Toast.LENGTH_LONG).show();
    }

    /** Re-place the allowed tiles for the current restriction. Every tile is first taken
     *  out of its old parent so it can be added to the new grid. */
    private void layoutTiles() {
        if (tileGrid == null || allTiles == null) return;
        Context ctx = getContext();
        Theme.dp(ctx);
        // An Android view can have only one parent, so each tile is detached from wherever it was
        // placed before being given to the new grid.
        for (LinearLayout t : allTiles)
            if (t.getParent() != null) ((ViewGroup) t.getParent()).removeView(t);
        tileGrid.removeAllViews();
        List<View> kept = new ArrayList<>();
        // Tiles keep their order from allTiles; refused ones are left out, and the grid closes up
        // around them.
        for (LinearLayout t : allTiles) if (tileAllowed(t)) kept.add(t);
        tileGrid.addView(new Neo.TileGrid(ctx, kept));
    }

    private boolean tileAllowed(LinearLayout t) {
        // With no service or no restricted tiles every tile counts as allowed.
        if (svc == null || restrictTiles == null) return true;
        Restriction r = svc.restriction();
        // Matching is by object identity. For example, if restrictTiles[5] is the tile passed in,
        // its id is "emergency" and the restriction's mode list is consulted; any other index is
        // checked against the admin list.
        for (int i = 0; i < restrictTiles.length; i++)
            if (restrictTiles[i] == t)
                return "emergency".equals(RESTRICT_TILE_IDS[i])
                        ? r.modeAllowed("emergency") : r.adminAllowed(RESTRICT_TILE_IDS[i]);
        // Tiles not listed in restrictTiles are never gated.
        return true;
    }

    /** Toggle the parts the open panel can change. */
    private void updateRestricted() {
        if (restrictedRow == null || svc == null) return;
        Restriction r = svc.restriction();
        // The JSON form serves as a change signature, so the costly tile re-layout runs only when
        // the restriction really changed.
        String sig = r.toJson();
        if (!sig.equals(tilesFor)) { tilesFor = sig; layoutTiles(); }
        if (webCard != null) webCard.setVisibility(r.adminAllowed("web")
                ? View.VISIBLE : View.GONE);
        if (exitBtn != null) exitBtn.setVisibility(r.adminAllowed("exit")
                ? View.VISIBLE : View.GONE);
        // These two controls are only hidden here; this method never sets them visible.
        if (!r.adminAllowed("exit")) handBack.setVisibility(View.GONE);
        if (!r.adminAllowed("report")) reportNow.setVisibility(View.GONE);
        if (guardRow != null)
            guardRow.setVisibility(r.adminAllowed("moduleguard")
                    ? View.VISIBLE : View.GONE);
        // The subtitle has three states: off when restriction is not on, and otherwise unlocked or
        // locked depending on the stored unlock state.
        boolean on = svc.restrictedOn();
        restrictedSub.setText(Txt.s(!on ? R.string.restricted_row_off
                : (Restricted.unlocked(getContext())
                ? R.string.restricted_row_unlocked : R.string.restricted_row_locked)));
    }

    // -- card helpers -----------------------------------------------------------------------

    private LinearLayout card(LinearLayout parent, String title) {
        Context ctx = getContext();
        float d = Theme.dp(ctx);
        // Builds a titled vertical card, appends it to parent with a top margin, and returns it so
        // rows can be added with addRow.
        LinearLayout c = new LinearLayout(ctx);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(Neo.card(ctx, 0x3819D3FF, 18));
        c.setPadding(0, (int) (4 * d), 0, (int) (4 * d));
        TextView cap = Neo.caps(ctx, title);
        cap.setPadding((int) (14 * d), (int) (10 * d), (int) (14 * d), (int) (6 * d));
        c.addView(cap);
        LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (12 * d);
        parent.addView(c, lp);
        return c;
    }

    private void addRow(LinearLayout card, LinearLayout row) {
        // A one-pixel divider is added above every row, including the first one below the caption.
        View line = new View(getContext());
        line.setBackgroundColor(0xFF12212F);
        card.addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        card.addView(row);
    }

    // -- backup / reimport -------------------------------------------------------------------

    private void doBackup() {
        final Context ctx = getContext();
        if (svc == null) return;
        // Export writes files, so it runs off the UI thread; both outcomes come back through post
        // so the toasts are shown on the UI thread.
        new Thread(() -> {
            try {
                // With no packet component the DTMF entries are passed as null and only the store
                // is exported.
                File f = Backup.export(svc.store(), svc.packet() != null ? svc.packet().dtmfSaved() : null);
                post(() -> Toast.makeText(ctx, Txt.s(R.string.device_backup_done, f.getName()),
                        Toast.LENGTH_LONG).show());
            } catch (Throwable t) {
                // Catching Throwable means any failure, not only I/O errors, ends in a toast
                // instead of crashing the worker thread.
                post(() -> Toast.makeText(ctx, Txt.s(R.string.device_backup_failed, t.getMessage()),
                        Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private void doRestore() {
        final Context ctx = getContext();
        if (svc == null) return;
        // The list is read once and captured by the click lambdas, so the indexes in names and
        // backups stay aligned even if files change while the dialog is open.
        List<File> backups = Backup.backups();
        // One extra slot holds the browse entry. For example, three backups give four names, and
        // index 3 means browse; with no backups index 0 is browse.
        String[] names = new String[backups.size() + 1];
        for (int i = 0; i < backups.size(); i++) names[i] = backups.get(i).getName();
        names[backups.size()] = Txt.s(R.string.device_restore_browse);
        new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_restore_which))
                .setItems(names, (d, which) -> {
                    // Browsing needs the activity's folder picker, so from any other context the
                    // tap does nothing.
                    if (which == backups.size()) {        // browse another folder
                        if (!(ctx instanceof MainActivity)) return;
                        ((MainActivity) ctx).pickFolder(tree -> new Thread(() -> {
                            // copy starts as null so the finally block can always run dropCopy,
                            // even when copyTree throws before a copy exists.
                            File copy = null;
                            try {
                                copy = Backup.copyTree(ctx, tree);
                                String out = Backup.restore(svc.store(), copy);
                                // DTMF entries from the backup are written back only when a packet
                                // component exists; otherwise they are skipped without error.
                                if (svc.packet() != null)
                                    for (Map.Entry<String, String> t : Backup.readDtmf(copy).entrySet())
                                        svc.packet().dtmfSave(t.getKey(), t.getValue());
                                // Selecting the store's active channel after the restore makes the
                                // radio use the restored channel table.
                                svc.selectChannel(svc.store().activeNumber());
                                post(() -> Toast.makeText(ctx, out, Toast.LENGTH_LONG).show());
                            } catch (Throwable t) {
                                post(() -> Toast.makeText(ctx, Txt.s(R.string.device_restore_failed, t.getMessage()),
                                        Toast.LENGTH_LONG).show());
                            } finally { Backup.dropCopy(ctx, copy); }
                        }).start());
                        return;
                    }
                    // A backup from the list needs a second confirmation before anything is
                    // overwritten; only the browse path restores without one.
                    new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_restore_confirm, names[which]))
                            .setMessage(Txt.s(R.string.device_restore_msg))
                            .setPositiveButton(Txt.s(R.string.device_restore), (d2, w) -> new Thread(() -> {
                                File copy = null;
                                try {
                                    // The selected file is first made readable as a temporary
                                    // copy, and the original name is passed on separately so the
                                    // restore can report it.
                                    copy = Backup.readable(ctx, backups.get(which));
                                    String out = Backup.restore(svc.store(), copy, backups.get(which).getName());
                                    if (svc.packet() != null)
                                        for (Map.Entry<String, String> t : Backup.readDtmf(copy).entrySet())
                                            svc.packet().dtmfSave(t.getKey(), t.getValue());
                                    svc.selectChannel(svc.store().activeNumber());
                                    post(() -> Toast.makeText(ctx, out, Toast.LENGTH_LONG).show());
                                } catch (Throwable t) {
                                    post(() -> Toast.makeText(ctx, Txt.s(R.string.device_restore_failed, t.getMessage()),
                                            Toast.LENGTH_LONG).show());
                                } finally { Backup.dropCopy(ctx, copy); }
                            }).start())
                            .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
                }).show();
    }

    private void doReimport() {
        final Context ctx = getContext();
        if (svc == null) return;
        // With no stock areas there is nothing to choose, so a single confirmation reimports with
        // a null area.
        if (!svc.stockHasAreas()) {
            new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_reimport_title))
                    .setMessage(Txt.s(R.string.device_reimport_msg))
                    .setPositiveButton(Txt.s(R.string.common_import), (d, w) -> new Thread(() -> {
                        String out = svc.reimportFromStock(null);
                        post(() -> Toast.makeText(ctx, out, Toast.LENGTH_LONG).show());
                    }).start())
                    .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
            return;
        }
        // The area list is built on a worker thread, and the chooser dialog is posted back to the
        // UI thread once it is ready.
        new Thread(() -> {   // stock areas are read off the UI thread
            final List<String> areas = svc.stockAreas();
            post(() -> {
                String[] names = new String[areas.size()];
                // Area ids are shown as they are in channels-only mode; otherwise underscores
                // become spaces and the text is upper-cased with Locale.US, for example
                // "north_east" becomes "NORTH EAST", so the result does not depend on the phone's
                // locale.
                for (int i = 0; i < names.length; i++)
                    names[i] = svc.stockImportsChannelsOnly() ? areas.get(i)
                            : areas.get(i).replace('_', ' ').toUpperCase(Locale.US);
                new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_reimport_which))
                        .setItems(names, (d, which) ->
                                new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_reimport_confirm, names[which]))
                                        .setMessage(svc.stockImportsChannelsOnly()
                                                ? Txt.s(R.string.device_reimport_msg_channels) : Txt.s(R.string.device_reimport_msg_all))
                                        .setPositiveButton(Txt.s(R.string.common_import), (d2, w) -> new Thread(() -> {
                                            // The raw area id, not its display form, is passed to
                                            // the reimport, using the same index as the chosen
                                            // name.
                                            String out = svc.reimportFromStock(areas.get(which));
                                            post(() -> Toast.makeText(ctx, out, Toast.LENGTH_LONG).show());
                                        }).start())
                                        .setNegativeButton(Txt.s(R.string.common_cancel), null).show())
                        .show();
            });
        }).start();
    }

    private void doRadioId() {
        final Context ctx = getContext();
        if (svc == null) return;
        new AlertDialog.Builder(ctx)
                .setTitle(Txt.s(R.string.device_radioid))
                .setMessage(Txt.s(R.string.device_radioid_msg, svc.radioId().status()))
                .setPositiveButton(Txt.s(R.string.device_radioid_download), (d, w) -> {
                    // The progress dialog cannot be cancelled, so it stays until the worker thread
                    // dismisses it on success or failure.
                    AlertDialog progress = new AlertDialog.Builder(ctx)
                            .setTitle(Txt.s(R.string.device_radioid))
                            .setMessage(Txt.s(R.string.device_radioid_connecting))
                            .setCancelable(false).create();
                    progress.show();
                    new Thread(() -> {
                        try {
                            // Each progress message from the download is posted to the UI thread
                            // before it replaces the dialog text; n is the number of imported
                            // entries.
                            int n = svc.radioId().downloadAndImport(
                                    msg -> post(() -> progress.setMessage(msg)));
                            post(() -> {
                                // refresh runs before the toast so the screen already shows the
                                // new data. The count is formatted with grouping, for example
                                // 12345 becomes "12,345".
                                progress.dismiss(); refresh();
                                Toast.makeText(ctx,
                                        Txt.p(R.plurals.device_radioid_loaded, n,
                                                String.format(Locale.US, "%,d", n)),
                                        Toast.LENGTH_LONG).show();
                            });
                        } catch (Throwable t) {
                            post(() -> {
                                progress.dismiss();
                                Toast.makeText(ctx, Txt.s(R.string.device_radioid_failed, t.getMessage()),
                                        Toast.LENGTH_LONG).show();
                            });
                        }
                    }).start();
                })
                .setNegativeButton(Txt.s(R.string.common_close), null).show();
    }

    // -- reports list --------------------------------------------------------------------------

    private void reportMenu() {
        Context ctx = getContext();
        new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_report))
                .setItems(new String[]{
                                Txt.s(R.string.device_report_support),
                                Txt.s(R.string.device_report_generate),
                                Txt.s(R.string.device_report_share_last),
                                Txt.s(R.string.device_report_capture),
                                Txt.s(R.string.device_report_probe),
                                Txt.s(R.string.device_report_issue),
                                Txt.s(R.string.device_report_what),
                                Txt.s(R.string.device_report_audio),
                                Txt.s(R.string.device_report_second),
                                Txt.s(R.string.device_report_fwfiles),
                                Txt.s(R.string.device_report_txtest),
                                Txt.s(R.string.device_report_problemlog)},
                        (d, which) -> {
                            // The item indexes must match the order of the array above: 0 support
                            // through 11 problem log. Adding or moving an entry means renumbering
                            // these checks.
                            if (which == 11) {
                                problemLogSheet();
                                return;
                            }
                            if (which == 10) {
                                TxTestScreen.open(ctx, svc, this::shareReport);
                                return;
                            }
                            if (which == 9) {
                                firmwareFilesIntro();
                                return;
                            }
                            if (which == 7) {
                                dmrAudioCheckIntro();
                                return;
                            }
                            if (which == 8) {
                                secondRadioIntro();
                                return;
                            }
                            // Index 6 is the only one not tested by number; it falls through to
                            // the final else and shows the explanation dialog.
                            if (which == 0) supportMenu();
                            else if (which == 1) generateReport();
                            else if (which == 2) shareReport();
                            else if (which == 3) captureKeys();
                            else if (which == 4) probe();
                            else if (which == 5) DeviceReport.openIssue(ctx);
                            else new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_report))
                                    .setMessage(Txt.s(R.string.device_report_what_msg))
                                    .setPositiveButton(Txt.s(R.string.common_ok), null).show();
                        })
                .show();
    }

    /**
     * The problem-log sheet. Start begins recording a log file; while one is recording the
     * same button stops it and shares the file. The recording state and its start time are
     * shown on the sheet beside the button.
     */
    private void problemLogSheet() {
        Context ctx = getContext();
        if (svc == null) return;
        float d = Theme.dp(ctx);
        LinearLayout body = Neo.sheetBody(ctx, Txt.s(R.string.device_problemlog_title), "diag");
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.device_problemlog_intro)));
        // The recording state is read once to build the sheet's text and button; the click handler
        // reads it again, so it acts on the state at tap time.
        boolean on = ProblemLog.recording();
        if (on) body.addView(Neo.sheetHint(ctx, Txt.s(R.string.device_problemlog_recording,
                DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(ProblemLog.startedAt())))));
        TextView go = Neo.button(ctx, Txt.s(on ? R.string.device_problemlog_stop
                : R.string.device_problemlog_start), on ? "send" : "diag",
                on ? 0xFF19D3FF : 0xFFFFB020);
        go.setTextSize(14);
        LayoutParams gp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (46 * d));
        gp.topMargin = (int) (8 * d);
        body.addView(go, gp);
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.device_problemlog_hint,
                Projects.issues("https://git.example/radio-group/radio"))));
        Dialog sheet = Neo.showSheet(ctx, body);
        go.setOnClickListener(v -> {
            // The sheet is closed before starting or stopping so the next toast or share chooser
            // is not hidden behind it.
            if (sheet != null) sheet.dismiss();
            // String.valueOf turns a missing exception message into the text "null" instead of
            // failing on a null toast text.
            if (!ProblemLog.recording()) {
                try {
                    ProblemLog.start(ctx, problemLogHeader());
                    svc.log("problem log started");
                } catch (Exception e) {
                    Toast.makeText(ctx, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
                }
            } else {
                // A null result means there is no file to share, and the user gets the empty-log
                // notice instead.
                File log = ProblemLog.stop(ctx);
                if (log == null) {
                    Toast.makeText(ctx, Txt.s(R.string.device_problemlog_empty), Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // The authority is the package name plus ".files", and it must match the
                    // FileProvider authority declared for the app or getUriForFile throws. The
                    // read grant flag lets the chosen receiving app open the attached file.
                    Uri u = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".files", log);
                    ctx.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                                    .setType("text/plain").putExtra(Intent.EXTRA_STREAM, u)
                                    .putExtra(Intent.EXTRA_SUBJECT, "SignalDeck problem log")
                                    .putExtra(Intent.EXTRA_TEXT,
                                            "SignalDeck problem log (attached). What I did and what went wrong: ")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                            Txt.s(R.string.device_problemlog_share_title)));
                } catch (Exception e) {
                    Toast.makeText(ctx, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /*
     * Builds the "This device" panel's dialogs and sheets on top of a RadioService held in svc: a
     * problem-log header describing the radio's live state, a support menu whose steps unlock from
     * timestamps stored in the "radio" preferences, an exit sheet, the profile-rules dialog with its
     * advisory drill-down and override path, and a sheet that learns a custom PTT key. Most handlers
     * change preferences or ProfileRegistry state and then call refresh() or refreshCustomPtt() so the
     * panel shows the new state. Background work runs on plain threads and returns to the UI thread
     * through View.post.
     */

    /** Header identifying the app, profile, module and the radio's live context. */
    private String problemLogHeader() {
        // A null channel skips the channel and MON details, so the header then ends after the
        // start time.
        ChannelStore.Channel c = svc.current();
        // The time is formatted with Locale.US so the log keeps ASCII digits whatever the device
        // locale is.
        StringBuilder h = new StringBuilder()
                .append("SignalDeck problem log\n")
                .append("app 1.0.0-beta.39 (139), Android ").append(Build.VERSION.RELEASE)
                .append(", profile ").append(svc.profile().id)
                .append(", module ").append(svc.moduleVersion()).append('\n')
                .append("started ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        .format(new Date()));
        // The slot is stored zero-based and printed one-based, so inSlot 0 prints "slot 1";
        // differing receive and transmit frequencies mark a repeater, and equal ones mark simplex.
        if (c != null) h.append(", channel type ")
                .append(c.isDigital()
                        ? "DMR cc " + c.cc + " slot " + (c.inSlot + 1)
                        + (c.rxFreq != c.txFreq ? " repeater" : " simplex")
                        : c.isM17() ? "M17" : "FM")
                .append(", MON ").append(svc.monitorOn() ? "on" : "off");
        return h.toString();
    }

    /** Support steps. Steps 2 and 2b unlock after step 1; sending unlocks once any step is done. */
    public void supportMenu() {
        // The preference values are read once when the menu is built, and the click handler uses
        // those captured booleans, so the markers and locks only update when the menu is opened
        // again.
        Context ctx = getContext();
        if (svc == null) return;
        SharedPreferences prefs = ctx.getSharedPreferences("radio", 0);
        // Each step is counted as done once its stored value is above zero, so a missing key reads
        // as 0 and as not done.
        boolean checked = prefs.getLong("supportChecks", 0L) > 0L;
        boolean listened = prefs.getLong("supportListen", 0L) > 0L;
        // Each row's prefix shows its state: done, locked until step 1, or nothing. The send row
        // stays locked only while all three stored values are zero; for example, supportSecond set
        // with the others at zero shows step 2 as done and unlocks sending while step 2b still
        // shows as locked.
        String[] items = {
                (checked ? "\u2713 " : "") + Txt.s(R.string.device_support_step1),
                (prefs.getLong("supportSecond", 0L) > 0L ? "\u2713 " : checked ? "" : "\ud83d\udd12 ")
                        + Txt.s(R.string.device_support_step2),
                (listened ? "\u2713 " : checked ? "" : "\ud83d\udd12 ")
                        + Txt.s(R.string.device_support_step2b),
                (!checked && !listened && prefs.getLong("supportSecond", 0L) <= 0L ? "\ud83d\udd12 " : "")
                        + Txt.s(R.string.device_support_step3),
                Txt.s(R.string.device_support_what)};
        new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_support_title, svc.profile().name))
                .setItems(items, (d, which) -> {
                    // The row index follows the items array order, so reordering items means
                    // renumbering these branches too.
                    if (which == 0) {
                        offerChecks(false);
                    } else if (which == 1) {
                        if (checked) secondRadioIntro();
                        else locked(Txt.s(R.string.device_support_locked));
                    } else if (which == 2) {
                        if (checked) listenCheckIntro();
                        else locked(Txt.s(R.string.device_support_locked));
                    } else if (which == 3) {
                        if (!checked && !listened && prefs.getLong("supportSecond", 0L) <= 0L)
                            locked(Txt.s(R.string.device_support_locked_send));
                        else shareReport();
                    } else {
                        new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_support))
                                .setMessage(Txt.s(R.string.device_support_what_msg))
                                .setPositiveButton(Txt.s(R.string.common_ok), null).show();
                    }
                })
                .setNegativeButton(Txt.s(R.string.common_close), null).show();
    }

    /** Exit the app, either plainly or handing the radio back. */
    private void exitSheet() {
        Context ctx = getContext();
        LinearLayout body = Neo.sheetBody(ctx, Txt.s(R.string.device_exit), "radio");
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.device_exit_hint)));

        // The one-element array lets the button listeners reach the dialog, which is only created
        // after the buttons are built.
        final AlertDialog[] d = new AlertDialog[1];
        // exitApp(false) is the plain exit and exitApp(true) is the hand-back exit. Both run only
        // when the context is MainActivity; otherwise the sheet just closes.
        TextView off = Neo.button(ctx, Txt.s(R.string.device_exit_off), "power", -43928);
        off.setOnClickListener(v -> { d[0].dismiss(); if (ctx instanceof MainActivity) ((MainActivity) ctx).exitApp(false); });
        body.addView(off, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (52 * Theme.dp(ctx))));
        // The hint text depends on the profile's noBootBroadcast flag, and on ownAtBoot for the
        // hand-back button below; with no service both fall back to the default hints.
        body.addView(Neo.sheetHint(ctx, Txt.s(svc != null && svc.profile().noBootBroadcast
                ? R.string.device_exit_off_hint_noboot : R.string.device_exit_off_hint)));

        TextView back = Neo.button(ctx, Txt.s(R.string.device_exit_handback), "handback", -20448);
        back.setOnClickListener(v -> { d[0].dismiss(); if (ctx instanceof MainActivity) ((MainActivity) ctx).exitApp(true); });
        LayoutParams backLp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (52 * Theme.dp(ctx)));
        backLp.topMargin = (int) (10 * Theme.dp(ctx));
        body.addView(back, backLp);
        body.addView(Neo.sheetHint(ctx, Txt.s(svc != null && svc.ownAtBoot()
                ? R.string.device_exit_handback_hint_boot : R.string.device_exit_handback_hint)));
        d[0] = Neo.showSheet(ctx, body);
    }

    /** Which rules are in force and how to refresh them. */
    private void profileDialog() {
        Context ctx = getContext();
        // The selection is taken once here, and the advisory list and detail dialogs work on this
        // snapshot rather than on a fresh one.
        ProfileRegistry.Selection s = ProfileRegistry.selection();
        StringBuilder msg = new StringBuilder()
                .append(ProfileRegistry.describe(s)).append('.');
        // A last-check value of 0 means the rules were never checked; any other value is shown as
        // a date and time in the device's own formats.
        long n = ProfileRegistry.lastCheck();
        msg.append(Txt.s(R.string.device_profsheet_last_checked,
                n == 0 ? Txt.s(R.string.device_profsheet_never)
                                : android.text.format.DateFormat.getDateFormat(ctx).format(new Date(n))
                + " " + android.text.format.DateFormat.getTimeFormat(ctx).format(new Date(n))));
        if (ProfileRegistry.useBuiltIn()) msg.append(Txt.s(R.string.device_profsheet_builtin));
        // Overridden advisories get the "kept" line, and an expiry is appended only when the
        // expires field is not empty.
        for (ProfileRegistry.Advisory a : s.advisories) {
            msg.append(Txt.s(a.overridden ? R.string.device_advisory_line_kept : R.string.device_advisory_line,
                            a.title, a.restrictionText(), a.why))
                    .append(a.expires.isEmpty() ? "" : Txt.s(R.string.device_advisory_until, a.expires));
        }
        msg.append(Txt.s(R.string.device_profsheet_note));

        AlertDialog.Builder b = new AlertDialog.Builder(ctx)
                .setTitle(Txt.s(R.string.device_profsheet_title)).setMessage(msg)
                .setPositiveButton(Txt.s(R.string.device_profsheet_check), (d, w) ->
                        new Thread(() -> {
                            String result = ProfileRegistry.fetch();
                            post(() -> { Toast.makeText(ctx, result, Toast.LENGTH_LONG).show(); refresh(); });
                        }).start())
                .setNegativeButton(ProfileRegistry.useBuiltIn() ? Txt.s(R.string.device_profsheet_allow) : Txt.s(R.string.device_profsheet_use_builtin),
                        (d, w) -> { ProfileRegistry.setUseBuiltIn(!ProfileRegistry.useBuiltIn()); refresh(); });
        // The list button is only offered when there is at least one advisory to open.
        if (!s.advisories.isEmpty())
            b.setNeutralButton(Txt.s(R.string.device_advisory_list), (d, w) -> advisoryList(s));
        b.show();
    }

    private void advisoryList(ProfileRegistry.Selection s) {
        Context ctx = getContext();
        // Rows are built in list order, so the tapped index w maps straight back to the same
        // advisory.
        String[] items = new String[s.advisories.size()];
        for (int i = 0; i < items.length; i++) {
            ProfileRegistry.Advisory a = s.advisories.get(i);
            items[i] = Txt.s(a.overridden
                ? R.string.device_advisory_row_overridden
                : R.string.device_advisory_row_active, a.title);
        }
        new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_advisory_list_title))
            .setItems(items, (d, w) -> advisory(s.advisories.get(w)))
                .setNegativeButton(Txt.s(R.string.common_close), null).show();
    }

    /**
     * An overridden advisory only offers re-applying it. An active one can be kept, which does
     * nothing, or overridden, which calls setOverride only after the second confirmation;
     * cancelling at either step changes nothing.
     */
    private void advisory(ProfileRegistry.Advisory a) {
        Context ctx = getContext();
        String body = a.expires.isEmpty()
            ? Txt.s(R.string.device_advisory_body, a.restrictionText(), a.why, a.issued)
            : Txt.s(R.string.device_advisory_body_lapses, a.restrictionText(), a.why, a.issued, a.expires);

        if (a.overridden) {
            new AlertDialog.Builder(ctx).setTitle(a.title)
                    .setMessage(Txt.s(R.string.device_advisory_body_kept, body))
                    .setPositiveButton(Txt.s(R.string.device_advisory_reapply), (d, w) -> {
                        ProfileRegistry.setOverride(a.id, false); refresh(); })
                    .setNegativeButton(Txt.s(R.string.common_close), null).show();
            return;
        }
        new AlertDialog.Builder(ctx).setTitle(a.title).setMessage(body)
                .setPositiveButton(Txt.s(R.string.device_advisory_keep), null)
                .setNegativeButton(Txt.s(R.string.device_advisory_override), (d, w) ->
                    // Overriding takes two confirmations.
                    new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_advisory_confirm1))
                            .setMessage(Txt.s(R.string.device_advisory_confirm1_msg,
                                    a.restrictionText().toLowerCase(Locale.ROOT), a.why))
                            .setPositiveButton(Txt.s(R.string.common_continue), (d2, w2) ->
                                    new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_advisory_confirm2))
                                            .setMessage(Txt.s(R.string.device_advisory_confirm2_msg))
                                            .setPositiveButton(Txt.s(R.string.device_advisory_confirm2_ok), (d3, w3) -> {
                                                ProfileRegistry.setOverride(a.id, true); refresh();
                                                Toast.makeText(ctx, Txt.s(R.string.device_advisory_overridden),
                                                        Toast.LENGTH_LONG).show();
                                            }).setNegativeButton(Txt.s(R.string.common_cancel), null).show())
                            .setNegativeButton(Txt.s(R.string.common_cancel), null).show())
                .show();
    }

    private void locked(String why) {
        Toast.makeText(getContext(), why, Toast.LENGTH_LONG).show();
    }

    /**
     * Does nothing until the custom PTT switch has been created. The subtitle shows the learned
     * key's label when a key is saved, and the default hint otherwise.
     */
    private void refreshCustomPtt() {
        if (customPttSw == null) return;
        Context c = getContext();
        CustomPttKey.Key k = CustomPttKey.saved(c);
        customPttSw.setChecked(CustomPttKey.enabled(c));
        customPttSub.setText(k == null
                ? Txt.s(R.string.device_set_custom_ptt_sub)
                : Txt.s(R.string.device_learn_learned,
                CustomPttKey.label(c, k)));
    }

    /** Sheet that learns a custom PTT key and shows what was found about it. */
    private void learnKeySheet() {
        Context ctx = getContext();
        float dp = Theme.dp(ctx);
        if (svc == null) return;
        // The key saved before learning starts decides the "now using" hint line and whether
        // Forget is shown at first.
        CustomPttKey.Key current = CustomPttKey.saved(ctx);

        LinearLayout body = Neo.sheetBody(ctx, Txt.s(R.string.device_learn_title), "ptt");
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.device_learn_hint)
                + Txt.s(R.string.device_learn_hint_keyboard)
                + (current == null ? "" : Txt.s(R.string.device_learn_now,
                CustomPttKey.label(ctx, current)))));

        TextView result = Neo.label(ctx, "", -13461, 16F, true);
        result.setPadding(0, (int) (8 * dp), 0, (int) (4 * dp));
        result.setVisibility(View.GONE);
        body.addView(result);

        LinearLayout findings = new LinearLayout(ctx);
        findings.setOrientation(VERTICAL);
        body.addView(findings);

        TextView start = Neo.button(ctx, Txt.s(R.string.common_start), "ptt", -20448);
        TextView use = Neo.button(ctx, Txt.s(R.string.device_learn_use), "check", -13899142);
        TextView forget = Neo.button(ctx, Txt.s(R.string.device_learn_forget), "close", -43928);
        LayoutParams lp = new LayoutParams(-1, -2);
        lp.setMargins(0, (int) (10 * dp), 0, 0);
        body.addView(start, lp);
        body.addView(use, new LayoutParams(lp));
        body.addView(forget, new LayoutParams(lp));
        use.setVisibility(View.GONE);
        forget.setVisibility(current == null ? View.GONE : View.VISIBLE);

        // The listeners below only attach when the sheet dialog exists.
        Dialog d = Neo.showSheet(ctx, body);
        // Key events reaching the sheet are handed to the learner while it listens.
        if (d != null)
            d.setOnKeyListener((dlg, keyCode, event) -> {
                // Key events are only consumed while a learner consumer is registered; otherwise
                // false lets the dialog handle them as usual, for example Back closing it.
                Consumer<KeyEvent> f = CustomPttKey.activityKey;
                if (f == null) return false;
                f.accept(event);
                return true;
            });

        // Mouse events are handed to the learner too; its button events are consumed.
        if (d != null && d.getWindow() != null) {
            // The original callback is wrapped in a dynamic proxy, so every Window.Callback method
            // still reaches it unless it is intercepted below.
            final Window.Callback original = d.getWindow().getCallback();
            d.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(), new Class[]{Window.Callback.class},
                    (proxy, method, args) -> {
                        // Only touch and generic-motion dispatches carrying a single mouse-sourced
                        // MotionEvent are intercepted, and only while a motion learner is
                        // registered.
                        if (args != null && args.length == 1 && args[0] instanceof MotionEvent
                                && ("dispatchTouchEvent".equals(method.getName())
                                || "dispatchGenericMotionEvent".equals(method.getName()))) {
                            Consumer<MotionEvent> f = CustomPttKey.activityMotion;
                            MotionEvent ev = (MotionEvent) args[0];
                            if (f != null && ev.isFromSource(InputDevice.SOURCE_MOUSE)) {
                                f.accept(ev);
                                int action = ev.getActionMasked();
                                // Button presses and releases, events with any button held, and
                                // lifts are forwarded and then swallowed so they don't also act on
                                // the sheet. Other mouse events, such as hover, are forwarded and
                                // still reach the sheet.
                                if (action == MotionEvent.ACTION_BUTTON_PRESS
                                        || action == MotionEvent.ACTION_BUTTON_RELEASE
                                        || ev.getButtonState() != 0
                                        || action == MotionEvent.ACTION_UP) {
                                    return true;
                                }
                            }
                        }
                        try {
                            return method.invoke(original, args);
                        } catch (InvocationTargetException error) {
                            // The reflective wrapper is removed so the original callback's
                            // exception propagates as if it were called directly.
                            throw error.getCause();
                        }
                    }));
        }

        // Holds the latest learning result between the worker thread and the Use button. It is
        // only written inside post, so it is read and written on the UI thread.
        final CustomPttKey.Learned[] pending = { null };

        forget.setOnClickListener(v -> {
            // Forgetting removes the stored key fields and switches the custom key off, then tells
            // the service so it stops acting on the old key.
            ctx.getSharedPreferences("radio", 0).edit()
                    .remove("pttKeyCode").remove("pttKeyDevice")
                    .remove("pttKeyAndroid").remove("pttKeyMode")
                    .putBoolean("pttKeyOn", false).apply();
            if (svc != null) svc.customPttChanged();
            refreshCustomPtt();
            d.dismiss();
        });

        use.setOnClickListener(v -> {
            CustomPttKey.Learned l = pending[0];
            // Use is only visible after a result without blocking findings, but it still ignores
            // an empty result or one without a key.
            if (l == null || l.key == null) return;
            CustomPttKey.save(ctx, l.key, l.app);
            if (svc != null) svc.customPttChanged();
            refresh();
            d.dismiss();
            // Unverified profiles get the "saved but untested" wording.
            Toast.makeText(ctx, Txt.s(svc != null && !svc.profile().verified
                    ? R.string.device_learn_saved_untested : R.string.device_learn_saved, l.label()),
                    Toast.LENGTH_LONG).show();
        });

        start.setOnClickListener(v -> {
            // All action buttons are hidden while learning runs, so the learner cannot be started
            // twice or a stale result saved.
            start.setVisibility(View.GONE); use.setVisibility(View.GONE);
            forget.setVisibility(View.GONE);
            findings.removeAllViews(); result.setVisibility(View.VISIBLE);
            result.setTextColor(-13461);
            result.setText(Txt.s(R.string.device_starting));
            // Taking a local copy means the worker thread and its finally block use the same
            // service instance even if svc changes later.
            RadioService service = svc;
            // Learning mode is switched on before the thread starts, and the finally block
            // switches it off even if learning throws.
            service.setPttLearning(true);
            new Thread(() -> {
                CustomPttKey.Learned l;
                try {
                    // With root the profile-aware learner is used; without root the in-app
                    // learner, which relies on the key and mouse forwarding above. Progress
                    // strings from either are posted to the result label.
                    l = RootSetup.haveRoot()
                            ? CustomPttKey.learn(ctx, service.profile(), 10,
                            s -> post(() -> result.setText(s)))
                            : CustomPttKey.learnInApp(ctx, 10,
                            s -> post(() -> result.setText(s)));
                } finally {
                    service.setPttLearning(false);
                }
                post(() -> {
                    // Back on the UI thread the result is stored for Use, and Start becomes "learn
                    // again". Forget reappears only if a key is now saved.
                    pending[0] = l;
                    start.setText(Txt.s(R.string.device_learn_again));
                    start.setVisibility(View.VISIBLE);
                    forget.setVisibility(CustomPttKey.saved(ctx) == null ? View.GONE : View.VISIBLE);
                    // An error result shows only the message and leaves Use hidden.
                    if (l.error != null) {
                        result.setTextColor(-13461);
                        result.setText(l.error);
                        return;
                    }
                    // Blocking findings hide Use. No findings give the clean message and the plain
                    // Use label, and findings without a block give the note and the "use anyway"
                    // label.
                    boolean block = CustomPttKey.blocked(l.findings);
                    result.setTextColor(block ? -43928
                            : (l.findings.isEmpty() ? -8587858 : -13461));
                    result.setText(Txt.s(block ? R.string.device_learn_blocked
                            : (l.findings.isEmpty() ? R.string.device_learn_clean : R.string.device_learn_note), l.label()));
                    // Each finding gets its own row, with a marker and colour that depend on
                    // whether it blocks.
                    for (CustomPttKey.Finding f : l.findings) {
                        TextView tv = Neo.label(ctx,
                                (f.block ? "\u26d4  " : "\u26a0  ") + f.text,
                                f.block ? -19524 : -3153682, 13.5F, false);
                        tv.setPadding(0, (int) (6 * dp), 0, 0);
                        findings.addView(tv);
                    }
                    if (!block) {
                        use.setText(l.findings.isEmpty()
                                ? Txt.s(R.string.device_learn_use) : Txt.s(R.string.device_learn_anyway));
                        use.setVisibility(View.VISIBLE);
                    }
                });
            }, "ptt-learn").start();
        });
    }

    // ===================================== Receiver check ====================

    /** Explains the DMR audio check and starts it on request. */
    private void dmrAudioCheckIntro() {
        Context ctx = getContext();
        if (svc == null) return;
        // When the service is not ready, the intro adds a note that the radio is needed, but Start
        // still stays available.
        new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_audio))
                .setMessage(Txt.s(R.string.device_audio_intro)
                        + (svc.isReady() ? "" : Txt.s(R.string.device_audio_need_radio)))
                .setPositiveButton(Txt.s(R.string.common_start), (d, w) -> runDmrAudioCheck())
                .setNegativeButton(Txt.s(R.string.common_later), null).show();
    }

    /*
     * Builds the device tab's handset tools: a radio audio check, a second-radio test, a two-part "do
     * you hear us" check, full report generation, and rows for interface language, layout size and
     * transmit-button side. Long checks run on worker threads that send progress back through this
     * view's post, so every dialog change happens on the main thread. Prompts that need an answer
     * block the worker on a latch or a sheet until the owner taps. Each check copies the radio service
     * into a local once, does nothing when it is null, and appends its text to the saved device report
     * before offering to share it. The setting rows store a key and recreate the activity so the
     * change applies at once.
     */

    // --- Audio testing -------------------------------------------------------

    /**
     * Runs the DMR audio check, optionally on a test frequency chosen first; private-call
     * targets are masked in the saved report.
     */
    private void runDmrAudioCheck() {
        Context c = getContext();
        RadioService s = svc;
        // Without a service there is nothing to check, so no dialog appears.
        if (s == null) return;
        // Not cancelable, because the worker keeps posting progress lines into this dialog until
        // it dismisses it.
        AlertDialog progress = new AlertDialog.Builder(c)
            .setTitle(Txt.s(R.string.device_audio))
            .setMessage(Txt.s(R.string.device_starting))
            .setCancelable(false)
            .create();
        progress.show();
        // Runs off the main thread because the frequency prompt and the audio check both block;
        // every UI update goes back through post.
        new Thread(() -> {
            // Collects private-call target ids so maskIds can hide them in the saved report; it
            // stays empty for group or analog choices.
            List<Integer> privateTargets = new ArrayList<>();
            // Stays null unless a test frequency is applied; the finally block uses that to decide
            // whether tuning needs restoring.
            TestFrequency.Tuning tuning = null;
            String report;
            try {
                String prefix = "";
                ChannelStore.Channel ch = s.current();
                // The frequency prompt appears only when the radio is ready and a channel is
                // current; otherwise the check runs on whatever is tuned, with no prefix line.
                if (s.isReady() && ch != null) {
                    TestFrequency.Choice choice = testSheet(c, s,
                        TestFrequency.from(ch, ch.isDigital(), false, false, s.localId()),
                        Txt.s(R.string.common_cancel));
                    // A null choice means the owner cancelled: the progress dialog closes and
                    // nothing is written to the report.
                    if (choice == null) {
                        post(progress::dismiss);
                        return;
                    }
                    // Only a digital choice that is not a group call counts as private; for
                    // example dmr true and group false adds the target to the mask list.
                    boolean privateCall = choice.dmr && !choice.group;
                    if (privateCall) privateTargets.add(choice.target);
                    // The Tuning object captures the current state before apply retunes, so close
                    // in the finally block can return the radio to it even when the check throws.
                    tuning = new TestFrequency.Tuning(TestFrequency.of(s));
                    tuning.apply(TestFrequency.copy(ch, choice, false, privateCall, s.localId()));
                    prefix = "test frequency: " + TestFrequency.reportLine(choice, privateCall) + "\n";
                }
                // The check gets 60 as its count argument when the radio is ready, else 1; each
                // progress line replaces the dialog message.
                report = prefix + DmrAudioCheck.run(c, s, s.isReady() ? 60 : 1,
                    line -> post(() -> progress.setMessage(line)));
            } catch (Throwable t) {
                // Any failure, including one while tuning, becomes the report text, so it is still
                // saved and shown.
                report = "failed: " + t + "\n";
            } finally {
                if (tuning != null) tuning.close();
            }
            // Masking comes after the try, so failure text is masked as well; the final copy is
            // what the UI lambda needs.
            final String masked = TestFrequency.maskIds(report, privateTargets);
            DeviceReport.append("Radio audio check", masked);
            post(() -> {
                progress.dismiss();
                // Show only the verdict block when there is one
                int start = masked.indexOf("verdict:\n");
                // With no verdict start is -1, so the search begins at 0; the start >= 0 test
                // below then rejects that case.
                int end = masked.indexOf("\n\n", Math.max(0, start));
                String summary;
                if (start >= 0 && end > start) {
                    // Adds 9 to skip the "verdict:\n" header itself, leaving only the block body,
                    // trimmed.
                    summary = masked.substring(start + 9, end).trim();
                } else {
                    // With no verdict block, the first 600 characters are shown instead; a shorter
                    // report is shown whole.
                    summary = masked.substring(0, Math.min(600, masked.length()));
                }
                new AlertDialog.Builder(c)
                    .setTitle(Txt.s(R.string.device_audio))
                    .setMessage(Txt.s(R.string.device_audio_result, summary))
                    .setPositiveButton(Txt.s(R.string.device_share_report), (d, w) -> shareReport())
                    .setNegativeButton(Txt.s(R.string.common_close), null)
                    .show();
            });
        }, "dmr-audio-check").start();
    }

    /** Asks for a test frequency on the main thread; blocks the calling thread until answered. */
    private static TestFrequency.Choice testSheet(Context c, RadioService s, TestFrequency.Choice start,
            String cancel) throws InterruptedException {
        // Builds a receive-only spec (transmit false) with the current channel and own id; ask
        // gets a main-looper handler so it can show the sheet there while the worker thread that
        // calls this waits.
        TestFrequencySheet.Spec spec = new TestFrequencySheet.Spec();
        spec.start = start;
        spec.transmit = false;
        spec.now = s.current();
        spec.ownId = s.localId();
        spec.cancel = cancel;
        return TestFrequencySheet.ask(c, new Handler(Looper.getMainLooper()), spec);
    }

    /**
     * The second radio's support test. Walks the owner through it step by step against a
     * second handset and reports what worked. Requires the primary radio.
     */
    private void secondRadioIntro() {
        Context c = getContext();
        RadioService s = svc;
        if (s == null) return;
        // Without the primary radio the test is refused with the take-over hint instead of
        // starting.
        if (!s.isReady()) { locked(Txt.s(R.string.device_take_over_first)); return; }
        // The intro names the bands of the detected device; Start leads to runSecondRadioTest.
        new AlertDialog.Builder(c)
            .setTitle(Txt.s(R.string.device_second))
            .setMessage(Txt.s(R.string.device_second_intro,
                                 DeviceProfile.detect().bandsText()))
            .setPositiveButton(Txt.s(R.string.common_start), (d, w) -> runSecondRadioTest())
            .setNegativeButton(Txt.s(R.string.common_later), null)
            .show();
    }

    private void runSecondRadioTest() {
        Context c = getContext();
        RadioService s = svc;
        if (s == null) return;
        AlertDialog progress = new AlertDialog.Builder(c)
            .setTitle(Txt.s(R.string.device_second))
            .setMessage(Txt.s(R.string.device_starting))
            .setCancelable(false)
            .create();
        progress.show();

        // A one-element array so the dialog callbacks can set it from inside lambdas; the worker
        // reads it later to decide whether to stamp the run.
        boolean[] cancelled = { false };
        // SecondRadioTest calls these from the worker thread; each method posts its UI work, and
        // the ones that need an answer wait on a latch.
        SecondRadioTest.Ui ui = new SecondRadioTest.Ui() {
            @Override
            public boolean ask(String title, String message) throws InterruptedException {
                // Prep instructions need an answer; "cancel" marks the run as cancelled.
                CountDownLatch got = new CountDownLatch(1);
                // Stays false when cancel is tapped, so ask returns false while the shared flag
                // records the cancellation.
                boolean[] go = { false };
                post(() -> new AlertDialog.Builder(c)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(Txt.s(R.string.device_second_ready),
                                       (d, w) -> { go[0] = true; got.countDown(); })
                    .setNegativeButton(Txt.s(R.string.device_second_cancel),
                                       (d, w) -> { cancelled[0] = true; got.countDown(); })
                    .show());
                // Blocks the worker until a button releases the latch; the dialog is not
                // cancelable, so one of its two buttons must be tapped.
                got.await();
                return go[0];
            }
            @Override
            public void status(String msg) {
                // Fire and forget: the test keeps running while the message updates.
                post(() -> progress.setMessage(msg));
            }
            // Buttons in a Neo sheet; the call blocks until one is tapped.
            @Override
            public int choose(String title, String messageText, String... options)
                    throws InterruptedException {
                CountDownLatch got = new CountDownLatch(1);
                // Holds -1 until a tap; every button writes its index before releasing the latch.
                int[] result = { -1 };
                post(() -> {
                    LinearLayout sheet = Neo.sheetBody(c, title);
                    sheet.addView(Neo.sheetHint(c, messageText));
                    // Holder so click listeners created before the sheet exists can dismiss it;
                    // showSheet fills it after the loop, before any tap can happen.
                    final AlertDialog[] me = new AlertDialog[1];
                    for (int i = 0; i < options.length; i++) {
                        final int idx = i;
                        // The first option gets its own colour value and all others share a second
                        // one.
                        TextView b = Neo.button(c, options[i], null,
                            i == 0 ? -13899142 : -15084545);
                        b.setOnClickListener(v -> { result[0] = idx; me[0].dismiss(); got.countDown(); });
                        // Full width (-1 is MATCH_PARENT) and 48 dp tall; the first button sits 4
                        // dp below the hint, later ones 8 dp apart.
                        LinearLayout.LayoutParams lp =
                            new LinearLayout.LayoutParams(-1, Theme.dp(c, 48.0F));
                        lp.topMargin = Theme.dp(c, i == 0 ? 4.0F : 8.0F);
                        sheet.addView(b, lp);
                    }
                    me[0] = Neo.showSheet(c, sheet);
                    // Not cancelable, so the back key cannot close the sheet and leave the latch
                    // waiting forever.
                    me[0].setCancelable(false);
                });
                got.await();
                return result[0];
            }
            // Lets the owner pick the test frequency; the sheet offers "skip" instead of "cancel".
            @Override
            public TestFrequency.Choice testFrequency(TestFrequency.Choice start)
                    throws InterruptedException {
                // Same prompt as the audio check, but its cancel button reads "skip".
                return testSheet(c, s, start, Txt.s(R.string.testfreq_skip));
            }
        };

        // The whole test blocks on owner answers, so it runs on its own thread.
        new Thread(() -> {
            String report;
            try {
                report = SecondRadioTest.run(s, ui);
            } catch (Throwable t) {
                report = "failed: " + t + "\n";
            }
            // Keep the evidence, and make sure there is a folder to keep it in.
            if (DeviceReport.newestDir() == null) {
                try { DeviceReport.currentOrNew(c); } catch (Throwable ignored) {}
            }
            DeviceReport.append("Second radio test", report);
            // Stamp the run unless the owner cancelled it.
            if (!cancelled[0]) {
                c.getSharedPreferences("radio", Context.MODE_PRIVATE).edit()
                    .putLong("supportSecond", System.currentTimeMillis()).apply();
            }

            // Boil the report down to the numbered steps and the verdict. The saved file keeps
            // all of it.
            StringBuilder story = new StringBuilder();
            // Each numbered step starts a new line and a verdict joins the current line after a
            // dash; for example "1. tune ok" then "verdict: pass" gives "1. tune ok — pass". The
            // pattern matches only single-digit step numbers.
            for (String raw : report.split("\n")) {
                String ln = raw.trim();
                if (ln.matches("[0-9]\\. .*")) {
                    if (story.length() > 0) story.append("\n");
                    story.append(ln);
                } else if (ln.startsWith("verdict:")) {
                    // substring(8) drops the "verdict:" prefix.
                    story.append(" — ").append(ln.substring(8).trim());
                }
            }
            // If no step or verdict line was found, the whole report is shown.
            final String headline = story.length() > 0 ? story.toString() : report;
            post(() -> {
                progress.dismiss();
                new AlertDialog.Builder(c)
                    .setTitle(Txt.s(R.string.device_second))
                    .setMessage(Txt.s(R.string.device_second_result, headline))
                    .setPositiveButton(Txt.s(R.string.device_share_report),
                                       (d, w) -> shareReport())
                    .setNegativeButton(Txt.s(R.string.common_close), null)
                    .show();
            });
        }, "second-radio-test").start();
    }

    // --- Do you hear us? -----------------------------------------------------

    /**
     * Intro, then action: the check needs the primary radio; without it the intro says so and
     * starting only shows the take-over hint.
     */
    private void listenCheckIntro() {
        Context c = getContext();
        RadioService s = svc;
        if (s == null) return;
        // The need-radio note is appended only when the radio is not ready.
        String extra = s.isReady() ? "" : Txt.s(R.string.device_listen_need_radio);
        new AlertDialog.Builder(c)
            .setTitle(Txt.s(R.string.device_listen))
            .setMessage(Txt.s(R.string.device_listen_intro) + extra)
            .setPositiveButton(Txt.s(R.string.common_start), (d, w) -> {
                // Readiness is checked again at tap time because it may change while the intro is
                // open; this reads the field, not a local copy.
                if (svc.isReady()) runListenCheck();
                else locked(Txt.s(R.string.device_take_over_first));
            })
            .setNegativeButton(Txt.s(R.string.common_later), null)
            .show();
    }

    private void runListenCheck() {
        Context c = getContext();
        RadioService s = svc;
        if (s == null) return;
        // A DMR (digital) channel has no static to hear: skip straight to part 2, labeled so.
        ChannelStore.Channel ch = s.current();
        // Digital channels skip part 1 and go straight to part 2 with a note explaining the skip.
        if (ch != null && ch.isDigital()) {
            listenStation(s, "part 1 (static) skipped: DMR channel, no static to hear\n");
            return;
        }
        AlertDialog progress = new AlertDialog.Builder(c)
            .setTitle(Txt.s(R.string.device_listen_part1))
            .setMessage(Txt.s(R.string.device_starting))
            .setCancelable(false)
            .create();
        progress.show();
        // Remembers the monitor state so the finally block switches monitor off only when this
        // check switched it on.
        boolean monitoringBefore = s.monitorOn();
        new Thread(() -> {
            String report;
            try {
                if (!monitoringBefore) s.setMonitor(true);
                // The count 10 matches the "10 s" written in the report label; the recording goes
                // to listen_static.wav in listenDir.
                report = FirstRunCheck.listenCheck(s, 10,
                    line -> post(() -> progress.setMessage(
                        Txt.s(R.string.device_listen_part1_msg, line))),
                    new File(listenDir(c), "listen_static.wav"), 5_000, false);
            } catch (Throwable t) {
                report = "failed: " + t + "\n";
            } finally {
                if (!monitoringBefore) s.setMonitor(false);
            }
            final String partReport = report;
            post(() -> {
                progress.dismiss();
                // Answers are kept as resource ids so the dialog shows the interface language
                // while the report records the English text of the same id.
                int[] labels = { R.string.device_listen_ans_static,
                                 R.string.device_listen_ans_talking,
                                 R.string.device_listen_ans_none,
                                 R.string.device_listen_ans_unsure };
                String[] options = new String[labels.length];
                for (int i = 0; i < options.length; i++) options[i] = Txt.s(labels[i]);
                new AlertDialog.Builder(c)
                    .setTitle(Txt.s(R.string.device_listen_q1))
                    .setItems(options, (d, which) -> listenStation(s, "part 1 (static, MON on, 10 s):\n"
                        + partReport + "owner's answer: " + Txt.en(labels[which]) + "\n"))
                    .setCancelable(false)
                    .show();
            });
        }, "listen-check-static").start();
    }

    /** Part 2 of the do-you-hear-us check: listening to a station with normal squelch. */
    private void listenStation(RadioService s, String partOne) {
        Context c = getContext();
        new AlertDialog.Builder(c)
            .setTitle(Txt.s(R.string.device_listen_part2))
            .setMessage(Txt.s(R.string.device_listen_part2_msg))
            .setCancelable(false)
            .setPositiveButton(Txt.s(R.string.device_listen_part2_start), (d, w) -> {
                // Created only when the owner taps start, after they have tuned to a station.
                AlertDialog progress = new AlertDialog.Builder(c)
                    .setTitle(Txt.s(R.string.device_listen_part2_progress))
                    .setMessage(Txt.s(R.string.device_starting))
                    .setCancelable(false)
                    .create();
                progress.show();
                new Thread(() -> {
                    String part2;
                    try {
                        // The count 50 matches the "50 s" in the report label; the recording goes
                        // to listen_station.wav.
                        part2 = FirstRunCheck.listenCheck(s, 50,
                            line -> post(() -> progress.setMessage(line)),
                            new File(listenDir(c), "listen_station.wav"), 20_000, true);
                    } catch (Throwable t) {
                        part2 = "failed: " + t + "\n";
                    }
                    // Joins part one's text, whether a static result or the skip note, with the
                    // part 2 result.
                    final String report = partOne + "\npart 2 (station, normal squelch, 50 s):\n" + part2;
                    post(() -> {
                        progress.dismiss();
                        int[] labels = { R.string.device_listen_ans_clear,
                                         R.string.device_listen_ans_distorted,
                                         R.string.device_listen_ans_none,
                                         R.string.device_listen_ans_nobody };
                        String[] options = new String[labels.length];
                        for (int i = 0; i < options.length; i++) options[i] = Txt.s(labels[i]);
                        new AlertDialog.Builder(c)
                            .setTitle(Txt.s(R.string.device_listen_q2))
                            .setItems(options, (d2, which) -> new Thread(() -> {
                                // Move the two recordings (if they hold more than a WAV header)
                                // into the report folder.
                                File outDir = DeviceReport.currentOrNew(c);
                                // If no report folder is available, both recordings stay where
                                // they are and only the text is appended.
                                if (outDir != null) {
                                    File[] keep = {
                                        new File(listenDir(c), "listen_static.wav"),
                                        new File(listenDir(c), "listen_station.wav") };
                                    for (File f : keep) {
                                        // 44 bytes is a plain WAV header, so only files holding
                                        // audio samples are copied into the report folder and then
                                        // deleted.
                                        if (f.length() > 44) {
                                            DeviceReport.copyFile(f, new File(outDir, f.getName()));
                                            f.delete();
                                        }
                                    }
                                }
                                // The report keeps the English answer; the dialog below shows the
                                // localized option.
                                DeviceReport.append("Listen check", report
                                    + "owner's answer: " + Txt.en(labels[which]) + "\n");
                                // Stamp the check as done, whatever the answer.
                                c.getSharedPreferences("radio",
                                    Context.MODE_PRIVATE).edit()
                                    .putLong("supportListen",
                                        System.currentTimeMillis()).apply();
                                // Back on the main thread to show the saved text and offer to send
                                // the report.
                                post(() -> new AlertDialog.Builder(c)
                                    .setTitle(Txt.s(R.string.device_listen_saved))
                                    .setMessage(Txt.s(R.string.device_listen_saved_msg,
                                                         report, options[which]))
                                    .setPositiveButton(Txt.s(R.string.device_listen_send),
                                        (d3, w3) -> shareReport())
                                    .setNegativeButton(Txt.s(R.string.common_later), null)
                                    .show());
                            }).start())
                            .setCancelable(false)
                            .show();
                    });
                }, "listen-check-station").start();
            })
            .show();
    }

    /** Public entry to the checks flow. */
    public void offerChecks(boolean micReady) {
        // Delegates straight to checks, passing the microphone flag unchanged.
        checks(micReady);
    }

    /**
     * Needs no radio service, so unlike the checks it never returns early.
     */
    private void generateReport() {
        Context c = getContext();
        AlertDialog progress = new AlertDialog.Builder(c)
            .setTitle(Txt.s(R.string.device_report))
            .setMessage(Txt.s(R.string.device_starting))
            .setCancelable(false)
            .create();
        progress.show();
        new Thread(() -> {
            try {
                // Each step name shows with a trailing ellipsis; success and failure each dismiss
                // the progress dialog themselves.
                DeviceReport.generate(c, step -> post(() -> progress.setMessage(step + "…")));
                post(() -> {
                    progress.dismiss();
                    new AlertDialog.Builder(c)
                        .setTitle(Txt.s(R.string.device_report_ready))
                        .setMessage(Txt.s(R.string.device_report_ready_msg))
                        .setPositiveButton(Txt.s(R.string.common_ok), null)
                        .show();
                });
            } catch (Throwable t) {
                // A failed report only shows a long toast with the exception message; nothing is
                // appended.
                post(() -> {
                    progress.dismiss();
                    Toast.makeText(c, Txt.s(R.string.device_report_failed, t.getMessage()),
                        Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    /**
     * The interface-language choice; the first entry follows the phone's language.
     */
    private LinearLayout languageRow(Context c) {
        // Index 0 is the empty tag, meaning follow the phone; the other tags follow at indexes 1
        // and up.
        List<String> tags = new ArrayList<>();
        tags.add(""); // system/Android choice
        Collections.addAll(tags, Txt.LANGUAGES);
        String[] names = new String[tags.size()];
        // The phone entry is named from the system's first locale, not from the app's current
        // language.
        Locale deviceLocale = Resources.getSystem().getConfiguration().getLocales().get(0);
        for (int i = 0; i < names.length; i++) {
            names[i] = tags.get(i).isEmpty()
                ? Txt.s(R.string.device_language_phone, Txt.nativeName(deviceLocale.toLanguageTag()))
                : Txt.nativeName(tags.get(i));
        }
        // A current language missing from the list gives indexOf -1, which clamps to 0, the phone
        // entry.
        int selected = Math.max(0, tags.indexOf(Txt.language()));

        LinearLayout row = Neo.switchRow(c, "globe", -15084545,
            Txt.s(R.string.device_language), names[selected], null);
        row.setOnClickListener(v -> new AlertDialog.Builder(c)
            .setTitle(Txt.s(R.string.device_language))
            .setSingleChoiceItems(names, selected, (d, which) -> {
                d.dismiss();
                // Picking the already selected entry changes nothing.
                if (which == selected) return;
                Txt.setLanguage(tags.get(which));
            })
            .setNegativeButton(Txt.s(R.string.common_cancel), null)
            .show());
        return row;
    }

    /**
     * The layout-size choice. Selecting re-creates the activity so the new layout applies
     * immediately.
     */
    private LinearLayout layoutRow(Context c) {
        // Keys are index-aligned with names; the stored preference holds the key.
        String[] keys = { "auto", "regular", "compact" };
        // "auto" is shown with what it currently resolves to
        int h = c.getResources().getConfiguration().screenHeightDp;
        Configuration cfg = c.getResources().getConfiguration();
        String auto = Txt.s(
            IntercomView.compactFor(h, "auto") ? R.string.device_layout_auto_compact
          : IntercomView.largeFor(cfg.smallestScreenWidthDp, cfg.screenWidthDp,
                                  h, "auto") ? R.string.device_layout_auto_large
          : R.string.device_layout_auto_regular, h);
        String[] names = {
            auto,
            Txt.s(R.string.device_layout_regular),
            Txt.s(R.string.device_layout_compact) };
        String current = IntercomView.layoutPref(c);
        int selected = 0;
        // An unknown stored value leaves the selection at 0, auto.
        for (int i = 0; i < keys.length; i++) if (keys[i].equals(current)) selected = i;

        // Effectively final copy so the dialog lambda can use it.
        int chosen = selected;
        LinearLayout row = Neo.switchRow(c, "intercom", -15084545,
            Txt.s(R.string.device_layout), names[selected], null);
        row.setOnClickListener(v -> new AlertDialog.Builder(c)
            .setTitle(Txt.s(R.string.device_layout))
            .setSingleChoiceItems(names, chosen, (d, which) -> {
                d.dismiss();
                // Compares against the stored preference, so choosing the current value neither
                // saves nor recreates.
                if (keys[which].equals(IntercomView.layoutPref(c))) return;
                IntercomView.setLayoutPref(c, keys[which]);
                // re-inflate so the new layout applies now
                if (c instanceof Activity) ((Activity) c).recreate();
            })
            .setNegativeButton(Txt.s(R.string.common_cancel), null)
            .show());
        return row;
    }

    /** On which side the transmit button sits. */
    private LinearLayout pttSideRow(Context c) { return pttSideRow(c, null); }

    /** Same row as {@link #pttSideRow(Context)}, with a callback run after a change. */
    public static LinearLayout pttSideRow(Context c, Runnable onChanged) {
        // Keys are index-aligned with names; the row uses the short labels.
        String[] keys = { "auto", "left", "right" };
        String[] names = {
            Txt.s(R.string.device_ptt_side_auto_short),
            Txt.s(R.string.device_ptt_side_left_short),
            Txt.s(R.string.device_ptt_side_right_short) };
        String current = WindowSize.pttSide(c);
        int selected = 0;
        // An unknown stored value falls back to index 0, auto.
        for (int i = 0; i < keys.length; i++) if (keys[i].equals(current)) selected = i;

        LinearLayout row = Neo.switchRow(c, "intercom", -15084545,
            Txt.s(R.string.device_ptt_side), names[selected], null);
        // The row and the public dialog share one chooser, so the callback runs after a change
        // made from either.
        row.setOnClickListener(v -> choosePttSide(c, onChanged));
        return row;
    }

    /** The dialog behind {@link #pttSideRow(Context, Runnable)}. */
    public static void choosePttSide(Context c, Runnable onChanged) {
        String[] keys = { "auto", "left", "right" };
        // The dialog uses the long labels, in the same key order as the row.
        String[] names = {
            Txt.s(R.string.device_ptt_side_auto),
            Txt.s(R.string.device_ptt_side_left),
            Txt.s(R.string.device_ptt_side_right) };
        String current = WindowSize.pttSide(c);
        int selected = 0;
        for (int i = 0; i < keys.length; i++) if (keys[i].equals(current)) selected = i;
        int chosen = selected;
        new AlertDialog.Builder(c)
            .setTitle(Txt.s(R.string.device_ptt_side))
            .setSingleChoiceItems(names, chosen, (d, which) -> {
                d.dismiss();
                // Choosing the current side saves nothing, skips the callback and does not
                // recreate.
                if (which == chosen) return;
                WindowSize.setPttSide(c, keys[which]);
                // re-inflate so the button moves now
                if (onChanged != null) onChanged.run();
                if (c instanceof Activity) ((Activity) c).recreate();
            })
            .setNegativeButton(Txt.s(R.string.common_cancel), null)
            .show();
    }

    /*
     * Adds a head unit to the app from the Device tab by chaining dialogs and background threads for
     * device checks, PTT key capture, report sharing, radio probing and firmware file scanning. Each
     * flow shows a non-cancelable progress dialog on the UI thread, does its blocking work on a new
     * thread, then uses post() to dismiss the dialog and show the result. Results are written into the
     * newest report through DeviceReport, which the share flow later zips. The view works only between
     * attach() and detach(): methods that need the RadioService copy svc into a local and return early
     * when it is null. Becoming visible resyncs the coverage switch and the profile card, and
     * re-checks the auto-trust warning.
     */

    /** Device checks dialog; offers a trial run when the profile is supported
     * but the service is not ready yet. */
    private void checks(final boolean firstRun) {
        // Check results come from the service's profile, so there is nothing to offer until
        // attach() has run.
        final Context ctx = getContext();
        final RadioService s = svc;
        if (s == null) return;

        final DeviceProfile p = s.profile();
        // True only when the profile is supported and the service is not ready yet. For example, a
        // supported unit whose service is still starting gets the trial text, the trial positive
        // button and the extra checks-only button. An unsupported profile never gets them.
        final boolean verified = p.supported && !s.isReady();

        StringBuilder msg = new StringBuilder();
        // Only the first-run dialog adds the intro, chosen by whether the profile is supported.
        if (firstRun) msg.append(Txt.s(p.supported ? R.string.device_checks_intro_known : R.string.device_checks_intro_unknown));
        msg.append(Txt.s(R.string.device_checks_steps));
        msg.append(Txt.s(p.supported ? R.string.device_checks_probe : R.string.device_checks_probe_no_profile));
        if (verified) msg.append(Txt.s(p.verified ? R.string.device_checks_trial : R.string.device_checks_trial_untested, p.stockApp));
        // The stock-app note needs both a supported profile and a non-empty stock package name.
        if (p.supported && !p.stockApp.isEmpty())
            msg.append(Txt.s(R.string.device_checks_stock_closed, p.stockApp));
        msg.append(Txt.s(R.string.device_checks_end));

        AlertDialog.Builder b = new AlertDialog.Builder(ctx)
                .setTitle(firstRun ? Txt.s(R.string.device_checks_first_title) : Txt.s(R.string.device_checks))
                .setMessage(msg.toString())
                .setPositiveButton(verified ? Txt.s(R.string.device_checks_with_trial) : Txt.s(R.string.device_checks_run),
                        (d, w) -> chooseApp(verified))
                .setNegativeButton(firstRun ? Txt.s(R.string.common_later) : Txt.s(R.string.common_cancel), null);
        // The neutral button runs the same app choice without the trial, so the user can still run
        // the checks alone.
        if (verified) b.setNeutralButton(Txt.s(R.string.device_checks_only), (d, w) -> chooseApp(false));
        b.show();
    }

    /** Which app should the checks use? With root, offers the stock app and the
     * best-ranked launcher apps; without root the checks run straight away. */
    private void chooseApp(final boolean withTrial) {
        final Context ctx = getContext();
        final RadioService s = svc;
        if (s == null) return;
        // A ready service needs no app to be opened, so the checks start at once with a null
        // package.
        if (s.isReady()) { runChecks(withTrial, null); return; }

        final AlertDialog finding = new AlertDialog.Builder(ctx)
                .setTitle(Txt.s(R.string.device_checks))
                .setMessage(Txt.s(R.string.device_checks_finding_app))
                .setCancelable(false).create();
        finding.show();
        final DeviceProfile p = s.profile();
        // Ranking the installed apps and the root check both block, so they run here. The chooser
        // is built on the UI thread after post().
        new Thread(() -> {
            List<RadioAppFinder.App> ranked = RadioAppFinder.rank(ctx);
            boolean root = RootSetup.haveRoot();
            post(() -> {
                finding.dismiss();
                // Without root no app can be picked, so the checks run with a null package.
                if (!root) { runChecks(withTrial, null); return; }
                List<String> pkgs = new ArrayList<>();
                List<String> labels = new ArrayList<>();
                // The stock app goes first, so it becomes the pre-selected item 0.
                if (p.supported && !p.stockApp.isEmpty()) {
                    pkgs.add(p.stockApp);
                    labels.add(Txt.s(R.string.device_checks_app_stock, appLabel(ctx, p.stockApp), p.stockApp, p.name));
                }
                for (RadioAppFinder.App a : ranked) {
                    // The list stops at five packages, counting the stock app. Entries that are
                    // not launcher apps, and packages already listed, are skipped. For example,
                    // with the stock app present, at most four ranked apps follow.
                    if (pkgs.size() >= 5 || !a.launcher || pkgs.contains(a.pkg)) continue;
                    pkgs.add(a.pkg);
                    labels.add(a.label + "\n" + a.pkg + " · " + a.whyText());
                }
                // The leading NUL character keeps this marker from matching a real package name.
                // The positive button tests for it to open the full app list.
                pkgs.add("\0other");
                labels.add(Txt.s(R.string.device_checks_app_other));
                // The null entry means the checks run without opening any app.
                pkgs.add(null);
                labels.add(Txt.s(R.string.device_checks_app_none));
                // A one-element array lets the click lambda change the selection. It starts at 0
                // to match the item checked when the dialog opens.
                final int[] choice = {0};
                new AlertDialog.Builder(ctx)
                        .setTitle(Txt.s(R.string.device_checks_app_title))
                        .setSingleChoiceItems(labels.toArray(new String[0]), 0, (d, w) -> choice[0] = w)
                        .setPositiveButton(Txt.s(R.string.common_continue), (d, w) -> {
                            // Calling equals on the literal also handles the null "none" entry
                            // without an exception. Every other entry, null included, goes to
                            // runChecks as the trial package.
                            if ("\0other".equals(pkgs.get(choice[0]))) chooseAnyApp(withTrial);
                            else runChecks(withTrial, pkgs.get(choice[0]));
                        })
                        .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
            });
        }, "radio-app-finder").start();
    }

    /** "Other…": a list of every launcher app, system apps first, plus one
     * extra confirmation before the checks run. */
    private void chooseAnyApp(final boolean withTrial) {
        final Context ctx = getContext();
        PackageManager pm = ctx.getPackageManager();
        // Every activity that answers MAIN/LAUNCHER is returned, so one package can appear more
        // than once.
        java.util.List<ResolveInfo> res = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        final List<String> pkgs = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        java.util.List<String[]> rows = new ArrayList<>();
        for (ResolveInfo r : res) {
            String pkg = r.activityInfo.packageName;
            // The app's own package is left out. pkgs is used here only to drop the repeats of
            // packages with several launcher activities.
            if (pkg.equals(ctx.getPackageName()) || pkgs.contains(pkg)) continue;
            boolean system = (r.activityInfo.applicationInfo.flags
                    & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0;
            // The sort key puts "0" before system apps and "1" before the others, followed by the
            // lowercased label. So the system app "Radio" gets "0radio" and sorts before the user
            // app "Alpha" with "1alpha".
            rows.add(new String[]{(system ? "0" : "1")
                            + String.valueOf(r.loadLabel(pm)).toLowerCase(Locale.ROOT), pkg,
                    system ? Txt.s(R.string.device_checks_app_system, String.valueOf(r.loadLabel(pm)), pkg)
                           : (r.loadLabel(pm) + "\n" + pkg)});
            pkgs.add(pkg);
        }
        java.util.Collections.sort(rows, (a, b) -> a[0].compareTo(b[0]));
        // pkgs is rebuilt in sorted order so that a clicked index w points to the same row in both
        // pkgs and labels.
        pkgs.clear();
        for (String[] row : rows) { pkgs.add(row[1]); labels.add(row[2]); }
        // Choosing an app opens a second confirmation titled with the first line of its label.
        // Back reopens this whole list, which queries the package manager again.
        new AlertDialog.Builder(ctx)
                .setTitle(Txt.s(R.string.device_checks_any_title))
                .setItems(labels.toArray(new String[0]), (d, w) ->
                        new AlertDialog.Builder(ctx)
                                .setTitle(Txt.s(R.string.device_checks_open_app, labels.get(w).split("\n")[0]))
                                .setMessage(Txt.s(R.string.device_checks_open_app_msg))
                                .setPositiveButton(Txt.s(R.string.common_continue), (d2, w2) -> runChecks(withTrial, pkgs.get(w)))
                                .setNegativeButton(Txt.s(R.string.common_back), (d2, w2) -> chooseAnyApp(withTrial)).show())
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

    /**
     * Returns the installed app's label. Any failure, such as a package that is not installed,
     * falls back to the package name itself.
     */
    private static String appLabel(Context ctx, String pkg) {
        try {
            return String.valueOf(ctx.getPackageManager()
                    .getApplicationLabel(ctx.getPackageManager().getApplicationInfo(pkg, 0)));
        } catch (Throwable t) { return pkg; }
    }

    private void runChecks(boolean withTrial, final String trialPkg) {
        final Context ctx = getContext();
        final RadioService s = svc;
        if (s == null) return;

        final AlertDialog progress = new AlertDialog.Builder(ctx)
                .setTitle(Txt.s(R.string.device_checks_running))
                .setMessage(Txt.s(R.string.device_starting)).setCancelable(false).create();
        progress.show();
        new Thread(() -> {
            try {
                // Each progress message from the check run is posted to the UI thread and shown
                // with an ellipsis.
                File saved = FirstRunCheck.run(ctx, s, withTrial, trialPkg,
                        m -> post(() -> progress.setMessage(m + "…")));
                // Remember when the checks last ran.
                ctx.getSharedPreferences("radio", Context.MODE_PRIVATE)
                        .edit().putLong("supportChecks", System.currentTimeMillis()).apply();
                // Reads the newest report directory. With none, the report is empty and so is the
                // summary.
                File dir = DeviceReport.newestDir();
                String report = dir == null ? "" : DeviceReport.readReport(dir);
                // Takes the text after the last summary header. The offset 17 is the length of
                // "==== Summary ====". Without a header the summary is empty and the done message
                // stands alone.
                int s2 = report.lastIndexOf("==== Summary ====");
                String summary = s2 < 0 ? "" : report.substring(s2 + 17).trim();
                post(() -> {
                    progress.dismiss();
                    // The size is shown in whole kilobytes by integer division, so a 5000-byte
                    // file shows as 4.
                    new AlertDialog.Builder(ctx)
                            .setTitle(Txt.s(R.string.device_checks_done))
                            .setMessage((summary.isEmpty() ? "" : summary + "\n\n") +
                                    Txt.s(R.string.device_checks_done_msg,
                                            String.valueOf(saved.length() / 1024), dir != null ? dir.getName() : ""))
                            .setPositiveButton(Txt.s(R.string.common_send), (d, w) -> shareReport())
                            .setNeutralButton(Txt.s(R.string.device_checks_issue), (d, w) -> DeviceReport.openIssue(ctx))
                            .setNegativeButton(Txt.s(R.string.common_close), null).show();
                });
            } catch (Throwable t) {
                // Any failure, including one from the report reading above, dismisses the progress
                // dialog and shows the exception message in a long toast.
                post(() -> {
                    progress.dismiss();
                    Toast.makeText(ctx, Txt.s(R.string.device_checks_failed, t.getMessage()), Toast.LENGTH_LONG).show();
                });
            }
        }, "first-run-check").start();
    }

    /** One-tap send offer; the APK is asked for separately. */
    private void shareReport() {
        // Both choices go on to askStation. They differ only in whether the APK goes into the zip.
        new AlertDialog.Builder(getContext())
                .setTitle(Txt.s(R.string.device_share_title))
                .setMessage(Txt.s(R.string.device_share_msg))
                .setPositiveButton(Txt.s(R.string.device_share_all), (d, n) -> askStation(true))
                .setNeutralButton(Txt.s(R.string.device_share_no_apk), (d, n) -> askStation(false))
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

    /**
     * Returns the "listen" folder under the cache directory. mkdirs does nothing when it already
     * exists.
     */
    private static java.io.File listenDir(Context ctx) {
        java.io.File d = new java.io.File(ctx.getCacheDir(), "listen");
        d.mkdirs();
        return d;
    }

    /** Asks whether the station recording goes along, if the newest report has one. */
    private void askStation(final boolean withApk) {
        File dir = DeviceReport.newestDir();
        // The station question is asked only when the newest report holds listen_station.wav.
        // Otherwise the zip is built at once without it.
        if (dir == null || !new File(dir, "listen_station.wav").exists()) {
            shareZip(withApk, false);
            return;
        }
        // The default index 0 is "no", so the recording is left out unless the user picks it.
        final boolean[] station = {false};
        new AlertDialog.Builder(getContext())
                .setTitle(Txt.s(R.string.device_share_station_q))
                .setSingleChoiceItems(new String[]{
                        Txt.s(R.string.device_share_station_no),
                        Txt.s(R.string.device_share_station_yes)}, 0, (d, w) -> station[0] = w == 1)
                .setPositiveButton(Txt.s(R.string.common_share), (d, n) -> shareZip(withApk, station[0]))
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

    /** Captures PTT key events into the newest report. */
    private void captureKeys() {
        final Context ctx = getContext();
        final AlertDialog d = new AlertDialog.Builder(ctx)
                .setTitle(Txt.s(R.string.device_capture_title))
                .setMessage(Txt.s(R.string.device_capture_msg))
                .setCancelable(false).create();
        d.show();
        new Thread(() -> {
            // Key capture blocks, so it runs off the UI thread. A null result selects the toast
            // saying there was no report to save into.
            File saved = DeviceReport.append("PTT key capture", DeviceReport.captureKeys(ctx, 10));
            post(() -> {
                d.dismiss();
                Toast.makeText(ctx, saved != null ? Txt.s(R.string.device_capture_saved)
                        : Txt.s(R.string.device_capture_no_report), Toast.LENGTH_LONG).show();
            });
        }).start();
    }

    /** Confirmation, then the firmware file scan. */
    private void firmwareFilesIntro() {
        final Context ctx = getContext();
        new AlertDialog.Builder(ctx)
                .setTitle(Txt.s(R.string.device_fwfiles))
                .setMessage(Txt.s(R.string.device_fwfiles_intro))
                .setPositiveButton(Txt.s(R.string.device_fwfiles_look), (d, n) -> firmwareFilesScan())
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

    private void firmwareFilesScan() {
        final Context ctx = getContext();
        final AlertDialog progress = new AlertDialog.Builder(ctx)
                .setTitle(Txt.s(R.string.device_fwfiles)).setMessage(Txt.s(R.string.device_starting))
                .setCancelable(false).create();
        progress.show();
        new Thread(() -> {
            // Falls back to the running service when this view is not attached. With neither, the
            // stock package is empty.
            RadioService s = svc != null ? svc : RadioService.running;
            String stock = s != null ? s.profile().stockApp : "";
            List<String> apks = FirmwareFinder.stockApks(ctx, stock);
            List<FirmwareFinder.Found> found = FirmwareFinder.scan(ctx, apks,
                    m -> post(() -> progress.setMessage(m + "…")));
            // When no stock APK was found, an entry recording that is added, so the report still
            // notes the absence.
            if (apks.isEmpty()) found.add(FirmwareFinder.noStockApk(stock));
            File report = DeviceReport.append("Radio firmware files found (root)",
                    FirmwareFinder.describe(found));
            post(() -> {
                progress.dismiss();
                List<FirmwareFinder.Found> pick = new ArrayList<>();
                // An entry is offered only if its size is above zero and its sha256 is non-empty
                // and does not start with "(".
                for (FirmwareFinder.Found f : found)
                    if (f.size > 0 && !f.sha256.isEmpty() && !f.sha256.startsWith("("))
                        pick.add(f);
                if (pick.isEmpty()) {
                    new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_fwfiles))
                            .setMessage(Txt.s(report != null ? R.string.device_fwfiles_none_in_report : R.string.device_fwfiles_none))
                            .setPositiveButton(Txt.s(R.string.common_ok), null).show();
                    // cleanUp runs on every way out: nothing found, nothing ticked, after the copy
                    // or its failure, and on decline. The chooser is not cancelable, so one of its
                    // buttons always runs.
                    FirmwareFinder.cleanUp(ctx);
                    return;
                }
                // No pre-selection: nothing is copied unless ticked.
                String[] items = new String[pick.size()];
                boolean[] checked = new boolean[pick.size()];
                for (int i = 0; i < pick.size(); i++) {
                    FirmwareFinder.Found f = pick.get(i);
                    // Each item shows the name, then the size in kB, any versions and the known
                    // note, then the source on its own line.
                    items[i] = f.name() + "\n" + (f.size / 1024) + " kB"
                            + (f.versions.isEmpty() ? "" : " · " + f.versions)
                            + (f.known.isEmpty() ? "" : Txt.s(R.string.device_fwfiles_known, f.known))
                            + "\n" + f.source;
                }
                new AlertDialog.Builder(ctx)
                        .setTitle(Txt.p(R.plurals.device_fwfiles_found, pick.size(), Integer.valueOf(pick.size())))
                        .setMultiChoiceItems(items, checked, (d, w, on) -> checked[w] = on)
                        .setPositiveButton(Txt.s(R.string.device_fwfiles_copy), (d, w) -> {
                            List<FirmwareFinder.Found> chosen = new ArrayList<>();
                            for (int i = 0; i < checked.length; i++) if (checked[i]) chosen.add(pick.get(i));
                            if (chosen.isEmpty()) { FirmwareFinder.cleanUp(ctx); return; }
                            // The copy runs on its own thread. Success and failure both end in a
                            // single message posted back to the UI.
                            new Thread(() -> {
                                String msg;
                                try {
                                    File out = FirmwareFinder.copy(chosen);
                                    msg = Txt.p(R.plurals.device_fwfiles_copied, chosen.size(), chosen.size(), out.getName());
                                    // The report entry uses Txt.enP while the dialog message uses
                                    // Txt.p, with the same plural and arguments.
                                    DeviceReport.append("Radio firmware files copied",
                                            Txt.enP(R.plurals.device_fwfiles_copied, chosen.size(), chosen.size(), out.getName()) + "\n");
                                } catch (Throwable t) { msg = Txt.s(R.string.device_fwfiles_copy_failed, t.getMessage()); }
                                FirmwareFinder.cleanUp(ctx);
                                String result = msg;
                                post(() -> new AlertDialog.Builder(ctx)
                                        .setTitle(Txt.s(R.string.device_fwfiles)).setMessage(result)
                                        .setPositiveButton(Txt.s(R.string.common_ok), null).show());
                            }).start();
                        })
                        .setNegativeButton(Txt.s(R.string.device_fwfiles_copy_none), (d, w) -> FirmwareFinder.cleanUp(ctx))
                        .setCancelable(false).show();
            });
        }).start();
    }

    /** Asks before probing; the pulse probe is offered only for supported profiles. */
    private void probe() {
        AlertDialog.Builder b = new AlertDialog.Builder(getContext())
                .setTitle(Txt.s(R.string.device_probe))
                .setMessage(Txt.s(R.string.device_probe_msg))
                .setPositiveButton(Txt.s(R.string.device_probe_run), (d, n) -> runProbe(false));
        RadioService s = svc;
        // A null label leaves the neutral button off the dialog, so the pulse probe
        // (invasive=true) is offered only when a service is attached and its profile is supported.
        b.setNeutralButton(s != null && s.profile().supported ? Txt.s(R.string.device_probe_pulse) : null,
                (d, n) -> runProbe(true));
        b.setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

    private void shareZip(final boolean withApk, final boolean withStation) {
        final Context ctx = getContext();
        new Thread(() -> {
            try {
                // The zip is built off the UI thread. Sharing is posted back, and any failure
                // shows the nothing-to-share toast.
                final java.io.File zip = DeviceReport.zipNewest(ctx, withApk, withStation);
                post(() -> DeviceReport.share(ctx, zip));
            } catch (Throwable t) {
                post(() -> Toast.makeText(ctx, Txt.s(R.string.device_share_none), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private void runProbe(boolean invasive) {
        final Context ctx = getContext();
        final AlertDialog progress = new AlertDialog.Builder(ctx)
                .setTitle(Txt.s(R.string.device_probe)).setMessage(Txt.s(R.string.device_starting))
                .setCancelable(false).create();
        progress.show();
        new Thread(() -> {
            // Progress lines from the probe are posted to the dialog. The full text is then
            // appended to the newest report.
            String text = RadioProbe.run(ctx, m -> post(() -> progress.setMessage(m + "…")), invasive);
            File saved = DeviceReport.append("Radio probe", text);
            post(() -> {
                progress.dismiss();
                AlertDialog.Builder b = new AlertDialog.Builder(ctx)
                        .setTitle(Txt.s(R.string.device_probe));
                // Long output is cut to its first 3000 characters plus an ellipsis, so 4500
                // characters show as 3000. When the append returned null, the same cut text is
                // wrapped in the not-saved message.
                b.setMessage(saved != null ? (text.length() > 3000 ? text.substring(0, 3000) + "…" : text)
                                : Txt.s(R.string.device_probe_not_saved, text.length() > 3000 ? text.substring(0, 3000) + "…" : text))
                        .setPositiveButton(Txt.s(R.string.common_ok), null).show();
            });
        }).start();
    }

    public void setHost(Host host) { this.host = host; }

    /**
     * Registers for service events and refreshes the card at once, so the view shows the new
     * service's state.
     */
    public void attach(RadioService s) {
        svc = s;
        s.addListener(this);
        refresh();
    }

    /**
     * Clearing svc makes the checks and app-choice flows return early until the next attach().
     */
    public void detach() {
        if (svc != null) svc.removeListener(this);
        svc = null;
    }

    @Override protected void onVisibilityChanged(android.view.View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // On becoming visible, the coverage switch is reset from the service's coverage state,
        // since it may have changed while the tab was hidden.
        if (visibility == android.view.View.VISIBLE) {
            RadioService s = svc;
            if (s != null && covSw != null) covSw.setChecked(s.coverage().enabled());
        }
        // The null checks keep refresh and the auto-trust check from running before those views
        // exist.
        if (visibility == android.view.View.VISIBLE && svc != null && profileText != null) refresh();
        if (visibility == android.view.View.VISIBLE && autoWarn != null) checkAutoTrust();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // isShown() is true only when this view and all its ancestors are visible. So returning to
        // the window re-checks auto-trust only if this tab is showing.
        if (visibility == android.view.View.VISIBLE && autoWarn != null && isShown()) checkAutoTrust();
    }

    /** Shows the auto-trust warning when the grant is off or locked; the check
     * runs off the UI thread. */
    private void checkAutoTrust() {
        // Nothing is checked unless the detected profile is verified, so the warning keeps its
        // current visibility.
        if (!com.zalbemex.DeviceProfile.detect().verified) return;
        // The background thread is given the application context rather than the view's context.
        final android.content.Context app = getContext().getApplicationContext();
        new Thread(() -> {
            final com.zalbemex.radio.car.AutoTrust.State st =
                    com.zalbemex.radio.car.AutoTrust.check(app);
            post(() -> {
                // The warning and its divider show for OFF or LOCKED and are hidden for any other
                // state.
                boolean show = st == com.zalbemex.radio.car.AutoTrust.State.OFF
                        || st == com.zalbemex.radio.car.AutoTrust.State.LOCKED;
                if (autoWarn != null) {
                    autoWarn.setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
                    autoWarnDiv.setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
                }
                // Only the OK state clears the stored notice.
                if (st == com.zalbemex.radio.car.AutoTrust.State.OK)
                    com.zalbemex.radio.car.AutoTrust.clearNotice(app);
            });
        }, "autotrust").start();
    }

    /*
     * Renders the device tab as a vertical layout that listens to RadioService and repaints itself
     * from the service held in svc. refresh() is the central repaint: it always updates the region
     * row, then returns early until a service is attached, and otherwise rebuilds the status hero,
     * firmware lines, KV4P rows, switches and value rows from service and preference state. The
     * firmware and Android Auto sheets are built with Neo helpers; the firmware reset goes through a
     * confirmation dialog, calls the service and then refresh(). offerVariant is static and prepares
     * its attachment on a worker thread before posting back to the main looper to open the browser.
     */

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

    /*
     * Settings panel view for the radio's device options that keeps the dual-band rows and the
     * web-access status in step with a RadioService, and lets the user choose and connect the kv4p
     * link (cable or a paired Bluetooth unit). Listener callbacks from the service trigger
     * refreshDual() or refresh(). User actions that change the link all go through setKv4pLine(),
     * which stores the choice, tells the service and refreshes. Actions needing Bluetooth first ask
     * for the runtime permission and leave a retry in afterBtPermission.
     */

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
    @Override public void onRssi(int dbm) {}
    @Override public void onSmsResult(boolean sent) {}
    @Override public void onChannel(ChannelStore.Channel ch) {}
    @Override public void onModes(boolean softSq, int softSqLevel, boolean squelchOpen,
            boolean monitor, boolean record, boolean scanning, boolean holding, String zone) {}
    @Override public void onCaption(boolean on, String live, String sentence) {}
    @Override public void onHistory(String line) {}
    @Override public void onLog(String line) {}
    @Override public void onCaller(String line) {}
    @Override public void onSecondRadio() { refreshDual(); }
    @Override public void onFirmwareUpdate() { refresh(); }
    @Override public void onLocation(String summary) {}
    @Override public void onAudioLevel(int level) {}

    @Override public void onSms(int peer, int type, String text) {}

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
            ActivityCompat.requestPermissions((Activity) ctx, new String[]{ perm }, REQ_KV4P_BT);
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
            ActivityCompat.requestPermissions((Activity) ctx, new String[]{ perm }, REQ_KV4P_BT);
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
