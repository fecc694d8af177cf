/*
 * Keeps a selection of history row ids and the action bar that acts on it. Callers pass each row
 * they build through wrap(), which adds a hidden overlay and a long-press that starts selecting.
 * After that, taps on overlays toggle ids in picked. refresh() then restyles the bar and every
 * tracked overlay from the shared on flag and picked set. A delete goes through ClearConfirm, then
 * the caller's delete function, a toast, end() and finally the after callback, and a static part
 * runs the same confirmation for deleting everything older than a chosen cutoff.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Function;
import java.util.function.LongConsumer;
import java.util.function.LongFunction;
import java.util.function.Supplier;

/** Multi-select for history rows: long-press a row, then tap others.
 * The bar offers select-all, delete and cancel for the picked rows. */
final class HistorySelect {
    private final Context c; private final RadioService svc;
    /** The key ClearConfirm checks to decide whether deleting is allowed. */
    private final String owner;
    /**
     * Supplies every id the current list can select; the select-all button replaces the selection
     * with it.
     */
    private final Supplier<List<Long>> all;
    /**
     * Deletes the given ids and returns how many went; the toast reports that count, not the
     * number asked for.
     */
    private final Function<List<Long>, Integer> delete;
    /**
     * Runs after a delete; may be null.
     */
    private final Runnable after;
    /**
     * Picked ids in the order they were picked; being a set, a second tap on an id removes it
     * instead of duplicating it.
     */
    private final LinkedHashSet<Long> picked = new LinkedHashSet<>();
    /**
     * Every wrapped row is kept here so refresh() can restyle it; each overlay's tag carries its
     * id.
     */
    private final List<View[]> rows = new ArrayList<>(); // [rowLayout, overlay]
    private final TextView count;
    /**
     * Package-visible so the owner can place it in its layout; it starts GONE and refresh() shows
     * it only while selecting.
     */
    final LinearLayout bar;
    /**
     * True while selection mode is on; it controls both the bar and whether overlays are shown.
     */
    private boolean on;

    HistorySelect(Context c, RadioService svc, String owner,
            Supplier<List<Long>> all,
            Function<List<Long>, Integer> delete, Runnable after) {
        this.c = c; this.svc = svc; this.owner = owner;
        this.all = all; this.delete = delete; this.after = after;
        // Sizes below are dp values times this factor, e.g. 6 dp at a factor of 2 gives 12 px of
        // padding.
        float dp = Theme.dp(c);
        bar = new LinearLayout(c);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        int p = (int) (6 * dp);
        bar.setPadding((int) (10 * dp), p, p, p);
        bar.setBackground(Neo.outline(c, -13899142, 24, 10, 1));
        count = Neo.text(c, "", -1905161, 14.5f, Neo.ui(c));
        // Zero width with weight 1 lets the count take all the space left of the buttons, pushing
        // them to the far end.
        bar.addView(count, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(btn(Txt.s(R.string.common_all), -15084545, v -> {
            // Select-all replaces rather than merges, so the result is exactly the ids the list
            // supplies now.
            picked.clear(); picked.addAll(this.all.get());
            refresh();
        }));
        bar.addView(btn(Txt.s(R.string.common_delete), -43928, v -> confirm()));
        bar.addView(btn(Txt.s(R.string.common_cancel), -7494984, v -> end()));
        bar.setVisibility(View.GONE);
    }

    /**
     * Builds one bar button with smaller text, wrap-content size and a 6 dp gap on its left; warn
     * is handed on to Neo.button.
     */
    private TextView btn(String label, int warn, View.OnClickListener l) {
        TextView t = Neo.button(c, label, null, warn);
        t.setTextSize(13);
        t.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = (int) (6 * Theme.dp(c));
        t.setLayoutParams(lp);
        return t;
    }

    boolean allowed() { return ClearConfirm.allowed(svc, owner); }

    /** Wrap a prebuilt row with a selection overlay. Rows stay plain
     * when deleting is not allowed. */
    View wrap(View row, long id) {
        // Without permission the row comes back unwrapped, so it gets no overlay or long-press and
        // is not tracked.
        if (!allowed()) return row;
        FrameLayout wrap = new FrameLayout(c);
        wrap.addView(row, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The overlay covers the row while selecting; tapping it toggles the row.
        View cb = new View(c); cb.setTag(id); cb.setClickable(true);
        cb.setOnClickListener(v -> toggle(id));
        wrap.addView(cb, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // A row that already handles long-press keeps it.
        if (!row.isLongClickable()) row.setOnLongClickListener(v -> {
            // Selection is switched on before toggling, so the first id is added and refresh()
            // shows the bar and all overlays together.
            on = true; toggle(id); return true;          // shows + checks
        });
        rows.add(new View[]{wrap, cb});
        // Styled at once so a row built while selecting already shows its overlay and picked
        // state.
        style(cb, id);
        return wrap;
    }
    /**
     * Call when the list is rebuilt; otherwise refresh() keeps restyling overlays of rows that are
     * no longer shown.
     */
    void forgetRows() { rows.clear(); }

    private void toggle(long id) {
        // remove() returns false when the id was absent, so this one call both unpicks and picks.
        if (!picked.remove(id)) picked.add(id);
        // Unpicking the last id leaves selection mode altogether instead of showing an empty bar.
        if (picked.isEmpty()) end(); else refresh();
    }

    /**
     * Also serves as the cancel button and the end of a delete; clearing before refresh() hides
     * the bar and every overlay.
     */
    void end() { on = false; picked.clear(); refresh(); }

    private void refresh() {
        bar.setVisibility(on ? View.VISIBLE : View.GONE);
        // The size is both the plural quantity and the format argument, e.g. 3 picks the form for
        // 3 and shows the number 3.
        count.setText(Txt.p(R.plurals.common_selected_n, picked.size(), picked.size()));
        for (View[] r : rows) style(r[1], (Long) r[1].getTag());
    }

    private void style(View cb, long id) {
        // While not selecting the overlay is GONE, so taps and long-presses reach the row itself.
        cb.setVisibility(on ? View.VISIBLE : View.GONE);
        // A picked row gets a translucent tint at alpha 64 of 255; other rows stay transparent.
        cb.setBackgroundColor(on && picked.contains(id)
                ? Neo.alpha(-13899142, 64) : 0);
    }

    private void confirm() {
        // Copied now so the delete acts on the selection as it stood when the dialog opened, since
        // end() later clears picked.
        List<Long> ids = new ArrayList<>(picked);
        // With nothing picked no dialog appears.
        int n = ids.size(); if (n == 0) return;
        ClearConfirm.ask(c, svc, owner,
                Txt.p(R.plurals.device_history_delete_picked_ask, n, n), "",
                Txt.s(R.string.common_delete), true, () -> {
                    int gone = delete.apply(ids);
                    Toast.makeText(c, Txt.p(R.plurals.common_deleted_n, gone, gone),
                            Toast.LENGTH_SHORT).show();
                    // end() runs before after, so the selection is already gone when the caller
                    // rebuilds its list.
                    end();
                    if (after != null) after.run();
                });
    }

    /** Cutoff choices: 30 / 90 / 365 days ago, or a picked date. */
    static void olderThan(Context c, LongConsumer cutoff) {
        // The handler reads the choice by index: 0, 1 and 2 are the fixed ages and 3 opens the
        // date picker.
        String[] opts = {Txt.s(R.string.device_history_older_30),
                Txt.s(R.string.device_history_older_90),
                Txt.s(R.string.device_history_older_365),
                Txt.s(R.string.device_history_older_pick)};
        new AlertDialog.Builder(c)
                .setTitle(Txt.s(R.string.device_history_older_title))
                .setItems(opts, (d, which) -> {
                    long now = System.currentTimeMillis();
                    if (which < 3) {
                        int days = which == 0 ? 30 : which == 1 ? 90 : 365;
                        // The long literal keeps the multiply in long arithmetic; 365 * 86400000
                        // is 31,536,000,000, past the int range. For option 1 the cutoff is now
                        // minus 7,776,000,000 ms.
                        cutoff.accept(now - days * 86400000L);
                        return;
                    }
                    Calendar cal = Calendar.getInstance();
                    // The picker opens one month back from today.
                    cal.add(Calendar.MONTH, -1);
                    new DatePickerDialog(c, (dp, y, m, dd) -> {
                        Calendar ch = Calendar.getInstance();
                        // clear() drops the current time of day, so the cutoff is local midnight
                        // at the start of the chosen day; the picker's month is zero-based, as
                        // Calendar expects.
                        ch.clear(); ch.set(y, m, dd);
                        cutoff.accept(ch.getTimeInMillis());
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                       cal.get(Calendar.DATE)).show();
                }).show();
    }

    /** The cutoff shown as a date. */
    static String cutoffText(long ms) {
        return Txt.dates("EEE d MMM yyyy", "EEEdMMMyyyy").format(new Date(ms));
    }

    /** A button that deletes all history older than a chosen cutoff.
     * `count` runs the same predicate the delete will, so the dialog
     * can say what is about to go, and refuse when it is nothing.
     * Hidden when deleting is not allowed. */
    static TextView olderButton(Context c, RadioService svc, String owner,
            LongFunction<Integer> count, LongFunction<Integer> delete, Runnable after) {
        TextView b = Neo.button(c, Txt.s(R.string.device_history_older_button), "history", -43928);
        b.setTextSize(13);
        b.setOnClickListener(v -> olderThan(c, cutoff -> {
            // count is asked with the same cutoff that delete will get, so the number in the
            // question matches what goes.
            int n = count.apply(cutoff);
            // A cutoff that matches nothing gives a toast naming the date and no confirmation.
            if (n == 0) {
                Toast.makeText(c, Txt.s(R.string.device_history_older_none, cutoffText(cutoff)),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // The question names both the count and the cutoff date.
            ClearConfirm.ask(c, svc, owner,
                    Txt.p(R.plurals.device_history_older_ask, n, n, cutoffText(cutoff)),
                    "", Txt.s(R.string.common_delete), true, () -> {
                        int gone = delete.apply(cutoff);
                        Toast.makeText(c, Txt.p(R.plurals.common_deleted_n, gone, gone),
                                Toast.LENGTH_SHORT).show();
                        if (after != null) after.run();
                    });
        }));
        // The button is built either way but hidden when this owner may not delete.
        if (!ClearConfirm.allowed(svc, owner)) b.setVisibility(View.GONE);
        return b;
    }
}
