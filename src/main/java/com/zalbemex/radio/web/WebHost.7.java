/*
 * Lets web clients key the radio by push-to-talk over a WebSocket, download an update file over
 * HTTPS, and describe prediction jobs and editable settings. Each TalkSession takes a single talk
 * lock shared by all instances, runs a series of readiness checks, then creates a WebTxFeed that
 * receives the client's binary audio frames. PTT changes run on the main thread. A watchdog thread
 * releases the session if the audio stops. Release is the one place that clears the feed, frees
 * the lock and unkeys, and every exit path calls it.
 */
package com.zalbemex.radio.web;
import android.os.Handler;
import android.os.Looper;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.coverage.Prediction;
import com.zalbemex.radio.i18n.Msg;
import com.zalbemex.radio.i18n.Txt;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.json.JSONObject;

/** Host-side logic for the optional {@link WebServer}, acting on the
 *  {@link RadioService}. */
public final class WebHost {
    /** The session currently holding the web talk lock, if any. */
    private static volatile TalkSession talker;
    private final RadioService svc;
    /**
     * PTT on and off are both posted to this one main-looper queue, so a release always runs after
     * the start that came before it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * A non-null feed means this session is keyed, and that feed object is also the token its
     * watchdog polls.
     */
    private final class TalkSession implements WebServer.WebSocketSession {
        private final WebServer.Request req;
        private final WebServer.WebSocketPeer peer;
        private volatile WebTxFeed feed;

        TalkSession(WebServer.Request req, WebServer.WebSocketPeer peer) {
            this.req = req;
            this.peer = peer;
            peer.sendText(state("ready", null));
        }

        /**
         * Builds {"state":st} and adds "error" only when err is non-null; if JSON building throws,
         * it returns "{}".
         */
        private String state(String st, String err) {
            try {
                JSONObject o = new JSONObject().put("state", st);
                if (err != null) o.put("error", err);
                return o.toString();
            } catch (Exception x) {
                return "{}";
            }
        }

        @Override public void text(String data) {
            // "down" starts talking and "up" releases with the reason "released"; any other text
            // is ignored.
            if ("down".equals(data)) {
                down();
            } else if ("up".equals(data)) {
                release("released");
            }
        }

        private synchronized void down() {
            // A repeated "down" while already keyed does nothing, so no second feed or watchdog is
            // created.
            if (feed != null) return;
            // The first check that fails replies "rx" with its reason, and nothing has been taken
            // or keyed at that point.
            if (!allowTx()) {
                peer.sendText(state("rx", txOff()));
                return;
            }
            RadioService.SatState sat = svc.satState();
            // A listen-only satellite state blocks talking unless it is still waiting.
            if (sat != null && sat.listenOnly && !sat.waiting) {
                peer.sendText(state("rx", Txt.s(R.string.web_sat_receive_only)));
                return;
            }
            if (svc.txInhibited()) {
                peer.sendText(state("rx", Txt.s(R.string.web_channel_receive_only)));
                return;
            }
            if (svc.firmwareLoading()) {
                peer.sendText(state("rx", Txt.s(R.string.web_firmware_busy)));
                return;
            }
            if (!svc.isReady()) {
                peer.sendText(state("rx", Txt.s(R.string.web_radio_not_ready)));
                return;
            }
            TalkSession cur = talker;
            // Another session holding the lock, or a radio already transmitting, means busy; this
            // same session may take the lock again.
            if ((cur != null && cur != this) || svc.isTransmitting()) {
                peer.sendText(state("rx", Txt.s(R.string.web_talk_busy)));
                return;
            }
            talker = this;
            WebTxFeed f = new WebTxFeed();
            feed = f;
            // Every talk start is logged with its source.
            svc.history("warn", Msg.of(R.string.web_history_talk_mic, req.remote));
            // PTT is switched on the main thread.
            ui.post(() -> svc.pttFromWeb(true, f));
            peer.sendText(state("tx", null));
            // No audio for ~1.5 s: release so we never stay keyed.
            Thread t = new Thread(() -> {
                // The loop ends once release clears or replaces the feed. At 200 ms polls, silence
                // is caught between about 1.5 s and 1.7 s.
                while (feed == f) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException x) {
                        // An interrupt ends the watchdog without releasing.
                        return;
                    }
                    if (feed == f && f.idleNanos() > 1_500_000_000L) {
                        release(Txt.s(R.string.web_talk_no_audio));
                        return;
                    }
                }
            }, "web-talk-watchdog");
            t.setDaemon(true);
            t.start();
        }

        private synchronized void release(String reason) {
            WebTxFeed f = feed;
            // "up", the watchdog and a closed socket can all call this; only the first call finds
            // a feed and does the work.
            if (f == null) return;
            feed = null;
            f.close();
            // The lock is cleared only if this session still holds it.
            if (talker == this) talker = null;
            ui.post(() -> svc.ptt(false));
            // A client "up" sends "rx" with no error; any other reason is wrapped in the stopped
            // message.
            peer.sendText(state("rx", "released".equals(reason) ? null : Txt.s(R.string.web_talk_stopped, reason)));
        }

        @Override public void binary(byte[] data, int len) {
            WebTxFeed f = feed;
            // Frames that arrive after release are dropped.
            if (f != null) f.push(data, 0, len);
        }

        @Override public void closed() {
            // Closing the socket releases, so a vanished browser cannot leave the radio keyed.
            release(Txt.s(R.string.web_talk_closed));
        }
    }

    // ── Downloading an update off the web ──

    private static void downloadTo(String currentUrl, File output) throws Exception {
        // Null or non-https URLs throw before any connection is opened.
        if (currentUrl == null || !currentUrl.startsWith("https://")) {
            throw new IllegalArgumentException(Txt.s(R.string.web_update_no_url));
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(currentUrl).openConnection();
            conn.setInstanceFollowRedirects(true);
            // Connecting may take up to 15 s, and each read may wait up to 120 s.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(120000);
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(output)) {
                byte[] buf = new byte[64 * 1024];
                long total = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // The cap is 80 MiB (83,886,080 bytes). It is checked before the write, so a
                    // chunk that crosses it is never written.
                    if (total > 80L * 1024 * 1024) {
                        throw new IllegalStateException(Txt.s(R.string.web_update_too_big));
                    }
                    out.write(buf, 0, n);
                }
            }
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // ── Prediction jobs ──

    static final class PredJob {
        /**
         * The fields are volatile so that values written by one thread are seen by another thread
         * that polls them; the constructor is private, so only WebHost creates jobs.
         */
        String id;
        volatile boolean done;
        volatile String status = Txt.s(R.string.web_coverage_predict_starting);
        volatile Prediction.Result res;
        volatile String err;
        volatile long doneAt;

        private PredJob() {}
    }

    private interface Get { Object get(); }
    private interface Set { void set(JSONObject v) throws Exception; }

    /**
     * Pairs the display data for one setting with get and set accessors.
     */
    private static final class Setting {
        final String key, group, label, sub, kind;
        final String[] choices;
        String[] warn;
        final Get get;
        final Set set;

        Setting(String key, String group, String label, String sub, String kind, String[] choices,
                Get get, Set set) {
            this.key = key;
            this.group = group;
            this.label = label;
            this.sub = sub;
            this.kind = kind;
            this.choices = choices;
            this.get = get;
            this.set = set;
        }

        /**
         * Returns this so the call can follow the constructor; warn is the only field that is not
         * final.
         */
        Setting warn(String[] warn) {
            this.warn = warn;
            return this;
        }
    }
}
