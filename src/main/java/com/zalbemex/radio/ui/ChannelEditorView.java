/*
 * Builds a scrollable edit form for one radio channel inside a LinearLayout, with a header that
 * holds back and save buttons, and hands control back through the Done callback. The constructor
 * builds the header and then calls build(), which creates every row through textInto and
 * choiceInto. Choice rows write into the channel object as soon as they are tapped, while text
 * fields are read only by apply() when Save is pressed. refreshGroups shows the DMR, analog or M17
 * block according to the channel type, and refreshHistory waits for attach() to supply the
 * RadioService. Contact, talkgroup-list and RX-list lookups go through the hosting MainActivity's
 * service and do nothing when that service is absent.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.ChannelStore;
import com.zalbemex.DeviceProfile;
import com.zalbemex.GeoLink;
import com.zalbemex.MainActivity;
import com.zalbemex.NetWatch;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.RxGroupList;
import com.zalbemex.StationPosition;
import com.zalbemex.radio.dsp.ToneTable;
import com.solravio.NetFinder;
import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Channel edit form as an embeddable view (no system dialog). Returns to the
 * caller through {@link Done}: back (not saved) or save.
 * Every field row has an ℹ button that opens its explanation.
 */
public class ChannelEditorView extends LinearLayout {

    /** Callback on leaving the editor: the channel and whether it was saved. */
    public interface Done {
        /**
         * Called with saved=true only after apply() has validated the form and written it into the
         * channel. On back, saved is false, but the channel may still carry values that choice
         * rows wrote at tap time.
         */
        void onDone(ChannelStore.Channel channel, boolean saved);
    }

    /**
     * The channel being edited in place. Choice rows and apply() both write into this same object,
     * which is also the object onDone receives.
     */
    private final ChannelStore.Channel ch;
    /**
     * True for a channel not yet stored. It selects the "new" title, forces the analog type on
     * devices without DMR, and replaces the nets and history blocks with hints.
     */
    private final boolean isNew;
    private final Done done;
    private final LinearLayout form;

    /**
     * Text fields whose contents reach the channel only in apply(). The name, rx, tx and groups
     * fields are also read by helpers while the form is open.
     */
    private EditText name, rx, tx, call, groups, key, notes, m17Dest;
    /**
     * Decimal-degree fields. Both empty means no position, stored as 0,0; apply() refuses a
     * position where only one of the two is filled.
     */
    private EditText lat, lon;   // channel position
    /**
     * Cleared and rebuilt by refreshNets after every add, edit or delete.
     */
    private LinearLayout netsBox;   // manual nets on this channel
    /**
     * Null until attach() is called; while it is null, the history block shows only a hint.
     */
    private RadioService svc;       // set later through attach
    /**
     * Cleared and refilled by refreshHistory, both during build and again on attach.
     */
    private LinearLayout historyBox;
    /** true → the call ID is picked from the contacts list instead of being typed. */
    private boolean callFromContacts;
    /**
     * The two alternative call rows that showCallSource toggles so that exactly one is visible.
     * Both are null until build creates them, and showCallSource returns early while either one is
     * null.
     */
    private View callTypedRow, callPickRow;
    private TextView callPickV;
    /**
     * Value labels of the two tone-code rows. These rows have no option list of their own; their
     * text comes from toneName or from the pickTone dialog.
     */
    private TextView txCodeV, rxCodeV; // current TX/RX tone code values
    /**
     * The per-type blocks whose visibility refreshGroups sets from ch.type.
     */
    private LinearLayout digitalGroup, analogGroup, m17Group;

    /**
     * The array index equals ch.txType or ch.rxType: 0 means no tone, 1 means CTCSS, and 2 and 3
     * are the two DCS variants. toneName and pickTone treat types 2 and 3 alike.
     */
    private static String[] toneTypes() {
        return new String[]{Txt.s(R.string.channel_editor_tone_none), "CTCSS", "DCS", Txt.s(R.string.channel_editor_tone_dcs_inverted)};
    }

    /**
     * Field help as pairs {fieldId, text}, so the web page can show the same
     * explanations as the editor. Built at call time.
     */
    public static String[][] helpForWeb() {
        // Each field id is paired with the text of its matching H_ helper. Because of this, the
        // band and VHF notes follow whatever device DeviceProfile.detect() reports at the moment
        // of the call. H_NOSLOT, H_CALLFROM, H_CALLPICK and H_MAPS are shown only inside the
        // editor and have no entry here.
        return new String[][] {
                {"name", H_NAME()}, {"notes", H_NOTES()}, {"type", H_TYPE()}, {"tx", H_TX()}, {"rx", H_RX()},
                {"pos", H_POS()}, {"power", H_POWER()}, {"rxOnly", H_RXONLY()}, {"monitor", H_MON()}, {"band", H_BAND()}, {"relay", H_RELAY()},
                {"cc", H_CC()}, {"mode", H_MODE()}, {"slot", H_SLOT()}, {"contactType", H_CTYPE()}, {"call", H_CALL()},
                {"groups", H_GROUPS()}, {"encrypt", H_ENC()}, {"key", H_KEY()}, {"interrupt", H_INT()},
                {"sq", H_SQ()}, {"softSq", H_SOFTSQ()}, {"softSqLevel", H_SOFTSQ_LVL()}, {"txType", H_TXT()}, {"txTone", H_TXC()},
                {"rxType", H_RXT()}, {"rxTone", H_RXC()}, {"m17dest", H_M17()}, {"can", H_CAN()},
        };
    }

    /**
     * Help texts are resolved through Txt on every call and never cached, so a row built later
     * picks up the current language.
     */
    private static String H_NOTES() { return Txt.s(R.string.channel_editor_h_notes); }
    /**
     * The 32 passed into the text is the same limit that nameCounter enforces on the name field
     * and that the counter displays.
     */
    private static String H_NAME() { return Txt.s(R.string.channel_editor_h_name, 32); }
    private static String H_TYPE() { return Txt.s(R.string.channel_editor_h_type); }
    private static String H_M17() { return Txt.s(R.string.channel_editor_h_m17); }
    private static String H_CAN() { return Txt.s(R.string.channel_editor_h_can); }
    // Frequency help names the bands of the detected device.
    private static String H_TX() { return Txt.s(R.string.channel_editor_h_tx, DeviceProfile.detect().bandsText()); }
    private static String H_RX() { return Txt.s(R.string.channel_editor_h_rx, DeviceProfile.detect().bandsText()); }
    private static String H_POS() { return Txt.s(R.string.channel_editor_h_pos); }
    private static String H_RXONLY() { return Txt.s(R.string.channel_editor_h_rxonly); }
    private static String H_MON() { return Txt.s(R.string.channel_editor_h_monitor); }
    private static String H_POWER() { return Txt.s(R.string.channel_editor_h_power); }
    // Band help depends on whether the device is wide-only on VHF.
    private static String H_BAND() {
        // vhfWideOnly selects the help text for devices restricted to wide band on VHF; every
        // other device gets the general band text.
        return Txt.s(DeviceProfile.detect().vhfWideOnly
                ? R.string.channel_editor_h_band
                : R.string.channel_editor_h_band_any);
    }
    private static String H_RELAY() { return Txt.s(R.string.channel_editor_h_relay); }
    private static String H_CC() { return Txt.s(R.string.channel_editor_h_cc); }
    private static String H_MODE() { return Txt.s(R.string.channel_editor_h_mode); }
    /**
     * Shown in place of the mode and slot rows when the device reports no time slots.
     */
    private static String H_NOSLOT() { return Txt.s(R.string.channel_editor_h_noslot); }
    private static String H_SLOT() { return Txt.s(R.string.channel_editor_h_slot); }
    private static String H_CTYPE() { return Txt.s(R.string.channel_editor_h_ctype); }
    private static String H_CALLFROM() { return Txt.s(R.string.channel_editor_h_callfrom); }
    private static String H_CALLPICK() { return Txt.s(R.string.channel_editor_h_callpick); }
    private static String H_CALL() { return Txt.s(R.string.channel_editor_h_call); }
    private static String H_GROUPS() { return Txt.s(R.string.channel_editor_h_groups); }
    private static String H_ENC() { return Txt.s(R.string.channel_editor_h_enc); }
    private static String H_KEY() { return Txt.s(R.string.channel_editor_h_key); }
    private static String H_INT() { return Txt.s(R.string.channel_editor_h_int); }
    private static String H_SQ() { return Txt.s(R.string.channel_editor_h_sq); }
    private static String H_SOFTSQ() { return Txt.s(R.string.channel_editor_h_softsq); }
    private static String H_SOFTSQ_LVL() { return Txt.s(R.string.channel_editor_h_softsq_lvl); }
    private static String H_MAPS() { return Txt.s(R.string.channel_editor_h_maps); }
    private static String H_TXT() { return Txt.s(R.string.channel_editor_h_txt); }
    private static String H_TXC() { return Txt.s(R.string.channel_editor_h_txc); }
    private static String H_RXT() { return Txt.s(R.string.channel_editor_h_rxt); }
    private static String H_RXC() { return Txt.s(R.string.channel_editor_h_rxc); }

    /**
     * The channel is edited in place and is not copied. build() needs the form container to exist,
     * so it runs last, after the header and scroll view are set up.
     */
    public ChannelEditorView(Context ctx, ChannelStore.Channel ch, boolean isNew, Done done) {
        super(ctx);
        this.ch = ch; this.isNew = isNew; this.done = done;
        // A model without digital: a new channel is born analog.
        if (isNew && !DeviceProfile.detect().dmr()) ch.type = 1;
        setOrientation(VERTICAL);
        setBackground(Neo.page(ctx));
        setClickable(true); // Swallow touches so they don't reach the views underneath.
        // Density scale factor; every size below is in dp multiplied by it, so 44 * d gives the
        // 44dp height shared by the back and save buttons.
        float d = Theme.dp(ctx);

        // Title differs for a new and an edited channel; the subtitle shows the channel number.
        LinearLayout header = Neo.header(ctx,
                Txt.s(isNew ? R.string.channel_editor_title_new : R.string.channel_editor_title_edit),
                isNew ? Txt.s(R.string.channel_editor_subtitle_new)
                        : Txt.s(R.string.channel_editor_subtitle_number, ch.number));
        ImageView back = Neo.iconButton(ctx, "left", -15084545,
                Txt.s(R.string.channel_editor_cd_back));
        // Back never runs apply(), so edits in the text fields are dropped. Values already written
        // into ch by choice rows remain.
        back.setOnClickListener(v -> this.done.onDone(this.ch, false));
        int b = (int) (44 * d);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(b, b);
        blp.rightMargin = (int) (12 * d);
        // Inserted at index 0 so the back arrow sits before the title block in the header row.
        header.addView(back, 0, blp);
        TextView save = Neo.button(ctx, Txt.s(R.string.common_save), "check", -13899142);
        save.setMinHeight(b);   // Same height as the back button.
        save.setOnClickListener(v -> {
            // apply() shows its own error dialog and returns false on invalid input. In that case
            // onDone is not called and the editor stays open for correction.
            if (apply()) this.done.onDone(this.ch, true);
        });
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, b);
        slp.leftMargin = (int) (8 * d);
        ((LinearLayout) header.findViewWithTag("actions")).addView(save, slp);
        addView(header);

        ScrollView scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        form = new LinearLayout(ctx);
        form.setOrientation(VERTICAL);
        int pad = (int) (16 * d);
        form.setPadding(pad, (int) (4 * d), pad, (int) (28 * d));
        scroll.addView(form);
        // A height of 0 with weight 1 lets the scroll view take all the vertical space left below
        // the header.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));

        // Runs only now, because every section is added into form, which is created just above.
        build();
    }

    private void build() {
        Context ctx = getContext();
        float d = Theme.dp(ctx);
        // Identity and type; device-dependent options come from DeviceProfile.
        section(form, Txt.s(R.string.channel_editor_sec_channel));
        // nameCounter adds its counter into the same column as the field, so it must run right
        // after the row is created.
        name = textInto(form, Txt.s(R.string.channel_editor_l_name), H_NAME(), ch.name, InputType.TYPE_CLASS_TEXT);
        nameCounter(name);
        // Without DMR an analog channel keeps its type fixed (no type choice).
        if (DeviceProfile.detect().dmr() || ch.type != 1) {
            // The option index equals ch.type: 0 is digital, 1 is analog and 2 is M17. Each tap
            // changes the type at once, and refreshGroups swaps the visible block.
            choiceInto(form, Txt.s(R.string.channel_editor_l_type), H_TYPE(),
                    new String[]{Txt.s(R.string.channel_editor_o_digital), Txt.s(R.string.channel_editor_o_analog),
                            "M17"},
                    ch.type, v -> { ch.type = v; refreshGroups(); });
        }
        // Frequencies are stored as integer Hz and shown in MHz with five decimals and a dot in
        // every locale, so 438500000 appears as "438.50000". A value of 0 or less shows an empty
        // field.
        rx = textInto(form, Txt.s(R.string.channel_editor_l_rx), H_RX(),
                ch.rxFreq > 0 ? String.format(Locale.US, "%.5f", ch.rxFreq / 1_000_000.0) : "",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        tx = textInto(form, Txt.s(R.string.channel_editor_l_tx), H_TX(),
                ch.txFreq > 0 ? String.format(Locale.US, "%.5f", ch.txFreq / 1_000_000.0) : "",
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Band plan shortcuts for the RX/TX fields.
        form.addView(VfoDialog.bandPlanLine(getContext(), rx, tx));

        section(form, Txt.s(R.string.channel_editor_sec_radio));
        // Power index 0 is low and 1 is high; the index is stored directly in ch.power.
        choiceInto(form, Txt.s(R.string.channel_editor_l_power), H_POWER(), new String[]{Txt.s(R.string.channel_editor_o_low_power), Txt.s(R.string.channel_editor_o_high_power)}, ch.power,
                v -> ch.power = v);
        choiceInto(form, Txt.s(R.string.channel_editor_l_transmit), H_RXONLY(), new String[]{Txt.s(R.string.channel_editor_o_allowed), Txt.s(R.string.channel_editor_o_rx_only)}, ch.rxOnly ? 1 : 0,
                v -> ch.rxOnly = v == 1);
        choiceInto(form, Txt.s(R.string.channel_editor_l_monitor), H_MON(), new String[]{Txt.s(R.string.common_off), Txt.s(R.string.common_on)}, ch.monitor ? 1 : 0,
                v -> ch.monitor = v == 1);
        // Relay choice only on DMR-capable models.
        if (DeviceProfile.detect().dmr()) {
            // ch.relay uses 1 for disconnect and 2 for normal. Any other stored value is shown as
            // Normal and is rewritten only when the row is tapped.
            choiceInto(form, Txt.s(R.string.channel_editor_l_relay), H_RELAY(), new String[]{Txt.s(R.string.channel_editor_o_disconnect), Txt.s(R.string.channel_editor_o_normal)},
                    ch.relay == 1 ? 0 : 1, v -> ch.relay = v == 0 ? 1 : 2);
        }

        // Digital: color code, time slot, call, groups, encryption
        digitalGroup = new LinearLayout(ctx);
        digitalGroup.setOrientation(VERTICAL);
        form.addView(digitalGroup);
        section(digitalGroup, "DMR");
        // Color code 0 to 15; names(0, 15) makes the row index equal the stored value.
        choiceInto(digitalGroup, Txt.s(R.string.channel_editor_l_cc), H_CC(), names(0, 15), ch.cc, v -> ch.cc = v);
        // Mode and slot only on models with time slots; otherwise a short note.
        if (DeviceProfile.detect().timeSlots) {
            // Mode 4 means double slot. Any other stored mode shows as Direct, and a tap writes
            // either 0 or 4.
            choiceInto(digitalGroup, Txt.s(R.string.channel_editor_l_mode), H_MODE(), new String[]{Txt.s(R.string.channel_editor_o_direct), Txt.s(R.string.channel_editor_o_double_slot)},
                    ch.mode == 4 ? 1 : 0,
                    v -> ch.mode = v == 1 ? 4 : 0);
            // A single tap sets both inSlot and outSlot, so the receive and transmit slots always
            // stay equal.
            choiceInto(digitalGroup, Txt.s(R.string.channel_editor_l_slot), H_SLOT(), new String[]{"TS1", "TS2"},
                    ch.inSlot, v -> { ch.inSlot = v; ch.outSlot = v; });
        } else {
            TextView tdma = Neo.text(ctx, H_NOSLOT(), -9468774, 13,
                    Neo.uiMedium(ctx));
            tdma.setPadding((int) (4 * d), (int) (6 * d), (int) (4 * d), (int) (6 * d));
            digitalGroup.addView(tdma);
        }
        // contactType 0 is private, 1 is group and 2 is all. showCallSource reruns because the
        // contact list is filtered by this type.
        choiceInto(digitalGroup, Txt.s(R.string.channel_editor_l_ctype), H_CTYPE(), new String[]{Txt.s(R.string.channel_editor_o_private), Txt.s(R.string.channel_editor_o_group), Txt.s(R.string.channel_editor_o_all)},
                ch.contactType, v -> { ch.contactType = v; showCallSource(); });
        // The form starts in contact mode only when the stored call ID matches a contact of the
        // current call type. With no service, the contact list is empty, so typed mode is chosen.
        callFromContacts = contactFor(ch.txContact, ch.contactType) != null;
        choiceInto(digitalGroup, Txt.s(R.string.channel_editor_l_callfrom), H_CALLFROM(), new String[]{Txt.s(R.string.channel_editor_o_typed), Txt.s(R.string.channel_editor_o_contacts)}, callFromContacts ? 1 : 0,
                v -> { callFromContacts = v == 1; showCallSource(); });
        // Only one of the two call rows is shown: typed number or contact picker.
        callTypedRow = (View) (call = textInto(digitalGroup, Txt.s(R.string.channel_editor_l_call), H_CALL(),
                ch.txContact > 0 ? String.valueOf(ch.txContact) : "",
                InputType.TYPE_CLASS_NUMBER)).getParent().getParent();
        // Passing null options gives a row that does not cycle. showCallSource fills its text, and
        // both the value and the row open pickCallContact.
        callPickV = choiceInto(digitalGroup, Txt.s(R.string.channel_editor_l_callpick), H_CALLPICK(), null, 0, null);
        callPickRow = (View) callPickV.getParent();
        callPickV.setOnClickListener(v -> pickCallContact());
        callPickRow.setOnClickListener(v -> pickCallContact());
        // Sets the initial visibility and picker text now that both call rows exist.
        showCallSource();
        // RX group list: read-only field, a tap opens the list editor.
        groups = textInto(digitalGroup, Txt.s(R.string.channel_editor_l_groups), H_GROUPS(),
                join(ch.groups), InputType.TYPE_CLASS_TEXT);
        groups.setFocusable(false);
        groups.setCursorVisible(false);
        groups.setSingleLine(false);
        groups.setMaxLines(3);
        groups.setHint(Txt.s(R.string.channel_editor_rxl_field_hint));
        groups.setHintTextColor(-9468774);
        groups.setOnClickListener(v -> openRxList());
        ((View) groups.getParent()).setOnClickListener(v -> openRxList());
        // Saved talkgroup lists, below the group row.
        TextView lists = Neo.button(ctx, Txt.s(R.string.channel_editor_tg_lists_button), "channels", -5206785);
        lists.setTextSize(14);
        LinearLayout.LayoutParams lb = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lb.bottomMargin = (int) (6 * Theme.dp(ctx));
        digitalGroup.addView(lists, lb);
        lists.setOnClickListener(v -> tgListsMenu());
        // encryptSw uses 1 for enabled and 2 for disabled; any other stored value shows as
        // disabled until the row is tapped.
        choiceInto(digitalGroup, Txt.s(R.string.channel_editor_l_enc), H_ENC(), new String[]{Txt.s(R.string.channel_editor_o_disabled), Txt.s(R.string.channel_editor_o_enabled)},
                ch.encryptSw == 1 ? 1 : 0,
                v -> ch.encryptSw = v == 1 ? 1 : 2);
        // The key is read only at save time; apply() then requires exactly 8 characters if
        // encryption is enabled.
        key = textInto(digitalGroup, Txt.s(R.string.channel_editor_l_key), H_KEY(),
                ch.encryptKey == null ? "" : ch.encryptKey, InputType.TYPE_CLASS_TEXT);
        // Uses the same 1 = on, 2 = off scheme as encryption.
        choiceInto(digitalGroup, Txt.s(R.string.channel_editor_l_int), H_INT(), new String[]{Txt.s(R.string.channel_editor_o_int_off), Txt.s(R.string.channel_editor_o_int_on)},
                ch.interrupt == 1 ? 1 : 0,
                v -> ch.interrupt = v == 1 ? 1 : 2);

        // Analog: band, squelch, sub-audio
        analogGroup = new LinearLayout(ctx);
        analogGroup.setOrientation(VERTICAL);
        form.addView(analogGroup);
        section(analogGroup, Txt.s(R.string.channel_editor_sec_analog));
        // Band 0 is narrow and any nonzero value shows as wide. apply() later recomputes the band
        // from the RX frequency through ChannelStore.band.
        choiceInto(analogGroup, Txt.s(R.string.channel_editor_l_band), H_BAND(),
                new String[]{Txt.s(R.string.channel_editor_o_narrow), Txt.s(R.string.channel_editor_o_wide)}, ch.band == 0 ? 0 : 1,
                v -> ch.band = v);
        choiceInto(analogGroup, Txt.s(R.string.channel_editor_l_softsq), H_SOFTSQ(), new String[]{Txt.s(R.string.common_off), Txt.s(R.string.common_on)}, ch.softSq ? 1 : 0,
                v -> ch.softSq = v == 1);
        // Soft squelch level 1..9, clamped for display.
        choiceInto(analogGroup, Txt.s(R.string.channel_editor_l_softsq_level), H_SOFTSQ_LVL(), names(1, 9),
                Math.max(1, Math.min(9, ch.softSqLevel)) - 1, v -> ch.softSqLevel = v + 1);
        // Squelch 0 to 9, where the row index equals the stored value.
        choiceInto(analogGroup, Txt.s(R.string.channel_editor_l_sq), H_SQ(), names(0, 9), ch.sq, v -> ch.sq = v);
        // Tone: a type row (None/CTCSS/DCS/…) plus a code row that opens a picker.
        choiceInto(analogGroup, Txt.s(R.string.channel_editor_l_tx_tone_type), H_TXT(), toneTypes(), ch.txType,
                v -> { ch.txType = v; ch.txSubCode = 0; txCodeV.setText(toneName(ch.txType, ch.txSubCode)); });
        txCodeV = choiceInto(analogGroup, Txt.s(R.string.channel_editor_l_tx_tone), H_TXC(), null, 0, null);
        txCodeV.setOnClickListener(v -> pickTone(true));
        ((View) txCodeV.getParent()).setOnClickListener(v -> pickTone(true));
        choiceInto(analogGroup, Txt.s(R.string.channel_editor_l_rx_tone_type), H_RXT(), toneTypes(), ch.rxType,
                v -> { ch.rxType = v; ch.rxSubCode = 0; rxCodeV.setText(toneName(ch.rxType, ch.rxSubCode)); });
        rxCodeV = choiceInto(analogGroup, Txt.s(R.string.channel_editor_l_rx_tone), H_RXC(), null, 0, null);
        rxCodeV.setOnClickListener(v -> pickTone(false));
        ((View) rxCodeV.getParent()).setOnClickListener(v -> pickTone(false));
        // Done here because the type-row lambdas above refer to txCodeV and rxCodeV, which exist
        // only from this point on.
        txCodeV.setText(toneName(ch.txType, ch.txSubCode));
        rxCodeV.setText(toneName(ch.rxType, ch.rxSubCode));

        // M17: destination and CAN.
        m17Group = new LinearLayout(ctx);
        m17Group.setOrientation(VERTICAL);
        form.addView(m17Group);
        section(m17Group, "M17");
        // Starts from the channel's stored M17 destination; apply() cleans the text with
        // cleanM17Dest before storing it.
        m17Dest = textInto(m17Group, Txt.s(R.string.channel_editor_l_m17dest), H_M17(), ch.m17Dest(), InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        TextView p24 = Neo.button(ctx, Txt.s(R.string.channel_editor_pick_contacts), "contacts", -5206785);
        p24.setTextSize(14);
        LinearLayout.LayoutParams p24lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        p24lp.bottomMargin = (int) (6 * Theme.dp(ctx));
        m17Group.addView(p24, p24lp);
        p24.setOnClickListener(v -> pickM17Dest());
        // The CAN row starts from ch.can() and writes the chosen value into ch.cc, which is where
        // apply() keeps the CAN for M17 channels.
        choiceInto(m17Group, Txt.s(R.string.channel_editor_l_can), H_CAN(), names(0, 15), ch.can(), v -> ch.cc = v);

        // Location: coordinates in decimal degrees, plus "My position", "Open in Maps"
        // and "Paste" (coordinates or a map link from the clipboard).
        section(form, Txt.s(R.string.channel_editor_sec_location));
        // Both fields are left empty when the stored position is exactly 0,0, since that pair
        // means no position. The latitude ℹ also carries the maps help.
        lat = textInto(form, Txt.s(R.string.channel_editor_l_lat), H_POS() + "\n\n" + H_MAPS(),
                (ch.lat == 0 && ch.lon == 0) ? "" : String.format(Locale.US, "%.5f", ch.lat),
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED);
        lon = textInto(form, Txt.s(R.string.channel_editor_l_lon), H_POS(),
                (ch.lat == 0 && ch.lon == 0) ? "" : String.format(Locale.US, "%.5f", ch.lon),
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED);
        // Three actions in one row; text shrinks to fit (Neo.fit).
        LinearLayout geoBtns = new LinearLayout(ctx);
        geoBtns.setBaselineAligned(false);
        TextView myPos = Neo.button(ctx, Txt.s(R.string.channel_editor_my_position), "radio", -15084545);
        TextView maps = Neo.button(ctx, Txt.s(R.string.channel_editor_open_maps), "globe", -13899142);
        TextView paste = Neo.button(ctx, Txt.s(R.string.channel_editor_paste), "import", -20448);
        for (TextView bt : new TextView[]{myPos, maps, paste}) {
            bt.setTextSize(13.5f);
            bt.setPadding((int) (6 * d), (int) (8 * d), (int) (6 * d), (int) (8 * d));
            bt.setCompoundDrawablePadding((int) (4 * d));
            bt.setSingleLine(true);
            Neo.fit(bt, true);
        }
        // The first two buttons are a bit wider (1.15) than Paste (0.9).
        LinearLayout.LayoutParams g1 = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.15f);
        g1.rightMargin = (int) (3 * d);
        LinearLayout.LayoutParams g2 = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.15f);
        g2.leftMargin = (int) (3 * d); g2.rightMargin = (int) (3 * d);
        LinearLayout.LayoutParams g3 = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.9f);
        g3.leftMargin = (int) (3 * d);
        geoBtns.addView(myPos, g1);
        geoBtns.addView(maps, g2);
        geoBtns.addView(paste, g3);
        maps.setOnClickListener(v -> openMaps());
        paste.setOnClickListener(v -> pasteLocation());
        myPos.setOnClickListener(v -> {
            // StationPosition.best returns null when there is no fix; the toast is then shown and
            // the fields are left untouched.
            Location loc = StationPosition.best(ctx);
            if (loc == null) { Toast.makeText(ctx, Txt.s(R.string.channel_editor_no_fix), Toast.LENGTH_SHORT).show(); return; }
            lat.setText(String.format(Locale.US, "%.5f", loc.getLatitude()));
            lon.setText(String.format(Locale.US, "%.5f", loc.getLongitude()));
        });
        LinearLayout.LayoutParams gl = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        gl.topMargin = (int) (2 * d);
        form.addView(geoBtns, gl);
        // How-to text for the location buttons.
        TextView loctip = Neo.text(ctx,
                Txt.s(R.string.channel_editor_location_how),
                -9468774, 13, Neo.uiMedium(ctx));
        loctip.setLineSpacing(0, 1.1f);
        loctip.setPadding((int) (4 * d), (int) (8 * d), (int) (4 * d), 0);
        form.addView(loctip);

        // Notes stored with the channel.
        section(form, Txt.s(R.string.channel_editor_sec_notes));
        // Multi-line text that apply() trims before storing; up to 8 lines are visible before the
        // field scrolls.
        notes = textInto(form, Txt.s(R.string.channel_editor_l_notes), H_NOTES(),
                ch.notes == null ? "" : ch.notes,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                        | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        notes.setSingleLine(false);
        notes.setMinLines(2);
        notes.setMaxLines(8);

        // "My nets": manual nets assigned to this channel by its id.
        section(form, Txt.s(R.string.channel_editor_sec_nets));
        netsBox = new LinearLayout(ctx);
        netsBox.setOrientation(VERTICAL);
        form.addView(netsBox);
        // Fills the nets block immediately; it is rebuilt later through the callbacks passed to
        // NetsDialog.
        refreshNets();

        // Must run after all three type blocks exist, since it sets visibility on digitalGroup and
        // analogGroup.
        refreshGroups();

        // Channel history; filled once the service is attached.
        section(form, Txt.s(R.string.channel_editor_sec_history));
        historyBox = new LinearLayout(ctx);
        historyBox.setOrientation(VERTICAL);
        form.addView(historyBox);
        // At build time svc is normally still null, so this shows the no-service hint until
        // attach() supplies the service.
        refreshHistory();
    }

    /** Hands the service to the editor and refreshes the channel history. */
    public void attach(RadioService service) {
        // build() runs in the constructor, so historyBox is already set once the view exists; the
        // check only guards calls made before that point.
        svc = service;
        if (historyBox != null) refreshHistory();
    }

    /** Fills the history block, or shows a hint when there is no history to show. */
    private void refreshHistory() {
        Context ctx = getContext();
        float d = Theme.dp(ctx);
        // Clears the old rows first, so that repeated calls replace the block instead of appending
        // to it.
        historyBox.removeAllViews();
        // Shows a hint in two cases: a new channel, or no attached service. The hint text names
        // which of the two applies.
        if (isNew || svc == null) {
            TextView hint = Neo.text(ctx,
                    Txt.s(isNew ? R.string.channel_editor_history_new : R.string.channel_editor_history_no_service),
                    -9468774, 13, Neo.uiMedium(ctx));
            hint.setPadding((int) (4 * d), (int) (4 * d), (int) (4 * d), 0);
            historyBox.addView(hint);
            return;
        }
        try {
            // Passes refreshHistory itself as the callback, so the filled block can ask to be
            // rebuilt.
            ChannelHistoryDialog.fill(ctx, svc, ch, historyBox, 100, this::refreshHistory);
        } catch (Throwable e) {
            TextView hint = Neo.text(ctx,
                    Txt.s(R.string.channel_editor_history_failed, String.valueOf(e.getMessage())),
                    -9468774, 13, Neo.uiMedium(ctx));
            historyBox.addView(hint);
        }
    }

    /** Rebuild the "My nets" block: manual cards for this channel + add. */
    private void refreshNets() {
        Context ctx = getContext();
        float d = Theme.dp(ctx);
        netsBox.removeAllViews();
        // A new channel shows only a hint here: there is no list and no add button.
        if (isNew) {
            TextView hint = Neo.text(ctx,
                    Txt.s(R.string.channel_editor_nets_new), -9468774, 13,
                    Neo.uiMedium(ctx));
            hint.setPadding((int) (4 * d), (int) (4 * d), (int) (4 * d), 0);
            netsBox.addView(hint);
            return;
        }
        // Manual nets are looked up by the channel's id, not by its number.
        for (NetFinder.Manual m : NetWatch.manualOn(ctx, ch.id)) {
            LinearLayout box = new LinearLayout(ctx);
            box.setOrientation(VERTICAL);
            box.setBackground(Neo.rowCard(ctx));
            int pad = (int) (12 * d);
            box.setPadding(pad, (int) (8 * d), pad, (int) (8 * d));
            box.addView(Neo.text(ctx, m.name, -13461, 15.5f, Neo.ui(ctx)));
            String when = NetFinder.when(m);
            // Chooses the line format with or without notes depending on whether the net has
            // notes.
            String body = m.notes.isEmpty()
                    ? Txt.s(R.string.channel_editor_net_line, when, m.durationMin)
                    : Txt.s(R.string.channel_editor_net_line_notes, when, m.durationMin, m.notes);
            box.addView(Neo.text(ctx, body, -7494984, 12.5f,
                    Neo.uiMedium(ctx)));
            box.setOnClickListener(v -> new AlertDialog.Builder(ctx)
                    .setTitle(m.name)
                    .setItems(new String[]{Txt.s(R.string.common_edit), Txt.s(R.string.common_delete)}, (di, w) -> {
                        // Edit reopens NetsDialog with refreshNets as the completion callback.
                        // Delete removes the net by id and rebuilds the block at once.
                        if (w == 0) {
                            NetsDialog.editManual(ctx, null, m, this::refreshNets);
                        } else {
                            NetWatch.deleteManual(ctx, m.id);
                            refreshNets();
                        }
                    }).show());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.topMargin = (int) (6 * d);
            netsBox.addView(box, lp);
        }
        TextView add = Neo.button(ctx, Txt.s(R.string.channel_editor_add_net), "plus", -20448);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (8 * d);
        netsBox.addView(add, lp);
        add.setOnClickListener(v -> {
            // The new net is pre-filled with this channel's number and id so that it belongs to
            // this channel once saved.
            NetFinder.Manual m = new NetFinder.Manual();
            m.channel = ch.number;
            m.channelId = ch.id;
            NetsDialog.editManual(ctx, null, m, this::refreshNets);
        });
        TextView hint = Neo.text(ctx,
                Txt.s(R.string.channel_editor_nets_how), -9468774, 13, Neo.uiMedium(ctx));
        hint.setPadding((int) (4 * d), (int) (8 * d), (int) (4 * d), 0);
        netsBox.addView(hint);
    }

    /** Fills the coordinate fields and confirms with a toast. */
    public void setLocation(double la, double lo) {
        // Uses the same five-decimal, dot-separated format as the rest of the form, so apply() can
        // parse the values back.
        lat.setText(String.format(Locale.US, "%.5f", la));
        lon.setText(String.format(Locale.US, "%.5f", lo));
        Toast.makeText(getContext(), Txt.s(R.string.channel_editor_location_filled), Toast.LENGTH_LONG).show();
    }

    /**
     * "Open in Maps": a geo: intent for the current position, labelled with the channel name.
     * With no position a plain "geo:0,0?q=" is opened.
     */
    private void openMaps() {
        Context ctx = getContext();
        // If the latitude or longitude field is empty or not a number, parsing stops and lo
        // becomes 0.
        double la = 0, lo;
        try {
            la = Txt.parseDecimal(lat.getText().toString());
            lo = Txt.parseDecimal(lon.getText().toString());
        } catch (Throwable ignored) {
            lo = 0;
        }
        String name = (ch.name != null && !ch.name.isEmpty()) ? ch.name : Txt.s(R.string.channel_editor_maps_label);
        // When both coordinates are 0, Maps opens with an empty query. Otherwise, 52.1 and 4.3
        // with name "Rep" give "geo:52.1,4.3?q=52.1,4.3(Rep)", with the label URI-encoded.
        String uri = (la == 0 && lo == 0)
                ? "geo:0,0?q="
                : "geo:" + la + "," + lo + "?q=" + la + "," + lo + "(" + Uri.encode(name) + ")";
        // startActivity throws when no app handles geo: URIs; that case is caught and reported
        // with a toast.
        try {
            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
            Toast.makeText(ctx, Txt.s(R.string.channel_editor_maps_how), Toast.LENGTH_LONG).show();
        } catch (Throwable e) {
            Toast.makeText(ctx, Txt.s(R.string.channel_editor_no_maps), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * "Paste": takes text from the clipboard, resolves it to coordinates with GeoLink
     * on a background thread and fills lat/lon.
     */
    private void pasteLocation() {
        Context ctx = getContext();
        ClipboardManager cm =
                (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        CharSequence c = null;
        try {
            // Only the first clip item is used, coerced to text. Any exception while reading the
            // clipboard is treated as an empty clipboard.
            if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0)
                c = cm.getPrimaryClip().getItemAt(0).coerceToText(ctx);
        } catch (Throwable ignored) { }
        if (c == null || c.length() == 0) {
            Toast.makeText(ctx, Txt.s(R.string.channel_editor_clipboard_empty), Toast.LENGTH_LONG).show();
            return;
        }
        // The text is copied into a String before the worker starts, so the thread never touches
        // the clipboard.
        String s = c.toString();
        new Thread(() -> {
            // GeoLink.resolve runs off the main thread and returns either null or an array of
            // {latitude, longitude}.
            final double[] da = GeoLink.resolve(s);
            // post() moves the result back to the UI thread, because toasts and setText must run
            // there.
            post(() -> {
                if (da == null) Toast.makeText(ctx, Txt.s(R.string.channel_editor_clipboard_no_coords), Toast.LENGTH_LONG).show();
                else setLocation(da[0], da[1]);
            });
        }).start();
    }

    /** Opens the RX group list editor; its result is written back into the field. */
    private void openRxList() {
        Context ctx = getContext();
        // Needs the hosting MainActivity's service; without it the tap does nothing.
        if (!(ctx instanceof MainActivity) || ((MainActivity) ctx).service() == null) return;
        RadioService s = ((MainActivity) ctx).service();
        int cid = 0;
        // A call ID that is empty or not a number stays 0.
        try { cid = Integer.parseInt(call.getText().toString().trim()); } catch (NumberFormatException ignored) { }
        // Passes the channel name, the ids currently in the field, and RxGroupList.pinned for the
        // current call type and ID. The callback writes the chosen ids back into the field through
        // RxGroupList.toField.
        RxListEditor.open(ctx, s, name.getText().toString().trim(), groupsInField(),
                RxGroupList.pinned(ch.contactType, cid), ids -> groups.setText(RxGroupList.toField(ids)));
    }

    /** Positive, distinct ids currently in the RX field. */
    private List<Integer> groupsInField() {
        List<Integer> out = new ArrayList<>();
        // Splits on runs of commas, semicolons and spaces. For example, "91, 262;91 x 0" yields
        // [91, 262]: "x" is skipped, 0 is dropped, and the second 91 is a duplicate.
        for (String tkn : groups.getText().toString().split("[,; ]+")) {
            tkn = tkn.trim();
            if (tkn.isEmpty()) continue;
            try { int v = Integer.parseInt(tkn); if (v > 0 && !out.contains(v)) out.add(v); }
            catch (NumberFormatException e) { /* skip non-numeric tokens */ }
        }
        return out;
    }

    /**
     * Talkgroup lists menu: add a saved list to the RX field, or save the
     * current field as a new list.
     */
    private void tgListsMenu() {
        Context ctx = getContext();
        if (!(ctx instanceof MainActivity) || ((MainActivity) ctx).service() == null) return;
        ChannelStore store = ((MainActivity) ctx).service().store();
        List<ChannelStore.TgList> lists = store.tgLists();
        // The last entry is the "save" item, so a tapped index equal to lists.size() means save
        // rather than add.
        String[] items = new String[lists.size() + 1];
        for (int i = 0; i < lists.size(); i++)
            items[i] = lists.get(i).name + "  (" + lists.get(i).tgs.length + ")";
        items[lists.size()] = Txt.s(R.string.channel_editor_tg_save_item);
        new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.channel_editor_tg_lists_title))
                .setItems(items, (d, w) -> {
                    if (w < lists.size()) {
                        // Add the list to the field (up to 32, without duplicates).
                        List<Integer> cur = groupsInField();
                        int added = 0;
                        for (int id : lists.get(w).tgs) {
                            // Ids already in the field are skipped, and adding stops at 32. For
                            // example, a field with 30 ids and a list of 5 new ids adds only 2 and
                            // shows the "full" message.
                            if (!cur.contains(id) && cur.size() < 32) { cur.add(id); added++; }
                        }
                        StringBuilder sb = new StringBuilder();
                        // Rebuilt with the same ", " separator that join() uses, so the field
                        // looks the same as one loaded from the channel.
                        for (int id : cur) { if (sb.length() > 0) sb.append(", "); sb.append(id); }
                        groups.setText(sb.toString());
                        // The plural form is chosen by the number of ids actually added; the
                        // "full" variant is used once the field holds 32.
                        Toast.makeText(ctx, Txt.p(cur.size() >= 32 ? R.plurals.channel_editor_tg_added_full
                                        : R.plurals.channel_editor_tg_added, added, added),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Save the current field as a named list.
                        final EditText nm = new EditText(ctx);
                        nm.setHint(Txt.s(R.string.channel_editor_tg_list_name));
                        new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.channel_editor_tg_save_title))
                                .setView(nm)
                                .setPositiveButton(Txt.s(R.string.common_save), (di, i) -> {
                                    List<Integer> cur = groupsInField();
                                    // Nothing is saved when the field has no valid ids or the name
                                    // is blank; the dialog simply closes.
                                    if (cur.isEmpty() || nm.getText().toString().trim().isEmpty()) return;
                                    ChannelStore.TgList tl = new ChannelStore.TgList();
                                    tl.name = nm.getText().toString().trim();
                                    tl.tgs = new int[cur.size()];
                                    for (int n = 0; n < cur.size(); n++) tl.tgs[n] = cur.get(n);
                                    store.saveTgList(tl);
                                    Toast.makeText(ctx, Txt.s(R.string.channel_editor_tg_saved, tl.name), Toast.LENGTH_SHORT).show();
                                })
                                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
                    }
                }).show();
    }

    /** Contact with the given call ID among the contacts of the given call type. */
    private ChannelStore.Contact contactFor(int id, int ctype) {
        // IDs of 0 or below never match a contact.
        if (id <= 0) return null;
        for (ChannelStore.Contact c : callContacts(ctype)) if (c.number == id) return c;
        return null;
    }

    /** Contacts for a call type: private (0) takes contact type 0, group/all take type 1. */
    private List<ChannelStore.Contact> callContacts(int ctype) {
        List<ChannelStore.Contact> out = new ArrayList<>();
        Context ctx = getContext();
        if (!(ctx instanceof MainActivity) || ((MainActivity) ctx).service() == null) return out;
        // A call type of all (2) uses type-1 contacts, the same as group.
        int want = ctype == 0 ? 0 : 1;
        for (ChannelStore.Contact c : ((MainActivity) ctx).service().store().contacts())
            if (c.type == want && c.number > 0) out.add(c);
        return out;
    }

    private int typedCall() {
        // Returns 0 for an empty field, a non-numeric field, or any other failure while reading
        // it.
        try { return Integer.parseInt(call.getText().toString().trim()); } catch (Exception e) { return 0; }
    }

    /** Shows either the typed call row or the contact picker row, and the picker's text. */
    private void showCallSource() {
        if (callTypedRow == null || callPickRow == null) return;
        callTypedRow.setVisibility(callFromContacts ? View.GONE : View.VISIBLE);
        callPickRow.setVisibility(callFromContacts ? View.VISIBLE : View.GONE);
        // The picker text shows the contact's name and number when the typed ID matches a contact
        // of the current call type. Otherwise it shows the number with a not-in-contacts note, or
        // the "choose" prompt when the ID is 0.
        ChannelStore.Contact c = contactFor(typedCall(), ch.contactType);
        int n = typedCall();
        callPickV.setText(c != null ? c.name + " · " + c.number
                : n > 0 ? Txt.s(R.string.channel_editor_call_not_contact, n) : Txt.s(R.string.channel_editor_choose));
    }

    /** Contact list for the current call type; the selection writes the call ID. */
    private void pickCallContact() {
        final List<ChannelStore.Contact> list = callContacts(ch.contactType);
        boolean priv = ch.contactType == 0;
        // With no contacts of the needed type, an explanation dialog for private or group contacts
        // is shown instead of an empty list.
        if (list.isEmpty()) {
            new AlertDialog.Builder(getContext())
                    .setTitle(Txt.s(priv ? R.string.channel_editor_no_private : R.string.channel_editor_no_group))
                    .setMessage(Txt.s(priv ? R.string.channel_editor_no_private_msg
                            : R.string.channel_editor_no_group_msg))
                    .setPositiveButton(Txt.s(R.string.common_ok), null).show();
            return;
        }
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++)
            items[i] = list.get(i).name + "  ·  " + list.get(i).number;
        new AlertDialog.Builder(getContext())
                .setTitle(Txt.s(ch.contactType == 0
                        ? R.string.channel_editor_private_contacts
                        : R.string.channel_editor_group_contacts))
                .setItems(items, (d, w) -> {
                    // In contact mode the picker row only displays the choice; the ID itself lives
                    // in the typed call field, which is what apply() reads in either mode.
                    call.setText(String.valueOf(list.get(w).number));
                    showCallSource();
                })
                .show();
    }

    /** M17: pick the destination from "@ALL" and the contacts' base callsigns (deduplicated). */
    private void pickM17Dest() {
        Context ctx = getContext();
        if (!(ctx instanceof MainActivity) || ((MainActivity) ctx).service() == null) return;
        List<ChannelStore.Contact> cs = ((MainActivity) ctx).service().store().contacts();
        List<String> items = new ArrayList<>();
        // "@ALL" always comes first. Contacts with an empty base callsign are skipped, and a base
        // callsign shared by several contacts is listed once.
        items.add("@ALL");
        for (ChannelStore.Contact c : cs) {
            String cs2 = c.baseCall();
            if (!cs2.isEmpty() && !items.contains(cs2)) items.add(cs2);
        }
        final String[] arr = items.toArray(new String[0]);
        new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.channel_editor_m17_dest_title))
                .setItems(arr, (d, w) -> m17Dest.setText(arr[w])).show();
    }

    /** Show the relevant section depending on the channel type. */
    private void refreshGroups() {
        // The analog block is shown only for type 1, while isDigital and isM17 decide the other
        // two blocks.
        digitalGroup.setVisibility(ch.isDigital() ? VISIBLE : GONE);
        analogGroup.setVisibility(ch.type == 1 ? VISIBLE : GONE);
        if (m17Group != null) m17Group.setVisibility(ch.isM17() ? VISIBLE : GONE);
    }

    private static String[] names(int lo, int hi) {
        // Index 0 holds lo, so names(1, 9) gives the nine entries "1" to "9".
        String[] out = new String[hi - lo + 1];
        for (int i = lo; i <= hi; i++) out[i - lo] = String.valueOf(i);
        return out;
    }

    private static String join(int[] a) {
        StringBuilder sb = new StringBuilder();
        // For example, {91, 262} becomes "91, 262", and an empty array gives an empty string.
        for (int v : a) { if (sb.length() > 0) sb.append(", "); sb.append(v); }
        return sb.toString();
    }

    /** Tone code as text: CTCSS by its label, DCS by table code; unknown codes by index. */
    private static String toneName(int type, int code) {
        // CTCSS codes with no frequency in ToneTable are shown as "CTCSS #n". DCS types 2 and 3
        // share the "DCS" prefix, and a "—" label from the table becomes "DCS #n". Any other type
        // gives "—".
        if (type == 1)
            return ToneTable.ctcssHz(code) > 0 ? ToneTable.ctcssLabel(code) : ("CTCSS #" + code);
        if (type == 2 || type == 3) {
            String s = ToneTable.toneLabel(type, code);
            return s.equals("—") ? ("DCS #" + code) : ("DCS " + s);
        }
        return "—";
    }

    /** Opens the CTCSS/DCS code list for the corresponding channel direction. */
    private void pickTone(boolean tx) {
        int type = tx ? ch.txType : ch.rxType;
        // Type 0 means no tone, so there is no code to pick.
        if (type == 0) {
            Toast.makeText(getContext(), Txt.s(R.string.channel_editor_tone_type_first), Toast.LENGTH_SHORT).show();
            return;
        }
        // The list length comes from the table for the type, so a tapped position is exactly the
        // code that gets stored.
        int count = (type == 1) ? ToneTable.CTCSS.length : ToneTable.DCS_COUNT;
        String[] items = new String[count];
        for (int i = 0; i < count; i++) items[i] = toneName(type, i);
        new AlertDialog.Builder(getContext())
                .setTitle(Txt.s(tx ? R.string.channel_editor_l_tx_tone : R.string.channel_editor_l_rx_tone))
                .setItems(items, (d, w) -> {
                    // The tapped index becomes the stored sub-code, and the label reuses the text
                    // already built for that index.
                    if (tx) { ch.txSubCode = w; txCodeV.setText(items[w]); }
                    else { ch.rxSubCode = w; rxCodeV.setText(items[w]); }
                })
                .show();
    }

    // ---- Visual components: section header, ℹ button, rows ----

    private void section(LinearLayout into, String title) {
        // Sections have no container of their own; the caps title is simply added before the rows
        // that follow it.
        TextView t = Neo.caps(getContext(), title);
        float d = Theme.dp(getContext());
        t.setPadding((int) (2 * d), (int) (18 * d), 0, (int) (8 * d));
        into.addView(t);
    }

    /** ℹ button — a click opens the explanation dialog. */
    private ImageView infoButton(String label, String body) {
        Context ctx = getContext();
        float d = Theme.dp(ctx);
        ImageView b = new ImageView(ctx);
        b.setImageDrawable(new Neo.IconDrawable("info", -7494984));
        b.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int p = (int) (11 * d);
        b.setPadding(p, p, p, p);
        // The content description includes the field label, so each ℹ button is announced with its
        // field.
        b.setContentDescription(Txt.s(R.string.channel_editor_cd_about, label));
        b.setClickable(true);
        b.setFocusable(true);
        b.setOnClickListener(v -> showInfo(label, body));
        return b;
    }

    private void showInfo(String label, String body) {
        Context ctx = getContext();
        float d = Theme.dp(ctx);
        Dialog dlg = new Dialog(ctx);

        LinearLayout box = new LinearLayout(ctx);
        box.setOrientation(VERTICAL);
        box.setBackground(Neo.sheet(ctx, Neo.alpha(-15084545, 0x99), 18));
        int p = (int) (18 * d);
        box.setPadding(p, (int) (16 * d), p, (int) (14 * d));

        // Header: info icon and the field label without a trailing "(...)".
        LinearLayout head = new LinearLayout(ctx);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(Neo.iconTile(ctx, "info", -15084545, 36),
                new LinearLayout.LayoutParams((int) (36 * d), (int) (36 * d)));
        // A trailing parenthetical is removed from the label. For example, "RX frequency (MHz)"
        // becomes "RX frequency".
        TextView inf = Neo.text(ctx, label.replaceAll("\\s*\\(.*\\)$", ""),
                -1905161, 18, Neo.ui(ctx));
        inf.setPadding((int) (12 * d), 0, 0, 0);
        head.addView(inf, new LinearLayout.LayoutParams(0,
                LayoutParams.WRAP_CONTENT, 1));
        box.addView(head);

        TextView t = Neo.text(ctx, body, -3153682, 15, Neo.uiMedium(ctx));
        t.setLineSpacing(0, 1.18f);
        t.setPadding(0, (int) (12 * d), 0, 0);
        box.addView(t);

        TextView ok = Neo.button(ctx, Txt.s(R.string.channel_editor_got_it), null, -15084545);
        LinearLayout.LayoutParams ol = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        ol.topMargin = (int) (16 * d);
        box.addView(ok, ol);
        ok.setOnClickListener(v -> dlg.dismiss());

        dlg.setContentView(box);
        if (dlg.getWindow() != null) {
            // A transparent window background lets only the rounded sheet drawn by Neo.sheet show.
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
            // Fit the dialog to the screen with margins, at most 420dp wide.
            dlg.getWindow().setLayout(
                    (int) Math.min(ctx.getResources().getDisplayMetrics().widthPixels - 32 * d, 420 * d),
                    LayoutParams.WRAP_CONTENT);
        }
        dlg.show();
    }

    /** Limits the channel name to 32 characters and shows a live counter under the field. */
    private void nameCounter(EditText f) {
        Context ctx = getContext();
        // LengthFilter limits new input only and does not shorten text already in the field, so
        // longer existing text is cut next with fitName.
        f.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(32) });
        if (f.length() > 32)
            f.setText(ChannelStore.fitName(f.getText().toString()));
        TextView c = Neo.text(ctx, "", -7494984, 12, Neo.uiSemi(ctx));
        c.setGravity(Gravity.END);
        // Shows "n / 32" and switches to the warning color once the name reaches 32 characters.
        Runnable upd = () -> { int n = f.length(); c.setText(n + " / 32");
            c.setTextColor(n >= 32 ? -20448 : -7494984); };
        upd.run();
        // The counter is updated after every text change, including programmatic setText calls.
        f.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int cc) { }
            public void onTextChanged(CharSequence s, int a, int b, int cc) { }
            public void afterTextChanged(Editable s) { upd.run(); }
        });
        ((LinearLayout) f.getParent()).addView(c, new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Text/number row: label above the field, ℹ on the right. */
    private EditText textInto(LinearLayout into, String label, String body, String value, int inputType) {
        Context ctx = getContext();
        float d = Theme.dp(ctx);
        LinearLayout row = rowShell();
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout txt = new LinearLayout(ctx);
        txt.setOrientation(VERTICAL);
        txt.addView(Neo.text(ctx, label, -7494984, 13,
                Neo.uiSemi(ctx)));
        final EditText e = new EditText(ctx);
        e.setText(value);
        e.setInputType(inputType);
        e.setTextSize(17);
        e.setTextColor(-1905161);
        e.setSingleLine(true);
        // Input types that include the number class get the monospace face; text types get the UI
        // face.
        e.setTypeface((inputType & InputType.TYPE_CLASS_NUMBER) != 0 ? Neo.mono(ctx) : Neo.uiSemi(ctx));
        e.setBackground(null);
        e.setPadding(0, (int) (4 * d), 0, (int) (2 * d));
        txt.addView(e);
        // The column takes weight 1, so it fills the width left of the fixed 40dp ℹ button.
        row.addView(txt, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        int btn = (int) (40 * d);
        row.addView(infoButton(label, body), new LinearLayout.LayoutParams(btn, btn));
        into.addView(row);
        return e;
    }

    /**
     * A choice in a row: label + current value on the right (+ ℹ). Tapping cycles
     * the options; with opt == null the value is filled externally.
     * Returns the value TextView.
     */
    private TextView choiceInto(LinearLayout into, String label, String body, String[] opt, int sel, IntSetter onSet) {
        Context ctx = getContext();
        float d = Theme.dp(ctx);
        LinearLayout row = rowShell();
        row.setOrientation(HORIZONTAL);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(Neo.text(ctx, label, -1905161, 15.5f, Neo.uiSemi(ctx)),
                new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // An out-of-range selection, or no options at all, shows an empty value.
        TextView val = Neo.text(ctx, (opt != null && sel >= 0 && sel < opt.length) ? opt[sel] : "",
                -7345665,
                15, Neo.ui(ctx));
        val.setBackground(Neo.outline(ctx, -15084545, 22, 12, 1));
        int ph = (int) (12 * d), pv = (int) (7 * d);
        val.setPadding(ph, pv, ph, pv);
        Neo.tracking(val, 0.03f);
        row.addView(val);
        int btn = (int) (40 * d);
        row.addView(infoButton(label, body), new LinearLayout.LayoutParams(btn, btn));
        if (opt != null) {
            // A one-element array holds the current index so the click lambda can change it.
            final int[] idx = {sel};
            row.setClickable(true);
            View.OnClickListener cycle = v -> {
                // Each tap advances one option and wraps around: with three options, a tap at
                // index 2 goes to 0, and onSet receives 0.
                idx[0] = (idx[0] + 1) % opt.length;
                val.setText(opt[idx[0]]);
                if (onSet != null) onSet.set(idx[0]);
            };
            // Both the whole row and the value pill cycle the choice, so a tap anywhere on the row
            // works.
            row.setOnClickListener(cycle);
            val.setOnClickListener(cycle);
        }
        into.addView(row);
        return val;
    }

    private LinearLayout rowShell() {
        Context ctx = getContext();
        float d = Theme.dp(ctx);
        LinearLayout row = new LinearLayout(ctx);
        row.setOrientation(VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(-1089792478);
        bg.setCornerRadius(12 * d);
        bg.setStroke((int) d, -15456970);
        row.setBackground(bg);
        int p = (int) (8 * d);
        row.setPadding((int) (14 * d), p, (int) (4 * d), p);
        // A 56dp minimum height keeps text rows and choice rows the same height.
        row.setMinimumHeight((int) (56 * d));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = (int) (6 * d);
        // The layout params are set on the row itself, so the 6dp bottom margin survives
        // into.addView(row).
        row.setLayoutParams(lp);
        return row;
    }

    private interface IntSetter { void set(int v); }

    // ---- Save ----

    /** Parses a decimal number; empty or invalid input throws with a readable message. */
    static double number(String s, String what) {
        // Null is treated like an empty string and produces the same "enter a value" message.
        String t = s == null ? "" : s.trim();
        if (t.isEmpty()) throw new IllegalArgumentException(Txt.s(R.string.channel_editor_err_enter, what));
        // A parse failure is rethrown as IllegalArgumentException naming both the typed value and
        // the field, so apply() can show it as is.
        try { return Txt.parseDecimal(t); }
        catch (NumberFormatException e) {
            throw new IllegalArgumentException(Txt.s(R.string.channel_editor_err_not_number, t, what));
        }
    }

    private boolean apply() {
            try {
                // fitName keeps the stored name within the name limit.
                ch.name = ChannelStore.fitName(name.getText().toString());
                ch.notes = notes.getText().toString().trim();
                // MHz is converted to Hz with rounding. For example, "438.5" gives 438500000;
                // rounding keeps a floating-point error such as 438499999.99 from cutting off 1
                // Hz.
                ch.rxFreq = (int) Math.round(number(rx.getText().toString(), Txt.s(R.string.channel_editor_what_rx)) * 1_000_000);
                // An empty TX field means simplex (TX = RX).
                String txs = tx.getText().toString().trim();
                // An empty TX field copies the RX frequency; a non-empty one is parsed the same
                // way as RX.
                ch.txFreq = txs.isEmpty() ? ch.rxFreq
                        : (int) Math.round(number(txs, Txt.s(R.string.channel_editor_what_tx)) * 1_000_000);
                // Frequencies outside the device's bands are refused.
                if (!ChannelStore.inBand(ch.rxFreq) || !ChannelStore.inBand(ch.txFreq)) {
                        throw new IllegalArgumentException(
                               Txt.s(R.string.channel_editor_err_band, DeviceProfile.detect().bandsText()));
                }
                // Band follows the RX frequency.
                ch.band = ChannelStore.band(ch.rxFreq, ch.band);
                // Coordinates are both filled or both empty.
                String lts = lat.getText().toString().trim(), lns = lon.getText().toString().trim();
                // Coordinates are checked only after the frequencies, so a frequency error is
                // reported first.
                if (lts.isEmpty() && lns.isEmpty()) {
                    ch.lat = 0; ch.lon = 0;
                } else if (lts.isEmpty() || lns.isEmpty()) {
                    throw new IllegalArgumentException(Txt.s(R.string.channel_editor_err_both));
                } else {
                    ch.lat = number(lts, Txt.s(R.string.channel_editor_what_lat)); ch.lon = number(lns, Txt.s(R.string.channel_editor_what_lon));
                    // Latitude must be within ±90 and longitude within ±180; an exact 0,0 typed
                    // into both fields is still stored as no position.
                    if (Math.abs(ch.lat) > 90 || Math.abs(ch.lon) > 180)
                        throw new IllegalArgumentException(Txt.s(R.string.channel_editor_err_latlon));
                }

                // For M17, only the destination is read from the text fields. The band is fixed to
                // 1, squelch to 0, and ch.cc takes the CAN value.
                if (ch.isM17()) {
                    ch.m17dest = ChannelStore.Channel.cleanM17Dest(m17Dest.getText().toString());
                    ch.band = 1; ch.sq = 0; ch.cc = ch.can(); // cc carries CAN
                } else if (ch.isDigital()) {
                    // An empty call field gives 0. Otherwise the field is parsed with number() and
                    // cast to int.
                    ch.txContact = call.getText().toString().trim().isEmpty() ? 0
                            : (int) number(call.getText().toString(), Txt.s(R.string.channel_editor_what_call));
                    List<Integer> gl = new ArrayList<>();
                    // Unlike groupsInField, each token here goes through number(), so any
                    // non-numeric token stops the save with a message.
                    for (String t : groups.getText().toString().split("[,; ]+")) {
                        t = t.trim();
                        if (!t.isEmpty()) gl.add((int) number(t, Txt.s(R.string.channel_editor_what_group)));
                    }
                    // For contact type 1 the call ID is put first in the RX group list if missing.
                    if (ch.contactType == 1
                            && ch.txContact > 0 && !gl.contains(ch.txContact)) gl.add(0, ch.txContact);
                    // At most 32 groups.
                    if (gl.size() > 32)
                        throw new IllegalArgumentException(
                                Txt.s(R.string.channel_editor_err_groups));
                    ch.groups = new int[gl.size()];
                    for (int n = 0; n < gl.size(); n++) ch.groups[n] = gl.get(n);
                    String k = key.getText().toString();
                    // The key must be exactly 8 characters only while encryption is enabled;
                    // otherwise it is stored exactly as typed, even when empty.
                    if (ch.encryptSw == 1 && k.length() != 8)
                        throw new IllegalArgumentException(Txt.s(R.string.channel_editor_err_key));
                    ch.encryptKey = k;
                }
                return true;
            } catch (Exception e) {
                // Every IllegalArgumentException from number() or the checks above, and any other
                // exception, shows its message here. The exception's toString is used when the
                // message is null.
                new AlertDialog.Builder(getContext())
                        .setTitle(Txt.s(R.string.channel_editor_check_title))
                        .setMessage(e.getMessage() == null ? e.toString() : e.getMessage())
                        .setPositiveButton(Txt.s(R.string.common_ok), null).show();
                // Returning false keeps the editor open, so the save listener does not call
                // onDone.
                return false;
            }
    }
}
