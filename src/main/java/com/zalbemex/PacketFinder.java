/*
 * Scans a list of radio frequencies for packet stations. start checks that the radio is free, then
 * a background thread tunes the VFO to each frequency in turn for the dwell time. It keeps going
 * until the end time, a stop call or a conflict. Meanwhile the packet decoder hands every frame to
 * onFrame, which classifies it and merges the result into a station map shared under this object's
 * lock and saved to preferences. When the thread ends it removes the tap, restores or releases the
 * VFO and logs the result.
 */
package com.zalbemex;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalbemex.radio.i18n.Msg;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.pkt.Ax25;
import com.zalbemex.radio.pkt.Ax25Session;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sucht Packet-Stationen: hört reihum die eingestellten Frequenzen ab, liest
 * über {@code PacketEngine.setFinderTap} jeden dekodierten Rahmen mit und
 * sammelt die Absender samt ihrer Art.
 */
public final class PacketFinder {

    /**
     * These English strings are what gets stored and compared. kindId maps them to translated
     * resources, and RANK orders them from most to least interesting.
     */
    public static final String GATEWAY = "Winlink gateway", BBS = "BBS", NODE = "Node",
            ID = "Station ID", BEACON = "Beacon", STATION = "Packet station";

    /** Übersetzter Name der Art; gespeichert bleibt der englische. */
    public static String kindName(String kind) {
        // Any string other than the six constants has no resource id and is returned unchanged.
        int r = kindId(kind);
        return r != 0 ? Txt.s(r) : kind;
    }

    /** Art als übersetzbares Argument für Msg.of(). */
    static Object kindArg(String kind) {
        int r = kindId(kind);
        return r != 0 ? Msg.of(r) : kind;
    }

    /** Vorgabe: 144,910–145,090 MHz im 20-kHz-Raster. */
    public static final int[] DEFAULT_KHZ = {144910,144930,144950,144970,144990,145010,145030,145050,145070,145090};
    /**
     * Upper limit for the stations written by save. The map in memory is not trimmed.
     */
    public static final int KEEP = 300;
    private static final String[] RANK = {GATEWAY, BBS, NODE, ID, BEACON, STATION};

    private static int kindId(String kind) {
        return GATEWAY.equals(kind) ? R.string.packet_finder_kind_gateway
                : BBS.equals(kind) ? R.string.packet_finder_kind_bbs
                : NODE.equals(kind) ? R.string.packet_finder_kind_node
                : ID.equals(kind) ? R.string.packet_finder_kind_id
                : BEACON.equals(kind) ? R.string.packet_finder_kind_beacon
                : STATION.equals(kind) ? R.string.packet_finder_kind_station : 0;
    }

    /**
     * One collected station, keyed by call in the map. A bestDbm of -999 means no reading yet, and
     * hz holds the frequency of the strongest reading.
     */
    public static final class Station {
        public String call = "", kind = STATION, note = "";
        public int hz, bestDbm = -999, count;
        public long first, last;

        JSONObject json() throws Exception {
            return new JSONObject().put("call", call).put("kind", kind).put("note", note)
                    .put("hz", hz).put("dbm", bestDbm).put("count", count)
                    .put("first", first).put("last", last);
        }

        /**
         * Missing fields fall back to the same defaults as a new Station, so partial entries still
         * load.
         */
        static Station of(JSONObject o) {
            Station s = new Station();
            s.call = o.optString("call");
            s.kind = o.optString("kind", STATION);
            s.note = o.optString("note");
            s.hz = o.optInt("hz");
            s.bestDbm = o.optInt("dbm", -999);
            s.count = o.optInt("count");
            s.first = o.optLong("first");
            s.last = o.optLong("last");
            return s;
        }
    }

    /** Beobachtung aus einem einzelnen Rahmen. */
    public static final class Hit {
        public final String call, kind, note;
        Hit(String call, String kind, String note) {
            this.call = call;
            this.kind = kind;
            this.note = note;
        }
    }

    /**
     * Returns at most one hit, for the second address field. The list is empty when the frame is
     * too short, fails the address check, has no control byte or is APRS.
     */
    public static List<Hit> classify(byte[] frame) {
        List<Hit> hits = new ArrayList<>();
        if (frame == null || frame.length < 15 || !Ax25.plausibleAddresses(frame)) {
            return hits;
        }
        // The first address, stripped of its SSID, becomes dest below and decides the kind. The
        // hit itself is recorded for the second address.
        String destCall = call(frame, 0);
        String srcCall = call(frame, 7);
        int i = 14;
        // Digipeater-Adressen überspringen, bis das Ende-Bit gesetzt ist
        boolean last = (frame[13] & 1) != 0;
        // Each digipeater entry is 7 bytes. The loop stops at the entry whose low bit is set, or
        // when fewer than 7 bytes remain, leaving i at the control byte.
        while (!last && i + 7 <= frame.length) {
            last = (frame[i + 6] & 1) != 0;
            i += 7;
        }
        // No byte is left for the control field, for example when the frame ends right after the
        // addresses.
        if (i >= frame.length) {
            return hits;
        }
        int control = frame[i] & 0xFF, pid = -1;
        // Masking with 0xEF ignores the poll/final bit, so 0x03 and 0x13 both count as UI; a clear
        // low bit marks an information frame. Only these two get a PID and payload.
        boolean ui = (control & 0xEF) == 0x03, info = (control & 0x01) == 0;
        byte[] payload = new byte[0];
        if ((ui || info) && i + 1 < frame.length) {
            pid = frame[i + 1] & 0xFF;
            payload = Arrays.copyOfRange(frame, i + 2, frame.length);
        }
        String text = printable(payload);
        String dest = destCall.replaceAll("-.*", "");
        if (ui) {
            // NET/ROM-Rundruf: PID 0xCF an NODES meldet einen Knoten.
            if (dest.equals("NODES") && pid == 0xCF && payload.length >= 7
                    && (payload[0] & 0xFF) == 0xFF) {
                // Byte 0 was checked to be 0xFF, and the next six bytes are the alias. Example: a
                // 49-byte payload gives (49 - 7) / 21 = 2 routes.
                String alias = new String(payload, 1, 6, StandardCharsets.US_ASCII).trim();
                int routes = Math.max(0, (payload.length - 7) / 21);   // je Eintrag 21 Bytes
                String note = "NET/ROM node"
                        + (alias.isEmpty() ? "" : " " + alias)
                        + (routes > 0 ? ", " + routes + " route" + (routes == 1 ? "" : "s") : "");
                hits.add(new Hit(srcCall, NODE, note));
                return hits;
            }
            // APRS-Rahmen werden übergangen; sonst entscheidet der Text,
            // ersatzweise das Ziel.
            if (aprs(dest, payload)) {
                return hits;
            }
            // The text wins over the destination, so a frame to ID that mentions BBS is recorded
            // as BBS.
            String kind = kindOf(text);
            if (kind == null) {
                kind = dest.equals("ID") ? ID : dest.equals("MAIL") ? BBS : BEACON;
            }
            // The note names the first address with its SSID, for example "to CQ: text", except
            // for ID and BEACON destinations.
            String prefix = (dest.equals("ID") || dest.equals("BEACON"))
                    ? "" : "to " + destCall + ": ";
            hits.add(new Hit(srcCall, kind, prefix + text));
        } else {
            // Frames without an information field carry no text, so they always count as STATION.
            String kind = info ? kindOf(text) : null;
            if (kind == null) {
                kind = STATION;
            }
            String note = "in a connection with " + destCall + (info && !text.isEmpty()
                    ? ": " + text : "");
            hits.add(new Hit(srcCall, kind, note));
        }
        return hits;
    }

    /**
     * Erkennt APRS am Ziel (AP..., GPS..., WIDE) oder, bei sonstigen Zielen,
     * am Datentypkennzeichen am Anfang der Nutzdaten.
     */
    static boolean aprs(String dest, byte[] payload) {
        // The destination lists are checked before the payload. A frame to CQ or MAIL is therefore
        // never taken for APRS, whatever its first byte. For other destinations an empty payload
        // is not APRS.
        if (dest.startsWith("AP") || dest.equals("GPS") || dest.startsWith("GPS")
                || dest.equals("WIDE")) {
            return true;
        }
        if (dest.equals("ID") || dest.equals("BEACON") || dest.equals("MAIL")
                || dest.equals("CQ") || dest.equals("QST")) {
            return false;
        }
        return payload.length > 0 && "!=/@;)`'_:>T$<{}".indexOf(payload[0] & 0xFF) >= 0;
    }

    /** Art aus dem Text, ohne Rücksicht auf Groß-/Kleinschreibung; null, wenn nichts passt. */
    static String kindOf(String text) {
        // The checks run in rank order, so text naming both Winlink and BBS counts as a gateway.
        // RMS must be a whole word. JNOS counts as a BBS only together with "$]", otherwise as a
        // node.
        String up = text.toUpperCase(Locale.US);
        if (up.contains("WINLINK") || up.contains("[WL2K") || up.matches(".*\\bRMS\\b.*")) {
            return GATEWAY;
        }
        if (up.contains("BBS") || up.contains("[FBB") || up.contains("MAIL FOR")
                || (up.contains("[JNOS") && up.contains("$]"))) {
            return BBS;
        }
        if (up.contains("NODE") || up.contains("BPQ") || up.contains("JNOS")
                || up.contains("NET/ROM") || up.contains("NETROM") || up.contains("XNET")
                || up.contains("TNOS") || up.contains("CONNECT TO")) {
            return NODE;
        }
        return null;
    }

    /**
     * Lower is better. Any kind outside RANK gets 6 and sorts after STATION.
     */
    static int rank(String kind) {
        for (int i = 0; i < RANK.length; i++) {
            if (RANK[i].equals(kind)) {
                return i;
            }
        }
        return RANK.length;
    }

    /**
     * Reads one 7-byte address field: six characters stored shifted left by one bit, with padding
     * spaces dropped, then the SSID in bits 1 to 4 of the seventh byte. Example: a seventh byte of
     * 0x64 gives (0x64 >> 1) & 0x0F = 2 and the suffix -2. An SSID of 0 adds nothing. The caller
     * must supply 7 bytes from offset.
     */
    static String call(byte[] frame, int offset) {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            char ch = (char) ((frame[offset + i] & 0xFF) >> 1);
            if (ch != ' ') {
                q.append(ch);
            }
        }
        int ssid = (frame[offset + 6] >> 1) & 0x0F;
        return ssid > 0 ? q + "-" + ssid : q.toString();
    }

    /**
     * Druckbarer Nutzanteil: CR/LF werden Leerzeichen, andere nicht druckbare
     * Zeichen ein Punkt; Leerraum zusammengefasst, höchstens 100 Zeichen.
     */
    static String printable(byte[] data) {
        StringBuilder j = new StringBuilder();
        for (byte b : data) {
            int ch = b & 0xFF;
            if (ch == '\r' || ch == '\n') {
                j.append(' ');
            } else {
                j.append(ch >= 32 && ch < 127 ? (char) ch : '.');
            }
        }
        // Example: bytes A, B, CR, LF, C become "AB  C" and then "AB C". Anything over 100
        // characters is cut to 97 plus "...", exactly 100.
        String text = j.toString().replaceAll("\\s+", " ").trim();
        return text.length() > 100 ? text.substring(0, 97) + "..." : text;
    }

    /**
     * A new station starts with count 0, so the first hit also passes the updates below and ends
     * with count 1. A hit of lower rank replaces kind and note; one of equal rank replaces only
     * the note, unless that note is empty. Example: a Beacon heard again as BBS becomes BBS. Since
     * bestDbm starts at -999, the first real reading sets it and hz.
     */
    static void merge(java.util.Map<String, Station> target, Hit hit, int hz, int dbm, long now) {
        Station s = target.get(hit.call);
        if (s == null) {
            s = new Station();
            s.call = hit.call;
            s.first = now;
            s.kind = hit.kind;
            s.note = hit.note;
            s.hz = hz;
            target.put(hit.call, s);
        }
        if (rank(hit.kind) < rank(s.kind)) {
            s.kind = hit.kind;
            s.note = hit.note;
        } else if (rank(hit.kind) == rank(s.kind) && !hit.note.isEmpty()) {
            s.note = hit.note;
        }
        if (dbm > s.bestDbm) {
            s.bestDbm = dbm;
            s.hz = hz;
        }
        s.count++;
        s.last = now;
    }

    private final RadioService svc;
    private final SharedPreferences prefs;
    /**
     * All access after construction holds this object's lock: onFrame writes it, while stations,
     * clear and the scan thread read it.
     */
    private final java.util.Map<String, Station> stations = new LinkedHashMap<>();
    /**
     * These are written by start, stop and the scan thread and read by other callers, hence
     * volatile. A currentHz of 0 tells onFrame that no scan is tuned.
     */
    private volatile boolean running;
    private volatile String status;
    private volatile long endsAt;
    private volatile int currentHz;
    private volatile int frames;
    private volatile Thread thread;

    PacketFinder(RadioService svc) {
        this.svc = svc;
        status = Txt.s(R.string.packet_finder_status_idle);
        prefs = svc.getSharedPreferences("finder", Context.MODE_PRIVATE);
        // A malformed saved list stops loading at the first error, keeping the stations read so
        // far. Entries with the same call overwrite each other.
        try {
            JSONArray a = new JSONArray(prefs.getString("stations", "[]"));
            for (int i = 0; i < a.length(); i++) {
                Station s = Station.of(a.getJSONObject(i));
                stations.put(s.call, s);
            }
        } catch (Exception ignored) {
        }
    }

    public boolean running() {
        return running;
    }

    public String status() {
        return status;
    }

    public int currentHz() {
        return currentHz;
    }

    public long endsAt() {
        return endsAt;
    }

    /** Nach Rang geordnet, innerhalb eines Rangs die zuletzt gehörten zuerst. */
    public synchronized List<Station> stations() {
        List<Station> out = new ArrayList<>(stations.values());
        // Example: a Node heard earlier still sorts before a Beacon heard later, and two Nodes are
        // ordered newest first.
        out.sort((a, b) -> rank(a.kind) != rank(b.kind)
                ? rank(a.kind) - rank(b.kind) : Long.compare(b.last, a.last));
        return out;
    }

    public synchronized void clear() {
        stations.clear();
        save();
    }

    public List<Integer> freqs() {
        List<Integer> out = new ArrayList<>();
        for (String part : listItems(prefs.getString("freqs", ""))) {
            try {
                // Stored entries are MHz, rounded to whole Hz. Entries that fail to parse or fall
                // outside the device bands are dropped.
                int hz = (int) Math.round(Txt.parseDecimal(part) * 1_000_000);

                if (ok(hz)) {
                    out.add(hz);
                }
            } catch (NumberFormatException ignored) {
            }
        }

        // The defaults are used only when nothing remains, and they are band-filtered too. The
        // list can therefore still be empty, which start refuses.
        if (out.isEmpty()) {
            for (int khz : DEFAULT_KHZ) {
                int hz = khz * 1000;

                if (ok(hz)) {
                    out.add(hz);
                }
            }
        }

        return out;
    }

    /**
     * Empfangsfrequenzen der eigenen analogen Kanäle, ohne Doppelte,
     * höchstens 20.
     */
    public String myChannelsText() {
        java.util.LinkedHashSet<Integer> freqs = new java.util.LinkedHashSet<>();

        try {
            for (ChannelStore.Channel c : svc.store().all()) {
                // The size check runs before each add, capping the set at 20 distinct frequencies.
                // A failure while reading channels is swallowed, keeping what was collected.
                if (!c.isDigital() && !c.isM17() && ok(c.rxFreq) && freqs.size() < 20) {
                    freqs.add(c.rxFreq);
                }
            }
        } catch (Throwable ignored) {
        }

        boolean comma = decimalComma();
        StringBuilder j = new StringBuilder();

        for (int hz : freqs) {
            // With a decimal comma the items are joined by semicolons, so listItems can tell the
            // separator from the decimal mark.
            j.append(j.length() > 0 ? comma ? "; " : ", " : "").append(Txt.decimalText(storedMhz(hz)));
        }

        return j.toString();
    }

    /** MHz mit Punkt als Dezimalzeichen, durch Komma getrennt. */
    public String freqText() {
        StringBuilder j = new StringBuilder();

        for (int hz : freqs()) {
            // Locale.US keeps the dot in every language: 144910000 Hz gives 144.910.
            j.append(j.length() > 0 ? ", " : "")
                    .append(String.format(Locale.US, "%.3f", hz / 1_000_000.0));
        }

        return j.toString();
    }

    /** In der Schreibweise der Sprache; bei Dezimalkomma durch Semikolon getrennt. */
    public String freqTextShown() {
        if (!decimalComma()) {
            return freqText();
        }

        StringBuilder j = new StringBuilder();

        for (int hz : freqs()) {
            j.append(j.length() > 0 ? "; " : "").append(Txt.freqMhz(hz, 3));
        }

        return j.toString();
    }

    private static boolean decimalComma() {
        // Formats 1.5 in the current language and looks for a comma in the result.
        return Txt.decimal(1.5, 1).indexOf(',') >= 0;
    }

    public int dwellMin() {
        return prefs.getInt("dwell", 3);
    }

    public int hours() {
        return prefs.getInt("hours", 2);
    }

    static boolean ok(int hz) {
        // Nur Frequenzen in den Bändern des Geräts.
        return DeviceProfile.inBands(hz);
    }

    /**
     * Trennt an Semikolon und Leerraum. Enthält ein Teil Kommas und einen
     * Punkt, wird es auch an den Kommas getrennt; sonst bleibt ein Komma als
     * Dezimalzeichen stehen.
     */
    static List<String> listItems(String text) {
        // Example: "144.91,144.93;145,01" splits at the semicolon. The first part has both a comma
        // and a dot, so it gives 144.91 and 144.93. "145,01" has no dot and stays one item.
        // Leading and trailing commas are stripped first, so ",144.91," becomes 144.91.
        List<String> out = new ArrayList<>();

        for (String raw : (text == null ? "" : text).split("[;\\s]+")) {
            String tidy = raw.replaceAll("^,+|,+$", "");

            if (tidy.isEmpty()) {
                continue;
            }

            int commas = tidy.length() - tidy.replace(",", "").length();

            if (commas == 0 || tidy.indexOf('.') < 0) {
                out.add(tidy);
            } else {
                for (String leg : tidy.split(",+")) {
                    if (!leg.isEmpty()) {
                        out.add(leg);
                    }
                }
            }
        }

        return out;
    }

    /** Immer als MHz mit Punkt, ohne Nullen am Ende. */
    static String storedMhz(int hz) {
        // Example: 144910000 gives 144.91 and 145000000 gives 145. toPlainString avoids the
        // exponent form that stripTrailingZeros can produce.
        return new java.math.BigDecimal(hz).movePointLeft(6).stripTrailingZeros().toPlainString();
    }

    /**
     * Returns an error text or null. One unusable item rejects the whole input, and then nothing
     * is stored. Otherwise the frequencies are saved as dotted MHz joined by semicolons, which
     * freqs reads back through listItems. Dwell is clamped to 1 to 30 minutes and hours to 1 to
     * 24.
     */
    public String setSettings(String freqs, int dwell, int hours) {
        List<String> bad = new ArrayList<>();
        StringBuilder good = new StringBuilder();

        for (String part : listItems(freqs)) {
            try {
                int hz = (int) Math.round(Txt.parseDecimal(part) * 1_000_000);
                if (ok(hz)) {
                    good.append(good.length() > 0 ? ";" : "").append(storedMhz(hz));
                } else {
                    bad.add(part);
                }
            } catch (NumberFormatException e) {
                bad.add(part);
            }
        }

        if (!bad.isEmpty()) {
            return Txt.s(R.string.packet_finder_err_bad_freq,
                    com.zalbemex.DeviceProfile.detect().bandsText(),
                    String.join(", ", bad));
        }

        // Leere Liste ist erlaubt: dann gelten die Vorgaben.

        prefs.edit().putString("freqs", good.toString())
                .putInt("dwell", Math.max(1, Math.min(30, dwell)))
                .putInt("hours", Math.max(1, Math.min(24, hours))).apply();
        return null;
    }

    /** Fehlertext oder null. */
    public synchronized String start(int maxMinutes) {
        // The checks run in order, and the first failing one gives the returned text. A scan
        // starts only when the radio is not transmitting, not in a satellite pass, not busy with
        // Winlink, and the packet engine is neither connected nor monitoring.
        if (!svc.modeAllowed("finder")) {
            return Restricted.refused();
        }
        if (running || (thread != null && thread.isAlive())) {
            return Txt.s(R.string.packet_finder_err_running);
        }
        if (!svc.isReady()) {
            return Txt.s(R.string.packet_finder_err_take_over);
        }
        if (freqs().isEmpty()) {
            return Txt.s(R.string.packet_finder_err_no_freqs, svc.profile().bandsText());
        }
        if (svc.isTransmitting()) {
            return Txt.s(R.string.packet_finder_err_tx);
        }

        RadioService.SatState sat = svc.satState();

        if (sat != null && !sat.waiting) {
            return Txt.s(R.string.packet_finder_err_sat);
        }

        if (svc.winlink().busy()) {
            return Txt.s(R.string.packet_finder_err_winlink);
        }

        PacketEngine pk = svc.packet();

        if (pk == null) {
            return Txt.s(R.string.packet_finder_err_no_engine);
        }

        if (pk.terminal() != null && pk.terminal().state() != Ax25Session.State.DISCONNECTED) {
            return Txt.s(R.string.packet_finder_err_terminal);
        }

        if (pk.monitoring()) {
            return Txt.s(R.string.packet_finder_err_monitoring);
        }

        List<Integer> list = freqs();
        long stepMs = dwellMin() * 60_000L;
        // The duration is maxMinutes when positive, otherwise the hours setting. Example: hours 2
        // gives 120 minutes, ending 7,200,000 ms after now.
        long end = System.currentTimeMillis() + (maxMinutes > 0 ? maxMinutes : hours() * 60) * 60_000L;
        ChannelStore.Channel back = null;
        boolean vfo = svc.vfoActive();

        // Only an active VFO is copied for restoring afterwards. Without one, the VFO mode is
        // simply left at the end.
        if (vfo) {
            back = svc.vfoCopy(svc.vfoChannel());
        }

        // The flag is set and the tap installed while the lock is held, so a second start is
        // refused. Frames arriving before the thread first tunes are ignored, since currentHz is
        // still 0.
        running = true;
        endsAt = end;
        frames = 0;
        pk.setFinderTap(this::onFrame);
        svc.history("pkt", Msg.of(R.string.packet_finder_event_started,
                list.size(), dwellMin(),
                new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(end))));

        ChannelStore.Channel saved = back;
        // Cycles through the list repeatedly until the end time, a stop or a conflict. ended holds
        // the reason reported afterwards and is preset to finished.
        thread = new Thread(() -> {
            Msg ended = Msg.of(R.string.packet_finder_why_finished);

            try {
                scan:
                while (running && System.currentTimeMillis() < end) {
                    for (int hz : list) {
                        if (!running || System.currentTimeMillis() >= end) {
                            break scan;
                        }

                        // Each step tunes a fresh channel with power 0 and hz for both receive and
                        // transmit.
                        ChannelStore.Channel step = new ChannelStore.Channel();
                        step.type = 1;
                        step.txFreq = hz;
                        step.rxFreq = hz;
                        step.band = 1;
                        step.power = 0;
                        step.sq = 0;                        // Squelch offen
                        step.softSq = false;
                        step.name = Txt.s(R.string.packet_pkt_finder);
                        currentHz = hz;
                        svc.applyVfo(step, false);
                        status = Txt.s(R.string.packet_finder_status_listening,
                                Txt.freqMhz(hz, 3));
                        // stopAt is taken before the 4-second pause, so the pause counts toward
                        // the dwell. With dwell 3 the step ends 180,000 ms after tuning, or
                        // earlier at end.
                        long stopAt = Math.min(end, System.currentTimeMillis() + stepMs);
                        Thread.sleep(4_000);

                        // Checked once a second: transmitting, an active satellite pass, or a VFO
                        // no longer on hz ends the whole scan with that reason.
                        while (running && System.currentTimeMillis() < stopAt) {
                            Thread.sleep(1_000);

                            if (svc.isTransmitting()) {
                                ended = Msg.of(R.string.packet_finder_why_tx);
                                break scan;
                            }

                            RadioService.SatState s = svc.satState();

                            if (s != null && !s.waiting) {
                                ended = Msg.of(R.string.packet_finder_why_satellite);
                                break scan;
                            }

                            ChannelStore.Channel v = svc.vfoChannel();

                            if (!svc.vfoActive() || v == null || v.rxFreq != hz) {
                                ended = Msg.of(R.string.packet_finder_why_channel);
                                break scan;
                            }
                        }
                    }
                }

                // When stop clears running between sleeps, the loops exit normally; this reports
                // that as stopped rather than finished.
                if (!running) {
                    ended = Msg.of(R.string.packet_finder_why_stopped);
                }
            } catch (InterruptedException e) {
                ended = Msg.of(R.string.packet_finder_why_stopped);
            } catch (Throwable e) {
                // Any other failure is reported with its text, and the cleanup below still runs.
                ended = Msg.of(R.string.packet_finder_why_error, String.valueOf(e));
            }

            // The engine is fetched again rather than reusing pk, and a null engine is skipped.
            PacketEngine done = svc.packet();

            if (done != null) {
                done.setFinderTap(null);
            }

            // Hat jemand anderes den VFO übernommen, bleibt er, wie er ist.
            boolean slotTaken = ended.key().equals("packet_finder_why_channel")
                    || ended.key().equals("packet_finder_why_satellite");

            if (!slotTaken) {
                // Otherwise the saved VFO is reapplied, or, without one, the VFO mode is left.
                if (vfo && saved != null) {
                    svc.applyVfo(saved, false);
                } else {
                    svc.exitVfo();
                }
            }

            // Cleared only after the VFO is handled. currentHz 0 makes onFrame ignore late frames.
            running = false;
            currentHz = 0;
            endsAt = 0;
            int found;

            synchronized (this) {
                found = stations.size();
            }

            // frames counts only frames that produced a hit, not every decoded frame.
            status = Txt.s(R.string.packet_finder_status_last, ended.text(), frames);
            svc.history("pkt", Msg.of(R.string.packet_finder_event_ended, ended,
                    Msg.plural(R.plurals.packet_finder_stations, found, found)));
        }, "packet-finder");
        thread.start();
        return null;
    }

    /**
     * Returns without waiting. The thread sees the interrupt or the cleared flag and does its own
     * cleanup and logging.
     */
    public void stop() {
        running = false;
        Thread t = thread;

        if (t != null) {
            t.interrupt();
        }
    }

    /** Mitgehörter Rahmen vom Dekoder. */
    void onFrame(byte[] frame) {
        // Read once, so the whole frame is credited to the same frequency even if the scan moves
        // on meanwhile.
        int hz = currentHz;

        if (hz == 0) {
            return;
        }

        List<Hit> hits = classify(frame);

        if (hits.isEmpty()) {
            return;
        }

        // The RSSI is read now, after decoding, and is credited to every hit of this frame.
        frames++;
        int dbm = svc.rssiNow();
        boolean fresh = false;

        synchronized (this) {
            for (Hit h : hits) {
                // fresh is decided before merge adds the station.
                if (!stations.containsKey(h.call)) {
                    fresh = true;
                }

                merge(stations, h, hz, dbm, System.currentTimeMillis());
            }

            // Saves after every counted frame, inside the lock, because save reads the map.
            save();
        }

        // If any hit is new, all hits of the frame are logged; classify yields at most one.
        if (fresh) {
            for (Hit h : hits) {
                svc.history("pkt", Msg.of(R.string.packet_finder_event_found,
                        h.call, kindArg(h.kind),
                        String.format(Locale.US, "%.3f", hz / 1_000_000.0)));
            }
        }
    }

    /** Speichert höchstens {@link #KEEP} der zuletzt gehörten Stationen. */
    private void save() {
        // Must run with the lock held. Only the 300 most recently heard stations are written,
        // while the map keeps all, so the rest are gone after the next load. Errors are ignored.
        try {
            JSONArray a = new JSONArray();

            for (Station s : newest(stations.values(), KEEP)) {
                a.put(s.json());
            }

            prefs.edit().putString("stations", a.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    static List<Station> newest(java.util.Collection<Station> all, int max) {
        // Sorts a copy newest first, then copies the sublist so the result does not keep the
        // larger list alive.
        List<Station> out = new ArrayList<>(all);
        out.sort((a, b) -> Long.compare(b.last, a.last));

        return out.size() > max ? new ArrayList<>(out.subList(0, max)) : out;
    }

    public JSONObject json() throws Exception {
        // Stations come in the order of stations(). The other fields are single volatile reads or
        // preferences reads, taken without the lock.
        JSONArray a = new JSONArray();

        for (Station s : stations()) {
            a.put(s.json());
        }

        return new JSONObject()
                .put("running", running)
                .put("status", status)
                .put("currentHz", currentHz)
                .put("endsAt", endsAt)
                .put("freqs", freqText())
                .put("dwell", dwellMin())
                .put("hours", hours())
                .put("stations", a);
    }
}
