/*
 * Holds an amateur radio exam question pool parsed from a JSON array and draws question sets from
 * it. parse() builds each Question and files it both in the flat list all and in byGroup under the
 * first three characters of its id. exam() picks one question per group, while subelements() and
 * subelement() count or collect questions by their first two id characters. ELEMENTS lists each
 * exam's key, display name, pool asset path, question count and passing score.
 */
package com.solravio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ExamPool {

    public static final Element[] ELEMENTS = {
            new Element("tech", "Technician (Element 2, 2026–2030)", "exam/technician-2026-2030.json", 35, 26),
            new Element("general", "General (Element 3, 2023–2027)", "exam/general-2023-2027.json", 35, 26),
            new Element("extra", "Amateur Extra (Element 4, 2024–2028)", "exam/extra-2024-2028.json", 50, 37)
    };

    public static final class Question {
        public String id;
        public String text;
        public String figure;   // "" when the question has no figure
        public String[] answers;
        /**
         * Taken from the JSON without a range check against answers.
         */
        public int correct;     // index into answers

        /**
         * Throws StringIndexOutOfBoundsException for an id shorter than three characters.
         */
        public String group() { return id.substring(0, 3); }

        /** The first two characters of the id. */
        public String subelement() { return id.substring(0, 2); }
    }

    public static final class Element {
        public final String key;
        public final String name;
        public final String asset;
        public final int questions;
        public final int pass;

        Element(String key, String name, String asset, int questions, int pass) {
            this.key = key; this.name = name; this.asset = asset;
            this.questions = questions; this.pass = pass;
        }
    }

    public final List<Question> all = new ArrayList<>();
    /**
     * Groups keep the order in which their first question appears in the pool.
     */
    public final Map<String, List<Question>> byGroup = new LinkedHashMap<>();

    public static ExamPool parse(String json) throws Exception {
        ExamPool p = new ExamPool();
        JSONArray arr = new JSONArray(json);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Question q = new Question();
            q.id = o.getString("id");
            q.text = o.getString("question");
            q.figure = o.optString("figure", "");
            q.correct = o.getInt("correct");
            JSONArray ans = o.getJSONArray("answers");
            q.answers = new String[ans.length()];
            for (int j = 0; j < ans.length(); j++) q.answers[j] = ans.getString(j);
            p.all.add(q);
            List<Question> bucket = p.byGroup.get(q.group());
            // A bucket is created only when a question is added, so no bucket is empty.
            if (bucket == null) { bucket = new ArrayList<>(); p.byGroup.put(q.group(), bucket); }
            bucket.add(q);
        }
        return p;
    }

    /** One random question per group. */
    public List<Question> exam(Random rnd) {
        List<Question> out = new ArrayList<>();
        // The exam length equals the number of groups in the pool, and questions come in group
        // order.
        for (List<Question> bucket : byGroup.values())
            out.add(bucket.get(rnd.nextInt(bucket.size())));
        return out;
    }

    /** subelement → question count, in pool order. */
    public Map<String, Integer> subelements() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        // merge adds 1 to an existing count or stores 1 for a new subelement.
        for (Question q : all) counts.merge(q.subelement(), 1, Integer::sum);
        return counts;
    }

    /** All questions of one subelement, in pool order or shuffled with {@code rnd}. */
    public List<Question> subelement(String sub, boolean shuffle, Random rnd) {
        List<Question> out = new ArrayList<>();
        for (Question q : all) if (q.subelement().equals(sub)) out.add(q);
        // Shuffling works on the new list, so the pool order in all stays unchanged.
        if (shuffle) Collections.shuffle(out, rnd);
        return out;
    }
}
