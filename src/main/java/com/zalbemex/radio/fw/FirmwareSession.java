/*
 * Guards and performs a reflash of the radio module. inspect gathers the module tag, radio
 * activity, stock app state, battery, image hash, factory backup and an ImageTable/FirmwareCatalog
 * policy verdict into an ordered list of Check lines. run repeats inspect and stops at the first
 * failing check. It then holds a partial wake lock while send pushes the image by YMODEM through
 * the engine's divert and returns the tag read back afterwards. A tag that differs from the row's
 * tag, or a failed 4 KiB sample when the row asks for read-back, leads to sending the vault's
 * factory copy again.
 */
package com.zalbemex.radio.fw;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import com.zalbemex.DeviceProfile;
import com.zalbemex.Frame;
import com.zalbemex.ModuleEngine;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.RootSetup;
import com.zalbemex.SysfsGpio;
import com.zalbemex.radio.i18n.Msg;
import com.zalbemex.radio.i18n.Txt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A reflash, end to end. {@link #run} is the whole procedure: run the
 * checks, send the image over the divert, compare the tag the radio
 * reports against the one it was given, restore the factory image on a
 * mismatch, and read a sample back if the image asks for it.
 *
 * <p>{@link #inspect} is the safety gate: every check has to pass before
 * anything is sent.
 */
public final class FirmwareSession {

    private FirmwareSession() {}

    /** One line of the verdict a dialog shows before anything is sent. */
    public static final class Check {
        /**
         * Label of the line; a false ok on any check makes run stop before sending, with that
         * check's detail as the outcome text.
         */
        public final String name;
        public final boolean ok;
        public final String detail;
        /** A note, not a blocker: shown with a warning mark. */
        public final boolean warn;

        public Check(String name, boolean ok, String detail) {
            // A plain check never carries the warning mark.
            this(name, ok, detail, false);
        }

        public Check(String name, boolean ok, String detail, boolean warn) {
            this.name = name;
            this.ok = ok;
            this.detail = detail;
            this.warn = warn;
        }
    }

    /** Where {@link #run} reports its progress and outcome. */
    public interface Ui {
        void checks(List<Check> checks);

        void phase(String phase);

        /**
         * retriesSoFar is the count of retry callbacks within the current send, so it starts again
         * at zero for a factory restore.
         */
        void block(int block, int total, long bytes, int retriesSoFar);

        void log(String line);

        /**
         * Receives the text that ends a session: a refusal, an error, the reported tag or a
         * restore result.
         */
        void finished(String outcome);
    }

    /**
     * Is this the outcome line a successful factory restore produces?
     */
    public static boolean isRestoredLine(String line) {
        // Builds the text from the same resource and the factory row's tag that run passes to
        // finished after a restore whose read-back tag matches, so a caller can recognise that
        // outcome by string equality; a null line never matches.
        return line != null && line.equals(Txt.s(R.string.device_fw_restored_tag, ImageTable.FACTORY.tag));
    }

    /** Everything the dialog needs to decide whether to offer the flash. */
    public static List<Check> inspect(RadioService svc, ImageTable.Row row, byte[] bytes) {
        Context ctx = svc.getApplicationContext();
        FirmwareVault.Copy copy = FirmwareVault.factory(ctx);
        // A missing module version becomes the empty string, which the module check below treats
        // as no answer from the module.
        String tag = svc.moduleVersion() == null ? "" : svc.moduleVersion().trim();
        boolean stockEnabled = RootSetup.stockAppEnabled(svc.profile());
        boolean stockInstalled = FirmwareVault.stockInstalled(ctx, svc.profile().stockApp);
        String stockName = FirmwareVault.stockVersion(ctx, svc.profile().stockApp);
        // Both battery readings are taken once from the sticky broadcast and are not watched
        // during the flash. The rule below traced: 50 percent while charging passes (over 40 and
        // charging), 50 percent on battery fails, 61 percent passes either way.
        int battery = batteryPercent(ctx);
        boolean charging = batteryCharging(ctx);
        // The file has to match its table row three ways: exact length, sha256 and the tag
        // embedded in the bytes. A null file or row fails here, and because !hashOk is tested
        // first, the later branches that dereference row never see a null row.
        boolean hashOk = bytes != null && row != null && bytes.length == row.size
                && row.sha256.equals(FirmwareVault.sha256(bytes))
                && row.tag.equals(ImageTable.tagOf(bytes));
        // Any active transmit, scan, M17, FT8, packet or scope session marks the radio busy and
        // fails the idle check.
        boolean radioBusy = svc.isTransmitting() || svc.scanning() || svc.m17Running()
                || svc.ft8Running() || svc.packetActive() || svc.scope().running();
        // The loader variant comes from the phone's build model plus the vendor model and feeds
        // both policy checks below.
        String variant = ImageTable.loaderModel(Build.MODEL,
                DeviceProfile.vendorModel());
        /* The first reason that holds is the one shown; a file that does
         * not match its table row is refused before anything else. */
        String refusal;
        // Unlisted images need the Unlisted opt-in first; with it they are judged by the unlisted
        // policy instead of the per-row rules of ImageTable.refuse.
        if (!hashOk)
            refusal = Txt.s(R.string.device_fw_file_mismatch);
        else if (row.unlisted && !Unlisted.allowed(ctx))
            refusal = Txt.s(R.string.device_fw_not_known_image);
        else if (row.unlisted)
            refusal = ImageTable.unlistedPolicy(tag, copy.verified, variant, svc.profile().stockApp,
                    FirmwareCatalog.rows(ctx));
        else
            refusal = ImageTable.refuse(row, tag, copy.sha256, copy.tag, variant,
                    svc.profile().stockApp, stockName, copy.verified, stockInstalled,
                    FirmwareCatalog.rows(ctx));
        /* Only asked when ImageTable has no objection. */
        if (refusal == null) {
            // A catalog variant objection can only fill an empty refusal, so it never hides an
            // earlier reason.
            String mismatch = FirmwareCatalog.variantRefusal(ctx, variant, svc.profile().stockApp);
            if (mismatch != null) refusal = mismatch;
        }
        /* Never a blocker, only a heads-up on the phone line. */
        String versionWarning = ImageTable.versionWarning(copy.sha256, stockName);
        // Order matters: run uses the detail of the first failing line as its outcome, so a busy
        // radio is reported before a low battery.
        List<Check> out = new ArrayList<>();
        // A blank module tag still passes when the row is the factory image, so the factory image
        // can go to a module that reported no version.
        out.add(new Check(Txt.s(R.string.device_fw_check_module),
                !tag.isEmpty() || (row != null && row.factory),
                tag.isEmpty() ? Txt.s(R.string.device_fw_check_module_none) : tag));
        out.add(new Check(Txt.s(R.string.device_fw_check_idle), !radioBusy,
                radioBusy ? Txt.s(R.string.device_fw_check_idle_busy)
                        : Txt.s(R.string.device_fw_check_idle_ok)));
        // Passes only while RootSetup reports the stock app as disabled for this profile.
        out.add(new Check(Txt.s(R.string.device_fw_check_stock), !stockEnabled,
                stockEnabled ? Txt.s(R.string.device_fw_check_stock_on)
                        : Txt.s(R.string.device_fw_check_stock_ok)));
        /* Charging: more than 40 percent; otherwise more than 60. */
        out.add(new Check(Txt.s(R.string.device_fw_check_battery), battery > 40 && charging || battery > 60,
                Txt.s(charging ? R.string.device_fw_check_battery_charging : R.string.device_fw_check_battery_on,
                        battery)));
        // On success the detail is the first 12 hex characters of the row's sha256, as a short
        // identifier.
        out.add(new Check(Txt.s(R.string.device_fw_check_hash), hashOk,
                hashOk ? row.sha256.substring(0, 12) : Txt.s(R.string.device_fw_file_mismatch)));
        // A verified factory copy is required, and run resends that copy on a mismatch; the detail
        // names where the copy came from.
        out.add(new Check(Txt.s(R.string.device_fw_factory_backup), copy.verified,
                copy.verified ? copy.source : Txt.s(R.string.device_fw_check_backup_missing)));
        // The phone line is the only one that can pass and warn at once: with no refusal, a
        // version warning is appended after a middle dot and sets the warning mark.
        out.add(new Check(Txt.s(R.string.device_fw_check_phone), refusal == null, refusal == null
                ? svc.profile().name + (versionWarning == null ? "" : " · " + versionWarning)
                : refusal, versionWarning != null && refusal == null));
        return out;
    }

    /**
     * Flash the image. The checks of {@link #inspect} are run first and a
     * failing one ends the session. {@code forceSampleMismatch} fakes a
     * reported tag mismatch, to exercise the factory restore path.
     */
    public static void run(RadioService svc, ImageTable.Row row, byte[] bytes, Ui ui,
                           AtomicBoolean cancel, boolean forceSampleMismatch) {
        // The checks are run again here rather than taken from the dialog, so battery, activity
        // and backup are judged right before sending.
        ui.phase("preparing");
        Context ctx = svc.getApplicationContext();
        List<Check> checks = inspect(svc, row, bytes);
        ui.checks(checks);
        String blocked = null;
        for (Check c : checks) if (!c.ok) {
            blocked = c.detail;
            break;
        }
        if (blocked != null) {
            ui.finished(blocked);
            return;
        }

        // Loaded once up front; both restore paths below send these bytes.
        FirmwareVault.Copy copy = FirmwareVault.factory(ctx);
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running through the transfer; the timeout of 20 ×
        // 60,000 ms = 1,200,000 ms lets it lapse on its own after that.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "signaldeck:firmware");
        wl.acquire(20 * 60_000L);
        try {
            /* The unlisted-image opt-in is used up by this flash. */
            if (FirmwareVault.usesUnlistedSwitch(row)) Unlisted.allow(ctx, false);
            // The opt-in was switched off before this send, so a failed or cancelled send still
            // uses it up. A null tag means send has already reported the failure through finished.
            String tag = send(svc, row, bytes, ui, cancel);
            if (tag == null) return;
            // With forceSampleMismatch set, a constant is compared instead of the tag the radio
            // reported, which drives the restore branch below.
            String reported = forceSampleMismatch ? "DMR003.NOPE.V022" : tag;
            ui.phase("verify");
            // Exact comparison: an empty reported tag, meaning the radio answered nothing, also
            // counts as a mismatch.
            if (!row.tag.equals(reported)) {
                ui.log("tag " + reported + " is not " + row.tag);
                svc.history("fw", Msg.of(R.string.device_fw_hist_mismatch, row.tag, reported));
                // No restore is tried when the failing image was the factory image or there are no
                // factory bytes to resend; the empty-tag case gets its own message.
                if (row.factory || copy.bytes == null) {
                    /* The factory image itself failed, or there is no copy:
                     * the clear message, never an automatic retry. */
                    ui.finished(reported.isEmpty()
                            ? Txt.s(R.string.device_fw_answered_nothing_no_copy)
                            : Txt.s(R.string.device_fw_answered_no_copy, reported));
                    return;
                }
                ui.log("restoring the factory image");
                // The restore gets a fresh cancel flag that is never set, so the user's cancel
                // cannot stop it partway.
                String back = send(svc, ImageTable.FACTORY, copy.bytes, ui, new AtomicBoolean(false));
                // Success needs the tag read back after the restore to equal the factory tag; a
                // null from a broken restore takes the failure text.
                ui.finished(ImageTable.FACTORY.tag.equals(back)
                        ? Txt.s(R.string.device_fw_restored_tag, back)
                        : Txt.s(R.string.device_fw_restore_failed, back));
                return;
            }
            // Read-back rows compare the first 4 KiB on the module with the bytes just sent; a
            // non-null reason means they differed or could not be read, and the factory image is
            // sent back.
            if (row.readBack) {
                String sample = sample(svc, bytes, ui);
                if (sample != null) {
                    svc.history("fw", Msg.of(R.string.device_fw_hist_readback, reported));
                    String back = send(svc, ImageTable.FACTORY, copy.bytes, ui, new AtomicBoolean(false));
                    // Either way the sample reason is shown, in the text that says whether the
                    // restore took.
                    ui.finished(Txt.s(ImageTable.FACTORY.tag.equals(back)
                            ? R.string.device_fw_sample_restored : R.string.device_fw_sample_restore_failed, sample));
                    return;
                }
            }
            // Unlisted images are recorded by hash in both history and service log, listed ones by
            // the reported tag.
            if (row.unlisted) {
                svc.history("fw", "unlisted image " + row.sha256);
                svc.log("unlisted image " + row.sha256);
            } else {
                svc.history("fw", Msg.of(R.string.device_fw_hist_loaded, reported));
            }
            // A read-back row that reaches here passed its sample, so the outcome says so along
            // with the tag.
            ui.finished(row.readBack ? Txt.s(R.string.device_fw_loaded_sample, reported) : reported);
        } finally {
            // isHeld avoids releasing a lock its timeout already dropped, which would throw.
            if (wl.isHeld()) wl.release();
        }
    }

    /** One YMODEM run over the divert; returns the tag the radio reported,
     * or null when it was cancelled or broke (already reported). */
    private static String send(RadioService svc, ImageTable.Row row, byte[] image,
                               Ui ui, AtomicBoolean cancel) {
        // The engine is the module link: opened if needed, switched into divert for the transfer,
        // and reopened in finally because the Wire's close closes it.
        final ModuleEngine engine = svc.engine();
        final AtomicInteger retries = new AtomicInteger();
        final long t0 = System.currentTimeMillis();
        // Decides whether finally must stop the divert: true when the callback never turned it off
        // or the send threw.
        boolean wanted = false;
        try {
            if (!engine.isOpen()) engine.open();
            engine.startDivert();
            /* Cleared once the callback below has turned the divert off. */
            boolean[] divertOn = {true};
            YModemSender.Result r;
            try {
                // The sender logs through ui.log, reports progress and retries through the Watch,
                // and polls cancel through halt.
                r = new YModemSender(null, ui::log)
                        .watch(new YModemSender.Watch() {
                            @Override
                            public void phase(String phase) {
                                ui.phase(phase);
                            }

                            @Override
                            public void block(int block, int total, long bytes) {
                                // Each progress report carries the retry count gathered by the
                                // retry callback below.
                                ui.block(block, total, bytes, retries.get());
                            }

                            @Override
                            public void retry() {
                                retries.incrementAndGet();
                            }
                        })
                        .halt(cancel::get)
                        .send(image, row.tag + ".bin", engine.powerNode(), engine.pttNode(),
                                new YModemSender.Wire() {
                                    @Override
                                    public void write(byte[] data) throws IOException {
                                        engine.writeRaw(data);
                                    }

                                    @Override
                                    public int read(int timeoutMs) throws IOException {
                                        return engine.readRaw(timeoutMs);
                                    }

                                    @Override
                                    public void close() {
                                        // Closing here closes the engine itself; finally reopens
                                        // it.
                                        engine.close();
                                    }
                                },
                                (node, on) -> SysfsGpio.write(node, on ? "1" : "0"),
                                false,
                                () -> {
                                    /* Divert off before the module tag is
                                     * read back. */
                                    engine.stopDivert();
                                    // Records that the divert is already off, so finally does not
                                    // stop it a second time.
                                    divertOn[0] = false;
                                    ui.phase("verify");
                                    return svc.readModuleTag();
                                });
                // After a normal return, the divert still needs stopping only if the callback
                // never ran.
                wanted = divertOn[0];
            } catch (Throwable t) {
                /* A send that broke off always gets the divert turned off. */
                wanted = true;
                // The rethrow reaches the catch below for exceptions; anything else still passes
                // through finally.
                throw t;
            }
            ui.log("result " + r + " in " + (System.currentTimeMillis() - t0) / 1000 + " s");
            // A failed result is reported here, which is why run returns on null without another
            // message.
            if (!r.ok()) {
                ui.finished(r.toString());
                return null;
            }
            // A null detail becomes an empty tag, which run compares like any other.
            return r.detail == null ? "" : r.detail.trim();
        } catch (Exception e) {
            ui.log("io-error " + e.getMessage());
            // I/O failures, including a failed open or divert start, end the session with the
            // exception message.
            ui.finished("io-error " + e.getMessage());
            return null;
        } finally {
            if (wanted) engine.stopDivert();
            try {
                // Reopening on every path leaves the module link usable after the session; a
                // failed reopen is only logged.
                if (!engine.isOpen()) engine.open();
            } catch (IOException e) {
                ui.log("reopen " + e.getMessage());
            }
        }
    }

    /** Read the first 4 KiB back and compare them to what was sent;
     * null when they match, otherwise the reason. */
    private static String sample(RadioService svc, byte[] image, Ui ui) {
        ui.log("reading the first 4 KiB back");
        int at = 0;
        // Reads 4096 bytes in chunks of at most 240: 17 full chunks cover offsets 0 to 4079, then
        // at = 4080 gives len = min(240, 16) = 16, and at lands exactly on 4096.
        while (at < 4096) {
            int len = Math.min(240, 4096 - at);
            try {
                // A leading command byte, the address as four little-endian bytes, then the length
                // as two; for at = 480, len = 240 this is 0x0C, 0xE0, 0x01, 0, 0, 0xF0, 0.
                byte[] args = {0x0C, (byte) at, (byte) (at >> 8), (byte) (at >> 16),
                        (byte) (at >> 24), (byte) len, (byte) (len >> 8)};
                Frame f = svc.engine().diag40(args, 800);
                // A missing frame, non-zero sr or a body shorter than asked returns the address of
                // that read.
                if (f == null || f.sr != 0 || f.body == null || f.body.length < len)
                    return Txt.s(R.string.device_fw_flash_read_at, at);
                // Returns the absolute offset of the first differing byte; body bytes beyond len
                // are ignored.
                for (int i = 0; i < len; i++)
                    if (f.body[i] != image[at + i])
                        return Txt.s(R.string.device_fw_flash_differs, at + i);
                at += len;
            } catch (IOException e) {
                // String.valueOf keeps a null message printable.
                return Txt.s(R.string.device_fw_flash_read_error, String.valueOf(e.getMessage()));
            }
        }
        ui.log("4 KiB sample matched");
        return null;
    }

    /** Sticky broadcast: no receiver needed. 0 when it is unknown. */
    private static int batteryPercent(Context ctx) {
        // A null receiver registers nothing and only returns the last sticky battery intent.
        Intent i = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (i == null) return 0;
        int level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Integer percent: level 45 on scale 50 gives 90; a scale of 0 or below gives 0, which
        // fails the battery check.
        return scale > 0 ? level * 100 / scale : 0;
    }

    private static boolean batteryCharging(Context ctx) {
        Intent i = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (i == null) return false;
        // A full battery counts as charging, so the lower 40 percent threshold applies to it.
        int status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
    }
}
