/*
 * Fetches a file and its detached signature as a pair, from a primary URL and, if that pair is
 * incomplete, from a fallback URL. Both requests share one time stamp so body and signature come
 * from the same ten-minute window.
 */
package com.zalbemex;

import com.zalbemex.radio.repeaters.HttpClient;

public final class Mirror {
    public static final String SITE = "https://beacon-app.example";
    public static final String CATALOGUE = SITE + "/fw/catalog/firmware.json";
    public static final String PROFILES = SITE + "/profiles/profiles.json";
    public static final String RELEASES = SITE + "/releases.json";

    private Mirror() {}

    public static final class Pair {
        public final HttpClient.Response body;
        public final HttpClient.Response sig;
        /**
         * True when the pair came from the fallback URL.
         */
        public final boolean mirror;

        Pair(HttpClient.Response b, HttpClient.Response s, boolean m) {
            body = b;
            sig = s;
            mirror = m;
        }

        public boolean ok() {
            return body != null && sig != null && body.isOk() && sig.isOk();
        }
    }

    // Ten-minute stamp in the query string. The stamp must be the same for both files of the pair.
    public static Pair signedPair(String primaryUrl, String fallbackUrl) {
        // Integer division gives a value that changes every 600,000 ms; for example, 1,200,000 ms
        // gives "?t=2".
        String stamp = "?t=" + (System.currentTimeMillis() / 600_000L);
        Pair mine = fetchPair(primaryUrl, stamp, false);
        if (!mine.ok() && fallbackUrl != null) {
            Pair backup = fetchPair(fallbackUrl, stamp, true);
            // If the fallback also fails, the failed primary pair is returned, so mirror stays
            // false.
            if (backup.ok()) return backup;
        }
        return mine;
    }

    private static Pair fetchPair(String url, String stamp, boolean mirror) {
        try {
            return new Pair(HttpClient.get(url + stamp), HttpClient.get(url + ".sig" + stamp), mirror);
        } catch (Exception e) {
            return new Pair(null, null, mirror);
        }
    }
}
