/*
 * Drives AtModuleEngine over a Pty whose far end is served by a background thread acting as the
 * module. That thread splits input on carriage returns, records each command and answers with
 * reply lines. The test opens the engine, waits for boot and tunes one analog channel. It then
 * compares the recorded callback events and the last commands written.
 */
package com.zalbemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalbemex.radio.dsp.ToneConverter;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** AtModuleEngine against a scripted SA818-class module on a pseudo-terminal. */
public class AtModuleEngineTest {

    /**
     * Events are kept as text so the whole sequence can be compared as one string.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    /**
     * The 20 s timeout ends the test if the engine hangs waiting on the module.
     */
    @Test(timeout = 20_000)
    public void connectsAndWritesTheChannelGroup() throws Exception {
        try (Pty pty = new Pty()) {
            List<String> commands = new CopyOnWriteArrayList<>();
            Thread module = new Thread(() -> {
                try {
                    ByteArrayOutputStream line = new ByteArrayOutputStream();
                    // Reads byte by byte until the pty closes. A '\n' after '\r' would begin the
                    // next recorded command, so the exact matches below need the engine to end
                    // each command with a lone '\r'.
                    for (int c; (c = pty.in.read()) >= 0; ) {
                        if (c != '\r') { line.write(c); continue; }
                        String cmd = line.toString("US-ASCII");
                        line.reset();
                        commands.add(cmd);
                        // The first connect goes unanswered, as from a module still starting.
                        String reply = cmd.equals("AT+DMOCONNECT") ? (commands.size() == 1 ? null : "+DMOCONNECT:0")
                                : cmd.startsWith("AT+DMOSETGROUP=") ? "+DMOSETGROUP:0"
                                : cmd.startsWith("AT+DMOSETVOLUME=") ? "+DMOSETVOLUME:0" : "+DMOERROR";
                        // A null reply writes nothing. Any other reply is framed with CR LF.
                        if (reply != null) pty.write((reply + "\r\n").getBytes("US-ASCII"));
                    }
                } catch (Exception ignored) { }
            });
            // As a daemon, a thread left blocked in read cannot keep the JVM alive.
            module.setDaemon(true);
            module.start();

            // A module with no receive-detect node and no phone lines.
            DeviceProfile p = DeviceProfile.fromJson(new org.json.JSONObject()
                    .put("id", "test").put("protocol", "sa818").put("controlPort", pty.path));
            // Only ack and booted are recorded; the test ignores the other events.
            AtModuleEngine e = new AtModuleEngine(p, new RadioEngine.Events() {
                public void log(String text) { }
                public void ack(int cmd, boolean ok) { heard.add("ack " + cmd + " " + ok); }
                public void callerInfo(int t, int id, int cc, int slot, int mode) { }
                public void sms(int data, int id, String text) { }
                public void version(int m, String fw) { }
                public void rssi(int raw, double dbm) { }
                public void status(int code, String name) { }
                public void booted(String banner) { heard.add("booted " + banner); }
            });
            e.open();
            // Boot can only succeed if the engine retries the connect the fake module ignores,
            // within 8000 ms.
            assertTrue(e.waitBooted(8000));
            // setAnalog takes a tone index, not hertz, so this scans upward for the first index
            // whose ctcssHz is within 0.05 of 100.0.
            int hz100 = 0;
            while (Math.abs(ToneConverter.ctcssHz(hz100) - 100.0) > 0.05) hz100++;
            // Receive tone CTCSS 100.0 Hz (the module's tone 12), no transmit tone.
            e.setAnalog(433_500_000, 434_000_000, 1, 1, 3, 1, hz100, 0, 0, 8, 0);
            // Polls for up to 300 × 10 ms = 3 s until four commands arrive: two connects, the
            // group command and the volume command.
            for (int i = 0; i < 300 && commands.size() < 4; i++) Thread.sleep(10);
            e.close();
            // The connect reply serves as the boot banner. One ack, for command 35, reports
            // success.
            assertEquals("[booted +DMOCONNECT:0, ack 35 true]", heard.toString());
            // Frequencies go out in MHz to three decimals. 434.000 is written before 433.500,
            // although setAnalog received 433_500_000 first.
            assertEquals("AT+DMOSETGROUP=1,434.000,433.500,0,12,3,1", commands.get(commands.size() - 2));
            // Volume is the last command, sent after the group command.
            assertEquals("AT+DMOSETVOLUME=4", commands.get(commands.size() - 1));
            // Exactly two connects: the unanswered one and the retry.
            assertEquals(2, commands.stream().filter("AT+DMOCONNECT"::equals).count());
        }
    }
}
