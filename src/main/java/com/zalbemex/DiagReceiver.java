/*
 * Handles a debug broadcast whose "cmd" extra names one action, with the other extras as its
 * arguments. onReceive reads the running RadioService instance and dispatches on cmd to that
 * service, its packet engine, stores and stations, or to static bench switches. It logs each
 * result, mostly under "DiagReceiver", with some threads using their own tags. Slow work such as
 * firmware scans, reimport, probes, the scope watcher and report zipping runs on new named
 * threads, and timed stops are posted to a main-looper Handler. The helpers en, shown and
 * callsignLog turn results into English log text and mask any callsign outside a small test set.
 */
package com.zalbemex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalbemex.radio.car.RadioCallService;
import com.zalbemex.radio.fw.FirmwareCatalog;
import com.zalbemex.radio.fw.FirmwareSession;
import com.zalbemex.radio.fw.FirmwareVault;
import com.zalbemex.radio.fw.ImageTable;
import com.zalbemex.radio.fw.Unlisted;
import com.solravio.Codec2;
import com.solravio.Ft8Station;
import com.solravio.SatTrack;
import com.solravio.Satellites;
import com.solravio.Sgp4;
import com.zalbemex.radio.i18n.Msg;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.kv4p.Kv4pBluetooth;
import com.zalbemex.radio.pkt.AFSKDecoder;
import com.zalbemex.radio.pkt.AFSKDecoderIQ;
import com.zalbemex.radio.ui.WindowSize;
import com.zalbemex.radio.winlink.Winlink;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Debug hook for driving the radio over ADB with no screen interaction.
 *
 *  <pre>
 *  am broadcast -a com.zalbemex.radio.DIAG -p com.zalbemex.radio --es cmd page --es rics 1234567,7654321 --es text HELLO
 *  </pre>
 *
 *  Everything is logged under tag "DiagReceiver". */
public final class DiagReceiver extends BroadcastReceiver {
    /**
     * Intent action string this receiver goes with; onReceive itself never reads
     * intent.getAction(), it only looks at the extras.
     */
    public static final String ACTION = "com.zalbemex.radio.DIAG";

    /**
     * Reads RadioService.running once into s, so every step of one command acts on the same
     * service instance. Each case ends the method with return. The one exception is the rejected
     * rootinstall path, which breaks out of the switch and so also ends the method.
     */
    @Override public void onReceive(Context ctx, Intent intent) {
        RadioService s = RadioService.running;
        String cmd = intent.getStringExtra("cmd");
        Log.i("DiagReceiver", "cmd " + cmd);
        // Without a service there is nothing to drive, and a null cmd would make the string switch
        // throw a NullPointerException, so both cases stop here after the log line above. Every
        // command that gets past this check, even an unknown one, stamps diagAt.
        if (s == null || cmd == null) return;
        // Stamp the time of the last diag command
        s.diagAt = System.currentTimeMillis();
        // The string switch matches with equals, so spelling and case must be exact; benchIgate is
        // the one name with an upper-case letter.
        switch (cmd) {
            case "checks":
                // Hands the application context to benchRun together with the watch, trial and
                // hosttime extras. A missing hosttime arrives as 0 and a missing trial as false.
                FirstRunCheck.benchRun(ctx.getApplicationContext(), s,
                        intent.getStringExtra("watch"), intent.getBooleanExtra("trial", false),
                        intent.getLongExtra("hosttime", 0L));
                return;
            case "exit":
                // stock defaults to false; the callback gets exit's result and logs it through en
                // so a Msg shows as English.
                s.exit(intent.getBooleanExtra("stock", false),
                        r -> Log.i("DiagReceiver", "exit: " + en(r)));
                return;
            case "smsbench":
                // Feeds a text tagged [bench] in as if it had been received
                s.sms(intent.getIntExtra("type", 0), intent.getIntExtra("from", 0),
                        "[bench] " + intent.getStringExtra("text"));
                return;
            case "smsbenchclear":
                // Test cleanup: deletes the bench messages
                Log.i("DiagReceiver", "smsbenchclear: " + s.store().deleteBenchMessages());
                return;
            case "callstart":
                // Logs whatever start returns for this service, without passing it through en.
                Log.i("DiagReceiver", "talk call: " + RadioCallService.start(s));
                return;
            case "callend":
                RadioCallService.end();
                return;
            case "callsign":
                // The log line is built from the stored value before any change, and callsignLog
                // masks it, so only none, a test callsign or a fixed phrase reaches the log.
                Log.i("DiagReceiver", callsignLog(
                        ctx.getSharedPreferences("packet", Context.MODE_PRIVATE)
                                .getString("callsign", ""), intent.getStringExtra("set")));
                // Writes the callsign trimmed and upper-cased with the US locale, the same
                // normalisation callsignLog uses for its changed test. Because the log line above
                // was computed first, it always shows the old state next to the outcome.
                if (intent.getStringExtra("set") != null)
                    ctx.getSharedPreferences("packet", Context.MODE_PRIVATE).edit()
                            .putString("callsign",
                                    intent.getStringExtra("set").trim().toUpperCase(java.util.Locale.US))
                            .apply();
                return;
            case "term":
                // Like several other cases, term needs the packet engine; when packet() is null
                // the command is dropped without any log line.
                if (s.packet() == null) return;
                PacketEngine pt = s.packet();
                // hasExtra is used so accept can be switched off explicitly; when the extra is
                // absent the current setting stays as it is.
                if (intent.hasExtra("accept"))
                    pt.setAcceptConnections(intent.getBooleanExtra("accept", false));
                // The steps run in a fixed order inside one broadcast: accept, connect, send,
                // disconnect, dump, state. One intent can therefore connect and send, with send
                // issued as soon as terminalConnect returns. via may be null.
                if (intent.getStringExtra("connect") != null)
                    Log.i("DiagReceiver", "term connect: "
                            + en(pt.terminalConnect(intent.getStringExtra("connect"),
                                    intent.getStringExtra("via"))));
                if (intent.getStringExtra("send") != null)
                    Log.i("DiagReceiver", "term send: "
                            + en(pt.terminalSend(intent.getStringExtra("send"))));
                if (intent.getBooleanExtra("disconnect", false)) pt.terminalDisconnect();
                // The transcript is split on newlines and empty lines are skipped, so blank lines
                // never show up as empty term: entries.
                if (intent.getBooleanExtra("dump", false))
                    for (String line : pt.transcriptText().split("\n"))
                        if (!line.isEmpty()) Log.i("DiagReceiver", "term: " + line);
                // The state and accept flag are logged on every term command, even when no other
                // extra was given.
                Log.i("DiagReceiver", "term state: " + pt.terminalStateMsg().english()
                        + ", accept " + pt.acceptConnections());
                return;
            case "text":
                if (s.packet() == null) return;
                PacketEngine pe = s.packet();
                // mode is clamped to 0..2 and only applied when the extra is present: mode 7
                // becomes 2 and -1 becomes 0.
                if (intent.hasExtra("mode")) pe.setTextMode(
                        Math.max(0, Math.min(2,
                                intent.getIntExtra("mode", 0))));
                if (intent.getBooleanExtra("clear", false)) pe.textClear();
                if (intent.getStringExtra("send") != null)
                    Log.i("DiagReceiver", "text send: "
                            + en(pe.textSend(intent.getStringExtra("send"))));
                // Unlike term's dump, empty lines are logged here too, so the received text keeps
                // its line breaks in the log.
                if (intent.getBooleanExtra("dump", false))
                    for (String l : pe.textReceived().split("\n"))
                        Log.i("DiagReceiver", "text rx: " + l);
                Log.i("DiagReceiver", "text: mode " + pe.textMode() + ", "
                        + pe.textStatusMsg().english());
                return;
            case "vfo":
                // hz is read with default 0, so an absent hz reaches inBands as 0. A value inBands
                // rejects ends the command with a warning before anything is tuned.
                if (!DeviceProfile.inBands(intent.getIntExtra("hz", 0))) {
                    Log.w("DiagReceiver", "vfo: bad hz " + intent.getIntExtra("hz", 0)); return;
                }
                // power is 1 only when the extra is exactly 1 and 0 otherwise. band is 0 only when
                // given as exactly 0 and otherwise 1, the default. ctcss (default 0) and sq
                // (default 2) are passed on unchecked.
                s.diagVfo(intent.getIntExtra("hz", 0), intent.getIntExtra("power", 0) == 1 ? 1 : 0,
                        intent.getFloatExtra("ctcss", 0f), intent.getIntExtra("band", 1) == 0 ? 0 : 1,
                        intent.getIntExtra("sq", 2));
                return;
            case "pager":
                // The pager case has three forms, tested in the order monitor, saveRic, on; the
                // first one present runs and returns, so the later ones in the same intent are
                // ignored.
                if (intent.hasExtra("monitor")) {
                    String ids = intent.getStringExtra("freqs");
                    java.util.List<Integer> fl = new java.util.ArrayList<>();
                    // freqs is split on runs of commas and spaces, and tokens that fail to parse
                    // are dropped silently, so "100, x,200" yields [100, 200]. A missing freqs
                    // gives an empty array, and a leading separator gives an empty first token
                    // that is also dropped.
                    if (ids != null) for (String f : ids.split("[, ]+"))
                        try { fl.add(Integer.parseInt(f.trim())); } catch (Exception ignore) {}
                    // The boxed list is copied into the int array that setPagerMonitor takes; baud
                    // defaults to 1200 and monitor to false.
                    int[] fa = new int[fl.size()];
                    for (int i = 0; i < fa.length; i++) fa[i] = fl.get(i);
                    Log.i("DiagReceiver", "pager monitor: "
                            + en(s.setPagerMonitor(intent.getBooleanExtra("monitor", false),
                                    fa, intent.getIntExtra("baud", 1200))));
                    return;
                }
                // saveRic stores one paging contact
                if (intent.hasExtra("saveRic")) {
                    // The contact gets type 0 and rics holding the RIC as a decimal string; a
                    // missing or empty name becomes Bench Page.
                    ChannelStore.Contact pc = new ChannelStore.Contact();
                    String pn = intent.getStringExtra("name");
                    pc.name = (pn == null || pn.isEmpty()) ? "Bench Page" : pn;
                    pc.type = 0;
                    pc.rics = String.valueOf(intent.getIntExtra("saveRic", 0));
                    s.store().insertContact(pc);
                    // pc.id is read after insertContact returns, so the log shows the id field as
                    // the object holds it once the insert is done.
                    Log.i("DiagReceiver", "contact saved id " + pc.id + " ric " + pc.rics);
                    return;
                }
                // hold counts as true unless the extra is present and false, so on without hold
                // asks for hold; on itself defaults to false.
                if (intent.hasExtra("on"))
                    Log.i("DiagReceiver", "pager: " + en(s.setPager(
                            intent.getBooleanExtra("on", false),
                            !intent.hasExtra("hold") || intent.getBooleanExtra("hold", true))));
                return;
            case "mon":
                // on defaults to true, so a bare mon command turns monitoring on; the log repeats
                // the value that was applied.
                s.setMonitor(intent.getBooleanExtra("on", true));
                Log.i("DiagReceiver", "mon " + intent.getBooleanExtra("on", true)); return;
            case "softsq":
                // Read and optionally set the software squelch state and level
                if (intent.hasExtra("on")) s.setSoftSq(intent.getBooleanExtra("on", true));
                // The level of 5 can only take effect if level is present with a non-int type,
                // since the line runs only when the extra exists.
                if (intent.hasExtra("level")) s.setSoftSqLevel(intent.getIntExtra("level", 5));
                Log.i("DiagReceiver", "softsq: on=" + s.softSqOn() + " level=" + s.softSqLevel());
                return;
            case "sendpause":
                // Bench switch that skips the send pause
                RadioService.benchNoSendPause = intent.getBooleanExtra("off", false);
                Log.i("DiagReceiver", "sendpause off " + RadioService.benchNoSendPause); return;
            case "axlbenchloader":
                // Bench switch for the module reflash's loader choice: on (1) or off (0, default)
                s.getSharedPreferences("radio", 0).edit()
                        .putBoolean("axlBenchLoader", intent.getIntExtra("on", 0) == 1).apply();
                s.log("axlbenchloader " + intent.getIntExtra("on", 0)); return;
            case "ownatboot":
                // on defaults to false; the log reads the value back through ownAtBoot, so it
                // shows what the service actually holds.
                s.setOwnAtBoot(intent.getBooleanExtra("on", false));
                Log.i("DiagReceiver", "ownatboot: " + s.ownAtBoot()); return;
            case "pkt":
                // what may be null; diagSend gets it as it is and its result is logged through en.
                if (s.packet() != null) Log.i("DiagReceiver",
                        "pkt " + intent.getStringExtra("what") + ": "
                                + en(s.packet().diagSend(intent.getStringExtra("what"))));
                return;
            case "inject":     // feed a wav file into the receive path
                // path is required, since new File throws NullPointerException for a null path
                // string.
                s.injectWav(new File(intent.getStringExtra("path"))); return;
            case "wlconnect":  // bench connect
                Log.i("DiagReceiver", "wlconnect: " + en(s.winlink().connectInternet())); return;
            case "reimport":   // re-derive from the stock app
                // area is read before the thread starts, so the lambda captures an effectively
                // final local. The result is logged under the SignalDeck tag from the
                // diag-reimport thread while onReceive returns.
                String area = intent.getStringExtra("area");
                new Thread(() -> Log.i("SignalDeck", "reimport: "
                        + en(s.reimportFromStock(area))), "diag-reimport").start(); return;
            case "profiletest":   // load a profile file for testing
                // path is required here as for inject; the result of loadForTest is logged in its
                // string form, not through en.
                Log.i("DiagReceiver", "profiletest: "
                        + ProfileRegistry.loadForTest(new File(intent.getStringExtra("path"))));
                return;
            case "profileclear":  // drop the test profile
                Log.i("DiagReceiver", "profileclear: " + ProfileRegistry.clearForTest());
                return;
            case "m17sign":
                // Signing on/off, known-keys import, clearing the known keys and forgetting the own key
                if (intent.hasExtra("on"))
                    Log.i("DiagReceiver", "m17sign: "
                            + en(s.setM17Sign(intent.getBooleanExtra("on", false)))
                            + ", on=" + s.m17SignOn());
                String known = intent.getStringExtra("known");
                if (known != null) {
                    // As the log reads it, index 0 of the result counts keys added and index 1
                    // counts keys refused.
                    int[] r = M17KnownKeys.importText(ctx, known);
                    Log.i("DiagReceiver", "m17sign: known keys added " + r[0] + ", refused " + r[1]);
                }
                if (intent.getBooleanExtra("unknown", false)) {   // remove every known key
                    for (String hh : M17KnownKeys.all(ctx).keySet()) M17KnownKeys.remove(ctx, hh);
                    Log.i("DiagReceiver", "m17sign: known keys cleared");
                }
                if (intent.getBooleanExtra("forget", false)) {    // signing off and the own key deleted
                    // Signing is turned off before the own key for the current m17Source is
                    // deleted; the log then names that same source.
                    M17Keys.setSignOn(ctx, false);
                    M17Keys.delete(s.m17Source());
                    Log.i("DiagReceiver", "m17sign: key for " + s.m17Source()
                            + " deleted, signing off");
                }
                // Source and share line are logged on every m17sign command, whatever else it did.
                Log.i("DiagReceiver", "m17sign: source " + s.m17Source()
                        + ", line " + s.m17ShareLine());
                return;
            case "axlload":   // load a module image file, no screen
                // file is required; stopafter defaults to 0 and is passed to diagAxlLoad as is.
                s.diagAxlLoad(new File(intent.getStringExtra("file")), intent.getIntExtra("stopafter", 0));
                return;
            case "axlprobe":
                s.diagAxlProbe(); return;
            case "rangebeacon":
                Log.i("DiagReceiver", "rangebeacon: " + en(s.range().beaconNow())); return;
            case "ft8":
                // The FT8 station without a screen: arm, set the tx slot parity, send a
                // message, call CQ, answer a CQ heard, or halt
                Ft8Station st = s.ft8();
                // Each step runs only when its extra is present, in the order on, parity, advance,
                // msg, cq, reply, halt, followed by the heard list and a status line. st is taken
                // from s.ft8() before setFt8 runs and is used for all later steps.
                if (intent.hasExtra("on")) s.setFt8(intent.getBooleanExtra("on", false));
                if (intent.hasExtra("parity")) st.setTxParity(intent.getIntExtra("parity", 0));
                if (intent.hasExtra("advance")) {
                    // TX advance, ms
                    Ft8Station.txAdvanceMs = Math.max(0, Math.min(3000, intent.getIntExtra("advance",
                            1100)));
                }
                if (intent.getStringExtra("msg") != null)
                    Log.i("DiagReceiver", "ft8 send: " + en(st.sendText(intent.getStringExtra("msg"))));
                if (intent.getBooleanExtra("cq", false))
                    Log.i("DiagReceiver", "ft8 cq: " + en(st.callCq()));
                if (intent.getBooleanExtra("reply", false)) {   // answer the last CQ in the heard list
                    // The loop overwrites pick on every CQ, so the last CQ in heard() order is the
                    // one answered; with no CQ entries the reply is skipped and no CQ heard is
                    // logged.
                    Ft8Station.Heard pick = null;
                    for (Ft8Station.Heard h : st.heard()) if (h.cq) pick = h;
                    Log.i("DiagReceiver", "ft8 reply: " + (pick == null
                            ? "no CQ heard" : st.reply(pick)));
                }
                if (intent.getBooleanExtra("halt", false)) st.haltTx();
                // The heard list is dumped on every ft8 command, one line per entry with its time
                // and text field.
                for (Ft8Station.Heard h : st.heard())
                    Log.i("DiagReceiver", "ft8 heard " + h.time() + " " + h.d);
                Log.i("DiagReceiver", "ft8: " + st.statusMsg().english() + ", running "
                        + st.running() + ", tx " + st.txEnabled() + " " + st.nextMessage()
                        + ", parity " + st.txParity() + ", advance "
                        + Ft8Station.txAdvanceMs);
                return;
            case "m17":
                // M17 bench: mic, tone, sms, logging switches, codec2 encode/decode of cache files
                if (intent.hasExtra("mic")) {
                    // Play a speech wav while M17 voice transmits for a fixed time
                    int ms = Math.max(1000, Math.min(12000, intent.getIntExtra("mic", 10000)));
                    // The wav path is fixed. playAlarmWav starts its own thread and returns at
                    // once, so voice transmission starts alongside playback rather than after it.
                    playAlarmWav(new File("/sdcard/Download/sdvoice.wav"));
                    s.m17Voice(true);
                    // The stop is posted on the main looper ms later, which ends voice
                    // transmission whether or not the wav has finished.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> s.m17Voice(false), ms);
                    Log.i("DiagReceiver", "m17 mic " + ms + " ms");
                    return;
                }
                // mic, tx and sms each return at once. The later switches (log, nopoll, watch,
                // dump, on, enc, dec) can be combined in one intent and are always followed by the
                // heard and status dump.
                if (intent.hasExtra("tx")) {
                    s.m17BenchTone(intent.getIntExtra("tx", 1500));
                    return;
                }
                if (intent.getStringExtra("sms") != null) {
                    Log.i("DiagReceiver", "m17 sms: " + en(s.sendM17Sms(
                            intent.getStringExtra("to"), intent.getStringExtra("sms"))));
                    return;
                }
                if (intent.hasExtra("log")) {
                    M17Station.benchLog = intent.getBooleanExtra("log", false);
                    Log.i("DiagReceiver", "m17 log " + M17Station.benchLog);
                }
                if (intent.hasExtra("nopoll")) {
                    RadioService.benchNoPoll = intent.getBooleanExtra("nopoll", false);
                    Log.i("DiagReceiver", "m17 nopoll " + RadioService.benchNoPoll);
                }
                if (intent.hasExtra("watch")) {
                    // watch is clamped from below only, so -5 becomes 0; there is no upper bound.
                    RadioService.benchRxWatchMs = Math.max(0, intent.getIntExtra("watch", 0));
                    Log.i("DiagReceiver", "m17 watch " + RadioService.benchRxWatchMs
                            + " ms during a reception");
                }
                // dump is set without a log line, unlike the switches above it.
                if (intent.hasExtra("dump")) M17Station.benchDump = intent.getBooleanExtra("dump", false);
                if (intent.hasExtra("on"))   // routes through setM17
                    Log.i("DiagReceiver", "m17: " + en(s.setM17(intent.getBooleanExtra("on", false),
                            !intent.hasExtra("hold") || intent.getBooleanExtra("hold", true))));
                // The name must be 1 to 40 letters, digits, underscores or hyphens, so it cannot
                // hold a dot or a path separator. It always names a file directly in the cache
                // dir, and any other name is ignored without a log line.
                String enc = intent.getStringExtra("enc");   // <name>.wav -> <name>.c2, codec2 cache
                // Codec2 is opened in try-with-resources and closed on success and on failure. Its
                // samples and bytes fields give the frame size in samples and in encoded bytes.
                // Any Throwable from the file, the header walk or the codec is logged, and the
                // rest of the m17 case goes on.
                if (enc != null && enc.matches("[A-Za-z0-9_-]{1,40}")) try (Codec2 c =
                        new Codec2(0)) {
                    byte[] wb = java.nio.file.Files.readAllBytes(
                            new File(ctx.getCacheDir(), enc + ".wav").toPath());
                    // find the "data" chunk
                    int o = 12;
                    // Each non-data chunk is skipped by its 8 header bytes plus a size taken from
                    // its two low bytes: a fmt chunk of size 16 at 12 moves o to 36. A file with
                    // no data chunk runs past the array and throws, which the catch below logs.
                    while (!(wb[o] == 'd' && wb[o + 1] == 'a' && wb[o + 2] == 't' && wb[o + 3] == 'a'))
                        o += 8 + ((wb[o + 4] & 0xff) | (wb[o + 5] & 0xff) << 8);
                    // The sample count is the smaller of what the file actually holds and the
                    // chunk's declared size, read from three bytes and halved. 16000 data bytes
                    // give 8000 samples, and a truncated file is cut to its real length.
                    int n = Math.min((wb.length - o - 8) / 2,
                            ((wb[o + 4] & 0xff) | (wb[o + 5] & 0xff) << 8 | (wb[o + 6] & 0xff) << 16)
                                    / 2);
                    java.io.ByteArrayOutputStream oc = new java.io.ByteArrayOutputStream();
                    // One frame buffer is reused for every frame, since encode is handed the whole
                    // array each time.
                    short[] pcm = new short[c.samples];
                    // Only whole frames are encoded and a tail shorter than c.samples is dropped:
                    // at 160 samples a frame, 8000 samples give f = 0, 160, ..., 7840, which is 50
                    // frames.
                    for (int f = 0; c.samples + f <= n; f += c.samples) {
                        for (int i = 0; i < c.samples; i++)
                            pcm[i] = (short) ((wb[o + 8 + (f + i) * 2] & 0xff)
                                    | (wb[o + 9 + (f + i) * 2] << 8));
                        oc.write(c.encode(pcm));
                    }
                    java.nio.file.Files.write(new File(ctx.getCacheDir(), enc + ".c2").toPath(),
                            oc.toByteArray());
                    // The frame count is the output size divided by the encoded bytes per frame.
                    Log.i("DiagReceiver", "m17 enc: " + oc.size() + " bytes, "
                            + (oc.size() / c.bytes) + " frames");
                } catch (Throwable e) { Log.w("DiagReceiver", "m17 enc: " + e); }
                String dec = intent.getStringExtra("dec");   // <name>.c2 -> <name>.wav
                if (dec != null && dec.matches("[A-Za-z0-9_-]{1,40}")) try (Codec2 c =
                        new Codec2(0)) {
                    byte[] bitsIn = java.nio.file.Files.readAllBytes(
                            new File(ctx.getCacheDir(), dec + ".c2").toPath());
                    // Trailing bytes short of one frame are ignored: at 8 bytes a frame, 100 bytes
                    // give 12 frames.
                    int nf = bitsIn.length / c.bytes;
                    short[] all = new short[nf * c.samples];
                    byte[] frameBits = new byte[c.bytes];
                    for (int f = 0; f < nf; f++) {
                        System.arraycopy(bitsIn, f * c.bytes, frameBits, 0, c.bytes);
                        short[] d = c.decode(frameBits);
                        // Each decoded frame lands at f times samples, and d.length samples are
                        // copied, so every frame must decode to at most samples samples to fit.
                        System.arraycopy(d, 0, all, f * c.samples, d.length);
                    }
                    // PCM is written little-endian: the low byte, then the high byte via an
                    // arithmetic shift.
                    byte[] pcmOut = new byte[all.length * 2];
                    for (int i = 0; i < all.length; i++) {
                        pcmOut[i * 2] = (byte) all[i];
                        pcmOut[i * 2 + 1] = (byte) (all[i] >> 8);
                    }
                    // A fixed 44-byte canonical WAV header comes before the PCM; the RIFF size
                    // field is 36 plus the data length, counting everything after the first 8
                    // bytes.
                    java.nio.ByteBuffer wb = java.nio.ByteBuffer.allocate(44 + pcmOut.length)
                            .order(java.nio.ByteOrder.LITTLE_ENDIAN);
                    // After WAVEfmt the fmt body is 16 bytes: format 1 for PCM, 1 channel, 8000
                    // Hz, byte rate 16000 (8000 times 2 bytes), block align 2 and 16 bits. The
                    // written file is therefore always 8 kHz mono.
                    wb.put("RIFF".getBytes(java.nio.charset.StandardCharsets.US_ASCII))
                            .putInt(36 + pcmOut.length)
                            .put("WAVEfmt ".getBytes(java.nio.charset.StandardCharsets.US_ASCII))
                            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000)
                            .putInt(16000).putShort((short) 2).putShort((short) 16)
                            .put("data".getBytes(java.nio.charset.StandardCharsets.US_ASCII))
                            .putInt(pcmOut.length).put(pcmOut);
                    java.nio.file.Files.write(new File(ctx.getCacheDir(), dec + ".wav").toPath(),
                            wb.array());
                    Log.i("DiagReceiver", "m17 dec: " + nf + " frames");
                } catch (Throwable e) { Log.w("DiagReceiver", "m17 dec: " + e); }
                // The heard list is logged on every m17 command that reaches this point, after any
                // enc or dec work, with meta only when present.
                for (M17Station.Heard h : s.m17().heard())
                    Log.i("DiagReceiver", "m17 heard " + h.src + " -> " + h.dst + " frames " + h.frames
                            + " good " + h.good + (h.meta != null ? " meta " + h.meta : ""));
                M17Station m17 = s.m17();
                Log.i("DiagReceiver", "m17: running " + m17.running() + ", receiving " + m17.receiving()
                        + ", " + m17.calibrationEnglish());
                return;
            case "heard":
                // call may be null; diagHeard gets it as it is, and nothing is logged here.
                if (s.packet() != null) s.packet().diagHeard(intent.getStringExtra("call"));
                return;
            case "kv4p":
                Log.i("DiagReceiver", "kv4p status: " + s.kv4pStatus() + " link=" + s.link()); return;

            case "page":
                // Both rics and text are required, and text must be non-empty; otherwise a usage
                // warning is logged.
                String rics = intent.getStringExtra("rics"), text = intent.getStringExtra("text");
                if (rics == null || text == null || text.isEmpty()) { Log.w("DiagReceiver", "page: rics and text"); return; }
                // Unlike the pager freqs, one token that does not parse rejects the whole page. A
                // leading separator gives an empty first token, which fails to parse and rejects
                // it too.
                String[] parts = rics.split("[, ]+");
                int[] ricArr = new int[parts.length];
                try { for (int i = 0; i < ricArr.length; i++) ricArr[i] = Integer.parseInt(parts[i]); }
                catch (NumberFormatException e) { Log.w("DiagReceiver", "page: bad ric"); return; }
                // baud defaults to 1200 and hz to a fixed literal; the 3 and false are passed as
                // fixed values. A null result means the page started, and anything else is logged
                // as a message through en.
                String r = s.sendPage(intent.getIntExtra("baud", 1200), intent.getIntExtra("hz", 467625000),
                        ricArr, 3, text, false);
                Log.i("DiagReceiver", r == null ? "page started " + ricArr.length + " at " + intent.getIntExtra("baud", 1200) : "page: " + en(r));
                return;
            case "sstvtx":
                // Transmit an SSTV test image: colour bars and a caption, 320x240
                if (s.packet() == null) return;
                // 320x240 ARGB canvas: eight bars 40 px wide fill the top 160 rows (8 times 40 is
                // 320), and the bottom 80 rows get a dark strip for the caption.
                android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(320, 240,
                        android.graphics.Bitmap.Config.ARGB_8888);
                android.graphics.Canvas cv = new android.graphics.Canvas(bmp);
                android.graphics.Paint pnt = new android.graphics.Paint(
                        android.graphics.Paint.ANTI_ALIAS_FLAG);
                int[] bars = { 0xFFFFFFFF, 0xFFFFFF00, 0xFF00FFFF, 0xFF00FF00, 0xFFFF00FF,
                        0xFFFF0000, 0xFF0000FF, 0xFF000000 };
                for (int i = 0; i < bars.length; i++) {
                    pnt.setColor(bars[i]);
                    cv.drawRect(i * 40, 0, i * 40 + 40, 160, pnt);
                }
                pnt.setColor(0xFF202020);
                cv.drawRect(0, 160, 320, 240, pnt);
                pnt.setColor(0xFFFFFFFF); pnt.setTextSize(44);
                // The caption baseline at y=220 and the 44 px text size keep the caption inside
                // the 160..240 strip.
                cv.drawText("N0CALL", 70, 220, pnt);
                // mode defaults to 4 and is passed to sendSstv unchecked; the result is logged
                // through en.
                Log.i("DiagReceiver", "sstvtx: " + en(s.packet().sendSstv(bmp,
                        intent.getIntExtra("mode", 4))));
                return;
            case "sattest":
                // Drive satellite tracking with a made-up pass starting in a minute
                Sgp4 el = (Sgp4) s.satellites().elements().get(25544);   // the ISS
                // The element set is cast to Sgp4; when there is no entry for that number the
                // command stops with a warning.
                if (el == null) { Log.w("DiagReceiver", "no ISS elements"); return; }
                // len is the pass length in ms, 30000 by default.
                long dur = intent.getLongExtra("len", 30000);
                SatTrack.Pass p = new SatTrack.Pass();
                // AOS is one minute from now and LOS follows len ms later. TCA equals AOS and
                // maxEl is fixed at 45, so the pass is made up rather than computed from the
                // elements.
                p.aos = System.currentTimeMillis() + 60_000;
                p.los = p.aos + dur; p.tca = p.aos; p.maxEl = 45;
                String sk = intent.getStringExtra("key");
                // The key defaults to iss-rptr and Satellites.byKey resolves it against the
                // service.
                if (sk == null) sk = "iss-rptr";
                Log.i("DiagReceiver", "sattest " + sk + ": "
                        + en(s.trackSat(Satellites.byKey(s, sk), el, p)));
                return;
            case "issaprs":
                // Start the ISS APRS mode and its repeat
                String ia = s.startIssMode(1);
                if (ia == null) s.setIssRepeat(1);
                Log.i("DiagReceiver", "issaprs: " + (ia == null ? "tracking" : en(ia)));
                return;
            case "isssstv":
                // Start the ISS SSTV mode and its repeat
                String is = s.startIssMode(2);
                if (is == null) s.setIssRepeat(2);
                Log.i("DiagReceiver", "isssstv: " + (is == null ? "tracking" : en(is)));
                return;
            case "fwcatalog":
                // The catalog fetch runs off the receiving thread, and its result is logged in
                // string form.
                new Thread(() -> Log.i("DiagReceiver", "fwcatalog " + FirmwareCatalog.fetch(ctx)),
                        "fwcatalog").start();
                return;
            case "dtmfsend":
                // Transmit a DTMF sequence
                if (s.packet() != null) Log.i("DiagReceiver",
                        "dtmfsend: " + en(s.packet().sendDtmf(intent.getStringExtra("seq"))));
                return;
            case "audioprobe":
                // ms defaults to 2000 and hz to 1000, widened to double. tag goes through
                // String.valueOf, so a missing tag prints as null instead of failing.
                int pm = intent.getIntExtra("ms", 2000);
                double pHz = intent.getIntExtra("hz", 1000);
                String pTag = String.valueOf(intent.getStringExtra("tag"));
                new Thread(() -> {
                    // Each report line is logged under AudioProbe with the tag, followed by a done
                    // line that marks the end of the report in the log.
                    for (String l : AudioSourceProbe.run(pm, pHz).split("\n"))
                        Log.i("AudioProbe", pTag + " " + l);
                    Log.i("AudioProbe", pTag + " done");
                }, "audioprobe").start();
                return;
            case "leadtest":
                // Sends test frames of the given kind and lead time, tagged with `tag`
                if (s.packet() != null) Log.i("DiagReceiver", "leadtest: " + s.packet()
                        .diagLeadTest(
                                intent.getIntExtra("kind", 0),
                                intent.getIntExtra("ms", 1600),
                                intent.getIntExtra("reps", 1),
                                String.valueOf(intent.getStringExtra("tag"))));
                return;
            case "testbeacon":
                // Key one test beacon; pos adds the position
                if (s.packet() != null) Log.i("DiagReceiver", "testbeacon: "
                        + en(s.packet().sendTestBeacon(intent.getBooleanExtra("pos", false))));
                return;
            case "raw40":
                // path is required, as new File rejects a null path string.
                s.diagRaw40(new File(intent.getStringExtra("path"))); return;
            case "cmdbyte":
                // b defaults to 0 and d to 1; both go to diagCmd unchecked.
                s.diagCmd(intent.getIntExtra("b", 0), intent.getIntExtra("d", 1)); return;
            case "cmdsine":
                // n, amp and hz default to 64, 2048 and 1000.
                s.diagSine(intent.getIntExtra("n", 64), intent.getIntExtra("amp", 2048),
                        intent.getIntExtra("hz", 1000)); return;
            case "cmdpcm":
                // off and n default to 0 and 398; path is required.
                s.diagPcm(new File(intent.getStringExtra("path")),
                        intent.getIntExtra("off", 0), intent.getIntExtra("n", 398)); return;
            case "cmdsym":
                // op selects status, render, hold or rxram. Any other op, including none, falls
                // through to diagSym, which needs path.
                if ("status".equals(intent.getStringExtra("op"))) { s.diagSymStatus(); return; }
                if ("render".equals(intent.getStringExtra("op"))) {
                    s.diagSymRender(new File(intent.getStringExtra("path")),
                            intent.getIntExtra("n", 0)); return; }
                if ("hold".equals(intent.getStringExtra("op"))) {
                    s.diagHold(intent.getIntExtra("mode", 0), intent.getIntExtra("action", 0));
                    return; }
                if ("rxram".equals(intent.getStringExtra("op"))) {
                    s.diagRxRam(intent.getIntExtra("mode", 0), intent.getIntExtra("n", 4));
                    return; }
                // eot, key and nounkey all default to false.
                s.diagSym(new File(intent.getStringExtra("path")),
                        intent.getBooleanExtra("eot", false),
                        intent.getBooleanExtra("key", false),
                        intent.getBooleanExtra("nounkey", false)); return;
            case "vfooff":
                s.diagVfoOff(); return;
            case "fwfind":
                // Scans the stock app's APKs for firmware and logs what was found
                new Thread(() -> {
                    try {
                        // The stock package comes from the current profile; stockApks lists its
                        // APKs and scan streams progress lines to the log while it works.
                        String pkg = s.profile().stockApp;
                        java.util.List<String> apks = FirmwareFinder.stockApks(ctx, pkg);
                        java.util.List<FirmwareFinder.Found> all =
                                FirmwareFinder.scan(ctx, apks, l -> Log.i("DiagReceiver", "fwfind: " + l));
                        // With no stock APK found, a noStockApk entry is appended to the list scan
                        // returned, so the summary explains the empty result.
                        if (apks.isEmpty()) all.add(FirmwareFinder.noStockApk(pkg));
                        Log.i("DiagReceiver", "fwfind: " + all.size() + " entries, stock apks " + apks);
                        for (FirmwareFinder.Found f : all)
                            Log.i("DiagReceiver", "fwfind: " + f.line());
                    } catch (Throwable t) {
                        Log.w("DiagReceiver", "fwfind: " + t);
                    } finally {
                        // cleanUp runs in finally, after a finished scan and after any Throwable
                        // alike.
                        FirmwareFinder.cleanUp(ctx);
                    }
                }, "fwfind").start();
                return;
            case "fwbadtag":
                // Loads FW22 from the vault with the session's last flag set, logging every step
                byte[] fb = FirmwareVault.bytesFor(ctx, ImageTable.FW22);
                // bytesFor returns null when the image is not available; the warning names the
                // folder as the message text gives it.
                if (fb == null) {
                    Log.w("DiagReceiver", "fwbadtag: FW22 is not in Download/DMR/Firmware");
                    return;
                }
                // The anonymous Ui sends each callback to the log with a fwbadtag prefix; the
                // trailing true is the flag the comment above calls the session's last flag.
                s.loadFirmware(ImageTable.FW22, fb, new FirmwareSession.Ui() {
                    @Override public void phase(String p2) { Log.i("DiagReceiver", "fwbadtag phase " + p2); }
                    @Override public void log(String line) { Log.i("DiagReceiver", "fwbadtag " + line); }
                    @Override public void block(int i, int total, long rate, int churn) {
                        // Block progress is logged only for the first, last and every 50th block:
                        // with 120 blocks that is 1, 50, 100 and 120.
                        if (i == 1 || i == total || i % 50 == 0)
                            Log.i("DiagReceiver", "fwbadtag block " + i + "/" + total);
                    }
                    @Override public void checks(java.util.List<FirmwareSession.Check> c) {
                        for (FirmwareSession.Check ch : c)
                            Log.i("DiagReceiver", "fwbadtag check " + (ch.ok ? "ok" : "no")
                                    + " " + ch.name + " " + ch.detail);
                    }
                    @Override public void finished(String result) { Log.i("DiagReceiver", "fwbadtag done " + result); }
                }, true);
                return;
            case "fwload":
                // Firmware load from a file; pause is optional
                s.diagFwLoad(new File(intent.getStringExtra("file")),
                        intent.getBooleanExtra("abort50", false),
                        intent.hasExtra("pause") ? intent.getIntExtra("pause", 300) : -1);
                return;
            case "fwunlistedbad":
                // Loads the first unlisted firmware file after allowing unlisted files
                java.util.List<ImageTable.Row> uf =
                        Unlisted.files(ctx);
                if (uf.isEmpty()) {
                    Log.w("DiagReceiver", "fwunlistedbad: no unlisted file");
                    return;
                }
                ImageTable.Row uReq = uf.get(0);
                byte[] ub = FirmwareVault.bytesFor(ctx, uReq);
                if (ub == null) {
                    Log.w("DiagReceiver", "fwunlistedbad: file not readable");
                    return;
                }
                // allow is switched on only after the bytes were read, so a missing or unreadable
                // file leaves that setting untouched.
                Unlisted.allow(ctx, true);
                s.loadFirmware(uReq, ub, new FirmwareSession.Ui() {
                    @Override public void phase(String p2) { Log.i("DiagReceiver", "fwunlistedbad phase " + p2); }
                    @Override public void log(String line) { Log.i("DiagReceiver", "fwunlistedbad " + line); }
                    @Override public void block(int i, int total, long rate, int churn) {
                        // Same rule as fwbadtag: only the first, last and every 50th block are
                        // logged.
                        if (i == 1 || i == total || i % 50 == 0)
                            Log.i("DiagReceiver", "fwunlistedbad block " + i + "/" + total);
                    }
                    @Override public void checks(java.util.List<FirmwareSession.Check> c) {
                        for (FirmwareSession.Check ck : c)
                            Log.i("DiagReceiver", "fwunlistedbad check " + (ck.ok ? "ok" : "no")
                                    + " " + ck.name + " " + ck.detail);
                    }
                    @Override public void finished(String r) { Log.i("DiagReceiver", "fwunlistedbad done " + r); }
                }, true);
                return;
            case "rootinstall":
                // Installs an APK over this app; only paths ending in .apk are taken
                String rp = intent.getStringExtra("path");
                // A missing path, or one not ending in .apk, breaks out of the switch and ends
                // onReceive without a log line; an accepted path is installed on its own thread.
                if (rp == null || !rp.endsWith(".apk")) break;
                new Thread(() -> Log.i("DiagReceiver", "rootinstall: " + Updater.rootInstall(rp)),
                        "rootinstall").start();
                return;
            case "formtext":
                // from and text may be null; the third argument marks the source as bench.
                s.onFormText(intent.getStringExtra("from"), intent.getStringExtra("text"), "bench");
                return;
            case "web":
                // tx is applied only when a web host exists and the extra is present.
                if (s.web() != null && intent.hasExtra("tx"))
                    s.web().setAllowTx(intent.getBooleanExtra("tx", false));
                // setEnabled is called inside the log expression, so every web command enables the
                // host unless on=false. Its result is printed along with running and urls; with no
                // host only no host is logged.
                Log.i("DiagReceiver", "web: " + (s.web() == null ? "no host"
                        : s.web().setEnabled(intent.getBooleanExtra("on", true))
                        + " running=" + s.web().running() + " " + s.web().urls())); return;
            case "scope":
                // The scope, unattended: logs a few sweeps and then stops
                int sweeps = Math.max(1, intent.getIntExtra("sweeps", 2));
                s.scope().setTimeoutMs(intent.getIntExtra("timeout", 900));
                // scopeSq is clamped to 0..9 with a default of 9.
                s.scopeSq = Math.max(0, Math.min(9, intent.getIntExtra("sq", 9)));
                // from, to, step and settle fall back to the literals shown; a non-null result is
                // an error message and stops the command.
                String err = s.scopeStart(intent.getIntExtra("from", 146_400_000), intent.getIntExtra("to", 146_640_000),
                        intent.getIntExtra("step", 25_000), intent.getIntExtra("settle", 40));
                Log.i("DiagReceiver", "scope: " + (err == null ? "started" : en(err)));
                if (err != null) return;
                // The watcher polls every 250 ms for up to 600 rounds, about 150 s, and stops the
                // scope once sweeps sweeps were logged or the rounds run out. An interrupt returns
                // without calling scopeStop.
                new Thread(() -> {
                    int seen = 0; long last = -1;
                    for (int i = 0; i < 600 && seen < sweeps; i++) {
                        try { Thread.sleep(250); } catch (InterruptedException ie) { return; }
                        java.util.List<float[]> h = s.scope().history();
                        // last starts at -1 so the first non-empty history counts. Growth by
                        // several entries between two polls counts as one sweep, and only the
                        // newest entry is logged.
                        if (h.size() > last && h.size() > 0) {
                            last = h.size(); seen++;
                            float[] v = h.get(h.size() - 1);
                            StringBuilder b = new StringBuilder();
                            // NaN points print as nan and the rest with one decimal in the US
                            // locale, so the decimal mark is always a dot.
                            for (float f : v) b.append(Float.isNaN(f) ? "nan"
                                    : String.format(java.util.Locale.US, "%.1f", f)).append(' ');
                            Log.i("DiagReceiver", "scope sweep " + seen + " (" + s.scope().sweepMs()
                                    + " ms): " + b + " | ms " + java.util.Arrays.toString(s.scope().latency()));
                        }
                    }
                    s.scopeStop();
                }, "diag-scope").start();
                return;
            case "smssend":
                // The text comes in as Base64 so the shell doesn't mangle it; the usual refusal applies
                String sent;
                String b64 = intent.getStringExtra("b64");
                if (b64 == null) { Log.w("DiagReceiver", "smssend: bad b64"); return; }
                try {
                    // Flag 0 is Base64.DEFAULT; malformed input throws IllegalArgumentException,
                    // which is caught and logged as bad b64.
                    sent = new String(android.util.Base64.decode(b64, 0),
                            java.nio.charset.StandardCharsets.UTF_8);
                } catch (Exception e) { Log.w("DiagReceiver", "smssend: bad b64"); return; }
                // textRefusal returns null when sending is allowed; otherwise the reason is logged
                // through en and nothing is sent.
                String refusedBy = s.textRefusal();
                if (refusedBy != null) { Log.w("DiagReceiver", "smssend refused: " + en(refusedBy)); return; }
                ChannelStore.Contact to = new ChannelStore.Contact();
                // The contact is built only from number and type; number must be positive, so a
                // missing to is rejected.
                to.number = intent.getIntExtra("to", 0);
                to.type = intent.getIntExtra("type", 0);
                if (to.number <= 0) { Log.w("DiagReceiver", "smssend: --ei to"); return; }
                s.sendSms(to, sent);
                // Logs chars and UTF-16LE bytes separately: "hé" is 2 chars and 4 bytes, and a
                // character outside the BMP counts as 2 chars and 4 bytes.
                Log.i("DiagReceiver", "smssend: " + sent.length() + " chars, "
                        + sent.getBytes(java.nio.charset.StandardCharsets.UTF_16LE).length
                        + " bytes UTF-16LE, to " + to.number + " type " + to.type);
                return;
            case "smsdump":
                // Newest messages of one conversation, bodies as Base64; --ei peer is required
                int nDump = Math.max(1, Math.min(50, intent.getIntExtra("n", 10)));
                List<ChannelStore.Conversation> convos = s.store().conversations();
                List<ChannelStore.Message> dumped = new ArrayList<>();
                int filterPeer = intent.getIntExtra("peer", 0);
                if (filterPeer <= 0) {
                    Log.w("DiagReceiver", "smsdump: --ei peer (the bench conversation only)");
                    return;
                }
                // Every conversation with that peer adds up to nDump messages, whatever its type;
                // both bounds passed to messagesBefore are Long.MAX_VALUE.
                for (ChannelStore.Conversation c : convos) {
                    if (c.peer != filterPeer) continue;
                    dumped.addAll(s.store().messagesBefore(c.peer, c.type, Long.MAX_VALUE,
                            Long.MAX_VALUE, nDump));
                }
                // The merged lists are sorted newest first by ts and then cut to nDump in total,
                // so two conversation types together still log at most n messages.
                dumped.sort((a, b) -> Long.compare(b.ts, a.ts));
                for (int di = 0; di < Math.min(nDump, dumped.size()); di++) {
                    ChannelStore.Message m = dumped.get(di);
                    // Bodies appear only as Base64 of UTF-8 with NO_WRAP, which keeps each message
                    // on one log line whatever it contains; a null text logs as length 0 and an
                    // empty string.
                    Log.i("DiagReceiver", "smsdump " + m.id + " " + (m.outgoing ? "out" : "in")
                            + " peer " + m.peer + " type " + m.type + " status " + m.status
                            + " len " + (m.text == null ? 0 : m.text.length()) + " b64 "
                            + android.util.Base64.encodeToString(
                                    (m.text == null ? "" : m.text)
                                            .getBytes(java.nio.charset.StandardCharsets.UTF_8),
                                    android.util.Base64.NO_WRAP));
                }
                return;
            case "kv4ptrace":
                // Trace on a frequency for ms; sq is optional
                s.diagKv4pTrace(intent.getIntExtra("hz", 162_550_000),
                        intent.getIntExtra("ms", 3000), intent.getIntExtra("sq", -1));
                return;
            case "kv4pbtlink": {
                // Set the Bluetooth link mode: le, classic or auto. Applies from the next connect.
                // No mode: report the current link
                String mode = intent.getStringExtra("mode");
                // An unknown or missing mode leaves pick null, so nothing changes and the log
                // shows the current link together with the valid choices.
                Kv4pBluetooth.Link pick = "le".equals(mode) ? Kv4pBluetooth.Link.LE
                        : "classic".equals(mode) ? Kv4pBluetooth.Link.CLASSIC
                        : "auto".equals(mode) ? Kv4pBluetooth.Link.AUTO : null;
                if (pick != null) Kv4pBluetooth.setLink(ctx, pick);
                Log.i("DiagReceiver", "kv4pbtlink: " + Kv4pBluetooth.link(ctx)
                        + (pick == null ? " (mode: auto | le | classic)" : " from the next connect"));
                return;
            }
            case "kv4ptx": {
                // TX window on the kv4p for ~ms, with its report
                Log.i("DiagReceiver", s.diagKv4pTxWindow(intent.getIntExtra("ms", 12_000)));
                return;
            }
            case "testtone": {
                // Key the transmitter with a single tone
                boolean lift = intent.getBooleanExtra("lift", false);
                // lift raises the upper bound on ms from 5000 to 40000, so ms=10000 becomes 5000
                // without lift and stays 10000 with it; the lower bound is 200.
                int max = lift ? 40_000 : 5_000;
                int ms = Math.max(200, Math.min(max, intent.getIntExtra("ms", 2000)));
                // hz is clamped to 50..3800 and amp to 100..30000, with defaults 1000 and 12000.
                int hz = Math.max(50, Math.min(3800, intent.getIntExtra("hz", 1000)));
                int amp = Math.max(100, Math.min(30_000, intent.getIntExtra("amp", 12_000)));
                // lift allows a longer keying time
                Log.i("DiagReceiver", "testtone " + hz + " Hz amp " + amp + " " + ms + " ms"
                        + (lift ? " lift" : ""));
                s.diagTestTone(ms, lift, hz, amp);
                return;
            }
            case "benchkey": {
                // ms defaults to 4000, and the returned report is logged as it is.
                Log.i("DiagReceiver", s.diagBenchKey(intent.getIntExtra("ms", 4_000)));
                return;
            }
            case "bridgedfu": {
                // Bridge DFU operation, optionally with a file
                String f = intent.getStringExtra("file");
                // An absent file becomes null rather than new File(null); op is passed as it is.
                s.diagBridgeDfu(intent.getStringExtra("op"), f == null ? null : new File(f));
                return;
            }
            case "benchIgate": {
                // Bench switch on the packet engine, off by default
                if (s.packet() != null) s.packet().benchIgate = intent.getBooleanExtra("on", false);
                return;
            }
            case "aprsmsg": {
                // Send an APRS message, as the screen's Send does
                if (s.packet() != null) Log.i("DiagReceiver", "aprsmsg: "
                        + en(s.packet().sendMessage(intent.getStringExtra("to"),
                                intent.getStringExtra("text"))));
                return;
            }
            case "aprs144": {
                // APRS monitor on/off
                Log.i("DiagReceiver", "aprs144: " + en(s.aprsMonitor(
                        intent.getBooleanExtra("on", true))));
                return;
            }
            case "m17sig": {
                // Signing timing over `n` rounds
                int rounds = Math.max(1, Math.min(200, intent.getIntExtra("n", 20)));
                new Thread(() -> Log.i("DiagReceiver", "m17sig: "
                        + M17Keys.benchTiming(rounds)), "diag-m17sig").start();
                return;
            }
            case "landscapeonly": {
                // A static flag that defaults to true; as the log says, the screen applies it from
                // its next start.
                WindowSize.benchLandscapeOnly = intent.getBooleanExtra("on", true);
                Log.i("DiagReceiver", "landscapeonly " + WindowSize.benchLandscapeOnly
                        + " (from the next start of the screen)");
                return;
            }
            case "wldiagreset": {
                s.winlink().resetDiag();
                Log.i("DiagReceiver", "wldiagreset");
                return;
            }
            case "tonesweep": {
                int amp = Math.max(100, Math.min(30_000, intent.getIntExtra("amp", 12_000)));
                Log.i("DiagReceiver", "tonesweep amp " + amp);
                s.diagToneSweep(amp);
                return;
            }
            case "fwpage": {
                // Posts the runnable held in MainActivity.openFirmwarePage onto the main looper.
                new Handler(Looper.getMainLooper()).post(MainActivity.openFirmwarePage);
                return;
            }
            case "isline": {
                if (s.packet() != null) s.packet().diagServerLine(intent.getStringExtra("line"));
                return;
            }
            case "flashdump": {
                // offset, len and chunk default to 0, 16 and 240.
                s.diagFlashDump(intent.getIntExtra("offset", 0), intent.getIntExtra("len", 16),
                        intent.getIntExtra("chunk", 240));
                return;
            }
            case "fwpatchtest": {
                String file = intent.getStringExtra("file");
                boolean wrongBase = intent.getBooleanExtra("wrongbase", false);
                // file and wrongbase are read before the thread starts; diagPatchTest's result
                // string is logged from fwpatchtest.
                new Thread(() -> Log.i("DiagReceiver", s.diagPatchTest(file, wrongBase)),
                        "fwpatchtest").start();
                return;
            }
            case "rxclip": {
                // Record the received audio to a wav in the cache for ms
                int ms = Math.max(1000, Math.min(120_000, intent.getIntExtra("ms", 10_000)));
                String name = intent.getStringExtra("name");
                // name must match the same pattern as the enc and dec names, otherwise clip is
                // used; the file becomes rxclip_<name>.wav.
                String clip = name == null || !name.matches("[A-Za-z0-9_-]{1,40}") ? "clip" : name;
                try {
                    // ext picks the external cache dir when it exists; otherwise, or without ext,
                    // the internal cache dir is used.
                    File dir = intent.getBooleanExtra("ext", false) && ctx.getExternalCacheDir() != null
                            ? ctx.getExternalCacheDir() : ctx.getCacheDir();
                    File out = new File(dir, "rxclip_" + clip + ".wav");
                    ClipRecorder recorder = new ClipRecorder(out, ms);
                    // The recorder is attached now. 300 ms after ms runs out, the main looper
                    // detaches it before finish, so no audio is handed to a recorder that has
                    // already finished.
                    s.recordClip(recorder, false);
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        s.recordClip(null, false);
                        recorder.finish();
                        Log.i("DiagReceiver", "rxclip done: " + out + " " + out.length() + " B");
                    }, ms + 300);
                    Log.i("DiagReceiver", "rxclip start " + ms + " ms");
                } catch (Throwable e) {
                    Log.w("DiagReceiver", "rxclip: " + e);
                }
                return;
            }
            case "txscale": {
                // v defaults to 1.0 and is passed to diagTxScale unchecked; its result is logged.
                Log.i("DiagReceiver", "txscale: " + s.diagTxScale(intent.getFloatExtra("v", 1.0f)));
                return;
            }
            case "dmrcheck":
            case "audiocheck": {
                // dmrcheck and audiocheck share this code. seconds defaults to 10, the progress
                // callback does nothing, and each report line is logged under DmrAudioCheck.
                int seconds = intent.getIntExtra("seconds", 10);
                Context app = ctx.getApplicationContext();
                new Thread(() -> {
                    try {
                        for (String line : DmrAudioCheck.run(app, s, seconds, progress -> {}).split("\n"))
                            Log.i("DmrAudioCheck", line);
                    } catch (Throwable t) {
                        Log.w("DmrAudioCheck", t);
                    }
                }, "dmrcheck").start();
                return;
            }
            case "kv4pbt2": {
                // ms defaults to 5000.
                s.diagKv4pSecondLink(intent.getIntExtra("ms", 5000));
                return;
            }
            case "reportzip": {
                new Thread(() -> {
                    try {
                        // zipNewest runs off the receiving thread with both flags false; any
                        // Throwable is logged instead of being thrown.
                        Log.i("DiagReceiver", "reportzip: " + DeviceReport.zipNewest(ctx, false, false));
                    } catch (Throwable t) {
                        Log.w("DiagReceiver", "reportzip: " + t);
                    }
                }, "diag-zip").start();
                return;
            }
            case "benchtx": {
                // The same call as kv4ptx, with a 6000 ms default instead of 12000.
                Log.i("DiagReceiver", s.diagKv4pTxWindow(intent.getIntExtra("ms", 6000)));
                return;
            }
            case "restartmodule": {
                s.diagRestartModule();
                return;
            }
            case "afsk": {
                // legacy switches the AFSK decoder back to its old settings
                boolean legacy = intent.getBooleanExtra("legacy", false);
                // legacy sets the three static switches to false and the tone filter size to 32;
                // without it they go back to true and 52. They are static fields shared across the
                // process.
                AFSKDecoder.MULTI_SLICER = !legacy;
                AFSKDecoder.BIT_FIX = !legacy;
                AFSKDecoderIQ.PREFILTER = !legacy;
                AFSKDecoderIQ.toneFilterSize = legacy ? 32 : 52;
                Log.i("DiagReceiver", "afsk decoder: " + (legacy ? "legacy" : "new"));
                return;
            }
            case "sstv": {
                // cont is applied only with a packet engine and when present; on defaults to false
                // and park to true.
                if (s.packet() != null && intent.hasExtra("cont"))
                    s.packet().setSstvContinuousMode(intent.getBooleanExtra("cont", false));
                Log.i("DiagReceiver", "sstv: " + en(s.sstvMonitor(intent.getBooleanExtra("on", false),
                        intent.getBooleanExtra("park", true))));
                return;
            }
            case "dmrid": {
                // Set a bench DMR ID, keeping the phone's own ID for restore
                SharedPreferences prefs = s.getSharedPreferences("radio", 0);
                if (intent.getBooleanExtra("restore", false)) {
                    // A missing key reads as -1. Only a positive stored ID is restored, after
                    // which the key is removed so the next bench ID saves a fresh original.
                    int orig = prefs.getInt("benchOrigDmrId", -1);
                    String msg;
                    if (orig > 0) {
                        s.setLocalId(orig);
                        prefs.edit().remove("benchOrigDmrId").apply();
                        msg = "dmrid: restored the phone's own ID";
                    } else {
                        msg = "dmrid: nothing to restore";
                    }
                    Log.i("DiagReceiver", msg);
                    return;
                }
                int id = intent.getIntExtra("id", 0);
                // IDs outside this range get a warning. The original is saved only if none is
                // stored yet, so two bench IDs in a row still leave the phone's own ID to restore,
                // not the first bench ID.
                if (id >= 1000000 && id <= 16776415) {
                    if (!prefs.contains("benchOrigDmrId"))
                        prefs.edit().putInt("benchOrigDmrId", s.localId()).apply();
                    s.setLocalId(id);
                    Log.i("DiagReceiver", "dmrid: bench ID set (" + id + ")");
                    return;
                }
                Log.w("DiagReceiver", "dmrid: a 7-digit bench ID");
                return;
            }
            case "rxvol": {
                // v is clamped to 0..255 with a default of 8.
                s.diagAnalogVolume(Math.max(0, Math.min(255, intent.getIntExtra("v", 8))));
                return;
            }
            case "txwav": {
                String name = intent.getStringExtra("name");
                // Same name pattern as rxclip; the file is tx_<name>.wav in the external or
                // internal cache dir chosen by ext, and an invalid name is dropped without a log
                // line.
                if (name != null && name.matches("[A-Za-z0-9_-]{1,40}"))
                    Log.i("DiagReceiver", "txwav: " + en(s.diagTxWav(new File(
                            intent.getBooleanExtra("ext", false) && ctx.getExternalCacheDir() != null
                                    ? ctx.getExternalCacheDir() : ctx.getCacheDir(),
                            "tx_" + name + ".wav"))));
                return;
            }
            case "bringup": {
                s.bringUp();
                return;
            }
            case "audiopath": {
                String path = intent.getStringExtra("path");
                // Only auto, vendor or direct are accepted; anything else, including no path at
                // all, logs the choices.
                if (!"auto".equals(path) && !"vendor".equals(path) && !"direct".equals(path)) {
                    Log.w("DiagReceiver", "audiopath: auto | vendor | direct");
                    return;
                }
                s.diagAudioPath(path);
                return;
            }
            case "kv4pfilters": {
                // pre, high and low each default to false; the returned report is logged.
                Log.i("DiagReceiver", s.diagKv4pFilters(intent.getBooleanExtra("pre", false),
                        intent.getBooleanExtra("high", false), intent.getBooleanExtra("low", false)));
                return;
            }
            case "contact": {
                // The name defaults to Contact and also fills the callsign, and the type is 0. A
                // ric is stored only when it is 0 or more, so the default of -1 saves a contact
                // without one.
                ChannelStore.Contact contact = new ChannelStore.Contact();
                contact.name = intent.getStringExtra("name");
                if (contact.name == null || contact.name.isEmpty()) contact.name = "Contact";
                contact.callsign = contact.name;
                contact.type = 0;
                int ric = intent.getIntExtra("ric", -1);
                if (ric >= 0) contact.rics = String.valueOf(ric);
                s.store().insertContact(contact);
                Log.i("DiagReceiver", "contact saved id " + contact.id + " ric " + contact.rics);
                return;
            }
            case "linkdrop": {
                // giveup, fails and port default to false, 0 and false; the report is logged as
                // returned.
                Log.i("DiagReceiver", s.diagLinkDrop(intent.getBooleanExtra("giveup", false),
                        intent.getIntExtra("fails", 0), intent.getBooleanExtra("port", false)));
                return;
            }
            case "wlbench": {
                // port is clamped to 0..65535 with a default of 0.
                Winlink.benchPort = Math.max(0, Math.min(65535, intent.getIntExtra("port", 0)));
                Log.i("DiagReceiver", "wlbench port " + Winlink.benchPort);
                return;
            }
            case "iconpng": {
                // Render the app icon to icon.png in the app's external files dir
                try {
                    // The icon is drawn at 432x432 onto a fresh ARGB bitmap and written as
                    // icon.png to the external files dir; any Throwable on the way is logged.
                    Drawable icon = s.getPackageManager().getApplicationIcon(s.getPackageName());
                    Bitmap bitmap = Bitmap.createBitmap(432, 432, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    icon.setBounds(0, 0, 432, 432);
                    icon.draw(canvas);
                    try (FileOutputStream out = new FileOutputStream(
                            new File(s.getExternalFilesDir(null), "icon.png"))) {
                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    Log.i("DiagReceiver", "icon saved");
                } catch (Throwable e) {
                    Log.w("DiagReceiver", "iconpng: " + e);
                }
                return;
            }
            case "bridgever": {
                // diagBridgeVersion runs on its own thread named bridgever.
                new Thread(s::diagBridgeVersion, "bridgever").start();
                return;
            }
            case "agoldkey": {
                int mode = intent.getIntExtra("mode", 0);
                // Any mode other than the BOTH or CMD constants becomes AGOLD_KEY_LINE, so a
                // missing or unknown mode falls back to LINE.
                RadioEngine.agoldKeyMode = mode != RadioEngine.AGOLD_KEY_BOTH && mode != RadioEngine.AGOLD_KEY_CMD
                        ? RadioEngine.AGOLD_KEY_LINE : mode;
                Log.i("DiagReceiver", "agoldkey: mode " + RadioEngine.agoldKeyMode);
                return;
            }
            case "linktoggle": {
                // off=true turns the toggle off; without off it is on, which the log calls normal.
                AgoldUsb.benchResetToggle = !intent.getBooleanExtra("off", false);
                Log.i("DiagReceiver", "linktoggle: the power-up's cable-mode toggle "
                        + (AgoldUsb.benchResetToggle ? "on (normal)"
                                : "OFF (bench A/B until the app restarts or linktoggle again)"));
                return;
            }
            default:
                // diagAt was already stamped above, even for an unknown command.
                Log.w("DiagReceiver", "unknown cmd " + cmd);
                return;
        }
    }

    /** Test callsigns that may be logged as they are; any other is masked. */
    static final Set<String> TEST_CALLS =
            new HashSet<>(Arrays.asList("N0CALL", "DMRTST-7"));

    /**
     * Trims and upper-cases with the US locale before the lookup, so " n0call " shows as N0CALL. A
     * null or blank value gives none, and every other value is replaced by a fixed phrase.
     */
    private static String shown(String cs) {
        String x = cs == null ? "" : cs.trim().toUpperCase(Locale.US);
        return x.isEmpty() ? "none" : TEST_CALLS.contains(x) ? x : "a callsign (not logged)";
    }

    /**
     * With set null only the masked stored value is reported. Otherwise both sides are normalised
     * as in shown, so a stored n0call against set " N0CALL " is unchanged; the new value also goes
     * through shown.
     */
    static String callsignLog(String before, String set) {
        if (set == null) return "callsign: " + shown(before);
        String up = set.trim().toUpperCase(Locale.US);
        boolean changed = !up.equals(before == null ? "" : before.trim().toUpperCase(Locale.US));
        return "callsign: " + (changed ? "changed" : "unchanged") + ", now " + shown(up);
    }

    /**
     * A Msg gives its english() text and null prints as null; anything else goes through
     * String.valueOf and then Txt.english.
     */
    static String en(Object res) {
        if (res instanceof Msg) return ((Msg) res).english();
        return res == null ? "null" : Txt.english(String.valueOf(res));
    }

    /** Plays a 16-bit mono wav file once on the alarm stream. */
    private static void playAlarmWav(final File f) {
        // Playback runs on its own thread so the caller returns at once; any failure, such as a
        // missing or short file, is logged as m17 mic wav.
        new Thread(() -> {
            try {
                byte[] w = java.nio.file.Files.readAllBytes(f.toPath());
                // The sample rate is the 32-bit little-endian field at byte 24 of a canonical
                // header. Channel count and bit depth are not read, so the file must be 16-bit
                // mono.
                int rate = (w[24] & 0xff) | (w[25] & 0xff) << 8 | (w[26] & 0xff) << 16 | (w[27] & 0xff) << 24;
                int at = 12;
                // The same chunk walk as the enc path, but bounded by the array length, so a file
                // with no data chunk stops the loop instead of running on.
                while (at + 8 < w.length && !(w[at] == 'd' && w[at + 1] == 'a' && w[at + 2] == 't' && w[at + 3] == 'a'))
                    at += 8 + ((w[at + 4] & 0xff) | (w[at + 5] & 0xff) << 8);
                int dataLen = w.length - at - 8;
                // The declared size is read from three bytes; n is the smaller of it and the bytes
                // actually present, so a truncated file plays what it has.
                int len = (w[at + 4] & 0xff) | (w[at + 5] & 0xff) << 8 | (w[at + 6] & 0xff) << 16;
                int n = Math.min(dataLen, len), off = at + 8;
                // The buffer is at least 4096 bytes, or rate bytes when larger: at 8000 Hz that is
                // 8000 bytes, half a second of 16-bit mono.
                int buf = Math.max(rate, 4096);
                android.media.AudioTrack tr = new android.media.AudioTrack(
                        android.media.AudioManager.STREAM_ALARM, rate,
                        android.media.AudioFormat.CHANNEL_OUT_MONO,
                        android.media.AudioFormat.ENCODING_PCM_16BIT, buf,
                        android.media.AudioTrack.MODE_STREAM);
                tr.play();
                int i = 0;
                // Writes in chunks of at most buf bytes; in stream mode write blocks until there
                // is room, so the loop keeps pace with playback.
                while (i < n) { int chunk = Math.min(buf, n - i); tr.write(w, off + i, chunk); i += chunk; }
                Log.i("DiagReceiver", "m17 mic wav " + n + " bytes at " + rate);
                // Sleeps for the play time of n/2 samples at rate, at least one second, plus 500
                // ms to let the buffer drain: 16000 bytes at 8000 Hz gives 1000 plus 500 ms.
                Thread.sleep(Math.max(1000, (n / 2) * 1000L / rate) + 500);
                tr.stop();
                // release frees the track after stop, and the track object is not used again.
                tr.release();
            } catch (Throwable t) { Log.w("DiagReceiver", "m17 mic wav: " + t); }
        }, "m17-mic-wav").start();
    }
}
