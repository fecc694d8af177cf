/*
 * Packs a list of channels, plus optional notes and per-channel nets, into a pipe-separated text
 * payload, and reads that payload back with filtering. The payload is deflated and wrapped in
 * Base64 between the SDCP1: and :END markers, so a share message can carry it inside surrounding
 * text. Outgoing text goes lines() → code() → shareText(). Incoming text goes read() → fromCode()
 * → parseLines(), falling back to fromChirp(). Both importers fill channels, and record each
 * rejected row as a message in skipped. A CHIRP CSV exporter keeps only analog channels and maps
 * their tones to CHIRP's Tone/TSQL/DTCS/Cross columns.
 */
package com.zalbemex;

import com.zalbemex.radio.i18n.Txt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Un paquet de channels portable, en dos formes:
 * <ul>
 *   <li><b>El codi (SDCP1)</b>: una cadena ASCII curta que viatja com un missatge.
 *       És el payload text compactat (DEFLATE) i passat a Base64 URL-safe.</li>
 *   <li><b>El text complet</b> (<code>lines()</code>/<code>parseLines()</code>): el
 *       payload que el codi porta a dins, amb una capçalera <code>v1|nom</code> i una
 *       fila <code>c|...</code> per canal.</li>
 * </ul>
 * També llegeix i escriu CSV de CHIRP.
 */
public final class Codeplug {

    /**
     * Replaced on import by the v1 header of a code, or by the file name (or a fixed fallback) for
     * CHIRP.
     */
    public String name = "Channels";
    /**
     * On import, holds only rows that passed the DMR and band filters; rejected rows go to skipped
     * instead.
     */
    public final List<ChannelStore.Channel> channels = new ArrayList<>();

    // Motius pels quals s'han omès canals de la darrera importació.
    public final List<String> skipped = new ArrayList<>();

    /** De quin format s'ha llegit el paquet: codi projecte, "CHIRP"… */
    public String format = "SignalDeck";

    /** Reunions per canal, amb el canal com a clau per identitat. */
    public final java.util.IdentityHashMap<ChannelStore.Channel, java.util.List<com.solravio.NetFinder.Manual>>
            nets = new java.util.IdentityHashMap<>();

    /**
     * Returns a fresh empty list when the channel has no entry, so adding to that result does not
     * store anything in nets.
     */
    public java.util.List<com.solravio.NetFinder.Manual> netsOf(ChannelStore.Channel c) {
        java.util.List<com.solravio.NetFinder.Manual> n = nets.get(c);
        return n == null ? new java.util.ArrayList<>() : n;
    }

    /** Algun canal amb apunts o reunions. */
    public boolean hasNotesOrNets() {
        // Stops at the first channel with non-empty notes or at least one net; an empty channel
        // list gives false.
        for (ChannelStore.Channel c : channels)
            if (!c.notes.isEmpty() || !netsOf(c).isEmpty()) return true;
        return false;
    }

    // ---- capçaleres i marcadors ----

    static final String START = "SDCP1:";        // el codi (payload)
    /**
     * fromCode looks for END only after START, so any text before, between or after the markers is
     * ignored.
     */
    static final String END = ":END";

    // escapament dels camps separats per |
    private static String esc(String s) {
        // % is escaped first so the %7C and %0A it produces are not escaped again; \r is dropped.
        // Example: "a|b%" becomes "a%7Cb%25".
        return s == null ? "" : s.replace("%", "%25").replace("|", "%7C").replace("\n", "%0A").replace("\r", "");
    }
    private static String esc2(String s) {
        // Net entries use ',' between their fields and ';' between entries, so both must also be
        // escaped inside a net's name and notes.
        return esc(s).replace(",", "%2C").replace(";", "%3B"); // camps de reunió
    }
    private static String unesc2(String s) {
        // Undoes esc2 by restoring ',' and ';' first, then applying the plain unescape.
        return unesc(s.replace("%2C", ",").replace("%3B", ";"));
    }
    private static String unesc(String s) {
        // %25 is restored last, so an escaped literal "%7C" (written as "%257C") comes back as
        // "%7C" and not as "|".
        return s.replace("%0A", "\n").replace("%7C", "|").replace("%25", "%");
    }

    /**
     * Leaves the notes and nets fields empty.
     */
    static String lines(Codeplug cp, boolean withGps) { return lines(cp, withGps, false, false); }

    /**
     * Una línia per canal, camps separats per |.
     * Els apunts i reunions només s'hi posen si es demanen.
     */
    static String lines(Codeplug cp, boolean withGps, boolean withNotes, boolean withNets) {
        // The header line is what parseLines recognises by its first field "v1", and what fromCode
        // checks with startsWith("v1|").
        StringBuilder sb = new StringBuilder("v1|").append(esc(cp.name)).append('\n');
        for (ChannelStore.Channel c : cp.channels) {
            // Group numbers are joined with ';', e.g. {1, 5, 9} gives "1;5;9"; no groups gives an
            // empty field.
            StringBuilder grps = new StringBuilder();
            for (int g : c.groups) {
                if (grps.length() > 0) grps.append(';');
                grps.append(g);
            }
            // Field positions 0 to 22 must match the f[] indexes in parseLines exactly; softSq is
            // written as 1 or 0 because parseLines only accepts "1" as true.
            sb.append("c|").append(esc(c.name)).append('|')
              .append(c.type).append('|').append(c.rxFreq).append('|').append(c.txFreq).append('|')
              .append(c.power).append('|').append(c.band).append('|').append(c.sq).append('|')
              .append(c.rxType).append('|').append(c.rxSubCode).append('|')
              .append(c.txType).append('|').append(c.txSubCode).append('|').append(c.relay).append('|')
              .append(c.mode).append('|').append(c.cc).append('|').append(c.inSlot)
              .append('|').append(c.outSlot).append('|').append(c.contactType).append('|')
              .append(c.txContact).append('|').append(grps).append('|').append(c.interrupt)
              .append('|').append(c.softSq ? 1 : 0).append('|').append(c.softSqLevel)
              .append('|');
            // Fields 23–25 hold lat, lon and location, with Locale.US forcing a dot decimal that
            // Double.parseDouble can read. Without GPS, or at 0,0, all three are left empty, and
            // the location is dropped too.
            if (withGps && (c.lat != 0 || c.lon != 0)) {
                sb.append(String.format(java.util.Locale.US, "%.5f|%.5f|%s",
                        c.lat, c.lon, esc(c.location)));
            } else {
                sb.append("||");
            }
            // Field 26 is notes and field 27 is nets, so every row has 28 fields even when both
            // are empty.
            sb.append('|').append(withNotes ? esc(c.notes) : "");
            // camp 28: reunions, cada una name,days,min,dur,notes separat per ';'
            sb.append('|');
            if (withNets) {
                boolean firstN = true;
                for (com.solravio.NetFinder.Manual n : cp.netsOf(c)) {
                    if (!firstN) sb.append(';');
                    firstN = false;
                    // Each net is written as name,days,minute,duration,notes; only name and notes
                    // are free text that needs esc2.
                    sb.append(esc2(n.name)).append(',').append(n.days).append(',').append(n.minute)
                            .append(',').append(n.durationMin).append(',').append(esc2(n.notes));
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Rebuilds a package line by line. Lines that are neither the header nor a long-enough channel
     * row are ignored without a skip message.
     */
    static Codeplug parseLines(String s) {
        Codeplug cp = new Codeplug();
        for (String line : s.split("\n")) {
            // The -1 limit keeps trailing empty fields; without it a row with empty location,
            // notes and nets would shrink below 26 fields and be ignored.
            String[] f = line.split("\\|", -1);
            if (f.length >= 2 && f[0].equals("v1")) {
                cp.name = unesc(f[1]);
                continue;
            }
            // Requiring 26 fields keeps rows without the notes and nets fields readable; the later
            // f.length checks guard fields 26 and 27.
            if (f.length < 26 || !f[0].equals("c")) continue;
            try {
                ChannelStore.Channel c = new ChannelStore.Channel();
                c.name = unesc(f[1]);
                c.type = pi(f[2]);
                c.rxFreq = pi(f[3]);
                c.txFreq = pi(f[4]);
                c.power = pi(f[5]);
                c.band = pi(f[6]);
                c.sq = pi(f[7]);
                c.rxType = pi(f[8]);
                c.rxSubCode = pi(f[9]);
                c.txType = pi(f[10]);
                c.txSubCode = pi(f[11]);
                c.relay = pi(f[12]);
                c.mode = pi(f[13]);
                c.cc = pi(f[14]);
                c.inSlot = pi(f[15]);
                c.outSlot = pi(f[16]);
                c.contactType = pi(f[17]);
                c.txContact = pi(f[18]);
                java.util.List<Integer> grps = new ArrayList<>();
                // An empty groups field yields no groups; blank pieces between ';' are skipped.
                for (String g : f[19].split(";")) {
                    if (!g.trim().isEmpty()) grps.add(pi(g.trim()));
                }
                c.groups = new int[grps.size()];
                for (int i = 0; i < c.groups.length; i++) c.groups[i] = grps.get(i);
                c.interrupt = pi(f[20]);
                c.softSq = "1".equals(f[21]);
                c.softSqLevel = pi(f[22]);
                // Coordinates are set only when both are present; otherwise lat and lon keep the
                // Channel defaults.
                if (!f[23].isEmpty() && !f[24].isEmpty()) {
                    c.lat = Double.parseDouble(f[23]);
                    c.lon = Double.parseDouble(f[24]);
                }
                c.location = unesc(f[25]);
                if (f.length > 26) c.notes = unesc(f[26]);
                // reunions (camp opcional)
                if (f.length > 27 && !f[27].isEmpty()) {
                    java.util.List<com.solravio.NetFinder.Manual> ns = new ArrayList<>();
                    for (String e : f[27].split(";")) {
                        String[] p = e.split(",", -1);
                        if (p.length < 5) continue;
                        com.solravio.NetFinder.Manual m =
                                new com.solravio.NetFinder.Manual();
                        m.name = unesc2(p[0]);
                        // Bit 0 of days is cleared. Minute is clamped to 0–1439 (1500 becomes
                        // 1439) and duration to 5–600 (0 becomes 5).
                        m.days = pi(p[1]) & 0xFE;
                        m.minute = Math.max(0, Math.min(1439, pi(p[2])));
                        m.durationMin = Math.max(5, Math.min(600, pi(p[3])));
                        m.notes = unesc2(p[4]);
                        // Nets left with no day bits or with an empty name are dropped; too-short
                        // entries are skipped above.
                        if (m.days != 0 && !m.name.isEmpty()) ns.add(m);
                    }
                    // The map is keyed by this exact Channel object, as nets is an
                    // IdentityHashMap.
                    if (!ns.isEmpty()) cp.nets.put(c, ns);
                }
                // un paquet mai porta xifratge
                c.encryptSw = 2;
                c.encryptKey = "";
                // un canal DMR no entra a una màquina que no en parla: s'apunta, no enganxa
                if (c.isDigital() && !com.zalbemex.DeviceProfile.detect().dmr()) {
                    cp.skipped.add(Txt.s(R.string.channels_codeplug_skip_dmr, c.name));
                } else if (ChannelStore.inBand(c.rxFreq)
                        && (c.txFreq == 0 || ChannelStore.inBand(c.txFreq))) {
                    cp.channels.add(c);
                } else {
                    // fora de banda: s'apunta com a omès
                    cp.skipped.add(Txt.s(R.string.channels_codeplug_skip_outside, c.name, com.zalbemex.DeviceProfile.detect().bandsText()));
                }
            } catch (RuntimeException ignored) {
                // Any parse failure, such as a NumberFormatException from pi, skips just this row
                // with a generic message and moves on to the next line.
                cp.skipped.add(Txt.s(R.string.channels_codeplug_skip_line));
            }
        }
        return cp;
    }

    /** Parseja un camp enter, sense espais als extrems. */
    private static int pi(String s) { return Integer.parseInt(s.trim()); }

    // ---- codi (payload compactat) ----

    /** Empaqueta un paquet en el codi (sense xifrar-lo). */
    public static String code(Codeplug cp, boolean withGps) { return code(cp, withGps, false, false); }

    /**
     * Encodes the text as UTF-8, deflates it at best compression, and wraps the URL-safe unpadded
     * Base64 of the result between START and END.
     */
    public static String code(Codeplug cp, boolean withGps, boolean withNotes, boolean withNets) {
        byte[] in = lines(cp, withGps, withNotes, withNets).getBytes(StandardCharsets.UTF_8);
        Deflater d = new Deflater(Deflater.BEST_COMPRESSION);
        d.setInput(in);
        d.finish();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!d.finished()) bo.write(buf, 0, d.deflate(buf));
        d.end();
        return START + Base64.getUrlEncoder().withoutPadding().encodeToString(bo.toByteArray()) + END;
    }

    /** Extreu un paquet d'un codi, encara que hi hagi text al voltant. */
    public static Codeplug fromCode(String code) {
        if (code == null) return null;
        int a = code.indexOf(START);
        if (a < 0) return null;
        // Returns null if either marker is missing, so non-code text can fall through to the CHIRP
        // reader in read().
        int b = code.indexOf(END, a + START.length());
        if (b < 0) return null;
        // Removes every character outside the URL-safe Base64 alphabet, so line breaks or spaces
        // inserted by a messenger do not break decoding.
        String b64 = code.substring(a + START.length(), b).replaceAll("[^A-Za-z0-9_-]", "");
        try {
            byte[] zip = Base64.getUrlDecoder().decode(b64);
            Inflater inf = new Inflater();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try {
                inf.setInput(zip);
                byte[] buf = new byte[4096];
                // The loop breaks when inflate produces nothing but wants more input or a dictionary,
                // so a truncated code cannot loop forever. It also stops once output passes 2,000,000
                // bytes.
                while (!inf.finished()) {
                    int n = inf.inflate(buf);
                    if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break;
                    bo.write(buf, 0, n);
                    if (bo.size() > 2_000_000) break;
                }
            } finally {
                inf.end();
            }
            String txt = bo.toString("UTF-8");
            // Whatever was inflated is parsed only if it starts with the v1 header; otherwise the
            // code is rejected with null.
            return txt.startsWith("v1|") ? parseLines(txt) : null;
        } catch (IllegalArgumentException | DataFormatException | java.io.UnsupportedEncodingException e) {
            return null;
        }
    }

    // ---- presentació del tons ----

    /** To llegible, o buit si no n'hi ha. */
    public static String tone(int type, int sub) {
        // Type 1 is shown as a frequency with one decimal; a non-positive value from ctcssHz gives
        // "".
        if (type == 1) {
            double f = com.zalbemex.radio.dsp.ToneTable.ctcssHz(sub);
            return f > 0 ? String.format(java.util.Locale.US, "%.1f", f) : "";
        }
        // Types 2 and 3 use the table's label; the "—" placeholder is turned into "" so callers
        // can test isEmpty().
        if (type == 2 || type == 3) {
            String l = com.zalbemex.radio.dsp.ToneTable.toneLabel(type, sub);
            return l.equals("—") ? "" : l;
        }
        return "";
    }

    // ---- text compartible a l'abast ----

    /** Text compartible: llista llegible dels canals i el codi al final. */
    public static String shareText(Codeplug cp, boolean withGps) { return shareText(cp, withGps, false, false); }

    public static String shareText(Codeplug cp, boolean withGps, boolean withNotes, boolean withNets) {
        StringBuilder sb = new StringBuilder();
        sb.append(Txt.p(R.plurals.channels_codeplug_share_head, cp.channels.size(), cp.name, cp.channels.size())).append("\n\n");
        String sep = Txt.s(R.string.channels_codeplug_sep);
        int i = 1;
        for (ChannelStore.Channel c : cp.channels) {
            // rxFreq is in Hz, so 145500000 prints as "145.5000 MHz".
            sb.append(i++).append(". ").append(c.name).append("  ")
              .append(String.format(java.util.Locale.US, "%.4f", c.rxFreq / 1e6)).append(" MHz");
            // The difference is taken in long so two large int frequencies cannot overflow.
            long shift = (long) c.txFreq - c.rxFreq;
            if (c.rxOnly || c.txFreq == 0) {
                sb.append(sep).append(Txt.s(R.string.channels_codeplug_rx_only));
            } else if (shift != 0) {
                // Example: rx 145600000 and tx 145000000 give shift −600000, printed as "−0.6000"
                // with U+2212, and the TX frequency as "145.0000".
                sb.append(sep).append(Txt.s(R.string.channels_codeplug_offset,
                        String.format(java.util.Locale.US, "%s%.4f", shift > 0 ? "+" : "\u2212", Math.abs(shift) / 1e6),
                        String.format(java.util.Locale.US, "%.4f", c.txFreq / 1e6)));
            }
            if (c.isDigital()) {
                // inSlot is shown one-based, so inSlot 0 prints as TS1.
                sb.append(sep).append("DMR CC").append(c.cc).append(" TS").append(c.inSlot + 1);
                // A contact of 0 or less is not shown; contactType 0 uses the private-call text,
                // and every other type prints "TG n".
                if (c.txContact > 0) sb.append(sep)
                        .append(c.contactType == 0 ? Txt.s(R.string.channels_codeplug_private_call, c.txContact) : "TG " + c.txContact);
            } else {
                String tx = tone(c.txType, c.txSubCode);
                String rx = tone(c.rxType, c.rxSubCode);
                sb.append(sep).append(c.band == 0 ? Txt.s(R.string.channels_codeplug_fm_narrow) : "FM");
                if (!tx.isEmpty()) sb.append(sep).append(Txt.s(R.string.channels_codeplug_tone, tx));
                // The receive tone is listed only when it differs from the transmit tone, so a
                // symmetric tone appears once.
                if (!rx.isEmpty() && !rx.equals(tx)) sb.append(sep).append(Txt.s(R.string.channels_codeplug_rx_tone, rx));
            }
            if (withGps && (c.lat != 0 || c.lon != 0))
                sb.append(String.format(java.util.Locale.US, " (%.4f, %.4f)", c.lat, c.lon));
            sb.append('\n');
            if (withNotes && !c.notes.isEmpty()) {
                // Continuation lines of multi-line notes are indented three spaces under the
                // channel line.
                sb.append(Txt.s(R.string.channels_codeplug_notes, c.notes.replace("\n", "\n   "))).append('\n');
            }
            if (withNets) {
                for (com.solravio.NetFinder.Manual n : cp.netsOf(c)) {
                    sb.append(n.notes.isEmpty()
                            ? Txt.s(R.string.channels_codeplug_net, n.name, com.solravio.NetFinder.when(n), n.durationMin)
                            : Txt.s(R.string.channels_codeplug_net_notes, n.name, com.solravio.NetFinder.when(n), n.durationMin, n.notes))
                      .append('\n');
                }
            }
        }
        sb.append('\n').append(Txt.s(R.string.channels_codeplug_share_footer)).append('\n');
        // The code is built with the same flags as the readable list and placed last, so the whole
        // message can be pasted back and fromCode finds it.
        sb.append(code(cp, withGps, withNotes, withNets)).append('\n');
        return sb.toString();
    }

    // ---- exportació CHIRP ----

    static final String CHIRP_HEADER =
            "Location,Name,Frequency,Duplex,Offset,Tone,rToneFreq,cToneFreq,"
            + "DtcsCode,DtcsPolarity,RxDtcsCode,CrossMode,Mode,TStep,Skip,Power,Comment,"
            + "URCALL,RPT1CALL,RPT2CALL,DVCODE";

    /**
     * Location numbers count only the exported rows, so they stay consecutive after digital
     * channels are skipped.
     */
    public static String chirpCsv(Codeplug cp) {
        StringBuilder sb = new StringBuilder(CHIRP_HEADER).append("\r\n");
        int loc = 1;
        for (ChannelStore.Channel c : cp.channels) {
            if (c.isDigital()) continue; // només canals analògics
            long shift = (long) c.txFreq - c.rxFreq;
            boolean simplex = c.txFreq == 0 || c.rxOnly;
            // Example: rx 145600000 and tx 145000000 give "-" with offset "0.600000". Rx 145500000
            // and tx 435000000 differ by more than 20 MHz, which gives "split", and the offset
            // column then holds the TX frequency "435.000000".
            String duplex = simplex ? "off"
                    : shift == 0 ? ""
                    : Math.abs(shift) > 20_000_000 ? "split"           // desplaçament > 20 MHz: freqüència TX directa
                    : (shift > 0 ? "+" : "-");
            String offset = (simplex || shift == 0) ? "0.000000"
                    : mhz(duplex.equals("split") ? c.txFreq : Math.abs(shift));
            // tons: elegim el mode de CHIRP que reprodueixi el canal
            boolean tx = c.txType == 1, rx = c.rxType == 1;
            // A DCS side counts only when ToneTable has a code for its index; otherwise that side
            // exports as having no tone.
            boolean dcsTx = (c.txType == 2 || c.txType == 3) && dcsOk(c.txSubCode), dcsRx = (c.rxType == 2 || c.rxType == 3) && dcsOk(c.rxSubCode);
            // These defaults fill the CHIRP columns a mode does not use.
            String mode = "", rTone = "88.5", cTone = "88.5", dcs = "023", rxDcsCode = "023", crossMode = "Tone->Tone";
            // The first letter is TX polarity and the second RX: tx type 3 with rx type 2 gives
            // "RN".
            String dtcsPol = (c.txType == 3 ? "R" : "N") + (c.rxType == 3 ? "R" : "N");
            // Tone means CTCSS on transmit only, with no receive tone of either kind.
            if (tx && !rx && !dcsRx) {
                mode = "Tone"; rTone = tone(c.txType, c.txSubCode);
            } else if (tx && rx && c.txSubCode == c.rxSubCode) {
                mode = "TSQL"; rTone = cTone = tone(c.txType, c.txSubCode);
            } else if (dcsTx && dcsRx && c.txSubCode == c.rxSubCode) {
                mode = "DTCS"; dcs = rxDcsCode = com.zalbemex.radio.dsp.ToneTable.dcsCode(c.txSubCode);
            } else if (tx || rx || dcsTx || dcsRx) {
                mode = "Cross"; crossMode = (tx ? "Tone" : dcsTx ? "DTCS" : "") + "->" + (rx ? "Tone" : dcsRx ? "DTCS" : "");
                if (tx) rTone = tone(c.txType, c.txSubCode);
                if (rx) cTone = tone(c.rxType, c.rxSubCode);
                dcs = dcsTx ? com.zalbemex.radio.dsp.ToneTable.dcsCode(c.txSubCode) : "023";
                rxDcsCode = dcsRx ? com.zalbemex.radio.dsp.ToneTable.dcsCode(c.rxSubCode) : "023";
            }
            // TStep is fixed at 5.00 and Skip is left empty. Power 0 maps to 1.0W and any other
            // value to 5.0W. The location goes into Comment, and the last four columns stay empty.
            sb.append(loc++).append(',').append(csv(c.name)).append(',').append(mhz(c.rxFreq)).append(',')
              .append(duplex).append(',').append(offset).append(',').append(mode).append(',')
              .append(rTone).append(',').append(cTone).append(',').append(dcs).append(',')
              .append(dtcsPol).append(',').append(rxDcsCode).append(',').append(crossMode).append(',')
              .append(c.band == 0 ? "NFM" : "FM").append(',').append("5.00").append(',') // TStep
              .append(',')                                                                // Skip
              .append(c.power == 0 ? "1.0W" : "5.0W").append(',')
              .append(csv(c.location)).append(",,,,\r\n");                                // comment…DVCODE
        }
        return sb.toString();
    }

    /** Índex DCS amb codi a ToneTable. */
    private static boolean dcsOk(int index) {
        return com.zalbemex.radio.dsp.ToneTable.dcsCode(index) != null;
    }

    /**
     * Converts Hz to MHz with six decimals, e.g. 145500000 gives "145.500000".
     */
    private static String mhz(long hz) {
        return String.format(java.util.Locale.US, "%.6f", hz / 1e6);
    }

    private static String csv(String s) {
        if (s == null) return "";
        // A value with a comma or quote is wrapped in quotes, with inner quotes doubled, so
        // splitCsv reads it back as one field.
        if (s.contains(",") || s.contains("\"")) return "\"" + s.replace("\"", "\"\"") + "\"";
        return s;
    }

    // ---- importació CHIRP ----

    /** Parseja un CSV CHIRP; null si el text no sembla CHIRP. */
    public static Codeplug fromChirp(String text, String fileName) {
        if (text == null) return null;
        String[] lines = text.replace("\r", "").split("\n");
        // la capçalera ha de ser clarament CHIRP
        int h = -1;
        // Only the first five lines are searched for the header. Columns are then looked up by
        // name, so their order in the file does not matter.
        for (int i = 0; i < lines.length && i < 5; i++)
            if (lines[i].startsWith("Location,") && lines[i].contains("Frequency")) { h = i; break; }
        if (h < 0) return null;
        java.util.List<String> cols = splitCsv(lines[h]);
        Codeplug cp = new Codeplug();
        cp.name = fileName == null || fileName.isEmpty() ? "CHIRP import" : fileName;
        cp.format = "CHIRP";
        for (int i = h + 1; i < lines.length; i++) {
            if (lines[i].trim().isEmpty()) continue;
            java.util.List<String> v = splitCsv(lines[i]);
            java.util.function.Function<String, String> f = name -> {
                int idx = cols.indexOf(name);
                // Missing columns and short rows both yield "", so an absent Offset or Power falls
                // into the defaults below.
                return idx >= 0 && idx < v.size() ? v.get(idx).trim() : "";
            };
            try {
                ChannelStore.Channel c = new ChannelStore.Channel();
                // Every imported row becomes type 1, since only analog rows are accepted.
                c.type = 1;
                c.name = f.apply("Name");
                if (c.name.isEmpty()) c.name = "CH " + f.apply("Location");
                // MHz text becomes Hz rounded to the nearest unit, e.g. "146.520000" gives
                // 146520000.
                double rx = Double.parseDouble(f.apply("Frequency")) * 1e6;
                c.rxFreq = (int) Math.round(rx);
                String duplex = f.apply("Duplex");
                double off = f.apply("Offset").isEmpty() ? 0 : Double.parseDouble(f.apply("Offset"));
                // "+" and "-" apply the offset to rx, "split" uses the offset as the TX frequency,
                // and "off" gives 0 (receive only). Anything else, including empty, is simplex.
                // Example: 146940000 with "-" 0.6 gives 146340000.
                c.txFreq = (int) (duplex.equals("+") ? c.rxFreq + Math.round(off * 1e6)
                        : duplex.equals("-") ? c.rxFreq - Math.round(off * 1e6)
                        : duplex.equals("split") ? Math.round(off * 1e6)
                        : duplex.equals("off") ? 0 : c.rxFreq);
                c.band = f.apply("Mode").equalsIgnoreCase("NFM") ? 0 : 1;
                String pw = f.apply("Power");
                // Empty power, "High", a value starting 3–9 or a two-digit value gives 1. "1.0W",
                // "2.0W", "0.5W" and "Low" give 0.
                c.power = pw.isEmpty() ? 1
                        : pw.matches("(?i)^(high|[3-9].*|[1-9][0-9].*)") ? 1 : 0;
                // tons (índex CTCSS / índex DCS de ToneTable)
                String tone = f.apply("Tone");
                String cross = f.apply("CrossMode"), pol = f.apply("DtcsPolarity");
                // DtcsPolarity is two letters, TX then RX; 'R' marks reversed polarity.
                int txR = pol.length() > 0 && pol.charAt(0) == 'R' ? 1 : 0;
                int rxR = pol.length() > 1 && pol.charAt(1) == 'R' ? 1 : 0;
                int rTone = ctcssIndex(f.apply("rToneFreq")); // tx
                int cTone = ctcssIndex(f.apply("cToneFreq")); // rx (TSQL, Cross->Tone)
                int txDcs = dcs(f.apply("DtcsCode"));
                // A blank RxDtcsCode falls back to DtcsCode, so a single DCS code serves both
                // sides.
                int rxDcs = dcs(f.apply("RxDtcsCode").isEmpty() ? f.apply("DtcsCode") : f.apply("RxDtcsCode"));
                if (tone.equals("Tone")) {
                    c.txType = 1; c.txSubCode = rTone;                 // només TX CTCSS
                } else if (tone.equals("TSQL")) {
                    c.rxType = c.txType = 1;                           // tons simètrics
                    // TSQL prefers cToneFreq and uses rToneFreq only when cToneFreq does not match
                    // a table entry.
                    c.rxSubCode = c.txSubCode = cTone >= 0 ? cTone : rTone;
                } else if (tone.equals("DTCS")) {
                    c.txType = txR != 0 ? 3 : 2;                       // polaritat R -> tipus 3
                    c.rxType = rxR != 0 ? 3 : 2;
                    c.txSubCode = txDcs;
                    c.rxSubCode = rxDcs >= 0 ? rxDcs : txDcs;
                } else if (tone.equals("Cross")) {
                    // A missing CrossMode is read as "Tone->Tone"; a side that is neither Tone nor
                    // DTCS keeps no tone.
                    if (cross.isEmpty()) cross = "Tone->Tone";
                    String[] seg = cross.split("->", -1);
                    String ctx = seg[0], crx = seg.length > 1 ? seg[1] : "";
                    if (ctx.equals("Tone")) { c.txType = 1; c.txSubCode = rTone; }
                    else if (ctx.equals("DTCS")) { c.txType = txR != 0 ? 3 : 2; c.txSubCode = txDcs; }
                    if (crx.equals("Tone")) { c.rxType = 1; c.rxSubCode = cTone; }
                    else if (crx.equals("DTCS")) { c.rxType = rxR != 0 ? 3 : 2; c.rxSubCode = rxDcs; }
                }
                // CTCSS sense índex vàlid: el canal queda sense to
                if ((c.txType == 1 && c.txSubCode < 0) || (c.rxType == 1 && c.rxSubCode < 0)) {
                    c.txType = c.txType == 1 && c.txSubCode < 0 ? 0 : c.txType;
                    c.rxType = c.rxType == 1 && c.rxSubCode < 0 ? 0 : c.rxType;
                }
                // el mateix per a DCS
                if ((c.txType >= 2 && c.txSubCode < 0) || (c.rxType >= 2 && c.rxSubCode < 0)) {
                    c.txType = c.txSubCode < 0 ? (c.txType >= 2 ? 0 : c.txType) : c.txType;
                    c.rxType = c.rxSubCode < 0 ? (c.rxType >= 2 ? 0 : c.rxType) : c.rxType;
                }
                c.location = f.apply("Comment");
                // These fixed values are stored for sq and relay on every CHIRP row, as is the
                // encryption switch below.
                c.sq = 2;
                c.relay = 2;
                c.encryptSw = 2;    // el xifratge no el porta CHIRP
                // el mateix filtre que el codi: un canal fora de banda no entra
                if (!ChannelStore.inBand(c.rxFreq)) {
                    cp.skipped.add(Txt.s(R.string.channels_codeplug_skip_outside_mhz, c.name, f.apply("Frequency"), com.zalbemex.DeviceProfile.detect().bandsText()));
                    continue;
                }
                if (c.txFreq != 0 && !ChannelStore.inBand(c.txFreq)) {
                    cp.skipped.add(Txt.s(R.string.channels_codeplug_skip_tx_outside, c.name));
                    continue;
                }
                if (f.apply("Mode").matches("(?i)AM|DV|USB|LSB|CW|DMR|DN")) {
                    cp.skipped.add(Txt.s(R.string.channels_codeplug_skip_not_fm, c.name, f.apply("Mode")));
                    continue;
                }
                cp.channels.add(c);
            } catch (RuntimeException e) {
                // una fila dolenta no atura la importació
                cp.skipped.add(Txt.s(R.string.channels_codeplug_skip_row, i - h));
            }
        }
        return cp;
    }

    /** Freqüència CTCSS de CHIRP ("88.5") a índex de ToneTable.CTCSS, o -1. */
    static int ctcssIndex(String hz) {
        // A match needs to be within 0.05 Hz of a table entry, so "88.5" finds the 88.5 entry.
        // Empty, unparsable or unmatched text gives −1.
        if (hz == null || hz.isEmpty()) return -1;
        try {
            double f = Double.parseDouble(hz);
            for (int k = 0; k < com.zalbemex.radio.dsp.ToneTable.CTCSS.length; k++)
                if (Math.abs(com.zalbemex.radio.dsp.ToneTable.CTCSS[k] - f) < 0.05) return k;
        } catch (NumberFormatException ignored) {
        }
        return -1;
    }

    static int dcs(String code) {
        // Callers treat a negative result as no valid DCS code.
        return com.zalbemex.radio.dsp.ToneTable.dcsIndex(code);
    }

    /** Trosseig de CSV amb cometes (prou per a CHIRP). */
    static java.util.List<String> splitCsv(String line) {
        java.util.List<String> out = new java.util.ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean q = false;
        // Commas inside quotes stay in the field, and "" inside quotes becomes one quote. For
        // example, a,"b,c" splits into [a, b,c], and the result always has at least one element.
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (q) {
                if (ch == '"') {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') { cur.append('"'); i++; }
                    else q = false;
                } else cur.append(ch);
            } else if (ch == '"') {
                q = true;
            } else if (ch == ',') {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(ch);
            }
        }
        out.add(cur.toString());
        return out;
    }

    /**
     * Llegeix un paquet vingui com vingui: primer el codi del projecte, després CHIRP
     * pel contingut. El nom del fitxer es passa a CHIRP sense extensió.
     */
    public static Codeplug read(String text, String fileName) {
        // The code form is tried first; only text without a valid code goes to CHIRP, with a
        // trailing extension removed, so "repeaters.csv" names the package "repeaters".
        Codeplug cp = fromCode(text);
        if (cp != null) return cp;
        return fromChirp(text, fileName == null ? null
                : fileName.replaceFirst("\\.[A-Za-z0-9]+$", ""));
    }

    /**
     * Mateix canal: mateix tipus, freqüències i nom i, si és digital, mateix CC, slot i destí.
     */
    public static boolean duplicate(ChannelStore.Channel c, java.util.List<ChannelStore.Channel> list) {
        // Compares type and both frequencies exactly, and names trimmed and case-insensitively. An
        // analog match returns true at once, while a digital channel must also match cc, inSlot
        // and txContact, and otherwise the scan continues.
        for (ChannelStore.Channel o : list) {
            if (o.type != c.type || o.rxFreq != c.rxFreq || o.txFreq != c.txFreq) continue;
            if (o.name.trim().equalsIgnoreCase(c.name.trim())) {
                if (c.isDigital()) {
                    if (o.cc == c.cc && o.inSlot == c.inSlot && o.txContact == c.txContact) return true;
                } else {
                    return true;
                }
            }
        }
        return false;
    }
}
