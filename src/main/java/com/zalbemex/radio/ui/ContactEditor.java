/*
 * Shows and edits contacts keyed by callsign, DMR ID or pager RIC, using Android dialogs and the
 * service's ChannelStore. A heard Identity goes to open, which uses find to resolve it: a match
 * shows the read-only sheet, and no match offers add (a pre-filled draft sent to edit) or merge
 * (pick, which folds the identity into a chosen contact). Every path writes through
 * service.store() and then runs the caller's callback so the calling view can refresh. Each sheet
 * keeps its dialog in a one-slot array so its buttons can dismiss it before opening the next
 * dialog.
 */
package com.zalbemex.radio.ui;

import android.content.Context;
import android.location.Location;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.ChannelStore;
import com.zalbemex.R;
import com.zalbemex.RadioIdStore;
import com.zalbemex.RadioService;
import com.zalbemex.Restricted;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.repeaters.GeoUtil;

import java.util.Locale;

/**
 * The contact editor: find, add, merge, edit and show one contact (name, DMR ID, type,
 * callsign, pager RICs, home, notes and heard history).
 */
public final class ContactEditor {
    /**
     * Only static entry points; the class is never instantiated.
     */
    private ContactEditor() {}

    /** A heard identity — a callsign, a DMR ID, a pager RIC, and/or a position. */
    public static final class Identity {
        /** The on-air callsign (uppercased). */
        public String callsign = "";
        /** The DMR ID (0 = unknown). */
        public int dmrId;
        /** The pager RIC (capcode), -1 = unknown. */
        public int ric = -1;
        /** Position this identity was heard at, NaN = unknown. */
        public double lat = Double.NaN;
        public double lon = Double.NaN;
        /** When it was heard, epoch millis (0 = unknown). */
        public long ts;
        /** Where the position came from. */
        public String source = "";

        /**
         * A null callsign becomes the empty string, and any other is trimmed and uppercased with
         * Locale.US, so " dl1abc " becomes "DL1ABC" and the case-insensitive lookups and
         * comparisons all start from one form.
         */
        public static Identity call(String callsign) {
            Identity identity = new Identity();
            identity.callsign = callsign == null ? "" : callsign.trim().toUpperCase(Locale.US);
            return identity;
        }

        /**
         * Leaves callsign empty and ric at -1, so find matches this identity only by DMR ID.
         */
        public static Identity dmr(int dmrId) {
            Identity identity = new Identity();
            identity.dmrId = dmrId;
            return identity;
        }

        /**
         * Leaves dmrId at 0 and callsign empty, so only the capcode lookup in find can match.
         */
        public static Identity ric(int ric) {
            Identity identity = new Identity();
            identity.ric = ric;
            return identity;
        }

        /** The same identity with a position attached. */
        public Identity at(double lat, double lon, long ts, String source) {
            // Sets the fields on this object and returns it rather than a copy, so it chains onto
            // the factories, as in Identity.call(cs).at(lat, lon, ts, src).
            this.lat = lat;
            this.lon = lon;
            this.ts = ts;
            this.source = source == null ? "" : source;
            return this;
        }

        /** Short label for toasts — callsign first. */
        public String text() {
            // Same priority as find: an identity with callsign "DL1ABC" and DMR ID 1234 shows as
            // "DL1ABC", and one with only RIC 0 shows as "RIC 0".
            if (!callsign.isEmpty()) return callsign;
            if (dmrId > 0) return "ID " + dmrId;
            if (ric >= 0) return "RIC " + ric;
            return "";
        }

        public boolean hasPosition() {
            // Both coordinates must be set; one NaN is enough to treat the position as unknown.
            return !Double.isNaN(lat) && !Double.isNaN(lon);
        }
    }

    /** Resolve which contact an identity belongs to — callsign first, then DMR ID, then
     *  capcode. Null when nobody has that identity. */
    public static ChannelStore.Contact find(RadioService service, Identity id) {
        // Each lookup runs only while nothing has been found, so a callsign match wins even when
        // the DMR ID or RIC belongs to a different contact.
        ChannelStore store = service.store();
        ChannelStore.Contact found = null;
        if (!id.callsign.isEmpty()) found = store.contactByCallsign(id.callsign);
        // DMR ID 0 means unknown and is never looked up. RIC 0 is a real capcode, which is why the
        // next guard uses >= 0.
        if (found == null && id.dmrId > 0) found = store.contactByNumber(id.dmrId, 0);
        if (found == null && id.ric >= 0) found = store.contactByRic(id.ric);
        return found;
    }

    /** Open the right entry point for an identity: the known contact's sheet, or — when no
     *  contact has the identity yet — a sheet offering to add the contact, or merge the identity
     *  into one that exists.
     *  {@code onChanged} runs after any database change (refresh the calling view). */
    public static void open(Context ctx, RadioService service, Identity id, Runnable onChanged) {
        if (service == null) return;
        ChannelStore.Contact found = find(service, id);
        // A known contact goes straight to its detail sheet, and none of the add/merge UI below is
        // built.
        if (found != null) { sheet(ctx, service, found, onChanged); return; }
        float dp = Theme.dp(ctx);
        LinearLayout body = Neo.sheetBody(ctx, id.text());
        // Three hints: no position, a position with a timestamp (shown as "heard ago"), or a
        // position with no time.
        String hint = !id.hasPosition()
                ? Txt.s(R.string.channels_contact_unknown)
                : id.ts > 0
                ? Txt.s(R.string.channels_contact_unknown_heard_ago, fmtPos(id.lat, id.lon), ago(id.ts))
                : Txt.s(R.string.channels_contact_unknown_heard, fmtPos(id.lat, id.lon));
        body.addView(Neo.sheetHint(ctx, hint));
        // A one-element holder because the lambdas must capture an effectively final variable, and
        // the dialog exists only after showSheet runs at the end. Clicks happen later, so they
        // read the filled slot.
        final android.app.AlertDialog[] dialogRef = new android.app.AlertDialog[1];
        TextView add = Neo.button(ctx, Txt.s(R.string.channels_contact_add), "plus", 0xFF2BEA7A);
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, -2);
        ap.setMargins(0, (int) (12 * dp), 0, 0);
        body.addView(add, ap);
        add.setOnClickListener(v -> {
            android.app.AlertDialog d = dialogRef[0];
            // Close this sheet before the editor opens so the two dialogs don't stack.
            if (d != null) d.dismiss();
            ChannelStore.Contact draft = new ChannelStore.Contact();
            draft.callsign = id.callsign;
            draft.number = id.dmrId;
            // A new contact starts as type 0; the editor clamps type to 0..2.
            draft.type = 0;
            if (id.ric >= 0) draft.rics = String.valueOf(id.ric);
            if (!id.callsign.isEmpty()) {
                draft.name = id.callsign;
                // Marked 2 because the callsign was heard on air, not taken from the registry.
                draft.callsignAuto = 2;
            } else if (id.dmrId > 0) {
                // Pre-fill the name from the public registry when it knows this ID.
                RadioIdStore.Record r = service.radioId() == null ? null : service.radioId().lookup(id.dmrId);
                if (r != null) {
                    draft.name = r.display();
                    draft.callsign = r.callsign;
                    // Marked 1 when the callsign came from the registry, so the editor shows the
                    // auto-filled hint (see edit).
                    draft.callsignAuto = 1;
                }
            }
            // The last-heard fields are seeded so the new contact's sheet shows where it was heard
            // even before any history row exists.
            if (id.hasPosition()) {
                draft.lastLat = id.lat;
                draft.lastLon = id.lon;
                draft.lastTs = id.ts;
                draft.lastSource = id.source;
            }
            // Runs only after a successful save; saved is the same draft object that edit filled
            // in and inserted.
            edit(ctx, service, draft, saved -> {
                // Attach the heard position to the fresh contact's history too.
                if (id.hasPosition()) service.store()
                        .contactHeard(saved.id, id.ts, id.source, "", id.lat, id.lon);
                // The caller's refresh runs after the history row is written, so the refreshed
                // view includes it.
                if (onChanged != null) onChanged.run();
            });
        });
        // Merging is offered only for a callsign or RIC, because pick folds in just those two; an
        // identity with only a DMR ID gets the add button alone.
        if (!id.callsign.isEmpty() || id.ric >= 0) {
            TextView merge = Neo.button(ctx, Txt.s(R.string.channels_contact_merge), "contacts", 0xFF19D3FF);
            body.addView(merge, new LinearLayout.LayoutParams(ap));
            merge.setOnClickListener(v -> {
                android.app.AlertDialog d = dialogRef[0];
                if (d != null) d.dismiss();
                pick(ctx, service, id, onChanged);
            });
        }
        // Assigned last, after every listener is attached; see the holder above.
        dialogRef[0] = Neo.showSheet(ctx, body);
    }

    /** Pick the existing contact to merge an unknown identity into — the new callsign (or RIC)
     *  joins that contact, the new position lands in its history. */
    private static void pick(Context ctx, RadioService service, Identity id, Runnable onChanged) {
        // Merging edits a contact, so it needs the same editContacts permission as edit.
        if (!service.adminAllowed("editContacts")) {
            Toast.makeText(ctx, Restricted.refused(), Toast.LENGTH_SHORT).show();
            return;
        }
        // labels is built in the same order as this list, so the clicked index which maps back to
        // the same contact.
        java.util.List<ChannelStore.Contact> all = service.store().contacts();
        // With no contacts there is nothing to merge into, so the user gets a toast and no dialog.
        if (all.isEmpty()) {
            Toast.makeText(ctx, Txt.s(R.string.channels_contact_none_yet), Toast.LENGTH_SHORT).show();
            return;
        }
        String[] labels = new String[all.size()];
        for (int i = 0; i < all.size(); i++) {
            ChannelStore.Contact c = all.get(i);
            // A nameless contact with ID 1234 and callsign "DL1ABC" is labelled "ID 1234  ·
            // DL1ABC". With neither name nor ID it uses the no-name string.
            String name = c.name.isEmpty() ? (c.number > 0 ? "ID " + c.number : Txt.s(R.string.channels_contact_no_name)) : c.name;
            labels[i] = name + (c.callsign.isEmpty() ? "" : "  ·  " + c.callsign);
        }
        new android.app.AlertDialog.Builder(ctx)
                .setTitle(Txt.s(R.string.channels_contact_merge_title, id.text()))
                .setItems(labels, (d, which) -> {
                    ChannelStore.Contact c = all.get(which);
                    // A callsign different from the contact's own is noted, not copied in.
                    if (!id.callsign.isEmpty()) {
                        // An empty callsign, or one equal ignoring case, takes the heard
                        // uppercased form, so "dl1abc" becomes "DL1ABC".
                        if (c.callsign.isEmpty() || c.callsign.equalsIgnoreCase(id.callsign)) {
                            c.callsign = id.callsign;
                            c.callsignAuto = 2;
                        } else {
                            // A different callsign is appended as a note line, so the contact's
                            // own callsign never changes here.
                            c.notes = (c.notes.isEmpty() ? "" : c.notes + "\n")
                                    + Txt.s(R.string.channels_contact_also, id.callsign);
                        }
                    }
                    if (id.ric >= 0) {
                        int[] have = c.ricList();
                        boolean dup = false;
                        // Duplicate check: a RIC the contact already carries is left alone, so
                        // repeated merges don't grow the list.
                        for (int r : have) if (r == id.ric) dup = true;
                        // Example: the contact has RICs {1234} and RIC 5678 is heard, giving
                        // "1234;5678". With no RICs yet there is no leading separator, giving just
                        // "5678".
                        if (!dup) c.rics = ChannelStore.ricText(have) + (have.length > 0 ? ";" : "") + id.ric;
                    }
                    // The contact row is saved before the heard position is added to its history.
                    service.store().updateContact(c);
                    if (id.hasPosition()) service.store()
                            .contactHeard(c.id, id.ts, id.source, "", id.lat, id.lon);
                    // The toast falls back to the identity's label when the chosen contact has no
                    // name.
                    Toast.makeText(ctx, Txt.s(R.string.channels_contact_added_to, (c.name.isEmpty() ? id.text() : c.name)),
                            Toast.LENGTH_SHORT).show();
                    if (onChanged != null) onChanged.run();
                })
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

    /**
     * Called with the stored contact only after a save succeeds; a rejected form never calls it.
     */
    public interface Saved {
        void saved(ChannelStore.Contact contact);
    }

    /** Add / edit sheet for one contact. {@code contact.id == 0} means "new". */
    public static void edit(Context ctx, RadioService service, ChannelStore.Contact contact, Saved done) {
        // Without the editContacts permission the sheet never opens. A null service skips this
        // check.
        if (service != null && !service.adminAllowed("editContacts")) {
            Toast.makeText(ctx, Restricted.refused(), Toast.LENGTH_SHORT).show();
            return;
        }
        // An id of 0 picks insert over update at save time and picks the dialog title.
        boolean creating = contact.id == 0;
        float dp = Theme.dp(ctx);
        ScrollView scroll = new ScrollView(ctx);
        LinearLayout col = new LinearLayout(ctx);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * dp);
        col.setPadding(pad, (int) (8 * dp), pad, 0);
        scroll.addView(col);

        // Name — labels are drawn above every field.
        EditText name = field(ctx, col, Txt.s(R.string.channels_contact_f_name), contact.name, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Number — the DMR ID, empty when unknown.
        EditText number = field(ctx, col, Txt.s(R.string.channels_contact_f_number),
                contact.number > 0 ? String.valueOf(contact.number) : "", InputType.TYPE_CLASS_NUMBER);
        // Interaction type — three buttons, the chosen one drawn opaque.
        LinearLayout typeRow = new LinearLayout(ctx);
        typeRow.setBaselineAligned(false);
        // Clamped to the three buttons: a stored type 5 shows as 2 and -1 shows as 0, and saving
        // writes the clamped value back.
        final int[] chosenType = {Math.min(2, Math.max(0, contact.type))};
        final TextView[] typeButtons = new TextView[3];
        for (int i = 0; i < 3; i++) {
            final int type = i;
            typeButtons[i] = Neo.button(ctx, ContactsView.type(i), null, ContactsView.typeColor(i));
            typeButtons[i].setTextSize(14);
            Neo.fit(typeButtons[i], true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
            // Gaps only between buttons: the outer edges of the first and last buttons get no side
            // margin, so the row lines up with the fields.
            lp.setMargins(i == 0 ? 0 : (int) (3 * dp), (int) (10 * dp), i == 2 ? 0 : (int) (3 * dp), (int) (4 * dp));
            typeRow.addView(typeButtons[i], lp);
            // Tapping a button only records the choice and dims the others to 0.45 alpha; nothing
            // is written until Save.
            typeButtons[i].setOnClickListener(v -> {
                chosenType[0] = type;
                for (int j = 0; j < 3; j++) typeButtons[j].setAlpha(j == type ? 1f : 0.45f);
            });
        }
        // The initial highlight matches the clamped stored type before any tap.
        for (int i = 0; i < 3; i++) typeButtons[i].setAlpha(i == chosenType[0] ? 1f : 0.45f);
        col.addView(typeRow);
        // Callsigns hold both "CALL" and "CALL-SSID" (APRS) — accept '-' and digits, uppercase.
        EditText callsign = field(ctx, col, Txt.s(R.string.channels_contact_f_call), contact.callsign,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // The hint shows only for a registry-filled callsign that is still set; saving a changed
        // callsign switches the flag to 2 (see below).
        if (contact.callsignAuto == 1 && !contact.callsign.isEmpty()) {
            col.addView(Neo.sheetHint(ctx, Txt.s(R.string.channels_contact_call_auto)));
        }
        // Pager RICs, semicolon-separated.
        EditText rics = field(ctx, col, Txt.s(R.string.channels_contact_f_rics), contact.rics, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Home position: "lat, lon" or a Maidenhead grid square.
        EditText home = field(ctx, col, Txt.s(R.string.channels_contact_f_home), contact.hasHome() ? fmtHome(contact) : "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        EditText homeLabel = field(ctx, col, Txt.s(R.string.channels_contact_f_home_label), contact.homeLabel, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // Where they were LAST heard — shown read-only.
        if (contact.hasLast()) {
            String where = contact.lastSource.isEmpty()
                    ? Txt.s(R.string.channels_contact_last_hint, fmtPos(contact.lastLat, contact.lastLon), ago(contact.lastTs))
                    : Txt.s(R.string.channels_contact_last_hint_by, fmtPos(contact.lastLat, contact.lastLon), ago(contact.lastTs), contact.lastSource);
            col.addView(Neo.sheetHint(ctx, where));
        }
        EditText notes = field(ctx, col, Txt.s(R.string.channels_contact_f_notes), contact.notes, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // field makes every input single-line, so notes must undo that afterwards to allow 2 to 6
        // lines.
        notes.setSingleLine(false);
        notes.setMinLines(2);
        notes.setMaxLines(6);

        new android.app.AlertDialog.Builder(ctx)
                .setTitle(Txt.s(creating ? R.string.channels_contact_new_title : R.string.channels_contact_edit_title))
                .setView(scroll)
                .setPositiveButton(Txt.s(R.string.common_save), (d, w) -> {
                    // Each check throws with a localized message, so the catch below shows it as
                    // "not saved" and the contact object stays unchanged until every check has
                    // passed.
                    try {
                        String call = callsign.getText().toString().trim().toUpperCase(Locale.US);
                        // Example: "DL1ABC" and "DL1ABC-15" pass, while "DL1ABC-123" (three-digit
                        // suffix) and "DL/ABC" fail. An empty callsign is allowed.
                        if (!call.isEmpty() && !call.matches("[A-Z0-9]{1,9}(-[0-9]{1,2})?"))
                            throw new IllegalArgumentException(Txt.s(R.string.channels_contact_err_call));
                        String idText = number.getText().toString().trim();
                        // Non-numeric or int-overflowing text makes parseInt throw
                        // NumberFormatException, and the toast shows that exception's message.
                        int id = idText.isEmpty() ? 0 : Integer.parseInt(idText);
                        // Any ID outside 0..16776415 is rejected; 0 stays "no DMR ID".
                        if (id < 0 || id > 16776415)
                            throw new IllegalArgumentException(Txt.s(R.string.channels_contact_err_id));
                        String ricText = rics.getText().toString().trim();
                        int[] ricList = ChannelStore.parseRics(ricText);
                        // Non-empty text that yields no RICs counts as malformed rather than as
                        // "no RICs".
                        if (!ricText.isEmpty() && ricList.length == 0)
                            throw new IllegalArgumentException(Txt.s(R.string.channels_contact_err_rics));
                        // At least one identity is required; this also makes ricList[0] below
                        // always exist when id is 0 and call is empty.
                        if (id == 0 && call.isEmpty() && ricList.length == 0)
                            throw new IllegalArgumentException(Txt.s(R.string.channels_contact_err_empty));
                        String homeText = home.getText().toString().trim();
                        // Blank clears the home position (NaN below). Otherwise it must parse as a
                        // grid square or as "lat, lon".
                        double[] ll = homeText.isEmpty() ? null : parseLocation(homeText);
                        if (!homeText.isEmpty() && ll == null)
                            throw new IllegalArgumentException(Txt.s(R.string.channels_contact_err_home));
                        contact.name = name.getText().toString().trim();
                        contact.number = id;
                        contact.type = chosenType[0];
                        // Checked before the assignment: any edit of the callsign, even clearing
                        // it, makes it user-owned (2) and hides the auto-filled hint.
                        if (!call.equals(contact.callsign)) contact.callsignAuto = 2;
                        contact.callsign = call;
                        // Stored in the normalized form from ricText rather than as typed.
                        contact.rics = ChannelStore.ricText(ricList);
                        contact.notes = notes.getText().toString().trim();
                        contact.homeLabel = homeLabel.getText().toString().trim();
                        contact.homeLat = ll == null ? Double.NaN : ll[0];
                        contact.homeLon = ll == null ? Double.NaN : ll[1];
                        // Fallback name order: callsign, then "ID n", then "RIC n". For example, a
                        // blank name with only RIC 5678 saves as "RIC 5678".
                        if (contact.name.isEmpty())
                            contact.name = call.isEmpty() ? (id > 0 ? "ID " + id : "RIC " + ricList[0]) : call;
                        if (creating) service.store().insertContact(contact);
                        else service.store().updateContact(contact);
                        // The same object passed in is handed back, so callers holding it see the
                        // edited fields.
                        if (done != null) done.saved(contact);
                    } catch (Exception e) {
                        // String.valueOf keeps a null exception message from failing the toast.
                        Toast.makeText(ctx, Txt.s(R.string.channels_contact_not_saved, String.valueOf(e.getMessage())), Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(Txt.s(R.string.common_cancel), null)
                .show();
    }

    /** Read-only detail sheet with message/edit/delete actions. */
    public static void sheet(Context ctx, RadioService service, ChannelStore.Contact contact, Runnable changed) {
        float dp = Theme.dp(ctx);
        final android.app.AlertDialog[] dialogRef = new android.app.AlertDialog[1];
        // Sheet title falls back from name to callsign to "ID n".
        LinearLayout col = Neo.sheetBody(ctx, contact.name.isEmpty() ? (contact.callsign.isEmpty() ? "ID " + contact.number : contact.callsign) : contact.name);

        // Avatar, then the DMR ID with its type, the callsign and the pager RICs.
        LinearLayout headRow = new LinearLayout(ctx);
        headRow.setGravity(Gravity.CENTER_VERTICAL);
        int avatarPx = (int) (48 * dp);
        headRow.addView(ContactsView.avatar(ctx, contact.type, contact.name, 48), new LinearLayout.LayoutParams(avatarPx, avatarPx));
        LinearLayout headCol = new LinearLayout(ctx);
        headCol.setOrientation(LinearLayout.VERTICAL);
        headCol.setPadding((int) (12 * dp), 0, 0, 0);
        LinearLayout idRow = new LinearLayout(ctx);
        idRow.setGravity(Gravity.CENTER_VERTICAL);
        // The type chip and number show only for a real DMR ID; a callsign-only or pager-only
        // contact shows just its chips or capcodes.
        if (contact.number > 0) {
            idRow.addView(Neo.chip(ctx, ContactsView.type(contact.type), ContactsView.typeColor(contact.type)));
            TextView num = Neo.text(ctx, String.valueOf(contact.number), 0xFFCFE0EE, 15, Neo.mono(ctx));
            num.setPadding((int) (8 * dp), 0, (int) (8 * dp), 0);
            idRow.addView(num);
        }
        if (!contact.callsign.isEmpty()) idRow.addView(Neo.chip(ctx, contact.callsign, 0xFF2BEA7A));
        headCol.addView(idRow);
        int[] carried = contact.ricList();
        if (carried.length > 0) {
            // The pager capcode(s) right under the number.
            TextView pager = Neo.text(ctx, Txt.s(R.string.channels_contact_pager,
                    ChannelStore.ricText(carried).replace(";", ", ")), 0xFFFFCB6B, 13, Neo.mono(ctx));
            pager.setPadding(0, (int) (4 * dp), 0, 0);
            headCol.addView(pager);
        }
        headRow.addView(headCol, new LinearLayout.LayoutParams(0, -2, 1f));
        col.addView(headRow);

        // May be null; fromMe then adds no distance, so positions still show without one.
        Location me = service.lastKnownLocation();
        if (contact.hasHome()) {
            col.addView(line(ctx, Txt.s(R.string.channels_contact_home),
                    (contact.homeLabel.isEmpty() ? "" : contact.homeLabel + "  ·  ") + fmtPos(contact.homeLat, contact.homeLon)
                            + fromMe(me, contact.homeLat, contact.homeLon)));
        }
        // Adds the source to the "ago" text when one was recorded; used for both last-heard
        // layouts below.
        String lastTxt = contact.lastSource.isEmpty()
                ? ago(contact.lastTs)
                : Txt.s(R.string.channels_contact_ago_by, ago(contact.lastTs), contact.lastSource);
        // With a position, the line shows place, distance and time. With only a timestamp, it
        // shows just the time, and with neither the line is left out.
        if (contact.hasLast()) {
            col.addView(line(ctx, Txt.s(R.string.channels_contact_last_heard),
                    fmtPos(contact.lastLat, contact.lastLon) + fromMe(me, contact.lastLat, contact.lastLon)
                            + "  ·  " + lastTxt));
        } else if (contact.lastTs > 0) {
            col.addView(line(ctx, Txt.s(R.string.channels_contact_last_heard), lastTxt));
        }
        if (!contact.notes.isEmpty()) {
            TextView notesView = Neo.label(ctx, contact.notes, 0xFFD6DEE6, 13.5f, false);
            notesView.setPadding(0, (int) (8 * dp), 0, 0);
            col.addView(notesView);
        }

        // The history — where and when this contact was heard.
        java.util.List<ChannelStore.Heard> heard = service.store().contactHeard(contact.id, 40);
        if (!heard.isEmpty()) {
            int total = service.store().contactHeardTotal(contact.id);
            int kept = service.store().contactHeardCount(contact.id);
            col.addView(Neo.sheetSection(ctx, total > kept
                    ? Txt.s(R.string.channels_contact_history_n_kept, total, kept)
                    : Txt.s(R.string.channels_contact_history_n, total)));
            java.text.SimpleDateFormat df = Txt.dates("MM-dd HH:mm", "MMddHHmm");
            for (ChannelStore.Heard h : heard) {
                LinearLayout card = new LinearLayout(ctx);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setBackground(Neo.rowCard(ctx));
                int cp = (int) (10 * dp);
                card.setPadding(cp, (int) (6 * dp), cp, (int) (6 * dp));
                card.addView(Neo.label(ctx, Txt.s(h.sent ? R.string.channels_contact_hist_sent : R.string.channels_contact_hist_heard, h.source)
                        + (h.detail.isEmpty() ? "" : "  ·  " + h.detail),
                        h.sent ? 0xFFFFCB6B : 0xFF19D3FF, 13, true));
                card.addView(Neo.label(ctx, df.format(new java.util.Date(h.ts))
                                + (h.hasPosition() ? "  ·  " + fmtPos(h.lat, h.lon) + fromMe(me, h.lat, h.lon) : ""),
                        0xFFBFC8D0, 12, false));
                if (h.hasPosition()) {
                    // Tap the place to look at it on the map.
                    card.setClickable(true);
                    // Only cards with a position are clickable, and they open that position in the
                    // phone's map app.
                    card.setOnClickListener(v -> openMap(ctx, h.lat, h.lon, contact.name));
                }
                LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-1, -2);
                hp.bottomMargin = (int) (4 * dp);
                col.addView(card, hp);
            }
        }

        LinearLayout actions = new LinearLayout(ctx);
        actions.setBaselineAligned(false);
        String[] actLabels = {Txt.s(R.string.channels_contact_message), Txt.s(R.string.common_edit), Txt.s(R.string.common_delete)};
        int[] actColors = {0xFF2BEA7A, 0xFF19D3FF, 0xFFFF5468};
        for (int i = 0; i < 3; i++) {
            // A contact with no DMR ID can't be messaged — no ID to address.
            if (i == 0 && contact.number <= 0) continue;
            // No editing or deleting without permission.
            if (i > 0 && service != null && !service.adminAllowed("editContacts")) continue;
            TextView b = Neo.button(ctx, actLabels[i], null, actColors[i]);
            b.setTextSize(14);
            Neo.fit(b, true);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
            lp.setMargins((int) (3 * dp), (int) (16 * dp), (int) (3 * dp), 0);
            actions.addView(b, lp);
            final int which = i;
            b.setOnClickListener(v -> {
                android.app.AlertDialog d = dialogRef[0];
                // Every action closes this sheet first, so the next dialog replaces it instead of
                // stacking.
                if (d != null) d.dismiss();
                if (which == 0) {
                    // Opening the thread needs the hosting MainActivity; from any other context
                    // the tap only closes the sheet.
                    if (ctx instanceof com.zalbemex.MainActivity) ((com.zalbemex.MainActivity) ctx).openThread(contact);
                } else if (which == 1) {
                    // The same contact object is edited in place; the sheet is not rebuilt, so
                    // callers refresh through changed.
                    edit(ctx, service, contact, sv -> { if (changed != null) changed.run(); });
                } else {
                    new android.app.AlertDialog.Builder(ctx)
                            .setTitle(Txt.s(R.string.channels_contact_delete_title, contact.name))
                            .setPositiveButton(Txt.s(R.string.common_delete), (dd, ww) -> {
                                // Runs only after the second, confirming dialog is accepted.
                                service.store().deleteContact(contact);
                                if (changed != null) changed.run();
                            })
                            .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
                }
            });
        }
        // Clear this contact's heard history, after confirmation.
        if (!heard.isEmpty() && ClearConfirm.allowed(service, "editContacts")) {
            TextView clr = Neo.button(ctx, Txt.s(R.string.channels_contact_history_clear), "stop", 0xFFFF5468);
            clr.setTextSize(13);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = (int) (10 * dp);
            col.addView(clr, lp);
            // The count is read once when the sheet is built and used in the confirmation text.
            final int kept = service.store().contactHeardCount(contact.id);
            clr.setOnClickListener(v -> ClearConfirm.ask(ctx, service, "editContacts",
                    Txt.p(R.plurals.channels_contact_history_clear_ask, kept, contact.name, kept),
                    Txt.s(R.string.channels_contact_history_clear_msg),
                    Txt.s(R.string.common_delete), true, () -> {
                        // The sheet closes after clearing because its history cards are now stale;
                        // changed lets the caller redraw.
                        service.store().clearContactHeard(contact.id);
                        android.app.AlertDialog d = dialogRef[0];
                        if (d != null) d.dismiss();
                        if (changed != null) changed.run();
                    }));
        }
        // The action row is added last, so it sits below the history and the clear button.
        col.addView(actions);
        dialogRef[0] = Neo.showSheet(ctx, col);
    }

    /**
     * Appends a small label and a single-line input to col, in that order, so the form reads
     * top-down in call order. A null value shows as empty.
     */
    private static EditText field(Context ctx, LinearLayout col, String label, String value, int inputType) {
        float dp = Theme.dp(ctx);
        TextView l = Neo.label(ctx, label, 0xFF9AA4AE, 12, false);
        l.setPadding(0, (int) (10 * dp), 0, 0);
        col.addView(l);
        EditText e = new EditText(ctx);
        e.setText(value == null ? "" : value);
        e.setInputType(inputType);
        e.setTextSize(16);
        e.setTextColor(0xFFE2EDF7);
        e.setTypeface(Neo.uiSemi(ctx));
        e.setSingleLine(true);
        col.addView(e);
        return e;
    }

    /**
     * Formats a key/value pair through the localized line template, padded to match the other
     * sheet rows.
     */
    private static TextView line(Context ctx, String k, String v) {
        float dp = Theme.dp(ctx);
        TextView t = Neo.label(ctx, Txt.s(R.string.channels_contact_line, k, v), 0xFFD6DEE6, 13.5f, false);
        t.setPadding(0, (int) (8 * dp), 0, 0);
        return t;
    }

    /** Show one place on the map — the phone's geo app gets the position, so the user picks
     *  their own map. Quietly nothing when no map app is installed. */
    private static void openMap(Context ctx, double lat, double lon, String label) {
        try {
            // Locale.US keeps '.' as the decimal mark in the geo URI. The label is URI-encoded so
            // spaces or parentheses in a name don't break the query.
            ctx.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                    android.net.Uri.parse(String.format(Locale.US, "geo:%f,%f?q=%f,%f(%s)",
                            lat, lon, lat, lon, android.net.Uri.encode(label)))));
        } catch (Throwable ignored) {
            // No map app installed — nothing sensible to open.
        }
    }

    /** Parse "lat, lon" or a Maidenhead grid square into {lat, lon}, or null when neither. */
    public static double[] parseLocation(String text) {
        if (text == null) return null;
        String t = text.trim();
        if (t.isEmpty()) return null;
        // A grid square is tried first; only text that isn't one is parsed as coordinates.
        double[] grid = GeoUtil.maidenheadToLatLon(t);
        if (grid != null) return grid;
        // "51.51, -0.1" — split on commas and whitespace.
        String[] part = t.split("[,\\s]+");
        if (part.length != 2) return null;
        try {
            double la = Double.parseDouble(part[0]);
            double lo = Double.parseDouble(part[1]);
            // Out-of-range values fail: latitude 91 or longitude 181 return null, as does
            // unparsable text, which the catch turns into null.
            if (Math.abs(la) > 90 || Math.abs(lo) > 180) return null;
            return new double[]{la, lo};
        } catch (Exception e) {
            return null;
        }
    }

    /** Stored lat/lon rendered as decimal degrees for the edit field. */
    static String fmtHome(ChannelStore.Contact c) {
        // Five decimals, joined by ", ", so parseLocation splits the text back into the same two
        // numbers.
        return String.format(Locale.US, "%.5f, %.5f", c.homeLat, c.homeLon);
    }

    /** Position as its 6-char Maidenhead grid plus decimal degrees. */
    public static String fmtPos(double lat, double lon) {
        // Four decimals for display, after the 6-character grid, as in "<grid> (51.5100,
        // -0.1000)".
        return com.solravio.Maidenhead.grid(lat, lon, 6)
                + String.format(Locale.US, " (%.4f, %.4f)", lat, lon);
    }

    /** " · 2.4 km N" — distance and compass bearing from the phone's own position; "" when
     *  there is no own position to measure from. */
    static String fromMe(Location me, double lat, double lon) {
        if (me == null) return "";
        // Maidenhead.km gives kilometres and GeoUtil.dist is fed metres, hence the factor of 1000.
        double km = com.solravio.Maidenhead.km(me.getLatitude(), me.getLongitude(), lat, lon);
        double bearing = com.solravio.Maidenhead.bearing(me.getLatitude(), me.getLongitude(), lat, lon);
        return "  ·  " + GeoUtil.dist(km * 1000.0) + " " + com.solravio.Maidenhead.compass(bearing);
    }

    public static String ago(long ts) {
        // Whole seconds since ts. A future timestamp gives a negative value and reads as "just
        // now".
        long s = (System.currentTimeMillis() - ts) / 1000;
        if (s < 60) return Txt.s(R.string.channels_contact_just_now);
        // Example: 90 s gives "1 min ago", 7200 s gives "2 h ago", and anything from a day on
        // shows the date and time instead.
        if (s < 3600) return Txt.s(R.string.channels_contact_min_ago, s / 60);
        if (s < 86400) return Txt.s(R.string.channels_contact_h_ago, s / 3600);
        return Txt.dates("MMM d, HH:mm", "MMMdHHmm").format(new java.util.Date(ts));
    }
}
