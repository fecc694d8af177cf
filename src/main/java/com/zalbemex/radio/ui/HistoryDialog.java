/*
 * Builds and runs a sheet that lists every stored history event for a RadioService. show checks
 * the service's admin rule for "history", then one Page instance owns the views and the filter
 * state (category, channel, search text, paging offset). Every control changes that state and then
 * calls load, which rebuilds the list or adds the next page to it. Listing, counting, selecting,
 * clearing and export all query the store with the same category, channel and allowed-channel set,
 * so they agree with each other. Export runs on a worker thread and hands its result back to the
 * main thread through a Handler.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.ChannelStore;
import com.zalbemex.DeviceProfile;
import com.zalbemex.HistoryQuery;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.Restricted;
import com.zalbemex.radio.i18n.Txt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The merged event history: one browsable, searchable log with category chips, a channel
 *  filter, paging, selection, clearing and CSV export. */
public final class HistoryDialog {
    /**
     * Not instantiable; everything is reached through the static methods.
     */
    private HistoryDialog() {}

    /**
     * On a null service nothing happens; when the admin check fails, only a refusal toast is shown
     * and no sheet is built.
     */
    public static void show(final Context ctx, final RadioService svc) {
        if (svc == null) return;
        if (!svc.adminAllowed("history")) {
            Toast.makeText(ctx, Restricted.refused(), Toast.LENGTH_SHORT).show();
            return;
        }
        new Page(ctx, svc).open();
    }

    /** Label of a category chip; anything unknown, including "", reads as "all". */
    static String categoryLabel(String cat) {
        // A switch on a String throws NullPointerException for null, so callers pass "" rather
        // than null for all categories; "dmr" and "m17" use fixed text rather than localized
        // strings.
        switch (cat) {
            case "alerts":     return Txt.s(R.string.device_history_cat_alerts);
            case "packet":     return Txt.s(R.string.device_history_cat_packet);
            case "system":     return Txt.s(R.string.device_history_cat_system);
            case "tx":         return Txt.s(R.string.device_history_cat_tx);
            case "dmr":        return "DMR";
            case "m17":        return "M17";
            case "texts":      return Txt.s(R.string.device_history_cat_texts);
            case "voice":      return Txt.s(R.string.device_history_cat_voice);
            case "recordings": return Txt.s(R.string.device_history_cat_recordings);
            default:           return Txt.s(R.string.device_history_cat_all);
        }
    }

    /** The channel's name, or a numbered label when it has none. {@code 0} = not tied to
     *  a channel. */
    public static String channelLabel(final Map<Integer, String> names, final int chNum) {
        // Zero is checked before the map lookup, so an event tied to no channel never takes a
        // channel's name. Example: chNum 7 with no entry or an empty name gives the numbered label
        // formatted with 7.
        if (chNum == 0) {
            return Txt.s(R.string.device_history_channel_none);
        }
        final String n = names.get(chNum);
        return (n == null || n.isEmpty())
                ? Txt.s(R.string.device_history_channel_n, chNum)
                : n;
    }

    /**
     * Holds the views and filter state of one open sheet; every filter change ends in load, which
     * reads these fields, so each field must be set before load runs.
     */
    private static final class Page {
        final Context ctx;
        final RadioService svc;
        /**
         * Display density from Theme.dp; every pixel size below is multiplied by it.
         */
        final float d;
        // Row time stamps carry seconds.
        final SimpleDateFormat timeF = Txt.dates("EEE MM-dd HH:mm:ss", "EEEMMddHHmmss");
        final SimpleDateFormat dayF = ChannelHistoryDialog.dayFormat();
        /**
         * Maps channel number to name and is filled once in open, so a name changed while the
         * sheet is open does not show until the sheet is reopened.
         */
        final Map<Integer, String> names = new HashMap<>();
        /**
         * Main-thread handler used for the search debounce and for posting export results back
         * from the worker thread.
         */
        final Handler ui = new Handler(Looper.getMainLooper());

        LinearLayout body, list;
        AlertDialog dlg;
        TextView summary, more, clear, export, chBtn, older;
        HistorySelect sel;

        String cat = "";            // "" = all
        int channel = -1;           // -1 = all channels, 0 = not tied to one
        String query = "";
        int offset;
        int shown;                  // what the current filter matches — drives the delete button
        String day = "";            // day-separator state across appended pages
        /**
         * The last scheduled debounced reload, kept so a later keystroke or dismissing the sheet
         * can cancel it.
         */
        Runnable pending;
        final List<TextView> chips = new ArrayList<>();

        Page(Context c, RadioService s) {
            ctx = c;
            svc = s;
            d = Theme.dp(ctx);
        }

        void open() {
            // Names load first because the picker, the channel button and every row label go
            // through channelLabel.
            for (ChannelStore.Channel ch : svc.store().all()) {
                names.put(ch.number, ch.name);
            }
            body = Neo.sheetBody(ctx, Txt.s(R.string.device_history_title), "history");
            body.addView(Neo.sheetHint(ctx, Txt.s(R.string.device_history_hint)));

            body.addView(searchField());
            body.addView(chipRow());

            // Channel picker and export share one line.
            final LinearLayout topRow = new LinearLayout(ctx);
            topRow.setGravity(Gravity.CENTER_VERTICAL);
            topRow.setPadding(0, (int) (6 * d), 0, 0);
            chBtn = Neo.button(ctx, "", "channels", 0xFF19D3FF);
            chBtn.setTextSize(13);
            chBtn.setOnClickListener(v -> pickChannel());
            topRow.addView(chBtn, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            export = Neo.button(ctx, Txt.s(R.string.device_history_export), "report", 0xFFB08CFF);
            export.setTextSize(13);
            export.setOnClickListener(v -> export());
            final LinearLayout.LayoutParams elp =
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            elp.leftMargin = (int) (8 * d);
            topRow.addView(export, elp);
            body.addView(topRow);

            // Selection works on the ids the current filter and search match.
            sel = new HistorySelect(ctx, svc, "history",
                    () -> svc.store().historyIds(cat, channel, svc.historyAllowed(), query,
                            HistoryQuery.cached(svc::callerName)),
                    ids -> svc.store().deleteHistory(ids, svc.historyAllowed()),
                    () -> load(true));
            final LinearLayout.LayoutParams slp =
                    new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
            slp.topMargin = (int) (6 * d);
            // The selection lambdas read cat, channel and query when they are called, not when
            // they are built, so selection always acts on the current filter; after a deletion the
            // last callback reloads from the top.
            body.addView(sel.bar, slp);

            summary = Neo.sheetHint(ctx, "");
            body.addView(summary);

            list = new LinearLayout(ctx);
            list.setOrientation(LinearLayout.VERTICAL);
            body.addView(list);

            more = Neo.button(ctx, Txt.s(R.string.device_history_more), "plus", 0xFF19D3FF);
            more.setTextSize(14);
            more.setOnClickListener(v -> load(false));
            final LinearLayout.LayoutParams mlp =
                    new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
            mlp.topMargin = (int) (8 * d);
            body.addView(more, mlp);

            clear = Neo.button(ctx, Txt.s(R.string.device_history_clear), "stop", 0xFFFF5468);
            clear.setTextSize(14);
            clear.setOnClickListener(v -> confirmClear());
            final LinearLayout.LayoutParams llp =
                    new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
            llp.topMargin = (int) (12 * d);
            body.addView(clear, llp);
            // The count and delete callbacks of the older button also read the current category
            // and channel when invoked; they take no search text.
            older = HistorySelect.olderButton(ctx, svc, "history",
                    cb -> svc.store().historyCountBefore(cat, channel, svc.historyAllowed(), cb),
                    cb -> svc.store().deleteHistoryBefore(cat, channel, svc.historyAllowed(), cb),
                    () -> load(true));
            final LinearLayout.LayoutParams olp =
                    new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
            olp.topMargin = (int) (8 * d);
            body.addView(older, olp);

            // The first load runs before showSheet, so dlg is still null during it; the close
            // runnable in load checks for that.
            load(true);
            dlg = Neo.showSheet(ctx, body);
            // Removing pending stops a debounced reload from running after the sheet is gone.
            dlg.setOnDismissListener(d2 -> {
                MediaDialogs.stop();        // playback ends with the sheet.
                if (pending != null) ui.removeCallbacks(pending);
            });
        }

        /**
         * Builds the rounded search box; its text is written into query, and reloads go through
         * the pending debounce.
         */
        private LinearLayout searchField() {
            final LinearLayout f = new LinearLayout(ctx);
            f.setGravity(Gravity.CENTER_VERTICAL);
            f.setBackground(Neo.card(ctx, Neo.alpha(0xFF19D3FF, 0x33), 12));
            f.setPadding((int) (14 * d), 0, (int) (10 * d), 0);
            final ImageView mag = new ImageView(ctx);
            mag.setImageDrawable(new Neo.IconDrawable("search", 0xFF8DA2B8));
            f.addView(mag, new LinearLayout.LayoutParams((int) (18 * d), (int) (18 * d)));
            final EditText q = new EditText(ctx);
            q.setHint(Txt.s(R.string.device_history_search_hint));
            q.setSingleLine(true);
            q.setTextSize(15);
            q.setTypeface(Neo.uiSemi(ctx));
            q.setTextColor(0xFFE2EDF7);
            q.setHintTextColor(0xFF6F849A);
            q.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            q.setBackground(null);
            q.setPadding((int) (10 * d), 0, 0, 0);
            // Debounced: the list reloads 350 ms after the last keystroke.
            q.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c2) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c2) {}
                @Override public void afterTextChanged(Editable s) {
                    query = s.toString();
                    // Each keystroke cancels the reload scheduled before it, so typing "abc"
                    // quickly gives one reload, 350 ms after the "c".
                    if (pending != null) ui.removeCallbacks(pending);
                    pending = () -> load(true);
                    ui.postDelayed(pending, 350);
                }
            });
            f.addView(q, new LinearLayout.LayoutParams(0, (int) (44 * d), 1));
            f.setLayoutParams(new LinearLayout.LayoutParams(-1, (int) (46 * d)));
            return f;
        }

        /**
         * Chips are ordered "" (all) first, then HistoryQuery.CATEGORIES; each chip's tag holds
         * its category so styleChips can compare it with cat.
         */
        private HorizontalScrollView chipRow() {
            final HorizontalScrollView hs = new HorizontalScrollView(ctx);
            hs.setHorizontalScrollBarEnabled(false);
            final LinearLayout row = new LinearLayout(ctx);
            row.setPadding(0, (int) (10 * d), 0, (int) (4 * d));
            final List<String> cats = new ArrayList<>();
            cats.add("");
            for (String c : HistoryQuery.CATEGORIES) cats.add(c);
            // The "dmr" chip is added only when the detected profile reports dmr(); every other
            // category always gets a chip.
            final boolean dmrOnly = DeviceProfile.detect().dmr();
            for (final String c : cats) {
                if ("dmr".equals(c) && !dmrOnly) continue;
                final TextView chip = Neo.text(ctx, categoryLabel(c), 0xFFE2EDF7, 13.5f, Neo.ui(ctx));
                chip.setGravity(Gravity.CENTER);
                chip.setTag(c);
                chip.setPadding((int) (12 * d), 0, (int) (12 * d), 0);
                chip.setClickable(true);
                chip.setFocusable(true);
                // A click restyles all chips and reloads from the top; the channel and search stay
                // as they were.
                chip.setOnClickListener(v -> {
                    cat = c;
                    styleChips();
                    load(true);
                });
                final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, (int) (34 * d));
                lp.rightMargin = (int) (8 * d);
                row.addView(chip, lp);
                chips.add(chip);
            }
            hs.addView(row);
            styleChips();
            return hs;
        }

        /**
         * Rebuilds each chip's background every time: the chip whose tag equals cat gets the
         * accent fill and dark text, the others get a dark fill with an outline.
         */
        private void styleChips() {
            for (final TextView chip : chips) {
                final boolean on = cat.equals(chip.getTag());
                final GradientDrawable gd = new GradientDrawable();
                gd.setCornerRadius(Theme.dp(ctx, 17));
                gd.setColor(on ? 0xFF19D3FF : 0xFF0B1622);
                gd.setStroke(Theme.dp(ctx, 1), on ? 0xFF19D3FF : 0xFF22364A);
                chip.setBackground(gd);
                chip.setTextColor(on ? 0xFF04121C : 0xFFE2EDF7);
            }
        }

        /**
         * Offers "all" (-1) first, then each channel the store reports as having history; the
         * index the user picks maps straight back into ids.
         */
        private void pickChannel() {
            // Only channels with history that this profile may view (null = all).
            final Set<Integer> allowed = svc.historyAllowed();
            final List<Integer> ids = new ArrayList<>();
            ids.add(-1);
            for (int ch : svc.store().historyChannels()) {
                if (allowed == null || allowed.contains(ch)) ids.add(ch);
            }
            final String[] labels = new String[ids.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = ids.get(i) == -1
                        ? Txt.s(R.string.device_history_channel_all)
                        : channelLabel(names, ids.get(i));
            }
            new AlertDialog.Builder(ctx)
                    .setTitle(Txt.s(R.string.device_history_channel_pick))
                    .setItems(labels, (d2, which) -> {
                        // Picking any entry, even the current one, resets paging and reloads.
                        channel = ids.get(which);
                        load(true);
                    })
                    .show();
        }

        /**
         * With reset true the list starts again at offset 0; with false, up to 300 more rows are
         * added after those already shown, using offset as the skip count.
         */
        void load(final boolean reset) {
            if (reset) {
                offset = 0;
                day = "";
                list.removeAllViews();
                MediaDialogs.stop();    // the row it was playing is the row being rebuilt.
                // Selection is ended and its rows forgotten because the views it tracked were just
                // removed.
                if (sel != null) { sel.end(); sel.forgetRows(); }
            }
            final Set<Integer> allowed = svc.historyAllowed();
            final HistoryQuery.Page page = svc.store().allHistory(cat, channel, allowed, query,
                    HistoryQuery.cached(svc::callerName), offset, 300);
            // offset grows by the number of rows actually returned, e.g. 300 after the first page
            // and 600 after one More tap, so it also counts the rows on screen.
            offset += page.rows.size();

            // Passed to every row so a row action can dismiss the whole sheet; the null check
            // covers the first load, which runs before the sheet exists.
            final Runnable close = () -> { if (dlg != null) dlg.dismiss(); };
            for (Object[] r : page.rows) {
                final long ts = (Long) r[0];
                final int chNum = (Integer) r[8];
                final String dayLabel = dayF.format(new Date(ts));
                // day survives across appended pages, so when a new page continues the same day as
                // the last row shown, no second separator is added.
                if (!dayLabel.equals(day)) {
                    day = dayLabel;
                    list.addView(Neo.sheetSection(ctx, dayLabel));
                }
                // Each row is wrapped for selection under the id in r[9]; rows with channel 0 get
                // no channel name.
                list.addView(sel.wrap(ChannelHistoryDialog.row(ctx, svc, r, timeF,
                        channelLabel(names, chNum),
                        chNum == 0 ? null : names.get(chNum), close), (Long) r[9]),
                        ChannelHistoryDialog.rowParams(d));
            }

            final boolean searching = HistoryQuery.needle(query) != null;
            // total counts the category and channel filter without the search, so it is used only
            // for the non-search summary, the delete count and the older button.
            final int total = svc.store().allHistoryCount(cat, channel, allowed);
            chBtn.setText(channel == -1
                    ? Txt.s(R.string.device_history_channel_all)
                    : channelLabel(names, channel));
            // When offset is still 0 after loading, nothing matched; the text tells an empty log
            // apart from a search with no hits.
            if (offset == 0) {
                summary.setText(searching
                        ? Txt.s(R.string.device_history_no_match)
                        : Txt.s(R.string.device_history_empty));
            } else {
                // Example without search: 300 loaded out of 1250 uses the count plural with
                // quantity 1250 and arguments 300 and 1250; while searching, only the loaded count
                // is known.
                summary.setText(searching
                        ? Txt.p(R.plurals.device_history_found, offset, offset)
                        : Txt.p(R.plurals.device_history_count, total, offset, total));
            }
            more.setVisibility(page.more ? View.VISIBLE : View.GONE);

            // While searching with more pages left, the exact match count is not known here.
            shown = searching ? offset - (page.more ? 1 : 0) : total;
            // Net result: while searching, shown is the loaded row count when no pages remain and
            // -1 when more remain, and -1 switches the delete button to its generic wording;
            // without a search it is total.
            if (searching && page.more) shown = -1;
            final boolean allow = ClearConfirm.allowed(svc, "history");
            clear.setText(shown < 0
                    ? Txt.s(R.string.device_history_delete_found)
                    : Txt.p(R.plurals.device_history_delete_shown, shown, shown));
            // Clear needs at least one loaded row plus permission, the older button needs stored
            // rows under the filter plus permission, and export needs only rows on screen.
            clear.setVisibility(offset > 0 && allow ? View.VISIBLE : View.GONE);
            older.setVisibility(total > 0 && allow ? View.VISIBLE : View.GONE);
            export.setVisibility(offset > 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Works out the target again at tap time instead of using shown: with a search it fetches
         * every matching id, without one it counts the whole filter; a count of zero returns
         * without asking.
         */
        private void confirmClear() {
            final boolean searching = HistoryQuery.needle(query) != null;
            // Searching deletes the matching ids; otherwise everything the filter covers.
            final List toDelete = searching
                    ? svc.store().historyIds(cat, channel, svc.historyAllowed(), query,
                            HistoryQuery.cached(svc::callerName))
                    : null;
            final int count = searching ? toDelete.size()
                    : svc.store().allHistoryCount(cat, channel, svc.historyAllowed());
            if (count == 0) return;
            // The id list is taken before the confirmation appears, so the search path deletes
            // exactly those ids; the non-search path deletes by filter through deleteHistoryBefore
            // with 0L.
            ClearConfirm.ask(ctx, svc, "history",
                    Txt.p(R.plurals.device_history_delete_shown_ask, count, count),
                    Txt.s(R.string.device_history_clear_msg),
                    Txt.s(R.string.common_delete), false, () -> {
                        final int deleted = searching
                                ? svc.store().deleteHistory(toDelete, svc.historyAllowed())
                                : svc.store().deleteHistoryBefore(cat, channel,
                                        svc.historyAllowed(), 0L);
                        // The toast reports the number the store says it deleted, which can differ
                        // from the asked count; then the list reloads from the top.
                        Toast.makeText(ctx, Txt.p(R.plurals.common_deleted_n, deleted,
                                deleted), Toast.LENGTH_SHORT).show();
                        load(true);
                    });
        }

        /**
         * Copies the filter fields into locals first, so the worker exports the filter as it stood
         * at the tap even if chips or search change meanwhile.
         */
        private void export() {
            final String cat = this.cat, query = this.query;
            final int channel = this.channel;
            final Set<Integer> allowed = svc.historyAllowed();
            Toast.makeText(ctx, Txt.s(R.string.device_history_exporting),
                    Toast.LENGTH_SHORT).show();
            new Thread(() -> {
                try {
                    // One query of at most 20000 rows, with the search applied; any rows beyond
                    // that are not written.
                    final HistoryQuery.Page page = svc.store().allHistory(cat, channel, allowed,
                            query, HistoryQuery.cached(svc::callerName), 0, 20000);
                    final SimpleDateFormat df =
                            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    // The leading byte order mark tells programs that open the CSV that the text
                    // is UTF-8.
                    final StringBuilder sb = new StringBuilder("\ufeff");   // BOM
                    sb.append(HistoryQuery.csvLine(
                            Txt.s(R.string.device_history_csv_time),
                            Txt.s(R.string.device_history_csv_channel),
                            Txt.s(R.string.device_history_csv_kind),
                            Txt.s(R.string.device_history_csv_text),
                            Txt.s(R.string.device_history_csv_level),
                            Txt.s(R.string.device_history_csv_dmr_id),
                            Txt.s(R.string.device_history_csv_caller)));
                    for (Object[] r : page.rows) {
                        // A signal level is written only when it lies strictly between -200 and 0,
                        // and the id and caller name only for a positive id; otherwise those cells
                        // are empty.
                        final int rssi = (Integer) r[3];
                        final int id = (Integer) r[4];
                        sb.append(HistoryQuery.csvLine(
                                df.format(new Date((Long) r[0])),
                                channelLabel(names, (Integer) r[8]),
                                ChannelHistoryDialog.what((String) r[1], (String) r[2]),
                                (String) r[5],
                                rssi > -200 && rssi < 0 ? String.valueOf(rssi) : "",
                                id > 0 ? String.valueOf(id) : "",
                                id > 0 ? svc.callerName(id) : ""));
                    }
                    // The file goes into the app cache directory under a timestamped name and is
                    // written in one call as UTF-8 bytes.
                    final File f = new File(ctx.getCacheDir(), "signaldeck-history-"
                            + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
                                    .format(new Date()) + ".csv");
                    try (OutputStream os = new FileOutputStream(f)) {
                        os.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // Sharing is posted back to the main thread because it shows UI.
                    ui.post(() -> {
                        MediaDialogs.share(ctx, f, "text/csv",
                                Txt.s(R.string.device_history_export));
                        f.delete();
                    });
                } catch (Throwable t) {
                    ui.post(() -> Toast.makeText(ctx, Txt.s(
                            R.string.device_history_export_failed, String.valueOf(t.getMessage())),
                            Toast.LENGTH_LONG).show());
                }
            }, "history-export").start();
        }
    }
}
