/*
 * Keeps a rolling history per conversation in a static map and turns each change into one
 * notification, tagged with the conversation key under the shared id 7. Inbound messages enter
 * through dmr, page, aprs, test and alert, which build a "kind|id" key and go to post; post
 * appends and calls show, which rebuilds the whole MessagingStyle from the stored history. Taps on
 * the actions reach Receiver, which either clears the thread or hands the typed text to send with
 * the running RadioService and then appends the outcome through addMine. Every method touching the
 * map holds the class lock.
 */
package com.zalbemex;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;

import com.solravio.TextParts;
import com.zalbemex.radio.i18n.Txt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Posts incoming DMR SMS, pages, APRS messages and NOAA weather alerts as
 * messaging-style notifications, with a "mark read" action and, except for
 * alerts, a "Reply" action. Replies are routed back through the running
 * RadioService to the original medium.
 */
public final class CarMessages {

    /**
     * Channel id shared by every thread's notification; show creates it again on each update.
     */
    static final String CHANNEL   = "messages";
    /**
     * RemoteInput result key; Receiver reads the typed reply back under the same name.
     */
    static final String KEY_REPLY = "reply";

    /**
     * The kind is the key's prefix before the first '|'; send and the clear methods dispatch on
     * it.
     */
    static final String KIND_DMR    = "dmr";
    static final String KIND_APRS   = "aprs";
    static final String KIND_APRS_IS = "aprsis";
    static final String KIND_PAGE   = "page";
    static final String KIND_TEST   = "test";
    static final String KIND_ALERT  = "alert";

    /** threadKey ("kind|id") -> rolling message history (a thread per conversation). */
    private static final Map<String, List<NotificationCompat.MessagingStyle.Message>> threads = new HashMap<>();

    private CarMessages() {}

    /**
     * The user's own identity in the conversation; messages added with a null sender show under
     * it.
     */
    private static Person me() { return new Person.Builder().setName(Txt.s(R.string.intercom_carmsg_me)).build(); }

    /** An SMS just arrived over DMR. tg == 1 means it came over a talk group. */
    public static void dmr(Context ctx, int id, int tg, String name, String text) {
        // Without a name, a label is built from the id, worded for a talk group when tg is 1 and
        // for a private id otherwise.
        String who = (name == null || name.isEmpty())
                ? Txt.s(tg == 1 ? R.string.intercom_dmr_tg : R.string.intercom_dmr_id, id) : name;
        // The id part "tg:id", e.g. "1:3100", is what send later splits back into the contact's
        // type and number.
        post(ctx, KIND_DMR, tg + ":" + id, who, text, true);
    }

    /** A page just arrived. Its conversation is keyed by service and RIC. */
    public static void page(Context ctx, String service, String ric, String stream, String body) {
        // Key form "page|service\nric"; a null ric leaves "page|service\n", so the newline always
        // separates the two parts.
        post(ctx, KIND_PAGE, service + "\n" + (ric == null ? "" : ric), stream, body, true);
    }

    /** Retire every page thread of one service, cancelling its notifications. */
    static synchronized void clearPage(Context ctx, String service) {
        // Iterates a copy of the keys because matching entries are removed from the map inside the
        // loop.
        for (String key : new ArrayList<>(threads.keySet())) {
            // This prefix matches the service part before the newline, so the argument selects a
            // service and every RIC under it is cleared.
            if (key.startsWith("page|" + service + "\n")) {
                threads.remove(key);
                NotificationManagerCompat.from(ctx).cancel(key, 7);
            }
        }
    }

    /** An APRS message arrived, over RF or over APRS-IS. */
    public static void aprs(Context ctx, String from, String text, boolean viaIs) {
        String kind = viaIs ? KIND_APRS_IS : KIND_APRS;
        // RF and APRS-IS messages from the same sender form separate threads because their kinds
        // differ.
        post(ctx, kind, from, from + (viaIs ? " (APRS-IS)" : " (APRS)"), text, true);
    }

    /** Posts a test message. */
    public static void test(Context ctx) {
        post(ctx, KIND_TEST, "test", Txt.s(R.string.intercom_carmsg_test_title),
                Txt.s(R.string.intercom_carmsg_test_text), true);
    }

    /** A NOAA weather alert just arrived. Not replyable. */
    public static void alert(Context ctx, String title, String detail) {
        // Every alert uses the id "noaa", so all alerts collect in one thread, and false leaves
        // out the Reply action.
        post(ctx, KIND_ALERT, "noaa", Txt.s(R.string.intercom_carmsg_noaa), title + ". " + detail, false);
    }

    private static synchronized void post(Context ctx, String kind, String id, String who, String text, boolean replyable) {
        String key = kind + "|" + id;
        List<NotificationCompat.MessagingStyle.Message> hist = threads.get(key);
        // The first message of a conversation creates its history list.
        if (hist == null) { hist = new ArrayList<>(); threads.put(key, hist); }
        // The sender Person carries the thread key as its key, so all inbound messages of one
        // thread share one sender identity.
        hist.add(new NotificationCompat.MessagingStyle.Message(text, System.currentTimeMillis(),
                new Person.Builder().setName(who).setKey(key).build()));
        while (hist.size() > 10) hist.remove(0);   // rolling window per conversation
        // true lets this update alert; addMine passes false so the user's own reply updates the
        // notification silently.
        show(ctx, key, who, replyable, true);
    }

    /** Add an outbound message to a thread's history without alerting. */
    static synchronized void addMine(Context ctx, String key, String text, String who, boolean replyable) {
        List<NotificationCompat.MessagingStyle.Message> hist = threads.get(key);
        if (hist == null) { hist = new ArrayList<>(); threads.put(key, hist); }
        // A null sender marks the message as the user's own in MessagingStyle.
        hist.add(new NotificationCompat.MessagingStyle.Message(text, System.currentTimeMillis(), (Person) null));
        show(ctx, key, who, replyable, false);
    }

    /** Drop every APRS message thread, removing their notifications. Other threads are untouched. */
    static synchronized void clearAprs(Context ctx) {
        for (String key : new ArrayList<>(threads.keySet())) {
            if (key.startsWith(KIND_APRS + "|") || key.startsWith(KIND_APRS_IS + "|")) {
                threads.remove(key);
                NotificationManagerCompat.from(ctx).cancel(key, 7);
            }
        }
    }

    /**
     * Used by the "read" action; dropping the history means the next inbound message starts a
     * fresh thread.
     */
    static synchronized void clear(Context ctx, String key) {
        threads.remove(key);
        NotificationManagerCompat.from(ctx).cancel(key, 7);
    }

    private static void show(Context ctx, String key, String who, boolean replyable, boolean alert) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel that already exists keeps it and only updates its name, so this
            // may run on every update.
            if (nm != null) nm.createNotificationChannel(
                    new NotificationChannel(CHANNEL, Txt.s(R.string.intercom_carmsg_channel), NotificationManager.IMPORTANCE_HIGH));

            NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(me())
                    .setConversationTitle(who).setGroupConversation(false);
            // Only reached from synchronized methods after the key's history was stored, so get
            // returns a list here.
            for (NotificationCompat.MessagingStyle.Message m : threads.get(key)) style.addMessage(m);

            // Request codes code*2, code*2+1 and code*2+2 give each thread's content, mark-read
            // and reply intents their own PendingIntent; extras don't tell PendingIntents apart,
            // so a shared code would let FLAG_UPDATE_CURRENT overwrite another thread's key.
            int code = key.hashCode();
            // Clears this one thread.
            Intent read = new Intent(ctx, Receiver.class).setAction("read")
                    .putExtra("key", key).putExtra("who", who);
            NotificationCompat.Action markRead =
                    new NotificationCompat.Action.Builder(R.drawable.ic_stat_radio,
                            Txt.s(R.string.intercom_carmsg_mark_read),
                            PendingIntent.getBroadcast(ctx, code * 2 + 1, read,
                                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                            .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_MARK_AS_READ)
                            .setShowsUserInterface(false).build();

            // Auto-cancel removes the notification on tap, but the history stays until mark-read
            // or a clear method drops it.
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_radio).setColor(0xFF19D3FF)
                    .setStyle(style).setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setAutoCancel(true).setOnlyAlertOnce(!alert)
                    .setContentIntent(PendingIntent.getActivity(ctx, code * 2,
                            new Intent(ctx, MainActivity.class),
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                    .addInvisibleAction(markRead);

            if (replyable) {
                Intent reply = new Intent(ctx, Receiver.class).setAction("reply")
                        .putExtra("key", key).putExtra("who", who);
                // FLAG_MUTABLE lets the system write the RemoteInput text into the intent; without
                // it Receiver would get no reply text.
                b.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_stat_radio, Txt.s(R.string.intercom_carmsg_reply),
                                PendingIntent.getBroadcast(ctx, code * 2 + 2, reply,
                                        PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                        .addRemoteInput(new RemoteInput.Builder(KEY_REPLY).setLabel(Txt.s(R.string.intercom_carmsg_reply)).build())
                        .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                        .setShowsUserInterface(false)
                        .setAllowGeneratedReplies(true)
                        .build());
            }
            // markRead is also added as a visible action here, after Reply, besides the invisible
            // copy added above.
            b.addAction(markRead);
            // The tag is the thread key, so each conversation replaces only its own notification
            // under id 7.
            NotificationManagerCompat.from(ctx).notify(key, 7, b.build());
        } catch (Throwable ignored) { /* notifications disabled / no permission */ }
    }

    /** Deliver a reply to the right medium. Returns null on success, else a reason string. */
    static String send(RadioService svc, String key, String body) {
        // Only the first '|' separates kind from id, so an id containing further '|' stays whole.
        int bar = key.indexOf('|');
        String kind = key.substring(0, bar);
        String id = key.substring(bar + 1);
        if (KIND_DMR.equals(kind)) {
            // A non-null refusal from the service stops the send and becomes the reason shown to
            // the user.
            String block = svc.textRefusal();
            if (block != null) return block;
            int colon = id.indexOf(':');
            ChannelStore.Contact c = new ChannelStore.Contact();
            // For "1:3100" this yields type 1 and number 3100.
            c.type = Integer.parseInt(id.substring(0, colon));
            c.number = Integer.parseInt(id.substring(colon + 1));
            // A null split means the body can't be cut into SMS parts; the error names the
            // 1000-character limit.
            if (TextParts.split(body) == null) {
                return Txt.s(R.string.packet_msg_err_too_long, TextParts.MAX_TOTAL);
            }
            svc.sendSms(c, body);
            return null;
        }
        if (KIND_APRS_IS.equals(kind) || KIND_APRS.equals(kind)) {
            if (svc.packet() == null) return Txt.s(R.string.intercom_carmsg_err_no_packet);
            // Longer replies are cut to 67 characters before either path.
            if (body.length() > 67) body = body.substring(0, 67);
            // APRS-IS mode: try the APRS-IS send first; fall back to an RF message if it does not succeed.
            if (KIND_APRS_IS.equals(kind)
                    && svc.packet().isSendMessage(id, body) == null) return null;
            // Reached for RF threads, and for APRS-IS threads whose isSendMessage gave a non-null
            // result; a null there was already returned as sent.
            return svc.packet().sendMessage(id, body);
        }
        if (KIND_PAGE.equals(kind)) {
            // key form "page|<service>\n<ric>"
            int nl = id.indexOf('\n');
            // Service before the newline, RIC after; a key without a newline sends with an empty
            // RIC.
            return svc.sendPageReply(nl < 0 ? id : id.substring(0, nl),
                                     nl < 0 ? "" : id.substring(nl + 1), body);
        }
        // Test threads, alert threads and any unknown kind can't be answered; each gets a reason
        // string instead.
        return Txt.s(KIND_TEST.equals(kind)
                ? R.string.intercom_carmsg_err_test
                : R.string.intercom_carmsg_err_no_reply);
    }

    public static class Receiver extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent intent) {
            // "who" is passed back into addMine so the updated notification keeps its title.
            String key = intent.getStringExtra("key");
            String who = intent.getStringExtra("who");
            if (key == null) return;
            if ("read".equals(intent.getAction())) {
                // Runs even when no service is running, so the notification and history go
                // regardless.
                clear(ctx, key);
                // A page thread read from the notification is marked read in the store too.
                RadioService svc = RadioService.running;
                // substring(5) strips "page|", leaving "service\nric"; only the service part is
                // passed to the store.
                if (svc != null && key.startsWith("page|")) {
                    String s = key.substring(5);
                    int nl = s.indexOf('\n');
                    svc.store().markThreadRead(nl >= 0 ? s.substring(0, nl) : s);
                }
                return;
            }
            // A missing RemoteInput bundle or an all-whitespace reply does nothing.
            Bundle input = RemoteInput.getResultsFromIntent(intent);
            CharSequence cs = (input == null) ? null : input.getCharSequence(KEY_REPLY);
            String body = (cs == null) ? "" : cs.toString().trim();
            if (body.isEmpty()) return;
            RadioService svc = RadioService.running;
            // With no running service the reply isn't sent and the error string says why.
            String err = (svc == null) ? Txt.s(R.string.intercom_carmsg_err_off) : CarMessages.send(svc, key, body);
            // Add the reply, or a failure notice echoing what was typed, to the thread.
            String mine = (err == null) ? body : Txt.s(R.string.intercom_carmsg_not_sent, err, body);
            // Always replyable, so the rebuilt notification keeps its Reply action even after a
            // failure.
            CarMessages.addMine(ctx, key, mine, who, true);
        }
    }
}
