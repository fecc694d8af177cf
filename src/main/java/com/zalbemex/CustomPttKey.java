/*
 * Binds a hardware key or mouse button as a push-to-talk trigger, then reports that key's presses
 * and releases. A root learn reads `getevent -pl` through parseDevices and addBus, then streams
 * `getevent -l` through parse and keeps the first key that goes down and comes back up. An in-app
 * learn instead installs the activityKey and activityMotion hooks, which the foreground activity
 * feeds. Either result goes through check, checkApp or checkMouse, and any blocking finding stops
 * the save. save writes the binding to the "radio" preferences, which saved, enabled and appMode
 * read back. At run time, Listener follows a root binding through getevent, while matchesApp and
 * mouseButton serve in-app bindings.
 */
package com.zalbemex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.zalbemex.radio.i18n.Txt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cannot be instantiated. Shared state lives only in the two static hooks, the "radio" preferences
 * and each Listener instance.
 */
public final class CustomPttKey {

    private CustomPttKey() {
    }

    /** Hooks the foreground activity forwards its key and motion events to; set only while a learn runs. */
    public static volatile Consumer<KeyEvent> activityKey;
    /**
     * learnInApp sets both hooks, learn sets only activityKey, and both clear them before
     * returning. They are volatile, so a hook set or cleared on the learning thread is seen by
     * whichever thread delivers the events.
     */
    public static volatile Consumer<MotionEvent> activityMotion;

    // ── The output parsers — line by line, no root, no device. ──────────────

    private static final Pattern ADD = Pattern.compile("^add device \\d+: (\\S+)");

    /**
     * Takes the quoted text after "name:". parseDevices only uses it once an "add device N:
     * <path>" header matched by ADD has supplied the path.
     */
    private static final Pattern NAME = Pattern.compile("^\\s*name:\\s*\"(.*)\"");

    // Key names such as "KEY_F24" or "BTN_0".
    private static final Pattern KEYNAME = Pattern.compile("\\b((?:KEY|BTN)_[A-Z0-9_]+)\\b");

    // Bare hex codes in "KEY (xxxx)" bitmask lines, matched as whole
    // whitespace-separated tokens.
    private static final Pattern KEYHEX = Pattern.compile("(?<=\\s)([0-9a-f]{4})(?=\\s|$)");

    // `getevent` streams: "[ts]? /dev/input/eventN: EV_KEY KEY_X (DOWN|UP|REPEAT|value)"
    private static final Pattern KEYLINE = Pattern.compile(
            "^(?:\\[[^]]*]\\s*)?(?:(/dev/input/\\S+?):\\s+)?EV_KEY\\s+(\\S+)\\s+(DOWN|UP|REPEAT|[0-9a-fA-F]{8})\\s*$");

    /**
     * One input node from the `getevent -pl` listing. keys mixes symbolic names such as KEY_F24
     * with four-digit lowercase hex codes from the KEY bitmask, kept in first-seen order.
     * Listener's loop matches a saved code against this set by exact string.
     */
    public static final class Device {
        public final String path, name;
        public final Set<String> keys = new LinkedHashSet<>();
        public boolean touch;          // has multitouch axes or BTN_TOUCH
        public String bus = "";        // bus id from /proc/bus/input/devices, e.g. "0005"

        Device(String p, String n) {
            path = p;
            name = n;
        }
    }

    /** One captured key state change. */
    public static final class Event {
        /**
         * path is null when the line had no "/dev/input/...:" prefix; learn then accepts a release
         * from any node.
         */
        public final String path, code;
        /**
         * Any other eight-digit hex value is kept as parsed, so "00000001" also gives 1.
         */
        public final int value; // 1 = DOWN, 0 = UP, 2 = REPEAT

        Event(String p, String c, int v) {
            path = p;
            code = c;
            value = v;
        }
    }

    /**
     * Parse {@code getevent -pl} output into one Device per /dev/input/eventN
     * node, keyed by its path.
     */
    public static Map<String, Device> parseDevices(String getevent) {
        // Keyed by node path; a later block for the same path replaces the earlier Device.
        Map<String, Device> out = new HashMap<>();
        // cur is the device being filled. pendingPath holds the header's path until its name line
        // arrives, so lines between a header and its name are credited to no one.
        Device cur = null;
        boolean inKeys = false;
        String pendingPath = null;
        // An empty input splits into a single empty line, matches nothing and yields an empty map,
        // which learn reports as finding no devices.
        for (String line : getevent.split("\n")) {
            Matcher add = ADD.matcher(line);
            // A new header ends the previous device: cur is cleared so that lines before the new
            // name line do not land on the old device.
            if (add.find()) {
                pendingPath = add.group(1);
                cur = null;
                inKeys = false;
                continue;
            }
            Matcher nm = NAME.matcher(line);
            // A name line only starts a device once some header has supplied a path.
            if (nm.find() && pendingPath != null) {
                cur = new Device(pendingPath, nm.group(1));
                out.put(pendingPath, cur);
                continue;
            }
            // Lines before the first named device are ignored.
            if (cur == null) continue;
            // Multitouch position axes or BTN_TOUCH mark a touch panel, which check refuses and
            // learn skips.
            if (line.contains("ABS_MT_POSITION") || line.contains("BTN_TOUCH")) cur.touch = true;
            // The "KEY (" line opens the key bitmask section. Its own codes are still read below,
            // after the header text has been stripped.
            if (line.contains("KEY (")) inKeys = true;
            else if (line.contains("SW  (") || line.contains("ABS (") || line.contains("REL (")
                    || line.contains("LED (") || line.contains("MSC (") || line.contains("input props")) {
                // Another section starts; its line is not read for keys.
                inKeys = false;
                continue;
            }
            // Symbolic names are taken from every line of the device except a section header, so
            // the names in `-l` style output land here.
            Matcher kn = KEYNAME.matcher(line);
            while (kn.find()) cur.keys.add(kn.group(1));
            if (inKeys) {
                // Replaces everything up to "KEY (nnnn):" with a space so KEYHEX's whitespace
                // lookbehind can match the first code. For example, "    KEY (0001): 0072  0073"
                // becomes "  0072  0073", which adds 0072 and 0073. Continuation lines have no
                // header and pass through unchanged.
                String hexes = line.replaceFirst(".*KEY \\([0-9a-fA-F]+\\):", " ");
                Matcher kh = KEYHEX.matcher(hexes);
                while (kh.find()) cur.keys.add(kh.group(1));
            }
        }
        return out;
    }

    /** Fill {@link Device#bus} from {@code /proc/bus/input/devices} output. */
    public static void addBus(Map<String, Device> devices, String procInput) {
        // Walks the blocks in order. An "I:" line sets the current bus, and the following "N:"
        // line gives that bus to every Device with exactly that name. If several blocks share a
        // name, the last one wins.
        String bus = null;
        for (String line : procInput.split("\n")) {
            if (line.startsWith("I:")) {
                Matcher m = Pattern.compile("Bus=([0-9a-fA-F]{4})").matcher(line);
                // Lowercased; an "I:" line without a Bus field resets bus to null, so that block's
                // name is skipped.
                bus = m.find() ? m.group(1).toLowerCase(Locale.US) : null;
            } else if (line.startsWith("N:") && bus != null) {
                Matcher m = Pattern.compile("Name=\"(.*)\"").matcher(line);
                if (m.find()) {
                    for (Device d : devices.values()) {
                        if (d.name.equals(m.group(1))) d.bus = bus;
                    }
                }
            }
        }
    }

    /**
     * Trims the line and matches KEYLINE. It returns null for sync events, headers, blank lines or
     * anything else, so callers simply skip on null.
     */
    public static Event parse(String line) {
        Matcher m = KEYLINE.matcher(line.trim());
        if (!m.find()) return null;
        String s = m.group(3);
        // DOWN is 1, UP is 0 and REPEAT is 2; any other value is the eight-digit hex. Parsing as a
        // long and then casting keeps "ffffffff" from overflowing Integer.parseInt; it becomes -1.
        int value = "DOWN".equals(s) ? 1 : "UP".equals(s) ? 0 : "REPEAT".equals(s)
                ? 2 : (int) Long.parseLong(s, 16);
        // group(1) is null when the line carried no device path.
        return new Event(m.group(1), m.group(2), value);
    }

    /** Human-readable label for an evdev key code, optionally naming its device. */
    public static String friendly(String device, String code) {
        // A null code means nothing is bound, and it gets the "no key" label.
        if (code == null) return Txt.s(R.string.device_ptt_no_key);
        // The AccDet test is a case-insensitive search in the device name. It switches the media
        // and volume keys below to their headset-button wording.
        boolean acc = device != null && device.toUpperCase(Locale.US).contains("ACCDET");
        switch (code) {
            case "KEY_PLAYPAUSE": case "KEY_MEDIA": case "KEY_PHONE":
                // On an AccDet (headset jack) device these are the headset button.
                return Txt.s(acc ? R.string.device_ptt_headset_button
                        : R.string.device_ptt_play_pause);
            case "KEY_VOICECOMMAND":
                return Txt.s(acc ? R.string.device_ptt_headset_button_hold
                        : R.string.device_ptt_voice_command);
            case "KEY_VOLUMEUP":
                return Txt.s(acc ? R.string.device_ptt_headset_volume_up
                        : R.string.device_ptt_volume_up);
            case "KEY_VOLUMEDOWN":
                return Txt.s(acc ? R.string.device_ptt_headset_volume_down
                        : R.string.device_ptt_volume_down);
            case "KEY_CAMERA":
                return Txt.s(R.string.device_ptt_camera_button);
        }
        // Generic form: "KEY_F24" gives "F24", "BTN_TRIGGER_HAPPY" gives "TRIGGER HAPPY", and a
        // hex code such as "0072" stays as it is. "KEY_" alone would strip to an empty string, so
        // the raw code is used instead.
        String pretty = code.replaceFirst("^(KEY|BTN)_", "").replace('_', ' ');
        if (pretty.isEmpty()) pretty = code;
        // A BTN_ on some device is a button, not a keyboard key.
        boolean btn = code.startsWith("BTN_");
        // With no device name, the unqualified template is used; otherwise the device name is
        // appended as the second argument.
        if (device == null || device.isEmpty())
            return Txt.s(btn ? R.string.device_ptt_button_named
                    : R.string.device_ptt_key_named, pretty);
        return Txt.s(btn ? R.string.device_ptt_button_named_on
                : R.string.device_ptt_key_named_on, pretty, device);
    }

    // ── Warnings. ────────────────────────────────────────────────────────────

    public static final class Finding {
        /**
         * Learn callers treat any Finding with block set as a reason to refuse the save (see
         * blocked).
         */
        public final boolean block; // refuse to save, not just warn
        public final String text;

        Finding(boolean block, String text) {
            this.block = block;
            this.text = text;
        }

        @Override
        public String toString() {
            // The prefix tells a refusal from a warning when findings are shown as plain text.
            return (block ? "⛔ " : "⚠ ") + text;
        }
    }

    /** What we know about how a key behaved beyond the press itself. */
    public static final class Seen {
        public boolean officialPtt;    // a push-to-talk broadcast fired while it was held
        public boolean volPtt;         // the Volume-PTT setting is on
        public boolean wheelTalk;      // the wheelTalk setting is on
        public long holdMs = -1;       // hold duration; -1 if the key-up never came
        public final java.util.List<String> opened = new java.util.ArrayList<>(); // apps resumed during the learn
    }

    /**
     * Evdev names of home, back, menu, app-switch and search keys; check refuses them outright.
     */
    static final Set<String> NAV = new HashSet<>(Arrays.asList(
            "KEY_HOME", "KEY_BACK", "KEY_MENU", "KEY_APPSELECT", "KEY_HOMEPAGE", "KEY_SEARCH"));

    /**
     * Media and headset keys; check only warns about them, and adds a second warning when
     * wheelTalk is on.
     */
    static final Set<String> MEDIA = new HashSet<>(Arrays.asList(
            "KEY_PLAYPAUSE", "KEY_MEDIA", "KEY_PHONE", "KEY_VOICECOMMAND", "KEY_PLAYCD",
            "KEY_PAUSECD", "KEY_NEXTSONG", "KEY_PREVIOUSSONG", "KEY_STOPCD", "KEY_ASSISTANT"));

    // Shortest hold that counts as a key that can be held.
    static final long MIN_HOLD_MS = 250;

    /**
     * Everything worth refusing or warning about, for a key that was just
     * learned. {@code Finding.block} ones stop the save.
     */
    public static List<Finding> check(Device d, String code, Seen seen) {
        // Blocking findings are added first and warnings after, in the order of the checks below.
        List<Finding> out = new ArrayList<>();
        // An unknown device gives "", so the regex and AccDet tests below need no null checks.
        String name = d == null ? "" : d.name;

        // officialPtt means the device profile's own PTT broadcast fired during the hold, so the
        // key is already the built-in PTT.
        if (seen.officialPtt)
            out.add(new Finding(true, Txt.s(R.string.device_ptt_check_own_ptt)));
        if ("KEY_POWER".equals(code))
            out.add(new Finding(true, Txt.s(R.string.device_ptt_check_power)));
        if (NAV.contains(code))
            out.add(new Finding(true, Txt.s(R.string.device_ptt_check_nav)));
        if (d != null && d.touch)
            out.add(new Finding(true, Txt.s(R.string.device_ptt_check_touch)));
        // A device name matching any of these fingerprint-sensor names or starting a "uinput-"
        // node is refused; the match is case-insensitive.
        if (name.matches("(?i).*(fingerprint|fortsense|goodix|fpc|silead|chipone|uinput-).*"))
            out.add(new Finding(true, Txt.s(R.string.device_ptt_check_fingerprint)));

        // -1 means no release arrived within the learn window. A hold of 120 ms is under
        // MIN_HOLD_MS and blocks, with "120" in the message; 250 ms passes.
        if (seen.holdMs < 0)
            out.add(new Finding(true, Txt.s(R.string.device_ptt_check_no_release)));
        else if (seen.holdMs < MIN_HOLD_MS)
            out.add(new Finding(true, Txt.s(R.string.device_ptt_check_no_hold,
                    String.valueOf(seen.holdMs))));

        // One non-blocking warning for each app resumed during the learn.
        for (String pkg : seen.opened)
            out.add(new Finding(false, Txt.s(R.string.device_ptt_check_opens_app, pkg)));

        // Volume keys always get a warning. The Volume-PTT clash is added only for volume-up when
        // that setting is on.
        if ("KEY_VOLUMEUP".equals(code) || "KEY_VOLUMEDOWN".equals(code)) {
            out.add(new Finding(false, Txt.s(R.string.device_ptt_check_volume)));
            // The Volume-PTT clash is only warned about for a volume-up key
            // that isn't on an AccDet device.
            if (seen.volPtt && "KEY_VOLUMEUP".equals(code)
                    && !name.toUpperCase(Locale.US).contains("ACCDET")) {
                out.add(new Finding(false, Txt.s(R.string.device_ptt_check_vol_ptt)));
            }
        }
        if (MEDIA.contains(code)) {
            out.add(new Finding(false, Txt.s(R.string.device_ptt_check_media)));
            if (seen.wheelTalk)
                out.add(new Finding(false, Txt.s(R.string.device_ptt_check_wheel)));
        }
        if ("KEY_CAMERA".equals(code) || "KEY_CAMERA_FOCUS".equals(code)) {
            out.add(new Finding(false, Txt.s(R.string.device_ptt_check_camera)));
        }
        // bus is "" unless addBus matched the device by name. Only bus "0005" adds the Bluetooth
        // warning.
        if ("0005".equals(d == null ? "" : d.bus)) {
            out.add(new Finding(false, Txt.s(R.string.device_ptt_check_bluetooth)));
        }
        return out;
    }

    /**
     * True if any finding blocks; an empty list never blocks.
     */
    public static boolean blocked(List<Finding> findings) {
        for (Finding f : findings) if (f.block) return true;
        return false;
    }

    /**
     * Packages that were resumed during a learn window, out of the raw
     * {@code logcat -b events} timeline, without {@code ownPkg} and without
     * duplicates.
     */
    public static java.util.List<String> openedApps(String logcat, String ownPkg) {
        // Packages keep their first-seen order; list.contains removes duplicates.
        java.util.List<String> out = new java.util.ArrayList<>();
        // The capture stops at "/", "," or "]", taking the package from
        // "[userId,package/activity". For example, "[0,com.example/.Main" yields com.example.
        Matcher m = Pattern
                .compile("(?:wm|am)_set_resumed_activity: \\[\\d+,([^/,\\]]+)/")
                .matcher(logcat);
        while (m.find()) {
            String pkg = m.group(1);
            if (!pkg.equals(ownPkg) && !out.contains(pkg)) out.add(pkg);
        }
        return out;
    }

    // ── Saved binding ───────────────────────────────────────────────────────

    public static final class Key {
        /**
         * device is an input device name, where "" matches any device in matchesApp. code is an
         * evdev name for a root binding, or a KEYCODE_/MOUSE_ name for an in-app one.
         */
        public final String device, code;

        /**
         * The Android keycode used for in-app matching; a negative value is a
         * mouse button, 0 means no in-app mapping.
         */
        public final int androidKey;

        Key(String d, String c, int a) {
            device = d;
            code = c;
            androidKey = a;
        }
    }

    /**
     * Every binding key lives in the private "radio" file, alongside the volPtt and wheelTalk
     * settings read here.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("radio", Context.MODE_PRIVATE);
    }

    /**
     * An explicit pttKeyCode wins. Otherwise the profile's [device, code] pair is used with
     * androidKey 0, meaning no in-app mapping.
     */
    public static Key saved(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String code = p.getString("pttKeyCode", null);
        if (code == null) {
            // No explicit binding — fall back to the detected profile's key.
            String[] prof = profileKey();
            return prof == null ? null : new Key(prof[0], prof[1], 0);
        }
        // A missing device name defaults to "", and a missing keycode defaults to 0.
        return new Key(p.getString("pttKeyDevice", ""), code, p.getInt("pttKeyAndroid", 0));
    }

    public static boolean enabled(Context ctx) {
        // pttKeyOn defaults to true only when a profile key exists, so a profile key is live until
        // it is switched off. Either way, a key must resolve through saved.
        return prefs(ctx).getBoolean("pttKeyOn", profileKey() != null) && saved(ctx) != null;
    }

    /** The key a detected device profile wants bound out of the box, or null. */
    static String[] profileKey() {
        // Any exception or error in detection yields null, so a failing profile never breaks saved
        // or enabled.
        try {
            String[] k = DeviceProfile.detect().pttKey;
            // Only a two-element array counts, read as [device, code].
            return (k == null || k.length != 2) ? null : k;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Saves {@code k} as a root-mode binding. */
    public static void save(Context ctx, Key k) {
        // Same as the three-argument save with appMode false.
        save(ctx, k, false);
    }

    /**
     * Saves {@code k}, switches the binding on and records whether it is an
     * in-app or a root-mode binding.
     */
    public static void save(Context ctx, Key k, boolean appMode) {
        // All five values go through one editor, so a binding is never half written.
        SharedPreferences.Editor editor = prefs(ctx).edit()
                .putString("pttKeyDevice", k.device)
                .putString("pttKeyCode", k.code)
                .putInt("pttKeyAndroid", k.androidKey)
                .putBoolean("pttKeyOn", true)
                .putString("pttKeyMode", appMode ? "app" : "root");
        // Volume-up bound as the PTT key turns the Volume-PTT setting off.
        if ("KEY_VOLUMEUP".equals(k.code) && !k.device.toUpperCase(Locale.US).contains("ACCDET"))
            editor.putBoolean("volPtt", false);
        // apply commits to the in-memory preferences at once and writes to disk in the background,
        // so saved and appMode see the new binding right away.
        editor.apply();
    }

    public static void setEnabled(Context ctx, boolean on) {
        // Only pttKeyOn changes; the saved key is kept, so switching it back on restores the same
        // binding.
        prefs(ctx).edit().putBoolean("pttKeyOn", on).apply();
    }

    // ── App-level binding mode: matched on the KeyEvents and MotionEvents of
    //    this app's own window, no root. ────────────────────────────────────

    /** True when a binding is saved and it was learned in-app rather than through root. */
    public static boolean appMode(Context ctx) {
        // The mode defaults to "root". A profile-only key, with no pttKeyCode, is never treated as
        // in-app.
        return "app".equals(prefs(ctx).getString("pttKeyMode", "root"))
                && prefs(ctx).getString("pttKeyCode", null) != null;
    }

    // Keys that navigate or switch the device off; refused for an in-app binding.
    static final Set<Integer> APP_BLOCK = new HashSet<>(Arrays.asList(
            KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_HOME,
            KeyEvent.KEYCODE_APP_SWITCH,
            KeyEvent.KEYCODE_POWER,
            KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_SEARCH,
            KeyEvent.KEYCODE_ASSIST,
            KeyEvent.KEYCODE_SLEEP,
            KeyEvent.KEYCODE_WAKEUP,
            KeyEvent.KEYCODE_SOFT_SLEEP,
            KeyEvent.KEYCODE_ESCAPE
    ));
    // Media keys; warned about for an in-app binding.
    static final Set<Integer> APP_MEDIA = new HashSet<>(Arrays.asList(
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS,
            KeyEvent.KEYCODE_MEDIA_STOP,
            KeyEvent.KEYCODE_VOICE_ASSIST
    ));

    /** {@link #check}'s counterpart for a key captured in-app. */
    static List<Finding> checkApp(int keyCode, boolean virtual, Seen seen) {
        // Same ordering as check: blocking findings first, then warnings, then the always-present
        // in-app-only notice.
        List<Finding> out = new ArrayList<>();

        // Keys from a virtual device or the virtual keyboard id block the save.
        if (virtual)
            out.add(new Finding(true, Txt.s(R.string.device_ptt_check_virtual)));
        // KEYCODE_POWER is also in APP_BLOCK. The else keeps it from getting the navigation
        // finding as well.
        if (keyCode == KeyEvent.KEYCODE_POWER)
            out.add(new Finding(true, Txt.s(R.string.device_ptt_check_power)));
        else if (APP_BLOCK.contains(keyCode))
            out.add(new Finding(true, Txt.s(R.string.device_ptt_check_nav)));

        // Same hold thresholds as check, here measured from the key events' own timestamps.
        if (seen.holdMs < 0)
            out.add(new Finding(true, Txt.s(R.string.device_ptt_check_no_release)));
        else if (seen.holdMs < MIN_HOLD_MS)
            out.add(new Finding(true, Txt.s(R.string.device_ptt_check_no_hold,
                    String.valueOf(seen.holdMs))));

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            out.add(new Finding(false, Txt.s(R.string.device_ptt_check_volume)));
            // The Volume-PTT warning has no AccDet exemption here, because only a keycode is
            // available.
            if (seen.volPtt && keyCode == KeyEvent.KEYCODE_VOLUME_UP)
                out.add(new Finding(false, Txt.s(R.string.device_ptt_check_vol_ptt)));
        }
        // Media keys warn but do not block.
        if (APP_MEDIA.contains(keyCode))
            out.add(new Finding(false, Txt.s(R.string.device_ptt_check_media)));

        // An in-app binding only works while this app's window has the input.
        out.add(new Finding(false, Txt.s(R.string.device_ptt_check_app_only)));

        // Never empty, because the in-app-only notice is always present.
        return out;
    }

    // ── In-app mouse binding: stored with the button as a negative androidKey. ──

    /**
     * The mouse button of the saved in-app binding, or 0 if there is none or
     * it is not a mouse button.
     */
    public static int mouseButton(Context ctx) {
        // Zero unless an in-app binding is both selected and enabled.
        if (!appMode(ctx) || !enabled(ctx)) return 0;
        Key k = saved(ctx);
        // Mouse bindings are stored negated. BUTTON_SECONDARY (2) is saved as androidKey -2 and
        // returned as 2, and any keycode binding of 0 or more gives 0.
        return (k != null && k.androidKey < 0) ? -k.androidKey : 0;
    }

    /** The stored code name for a {@link MotionEvent} button. */
    static String mouseCode(int button) {
        // The five named buttons get fixed names, which appKeyName turns back into labels.
        switch (button) {
            case MotionEvent.BUTTON_PRIMARY: return "MOUSE_LEFT";
            case MotionEvent.BUTTON_SECONDARY: return "MOUSE_RIGHT";
            case MotionEvent.BUTTON_TERTIARY: return "MOUSE_MIDDLE";
            case MotionEvent.BUTTON_BACK: return "MOUSE_BACK";
            case MotionEvent.BUTTON_FORWARD: return "MOUSE_FORWARD";
            // Any other button is named by its hex value; 64 gives "MOUSE_40", which appKeyName
            // renders as the generic mouse label.
            default: return "MOUSE_" + Integer.toHexString(button);
        }
    }

    /** {@link #check}'s counterpart for a mouse button captured in-app. */
    static List<Finding> checkMouse(int button, Seen seen) {
        // Blocking findings first, then warnings; the primary and back buttons are refused.
        List<Finding> out = new ArrayList<>();

        if (button == MotionEvent.BUTTON_PRIMARY)
            out.add(new Finding(true, Txt.s(R.string.device_ptt_check_mouse_left)));
        if (button == MotionEvent.BUTTON_BACK)
            out.add(new Finding(true, Txt.s(R.string.device_ptt_check_mouse_back)));

        // Same hold thresholds as check, timed from the motion events.
        if (seen.holdMs < 0)
            out.add(new Finding(true, Txt.s(R.string.device_ptt_check_no_release)));
        else if (seen.holdMs < MIN_HOLD_MS)
            out.add(new Finding(true, Txt.s(R.string.device_ptt_check_no_hold,
                    String.valueOf(seen.holdMs))));

        // The right button is allowed, with a warning.
        if (button == MotionEvent.BUTTON_SECONDARY)
            out.add(new Finding(false, Txt.s(R.string.device_ptt_check_mouse_right)));

        // Same as checkApp()'s final entry.
        out.add(new Finding(false, Txt.s(R.string.device_ptt_check_app_only)));

        return out;
    }

    /**
     * {@link #friendly}'s counterpart for an app-level binding: a mouse code
     * or a {@code KEYCODE_*} name rendered readably.
     */
    public static String appKeyName(String androidKeyName) {
        // Null means nothing is bound.
        if (androidKeyName == null) return Txt.s(R.string.device_ptt_no_key);
        switch (androidKeyName) {
            case "MOUSE_LEFT": return Txt.s(R.string.device_ptt_mouse_left);
            case "MOUSE_RIGHT": return Txt.s(R.string.device_ptt_mouse_right);
            case "MOUSE_MIDDLE": return Txt.s(R.string.device_ptt_mouse_middle);
            case "MOUSE_BACK": return Txt.s(R.string.device_ptt_mouse_back);
            case "MOUSE_FORWARD": return Txt.s(R.string.device_ptt_mouse_forward);
        }
        // Any MOUSE_ code without a fixed label, such as "MOUSE_40", gets the generic mouse label.
        if (androidKeyName.startsWith("MOUSE_"))
            return Txt.s(R.string.device_ptt_mouse_other);
        if ("KEYCODE_VOLUME_UP".equals(androidKeyName))
            return Txt.s(R.string.device_ptt_volume_up);
        if ("KEYCODE_VOLUME_DOWN".equals(androidKeyName))
            return Txt.s(R.string.device_ptt_volume_down);
        // For example, "KEYCODE_BUTTON_L1" becomes "button l1", then "Button l1".
        String pretty = androidKeyName.replaceFirst("^KEYCODE_", "").replace('_', ' ')
                .toLowerCase(Locale.US);
        // Only a bare "KEYCODE_" strips to empty; the raw name is returned then.
        if (pretty.isEmpty()) return androidKeyName;
        return Character.toUpperCase(pretty.charAt(0)) + pretty.substring(1);
    }

    /**
     * Like {@link #appKeyName(String)}, but qualified with the capturing
     * device's name when there is one.
     */
    static String appLabel(Key k) {
        // A null key gives the "no key" label.
        if (k == null) return Txt.s(R.string.device_ptt_no_key);
        String keyName = appKeyName(k.code);
        // Mouse codes and keys use different "on device" templates. An empty or null device name
        // leaves the bare name.
        if (k.code != null && k.code.startsWith("MOUSE_"))
            return k.device == null || k.device.isEmpty() ? keyName
                    : Txt.s(R.string.device_ptt_named_on, keyName, k.device);
        return k.device == null || k.device.isEmpty() ? keyName
                : Txt.s(R.string.device_ptt_key_named_on, keyName, k.device);
    }

    /**
     * What the settings row shows as bound: an in-app binding's code is a
     * {@code KEYCODE_*}/mouse name, a root-mode binding's an evdev name, so
     * the binding mode picks the renderer.
     */
    public static String label(Context ctx, Key k) {
        // The current stored mode picks the renderer, not the shape of k.code. A Key that is not
        // yet saved may therefore be labelled with the wrong renderer; Learned.label avoids this.
        if (k == null) return Txt.s(R.string.device_ptt_no_key);
        if (appMode(ctx)) return appLabel(k);
        return friendly(k.device, k.code);
    }

    /** Whether {@code e} is the saved in-app binding firing. */
    public static boolean matchesApp(Context ctx, KeyEvent e) {
        // Mode and switch are read from preferences on every event.
        if (!appMode(ctx) || !enabled(ctx)) return false;
        Key k = saved(ctx);
        // androidKey 0 (KEYCODE_UNKNOWN) means no in-app mapping and never matches.
        if (k == null || k.androidKey == KeyEvent.KEYCODE_UNKNOWN) return false;
        if (e.getKeyCode() != k.androidKey) return false;
        // The device is matched by name; "" means any device.
        if (k.device == null || k.device.isEmpty()) return true;
        InputDevice d = e.getDevice();
        // Compared against the InputDevice name. An event with no device never matches a binding
        // that names one.
        return d != null && k.device.equals(d.getName());
    }

    /** Capture one key or mouse button in-app and report what {@link #checkApp}
     *  or {@link #checkMouse} found about it. Blocking — run it off the main
     *  thread. Both activity hooks are cleared when this returns. */
    public static Learned learnInApp(Context ctx, int timeoutSeconds, Consumer<String> status) {
        // app is set at once, so label uses appLabel even for an error result.
        Learned out = new Learned();
        out.app = true;

        // Counted down once a release of the held key or button is seen. A timeout leaves the
        // latch up and await simply returns.
        final CountDownLatch done = new CountDownLatch(1);
        // One-element arrays, because the lambdas can only capture effectively final locals yet
        // must hand back results read after the wait.
        final int[] held = {0};
        final int[] heldButton = {0};
        final long[] downAt = {0};
        final long[] holdMs = {-1};
        final String[] device = {""};
        final boolean[] virtual = {false};
        activityMotion = v -> {
            // Only events from a mouse source count; touch and stylus input is ignored.
            if (!v.isFromSource(InputDevice.SOURCE_MOUSE)) return;
            int action = v.getActionMasked();
            // A press is taken only while nothing is held, so the first key or button wins and
            // later presses are ignored.
            if (held[0] == 0 && heldButton[0] == 0
                    && action == MotionEvent.ACTION_BUTTON_PRESS
                    && v.getActionButton() != 0) {
                heldButton[0] = v.getActionButton();
                downAt[0] = v.getEventTime();
                InputDevice d = v.getDevice();
                device[0] = d == null ? "" : d.getName();
                status.accept(Txt.s(R.string.device_ptt_learn_held, appKeyName(mouseCode(heldButton[0]))));
            } else if (heldButton[0] != 0
                    && action == MotionEvent.ACTION_BUTTON_RELEASE
                    && v.getActionButton() == heldButton[0]) {
                // Hold time comes from event timestamps, so it does not depend on how late the
                // hook runs.
                holdMs[0] = v.getEventTime() - downAt[0];
                status.accept(Txt.s(R.string.device_ptt_learn_got_it));
                done.countDown();
            }
        };
        activityKey = e -> {
            // Once a mouse button is held, key events are ignored. The motion hook likewise
            // refuses a press while a key is held, so only one of held and heldButton is ever set.
            if (heldButton[0] != 0) return;
            if (held[0] == 0) {
                // Only a DOWN starts the capture. Repeat DOWNs of the held key fall through to the
                // else branch and are ignored, because they are not UP.
                if (e.getAction() != KeyEvent.ACTION_DOWN) return;
                held[0] = e.getKeyCode();
                // getDownTime is the original press time, so the UP's event time minus it is the
                // whole hold.
                downAt[0] = e.getDownTime();
                InputDevice d = e.getDevice();
                virtual[0] = d == null || d.isVirtual() || e.getDeviceId() == android.view.KeyCharacterMap.VIRTUAL_KEYBOARD;
                // Only an external physical device is remembered by name.
                device[0] = (d == null || virtual[0] || !d.isExternal()) ? "" : d.getName();
                status.accept(Txt.s(R.string.device_ptt_learn_held, appKeyName(KeyEvent.keyCodeToString(held[0]))));
            } else if (e.getKeyCode() == held[0] && e.getAction() == KeyEvent.ACTION_UP) {
                holdMs[0] = e.getEventTime() - downAt[0];
                status.accept(Txt.s(R.string.device_ptt_learn_got_it));
                done.countDown();
            }
        };

        try {
            status.accept(Txt.s(R.string.device_ptt_learn_press_app));
            // Returns on release or timeout. A press without a release still reaches the code
            // below with holdMs -1, which blocks.
            done.await(timeoutSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            // handled like a timeout below
        } finally {
            // Cleared in finally, so neither lambda keeps capturing once this returns, even on
            // interruption.
            activityKey = null;
            activityMotion = null;
        }

        // A mouse button, not a keycode: checked by checkMouse.
        if (heldButton[0] != 0) {
            // Stored with the button negated; mouseButton undoes this.
            out.key = new Key(device[0], mouseCode(heldButton[0]), -heldButton[0]);
            out.seen.holdMs = holdMs[0];
            out.findings = checkMouse(heldButton[0], out.seen);
            return out;
        }

        // No key and no button was pressed in time.
        if (held[0] == 0) {
            out.error = Txt.s(R.string.device_ptt_learn_none_app, timeoutSeconds);
            return out;
        }

        // The code is stored as the KEYCODE_ name, and androidKey as the number matchesApp
        // compares.
        out.key = new Key(device[0], KeyEvent.keyCodeToString(held[0]), held[0]);
        out.seen.holdMs = holdMs[0];
        // volPtt is read so checkApp can add the Volume-PTT warning for volume-up.
        out.seen.volPtt = prefs(ctx).getBoolean("volPtt", false);
        out.findings = checkApp(held[0], virtual[0], out.seen);
        return out;
    }

    /** Everything the learn flow produced: the key, what else we saw, and
     *  what to warn about. */
    public static final class Learned {
        public Key key;
        public final Seen seen = new Seen();
        /**
         * Starts empty, so a Learned that ends in error blocks nothing.
         */
        public List<Finding> findings = new ArrayList<>();
        /**
         * Root learn only: the node the press came from, or null when the line had no path or an
         * unlisted node.
         */
        public Device device;
        /**
         * When error is set, key may be null and findings stay empty.
         */
        public String error; // set when nothing was pressed / getevent failed
        public boolean app; // learned in-app rather than through root

        public String label() {
            if (key == null) return Txt.s(R.string.device_ptt_no_key);
            // The result's own app flag picks the renderer, since this result may not be saved
            // yet.
            return app ? appLabel(key) : friendly(key.device, key.code);
        }
    }

    /**
     * Press the key somebody wants to bind. Blocking — run it off main.
     *
     * <p>{@code getevent -pl} is read for the devices, then {@code getevent -l}
     * watches for the first key that goes down and up again. Our own
     * {@link #activityKey} hook picks up the Android keycode of the same
     * press, if the activity sees one.</p>
     */
    public static Learned learn(Context ctx, DeviceProfile prof, int timeoutSeconds, Consumer<String> status) {
        Learned out = new Learned();
        // Lists the nodes through root, with stderr discarded.
        String listing = RootSetup.run("getevent -pl 2>/dev/null");
        Map<String, Device> devices = parseDevices(listing);
        // No parsed devices, as with empty output, ends the learn before anything is registered.
        if (devices.isEmpty()) {
            out.error = Txt.s(R.string.device_ptt_learn_no_devices);
            return out;
        }
        // The bus is only used by check's Bluetooth warning.
        addBus(devices, RootSetup.run("cat /proc/bus/input/devices"));

        // Set when one of the profile's own PTT broadcasts fires during the learn.
        final boolean[] officialPtt = {false};
        // Set from the receiver's callback and read only after it is unregistered below.
        BroadcastReceiver ptt = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                officialPtt[0] = true;
            }
        };
        IntentFilter f = new IntentFilter();
        // With no profile actions, the filter is empty and the receiver never fires, so
        // officialPtt stays false.
        if (prof != null && prof.pttActions != null) for (String a : prof.pttActions) f.addAction(a);
        try {
            // From API 33, dynamic receivers need an export flag. Exported, so broadcasts sent by
            // other apps arrive. A failed registration is ignored and only loses the officialPtt
            // check.
            if (Build.VERSION.SDK_INT >= 33)
                ctx.registerReceiver(ptt, f, Context.RECEIVER_EXPORTED);
            else
                ctx.registerReceiver(ptt, f);
        } catch (Throwable ignored) {
        }

        // The Android keycode of the first key-down the activity sees.
        final int[] keycode = {0};
        // Records the first key-down the activity sees, if any; it stays 0 when the activity never
        // gets the press.
        activityKey = e -> {
            if (keycode[0] == 0 && e.getAction() == KeyEvent.ACTION_DOWN) keycode[0] = e.getKeyCode();
        };
        // The wall-clock start of the learn bounds the logcat query below.
        long t0 = System.currentTimeMillis();
        Process proc = null;
        try {
            // `exec`: destroy() must reach getevent itself.
            proc = root("exec timeout " + timeoutSeconds + " getevent -l");
            BufferedReader r = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            status.accept(Txt.s(R.string.device_ptt_learn_press));

            String held = null, path = null;
            // wall-clock between DOWN and UP
            long downAt = 0;
            String line;
            while ((line = r.readLine()) != null) {
                Event e = parse(line);
                if (e == null) continue;
                // Null when the line had no path or the node was not in the listing.
                Device d = e.path == null ? null : devices.get(e.path);

                if (held == null) {
                    // Before a press, only DOWN (1) counts; UP and REPEAT lines are skipped.
                    if (e.value != 1) continue;
                    // Touch panels are ruled out by topology and by their touch/tool codes.
                    if (d != null && d.touch) continue;
                    // Touch and stylus tool codes are skipped even from devices not flagged as
                    // touch.
                    if (e.code.startsWith("BTN_TOUCH") || e.code.startsWith("BTN_TOOL")) continue;
                    path = e.path;
                    held = e.code;
                    // Wall-clock time, because the lines' own timestamps are not parsed.
                    downAt = System.currentTimeMillis();
                    out.device = d;
                    status.accept(Txt.s(R.string.device_ptt_learn_held, friendly(d == null ? "" : d.name, held)));
                } else if (held.equals(e.code) && (path == null || path.equals(e.path)) && e.value == 0) {
                    // A press whose release never arrives leaves holdMs at -1, which check blocks.
                    out.seen.holdMs = System.currentTimeMillis() - downAt;
                    status.accept(Txt.s(R.string.device_ptt_learn_got_it));
                    break;
                }
            }
            // Timeout or closed stream before any press.
            if (held == null) {
                out.error = Txt.s(R.string.device_ptt_learn_none, timeoutSeconds);
                return out;
            }

            // Give an app the key may have opened time to come up.
            try {
                // An app the key may have opened gets 1.5 s to be resumed before the event log is
                // read.
                Thread.sleep(1500);
            } catch (InterruptedException ignored) {
            }
            // androidKey is 0 when the activity never saw the press.
            out.key = new Key(out.device == null ? "" : out.device.name, held, keycode[0]);

            // Apps resumed since the learn started.
            out.seen.opened.addAll(openedApps(RootSetup.run(String.format(Locale.US,
                    "logcat -d -b events -T %d.000 | grep -E '(wm|am)_set_resumed_activity'",
                    t0 / 1000)), ctx.getPackageName()));
        } catch (Throwable e) {
            // String.valueOf turns a null message into "null" rather than throwing.
            out.error = Txt.s(R.string.device_ptt_learn_failed, String.valueOf(e.getMessage()));
            return out;
        } finally {
            // Runs on every exit: clears the hook, ends getevent and removes the receiver,
            // ignoring an unregister that fails because registration never succeeded.
            activityKey = null;
            if (proc != null) proc.destroy();
            try {
                ctx.unregisterReceiver(ptt);
            } catch (Throwable ignored) {
            }
        }

        // Copied only after the receiver is gone, so the flag cannot change any more.
        out.seen.officialPtt = officialPtt[0];
        SharedPreferences p = prefs(ctx);
        out.seen.volPtt = p.getBoolean("volPtt", false);
        out.seen.wheelTalk = p.getBoolean("wheelTalk", false);
        // key is set here, because every path that leaves it null has already returned.
        out.findings = check(out.device, out.key.code, out.seen);
        return out;
    }

    /** Runs {@code cmd} through su in the global mount namespace, stderr merged into stdout. */
    private static Process root(String cmd) throws IOException {
        // Returns as soon as su starts. Callers read stdout, where stderr is merged, and must
        // destroy the Process.
        return new ProcessBuilder("su", "--mount-master", "--context", "u:r:magisk:s0", "-c", cmd)
                .redirectErrorStream(true).start();
    }

    /**
     * Listens on one key through root {@code getevent} and reports its
     * presses and releases to {@code ptt}.
     */
    public static final class Listener {
        /**
         * Application context, so a long-lived listener holds no activity.
         */
        private final Context ctx;
        private final Consumer<Boolean> ptt;
        private final Consumer<String> log;
        /**
         * running and gen are written by start and stop, and read on the listener thread.
         */
        private volatile boolean running;
        /**
         * Current getevent process; stop destroys it to unblock readLine.
         */
        private volatile Process proc;
        /**
         * True between a forwarded press and its release; it keeps ptt calls paired.
         */
        private volatile boolean held;
        private Thread thread;
        /** Bumped on every start()/stop() so an old loop notices it is stale. */
        private volatile int gen;

        public Listener(Context c, Consumer<Boolean> ptt, Consumer<String> log) {
            this.ctx = c.getApplicationContext();
            this.ptt = ptt;
            this.log = log;
        }

        /** Actually listening — not merely that the switch is on. */
        public boolean isRunning() {
            // False while the loop waits for the device, because proc is only set once getevent
            // starts.
            return running && proc != null;
        }

        public synchronized void start() {
            // Stops any earlier loop first, so at most one listener thread runs per instance.
            stop();
            Key k = saved(ctx);
            // An in-app binding is not handled by this listener.
            if (k == null || !enabled(ctx) || appMode(ctx)) return;
            running = true;
            // The new loop remembers its generation. Any later start or stop bumps gen and makes
            // the old loop quit.
            int g = ++gen;
            thread = new Thread(() -> loop(k, g), "custom-ptt-key");
            // Daemon, so the thread never keeps the process alive.
            thread.setDaemon(true);
            thread.start();
        }

        public synchronized void stop() {
            running = false;
            // Bumping gen invalidates the running loop even if running is set again by a quick
            // start.
            gen++;
            Process p = proc;
            proc = null;
            // Destroying the process makes the loop's readLine return, and interrupt wakes a
            // sleeping loop.
            if (p != null) p.destroy();
            if (thread != null) thread.interrupt();
            thread = null;
            // A held key is released, so PTT never stays keyed after stop.
            release();
        }

        private void loop(Key k, int g) {
            // The wait for a missing device grows 5, 10, 20, 40, then 60 s, and resets once it is
            // found.
            long backoff = 5000;
            boolean noted = false;
            while (running && gen == g) {
                // Resolve the device name to its node again on every pass.
                String node = null;
                // Re-listed every pass, because a node path can change when a device reconnects.
                Map<String, Device> devs = parseDevices(RootSetup.quick("getevent -pl 2>/dev/null"));
                for (Device d : devs.values()) {
                    // The node must have both the saved name and the code in its key list; the
                    // last match wins.
                    if (d.name.equals(k.device) && d.keys.contains(k.code)) node = d.path;
                }
                if (node == null) {
                    if (!noted) {
                        // Logged once per wait, not on every retry.
                        log.accept("custom PTT key: " + friendly(k.device, k.code) + " is not connected; waiting for it");
                        noted = true;
                    }
                    sleep(backoff);
                    backoff = Math.min(backoff * 2, 60_000);
                    continue;
                }
                backoff = 5000;
                noted = false;

                Process p = null;
                try {
                    // Kills any leftover `getevent -ql` first; "|| true" keeps a no-match exit
                    // from failing.
                    RootSetup.quick("pkill -f 'getevent -ql ' || true");
                    // exec: only then does destroy() reach getevent.
                    p = proc = root("exec getevent -ql " + node);
                    // Returns when the stream ends or the loop becomes stale; exceptions are
                    // logged and the loop retries.
                    run(k, g, p);
                } catch (Throwable t) {
                    log.accept("custom PTT key: " + t.getMessage());
                }
                // The stream has ended, so this process no longer counts as listening.
                if (p != null && proc == p) proc = null;
                // Releases after the stream ends, so a key held while getevent died does not stay
                // keyed.
                release();
                if (!running || gen != g) return;
                // A 3 s pause before resolving the node again.
                sleep(3000);
            }
        }

        private void run(Key k, int g, Process p) throws IOException {
            CharSequence what = friendly(k.device, k.code);
            log.accept("custom PTT key: listening for " + what);
            BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            // Rechecks running and gen before each read, so a stopped or superseded loop stops
            // consuming lines.
            while (running && gen == g && (line = br.readLine()) != null) {
                Event e = parse(line);
                // Only the saved code matters, because getevent is already limited to one node.
                if (e == null || !k.code.equals(e.code)) continue;
                // held ignores repeated DOWNs. Volumes are saved before PTT turns on, so the
                // press's own volume change can be undone.
                if (e.value == 1 && !held) {
                    held = true;
                    saveVolumes(k);
                    ptt.accept(true);
                } else if (e.value == 0 && held) {
                    release();
                }
            }
        }

        /**
         * Called from run, loop and stop. Only a held key sends ptt false and restores the
         * volumes.
         */
        private void release() {
            synchronized (this) {
                if (!held) return;
                held = false;
            }
            ptt.accept(false);
            restoreVolumes();
        }

        // ── Hold volume steady across this key's own hold ──────────────────
        // A volume key used as PTT also changes the volume; the levels and
        // ringer mode from before the press are put back after the release.
        private int[] savedVolumes;
        private int savedRinger = -1;
        /**
         * Streams whose levels are saved and restored around a volume-key hold.
         */
        private static final int[] STREAMS = {
                AudioManager.STREAM_MUSIC,
                AudioManager.STREAM_RING,
                AudioManager.STREAM_VOICE_CALL,
                AudioManager.STREAM_NOTIFICATION,
                AudioManager.STREAM_ALARM
        };

        // Only KEY_VOLUMEUP/KEY_VOLUMEDOWN are saved for.
        private void saveVolumes(Key k) {
            // Cleared first, so any other key leaves nothing for restoreVolumes to do.
            savedVolumes = null;
            if (!"KEY_VOLUMEUP".equals(k.code)
                    && !"KEY_VOLUMEDOWN".equals(k.code)) return;
            try {
                AudioManager am = (AudioManager)
                        ctx.getSystemService(Context.AUDIO_SERVICE);
                int[] v = new int[STREAMS.length];
                for (int i = 0; i < v.length; i++) {
                    v[i] = am.getStreamVolume(STREAMS[i]);
                }
                savedVolumes = v;
                // Saved only after every stream is read; a failure leaves savedVolumes null and
                // skips the restore.
                savedRinger = am.getRingerMode();
            } catch (Throwable ignored) {
            }
        }

        private void restoreVolumes() {
            // Snapshot and clear, so a second release cannot restore the same levels twice.
            final int[] v = savedVolumes;
            final int ringer = savedRinger;
            savedVolumes = null;
            if (v == null) return;
            // Restored on the main thread, 300 ms after the release.
            new Handler(Looper.getMainLooper())
                    .postDelayed(() -> {
                        try {
                            AudioManager am = (AudioManager)
                                    ctx.getSystemService(Context.AUDIO_SERVICE);
                            // The ringer mode is put back before the stream levels, and -1 means
                            // it was never saved.
                            if (ringer >= 0) {
                                try {
                                    if (am.getRingerMode() != ringer) {
                                        am.setRingerMode(ringer);
                                    }
                                } catch (Throwable ignored) {
                                }
                            }
                            for (int i = 0; i < STREAMS.length; i++) {
                                try {
                                    // Only streams that changed are set; flag 0 shows no volume
                                    // UI. Each stream is tried on its own, so one failure does not
                                    // stop the rest.
                                    if (am.getStreamVolume(STREAMS[i]) != v[i]) {
                                        am.setStreamVolume(STREAMS[i], v[i], 0);
                                    }
                                } catch (Throwable ignored) {
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                    }, 300);
        }

        /**
         * An interrupt only ends the sleep early; the loop then re-checks running and gen.
         */
        private static void sleep(long ms) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
