package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.solravio.ExamPool;
import com.zalbemex.radio.i18n.Guide;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.region.Region;
import com.zalbemex.radio.region.RegionTable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bundled assets, each read by the reader the app uses for it. */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {

    private final Context c = RuntimeEnvironment.getApplication();

    @Test public void guideBuildsWithEveryLabelResolved() {
        for (String key : Guide.labelRefs(Guide.read("en")))
            assertNotEquals(key, 0, Txt.id(key, false));
        Guide.Topic[] topics = Guide.topics();
        assertEquals("getting-started", topics[0].id);
        boolean maps = false;
        for (Guide.Topic t : topics) {
            maps |= t.id.equals("coverage-maps");
            assertTrue(t.id, t.sections.length > 0);
            // A label with format arguments would show its raw %s here.
            for (Guide.Section s : t.sections) assertFalse(s.text, s.text.contains("%"));
        }
        assertTrue(maps);
        assertTrue(topics[0].sections[0].text.contains(Txt.s(R.string.device_link_take_over)));
    }

    @Test public void regionTableGivesBandPlansAndServices() {
        RegionTable t = Region.table(c);
        Region us = t.resolve("US");
        assertEquals(144_390_000, us.aprsHz);
        assertTrue(us.amateur(222_500_000) && us.weatherRadio && !us.km);
        assertTrue(us.licenseFree.get(0).covers(467_712_500));
        // A country entry inherits what it does not set from its IARU base.
        Region gb = t.resolve("GB");
        assertEquals(144_800_000, gb.aprsHz);
        assertEquals(15 * 60_000L, gb.idEveryMs());
        assertTrue(gb.licenseFree.get(0).covers(446_193_750));
        Region se = t.resolve("SE");
        assertTrue(se.generic && se.km && se.licenseFree.isEmpty());
        assertEquals(144_800_000, se.aprsHz);
        assertTrue(t.resolve("AU").unconfirmed("callingHz", "70cm"));
        List<String[]> pick = t.pickList();
        assertEquals("iaru3", pick.get(pick.size() - 1)[0]);
    }

    @Test public void eachExamPoolBuildsAFullTest() throws Exception {
        for (ExamPool.Element e : ExamPool.ELEMENTS) {
            ExamPool pool = ExamPool.parse(asset(e.asset));
            List<ExamPool.Question> test = pool.exam(new Random(7));
            assertEquals(e.key, e.questions, test.size());
            for (ExamPool.Question q : test) {
                assertEquals(q.id, 4, q.answers.length);
                assertTrue(q.id, q.correct >= 0 && q.correct < 4 && q.figure.isEmpty());
            }
        }
    }

    @Test public void creditsNameEveryoneWithARole() {
        List<Credits.Person> people = Credits.load(c);
        assertFalse(people.isEmpty());
        for (Credits.Person p : people) assertFalse(p.name, Credits.roles(p).isEmpty());
    }

    private String asset(String path) throws Exception {
        try (InputStream in = c.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
