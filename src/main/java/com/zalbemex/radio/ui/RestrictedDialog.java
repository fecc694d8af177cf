/*
 * Shows the Managed Mode dialogs. When the restriction is on, the entry point first asks for a
 * PIN; when it is off, it opens the setup form directly. After a correct PIN, a choice sheet
 * offers editing, timed unlocks, locking again or turning the mode off. The setup form works on
 * its own copies of the policy fields, held in one-element arrays and sets that the switches and
 * presets change. Turning on needs a valid PIN entered twice identically before Restricted.turnOn
 * runs, while editing saves straight away. Every finishing action ends in done(), which notifies
 * the service and the caller.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.ChannelStore;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.Restricted;
import com.zalbemex.Restriction;
import com.zalbemex.RestrictionLock;
import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Okno Managed Mode. Zapnutí i úprava používají ten samý formulář ve velkém listu; PIN se volí
 *  jen při zapnutí, [Upravit] otevírá předvyplněný formulář až po zadání PINu. */
public final class RestrictedDialog {

    /**
     * Only static entry points exist, so the class is never instantiated.
     */
    private RestrictedDialog() {}

    // ── Vstup ─────────────────────────────────────────────────────────────
    /** Vstup do Managed Mode. Režim off → rovnou průvodce zapnutím. Režim ON → nejdřív PIN. */
    public static void show(Context ctx, RadioService svc, Runnable onChange) {
        // With the mode off, setup gets editing=false, so the same form becomes the turn-on flow
        // with PIN choice. It is prefilled from the currently stored policy.
        if (Restricted.on(ctx)) pinSheet(ctx, svc, onChange);
        else setup(ctx, svc, Restricted.policy(ctx), false, onChange);
    }

    // ── PIN gate ──────────────────────────────────────────────────────────
    private static void pinSheet(Context ctx, RadioService svc, Runnable onChange) {
        // The same lock state object feeds both the wait check here and the attempt check in the
        // button handler, and it is persisted after each attempt.
        RestrictionLock.State st = Restricted.lock(ctx);
        long now = System.currentTimeMillis();
        long wait = RestrictionLock.waitLeft(st, now);
        if (wait > 0) {
            // Milliseconds are rounded up to whole seconds so the toast never says 0 while a wait
            // is still pending: 1500 ms gives (1500+999)/1000 = 2 s, and 1 ms gives 1 s.
            Toast.makeText(ctx, Txt.s(R.string.restricted_pin_wait, (int) ((wait + 999) / 1000)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        EditText pinIn = pinField(ctx);
        showPin(new AlertDialog.Builder(ctx)
                .setTitle(Txt.s(R.string.restricted_title))
                .setMessage(Txt.s(Restricted.unlocked(ctx) ? R.string.restricted_pin_enter_unlocked : R.string.restricted_pin_enter))
                .setView(pinView(ctx, pinIn))
                .setPositiveButton(Txt.s(R.string.common_continue), (d, w) -> {
                    // The time is taken at the moment of the click, not when the dialog opened,
                    // because the user may sit on the dialog for a while.
                    long t = System.currentTimeMillis();
                    RestrictionLock.Try zk = RestrictionLock.check(st, pinIn.getText().toString().trim(), t);
                    Restricted.saveLock(ctx, st); // ulož stav zámku po pokusu (počet pokusů / čekání)
                    // OK opens the choice sheet. WAIT recomputes the remaining lockout from the
                    // same click time. Any other result is reported as a wrong PIN. In every case
                    // the AlertDialog closes, so a retry means reopening the entry point.
                    if (zk == RestrictionLock.Try.OK) choices(ctx, svc, onChange);
                    else if (zk == RestrictionLock.Try.WAIT)
                        Toast.makeText(ctx, Txt.s(R.string.restricted_pin_wait,
                                (int) ((RestrictionLock.waitLeft(st, t) + 999) / 1000)), Toast.LENGTH_LONG).show();
                    else Toast.makeText(ctx, Txt.s(R.string.restricted_pin_wrong), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(Txt.s(R.string.common_cancel), null), pinIn);
    }

    // ── Možnosti po propuštění PINem ──────────────────────────────────────
    private static void choices(Context ctx, RadioService svc, Runnable onChange) {
        LinearLayout body = Neo.sheetBody(ctx, Txt.s(R.string.restricted_title));
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.restricted_choices_hint)));

        // The sheet only exists after showSheet at the end, but the button lambdas need it to
        // close it. They capture this array, which is filled before any click can happen.
        AlertDialog[] holder = new AlertDialog[1];
        TextView edit = Neo.button(ctx, Txt.s(R.string.restricted_edit), "device", 0xFF19D3FF);
        TextView u5   = Neo.button(ctx, Txt.s(R.string.restricted_unlock_5), "info", 0xFFFFB020);
        TextView u30  = Neo.button(ctx, Txt.s(R.string.restricted_unlock_30), "info", 0xFFFFB020);
        TextView uRe  = Neo.button(ctx, Txt.s(R.string.restricted_unlock_restart), "info", 0xFFFFB020);
        TextView lock = Neo.button(ctx, Txt.s(R.string.restricted_lock_now), "shield", 0xFF2BEA7A);
        TextView off  = Neo.button(ctx, Txt.s(R.string.restricted_turn_off), "stop", 0xFFFF5468);
        for (TextView b : new TextView[]{edit, u5, u30, uRe, lock, off}) {
            // -1/-2 are MATCH_PARENT width and WRAP_CONTENT height, so each action button spans
            // the sheet.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = (int) (8 * Theme.dp(ctx));
            body.addView(b, lp);
        }
        // The "lock now" button only makes sense while a temporary unlock is active, so otherwise
        // it is removed from the layout entirely.
        if (!Restricted.unlocked(ctx)) lock.setVisibility(View.GONE); // není odemčeno, není co zamykat

        // upravit = ten samý předvyplněný formulář (editing=true, PIN se znovu nevolí)
        edit.setOnClickListener(v -> { holder[0].dismiss();
            // The choice sheet is closed first and the setup form then opens prefilled with the
            // stored policy. editing=true skips the PIN steps.
            setup(ctx, svc, Restricted.policy(ctx), true, onChange); });

        // Turning off goes through a second confirmation. Only its positive button turns the mode
        // off and closes the choice sheet; cancel leaves everything as it was.
        off.setOnClickListener(v -> new AlertDialog.Builder(ctx)
                .setTitle(Txt.s(R.string.restricted_off_title))
                .setMessage(Txt.s(R.string.restricted_off_msg))
                .setPositiveButton(Txt.s(R.string.restricted_off_button), (d, w) -> {
                    Restricted.turnOff(ctx);
                    holder[0].dismiss();
                    done(ctx, svc, onChange, Txt.s(R.string.restricted_off_done));
                })
                .setNegativeButton(Txt.s(R.string.common_cancel), null)
                .show());

        // 300_000 ms is 5 minutes.
        u5.setOnClickListener(v -> { Restricted.unlock(ctx, 300_000L, false); holder[0].dismiss();
            done(ctx, svc, onChange, Txt.s(R.string.restricted_unlocked_5)); });
        // 1_800_000 ms is 30 minutes.
        u30.setOnClickListener(v -> { Restricted.unlock(ctx, 1_800_000L, false); holder[0].dismiss();
            done(ctx, svc, onChange, Txt.s(R.string.restricted_unlocked_30)); });
        // Unlike the timed options, this passes a duration of 0 together with the flag set to
        // true.
        uRe.setOnClickListener(v -> { Restricted.unlock(ctx, 0L, true); holder[0].dismiss();
            done(ctx, svc, onChange, Txt.s(R.string.restricted_unlocked_restart)); });
        lock.setOnClickListener(v -> { Restricted.lockNow(ctx); holder[0].dismiss();
            done(ctx, svc, onChange, Txt.s(R.string.restricted_locked)); });
        holder[0] = Neo.showSheet(ctx, body);
    }

    /**
     * Shared ending of every action: a short toast, then the service and the caller are told.
     * Either may be null and is then skipped.
     */
    private static void done(Context ctx, RadioService svc, Runnable onChange, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
        if (svc != null) svc.restrictionChanged();
        if (onChange != null) onChange.run();
    }

    // ── Jeden velký list pro zapnutí i úpravu ─────────────────────────────
    // editing=false — zapnutí: po uložení se volí a potvrzuje nový PIN.
    // editing=true  — úprava: uloží omezení bez ptaní na PIN.
    private static void setup(Context ctx, RadioService svc, Restriction p, boolean editing, Runnable onChange) {
        // Density factor used to turn the dp sizes below into pixels.
        float d = Theme.dp(ctx);
        LinearLayout body = Neo.sheetBody(ctx,
                Txt.s(editing ? R.string.restricted_edit : R.string.restricted_title));
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.restricted_setup_hint)));

        // stav formuláře — přepínače ho jen zrcadlí
        final boolean[] allZones = {p.allZones};
        // The zone, mode and admin sets are copied into new LinkedHashSets, so toggling switches
        // never alters p and the insertion order stays stable.
        final Set<String> zones = new LinkedHashSet<>(p.zones);
        final int[] txMode = {p.transmit};
        final Set<String> hiddenModes = new LinkedHashSet<>(p.hiddenModes);
        final Set<String> hiddenAdmin = new LinkedHashSet<>(p.hiddenAdmin);
        final Map<String, Neo.NeonSwitch> modeSw = new LinkedHashMap<>();
        final Map<String, Neo.NeonSwitch> adminSw = new LinkedHashMap<>();
        final TextView[] txLabel = new TextView[1];

        // ── Předvolby (od jen poslouchat po všechno) ─────────────────────
        body.addView(Neo.sheetSection(ctx, Txt.s(R.string.restricted_presets)));
        LinearLayout presets = row(ctx);
        TextView pRx = Neo.button(ctx, Txt.s(R.string.restricted_preset_rx), null, 0xFFFFB020);
        TextView pSimple = Neo.button(ctx, Txt.s(R.string.restricted_preset_simple), null, 0xFF19D3FF);
        TextView pAll = Neo.button(ctx, Txt.s(R.string.restricted_preset_all), null, 0xFF2BEA7A);
        for (TextView b : new TextView[]{pRx, pSimple, pAll}) {
            b.setTextSize(14); Neo.fit(b, true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
            lp.setMargins((int)(3*d), 0, (int)(3*d), 0);
            presets.addView(b, lp);
        }
        body.addView(presets);
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.restricted_presets_hint)));

        // ── Zóny ─────────────────────────────────────────────────────────
        body.addView(Neo.sheetSection(ctx, Txt.s(R.string.restricted_zones)));
        Neo.NeonSwitch allZ = new Neo.NeonSwitch(ctx);
        allZ.setChecked(allZones[0]);
        body.addView(Neo.switchRow(ctx, "zone", 0xFF19D3FF, Txt.s(R.string.restricted_all_zones),
                Txt.s(R.string.restricted_all_zones_sub), allZ));
        LinearLayout zoneList = new LinearLayout(ctx); zoneList.setOrientation(LinearLayout.VERTICAL);
        body.addView(zoneList);
        // Without a service the zone list is empty and only the "no zones" hint appears. Saving
        // then succeeds only with "all zones" on.
        List<ChannelStore.Zone> all = svc != null ? svc.store().zones() : new ArrayList<>();
        if (all.isEmpty()) zoneList.addView(Neo.sheetHint(ctx, Txt.s(R.string.restricted_no_zones)));
        for (ChannelStore.Zone z : all) {
            Neo.NeonSwitch sw = new Neo.NeonSwitch(ctx);
            // Zones are tracked by name. A saved name with no matching zone here gets no switch
            // but stays in the set and is saved again.
            sw.setChecked(zones.contains(z.name));
            zoneList.addView(Neo.switchRow(ctx, "zone", 0xFF2BEA7A, z.name,
                    Txt.p(R.plurals.restricted_zone_channels, z.numbers.length, z.numbers.length), sw));
            final String n = z.name;
            sw.setOnChange(v -> { if (v) zones.add(n); else zones.remove(n); });
        }
        // Switching "all zones" on only hides the per-zone list. The individual selection is kept
        // in case it is switched off again.
        allZ.setOnChange(v -> { allZones[0] = v; zoneList.setVisibility(v ? View.GONE : View.VISIBLE); });
        // Applied once directly so the initial visibility matches the prefilled value without
        // waiting for a toggle.
        zoneList.setVisibility(allZones[0] ? View.GONE : View.VISIBLE);
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.restricted_zones_hint)));

        // ── TX ───────────────────────────────────────────────────────────
        body.addView(Neo.sheetSection(ctx, Txt.s(R.string.restricted_transmit)));
        txLabel[0] = Neo.text(ctx, "", 0xFFE2EDF7, 15, Neo.ui(ctx));
        txLabel[0].setPadding((int)(2*d), 0, 0, (int)(6*d));
        body.addView(txLabel[0]);
        LinearLayout txRow = row(ctx);
        TextView txAll = Neo.button(ctx, Txt.s(R.string.restricted_tx_all), null, 0xFF2BEA7A);
        TextView txZone = Neo.button(ctx, Txt.s(R.string.restricted_tx_visible), null, 0xFF19D3FF);
        TextView txNone = Neo.button(ctx, Txt.s(R.string.restricted_tx_none), null, 0xFFFF5468);
        for (TextView b : new TextView[]{txAll, txZone, txNone}) {
            b.setTextSize(14); Neo.fit(b, true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
            lp.setMargins((int)(3*d), 0, (int)(3*d), 0);
            txRow.addView(b, lp);
        }
        body.addView(txRow);
        // txMode 2 selects the "none" line and 1 the "visible zones" line. 0, or any other value,
        // falls through to the "all" line.
        Runnable txUi = () -> txLabel[0].setText(Txt.s(
                txMode[0] == 2 ? R.string.restricted_tx_none_line
                        : txMode[0] == 1 ? R.string.restricted_tx_visible_line : R.string.restricted_tx_all_line));
        txAll.setOnClickListener(v -> { txMode[0] = 0; txUi.run(); });
        txZone.setOnClickListener(v -> { txMode[0] = 1; txUi.run(); });
        txNone.setOnClickListener(v -> { txMode[0] = 2; txUi.run(); });
        // Runs once to fill the label, which was created with empty text.
        txUi.run();

        // ── Režimy ───────────────────────────────────────────────────────
        body.addView(Neo.sheetSection(ctx, Txt.s(R.string.restricted_modes)));
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.restricted_modes_hint)));
        for (String mode : Restriction.MODES) {
            Neo.NeonSwitch sw = new Neo.NeonSwitch(ctx);
            // A switch that is on means the mode is shown; the set stores only the modes switched
            // off.
            sw.setChecked(!hiddenModes.contains(mode));
            modeSw.put(mode, sw);
            int lab = Restricted.modeLabel(mode);
            // A label id of 0 means no string resource, so the raw mode key is shown instead.
            body.addView(Neo.switchRow(ctx, "pkt", 0xFF2BEA7A, lab != 0 ? Txt.s(lab) : mode, "", sw));
            sw.setOnChange(v -> { if (v) hiddenModes.remove(mode); else hiddenModes.add(mode); });
        }

        // ── Co můžou nastavovat ──────────────────────────────────────────
        body.addView(Neo.sheetSection(ctx, Txt.s(R.string.restricted_admin)));
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.restricted_admin_hint)));
        for (String scr : Restriction.ADMIN) {
            Neo.NeonSwitch sw = new Neo.NeonSwitch(ctx);
            sw.setChecked(!hiddenAdmin.contains(scr));
            adminSw.put(scr, sw);
            int lab = Restricted.adminLabel(scr);
            body.addView(Neo.switchRow(ctx, "device", 0xFFFFB020, lab != 0 ? Txt.s(lab) : scr, "", sw));
            sw.setOnChange(v -> { if (v) hiddenAdmin.remove(scr); else hiddenAdmin.add(scr); });
        }

        // ── Po předvolbě srovnej přepínače se stavem formuláře ──
        Runnable refreshSwitches = () -> {
            for (Map.Entry<String, Neo.NeonSwitch> e : modeSw.entrySet())
                e.getValue().setChecked(!hiddenModes.contains(e.getKey()));
            for (Map.Entry<String, Neo.NeonSwitch> e : adminSw.entrySet())
                e.getValue().setChecked(!hiddenAdmin.contains(e.getKey()));
            txUi.run();
        };
        // The preset is built from the current zone choice, but only its transmit mode and hidden
        // mode and admin sets are taken over.
        pRx.setOnClickListener(v -> { Restriction r = Restriction.receiveOnly(allZones[0], zones);
            txMode[0] = r.transmit; hiddenModes.clear(); hiddenModes.addAll(r.hiddenModes);
            hiddenAdmin.clear(); hiddenAdmin.addAll(r.hiddenAdmin); refreshSwitches.run(); });
        pSimple.setOnClickListener(v -> { Restriction r = Restriction.simpleRadio(allZones[0], zones);
            txMode[0] = r.transmit; hiddenModes.clear(); hiddenModes.addAll(r.hiddenModes);
            hiddenAdmin.clear(); hiddenAdmin.addAll(r.hiddenAdmin); refreshSwitches.run(); });
        // "Everything" needs no Restriction factory: transmit mode 0 and nothing hidden.
        pAll.setOnClickListener(v -> { txMode[0] = 0; hiddenModes.clear(); hiddenAdmin.clear(); refreshSwitches.run(); });

        // ── Uložení / zapnutí ──
        body.addView(Neo.sheetSection(ctx, Txt.s(editing ? R.string.restricted_save_section : R.string.restricted_pin_section)));
        body.addView(Neo.sheetHint(ctx, Txt.s(editing ? R.string.restricted_save_hint : R.string.restricted_pin_section_hint)));
        final AlertDialog[] holder = new AlertDialog[1];
        TextView save = Neo.button(ctx, Txt.s(editing ? R.string.restricted_save : R.string.restricted_turn_on),
                "shield", 0xFF2BEA7A);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
        slp.topMargin = (int) (8 * d);
        body.addView(save, slp);
        save.setOnClickListener(v -> {
            // Unless all zones are allowed, at least one zone must be chosen; otherwise nothing is
            // saved and the form stays open.
            if (!allZones[0] && zones.isEmpty()) {
                Toast.makeText(ctx, Txt.s(R.string.restricted_need_zone), Toast.LENGTH_LONG).show();
                return; }
            // Built from the live form state at the moment of the click.
            Restriction r = new Restriction(allZones[0], zones, txMode[0], hiddenModes, hiddenAdmin);
            if (editing) { // úprava: uloží se bez PINu
                Restricted.savePolicy(ctx, r);
                holder[0].dismiss();
                done(ctx, svc, onChange, Txt.s(R.string.restricted_saved));
            } else { // zapnutí: zvol PIN a potvrď ho
                // Chain: choose PIN, confirm it, then turn on. Cancelling, an invalid PIN or a
                // mismatch ends the chain with nothing saved, and the setup sheet stays open so
                // Save can be tapped again. The sheet closes only after turnOn.
                askPin(ctx, pin1 -> askPinAgain(ctx, pin1, () -> {
                    Restricted.turnOn(ctx, r, pin1);
                    holder[0].dismiss();
                    done(ctx, svc, onChange, Txt.s(R.string.restricted_on_done));
                }));
            }
        });
        holder[0] = Neo.showSheet(ctx, body);
    }

    // ── malé stavební bloky ───────────────────────────────────────────────
    private static LinearLayout row(Context ctx) {
        LinearLayout r = new LinearLayout(ctx);
        r.setOrientation(LinearLayout.HORIZONTAL);
        // Children are not shifted to line up text baselines, so equal-weight buttons with
        // different text stay level in the row.
        r.setBaselineAligned(false);
        return r;
    }

    /** Číselné pole na PIN, skryté jako heslo. */
    private static EditText pinField(Context ctx) {
        EditText e = new EditText(ctx);
        // Numeric keyboard with the password variation.
        e.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        e.setHint(Txt.s(R.string.restricted_pin_hint));
        e.setSingleLine(true);
        // The mask is also set explicitly because the show/hide toggle decides its state by
        // checking for this transformation.
        e.setTransformationMethod(PasswordTransformationMethod.getInstance());
        return e;
    }

    /** Řádek s PINem a tlačítkem "zobrazit"/"skrýt". */
    private static LinearLayout pinView(Context ctx, EditText pw) {
        LinearLayout r = row(ctx);
        r.setGravity(android.view.Gravity.CENTER_VERTICAL);
        int p = (int) (20 * Theme.dp(ctx));
        r.setPadding(p, 0, p, 0);
        r.addView(pw, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView show = Neo.text(ctx, Txt.s(R.string.restricted_pin_show), 0xFF19D3FF, 14, Neo.uiMedium(ctx));
        int tp = (int) (10 * Theme.dp(ctx)); show.setPadding(tp, tp, tp, tp);
        show.setOnClickListener(v -> {
            // The current transformation decides the toggle direction: masked becomes plain and
            // plain becomes masked.
            boolean masked = pw.getTransformationMethod() instanceof PasswordTransformationMethod;
            pw.setTransformationMethod(masked ? null : PasswordTransformationMethod.getInstance());
            // Changing the transformation resets the cursor, so it is moved back to the end of the
            // typed PIN.
            pw.setSelection(pw.getText().length());
            show.setText(Txt.s(masked ? R.string.restricted_pin_hide : R.string.restricted_pin_show));
        });
        r.addView(show);
        return r;
    }

    /** Vytvoří a ukáže PIN dialog; po zavření schová klávesnici. */
    private static AlertDialog showPin(AlertDialog.Builder b, EditText pw) {
        AlertDialog d = b.create();
        // Every PIN dialog hides the soft keyboard when it closes, whichever button closed it.
        d.setOnDismissListener(x -> quietKeyboard(pw));
        d.show();
        return d;
    }

    /** Sundá fokus z pole a schová klávesnici. */
    static void quietKeyboard(View edit) {
        // Any exception while hiding the keyboard is ignored, so closing a dialog never fails
        // because of it.
        try {
            edit.clearFocus();
            Context c = edit.getContext();
            InputMethodManager imm =
                    (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        } catch (Throwable ignored) { }
    }

    /**
     * Receives a PIN that has already passed validation.
     */
    interface PinSink { void pin(String value); }

    private static void askPin(Context ctx, PinSink sink) {
        EditText pw = pinField(ctx);
        showPin(new AlertDialog.Builder(ctx)
                .setTitle(Txt.s(R.string.restricted_choose_pin))
                .setMessage(Txt.s(R.string.restricted_pin_rule))
                .setView(pinView(ctx, pw))
                .setPositiveButton(Txt.s(R.string.restricted_next), (dd, w) -> {
                    String t = pw.getText().toString().trim();
                    // An invalid PIN shows the rule as a toast and the dialog closes without
                    // calling the sink.
                    if (!RestrictionLock.validPin(t))
                        Toast.makeText(ctx, Txt.s(R.string.restricted_pin_rule), Toast.LENGTH_SHORT).show();
                    else sink.pin(t);
                })
                .setNegativeButton(Txt.s(R.string.common_cancel), null), pw);
    }

    private static void askPinAgain(Context ctx, String first, Runnable onMatch) {
        EditText pw = pinField(ctx);
        showPin(new AlertDialog.Builder(ctx)
                .setTitle(Txt.s(R.string.restricted_pin_again))
                .setView(pinView(ctx, pw))
                .setPositiveButton(Txt.s(R.string.restricted_pin_again_button), (dd, w) -> {
                    // The trimmed re-entry must equal the first PIN exactly; otherwise the chain
                    // stops with a toast.
                    if (first.equals(pw.getText().toString().trim())) onMatch.run();
                    else Toast.makeText(ctx, Txt.s(R.string.restricted_pin_differ), Toast.LENGTH_LONG).show();
                })
                .setNegativeButton(Txt.s(R.string.common_cancel), null), pw);
    }
}
