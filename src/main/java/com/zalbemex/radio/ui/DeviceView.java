/*
 * Declares a radio device settings view: a LinearLayout that also implements RadioService.Listener
 * and keeps references to the widgets it shows. These include status texts, action buttons, many
 * Neo.NeonSwitch toggles, settings rows and a tile grid. Calls to open other screens, and changes
 * to intercom style or the animated panel, go out through the Host callbacks. The only static
 * mutable state is the Bluetooth-permission follow-up action; every other field belongs to one
 * instance.
 */
package com.zalbemex.radio.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.zalbemex.RadioService;
import java.util.List;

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
}
