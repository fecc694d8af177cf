/*
 * Writes heard APRS stations as a GPX 1.1 document: one waypoint per station with a position, its
 * call as the name, the last time heard, and the comment, path and sighting count as description.
 */
package com.zalbemex.radio.pkt;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class StationsGpx {

    private StationsGpx() {
    }

    /** A GPX document for the stations; null or an empty list gives one without waypoints. */
    public static String gpx(List<PacketStore.Station> stations) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<gpx version=\"1.1\" creator=\"SignalDeck\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n");
        if (stations != null) {
            for (PacketStore.Station s : stations) {
                if (s.lat == 0 && s.lon == 0) continue;
                String desc = (s.comment == null ? "" : s.comment)
                        + (s.via == null || s.via.isEmpty() ? "" : " via " + s.via) + " ×" + s.count;
                b.append(String.format(Locale.US, "  <wpt lat=\"%.6f\" lon=\"%.6f\">", s.lat, s.lon));
                if (s.alt != 0) b.append("<ele>").append(s.alt).append("</ele>");
                b.append("<time>").append(iso.format(new Date(s.lastTs))).append("</time><name>")
                        .append(xml(s.call)).append("</name><desc>").append(xml(desc.trim()))
                        .append("</desc></wpt>\n");
            }
        }
        return b.append("</gpx>\n").toString();
    }

    private static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
