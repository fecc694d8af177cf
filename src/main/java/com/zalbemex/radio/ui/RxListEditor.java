/*
 * Builds a full-screen dialog for editing a list of receive numbers and runs it until the user
 * saves or discards. The constructor makes a working copy `list` and a snapshot `original`, and
 * `build` creates every view and wires the listeners. Every edit changes `list` through
 * `RxGroupList` helpers and then calls `refresh`, which redraws the counter, hint, sort pill,
 * selection bar and all rows from the shared state (`list`, `selected`, `selecting`, `query`,
 * `sort`). `build` must run before `refresh` because `refresh` writes into views that `build`
 * creates. Save passes a copy of `list` to `OnSave`, and Cancel or Back compares `list` with
 * `original` before closing.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.ChannelStore;
import com.zalbemex.R;
import com.zalbemex.RadioIdStore;
import com.zalbemex.RadioService;
import com.zalbemex.RxGroupList;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.repeaters.RepeaterService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Full-screen editor for a receive (RX) group list with a pinned entry.
 *
 * The list is edited live on a working copy; "Save" hands it back through {@link OnSave}.
 * "Cancel" discards the working copy, asking first when it was changed.
 */
public final class RxListEditor {

    /** Callback carrying the edited list back on Save. */
    public interface OnSave { void saved(List<Integer> newList); }

    private final Context c;
    private final RadioService svc;
    private final float d;
    /**
     * Every add, remove and clear goes through `RxGroupList` on this list. Sorting and searching
     * never reorder it, so its order is always the order entries were added.
     */
    private final List<Integer> list;        // working copy, edited live
    /**
     * Checked with `equals` in `cancel`, so both order and contents count: removing 100 and adding
     * it back puts it at the end and counts as an unsaved change.
     */
    private final List<Integer> original;    // snapshot, for the discard-confirm
    /**
     * Treated as a pinned row only when it is greater than zero; see `refresh` and the clear-all
     * message choice.
     */
    private final int pin;                   // pinned entry
    private final RxGroupList.Names names;   // resolves number → name
    private final OnSave onSave;

    private Dialog dlg;
    private LinearLayout rows;               // rows container
    private TextView counter;                // "N / 32"
    private TextView hint;                   // full warning / instruction
    private TextView sortPill;
    private LinearLayout selBar;             // multi-select action bar
    private TextView selCount;
    private LinearLayout tools;              // toolbar (Contacts / Recent / Paste)
    /**
     * Raw search text, updated on every keystroke. Whether its trimmed form is blank decides which
     * empty-state message `refresh` shows.
     */
    private String query = "";

    /**
     * The sort pill cycles these by ordinal (ADDED → NUMBER → NAME → ADDED), so reordering the
     * constants changes the cycle. Sorting only affects what is displayed.
     */
    private enum Sort { ADDED, NUMBER, NAME }
    private Sort sort = Sort.ADDED;

    /**
     * Set by a long-press on a row. While true, rows have no remove button, a tap toggles
     * selection, and `selBar` replaces `tools`.
     */
    private boolean selecting;
    /**
     * Holds numbers, not row positions, so a selection survives re-sorting and filtering.
     */
    private final Set<Integer> selected = new HashSet<>();

    private RxListEditor(Context c, RadioService svc, List<Integer> current, int pin, OnSave onSave) {
        this.c = c;
        this.svc = svc;
        this.d = Theme.dp(c);
        this.pin = pin;
        this.onSave = onSave;
        this.list = RxGroupList.withPinned(current, pin);
        // The snapshot is taken after `withPinned`, so whatever that call does to `current` is not
        // counted as an unsaved edit.
        this.original = new ArrayList<>(this.list);
        // Built once per editor; every row and picker label reuses this resolver.
        this.names = names(c, svc);
    }

    /** Name resolver backed by contacts, cached talkgroup names and the radio-ID store. */
    public static RxGroupList.Names names(Context c, RadioService svc) {
        // If building `RepeaterService` or reading its cached names throws, `tg` falls back to an
        // empty map, so talkgroup lookups just find nothing and the editor still opens.
        Map<Integer, String> tg;
        try {
            tg = new RepeaterService(c, svc.store()).cachedTgNames();
        } catch (Throwable t) {
            tg = new HashMap<>();
        }
        // A final copy is needed so the anonymous resolver below can capture it.
        final Map<Integer, String> tgNames = tg;
        final ChannelStore store = svc.store();
        final RadioIdStore rid = svc.radioId();
        return new RxGroupList.Names() {
            @Override public String contact(int number, int type) {
                // Any failure in the store reads as null, which the rows treat as an unknown name.
                try { return store.contactName(number, type); } catch (Throwable t) { return null; }
            }
            @Override public String talkgroup(int id) { return RxGroupList.lookup(tgNames, id); }
            @Override public String radioId(int id) {
                try {
                    // The radio-ID store may be null; both null and a missing record produce a
                    // null name.
                    RadioIdStore.Record r = rid != null ? rid.lookup(id) : null;
                    return r != null ? r.display() : null;
                } catch (Throwable t) { return null; }
            }
        };
    }

    /**
     * Convenience launcher: opens the editor unless channel editing is not allowed.
     * {@code subtitle} is shown under the title when not blank.
     */
    public static void open(Context c, RadioService svc, String subtitle,
                            List<Integer> current, int pin, OnSave onSave) {
        // With no service nothing happens and no message is shown.
        if (svc == null) return;
        // Without the "editChannels" permission the user gets a toast and no editor opens.
        if (!svc.adminAllowed("editChannels")) {
            Toast.makeText(c, Txt.s(R.string.channel_editor_rxl_restricted), Toast.LENGTH_LONG).show();
            return;
        }
        new RxListEditor(c, svc, current, pin, onSave).build(subtitle);
    }

    private void build(String subtitle) {
        dlg = new Dialog(c, android.R.style.Theme_Black_NoTitleBar);
        final LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(Neo.page(c));
        root.setPadding((int) (16 * d), (int) (12 * d), (int) (16 * d), (int) (12 * d));

        // ---- Header: close · title + subtitle · counter
        final LinearLayout header = new LinearLayout(c);
        header.setGravity(Gravity.CENTER_VERTICAL);
        final ImageView close = Neo.iconButton(c, "close", -7494984, Txt.s(R.string.common_cancel));
        // Goes through `cancel`, so closing still asks before throwing away edits.
        close.setOnClickListener(v -> cancel());
        header.addView(close, new LinearLayout.LayoutParams((int) (44 * d), (int) (44 * d)));
        LinearLayout titles = new LinearLayout(c);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPadding((int) (8 * d), 0, (int) (8 * d), 0);
        titles.addView(Neo.text(c, Txt.s(R.string.channel_editor_rxl_title), -1905161, 20, Neo.ui(c)));
        // The subtitle row is added only when it holds non-whitespace text; otherwise the title
        // stands alone.
        if (subtitle != null && !subtitle.trim().isEmpty()) {
            TextView sub = Neo.text(c, subtitle, -7494984, 13, Neo.uiSemi(c));
            sub.setSingleLine(true);
            sub.setEllipsize(TextUtils.TruncateAt.END);
            titles.addView(sub);
        }
        header.addView(titles, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // Left empty here; `refresh` fills in the count and colour.
        counter = Neo.text(c, "", -7345665, 18, Neo.mono(c));
        header.addView(counter);
        root.addView(header);

        // Capacity instruction / warning
        hint = Neo.text(c, "", -7494984, 12.5f, Neo.uiMedium(c));
        hint.setPadding((int) (2 * d), (int) (6 * d), 0, (int) (8 * d));
        hint.setLineSpacing(0, 1.12f);
        root.addView(hint);

        // ---- Add input row
        final LinearLayout addRow = new LinearLayout(c);
        addRow.setGravity(Gravity.CENTER_VERTICAL);
        // Number class: the keyboard offers digits, and `field` picks the mono typeface for it.
        final EditText addField = field(Txt.s(R.string.channel_editor_rxl_add_hint), InputType.TYPE_CLASS_NUMBER);
        addField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        addRow.addView(addField, new LinearLayout.LayoutParams(0, (int) (46 * d), 1f));
        final TextView addBtn = Neo.button(c, Txt.s(R.string.channel_editor_rxl_add), "plus", -15084545);
        LinearLayout.LayoutParams abLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        abLp.leftMargin = (int) (8 * d);
        addRow.addView(addBtn, abLp);
        // Shared by the Add button and the keyboard action. Blank input is ignored. Text that
        // `parseInt` rejects (such as "99999999999", which overflows int) leaves `num` at -1, and
        // that value still goes to `RxGroupList.add`, whose result picks the toast.
        final Runnable doAdd = () -> {
            final String raw = addField.getText().toString().trim();
            if (raw.isEmpty()) return;
            int num = -1;
            try { num = Integer.parseInt(raw); } catch (NumberFormatException ignore) {}
            switch (RxGroupList.add(list, num)) {
                // The field is cleared only on success, so after a duplicate or invalid entry the
                // user can correct what they typed.
                case ADDED:      addField.setText(""); refresh(); break;
                case DUPLICATE:  toast(Txt.s(R.string.channel_editor_rxl_duplicate, num)); break;
                case FULL:       toast(Txt.s(R.string.channel_editor_rxl_full)); break;
                default:         toast(Txt.s(R.string.channel_editor_rxl_invalid)); break;
            }
        };
        addBtn.setOnClickListener(v -> doAdd.run());
        // Fires for any editor action, not just Done, and returning true consumes it.
        addField.setOnEditorActionListener((v, a, e) -> { doAdd.run(); return true; });
        root.addView(addRow);

        // ---- Bulk-add toolbar
        tools = new LinearLayout(c);
        tools.setBaselineAligned(false);
        tools.setPadding(0, (int) (8 * d), 0, 0);
        String[][] tb = {
                {Txt.s(R.string.channel_editor_rxl_from_contacts), "contacts"},
                {Txt.s(R.string.channel_editor_rxl_from_recent), "history"},
                {Txt.s(R.string.channel_editor_rxl_paste), "import"},
        };
        for (String[] t : tb) {
            final TextView b = Neo.button(c, t[0], t[1], -5206785);
            b.setTextSize(14);
            Neo.fit(b, true);
            // The handler dispatches on the icon name in `t[1]`; any value other than "contacts"
            // or "history" opens the paste dialog, so renaming an icon changes which action runs.
            final String what = t[1];
            b.setOnClickListener(v -> {
                if (what.equals("contacts")) fromContacts();
                else if (what.equals("history")) fromRecent();
                else paste();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins((int) (3 * d), 0, (int) (3 * d), 0);
            tools.addView(b, lp);
        }
        root.addView(tools);

        // ---- Search + sort
        final LinearLayout searchRow = new LinearLayout(c);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setPadding(0, (int) (10 * d), 0, (int) (6 * d));
        final EditText search = field(Txt.s(R.string.channel_editor_rxl_search_hint), InputType.TYPE_CLASS_TEXT);
        Neo.IconDrawable si = new Neo.IconDrawable("search", -7494984);
        int sis = (int) (18 * d);
        si.setBounds(0, 0, sis, sis);
        search.setCompoundDrawables(si, null, null, null);
        search.setCompoundDrawablePadding((int) (8 * d));
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int x) {}
            public void onTextChanged(CharSequence s, int a, int b, int x) {}
            // Rebuilds the whole row list on every keystroke, using the untrimmed text.
            public void afterTextChanged(Editable s) { query = s.toString(); refresh(); }
        });
        searchRow.addView(search, new LinearLayout.LayoutParams(0, (int) (44 * d), 1f));
        sortPill = Neo.text(c, "", -3153682, 13, Neo.uiSemi(c));
        sortPill.setGravity(Gravity.CENTER);
        sortPill.setPadding((int) (12 * d), (int) (6 * d), (int) (12 * d), (int) (6 * d));
        sortPill.setMinHeight((int) (40 * d));
        sortPill.setClickable(true);
        sortPill.setOnClickListener(v -> {
            // Steps to the next constant and wraps around with the modulo; from NAME, (2 + 1) % 3
            // = 0 gives ADDED.
            sort = Sort.values()[(sort.ordinal() + 1) % Sort.values().length];
            refresh();
        });
        LinearLayout.LayoutParams spLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        spLp.leftMargin = (int) (8 * d);
        searchRow.addView(sortPill, spLp);
        root.addView(searchRow);

        // ---- Multi-select action bar (swapped in for the toolbar while selecting)
        selBar = new LinearLayout(c);
        selBar.setGravity(Gravity.CENTER_VERTICAL);
        selBar.setPadding(0, 0, 0, (int) (6 * d));
        selBar.setVisibility(View.GONE);
        selCount = Neo.text(c, "", -13461, 15, Neo.ui(c));
        selBar.addView(selCount, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        final TextView delSel = Neo.button(c, Txt.s(R.string.common_delete), "close", -43928);
        delSel.setTextSize(14);
        delSel.setOnClickListener(v -> {
            // Removes each selected number through `RxGroupList.remove`, passing `pin`. The pinned
            // row can never be selected, because `row` returns before attaching selection
            // listeners for it.
            for (Integer num : new ArrayList<>(selected)) RxGroupList.remove(list, num, pin);
            // Leaves selection mode, clears `selected` and redraws the rows.
            endSelection();
        });
        selBar.addView(delSel);
        final TextView done = Neo.button(c, Txt.s(R.string.channel_editor_rxl_done), null, -15084545);
        done.setTextSize(14);
        LinearLayout.LayoutParams dnLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dnLp.leftMargin = (int) (8 * d);
        done.setOnClickListener(v -> endSelection());
        selBar.addView(done, dnLp);
        root.addView(selBar);

        // ---- Scrollable rows
        final ScrollView sv = new ScrollView(c);
        sv.setVerticalScrollBarEnabled(false);
        sv.setFillViewport(true);
        rows = new LinearLayout(c);
        rows.setOrientation(LinearLayout.VERTICAL);
        sv.addView(rows);
        // Zero height with weight 1 makes the scroll area take whatever space is left between the
        // header and the footer.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1f));

        // ---- Footer actions
        final LinearLayout actions = new LinearLayout(c);
        actions.setBaselineAligned(false);
        actions.setPadding(0, (int) (10 * d), 0, 0);
        final TextView clear = Neo.button(c, Txt.s(R.string.channel_editor_rxl_clear_all), null, -43928);
        clear.setTextSize(14);
        Neo.fit(clear, true);
        clear.setOnClickListener(v -> {
            // With nothing to clear (empty, or only the pinned entry at the front), the button
            // does nothing and no confirmation is shown.
            if (list.isEmpty() || (list.size() == 1 && list.get(0) == pin)) return;
            new AlertDialog.Builder(c)
                    .setTitle(Txt.s(R.string.channel_editor_rxl_clear_all))
                    .setMessage(Txt.s(pin > 0
                            ? R.string.channel_editor_rxl_clear_ask_pinned
                            : R.string.channel_editor_rxl_clear_ask))
                    .setPositiveButton(Txt.s(R.string.channel_editor_rxl_clear_all),
                            (dd, w) -> { RxGroupList.clear(list, pin); endSelection(); })
                    .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
        });
        final TextView cancelB = Neo.button(c, Txt.s(R.string.common_cancel), null, -7494984);
        cancelB.setTextSize(14);
        Neo.fit(cancelB, true);
        cancelB.setOnClickListener(v -> cancel());
        final TextView save = Neo.button(c, Txt.s(R.string.common_save), "check", -13899142);
        save.setTextSize(14);
        Neo.fit(save, true);
        // Save asks for no confirmation and does not check whether anything changed. The dialog
        // closes first, then the callback receives a fresh copy of the working list.
        save.setOnClickListener(v -> {
            dlg.dismiss();
            onSave.saved(new ArrayList<>(list));
        });
        for (TextView b : new TextView[]{clear, cancelB, save}) {
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins((int) (3 * d), 0, (int) (3 * d), 0);
            actions.addView(b, lp);
        }
        root.addView(actions);

        dlg.setContentView(root);
        // Only the key-up of Back is handled. In selection mode it just leaves selection;
        // otherwise it behaves like Cancel. Returning true for that event keeps the dialog's
        // default back handling from closing it.
        dlg.setOnKeyListener((di, code, ev) -> {
            if (code == KeyEvent.KEYCODE_BACK && ev.getAction() == KeyEvent.ACTION_UP) {
                if (selecting) endSelection();
                else cancel();
                return true;
            }
            return false;
        });
        // Guarded because `getWindow` may return null; the layout uses -1 (MATCH_PARENT) in both
        // directions to fill the screen.
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0xFF060B12));
            dlg.getWindow().setLayout(-1, -1);
            // The keyboard starts hidden, and the window resizes when it opens, so the footer
            // buttons stay reachable.
            dlg.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Fills in the counter, hint, sort label and rows before the dialog first appears.
        refresh();
        dlg.show();
    }

    // Input fields.

    private EditText field(String hint, int inputType) {
        final EditText f = new EditText(c);
        f.setHint(hint);
        f.setHintTextColor(-9468774);
        f.setInputType(inputType);
        f.setSingleLine(true);
        f.setTextSize(16);
        f.setTextColor(-1905161);
        // Tests the class bits. TYPE_CLASS_NUMBER (2) & 2 is non-zero and gives mono;
        // TYPE_CLASS_TEXT (1) & 2 is zero and gives the UI typeface.
        f.setTypeface((inputType & InputType.TYPE_CLASS_NUMBER) != 0 ? Neo.mono(c) : Neo.uiSemi(c));
        final GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF0B1622);
        bg.setCornerRadius(12 * d);
        bg.setStroke((int) d, -14535094);
        f.setBackground(bg);
        f.setPadding((int) (12 * d), 0, (int) (12 * d), 0);
        return f;
    }

    // Rendering.

    private void refresh() {
        final int n = list.size();
        // 31 entries show "31 / 32" with the normal instruction; at 32 or more the counter
        // switches colour and the hint shows the full warning.
        counter.setText(n + " / 32");
        counter.setTextColor(n >= 32 ? -13461 : -7345665);
        if (n >= 32) {
            hint.setText(Txt.s(R.string.channel_editor_rxl_full));
            hint.setTextColor(-13461);
        } else {
            hint.setText(Txt.s(R.string.channel_editor_rxl_hint));
            hint.setTextColor(-7494984);
        }
        sortPill.setText(Txt.s(sort == Sort.ADDED ? R.string.channel_editor_rxl_sort_added
                : sort == Sort.NUMBER ? R.string.channel_editor_rxl_sort_number
                : R.string.channel_editor_rxl_sort_name));
        // The pill is styled as active whenever the order differs from insertion order.
        Neo.pillStyle(sortPill, sort != Sort.ADDED, -15084545);
        selBar.setVisibility(selecting ? View.VISIBLE : View.GONE);
        tools.setVisibility(selecting ? View.GONE : View.VISIBLE);
        selCount.setText(Txt.p(R.plurals.channel_editor_rxl_selected, selected.size(), selected.size()));

        // Rows are rebuilt from scratch, so each row's listeners and remove button reflect the
        // current `selecting` and `selected` state.
        rows.removeAllViews();
        // Pinned row first, regardless of search/sort.
        RxGroupList.Entry pinnedEntry = null;
        final List<RxGroupList.Entry> others = new ArrayList<>();
        for (int num : list) {
            final RxGroupList.Entry e = RxGroupList.describe(num, names);
            // The pinned entry is taken out before the search filter, so it always shows first
            // even when it does not match the query. When `pin` is zero or less, every number goes
            // through the normal path.
            if (num == pin && pin > 0) { pinnedEntry = e; continue; }
            if (RxGroupList.matches(e, query)) others.add(e);
        }
        // `Collections.sort` is stable and only sorts the display copy; ADDED keeps the order of
        // `list`.
        if (sort == Sort.NUMBER) Collections.sort(others, (a, b) -> Integer.compare(a.number, b.number));
        else if (sort == Sort.NAME) Collections.sort(others, (a, b) -> {
            // Named entries come before unnamed ones. Ties break case-insensitively by name, then
            // by number: "", "Bravo", "alpha" display as alpha, Bravo, then the unnamed entry.
            if (a.name.isEmpty() != b.name.isEmpty()) return a.name.isEmpty() ? 1 : -1;
            final int byName = a.name.compareToIgnoreCase(b.name);
            return byName != 0 ? byName : Integer.compare(a.number, b.number);
        });

        if (pinnedEntry != null) rows.addView(row(pinnedEntry, true));
        for (RxGroupList.Entry e : others) rows.addView(row(e, false));

        // A message appears when nothing at all is shown, or when a non-blank search matches
        // nothing (even if the pinned row is visible). A list holding only the pinned entry, with
        // a blank query, shows no message.
        if ((others.isEmpty() && pinnedEntry == null)
                || (others.isEmpty() && !query.trim().isEmpty())) {
            final TextView empty = Neo.text(c, Txt.s(query.trim().isEmpty()
                    ? R.string.channel_editor_rxl_empty : R.string.channel_editor_rxl_no_match),
                    -7494984, 14, Neo.uiMedium(c));
            empty.setPadding((int) (4 * d), (int) (14 * d), (int) (4 * d), 0);
            empty.setLineSpacing(0, 1.12f);
            rows.addView(empty);
        }
    }

    private View row(final RxGroupList.Entry e, final boolean isPinned) {
        // A selected row gets an outline; otherwise the pinned row gets a tint and every other row
        // the plain card.
        final boolean sel = selected.contains(e.number);
        final LinearLayout r = new LinearLayout(c);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setBackground(sel ? Neo.outline(c, -20448, 34, 12, 1.5f)
                : isPinned ? Neo.tint(c, -20448, 12, 1f) : Neo.rowCard(c));
        r.setPadding((int) (12 * d), (int) (8 * d), (int) (4 * d), (int) (8 * d));
        r.setMinimumHeight((int) (58 * d));
        final LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, LinearLayout.LayoutParams.WRAP_CONTENT);
        rlp.bottomMargin = (int) (6 * d);
        r.setLayoutParams(rlp);

        // Number (mono, fixed width).
        final TextView num = Neo.text(c, String.valueOf(e.number),
                e.kind == RxGroupList.Kind.PRIVATE ? -13461 : -7345665, 18, Neo.mono(c));
        num.setMinWidth((int) (92 * d));
        r.addView(num);

        // Name + chip.
        final LinearLayout body = new LinearLayout(c);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding((int) (6 * d), 0, (int) (6 * d), 0);
        // Unresolved names show a placeholder label in a dimmer colour.
        final TextView nm = Neo.text(c, e.name.isEmpty() ? Txt.s(R.string.channel_editor_rxl_unknown) : e.name,
                e.name.isEmpty() ? -9468774 : -1905161, 15, Neo.uiSemi(c));
        nm.setSingleLine(true);
        nm.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(nm);
        final LinearLayout chips = new LinearLayout(c);
        chips.setPadding(0, (int) (4 * d), 0, 0);
        // The kind chip is left out for UNKNOWN entries.
        if (e.kind != RxGroupList.Kind.UNKNOWN) {
            chips.addView(Neo.chip(c, Txt.s(e.kind == RxGroupList.Kind.GROUP
                    ? R.string.channel_editor_rxl_kind_group : R.string.channel_editor_rxl_kind_private),
                    e.kind == RxGroupList.Kind.GROUP ? -15084545 : -20448));
        }
        if (isPinned) {
            final TextView pinChip = Neo.chip(c, Txt.s(R.string.channel_editor_rxl_pinned), -13899142);
            LinearLayout.LayoutParams cl = new LinearLayout.LayoutParams(-2, -2);
            cl.leftMargin = (int) (6 * d);
            chips.addView(pinChip, cl);
        }
        // The chip row is added only when it holds a chip, so unknown, unpinned rows stay one line
        // tall.
        if (chips.getChildCount() > 0) body.addView(chips);
        r.addView(body, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

        // A tap on the pinned row only explains why it is pinned. Returning here means it gets no
        // remove button and no selection listeners, so this screen can never remove it.
        if (isPinned) {
            r.setOnClickListener(v -> toast(Txt.s(R.string.channel_editor_rxl_pinned_why)));
            return r;
        }
        // In selection mode the per-row remove button is hidden; deletion goes through the
        // selection bar instead.
        if (!selecting) {
            final ImageView x = Neo.iconButton(c, "close", -7494984,
                    Txt.s(R.string.channel_editor_rxl_remove_cd, e.number));
            x.setOnClickListener(v -> {
                RxGroupList.remove(list, e.number, pin);
                refresh();
            });
            r.addView(x, new LinearLayout.LayoutParams((int) (44 * d), (int) (44 * d)));
        }
        // Long-press always adds the row, never toggles it, so long-pressing a row that is already
        // selected keeps it selected.
        r.setOnLongClickListener(v -> {
            selecting = true;
            selected.add(e.number);
            refresh();
            return true;
        });
        r.setOnClickListener(v -> {
            if (!selecting) return;
            // `remove` returns false when the number was absent, so one call both tests and
            // clears, and the add runs only for unselected rows.
            if (!selected.remove(e.number)) selected.add(e.number);
            refresh();
        });
        return r;
    }

    // Selection / navigation.

    private void endSelection() {
        selecting = false;
        selected.clear();
        refresh();
    }

    /** Back/Cancel: confirm when there are unsaved edits to lose. */
    private void cancel() {
        // With no changes the editor closes at once; otherwise it asks, and "keep editing" leaves
        // everything as it was.
        if (list.equals(original)) { dlg.dismiss(); return; }
        new AlertDialog.Builder(c)
                .setMessage(Txt.s(R.string.channel_editor_rxl_discard_ask))
                .setPositiveButton(Txt.s(R.string.channel_editor_rxl_discard), (di, w) -> dlg.dismiss())
                .setNegativeButton(Txt.s(R.string.channel_editor_rxl_keep_editing), null).show();
    }

    /**
     * All user messages in this editor use the long toast duration.
     */
    private void toast(String s) { Toast.makeText(c, s, Toast.LENGTH_LONG).show(); }
    // ---- Bulk add -------------------------------------------------------------------------

    /** Add a set of picked numbers and report the outcome. */
    private void addPicked(List<Integer> picked) {
        // Used as a tally: each picked number is added in order, and its result increments one
        // counter.
        final RxGroupList.Paste out = new RxGroupList.Paste();
        for (int n : picked) switch (RxGroupList.add(list, n)) {
            case ADDED: out.added++; break;
            case DUPLICATE: out.duplicates++; break;
            case FULL: out.overflow++; break;
            default: out.invalid++; break;
        }
        // The report is shown before the redraw; both run once per batch, not once per number.
        report(out);
        refresh();
    }

    private void report(RxGroupList.Paste out) {
        // The added count always leads, even when it is zero. Other counts are appended with " · "
        // only when non-zero; for example, 2 added and 1 invalid give two parts. The overflow text
        // also receives 32 as an extra format argument.
        final StringBuilder sb = new StringBuilder(
                Txt.p(R.plurals.channel_editor_rxl_added, out.added, out.added));
        if (out.duplicates > 0) sb.append(" · ")
                .append(Txt.p(R.plurals.channel_editor_rxl_left_dup, out.duplicates, out.duplicates));
        if (out.invalid > 0) sb.append(" · ")
                .append(Txt.p(R.plurals.channel_editor_rxl_left_bad, out.invalid, out.invalid));
        if (out.overflow > 0) sb.append(" · ")
                .append(Txt.p(R.plurals.channel_editor_rxl_left_full, out.overflow, out.overflow, 32));
        toast(sb.toString());
    }

    private void fromContacts() {
        final List<ChannelStore.Contact> all = new ArrayList<>();
        // Only contacts whose number passes `RxGroupList.valid` are offered.
        for (ChannelStore.Contact ct : svc.store().contacts())
            if (RxGroupList.valid(ct.number)) all.add(ct);
        // By type (descending), then alphabetical.
        Collections.sort(all, (a, b) -> a.type != b.type ? Integer.compare(b.type, a.type)
                : a.name.compareToIgnoreCase(b.name));
        if (all.isEmpty()) { toast(Txt.s(R.string.channel_editor_rxl_contacts_none)); return; }
        final String[] labels = new String[all.size()];
        final boolean[] sel = new boolean[all.size()];
        for (int i = 0; i < all.size(); i++) {
            final ChannelStore.Contact ct = all.get(i);
            // A contact without a name is labelled by number alone. Type 1 is labelled as a group
            // and every other type as private.
            labels[i] = (ct.name.isEmpty() ? String.valueOf(ct.number) : ct.name + "  ·  " + ct.number)
                    + "  ·  " + Txt.s(ct.type == 1 ? R.string.channel_editor_rxl_kind_group
                    : R.string.channel_editor_rxl_kind_private);
            sel[i] = list.contains(ct.number); // already in the list → shown checked
        }
        // Numbers already in the list start ticked. Comparing the final ticks with this copy adds
        // only newly ticked ones, so unticking an existing entry never removes it.
        final boolean[] initial = sel.clone();
        new AlertDialog.Builder(c)
                .setTitle(Txt.s(R.string.channel_editor_rxl_contacts_title))
                .setMultiChoiceItems(labels, sel, (di, which, ch) -> sel[which] = ch)
                .setPositiveButton(Txt.s(R.string.channel_editor_rxl_add), (di, w) -> {
                    final List<Integer> picked = new ArrayList<>();
                    for (int i = 0; i < all.size(); i++)
                        if (sel[i] && !initial[i]) picked.add(all.get(i).number);
                    // Confirming with no new ticks adds nothing and shows no report.
                    if (!picked.isEmpty()) addPicked(picked);
                })
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

    private void fromRecent() {
        // Passes 400 and 40 to the store and to `RxGroupList.recent`; an empty result shows a
        // toast and opens no picker.
        final List<RxGroupList.Recent> recent = RxGroupList.recent(
                svc.store().recentDmrCalls(400), 40);
        if (recent.isEmpty()) { toast(Txt.s(R.string.channel_editor_rxl_recent_none)); return; }
        final SimpleDateFormat tf =
                Txt.dates("MM-dd HH:mm", "MMddHHmm");
        final String[] labels = new String[recent.size()];
        final boolean[] sel = new boolean[recent.size()];
        for (int i = 0; i < recent.size(); i++) {
            final RxGroupList.Recent r = recent.get(i);
            final RxGroupList.Entry e = RxGroupList.describeRecent(r, names);
            // Labels read "TG " for group calls and "ID " otherwise, followed by the number, the
            // resolved name when there is one, and the formatted call time.
            labels[i] = (r.kind == RxGroupList.Kind.GROUP ? "TG " : "ID ") + r.number
                    + (e.name.isEmpty() ? "" : "  ·  " + e.name)
                    + "  ·  " + tf.format(new Date(r.ts));
            sel[i] = list.contains(r.number);
        }
        // Same rule as the contacts picker: only entries ticked here that were not already in the
        // list get added.
        final boolean[] initial = sel.clone();
        new AlertDialog.Builder(c)
                .setTitle(Txt.s(R.string.channel_editor_rxl_recent_title))
                .setMultiChoiceItems(labels, sel, (di, which, ch) -> sel[which] = ch)
                .setPositiveButton(Txt.s(R.string.channel_editor_rxl_add), (di, w) -> {
                    final List<Integer> picked = new ArrayList<>();
                    for (int i = 0; i < recent.size(); i++)
                        if (sel[i] && !initial[i]) picked.add(recent.get(i).number);
                    if (!picked.isEmpty()) addPicked(picked);
                })
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

    private void paste() {
        final EditText field = new EditText(c);
        field.setHint(Txt.s(R.string.channel_editor_rxl_paste_hint));
        field.setMinLines(3);
        field.setGravity(Gravity.TOP);
        field.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        // The field is pre-filled with the first clip item only when it contains a digit; `(?s)`
        // lets `.` cross newlines, so a multi-line clip with a digit on any line qualifies.
        try { // pre-fill from the clipboard when it contains a digit
            final ClipboardManager cm =
                    (ClipboardManager) c.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null && cm.hasPrimaryClip() && cm.getPrimaryClip().getItemCount() > 0) {
                final CharSequence s = cm.getPrimaryClip().getItemAt(0).coerceToText(c);
                if (s != null && s.toString().matches("(?s).*\\d.*")) field.setText(s);
            }
        } catch (Throwable ignored) {}
        final LinearLayout box = new LinearLayout(c);
        box.setPadding((int) (20 * d), (int) (8 * d), (int) (20 * d), 0);
        box.addView(field, new LinearLayout.LayoutParams(-1, -2));
        new AlertDialog.Builder(c)
                .setTitle(Txt.s(R.string.channel_editor_rxl_paste_title))
                .setView(box)
                .setPositiveButton(Txt.s(R.string.channel_editor_rxl_add), (di, w) -> {
                    // `RxGroupList.paste` adds the numbers it finds in the text to `list` and
                    // returns the same kind of tally that the picker paths report.
                    report(RxGroupList.paste(list, field.getText().toString()));
                    refresh();
                })
                .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

}
