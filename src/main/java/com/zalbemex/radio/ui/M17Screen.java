/*
 * Builds the M17 mode screen as one scrolling column in the constructor. refresh() then repaints
 * it from the M17Station and the RadioService: the live transmission, the texts, the heard list
 * with signature badges, and a note line. The transmit-only parts (text input, push-to-talk, the
 * signing switch and the key line) exist only when the service reports it can send. When they
 * don't, signSw and keyLine stay null and refreshKey() does nothing. The known-keys dialogs read
 * and change M17KnownKeys; every change to the list is gated on adminAllowed("advanced").
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.ChannelStore;
import com.zalbemex.M17KnownKeys;
import com.zalbemex.M17Station;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.Restricted;
import com.solravio.M17Sig;
import com.zalbemex.radio.i18n.Txt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The M17 screen: watches {@link M17Station} and shows what it hears, the
 *  texts, and the signing keys. */
public final class M17Screen extends ModeScreen {

    private final M17Station station;

    private final TextView now, who, meta, stats;
    private final LinearLayout list;
    private final TextView note;
    /**
     * Heard-list size at the last rebuild. Starting at -1 forces the first refresh to build the
     * list, and clearing resets it to -1 for the same reason.
     */
    private int shown = -1;
    /** Received and sent texts. */
    private LinearLayout texts;
    /**
     * Null when M17 cannot transmit, because buildSigning() returns before creating it.
     */
    private Neo.NeonSwitch signSw;
    /** Last drawn count of signature verdicts — a change redraws the heard list. */
    private int verdictsShown;
    /**
     * Null under the same condition as signSw.
     */
    private TextView keyLine;

    public M17Screen(Context c, RadioService svc, Runnable onClose) {
        super(c, svc, "M17", "voice", 0xFFB08CFF, onClose);
        this.station = svc.m17();

        ScrollView scroll = new ScrollView(c);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(14), dp(8), dp(14), dp(10));
        scroll.addView(col);

        now = Neo.text(c, "", 0xFFC9B3FF, 20f, Neo.display(c));
        now.setGravity(Gravity.CENTER);
        now.setPadding(0, dp(10), 0, dp(4));
        col.addView(now);

        who = Neo.text(c, "", 0xFFE2EDF7, 26f, Neo.mono(c));
        who.setGravity(Gravity.CENTER);
        col.addView(who);

        meta = Neo.text(c, "", 0xFFFFCB6B, 15f, Neo.uiMedium(c));
        meta.setGravity(Gravity.CENTER);
        meta.setPadding(0, dp(4), 0, 0);
        col.addView(meta);

        stats = Neo.text(c, "", 0xFF8DA2B8, 13f, Neo.mono(c));
        stats.setGravity(Gravity.CENTER);
        stats.setPadding(0, dp(6), 0, dp(10));
        col.addView(stats);

        // Send a text — only when M17 can transmit.
        if (svc.m17CanSend()) {
            col.addView(Neo.sheetSection(c, Txt.s(R.string.modes_m17_text)));
            EditText n = new EditText(c);
            n.setHint(Txt.s(R.string.modes_m17_message_hint));
            n.setTextColor(0xFFE2EDF7); n.setHintTextColor(0xFF8DA2B8);
            n.setTypeface(Neo.ui(c));
            n.setSingleLine(true);
            col.addView(n);
            TextView send = Neo.text(c, Txt.s(R.string.common_send), 0xFFC9B3FF, 16f,
                Neo.uiMedium(c));
            send.setPadding(0, dp(8), 0, dp(8));
            // sendM17Sms returns an error string or null. Only on success is the field emptied and
            // the screen refreshed, so a failed message stays editable.
            send.setOnClickListener(v -> {
                String err = svc.sendM17Sms(null, n.getText().toString());
                if (err != null) Toast.makeText(c, err, Toast.LENGTH_SHORT).show();
                else { n.setText(""); refresh(); }
            });
            col.addView(send);
        }

        // Signing and known keys — the known keys are reachable on every transport.
        buildSigning(c, col, svc.m17CanSend());

        col.addView(Neo.sheetSection(c, Txt.s(R.string.modes_m17_texts)));
        texts = new LinearLayout(c);
        texts.setOrientation(LinearLayout.VERTICAL);
        col.addView(texts);

        col.addView(Neo.sheetSection(c, Txt.s(R.string.modes_m17_heard)));
        list = new LinearLayout(c);
        list.setOrientation(LinearLayout.VERTICAL);
        col.addView(list);

        note = Neo.sheetHint(c, "");
        // Long-press the note to reset the calibration.
        note.setOnLongClickListener(v -> { station.resetCalibration(); refresh(); return true; });
        col.addView(note);
        content.addView(scroll);

        LinearLayout buttons = buttonRow();
        // Push-to-talk only when M17 can transmit.
        if (svc.m17CanSend()) {
            button(buttons, Txt.s(R.string.modes_m17_hold_to_talk), "voice", 0xFFFF5468, null)
                .setOnTouchListener((v, e) -> {
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        svc.m17Voice(true); return true;
                    }
                    if (e.getAction() == MotionEvent.ACTION_UP
                        || e.getAction() == MotionEvent.ACTION_CANCEL) {
                        svc.m17Voice(false); return true;
                    }
                    return false;
                });
        }
        // Turns M17 off in the service before closing, so the mode does not keep running behind
        // the closed screen.
        button(buttons, Txt.s(R.string.modes_m17_stop), "stop", 0xFFFF5468, v -> { svc.setM17(false); close(); });

        // Clearing empties the lists, so it asks first.
        if (ClearConfirm.allowed(svc, "m17")) {
            LinearLayout r2 = buttonRow();
            button(r2, Txt.s(R.string.modes_m17_clear), "restore", 0xFF19D3FF, v -> {
                // With nothing listed, a toast replaces the dialog. Otherwise n is passed twice to
                // the plural: once as the quantity and once as the format argument.
                int n = station.listCount();
                if (n == 0) { toast(Txt.s(R.string.modes_m17_nothing)); return; }
                ClearConfirm.ask(c, svc, "m17",
                    Txt.p(R.plurals.modes_m17_clear_ask, n, n),
                    Txt.s(R.string.modes_m17_clear_msg), Txt.s(R.string.common_clear),
                    true, () -> { station.clearLists(); shown = -1; texts.removeAllViews(); refresh(); });
            });
        }

        // The first paint happens here, so the views are filled before the screen is shown.
        refresh();
    }

    /** Our source key: the signing switch, the key line, sharing the key, making
     *  a new one, and the known keys of other stations. */
    private void buildSigning(Context c, LinearLayout col, boolean txCapable) {
        col.addView(Neo.sheetSection(c, Txt.s(R.string.modes_m17_signing)));

        // Returning here leaves signSw and keyLine null, which refreshKey() checks for.
        if (!txCapable) {
            // Nothing can be signed here, but the known keys stay reachable.
            addKnownKeysButton(c, col);
            return;
        }

        signSw = new Neo.NeonSwitch(c);
        col.addView(Neo.switchRow(c, "shield", 0xFFB08CFF, Txt.s(R.string.modes_m17_sign_title),
            Txt.s(R.string.modes_m17_sign_sub), signSw));
        signSw.setOnChange(on -> {
            // A non-null result means the service refused. The switch is set back to the service's
            // real state, so it never shows a value that did not take.
            String err = svc.setM17Sign(on);
            if (err != null) { Toast.makeText(c, err, Toast.LENGTH_LONG).show(); signSw.setChecked(svc.m17SignOn()); }
            refreshKey();
        });

        keyLine = Neo.text(c, "", 0xFF8DA2B8, 13f, Neo.mono(c));
        keyLine.setPadding(0, dp(6), 0, dp(4));
        col.addView(keyLine);

        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView share = Neo.text(c, Txt.s(R.string.modes_m17_share_key), 0xFFC9B3FF, 15f, Neo.uiMedium(c));
        share.setPadding(0, dp(6), dp(24), dp(6));
        share.setOnClickListener(v -> {
            // A null share line means there is no key yet, and a toast is shown instead of the
            // chooser.
            String line = svc.m17ShareLine();
            if (line == null) { Toast.makeText(c, Txt.s(R.string.modes_m17_no_key_yet), Toast.LENGTH_SHORT).show(); return; }
            Intent i = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, Txt.s(R.string.modes_m17_share_subject, svc.m17Source()))
                .putExtra(Intent.EXTRA_TEXT, line);
            // Any failure to start the chooser is swallowed, so the tap then does nothing visible.
            try { c.startActivity(Intent.createChooser(i, Txt.s(R.string.modes_m17_share_key))); }
            catch (Throwable ignored) { }
        });
        row.addView(share);
        TextView fresh = Neo.text(c, Txt.s(R.string.modes_m17_new_key), 0xFFFFCB6B, 15f, Neo.uiMedium(c));
        fresh.setPadding(0, dp(6), 0, dp(6));
        fresh.setOnClickListener(v -> new AlertDialog.Builder(c)
            .setTitle(Txt.s(R.string.modes_m17_new_key_title))
            .setMessage(Txt.s(R.string.modes_m17_new_key_text))
            .setPositiveButton(Txt.s(R.string.modes_m17_new_key), (d, w) -> {
                // Runs only after the confirmation dialog. refreshKey() follows even on error, so
                // the key line always shows whatever key the service now holds.
                String err = svc.m17NewKey();
                if (err != null) Toast.makeText(c, err, Toast.LENGTH_LONG).show();
                refreshKey();
            })
            .setNegativeButton(Txt.s(R.string.common_cancel), null).show());
        row.addView(fresh);
        col.addView(row);

        // Known keys of other stations, against which signatures are verified.
        addKnownKeysButton(c, col);

        refreshKey();
    }

    private void addKnownKeysButton(Context c, LinearLayout col) {
        TextView keys = Neo.text(c, Txt.s(R.string.modes_m17_known_open), 0xFFC9B3FF, 15f, Neo.uiMedium(c));
        keys.setPadding(0, dp(4), 0, dp(6));
        keys.setOnClickListener(v -> openKnownKeys(c));
        col.addView(keys);
    }

    // ---- signature badge ----

    static String badgeText(M17Sig.Badge b) {
        switch (b) {
            case VERIFIED:       return Txt.s(R.string.modes_m17_badge_verified);
            case UNKNOWN_KEY:    return Txt.s(R.string.modes_m17_badge_unknown);
            case NOT_VERIFIABLE: return Txt.s(R.string.modes_m17_badge_not_verifiable);
            case MISMATCH:       return Txt.s(R.string.modes_m17_badge_mismatch);
            case MISSING:        return Txt.s(R.string.modes_m17_badge_missing);
            default:             return "";
        }
    }

    /** Green = verified, grey = unknown key, red = mismatch, amber = the rest. */
    static int badgeColor(M17Sig.Badge b) {
        switch (b) {
            case VERIFIED: return 0xFF7CF5AE;
            case MISMATCH: return 0xFFFF5468;
            case UNKNOWN_KEY: return 0xFF8DA2B8;
            default: return 0xFFFFCB6B;
        }
    }

    // ---- known keys management ----

    private void openKnownKeys(Context c) {
        // Row i and calls.get(i) come from the same list, so the item index `which` in the click
        // handler maps back to the right call. Each row shows the call and the fingerprint of its
        // stored key.
        Map<String, byte[]> keys = M17KnownKeys.all(c);
        List<String> calls = new ArrayList<>(keys.keySet());
        int n = calls.size();
        String[] rows = new String[n];
        for (int i = 0; i < n; i++)
            rows[i] = calls.get(i) + "   " + M17Sig.fingerprint(keys.get(calls.get(i)));

        AlertDialog.Builder b = new AlertDialog.Builder(c)
            .setTitle(Txt.s(R.string.modes_m17_known_title, n));
        // With no keys the dialog shows a message instead of items. The title carries the count
        // either way.
        if (n == 0) b.setMessage(Txt.s(R.string.modes_m17_known_empty));
        else b.setItems(rows, (d, which) -> {
            // The permission is checked when a row is tapped, not when the dialog opens, so anyone
            // can view the list but only an allowed admin can remove keys.
            if (!svc.adminAllowed("advanced")) {
                Toast.makeText(c, Restricted.refused(), Toast.LENGTH_SHORT).show();
                return;
            }
            String call = calls.get(which);
            new AlertDialog.Builder(c)
                .setTitle(Txt.s(R.string.modes_m17_known_remove_title, call))
                .setPositiveButton(Txt.s(R.string.modes_m17_known_remove), (d2, w) -> {
                    M17KnownKeys.remove(c, call); refresh(); })
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
        });
        // The add button is always offered. addKeys() does its own permission check.
        b.setPositiveButton(Txt.s(R.string.modes_m17_known_add), (d, w) -> addKeys(c));
        b.setNegativeButton(Txt.s(R.string.common_close), null);
        b.show();
    }

    private void addKeys(Context c) {
        if (!svc.adminAllowed("advanced")) {
            Toast.makeText(c, Restricted.refused(), Toast.LENGTH_SHORT).show();
            return;
        }
        EditText box = new EditText(c);
        box.setHint(Txt.s(R.string.modes_m17_known_paste_hint));
        box.setMinLines(3);
        box.setTypeface(Neo.mono(c));
        box.setTextSize(12f);
        new AlertDialog.Builder(c)
            .setTitle(Txt.s(R.string.modes_m17_known_add))
            .setView(box)
            .setPositiveButton(Txt.s(R.string.modes_m17_known_add), (d, w) -> {
                // importText gives back two counts, which fill the two placeholders of the result
                // toast. refresh() then repaints the screen.
                int[] r = M17KnownKeys.importText(c, box.getText().toString());
                Toast.makeText(c, Txt.s(R.string.modes_m17_known_added, r[0], r[1]), Toast.LENGTH_LONG).show();
                refresh();
            })
            .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

    private void refreshKey() {
        // Nothing to update when the signing controls were never built.
        if (keyLine == null || signSw == null) return;
        signSw.setChecked(svc.m17SignOn());
        byte[] pub = svc.m17PublicKey();
        String call = svc.m17Source();
        set(keyLine, pub == null ? Txt.s(R.string.modes_m17_no_key_yet)
            : Txt.s(R.string.modes_m17_key_line, call, M17Sig.fingerprint(pub)));
    }

    // ---- ModeScreen contract ----

    @Override protected boolean sendsAudio() { return false; }
    /**
     * The screen counts as running exactly as long as the station does.
     */
    @Override protected boolean stillRunning() { return station.running(); }

    /**
     * Repaints every part of the screen. The heard list is the only part rebuilt conditionally;
     * the live panel, the texts and the note are redrawn on every call.
     */
    @Override protected void refresh() {
        ChannelStore.Channel ch = svc.current();
        setSubtitle(ch != null
            ? Txt.s(R.string.modes_m17_on_channel, String.valueOf(ch.number), ch.name)
            : Txt.s(R.string.modes_m17_on_this));

        // The transmission now in progress, or null. It drives the live panel and the highlighted
        // row in the heard list.
        M17Station.Heard cur = station.current();
        if (cur != null) {
            set(now, Txt.s(R.string.modes_m17_receiving));
            color(now, 0xFF7CF5AE);
            set(who, (cur.src.isEmpty() ? "…" : cur.src) + "  →  " + (cur.dst.isEmpty() ? "…" : cur.dst));
            set(meta,
                cur.encrypted ? Txt.s(R.string.modes_m17_encrypted)
                    : cur.data ? Txt.s(R.string.modes_m17_data)
                    : cur.meta != null ? "“" + cur.meta + "”" : "");
            set(stats, Txt.s(R.string.modes_m17_stats,
                Txt.decimal((cur.end - cur.start) / 1000.0, 1),
                cur.frames, Math.round(station.quality() * 100)));
        } else {
            set(now, Txt.s(R.string.modes_m17_listening));
            color(now, 0xFFC9B3FF);
            set(who, ""); set(meta, ""); set(stats, "");
        }

        // Texts, newest first, at most 30.
        if (texts != null) {
            texts.removeAllViews();
            List<M17Station.Text> ts = station.texts();
            SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss", Locale.US);
            // Walks from the end of the list, so the last entries are drawn first. The loop's own
            // shown counter stops after 30 rows and does not touch the field.
            for (int i = ts.size() - 1, shown = 0; i >= 0 && shown < 30; i--, shown++) {
                M17Station.Text t = ts.get(i);
                String line = Txt.s(t.sent ? R.string.modes_m17_text_sent : R.string.modes_m17_text_received,
                    tf.format(new Date(t.ts)), t.src, t.dst, t.body);
                texts.addView(Neo.text(getContext(), line,
                    t.sent ? 0xFFC9B3FF : 0xFFE2EDF7, 14f, Neo.ui(getContext())));
            }
        }

        List<M17Station.Heard> h = station.heard();
        // Signature verdicts count too, so a badge that changes redraws the list.
        int proven = 0;
        // Counts the entries with any verdict other than UNSIGNED.
        for (M17Station.Heard x : h) if (x.badge != M17Sig.Badge.UNSIGNED) proven++;
        // Rebuilds when the list size changed, when a transmission is live (so its row's duration
        // and quality keep updating), or when the number of verdicts changed. An idle refresh with
        // the same size and verdicts leaves the list as it is.
        if (h.size() != shown || cur != null || proven != verdictsShown) {
            verdictsShown = proven;
            shown = h.size();
            list.removeAllViews();
            SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss", Locale.US);
            // Same scheme as the texts: newest last in the list, drawn first, at most 30 rows.
            for (int i = h.size() - 1, shown = 0; i >= 0 && shown < 30; i--, shown++) {
                M17Station.Heard x = h.get(i);
                // Time, then source and destination padded to 9 characters, then duration in
                // seconds, then the share of good frames. For example, good 45 of 50 frames gives
                // 90%. With zero frames the percentage is left out, which also avoids dividing by
                // zero.
                String line = String.format(Locale.US, "%s  %-9s → %-9s %s s%s",
                    tf.format(new Date(x.start)),
                    x.src.isEmpty() ? "?" : x.src, x.dst.isEmpty() ? "?" : x.dst,
                    Txt.decimalf("%4.1f", (x.end - x.start) / 1000.0),
                    x.frames > 0 ? String.format(Locale.US, "  %d%%", 100 * x.good / x.frames) : "");
                // Compared by reference, so only the entry that is the current transmission turns
                // green.
                TextView row = Neo.text(c, line, x == cur ? 0xFF7CF5AE : 0xFFE2EDF7, 13f,
                    Neo.mono(c));
                row.setSingleLine(true);
                row.setPadding(0, dp(3), 0, dp(3));
                // Tapping a station call opens it in the contact editor.
                String src = x.src;
                // Empty sources and those starting with @ or # get no click handler; only other
                // calls open the contact editor.
                if (!src.isEmpty() && !src.startsWith("@") && !src.startsWith("#")) {
                    row.setClickable(true);
                    row.setOnClickListener(v -> ContactEditor.open(
                        c, svc, ContactEditor.Identity.call(src), null));
                }
                list.addView(row);

                // The signature verdict, on its own row below the station.
                if (x.badge != M17Sig.Badge.UNSIGNED) {
                    TextView badge = Neo.text(c, "    " + badgeText(x.badge), badgeColor(x.badge),
                        12f, Neo.uiMedium(c));
                    // An unknown key opens the known-key list, where it can be added.
                    if (x.badge == M17Sig.Badge.UNKNOWN_KEY) {
                        badge.setClickable(true);
                        badge.setOnClickListener(v -> openKnownKeys(c));
                    }
                    list.addView(badge);
                }
            }
            // Added after the loop, so an empty heard list shows a hint instead of nothing.
            if (h.isEmpty()) list.addView(Neo.sheetHint(c, Txt.s(R.string.modes_m17_nothing)));
        }

        List<String> notes = new ArrayList<>();
        // The first note says whether this setup sends, relies on the profile's symbol engine, or
        // only receives.
        notes.add(svc.m17CanSend() ? Txt.s(R.string.modes_m17_note_send)
                : svc.profile().symbolEngine() ? Txt.s(R.string.modes_m17_note_firmware)
                : Txt.s(R.string.modes_m17_note_rx_only));
        notes.add(Txt.s(R.string.modes_m17_note_rebuild, station.calibration()));
        // Added only when the service cannot hold raw audio.
        if (!svc.canHoldRawAudio()) notes.add(Txt.s(R.string.modes_m17_note_buzz));
        // Exactly one of the held or strong notes is always added, chosen by station.held().
        notes.add(Txt.s(station.held() ? R.string.modes_m17_note_held : R.string.modes_m17_note_strong));
        set(note, String.join(Txt.s(R.string.modes_sentence_separator), notes));
    }
}
