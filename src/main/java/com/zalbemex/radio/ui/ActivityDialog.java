/*
 * Builds and shows a sheet of per-channel reception activity for a chosen day range, and can save
 * the channels from that range as a zone. `show` pulls activity since a cutoff from the service's
 * store and wraps it in `ActivityStats`. It then lays out range pills, a one-line summary, an
 * `Hours` bar chart and up to 25 channel rows. Range pills, rows and the zone button all close the
 * sheet through a shared one-slot dialog reference, which is filled only after the sheet is shown.
 * Changing range never updates the sheet in place: it dismisses it and builds a new one.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.ChannelStore;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.solravio.ActivityStats;
import com.zalbemex.radio.i18n.Txt;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Historial de actividad por canal: hoy, últimos 7 días o 30 días.
 * Resumen de recepciones y tiempo al aire por canal, reparto por horas y, como
 * acción opcional, convertir los canales más ocupados en una zona.
 */
public final class ActivityDialog {
    private ActivityDialog() {}

    // Rangos disponibles (días). 1 = hoy.
    private static final int[] DAYS = {1, 7, 30};

    public static void show(Context ctx, RadioService svc) {
        // Passes index 1, so the sheet first opens on `DAYS[1]`, the seven-day range, not on
        // today.
        show(ctx, svc, 1);
    }

    private static void show(Context ctx, RadioService svc, int idx) {
        float d = Theme.dp(ctx);
        // Cutoff is local midnight for today, otherwise `DAYS[idx]` days back from now in
        // milliseconds; the long cast keeps the 30-day product (2,592,000,000) from overflowing int.
        long since = System.currentTimeMillis() - (long) DAYS[idx] * 86_400_000L;
        if (DAYS[idx] == 1) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            since = cal.getTimeInMillis();
        }
        ActivityStats stats = ActivityStats.of(svc.store().activity(since));
        LinearLayout body = Neo.sheetBody(ctx, Txt.s(R.string.intercom_activity_title), "radio");
        // Cada pulsador del rango necesita cerrar el diálogo actual antes de
        // abrir uno nuevo. Mantiene referencia mutable porque se necesita en
        // los botones mismos.
        final AlertDialog[] dlgRef = new AlertDialog[1];

        // Selector de rango.
        LinearLayout range = new LinearLayout(ctx);
        for (int i = 0; i < DAYS.length; i++) {
            TextView b = Neo.text(ctx, DAYS[i] == 1 ? Txt.s(R.string.intercom_activity_today)
                    : Txt.s(R.string.intercom_activity_last_days, DAYS[i]),
                    -1905161, 14, Neo.ui(ctx));
            b.setGravity(Gravity.CENTER);
            b.setPadding((int) (12 * d), (int) (8 * d), (int) (12 * d), (int) (8 * d));
            Neo.pillStyle(b, i == idx, -15084545);
            final int fi = i;
            b.setOnClickListener(v -> {
                if (dlgRef[0] != null) dlgRef[0].dismiss();
                show(ctx, svc, fi);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            lp.setMargins((int) (3 * d), (int) (4 * d), (int) (3 * d), (int) (4 * d));
            range.addView(b, lp);
        }
        body.addView(range);

        // Resumen en una línea bajo los botones.
        int peak = stats.peakHour();
        // Minutes are rounded, so 89 s shows as 1 and 29 s as 0; a non-negative peak hour is
        // zero-padded, e.g. 7 becomes "07".
        String sum = peak >= 0
            ? Txt.s(R.string.intercom_activity_summary_peak,
                        stats.receptions, Math.round(stats.seconds / 60.0),
                        String.format(Locale.US, "%02d", peak))
            : Txt.s(R.string.intercom_activity_summary,
                        stats.receptions, Math.round(stats.seconds / 60.0));
        body.addView(Neo.sheetHint(ctx, sum));

        // Distribución horaria.
        body.addView(Neo.sheetSection(ctx, Txt.s(R.string.intercom_activity_by_hour)));
        Hours hours = new Hours(ctx, stats.byHour);
        body.addView(hours, new LinearLayout.LayoutParams(-1, (int) (120 * d)));

        // Canales más ocupados.
        body.addView(Neo.sheetSection(ctx, Txt.s(R.string.intercom_activity_busiest)));
        if (stats.channels.isEmpty()) {
            body.addView(Neo.sheetHint(ctx, Txt.s(R.string.intercom_activity_nothing)));
        }
        SimpleDateFormat tf = Txt.dates("MM-dd HH:mm", "MMddHHmm");
        int shown = 0;
        for (ActivityStats.Channel ch : stats.channels) {
            // Pre-increment caps the list at 25 rows: the 26th channel makes `shown` 26 and stops
            // the loop.
            if (++shown > 25) break;
            ChannelStore.Channel stored = svc.store().byNumber(ch.number);
            // Label falls back to the stored name, then "VFO" for number 0, then a numbered label
            // for channels no longer in the store.
            String name = stored != null ? stored.name
                    : ch.number == 0 ? "VFO" : Txt.s(R.string.intercom_activity_channel_n, ch.number);
            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.VERTICAL);
            row.setBackground(Neo.rowCard(ctx));
            row.setPadding((int) (12 * d), (int) (8 * d), (int) (12 * d), (int) (8 * d));
            row.addView(Neo.text(ctx, ch.number + "  " + name, -1905161, 15.5f, Neo.ui(ctx)));
            String last = tf.format(new Date(ch.lastTs));
            // Sin tiempo registrado: mostramos solo las recepciones.
            String meta;
            if (ch.seconds <= 0) {
                meta = Txt.p(R.plurals.intercom_activity_row,
                        ch.receptions, ch.receptions, last);
            } else if (ch.seconds >= 120) {
                meta = Txt.p(R.plurals.intercom_activity_row_min,
                        ch.receptions, ch.receptions, Math.round(ch.seconds / 60.0), last);
            } else {
                meta = Txt.p(R.plurals.intercom_activity_row_s,
                        ch.receptions, ch.receptions, ch.seconds, last);
            }
            row.addView(Neo.text(ctx, meta, -7494984, 12.5f, Neo.uiMedium(ctx)));
            // Tap en la fila → salta al canal y cierra el diálogo.
            if (stored != null) {
                row.setClickable(true);
                row.setOnClickListener(v -> {
                    String err = svc.trySelectChannel(stored.number);
                    if (err != null) {
                        Toast.makeText(ctx, err,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (dlgRef[0] != null) dlgRef[0].dismiss();
                });
            }
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = (int) (6 * d);
            body.addView(row, lp);
        }

        /* Convertir los más ocupados en una zona. Reutiliza la zona
         * del mismo nombre si ya existe. */
        if (stats.channels.size() >= 2) {
            TextView zoneBtn = Neo.button(ctx, Txt.s(R.string.intercom_activity_make_zone),
                    "zone", -13899142);
            body.addView(zoneBtn);
            zoneBtn.setOnClickListener(v -> {
                // Uses the stats of the range currently shown, so the zone reflects today, 7 or 30
                // days.
                String msg = makeBusiestZone(svc, stats);
                Toast.makeText(ctx, msg,
                        Toast.LENGTH_LONG).show();
                if (dlgRef[0] != null) dlgRef[0].dismiss();
            });
        }
        dlgRef[0] = Neo.showSheet(ctx, body);
    }

    public static String makeBusiestZone(RadioService svc, ActivityStats stats) {
        ArrayList<Integer> nums = new ArrayList<>();
        for (ActivityStats.Channel ch : stats.channels) {
            // Keeps at most 12 numbers, in `stats.channels` order, skipping number 0 and any
            // channel missing from the store.
            if (ch.number > 0 && svc.store().byNumber(ch.number) != null && nums.size() < 12) {
                nums.add(ch.number);
            }
        }
        // El nombre en el idioma del momento o en inglés cuentan como la
        // misma zona, para no duplicarla.
        String zoneName = Txt.s(R.string.intercom_activity_busiest);
        String englishName = Txt.en(R.string.intercom_activity_busiest);
        ChannelStore.Zone target = null;
        for (ChannelStore.Zone z : svc.store().zones()) {
            // No break, so if several zones match, the last one in `zones()` is reused.
            if (z.name.equals(zoneName) || z.name.equals(englishName)) target = z;
        }
        if (target == null) {
            target = new ChannelStore.Zone();
            target.name = zoneName;
        }
        // The reused zone's member list is replaced, not merged. Its name is left as found, even
        // when it is the English one.
        target.numbers = new int[nums.size()];
        for (int i = 0; i < nums.size(); i++) target.numbers[i] = nums.get(i);
        svc.store().saveZone(target);
        // Runs after `saveZone`, so the zone is stored before it is made active.
        svc.setZone(target.id);      // y activarla de paso
        return Txt.s(R.string.intercom_activity_zone_toast, zoneName, nums.size());
    }

    /** Barras de actividad por hora del día (00–23). */
    static final class Hours extends View {
        /**
         * Read by index 0–23 in `onDraw`, so the array must hold at least 24 entries.
         */
        private final int[] hours;
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        Hours(Context c, int[] hours) { super(c); this.hours = hours; }

        @Override protected void onDraw(Canvas cv) {
            float d = Theme.dp(getContext());
            float w = getWidth(), h = getHeight();
            // Leaves 18 dp under the bars for the hour labels.
            float axis = h - 18 * d;
            float bw = w / 24f;
            // Starting at 1 keeps the division safe when every hour is zero; bars are then drawn
            // as stubs only.
            int max = 1;
            for (int v : hours) max = Math.max(max, v);
            for (int i = 0; i < 24; i++) {
                // Empty hours get a 2 dp stub. Others scale to the busiest hour with a 3 dp floor:
                // with max 40, an hour at 10 gets a quarter of `axis`.
                float bh = hours[i] == 0 ? 2 * d
                        : Math.max(3 * d, axis * hours[i] / max);
                // Every hour tied at the maximum gets the highlight colour. Other hours are drawn
                // at alpha 51 if empty and 204 if not.
                p.setColor(hours[i] == max && hours[i] > 0
                        ? -20448 : Neo.alpha(-15084545, hours[i] == 0 ? 51 : 204));
                // Each bar is inset 15% of its slot width on both sides, leaving a 30% gap between
                // neighbours.
                cv.drawRoundRect(i * bw + bw * 0.15f, axis - bh, (i + 1) * bw - bw * 0.15f,
                        axis, 2 * d, 2 * d, p);
            }
            // Etiquetas cada 6 horas.
            p.setColor(-9468774);
            p.setTextSize(10 * d);
            p.setTextAlign(Paint.Align.CENTER);
            // Labels 00, 06, 12 and 18 are centred under their slots.
            for (int hh = 0; hh < 24; hh += 6) {
                cv.drawText(String.format(Locale.US, "%02d", hh),
                        hh * bw + bw / 2f, h - 4 * d, p);
            }
            // "23" is added separately to mark the right end of the axis.
            cv.drawText("23", 23 * bw + bw / 2f, h - 4 * d, p);
        }
    }
}
