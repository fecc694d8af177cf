/*
 * The device report as JSON for machines: the phone's identity fields, the build identity when
 * there is one, and every "==== title ====" section of report.txt by title, in report order.
 */
package com.zalbemex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** report.json beside report.txt. */
final class ReportJson {
    private ReportJson() {}

    private static final Pattern HEADING = Pattern.compile("(?m)^==== (.+?) ====$");

    static JSONObject build(String reportText, Map<String, String> phoneFields, JSONObject identity)
            throws JSONException {
        JSONObject o = new JSONObject();
        JSONObject phone = new JSONObject();
        for (Map.Entry<String, String> e : phoneFields.entrySet()) phone.put(e.getKey(), e.getValue());
        o.put("phone", phone);
        if (identity != null) o.put("build", identity);
        JSONArray sections = new JSONArray();
        String text = reportText == null ? "" : reportText;
        Matcher m = HEADING.matcher(text);
        String title = null;
        int start = 0;
        while (true) {
            boolean more = m.find();
            // Text before the first heading is the report's preamble.
            String body = text.substring(start, more ? m.start() : text.length()).trim();
            if (title != null || !body.isEmpty())
                sections.put(new JSONObject().put("title", title == null ? "" : title).put("text", body));
            if (!more) break;
            title = m.group(1);
            start = m.end();
        }
        o.put("sections", sections);
        return o;
    }
}
