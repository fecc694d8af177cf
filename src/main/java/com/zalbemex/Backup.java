/*
 * Writes the channel store out as a set of CSV files in a timestamped folder, and reads such a
 * folder back, replacing the stored channels, contacts, zones, nets and talkgroup lists inside one
 * database transaction. export builds each file from ChannelStore reads. It keeps the Channels.csv
 * cells at fixed positions that restore reads back by index, and it puts what those columns can't
 * hold into the extras file, keyed by CSV channel number. copyTree and readable first turn a
 * picked folder, or one that can't be opened directly, into a cache copy, which dropCopy later
 * removes. restore renumbers channels to slots 1..n and uses the map from CSV number to slot to
 * re-attach zones, notes, flags and nets. selfTest chains export and restore against a scratch
 * database and reports any field that doesn't come back equal.
 */
package com.zalbemex;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.zalbemex.radio.dsp.ToneConverter;
import com.solravio.NetFinder;
import com.solravio.PagerSpec;
import com.zalbemex.radio.i18n.Txt;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * CSV export / restore of the channel store. Writes these files into
 * Downloads/DMR/DMR_Backups/yyyyMMdd_HHmmss:
 *  - Contacts.csv  : Contact Name, ID, ID Type, TS Override
 *  - TG_Lists.csv  : TG List Name, Contact1..32
 *  - Channels.csv  : frequencies, tones, squelch, power, GPS, encryption,
 *                    relay, interrupt, active, outbound slot, channel mode,
 *                    contact type, soft squelch and the M17 destination
 *  - Zones.csv     : Zone Name, then Channel1..80 (channel names — restore
 *                    maps them back to the re-numbered rows)
 *  - SignalDeck_Extras.csv : notes, flags, zone members, nets and directory
 *                    contacts
 *  - DTMF.csv      : Contact Name, Code
 *
 * Restore replaces the stored channels, contacts, zones and nets and skips
 * out-of-band channels with a report.
 */
public final class Backup {
    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private Backup() {}

    /**
     * The column order is a contract with restore, which reads most cells by fixed index from this
     * layout (shifted by one for the leading _id). Only SoftSQ, SoftSQLevel and M17 Dest are
     * located by header name, so moving any other column means changing the index arithmetic in
     * restore too.
     */
    public static final String CHANNELS_HEADER =
            "_id,Channel Number,Channel Name,Channel Type,Rx Frequency,Tx Frequency,"
                    + "Bandwidth (kHz),Colour Code,Timeslot,Contact,TG List,DMR ID,"
                    + "TS1_TA_Tx,TS2_TA_Tx ID,RX Tone,TX Tone,Squelch,Power,Rx Only,"
                    + "Zone Skip,All Skip,TOT,VOX,No Beep,No Eco,APRS,Latitude,Longitude,"
                    + "Use Location,Encrypt Switch,Encrypt Key,Relay,Interrupt,Active,"
                    + "Outbound Slot,Channel Mode,Contact Type,SoftSQ,SoftSQLevel,M17 Dest";

    /** Notes, flags, zone members, nets and directory contacts the standard
     *  CSV columns can't carry. */
    public static final String EXTRAS = "SignalDeck_Extras.csv";
    /**
     * The cells are reused per row kind: on contact rows Days holds the RICs, Start the
     * lat|lon|label home cell and Minutes the contact type. On zone rows, Notes holds the
     * ';'-joined channel numbers.
     */
    static final String EXTRAS_HEADER =
            "Channel Number,Channel Name,Kind,Name,Days,Start,Minutes,Notes";
    /**
     * export always writes "-" for TS Override, and restore reads only the first three cells.
     */
    private static final String CONTACTS_HEADER = "Contact Name,ID,ID Type,TS Override";

    /** Root of the CSV backup folders. */
    public static java.io.File backupRoot() {
        // Each export creates one yyyyMMdd_HHmmss subfolder under this Downloads-relative path.
        return new java.io.File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "DMR/DMR_Backups");
    }

    /** Backup folders under the root that hold a Channels.csv, newest first. */
    public static java.util.List<java.io.File> backups() {
        java.util.List<java.io.File> out = new java.util.ArrayList<>();
        // listFiles returns null when the root doesn't exist yet, which yields an empty list.
        java.io.File[] kids = backupRoot().listFiles();
        if (kids != null)
            for (java.io.File f : kids)
                if (f.isDirectory() && new java.io.File(f, "Channels.csv").exists())
                    out.add(f);
        // The timestamp names are fixed-width, so a descending string compare puts the newest
        // first: 20240102_080000 sorts before 20231231_235959.
        out.sort((a, b) -> b.getName().compareTo(a.getName()));
        return out;
    }

    /**
     * Wraps a cell in double quotes only when it holds a comma, quote or LF, and doubles inner
     * quotes: He said "hi" becomes "He said ""hi""". Null becomes an empty cell. A CR alone
     * doesn't trigger quoting, which is why multi-line text goes through line() first.
     */
    private static String quote(String s) {
        if (s == null) return "";
        if (s.contains(",") || s.contains("\"") || s.contains("\n"))
            return "\"" + s.replace("\"", "\"\"") + "\"";
        return s;
    }

    public static File export(ChannelStore store) throws Exception {
        // Without a DTMF map, DTMF.csv is still written, holding only its header.
        return export(store, null);
    }

    /** {@code dtmf}: the DTMF strings (name -> code) written to DTMF.csv;
     *  null writes the header only. */
    public static File export(ChannelStore store, java.util.Map<String, String> dtmf)
            throws Exception {
        // Two exports within the same second share a folder: mkdirs then returns false but
        // isDirectory is true, so the second export overwrites the first export's files.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File dir = new File(backupRoot(), stamp);
        if (!dir.mkdirs() && !dir.isDirectory()) throw new Exception("cannot create " + dir);

        List<ChannelStore.Channel> channels = store.all();
        List<ChannelStore.Contact> contacts = store.contacts();
        // When several contacts share a number, the first one's name is used for the Contact cell
        // of every channel that transmits to that number.
        Map<Integer, String> nameOf = new HashMap<>();
        for (ChannelStore.Contact c : contacts)
            if (!nameOf.containsKey(c.number)) nameOf.put(c.number, c.name);

        // Contacts: the stored directory entries with a radio ID, duplicates dropped
        try (Writer w = writer(new File(dir, "Contacts.csv"))) {
            w.write(CONTACTS_HEADER + "\r\n");
            java.util.HashSet<String> done = new java.util.HashSet<>();
            for (ChannelStore.Contact c : contacts) {
                // Contacts without a radio ID are left out here; hasExtras makes sure they still
                // travel in the extras file.
                if (c.number <= 0) continue;
                String line = quote(c.name) + "," + c.number + ","
                        + (c.type == 0 ? "Private" : c.type == 1 ? "Group" : "All Call") + ",-";
                // The set compares the whole rendered line, so only exact repeats are dropped. The
                // same ID under two names gives two rows.
                if (done.add(line)) w.write(line + "\r\n");
            }
        }

        // TG lists: one per distinct talkgroup set, reusing stored list names where possible
        LinkedHashMap<String, int[]> tgLists = new LinkedHashMap<>();
        // Stored lists are seeded first, in store order, so channels whose groups match one reuse
        // its name. Empty lists and repeated names are skipped.
        for (ChannelStore.TgList l : store.tgLists())
            if (l.tgs.length > 0 && !tgLists.containsKey(l.name)) tgLists.put(l.name, l.tgs);
        Map<Long, String> listFor = new HashMap<>();
        for (ChannelStore.Channel c : channels) {
            if (!c.isDigital() || c.groups.length == 0) continue;
            String l = null;
            // The match is order-sensitive: groups [91, 3100] and [3100, 91] produce different
            // strings and so different lists.
            String set = Arrays.toString(c.groups);
            for (Map.Entry<String, int[]> e : tgLists.entrySet())
                if (Arrays.toString(e.getValue()).equals(set)) { l = e.getKey(); break; }
            if (l == null) {
                l = c.name + " TGs";
                // For a channel named Local with an unmatched set, the list is called "Local TGs",
                // or "Local TGs 2", "Local TGs 3" and so on when that name is already taken.
                for (int n = 2; tgLists.containsKey(l); n++) l = c.name + " TGs " + n;
                tgLists.put(l, c.groups);
            }
            // Keyed by row id, so two channels with the same name still each find their own list.
            listFor.put(c.id, l);
        }
        try (Writer w = writer(new File(dir, "TG_Lists.csv"))) {
            StringBuilder h = new StringBuilder("TG List Name");
            // The header always has 32 contact cells. A list with more than 32 IDs is cut to its
            // first 32 when written.
            for (int i = 1; i <= 32; i++) h.append(",Contact").append(i);
            w.write(h + "\r\n");
            for (Map.Entry<String, int[]> e : tgLists.entrySet()) {
                StringBuilder line = new StringBuilder(quote(e.getKey()));
                for (int i = 0; i < 32; i++) {
                    line.append(',');
                    // The cells hold numeric IDs, not contact names. restore resolves each cell by
                    // contact name first and then as a number.
                    if (i < e.getValue().length) line.append(e.getValue()[i]);
                }
                w.write(line + "\r\n");
            }
        }

        try (Writer w = writer(new File(dir, "Channels.csv"))) {
            w.write(CHANNELS_HEADER + "\r\n");
            for (ChannelStore.Channel c : channels) {
                StringBuilder line = new StringBuilder();
                boolean digi = c.isDigital();
                // Frequencies are stored as integer hertz and written in MHz with five decimals
                // after a tab. col() trims the tab on restore, so 145500000 becomes "\t145.50000"
                // and is read back as round(145.5 × 1e6) = 145500000. Bandwidth is blank for
                // digital rows, "25" for M17 or a non-zero band, otherwise "12.5".
                line.append(c.id).append(',').append(c.number).append(',').append(quote(c.name)).append(',')
                        .append(typeCell(c)).append(',')
                        .append(String.format(Locale.US, "\t%.5f", c.rxFreq / 1e6)).append(',')
                        .append(String.format(Locale.US, "\t%.5f", c.txFreq / 1e6)).append(',')
                        .append(digi ? "" : ((c.isM17() || c.band != 0) ? "25" : "12.5")).append(',');
                if (c.isM17()) {
                    // M17: CAN in the colour code cell, no tones
                    line.append(m17ToneCells(c));
                } else if (digi) {
                    // The receive slot is stored 0-based and written 1-based. restore subtracts 1
                    // and clamps at 0, so a blank cell defaults to slot 0.
                    line.append(c.cc).append(',').append(c.inSlot + 1).append(',');
                    String contact = nameOf.get(c.txContact);
                    // With no contact of that number, the cell becomes "TG n", which restore
                    // parses back from its "TG " prefix. With no transmit contact at all, it
                    // becomes "None".
                    if (contact == null) contact = c.txContact > 0 ? "TG " + c.txContact : "None";
                    line.append(quote(contact)).append(',');
                    // listFor only has entries for digital channels with a non-empty group set, so
                    // the others write "None".
                    String list = listFor.get(c.id);
                    line.append(quote(list != null ? list : "None")).append(',');
                    // The DMR ID cell holds the bare transmit-contact number. restore reads it
                    // before the Contact cell, so the number survives even when the name doesn't
                    // resolve.
                    line.append(c.txContact > 0 ? String.valueOf(c.txContact) : "None")
                            .append(",Off,Off,,,Disabled,");
                } else {
                    // Seven empty cells take the place of Colour Code through TS2 on analogue
                    // rows, so the tone and squelch cells land in the same columns as in the other
                    // two branches.
                    line.append(",,,,,,,")
                            .append(ToneConverter.toCSVFormat(c.rxType, c.rxSubCode)).append(',')
                            .append(ToneConverter.toCSVFormat(c.txType, c.txSubCode)).append(',')
                            .append(c.sq == 0 ? "Disabled" : String.valueOf(c.sq * 10 - 5)).append(',');
                }
                // Power collapses to P1 for 0 and P9 otherwise. Rx Only through APRS get fixed
                // values here; the real receive-only flag goes in the extras file.
                line.append(c.power == 0 ? "P1" : "P9").append(",No,No,No,0,Off,No,No,None,");
                // A channel with no position gets the 0.128/0.008 placeholder, which restore
                // recognises and ignores, as it does 0/0.
                if (c.lat != 0.0 || c.lon != 0.0)
                    line.append(String.format(Locale.US, "%.6f,%.6f,No", c.lat, c.lon));
                else
                    line.append("0.128,0.008,No");
                // Encryption is written as 1 only for digital channels with the switch at 1, else
                // 0. The key cell is blank for non-digital channels.
                line.append(',').append(digi && c.encryptSw == 1 ? 1 : 0).append(',')
                        .append(digi ? quote(c.encryptKey) : "");
                // Relay values outside 0–2 are written as 2. Interrupt is 1 or 2 on digital rows
                // and 0 otherwise.
                line.append(',').append(c.relay == 0 || c.relay == 1 || c.relay == 2 ? c.relay : 2)
                        .append(',').append(digi ? (c.interrupt == 1 ? 1 : 2) : 0).append(',')
                        .append(c.active ? 1 : 0);
                // outbound slot, channel mode (4 written as 3), contact type, soft squelch
                line.append(',').append(c.outSlot).append(',').append(c.mode == 4 ? 3 : c.mode)
                        .append(',').append(c.contactType);
                // A soft-squelch level below 1 is written as 5, the same default restore uses for
                // an unparsable cell.
                line.append(',').append(c.softSq ? "On" : "Off").append(',')
                        .append(c.softSqLevel >= 1 ? c.softSqLevel : 5);
                // Only M17 rows fill the last cell. restore finds it by the "M17 Dest" header.
                line.append(',').append(c.isM17() ? quote(c.m17Dest()) : "");
                w.write(line + "\r\n");
            }
        }

        // Zones: member channels written by name, padded to the 80 CSV cells
        try (Writer w = writer(new File(dir, "Zones.csv"))) {
            StringBuilder h = new StringBuilder("Zone Name");
            for (int i = 1; i <= 80; i++) h.append(",Channel").append(i);
            w.write(h + "\r\n");
            Map<Integer, String> byNum = new HashMap<>();
            // With duplicate channel numbers, the later channel's name wins for zone cells.
            for (ChannelStore.Channel c : channels) byNum.put(c.number, c.name);
            for (ChannelStore.Zone z : store.zones()) {
                StringBuilder line = new StringBuilder(quote(z.name));
                int cells = 0;
                for (int n : z.numbers) {
                    String nm = byNum.get(n);
                    // Numbers with no channel are dropped, and nothing past the 80th cell is
                    // written. Either case makes the name list differ from the extras list, so
                    // restore then keeps the name-based members.
                    if (nm == null || cells >= 80) continue;
                    line.append(',').append(quote(nm));
                    cells++;
                }
                // Rows are padded to the full 80 cells so that every zone row has the header's
                // width.
                for (; cells < 80; cells++) line.append(',');
                w.write(line + "\r\n");
            }
        }

        // Extras: notes, receive-only and monitor flags, zone members, nets, directory contacts
        try (Writer w = writer(new File(dir, EXTRAS))) {
            w.write(Backup.EXTRAS_HEADER + "\r\n");
            for (ChannelStore.Channel c : channels)
                if (c.notes != null && !c.notes.isEmpty())
                    w.write(c.number + "," + quote(c.name) + ",notes,,,,," + quote(line(c.notes)) + "\r\n");
            for (ChannelStore.Channel c : channels)
                if (c.rxOnly)
                    w.write(c.number + "," + quote(c.name) + ",rxonly,,,,,\r\n");
            for (ChannelStore.Channel c : channels)
                if (c.monitor)
                    w.write(c.number + "," + quote(c.name) + ",monitor,,,,,\r\n");
            // Zones persist their exact channels by number (';'-joined)
            for (ChannelStore.Zone z : store.zones()) {
                StringBuilder nums = new StringBuilder();
                for (int n : z.numbers) {
                    if (nums.length() > 0) nums.append(';');
                    nums.append(n);
                }
                // Zone rows leave the channel number and name cells empty. restore selects them by
                // the "zone" kind, keys them by the unlined Name cell, and skips them in the
                // channel-keyed pass because the empty number cell parses to -1.
                w.write("," + "," + "zone" + "," + quote(line(z.name)) + ",,,," + nums + "\r\n");
            }
            // Nets by channel number with days, start time and duration
            for (NetFinder.Manual s : store.nets())
                w.write(s.channel + "," + quote(nameOf(channels, s.channel))
                        + ",net," + quote(line(s.name)) + "," + s.days + ","
                        + String.format(Locale.US, "%02d:%02d", s.minute / 60,
                        s.minute % 60)
                        + "," + s.durationMin + "," + quote(line(s.notes)) + "\r\n");

            // Directory contacts with callsigns, RICs, pager, notes or a home
            // position, and those without a radio ID
            for (ChannelStore.Contact c : contacts)
                if (hasExtras(c))
                    w.write(contactRow(c) + "\r\n");
        }

        try (Writer w = writer(new File(dir, "DTMF.csv"))) {
            // The header is written even when no map is given, so a restore always finds the file.
            w.write("Contact Name,Code\r\n");
            if (dtmf != null)
                for (java.util.Map.Entry<String, String> e : dtmf.entrySet())
                    w.write(quote(e.getKey()) + "," + quote(e.getValue()) + "\r\n");
        }
        // Returning the folder lets callers, selfTest among them, read it back or delete it.
        return dir;
    }

    /** Whether a directory contact carries anything beyond radio name/type. */
    static boolean hasExtras(ChannelStore.Contact c) {
        // Number ≤ 0 is included because those contacts are skipped in Contacts.csv, so the extras
        // row is their only record.
        return c.number <= 0 || !c.callsign.isEmpty() || !c.rics.isEmpty()
                || !c.pager.isEmpty() || !c.notes.isEmpty() || c.hasHome()
                || !c.homeLabel.isEmpty();
    }

    /** One extras row carrying the directory fields of a contact. */
    static String contactRow(ChannelStore.Contact c) {
        // The home cell is lat|lon|label, or ||label when there is no position, so applyContactRow
        // always finds three '|'-separated parts. Example: 51.500000|-0.120000|Club.
        String home = (c.hasHome()
                ? String.format(Locale.US, "%.6f|%.6f|", c.homeLat, c.homeLon)
                : "||") + line(c.homeLabel);
        // Cells follow EXTRAS_HEADER positions: 0 number, 1 name, 2 kind, 3 callsign, 4 RICs, 5
        // home, 6 type, 7 notes, 8 pager.
        return c.number + "," + quote(c.name) + ",contact,"
                + quote(c.callsign) + "," + quote(c.rics) + ","
                + quote(home) + "," + c.type + "," + quote(line(c.notes))
                + "," + quote(c.pager);
    }

    /** Applies the directory fields of an extras contact row to a contact. */
    static void applyContactRow(ChannelStore.Contact target,
                                java.util.List<String> f) {
        // The callsign is uppercased, and the RICs are parsed and re-rendered through ChannelStore
        // rather than copied verbatim.
        target.callsign = col(f, 3).toUpperCase(Locale.US);
        target.rics = ChannelStore.ricText(ChannelStore.parseRics(col(f, 4)));
        target.notes = unline(col(f, 7));

        // A pager cell that PagerSpec can't parse clears the pager instead of keeping the raw
        // text.
        PagerSpec p = PagerSpec.parse(col(f, 8));
        target.pager = p == null ? "" : p.text();
        // callsignAuto is set to 2 only when a callsign was imported; an empty callsign leaves the
        // field as it was.
        if (!target.callsign.isEmpty())
            target.callsignAuto = 2;

        // The -1 limit keeps empty parts, so "||Club" splits into ["", "", "Club"] rather than a
        // shorter array.
        String[] home = col(f, 5).split("\\|", -1);
        // Home fields are reset first, so a row without a position clears any position the contact
        // already had.
        target.homeLat = Double.NaN;
        target.homeLon = Double.NaN;
        target.homeLabel = "";
        if (home.length >= 3) {
            try {
                // Both parts must be present and numeric. If either parse fails, the catch skips
                // the rest of the try, while the label is still taken below.
                if (!home[0].isEmpty() && !home[1].isEmpty()) {
                    target.homeLat = Double.parseDouble(home[0]);
                    target.homeLon = Double.parseDouble(home[1]);
                }
            } catch (Exception ignored) {}
            target.homeLabel = unline(home[2]);
        } else target.homeLabel = unline(col(f, 5)); // no lat|lon|label cell: the whole cell is the label
    }

    /** One-line encoding for CSV cells: backslashes and LFs are escaped and
     *  CRs dropped. */
    private static String line(String s) {
        // Backslashes are doubled before LFs become "\n", so text holding a literal backslash-n
        // reads back unchanged. The text a\b followed by a line break and c is written as a\\b\nc.
        return s != null ? s.replace("\\", "\\\\").replace("\r", "").replace("\n", "\\n") : "";
    }

    /** Inverse of {@link #line(String)}. */
    private static String unline(String s) {
        // Any backslash pair yields its second character, with 'n' turned into a line break. A
        // lone backslash at the very end is kept as is.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\\' && i + 1 < s.length()) {
                char next = s.charAt(i + 1);
                b.append(next == 'n' ? '\n' : next);
                i++;
            } else b.append(ch);
        }
        return b.toString();
    }

    /**
     * Linear search for the net row's name cell. It gives an empty name when no channel has that
     * number.
     */
    private static String nameOf(List<ChannelStore.Channel> channels, int number) {
        for (ChannelStore.Channel c : channels) if (c.number == number) return c.name;
        return "";
    }

    private static Writer writer(File f) throws Exception {
        // Files are written as UTF-8 with no BOM; read() also accepts files that start with one.
        return new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
    }

    /** Reads a CSV file into rows of cells, skipping blank lines and a leading BOM. */
    private static List<List<String>> read(File f) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        // A missing file reads as no rows, so every CSV except Channels.csv is optional for
        // restore.
        if (!f.exists()) return rows;
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            String line;
            boolean first = true;
            while ((line = in.readLine()) != null) {
                // Only the first line is checked for the byte-order mark, which would otherwise
                // stick to the first header cell and break the "_id" check in restore.
                if (first && line.startsWith("\uFEFF")) line = line.substring(1);
                first = false;
                // Blank lines are dropped, so row indexes count only non-blank lines; index 0 is
                // always the header.
                if (line.trim().isEmpty()) continue;
                // Each physical line becomes one row, so a cell can never span lines. This is why
                // multi-line text is written through line().
                rows.add(RadioIdStore.split(line));
            }
        }
        return rows;
    }

    /** Cells from Colour Code through Squelch for an M17 channel: the CAN,
     *  blank DMR cells, disabled tones and the squelch. The destination
     *  itself goes in the M17 Dest column. */
    static String m17ToneCells(ChannelStore.Channel c) {
        // Fills cells 7 through 16 like the other branches of export: the CAN in Colour Code, six
        // empty DMR cells, both tones Disabled and the squelch percentage, with a trailing comma.
        return c.can() + ",,,,,,,Disabled,Disabled,"
                + (c.sq == 0 ? "Disabled" : String.valueOf(c.sq * 10 - 5)) + ",";
    }

    /** Channel Type cell of the Channels CSV. */
    static String typeCell(ChannelStore.Channel c) {
        // restore maps these three words back through channelKind.
        return c.isM17() ? "M17" : c.isDigital() ? "Digital" : "Analogue";
    }

    /** Maps a Channels-CSV "Channel Type" cell to our channel type by prefix:
     *  "m17" is M17, "dig" digital, anything else analogue. */
    static int channelKind(String cell) {
        // "Digital" and "DIG" give 0, "M17" gives 2. "Analogue", a blank cell and null all give 1.
        String t = cell == null ? "" : cell.trim().toLowerCase(Locale.US);
        if (t.startsWith("m17")) return 2;
        if (t.startsWith("dig")) return 0;
        return 1;
    }

    private static String col(List<String> row, int i) {
        // Every lookup trims the cell, and an index outside the row gives "", so short rows read
        // as blanks instead of throwing.
        return i >= 0 && i < row.size() ? row.get(i).trim() : "";
    }

    private static int num(String s, int dflt) {
        // Any unparsable text, including blanks and "None", gives the supplied default.
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return dflt; }
    }

    /**
     * DEBUG round-trip self-test: exports the live channel list, restores it
     * into a throwaway database, and compares the two so any field the format
     * fails to carry is named instead of silently lost. Returns a report.
     */
    public static String selfTest(android.content.Context ctx, ChannelStore store,
                                  java.util.Map<String, String> dtmf) {
        // The report collects one line per difference, and the verdict line is inserted at the top
        // once everything is counted.
        StringBuilder report = new StringBuilder();
        File dir = null;
        ChannelStore copy = null;
        try {
            // The export goes into the public backup root like a normal one; the finally block
            // deletes its files and folder again.
            dir = export(store, dtmf);
            // A scratch database left by an earlier run is dropped so the restore starts from
            // empty tables.
            ctx.deleteDatabase("backup_selftest.db");
            copy = new ChannelStore(ctx, "backup_selftest.db");
            // Opening the writable database creates the scratch file and its tables before restore
            // writes into them.
            copy.getWritableDatabase();
            restore(copy, dir);

            List<ChannelStore.Channel> a = store.all(), b = copy.all();
            report.append(a.size()).append(" channels exported, ").append(b.size()).append(" restored\n");

            int diffs = 0;
            for (ChannelStore.Channel x : a) {
                ChannelStore.Channel y = null;
                // Restored channels are matched to the originals by channel number, and the last
                // match in the list is the one kept.
                for (ChannelStore.Channel c : b)
                    if (c.number == x.number) y = c;
                List<String> d = new ArrayList<>();
                if (y == null) { report.append("  Ch ").append(x.number).append(" missing\n"); diffs++; continue; }
                cmp(d, "name", x.name, y.name);
                cmp(d, "type", x.type, y.type);
                cmp(d, "rx", x.rxFreq, y.rxFreq);
                cmp(d, "tx", x.txFreq, y.txFreq);
                cmp(d, "power", x.power, y.power);
                cmp(d, "relay", x.relay, y.relay);
                // Positions are compared to 5 decimal places
                cmp(d, "lat", Math.round(x.lat * 100000), Math.round(y.lat * 100000));
                cmp(d, "lon", Math.round(x.lon * 100000), Math.round(y.lon * 100000));
                cmp(d, "softSq", x.softSq, y.softSq);
                cmp(d, "softSqLevel", x.softSqLevel, y.softSqLevel);
                if (x.isM17()) {
                    cmp(d, "can", x.can(), y.can());
                    cmp(d, "m17dest", x.m17Dest(), y.m17Dest());
                    cmp(d, "band", x.band, y.band);
                    cmp(d, "sq", x.sq, y.sq);
                } else if (x.isDigital()) {
                    cmp(d, "cc", x.cc, y.cc);
                    cmp(d, "inSlot", x.inSlot, y.inSlot);
                    cmp(d, "outSlot", x.outSlot, y.outSlot);
                    cmp(d, "mode", x.mode, y.mode);
                    cmp(d, "contactType", x.contactType, y.contactType);
                    cmp(d, "txContact", x.txContact, y.txContact);
                    cmp(d, "groups", Arrays.toString(x.groups), Arrays.toString(y.groups));
                    cmp(d, "encrypt", x.encryptSw == 1, y.encryptSw == 1);
                    if (x.encryptSw == 1) cmp(d, "key", x.encryptKey, y.encryptKey);
                    cmp(d, "interrupt", x.interrupt == 1, y.interrupt == 1);
                } else {
                    cmp(d, "band", x.band, y.band);
                    cmp(d, "sq", x.sq, y.sq);
                    // The subcode only counts when a tone type is set, so an untoned channel with
                    // a leftover subcode still compares equal.
                    cmp(d, "rxTone", x.rxType + "/" + (x.rxType == 0 ? 0 : x.rxSubCode),
                            y.rxType + "/" + (y.rxType == 0 ? 0 : y.rxSubCode));
                    cmp(d, "txTone", x.txType + "/" + (x.txType == 0 ? 0 : x.txSubCode),
                            y.txType + "/" + (y.txType == 0 ? 0 : y.txSubCode));
                }
                if (!d.isEmpty()) {
                    diffs++;
                    report.append("  Ch ").append(x.number).append(" ").append(x.name)
                          .append(": ").append(String.join(", ", d)).append('\n');
                }
            }

            int contacts1 = store.contacts().size(), contacts2 = copy.contacts().size();
            int zones1 = store.zones().size(), zones2 = copy.zones().size();
            // Only the count of contacts is compared, not their fields.
            report.append(contacts1 != contacts2 ? "contacts " + contacts1 + " → " + contacts2
                    : "contacts match (" + contacts1 + ")").append('\n');

            int zoneDiffs = 0;
            for (ChannelStore.Zone z : store.zones()) {
                boolean same = false;
                for (ChannelStore.Zone o : copy.zones())
                    if (o.name.equals(z.name) && Arrays.equals(o.numbers, z.numbers)) same = true;
                if (!same) { zoneDiffs++; report.append("  zone ").append(z.name).append(" differs\n"); }
            }
            report.append(zones1 != zones2 || zoneDiffs != 0 ? "zones " + zones1 + " → " + zones2
                    : "zones match (" + zones1 + ")").append('\n');

            int tgDiffs = 0;
            for (ChannelStore.TgList l : store.tgLists()) {
                // Empty stored lists are skipped because export never writes them.
                if (l.tgs.length == 0) continue;
                boolean same = false;
                for (ChannelStore.TgList m : copy.tgLists())
                    if (m.name.equals(l.name) && Arrays.equals(m.tgs, l.tgs)) same = true;
                if (!same) { tgDiffs++; report.append("  TG list ").append(l.name).append(" missing\n"); }
            }
            report.append(tgDiffs == 0 ? "talkgroup lists kept" : tgDiffs + " talkgroup lists not kept").append('\n');

            int keepDiffs = 0;
            for (ChannelStore.Channel c : a) {
                ChannelStore.Channel y = copy.byNumber(c.number);
                if (y == null) continue;
                // Reads the channel from the copy by number and checks notes and both flags, which
                // travel only through the extras file.
                if (!c.notes.equals(y.notes) || c.rxOnly != y.rxOnly || c.monitor != y.monitor) {
                    keepDiffs++;
                    report.append("  Ch ").append(c.number)
                          .append(" notes, receive only or MON not kept\n");
                }
            }
            int netDiffs = 0;
            List<NetFinder.Manual> nets1 = store.nets(), nets2 = copy.nets();
            for (NetFinder.Manual net : nets1) {
                boolean found = false;
                for (NetFinder.Manual other : nets2)
                    if (other.channel == net.channel && other.name.equals(net.name)
                            && other.days == net.days && other.minute == net.minute
                            && other.durationMin == net.durationMin
                            && other.notes.equals(net.notes)) found = true;
                if (!found) { netDiffs++; report.append("  net ").append(net.name).append(" not kept\n"); }
            }
            // A difference in the number of nets counts as one more difference, catching extra
            // nets in the copy that the loop above can't see.
            if (nets1.size() != nets2.size()) netDiffs++;
            report.append(keepDiffs == 0 && netDiffs == 0 ? "notes and nets kept ("
                    + nets1.size() + " nets)" : keepDiffs + " notes and " + netDiffs
                    + " nets not kept").append('\n');

            // The header says OK only when every counter is zero and the contact counts match;
            // otherwise it reports the number of differing channels.
            report.insert(0, diffs == 0 && zoneDiffs == 0 && tgDiffs == 0 && keepDiffs == 0 && netDiffs == 0
                    && contacts1 == contacts2
                    ? "ROUND TRIP OK\n" : "ROUND TRIP: " + diffs + " channels differ\n");
        } catch (Throwable t) {
            // Any failure, errors included, ends up in the report instead of propagating.
            report.append("self-test failed: ").append(t);
        } finally {
            // The scratch database is always closed and deleted, even when the test failed part
            // way.
            try { if (copy != null) copy.close(); ctx.deleteDatabase("backup_selftest.db"); } catch (Throwable ignored) {}
            if (dir != null) {
                // Only the files directly in the export folder are removed, which is all export
                // ever creates.
                File[] fs = dir.listFiles();
                if (fs != null) for (File f : fs) f.delete();
                dir.delete();
            }
        }
        return report.toString();
    }

    private static void cmp(List<String> out, String field, Object x, Object y) {
        boolean same = x == null ? y == null : x.equals(y);
        if (!same) out.add(field + " " + x + "→" + y);
    }

    /**
     * Copies the .csv files of a SAF tree (the user-picked backup folder)
     * into app cache so they can be read like files. Fails with a hint when
     * the folder holds no Channels.csv.
     */
    public static File copyTree(android.content.Context ctx, android.net.Uri tree) throws Exception {
        // The "restore_" prefix inside the cache dir is exactly what dropCopy requires before it
        // deletes anything.
        java.io.File dest = new java.io.File(ctx.getCacheDir(), "restore_" + System.currentTimeMillis());
        dest.mkdirs();
        android.net.Uri children = android.provider.DocumentsContract.buildChildDocumentsUriUsingTree(tree,
                android.provider.DocumentsContract.getTreeDocumentId(tree));
        java.util.List<String> subfolders = new java.util.ArrayList<>();
        try (android.database.Cursor c = ctx.getContentResolver().query(children,
                new String[]{android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        android.provider.DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            // A null cursor from the provider leaves the copy empty, which then fails the
            // Channels.csv check below.
            while (c != null && c.moveToNext()) {
                String name = c.getString(1);
                // Subfolder names aren't copied. They are kept only so the error can point at
                // dated backup folders inside the pick.
                if (android.provider.DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2))) {
                    subfolders.add(name); // named in the error when Channels.csv is missing
                    continue;
                }
                // Only top-level .csv documents are copied, each under its display name.
                if (!name.endsWith(".csv") || name.startsWith("._")) continue; // skip AppleDouble
                android.net.Uri doc = android.provider.DocumentsContract.buildDocumentUriUsingTree(tree,
                        c.getString(0));
                try (java.io.InputStream in = ctx.getContentResolver().openInputStream(doc);
                     java.io.OutputStream out = new java.io.FileOutputStream(new java.io.File(dest, name))) {
                    // Copies in 64 KiB chunks until read reports no more bytes.
                    byte[] buf = new byte[65536];
                    int k;
                    while ((k = in.read(buf)) > 0) out.write(buf, 0, k);
                }
            }
        }
        // Without Channels.csv the cache copy is removed before throwing, so a failed pick leaves
        // nothing behind.
        if (!new java.io.File(dest, "Channels.csv").exists()) {
            dropCopy(ctx, dest);
            throw new Exception(noChannelsText(subfolders));
        }
        return dest;
    }

    /** The restore error for a picked folder without Channels.csv: if it
     *  holds dated backup folders, it names up to three of them to pick
     *  instead, else it says no channels were found. */
    static String noChannelsText(java.util.List<String> subfolders) {
        // Example: subfolders 20240101_120000, Old and 20240301_090000 give a message naming
        // 20240301_090000, 20240101_120000.
        java.util.List<String> dated = datedFolders(subfolders);
        if (!dated.isEmpty())
            return Txt.s(R.string.device_restore_pick_inner, String.join(", ",
                    dated.subList(0, Math.min(3, dated.size())))
                    + (dated.size() > 3 ? " …" : ""));
        // Returned when none of the subfolders look like export timestamps.
        return Txt.s(R.string.device_restore_no_channels);
    }

    /** The backup-timestamp folders among {@code subfolders}, newest first. */
    static java.util.List<String> datedFolders(java.util.List<String> subfolders) {
        java.util.List<String> dated = new java.util.ArrayList<>();
        // Only names in the exact export stamp format yyyyMMdd_HHmmss count. Fixed width makes the
        // descending string sort newest first.
        for (String name : subfolders) if (name.matches("\\d{8}_\\d{6}")) dated.add(name);
        dated.sort((a, b) -> b.compareTo(a));
        return dated;
    }

    /**
     * Makes a backup folder readable by {@link #restore(ChannelStore, File)}.
     *
     * When any of its CSVs can't be opened directly, they are read through
     * root as base64 ending in a sentinel line, so a cut read is never taken
     * for a complete file, and copied into app cache.
     */
    public static File readable(android.content.Context ctx, File dir) throws Exception {
        java.util.List<String> names = new java.util.ArrayList<>();
        // The known names come first, then any other .csv the listing shows; only files that exist
        // are tried.
        for (String name : backupNames(dir.list())) if (new File(dir, name).exists()) names.add(name);
        boolean direct = true;
        for (String name : names) {
            // Each file is opened and closed once as a probe. The first failure sends every file
            // down the root path.
            try { new java.io.FileInputStream(new File(dir, name)).close(); }
            catch (Exception e) { direct = false; break; }
        }
        // When all files open directly, the folder itself is returned and no copy is made.
        if (direct) return dir;

        // The path is rewritten to its /data/media form before it is quoted into the shell
        // command.
        String path = rawPath(dir.getAbsolutePath());
        // The path goes inside single quotes in the shell command, so a path holding a quote is
        // refused instead of run.
        if (path.contains("'")) throw new Exception(
                Txt.s(R.string.device_restore_blocked, dir.getName()));
        File dest = new File(ctx.getCacheDir(), "restore_" + System.currentTimeMillis());
        dest.mkdirs();
        for (String name : names) {
            // base64 -w 0 prints the file as one line; the two echoes end that line and add the
            // terminator line rootReadBytes checks for.
            byte[] data = rootReadBytes(RootSetup.run("base64 -w 0 " + "'"
                    + path + "/" + name + "' && echo && echo " + ROOT_READ_END));
            if (data == null) continue; // cut or failed read: this file is left out
            try (java.io.FileOutputStream out =
                         new java.io.FileOutputStream(new File(dest, name))) { out.write(data); }
        }
        // If no Channels.csv could be read back, the partial copy is deleted and the folder is
        // reported as blocked.
        if (!new File(dest, "Channels.csv").exists()) {
            dropCopy(ctx, dest);
            throw new Exception(Txt.s(R.string.device_restore_blocked, dir.getName()));
        }
        return dest;
    }

    /** CSVs a backup may contain: the known names first (known order), then
     *  the other shell-safe .csv names of the listing. */
    static java.util.List<String> backupNames(String[] listing) {
        // Known names keep a fixed order and are listed even when absent; readable filters them by
        // existence.
        java.util.List<String> out = new java.util.ArrayList<>(java.util.Arrays.asList(
                "Contacts.csv", "TG_Lists.csv", "Channels.csv", "Zones.csv", "DTMF.csv", EXTRAS));
        for (String name : csvNames(listing)) if (!out.contains(name)) out.add(name);
        return out;
    }

    /** Plain .csv names safe to pass through a shell. */
    static java.util.List<String> csvNames(String[] listing) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (listing == null) return out;
        // Only names made of letters, digits, '_', '.', ' ' and '-' pass, so no name can hold a
        // quote that would end the single-quoted shell argument. Names starting "._" are dropped.
        for (String name : listing)
            if (name.endsWith(".csv") && !name.startsWith("._")
                    && name.matches("[A-Za-z0-9_. -]+")) out.add(name);
        return out;
    }

    /** The /data/media path of an emulated-storage or /sdcard path, for
     *  reading through root; other paths are returned unchanged. */
    static String rawPath(String path) {
        // /storage/emulated/0/Download maps to /data/media/0/Download, and /storage/emulated/10
        // maps to /data/media/10.
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("^/storage/emulated/(\\d+)(/.*)?$").matcher(path);
        if (m.matches()) return "/data/media/" + m.group(1)
                + (m.group(2) == null ? "" : m.group(2));
        // /sdcard/Download keeps everything after its first 7 characters, giving
        // /data/media/0/Download; a bare /sdcard gives /data/media/0.
        if (path.equals("/sdcard") || path.startsWith("/sdcard/"))
            return "/data/media/0" + path.substring(7);
        return path;
    }

    /**
     * Sentinel echoed after the payload so that a cut stream can be told from a complete read.
     */
    static final String ROOT_READ_END = "__signaldeck_read_end__";

    /** Decodes a root read ({@code base64 -w 0 file && echo && echo END}):
     *  the payload must be followed by a terminator line — its absence
     *  means the stream was cut. Empty for an empty file, null for
     *  unusable output. */
    static byte[] rootReadBytes(String output) {
        if (output == null) return null;
        // Trimming first removes the trailing newline that the final echo adds.
        String[] lines = output.trim().split("\n");
        // An empty file makes base64 print nothing, so after trimming only the terminator line
        // remains, and that decodes to zero bytes.
        if (lines.length == 1 && lines[0].trim().equals(ROOT_READ_END)) return new byte[0];
        // Anything other than exactly one payload line followed by the terminator is rejected,
        // including output where the terminator never arrived.
        if (lines.length != 2 || !lines[1].trim().equals(ROOT_READ_END)) return null;
        // Text that isn't valid base64 also yields null, so the file is left out of the copy.
        try { return java.util.Base64.getDecoder().decode(lines[0].trim()); }
        catch (IllegalArgumentException bad) { return null; }
    }

    /** Removes a copyTree or readable cache copy and its files. Only a
     *  "restore_" folder directly inside the cache dir is ever deleted. */
    public static void dropCopy(android.content.Context ctx, File dir) {
        // Refuses anything that isn't a "restore_" folder whose parent is the cache dir, so a
        // normal backup folder passed in by mistake is never deleted.
        if (dir == null || !dir.getName().startsWith("restore_")
                || !ctx.getCacheDir().equals(dir.getParentFile())) return;
        File[] files = dir.listFiles();
        // Only files directly inside are deleted, which matches what copyTree and readable create.
        if (files != null) for (File f : files) f.delete();
        dir.delete();
    }

    /** DTMF.csv -> name => code (empty if absent or unreadable). */
    public static java.util.LinkedHashMap<String, String> readDtmf(File dir) {
        java.util.LinkedHashMap<String, String> out = new java.util.LinkedHashMap<>();
        try {
            List<List<String>> rows = read(new File(dir, "DTMF.csv"));
            // Row 0 is the header. Rows with an empty code are skipped, and a repeated name keeps
            // its last code.
            for (int r = 1; r < rows.size(); r++)
                if (rows.get(r).size() >= 2 && !col(rows.get(r), 1).isEmpty())
                    out.put(col(rows.get(r), 0), col(rows.get(r), 1));
        } catch (Throwable ignored) {}
        return out;
    }

    /** Restores a backup directory into the store. Returns a summary. */
    public static String restore(ChannelStore store, File dir) throws Exception {
        return restore(store, dir, dir.getName());
    }

    /** {@code sourceName} labels the summary (a folder or backup-file name). */
    public static String restore(ChannelStore store, File dir, String sourceName) throws Exception {
        // Every file is read before anything is deleted, so a read failure leaves the store
        // untouched.
        List<List<String>> contactRows = read(new File(dir, "Contacts.csv"));
        List<List<String>> tgRows = read(new File(dir, "TG_Lists.csv"));
        List<List<String>> chRows = read(new File(dir, "Channels.csv"));
        List<List<String>> zoneRows = read(new File(dir, "Zones.csv"));
        // A header alone isn't enough: at least one data row is needed.
        if (chRows.size() < 2) throw new Exception("Channels.csv is empty");

        // Named columns are found by header; a leading _id column shifts the fixed layout
        List<String> head = chRows.get(0);
        // Files without the leading _id column use the same layout one cell to the left. With the
        // shift, Power is cell 17 and Latitude cell 26.
        int shift = head.get(0).trim().equalsIgnoreCase("_id") ? 1 : 0;
        int colCc = shift + 6, colContact = shift + 8, colDmrId = shift + 10;
        int colPower = shift + 16;
        int relayC = shift + 30, geoC = shift + 25;
        // These stay -1 when the header lacks them, and the related fields then keep their
        // defaults.
        int softSqC = -1, softSqLevelC = -1, m17c = -1;
        for (int i = 0; i < head.size(); i++) {
            String h = head.get(i).trim();
            if (h.equalsIgnoreCase("SoftSQ")) softSqC = i;
            if (h.equalsIgnoreCase("SoftSQLevel")) softSqLevelC = i;
            if (h.equalsIgnoreCase("M17 Dest")) m17c = i;
        }
        int encSwC = shift + 28, encKeyC = shift + 29;
        int intrC = shift + 31, activeC = shift + 32;
        int pcOutSlotC = shift + 33, pcModeC = shift + 34;
        int ctypeC = shift + 35; // CSV "Contact Type"

        // Contacts lookup maps (by name) for TG-list + tx contact resolution
        Map<String, Integer> idByName = new HashMap<>();
        List<ChannelStore.Contact> imported = new ArrayList<>();
        for (int i = 1; i < contactRows.size(); i++) {
            List<String> f = contactRows.get(i);
            // Rows with fewer than three cells lack a type and are ignored.
            if (f.size() < 3) continue;
            ChannelStore.Contact c = new ChannelStore.Contact();
            c.name = col(f, 0);
            c.number = num(col(f, 1), 0);
            String t = col(f, 2).toLowerCase(Locale.US);
            // The type is matched by prefix: "Private" gives 0, "Group" gives 1, and anything
            // else, "All Call" included, gives 2.
            c.type = t.startsWith("priv") ? 0 : t.startsWith("group") ? 1 : 2;
            // Entries without a positive ID are dropped unless they are All Call, which is kept
            // with ID 0.
            if (c.number > 0 || c.type == 2) {
                imported.add(c);
                // Names are keyed in lower case, and a later contact with the same name replaces
                // the earlier one in this map.
                idByName.put(c.name.toLowerCase(Locale.US), c.number);
            }
        }
        Map<String, int[]> tgLists = new HashMap<>();
        for (int i = 1; i < tgRows.size(); i++) {
            List<String> f = tgRows.get(i);
            if (f.isEmpty()) continue;
            List<Integer> ids = new ArrayList<>();
            // Cell 0 is the list name; every later non-empty cell is one member.
            for (int c = 1; c < f.size(); c++) {
                String ref = col(f, c);
                if (ref.isEmpty()) continue;
                Integer id = idByName.get(ref.toLowerCase(Locale.US));
                // A cell naming a contact takes that contact's ID; otherwise it is parsed as a
                // number, and 0 or garbage drops the cell.
                int num = id != null ? id : num(ref, 0);
                if (num > 0) ids.add(num);
            }
            int[] arr = new int[ids.size()];
            for (int k = 0; k < arr.length; k++) arr[k] = ids.get(k);
            // Lists are keyed by lower-cased name, matching the lookup on the channel's TG List
            // cell.
            tgLists.put(col(f, 0).toLowerCase(Locale.US), arr);
        }

        List<ChannelStore.Channel> channels = new ArrayList<>();
        List<String> skipped = new ArrayList<>();
        for (int i = 1; i < chRows.size(); i++) {
            List<String> f = chRows.get(i);
            // A row must reach the Power column to be used; shorter rows are skipped.
            if (f.size() < colPower + 1) continue;
            ChannelStore.Channel c = new ChannelStore.Channel();
            // A missing or unparsable channel number falls back to the row's position among the
            // channels read so far.
            c.number = num(col(f, shift), channels.size() + 1);
            c.name = col(f, shift + 1);
            c.type = channelKind(col(f, shift + 2));
            try {
                // A frequency that doesn't parse skips the whole row instead of storing 0 Hz.
                c.rxFreq = (int) Math.round(Double.parseDouble(col(f, shift + 3)) * 1e6);
                c.txFreq = (int) Math.round(Double.parseDouble(col(f, shift + 4)) * 1e6);
            } catch (Exception e) { continue; }
            // A bandwidth cell starting "12" (12.5) gives 0 and anything else 1, and
            // ChannelStore.band then gets the final say with the frequency.
            c.band = col(f, shift + 5).startsWith("12") ? 0 : 1;
            c.band = ChannelStore.band(c.rxFreq, c.band);

            if (c.isDigital()) {
                c.cc = num(col(f, colCc), 1);
                // The Timeslot cell is 1-based, so "2" gives slot 1. Both the receive and outbound
                // slot start from it, and the Outbound Slot column may change the latter below.
                c.inSlot = c.outSlot = Math.max(0, num(col(f, shift + 7), 1) - 1);
                String tg = col(f, colDmrId);
                String slotTg = col(f, colContact);
                // The DMR ID column carries the tx contact; the Contact column
                // is the fallback
                c.txContact = !tg.isEmpty() && !tg.equalsIgnoreCase("None") ? num(tg, 0) : 0;
                if (c.txContact <= 0) {
                    // Resolve the Contact cell by contact name or a "TG n" label
                    Integer mapped = idByName.get(slotTg.toLowerCase(Locale.US));
                    if (mapped != null) c.txContact = mapped;
                    else if (slotTg.toUpperCase(Locale.US).startsWith("TG ")) c.txContact = num(slotTg.substring(3), 0);
                }
                // The clone keeps channels that share a list from sharing one array, because the
                // transmit contact may be appended to it below.
                int[] g = tgLists.get(col(f, shift + 9).toLowerCase(Locale.US));
                c.groups = g != null ? g.clone() : new int[0];
                // Digital channels always get squelch 0.
                c.sq = 0;
            } else {
                // RX/TX Tone cells parsed into tone type and subcode
                try { c.rxType = ToneConverter.parseType(col(f, shift + 13)); c.rxSubCode = ToneConverter.parseSubCode(col(f, shift + 13)); } catch (Exception ignored) {}
                try { c.txType = ToneConverter.parseType(col(f, shift + 14)); c.txSubCode = ToneConverter.parseSubCode(col(f, shift + 14)); } catch (Exception ignored) {}
                String sq = col(f, shift + 15).replace("%", "");
                // "Normal" gives 5, blank, Disabled or None give 0, and a percentage maps through
                // (p + 5) / 10 clamped to 0–9, so "45%" gives 5.
                c.sq = sq.equalsIgnoreCase("Normal") ? 5
                        : (sq.isEmpty() || sq.equalsIgnoreCase("Disabled") || sq.equalsIgnoreCase("None")) ? 0
                        : Math.max(0, Math.min(9, (num(sq, 0) + 5) / 10));
                if (c.isM17()) {
                    // The CAN comes from the Colour Code cell, clamped to 0–15.
                    c.cc = Math.max(0, Math.min(15, num(col(f, shift + 6), 0)));
                    c.band = 1;
                    // no analogue tones on M17
                    c.rxType = 0;
                    c.txType = 0;
                    c.rxSubCode = 0;
                    c.txSubCode = 0;
                    // Without an M17 Dest column the destination is cleaned from an empty string.
                    c.m17dest = ChannelStore.Channel.cleanM17Dest(m17c >= 0 ? col(f, m17c) : "");
                }
            }

            String pw = col(f, colPower).toUpperCase(Locale.US);
            // P1 to P4 and LOW read as power 0; every other cell, blanks included, reads as 1.
            c.power = (pw.equals("P1") || pw.equals("P2") || pw.equals("P3")
                    || pw.equals("P4") || pw.equals("LOW")) ? 0 : 1;

            try {
                double lat = Double.parseDouble(col(f, geoC));
                double lon = Double.parseDouble(col(f, geoC + 1));
                // Skip the 0.128/0.008 placeholder and 0/0
                boolean placeholder = Math.abs(lat - 0.128) < 1e-6
                        && Math.abs(lon - 0.008) < 1e-6;
                // Only a real position is kept. The placeholder and 0/0 leave lat and lon at their
                // defaults.
                if (!placeholder && (lat != 0 || lon != 0)) {
                    c.lat = lat; c.lon = lon;
                }
            } catch (Exception ignored) {}

            // Encryption / relay / interrupt columns (older exports may omit)
            if (f.size() > ctypeC) {
                // Encryption is on only for digital rows with a 1; every other case gives 2. The
                // key cell is read regardless of channel type.
                c.encryptSw = c.isDigital() && num(col(f, encSwC), 0) == 1 ? 1 : 2;
                c.encryptKey = col(f, encKeyC);
                int relay = num(col(f, relayC), 2);
                // Relay keeps 0, 1 or 2 and turns anything else into 2.
                c.relay = (relay == 0 || relay == 1 || relay == 2) ? relay : 2;
                c.interrupt = c.isDigital() && num(col(f, intrC), 2) == 1 ? 1 : 2;
                // This Active value is replaced before insert by the number match against the
                // store's current active channel.
                c.active = num(col(f, activeC), 0) == 1;
                c.outSlot = num(col(f, pcOutSlotC), c.outSlot);
                int m = num(col(f, pcModeC), 0);
                c.mode = (m == 3 || m == 4) ? 4 : 0;  // 3 and 4 read back as 4, anything else 0
                // A blank Contact Type defaults to 1 for digital channels and 0 otherwise.
                c.contactType = num(col(f, ctypeC), c.isDigital() ? 1 : 0);
            } else {
                // Rows that don't reach the Contact Type column get the same defaults the full
                // branch would give blank cells.
                c.encryptSw = 2;
                c.relay = 2;
                c.interrupt = 2;
                c.contactType = c.isDigital() ? 1 : 0;
            }
            // The tx contact of a group channel joins its group set
            if (c.isDigital() && c.contactType == 1 && c.txContact > 0
                    && c.groups.length < 32) {
                // For a digital channel of contact type 1, the transmit contact is appended to its
                // groups unless it is already there or the set holds 32.
                boolean have = false;
                for (int g : c.groups) if (g == c.txContact) { have = true; break; }
                if (!have) {
                    c.groups = Arrays.copyOf(c.groups, c.groups.length + 1);
                    c.groups[c.groups.length - 1] = c.txContact;
                }
            }
            if (softSqC >= 0) c.softSq = col(f, softSqC).equalsIgnoreCase("On");
            // The level is clamped to 1–9, with 5 used when the cell doesn't parse.
            if (softSqLevelC >= 0) c.softSqLevel = Math.max(1, Math.min(9, num(col(f, softSqLevelC), 5)));
            // Out-of-band channels are skipped and listed in the summary
            if (ChannelStore.inBand(c.rxFreq) && (c.txFreq == 0 || ChannelStore.inBand(c.txFreq)))
                channels.add(c);
            else skipped.add(c.name + " " + c.freqText(c.rxFreq));
        }
        // Fails when every row was short, unparsable or out of band, before any table is touched.
        if (channels.isEmpty()) throw new Exception("no channels could be read");
        // Renumber to the slot the channel will actually occupy: sort by CSV
        // number, remember the slot and name of the first row per CSV number,
        // then assign slots 1..
        channels.sort((a, b) -> Integer.compare(a.number, b.number));
        // List.sort is stable, so rows with the same CSV number keep their file order and the
        // first one keeps its lead.
        Map<Integer, Integer> slotByCsvId = new HashMap<>();
        Map<Integer, String> nameByCsvId = new HashMap<>();
        for (int i = 0; i < channels.size(); i++) {
            // A repeated CSV number maps to its first row
            if (!slotByCsvId.containsKey(channels.get(i).number)) {
                // Example: CSV numbers 3, 7, 7, 12 get slots 1, 2, 3, 4, and slotByCsvId maps 3→1,
                // 7→2, 12→4.
                slotByCsvId.put(channels.get(i).number, i + 1);
                nameByCsvId.put(channels.get(i).number, channels.get(i).name);
            }
        }
        // After this point, number is the slot. Every lookup by the file's own numbers must go
        // through slotByCsvId.
        for (int i = 0; i < channels.size(); i++) channels.get(i).number = i + 1;

        // Zone members by CSV number from the extras file
        List<List<String>> extraRows = read(new File(dir, EXTRAS));
        Map<String, List<Integer>> extraZones = new HashMap<>();
        for (int i = 1; i < extraRows.size(); i++) {
            // Only zone rows are read here. Notes, flags, nets and contacts are applied later,
            // inside the transaction.
            if (!"zone".equalsIgnoreCase(col(extraRows.get(i), 2))) continue;
            List<Integer> slots = new ArrayList<>();
            for (String part : col(extraRows.get(i), 7).split(";")) {
                // Parts that don't parse or aren't positive are dropped.
                int slot = num(part, -1);
                if (slot > 0) slots.add(slot);
            }
            // Keyed by the unlined zone name, so it can be matched to the Name cell of Zones.csv.
            extraZones.put(unline(col(extraRows.get(i), 3)), slots);
        }
        Map<String, Integer> slotByName = new HashMap<>();
        // A name used by several channels resolves to the lowest slot, since channels are already
        // in slot order.
        for (ChannelStore.Channel c : channels)
            if (!slotByName.containsKey(c.name.toLowerCase(Locale.US)))
                slotByName.put(c.name.toLowerCase(Locale.US), c.number);

        List<ChannelStore.Zone> zones = new ArrayList<>();
        for (int i = 1; i < zoneRows.size(); i++) {
            List<String> f = zoneRows.get(i);
            // Rows without a zone name are ignored.
            if (f.isEmpty() || col(f, 0).isEmpty()) continue;
            ChannelStore.Zone z = new ChannelStore.Zone();
            z.name = col(f, 0);
            List<Integer> nums = new ArrayList<>();
            for (int c = 1; c < f.size(); c++) {
                String ch = col(f, c);
                if (ch.isEmpty()) continue;
                // Resolve by channel name; a "..|NAME" cell falls back to the
                // name after the last '|'
                Integer slot = slotByName.get(ch.toLowerCase(Locale.US));
                if (slot == null && ch.contains("|"))
                    slot = slotByName.get(ch.substring(ch.lastIndexOf('|') + 1).toLowerCase(Locale.US));
                if (slot != null) nums.add(slot);
            }
            // When the extras list this zone's members by number and they name
            // the same channels in the same order, use those exact slots
            List<Integer> exact = extraZones.get(z.name);
            // Duplicate names are why this exists. With two channels named Simplex at CSV numbers
            // 5 and 9, name lookup gives the first slot twice, while extras "5;9" names simplex,
            // simplex and matches the Zones.csv cells, so both exact slots are used.
            if (exact != null) {
                List<String> wanted = new ArrayList<>();
                for (int c = 1; c < f.size(); c++)
                    if (!col(f, c).isEmpty())
                        wanted.add(col(f, c).toLowerCase(Locale.US));
                List<String> got = new ArrayList<>();
                List<Integer> slots = new ArrayList<>();
                boolean ok = true;
                for (int n : exact) {
                    String nm = nameByCsvId.get(n);
                    Integer slot = slotByCsvId.get(n);
                    // An unknown CSV number, such as one skipped as out of band, makes the exact
                    // list unusable, and the name-based members stay.
                    if (nm == null || slot == null) { ok = false; break; }
                    got.add(nm.toLowerCase(Locale.US));
                    slots.add(slot);
                }
                // Lists of lower-cased names are compared in order, so a reordered or truncated
                // zone keeps the name-based result.
                if (ok && got.equals(wanted)) nums = slots;
            }
            z.numbers = new int[nums.size()];
            for (int k = 0; k < z.numbers.length; k++) z.numbers[k] = nums.get(k);
            zones.add(z);
        }

        // The restored channel with the store's current active number becomes active
        int restoredActive = store.activeNumber();
        SQLiteDatabase db = store.getWritableDatabase();
        int dirImported = 0;
        int notesImported = 0, netsImported = 0;
        // All deletes and inserts run in one transaction, and ending it without
        // setTransactionSuccessful rolls them back, so an exception leaves the old tables in
        // place.
        db.beginTransaction();
        try {
            db.delete("channels", null, null);
            db.delete("contacts", null, null);
            db.delete("zones", null, null);
            for (ChannelStore.Channel c : channels) {
                // Resetting the id makes insert create a new row instead of reusing the row id
                // from the file.
                c.id = 0;
                // Active is exclusive in the DB; match by number, not row id
                c.active = c.number == restoredActive;
                store.insert(c);
            }
            // Contacts from Contacts.csv go in first, so the extras contact rows below can find
            // and update them.
            for (ChannelStore.Contact c : imported) store.insertContact(c);
            // Directory extras (callsigns, notes, homes, pager, RICs) from the
            // extras contact rows - fills in stored contacts by number/type
            // (name first), adds the ones that are missing
            for (int i = 1; i < extraRows.size(); i++) {
                List<String> f = extraRows.get(i);
                if (!"contact".equalsIgnoreCase(col(f, 2))) continue;
                int num = num(col(f, 0), 0);
                int type = num(col(f, 6), 0);
                String cname = col(f, 1);
                ChannelStore.Contact c = null;
                // A match needs a positive number. The same number and type with the same name is
                // tried first, then the same number and type under any name.
                if (num > 0) {
                    for (ChannelStore.Contact e : imported)
                        if (e.number == num && e.type == type && e.name.equalsIgnoreCase(cname)) { c = e; break; }
                    if (c == null) for (ChannelStore.Contact e : imported)
                        if (e.number == num && e.type == type) { c = e; break; }
                }
                if (c != null) {
                    applyContactRow(c, f);
                    store.updateContact(c);
                    dirImported++;
                } else {
                    c = new ChannelStore.Contact();
                    // Negative numbers are stored as 0. The new contact is kept only if it has a
                    // radio ID, callsign or RICs.
                    c.number = Math.max(0, num);
                    c.type = type;
                    c.name = cname;
                    applyContactRow(c, f);
                    if (c.number > 0 || !c.callsign.isEmpty() || !c.rics.isEmpty()) {
                        store.insertContact(c);
                        imported.add(c);
                        dirImported++;
                    }
                }
            }
            // Zones are saved as new rows, and their numbers are the slots computed above.
            for (ChannelStore.Zone z : zones) { z.id = 0; store.saveZone(z); }
            // Notes, flags and nets from the extras, by the restored slot
            db.delete("nets", null, null);
            for (int i = 1; i < extraRows.size(); i++) {
                List<String> f = extraRows.get(i);
                // Rows are tied to channels through their CSV number. Unknown or empty numbers,
                // zone rows among them, find no channel and are skipped.
                Integer slot = slotByCsvId.get(num(col(f, 0), -1));
                ChannelStore.Channel c = slot == null ? null : store.byNumber(slot);
                if (c == null) continue;
                if ("notes".equalsIgnoreCase(col(f, 2))) {
                    c.notes = unline(col(f, 7)); store.update(c); notesImported++;
                } else if ("rxonly".equalsIgnoreCase(col(f, 2))) {
                    c.rxOnly = true; store.update(c);
                } else if ("monitor".equalsIgnoreCase(col(f, 2))) {
                    c.monitor = true; store.update(c);
                } else if ("net".equalsIgnoreCase(col(f, 2))) {
                    NetFinder.Manual s = new NetFinder.Manual();
                    s.channelId = c.id;
                    s.channel = c.number;
                    s.name = unline(col(f, 3));
                    // Bit 0 of the day mask is always cleared, and the row is skipped when no
                    // other day bit remains.
                    s.days = num(col(f, 4), 0) & 0xfe;
                    String[] hm = col(f, 5).split(":");
                    // "19:30" gives 1170 minutes. A cell that isn't H:M gives 0, and other values
                    // are clamped to 0–1439.
                    s.minute = hm.length == 2 ? Math.max(0, Math.min(1439,
                            num(hm[0], 0) * 60 + num(hm[1], 0))) : 0;
                    // The duration defaults to 60 and is clamped to 5–600 minutes.
                    s.durationMin = Math.max(5, Math.min(600, num(col(f, 6), 60)));
                    s.notes = unline(col(f, 7));
                    if (s.days != 0 && !s.name.isEmpty()) {
                        store.saveNet(s);
                        netsImported++;
                    }
                }
            }
            // Talkgroup lists back into the store
            if (!tgLists.isEmpty()) {
                // The stored lists are replaced only when the file yielded at least one list;
                // otherwise the existing ones are left alone.
                db.delete("tglists", null, null);
                for (int i = 1; i < tgRows.size(); i++) {
                    List<String> f = tgRows.get(i);
                    String name = col(f, 0);
                    // Lists are saved in file order under their original-case names, and lists
                    // whose members all failed to resolve are skipped.
                    int[] ids = tgLists.get(name.toLowerCase(java.util.Locale.US));
                    if (name.isEmpty() || ids == null || ids.length == 0) continue;
                    ChannelStore.TgList l = new ChannelStore.TgList();
                    l.name = name;
                    l.tgs = ids;
                    store.saveTgList(l);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // The longer summary with note, net and directory counts is used only when the extras file
        // had at least one data row.
        boolean hasExtras = extraRows.size() > 1;
        String summary = hasExtras
                ? Txt.s(R.string.channels_backup_restored_extras,
                        channels.size(), imported.size(), zones.size(),
                        sourceName, notesImported,
                        netsImported, dirImported)
                : Txt.s(R.string.channels_backup_restored,
                        channels.size(), imported.size(), zones.size(),
                        sourceName);
        // At most five skipped channels are named, followed by "…" when there are more, next to
        // the bands the detected device profile supports.
        if (!skipped.isEmpty()) summary += "\n"
                + Txt.s(R.string.channels_backup_skipped, skipped.size(),
                DeviceProfile.detect().bandsText(),
                String.join(", ", skipped.subList(0, Math.min(5, skipped.size())))
                        + (skipped.size() > 5 ? " …" : ""));
        return summary;
    }
}
