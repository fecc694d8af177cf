/*
 * Unit tests feed GeoLink.parse map links of several forms, free text and degree-minute-second
 * notation, and check that GeoLink.resolve follows redirects from a local HTTP server.
 */
package com.zalbemex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;

/** Shared and pasted locations (ShareLocationActivity, the channel editor's paste, StationPosition). */
public class GeoLinkTest {

    /**
     * Latitude and longitude must match to within 1e-4 degrees.
     */
    private static void at(double lat, double lon, double[] got) {
        assertArrayEquals(new double[]{lat, lon}, got, 1e-4);
    }

    @Test public void mapLinksOfEachKind() {
        // The place's own !3d/!4d coordinates win over the @ view centre, giving 37.7801 rather
        // than 37.7.
        at(37.7801, -122.4101, GeoLink.parse("https://www.google.com/maps/place/X/@37.7,-122.4,17z/data=!3m1!4b1!3d37.7801!4d-122.4101"));
        at(37.78, -122.41, GeoLink.parse("https://www.google.com/maps/@37.78,-122.41,15z"));
        at(37.78, -122.41, GeoLink.parse("geo:0,0?q=37.78,-122.41(Hill)"));
        at(-33.9, 18.42, GeoLink.parse("geo:-33.9,18.42;u=20"));
        at(48.85, 2.35, GeoLink.parse("https://maps.apple.com/?q=Paris&ll=48.85%2C2.35"));
        // mlat/mlon wins over the #map view.
        at(51.5, -0.12, GeoLink.parse("https://www.openstreetmap.org/?mlat=51.5&mlon=-0.12#map=15/51.4/-0.1"));
        at(51.4, -0.1, GeoLink.parse("https://www.openstreetmap.org/#map=15/51.4/-0.1"));
        at(47.6, -122.3, GeoLink.parse("https://bing.com/maps?cp=47.6~-122.3&lvl=11"));
        at(41.05785, -72.02322, GeoLink.parse("Meet here: 41.05785, -72.02322"));
        // 40 + 26/60 + 46/3600 = 40.44611; W makes the longitude negative.
        at(40.44611, -79.98222, GeoLink.parse("40°26'46\"N 79°58'56\"W"));
        // A query with no numbers gives null, and so do numbers that don't form a coordinate.
        assertNull(GeoLink.parse("geo:0,0?q=Main+Street"));
        assertNull(GeoLink.parse("channel 12, 34 at 5"));
    }

    @Test public void shortLinkIsFollowedAndNullGivesNull() throws Exception {
        assertNull(GeoLink.resolve(null));
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /s redirects to /hop, which redirects to the map link, so resolve must follow two hops.
        srv.createContext("/", x -> {
            x.getResponseHeaders().add("Location", x.getRequestURI().getPath().equals("/s")
                    ? "/hop" : "https://maps.google.com/maps?q=45.5,9.2");
            // 302 with length -1 sends no body.
            x.sendResponseHeaders(302, -1);
            x.close();
        });
        srv.start();
        try {
            at(45.5, 9.2, GeoLink.resolve("Look: http://127.0.0.1:" + srv.getAddress().getPort() + "/s"));
        } finally {
            srv.stop(0);
        }
    }
}
