/*
 * Finds a position in what a maps app shares or a user pastes. parse works offline on the text:
 * geo: URIs, the coordinates inside map links (Google's pin !3d..!4d, q=/query=/ll= and similar
 * parameters, the @lat,lon map centre, OpenStreetMap's mlat/mlon and #map=, Bing's cp=), a bare
 * decimal pair, or degrees-minutes-seconds with hemisphere letters. resolve tries parse first and
 * then follows the redirects of a short link, parsing each address it is sent to. Both answer
 * {lat, lon} or null; (0, 0) counts as no position.
 */
package com.zalbemex;

import com.zalbemex.radio.repeaters.HttpClient;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Coordinates from geo: URIs, map links and pasted text. */
public final class GeoLink {

    private static final String NUM = "([-+]?\\d{1,3}(?:\\.\\d+)?)";
    /** Decimal-only numbers for text without a link around it: "41.0578, -72.0232". */
    private static final String DEC = "([-+]?\\d{1,3}\\.\\d+)";
    /** Tried in order; the first whose numbers make a position wins. */
    private static final Pattern[] LINKS = {
            Pattern.compile("!3d" + NUM + "!4d" + NUM),
            Pattern.compile("[?&;](?:q|query|ll|sll|center|daddr|destination|saddr)=(?:loc:)?\\s*"
                    + NUM + "\\s*,\\s*" + NUM),
            Pattern.compile("[?&]mlat=" + NUM + "&mlon=" + NUM),
            Pattern.compile("[?&]cp=" + NUM + "~" + NUM),
            Pattern.compile("geo:" + NUM + "\\s*,\\s*" + NUM),
            Pattern.compile("@" + NUM + "," + NUM),
            Pattern.compile("#map=\\d+/" + NUM + "/" + NUM),
            Pattern.compile("(?<![\\w.])" + DEC + "\\s*[,; ]\\s*" + DEC + "(?![\\w.])"),
    };
    /** 40°26'46"N 79°58'56"W; seconds may be left out. */
    private static final Pattern DMS = Pattern.compile(
            "(\\d{1,2})°\\s*(\\d{1,2})['′]\\s*(?:(\\d{1,2}(?:[.,]\\d+)?)[\"″]\\s*)?([NSns])[\\s,;]*"
                    + "(\\d{1,3})°\\s*(\\d{1,2})['′]\\s*(?:(\\d{1,2}(?:[.,]\\d+)?)[\"″]\\s*)?([EWew])");
    private static final Pattern URL_RE = Pattern.compile("https?://\\S+");

    private GeoLink() {}

    /** {lat, lon} found in the text without going online, or null. */
    public static double[] parse(String text) {
        if (text == null) return null;
        String s = text;
        // Links carry their commas as %2C; a lone % that is no escape leaves the text as it is.
        try { s = URLDecoder.decode(text.replace("+", "%2B"), "UTF-8"); } catch (Exception ignored) { }
        for (Pattern p : LINKS) {
            Matcher m = p.matcher(s);
            while (m.find()) {
                double[] ll = valid(Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)));
                if (ll != null) return ll;
            }
        }
        Matcher m = DMS.matcher(s);
        if (!m.find()) return null;
        double lat = dms(m.group(1), m.group(2), m.group(3)), lon = dms(m.group(5), m.group(6), m.group(7));
        return valid(m.group(4).equalsIgnoreCase("S") ? -lat : lat, m.group(8).equalsIgnoreCase("W") ? -lon : lon);
    }

    /**
     * parse, else the position a short link leads to by its redirects. Blocking; null for null
     * text, for text without a link, and when nothing gives a position.
     */
    public static double[] resolve(String text) {
        double[] ll = parse(text);
        if (ll != null || text == null) return ll;
        Matcher m = URL_RE.matcher(text);
        if (!m.find()) return null;
        String url = m.group();
        for (int hop = 0; hop < 6; hop++) {
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(10_000);
                c.setReadTimeout(10_000);
                c.setRequestProperty("User-Agent", HttpClient.USER_AGENT);
                String next = c.getResponseCode() / 100 == 3 ? c.getHeaderField("Location") : null;
                if (next == null) return null;
                url = new URL(new URL(url), next).toString();
            } catch (Exception e) {
                return null;
            } finally {
                if (c != null) c.disconnect();
            }
            ll = parse(url);
            if (ll != null) return ll;
        }
        return null;
    }

    private static double dms(String d, String m, String s) {
        return Integer.parseInt(d) + Integer.parseInt(m) / 60.0
                + (s == null ? 0 : Double.parseDouble(s.replace(',', '.')) / 3600.0);
    }

    private static double[] valid(double lat, double lon) {
        if (Math.abs(lat) > 90 || Math.abs(lon) > 180 || (lat == 0 && lon == 0)) return null;
        return new double[]{lat, lon};
    }
}
