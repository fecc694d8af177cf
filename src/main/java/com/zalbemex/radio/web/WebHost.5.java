/*
 * Turns radio, coverage, activity, net-directory and form state into the org.json objects and
 * arrays a browser page draws, and checks the few request values that arrive from the page. Most
 * builders are static and take their inputs as parameters, so they read no shared state. Only the
 * FT8 and M17 workspaces read the live service held by the instance. Builders that declare
 * JSONException pass it to their callers, while the meter, tally and legend builders catch it and
 * return an empty object instead. Request handling goes the other way: exportFile and clearOwner
 * check names from the URL or body, and webConv rebuilds a conversation from the page's id.
 */
package com.zalbemex.radio.web;
import com.zalbemex.ChannelStore;
import com.zalbemex.M17Station;
import com.zalbemex.NetWatch;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.RxGroupList;
import com.zalbemex.SignalMeter;
import com.zalbemex.radio.coverage.CoverageMath;
import com.zalbemex.radio.coverage.CoverageStore;
import com.zalbemex.radio.coverage.RangeFit;
import com.zalbemex.radio.dsp.ToneTable;
import com.solravio.ActivityStats;
import com.solravio.FormStore;
import com.solravio.Forms;
import com.solravio.FoxHunt;
import com.solravio.Maidenhead;
import com.solravio.NetFinder;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.pkt.AprsTally;
import com.zalbemex.radio.repeaters.GeoUtil;
import com.zalbemex.radio.ui.LastHeardDialog;
import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebHost {

    /**
     * The live service that the instance builders ask for the current channel, the channel store,
     * the last FT8 channel and the firmware profile; the static builders never touch it.
     */
    private final RadioService svc;

    /** The signal meter readout: dBm, S-units and lit segments out of 24. */
    static JSONObject meterJson(int dBm) {
        // Any JSONException gives an empty object, so callers always get an object back and never
        // have to handle the exception.
        try {
            return new JSONObject().put("dbm", dBm)
                    .put("s", SignalMeter.sUnits(dBm))
                    .put("segs", SignalMeter.segments(dBm))
                    .put("of", 24);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** The packet tally; a missing tally is reported as an empty one. */
    static JSONObject tallyJson(AprsTally tally, long day, int stationsToday) {
        // A null tally is treated as zero packets, zero for you and a last time of 0, so the page
        // still gets every key.
        if (tally == null) tally = AprsTally.of(0, 0, 0L);
        try {
            return new JSONObject().put("since", day).put("packets", tally.packets)
                    .put("forYou", tally.forYou).put("last", tally.last)
                    .put("stations", stationsToday);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * The text an event displays: column 5 when it holds non-empty text, column 3 otherwise.
     */
    static String shownText(Object[] row) {
        // Column 5 is used only when the row has at least six cells and that cell is a non-empty
        // String; a null, empty or non-String cell falls back to column 3.
        return row.length > 5 && row[5] instanceof String && !((String) row[5]).isEmpty()
                ? (String) row[5] : (String) row[3];
    }

    /**
     * The readout cells for the given channel: mode, band, power, frequencies and the
     * mode-specific cells.
     */
    static JSONObject readoutJson(ChannelStore.Channel c, boolean vfo, boolean cc, int talkgroup)
            throws JSONException {
        JSONObject r = new JSONObject();
        // A null channel gives an object with no mode, no cells and no vfo key.
        if (c == null) return r;
        // M17 is tested before digital, so a channel that answers true to both shows as M17. For
        // example, rxFreq 145_500_000 gives VHF and 433_000_000 gives UHF.
        r.put("mode", c.isM17() ? "M17" : c.isDigital() ? "DMR" : "FM")
                // Below 300 MHz counts as VHF, everything else as UHF.
                .put("band", c.rxFreq < 300_000_000 ? "VHF" : "UHF")
                .put("high", c.power == 1);
        JSONArray cells = new JSONArray();
        cells.put(new JSONObject().put("l", "TX").put("v", c.txFreq));
        cells.put(new JSONObject().put("l", "RX").put("v", c.rxFreq));
        if (c.isM17()) {
            // M17 channels show their CAN and destination in place of colour code and contact.
            cells.put(new JSONObject().put("l", "CAN").put("v", String.valueOf(c.can())));
            cells.put(new JSONObject().put("k", "dest").put("v", c.m17Dest()));
        } else if (c.isDigital()) {
            // With the slot shown, the cell holds colour code and timeslot together.
            if (cc)
                cells.put(new JSONObject().put("l", "CC \u00b7 TS")
                        .put("v", c.cc + " \u00b7 " + (c.inSlot + 1)));
            else
                cells.put(new JSONObject().put("l", "CC").put("v", String.valueOf(c.cc)));
            // A picked talkgroup overrides the channel's contact and is shown in amber.
            cells.put(new JSONObject().put("k", talkgroup > 0 ? "callPicked" : "call").put("v",
                    talkgroup > 0 ? "TG " + talkgroup
                    : (c.contactType == 1 ? "TG " : c.contactType == 2 ? "ALL " : "ID ") + c.txContact)
                    .put("amber", talkgroup > 0));
        } else {
            cells.put(new JSONObject().put("l", "SQ").put("v", String.valueOf(c.sq)));
            // The CTCSS lookup runs only for rxType 1. If it yields 0 or less, the later branches
            // see rxType 1, which is neither 2 nor 3, so the cell falls through to "none".
            double ctcssHz = c.rxType == 1 ? ToneTable.ctcssHz(c.rxSubCode) : 0;
            // One cell for the receive tone: a CTCSS frequency, a coded tone label, or none.
            JSONObject cell = new JSONObject().put("k", "tone");
            if (ctcssHz > 0) cell.put("hz", ctcssHz);
            else if (c.rxType == 2 || c.rxType == 3)
                cell.put("v", ToneTable.toneLabel(c.rxType, c.rxSubCode));
            else cell.put("none", true);
            cells.put(cell);
        }
        return r.put("cells", cells).put("vfo", vfo);
    }

    /** The activity statistics as the browser draws them, with up to 25 channels. */
    static JSONObject activityJson(ActivityStats stats, ChannelStore store) throws JSONException {
        JSONArray byHour = new JSONArray();
        // byHour is copied in the order stats holds it, so the browser's index matches the stats
        // array index.
        for (int n : stats.byHour) byHour.put(n);
        JSONArray channels = new JSONArray();
        int shown = 0;
        for (ActivityStats.Channel u : stats.channels) {
            // The counter is bumped before the test, so entries 1 to 25 are written and the 26th
            // stops the loop; with 30 channels the last 5 in iteration order are dropped.
            if (++shown > 25) break;
            // A channel number missing from the store, or a null store, still produces a row with
            // an empty name and stored false.
            ChannelStore.Channel c = store == null ? null : store.byNumber(u.number);
            channels.put(new JSONObject().put("number", u.number)
                    .put("name", c != null ? c.name : "").put("stored", c != null)
                    .put("receptions", u.receptions).put("seconds", u.seconds)
                    .put("lastTs", u.lastTs));
        }
        return new JSONObject()
                .put("receptions", stats.receptions).put("seconds", stats.seconds)
                .put("peakHour", stats.peakHour()).put("byHour", byHour).put("channels", channels);
    }

    /**
     * Split the log into alerts and notices, collapsing adjacent repeats of the same text on the
     * same channel into one entry with a count. Busy, alert and warn events count as alerts.
     */
    static void eventSections(List<Object[]> rows, JSONArray alerts, JSONArray notices)
            throws JSONException {
        // Each section keeps its own last entry and raw text, so a repeat can still collapse into
        // its section's previous entry even when rows of the other section came in between.
        JSONObject lastA = null, lastN = null;
        String lastATxt = null, lastNTxt = null;
        for (Object[] r : rows) {
            // Rows are read as ts in column 0, an Integer channel in column 1, kind in column 2
            // and raw text in column 3.
            String kind = (String) r[2], text = (String) r[3];
            int ch = (Integer) r[1];
            boolean directed = LastHeardDialog.isAlert(text)
                    || "busy".equals(kind) || "alert".equals(kind) || "warn".equals(kind);
            JSONObject last = directed ? lastA : lastN;
            // Repeats are matched on the raw column 3 text and the channel, not on the displayed
            // text. For example, three consecutive busy rows with the same text on channel 4
            // become one alert with count 3.
            if (last != null && text != null && text.equals(directed ? lastATxt : lastNTxt)
                    && last.getInt("channel") == ch) {
                last.put("count", last.getInt("count") + 1);
                continue;
            }
            JSONObject o = new JSONObject()
                    .put("ts", r[0]).put("channel", ch).put("kind", kind)
                    .put("text", shownText(r)).put("count", 1).put("alert", directed);
            if (directed) {
                // Once a section is full (10 alerts, 15 notices), new entries are not listed, but
                // they still become that section's last entry, so their repeats are counted
                // against them rather than against a listed one.
                if (alerts.length() < 10) alerts.put(o);
                lastA = o; lastATxt = text;
            } else {
                if (notices.length() < 15) notices.put(o);
                lastN = o; lastNTxt = text;
            }
        }
    }

    /**
     * Builds the colour scale for the coverage map, with the S-unit readings at both ends so the
     * browser can label it.
     */
    static JSONObject coverageLegend() {
        // Forty colour stops sampled evenly from -125 dBm to -65 dBm.
        try {
            JSONArray stops = new JSONArray();
            int lo = -125, hi = -65;
            for (int i = 0; i < 40; i++) {
                // Integer division spaces the stops across the 60 dB span. i=0 gives -125, i=1
                // gives -125+60/39 = -124, i=20 gives -125+1200/39 = -95, and i=39 gives exactly
                // -65.
                int dbm = lo + i * (hi - lo) / 39;
                // Masking with 0xffffff keeps only the low 24 bits of the colour int, so the
                // string is always # followed by six hex digits, whatever the top byte held.
                stops.put(String.format(Locale.US, "#%06X",
                        CoverageMath.signalColor(dbm) & 0xffffff));
            }
            return new JSONObject().put("low", CoverageMath.sUnits(lo))
                    .put("high", CoverageMath.sUnits(hi)).put("colors", stops);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    static JSONObject exportJson(File reports) throws JSONException {
        JSONArray files = new JSONArray();
        // listFiles returns null when the path is not a readable directory; that case yields an
        // empty file list rather than an error.
        File[] names = reports.listFiles();
        if (names != null) {
            // Sorting the File array orders by path name, so the list comes out in a stable order;
            // directories are skipped by the isFile test below.
            Arrays.sort(names);
            for (File f : names) if (f.isFile()) files.put(f.getName());
        }
        return new JSONObject().put("dir", reports.getName()).put("files", files);
    }

    /** Resolve a directory and file name from the URL to an existing file, or nothing. The name
     *  patterns admit no path separators and no "..". */
    static File exportFile(File reports, String dir, String name) {
        // Both parts must be 1 to 64 letters, digits, underscores or hyphens, and the name must
        // end in .csv, .kml or .gpx; anything else, including null, returns null before the
        // filesystem is touched.
        if (dir == null || name == null || !dir.matches("[A-Za-z0-9_\\-]{1,64}")
                || !name.matches("[A-Za-z0-9_\\-]{1,64}\\.(csv|kml|gpx)")) return null;
        // For example, dir "run_1" and name "track.gpx" resolve to reports/run_1/track.gpx, which
        // is returned only if it exists as a regular file.
        File f = new File(new File(reports, dir), name);
        return f.isFile() ? f : null;
    }

    /** Range points for one direction, plus the per-sector radius fit and the base position. */
    static JSONObject rangeLayerJson(List<CoverageStore.RangePoint> points, boolean reach)
            throws JSONException {
        JSONArray pointJson = new JSONArray();
        JSONObject base = null;
        for (CoverageStore.RangePoint rp : points) {
            // reach selects the upward measurement; otherwise the downward one is plotted.
            int dbm = reach ? rp.upDbm : rp.downDbm;
            JSONObject o = new JSONObject().put("lat", rp.lat).put("lon", rp.lon)
                    .put("outcome", rp.outcome);
            // -999 marks an unmeasured signal level.
            if (rp.outcome == 2 && dbm != -999) {
                o.put("dbm", dbm).put("color", String.format(Locale.US, "#%06X",
                        CoverageMath.signalColor(dbm) & 0xffffff));
            }
            pointJson.put(o);
            // The base position comes from the first point that has one; later bases are ignored.
            if (base == null && rp.hasBase) base = new JSONObject()
                    .put("lat", rp.baseLat).put("lon", rp.baseLon);
        }
        JSONArray sectorJson = new JSONArray();
        // The same reach flag is passed to the fit, so the sectors describe the same direction as
        // the plotted points.
        for (RangeFit.Sector s : RangeFit.fit(points, reach)) {
            // Only sectors with a positive fitted radius are sent.
            if (s != null && s.radiusM > 0) {
                sectorJson.put(new JSONObject().put("index", s.index).put("radiusM", s.radiusM));
            }
        }
        // sectorCount is always 8, so the browser can turn a sector index into an angle even when
        // some sectors were left out.
        JSONObject out = new JSONObject().put("points", pointJson).put("sectors", sectorJson)
                .put("sectorCount", 8);
        if (base != null) out.put("base", base);
        return out;
    }

    /**
     * The FT8 page workspace: the current channel with a warning for receive-only, digital or
     * split-frequency channels, plus the last FT8 channel when it differs from the current one.
     */
    private JSONObject ft8PageJson() throws JSONException {
        ChannelStore.Channel powered = svc.current();
        JSONObject out = new JSONObject();
        if (powered != null) {
            // The warning checks run in order: receive-only wins over digital or M17, which wins
            // over a split between TX and RX; a plain simplex FM channel gets an empty warning.
            out.put("channel", powered.number).put("channelName", powered.name)
                    .put("warn", ChannelStore.receiveOnly(powered) ? "receiveOnly"
                            : powered.isDigital() || powered.isM17() ? "digital"
                            : powered.txFreq != powered.rxFreq ? "offset" : "");
        }
        int lastNumber = svc.ft8LastChannel();
        // A last channel number of 0 or below, or one no longer in the store, adds no "last"
        // entry.
        ChannelStore.Channel last = lastNumber > 0 ? svc.store().byNumber(lastNumber) : null;
        // The last FT8 channel is offered only when it differs from the channel now powered, or
        // when no channel is powered at all.
        if (last != null && (powered == null || powered.number != lastNumber)) {
            out.put("last", new JSONObject().put("number", lastNumber).put("name", last.name));
        }
        return out;
    }

    /**
     * The M17 page workspace: the current channel, the audio state and whether the connected
     * firmware can send.
     */
    private JSONObject m17PageJson(M17Station m17) throws JSONException {
        ChannelStore.Channel snapshot = svc.current();
        JSONObject out = new JSONObject();
        if (snapshot != null) out.put("channel", snapshot.number).put("channelName", snapshot.name);
        // buzz is true when the service cannot hold raw audio.
        return out.put("buzz", !svc.canHoldRawAudio()).put("held", m17.held())
                .put("firmwareCanSend", svc.profile().symbolEngine());
    }

    /** The fox-hunt panel, recomputed whole every time. */
    static JSONObject foxJson(List<FoxHunt.Mark> marks, ChannelStore.Channel target, int dbm,
            int beepHz, boolean foxTx, double[] me) throws JSONException {
        // The live level, beep offset and transmit flag are always present; the channel keys
        // appear only when there is a target.
        JSONObject out = new JSONObject().put("dbm", dbm).put("s", SignalMeter.sUnits(dbm))
                .put("offsetHz", beepHz).put("foxTx", foxTx);
        if (target != null) {
            out.put("channel", target.name).put("rxHz", target.rxFreq)
                    .put("analog", !target.isDigital());
        }
        JSONArray markJson = new JSONArray();
        for (FoxHunt.Mark m : marks) {
            JSONObject o = new JSONObject().put("ts", m.ts).put("lat", m.lat).put("lon", m.lon)
                    .put("dbm", m.dbm);
            // Marks without a bearing simply omit the key, so the browser tells them apart by its
            // absence.
            if (m.hasBearing()) o.put("bearing", m.bearing);
            markJson.put(o);
        }
        out.put("marks", markJson);
        // The estimate is recomputed from every mark on each call, so adding or removing a mark
        // changes it on the next render.
        FoxHunt.Estimate est = FoxHunt.estimate(marks);
        if (est != null) {
            JSONObject e = new JSONObject().put("lat", est.lat).put("lon", est.lon)
                    .put("fromBearings", est.fromBearings).put("used", est.used);
            putDistance(e, me, est.lat, est.lon);
            // me holds latitude at index 0 and longitude at index 1; here is true when the
            // estimate lies less than 10 m away.
            if (me != null) e.put("here",
                    GeoUtil.haversineMeters(me[0], me[1], est.lat, est.lon) < 10);
            out.put("estimate", e);
        }
        if (me != null) out.put("me", new JSONObject().put("lat", me[0]).put("lon", me[1]));
        return out;
    }

    /**
     * Join the non-null parts with the localized separator, skipping the missing ones.
     */
    private static String netsJoin(String... parts) {
        StringBuilder out = new StringBuilder();
        String seam = Txt.s(R.string.intercom_nets_sep);
        for (String part : parts) {
            // Only null parts are skipped; an empty string is still joined, so it adds a separator
            // with nothing after it.
            if (part != null) { if (out.length() > 0) out.append(seam); out.append(part); }
        }
        return out.toString();
    }

    /**
     * One card of the browser's nets sheet: title, line and colour.
     */
    private static JSONObject netCard(String title, String line, String color)
            throws JSONException {
        return new JSONObject().put("title", title).put("sub", line).put("color", color);
    }

    /** The tune action for a place; only a place with a channel has one. */
    private static JSONObject placeAct(NetFinder.Place place) throws JSONException {
        // A null or channel-less place gives null, and putting a null value into an org.json
        // object removes the key, so such cards carry no "tune" entry at all.
        return place == null || place.channel <= 0 ? null
                : new JSONObject().put("channel", place.channel);
    }

    /**
     * The browser's view of a {@link com.zalbemex.NetWatch} snapshot: the sections, each card
     * carrying what a tap acts on.
     */
    private static JSONObject netsJson(NetWatch.Snapshot s, long now, boolean metric)
            throws JSONException {
        JSONArray near = new JSONArray(), coming = new JSONArray();
        JSONArray maybe = new JSONArray(), elsewhere = new JSONArray();
        if (s.heard != null) {
            // The single heard session is shown first, as a green card, and tapping it goes to its
            // channel.
            NetFinder.Session h = s.heard;
            String who = h.name.isEmpty()
                    ? Txt.s(R.string.intercom_nets_heard_unnamed, s.heardLabel)
                    : Txt.s(R.string.intercom_nets_heard_named, h.name, s.heardLabel);
            String heardLine = h.stations > 0
                    ? Txt.p(R.plurals.intercom_nets_heard_sub_stations, h.receptions,
                            h.receptions, h.minutes(), h.stations)
                    : Txt.p(R.plurals.intercom_nets_heard_sub, h.receptions,
                            h.receptions, h.minutes());
            near.put(netCard(who, heardLine, "green").put("channel", h.channel));
        }
        for (NetWatch.Found f : s.yours) {
            NetFinder.Net n = f.net;
            // The distance is added only when it is known and distances are to be shown.
            String where = f.place.km >= 0 && metric
                    ? f.place.label + " \u00b7 " + GeoUtil.dist(f.place.km * 1000)
                    : f.place.label;
            String why = n.netControl.isEmpty() ? null
                    : Txt.s(R.string.intercom_nets_net_control, n.netControl);
            String followers = Txt.s(R.string.intercom_nets_following, n.followers);
            // Minutes since the net opened are clamped at zero, so a start time ahead of now shows
            // as 0. For example, opened 150 000 ms ago gives 2.
            String started = n.opened > 0
                    ? Txt.s(R.string.intercom_nets_started_ago,
                            Math.max(0, (now - n.opened) / 60_000)) : null;
            // A found net whose near value is 0 gets the long "place unknown" note.
            String far = f.near == 0
                    ? Txt.s(R.string.intercom_nets_place_unknown_long) : null;
            near.put(netCard(n.name, netsJoin(NetFinder.where(n), where, why, followers,
                            started, far), "cyan")
                    .put("net", new JSONObject().put("server", n.server).put("name", n.name))
                    .put("tune", placeAct(f.place))
                    .put("askNear", n.name));
        }
        for (NetFinder.Slot slot : s.schedule) {
            // Notes are added after a line break outside the join, so they sit on their own line
            // and add no separator.
            String notes = slot.notes.isEmpty() ? "" : "\n" + slot.notes;
            String stations = slot.stations > 0
                    ? Txt.p(R.plurals.intercom_nets_stations, slot.stations, slot.stations)
                    : null;
            String far = slot.near == 0
                    ? Txt.s(R.string.intercom_nets_place_unknown) : null;
            String line = netsJoin(NetFinder.when(slot), NetWatch.relative(slot, now),
                    slot.place != null ? slot.place.label : null,
                    Txt.s(R.string.intercom_nets_about_min, slot.durationMin),
                    stations, slot.source, far) + notes;
            JSONObject card = netCard(slot.name, line, "amber")
                    .put("tune", placeAct(slot.place))
                    .put("manualId", slot.manualId)
                    // Only entries without a manual id can be asked about by name.
                    .put("askNear", slot.manualId != 0 ? "" : slot.name);
            coming.put(card);
        }
        for (NetFinder.Slot slot : s.unsure) {
            // Unsure slots and maybe-nets share the muted "maybe" section, with the slots listed
            // first.
            String source = netsJoin(NetFinder.when(slot),
                    slot.place != null
                            ? Txt.s(R.string.intercom_nets_same_freq_as, slot.place.label)
                            : null, slot.source);
            maybe.put(netCard(slot.name, source, "muted")
                    .put("tune", placeAct(slot.place)).put("askNear", slot.name));
        }
        for (NetWatch.Found f : s.maybe) {
            NetFinder.Net n = f.net;
            String line = netsJoin(NetFinder.where(n),
                    Txt.s(R.string.intercom_nets_same_freq_as, f.place.label),
                    n.netControl.isEmpty() ? null
                            : Txt.s(R.string.intercom_nets_net_control, n.netControl),
                    Txt.s(R.string.intercom_nets_following, n.followers));
            maybe.put(netCard(n.name, line, "muted")
                    .put("net", new JSONObject().put("server", n.server).put("name", n.name))
                    .put("tune", placeAct(f.place)).put("askNear", n.name));
        }
        // Nets elsewhere get no tune action, only the net reference.
        for (NetFinder.Net n : s.elsewhere) {
            String right = n.mode.isEmpty() ? null : n.mode;
            String who = n.netControl.isEmpty() ? null
                    : Txt.s(R.string.intercom_nets_net_control, n.netControl);
            elsewhere.put(netCard(n.name,
                    netsJoin(NetFinder.where(n), right, who,
                            Txt.s(R.string.intercom_nets_following, n.followers)), "muted")
                    .put("net", new JSONObject().put("server", n.server).put("name", n.name)));
        }
        // An error is reported with or without an older directory; otherwise the total.
        String status = s.error != null
                ? (s.total > 0
                        ? Txt.s(R.string.intercom_nets_status_error_old, s.error)
                        : Txt.s(R.string.intercom_nets_status_error, s.error))
                : Txt.p(R.plurals.intercom_nets_status, s.total, s.total);
        return new JSONObject().put("status", status)
                .put("near", near).put("coming", coming)
                .put("maybe", maybe).put("elsewhere", elsewhere);
    }

    /** A logged contact's distance from here, or empty when either end is unknown. */
    static String logDistance(String theirGrid, double[] here) {
        // An empty or null grid, or a grid that Maidenhead.centre cannot place, gives an empty
        // string rather than a distance.
        double[] there = theirGrid != null && !theirGrid.isEmpty()
                ? Maidenhead.centre(theirGrid) : null;
        return there == null || here == null ? ""
                : GeoUtil.dist(Maidenhead.km(here[0], here[1], there[0], there[1]) * 1000.0);
    }

    /** A stored form's header line: direction, peer, route and time. */
    static String formHead(FormStore.Row f) {
        // A missing or empty peer shows as an em dash; the message is chosen by whether the form
        // was sent or received.
        return Txt.s(f.outgoing ? R.string.modes_forms_view_sent : R.string.modes_forms_view_received,
                f.peer != null && !f.peer.isEmpty() ? f.peer : "\u2014", f.via,
                Txt.dates("EEE d MMM yyyy, HH:mm", "EEEdMMMyyyyHHmm", false).format(new Date(f.ts)));
    }

    /** A form's filled-in answers as label/value pairs, the labels without parentheses. */
    static JSONArray formView(Forms.Form form) throws Exception {
        JSONArray out = new JSONArray();
        String[][] defs = Forms.fields(form.kind);
        for (int i = 0; i < defs.length; i++) {
            // Field definitions give the key in column 0, and the answers are looked up by that
            // key in form.f.
            String v = form.f.get(defs[i][0]);
            // Fields left null or only whitespace are left out, so the view lists only answered
            // fields in definition order.
            if (v == null || v.trim().isEmpty()) continue;
            // The greedy pattern removes everything from the first " (" to the last ")". For
            // example, "Location (grid)" becomes "Location".
            out.put(new JSONArray().put(Forms.label(form.kind, i).replaceAll(" \\(.*\\)", ""))
                    .put(v));
        }
        return out;
    }

    /** The receive list rendered for a page: every entry with its name and kind. */
    static JSONArray rxEntries(List<Integer> ids, RxGroupList.Names names) throws JSONException {
        JSONArray out = new JSONArray();
        for (int id : ids) {
            RxGroupList.Entry e = RxGroupList.describe(id, names);
            out.put(new JSONObject().put("number", id).put("name", e.name)
                    .put("kind", e.kind.name().toLowerCase(Locale.US)));
        }
        return out;
    }

    /** The owner of a clear request for an area, from the matching route: unconditional, by
     *  "action=" value, or by a key present in the body and not false. Null when none matches. */
    static String clearOwner(String area, JSONObject body) {
        // Routes are tried in table order and the first match wins. Each route holds the area at
        // index 0, the owner at index 1 and the condition at index 2.
        for (String[] route : CLEAR_ROUTES) {
            if (!area.equals(route[0])) continue;
            String by = route[2];
            if (by.isEmpty()) return route[1];
            if (by.startsWith("action=")) {
                // "action=" is 7 characters, so substring(7) is the required action. For example,
                // "action=wipe" matches a body whose action is "wipe".
                if (body != null && by.substring(7).equals(body.optString("action", ""))) return route[1];
            } else if (body != null && body.has(by) && !Boolean.FALSE.equals(body.opt(by))) {
                return route[1];
            }
        }
        return null;
    }

    /** The browser's id for a conversation, rebuilt into the Conversation it names. */
    static ChannelStore.Conversation webConv(JSONObject o) {
        ChannelStore.Conversation c = new ChannelStore.Conversation();
        // Missing or unusable keys fall back to dmr, peer 0, type 0 and an empty thread key, so a
        // partial id still yields a Conversation.
        c.transport = o.optString("transport", "dmr");
        c.peer = o.optInt("peer", 0);
        c.type = o.optInt("type", 0);
        c.threadKey = o.optString("threadKey", "");
        return c;
    }

    /** Concatenate two route tables, preserving order. */
    private static String[][] concat(String[][] a, String[][] b) {
        String[][] out = new String[a.length + b.length][];
        // Rows of a come first, then rows of b. Only the row references are copied, so the result
        // shares its inner arrays with both inputs.
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

}
