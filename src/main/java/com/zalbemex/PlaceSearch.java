/*
 * Turns a typed place query into up to five named coordinates, first through the platform Geocoder
 * and, only when that yields nothing, through the OpenStreetMap Nominatim search API. find drives
 * both steps: name labels Geocoder addresses, and nominatim with parseNominatim handles the web
 * fallback. Every failure collapses into an empty result. A class-wide timestamp guarded by the
 * class lock spaces Nominatim requests at least 1.1 s apart across threads.
 */
package com.zalbemex;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Place names to coordinates. Two sources, in order:
 *  1. the phone's own Geocoder;
 *  2. OpenStreetMap Nominatim, only when the on-device lookup came back empty, throttled to
 *     roughly one request per second.
 */
public final class PlaceSearch {

    private PlaceSearch() {}

    /** One candidate place. {@code osm} marks results that came from the OpenStreetMap
     *  service rather than the phone itself. */
    public static final class Place {
        public final String name;
        public final double lat, lon;
        public final boolean osm;
        public Place(String name, double lat, double lon, boolean osm) {
            this.name = name; this.lat = lat; this.lon = lon; this.osm = osm;
        }
    }

    /** Resolve a query to up to five candidates. Empty list when nothing was found anywhere.
     *  Blocking: call it off the main thread. */
    public static List<Place> find(Context ctx, String query) {
        List<Place> out = new ArrayList<>();
        // Null and whitespace-only queries return an empty list without any lookup.
        String q = query == null ? "" : query.trim();
        if (q.isEmpty()) return out;
        // The same locale drives the Geocoder and, as a language tag, the Nominatim
        // accept-language parameter.
        java.util.Locale loc = com.zalbemex.radio.i18n.Txt.locale();
        // 1. The phone's own answer, when it has one.
        try {
            if (Geocoder.isPresent()) {
                List<Address> hits = new Geocoder(ctx, loc).getFromLocationName(q, 5);
                if (hits != null) for (Address a : hits) {
                    // Addresses without both coordinates are dropped, so the list can be shorter
                    // than the hits.
                    if (a.hasLatitude() && a.hasLongitude())
                        out.add(new Place(name(a), a.getLatitude(), a.getLongitude(), false));
                }
            }
        } catch (Throwable ignored) {}
        // Any Geocoder hit ends the search; web results are never mixed with on-device ones.
        if (!out.isEmpty()) return out;
        // 2. The fallback. Best effort: any failure just means no match.
        try { out.addAll(nominatim(q, loc.toLanguageTag())); } catch (Throwable ignored) {}
        return out;
    }

    /** A short human label from an Address: the distinct named parts joined, falling back to
     *  the first address line. */
    static String name(Address a) {
        List<String> parts = new ArrayList<>();
        for (String s : new String[]{a.getFeatureName(), a.getLocality(),
                a.getSubAdminArea(), a.getAdminArea(), a.getCountryName()}) {
            // Parts are trimmed and de-duplicated, so a locality equal to the admin area appears
            // once. The pattern, tested on the untrimmed value, drops values made of digits
            // followed only by letters, digits, underscores or hyphens, such as "12", "12B" or
            // "4-6".
            if (s != null && !s.trim().isEmpty() && !parts.contains(s.trim())
                    && !s.matches("\\d+[\\w-]*")) parts.add(s.trim());   // drop bare house numbers
        }
        // When every part was dropped, the first address line stands in; with no address lines the
        // result is an empty string.
        if (parts.isEmpty() && a.getMaxAddressLineIndex() >= 0) return a.getAddressLine(0);
        return String.join(", ", parts);
    }

    private static long lastNominatim;

    /** OpenStreetMap Nominatim, JSON, first page only, language as asked. Throttled to one
     *  request per 1.1 s across the whole process. */
    static List<Place> nominatim(String q, String lang) throws Exception {
        synchronized (PlaceSearch.class) {
            // Example: a last request at t=1000 ms and now t=1500 ms give a wait of 600 ms. On the
            // first call lastNominatim is 0, so the wait is negative and there is no sleep. The
            // sleep runs under the class lock, so concurrent callers queue behind one another.
            long wait = 1100 - (System.currentTimeMillis() - lastNominatim);
            if (wait > 0) Thread.sleep(wait);
            lastNominatim = System.currentTimeMillis();
        }
        URL url = new URL("https://nominatim.openstreetmap.org/search?format=jsonv2&limit=5&q="
                + URLEncoder.encode(q, "UTF-8") + "&accept-language="
                + URLEncoder.encode(lang, "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(10_000); c.setReadTimeout(10_000);
        c.setRequestProperty("User-Agent", "SignalDeck/1.0.0-beta.39 (+https://radio-app.example)");
        try (java.io.InputStream in = c.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            // Reading stops once the buffer reaches 200,000 bytes, so it can overshoot by up to
            // one 8192-byte chunk. A body cut off this way fails to parse, and find turns that
            // into no results.
            byte[] tmp = new byte[8192]; int n;
            while ((n = in.read(tmp)) > 0 && buf.size() < 200_000) buf.write(tmp, 0, n);
            return parseNominatim(buf.toString("UTF-8"));
        } finally { c.disconnect(); }
    }

    static List<Place> parseNominatim(String json) throws org.json.JSONException {
        List<Place> out = new ArrayList<>();
        // A body that is not a JSON array throws JSONException, which propagates to find.
        org.json.JSONArray arr = new org.json.JSONArray(json);
        for (int i = 0; i < arr.length(); i++) {
            org.json.JSONObject o = arr.getJSONObject(i);
            double lat, lon;
            try {
                // Coordinates come as strings. A missing field becomes "NaN", which parses and is
                // skipped below, while a non-numeric value throws and is skipped here.
                lat = Double.parseDouble(o.optString("lat", "NaN"));
                lon = Double.parseDouble(o.optString("lon", "NaN"));
            } catch (NumberFormatException e) { continue; }
            if (Double.isNaN(lat) || Double.isNaN(lon)) continue;
            out.add(new Place(o.optString("display_name", ""), lat, lon, true));
        }
        return out;
    }
}
