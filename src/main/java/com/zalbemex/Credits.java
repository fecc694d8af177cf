/*
 * Reads the credit list from an asset, parses it into people with roles, and builds each person's
 * attribution line on demand. load() reads the whole asset as UTF-8 and hands it to parse(). Any
 * failure, whether a missing file or malformed JSON, gives an empty list. roles() maps each role
 * through role() and plainRole() to a localised string resource, and language() renders review
 * language tags by name in the current display locale.
 */
package com.zalbemex;

import android.content.Context;

import com.zalbemex.radio.i18n.Txt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The credit list from the app's assets. People carry facts — name, role + what,
 * language — never text. The user-facing line is composed here from the current
 * display language.
 */
public final class Credits {
    public static final String FILE = "credits.json";

    public static final class Role {
        public String role;   // test | review | code | ideas | research | earlytest
        public String what;   // test: what was tested
        public String lang;   // review: BCP-47 language tag
    }

    public static final class Person {
        public String name;
        public final List<Role> roles = new ArrayList<>();
    }

    private Credits() { }

    /** Empty list on a missing or broken file. */
    public static List<Person> load(Context ctx) {
        try (InputStream in = ctx.getAssets().open(FILE)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            // The loop stops when read() returns -1 at end of stream.
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            return parse(buf.toString("UTF-8"));
        } catch (Exception e) {
            // Catching Exception covers both I/O and JSON errors, so one bad entry empties the
            // whole list.
            return new ArrayList<>();
        }
    }

    static List<Person> parse(String json) throws Exception {
        List<Person> out = new ArrayList<>();
        // The root must be an object with a "people" array, and each person needs "name" and
        // "roles"; a missing key throws.
        JSONArray arr = new JSONObject(json).getJSONArray("people");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Person p = new Person();
            p.name = o.getString("name").trim();
            JSONArray roles = o.getJSONArray("roles");
            for (int j = 0; j < roles.length(); j++) {
                JSONObject r = roles.getJSONObject(j);
                Role role = new Role();
                role.role = r.getString("role");
                // Optional fields become null when absent, so role() may receive null for what or
                // lang.
                role.lang = r.optString("lang", null);
                role.what = r.optString("what", null);
                p.roles.add(role);
            }
            out.add(p);
        }
        return out;
    }

    /** The full attribution line in the current display language; empty when
     *  the person holds no recognised role. */
    public static String roles(Person p) {
        StringBuilder s = new StringBuilder();
        for (Role r : p.roles) {
            // The locale is used only to name review languages; the strings themselves come from
            // Txt.s.
            String line = role(r, Txt.locale());
            if (line == null) continue;
            // The separator goes only between emitted lines, so skipped unknown roles leave no
            // doubled or leading " · ".
            if (s.length() > 0) s.append(" · ");
            s.append(line);
        }
        return s.toString();
    }

    /** One role as a display line; null for unknown roles. */
    static String role(Role r, Locale locale) {
        switch (r.role) {
            case "test": return Txt.s(R.string.device_credits_test, r.what);
            case "review": return Txt.s(R.string.device_credits_review,
                    language(r.lang, locale));
            default:
                // Roles other than test and review go through plainRole, where 0 marks an
                // unrecognised role.
                int res = plainRole(r.role);
                return res == 0 ? null : Txt.s(res);
        }
    }

    static int plainRole(String role) {
        switch (role) {
            case "code": return R.string.device_credits_code;
            case "ideas": return R.string.device_credits_ideas;
            case "research": return R.string.device_credits_research;
            case "earlytest": return R.string.device_credits_earlytest;
            default: return 0;
        }
    }

    /** The language's name in the given locale; capitalised for display
     *  languages that write language names with a capital letter. */
    static String language(String tag, Locale locale) {
        // For example, tag "fr" in an English locale gives "French".
        String name = Locale.forLanguageTag(tag == null ? "" : tag).getDisplayName(locale);
        if (name.isEmpty()) return String.valueOf(tag);
        // Both "id" and "in" are listed because Java may report Indonesian under either code.
        boolean emphasise = Arrays.asList("en", "de", "nl", "id", "in")
                .contains(locale.getLanguage());
        return emphasise
                ? name.substring(0, 1).toUpperCase(locale) + name.substring(1) : name;
    }
}
