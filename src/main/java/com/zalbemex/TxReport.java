/*
 * Builds and carries the record of a transmit test session. plan() lays out the ordered steps, and
 * the session code fills each Step with Keys holding timing, module statuses, temperatures and log
 * lines. The verdict methods turn a step's keys and the operator's answers into pass, fail,
 * skipped, recorded or not run. toJson and fromJson write and read the report file, keeping absent
 * values absent across the round trip, and summaryText renders the same state as indented text
 * built from keyFinding per key. redact scrubs identifying strings, gate decides in a fixed order
 * whether transmitting may start, and the helpers format times, parse typed Hz values and hash
 * recordings.
 */
package com.zalbemex;

import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The transmit test session's report: the step plan, one record per key
 *  (status sequence, both temperatures, the log lines of that key), the
 *  verdicts, the tx-report.json round trip, a plain-text summary, redaction
 *  and the gate that decides whether transmitting is allowed at all. */
public final class TxReport {

    // ---- the report file ----

    public static final String FILE = "tx-report.json";
    /**
     * fromJson rejects any file whose schema number differs from this, so changing it makes
     * earlier report files unreadable.
     */
    public static final int SCHEMA = 1;
    /**
     * toJson and fromJson spell this value out as a literal rather than using the constant; all
     * three must stay identical or a freshly written report fails to load.
     */
    public static final String TYPE = "signaldeck-tx-report";

    /**
     * Verdict strings are stored in Step.result and written verbatim; summaryText upper-cases them
     * only for display.
     */
    public static final String PASS = "pass";
    public static final String FAIL = "fail";
    /**
     * Default result of every new Step, and what the verdict methods return when there is no key
     * to judge.
     */
    public static final String NOT_RUN = "not run";
    /**
     * Returned when the evidence neither proves nor disproves the step, for example when the
     * operator gave no yes or no answer.
     */
    public static final String RECORDED = "recorded";
    /** The tester released the held key before the limit: neither passed
     *  nor failed. */
    public static final String SKIPPED = "skipped";

    /** The operator confirms these before the first key. */
    public static final String[] SAFETY = {
            "I hold a licence for this frequency, or it is a licence-free service this radio may use",
            "Into a dummy load, or at low power on a quiet simplex frequency I am allowed to use",
            "Keys stay short (10 s or less); only the limit check holds one key longer (the session's own 28 s limit)",
            "I stay with the phone for the whole session and stop if anything looks wrong",
            "I watch the heat and stop if the phone gets hot",
    };

    // ---- state ----

    public String created;
    /**
     * Null while the session is running; toJson writes it as JSON null and summaryText prints "not
     * finished".
     */
    public String finished;
    public String module = "";
    /**
     * Free text; the empty default keeps summaryText from printing an equipment or receiving-radio
     * line.
     */
    public String equipment = "";
    public String receiver = "";
    /** The installed build's identity. */
    public BuildIdentity.Info build = new BuildIdentity.Info();
    /**
     * Final, so fromJson copies the loaded phone object into it name by name instead of replacing
     * it.
     */
    public final JSONObject phone = new JSONObject();
    public String safetyUtc;                     // null = not confirmed
    /**
     * The safety statements the operator confirmed; only their count appears in the text summary.
     */
    public final List<String> safety = new ArrayList<>();
    /** Recordings the report links, with name, URL, bytes and SHA-256
     *  (null when no hash is known). */
    public final List<Recording> recordings = new ArrayList<>();
    /**
     * Order matters: summaryText and toJson emit steps in list order, and step(id) returns the
     * first match.
     */
    public final List<Step> steps = new ArrayList<>();

    public static final class Recording {
        public String name;
        public String url;
        public String sha256;   // lowercase hex
        /**
         * -1 means the size is unknown; summaryText then omits the byte count, and fromJson uses
         * -1 when the field is missing.
         */
        public long bytes = -1;
    }

    public static final class Step {
        public String id;
        public String title;
        public String result = NOT_RUN;          // one of the verdict constants
        public String auto = "";                 // measured result, human text
        public String heard;                     // user-entered
        public String callerId;                  // the caller ID the receiving radio showed
        public String notes = "";                // free text
        /**
         * Null until measured; written as JSON null, and summaryText shows the offset with an
         * explicit sign, e.g. +1205 Hz.
         */
        public Double offsetHz;
        public Double deviationHz;
        /**
         * Every key-down made for this step, in the order they happened; the verdict methods judge
         * these.
         */
        public final List<Key> keys = new ArrayList<>();
        public Step(String id, String title) { this.id = id; this.title = title; }
    }

    public static final class Status {
        /**
         * Milliseconds on the same time base as Key.sendStopMs, which is how stopAtUnkey matches a
         * status to the stop time.
         */
        public long tMs;
        public int code;
        /**
         * Compared as exact text in stopAtUnkey, so the name given to a stop stamped at the unkey
         * must not change.
         */
        public String name;
    }

    /** One key-down: the channel, the timing, the module's status sequence
     *  and both temperatures. */
    public static final class Key {
        public String startUtc;
        /**
         * plannedMs is the intended length; durationMs is how long the press actually lasted, and
         * it is what endedCleanly and the watchdog window use.
         */
        public long plannedMs;
        public long durationMs;
        /** Who ended the key, e.g. tester, app or watchdog. */
        public String releasedBy = "app";
        public String refused;        // why the key was refused; null = not refused
        public String pttPath;
        public Channel channel;
        /** -1 while the module reported no SEND_START / SEND_STOP. */
        public long sendStartMs = -1;
        public long sendStopMs = -1;
        public final List<Status> statuses = new ArrayList<>();
        /**
         * Temperatures in °C, exported under batteryC and processorC; null when not read, and
         * printed as ? by temps.
         */
        public Double batteryBefore;
        public Double batteryAfter;
        public Double processorBefore;
        public Double processorAfter;
        /** The log lines of this key-down; shown only when the key did not
         *  end cleanly. */
        public final List<String> log = new ArrayList<>();

        /**
         * A refused key never counts as keyed even if a SEND_START was stamped; without SEND_START
         * the module gave no proof of keying.
         */
        public boolean keyed() { return refused == null && sendStartMs >= 0; }

        /** The module's SEND_STOP came no earlier than 50 ms before the end
         *  of the press. */
        public boolean endedCleanly() {
            // Worked example: a 2000 ms press passes with SEND_STOP at 1950 ms or later and fails
            // at 1940 ms; a stop after the press end also passes.
            return keyed() && sendStopMs >= 0 && sendStopMs >= durationMs - 50;
        }
    }

    public static final class Channel {
        /**
         * Frequencies are whole Hz held in an int, so summaryText divides by 1e6 to print MHz with
         * five decimals.
         */
        public int number;
        public String name;
        public String mode;
        public int rxHz;
        public int txHz;
        public String power;
        public String bandwidth;
        /** DMR only: color code, time slot, talkgroup. */
        public int colorCode;
        /**
         * Left at 0 unless set, and fromJson also reads a missing value as 0.
         */
        public int slot;
        public int talkgroup;
        /** Where the TX frequency is known from; "intercom" by default. */
        public String source = "intercom";
    }

    // ---- per-step findings ----

    public static List<Step> plan(boolean dmr) { return plan(dmr, false); }

    /** The step plan; the DMR text step needs both [dmr] and [text]. */
    public static List<Step> plan(boolean dmr, boolean text) {
        // Steps are added in the order the session runs them, which is also the order the report
        // lists them.
        List<Step> steps = new ArrayList<>();
        steps.add(new Step("fm", "FM voice key (5 s)"));
        steps.add(new Step("release", "Release check (three 2 s keys)"));
        steps.add(new Step("watchdog", "Transmit limit check (one held key, the session's 28 s limit)"));
        steps.add(new Step("measure", "Frequency and deviation"));
        // Without DMR the text flag is ignored, so plan(false, true) yields the same five steps as
        // plan(false); with both flags set there are seven.
        if (dmr) {
            steps.add(new Step("dmr", "DMR group call (5 s)"));
            if (text) steps.add(new Step("text", "DMR text (one short message)"));
        }
        steps.add(new Step("heat", "Heat (five 3 s keys)"));
        return steps;
    }

    public Step step(String id) {
        // Linear scan; returns null for an unknown id, so callers must check before using the
        // step.
        for (Step s : steps) if (s.id.equals(id)) return s;
        return null;
    }

    /** Log lines whose first 12 characters sort at or after [since],
     *  without cmd=0x32 frames, at most the newest [max], redacted. */
    static List<String> logSince(List<String> lines, String since, int max) {
        List<String> picked = new ArrayList<>();
        // The 12-character prefix is compared as a string, so this works as a time cut-off only
        // when lines start with a fixed-width timestamp in the same format as since; shorter lines
        // are dropped.
        for (String line : lines) {
            if (line.length() >= 12 && line.substring(0, 12).compareTo(since) >= 0 && !line.contains("cmd=0x32")) {
                picked.add(line);
            }
        }
        // Keeps the tail: with five matches and max 3, only the last three survive.
        if (picked.size() > max) {
            picked = new ArrayList<>(picked.subList(picked.size() - max, picked.size()));
        }
        List<String> out = new ArrayList<>();
        // Returning early skips the redaction call when nothing matched.
        if (picked.isEmpty()) return out;
        // The lines go through DeviceReport.redactAppLog as one string, and its result is split
        // back on newlines with blank lines dropped, so the output count can differ from picked.
        for (String line : DeviceReport.redactAppLog(picked).split("\n")) {
            if (!line.isEmpty()) out.add(line);
        }
        return out;
    }

    /** Every key of the release check must have ended cleanly. */
    public static String releaseVerdict(List<Key> keys) {
        // No keys means the check never ran, not that it passed.
        if (keys.isEmpty()) return NOT_RUN;
        for (Key k : keys)
            if (!k.endedCleanly()) return FAIL;
        return PASS;
    }

    /** A key released by the watchdog passes when it lasted 27 to 30 s and
     *  the module reported SEND_STOP. */
    public static String watchdogVerdict(Key k) {
        // A refused or never-started hold has nothing to judge.
        if (k == null || !k.keyed()) return NOT_RUN;
        if ("watchdog".equals(k.releasedBy)) {
            // Inclusive window around the 28 s limit: 28,400 ms with a SEND_STOP passes; 26,900 ms
            // or 30,100 ms fails, and so does an in-window key whose sendStopMs is still -1.
            boolean inWindow = k.durationMs >= 27_000 && k.durationMs <= 30_000;
            return (inWindow && k.sendStopMs >= 0) ? PASS : FAIL;
        }
        // The tester ending the hold skips the step; any other release fails.
        return "tester".equals(k.releasedBy) ? SKIPPED : FAIL;
    }

    /** Status 0x09 or the operator saying "no" fails; 0x08 plus "yes"
     *  passes; anything else is recorded. */
    public static String textVerdict(int statusCode, String heard) {
        // A 0x09 status fails even when the operator answered yes.
        if (statusCode == 0x09 || "no".equals(heard)) return FAIL;
        if (statusCode == 0x08 && "yes".equals(heard)) return PASS;
        // For example 0x08 with no answer yet, or any other code together with yes.
        return RECORDED;
    }

    /** A key whose end the module did not prove fails whatever the
     *  operator heard; a refused key fails too. */
    public static String heardVerdict(Key k, String heard) {
        // Separates a refusal, which fails, from a key that is missing or never saw SEND_START,
        // which counts as not run.
        if (k == null || !k.keyed())
            return k == null || k.refused == null ? NOT_RUN : FAIL;
        // Checked before the answer, so a yes cannot pass a key whose stop was not proven in time.
        if (!k.endedCleanly()) return FAIL;
        if ("yes".equals(heard)) return PASS;
        if ("no".equals(heard)) return FAIL;
        return RECORDED;
    }

    /** A finding in one line — no inference dressed up as fact. */
    public static String keyFinding(Key k) {
        // Cases are checked from the earliest failure on: refused, then no SEND_START, then no
        // SEND_STOP.
        if (k.refused != null) return "not keyed: " + k.refused;
        if (k.sendStartMs < 0) return "keyed, but the module never reported SEND_START";
        // Locale.US keeps the decimal point a dot whatever the phone's language; 28400 ms prints
        // as 28.4 s.
        String out = String.format(Locale.US, "keyed %.1f s (SEND_START at %d ms), released by %s",
                k.durationMs / 1000.0, k.sendStartMs, k.releasedBy);
        if (k.sendStopMs < 0) return out + ", no SEND_STOP seen";
        // A stop stamped at the unkey is not the module's own SEND_STOP.
        boolean synthesized = stopAtUnkey(k);
        // Either way the stop time is printed, but the wording says whether the module itself
        // reported it.
        return out + (synthesized
                ? String.format(Locale.US, ", ended at the unkey at %d ms (the module reports no SEND_STOP)", k.sendStopMs)
                : String.format(Locale.US, ", SEND_STOP at %d ms", k.sendStopMs));
    }

    /** True when the status 0x04 at the stop time is the one stamped at
     *  the unkey rather than reported by the module. */
    static boolean stopAtUnkey(Key k) {
        // Only the first 0x04 status stamped at sendStopMs is examined, and its name alone decides
        // the answer.
        for (Status s : k.statuses)
            if (s.code == 0x04 && s.tMs == k.sendStopMs)
                return "SEND_STOP (at the unkey; the module reports none)".equals(s.name);
        // No 0x04 status at the stop time means the stop was treated as reported by the module.
        return false;
    }

    // ---- export ----

    // json.org: put(name, null) removes the name, so absent values are
    // written as JSONObject.NULL.
    private static Object num(Double v) { return v == null || v.isNaN() ? JSONObject.NULL : v; }

    /**
     * Returns null for a missing key, a JSON null or a null parent, so the Double fields
     * round-trip; a non-numeric value comes back as NaN from optDouble.
     */
    private static Double d(JSONObject o, String k) {
        return o == null || !o.has(k) || o.isNull(k) ? null : o.optDouble(k);
    }

    /**
     * Like d, but keeps null distinct from the empty string that optString alone would return.
     */
    private static String str(JSONObject o, String k) {
        return o == null || !o.has(k) || o.isNull(k) ? null : o.optString(k);
    }

    /**
     * Most nullable fields go through JSONObject.NULL or num so the name stays in the file; either
     * way fromJson's str and d read absence back as null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject root = new JSONObject()
                .put("schema", SCHEMA)
                .put("type", "signaldeck-tx-report")
                .put("created", created)
                .put("finished", finished == null ? JSONObject.NULL : finished)
                .put("build", build.toJson())
                .put("phone", phone)
                .put("module", module)
                .put("safety", new JSONObject()
                        .put("confirmedUtc", safetyUtc == null ? JSONObject.NULL : safetyUtc)
                        .put("items", new JSONArray(safety)))
                .put("equipment", equipment)
                .put("receiver", receiver);

        // Recordings are written before steps; fromJson looks names up, so their order in the file
        // has no meaning.
        JSONArray rec = new JSONArray();
        for (Recording r : recordings)
            rec.put(new JSONObject()
                    .put("name", r.name == null ? JSONObject.NULL : r.name)
                    .put("url", r.url == null ? JSONObject.NULL : r.url)
                    .put("sha256", r.sha256 == null ? JSONObject.NULL : r.sha256)
                    .put("bytes", r.bytes));
        root.put("recordings", rec);

        JSONArray stepsArr = new JSONArray();
        for (Step s : steps) {
            // The operator's inputs sit under tester and the measured values under measured,
            // matching the names fromJson reads.
            JSONObject so = new JSONObject()
                    .put("id", s.id)
                    .put("title", s.title)
                    .put("result", s.result)
                    .put("auto", s.auto)
                    .put("tester", new JSONObject()
                            .put("heard", s.heard == null ? JSONObject.NULL : s.heard)
                            .put("callerId", s.callerId == null ? JSONObject.NULL : s.callerId)
                            .put("notes", s.notes))
                    .put("measured", new JSONObject()
                            .put("offsetHz", num(s.offsetHz))
                            .put("deviationHz", num(s.deviationHz)));
            JSONArray keys = new JSONArray();
            for (Key k : s.keys) {
                // sendStartMs and sendStopMs are written as -1 when not reported, matching the Key
                // default and fromJson's fallback.
                JSONObject ko = new JSONObject()
                        .put("startUtc", k.startUtc)
                        .put("plannedMs", k.plannedMs)
                        .put("durationMs", k.durationMs)
                        .put("releasedBy", k.releasedBy)
                        .put("refused", k.refused == null ? JSONObject.NULL : k.refused)
                        .put("pttPath", k.pttPath)
                        // -1 = not reported by the module (see Key).
                        .put("sendStartMs", k.sendStartMs)
                        .put("sendStopMs", k.sendStopMs);
                // A key without a channel simply has no channel object, and fromJson then leaves
                // Key.channel null.
                if (k.channel != null) {
                    Channel c = k.channel;
                    // Channel.source is written as frequencySource, and fromJson reads that name
                    // back into source.
                    ko.put("channel", new JSONObject()
                            .put("number", c.number)
                            .put("name", c.name)
                            .put("mode", c.mode)
                            .put("rxHz", c.rxHz)
                            .put("txHz", c.txHz)
                            .put("power", c.power)
                            .put("bandwidth", c.bandwidth)
                            .put("colorCode", c.colorCode)
                            .put("slot", c.slot)
                            .put("talkgroup", c.talkgroup)
                            .put("frequencySource", c.source));
                }
                JSONArray statuses = new JSONArray();
                for (Status st : k.statuses)
                    statuses.put(new JSONObject()
                            .put("tMs", st.tMs)
                            .put("code", st.code)
                            .put("name", st.name));
                ko.put("statuses", statuses);
                // Temperatures go through num so a missing or NaN reading becomes JSON null
                // instead of a JSON error.
                ko.put("batteryC", new JSONObject()
                        .put("before", num(k.batteryBefore)).put("after", num(k.batteryAfter)));
                ko.put("processorC", new JSONObject()
                        .put("before", num(k.processorBefore)).put("after", num(k.processorAfter)));
                // Log lines are stored for every key, though summaryText prints them only for keys
                // that did not end cleanly.
                JSONArray log = new JSONArray();
                for (String line : k.log) log.put(line);
                ko.put("log", log);
                keys.put(ko);
            }
            so.put("keys", keys);
            stepsArr.put(so);
        }
        root.put("steps", stepsArr);
        return root;
    }

    public static TxReport fromJson(JSONObject root) throws JSONException {
        // Both the schema number and the type string must match; optInt gives 0 for a missing
        // schema, which also fails.
        if (root.optInt("schema") != SCHEMA
                || !"signaldeck-tx-report".equals(root.optString("type")))
            throw new JSONException("not a signaldeck-tx-report v1");
        TxReport r = new TxReport();
        // Fields read with str become null when absent; module, equipment and receiver use
        // optString and become empty instead.
        r.created = str(root, "created");
        r.finished = str(root, "finished");
        r.module = root.optString("module");
        r.equipment = root.optString("equipment");
        r.receiver = root.optString("receiver");
        // optJSONObject gives null when build is absent, so BuildIdentity.Info.fromJson receives
        // null in that case.
        r.build = BuildIdentity.Info.fromJson(root.optJSONObject("build"));
        JSONObject phone = root.optJSONObject("phone");
        if (phone != null) {
            // Copied name by name because phone is final and cannot be reassigned.
            Iterator<String> it = phone.keys();
            while (it.hasNext()) { String k = it.next(); r.phone.put(k, phone.get(k)); }
        }
        JSONObject safety = root.optJSONObject("safety");
        if (safety != null) {
            r.safetyUtc = str(safety, "confirmedUtc");
            JSONArray items = safety.optJSONArray("items");
            if (items != null)
                for (int i = 0; i < items.length(); i++) r.safety.add(items.optString(i));
        }
        JSONArray rec = root.optJSONArray("recordings");
        if (rec != null)
            for (int i = 0; i < rec.length(); i++) {
                // getJSONObject throws if an entry is not an object, so one malformed recording
                // aborts the whole load.
                JSONObject o = rec.getJSONObject(i);
                Recording rr = new Recording();
                rr.name = str(o, "name");
                rr.url = str(o, "url");
                rr.sha256 = str(o, "sha256");
                // A missing size falls back to -1, the same unknown marker Recording uses.
                rr.bytes = o.optLong("bytes", -1);
                r.recordings.add(rr);
            }
        JSONArray stepsArr = root.optJSONArray("steps");
        if (stepsArr != null)
            for (int i = 0; i < stepsArr.length(); i++) {
                JSONObject so = stepsArr.getJSONObject(i);
                // optString turns a missing id into the empty string, which step(id) then matches
                // only when asked for an empty id.
                Step s = new Step(so.optString("id"), so.optString("title"));
                // A missing result reads as not run rather than as empty.
                s.result = so.optString("result", NOT_RUN);
                s.auto = so.optString("auto");
                JSONObject tester = so.optJSONObject("tester");
                s.heard = str(tester, "heard");
                s.callerId = str(tester, "callerId");
                // Notes stay non-null, empty if absent, so summaryText can call isEmpty on them.
                s.notes = tester == null ? "" : tester.optString("notes");
                JSONObject measured = so.optJSONObject("measured");
                s.offsetHz = d(measured, "offsetHz");
                s.deviationHz = d(measured, "deviationHz");
                JSONArray keys = so.optJSONArray("keys");
                if (keys != null)
                    for (int k = 0; k < keys.length(); k++) {
                        JSONObject ko = keys.getJSONObject(k);
                        Key key = new Key();
                        key.startUtc = str(ko, "startUtc");
                        key.plannedMs = ko.optLong("plannedMs");
                        key.durationMs = ko.optLong("durationMs");
                        // A missing releasedBy becomes the empty string, not the "app" default,
                        // and watchdogVerdict then treats the key as released by neither watchdog
                        // nor tester.
                        key.releasedBy = ko.optString("releasedBy");
                        key.refused = str(ko, "refused");
                        key.pttPath = str(ko, "pttPath");
                        // The -1 fallback keeps a missing stamp meaning not reported, so keyed()
                        // and endedCleanly() stay false for it.
                        key.sendStartMs = ko.optLong("sendStartMs", -1);
                        key.sendStopMs = ko.optLong("sendStopMs", -1);
                        JSONObject ch = ko.optJSONObject("channel");
                        if (ch != null) {
                            Channel c = new Channel();
                            c.number = ch.optInt("number");
                            c.name = str(ch, "name");
                            c.mode = str(ch, "mode");
                            c.rxHz = ch.optInt("rxHz");
                            c.txHz = ch.optInt("txHz");
                            c.power = str(ch, "power");
                            c.bandwidth = str(ch, "bandwidth");
                            c.colorCode = ch.optInt("colorCode");
                            c.slot = ch.optInt("slot");
                            c.talkgroup = ch.optInt("talkgroup");
                            // Defaults to intercom, like a new Channel, when the file has no
                            // source.
                            c.source = ch.optString("frequencySource", "intercom");
                            key.channel = c;
                        }
                        JSONArray statuses = ko.optJSONArray("statuses");
                        if (statuses != null)
                            for (int j = 0; j < statuses.length(); j++) {
                                JSONObject sj = statuses.getJSONObject(j);
                                Status st = new Status();
                                st.tMs = sj.optLong("tMs");
                                st.code = sj.optInt("code");
                                // A missing name comes back as the empty string, which stopAtUnkey
                                // treats as a stop reported by the module.
                                st.name = sj.optString("name");
                                key.statuses.add(st);
                            }
                        // d accepts a null object, so a missing batteryC or processorC block just
                        // leaves both of its readings null.
                        JSONObject b = ko.optJSONObject("batteryC");
                        JSONObject p = ko.optJSONObject("processorC");
                        key.batteryBefore = d(b, "before");
                        key.batteryAfter = d(b, "after");
                        key.processorBefore = d(p, "before");
                        key.processorAfter = d(p, "after");
                        JSONArray log = ko.optJSONArray("log");
                        if (log != null)
                            for (int l = 0; l < log.length(); l++) key.log.add(log.optString(l));
                        s.keys.add(key);
                    }
                r.steps.add(s);
            }
        return r;
    }

    private static String temps(Double a, Double b) {
        // A missing or NaN side prints as ?, so 31.24 and null give 31.2→? °C.
        String sa = a == null || a.isNaN() ? "?" : String.format(Locale.US, "%.1f", a);
        String sb = b == null || b.isNaN() ? "?" : String.format(Locale.US, "%.1f", b);
        return sa + "→" + sb + " °C";
    }

    /** The report as plain text. */
    public String summaryText() {
        StringBuilder sb = new StringBuilder("transmit test session (");
        sb.append(FILE).append(", schema ").append(SCHEMA).append("): ");
        sb.append("started ").append(created);
        // The header line always states the start time, then either the finish time or not
        // finished.
        sb.append(finished != null ? ", finished " + finished : ", not finished");
        sb.append('\n');
        // Appended directly before the indented safety line with no newline added here.
        sb.append(build.text());
        sb.append("  safety rules confirmed: ")
                .append(safetyUtc != null ? safetyUtc + " (" + safety.size() + " items)" : "no")
                .append('\n');
        if (!equipment.isEmpty()) sb.append("  equipment: ").append(equipment).append('\n');
        if (!receiver.isEmpty()) sb.append("  receiving radio: ").append(receiver).append('\n');
        for (Recording r : recordings)
            sb.append("  recording: ").append(r.name != null ? r.name : r.url)
                    .append(r.sha256 != null ? " sha256 " + r.sha256 : " (no hash)")
                    .append(r.bytes >= 0 ? " (" + r.bytes + " bytes)" : "")
                    .append('\n');
        for (Step s : steps) {
            // %-34s pads the title to 34 characters so the verdicts line up in a column; longer
            // titles push the verdict right.
            sb.append(String.format(Locale.US, "  %-34s %s", s.title, s.result.toUpperCase(Locale.ROOT)));
            if (s.heard != null) sb.append(" · heard: ").append(s.heard);
            if (s.callerId != null) sb.append(" · caller ID shown: ").append(s.callerId);
            if (s.offsetHz != null) sb.append(" · offset ").append(String.format(Locale.US, "%+.0f Hz", s.offsetHz));
            if (s.deviationHz != null) sb.append(" · deviation ").append(String.format(Locale.US, "%.0f Hz", s.deviationHz));
            sb.append('\n');
            // Multi-line auto text is indented on every line, not just the first.
            if (!s.auto.isEmpty())
                sb.append("      ").append(s.auto.replace("\n", "\n      ")).append('\n');
            if (!s.notes.isEmpty())
                sb.append("      notes: ").append(s.notes).append('\n');
            for (Key k : s.keys) {
                Channel c = k.channel;
                // Each key line is keyFinding plus optional channel, battery and processor parts;
                // a txHz of 145500000 prints as 145.50000 MHz.
                sb.append("      key ").append(k.startUtc).append(": ")
                        .append(keyFinding(k));
                if (c != null)
                    sb.append(String.format(Locale.US, " · %s %.5f MHz (%s) %s power",
                            c.mode, c.txHz / 1e6, c.source, c.power));
                // A temperature pair is shown if either reading exists, with the missing side
                // printed as ?.
                if (k.batteryBefore != null || k.batteryAfter != null)
                    sb.append(" · battery ").append(temps(k.batteryBefore, k.batteryAfter));
                if (k.processorBefore != null || k.processorAfter != null)
                    sb.append(" · processor ").append(temps(k.processorBefore, k.processorAfter));
                sb.append('\n');
                // The key's log lines only when it did not end cleanly.
                if (!k.endedCleanly() && !k.log.isEmpty()) {
                    sb.append("        log:\n");
                    for (String line : k.log) sb.append("          ").append(line).append('\n');
                }
            }
        }
        return sb.toString();
    }

    // ---- redaction ----

    /** The callsign (with or without an -SSID) and the DMR ID become
     *  placeholders; mail addresses collapse. Null stays null. */
    public static String redact(String s, String callsign, int dmrId) {
        // Null input returns null, so optional fields can be passed straight through.
        if (s == null) return null;
        String out = s;
        // A trailing -SSID of one or two digits is removed first, so a callsign given with -7
        // still matches the bare form and every SSID variant in the text.
        String call = callsign == null ? "" : callsign.trim().replaceAll("-\\d{1,2}$", "");
        // Callsigns shorter than three characters are ignored so a tiny string cannot blank out
        // fragments all over the text; the match is case-insensitive and quoted, so regex
        // characters in it are taken literally.
        if (call.length() >= 3)
            out = Pattern.compile("(?i)(?<![A-Za-z0-9])"
                    + Pattern.quote(call) + "(-\\d{1,2})?(?![A-Za-z0-9])")
                    .matcher(out).replaceAll("<callsign>");
        // IDs under 1000 are not replaced; the lookarounds stop 1234 from matching inside 912345
        // or AB1234.
        if (dmrId >= 1000)
            out = Pattern.compile("(?<![A-Za-z0-9])" + dmrId + "(?![A-Za-z0-9])")
                    .matcher(out).replaceAll("<dmr id>");
        // Mail addresses are replaced last, after the callsign and ID, with the fixed text
        // ***@***.
        return out.replaceAll("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}", "***@***");
    }

    // ---- gate ----

    public static final class Gate {
        /**
         * True only when every condition in gate passed; reason is null exactly then.
         */
        public final boolean ok;
        /** The build is not the official one. */
        public final boolean fork;
        /** Shown instead of the test when !ok — WHICH condition fails. */
        public final String reason;
        Gate(boolean ok, boolean fork, String reason) { this.ok = ok; this.fork = fork; this.reason = reason; }
    }

    /**
     * Same as the five-argument form with the debug bypass off.
     */
    public static Gate gate(boolean verified, boolean advisory, boolean modeAllowed, String buildKind) {
        return gate(verified, false, advisory, modeAllowed, buildKind);
    }

    /** Order: restricted mode first; then the profile must be verified
     *  (or the debug bypass set); then a profile-list advisory. */
    public static Gate gate(boolean verified, boolean debug, boolean advisory,
            boolean modeAllowed, String buildKind) {
        // Any buildKind other than exactly "official", including null, counts as a fork, and fork
        // is reported even when ok is true.
        boolean fork = !"official".equals(buildKind);
        // Restricted mode is checked first, so it wins even when the profile is verified or debug
        // is set.
        if (!modeAllowed)
            return new Gate(false, fork, "Restricted mode keeps transmitting off on this phone.");
        // The debug flag bypasses only the verification check, not restricted mode or an advisory.
        if (!verified && !debug)
            return new Gate(false, fork, fork
                    ? "This phone's profile has verified = false, so SignalDeck"
                      + " never transmits with it. To test transmit in your fork,"
                      + " set verified = true for this profile in your own build"
                      + " (keep it false in your pull request); the report then"
                      + " records that the flag came from your build."
                    : "Transmit is off on this phone until its profile is"
                      + " verified. The maintainer sends a test build for the"
                      + " transmit tests (docs/DEVICE_CERTIFICATION.md,"
                      + " section 3.3).");
        // An advisory still blocks a verified profile.
        if (advisory)
            return new Gate(false, fork, "An advisory from the profile list switched"
                    + " transmit off for this phone (Device → Profile tells why;"
                    + " the owner can override it there).");
        return new Gate(true, fork, null);
    }

    // ---- helpers ----

    /** ISO-8601 UTC with milliseconds — the report's one time format. */
    public static String utc(long ms) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe and this method is
        // static.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // Pinned to UTC so the literal Z suffix holds whatever the phone's time zone.
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        return fmt.format(new Date(ms));
    }

    /** A typed measurement in Hz. Accepts what an operator types on a
     *  phone: "+1205 Hz", "-840", "1 205", "1205,5" (decimal comma).
     *  Null = nothing usable. */
    public static Double parseHz(String raw) {
        if (raw == null) return null;
        // Trace: "+1 205,5 Hz" becomes "+1 205,5", then "+1205,5", then "+1205.5"; a grouped value
        // such as "1,205,5" turns into two dots and ends as null.
        String s = raw.trim().replaceAll("(?i)\\s*hz$", "")
                .replace(" ", "").replace(",", ".");
        if (s.isEmpty()) return null;
        try {
            // After the plus is dropped, 1205.5 is returned; a minus stays and parses as negative.
            if (s.startsWith("+")) s = s.substring(1);
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A hash-shaped token normalized by [BuildIdentity.normalizeSha256]. */
    public static String sha256OrNull(String token) {
        // Delegates entirely, so whatever BuildIdentity accepts or rejects applies here unchanged.
        return BuildIdentity.normalizeSha256(token);
    }

    /** SHA-256 of a stream. Returns [hex, bytes]. */
    public static String[] sha256(InputStream in) throws Exception {
        // SHA-256 is a required algorithm on every Java platform, so this lookup is not expected
        // to throw.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // Reads in 64 KiB chunks, counting bytes alongside so the size needs no second pass.
        byte[] buf = new byte[65536];
        long total = 0;
        int n;
        // Stops at the end of the stream; the stream is not closed here.
        while ((n = in.read(buf)) > 0) { md.update(buf, 0, n); total += n; }
        StringBuilder hex = new StringBuilder();
        // b & 0xff avoids sign extension, so a byte of -1 prints as ff, giving 64 lowercase hex
        // characters in all.
        for (byte b : md.digest()) hex.append(String.format(Locale.US, "%02x", b & 0xff));
        // The byte count travels as a string in the second slot; callers parse it back if they
        // need a number.
        return new String[]{hex.toString(), String.valueOf(total)};
    }
}
