/*
 * Routes every user-visible string and number through one static facade. init stores the
 * application context and builds an English-forced context, and refresh (run from init and from
 * setLanguage) rebuilds the app-locale context, the recording gate and the CJK locale from the
 * current language. s and p resolve resources in the app locale and pass each result to note,
 * which maps it to its Msg so english can re-derive it later; en and enP resolve the same ids in
 * English. Before init, lookups fall back to a lazily loaded strings.xml and to ids reflected from
 * the R classes. The formatters print in Locale.US and swap in a comma separator per locale, and
 * parseDecimal accepts either form back.
 */
package com.zalbemex.radio.i18n;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;
import android.text.format.DateFormat;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/** One place for runtime text: resources in the app locale, English resources,
 *  a CJK rendering flag, locale-aware number/time formatting, and a record of
 *  which message produced each shown string. Without an Android context,
 *  English strings are read from strings.xml on the host. */
public final class Txt {
    /**
     * Static holder only; never instantiated.
     */
    private Txt() {}

    /** Supported app languages. */
    public static final String[] LANGUAGES = { "en", "de", "es", "fr", "it", "pt-BR", "ja" };
    /** Pseudo-locales. */
    public static final String[] PSEUDO = { "en-XA", "ar-XB" };
    private static final String EN = "en";
    private static final String JA = "ja";

    private static final String PREF = "appLanguage"; // language tags; "" = system default
    /** Languages rendered with a CJK locale. */
    static final String[] CJK = { JA };

    private static volatile Context app;     // application context
    private static volatile Context english; // context configured for English
    private static volatile Context loc;     // context configured for the app locale
    private static volatile Locale cjk;      // non-null when a CJK language is active

    // ---- provenance tap ------------------------------------------------
    // Each string produced in a non-English locale is recorded against the
    // message (id, args) that made it, so it can be re-derived in English.
    // Bounded LRU (access order); every access is synchronized on the map,
    // since an access-order get() mutates it.
    private static final int SHOWN_MAX = 1024;
    /**
     * False until refresh or the test seam sets it; while false, note stores nothing and madeBy
     * returns null even if entries remain.
     */
    private static volatile boolean recording;
    /**
     * The third constructor argument true selects access order, so each get moves an entry to the
     * end and removeEldestEntry evicts the least recently used one once a put takes the size to
     * 1025.
     */
    private static final Map<String, Msg> SHOWN = new LinkedHashMap<String, Msg>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Msg> eldest) {
            return size() > SHOWN_MAX;
        }
    };
    /**
     * Optional sign, then digits with an optional point and fraction, or a bare fraction: "12",
     * "-3." and ".5" match, while "1e3", "1.2.3" and "" do not.
     */
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)");

    public static void init(Context context) {
        // Keeps the given context when it has no application context, so app is never null after
        // init.
        app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // English context = same device config, locale forced to English.
        Configuration en = new Configuration(app.getResources().getConfiguration());
        en.setLocale(Locale.ENGLISH);
        english = app.createConfigurationContext(en);
        // refresh needs app set first, since it returns early while app is null.
        refresh();
    }

    /** Rebuild the locale context, recording gate and CJK locale. */
    public static void refresh() {
        Context a = app;
        // Before init nothing is rebuilt and loc stays null, so s and p keep using the host
        // fallback.
        if (a == null) return;
        Configuration c = new Configuration(a.getResources().getConfiguration());
        c.setLocale(locale());
        loc = a.createConfigurationContext(c);
        // Record only outside English; entries from the previous language are dropped.
        final boolean record = !EN.equals(locale().getLanguage());
        // Cleared on every refresh, so a string produced under the old language no longer maps to
        // a Msg after a switch.
        synchronized (SHOWN) { SHOWN.clear(); }
        recording = record;
        String tag = language();
        // The device locale list is copied into a plain List because cjkLocale takes a List, which
        // also lets it be called with a hand-built list.
        List<Locale> sys = new ArrayList<>();
        LocaleList ll = Resources.getSystem().getConfiguration().getLocales();
        for (int i = 0; i < ll.size(); i++) sys.add(ll.get(i));
        // Only the first tag of a comma-separated list counts as the override. With tag "ja" the
        // result is Locale.JAPAN; with tag "" and system list [fr-FR, ja-JP] it is null, because
        // fr is supported and comes first.
        cjk = cjkLocale(tag.isEmpty() ? null : Locale.forLanguageTag(tag.split(",")[0]), sys, LANGUAGES);
    }

    public static Locale locale() {
        // Before init the locale is fixed at English, which keeps recording off and the formatters
        // on '.'.
        if (app == null) return Locale.ENGLISH;
        String tag = language();
        if (!tag.isEmpty()) return Locale.forLanguageTag(tag);
        // System default follows the device locale list.
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    /** Language tags of the applied override, "" for system default. Falls
     *  back to the stored preference when AppCompat has none. */
    public static String language() {
        // The applied AppCompat list takes precedence over the stored preference.
        LocaleListCompat userLocales = AppCompatDelegate.getApplicationLocales();
        if (!userLocales.isEmpty()) return userLocales.toLanguageTags();
        Context a = app;
        // Same preference file and key as setLanguage; a missing key reads as "", meaning system
        // default.
        if (a != null) return a.getSharedPreferences("radio", Context.MODE_PRIVATE).getString(PREF, "");
        return "";
    }

    /** Store and apply a language override ("" = system default) through
     *  AppCompatDelegate, then rebuild the snapshot. */
    public static void setLanguage(String subtag) {
        // Null is treated like "" and clears the override.
        String tag = subtag == null ? "" : subtag;
        Context a = app;
        // Stored before the AppCompat call so language() has a fallback when AppCompat reports an
        // empty list.
        if (a != null) a.getSharedPreferences("radio", Context.MODE_PRIVATE).edit().putString(PREF, tag).apply();
        AppCompatDelegate.setApplicationLocales(tag.isEmpty()
            ? LocaleListCompat.getEmptyLocaleList()
            : LocaleListCompat.forLanguageTags(tag));
        // Runs last so loc, recording and cjk match the new tag.
        refresh();
    }

    public static boolean cjk() { return cjk != null; }
    public static Locale cjkLocale() { return cjk; }

    /** Which Locale (if any) renders CJK. Without an override, the first
     *  system locale whose language is supported decides. */
    static Locale cjkLocale(Locale override, List<Locale> sysLocales, String[] supported) {
        // E.g. no override, system list [en-US, ja-JP] and en supported: en-US is picked, so the
        // result is null even though ja is on the list.
        Locale pick = override;
        if (pick == null) {
            List<String> langs = new ArrayList<>();
            for (String t : supported) langs.add(Locale.forLanguageTag(t).getLanguage());
            for (Locale s : sysLocales)
                if (langs.contains(s.getLanguage())) { pick = s; break; }
        }
        if (pick == null || !Arrays.asList(CJK).contains(pick.getLanguage())) return null;
        // Any Japanese pick becomes Locale.JAPAN whatever its region; another CJK language would
        // keep its own locale.
        return JA.equals(pick.getLanguage()) ? Locale.JAPAN : pick;
    }

    /** A language's name in that language, first letter capitalized. Falls
     *  back to the raw tag if the platform offers no name. */
    public static String nativeName(String languageTag) {
        Locale l = Locale.forLanguageTag(languageTag);
        // Names the locale in itself, e.g. "pt-BR" gives "português (Brasil)", returned as
        // "Português (Brasil)"; an unrecognized tag gives an empty name.
        String name = l.getDisplayName(l);
        if (name.isEmpty()) return languageTag;
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /** Context for the app locale, else the application context. Null before init. */
    public static Context context() {
        Context c = loc;
        // Between init storing app and refresh building loc, callers get the application context.
        return c != null ? c : app;
    }

    public static String s(int id, Object... args) {
        Context c = loc;
        if (c == null) return host(id, args); // no Android context: host strings.xml
        // The no-args branch calls getString(id), which does no formatting, so a stored "%" comes
        // back literally. The result is recorded with the same args so english can rebuild it.
        return note(args.length == 0 ? c.getString(id) : c.getString(id, args), id, false, 0, args);
    }

    public static String p(int id, int quantity, Object... args) {
        Context c = loc;
        // The host fallback picks "one" only for quantity 1, while the device applies the locale's
        // plural rules.
        if (c == null) return hostPlural(id, quantity, args);
        // quantity selects the form but is not added to args; callers must pass it in args if the
        // text shows it.
        return note(c.getResources().getQuantityString(id, quantity, args), id, true, quantity, args);
    }

    /** Record a produced string against its (id, args) while recording is on. */
    private static String note(String produced, int id, boolean plural, int quantity, Object[] args) {
        // Null and empty results are never recorded, so the empty string never maps to a Msg.
        if (recording && produced != null && !produced.isEmpty()) {
            try {
                Msg msg = plural ? Msg.plural(id, quantity, args) : Msg.of(id, args);
                // Identical produced strings overwrite each other: the latest (id, args) wins.
                synchronized (SHOWN) { SHOWN.put(produced, msg); }
            } catch (RuntimeException silent) {
                // Recording must never break the returned string.
            }
        }
        return produced;
    }

    /** Test seam: clear the record and switch recording on or off. */
    static void recordForTest(boolean recording) {
        // Clears first, then sets the flag, in the same order as refresh.
        synchronized (SHOWN) { SHOWN.clear(); }
        Txt.recording = recording;
    }

    /** Test seam (same package): run produced through note() and return it unchanged. */
    static String noteForTest(String produced, int id, Object... args) {
        return note(produced, id, false, 0, args);
    }

    /** Provenance of a produced string: the (id, args) that made it, or null if
     *  it was not recorded. */
    public static Msg madeBy(String produced) {
        // Returns null whenever recording is off, even if stale entries remain.
        if (produced == null || !recording) return null;
        // An evicted or never-recorded string gives null.
        synchronized (SHOWN) { return SHOWN.get(produced); }
    }

    /** The English text for a produced string: re-derived from its provenance
     *  when recorded, else the string itself. */
    public static String english(String produced) {
        Msg msg = madeBy(produced);
        // Unrecorded strings pass through unchanged, so English or literal text comes back as is.
        return msg != null ? msg.english() : produced;
    }

    /** The English text of an id, formatted with the given args. */
    public static String en(int id, Object... args) {
        Context c = english;
        // english is null only before init; the host strings.xml then supplies the English text.
        if (c == null) return host(id, args);
        return args.length == 0 ? c.getString(id) : c.getString(id, args);
    }

    public static String enP(int id, int quantity, Object... args) {
        Context c = english;
        if (c == null) return hostPlural(id, quantity, args);
        return c.getResources().getQuantityString(id, quantity, args);
    }

    // ---- host-JVM fallback ---------------------------------------------
    // English strings read from strings.xml, ids and names reflected from R.
    private static Map<String, String> hostStrings;
    private static Map<String, Map<String, String>> hostPlurals;
    private static Map<Integer, String> hostNames;
    private static Map<String, Integer> hostStringIds;
    private static Map<String, Integer> hostPluralIds;

    /**
     * Synchronized with the null check, so the files are read and R reflected once; later calls
     * return at once.
     */
    private static synchronized void loadHost() {
        if (hostStrings != null) return;
        // With no values directory the string maps stay empty, and host and hostPlural then throw
        // IllegalArgumentException.
        File res = StringsXml.valuesDir();
        hostStrings = new HashMap<>();
        hostPlurals = new HashMap<>();
        if (res != null) {
            for (StringsXml.Entry e : StringsXml.read(res)) {
                // An entry with plural forms goes into hostPlurals as a quantity-to-text map;
                // otherwise its text goes into hostStrings. Both are keyed by resource name.
                if (e.plural != null) hostPlurals.put(e.name, e.plural);
                else hostStrings.put(e.name, e.text);
            }
        }
        hostNames = new HashMap<>();
        hostStringIds = new HashMap<>();
        hostPluralIds = new HashMap<>();
        // Both passes also fill hostNames with the reverse id-to-name mapping that host and
        // hostPlural start from.
        reflect("com.zalbemex.R$string", hostStringIds);
        reflect("com.zalbemex.R$plurals", hostPluralIds);
    }

    private static void reflect(String cls, Map<String, Integer> out) {
        // A missing R class is ignored and leaves that map empty; an inaccessible field is
        // rethrown unchecked.
        try {
            for (Field f : Class.forName(cls).getFields()) {
                // R fields are static, so null is passed as the instance.
                int id = f.getInt(null);
                out.put(f.getName(), id);
                hostNames.put(id, f.getName());
            }
        } catch (ClassNotFoundException ignored) {
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static Map<String, Integer> hostIds(boolean plural) {
        loadHost();
        return plural ? hostPluralIds : hostStringIds;
    }

    private static String host(int id, Object[] args) {
        loadHost();
        // Id to resource name to format text; an unknown id gives a null name and so a null
        // format, which throws below.
        String name = hostNames().get(id), fmt = hostStrings.get(name);
        if (fmt == null) throw new IllegalArgumentException("no English string for id " + id + " (" + hostNames.get(id) + ")");
        // Formats in Locale.US, so host output always uses '.' as the decimal point.
        return args.length == 0 ? fmt : String.format(Locale.US, fmt, args);
    }

    private static String hostPlural(int id, int quantity, Object[] args) {
        loadHost();
        Map<String, String> forms = hostPlurals.get(hostNames().get(id));
        if (forms == null) throw new IllegalArgumentException("no English plural for id " + id);
        // Quantity 1 with forms {one, other} uses "one"; quantity 0 or 2, or a plural with only
        // "other", uses "other".
        String q = quantity == 1 && forms.containsKey("one") ? "one" : "other";
        // Unlike host, always goes through String.format, even with no args.
        return String.format(Locale.US, forms.get(q), args);
    }

    private static Map<Integer, String> hostNames() {
        loadHost();
        return hostNames;
    }

    // ---- name <-> id lookup ---------------------------------------------

    /** The R-name of a string resource: from the resources on a device,
     *  from the reflected R map on the host. */
    public static String name(int resId) {
        Context a = app;
        // Before init, names come from the reflected R map, and an unknown id throws instead of
        // returning null.
        if (a == null) {
            String n = hostNames().get(resId);
            if (n == null) throw new IllegalArgumentException("no string " + resId);
            return n;
        }
        // On a device, getResourceEntryName throws Resources.NotFoundException for an unknown id.
        return a.getResources().getResourceEntryName(resId);
    }

    /** The id of a string (or plurals) resource by name, or 0 when there is none. */
    public static int id(String name, boolean plural) {
        Context a = app;
        if (a == null) {
            Integer id = hostIds(plural).get(name);
            // Unknown names give 0, as getIdentifier does on a device.
            return id == null ? 0 : id;
        }
        return a.getResources().getIdentifier(name, plural ? "plurals" : "string", a.getPackageName());
    }

    // ---- formatters ------------------------------------------------------
    // Numbers are formatted in Locale.US, then the decimal point is swapped
    // for a comma where the locale uses one.

    public static String decimal(double value, int places) { return decimal(locale(), value, places); }
    /**
     * "%+.2f" yields e.g. "+1.50", which the separator swap turns into "+1,50" in German.
     */
    public static String signed(double value, int places) { return number(locale(), "%+." + places + "f", value); }
    /** Hz rendered as MHz with the given decimal places. */
    public static String freqMhz(long hz, int places) { return decimal(hz / 1_000_000.0, places); }

    /**
     * fmt comes from the caller; every '.' in the output is swapped, including any in fmt's
     * literal text.
     */
    public static String decimalf(String fmt, double v) {
        return number(locale(), fmt, v);
    }

    /** Clock display for minutes since midnight: "7:05 AM" in English
     *  (12-hour with AM/PM), "07:05" in every other language. */
    public static String clock(int minutes) { return clock(locale(), minutes); }

    static String clock(Locale l, int minutes) {
        // E.g. 425 minutes gives h=7, m=5: "7:05 AM" in English, "07:05" otherwise; 780 gives
        // "1:00 PM" or "13:00", and 0 gives "12:00 AM" or "00:00".
        int h = minutes / 60, m = minutes % 60;
        return EN.equals(l.getLanguage())
            ? String.format(Locale.US, "%d:%02d %s", h % 12 == 0 ? 12 : h % 12, m, h < 12 ? "AM" : "PM")
            : String.format(Locale.US, "%02d:%02d", h, m);
    }

    /** Replace the decimal point with the locale's separator if that locale
     *  uses a comma. */
    public static String decimalText(String internalEnglish) {
        return decimalText(locale(), internalEnglish);
    }

    static String decimalText(Locale l, String internalEnglish) {
        char sep = separator(l);
        // Null passes through; every '.' is replaced, not only the one between digits.
        return internalEnglish == null || sep == '.' ? internalEnglish : internalEnglish.replace('.', sep);
    }

    static String decimal(Locale l, double value, int places) {
        return number(l, "%." + places + "f", value);
    }

    /** Formats in Locale.US, then applies the locale's decimal separator. */
    static String number(Locale l, String fmt, double v) {
        // Locale.US fixes ASCII digits and a '.' point, so the swap only has to replace that one
        // character.
        String s = String.format(Locale.US, fmt, v);
        char sep = separator(l);
        return sep == '.' ? s : s.replace('.', sep);
    }

    /** ',' for non-English locales whose decimal separator is a comma, else '.'. */
    static char separator(Locale l) {
        // English is forced to '.'; any locale whose separator is not a comma also gets '.'. E.g.
        // de gives ',' and ja gives '.'.
        return l != null && !EN.equals(l.getLanguage())
            && DecimalFormatSymbols.getInstance(l).getDecimalSeparator() == ',' ? ',' : '.';
    }

    /** Parses a decimal number; a single comma with no point is taken as the
     *  decimal separator. Throws NumberFormatException otherwise. */
    public static double parseDecimal(String text) {
        String t = text == null ? "" : text.trim();
        // A comma counts as the decimal point only with no point and exactly one comma: "1,5"
        // becomes "1.5", while "1,234.5" and "1,2,3" are left to fail the pattern.
        if (t.indexOf('.') < 0 && t.indexOf(',') >= 0 && t.indexOf(',') == t.lastIndexOf(',')) {
            t = t.replace(',', '.');
        }
        // Rejects forms Double.parseDouble would accept, such as "1e3", "NaN" or "0x1p3", and the
        // empty string that null input becomes.
        if (!DECIMAL.matcher(t).matches()) {
            throw new NumberFormatException("not a number: \"" + t + "\"");
        }
        return Double.parseDouble(t);
    }

    public static SimpleDateFormat dates(String enPattern, String skeleton) {
        // Defaults capAmPm to true.
        return dates(enPattern, skeleton, true);
    }

    /** Outside English (with an app context), the locale's best pattern for
     *  {@code skeleton}; otherwise {@code enPattern}, in Locale.US when
     *  {@code capAmPm} is set. */
    public static SimpleDateFormat dates(String enPattern, String skeleton, boolean capAmPm) {
        Locale l = locale();
        if (!EN.equals(l.getLanguage()) && app != null) {
            String best = null;
            // Any failure from the platform call leaves best null, so enPattern is used.
            try { best = DateFormat.getBestDateTimePattern(l, skeleton); } catch (Throwable ignored) {}
            // The pattern, whether the platform's or enPattern, runs in the app locale, so month
            // and day names follow it.
            return new SimpleDateFormat(best == null || best.isEmpty() ? enPattern : best, l);
        }
        // Covers English and the pre-init case. capAmPm takes the date symbols from Locale.US;
        // otherwise the current locale's symbols apply.
        return new SimpleDateFormat(enPattern, capAmPm ? Locale.US : l);
    }
}
