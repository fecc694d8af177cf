/*
 * Hosts the app's single main screen. It builds a shell of tabs as a bottom bar, a side rail, or
 * two panes with the intercom in its own panel, binds RadioService, and hands the bound service to
 * every tab view in onServiceConnected. Launch and new intents are read by the take* methods into
 * pending flags or values, and the matching apply* methods act only once svc is non-null, so a
 * request that arrives before binding is replayed from onServiceConnected. Two main-looper timers
 * poll RSSI and refresh the mode and region bars, while overlays and the channel editor are
 * stacked in content above the current tab. Keyboard, mouse-button and volume-key PTT each track
 * their own held flag, and releaseKeyPtt clears them all on pause or focus loss.
 */
package com.zalbemex;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.widget.TextViewCompat;

import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.kv4p.UsbBridge;
import com.zalbemex.radio.region.Region;
import com.zalbemex.radio.region.RegionTable;
import com.zalbemex.radio.ui.AgoldFirmwareScreen;
import com.zalbemex.radio.ui.AprsScreen;
import com.zalbemex.radio.ui.BandScopeScreen;
import com.zalbemex.radio.ui.ChannelEditorView;
import com.zalbemex.radio.ui.ChannelsView;
import com.zalbemex.radio.ui.CodeplugDialog;
import com.zalbemex.radio.ui.ContactsView;
import com.zalbemex.radio.ui.DeviceView;
import com.zalbemex.radio.ui.DiagnosticsView;
import com.zalbemex.radio.ui.FirmwareScreen;
import com.zalbemex.radio.ui.Ft8Screen;
import com.zalbemex.radio.ui.HelpView;
import com.zalbemex.radio.ui.IntercomView;
import com.zalbemex.radio.ui.KeyNav;
import com.zalbemex.radio.ui.M17Screen;
import com.zalbemex.radio.ui.MapDialog;
import com.zalbemex.radio.ui.MessagesView;
import com.zalbemex.radio.ui.ModeScreen;
import com.zalbemex.radio.ui.Neo;
import com.zalbemex.radio.ui.NetsDialog;
import com.zalbemex.radio.ui.PagerScreen;
import com.zalbemex.radio.ui.ParrotScreen;
import com.zalbemex.radio.ui.PositionSheet;
import com.zalbemex.radio.ui.RangeScreen;
import com.zalbemex.radio.ui.RegionSheet;
import com.zalbemex.radio.ui.SplashView;
import com.zalbemex.radio.ui.SstvScreen;
import com.zalbemex.radio.ui.Theme;
import com.zalbemex.radio.ui.WindowSize;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

public class MainActivity extends AppCompatActivity {

    /**
     * Bundle key for the selected tab; onCreate clamps the restored value into 0..4 before passing
     * it to show.
     */
    private static final String STATE_TAB = "tab";

    // Main-screen tabs: Intercom, Channels, Contacts, Messages, Device.
    private final View[] tabCell = new View[5];
    /**
     * Tab labels kept so paintTabs can recolour them; buildNav refills all five per-tab arrays
     * together, so after a shell rebuild they point at the new nav.
     */
    private final TextView[] tabs = new TextView[5];
    private final ImageView[] tabIcon = new ImageView[5];
    // Per-tab selection indicator, painted in paintTabs().
    private final View[] tabInd = new View[5];
    /**
     * Icon keys for Neo.IconDrawable, in the same order as tabNames and the cases of page.
     */
    private final String[] tabIcons = {"intercom", "channels", "contacts", "messages", "device"};
    // Indexed by tab position, like page(index).
    private final String[] tabNames = {
            Txt.s(R.string.device_main_tab_intercom),
            Txt.s(R.string.device_main_tab_channels),
            Txt.s(R.string.device_main_tab_contacts),
            Txt.s(R.string.device_main_tab_messages),
            Txt.s(R.string.device_main_tab_device)};
    /**
     * Index of the tab shown in content; in two-pane layouts show never leaves it at 0, because
     * the intercom lives in intercomPane there.
     */
    private int tab = 0;
    /**
     * True only for a launch without saved state; the first onServiceConnected clears it after
     * calling svc.appLaunched, so rebinding after recreation does not repeat that call.
     */
    private boolean freshLaunch;
    /**
     * Whether the nav was built as a vertical rail; onConfigurationChanged compares it with
     * WindowSize.rail to decide on a rebuild, and paintTabs uses it to pick the indicator style.
     */
    private boolean railNav;
    // Wide windows keep the intercom in its own panel beside the content tabs.
    private boolean twoPane;
    // Intercom panel for the two-pane layout; reparented on layout changes.
    private FrameLayout intercomPane;
    // PTT side the shell was built for.
    private String pttSide = "auto";
    /**
     * IntercomView.compactScreen value the nav was sized for; a change forces buildShell to run
     * again.
     */
    private boolean shellCompact;
    /**
     * Starts at 1 (Channels) so the content panel beside the intercom is never empty; show keeps
     * it equal to tab while two-pane.
     */
    private int rightTab = 1; // what the wide window shows beside intercom
    /**
     * Holds the current tab page plus any overlay and the channel editor stacked on top;
     * buildShell moves this same instance into each new layout.
     */
    private FrameLayout content;
    /**
     * Null before onServiceConnected and again after onServiceDisconnected, so every path that
     * uses it checks it or copies it to a local first.
     */
    private RadioService svc;
    private IntercomView intercom;
    private DiagnosticsView diagnostics;
    private ChannelsView channels;
    private ContactsView contacts;
    private MessagesView messages;
    private DeviceView device;
    // The size the intercom was built for (IntercomView.sizeKey); re-checked
    // on every configuration change.
    private String intercomSize = "";
    /**
     * Main-looper handler for both timers, the debounced mouse release, the typed-channel commit
     * and every hop back from worker threads.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 2000 ms even when it skips the poll; onServiceConnected posts it
     * and onDestroy removes it.
     */
    private final Runnable rssiTick = new Runnable() {
        @Override
        public void run() {
            // Only poll while the intercom is on screen.
            if (svc != null && svc.isReady() && intercomVisible()) svc.pollRssi();
            ui.postDelayed(this, 2000);
        }
    };
    /**
     * Refreshes the mode and region bars once a second; onServiceConnected removes any queued copy
     * before posting, so a rebind does not start a second loop.
     */
    private final Runnable modeTick = new Runnable() {
        @Override
        public void run() {
            updateModeBar();
            ui.postDelayed(this, 1000);
        }
    };

    /**
     * Broadcast action that makes this activity unbind and remove its task; the receiver is
     * registered in onCreate, as not exported on API 33 and later.
     */
    public static final String ACTION_FINISH = "com.zalbemex.radio.FINISH";
    private BroadcastReceiver finishReceiver;
    /** Request to open the updates card. */
    public static final String EXTRA_UPDATES = "com.zalbemex.radio.updates";
    /** Request to reconnect the radio, carried as a normal launch intent. */
    public static final String EXTRA_RECONNECT = "com.zalbemex.radio.reconnect";
    /**
     * Set by takeReconnect while no service is bound, or when a service start is refused;
     * applyReconnect clears it once it has acted.
     */
    private boolean pendingReconnect;


    /**
     * Wires the bound service into every view, starts the timers and replays any requests held
     * while unbound.
     */
    private final ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName n, IBinder b) {
            svc = ((RadioService.LocalBinder) b).get();
            // Also called from onRequestPermissionsResult, so it runs again once permissions may
            // have changed.
            svc.promoteForeground();
            // Only the first bind after a fresh launch reports appLaunched.
            if (freshLaunch) { freshLaunch = false; svc.appLaunched(); }
            // Every view gets the service before the apply* steps below, since those steps may
            // switch to a tab that reads from it.
            intercom.attach(svc);
            diagnostics.attach(svc);
            channels.attach(svc);
            contacts.attach(svc);
            messages.attach(svc);
            device.attach(svc);
            // A launch intent with noTakeOver set to true still binds and attaches the views but
            // leaves the radio link down.
            boolean skipStart = getIntent() != null
                    && getIntent().getBooleanExtra("noTakeOver", false);
            // bringUp runs only when the link is not ready and the profile is verified, the
            // profile is kv4p, or kv4p is chosen; an unverified, non-kv4p radio with no kv4p
            // choice stays down.
            if (!svc.isReady()
                    && (svc.profile().verified || svc.profile().kv4p()
                    || Kv4pChoice.inUse()) && !skipStart) svc.bringUp();
            // Starts RSSI polling; the tick itself skips the poll while the intercom is hidden or
            // the link is not ready.
            ui.post(rssiTick);
            ui.removeCallbacks(modeTick);
            ui.post(modeTick);
            // Replays requests taken from intents while svc was null; each apply* returns at once
            // when its pending flag is clear.
            applyPendingLocation();
            applyOpenNets();
            applyCodeplug();
            applyOpenFirmware();
            applyReconnect();

            // The coverage sheet waits 3 s after binding; announceCoverage rechecks svc and
            // isFinishing when it finally runs.
            ui.postDelayed(() -> announceCoverage(), 3000);
            // Firmware variant check waits for the link to settle.
            variantTries = 0;
            ui.removeCallbacks(variantCheck);
            // First attempt 8 s after binding; while the link is not ready, variantCheck retries
            // every 10 s after that.
            ui.postDelayed(variantCheck, 8000);
            // An unverified radio: announce that once and offer the checks.
            if (!svc.profile().verified && !svc.profile().kv4p() && !getSharedPreferences("radio", MODE_PRIVATE).getBoolean("unsupportedShown", false)) {
                // apply() writes asynchronously; the value is visible to later reads in this
                // process at once.
                getSharedPreferences("radio", MODE_PRIVATE).edit().putBoolean("unsupportedShown", true).apply();
                show(4);
                device.offerChecks(true);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName n) { svc = null; }
    };

    // Radios with a number keypad get key navigation (see keypadKey).
    private final boolean keypad = DeviceProfile.detect().keypad;
    /**
     * Collects digits typed on a keypad into a channel number; showTypedChannel restarts the timer
     * that commits it.
     */
    private final KeyNav.ChannelEntry typedChannel = new KeyNav.ChannelEntry();
    /**
     * One Runnable instance so removeCallbacks can cancel exactly the commit that was posted.
     */
    private final Runnable typedCommit = this::commitTypedChannel;

    // Firmware variant check after each service connection.
    private int variantTries;
    private final Runnable variantCheck = new Runnable() {
        @Override
        public void run() {
            RadioService s = svc;
            // Unsupported profiles are never checked.
            if (s == null || !s.profile().supported) return;
            if (!s.isReady() || s.stockFirmware().isEmpty()) {
                // Not linked yet (or no stock build to confirm against) — keep trying quietly
                if (++variantTries < 18) ui.postDelayed(this, 10_000);
                return;
            }
            // FirmwareVariantCheck.run works off the main thread; its finding is posted back to
            // ui, where the activity state is checked again before any dialog is offered.
            new Thread(() -> {
                FirmwareVariantCheck.Finding f =
                        FirmwareVariantCheck.run(MainActivity.this, s);
                ui.post(() -> {
                    // The Device view refreshes its variant line whether or not a finding came
                    // back.
                    if (device != null) device.refreshVariant();
                    // Guards against offering a dialog on an activity that closed while the check
                    // ran.
                    if (f != null && !isFinishing() && !isDestroyed()) {
                        DeviceView.offerVariant(MainActivity.this, f,
                                () -> { if (device != null) device.refreshVariant(); });
                    }
                });
            }, "fwvariant").start();
        }
    };

    // A shared location can land before the service is bound; hold it
    // until a screen can use it.
    public static final String EXTRA_LAT = "com.zalbemex.radio.lat";
    public static final String EXTRA_LON = "com.zalbemex.radio.lon";
    public static final String EXTRA_LABEL = "com.zalbemex.radio.label";
    /**
     * Latitude then longitude; null when nothing is waiting.
     */
    private double[] pendingLocation;
    private String pendingLabel;
    // The "Nearby nets" hand-off waits for the service the same way.
    public static final String EXTRA_NETS = "com.zalbemex.radio.nets";
    /**
     * Cleared by applyOpenNets once the panel has been shown.
     */
    private boolean pendingNets;
    // Request to open the firmware loader.
    public static final String EXTRA_FIRMWARE = "com.zalbemex.radio.firmware";
    /**
     * Cleared by applyOpenFirmware even when a transfer in progress blocks opening the loader.
     */
    private boolean pendingFirmware;
    /** Opens the firmware loader for the bound radio; set in onCreate. */
    public static Runnable openFirmwarePage = () -> {};
    // A channel file handed over by another app, staged in the cache.
    public static final String EXTRA_CODEPLUG = "com.zalbemex.radio.codeplug";
    public static final String EXTRA_CODEPLUG_NAME = "com.zalbemex.radio.codeplugName";
    /**
     * Cleared by applyCodeplug, which reads the staged file incoming_codeplug.txt from the cache
     * directory.
     */
    private boolean pendingCodeplug;
    private String pendingCodeplugName;

    /**
     * Callbacks waiting for a picker result; onActivityResult takes and clears the one matching
     * request code 77 (image), 78 (folder) or 79 (document).
     */
    private Consumer<Uri> imagePick;
    private Consumer<Uri> docPick;
    private Consumer<Uri> folderPick;

    /**
     * Stays true from the combo's key-down to its key-up, so repeated downs do not send ptt(true)
     * again.
     */
    private boolean appKeyDown;   // hardware-keyboard PTT (hold the combo)
    // Mouse-button PTT: the button state is read from motion events, and a
    // short delay debounces the release.
    private static final long MOUSE_RELEASE_MS = 80;
    private boolean mouseKeyDown;     // TX keyed from mouse events
    private boolean mouseStream;      // the current press sequence is consumed here
    /**
     * Runs after the debounce delay and unkeys only if a mouse press had keyed TX.
     */
    private final Runnable mouseRelease = () -> {
        boolean was = mouseKeyDown;
        mouseKeyDown = false;
        if (was && svc != null) svc.ptt(false);
    };
    private boolean volPttDown;   // hold-a-volume-key PTT (opt-in); see dispatchKeyEvent
    /**
     * At most one overlay at a time; showOverlay closes the previous one first.
     */
    private View overlay;         // full screen shown above the tabs
    private View editor;          // full-screen channel editor
    // Bar above the nav naming the running packet mode; tap opens its screen.
    private LinearLayout modeBar;
    /**
     * Holds the label from modeLabel; updateModeBar only replaces it when the text changes.
     */
    private TextView modeBarText;
    // Set once the running-mode screen has been offered (or there was none to offer).
    private boolean modeScreenOffered;

    // Region bar above the mode bar; tap reopens RegionSheet.
    private LinearLayout regionBar;
    private TextView regionBarText;

    /**
     * In two-pane layouts the intercom is always on screen, otherwise only on tab 0; this gates
     * RSSI polling, volume PTT, the region bar, the automatic mode-screen offer and keypad
     * intercom keys.
     */
    private boolean intercomVisible() {
        return twoPane || tab == 0;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Both run before any view below is constructed.
        ProfileRegistry.init(this);
        Region.ensureDefault(this);

        // Phones are held in portrait; landscape-only displays and tablets
        // follow the user's rotation.
        WindowSize.landscapeOnlyDisplay = WindowSize.landscapeOnly(this);
        // Portrait is forced only when the display is neither landscape-only nor a tablet;
        // otherwise any user rotation is allowed.
        setRequestedOrientation(!WindowSize.landscapeOnlyDisplay
                && !WindowSize.tabletDisplay(this)
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_FULL_USER);

        getWindow().setBackgroundDrawable(Neo.page(this));
        content = new FrameLayout(this);
        // Created once and reparented by every buildShell; it is only added to the shell in the
        // two-pane branch.
        intercomPane = new FrameLayout(this); // two-pane panel; see buildShell()
        // Both bars must exist before buildShell, which detaches and re-adds them to the new
        // layout.
        modeBar = buildModeBar();
        regionBar = buildRegionBar();
        // Lays out only the containers; the tab views are created further down and placed into
        // content by show.
        buildShell();
        // Only radios whose profile reports a number keypad get key navigation installed.
        if (keypad) KeyNav.install(this);

        // A launch restored from saved state is not a fresh one.
        freshLaunch = saved == null;

        // Splash once per app start; config-change rebuilds skip it.
        if (saved == null) {
            // Stays empty if reading the version fails, and the splash is given that empty string.
            String ver = "";
            try {
                ver = "v" + getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionName;
            } catch (Throwable ignored) {}
            // The splash removes itself from the hierarchy when it finishes.
            SplashView[] holder = new SplashView[1];
            // Added above the shell at match-parent size, so it covers the tabs until it removes
            // itself.
            addContentView(holder[0] = new SplashView(this, ver,
                    () -> {
                        if (holder[0].getParent() != null)
                            ((ViewGroup) holder[0].getParent())
                                    .removeView(holder[0]);
                    }), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        getWindow().setStatusBarColor(0xFF0A1420);
        getWindow().setNavigationBarColor(0xFF050A10);
        // Created after the shell exists; content stays empty until show runs at the end of
        // onCreate.
        intercom = new IntercomView(this);
        // Remembers the size this intercom was built for, so onConfigurationChanged can tell when
        // a new one is needed.
        intercomSize = IntercomView.sizeKey(this);
        diagnostics = new DiagnosticsView(this);
        device = new DeviceView(this);
        // Does nothing without a service, refuses without the firmware admin right, and otherwise
        // opens AgoldFirmwareScreen when the profile's agoldLoader check is true, or
        // FirmwareScreen when it is not.
        openFirmwarePage = () -> {
            RadioService s = svc;
            if (s == null) return;
            if (!s.adminAllowed("firmware")) {
                Toast.makeText(this, Restricted.refused(), Toast.LENGTH_SHORT).show();
                return;
            }
            showOverlay(s.profile().agoldLoader(this)
                    ? new AgoldFirmwareScreen(this, s, this::closeOverlay)
                    : new FirmwareScreen(this, s, this::closeOverlay));
        };
        // The Device tab reaches help, diagnostics, firmware and intercom restyling only through
        // this host.
        device.setHost(new DeviceView.Host() {
            @Override public void openHelp() { showOverlay(new HelpView(MainActivity.this, () -> closeOverlay())); }
            @Override public void openDiagnostics() { showOverlay(diagnostics); }
            @Override public void openFirmware() { openFirmwarePage.run(); }
            // A style change replaces the intercom view; see rebuildIntercom.
            @Override public void intercomStyleChanged() { rebuildIntercom(); }
            @Override public void animatedPanelChanged(boolean dragPanel) {
                intercom.setAnimatedPanel(dragPanel);
            }
        });

        contacts = new ContactsView(this);
        messages = new MessagesView(this);
        // Tapping a contact opens its message thread on the Messages tab.
        contacts.setHost(this::openThread);
        channels = new ChannelsView(this);
        // Opens the editor in content above the Channels page; when isNew is set, the channel that
        // was passed in is replaced by a fresh one.
        channels.setHost((ch, isNew) -> {
            if (isNew) ch = new ChannelStore.Channel();
            // A new channel starts from the current channel's mode and frequencies.
            if (isNew && svc != null && svc.current() != null) {
                ch.type = svc.current().type;
                ch.rxFreq = svc.current().rxFreq;
                ch.txFreq = svc.current().txFreq;
            }
            // On finish it saves only when doSave is set and a service is bound, then removes the
            // editor and reloads the list either way.
            editor = new ChannelEditorView(this, ch, isNew, (updated, doSave) -> {
                if (doSave && svc != null) svc.saveChannel(updated, isNew);
                content.removeView(editor); editor = null; channels.reload();
            });
            ((ChannelEditorView) editor).attach(svc);
            // Added as the top child of content, above the Channels page.
            content.addView(editor, fill());
        });

        // The restored tab is clamped into 0..4, so a saved 7 becomes 4; without saved state the
        // app starts on the intercom.
        show(saved != null ? Math.max(0, Math.min(4, saved.getInt(STATE_TAB, 0))) : 0);
        // Each take* reads its request and removes the extra, or clears the action, so processing
        // the same intent again does not repeat it.
        takeSharedLocation(getIntent());
        takeOpenNets(getIntent());
        takeCodeplug(getIntent());
        takeOpenFirmware(getIntent());
        takeOpenUpdates(getIntent());
        takeReconnect(getIntent());
        takeUsb(getIntent());

        // Microphone (for PTT), notifications, location and media, in one request.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // API 33 and later ask for the notification and media-audio permissions; older
            // releases ask for external storage reads instead.
            String[] perms = Build.VERSION.SDK_INT >= 33
                    ? new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.POST_NOTIFICATIONS,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_MEDIA_AUDIO}
                    : new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.READ_EXTERNAL_STORAGE};
            // Request code 1; onRequestPermissionsResult does nothing for it beyond promoting the
            // service.
            ActivityCompat.requestPermissions(this, perms, 1);
        }

        // The same intent is used both to start the service and to bind it.
        Intent si = new Intent(this, RadioService.class);
        RadioService.exiting = false; // fresh launch clears the exit flag
        // The service broadcasts ACTION_FINISH when the app should close.
        finishReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                // Unbinding can throw if the service is already unbound; the error is ignored and
                // the task is removed regardless.
                try { unbindService(conn); } catch (Throwable ignored) {}
                finishAndRemoveTask();
            }
        };
        // From API 33 a receiver must declare whether it is exported; this one is not, so only
        // this app can deliver ACTION_FINISH.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(finishReceiver, new IntentFilter(ACTION_FINISH),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(finishReceiver, new IntentFilter(ACTION_FINISH));
        }
        // Only with microphone permission already granted does the service start as a foreground
        // service.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            startForegroundService(si);
        } else {
            // Without microphone permission the service is started plain.
            startService(si);
        }
        // BIND_AUTO_CREATE creates the service if the start above did not; conn is called back
        // later on the main thread, never from inside this call.
        bindService(si, conn, BIND_AUTO_CREATE);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        super.onRequestPermissionsResult(code, p, r);
        if (svc != null) svc.promoteForeground();
        if (code == 41) {
            // The pending Bluetooth follow-up is taken and cleared before the result is checked,
            // so a denial drops it.
            Runnable after = DeviceView.afterBtPermission;
            DeviceView.afterBtPermission = null;
            // Only the first requested permission decides the outcome; an empty result, as from a
            // cancelled request, counts as denied.
            boolean granted = r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED;
            if (granted && after != null) after.run();
            // A kv4p link waiting on this grant connects now.
            if (granted && svc != null && "kv4p bt permission".equals(svc.link())) svc.bringUp();
        }
    }

    public RadioService service() { return svc; }

    // One-time sheet announcing the coverage map.
    private void announceCoverage() {
        // Shown at most once: it is skipped when announced or introShown is set in the coverage
        // preferences.
        SharedPreferences p = getSharedPreferences("coverage", MODE_PRIVATE);
        if (svc == null || isFinishing()) return;
        if (p.getBoolean("announced", false)) return;
        if (p.getBoolean("introShown", false)) return;
        // The announced flag is written before the sheet is built, so even a sheet dismissed at
        // once is not shown again.
        p.edit().putBoolean("announced", true).apply();

        // The margins below multiply a dp amount by d and truncate it to whole pixels.
        float d = Theme.dp(this);
        LinearLayout body = Neo.sheetBody(this,
            Txt.s(R.string.device_main_coverage_title), "signal");
        body.addView(Neo.label(this,
                Txt.s(R.string.device_main_coverage_new),
            -5206785, 12f, true));

        body.addView(Neo.sheetHint(this,
            Txt.s(R.string.device_main_coverage_hint)));

        TextView open = Neo.button(this,
                Txt.s(R.string.device_main_coverage_open),
            "map", -5206785);
        TextView later = Neo.button(this,
            Txt.s(R.string.common_later), "close", 0xFF19D3FF);
        Neo.fit(open, true);
        Neo.fit(later, true);
        LinearLayout row = new LinearLayout(this);
        row.setBaselineAligned(false);
        // With weights 1.4 and 1, Open takes 1.4 / 2.4 ≈ 58% of the row width and Later takes the
        // rest.
        LinearLayout.LayoutParams a = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f);
        a.setMargins(0, (int)(14 * d), (int)(4 * d), 0);
        LinearLayout.LayoutParams b = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        b.setMargins((int)(4 * d), (int)(14 * d), 0, 0);
        row.addView(open, a); row.addView(later, b); body.addView(row);

        // Both click listeners check for a null dialog from Neo.showSheet before dismissing it.
        Dialog dlg = Neo.showSheet(this, body);
        open.setOnClickListener(v -> { if (dlg != null) dlg.dismiss();
            MapDialog.show(this, svc); });
        later.setOnClickListener(v -> { if (dlg != null) dlg.dismiss(); });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which onServiceConnected reads for
        // noTakeOver.
        setIntent(intent);
        takeSharedLocation(intent);
        takeOpenNets(intent);
        takeCodeplug(intent);
        takeOpenFirmware(intent);
        takeOpenUpdates(intent);
        takeReconnect(intent);
        takeUsb(intent);
    }

    /** A supported USB serial radio was plugged in: connect, if kv4p use is
     *  on or allowed by the admin. */
    private void takeUsb(Intent i) {
        // Acts only on USB attach intents for a device whose vendor and product IDs
        // UsbBridge.chipFor recognises.
        if (i == null || !UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(i.getAction())) return;
        UsbDevice d = i.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (d == null || UsbBridge.chipFor(d.getVendorId(), d.getProductId()) == null) return;
        // Requires kv4p to be in use already, or the effective admin rule to allow kv4p.
        if (!Kv4pChoice.inUse() && !Restricted.effective(this).adminAllowed("kv4p")) return;
        Kv4pChoice.refresh(this);
        // With no bound service, nothing is queued here.
        if (svc != null) svc.bringUp();
    }

    /** A channel file another app handed over, staged in the cache and
     *  previewed through the codeplug dialog. */
    private void takeCodeplug(Intent i) {
        // Only the flag extra is removed; the name extra stays on the intent.
        if (i == null || !i.getBooleanExtra(EXTRA_CODEPLUG, false)) return;
        pendingCodeplugName = i.getStringExtra(EXTRA_CODEPLUG_NAME);
        i.removeExtra(EXTRA_CODEPLUG);
        pendingCodeplug = true;
        applyCodeplug();
    }

    private void applyCodeplug() {
        if (!pendingCodeplug || svc == null) return;
        pendingCodeplug = false;
        File f = new File(getCacheDir(), "incoming_codeplug.txt");
        String text = null;
        // A missing or unreadable file leaves text null, and that null is passed to Codeplug.read
        // as it is.
        try { text = new String(Files.readAllBytes(f.toPath()),
                StandardCharsets.UTF_8); } catch (Throwable ignored) {}
        // Gone from the cache either way.
        f.delete();
        Codeplug cp = Codeplug.read(text, pendingCodeplugName);
        // A null result from Codeplug.read ends the import with a short toast.
        if (cp == null) { Toast.makeText(this, Txt.s(R.string.device_main_nothing_to_import), Toast.LENGTH_SHORT).show(); return; }
        // Switches to Channels so that the reload the preview triggers refreshes the list on
        // screen.
        show(1);
        CodeplugDialog.preview(this, svc, cp, channels::reload);
    }

    /** Request to open the firmware loader, applied once a service exists. */
    private void takeOpenFirmware(Intent i) {
        if (i == null || !i.getBooleanExtra(EXTRA_FIRMWARE, false)) return;
        i.removeExtra(EXTRA_FIRMWARE);
        pendingFirmware = true;
        applyOpenFirmware();
    }

    private void applyOpenFirmware() {
        // The flag is cleared before the transfer check, so a request refused because of a
        // transfer in progress is not retried.
        if (!pendingFirmware || svc == null) return;
        pendingFirmware = false;
        // Never open the loader over a transfer in progress.
        if (svc.firmwareLoading()) return;
        // Always lands on the Device tab, but the loader opens only for profiles with a firmware
        // loader or an Agold loader.
        show(4);
        if (svc.profile().firmwareLoader() || svc.profile().agoldLoader(this))
            openFirmwarePage.run();
    }

    /** Deep link into the update checker on the Device tab. */
    private void takeOpenUpdates(Intent i) {
        // Acts at once, without waiting for a service; the update checker is shown over the Device
        // tab.
        if (i == null || !i.getBooleanExtra(EXTRA_UPDATES, false)) return;
        i.removeExtra(EXTRA_UPDATES);
        show(4);
        Updater.show(this);
    }

    /** Reconnect request, either as the RECONNECT action or as an extra. */
    private void takeReconnect(Intent i) {
        // Clearing the action keeps the request from being handled again if this intent is
        // processed once more.
        if (i != null && "com.zalbemex.radio.action.RECONNECT".equals(i.getAction())) {
            i.setAction(null);
            show(0);
            // The reconnect is delivered to the service as a start command carrying the same
            // action.
            try {
                startService(new Intent(this, RadioService.class)
                        .setAction("com.zalbemex.radio.action.RECONNECT"));
            } catch (Throwable t) {
                // Service start refused; reconnect through the bound service instead.
                pendingReconnect = true; applyReconnect();
            }
            return;
        }
        // The extra form waits for a bound service in the same way as the other requests.
        if (i == null || !i.getBooleanExtra(EXTRA_RECONNECT, false)) return;
        i.removeExtra(EXTRA_RECONNECT);
        pendingReconnect = true;
        applyReconnect();
    }

    private void applyReconnect() {
        // Shows the intercom, and brings the link up only when it is not already ready.
        if (!pendingReconnect || svc == null) return;
        pendingReconnect = false;
        show(0);
        if (!svc.isReady()) svc.bringUp();
    }

    /** The "Nearby nets" link: open the panel once the service is bound. */
    private void takeOpenNets(Intent i) {
        if (i == null || !i.getBooleanExtra(EXTRA_NETS, false)) return;
        i.removeExtra(EXTRA_NETS);
        pendingNets = true;
        applyOpenNets();
    }

    private void applyOpenNets() {
        // Cleared before the panel is shown, so it opens once per request.
        if (!pendingNets || svc == null) return;
        pendingNets = false;
        NetsDialog.show(this, svc);
    }

    /** A shared location: take the numbers out of the intent now. */
    private void takeSharedLocation(Intent i) {
        // Needs only the latitude extra; a missing longitude reads as 0.
        if (i == null || !i.hasExtra(EXTRA_LAT)) return;
        pendingLocation = new double[]{
                i.getDoubleExtra(EXTRA_LAT, 0),
                i.getDoubleExtra(EXTRA_LON, 0)};
        pendingLabel = i.getStringExtra(EXTRA_LABEL);
        i.removeExtra(EXTRA_LAT);
        i.removeExtra(EXTRA_LON);
        i.removeExtra(EXTRA_LABEL);
        applyPendingLocation();
    }

    /** Land a pending location: in the open channel editor, as the own
     *  position, or on a channel chosen from a list. Waits for the service. */
    private void applyPendingLocation() {
        // An open channel editor takes the location at once, even before the service binds.
        if (pendingLocation == null) return;
        if (editor instanceof ChannelEditorView) {
            double[] pl = pendingLocation;
            pendingLocation = null;
            ((ChannelEditorView) editor).setLocation(pl[0], pl[1]);
            return;
        }
        RadioService s = svc;
        // Without a service the location stays pending until onServiceConnected calls this again.
        if (s == null) return; // keep waiting; applied on bind
        double[] pl = pendingLocation;
        pendingLocation = null;
        // Entry 0 is the own position and entry i+1 is chans[i]; picking item 3, for example,
        // edits chans.get(2).
        List<ChannelStore.Channel> chans = s.store().all();
        String label = pendingLabel;
        String[] items = new String[chans.size() + 1];
        items[0] = Txt.s(R.string.device_main_location_me);
        for (int i = 0; i < chans.size(); i++)
            items[i + 1] = chans.get(i).number + "  " + chans.get(i).name;
        // Both coordinates are shown with five decimals in US format, so the decimal separator is
        // always a dot whatever the device locale.
        new AlertDialog.Builder(this)
                .setTitle(Txt.s(R.string.device_main_location_title,
                        String.format(Locale.US, "%.5f", pl[0]),
                        String.format(Locale.US, "%.5f", pl[1])))
                .setItems(items, (d, which) -> {
                    if (which == 0) {
                        // Stores the own position, then refreshes the Device view's position
                        // display.
                        PositionSheet.saveShared(this, svc, pl[0], pl[1], label);
                        if (device != null) device.updatePosition();
                    } else {
                        // Writing coordinates into a channel needs the editChannels admin right; a
                        // refusal leaves the channel unchanged.
                        if (!svc.adminAllowed("editChannels")) {
                            Toast.makeText(this, Restricted.refused(), Toast.LENGTH_LONG).show();
                            return;
                        }
                        ChannelStore.Channel ch = chans.get(which - 1);
                        // The list's own channel object is changed and saved as an existing
                        // channel, with isNew false.
                        ch.lat = pl[0]; ch.lon = pl[1];
                        svc.saveChannel(ch, false);
                        Toast.makeText(this, Txt.s(R.string.device_main_location_set, ch.name),
                                Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

    /** Open a message thread from the contacts tab. */
    public void openThread(ChannelStore.Contact c) { show(3); messages.openThread(c); }

    /** Open a thread by callsign on the Messages tab. */
    public boolean openPageThread(String call) {
        // Switches to Messages first; the boolean result from MessagesView tells whether a thread
        // opened for that callsign.
        show(3); return messages.openPageThread(call);
    }

    /**
     * Intercom and Device are returned as they are; Channels, Contacts and Messages reload their
     * data on every call, so switching tabs refreshes them.
     */
    private View page(int which) {
        switch (which) {
            case 0: return intercom;
            case 1: channels.reload(); return channels;
            case 2: contacts.reload(); return contacts;
            case 3: messages.reload(); return messages;
            case 4: return device;
            default: return placeholder(tabNames[which]);
        }
    }

    // A view can have only one parent; every move starts by detaching it.
    private static void unparent(View v) {
        // A null view, or one whose parent is not a ViewGroup, is left alone.
        if (v != null && v.getParent() instanceof ViewGroup)
            ((ViewGroup) v.getParent()).removeView(v);
    }

    /**
     * MATCH_PARENT in both directions.
     */
    private static FrameLayout.LayoutParams fill() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    // Builds the root layout for the current window: a bottom tab bar, a side
    // rail, or the two-pane layout with the intercom in its own panel.
    private void buildShell() {
        // Layout decisions are read into fields first; onConfigurationChanged compares them with
        // fresh values to decide whether this must run again.
        Configuration cfg = getResources().getConfiguration();
        twoPane = WindowSize.twoPane(cfg);
        railNav = WindowSize.rail(cfg);
        pttSide = WindowSize.pttSide(this);
        shellCompact = IntercomView.compactScreen(this);
        // The reused containers and bars are detached from the previous shell before being added
        // to the new one.
        unparent(content); unparent(intercomPane);
        unparent(modeBar); unparent(regionBar);
        // The hairline is 1 dp, but never less than 1 px.
        int hair = Math.max(1, Theme.dp(this, 1));
        int dockLine = Neo.alpha(0xFF19D3FF, 41); // hairline divider
        // A fresh nav is built every time, which refills the per-tab arrays with its cells.
        LinearLayout nav = buildNav(railNav, shellCompact);
        LinearLayout shell = new LinearLayout(this);
        if (!twoPane && railNav) {
            // Side rail, on the side away from PTT.
            shell.setOrientation(LinearLayout.HORIZONTAL);
            // The ScrollView lets a tall rail scroll on short windows, and fill-viewport stretches
            // a short rail to full height.
            ScrollView navBox = new ScrollView(this);
            navBox.setFillViewport(true);
            navBox.setVerticalScrollBarEnabled(false);
            navBox.setBackgroundColor(0xFF050A10);
            navBox.addView(nav, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            View dock = new View(this);
            dock.setBackgroundColor(dockLine);
            LinearLayout stack = new LinearLayout(this);
            stack.setOrientation(LinearLayout.VERTICAL);
            // Content takes all leftover height (0 with weight 1); the region bar and then the
            // mode bar sit beneath it.
            stack.addView(content, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            stack.addView(regionBar);
            stack.addView(modeBar);
            // The rail is a fixed 92 dp wide.
            LinearLayout.LayoutParams navLp = new LinearLayout.LayoutParams(
                    Theme.dp(this, 92), ViewGroup.LayoutParams.MATCH_PARENT);
            LinearLayout.LayoutParams dockLp = new LinearLayout.LayoutParams(hair, ViewGroup.LayoutParams.MATCH_PARENT);
            LinearLayout.LayoutParams stackLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            // railRight, given the PTT side, picks the order: stack, divider, rail, or rail,
            // divider, stack.
            if (WindowSize.railRight(pttSide, false)) {
                shell.addView(stack, stackLp); shell.addView(dock, dockLp);
                shell.addView(navBox, navLp);
            } else {
                shell.addView(navBox, navLp); shell.addView(dock, dockLp);
                shell.addView(stack, stackLp);
            }
        } else if (!twoPane) {
            // Bottom tab bar.
            shell.setOrientation(LinearLayout.VERTICAL);
            shell.addView(content, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            shell.addView(regionBar);
            shell.addView(modeBar);
            View dock = new View(this);
            dock.setBackgroundColor(dockLine);
            shell.addView(dock, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hair));
            // From top to bottom: content, region bar, mode bar, hairline, nav.
            shell.addView(nav);
        } else {
            // Two panes: rail, then the intercom panel and the content tabs,
            // the intercom panel on the PTT side.
            shell.setOrientation(LinearLayout.HORIZONTAL);
            // In two panes the rail is always first, at 92 dp, whatever the PTT side.
            shell.addView(nav, new LinearLayout.LayoutParams(Theme.dp(this, 92), ViewGroup.LayoutParams.MATCH_PARENT));
            View edge = new View(this);
            edge.setBackgroundColor(dockLine);
            shell.addView(edge, new LinearLayout.LayoutParams(hair, ViewGroup.LayoutParams.MATCH_PARENT));
            // The intercom panel width comes from WindowSize.intercomPaneDp for the current screen
            // width in dp, converted to pixels.
            LinearLayout.LayoutParams panelLp = new LinearLayout.LayoutParams(
                    Theme.dp(this, WindowSize.intercomPaneDp(cfg.screenWidthDp)), ViewGroup.LayoutParams.MATCH_PARENT);
            View dock = new View(this);
            dock.setBackgroundColor(dockLine);
            LinearLayout stack = new LinearLayout(this);
            stack.setOrientation(LinearLayout.VERTICAL);
            stack.addView(content, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            stack.addView(regionBar);
            stack.addView(modeBar);
            LinearLayout.LayoutParams dockLp = new LinearLayout.LayoutParams(hair, ViewGroup.LayoutParams.MATCH_PARENT);
            LinearLayout.LayoutParams stackLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
            // Only the intercom panel and content stack swap sides; the rail stays at the start.
            if (WindowSize.intercomPaneRight(pttSide)) {
                shell.addView(stack, stackLp); shell.addView(dock, dockLp);
                shell.addView(intercomPane, panelLp);
            } else {
                shell.addView(intercomPane, panelLp); shell.addView(dock, dockLp);
                shell.addView(stack, stackLp);
            }
        }
        // The new shell replaces whatever content view was set before.
        setContentView(shell);
    }

    /**
     * slim marks a rail beside the intercom in single-pane layouts, with tighter padding and
     * centered cells; a two-pane rail gets more padding and is centered horizontally only.
     */
    private LinearLayout buildNav(boolean rail, boolean compact) {
        LinearLayout nav = new LinearLayout(this);
        nav.setBackgroundColor(0xFF050A10);
        boolean slim = rail && !twoPane; // rail beside the intercom
        if (rail) {
            nav.setOrientation(LinearLayout.VERTICAL);
            nav.setGravity(slim ? Gravity.CENTER : Gravity.CENTER_HORIZONTAL);
            int vpad = Theme.dp(this, slim ? 6 : 16);
            nav.setPadding(0, vpad, 0, vpad);
        }
        // The detected profile decides which tabs are hidden below.
        DeviceProfile mdl = DeviceProfile.detect();
        for (int i = 0; i < 5; i++) {
            final int idx = i;
            LinearLayout cell = new LinearLayout(this);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setContentDescription(tabNames[i]);
            ImageView icon = new ImageView(this);
            // Labels are upper-cased in the app's text locale; the size is 10.5 on a rail, 10 on
            // compact bottom bars and 11.5 otherwise.
            TextView label = Neo.text(this, tabNames[i].toUpperCase(Txt.locale()),
                    -9336931, rail ? 10.5f : compact ? 10f : 11.5f,
                    Neo.ui(this));
            label.setGravity(Gravity.CENTER);
            Neo.tracking(label, 0.08f);
            label.setSingleLine(true);
            if (rail) {
                // Rail labels shrink to fit the cell instead of wrapping.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(label,
                        8, 10, 1, TypedValue.COMPLEX_UNIT_SP);
                cell.setPadding(Theme.dp(this, 4), Theme.dp(this, slim ? 5 : 10),
                        Theme.dp(this, 4), Theme.dp(this, slim ? 5 : 10));
                // The icon sits in a well that is painted as the selection mark.
                FrameLayout well = new FrameLayout(this);
                well.addView(icon, new FrameLayout.LayoutParams(
                        Theme.dp(this, 24), Theme.dp(this, 24),
                        Gravity.CENTER));
                LinearLayout.LayoutParams wellLp = new LinearLayout.LayoutParams(
                        Theme.dp(this, 56), Theme.dp(this, 32));
                wellLp.bottomMargin = Theme.dp(this, 5);
                cell.addView(well, wellLp);
                cell.addView(label, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // On a rail the indicator is the icon well itself; on a bottom bar it is the 3 dp
                // strip under the label.
                tabInd[i] = well;
                nav.addView(cell, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                cell.setPadding(0, Theme.dp(this, compact ? 5 : 8),
                        0, Theme.dp(this, compact ? 3 : 6));
                LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                        Theme.dp(this, compact ? 20 : 24),
                        Theme.dp(this, compact ? 20 : 24));
                iconLp.bottomMargin = Theme.dp(this, compact ? 2 : 4);
                cell.addView(icon, iconLp);
                cell.addView(label);
                // Indicator strip under the label.
                View ind = new View(this);
                LinearLayout.LayoutParams indLp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, Theme.dp(this, 3));
                indLp.setMargins(Theme.dp(this, 14), Theme.dp(this, compact ? 3 : 6),
                        Theme.dp(this, 14), 0);
                cell.addView(ind, indLp);
                tabInd[i] = ind;
                // Bottom-bar cells share the width equally through weight 1, so hidden cells give
                // their space to the rest.
                nav.addView(cell, new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            // Each cell shows its own index; in two-pane layouts show maps index 0 to rightTab.
            cell.setOnClickListener(v -> show(idx));
            tabs[i] = label;
            tabIcon[i] = icon;
            tabCell[i] = cell;
            // Hide tabs the radio doesn't support.
            if ((i == 2 && !mdl.hasContacts()) || (i == 3 && !mdl.hasMessages()))
                cell.setVisibility(View.GONE);
            // Two-pane: the intercom lives in its own panel, not as a tab.
            if (twoPane && i == 0) cell.setVisibility(View.GONE);
        }
        return nav;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (content == null || intercom == null) return;
        boolean tablet = WindowSize.twoPane(config);
        boolean rail = WindowSize.rail(config);
        boolean compact = IntercomView.compactScreen(this);
        String sz = IntercomView.sizeKey(this);
        // Nothing about the layout changed: same pane mode, nav style, compactness, intercom size
        // key and PTT side.
        if (tablet == twoPane && rail == railNav && compact == shellCompact
                && sz.equals(intercomSize)
                && pttSide.equals(WindowSize.pttSide(this))) {
            // Same layout: only resize the intercom panel.
            if (twoPane) intercomPane.getLayoutParams().width =
                    Theme.dp(this, WindowSize.intercomPaneDp(config.screenWidthDp));
            // Layout is requested even in single-pane layouts, where only the two-pane width
            // update is skipped.
            intercomPane.requestLayout();
            return;
        }
        // Rebuild the shell, keeping the visible tab views; the intercom is
        // rebuilt only when its size changed.
        List<View> keep = new ArrayList<>();
        // Every child of content, whether page, overlay or editor, is collected in order so it
        // survives the rebuild.
        for (int i = 0; i < content.getChildCount(); i++) keep.add(content.getChildAt(i));
        content.removeAllViews();
        // The intercom is pulled out of whichever parent it had, content or intercomPane, and
        // dropped from keep; where it goes is decided below.
        unparent(intercom); keep.remove(intercom);
        buildShell();
        // Only a changed size key replaces the intercom; the old one is detached from the service
        // first, and the new one polls RSSI at once.
        if (!sz.equals(intercomSize)) {
            if (svc != null) intercom.detach();
            intercom = new IntercomView(this);
            intercomSize = sz;
            if (svc != null) { intercom.attach(svc); svc.pollRssi(); }
        }
        // Entering two-pane on tab 0 switches the content panel to rightTab, otherwise rightTab
        // takes the current tab; if content was empty, the page for tab is added.
        if (twoPane) {
            if (tab == 0) tab = rightTab; else rightTab = tab;
            intercomPane.addView(intercom, fill());
            if (keep.isEmpty()) keep.add(page(tab));
        } else if (tab == 0 || keep.isEmpty()) {
            tab = 0; keep.add(0, intercom);
        }
        // Kept views are re-added in their original order, which preserves the overlay stacking.
        for (View k : keep) content.addView(k, fill());
        paintTabs();
        updateModeBar();
    }

    /**
     * Clears content, dropping any overlay or editor, then adds the page; callers that open an
     * overlay must call show first.
     */
    private void show(int which) {
        // Two-pane keeps the content panel on a real tab.
        if (twoPane && which == 0) which = rightTab;
        if (twoPane) rightTab = which;
        tab = which;
        content.removeAllViews();
        // The references are cleared too, so back handling and the bars no longer see an overlay
        // or editor.
        overlay = null; editor = null;
        View page = page(which);
        // Moves the intercom back into its panel if an earlier single-pane layout left it in
        // content.
        if (twoPane && intercom != null && intercom.getParent() != intercomPane) {
            unparent(intercom); intercomPane.addView(intercom, fill());
        }
        // The page may still be attached somewhere else, such as the intercom after a layout
        // change, so it is detached first.
        unparent(page);
        content.addView(page, fill());
        paintTabs();
    }

    /**
     * Recolours all five cells from tab; an existing IconDrawable is recoloured in place,
     * otherwise a new one is created, which happens after each buildNav.
     */
    private void paintTabs() {
        int a = tab;
        for (int i = 0; i < 5; i++) {
            boolean on = i == a;
            int ink = on ? 0xFF19D3FF : -9336931;
            tabs[i].setTextColor(ink);
            if (!(tabIcon[i].getDrawable() instanceof Neo.IconDrawable))
                tabIcon[i].setImageDrawable(new Neo.IconDrawable(tabIcons[i], ink));
            else ((Neo.IconDrawable) tabIcon[i].getDrawable()).setColor(ink);
            // A rail fills the selected icon well with a rounded outline; a bottom bar paints the
            // strip and a faint gradient behind the selected cell.
            if (railNav) {
                tabInd[i].setBackground(on ? Theme.rounded(this,
                        Neo.alpha(0xFF19D3FF, 46),
                        Neo.alpha(0xFF19D3FF, 102), 1, 16) : null);
            } else {
                tabInd[i].setBackground(on ? Theme.rounded(this, 0xFF19D3FF, 0, 0, 2) : null);
                tabCell[i].setBackground(on ? new GradientDrawable(
                        GradientDrawable.Orientation.BOTTOM_TOP,
                        new int[]{0x1C19D3FF, 0x0019D3FF}) : null);
            }
        }
    }

    /**
     * Replaces the intercom with a new instance and keeps its place: the two-pane panel, or
     * content when tab 0 is shown.
     */
    public void rebuildIntercom() {
        if (svc != null) intercom.detach();
        View old = intercom;
        // Where the old view sits is read before anything is detached.
        boolean inPane = old.getParent() == intercomPane;
        intercom = new IntercomView(this);
        intercomSize = IntercomView.sizeKey(this);
        if (svc != null) intercom.attach(svc);
        if (inPane) {
            unparent(old);
            intercomPane.addView(intercom, fill());
        } else if (tab == 0) {
            // show(0) clears content, so an overlay or editor open over the intercom is closed as
            // well.
            show(0);
        }
        // The new view gets a fresh RSSI reading without waiting for the next tick.
        if (svc != null) svc.pollRssi();
    }

    /**
     * Used only for tab indexes that page has no case for.
     */
    private View placeholder(String name) {
        TextView t = Theme.label(this, Txt.s(R.string.device_main_coming_next, name), -7700560, 18f, false);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    // The screen for the mode currently running, or null.
    private ModeScreen modeScreenFor() {
        // Picks one screen in a fixed priority: band scope, SSTV (packet SSTV receive or satMode
        // 2), APRS (satMode 1, monitoring or active KISS), parrot, FT8, M17, then range; with both
        // the scope and FT8 running, the band scope wins.
        RadioService s = svc;
        if (s == null || s.packet() == null) return null;
        Runnable close = this::closeOverlay;
        if (s.scope().running()) return new BandScopeScreen(this, s, close);
        if (s.packet().sstvRx() || s.satMode() == 2) return new SstvScreen(this, s, close);
        if (s.satMode() == 1) return new AprsScreen(this, s, close);
        if (s.packet().monitoring() || s.packet().kiss().isActive()) return new AprsScreen(this, s, close);
        if (s.parrot().enabled()) return new ParrotScreen(this, s, close);
        if (s.ft8Running()) return new Ft8Screen(this, s, close);
        if (s.m17Running()) return new M17Screen(this, s, close);
        return s.rangeRunning() ? new RangeScreen(this, s, close) : null;
    }

    /** Running modes as {key, label} pairs. */
    public List<String[]> runningModes() {
        // Unlike modeScreenFor, lists every running mode rather than the first; the keys match the
        // cases of openMode.
        List<String[]> list = new ArrayList<>();
        RadioService s = svc;
        if (s == null || s.packet() == null) return list;
        PacketEngine pk = s.packet();
        if (s.scope().running())
            list.add(new String[]{"scope", Txt.s(R.string.device_main_mode_band_scope)});
        RadioService.SatState sat = s.satState();
        // Satellite SSTV takes the place of the packet SSTV entry instead of adding a second sstv
        // key; its label tells a pass still awaited from one in progress.
        if (s.satMode() == 2) {
            list.add(new String[]{"sstv", sat != null && sat.waiting
                    ? Txt.s(R.string.device_main_mode_waiting_pass, "ISS SSTV") : "ISS SSTV"});
        } else if (pk.sstvRx()) {
            list.add(new String[]{"sstv", Txt.s(R.string.device_main_mode_sstv_rx)});
        }
        // The same rule applies to APRS: satMode 1 takes the place of the monitoring or KISS
        // entry.
        if (s.satMode() == 1) {
            list.add(new String[]{"aprs", sat != null && sat.waiting
                    ? Txt.s(R.string.device_main_mode_waiting_pass, "ISS APRS") : "ISS APRS"});
        } else if (pk.monitoring() || pk.kiss().isActive()) {
            list.add(new String[]{"aprs", pk.monitoring()
                    ? Txt.s(R.string.device_main_mode_aprs_monitoring) : "KISS TNC"});
        }
        if (s.parrot().enabled())
            list.add(new String[]{"parrot", Txt.s(R.string.device_main_mode_parrot)});
        if (s.ft8Running()) list.add(new String[]{"ft8", "FT8"});
        if (s.m17Running())
            list.add(new String[]{"m17", Txt.s(R.string.device_main_mode_m17_rx)});
        if (s.rangeRunning()) list.add(new String[]{"range", rangeLabel(s)});
        return list;
    }

    /**
     * Unknown keys, and calls without a service, do nothing.
     */
    public void openMode(String key) {
        RadioService s = svc;
        if (s == null) return;
        Runnable close = this::closeOverlay;
        ModeScreen screen;
        switch (key) {
            case "parrot": screen = new ParrotScreen(this, s, close); break;
            case "ft8": screen = new Ft8Screen(this, s, close); break;
            case "m17": screen = new M17Screen(this, s, close); break;
            case "aprs": screen = new AprsScreen(this, s, close); break;
            case "sstv": screen = new SstvScreen(this, s, close); break;
            case "range": screen = new RangeScreen(this, s, close); break;
            case "scope": screen = new BandScopeScreen(this, s, close); break;
            default: return;
        }
        // Mode screens are overlays on the intercom, so another tab is switched to tab 0 first;
        // show clears content, so the overlay has to be added after it.
        if (!intercomVisible()) show(0);
        showOverlay(screen);
        // Refreshes the bars at once, and the mode bar hides while a ModeScreen overlay is open.
        updateModeBar();
    }

    public void openFt8() {
        RadioService s = svc;
        if (s == null) return;
        if (!intercomVisible()) show(0);
        showOverlay(new Ft8Screen(this, s, this::closeOverlay));
        updateModeBar();
    }

    public void openDevice() { show(4); }

    public void openM17() {
        RadioService s = svc;
        if (s == null) return;
        if (!intercomVisible()) show(0);
        showOverlay(new M17Screen(this, s, this::closeOverlay));
        updateModeBar();
    }

    public void openRange() {
        RadioService s = svc;
        if (s == null) return;
        if (!intercomVisible()) show(0);
        showOverlay(new RangeScreen(this, s, this::closeOverlay));
        updateModeBar();
    }

    public void openPager() {
        RadioService s = svc;
        if (s == null) return;
        if (!intercomVisible()) show(0);
        // PagerScreen appears in neither modeScreenFor nor runningModes, so it opens only through
        // this call.
        showOverlay(new PagerScreen(this, s, this::closeOverlay));
        updateModeBar();
    }

    public void openBandScope() {
        RadioService s = svc;
        if (s == null) return;
        if (!intercomVisible()) show(0);
        showOverlay(new BandScopeScreen(this, s, this::closeOverlay));
        updateModeBar();
    }

    /**
     * Returns false when no mode is running, so callers can fall back; the mode bar's tap ignores
     * the result.
     */
    public boolean openModeScreen() {
        ModeScreen screen = modeScreenFor();
        if (screen == null) return false;
        if (!intercomVisible()) show(0);
        showOverlay(screen);
        updateModeBar();
        return true;
    }

    // Text for the mode bar, or null when no mode is running.
    private String modeLabel() {
        // The order is close to modeScreenFor, except that M17 is checked here before FT8, while
        // modeScreenFor checks FT8 first.
        RadioService s = svc;
        if (s == null || s.packet() == null) return null;
        PacketEngine pk = s.packet();
        if (s.scope().running()) {
            int hz = s.scope().currentHz();
            // hz of 0 or less gives the plain label; otherwise the label carries the frequency
            // with 4 decimals.
            return hz > 0 ? Txt.s(R.string.device_main_bar_scope_at, Txt.freqMhz(hz, 4))
                    : Txt.s(R.string.device_main_bar_scope);
        }
        RadioService.SatState sat = s.satState();
        // Reads satellite state rather than satMode(); the HH:mm time of sat.aos is formatted in
        // the device's default time zone with US digits.
        if (sat != null && sat.mode != 0) {
            String name = sat.mode == 2 ? "\ud83d\udcfa  ISS SSTV" : "\ud83d\udce1  ISS APRS";
            return sat.waiting
                    ? Txt.s(R.string.device_main_bar_sat_next, name,
                    new SimpleDateFormat("HH:mm", Locale.US).format(new Date(sat.aos)))
                    : Txt.s(R.string.device_main_bar_sat_now, name);
        }
        if (pk.sstvRx()) return Txt.s(R.string.device_main_bar_sstv_rx);
        if (pk.monitoring())
            return Txt.s(R.string.device_main_bar_aprs, Txt.freqMhz(s.aprsMonitorHz(), 3));
        if (pk.kiss().isActive()) return "\ud83d\udce1  KISS TNC";
        if (s.parrot().enabled()) return Txt.s(R.string.device_main_bar_parrot);
        if (s.m17Running()) {
            M17Station.Heard heard = s.m17().current();
            // No station heard gives the listening text, a heard entry with an empty source gives
            // receiving, and otherwise source and destination are shown.
            return heard == null ? Txt.s(R.string.device_main_bar_m17_listening)
                    : heard.src.isEmpty() ? Txt.s(R.string.device_main_bar_m17_receiving)
                    : Txt.s(R.string.device_main_bar_m17_heard, heard.src, heard.dst);
        }
        if (s.ft8Running())
            return Txt.s(s.ft8().txEnabled() ? R.string.device_main_bar_ft8_tx
                    : R.string.device_main_bar_ft8_listening);
        if (s.rangeRunning()) return "\ud83d\udccf  " + rangeLabel(s);
        return null;
    }

    /**
     * Names the range role, base or rover, inside the shared range text.
     */
    private static String rangeLabel(RadioService s) {
        return Txt.s(R.string.range_mode_bar,
                Txt.s(s.range().role() == RangeStation.Role.BASE ? R.string.range_role_base
                        : R.string.range_role_rover));
    }

    /**
     * Starts hidden; updateModeBar toggles it. The whole bar is the tap target and opens the
     * running mode's screen.
     */
    private LinearLayout buildModeBar() {
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setVisibility(View.GONE);
        bar.setBackgroundColor(Neo.alpha(-13899142, 38));
        bar.setPadding(Theme.dp(this, 16), Theme.dp(this, 9), Theme.dp(this, 12), Theme.dp(this, 9));
        modeBarText = Neo.text(this, "", -8587858, 15f, Neo.uiSemi(this));
        modeBarText.setSingleLine(true);
        // The text takes the leftover width, leaving the open label at its natural size on the
        // right.
        bar.addView(modeBarText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView open = Neo.text(this, Txt.s(R.string.device_main_bar_open), -13899142, 14f, Neo.ui(this));
        Neo.tracking(open, 0.1f);
        bar.addView(open);
        bar.setOnClickListener(v -> openModeScreen());
        bar.setContentDescription(Txt.s(R.string.device_main_bar_open_desc));
        return bar;
    }

    /**
     * Tapping the bar or Change opens RegionSheet and passes dismiss, so the sheet can close the
     * card the same way the close icon does.
     */
    private LinearLayout buildRegionBar() {
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setVisibility(View.GONE);
        bar.setBackgroundColor(Neo.alpha(0xFF19D3FF, 34));
        bar.setPadding(Theme.dp(this, 16), Theme.dp(this, 8), Theme.dp(this, 6), Theme.dp(this, 8));
        regionBarText = Neo.text(this, "", -7345665, 14.5f, Neo.uiSemi(this));
        bar.addView(regionBarText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView change = Neo.text(this, Txt.s(R.string.device_main_region_change), 0xFF19D3FF, 14f, Neo.ui(this));
        Neo.tracking(change, 0.1f);
        change.setPadding(Theme.dp(this, 10), Theme.dp(this, 6), Theme.dp(this, 6), Theme.dp(this, 6));
        bar.addView(change);
        ImageView close = Neo.iconButton(this, "close", -7494984, Txt.s(R.string.device_main_region_dismiss));
        bar.addView(close, new LinearLayout.LayoutParams(Theme.dp(this, 40), Theme.dp(this, 40)));
        // Dismissing marks the card done through Region, hides the bar and refreshes the Device
        // view's region line.
        Runnable dismiss = () -> {
            Region.dismissCard(this);
            updateRegionBar();
            if (device != null) device.updateRegion();
        };
        View.OnClickListener openSheet = v -> RegionSheet.show(this, svc, dismiss);
        bar.setOnClickListener(openSheet);
        change.setOnClickListener(openSheet);
        close.setOnClickListener(v -> dismiss.run());
        return bar;
    }

    private void updateRegionBar() {
        if (regionBar == null) return;
        // Shown only over the bare intercom, with no overlay or editor, and only while Region
        // reports the card as pending.
        boolean shown = intercomVisible() && overlay == null && editor == null
                && Region.cardPending(this);
        if (shown) {
            Region r = Region.current(this);
            String roaming = Region.roamingIn(this);
            String how = Region.howText(Region.how(this));
            // Three texts: without a chosen region it asks for one; while roaming it names the
            // region, how it was set, the country and the APRS frequency; otherwise the region,
            // how it was set and the frequency.
            regionBarText.setText(!r.chosen ? Txt.s(R.string.device_main_region_choose)
                    : roaming != null
                    ? Txt.s(R.string.device_main_region_roaming, r.name, how,
                    RegionTable.countryName(roaming), r.aprsMhz())
                    : Txt.s(R.string.device_main_region_set, r.name, how, r.aprsMhz()));
        }
        int vis = shown ? View.VISIBLE : View.GONE;
        // Visibility is set only when it changes, since this runs every second from modeTick.
        if (regionBar.getVisibility() != vis) regionBar.setVisibility(vis);
    }

    /**
     * Runs every second from modeTick and after each overlay change, and refreshes the region bar
     * first.
     */
    private void updateModeBar() {
        updateRegionBar();
        if (modeBar == null) return;
        String label = modeLabel();
        // Hidden while a mode screen overlay or the editor is open, even when a mode is running.
        boolean shown = label != null && !(overlay instanceof ModeScreen) && editor == null;
        int vis = shown ? View.VISIBLE : View.GONE;
        if (modeBar.getVisibility() != vis) modeBar.setVisibility(vis);
        // The text is replaced only when it differs, which keeps the once-a-second tick cheap.
        if (shown && !label.contentEquals(modeBarText.getText())) modeBarText.setText(label);
        // A mode already running at the first check opens its screen once.
        if (label != null && !modeScreenOffered) {
            modeScreenOffered = true;
            if (overlay == null && editor == null && intercomVisible()) openModeScreen();
        }
        // A first check with nothing running also sets the flag, so a mode started later never
        // opens its screen by itself.
        if (label == null) modeScreenOffered = true;
    }

    /**
     * The previous overlay is removed first, then the new one is added as the top child of
     * content.
     */
    private void showOverlay(View v) {
        closeOverlay();
        overlay = v;
        content.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Refreshes the bars even when no overlay was open.
     */
    private void closeOverlay() {
        if (overlay != null) {
            content.removeView(overlay);
            overlay = null;
        }
        updateModeBar();
    }

    public void pickImage(Consumer<Uri> onPicked) {
        // Only the newest callback is kept; a second call before the result replaces the first.
        imagePick = onPicked;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        try {
            // Request code 77 routes the result to imagePick in onActivityResult.
            startActivityForResult(i, 77);
        } catch (Throwable t) {
            Toast.makeText(this, Txt.s(R.string.device_main_no_picture_app), Toast.LENGTH_LONG).show();
        }
    }

    public void pickDocument(Consumer<Uri> onPicked) {
        docPick = onPicked;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        try {
            startActivityForResult(i, 79);
        } catch (Throwable t) {
            Toast.makeText(this, Txt.s(R.string.device_main_no_file_picker), Toast.LENGTH_LONG).show();
        }
    }

    public void pickFolder(Consumer<Uri> onPicked) {
        folderPick = onPicked;
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        try {
            startActivityForResult(i, 78);
        } catch (Throwable t) {
            Toast.makeText(this, Txt.s(R.string.device_main_no_file_picker), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // A cancelled pick, or one without data or a URI, still clears the matching callback
        // without calling it.
        boolean ok = result == RESULT_OK && data != null && data.getData() != null;
        if (code == 79 && docPick != null) {
            // The callback is cleared before it runs, so a callback that starts another pick is
            // not overwritten afterwards.
            Consumer<Uri> c = docPick;
            docPick = null;
            if (ok) c.accept(data.getData());
            return;
        }
        if (code == 78 && folderPick != null) {
            Consumer<Uri> c = folderPick;
            folderPick = null;
            if (ok) c.accept(data.getData());
            return;
        }
        if (code == 77 && imagePick != null) {
            Consumer<Uri> c = imagePick;
            imagePick = null;
            if (ok) c.accept(data.getData());
        }
    }

    // Keypad radios: digits type a channel number, up/down step channels,
    // left/right move focus, menu opens the intercom menu.
    private boolean keypadKey(KeyEvent e) {
        View focus = getCurrentFocus();
        // Returns false while a text field has focus, so digits and arrows reach the editor.
        if (typing()) return false;
        int code = e.getKeyCode();
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        // Intercom-only keys act only on the bare intercom, with no overlay or editor on top.
        boolean onIntercom = intercomVisible() && overlay == null && editor == null;
        int digit;
        // Top-row and numpad digits map to 0..9; KEYCODE_NUMPAD_7 gives 7, and any other key gives
        // -1.
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) digit = code - KeyEvent.KEYCODE_0;
        else if (code >= KeyEvent.KEYCODE_NUMPAD_0 && code <= KeyEvent.KEYCODE_NUMPAD_9)
            digit = code - KeyEvent.KEYCODE_NUMPAD_0;
        else digit = -1;
        if (onIntercom && digit >= 0) {
            // Only the first down of a press adds a digit; the up and any repeats are still
            // consumed so they do not reach the views.
            if (down && e.getRepeatCount() == 0 && typedChannel.digit(digit)) showTypedChannel();
            return true;
        }
        // The confirm and cancel keys mean something only while a number is being typed.
        if (onIntercom && typedChannel.active()) {
            if (code == KeyEvent.KEYCODE_POUND || code == KeyEvent.KEYCODE_ENTER
                    || code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_NUMPAD_ENTER) {
                if (down && e.getRepeatCount() == 0) commitTypedChannel();
                return true;
            }
            if (code == KeyEvent.KEYCODE_STAR || code == KeyEvent.KEYCODE_BACK
                    || code == KeyEvent.KEYCODE_DEL) {
                // Cancel acts on key-up, clearing the digits, the pending auto-commit and the
                // intercom's typed display.
                if (!down) {
                    typedChannel.clear();
                    ui.removeCallbacks(typedCommit);
                    intercom.showTyped(null);
                }
                return true;
            }
        }
        if (onIntercom && (code == KeyEvent.KEYCODE_DPAD_UP || code == KeyEvent.KEYCODE_DPAD_DOWN)) {
            if (down && svc != null) {
                int step = code == KeyEvent.KEYCODE_DPAD_UP ? 1 : -1;
                // Each key-down, repeats included, steps on a new thread.
                new Thread(() -> svc.stepChannel(step)).start();
            }
            return true;
        }
        if (onIntercom && (code == KeyEvent.KEYCODE_DPAD_LEFT || code == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            if (down) {
                int dir = code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_FORWARD : View.FOCUS_BACKWARD;
                // Focus moves on from the focused view, or from the intercom when nothing has
                // focus; with no next view, the intercom takes focus in that direction.
                View next = focus != null ? focus.focusSearch(dir) : intercom.focusSearch(dir);
                if (next != null) next.requestFocus();
                else intercom.requestFocus(dir);
            }
            return true;
        }
        // Menu works from any screen: on key-up it returns to the intercom if needed and opens the
        // intercom menu.
        if (code == KeyEvent.KEYCODE_MENU) {
            if (!down && e.getRepeatCount() == 0) {
                if (!onIntercom) show(0);
                intercom.openMenu();
            }
            return true;
        }
        // MOVE_END and ENDCALL go back to the intercom on key-up; every other key falls through to
        // normal dispatch.
        if (code != KeyEvent.KEYCODE_MOVE_END && code != KeyEvent.KEYCODE_ENDCALL) return false;
        if (!down && !onIntercom) show(0);
        return true;
    }

    private void showTypedChannel() {
        // Each new digit restarts the 2500 ms timer, so the number commits 2.5 s after the last
        // digit typed.
        ui.removeCallbacks(typedCommit);
        ui.postDelayed(typedCommit, 2500);
        // A toast shows the number when the intercom does not display it.
        if (!intercom.showTyped(typedChannel.text()))
            Toast.makeText(this, typedChannel.text(), Toast.LENGTH_SHORT).show();
    }

    private void commitTypedChannel() {
        ui.removeCallbacks(typedCommit);
        // The typed number is taken and the display cleared before the checks, so a negative
        // result or a missing service ends with nothing selected.
        int number = typedChannel.take();
        intercom.showTyped(null);
        if (number < 0) return;
        RadioService s = svc;
        if (s == null) return;
        // Selection runs off the main thread; an error message comes back to the main thread as a
        // long toast.
        new Thread(() -> {
            String err = s.trySelectChannel(number);
            if (err != null) ui.post(() -> Toast.makeText(this, err, Toast.LENGTH_LONG).show());
        }).start();
    }

    private boolean typing() {
        View focus = getCurrentFocus();
        // True when the focused view reports itself as a text editor.
        return focus != null && focus.onCheckIsTextEditor();
    }

    // Drops any PTT held by a key, mouse button or volume key.
    private void releaseKeyPtt() {
        // Each source is unkeyed only if it holds TX, and each one sends its own ptt(false).
        if (appKeyDown) {
            appKeyDown = false;
            if (svc != null) svc.ptt(false);
        }
        if (mouseKeyDown) {
            ui.removeCallbacks(mouseRelease);
            mouseKeyDown = false;
            mouseStream = false;
            if (svc != null) svc.ptt(false);
        }
        if (volPttDown) {
            volPttDown = false;
            if (svc != null) svc.ptt(false);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Focus moving to another window can send the key-up there, so any held PTT is dropped
        // here.
        if (!hasFocus) releaseKeyPtt();
    }

    // Mouse-button PTT; returns true when the event is consumed here.
    private boolean mousePtt(MotionEvent e) {
        // Only mouse events count, and only with a bound service and a configured button; a button
        // value of 0 disables mouse PTT.
        if (!e.isFromSource(InputDevice.SOURCE_MOUSE) || svc == null) return false;
        int button = CustomPttKey.mouseButton(this);
        if (button == 0) return false;
        // The configured button is a bitmask tested against the event's current button state.
        boolean held = (e.getButtonState() & button) != 0;
        if (held) {
            // Any held event cancels a pending release, so a gap shorter than MOUSE_RELEASE_MS
            // does not unkey.
            ui.removeCallbacks(mouseRelease);
            if (!mouseKeyDown) {
                mouseKeyDown = true;
                svc.ptt(true);
            }
        } else if (mouseKeyDown) {
            ui.removeCallbacks(mouseRelease);
            ui.postDelayed(mouseRelease, MOUSE_RELEASE_MS);
        }
        int action = e.getActionMasked();
        // Press and release events for the PTT button itself are always consumed.
        if ((action == MotionEvent.ACTION_BUTTON_PRESS || action == MotionEvent.ACTION_BUTTON_RELEASE)
                && e.getActionButton() == button) return true;
        // A down starts a consumed stream only when the PTT button is the only button held;
        // pressing it together with another button lets the gesture reach the views.
        if (action == MotionEvent.ACTION_DOWN)
            mouseStream = (e.getButtonState() & ~button) == 0 && held;
        boolean ours = mouseStream;
        // The stream ends at up or cancel, but that final event is still consumed because ours was
        // read first.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) mouseStream = false;
        return ours;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // Mouse PTT is tried first, so a consumed event never reaches the views.
        return mousePtt(e) || super.dispatchTouchEvent(e);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent e) {
        return mousePtt(e) || super.dispatchGenericMotionEvent(e);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the activity drops every held PTT source.
        releaseKeyPtt();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        // Order: device-report key capture, the custom-PTT hook, keys the service's custom PTT
        // claims, the app PTT combo, keypad navigation, volume-up PTT, then normal dispatch. While
        // a capture consumer is set, every key goes to it alone.
        Consumer<KeyEvent> capture = DeviceReport.keyCapture;
        if (capture != null) {
            capture.accept(e);
            return true;
        }
        Consumer<KeyEvent> custom = CustomPttKey.activityKey;
        if (custom != null) {
            custom.accept(e);
            return true;
        }
        if (svc != null && svc.customPttConsumes(e.getKeyCode())) return true;
        // The app PTT combo is ignored while typing, so its keys reach the text field.
        if (svc != null && CustomPttKey.matchesApp(this, e) && !typing()) {
            // A down keys TX once and later downs are swallowed; actions other than down and up
            // fall through to the checks below.
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                if (!appKeyDown) {
                    appKeyDown = true;
                    svc.ptt(true);
                }
                return true;
            }
            if (e.getAction() == KeyEvent.ACTION_UP) {
                if (appKeyDown) {
                    appKeyDown = false;
                    svc.ptt(false);
                }
                return true;
            }
        }
        if (keypad && keypadKey(e)) return true;
        // Optional: hold volume-up to talk while the intercom is visible.
        if (e.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP && intercomVisible() && svc != null
                && getSharedPreferences("radio", MODE_PRIVATE).getBoolean("volPtt", false)) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                // Only the first down keys TX; the key is consumed, so the system volume does not
                // change while talking.
                if (e.getRepeatCount() == 0 && !volPttDown) {
                    volPttDown = true;
                    svc.ptt(true);
                }
                return true;
            }
            if (e.getAction() == KeyEvent.ACTION_UP) {
                if (volPttDown) {
                    volPttDown = false;
                    svc.ptt(false);
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(e);
    }

    /**
     * Back unwinds in order: help sub-page, overlay, editor, message thread, then the home tab
     * (the intercom in single-pane, Channels in two-pane), and only from there leaves the
     * activity.
     */
    @Override public void onBackPressed() {
        // A HelpView's own sub-pages step back first.
        if (overlay instanceof HelpView && ((HelpView) overlay).back()) return;
        if (overlay != null) { closeOverlay(); return; }
        if (editor != null) { content.removeView(editor); editor = null; return; }
        if (tab == 3 && messages.back()) return; // thread back to the list
        if (!twoPane && tab != 0) { show(0); return; }
        if (twoPane && tab != 1) { show(1); return; }
        super.onBackPressed();
    }

    /**
     * Quit the app: either hand the radio back or switch it off, then
     * unbind and remove the task.
     */
    public void exitApp(boolean handBackToRadio) {
        // Without a service it just finishes; otherwise the toast, the unbind and the finish all
        // wait for the service's exit callback, whose ok value is not checked.
        RadioService s = svc;
        if (s == null) { finishAndRemoveTask(); return; } // nothing bound
        s.exit(handBackToRadio, ok -> {
            Toast.makeText(this, Txt.s(handBackToRadio
                    ? R.string.device_main_exit_handed_back
                    : R.string.device_main_exit_switched_off), Toast.LENGTH_LONG).show();
            try { unbindService(conn); } catch (Throwable ignored) {}
            finishAndRemoveTask();
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Read back in onCreate, which clamps it into 0..4.
        out.putInt(STATE_TAB, tab);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (finishReceiver != null) {
            try { unregisterReceiver(finishReceiver); } catch (Throwable ignored) {}
        }
        // Both timers are removed so the handler stops holding this activity.
        ui.removeCallbacks(rssiTick);
        ui.removeCallbacks(modeTick);
        // Views are detached only when a service was bound to them.
        if (svc != null) {
            intercom.detach(); diagnostics.detach(); channels.detach(); messages.detach(); device.detach();
        }
        // When the finish receiver or exitApp has already unbound, this throws and is ignored.
        try { unbindService(conn); } catch (Throwable ignored) {}
    }
}
