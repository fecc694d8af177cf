/*
 * Runs the transcription client against a local HTTP server to check the request body, the key
 * header and the joined transcript. It then feeds error replies to the client's transcript parser.
 * Each refusal must be an IOException whose message is the matching localized line.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.zalbemex.radio.i18n.Txt;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Cloud captions: the request the speech service gets, the transcript of its reply, and its refusals as user lines. */
@RunWith(RobolectricTestRunner.class)
public class TranscriptionClientTest {

    @Test public void sendsLinear16AndJoinsTheResults() throws Exception {
        String[] got = new String[1], key = new String[1];
        // Port 0 lets the system pick a free port, and the endpoint is pointed at that port below.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", x -> {
            // The handler stores the request body and the key header for the assertions made after
            // recognize returns.
            got[0] = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            key[0] = x.getRequestHeaders().getFirst("X-Goog-Api-Key");
            // The reply holds two results, the second padded with spaces. The result must read
            // "net control go ahead", so the parts are trimmed and joined with one space.
            byte[] r = ("{\"results\":[{\"alternatives\":[{\"transcript\":\"net control\"}]},"
                    + "{\"alternatives\":[{\"transcript\":\" go ahead \"}]}]}").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, r.length);
            x.getResponseBody().write(r);
            x.close();
        });
        server.start();
        try {
            TranscriptionClient.endpoint = "http://localhost:" + server.getAddress().getPort() + "/v1/speech:recognize";
            byte[] pcm = {1, 2, 3, 4};
            assertEquals("net control go ahead", TranscriptionClient.recognize("AIzaRealLookingKey0123456789", pcm, "en-US"));
            JSONObject request = new JSONObject(got[0]), config = request.getJSONObject("config");
            // The config must declare LINEAR16 at 8000 Hz with the caller's language code.
            assertEquals("LINEAR16 8000 en-US", config.getString("encoding") + " " + config.getInt("sampleRateHertz")
                    + " " + config.getString("languageCode"));
            // The audio content must be the expected text encoding of the four PCM bytes, and the
            // key must arrive in the header unchanged.
            assertEquals("AQIDBA==", request.getJSONObject("audio").getString("content"));
            assertEquals("AIzaRealLookingKey0123456789", key[0]);
        } finally {
            // Stopping with a delay of 0 frees the port even when an assertion failed.
            server.stop(0);
        }
    }

    @Test public void refusalsBecomeTheirLines() {
        assertTrue(TranscriptionClient.isPlaceholderKey(" "));
        assertTrue(TranscriptionClient.isPlaceholderKey("YOUR_API_KEY"));
        // "<key>" is also treated as a placeholder, so recognize refuses with the no-key line.
        refused(R.string.service_stt_no_key, () -> TranscriptionClient.recognize("<key>", new byte[2], "en"));
        // Two 400 replies differ only in their body. The invalid-key message maps to the bad-key
        // line, and a bare INVALID_ARGUMENT maps to the bad-request line.
        refused(R.string.service_stt_bad_key, () -> TranscriptionClient.transcript(400, "{\"error\":{\"code\":400,"
                + "\"message\":\"API key not valid. Please pass a valid API key.\",\"status\":\"INVALID_ARGUMENT\"}}"));
        // A 403 reply with reason SERVICE_DISABLED maps to the API-off line, and a 429 reply with
        // RESOURCE_EXHAUSTED maps to the quota line.
        refused(R.string.service_stt_api_off, () -> TranscriptionClient.transcript(403, "{\"error\":{\"code\":403,"
                + "\"status\":\"PERMISSION_DENIED\",\"details\":[{\"reason\":\"SERVICE_DISABLED\"}]}}"));
        refused(R.string.service_stt_quota, () -> TranscriptionClient.transcript(429, "{\"error\":{\"status\":\"RESOURCE_EXHAUSTED\"}}"));
        refused(R.string.service_stt_bad_request, () -> TranscriptionClient.transcript(400, "{\"error\":{\"status\":\"INVALID_ARGUMENT\"}}"));
    }

    /**
     * Lets the lambdas throw IOException, which a standard supplier interface cannot.
     */
    private interface Call { Object run() throws IOException; }

    /**
     * The AssertionError from fail is not an IOException, so it escapes the catch, and a call that
     * returns normally fails the test.
     */
    private static void refused(int line, Call c) {
        try {
            c.run();
            fail("no refusal");
        } catch (IOException e) {
            assertEquals(Txt.s(line), e.getMessage());
        }
    }
}
