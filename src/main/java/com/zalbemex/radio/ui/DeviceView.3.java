/*
 * Builds the device-related bottom sheets and settings rows: a per-radio notes sheet, a mission
 * sheet that leads to credits, a contribute sheet of outbound links, and a home-screen widget
 * sheet, plus rows for the roger sound and the transmit time limit. Each sheet follows one
 * pattern: Neo.sheetBody creates the container, helper builders (specRow, noteCard, notesText,
 * para, linkButton) append views in display order, and Neo.showSheet shows the result. The two
 * settings rows read and write through the shared svc field and do nothing while it is null. The
 * TX limit choice goes through confirmTxLimit, which decides whether a warning dialog comes before
 * saveTxLimit.
 */
package com.zalbemex.radio.ui;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.About;
import com.zalbemex.Credits;
import com.zalbemex.Projects;
import com.zalbemex.R;
import com.zalbemex.RadioNotes;
import com.zalbemex.RadioService;
import com.zalbemex.RadioWidget;
import com.zalbemex.TxLimit;
import com.zalbemex.radio.i18n.Txt;

public class DeviceView extends LinearLayout implements RadioService.Listener {
    /**
     * Chip showing the current roger style name; rogerRow assigns it, and its click handler
     * updates it.
     */
    private TextView rogerValue;
    /**
     * Radio service that both settings rows read and write; while null, both row taps return early
     * and the chips show fallback values.
     */
    private RadioService svc;
    /**
     * Chip showing the current TX limit; txLimitRow assigns it.
     */
    private TextView txLimitValue;

    /**
     * Shows the notes for the active radio, adding each block only when its data is present, so a
     * sparse entry yields a short sheet rather than empty headings.
     */
    private void radioNotesSheet() {
        Context c = getContext();
        float d = Theme.dp(c);
        RadioNotes.Entry e = RadioNotes.forActive(c);
        LinearLayout content = Neo.sheetBody(c, Txt.s(R.string.device_about_radio), "radio");
        // With no entry for the active radio, the sheet holds only a hint, and the method returns
        // before reading any entry field.
        if (e == null) {
            content.addView(Neo.sheetHint(c, Txt.s(R.string.device_notes_none)));
            Neo.showSheet(c, content);
            return;
        }

        TextView name = Neo.text(c, e.name + (e.variant != null ? " · " + e.variant : ""), -1905161, 18, Neo.ui(c));
        name.setPadding((int) (2 * d), (int) (8 * d), 0, (int) (4 * d));
        content.addView(name);
        // Status "ok" gets one color, "beta" and "prog" share a second, and any other value gets a
        // third; a null status also falls to the third, because "ok".equals(null) is false.
        int sc = "ok".equals(e.status) ? -13899142 : ("beta".equals(e.status) || "prog".equals(e.status)) ? -20448 : -43928;
        LinearLayout chips = new LinearLayout(c);
        chips.addView(Neo.chip(c, e.statusText(), sc));
        content.addView(chips);
        content.addView(notesText(c, e.summary, -1905161, 15));

        if (e.radio != null) {
            content.addView(Neo.sheetSection(c, Txt.s(R.string.device_notes_radio)));
            if (e.radio.module != null) content.addView(specRow(c, Txt.s(R.string.device_notes_module), e.radio.module));
            if (!e.radio.modes.isEmpty()) content.addView(specRow(c, Txt.s(R.string.device_notes_modes),
                    TextUtils.join(", ", e.radio.modes)));
            if (!e.radio.bands.isEmpty()) content.addView(specRow(c, Txt.s(R.string.device_notes_bands),
                    RadioNotes.bandsText(e.radio)));
            // The power row is always added. A null txPowerW shows the unknown text; otherwise the
            // values are joined, so a list of 1 and 5 reads "1 / 5 W".
            content.addView(specRow(c, Txt.s(R.string.device_notes_power),
                    e.radio.txPowerW == null ? Txt.s(R.string.device_notes_power_unknown)
                            : TextUtils.join(" / ", e.radio.txPowerW) + " W"));
            if (e.radio.link != null) content.addView(specRow(c, Txt.s(R.string.device_notes_link), e.radio.link));
        }

        // Firmware rows have no section header of their own, so they appear under the radio
        // section, or directly after the summary when radio is null.
        if (e.firmware != null) {
            if (e.firmware.stock != null) content.addView(specRow(c, Txt.s(R.string.device_notes_fw_stock), e.firmware.stock));
            if (e.firmware.modified != null) content.addView(specRow(c, Txt.s(R.string.device_notes_fw_mod), e.firmware.modified));
            if (e.firmware.note != null) content.addView(notesText(c, e.firmware.note, -7494984, 13));
        }

        if (!e.features.isEmpty()) {
            content.addView(Neo.sheetSection(c, Txt.s(R.string.device_notes_works)));
            for (RadioNotes.Feature f : e.features) {
                // Unrecognized or null feature states fall through to the fourth color and the
                // untested label, which keeps the dot and the text consistent.
                int dot = "yes".equals(f.state) ? -13899142
                        : "partial".equals(f.state) ? -20448
                        : "no".equals(f.state) ? -43928 : -15084545;
                String wTxt = "yes".equals(f.state) ? Txt.s(R.string.device_notes_yes)
                        : "partial".equals(f.state) ? Txt.s(R.string.device_notes_partly)
                        : "no".equals(f.state) ? Txt.s(R.string.device_notes_no)
                        : Txt.s(R.string.device_notes_untested);
                content.addView(specRow(c, f.name, wTxt + (f.note != null ? " · " + f.note : ""), dot));
            }
        }

        if (!e.quirks.isEmpty()) {
            content.addView(Neo.sheetSection(c, Txt.s(R.string.device_notes_quirks)));
            // Quirks pass a null value, so their cards show only a title and a note.
            for (RadioNotes.Quirk q : e.quirks) noteCard(c, content, q.title, q.text, null);
        }

        if (!e.measured.isEmpty()) {
            content.addView(Neo.sheetSection(c, Txt.s(R.string.device_notes_measured)));
            content.addView(Neo.sheetHint(c, Txt.s(R.string.device_notes_measured_hint)));
            // Measurements pass m.value, which noteCard shows as a separate line between the title
            // and the note.
            for (RadioNotes.Measured m : e.measured) noteCard(c, content, m.what, m.note, m.value);
        }

        for (RadioNotes.Section s : e.sections) {
            content.addView(Neo.sheetSection(c, s.head));
            content.addView(notesText(c, s.text, -1905161, 14));
        }

        // The closing hint names the entry id, which ties the sheet back to its notes source.
        content.addView(Neo.sheetHint(c, Txt.s(R.string.device_notes_source, e.id)));
        Neo.showSheet(c, content);
    }

    /** Wrapped, selectable body text with extra line spacing. */
    private static TextView notesText(Context c, String s, int color, float sp) {
        float d = Theme.dp(c);
        TextView t = Neo.text(c, s, color, sp, Neo.uiMedium(c));
        // A 1.12 multiplier on line height loosens longer paragraphs; the notes, mission
        // disclaimer and para use the same value.
        t.setLineSpacing(0, 1.12f);
        t.setTextIsSelectable(true);
        t.setPadding((int) (2 * d), (int) (6 * d), (int) (2 * d), (int) (4 * d));
        return t;
    }

    /** A two-column spec line: fixed label, the value wrapping and selectable on its right. */
    private static LinearLayout specRow(Context c, String k, String v) {
        // Passing the plain text color as dot makes the value untinted, because the four-argument
        // overload only tints a value when dot differs from that color.
        return specRow(c, k, v, -1905161);
    }

    /** [dot] is a status color for the value; the plain text color leaves the value untinted. */
    private static LinearLayout specRow(Context c, String k, String v, int dot) {
        float d = Theme.dp(c);
        LinearLayout row = new LinearLayout(c);
        row.setPadding((int) (2 * d), (int) (3 * d), 0, (int) (3 * d));
        TextView key = Neo.text(c, k, -7494984, 13.5f, Neo.uiSemi(c));
        key.setTextIsSelectable(true);
        // A status color is passed through Neo.light before use; the plain text color is used
        // unchanged.
        TextView val = Neo.text(c, v, dot != -1905161 ? Neo.light(dot) : -1905161, 13.5f, Neo.uiMedium(c));
        val.setTextIsSelectable(true);
        val.setLineSpacing(0, 1.08f);
        // Zero widths with weights 0.38 and 0.62 split the row's width, so on a 300 px row the
        // label gets about 114 px and the value about 186 px, whatever the text lengths.
        row.addView(key, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.38f));
        row.addView(val, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.62f));
        return row;
    }

    /** Title / optional value / wrapping note card — for quirks and measurements. */
    private static void noteCard(Context c, LinearLayout into, String title, String note, String value) {
        // Only the title is required. The value and note lines are added only when non-null, and
        // the 8 dp bottom margin keeps consecutive cards apart.
        float d = Theme.dp(c);
        LinearLayout card = new LinearLayout(c);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(Neo.rowCard(c));
        card.setPadding((int) (12 * d), (int) (9 * d), (int) (12 * d), (int) (9 * d));
        TextView tt = Neo.text(c, title, -1905161, 15, Neo.ui(c));
        tt.setTextIsSelectable(true);
        card.addView(tt);
        if (value != null) {
            TextView vv = Neo.text(c, value, -7345665, 14.5f, Neo.uiSemi(c));
            vv.setTextIsSelectable(true);
            card.addView(vv);
        }
        if (note != null) {
            TextView nn = Neo.text(c, note, -7494984, 13.5f, Neo.uiMedium(c));
            nn.setLineSpacing(0, 1.10f);
            nn.setTextIsSelectable(true);
            nn.setPadding(0, (int) (3 * d), 0, 0);
            card.addView(nn);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, (int) (8 * d));
        into.addView(card, lp);
    }

    // ── mission sheet (mission text, the legal disclaimer, and the way to Credits) ──

    private void missionSheet() {
        // Builds the mission text, signature, legal disclaimer from About.legal and a credits
        // button; tapping the button opens the credits sheet on top of this one.
        Context c = getContext();
        float d = Theme.dp(c);
        LinearLayout content = Neo.sheetBody(c, Txt.s(R.string.device_mission), "radio");
        TextView body = Neo.text(c, Txt.s(R.string.device_mission_text), -1905161, 20, Neo.uiMedium(c));
        body.setLineSpacing(0, 1.18f);
        body.setPadding((int) (4 * d), (int) (14 * d), (int) (4 * d), (int) (10 * d));
        content.addView(body);
        TextView sig = Neo.text(c, "— ExampleDev, ExampleApp", -3558401, 15, Neo.ui(c));
        sig.setGravity(Gravity.END);
        sig.setPadding(0, 0, (int) (4 * d), (int) (6 * d));
        content.addView(sig);
        // The legal disclaimer.
        content.addView(Neo.sheetSection(c, Txt.s(R.string.device_mission_legal)));
        TextView disclaimerView = Neo.text(c, About.legal(), -7494984, 13, Neo.uiMedium(c));
        disclaimerView.setLineSpacing(0, 1.12f);
        disclaimerView.setTextIsSelectable(true);
        disclaimerView.setPadding((int) (4 * d), 0, (int) (4 * d), (int) (6 * d));
        content.addView(disclaimerView);
        TextView cred = Neo.button(c, Txt.s(R.string.device_credits), "heart", -5206785);
        cred.setOnClickListener(v -> creditsSheet());
        LinearLayout.LayoutParams cLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cLp.topMargin = (int) (6 * d);
        cLp.bottomMargin = (int) (8 * d);
        content.addView(cred, cLp);
        Neo.showSheet(c, content);
    }

    // ── credits sheet (one card per person: name and roles) ──

    private void creditsSheet() {
        // Adds one card per entry from Credits.load, with the name as title and the roles text as
        // note, followed by a closing invitation paragraph.
        Context c = getContext();
        LinearLayout content = Neo.sheetBody(c, Txt.s(R.string.device_credits), "heart");
        content.addView(Neo.sheetHint(c, Txt.s(R.string.device_credits_intro)));
        for (Credits.Person p : Credits.load(c)) {
            noteCard(c, content, p.name, Credits.roles(p), null);
        }
        content.addView(para(c, Txt.s(R.string.device_credits_join)));
        Neo.showSheet(c, content);
    }

    // ── contribute sheet (donation, development and phone-support links) ──

    private void contributeSheet() {
        // Instance entry point that forwards to the static version with the view's context.
        contributeSheet(getContext());
    }

    /** Needs only a Context (no radio state), so it can be opened from anywhere. */
    public static void contributeSheet(Context c) {
        // Sections appear in a fixed order (donate, develop, phone support); each pairs a
        // paragraph with one or more link buttons that open in an external app.
        LinearLayout content = Neo.sheetBody(c, Txt.s(R.string.device_contribute), "radio");
        content.addView(Neo.sheetHint(c, Txt.s(R.string.device_contrib_intro)));
        content.addView(Neo.sheetSection(c, Txt.s(R.string.device_contrib_donate)));
        content.addView(para(c, Txt.s(R.string.device_contrib_donate_text)));
        content.addView(linkButton(c, Txt.s(R.string.device_contrib_kofi), "heart", -5206785,
                "https://ko-fi.com/exampledev"));
        content.addView(linkButton(c, "GitHub Sponsors", "heart", -5206785,
                "https://github.com/sponsors/exampledev"));
        content.addView(Neo.sheetHint(c, Txt.s(R.string.device_contrib_github_down)));
        // Development: project site and issue tracker.
        content.addView(Neo.sheetSection(c, Txt.s(R.string.device_contrib_develop)));
        content.addView(para(c, Txt.s(R.string.device_contrib_develop_text)));
        content.addView(linkButton(c, "project.example", "globe", -15084545, "https://project.example"));
        content.addView(linkButton(c, Txt.s(R.string.device_contrib_issue), "report", -15084545,
                Projects.issues("https://gitlab.com/example-group/example-project")));
        content.addView(Neo.sheetSection(c, Txt.s(R.string.device_contrib_phone)));
        content.addView(para(c, Txt.s(R.string.device_contrib_phone_text)));
        content.addView(linkButton(c, Txt.s(R.string.device_contrib_repo), "globe", -13899142,
                "https://gitlab.com/example-group/example-project"));
        Neo.showSheet(c, content);
    }

    /**
     * Plain body paragraph with 8 dp below it, which spaces it from the next button or section.
     */
    private static TextView para(Context c, String s) {
        float d = Theme.dp(c);
        TextView t = Neo.text(c, s, -1905161, 14, Neo.uiMedium(c));
        t.setLineSpacing(0, 1.12f);
        t.setPadding((int) (4 * d), 0, (int) (4 * d), (int) (8 * d));
        return t;
    }

    /**
     * Full-width button that opens url with an ACTION_VIEW intent. The layout params are set on
     * the button itself, so callers can add it without passing params.
     */
    private static TextView linkButton(Context c, String label, String glyph, int color, String url) {
        float d = Theme.dp(c);
        TextView b = Neo.button(c, label, glyph, color);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = (int) (8 * d);
        b.setLayoutParams(lp);
        b.setOnClickListener(v -> {
            try {
                // If the launch throws, for example because no app handles the link, the error is
                // turned into a long toast that repeats the url instead of crashing the sheet.
                c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Throwable t) {
                Toast.makeText(c, Txt.s(R.string.device_no_browser, url), Toast.LENGTH_LONG).show();
            }
        });
        return b;
    }

    // ── widget sheet (preview of the app's own home-screen widget, and a way to add it) ──

    private void widgetSheet() {
        // Shows a live preview of the widget and, only where the home screen can take widgets, a
        // button that asks the launcher to pin one.
        Context c = getContext();
        float d = Theme.dp(c);
        LinearLayout content = Neo.sheetBody(c, Txt.s(R.string.device_widget), "widget");
        content.addView(Neo.sheetHint(c, Txt.s(R.string.device_widget_hint)));

        // Live preview built from the same views the widget itself uses.
        FrameLayout preview = new FrameLayout(c);
        try {
            // The preview is built by RadioWidget.build with the current running state. Any
            // failure is shown as a hint carrying the exception message, and the rest of the sheet
            // is still built.
            preview.addView(RadioWidget.build(c, RadioService.running)
                    .apply(c.getApplicationContext(), preview));
        } catch (Throwable e) {
            preview.addView(Neo.sheetHint(c, Txt.s(R.string.device_widget_no_preview, e.getMessage())));
        }
        // The preview box has a fixed 150 dp height whatever the widget layout measures.
        LinearLayout.LayoutParams pLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (150 * d));
        pLp.setMargins(0, (int) (10 * d), 0, (int) (12 * d));
        content.addView(preview, pLp);

        // Offer the add button only where the home screen can take widgets.
        AppWidgetManager awm = AppWidgetManager.getInstance(c);
        boolean pinSupported = false;
        try {
            // If this call throws, for instance where the platform lacks it, pinSupported stays
            // false.
            pinSupported = awm.isRequestPinAppWidgetSupported();
        } catch (Throwable ignored) {}
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager counts as not low-RAM.
        boolean lowRam = am != null && am.isLowRamDevice();
        // When RadioWidget.homeTakesWidgets rejects the device, the sheet shows an explanatory
        // hint and returns before the add button is created.
        if (!RadioWidget.homeTakesWidgets(pinSupported, lowRam)) {
            content.addView(Neo.sheetHint(c, Txt.s(R.string.device_widget_none)));
            Neo.showSheet(c, content);
            return;
        }
        TextView add = Neo.button(c, Txt.s(R.string.device_widget_add), "widget", -5206785);
        content.addView(add, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // The sheet is shown before the listener is attached so that the click handler can capture
        // the returned dialog and dismiss it.
        Dialog dialog = Neo.showSheet(c, content);
        add.setOnClickListener(v -> {
            AppWidgetManager mgr = AppWidgetManager.getInstance(c);
            boolean asked = false;
            try {
                // Pin support is checked again at tap time. asked stays false when pinning is
                // unsupported, when the call throws, or when requestPinAppWidget returns false.
                if (mgr.isRequestPinAppWidgetSupported()) {
                    ComponentName cn = new ComponentName(c, RadioWidget.class);
                    asked = mgr.requestPinAppWidget(cn, null, null);
                }
            } catch (Throwable ignored) {}
            // If the pin request could not be made, tell the user to add the widget by hand.
            if (dialog != null) dialog.dismiss();
            // Every path that did not make a pin request ends in the manual-add toast; the sheet
            // is already dismissed by this point.
            if (!asked)
                Toast.makeText(c, Txt.s(R.string.device_widget_manual), Toast.LENGTH_LONG).show();
        });
    }

    // ── roger row (tapping cycles the roger sound style) ──

    private LinearLayout rogerRow(Context c) {
        // Builds the roger row: an icon tile, a title and subtitle, and a chip showing the current
        // style.
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(Theme.dp(c, 60));
        row.setPadding(Theme.dp(c, 14), Theme.dp(c, 8), Theme.dp(c, 14), Theme.dp(c, 8));

        LinearLayout.LayoutParams boxLp = new LinearLayout.LayoutParams(Theme.dp(c, 38), Theme.dp(c, 38));
        boxLp.rightMargin = Theme.dp(c, 12);
        row.addView(Neo.iconTile(c, "volume", -13899142, 38), boxLp);

        LinearLayout labels = new LinearLayout(c);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.addView(Neo.label(c, Txt.s(R.string.device_roger), -1905161, 16, true));
        TextView sub = Neo.label(c, Txt.s(R.string.device_roger_sub), -7494984, 13, false);
        sub.setPadding(0, Theme.dp(c, 2), 0, 0);
        labels.addView(sub);
        row.addView(labels, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        String[] names = RadioService.rogerNames();
        // Without a service, the chip shows the first style name.
        rogerValue = Neo.chip(c, names[svc != null ? svc.rogerStyle() : 0], -13899142);
        row.addView(rogerValue);

        row.setOnClickListener(v -> {
            if (svc == null) return;
            // The modulo wraps the index, so with three styles, style 2 advances to 0.
            int next = (svc.rogerStyle() + 1) % RadioService.rogerNames().length;
            // The service is updated first, then the chip, so the label always matches the stored
            // style; the chosen sound is then previewed.
            svc.setRogerStyle(next);
            rogerValue.setText(RadioService.rogerNames()[next]);
            RadioService.previewRoger(next);   // play the chosen sound
        });
        return row;
    }

    // ── TX limit row (presets, or a custom value in seconds; 0 = no limit) ──

    private LinearLayout txLimitRow(Context c) {
        // Builds the TX limit row; the chip falls back to TxLimit.name(120) when there is no
        // service.
        LinearLayout row = Neo.switchRow(c, "ptt", -20448,
                Txt.s(R.string.device_txlimit),
                Txt.s(R.string.device_txlimit_sub), null);
        row.addView(txLimitValue = Neo.chip(c, TxLimit.name(svc != null ? svc.txLimitSetting() : 120),
                -20448));
        row.setOnClickListener(v -> {
            if (svc == null) return;
            // The admin may lock this setting; the press then explains why nothing opens.
            if (!svc.adminAllowed("txlimit")) {
                Toast.makeText(c, Txt.s(R.string.device_txlimit_locked),
                        Toast.LENGTH_LONG).show();
                return;
            }
            int[] cuts = TxLimit.PRESETS_S;
            int cur = svc.txLimitSetting();
            // The presetIndex result ci is -1 when cur matches no preset; that case preselects the
            // extra last entry.
            int ci = TxLimit.presetIndex(cur);          // -1 = a saved custom value
            // One label per preset plus a final custom slot. The 120-second preset is marked as
            // the default.
            String[] labels = new String[cuts.length + 1];
            for (int i = 0; i < cuts.length; i++)
                labels[i] = cuts[i] == 120
                        ? Txt.s(R.string.device_txlimit_default, TxLimit.name(cuts[i]))
                        : TxLimit.name(cuts[i]);
            // A saved custom value is echoed in the custom label; for example, with cur at 45 and
            // no preset of 45, the last entry names 45 and is the one checked.
            labels[cuts.length] = ci < 0 ? Txt.s(R.string.device_txlimit_custom_value, TxLimit.name(cur))
                    : Txt.s(R.string.device_txlimit_custom);

            new AlertDialog.Builder(c)
                    .setTitle(Txt.s(R.string.device_txlimit))
                    .setSingleChoiceItems(labels, ci < 0 ? cuts.length : ci, (dlg, which) -> {
                        dlg.dismiss();
                        // Picking a preset goes straight to confirmTxLimit; only the last slot
                        // opens the number-entry dialog.
                        if (which < cuts.length) {
                            confirmTxLimit(c, cuts[which]);
                            return;
                        }
                        // Custom value: whole seconds, validated by TxLimit.parseCustom.
                        EditText input = new EditText(c);
                        input.setInputType(InputType.TYPE_CLASS_NUMBER);
                        // Prefills the current value. Because 0 means no limit, it prefills 120
                        // instead.
                        input.setText(String.valueOf(cur == 0 ? 120 : cur));
                        new AlertDialog.Builder(c)
                                .setTitle(Txt.s(R.string.device_txlimit_custom_title))
                                .setMessage(Txt.s(R.string.device_txlimit_custom_msg, 10))
                                .setView(input)
                                .setPositiveButton(Txt.s(R.string.common_save), (d, w) -> {
                                    // A negative result from parseCustom means invalid input; a
                                    // toast reports it and nothing is saved.
                                    int s = TxLimit.parseCustom(input.getText().toString());
                                    if (s < 0) {
                                        Toast.makeText(c,
                                                Txt.s(R.string.device_txlimit_custom_bad, 10),
                                                Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    confirmTxLimit(c, s);
                                })
                                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
                    })
                    .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
        });
        return row;
    }

    /** Values that need no warning save directly; others first show the heat warning. */
    private void confirmTxLimit(Context c, int s) {
        if (!TxLimit.needsWarning(s)) {
            saveTxLimit(c, s);
            return;
        }
        // The title separates "no limit" (s of 0) from a long limit named by TxLimit.name. Only
        // the Continue button saves; Cancel leaves the setting unchanged.
        new AlertDialog.Builder(c)
                .setTitle(s == 0 ? Txt.s(R.string.device_txlimit_none_title)
                        : Txt.s(R.string.device_txlimit_long_title, TxLimit.name(s)))
                .setMessage(TxLimit.heatWarning())
                .setPositiveButton(Txt.s(R.string.common_continue), (d, w) -> saveTxLimit(c, s))
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

}
