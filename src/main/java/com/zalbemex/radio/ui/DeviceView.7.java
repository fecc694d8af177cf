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
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zalbemex.DeviceProfile;
import com.zalbemex.DeviceReport;
import com.zalbemex.FirmwareFinder;
import com.zalbemex.FirstRunCheck;
import com.zalbemex.R;
import com.zalbemex.RadioAppFinder;
import com.zalbemex.RadioProbe;
import com.zalbemex.RadioService;
import com.zalbemex.RootSetup;
import com.zalbemex.radio.i18n.Txt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Device tab: supported-device summary and the tools for adding a head unit
 * (checks, key capture, support report, probe, firmware files).
 */
public class DeviceView extends LinearLayout implements RadioService.Listener {

    /** Callbacks into the hosting screen. */
    public interface Host {
        void openFirmware();
        void openDiagnostics();
        void openHelp();
        void animatedPanelChanged(boolean animated);
        void intercomStyleChanged();
    }

    // Supported-device card (states drive off the service's DeviceProfile).
    private final TextView profileText;
    private final Neo.NeonSwitch covSw;       // reflects the service's coverage state
    private android.widget.LinearLayout autoWarn;        // auto-trust action required
    private android.view.View autoWarnDiv;

    /**
     * Set by attach() and cleared by detach(). Background lambdas capture a local copy, so a
     * detach during a run does not null the service they use.
     */
    private RadioService svc;
    /**
     * Set by setHost().
     */
    private Host host;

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

}
