/*
 * Builds a two-level help browser inside one FrameLayout stage, from the Guide topic array.
 * showHome and showTopic each clear the stage and rebuild their whole page, recording the open
 * topic in current so back() knows which level is showing. The home page's search field calls
 * runSearch on every edit, which fills results and hides homeGrid, or restores the grid when the
 * query is blank. Tiles, featured cards, search rows and pager cards all call showTopic with a
 * topic index, plus an optional section index to highlight and scroll to. topicsForWeb flattens
 * the same topics into plain string rows without building any views.
 */
package com.zalbemex.radio.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalbemex.R;
import com.zalbemex.radio.i18n.Guide;
import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-app help reference built from the {@code Guide} topics.
 *
 * <p>Two levels: a home page (search, a "Start here" card, an optional featured topic and
 * grouped tiles) and a topic detail with its sections and a next/previous pager. Typing in the
 * search box replaces the grid with results that open the matching section directly.
 */
public class HelpView extends LinearLayout {

    /**
     * Every index captured by a click listener points into this array, so tiles, search rows and
     * the pager depend on its order staying fixed. Index 0 is treated as the start topic and must
     * exist, because showHome reads TOPICS[0] unconditionally.
     */
    private final Guide.Topic[] TOPICS = Guide.topics();

    /**
     * Always holds exactly one page: showHome and showTopic both call removeAllViews before adding
     * theirs.
     */
    private final FrameLayout stage;          // swaps between home and topic
    /**
     * home, homeGrid, results and search are replaced on every showHome; runSearch works on the
     * ones from the latest home build, whose watcher is the only caller.
     */
    private LinearLayout home;                // scrolling content of the home page
    private LinearLayout homeGrid;            // topic cards and tiles, hidden while searching
    private LinearLayout results;             // search results, shown above the grid
    private EditText search;                  // live search over all topic sections
    /**
     * showHome sets this to -1 and showTopic sets it to the topic index; back() reads it to decide
     * whether to navigate or decline.
     */
    private int current = -1;                 // -1 = home; else the open topic index

    /**
     * Run by the close button on both page levels; the view does not remove itself.
     */
    private final Runnable onClose;           // closes the overlay

    /**
     * Flattens every topic into a string array: group, title, summary and id, followed by
     * id, head and text for each of its sections.
     */
    public static List<String[]> topicsForWeb() {
        // Each row holds 4 topic fields followed by 3 per section. Example: a topic with 2
        // sections gives a 10-entry row: 0–3 are group, title, summary and id, 4–6 the first
        // section and 7–9 the second. Being static, it reads Guide.topics() rather than the
        // instance field.
        List<String[]> list = new ArrayList<>();
        for (Guide.Topic topic : Guide.topics()) {
            String[] row = new String[topic.sections.length * 3 + 4];
            row[0] = topic.group;
            row[1] = topic.title;
            row[2] = topic.summary;
            row[3] = topic.id;
            for (int s = 0; s < topic.sections.length; s++) {
                int base = s * 3;
                row[base + 4] = topic.sections[s].id;
                row[base + 5] = topic.sections[s].head;
                row[base + 6] = topic.sections[s].text;
            }
            list.add(row);
        }
        return list;
    }

    /**
     * The stage fills the view, and showHome runs right away, so the view always opens on the home
     * page.
     */
    public HelpView(Context context, Runnable onClose) {
        super(context);
        this.onClose = onClose;
        setOrientation(VERTICAL);
        setBackground(Neo.page(context));

        stage = new FrameLayout(context);
        addView(stage, new LayoutParams(-1, -1));
        showHome();
    }

    /**
     * Treat the system back key as "back one level": from a topic it returns to the home page.
     * Returns false when already at home so the caller can close instead.
     */
    public boolean back() {
        // Any open topic counts as one level below home, regardless of how it was reached (tile,
        // search result or pager).
        if (current >= 0) {
            showHome();
            return true;
        }
        return false;
    }

    /**
     * Maps the topic's accent name to an ARGB colour. Any other name falls through to the default,
     * the same colour used for the close button and the search border. A null accent would throw
     * NullPointerException from the string switch.
     */
    static int accent(Guide.Topic t) {
        switch (t.accent) {
            case "green": return 0xFF2BEA7A;
            case "amber": return 0xFFFFB020;
            case "violet": return 0xFFB08CFF;
            case "red": return 0xFFFF5468;
            default: return 0xFF19D3FF;
        }
    }

    // ── HOME: search + grouped topic grid ──
    private void showHome() {
        Context ctx = getContext();
        float d = Theme.dp(ctx);
        // Reset before rebuilding, so back() returns false from now on.
        current = -1;
        // Drops the previous page, including the old search field and its text, so returning home
        // always starts with the grid visible and an empty query.
        stage.removeAllViews();
        LinearLayout page = new LinearLayout(ctx);
        page.setOrientation(VERTICAL);

        // The topic count is passed twice: once to pick the plural form and once as the format
        // argument.
        LinearLayout header = Neo.header(ctx, Txt.s(R.string.intercom_help_title),
                Txt.p(R.plurals.intercom_help_topics, TOPICS.length, TOPICS.length));
        ImageView close = Neo.iconButton(ctx, "close", 0xFF19D3FF, Txt.s(R.string.intercom_help_close));
        close.setOnClickListener(v -> onClose.run());
        Neo.addAction(header, close);
        page.addView(header);

        ScrollView scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        home = new LinearLayout(ctx);
        home.setOrientation(VERTICAL);
        // Sizes are dp values scaled by d and truncated to whole pixels; with d = 2.0, 16 dp
        // becomes 32 px.
        home.setPadding((int) (16 * d), (int) (12 * d), (int) (16 * d), (int) (28 * d));
        scroll.addView(home);
        // Height 0 with weight 1 makes the scroll area take all the height left under the header.
        page.addView(scroll, new LayoutParams(-1, 0, 1));

        LinearLayout searchRow = new LinearLayout(ctx);
        searchRow.setGravity(Gravity.CENTER_VERTICAL);
        searchRow.setBackground(Neo.card(ctx, Neo.alpha(0xFF19D3FF, 51), 12f));
        searchRow.setPadding((int) (14 * d), 0, (int) (10 * d), 0);
        ImageView magnifier = new ImageView(ctx);
        magnifier.setImageDrawable(new Neo.IconDrawable("search", 0xFF8DA2B8));
        int magnifierSize = (int) (18 * d);
        searchRow.addView(magnifier, new LayoutParams(magnifierSize, magnifierSize));
        search = new EditText(ctx);
        search.setHint(Txt.s(R.string.intercom_help_search_hint));
        search.setSingleLine(true);
        search.setTextSize(16);
        search.setTypeface(Neo.uiSemi(ctx));
        search.setTextColor(0xFFE2EDF7);
        search.setHintTextColor(0xFF6F849A);
        search.setBackground(null);
        search.setPadding((int) (10 * d), 0, 0, 0);
        // Turns off keyboard suggestions, so each typed character reaches the watcher directly.
        search.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchRow.addView(search, new LayoutParams(0, (int) (44 * d), 1));
        home.addView(searchRow, new LayoutParams(-1, (int) (46 * d)));

        // Results list shown above the grid while a query is active.
        results = new LinearLayout(ctx);
        // Added to home before homeGrid, so results sit right under the search row; the search row
        // itself never hides.
        results.setOrientation(VERTICAL);
        results.setVisibility(GONE);
        home.addView(results);

        homeGrid = new LinearLayout(ctx);
        homeGrid.setOrientation(VERTICAL);
        home.addView(homeGrid);

        // Installed only after results and homeGrid exist, because runSearch touches both.
        // afterTextChanged fires on every edit, so the result list is rebuilt on each keystroke.
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) { runSearch(s.toString()); }
        });

        // ── Start here: the first topic ──
        Guide.Topic start = TOPICS[0];
        LinearLayout featured = new LinearLayout(ctx);
        featured.setOrientation(VERTICAL);
        featured.setPadding((int) (16 * d), (int) (16 * d), (int) (16 * d), (int) (16 * d));
        // The pressed state is added first because a StateListDrawable uses the first state set
        // that matches. The empty set matches everything, so listing it first would hide the
        // pressed tint.
        android.graphics.drawable.StateListDrawable fb = new android.graphics.drawable.StateListDrawable();
        fb.addState(new int[] { android.R.attr.state_pressed }, Neo.tint(ctx, 0xFF19D3FF, 18f, 1.5f));
        fb.addState(new int[] {}, Neo.tint(ctx, 0xFF19D3FF, 18f, 1f));
        featured.setBackground(fb);
        featured.setClickable(true);
        featured.setFocusable(true);
        LinearLayout featuredTop = new LinearLayout(ctx);
        featuredTop.setGravity(Gravity.CENTER_VERTICAL);
        featuredTop.addView(Neo.iconTile(ctx, start.icon, 0xFF19D3FF, 52f),
                new LayoutParams((int) (52 * d), (int) (52 * d)));
        LinearLayout featuredText = new LinearLayout(ctx);
        featuredText.setOrientation(VERTICAL);
        featuredText.setPadding((int) (14 * d), 0, 0, 0);
        TextView featuredKicker = Neo.caps(ctx, Txt.s(R.string.intercom_help_start_here));
        featuredKicker.setTextColor(0xFF8FE9FF);
        featuredText.addView(featuredKicker);
        TextView featuredTitle = Neo.text(ctx, start.title, 0xFFE2EDF7, 21, Neo.ui(ctx));
        featuredTitle.setPadding(0, (int) (3 * d), 0, 0);
        featuredText.addView(featuredTitle);
        featuredTop.addView(featuredText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        ImageView featuredArrow = new ImageView(ctx);
        featuredArrow.setImageDrawable(new Neo.IconDrawable("right", 0xFF19D3FF));
        featuredTop.addView(featuredArrow, new LayoutParams((int) (22 * d), (int) (22 * d)));
        featured.addView(featuredTop);
        // One numbered row per section of the first topic.
        for (int s = 0; s < start.sections.length; s++) {
            LinearLayout step = new LinearLayout(ctx);
            step.setGravity(Gravity.CENTER_VERTICAL);
            // The first step row gets extra top padding to separate it from the title row; later
            // rows get less.
            step.setPadding(0, s == 0 ? (int) (14 * d) : (int) (8 * d), 0, 0);
            TextView badge = Neo.text(ctx, String.valueOf(s + 1), 0xFF19D3FF, 14, Neo.display(ctx));
            badge.setGravity(Gravity.CENTER);
            android.graphics.drawable.GradientDrawable badgeBg = new android.graphics.drawable.GradientDrawable();
            badgeBg.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            badgeBg.setStroke((int) (1.5f * d), 0xFF19D3FF);
            badge.setBackground(badgeBg);
            step.addView(badge, new LayoutParams((int) (26 * d), (int) (26 * d)));
            // Strips a leading number and its following whitespace from the heading, so "3
            // Example" becomes "Example", because the round badge already shows s + 1.
            TextView stepTitle = Neo.text(ctx, start.sections[s].head.replaceFirst("^\\d+\\s+", ""), 0xFFCFE0EE, 15.5f, Neo.uiSemi(ctx));
            stepTitle.setPadding((int) (10 * d), 0, 0, 0);
            step.addView(stepTitle);
            featured.addView(step);
        }
        // Opens the first topic with -1, meaning no section is highlighted or scrolled to.
        featured.setOnClickListener(v -> showTopic(0, -1));
        LayoutParams featuredLp = new LayoutParams(-1, LayoutParams.WRAP_CONTENT);
        featuredLp.topMargin = (int) (14 * d);
        homeGrid.addView(featured, featuredLp);

        // ── Featured topic ──
        int maps = -1;
        // The loop keeps the last matching index. The card below is added only when the match is
        // at an index above 0; index 0 is already shown by the start card.
        for (int i = 0; i < TOPICS.length; i++) {
            if ("coverage-maps".equals(TOPICS[i].id)) { maps = i; }
        }
        if (maps > 0) {
            Guide.Topic mapTopic = TOPICS[maps];
            // A final copy is needed because maps is reassigned in the loop and so cannot be
            // captured by the lambda.
            final int index = maps;
            LinearLayout mapCard = new LinearLayout(ctx);
            mapCard.setOrientation(VERTICAL);
            mapCard.setPadding((int) (16 * d), (int) (14 * d), (int) (16 * d), (int) (14 * d));
            android.graphics.drawable.StateListDrawable mapBg = new android.graphics.drawable.StateListDrawable();
            mapBg.addState(new int[] { android.R.attr.state_pressed }, Neo.tint(ctx, 0xFFB08CFF, 18f, 1.5f));
            mapBg.addState(new int[] {}, Neo.tint(ctx, 0xFFB08CFF, 18f, 1f));
            mapCard.setBackground(mapBg);
            mapCard.setClickable(true);
            mapCard.setFocusable(true);
            LinearLayout top = new LinearLayout(ctx);
            top.setGravity(Gravity.CENTER_VERTICAL);
            top.addView(Neo.iconTile(ctx, mapTopic.icon, 0xFFB08CFF, 46f),
                    new LayoutParams((int)(46 * d), (int)(46 * d)));
            LinearLayout texts = new LinearLayout(ctx);
            texts.setOrientation(VERTICAL);
            texts.setPadding((int) (14 * d), 0, 0, 0);
            TextView eyebrow = Neo.caps(ctx, Txt.s(R.string.intercom_help_featured_kicker));
            eyebrow.setTextColor(0xFFC9B3FF);
            texts.addView(eyebrow);
            TextView name = Neo.text(ctx, mapTopic.title, 0xFFE2EDF7, 20, Neo.ui(ctx));
            name.setPadding(0, (int) (3 * d), 0, 0);
            texts.addView(name);
            top.addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            ImageView go = new ImageView(ctx);
            go.setImageDrawable(new Neo.IconDrawable("right", 0xFFB08CFF));
            top.addView(go, new LayoutParams((int)(22 * d), (int)(22 * d)));
            mapCard.addView(top);
            TextView foil = Neo.text(ctx, Txt.s(R.string.intercom_help_featured_text),
                    0xFFCFE0EE, 14.5f, Neo.uiMedium(ctx));
            foil.setPadding(0, (int) (10 * d), 0, 0);
            foil.setLineSpacing(0, 1.1f);
            mapCard.addView(foil);
            mapCard.setOnClickListener(v -> showTopic(index, -1));
            LayoutParams mlp = new LayoutParams(-1, LayoutParams.WRAP_CONTENT);
            mlp.topMargin = (int) (12 * d);
            homeGrid.addView(mapCard, mlp);
        }

        // Remaining topics as tiles, with a caption and a grid for each run of the same group.
        List group = new ArrayList<>();
        String lastGroup = null;
        // The loop runs one step past the end. At i == TOPICS.length, t is null, which forces
        // newGroup, so the last pending group is flushed into a grid before the break.
        for (int i = 1; i <= TOPICS.length; i++) {
            Guide.Topic t = i < TOPICS.length ? TOPICS[i] : null;
            boolean newGroup = t == null || !t.group.equals(lastGroup);
            if (newGroup) {
                if (!group.isEmpty()) {
                    homeGrid.addView(new Neo.TileGrid(ctx, group));
                    // Each TileGrid is handed its own list, so a fresh list is started instead of
                    // reusing the one just passed on.
                    group = new ArrayList<>();
                }
                if (t == null) { break; }
                lastGroup = t.group;
                TextView header2 = Neo.caps(ctx, lastGroup);
                header2.setPadding((int) (2 * d), (int) (22 * d), 0, (int) (8 * d));
                homeGrid.addView(header2);
            }
            // A per-iteration copy, so each tile's listener opens its own topic rather than the
            // loop's final value.
            final int index = i;
            LinearLayout tile = Neo.tile(ctx, t.icon, accent(t),
                    t.title, t.summary);
            tile.setOnClickListener(v -> showTopic(index, -1));
            group.add(tile);
        }
        stage.addView(page);
    }

    private void runSearch(String query) {
        Context ctx = getContext();
        float d = Theme.dp(ctx);
        // Trimmed and lowercased with Locale.US. Headings, bodies and titles are lowercased the
        // same way, so matching ignores case and does not depend on the device locale.
        String needle = query.trim().toLowerCase(java.util.Locale.US);
        results.removeAllViews();
        // A blank or whitespace-only query clears the results and restores the grid.
        if (needle.isEmpty()) {
            results.setVisibility(GONE);
            homeGrid.setVisibility(VISIBLE);
            return;
        }
        homeGrid.setVisibility(GONE);
        results.setVisibility(VISIBLE);
        int n = 0;
        for (int t = 0; t < TOPICS.length; t++) {
            Guide.Topic topic = TOPICS[t];
            for (int s = 0; s < topic.sections.length; s++) {
                Guide.Section sec = topic.sections[s];
                String body = sec.text.toLowerCase(java.util.Locale.US);
                // A row is produced for each section whose heading or body contains the needle.
                // The topic title is checked only for section 0, so a title match adds one row per
                // topic, not one per section. Rows follow topic order, then section order.
                boolean hit = sec.head.toLowerCase(java.util.Locale.US).contains(needle)
                        || body.contains(needle)
                        || (s == 0 && topic.title.toLowerCase(java.util.Locale.US).contains(needle));
                if (!hit) { continue; }

                LinearLayout row = new LinearLayout(ctx);
                row.setOrientation(VERTICAL);
                row.setPadding((int) (14 * d), (int) (12 * d), (int) (14 * d), (int) (12 * d));
                row.setBackground(Neo.card(ctx, Neo.alpha(accent(topic), 85), 14f));
                row.setClickable(true);

                LinearLayout head = new LinearLayout(ctx);
                head.setGravity(Gravity.CENTER_VERTICAL);
                ImageView icon = new ImageView(ctx);
                icon.setImageDrawable(new Neo.IconDrawable(topic.icon, accent(topic)));
                head.addView(icon, new LayoutParams((int)(18 * d), (int)(18 * d)));
                TextView crumb = Neo.caps(ctx, topic.title + "  ·  "
                        + sec.head.replaceFirst("^\\d+\\s+", ""));
                // Alpha 255 draws the crumb in the fully opaque accent, while the card border uses
                // the same accent at alpha 85.
                crumb.setTextColor(Neo.alpha(accent(topic), 255));
                crumb.setPadding((int) (8 * d), 0, 0, 0);
                head.addView(crumb);
                row.addView(head);

                // The snippet window runs from 50 characters before the match to 110 after its
                // start, with ellipses where text is cut. Example: a match at 200 in a
                // 400-character body gives a = 150, substring(150, 310), and both ellipses. A
                // match at 20 gives a = 0 and no leading ellipsis. When idx is -1 (the hit came
                // from the heading or title), the whole text is shown.
                int idx = body.indexOf(needle);
                int a = Math.max(0, idx - 50);
                String snip = idx < 0 ? sec.text
                        : ((a > 0 ? "…" : "")
                            + sec.text.substring(a, Math.min(sec.text.length(), idx + 110))
                            + (idx + 110 < sec.text.length() ? "…" : ""));
                TextView snippet = Neo.text(ctx, snip, 0xFFCFE0EE, 14, Neo.uiMedium(ctx));
                snippet.setPadding(0, (int) (6 * d), 0, 0);
                snippet.setLineSpacing(0, 1.1f);
                row.addView(snippet);

                // Copies for the lambda, so the row opens this topic and scrolls to this section.
                final int tIdx = t;
                final int sIdx = s;
                row.setOnClickListener(v -> showTopic(tIdx, sIdx));
                LayoutParams rlp = new LayoutParams(-1, LayoutParams.WRAP_CONTENT);
                rlp.topMargin = (int) (10 * d);
                results.addView(row, rlp);
                n++;
            }
        }
        // n counts the rows added. With none, a message quoting the lowercased needle is shown
        // instead.
        if (n == 0) {
            TextView none = Neo.text(ctx, Txt.s(R.string.intercom_help_no_match, needle),
                    0xFF8DA2B8, 15, Neo.uiMedium(ctx));
            none.setPadding((int) (4 * d), (int) (20 * d), 0, 0);
            results.addView(none);
        }
    }

    // ── TOPIC: numbered steps + prev/next pager ──
    private void showTopic(int i, int focusSection) {
        Context ctx = getContext();
        float d = Theme.dp(ctx);
        // Recorded first, so back() from this page returns home. i must be a valid index into
        // TOPICS.
        current = i;
        Guide.Topic t = TOPICS[i];
        stage.removeAllViews();
        LinearLayout page = new LinearLayout(ctx);
        page.setOrientation(VERTICAL);

        LinearLayout header = Neo.header(ctx, t.title,
                Txt.s(R.string.intercom_help_topic_position, t.group, i + 1, TOPICS.length));
        ImageView back = Neo.iconButton(ctx, "left", 0xFF19D3FF, Txt.s(R.string.intercom_help_all_topics));
        back.setOnClickListener(v -> showHome());
        LayoutParams backLp = new LayoutParams((int)(44 * d), (int)(44 * d));
        backLp.rightMargin = (int)(12 * d);
        // Inserted at child index 0 so the back arrow comes before the header's existing content,
        // while close is appended through addAction.
        header.addView(back, 0, backLp);
        ImageView close = Neo.iconButton(ctx, "close", 0xFF19D3FF, Txt.s(R.string.intercom_help_close));
        close.setOnClickListener(v -> onClose.run());
        Neo.addAction(header, close);
        page.addView(header);

        ScrollView scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout body = new LinearLayout(ctx);
        body.setOrientation(VERTICAL);
        body.setPadding((int)(16 * d), (int)(14 * d), (int)(16 * d), (int)(28 * d));
        scroll.addView(body);
        page.addView(scroll, new LayoutParams(-1, 0, 1));

        // Summary lead.
        LinearLayout lead = new LinearLayout(ctx);
        lead.setGravity(Gravity.CENTER_VERTICAL);
        lead.addView(Neo.iconTile(ctx, t.icon, accent(t), 56f),
                new LayoutParams((int)(56 * d), (int)(56 * d)));
        TextView sum = Neo.text(ctx, t.summary, 0xFFE2EDF7, 18, Neo.ui(ctx));
        sum.setPadding((int)(14 * d), 0, 0, 0);
        sum.setLineSpacing(0, 1.05f);
        lead.addView(sum, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        body.addView(lead);

        // Keeps each section card so the deferred scroll at the end can find the focused one.
        View[] sectionViews = new View[t.sections.length];
        // Section cards — accent border on the section opened from a search result.
        for (int s = 0; s < t.sections.length; s++) {
            Guide.Section sec = t.sections[s];
            LinearLayout card = new LinearLayout(ctx);
            card.setOrientation(VERTICAL);
            card.setPadding((int)(16 * d), (int)(14 * d), (int)(16 * d), (int)(16 * d));
            // Only the section opened from a search result gets a full-accent border; the others
            // share one semi-transparent border.
            card.setBackground(Neo.card(ctx, s == focusSection ? accent(t) : 0x3819D3FF, 16f));

            LinearLayout headRow = new LinearLayout(ctx);
            headRow.setGravity(Gravity.CENTER_VERTICAL);
            View rail = new View(ctx);
            android.graphics.drawable.GradientDrawable railBg = new android.graphics.drawable.GradientDrawable();
            railBg.setColor(accent(t));
            railBg.setCornerRadius(2f * d);
            rail.setBackground(railBg);
            headRow.addView(rail, new LayoutParams((int)(3 * d), (int)(16 * d)));
            TextView stepHead = Neo.text(ctx, sec.head, 0xFFE2EDF7, 16.5f, Neo.ui(ctx));
            stepHead.setPadding((int)(10 * d), 0, 0, 0);
            headRow.addView(stepHead);
            card.addView(headRow);

            TextView stepBody = Neo.text(ctx, sec.text, 0xFFCFE0EE, 15, Neo.uiMedium(ctx));
            stepBody.setLineSpacing(0, 1.18f);
            stepBody.setPadding(0, (int)(8 * d), 0, 0);
            stepBody.setTextIsSelectable(false);
            card.addView(stepBody);

            LayoutParams clp = new LayoutParams(-1, LayoutParams.WRAP_CONTENT);
            clp.topMargin = (int)(12 * d);
            body.addView(card, clp);
            sectionViews[s] = card;
        }

        LinearLayout nav = new LinearLayout(ctx);
        // Turning off baseline alignment stops the two cards from shifting vertically to line up
        // their first text lines. With weight 1 each, they split the width equally.
        nav.setBaselineAligned(false);
        LayoutParams nlp = new LayoutParams(-1, LayoutParams.WRAP_CONTENT);
        nlp.topMargin = (int)(20 * d);
        // The first topic shows only a next card and the last only a previous one. Next gets a
        // left margin only when a previous card sits beside it, so a lone card has no gap.
        if (i > 0) {
            View prev = navCard(ctx, Txt.s(R.string.intercom_help_previous), TOPICS[i - 1], false);
            prev.setOnClickListener(v -> showTopic(i - 1, -1));
            LayoutParams plp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            plp.rightMargin = (int)(4 * d);
            nav.addView(prev, plp);
        }
        if (i < TOPICS.length - 1) {
            View next = navCard(ctx, Txt.s(R.string.intercom_help_next), TOPICS[i + 1], true);
            next.setOnClickListener(v -> showTopic(i + 1, -1));
            LayoutParams clp2 = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
            clp2.leftMargin = i > 0 ? (int)(4 * d) : 0;
            nav.addView(next, clp2);
        }
        body.addView(nav, nlp);

        TextView backAll = Neo.button(ctx, Txt.s(R.string.intercom_help_all_topics), "menu", 0xFF19D3FF);
        backAll.setOnClickListener(v -> showHome());
        LayoutParams balp = new LayoutParams(-1, LayoutParams.WRAP_CONTENT);
        balp.topMargin = (int)(10 * d);
        body.addView(backAll, balp);

        stage.addView(page);

        // Posted so the scroll runs after layout, since getTop is still 0 before the new page is
        // measured. getTop is relative to body, the scroll's child, so it works directly as a
        // scroll offset. The 8 dp lead keeps the border in view, and max clamps the result at 0.
        if (focusSection >= 0) {
            scroll.post(() -> scroll.smoothScrollTo(0,
                    Math.max(0, sectionViews[focusSection].getTop() - (int)(8 * d))));
        }
    }

    /**
     * Builds a pager card showing a caption over the target topic's title, tinted with that
     * topic's accent. alignEnd is true for the next card, which aligns it and its title to the end
     * edge. As with the home cards, the pressed state is added before the catch-all state.
     */
    private static View navCard(Context ctx, String caps, Guide.Topic t, boolean alignEnd) {
        float d = Theme.dp(ctx);
        LinearLayout b = new LinearLayout(ctx);
        b.setOrientation(VERTICAL);
        b.setGravity(alignEnd ? Gravity.END : Gravity.START);
        b.setPadding((int)(14 * d), (int)(12 * d), (int)(14 * d), (int)(12 * d));
        android.graphics.drawable.StateListDrawable bg = new android.graphics.drawable.StateListDrawable();
        bg.addState(new int[] { android.R.attr.state_pressed }, Neo.tint(ctx, accent(t), 14f, 1.5f));
        bg.addState(new int[] {}, Neo.card(ctx, Neo.alpha(accent(t), 102), 14f));
        b.setBackground(bg);
        b.setClickable(true);
        b.setFocusable(true);
        b.addView(Neo.caps(ctx, caps));
        TextView title = Neo.text(ctx, t.title, 0xFFE2EDF7, 16, Neo.ui(ctx));
        title.setPadding(0, (int)(4 * d), 0, 0);
        title.setGravity(alignEnd ? Gravity.END : Gravity.START);
        b.addView(title);
        return b;
    }
}
