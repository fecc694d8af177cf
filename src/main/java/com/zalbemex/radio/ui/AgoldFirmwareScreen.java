/*
 * Guides the user through loading a phone-held image into the radio's AGOLD module, or restoring
 * the stock firmware, then shows progress and the outcome. refresh reads the module version and,
 * on a background thread, fetches the catalogue, lists the phone's images and plans updates. It
 * posts the results back so showImages can build the image buttons and updateReady can set the
 * idle status. Load and restore pass through the in-page confirmation card, shown twice when
 * AgoldFirmware.needsWarning says so, into begin. begin locks the buttons, starts a one-second
 * status tick and hands the bytes to svc.loadAgoldFirmware on another thread. Session callbacks
 * are posted to the main thread, where they update the shared LoaderStatus.State, the Bar and the
 * figures line, and finish unlocks the screen and refreshes.
 */
package com.zalbemex.radio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalbemex.FirmwareUpdateCheck;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.fw.AgoldFirmware;
import com.zalbemex.radio.fw.FirmwareCatalog;
import com.zalbemex.radio.fw.FirmwareSession;
import com.zalbemex.radio.fw.FirmwareUpdates;
import com.zalbemex.radio.i18n.Txt;

import java.util.List;
import java.util.Locale;

/**
 * Screen that loads a firmware image into the AGOLD module, or restores the stock one.
 */
public final class AgoldFirmwareScreen extends LinearLayout {

    private final RadioService svc;
    /**
     * installed shows the module version, chosen the selected image, figures the status or block
     * counter, result the final message, and log the session's log lines.
     */
    private final TextView installed, chosen, figures, result, log;
    private final FirmwareNews news;
    private final LinearLayout images;
    private final Bar bar;
    private final TextView load, restore, stop;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Only controls visibility; session lines are appended to log whether it is open or not.
     */
    private boolean logOpen;

    /**
     * A row from svc.agoldImagesOnPhone: index 1 is handed to agoldImageBytes and shown cut to 12
     * characters, index 2 is the display name, and index 3 equal to "catalogue" marks catalogue
     * images. Null means nothing chosen, which askLoad refuses.
     */
    private String[] selected;
    private List<String[]> onPhone;
    /**
     * Set in begin and cleared in finish. It keeps the back button, image rows, askLoad,
     * askRestore and updateReady inert during a session.
     */
    private volatile boolean running;
    /**
     * Wall-clock start of the session; the block callback measures elapsed time from it.
     */
    private long startedAt;

    /**
     * Status model read by LoaderStatus.kind and text. It is only written on the main thread,
     * because every session callback is posted through ui.
     */
    private final LoaderStatus.State st = new LoaderStatus.State();
    /**
     * Reposts itself every second while st.running, so elapsed and stall text keep moving between
     * session events. It stops on the first tick after finish clears st.running, and finish also
     * removes any pending post.
     */
    private final Runnable statusTick = new Runnable() {
        @Override public void run() {
            if (!st.running) return;
            showStatus();
            ui.postDelayed(this, 1000);
        }
    };

    /**
     * Kept parallel to PHASE_LABELS by index, and the names must match those the session passes to
     * phase(). Bar draws one segment per entry, so a new phase needs a label at the same index.
     */
    private static final String[] PHASES =
            {"preparing", "bridge", "hardware", "transfer", "stock bridge"};
    private static final int[] PHASE_LABELS = {
            R.string.device_fw_phase_prepare, R.string.device_axl_phase_bridge,
            R.string.device_axl_phase_hardware, R.string.device_fw_phase_transfer,
            R.string.device_axl_phase_stock,
    };

    public AgoldFirmwareScreen(Context context, RadioService svc, Runnable back) {
        super(context);
        this.svc = svc;
        setOrientation(VERTICAL);
        setBackground(Neo.page(context));
        setClickable(true);
        // Setting the view clickable makes it consume touches, so they do not reach views
        // underneath; the display stays awake while this screen is shown.
        setKeepScreenOn(true);

        LinearLayout header = Neo.header(
                context, Txt.s(R.string.device_fw_title), svc.profile().name);
        ImageView backButton =
                Neo.iconButton(context, "left", -15084545, Txt.s(R.string.common_back));
        // Back is ignored during a session, so the screen cannot be left mid-load.
        backButton.setOnClickListener(v -> { if (!running) back.run(); });
        LayoutParams backParams = new LayoutParams(dp(44), dp(44));
        backParams.rightMargin = dp(12);
        // Index 0 places the button before the header's title.
        header.addView(backButton, 0, backParams);
        addView(header);

        ScrollView scroll = new ScrollView(context);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        body.setPadding(dp(14), dp(8), dp(14), dp(18));
        scroll.addView(body);
        // Zero height with weight 1 lets the scroll area take all the space below the header.
        addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        section(body, Txt.s(R.string.device_fw_risk_heading))
                .setText(Txt.s(R.string.device_axl_disclaimer));
        section(body, Txt.s(R.string.device_axl_how_heading))
                .setText(Txt.s(R.string.device_axl_how));
        installed = section(body, Txt.s(R.string.device_fw_installed));

        news = new FirmwareNews(context);
        body.addView(news);

        chosen = section(body, Txt.s(R.string.device_fw_chosen));
        body.addView(Neo.caps(context, Txt.s(R.string.device_fw_images)));
        images = new LinearLayout(context);
        images.setOrientation(VERTICAL);
        body.addView(images);

        body.addView(gap());
        bar = new Bar(context);
        body.addView(bar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(64)));
        figures = Neo.text(context, Txt.s(R.string.device_fw_status_checking),
                -7494984, 13, Neo.mono(context));
        figures.setPadding(0, dp(8), 0, 0);
        body.addView(figures);

        result = Neo.text(context, "", -1905161, 16, Neo.ui(context));
        result.setPadding(0, dp(8), 0, 0);
        body.addView(result);

        TextView logButton = Neo.button(context,
                Txt.s(R.string.device_fw_handshake_log), "diag", -15084545);
        body.addView(logButton, buttonPad());
        log = Neo.text(context, "", -3153682, 12, Neo.mono(context));
        log.setVisibility(GONE);
        body.addView(log);
        logButton.setOnClickListener(v -> {
            logOpen = !logOpen;
            log.setVisibility(logOpen ? VISIBLE : GONE);
        });

        LinearLayout buttons = new LinearLayout(context);
        load = Neo.button(context, Txt.s(R.string.device_fw_load), "update", -13899142);
        restore = Neo.button(context, Txt.s(R.string.device_axl_restore), "restore", -20448);
        stop = Neo.button(context, Txt.s(R.string.common_stop), "stop", -43928);
        // Stop stays disabled until begin enables it.
        active(stop, false);
        for (TextView b : new TextView[]{load, restore, stop}) Neo.fit(b, true);
        buttons.addView(load, weight());
        buttons.addView(restore, weight());
        buttons.addView(stop, weight());
        body.addView(buttons);

        // Confirmation panel inside the page, hidden until used.
        confirm = new LinearLayout(context);
        confirm.setOrientation(VERTICAL);
        confirm.setVisibility(GONE);
        confirm.setPadding(dp(12), dp(12), dp(12), dp(12));
        confirm.setBackground(Neo.card(context, -20448, 14));
        body.addView(confirm, buttonPad());

        load.setOnClickListener(v -> askLoad());
        restore.setOnClickListener(v -> askRestore());
        // Only asks the service to halt; the screen stays in its running state until the session
        // reports finished.
        stop.setOnClickListener(v -> svc.haltFirmware());

        refresh();
    }

    // ── data ─────────────────────────────────────────────────────────

    private void refresh() {
        // A null or blank version from the service becomes empty, which is shown as "none" and
        // later blocks loading as TAKE_OVER.
        String version = svc.moduleVersion() == null ? "" : svc.moduleVersion().trim();
        installed.setText(version.isEmpty()
                ? Txt.s(R.string.device_fw_check_module_none) : version);
        images.removeAllViews();

        // Network and file work stay off the main thread; version is captured beforehand, and both
        // results are posted back together.
        new Thread(() -> {
            FirmwareCatalog.fetch(getContext());
            List<String[]> onPhone = svc.agoldImagesOnPhone();
            FirmwareUpdates.Plan plan =
                    FirmwareUpdateCheck.plan(getContext(), svc.profile(), version);
            FirmwareUpdateCheck.remember(getContext(), version, plan);
            ui.post(() -> {
                showImages(onPhone);
                // With no module version, news receives no plan.
                news.show(version.isEmpty() ? null : plan, version);
            });
        }, "fw-list").start();
    }

    /**
     * Lists the images on the phone as buttons; if none is chosen yet, the last one is.
     */
    private void showImages(List<String[]> onPhone) {
        this.onPhone = onPhone;
        images.removeAllViews();
        // An empty list shows a placeholder, and the loop below then adds nothing.
        if (onPhone.isEmpty()) {
            images.addView(Neo.text(getContext(), Txt.s(R.string.device_axl_no_images),
                    -7494984, 13, Neo.ui(getContext())));
        }
        for (String[] image : onPhone) {
            // Catalogue images are labelled by name alone; any other source is wrapped in the
            // bench label and gets a different colour.
            TextView row = Neo.button(getContext(),
                    "catalogue".equals(image[3]) ? image[2]
                            : Txt.s(R.string.device_axl_image_bench, image[2]),
                    "chip", "catalogue".equals(image[3]) ? -13899142 : -15084545);
            row.setOnClickListener(v -> {
                // Selection is frozen during a session; clearing st.done drops the previous
                // outcome from the status line.
                if (!running) {
                    selected = image;
                    st.done = false;
                    chosen.setText(image[2] + "  ·  " + image[1].substring(0, 12));
                    updateReady();
                }
            });
            images.addView(row, buttonPad());
        }
        // A selection made earlier survives a refresh; otherwise the last entry is picked, e.g.
        // with three images the one at index 2.
        if (selected == null && !onPhone.isEmpty()) {
            selected = onPhone.get(onPhone.size() - 1);
            chosen.setText(selected[2] + "  ·  " + selected[1].substring(0, 12));
        }
        updateReady();
    }

    private void updateReady() {
        // During a session the status comes from session events, not from this readiness check.
        if (running) return;
        String version = svc.moduleVersion() == null ? "" : svc.moduleVersion().trim();
        st.checked = true;
        // The image check wins: with no images and no module version the status reports IMAGE.
        // With an image but no version it reports TAKE_OVER, and with both it reports NONE.
        st.missing = selected == null ? LoaderStatus.Missing.IMAGE
                : version.isEmpty() ? LoaderStatus.Missing.TAKE_OVER
                : LoaderStatus.Missing.NONE;
        showStatus();
    }

    // ── actions ──────────────────────────────────────────────────────

    private void askLoad() {
        if (running) return;
        if (selected == null) {
            result.setText(Txt.s(R.string.device_axl_choose));
            // The same colour finish uses for a failed outcome.
            result.setTextColor(-13461);
            return;
        }
        String version = svc.moduleVersion() == null ? "" : svc.moduleVersion().trim();
        // When a warning is needed, the single confirmation is replaced by warnReplace's two,
        // which start the session with replaceUnprovenImage true.
        if (AgoldFirmware.needsWarning(version)) {
            warnReplace(version);
            return;
        }
        card(Txt.s(R.string.device_fw_confirm, selected[2]),
                Txt.s(R.string.device_fw_load), () -> begin(selected, false));
    }

    /**
     * Two confirmations in a row before the installed version is replaced.
     */
    private void warnReplace(String version) {
        // The second card is built only when the first is accepted. Because card clears the panel,
        // it replaces the first in place, and selected is read at that click.
        card(Txt.s(R.string.device_axl_warn_newer, version),
                Txt.s(R.string.device_axl_warn_understand),
                () -> card(Txt.s(R.string.device_axl_warn_again, version, selected[2]),
                        Txt.s(R.string.device_axl_warn_replace), () -> begin(selected, true)));
    }

    private void askRestore() {
        if (running) return;
        // A null image tells begin to restore. The literal names the stock version in the message,
        // and outcomeText names it again after a wrong-tag restore.
        card(Txt.s(R.string.device_axl_restore_confirm, "DMR006.U4A.V076"),
                Txt.s(R.string.device_axl_restore), () -> begin(null, false));
    }

    /** The confirmation panel, shown inside the page. */
    private final LinearLayout confirm;

    private void card(String message, String action, Runnable go) {
        // Clearing first keeps one pending confirmation at a time; a new request replaces an
        // unanswered one.
        confirm.removeAllViews();
        confirm.addView(Neo.text(getContext(), message, -1905161, 15,
                Neo.uiMedium(getContext())));
        LinearLayout row = new LinearLayout(getContext());
        TextView yes = Neo.button(getContext(), action, "update", -20448);
        TextView no = Neo.button(getContext(),
                Txt.s(R.string.common_cancel), "close", -15084545);
        Neo.fit(yes, true);
        Neo.fit(no, true);
        row.addView(yes, weight());
        row.addView(no, weight());
        confirm.addView(row);
        confirm.setVisibility(VISIBLE);
        no.setOnClickListener(v -> confirm.setVisibility(GONE));
        yes.setOnClickListener(v -> {
            // Hiding before go.run matters: warnReplace's go shows the next card, which would be
            // hidden again if this came after it.
            confirm.setVisibility(GONE);
            go.run();
        });
    }

    private void begin(String[] image, boolean replaceUnprovenImage) {
        // Set on the main thread before the worker starts, so repeated taps cannot launch a second
        // session.
        running = true;
        active(stop, true);
        active(load, false);
        active(restore, false);
        startedAt = System.currentTimeMillis();
        result.setText("");
        log.setText("");
        bar.setPhase("preparing");
        st.running = true;
        st.done = false;
        st.startedAt = startedAt;
        st.lastEventAt = startedAt;
        st.blocksDone = 0;
        st.phaseLabel = phaseLabel("preparing");
        // Removing first ensures only one tick chain runs.
        ui.removeCallbacks(statusTick);
        showStatus();
        ui.postDelayed(statusTick, 1000);

        new Thread(() -> {
            // No image means a restore of the stock firmware.
            byte[] bytes = image == null ? null : svc.agoldImageBytes(image[1]);
            // Null bytes for a chosen image end the session at once. The service's refusal text is
            // preferred, and the generic download message is used when it has none.
            if (image != null && bytes == null) {
                String refusal = svc.agoldPatchRefusal();
                ui.post(() -> finish(refusal == null
                        ? Txt.s(R.string.device_fw_download_failed) : refusal, false));
                return;
            }
            svc.loadAgoldFirmware(bytes, new FirmwareSession.Ui() {
                @Override public void phase(String name) {
                    // Every callback goes through alive, so any event resets the stall timing in
                    // st.
                    ui.post(() -> { alive(); st.phaseLabel = phaseLabel(name); bar.setPhase(name); });
                }
                @Override public void log(String line) {
                    ui.post(() -> { alive(); log.append(line + "\n"); });
                }
                @Override public void block(int done, int total, long went, int retries) {
                    ui.post(() -> {
                        alive();
                        // Never below 1 once any block is reported, even a report with done = 0.
                        st.blocksDone = Math.max(1, done);
                        // A zero total leaves the segment empty instead of dividing by zero.
                        bar.setFill(total == 0 ? 0f : (float) done / total);
                        long ms = System.currentTimeMillis() - startedAt;
                        // Elapsed time as minutes and zero-padded seconds: 125000 ms shows as
                        // 2:05.
                        figures.setText(String.format(Locale.US, "%d / %d  ·  %d:%02d  ·  %d",
                                done, total, ms / 60000, (ms / 1000) % 60, retries));
                    });
                }
                @Override public void finished(String outcome) {
                    // Success means the outcome starts with LOADED or RESTORED, so
                    // RESTORED_AFTER_WRONG_TAG also counts as success.
                    ui.post(() -> finish(outcomeText(outcome),
                            outcome != null && (outcome.startsWith("LOADED")
                                    || outcome.startsWith("RESTORED"))));
                }
                @Override public void checks(List<FirmwareSession.Check> checks) { }
            }, () -> replaceUnprovenImage);
        }, "fw-prepare").start();
    }

    /** Records the time of the latest session event. */
    private void alive() {
        st.lastEventAt = System.currentTimeMillis();
    }

    private static String outcomeText(String outcome) {
        if (outcome == null) return "";
        // The key runs up to the first space or colon, and the value follows the first ": ". For
        // example, "LOADED: X" gives key LOADED and value X, while a bare "TRANSFER_FAILED" gives
        // an empty value.
        String key = outcome.split("[ :]", 2)[0];
        String value = outcome.contains(": ")
                ? outcome.substring(outcome.indexOf(": ") + 2) : "";
        switch (key) {
            case "LOADED": return Txt.s(R.string.device_axl_end_loaded, value);
            case "RESTORED_AFTER_WRONG_TAG": return Txt.s(
                    R.string.device_axl_end_wrong_tag, value, "DMR006.U4A.V076");
            case "HARDWARE_DIFFERS": return Txt.s(R.string.device_axl_end_hardware, value);
            case "REFUSED": return Txt.s(R.string.device_axl_end_refused,
                    outcome.length() > 8 ? refusalText(outcome.substring(8).split(":")[0].trim())
                            : "");
            case "BRIDGE_UNKNOWN": return Txt.s(R.string.device_axl_end_bridge_unknown);
            case "STOCK_BRIDGE_FAILED": return Txt.s(R.string.device_axl_end_stock_bridge);
            case "BRIDGE_WRITE_FAILED": return Txt.s(R.string.device_axl_end_bridge_write, value);
            case "TRANSFER_FAILED": return Txt.s(R.string.device_axl_end_transfer);
            case "NOT_CONFIRMED": return Txt.s(R.string.device_axl_end_not_confirmed);
            case "NO_FIRST_BOOT": return Txt.s(R.string.device_axl_end_no_boot);
            case "RESTORE_FAILED": return Txt.s(R.string.device_axl_end_restore_failed, value);
            // Unrecognised outcomes are shown as the raw string.
            default: return outcome;
        }
    }

    private static String refusalText(String reason) {
        switch (reason) {
            case "NO_DFU_TOOL": return Txt.s(R.string.device_axl_refuse_tool);
            case "UNKNOWN_MODULE": return Txt.s(R.string.device_axl_refuse_module);
            case "UNKNOWN_BRIDGE": return Txt.s(R.string.device_axl_refuse_bridge);
            case "UNCERTIFIED": return Txt.s(R.string.device_axl_refuse_uncertified);
            case "IMAGE_NOT_LISTED": return Txt.s(R.string.device_fw_not_known_image);
            case "STOCK_BRIDGE_FILE": return Txt.s(R.string.device_axl_refuse_stock_file);
            // Unrecognised reasons are shown as given.
            default: return reason;
        }
    }

    private void finish(String message, boolean ok) {
        running = false;
        active(stop, false);
        active(load, true);
        active(restore, true);
        // Stopping the tick before setting st.done lets showStatus draw the final state once.
        ui.removeCallbacks(statusTick);
        st.running = false;
        st.done = true;
        st.finishedAt = System.currentTimeMillis();
        showStatus();
        result.setText(message);
        result.setTextColor(ok ? -8587858 : -13461);
        // Re-reads the module version and image list, so the installed line and choices reflect
        // the firmware just written.
        refresh();
    }

    // ── helpers ──────────────────────────────────────────────────────

    private TextView section(LinearLayout into, String title) {
        // Adds a caps heading and returns an empty body text for the caller to fill.
        into.addView(Neo.caps(getContext(), title));
        TextView body = Neo.text(getContext(), "", -3153682, 14, Neo.ui(getContext()));
        body.setPadding(0, dp(2), 0, dp(10));
        into.addView(body);
        return body;
    }

    private LayoutParams buttonPad() {
        LayoutParams p = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(0, dp(8), 0, 0);
        return p;
    }

    private LayoutParams weight() {
        // Zero width with weight 1 gives every button in a row an equal share.
        LayoutParams p = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        p.setMargins(dp(3), dp(8), dp(3), 0);
        return p;
    }

    private View gap() {
        View v = new View(getContext());
        v.setLayoutParams(new LayoutParams(1, dp(8)));
        return v;
    }

    private int dp(int value) {
        // Converts dp to pixels through Theme for the current context.
        return Theme.dp(getContext(), value);
    }

    private void showStatus() {
        long now = System.currentTimeMillis();
        // The kind is derived from st and the current time, so the same state can turn stalled as
        // time passes.
        LoaderStatus.Kind kind = LoaderStatus.kind(st, now);
        // While transferring, the block counter owns the figures line.
        if (kind == LoaderStatus.Kind.TRANSFERRING) return;
        figures.setText(LoaderStatus.text(st, now));
        // Stalled and missing use the failure colour, ready and starting share a second colour,
        // and every other kind uses the neutral grey.
        figures.setTextColor(kind == LoaderStatus.Kind.STALLED || kind == LoaderStatus.Kind.MISSING
                ? -13461
                : kind == LoaderStatus.Kind.READY || kind == LoaderStatus.Kind.STARTING
                ? -7345665 : -7494984);
    }

    private String phaseLabel(String phase) {
        for (int i = 0; i < PHASES.length; i++) {
            if (PHASES[i].equals(phase)) return Txt.s(PHASE_LABELS[i]);
        }
        // An unknown phase name keeps the current label, falling back to the preparing label when
        // there is none, so unexpected names never blank it.
        return st.phaseLabel == null || st.phaseLabel.isEmpty()
                ? Txt.s(R.string.device_fw_phase_prepare) : st.phaseLabel;
    }

    private static void active(TextView button, boolean on) {
        button.setEnabled(on);
        // Disabled buttons are dimmed to 40% opacity as well as made unclickable.
        button.setAlpha(on ? 1f : 0.4f);
    }

    /** Five segments; completed ones filled, the current one walking. */
    private static final class Bar extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Index of the current segment in PHASES; part is how much of that segment is filled, from
         * 0 to 1.
         */
        private int phase;
        private float part = 1;

        Bar(Context context) {
            super(context);
            track.setColor(-15456710);
            fill.setColor(-15084545);
            label.setColor(-7494984);
            label.setTextSize(Theme.dp(context, 8f));
            label.setTextAlign(Paint.Align.CENTER);
            label.setTypeface(Neo.ui(context));
        }

        void setPhase(String name) {
            // An unknown name leaves the phase index unchanged.
            for (int i = 0; i < PHASES.length; i++) if (PHASES[i].equals(name)) phase = i;
            // Only the transfer moves the part.
            part = "transfer".equals(name) ? 0 : 1;
            invalidate();
        }

        void setFill(float value) {
            // Clamped to 0..1, so an out-of-range ratio cannot overdraw the segment.
            part = Math.max(0, Math.min(1, value));
            invalidate();
        }

        @Override protected void onDraw(Canvas canvas) {
            float dp = Theme.dp(getContext());
            float top = 16 * dp, height = 6 * dp, gap = 2 * dp;
            // Five segments share the width less four gaps; at 500 px wide with a 4 px gap each is
            // (500 − 16) / 5 = 96.8 px.
            float width = (getWidth() - gap * (PHASES.length - 1)) / PHASES.length;
            for (int i = 0; i < PHASES.length; i++) {
                float left = i * (width + gap);
                canvas.drawRoundRect(left, top, left + width, top + height, height, height, track);
                // Earlier segments draw full, the current one to part, and later ones empty.
                float c = i < phase ? 1 : i == phase ? part : 0;
                if (c > 0) {
                    canvas.drawRoundRect(left, top, left + width * c, top + height,
                            height, height, fill);
                }
                // The current phase's label is highlighted, and the others stay grey.
                label.setColor(i == phase ? -7345665 : -7494984);
                canvas.drawText(Txt.s(PHASE_LABELS[i]), left + width / 2, top + height + 12 * dp, label);
            }
        }
    }
}
