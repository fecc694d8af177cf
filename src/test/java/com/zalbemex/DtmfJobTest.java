/*
 * Robolectric tests run the DTMF remote, spoken replies and SAME weather alerts through a
 * PacketBench. Its air() gives the audio the radio sent, and hear() plays audio back into its
 * receiver. remoteCommand() turns the remote on through the packet sheet, keys PIN 1234 plus a
 * command and loops the result back; the two remote tests then check the Morse ID or the spoken
 * WAV that answers. Two further tests build SAME audio: same() synthesizes a header as AFSK, and a
 * bare SAMEDecoder is fed the attention tone directly.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solravio.CwDecoder;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.pkt.SAMEDecoder;
import com.zalbemex.radio.ui.PktDialog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * DTMF from the packet sheet: keys sent there are heard into the DTMF log, and with the remote
 * control on, PIN and command 6 make the radio send its call in Morse, which the Morse decoder copies.
 * A SAME alert heard lands in the weather log.
 */
@RunWith(RobolectricTestRunner.class)
public class DtmfJobTest {

    @Test public void remoteCommandSentAsDtmfAnswersWithAMorseId() throws Exception {
        try (PacketBench b = new PacketBench()) {
            MainActivity a = b.main();
            // Command 6 after the PIN; the radio's reply is what air() returns next.
            remoteCommand(b, a, "6");

            String[] copied = {""};
            // The callback keeps the latest copied text in a one-slot array the lambda can write.
            CwDecoder cw = new CwDecoder((text, hz, wpm) -> copied[0] = text, true);
            // Silence goes in ahead of the reply, and flush() pushes out whatever the decoder
            // still holds at the end.
            cw.process(new short[2400]);
            cw.process(b.air());
            cw.flush();
            assertEquals("N0CALL", copied[0].trim());
            // The first DTMF log entry holds the PIN and the command as one digit string.
            assertEquals("12346", b.svc.packet().store().dtmfLog(1).get(0).digits);

            PktDialog.show(a, b.svc);
            PacketBench.click(PacketBench.sheet(), Txt.s(R.string.packet_pkt_morse_id));
            b.hear(b.air());
            // Up to 100 rounds, each 50 ms plus a 1 s looper advance, wait for a log line ending
            // in the call with SSID 7.
            for (int t = 0; t < 100 && b.svc.recentLog().stream().noneMatch(l -> l.endsWith("): N0CALL-7")); t++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            assertTrue(b.svc.recentLog().toString(), b.svc.recentLog().stream().anyMatch(l -> l.endsWith("): N0CALL-7")));
        }
    }

    /** With spoken replies on, command 2 is answered with the WAV the speech engine wrote, sent on the air. */
    @Test public void statusCommandWithVoiceOnIsSpokenOnTheAir() throws Exception {
        // Set before the bench is built and cleared in finally, so this shadow setting stays
        // within this test.
        System.setProperty("robolectric.enableShadowTtsSynthesisToFileCallbackSuppression", "true");
        try (PacketBench b = new PacketBench()) {
            MainActivity a = b.main();
            b.svc.setVoiceOn(true);
            remoteCommand(b, a, "2");
            // The service creates its speech engine off the test thread; this waits up to about 5
            // s for the instance.
            for (int t = 0; t < 100 && ShadowTextToSpeech.getLastTextToSpeechInstance() == null; t++) Thread.sleep(50);
            ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
            // The engine's init listener is told SUCCESS by hand.
            tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);

            // The engine's WAV: one second of 16 kHz mono, 16-bit.
            ByteBuffer w = ByteBuffer.allocate(44 + 32000).order(ByteOrder.LITTLE_ENDIAN);
            // RIFF size is 36 + 32000, the file length less the 8-byte RIFF tag and size; fmt
            // gives PCM (1), mono, 16000 Hz, 32000 bytes/s, block align 2, 16 bits.
            w.put("RIFF".getBytes()).putInt(36 + 32000).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2)
                    .putShort((short) 16).put("data".getBytes()).putInt(32000);
            // A 500 Hz sine at amplitude 8000 fills the one second.
            for (int i = 0; i < 16000; i++) w.putShort((short) (8000 * Math.sin(2 * Math.PI * 500 * i / 16000)));
            Files.write(tts.getLastSynthesizeToFile().toPath(), w.array());
            // The done callback gets the output file's name as its utterance id.
            tts.getUtteranceProgressListener().onDone(tts.getLastSynthesizeToFile().getName());
            // At least 8000 samples must have been sent.
            assertTrue("the spoken reply is on the air", b.air().length >= 8000);
        } finally {
            System.clearProperty("robolectric.enableShadowTtsSynthesisToFileCallbackSuppression");
        }
    }

    /**
     * Turns the DTMF remote on with PIN 1234, then sends the PIN and the command from the DTMF keys
     * and plays what went out back to the radio.
     */
    private static void remoteCommand(PacketBench b, MainActivity a, String command) throws Exception {
        PktDialog.show(a, b.svc);
        PacketBench.click(PacketBench.sheet(), Txt.s(R.string.packet_pkt_dtmf_remote));
        View remote = PacketBench.sheet();
        // Clicking the label that reads off switches the remote on.
        PacketBench.click(remote, Txt.s(R.string.packet_toggle_off));
        // The first EditText on the remote sheet takes the PIN.
        Ui.all(remote, EditText.class).get(0).setText("1234");
        PacketBench.click(remote, Txt.s(R.string.common_save));

        PktDialog.show(a, b.svc);
        PacketBench.click(PacketBench.sheet(), Txt.s(R.string.packet_pkt_dtmf_send));
        View keys = PacketBench.sheet();
        // Keys are matched by their label text: 1, 2, 3, 4, then the command digit.
        for (String k : new String[]{"1", "2", "3", "4", command}) PacketBench.click(keys, k);
        PacketBench.click(keys, Txt.s(R.string.packet_pkt_dtmf_transmit));
        // What went out is played into the receiver, so the radio decodes its own DTMF as if
        // another station sent it.
        b.hear(b.air());
    }

    @Test public void sameAlertHeardIsInTheWeatherLog() throws Exception {
        try (PacketBench b = new PacketBench()) {
            String header = "ZCZC-WXR-TOR-039091+0030-1231545-KCLE/NWS-";
            short[] burst = same(header);
            // Three bursts, each in a slot of burst length plus 8000 samples: 4000 silent samples
            // before it and 4000 after.
            short[] air = new short[3 * (burst.length + 8000)];
            for (int i = 0; i < 3; i++) System.arraycopy(burst, 0, air, i * (burst.length + 8000) + 4000, burst.length);
            b.hear(air);
            MainActivity a = b.main();
            // Decoding runs off the main thread; up to 100 polls of 50 ms wait for the first
            // alert.
            for (int t = 0; t < 100 && b.svc.packet().store().alertCount() == 0; t++) Thread.sleep(50);
            PktDialog.show(a, b.svc);
            View sheet = PacketBench.sheet();
            TextView wx = Ui.text(sheet, Txt.s(R.string.packet_pkt_wx_show));
            // The sheet labels the weather entry either with the show text or, when that is
            // absent, the heard text; whichever is present is clicked.
            PacketBench.click(sheet, wx != null ? wx.getText().toString() : Txt.s(R.string.packet_pkt_wx_heard));
            // The sheet must list the summary that SAMEDecoder.parse gives for the same header.
            assertNotNull(Ui.text(PacketBench.sheet(), SAMEDecoder.parse(header).summary()));
            // Three copies of one header count as a single alert.
            assertEquals(1, b.svc.packet().store().alertCount());
        }
    }

    /** Two seconds of the 1050 Hz attention tone are reported whatever the tone's phase. */
    @Test public void attentionToneIsHeardInAnyPhase() {
        // Phases 0 and π/2 give cosine- and sine-shaped tones; both must be detected.
        for (double phase : new double[]{0, Math.PI / 2}) {
            boolean[] heard = {false};
            // Only the attention-tone callback matters; heard ORs in every on report, so a later
            // off cannot clear it.
            SAMEDecoder d = new SAMEDecoder(8000, false, new SAMEDecoder.Listener() {
                public void onMessage(SAMEDecoder.Message m) { }
                public void onAttentionTone(boolean on) { heard[0] |= on; }
            });
            // 16000 samples at 8000 Hz make the two seconds, stored as 16-bit little-endian byte
            // pairs.
            byte[] pcm = new byte[2 * 16000];
            for (int i = 0; i < 16000; i++) {
                short s = (short) (8000 * Math.cos(2 * Math.PI * SAMEDecoder.F_ATTN * i / 8000 + phase));
                pcm[2 * i] = (byte) s;
                pcm[2 * i + 1] = (byte) (s >> 8);
            }
            // The whole buffer goes in one call, with its length in bytes.
            d.processAudio(pcm, pcm.length);
            assertTrue("phase " + phase, heard[0]);
        }
    }

    /** A SAME header as the weather service sends it: 16 preamble bytes, then the text, LSB first in AFSK. */
    private static short[] same(String text) {
        byte[] t = text.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        byte[] bytes = new byte[16 + t.length];
        java.util.Arrays.fill(bytes, 0, 16, (byte) 0xAB);
        System.arraycopy(t, 0, bytes, 16, t.length);
        // Each bit lasts 8000/BAUD samples; the total covers every bit of preamble and text, plus
        // one sample.
        short[] out = new short[(int) (bytes.length * 8 * 8000 / SAMEDecoder.BAUD) + 1];
        double phase = 0;
        for (int i = 0; i < out.length; i++) {
            // Sample index to bit index at BAUD bits per second; bit % 8 takes bits low to high,
            // so each byte goes LSB first.
            int bit = (int) (i * SAMEDecoder.BAUD / 8000);
            // Math.min clamps the byte index for the extra sample past the last bit.
            boolean one = ((bytes[Math.min(bit / 8, bytes.length - 1)] >> (bit % 8)) & 1) == 1;
            // Phase accumulates across bit changes, so the tone changes frequency without a jump.
            phase += 2 * Math.PI * (one ? SAMEDecoder.F_MARK : SAMEDecoder.F_SPACE) / 8000;
            out[i] = (short) (12000 * Math.sin(phase));
        }
        return out;
    }
}
