/*
 * Builds the JSON that the web UI reads from the radio service and pushes live state to attached
 * browsers on a background loop. The push loop in tick runs only while the ticker field points at
 * its own thread, so it is stopped by replacing or clearing that field or by an interrupt. Status,
 * mode, satellite and SSTV objects are rebuilt from the service on each call, and the loop sends
 * some of them only when a change counter moves. applyChannel copies a browser form onto a
 * channel, clamping or rejecting each value, and prediction runs one coverage prediction at a time
 * on its own thread, which other threads then poll.
 */
package com.zalbemex.radio.web;

import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import com.zalbemex.ChannelStore;
import com.zalbemex.DeviceProfile;
import com.zalbemex.DualBand;
import com.zalbemex.Kv4pSecond;
import com.zalbemex.PacketEngine;
import com.zalbemex.PacketLevel;
import com.zalbemex.PhoneNotices;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.coverage.CoverageMath;
import com.zalbemex.radio.coverage.CoverageStore;
import com.zalbemex.radio.coverage.Prediction;
import com.zalbemex.radio.dsp.ToneTable;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.region.Region;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Glue between the radio service and the web UI: turns radio state and API calls into JSON and
 * pushes live state to attached browsers.
 */
public final class WebHost {

    /** An in-flight coverage prediction. Runs detached from any HTTP request. */
    static final class PredJob {
        /**
         * Built from band, antenna gain, power and range, so whether a job is reused depends only
         * on those four values.
         */
        String id;
        /**
         * Every field that the worker thread writes is volatile, so request threads polling the
         * job see its latest progress.
         */
        volatile String status = Txt.s(R.string.web_coverage_predict_starting);
        volatile Prediction.Result res;
        volatile String err;
        volatile boolean done;
        /**
         * The worker sets this before done, so a reader that sees done as true also sees the
         * matching finish time.
         */
        volatile long doneAt;

        /**
         * Only WebHost creates jobs, inside prediction.
         */
        private PredJob() {}
    }

    private final RadioService svc;

    /** The push thread; it keeps running while this field points at it. */
    private volatile Thread ticker;
    private volatile PhoneStats phone;
    /** Squelch state shown in the status. */
    private volatile boolean lastOpen;
    /** Hold state shown in the status. */
    private volatile boolean lastHold;
    /** The caller line shown in the readout. */
    private volatile String lastCallerLine = "";
    /** The location text shown in the readout. */
    private volatile String lastLocation = "";
    /** In-flight / last prediction job, and what it was computed from. */
    private volatile PredJob predJob;

    /**
     * Pushes state every two seconds while {@link #ticker} is this thread.
     *
     * <p>With no client attached only the phone stats are sampled; nothing is pushed.
     */
    private void tick() {
        // The counters below remember the last value sent for each topic, so an unchanged topic is
        // not sent again.
        int n = 0;
        long lastNotices = -1;
        String lastSstv = null;
        long lastAprs = -1, packetLevelSeen = 0;
        while (Thread.currentThread() == ticker) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // An interrupt ends the loop at once, even if ticker still points at this thread.
                return;
            }
            try {
                phone().sampleIfDue();
            } catch (Throwable ignored) {
            }
            if (clients() == 0) {
                // Phone stats keep being sampled with no browser attached, so the first push after
                // a browser connects already has current numbers.
                continue;
            }
            // phone stats move slowly → every 4 s
            if (n++ % 2 == 0) try {
                pub("phone", phone().json().toString());
            } catch (Throwable ignored) {
            }
            try {
                // Packs the change count and the access flag into one number, so a change in
                // either one causes a push. For example, 3 changes with access granted gives 7,
                // without access 6. When the tab is hidden the value is -2.
                long nt = noticesShown() ? PhoneNotices.changes() * 2 + (PhoneNotices.accessGranted(svc) ? 1 : 0) : -2;
                if (nt != lastNotices) {
                    try {
                        pub("notices", "{\"changes\":" + nt + "}");
                    } catch (Throwable ignored) {
                    }
                    // Recorded even when the publish threw, so a failed send is not retried until
                    // the value changes again.
                    lastNotices = nt;
                }
            } catch (Throwable ignored) {
            }
            try {
                svc.pollRssi();
                pub("sat", satJson().toString());
                pub("mode", modeJson().toString());
                // the data-mode level is pushed only when it has changed
                PacketLevel mlv = svc.packetLevel();
                // lastAt serves as a change marker. The meter is sent only when it differs from
                // the one seen last.
                if (mlv != null && mlv.lastAt() != packetLevelSeen) {
                    packetLevelSeen = mlv.lastAt();
                    pubModeMeter();
                }
                PacketEngine pr = svc.packet();
                if (pr != null) {
                    long ch = pr.store().changes();
                    boolean aprsPushed = true;
                    if (ch != lastAprs) {
                        try {
                            pub("aprs", "{\"changes\":" + ch + "}");
                        } catch (Throwable e) {
                            aprsPushed = false;
                        }
                        // Updated whether or not the publish worked. A failed APRS publish also
                        // skips the SSTV step in this pass.
                        lastAprs = ch;
                    }
                    if (aprsPushed) {
                        String sj = sstvJson().toString();
                        // SSTV state is sent when its JSON text changes, and on every pass while
                        // SSTV reception is active.
                        if (!sj.equals(lastSstv) || pr.sstvRx()) {
                            try {
                                pub("sstv", sj);
                            } catch (Throwable ignored) {
                            }
                            lastSstv = sj;
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        }
    }

    /** Is the phone's Notifications tab shown — switch on and the screen allowed. */
    private boolean noticesShown() {
        // Both the phone-side switch and the admin permission must allow it. noticesJson and
        // statusJson share this test.
        return PhoneNotices.switchOn(svc) && svc.adminAllowed("notifications");
    }

    /** The Notifications tab's data — items and a package → icon sidecar so each row
     *  can show its app's own icon without bloating every item with one. */
    private JSONObject noticesJson() throws Exception {
        JSONObject js = new JSONObject();
        boolean on = noticesShown();
        // Access is reported as false whenever the tab is off, even if it has been granted.
        js.put("on", on).put("access", on && PhoneNotices.accessGranted(svc));
        JSONArray items = new JSONArray();
        JSONObject icons = new JSONObject();
        if (on) {
            for (PhoneNotices.Notice no : PhoneNotices.list()) {
                items.put(new JSONObject().put("pkg", no.pkg).put("app", no.app).put("title", no.title)
                        .put("text", no.text).put("when", no.when));
                // Each package's icon is looked up once per call and stored in the icons object,
                // not in every item. A package with no icon URI is left out.
                if (!icons.has(no.pkg)) {
                    String uri = PhoneNotices.iconOf(no.pkg);
                    if (uri != null) icons.put(no.pkg, uri);
                }
            }
        }
        return js.put("items", items).put("icons", icons);
    }

    private static String channelJson(ChannelStore.Channel c) {
        try {
            return channelObj(c).toString();
        } catch (Exception e) {
            // An empty object is returned if serialising fails.
            return "{}";
        }
    }

    /** The public channel description — the encryption key never leaves. */
    private static JSONObject channelObj(ChannelStore.Channel c) throws Exception {
        JSONObject js = new JSONObject();
        // A null channel gives an empty object, which statusJson sends when no channel is current.
        if (c == null) return js;
        js.put("number", c.number).put("name", c.name).put("digital", c.isDigital())
                .put("rxFreq", c.rxFreq).put("txFreq", c.txFreq).put("power", c.power)
                .put("band", c.band).put("cc", c.cc)
                .put("slot", c.inSlot).put("txContact", c.txContact)
                .put("rxType", c.rxType).put("rxSubCode", c.rxSubCode).put("txType", c.txType).put("txSubCode", c.txSubCode)
                .put("location", c.location);
        // 0,0 stands for "no position", the same value applyChannel writes when both fields are
        // blank, so those coordinates are left out.
        if (c.lat != 0 || c.lon != 0) js.put("lat", c.lat).put("lon", c.lon);
        js.put("notes", c.notes == null ? "" : c.notes);
        js.put("rxOnly", c.rxOnly).put("monitor", c.monitor)
                .put("receiveOnly", ChannelStore.receiveOnly(c)).put("tunable", ChannelStore.tunable(c));
        return js;
    }

    /** The full editor form — adds the remaining fields and whether a key is present, but never the key itself. */
    private static JSONObject channelFull(ChannelStore.Channel c) throws Exception {
        JSONObject js = channelObj(c);
        js.put("type", c.type).put("relay", c.relay).put("mode", c.mode).put("contactType", c.contactType)
                .put("encryptSw", c.encryptSw).put("hasKey", c.encryptKey != null && !c.encryptKey.isEmpty())
                .put("interrupt", c.interrupt).put("sq", c.sq).put("softSq", c.softSq).put("softSqLevel", c.softSqLevel)
                .put("m17dest", c.m17Dest());
        JSONArray g = new JSONArray();
        // Group IDs are copied in stored order. applyChannel puts the call contact first when it
        // had to add it.
        for (int v : c.groups) g.put(v);
        js.put("groups", g);
        return js;
    }

    /** Validate ranges; never write bad values into the radio. Returns an error, or null on success. */
    public static String applyChannel(ChannelStore.Channel c, JSONObject js) {
        // c is changed in place as each field is read, so an error return leaves the fields
        // handled before it already changed.
        try {
            c.name = ChannelStore.fitName(js.optString("name", c.name));
            int t = js.optInt("type", c.type);
            // Normalises the type. 0 and 2 are kept and any other number becomes 1.
            c.type = (t == 2 ? 2 : t == 0 ? 0 : 1);
            Double rx = number(js, "rxMHz");
            Double tx = number(js, "txMHz");
            if (rx == null) return Txt.s(R.string.web_ch_rx_needed);
            // A missing transmit frequency copies the receive one. For example, rxMHz 145.5 alone
            // gives 145500000 Hz for both.
            if (tx == null) tx = rx;
            c.rxFreq = (int) Math.round(rx * 1e6);
            c.txFreq = (int) Math.round(tx * 1e6);
            if (!ChannelStore.inBand(c.rxFreq) || !ChannelStore.inBand(c.txFreq))
                return Txt.s(R.string.web_ch_band, DeviceProfile.detect().bandsText());
            // Each two-state field keeps one named value and maps everything else to the other.
            // Power 1 stays 1 and anything else becomes 0. Relay 1 stays 1 and anything else
            // becomes 2.
            c.power = js.optInt("power", c.power) == 1 ? 1 : 0;
            c.relay = js.optInt("relay", c.relay) == 1 ? 1 : 2;
            // Notes, rxOnly and monitor change only when the form sends them. Otherwise the stored
            // values stay.
            if (js.has("notes")) c.notes = js.optString("notes", "").trim();
            if (js.has("rxOnly")) c.rxOnly = js.optBoolean("rxOnly", false);
            if (js.has("monitor")) c.monitor = js.optBoolean("monitor", false);
            String la = js.optString("lat", "").trim(), lo = js.optString("lon", "").trim();
            // Two blank coordinates clear the position. Otherwise both are parsed and checked
            // against ±90 and ±180.
            if (la.isEmpty() && lo.isEmpty()) { c.lat = 0; c.lon = 0; }
            else {
                c.lat = Txt.parseDecimal(la);
                c.lon = Txt.parseDecimal(lo);
                if (Math.abs(c.lat) > 90 || Math.abs(c.lon) > 180) return Txt.s(R.string.web_ch_latlon);
            }
            if (c.isDigital()) {
                c.cc = Math.max(0, Math.min(15, js.optInt("cc", c.cc)));
                c.mode = js.optInt("mode", c.mode) == 4 ? 4 : 0;
                // One slot value sets both the receive and the transmit slot.
                c.outSlot = c.inSlot = js.optInt("slot", c.inSlot) == 1 ? 1 : 0;
                c.contactType = Math.max(0, Math.min(2, js.optInt("contactType", c.contactType)));
                String tc = js.optString("txContact", "").trim();
                // A non-numeric contact throws NumberFormatException, which is turned into the
                // "check numbers" message below. The upper limit is the largest 24-bit value.
                c.txContact = tc.isEmpty() ? 0 : Integer.parseInt(tc);
                if (c.txContact < 0 || c.txContact > 16777215) return Txt.s(R.string.web_ch_call_number);
                // a group call transmits on the current contact, so this group must listen to it too
                List<Integer> gs = new ArrayList<>();
                // The list may be separated by commas, semicolons or spaces. For example, "9,
                // 91;3100" gives 9, 91 and 3100.
                for (String g : js.optString("groups", "").split("[,; ]+")) {
                    g = g.trim();
                    if (!g.isEmpty()) gs.add(Integer.parseInt(g));
                }
                if (c.contactType == 1 && c.txContact > 0 && !gs.contains(c.txContact)) {
                    gs.add(0, c.txContact);
                }
                // The 32-group limit is checked after the contact may have been added, so 32 typed
                // groups plus a missing contact are rejected.
                if (gs.size() > 32) return Txt.s(R.string.web_ch_groups_max);
                c.groups = new int[gs.size()];
                for (int i = 0; i < gs.size(); i++) c.groups[i] = gs.get(i);
                c.encryptSw = js.optInt("encryptSw", c.encryptSw) == 1 ? 1 : 2;
                // The key is replaced only when sent, so saving without it keeps the stored key.
                // Turning encryption on still needs an 8-character key.
                if (js.has("encryptKey")) c.encryptKey = js.getString("encryptKey");
                if (c.encryptSw == 1 && (c.encryptKey == null || c.encryptKey.length() != 8)) return Txt.s(R.string.web_ch_key_len);
                c.interrupt = js.optInt("interrupt", c.interrupt) == 1 ? 1 : 2;
            } else if (c.isM17()) {
                // An M17 channel gets band 1 and has its squelch, tone and soft-squelch settings
                // cleared.
                c.band = 1;
                c.cc = Math.max(0, Math.min(15, js.optInt("cc", c.cc)));
                if (js.has("m17dest")) c.m17dest = ChannelStore.Channel.cleanM17Dest(js.optString("m17dest", ""));
                c.sq = 0;
                c.txType = c.rxType = c.rxSubCode = c.txSubCode = 0;
                c.softSq = false;
            } else {
                c.band = js.optInt("band", c.band) == 0 ? 0 : 1;
                c.softSq = js.optBoolean("softSq", c.softSq);
                c.softSqLevel = Math.max(1, Math.min(9, js.optInt("softSqLevel", c.softSqLevel)));
                c.sq = Math.max(0, Math.min(9, js.optInt("sq", c.sq)));
                c.txType = Math.max(0, Math.min(3, js.optInt("txType", c.txType)));
                c.rxType = Math.max(0, Math.min(3, js.optInt("rxType", c.rxType)));
                // Type 1 indexes the CTCSS table, and types 2 and 3 index the DCS codes. Sub-codes
                // are clamped to that table, and type 0 forces the sub-code to 0.
                int txMax = c.txType == 1 ? ToneTable.CTCSS.length : ToneTable.DCS_COUNT, rxMax = c.rxType == 1 ? ToneTable.CTCSS.length : ToneTable.DCS_COUNT;
                c.txSubCode = c.txType == 0 ? 0 : Math.max(0, Math.min(txMax - 1, js.optInt("txSubCode", 0)));
                c.rxSubCode = c.rxType == 0 ? 0 : Math.max(0, Math.min(rxMax - 1, js.optInt("rxSubCode", 0)));
            }
            // the band follows the receive frequency
            c.band = ChannelStore.band(c.rxFreq, c.band);
            return null;
        } catch (NumberFormatException e) {
            return Txt.s(R.string.web_check_numbers_detail, String.valueOf(e.getMessage()));
        } catch (Exception e) {
            // The error text falls back to the exception's toString when it has no message.
            return e.getMessage() == null ? e.toString() : e.getMessage();
        }
    }

    /** One heat cell, described as a rectangle plus a colour rather than raw samples. */
    private static JSONObject cellJson(CoverageStore.Cell c, boolean colorBlind, boolean predicted) throws Exception {
        // predicted cells are drawn fainter than observed ones
        int rgb;
        double alpha;
        if (predicted) {
            // In colour-blind mode a predicted cell uses a fixed colour, and its opacity rises
            // with the value. Value 5 gives (34+20)/255 ≈ 0.21, and any value of 20 or more gives
            // 114/255 ≈ 0.45. Otherwise it uses 76/255 ≈ 0.30.
            rgb = colorBlind ? 0x2BEA7A : CoverageMath.signalColor(c.value);
            alpha = colorBlind ? (34 + Math.min(20, c.value) * 4) / 255.0 : 76 / 255.0;
        } else {
            // Observed cells in colour-blind mode show only whether any transmission was keyed
            // there, as one of two fixed colours, at opacity 168/255 ≈ 0.66.
            if (colorBlind) rgb = c.keyed > 0 ? 0x2BEA7A : 0xFF5468;
            else rgb = CoverageMath.signalColor(c.value);
            alpha = 168 / 255.0;
        }
        // The colour is masked to 24 bits and written as #RRGGBB. Opacity is rounded to two
        // decimals. S-units are left blank in colour-blind mode.
        return new JSONObject().put("s", c.s).put("w", c.w).put("n", c.n).put("e", c.e)
                .put("value", c.value).put("count", c.count).put("keyed", c.keyed).put("failed", c.failed)
                .put("color", String.format("#%06X", rgb & 0xFFFFFF))
                .put("alpha", Math.round(alpha * 100) / 100.0)
                .put("predicted", predicted)
                .put("sunits", colorBlind ? "" : CoverageMath.sUnits(c.value));
    }

    /** Run a prediction in the background, or hand back an in-flight/finished one. */
    private synchronized PredJob prediction(String band, double lat, double lon, double heightM) {
        SharedPreferences prefs = svc.getSharedPreferences("coverage", 0);
        // The stored settings default to 0 when unset.
        double antGain = prefs.getInt("ant_" + band, 0), txDbm = prefs.getInt("pwr_" + band, 0);
        // The range is stored in miles and converted to metres.
        double rangeM = prefs.getInt("predRangeMi", 0) * 1609.344;
        Location fix = svc.lastKnownLocation();
        // NaN stands in for the user's position when there is no location fix.
        double uLat = fix != null ? fix.getLatitude() : Double.NaN, uLon = fix != null ? fix.getLongitude() : Double.NaN;
        String id = band + "|" + antGain + "|" + txDbm + "|" + rangeM;
        PredJob job = predJob;
        // a job with the same parameters is reused while it runs; a finished answer for two
        // minutes, a failure for one
        long wait = job == null ? 0 : System.currentTimeMillis() - job.doneAt;
        // A finished job is reused for two minutes and a failed one for one minute. For example, a
        // job that finished cleanly 90 s ago is returned as it is, and at 120 s a new run starts.
        if (job == null || !job.id.equals(id) || (job.done && (job.err == null ? wait >= 120000 : wait >= 60000))) {
            job = new PredJob();
            job.id = id;
            // Swapping in the new job makes the old worker's callback return false from then on.
            predJob = job;
            final PredJob j = job;
            new Thread(() -> {
                try {
                    j.res = Prediction.run(svc, svc.coverage().store(), band, lat, lon, heightM, antGain, txDbm, rangeM, uLat, uLon, s -> {
                        j.status = s;
                        // The callback records progress text and reports whether this job is still
                        // the current one.
                        return predJob == j;
                    });
                    // A null result is reported as "stopped" rather than as an error.
                    j.status = j.res == null ? "stopped" : "done";
                } catch (Throwable e) {
                    j.err = e.getMessage() == null ? e.toString() : e.getMessage();
                    j.status = "failed";
                }
                j.doneAt = System.currentTimeMillis();
                j.done = true;
            }, "web-prediction").start();
        }
        return job;
    }

    /** CTCSS tones and DCS codes as labels, indexed the way the channel form numbers them. */
    private static JSONObject toneLists() throws Exception {
        JSONArray ctcss = new JSONArray();
        for (int i = 0; i < ToneTable.CTCSS.length; i++) ctcss.put(ToneTable.ctcssLabel(i));
        JSONArray dcs = new JSONArray();
        for (int i = 0; i < ToneTable.DCS_COUNT; i++) dcs.put("DCS D" + ToneTable.dcsCode(i));
        return new JSONObject().put("ctcss", ctcss).put("dcs", dcs);
    }

    /** Per-country profile — calling channels, SSTV frequency, units, ID cadence and weather radio. */
    static JSONObject regionJson(Region r) throws Exception {
        // Units are given as "km" or "mi" from the region's km flag.
        return new JSONObject().put("id", r.id).put("name", r.name).put("chosen", r.chosen)
                .put("aprsHz", r.aprsHz).put("call2mHz", r.call2mHz).put("call70Hz", r.call70Hz)
                .put("sstvHz", r.sstvHz).put("weatherRadio", r.weatherRadio)
                .put("units", r.km ? "km" : "mi").put("stationIdMinutes", r.stationIdMinutes);
    }

    // ---------------- live state ----------------

    /** The whole live state in one object. */
    private JSONObject statusJson() throws Exception {
        // Rebuilt in full on each call from the service and from the fields that hold the last
        // squelch, hold, caller and location.
        JSONObject o = new JSONObject();
        o.put("link", svc.link()).put("ready", svc.isReady())
                .put("channel", channelObj(svc.current()))
                .put("stockImport", svc.stockImportPending());
        // The connected unit's capabilities.
        DeviceProfile dp = svc.profile();
        // display name from the profile and the phone's make and model
        o.put("phoneName", DeviceProfile.displayName(dp, Build.MANUFACTURER, Build.MODEL));
        JSONArray bands = new JSONArray();
        // Band limits are sent as raw hertz values.
        for (long b : dp.bandsHz) bands.put(b);
        o.put("radio", new JSONObject().put("dmr", dp.dmr()).put("messages", dp.hasMessages())
                .put("contacts", dp.hasContacts()).put("rssi", dp.rssi)
                .put("bands", bands).put("bandsText", dp.bandsText())
                .put("symbolEngine", dp.symbolEngine())
                .put("aprsTerrestrial", svc.aprsTunable())
                .put("aprsHz", svc.aprsHz())
                // whether this model can tune 162.400 MHz weather radio and 144.500 MHz SSTV
                .put("weather", dp.tunable(162400000L))
                .put("sstv144", dp.tunable(144500000L))
                .put("region", regionJson(Region.current(svc))));
        o.put("transmitting", svc.isTransmitting()).put("firmwareLoad", svc.firmwareLoading())
                .put("hearing", svc.hearing())
                .put("rssi", svc.lastRssi())
                .put("meter", meterJson(svc.lastRssi()))
                // the data modes' own level meter
                .put("modeMeter", modeMeterJson())
                .put("caller", svc.currentCaller());
        o.put("softSq", svc.softSqOn()).put("softSqLevel", svc.softSqLevel()).put("monitor", svc.monitorOn())
                .put("promiscuous", svc.promiscuousOn())
                .put("record", svc.recordOn())
                .put("scanning", svc.scanning()).put("vfo", svc.vfoActive())
                .put("zone", svc.zoneName()).put("zoneId", svc.zoneId())
                .put("txInhibited", svc.txInhibited())
                .put("webTx", allowTx())
                .put("tls", tlsRunning()).put("tlsPort", 8443);
        // What the radio's own screen shows; a talkgroup override applies only to a memory channel.
        ChannelStore.Channel cc = svc.current();
        // A talkgroup override is passed only on a memory channel. In VFO mode, or with no
        // channel, 0 is passed.
        o.put("readout", readoutJson(cc, svc.vfoActive(), DeviceProfile.detect().timeSlots,
                cc != null && !svc.vfoActive() ? svc.talkgroupOverride() : 0))
                .put("reportsRx", svc.rxReportsReception()).put("squelchOpen", lastOpen).put("holding", lastHold).put("callerLine", lastCallerLine)
                .put("location", lastLocation == null ? "" : lastLocation)
                .put("modeVfoName", svc.modeVfoName() == null ? "" : svc.modeVfoName())
                .put("outOfBand", svc.isReady() && svc.parkedOutOfBand() && cc != null
                        ? (cc.rxFreq < 300_000_000L ? "VHF" : "UHF") : "")
                .put("pendingTone", svc.pendingToneLabel() != null ? svc.pendingToneLabel() : "");
        o.put("mode", modeJson()).put("sat", satJson()).put("sstv", sstvJson());
        o.put("version", "1.0.0-beta.39").put("captions", svc.captionsOn());
        // the language in use, so the client can translate text it builds itself
        o.put("lang", Txt.locale().toLanguageTag());
        o.put("restricted", restrictedJson());
        // the phone's own notifications, for the Notifications tab
        o.put("notices", noticesShown()).put("noticesAccess", noticesShown() && PhoneNotices.accessGranted(svc));
        o.put("second", secondJson());
        return o;
    }

    /** The second radio — its band, channel and activity, or null when it is not up. */
    private Object secondJson() throws Exception {
        Kv4pSecond sec = svc.second();
        DualBand.Unit unit = sec != null && sec.up() ? sec.unit() : null;
        // JSONObject.NULL keeps the "second" key present as JSON null. A plain null would drop the
        // key from the object.
        if (unit == null) return JSONObject.NULL;
        // The channel may be null, and then the frequency and name fall back to 0 and "".
        ChannelStore.Channel c = sec.channel();
        return new JSONObject()
                .put("band", unit.band())
                .put("rxHz", c != null ? c.rxFreq : 0)
                .put("name", c != null ? c.name : "")
                .put("receiving", sec.receiving())
                .put("transmitting", sec.keyed())
                .put("rssi", sec.rssiDbm());
    }

    /** Which data mode owns the radio and what it is doing — the modes' unified live state. */
    private JSONObject modeJson() throws Exception {
        JSONObject o = new JSONObject();
        PacketEngine pe = svc.packet();
        o.put("active", svc.packetActive()).put("since", svc.modeSince());
        if (pe != null) {
            // The APRS, SSTV and KISS flags appear only when a packet engine exists, so a client
            // must treat them as possibly absent.
            o.put("aprs", pe.monitoring()).put("sstv", pe.sstvRx())
                    .put("kiss", pe.kiss().isActive());
        }
        o.put("parrot", svc.parrot().enabled());
        return o;
    }

}
