package com.zalbemex.radio.web;

import com.zalbemex.ChannelStore;
import com.zalbemex.DeviceProfile;
import com.zalbemex.FirmwareUpdateCheck;
import com.zalbemex.FirmwareVariantCheck;
import com.zalbemex.PagerStation;
import com.zalbemex.R;
import com.zalbemex.RadioNotes;
import com.zalbemex.RadioService;
import com.zalbemex.RootSetup;
import com.zalbemex.Updater;
import com.solravio.PageReply;
import com.zalbemex.radio.i18n.Txt;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WebHost {

    private final RadioService svc;

    /** True when `path` is the entry's route, or, for two-element entries, a sub-path of it. */
    static boolean routeMatches(String[] r, String path) {
        return path.equals(r[0]) || (r.length < 3 && path.startsWith(r[0] + "/"));
    }

    /** A 403 reply when the active restriction hides the route (or, for clearing requests, the action),
     *  or {@code null} when the request is allowed. */
    WebServer.Response restrictedRoute(String path, boolean clearing, JSONObject j) {
        com.zalbemex.Restriction r = svc.restriction();
        if (r.isEmpty()) return null;
        WebServer.Response prohibited = WebServer.Response.error(403, Txt.s(R.string.web_restricted));
        // The message routes skip the route tables
        if (!(path.equals("/api/messages") || path.equals("/api/messages/delete") || path.equals("/api/messages/search"))) {
            for (String[] m : ROUTE_MODES) if (routeMatches(m, path) && !r.modeAllowed(m[1])) return prohibited;
            for (String[] a : ROUTE_ADMIN) if (routeMatches(a, path) && !r.adminAllowed(a[1])) return prohibited;
        }
        if (!clearing) return null;

        // Clearing needs the owning area to allow it.
        String area = clearOwner(path, j);
        if (area != null && !r.clearAllowed(area)) return prohibited;
        // Some routes carry the action in the body; check it against the matching admin area or mode.
        if (path.equals("/api/zones") && !r.adminAllowed("editZones")) return prohibited;
        if (path.equals("/api/contacts") && !r.adminAllowed("editContacts")) return prohibited;
        if (path.equals("/api/radio") && "handback".equals(j.optString("action", "")) && !r.adminAllowed("exit")) return prohibited;
        if (path.equals("/api/channels/bulk")) {
            String act = j.optString("action", "");
            if (("delete".equals(act) && !r.adminAllowed("editChannels"))
                || (("zone".equals(act) || "unzone".equals(act)) && !r.adminAllowed("editZones"))) return prohibited;
        }
        if (path.equals("/api/decode") && !r.modeAllowed("aprs".equals(j.optString("mode", "sstv")) ? "aprs" : "sstv")) return prohibited;
        if (path.equals("/api/packet/tool") && j.optBoolean("on", false)) {
            String tool = j.optString("tool", "");
            String owner = "parrot".equals(tool) ? "parrot"
                : "fox".equals(tool) ? "fox" : "kiss".equals(tool) ? "kiss"
                : "is".equals(tool) ? "aprsis" : null;
            if (owner != null && !r.modeAllowed(owner)) return prohibited;
        }
        return null;
    }

    private JSONObject historyRow(Object[] r, String folder) throws Exception {
        JSONObject j = historyRowPlain(r);
        String kind = (String) r[1];
        String shown = (String) r[2];
        File rec = null, pic = null;
        String recName = com.zalbemex.radio.ui.HistoryTargets.recordingName(kind, shown);
        if (recName != null)
            rec = com.zalbemex.radio.ui.MediaDialogs.findRecording(svc, folder, recName);
        if (rec != null && rec.getParentFile() != null
                && recording(rec.getParentFile().getName() + "/" + rec.getName()) != null)
            j.put("rec", rec.getParentFile().getName() + "/" + rec.getName());
        if (com.zalbemex.radio.ui.HistoryTargets.sstvPicture(kind, shown))
            pic = com.zalbemex.radio.ui.HistoryTargets.sstvPictureFile((Long) r[0]);
        if (pic != null) j.put("pic", pic.getName());
        return j;
    }

    private JSONObject historyRowPlain(Object[] r) throws Exception {
        String kind = (String) r[1]; String shown = (String) r[2];
        int rssi = (int) r[3], dmrId = (int) r[4];
        return new JSONObject().put("ts", r[0]).put("kind", kind)
                .put("shown", r[5] == null ? shown : (String) r[5])
                .put("what", com.zalbemex.radio.ui.ChannelHistoryDialog.what(kind, shown))
                .put("rssi", rssi > -200 && rssi < 0 ? rssi : JSONObject.NULL)
                .put("dmrId", dmrId)
                .put("who", dmrId > 0 ? svc.callerName(dmrId) : "")
                .put("alert", com.zalbemex.radio.ui.ChannelHistoryDialog.alert(kind, shown));
    }

    private JSONObject restrictedJson() throws Exception {
        com.zalbemex.Restriction r = svc.restriction();
        JSONArray pages = new JSONArray();
        for (String[] p : new String[][]{{"aprs", "aprs"}, {"sstv", "sstv"}, {"sat", "satellites"},
                {"scope", "scope"}, {"exam", "exam"}, {"log", "logbook"},
                {"trans", "captions"}, {"pager", "pocsag"}, {"range", "range"}})
            if (!r.modeAllowed(p[1])) pages.put(p[0]);
        if (!r.modeAllowed("dmrtext") && !r.modeAllowed("m17") && !r.modeAllowed("pocsag")) pages.put("messages");
        if (!r.anyModeAllowed()) pages.put("pkt");
        if (!r.adminAllowed("history")) pages.put("history");
        JSONArray modes = new JSONArray();
        for (String p : r.hiddenModes) modes.put(p);
        JSONArray admin = new JSONArray();
        for (String p : r.hiddenAdmin) admin.put(p);
        return new JSONObject().put("on", svc.restrictedOn()).put("active", !r.isEmpty())
                .put("hiddenPages", pages).put("hiddenModes", modes).put("hiddenAdmin", admin);
    }

    /** A 403 reply when the mode owning this route is not allowed, else null. */
    private WebServer.Response gate(String path) {
        String need = null;
        for (String[] m : ROUTE_MODES) if (routeMatches(m, path)) need = m[1];
        if (need != null && !svc.modeAllowed(need))
            return WebServer.Response.error(403, Txt.s(R.string.web_restricted));
        return null;
    }

    /** A 403 reply when the admin area owning this route is not allowed, else null. */
    private WebServer.Response gateAdmin(String path) {
        String need = null;
        for (String[] a : ROUTE_ADMIN) if (routeMatches(a, path)) need = a[1];
        return (need != null && !svc.adminAllowed(need))
                ? WebServer.Response.error(403, Txt.s(R.string.web_restricted)) : null;
    }

    /** The RICs of the contact whose name or base call matches `to`, or null when none does. */
    private int[] ricsOf(String to) {
        String who = PagerTargets.key(to);
        for (ChannelStore.Contact c : svc.store().contacts())
            if (who.equals(c.name == null ? "" : c.name.toUpperCase(java.util.Locale.US))
                    || who.equals(c.baseCall() == null ? "" : c.baseCall().toUpperCase(java.util.Locale.US)))
                return c.ricList();
        return null;
    }

    /** The pager scan frequencies from preferences, keeping only in-band values. */
    private int[] pagerScanHz() {
        String raw = svc.getSharedPreferences("pager", 0).getString("scan", "467625000,467650000");
        List<Integer> out = new ArrayList<>();
        for (String tok : raw.split("[,\\s]+"))
            try {
                int hz = Integer.parseInt(tok.trim());
                if (ChannelStore.inBand(hz)) out.add(hz);
            } catch (Exception e) { /* skip malformed entries */ }
        int[] hz = new int[out.size()];
        for (int i = 0; i < hz.length; i++) hz[i] = out.get(i);
        return hz;
    }

    /** The pager scan frequencies in MHz, comma separated. */
    private String pagerScanText() {
        StringBuilder s = new StringBuilder();
        for (int hz : pagerScanHz()) {
            if (s.length() > 0) s.append(", ");
            s.append(String.format(java.util.Locale.US, "%.4f", hz / 1e6));
        }
        return s.toString();
    }

    private String stopPagerMonitor() {
        PagerStation pg = svc.pager();
        if (pg != null) pg.monitor(false);
        return null;
    }

    /** The explicit "hz" value, or `current` when it is absent or zero. */
    static int pageHz(JSONObject j, int current) {
        Long hz = whole(j, "hz");
        if (hz != null && (hz < 0 || hz > Integer.MAX_VALUE)) throw new NumberFormatException("hz: " + hz);
        return hz != null && hz != 0 ? (int) (long) hz : current;
    }

    private WebServer.Response sendWebPage(JSONObject j, String body) throws Exception {
        WebServer.Response deny = gate("/api/pager/send");
        if (deny != null) return deny;
        if (!allowTx()) return WebServer.Response.error(403, txOff());
        if (body == null || body.trim().isEmpty()) return WebServer.Response.error(400, Txt.s(R.string.web_pager_write));
        int hz;
        try { hz = pageHz(j, svc.current() != null ? svc.current().rxFreq : 0); }
        catch (NumberFormatException e) { return badNumber(e); }
        int[] rics;
        if (j.has("ric") && !j.has("to")) {
            int ric = j.optInt("ric", -1);
            if (ric < 0 || ric > 0x1FFFFF)
                return WebServer.Response.error(400, Txt.s(R.string.web_pager_add_ric));
            rics = new int[]{ric};
        } else {
            try { rics = PagerTargets.resolve(j.optString("to", ""), this::ricsOf); }
            catch (IllegalArgumentException e) { return WebServer.Response.error(400, e.getMessage()); }
        }
        int baud = j.optInt("baud", 1200), func = j.optInt("func", 3);
        boolean confirm = j.optBoolean("sign", true);
        String msg = body.trim();
        String error = onMain(() -> svc.sendPage(baud, hz, rics, func, msg, confirm));
        if (error != null) return WebServer.Response.error(409, error);
        return ok(Txt.p(R.plurals.web_pager_sending, rics.length, rics.length));
    }

    private WebServer.Response sendWebPageReply(JSONObject j, String body) throws Exception {
        WebServer.Response deny = gate("/api/pager/send");
        if (deny != null) return deny;
        if (!allowTx()) return WebServer.Response.error(403, txOff());
        String threadKey = j.optString("threadKey", "");
        String address = j.has("address") ? j.optString("address", "")
                : String.valueOf(j.optInt("ric", -1));
        PageReply reply = onMain(() -> svc.pageReply(threadKey, address));
        if ((body == null || body.trim().isEmpty()) && !reply.toneOnly())
            return WebServer.Response.error(400, Txt.s(R.string.web_pager_write));
        String msg = body == null ? "" : body.trim();
        String error = onMain(() -> svc.sendPageReply(threadKey, address, msg));
        if (error != null) return WebServer.Response.error(409, error);
        return ok(Txt.p(R.plurals.web_pager_sending, reply.rics.length, reply.rics.length));
    }

    private WebServer.Response sendWebM17(JSONObject j, String body) throws Exception {
        WebServer.Response deny = gate("/api/m17/sms");
        if (deny != null) return deny;
        if (!allowTx()) return WebServer.Response.error(403, txOff());
        String dest = j.optString("dest", "");
        String text = body == null ? "" : body.trim();
        String error = onMain(() -> svc.sendM17Sms(dest, text));
        if (error != null) return WebServer.Response.error(409, error);
        return ok(Txt.s(R.string.web_sending));
    }

    private JSONObject deviceJson() throws Exception {
        String tag = svc.moduleVersion() == null ? "" : svc.moduleVersion().trim();
        String stock = svc.stockFirmware() == null ? "" : svc.stockFirmware().trim();
        // Factory firmware: the tag equals the known stock version; without one, a UV4T tag without ".FW".
        boolean factory = !tag.isEmpty()
                && (stock.isEmpty() ? tag.contains("UV4T") && !tag.contains(".FW") : tag.equals(stock));
        DeviceProfile prof = svc.profile();
        double cpu = svc.thermal.readC(), bat = com.zalbemex.ThermalGuard.batteryC(svc);
        String wifiPort = RootSetup.quick("getprop persist.adb.tcp.port");
        wifiPort = (wifiPort == null) ? "" : wifiPort.trim();
        int eol = wifiPort.indexOf('\n'); if (eol >= 0) wifiPort = wifiPort.substring(0, eol).trim();
        JSONObject out = new JSONObject()
                .put("tag", tag).put("stock", stock).put("factory", factory)
                .put("ready", svc.isReady()).put("profile", prof == null ? "" : prof.name)
                .put("profileId", prof == null ? "" : prof.id).put("profileRevision", prof == null ? 0 : prof.revision)
                .put("version", "1.0.0-beta.39").put("ownAtBoot", svc.ownAtBoot())
                .put("wifiAdb", "5555".equals(wifiPort)).put("wifiAdbPort", wifiPort);
        if (!Double.isNaN(bat)) out.put("batteryC", Math.round(bat * 10) / 10.0);
        if (!Double.isNaN(cpu)) out.put("apC", Math.round(cpu * 10) / 10.0);
        if (prof != null) {
            // Firmware update offer and variant finding, when the profile supports them.
            String fw = FirmwareUpdateCheck.device(svc, prof) != null
                    ? FirmwareUpdateCheck.offerFor(svc, tag) : "";
            if (!fw.isEmpty()) out.put("fwUpdate", Txt.s(R.string.device_status_fw_update, fw));
            FirmwareVariantCheck.Finding variant = prof.supported && prof.firmwareCatalogued()
                    ? FirmwareVariantCheck.finding(svc) : null;
            if (variant != null) out.put("variant", Txt.s(variant.opened
                    ? R.string.device_status_variant_sent : R.string.web_variant_on_phone));
        }
        return out;
    }

    /** The radio notes entry as JSON for the web UI.
     *
     *  Each block holds a `head` and one of:
     *    rows  -> label/value rows with a color (radio, firmware, features),
     *    cards -> title + text cards (quirks and measured values),
     *    text  -> prose (firmware note and sections).
     *
     *  `color` is one of "green", "amber", "red", "cyan" or empty. */
    static JSONObject radioNotesJson(RadioNotes.Entry r) throws Exception {
        if (r == null) return new JSONObject().put("none", Txt.s(R.string.device_notes_none));

        JSONObject out = new JSONObject()
                .put("name", r.name + (r.variant != null ? " · " + r.variant : ""))
                .put("status", r.status == null ? "" : r.status).put("statusText", r.statusText())
                .put("summary", r.summary == null ? "" : r.summary);
        JSONArray blocks = new JSONArray();

        // Radio and firmware details share one block.
        JSONArray rows = new JSONArray();
        JSONObject radio = new JSONObject()
                .put("head", r.radio != null ? Txt.s(R.string.device_notes_radio) : "")
                .put("rows", rows);
        if (r.radio != null) {
            if (r.radio.module != null)
                rows.put(noteRow(Txt.s(R.string.device_notes_module), r.radio.module, ""));
            if (!r.radio.modes.isEmpty())
                rows.put(noteRow(Txt.s(R.string.device_notes_modes), String.join(", ", r.radio.modes), ""));
            if (!r.radio.bands.isEmpty())
                rows.put(noteRow(Txt.s(R.string.device_notes_bands), RadioNotes.bandsText(r.radio), ""));
            StringBuilder power = new StringBuilder();
            if (r.radio.txPowerW != null) for (double w : r.radio.txPowerW) {
                if (power.length() > 0) power.append(" / ");
                power.append(w == Math.rint(w) ? String.valueOf((long) w) : String.valueOf(w));
            }
            rows.put(noteRow(Txt.s(R.string.device_notes_power),
                    r.radio.txPowerW == null ? Txt.s(R.string.device_notes_power_unknown) : power + " W", ""));
            if (r.radio.link != null)
                rows.put(noteRow(Txt.s(R.string.device_notes_link), r.radio.link, ""));
        }
        if (r.firmware != null) {
            if (r.firmware.stock != null)
                rows.put(noteRow(Txt.s(R.string.device_notes_fw_stock), r.firmware.stock, ""));
            if (r.firmware.modified != null)
                rows.put(noteRow(Txt.s(R.string.device_notes_fw_mod), r.firmware.modified, ""));
            if (r.firmware.note != null) radio.put("text", r.firmware.note);
        }
        if (rows.length() > 0 || radio.has("text")) blocks.put(radio);

        if (!r.features.isEmpty()) {                  // features: state text and color per row
            JSONArray fr = new JSONArray();
            for (RadioNotes.Feature f : r.features) {
                String state = "yes".equals(f.state) ? Txt.s(R.string.device_notes_yes)
                        : "partial".equals(f.state) ? Txt.s(R.string.device_notes_partly)
                        : "no".equals(f.state) ? Txt.s(R.string.device_notes_no) : Txt.s(R.string.device_notes_untested);
                fr.put(noteRow(f.name, state + (f.note != null ? " · " + f.note : ""),
                        "yes".equals(f.state) ? "green" : "partial".equals(f.state) ? "amber"
                      : "no".equals(f.state) ? "red"   : "cyan"));
            }
            blocks.put(new JSONObject().put("head", Txt.s(R.string.device_notes_works)).put("rows", fr));
        }
        if (!r.quirks.isEmpty()) {                    // quirks: cards with title + text
            JSONArray qr = new JSONArray();
            for (RadioNotes.Quirk q : r.quirks) qr.put(new JSONObject().put("title", q.title).put("text", q.text));
            blocks.put(new JSONObject().put("head", Txt.s(R.string.device_notes_quirks)).put("cards", qr));
        }
        if (!r.measured.isEmpty()) {                  // measured: cards with a value
            JSONArray mr = new JSONArray();
            for (RadioNotes.Measured m : r.measured) mr.put(new JSONObject()
                    .put("title", m.what).put("text", m.note == null ? "" : m.note)
                    .put("value", m.value == null ? "" : m.value));
            blocks.put(new JSONObject().put("head", Txt.s(R.string.device_notes_measured))
                    .put("hint", Txt.s(R.string.device_notes_measured_hint)).put("cards", mr));
        }
        for (RadioNotes.Section s : r.sections)       // remaining sections as prose
            blocks.put(new JSONObject().put("head", s.head).put("text", s.text));

        return out.put("blocks", blocks).put("source", Txt.s(R.string.device_notes_source, r.id));
    }

    private static JSONObject noteRow(String label, String value, String color) throws Exception {
        return new JSONObject().put("label", label).put("value", value).put("color", color);
    }

    /** Checks for a newer release and, when `install` is true and one exists, downloads the APK
     *  to the cache and installs it with root.
     *  @param install true to download and install; false to only report. */
    private WebServer.Response deviceUpdate(boolean install) {
        try {
            Updater.Release r = Updater.fetchLatest();
            if (r == null)
                return ok(new JSONObject().put("ok", true)
                        .put("message", Txt.s(R.string.web_update_none))
                        .put("installed", "1.0.0-beta.39").put("newer", false));

            boolean newer = Updater.compareVersions(r.version, "1.0.0-beta.39") > 0;
            if (!newer || !install)
                return ok(new JSONObject().put("ok", true)
                        .put("message", newer
                                ? Txt.s(R.string.web_update_available, r.version)
                                : Txt.s(R.string.web_update_latest, "1.0.0-beta.39"))
                        .put("installed", "1.0.0-beta.39")
                        .put("latest", r.version == null ? "" : r.version).put("newer", newer)
                        .put("notes", r.notes != null ? r.notes : ""));

            // Download into the cache under a sanitized name, then install it.
            String name = r.apkName != null ? r.apkName.replaceAll("[^A-Za-z0-9._-]", "_") : "SignalDeck-update.apk";
            if (!name.endsWith(".apk")) name += ".apk";
            File apk = new File(svc.getCacheDir(), name);
            downloadTo(r.apkUrl, apk);
            String err = Updater.rootInstall(apk.getAbsolutePath());
            return ok(new JSONObject().put("ok", true)
                    .put("message", Txt.s(R.string.web_update_installing, r.version))
                    .put("installed", "1.0.0-beta.39").put("latest", r.version).put("newer", true)
                    .put("install", err != null ? err : ""));
        } catch (Exception e) {
            return WebServer.Response.error(502,
                    e.getMessage() == null ? Txt.s(R.string.web_update_failed) : e.getMessage());
        }
    }

}
