/*
 * Pure decision helpers for restoring the background link: plan() picks an action from seven
 * flags, failed() classifies a result string, and restoreRecord() gates the startup record on the
 * plan.
 */
package com.zalbemex;

/**
 * Decides what a "restore the background link" signal should do.
 */
public final class ServiceRestart {

    public static final int NOTIFY_ID = 90;

    /** What the signal should do, decided from what exists and what the user allowed. */
    public enum Plan { NOTHING, BRING_UP, ASK_TO_OPEN }

    private ServiceRestart() {}

    public static Plan plan(boolean knownDevice, boolean allowed, boolean runtimeProtocol,
                            boolean customRom, boolean linkWasUp, boolean supportedBoard,
                            boolean usbPermissionHeld) {
        // Both a known device and permission are required; after that, a link that was up depends
        // only on board support and USB permission, and otherwise only on runtime protocol and
        // custom ROM.
        if (!knownDevice || !allowed) return Plan.NOTHING;
        if (linkWasUp) {
            return supportedBoard && usbPermissionHeld ? Plan.BRING_UP : Plan.ASK_TO_OPEN;
        }
        if (!runtimeProtocol) return Plan.NOTHING;
        return customRom ? Plan.BRING_UP : Plan.ASK_TO_OPEN;
    }

    /** True when a link result string reports a failure. */
    public static boolean failed(String result) {
        // Null counts as success; "no root" and "unsupported" must match exactly, the others only
        // as prefixes.
        return result != null && (result.startsWith("error")
                || "no root".equals(result) || "unsupported".equals(result)
                || result.startsWith("kv4p "));
    }

    /** The startup record is restored only when the plan brings the link up and it was running before. */
    public static boolean restoreRecord(Plan plan, boolean wasRunningBeforeRestore) {
        return plan == Plan.BRING_UP && wasRunningBeforeRestore;
    }
}
