/*
 * Central styling toolkit for the radio UI. It holds the colour palette, loads and caches
 * typefaces from assets, and builds styled TextViews, drawables and layouts such as headers,
 * tiles, switch rows and dialog sheets. It also draws stroke icons from path data. Every text
 * factory goes through text() and lang(), so CJK locales get the text locale and line-break
 * settings everywhere. fit(), shrinkToFit() and fitHeader() measure text against real widths and
 * change line limits, text size or orientation, mostly from posted runnables that re-run after
 * each layout or text change. Header helpers find their parts by view tag, so they work only on
 * layouts built by header().
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.text.LineBreakConfig;
import android.os.Build;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.PathParser;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Neon design system: the single source of every colour, font, surface
 * primitive and stroke glyph (orbitron display / rajdhani UI / share-tech-mono data).
 */
public final class Neo {

    // ---- palette ----------------------------------------------
    public static final int GROUND = 0xFF060B12;
    public static final int GROUND_TOP = 0xFF0D1B2B;
    /**
     * PANEL has a translucent alpha byte, so whatever lies behind a glass card shows through;
     * PANEL_SOLID is the opaque counterpart.
     */
    public static final int PANEL = 0xE6081018;
    public static final int PANEL_SOLID = 0xFF0B1622;
    public static final int CYAN = 0xFF19D3FF;
    public static final int CYAN_LIGHT = 0xFF8FE9FF;
    public static final int VIOLET = 0xFFB08CFF;
    public static final int VIOLET_LIGHT = 0xFFC9B3FF;
    public static final int AMBER = 0xFFFFB020;
    public static final int AMBER_LIGHT = 0xFFFFCB6B;
    public static final int GREEN = 0xFF2BEA7A;
    public static final int GREEN_LIGHT = 0xFF7CF5AE;
    public static final int RED = 0xFFFF5468;
    public static final int TEXT = 0xFFE2EDF7;
    public static final int TEXT_SOFT = 0xFFCFE0EE;
    public static final int MUTED = 0xFF8DA2B8;
    public static final int DIM = 0xFF6F849A;
    public static final int DIVIDER = 0xFF12212F;
    /**
     * LINE and LINE_SOFT share CYAN's RGB at lower alpha; alpha(CYAN, 56) equals LINE and
     * alpha(CYAN, 41) equals LINE_SOFT.
     */
    public static final int LINE = 0x3819D3FF;
    public static final int LINE_SOFT = 0x2919D3FF;
    public static final int BAR = 0xFF050A10;
    public static final int TRACK = 0xFF14263A;
    public static final int OFF = 0xFF3E5468;

    /** Maximum sheet width on tablets, in dp. */
    public static final int SHEET_MAX_DP = 600;

    // ---- fonts ------------------------------------------------
    private static Typeface display, mono, ui, uiSemi, uiMedium;

    /**
     * The first call loads and caches the typeface, and only that call uses the context; later
     * calls return the cached instance for any context passed.
     */
    public static synchronized Typeface display(Context c) {
        if (display == null) {
            display = load(c, "fonts/orbitron.ttf", "'wght' 850", Typeface.DEFAULT_BOLD);
        }
        return display;
    }

    /**
     * Same lazy caching as display(), with no variation settings and the platform monospace as
     * fallback.
     */
    public static synchronized Typeface mono(Context c) {
        if (mono == null) {
            mono = load(c, "fonts/share_tech_mono.ttf", null, Typeface.MONOSPACE);
        }
        return mono;
    }

    public static synchronized Typeface ui(Context c) {
        if (ui == null) {
            ui = load(c, "fonts/rajdhani_bold.ttf", null, Typeface.DEFAULT_BOLD);
        }
        return ui;
    }

    public static synchronized Typeface uiSemi(Context c) {
        if (uiSemi == null) {
            uiSemi = load(c, "fonts/rajdhani_semibold.ttf", null, Typeface.DEFAULT);
        }
        return uiSemi;
    }

    public static synchronized Typeface uiMedium(Context c) {
        if (uiMedium == null) {
            uiMedium = load(c, "fonts/rajdhani_medium.ttf", null, Typeface.DEFAULT);
        }
        return uiMedium;
    }

    /**
     * Builds a typeface from an asset, optionally with font variation settings. Builder.build()
     * may return null, and any Throwable from a missing asset, bad font data or the builder itself
     * also yields the fallback, so callers always get a usable typeface.
     */
    private static Typeface load(Context c, String asset, String variation, Typeface fallback) {
        try {
            Typeface.Builder b = new Typeface.Builder(c.getAssets(), asset);
            if (variation != null) {
                b.setFontVariationSettings(variation);
            }
            Typeface tf = b.build();
            return tf != null ? tf : fallback;
        } catch (Throwable t) {
            return fallback;
        }
    }

    /**
     * Zero-pads 0..99 to two digits and leaves other values unpadded; Locale.US keeps the digits
     * ASCII. For example, 7 → "07", 42 → "42", 100 → "100", -3 → "-3".
     */
    public static String channelNumber(int n) {
        return n >= 0 && n < 100 ? String.format(Locale.US, "%02d", n) : String.valueOf(n);
    }

    // ---- safe word breaking for CJK text ---------------------
    /** Word-joiner that prevents a line break at a spot, with no visible effect. */
    static final char JOIN = '\u2060';

    /** Whether a codepoint is katakana (full-width, phonetic extensions or half-width). */
    static boolean katakana(int cp) {
        return (cp >= 0x30A1 && cp <= 0x30FF)
                || (cp >= 0x31F0 && cp <= 0x31FF)
                || (cp >= 0xFF66 && cp <= 0xFF9F);
    }

    /** Inserts word joiners between adjacent katakana so katakana runs stay together. */
    static String keepWords(String s) {
        // Null passes through unchanged. Joiners go only between two katakana code points: a
        // two-character all-katakana string gains one joiner in the middle, while a Latin letter
        // followed by katakana gains none.
        if (s == null) return null;
        // Strip stale joiners so this stays idempotent.
        String t = s.replace(String.valueOf(JOIN), "");
        // Sized for the input plus a few joiners; the builder grows past that if needed.
        StringBuilder sb = new StringBuilder(t.length() + 8);
        // Holds the previous code point; -1 means no code point has been seen yet, so no joiner
        // can come before the first character.
        int prevTyped = -1;
        for (int i = 0; i < t.length(); ) {
            // Walks by code point rather than by char, so a surrogate pair is tested and copied as
            // one unit.
            int cp = t.codePointAt(i);
            if (prevTyped >= 0 && katakana(prevTyped) && katakana(cp)) {
                sb.append(JOIN);
            }
            sb.appendCodePoint(cp);
            prevTyped = cp;
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    /** Whether a label has any break point that is not inside a katakana run. */
    static boolean breakable(String s) {
        // Expects a non-null string. Only the boundary between two code points counts as a break
        // point, so an empty or one-code-point label returns false. An all-katakana label returns
        // false, and any pair with a non-katakana side returns true.
        String t = s.replace(String.valueOf(JOIN), "");
        int prev = -1;
        for (int i = 0; i < t.length(); ) {
            int cp = t.codePointAt(i);
            if (prev >= 0 && !(katakana(prev) && katakana(cp))) return true;
            prev = cp;
            i += Character.charCount(cp);
        }
        return false;
    }

    /** Before API 33, joins the katakana runs of a view's text, now and after each text change. */
    private static void keepWords(TextView tv) {
        // On API 33+ the view relies on the phrase-based breaking that lang() sets, so no joiners
        // or listener are added.
        if (Build.VERSION.SDK_INT >= 33) return;
        final Runnable fix = () -> {
            CharSequence cs = tv.getText();
            if (cs == null) return;
            String before = cs.toString();
            String after = keepWords(before);
            // Calls setText only when the text changed. The setText call fires the watcher below,
            // which posts fix again; keepWords is idempotent, so that second run finds nothing to
            // change and the cycle stops.
            if (!after.equals(before)) tv.setText(after);
        };
        fix.run();
        // Re-assert on every later setText.
        tv.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Posted rather than run inline, so the text is not replaced from inside the watcher
            // callback of the change that triggered it.
            @Override public void afterTextChanged(Editable s) { tv.post(fix); }
        });
    }

    // ---- factories --------------------------------------------

    public static TextView text(Context c, String s, int color, float sp, Typeface tf) {
        // Base factory for every label here. It applies colour, size in sp and typeface, then
        // routes through lang() so CJK settings come along automatically.
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(color);
        t.setTextSize(sp);
        t.setTypeface(tf);
        // Turning off font padding drops the extra space above and below the glyphs, so padding
        // set by callers fully controls spacing.
        t.setIncludeFontPadding(false);
        return lang(t);
    }

    /** Letter spacing (em); skipped for CJK text. */
    public static void tracking(TextView t, float em) {
        // Letter spacing is in em, a fraction of the text size; CJK text always gets 0.
        t.setLetterSpacing(Txt.cjk() ? 0f : em);
    }

    /** Same, on a raw Paint; also applies the CJK text locale. */
    public static void tracking(Paint p, float em) {
        p.setLetterSpacing(Txt.cjk() ? 0f : em);
        lang(p);
    }

    /** Applies the CJK text locale, and phrase-based line breaking on API 33+. */
    public static TextView lang(TextView t) {
        // When Txt.cjkLocale() returns null the view is left untouched, so non-CJK text keeps the
        // default locale and breaking.
        Locale loc = Txt.cjkLocale();
        if (loc == null) return t;
        t.setTextLocale(loc);
        if (Build.VERSION.SDK_INT >= 33) {
            t.setLineBreakWordStyle(LineBreakConfig.LINE_BREAK_WORD_STYLE_PHRASE);
        }
        return t;
    }

    /** Paint counterpart of lang(TextView), for canvas labels. */
    public static Paint lang(Paint p) {
        Locale loc = Txt.cjkLocale();
        if (loc != null) p.setTextLocale(loc);
        return p;
    }

    /** Tracked uppercase micro-label. */
    public static TextView caps(Context c, String s) {
        // Uppercasing with Locale.US keeps the case mapping independent of the device locale.
        TextView t = text(c, s.toUpperCase(Locale.US), MUTED, 11.5f, ui(c));
        tracking(t, .18f);
        return t;
    }

    /** Small uppercase section/status title. */
    public static TextView title(Context c, String s) {
        // Single line with an end ellipsis. header() also attaches shrinkToFit to its title, so
        // shrinking is tried before text gets cut.
        TextView t = text(c, s.toUpperCase(Locale.US), TEXT, 15f, display(c));
        tracking(t, .08f);
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    // ---- surface helpers --------------------------------------

    /** Screen background with vertical gradient. */
    public static Drawable page(Context c) {
        // Three evenly spaced stops with GROUND repeated, so the lighter top colour fades out over
        // the upper half and the lower half is flat GROUND. The context is not used.
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{GROUND_TOP, GROUND, GROUND});
    }

    /** Glass card. */
    public static GradientDrawable card(Context c, int strokeColor, float radiusDp) {
        // The context is used only to convert the radius and the 1dp stroke to pixels.
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xD90E1C2C, PANEL});
        d.setCornerRadius(Theme.dp(c, radiusDp));
        d.setStroke(Theme.dp(c, 1), strokeColor);
        return d;
    }

    /** Bottom-sheet card: dark navy gradient with a coloured rim. */
    public static GradientDrawable sheet(Context c, int strokeColor, float radiusDp) {
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF102033, 0xFF0A1622});
        d.setCornerRadius(Theme.dp(c, radiusDp));
        d.setStroke(Theme.dp(c, 1), strokeColor);
        return d;
    }

    /** Tinted record card. */
    public static GradientDrawable tint(Context c, int accent, float radiusDp, float strokeDp) {
        // Diagonal gradient that starts with the accent at alpha 46 in the top-left and reaches
        // the dark fill by the middle. The stroke uses the same accent at alpha 140 and a
        // caller-chosen width.
        GradientDrawable d = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{alpha(accent, 46), 0xEB08121A, 0xEB08121A});
        d.setCornerRadius(Theme.dp(c, radiusDp));
        d.setStroke(Theme.dp(c, strokeDp), alpha(accent, 140));
        return d;
    }

    /** Rounded outline button/chip with a translucent fill of the same colour. */
    public static GradientDrawable outline(Context c, int color, int fillAlpha, float radiusDp, float strokeDp) {
        GradientDrawable d = new GradientDrawable();
        // The fill is the same colour at fillAlpha (0..255), so the outline and its tint always
        // match.
        d.setColor(alpha(color, fillAlpha));
        d.setCornerRadius(Theme.dp(c, radiusDp));
        d.setStroke(Theme.dp(c, strokeDp), color);
        return d;
    }

    /** Compact bordered status chip. */
    public static TextView chip(Context c, String s, int color) {
        // Uppercase label on a 5dp-radius frame: the fill is the colour at alpha 34 and the 1dp
        // stroke the colour at alpha 119.
        TextView t = text(c, s.toUpperCase(Locale.US), color, 11, ui(c));
        tracking(t, .12f);
        t.setSingleLine(true);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(alpha(color, 34));
        bg.setCornerRadius(Theme.dp(c, 5));
        bg.setStroke(Theme.dp(c, 1), alpha(color, 119));
        t.setBackground(bg);
        t.setPadding(Theme.dp(c, 6), Theme.dp(c, 2), Theme.dp(c, 6), Theme.dp(c, 2));
        return t;
    }

    /** Tinted action button (accent), centered label with optional icon. */
    public static TextView button(Context c, String s, String icon, int accent) {
        // The label colour comes from light(accent): a CYAN accent gives CYAN_LIGHT text, while an
        // accent with no light pair, such as RED, keeps its own colour.
        TextView t = text(c, s, light(accent), 15, ui(c));
        t.setGravity(Gravity.CENTER);
        tracking(t, .04f);
        t.setMinHeight(Theme.dp(c, 46));
        t.setPadding(Theme.dp(c, 12), Theme.dp(c, 8), Theme.dp(c, 12), Theme.dp(c, 8));
        StateListDrawable bg = new StateListDrawable();
        // The pressed state must be added first. StateListDrawable uses the first matching entry,
        // and the empty state set added next matches every state.
        bg.addState(new int[]{android.R.attr.state_pressed}, outline(c, accent, 64, 12, 1.5f));
        bg.addState(new int[]{}, outline(c, accent, 24, 12, 1.5f));
        t.setBackground(bg);
        if (icon != null) {
            // The icon takes the label's colour. setCompoundDrawables uses the drawable's existing
            // bounds, so the 18dp bounds must be set before the call.
            IconDrawable ic = new IconDrawable(icon, t.getCurrentTextColor());
            int s2 = Theme.dp(c, 18);
            ic.setBounds(0, 0, s2, s2);
            t.setCompoundDrawables(ic, null, null, null);
            t.setCompoundDrawablePadding(Theme.dp(c, 8));
        }
        t.setClickable(true);
        t.setFocusable(true);
        return t;
    }

    /**
     * Limits a label to the lines its text needs (at most two), drops its
     * compound drawables and lets it auto-shrink uniformly down to 10sp (11sp for CJK labels
     * larger than 11sp).
     */
    public static TextView fit(TextView t) {
        // Trimmed text drives the line count; a null text counts as empty.
        String s = t.getText() == null ? "" : t.getText().toString().trim();
        boolean cj = Txt.cjk();
        float unit = t.getResources().getDisplayMetrics().scaledDensity;
        // Current size converted to sp; for example, 45px at a scaledDensity of 3 is 15sp.
        float maxSp = t.getTextSize() / unit; // px to sp
        // Keep katakana names together even without spaces (API <33).
        if (cj) {
            keepWords(t);
        }
        // Compound drawables are dropped so the label gets the whole width.
        t.setCompoundDrawables(null, null, null, null);
        // Width 0 here, so for CJK an unspaced label starts at one line and a spaced one at two;
        // for other text it is one line per word, up to two.
        t.setMaxLines(fitLines(s, cj, 0f, 0));
        t.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
        t.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        // Uniform autosize with a 1sp step. The upper bound is the current size, never below 11sp,
        // so a label already at 15sp can shrink to 10sp but never grows. A CJK label at 11sp or
        // smaller uses the 10sp floor, so the range is never empty.
        t.setAutoSizeTextTypeUniformWithConfiguration(cj && maxSp >= 11.5f ? 11 : 10,
                Math.max(11, Math.round(maxSp)), 1, TypedValue.COMPLEX_UNIT_SP);
        if (cj) {
            // Recompute the line limit once the real width is known.
            final float maxPx = Math.max(11, Math.round(maxSp)) * unit;
            t.addOnLayoutChangeListener((v, l, top, r, b, ol, ot, orr, ob) -> {
                int lines = fitLines(t, maxPx, true);
                // Posted, because changing maxLines requests another layout from inside a layout
                // callback. It changes only when the value differs, so repeated layouts settle.
                if (t.getMaxLines() != lines) t.post(() -> t.setMaxLines(lines));
            });
        }
        return t;
    }

    /**
     * fit() variant that wraps to at most two lines and shrinks the text only
     * once, when a word or the text overflows or the layout is truncated.
     */
    public static TextView fit(TextView t, boolean multiline) {
        // Without multiline this is exactly fit(t).
        if (!multiline) return fit(t);
        // Text size in px at call time. Every later measurement uses this size, not the possibly
        // autosized current size.
        final float base = t.getTextSize();
        boolean cj = Txt.cjk();
        if (cj) {
            keepWords(t);
        }
        // Autosize floor in px. For example, 10sp at a scaledDensity of 2.75 is 27.5, which rounds
        // to 28px.
        final int clampLine = Math.round((cj ? 11 : 10)
                * t.getResources().getDisplayMetrics().scaledDensity);
        // A one-element array so the lambda can set it. Once true, the runnable never shrinks
        // again, so autosize is set up at most once per view.
        final boolean[] scaled = {false};
        t.setSingleLine(false);
        // Before layout the width is 0, so an unspaced CJK label starts at one line until the
        // runnable re-measures.
        t.setMaxLines(fitLines(t, base, cj));
        // No hyphenation, so words never split mid-word.
        t.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
        final Runnable fit = () -> {
            int want = fitLines(t, base, cj);
            if (t.getMaxLines() != want) {
                t.setMaxLines(want);
                return; // the maxLines change relays out and re-runs this
            }
            // Content width. Before layout it is 0 or less and nothing is decided; the layout
            // listener runs the check again later.
            int w = t.getWidth() - t.getTotalPaddingLeft() - t.getTotalPaddingRight();
            if (w <= 0 || scaled[0]) return;
            Paint p = new Paint(t.getPaint());
            p.setTextSize(base);
            String body = String.valueOf(t.getText()).trim();
            // Unspaced CJK is treated as one unit instead of being split into words.
            boolean keepAllJa = cj && body.indexOf(' ') < 0;
            boolean ow;
            if (keepAllJa) {
                // Unspaced CJK overflows only when it is held to one line.
                ow = want == 1 && p.measureText(body) > w;
            } else {
                ow = false;
                // Splits on runs of spaces. One word wider than the box at the base size would be
                // cut or broken mid-word, which counts as overflow.
                for (String word : body.split(" +")) {
                    if (p.measureText(word) > w) {
                        ow = true;
                        break;
                    }
                }
            }
            Layout lay = t.getLayout();
            boolean truncated = lay != null && (lay.getLineCount() > want
                    || lay.getHeight() > t.getHeight() - t.getTotalPaddingTop() - t.getTotalPaddingBottom()
                    // No-space CJK can hide overflow by cutting text after the last allowed line.
                    || keepAllJa && lay.getLineCount() > 0
                            && lay.getLineEnd(Math.min(want, lay.getLineCount()) - 1)
                                    < lay.getText().length());
            if (!ow && !truncated) return;
            // Drop the icon first to free width.
            if (t.getCompoundDrawables()[0] != null) {
                t.setCompoundDrawables(null, null, null, null);
                return;
            }
            // If the base size is already at or under the floor, the autosize range would be
            // empty, so the text stays as it is.
            int maxPx = (int) base;
            if (maxPx <= clampLine) return; // already at the floor
            scaled[0] = true;
            // Autosize in px from the floor up to the base size with a 1px step, so the text
            // shrinks only as far as it needs to fit.
            t.setAutoSizeTextTypeUniformWithConfiguration(clampLine, maxPx,
                    1, TypedValue.COMPLEX_UNIT_PX);
        };
        // Every layout change posts the check, so it runs after the layout pass finishes and sees
        // the final width and Layout.
        t.addOnLayoutChangeListener((v, l, top, r, b, ol, ot, orr, ob) -> t.post(fit));
        t.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { t.post(fit); }
        });
        return t;
    }

    /** Allowed line count for a view's current text. */
    private static int fitLines(TextView t, float base, boolean cj) {
        // Non-CJK text ignores width. CJK text is measured at the base size against the current
        // content width, which is 0 or less before layout and then yields one line for unspaced
        // text.
        String s = t.getText() == null ? "" : t.getText().toString().trim();
        if (!cj) return fitLines(s, false, 0f, 0);
        Paint p = new Paint(t.getPaint());
        p.setTextSize(base);
        return fitLines(s, true, p.measureText(s),
                t.getWidth() - t.getTotalPaddingLeft() - t.getTotalPaddingRight());
    }

    /**
     * Spaced text gets one line per word, up to two. Unspaced CJK gets two
     * lines only when it has a break point, is at least four characters long
     * and overflows the given width; otherwise one.
     */
    static int fitLines(String s, boolean cj, float textWidth, int width) {
        // Trimming matters for non-CJK text: without it, "  A" would split into an empty string
        // and "A" and count as two lines. Other examples: "" → 1, "Scan" → 1, "A  B C" → 2. Spaced
        // CJK text always gets 2.
        s = s == null ? "" : s.trim();
        if (!cj) return Math.min(2, s.isEmpty() ? 1 : s.split(" +").length);
        if (s.indexOf(' ') < 0) {
            // For unspaced CJK, two lines need all three conditions: a break point outside
            // katakana runs, text wider than a positive width, and at least four code points. A
            // five-character label 300px wide in a 200px box gets 2; at 150px wide, or with only
            // three characters, it gets 1.
            return breakable(s) ? (width > 0 && textWidth > width
                    && s.codePointCount(0, s.length()) >= 4 ? 2 : 1) : 1;
        }
        return 2;
    }

    /** Square outlined icon button. */
    public static ImageView iconButton(Context c, String icon, int color, String desc) {
        // CENTER_INSIDE only scales an image down, so the glyph draws at its 72px intrinsic size
        // or smaller inside the 11dp padding.
        ImageView iv = new ImageView(c);
        iv.setImageDrawable(new IconDrawable(icon, color));
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int pad = Theme.dp(c, 11);
        iv.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(alpha(color, 16));
        bg.setCornerRadius(Theme.dp(c, 12));
        bg.setStroke(Theme.dp(c, 1), alpha(color, 85));
        iv.setBackground(bg);
        iv.setContentDescription(desc);
        iv.setClickable(true);
        iv.setFocusable(true);
        return iv;
    }

    /** Icon placed inside a tinted square tile (dashboard tiles, list icons). */
    public static ImageView iconTile(Context c, String icon, int accent, float sizeDp) {
        ImageView iv = new ImageView(c);
        iv.setImageDrawable(new IconDrawable(icon, accent));
        iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Padding is 24% of the tile size on each side. For example, a 38dp tile at density 2 is
        // 76px; 18px of padding per side leaves 40px for the glyph. The corner radius is 30% of
        // the size.
        int pad = Math.round(Theme.dp(c, sizeDp) * .24f);
        iv.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(alpha(accent, 22));
        bg.setCornerRadius(Theme.dp(c, sizeDp * .3f));
        bg.setStroke(Theme.dp(c, 1), alpha(accent, 85));
        iv.setBackground(bg);
        return iv;
    }

    /**
     * Shows "left · right" on one line, or left and right on two lines
     * (without the middot) when the one-line form is too wide.
     */
    public static void fitSubtitle(final TextView t, final String left, final String right) {
        // The one-line form is set first. After the view is laid out, the posted check measures it
        // against the content width and switches to two lines only when it is too wide. If the
        // width is still 0, the text stays on one line. The check runs once and does not repeat on
        // later resizes.
        final String one = left + " \u00B7 " + right;
        t.setText(one);
        t.post(() -> {
            int w = t.getWidth() - t.getPaddingLeft() - t.getPaddingRight();
            if (w > 0 && t.getPaint().measureText(one) > w) {
                t.setText(left + "\n" + right);
            }
        });
    }

    // ---- layout recipes ---------------------------------------

    /**
     * App header: display title + caps subtitle (up to two lines) + trailing
     * actions (added to the "actions" child via {@link #addAction}).
     */
    public static LinearLayout header(Context c, String titleText, String subtitleText) {
        // Builds a row with two children: a column of tagged title and subtitle, then a tagged
        // actions container. headerTitle, headerSubtitle, addAction and fitHeader look these parts
        // up by tag.
        LinearLayout h = new LinearLayout(c);
        h.setGravity(Gravity.CENTER_VERTICAL);
        h.setPadding(Theme.dp(c, 16), 0, Theme.dp(c, 12), 0);
        h.setMinimumHeight(Theme.dp(c, 60));
        GradientDrawable hbg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xF20A1420, 0x99060B12});
        // The layers draw in order, so the 2px accent line paints on top of the gradient at the
        // bottom edge.
        h.setBackground(new LayerDrawable(new Drawable[]{hbg, bottomLine()}));

        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        TextView ti = Neo.title(c, titleText);
        ti.setTag("title");
        col.addView(ti);
        // Shrink the title down to 11sp to keep it on one line.
        shrinkToFit(ti, 11f);
        TextView sub = caps(c, subtitleText == null ? "" : subtitleText);
        sub.setTag("subtitle");
        sub.setPadding(0, Theme.dp(c, 5), 0, 0);
        sub.setMaxLines(2);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        col.addView(sub);
        // Zero width with weight 1 lets the text column take all space the actions do not use.
        h.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout actions = new LinearLayout(c);
        actions.setTag("actions");
        actions.setGravity(Gravity.CENTER_VERTICAL);
        // The actions container stays empty until addAction() fills it.
        h.addView(actions);
        return h;
    }

    /** Keep a title single-line: shrink its px size step by step, not below minSp, when too wide. */
    static void shrinkToFit(final TextView tv, final float minSp) {
        // Holds the size the title may grow back to. Each run starts measuring from here, so a
        // shorter text or a wider view lets the title grow again.
        final float[] base = {tv.getTextSize()}; // px
        final float[] last = {-1f}; // our own last setTextSize; any other size becomes the new base
        final Runnable fit = () -> {
            float now = tv.getTextSize();
            // If the current size is not the one this runnable last set, some other code changed
            // it, so it becomes the new base. Because last starts at -1, the first run always
            // adopts the starting size.
            if (now != last[0]) base[0] = now;
            int w = tv.getWidth() - tv.getTotalPaddingLeft() - tv.getTotalPaddingRight();
            if (w <= 0) return;
            // Floor in px. For example, 11sp at a scaledDensity of 3 is 33px.
            float min = minSp * tv.getResources().getDisplayMetrics().scaledDensity;
            float size = base[0];
            String s = String.valueOf(tv.getText());
            Paint p = new Paint(tv.getPaint());
            p.setTextSize(size);
            // Steps down 1px at a time without passing the floor. For example, from a 45px base on
            // a view that fits 38px-wide text, it stops at 38, or at 33 if the text still
            // overflows.
            while (size > min && p.measureText(s) > w) {
                size = Math.max(min, size - 1f);
                p.setTextSize(size);
            }
            // Sets the size only when it changes. setTextSize triggers a relayout that posts this
            // runnable again; with nothing to change, the cycle ends.
            if (size != now) {
                last[0] = size;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        };
        tv.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> tv.post(fit));
        tv.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable s) { tv.post(fit); }
        });
    }

    public static TextView headerTitle(LinearLayout header) {
        // Searches this view and its descendants for the tag; it returns null for a layout not
        // built by header().
        return header.findViewWithTag("title");
    }

    public static TextView headerSubtitle(LinearLayout header) {
        return header.findViewWithTag("subtitle");
    }

    /** Add a 44dp action view (glyph/button) to a header's actions area. */
    public static void addAction(LinearLayout header, View action) {
        // Each action gets a fixed 44dp square with an 8dp leading margin. The header is then
        // re-checked, because every new action takes width from the title.
        LinearLayout actions = header.findViewWithTag("actions");
        Context c = header.getContext();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                Theme.dp(c, 44), Theme.dp(c, 44));
        lp.leftMargin = Theme.dp(c, 8);
        actions.addView(action, lp);
        fitHeader(header);
    }

    /**
     * If the title and the trailing actions cannot share one row at the
     * screen width, stack the actions below the title, aligned to the end.
     */
    static void fitHeader(LinearLayout h) {
        Context c = h.getContext();
        LinearLayout actions = h.findViewWithTag("actions");
        TextView title = headerTitle(h);
        // If the header is already vertical, it has already been stacked, so the check runs at
        // most once per header.
        if (actions == null || title == null || h.getOrientation() == LinearLayout.VERTICAL) {
            return;
        }
        float dp = Theme.dp(c);
        // Uses the configured screen width in dp, not a measured view width, so this works before
        // the header is laid out.
        int width = c.getResources().getConfiguration().screenWidthDp;
        if (width <= 0) {
            return;
        }
        String titleText = String.valueOf(title.getText());
        // Title width plus side padding and a 44+8dp cell per action.
        float titleWidth = title.getPaint().measureText(titleText);
        // Worked example: a title measuring 300px at density 2 is 150dp; with two actions, 150 +
        // 16 + 28 + 2 × 52 = 298dp. That fits on a 360dp screen and stacks on a 280dp one.
        float requiredWidth = titleWidth / dp + 16f + 28f + actions.getChildCount() * 52f;
        if (requiredWidth <= width) {
            return;
        }
        h.setOrientation(LinearLayout.VERTICAL);
        h.setGravity(Gravity.NO_GRAVITY);
        h.setPadding(Theme.dp(c, 16), Theme.dp(c, 10), Theme.dp(c, 12), Theme.dp(c, 8));
        // Child 0 is the text column created by header(); it becomes full width once the row turns
        // vertical.
        h.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The actions container wraps its children and aligns to the end, so the buttons sit
        // right-aligned below the title with a 6dp gap.
        lp.gravity = Gravity.END;
        lp.topMargin = Theme.dp(c, 6);
        actions.setLayoutParams(lp);
    }

    /** Faint 2px accent line at the header's bottom edge. */
    private static Drawable bottomLine() {
        // Paints the bottom 2 pixels (pixels, not dp) of its bounds in CYAN at alpha 41. Alpha and
        // colour-filter requests are ignored.
        return new Drawable() {
            final Paint p = new Paint();
            {
                p.setColor(Neo.alpha(CYAN, 41));
            }
            @Override public void draw(Canvas canvas) {
                Rect b = getBounds();
                canvas.drawRect(b.left, b.bottom - 2, b.right, b.bottom, p);
            }
            @Override public void setAlpha(int a) {}
            @Override public void setColorFilter(ColorFilter cf) {}
            @Override public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        };
    }

    // ---- stroke glyphs as vector drawables --------------------

    public static final Map<String, String> ICONS = new HashMap<>();

    static {
        ICONS.put("intercom", "M9 6a3 3 0 0 1 6 0v5a3 3 0 0 1-6 0zM5.5 11a6.5 6.5 0 0 0 13 0M12 17.5V21M8.5 21h7");
        ICONS.put("channels", "M9 6h11M9 12h11M9 18h11M4 6h1M4 12h1M4 18h1");
        ICONS.put("contacts", "M12 4a4 4 0 1 0 0.01 0M4 21c1.5-4 4.5-6 8-6s6.5 2 8 6");
        ICONS.put("messages", "M4 5h16v11H9l-5 4z");
        ICONS.put("mail", "M3 6h18v12H3zM3.5 6.5l8.5 6.5 8.5-6.5");
        ICONS.put("inbox", "M4 13l2.5-8h11L20 13v6H4zM4 13h4.5l1.5 2.5h4l1.5-2.5H20");
        ICONS.put("device", "M4 8h16v13H4zM8 3l8 5M7 13h3M7 16h3M15 12a2.5 2.5 0 1 0 0.01 0");
        ICONS.put("scan", "M4 12a8 8 0 0 1 14-5.3M20 12a8 8 0 0 1-14 5.3M18 3v4h-4M6 21v-4h4");
        ICONS.put("stop", "M7 7h10v10H7z");
        ICONS.put("ft8", "M3 18h3v-4h3v5h3v-9h3v4h3V6h3");
        ICONS.put("zone", "M12 3l9 5-9 5-9-5zM3 13l9 5 9-5");
        ICONS.put("softsq", "M3 12h3l2-5 3 10 3-7 2 2h5");
        ICONS.put("txt", "M4 6h16M4 11h11M4 16h14M4 21h7");
        ICONS.put("vfo", "M12 6.5a5.5 5.5 0 1 0 0.01 0M12 6.5v4M12 2v1.5M3.5 5.5l1 1M20.5 5.5l-1 1M2 12h1.5M20.5 12H22");
        ICONS.put("rec", "M12 7a5 5 0 1 0 0.01 0");
        ICONS.put("mon", "M2 12s4-6 10-6 10 6 10 6-4 6-10 6S2 12 2 12zM12 9.5a2.5 2.5 0 1 0 0.01 0");
        ICONS.put("pkt", "M12 10v11M8 21h8M8.5 6.5a5 5 0 0 1 7 0M5.5 3.5a9 9 0 0 1 13 0");
        ICONS.put("repeaters", "M5 14a7 7 0 0 0 9.9 0L5 4.1a7 7 0 0 0 0 9.9zM10 9l3-3M14 4a6 6 0 0 1 6 6M14 7.5a2.5 2.5 0 0 1 2.5 2.5M8 18l-2 3h8l-2-3");
        ICONS.put("plus", "M12 5v14M5 12h14");
        ICONS.put("widget", "M4 4h7v7H4zM13 4h7v7h-7zM4 13h7v7H4zM13 13h7v7h-7z");
        ICONS.put("search", "M11 4.5a6.5 6.5 0 1 0 0.01 0M16 16l4.5 4.5");
        ICONS.put("star", "M12 3.5l2.6 5.3 5.9.9-4.3 4.1 1 5.8L12 16.9l-5.2 2.7 1-5.8-4.3-4.1 5.9-.9z");
        ICONS.put("heart", "M12 20s-7.5-4.6-7.5-10.2A4.2 4.2 0 0 1 12 7.3a4.2 4.2 0 0 1 7.5 2.5C19.5 15.4 12 20 12 20z");
        ICONS.put("menu", "M4 7h16M4 12h16M4 17h10");
        ICONS.put("left", "M15 5l-7 7 7 7");
        ICONS.put("right", "M9 5l7 7-7 7");
        ICONS.put("module", "M6 6h12v12H6zM9 2v4M15 2v4M9 18v4M15 18v4M2 9h4M2 15h4M18 9h4M18 15h4M10 12h4");
        ICONS.put("handback", "M9 14L4 9l5-5M4 9h10a6 6 0 0 1 0 12h-3");
        ICONS.put("takeover", "M15 10l5 5-5 5M20 15H10a6 6 0 0 1 0-12h3");
        ICONS.put("shield", "M12 3l8 3v6c0 4.5-3.4 8-8 9-4.6-1-8-4.5-8-9V6zM8.5 12l2.5 2.5 4.5-5");
        ICONS.put("power", "M12 3v8M6.3 7a8 8 0 1 0 11.4 0");
        ICONS.put("ptt", "M9 6a3 3 0 0 1 6 0v5a3 3 0 0 1-6 0zM5.5 11a6.5 6.5 0 0 0 13 0M12 17.5V21");
        ICONS.put("volume", "M4 9v6h4l5 4V5L8 9zM17 9a4 4 0 0 1 0 6M19.5 6.5a7.5 7.5 0 0 1 0 11");
        ICONS.put("voice", "M4 9v6h4l5 4V5L8 9zM17 9a4 4 0 0 1 0 6");
        ICONS.put("backup", "M12 4v11M7 10l5 5 5-5M5 20h14");
        ICONS.put("restore", "M12 20V9M7 14l5-5 5 5M5 4h14");
        ICONS.put("import", "M4 4h7v7H4zM13 13h7v7h-7zM14 7h4a2 2 0 0 1 2 2v2M10 17H6a2 2 0 0 1-2-2v-2");
        ICONS.put("globe", "M12 3a9 9 0 1 0 0.01 0M3 12h18M12 3c3 3.5 3 14.5 0 18M12 3c-3 3.5-3 14.5 0 18");
        ICONS.put("history", "M3.5 12a8.5 8.5 0 1 0 2.5-6M3.5 4.5V8H7M12 7.5V12l3 2");
        ICONS.put("report", "M9 3h6l1 3h3v15H5V6h3zM9 12h6M9 16h4");
        ICONS.put("update", "M20 12a8 8 0 1 1-2.3-5.7M20 4v5h-5");
        ICONS.put("spin", "M12 4a8 8 0 1 1-7.4 5M4.6 4.5v4.5h4.5M12 10.5a1.5 1.5 0 1 0 0.01 0");
        ICONS.put("help", "M12 3a9 9 0 1 0 0.01 0M9.5 9.5a2.5 2.5 0 1 1 3.5 2.3c-.7.3-1 .9-1 1.7M12 17h.01");
        ICONS.put("diag", "M3 12h4l3-8 4 16 3-8h4");
        ICONS.put("id", "M3 6h18v12H3zM7 10h4M7 14h6M16 10a1.5 1.5 0 1 0 0.01 0");
        ICONS.put("check", "M5 12.5l4.5 4.5L19 7.5");
        ICONS.put("info", "M12 3a9 9 0 1 0 0.01 0M12 11v5.5M12 7.8h.01");
        ICONS.put("close", "M6 6l12 12M18 6L6 18");
        ICONS.put("map", "M9 4L3 6v14l6-2 6 2 6-2V4l-6 2zM9 4v14M15 6v14");
        ICONS.put("locate", "M12 8a4 4 0 1 0 0.01 0M12 2v3M12 19v3M2 12h3M19 12h3");
        ICONS.put("minus", "M5 12h14");
        ICONS.put("signal", "M4 20v-3M9 20v-7M14 20V9M19 20V4");
        ICONS.put("expand", "M4 9V4h5M20 9V4h-5M4 15v5h5M20 15v5h-5");
        ICONS.put("alert", "M12 3.5L2.5 20h19zM12 10v4.5M12 17.5h.01");
        ICONS.put("bolt", "M13 3L5 13.5h6L10 21l8-10.5h-6z");
        ICONS.put("send", "M4 12l16-8-5.5 16-3.2-6.8zM11.3 13.2L20 4");
        ICONS.put("radio", "M5 9h14v12H5zM9 4l8 5M8 14h3M8 17h3M15 15a2 2 0 1 0 0.01 0");
    }

    private static final Map<String, Path> PATHS = new HashMap<>();

    /**
     * Looks up a name or raw path data in the cache. A key not found in ICONS is parsed as path
     * data itself. A parse failure caches an empty Path, so bad data is not parsed again and
     * simply draws nothing. The cached Path objects are shared by every IconDrawable.
     */
    private static synchronized Path path(String nameOrData) {
        Path p = PATHS.get(nameOrData);
        if (p == null) {
            String d = ICONS.containsKey(nameOrData) ? ICONS.get(nameOrData) : nameOrData;
            try {
                p = PathParser.createPathFromPathData(d);
            } catch (Throwable t) {
                p = new Path();
            }
            PATHS.put(nameOrData, p);
        }
        return p;
    }

    /**
     * Stroke-glyph drawable authored on a 24×24 grid with 1.8u round strokes,
     * scaled to fit its bounds. Fill is opt-in for the rare solid glyph.
     */
    public static final class IconDrawable extends Drawable {
        /**
         * The shared cached path. This class only reads it and never changes it.
         */
        private final Path src;
        /**
         * Per-instance copy of src scaled to the current bounds; it is empty until bounds are
         * first set, so nothing draws before that.
         */
        private final Path scaled = new Path();
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Matrix m = new Matrix();
        private final boolean fill;

        public IconDrawable(String nameOrData, int color) {
            this(nameOrData, color, false);
        }

        public IconDrawable(String nameOrData, int color, boolean fill) {
            this.src = path(nameOrData);
            this.fill = fill;
            p.setColor(color);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
        }

        /**
         * Replaces the whole ARGB value, including any alpha set earlier through setAlpha.
         */
        public void setColor(int color) {
            p.setColor(color);
            invalidateSelf();
        }

        @Override protected void onBoundsChange(Rect bounds) {
            // Scales uniformly by the smaller side and centres the glyph. For example, bounds of
            // 72×48 give s = 2, a 48×48 glyph shifted 12px right, and a 3.6px stroke, so the
            // stroke always stays in proportion to the glyph.
            float s = Math.min(bounds.width(), bounds.height()) / 24f;
            m.setScale(s, s);
            m.postTranslate(bounds.left + (bounds.width() - 24 * s) / 2f,
                    bounds.top + (bounds.height() - 24 * s) / 2f);
            src.transform(m, scaled);
            p.setStrokeWidth(1.8f * s);
        }

        @Override public void draw(Canvas canvas) {
            // Solid glyphs get a fill pass first and the stroke pass after it, so round caps and
            // joins still outline the filled shape.
            if (fill) {
                p.setStyle(Paint.Style.FILL);
                p.setAlpha(Math.min(255, p.getColor() >>> 24));
                canvas.drawPath(scaled, p);
            }
            // Style is left at STROKE after every draw; the fill pass sets FILL again on each
            // draw.
            p.setStyle(Paint.Style.STROKE);
            canvas.drawPath(scaled, p);
        }

        @Override public void setAlpha(int a) {
            p.setAlpha(a);
            invalidateSelf();
        }

        @Override public void setColorFilter(ColorFilter cf) {
            p.setColorFilter(cf);
            invalidateSelf();
        }

        @Override public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * 72px is the size the glyph takes when a container uses its intrinsic size, for example
         * CENTER_INSIDE in iconButton.
         */
        @Override public int getIntrinsicWidth() {
            return 72;
        }

        @Override public int getIntrinsicHeight() {
            return 72;
        }
    }

    // ---- compound rows: icon tile + text (+ switch) -----------

    /** Icon tile, label and optional description; a given switch trails the row and is toggled by a row click. */
    public static LinearLayout switchRow(Context c, String icon, int accent,
            String label, String desc, NeonSwitch sw) {
        // Row layout: a 38dp icon tile, a weighted text column, then the optional switch. The
        // switch is added without layout params and sizes itself through NeonSwitch.onMeasure.
        LinearLayout row = new LinearLayout(c);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(Theme.dp(c, 60));
        row.setPadding(Theme.dp(c, 14), Theme.dp(c, 8), Theme.dp(c, 8), Theme.dp(c, 8));
        LinearLayout.LayoutParams iconLp = new LinearLayout.LayoutParams(
                Theme.dp(c, 38), Theme.dp(c, 38));
        iconLp.rightMargin = Theme.dp(c, 12);
        row.addView(iconTile(c, icon, accent, 38), iconLp);

        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.addView(text(c, label, TEXT, 16, ui(c)));
        if (desc != null) {
            TextView d = text(c, desc, MUTED, 13, uiMedium(c));
            d.setPadding(0, Theme.dp(c, 2), 0, 0);
            col.addView(d);
        }
        row.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        if (sw != null) {
            row.addView(sw);
            // A row click calls performClick on the switch, which toggles it and fires its
            // OnChange. Tapping anywhere on the row acts like tapping the switch.
            row.setOnClickListener(v -> sw.performClick());
        }
        return row;
    }

    // ---- tiles ------------------------------------------------

    /** Dashboard grid tile: tinted background, icon, label and a caption of up to two lines. */
    public static LinearLayout tile(Context c, String icon, int accent,
            String label, String caption) {
        LinearLayout tile = new LinearLayout(c);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setMinimumHeight(Theme.dp(c, 96));
        int pad = Theme.dp(c, 12);
        tile.setPadding(pad, pad, pad, pad);
        StateListDrawable bg = new StateListDrawable();
        // Both states use the same tint; pressed adds a 1.5dp stroke instead of 1dp, and it is
        // listed first so it matches before the catch-all state.
        bg.addState(new int[]{android.R.attr.state_pressed}, tint(c, accent, 16, 1.5f));
        bg.addState(new int[]{}, tint(c, accent, 16, 1f));
        tile.setBackground(bg);

        ImageView ic = new ImageView(c);
        ic.setImageDrawable(new IconDrawable(icon, accent));
        tile.addView(ic, new LinearLayout.LayoutParams(Theme.dp(c, 26), Theme.dp(c, 26)));
        // A zero-height view with weight 1 takes the spare height, which pushes the label and
        // caption to the bottom of a tile taller than its content.
        View flex = new View(c);
        tile.addView(flex, new LinearLayout.LayoutParams(1, 0, 1));
        TextView l = text(c, label, TEXT, 15.5f, ui(c));
        l.setPadding(0, Theme.dp(c, 8), 0, 0);
        tile.addView(l);
        TextView sub = text(c, caption == null ? "" : caption, MUTED, 12.5f, uiSemi(c));
        // The "sub" tag lets callers find the caption and update it later.
        sub.setTag("sub");
        sub.setPadding(0, Theme.dp(c, 2), 0, 0);
        sub.setMaxLines(2);
        tile.addView(sub);
        tile.setClickable(true);
        tile.setFocusable(true);
        return tile;
    }

    // ---- neon switch (drawn view) -----------------------------

    /** Neon-accented toggle; the accent glows when on. */
    public static final class NeonSwitch extends View {
        /**
         * Starts in CYAN until setAccent() replaces it.
         */
        private int accent = CYAN;
        private boolean on;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private OnChange cb;

        public interface OnChange {
            void changed(boolean on);
        }

        public NeonSwitch(Context c) {
            super(c);
            setClickable(true);
            setFocusable(true);
            // A click flips the state and then reports the new value. setChecked alone never calls
            // the callback, so changes made in code do not notify.
            setOnClickListener(v -> {
                setChecked(!on);
                if (cb != null) cb.changed(on);
            });
        }

        public void setAccent(int color) {
            accent = color;
            invalidate();
        }

        public void setChecked(boolean checked) {
            on = checked;
            // The content description follows the state, so accessibility services read on or off
            // from the string resources.
            setContentDescription(checked ? Txt.s(R.string.common_on) : Txt.s(R.string.common_off));
            invalidate();
        }

        public boolean isChecked() {
            return on;
        }

        public void setOnChange(OnChange change) {
            cb = change;
        }

        @Override protected void onMeasure(int wSpec, int hSpec) {
            // Always 52×32dp, whatever the parent's measure specs ask for.
            setMeasuredDimension(Theme.dp(getContext(), 52), Theme.dp(getContext(), 32));
        }

        @Override protected void onDraw(Canvas canvas) {
            float d = Theme.dp(getContext());
            // The 46×26dp track is centred in the 52×32dp view, leaving 3dp on each side for the
            // glow, which is inset by -3dp.
            float w = 46 * d, h = 26 * d;
            float cx0 = (getWidth() - w) / 2f, cy0 = (getHeight() - h) / 2f;
            float r = h / 2f;
            RectF track = new RectF(cx0, cy0, cx0 + w, cy0 + h);

            p.setStyle(Paint.Style.FILL);
            if (on) {
                p.setColor(alpha(accent, 38));
                RectF glow = new RectF(track);
                glow.inset(-3 * d, -3 * d);
                canvas.drawRoundRect(glow, r + 3 * d, r + 3 * d, p);
            }
            p.setColor(on ? alpha(accent, 51) : 0xFF0E1A26);
            canvas.drawRoundRect(track, r, r, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.5f * d);
            p.setColor(on ? accent : 0xFF2A3C50);
            canvas.drawRoundRect(track, r, r, p);

            float keyR = 9.5f * d;
            // The knob sits 3dp inside the track end. Worked example at density 2: a 104px view
            // gives cx0 = 6 and a 19px knob radius, so off kx = 6 + 6 + 19 = 31 and on kx = 6 + 92
            // - 6 - 19 = 73.
            float kx = on ? cx0 + w - 3 * d - keyR : cx0 + 3 * d + keyR;
            p.setStyle(Paint.Style.FILL);
            // When on, a larger translucent circle is drawn under the knob as its glow.
            if (on) {
                p.setColor(alpha(accent, 85));
                canvas.drawCircle(kx, cy0 + r, keyR + 3 * d, p);
            }
            p.setColor(on ? accent : 0xFF4A5E72);
            canvas.drawCircle(kx, cy0 + r, keyR, p);
        }

        @Override public boolean onTouchEvent(MotionEvent event) {
            return super.onTouchEvent(event);
        }
    }

    // ---- responsive tile grid ---------------------------------

    /**
     * Tile grid laid out in rows; rebuilds itself when its width maps to a
     * different WindowSize column count.
     */
    public static final class TileGrid extends LinearLayout {
        /**
         * The grid's own ordered copy of the tiles. cols is the column count of the current rows;
         * it stays 0 until the first successful flow.
         */
        private final List<View> tiles = new ArrayList<>();
        private int cols;

        public TileGrid(Context c, List<? extends View> tiles) {
            super(c);
            setOrientation(LinearLayout.VERTICAL);
            this.tiles.addAll(tiles);
            // Starts with two columns; onSizeChanged switches to the WindowSize count once the
            // width is known.
            flow(2);
        }

        private void flow(int want) {
            // Bail out if any tile now belongs to a parent outside this grid.
            for (View t : tiles) {
                ViewParent pr = t.getParent();
                if (pr != null && pr != this
                        && !(pr instanceof View && ((View) pr).getParent() == this)) {
                    return;
                }
            }
            cols = want;
            float d = Theme.dp(getContext());
            // Detach the tiles from the old rows before rebuilding.
            for (int i = 0; i < getChildCount(); i++) {
                ViewGroup row = (ViewGroup) getChildAt(i);
                row.removeAllViews();
            }
            removeAllViews();
            for (int i = 0; i < tiles.size(); i += want) {
                LinearLayout row = new LinearLayout(getContext());
                row.setBaselineAligned(false);
                for (int col = 0; col < want; col++) {
                    // The last row is padded with blank views so every cell keeps a 1/cols share
                    // of the width. For example, 5 tiles in 2 columns give rows [1,2], [3,4],
                    // [5,blank].
                    View t = i + col < tiles.size() ? tiles.get(i + col)
                            : new View(getContext());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
                    // 4dp on each inner side gives an 8dp gap between cells and no margin at the
                    // outer edges; every row also gets 8dp below it.
                    lp.setMargins(col == 0 ? 0 : (int) (4 * d), 0,
                            col == want - 1 ? 0 : (int) (4 * d), (int) (8 * d));
                    row.addView(t, lp);
                }
                addView(row);
            }
        }

        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            // Converts the new width from px to dp before asking WindowSize for the column count.
            int want = WindowSize.tileColumnsFor(Math.round(w / Theme.dp(getContext())));
            if (want != cols) {
                // The rebuild is posted instead of run during the size change, and it is skipped
                // if the grid has been detached by then.
                post(() -> {
                    if (isAttachedToWindow()) flow(want);
                });
            }
        }
    }

    // ---- body label -------------------------------------------

    /** Body label with its colour mapped onto the neon palette. */
    public static TextView label(Context c, String s, int color, float sp, boolean light) {
        // The colour goes through remap(), and the size grows by 0.5sp (light) or 1sp. For
        // example, label(c, s, 0xFFFFFFFF, 12, false) gives TEXT at 13sp in the medium face; light
        // picks the bold ui face.
        TextView t = text(c, s, remap(color), sp + (light ? .5f : 1f), light ? ui(c) : uiMedium(c));
        t.setLineSpacing(0, 1.08f);
        return t;
    }

    /** Accent colour for a Theme palette. */
    public static int accentOf(int[] palette) {
        // Compares array identity with ==, so only those exact Theme array instances match; any
        // other array, including a copy, gets CYAN.
        if (palette == Theme.PKT) return GREEN;
        if (palette == Theme.VFO || palette == Theme.MON) return AMBER;
        if (palette == Theme.REC) return RED;
        if (palette == Theme.TXT) return VIOLET;
        return CYAN;
    }

    // ---- sheet chrome helpers --------------------------------

    /** Picks a glyph for a sheet title by keyword. */
    private static String iconFor(String t) {
        // Rules are tested in order on lowercased English text, and the first match wins. "nets"
        // must match the whole title. For example, "Weather alerts" gives alert, "Settings log"
        // gives device because setting is tested before log, and an unmatched title gives radio.
        String s = t.toLowerCase(Locale.US);
        if (s.contains("ptt")) return "ptt";
        if (s.equals("nets")) return "contacts";
        if (s.contains("packet")) return "pkt";
        if (s.contains("vfo")) return "vfo";
        if (s.contains("repeater")) return "repeaters";
        if (s.contains("record")) return "rec";
        if (s.contains("caption") || s.contains("transcript")) return "txt";
        if (s.contains("last heard")) return "intercom";
        if (s.contains("station")) return "globe";
        if (s.contains("dtmf")) return "channels";
        if (s.contains("weather") || s.contains("same")) return "alert";
        if (s.contains("coverage")) return "signal";
        if (s.contains("emergency")) return "alert";
        if (s.contains("widget")) return "widget";
        if (s.contains("setting")) return "device";
        if (s.contains("sstv") || s.contains("picture")) return "report";
        if (s.contains("log")) return "diag";
        return "radio";
    }

    /**
     * Same as sheetBody with no icon override, so the icon comes from the title keywords.
     */
    public static LinearLayout sheetBody(Context c, String title) {
        return sheetBody(c, title, null);
    }

    /**
     * Sheet body with an icon tile beside the title (leading symbols stripped);
     * {@code iconName} overrides the keyword match.
     */
    public static LinearLayout sheetBody(Context c, String title, String iconName) {
        float d = Theme.dp(c);
        LinearLayout body = new LinearLayout(c);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setBackground(sheet(c, alpha(CYAN, 102), 20));
        body.setPadding((int) (18 * d), (int) (16 * d), (int) (18 * d), (int) (14 * d));
        // Removes any leading run of characters that are neither letters nor digits, such as a
        // symbol and a space, before the title is shown and used for the icon match.
        String clean = title.replaceFirst("^[^\\p{L}\\p{N}]+", "").trim();
        LinearLayout head = new LinearLayout(c);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(0, 0, 0, (int) (4 * d));
        ImageView ic = iconTile(c, iconName != null ? iconName : iconFor(clean), CYAN, 40);
        head.addView(ic, new LinearLayout.LayoutParams((int) (40 * d), (int) (40 * d)));
        TextView t = text(c, clean, TEXT, 20, ui(c));
        t.setPadding((int) (12 * d), 0, 0, 0);
        head.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Returns the body holding only the head row; callers append their content below it.
        body.addView(head);
        return body;
    }

    // ---- responsive screen content -----

    /**
     * Sheet inner width in px. Phone: screen width minus 56dp; tablet: the
     * sheet width (screen minus 48dp, at most 600dp, as in {@link #showSheet})
     * minus 36dp.
     */
    public static int sheetInnerPx(Context c) {
        // Worked examples. On a tablet with screenWidthDp 800: min(752, 600) = 600dp, minus 36dp
        // gives 564dp in px. The 36dp matches sheetBody's 18dp left and right padding. On a phone
        // 1080px wide at density 3: 1080 - 168 = 912px.
        if (WindowSize.tablet(c)) {
            return Theme.dp(c, Math.min(c.getResources().getConfiguration()
                    .screenWidthDp - 48, SHEET_MAX_DP)) - Theme.dp(c, 36);
        }
        return c.getResources().getDisplayMetrics().widthPixels - Theme.dp(c, 56);
    }

    /**
     * Height a sheet picture of (bw × bh) displays at in the sheet's inner
     * width, capped at 70% of the screen height; 0 when bw is not positive.
     */
    public static int sheetPictureHeightPx(Context c, int bw, int bh) {
        // Integer math with the multiply before the divide. For example, a 640×480 picture in
        // 912px of width is 912 × 480 / 640 = 684px, then capped at 70% of the screen height in
        // px.
        int h = bw > 0 ? sheetInnerPx(c) * bh / bw : 0;
        return Math.min(h, (int) (c.getResources().getDisplayMetrics().heightPixels * .7f));
    }

    /**
     * Shows content in a scrolling dialog with a transparent window; on
     * tablets the width is screen minus 48dp, at most 600dp.
     */
    public static AlertDialog showSheet(Context c, View content) {
        // Wrapped in a ScrollView so content taller than the window scrolls; the scroll bar is
        // hidden.
        ScrollView scroll = new ScrollView(c);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(content);
        AlertDialog dlg = new AlertDialog.Builder(c).setView(scroll).create();
        dlg.show();
        if (dlg.getWindow() != null) {
            // The window background is made transparent so the content's own drawable, such as
            // sheetBody's rounded rim, is the only visible frame.
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            Configuration cfg = c.getResources().getConfiguration();
            // On phones the dialog keeps its default window width; only tablets get the explicit
            // width.
            if (WindowSize.tablet(c)) {
                dlg.getWindow().setLayout(Theme.dp(c, Math.min(cfg.screenWidthDp - 48, SHEET_MAX_DP)),
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        return dlg;
    }

    /** Sheet hint/status line. */
    public static TextView sheetHint(Context c, String s) {
        float d = Theme.dp(c);
        // Goes through label(), so the 12.5sp request renders at 13.5sp in the medium face.
        TextView t = Neo.label(c, s, MUTED, 12.5f, false);
        t.setPadding(0, (int) (4 * d), 0, (int) (8 * d));
        return t;
    }

    /** Uppercase section heading inside a sheet. */
    public static TextView sheetSection(Context c, String s) {
        float d = Theme.dp(c);
        // Caps micro-label with 14dp above and 6dp below, setting each section apart from the
        // content before it.
        TextView t = caps(c, s);
        t.setPadding(0, (int) (14 * d), 0, (int) (6 * d));
        return t;
    }

    /** Inset list-row card. */
    public static GradientDrawable rowCard(Context c) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(0xFF0E1A27);
        g.setCornerRadius(Theme.dp(c, 12));
        g.setStroke(Theme.dp(c, 1), 0xFF1A2C3E);
        return g;
    }

    /**
     * Pill cell: accent outline and light accent text when selected, muted
     * neutral frame otherwise.
     */
    public static void pillStyle(TextView cell, boolean sel, int accent) {
        Context c = cell.getContext();
        // Selected cells fill with the accent at alpha 51; the text colour uses light(accent), so
        // only the four paired accents change shade. The typeface is set either way.
        if (sel) {
            cell.setBackground(outline(c, accent, 51, 14, 1.5f));
        } else {
            GradientDrawable g = new GradientDrawable();
            g.setColor(0xFF0B1622);
            g.setCornerRadius(Theme.dp(c, 14));
            g.setStroke(Theme.dp(c, 1), 0xFF22364A);
            cell.setBackground(g);
        }
        cell.setTextColor(sel ? light(accent) : 0xFF9FB4C8);
        cell.setTypeface(Neo.ui(c));
    }

    // ---- utilities --------------------------------------------

    public static int alpha(int color, int a) {
        // Replaces only the alpha byte and keeps the RGB; a is meant to be 0..255. For example,
        // alpha(CYAN, 56) == LINE.
        return (color & 0x00FFFFFF) | (a << 24);
    }

    /** Maps legacy palette colours onto the neon palette; others pass through. */
    private static int remap(int color) {
        // Only exact ARGB matches are remapped, so a listed colour with a different alpha byte
        // passes through unchanged.
        switch (color) {
            case 0xFF00BFFF: case 0xFF00E5FF:
                return CYAN;
            case 0xFF00FF00: case 0xFF69F0AE:
                return GREEN_LIGHT;
            case 0xFF6F7F8F: case 0xFF8A98A6: case 0xFF9AA4AE:
                return MUTED;
            case 0xFFBFC8D0: case 0xFFC8D2DC: case 0xFFD0D8E0:
                return TEXT_SOFT;
            case 0xFFE1BEE7:
                return VIOLET_LIGHT;
            case 0xFFF44336: case 0xFFFF8A80:
                return RED;
            case 0xFFFFCC80: case 0xFFFFD54F:
                return AMBER_LIGHT;
            case 0xFFFFFFFF:
                return TEXT;
            default:
                return color;
        }
    }

    /** Saturated accent → its light text counterpart. */
    public static int light(int color) {
        // Matches only the four saturated accents exactly; RED and any other colour come back
        // unchanged.
        if (color == CYAN) return CYAN_LIGHT;
        if (color == GREEN) return GREEN_LIGHT;
        if (color == AMBER) return AMBER_LIGHT;
        if (color == VIOLET) return VIOLET_LIGHT;
        return color;
    }

    /**
     * Holds only static members; the private constructor prevents instances.
     */
    private Neo() {}
}
