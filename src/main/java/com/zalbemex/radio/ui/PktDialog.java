/*
 * Builds the Packet sheet and its sub-sheets as Android dialogs over a RadioService and its
 * PacketEngine, and turns each tap into an engine or service call. Those calls return a message
 * string, and the sheet shows it as a toast. show() builds the main sheet in open(), which adds
 * views top to bottom and tags them with mode labels through gate() and section(). Only after that
 * does hideRestricted() prune the forbidden ones, and then the dialog is shown. sheet() opens one
 * sub-sheet directly. Every sub-sheet reuses the same instance and its small view builders,
 * keeping the main dialog in dlg and the newest sub-sheet in sub.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.DeviceProfile;
import com.zalbemex.MainActivity;
import com.zalbemex.PacketEngine;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.Restricted;
import com.zalbemex.Restriction;
import com.zalbemex.Scheduler;
import com.zalbemex.Station;
import com.solravio.DtmfRemote;
import com.solravio.NetStore;
import com.solravio.Pota;
import com.solravio.Satellites;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.pkt.PacketStore;
import com.zalbemex.radio.pkt.SSTVEncoder;
import com.zalbemex.radio.pkt.StationsGpx;
import com.zalbemex.radio.region.Region;
import com.zalbemex.radio.repeaters.GeoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Лист «Пакет»: APRS (сообщения, маяки, KISS, APRS-IS), текстовые и прочие цифровые режимы
 * и вспомогательные листы к ним.
 */
public final class PktDialog {

    /**
     * Used for every view, toast and activity start; navigation calls also check whether it is a
     * MainActivity before casting.
     */
    private final Context c;
    private final RadioService svc;
    private final PacketEngine pe;
    /**
     * Scale factor from Theme.dp, multiplied into every pixel size through dp().
     */
    private final float d;
    /**
     * dlg is assigned only in open(), so it stays null when a sheet is opened through sheet(). sub
     * holds only the newest sub-sheet: each sub-sheet overwrites it, so Send and Cancel handlers
     * dismiss whichever sub-sheet was shown last.
     */
    private AlertDialog dlg, sub;
    /** Метка режима для карточки/кнопки — по ней hideRestricted() прячет запрещённое. */
    private final Map<View, String> gates = new IdentityHashMap<>();
    /** Заголовки разделов листа. */
    private final Set<View> sections = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Private: callers go through show() or sheet(), which both return early when svc.packet() is
     * null, so pe is non-null for the life of the object.
     */
    private PktDialog(Context c, RadioService svc) {
        this.c = c;
        this.svc = svc;
        this.pe = svc.packet();
        this.d = Theme.dp(c);
    }

    /** Открыть отдельный лист Пакета по имени действия. */
    public static void sheet(Context c, RadioService svc, String action) {
        // Without a packet engine nothing opens and no toast is shown.
        if (svc.packet() == null) return;
        PktDialog d = new PktDialog(c, svc);
        // Only "sstvSend" is checked against the "sstv" mode; every other action, "settings"
        // included, is checked against "aprs" before anything opens.
        String mode = action.equals("sstvSend") ? "sstv" : "aprs";
        if (!svc.modeAllowed(mode)) {
            Toast.makeText(c, Restricted.refused(), Toast.LENGTH_SHORT).show();
            return;
        }
        // "message:ABC" prefills the recipient with "ABC", the text after the 8-character prefix;
        // plain "message" opens an empty form. An action matching no branch does nothing.
        if (action.startsWith("message")) {
            String to = action.startsWith("message:") ? action.substring(8) : "";
            d.message(to);
        } else if (action.equals("settings")) d.settings();
        else if (action.equals("sstvSend")) d.sstvSend();
    }

    /** Закрыть лист и уйти на экран режима. */
    private void openScreen() {
        // Relies on dlg being set, so it is called only from buttons built in open(). Outside a
        // MainActivity the sheet just closes.
        dlg.dismiss();
        if (c instanceof MainActivity)
            ((MainActivity) c).openModeScreen();
    }

    /** Открыть лист Пакета. */
    public static void show(Context c, RadioService svc) {
        // With no packet engine the call does nothing at all.
        if (svc.packet() != null) new PktDialog(c, svc).open();
    }

    /**
     * Every row is built and tagged first, and restriction filtering runs once at the end. A new
     * row therefore only needs a gate() of its own, or a gated section() above it, to be hidden
     * correctly.
     */
    private void open() {
        LinearLayout root = page(Txt.s(R.string.packet_pkt_title), "pkt");
        if (c instanceof MainActivity && svc.profile().appTxAudible)
            root.addView(hint(Txt.s(R.string.packet_pkt_tx_audible)));

        // Уже запущенные режимы — сверху, по две кнопки в ряд, каждая ведёт в свой экран.
        if (c instanceof MainActivity) {
            // Each entry is read as [0] = mode key, used both for openMode() and as the button's
            // gate label, and [1] = button caption.
            List<String[]> running = ((MainActivity) c).runningModes();
            if (!running.isEmpty()) {
                root.addView(section(Txt.s(R.string.packet_pkt_running_now)));
                // Steps by two and the inner loop stops at min(size, i + 2), so five running modes
                // give rows of 2, 2 and 1 buttons.
                for (int i = 0; i < running.size(); i += 2) {
                    LinearLayout r = row();
                    for (int j = i; j < Math.min(running.size(), i + 2); j++) {
                        final String target = running.get(j)[0];
                        gate(button(r, running.get(j)[1] + "  \u203a", Theme.PKT, v -> {
                            dlg.dismiss();
                            ((MainActivity) c).openMode(target);
                        }), target);
                    }
                    root.addView(r);
                }
            }
        }

        // The M17 header is gated "m17"; the button row and hint below have no label of their own,
        // so they inherit it in hideRestricted().
        root.addView(gate(section(Txt.s(R.string.packet_pkt_digital_voice)), "m17"));
        LinearLayout m17Row = row();
        // Caption reflects the running state at build time. A tap starts the receiver only if it
        // is not already running; a non-null error from setM17 is toasted and keeps the sheet open
        // instead of navigating.
        button(m17Row, Txt.s(svc.m17Running() ? R.string.packet_pkt_m17_listening : R.string.packet_pkt_m17_receive),
                Theme.SOFTSQ, v -> {
                    if (!svc.m17Running()) { String err = svc.setM17(true); if (err != null) { toast(err); return; } }
                    dlg.dismiss();
                    if (c instanceof MainActivity) ((MainActivity) c).openM17();
                });
        root.addView(m17Row);
        root.addView(hint(Txt.s(R.string.packet_pkt_m17_hint)));

        // ── APRS ─────────────────────────────────────────
        root.addView(gate(section("APRS"), "aprs"));
        // The status line follows the APRS header without its own gate, so it is hidden or kept
        // together with the "aprs" label.
        root.addView(status());
        LinearLayout txRow = row();
        // pstn is reused below to choose the "here" or "away" wording of the auto-beacon and
        // passive-decode hints.
        boolean pstn = svc.aprsTunable();
        String aprsMhz = Region.mhzShown(svc.aprsHz());
        // The monitor button exists when the APRS frequency is tunable, or while monitoring is
        // already on, so a running monitor can always be stopped.
        if (pstn || pe.monitoring())
            button(txRow, pe.monitoring() ? Txt.s(R.string.packet_pkt_stop_monitoring)
                            : Txt.s(R.string.packet_pkt_monitor, aprsMhz), Theme.PKT, v -> {
                // wasOn is true when monitoring was off, so it is the new state requested from
                // aprsMonitor(); its returned warning is passed to toast(), which skips null.
                boolean wasOn = !pe.monitoring();
                String warn = svc.aprsMonitor(wasOn);
                toast(warn);
                // Включил — с листа в экран режима, выключил — просто закрыть лист.
                if (wasOn) openScreen(); else dlg.dismiss();
            });
        // KISS toggle. On start, markModeStart() runs only if APRS monitoring is not already
        // running. After either branch aprsMonitor() is re-applied with the current monitoring
        // flag, and the mode screen opens only if KISS ended up active.
        gate(button(txRow, Txt.s(pe.kiss().isActive() ? R.string.packet_pkt_kiss_stop : R.string.packet_pkt_kiss),
                Theme.PKT, v -> {
            if (pe.kiss().isActive()) { pe.kissStop(); toast(Txt.s(R.string.packet_pkt_kiss_stopped)); }
            else {
                if (!pe.monitoring()) svc.markModeStart();
                String warn = pe.kissStart(); toast(warn != null ? warn : Txt.s(R.string.packet_pkt_kiss_on, pe.kissPort()));
            }
            svc.aprsMonitor(pe.monitoring());
            if (pe.kiss().isActive()) openScreen(); else dlg.dismiss();
        }), "kiss");
        root.addView(txRow);
        LinearLayout r1 = row();
        // The no-argument message() opens the form with an empty recipient.
        button(r1, Txt.s(R.string.packet_pkt_send_message), Theme.VFO, v -> message());
        button(r1, Txt.s(R.string.packet_pkt_position_beacon), Theme.VFO, v -> {
            // Each send call on this sheet returns null on success and a reason string otherwise;
            // the toast shows either the queued text or that reason.
            String miss = pe.sendBeacon();
            toast(miss == null ? Txt.s(R.string.packet_pkt_beacon_queued) : miss);
        });
        root.addView(r1);
        LinearLayout tb = row();
        // The test-beacon picker has two items: index 1 sends the test beacon with position, index
        // 0 without.
        button(tb, Txt.s(R.string.packet_pkt_test_beacon), Theme.VFO, v -> new AlertDialog.Builder(c)
                .setTitle(Txt.s(R.string.packet_pkt_test_beacon_title))
                .setItems(new String[]{Txt.s(R.string.packet_pkt_test_beacon_none),
                                       Txt.s(R.string.packet_pkt_test_beacon_pos)}, (d, w) -> {
                    String miss = pe.sendTestBeacon(w == 1);
                    toast(miss == null ? Txt.s(R.string.packet_pkt_test_beacon_queued) : miss);
                }).setNegativeButton(Txt.s(R.string.common_cancel), null).show());
        root.addView(tb);
        LinearLayout r1b = row();
        button(r1b, Txt.s(R.string.packet_pkt_object), Theme.VFO, v -> objectSheet());
        button(r1b, Txt.s(R.string.packet_pkt_bulletin), Theme.VFO, v -> bulletinSheet());
        root.addView(r1b);
        LinearLayout r1c = row();
        button(r1c, Txt.s(R.string.packet_pkt_telemetry), Theme.VFO, v -> {
            String miss = pe.sendTelemetry();
            toast(miss == null ? Txt.s(R.string.packet_pkt_telemetry_queued) : miss);
        });
        if (pe.hasBarometer())   // без барометра погоду слать нечем — кнопки нет
            button(r1c, Txt.s(R.string.packet_pkt_weather), Theme.VFO, v -> {
                String miss = pe.sendWeather();
                toast(miss == null ? Txt.s(R.string.packet_pkt_weather_queued) : miss);
            });
        root.addView(r1c);
        LinearLayout sr = row();
        // The caption names the tracked satellite when satState() is non-null, otherwise it offers
        // the pass list.
        button(sr, svc.satState() != null ? Txt.s(R.string.packet_pkt_sat_tracking, svc.satState().name)
                                          : Txt.s(R.string.packet_pkt_sat_passes), Theme.PKT, v -> {
            dlg.dismiss(); SatelliteDialog.show(c, svc);
        });
        // The whole row is gated "satellites", so its button inherits that label rather than the
        // APRS one.
        root.addView(gate(sr, "satellites"));
        LinearLayout scope = row();
        if (svc.profile().rssi)   // без RSSI спектру нечего мерить
            button(scope, Txt.s(R.string.packet_pkt_band_scope), Theme.PKT, v -> {
                dlg.dismiss();
                if (c instanceof MainActivity) ((MainActivity) c).openBandScope();
            });
        // Without RSSI the row stays empty but is still added. hideRestricted() then judges it as
        // a single view under the "scope" label.
        root.addView(gate(scope, "scope"));
        LinearLayout logrow = row();
        gate(button(logrow, Txt.s(R.string.packet_pkt_conditions), Theme.PKT, v -> {
            dlg.dismiss(); ConditionsDialog.show(c, svc);
        }), "conditions");
        button(logrow, Txt.s(R.string.packet_pkt_decode_recording), Theme.PKT, v -> {
            dlg.dismiss(); RecordingsDialog.show(c, svc, "aprs");
        });
        root.addView(logrow);
        // МКС APRS: старт/стоп слежения (режим спутника 1) и маяк через МКС.
        LinearLayout iss = row();
        boolean inIss = svc.satMode() == 1;
        // The ISS APRS frequency is looked up under the key "issAprs", with the literal as
        // fallback. inBands() then decides whether the beacon button exists and whether the row is
        // shown.
        long issHz = Satellites.issHz(c, "issAprs", 437825000L);
        String issLabel = Txt.freqMhz(issHz, 3);
        boolean hereReachable = DeviceProfile.inBands(issHz);
        String issText = inIss ? Txt.s(R.string.packet_pkt_iss_aprs_stop) : Txt.s(R.string.packet_pkt_iss_aprs, issLabel);
        button(iss, issText, Theme.PKT, v -> {
            // inIss is captured when the sheet is built, so the button acts on the state it shows.
            // On start, an error from startIssMode(1) is toasted and the sheet stays; otherwise
            // setIssRepeat(1) runs and the mode screen opens.
            if (inIss) {
                svc.endSatTracking();
                toast(Txt.s(R.string.packet_pkt_iss_aprs_stopped));
                dlg.dismiss();
            } else {
                String err = svc.startIssMode(1);
                if (err != null) { toast(err); return; }
                svc.setIssRepeat(1);
                openScreen();
            }
        });
        if (hereReachable)
            button(iss, Txt.s(R.string.packet_pkt_iss_beacon), Theme.VFO, v -> toast(svc.issBeacon()));
        // Вне диапазона радио ряд показывается только ради кнопки стопа.
        if (hereReachable || inIss) root.addView(gate(iss, "satellites+aprs"));
        // Labels indexed by the auto-beacon setting: 0 off, 1 every beaconMin() minutes, 2 smart.
        String[] beaconModes = {Txt.s(R.string.packet_pkt_auto_off), Txt.s(R.string.packet_pkt_auto_every, pe.beaconMin()),
                Txt.s(R.string.packet_pkt_auto_smart)};
        List<String> bits = new ArrayList<>();
        // Clamped to 0..2 so an out-of-range stored value still picks a label: 5 becomes 2, −1
        // becomes 0.
        bits.add(beaconModes[Math.max(0, Math.min(2, pe.autoBeacon()))]);
        if (pe.telemetryOn()) bits.add(Txt.s(R.string.packet_pkt_auto_telemetry));
        if (pe.weatherOn()) bits.add(Txt.s(R.string.packet_pkt_auto_weather));
        // The beacon label plus the optional telemetry and weather labels are joined with the
        // localized list separator, then placed in the "here" or "away" wording chosen by pstn,
        // together with the APRS frequency.
        String autoWhere = Txt.s(pstn ? R.string.packet_pkt_auto_here : R.string.packet_pkt_auto_away,
                list(bits), aprsMhz);
        // The iGate note and the groups note are null when off or empty; sentences() drops nulls,
        // so the hint holds only the parts that apply.
        String igateNote = pe.txIgate()
                ? Txt.p(R.plurals.packet_pkt_igate_on, pe.gatedToRfCount(), pe.gatedToRfCount()) : null;
        String afterBusy = pe.groups().isEmpty() ? null
                : Txt.s(R.string.packet_pkt_groups, String.join(", ", pe.groups()));
        root.addView(hint(sentences(autoWhere, igateNote, afterBusy)));

        // ── APRS-IS ────────────────────
        LinearLayout is = row();
        // APRS-IS toggle. Stopping always reports "off". Starting toasts either isStart()'s error
        // or a "connecting" text with the server name. The sheet closes in both cases.
        button(is, Txt.s(pe.isEnabled() ? R.string.packet_pkt_is_stop : R.string.packet_pkt_is_start), Theme.PKT, v -> {
            String msg;
            if (pe.isEnabled()) { pe.isStop(); msg = Txt.s(R.string.packet_pkt_is_off); }
            else { String err = pe.isStart(); msg = err != null ? err : Txt.s(R.string.packet_pkt_is_connecting, pe.isServer()); }
            toast(msg);
            dlg.dismiss();
        });
        root.addView(gate(is, "aprsis"));
        // These rows still sit under the APRS header, so they carry their own "aprsis" label;
        // without it they would inherit "aprs".
        root.addView(gate(hint(Txt.s(R.string.packet_pkt_is_hint, pe.isStatus())), "aprsis"));

        // ── Станции и журнал ─────────────────────────────────────────────────
        LinearLayout log = row();
        // The station count in the caption is read from the store when the sheet is built.
        button(log, Txt.s(R.string.packet_pkt_stations_n, pe.store().stationCount()), Theme.SOFTSQ, v -> stations());
        button(log, Txt.s(R.string.packet_pkt_aprs_log), Theme.SOFTSQ, v -> aprsLog());
        root.addView(log);
        LinearLayout extra = row();
        button(extra, Txt.s(R.string.packet_pkt_bulletins), Theme.SOFTSQ, v -> bulletinsHeard());
        button(extra, Txt.s(R.string.packet_pkt_settings), Theme.MON, v -> settings());
        root.addView(extra);
        // Passive modes 2 and 1 have their own texts; any other value, 0 included, uses the "none"
        // wording.
        String pm = Txt.s(pe.passiveMode() == 2 ? R.string.packet_pkt_passive_every
                : pe.passiveMode() == 1 ? R.string.packet_pkt_passive_flagged : R.string.packet_pkt_passive_none);
        // Four wordings from digipeat × pstn, each filled with the passive-mode text and the APRS
        // frequency.
        String robotNote = Txt.s(pe.digipeat()
                ? (pstn ? R.string.packet_pkt_passive_here_digi : R.string.packet_pkt_passive_away_digi)
                : (pstn ? R.string.packet_pkt_passive_here : R.string.packet_pkt_passive_away), pm, aprsMhz);
        root.addView(hint(robotNote));

        root.addView(gate(section(Txt.s(R.string.packet_pkt_parrot_section)), "parrot"));
        LinearLayout pr = row();
        // parrotOn is captured at build time. The tap requests the opposite state, then reads the
        // live state to decide between the mode screen and closing.
        boolean parrotOn = svc.parrot().enabled();
        button(pr, Txt.s(parrotOn ? R.string.packet_pkt_parrot_stop : R.string.packet_pkt_parrot_start), Theme.PKT, v -> {
            String warn = svc.setParrot(!parrotOn); toast(warn);
            if (svc.parrot().enabled()) openScreen(); else dlg.dismiss();
        });
        root.addView(pr);
        root.addView(hint(sentences(parrotOn ? Txt.s(R.string.packet_pkt_parrot_on, svc.parrot().played()) : null,
                Txt.s(R.string.packet_pkt_parrot_hint))));

        // ── Текстовые режимы ───────────
        root.addView(section(Txt.s(R.string.packet_pkt_text_modes)));
        // The text-modes header has no gate, so each button in this row and the hint below carry
        // their own labels.
        LinearLayout tm = row();
        gate(button(tm, Txt.s(R.string.packet_pkt_rtty_psk), Theme.SOFTSQ, v -> {
            dlg.dismiss(); TextModesDialog.show(c, svc);
        }), "textmodes");
        // FT8 is started only when not running, without checking for an error, and then the FT8
        // screen opens in a MainActivity.
        gate(button(tm, Txt.s(svc.ft8Running() ? R.string.packet_pkt_ft8_running : R.string.packet_pkt_ft8),
                Theme.SOFTSQ, v -> {
            if (!svc.ft8Running()) svc.setFt8(true);
            dlg.dismiss();
            if (c instanceof MainActivity) ((MainActivity) c).openFt8();
        }), "ft8");
        root.addView(tm);
        root.addView(gate(hint(Txt.s(R.string.packet_pkt_text_hint, pe.textStatus())), "textmodes"));

        // The terminal row and hint have no labels of their own and fall under this header's
        // "terminal" label.
        root.addView(gate(section(Txt.s(R.string.packet_pkt_terminal_section)), "terminal"));
        LinearLayout tt = row();
        button(tt, Txt.s(R.string.packet_pkt_terminal), Theme.SOFTSQ, v -> {
            dlg.dismiss(); TerminalDialog.show(c, svc);
        });
        root.addView(tt);
        root.addView(hint(Txt.s(R.string.packet_pkt_terminal_hint, pe.terminalState())));

        root.addView(gate(section(Txt.s(R.string.packet_pkt_finder_section)), "finder"));
        LinearLayout fd = row();
        // Caption priority: "listening" while the finder runs, else the found count when above
        // zero, else the plain label.
        int foundN = svc.finder().stations().size();
        button(fd, svc.finder().running() ? Txt.s(R.string.packet_pkt_finder_listening)
                 : foundN > 0 ? Txt.s(R.string.packet_pkt_finder_found, foundN) : Txt.s(R.string.packet_pkt_finder),
            Theme.SOFTSQ, v -> {
            dlg.dismiss(); PacketFinderDialog.show(c, svc);
        });
        root.addView(fd);
        root.addView(hint(Txt.s(R.string.packet_pkt_finder_hint)));

        root.addView(gate(section(Txt.s(R.string.packet_pkt_winlink_section)), "winlink"));
        LinearLayout wl = row();
        // Unread messages and the outbox count come from the Winlink store at build time.
        int unread = svc.winlink().store().unread();
        int queued = svc.winlink().store().count("outbox");
        button(wl, unread > 0 ? Txt.s(R.string.packet_pkt_winlink_new, unread)
                 : Txt.s(R.string.packet_pkt_winlink), Theme.SOFTSQ, v -> {
            dlg.dismiss(); WinlinkDialog.show(c, svc);
        });
        root.addView(wl);
        // While Winlink is busy its own state text is shown. Otherwise the hint reports an empty
        // outbox or the number of queued messages.
        String wlState = svc.winlink().busy() ? svc.winlink().state()
                : queued == 0 ? Txt.s(R.string.packet_pkt_winlink_outbox_empty)
                : Txt.s(R.string.packet_pkt_winlink_outbox, queued);
        root.addView(hint(Txt.s(R.string.packet_pkt_winlink_hint, wlState)));

        root.addView(gate(section(Txt.s(R.string.packet_pkt_exam_section)), "exam"));
        LinearLayout ex = row();
        button(ex, Txt.s(R.string.packet_pkt_exam), Theme.SOFTSQ, v -> {
            dlg.dismiss(); ExamDialog.show(c);
        });
        root.addView(ex);
        root.addView(hint(Txt.s(R.string.packet_pkt_exam_hint)));

        root.addView(gate(section(Txt.s(R.string.packet_pkt_logbook_section)), "logbook"));
        LinearLayout lb = row();
        int qsoCount = svc.logbook().count(true);
        button(lb, Txt.p(R.plurals.packet_pkt_logbook_n, qsoCount, qsoCount), Theme.SOFTSQ, v -> {
            dlg.dismiss(); LogbookDialog.show(c, svc);
        });
        // Pota.active() returning null means no activation is under way, and the plain POTA
        // caption is used.
        Pota.Activation act = Pota.active(c);
        gate(button(lb, act != null ? Txt.s(R.string.packet_pkt_activating, act.ref)
                               : Txt.s(R.string.packet_pkt_pota), Theme.SOFTSQ, v -> {
            dlg.dismiss(); PotaDialog.show(c, svc);
        }), "pota");
        root.addView(lb);
        root.addView(hint(Txt.s(R.string.packet_pkt_logbook_hint)));

        root.addView(gate(section(Txt.s(R.string.packet_pkt_fox_section)), "fox"));
        LinearLayout fx = row();
        button(fx, Txt.s(R.string.packet_pkt_fox), Theme.SOFTSQ, v -> {
            dlg.dismiss(); FoxHuntDialog.show(c, svc);
        });
        root.addView(fx);
        root.addView(hint(sentences(
                svc.foxTxOn() ? Txt.s(R.string.packet_pkt_fox_on) : null,
                Txt.s(svc.profile().rssi ? R.string.packet_pkt_fox_hint : R.string.packet_pkt_fox_hint_tx))));

        root.addView(gate(section(Txt.s(R.string.range_title)), "range"));
        LinearLayout rg = row();
        button(rg, Txt.s(R.string.range_title), Theme.PKT, v -> {
            dlg.dismiss();
            if (c instanceof MainActivity) ((MainActivity) c).openRange();
        });
        root.addView(rg);
        root.addView(hint(Txt.s(R.string.range_pkt_hint)));

        root.addView(gate(section(Txt.s(R.string.packet_pkt_forms_section)), "forms"));
        LinearLayout fs = row();
        button(fs, Txt.s(R.string.packet_pkt_forms, svc.forms().count()), Theme.SOFTSQ, v -> {
            dlg.dismiss(); FormsDialog.show(c, svc);
        });
        root.addView(fs);
        root.addView(hint(Txt.s(R.string.packet_pkt_forms_hint)));

        root.addView(gate(section(Txt.s(R.string.packet_pkt_nets_section)), "nets"));
        LinearLayout nq = row();
        button(nq, Txt.s(R.string.packet_pkt_nets_near), Theme.SOFTSQ, v -> {
            dlg.dismiss(); NetsDialog.show(c, svc);
        });
        NetStore.Net running = svc.nets().running();
        button(nq, running != null ? Txt.s(R.string.packet_pkt_net_running, running.name)
                                   : Txt.s(R.string.packet_pkt_net_control), Theme.SOFTSQ, v -> {
            dlg.dismiss(); NetDialog.show(c, svc);
        });
        root.addView(nq);
        root.addView(hint(Txt.s(R.string.packet_pkt_nets_hint)));

        root.addView(gate(section(Txt.s(R.string.packet_pkt_keyer_section)), "keyer"));
        LinearLayout kb = row();
        button(kb, Txt.s(R.string.packet_pkt_keyer), Theme.SOFTSQ, v -> { dlg.dismiss(); KeyerDialog.show(c, svc); });
        root.addView(kb);
        // Время до обязательной идентификации: минуты и секунды.
        long idLeft = svc.idDueInMs();
        // Long.MAX_VALUE marks no pending ID. A positive value shows minutes and zero-padded
        // seconds: 125000 ms gives 2 and "05". Zero or below shows the "due" text.
        String idHint = idLeft == Long.MAX_VALUE ? Txt.s(R.string.packet_pkt_id_timer_idle)
                : idLeft > 0 ? Txt.s(R.string.packet_pkt_id_within,
                    idLeft / 60000, String.format(Locale.US, "%02d", (idLeft / 1000) % 60))
                : Txt.s(R.string.packet_pkt_id_due);
        root.addView(hint(sentences(Txt.s(R.string.packet_pkt_keyer_hint), idHint)));

        root.addView(gate(section(Txt.s(R.string.packet_pkt_morse_section)), "morse"));
        LinearLayout mr = row();
        button(mr, Txt.s(R.string.packet_pkt_morse_id), Theme.VFO, v -> {
            String miss = pe.sendCwId();
            toast(miss == null ? Txt.s(R.string.packet_pkt_morse_sending, pe.callsign()) : miss);
        });
        button(mr, Txt.s(R.string.packet_pkt_morse_trainer), Theme.SOFTSQ, v -> {
            dlg.dismiss(); MorseTrainerDialog.show(c);
        });
        root.addView(mr);
        root.addView(hint(sentences(
                Txt.s(pe.cwEnabled() ? R.string.packet_pkt_morse_rx_on : R.string.packet_pkt_morse_rx_off),
                Txt.s(pe.cwIdEnabled() ? R.string.packet_pkt_morse_id_on : R.string.packet_pkt_morse_id_off))));

        root.addView(gate(section(Txt.s(R.string.packet_pkt_schedules_section)), "schedules"));
        LinearLayout sch = row();
        // The schedule count is read once when the sheet is built; zero selects the caption
        // without a number.
        int schN = Scheduler.list(c).size();
        button(sch, schN == 0 ? Txt.s(R.string.packet_pkt_schedules)
                              : Txt.s(R.string.packet_pkt_schedules_n, schN), Theme.SOFTSQ, v -> {
            dlg.dismiss(); ScheduleDialog.show(c, svc);
        });
        root.addView(sch);

        // POCSAG — раздел виден только когда сервис его показывает.
        if (svc.pagerSectionShown()) {
            root.addView(gate(section(Txt.s(R.string.packet_pkt_pager_section)), "pocsag"));
            LinearLayout pq = row();
            button(pq, Txt.s(R.string.packet_pkt_pocsag_page), Theme.PKT, v -> {
                dlg.dismiss();
                if (c instanceof MainActivity) ((MainActivity) c).openPager();
            });
            // The caption reflects the running state at build time. The tap flips the live state
            // and reads pagerRunning() again after setPager, so the toast reports the resulting
            // state. The sheet stays open.
            button(pq, Txt.s(svc.pagerRunning() ? R.string.packet_pkt_pager_stop : R.string.packet_pkt_pager_hear),
                Theme.PKT, v -> {
                String err = svc.setPager(!svc.pagerRunning());
                toast(err == null ? Txt.s(svc.pagerRunning() ? R.string.packet_pkt_pager_listening
                                                             : R.string.packet_pkt_pager_off) : err);
            });
            root.addView(pq);
            root.addView(hint(Txt.s(R.string.packet_pkt_pager_hint)));
        }

        // ── SSTV ─────────────────────────
        root.addView(gate(section(Txt.s(R.string.packet_pkt_sstv_section)), "sstv"));
        root.addView(hint("\ud83d\udd38 " + pe.sstvStatusText()));
        LinearLayout ss = row();
        // Three cases. Plain SSTV reception (satellite mode not 2) shows a stop button; ISS SSTV
        // mode 2 shows the ISS stop button; otherwise start buttons appear. The 144.5 MHz button
        // needs that frequency in the radio's bands and differs from "here" only in sstvMonitor's
        // second argument.
        if (pe.sstvRx() && svc.satMode() != 2) {
            button(ss, Txt.s(R.string.packet_pkt_sstv_stop), Theme.PKT, v -> {
                toast(svc.sstvMonitor(false, false)); dlg.dismiss();
            });
        } else if (svc.satMode() == 2) {
            button(ss, Txt.s(R.string.packet_pkt_iss_sstv_stop), Theme.PKT, v -> {
                svc.endSatTracking();
                toast(Txt.s(R.string.packet_pkt_iss_sstv_stopped));
                dlg.dismiss();
            });
        } else {
            if (DeviceProfile.inBands(144_500_000L))
                button(ss, Txt.s(R.string.packet_pkt_sstv_rx_144500), Theme.PKT, v -> {
                    toast(svc.sstvMonitor(true, true)); openScreen();
                });
            button(ss, Txt.s(R.string.packet_pkt_sstv_rx_here), Theme.PKT, v -> {
                toast(svc.sstvMonitor(true, false)); openScreen();
            });
        }
        root.addView(ss);
        // МКС SSTV (режим спутника 2) — только если частота МКС в диапазоне радио.
        if (svc.satMode() != 2 && !pe.sstvRx()
                && DeviceProfile.inBands(Satellites.issHz(c, "issSstv", 437_550_000L))) {
            LinearLayout issSstv = row();
            // The same lookup is repeated to get the frequency for the caption.
            long hz = Satellites.issHz(c, "issSstv", 437_550_000L);
            button(issSstv, Txt.s(R.string.packet_pkt_iss_sstv, Txt.freqMhz(hz, 3)), Theme.PKT, v -> {
                String err = svc.startIssMode(2);
                if (err != null) { toast(err); return; }
                svc.setIssRepeat(2);
                openScreen();
            });
            root.addView(gate(issSstv, "satellites+sstv"));
        }
        LinearLayout ss2 = row();
        button(ss2, Txt.s(R.string.packet_pkt_sstv_live), Theme.SOFTSQ, v -> sstvView());
        button(ss2, Txt.s(R.string.packet_pkt_sstv_send), Theme.VFO, v -> sstvSend());
        root.addView(ss2);
        LinearLayout dr = row();
        button(dr, Txt.s(R.string.packet_pkt_decode_recording), Theme.PKT, v -> {
            dlg.dismiss(); RecordingsDialog.show(c, svc, "sstv");
        });
        root.addView(dr);
        root.addView(hint(Txt.s(R.string.packet_pkt_sstv_hint)));

        // ── DTMF ─────────────────────────
        root.addView(gate(section("DTMF"), "dtmf"));
        // The meter line carries the same "dtmf" label so it disappears together with the section.
        root.addView(gate(new ModeMeterLine(c, svc), "dtmf"));
        LinearLayout dt = row();
        button(dt, Txt.s(R.string.packet_pkt_dtmf_send), Theme.VFO, v -> dtmfSend());
        button(dt, Txt.s(R.string.packet_pkt_dtmf_heard), Theme.SOFTSQ, v -> dtmfLog());
        button(dt, Txt.s(R.string.packet_pkt_dtmf_remote), Theme.MON, v -> remoteSheet());
        root.addView(dt);
        root.addView(hint(Txt.s(pe.dtmfEnabled() ? R.string.packet_pkt_dtmf_hint : R.string.packet_pkt_dtmf_hint_off)));

        // ── WX-тревоги (SAME на 162,4 МГц): полный раздел — только в регионе с погодным радио.
        boolean weatherRadio = Region.current(c).weatherRadio;
        // The two WX blocks exclude each other through weatherRadio. Outside a weather-radio
        // region only the log button and a hint appear, with no header, so each carries "wx"
        // directly.
        if (DeviceProfile.inBands(162_400_000L) && !weatherRadio) {
            LinearLayout wxl = row();
            button(wxl, Txt.s(R.string.packet_pkt_wx_show), Theme.REC, v -> wxLog());
            root.addView(gate(wxl, "wx"));
            root.addView(gate(hint(Txt.s(pe.wxEnabled() ? R.string.packet_pkt_wx_away_hint
                    : R.string.packet_pkt_wx_away_hint_off)), "wx"));
        }
        // Inside a weather-radio region the header carries "wx", and the log row and hint below
        // inherit it.
        if (DeviceProfile.inBands(162_400_000L) && weatherRadio) {
            root.addView(gate(section(Txt.s(R.string.packet_pkt_wx_section)), "wx"));
            root.addView(gate(new ModeMeterLine(c, svc), "wx"));
            LinearLayout wxl = row();
            button(wxl, Txt.s(R.string.packet_pkt_wx_heard), Theme.REC, v -> wxLog());
            root.addView(wxl);
            root.addView(hint(Txt.s(pe.wxEnabled() ? R.string.packet_pkt_wx_hint : R.string.packet_pkt_wx_hint_off)));
        }

        // Must run after every row is added and before dialog(root) shows the sheet, because it
        // reads the gates and sections filled while building.
        hideRestricted(root);
        dlg = dialog(root);
    }

    /** Пометить уже созданную карточку или кнопку меткой режима. */
    private <T extends View> T gate(T v, String mode) {
        // gates is an IdentityHashMap, so each view instance is its own key; gating a view again
        // overwrites its label. Returning the view allows gating inline around button() and
        // section().
        gates.put(v, mode);
        return v;
    }

    /** Убрать с готового листа всё, что текущее ограничение запрещает; опустевшие разделы — вместе с заголовком. */
    private void hideRestricted(LinearLayout root) {
        // An empty restriction leaves the sheet untouched.
        Restriction r = svc.restriction();
        if (r.isEmpty()) return;
        // Удаляем после прохода: removeView посреди цикла сдвинул бы индексы.
        List<View> remove = new ArrayList<>();
        // Walk state: the current header, its label, and whether anything visible has followed it
        // so far.
        View section = null;
        String sectionGate = null;
        boolean sectionLeft = true;   // в текущем разделе осталось что-то видимое
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // On each new header the previous one is queued for removal if nothing visible
            // followed it. The new header starts with sectionLeft false.
            if (sections.contains(child)) {
                if (section != null && !sectionLeft) remove.add(section);   // опустевший — долой
                section = child;
                sectionGate = gates.get(child);
                sectionLeft = false;
                continue;
            }
            // Своя метка строки важнее метки раздела.
            String rowGate;
            // A view's own label wins. Otherwise the header label applies, which is null before
            // the first header.
            if (gates.containsKey(child)) rowGate = gates.get(child);
            else rowGate = sectionGate;
            // Non-empty LinearLayouts are button rows and are filtered child by child; hints,
            // headers and other views are judged whole.
            if (child instanceof LinearLayout && ((LinearLayout) child).getChildCount() > 0
                    && !(child instanceof TextView)) {
                // Ряд кнопок режем покнопочно; пустой ряд уходит целиком.
                LinearLayout buttonRow = (LinearLayout) child;
                List<View> kill = new ArrayList<>();
                for (int j = 0; j < buttonRow.getChildCount(); j++) {
                    View button = buttonRow.getChildAt(j);
                    // A button's own label, else the row's, else the header's. In txRow under
                    // "aprs", the KISS button is checked as "kiss" and the monitor button as
                    // "aprs".
                    String mode = gates.containsKey(button) ? gates.get(button) : rowGate;
                    if (!r.modeAllowed(mode)) kill.add(button);
                }
                // Buttons are removed after the inner pass, for the same index reason as the outer
                // list.
                for (View k : kill) buttonRow.removeView(k);
                // A row emptied by filtering is removed and does not count as visible content of
                // its section.
                if (buttonRow.getChildCount() == 0) { remove.add(child); continue; }
                sectionLeft = true;
                continue;
            }
            if (!r.modeAllowed(rowGate)) { remove.add(child); continue; }
            sectionLeft = true;
        }
        // The last header has no following header to trigger the check, so it is checked after the
        // loop.
        if (section != null && !sectionLeft) remove.add(section);
        // Deferred removal: only now does the child order of root change.
        for (View v : remove) root.removeView(v);
    }

    private TextView status() {
        // Builds own callsign (or a no-call text), then either the monitor frequency or the
        // passive text. When KISS is active, that text is wrapped with client state and
        // received/sent frame counts.
        String me = pe.callsignSet() ? pe.myCall() : Txt.s(R.string.packet_pkt_status_no_call);
        String tune = pe.monitoring() ? Txt.s(R.string.packet_pkt_status_monitoring,
                Region.mhzShown(svc.aprsMonitorHz())) : Txt.s(R.string.packet_pkt_status_passive);
        String kiss = pe.kiss().isActive()
                ? Txt.s(R.string.packet_pkt_status_kiss, tune,
                    Txt.s(pe.kiss().clientConnected() ? R.string.packet_pkt_status_kiss_client
                            : R.string.packet_pkt_status_kiss_waiting),
                    pe.kiss().rxFrames(), pe.kiss().txFrames())
                : tune;
        return hint("\ud83d\udd38 " + me + "  \u00b7  " + kiss);
    }

    private void message() { message(""); }
    /**
     * prefillTo comes from sheet()'s "message:" action, or is empty.
     */
    private void message(String prefillTo) {
        LinearLayout root = page(Txt.s(R.string.packet_pkt_msg_title), "radio");
        TxAudibleNote.addTo(c, root, -1, svc, true);
        EditText to = field(root, Txt.s(R.string.packet_pkt_msg_to), prefillTo,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        EditText txt = field(root, Txt.s(R.string.packet_pkt_msg_text), "", InputType.TYPE_CLASS_TEXT);
        // The hint shows the callsign the message will carry (or a no-call text) and the current
        // digipeater path joined with commas.
        root.addView(hint(Txt.s(R.string.packet_pkt_msg_hint,
                pe.callsignSet() ? pe.myCall() : Txt.s(R.string.packet_pkt_msg_no_call), String.join(",", pe.path()))));
        LinearLayout r = row();
        // On failure the sheet stays open so the typed recipient and text are kept.
        button(r, Txt.s(R.string.common_send), Theme.PKT, v -> {
            String miss = pe.sendMessage(to.getText().toString(), txt.getText().toString());
            toast(miss == null ? Txt.s(R.string.packet_pkt_msg_queued) : miss);
            if (miss == null) sub.dismiss();
        });
        button(r, Txt.s(R.string.common_cancel), Theme.MON, v -> sub.dismiss());
        root.addView(r);
        root.addView(section(Txt.s(R.string.packet_pkt_gw_section)));
        LinearLayout gw = row();
        // The message sheet is dismissed first, because gateway() overwrites sub with its own
        // sheet.
        button(gw, Txt.s(R.string.packet_pkt_gw_sms), Theme.VFO, v -> { sub.dismiss(); gateway(true); });
        button(gw, Txt.s(R.string.packet_pkt_gw_email), Theme.VFO, v -> { sub.dismiss(); gateway(false); });
        root.addView(gw);
        root.addView(hint(Txt.s(R.string.packet_pkt_gw_hint)));

        sub = dialog(root);
    }

    /** Лист шлюза СМС/e-mail со счётчиком оставшихся символов. */
    private void gateway(boolean sms) {
        LinearLayout root = page(Txt.s(sms ? R.string.packet_pkt_gw_sms_title : R.string.packet_pkt_gw_email_title),
                "radio");
        TxAudibleNote.addTo(c, root, -1, svc, true);
        EditText to = field(root, Txt.s(sms ? R.string.packet_pkt_gw_phone : R.string.packet_pkt_gw_address), "",
                sms ? InputType.TYPE_CLASS_PHONE
                    : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText txt = field(root, Txt.s(R.string.packet_pkt_gw_message), "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        TextView left = hint("");
        root.addView(left);
        // Counts from the exact text that Send would build, so the counter matches what is sent. A
        // 70-character body gives n = −3 and the "too long by 3" plural.
        Runnable calc = () -> {
            String body = gatewayText(sms, to.getText().toString(), txt.getText().toString());
            int n = 67 - body.length();   // предел текста одного APRS-сообщения
            left.setText(n >= 0 ? Txt.p(R.plurals.packet_pkt_gw_left, n, n)
                                : Txt.p(R.plurals.packet_pkt_gw_too_long, -n, -n));
        };
        // Both fields trigger a recount because the target is part of the counted text.
        to.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { calc.run(); }
        });
        txt.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { calc.run(); }
        });
        // Initial run fills the counter before any typing.
        calc.run();
        root.addView(hint(Txt.s(sms ? R.string.packet_pkt_gw_sms_hint : R.string.packet_pkt_gw_email_hint)));
        LinearLayout r = row();
        button(r, Txt.s(R.string.common_send), Theme.PKT, v -> {
            String target = to.getText().toString().trim();
            // Phone rule: at least 10 digits after all non-digits are stripped, so "555-1234" with
            // 7 digits is rejected.
            if (sms && target.replaceAll("[^0-9]", "").length() < 10) {
                toast(Txt.s(R.string.packet_pkt_gw_err_phone)); return;
            }
            // For e-mail the only check is the presence of "@".
            if (!sms && !target.contains("@")) { toast(Txt.s(R.string.packet_pkt_gw_err_email)); return; }
            // Sent as an ordinary APRS message addressed to "SMSGTE" or "EMAIL-2", with the body
            // built by gatewayText().
            String miss = pe.sendMessage(sms ? "SMSGTE" : "EMAIL-2",
                    gatewayText(sms, target, txt.getText().toString()));
            toast(miss == null ? Txt.s(R.string.packet_pkt_gw_queued) : miss);
            if (miss == null) sub.dismiss();
        });
        button(r, Txt.s(R.string.common_cancel), Theme.MON, v -> sub.dismiss());
        root.addView(r);
        sub = dialog(root);
    }

    /** Текст сообщения шлюзу: «@номер текст» для СМС, «адрес текст» для e-mail. */
    public static String gatewayText(boolean sms, String target, String body) {
        // Example: sms with target "12-34-56" and body " hi " gives "@123456 hi". An empty body
        // gives "@123456", because the outer trim drops the trailing space. For e-mail the target
        // is only trimmed.
        return ((sms ? "@" + target.replaceAll("[^0-9]", "") : target.trim())
                + " " + body.trim()).trim();
    }

    /** Лист дистанционного управления по DTMF: вкл/выкл и PIN. */
    private void remoteSheet() {
        // Preferences are written directly here. on is a one-element array so the toggle row and
        // the Save lambda share one mutable flag.
        SharedPreferences pf = pe.prefs();
        LinearLayout root = page(Txt.s(R.string.packet_pkt_remote_title), "channels");
        TxAudibleNote.addTo(c, root, -1, svc, true);
        boolean[] on = {pe.remoteOn()};
        toggle(root, Txt.s(R.string.packet_pkt_remote_answer), on, 0);
        EditText pin = field(root, Txt.s(R.string.packet_pkt_remote_pin), pe.remotePin(),
                InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        StringBuilder cmds = new StringBuilder(Txt.s(R.string.packet_pkt_remote_intro)).append('\n');
        // Lists commands from index 1 to COMMANDS.length − 1, one line each: its number, then its
        // name.
        for (int i = 1; i < DtmfRemote.COMMANDS.length; i++)
            cmds.append("\n").append(i).append("   ").append(DtmfRemote.commandName(i));
        cmds.append("\n\n").append(Txt.s(R.string.packet_pkt_remote_outro));
        root.addView(hint(cmds.toString()));
        LinearLayout r = row();
        button(r, Txt.s(R.string.common_save), Theme.PKT, v -> {
            String p = pin.getText().toString().trim();
            // Включённый пульт требует PIN из 4–6 цифр.
            if (on[0] && !p.matches("[0-9]{4,6}")) {
                toast(Txt.s(R.string.packet_pkt_remote_err_pin)); return;
            }
            // Saved even when the remote is off; in that case the PIN is stored as typed, empty
            // included.
            pf.edit().putBoolean("remote", on[0]).putString("remotePin", p).apply();
            toast(Txt.s(on[0] ? R.string.packet_pkt_remote_on : R.string.packet_pkt_remote_off));
            sub.dismiss();
        });
        button(r, Txt.s(R.string.common_cancel), Theme.MON, v -> sub.dismiss());
        root.addView(r);
        sub = dialog(root);
    }

    /** Лист объекта APRS: поставить или снять объект в заданной точке. */
    private void objectSheet() {
        LinearLayout root = page(Txt.s(R.string.packet_pkt_obj_title), "radio");
        TxAudibleNote.addTo(c, root, -1, svc, true);
        EditText name = field(root, Txt.s(R.string.packet_pkt_obj_name), "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // Последняя известная точка подставляется в поле «широта, долгота».
        Location here = svc.lastKnownLocation();
        // US locale keeps a dot as decimal separator, which the comma split in objectSend() relies
        // on.
        EditText pos = field(root, Txt.s(R.string.packet_pkt_obj_position),
                here == null ? "" : String.format(Locale.US, "%.5f, %.5f",
                        here.getLatitude(), here.getLongitude()),
                InputType.TYPE_CLASS_TEXT);
        // Prefilled with "/." as the default symbol.
        EditText sym = field(root, Txt.s(R.string.packet_pkt_obj_symbol), "/.",
                InputType.TYPE_CLASS_TEXT);
        EditText com = field(root, Txt.s(R.string.packet_pkt_obj_comment), "",
                InputType.TYPE_CLASS_TEXT);
        root.addView(hint(Txt.s(R.string.packet_pkt_obj_hint)));
        LinearLayout r = row();
        // Place and Remove share objectSend() and differ only in the alive flag.
        button(r, Txt.s(R.string.packet_pkt_obj_place), Theme.PKT, v -> objectSend(name, pos, sym, com, true));
        button(r, Txt.s(R.string.packet_pkt_obj_remove), Theme.REC, v -> objectSend(name, pos, sym, com, false));
        button(r, Txt.s(R.string.common_cancel), Theme.MON, v -> sub.dismiss());
        root.addView(r);
        sub = dialog(root);
    }

    private void objectSend(EditText name, EditText pos, EditText sym, EditText com, boolean alive) {
        try {
            // Expects "lat, lon": "55.7, 37.6" gives 55.7 and 37.6. A missing comma throws an
            // index error and bad numbers throw NumberFormatException; the catch turns every
            // Throwable from this block into the position error.
            String[] p = pos.getText().toString().split(",");
            double lat = Double.parseDouble(p[0].trim());
            double lon = Double.parseDouble(p[1].trim());
            // Out-of-range coordinates take the same error path as unparsable ones.
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) throw new NumberFormatException();
            String miss = pe.sendObject(name.getText().toString(), alive, lat, lon,
                    sym.getText().toString().trim(), com.getText().toString());
            toast(miss == null ? Txt.s(alive ? R.string.packet_pkt_obj_queued : R.string.packet_pkt_obj_removal_queued) : miss);
            // On failure the sheet stays open with the entered values.
            if (miss == null) sub.dismiss();
        } catch (Throwable t) { toast(Txt.s(R.string.packet_pkt_obj_err_position)); }
    }

    /** Лист бюллетеня: номер и текст. */
    private void bulletinSheet() {
        LinearLayout root = page(Txt.s(R.string.packet_pkt_bln_title), "radio");
        TxAudibleNote.addTo(c, root, -1, svc, true);
        EditText num = field(root, Txt.s(R.string.packet_pkt_bln_number), "0", InputType.TYPE_CLASS_NUMBER);
        EditText txt = field(root, Txt.s(R.string.packet_pkt_bln_text), "", InputType.TYPE_CLASS_TEXT);
        root.addView(hint(Txt.s(R.string.packet_pkt_bln_hint)));
        LinearLayout r = row();
        button(r, Txt.s(R.string.common_send), Theme.PKT, v -> {
            // An empty or unparsable number falls back to 0.
            int n; try { n = Integer.parseInt(num.getText().toString().trim()); } catch (Throwable t) { n = 0; }
            String miss = pe.sendBulletin(n, txt.getText().toString());
            toast(miss == null ? Txt.s(R.string.packet_pkt_bln_queued) : miss);
            if (miss == null) sub.dismiss();
        });
        button(r, Txt.s(R.string.common_cancel), Theme.MON, v -> sub.dismiss());
        root.addView(r);
        sub = dialog(root);
    }

    /** Принятые бюллетени. */
    private void bulletinsHeard() {
        LinearLayout root = page(Txt.s(R.string.packet_pkt_blnheard_title), "radio");
        // At most 100 received bulletins; an empty list shows only the hint.
        List<PacketStore.LogEntry> list = pe.bulletins(100);
        if (list.isEmpty()) root.addView(hint(Txt.s(R.string.packet_pkt_blnheard_empty)));
        SimpleDateFormat f = Txt.dates("MM-dd HH:mm", "MMddHHmm");
        for (PacketStore.LogEntry e : list) {
            LinearLayout card = shell();
            // Caption from the resource filled with recipient and sender.
            card.addView(Neo.label(c, Txt.s(R.string.packet_pkt_blnheard_row, e.to, e.from), 0xFFFFD54F, 14, true));
            card.addView(Neo.label(c, f.format(new Date(e.ts)) + "  " + e.text, 0xFFBFC8D0, 13, false));
            root.addView(card);
        }
        sub = dialog(root);
    }

    /** DTMF-пульт: набор клавишами, передача и сохранённые наборы. */
    private void dtmfSend() {
        LinearLayout root = page(Txt.s(R.string.packet_pkt_dtmf_title), "channels");
        TxAudibleNote.addTo(c, root, -1, svc, true);
        EditText keys = field(root, Txt.s(R.string.packet_pkt_dtmf_keys), "",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // Клавиатура 4×4 с буквами A–D.
        LinearLayout pad = new LinearLayout(c);
        pad.setOrientation(LinearLayout.VERTICAL);
        // Four rows of four keys, laid out as a DTMF keypad.
        String[] digits = {"123A", "456B", "789C", "*0#D"};
        for (String rowKeys : digits) {
            LinearLayout r = row();
            for (char key : rowKeys.toCharArray()) {
                String k = String.valueOf(key);
                // k is a fresh local per key, so each lambda appends its own character.
                TextView b = button(r, k, Theme.SOFTSQ, v -> keys.append(k));
                b.setTextSize(18);
            }
            pad.addView(r);
        }
        root.addView(pad);
        LinearLayout act = row();
        button(act, Txt.s(R.string.packet_pkt_dtmf_transmit), Theme.PKT, v -> {
            String miss = pe.sendDtmf(keys.getText().toString());
            toast(miss == null ? Txt.s(R.string.packet_pkt_dtmf_queued) : miss);
            if (miss == null) sub.dismiss();
        });
        button(act, Txt.s(R.string.common_clear), Theme.MON, v -> keys.setText(""));
        // Сохранённые наборы: выбрать, сохранить текущий под именем или удалить.
        button(act, Txt.s(R.string.packet_pkt_dtmf_saved), Theme.SOFTSQ, v -> {
            // Snapshot taken when the picker opens; nm keeps the same order as items, so an index
            // picks the matching saved set.
            LinkedHashMap<String, String> m = pe.dtmfSaved();
            List<String> nm = new ArrayList<>(m.keySet());
            // One extra slot at the end holds the "save as" entry.
            String[] items = new String[nm.size() + 1];
            for (int i = 0; i < nm.size(); i++)
                items[i] = nm.get(i) + "  \u2192  " + m.get(nm.get(i));
            items[nm.size()] = Txt.s(R.string.packet_pkt_dtmf_save_as);
            new AlertDialog.Builder(c).setTitle(Txt.s(R.string.packet_pkt_dtmf_saved_title))
                    .setItems(items, (d, which) -> {
                        // An index below nm.size() loads that saved set into the field; the last
                        // index opens the naming dialog.
                        if (which < nm.size()) keys.setText(m.get(nm.get(which)));
                        else {
                            EditText nameF = new EditText(c);
                            nameF.setHint(Txt.s(R.string.packet_pkt_dtmf_name_hint));
                            new AlertDialog.Builder(c)
                                    .setTitle(Txt.s(R.string.packet_pkt_dtmf_save_title, keys.getText()))
                                    .setView(nameF)
                                    .setPositiveButton(Txt.s(R.string.common_save), (a, b) -> {
                                        String nn = nameF.getText().toString().trim();
                                        // Needs a non-empty name and non-empty keys; keys are
                                        // uppercased with the US locale, so "*12a" is saved as
                                        // "*12A".
                                        if (!nn.isEmpty() && keys.getText().length() > 0) {
                                            pe.dtmfSave(nn, keys.getText().toString()
                                                    .toUpperCase(Locale.US));
                                            toast(Txt.s(R.string.packet_pkt_saved));
                                        }
                                    })
                                    .setNegativeButton(Txt.s(R.string.common_cancel), null).show();
                        }
                    })
                    .setNegativeButton(Txt.s(R.string.packet_pkt_dtmf_delete_one), (dd, w2) -> {
                        // With no saved sets the delete button does nothing.
                        if (nm.isEmpty()) return;
                        new AlertDialog.Builder(c).setTitle(Txt.s(R.string.packet_pkt_dtmf_delete_which))
                                .setItems(nm.toArray(new String[0]),
                                        (e, whichn) -> { pe.dtmfSave(nm.get(whichn), null);
                                                         toast(Txt.s(R.string.packet_pkt_deleted)); })
                                .show();
                    })
                    .show();
        });
        root.addView(act);
        sub = dialog(root);
    }

    /** Живой приём SSTV: статус и картинка обновляются по мере декодирования. */
    private void sstvView() {
        LinearLayout root = page("SSTV", "report");
        TextView status = hint("\ud83d\udd38 " + pe.sstvStatusText());
        root.addView(status);
        ImageView iv = new ImageView(c);
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setBackground(Theme.rounded(c, 0xFF000000, 0x8000BFFF, 1, 6));
        iv.setMinimumHeight(dp(220));
        // The last decoded picture, if any, is shown at once, before new lines arrive.
        if (pe.sstvLast() != null) iv.setImageBitmap(pe.sstvLast());
        root.addView(iv, new LinearLayout.LayoutParams(-1, -2));
        root.addView(hint(Txt.s(R.string.packet_pkt_sstv_live_hint)));
        // Of the listener's arguments only the bitmap is used; the status is re-read from
        // sstvStatusText().
        pe.setSstvListener((statusMsg, preview, lines, totalLines, finished) -> {
            status.setText("\ud83d\udd38 " + pe.sstvStatusText());
            if (preview != null) iv.setImageBitmap(preview);
        });
        sub = dialog(root);
        // Clearing the listener on dismiss stops the engine from updating views of a closed sheet.
        sub.setOnDismissListener(x -> pe.setSstvListener(null));
    }

    /** Выбор режима и картинки из галереи, затем передача SSTV. */
    private void sstvSend() {
        // Выбор картинки идёт через главную активность.
        if (!(c instanceof MainActivity)) {
            toast(Txt.s(R.string.packet_pkt_sstv_err_main)); return;
        }
        // Labels follow SSTVEncoder.MODES order; long modes get the wrapping text. The chosen
        // index w later picks both modes[w] and labels[w].
        int[] modes = SSTVEncoder.MODES;
        String[] labels = new String[modes.length];
        for (int i = 0; i < modes.length; i++)
            labels[i] = SSTVEncoder.isLong(modes[i])
                    ? Txt.s(R.string.packet_pkt_sstv_mode_long, SSTVEncoder.label(modes[i]))
                    : SSTVEncoder.label(modes[i]);
        new AlertDialog.Builder(c).setTitle(Txt.s(R.string.packet_pkt_sstv_mode_title))
                .setItems(labels, (d, w) -> ((MainActivity) c).pickImage(uri -> {
                    try (InputStream in = c.getContentResolver().openInputStream(uri)) {
                        Bitmap bmp = BitmapFactory.decodeStream(in);
                        String err = pe.sendSstv(bmp, modes[w]);
                        toast(err != null ? err : Txt.s(R.string.packet_pkt_sstv_sending, labels[w]));
                    } catch (Throwable t) { toast(Txt.s(R.string.packet_pkt_sstv_err_read)); }
                })).show();
    }

    /** Услышанные станции APRS: позывной, расстояние, позиция, сколько раз. */
    private void stations() {
        LinearLayout root = page(Txt.s(R.string.packet_pkt_stations_title), "globe");
        // At most 200 stations.
        List<PacketStore.Station> list = pe.store().stations(200);
        Location from = svc.lastKnownLocation();
        if (list.isEmpty()) root.addView(hint(Txt.s(R.string.packet_pkt_stations_empty)));
        SimpleDateFormat f = Txt.dates("MM-dd HH:mm", "MMddHHmm");
        for (PacketStore.Station s : list) {
            String head = s.call;
            if (from != null) {
                float[] res = new float[2];
                // distanceBetween fills res[0] with distance in metres and res[1] with the initial
                // bearing in degrees, which compass() turns into a direction.
                Location.distanceBetween(from.getLatitude(), from.getLongitude(),
                        s.lat, s.lon, res);
                head = Txt.s(R.string.packet_pkt_station_dist, s.call, GeoUtil.dist(res[0]), compass(res[1]));
            }
            List<String> stat = new ArrayList<>();
            stat.add(f.format(new Date(s.lastTs)));
            stat.add(String.format(Locale.US, "%.4f, %.4f", s.lat, s.lon));
            // Speed is shown only when non-negative, altitude only when non-zero, and the count
            // only above 1, as in "3×".
            if (s.speedKmh >= 0) stat.add(GeoUtil.speed(s.speedKmh));
            if (s.alt != 0) stat.add(GeoUtil.alt(s.alt));
            if (s.count > 1) stat.add(s.count + "\u00d7");
            if (!s.via.isEmpty()) stat.add(Txt.s(R.string.packet_pkt_station_via, s.via));
            LinearLayout card = shell();
            card.addView(Neo.label(c, head, 0xFF00E5FF, 15, true));
            card.addView(Neo.label(c, String.join(" \u00b7 ", stat), 0xFFBFC8D0, 12, false));
            if (!s.comment.isEmpty()) card.addView(Neo.label(c, s.comment, 0xFF8A98A6, 12, false));
            card.setClickable(true);
            card.setOnClickListener(v -> {   // позиция → на карту
                try {
                    // Opens a geo: URI with the coordinates and the encoded callsign as label;
                    // when no activity can take it, the thrown exception turns into a toast.
                    c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            String.format(Locale.US, "geo:%f,%f?q=%f,%f(%s)", s.lat, s.lon, s.lat, s.lon,
                                    Uri.encode(s.call)))));
                } catch (Throwable t) { toast(Txt.s(R.string.packet_pkt_no_map_app)); }
            });
            root.addView(card);
        }
        if (!list.isEmpty()) {
            LinearLayout act = row();
            button(act, Txt.s(R.string.packet_pkt_export_gpx), Theme.SOFTSQ,
                    v -> {
                try {
                    // The GPX text is built once and used both for the file and for the share
                    // intent.
                    StringBuilder gpx = new StringBuilder(StationsGpx.gpx(list));
                    File dir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS), "DMR/APRS");
                    dir.mkdirs();
                    // File name gets a yyyyMMdd_HHmmss timestamp, so each export makes a new file
                    // in Downloads/DMR/APRS.
                    File out = new File(dir, "aprs_stations_"
                            + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".gpx");
                    try (Writer w = new OutputStreamWriter(
                            new FileOutputStream(out), StandardCharsets.UTF_8)) {
                        w.write(gpx.toString());
                    }
                    toast(Txt.s(R.string.packet_pkt_gpx_saved, out.getName()));
                    // The share chooser carries the GPX as EXTRA_TEXT with the file name as
                    // subject, not as a file attachment.
                    c.startActivity(Intent.createChooser(
                        new Intent(Intent.ACTION_SEND)
                            .setType("application/gpx+xml")
                            .putExtra(Intent.EXTRA_SUBJECT, out.getName())
                            .putExtra(Intent.EXTRA_TEXT, gpx.toString()),
                        Txt.s(R.string.packet_pkt_share_gpx)));
                } catch (Throwable t) { toast(Txt.s(R.string.packet_pkt_export_failed, t.getMessage())); }
            });
            // The clear button appears only when ClearConfirm allows clearing for "aprs"; after
            // clearing, the stations sheet closes.
            if (ClearConfirm.allowed(svc, "aprs")) button(act, Txt.s(R.string.packet_pkt_clear_list), Theme.REC, v ->
                    ClearConfirm.ask(c, svc, "aprs",
                            Txt.p(R.plurals.packet_pkt_clear_list_ask, list.size(), list.size()),
                            Txt.s(R.string.packet_pkt_clear_list_msg), Txt.s(R.string.common_clear),
                            true, () -> { pe.store().clearStations(); sub.dismiss(); }));
            root.addView(act);
        }
        sub = dialog(root);
    }

    /** Минимальное XML-экранирование. */
    private static String xml(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Азимут в градусах → одна из восьми сторон света. */
    private static String compass(float bearing) {
        String[] p = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
        // bearing from distanceBetween lies in −180..180; adding 360 and taking %360 maps it to
        // 0..360, and %8 folds 360 back to N. For −100: 260 / 45 = 5.78, rounds to 6, "W". For
        // 350: 7.78 rounds to 8, %8 = 0, "N".
        return p[(int) Math.round((bearing + 360) % 360 / 45.0) % 8];
    }

    private void aprsLog() {
        LinearLayout root = page(Txt.s(R.string.packet_pkt_log_title), "diag");
        // At most 150 log entries.
        List<PacketStore.LogEntry> list = pe.store().aprsLog(150);
        if (list.isEmpty()) root.addView(hint(Txt.s(R.string.packet_pkt_log_empty)));
        SimpleDateFormat f = Txt.dates("MM-dd HH:mm:ss", "MMddHHmmss");
        for (PacketStore.LogEntry e : list) {
            // Icon by kind: "msg-tx", other "msg…" entries split by e.mine, "ack…", "beacon" and
            // "pos" sharing one icon, "digi", and a default for anything else.
            String kind = e.kind.startsWith("msg")
                    ? (e.kind.equals("msg-tx") ? "\u2b06\ufe0f" : (e.mine ? "\u2709\ufe0f" : "\ud83d\udcac"))
                    : e.kind.startsWith("ack") ? "\u2705" : e.kind.equals("beacon") ? "\ud83d\udccd"
                    : e.kind.equals("digi") ? "\ud83d\udd01" : e.kind.equals("pos") ? "\ud83d\udccd" : "\u2139\ufe0f";
            LinearLayout card = shell();
            // The arrow and recipient are added only when e.to is non-empty.
            String head = kind + " " + e.from + (e.to != null && !e.to.isEmpty() ? " \u2192 " + e.to : "");
            // Записи, адресованные мне, выделены цветом и подписью.
            card.addView(Neo.label(c, e.mine ? Txt.s(R.string.packet_pkt_log_for_you, head) : head,
                    e.mine ? 0xFFFFD54F : 0xFF00E5FF, 14, true));
            // A message id, when present, is appended after " {".
            card.addView(Neo.label(c, f.format(new Date(e.ts)) + "  " + e.text
                    + (e.id != null ? " {" + e.id : ""), 0xFFBFC8D0, 12, false));
            root.addView(card);
        }
        if (!list.isEmpty() && ClearConfirm.allowed(svc, "aprs")) {
            int total = pe.store().logCount();   // все записи, а не только показанные
            LinearLayout act = row();
            // The callback clears the whole log, toasts the count that clearLog() returns, and
            // closes the sheet.
            button(act, Txt.s(R.string.common_clear), Theme.REC,
                v -> ClearConfirm.ask(c, svc, "aprs",
                        Txt.p(R.plurals.packet_pkt_log_clear_ask, total, total),
                        Txt.s(R.string.packet_pkt_log_clear_msg), Txt.s(R.string.common_delete), true,
                        () -> { int n = pe.store().clearLog();
                                toast(Txt.p(R.plurals.common_deleted_n, n, n));
                                if (sub != null) sub.dismiss(); }));
            root.addView(act);
        }
        sub = dialog(root);
    }

    /** Принятые DTMF-посылки с каналом и его именем. */
    private void dtmfLog() {
        LinearLayout root = page(Txt.s(R.string.packet_pkt_dtmflog_title), "channels");
        // At most 100 DTMF receptions, each with the channel number and name.
        List<PacketStore.Dtmf> list = pe.store().dtmfLog(100);
        if (list.isEmpty()) root.addView(hint(Txt.s(R.string.packet_pkt_dtmflog_empty)));
        SimpleDateFormat f = Txt.dates("MM-dd HH:mm:ss", "MMddHHmmss");
        for (PacketStore.Dtmf e : list) {
            LinearLayout card = shell();
            card.addView(Neo.label(c, e.digits, 0xFF00E5FF, 18, true));
            card.addView(Neo.label(c, Txt.s(R.string.packet_pkt_dtmflog_row,
                    f.format(new Date(e.ts)), e.channel, e.channelName), 0xFFBFC8D0, 12, false));
            root.addView(card);
        }
        // Guarded by the "dtmf" clear permission. The prompt count comes from dtmfCount(), not
        // from the shown list.
        if (!list.isEmpty() && ClearConfirm.allowed(svc, "dtmf")) {
            int total = pe.store().dtmfCount();   // все посылки, а не только показанные
            LinearLayout act = row();
            button(act, Txt.s(R.string.common_clear), Theme.REC,
                v -> ClearConfirm.ask(c, svc, "dtmf",
                        Txt.p(R.plurals.packet_pkt_dtmflog_clear_ask, total, total), "",
                        Txt.s(R.string.common_delete), true,
                        () -> { int n = pe.store().clearDtmf();
                                toast(Txt.p(R.plurals.common_deleted_n, n, n));
                                if (sub != null) sub.dismiss(); }));
            root.addView(act);
        }
        sub = dialog(root);
    }

    /** Журнал принятых WX-тревог SAME. */
    private void wxLog() {
        LinearLayout root = page(Txt.s(R.string.packet_pkt_wxlog_title), "alert");
        // At most 100 alerts; end-of-message records replace the summary with a fixed text.
        List<PacketStore.Alert> list = pe.store().alerts(100);
        if (list.isEmpty()) root.addView(hint(Txt.s(R.string.packet_pkt_wxlog_empty)));
        SimpleDateFormat f = Txt.dates("MM-dd HH:mm", "MMddHHmm");
        for (PacketStore.Alert a : list) {
            LinearLayout card = shell();
            // Конец сообщения — приглушённым цветом, тревога — ярким.
            card.addView(Neo.label(c, a.eom ? Txt.s(R.string.packet_same_end_of_message) : a.summary,
                    a.eom ? 0xFF8A98A6 : 0xFFFFD54F, 14, true));
            card.addView(Neo.label(c, f.format(new Date(a.ts)) + "  " + a.raw, 0xFFBFC8D0, 11, false));
            root.addView(card);
        }
        // Guarded by "wx"; the prompt uses the full alertCount().
        if (!list.isEmpty() && ClearConfirm.allowed(svc, "wx")) {
            int total = pe.store().alertCount();
            LinearLayout act = row();
            button(act, Txt.s(R.string.common_clear), Theme.REC,
                v -> ClearConfirm.ask(c, svc, "wx",
                        Txt.p(R.plurals.packet_pkt_wxlog_clear_ask, total, total), "",
                        Txt.s(R.string.common_delete), true,
                        () -> { int n = pe.store().clearAlerts();
                                toast(Txt.p(R.plurals.common_deleted_n, n, n));
                                if (sub != null) sub.dismiss(); }));
            root.addView(act);
        }
        sub = dialog(root);
    }

    private void settings() {
        // Keys without engine getters, such as symTable, symCode, path and isPasscode, are read
        // straight from preferences with their defaults.
        SharedPreferences pf = pe.prefs();
        LinearLayout root = page(Txt.s(R.string.packet_set_title), "pkt");
        // Позывной берётся из настроек устройства; тап по строке ведёт туда.
        String myCall = Station.callsignMissing(c)
                ? Txt.s(R.string.device_call_not_set)
                : Station.withSsid(c);
        TextView callLine = hint(Txt.s(R.string.packet_set_callsign_device, myCall));
        callLine.setTextColor(Station.callsignMissing(c) ? 0xFFFFCB6B : 0xFF7CF5AE);
        // dlg is null when settings were opened through sheet(), hence the null checks before
        // dismissing both sheets.
        callLine.setOnClickListener(vv -> {
            if (sub != null) sub.dismiss();
            if (dlg != null) dlg.dismiss();
            if (c instanceof MainActivity)
                ((MainActivity) c).openDevice();
        });
        root.addView(callLine);
        // RICs are edited here but saved through Station.setRics(), not through preferences.
        EditText rics = field(root, Txt.s(R.string.packet_set_rics), Station.ricText(c),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        root.addView(hint(Txt.s(R.string.packet_set_identity_hint)));
        // Symbol table and code are shown as one two-character string, "/[" by default.
        EditText sym = field(root, Txt.s(R.string.packet_set_symbol), pf.getString("symTable", "/") + pf.getString("symCode", "["),
                InputType.TYPE_CLASS_TEXT);
        EditText comm = field(root, Txt.s(R.string.packet_set_comment), pe.comment(), InputType.TYPE_CLASS_TEXT);
        EditText path = field(root, Txt.s(R.string.packet_set_path), pf.getString("path", "WIDE1-1,WIDE2-1"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        EditText kiss = field(root, Txt.s(R.string.packet_set_kiss_port), String.valueOf(pe.kissPort()),
                InputType.TYPE_CLASS_NUMBER);
        root.addView(section(Txt.s(R.string.packet_set_is_section)));
        EditText isSrv = field(root, Txt.s(R.string.packet_set_is_server), pe.isServer(),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText isPort = field(root, Txt.s(R.string.packet_set_is_port), String.valueOf(pe.isPort()),
                InputType.TYPE_CLASS_NUMBER);
        // Пустой пароль сохраняется как «-1».
        EditText isPass = field(root, Txt.s(R.string.packet_set_is_passcode), pf.getString("isPasscode", "-1"),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText isMin = field(root, Txt.s(R.string.packet_set_is_beacon_min), String.valueOf(pe.isBeaconMin()),
                InputType.TYPE_CLASS_NUMBER);
        EditText isCmt = field(root, Txt.s(R.string.packet_set_is_comment), pf.getString("isComment", pe.comment()),
                InputType.TYPE_CLASS_TEXT);
        root.addView(section(Txt.s(R.string.packet_set_auto_section, Region.mhzShown(svc.aprsHz()))));
        String[] modes = {Txt.s(R.string.common_off), Txt.s(R.string.packet_set_auto_every),
                Txt.s(R.string.packet_pkt_auto_smart)};
        // Clamped to 0..2 like the label on the main sheet; the selection lives in an array so the
        // cycle callback can change it.
        int[] beaconSel = {Math.max(0, Math.min(2, pe.autoBeacon()))};
        cycle(root, Txt.s(R.string.packet_set_beacon), modes, beaconSel[0], v -> beaconSel[0] = v);
        EditText beaconm = field(root, Txt.s(R.string.packet_set_beacon_min), String.valueOf(pe.beaconMin()),
                InputType.TYPE_CLASS_NUMBER);
        // Slots: 0 telemetry, 1 weather, 2 iGate.
        boolean[] tb = {pe.telemetryOn(), pe.weatherOn(), pe.txIgate()};
        toggle(root, Txt.s(R.string.packet_set_telemetry), tb, 0);
        // Without a barometer the weather toggle is hidden, and tb[1] keeps its stored value when
        // saving.
        if (pe.hasBarometer()) toggle(root, Txt.s(R.string.packet_set_weather), tb, 1);
        toggle(root, Txt.s(R.string.packet_set_igate), tb, 2);
        EditText groups = field(root, Txt.s(R.string.packet_set_groups), String.join(",", pe.groups()),
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        root.addView(section(Txt.s(R.string.packet_set_passive_section)));
        String[] pmodes = {Txt.s(R.string.common_off), Txt.s(R.string.packet_set_passive_flagged),
                Txt.s(R.string.packet_set_passive_every)};
        // The current passive mode is used directly as the index into pmodes.
        int[] passSel = {pe.passiveMode()};
        cycle(root, Txt.s(R.string.packet_set_decode_on), pmodes, passSel[0], v -> passSel[0] = v);
        root.addView(section(Txt.s(R.string.packet_set_power_section)));
        int[] pwrSel = {pe.dataTxPower() == 0 ? 1 : 0};   // 0 = высокая, 1 = низкая
        cycle(root, Txt.s(R.string.packet_set_power),
                new String[]{Txt.s(R.string.packet_set_power_high), Txt.s(R.string.packet_set_power_low)},
                pwrSel[0], v -> pwrSel[0] = v);
        root.addView(hint(Txt.s(R.string.packet_set_power_hint, Region.mhzShown(svc.aprsHz()))));
        root.addView(section(Txt.s(R.string.packet_set_lead_section)));
        int[] leadSel = {0};
        // Finds the index of the current lead time in LEAD_CHOICES; if no entry matches, index 0
        // stays selected.
        for (int i = 0; i < PacketEngine.LEAD_CHOICES.length; i++)
            if (PacketEngine.LEAD_CHOICES[i] == pe.packetLeadMs()) leadSel[0] = i;
        int[] kindSel = {pe.packetLeadKind()};
        cycle(root, Txt.s(R.string.packet_set_lead_sound), PacketEngine.leadKindNames(),
                kindSel[0], v -> kindSel[0] = v);
        cycle(root, Txt.s(R.string.packet_set_lead_length), PacketEngine.leadNames(),
                leadSel[0], v -> leadSel[0] = v);
        root.addView(hint(Txt.s(R.string.packet_set_lead_hint)));
        // The floor hint appears only when positive, with 1500 ms shown as "1.5 s".
        if (pe.packetLeadFloorMs() > 0)
            root.addView(hint(Txt.s(R.string.packet_set_lead_floor,
                    String.format(Locale.US, "%.1f s", pe.packetLeadFloorMs() / 1000.0))));
        // Slots: 0 auto-ack, 1 digipeat, 2 DTMF, 3 SAME, 4 Morse receive, 5 Morse ID.
        boolean[] tf = {pe.autoAck(), pe.digipeat(), pe.dtmfEnabled(), pe.wxEnabled(),
                pe.cwEnabled(), pe.cwIdEnabled()};
        // When auto-ack is not allowed, an explanation replaces the toggle and tf[0] is never
        // shown.
        if (pe.autoAckAllowed()) toggle(root, Txt.s(R.string.packet_set_autoack), tf, 0);
        else root.addView(hint(Txt.s(R.string.packet_set_autoack_off)));
        toggle(root, Txt.s(R.string.packet_set_digi), tf, 1);
        toggle(root, Txt.s(R.string.packet_set_dtmf), tf, 2);
        toggle(root, Txt.s(R.string.packet_set_same), tf, 3);
        toggle(root, Txt.s(R.string.packet_set_morse), tf, 4);
        toggle(root, Txt.s(R.string.packet_set_morse_id), tf, 5);
        LinearLayout row = row();
        button(row, Txt.s(R.string.common_save), Theme.PKT, v -> {
            try {
                // The first character becomes symTable and the second symCode: "/>" gives "/" and
                // ">", an empty field gives "/" and "[", and extra characters are ignored.
                String s = sym.getText().toString().trim();
                // Arguments are evaluated while the chain is built, so any parseInt failure throws
                // before apply(); nothing is saved, and setRics() and applySettings() are skipped.
                // beaconMin is raised to at least 1, so "0" is saved as 1.
                pf.edit()
                        .putString("symTable", s.length() >= 1 ? s.substring(0, 1) : "/")
                        .putString("symCode", s.length() >= 2 ? s.substring(1, 2) : "[")
                        .putString("comment", comm.getText().toString().trim())
                        .putString("path", path.getText().toString().trim().toUpperCase(Locale.US))
                        .putInt("kissPort", Integer.parseInt(kiss.getText().toString().trim()))
                        .putInt("passive", passSel[0])
                        .putString("isServer", isSrv.getText().toString().trim())
                        .putInt("isPort", Integer.parseInt(isPort.getText().toString().trim()))
                        .putString("isPasscode", isPass.getText().toString().trim().isEmpty() ? "-1" : isPass.getText().toString().trim())
                        .putInt("isBeaconMin", Integer.parseInt(isMin.getText().toString().trim()))
                        .putString("isComment", isCmt.getText().toString().trim())
                        .putInt("txLeadMs", PacketEngine.LEAD_CHOICES[leadSel[0]])
                        .putInt("txLeadKind", kindSel[0])
                        .putInt("txPower", pwrSel[0] == 1 ? 0 : 1)   // низкая → 0, высокая → 1
                        .putInt("autoBeacon", beaconSel[0])
                        .putInt("beaconMin", Math.max(1, Integer.parseInt(beaconm.getText().toString().trim())))
                        .putBoolean("telemetry", tb[0])
                        .putBoolean("weather", tb[1])
                        .putBoolean("txIgate", tb[2])
                        .putString("groups", groups.getText().toString().trim().toUpperCase(Locale.US))
                        // Если автоответ недоступен, сохранённое значение не трогаем.
                        .putBoolean("autoAck", pe.autoAckAllowed() ? tf[0] : pe.prefs().getBoolean("autoAck", false))
                        .putBoolean("digipeat", tf[1]).putBoolean("dtmf", tf[2]).putBoolean("wx", tf[3])
                        .putBoolean("cw", tf[4]).putBoolean("cwId", tf[5]).apply();
                // RICs are stored only after the preference edit has been applied.
                Station.setRics(c, rics.getText().toString());
                // Runs after apply(), so the engine is told only once the new values have been
                // written.
                pe.applySettings();
                toast(Txt.s(R.string.packet_pkt_saved));
                sub.dismiss();
            } catch (NumberFormatException t) { toast(Txt.s(R.string.packet_set_err_numbers)); }
        });
        button(row, Txt.s(R.string.common_cancel), Theme.MON, v -> sub.dismiss());
        root.addView(row);
        sub = dialog(root);
    }

    /** Строка-тумблер: переключает tf[i] по тапу на строку или на значение. */
    private void toggle(LinearLayout root, String what, boolean[] tf, int i) {
        // Label takes the free width and the on/off pill sits at the right end.
        LinearLayout trow = shell();
        trow.setOrientation(LinearLayout.HORIZONTAL);
        trow.setGravity(Gravity.CENTER_VERTICAL);
        trow.addView(Neo.label(c, what, 0xFFBFC8D0, 14, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView tg = Neo.label(c, Txt.s(tf[i] ? R.string.packet_toggle_on : R.string.packet_toggle_off),
                tf[i] ? Theme.PKT[3] : 0xFF8A98A6, 13, true);
        tg.setBackground(Theme.rounded(c, tf[i] ? Theme.PKT[0] : 0x18000000, tf[i] ? Theme.PKT[2] : 0x3300BFFF, 1, 14));
        tg.setPadding(dp(12), dp(6), dp(12), dp(6));
        trow.addView(tg);
        // Flips the shared array slot and restyles the pill; the same listener is set on the row
        // and the pill, so tapping either works.
        View.OnClickListener flip = v -> {
            tf[i] = !tf[i];
            tg.setText(Txt.s(tf[i] ? R.string.packet_toggle_on : R.string.packet_toggle_off));
            tg.setTextColor(tf[i] ? Theme.PKT[3] : 0xFF8A98A6);
            tg.setBackground(Theme.rounded(c, tf[i] ? Theme.PKT[0] : 0x18000000, tf[i] ? Theme.PKT[2] : 0x3300BFFF, 1, 14));
        };
        trow.setClickable(true);
        trow.setOnClickListener(flip);
        tg.setOnClickListener(flip);
        root.addView(trow);
    }

    /**
     * Rounds v times the display scale: 12 at a scale of 2.75 gives 33 pixels.
     */
    private int dp(float v) { return Math.round(v * d); }
    /**
     * Long toast; callers sometimes pass null or a warning straight through, and null shows nothing.
     */
    private void toast(String s) { if (s != null) Toast.makeText(c, s, Toast.LENGTH_LONG).show(); }

    private LinearLayout page(String title, String iconKey) { return Neo.sheetBody(c, title, iconKey); }

    /** Склеить непустые предложения через локализованный разделитель. */
    private static String sentences(String... parts) {
        // Null and empty parts are skipped: ("A", null, "B") gives "A", separator, "B". All parts
        // empty give "".
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p == null || p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(Txt.s(R.string.packet_sentence_sep));
            sb.append(p);
        }
        return sb.toString();
    }

    /** Склеить элементы перечисления через локализованный разделитель. */
    private static String list(List<String> items) {
        // Joins with the localized list separator; an empty list gives "".
        return String.join(Txt.s(R.string.packet_list_sep), items);
    }

    private AlertDialog dialog(LinearLayout v) { return Neo.showSheet(c, v); }
    private TextView hint(String s) { return Neo.sheetHint(c, s); }
    /** Заголовок раздела; запоминается для hideRestricted(). */
    private TextView section(String s) { TextView t = Neo.sheetSection(c, s); sections.add(t); return t; }

    /** Горизонтальный ряд кнопок на всю ширину. */
    private LinearLayout row() {
        // Full-width row with small top and bottom margins; buttons added by button() share its
        // width.
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(2);
        lp.bottomMargin = dp(4);
        r.setLayoutParams(lp);
        return r;
    }

    /** Кнопка пакета: делит ряд поровну с соседками. */
    private TextView button(LinearLayout row, String text, int[] g, View.OnClickListener l) {
        // Width 0 with weight 1 makes every button in a row an equal share: three buttons get a
        // third each.
        TextView b = Neo.button(c, text, null, Neo.accentOf(g));
        b.setTextSize(14);
        Neo.fit(b);
        b.setOnClickListener(l);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
        lp.setMargins(dp(3), dp(4), dp(3), dp(2));
        // Baseline alignment is off so buttons with wrapped text keep the same height.
        row.setBaselineAligned(false);
        row.addView(b, lp);
        return b;
    }

    /** Карточка записи. */
    private LinearLayout shell() {
        // Vertical card with padding and a bottom margin; used for list entries, fields and toggle
        // rows.
        LinearLayout box = new LinearLayout(c);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setBackground(Neo.rowCard(c));
        box.setPadding(dp(12), dp(8), dp(12), dp(8));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(6);
        box.setLayoutParams(lp);
        return box;
    }

    /** Поле ввода с подписью над ним в карточке. */
    private EditText field(LinearLayout root, String label, String value, int type) {
        LinearLayout box = shell();
        box.addView(Neo.label(c, label, 0xFF9AA4AE, 12, false));
        // Single-line field with no background of its own; the caller reads its text when Send or
        // Save is pressed.
        EditText e = new EditText(c);
        e.setText(value);
        e.setInputType(type);
        e.setTextSize(17);
        e.setTextColor(0xFFFFFFFF);
        e.setSingleLine(true);
        e.setBackground(null);
        e.setPadding(0, dp(4), 0, dp(4));
        box.addView(e);
        root.addView(box);
        return e;
    }

    /** Цикл-кнопка: тап двигает по вариантам. */
    private TextView cycle(LinearLayout root, String label, String[] names, int idx, IntSetter set) {
        // Label on the left, the current choice on the right; idx must be a valid index into
        // names.
        LinearLayout crow = shell();
        crow.setOrientation(LinearLayout.HORIZONTAL);
        crow.setGravity(Gravity.CENTER_VERTICAL);
        crow.addView(Neo.label(c, label, 0xFFBFC8D0, 14, false),
                new LinearLayout.LayoutParams(0, -2, 1));
        TextView b = Neo.label(c, names[idx], 0xFF00E5FF, 14, true);
        b.setBackground(Neo.outline(c, 0xFF19D3FF, 22, 12, 1));
        b.setPadding(dp(12), dp(6), dp(12), dp(6));
        crow.addView(b);
        final int[] i = {idx};
        View.OnClickListener next = v -> {
            // Advances with wrap-around: with three names, index 2 goes back to 0. The setter
            // receives every new index.
            i[0] = (i[0] + 1) % names.length;
            b.setText(names[i[0]]);
            set.set(i[0]);
        };
        crow.setClickable(true);
        crow.setOnClickListener(next);
        b.setOnClickListener(next);
        root.addView(crow);
        return b;
    }

    /**
     * Lets cycle() report the chosen index into a caller's one-element array.
     */
    private interface IntSetter { void set(int v); }
}
