/*
 * The cloud captions engine ("google"): the received speech of one reception, 16-bit mono at
 * 8 kHz, goes as LINEAR16 audio to Google Cloud Speech-to-Text (v1 speech:recognize) with the
 * user's API key, and the transcript comes back from the JSON reply. A failed request comes back
 * as an IOException whose message is the service_stt_* line telling why. Blocking: call it off
 * the main thread.
 */
package com.zalbemex;

import android.util.Base64;

import com.zalbemex.radio.i18n.Txt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/** Speech to text through the cloud service, for the captions. */
public final class TranscriptionClient {
    private TranscriptionClient() {}

    /** The recognize endpoint (the tests point it at this machine). */
    static String endpoint = "https://speech.googleapis.com/v1/speech:recognize";

    /** A blank key, or an obvious placeholder such as "YOUR_API_KEY", "<key>" or "xxxx". */
    public static boolean isPlaceholderKey(String key) {
        String k = key == null ? "" : key.trim();
        return k.isEmpty() || k.matches("(?i).*(your|api[ _-]?key|paste|placeholder|changeme|x{4,}|<|>|\\.\\.\\.).*");
    }

    /** The transcript of pcm (8 kHz mono s16le) in the language tag given; "" when no speech was found. */
    public static String recognize(String key, byte[] pcm, String language) throws IOException {
        if (isPlaceholderKey(key)) throw new IOException(Txt.s(R.string.service_stt_no_key));
        byte[] body = ("{\"config\":{\"encoding\":\"LINEAR16\",\"sampleRateHertz\":8000,\"languageCode\":\""
                + language + "\"},\"audio\":{\"content\":\"" + Base64.encodeToString(pcm, Base64.NO_WRAP) + "\"}}")
                .getBytes(StandardCharsets.UTF_8);
        int code;
        String reply;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL(endpoint).openConnection();
            c.setConnectTimeout(15_000);
            c.setReadTimeout(60_000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("X-Goog-Api-Key", key.trim());
            try (OutputStream out = c.getOutputStream()) { out.write(body); }
            code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            if (in != null) try (InputStream i = in) {
                byte[] buf = new byte[8192];
                for (int n; (n = i.read(buf)) > 0; ) got.write(buf, 0, n);
            }
            reply = got.toString("UTF-8");
        } catch (IOException e) {
            throw new IOException(Txt.s(R.string.service_stt_network), e);
        } finally {
            if (c != null) c.disconnect();
        }
        return transcript(code, reply);
    }

    /** The transcripts of the reply's results in order, or the line telling why there are none. */
    static String transcript(int code, String reply) throws IOException {
        JSONObject o;
        try {
            o = new JSONObject(reply.trim().isEmpty() ? "{}" : reply);
        } catch (JSONException e) {
            throw new IOException(Txt.s(R.string.service_stt_api_error, code + " " + reply.trim()));
        }
        JSONObject err = o.optJSONObject("error");
        if (code != HttpURLConnection.HTTP_OK || err != null) throw new IOException(problem(code, err));
        StringBuilder out = new StringBuilder();
        JSONArray results = o.optJSONArray("results");
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject r = results.optJSONObject(i);
            JSONArray alts = r == null ? null : r.optJSONArray("alternatives");
            JSONObject best = alts == null ? null : alts.optJSONObject(0);
            String t = best == null ? "" : best.optString("transcript", "").trim();
            if (!t.isEmpty()) out.append(out.length() > 0 ? " " : "").append(t);
        }
        return out.toString();
    }

    /** The service_stt_* line for an error reply: {"error":{"code","message","status","details"}}. */
    private static String problem(int code, JSONObject err) {
        String status = err == null ? "" : err.optString("status", "");
        String message = err == null ? "" : err.optString("message", "");
        String all = (status + " " + message + " " + (err == null ? "" : err.optJSONArray("details")))
                .toUpperCase(Locale.ROOT);
        if (all.contains("API_KEY_INVALID") || all.contains("API KEY NOT VALID")) return Txt.s(R.string.service_stt_bad_key);
        if (all.contains("BILLING")) return Txt.s(R.string.service_stt_billing);
        if (all.contains("SERVICE_DISABLED") || all.contains("HAS NOT BEEN USED") || all.contains("IS DISABLED"))
            return Txt.s(R.string.service_stt_api_off);
        if (code == 429 || "RESOURCE_EXHAUSTED".equals(status)) return Txt.s(R.string.service_stt_quota);
        if (code == 401 || code == 403) return Txt.s(R.string.service_stt_bad_key);
        if (code == 400) return Txt.s(R.string.service_stt_bad_request);
        String why = message.isEmpty() ? status : message;
        return code == HttpURLConnection.HTTP_OK ? Txt.s(R.string.service_stt_api_error, why)
                : Txt.s(R.string.service_stt_api_error_status, code, why);
    }
}
