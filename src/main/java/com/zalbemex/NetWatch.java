/*
 * Watches the nets for the service. snapshot() assembles the nets sheet: the nets open in the
 * NetLogger directory matched to a channel of ours by frequency and sorted by the near marks into
 * yours, maybe and elsewhere; the week's slots of the hand-entered nets and of the directory nets
 * marked near; and a net made out from what was heard here in the last hour and a half. The
 * directory answers are kept, so a failed fetch still shows the last ones. A worker thread runs
 * while reminders or live alerts are on, until the service stops it, and posts their
 * notifications, which open the nets sheet.
 * The hand-entered nets are kept in ChannelStore; the switches and near marks in preferences.
 */
package com.zalbemex;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;

import androidx.core.app.NotificationCompat;

import com.solravio.ActivityStats;
import com.solravio.NetFinder;
import com.zalbemex.radio.i18n.Msg;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.repeaters.GeoUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The nets near the user: on the air, coming up, heard here; reminders and live alerts. */
public final class NetWatch {

    /** The nets sheet's sections. The lists are never null. */
    public static final class Snapshot {
        public String error;
        /** Nets open in the directory. */
        public int total;
        /** A net heard here now, or null; heardLabel names its channel. */
        public NetFinder.Session heard;
        public String heardLabel;
        public List<Found> yours = new ArrayList<>(), maybe = new ArrayList<>();
        public List<NetFinder.Slot> schedule = new ArrayList<>(), unsure = new ArrayList<>();
        public List<NetFinder.Net> elsewhere = new ArrayList<>();
    }

    /** An open net on a frequency we have; near is the user's mark (1 near, -1 not, 0 unknown). */
    public static final class Found {
        public NetFinder.Net net;
        public NetFinder.Place place;
        public int near;
    }

    /** A channel further than this counts as elsewhere unless marked near. */
    static final double NEAR_KM = 80;
    /** How far apart a net's frequency and a channel may be, Hz. */
    static final long MATCH_HZ = 2_500;
    static final long ACTIVE_MS = 2 * 60_000, SCHEDULE_MS = 12 * 3600_000L;
    /** Reminders go out this long before a net starts. */
    static final long REMIND_MS = 15 * 60_000;

    private final RadioService svc;
    private final SharedPreferences prefs;
    private List<NetFinder.Net> active = new ArrayList<>();
    private long activeAt;
    private List<NetFinder.Slot> directory = new ArrayList<>();
    private long directoryAt;
    private List<ChannelStore.Channel> channels;
    private final Set<String> told = new HashSet<>();
    private Thread worker;

    public NetWatch(RadioService svc) {
        this.svc = svc;
        prefs = svc.getSharedPreferences("nets", Context.MODE_PRIVATE);
        watch();
    }

    // ---- switches and marks ---------------------------------------------------------------------

    public boolean remind() { return prefs.getBoolean("remind", false); }

    public boolean liveAlerts() { return prefs.getBoolean("live", false); }

    public void setRemind(boolean on) {
        prefs.edit().putBoolean("remind", on).apply();
        watch();
    }

    public void setLiveAlerts(boolean on) {
        prefs.edit().putBoolean("live", on).apply();
        watch();
    }

    /** 1 near, -1 not near, 0 forgets the mark. */
    public void setNear(String netName, int v) {
        if (v == 0) prefs.edit().remove("near:" + netName).apply();
        else prefs.edit().putInt("near:" + netName, v).apply();
    }

    private int near(String netName) { return prefs.getInt("near:" + netName, 0); }

    /** The channels changed (a codeplug import): places are matched afresh. */
    public synchronized void placesChanged() { channels = null; }

    // ---- hand-entered nets ----------------------------------------------------------------------

    public static List<NetFinder.Manual> manual(Context c) {
        ChannelStore s = new ChannelStore(c);
        try { return s.nets(); } finally { s.close(); }
    }

    public static List<NetFinder.Manual> manualOn(Context c, long channelId) {
        ChannelStore s = new ChannelStore(c);
        try { return s.netsOf(channelId); } finally { s.close(); }
    }

    public static void saveManual(Context c, NetFinder.Manual m) {
        ChannelStore s = new ChannelStore(c);
        try { s.saveNet(m); } finally { s.close(); }
    }

    public static void deleteManual(Context c, long id) {
        ChannelStore s = new ChannelStore(c);
        try { s.deleteNet(id); } finally { s.close(); }
    }

    // ---- the directory ----------------------------------------------------------------------------

    /** The nets open now: the kept answer while fresh, else asked again; the kept one on failure. */
    public synchronized List<NetFinder.Net> active() {
        try { fetchActive(); } catch (Exception e) { svc.log("nets: " + e.getMessage()); }
        return new ArrayList<>(active);
    }

    private synchronized void fetchActive() throws Exception {
        if (System.currentTimeMillis() - activeAt < ACTIVE_MS) return;
        active = NetFinder.active();
        activeAt = System.currentTimeMillis();
    }

    public List<NetFinder.Checkin> checkins(NetFinder.Net net, int[] pointerOut) throws Exception {
        return NetFinder.checkins(net, pointerOut);
    }

    // ---- the snapshot -------------------------------------------------------------------------------

    /** Blocking: asks the directory. A failed ask is told in error beside the last answers. */
    public Snapshot snapshot() throws Exception {
        Snapshot s = new Snapshot();
        long now = System.currentTimeMillis();
        try { fetchActive(); } catch (Exception e) { s.error = String.valueOf(e.getMessage()); }
        synchronized (this) {
            try {
                if (now - directoryAt > SCHEDULE_MS) {
                    directory = NetFinder.schedule(28);
                    directoryAt = now;
                }
            } catch (Exception e) {
                if (s.error == null) s.error = String.valueOf(e.getMessage());
            }
        }
        List<NetFinder.Net> open;
        List<NetFinder.Slot> past;
        synchronized (this) {
            open = new ArrayList<>(active);
            past = new ArrayList<>(directory);
        }
        s.total = open.size();
        Set<String> placed = new HashSet<>();
        for (Found f : found(open)) {
            placed.add(f.net.name);
            if (f.near == -1) s.elsewhere.add(f.net);
            else if (f.near == 1 || f.place.km < 0 || f.place.km <= NEAR_KM) s.yours.add(f);
            else s.maybe.add(f);
        }
        for (NetFinder.Net n : open) if (!placed.contains(n.name)) s.elsewhere.add(n);

        for (NetFinder.Manual m : svc.store().nets())
            for (NetFinder.Slot sl : NetFinder.slots(m)) {
                sl.place = channelPlace(sl.channel);
                sl.near = 1;
                s.schedule.add(sl);
            }
        for (NetFinder.Slot sl : past) {
            sl.near = near(sl.name);
            if (sl.near == 1) s.schedule.add(sl);
            else if (sl.near == 0 && placed.contains(sl.name)) {
                for (Found f : s.yours) if (f.net.name.equals(sl.name)) sl.place = f.place;
                for (Found f : s.maybe) if (f.net.name.equals(sl.name)) sl.place = f.place;
                s.unsure.add(sl);
            }
        }
        s.schedule.sort((a, b) -> Long.compare(nextStart(a, now), nextStart(b, now)));
        heard(s, now);
        return s;
    }

    /** The open nets whose frequency is one of our channels'. */
    private List<Found> found(List<NetFinder.Net> open) {
        List<Found> out = new ArrayList<>();
        for (NetFinder.Net n : open) {
            ChannelStore.Channel c = n.hz > 0 ? channelOn(n.hz) : null;
            if (c == null) continue;
            Found f = new Found();
            f.net = n;
            f.place = place(c);
            f.near = near(n.name);
            out.add(f);
        }
        return out;
    }

    private synchronized List<ChannelStore.Channel> channels() {
        if (channels == null) channels = svc.store().all();
        return channels;
    }

    private ChannelStore.Channel channelOn(long hz) {
        for (ChannelStore.Channel c : channels())
            if (Math.abs(c.rxFreq - hz) <= MATCH_HZ) return c;
        return null;
    }

    private NetFinder.Place channelPlace(int number) {
        for (ChannelStore.Channel c : channels()) if (c.number == number) return place(c);
        return null;
    }

    /** A channel as a place, with its distance when both it and we have a position. */
    private NetFinder.Place place(ChannelStore.Channel c) {
        NetFinder.Place p = new NetFinder.Place();
        p.label = c.number > 0 ? c.number + " " + c.name : c.name;
        p.channel = c.number;
        Location me = svc.lastKnownLocation();
        if (me != null && (c.lat != 0 || c.lon != 0))
            p.km = GeoUtil.haversineMeters(me.getLatitude(), me.getLongitude(), c.lat, c.lon) / 1000;
        return p;
    }

    /** The busiest channel of the last 90 minutes, when it was busy lately: a net heard here. */
    private void heard(Snapshot s, long now) {
        List<Object[]> rows = svc.store().activity(now - 90 * 60_000L);
        ActivityStats st = ActivityStats.of(rows);
        if (st.channels.isEmpty()) return;
        ActivityStats.Channel top = st.channels.get(0);
        if (top.receptions < 6 || now - top.lastTs > 15 * 60_000L) return;
        NetFinder.Session h = new NetFinder.Session();
        h.channel = top.number;
        h.receptions = top.receptions;
        h.end = top.lastTs;
        h.start = top.lastTs;
        for (Object[] r : rows) if ((int) r[1] == top.number) h.start = Math.min(h.start, (long) r[0]);
        for (NetFinder.Slot sl : s.schedule)
            if (sl.channel == top.number && nextStart(sl, now) <= now) h.name = sl.name;
        s.heard = h;
        NetFinder.Place p = channelPlace(top.number);
        s.heardLabel = Txt.s(R.string.service_net_channel, p != null ? p.label : String.valueOf(top.number));
    }

    // ---- times ----------------------------------------------------------------------------------------

    /** When the slot next starts, or the start of the run going on now. */
    static long nextStart(NetFinder.Slot s, long now) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, s.minute / 60);
        c.set(Calendar.MINUTE, s.minute % 60);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_YEAR, -1);
        for (int i = 0; i < 9; i++) {
            if ((s.dow == 0 || c.get(Calendar.DAY_OF_WEEK) == s.dow)
                    && c.getTimeInMillis() + s.durationMin * 60_000L > now) return c.getTimeInMillis();
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        return Long.MAX_VALUE;
    }

    /** "on now", "in 25 min", "in 3 h 10 min", "tomorrow at 7:00 PM", "in 4 days". */
    public static String relative(NetFinder.Slot s, long now) {
        long start = nextStart(s, now);
        if (start <= now) return Txt.s(R.string.service_net_on_now);
        int min = (int) ((start - now + 59_999) / 60_000);
        if (min < 60) return Txt.s(R.string.service_net_in_min, min);
        Calendar a = Calendar.getInstance(), b = Calendar.getInstance();
        a.setTimeInMillis(now);
        b.setTimeInMillis(start);
        int days = 0;
        while (a.get(Calendar.YEAR) != b.get(Calendar.YEAR) || a.get(Calendar.DAY_OF_YEAR) != b.get(Calendar.DAY_OF_YEAR)) {
            a.add(Calendar.DAY_OF_YEAR, 1);
            days++;
        }
        if (days == 0 || min < 12 * 60) return Txt.s(R.string.service_net_in_h_min, min / 60, min % 60);
        if (days == 1) return Txt.s(R.string.service_net_tomorrow, Txt.clock(s.minute));
        return Txt.p(R.plurals.service_net_in_days, days, days);
    }

    // ---- reminders and live alerts -------------------------------------------------------------------

    private synchronized void watch() {
        boolean want = remind() || liveAlerts();
        if (want && worker == null) {
            worker = new Thread(this::run, "net-watch");
            worker.setDaemon(true);
            worker.start();
        } else if (!want && worker != null) {
            worker.interrupt();
            worker = null;
        }
    }

    /** The service is going: the worker ends with it. */
    synchronized void stop() {
        if (worker != null) worker.interrupt();
        worker = null;
    }

    private void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try { check(System.currentTimeMillis()); }
            catch (Throwable t) { svc.log("nets: " + t); }
            try { Thread.sleep(60_000); } catch (InterruptedException e) { return; }
        }
    }

    private void check(long now) throws Exception {
        if (remind()) {
            List<NetFinder.Slot> slots = new ArrayList<>();
            for (NetFinder.Manual m : svc.store().nets()) slots.addAll(NetFinder.slots(m));
            for (NetFinder.Slot sl : slots) {
                long start = nextStart(sl, now);
                NetFinder.Place p = channelPlace(sl.channel);
                if (p == null || start <= now || start - now > REMIND_MS || !told.add("r" + sl.manualId + ":" + start))
                    continue;
                post(Txt.s(R.string.service_net_reminder_title),
                        Txt.s(R.string.service_net_reminder_text, sl.name, relative(sl, now),
                                Txt.s(R.string.service_net_channel, p.label)), "r" + sl.manualId);
            }
        }
        if (liveAlerts()) {
            fetchActive();
            List<NetFinder.Net> open;
            synchronized (this) { open = new ArrayList<>(active); }
            for (Found f : found(open)) {
                if (f.near == -1 || !told.add("l" + f.net.server + "/" + f.net.name + "/" + f.net.opened)) continue;
                String where = Txt.s(R.string.service_net_channel, f.place.label);
                post(Txt.s(R.string.service_net_live_title), f.net.netControl.isEmpty()
                        ? Txt.s(R.string.service_net_live_text, f.net.name, where)
                        : Txt.s(R.string.service_net_live_text_ncs, f.net.name, where, f.net.netControl),
                        "l" + f.net.name);
                svc.history("net", Msg.of(R.string.service_net_history, f.net.name, where));
            }
        }
    }

    /** A notification that opens the nets sheet. */
    private void post(String title, String text, String key) {
        Intent open = new Intent(svc, MainActivity.class).putExtra(MainActivity.EXTRA_NETS, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        NotificationCompat.Builder b = new NotificationCompat.Builder(svc, RadioService.CH_NETS)
                .setSmallIcon(R.drawable.ic_stat_radio)
                .setContentTitle(title).setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(svc, key.hashCode(), open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        NotificationManager nm = (NotificationManager) svc.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(("net" + key).hashCode(), b.build());
    }
}
