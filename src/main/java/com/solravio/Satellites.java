package com.solravio;

import android.content.Context;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The satellite catalogue (built-in ISS, SO-50 and PO-101 entries plus what
 * FmSats adds), user overrides for the ISS frequencies, and the TLE store:
 * the AMSAT bulk set, with per-satellite CelesTrak fetches as fallback.
 */
public final class Satellites {

    public static final int VOICE = 0, APRS = 1, SSTV = 2;

    public static final class Sat {
        public final String key, name, tleName, about;
        public final int catalog;
        public final long downHz;   // signal reaching us (the frequency we tune)
        public final long upHz;     // uplink; 0 = listen only
        public final double toneHz; // access tone on the uplink, 0 = none
        public final int mode;      // suggested receive mode when tuned

        public boolean listenOnly() { return upHz <= 0; }

        Sat(String key, String name, String tleName, int catalog, long downHz, long upHz,
            double toneHz, String about) {
            this(key, name, tleName, catalog, downHz, upHz, toneHz, about, VOICE);
        }

        Sat(String key, String name, String tleName, int catalog, long downHz, long upHz,
            double toneHz, String about, int mode) {
            this.key = key;
            this.name = name;
            this.tleName = tleName;
            this.catalog = catalog;
            this.downHz = downHz;
            this.upHz = upHz;
            this.toneHz = toneHz;
            this.about = about;
            this.mode = mode;
        }
    }

    private final Context ctx;
    public Satellites(Context ctx) {
        this.ctx = ctx;
    }
    private File file() { return new File(ctx.getFilesDir(), "sats.tle"); }

    public static final long ISS_APRS_HZ = 437825000L;
    public static final long ISS_SSTV_HZ = 437550000L;
    public static final long ISS_VOICE_DOWN_HZ = 145800000L;
    public static final long ISS_VOICE_UP_HZ = 144490000L,
        ISS_RPTR_UP_HZ = 145990000L,
        ISS_RPTR_DOWN_HZ = 437800000L;
    public static final double ISS_RPTR_TONE = 67.0;
    public static final int ISS_CATALOG = 25544;

    /** ARISS page with the current status of the ISS stations. */
    public static final String ARISS_STATUS_URL =
        "https://www.ariss.org/current-status-of-iss-stations.html";

    // User overrides of the ISS frequencies and repeater tone; the shipped
    // values stand until one is set.
    private static android.content.SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("sats", 0);
    }
    public static long issHz(Context c, String k, long shipped) {
        return prefs(c).getLong(k, shipped);
    }
    public static void setIssHz(Context c, String k, long hz) {
        prefs(c).edit().putLong(k, hz).apply();
    }
    public static double issRptrTone(Context c) {
        return Double.longBitsToDouble(prefs(c).getLong("issRptrTone", Double.doubleToLongBits(ISS_RPTR_TONE)));
    }
    public static void setIssRptrTone(Context c, double hz) {
        prefs(c).edit().putLong("issRptrTone", Double.doubleToLongBits(hz)).apply();
    }
    public static void resetIss(Context c) {
        prefs(c).edit().clear().apply();
    }

    /** The built-in catalogue, then anything FmSats added. */
    public static Sat[] all(Context c) {
        java.util.List<Sat> out = new java.util.ArrayList<>(
            java.util.Arrays.asList(builtIn(c)));
        for (FmSats.Entry e : FmSats.load(c))
            out.add(new Sat("fm-" + e.amsat.toLowerCase(java.util.Locale.US),
                e.name, e.name, e.norad, e.downHz, e.upHz, e.toneHz, e.about));
        return out.toArray(new Sat[0]);
    }

    private static Sat[] builtIn(Context c) {
        return new Sat[]{
            // ISS APRS
            new Sat("iss-aprs", "ISS APRS", "", ISS_CATALOG, issHz(c, "issAprs", ISS_APRS_HZ), issHz(c, "issAprs", ISS_APRS_HZ),
                0, Txt.s(R.string.modes_sat_about_iss_aprs), APRS),
            // ISS SSTV: receive only
            new Sat("iss-sstv", "ISS SSTV", "", ISS_CATALOG, issHz(c, "issSstv", ISS_SSTV_HZ), 0, 0,
                Txt.s(R.string.modes_sat_about_iss_sstv), SSTV),
            // ISS FM repeater, with its access tone
            new Sat("iss-rptr", "ISS repeater", "", ISS_CATALOG,
                issHz(c, "issRptrDown", ISS_RPTR_DOWN_HZ), issHz(c, "issRptrUp", ISS_RPTR_UP_HZ),
                issRptrTone(c), Txt.s(R.string.modes_sat_about_iss_rptr)),
            // ISS voice
            new Sat("iss-voice", "ISS voice", "", ISS_CATALOG,
                issHz(c, "issVoiceDown", ISS_VOICE_DOWN_HZ), issHz(c, "issVoiceUp", ISS_VOICE_UP_HZ), 0,
                Txt.s(R.string.modes_sat_about_iss_voice)),
            // SO-50 (67.0 Hz access tone)
            new Sat("so50", "SO-50", "SO-50", 27607, 436795000, 145850000, 67.0,
                Txt.s(R.string.modes_sat_about_so50)),
            // PO-101 (141.3 Hz access tone)
            new Sat("po101", "PO-101", "PO-101", 43678, 145900000, 437500000, 141.3,
                Txt.s(R.string.modes_sat_about_po101)),
        };
    }

    public long elementsAgeMs() {
        File f = file();
        return f.exists() ? System.currentTimeMillis() - f.lastModified()
            : Long.MAX_VALUE;
    }

    private static final String BULK =
        "https://www.amsat.org/tle/current/nasabare.txt";
    private static final int[] FALLBACK = {25544, 27607, 43678};

    /**
     * Download the AMSAT bulk set and rewrite the element file. Falls back to
     * per-satellite CelesTrak fetches if the bulk set fails or lacks the ISS.
     * @return null on success, else a short failure reason.
     */
    public String update() {
        String tle = get(BULK);
        if (tle == null || !tle.contains("25544")) {
            StringBuilder sb = new StringBuilder();
            for (int cat : FALLBACK) {
                String one = get("https://celestrak.org/NORAD/elements/gp.php?CATNR=" + cat + "&FORMAT=TLE");
                if (one != null) sb.append(one.trim()).append('\n');
            }
            tle = sb.length() > 0 ? sb.toString() : null;
        }
        if (tle == null) return Txt.s(R.string.modes_sat_download_failed);
        try {
            java.nio.file.Files.write(file().toPath(),
                tle.getBytes(java.nio.charset.StandardCharsets.US_ASCII));
        } catch (Throwable e) {
            return Txt.s(R.string.modes_sat_save_failed, new Object[]{String.valueOf(e.getMessage())});
        }
        // Also refresh the FM catalogue when it is older than three days.
        FmSats.updateIfOld(ctx, 3 * 24 * 3600 * 1000L);
        return null;
    }

    /** Refresh the elements and the FM catalogue; the first failure, or null. */
    public String updateAll() {
        String first = update();
        String second = FmSats.update(ctx);
        return first != null ? first : second;
    }

    /** All fetched elements, keyed by NORAD catalogue number. */
    public Map<Integer, Sgp4> elements() {
        Map<Integer, Sgp4> out = new LinkedHashMap<>();
        // Own element file first, then the FM catalogue's; a later entry with
        // the same catalogue number replaces the earlier one.
        File[] both = {file(), FmSats.tleFile(ctx)};
        for (File f : both) {
        try {
            String[] lines = new String(java.nio.file.Files.readAllBytes(f.toPath()),
                java.nio.charset.StandardCharsets.US_ASCII).split("\n");
            for (int i = 0; i + 1 < lines.length; i++) {
                if (!lines[i].startsWith("1 ") || !lines[i + 1].startsWith("2 ")) continue;
                String name = i > 0 && !lines[i - 1].startsWith("2 ") ? lines[i - 1].trim() : "";
                try {
                    Sgp4 s = new Sgp4(name, lines[i], lines[i + 1]);
                    out.put(s.catalog, s);
                } catch (Throwable ignored) {
                }
                i++;
            }
        } catch (Throwable ignored) {
        }
        }
        return out;
    }

    private static String get(String url) {
        try {
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection)
                new java.net.URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("User-Agent", "SignalDeck");
            if (conn.getResponseCode() != 200) { conn.disconnect(); return null; }
            try (java.io.InputStream in = conn.getInputStream()) {
                java.io.ByteArrayOutputStream bo = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
                return bo.toString("US-ASCII");
            }
        } catch (Throwable e) {
            android.util.Log.w("Satellites", url + ": " + e);
            return null;
        }
    }

    /** The catalogue entry for a key: built-in or user-added. */
    public static Sat byKey(Context c, String key) {
        for (Sat s : all(c)) if (s.key.equals(key)) return s;
        return null;
    }

    /** All catalogue entries as a list. */
    public static java.util.List<Sat> list(Context c) {
        java.util.List<Sat> out = new java.util.ArrayList<>();
        for (Sat s : all(c)) out.add(s);
        return out;
    }
}
