/*
 * The opt-in for firmware images that are not on this build's list: .bin files the user put in
 * Download/DMR/Firmware. The switch is stored in the "radio" preferences; it counts only while the
 * admin allows the advanced settings, and the firmware screen turns it on only after two
 * confirmations. files reads the folder through root, since it lies outside the app's storage.
 */
package com.zalbemex.radio.fw;

import android.content.Context;

import com.zalbemex.R;
import com.zalbemex.Restricted;
import com.zalbemex.RootSetup;
import com.zalbemex.radio.i18n.Txt;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Images from the Download folder, allowed only on request. */
public final class Unlisted {
    private Unlisted() {}

    static final String PREF = "fwUnlisted";
    static final String DIR = "/sdcard/Download/DMR/Firmware/";

    public static boolean allowed(Context c) {
        return c.getSharedPreferences("radio", Context.MODE_PRIVATE).getBoolean(PREF, false)
                && Restricted.effective(c).adminAllowed("advanced");
    }

    public static void allow(Context c, boolean on) {
        c.getSharedPreferences("radio", Context.MODE_PRIVATE).edit().putBoolean(PREF, on).apply();
    }

    /** A row for each .bin in the folder that is not one of the build's own images. */
    public static List<ImageTable.Row> files(Context c) {
        List<ImageTable.Row> out = new ArrayList<>();
        String ls = RootSetup.run("ls " + DIR + " 2>/dev/null");
        if (ls == null) return out;
        File tmp = new File(c.getCacheDir(), "fw-unlisted.bin");
        String uid = String.valueOf(android.os.Process.myUid());
        for (String f : ls.split("\\r?\\n")) {
            // A quote in the name would break out of the shell quoting.
            if (!f.endsWith(".bin") || f.indexOf('\'') >= 0) continue;
            String r = RootSetup.run("cp '" + DIR + f + "' '" + tmp.getAbsolutePath() + "' && chown "
                    + uid + ":" + uid + " '" + tmp.getAbsolutePath() + "' && echo ok");
            if (r == null || !r.endsWith("ok")) continue;
            try {
                byte[] b = Files.readAllBytes(tmp.toPath());
                String sha = FirmwareVault.sha256(b);
                if (ImageTable.bySha(sha) != null) continue;
                ImageTable.Row base = ImageTable.FACTORY;
                out.add(new ImageTable.Row(ImageTable.tagOf(b), sha, b.length,
                        Txt.s(R.string.device_fw_unlisted_summary, f), base.tag, base.model,
                        base.stockPackage, base.stockVersion, false, false, true));
            } catch (Exception ignored) {
            }
        }
        tmp.delete();
        return out;
    }
}
