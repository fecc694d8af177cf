/*
 * Builds the "This device" panel's dialogs and sheets on top of a RadioService held in svc: a
 * problem-log header describing the radio's live state, a support menu whose steps unlock from
 * timestamps stored in the "radio" preferences, an exit sheet, the profile-rules dialog with its
 * advisory drill-down and override path, and a sheet that learns a custom PTT key. Most handlers
 * change preferences or ProfileRegistry state and then call refresh() or refreshCustomPtt() so the
 * panel shows the new state. Background work runs on plain threads and returns to the UI thread
 * through View.post.
 */
package com.zalbemex.radio.ui;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.zalbemex.ChannelStore;
import com.zalbemex.CustomPttKey;
import com.zalbemex.MainActivity;
import com.zalbemex.ProfileRegistry;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.RootSetup;
import com.zalbemex.radio.i18n.Txt;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.Consumer;

/** "This device" view: support steps, exit, profile rules and advisories, custom PTT key. */
public class DeviceView extends LinearLayout implements RadioService.Listener {
    /**
     * Service the panel talks to; it can be null, so the entry points return early or guard each
     * use when it is.
     */
    private RadioService svc;

    /** Header identifying the app, profile, module and the radio's live context. */
    private String problemLogHeader() {
        // A null channel skips the channel and MON details, so the header then ends after the
        // start time.
        ChannelStore.Channel c = svc.current();
        // The time is formatted with Locale.US so the log keeps ASCII digits whatever the device
        // locale is.
        StringBuilder h = new StringBuilder()
                .append("SignalDeck problem log\n")
                .append("app 1.0.0-beta.39 (139), Android ").append(Build.VERSION.RELEASE)
                .append(", profile ").append(svc.profile().id)
                .append(", module ").append(svc.moduleVersion()).append('\n')
                .append("started ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                        .format(new Date()));
        // The slot is stored zero-based and printed one-based, so inSlot 0 prints "slot 1";
        // differing receive and transmit frequencies mark a repeater, and equal ones mark simplex.
        if (c != null) h.append(", channel type ")
                .append(c.isDigital()
                        ? "DMR cc " + c.cc + " slot " + (c.inSlot + 1)
                        + (c.rxFreq != c.txFreq ? " repeater" : " simplex")
                        : c.isM17() ? "M17" : "FM")
                .append(", MON ").append(svc.monitorOn() ? "on" : "off");
        return h.toString();
    }

    /** Support steps. Steps 2 and 2b unlock after step 1; sending unlocks once any step is done. */
    public void supportMenu() {
        // The preference values are read once when the menu is built, and the click handler uses
        // those captured booleans, so the markers and locks only update when the menu is opened
        // again.
        Context ctx = getContext();
        if (svc == null) return;
        SharedPreferences prefs = ctx.getSharedPreferences("radio", 0);
        // Each step is counted as done once its stored value is above zero, so a missing key reads
        // as 0 and as not done.
        boolean checked = prefs.getLong("supportChecks", 0L) > 0L;
        boolean listened = prefs.getLong("supportListen", 0L) > 0L;
        // Each row's prefix shows its state: done, locked until step 1, or nothing. The send row
        // stays locked only while all three stored values are zero; for example, supportSecond set
        // with the others at zero shows step 2 as done and unlocks sending while step 2b still
        // shows as locked.
        String[] items = {
                (checked ? "\u2713 " : "") + Txt.s(R.string.device_support_step1),
                (prefs.getLong("supportSecond", 0L) > 0L ? "\u2713 " : checked ? "" : "\ud83d\udd12 ")
                        + Txt.s(R.string.device_support_step2),
                (listened ? "\u2713 " : checked ? "" : "\ud83d\udd12 ")
                        + Txt.s(R.string.device_support_step2b),
                (!checked && !listened && prefs.getLong("supportSecond", 0L) <= 0L ? "\ud83d\udd12 " : "")
                        + Txt.s(R.string.device_support_step3),
                Txt.s(R.string.device_support_what)};
        new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_support_title, svc.profile().name))
                .setItems(items, (d, which) -> {
                    // The row index follows the items array order, so reordering items means
                    // renumbering these branches too.
                    if (which == 0) {
                        offerChecks(false);
                    } else if (which == 1) {
                        if (checked) secondRadioIntro();
                        else locked(Txt.s(R.string.device_support_locked));
                    } else if (which == 2) {
                        if (checked) listenCheckIntro();
                        else locked(Txt.s(R.string.device_support_locked));
                    } else if (which == 3) {
                        if (!checked && !listened && prefs.getLong("supportSecond", 0L) <= 0L)
                            locked(Txt.s(R.string.device_support_locked_send));
                        else shareReport();
                    } else {
                        new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_support))
                                .setMessage(Txt.s(R.string.device_support_what_msg))
                                .setPositiveButton(Txt.s(R.string.common_ok), null).show();
                    }
                })
                .setNegativeButton(Txt.s(R.string.common_close), null).show();
    }

    /** Exit the app, either plainly or handing the radio back. */
    private void exitSheet() {
        Context ctx = getContext();
        LinearLayout body = Neo.sheetBody(ctx, Txt.s(R.string.device_exit), "radio");
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.device_exit_hint)));

        // The one-element array lets the button listeners reach the dialog, which is only created
        // after the buttons are built.
        final AlertDialog[] d = new AlertDialog[1];
        // exitApp(false) is the plain exit and exitApp(true) is the hand-back exit. Both run only
        // when the context is MainActivity; otherwise the sheet just closes.
        TextView off = Neo.button(ctx, Txt.s(R.string.device_exit_off), "power", -43928);
        off.setOnClickListener(v -> { d[0].dismiss(); if (ctx instanceof MainActivity) ((MainActivity) ctx).exitApp(false); });
        body.addView(off, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (52 * Theme.dp(ctx))));
        // The hint text depends on the profile's noBootBroadcast flag, and on ownAtBoot for the
        // hand-back button below; with no service both fall back to the default hints.
        body.addView(Neo.sheetHint(ctx, Txt.s(svc != null && svc.profile().noBootBroadcast
                ? R.string.device_exit_off_hint_noboot : R.string.device_exit_off_hint)));

        TextView back = Neo.button(ctx, Txt.s(R.string.device_exit_handback), "handback", -20448);
        back.setOnClickListener(v -> { d[0].dismiss(); if (ctx instanceof MainActivity) ((MainActivity) ctx).exitApp(true); });
        LayoutParams backLp = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (52 * Theme.dp(ctx)));
        backLp.topMargin = (int) (10 * Theme.dp(ctx));
        body.addView(back, backLp);
        body.addView(Neo.sheetHint(ctx, Txt.s(svc != null && svc.ownAtBoot()
                ? R.string.device_exit_handback_hint_boot : R.string.device_exit_handback_hint)));
        d[0] = Neo.showSheet(ctx, body);
    }

    /** Which rules are in force and how to refresh them. */
    private void profileDialog() {
        Context ctx = getContext();
        // The selection is taken once here, and the advisory list and detail dialogs work on this
        // snapshot rather than on a fresh one.
        ProfileRegistry.Selection s = ProfileRegistry.selection();
        StringBuilder msg = new StringBuilder()
                .append(ProfileRegistry.describe(s)).append('.');
        // A last-check value of 0 means the rules were never checked; any other value is shown as
        // a date and time in the device's own formats.
        long n = ProfileRegistry.lastCheck();
        msg.append(Txt.s(R.string.device_profsheet_last_checked,
                n == 0 ? Txt.s(R.string.device_profsheet_never)
                                : android.text.format.DateFormat.getDateFormat(ctx).format(new Date(n))
                + " " + android.text.format.DateFormat.getTimeFormat(ctx).format(new Date(n))));
        if (ProfileRegistry.useBuiltIn()) msg.append(Txt.s(R.string.device_profsheet_builtin));
        // Overridden advisories get the "kept" line, and an expiry is appended only when the
        // expires field is not empty.
        for (ProfileRegistry.Advisory a : s.advisories) {
            msg.append(Txt.s(a.overridden ? R.string.device_advisory_line_kept : R.string.device_advisory_line,
                            a.title, a.restrictionText(), a.why))
                    .append(a.expires.isEmpty() ? "" : Txt.s(R.string.device_advisory_until, a.expires));
        }
        msg.append(Txt.s(R.string.device_profsheet_note));

        AlertDialog.Builder b = new AlertDialog.Builder(ctx)
                .setTitle(Txt.s(R.string.device_profsheet_title)).setMessage(msg)
                .setPositiveButton(Txt.s(R.string.device_profsheet_check), (d, w) ->
                        new Thread(() -> {
                            String result = ProfileRegistry.fetch();
                            post(() -> { Toast.makeText(ctx, result, Toast.LENGTH_LONG).show(); refresh(); });
                        }).start())
                .setNegativeButton(ProfileRegistry.useBuiltIn() ? Txt.s(R.string.device_profsheet_allow) : Txt.s(R.string.device_profsheet_use_builtin),
                        (d, w) -> { ProfileRegistry.setUseBuiltIn(!ProfileRegistry.useBuiltIn()); refresh(); });
        // The list button is only offered when there is at least one advisory to open.
        if (!s.advisories.isEmpty())
            b.setNeutralButton(Txt.s(R.string.device_advisory_list), (d, w) -> advisoryList(s));
        b.show();
    }

    private void advisoryList(ProfileRegistry.Selection s) {
        Context ctx = getContext();
        // Rows are built in list order, so the tapped index w maps straight back to the same
        // advisory.
        String[] items = new String[s.advisories.size()];
        for (int i = 0; i < items.length; i++) {
            ProfileRegistry.Advisory a = s.advisories.get(i);
            items[i] = Txt.s(a.overridden
                ? R.string.device_advisory_row_overridden
                : R.string.device_advisory_row_active, a.title);
        }
        new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_advisory_list_title))
            .setItems(items, (d, w) -> advisory(s.advisories.get(w)))
                .setNegativeButton(Txt.s(R.string.common_close), null).show();
    }

    /**
     * An overridden advisory only offers re-applying it. An active one can be kept, which does
     * nothing, or overridden, which calls setOverride only after the second confirmation;
     * cancelling at either step changes nothing.
     */
    private void advisory(ProfileRegistry.Advisory a) {
        Context ctx = getContext();
        String body = a.expires.isEmpty()
            ? Txt.s(R.string.device_advisory_body, a.restrictionText(), a.why, a.issued)
            : Txt.s(R.string.device_advisory_body_lapses, a.restrictionText(), a.why, a.issued, a.expires);

        if (a.overridden) {
            new AlertDialog.Builder(ctx).setTitle(a.title)
                    .setMessage(Txt.s(R.string.device_advisory_body_kept, body))
                    .setPositiveButton(Txt.s(R.string.device_advisory_reapply), (d, w) -> {
                        ProfileRegistry.setOverride(a.id, false); refresh(); })
                    .setNegativeButton(Txt.s(R.string.common_close), null).show();
            return;
        }
        new AlertDialog.Builder(ctx).setTitle(a.title).setMessage(body)
                .setPositiveButton(Txt.s(R.string.device_advisory_keep), null)
                .setNegativeButton(Txt.s(R.string.device_advisory_override), (d, w) ->
                    // Overriding takes two confirmations.
                    new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_advisory_confirm1))
                            .setMessage(Txt.s(R.string.device_advisory_confirm1_msg,
                                    a.restrictionText().toLowerCase(Locale.ROOT), a.why))
                            .setPositiveButton(Txt.s(R.string.common_continue), (d2, w2) ->
                                    new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_advisory_confirm2))
                                            .setMessage(Txt.s(R.string.device_advisory_confirm2_msg))
                                            .setPositiveButton(Txt.s(R.string.device_advisory_confirm2_ok), (d3, w3) -> {
                                                ProfileRegistry.setOverride(a.id, true); refresh();
                                                Toast.makeText(ctx, Txt.s(R.string.device_advisory_overridden),
                                                        Toast.LENGTH_LONG).show();
                                            }).setNegativeButton(Txt.s(R.string.common_cancel), null).show())
                            .setNegativeButton(Txt.s(R.string.common_cancel), null).show())
                .show();
    }

    private void locked(String why) {
        Toast.makeText(getContext(), why, Toast.LENGTH_LONG).show();
    }

    // ===================================== Custom PTT key ====================

    private Neo.NeonSwitch customPttSw;
    private TextView customPttSub;

    /**
     * Does nothing until the custom PTT switch has been created. The subtitle shows the learned
     * key's label when a key is saved, and the default hint otherwise.
     */
    private void refreshCustomPtt() {
        if (customPttSw == null) return;
        Context c = getContext();
        CustomPttKey.Key k = CustomPttKey.saved(c);
        customPttSw.setChecked(CustomPttKey.enabled(c));
        customPttSub.setText(k == null
                ? Txt.s(R.string.device_set_custom_ptt_sub)
                : Txt.s(R.string.device_learn_learned,
                CustomPttKey.label(c, k)));
    }

    /** Sheet that learns a custom PTT key and shows what was found about it. */
    private void learnKeySheet() {
        Context ctx = getContext();
        float dp = Theme.dp(ctx);
        if (svc == null) return;
        // The key saved before learning starts decides the "now using" hint line and whether
        // Forget is shown at first.
        CustomPttKey.Key current = CustomPttKey.saved(ctx);

        LinearLayout body = Neo.sheetBody(ctx, Txt.s(R.string.device_learn_title), "ptt");
        body.addView(Neo.sheetHint(ctx, Txt.s(R.string.device_learn_hint)
                + Txt.s(R.string.device_learn_hint_keyboard)
                + (current == null ? "" : Txt.s(R.string.device_learn_now,
                CustomPttKey.label(ctx, current)))));

        TextView result = Neo.label(ctx, "", -13461, 16F, true);
        result.setPadding(0, (int) (8 * dp), 0, (int) (4 * dp));
        result.setVisibility(View.GONE);
        body.addView(result);

        LinearLayout findings = new LinearLayout(ctx);
        findings.setOrientation(VERTICAL);
        body.addView(findings);

        TextView start = Neo.button(ctx, Txt.s(R.string.common_start), "ptt", -20448);
        TextView use = Neo.button(ctx, Txt.s(R.string.device_learn_use), "check", -13899142);
        TextView forget = Neo.button(ctx, Txt.s(R.string.device_learn_forget), "close", -43928);
        LayoutParams lp = new LayoutParams(-1, -2);
        lp.setMargins(0, (int) (10 * dp), 0, 0);
        body.addView(start, lp);
        body.addView(use, new LayoutParams(lp));
        body.addView(forget, new LayoutParams(lp));
        use.setVisibility(View.GONE);
        forget.setVisibility(current == null ? View.GONE : View.VISIBLE);

        // The listeners below only attach when the sheet dialog exists.
        Dialog d = Neo.showSheet(ctx, body);
        // Key events reaching the sheet are handed to the learner while it listens.
        if (d != null)
            d.setOnKeyListener((dlg, keyCode, event) -> {
                // Key events are only consumed while a learner consumer is registered; otherwise
                // false lets the dialog handle them as usual, for example Back closing it.
                Consumer<KeyEvent> f = CustomPttKey.activityKey;
                if (f == null) return false;
                f.accept(event);
                return true;
            });

        // Mouse events are handed to the learner too; its button events are consumed.
        if (d != null && d.getWindow() != null) {
            // The original callback is wrapped in a dynamic proxy, so every Window.Callback method
            // still reaches it unless it is intercepted below.
            final Window.Callback original = d.getWindow().getCallback();
            d.getWindow().setCallback((Window.Callback) Proxy.newProxyInstance(
                Window.Callback.class.getClassLoader(), new Class[]{Window.Callback.class},
                    (proxy, method, args) -> {
                        // Only touch and generic-motion dispatches carrying a single mouse-sourced
                        // MotionEvent are intercepted, and only while a motion learner is
                        // registered.
                        if (args != null && args.length == 1 && args[0] instanceof MotionEvent
                                && ("dispatchTouchEvent".equals(method.getName())
                                || "dispatchGenericMotionEvent".equals(method.getName()))) {
                            Consumer<MotionEvent> f = CustomPttKey.activityMotion;
                            MotionEvent ev = (MotionEvent) args[0];
                            if (f != null && ev.isFromSource(InputDevice.SOURCE_MOUSE)) {
                                f.accept(ev);
                                int action = ev.getActionMasked();
                                // Button presses and releases, events with any button held, and
                                // lifts are forwarded and then swallowed so they don't also act on
                                // the sheet. Other mouse events, such as hover, are forwarded and
                                // still reach the sheet.
                                if (action == MotionEvent.ACTION_BUTTON_PRESS
                                        || action == MotionEvent.ACTION_BUTTON_RELEASE
                                        || ev.getButtonState() != 0
                                        || action == MotionEvent.ACTION_UP) {
                                    return true;
                                }
                            }
                        }
                        try {
                            return method.invoke(original, args);
                        } catch (InvocationTargetException error) {
                            // The reflective wrapper is removed so the original callback's
                            // exception propagates as if it were called directly.
                            throw error.getCause();
                        }
                    }));
        }

        // Holds the latest learning result between the worker thread and the Use button. It is
        // only written inside post, so it is read and written on the UI thread.
        final CustomPttKey.Learned[] pending = { null };

        forget.setOnClickListener(v -> {
            // Forgetting removes the stored key fields and switches the custom key off, then tells
            // the service so it stops acting on the old key.
            ctx.getSharedPreferences("radio", 0).edit()
                    .remove("pttKeyCode").remove("pttKeyDevice")
                    .remove("pttKeyAndroid").remove("pttKeyMode")
                    .putBoolean("pttKeyOn", false).apply();
            if (svc != null) svc.customPttChanged();
            refreshCustomPtt();
            d.dismiss();
        });

        use.setOnClickListener(v -> {
            CustomPttKey.Learned l = pending[0];
            // Use is only visible after a result without blocking findings, but it still ignores
            // an empty result or one without a key.
            if (l == null || l.key == null) return;
            CustomPttKey.save(ctx, l.key, l.app);
            if (svc != null) svc.customPttChanged();
            refresh();
            d.dismiss();
            // Unverified profiles get the "saved but untested" wording.
            Toast.makeText(ctx, Txt.s(svc != null && !svc.profile().verified
                    ? R.string.device_learn_saved_untested : R.string.device_learn_saved, l.label()),
                    Toast.LENGTH_LONG).show();
        });

        start.setOnClickListener(v -> {
            // All action buttons are hidden while learning runs, so the learner cannot be started
            // twice or a stale result saved.
            start.setVisibility(View.GONE); use.setVisibility(View.GONE);
            forget.setVisibility(View.GONE);
            findings.removeAllViews(); result.setVisibility(View.VISIBLE);
            result.setTextColor(-13461);
            result.setText(Txt.s(R.string.device_starting));
            // Taking a local copy means the worker thread and its finally block use the same
            // service instance even if svc changes later.
            RadioService service = svc;
            // Learning mode is switched on before the thread starts, and the finally block
            // switches it off even if learning throws.
            service.setPttLearning(true);
            new Thread(() -> {
                CustomPttKey.Learned l;
                try {
                    // With root the profile-aware learner is used; without root the in-app
                    // learner, which relies on the key and mouse forwarding above. Progress
                    // strings from either are posted to the result label.
                    l = RootSetup.haveRoot()
                            ? CustomPttKey.learn(ctx, service.profile(), 10,
                            s -> post(() -> result.setText(s)))
                            : CustomPttKey.learnInApp(ctx, 10,
                            s -> post(() -> result.setText(s)));
                } finally {
                    service.setPttLearning(false);
                }
                post(() -> {
                    // Back on the UI thread the result is stored for Use, and Start becomes "learn
                    // again". Forget reappears only if a key is now saved.
                    pending[0] = l;
                    start.setText(Txt.s(R.string.device_learn_again));
                    start.setVisibility(View.VISIBLE);
                    forget.setVisibility(CustomPttKey.saved(ctx) == null ? View.GONE : View.VISIBLE);
                    // An error result shows only the message and leaves Use hidden.
                    if (l.error != null) {
                        result.setTextColor(-13461);
                        result.setText(l.error);
                        return;
                    }
                    // Blocking findings hide Use. No findings give the clean message and the plain
                    // Use label, and findings without a block give the note and the "use anyway"
                    // label.
                    boolean block = CustomPttKey.blocked(l.findings);
                    result.setTextColor(block ? -43928
                            : (l.findings.isEmpty() ? -8587858 : -13461));
                    result.setText(Txt.s(block ? R.string.device_learn_blocked
                            : (l.findings.isEmpty() ? R.string.device_learn_clean : R.string.device_learn_note), l.label()));
                    // Each finding gets its own row, with a marker and colour that depend on
                    // whether it blocks.
                    for (CustomPttKey.Finding f : l.findings) {
                        TextView tv = Neo.label(ctx,
                                (f.block ? "\u26d4  " : "\u26a0  ") + f.text,
                                f.block ? -19524 : -3153682, 13.5F, false);
                        tv.setPadding(0, (int) (6 * dp), 0, 0);
                        findings.addView(tv);
                    }
                    if (!block) {
                        use.setText(l.findings.isEmpty()
                                ? Txt.s(R.string.device_learn_use) : Txt.s(R.string.device_learn_anyway));
                        use.setVisibility(View.VISIBLE);
                    }
                });
            }, "ptt-learn").start();
        });
    }

    // ===================================== Receiver check ====================

    /** Explains the DMR audio check and starts it on request. */
    private void dmrAudioCheckIntro() {
        Context ctx = getContext();
        if (svc == null) return;
        // When the service is not ready, the intro adds a note that the radio is needed, but Start
        // still stays available.
        new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.device_audio))
                .setMessage(Txt.s(R.string.device_audio_intro)
                        + (svc.isReady() ? "" : Txt.s(R.string.device_audio_need_radio)))
                .setPositiveButton(Txt.s(R.string.common_start), (d, w) -> runDmrAudioCheck())
                .setNegativeButton(Txt.s(R.string.common_later), null).show();
    }

}
