/*
 * Maps request paths to the radio mode a handler needs. ROUTE_MODES covers routes that transmit in
 * a specific mode, and ROUTE_ADMIN covers maintenance routes and the mode each one switches to.
 */
package com.zalbemex.radio.web;

/** Route to radio-state gates shared by the server and its tests. */
public final class WebRoutes {
    /**
     * Each route that drives the transmitter while another mode holds it, mapped to the mode
     * the radio must be in.
     */
    public static final String[][] ROUTE_MODES = {
        {"/api/pager/send",    "pocsag"},
        {"/api/pager/monitor", "pocsag"},
        {"/api/m17/sms",       "m17"},
        {"/api/messages",      "dmrtext"},
    };

    /** The mode that answers a route, or null when nothing gates it. */
    public static String mode(String uri) {
        // The whole string is compared exactly and case-sensitively, so a trailing slash or query
        // string gives null, and a null uri throws.
        for (String[] route : ROUTE_MODES) if (uri.equals(route[0])) return route[1];
        return null;
    }

    /**
     * Destructive maintenance and the mode it moves the radio to.
     */
    public static final String[][] ROUTE_ADMIN = {
        {"/api/device/restart", "report"},
        {"/api/device/update",  "web"},
    };

    public static String admin(String uri) {
        // The same linear scan over ROUTE_ADMIN; null means the path is not an admin route.
        for (String[] route : ROUTE_ADMIN) if (uri.equals(route[0])) return route[1];
        return null;
    }

    private WebRoutes() {}
}
