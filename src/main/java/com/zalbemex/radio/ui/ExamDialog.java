/*
 * Runs a practice-exam flow inside one reused AlertDialog, moving through a home list of exam
 * elements, a page per element, a question-by-question quiz and a results page. Every screen calls
 * page() to swap in a fresh sheet, so navigation replaces the scroll view's single child instead
 * of opening new dialogs. The "exam" SharedPreferences file keeps two things per element key: the
 * best full-exam score under "best_" and the set of missed question ids under "missed_". Every
 * answer tap rewrites the missed set, which is what lets review mode carry across sessions. Quiz
 * state travels only through quiz() arguments: the question list, the exam flag, the current index
 * and a list of [question, chosen index] misses.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.R;
import com.solravio.ExamPool;
import com.zalbemex.radio.i18n.Txt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/** Practice exam dialog: per exam element, a scored test, a study mode per subelement,
    and a review of remembered missed questions until they are answered right. */
public final class ExamDialog {
    private final Context context;
    private final float density;
    private final SharedPreferences prefs;
    /**
     * Built by the first page() call and kept for the dialog's lifetime; scroll and body are set
     * there too.
     */
    private AlertDialog dlg;
    private ScrollView scroll;
    /**
     * Sheet body of the current page; each screen method adds its views here right after page()
     * has replaced it.
     */
    private LinearLayout body;

    private ExamDialog(Context context) {
        this.context = context;
        this.density = Theme.dp(context);
        this.prefs = context.getSharedPreferences("exam", Context.MODE_PRIVATE);
    }

    /**
     * Each call builds a separate instance, which owns its own dialog.
     */
    public static void show(Context context) {
        new ExamDialog(context).home();
    }

    /**
     * Reads the whole asset into memory in 16 KB chunks, decodes it as UTF-8 and hands the text to
     * ExamPool.parse. Any failure, including one thrown while parsing, shows a long toast with the
     * exception message and returns null, so element() stays on the current screen.
     */
    private ExamPool load(ExamPool.Element element) {
        try (InputStream in = context.getAssets().open(element.asset)) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int read;
            while ((read = in.read(buf)) > 0) all.write(buf, 0, read);
            return ExamPool.parse(new String(all.toByteArray(), StandardCharsets.UTF_8));
        } catch (Throwable t) {
            // String.valueOf turns a null exception message into the text "null" instead of
            // failing.
            Toast.makeText(context, Txt.s(R.string.modes_exam_err_pool, String.valueOf(t.getMessage())), Toast.LENGTH_LONG).show();
            return null;
        }
    }

    /** Replaces the dialog content with a new sheet titled [title], creating the dialog on first use. */
    private void page(String title) {
        // The first call builds and shows the dialog. Later calls keep the same window, swap only
        // the scroll view's child and scroll back to the top, so each page starts at its
        // beginning.
        LinearLayout content = Neo.sheetBody(context, title, "radio");
        if (dlg == null) {
            scroll = new ScrollView(context);
            scroll.setVerticalScrollBarEnabled(false);
            scroll.addView(content);
            dlg = new AlertDialog.Builder(context).setView(scroll).create();
            dlg.show();
            if (dlg.getWindow() != null)
                dlg.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        } else {
            scroll.removeAllViews();
            scroll.addView(content);
            scroll.scrollTo(0, 0);
        }
        body = content;
    }

    /**
     * Returns a copy because the set that SharedPreferences returns must not be modified; callers
     * edit the copy and store it back. An element with nothing stored gives an empty set.
     */
    private Set<String> missed(ExamPool.Element element) {
        return new HashSet<>(prefs.getStringSet("missed_" + element.key, new HashSet<>()));
    }

    /**
     * Shows one card per element with its question count and pass mark, the best full-exam score
     * once one exists (-1 means none yet), and the number of remembered misses.
     */
    private void home() {
        page(Txt.s(R.string.modes_exam_title));
        body.addView(Neo.sheetHint(context, Txt.s(R.string.modes_exam_hint)));
        for (ExamPool.Element element : ExamPool.ELEMENTS) {
            int best = prefs.getInt("best_" + element.key, -1);
            List<String> lines = new ArrayList<>();
            lines.add(Txt.p(R.plurals.modes_exam_questions_pass, element.questions, element.questions, element.pass));
            if (best >= 0) lines.add(Txt.s(R.string.modes_exam_best, best, element.questions));
            lines.add(Txt.p(R.plurals.modes_exam_missed_review, missed(element).size(), missed(element).size()));
            LinearLayout card = card(element.name, String.join(Txt.s(R.string.modes_dot_separator), lines));
            card.setOnClickListener(v -> element(element));
            body.addView(card);
        }
    }

    /**
     * Reloads the pool from assets each time the page opens. It then offers three ways into
     * quiz(): a full exam drawn by pool.exam, a review of remembered misses, and one study card
     * per subelement.
     */
    private void element(ExamPool.Element element) {
        ExamPool pool = load(element);
        if (pool == null) return;
        // Cuts everything from the first " (" onward, so "Element 2 (Technician)" becomes the
        // title "Element 2".
        page(element.name.replaceFirst(" \\(.*", ""));
        body.addView(Neo.sheetHint(context, Txt.p(R.plurals.modes_exam_pool_size, pool.all.size(), pool.all.size())));

        TextView practice = Neo.button(context, Txt.p(R.plurals.modes_exam_practice, element.questions, element.questions), "check", 0xff2bea7a);
        body.addView(practice, layoutParams(6));
        // This is the only call that passes exam=true, which is what later lets results() judge
        // pass or fail.
        practice.setOnClickListener(v -> quiz(element, pool.exam(new Random()), true, 0, new ArrayList<>()));

        // Snapshot taken when the page is built. Misses recorded by a later quiz only show here
        // after the page is rebuilt, for example through the results page's back button.
        final Set<String> missedIds = missed(element);
        TextView review = Neo.button(context, Txt.s(R.string.modes_exam_missed_button, missedIds.size()), "update", 0xffffb020);
        body.addView(review, layoutParams(6));
        review.setOnClickListener(v -> {
            List<ExamPool.Question> questions = new ArrayList<>();
            // Keeps pool order until the shuffle, and quietly skips stored ids that are no longer
            // in the pool.
            for (ExamPool.Question q : pool.all) if (missedIds.contains(q.id)) questions.add(q);
            if (questions.isEmpty()) {
                Toast.makeText(context, Txt.s(R.string.modes_exam_nothing_missed), Toast.LENGTH_SHORT).show();
                return;
            }
            Collections.shuffle(questions);
            quiz(element, questions, false, 0, new ArrayList<>());
        });

        body.addView(Neo.sheetSection(context, Txt.s(R.string.modes_exam_study_section)));
        Iterator<Map.Entry<String, Integer>> iterator = pool.subelements().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> entry = iterator.next();
            LinearLayout row = card(entry.getKey(), Txt.p(R.plurals.modes_exam_study_card, entry.getValue(), entry.getValue()));
            row.setOnClickListener(v -> quiz(element, pool.subelement(entry.getKey(), true, new Random()), false, 0, new ArrayList<>()));
            body.addView(row);
        }
        TextView back = Neo.button(context, Txt.s(R.string.common_back), null, 0xff19d3ff);
        body.addView(back, layoutParams(10));
        back.setOnClickListener(v -> home());
    }

    /**
     * Renders question [index] and calls itself with index + 1 after each answer, so every
     * question gets its own page. Once index passes the end, results() is shown instead. The same
     * misses list is passed through every call and collects [question, chosen] pairs.
     */
    private void quiz(ExamPool.Element element, List<ExamPool.Question> questions, boolean exam, int index, List<Object[]> misses) {
        if (index >= questions.size()) {
            results(element, questions, exam, misses);
            return;
        }
        ExamPool.Question q = questions.get(index);
        page(Txt.s(exam ? R.string.modes_exam_question_exam : R.string.modes_exam_question_study, index + 1, questions.size()));
        body.addView(Neo.label(context, q.id, 0xff00e5ff, 13f, true));
        TextView question = Neo.text(context, q.text, 0xffe2edf7, 17f, Neo.uiMedium(context));
        question.setLineSpacing(0f, 1.12f);
        question.setPadding(0, (int) (6 * density), 0, (int) (8 * density));
        body.addView(question);

        // An empty figure name means the question has no figure. A figure that is missing or fails
        // to load is skipped silently, so the question still shows.
        if (!q.figure.isEmpty()) try (InputStream in = context.getAssets().open("exam/" + q.figure)) {
            ImageView figure = new ImageView(context);
            figure.setImageBitmap(BitmapFactory.decodeStream(in));
            figure.setAdjustViewBounds(true);
            figure.setBackgroundColor(0xffffffff);
            figure.setPadding((int) (6 * density), (int) (6 * density), (int) (6 * density), (int) (6 * density));
            body.addView(figure, layoutParams(4));
        } catch (Throwable ignored) {
        }

        final TextView[] buttons = new TextView[q.answers.length];
        // One-element array so the click lambdas can set it; only the first tap on this page
        // counts and later taps are ignored.
        final boolean[] chosen = {false};
        for (int i = 0; i < q.answers.length; i++) {
            final int choice = i;
            // Answers are labelled A, B, C… by their offset from 'A'.
            TextView answer = Neo.button(context, (char) ('A' + i) + ".  " + q.answers[i], null, 0xff19d3ff);
            answer.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
            answer.setTextSize(15f);
            buttons[i] = answer;
            body.addView(answer, layoutParams(6));
            answer.setOnClickListener(v -> {
                if (chosen[0]) return;
                chosen[0] = true;
                boolean right = choice == q.correct;
                // Every answer, in any mode, updates the stored set: a right answer removes the id
                // and a wrong one adds it. This way a reviewed question leaves the review list
                // once it is answered correctly.
                Set<String> updated = missed(element);
                if (right) updated.remove(q.id);
                else updated.add(q.id);
                prefs.edit().putStringSet("missed_" + element.key, updated).apply();
                if (!right) misses.add(new Object[]{q, choice});
                // Exam mode moves on at once without revealing the correct answer.
                if (exam) {
                    quiz(element, questions, true, index + 1, misses);
                    return;
                }
                // study mode: reveal the answer (right or wrong), then move on
                buttons[q.correct].setBackground(Neo.outline(context, 0xff2bea7a, 0x44, 12f, 2f));
                buttons[q.correct].setTextColor(0xff7cf5ae);
                if (!right) {
                    buttons[choice].setBackground(Neo.outline(context, 0xffff5468, 0x33, 12f, 2f));
                    buttons[choice].setTextColor(0xffff5468);
                }
                TextView next = Neo.button(context,
                        right ? Txt.s(R.string.modes_exam_right_next) : Txt.s(R.string.modes_exam_answer_next, String.valueOf((char) ('A' + q.correct))),
                        null, right ? 0xff2bea7a : 0xffffb020);
                body.addView(next, layoutParams(12));
                // Each later question in study mode is also shown with exam=false.
                next.setOnClickListener(nv -> quiz(element, questions, false, index + 1, misses));
            });
        }
        TextView stop = Neo.button(context, Txt.s(R.string.common_stop), null, 0xff8da2b8);
        body.addView(stop, layoutParams(16));
        // Stopping scores the questions before index, plus the one on screen once it has been
        // answered. Since misses holds only answered questions, the count stays consistent.
        stop.setOnClickListener(v -> results(element, questions.subList(0, chosen[0] ? index + 1 : index), exam, misses));
    }

    private void results(ExamPool.Element element, List<ExamPool.Question> questions, boolean exam, List<Object[]> misses) {
        // Right answers are the questions shown minus the misses; for example, 35 questions with 9
        // misses scores 26.
        int right = questions.size() - misses.size();
        page(Txt.s(exam ? R.string.modes_exam_result_exam : R.string.modes_exam_result_study));
        // Pass/fail and the best score apply only to a complete exam. A stopped exam or a study
        // run shows a percentage instead, so stopping after 10 questions with 3 misses shows 7 /
        // 10 and 70%.
        boolean full = exam && questions.size() == element.questions;
        boolean passed = full && right >= element.pass;
        TextView score = Neo.text(context,
                right + " / " + questions.size(),
                full ? (passed ? 0xff7cf5ae : 0xffffcb6b) : 0xff8fe9ff, 40f, Neo.display(context));
        score.setGravity(android.view.Gravity.CENTER);
        body.addView(score);
        body.addView(Neo.sheetHint(context, full
                ? (passed ? Txt.p(R.plurals.modes_exam_passed, element.pass, element.pass) : Txt.p(R.plurals.modes_exam_not_yet, element.pass, element.pass))
                : Txt.s(R.string.modes_exam_percent, String.format(Locale.US, "%.0f", questions.isEmpty() ? 0.0 : right * 100.0 / questions.size()))));
        // The best score only ever rises; with the -1 default, the first complete exam is always
        // stored.
        if (full && right > prefs.getInt("best_" + element.key, -1))
            prefs.edit().putInt("best_" + element.key, right).apply();
        if (!misses.isEmpty()) body.addView(Neo.sheetSection(context, Txt.s(R.string.modes_exam_missed_section)));
        for (Object[] miss : misses) {
            ExamPool.Question q = (ExamPool.Question) miss[0];
            // Unpacks the pair in the same order quiz() built it: the question, then the boxed
            // chosen index.
            int chosen = (Integer) miss[1];
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackground(Neo.rowCard(context));
            row.setPadding((int) (12 * density), (int) (8 * density), (int) (12 * density), (int) (8 * density));
            row.addView(Neo.label(context, q.id + "  " + q.text, 0xffe2edf7, 13.5f, false));
            row.addView(Neo.label(context, Txt.s(R.string.modes_exam_answer, String.valueOf((char) ('A' + q.correct)), q.answers[q.correct]), 0xff7cf5ae, 13f, false));
            row.addView(Neo.label(context, Txt.s(R.string.modes_exam_you_chose, String.valueOf((char) ('A' + chosen)), q.answers[chosen]), 0xffe08a80, 12.5f, false));
            body.addView(row, layoutParams(6));
        }
        TextView back = Neo.button(context, Txt.s(R.string.modes_exam_back_to, element.name.replaceFirst(" \\(.*", "")), null, 0xff19d3ff);
        body.addView(back, layoutParams(12));
        back.setOnClickListener(v -> element(element));
    }

    /**
     * Builds a clickable vertical card with a title and a grey info line. It sets its own layout
     * params, so callers add it with a plain addView(card).
     */
    private LinearLayout card(String title, String info) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackground(Neo.rowCard(context));
        row.setPadding((int) (14 * density), (int) (10 * density), (int) (12 * density), (int) (10 * density));
        row.addView(Neo.text(context, title, 0xffe2edf7, 16f, Neo.ui(context)));
        TextView line = Neo.text(context, info, 0xff8da2b8, 13f, Neo.uiMedium(context));
        line.setPadding(0, (int) (2 * density), 0, 0);
        row.addView(line);
        row.setClickable(true);
        row.setLayoutParams(layoutParams(6));
        return row;
    }

    /**
     * Full width, content height, with the top margin converted from dp by density and truncated;
     * for example, 6 at density 2.0 gives 12 px.
     */
    private LinearLayout.LayoutParams layoutParams(int topDp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (topDp * density);
        return lp;
    }
}
