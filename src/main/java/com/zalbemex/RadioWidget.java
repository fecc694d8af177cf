/*
 * Builds the home-screen widget's RemoteViews from live RadioService state and turns taps on its
 * buttons into calls on that service. build reads the current channel, status text and scan and
 * talk state, and attaches PendingIntents from command and openApp; refresh pushes the result to
 * every placed widget. Taps return as broadcasts to onReceive, which checks the per-process token,
 * then dispatches on the cmd extra, refreshing the widget when the service is absent or not ready.
 * status composes the text line from whatever is currently true.
 */
package com.zalbemex;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zalbemex.radio.i18n.Txt;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The home-screen radio widget — a real appwidget backed by the live
 * {@link RadioService}. Shows the active channel and its rx frequency, and lets
 * you change channel, scan, and PTT talk.
 *
 * All actions post to THIS receiver, which drives the running service directly
 * via {@link RadioService#running}.
 */
public class RadioWidget extends AppWidgetProvider {

    public static final String ACTION = "com.zalbemex.radio.CONTROL";

    public static final String CMD_PREV = "prev";
    public static final String CMD_NEXT = "next";
    public static final String CMD_SCAN = "scan";
    public static final String CMD_TALK = "talk";
    public static final String CMD_EXIT = "exit";

    // Per-process value carried by the widget's own command intents.
    private static final String EXTRA_TOKEN = "token";
    /**
     * Two random longs in hex, up to 32 characters since leading zeros are dropped. A new process
     * gets a new value, so buttons built by an earlier process fail the check in onReceive and are
     * rebuilt carrying the current one.
     */
    private static final String TOKEN = Long.toHexString(new SecureRandom().nextLong())
            + Long.toHexString(new SecureRandom().nextLong());

//--------------------------------------------------------------------------
    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // The given ids go unused; refresh looks up and updates every placed instance itself.
        refresh(ctx, RadioService.running);
    }

//--------------------------------------------------------------------------
    @Override
    public void onReceive(Context ctx, Intent in) {
        // Lets the base class dispatch standard widget broadcasts, such as updates, before this
        // receiver looks for its own action.
        super.onReceive(ctx, in);
        if (!ACTION.equals(in.getAction())) return;
        if (!TOKEN.equals(in.getStringExtra(EXTRA_TOKEN))) {
            // Stale or foreign intent: rebuild the widget's buttons and ignore it.
            refresh(ctx, RadioService.running);
            return;
        }
        String cmd = in.getStringExtra("cmd");
        RadioService s = RadioService.running;

        // Exit is handled before the readiness check, so it also works while the service is still
        // starting; with no running service the tap does nothing.
        if (CMD_EXIT.equals(cmd)) {
            if (s != null)
                s.exit(false, ok -> {
                    Toast.makeText(ctx, Txt.s(R.string.intercom_widget_exited), Toast.LENGTH_LONG).show();
                    // Ask the app's screens to finish.
                    ctx.sendBroadcast(new Intent("com.zalbemex.radio.FINISH")
                            .setPackage(ctx.getPackageName()));
                });
            return;
        }

        // Every other command needs a ready service; the refresh makes the widget show the off or
        // link state instead of live controls.
        if (s == null || !s.isReady()) {
            Toast.makeText(ctx, Txt.s(R.string.intercom_widget_not_on), Toast.LENGTH_SHORT).show();
            refresh(ctx, s);
            return;
        }
        if (CMD_PREV.equals(cmd)) s.stepChannel(-1);
        else if (CMD_NEXT.equals(cmd)) s.stepChannel(1);
        else if (CMD_SCAN.equals(cmd)) {
            // Toggle scan; a non-null result is a message to show.
            String warn = s.toggleScan();
            if (warn != null) Toast.makeText(ctx, warn, Toast.LENGTH_SHORT).show();
        }
        else if (CMD_TALK.equals(cmd)) {
            // Toggle talk: a first tap starts it, a second tap ends it.
            if (s.pttHeld()) s.ptt(false);
            else if (s.txInhibited())
                Toast.makeText(ctx, Txt.s(R.string.intercom_widget_rx_only), Toast.LENGTH_SHORT).show();
            else s.ptt(true);
        }
    }

//--------------------------------------------------------------------------
    static PendingIntent command(Context ctx, String cmd, int req) {
        Intent in = new Intent(ctx, RadioWidget.class).setAction(ACTION).putExtra("cmd", cmd)
                .putExtra(EXTRA_TOKEN, TOKEN);
        // Each button passes its own request code (1–4): PendingIntent identity ignores extras, so
        // a shared code would merge the buttons into one intent whose cmd FLAG_UPDATE_CURRENT
        // overwrites with the last one built. FLAG_IMMUTABLE keeps the cmd and token extras fixed.
        return PendingIntent.getBroadcast(ctx, req, in,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

//--------------------------------------------------------------------------
    static PendingIntent openApp(Context ctx) {
        Intent in = new Intent(ctx, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 10 keeps this activity intent apart from the command broadcasts; SINGLE_TOP
        // reuses MainActivity when it already tops the stack.
        return PendingIntent.getActivity(ctx, 10, in,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

//--------------------------------------------------------------------------
    /** One short line for the widget's status slot. Joins whatever is true right now. */
    public static String status(RadioService s) {
        // Same as status(s, true), so the mapping note may appear.
        return status(s, true);
    }

//--------------------------------------------------------------------------
    /**
     * {@code mapCoverage} allows the coverage-mapping note; everything else is identical:
     * same words, same order.
     */
    public static String status(RadioService s, boolean mapCoverage) {
        // Checks run in priority order: no service, firmware loading, not ready, then the composed
        // line; each earlier case returns a single phrase.
        if (s == null) return Txt.s(R.string.intercom_widget_off);
        // Firmware loading: show only this line.
        if (s.firmwareLoading()) return Txt.s(R.string.intercom_car_firmware_loading);
        // Not ready yet: show the link state instead of a channel.
        if (!s.isReady()) return Txt.s(R.string.intercom_car_radio_link, s.link());

        // Compose only what is true.
        ChannelStore.Channel a = s.current();
        List<String> parts = new ArrayList<>();
        // Without a current channel the frequency part is skipped and the line starts with the
        // next phrase.
        if (a != null)
            parts.add(Txt.s(R.string.intercom_widget_freq, Txt.freqMhz(a.rxFreq, 3)));

        // Coverage mapping is shown only while neither transmitting nor receiving.
        if (mapCoverage && s.coverageLogging() && !s.isTransmitting() && !s.hearing())
            parts.add(Txt.s(R.string.intercom_widget_mapping));

        // Live activity joins in and does NOT replace the frequency.
        if (s.isTransmitting()) {
            parts.add(Txt.s(R.string.intercom_widget_transmitting));
        } else if (s.hearing()) {
            parts.add(Txt.s(R.string.intercom_widget_receiving));
        } else if (s.isScanning()) {
            parts.add(s.isScanHolding() ? Txt.s(R.string.intercom_widget_scan_holding)
                                        : Txt.s(R.string.intercom_widget_scanning, s.zoneName()));
        } else {
            parts.add(Txt.s(R.string.intercom_widget_ready));
        }
        return String.join(Txt.s(R.string.intercom_widget_sep), parts);
    }

//--------------------------------------------------------------------------
    // Orbitron, loaded via Typeface; the big number is drawn to a bitmap.
    private static android.graphics.Typeface orbitron;

//--------------------------------------------------------------------------
    static android.graphics.Bitmap numberBitmap(Context ctx, String num, int color) {
        // Sizes are in dp times density: at density 2.0 the text is 72 px and the padding 18 px.
        float d = ctx.getResources().getDisplayMetrics().density;
        if (orbitron == null) {
            try {
                orbitron = android.graphics.Typeface.createFromAsset(
                        ctx.getAssets(), "fonts/orbitron.ttf");
            } catch (Throwable t) {
                orbitron = android.graphics.Typeface.DEFAULT_BOLD;
            }
        }
        android.graphics.Paint p = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(orbitron);
        p.setTextSize(36f * d);
        p.setColor(color);
        p.setFakeBoldText(true);
        // The glow keeps the RGB of color with alpha forced to 0xB0, e.g. 0xFF2BEA7A becomes
        // 0xB02BEA7A.
        p.setShadowLayer(9f * d, 0f, 0f, (color & 0x00FFFFFF) | 0xB0000000);
        android.graphics.Paint.FontMetrics fm = p.getFontMetrics();
        float w = p.measureText(num);
        float pad = 9f * d;
        // Width is text width plus padding on both sides plus 2 px; height is descent minus the
        // negative ascent plus both paddings, leaving room for the glow on every side.
        android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(
                (int) (w + pad * 2 + 2), (int) (fm.descent - fm.ascent + pad * 2),
                android.graphics.Bitmap.Config.ARGB_8888);
        // A baseline at pad minus ascent puts the top of the tallest glyphs exactly pad below the
        // bitmap's top edge.
        new android.graphics.Canvas(b).drawText(num, pad, pad - fm.ascent, p);
        return b;
    }

//--------------------------------------------------------------------------
    public static void refresh(Context ctx, RadioService s) {
        // Any Throwable from building or updating is swallowed, so refresh never passes an error
        // to its caller.
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            ComponentName cn = new ComponentName(ctx, RadioWidget.class);
            int[] ids = mgr.getAppWidgetIds(cn);
            // With no widget placed, nothing is built.
            if (ids != null && ids.length != 0)
                mgr.updateAppWidget(ids, build(ctx, s));
        } catch (Throwable ignored) {
            // ignored
        }
    }

//--------------------------------------------------------------------------
    public static RemoteViews build(Context ctx, RadioService s) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_radio);

        ChannelStore.Channel c = (s == null) ? null : s.current();

        // Channel number, zero-padded to two digits; "--" when there is no channel.
        // The channel NAME is the small label under it.
        v.setTextViewText(R.id.w_num, (c == null) ? "--" : String.format(Locale.US, "%02d", c.number));
        // With no service or no current channel, the name slot shows the fixed "SignalDeck" label.
        v.setTextViewText(R.id.w_name, (c == null) ? "SignalDeck" : c.name);

        // A held talk replaces the whole composed status line, not just its activity phrase.
        boolean pttHeld = (s != null && s.pttHeld());
        // Status: a held talk wins over the composed status.
        String status = pttHeld ? Txt.s(R.string.intercom_widget_talk_held) : status(s);
        // Status colour: red while transmitting, green while receiving, slate otherwise.
        boolean tx = (s != null && s.isTransmitting());
        boolean rx = (s != null && s.hearing());
        v.setTextViewText(R.id.w_status, status);
        int accent = tx ? 0xFFFF5468         // red
              : rx ? 0xFF2BEA7A              // green
              : 0xFF8DA2B8;  // slate
        int green = 0xFF2BEA7A;
        v.setTextColor(R.id.w_status, accent);
        // The channel number is red while transmitting, green otherwise.
        v.setTextColor(R.id.w_num, tx ? accent : green);
        // Draw the big number as an Orbitron bitmap.
        if (c != null) {
            int numCol = tx ? accent : green;
            v.setImageViewBitmap(R.id.w_num_img,
                    numberBitmap(ctx, String.format(Locale.US, "%02d", c.number), numCol));
            // Only one of the bitmap and the text number is visible: the bitmap when a channel
            // exists, the plain "--" text otherwise.
            v.setViewVisibility(R.id.w_num_img, View.VISIBLE);
            v.setViewVisibility(R.id.w_num, View.GONE);
        } else {
            v.setViewVisibility(R.id.w_num_img, View.GONE);
            v.setViewVisibility(R.id.w_num, View.VISIBLE);
        }

        // While scanning, the scan button shows a stop icon on its lit background; a tap sends
        // CMD_SCAN again, which toggles scanning off.
        boolean scanning = (s != null && s.isScanning());
        v.setImageViewResource(R.id.w_scan,
                scanning ? R.drawable.ic_w_stop : R.drawable.ic_w_scan);
        v.setInt(R.id.w_scan, "setBackgroundResource",
                scanning ? R.drawable.widget_btn_scan_on : R.drawable.widget_btn_scan);

        // tap-toggle: the ptt icon and button background swap while talk is held,
        // mirroring the scan button's lit state.
        boolean held = (s != null && s.pttHeld());
        // pttHeld is queried again here; icon, background and spoken description all switch to the
        // stop-talking form while talk is held.
        v.setImageViewResource(R.id.w_talk, held ? R.drawable.ic_w_ptt_tx : R.drawable.ic_w_ptt);
        v.setInt(R.id.w_talk, "setBackgroundResource",
                held ? R.drawable.widget_btn_tx : R.drawable.widget_btn_talk);
        v.setContentDescription(R.id.w_talk,
                Txt.s(held ? R.string.intercom_media_stop_talking
                               : R.string.intercom_media_talk));

        // Every build creates fresh click intents, each carrying this process's token.
        v.setOnClickPendingIntent(R.id.w_open, openApp(ctx));
        v.setOnClickPendingIntent(R.id.w_prev, command(ctx, CMD_PREV, 1));
        v.setOnClickPendingIntent(R.id.w_next, command(ctx, CMD_NEXT, 2));
        v.setOnClickPendingIntent(R.id.w_scan, command(ctx, CMD_SCAN, 3));
        v.setOnClickPendingIntent(R.id.w_talk, command(ctx, CMD_TALK, 4));
        return v;
    }

    /** Whether the home screen may take a widget: the launcher supports pinning one,
     *  or the device is not a low-RAM one. */
    public static boolean homeTakesWidgets(boolean pinSupported, boolean lowRam) {
        // True whenever pinSupported is set; when it is not, true only if lowRam is false,
        // so (false, true) gives false and (false, false) gives true.
        return pinSupported || !lowRam;
    }
}
