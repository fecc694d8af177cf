/*
 * Builds the operating guide as an array of Topic objects, each holding Section objects, from JSON
 * asset files. topics() reads the English master and at most one locale file, and parse merges
 * them field by field. labels replaces {@key} references with strings from Txt. The result is
 * cached per language tag behind a double-checked lock. read finds files through the Android asset
 * manager when Txt has a Context, and in the source tree under the working directory otherwise, so
 * building the guide does not need a device.
 */
package com.zalbemex.radio.i18n;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The operating guide, from {@code assets/guide/}: {@code en.json} is the master, a locale's file may
 * translate any of its fields, and the rest fall back to English.
 *
 * <p>Texts carry {@code {@key}} references to UI labels, which are resolved to the app's strings when
 * the guide is built.
 */
public final class Guide {

    /** The English master, as a path in the source tree. */
    public static final String SOURCE = "app/src/main/assets/guide/en.json";

    /**
     * The last built guide and the tag it was built for; topics() reads them without the lock and
     * writes them only inside the Guide.class lock.
     */
    private static volatile Topic[] cached;
    private static volatile String cachedFor;

    public static final class Topic {
        public final String id;
        /** The group's id; {@link #group} is its display name. */
        public final String groupId;
        public final String group;
        public final String icon;
        public final String accent;
        public final String title;
        public final String summary;
        public final Section[] sections;

        Topic(String id, String groupId, String group, String icon, String accent, String title,
                String summary, Section[] sections) {
            this.id = id;
            this.groupId = groupId;
            this.group = group;
            this.icon = icon;
            this.accent = accent;
            this.title = title;
            this.summary = summary;
            this.sections = sections;
        }

        /**
         * Linear search by section id; -1 when absent, so callers must check before indexing
         * sections.
         */
        public int section(String sectionId) {
            for (int i = 0; i < sections.length; i++) {
                if (sections[i].id.equals(sectionId)) return i;
            }
            return -1;
        }
    }

    public static final class Section {
        public final String id;
        public final String head;
        /** The body, with its label references resolved. */
        public final String text;

        Section(String id, String head, String text) {
            this.id = id;
            this.head = head;
            this.text = text;
        }
    }

    public static Topic[] topics() {
        // Cached per language tag, so it is rebuilt when the app language changes.
        String tag = Txt.locale().toLanguageTag();
        // Read once into a local so the null check and the returned array are the same object.
        Topic[] c = cached;
        if (c != null && tag.equals(cachedFor) && c == cached) return c;
        synchronized (Guide.class) {
            // Checked again under the lock because another thread may have built the guide for
            // this tag while this one waited.
            if (cached != null && tag.equals(cachedFor)) return cached;
            String en = read("en");
            String overlay = null;
            // For de-DE the loop tries de-DE, then de, and the first file found wins; it stops at
            // a bare en without reading it, so English alone leaves overlay null, while en-GB
            // would still try an en-GB file first.
            for (String candidate : candidates(Txt.locale())) {
                if (candidate.equals("en")) break;
                overlay = read(candidate);
                if (overlay != null) break;
            }
            cachedFor = null;
            cached = parse(en, overlay);
            cachedFor = tag;
            return cached;
        }
    }

    /** {@code de-DE} then {@code de}; the form with the country comes first. */
    static List<String> candidates(Locale locale) {
        List<String> candidates = new ArrayList<>();
        // A locale with no country, such as plain de, yields just the language.
        if (!locale.getCountry().isEmpty()) {
            candidates.add(locale.getLanguage() + "-" + locale.getCountry());
        }
        candidates.add(locale.getLanguage());
        return candidates;
    }

    /** The English file alone, or English with one locale laid over it. */
    public static Topic[] parse(String english, String overlay) {
        // Only topics and sections present in the English file appear, in its order; overlay
        // topics or sections whose ids the master lacks are ignored.
        try {
            JSONObject m = new JSONObject(english);
            JSONObject o = overlay == null ? null : new JSONObject(overlay);
            JSONObject groups = m.getJSONObject("groups");
            JSONObject overlayGroups = o == null ? null : o.optJSONObject("groups");
            // Overlay topics indexed by id; with a duplicate id, the last one wins.
            Map<String, JSONObject> byId = new HashMap<>();
            if (o != null) {
                JSONArray overlayTopics = o.optJSONArray("topics");
                if (overlayTopics != null) {
                    for (int i = 0; i < overlayTopics.length(); i++) {
                        byId.put(overlayTopics.getJSONObject(i).getString("id"),
                                overlayTopics.getJSONObject(i));
                    }
                }
            }
            JSONArray topics = m.getJSONArray("topics");
            Topic[] out = new Topic[topics.length()];
            for (int i = 0; i < topics.length(); i++) {
                JSONObject t = topics.getJSONObject(i);
                String id = t.getString("id");
                JSONObject translated = byId.get(id);
                // Rebuilt for each topic, so section ids only need to be unique within one topic.
                Map<String, JSONObject> bySec = new HashMap<>();
                if (translated != null) {
                    JSONArray tse = translated.optJSONArray("sections");
                    if (tse != null) {
                        for (int j = 0; j < tse.length(); j++) {
                            bySec.put(tse.getJSONObject(j).getString("id"), tse.getJSONObject(j));
                        }
                    }
                }
                JSONArray secs = t.getJSONArray("sections");
                Section[] sections = new Section[secs.length()];
                for (int j = 0; j < secs.length(); j++) {
                    JSONObject s = secs.getJSONObject(j);
                    JSONObject ts = bySec.get(s.getString("id"));
                    // The section id always comes from the master; only head and text can be
                    // translated.
                    sections[j] = new Section(s.getString("id"),
                            labels(pick(ts, s, "head")), labels(pick(ts, s, "text")));
                }
                String group = t.getString("group");
                // The overlay's group name is used whenever the key is present, even if empty,
                // unlike pick; groupId keeps the master's key.
                String groupName = overlayGroups != null && overlayGroups.has(group)
                        ? overlayGroups.getString(group) : groups.getString(group);
                // icon and accent always come from English and cannot be overridden by a locale
                // file.
                out[i] = new Topic(id, group, labels(groupName),
                        t.getString("icon"), t.getString("accent"),
                        labels(pick(translated, t, "title")),
                        labels(pick(translated, t, "summary")), sections);
            }
            return out;
        } catch (JSONException e) {
            // Any missing field, wrong type or unparsable JSON in either file fails the whole
            // guide rather than one topic.
            throw new IllegalStateException("guide: " + e.getMessage(), e);
        }
    }

    /** The translation of a field, or the English source if it has none. */
    private static String pick(JSONObject overlay, JSONObject base, String field) throws JSONException {
        // A field that is present but blank or whitespace-only counts as untranslated, so English
        // shows instead of an empty heading.
        if (overlay != null && overlay.has(field) && !overlay.getString(field).trim().isEmpty()) {
            return overlay.getString(field);
        }
        return base.getString(field);
    }

    private static final Pattern LABEL =
            Pattern.compile("\\{@([a-z0-9_]+)\\}");

    /** {@code {@entry_mem}} to the UI label it names; an unknown key is left as the bare key. */
    public static String labels(String text) {
        // Text with no {@ is returned as is, without running the matcher.
        if (text.indexOf("{@") < 0) return text;
        Matcher m = LABEL.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            int id = Txt.id(m.group(1), false);
            // quoteReplacement is needed because a label containing $ or \ would otherwise be read
            // by appendReplacement as a group reference or escape.
            m.appendReplacement(out,
                    Matcher.quoteReplacement(id != 0 ? Txt.s(id) : m.group(1)));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** The label keys a piece of text refers to. */
    public static List<String> labelRefs(String text) {
        // Keys are returned in order of appearance, duplicates included, and are not checked
        // against Txt.
        List<String> refs = new ArrayList<>();
        Matcher m = LABEL.matcher(text);
        while (m.find()) refs.add(m.group(1));
        return refs;
    }

    /** A guide file's text, or null when there is none — a missing locale is normal, not an error. */
    public static String read(String lang) {
        Context context = Txt.context();
        if (context != null) {
            // Any IOException, a missing asset included, gives null, so topics() moves on to the
            // next candidate.
            try (InputStream in = context.getAssets().open("guide/" + lang + ".json")) {
                return readAll(in);
            } catch (IOException e) {
                return null;
            }
        }
        // no Context off the device: the same files, straight from the source tree.
        File file = assetFile("guide/" + lang + ".json");
        // The same null-on-failure rule as the asset path: a missing file or a read error both
        // give null.
        try {
            return file != null && file.isFile()
                    ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** An asset's file in the source tree, wherever the run was started from. */
    static File assetFile(String path) {
        String dir = System.getProperty("user.dir");
        if (dir == null) return null;
        // Tried from the module directory first, then from the project root; the first whose
        // parent directory exists is returned even if the file is absent, which is why read checks
        // isFile.
        for (String root : new String[] {"src/main/assets/", "app/src/main/assets/"}) {
            File f = new File(dir, root + path);
            if (f.getParentFile().isDirectory()) return f;
        }
        return null;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        // Bytes are gathered whole and decoded once at the end, so a multi-byte UTF-8 character
        // split across two reads is not broken; the loop ends when read returns -1.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
