package com.zalbemex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zalbemex.radio.i18n.Txt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Device report: collects what can be learned about the phone, its serial
 * ports, radio module nodes and the stock walkie-talkie app into a folder
 * and a zip that can be shared or attached to an issue.
 */
public final class DeviceReport {

    private DeviceReport() {}

    /** Where the report folders live. */
    public static File reportRoot() {
        return new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "DMR/DeviceReport");
    }

    public interface Progress { void step(String what); }

    /** Last keycode in Android's list; higher keycodes are vendor keys. */
    static final int AOSP_LAST_KEYCODE = 288;

    /** Device-tree values of this many bytes are marked as cut off. */
    static final int DT_MAX = 512;

    private static final String PROP_WORDS =
            "agold|agui|extmodule|intercom|interphone|dmr|walkie|ptt|smartkey|prize|pdt";

    /** File name of the recorded station clip inside a report folder. */
    public static final String STATION_CLIP = "listen_station.wav";

    /** Host time minus phone time, in milliseconds. */
    public static volatile long clockOffsetMs;

    /** Receives activity key events while a key capture runs. */
    public static volatile Consumer<KeyEvent> keyCapture;

    private static final Pattern RADIO = Pattern.compile(
            "(?i)intercom|interphone|walkie|dmr|ptt|quickchat|chamsion|"
                    + "prize|talkie|radio|sy88|uart|serial|tiny");
    private static final Pattern NODES = Pattern.compile(
            "(?i)dmr|intercom|walkie|ptt|uart|radio|sy88|interphone|gpio");

    /** Package names of the stock-app candidates the last report examined. */
    public static volatile java.util.List<String> lastCandidates = new java.util.ArrayList<>();

    /** Names of the DMR module's 68 … 10 command set, looked for in an app's code. */
    static final java.util.Set<String> DMR_COMMAND_NAMES =
            new java.util.HashSet<>(java.util.Arrays.asList(
                    "SET_DIGITAL", "SET_ANALOG", "QUERY_DIGITAL_CHANNEL",
                    "QUERY_ANALOG_CHANNEL", "SET_TRANSMIT",
                    "QUERY_DIGITAL_VOICE_INFORMATION", "PRINT_STATE",
                    "TRANSMISSION_INTERRUPT", "QUERY_MODULE_CONSISTENCY",
                    "SET_MODULE_CONSISTENCY", "SET_SAVE_POWER_MODE",
                    "SET_TRUNK_MODE"));

    private static final Pattern VERSION_KEY = Pattern.compile(
            "(?i)(^|[_.])(ver|version|versions|firmware|fw|fw_?ver|module|"
                    + "module_?ver|mcu_?ver|model)([_.]|$)");
    private static final Pattern PRIVATE_KEY = Pattern.compile(
            "(?i)id|call|name|user|pass|pin|key|token|secret|lat|lon|loc|gps|"
                    + "imei|serial|mac|phone|mail|addr");

    /** Standard and vendor PTT broadcast action names. */
    private static final String[] PTT_ACTIONS = {
            "com.interphone.ptt.down", "com.interphone.ptt.up",
            "com.android.intent.ptt.down", "com.android.intent.ptt.up",
            "android.intent.action.PTT.down", "android.intent.action.PTT.up",
            "android.intent.action.PTT", "com.runbo.ptt.key.down",
            "com.runbo.ptt.key.up", "com.android.action.ptt.down",
            "com.android.action.ptt.up", "android.intent.action.ptt.down",
            "android.intent.action.ptt.up",
            "com.sonim.intent.action.PTT_KEY_DOWN", "com.sonim.intent.action.PTT_KEY_UP",
            "com.kyocera.android.intent.action.PTT_BUTTON",
            "android.intent.action.PTT_BUTTON_DOWN",
            "android.intent.action.PTT_BUTTON_UP",
            "com.zello.ptt.down", "com.zello.ptt.up"};

    /** Module frames whose payload may carry private data. */
    private static final Pattern PRIVATE_FRAME = Pattern.compile("(?i).*cmd=0x(22|29|2b|2c|2d)\\b.*");

    private static final String[] VENDOR_PROPS = {"ro.product.vendor.brand", "ro.product.vendor.manufacturer",
            "ro.product.vendor.model", "ro.product.vendor.device", "ro.product.odm.model", "ro.product.board",
            "ro.board.platform", "ro.soc.manufacturer", "ro.soc.model"};

    static long now() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    /** A note on the phone clock being off by two minutes or more, or null. */
    static String clockNote(long phoneMs, long offsetMs) {
        if (Math.abs(offsetMs) < 120000L) return null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long days = Math.abs(offsetMs) / 86400000L;
        long hours = Math.abs(offsetMs) / 3600000L % 24L;
        long minutes = Math.abs(offsetMs) / 60000L % 60L;
        return "phone " + format.format(new Date(phoneMs)) + " UTC, host "
                + format.format(new Date(phoneMs + offsetMs)) + " UTC: the phone is "
                + (days > 0L ? days + " d " : "")
                + (days > 0L || hours > 0L ? hours + " h " : "") + minutes + " min "
                + (offsetMs > 0L ? "behind" : "ahead") + " (folder and header use the host's time)";
    }

    /** Writes a new report folder and returns a zip of it. */
    public static File generate(Context ctx, Progress progress) throws Exception {
        String phone = (Build.MANUFACTURER + "_" + Build.MODEL).replaceAll("[^A-Za-z0-9._-]+", "_");
        File dir = new File(reportRoot(),
                phone + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(now())));
        if (!dir.mkdirs() && !dir.isDirectory()) throw new Exception("cannot create " + dir);
        StringBuilder out = new StringBuilder();
        boolean root = suPresent() && RootSetup.haveRoot();
        progress.step("Phone");
        h(out, "SignalDeck device report " + BuildConfig.VERSION_NAME + "  " + new Date(now()));
        String clock = clockNote(System.currentTimeMillis(), clockOffsetMs);
        if (clock != null) kv(out, "clock", clock);
        kv(out, "manufacturer", Build.MANUFACTURER);
        kv(out, "brand", Build.BRAND);
        kv(out, "model", Build.MODEL);
        kv(out, "device", Build.DEVICE);
        kv(out, "product", Build.PRODUCT);
        kv(out, "board", Build.BOARD);
        kv(out, "hardware", Build.HARDWARE);
        kv(out, "fingerprint", Build.FINGERPRINT);
        kv(out, "display", Build.DISPLAY);
        kv(out, "android", Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT
                + ", security patch " + Build.VERSION.SECURITY_PATCH + ")");
        kv(out, "abis", String.join(",", Build.SUPPORTED_ABIS));
        kv(out, "kernel", System.getProperty("os.version"));
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        kv(out, "screen", screenText(dm.widthPixels, dm.heightPixels, dm.densityDpi));
        String enforce = cat("/sys/fs/selinux/enforce").trim();
        if (!enforce.equals("0") && !enforce.equals("1") && root)
            enforce = RootSetup.run("cat /sys/fs/selinux/enforce 2>/dev/null; true").trim();
        kv(out, "selinux", enforce.equals("1") ? "enforcing" : enforce.equals("0") ? "permissive" : "unknown");
        kv(out, "su present", String.valueOf(suPresent()));
        kv(out, "root granted to this app", String.valueOf(root));
        kv(out, "magisk", root
                ? RootSetup.run("magisk -v 2>/dev/null; magisk -V 2>/dev/null").replace('\n', ' ') : "n/a");
        for (String prop : new String[]{"ro.product.model", "ro.board.platform", "ro.hardware",
                "ro.build.version.sdk", "ro.vendor.build.fingerprint", "persist.sys.usb.config",
                "ro.boot.verifiedbootstate"})
            kv(out, prop, getprop(prop));
        for (String prop : VENDOR_PROPS) kv(out, prop, getprop(prop));
        String vendor = vendorName();
        if (vendor != null) kv(out, "phone (vendor partition)", vendor);
        DeviceProfile profile = DeviceProfile.detect();
        kv(out, "profile detected", profile.supported
                ? profile.name + (profile.verified ? "" : " (untested on hardware)")
                : "none (this is an unsupported phone)");
        BuildIdentity.Info identity = BuildIdentity.gather(ctx);
        h(out, "SignalDeck build");
        out.append(identity.text());

        progress.step("Serial ports");
        h(out, "Serial ports (File API)");
        File[] devs = new File("/dev").listFiles();
        if (devs != null) for (File f : devs)
            if (f.getName().matches("tty(S|MT|HS|USB|GS|ACM)\\d*"))
                out.append(String.format(Locale.US, "  %-14s read=%s write=%s\n",
                        f.getName(), f.canRead(), f.canWrite()));
        out.append(cat("/proc/tty/drivers"));
        if (root) {
            h(out, "Serial ports (root: labels, drivers)");
            out.append(RootSetup.run("ls -lZ /dev/ttyS* /dev/ttyMT* /dev/ttyHS* /dev/ttyUSB* /dev/ttyGS* 2>/dev/null; echo; cat /proc/tty/drivers; echo; for t in /dev/ttyS* /dev/ttyMT*; do [ -e $t ] && echo \"$t: $(timeout 5 stty -F $t -a 2>&1 | head -1)\"; done"))
                    .append('\n');
            for (String port : new String[]{profile.controlPort, profile.pcmPort})
                if (port != null && port.startsWith("/dev/tty"))
                    out.append("all settings of ").append(port).append(":\n")
                            .append(RootSetup.run("timeout 5 stty -F " + port + " -a 2>&1")).append('\n');
        }

        progress.step("Radio module nodes");
        h(out, "Platform devices that look like a radio module (/sys/devices/platform)");
        File[] platform = new File("/sys/devices/platform").listFiles();
        if (platform != null) for (File node : platform) {
            if (!NODES.matcher(node.getName()).find()) continue;
            out.append("  ").append(node.getName()).append('\n');
            File[] attrs = node.listFiles();
            if (attrs == null) continue;
            for (File attr : attrs) {
                if (!attr.isFile()) continue;
                String value = attr.canRead()
                        ? cat(attr.getAbsolutePath()).trim().replace('\n', ' ')
                        : "";
                value = value.substring(0, Math.min(80, value.length()));
                out.append(String.format(Locale.US, "      %-24s r=%s w=%s  %s\n",
                        attr.getName(), attr.canRead(), attr.canWrite(), value));
            }
        }
        if (root)
            out.append(RootSetup.run("for d in /sys/devices/platform/*dmr* /sys/devices/platform/*intercom* /sys/devices/platform/*walkie* /sys/devices/platform/*ptt* /sys/devices/platform/*sy88*; do [ -d \"$d\" ] && echo \"--- $d\" && ls -lZ \"$d\" && for f in \"$d\"/*; do [ -f \"$f\" ] && printf '%s = ' \"$f\" && (head -c 200 \"$f\" 2>&1; echo); done; done 2>/dev/null"))
                    .append('\n');
        if (root) {
            h(out, "Device tree of the radio module (root)");
            for (String line : RootSetup.run("for d in /sys/devices/platform/*dmr*/of_node /sys/devices/platform/*intercom*/of_node /sys/devices/platform/*walkie*/of_node /sys/devices/platform/*ptt*/of_node; do [ -d \"$d\" ] || continue; echo \"--- $d\"; for f in \"$d\"/*; do [ -f \"$f\" ] && echo \"$(basename \"$f\") $(od -An -tx1 -N" + DT_MAX + " \"$f\" | tr -s ' \\n' ' ')\"; done; done; true")
                    .split("\n")) {
                if (!line.startsWith("---") && !line.trim().isEmpty()) {
                    String[] parts = line.trim().split(" ", 2);
                    out.append("  ").append(parts[0]).append(" = ")
                            .append(parts.length > 1 ? dtValue(parts[1]) : "").append('\n');
                } else out.append(line).append('\n');
            }
        }
        h(out, "GPIO / misc nodes");
        out.append(root
                ? RootSetup.run("ls -lZ /dev/ | grep -iE 'dmr|intercom|walkie|ptt|gpio|misc' ; ls /sys/class/gpio 2>/dev/null | head -40")
                : ls("/sys/class/gpio", null)).append('\n');

        progress.step("Walkie-talkie apps");
        h(out, "Installed apps that look like the stock walkie-talkie app");
        PackageManager pm = ctx.getPackageManager();
        List<String> candidates = new ArrayList<>();
        lastCandidates = candidates;
        for (PackageInfo pi : pm.getInstalledPackages(PackageManager.GET_RECEIVERS
                | PackageManager.GET_SERVICES | PackageManager.GET_PERMISSIONS)) {
            if (pi.packageName.equals(ctx.getPackageName()) || !RADIO.matcher(pi.packageName).find()
                    || (pi.packageName.matches("(?i).*(android\\.|google\\.|qualcomm|mediatek|mtk).*")
                    && !pi.packageName.matches("(?i).*(intercom|interphone|walkie|dmr|ptt|quickchat).*")))
                continue;
            ApplicationInfo ai = pi.applicationInfo;
            boolean system = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            out.append(String.format(Locale.US,
                    "  %s  v%s  uid=%d  system=%s  shared=%s\n      apk=%s\n      nativeLibs=%s\n",
                    pi.packageName, pi.versionName, ai.uid, system, pi.sharedUserId,
                    ai.sourceDir, ai.nativeLibraryDir));
            out.append("      libs: ").append(ls(ai.nativeLibraryDir, null)).append('\n');
            File[] libs = ai.nativeLibraryDir == null ? null : new File(ai.nativeLibraryDir).listFiles();
            // the app's lib folder is often unreadable without root
            if (libs == null && root && ai.nativeLibraryDir != null)
                libs = rootCopyLibs(ctx, ai.nativeLibraryDir, out);
            if (libs != null) for (File lib : libs) {
                if (!lib.getName().endsWith(".so")) continue;
                File real;
                try { real = lib.getCanonicalFile(); } catch (Throwable t) { real = lib; }
                String jni = jniSymbols(real);
                if (jni.isEmpty()) jni = registeredNatives(real);
                if (!jni.isEmpty())
                    out.append("      ").append(lib.getName()).append(" -> ")
                            .append(real.getAbsolutePath()).append('\n').append(jni);
            }
            if (pi.requestedPermissions != null) {
                StringBuilder perms = new StringBuilder();
                for (String perm : pi.requestedPermissions)
                    if (!perm.startsWith("android.permission.")
                            || perm.matches(".*(SERIAL|SYSTEM_ALERT|RECORD_AUDIO|MODIFY_AUDIO|WRITE_SECURE|DEVICE_POWER|INJECT|BROADCAST).*"))
                        perms.append(perm).append(' ');
                out.append("      permissions: ").append(perms).append('\n');
            }
            if (pi.receivers != null) {
                out.append("      receivers: ");
                for (ActivityInfo receiver : pi.receivers) out.append(receiver.name).append(' ');
                out.append('\n');
            }
            if (pi.services != null) {
                out.append("      services: ");
                for (ServiceInfo service : pi.services) out.append(service.name).append(' ');
                out.append('\n');
            }
            if (pi.packageName.matches("(?i).*(intercom|interphone|walkie|dmr|ptt|quickchat|chamsion|prize|talkie).*"))
                candidates.add(pi.packageName);
        }

        progress.step("Ranking the walkie-talkie app candidates");
        List<RadioAppFinder.App> ranked = RadioAppFinder.rank(ctx);
        h(out, "Walkie-talkie app candidates, ranked (score: evidence)");
        out.append(RadioAppFinder.describe(ranked));
        if (!ranked.isEmpty()) {
            candidates.clear();
            for (RadioAppFinder.App app : ranked)
                if (candidates.size() < 3 && app.score >= 5) candidates.add(app.pkg);
            if (candidates.isEmpty()) candidates.add(ranked.get(0).pkg);
        }
        out.append("  examined below: ").append(String.join(", ", candidates)).append('\n');
        for (String pkg : candidates) {
            try {
                ApplicationInfo ai = pm.getApplicationInfo(pkg, 0);
                List<String> apks = new ArrayList<>();
                apks.add(ai.sourceDir);
                if (ai.splitSourceDirs != null) for (String split : ai.splitSourceDirs) apks.add(split);
                for (String apk : apks) {
                    File src = new File(apk);
                    File dst = new File(dir, pkg + "_" + src.getName());
                    progress.step("Copying " + pkg);
                    if (copy(src, dst)) {
                        out.append("  copied ").append(dst.getName()).append(" (")
                                .append(dst.length() / 1024L).append(" kB)\n");
                    } else if (root) {
                        RootSetup.run("cp " + apk + " " + dst.getAbsolutePath()
                                + " && chmod 644 " + dst.getAbsolutePath());
                        out.append("  copied with root ").append(dst.getName()).append('\n');
                    }
                }
            } catch (Throwable t) {
                out.append("  could not copy ").append(pkg).append(": ").append(t).append('\n');
            }
            if (root) {
                h(out, "dumpsys package " + pkg + " (root)");
                out.append(redact(RootSetup.run("dumpsys package " + pkg
                        + " | grep -v '^ *$' | grep -iE 'Receiver|Service|Activity|action|filter|flags|codePath|resourcePath|nativeLibraryPath|primaryCpuAbi|versionName|sharedUser|uid=|perm' | head -300")))
                        .append('\n');
            }
            if (root) {
                h(out, "Databases of " + pkg + " (structure only: tables, columns, row counts; root)");
                out.append(dbStructure(ctx, pkg)).append('\n');
            }
            if (root) {
                h(out, "Settings of " + pkg + " (key names; values only for module/firmware version keys; root)");
                out.append(prefsClues(RootSetup.run("for f in /data/data/" + pkg
                        + "/shared_prefs/*.xml; do [ -f \"$f\" ] && echo \"--- $(basename \"$f\")\" && head -c 20000 \"$f\"; done; true")))
                        .append('\n');
            }
            try {
                progress.step("Reading " + pkg + "'s code");
                h(out, "Clues in " + pkg + "'s code (paths, audio parameters, serial speeds, PTT log texts)");
                out.append(apkClues(new File(pm.getApplicationInfo(pkg, 0).sourceDir))).append('\n');
            } catch (Throwable t) {
                out.append("  ").append(t).append('\n');
            }
        }

        progress.step("System files");
        h(out, "Framework / vendor files of interest");
        for (String d : new String[]{"/system/framework", "/system_ext/framework", "/vendor/framework",
                "/system/lib64", "/system/lib", "/vendor/lib64", "/vendor/lib", "/system/etc/init",
                "/vendor/etc/init", "/system/etc/permissions", "/vendor/etc/permissions", "/system/priv-app",
                "/system/app", "/vendor/app", "/product/app", "/product/priv-app", "/system_ext/priv-app"})
            out.append(String.format(Locale.US, "  %-26s %s\n", d, ls(d, RADIO)));
        h(out, "Serial-looking system libraries and their JNI classes");
        for (File lib : serialLibs(ctx, null)) {
            String jni = jniSymbols(lib);
            if (jni.isEmpty()) jni = registeredNatives(lib);
            out.append("  ").append(lib.getAbsolutePath()).append(" (").append(lib.length() / 1024L)
                    .append(" kB)\n").append(jni);
        }
        h(out, "Binder services");
        out.append(exec("service list")).append('\n');
        h(out, "Audio clues (does radio audio go through Android's audio system?)");
        out.append(exec("getprop | grep -iE 'pdt|intercom|interphone|dmr|walkie|ptt|pcm' | grep -v -E 'known_codenames|zalbemex' | head -40"))
                .append('\n');
        if (root)
            out.append(RootSetup.run("grep -il -E 'pdt|intercom|interphone|dmr|walkie' /vendor/etc/*.xml /vendor/etc/audio/* /odm/etc/*.xml /system/etc/audio* 2>/dev/null | head; for f in $(grep -il -E 'pdt|intercom|interphone|dmr|walkie' /vendor/etc/*.xml /vendor/etc/audio/* /odm/etc/*.xml 2>/dev/null | head -5); do echo \"--- $f\"; grep -i -E 'pdt|intercom|interphone|dmr|walkie' \"$f\" | head -20; done; dumpsys media.audio_flinger 2>/dev/null | grep -i -E 'pdt|intercom|interphone|dmr|walkie' | grep -v zalbemex | head -20; true"))
                    .append('\n');
        h(out, "Audio devices");
        out.append(soundCards()).append(ls("/dev/snd", null)).append('\n');
        progress.step("USB devices");
        h(out, "USB devices (a radio behind a USB MCU shows here: serial = CDC, sound = audio class)");
        out.append(usbDevices()).append('\n');
        h(out, "Radio-related system properties");
        out.append(mask(exec("getprop | grep -iE '" + PROP_WORDS + "' | grep -v -E 'known_codenames|zalbemex' | head -80")))
                .append('\n');
        if (root) {
            progress.step("Root extras");
            h(out, "Processes with a radio-looking name (root)");
            out.append(RootSetup.run("ps -AZ | grep -iE 'intercom|interphone|walkie|dmr|ptt|quickchat|tiny|serial|uart' | grep -v grep"))
                    .append('\n');
            h(out, "Thermal zones (root: type and temperature; the heat guard reads mtktsAP)");
            out.append(RootSetup.run("for z in /sys/class/thermal/thermal_zone*; do echo \"$(basename $z) $(cat $z/type 2>/dev/null) $(cat $z/temp 2>/dev/null)\"; done"))
                    .append('\n');
            h(out, "Who holds the serial ports (root)");
            out.append(RootSetup.run("for p in /proc/[0-9]*; do ls -l $p/fd 2>/dev/null | grep -q '/dev/tty' && echo \"$(cat $p/comm) ($(basename $p)): $(ls -l $p/fd 2>/dev/null | grep -o '/dev/tty[A-Za-z0-9]*' | sort -u | tr '\\n' ' ')\"; done"))
                    .append('\n');
            h(out, "Recent logcat lines mentioning the radio (root, redacted)");
            out.append(redact(RootSetup.run("logcat -d -t 3000 2>/dev/null | grep -iE 'ptt|intercom|interphone|walkie|dmr|serial|tty|tiny' | grep -vE 'BufferQueue|SurfaceFlinger|MTK_APPList|WindowManager|InputManager|ImeTracker|InputMethod|ApkAssets|PackageConfig|ViewRootImpl' | tail -120")))
                    .append('\n');
            h(out, "SignalDeck radio log, last 1500 lines without the signal polls (root, redacted)");
            out.append(redact(maskCallerFrames(RootSetup.run("logcat -d -v time -s RadioService:I DiagReceiver:I 2>/dev/null | grep -v 'cmd=0x32' | tail -1500"))))
                    .append('\n');
            h(out, "SELinux denials seen so far (root)");
            out.append(labelDenials(RootSetup.run("logcat -d -b all 2>/dev/null | grep -i 'avc: denied' | tail -120; dmesg 2>/dev/null | grep -i 'avc: denied' | tail -60"),
                    ctx.getPackageName())).append('\n');
            progress.step("Vendor services");
            h(out, "Vendor radio services and programs (root: HIDL list, vendor HAL and daemon names and sizes)");
            out.append(vendorServices()).append('\n');
            h(out, "Programs listening on local sockets (root)");
            out.append(listeningSockets()).append('\n');
            h(out, "Programs holding USB serial, sound or radio devices (root, full command line)");
            out.append(deviceHolders()).append('\n');
            h(out, "Magisk modules (root: id, name, version, file names)");
            out.append(magiskModules()).append('\n');
            progress.step("Sound card");
            h(out, "Sound card streams and mixer (root)");
            out.append(soundCard(ctx)).append('\n');
        } else {
            h(out, "Root");
            out.append("  not available \u2014 with Magisk root the report also lists SELinux labels, which process holds the serial ports, and the stock app's receivers (the PTT key broadcasts).\n");
        }
        File report = new File(dir, "report.txt");
        try (OutputStream os = new FileOutputStream(report)) {
            os.write(out.toString().getBytes("UTF-8"));
        }
        writeJson(dir, identity);
        try (OutputStream os = new FileOutputStream(new File(dir, "00_SUMMARY.txt"))) {
            os.write(summary(RadioService.running, report).getBytes("UTF-8"));
        } catch (Throwable t) { /* the report is complete without the summary */ }
        progress.step("Zipping");
        File zip = new File(new File(ctx.getCacheDir(), "share"), dir.getName() + ".zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            File[] fs = dir.listFiles();
            if (fs != null) for (File f : fs) {
                zos.putNextEntry(new ZipEntry(f.getName()));
                try (InputStream in = new FileInputStream(f)) {
                    byte[] b = new byte[65536]; int r;
                    while ((r = in.read(b)) > 0) zos.write(b, 0, r);
                }
                zos.closeEntry();
            }
        }
        return zip;
    }

    static Map<String, String> phoneFields() {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("manufacturer", Build.MANUFACTURER);
        fields.put("model", Build.MODEL);
        fields.put("device", Build.DEVICE);
        fields.put("android", Build.VERSION.RELEASE);
        fields.put("build", Build.DISPLAY);
        return fields;
    }

    /** Writes report.json next to report.txt. */
    public static void writeJson(File dir, BuildIdentity.Info identity) {
        if (dir == null) return;
        try (OutputStream os = new FileOutputStream(new File(dir, "report.json"))) {
            os.write(ReportJson.build(readReport(dir), phoneFields(),
                    identity == null ? null : identity.toJson()).toString(2).getBytes("UTF-8"));
        } catch (Throwable t) {
            Log.w("DeviceReport", "report.json: " + t);
        }
    }

    /** The newest report folder, or null. */
    public static File newestDir() {
        File[] fs = reportRoot().listFiles();
        if (fs == null) return null;
        File newest = null;
        for (File f : fs)
            if (f.isDirectory() && (newest == null || createdAt(f) > createdAt(newest))) newest = f;
        return newest;
    }

    /** Creation time from the folder name's timestamp, else its modification time. */
    public static long createdAt(File dir) {
        Matcher m = Pattern.compile("_(\\d{8}_\\d{6})$").matcher(dir.getName());
        if (m.find()) {
            try {
                return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).parse(m.group(1)).getTime();
            } catch (Throwable t) { /* fall back to the modification time */ }
        }
        return dir.lastModified();
    }

    /** The newest report folder if it is less than 12 hours old, else a fresh one. */
    public static File currentOrNew(Context ctx) {
        File dir = newestDir();
        if (dir != null && now() - createdAt(dir) < 43200000L) return dir;
        try {
            generate(ctx, what -> {});
        } catch (Throwable t) { /* return whatever exists */ }
        return newestDir();
    }

    /**
     * Clues in an APK's code and native libraries: paths, audio parameters,
     * serial speeds, module commands, broadcast actions, and (via DexFields)
     * static fields holding device paths and where /sys paths are used.
     */
    public static String apkClues(File apk) {
        java.util.TreeSet<String> paths = new java.util.TreeSet<>(),
                modes = new java.util.TreeSet<>(),
                bauds = new java.util.TreeSet<>(),
                logs = new java.util.TreeSet<>(),
                splitLibs = new java.util.TreeSet<>();
        java.util.TreeSet<String> actions = new java.util.TreeSet<>();
        java.util.TreeSet<String> commands = new java.util.TreeSet<>();
        java.util.TreeSet<String> commandNames = new java.util.TreeSet<>();
        java.util.TreeSet<String> extraRx = new java.util.TreeSet<>();
        java.util.TreeSet<String> hidl = new java.util.TreeSet<>();
        java.util.TreeSet<String> namedLines = new java.util.TreeSet<>();
        Pattern path = Pattern.compile("/(sys|dev|proc)/[A-Za-z0-9_./-]{2,80}");
        Pattern mode = Pattern.compile(
                "\\b[a-z][a-z0-9_]{2,30}=(on|off|1|0|true|false)\\b");
        Pattern baud = Pattern.compile("\\bB(9600|19200|38400|57600|115200|230400|460800|921600)\\b");
        Pattern txt = Pattern.compile("[ -~]{0,50}(((?<![A-Za-z])(?i:ptt|pcm|dmr))"
                + "|((?<=[a-z])(?:Ptt|PTT|Pcm|PCM|Dmr|DMR))|(?i:serial ?port|intercom|interphone|walkie))"
                + "[ -~]{0,50}");
        Pattern cmd = Pattern.compile("\\bAT\\+[A-Z][A-Z0-9]{2,20}[=?]?");
        Pattern action = Pattern.compile(
                "\\b[a-z][a-z0-9_]*(?:\\.[A-Za-z0-9_]+)+\\.(?:[A-Za-z0-9_]*(?i:ptt)[A-Za-z0-9_]*|(?i:poc))(?:\\.[A-Za-z0-9_]+)?\\b");
        Pattern hidlIface = Pattern.compile( // vendor HIDL interfaces only
                "\\bvendor(?:\\.[a-z0-9_]+)+@\\d+\\.\\d+::I[A-Za-z0-9_]+");
        Pattern actionCandidate = Pattern.compile(
                "[a-z][a-z0-9_]*(?:\\.[A-Za-z0-9_]+){2,}");
        Pattern receiveAction = Pattern.compile(
                "(?i)\\.(rece|receiv|rx|channel|knob|squelch)[A-Za-z0-9_]*(\\.|$)");
        Pattern receiverRole = Pattern.compile(
                "(?i).*(activity|intent|content|receiver|launcher|shortcut|"
                        + "broadcast|permission|fragment|view|layout|leanback|"
                        + "androidx|java|kotlin).*");
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(apk)) {
            java.util.Enumeration<? extends java.util.zip.ZipEntry> en = z.entries();
            while (en.hasMoreElements()) {
                java.util.zip.ZipEntry e = en.nextElement();
                String zipName = e.getName();
                boolean dex = zipName.matches("classes\\d*\\.dex");
                boolean lib = zipName.startsWith("lib/") && zipName.endsWith(".so");
                if (lib) splitLibs.add(zipName);
                if ((!dex && !lib) || e.getSize() > 40_000_000L) continue;
                byte[] all;
                try (java.io.InputStream in = z.getInputStream(e);
                     java.io.ByteArrayOutputStream bao = new java.io.ByteArrayOutputStream()) {
                    byte[] b = new byte[65536];
                    for (int r; (r = in.read(b)) > 0; ) bao.write(b, 0, r);
                    all = bao.toByteArray();
                }
                // printable runs of at least 4 characters, like `strings`
                StringBuilder run = new StringBuilder();
                for (int i = 0; i <= all.length; i++) {
                    int c = i < all.length ? all[i] & 0xff : 0;
                    if (c >= 0x20 && c < 0x7f) {
                        if (run.length() < 200) run.append((char) c);
                    } else {
                        if (run.length() >= 4) {
                            String s = run.toString();
                            if (dex && s.charAt(0) == s.length() - 1) s = s.substring(1); // dex length byte
                            Matcher mm = path.matcher(s);
                            while (mm.find()) paths.add(mm.group());
                            mm = mode.matcher(s);
                            while (mm.find()) modes.add(mm.group());
                            mm = baud.matcher(s);
                            while (mm.find()) bauds.add(mm.group());
                            mm = cmd.matcher(s);
                            while (mm.find() && commands.size() < 60) commands.add(mm.group());
                            if (dex && !s.contains("/") && !s.contains(" ")) {
                                Matcher mm2 = action.matcher(s);
                                while (mm2.find()) {
                                    if (actions.size() >= 20) break;
                                    actions.add(mm2.group());
                                }
                            }
                            if (dex && !s.contains("/") && !s.contains(" ")
                                    && extraRx.size() < 20 && actionCandidate.matcher(s).matches()
                                    && receiveAction.matcher(s).find()
                                    && !action.matcher(s).find()
                                    && !receiverRole.matcher(s).matches()) {
                                extraRx.add(s);             // receive/channel actions
                            }
                            mm = hidlIface.matcher(s);
                            while (mm.find() && hidl.size() < 10)
                                hidl.add(mm.group());
                            // command names of the DMR module's command set
                            if (dex && DMR_COMMAND_NAMES.contains(s)) commandNames.add(s);
                            if (dex && s.length() <= 100 && logs.size() < 120
                                    && !s.contains("/")
                                    && (s.contains(" ") || s.contains(":") || s.contains(","))
                                    && txt.matcher(s).matches()
                                    && !receiverRole.matcher(s).matches())
                                logs.add(s.trim());
                        }
                        run.setLength(0);
                    }
                }
            }
        } catch (Throwable t) {
            return "  could not read " + apk + ": " + t + "\n";
        }
        // Static fields holding /sys or /dev paths.
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(apk)) {
            java.util.Enumeration<? extends java.util.zip.ZipEntry> en = z.entries();
            while (en.hasMoreElements() && namedLines.size() < 40) {
                java.util.zip.ZipEntry e = en.nextElement();
                if (!e.getName().matches("classes\\d*\\.dex") || e.getSize() > 40_000_000L) continue;
                byte[] all;
                try (java.io.InputStream in = z.getInputStream(e);
                     java.io.ByteArrayOutputStream bao = new java.io.ByteArrayOutputStream()) {
                    byte[] b = new byte[65536];
                    for (int r; (r = in.read(b)) > 0; ) bao.write(b, 0, r);
                    all = bao.toByteArray();
                }
                for (String[] sf : DexFields.staticStrings(all, t -> t.matches("/(sys|dev)/[A-Za-z0-9_./-]{2,80}"))) {
                    if (namedLines.size() >= 40) continue;
                    if (sf[0].startsWith("Landroid") || sf[0].startsWith("Ljava")) continue;
                    namedLines.add(sf[1] + "=" + sf[2]);
                }
            }
        } catch (Throwable t) { /* best effort */ }
        // Which methods use each /sys path, and with which values.
        Map<String, LinkedHashSet<String>> use = new java.util.TreeMap<>();
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(apk)) {
            java.util.Enumeration<? extends java.util.zip.ZipEntry> en = z.entries();
            while (en.hasMoreElements()) {
                java.util.zip.ZipEntry e = en.nextElement();
                if (!e.getName().matches("classes\\d*\\.dex") || e.getSize() > 40_000_000L) continue;
                byte[] all;
                try (java.io.InputStream in = z.getInputStream(e);
                     java.io.ByteArrayOutputStream bao = new java.io.ByteArrayOutputStream()) {
                    byte[] b = new byte[65536];
                    for (int r; (r = in.read(b)) > 0; ) bao.write(b, 0, r);
                    all = bao.toByteArray();
                }
                for (String[] lu : DexFields.lineUse(all, t -> t.matches("/sys/[A-Za-z0-9_./-]{2,80}"))) {
                    if (lu[0].startsWith("Landroid") || lu[0].startsWith("Ljava")) continue;
                    if (use.size() < 40 || use.containsKey(lu[3])) {
                        LinkedHashSet<String> s = use.computeIfAbsent(lu[3], t -> new LinkedHashSet<>());
                        if (s.size() < 12) s.add(lu[1] + "=" + lu[4]);
                    }
                }
            }
        } catch (Throwable t) { /* best effort */ }
        StringBuilder out = new StringBuilder("  paths: ")
                .append(paths.isEmpty() ? "-" : String.join("  ", paths))
                .append("\n  named lines: ").append(namedLines.isEmpty() ? "-"
                        : String.join("  ", namedLines))
                .append("\n  line use (method=value written, read = only read):");
        if (use.isEmpty()) out.append(" -");
        out.append('\n');
        for (Map.Entry<String, LinkedHashSet<String>> e : use.entrySet())
            out.append("    ").append(e.getKey()).append(": ")
                    .append(String.join(" ", e.getValue())).append('\n');
        String cmdHint = commandFamily(commands, commandNames);
        out.append("  audio/system parameters: ").append(modes.isEmpty() ? "-" : String.join("  ", modes))
                .append("\n  serial speeds: ").append(bauds.isEmpty() ? "-" : String.join(" ", bauds))
                .append("\n  native libraries: ").append(splitLibs.isEmpty() ? "-" : String.join("  ", splitLibs))
                .append("\n  module commands: ").append(commands.isEmpty() ? "-" : String.join("  ", commands))
                .append("\n  PTT broadcasts: ").append(actions.isEmpty() ? "-" : String.join(" ", actions))
                .append("\n  receive / channel broadcasts: ").append(extraRx.isEmpty() ? "-" : String.join(" ", extraRx))
                .append("\n  HIDL interfaces: ").append(hidl.isEmpty() ? "-" : String.join(" ", hidl))
                .append('\n')
                .append(cmdHint == null ? "" : "  protocol hint from its code: " + cmdHint + '\n')
                .append("  log texts about the radio:\n");
        for (String line : logs) out.append("    ").append(mask(line)).append('\n');
        return out.toString();
    }

    static String commandFamily(Collection<String> atCommands) {
        return commandFamily(atCommands, Collections.emptySet());
    }

    /**
     * Which module command family an app's code points to: the DMR module's
     * 68 … 10 set (four or more of its names), SA818-class AT commands (two
     * or more AT+DMO… names), both, or null.
     */
    static String commandFamily(java.util.Collection<String> atCommands,
                                java.util.Collection<String> dmrCommandNames) {
        int at = 0;
        for (String c : atCommands) if (c.startsWith("AT+DMO")) at++;
        int names = dmrCommandNames.size();
        if (names >= 4 && at >= 2)
            return "both the DMR module's 68 … 10 command names (" + names
                    + ") and SA818-class AT commands (" + at
                    + " AT+DMO… names): the serial watch decides";
        if (names >= 4) return "the DMR module's 68 … 10 command set ("
                + names + " command names)";
        if (at >= 2) return "SA818-class AT commands (" + at
                + " AT+DMO… names)";
        return null;
    }

    /** Renders a device-tree property dumped as hex bytes: a quoted string
     *  when it is text ("|" between strings), else 32-bit cells. */
    static String dtValue(String hex) {
        String[] t = hex.trim().split("\\s+");
        byte[] b = new byte[t.length]; int n = 0;
        for (String s : t) if (s.matches("[0-9a-fA-F]{2}")) b[n++] = (byte) Integer.parseInt(s, 16);
        boolean cut = n >= DT_MAX, ascii = n > 0 && (b[n - 1] == 0 || cut) && (b[0] & 0xff) >= 0x20;
        for (int i = 0; i < n && ascii; i++) { int c = b[i] & 0xff; ascii = c == 0 || (c >= 0x20 && c <= 0x7e); }
        if (ascii) {
            int e = b[n - 1] == 0 ? n - 1 : n;
            return "\"" + new String(b, 0, e, java.nio.charset.StandardCharsets.ISO_8859_1)
                    .replace('\0', '|') + (cut ? "…" : "") + "\"";
        }
        StringBuilder sb = new StringBuilder("<");
        for (int i = 0; i + 3 < n; i += 4) sb.append(i == 0 ? "" : " ")
                .append(String.format(Locale.US, "0x%02x%02x%02x%02x", b[i], b[i + 1], b[i + 2], b[i + 3]));
        if (n % 4 != 0) for (int i = n - n % 4; i < n; i++) sb.append(String.format(Locale.US, " %02x", b[i]));
        return sb.append(">").toString();
    }

    /**
     * Copies every .so of the app into our cache with root and returns them
     * for JNI analysis.
     */
    private static File[] rootCopyLibs(Context ctx, String nativeDir, StringBuilder out) {
        File dir = new File(ctx.getCacheDir(), "libscan");
        dir.mkdirs();
        String listing = RootSetup.run("ls " + nativeDir + " 2>&1");
        out.append("      libs (root): ").append(listing.replace('\n', ' ')).append('\n');
        RootSetup.run("rm -f " + dir.getAbsolutePath() + "/*; cp " + nativeDir + "/*.so " + dir.getAbsolutePath()
                + "/ 2>/dev/null; chmod 644 " + dir.getAbsolutePath() + "/*; true");
        return dir.listFiles();
    }

    /**
     * Database structure (table → columns, row count) of an app, read from
     * copies made with root; values are never read.
     */
    static String dbStructure(Context ctx, String pkg) {
        StringBuilder out = new StringBuilder();
        File dir = new File(ctx.getCacheDir(), "dbscan");
        dir.mkdirs();
        String dbDir = "/data/data/" + pkg + "/databases";
        String files = RootSetup.run("d=" + dbDir + "; [ -d $d ] && ls -1 $d; true").trim();
        if (files.isEmpty()) return out.append("  files: (no databases folder)\n").toString();
        out.append("  files: ").append(files.replace('\n', ' ')).append('\n');
        for (String name : files.split("\\s+")) {
            if (name.isEmpty() || name.endsWith("-wal") || name.endsWith("-shm")
                    || name.endsWith("-journal") || name.contains("(")) continue;
            File local = new File(dir, name);
            String src = dbDir + "/" + name;
            RootSetup.run("cp " + shellQuote(src) + " " + shellQuote(local.toString())
                    + "; (cp " + shellQuote(src + "-wal") + " " + shellQuote(local + "-wal")
                    + "; cp " + shellQuote(src + "-shm") + " " + shellQuote(local + "-shm")
                    + ") 2>/dev/null; chmod 666 "
                    + shellQuote(local.toString()) + "*; chown $(stat -c %u:%g "
                    + shellQuote(ctx.getCacheDir().toString())
                    + ") " + shellQuote(local.toString()) + "*; true");
            try (android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase
                    .openDatabase(local.getAbsolutePath(), null,
                            android.database.sqlite.SQLiteDatabase.OPEN_READWRITE)) {
                out.append("  ").append(name).append(":\n");
                android.database.Cursor tc = db.rawQuery(
                        "SELECT name FROM sqlite_master WHERE type='table'", null);
                try {
                    while (tc.moveToNext()) {
                        String table = tc.getString(0);
                        String quoted = table.replace("\"", "\"\"");
                        StringBuilder cols = new StringBuilder();
                        android.database.Cursor ci = db.rawQuery(
                                "PRAGMA table_info(\"" + quoted + "\")", null);
                        try {
                            while (ci.moveToNext()) cols.append(ci.getString(1)).append(' ');
                        } finally { ci.close(); }
                        long n = 0;
                        android.database.Cursor cc = db.rawQuery(
                                "SELECT count(*) FROM \"" + quoted + "\"", null);
                        try { if (cc.moveToFirst()) n = cc.getLong(0); }
                        finally { cc.close(); }
                        out.append("    ").append(table).append(" (").append(n)
                                .append(" rows): ").append(cols.toString().trim()).append('\n');
                    }
                } finally { tc.close(); }
            } catch (Throwable t) {
                out.append("  ").append(name).append(": ").append(t.getMessage()).append('\n');
            }
            for (File f : new File[]{local, new File(local + "-wal"), new File(local + "-shm")})
                f.delete();
        }
        return out.toString();
    }

    /** A single shell word for the given text, in single quotes. */
    private static String shellQuote(String s) {
        return "'" + s.replace("'", "'\\''") + "'";
    }

    /**
     * Setting-key names from the stock app's preference files (root only),
     * plus the values of module/firmware version keys.
     */
    static String prefsClues(String shPrefs) {
        if (shPrefs == null || shPrefs.trim().isEmpty()) return "  (no settings files)\n";
        StringBuilder out = new StringBuilder();
        Matcher m = Pattern.compile("(?m)^--- (\\S+)$|<(string|int|long|boolean|float)"
                + "\\s+name=\"([^\"]{1,80})\"(?:\\s+value=\"([^\"]{0,60})\")?\\s*/?>"
                + "(?:([^<]{0,60})</string>)?").matcher(shPrefs);
        String cur = null;
        java.util.List<String> keys = new java.util.ArrayList<>();
        java.util.List<String> versions = new java.util.ArrayList<>();
        while (m.find()) {
            if (m.group(1) != null) {
                if (cur != null) out.append("  ").append(cur).append(": ")
                        .append(keys.isEmpty() ? "-" : String.join(" ", keys)).append('\n');
                cur = m.group(1); keys.clear(); continue;
            }
            String key = m.group(3);
            String value = m.group(4) != null ? m.group(4) : m.group(5);
            if (keys.size() < 60) keys.add(key);
            // Never the value of a secret-looking setting; only plain short
            // labels qualify as a module version/model fact.
            if (value != null && VERSION_KEY.matcher(key).find()
                    && !PRIVATE_KEY.matcher(key.replaceAll("(?i)version|module|model",
                    "")).find()
                    && value.trim().matches("[ -~]{1,40}"))
                versions.add(cur + ": " + key + " = " + value.trim());
        }
        if (cur != null) out.append("  ").append(cur).append(": ")
                .append(keys.isEmpty() ? "-" : String.join(" ", keys)).append('\n');
        out.append("  module/firmware version values: ")
                .append(versions.isEmpty() ? "-" : String.join("; ", versions)).append('\n');
        return out.toString();
    }

    /** Appends extra text to the newest report and returns its folder. */
    public static File append(String heading, String text) {
        File dir = newestDir();
        if (dir == null) return null;
        try (OutputStream os = new FileOutputStream(new File(dir, "report.txt"), true)) {
            os.write(("\n\n==== " + heading + " ====\n" + text + "\n").getBytes("UTF-8"));
        } catch (Throwable t) { /* the report stays as it was */ }
        return dir;
    }

    /** Zips the newest report folder for sharing. */
    public static File zipNewest(Context ctx) throws Exception {
        return zipNewest(ctx, true);
    }

    public static File zipNewest(Context ctx, boolean includeApk) throws Exception {
        return zipNewest(ctx, includeApk, true);
    }

    public static File zipNewest(Context ctx, boolean includeApk,
                                 boolean includeStation) throws Exception {
        File dir = newestDir();
        if (dir == null) throw new Exception("no report yet");
        try (OutputStream os = new FileOutputStream(new File(dir, "00_SUMMARY.txt"))) {
            os.write(summary(RadioService.running,
                    new File(dir, "report.txt")).getBytes("UTF-8"));
        } catch (Throwable t) { /* zip without the summary */ }
        File zip = new File(new File(ctx.getCacheDir(), "share"), dir.getName()
                + (includeApk ? "" : "_noapk") + (includeStation ? "" : "_nostation") + ".zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            File[] fs = dir.listFiles();
            if (fs != null) for (File f : fs) {
                if (!includeApk && f.getName().endsWith(".apk")) continue;
                if (!includeStation && f.getName().equals(STATION_CLIP)) continue;
                zos.putNextEntry(new ZipEntry(f.getName()));
                try (java.io.InputStream in = new java.io.FileInputStream(f)) {
                    byte[] b = new byte[65536]; int r;
                    while ((r = in.read(b)) > 0) zos.write(b, 0, r);
                }
                zos.closeEntry();
            }
        }
        // Also keep a copy next to the report folders.
        try {
            java.nio.file.Files.copy(zip.toPath(),
                    new File(reportRoot(), zip.getName()).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (Throwable t) { /* share path still works */ }
        return zip;
    }

    /** Text of the last section with this title, or null. */
    static String lastSection(String report, String title) {
        String marker = "==== " + title + " ====";
        int at = report == null ? -1 : report.lastIndexOf(marker);
        if (at < 0) return null;
        int start = at + marker.length();
        int end = report.indexOf("\n==== ", start);
        return report.substring(start, end < 0 ? report.length() : end);
    }

    /** The one-page summary put first in a shared zip. */
    static String summary(RadioService service, File report) {
        StringBuilder out = new StringBuilder("SIGNALDECK DEVICE REPORT \u2014 SUMMARY\n\nphone: ");
        out.append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(" \u00b7 Android ")
                .append(Build.VERSION.RELEASE).append(" \u00b7 ").append(Build.DISPLAY).append('\n');
        String vendor = vendorName();
        if (vendor != null) out.append("phone per its vendor partition: ").append(vendor).append('\n');
        out.append("SignalDeck: " + BuildConfig.VERSION_NAME + " \u00b7 up ").append(SystemClock.elapsedRealtime() / 60000L)
                .append(" min since the phone booted\n");
        try {
            out.append(BuildIdentity.gather(service).text());
        } catch (Throwable t) { /* leave the build out */ }
        if (service != null) {
            DeviceProfile profile = service.profile();
            out.append("profile: ").append(profile.name).append(" (").append(profile.id).append(" revision ")
                    .append(profile.revision).append(profile.verified ? ", verified" : ", not verified yet")
                    .append(")\nradio: ");
            out.append(service.isReady() ? "owned by SignalDeck" : "not owned (" + service.link() + ")")
                    .append(service.moduleVersion().isEmpty() ? ""
                            : " \u00b7 module " + service.moduleVersion()
                            + (Firmware.differs(service.stockFirmware(), service.moduleVersion().trim())
                            ? " (stock " + service.stockFirmware() + ")" : ""))
                    .append("\nreceive audio: ");
            out.append(service.audioBackendName())
                    .append(service.audioError() != null ? " \u00b7 ERROR " + service.audioError() : "")
                    .append(" \u00b7 ").append(service.rxAudioBytes()).append(" bytes so far\n");
            String reception = service.receptionLineState();
            if (reception != null) out.append("reception line: ").append(reception).append('\n');
        } else {
            out.append("radio: SignalDeck's radio service was not running when this was made\n");
        }
        String text = "";
        try {
            text = new String(Files.readAllBytes(report.toPath()), "UTF-8");
        } catch (Throwable t) { /* no report text yet */ }
        String verdict = lastVerdict(text, "==== Radio audio check ====");
        if (verdict != null) out.append("\nlatest Radio audio check: ").append(verdict).append('\n');
        int second = text.lastIndexOf("==== Second radio test ====");
        if (second >= 0) {
            out.append("\nlatest second radio test:\n");
            for (String raw : text.substring(second).split("\n")) {
                String line = raw.trim();
                if (line.startsWith("verdict:") || line.matches("[0-9]\\..*") || line.startsWith("scanDwellMs")
                        || line.startsWith("noise floor") || line.startsWith("frequency:"))
                    out.append("  ").append(line).append('\n');
            }
        }
        if (service != null) {
            out.append("\nradio commands (sent / answered / refused / slow > 1 s / average / slowest answer):\n");
            for (Map.Entry<?, ?> e : service.engine().stats().entrySet()) {
                RadioEngine.CommandStats st = (RadioEngine.CommandStats) e.getValue();
                out.append(String.format(Locale.US, "  0x%02X  %d / %d / %d / %d / %d ms / %d ms%s\n",
                        e.getKey(), st.sent, st.answered, st.refused, st.slow,
                        st.answered > 0 ? st.sumMs / st.answered : 0L, st.maxMs,
                        st.refused <= 0 && st.slow <= 0 ? "" : "   <-- look"));
            }
            int[] rssi = service.engine().rssiCounts();
            out.append(String.format(Locale.US,
                    "signal readings: %d, of them %d the module's \"no reading\" value%s\n",
                    rssi[0], rssi[1], rssi[1] > 0 ? " (shown as no signal)" : ""));
        }
        out.append(txSection(report.getParentFile()));
        String checks = lastSection(text, "Summary");
        if (checks != null) out.append("\nlatest Run all checks:\n").append(checks.trim()).append('\n');
        return out.append("\nThe raw sections follow in report.txt (newest checks at the end).\n").toString();
    }

    /** The transmit test session's summary from tx-report.json, or "". */
    static String txSection(File dir) {
        File json = dir == null ? null : new File(dir, "tx-report.json");
        if (json == null || !json.exists()) return "";
        try {
            return "\n" + TxReport.fromJson(new JSONObject(new String(Files.readAllBytes(json.toPath()), "UTF-8")))
                    .summaryText();
        } catch (Throwable t) {
            return "\ntransmit test session: tx-report.json could not be read (" + t.getMessage() + ")\n";
        }
    }

    /** The verdict paragraph of the last section with this heading, or null. */
    private static String lastVerdict(String report, String heading) {
        int at = report.lastIndexOf(heading);
        if (at < 0) return null;
        int v = report.indexOf("verdict:\n", at);
        if (v < 0) return null;
        int end = report.indexOf("\n\n", v);
        int start = v + 9;
        if (end <= v) end = Math.min(report.length(), v + 600);
        String verdict = report.substring(start, end).trim();
        return verdict.length() > 400 ? verdict.substring(0, 400) + "\u2026" : verdict;
    }

    /** Opens a prefilled device support issue in the browser. */
    public static void openIssue(Context ctx) {
        StringBuilder body = new StringBuilder("## Device support request\n\n");
        body.append("- Phone: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append(" (")
                .append(Build.DEVICE).append(", ").append(Build.BOARD).append(")\n- Android: ");
        body.append(Build.VERSION.RELEASE).append(" / SDK ").append(Build.VERSION.SDK_INT).append("\n- Build: ")
                .append(Build.DISPLAY).append("\n- Platform: ").append(getprop("ro.board.platform"))
                .append("\n- Rooted (Magisk): ");
        body.append(suPresent() ? "yes" : "no").append("\n- SignalDeck app: " + BuildConfig.VERSION_NAME + "\n\n");
        File dir = newestDir();
        if (dir != null) {
            body.append("Device report folder: `Download/DMR/DeviceReport/").append(dir.getName())
                    .append("`\n**Please drag the report zip (Device \u2192 Share last report, or the folder zipped) into this issue.**\n\n");
            String report = readReport(dir);
            int nodes = report.indexOf("==== Platform devices");
            int gpio = report.indexOf("==== GPIO");
            if (nodes > 0 && gpio > nodes)
                body.append("Radio-module nodes found:\n```\n")
                        .append(report, nodes, Math.min(gpio, nodes + 1500)).append("```\n");
            int apps = report.indexOf("==== Installed apps");
            int appsEnd = report.indexOf("==== dumpsys", apps);
            if (appsEnd < 0) appsEnd = report.indexOf("==== Framework", apps);
            if (apps > 0 && appsEnd > apps)
                body.append("Walkie-talkie app(s):\n```\n").append(report, apps, Math.min(appsEnd, apps + 1500))
                        .append("```\n");
        } else {
            body.append("(No device report generated yet \u2014 Device \u2192 Generate device report, then attach its zip.)\n");
        }
        body.append("\nWhat the stock walkie-talkie app can do (DMR? FM? text? GPS?), and anything odd you noticed:\n\n");
        String url = Projects.newIssue("https://code.example/radio-team/radio-app",
                "Device support: " + Build.MANUFACTURER + " " + Build.MODEL,
                body.length() > 6000
                        ? body.substring(0, 6000) + "\n\u2026(trimmed; everything is in the zip)"
                        : body.toString());
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
            Toast.makeText(ctx, Txt.s(R.string.device_report_no_browser), Toast.LENGTH_LONG).show();
        }
    }

    /** Shares a report zip through the system chooser. */
    public static void share(Context ctx, File zip) {
        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".files", zip);
        ctx.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("application/zip")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .putExtra(Intent.EXTRA_SUBJECT,
                                "SignalDeck device report: " + Build.MANUFACTURER + " " + Build.MODEL)
                        .putExtra(Intent.EXTRA_TEXT,
                                "Device report for a DMR phone, generated by the SignalDeck app. Attach it to an issue at "
                                        + Projects.issues("https://code.example/radio-team/radio-app"))
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                Txt.s(R.string.device_report_share_title)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The known PTT broadcast actions. */
    static String[] pttActions() { return PTT_ACTIONS; }

    /**
     * Listens for the given number of seconds to activity key events and the
     * known PTT broadcasts; with root also to the input devices, the raw key
     * and switch events, their key layouts and the log.
     */
    public static String captureKeys(Context ctx, int seconds) {
        StringBuilder got = new StringBuilder();
        BroadcastReceiver br = new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                got.append("  broadcast ").append(i.getAction())
                        .append(i.getExtras() != null
                                ? " extras=" + i.getExtras() : "").append('\n');
            }
        };
        IntentFilter f = new IntentFilter();
        for (String a : PTT_ACTIONS) f.addAction(a);
        try {
            if (Build.VERSION.SDK_INT >= 33)
                ctx.registerReceiver(br, f, Context.RECEIVER_EXPORTED);
            else ctx.registerReceiver(br, f);
        } catch (Throwable t) { /* capture keys only */ }
        keyCapture = ev -> got.append(String.format(Locale.US,
                "  key %s code=%d scan=%d device=%d flags=0x%x\n",
                ev.getAction() == KeyEvent.ACTION_DOWN ? "DOWN" : "UP  ",
                ev.getKeyCode(), ev.getScanCode(), ev.getDeviceId(),
                ev.getFlags()));
        String devices = "", events = "", logs = "";
        boolean root = suPresent() && RootSetup.haveRoot();
        try {
            if (root) {
                RootSetup.run("logcat -c");   // read only what belongs to this capture
                devices = keyDevices(RootSetup.run(
                        "getevent -pl 2>&1 | head -400"));
                events = keyEvents(RootSetup.run("timeout " + seconds
                        + " getevent -lt 2>&1 | grep -v 'SYN_REPORT' | head -6000"));
                logs = redact(RootSetup.run(
                        "logcat -d 2>/dev/null | grep -iE 'ptt|intercom|"
                                + "interphone|walkie|KeyEvent|keycode'"
                                + " | head -80"));
            } else Thread.sleep(seconds * 1000L);
        } catch (Throwable t) { /* keep what we have */ }
        keyCapture = null;
        try { ctx.unregisterReceiver(br); } catch (Throwable t) { /* not registered */ }
        String layouts = root ? keyLayouts(rawKeys(events)) : "";
        return "Activity key events and known PTT broadcasts:\n"
                + (got.length() == 0 ? "  (none reached the app)\n" : got)
                + (devices.isEmpty() ? "" : "\nInput devices with keys (root getevent -pl;"
                + " a side key is often on its own device):\n" + devices)
                + "\nInput events (root getevent; keys and switches only):\n"
                + (events.isEmpty() ? "  (n/a)\n" : events + "\n")
                + (layouts.isEmpty() ? ""
                        : "\nWhat the key layouts make of those keys (root):\n" + layouts)
                + "\nLog lines during the capture (root):\n"
                + (logs.isEmpty() ? "  (n/a)\n" : logs + "\n");
    }

    /**
     * Reduces a getevent -lt capture to its key and switch events, each with
     * its device name; motion and sensor events are only counted.
     */
    static String keyEvents(String capture) {
        StringBuilder out = new StringBuilder();
        java.util.Map<String, Integer> noise = new java.util.TreeMap<>();
        java.util.Map<String, String> nameRaw = new java.util.HashMap<>();
        int kept = 0; String cur = null;
        for (String raw : (capture == null ? "" : capture).split("\n")) {
            String line = raw.trim(); if (line.isEmpty()) continue;
            Matcher d = Pattern.compile("^add device \\d+: (/dev/input/\\S+)")
                    .matcher(line);
            if (d.find()) { cur = d.group(1); continue; }
            Matcher n = Pattern.compile("^name:\\s+\"(.*)\"").matcher(line);
            if (n.find() && cur != null) { nameRaw.put(cur, n.group(1)); continue; }
            Matcher ev = Pattern.compile(
                    "(/dev/input/\\S+): (EV_[A-Z]+)").matcher(line);
            if (!ev.find()) continue;
            if (!ev.group(2).equals("EV_KEY") && !ev.group(2).equals("EV_SW")) {
                noise.merge(ev.group(1), 1, Integer::sum);
                continue;
            }
            if (kept++ < 300) out.append("  ").append(line)
                    .append(nameRaw.containsKey(ev.group(1))
                            ? "   (" + nameRaw.get(ev.group(1)) + ")" : "")
                    .append('\n');
        }
        if (kept == 0) out.append("  no key or switch events\n");
        if (kept > 300) out.append("  … ").append(kept - 300)
                .append(" more key events\n");
        for (var e : noise.entrySet()) out.append("  (").append(e.getValue())
                .append(" motion/sensor events from ").append(e.getKey())
                .append(nameRaw.containsKey(e.getKey()) ? " "
                        + nameRaw.get(e.getKey()) : "")
                .append(" left out)\n");
        return out.toString();
    }

    /** Flattens "getevent -pl" output into one line per input device with
     *  keys: device, name, then its KEY/BTN codes (at most 40). */
    static String keyDevices(String pl) {
        StringBuilder out = new StringBuilder();
        String[] lines = ((pl == null ? "" : pl)
                + "\nadd device 0: /dev/null").split("\n");
        String dev = null, name = ""; java.util.List<String> keys = null;
        boolean inKey = false;
        for (String line : lines) {
            Matcher a = Pattern.compile(
                    "^add device \\d+: /dev/input/(\\S+)|^add device \\d+: (/dev/null)")
                    .matcher(line.trim());
            if (a.find()) {
                if (dev != null && keys != null && !keys.isEmpty())
                    out.append("  ").append(dev).append(" ").append(name)
                            .append(": ").append(String.join(" ", keys
                                    .subList(0, Math.min(40, keys.size()))))
                            .append(keys.size() > 40 ? " …" : "")
                            .append('\n');
                dev = a.group(1); name = ""; keys = new java.util.ArrayList<>();
                inKey = false; continue;
            }
            String m = line.trim();
            Matcher n = Pattern.compile("^name:\\s+\"(.*)\"").matcher(m);
            if (n.find()) { name = n.group(1); continue; }
            if (m.startsWith("KEY (0001):")) {
                inKey = true; m = m.substring("KEY (0001):".length());
            } else if (m.matches("^[A-Z]{2,4}\\s+\\([0-9a-f]{4}\\):.*")
                    || m.startsWith("input props") || m.startsWith("events:")) {
                inKey = false; continue;
            }
            if (!inKey || keys == null) continue;
            for (String k : m.split("\\s+"))
                if (k.matches("(KEY|BTN)_[A-Z0-9_]+|[0-9a-f]{4}"))
                    keys.add(k);
        }
        return out.length() == 0 ? "  (none)\n" : out.toString();
    }

    /**
     * The natively exported JNI methods of a library, recovered from its
     * Java_* symbols, as {@code Class.method()} lines.
     */
    public static String jniSymbols(File so) {
        StringBuilder out = new StringBuilder();
        try (java.io.InputStream in = new java.io.FileInputStream(so)) {
            byte[] b = new byte[(int) Math.min(so.length(), 4_000_000L)];
            int n = 0;
            while (n < b.length) {
                int r = in.read(b, n, b.length - n);
                if (r <= 0) break;
                n += r;
            }
            String s = new String(b, 0, n, "ISO-8859-1");
            Matcher m = Pattern.compile("Java_([A-Za-z0-9_]+)").matcher(s);
            java.util.LinkedHashSet<String> seen = new java.util.LinkedHashSet<>();
            while (m.find()) {
                String sym = m.group(1);
                if (!seen.add(sym)) continue;
                String name = sym.replaceFirst("__(?![0-9]).*$", "");
                int us = name.length();
                do us = name.lastIndexOf('_', us - 1);
                while (us > 0 && us + 1 < name.length() && Character.isDigit(name.charAt(us + 1)));
                if (us <= 0) continue;
                // JNI mangling: "_1" is a literal underscore, "_" a dot
                String cls = name.substring(0, us)
                        .replace("_1", "\u0001").replace('_', '.').replace("\u0001", "_");
                String method = name.substring(us + 1).replace("_1", "_");
                out.append("      JNI ").append(cls).append('.')
                        .append(method).append("()\n");
            }
        } catch (Throwable t) { /* unreadable library */ }
        return out.toString();
    }

    /**
     * Libraries that register their natives in JNI_OnLoad leave no Java_*
     * symbols; this recovers what their string constants show: class paths,
     * method signatures and plausible native method names.
     */
    public static String registeredNatives(File so) {
        StringBuilder out = new StringBuilder();
        try (java.io.InputStream in = new java.io.FileInputStream(so)) {
            byte[] b = new byte[(int) Math.min(so.length(), 4_000_000L)];
            int n = 0;
            while (n < b.length) {
                int r = in.read(b, n, b.length - n);
                if (r <= 0) break;
                n += r;
            }
            String s = new String(b, 0, n, "ISO-8859-1");
            if (!s.contains("JNI_OnLoad")) return "";
            java.util.LinkedHashSet<String> classes = new java.util.LinkedHashSet<>(),
                    sigs = new java.util.LinkedHashSet<>(),
                    names = new java.util.LinkedHashSet<>();
            Matcher m = Pattern.compile("[a-z][a-z0-9_]*(?:/[A-Za-z0-9_$]+){2,}").matcher(s);
            while (m.find()) {
                String p = m.group();
                if (!p.matches("(java|android|dalvik|system|vendor|apex|data|proc|dev|sys)/.*"))
                    classes.add(p.replace('/', '.'));
            }
            m = Pattern.compile("\\([A-Za-z0-9/;\\[$]*\\)[A-Za-z0-9/;\\[$]+").matcher(s);
            while (m.find()) sigs.add(m.group());
            m = Pattern.compile("\u0000([a-z][A-Za-z0-9_]{2,30})(?=\u0000)").matcher(s);
            while (m.find()) if (m.group(1).matches("(?i).*(open|close|read|write|setup|serial|baud).*"))
                names.add(m.group(1));
            if (!classes.isEmpty() || !sigs.isEmpty()) {
                out.append("      registered at load time; classes: ")
                        .append(String.join(" ", classes)).append('\n');
                out.append("      signatures: ").append(String.join(" ", sigs)).append('\n');
                out.append("      method-like names: ").append(String.join(" ", names)).append('\n');
            }
        } catch (Throwable t) { /* unreadable library */ }
        return out.toString();
    }

    /**
     * Native libraries to dissect for the stock app: its own plus anything
     * under the system lib dirs whose name smells like a serial/DMR stack.
     */
    public static java.util.List<File> serialLibs(Context ctx, String pkg) {
        java.util.List<File> libs = new java.util.ArrayList<>();
        try {
            if (pkg != null && !pkg.isEmpty()) {
                String dir = ctx.getPackageManager()
                        .getApplicationInfo(pkg, 0).nativeLibraryDir;
                File[] own = dir == null ? null : new File(dir).listFiles();
                if (own != null) for (File f : own)
                    if (f.getName().endsWith(".so")) libs.add(f);
            }
        } catch (Throwable t) { /* not installed */ }
        for (String d : new String[]{"/system/lib64", "/vendor/lib64",
                "/system/lib", "/vendor/lib"}) {
            File[] fs = new File(d).listFiles();
            if (fs == null) continue;
            for (File f : fs)
                if (f.getName().matches("(?i).*(serial|uart|intercom|interphone"
                        + "|walkie|dmr).*\\.so")) libs.add(f);
        }
        return libs;
    }

    /** Masks the payload of 0x2B frames in the radio log, keeping the first byte. */
    static String maskCallerFrames(String log) {
        return log == null ? ""
                : log.replaceAll("(cmd=0x2B rw=0 sr=\\d+ len=\\d+ \\[[0-9A-Fa-f]{2})[0-9A-Fa-f ]*\\]", "$1 masked]");
    }

    /** Drops lines with message content or credentials and masks the rest. */
    static String redact(String text) {
        if (text == null) return "";
        StringBuilder out = new StringBuilder();
        for (String line : text.split("\n"))
            if (!line.matches("(?i).*(msgContent|SmsMessage|content=|callNumber|passcode|password|token|api_key|apikey).*"))
                out.append(mask(line)).append('\n');
        return out.toString();
    }

    /** Masks numbers, e-mail addresses and call signs, leaving module frames readable. */
    static String mask(String text) {
        String redacted = AgoldFrames.redact(text);
        List<int[]> spans = AgoldFrames.spans(redacted);
        if (spans.isEmpty()) return maskText(redacted);
        StringBuilder out = new StringBuilder();
        int at = 0;
        for (int[] span : spans) {
            out.append(maskText(redacted.substring(at, span[0]))).append(redacted, span[0], span[1]);
            at = span[1];
        }
        return out.append(maskText(redacted.substring(at))).toString();
    }

    private static String maskText(String text) {
        return text.replaceAll("(?<!@ )\\b\\d{6,}\\b(?! baud)", "######")
                .replaceAll("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}", "***@***")
                .replaceAll("(?<![\\w.])[A-Z]{1,2}[0-9][A-Z]{1,3}(-[0-9]{1,2})?(?![\\w.])", "CALL");
    }

    /** The app's own log without private lines, masked. */
    public static String redactAppLog(List<String> lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            if (line.matches("(?i).*(aprs|packet|pkt|position|beacon|igate|digipeat|sms|text|message|caption|heard|caller|contact|location|gps|coverage|lat[ :=]|lon[ :=]|pin|passcode|password|token|key=|radioid|talker|from the web).*"))
                continue;
            if (PRIVATE_FRAME.matcher(line).matches())
                line = line.replaceAll("\\[[^\\]]*\\]", "[\u2026]").replaceAll("<[^>]*>", "<\u2026>");
            out.append(mask(line).replaceAll("-?\\b\\d{1,3}\\.\\d{4,}\\b", "#.####")).append('\n');
        }
        return out.length() == 0 ? "(empty)\n" : out.toString();
    }

    static String screenText(int width, int height, int dpi) {
        if (dpi <= 0) return width + "x" + height + " px";
        return String.format(Locale.US, "%dx%d px, %d dpi = %dx%d dp", width, height, dpi,
                Math.round(width * 160.0F / dpi), Math.round(height * 160.0F / dpi));
    }

    /** The phone's name per its vendor partition when the system is a generic image, else null. */
    static String vendorName() {
        return vendorName(Build.MODEL, getprop("ro.product.vendor.brand"), getprop("ro.product.vendor.model"),
                getprop("ro.product.board").isEmpty() ? Build.BOARD : getprop("ro.product.board"));
    }

    static String vendorName(String model, String vendorBrand, String vendorModel, String board) {
        boolean generic = model == null
                || model.matches("(?i).*(treble|gsi|phh|lineage|generic|aosp|sdk_|^unknown$).*");
        String name = ((vendorBrand == null ? "" : vendorBrand.trim()) + " "
                + (vendorModel == null ? "" : vendorModel.trim())).trim();
        if (name.isEmpty() || name.matches("(?i).*(treble|gsi|phh|generic).*")) name = "";
        if (!generic) return null;
        String boardName = board != null && !board.trim().isEmpty() && !board.equalsIgnoreCase("unknown")
                ? board.trim() : "";
        if (name.isEmpty() && boardName.isEmpty()) return null;
        return (name.isEmpty() ? "unknown" : name) + (!boardName.isEmpty() ? " (board " + boardName + ")" : "");
    }

    static String soundCards() {
        StringBuilder out = new StringBuilder();
        for (String line : cat("/proc/asound/cards").split("\n"))
            out.append(line)
                    .append(line.matches("\\s*\\d+ \\[.*") && line.matches("(?i).*usb.*") ? "   <- USB sound card" : "")
                    .append('\n');
        return out.toString();
    }

    /** Name of a USB interface class given in hex. */
    static String usbClass(String hex) {
        String code = hex == null ? "" : hex.trim().toLowerCase(Locale.US);
        switch (code) {
            case "01": return "audio";
            case "02": return "serial (CDC)";
            case "03": return "HID";
            case "08": return "storage";
            case "09": return "hub";
            case "0a": return "CDC data";
            case "0e": return "video";
            case "e0": return "wireless";
            case "fe": return "DFU/app";
            case "ff": return "vendor";
            default: return hex != null && !hex.trim().isEmpty() ? "class " + hex.trim() : "?";
        }
    }

    static String usbDevices() {
        File[] devices = new File("/sys/bus/usb/devices").listFiles();
        if (devices == null) return "  (not readable)\n";
        Arrays.sort(devices);
        StringBuilder out = new StringBuilder();
        for (File device : devices) {
            String vendor = cat(device + "/idVendor").trim();
            if (vendor.isEmpty() || device.getName().startsWith("usb")) continue;
            out.append(String.format(Locale.US, "  %-8s %s:%s  %s %s\n", device.getName(), vendor,
                    cat(device + "/idProduct").trim(), cat(device + "/manufacturer").trim(),
                    cat(device + "/product").trim()));
            File[] ifaces = device.listFiles((parent, name) -> name.startsWith(device.getName() + ":"));
            if (ifaces == null) continue;
            Arrays.sort(ifaces);
            for (File iface : ifaces)
                out.append("           ").append(iface.getName()).append(": ")
                        .append(usbClass(cat(iface + "/bInterfaceClass"))).append(ttyOf(iface)).append('\n');
        }
        return out.length() == 0 ? "  (none besides the root hubs)\n" : out.toString();
    }

    /** The tty node of a USB interface, as " -> /dev/ttyX", or "". */
    private static String ttyOf(File iface) {
        File[] tty = new File(iface, "tty").listFiles();
        if (tty != null && tty.length > 0) return " -> /dev/" + tty[0].getName();
        File[] direct = iface.listFiles((parent, name) -> name.matches("tty[A-Z]+\\d+"));
        return direct != null && direct.length > 0 ? " -> /dev/" + direct[0].getName() : "";
    }

    private static String vendorServices() {
        StringBuilder out = new StringBuilder("HIDL services (lshal):\n");
        String hal = RootSetup.run("lshal --neat 2>/dev/null | grep -iE 'agold|agui|extmodule|intercom|interphone|dmr|walkie|ptt|smartkey|prize|pdt|serial|tty|mcu' | head -20; true")
                .trim();
        out.append(hal.isEmpty() ? "  (none matching)" : hal).append("\nprograms (size, path):\n");
        int found = 0;
        for (String d : new String[]{"/vendor/bin/hw", "/vendor/bin", "/system/bin", "/system_ext/bin", "/odm/bin"}) {
            for (String line : RootSetup.run("ls -l " + d + " 2>/dev/null").split("\n")) {
                String[] p = line.trim().split("\\s+");
                if (p.length >= 8 && p[p.length - 1]
                        .matches("(?i).*(agold|agui|extmodule|intercom|interphone|dmr|walkie|ptt|smartkey|prize|pdt|mcu|tinyserver|dfu).*")
                        && !p[0].startsWith("l")) {
                    out.append(String.format(Locale.US, "  %9s  %s/%s\n", p[4], d, p[p.length - 1]));
                    if (++found >= 30) break;
                }
            }
        }
        if (found == 0) out.append("  (none matching)\n");
        return out.toString();
    }

    private static String listeningSockets() {
        Map<String, String> owners = socketOwners(RootSetup.run("ls -l /proc/[0-9]*/fd 2>/dev/null | grep -E '^/proc/|socket:'"));
        StringBuilder out = new StringBuilder();
        for (String[] row : tcpTable(RootSetup.run("cat /proc/net/tcp /proc/net/tcp6 2>/dev/null"))) {
            if (!row[3].equals("0A")) continue;   // 0A = LISTEN
            String pid = owners.get(row[4]);
            out.append(String.format(Locale.US, "  tcp %s:%d  %s\n", row[0], Integer.parseInt(row[1], 16),
                    pid == null ? "(owner not found)"
                            : "pid " + pid + "  "
                            + RootSetup.run("tr '\\0' ' ' < /proc/" + pid + "/cmdline 2>/dev/null | cut -c1-120").trim()));
        }
        if (out.length() == 0) out.append("  (no TCP port is listening)\n");
        out.append("unix sockets with a radio-looking name:\n");
        int found = 0;
        for (String line : RootSetup.run("cat /proc/net/unix 2>/dev/null").split("\n")) {
            String[] p = line.trim().split("\\s+");
            if (p.length >= 8 && p[7]
                    .matches("(?i).*(agold|agui|extmodule|intercom|interphone|dmr|walkie|ptt|smartkey|prize|pdt|radio|mcu|serial).*")) {
                String pid = owners.get(p[6]);
                out.append("  ").append(p[7])
                        .append(pid == null ? ""
                                : "  pid " + pid + "  "
                                + RootSetup.run("tr '\\0' ' ' < /proc/" + pid + "/cmdline 2>/dev/null | cut -c1-120").trim())
                        .append('\n');
                if (++found >= 20) break;
            }
        }
        if (found == 0) out.append("  (none)\n");
        return out.toString();
    }

    /** Rows of /proc/net/tcp: local address, local port, remote port (hex), state, inode. */
    static List<String[]> tcpTable(String table) {
        List<String[]> rows = new ArrayList<>();
        for (String line : (table == null ? "" : table).split("\n")) {
            String[] p = line.trim().split("\\s+");
            if (p.length >= 10 && p[1].contains(":") && p[0].endsWith(":")) {
                String[] local = p[1].split(":");
                String[] remote = p[2].split(":");
                rows.add(new String[]{addr(local[0]), local[1], remote.length > 1 ? remote[1] : "0",
                        p[3].toUpperCase(Locale.US), p[9]});
            }
        }
        return rows;
    }

    /** A /proc/net address in hex, readable. */
    static String addr(String hex) {
        if (hex.length() == 8) {
            long v = Long.parseLong(hex, 16);
            return (v & 0xffL) + "." + (v >> 8 & 0xffL) + "." + (v >> 16 & 0xffL) + "." + (v >> 24 & 0xffL);
        }
        if (hex.matches("0+")) return "[::]";
        if (hex.toUpperCase(Locale.US).startsWith("0000000000000000FFFF0000")) return addr(hex.substring(24));
        return "[v6]";
    }

    /** Socket inode → pid, from "ls -l /proc/[pid]/fd" output. */
    static Map<String, String> socketOwners(String listing) {
        Map<String, String> owners = new HashMap<>();
        String pid = null;
        for (String line : (listing == null ? "" : listing).split("\n")) {
            Matcher dir = Pattern.compile("^/proc/(\\d+)/fd:?").matcher(line.trim());
            if (dir.find()) { pid = dir.group(1); continue; }
            Matcher socket = Pattern.compile("socket:\\[(\\d+)\\]").matcher(line);
            if (socket.find() && pid != null && !owners.containsKey(socket.group(1)))
                owners.put(socket.group(1), pid);
        }
        return owners;
    }

    /** The TCP connections among one process's file descriptors. */
    static String tcpOf(String tcp, String fds) {
        Set<String> inodes = new HashSet<>(socketOwners("/proc/0/fd:\n" + fds).keySet());
        StringBuilder out = new StringBuilder();
        for (String[] row : tcpTable(tcp))
            if (inodes.contains(row[4]))
                out.append(String.format(Locale.US, "%d -> %d (%s); ", Integer.parseInt(row[1], 16),
                        Integer.parseInt(row[2], 16),
                        row[3].equals("01") ? "connected" : row[3].equals("0A") ? "listening" : "state " + row[3]));
        return out.length() == 0 ? "(none)" : out.toString().trim();
    }

    private static String deviceHolders() {
        return RootSetup.run("for p in /proc/[0-9]*; do d=$(ls -l $p/fd 2>/dev/null | grep -oE '/dev/(tty(ACM|USB|GS)[0-9]*|snd/[A-Za-z0-9]+|stmcu|ttyTTCMD|dmr[A-Za-z0-9_]*)' | sort -u | tr '\\n' ' '); [ -n \"$d\" ] && echo \"  $(tr '\\0' ' ' < $p/cmdline 2>/dev/null | cut -c1-160) (pid ${p#/proc/}): $d\"; done; true");
    }

    private static String magiskModules() {
        String modules = RootSetup.run("for d in /data/adb/modules/*/; do [ -d \"$d\" ] || continue; id=$(basename $d); echo \"  $id: $(grep -m1 '^name=' $d/module.prop 2>/dev/null | cut -d= -f2-) $(grep -m1 '^version=' $d/module.prop 2>/dev/null | cut -d= -f2-)$([ -f $d/disable ] && echo ' (disabled)')$([ -f $d/remove ] && echo ' (to be removed)')\"; (cd $d && find . -type f ! -name module.prop | sed 's|^\\./|      |' | head -40); done; true");
        return modules.trim().isEmpty() ? "  (none)\n" : modules;
    }

    /** Distinct (device, scancode) pairs of the EV_KEY events in a capture. */
    static List<String[]> rawKeys(String capture) {
        List<String[]> keys = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        Matcher m = Pattern.compile("(/dev/input/event\\d+):\\s+EV_KEY\\s+([0-9a-fA-F]{4})\\s")
                .matcher(capture == null ? "" : capture);
        while (m.find())
            if (seen.add(m.group(1) + m.group(2)))
                keys.add(new String[]{m.group(1), m.group(2).toLowerCase(Locale.US)});
        return keys;
    }

    /** For each captured scancode, the line its device's key layout file has for it (root). */
    private static String keyLayouts(List<String[]> keys) {
        StringBuilder out = new StringBuilder();
        String dump = keys.isEmpty() ? "" : RootSetup.run("dumpsys input 2>/dev/null");
        for (String[] key : keys) {
            int scan = Integer.parseInt(key[1], 16);
            int keycode = 0;
            String[] device = inputDevice(dump, key[0]);
            String name = device[0];
            String layout = device[1];
            String line = layout.isEmpty() ? ""
                    : RootSetup.run("grep -E '^key +" + scan + " ' " + layout + " 2>/dev/null | head -1").trim();
            out.append(String.format(Locale.US, "  scancode 0x%s (%d) on %s%s: ", key[1], scan,
                    key[0], name.isEmpty() ? "" : " (" + name + ")"));
            if (layout.isEmpty()) {
                out.append("no key layout file listed for this device\n");
                continue;
            }
            if (line.isEmpty()) {
                out.append(layout)
                        .append(" has no line for it, so it never becomes an Android key; only getevent sees it\n");
                continue;
            }
            String[] parts = line.split("\\s+");
            if (parts.length > 2) keycode = KeyEvent.keyCodeFromString("KEYCODE_" + parts[2]);
            out.append(layout).append(" maps it to ").append(parts.length > 2 ? parts[2] : line)
                    .append(keycode > 0 ? " (Android keycode " + keycode + ")" : "")
                    .append(vendorKeyNote(parts.length > 2 ? parts[2] : "", keycode)).append('\n');
        }
        return out.toString();
    }

    static String vendorKeyNote(String keyName, int keycode) {
        if (keycode <= AOSP_LAST_KEYCODE && (keycode != 0 || !keyName.matches("[A-Z][A-Z0-9_]*"))) return "";
        return ": a vendor key, not in Android's list (the PTT key on some phones: the Atom XL's is FUNC1, keycode 289)";
    }

    /** Name and key layout file of an input device, from "dumpsys input". */
    static String[] inputDevice(String dump, String path) {
        if (dump == null) dump = "";
        Matcher at = Pattern.compile("Path: " + Pattern.quote(path) + "\\s").matcher(dump);
        if (!at.find()) return new String[]{"", ""};
        int start = at.start();
        // the device's heading is the last "N: name" line before its path
        Matcher title = Pattern.compile("\\n\\s*-?\\d+: ([^\\n]+)")
                .matcher(dump.substring(Math.max(0, start - 2000), start));
        String name = "";
        while (title.find()) name = title.group(1).trim();
        Matcher next = Pattern.compile("\\n\\s*-?\\d+: ").matcher(dump);
        int end = next.find(start) ? next.start() : dump.length();
        Matcher layout = Pattern.compile("KeyLayoutFile: (\\S*)").matcher(dump.substring(start, end));
        return new String[]{name, layout.find() ? layout.group(1) : ""};
    }

    /** SELinux denials, this app's own marked and its su test-folder checks counted. */
    static String labelDenials(String log, String pkg) {
        StringBuilder out = new StringBuilder();
        int ownTests = 0;
        int own = 0;
        for (String line : (log == null ? "" : log).split("\n")) {
            if (line.trim().isEmpty()) continue;
            boolean mine = line.contains("app=" + pkg);
            if (mine && line.contains("name=\"tests\"") && line.contains("shell_test_data_file")) {
                ownTests++;
                continue;
            }
            if (mine) own++;
            out.append(mine ? "  [SignalDeck] " : "  ").append(line.trim()).append('\n');
        }
        if (out.length() == 0 && ownTests == 0) return "  (none)\n";
        if (ownTests > 0)
            out.append(String.format(Locale.US,
                    "  (+%d of SignalDeck's own root calls looking into /data/local/tests, left out: harmless, Magisk's su checks that folder)\n",
                    ownTests));
        if (own > 0)
            out.append(String.format(Locale.US,
                    "  (%d line%s marked [SignalDeck] come from this app itself, mostly the report reading what an app may not)\n",
                    own, own != 1 ? "s" : ""));
        return out.toString();
    }

    private static void h(StringBuilder out, String title) {
        out.append("\n==== ").append(title).append(" ====\n");
    }

    static String soundCard(Context ctx) {
        StringBuilder out = new StringBuilder(RootSetup.run("cat /proc/asound/pcm 2>/dev/null; for f in /proc/asound/card*/pcm*/sub*/status; do grep -q RUNNING $f 2>/dev/null && { echo \"running: $f\"; cat ${f%status}hw_params; }; done; for p in /proc/[0-9]*; do ls -l $p/fd 2>/dev/null | grep -q '/dev/snd/pcm' && echo \"$(cat $p/comm) ($(basename $p)): $(ls -l $p/fd 2>/dev/null | grep -o '/dev/snd/pcm[A-Za-z0-9]*' | sort -u | tr '\\n' ' ')\"; done; true"))
                .append('\n');
        try {
            out.append(RootSetup.run(AlsaDirectAudio.quote(AlsaDirectAudio.install(ctx)) + " list 0"));
        } catch (Throwable t) {
            out.append("mixer: ").append(t);
        }
        return out.toString();
    }

    private static void kv(StringBuilder out, String key, String value) {
        out.append(String.format(Locale.US, "  %-28s %s\n", key, value == null ? "" : value.trim()));
    }

    private static boolean suPresent() {
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su", "/data/adb/magisk",
                "/debug_ramdisk/su"})
            if (new File(path).exists()) return true;
        return false;
    }

    public static String readReport(File dir) {
        try {
            return new String(Files.readAllBytes(new File(dir, "report.txt").toPath()), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return "";
        }
    }

    /** The first 200 lines of a file, or "" when unreadable. */
    public static String cat(String path) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path)))) {
            StringBuilder out = new StringBuilder();
            int n = 0;
            String line;
            while ((line = reader.readLine()) != null && n++ < 200) out.append(line).append('\n');
            return out.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /** Names in a folder (those the filter finds, if any), "-" when none. */
    static String ls(String dir, Pattern filter) {
        File[] fs = dir == null ? null : new File(dir).listFiles();
        if (fs == null) return "(not readable)";
        StringBuilder out = new StringBuilder();
        for (File f : fs)
            if (filter == null || filter.matcher(f.getName()).find()) out.append(f.getName()).append(' ');
        return out.length() == 0 ? "-" : out.toString();
    }

    static String getprop(String name) {
        return exec("getprop " + name).trim();
    }

    /** Runs a shell command and returns up to 400 lines of its output. */
    static String exec(String command) {
        try {
            Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                StringBuilder out = new StringBuilder();
                int n = 0;
                String line;
                while ((line = reader.readLine()) != null) {
                    if (n++ >= 400) { process.destroy(); break; }
                    out.append(line).append('\n');
                }
                process.waitFor();
                return out.toString();
            } finally {
                process.destroy();
            }
        } catch (Throwable t) {
            return "(" + t.getMessage() + ")";
        }
    }

    public static boolean copyFile(File src, File dst) {
        return copy(src, dst);
    }

    private static boolean copy(File src, File dst) {
        try (InputStream in = new FileInputStream(src); OutputStream os = new FileOutputStream(dst)) {
            byte[] b = new byte[65536];
            int r;
            while ((r = in.read(b)) > 0) os.write(b, 0, r);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
