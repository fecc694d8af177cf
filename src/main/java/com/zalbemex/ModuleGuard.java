/*
 * Keeps an intent firewall rule, written through root shell commands, that blocks a profile's
 * stock service to callers without a matching signature. sync() reads the current rule file and
 * either removes it or installs it through a temporary file. set() first checks an admin
 * restriction, then stores the switch in preferences and syncs. Helpers also name a change between
 * tags, test for a debug image through root, and build an intent that opens the storage folder.
 */
package com.zalbemex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class ModuleGuard {
    static final String PREF_ON = "moduleGuard";
    static final String PREF_TAG = "moduleTagSeen";
    // The rule is written here first and moved into place only once complete.
    static final String RULE_TMP = "/data/system/ifw/beacon-armor.tmp";
    public static final String RULE_FILE = "/data/system/ifw/beacon-armor.xml";
    public static final String DEBUG_IMAGE = "/sdcard/DMR/DMRDEBUG.bin";

    private ModuleGuard() {}

    // Only a profile with a stock service has something to guard.
    public static boolean applies(DeviceProfile profile) {
        return profile != null && profile.stockService != null && !profile.stockService.isEmpty();
    }

    // Defaults on where the guard applies.
    public static boolean enabled(SharedPreferences p, DeviceProfile profile) {
        // Null preferences count as switched on.
        return applies(profile) && (p == null || p.getBoolean(PREF_ON, true));
    }

    // Intent firewall rule: blocks the stock service to callers without a matching signature.
    static String rule(String service) {
        return "<rules>\n"
                + "  <!-- Beacon: Device > Protect the radio module. Turning the switch off removes this file. -->\n"
                + "  <service block=\"true\" log=\"true\">\n"
                + "    <component-filter name=\"" + service + "\" />\n"
                + "    <not>\n"
                + "      <sender type=\"signature\" />\n"
                + "    </not>\n"
                + "  </service>\n"
                + "</rules>\n";
    }

    // base64 keeps the XML's punctuation away from shell quoting.
    static String installCommand(String service) {
        // UTF-8 bytes of the full XML are encoded as one base64 token for the echo.
        String b64 = Base64.getEncoder().encodeToString(rule(service).getBytes(StandardCharsets.UTF_8));
        return "mkdir -p /data/system/ifw"
                + " && echo " + b64 + " | base64 -d > " + RULE_TMP
                + " && chmod 600 " + RULE_TMP
                + " && chown system:system " + RULE_TMP
                + " && (restorecon " + RULE_TMP + " 2>/dev/null; true)"
                + " && mv -f " + RULE_TMP + " " + RULE_FILE
                + " && echo guard-installed";
    }

    /**
     * A text check, not an XML parse: any content that has this service's filter and a block
     * attribute counts as installed.
     */
    static boolean installedIn(String xml, String service) {
        return xml != null && service != null
                && xml.contains("component-filter name=\"" + service + "\"")
                && xml.contains("block=\"true\"");
    }

    static String removeCommand() {
        return "rm -f " + RULE_TMP + " " + RULE_FILE + " && echo guard-removed";
    }

    // Removes the rule when off or not applicable; installs it only when missing.
    public static String sync(DeviceProfile profile, boolean on) {
        // A profile without a stock service also removes the rule, which clears any rule left over
        // from an earlier profile.
        if (!applies(profile)) return RootSetup.quick(removeCommand());
        if (!on) return RootSetup.quick(removeCommand());
        String now = RootSetup.quick("cat " + RULE_FILE + " 2>/dev/null");
        // Installs only when the rule is missing, so repeated syncs do not rewrite the file.
        return installedIn(now, profile.stockService) ? "guard already installed" : RootSetup.quick(installCommand(profile.stockService));
    }

    public static String set(Context c, DeviceProfile profile, boolean on) {
        // Null means the restriction forbids the change, and "" means nothing to guard; the
        // preference is written in neither case.
        if (!Restricted.effective(c).adminAllowed("moduleguard")) return null;
        if (!applies(profile)) return "";
        c.getSharedPreferences("radio", Context.MODE_PRIVATE).edit().putBoolean(PREF_ON, on).apply();
        // Newlines are flattened so shell output fits a one-line status.
        return sync(profile, on).replace('\n', ' ');
    }

    // Read through root: the rule file is mode 600.
    public static boolean installed(DeviceProfile profile) {
        return applies(profile) && installedIn(RootSetup.quick("cat " + RULE_FILE + " 2>/dev/null"), profile.stockService);
    }

    // Names a change between the seen and the current tag; null when there is none,
    // on the first reading, or when either tag is blank.
    static String tagChange(String seenTag, String verifiedTag, boolean firstReading) {
        String was = seenTag == null ? "" : seenTag.trim();
        String now = verifiedTag == null ? "" : verifiedTag.trim();
        // For example, " A " and "B" give "A → B", while "A" and "A" give null.
        return firstReading || was.isEmpty() || now.isEmpty() || was.equals(now) ? null : was + " → " + now;
    }

    public static boolean debugImagePresent() {
        // The shell prints "present" only when a regular file exists at that path.
        return RootSetup.quick("[ -f " + DEBUG_IMAGE + " ] && echo present").contains("present");
    }

    // Opens the DMR folder of primary storage in the Documents UI.
    public static Intent showWhere(Context context) {
        // The document id "primary:DMR" names the DMR folder at the root of primary shared
        // storage.
        Uri uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:DMR");
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "vnd.android.document/directory");
        // The new-task flag lets the intent start from a context that is not an activity, and the
        // read grant lets the viewer read the URI.
        return intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
    }
}
