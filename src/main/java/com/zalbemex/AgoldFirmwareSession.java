/*
 * Drives a module firmware replacement, and a restore, through a fixed order of steps, and calls
 * only the Ops host to read facts, ask the user, write bridges, boot and load images. run and
 * restore handle the bridge the same way. Once the loader bridge is in place, both end in
 * stockBridge, which writes the stock bridge back and checks its read-back before it passes on the
 * load result. Each exit returns an Outcome naming the step where the sequence stopped; when a
 * later step fails, the detail text still carries the earlier result.
 */
package com.zalbemex;

import com.zalbemex.radio.fw.AgoldFirmware;

/** The Agold module-firmware sequence: checks and confirmation, the loader bridge,
 *  the hardware probe, the transfer, then the stock bridge back. All I/O sits
 *  behind {@link Ops}, which keeps this class pure and testable. */
final class AgoldFirmwareSession {

    private AgoldFirmwareSession() {}

    /** What the session needs from its host: progress reporting, the module's
     *  facts, the user's confirmation, the bridge and the loader. */
    interface Ops {
        /**
         * Names the step now starting; the session calls it with preparing, bridge, hardware,
         * transfer and stock bridge, in that order.
         */
        void phase(String name);
        void log(String message);

        // ── identification ──
        AgoldFirmware.Facts facts();
        /** The hardware the loader reports, or null. */
        AgoldLoaderWire.Hardware probe();

        // ── user commitments ──
        boolean replaceConfirmed();
        /**
         * Loaded by restore, and by run when a transfer reports the wrong tag; either load counts
         * as good only if the module then reports DMR006.U4A.V076.
         */
        byte[] restoreImage();

        // ── radio half ──
        boolean backupBridge();
        /**
         * restore reads this to decide whether the loader bridge is already in, and stockBridge
         * reads it to check the stock bridge's read-back.
         */
        String bridgeDate();
        boolean writeLoaderBridge();
        boolean writeStockBridge();
        /** False if the module did not come up after a bridge write. */
        boolean firstBoot();

        // ── loader ──
        /** Loads an image: the tag the module reports, or null if the transfer failed. */
        String load(byte[] image);
    }

    /**
     * LOADED means the load reported the tag that was expected and, because it passes through
     * stockBridge, the stock bridge came back and verified.
     */
    enum End { LOADED, REFUSED, NOT_CONFIRMED, BRIDGE_UNKNOWN, BRIDGE_WRITE_FAILED,
               NO_FIRST_BOOT, HARDWARE_DIFFERS, TRANSFER_FAILED, RESTORED_AFTER_WRONG_TAG,
               RESTORE_FAILED, STOCK_BRIDGE_FAILED }

    static final class Outcome {
        final End end;
        final String detail;     // the way down, or what happened instead
        final AgoldFirmware.Refusal refusal;
        Outcome(End e, String d, AgoldFirmware.Refusal r) { end = e; detail = d; refusal = r; }
        public String toString() {
            // Renders as the end, then the refusal and the detail when present, e.g. NOT_CONFIRMED
            // with detail X gives "NOT_CONFIRMED: X"; stockBridge embeds this text when it fails
            // afterwards.
            return end + (refusal != null ? " " + refusal : "")
                    + (detail != null ? ": " + detail : "");
        }
    }

    /** One press of Replace: check, confirm, loader bridge, probe, load, check the
     *  reported tag, then the stock bridge. */
    static Outcome run(Ops ops, byte[] image, String expectedTag) {
        ops.phase("preparing");
        AgoldFirmware.Facts facts = ops.facts();
        // A refusal ends the run before any confirmation or write, so nothing on the module
        // changes.
        AgoldFirmware.Refusal refused = AgoldFirmware.refusal(facts);
        if (refused != null) return new Outcome(End.REFUSED, null, refused);
        // Confirmation is asked only for tags that needsWarning flags; for all others the run goes
        // on without asking.
        if (AgoldFirmware.needsWarning(facts.moduleTag) && !ops.replaceConfirmed()) {
            return new Outcome(End.NOT_CONFIRMED, facts.moduleTag, null);
        }
        ops.phase("bridge");
        // The bridge must be backed up and recognised before anything is written, so a failure
        // here leaves the module untouched.
        if (!ops.backupBridge()) {
            return new Outcome(End.BRIDGE_UNKNOWN,
                    "the bridge read-back is neither the stock nor the loader bridge; nothing written", null);
        }
        // When facts.bridgeDate already shows the loader bridge, the write and its boot are
        // skipped; a failed write goes to bridgeFailure, which tries to put the stock bridge back.
        if (!AgoldFirmware.loaderBridge(facts.bridgeDate)) {
            if (!ops.writeLoaderBridge()) return bridgeFailure(ops, "the loader bridge did not verify");
            if (!ops.firstBoot()) return new Outcome(End.NO_FIRST_BOOT, "after the loader bridge", null);
        }
        ops.phase("hardware");
        AgoldLoaderWire.Hardware proof = ops.probe();
        // Only a non-null probe that matches the tested hardware reaches the transfer; every other
        // case still writes the stock bridge back.
        if (proof != null && proof.matchesTested()) {
            ops.phase("transfer");
            String sent = ops.load(image);
            // A failed transfer returns at once without the stock bridge, because the module is
            // left in its bootloader and needs a Restore.
            if (sent == null) {
                return new Outcome(End.TRANSFER_FAILED,
                        "the module is in its bootloader; Restore loads the restore image", null);
            }
            // A tag other than the expected one loads the restore image.
            Outcome sentOutcome = new Outcome(End.LOADED, sent, null);
            // The tag is compared exactly. On a mismatch, the detail is the wrong tag if the
            // restore image then reports DMR006.U4A.V076, else the restore load's answer, which
            // may be null.
            if (!expectedTag.equals(sent)) {
                ops.log("tag " + sent + " is not " + expectedTag + "; loading the restore image");
                String restored = ops.load(ops.restoreImage());
                sentOutcome = "DMR006.U4A.V076".equals(restored)
                        ? new Outcome(End.RESTORED_AFTER_WRONG_TAG, sent, null)
                        : new Outcome(End.RESTORE_FAILED, restored, null);
            }
            return stockBridge(ops, sentOutcome);
        }
        ops.log("hardware: " + proof);
        // String.valueOf yields "null" when the probe returned nothing.
        return stockBridge(ops, new Outcome(End.HARDWARE_DIFFERS, String.valueOf(proof), null));
    }

    /** Restore: the same bridge handling as Replace, loading the restore image. */
    static Outcome restore(Ops ops) {
        ops.phase("bridge");
        if (!ops.backupBridge()) {
            return new Outcome(End.BRIDGE_UNKNOWN,
                    "the bridge read-back is neither the stock nor the loader bridge; nothing written", null);
        }
        // Here the bridge date comes from ops.bridgeDate() rather than from the module facts that
        // run uses.
        if (!AgoldFirmware.loaderBridge(ops.bridgeDate())) {
            if (!ops.writeLoaderBridge()) return bridgeFailure(ops, "the loader bridge did not verify");
            if (!ops.firstBoot()) return new Outcome(End.NO_FIRST_BOOT, "after the loader bridge", null);
        }
        ops.phase("transfer");
        String sent = ops.load(ops.restoreImage());
        if (sent == null) return new Outcome(End.TRANSFER_FAILED, "the module is in its bootloader; Restore again", null);
        // The restore counts as LOADED only when the module reports the same tag that run requires
        // after a restore.
        return stockBridge(ops, "DMR006.U4A.V076".equals(sent)
                ? new Outcome(End.LOADED, sent, null)
                : new Outcome(End.RESTORE_FAILED, sent, null));
    }

    /** The stock-bridge tail: write it back, boot, then verify the read-back date. */
    private static Outcome stockBridge(Ops ops, Outcome outcome) {
        ops.phase("stock bridge");
        // Each failure here replaces the end with a stock-bridge one but keeps the earlier
        // outcome's text, so a good load still shows in the detail.
        if (!ops.writeStockBridge()) return new Outcome(End.STOCK_BRIDGE_FAILED, outcome.toString(), null);
        if (!ops.firstBoot()) return new Outcome(End.NO_FIRST_BOOT, "after the stock bridge; " + outcome, null);
        String read = ops.bridgeDate();
        // The read-back must equal this fixed value exactly; anything else, null included, counts
        // as a failed stock bridge.
        if (!"20201016161541".equals(read)) {
            return new Outcome(End.STOCK_BRIDGE_FAILED, "bridge answers " + read + "; " + outcome, null);
        }
        return outcome;
    }

    private static Outcome bridgeFailure(Ops ops, String why) {
        // Because of &&, the boot is tried only after a successful stock-bridge write; if either
        // step fails, the detail gives the restart-then-Restore advice.
        boolean restored = ops.writeStockBridge() && ops.firstBoot();
        return new Outcome(End.BRIDGE_WRITE_FAILED, why
                + (restored ? "; the stock bridge is back" : "; the stock bridge did not verify either: restart the phone, then Restore"), null);
    }
}
