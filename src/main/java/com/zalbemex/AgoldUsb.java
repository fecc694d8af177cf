/*
 * The Agold phones' radio sits behind an STM32 bridge that appears as USB serial (/dev/ttyACM0)
 * while the mcu driver powers it and routes the phone's USB port to it. Everything here is root
 * shell work on that driver's switches (mcu_power, rstmcu, usb_path, handle_ptt), the USB
 * controller's cmode (0 then 1 re-enumerates the port), and the port itself. The probe writes its
 * requests to the port from a root shell and captures the answer into the app's cache, since the
 * app itself may not open the port before the profile's SELinux rules are in.
 */
package com.zalbemex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Power, routing, PTT and probes of the Agold USB bridge. */
public final class AgoldUsb {
    private AgoldUsb() {}

    static final String MCU = "/sys/bus/platform/drivers/mcu";
    static final String PORT = "/dev/ttyACM0";
    /** The USB controller's mode switch, wherever the platform puts it. */
    static final String CMODE = "C=$(ls /sys/devices/platform/*/cmode /sys/devices/platform/*/*/cmode 2>/dev/null | head -1); ";

    /** The power-up's cable-mode toggle (cmode 0 then 1); the bench switches it off for A/B runs. */
    public static volatile boolean benchResetToggle = true;

    /** Runs a script as root; its output. */
    public static String powerRoot(String script) {
        return RootSetup.run(script);
    }

    /** Whether this phone has the bridge's driver. */
    public static boolean bridged() {
        return new File(MCU, "mcu_power").exists()
                || RootSetup.run("[ -e " + MCU + "/mcu_power ] && echo yes").endsWith("yes");
    }

    private static String waitPort(String what) {
        return "i=0; while [ ! -e " + PORT + " ] && [ $i -lt 50 ]; do sleep 0.1; i=$((i+1)); done; "
                + "if [ -e " + PORT + " ]; then chmod 666 " + PORT + "; stty -F " + PORT + " raw -echo 2>/dev/null; "
                + "chmod 666 /dev/stmcu 2>/dev/null; echo \"" + what + ": " + PORT + " after $((i*100)) ms\"; "
                + "else echo \"" + what + ": no " + PORT + " after 5 s\"; fi";
    }

    private static String cableToggle() {
        return benchResetToggle ? CMODE + "[ -n \"$C\" ] && { echo 0 > $C; sleep 0.3; echo 1 > $C; }; " : "";
    }

    /** Routes USB to the bridge and powers it; waits for its port. */
    public static String bridgeUp() {
        return powerRoot("echo 1 > " + MCU + "/usb_path; echo 0 > " + MCU + "/rstmcu; echo 1 > " + MCU
                + "/mcu_power; " + cableToggle() + waitPort("bridge up"));
    }

    /** Power off, then on again, so the module starts into its loader window. */
    public static String loaderBridgeUp() {
        return powerRoot("echo 0 > " + MCU + "/mcu_power; k=0; while [ -e " + PORT + " ] && [ $k -lt 30 ]; "
                + "do sleep 0.2; k=$((k+1)); done; echo 1 > " + MCU + "/usb_path; echo 0 > " + MCU
                + "/rstmcu; echo 1 > " + MCU + "/mcu_power; " + cableToggle() + waitPort("loader bridge up"));
    }

    public static String bridgeDown() {
        return powerRoot("echo 0 > " + MCU + "/mcu_power; echo \"bridge down (mcu_power $(cat " + MCU
                + "/mcu_power))\"");
    }

    /** The port's mode and access again, the power left as it is. */
    public static String portSetup() {
        return powerRoot(waitPort("port setup"));
    }

    /** The bridge's PTT line. */
    public static void ptt(boolean on) throws IOException {
        SysfsGpio.write(MCU + "/handle_ptt", on ? "1" : "0");
    }

    /**
     * A byte from the reception line /dev/stmcu as a module status: 1 (or '1') receive start,
     * 0 (or '0') receive stop, 2-13 the module's own status codes; -1 for anything else.
     */
    public static int receiveStatus(int b) {
        if (b == 1 || b == '1') return 1;
        if (b == 0 || b == '0') return 2;
        return b >= 2 && b <= 13 ? b : -1;
    }

    /** The stock app stopped, the bridge powered off and the phone's USB port given back. */
    public static String release(String pkg) {
        return powerRoot("am force-stop " + pkg + "; echo 0 > " + MCU + "/mcu_power; echo 0 > " + MCU
                + "/usb_path; " + CMODE + "[ -n \"$C\" ] && { echo 0 > $C; sleep 0.5; echo 1 > $C; }; "
                + "echo \"released: mcu_power $(cat " + MCU + "/mcu_power), usb_path $(cat " + MCU
                + "/usb_path)\"");
    }

    /** Puts back the USB routing saved before SignalDeck took the radio. */
    public static void usbRoutingRestore(String saved) {
        if (!saved.trim().matches("\\d+")) return;
        powerRoot("echo " + saved.trim() + " > " + MCU + "/usb_path; " + CMODE
                + "[ -n \"$C\" ] && { echo 0 > $C; sleep 0.3; echo 1 > $C; }; true");
    }

    /** Why the stock app cannot be watched driving the bridge now, or null. */
    public static String stockWatchBlocked(File cacheDir, String pkg) {
        if (("\n" + RootSetup.run("pm list packages -d 2>/dev/null") + "\n").contains("\npackage:" + pkg + "\n"))
            return pkg + " is disabled (SignalDeck's take-over); hand the radio back first";
        if (RootSetup.run("cat " + ModuleGuard.RULE_FILE + " 2>/dev/null").contains("\"" + pkg + "/"))
            return "the module guard blocks " + pkg + "'s radio service (Device, Protect the radio module)";
        return null;
    }

    /** USB devices, sound cards with their streams, and who holds each USB serial port. */
    public static String whileOn() {
        return powerRoot("for d in /sys/bus/usb/devices/*; do [ -f $d/idVendor ] && echo \"  usb $(cat $d/idVendor):"
                + "$(cat $d/idProduct) $(cat $d/manufacturer 2>/dev/null) $(cat $d/product 2>/dev/null)\"; done; "
                + "cat /proc/asound/cards 2>/dev/null; "
                + "for s in /proc/asound/card*/stream*; do [ -e $s ] && { echo \"-- $s\"; cat $s; }; done; "
                + "for t in /dev/ttyACM* /dev/ttyUSB*; do [ -e $t ] || continue; h=nobody; "
                + "for p in /proc/[0-9]*; do ls -l $p/fd 2>/dev/null | grep -q \"$t\" && "
                + "h=\"$(tr '\\0' ' ' < $p/cmdline | cut -c1-120)(pid ${p#/proc/})\"; done; "
                + "echo \"  port $t $(ls -Z $t | awk '{print $1}') held by $h\"; done; true") + "\n";
    }

    private static final Pattern HELD = Pattern.compile("port (/dev/tty(?:ACM|USB)\\d+) (\\S+) held by ([^\\n]+)");

    /** {port, SELinux label, holder} of the first held USB serial port in a report text, or null. */
    public static String[] port(String reportText) {
        Matcher m = HELD.matcher(reportText == null ? "" : reportText);
        while (m.find())
            if (!m.group(3).trim().equals("nobody")) return new String[] { m.group(1), m.group(2), m.group(3).trim() };
        return null;
    }

    /**
     * Stops the stock app, powers the bridge, asks it for its build and the module for its
     * version, and lists what is on the USB bus meanwhile; then powers the bridge down.
     */
    public static String identityProbe(File cacheDir, String pkg) {
        StringBuilder out = new StringBuilder();
        File cap = new File(cacheDir, "agold-probe.bin");
        cap.delete();
        out.append("stock app stopped: ").append(RootSetup.run("am force-stop " + pkg + "; echo done")).append('\n');
        out.append(bridgeUp()).append('\n');
        byte[] ask = concat(AgoldFrames.request(0, 1, 1), AgoldFrames.request(1, 0x34, 1));
        out.append(powerRoot("cat " + PORT + " > " + cap.getAbsolutePath() + " & c=$!; sleep 0.2; printf '"
                + octal(ask) + "' > " + PORT + "; sleep 2; kill $c; chmod 644 " + cap.getAbsolutePath()
                + "; echo \"captured $(wc -c < " + cap.getAbsolutePath() + ") bytes\"")).append('\n');
        String[] build = { null };
        String version = null;
        try {
            byte[] got = Files.readAllBytes(cap.toPath());
            AgoldEnvelope env = new AgoldEnvelope();
            env.setBridge((cmd, body) -> {
                if (cmd == 1) build[0] = new String(body, java.nio.charset.StandardCharsets.US_ASCII).trim();
            });
            Frame[] f = new Frame[1];
            for (int i = 0; i < got.length; ) {
                int k = env.tryDecode(got, i, got.length - i, f);
                if (k <= 0) { i++; continue; }
                if (f[0] != null && f[0].cmd == 0x34 && f[0].body.length > 0) version = new String(f[0].body).trim();
                i += k;
            }
        } catch (IOException e) {
            out.append("capture not readable: ").append(e.getMessage()).append('\n');
        }
        if (build[0] == null && version == null) out.append("the bridge did not answer its build or the version query\n");
        if (build[0] != null) out.append("bridge build: ").append(build[0]).append('\n');
        if (version != null) out.append("the module answered through the bridge: ").append(version).append('\n');
        out.append(whileOn());
        out.append(bridgeDown()).append('\n');
        return out.toString();
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /** printf's octal escapes for the bytes. */
    static String octal(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format(Locale.US, "\\%03o", x & 0xFF));
        return sb.toString();
    }
}
