/*
 * Free tuning. show() opens a sheet over a copy of the service's VFO channel: RX and TX in MHz
 * with the band-plan line, simplex and swap, FM or DMR, bandwidth, power and tones for FM, call
 * type, number, colour code, slot and RX groups for DMR, and the step the intercom's arrows use
 * while the VFO is on. Tune checks the form as the web's /api/vfo does and hands the channel to
 * applyVfo; Off leaves the VFO; Save as channel stores the form as a new memory channel.
 * bandPlanLine() is the live band-plan text the channel editor also shows, and step() moves the
 * tuned VFO by one step for the intercom's arrows.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solravio.BandPlan;
import com.zalbemex.ChannelStore;
import com.zalbemex.DeviceProfile;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.Restricted;
import com.zalbemex.RxGroupList;
import com.zalbemex.radio.dsp.ToneTable;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.web.WebHost;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.IntConsumer;

/** The VFO sheet and the band-plan line. */
public final class VfoDialog {
    private VfoDialog() {}

    /** Arrow steps offered, in Hz: the list the web page offers. */
    private static final int[] STEPS = WebHost.VFO_STEPS;

    /**
     * A line under the RX and TX fields naming the band-plan use of each frequency; it follows
     * every edit and hides while neither field holds a frequency.
     */
    public static View bandPlanLine(Context c, EditText rx, EditText tx) {
        // Picks one of three forms. With RX set and TX empty or equal, it shows one combined line,
        // e.g. 145.500 with TX empty. With RX and a different TX, it shows an RX line and a TX
        // line. With only TX, it shows a TX line. With neither, the text is empty and the view is
        // gone.
        TextView line = Neo.sheetHint(c, "");
        Runnable update = () -> {
            long r = hz(rx), t = hz(tx);
            String s = r > 0 && (t <= 0 || t == r) ? Txt.s(R.string.intercom_vfo_bandplan_both, BandPlan.line(r))
                    : r > 0 ? Txt.s(R.string.intercom_vfo_bandplan_rx, BandPlan.line(r))
                            + "\n" + Txt.s(R.string.intercom_vfo_bandplan_tx, BandPlan.line(t))
                    : t > 0 ? Txt.s(R.string.intercom_vfo_bandplan_tx, BandPlan.line(t)) : "";
            line.setText(s);
            line.setVisibility(s.isEmpty() ? View.GONE : View.VISIBLE);
        };
        // The same watcher sits on both fields, so an edit to either one recomputes the whole
        // line.
        TextWatcher w = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int n) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int n) {}
            @Override public void afterTextChanged(Editable e) { update.run(); }
        };
        rx.addTextChangedListener(w);
        tx.addTextChangedListener(w);
        // Runs once now so the line matches the prefilled values before any edit.
        update.run();
        return line;
    }

    /** A field's MHz as Hz; 0 when it holds no number. */
    private static long hz(EditText e) {
        try {
            // Converts MHz to whole Hz by rounding, e.g. "145.5" becomes 145500000. A parse that
            // throws gives 0, which callers treat as no frequency.
            return Math.round(Txt.parseDecimal(e.getText().toString().trim()) * 1e6);
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    /** Moves the tuned VFO by one step, keeping the TX offset; refused outside the bands. */
    static void step(Context c, RadioService svc, int dir) {
        // Works on a copy, so a refused step leaves the VFO untouched. For example, RX 145.600 and
        // TX 145.000 give an offset of -600000 Hz. One +12500 Hz step then gives RX 145.6125 and
        // TX 145.0125, and both must lie in a band before applyVfo.
        ChannelStore.Channel v = svc.vfoCopy(svc.vfoChannel());
        int off = v.txFreq - v.rxFreq;
        v.rxFreq += dir * svc.vfoStepHz();
        v.txFreq = v.rxFreq + off;
        if (!ChannelStore.inBand(v.rxFreq) || !ChannelStore.inBand(v.txFreq)) {
            toast(c, Txt.s(R.string.intercom_vfo_out_of_band_toast, DeviceProfile.detect().bandsText()));
            return;
        }
        v.name = "";
        svc.applyVfo(v);
    }

    /** The VFO sheet. */
    public static void show(Context c, RadioService svc) {
        float d = Theme.dp(c);
        DeviceProfile p = svc.profile();
        // The form edits a copy, so a refused Tune leaves the VFO as it was.
        ChannelStore.Channel v = svc.vfoCopy(svc.vfoChannel());
        // Type 1 is the FM form (see the mode chips). An M17 channel, or a digital channel on a
        // radio without DMR, opens as FM because the sheet offers no other form for it.
        if (v.isM17() || (v.isDigital() && !p.dmr())) v.type = 1;
        // RX groups are edited in this list, and read writes them back into v only on Tune or
        // Save.
        List<Integer> groups = new ArrayList<>();
        for (int g : v.groups) groups.add(g);
        // The step sits in a one-element array so the chip lambda can change it. It reaches the
        // service only when Tune succeeds.
        int[] step = {svc.vfoStepHz()};

        LinearLayout body = Neo.sheetBody(c, "VFO", "vfo");
        body.addView(Neo.sheetHint(c, Txt.s(R.string.intercom_vfo_hint)));
        EditText rx = field(c, body, Txt.s(R.string.intercom_vfo_rx_mhz), mhz(v.rxFreq), true);
        EditText tx = field(c, body, Txt.s(R.string.intercom_vfo_tx_mhz), mhz(v.txFreq), true);
        body.addView(bandPlanLine(c, rx, tx));
        TextView offset = Neo.sheetHint(c, "");
        body.addView(offset);
        // Visible only when both fields hold different frequencies. For RX 145.600 and TX 145.000,
        // it passes -0.6 MHz to Txt.signed with three decimals.
        Runnable showOffset = () -> {
            long r = hz(rx), t = hz(tx);
            offset.setVisibility(r > 0 && t > 0 && r != t ? View.VISIBLE : View.GONE);
            offset.setText(Txt.s(R.string.intercom_vfo_offset_hint, Txt.signed((t - r) / 1e6, 3)));
        };
        TextWatcher ow = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int n) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int n) {}
            @Override public void afterTextChanged(Editable e) { showOffset.run(); }
        };
        rx.addTextChangedListener(ow);
        tx.addTextChangedListener(ow);
        showOffset.run();
        LinearLayout pair = new LinearLayout(c);
        TextView simplex = Neo.button(c, Txt.s(R.string.intercom_vfo_simplex), null, Neo.CYAN);
        TextView swap = Neo.button(c, "\u21C5", null, Neo.CYAN);
        swap.setContentDescription(Txt.s(R.string.intercom_vfo_pair_swapped));
        pair.addView(simplex, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout.LayoutParams sl = new LinearLayout.LayoutParams((int) (64 * d), -2);
        sl.leftMargin = (int) (8 * d);
        pair.addView(swap, sl);
        body.addView(pair);
        // Copying the RX text into TX fires the watchers, so the offset hint hides and the
        // band-plan line merges into one.
        simplex.setOnClickListener(x -> tx.setText(rx.getText()));
        // Swaps through a saved string, since setting RX first would lose its old text.
        swap.setOnClickListener(x -> {
            String r = rx.getText().toString();
            rx.setText(tx.getText());
            tx.setText(r);
            toast(c, Txt.s(R.string.intercom_vfo_pair_swapped));
        });

        LinearLayout fm = new LinearLayout(c), dmr = new LinearLayout(c);
        fm.setOrientation(LinearLayout.VERTICAL);
        dmr.setOrientation(LinearLayout.VERTICAL);
        // Mode chips appear only on DMR radios. The DMR chip (index 1) sets type 0 and the FM chip
        // sets type 1, and each switches which of the two sections shows.
        if (p.dmr()) {
            chips(c, body, null, new String[]{Txt.s(R.string.intercom_vfo_mode_fm),
                    Txt.s(R.string.intercom_vfo_mode_dmr)}, v.isDigital() ? 1 : 0, i -> {
                v.type = i == 1 ? 0 : 1;
                fm.setVisibility(i == 1 ? View.GONE : View.VISIBLE);
                dmr.setVisibility(i == 1 ? View.VISIBLE : View.GONE);
            });
        }
        // Only a stored power of 1 preselects high; any other value shows low until a chip is
        // tapped.
        chips(c, body, Txt.s(R.string.intercom_vfo_power), new String[]{Txt.s(R.string.intercom_vfo_power_low),
                Txt.s(R.string.intercom_vfo_power_high)}, v.power == 1 ? 1 : 0, i -> v.power = i);
        body.addView(fm);
        body.addView(dmr);
        fm.setVisibility(v.isDigital() ? View.GONE : View.VISIBLE);
        dmr.setVisibility(v.isDigital() ? View.VISIBLE : View.GONE);

        // FM: bandwidth and the two tones.
        chips(c, fm, Txt.s(R.string.intercom_vfo_bandwidth), new String[]{Txt.s(R.string.intercom_vfo_band_narrow),
                Txt.s(R.string.intercom_vfo_band_wide)}, v.band == 0 ? 0 : 1, i -> v.band = i);
        // Two calls give separate RX and TX tone buttons; the boolean selects which pair of
        // channel fields each one edits.
        toneRow(c, fm, v, false);
        toneRow(c, fm, v, true);

        // DMR: call type and number, colour code, slot and RX groups.
        chips(c, dmr, Txt.s(R.string.intercom_vfo_call_type), new String[]{Txt.s(R.string.intercom_vfo_call_private),
                Txt.s(R.string.intercom_vfo_call_group), Txt.s(R.string.intercom_vfo_call_all)},
                Math.max(0, Math.min(2, v.contactType)), i -> v.contactType = i);
        // A call number of 0 or less shows an empty field, which parse then reads as its default.
        EditText call = field(c, dmr, Txt.s(R.string.intercom_vfo_call_number),
                v.txContact > 0 ? String.valueOf(v.txContact) : "", false);
        dmr.addView(Neo.sheetHint(c, Txt.s(R.string.intercom_vfo_id_override)));
        EditText cc = field(c, dmr, Txt.s(R.string.intercom_vfo_colour_code), String.valueOf(v.cc), false);
        // Slot chips appear only when the profile has time slots, and a pick sets both the receive
        // and transmit slot.
        if (p.timeSlots) {
            chips(c, dmr, Txt.s(R.string.intercom_vfo_slot), new String[]{Txt.s(R.string.intercom_vfo_time_slot, 1),
                    Txt.s(R.string.intercom_vfo_time_slot, 2)}, v.inSlot == 1 ? 1 : 0, i -> v.inSlot = v.outSlot = i);
        }
        TextView rxl = Neo.button(c, Txt.s(R.string.intercom_vfo_rx_groups, RxGroupList.toField(groups)), "channels", Neo.CYAN);
        LinearLayout.LayoutParams gl = new LinearLayout.LayoutParams(-1, -2);
        gl.topMargin = (int) (8 * d);
        dmr.addView(rxl, gl);
        // The pinned ID comes from the current call type and the number typed now, with an empty
        // field counting as 0. The editor's result replaces the list and the button text.
        rxl.setOnClickListener(x -> RxListEditor.open(c, svc, null, groups,
                RxGroupList.pinned(v.contactType, parse(call, 0)), ids -> {
                    groups.clear();
                    groups.addAll(ids);
                    rxl.setText(Txt.s(R.string.intercom_vfo_rx_groups, RxGroupList.toField(groups)));
                }));

        // Step labels are in kHz, with no decimals for whole kHz and two otherwise, e.g. 25000
        // gives 25 and 12500 gives 12.5 to two places. If the current step is not in the list, the
        // first chip is selected.
        String[] stepNames = new String[STEPS.length];
        int stepAt = 0;
        for (int i = 0; i < STEPS.length; i++) {
            stepNames[i] = Txt.decimal(STEPS[i] / 1000.0, STEPS[i] % 1000 == 0 ? 0 : 2);
            if (STEPS[i] == step[0]) stepAt = i;
        }
        chips(c, body, Txt.s(R.string.intercom_vfo_arrow_step), stepNames, stepAt, i -> step[0] = STEPS[i]);

        TextView tune = Neo.button(c, Txt.s(R.string.intercom_vfo_tune), "vfo", Neo.AMBER);
        TextView save = Neo.button(c, Txt.s(R.string.intercom_vfo_save_as_channel), "plus", Neo.CYAN);
        TextView off = Neo.button(c, Txt.s(R.string.intercom_vfo_off), "close", Neo.RED);
        for (TextView b : new TextView[]{tune, save, off}) {
            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(-1, -2);
            bl.topMargin = (int) (10 * d);
            body.addView(b, bl);
        }
        // Off is offered only while the VFO is active.
        off.setVisibility(svc.vfoActive() ? View.VISIBLE : View.GONE);
        AlertDialog dlg = Neo.showSheet(c, body);

        // A refused read leaves the sheet open with a toast. On success the name and position are
        // cleared, the step is stored, and then the channel is applied.
        tune.setOnClickListener(x -> {
            String err = read(v, rx, tx, call, cc, groups);
            if (err != null) { toast(c, err); return; }
            v.name = "";
            v.lat = v.lon = 0;
            svc.setVfoStepHz(step[0]);
            svc.applyVfo(v);
            dlg.dismiss();
        });
        off.setOnClickListener(x -> { svc.exitVfo(); dlg.dismiss(); });
        save.setOnClickListener(x -> {
            // The permission check comes before validation, so a user without rights gets the
            // refusal toast even for a bad form.
            if (!svc.adminAllowed("editChannels")) { toast(c, Restricted.refused()); return; }
            String err = read(v, rx, tx, call, cc, groups);
            if (err != null) { toast(c, err); return; }
            EditText name = new EditText(c);
            name.setSingleLine(true);
            name.setText(Txt.s(R.string.intercom_vfo_default_channel_name, Txt.freqMhz(v.rxFreq, 4)));
            new AlertDialog.Builder(c).setTitle(Txt.s(R.string.intercom_vfo_name_prompt)).setView(name)
                    .setPositiveButton(Txt.s(R.string.common_save), (di, w) -> {
                        // Saves a further copy with id 0, so the store creates a new channel and
                        // the form's channel stays free for another Tune or Save.
                        ChannelStore.Channel ch = svc.vfoCopy(v);
                        ch.id = 0;
                        ch.name = ChannelStore.fitName(name.getText().toString().trim());
                        svc.saveChannel(ch, true);
                        toast(c, Txt.s(R.string.intercom_vfo_saved_toast, ch.name));
                        dlg.dismiss();
                    })
                    .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
        });
    }

    /**
     * Copies the form onto v; returns the toast that says what is wrong, or null. Frequencies
     * must lie in the radio's bands; a DMR call needs a number unless it is an all-call, and a
     * group call listens to its own group too.
     */
    private static String read(ChannelStore.Channel v, EditText rx, EditText tx, EditText call,
                               EditText cc, List<Integer> groups) {
        // An empty RX is refused outright. An empty TX means simplex and takes the RX value, while
        // text that is not a number turns into 0 and fails the next check.
        String rs = rx.getText().toString().trim(), ts = tx.getText().toString().trim();
        if (rs.isEmpty()) return Txt.s(R.string.intercom_vfo_need_rx_toast);
        long r = hz(rx), t = ts.isEmpty() ? r : hz(tx);
        if (r <= 0 || t <= 0) return Txt.s(R.string.intercom_vfo_check_numbers_toast);
        if (!ChannelStore.inBand((int) r) || !ChannelStore.inBand((int) t))
            return Txt.s(R.string.intercom_vfo_out_of_band_toast, DeviceProfile.detect().bandsText());
        // The frequencies are written before the DMR checks. A later refusal can leave v changed,
        // but v is only the sheet's copy, not the VFO.
        v.rxFreq = (int) r;
        v.txFreq = (int) t;
        if (v.isDigital()) {
            // An empty or non-numeric call or colour code reads as -1 and is refused. The colour
            // code must be 0 to 15, and a call number of 0 passes only for call type 2.
            int n = parse(call, -1), code = parse(cc, -1);
            if (n < 0 || n > RxGroupList.MAX_ID || code < 0 || code > 15)
                return Txt.s(R.string.intercom_vfo_check_numbers_toast);
            if (v.contactType != 2 && n <= 0) return Txt.s(R.string.intercom_vfo_need_call_toast);
            // For a group call, the call number joins the RX list through withPinned before the
            // list is measured against the limit.
            List<Integer> g = v.contactType == 1 ? RxGroupList.withPinned(groups, n) : groups;
            if (g.size() > RxGroupList.MAX) return Txt.s(R.string.intercom_vfo_too_many_groups_toast, RxGroupList.MAX);
            v.txContact = n;
            v.cc = code;
            // The groups array is rebuilt to the final list's exact size.
            v.groups = new int[g.size()];
            for (int i = 0; i < g.size(); i++) v.groups[i] = g.get(i);
        }
        // The band follows the receive frequency.
        v.band = ChannelStore.band(v.rxFreq, v.band);
        // Null tells the callers that v now holds a valid channel.
        return null;
    }

    /** A field's whole number; dflt when empty, -1 when it is not a number. */
    private static int parse(EditText e, int dflt) {
        // An empty field gives the caller's default; any other text that is not an int gives -1.
        String s = e.getText().toString().trim();
        if (s.isEmpty()) return dflt;
        try { return Integer.parseInt(s); } catch (NumberFormatException x) { return -1; }
    }

    private static String mhz(int hz) {
        // Uses five decimals with a dot in any locale, e.g. 145612500 gives "145.61250". A
        // frequency of 0 or less gives an empty field, so the hint shows instead.
        return hz > 0 ? String.format(Locale.US, "%.5f", hz / 1e6) : "";
    }

    /** A labelled number field in a row card. */
    private static EditText field(Context c, LinearLayout into, String label, String value, boolean decimal) {
        // Frequency fields allow a decimal point, while the call number and colour code fields
        // take digits only.
        float d = Theme.dp(c);
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackground(Neo.rowCard(c));
        row.setPadding((int) (12 * d), (int) (6 * d), (int) (12 * d), (int) (6 * d));
        row.addView(Neo.label(c, label, Neo.MUTED, 12f, false));
        EditText e = new EditText(c);
        e.setText(value);
        e.setInputType(InputType.TYPE_CLASS_NUMBER | (decimal ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
        e.setTextSize(17f);
        e.setTextColor(Neo.TEXT);
        e.setTypeface(Neo.mono(c));
        e.setSingleLine(true);
        e.setBackground(null);
        e.setPadding(0, (int) (2 * d), 0, (int) (2 * d));
        row.addView(e);
        LinearLayout.LayoutParams rl = new LinearLayout.LayoutParams(-1, -2);
        rl.topMargin = (int) (6 * d);
        into.addView(row, rl);
        return e;
    }

    /** A caption (when given) and a row of pill choices; a tap selects one and reports it. */
    private static void chips(Context c, LinearLayout into, String label, String[] names, int selected,
                              IntConsumer onPick) {
        // A tap restyles every cell, so exactly one stays highlighted, and then reports the index.
        // An initial index outside the list highlights none. Without a caption, top padding takes
        // the caption's place.
        float d = Theme.dp(c);
        if (label != null) into.addView(Neo.sheetSection(c, label));
        LinearLayout row = new LinearLayout(c);
        TextView[] cells = new TextView[names.length];
        for (int i = 0; i < names.length; i++) {
            TextView t = Neo.text(c, names[i], Neo.TEXT, 14, Neo.ui(c));
            t.setGravity(android.view.Gravity.CENTER);
            t.setPadding(0, (int) (9 * d), 0, (int) (9 * d));
            t.setSingleLine(true);
            Neo.pillStyle(t, i == selected, Neo.CYAN);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            if (i > 0) lp.leftMargin = (int) (6 * d);
            row.addView(t, lp);
            cells[i] = t;
            int at = i;
            t.setOnClickListener(x -> {
                for (int k = 0; k < cells.length; k++) Neo.pillStyle(cells[k], k == at, Neo.CYAN);
                onPick.accept(at);
            });
        }
        if (label == null) row.setPadding(0, (int) (10 * d), 0, 0);
        into.addView(row);
    }

    /** The RX or TX tone: a button naming it, which picks the kind and then the code. */
    private static void toneRow(Context c, LinearLayout into, ChannelStore.Channel v, boolean tx) {
        // The kind chosen from the first list is stored directly as the tone type: 0 none, 1
        // CTCSS, 2 DCS, 3 inverted DCS. None sets code 0 at once. Any other kind opens a second
        // list, sized to the CTCSS table for kind 1 or to DCS_COUNT for both DCS kinds, and the
        // chosen index becomes the sub code.
        into.addView(Neo.sheetSection(c, Txt.s(tx ? R.string.intercom_vfo_tx_tone : R.string.intercom_vfo_rx_tone)));
        TextView b = Neo.button(c, toneName(tx ? v.txType : v.rxType, tx ? v.txSubCode : v.rxSubCode), null, Neo.CYAN);
        into.addView(b);
        String[] kinds = {Txt.s(R.string.intercom_vfo_tone_none), "CTCSS", "DCS",
                Txt.s(R.string.intercom_vfo_tone_dcs_inverted)};
        b.setOnClickListener(x -> new AlertDialog.Builder(c).setItems(kinds, (d1, kind) -> {
            IntConsumer set = code -> {
                if (tx) { v.txType = kind; v.txSubCode = code; } else { v.rxType = kind; v.rxSubCode = code; }
                b.setText(toneName(kind, code));
            };
            if (kind == 0) { set.accept(0); return; }
            String[] codes = new String[kind == 1 ? ToneTable.CTCSS.length : ToneTable.DCS_COUNT];
            for (int i = 0; i < codes.length; i++) codes[i] = ToneTable.toneLabel(kind, i);
            new AlertDialog.Builder(c).setTitle(kinds[kind]).setItems(codes, (d2, code) -> set.accept(code)).show();
        }).show());
    }

    private static String toneName(int type, int code) {
        // Type 0 has no code to label, so it shows the "none" text.
        return type == 0 ? Txt.s(R.string.intercom_vfo_tone_none) : ToneTable.toneLabel(type, code);
    }

    private static void toast(Context c, String s) {
        Toast.makeText(c, s, Toast.LENGTH_SHORT).show();
    }
}
