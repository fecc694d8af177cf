/*
 * APRS mode screen built from a vertical layout: pass card, four statistic cells, a
 * sideways-scrolling row of toggle chips, three tab headers, a scrolling list, and rows of action
 * buttons. Every call to refresh reads fresh state from the packet engine and the service to fill
 * the subtitle, the statistics and the chips. It rebuilds the list only when the store's change
 * counter differs from shownChanges. Tab clicks and message clearing set that guard to -1 to force
 * a rebuild. Toggle chips write a preference, call applySettings and then refresh, so the engine
 * and the chip stay in step.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalbemex.PacketEngine;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.Restricted;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.pkt.AprsTally;
import com.zalbemex.radio.pkt.PacketStore;
import com.zalbemex.radio.repeaters.GeoUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Экран APRS: табло ближайшего пролёта, статистика, ряд быстрых тумблеров, переключатель вида
 * (лента / станции / сообщения) и кнопки «Написать / Маяк / Карта / Настройки / СТОП / Запись».
 */
public final class AprsScreen extends ModeScreen {

    /**
     * Fetched once from the service in the constructor; every chip, statistic and list read goes
     * through this engine.
     */
    private final PacketEngine pe;

    private final PassCard passCard;
    private final TextView statPackets, statStations, statMsgs, statLast;
    private final TextView ackChip, digiChip, beaconChip, isChip;
    private final ScrollView scroll;
    private final LinearLayout list;
    /**
     * Index matches the tab value: 0 live feed, 1 stations, 2 messages. tabShown starts at -1 so
     * the first refresh always paints the tab highlight.
     */
    private final TextView[] tabs = new TextView[3];
    private int tab;
    private int tabShown = -1;

    /** гвард перерисовки — счётчик изменений стора, показанный последним; -1 форсит перерисовку. */
    private long shownChanges = -1;
    /**
     * Each entry picks one of these two formatters: entries from today show only the time, older
     * ones also show month and day.
     */
    private final SimpleDateFormat hm = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private final SimpleDateFormat dhm = Txt.dates("MM-dd HH:mm", "MMddHHmm");

    public AprsScreen(Context ctx, RadioService service, Runnable onClose) {
        super(ctx, service, "APRS", "pkt", 0xFF2BEA7A, onClose);
        this.pe = service.packet();

        LinearLayout wrap = new LinearLayout(ctx);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setPadding(dp(14), dp(4), dp(14), 0);

        passCard = new PassCard(ctx);
        wrap.addView(passCard);

        LinearLayout stats = new LinearLayout(ctx);
        statPackets = stat(stats, Txt.s(R.string.packet_aprs_stat_packets));
        statStations = stat(stats, Txt.s(R.string.packet_aprs_stat_stations));
        statMsgs = stat(stats, Txt.s(R.string.packet_aprs_stat_for_you));
        statLast = stat(stats, Txt.s(R.string.packet_aprs_stat_last));
        wrap.addView(stats);
        // The data menu has no visible button; a long press on the statistics row is its only
        // entry point.
        stats.setOnLongClickListener(v -> { dataMenu(); return true; });

        LinearLayout row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(8), 0, dp(4));
        ackChip = chip(row);
        digiChip = chip(row);
        beaconChip = chip(row);
        isChip = chip(row);
        ackChip.setOnClickListener(v -> {
            // автоответ недоступен — тумблер не переключается
            if (!pe.autoAckAllowed()) return;
            // Each toggle follows the same order: write the preference, let the engine reread
            // settings, then refresh so the chip shows the new state.
            pe.prefs().edit().putBoolean("autoAck", !pe.autoAck()).apply();
            pe.applySettings(); refresh();
        });
        digiChip.setOnClickListener(v -> {
            pe.prefs().edit().putBoolean("digipeat", !pe.digipeat()).apply();
            pe.applySettings(); refresh();
        });
        beaconChip.setOnClickListener(v -> {
            // Cycles 0 → 1 → 2 → 0; refresh labels these off, every beaconMin minutes, and smart.
            // For example, 2 gives (2+1)%3 = 0, which is off.
            int next = (pe.autoBeacon() + 1) % 3;
            pe.prefs().edit().putInt("autoBeacon", next).apply();
            pe.applySettings(); refresh();
        });
        isChip.setOnClickListener(v -> {
            // Starting returns a message that is shown as a toast; stopping shows nothing.
            if (pe.isEnabled()) pe.isStop();
            else toast(pe.isStart());
            refresh();
        });
        HorizontalScrollView hs = new HorizontalScrollView(ctx);
        hs.setHorizontalScrollBarEnabled(false);
        hs.addView(row);
        wrap.addView(hs);

        LinearLayout tabsRow = new LinearLayout(ctx);
        tabsRow.setPadding(0, dp(6), 0, dp(6));
        String[] names = {Txt.s(R.string.packet_aprs_tab_live),
                Txt.s(R.string.packet_aprs_tab_stations),
                Txt.s(R.string.packet_aprs_tab_messages)};
        for (int i = 0; i < 3; i++) {
            TextView t = Neo.text(ctx, names[i], 0xFF8DA2B8, 14, Neo.ui(ctx));
            t.setGravity(Gravity.CENTER);
            Neo.tracking(t, 0.10f);
            t.setPadding(0, dp(8), 0, dp(8));
            final int idx = i;
            // The guard is reset because switching tabs does not change the store counter, and
            // without the reset the list would keep the previous tab's rows.
            t.setOnClickListener(v -> { tab = idx; shownChanges = -1; refresh(); scrollTop(); });
            tabsRow.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            tabs[i] = t;
        }
        wrap.addView(tabsRow);

        scroll = new ScrollView(ctx);
        scroll.setVerticalScrollBarEnabled(false);
        list = new LinearLayout(ctx);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(0, 0, 0, dp(10));
        scroll.addView(list);
        // Height 0 with weight 1 lets the scroll area take all vertical space left after the fixed
        // parts above it.
        wrap.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

        content.addView(wrap);

        LinearLayout acts = buttonRow();
        button(acts, Txt.s(R.string.packet_aprs_message), "send", 0xFFFFB020, v -> PktDialog.sheet(ctx, service, "message"));
        button(acts, Txt.s(R.string.packet_aprs_beacon), "locate", 0xFFFFB020, v -> {
            // в спутниковом режиме маяк отправляет сервис
            if (service.satMode() == 1) {
                toast(service.issBeacon());
                return;
            }
            // Returns null when the beacon is queued, otherwise a reason string that is shown in
            // place of the success text.
            String why = pe.sendBeacon();
            toast(why == null ? Txt.s(R.string.packet_pkt_beacon_queued) : why);
        });
        button(acts, Txt.s(R.string.packet_aprs_map), "map", 0xFF19D3FF, v -> MapDialog.show(ctx, service));
        LinearLayout acts2 = buttonRow();
        button(acts2, Txt.s(R.string.packet_pkt_settings), "menu", 0xFF19D3FF, v -> PktDialog.sheet(ctx, service, "settings"));
        button(acts2, Txt.s(R.string.common_stop), "stop", 0xFFFF5468, v -> {
            // KISS is stopped first in either mode; both branches below then close the screen.
            if (pe.kiss().isActive()) pe.kissStop();
            // в спутниковом режиме «СТОП» снимает и слежение за пролётом
            if (service.satMode() == 1) {
                service.endSatTracking();
                toast(Txt.s(R.string.packet_pkt_iss_aprs_stopped));
                close();
                return;
            }
            // Turning monitoring off returns the text shown as a toast.
            toast(service.aprsMonitor(false));
            close();
        });
        button(buttonRow(), Txt.s(R.string.packet_pkt_decode_recording),
                "rec", 0xFF19D3FF, v -> RecordingsDialog.show(ctx, service, "aprs"));
    }

    /** Общий диалог «очистить данные вида»: «Сбросить счётчики» и «Очистить сообщения». */
    private void dataMenu() {
        // When clearing is not allowed, the menu silently does not open. Item 0 resets counters;
        // any other item clears messages.
        if (!ClearConfirm.allowed(svc, "aprs")) return;
        String[] items = {Txt.s(R.string.packet_aprs_reset_stats), Txt.s(R.string.packet_aprs_clear_msgs)};
        new AlertDialog.Builder(c).setItems(items, (d, i) -> {
            if (i == 0) confirmReset(); else confirmClearMessages();
        }).setNegativeButton(Txt.s(R.string.common_cancel), null).show();
    }

    private void confirmReset() {
        ClearConfirm.ask(c, svc, "aprs",
                Txt.s(R.string.packet_aprs_reset_ask_title),
                Txt.s(R.string.packet_aprs_reset_ask_msg),
                Txt.s(R.string.packet_aprs_reset_yes), false, () -> {
            // Null means success; any other value is the refusal reason shown to the user.
            String why = pe.resetStats();
            toast(why == null ? Txt.s(R.string.packet_aprs_reset_done) : why);
            refresh();
        });
    }

    private void confirmClearMessages() {
        int msgs = pe.store().messageCount();
        // Checking the count first means an empty store gets a toast and no confirmation dialog.
        if (msgs == 0) { toast(Txt.s(R.string.packet_aprs_no_msgs)); return; }
        ClearConfirm.ask(c, svc, "aprs",
                Txt.p(R.plurals.packet_aprs_clear_msgs_ask_title, msgs, msgs),
                Txt.s(R.string.packet_aprs_clear_msgs_ask_msg),
                Txt.s(R.string.common_delete), false, () -> {
            int cleared = pe.clearMessages();
            // A negative count means the engine refused, and the shared refusal text is shown
            // instead of a count.
            toast(cleared < 0 ? Restricted.refused()
                    : Txt.p(R.plurals.packet_aprs_msgs_cleared, cleared, cleared));
            shownChanges = -1; // сброс гварда — список перерисуется
            refresh();
        });
    }

    @Override
    protected long waitingHz() {
        var st = svc.satState();
        // Reports the nominal frequency only while satellite mode 1 is waiting for a pass;
        // otherwise 0.
        return (st != null && st.mode == 1 && st.waiting) ? st.nominalHz : 0;
    }

    @Override
    protected long waitingUntil() {
        var st = svc.satState();
        // One minute before acquisition of signal: an aos of T milliseconds gives T − 60,000.
        return st == null ? 0 : st.aos - 60_000L;
    }

    @Override
    protected boolean showsPackets() {
        return true;
    }

    @Override
    protected boolean stillRunning() {
        // The screen counts as running if any one of the three sources is active: RF monitoring, a
        // KISS link, or satellite mode 1.
        return pe.monitoring() || pe.kiss().isActive()
                || svc.satMode() == 1;
    }

    @Override
    protected void refresh() {
        boolean iss = svc.satMode() == 1;
        List<String> info = new ArrayList<>();
        // The first subtitle part states the mode: satellite frequency, KISS-only when not
        // monitoring, or the monitoring frequency, each to three decimals in MHz. The port and a
        // missing-callsign warning may follow, joined with " · ".
        info.add(iss ? Txt.s(R.string.packet_aprs_sub_iss, Txt.freqMhz(svc.satState().nominalHz, 3))
                : !pe.monitoring() ? Txt.s(R.string.packet_aprs_sub_kiss_here)
                : Txt.s(R.string.packet_aprs_sub_monitoring, Txt.freqMhz(svc.aprsMonitorHz(), 3)));
        passCard.update(svc);
        if (pe.kiss().isActive()) info.add(pe.monitoring() ? Txt.s(R.string.packet_aprs_sub_kiss_port, pe.kissPort())
                                              : Txt.s(R.string.packet_aprs_sub_port, pe.kissPort()));
        if (!pe.callsignSet()) info.add(Txt.s(R.string.packet_aprs_sub_no_call));
        setSubtitle(String.join(" · ", info));

        long since = since();
        // Packet and for-you counts cover only the window from since(); the station count below is
        // the whole store.
        AprsTally tally = pe.tally(since);
        set(statPackets, String.valueOf(tally.packets));
        set(statStations, String.valueOf(pe.store().stationCount()));
        set(statMsgs, String.valueOf(tally.forYou));
        color(statMsgs, tally.forYou > 0 ? 0xFFFFB020 : 0xFFE2EDF7);
        set(statLast, tally.last == 0 ? "—" : since(tally.last));

        String[] beaconNames = {Txt.s(R.string.packet_aprs_chip_beacon_off),
                Txt.s(R.string.packet_aprs_chip_beacon_min, pe.beaconMin()),
                Txt.s(R.string.packet_aprs_chip_smart)};
        chipState(ackChip, Txt.s(pe.autoAckAllowed() ? R.string.packet_aprs_chip_autoack
                : R.string.packet_aprs_chip_no_autoack), pe.autoAck());
        chipState(digiChip, Txt.s(R.string.packet_aprs_chip_digi), pe.digipeat());
        // The pref is clamped into 0..2 before indexing, so 5 shows the smart label and -1 shows
        // off. The chip counts as on for any nonzero value.
        chipState(beaconChip, beaconNames[Math.max(0, Math.min(2, pe.autoBeacon()))], pe.autoBeacon() != 0);
        chipState(isChip, pe.isEnabled() ? Txt.s(R.string.packet_aprs_chip_is, pe.isStatus()) : Txt.s(R.string.packet_pkt_is_off), pe.isEnabled());

        // Tab colors and outlines are repainted only when the selected tab differs from the one
        // last painted.
        if (tabShown != tab) {
            tabShown = tab;
            for (int i = 0; i < 3; i++) {
                tabs[i].setTextColor(i == tab ? 0xFF7CF5AE : 0xFF8DA2B8);
                tabs[i].setBackground(i == tab ? Neo.outline(c, 0xFF2BEA7A, 24, 10, 1) : null);
            }
        }

        long changes = pe.store().changes();
        // Statistics and chips above update on every call, but an unchanged store leaves the list
        // views untouched.
        if (changes == shownChanges) return;
        shownChanges = changes;
        // One fetch of up to 300 entries serves both the live and messages tabs; the stations tab
        // reads its own list.
        List<com.zalbemex.radio.pkt.PacketStore.LogEntry> log = pe.store().aprsLog(300);
        list.removeAllViews();
        if (tab == 0) showLive(log);
        else if (tab == 1) showStations();
        else showMessages(log);
    }

    private void showLive(List<com.zalbemex.radio.pkt.PacketStore.LogEntry> log) {
        long since = since();
        int shown = 0;
        boolean divider = false;
        for (com.zalbemex.radio.pkt.PacketStore.LogEntry e : log) {
            // The post-increment counts the entry before the check, so at most 120 rows are drawn.
            // On the first entry, shown is already 1.
            if (shown++ >= 120) break;
            if (!divider && e.ts < since) {
                divider = true;
                // If the very first entry is already older than since, shown is 1 and the "nothing
                // new, earlier" caption is used instead of the plain "earlier".
                TextView t = Neo.caps(c, shown == 1 ? Txt.s(R.string.packet_aprs_earlier_nothing) : Txt.s(R.string.packet_aprs_earlier));
                t.setPadding(dp(4), dp(10), 0, dp(6));
                list.addView(t);
            }
            // The arrow and recipient appear only when the entry has a non-empty recipient.
            String dir = e.to != null && !e.to.isEmpty() ? e.from + " → " + e.to : e.from;
            String head = icon(e) + "  " + dir;
            String text = (DateUtils.isToday(e.ts) ? hm : dhm).format(new Date(e.ts)) + "   "
                    + kindName(e) + (e.text == null || e.text.isEmpty() ? "" : "\n" + e.text);
            // Own entries are amber; transmitted kinds (ending in "-tx") and beacons are violet;
            // everything else is cyan.
            int color = e.mine ? 0xFFFFB020
                    : e.kind.endsWith("-tx") || e.kind.equals("beacon") ? 0xFFC9B3FF : 0xFF19D3FF;
            row(head, text, color, null);
        }
        // Since every entry is counted, shown is 0 only when the log is empty.
        if (shown == 0) empty(Txt.s(R.string.packet_aprs_live_empty));
    }

    private void showStations() {
        // Stations are capped at 200, and distance and bearing are added only when a device
        // location is known.
        List<com.zalbemex.radio.pkt.PacketStore.Station> stations = pe.store().stations(200);
        Location here = svc.lastKnownLocation();
        for (com.zalbemex.radio.pkt.PacketStore.Station s : stations) {
            String where = "";
            if (here != null) {
                float[] res = new float[2];
                // res[0] receives the distance in metres and res[1] the initial bearing in
                // degrees, which may be negative; compass handles that.
                Location.distanceBetween(here.getLatitude(), here.getLongitude(), s.lat, s.lon, res);
                where = "   " + GeoUtil.dist(res[0]) + " " + compass(res[1]);
            }
            List<String> sub = new ArrayList<>();
            sub.add(ago(s.lastTs));
            if (s.count > 1) sub.add(Txt.s(R.string.packet_aprs_heard_n, s.count));
            if (s.speedKmh >= 0) sub.add(GeoUtil.speed(s.speedKmh));  // отрицательная скорость — нет данных
            // An altitude of exactly 0 is treated as absent and not shown.
            if (s.alt != 0) sub.add(GeoUtil.alt(s.alt));
            if (!s.via.isEmpty()) sub.add(Txt.s(R.string.packet_pkt_station_via, s.via));
            // тап по позывному — карточка контакта, тап по строке — станция на карте
            Runnable open = () -> ContactEditor.open(c, svc,
                    ContactEditor.Identity.call(s.call).at(s.lat, s.lon, s.lastTs, "APRS"), null);
            String head = "📍  " + s.call + where;
            String text = String.join(" · ", sub) + (s.comment.isEmpty() ? "" : "\n" + s.comment);
            row(head, text, 0xFF19D3FF, open, () -> {
                try {
                    // Locale.US keeps a dot as the decimal separator in the geo URI, and the
                    // callsign label is URI-encoded.
                    String uri = String.format(Locale.US, "geo:%f,%f?q=%f,%f(%s)",
                            s.lat, s.lon, s.lat, s.lon, Uri.encode(s.call));
                    c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                } catch (Throwable t) { toast(Txt.s(R.string.packet_pkt_no_map_app)); }
            });
        }
        if (stations.isEmpty()) empty(Txt.s(R.string.packet_aprs_stations_empty));
    }

    /**
     * Сообщения, ACK/REJ и гейтованные пакеты. Тап по заголовку открывает карточку собеседника,
     * тап по строке входящего сообщения для меня — «Написать» ему в ответ ({@code message:PEER}).
     */
    private void showMessages(List<com.zalbemex.radio.pkt.PacketStore.LogEntry> log) {
        int shown = 0;
        for (com.zalbemex.radio.pkt.PacketStore.LogEntry e : log) {
            // Only these six kinds appear on this tab; other entries are skipped and not counted
            // toward the empty check.
            boolean isMsg = e.kind.equals("msg") || e.kind.equals("msg-tx") || e.kind.equals("ack-tx")
                    || e.kind.equals("ack") || e.kind.equals("rej") || e.kind.equals("igate-rf");
            if (!isMsg) continue;
            shown++;
            // кому отвечать: только отправителю входящего сообщения для меня
            String replyTo = (e.mine && e.kind.equals("msg")) ? e.from.replace(" (IS)", "") : null;
            // собеседник: для исходящих — получатель, иначе — отправитель без пометки " (IS)"
            String peer = (e.kind.equals("msg-tx") || e.kind.equals("ack-tx"))
                    ? e.to : e.from.replace(" (IS)", "");
            String dir = icon(e) + "  " + e.from + " → " + e.to;
            String head = e.mine && e.kind.equals("msg")
                    ? Txt.s(R.string.packet_aprs_for_you, dir) : dir;
            String text = (DateUtils.isToday(e.ts) ? hm : dhm).format(new Date(e.ts)) + "   "
                    + kindName(e) + (e.text == null || e.text.isEmpty() ? "" : "\n" + e.text)
                    + (replyTo == null ? "" : "\n" + Txt.s(R.string.packet_aprs_tap_reply));
            int color = e.mine ? 0xFFFFB020
                    : e.kind.equals("msg-tx") ? 0xFFC9B3FF : 0xFF19D3FF;
            // With no peer, the header gets no action and stays unclickable.
            Runnable openContact = peer != null && !peer.isEmpty()
                    ? () -> ContactEditor.open(c, svc, ContactEditor.Identity.call(peer), null) : null;
            // Only incoming messages addressed to me get a row tap, which opens the composer
            // prefilled for the sender.
            Runnable openComposer = replyTo == null ? null
                    : () -> PktDialog.sheet(c, svc, "message:" + replyTo);
            row(head, text, color, openContact, openComposer);
        }
        // The empty hint differs depending on whether auto-acknowledge is on.
        if (shown == 0) empty(Txt.s(pe.autoAck()
                ? R.string.packet_aprs_msgs_empty_ack : R.string.packet_aprs_msgs_empty));
    }

    /** Строка без действия по заголовку; {@code onRowClick} — действие по всей строке. */
    private void row(String head, String text, int accentColor, Runnable onRowClick) {
        // Passes null for the header action so only the whole row reacts.
        row(head, text, accentColor, null, onRowClick);
    }

    /**
     * Строка ленты/станций/сообщений. {@code onClick} — тап по заголовку, {@code onRowClick} —
     * тап по всей строке.
     */
    private void row(String title, String text, int accentColor,
                     Runnable onClick, Runnable onRowClick) {
        LinearLayout row = new LinearLayout(c);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackground(Neo.rowCard(c));
        row.setPadding(dp(12), dp(8), dp(12), dp(8));
        TextView head = Neo.text(c, title, accentColor, 15, Neo.uiSemi(c));
        row.addView(head);
        // The header is made clickable only when it has its own action; otherwise taps on it fall
        // through to the row listener.
        if (onClick != null) {
            head.setClickable(true);
            head.setOnClickListener(v -> onClick.run());
        }
        TextView body = Neo.text(c, text, 0xFFCFE0EE, 13, Neo.uiMedium(c));
        body.setPadding(0, dp(2), 0, 0);
        row.addView(body);
        if (onRowClick != null) {
            row.setClickable(true);
            row.setOnClickListener(v -> onRowClick.run());
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A 6dp bottom margin separates consecutive cards in the list.
        lp.bottomMargin = dp(6);
        list.addView(row, lp);
    }

    private void empty(String text) {
        TextView t = Neo.sheetHint(c, text);
        t.setPadding(dp(4), dp(18), dp(4), 0);
        // Added to the same list as rows, so the next rebuild's removeAllViews clears it too.
        list.addView(t);
    }

    /**
     * Returns the number view so refresh can update the value later. Cells use weight 1 to share
     * the row width equally.
     */
    private TextView stat(LinearLayout into, String caption) {
        LinearLayout cell = new LinearLayout(c);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        cell.setBackground(Neo.card(c, 0x2919D3FF, 10));
        cell.setPadding(dp(4), dp(8), dp(4), dp(8));
        TextView n = Neo.text(c, "0", 0xFFE2EDF7, 20, Neo.display(c));
        n.setGravity(Gravity.CENTER);
        n.setSingleLine(true);
        TextView label = Neo.text(c, caption, 0xFF6F849A, 10.5f, Neo.ui(c));
        label.setGravity(Gravity.CENTER);
        Neo.tracking(label, 0.08f);
        label.setSingleLine(true);
        cell.addView(n);
        cell.addView(label);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMargins(dp(2), 0, dp(2), 0);
        into.addView(cell, lp);
        return n;
    }

    /**
     * Starts empty; chipState fills the text and styling on the first refresh.
     */
    private TextView chip(LinearLayout into) {
        TextView t = Neo.text(c, "", 0xFF8DA2B8, 13, Neo.uiSemi(c));
        t.setPadding(dp(12), dp(6), dp(12), dp(6));
        t.setSingleLine(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.rightMargin = dp(6);
        into.addView(t, lp);
        return t;
    }

    private void chipState(TextView t, String text, boolean on) {
        set(t, text);
        // The tag holds the last painted state and is null on first use, so the first call always
        // paints.
        if (Boolean.valueOf(on).equals(t.getTag())) return; // цвет и фон меняем только при смене состояния
        t.setTag(Boolean.valueOf(on));
        t.setTextColor(on ? 0xFF7CF5AE : 0xFF8DA2B8);
        t.setBackground(Neo.outline(c, on ? 0xFF2BEA7A : 0xFF3E5468, on ? 34 : 16, 14, 1));
    }

    private void scrollTop() {
        // Posting defers the scroll until the rebuilt list has been laid out.
        scroll.post(() -> scroll.scrollTo(0, 0));
    }

    private static String icon(com.zalbemex.radio.pkt.PacketStore.LogEntry e) {
        // Maps a log kind to its list icon; unknown kinds get the neutral square.
        switch (e.kind) {
            case "msg": return e.mine ? "✉️" : "💬";
            case "msg-tx": return "⬆️";
            case "ack-tx": case "ack": return "✅";
            case "rej": return "⛔";
            case "beacon": case "is-beacon": return "📡";
            case "digi": return "🔁";
            case "igate-rf": return "🌐";
            case "pos": return "📍";
            case "object": return "📌";
            case "status": return "ℹ️";
            default: return "▫️";
        }
    }

    private static String kindName(com.zalbemex.radio.pkt.PacketStore.LogEntry e) {
        // Unknown kinds fall back to the generic packet label, matching the icon fallback.
        switch (e.kind) {
            case "msg": return Txt.s(e.mine ? R.string.packet_aprs_kind_msg_mine : R.string.packet_aprs_kind_msg);
            case "msg-tx": return Txt.s(R.string.packet_aprs_kind_msg_tx);
            case "ack-tx": return Txt.s(R.string.packet_aprs_kind_ack_tx);
            case "ack": return Txt.s(R.string.packet_aprs_kind_ack);
            case "rej": return Txt.s(R.string.packet_aprs_kind_rej);
            case "beacon": return Txt.s(R.string.packet_aprs_kind_beacon);
            case "is-beacon": return Txt.s(R.string.packet_aprs_kind_is_beacon);
            case "digi": return Txt.s(R.string.packet_aprs_kind_digi);
            case "igate-rf": return Txt.s(R.string.packet_aprs_kind_igate);
            case "pos": return Txt.s(R.string.packet_aprs_kind_pos);
            case "object": return Txt.s(R.string.packet_aprs_kind_object);
            case "status": return Txt.s(R.string.packet_aprs_kind_status);
            default: return Txt.s(R.string.packet_aprs_kind_packet);
        }
    }

    private static String compass(float bearing) {
        String[] sector = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // The bearing is normalised to 0..360, divided into 45° sectors and rounded, and %8 folds
        // 360 back to N. Examples: −100 → 260 → 5.78 → 6 → W; 350 → 7.78 → 8 → N; 22.5 → 0.5
        // rounds up → NE.
        return sector[(int) Math.round(((bearing + 360) % 360) / 45.0) % 8];
    }
}
