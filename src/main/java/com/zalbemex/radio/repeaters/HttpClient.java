/*
 * Performs one blocking GET per call and returns the status code, body and cache validators as a
 * Response. The order is fixed: configure the connection, read the status and headers, then either
 * return a bodyless Response for a 304 or any non-200, or stream the body through optional gzip
 * decoding and a size-capped reader. Transport failures propagate as IOException, while HTTP error
 * codes come back as values, so callers such as BrandMeisterSource decide what to do through isOk.
 * The connection is disconnected in every path.
 */
package com.zalbemex.radio.repeaters;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * Tiny synchronous HTTP helper for the repeater data refreshers. Wraps
 * {@link HttpURLConnection} with:
 *
 * <ul>
 *   <li>Connect timeout 15 s / read timeout 30 s.</li>
 *   <li>A fixed User-Agent header.</li>
 *   <li>gzip response decompression when the host answers with
 *       {@code Content-Encoding: gzip}.</li>
 *   <li>ETag / If-Modified-Since conditional requests; a 304 Not Modified
 *       comes back as a response without a body.</li>
 *   <li>Hard 32 MiB max-bytes guard against a runaway response body.</li>
 * </ul>
 *
 * Runs synchronously on the caller's thread; do not call it from the main thread.
 */
public final class HttpClient {

    private HttpClient() {}

    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final int READ_TIMEOUT_MS    = 30_000;
    /** Hard cap on response size. Bounds memory if the host serves something
     *  bogus. */
    private static final int MAX_BODY_BYTES = 32 * 1024 * 1024;
    public static final String USER_AGENT = "SignalDeck/1.0.0-beta.39 (+https://app-homepage.example)";

    /** Parsed response. {@code body} is null unless the code is 200. */
    public static final class Response {
        public final int code;
        /**
         * Null for every code but 200; a 200 with no content holds an empty array.
         */
        public final byte[] body;
        /**
         * For a 304 without an ETag header, the ETag the caller sent.
         */
        public final String etag;
        /**
         * HttpURLConnection reports 0 when no Last-Modified header is present.
         */
        public final long lastModified;
        public final boolean notModified;

        Response(int code, byte[] body, String etag, long lastModified, boolean notModified) {
            this.code = code;
            this.body = body;
            this.etag = etag;
            this.lastModified = lastModified;
            this.notModified = notModified;
        }

        /**
         * An empty 200 still counts as OK; its body decodes to "", which the JSON parsers then
         * treat as malformed and turn into empty results.
         */
        public boolean isOk() { return code == HttpURLConnection.HTTP_OK && body != null; }

        public String bodyUtf8() {
            if (body == null) return null;
            // Falls back to the platform default charset if UTF-8 decoding throws.
            try { return new String(body, "UTF-8"); }
            catch (Exception e) { return new String(body); }
        }
    }

    /** Plain GET with no conditional headers. Throws {@link IOException} on
     *  any transport-level failure (DNS, TLS, read timeout, body too big). */
    public static Response get(String url) throws IOException {
        // Sends no Accept header and no conditional headers.
        return get(url, null, 0L, null);
    }

    /**
     * @param etag prior ETag from this host, or null
     * @param ifModifiedSinceMillis millis since epoch to skip-if-unchanged, or 0
     * @param acceptHeader optional Accept value (e.g. "application/json")
     */
    public static Response get(String url, String etag, long ifModifiedSinceMillis, String acceptHeader)
            throws IOException {
        HttpURLConnection c = null;
        try {
            URL target = new URL(url);
            c = (HttpURLConnection) target.openConnection();
            c.setConnectTimeout(CONNECT_TIMEOUT_MS);
            c.setReadTimeout(READ_TIMEOUT_MS);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", USER_AGENT);
            // Advertise gzip; the Content-Encoding header below tells whether
            // the body actually came back compressed.
            c.setRequestProperty("Accept-Encoding", "gzip");
            if (acceptHeader != null) c.setRequestProperty("Accept", acceptHeader);
            if (etag != null) c.setRequestProperty("If-None-Match", etag);
            // Skipped for 0, the "no date" value.
            if (ifModifiedSinceMillis > 0) c.setIfModifiedSince(ifModifiedSinceMillis);

            // This call sends the request; DNS, TLS and timeout failures throw from here.
            int code = c.getResponseCode();
            String respEtag = c.getHeaderField("ETag");
            long respLastModified = c.getLastModified();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // Keeping the caller's ETag lets it be resent next time even when the 304 omits
                // one.
                return new Response(code, null, respEtag != null ? respEtag : etag,
                        respLastModified, true);
            }
            // The status code is returned without a body so the caller can report it.
            if (code != HttpURLConnection.HTTP_OK) {
                // Return the non-OK code (without a body) so the caller can report it.
                return new Response(code, null, respEtag, respLastModified, false);
            }
            boolean gz = "gzip".equalsIgnoreCase(c.getContentEncoding());
            java.io.InputStream raw = c.getInputStream();
            // The cap in readAll counts decompressed bytes, since it reads from the gzip stream
            // when one is used.
            byte[] body = readAll(gz ? new GZIPInputStream(raw) : raw);
            return new Response(code, body, respEtag, respLastModified, false);
        } finally {
            // Runs on every return and on exceptions, so no connection is left open.
            if (c != null) c.disconnect();
        }
    }

    private static byte[] readAll(java.io.InputStream in) throws IOException {
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream(64 * 1024);
        byte[] buf = new byte[64 * 1024];
        int total = 0;
        try {
            int n;
            while ((n = in.read(buf)) != -1) {
                total += n;
                // Checked before writing; a body of exactly 32 MiB passes, one byte more throws.
                if (total > MAX_BODY_BYTES) {
                    throw new IOException("response exceeds " + MAX_BODY_BYTES + " bytes");
                }
                baos.write(buf, 0, n);
            }
        } finally {
            // Closing the gzip wrapper also closes the raw stream underneath.
            try { in.close(); } catch (IOException ignored) {}
        }
        return baos.toByteArray();
    }
}
