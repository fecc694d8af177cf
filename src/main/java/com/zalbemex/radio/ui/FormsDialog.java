/*
 * Builds three chained sheets over the service's form store: the list opened by show, a read-only
 * view of one stored row, and an editor for a new or reply form. A sheet that opens another first
 * dismisses itself through a one-element AlertDialog holder. Every action that changes the store
 * (save, send, delete) ends by calling show again, so the list is rebuilt from fresh rows. The
 * editor keeps its EditTexts in a map and copies them into the Form only through its collect step,
 * which runs before each sendForm call.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.ChannelStore;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.solravio.FormStore;
import com.solravio.Forms;
import com.zalbemex.radio.i18n.Txt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Sheets for ICS-213 and radiogram forms: the stored list, a read-only view with read-on-air and share,
 * and an editor that saves the form or sends it over APRS, DMR (on the DMR profile) or Winlink.
 */
public final class FormsDialog {
    private FormsDialog() {
    }

    /**
     * Lists up to the stored rows the store returns, each tapping through to view, with new-form
     * buttons that open edit on a blank of the chosen kind.
     */
    public static void show(final Context ctx, final RadioService svc) {
        final float d = Theme.dp(ctx);
        LinearLayout body = Neo.sheetBody(ctx, Txt.s(R.string.modes_forms_title), "radio");
        body.addView(Neo.sheetHint(ctx, Txt.s(svc.profile().dmr()
                ? R.string.modes_forms_hint_dmr
                : R.string.modes_forms_hint)));

        // One-element holder so the click lambdas, which can only capture effectively final
        // variables, can reach the sheet that showSheet creates at the very end. Until then it is
        // null, hence the null check before each dismiss.
        final AlertDialog[] shell = new AlertDialog[1];
        // New form of a chosen kind.
        LinearLayout topRow = new LinearLayout(ctx);
        body.addView(topRow);
        btn(ctx, topRow, Txt.s(R.string.modes_forms_new_ics), "plus", 0xFF2BEA7A, v -> {
            if (shell[0] != null) shell[0].dismiss();
            edit(ctx, svc, blank("ICS213"));
        });
        btn(ctx, topRow, Txt.s(R.string.modes_forms_new_radiogram), "plus", 0xFFFFB020, v -> {
            if (shell[0] != null) shell[0].dismiss();
            edit(ctx, svc, blank("RADIOGRAM"));
        });

        List<FormStore.Row> rows = svc.forms().list(100);
        body.addView(Neo.sheetSection(ctx, rows.isEmpty()
                ? Txt.s(R.string.modes_forms_none)
                : Txt.s(R.string.modes_forms_list)));
        SimpleDateFormat f = Txt.dates("EEE d MMM, HH:mm", "EEEdMMMHHmm", false);
        for (final FormStore.Row r : rows) {
            // The row title prefers the subject SU, then the number NR, then the kind's title. A
            // radiogram with NR "12" and no SU shows the modes_forms_number text for "12". Because
            // containsKey is used, a present but empty SU still wins and gives an empty reference.
            String ref = r.form.f.containsKey("SU") ? r.form.f.get("SU")
                    : r.form.f.containsKey("NR")
                            ? Txt.s(R.string.modes_forms_number, r.form.f.get("NR"))
                            : Forms.title(r.form.kind);
            // An empty peer is shown as a dash rather than a blank.
            String who = r.peer.isEmpty() ? "—" : r.peer;
            String when = f.format(new Date(r.ts));
            // A non-empty status is shown on the row.
            String at = r.status.isEmpty()
                    ? Txt.s(r.outgoing ? R.string.modes_forms_row_to
                            : R.string.modes_forms_row_from, who, r.via, when)
                    : Txt.s(r.outgoing ? R.string.modes_forms_row_to_status
                            : R.string.modes_forms_row_from_status, who, r.via, when, r.status);
            // Outgoing rows get the send icon and cyan accent, incoming rows the messages icon and
            // green. Any kind other than RADIOGRAM uses the ICS row wording.
            LinearLayout row = Neo.tile(ctx, r.outgoing ? "send" : "messages",
                    r.outgoing ? 0xFF19D3FF : 0xFF2BEA7A,
                    Txt.s("RADIOGRAM".equals(r.form.kind)
                            ? R.string.modes_forms_row_radiogram
                            : R.string.modes_forms_row_ics, ref), at);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
            rlp.bottomMargin = (int) (6 * d);
            body.addView(row, rlp);
            // The list closes before the view opens, so only one sheet is on screen; the view's
            // own reply and delete actions lead back to a list.
            row.setOnClickListener(v -> {
                if (shell[0] != null) shell[0].dismiss();
                view(ctx, svc, r);
            });
        }
        // Delete every stored form, gated by ClearConfirm and confirmed with the count.
        final int formCount = svc.forms().count();
        if (formCount > 0 && ClearConfirm.allowed(svc, "forms")) {
            TextView wipe = Neo.button(ctx,
                    Txt.s(R.string.modes_forms_delete_all), "stop", 0xFFFF5468);
            wipe.setTextSize(14);
            LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(-1, -2);
            wlp.topMargin = (int) (10 * d);
            body.addView(wipe, wlp);
            wipe.setOnClickListener(v -> ClearConfirm.ask(ctx, svc, "forms",
                    Txt.p(R.plurals.modes_forms_delete_all_ask,
                            formCount, formCount),
                    "", Txt.s(R.string.common_delete),
                    true, () -> {
                        int n = svc.forms().deleteAll();
                        Toast.makeText(ctx, Txt.p(
                                R.plurals.common_deleted_n, n, n),
                                Toast.LENGTH_SHORT).show();
                        if (shell[0] != null) shell[0].dismiss();
                        show(ctx, svc);           // reopen with the emptied list
                    }));
        }

        // Assigned last; from here on the holder lets every button above dismiss this sheet.
        shell[0] = Neo.showSheet(ctx, body);
    }

    /**
     * Stamps today's date as yyyy-MM-dd in DT and the current time as HHmm, under TF for
     * radiograms and TM for any other kind; radiograms also get PR "R". At 09:05 an ICS213 gets TM
     * "0905". Locale.US keeps the stamps independent of the device locale.
     */
    static Forms.Form blank(String kind) {
        Forms.Form f = new Forms.Form();
        f.kind = kind;
        f.f.put("DT", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
        f.f.put("RADIOGRAM".equals(kind) ? "TF" : "TM",
                new SimpleDateFormat("HHmm", Locale.US).format(new Date()));
        if ("RADIOGRAM".equals(kind)) f.f.put("PR", "R");
        return f;
    }

    /**
     * Header names direction, peer, route and full date, then each filled field follows, then
     * read, share, reply and delete actions.
     */
    private static void view(final Context ctx, final RadioService svc, final FormStore.Row r) {
        Theme.dp(ctx);
        LinearLayout body = Neo.sheetBody(ctx, Forms.title(r.form.kind));
        body.addView(Neo.sheetHint(ctx, Txt.s(
                r.outgoing ? R.string.modes_forms_view_sent : R.string.modes_forms_view_received,
                r.peer.isEmpty() ? "—" : r.peer, r.via,
                Txt.dates("EEE d MMM yyyy, HH:mm", "EEEdMMMyyyyHHmm", false).format(new Date(r.ts)))));
        // The filled-in fields as labelled sections.
        String[][] defs = Forms.fields(r.form.kind);
        for (int i = 0; i < defs.length; i++) {
            String v = r.form.f.get(defs[i][0]);
            // Missing and whitespace-only fields are skipped, so only filled fields get a heading.
            if (v == null || v.trim().isEmpty()) continue;
            // The regex drops a space-and-parenthesised part, greedily from the first " (" to the
            // last ")": a label "Subject (short)" shows as "Subject".
            body.addView(Neo.sheetSection(ctx, Forms.label(r.form.kind, i)
                    .replaceAll(" \\(.*\\)", "")));
            TextView vv = Neo.text(ctx, v, 0xFFE2EDF7, 16, Neo.uiMedium(ctx));
            vv.setTextIsSelectable(true);
            body.addView(vv);
        }

        // The shell exists before the buttons that dismiss it; taps on a shown dialog
        // run only after the [0] assignment below.
        final AlertDialog[] shell = new AlertDialog[1];

        LinearLayout bot = new LinearLayout(ctx);
        body.addView(bot);
        // Opens on top of this sheet without dismissing it, so closing it returns to the view.
        btn(ctx, bot, Txt.s(R.string.modes_forms_read_on_air), "voice", 0xFF2BEA7A,
                v -> readOnAir(ctx, r.form));
        // Shares the same Forms.text used for reading on air, as text/plain through the system
        // chooser.
        btn(ctx, bot, Txt.s(R.string.common_share), "send", 0xFF19D3FF,
                v -> ctx.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                        .setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, Forms.text(r.form)),
                        Txt.s(R.string.modes_forms_share_title))));

        // Reply opens a new pre-filled form addressed back to the sender; delete is gated by ClearConfirm.
        LinearLayout bot2 = new LinearLayout(ctx);
        body.addView(bot2);
        btn(ctx, bot2, Txt.s(R.string.modes_forms_reply), "messages", 0xFFFFB020, v -> {
            if (shell[0] != null) shell[0].dismiss();
            // The reply starts from blank, so it carries a fresh date and time (and PR "R" for
            // radiograms) rather than the original's.
            Forms.Form reply = blank(r.form.kind);
            if ("ICS213".equals(r.form.kind)) {
                // ICS213 swaps TO and FR. nz turns a missing field into "", so an original without
                // SU gives the subject "Re: ".
                reply.f.put("TO", nz(r.form.f.get("FR")));
                reply.f.put("FR", nz(r.form.f.get("TO")));
                reply.f.put("SU", "Re: " + nz(r.form.f.get("SU")));
            } else {
                // Radiograms take the original's SG value as the new addressee.
                reply.f.put("TO", nz(r.form.f.get("SG")));
            }
            edit(ctx, svc, reply);
        });
        if (ClearConfirm.allowed(svc, "forms")) {
            btn(ctx, bot2, Txt.s(R.string.common_delete), "stop", 0xFFFF5468,
                    v -> ClearConfirm.ask(ctx, svc, "forms",
                            Txt.s(R.string.modes_forms_delete_confirm), "",
                            Txt.s(R.string.common_delete),
                            true, () -> {
                                // Deletes by row id, then closes the view and rebuilds the list
                                // without it.
                                svc.forms().delete(r.id);
                                if (shell[0] != null) shell[0].dismiss();
                                show(ctx, svc);
                            }));
        }
        shell[0] = Neo.showSheet(ctx, body);
    }

    /** Shows the form's plain text in large type for reading on air. */
    private static void readOnAir(Context ctx, Forms.Form f) {
        float d = Theme.dp(ctx);
        LinearLayout body = Neo.sheetBody(ctx, Txt.s(R.string.modes_forms_read_on_air), "radio");
        TextView big = Neo.text(ctx, Forms.text(f), 0xFFE2EDF7, 24, Neo.uiMedium(ctx));
        // 24sp type with a 1.25 line-spacing multiplier spreads the text out for reading aloud.
        big.setLineSpacing(0, 1.25f);
        int pad = (int) (4 * d), pv = (int) (6 * d);
        big.setPadding(pad, pv, pad, pv);
        body.addView(big);
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.modes_forms_read_hint)));
        Neo.showSheet(ctx, body);
    }

    /** Editor: one field per form row, a multi-line message block, and save/send buttons. */
    private static void edit(final Context ctx, final RadioService svc, final Forms.Form f) {
        final float d = Theme.dp(ctx);
        LinearLayout body = Neo.sheetBody(ctx, Forms.title(f.kind));
        TxAudibleNote.addTo(ctx, body, -1, svc, true);
        // Keyed by field id in definition order, so collect writes each EditText back under its
        // own key. A repeated key would keep only the last EditText.
        final LinkedHashMap<String, EditText> fields = new LinkedHashMap<>();
        String[][] defs = Forms.fields(f.kind);
        for (int i = 0; i < defs.length; i++) {
            body.addView(Neo.sheetSection(ctx, Forms.label(f.kind, i)));
            EditText et = new EditText(ctx);
            // Pre-filled from the form, so blank stamps and reply fields appear already typed;
            // missing keys show empty.
            et.setText(nz(f.f.get(defs[i][0])));
            et.setTextColor(0xFFE2EDF7);
            et.setTextSize(16);
            et.setBackground(Neo.rowCard(ctx));
            int p = (int) (12 * d);
            et.setPadding(p, (int) (10 * d), p, (int) (10 * d));
            if (defs[i][0].equals("MS")) {          // multi-line message body
                et.setMinLines(4);
                et.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                        | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
                        | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            } else et.setSingleLine(true);
            body.addView(et);
            fields.put(defs[i][0], et);
        }
        if ("RADIOGRAM".equals(f.kind)) body.addView(
                Neo.sheetHint(ctx, Txt.s(R.string.modes_forms_check_hint)));

        LinearLayout bot = new LinearLayout(ctx);
        // Collect EditText state into the form and recompute the radiogram check, right before any use.
        final Runnable collect = () -> {
            for (Map.Entry<String, EditText> e : fields.entrySet()) {
                // Trimmed values go into the caller's Form in place, so the Form keeps the edits
                // even if a send later fails or is cancelled.
                f.f.put(e.getKey(), e.getValue().getText().toString().trim());
            }
            if ("RADIOGRAM".equals(f.kind)) {
                // Runs after the loop, so the computed CK always replaces any CK typed by hand.
                f.f.put("CK", String.valueOf(Forms.words(f.f.get("MS"))));
            }
        };

        TextView sAprs = Neo.button(ctx, Txt.s(R.string.modes_forms_send_aprs), "packet", 0xFF2BEA7A);
        TextView sDmr = Neo.button(ctx, Txt.s(R.string.modes_forms_send_dmr), "messages", 0xFF19D3FF);
        TextView sSave = Neo.button(ctx, Txt.s(R.string.common_save), "check", 0xFF8DA2B8);
        // The DMR send button is offered only on the DMR profile.
        TextView[] sends = svc.profile().dmr() ? new TextView[]{sAprs, sDmr} : new TextView[]{sAprs};
        for (TextView t : sends) {
            t.setTextSize(14);
            Neo.fit(t);
            // Width 0 with weight 1 splits the row evenly: two halves on the DMR profile, full
            // width otherwise.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int) (48 * d), 1);
            lp.setMargins((int) (3 * d), (int) (12 * d), (int) (3 * d), 0);
            bot.addView(t, lp);
        }
        body.addView(bot);
        TextView sWl = Neo.button(ctx, Txt.s(R.string.modes_forms_send_winlink), "mail", 0xFFB08CFF);
        LinearLayout.LayoutParams wl = new LinearLayout.LayoutParams(-1, (int) (48 * d));
        wl.topMargin = (int) (8 * d);
        body.addView(sWl, wl);
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams(-1, (int) (48 * d));
        sl.topMargin = (int) (8 * d);
        body.addView(sSave, sl);

        final AlertDialog dlg = Neo.showSheet(ctx, body);

        // Winlink: ask for the recipient address, then hand the form to the service.
        sWl.setOnClickListener(v -> {
            // Collected at tap time so the Form holds the current text before the address prompt
            // opens.
            collect.run();
            EditText to = new EditText(ctx);
            to.setHint(Txt.s(R.string.modes_forms_winlink_to_hint));
            to.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            new AlertDialog.Builder(ctx)
                    .setTitle(Txt.s(R.string.modes_forms_send_winlink))
                    .setMessage(Txt.s(R.string.modes_forms_winlink_message))
                    .setView(to)
                    .setPositiveButton(Txt.s(R.string.modes_forms_winlink_put), (d2, w) -> {
                        // The address is passed as typed, untrimmed. A null result counts as
                        // success: the editor closes and the list reopens. Any other string is
                        // shown as the toast, and the editor stays open for another try.
                        String out = svc.sendForm(f, "winlink", to.getText().toString(), null);
                        toast(ctx, out == null ? Txt.s(R.string.modes_forms_winlink_done) : out);
                        if (out == null) { dlg.dismiss(); show(ctx, svc); }
                    })
                    .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
        });

        sSave.setOnClickListener(v -> {
            collect.run();
            // Save uses the same sendForm path with mode "save" and no recipient or contact.
            String out = svc.sendForm(f, "save", null, null);
            toast(ctx, out == null ? Txt.s(R.string.modes_forms_saved) : out);
            if (out == null) { dlg.dismiss(); show(ctx, svc); }
        });

        sAprs.setOnClickListener(v -> {
            collect.run();
            EditText to = new EditText(ctx);
            to.setHint(Txt.s(R.string.modes_forms_aprs_to_hint));
            to.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            // Chunk count is taken once, after collect, and used both in the prompt and in the
            // success toast.
            int chunks = Forms.split(f, 67).size();
            new AlertDialog.Builder(ctx)
                    .setTitle(Txt.s(R.string.modes_forms_send_aprs))
                    .setMessage(Txt.p(R.plurals.modes_forms_aprs_message,
                            chunks, chunks))
                    .setView(to)
                    .setPositiveButton(Txt.s(R.string.common_send), (d2, w) -> {
                        String out = svc.sendForm(f, "aprs", to.getText().toString(), null);
                        toast(ctx, out == null ? Txt.p(R.plurals.modes_forms_aprs_sending, chunks, chunks) : out);
                        if (out == null) { dlg.dismiss(); show(ctx, svc); }
                    })
                    .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
        });

        sDmr.setOnClickListener(v -> {
            collect.run();
            final List<ChannelStore.Contact> cs = svc.store().contacts();
            // With no contacts there is nothing to pick, so only a toast is shown and no send
            // happens.
            if (cs.isEmpty()) { toast(ctx, Txt.s(R.string.modes_forms_no_contacts)); return; }
            String[] names = new String[cs.size()];
            for (int i = 0; i < names.length; i++) {
                // Type 1 gets the talkgroup wording, any other type the ID wording. An empty name
                // falls back to the number, so an unnamed contact 91 shows 91 in both places.
                names[i] = Txt.s(cs.get(i).type == 1 ? R.string.modes_forms_contact_tg
                        : R.string.modes_forms_contact_id,
                        cs.get(i).name.isEmpty() ? String.valueOf(cs.get(i).number) : cs.get(i).name,
                        String.valueOf(cs.get(i).number));
            }
            int chunks = Forms.split(f, 120).size();
            new AlertDialog.Builder(ctx)
                    .setTitle(Txt.p(R.plurals.modes_forms_dmr_title, chunks, chunks))
                    .setItems(names, (d2, n) -> {
                        // Index n maps straight to cs because names was built in the same order.
                        String out = svc.sendForm(f, "dmr", null, cs.get(n));
                        toast(ctx, out == null ? Txt.s(R.string.modes_forms_sending) : out);
                        if (out == null) { dlg.dismiss(); show(ctx, svc); }
                    }).show();
        });
    }

    private static void toast(Context ctx, String s) {
        Toast.makeText(ctx, s, Toast.LENGTH_LONG).show();
    }

    /**
     * Adds an equal-share button to a row: width 0, weight 1 and 48dp high, so two buttons in one
     * row each take half.
     */
    private static void btn(Context ctx, LinearLayout row, String label, String icon, int accent,
            View.OnClickListener click) {
        float d = Theme.dp(ctx);
        TextView b = Neo.button(ctx, label, icon, accent);
        b.setTextSize(14);
        Neo.fit(b);
        b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, (int) (48 * d), 1);
        lp.setMargins((int) (3 * d), (int) (8 * d), (int) (3 * d), 0);
        row.addView(b, lp);
    }

    /**
     * Maps null to empty so missing form fields can be shown, edited or concatenated.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
