/*
 * Android Auto pane that shows the channel, link status, signal, current talker and a status
 * image, with actions to talk, open the channel list and step channels. Everything is read from
 * RadioService.running. While the screen is started, a half-second poll builds a state key from
 * the service and invalidates the template only when that key changes. onGetTemplate then rebuilds
 * the pane, reusing the cached panel bitmap unless the key has moved. Each click reads the service
 * again, because it can stop at any time.
 */
package com.zalbemex.radio.car;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.ActionStrip;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.zalbemex.ChannelStore;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.RadioWidget;
import com.zalbemex.radio.coverage.CoverageMath;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.media.CarArt;
import com.zalbemex.radio.ui.Neo;

/**
 * The main Android Auto control screen: talk, channel list and channel up/down.
 * Thin over {@link RadioService}, like every other surface.
 */
public class RadioControlScreen extends Screen {

    /**
     * The main-looper handler is shared by the poll and by the delayed redraw after a talk click.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * stateKey never returns an empty string, so the first poll always invalidates.
     */
    private String lastKey = "";
    /** The last drawn panel and what it was drawn of — see {@link CarArt#panelFor}. */
    private Bitmap panel;
    /**
     * With panel null and panelKey empty, the first build always draws the panel.
     */
    private String panelKey = "";

    public RadioControlScreen(CarContext ctx) {
        super(ctx);
        // The poll runs only between start and stop; removeCallbacks drops the pending repost, so
        // it stays quiet while the screen is hidden.
        getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override public void onStart(LifecycleOwner owner)  { ui.post(watch); }
            @Override public void onStop(LifecycleOwner owner)   { ui.removeCallbacks(watch); }
        });
    }

    /**
     * Null whenever the service is not running; every caller checks for it.
     */
    private static RadioService svc() { return RadioService.running; }

    private final Runnable watch = new Runnable() {
        @Override public void run() {
            String k = stateKey();
            if (!k.equals(lastKey)) { lastKey = k; invalidate(); }
            // Reposts itself every 500 ms whether or not anything changed.
            ui.postDelayed(this, 500);
        }
    };

    private String stateKey() {
        RadioService s = svc();
        if (s == null) return "off";
        // The panel redraws when THIS changes — see panelFor.
        ChannelStore.Channel ch = s.current();
        // Buckets the RSSI into steps of 4, so small swings don't trigger a redraw. For example,
        // -85 gives 40/4 = 10, while -86 and -87 both give 9. The grade is -1 when nothing is
        // heard or the reading is -999.
        int grade = (!s.hearing() || s.lastRssi() == -999) ? -1 : (s.lastRssi() + 125) / 4;
        // Each value is added in its string form; the key only needs to differ whenever any shown
        // value changes.
        return (ch == null ? "-" : ch.number + ch.name)
                + s.isReady() + s.isTransmitting() + s.pttHeld()
                + s.hearing() + s.isScanning() + s.isMuted()
                + grade + s.currentCaller() + s.currentCallerId() + s.currentTarget()
                + s.zoneName();
    }

    @Override
    public Template onGetTemplate() {
        try { return build(); }
        catch (Throwable t) {
            // Show the error in a pane instead of failing the template.
            android.util.Log.w("RadioControlScreen", "template: " + t);
            // The fallback keeps the normal title and header and shows the exception message as
            // the row text.
            return new PaneTemplate.Builder(new Pane.Builder()
                    .addRow(new Row.Builder().setTitle(Txt.s(R.string.intercom_car_controls_unavailable))
                            .addText(String.valueOf(t.getMessage())).build())
                    .build())
                    .setHeaderAction(Action.APP_ICON)
                    .setTitle(Txt.s(R.string.intercom_car_controls)).build();
        }
    }

    private Template build() {
        RadioService s = svc();
        CarContext cx = getCarContext();

        Pane.Builder pane = new Pane.Builder();
        // With the service off, the pane shows one row asking the user to start the radio from the
        // phone, and no actions.
        if (s == null) {
            pane.addRow(new Row.Builder().setTitle(Txt.s(R.string.intercom_car_radio_off))
                    .addText(Txt.s(R.string.intercom_car_open_phone_start)).build());
            return new PaneTemplate.Builder(pane.build())
                    .setHeaderAction(Action.APP_ICON)
                    .setTitle(Txt.s(R.string.intercom_car_controls)).build();
        }

        ChannelStore.Channel ch = s.current();
        // Firmware loading comes first, then the ready status from RadioWidget, then the link
        // name.
        String link = s.firmwareLoading() ? Txt.s(R.string.intercom_car_firmware_loading)
                : s.isReady() ? RadioWidget.status(s, false)
                : Txt.s(R.string.intercom_car_radio_link, s.link());
        // Uses the same condition as the grade in stateKey, so the signal text and the panel
        // change together.
        if (s.hearing() && s.lastRssi() != -999) link += " · " + CoverageMath.sUnits(s.lastRssi());
        pane.addRow(new Row.Builder()
                .setTitle(ch == null ? Txt.s(R.string.intercom_car_no_channel)
                : Txt.s(R.string.intercom_car_channel_title, ch.number, ch.name))
                .addText(link).build());

        String caller = s.currentCaller();
        if (!caller.isEmpty()) {
            int id = s.currentCallerId();
            String tgt = s.currentTarget();
            Row.Builder talking = new Row.Builder().setTitle(
                    caller.equals(Txt.s(R.string.service_caller_id, id)) || caller.startsWith("ID ")
                            ? Txt.s(R.string.intercom_car_talking, caller)
                            : Txt.s(R.string.intercom_car_talking_id, caller, id));
            if (!tgt.isEmpty()) talking.addText(tgt);
            pane.addRow(talking.build());
        }

        // Status panel image, redrawn only when the state key changes.
        try {
            // This is the same key the poll uses, so the panel is redrawn exactly when a poll
            // would invalidate. A null panel is retried on the next build.
            String key = stateKey();
            if (panel == null || !key.equals(panelKey)) {
                panelKey = key;
                panel = CarArt.panelFor(cx, s);
            }
            // If no bitmap came back, the pane simply has no image.
            if (panel != null)
                pane.setImage(new CarIcon.Builder(IconCompat.createWithBitmap(panel)).build());
        } catch (Throwable ignored) { /* a rendering problem never takes the controls with it */ }

        // The button follows pttHeld, the user's toggle, so its label and colour change as soon as
        // the user presses it.
        boolean tx = s.pttHeld();
        pane.addAction(new Action.Builder()
                .setTitle(Txt.s(s.firmwareLoading() ? R.string.intercom_car_btn_loading
                        : tx ? R.string.intercom_car_btn_stop_talking : R.string.intercom_car_btn_talk))
                .setIcon(icon(cx, "ptt", 0xFFFFFFFF))
                .setBackgroundColor(tx ? CarColor.createCustom(0xFFFF5468, 0xFFFF5468)
                        : CarColor.createCustom(0xFF1FAE5C, 0xFF1FAE5C))
                .setFlags(Action.FLAG_PRIMARY)
                .setOnClickListener(() -> {
                    RadioService ss = svc(); if (ss == null) return;
                    if (ss.firmwareLoading()) return; // no talking while firmware loads
                    // Toggles talking, then redraws after 300 ms so the label updates sooner than
                    // the next poll would.
                    ss.ptt(!ss.pttHeld());
                    ui.postDelayed(this::invalidate, 300);
                }).build());
        // Pushes the channel list on top of this screen; coming back restarts this screen's poll.
        pane.addAction(new Action.Builder()
                .setTitle(Txt.s(R.string.intercom_car_channels))
                .setIcon(icon(cx, "channels", 0xFFFFFFFF))
                .setOnClickListener(() -> getScreenManager().push(new ChannelListScreen(getCarContext())))
                .build());

        // Left steps down one channel and right steps up one. The redraw comes from the poll
        // noticing the new channel in the key.
        ActionStrip strip = new ActionStrip.Builder()
                .addAction(new Action.Builder().setIcon(icon(cx, "left", 0xFFFFFFFF))
                        .setOnClickListener(() -> { RadioService ss = svc(); if (ss != null) ss.stepChannel(-1); }).build())
                .addAction(new Action.Builder().setIcon(icon(cx, "right", 0xFFFFFFFF))
                        .setOnClickListener(() -> { RadioService ss = svc(); if (ss != null) ss.stepChannel(+1); }).build())
                .build();

        return new PaneTemplate.Builder(pane.build())
                .setHeaderAction(Action.APP_ICON)
                .setTitle(Txt.s(R.string.intercom_car_controls))
                .setActionStrip(strip)
                .build();
    }

    private static CarIcon icon(CarContext cx, String kind, int color) {
        // Draws the named Neo icon into a new 96×96 bitmap with an 8-pixel margin, leaving an
        // 80×80 area. A fresh bitmap is made every time the pane is built.
        Bitmap b = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Neo.IconDrawable d = new Neo.IconDrawable(kind, color);
        d.setBounds(8, 8, 88, 88);
        d.draw(new Canvas(b));
        return new CarIcon.Builder(IconCompat.createWithBitmap(b)).build();
    }
}
