/*
 * Carries out the root-side steps for driving the radio directly. Commands go through su, either
 * one-shot via run or on the long-lived QUICK RootShell. The file also caches a root probe in
 * rooted, loads SELinux rules and builds a Magisk module zip, sets up the ttys, changes port
 * ownership, and enables or disables the vendor radio app. Most methods build a shell command from
 * DeviceProfile fields and return its text output as a status instead of throwing. Restoring the
 * stock app hands the port back first, then runs pm enable checked against pm list packages -e.
 */
package com.zalbemex;

import com.zalbemex.radio.i18n.Txt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Root setup for the standalone path, all through `su` (Magisk):
 *  - SELinux rules, applied live with magiskpolicy and packaged as a Magisk module;
 *  - handing the radio serial port between this app and the vendor radio app;
 *  - disabling and restoring the vendor radio app.
 */
public final class RootSetup {

    /** Set once a root probe succeeded. */
    private static volatile boolean rooted;

    /** Runs a command through su and returns its merged output. */
    public static String run(String cmd) {
        return run(cmd, true);
    }

    /** {@code withContext} asks Magisk's su for the global mount namespace and the magisk
     *  context; an su that rejects those options gets a plain retry. */
    private static String run(String cmd, boolean withContext) {
        StringBuilder out = new StringBuilder();
        Process p = null;
        try {
            // redirectErrorStream merges stderr into stdout, so error text and the
            // option-rejection markers below appear in the returned output.
            p = new ProcessBuilder(withContext
                    ? new String[]{"su", "--mount-master", "--context", "u:r:magisk:s0", "-c", cmd}
                    : new String[]{"su", "-c", cmd})
                    .redirectErrorStream(true).start();
            BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = r.readLine()) != null) out.append(line).append('\n');
            int rc = p.waitFor();
            // su without Magisk's options rejects them: retry plain
            if (withContext && (out.toString().contains("Unknown option")
                    || out.toString().contains("Invalid option")
                    || out.toString().contains("unrecognized"))) {
                return run(cmd, false);
            }
            // A nonzero exit is appended after the last output line, so after the trim the text
            // reads like "denied" then "(rc=1)" on the next line; callers see it only as text.
            if (rc != 0) out.append("(rc=").append(rc).append(")");
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            if (p != null) p.destroy();
            out.append("su interrupted");
        } catch (Exception e) {
            out.append("su failed: ").append(e.getMessage());
        }
        // The trim drops the trailing newline, so a silent command that succeeds returns an empty
        // string.
        return out.toString().trim();
    }

    /** One long-lived root shell for quick commands. */
    private static final RootShell QUICK = new RootShell();

    public static String quick(String cmd) {
        return QUICK.run(cmd);
    }

    /** How many times the quick shell has been started. */
    static int quickStarts() {
        return QUICK.starts();
    }

    /** Whether su grants root to this app; remembered once true. */
    public static boolean haveRoot() {
        if (rooted) return true;
        // Only a positive answer is cached; a refusal is asked again on the next call.
        boolean ok = quick("id").contains("uid=0");
        if (ok) rooted = true;
        return ok;
    }

    /** Apply the profile's SELinux rules to the running policy. Magisk-only; returns output. */
    public static String applySepolicy(File workDir, DeviceProfile p) throws IOException {
        File rules = new File(workDir, "sepolicy.rule");
        try (OutputStream out = new FileOutputStream(rules)) {
            // Rules are written one per line in the platform default charset.
            for (String rule : p.sepolicy) out.write((rule + "\n").getBytes());
        }
        // make the rules file readable for the root side, then apply
        run("chmod 644 " + rules.getAbsolutePath());
        // Returns magiskpolicy's merged output, with (rc=N) added when it exits nonzero.
        return run("magiskpolicy --live --apply " + rules.getAbsolutePath());
    }

    /** Installs a Magisk module carrying the profile's SELinux rules and, when the profile names a
     *  stock app, a boot script that re-enables it. Returns a status text. */
    public static String installBootModule(DeviceProfile p, File workDir) {
        if (!haveRoot()) {
            return Txt.s(R.string.device_root_not_granted);
        }
        try {
            // build the zip in the app dir; the root installer reads it after a chmod
            File zip = new File(workDir, "dmr-standalone-access.zip");
            // The zip holds module.prop, sepolicy.rule, service.sh when there is a stock app, and
            // two installer stubs.
            try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
                z.putNextEntry(new ZipEntry("module.prop"));
                z.write(("id=dmr-standalone\nname=SignalDeck access\nversion=v2\nversionCode=2"
                        + "\nauthor=SignalDeck app\ndescription=Lets the SignalDeck app open the "
                        + "radio module's serial port and GPIO lines (" + p.name + ").\n")
                        .getBytes("UTF-8"));
                z.closeEntry();
                StringBuilder sel = new StringBuilder();
                for (String s : p.sepolicy) sel.append(s).append('\n');
                z.putNextEntry(new ZipEntry("sepolicy.rule"));
                z.write(sel.toString().getBytes("UTF-8"));
                z.closeEntry();
                if (p.stockApp != null) {
                    z.putNextEntry(new ZipEntry("service.sh"));
                    // The script waits 90 seconds after boot completes before it checks the radio
                    // service.
                    z.write(bootScript(p.stockApp, 90).getBytes("UTF-8"));
                    z.closeEntry();
                }
                // stub installer files so Magisk recognizes the zip as a module
                z.putNextEntry(new ZipEntry("META-INF/com/google/android/update-binary"));
                z.write("#!/sbin/sh\n#MAGISK\n".getBytes("UTF-8"));
                z.closeEntry();
                z.putNextEntry(new ZipEntry("META-INF/com/google/android/updater-script"));
                z.write("#MAGISK\n".getBytes("UTF-8"));
                z.closeEntry();
            }
            run("chmod 644 " + zip.getAbsolutePath());      // root installer reads it
            // installed if the module files are listed or the installer reported "done"
            String out = run("magisk --install-module " + zip.getAbsolutePath()
                    + " 2>&1; ls /data/adb/modules_update/dmr-standalone /data/adb/modules/dmr-standalone 2>/dev/null");
            // Success is judged from text only: the ls listing showing sepolicy.rule in either
            // module folder, or "done" anywhere in the output, in any letter case.
            boolean ok = out.contains("sepolicy.rule") || out.toLowerCase(Locale.US).contains("done");
            return ok
                    ? Txt.s(R.string.device_root_module_installed)
                    : Txt.s(R.string.device_root_module_failed, out);
        } catch (Exception e) {
            // Any failure while building or installing ends up here as a status text, not an
            // exception.
            return Txt.s(R.string.device_root_module_zip_failed, String.valueOf(e));
        }
    }

    /** Sets the control tty (and the PCM tty, if any) to raw mode at the profile's baud rate as
     *  root, using Magisk's busybox stty when present. Returns a one-line status that starts
     *  with the shell's SELinux context. */
    public static String ensureTty(DeviceProfile p) {
        // One su call prints the shell's SELinux context, sets raw mode with busybox stty when it
        // exists, prints rc= with stty's exit code, then prints the first line of stty -a for
        // checking.
        String result = run("cat /proc/self/attr/current; echo; S=stty; "
                + "[ -x /data/adb/magisk/busybox ] && S='/data/adb/magisk/busybox stty'; "
                + "$S -F " + p.controlPort + " " + p.baud
                + " raw -echo -echoe -echok -echoctl -echoke; echo rc=$?; "
                + "stty -F " + p.controlPort + " -a | head -1");
        if (p.pcmPort != null) {
            // The PCM port gets only raw -echo at pcmBaud, and its output is joined to the control
            // result with " | ".
            result += " | " + run("S=stty; [ -x /data/adb/magisk/busybox ] && S='/data/adb/magisk/busybox stty'; "
                    + "$S -F " + p.pcmPort + " " + p.pcmBaud
                    + " raw -echo; stty -F " + p.pcmPort + " -a | head -1");
        }
        // Newlines become spaces, so the status stays on one line.
        return result.replace('\n', ' ');
    }

    /**
     * @param enable true = enable the vendor radio app (stock), false = disable it so only SignalDeck
     *               can open the port.
     */
    public static String stockApp(DeviceProfile p, boolean enable) {
        // When the profile hands the port over, ownership moves to uid 1000 before pm enable runs;
        // disabling leaves ownership unchanged.
        if (enable && p.portToApp) portOwner(p, 1000);     // hand the port to uid 1000 first
        // Disabling uses disable-user for user 0, and enabling uses a plain pm enable.
        return run((enable ? "pm enable " : "pm disable-user --user 0 ") + p.stockApp);
    }

    /** Chowns the control tty to the given uid (group 1000) and makes it 0660; returns the
     *  {@code ls -l} line, or "no tty" when the profile has no plain /dev/tty port. */
    public static String portOwner(DeviceProfile p, int uid) {
        // Only tty followed by letters and then digits passes, such as /dev/ttyS1 or /dev/ttyUSB0;
        // a path like /dev/smd0 returns "no tty", and only matching names reach the shell.
        if (p.controlPort == null || !p.controlPort.matches("/dev/tty[A-Za-z]+\\d+")) return "no tty";
        // The && skips chmod when chown fails, while ls -l always runs, so the resulting owner and
        // mode show either way.
        return run("chown " + uid + ":1000 " + p.controlPort + " && chmod 0660 " + p.controlPort
                + "; ls -l " + p.controlPort).trim();
    }

    /** Whether {@code pm list packages -e} output has the exact line {@code package:<pkg>},
     *  so a short name is not matched as a substring of a longer one. */
    static boolean listedEnabled(String pmOutput, String pkg) {
        if (pmOutput == null || pkg == null) return false;
        // For pkg a.b, the line "package:a.b.c" fails, while "  package:a.b" passes after the
        // trim.
        for (String line : pmOutput.split("\n"))
            if (line.trim().equals("package:" + pkg)) return true;
        return false;
    }

    /** {@code pm enable} until the package shows in {@code pm list packages -e}, at most
     *  {@code tries} rounds. */
    static boolean enableVerified(Shell s, String pkg, int tries) {
        // Each round checks both before and after pm enable, so an app that is already enabled
        // costs one listing and no enable; with tries 3 there are at most three enables.
        for (int i = 0; i < tries; i++) {
            if (listedEnabled(s.run("pm list packages -e " + pkg), pkg)) return true;
            s.run("pm enable " + pkg);
            if (listedEnabled(s.run("pm list packages -e " + pkg), pkg)) return true;
        }
        return false;
    }

    /** Shell prefix that enables the stock app before an update; '; ' so a failed enable does not
     *  stop what follows. Empty without a stock app. */
    static String enableBeforeUpdate(String stockApp) {
        // For example, "x.y" gives "pm enable x.y >/dev/null 2>&1; ", which is meant to be put in
        // front of the update command.
        return stockApp == null ? "" : "pm enable " + stockApp + " >/dev/null 2>&1; ";
    }

    /** Hands the port back if profiled, then enables the stock app and verifies it. */
    public static boolean stockAppRestored(DeviceProfile p) {
        if (p.portToApp) portOwner(p, 1000);
        // With no stock app there is nothing to restore, so it counts as restored. The check uses
        // run, a fresh su for each command.
        return p.stockApp == null || enableVerified(RootSetup::run, p.stockApp, 3);
    }

    /** Runs a shell command and returns its output; lets the enable check use any shell. */
    public interface Shell {
        String run(String cmd);
    }

    /** Whether to restore the stock app at exit: exactly as requested. */
    static boolean restoreAtExit(boolean requested) {
        return requested;
    }

    /**
     * Whether to restore the stock app at shutdown: yes unless restore-at-exit is set, the boot
     * was released and the device is not powering off.
     */
    static boolean restoreAtShutdown(boolean restoreAtExit, boolean bootReleased, boolean poweringOff) {
        // Skips the restore only when restoreAtExit and bootReleased are both true and poweringOff
        // is false; powering off always restores.
        return !restoreAtExit || !bootReleased || poweringOff;
    }

    /** Boot script: waits for a completed boot and a delay, exits if RadioService runs, else
     *  enables the stock app when it is not enabled. */
    static String bootScript(String stockApp, int delaySeconds) {
        // The generated script checks sys.boot_completed every 2 s and then sleeps the delay. It
        // exits if RadioService has a ServiceRecord. Otherwise it enables the stock app unless
        // grep -qx finds the exact package line.
        return "#!/system/bin/sh\n"
                + "# SignalDeck: never leave the phone without a radio app after a reboot\n"
                + "until [ \"$(getprop sys.boot_completed)\" = 1 ]; do sleep 2; done\n"
                + "sleep " + delaySeconds + "\n"
                + "dumpsys activity services com.zalbemex.radio/com.zalbemex.RadioService"
                + " | grep -q ServiceRecord && exit 0\n"
                + "pm list packages -e " + stockApp + " | grep -qx package:" + stockApp
                + " || pm enable " + stockApp + "\n";
    }

    /** Is the stock app enabled? Exact package line match on the pm listing. */
    public static boolean stockAppEnabled(DeviceProfile p) {
        String out = run("pm list packages -e " + p.stockApp);
        // Like enableVerified, only the exact package line counts.
        return listedEnabled(out, p.stockApp);
    }
}
