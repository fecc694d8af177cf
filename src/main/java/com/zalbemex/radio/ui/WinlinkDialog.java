/*
 * Builds the screens of a Winlink mail client as stacked sheets and dialogs over a RadioService
 * and its Winlink engine. show() is the hub: it lays out status lines, connect buttons and the
 * Inbox, Outbox and Sent lists, and refreshes them from engine listener callbacks. The compose,
 * message, gateway, settings and session-log screens usually close the current sheet first and
 * return by calling show() again. That way every return rebuilds from the store instead of
 * patching old views. Engine calls run on the main thread, except the gateway file import, which
 * reads on a worker thread and posts its result back.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zalbemex.ChannelStore;
import com.zalbemex.MainActivity;
import com.zalbemex.Projects;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.solravio.Maidenhead;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.repeaters.GeoUtil;
import com.zalbemex.radio.winlink.B2Message;
import com.zalbemex.radio.winlink.RmsList;
import com.zalbemex.radio.winlink.Winlink;
import com.zalbemex.radio.winlink.WinlinkStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * The Winlink client screen: connect, folders, gateways, settings and the session log.
 */
public final class WinlinkDialog {

    /**
     * Only static entry points; the class is never instantiated.
     */
    private WinlinkDialog() {}

    /** Where the beta note sends the user to report a problem. */
    static final String ISSUES = Projects.issues("https://git.example/project");

    /**
     * RmsList.readCapped gets this limit (8 × 1024 × 1024 = 8,388,608 bytes) and returns null for
     * a larger file; the import reports that null as too large.
     */
    private static final int GATEWAY_FILE_MAX = 8 * 1024 * 1024;   // cap for an imported gateway file

    /**
     * Opens the main client sheet. It registers itself as the engine listener until the sheet is
     * dismissed, so only one open client gets refresh callbacks at a time.
     */
    public static void show(final Context c, final RadioService svc) {
        final Winlink wl = svc.winlink();

        final float dp = Theme.dp(c);
        // Theme.dp gives the pixels per dp; every size below is a dp count times this factor, cast
        // to int.
        LinearLayout root = Neo.sheetBody(c, Txt.s(R.string.modes_wl_title), "radio");

        TxAudibleNote.addTo(c, root, -1, svc, true /* transmits */);

        root.addView(Neo.sheetHint(c, Txt.s(R.string.modes_wl_hint)));

        // ── Beta warning (highlighted) — opens the issue tracker ────────────────
        LinearLayout beta = Neo.tile(c, "alert", 0xFFFFB020,
                Txt.s(R.string.modes_wl_beta_title), Txt.s(R.string.modes_wl_beta_text));
        // The beta tile opens the issue tracker in a browser; if no app can handle the link, a
        // toast shows the address instead.
        beta.setOnClickListener(v -> {
            try { c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ISSUES))); }
            catch (Exception e) { toast(c, ISSUES); }
        });
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.bottomMargin = (int) (8 * dp);
        root.addView(beta, bp);

        // The status line shows wl.state(). stateLine below shows either the progress text or a
        // hint picked in refresh.
        final TextView status = Neo.label(c, "", 0xFF00E5FF, 14f, true);
        root.addView(status);
        final TextView stateLine = Neo.label(c, "", 0xFF8DA2B8, 12.5f, false);
        root.addView(stateLine);

        final TextView testBtn = Neo.button(c, Txt.s(R.string.modes_wl_use_test_server), "globe", 0xFFFFB020);
        testBtn.setTextSize(14);
        LinearLayout.LayoutParams tbp = new LinearLayout.LayoutParams(-1, (int) (44 * dp));
        tbp.topMargin = (int) (6 * dp);
        root.addView(testBtn, tbp);
        // Starts hidden; refresh() alone decides when it is visible.
        gone(testBtn); // shown only after an unapproved session on the live server

        root.addView(new ModeMeterLine(c, svc));

        // Single-element arrays so lambdas created before the sheet exists can reach values
        // assigned later; every use checks for null first.
        final AlertDialog[] dlgH = {null};          // filled after the sheet is showing
        final Runnable[]    refH = {null};          // lets the Settings callback refresh this screen

        // ── Connect buttons ──────────────────────────────────────────────────────
        LinearLayout conRow = new LinearLayout(c);
        root.addView(conRow);
        final TextView btnInet = btn(c, conRow, Txt.s(R.string.modes_wl_connect_internet), "globe", 0xFF19D3FF);
        final TextView btnRadio = btn(c, conRow, Txt.s(R.string.modes_wl_connect_radio), "radio", 0xFF2BEA7A);

        LinearLayout msgRow = new LinearLayout(c);
        root.addView(msgRow);
        btn(c, msgRow, Txt.s(R.string.modes_wl_new_message), "plus", 0xFFFFB020)
                .setOnClickListener(v -> {
                    // The client sheet is closed before compose opens; compose calls show() again
                    // after a successful save.
                    if (dlgH[0] != null) dlgH[0].dismiss();
                    compose(c, svc, "", "", "", "");
                });
        btn(c, msgRow, Txt.s(R.string.modes_wl_gateways), "map", 0xFF2BEA7A)
                .setOnClickListener(v -> { if (dlgH[0] != null) dlgH[0].dismiss(); gateways(c, svc); });
        btn(c, msgRow, Txt.s(R.string.modes_ft8_settings), "menu", 0xFFB08CFF)
                .setOnClickListener(v -> settings(c, svc, () -> {
                    if (refH[0] != null) refH[0].run();
                }));

        TextView logBtn = Neo.button(c, Txt.s(R.string.modes_wl_session_log), "report", 0xFF8DA2B8);
        logBtn.setTextSize(14);
        LinearLayout.LayoutParams lbp = new LinearLayout.LayoutParams(-1, (int) (44 * dp));
        lbp.topMargin = (int) (6 * dp);
        root.addView(logBtn, lbp);
        logBtn.setOnClickListener(v -> sessionLog(c, svc));

        final LinearLayout lists = new LinearLayout(c);
        lists.setOrientation(LinearLayout.VERTICAL);
        root.addView(lists);

        final Handler ui = new Handler(Looper.getMainLooper());
        // Remembers the busy state seen last time, so the folder lists are rebuilt only when it
        // changes.
        final boolean[] seenBusy = {wl.busy()};
        // Reads all state from the engine and updates labels and buttons. It must run on the main
        // thread because it touches views.
        final Runnable refresh = () -> {
            boolean busy = wl.busy();
            status.setText(wl.state());
            // The second line is progress while busy. When idle it is the log-recorded note if the
            // last session had diagnostics and lastSession() > 0, otherwise the missing-password
            // warning, or empty when a password is set.
            stateLine.setText(busy ? wl.progress()
                    : (wl.lastWasDiag() && wl.lastSession() > 0)
                        ? Txt.s(R.string.modes_wl_log_recorded)
                        : (wl.passwordSet() ? "" : Txt.s(R.string.modes_wl_no_password)));
            // While busy the internet button is the Stop button.
            btnInet.setText(Txt.s(busy ? R.string.common_stop : R.string.modes_wl_connect_internet));
            // The radio button is disabled and dimmed to alpha 0.4 during a session, so only one
            // connection can start.
            btnRadio.setEnabled(!busy);
            btnRadio.setAlpha(busy ? 0.4f : 1f);
            // Offer the test server once an idle session ended unapproved on the live server.
            testBtn.setVisibility(!busy && wl.lastUnapproved() && !wl.testServer()
                    ? View.VISIBLE : View.GONE);
            // Rebuild the folder lists only on a busy<->idle transition (or first fill).
            if (seenBusy[0] != busy || lists.getChildCount() == 0) {
                seenBusy[0] = busy;
                fillLists(c, svc, lists, dlgH);
            }
        };
        // A burst of listener calls collapses into one refresh 250 ms later.
        final boolean[] refreshQueued = {false};
        // The listener may fire on any thread, so it only posts to the main handler; the queued
        // flag is read and written only there. For example, ten callbacks within 250 ms set the
        // flag once and cause a single refresh.
        wl.setListener(() -> ui.post(() -> {
            if (refreshQueued[0]) return;
            refreshQueued[0] = true;
            ui.postDelayed(() -> { refreshQueued[0] = false; refresh.run(); }, 250);
        }));

        // While busy this button acts as Stop and cancels the session. Otherwise it may first ask
        // about diagnostics and then connects over the internet.
        btnInet.setOnClickListener(v -> {
            if (wl.busy()) { wl.cancel(); return; }
            askDiag(c, wl, () -> {
                // A non-null return is an error text to show; null means the connection was
                // started.
                String err = wl.connectInternet();
                if (err != null) toast(c, err);
                refresh.run();
            });
        });
        // The radio path opens a gateway dialog after the diagnostics question; that dialog runs
        // the refresh itself.
        btnRadio.setOnClickListener(v -> askDiag(c, wl, () -> radioConnect(c, svc, refresh)));
        testBtn.setOnClickListener(v -> {
            // Switches to the test server for later sessions and refreshes, which hides this
            // button again.
            wl.setTestServer(true);
            toast(c, Txt.s(R.string.modes_wl_test_server_set));
            refresh.run();
        });

        // Set before the first refresh so a Settings save can already refresh this sheet.
        refH[0] = refresh;
        refresh.run();
        dlgH[0] = Neo.showSheet(c, root);
        // Dismissing the sheet removes the listener, so later callbacks no longer post refreshes
        // for views that are gone.
        dlgH[0].setOnDismissListener(d -> wl.setListener(null));
    }

    // Rebuilds the Inbox / Outbox / Sent sections into the given container.
    private static void fillLists(final Context c, final RadioService svc, final LinearLayout lists,
            final AlertDialog[] dlgH) {
        // Removes the old rows first, so a refresh or a folder delete never duplicates sections.
        lists.removeAllViews();
        final WinlinkStore store = svc.winlink().store();
        final float dp = Theme.dp(c);
        final SimpleDateFormat df = Txt.dates("EEE d MMM, HH:mm", "EEEdMMMHHmm", false);
        // Each entry holds the store folder key, its shown title and the tile icon name.
        String[][] folders = { {"inbox", Txt.s(R.string.modes_wl_inbox), "inbox"},
                {"outbox", Txt.s(R.string.modes_wl_outbox), "send"},
                {"sent", Txt.s(R.string.modes_wl_sent), "check"} };
        for (String[] fd : folders) {
            List<WinlinkStore.Item> msgs = store.list(fd[0]);
            lists.addView(Neo.sheetSection(c, msgs.isEmpty()
                    ? Txt.s(R.string.modes_wl_folder_empty, fd[1])
                    : Txt.s(R.string.modes_wl_folder_count, fd[1], msgs.size())));
            // Draw at most 40 rows per folder and say how many more there are.
            int drawn = 0;
            for (final WinlinkStore.Item it : msgs) {
                // With 45 messages, rows 1–40 are drawn; on the 41st the hint reports 45 − 40 = 5
                // older ones and the loop stops.
                if (++drawn > 40) {
                    lists.addView(Neo.sheetHint(c, Txt.p(R.plurals.modes_wl_older,
                            msgs.size() - 40, msgs.size() - 40)));
                    break;
                }
                final boolean inbox = "inbox".equals(fd[0]);
                // Only Inbox items can be unread; unread rows get a dot prefix and their own
                // colour.
                boolean unread = inbox && !store.isRead(it.m.mid);
                List<String> details = new ArrayList<>();
                // Inbox rows show the sender; Outbox and Sent rows show the recipient list.
                details.add(inbox ? Txt.s(R.string.modes_wl_from, B2Message.shown(it.m.from))
                        : Txt.s(R.string.modes_wl_to, shownList(it.m.to)));
                long t = it.m.time();
                // A time of zero or less is treated as unknown and leaves the date out.
                if (t > 0) details.add(df.format(new Date(t)));
                if (!it.m.files.isEmpty()) details.add("📎 " + it.m.files.size());
                LinearLayout row = Neo.tile(c, fd[2],
                        unread ? 0xFF2BEA7A : (inbox ? 0xFF19D3FF : 0xFF8DA2B8),
                        (unread ? "● " : "") + it.m.subject,
                        String.join(Txt.s(R.string.modes_middot_separator), details));
                LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
                rp.bottomMargin = (int) (6 * dp);
                lists.addView(row, rp);
                // Opening a message closes the client; the message sheet returns through show().
                row.setOnClickListener(v -> {
                    if (dlgH[0] != null) dlgH[0].dismiss();
                    view(c, svc, it);
                });
            }
            // The Outbox gets no bulk delete.
            if (!msgs.isEmpty() && !"outbox".equals(fd[0]) && ClearConfirm.allowed(svc, "winlink")) {
                final String folder = fd[0];
                final String name = fd[1];
                // Folder, name and count are copied into finals so the confirm callback uses the
                // values from when the button was built.
                final int count = msgs.size();
                TextView del = Neo.button(c, Txt.s(R.string.modes_wl_delete_folder, fd[1]), "stop", 0xFFFF5468);
                del.setTextSize(13);
                LinearLayout.LayoutParams dp2 = new LinearLayout.LayoutParams(-1, -2);
                dp2.bottomMargin = (int) (8 * dp);
                lists.addView(del, dp2);
                del.setOnClickListener(v -> ClearConfirm.ask(c, svc, "winlink",
                        Txt.p(R.plurals.modes_wl_delete_folder_ask, count, name, count),
                        "", Txt.s(R.string.common_delete), true, () -> {
                            store.deleteAll(folder);
                            // Redraws only the lists container after a bulk delete, without
                            // reopening the sheet.
                            fillLists(c, svc, lists, dlgH);
                        }));
            }
        }
    }

    /**
     * Joins the shown form of each call with ", ". An empty list returns a dash, so a row never
     * shows a blank recipient.
     */
    static String shownList(List<String> calls) {
        StringBuilder sb = new StringBuilder();
        for (String c : calls) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(B2Message.shown(c));
        }
        return sb.length() == 0 ? "—" : sb.toString();
    }

    // ── Gateways ────────────────────────────────────────────────────────────────
    // The gateway list arrives as a file the user picks; tapping a gateway tunes and/or uses it.

    static void gateways(final Context c, final RadioService svc) {
        // Builds the gateway sheet from the last imported list. Import, remove and the tune
        // choices reopen the sheet or the client rather than editing rows in place.
        final Winlink wl = svc.winlink();
        final float dp = Theme.dp(c);
        LinearLayout root = Neo.sheetBody(c, Txt.s(R.string.modes_wl_gw_title), "radio");
        // Filled at the end by showSheet, so handlers can close this sheet before opening another.
        final AlertDialog[] holder = {null};
        root.addView(Neo.sheetHint(c, Txt.s(R.string.modes_wl_gw_hint)));

        LinearLayout actions = new LinearLayout(c);
        root.addView(actions);
        btn(c, actions, Txt.s(R.string.modes_wl_gw_open), "globe", 0xFF19D3FF)
                .setOnClickListener(v -> {
                    try {
                        c.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://winlink.org/RMSChannels")));
                    } catch (Exception e) { toast(c, "https://winlink.org/RMSChannels"); }
                });
        btn(c, actions, Txt.s(R.string.modes_wl_gw_import), "import", 0xFF2BEA7A)
                .setOnClickListener(v -> {
                    // pickDocument belongs to MainActivity; from any other context the import is
                    // refused with a toast.
                    if (!(c instanceof MainActivity)) {
                        toast(c, Txt.s(R.string.modes_wl_gw_from_app));
                        return;
                    }
                    ((MainActivity) c).pickDocument(uri -> new Thread(() -> {
                        String result;
                        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
                            byte[] all = RmsList.readCapped(in, GATEWAY_FILE_MAX);
                            // A null from readCapped means the file passed GATEWAY_FILE_MAX; it is
                            // thrown as an exception so the one catch below turns it into the
                            // failure message.
                            if (all == null) throw new IllegalArgumentException(
                                    Txt.s(R.string.modes_wl_gw_too_large));
                            // The bytes are decoded as UTF-8, and importGateways returns the text
                            // shown to the user.
                            result = wl.importGateways(new String(all, StandardCharsets.UTF_8));
                        } catch (Exception e) {
                            result = Txt.s(R.string.modes_wl_gw_import_failed, String.valueOf(e.getMessage()));
                        }
                        final String msg = result;
                        // Views can be touched only on the main thread, so the result dialog and
                        // the new gateway sheet are posted there.
                        new Handler(Looper.getMainLooper()).post(() -> {
                            new AlertDialog.Builder(c).setTitle(Txt.s(R.string.modes_wl_gw_title))
                                    .setMessage(msg)
                                    .setPositiveButton(Txt.s(R.string.common_ok), null).show();
                            // Opens a fresh gateway sheet showing the list just imported.
                            if (holder[0] != null) holder[0].dismiss();
                            gateways(c, svc);
                        });
                    }).start());
                });

        List<RmsList.Gateway> list = wl.gateways();
        long when = wl.gatewaysImportedAt();
        root.addView(Neo.sheetSection(c,
                list.isEmpty() ? Txt.s(R.string.modes_wl_gw_none)
                        : Txt.p(R.plurals.modes_wl_gw_count, list.size(), list.size(),
                                Txt.dates("d MMM", "dMMM", false).format(new Date(when)))));

        // Hands the first ten distinct gateway frequencies to the Packet Finder.
        if (!list.isEmpty()) {
            TextView find = Neo.button(c, Txt.s(R.string.modes_wl_gw_finder), "search", 0xFFB08CFF);
            find.setTextSize(14);
            LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-1, (int) (44 * dp));
            fp.bottomMargin = (int) (8 * dp);
            root.addView(find, fp);
            find.setOnClickListener(v -> {
                // A LinkedHashSet keeps list order and drops repeats. Two gateways on 145.050 MHz
                // give one entry, and at most ten distinct entries are collected.
                LinkedHashSet<String> f = new LinkedHashSet<>();
                for (RmsList.Gateway g : list) {
                    if (f.size() >= 10) break;
                    // Hz becomes MHz with four decimals in US format, so 144930000 Hz gives
                    // "144.9300" whatever the device locale.
                    f.add(String.format(Locale.US, "%.4f", g.hz / 1.0e6));
                }
                // A non-null result is an error; the gateway sheet then stays open.
                String err = svc.finder().setSettings(String.join(", ", f), 5, 2);
                if (err != null) { toast(c, err); return; }
                if (holder[0] != null) holder[0].dismiss();
                PacketFinderDialog.show(c, svc);
                toast(c, Txt.p(R.plurals.modes_wl_gw_finder_set, f.size(), f.size()));
            });
        }

        int shown = 0;
        for (final RmsList.Gateway g : list) {
            // With 75 gateways, 60 are drawn and the hint reports 75 − 60 = 15 farther ones.
            if (++shown > 60) {   // draw at most 60 gateways
                root.addView(Neo.sheetHint(c, Txt.p(R.plurals.modes_wl_gw_farther,
                        list.size() - 60, list.size() - 60)));
                break;
            }
            // A negative km means no distance is known, so distance and compass bearing are left
            // out; otherwise km × 1000 is passed to GeoUtil.dist.
            String where = g.km < 0 ? "" : GeoUtil.dist(g.km * 1000) + " " + Maidenhead.compass(g.bearing) + " · ";
            String freq = where + Txt.freqMhz(g.hz, 4) + " MHz";
            // Hours are added only when they are set and not "00-23".
            if (!g.hours.isEmpty() && !g.hours.equals("00-23"))
                freq = Txt.s(R.string.modes_wl_gw_hours, freq, g.hours);
            LinearLayout row = Neo.tile(c, "mail", 0xFF2BEA7A, g.call, freq
                    + (g.qth.isEmpty() ? "" : "\n" + g.qth));
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
            rp.bottomMargin = (int) (6 * dp);
            row.setOnClickListener(v -> new AlertDialog.Builder(c).setTitle(g.call)
                    .setItems(new String[]{
                            Txt.s(R.string.modes_wl_gw_tune_connect, Txt.freqMhz(g.hz, 4)),
                            Txt.s(R.string.modes_wl_gw_tune_listen),
                            Txt.s(R.string.modes_wl_gw_use) },
                            (d, which) -> {
                                // Every choice stores this call as the gateway, with an empty
                                // second argument, the same as the delayed connectRadio call
                                // below.
                                wl.setGateway(g.call, "");
                                // Choices 0 (tune and connect) and 1 (tune and listen) retune;
                                // choice 2 only stores the gateway.
                                if (which <= 1) {
                                    // Tune the VFO to the gateway frequency.
                                    ChannelStore.Channel ch = new ChannelStore.Channel();
                                    ch.type = 1;
                                    ch.rxFreq = ch.txFreq = g.hz;
                                    ch.band = 1;
                                    ch.power = 1;
                                    ch.sq = 2;
                                    ch.name = g.call;
                                    svc.applyVfo(ch, true);
                                }
                                if (holder[0] != null) holder[0].dismiss();
                                // Only the first choice connects, after a 4500 ms delay on the
                                // main thread, so the radio has retuned first.
                                if (which == 0) {
                                    // Give the tuning time to settle before connecting.
                                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                        String err = wl.connectRadio(g.call, "");
                                        if (err != null) toast(c, err);
                                    }, 4500);
                                    toast(c, Txt.s(R.string.modes_wl_gw_tuning,
                                            Txt.freqMhz(g.hz, 4)));
                                }
                                // Every choice ends back on the client sheet.
                                show(c, svc);
                            }).show());
            root.addView(row, rp);
        }

        if (!list.isEmpty() && ClearConfirm.allowed(svc, "winlink")) {
            TextView rm = Neo.button(c, Txt.s(R.string.modes_wl_gw_remove), "stop", 0xFFFF5468);
            rm.setTextSize(14);
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, (int) (44 * dp));
            rp.topMargin = (int) (6 * dp);
            root.addView(rm, rp);
            rm.setOnClickListener(v -> ClearConfirm.ask(c, svc, "winlink",
                    Txt.p(R.plurals.modes_wl_gw_remove_ask, list.size(), list.size()),
                    Txt.s(R.string.modes_wl_gw_remove_msg), Txt.s(R.string.modes_wl_gw_remove),
                    false, () -> {
                        // After clearing, the sheet is closed and rebuilt, so it shows the empty
                        // state.
                        wl.clearGateways();
                        if (holder[0] != null) holder[0].dismiss();
                        gateways(c, svc);
                    }));
        }

        holder[0] = Neo.showSheet(c, root);
    }

    /**
     * Asks for a gateway call and an optional second field, prefilled from the engine. The entered
     * text goes to connectRadio unchanged, and the client refreshes whether or not an error came
     * back.
     */
    private static void radioConnect(final Context c, final RadioService svc, final Runnable refresh) {
        final Winlink wl = svc.winlink();
        final float dp = Theme.dp(c);
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * dp);
        col.setPadding(pad, (int) (8 * dp), pad, 0);
        col.addView(Neo.label(c, Txt.s(R.string.modes_wl_radio_hint), 0xFF8DA2B8, 13f, false));
        final EditText et = new EditText(c);
        et.setHint(Txt.s(R.string.modes_wl_radio_gateway_hint));
        et.setText(wl.gateway());
        // Both fields capitalise as the user types; the text is still passed to the engine without
        // trimming.
        et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        et.setTextColor(0xFFE2EDF7);
        col.addView(et);

        final EditText via = new EditText(c);
        via.setHint(Txt.s(R.string.modes_wl_radio_via_hint));
        via.setText(wl.via());
        via.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        via.setTextColor(0xFFE2EDF7);
        col.addView(via);

        new AlertDialog.Builder(c).setTitle(Txt.s(R.string.modes_wl_radio_title)).setView(col)
                .setPositiveButton(Txt.s(R.string.modes_term_connect), (d, w) -> {
                    String err = wl.connectRadio(et.getText().toString(), via.getText().toString());
                    if (err != null) toast(c, err);
                    // Refreshes whether or not there was an error, so the buttons show the busy
                    // state at once.
                    refresh.run();
                })
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

    /** Settings: password, grid, diagnostics and the live/test server choice. */
    private static void settings(final Context c, final RadioService svc, final Runnable refresh) {
        final Winlink wl = svc.winlink();
        final float dp = Theme.dp(c);
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * dp);
        col.setPadding(pad, (int) (8 * dp), pad, 0);
        col.addView(Neo.label(c, Txt.s(R.string.modes_wl_set_hint), 0xFF8DA2B8, 13f, false));
        final EditText pw = new EditText(c);
        // The password field always starts empty; its hint tells whether a password is already
        // stored.
        pw.setHint(Txt.s(wl.passwordSet() ? R.string.modes_wl_set_password_set
                                          : R.string.modes_wl_set_password));
        pw.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        pw.setTextColor(0xFFE2EDF7);
        col.addView(pw);
        final EditText grid = new EditText(c);
        grid.setHint(Txt.s(R.string.modes_wl_set_grid));
        grid.setText(wl.grid());
        grid.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        grid.setTextColor(0xFFE2EDF7);
        col.addView(grid);
        col.addView(Neo.label(c, Txt.s(R.string.modes_wl_set_grid_hint), 0xFF8DA2B8, 12f, false));

        final CheckBox diag = new CheckBox(c);
        diag.setText(Txt.s(R.string.modes_wl_set_diag));
        diag.setTextColor(0xFFE2EDF7);
        diag.setChecked(wl.diagEnabled());
        col.addView(diag);
        final CheckBox diagBytes = new CheckBox(c);
        diagBytes.setText(Txt.s(R.string.modes_wl_set_diag_data));
        diagBytes.setTextColor(0xFFE2EDF7);
        diagBytes.setChecked(wl.diagContents());
        col.addView(diagBytes);
        col.addView(Neo.label(c, Txt.s(R.string.modes_wl_set_diag_hint), 0xFF8DA2B8, 12f, false));

        col.addView(Neo.label(c, Txt.s(R.string.modes_wl_set_server), 0xFFE2EDF7, 14f, true));
        final RadioGroup server = new RadioGroup(c);
        final RadioButton live = new RadioButton(c);
        final RadioButton test = new RadioButton(c);
        live.setText(Txt.s(R.string.modes_wl_set_server_live, "server.winlink.org"));
        test.setText(Txt.s(R.string.modes_wl_set_server_test, "cms-z.winlink.org"));
        live.setTextColor(0xFFE2EDF7);
        test.setTextColor(0xFFE2EDF7);
        // Real ids so the group can tell the two buttons apart.
        live.setId(View.generateViewId());
        test.setId(View.generateViewId());
        server.addView(live);
        server.addView(test);
        server.check(wl.testServer() ? test.getId() : live.getId());
        col.addView(server);
        col.addView(Neo.label(c, Txt.s(R.string.modes_wl_set_server_hint), 0xFF8DA2B8, 12f, false));

        new AlertDialog.Builder(c).setTitle(Txt.s(R.string.modes_wl_set_title)).setView(col)
                .setPositiveButton(Txt.s(R.string.common_save), (d, w) -> {
                    String g = grid.getText().toString().trim();
                    // An empty grid is allowed. Otherwise it must be two letters A–R and two
                    // digits, with an optional pair of letters A–X, case-ignored: "jo62" and
                    // "JO62QM" pass, "JS62" fails.
                    if (!g.isEmpty() && !g.matches("(?i)[A-R]{2}[0-9]{2}([A-X]{2})?")) {
                        toast(c, Txt.s(R.string.modes_wl_set_grid_invalid));
                        // Returning here saves nothing, including the password and diagnostics
                        // choices; the dialog still closes.
                        return;
                    }
                    wl.setPassword(pw.getText().toString());
                    wl.setGrid(g);
                    wl.setDiag(diag.isChecked());
                    wl.setDiagContents(diagBytes.isChecked());
                    // The test server is chosen only when its button is the checked one.
                    wl.setTestServer(server.getCheckedRadioButtonId() == test.getId());
                    toast(c, Txt.s(R.string.modes_forms_saved));
                    refresh.run();
                })
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

    // ── Session log ──────────────────────────────────────────────────────────
    // Shows the session log and shares the log file.
    private static void sessionLog(final Context c, final RadioService svc) {
        final float dp = Theme.dp(c);
        LinearLayout root = Neo.sheetBody(c, Txt.s(R.string.modes_wl_log_title), "diag");

        // With an empty log, a placeholder is shown and neither the share button nor the hint is
        // added.
        String text = svc.winlink().logText();
        TextView log = Neo.text(c, text.isEmpty() ? Txt.s(R.string.modes_wl_log_none) : text,
                0xFFCFE8D8, 12f, Neo.mono(c));
        log.setBackground(Neo.rowCard(c));
        int pad = (int) (10 * dp), vpad = (int) (8 * dp);
        log.setPadding(pad, vpad, pad, vpad);
        log.setTextIsSelectable(true);
        root.addView(log);

        if (!text.isEmpty()) {
            TextView share = Neo.button(c, Txt.s(R.string.modes_wl_log_share), "send", 0xFF19D3FF);
            share.setTextSize(14);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-1, (int) (46 * dp));
            sp.topMargin = vpad;
            root.addView(share, sp);
            share.setOnClickListener(v -> {
                try {
                    // The log file is shared through the app FileProvider, whose authority is the
                    // package name plus ".files"; the read grant lets the receiving app open the
                    // URI.
                    Uri uri = FileProvider.getUriForFile(
                            c, c.getPackageName() + ".files", svc.winlink().logFile());
                    c.startActivity(Intent.createChooser(
                            new Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(Intent.EXTRA_STREAM, uri)
                                    .putExtra(Intent.EXTRA_SUBJECT, "SignalDeck Winlink log")
                                    .putExtra(Intent.EXTRA_TEXT, "SignalDeck Winlink session log (attached). "
                                            + "It worked / it did not work: ")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                            Txt.s(R.string.modes_wl_log_share_title)));
                } catch (Exception e) {
                    // Any failure to share, such as a file outside the provider paths, becomes a
                    // toast with the exception message.
                    toast(c, Txt.s(R.string.modes_sstv_share_failed, String.valueOf(e.getMessage())));
                }
            });
            root.addView(Neo.sheetHint(c, Txt.s(R.string.modes_wl_log_hint, ISSUES)));
        }
        Neo.showSheet(c, root);
    }

    /** Asks once about diagnostics before the first connect, then runs the action. */
    static void askDiag(final Context c, final Winlink wl, final Runnable go) {
        // Asks at most once. If already asked, or diagnostics are already on, the action runs at
        // once.
        if (wl.diagAsked() || wl.diagEnabled()) { go.run(); return; }
        // Marked as asked before the dialog shows, so even a dismissed question is not repeated.
        wl.setDiagAsked();
        // Every answer runs the action, including cancel by back or outside tap; only Turn on
        // enables diagnostics first.
        new AlertDialog.Builder(c).setTitle(Txt.s(R.string.modes_wl_ask_title))
                .setMessage(Txt.s(R.string.modes_wl_ask_message))
                .setPositiveButton(Txt.s(R.string.modes_wl_ask_on), (d, w) -> { wl.setDiag(true); go.run(); })
                .setNegativeButton(Txt.s(R.string.common_not_now), (d, w) -> go.run())
                .setOnCancelListener(d -> go.run()).show();
    }

    // ── Compose ──────────────────────────────────────────────────────────────

    static void compose(final Context c, final RadioService svc, String to, String cc,
            String subject, String bodyText) {
        // Opens the compose sheet with fields prefilled by the caller. Reply and forward pass
        // their quoted text, New message passes empty strings.
        final float dp = Theme.dp(c);
        LinearLayout root = Neo.sheetBody(c, Txt.s(R.string.modes_wl_compose_title), "radio");
        root.addView(Neo.sheetHint(c, Txt.s(R.string.modes_wl_compose_hint)));

        final EditText eTo = field(c, root, Txt.s(R.string.modes_wl_f_to), to,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, false);
        final EditText eCc = field(c, root, Txt.s(R.string.modes_wl_f_cc), cc,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, false);
        final EditText eSubj = field(c, root, Txt.s(R.string.modes_wl_f_subject), subject,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, false);
        final EditText eBody = field(c, root, Txt.s(R.string.modes_wl_f_message), bodyText,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, true);

        final TextView size = Neo.label(c, "", 0xFF8DA2B8, 12f, false);
        root.addView(size);
        // Shows the body length in characters after each edit; the label stays empty until the
        // first change.
        eBody.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int a, int b, int ct) { }
            @Override
            public void onTextChanged(CharSequence s, int a, int b, int ct) { }
            @Override
            public void afterTextChanged(Editable s) {
                size.setText(Txt.p(R.plurals.modes_pager_chars, s.length(), s.length()));
            }
        });

        TextView put = Neo.button(c, Txt.s(R.string.modes_forms_winlink_put), "send", 0xFF2BEA7A);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, (int) (48 * dp));
        lp.topMargin = (int) (10 * dp);
        root.addView(put, lp);

        // Shown before the click handler is set, so the handler can close this exact dialog.
        final AlertDialog dlg = Neo.showSheet(c, root);
        put.setOnClickListener(v -> {
            // A non-null result is an error message; close only on success.
            String err = svc.winlink().compose(eTo.getText().toString(), eCc.getText().toString(),
                    eSubj.getText().toString(), eBody.getText().toString());
            if (err != null) { toast(c, err); return; }
            toast(c, Txt.s(R.string.modes_wl_in_outbox));
            dlg.dismiss();
            // On success the client reopens, with the new message in its Outbox list.
            show(c, svc);
        });
    }

    // ── View a message ───────────────────────────────────────────────────────

    private static void view(final Context c, final RadioService svc, final WinlinkStore.Item it) {
        final float dp = Theme.dp(c);
        B2Message m = it.m;
        Winlink wl = svc.winlink();
        // Opening an Inbox message marks it read, so the list shows it as read the next time it is
        // built.
        if ("inbox".equals(it.folder)) wl.store().markRead(m.mid);

        LinearLayout root = Neo.sheetBody(c, m.subject);
        long t = m.time();
        List<String> info = new ArrayList<>();
        info.add(Txt.s(R.string.modes_wl_from, B2Message.shown(m.from)));
        info.add(Txt.s(R.string.modes_wl_to, shownList(m.to)));
        if (!m.cc.isEmpty()) info.add(Txt.s(R.string.modes_wl_cc, shownList(m.cc)));
        if (t > 0) info.add(Txt.dates("EEE d MMM yyyy, HH:mm", "EEEdMMMyyyyHHmm", false).format(new Date(t)));
        info.add(Txt.s(R.string.modes_wl_mid, m.mid));
        root.addView(Neo.sheetHint(c, String.join("\n", info)));

        // CRLF line ends become plain newlines before display.
        TextView body = Neo.text(c, m.bodyText().replace("\r\n", "\n"), 0xFFE2EDF7, 15f, Neo.uiMedium(c));
        body.setTextIsSelectable(true);
        body.setBackground(Neo.rowCard(c));
        int pad = (int) (12 * dp), vpad = (int) (10 * dp);
        body.setPadding(pad, vpad, pad, vpad);
        root.addView(body);

        for (final B2Message.Attachment a : m.files) {
            LinearLayout row = Neo.tile(c, "import", 0xFF19D3FF, "📎 " + a.name,
                    a.data.length < 1024 ? Txt.p(R.plurals.modes_wl_attach_bytes,
                            a.data.length, a.data.length)
                                         : Txt.s(R.string.modes_wl_attach_kb, (a.data.length + 1023) / 1024));
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
            rp.topMargin = (int) (6 * dp);
            root.addView(row, rp);
            row.setOnClickListener(v -> shareAttachment(c, a));
        }

        // Each action closes this sheet before moving on.
        final AlertDialog[] holder = {null};
        LinearLayout actions = new LinearLayout(c);
        root.addView(actions);
        if ("inbox".equals(it.folder)) {
            // Reply exists only for Inbox messages and goes to the shown sender.
            btn(c, actions, Txt.s(R.string.modes_forms_reply), "messages", 0xFF2BEA7A)
                    .setOnClickListener(v -> {
                        if (holder[0] != null) holder[0].dismiss();
                        compose(c, svc, B2Message.shown(m.from), "",
                                m.subject.startsWith("Re:") ? m.subject : "Re: " + m.subject,
                                "\n\n--- " + B2Message.shown(m.from) + " wrote:\n" + m.bodyText().replace("\r\n", "\n"));
                    });
        }
        btn(c, actions, Txt.s(R.string.modes_wl_forward), "send", 0xFF19D3FF)
                .setOnClickListener(v -> {
                    if (holder[0] != null) holder[0].dismiss();
                    // Forward always adds "Fw: ", leaves the recipients empty and quotes the body
                    // after a header naming the sender.
                    compose(c, svc, "", "", "Fw: " + m.subject,
                            "\n\n--- Forwarded message from " + B2Message.shown(m.from)
                                    + ":\n" + m.bodyText().replace("\r\n", "\n"));
                });
        // Without braces this if governs only the next statement, so the Delete button is built
        // and added only when deleting is allowed.
        if (ClearConfirm.allowed(svc, "winlink"))
        btn(c, actions, Txt.s(R.string.common_delete), "stop", 0xFFFF5468)
                .setOnClickListener(v -> ClearConfirm.ask(c, svc, "winlink",
                        Txt.s("outbox".equals(it.folder) ? R.string.modes_wl_delete_outbox
                                                         : R.string.modes_wl_delete),
                        "", Txt.s(R.string.common_delete), true, () -> {
                            // Deletes by folder and message id, then closes the sheet.
                            wl.store().delete(it.folder, m.mid);
                            if (holder[0] != null) holder[0].dismiss();
                            // Back to the client, which rebuilds from the store.
                            show(c, svc);
                        }));
        holder[0] = Neo.showSheet(c, root);
    }

    /**
     * Opens a message attachment in another app: the file is written to the cache,
     * shared through the FileProvider with a chooser of SEND plus a VIEW initial intent.
     */
    private static void shareAttachment(final Context c, final B2Message.Attachment a) {
        try {
            File dir = new File(c.getCacheDir(), "share");
            dir.mkdirs();
            // Characters not allowed in file names on common systems become underscores, so
            // "a/b:c.txt" becomes "a_b_c.txt". An empty result falls back to "attachment".
            String name = a.name.replaceAll("[\\\\/:*?\"<>|]", "_");
            if (name.isEmpty()) name = "attachment";
            File f = new File(dir, name);
            // Overwrites any earlier file of the same name in the share cache folder.
            try (FileOutputStream out = new FileOutputStream(f)) {
                out.write(a.data);
            }
            Uri uri = FileProvider.getUriForFile(
                    c, c.getPackageName() + ".files", f);

            // MIME type from the extension; unknown types fall back to octet-stream.
            int dot = name.lastIndexOf('.');
            // The extension is the text after the last dot, in lower case: "Report.PDF" gives
            // "pdf". A trailing dot or no dot gives an empty extension.
            String ext = dot >= 0 && dot < name.length() - 1
                    ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mime == null) mime = "application/octet-stream";

            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent send = new Intent(Intent.ACTION_SEND).setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // SEND is the main chooser target and VIEW is added as an initial intent, so viewer
            // apps show up too. Both carry the read grant; the title keeps the original name.
            Intent chooser = Intent.createChooser(send, a.name);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ view });
            c.startActivity(chooser);
        } catch (Exception e) {
            // An I/O or provider error becomes a toast; nothing is shown about the cache file.
            toast(c, Txt.s(R.string.modes_wl_open_failed, String.valueOf(e.getMessage())));
        }
    }

    // ── small helpers ────────────────────────────────────────────────────────

    private static EditText field(Context c, LinearLayout root, String label, String value,
            int inputType, boolean big) {
        // Adds a labelled card holding a borderless EditText to root and returns the field for
        // reading later.
        float dp = Theme.dp(c);
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(Neo.rowCard(c));
        int pad = (int) (12 * dp), vpad = (int) (6 * dp);
        box.setPadding(pad, vpad, pad, (int) (4 * dp));
        box.addView(Neo.label(c, label, 0xFF9AA4AE, 12f, false));
        EditText e = new EditText(c);
        e.setText(value);
        e.setInputType(inputType);
        e.setTextSize(16);
        e.setTextColor(0xFFE2EDF7);
        e.setBackground(null);
        // Big fields start five lines tall with text at the top; the others stay single-line.
        if (big) { e.setMinLines(5); e.setGravity(Gravity.TOP); } else e.setSingleLine(true);
        box.addView(e);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = vpad;
        root.addView(box, lp);
        return e;
    }

    /**
     * Adds a button sharing its row equally with its siblings: width 0 and weight 1, 48 dp tall,
     * with 3 dp side margins and 8 dp on top.
     */
    private static TextView btn(Context c, LinearLayout row, String label, String icon, int col) {
        float dp = Theme.dp(c);
        TextView b = Neo.button(c, label, icon, col);
        b.setTextSize(14);
        Neo.fit(b);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int) (48 * dp), 1f);
        lp.setMargins((int) (3 * dp), (int) (8 * dp), (int) (3 * dp), 0);
        row.addView(b, lp);
        return b;
    }

    private static void toast(Context c, String s) {
        Toast.makeText(c, s, Toast.LENGTH_LONG).show();
    }

    /**
     * GONE takes the view out of the layout entirely, not just out of sight.
     */
    private static void gone(View v) { v.setVisibility(View.GONE); }
}
