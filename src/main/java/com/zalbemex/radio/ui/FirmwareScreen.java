/*
 * Builds the firmware loader screen. The user picks a catalogue, factory or unlisted image, and
 * the chosen bytes go to RadioService.loadFirmware. The session's Ui callbacks are re-posted onto
 * the main thread, where they drive the phase bar, the figures line, the log and the result. Disk
 * and network work runs on short named threads that report back through onUi, so views are only
 * touched on the main looper. The running flag gates every action: begin sets it, and only
 * finishUi clears it and re-enables the buttons. refreshFacts must follow any change of selection,
 * unlisted permission or run outcome, because it rebuilds the image list, checks, backup line and
 * download button.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalbemex.FirmwareUpdateCheck;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.fw.FirmwareCatalog;
import com.zalbemex.radio.fw.FirmwareSession;
import com.zalbemex.radio.fw.FirmwareUpdates;
import com.zalbemex.radio.fw.FirmwareVault;
import com.zalbemex.radio.fw.ImageTable;
import com.zalbemex.radio.fw.Unlisted;
import com.zalbemex.radio.i18n.Txt;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The firmware loader screen. It shows the installed and chosen images, the
 * preflight checks and live per-block progress, with a handshake log and a
 * factory restore. Leaving the screen is blocked while a load runs.
 */
public final class FirmwareScreen extends LinearLayout {

  /**
   * The order of PHASES is the left-to-right segment order of the bar, and PHASE_LABELS must stay
   * index-aligned with it, because phaseLabel and PhaseBar.onDraw look up one array by a position
   * found in the other.
   */
  private static final String[] PHASES = { "preparing", "update", "handshake",
          "erasing", "transfer", "finish", "restart", "verify" };
  private static final int[] PHASE_LABELS = { R.string.device_fw_phase_prepare,
          R.string.device_fw_phase_update, R.string.device_fw_phase_hello,
          R.string.device_fw_phase_erasing, R.string.device_fw_phase_transfer,
          R.string.device_fw_phase_finish, R.string.device_fw_phase_restart,
          R.string.device_fw_phase_verify };

  /**
   * Supplies the profile, module version and admin flag, and runs or halts the actual load.
   */
  private final RadioService svc;
  private final LinearLayout images, checks;
  /**
   * figures carries the status or per-block progress line; result carries the outcome of the last
   * action or run.
   */
  private final TextView installed, chosen, backupLine, figures, result, log, logToggle;
  /** Last block acknowledgement time in ms, used to project the remaining time. */
  private long lastAck = 590;
  private final PhaseBar bar;
  private final TextView load, restore, stop, download, allowUnlisted;
  private final LinearLayout confirm;
  private final EditText hashEntry;
  private final FirmwareNews news;
  /**
   * All worker-thread results and session callbacks reach the views through this main-looper
   * handler.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());

  /**
   * Starts on the factory image; refreshFactsWork forces it back to factory whenever the module
   * answered no version.
   */
  private ImageTable.Row selected = ImageTable.FACTORY;
  /**
   * Tags of catalogue rows whose bytes the vault returned on the last refresh; showChosen and the
   * image buttons read it to decide whether a download is needed.
   */
  private final HashSet<String> onPhone = new HashSet<>();
  /**
   * fetchChosen and factoryMissing are computed in refreshFactsWork and pick what the download
   * button does.
   */
  private boolean logOpen, fetchChosen, factoryMissing;
  private boolean running;
  /**
   * recovery is true when the module reported no version, which limits the image list to the
   * factory image.
   */
  private boolean recovery; private long startedAt; private int retries;
  /**
   * Repaints every 200 ms while the bar's phase is "erasing" and stops by itself once the phase
   * changes. Example: 4.5 s after eraseAt the fill is 4500/12000 = 0.375, rem is 7500, and the
   * line shows (7500+999)/1000 = 8 seconds, so the count rounds up.
   */
  private long eraseAt; private final Runnable eraseTick = new Runnable() {
    @Override public void run() {
      if (!"erasing".equals(bar.phaseName())) return;
      bar.setFill(Math.min(1f, (System.currentTimeMillis() - eraseAt) / 12000f));
      long rem = Math.max(0, 12000 - (System.currentTimeMillis() - eraseAt));
      long ack = lastAck;
      // "erasing" is the waiting phase, so the erase countdown takes the line.
      figures.setText(Txt.s(R.string.device_fw_erasing_left, (rem + 999) / 1000));
      ui.postDelayed(this, 200);
    }
  };
  /** Loading state, shown in plain language on the figures line. */
  private final LoaderStatus.State st = new LoaderStatus.State();
  /** Advances the loading line once a second while a load is running, even between steps. */
  private final Runnable statusTick = new Runnable() {
    // The chain ends on the first tick after st.running turns false; finishUi also removes any
    // pending tick.
    @Override public void run() {
      if (!st.running) return;
      showStatus();
      ui.postDelayed(this, 1000);
    }
  };

  /**
   * onBack runs only while no load is running, so the service's session is never left without its
   * screen.
   */
  public FirmwareScreen(Context ctx, RadioService service, Runnable onBack) {
    super(ctx);
    svc = service;
    Theme.dp(ctx);
    setOrientation(VERTICAL);
    setBackground(Neo.page(ctx));
    setClickable(true);               // consume taps landing on flat padding so they
                                      // don't fall through to the view below
    setKeepScreenOn(true);            // stay awake for the run

    LinearLayout head = Neo.header(ctx, Txt.s(R.string.device_fw_title), svc.profile().name);
    ImageView back = Neo.iconButton(ctx, "left", 0xFF19D3FF, Txt.s(R.string.common_back));
    back.setOnClickListener(v -> { if (!running) onBack.run(); }); // leaving is blocked while a load runs
    LayoutParams bp = new LayoutParams(dp(44), dp(44));
    bp.rightMargin = dp(12);
    head.addView(back, 0, bp);
    addView(head);

    ScrollView scroll = new ScrollView(ctx);
    scroll.setVerticalScrollBarEnabled(false);
    LinearLayout body = new LinearLayout(ctx);
    body.setOrientation(VERTICAL);
    body.setPadding(dp(14), dp(8), dp(14), dp(18));
    scroll.addView(body);
    // Width match-parent, height 0 with weight 1, so the scroll area takes all the height below
    // the header.
    addView(scroll, new LayoutParams(-1, 0, 1));

    section(body, Txt.s(R.string.device_fw_risk_heading)).setText(Txt.s(R.string.device_fw_disclaimer));

    installed = section(body, Txt.s(R.string.device_fw_installed));
    news = new FirmwareNews(ctx);
    body.addView(news);
    chosen = section(body, Txt.s(R.string.device_fw_chosen));
    backupLine = section(body, Txt.s(R.string.device_fw_factory_backup));

    body.addView(Neo.caps(ctx, Txt.s(R.string.device_fw_images)));
    images = new LinearLayout(ctx);
    images.setOrientation(VERTICAL);
    body.addView(images);

    body.addView(gap());
    body.addView(Neo.caps(ctx, Txt.s(R.string.device_fw_preflight)));
    checks = new LinearLayout(ctx);
    checks.setOrientation(VERTICAL);
    body.addView(checks);

    body.addView(gap());
    bar = new PhaseBar(ctx);
    body.addView(bar, new LayoutParams(-1, dp(64)));
    figures = Neo.text(ctx, Txt.s(R.string.device_fw_status_checking), 0xFF8DA2B8, 13, Neo.mono(ctx));
    figures.setPadding(0, dp(8), 0, 0);
    body.addView(figures);
    result = Neo.text(ctx, "", 0xFFE2EDF7, 16, Neo.ui(ctx));
    result.setPadding(0, dp(8), 0, 0);
    body.addView(result);
    // "Tell us which image this is", shown only after a patch could not be applied.
    // The heart button opens the contribute sheet.
    tellUs = Neo.text(ctx, "", 0xFFCFE0EE, 14, Neo.ui(ctx));
    tellUs.setPadding(0, dp(6), 0, 0);
    tellUs.setVisibility(GONE);
    body.addView(tellUs);
    tellUsButton = Neo.button(ctx, Txt.s(R.string.device_contribute), "heart", 0xFFB08CFF);
    tellUsButton.setVisibility(GONE);
    tellUsButton.setOnClickListener(v -> DeviceView.contributeSheet(getContext()));
    body.addView(tellUsButton, buttonPad());

    logToggle = Neo.button(ctx, Txt.s(R.string.device_fw_handshake_log), "diag", 0xFF19D3FF);
    body.addView(logToggle, buttonPad());
    log = Neo.text(ctx, "", 0xFFCFE0EE, 12, Neo.mono(ctx));
    log.setVisibility(GONE);
    body.addView(log);
    logToggle.setOnClickListener(v -> {
      logOpen = !logOpen;
      log.setVisibility(logOpen ? VISIBLE : GONE);
    });

    LinearLayout row = new LinearLayout(ctx);
    load = Neo.button(ctx, Txt.s(R.string.device_fw_load), "update", 0xFF2BEA7A);
    restore = Neo.button(ctx, Txt.s(R.string.device_fw_restore_factory), "restore", 0xFFFFB020);
    stop = Neo.button(ctx, Txt.s(R.string.common_stop), "stop", 0xFFFF5468);
    // Stop is enabled only between begin and finishUi.
    active(stop, false);
    // Equal widths for the three actions, with labels that fit a phone.
    for (TextView b : new TextView[]{ load, restore, stop }) Neo.fit(b, true);
    row.addView(load, weight());
    row.addView(restore, weight());
    row.addView(stop, weight());
    body.addView(row);

    confirm = new LinearLayout(ctx);
    confirm.setOrientation(VERTICAL);
    confirm.setVisibility(GONE);
    confirm.setPadding(dp(12), dp(12), dp(12), dp(12));
    confirm.setBackground(Neo.card(ctx, 0xFFFFB020, 14));
    body.addView(confirm, buttonPad());

    download = Neo.button(ctx, Txt.s(R.string.device_fw_download_factory), "update", 0xFFFFB020);
    download.setVisibility(GONE);
    // One button with three roles, in priority order: get the factory image when no verified
    // backup exists, then fetch a chosen image the phone lacks, otherwise recheck the catalogue.
    download.setOnClickListener(v -> {
      if (factoryMissing) downloadFactory();
      else if (fetchChosen) downloadChosen();
      else checkCatalogue();
    });
    body.addView(download, buttonPad());

    // Advanced: allowing images that are not in the catalogue.
    TextView advHead = Neo.caps(ctx, Txt.s(R.string.device_fw_advanced));
    body.addView(advHead);
    allowUnlisted = Neo.button(ctx, Txt.s(R.string.device_fw_unlisted_off), "lock", 0xFFFFB020);
    showUnlisted();
    allowUnlisted.setOnClickListener(v -> toggleUnlisted());
    body.addView(allowUnlisted, buttonPad());
    // The whole panel follows the profile flag: without it there's no way to
    // enable unlisted images anyway, so the labels would be dead weight.
    if (!svc.adminAllowed("advanced")) { advHead.setVisibility(GONE); allowUnlisted.setVisibility(GONE); }

    // Shown only for an unlisted image while unlisted images are allowed; ask compares its first
    // eight characters against the image hash.
    hashEntry = new EditText(ctx);
    hashEntry.setHint(Txt.s(R.string.device_fw_hash_hint));
    hashEntry.setSingleLine(true);
    hashEntry.setTextColor(0xFFE2EDF7);
    hashEntry.setHintTextColor(0xFF8DA2B8);
    hashEntry.setVisibility(GONE);
    body.addView(hashEntry, buttonPad());

    // Load starts with retryOk false; the flag passes unchanged through begin to loadFirmware.
    load.setOnClickListener(v -> ask(false));
    // Restore forces the factory selection before asking; the image list keeps its old highlight
    // until the next refresh.
    restore.setOnClickListener(v -> { selected = ImageTable.FACTORY; showChosen(); ask(false); });
    // Stop only asks the service to halt; the screen stays in the running state until a finished
    // callback reaches finishUi.
    stop.setOnClickListener(v -> svc.haltFirmware());

    // Fills the "…" placeholders, the image list and the checks for the first time.
    refreshFacts();
  }

  /**
   * The catalogue fetch runs off the main thread; whatever status line it returns is shown as is,
   * then the facts are refreshed.
   */
  private void checkCatalogue() {
    if (running) return;
    result.setText(Txt.s(R.string.device_fw_checking_catalogue));
    result.setTextColor(0xFFE2EDF7);
    new Thread(() -> {
      String status = FirmwareCatalog.fetch(getContext());
      onUi(() -> { result.setText(status); refreshFacts(); });
    }, "fw-catalog").start();
  }

  /** Downloads the chosen image when the phone doesn't hold it yet. */
  private void downloadChosen() {
    // Factory and unlisted rows are never fetched by tag here, and nothing starts while a load
    // runs.
    if (running || selected.factory || selected.unlisted) return;
    // Captured so a new selection made during the download cannot change which tag is fetched or
    // reported.
    final ImageTable.Row row = selected;
    result.setText(Txt.s(R.string.device_fw_downloading, row.tag));
    result.setTextColor(0xFFE2EDF7);
    new Thread(() -> {
      // The catalogue is fetched first, and its status line is kept as the message when the
      // download returns nothing.
      String status = FirmwareCatalog.fetch(getContext());
      byte[] got = FirmwareCatalog.download(getContext(), row.tag);
      // A catalogue error is shown as is; a plain fetch line means the download itself failed.
      if (got != null) status = Txt.s(R.string.device_fw_downloaded_checked, row.tag);
      else if (FirmwareCatalog.isFetchLine(status)) status = Txt.s(R.string.device_fw_download_failed);
      final String said = status;
      onUi(() -> {
        result.setText(said);
        // Green on a successful download, amber otherwise.
        result.setTextColor(got != null ? 0xFF7CF5AE : 0xFFFFCB6B);
        refreshFacts();
      });
    }, "fw-download").start();
  }

  /** Downloads the factory image from the catalogue. */
  private void downloadFactory() {
    if (running) return;
    result.setText(Txt.s(R.string.device_fw_checking_catalogue));
    new Thread(() -> {
      String status = FirmwareCatalog.fetch(getContext());
      // The download is attempted only when the fetch returned a plain fetch line; any other
      // status is a catalogue error and is shown instead.
      byte[] raw = FirmwareCatalog.isFetchLine(status)
              ? FirmwareCatalog.download(getContext(), ImageTable.FACTORY.tag) : null;
      final String said = raw != null ? Txt.s(R.string.device_fw_factory_downloaded)
              : FirmwareCatalog.isFetchLine(status) ? Txt.s(R.string.device_fw_download_failed) : status;
      onUi(() -> { result.setText(said); refreshFacts(); });
    }, "fw-catalog").start();
  }

  /**
   * Turning unlisted images off takes effect at once; turning them on needs two confirmed dialogs.
   */
  private void toggleUnlisted() {
    if (running) return;
    if (Unlisted.allowed(getContext())) {
      Unlisted.allow(getContext(), false);
      showUnlisted();
      refreshFacts();
      return;
    }
    // Two confirmations before unlisted images are allowed.
    new AlertDialog.Builder(getContext())
            .setTitle(Txt.s(R.string.device_fw_unlisted_q1_title))
            .setMessage(Txt.s(R.string.device_fw_unlisted_q1))
            .setPositiveButton(Txt.s(R.string.common_continue), (d, w) ->
                new AlertDialog.Builder(getContext())
                    .setTitle(Txt.s(R.string.device_fw_unlisted_q2_title))
                    .setMessage(Txt.s(R.string.device_fw_unlisted_q2))
                    .setPositiveButton(Txt.s(R.string.device_fw_unlisted_allow), (d2, w2) -> {
                      // Only the second dialog's positive button stores the permission; cancelling
                      // either dialog leaves it off.
                      Unlisted.allow(getContext(), true);
                      showUnlisted();
                      refreshFacts();
                    })
                    .setNegativeButton(Txt.s(R.string.common_cancel), null)
                    .show())
            .setNegativeButton(Txt.s(R.string.common_cancel), null)
            .show();
  }

  /** Opens the confirmation row; loading starts only after a second tap. */
  private void ask(boolean retryOk) {
    // The hash gate applies only to unlisted images, and only while they are allowed.
    if (running) return;
    if (selected.unlisted && Unlisted.allowed(getContext())) {
      // Null text counts as empty; the text is trimmed and lower-cased with Locale.US so the
      // comparison does not depend on the device locale.
      String typed = hashEntry.getText() == null ? "" : hashEntry.getText().toString().trim().toLowerCase(Locale.US);
      // At least eight characters are required and only the first eight are compared. Example:
      // typing "AB12CD34ff" becomes "ab12cd34ff", and the check is whether sha256 starts with
      // "ab12cd34".
      if (typed.length() < 8 || !selected.sha256.startsWith(typed.substring(0, 8))) {
        result.setText(Txt.s(R.string.device_fw_type_hash));
        result.setTextColor(0xFFFFCB6B);
        return;
      }
    }
    // Rebuilt on every ask so the confirmation line names the currently selected tag.
    confirm.removeAllViews();
    TextView line = Neo.text(getContext(), Txt.s(R.string.device_fw_confirm, selected.tag),
            0xFFE2EDF7, 15, Neo.uiMedium(getContext()));
    confirm.addView(line);
    LinearLayout row = new LinearLayout(getContext());
    TextView yes = Neo.button(getContext(), Txt.s(R.string.device_fw_load), "update", 0xFF2BEA7A);
    TextView no = Neo.button(getContext(), Txt.s(R.string.common_cancel), "close", 0xFF19D3FF);
    Neo.fit(yes, true);
    Neo.fit(no, true);
    row.addView(yes, weight());
    row.addView(no, weight());
    confirm.addView(row);
    confirm.setVisibility(VISIBLE);
    no.setOnClickListener(v -> confirm.setVisibility(GONE));
    // The panel hides before begin, so a second tap on the same yes cannot start another run.
    yes.setOnClickListener(v -> { confirm.setVisibility(GONE); begin(retryOk); });
  }

  /** Prepares on a background thread, then hands the whole run to the service. */
  private void begin(boolean retryOk) {
    // running is set before any thread starts, which makes repeated taps on load, restore, images
    // or download return early.
    running = true;
    active(stop, true);
    active(load, false);
    active(restore, false);
    retries = 0;
    startedAt = System.currentTimeMillis();
    lastAck = 300;
    result.setText("");
    log.setText("");
    // Hides any earlier patch prompt.
    showTellUs(null);
    bar.setPhase("preparing"); // show movement immediately
    // Resets the status state so stall and elapsed times count from this start.
    st.running = true; st.done = false; st.startedAt = startedAt;
    st.lastEventAt = startedAt; st.blocksDone = 0; st.phaseLabel = phaseLabel("preparing");
    // Removing first keeps a single tick chain even when a previous chain is still pending.
    ui.removeCallbacks(statusTick);
    showStatus();
    ui.postDelayed(statusTick, 1000);

    new Thread(() -> {
      // Null when the vault holds no usable copy of the chosen image.
      byte[] bytes = FirmwareVault.bytesFor(getContext(), selected);
      // A patch exists but didn't apply: surface the refusal rather than a download failure.
      if (bytes == null && FirmwareVault.patchFor(getContext(), selected) != null) {
        final String refusal = FirmwareVault.lastPatchRefusal != null ? FirmwareVault.lastPatchRefusal
                : Txt.s(R.string.device_fw_patch_failed);
        final String seenName = FirmwareVault.lastPatchBaseSeen;
        onUi(() -> { finishUi(refusal); showTellUs(seenName); });
        return;
      }
      // Only catalogue images are downloaded mid-run; factory and unlisted images must already be
      // on the phone.
      if (bytes == null && !selected.factory && !selected.unlisted) {
        final String tag = selected.tag;
        // "downloading" is not in PHASES, so the bar keeps its current segment and phaseLabel
        // keeps the previous label.
        onUi(() -> { alive(); bar.setPhase("downloading"); log.append(Txt.s(R.string.device_fw_log_downloading, tag) + "\n"); });
        FirmwareCatalog.fetch(getContext());
        bytes = FirmwareCatalog.download(getContext(), tag);
        if (bytes != null) onUi(() -> log.append(Txt.s(R.string.device_fw_log_downloaded, tag) + "\n"));
      }
      if (bytes == null) {
        // The message says why no bytes exist: no factory copy, an unlisted file not found, or a
        // failed download.
        onUi(() -> finishUi(selected.factory ? Txt.s(R.string.device_fw_no_factory_copy)
                : selected.unlisted ? Txt.s(R.string.device_fw_not_in_folder)
                : Txt.s(R.string.device_fw_download_failed)));
        return;
      }

      // Callbacks are re-posted through onUi, and each report calls alive, so any report resets
      // the stall timer.
      svc.loadFirmware(selected, bytes, new FirmwareSession.Ui() {
        @Override public void phase(String name) {
          onUi(() -> {
            alive(); st.phaseLabel = phaseLabel(name); bar.setPhase(name);
            // Entering "erasing" restarts the countdown from now; any other phase stops it.
            if ("erasing".equals(name)) {
              eraseAt = System.currentTimeMillis();
              ui.removeCallbacks(eraseTick);
              ui.post(eraseTick);
            } else {
              ui.removeCallbacks(eraseTick);
            }
          });
        }
        @Override public void log(String line) {
          onUi(() -> { alive(); FirmwareScreen.this.log.append(line + "\n"); });
        }
        @Override public void block(int done, int total, long ackMs, int r) {
          onUi(() -> {
            // blocksDone is held at 1 or more once any block report arrives, even with done at 0,
            // and lastAck is floored at 200 ms. A total of 0 leaves the fill empty instead of
            // dividing by zero.
            alive(); st.blocksDone = Math.max(1, done); retries = r; lastAck = Math.max(200, ackMs); bar.setFill(total == 0 ? 0 : (float) done / total);
            long elapsed = System.currentTimeMillis() - startedAt;
            // Bytes sent are estimated as 1024 per block and capped at the image size.
            long sent = Math.min(selected.size, (long) done * 1024);
            // The remaining time is the blocks left times the last acknowledgement time. Example:
            // done 50 of 200 with lastAck 400 gives 150 × 400 = 60000 ms, shown as 1 min 0 s.
            long eta = (total - done) * lastAck;
            // Average bytes per second since start. Example: 51200 bytes after 40000 ms gives
            // 1280.
            double rate = elapsed > 0 ? sent / (elapsed / 1000.0) : 0;
            figures.setText(Txt.s(R.string.device_fw_progress, done, total, String.format(Locale.US, "%,d", sent),
                    String.format(Locale.US, "%.0f", rate), elapsed / 60000, (elapsed / 1000) % 60,
                    eta / 60000, (eta / 1000) % 60, retries));
          });
        }
        @Override public void checks(List<FirmwareSession.Check> rows) {
          onUi(() -> showChecks(rows));
        }
        // The single exit of a run that reached the service; finishUi resets the controls.
        @Override public void finished(String message) {
          onUi(() -> finishUi(message));
        }
      }, retryOk);
    }, "fw-prepare").start();
  }

  /** "Tell us which image this is", plus a heart button that opens the contribute sheet. */
  private TextView tellUs;
  /**
   * Assigned in the constructor, above its declaration, so both views exist before any run.
   */
  private TextView tellUsButton;

  /**
   * A null tag hides both views; an empty tag shows the generic request, and any other tag is
   * named in it.
   */
  private void showTellUs(String tag) {
    if (tellUs == null) return;
    boolean visible = tag != null;
    tellUs.setText(!visible ? "" : tag.isEmpty()
        ? Txt.s(R.string.device_fw_patch_tell_us_unknown)
        : Txt.s(R.string.device_fw_patch_tell_us, tag));
    tellUs.setVisibility(visible ? VISIBLE : GONE);
    tellUsButton.setVisibility(visible ? VISIBLE : GONE);
  }

  /**
   * Re-enables the controls, stops the status tick and records the finish time before showing the
   * message.
   */
  private void finishUi(String message) {
    running = false;
    active(stop, false);
    active(load, true);
    active(restore, true);
    ui.removeCallbacks(statusTick);
    ui.removeCallbacks(eraseTick);
    st.running = false; st.done = true; st.finishedAt = System.currentTimeMillis();
    showStatus();
    result.setText(message == null ? "" : message);
    // A message counts as success when it starts with "DMR" or is a restored line; anything else,
    // including null, shows in amber.
    boolean won = message != null && (message.startsWith("DMR") || FirmwareSession.isRestoredLine(message));
    result.setTextColor(won ? 0xFF7CF5AE : 0xFFFFCB6B);
    showUnlisted();
    refreshFacts();
  }

  private void showUnlisted() {
    allowUnlisted.setText(Unlisted.allowed(getContext())
            ? Txt.s(R.string.device_fw_unlisted_on) : Txt.s(R.string.device_fw_unlisted_off));
  }

  /**
   * Failures are logged and only the unlisted label is refreshed, so the other lines keep their
   * last values.
   */
  private void refreshFacts() {
    // Everything here touches the disk, so it never runs on the main thread.
    new Thread(() -> {
      try { refreshFactsWork(); } catch (Throwable t) { Log.w("FirmwareScreen", "refreshFacts", t); onUi(this::showUnlisted); }
    }, "fw-facts").start();
  }

  /**
   * Runs on the fw-facts thread and gathers everything first, then applies it in one main-thread
   * post.
   */
  private void refreshFactsWork() {
    FirmwareVault.Copy backup = FirmwareVault.factory(getContext());
    String version = svc.moduleVersion() == null ? "" : svc.moduleVersion().trim();
    HashSet<String> held = new HashSet<>();
    byte[] installedBytes = null;
    // Each catalogue row whose bytes the vault returns is marked as held; the selected catalogue
    // row's bytes also feed the checks.
    for (ImageTable.Row row : FirmwareCatalog.rows(getContext())) {
      byte[] raw = FirmwareVault.bytesFor(getContext(), row);
      if (raw == null) continue;
      held.add(row.tag);
      if (row.tag.equals(selected.tag) && !selected.unlisted) installedBytes = raw;
    }
    // Unlisted images are read directly, because they are not among the catalogue rows.
    if (selected.unlisted) installedBytes = FirmwareVault.bytesFor(getContext(), selected);
    // The checks describe the chosen image (installed, or would install).
    List<FirmwareSession.Check> rows = FirmwareSession.inspect(svc, selected, installedBytes);
    List<ImageTable.Row> unlisted = Unlisted.files(getContext());
    FirmwareUpdates.Plan plan =
        FirmwareUpdateCheck.plan(getContext(), svc.profile(), version);
    // The plan is stored for the version just read, even when it is empty.
    FirmwareUpdateCheck.remember(getContext(), version, plan);

    onUi(() -> {
      // onPhone is only touched on the main thread.
      onPhone.clear();
      onPhone.addAll(held);
      // During a run the checks and status come from the session, so a refresh must not overwrite
      // them.
      if (!running) {
        showChecks(rows);
        st.checked = true; st.missing = LoaderStatus.Missing.NONE; st.missingCheck = "";
        // The first failing check is named as the missing item; warnings alone do not count.
        for (FirmwareSession.Check r : rows) if (!r.ok) { st.missing = LoaderStatus.Missing.CHECK; st.missingCheck = r.name; break; }
        showStatus();
      }
      ImageTable.Row currentRow = ImageTable.byTag(version, FirmwareCatalog.rows(getContext()));
      // Three cases: no answer from the module, a version the catalogue does not list, or a known
      // version with its summary.
      installed.setText(version.isEmpty() ? Txt.s(R.string.device_fw_not_answered)
              : currentRow == null ? Txt.s(R.string.device_fw_unknown_version, version)
              : version + "\n" + ImageTable.summary(currentRow));

      // Unknown installed version means no reliable recommendation, so show the factory source.
      recovery = version.isEmpty();
      news.show(recovery ? null : plan, version);
      // Overrides any earlier pick so a radio of unknown version can only be given the factory
      // image.
      if (recovery) selected = ImageTable.FACTORY;
      // Verified backups show source, tag and the first eight hash characters; an empty hash means
      // the backup was never read; otherwise the hashes differ.
      backupLine.setText(backup.verified
              ? Txt.s(R.string.device_fw_backup_verified, backup.source, ImageTable.FACTORY.tag,
                  ImageTable.FACTORY.sha256.substring(0, 8))
              : backup.sha256.isEmpty()
              ? Txt.s(R.string.device_fw_backup_unread)
              : Txt.s(R.string.device_fw_backup_mismatch));
      factoryMissing = !backup.verified;
      // A fetch is offered only with a verified backup, for a catalogue image the phone lacks that
      // has no patch to build it from.
      fetchChosen = backup.verified && !selected.factory && !selected.unlisted && !held.contains(selected.tag)
              && FirmwareVault.patchFor(getContext(), selected) == null;
      download.setText(factoryMissing ? Txt.s(R.string.device_fw_download_factory)
              : fetchChosen ? Txt.s(R.string.device_fw_download_tag, selected.tag)
              : Txt.s(R.string.device_fw_check_new));
      download.setVisibility(running ? GONE : VISIBLE);

      // The list is rebuilt from scratch on every refresh; the button matching the selection is
      // drawn green.
      images.removeAllViews();
      for (ImageTable.Row candidate : FirmwareCatalog.rows(getContext())) {
        if (recovery && !candidate.factory) continue;  // no version answered: factory image only
        TextView b = Neo.button(getContext(), candidate.tag,
                candidate.factory ? "restore" : "update",
                ImageTable.sameImage(candidate, selected) ? 0xFF2BEA7A : 0xFF19D3FF);
        // Picking an image clears the done state so the status line describes the new choice.
        b.setOnClickListener(v -> {
          if (running) return;
          selected = candidate;
          st.done = false;
          showChosen();
          // Fetch a picked image at once when the phone doesn't hold it yet.
          if (candidate.factory || onPhone.contains(candidate.tag) || factoryMissing) refreshFacts();
          else downloadChosen();
        });
        images.addView(b, buttonPad());
      }
      showUnlisted();
      // Unlisted files appear in amber after the catalogue images, and not at all in recovery.
      if (!recovery) {
        for (ImageTable.Row extra : unlisted) {
          TextView b = Neo.button(getContext(), extra.tag, "update",
                  ImageTable.sameImage(extra, selected) ? 0xFF2BEA7A : 0xFFFFB020);
          b.setOnClickListener(v -> {
            if (running) return;
            selected = extra;
            st.done = false;
            showChosen();
            refreshFacts();
          });
          images.addView(b, buttonPad());
        }
      }
      // Runs last so the chosen line reflects any selection forced by recovery.
      showChosen();
    });
  }

  /**
   * Unlisted images count as present, since they are read from a folder on the phone.
   */
  private void showChosen() {
    boolean here = onPhone.contains(selected.tag) || selected.unlisted;
    chosen.setText(selected.tag + "\n" + ImageTable.summary(selected) + "\n"
            + Txt.s(here ? R.string.device_fw_chosen_here : R.string.device_fw_chosen_missing,
                String.format(Locale.US, "%,d", selected.size), selected.sha256));
    hashEntry.setVisibility(selected.unlisted && Unlisted.allowed(getContext()) ? VISIBLE : GONE);
  }

  /**
   * Colour priority is failed (red) over warning (amber) over passed (green).
   */
  private void showChecks(List<FirmwareSession.Check> rows) {
    checks.removeAllViews();
    for (FirmwareSession.Check row : rows) {
      TextView line = Neo.text(getContext(), "● " + row.name + " — " + row.detail,
              !row.ok ? 0xFFFF5468 : row.warn ? 0xFFFFCB6B : 0xFF7CF5AE,
              14, Neo.uiMedium(getContext()));
      line.setPadding(0, dp(3), 0, 0);
      checks.addView(line);
    }
  }

  /**
   * Adds a caps heading and returns the value line under it, which starts as "…" until filled.
   */
  private TextView section(LinearLayout body, String heading) {
    body.addView(Neo.caps(getContext(), heading));
    TextView value = Neo.text(getContext(), "…", 0xFFCFE0EE, 14, Neo.uiMedium(getContext()));
    value.setPadding(0, dp(4), 0, dp(10));
    body.addView(value);
    return value;
  }

  private LayoutParams buttonPad() {
    LayoutParams p = new LayoutParams(-1, -2);
    p.topMargin = dp(8);
    return p;
  }

  /**
   * Zero width with weight 1 gives each button in a row an equal share.
   */
  private LayoutParams weight() {
    LayoutParams p = new LayoutParams(0, -2, 1);
    p.setMargins(dp(3), dp(8), dp(3), 0);
    return p;
  }

  private View gap() {
    View v = new View(getContext());
    v.setLayoutParams(new LayoutParams(1, dp(8)));
    return v;
  }

  private int dp(int v) { return Theme.dp(getContext(), v); }

  /**
   * Always posts, even from the main thread, so the runnable runs after the current work finishes.
   */
  private void onUi(Runnable r) { ui.post(r); }

  /** Renders the loading state in plain language (see {@link LoaderStatus}). */
  private void showStatus() {
    long now = System.currentTimeMillis();
    LoaderStatus.Kind kind = LoaderStatus.kind(st, now);
    // The progress line already shows the transfer.
    if (kind == LoaderStatus.Kind.TRANSFERRING) return;
    // During an erase the erase countdown owns the line.
    if (kind == LoaderStatus.Kind.STARTING && "erasing".equals(bar.phaseName())) return;
    figures.setText(LoaderStatus.text(st, now));
    // Warning colour when stalled or missing, highlight when ready or starting.
    figures.setTextColor(kind == LoaderStatus.Kind.STALLED || kind == LoaderStatus.Kind.MISSING ? 0xFFFFCB6B
        : (kind == LoaderStatus.Kind.READY || kind == LoaderStatus.Kind.STARTING) ? 0xFF8FE9FF : 0xFF8DA2B8);
  }

  /** A report arriving from the service counts as movement, resetting the "stalled" timer. */
  private void alive() {
    st.lastEventAt = System.currentTimeMillis();
  }

  /**
   * An unknown phase name keeps the last label, or falls back to the prepare label when none is
   * set yet.
   */
  private String phaseLabel(String name) {
    for (int i = 0; i < PHASES.length; i++) if (PHASES[i].equals(name)) return Txt.s(PHASE_LABELS[i]);
    return st.phaseLabel == null || st.phaseLabel.isEmpty() ? Txt.s(R.string.device_fw_phase_prepare) : st.phaseLabel;
  }

  /**
   * Disabled buttons are dimmed to 40% so the state is visible as well as enforced.
   */
  private static void active(TextView button, boolean active) {
    button.setEnabled(active);
    button.setAlpha(active ? 1f : 0.4f);
  }

  /**
   * Draws one rounded segment per phase. Segments before the current phase are full, the current
   * one is drawn to part, and later ones are empty.
   */
  private static final class PhaseBar extends View {
    private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG), fill = new Paint(Paint.ANTI_ALIAS_FLAG), label = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index into PHASES of the current phase; 0 until a known name arrives.
     */
    private int phase;
    private float part = 1;
    private String name = "preparing";
    PhaseBar(Context context) {
      super(context);
      track.setColor(0xFF14263A); fill.setColor(0xFF19D3FF); label.setColor(0xFF8DA2B8);
      label.setTextSize(Theme.dp(context, 8f)); label.setTextAlign(Paint.Align.CENTER); label.setTypeface(Neo.ui(context));
    }
    String phaseName() { return name; }
    void setPhase(String name) {
      this.name = name;
      // A name missing from PHASES leaves the index unchanged but is still stored as the name.
      for (int i = 0; i < PHASES.length; i++) if (PHASES[i].equals(name)) phase = i;
      // Transfer and erasing start empty and grow through setFill; every other phase is drawn full
      // at once.
      part = "transfer".equals(name) || "erasing".equals(name) ? 0 : 1;
      invalidate();
    }
    /**
     * Clamped to 0–1 so an overshooting value cannot draw past the segment.
     */
    void setFill(float value) { part = Math.max(0, Math.min(1, value)); invalidate(); }
    @Override protected void onDraw(Canvas canvas) {
      float scale = Theme.dp(getContext()), gap = 2 * scale, y = 16 * scale, h = 6 * scale;
      // Equal segments share the width left after the gaps. Example: a 1000 px bar at scale 2 has
      // 4 px gaps, so each segment is (1000 − 28) / 8 = 121.5 px.
      float seg = (getWidth() - gap * (PHASES.length - 1)) / PHASES.length;
      for (int i = 0; i < PHASES.length; i++) {
        float x = i * (seg + gap);
        canvas.drawRoundRect(x, y, x + seg, y + h, h, h, track);
        // Phases before the current one are complete, the current one shows its partial fill, and
        // later ones are empty.
        float value = i < phase ? 1 : i == phase ? part : 0;
        if (value > 0) canvas.drawRoundRect(x, y, x + value * seg, y + h, h, h, fill);
        label.setColor(i == phase ? 0xFF8FE9FF : 0xFF8DA2B8);
        canvas.drawText(Txt.s(PHASE_LABELS[i]), x + seg / 2, y + h + 12 * scale, label);
      }
    }
  }
}
