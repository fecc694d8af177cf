package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.solravio.CwDecoder;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.ui.PktDialog;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * DTMF from the packet sheet: keys sent there are heard into the DTMF log, and with the remote
 * control on, PIN and command 6 make the radio send its call in Morse, which the Morse decoder copies.
 */
@RunWith(RobolectricTestRunner.class)
public class DtmfJobTest {

    @Test public void remoteCommandSentAsDtmfAnswersWithAMorseId() throws Exception {
        try (PacketBench b = new PacketBench()) {
            MainActivity a = b.main();
            PktDialog.show(a, b.svc);
            PacketBench.click(PacketBench.sheet(), Txt.s(R.string.packet_pkt_dtmf_remote));
            View remote = PacketBench.sheet();
            PacketBench.click(remote, Txt.s(R.string.packet_toggle_off));
            Ui.all(remote, EditText.class).get(0).setText("1234");
            PacketBench.click(remote, Txt.s(R.string.common_save));

            PktDialog.show(a, b.svc);
            PacketBench.click(PacketBench.sheet(), Txt.s(R.string.packet_pkt_dtmf_send));
            View keys = PacketBench.sheet();
            for (String k : new String[]{"1", "2", "3", "4", "6"}) PacketBench.click(keys, k);
            PacketBench.click(keys, Txt.s(R.string.packet_pkt_dtmf_transmit));
            b.hear(b.air());

            String[] copied = {""};
            CwDecoder cw = new CwDecoder((text, hz, wpm) -> copied[0] = text, true);
            cw.process(new short[2400]);
            cw.process(b.air());
            cw.flush();
            assertEquals("N0CALL", copied[0].trim());
            assertEquals("12346", b.svc.packet().store().dtmfLog(1).get(0).digits);

            PktDialog.show(a, b.svc);
            PacketBench.click(PacketBench.sheet(), Txt.s(R.string.packet_pkt_morse_id));
            b.hear(b.air());
            for (int t = 0; t < 100 && b.svc.recentLog().stream().noneMatch(l -> l.endsWith("): N0CALL-7")); t++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            }
            assertTrue(b.svc.recentLog().toString(), b.svc.recentLog().stream().anyMatch(l -> l.endsWith("): N0CALL-7")));
        }
    }
}
