/*
 * Runs the radio tools end to end on a PacketBench. The UI sheets send on the air, the test
 * captures that audio, and it either plays the audio back or feeds it to an Ax25Session standing
 * in for the far station; each test then checks what the screen or service shows. It also covers
 * AX.25 retry limits with two sessions and no audio, the frequency finder, the exam trainer, the
 * Morse trainer and logbook editing.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solravio.ExamPool;
import com.solravio.Logbook;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.pkt.AFSKDecoder;
import com.zalbemex.radio.pkt.AFSKGenerator;
import com.zalbemex.radio.pkt.Ax25;
import com.zalbemex.radio.pkt.Ax25Session;
import com.zalbemex.radio.ui.ExamDialog;
import com.zalbemex.radio.ui.LogbookDialog;
import com.zalbemex.radio.ui.MorseTrainerDialog;
import com.zalbemex.radio.ui.PacketFinderDialog;
import com.zalbemex.radio.ui.TerminalDialog;
import com.zalbemex.radio.ui.TextModesDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The text-mode sheet and the packet terminal, each against a station played by the test; the exam trainer. */
@RunWith(RobolectricTestRunner.class)
public class PacketToolsJobTest {

    @Test public void rttyLineSentFromTheSheetIsCopiedBack() throws Exception {
        try (PacketBench b = new PacketBench()) {
            MainActivity a = b.main();
            // Opens the text-modes sheet, picks RTTY and turns listening on before sending, so our
            // own line is decoded when played back.
            TextModesDialog.show(a, b.svc);
            View sheet = PacketBench.sheet();
            PacketBench.click(sheet, "RTTY");
            PacketBench.click(sheet, Txt.s(R.string.modes_text_listen));
            Ui.all(sheet, EditText.class).get(0).setText("CQ CQ DE N0CALL");
            PacketBench.click(sheet, Txt.s(R.string.common_send));
            // Captures the transmitted audio until a second of quiet.
            short[] air = b.air();
            // Clears the received text so only the echoed line can satisfy the wait below.
            b.svc.packet().textClear();
            // Adds 8000 samples, one second at 8 kHz, of quiet after the signal.
            b.hear(Arrays.copyOf(air, air.length + 8000));
            // Waits up to 300 × 50 ms, 15 s, for the decoder to produce the call.
            for (int t = 0; t < 300 && !b.svc.packet().textReceived().contains("N0CALL"); t++) Thread.sleep(50);
            // Runs pending main-thread work so the sheet's views show the received text.
            ShadowLooper.idleMainLooper();
            List<String> shown = new ArrayList<>();
            for (TextView v : Ui.all(sheet, TextView.class)) shown.add(v.getText().toString());
            assertTrue(shown.toString(), shown.contains("CQ CQ DE N0CALL"));
        }
    }

    @Test public void terminalConnectsAndSendsALine() throws Exception {
        try (PacketBench b = new PacketBench()) {
            List<byte[]> answers = new ArrayList<>();
            StringBuilder got = new StringBuilder();
            // The far station K1ABC, played by the test: frames it sends collect in answers, and
            // text it receives collects in got.
            Ax25Session peer = new Ax25Session("K1ABC", 0, new Ax25Session.Link() {
                public void send(List<byte[]> frames) { answers.addAll(frames); }
                public void state(String text) {}
                public void received(String text) { got.append(text); }
            });
            // Lets the peer accept the terminal's connect request.
            peer.setAcceptIncoming(true);
            MainActivity a = b.main();
            TerminalDialog.show(a, b.svc);
            View sheet = PacketBench.sheet();
            Ui.all(sheet, EditText.class).get(0).setText("K1ABC");
            PacketBench.click(sheet, Txt.s(R.string.modes_term_connect));
            // The first pass (null) only carries the connect exchange; the second types a line and
            // sends it over the link.
            for (String line : new String[]{null, "good evening"}) {
                if (line != null) {
                    List<EditText> f = Ui.all(sheet, EditText.class);
                    // The last EditText is the line to send, and the first holds the callsign.
                    f.get(f.size() - 1).setText(line);
                    PacketBench.click(sheet, Txt.s(R.string.common_send));
                }
                // Decodes whatever went on the air and hands each frame to the peer, stamped with
                // wall-clock time.
                for (AFSKDecoder.Frame f : new AFSKDecoder(8000).decode(b.air())) peer.receive(f.data, System.currentTimeMillis());
                for (byte[] f : answers) {
                    // Peer frames carry no FCS, so one is appended before modulation; 16000 zero
                    // samples follow.
                    short[] pcm = AFSKGenerator.generateAFSKWithNRZI(Ax25.appendFcs(f), 30);
                    b.hear(Arrays.copyOf(pcm, pcm.length + 16000));
                }
                // Cleared so the next pass plays only the peer's new answers.
                answers.clear();
                // Each round also moves the main looper on by one second so the terminal's timers
                // run.
                for (int t = 0; t < 100 && b.svc.packet().terminal().state() != Ax25Session.State.CONNECTED; t++) {
                    Thread.sleep(50);
                    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                }
                assertEquals(Ax25Session.State.CONNECTED, b.svc.packet().terminal().state());
            }
            // The peer received the line with a newline appended.
            assertEquals("good evening\n", got.toString());
            String transcript = b.svc.packet().transcriptText();
            assertTrue(transcript, transcript.contains(Txt.s(R.string.packet_ax25_connected, "K1ABC")));
            // Split with limit -1 keeps trailing empty pieces, so pieces minus one counts
            // occurrences; for example "x C y" gives 2 pieces, 1 occurrence. Exactly one
            // connecting line means connect was not repeated.
            assertEquals(transcript, 1, transcript.split(Txt.s(R.string.packet_ax25_connecting, "K1ABC"), -1).length - 1);
        }
    }

    @Test public void unansweredLinkSendsAFrameSixTimesThenGivesUp() {
        List<byte[]> sent = new ArrayList<>(), answers = new ArrayList<>();
        Ax25Session peer = new Ax25Session("K1ABC", 0, new Ax25Session.Link() {
            public void send(List<byte[]> frames) { answers.addAll(frames); }
            public void state(String text) {}
            public void received(String text) {}
        });
        peer.setAcceptIncoming(true);
        Ax25Session me = new Ax25Session("N0CALL", 0, new Ax25Session.Link() {
            public void send(List<byte[]> frames) { sent.addAll(frames); }
            public void state(String text) {}
            public void received(String text) {}
        });
        // A fixed clock value; the test advances time by hand.
        long now = 1_000_000L;
        me.connect("K1ABC", null, now);
        // Completes the handshake by passing frames straight between the two sessions.
        for (byte[] f : sent) peer.receive(f, now);
        for (byte[] f : answers) me.receive(f, now);
        assertEquals(Ax25Session.State.CONNECTED, me.state());
        // Cleared so only the data frame and its resends are counted.
        sent.clear();
        me.sendText("hello", now);
        // Each tick advances one T1 period, and the peer never answers; it stops once the session
        // drops or after 19 ticks.
        for (int i = 1; i < 20 && me.state() == Ax25Session.State.CONNECTED; i++) me.tick(now + i * Ax25Session.T1_MS);
        assertEquals(Ax25Session.State.DISCONNECTED, me.state());
        // Every copy of the frame, the first send included, must add up to exactly N2.
        assertEquals(Ax25Session.N2, sent.size());
    }

    @Test public void finderSweepsAndListsABbsHeard() throws Exception {
        try (PacketBench b = new PacketBench()) {
            MainActivity a = b.main();
            PacketFinderDialog.show(a, b.svc);
            View sheet = PacketBench.sheet();
            PacketBench.click(sheet, Txt.s(R.string.common_start));
            // Starting the sweep sets currentHz to nonzero, and the service's receive frequency
            // must follow it.
            for (int t = 0; t < 100 && b.svc.finder().currentHz() == 0; t++) Thread.sleep(50);
            assertEquals(b.svc.finder().currentHz(), b.svc.current().rxFreq);
            // A UI frame to MAIL from W1BBS-1, with no digipeaters, whose text announces a BBS.
            byte[] f = Ax25.buildUiFrame("MAIL", 0, "W1BBS", 1, null,
                    "Mail for: N0CALL  BBS open".getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            short[] pcm = AFSKGenerator.generateAFSKWithNRZI(f, 30);
            b.hear(Arrays.copyOf(pcm, pcm.length + 16000));
            // Waits until the sheet shows the heard count of 1, advancing the looper a second per
            // round.
            for (int t = 0; t < 100 && Ui.text(sheet, Txt.s(R.string.packet_pfd_heard, 1)) == null; t++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            // The first listed station must be W1BBS-1 with kind BBS.
            assertEquals("W1BBS-1 BBS", b.svc.finder().stations().get(0).call + " " + b.svc.finder().stations().get(0).kind);
            PacketBench.click(sheet, Txt.s(R.string.common_stop));
            // After Stop, currentHz goes back to 0 and the receiver must be back on the channel's
            // 144.39 MHz.
            for (int t = 0; t < 100 && b.svc.finder().currentHz() != 0; t++) Thread.sleep(50);
            assertEquals(144_390_000, b.svc.current().rxFreq);
        }
    }

    @Test public void examStoppedAfterAWrongStudyAnswerCountsThatQuestion() throws Exception {
        // A plain Activity is enough here, because the exam needs no radio service.
        android.app.Activity a = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ExamPool.Element e = ExamPool.ELEMENTS[0];
        ExamPool.Question q;
        // Parses the first element's question pool from its asset and takes its first question.
        try (java.io.InputStream in = a.getAssets().open(e.asset)) {
            q = ExamPool.parse(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8)).all.get(0);
        }
        // One question left to review from an earlier run.
        a.getSharedPreferences("exam", 0).edit().putStringSet("missed_" + e.key, java.util.Collections.singleton(q.id)).commit();
        ExamDialog.show(a);
        View card = Ui.text(PacketBench.sheet(), e.name);
        ((View) card.getParent()).performClick();
        ShadowLooper.idleMainLooper();
        // The review button's label carries the count of missed questions, here 1.
        PacketBench.click(PacketBench.sheet(), Txt.s(R.string.modes_exam_missed_button, 1));
        // Picks the answer after the correct one, wrapping around; for example, correct 3 of 4
        // answers gives 0.
        int wrong = (q.correct + 1) % q.answers.length;
        // Answer buttons read as letter, dot, two spaces and the answer text.
        PacketBench.click(PacketBench.sheet(), (char) ('A' + wrong) + ".  " + q.answers[wrong]);
        PacketBench.click(PacketBench.sheet(), Txt.s(R.string.common_stop));
        // The score reads 0 / 1: the wrong answer counts as one question asked even though the run
        // was stopped.
        assertNotNull(Ui.text(PacketBench.sheet(), "0 / 1"));
    }

    /** A passed drill moves the trainer on one lesson, however often Check is tapped after it. */
    @Test public void passedMorseDrillAdvancesOneLesson() throws Exception {
        try (PacketBench b = new PacketBench()) {
            MainActivity a = b.main();
            MorseTrainerDialog.show(a);
            View sheet = PacketBench.sheet();
            // Plays a drill first, so Check has something to compare with.
            PacketBench.click(sheet, Txt.s(R.string.modes_morse_play));
            // An empty answer fails and shows what was sent.
            PacketBench.click(sheet, Txt.s(R.string.modes_morse_check));
            // Reads what was sent from the Sent: line shown after the failed check.
            String sent = null;
            for (TextView v : Ui.all(sheet, TextView.class))
                for (String line : v.getText().toString().split("\n"))
                    if (line.startsWith("Sent: ")) sent = line.substring(6);
            Ui.all(sheet, EditText.class).get(0).setText(sent);
            PacketBench.click(sheet, Txt.s(R.string.modes_morse_check));
            // A second Check after the pass must not advance again; the lesson defaults to 1, so 2
            // means exactly one step.
            PacketBench.click(sheet, Txt.s(R.string.modes_morse_check));
            assertEquals(2, a.getSharedPreferences("trainer", 0).getInt("lesson", 1));
        }
    }

    /** Save refused for a bad frequency, then backing out, leaves the entry as it was. */
    @Test public void logbookEditRefusedAndLeftKeepsTheEntry() throws Exception {
        try (PacketBench b = new PacketBench()) {
            Logbook.Entry e = new Logbook.Entry();
            e.call = "K1ABC";
            e.name = "Ann";
            e.ts = System.currentTimeMillis();
            // Saves the entry straight through the service's logbook, before the list is opened.
            b.svc.logbook().save(e);
            MainActivity a = b.main();
            LogbookDialog.show(a, b.svc);
            View list = PacketBench.sheet();
            ((View) Ui.text(list, "K1ABC  Ann").getParent().getParent()).performClick();
            ShadowLooper.idleMainLooper();
            View edit = PacketBench.sheet();
            List<EditText> f = Ui.all(edit, EditText.class);
            for (EditText t : f) if (t.getText().toString().equals("Ann")) t.setText("Bob");
            // Puts "abc" in the second field, the frequency, so Save is refused.
            f.get(1).setText("abc");
            PacketBench.click(edit, Txt.s(R.string.common_save));
            // Backs out of the edit dialog without a successful save.
            ShadowDialog.getLatestDialog().dismiss();
            ShadowLooper.idleMainLooper();
            ((View) Ui.text(list, "K1ABC  Ann").getParent().getParent()).performClick();
            ShadowLooper.idleMainLooper();
            List<String> shown = new ArrayList<>();
            for (EditText t : Ui.all(PacketBench.sheet(), EditText.class)) shown.add(t.getText().toString());
            // Ann must still be there, so the refused edit to Bob was not kept.
            assertTrue(shown.toString(), shown.contains("Ann"));
        }
    }
}
