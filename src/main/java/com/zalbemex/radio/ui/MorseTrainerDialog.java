/*
 * Builds a bottom sheet with two Morse drills around settings held in one-element arrays so the
 * click lambdas can change them. Every change goes through the refresh runnable, which writes
 * lesson, speed and spacing to the "trainer" preferences and redraws the labels. In the copy
 * drill, Play makes a random target from the current lesson, renders it to 8 kHz samples and plays
 * them on a worker thread, and Check scores the typed answer and may advance the lesson. In the
 * sending drill, the touch listener logs press and release times, and after 1.5 s without a press
 * decodeKey turns them back into audio for the CwDecoder. Dismissing the sheet cancels a pending
 * decode and releases the tone generator.
 */
package com.zalbemex.radio.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalbemex.R;
import com.solravio.CwDecoder;
import com.solravio.MorseTrainer;
import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/** Morse-trainer sheet: lesson-based copy drills played at the chosen speed
 *  and Farnsworth spacing, typed back and scored, plus a sending drill where
 *  the on-screen key is decoded with the {@link CwDecoder}. */
public final class MorseTrainerDialog {

    private MorseTrainerDialog() {}

    public static void show(Context context) {
        // k is the display density factor; every size below is written in dp and multiplied by it.
        final float k = Theme.dp(context);
        final SharedPreferences prefs = context.getSharedPreferences("trainer", Context.MODE_PRIVATE);
        // Values live in one-element arrays so the lambdas below can both read and change them;
        // with nothing saved yet they start at lesson 1, 20 wpm and spacing 10.
        final int[] lesson = new int[]{prefs.getInt("lesson", 1)};
        final int[] wpm = new int[]{prefs.getInt("wpm", 20)};
        final int[] fw = new int[]{prefs.getInt("fw", 10)};

        LinearLayout body = Neo.sheetBody(context, Txt.s(R.string.modes_morse_title), "radio");
        body.addView(Neo.sheetHint(context, Txt.s(R.string.modes_morse_hint)));

        final TextView lessonTxt = Neo.text(context, "", -1905161, 16, Neo.ui(context));
        final TextView speedTxt = Neo.text(context, "", -1905161, 15, Neo.ui(context));
        final Runnable[] refresh = {null};
        refresh[0] = () -> {
            prefs.edit().putInt("lesson", lesson[0]).putInt("wpm", wpm[0]).putInt("fw", fw[0]).apply();
            // replace("", " ") puts a space between every character, so a set such as "KM" reads
            // "K M" once trimmed; its last character is passed as a separate format argument.
            String shown = MorseTrainer.chars(lesson[0]);
            lessonTxt.setText(Txt.s(R.string.modes_morse_lesson, lesson[0], MorseTrainer.LESSONS,
                    shown.replace("", " ").trim(), String.valueOf(shown.charAt(shown.length() - 1))));
            speedTxt.setText(Txt.s(R.string.modes_morse_speed, wpm[0], fw[0]));
        };
        // Lesson taps are clamped to 1 through MorseTrainer.LESSONS.
        body.addView(stepper(context, lessonTxt,
                () -> { lesson[0] = Math.max(1, lesson[0] - 1); refresh[0].run(); },
                () -> { lesson[0] = Math.min(MorseTrainer.LESSONS, lesson[0] + 1); refresh[0].run(); }));
        body.addView(stepper(context, speedTxt,
                () -> { wpm[0] = Math.max(5, wpm[0] - 1); fw[0] = Math.min(fw[0], wpm[0]); refresh[0].run(); },
                () -> { wpm[0] = Math.min(35, wpm[0] + 1); refresh[0].run(); }));
        body.addView(stepper(context,
                Neo.text(context, Txt.s(R.string.modes_morse_spacing), -7494984, 14, Neo.uiMedium(context)),
                () -> { fw[0] = Math.max(5, fw[0] - 1); refresh[0].run(); },
                () -> { fw[0] = Math.min(wpm[0], fw[0] + 1); refresh[0].run(); }));
        // The first run fills both labels before the sheet shows, and also writes the loaded
        // values back.
        refresh[0].run();

        body.addView(Neo.sheetSection(context, Txt.s(R.string.modes_morse_copy)));
        // Empty until Play is first pressed, which is what keeps Again and Check idle before then.
        final String[] target = {""};
        // Set once a pass has moved the lesson on, so the same target cannot advance it again.
        final boolean[] advanced = {false};
        LinearLayout btnRow = new LinearLayout(context);
        btnRow.setBaselineAligned(false);
        TextView play = Neo.button(context, Txt.s(R.string.modes_morse_play), "volume", -13899142);
        TextView again = Neo.button(context, Txt.s(R.string.modes_morse_again), "update", -15084545);
        for (TextView b : new TextView[]{play, again}) {
            Neo.fit(b, true);
            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            int m = (int) (3 * k);
            bl.setMargins(m, (int) (4 * k), m, 0);
            btnRow.addView(b, bl);
        }
        body.addView(btnRow);

        final EditText answer = new EditText(context);
        answer.setHint(Txt.s(R.string.modes_morse_copy_hint));
        answer.setTextColor(-1905161);
        answer.setHintTextColor(-9468774);
        answer.setTypeface(Neo.mono(context));
        answer.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        body.addView(answer);
        final TextView result = Neo.label(context, "", -3151656, 13.5f, false);
        result.setTypeface(Neo.mono(context));
        body.addView(result);
        TextView check = Neo.button(context, Txt.s(R.string.modes_morse_check), "check", -20448);
        body.addView(check);

        play.setOnClickListener(v -> {
            // Each Play draws a new target for the lesson, passing 5 to groups, and clears the
            // previous answer and verdict.
            target[0] = MorseTrainer.groups(lesson[0], 5, new Random());
            advanced[0] = false;
            answer.setText("");
            result.setText("");
            playPcm(MorseTrainer.pcm(target[0], wpm[0], fw[0], 650));
        });
        again.setOnClickListener(v -> {
            // Again replays the same text but with whatever speed and spacing are set now.
            if (!target[0].isEmpty()) playPcm(MorseTrainer.pcm(target[0], wpm[0], fw[0], 650));
        });
        check.setOnClickListener(v -> {
            if (target[0].isEmpty()) return;
            // The score is a fraction; 0.9 or more passes, and 0.87 would show as "87" because of
            // the %.0f format.
            double sc = MorseTrainer.score(target[0], answer.getText().toString());
            boolean passed = sc >= 0.9;
            result.setText(Txt.s(R.string.modes_morse_result,
                    String.format(java.util.Locale.US, "%.0f", sc * 100),
                    Txt.s(passed
                            ? (lesson[0] < MorseTrainer.LESSONS
                                ? R.string.modes_morse_next_lesson : R.string.modes_morse_all_done)
                            : R.string.modes_morse_keep_going),
                    target[0], answer.getText().toString().toUpperCase(java.util.Locale.US)));
            result.setTextColor(passed ? -8587858 : -13461);
            // A pass moves to the next lesson and saves it through refresh; at the last lesson it
            // stays put and the all-done text is shown instead.
            if (passed && lesson[0] < MorseTrainer.LESSONS && !advanced[0]) {
                advanced[0] = true;
                lesson[0]++;
                refresh[0].run();
            }
        });

        body.addView(Neo.sheetSection(context, Txt.s(R.string.modes_morse_sending)));
        body.addView(Neo.sheetHint(context, Txt.s(R.string.modes_morse_sending_hint)));
        TextView key = Neo.button(context, Txt.s(R.string.modes_morse_key), null, -15084545);
        key.setTextSize(22);
        key.setMinHeight((int) (110 * k));
        body.addView(key);
        final TextView decoded = Neo.label(context, "", -15084545, 16, true);
        decoded.setTypeface(Neo.mono(context));
        body.addView(decoded);

        final Handler h = new Handler(Looper.getMainLooper());
        final List<long[]> presses = new ArrayList<>();
        final long[] downAt = {0};
        // Created on the first key press, reused for later presses and released when the sheet is
        // dismissed.
        final ToneGenerator[] tone = {null};
        // Decodes everything logged since the last flush and clears the list so the next burst
        // starts fresh.
        final Runnable flush = () -> {
            if (presses.isEmpty()) return;
            decoded.setText(decodeKey(presses));
            presses.clear();
        };
        key.setOnTouchListener((v, e) -> {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                // A new press cancels the pending decode, so presses less than 1.5 s apart end up
                // in one sequence.
                h.removeCallbacks(flush);
                downAt[0] = System.currentTimeMillis();
                try {
                    if (tone[0] == null) tone[0] = new ToneGenerator(AudioManager.STREAM_MUSIC, 70);
                    tone[0].startTone(ToneGenerator.TONE_SUP_DIAL);
                } catch (Throwable ignored) {}
                v.setPressed(true);
                // Returning true on the down event is what makes the view receive the matching up
                // or cancel.
                return true;
            }
            if (e.getAction() == MotionEvent.ACTION_UP
                    || e.getAction() == MotionEvent.ACTION_CANCEL) {
                if (tone[0] != null) tone[0].stopTone();
                // Each press is stored as a {down, up} pair of wall-clock milliseconds; decodeKey
                // measures all times from the first pair's start.
                presses.add(new long[]{downAt[0], System.currentTimeMillis()});
                h.postDelayed(flush, 1500); // decode once the key has been idle for 1.5 s
                v.setPressed(false);
                return true;
            }
            return false;
        });

        Neo.showSheet(context, body).setOnDismissListener(d -> {
            h.removeCallbacks(flush);
            if (tone[0] != null) tone[0].release();
        });
    }

    /** Renders the logged key presses as a 700 Hz tone at 8 kHz and runs
     *  them through the CW decoder. */
    public static String decodeKey(List<long[]> presses) {
        if (presses.isEmpty()) return Txt.s(R.string.modes_morse_unreadable);
        long t0 = presses.get(0)[0];
        long end = presses.get(presses.size() - 1)[1];
        // Sequences longer than two minutes are refused, which also keeps the sample count, at
        // most 122000 ms times 8, well inside an int.
        if (end - t0 > 120000) return Txt.s(R.string.modes_morse_unreadable);
        // At 8 kHz one millisecond is 8 samples, so a burst of 1000 ms yields 24000 samples, three
        // seconds.
        int n = (int) ((end - t0 + 2000) * 8); // 300 ms lead-in plus a silent tail
        short[] pcm = new short[n];
        for (long[] p : presses) {
            // A press starting at t0 begins at sample 2400, after the lead-in, and the sine phase
            // restarts at each press's own start.
            int on = (int) ((p[0] - t0 + 300) * 8);
            int off = (int) ((p[1] - t0 + 300) * 8);
            for (int s = Math.max(0, on); s < Math.min(n, off); s++) {
                pcm[s] = (short) (12000 * Math.sin(2 * Math.PI * 700 * (s - on) / 8000.0));
            }
        }
        final String[] out = {""};
        final int[] wpm = {0};
        // The callback may fire more than once; only the last text and speed it reports are kept.
        CwDecoder d = new CwDecoder((text, hz, ww) -> { out[0] = text; wpm[0] = ww; }, false);
        d.process(pcm);
        // 16000 zero samples, two more seconds of silence at the 8 kHz rate, are fed after the
        // signal before the result is read.
        d.process(new short[16000]);
        return out[0].isEmpty()
                ? Txt.s(R.string.modes_morse_unreadable)
                : Txt.s(R.string.modes_morse_decoded, out[0], wpm[0]);
    }

    /** A value row with −/+ tap targets. */
    private static LinearLayout stepper(Context context, TextView value, Runnable dec, Runnable inc) {
        final float k = Theme.dp(context);
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackground(Neo.rowCard(context));
        row.setPadding((int) (12 * k), (int) (4 * k), (int) (4 * k), (int) (4 * k));
        row.addView(value, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // The buttons only call the runnables given; clamping and redrawing are left to the
        // caller.
        TextView minus = Neo.button(context, "−", null, -15084545);
        TextView plus = Neo.button(context, "+", null, -15084545);
        minus.setOnClickListener(v -> dec.run());
        plus.setOnClickListener(v -> inc.run());
        row.addView(minus, new LinearLayout.LayoutParams((int) (56 * k), (int) (48 * k)));
        row.addView(plus, new LinearLayout.LayoutParams((int) (56 * k), (int) (48 * k)));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (6 * k);
        row.setLayoutParams(lp);
        return row;
    }

    private static void playPcm(short[] pcm) {
        // Plays on a background thread so the UI is not blocked while the tone runs.
        new Thread(() -> {
            try {
                AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 8000,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        pcm.length * 2, AudioTrack.MODE_STATIC);
                track.write(pcm, 0, pcm.length);
                track.play();
                // pcm.length / 8 is the playing time in ms at 8 samples per ms, and 300 ms more is
                // waited before release, so 16000 samples hold the track for 2.3 s.
                Thread.sleep(pcm.length / 8 + 300);
                track.release();
            } catch (Throwable ignored) {}
        }, "trainer-play").start();
    }
}
