/*
 * Builds the region sheet, its searchable region picker and the per-value editors as dialogs
 * assembled in code. show reads the current Region once and renders its title, how it was found,
 * one row per value with reset and change chips, and the license-free services. Every change
 * (switching region, resetting or editing a value) goes through Region's static setters and then
 * runs a shared reopen runnable, which dismisses the sheet, notifies the caller and rebuilds it
 * from fresh state. Typed values pass through check and then value, which normalize input the same
 * way so validation and saving agree.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.region.Region;
import com.zalbemex.radio.region.RegionTable;

import java.util.List;
import java.util.Locale;

/** The sheet behind the Channels tab's region row.
 *
 *  Every value shown is prefilled from and saved against the selected
 *  {@link Region}. The region picker is a list with type-ahead search over
 *  the region table's pick list. */
public final class RegionSheet {

    /**
     * Private constructor: everything here is static.
     */
    private RegionSheet() {}

    /** A label describing a region the way the row shows it. */
    public static String title(Region r) {
        if (!r.chosen) return Txt.s(R.string.channels_region_not_chosen);
        // Ids starting with "iaru" get the name wrapped in the custom-label string; any other
        // chosen region shows its name unchanged.
        return r.id.startsWith("iaru")
                ? Txt.s(R.string.channels_region_custom, r.name) : r.name;
    }

    public static String summary(Context ctx, Region r) {
        if (!r.chosen) return Txt.s(R.string.channels_region_summary_unchosen);
        // With overrides, the plural form is picked by the override count, and the same count is
        // also passed as the last format argument, so two overrides select the plural form and
        // print "2".
        if (r.overridden.isEmpty())
            return Txt.s(R.string.channels_region_summary, title(r), r.aprsMhz());
        return Txt.p(R.plurals.channels_region_summary_changed,
                r.overridden.size(), title(r), r.aprsMhz(), r.overridden.size());
    }

    /** Region changes may be locked by the service; a toast says so. */
    private static boolean allowed(Context ctx, RadioService service) {
        // A null service means there is nothing to ask about locks, so the change is allowed. A
        // refusal shows a long toast and returns false, and every caller returns before touching
        // Region.
        if (service == null || service.adminAllowed("region")) return true;
        android.widget.Toast.makeText(ctx, Txt.s(R.string.channels_region_locked),
                android.widget.Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * r is read once, so the rows show the state at the moment the sheet opened; after any change
     * the sheet is rebuilt through reopen rather than updated in place.
     */
    public static void show(Context ctx, RadioService service, Runnable onChanged) {
        final float dp = Theme.dp(ctx);
        final Region r = Region.current(ctx);

        LinearLayout body = Neo.sheetBody(ctx, Txt.s(R.string.channels_region_title), "radio");
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.channels_region_intro)));

        final String how = Region.how(ctx);
        // A null result from roamingIn selects the non-roaming wording below.
        final String roaming = Region.roamingIn(ctx);

        body.addView(Neo.text(ctx, title(r), -7345665, 20, Neo.ui(ctx)));
        if (r.chosen) {
            // How the region was determined and, when roaming, where.
            String roamLine;
            if (roaming == null) {
                roamLine = r.generic
                        ? Txt.s(R.string.channels_region_how_generic, Region.howText(how), r.iaru)
                        : Region.howText(how);
            } else {
                // Both roaming strings take the same three arguments: how text, country name and
                // r.iaru.
                roamLine = Txt.s(r.generic ? R.string.channels_region_how_roam_generic : R.string.channels_region_how_roam,
                        Region.howText(how), RegionTable.countryName(roaming), r.iaru);
            }
            body.addView(Neo.sheetHint(ctx, roamLine));
        } else {
            body.addView(Neo.sheetHint(ctx, Txt.s(R.string.channels_region_unchosen_hint)));
        }

        // Closes this sheet, notifies the caller and reopens on the fresh state.
        final AlertDialog[] self = new AlertDialog[1];
        // self is a one-element array so this lambda can see the dialog, which is only assigned at
        // the end of show; if reopen ran before that, the dismiss would be skipped.
        Runnable reopen = () -> {
            if (self[0] != null) self[0].dismiss();
            if (onChanged != null) onChanged.run();
            // The old sheet is already dismissed, so this recursive call leaves a single sheet
            // showing the new state.
            show(ctx, service, onChanged);
        };

        TextView choose = Neo.button(ctx,
                Txt.s(r.chosen ? R.string.channels_region_choose_another : R.string.channels_region_choose),
                "globe", -15084545);
        LinearLayout.LayoutParams chp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        chp.topMargin = (int) (6 * dp);
        body.addView(choose, chp);
        choose.setOnClickListener(v -> {
            if (!allowed(ctx, service)) return;
            // The picked id goes to choose, which may first ask about personal overrides and then
            // calls reopen.
            picker(ctx, id -> choose(ctx, id, reopen));
        });

        body.addView(Neo.sheetSection(ctx, Txt.s(R.string.channels_region_section_sets)));
        // Each key gets one row: label, current value, a reset chip only when the key is
        // overridden, and a change chip.
        for (final String key : Region.VALUES) {
            LinearLayout row = new LinearLayout(ctx);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackground(Neo.rowCard(ctx));
            int p = (int) (8 * dp);
            row.setPadding((int) (14 * dp), p, p, p);

            LinearLayout texts = new LinearLayout(ctx);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.addView(Neo.text(ctx, Region.label(key), -7494984, 13, Neo.uiMedium(ctx)));
            boolean ov = r.overridden.contains(key);
            // key and part translate the row key into the field and sub-part the unconfirmed flag
            // is looked up by; an overridden value takes precedence over the unconfirmed wording,
            // and the colour depends only on ov.
            boolean unsure = r.unconfirmed(key(key), part(key));
            texts.addView(Neo.text(ctx,
                    ov ? Txt.s(R.string.channels_region_value_yours, r.show(key))
                            : unsure ? Txt.s(R.string.channels_region_value_unconfirmed, r.show(key)) : r.show(key),
                    ov ? -13461 : -1905161, 16, Neo.ui(ctx)));
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (ov) {
                TextView reset = Neo.chip(ctx, Txt.s(R.string.channels_region_reset), -20448);
                row.addView(reset);
                reset.setOnClickListener(v -> {
                    if (!allowed(ctx, service)) return;
                    // The reset chip stores null as this key's override and then rebuilds the
                    // sheet to show the result.
                    Region.setOverride(ctx, key, null);
                    reopen.run();
                });
            }
            TextView change = Neo.chip(ctx, Txt.s(R.string.channels_region_change), -15084545);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            cp.leftMargin = (int) (6 * dp);
            row.addView(change, cp);
            change.setOnClickListener(v -> {
                if (!allowed(ctx, service)) return;
                edit(ctx, service, r, key, reopen);
            });

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = (int) (6 * dp);
            body.addView(row, lp);
        }

        // Warn when the region's APRS frequency is outside the active radio's bands.
        if (service != null && !service.aprsTunable()) {
            // Shown only when a service is present and reports that the APRS frequency cannot be
            // tuned.
            body.addView(Neo.sheetHint(ctx, Txt.s(R.string.channels_region_aprs_untunable,
                    service.profile().bandsText(), r.aprsMhz())));
        }

        // License-free services of the selected region.
        body.addView(Neo.sheetSection(ctx, Txt.s(R.string.channels_region_section_free)));
        if (!r.chosen) {
            body.addView(Neo.sheetHint(ctx, Txt.s(R.string.channels_region_free_unchosen)));
        } else if (r.licenseFree.isEmpty()) {
            body.addView(Neo.sheetHint(ctx, Txt.s(R.string.channels_region_free_none, r.name)));
        } else {
            // Worked line: channels 0 drops the channel part; maxPowerW 0.5 is below 1 and prints
            // "500 mW"; 2.0 goes through trim and prints "2 W"; 2.5 prints "2.5 W"; 0 drops the
            // power part.
            for (Region.Service s : r.licenseFree) {
                String sep = Txt.s(R.string.channels_region_list_sep);
                String line = Txt.freqMhz(s.lowHz, 4) + "\u2013"
                        + Txt.freqMhz(s.highHz, 4) + " MHz"
                        + (s.channels > 0 ? sep + Txt.s(R.string.channels_region_service_ch, s.channels) : "")
                        + (s.maxPowerW > 0 ? sep + (s.maxPowerW < 1
                                ? Math.round(s.maxPowerW * 1000) + " mW"
                                : Txt.decimalText(trim(s.maxPowerW)) + " W") : "");
                // For an unconfirmed service the region name is added so the message can say where
                // the data is uncertain.
                body.addView(Neo.sheetHint(ctx, r.unconfirmed("licenseFree", s.name)
                        ? Txt.s(R.string.channels_region_service_unconfirmed, s.name, line, s.notes, r.name)
                        : Txt.s(R.string.channels_region_service, s.name, line, s.notes)));
            }
        }
        // The caution follows the list only when a chosen region actually listed services.
        if (r.chosen && !r.licenseFree.isEmpty()) {
            body.addView(Neo.sheetHint(ctx, Txt.s(R.string.channels_region_free_caution, r.name)));
        }
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.channels_region_free_footer)));

        // Assigned last; every listener that uses self[0] can only fire after the sheet is on
        // screen.
        self[0] = Neo.showSheet(ctx, body);
    }

    /** Maps a row key to the key its unconfirmed flag is stored under. */
    private static String key(String rowKey) {
        // call2m and call70 share the "callingHz" flag key and are told apart by part; "units" and
        // every other key map to themselves.
        return rowKey.equals("call2m") || rowKey.equals("call70") ? "callingHz" : rowKey.equals("units") ? "units" : rowKey;
    }

    private static String part(String rowKey) {
        // Null for every row except the two calling-frequency rows.
        return rowKey.equals("call2m") ? "2m" : rowKey.equals("call70") ? "70cm" : null;
    }

    private static String trim(double v) {
        // Whole numbers drop the fraction, so 5.0 gives "5" while 2.5 stays "2.5".
        return v == Math.rint(v) ? String.valueOf((int) v) : String.valueOf(v);
    }

    /** Receives the id of the region picked in {@link #picker}. */
    public interface Picked { void id(String regionId); }

    /** Switch region. If the user has personal overrides they are asked
     *  whether to use or keep them. */
    private static void choose(Context ctx, String id, Runnable reopen) {
        // With no personal overrides there is nothing to ask, so the region switches with false
        // and the sheet reopens.
        int owned = Region.overrideCount(ctx);
        if (owned == 0) {
            Region.choose(ctx, id, false);
            reopen.run();
            return;
        }
        // The "use" button passes true and the "keep" button passes false; cancelling the dialog
        // without a button leaves the region unchanged and does not reopen.
        new AlertDialog.Builder(ctx)
                .setTitle(Txt.s(R.string.channels_region_own_title))
                .setMessage(Txt.p(R.plurals.channels_region_own_message, owned, owned))
                .setPositiveButton(Txt.s(R.string.channels_region_own_use), (d, w) -> {
                    Region.choose(ctx, id, true);
                    reopen.run();
                })
                .setNegativeButton(Txt.s(R.string.channels_region_own_keep), (d, w) -> {
                    Region.choose(ctx, id, false);
                    reopen.run();
                })
                .show();
    }

    /**
     * Shows the region list with a search field; a tap dismisses the picker and reports the
     * entry's id through picked.
     */
    public static void picker(Context ctx, Picked picked) {
        final float dp = Theme.dp(ctx);
        final LinearLayout body = Neo.sheetBody(ctx, Txt.s(R.string.channels_region_picker_title), "radio");
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.channels_region_picker_hint)));

        LinearLayout search = new LinearLayout(ctx);
        search.setGravity(Gravity.CENTER_VERTICAL);
        search.setBackground(Neo.card(ctx, Neo.alpha(-15084545, 0x33), 12));
        int p = (int) (10 * dp);
        search.setPadding((int) (14 * dp), 0, p, 0);
        android.widget.ImageView lens = new android.widget.ImageView(ctx);
        lens.setImageDrawable(new Neo.IconDrawable("search", -7494984));
        search.addView(lens, new LinearLayout.LayoutParams((int) (18 * dp), (int) (18 * dp)));
        EditText field = new EditText(ctx);
        field.setHint(Txt.s(R.string.channels_region_picker_search));
        field.setSingleLine(true);
        field.setTextSize(16);
        field.setTypeface(Neo.uiSemi(ctx));
        field.setTextColor(-1905161);
        field.setHintTextColor(-9468774);
        field.setBackground(null);
        field.setPadding(p, 0, 0, 0);
        field.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.addView(field, new LinearLayout.LayoutParams(0, (int) (44 * dp), 1));
        body.addView(search, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (46 * dp)));

        LinearLayout list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        body.addView(list);

        RegionTable table = Region.table(ctx);
        // Each entry is read as e[0] the region id and e[1] the display name; the list is fetched
        // once and filtered on every repaint.
        List<String[]> all = table.pickList();
        final AlertDialog[] self = new AlertDialog[1];

        // Rebuilds the whole list from scratch for the current query; it runs once before showing
        // and after every text change.
        Runnable paint = () -> {
            list.removeAllViews();
            // Trimming and lowercasing with Locale.ROOT keeps matching independent of the device
            // language.
            String q = field.getText().toString().trim().toLowerCase(Locale.ROOT);
            int shown = 0;
            for (final String[] e : all) {
                // An entry matches when its name contains the query or its id equals the query
                // ignoring case, so "de" matches every name containing "de" as well as the id
                // "DE".
                if (!q.isEmpty() && !e[1].toLowerCase(Locale.ROOT).contains(q)
                        && !e[0].equalsIgnoreCase(q)) continue;
                // clean (the table has an entry for the id) picks the text colour and font of the
                // row.
                boolean clean = table.hasEntry(e[0]);
                // With no query, only regions with an entry and the IARU regions are listed.
                if (q.isEmpty() && !clean && !e[0].startsWith("iaru")) continue;
                shown++;
                TextView row = Neo.text(ctx, e[1],
                        clean ? -1905161 : -3153682, 16,
                        clean ? Neo.ui(ctx) : Neo.uiMedium(ctx));
                int pp = (int) (12 * dp);
                row.setPadding(pp, (int) (11 * dp), pp, (int) (11 * dp));
                row.setBackground(Neo.rowCard(ctx));
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.topMargin = (int) (5 * dp);
                list.addView(row, lp);
                row.setOnClickListener(v -> {
                    // The picker is dismissed before the callback, so a sheet the callback opens
                    // is not closed with it.
                    if (self[0] != null) self[0].dismiss();
                    picked.id(e[0]);
                });
            }
            if (q.isEmpty()) {
                // With no query, the hint goes above the last three rows, or at the top when fewer
                // than three exist; for ten rows it lands at index 7.
                list.addView(Neo.sheetHint(ctx, Txt.s(R.string.channels_region_picker_type)),
                        Math.max(0, list.getChildCount() - 3));
            } else if (shown == 0) {
                list.addView(Neo.sheetHint(ctx, Txt.s(R.string.channels_region_picker_none)));
            }
        };
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { paint.run(); }
        });
        paint.run();
        self[0] = Neo.showSheet(ctx, body);
    }

    private static void edit(Context ctx, RadioService service, Region r, String key, Runnable reopen) {
        // Weather radio and units are two-choice lists: index 0 stores "true" or "km", index 1
        // stores "false" or "mi".
        if (key.equals("weatherRadio") || key.equals("units")) {
            boolean wx = key.equals("weatherRadio");
            String[] opts = wx
                    ? new String[]{Txt.s(R.string.channels_region_wx_yes), Txt.s(R.string.channels_region_wx_no)}
                    : new String[]{Txt.s(R.string.channels_region_km), Txt.s(R.string.channels_region_miles)};
            new AlertDialog.Builder(ctx).setTitle(Region.label(key))
                    .setItems(opts, (d, which) -> {
                        Region.setOverride(ctx, key, wx ? String.valueOf(which == 0)
                                : (which == 0 ? "km" : "mi"));
                        reopen.run();
                    }).show();
            return;
        }

        final float dp = Theme.dp(ctx);
        // Station ID minutes take a whole number; every other key takes a decimal MHz value.
        boolean minutes = key.equals("stationIdMinutes");
        LinearLayout body = Neo.sheetBody(ctx, Region.label(key),
                minutes ? "globe" : (key.equals("sstvHz") ? "report" : "radio"));
        body.addView(Neo.sheetHint(ctx, minutes
                ? Txt.s(R.string.channels_region_edit_minutes, r.show(key))
                : Txt.s(key.equals("aprsHz") ? R.string.channels_region_edit_aprs
                        : R.string.channels_region_edit_mhz)));
        EditText field = new EditText(ctx);
        field.setTextColor(-1905161);
        field.setTypeface(Neo.mono(ctx));
        field.setSingleLine(true);
        field.setInputType(android.text.InputType.TYPE_CLASS_NUMBER
                | (minutes ? 0 : android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL));
        // hz holds Hz for the frequency keys but minutes for stationIdMinutes.
        int hz = key.equals("aprsHz") ? r.aprsHz : key.equals("call2m") ? r.call2mHz
                : key.equals("call70") ? r.call70Hz : key.equals("sstvHz") ? r.sstvHz : r.stationIdMinutes;
        // Minutes prefill with 10 when not positive; frequencies show four decimals in Locale.US,
        // so 144800000 becomes "144.8000" with a dot whatever the device language.
        field.setText(minutes ? String.valueOf(hz > 0 ? hz : 10)
                : String.format(Locale.US, "%.4f", hz / 1e6));
        body.addView(field);
        final AlertDialog[] self = new AlertDialog[1];
        TextView save = Neo.button(ctx, Txt.s(R.string.common_save), "check", -13899142);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.topMargin = (int) (8 * dp);
        body.addView(save, sp);
        save.setOnClickListener(v -> {
            // check runs before anything is stored; a plain message blocks the save, while a "!"
            // prefix means the value is valid but untunable and is still saved.
            String problem = check(key, field.getText().toString(), service);
            if (problem != null && !problem.startsWith("!")) {
                android.widget.Toast.makeText(ctx, problem, android.widget.Toast.LENGTH_LONG).show();
                return;
            }
            // value parses again; it cannot throw here because check already parsed the same
            // normalized text.
            Region.setOverride(ctx, key, value(key, field.getText().toString()));
            // "!" = saved but the active radio cannot tune it; tell the user.
            if (problem != null) android.widget.Toast.makeText(ctx, problem.substring(1),
                    android.widget.Toast.LENGTH_LONG).show();
            // self[0] was assigned when the sheet was shown, before the save button could be
            // tapped.
            self[0].dismiss();
            reopen.run();
        });
        self[0] = Neo.showSheet(ctx, body);
    }

    // ---- parsing: prefill and save read and write the one model ----------

    static String value(String key, String input) {
        // Commas become dots so "144,8" parses like "144.8"; 144.8 MHz then becomes 144800000, and
        // Math.round absorbs floating error from the multiplication.
        String s = input.trim().replace(',', '.');
        if (key.equals("stationIdMinutes"))
            return String.valueOf(Integer.parseInt(s));
        return String.valueOf(Math.round(Double.parseDouble(s) * 1e6));
    }

    /** Gate a typed value: sane frequency first, then whether the radio can
     *  actually tune it. A prefixed "!" means saved-but-untunable: the caller
     *  still saves. */
    static String check(String key, String input, RadioService service) {
        // Same normalization as value, so a string that passes here parses identically on save.
        String s = input.trim().replace(',', '.');
        try {
            if (key.equals("stationIdMinutes")) {
                int minutes = Integer.parseInt(s);
                // Minutes must lie in 1 to 60 inclusive; 0 or 61 gives the minutes error.
                return (minutes < 1 || minutes > 60) ? Txt.s(R.string.channels_region_err_minutes) : null;
            }
            double mhz = Double.parseDouble(s);
            // Zero is accepted for every frequency key except aprsHz, which falls through to the
            // range test and fails it.
            if (mhz == 0 && !key.equals("aprsHz")) return null;
            // Anything outside 30 to 1000 MHz inclusive is refused, so 7.0 or 1200 both give the
            // MHz error.
            if (mhz < 30 || mhz > 1000) return Txt.s(R.string.channels_region_err_mhz);
            long hz = Math.round(mhz * 1e6);
            // The tunability check needs a service; without one, any in-range value passes. The
            // largest allowed value, 1000 MHz, is 1000000000 Hz, which fits the int cast.
            if (service != null && !service.profile().tunable(hz))
                return "!" + Txt.s(R.string.channels_region_saved_untunable,
                        service.profile().bandsText(), Region.mhz((int) hz));
            return null;
        } catch (NumberFormatException e) {
            // Unparseable input such as "" or "abc" gets the same error text as an out-of-range
            // value for that key.
            return Txt.s(key.equals("stationIdMinutes") ? R.string.channels_region_err_minutes : R.string.channels_region_err_mhz);
        }
    }
}
