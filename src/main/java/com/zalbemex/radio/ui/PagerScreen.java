/*
 * Builds a form for composing a pager message and handing it to the radio service, plus a strip of
 * saved pager contacts. The constructor lays out the views, then calls refreshSaved and
 * refreshChoices once so that pill styling, hints and visibility match the starting func, baud and
 * sign. Tapping a pill or the sign toggle changes one of those fields and calls refreshChoices
 * again, and tapping a saved contact copies its spec into the form through use. Save checks the
 * capcodes and frequency, asks about shared capcodes, then writes through the store. Send resolves
 * the to-line and frequency and passes everything to sendPage. The field selected ties these paths
 * together: it marks the highlighted contact, goes out with each page and decides whether a save
 * edits or inserts.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalbemex.ChannelStore;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.Station;
import com.solravio.PagerSpec;
import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pager screen: composes a page (frequency, message type, speed, capcodes and text) and hands it to the
 * radio service. Pager contacts can be saved and loaded from a strip at the top.
 */
public final class PagerScreen extends ModeScreen {
    // Message function codes in pill order: alphanumeric (3), numeric (0), tone only (1).
    private static final int[] TYPES = { 3, 0, 1 };
    /**
     * SPEEDS must keep the same length as TYPES, because refreshChoices styles both pill arrays in
     * one loop bounded by TYPES.length.
     */
    private static final int[] SPEEDS = { 512, 1200, 2400 };

    private final LinearLayout savedRow;
    private final EditText freq, msg, to;
    private final TextView[] typePills = new TextView[TYPES.length];
    private final TextView[] speedPills = new TextView[SPEEDS.length];
    private final TextView typeHint, count, signBtn, signHint, status;
    /**
     * baud and func start at 1200 and 3, which are entries of SPEEDS and TYPES, so one pill in
     * each row is highlighted from the start.
     */
    private int baud = 1200, func = 3;
    /** Sign toggle; only applied to alphanumeric pages. */
    private boolean sign = false;
    /** Id of the contact last loaded/saved, highlighted in the strip. -1 until one is. */
    private long selected = -1;

    public PagerScreen(Context c, RadioService s, Runnable onClose) {
        super(c, s, Txt.s(R.string.modes_pager_title), "messages", 0xFFB08CFF, onClose);

        ScrollView sv = new ScrollView(c);
        sv.setVerticalScrollBarEnabled(false);
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(14), dp(8), dp(14), dp(16));
        sv.addView(col);

        // Saved pagers: one tap loads the capcodes, frequency, type, speed and sign setting.
        col.addView(Neo.sheetSection(c, Txt.s(R.string.modes_pager_saved_title)));
        HorizontalScrollView hs = new HorizontalScrollView(c);
        hs.setHorizontalScrollBarEnabled(false);
        savedRow = new LinearLayout(c);
        savedRow.setOrientation(LinearLayout.HORIZONTAL);
        hs.addView(savedRow);
        col.addView(hs);
        TextView save = Neo.button(c, Txt.s(R.string.modes_pager_save), "plus", 0xFF2BEA7A);
        save.setTextSize(14);
        save.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { saveDialog(); } });
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, dp(42));
        sp.setMargins(0, dp(4), 0, dp(4));
        col.addView(save, sp);

        // Default to the last-used frequency, else the current channel's RX frequency, else 467.625 MHz.
        SharedPreferences prefs = c.getSharedPreferences("radio", Context.MODE_PRIVATE);
        // A stored 0, the getLong default, means no page has been accepted yet, so the fallbacks
        // apply.
        long cached = prefs.getLong("pagerHz", 0);
        ChannelStore.Channel active = s.current();
        double defMhz = cached > 0 ? cached / 1e6
                : (active != null && active.rxFreq > 0) ? active.rxFreq / 1e6 : 467.625;
        // Locale.US keeps a dot as the decimal separator whatever the device locale. For example,
        // a cached 467625000 Hz shows as "467.62500".
        freq = field(col, Txt.s(R.string.modes_pager_freq), String.format(Locale.US, "%.5f", defMhz));
        col.addView(Neo.sheetHint(c, Txt.s(R.string.modes_pager_freq_hint)));

        col.addView(Neo.sheetSection(c, Txt.s(R.string.modes_pager_type)));
        LinearLayout trow = new LinearLayout(c);
        trow.setOrientation(LinearLayout.HORIZONTAL);
        int[] tLabels = { R.string.modes_pager_type_alpha, R.string.modes_pager_type_numeric,
                R.string.modes_pager_type_tone };
        for (int i = 0; i < TYPES.length; i++) {
            final int t = TYPES[i];
            // Each listener captures its own copy t of the type code, so tapping the second pill
            // sets func to 0. refreshChoices then restyles every pill and updates the hints.
            typePills[i] = pill(trow, Txt.s(tLabels[i]), new View.OnClickListener() {
                public void onClick(View v) { func = t; refreshChoices(); }
            });
        }
        col.addView(trow);
        typeHint = Neo.sheetHint(c, "");
        col.addView(typeHint);
        col.addView(Neo.sheetHint(c, Txt.s(R.string.modes_pager_aaaa_hint)));

        col.addView(Neo.sheetSection(c, Txt.s(R.string.modes_pager_speed_title)));
        LinearLayout srow = new LinearLayout(c);
        srow.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < SPEEDS.length; i++) {
            final int v0 = SPEEDS[i];
            speedPills[i] = pill(srow, String.valueOf(v0), new View.OnClickListener() {
                public void onClick(View v) { baud = v0; refreshChoices(); }
            });
        }
        col.addView(srow);
        col.addView(Neo.sheetHint(c, Txt.s(R.string.modes_pager_speed_hint)));

        // The capcode list: decimal RICs or saved contact names, separated by commas, semicolons or spaces.
        to = field(col, Txt.s(R.string.modes_pager_to), "");
        col.addView(Neo.sheetHint(c, Txt.s(R.string.modes_pager_capcode_hint)));
        // This station's own RICs, if any are set.
        String ricText = Station.ricText(c);
        col.addView(Neo.sheetHint(c, ricText.isEmpty()
                ? Txt.s(R.string.modes_pager_rics_none)
                : Txt.s(R.string.modes_pager_rics, ricText)));

        msg = field(col, Txt.s(R.string.modes_pager_message), "");
        msg.setSingleLine(false);
        msg.setMinLines(3);
        count = Neo.text(c, "", 0xFF8DA2B8, 13, Neo.uiMedium(c));
        col.addView(count);
        msg.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence a, int b, int n, int d) { }
            public void onTextChanged(CharSequence a, int b, int n, int d) {
                count.setText(Txt.p(R.plurals.modes_pager_chars, a.length(), a.length()));
            }
            public void afterTextChanged(android.text.Editable e) { }
        });
        // The watcher fires only on changes, so the counter is seeded here for the empty starting
        // text.
        count.setText(Txt.p(R.plurals.modes_pager_chars, 0, 0));

        signBtn = Neo.text(c, "", 0xFFFFCB6B, 15, Neo.ui(c));
        signBtn.setPadding(0, dp(8), 0, dp(4));
        signBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { sign = !sign; refreshChoices(); }
        });
        col.addView(signBtn);
        signHint = Neo.sheetHint(c, Txt.s(R.string.modes_pager_sign_hint));
        col.addView(signHint);
        // This hint is decided once, when the screen is built. A later change in the service
        // setting does not add or remove it while the screen is open.
        if (s.pagerTxHalfDeviation()) col.addView(Neo.sheetHint(c, Txt.s(R.string.modes_pager_atom_tx_hint)));

        status = Neo.text(c, "", 0xFF8DA2B8, 14, Neo.uiMedium(c));
        status.setPadding(0, dp(8), 0, 0);
        col.addView(status);

        content.addView(sv);
        LinearLayout row = buttonRow();
        button(row, Txt.s(R.string.common_send), "send", 0xFF2BEA7A, new View.OnClickListener() { public void onClick(View v) { send(); } });
        button(row, Txt.s(R.string.common_close), "left", 0xFF19D3FF, new View.OnClickListener() { public void onClick(View v) { close(); } });
        // These two calls come last because refreshChoices touches msg, count, signBtn and
        // signHint, which must all exist by this point.
        refreshSaved();
        refreshChoices();
    }

    private TextView pill(LinearLayout row, String text, View.OnClickListener tap) {
        TextView t = Neo.text(c, text, 0xFFE2EDF7, 14, Neo.ui(c));
        t.setGravity(Gravity.CENTER);
        t.setSingleLine(true);
        t.setPadding(dp(8), dp(8), dp(8), dp(8));
        t.setOnClickListener(tap);
        // Width 0 with weight 1 shares the row equally among its pills, three per row here.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        lp.setMargins(dp(3), dp(4), dp(3), dp(4));
        row.addView(t, lp);
        return t;
    }

    /**
     * Recomputes every choice-dependent view from func, baud and sign, so it can be called after
     * any change without tracking what moved. Tone only (1) hides the message box and counter,
     * numeric (0) switches to the phone keypad, and only alphanumeric (3) shows the sign toggle.
     * The sign flag keeps its value while hidden, and send applies it only when func is 3.
     */
    private void refreshChoices() {
        for (int i = 0; i < TYPES.length; i++) {
            Neo.pillStyle(typePills[i], TYPES[i] == func, 0xFFB08CFF);
            Neo.pillStyle(speedPills[i], SPEEDS[i] == baud, 0xFF19D3FF);
        }
        typeHint.setText(Txt.s(func == 0 ? R.string.modes_pager_numeric_hint
                : func == 1 ? R.string.modes_pager_tone_hint
                : R.string.modes_pager_type_hint));
        // A tone-only page carries no text, so the message box is hidden then.
        boolean tone = func == 1;
        // Signing only applies to alphanumeric pages.
        boolean canSign = func == 3;
        msg.setVisibility(tone ? View.GONE : View.VISIBLE);
        count.setVisibility(tone ? View.GONE : View.VISIBLE);
        // Numeric pages get the phone keypad; other types a multi-line text keyboard.
        msg.setInputType(func == 0
                ? android.text.InputType.TYPE_CLASS_PHONE
                : android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        signBtn.setVisibility(canSign ? View.VISIBLE : View.GONE);
        signHint.setVisibility(canSign ? View.VISIBLE : View.GONE);
        signBtn.setText(Txt.s(sign ? R.string.modes_pager_sign_on : R.string.modes_pager_sign_off));
    }

    /** Repaint the saved-pager strip from the store. */
    private void refreshSaved() {
        // The strip is rebuilt from scratch on every call, so after a save or a load it matches
        // the store and the current selected id.
        savedRow.removeAllViews();
        List<ChannelStore.Contact> pagers = savedPagers(svc.store().contacts());
        if (pagers.isEmpty()) {
            savedRow.addView(Neo.sheetHint(c, Txt.s(R.string.modes_pager_saved_none)));
            return;
        }
        for (final ChannelStore.Contact ct : pagers) {
            TextView t = Neo.text(c, ct.name, 0xFFE2EDF7, 14, Neo.ui(c));
            t.setSingleLine(true);
            t.setPadding(dp(14), dp(8), dp(14), dp(8));
            Neo.pillStyle(t, ct.id == selected, 0xFF2BEA7A);
            t.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { use(ct); } });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.setMargins(0, dp(4), dp(6), dp(4));
            savedRow.addView(t, lp);
        }
    }

    /** Contacts with a pager spec and at least one RIC, sorted by name ignoring case. */
    static List<ChannelStore.Contact> savedPagers(List<ChannelStore.Contact> all) {
        // Builds a new list and leaves the caller's list untouched. A contact is dropped when it
        // has no pager spec or an empty RIC list, and names "bravo" and "Alpha" come out as Alpha,
        // then bravo.
        List<ChannelStore.Contact> out = new java.util.ArrayList<>();
        for (ChannelStore.Contact ct : all) {
            if (ct.pagerSpec() == null) continue;
            if (ct.ricList().length == 0) continue;
            out.add(ct);
        }
        out.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return out;
    }

    /** Load a saved pager into the form. The frequency is only overwritten when the pager has one. */
    private void use(ChannelStore.Contact ct) {
        // A contact without a pager spec is ignored, and selected and the form stay as they were.
        PagerSpec ps = ct.pagerSpec();
        if (ps == null) return;
        selected = ct.id;
        // An hz of zero or less leaves the typed frequency alone, so such a pager is sent on
        // whatever the field already holds.
        if (ps.hz > 0) freq.setText(String.format(Locale.US, "%.5f", ps.hz / 1e6));
        // Semicolons in the stored capcode text are shown as ", " so the to-line reads as a comma
        // list. resolve accepts either separator.
        to.setText(ChannelStore.ricText(ct.ricList()).replace(";", ", "));
        func = ps.func;
        baud = ps.baud;
        sign = ps.sign;
        refreshChoices();
        // refreshSaved runs after selected changes, so the newly loaded contact is the one
        // highlighted.
        refreshSaved();
        status.setText("");
    }

    /** Save the form as a pager contact under a name; requires a plain numeric capcode list. */
    private void saveDialog() {
        // The regex rejects contact names and any other non-numeric text, because only raw
        // capcodes are saved. "1234, 5678" passes and "1234 BASE" fails. An empty or unparsable
        // list also stops here, with rics of length 0.
        final int[] rics = ChannelStore.parseRics(to.getText().toString());
        if (rics.length == 0 || !to.getText().toString().trim().matches("[0-9,;\\s]+")) {
            status.setText(Txt.s(R.string.modes_pager_save_need_capcode));
            return;
        }
        final long hz;
        // Megahertz text becomes whole hertz by rounding, so "467.625" gives 467625000. A parse
        // error ends the save with an error status, and no dialog opens.
        try { hz = Math.round(Txt.parseDecimal(freq.getText().toString()) * 1e6); }
        catch (NumberFormatException e) {
            status.setText(Txt.s(R.string.modes_pager_err_freq));
            return;
        }
        // Saving while a contact is selected edits that contact instead of adding a new one.
        ChannelStore.Contact existing = null;
        // If selected matches no stored contact, for example while it is still -1, editing stays
        // null and the save inserts a new contact.
        for (ChannelStore.Contact ct : svc.store().contacts()) if (ct.id == selected) existing = ct;
        final ChannelStore.Contact editing = existing;
        final EditText name = new EditText(c);
        name.setSingleLine(true);
        name.setHint(Txt.s(R.string.modes_pager_save_name));
        if (editing != null) name.setText(editing.name);
        new AlertDialog.Builder(c)
                .setTitle(Txt.s(R.string.modes_pager_save_title))
                .setView(name)
                .setPositiveButton(Txt.s(R.string.common_save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        // Ask first if another saved pager already uses one of these capcodes.
                        ChannelStore.Contact dup = RadioService.pagerSharingCapcode(
                                svc.store().contacts(), rics, editing != null ? editing.id : -1);
                        if (dup != null) {
                            // The write is wrapped in a Runnable so it happens only if the user
                            // confirms the second dialog. Cancelling either dialog saves nothing.
                            confirmSharedCapcode(c, dup, RadioService.sharedCapcode(dup.ricList(), rics),
                                    new Runnable() { public void run() { writeSaved(name, rics, hz, editing); } });
                            return;
                        }
                        writeSaved(name, rics, hz, editing);
                    }
                })
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

    /** Tells which saved pager already has the capcode and runs the save only if the user confirms. */
    public static void confirmSharedCapcode(android.content.Context c, ChannelStore.Contact dup,
                                            int capcode, final Runnable save) {
        // Static and public and given its own Context, so it needs no PagerScreen instance. The
        // body names the other pager and the capcode it shares.
        new AlertDialog.Builder(c)
                .setTitle(Txt.s(R.string.modes_pager_dup_title))
                .setMessage(Txt.s(R.string.modes_pager_dup_body, dup.name, String.valueOf(capcode)))
                .setPositiveButton(Txt.s(R.string.modes_pager_dup_save), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) { save.run(); }
                })
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

    /**
     * func, baud and sign are read from the form when Save is confirmed, while rics and hz are the
     * values already checked in saveDialog.
     */
    private void writeSaved(EditText name, int[] rics, long hz, ChannelStore.Contact editing) {
        String nm = name.getText().toString().trim();
        // A blank name falls back to the capcode text, so every saved pager gets a non-empty
        // label.
        if (nm.isEmpty()) nm = ChannelStore.ricText(rics);
        PagerSpec ps = new PagerSpec();
        ps.func = func;
        ps.baud = baud;
        ps.hz = hz;
        ps.sign = sign;
        // When editing, the existing object is changed in place and passed to updateContact.
        // Otherwise a fresh Contact goes to insertContact.
        ChannelStore.Contact ct = editing != null ? editing : new ChannelStore.Contact();
        ct.name = nm;
        ct.rics = ChannelStore.ricText(rics);
        ct.pager = ps.text();
        ChannelStore store = svc.store();
        if (editing != null) store.updateContact(ct); else store.insertContact(ct);
        // selected is read from ct after the store call, and the strip is repainted so the saved
        // contact is highlighted and a later Save edits it.
        selected = ct.id;
        refreshSaved();
        status.setText(Txt.s(R.string.modes_pager_saved, nm));
    }

    /**
     * Adds a section heading and, under it, a single-line plain-text EditText that fills the
     * column width, then returns the field. Callers such as the message box change its line
     * settings afterwards.
     */
    private EditText field(LinearLayout col, String label, String value) {
        col.addView(Neo.sheetSection(c, label));
        EditText e = new EditText(c);
        e.setText(value);
        e.setTextColor(0xFFE2EDF7);
        e.setHintTextColor(0xFF6F849A);
        e.setSingleLine(true);
        e.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        e.setBackgroundColor(0xFF0E1C2A);
        e.setPadding(dp(10), dp(8), dp(10), dp(8));
        LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(-1, -2);
        ep.bottomMargin = dp(6);
        col.addView(e, ep);
        return e;
    }

    private void send() {
        double mhz;
        // An unreadable frequency stops the send before the to-line is looked at.
        try { mhz = Txt.parseDecimal(freq.getText().toString()); }
        catch (NumberFormatException e) {
            status.setText(Txt.s(R.string.modes_pager_err_freq));
            return;
        }
        // Uses the same rounding as saveDialog, but into an int, so 467.625 MHz becomes 467625000.
        int hz = (int) Math.round(mhz * 1e6);
        int[] rics;
        // resolve reports every bad token as an IllegalArgumentException carrying a ready-to-show
        // message, which goes straight to the status line.
        try { rics = resolve(to.getText().toString()); }
        catch (IllegalArgumentException e) { status.setText(e.getMessage()); return; }

        // A tone-only page always sends empty text, and the sign flag goes out only for
        // alphanumeric pages, whatever the hidden controls hold. The selected contact id is passed
        // along too.
        String err = svc.sendPage(baud, hz, rics, func,
                func == 1 ? "" : msg.getText().toString(),
                sign && func == 3, selected);
        // Only an accepted page remembers its frequency.
        if (err == null) c.getSharedPreferences("radio", Context.MODE_PRIVATE)
                .edit().putLong("pagerHz", hz).apply();
        // On success the status counts the distinct resolved RICs. "12, Base", where Base carries
        // 34 and 12, yields two: 12 and 34.
        status.setText(err != null ? err
                : Txt.p(R.plurals.modes_pager_sending, rics.length, rics.length));
    }

    /** Turns the to-line into a list of distinct RICs: decimal capcodes or saved contact names/calls. */
    private int[] resolve(String s) {
        // Null or blank input fails at once with the empty-list message.
        if (s == null || s.trim().isEmpty()) throw new IllegalArgumentException(Txt.s(R.string.modes_pager_err_empty));
        List<Integer> out = new ArrayList<>();
        List<ChannelStore.Contact> contacts = svc.store().contacts();
        // Separators may be mixed and repeated. A leading separator still produces an empty first
        // token, which the next line skips.
        for (String tok : s.trim().split("[,;\\s]+")) {
            if (tok.isEmpty()) continue;
            boolean numeric = true;
            // A token counts as numeric only if every character is a digit, so "-5" or "12a" takes
            // the contact path instead.
            for (int i = 0; i < tok.length(); i++) if (!Character.isDigit(tok.charAt(i))) numeric = false;
            if (!numeric) {
                // A contact by name or base call; it must carry at least one RIC.
                String key = tok.toUpperCase(Locale.US);
                ChannelStore.Contact hit = null;
                for (ChannelStore.Contact ct : contacts) {
                    // Names match ignoring case, and the first matching contact in store order
                    // wins. The token is also compared with baseCall as that method returns it.
                    if (key.equals(ct.name.toUpperCase(Locale.US)) || key.equals(ct.baseCall())) { hit = ct; break; }
                }
                if (hit == null) throw new IllegalArgumentException(Txt.s(R.string.modes_pager_err_contact, tok));
                if (hit.ricList().length == 0) {
                    throw new IllegalArgumentException(Txt.s(R.string.modes_pager_err_no_ric, hit.name));
                }
                // All of a contact's RICs are added, skipping any already listed, so the order
                // follows first appearance.
                for (int r : hit.ricList()) if (!out.contains(r)) out.add(r);
                continue;
            }
            int v;
            // Digit strings too large for an int fail here and get the same bad-RIC message as
            // out-of-range values. Values from 0 to 2097151 inclusive are accepted, and 2097152 is
            // rejected.
            try { v = Integer.parseInt(tok); }
            catch (NumberFormatException e) { throw new IllegalArgumentException(Txt.s(R.string.modes_pager_err_ric, tok)); }
            // RICs are 21-bit.
            if (v < 0 || v > 2097151) throw new IllegalArgumentException(Txt.s(R.string.modes_pager_err_ric, tok));
            if (!out.contains(v)) out.add(v);
        }
        // Catches input made only of separators, such as ",;", which leaves no tokens at all.
        if (out.isEmpty()) throw new IllegalArgumentException(Txt.s(R.string.modes_pager_err_empty));
        int[] rics = new int[out.size()];
        for (int i = 0; i < rics.length; i++) rics[i] = out.get(i);
        return rics;
    }

    /**
     * Nothing on this screen follows ongoing service state, so it always reports itself running
     * and refresh has no work.
     */
    @Override protected boolean stillRunning() { return true; }
    @Override protected void refresh() { }
}
