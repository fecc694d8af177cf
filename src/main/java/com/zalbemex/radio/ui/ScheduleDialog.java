/*
 * Builds two bottom sheets for scheduled tasks: a list of every stored Entry, and an editor for
 * one Entry. show reads the entries from Scheduler and gives each a row with a status line and an
 * enable switch that saves straight back through Scheduler.put. Tapping a row, or the add button,
 * closes the list and opens editEntry on that Entry or on a new one. editEntry changes the Entry's
 * fields in place as the user picks an action, channel, weekdays, date and time, and Runnables
 * keep the labels in step with those fields. Save checks the Entry before storing it, and every
 * exit path calls show again so the list is rebuilt from storage.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.zalbemex.ChannelStore;
import com.zalbemex.ChannelStore.Channel;
import com.zalbemex.DeviceProfile;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.Scheduler;
import com.zalbemex.Scheduler.Entry;
import com.zalbemex.radio.i18n.Txt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** List and edit scheduled tasks. */
public final class ScheduleDialog {

    private ScheduleDialog() {}

    public static void show(final Context ctx, final RadioService svc) {
        // d is the density scale, so a size written as 8 * d is 8 dp in pixels.
        final float d = Theme.dp(ctx);
        LinearLayout col = Neo.sheetBody(ctx, Txt.s(R.string.intercom_schedule_title), "radio");
        // Whether DeviceProfile.inBands accepts the fixed value chooses which of the two hint
        // strings is shown.
        col.addView(Neo.sheetHint(ctx, Txt.s(
                DeviceProfile.inBands(144390000L)
                        ? R.string.intercom_schedule_hint
                        : R.string.intercom_schedule_hint_no_aprs)));

        // Filled in once the sheet is shown; rows dismiss it before opening editEntry.
        final AlertDialog[] sheet = {null};
        // The entries are read again on every call, so reopening the list after a save or delete
        // shows the stored result.
        List<Entry> entries = Scheduler.list(ctx);
        // One formatter is shared by every row's next-start text.
        SimpleDateFormat when = Txt.dates("EEE d MMM, HH:mm", "EEEdMMMHHmm", false);
        long now = System.currentTimeMillis();
        // runningId stays 0 unless the running task's end time is still in the future, so a task
        // that has finished is not marked as running.
        int runningId = Scheduler.runningEnd(ctx) > now ? Scheduler.runningId(ctx) : 0;

        if (entries.isEmpty())
            col.addView(Neo.sheetHint(ctx, Txt.s(R.string.intercom_schedule_empty)));

        for (final Entry e : entries) {
            // The next start is worked out in the device's default time zone from the same now
            // used for runningId; only a positive result is shown as a next start.
            long next = Scheduler.nextStart(e, now, TimeZone.getDefault());
            String sub;
            // Status checks run in order: running, then disabled, then a future start, else done,
            // so a running task shows its end time even when it is switched off. The end time uses
            // Locale.US so its digits are always ASCII.
            if (e.id == runningId) sub = Txt.s(R.string.intercom_schedule_sub_running,
                    e.when(), new SimpleDateFormat("HH:mm", Locale.US)
                            .format(new Date(Scheduler.runningEnd(ctx))));
            else if (!e.enabled) sub = Txt.s(R.string.intercom_schedule_sub_off, e.when());
            else if (next > 0) sub = Txt.s(
                    R.string.intercom_schedule_sub_next, e.when(), when.format(new Date(next)));
            else sub = Txt.s(R.string.intercom_schedule_sub_done, e.when());

            final Neo.NeonSwitch toggle = new Neo.NeonSwitch(ctx);
            toggle.setChecked(e.enabled);
            // Each flip is stored at once through Scheduler.put, without opening the editor.
            toggle.setOnChange(on -> {
                e.enabled = on;
                // A one-shot whose time has passed cannot be re-enabled: bounce it back.
                if (on && e.oneShot() && Scheduler.nextStart(
                        e, System.currentTimeMillis(), TimeZone.getDefault()) < 0) {
                    Toast.makeText(ctx, Txt.s(R.string.intercom_schedule_past_toast),
                            Toast.LENGTH_SHORT).show();
                    toggle.setChecked(false);
                    e.enabled = false;
                }
                // This runs on both paths, so a one-shot that bounced back is stored with enabled
                // set to false.
                Scheduler.put(ctx, e);
            });
            // The row colour marks the running task; the title is the label, or the action name
            // when the label is empty, with the channel added by withChannel.
            LinearLayout row = Neo.switchRow(ctx, icon(e.action),
                    e.id == runningId ? -13899142 : -15084545,
                    withChannel(svc, e, e.label.isEmpty() ? e.actionName() : e.label), sub, toggle);
            row.setBackground(Neo.rowCard(ctx));
            row.setClickable(true);
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // sheet[0] is only set at the end of show, so the null check covers the case
                    // where the sheet does not exist yet.
                    if (sheet[0] != null) sheet[0].dismiss();
                    editEntry(ctx, svc, e);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Rows fill the width and are spaced 8 dp apart.
            lp.bottomMargin = (int) (8 * d);
            col.addView(row, lp);
        }

        TextView add = Neo.button(ctx, Txt.s(R.string.intercom_schedule_add), "plus", -13899142);
        col.addView(add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (sheet[0] != null) sheet[0].dismiss();
                // A fresh Entry has no stored id, so editEntry treats it as new and offers Cancel
                // instead of Delete.
                editEntry(ctx, svc, new Entry());
            }
        });
        // The sheet only exists once col is complete. The listeners reach it through the
        // one-element array because a captured local must be final.
        sheet[0] = Neo.showSheet(ctx, col);
    }

    private static String icon(String action) {
        // The literal-first equals calls handle a null action, which falls through to "radio" like
        // any unknown action; "aprs" and "beacon" share the "packet" icon.
        return "scan".equals(action) ? "scan"
                : "aprs".equals(action) || "beacon".equals(action) ? "packet"
                : "sstv".equals(action) ? "sstv" : "radio";
    }

    /** Appends the channel name for tasks that use one. */
    private static String withChannel(RadioService svc, Entry e, String base) {
        // A negative channel means no fixed channel, the value the editor stores for its first
        // picker item. Actions that take no channel keep the plain title.
        if (e.channel < 0 || !Scheduler.usesChannel(e.action)) return base;
        Channel ch = svc.store().byNumber(e.channel);
        return Txt.s(R.string.intercom_schedule_row_channel, base,
                ch == null ? Txt.s(R.string.intercom_schedule_channel_n, Integer.valueOf(e.channel)) : ch.name);
    }

    // Mon-first; index i is the bit 1<<i of Entry days. The pill text is the short
    // form; the content description carries the full name for screen readers.
    private static final int[] DAY = {
            R.string.intercom_schedule_day_mon_short, R.string.intercom_schedule_day_tue_short,
            R.string.intercom_schedule_day_wed_short, R.string.intercom_schedule_day_thu_short,
            R.string.intercom_schedule_day_fri_short, R.string.intercom_schedule_day_sat_short,
            R.string.intercom_schedule_day_sun_short };
    /**
     * Matches DAY index for index; the pill loop reads indexes 0 to 6 from both arrays.
     */
    private static final int[] DAY_FULL = {
            R.string.intercom_schedule_day_mon, R.string.intercom_schedule_day_tue,
            R.string.intercom_schedule_day_wed, R.string.intercom_schedule_day_thu,
            R.string.intercom_schedule_day_fri, R.string.intercom_schedule_day_sat,
            R.string.intercom_schedule_day_sun };

    /**
     * Changes e in place while the user edits. Nothing is stored until Save, which checks the band
     * and the next start time before calling Scheduler.put.
     */
    private static void editEntry(final Context ctx, final RadioService svc, final Entry e) {
        final float d = Theme.dp(ctx);
        // isNew chooses the sheet title and turns the second button into Cancel instead of Delete.
        final boolean isNew = e.id <= 0;
        LinearLayout col = Neo.sheetBody(ctx,
                Txt.s(isNew ? R.string.intercom_schedule_new : R.string.intercom_schedule_edit), "radio");

        // WHAT: tapping opens a picker of the available actions.
        col.addView(Neo.sheetSection(ctx, Txt.s(R.string.intercom_schedule_what)));
        // Starts empty; refresh fills in the text.
        final TextView what = Neo.label(ctx, "", -7345665, 17, true);
        int pad = (int) (4 * d);
        what.setPadding(pad, (int) (6 * d), 0, (int) (6 * d));
        col.addView(what);

        // CHANNEL: only visible when the action uses one.
        final LinearLayout chanBox = new LinearLayout(ctx);
        chanBox.setOrientation(LinearLayout.VERTICAL);
        col.addView(chanBox);
        final TextView chan = Neo.label(ctx, "", -7345665, 16, true);
        chan.setPadding(pad, (int) (6 * d), 0, (int) (6 * d));
        chanBox.addView(Neo.sheetSection(ctx, Txt.s(R.string.intercom_schedule_channel)));
        chanBox.addView(chan);
        final Neo.NeonSwitch recordToggle = new Neo.NeonSwitch(ctx);
        // The switch starts from e.record and is only read again when Save is pressed.
        recordToggle.setChecked(e.record);
        final LinearLayout recordRow = Neo.switchRow(ctx, "rec", -43928,
                Txt.s(R.string.intercom_schedule_record),
                Txt.s(R.string.intercom_schedule_record_sub), recordToggle);
        col.addView(recordRow);

        // The channel list is taken once when the editor opens; the channel picker maps item which
        // to chans.get(which - 1).
        final List<Channel> chans = ChannelStore.tunable(svc.store().all());
        // For an sstv task this flag changes the wording of the no-channel choice, both in the
        // picker and in the label.
        final boolean sstvTunable = svc.profile().tunable(144500000L);
        final List<String> who = new ArrayList<String>();
        final List<String> whoLabel = new ArrayList<String>();
        // who and whoLabel are parallel lists. An action is offered if Scheduler.available allows
        // it, or if e already uses it, so an existing task's action always stays in the list.
        String[] names = Entry.actionNames(svc.aprsHz());
        for (int i = 0; i < Scheduler.ACTIONS.length; i++)
            if (Scheduler.available(svc.profile(), Scheduler.ACTIONS[i], svc.aprsHz())
                    || Scheduler.ACTIONS[i].equals(e.action)) {
                who.add(Scheduler.ACTIONS[i]);
                whoLabel.add(names[i]);
            }

        final Runnable refresh = new Runnable() {
            @Override public void run() {
                // Everything shown is derived from e, so this runs after every action or channel
                // change and once at setup.
                chanBox.setVisibility(Scheduler.usesChannel(e.action)
                        ? View.VISIBLE : View.GONE);
                // The record toggle only applies to the listen task.
                recordRow.setVisibility("listen".equals(e.action)
                        ? View.VISIBLE : View.GONE);
                // A channel number missing from the store shows the same no-channel wording as -1,
                // but the number stays in e.
                Channel ch = e.channel >= 0 ? svc.store().byNumber(e.channel) : null;
                chan.setText(Txt.s(R.string.intercom_schedule_tap_to_change, ch != null
                        ? ch.number + "  " + ch.name
                        : "sstv".equals(e.action) && sstvTunable
                                ? Txt.s(R.string.intercom_schedule_sstv_freq, "144.500")
                                : Txt.s(R.string.intercom_schedule_current_channel)));
                what.setText(Txt.s(R.string.intercom_schedule_tap_to_change, e.actionName()));
            }
        };
        what.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                new AlertDialog.Builder(ctx)
                        .setTitle(Txt.s(R.string.intercom_schedule_what_title))
                        .setItems(whoLabel.toArray(new String[0]),
                                new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface di, int which) {
                                        // which indexes who, which is in the same order as the
                                        // labels passed to setItems.
                                        e.action = who.get(which);
                                        refresh.run();
                                    }
                                }).show();
            }
        });
        chan.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // There is one more label than there are channels: item 0 is the no-fixed-channel
                // choice.
                String[] labels = new String[chans.size() + 1];
                labels[0] = "sstv".equals(e.action) && sstvTunable
                        ? Txt.s(R.string.intercom_schedule_sstv_freq_item, "144.500")
                        : Txt.s(R.string.intercom_schedule_current_channel);
                for (int i = 0; i < chans.size(); i++)
                    labels[i + 1] = chans.get(i).number + "  " + chans.get(i).name;
                new AlertDialog.Builder(ctx)
                        .setTitle(Txt.s(R.string.intercom_schedule_which_channel))
                        .setItems(labels, new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface di, int which) {
                                // For example, tapping the third item (which 2) stores
                                // chans.get(1).number, and item 0 stores -1.
                                e.channel = which == 0 ? -1 : chans.get(which - 1).number;
                                refresh.run();
                            }
                        }).show();
            }
        });
        // Fills in the empty labels and sets the first visibility of the channel and record rows.
        refresh.run();

        // DAYS: multi-select toggle pills (tap to include or exclude a weekday).
        col.addView(Neo.sheetSection(ctx, Txt.s(R.string.intercom_schedule_days)));
        LinearLayout days = new LinearLayout(ctx);
        final TextView once = Neo.label(ctx, "", -7345665, 16, true);
        // The one-time date row shows only while no weekday is selected; a missing
        // date defaults to today.
        final Runnable refreshOnce = new Runnable() {
            @Override public void run() {
                once.setVisibility(e.days == 0 ? View.VISIBLE : View.GONE);
                // Locale.US keeps the stored date in ASCII digits, which the date row's parser
                // reads back. The default is written into e even if the user never opens the
                // picker.
                if (e.date.isEmpty())
                    e.date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
                once.setText(Txt.s(R.string.intercom_schedule_once_on, e.date));
            }
        };
        for (int i = 0; i < 7; i++) {
            // For example, picking Monday and Friday gives days = 1 | 16 = 17.
            final int bit = 1 << i;
            final TextView pill = Neo.label(ctx, Txt.s(DAY[i]), -20448,
                    15, true);
            pill.setGravity(Gravity.CENTER);
            pill.setContentDescription(Txt.s(DAY_FULL[i]));
            pill.setPadding(0, (int) (8 * d), 0, (int) (8 * d));
            Neo.pillStyle(pill, (e.days & bit) != 0, -20448);
            pill.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // XOR flips one weekday. The restyle and refreshOnce follow, so the date row
                    // hides when the first day is picked and comes back when the last one is
                    // cleared.
                    e.days ^= bit;
                    Neo.pillStyle(pill, (e.days & bit) != 0, -20448);
                    refreshOnce.run();
                }
            });
            // A width of 0 with weight 1 makes the seven pills equal in width.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            int g = (int) (2 * d);
            lp.setMargins(g, 0, g, 0);
            days.addView(pill, lp);
        }
        col.addView(days);

        // Once row: only for "no days picked".
        once.setPadding(pad, (int) (8 * d), 0, pad);
        col.addView(once);
        // Runs once the row is added, to set its first visibility and the default date.
        refreshOnce.run();
        once.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Calendar c = Calendar.getInstance();
                try {
                    String[] ymd = e.date.split("-");
                    // Calendar months start at 0, hence the minus 1. If the date is malformed, the
                    // catch leaves c at today.
                    c.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1,
                            Integer.parseInt(ymd[2]));
                } catch (Throwable ignored) {}
                new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
                    @Override public void onDateSet(DatePicker p, int y, int mo, int dd) {
                        // The month goes back to 1-based and is zero-padded; for example mo 0 and
                        // dd 5 end in "-01-05".
                        e.date = String.format(Locale.US, "%04d-%02d-%02d", y, mo + 1, dd);
                        refreshOnce.run();
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        col.addView(Neo.sheetSection(ctx, Txt.s(R.string.intercom_schedule_starts)));
        final TextView at = Neo.label(ctx, "", -7345665, 18, true);
        at.setPadding(pad, (int) (6 * d), 0, (int) (6 * d));
        col.addView(at);
        final Runnable refreshAt = new Runnable() {
            @Override public void run() {
                // The time follows the device's 12- or 24-hour format; the date part of at() is
                // never shown.
                at.setText(Txt.s(R.string.intercom_schedule_tap_to_change,
                        DateFormat.getTimeFormat(ctx).format(at(e.hour, e.minute))));
            }
        };
        refreshAt.run();
        at.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The picker opens on the stored time and follows the device's 24-hour setting.
                new TimePickerDialog(ctx, new TimePickerDialog.OnTimeSetListener() {
                    @Override public void onTimeSet(TimePicker p, int h, int m) {
                        e.hour = h; e.minute = m;
                        refreshAt.run();
                    }
                }, e.hour, e.minute, DateFormat.is24HourFormat(ctx)).show();
            }
        });

        // Prefilled from e.minutes. The number keyboard does not guarantee a number, so Save
        // parses the text again.
        final EditText dur = field(ctx, col, Txt.s(R.string.intercom_schedule_minutes),
                String.valueOf(e.minutes));
        dur.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        final EditText name = field(ctx, col, Txt.s(R.string.intercom_schedule_name), e.label);

        LinearLayout bar = new LinearLayout(ctx);
        final TextView save = Neo.button(ctx, Txt.s(R.string.common_save), "check", -13899142);
        final TextView trash = Neo.button(ctx, Txt.s(isNew
                ? R.string.common_cancel : R.string.common_delete),
                isNew ? "close" : "stop", isNew ? -7494984 : -43928);
        // Save and the second button share the bar equally, each 48 dp tall.
        for (TextView b : new TextView[]{save, trash}) {
            Neo.fit(b, true);
            LinearLayout.LayoutParams l = new LinearLayout.LayoutParams(
                    0, (int) (48 * d), 1);
            l.setMargins(pad, (int) (14 * d), pad, 0);
            bar.addView(b, l);
        }
        col.addView(bar);

        // The listeners below dismiss this sheet, so they are attached only after showSheet
        // returns it.
        final AlertDialog sheet = Neo.showSheet(ctx, col);

        save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The value is clamped to 1 to 1440, so 0 becomes 1 and 2000 becomes 1440. Empty
                // text, non-numeric text or a number too large for an int falls back to 60.
                try { e.minutes = Math.max(1, Math.min(1440,
                        Integer.parseInt(dur.getText().toString().trim()))); }
                catch (NumberFormatException ignored) { e.minutes = 60; }
                e.label = name.getText().toString().trim();
                // Recording only applies to the listen task.
                e.record = recordToggle.isChecked() && "listen".equals(e.action);
                // Saving always turns a task on, even one that was switched off in the list.
                e.enabled = true;
                // The channel and date are cleared when they do not apply, so the stored Entry
                // carries no leftover values.
                if (!Scheduler.usesChannel(e.action)) e.channel = -1;
                if (e.days != 0) e.date = ""; // a recurring rule owns the schedule
                // target is null both for -1 and for a channel number that is no longer in the
                // store.
                Channel target = e.channel >= 0 ? svc.store().byNumber(e.channel) : null;

                // Refuse a task the device cannot carry out on its band, showing why.
                String band = Scheduler.bandProblem(svc.profile(), e, target, svc.aprsHz());
                // bandProblem returns a message to show, or null when the task can run.
                if (band != null) {
                    Toast.makeText(ctx, band, Toast.LENGTH_LONG).show();
                    return;
                }

                // This is computed after all the changes above, so it reflects what is about to be
                // stored; the same value is shown in the toast.
                long first = Scheduler.nextStart(e, System.currentTimeMillis(), TimeZone.getDefault());
                if (first < 0) {
                    // Never store a task the scheduler can never fire.
                    Toast.makeText(ctx, Txt.s(
                            R.string.intercom_schedule_time_past_toast), Toast.LENGTH_LONG).show();
                    return;
                }
                // The Entry is stored, the editor closed, and the list reopened so it reloads from
                // Scheduler.
                Scheduler.put(ctx, e);
                sheet.dismiss();
                Toast.makeText(ctx, Txt.s(R.string.intercom_schedule_next_toast,
                        Txt.dates("EEE d MMM, HH:mm", "EEEdMMMHHmm", false).format(new Date(first))), Toast.LENGTH_SHORT).show();
                show(ctx, svc);
            }
        });
        trash.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A new task has nothing stored, so Cancel just returns to the list.
                if (isNew) { sheet.dismiss(); show(ctx, svc); return; }
                new AlertDialog.Builder(ctx)
                        .setTitle(Txt.s(R.string.intercom_schedule_delete_title))
                        .setMessage(e.when())
                        .setPositiveButton(Txt.s(R.string.common_delete), new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface di, int w) {
                                // Removal happens only after the confirm dialog, which shows
                                // e.when() as its message.
                                Scheduler.remove(ctx, e.id);
                                sheet.dismiss();
                                show(ctx, svc);
                            }
                        }).setNegativeButton(Txt.s(R.string.common_cancel), null).show();
            }
        });
    }

    /**
     * Builds today's date with the given hour and minute. It is used only for formatting, so the
     * other fields do not matter.
     */
    private static Date at(int h, int m) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        return c.getTime();
    }

    /**
     * Adds a section header and then a single-line text box to col, and returns the box. The order
     * of calls decides the order in the layout.
     */
    private static EditText field(Context ctx, LinearLayout col, String label, String value) {
        float d = Theme.dp(ctx);
        col.addView(Neo.sheetSection(ctx, label));
        EditText e = new EditText(ctx);
        e.setText(value);
        e.setSingleLine(true);
        e.setTextColor(-1905161);
        e.setHintTextColor(-9468774);
        e.setTextSize(16);
        e.setBackground(Neo.rowCard(ctx));
        int p = (int) (12 * d);
        e.setPadding(p, (int) (10 * d), p, (int) (10 * d));
        col.addView(e);
        return e;
    }
}
