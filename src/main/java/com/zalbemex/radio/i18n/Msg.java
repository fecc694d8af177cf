/*
 * Holds a string resource's name, a plural flag, a count and arguments, and renders them through
 * Txt only when asked. The same message can therefore be spelled in English or in the active
 * language, and also stored and rebuilt. of and plural turn an id into a name; render resolves the
 * name back to an id and renders nested Msg arguments first. args() and from write and read the
 * stored JSON with fields k, n and a. display prefers a rebuilt message and otherwise keeps the
 * stored text.
 */
package com.zalbemex.radio.i18n;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rendered message that remembers what made it, so the text can be redone in another language.
 *
 * <p>A message is carried as a string resource's name and its arguments, and nested messages travel
 * as names and arguments too. {@link #english()} spells it in English, whatever language the app is
 * set to; {@link #text()} spells it in the active one.
 */
public final class Msg {

    private final String name;
    private final boolean plural;
    private final int count;
    private final Object[] args;

    private Msg(String name, boolean plural, int count, Object[] args) {
        this.name = name;
        this.plural = plural;
        this.count = count;
        this.args = args;
    }

    public static Msg of(int id, Object... args) {
        // Only the resource name is kept; render looks the id up again by that name each time.
        return new Msg(Txt.name(id), false, 0, clean(args));
    }

    public static Msg plural(int id, int count, Object... args) {
        return new Msg(Txt.name(id), true, count, clean(args));
    }

    /** String arguments get stored and shown; their control characters are replaced with a middle dot. */
    private static Object[] clean(Object[] a) {
        // A clone, so the caller's array is not altered; only String elements change, and nested
        // Msg arguments pass through as they are.
        Object[] out = a.clone();
        for (int i = 0; i < out.length; i++) {
            if (out[i] instanceof String) {
                out[i] = ((String) out[i]).replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]", "·");
            }
        }
        return out;
    }

    /** The message that made this text, if {@link Txt} knows one; otherwise the text itself. */
    public static Object shown(String free) {
        // Txt.madeBy decides whether the text came from a Msg; a null means the plain string is
        // returned.
        Msg built = Txt.madeBy(free);
        return built != null ? built : free;
    }

    /** English, whatever the app is set to. */
    public String english() {
        return render(true);
    }

    /** The active language. */
    public String text() {
        return render(false);
    }

    @Override
    public String toString() {
        return text();
    }

    private String render(boolean forEnglish) {
        Object[] a = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            // Nested messages are rendered in the same language as the outer one, so an English
            // outer message gets English inner text too.
            a[i] = arg instanceof Msg ? ((Msg) arg).render(forEnglish) : arg;
        }
        int id = Txt.id(name, plural);
        // A name that no longer resolves fails loudly here; display catches this and falls back to
        // the stored text.
        if (id == 0) throw new IllegalStateException("no " + (plural ? "plurals" : "string") + " named " + name);
        if (plural) return forEnglish ? Txt.enP(id, count, a) : Txt.p(id, count, a);
        return forEnglish ? Txt.en(id, a) : Txt.s(id, a);
    }

    // ─── the stored form ────────────────────────────────────────────────────────────────────────

    /** The string resource's name. */
    public String key() {
        return name;
    }

    /** The arguments that made it, as JSON for storing beside the finished sentence. */
    public String args() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("k", name);
        // n is written only for plurals, and fromJson uses its presence to restore the flag, so a
        // plural with count 0 still comes back as a plural.
        if (plural) o.put("n", count);
        JSONArray a = new JSONArray();
        for (Object arg : args) {
            if (arg instanceof Msg) arg = ((Msg) arg).toJson();
            else if (!(arg instanceof Number) && !(arg instanceof Boolean)) arg = String.valueOf(arg);
            a.put(arg);
        }
        o.put("a", a);
        return o;
    }

    private static Msg fromJson(JSONObject o) throws JSONException {
        JSONArray a = o.getJSONArray("a");
        Object[] args = new Object[a.length()];
        for (int i = 0; i < args.length; i++) {
            Object arg = a.get(i);
            // A nested JSON object is read back as a nested Msg by recursion, mirroring toJson.
            args[i] = arg instanceof JSONObject ? fromJson((JSONObject) arg) : arg;
        }
        return new Msg(o.getString("k"), o.has("n"), o.optInt("n", 0), args);
    }

    /**
     * The message stored as a key and its JSON, or null when either is missing, the JSON does not
     * parse, or it names another key.
     */
    public static Msg from(String key, String json) {
        if (key == null || key.isEmpty() || json == null) return null;
        Msg back;
        try {
            back = fromJson(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
        // JSON that parses but names another key is rejected, so a message is never shown under
        // the wrong stored key.
        return key.equals(back.name) ? back : null;
    }

    /**
     * What a stored text should read as: the message in the active language when it can be redone,
     * otherwise the text that was stored.
     */
    public static String display(String stored, String key, String json) {
        Msg msg = from(key, json);
        try {
            // Any runtime failure during rendering, including a resource name that no longer
            // resolves, falls back to the stored sentence.
            return msg == null ? stored : msg.text();
        } catch (RuntimeException e) {
            return stored;
        }
    }
}
