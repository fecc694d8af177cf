/*
 * Builds a radio propagation report from three remote sources and one built-in table. get()
 * fetches the planetary K-index forecast, then, when a position fix exists, the aurora grid value
 * at that spot and an hourly pressure-level forecast that tropo() turns into refractivity
 * gradients and classify() grades. Upcoming meteor showers come from the fixed SHOWERS table. Each
 * failed source adds a localized line to Report.problems instead of aborting. The finished Report
 * is kept in a static cache shared by all callers, and json() flattens it, including its best
 * ducting window, for display.
 */
package com.solravio;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Propagation conditions report: planetary K-index forecast, OVATION aurora
 * probability at the current location, a tropospheric ducting estimate from
 * pressure-level forecast data, and upcoming meteor showers.
 */
public final class Conditions {

    /**
     * Class codes double as indexes into CLASS_NAMES, so their order must match that array and the
     * return values of classify().
     */
    public static final int NORMAL = 0;
    public static final int ENHANCED = 1;
    public static final int SUPER = 2;
    public static final int DUCT = 3;

    private static final int[] CLASS_NAMES = {
            R.string.modes_cond_class_normal,
            R.string.modes_cond_class_enhanced,
            R.string.modes_cond_class_super,
            R.string.modes_cond_class_duct,
    };

    /**
     * Columns are name, peak month (1-based), peak day, zenithal hourly rate, half-width of
     * activity in days, and a note string resource, where 0 means no note.
     */
    static final Shower[] SHOWERS = {
            new Shower("Quadrantids", 1, 3, 110, 2, R.string.modes_cond_shower_quadrantids),
            new Shower("Lyrids", 4, 22, 18, 2, 0),
            new Shower("Eta Aquariids", 5, 6, 50, 4, R.string.modes_cond_shower_eta_aquariids),
            new Shower("Arietids", 6, 7, 60, 5, R.string.modes_cond_shower_arietids),
            new Shower("Southern Delta Aquariids", 7, 30, 25, 5, 0),
            new Shower("Perseids", 8, 12, 100, 4, R.string.modes_cond_shower_perseids),
            new Shower("Orionids", 10, 21, 20, 4, 0),
            new Shower("Leonids", 11, 17, 15, 2, 0),
            new Shower("Geminids", 12, 14, 150, 3, R.string.modes_cond_shower_geminids),
    };

    /**
     * The cached report and the position it was built for are three separate volatile fields,
     * written and read together under the class lock in get().
     */
    private static volatile Report cache;
    private static volatile double cacheLat = 999.0, cacheLon = 999.0;

    private Conditions() {}

    /** N ≈ 77.6/T × (P + 4810·e/T), with e from temperature (°C) and relative humidity (%). */
    public static double refractivity(double tempC, double humidity, double pressure) {
        double kelvin = 273.15 + tempC;
        // Saturation vapour pressure in hPa from the Magnus form; at 20 °C this gives about 6.112
        // × e^1.339 ≈ 23.3 hPa.
        double es = Math.exp(17.62 * tempC / (tempC + 243.12)) * 6.112;
        // Humidity is clamped to 0–100 before use. Example: 20 °C, 50 % and 1013 hPa give e ≈
        // 11.66, so 77.6 / 293.15 × (1013 + 4810 × 11.66 / 293.15) ≈ 318.8 N-units.
        return 77.6 / kelvin * (pressure + Math.max(0.0, Math.min(100.0, humidity)) / 100.0 * es * 4810.0 / kelvin);
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for a code outside 0–3.
     */
    public static String className(int cls) { return Txt.s(CLASS_NAMES[cls]); }

    public static String[] classNames() {
        int length = CLASS_NAMES.length;
        String[] names = new String[length];
        for (int i = 0; i < length; i++) names[i] = className(i);
        return names;
    }

    /**
     * Per hourly slot, the steepest refractivity gradient (N-units per km) between
     * the surface and successive pressure levels up to about 1500 m above ground.
     */
    public static List<Slot> tropo(JSONObject hourly, double elevation) throws Exception {
        List<Slot> out = new ArrayList<>();
        JSONArray times = hourly.getJSONArray("time");
        int[] levels = {1000, 975, 950, 925, 900, 850};
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < times.length(); i++) {
            double temp = hourly.getJSONArray("temperature_2m").optDouble(i, Double.NaN);
            double rh = hourly.getJSONArray("relative_humidity_2m").optDouble(i, Double.NaN);
            double pressure = hourly.getJSONArray("surface_pressure").optDouble(i, Double.NaN);
            if (Double.isNaN(temp) || Double.isNaN(rh) || Double.isNaN(pressure)) continue;
            double lowerN = refractivity(temp, rh, pressure);
            // The surface values are taken at 2 m above the model elevation, so the first layer
            // starts there.
            double lowerHeight = elevation + 2.0;
            // The gradient starts at 0, so a slot with no usable level is graded NORMAL.
            double minGradient = 0.0;
            for (int level : levels) {
                // levels at or below ground lie underneath the surface
                if (level >= pressure) continue;
                JSONArray levelTemp = hourly.optJSONArray("temperature_" + level + "hPa");
                JSONArray levelRh = hourly.optJSONArray("relative_humidity_" + level + "hPa");
                JSONArray levelHeight = hourly.optJSONArray("geopotential_height_" + level + "hPa");
                if (levelTemp == null || levelRh == null || levelHeight == null) continue;
                double t = levelTemp.optDouble(i, Double.NaN);
                double h = levelRh.optDouble(i, Double.NaN);
                double z = levelHeight.optDouble(i, Double.NaN);
                // Levels closer than 30 m above the previous height are skipped, which keeps tiny
                // height differences from inflating the per-km gradient.
                if (Double.isNaN(t) || Double.isNaN(h) || Double.isNaN(z) || z <= lowerHeight + 30.0) continue;
                double levelN = refractivity(t, h, level);
                // Example: N falling from 320 to 300 over 250 m gives −20 / 0.25 = −80 N/km, which
                // classify() grades SUPER.
                double gradient = (levelN - lowerN) / ((z - lowerHeight) / 1000.0);
                if (gradient < minGradient) minGradient = gradient;
                // The layer that crosses 1500 m above ground is still evaluated before the loop
                // stops.
                if (z - elevation > 1500.0) break;
                // Each later gradient is measured from the last accepted level, so the minimum is
                // taken over successive layers and not only from the surface.
                lowerHeight = z;
                lowerN = levelN;
            }
            Slot slot = new Slot();
            // Times are parsed as UTC, which matches the timezone=GMT request in get(); a
            // malformed time throws and aborts the whole list.
            slot.time = fmt.parse(times.getString(i)).getTime();
            slot.gradient = minGradient;
            slot.cls = classify(minGradient);
            out.add(slot);
        }
        return out;
    }

    public static String kpWords(double kp) {
        return Txt.s(kp >= 7.0 ? R.string.modes_cond_kp_severe
                : kp >= 6.0 ? R.string.modes_cond_kp_strong
                : kp >= 5.0 ? R.string.modes_cond_kp_storm
                : kp >= 4.0 ? R.string.modes_cond_kp_active
                : kp >= 3.0 ? R.string.modes_cond_kp_unsettled : R.string.modes_cond_kp_quiet);
    }

    /** Aurora value at the rounded grid point ([lon, lat, value] triples), or -1 if absent. */
    public static int ovationAt(JSONArray coordinates, double lat, double lon) {
        int latKey = (int) Math.round(lat);
        // Longitude is folded into 0–359 to match the grid. Example: −0.4 becomes 359.6, rounds to
        // 360 and wraps to 0, while latitude 52.6 rounds to 53.
        int lonKey = (int) Math.round((lon % 360.0 + 360.0) % 360.0) % 360;
        // Linear scan; only the first point that matches both keys is used.
        for (int i = 0; i < coordinates.length(); i++) {
            JSONArray point = coordinates.optJSONArray(i);
            if (point != null && point.optInt(0) == lonKey && point.optInt(1) == latKey) return point.optInt(2);
        }
        return -1;
    }

    /** Showers whose activity is still running or whose peak falls within {@code days} days. */
    public static List<Shower> showers(long now, int days, TimeZone zone) {
        List<Shower> out = new ArrayList<>();
        Calendar cal = Calendar.getInstance(zone, Locale.US);
        cal.setTimeInMillis(now);
        int thisYear = cal.get(Calendar.YEAR);
        // Next year is checked too, so a January peak such as the Quadrantids appears when the
        // look-ahead crosses New Year.
        for (int year = thisYear; year <= thisYear + 1; year++) {
            for (Shower shower : SHOWERS) {
                Calendar peakCal = Calendar.getInstance(zone, Locale.US);
                peakCal.clear();
                // Peaks are set at local noon in the given zone.
                peakCal.set(year, shower.month - 1, shower.day, 12, 0);
                long peak = peakCal.getTimeInMillis();
                // A shower is kept while it is no more than halfWidthDays past its peak and its
                // peak is at most days ahead; peaks already past but still active pass the second
                // test too.
                if (shower.halfWidthDays * 86400000L + peak >= now && peak - now <= days * 86400000L) {
                    // Copies are made so that setting peak never alters the shared SHOWERS table.
                    Shower copy = new Shower(shower.name, shower.month, shower.day, shower.zhr,
                            shower.halfWidthDays, shower.noteId);
                    copy.peak = peak;
                    out.add(copy);
                }
            }
        }
        out.sort((a, b) -> Long.compare(a.peak, b.peak));
        return out;
    }

    /** Builds a report, reusing the cached one for 20 minutes within half a degree. */
    public static Report get(double lat, double lon, boolean hasFix) {
        Report cached;
        double cachedLat, cachedLon;
        synchronized (Conditions.class) {
            cached = Conditions.cache;
            cachedLat = Conditions.cacheLat;
            cachedLon = Conditions.cacheLon;
        }
        // A reuse needs all three conditions: age under 20 minutes and both latitude and longitude
        // within 0.5 degrees of the cached position.
        if (cached != null && System.currentTimeMillis() - cached.fetched < 1200000L
                && Math.abs(cachedLat - lat) < 0.5 && Math.abs(cachedLon - lon) < 0.5) {
            return cached;
        }
        Report report = new Report();
        report.fetched = System.currentTimeMillis();
        // Showers need no network, so the report always has them, even when every fetch fails.
        report.showers = showers(report.fetched, 45, TimeZone.getDefault());
        try {
            JSONArray rows = new JSONArray(get("https://services.swpc.noaa.gov/products/noaa-planetary-k-index-forecast.json"));
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null) continue;
                double kp = row.optDouble("kp", -1.0);
                // A row without a time_tag, or with one that does not parse, throws and leaves the
                // rest of the K-index data unread, with the problem line added.
                long time = fmt.parse(row.getString("time_tag")).getTime();
                if (!"predicted".equals(row.optString("observed"))) {
                    // Non-predicted rows overwrite kpNow in turn, so the last such row in the file
                    // wins.
                    report.kpNow = kp;
                } else if (kp > report.kpMax) {
                    report.kpMax = kp;
                    report.kpMaxAt = time;
                }
            }
        } catch (Throwable e) {
            report.problems.add(Txt.s(R.string.modes_cond_problem_kp));
        }
        if (hasFix) {
            try {
                report.aurora = ovationAt(new JSONObject(get("https://services.swpc.noaa.gov/json/ovation_aurora_latest.json"))
                        .getJSONArray("coordinates"), lat, lon);
            } catch (Throwable e) {
                report.problems.add(Txt.s(R.string.modes_cond_problem_aurora));
            }
            try {
                // Rounding to the nearest half degree keeps nearby positions on the same request;
                // 51.37 becomes 51.5.
                double gridLat = Math.round(lat * 2.0) / 2.0;
                double gridLon = Math.round(lon * 2.0) / 2.0;
                StringBuilder fields = new StringBuilder("temperature_2m,relative_humidity_2m,surface_pressure");
                int[] levels = {1000, 975, 950, 925, 900, 850};
                for (int level : levels) {
                    fields.append(",temperature_").append(level).append("hPa,relative_humidity_").append(level)
                            .append("hPa,geopotential_height_").append(level).append("hPa");
                }
                JSONObject forecast = new JSONObject(get(String.format(Locale.US,
                        "https://api.open-meteo.com/v1/forecast?latitude=%.1f&longitude=%.1f&hourly=%s&forecast_days=3&timezone=GMT",
                        gridLat, gridLon, fields)));
                // A forecast without an elevation is treated as sea level.
                List<Slot> slots = tropo(forecast.getJSONObject("hourly"), forecast.optDouble("elevation", 0.0));
                long now = System.currentTimeMillis();
                // from one hour ago up to 48 hours ahead
                for (Slot slot : slots) {
                    if (slot.time >= now - 3600000L && slot.time <= 172800000L + now) report.tropo.add(slot);
                }
            } catch (Throwable e) {
                report.problems.add(Txt.s(R.string.modes_cond_problem_tropo));
            }
        } else {
            report.problems.add(Txt.s(R.string.modes_cond_problem_nofix));
        }
        // A report carrying problem lines is cached like any other, so failed sources are not
        // retried until the cache expires or the position moves.
        synchronized (Conditions.class) {
            Conditions.cache = report;
            Conditions.cacheLat = lat;
            Conditions.cacheLon = lon;
        }
        return report;
    }

    private static String get(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        conn.setRequestProperty("User-Agent", "SignalDeck");
        // Any status but 200 throws, and the callers in get() turn that into a problem line.
        int code = conn.getResponseCode();
        if (code != 200) { conn.disconnect(); throw new IOException("HTTP " + code); }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            while (true) {
                int read = in.read(buf);
                // The body is collected in full and decoded as UTF-8 once the stream ends.
                if (read <= 0) return out.toString("UTF-8");
                out.write(buf, 0, read);
            }
        }
    }

    public static JSONObject json(Report report) throws Exception {
        JSONObject o = new JSONObject().put("kpNow", report.kpNow)
                .put("kpWords", report.kpNow < 0.0 ? "" : kpWords(report.kpNow)).put("kpMax", report.kpMax)
                .put("kpMaxAt", report.kpMaxAt).put("aurora", report.aurora).put("fetched", report.fetched);
        JSONArray tropo = new JSONArray();
        for (Slot slot : report.tropo) {
            // Gradients are rounded to whole N-units per km for output only; the class was set
            // from the unrounded value.
            tropo.put(new JSONObject().put("t", slot.time).put("g", Math.round(slot.gradient)).put("c", slot.cls));
        }
        JSONArray showers = new JSONArray();
        for (Shower shower : report.showers) {
            showers.put(new JSONObject().put("name", shower.name).put("peak", shower.peak).put("zhr", shower.zhr)
                    .put("note", shower.note()));
        }
        long[] best = report.bestWindow();
        JSONArray problems = new JSONArray();
        for (String p : report.problems) problems.put(p);
        return o.put("tropo", tropo).put("showers", showers)
                .put("best", best == null ? JSONObject.NULL
                        : new JSONObject().put("from", best[0]).put("to", best[1]).put("c", (int) best[2])
                        .put("name", className((int) best[2])))
                .put("classNames", new JSONArray(Arrays.asList(classNames())))
                .put("problems", problems);
    }

    /** Gradient in N-units per km to NORMAL / ENHANCED / SUPER / DUCT. */
    public static int classify(double gpermkm) {
        // Thresholds are inclusive: exactly −79 N/km is SUPER, and −78.9 is ENHANCED.
        if (gpermkm <= -157) return DUCT;
        if (gpermkm <= -79)  return SUPER;
        if (gpermkm <= -55)  return ENHANCED;
        return NORMAL;
    }

    public static final class Slot {
        public int cls;
        public double gradient;
        public long time;
    }

    public static final class Shower {
        public long peak;
        public final String name;
        public final int month;
        public final int day;
        public final int zhr;
        public final int halfWidthDays;
        final int noteId;

        Shower(String name, int month, int day, int zhr, int halfWidthDays, int noteId) {
            this.name = name;
            this.month = month;
            this.day = day;
            this.zhr = zhr;
            this.halfWidthDays = halfWidthDays;
            this.noteId = noteId;
        }

        public String note() { return noteId == 0 ? "" : Txt.s(noteId); }
    }

    public static final class Report {
        public long fetched;
        public long kpMaxAt;
        public double kpNow = -1.0;
        public double kpMax = -1.0;
        public int aurora = -1;
        public List<Slot> tropo = new ArrayList<>();
        public List<Shower> showers = new ArrayList<>();
        public final List<String> problems = new ArrayList<>();

        /** First continuous run of the highest class above NORMAL: {from, to, class}, or null. */
        public long[] bestWindow() {
            int top = NORMAL;
            for (Slot slot : tropo) top = Math.max(top, slot.cls);
            if (top == NORMAL) return null;
            long from = -1L;
            long to = -1L;
            for (Slot slot : tropo) {
                if (slot.cls == top) {
                    if (from < 0L) from = slot.time;
                    // The window ends one hour after the last matching slot, since each slot
                    // stands for an hour. Example: classes 0, 2, 2, 1, 2 give a window from the
                    // second slot to one hour after the third.
                    to = slot.time + 3600000L;
                    continue;
                }
                // The first slot of another class after the run has begun ends the search, so
                // later runs of the top class are ignored.
                if (from >= 0L) break;
            }
            return new long[]{from, to, top};
        }
    }
}
