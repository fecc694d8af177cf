/*
 * Fetches the published release list from two JSON sources, the GitHub releases API and a website
 * index. Only releases with an APK whose file name is a known prefix plus a version are kept,
 * merged by version and sorted newest first with a semver-like comparison. The update sheet
 * fetches off the main thread and builds a release section and a beta section from UpdatePaths,
 * offering update, skip or downgrade buttons. check compares only the top entry with the running
 * build and asks before downloading. Downloads go through DownloadManager; a receiver keyed by the
 * enqueued id then opens the installer or, for downgrades, installs through a root shell.
 */
package com.zalbemex;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.repeaters.HttpClient;
import com.zalbemex.radio.ui.Neo;
import com.zalbemex.radio.ui.Theme;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-app update manager.  Reads published releases and can move in either direction.
 */
public final class Updater {
    /**
     * Releases endpoint of the GitHub API; fetchAll appends a per_page query to it.
     */
    private static final String LATEST = "https://api.github.com/repos/example-dev/SignalDeck/releases";
    static final String MAIN_PREFIX = "SignalDeck";
    static final String OLD_MAIN_PREFIX = "DMRRadio";
    static final String LEGACY_PREFIX = "LegacySignalDeck";
    /**
     * The captured version must start with a digit, then any run of digits, letters, dots and
     * dashes, so 2.3.0-beta.1 matches but a bare word like beta does not.
     */
    private static final String VERSION_RE = "[0-9][0-9A-Za-z.-]*";

    /**
     * The main package name also accepts the older prefix, so assets named either way are
     * recognized; any other name matches only itself, as a one-element array.
     */
    static String[] prefixesFor(String package_name) {
        return MAIN_PREFIX.equals(package_name)
            ? new String[] { MAIN_PREFIX, OLD_MAIN_PREFIX }
            : new String[] { package_name };
    }

    /**
     * Returns the version part of an APK asset name, or null when nothing matches. Prefixes are
     * tried in order and the first full match wins. For example, a name made of the first prefix,
     * a dash, 1.4.2 and .apk yields 1.4.2, while the same name ending in .zip yields null.
     */
    static String assetVersion(String name, String[] prefixes) {
        if (name == null) return null;
        for (String prefix : prefixes) {
            // Pattern.quote makes any regex characters in the prefix literal; the whole name must
            // match, so extra text before the prefix or after .apk rejects it.
            Matcher m = Pattern.compile("^" + Pattern.quote(prefix) + "-(" + VERSION_RE + ")\\.apk$").matcher(name);
            if (m.matches()) return m.group(1);
        }
        return null;
    }

    private Updater() {}

    /**
     * One release as seen through a single APK asset. version comes from the asset name, not the
     * tag, and parse stores published as the date part only, so plain string comparison orders
     * these dates.
     */
    public static final class Release {
        public String tag, name, version, notes = "", published = "";
        public boolean prerelease;
        public String apkUrl, apkName;
        public long apkSize;
    }

//----- Latest published release (prereleases included); null if none.

    public static Release fetchLatest() throws Exception {
        // The limit caps only the GitHub page; the website list arrives whole. After the merge
        // sort the first entry is the highest version, not the most recently published one.
        List<Release> all = fetchAll(15);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Every published release carrying a recognized APK, newest first, merged
     * from GitHub and the website's index.  Throws only when neither source
     * answers.
     */
    public static List<Release> fetchAll(int limit) throws Exception {
        List<Release> github = null, site = null;
        // Collects the failure text of both sources, for example GitHub HTTP 403, website HTTP
        // 500; it is thrown only when both fail.
        String gh_err = "";
        try {
            // per_page is capped at 100, the GitHub maximum; a limit of 15 requests 15 releases.
            HttpClient.Response g = HttpClient.get(LATEST + "?per_page=" + Math.min(100, limit),
                null, 0, "application/vnd.github+json");
            if (g.isOk()) {
                github = parse(g.bodyUtf8());
            } else gh_err = "GitHub HTTP " + g.code;
        } catch (Exception e) { gh_err = "GitHub " + e.getMessage(); }
        try {
            // The t parameter is the current time in 600000 ms buckets, so a cached response is
            // reused for at most one bucket.
            HttpClient.Response s = HttpClient.get("https://updates.example/releases.json?t="
                + (System.currentTimeMillis() / 600000)); // changes every 10 minutes
            // parse sits inside the try, so a malformed website body is reported like a network
            // error and leaves site null.
            if (s.isOk()) site = parse(s.bodyUtf8());
            else gh_err += ", website HTTP " + s.code;
        } catch (Exception e) { gh_err += ", website " + e.getMessage(); }
        // A source that failed stays null and merge skips it, so one working source is enough and
        // the other's error is dropped.
        if (github == null && site == null) throw new Exception(gh_err);
        return merge(github, site);
    }

    /** Union of two release lists, newest first; on shared versions, the later-published entry wins. */
    static List<Release> merge(List<Release> a, List<Release> b) {
        // Insertion-ordered map keyed by version; within list a the first entry for a version wins
        // and later duplicates are ignored.
        Map<String, Release> by_version = new LinkedHashMap<>();
        if (a != null) for (Release r : a) {
            if (r != null && r.version != null && !by_version.containsKey(r.version))
                by_version.put(r.version, r);
        }
        if (b != null) for (Release r : b) {
            if (r == null || r.version == null) continue;
            Release old = by_version.get(r.version);
            if (old == null) by_version.put(r.version, r);
            else {
                // Same version from two sources: the later-published entry wins
                // for the file.  But the notes are the release's, not the
                // file's, so carry them over.
                Release winner = (old.published != null && r.published != null
                    && old.published.compareTo(r.published) > 0) ? old : r;
                // When a's entry keeps the file, non-blank notes from b still replace its notes.
                if (winner == old && r.notes != null && !r.notes.trim().isEmpty()) old.notes = r.notes;
                // When b's entry wins but has blank notes, it inherits a's notes instead.
                if (winner == r && (r.notes == null || r.notes.trim().isEmpty()) && old.notes != null)
                    r.notes = old.notes;
                by_version.put(r.version, winner);
            }
        }
        List<Release> all = new ArrayList<>(by_version.values());
        // Descending sort by compareVersions. Keys are distinct strings, but values like 1.2 and
        // 1.2.0 compare equal; List.sort is stable, so such entries keep their insertion order.
        all.sort((x, y) -> compareVersions(y.version, x.version));
        return all;
    }

//----- JSON parsing small enough to keep direct.

    static List<Release> parse(String json) throws Exception {
        // Parses with the main prefix and its older alias.
        return parse(json, prefixesFor(MAIN_PREFIX));
    }

    static List<Release> parse(String json, String[] prefixes) throws Exception {
        List<Release> releases = new ArrayList<>();
        // JSONArray throws when the body is not an array, such as an error object, and the caller
        // catches it.
        JSONArray all = new JSONArray(json);
        for (int i = 0; i < all.length(); i++) {
            JSONObject obj = all.getJSONObject(i);
            // Drafts and releases without an assets array produce no entry.
            if (obj.optBoolean("draft", false)) continue;
            JSONArray assets = obj.optJSONArray("assets");
            if (assets == null) continue;
            for (int j = 0; j < assets.length(); j++) {
                JSONObject asset = assets.getJSONObject(j);
                String name = asset.optString("name", "");
                String version = assetVersion(name, prefixes);
                // Only the first matching asset is used (see the break), so each release yields at
                // most one entry.
                if (version != null) {
                    Release r = new Release();
                    r.tag = obj.optString("tag_name", "");
                    // The display name falls back to the tag when the release has no name.
                    r.name = obj.optString("name", r.tag);
                    r.notes = obj.optString("body", "");
                    r.prerelease = obj.optBoolean("prerelease", false);
                    // Drops everything from the T of the ISO timestamp, keeping only the date that
                    // merge compares.
                    r.published = obj.optString("published_at", "").replaceFirst("T.*$", "");
                    // The download URL is null when the asset has no browser_download_url.
                    r.apkUrl = asset.optString("browser_download_url", null);
                    r.apkName = name;
                    // A missing size stays 0, which the buttons show as 0.0.
                    r.apkSize = asset.optLong("size", 0);
                    r.version = version;
                    releases.add(r);
                    break;
                }
            }
        }
        return releases;
    }

//----- Version ordering used by channel rules and routine status labels.

    /**
     * Negative, zero or positive as version a is older than, equal to or newer
     * than b.  Semver-ish: compare the dotted numbers first; a release beats any
     * pre-release of the same numbers; two pre-releases compare the numbers of
     * their first segment, then any further dash-separated segments by label
     * and numbers.
     */
    public static int compareVersions(String a, String b) {
        // The split limit of 2 keeps every later dash in the pre-release part: 1.2.0-rc1-fix gives
        // 1.2.0 and rc1-fix.
        String[] sa = a.split("-", 2), sb = b.split("-", 2);
        int d = compareDotted(sa[0], sb[0]);
        if (d != 0) return d;
        boolean pa = sa.length > 1, pb = sb.length > 1;
        // For example, 1.2.0 against 1.2.0-beta.1 returns 1.
        if (pa != pb) return pa ? -1 : 1; // the release outranks its pre-releases
        if (!pa) return 0;
        // numbers of the first pre-release segment, then the later segments
        String[] fa = sa[1].split("-"), fb = sb[1].split("-");
        // rc1 becomes ...1, which splits into three empty parts worth 0 and then 1; against rc2
        // the last part decides, 1 below 2. The label text itself is not compared here.
        int da = compareDotted(fa[0].replaceAll("[^0-9.]", "."),
            fb[0].replaceAll("[^0-9.]", "."));
        if (da != 0) return da;
        // With equal leading parts, the version with fewer segments ranks higher: 1.0-rc1 is newer
        // than 1.0-rc1-fix, matching the rule that a release beats its pre-releases.
        for (int i = 1; i < Math.max(fa.length, fb.length); i++) {
            if (i >= fa.length) return 1;
            if (i >= fb.length) return -1;
            int c = compareSuffix(fa[i], fb[i]);
            if (c != 0) return c;
        }
        return 0;
    }

    /** label first (alphabetical), then numbers */
    static int compareSuffix(String a, String b) {
        // Digits and dots are removed and the rest compared case-insensitively, so fix2 sorts
        // after a9 because f comes after a, whatever the numbers.
        int c = a.replaceAll("[0-9.]", "").toLowerCase(Locale.US)
                 .compareTo(b.replaceAll("[0-9.]", "").toLowerCase(Locale.US));
        if (c != 0) return c;
        // Only when the labels match do the numbers decide: fix2 against fix10 compares 2 with 10.
        return compareDotted(a.replaceAll("[^0-9.]", "."),
                             b.replaceAll("[^0-9.]", "."));
    }

    /**
     * Missing parts count as 0, so 1.2 equals 1.2.0, and a part like 3b counts as 3.
     */
    private static int compareDotted(String a, String b) {
        String[] pa = a.split("\\."), pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int va = i < pa.length ? number(pa[i]) : 0;
            int vb = i < pb.length ? number(pb[i]) : 0;
            if (va != vb) return Integer.compare(va, vb);
        }
        return 0;
    }

    private static int number(String s) {
        // Non-digits are stripped first; an empty part, or one too long for an int, parses as 0.
        try { return Integer.parseInt(s.replaceAll("[^0-9]", "")); }
        catch (Exception e) { return 0; }
    }

//----- The status sheet and every install route meet here.

    /** Full install-path manager: current, newer, and older releases. */
    public static void show(final Context ctx) {
        // Display density factor used for the paddings and margins below.
        final float dp = Theme.dp(ctx);
        LinearLayout sheet = Neo.sheetBody(ctx, Txt.s(R.string.device_update_title), "radio");
        sheet.addView(Neo.sheetHint(ctx, Txt.s(R.string.device_update_intro_beta,
            BuildConfig.VERSION_NAME)));
        final TextView status = Neo.label(ctx, Txt.s(R.string.device_update_checking_github),
            0xFF8DA2B8, 13, false);
        sheet.addView(status);
        // Empty container that the two path sections fill once the fetch returns.
        final LinearLayout holder = new LinearLayout(ctx);
        holder.setOrientation(LinearLayout.VERTICAL);
        sheet.addView(holder);
        // The sheet is shown before the fetch, so the checking label is visible while the network
        // runs.
        Neo.showSheet(ctx, sheet);
        new Thread(() -> {
            List<Release> releases = null;
            String err = null;
            // Throwable is caught so any failure ends up in the status label; a null message
            // prints as null through String.valueOf.
            try { releases = fetchAll(100); } catch (Throwable e) { err = e.getMessage(); }
            final List<Release> all = releases;
            final String error = err;
            // View changes must run on the main looper, so the result is posted back there.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (error != null) {
                    status.setText(Txt.s(R.string.device_update_failed, String.valueOf(error)));
                    return;
                }
                status.setVisibility(View.GONE);
                // Two sections are built from the same list: the release channel first, then the
                // beta channel, selected by the boolean passed to UpdatePaths.path.
                addPath(ctx, holder, Txt.s(R.string.device_update_path_release),
                    UpdatePaths.path(all, BuildConfig.VERSION_NAME, false), false, dp);
                addPath(ctx, holder, Txt.s(R.string.device_update_path_beta),
                    UpdatePaths.path(all, BuildConfig.VERSION_NAME, true), true, dp);
            });
        }, "update-paths").start();
    }

//----- The network responses turn into selectable version choices here.

    private static void addPath(Context ctx, LinearLayout holder, String title,
            UpdatePaths.Path path, boolean beta, float dp) {
        holder.addView(Neo.sheetSection(ctx, title));
        String summary;
        // The summary depends on the path state: nothing published, one or more newer versions, or
        // already at or past the newest.
        if (path.newest == null) {
            summary = beta ? Txt.s(R.string.device_update_no_beta)
                : Txt.s(R.string.device_update_no_release);
        } else if (path.newer) {
            // The plural form is used when more than one newer version lies on the path, and
            // carries both the newest version and the count.
            summary = path.since.size() > 1
                ? Txt.p(beta ? R.plurals.device_update_available_betas
                    : R.plurals.device_update_available_releases,
                    path.since.size(), path.newest.version, path.since.size())
                : Txt.s(R.string.device_update_available, path.newest.version);
        } else {
            // Distinguishes the newest release being exactly this build from this build being
            // newer than anything published.
            boolean installed = compareVersions(path.newest.version, BuildConfig.VERSION_NAME) == 0;
            summary = Txt.s(beta
                ? (installed ? R.string.device_update_newest_beta_yours
                    : R.string.device_update_newest_beta)
                : (installed ? R.string.device_update_newest_release_yours
                    : R.string.device_update_newest_release), path.newest.version);
        }
        // A downgrade path replaces the summary with its own heading; newer versions are drawn
        // bold in amber for beta or green for release.
        holder.addView(Neo.label(ctx,
            path.downgrade ? Txt.s(R.string.device_update_downgrade_head,
                path.newest.version) : summary,
            path.newer ? (beta ? 0xFFFFCB6B : 0xFF7CF5AE) : 0xFFCFE0EE,
            15, path.newer));
        // A downgrade path shows its notes and a back button, never an update button.
        if (path.downgrade) {
            addDowngrade(ctx, holder, path.newest, dp);
            return;
        }
        // Without a newer version the section ends after the summary.
        if (!path.newer) return;
        // Changes between the running version and the newest, gathered by UpdatePaths.changes with
        // 6000 as its limit; the text is selectable for copying.
        TextView changes = Neo.label(ctx,
            Txt.s(R.string.device_update_changes, BuildConfig.VERSION_NAME,
                UpdatePaths.changes(path, 6000)), 0xFFCFE0EE, 13, false);
        changes.setPadding(0, (int) (6 * dp), 0, 0);
        changes.setTextIsSelectable(true);
        holder.addView(changes);
        // The size is shown in MiB: 12582912 bytes divides by 1048576 to give 12.0.
        TextView update = Neo.button(ctx, Txt.s(R.string.device_update_to, path.newest.version,
            Txt.decimal(path.newest.apkSize / (1024.0 * 1024.0), 1)),
            "update", beta ? 0xFFFFB020 : 0xFF2BEA7A);
        LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        up.topMargin = (int) (10 * dp);
        final Release release = path.newest;
        update.setOnClickListener(v -> download(ctx, release));
        // Only the channel this build follows offers a skip.
        boolean on_path = beta == AppUpdateCheck.followsBeta(BuildConfig.VERSION_NAME);
        if (!on_path) {
            holder.addView(update, up);
            return;
        }
        // An already skipped version shows a note above the plain update button.
        if (AppUpdateCheck.isSkipped(release.version, AppUpdateCheck.skipped(ctx))) {
            // Passing the current child count appends the note before the button.
            addSkipped(ctx, holder, holder.getChildCount(), release, dp);
            holder.addView(update, up);
            return;
        }
        LinearLayout pair = new LinearLayout(ctx);
        // Update and skip share one row, weighted 3 to 2 in width.
        pair.addView(Neo.fit(update), new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 3));
        TextView skip = Neo.fit(Neo.button(ctx, Txt.s(R.string.device_update_skip),
            null, 0xFF19D3FF));
        LinearLayout.LayoutParams sp2 = new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 2);
        sp2.leftMargin = (int) (8 * dp);
        pair.addView(skip, sp2);
        holder.addView(pair, up);
        // Records the skip, then rebuilds the spot in place. An index of -1 means the row has
        // already been detached, so nothing is rebuilt.
        skip.setOnClickListener(v -> {
            AppUpdateCheck.skip(ctx, release.version);
            int at = holder.indexOfChild(pair);
            if (at < 0) return;
            // Move the update button out of the row, beneath the skip note.
            holder.removeView(pair);
            // The update button must leave the row before being added again, because a view can
            // have only one parent and Android throws otherwise.
            pair.removeView(update);
            addSkipped(ctx, holder, at, release, dp);
            // The note now sits at the row's old index, so the button goes one below it.
            holder.addView(update, at + 1, up);
        });
    }

    /** The version this device has chosen to leave alone, inline at the spot the offer occupied. */
    private static void addSkipped(Context ctx, LinearLayout holder, int at,
            Release skipped, float dp) {
        TextView note = Neo.label(ctx,
            Txt.s(R.string.device_update_skipped, skipped.version),
            0xFF8DA2B8, 13, false);
        note.setPadding(0, (int) (8 * dp), 0, 0);
        // Inserting at the given index lets the note take the place of a removed row instead of
        // landing at the end.
        holder.addView(note, at);
    }

    /**
     * The manual-downgrade offer for a release older than this build: its own
     * notes, then a button guarded by a confirm dialog.
     */
    private static void addDowngrade(final Context ctx, LinearLayout holder, final Release r, float dp) {
        // The release's own notes are turned into plain text; an empty result shows the no-notes
        // string, and anything over 4000 characters is cut with an ellipsis.
        String notes = UpdatePaths.plain(UpdatePaths.ownNotes(r.notes));
        // The dated string is used only when a publish date is known.
        TextView notes_view = Neo.label(ctx, r.published.isEmpty()
            ? Txt.s(R.string.device_update_release_notes, r.version,
                notes.isEmpty() ? Txt.s(R.string.device_update_no_notes)
                : (notes.length() > 4000 ? notes.substring(0, 4000) + "…" : notes))
            : Txt.s(R.string.device_update_release_notes_dated, r.version, r.published,
                notes.isEmpty() ? Txt.s(R.string.device_update_no_notes)
                : (notes.length() > 4000 ? notes.substring(0, 4000) + "…" : notes)),
            0xFFCFE0EE, 13, false);
        notes_view.setPadding(0, (int) (6 * dp), 0, 0);
        notes_view.setTextIsSelectable(true);
        holder.addView(notes_view);
        TextView go = Neo.button(ctx, Txt.s(R.string.device_update_back_button, r.version,
            Txt.decimal(r.apkSize / (1024.0 * 1024.0), 1)), "restore", 0xFF2BEA7A);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.topMargin = (int) (10 * dp);
        holder.addView(go, p);
        // The dialog stands between the button and downgrade; Cancel dismisses with no action.
        go.setOnClickListener(v -> new android.app.AlertDialog.Builder(ctx)
            .setTitle(Txt.s(R.string.device_update_back_q, r.version))
            .setMessage(Txt.s(R.string.device_update_back_msg, BuildConfig.VERSION_NAME, r.version))
            .setNegativeButton(Txt.s(R.string.common_cancel), null)
            .setPositiveButton(Txt.s(R.string.device_update_back_go), (d, w) -> downgrade(ctx, r))
            .show());
    }

    /** Download an older signed APK, then install it with root. */
    private static void downgrade(Context ctx, Release r) {
        try {
            // The APK is saved under its asset name in the public Downloads folder, with a visible
            // download notification.
            DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(r.apkUrl))
                .setTitle("SignalDeck " + r.version)
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, r.apkName);
            final long id = dm.enqueue(req);
            Toast.makeText(ctx, Txt.s(R.string.device_update_back_downloading, r.version),
                Toast.LENGTH_LONG).show();
            // The receiver hears every completed download, ignores other ids, and unregisters on
            // its own id so it acts only once.
            BroadcastReceiver done = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    if (i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
                    try { c.unregisterReceiver(this); } catch (Throwable ignored) {}
                    String path = null;
                    try {
                        // The local URI is turned into a filesystem path, because the root shell
                        // copies from a path, not from a content URI.
                        Cursor q = dm.query(new DownloadManager.Query().setFilterById(id));
                        if (q != null) {
                            try {
                                if (q.moveToFirst()) {
                                    String local = q.getString(q.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                                    if (local != null) path = Uri.parse(local).getPath();
                                }
                            } finally { q.close(); }
                        }
                    } catch (Throwable ignored) {}
                    // A missing path, or one not ending in .apk, is reported as a failed download.
                    if (path == null || !path.endsWith(".apk")) {
                        Toast.makeText(c, Txt.s(R.string.device_update_download_failed),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    Toast.makeText(c, Txt.s(R.string.device_update_installing, r.version),
                        Toast.LENGTH_LONG).show();
                    final String apk = path;
                    // The root shell blocks, so it runs on its own thread; only its failure is
                    // posted back as a toast with the shell output.
                    new Thread(() -> {
                        String out = rootInstall(apk);
                        if (!out.contains("started"))
                            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(c,
                                Txt.s(R.string.device_update_root_failed, out),
                                Toast.LENGTH_LONG).show());
                    }, "downgrade").start();
                }
            };
            // On API 33 and above registerReceiver takes an explicit export flag; older releases
            // use the two-argument overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                ctx.registerReceiver(done, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    Context.RECEIVER_EXPORTED);
            else ctx.registerReceiver(done, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Throwable e) {
            // Any failure while setting up the download, such as a bad URL, ends in a toast
            // carrying the message.
            Toast.makeText(ctx, Txt.s(R.string.device_update_start_failed, String.valueOf(e.getMessage())),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Install an APK over the existing package with root: copy it to a
     * temporary file, then run pm install detached from this process.
     * The returned string is the shell output; "started" means the install
     * was launched.
     */
    public static String rootInstall(String apkPath) {
        // A fixed temporary path, so the copy and the pm install inside the shell script refer to
        // the same file.
        String tmp = "/data/local/tmp/signaldeck_release.apk";
        // Single quotes are stripped because the source path is wrapped in single quotes. pm
        // install -r replaces the installed package and -d permits a lower version code. The
        // RootSetup prefix runs inside the detached shell before pm, and the temporary file is
        // removed once pm returns.
        String script =
            "cp '" + apkPath.replace("'", "") + "' " + tmp + " && chmod 644 " + tmp
            // Run the install detached so it outlives this app being replaced.
            + " && (nohup sh -c '" + RootSetup.enableBeforeUpdate(DeviceProfile.detect().stockApp)
            + "pm install -r -d " + tmp + "; rm -f " + tmp + "' >/dev/null 2>&1 &) ; echo started";
        return RootSetup.run(script);
    }

//----- A background check shares fetch and ordering but always asks first.

    /** Background check: reports when current, asks before downloading a newer release. */
    public static void check(final Context ctx) {
        // Fetches fifteen releases with fetchLatest and compares only the highest version,
        // prereleases included.
        Toast.makeText(ctx, Txt.s(R.string.device_update_checking), Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                Release r = fetchLatest();
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (r == null) {
                        Toast.makeText(ctx, Txt.s(R.string.device_update_none_published, BuildConfig.VERSION_NAME),
                            Toast.LENGTH_LONG).show();
                    } else if (compareVersions(r.version, BuildConfig.VERSION_NAME) <= 0) {
                        Toast.makeText(ctx, Txt.s(R.string.device_update_latest, BuildConfig.VERSION_NAME),
                            Toast.LENGTH_LONG).show();
                    } else {
                        offer(ctx, r);
                    }
                });
            } catch (Throwable t) {
                new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(ctx, Txt.s(R.string.device_update_failed, String.valueOf(t.getMessage())),
                        Toast.LENGTH_LONG).show());
            }
        }, "update-check").start();
    }

//----- The visible update offer remains read-first.

    private static void offer(final Context ctx, final Release r) {
        // Notes are trimmed and cut to 1500 characters with an ellipsis so the dialog stays
        // readable.
        String notes = r.notes == null ? "" : r.notes.trim();
        if (notes.length() > 1500) notes = notes.substring(0, 1500) + "…";
        // Unlike the sheet buttons, this size is in decimal MB: 1500000 bytes shows as 1.5.
        String mb = Txt.decimal(r.apkSize / 1e6, 1);
        new android.app.AlertDialog.Builder(ctx)
            .setTitle(Txt.s(R.string.device_update_offer_title, r.version))
            .setMessage(notes.isEmpty()
                ? Txt.s(R.string.device_update_offer, BuildConfig.VERSION_NAME, r.apkName, mb)
                : Txt.s(R.string.device_update_offer_notes, BuildConfig.VERSION_NAME, notes, r.apkName, mb))
            .setNegativeButton(Txt.s(R.string.common_later), null)
            .setPositiveButton(Txt.s(R.string.device_update_download), (d, w) -> download(ctx, r))
            .show();
    }

    /** DownloadManager fetch, then hand the APK to the installer. */
    private static void download(Context ctx, Release r) {
        try {
            // Same download setup as downgrade, but the finished file goes to the system installer
            // instead of the root shell.
            DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(r.apkUrl))
                .setTitle("SignalDeck " + r.version)
                .setMimeType("application/vnd.android.package-archive")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, r.apkName);
            final long id = dm.enqueue(req);
            Toast.makeText(ctx, Txt.s(R.string.device_update_downloading), Toast.LENGTH_LONG).show();
            BroadcastReceiver done = new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) {
                    if (i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return;
                    try { c.unregisterReceiver(this); } catch (Throwable ignored) {}
                    // This returns null when the download did not succeed, which is reported as a
                    // failure.
                    Uri apk = dm.getUriForDownloadedFile(id);
                    if (apk == null) {
                        Toast.makeText(c, Txt.s(R.string.device_update_download_failed),
                            Toast.LENGTH_LONG).show();
                    } else {
                        // NEW_TASK is required because c may not be an activity; the read grant
                        // lets the installer open the content URI.
                        Intent view = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(apk, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        new Thread(() -> {
                            // While the radio service runs, hand the stock app
                            // back before the installer opens.
                            if (RadioService.running != null)
                                try { RootSetup.stockAppRestored(DeviceProfile.detect()); }
                                catch (Throwable k) { /* report nothing over the installer dialog */ }
                            // startActivity runs back on the main looper; when it throws, a toast
                            // tells the user to open the APK themselves.
                            new android.os.Handler(android.os.Looper.getMainLooper()).post(
                                () -> { try { c.startActivity(view); }
                                    catch (Throwable t) { Toast.makeText(c,
                                        Txt.s(R.string.device_update_open_apk), Toast.LENGTH_LONG).show(); } });
                        }, "update-handback").start();
                    }
                }
            };
            // Same registration split as in downgrade, with SDK 33 written as a number.
            if (android.os.Build.VERSION.SDK_INT >= 33)
                ctx.registerReceiver(done, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                    Context.RECEIVER_EXPORTED);
            else ctx.registerReceiver(done, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        } catch (Throwable t) {
            Toast.makeText(ctx, Txt.s(R.string.device_update_start_failed, String.valueOf(t.getMessage())),
                Toast.LENGTH_LONG).show();
        }
    }
}
