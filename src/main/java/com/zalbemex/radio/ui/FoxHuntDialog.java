/*
 * Builds and runs an interactive fox-hunt sheet on top of a RadioService. A 250 ms main-thread
 * tick polls RSSI and reads the latest compass heading and GPS fix. It passes every reading
 * through a FoxSignalGate, refreshes the readout, S-meter, beeper and status lines, and turns
 * gated or distance-spaced readings into marks stored in svc.fox(). Whenever the mark count
 * changes, redraw sends a snapshot of the marks to FoxPredictor on a single background thread and
 * posts the result back; a scan counter stops older results from overwriting newer ones. Listeners
 * share state through one-element arrays. Dismissing the sheet stops the tick, executor, map,
 * sensors, GPS, tone generator and any receive offset.
 */
package com.zalbemex.radio.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalbemex.ChannelStore;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.radio.coverage.Terrain;
import com.zalbemex.radio.dsp.ToneConverter;
import com.zalbemex.radio.dsp.ToneTable;
import com.solravio.FoxHunt;
import com.solravio.FoxPredictor;
import com.solravio.FoxSignalGate;
import com.solravio.SpinBearing;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.region.Region;
import com.zalbemex.radio.repeaters.GeoUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fox hunt sheet: a big live signal readout and S-meter, the compass heading, marks shown on a map or a local
 * plot, and a prediction of where the fox is.
 */
public final class FoxHuntDialog {
	/**
	 * Never instantiated; the sheet is built entirely by the static entry points.
	 */
	private FoxHuntDialog() {}

	/**
	 * Builds every view and listener first and shows the sheet last. Nothing happens without a
	 * service, because every readout depends on it.
	 */
	public static void show(Context ctx, RadioService svc) {
		if(svc == null) return;

		// DP turns the dp sizes used below into pixels; for example, (int)(6 * DP) is the info
		// row's top padding.
		float DP = Theme.dp(ctx);
		LinearLayout L = Neo.sheetBody(ctx, Txt.s(R.string.modes_fox_title), "radio");

		ChannelStore.Channel cur = svc.current();
		L.addView(Neo.sheetHint(ctx, (cur == null)? Txt.s(R.string.modes_fox_hint_no_channel) :
				Txt.s(R.string.modes_fox_hint, cur.name, Txt.freqMhz(cur.rxFreq, 4))));

		// The large number shows the latest dBm or "--"; the tick rewrites both its text and its
		// colour.
		TextView big = Neo.text(ctx, "--", 0xFF19D3FF, 56f, Neo.display(ctx));
		big.setGravity(Gravity.CENTER);
		L.addView(big);

		TextView sub = Neo.text(ctx, "", 0xFF8DA2B8, 14f, Neo.uiMedium(ctx));
		sub.setGravity(Gravity.CENTER);
		L.addView(sub);

		SMeterView meter = new SMeterView(ctx);
		L.addView(meter);

		TextView info = Neo.label(ctx, "", 0xFFBFC8D0, 13f, false);
		// py is reused as the vertical padding and margin for several rows further down.
		int py = (int)(6 * DP);
		info.setPadding(0, py, 0, (int)(4*DP));
		L.addView(info);

		// Prediction inputs: the pill row toggles what enters the estimate.
		SharedPreferences fp = ctx.getSharedPreferences("fox", Context.MODE_PRIVATE);
		// Each flag is a one-element array so the pill listeners and redraw can flip it in place;
		// index 0 is bearings, 1 is heat and 2 is terrain, and pKey, pLbl and pCol follow the same
		// order.
		boolean[] useB = { fp.getBoolean("predBearings", true) };
		boolean[] useH = { fp.getBoolean("predHeat", true) };
		boolean[] useT = { fp.getBoolean("predTerrain", false) };
		String[] pKey = { "predBearings", "predHeat", "predTerrain" };
		TextView[] pill = new TextView[3];
		String[] pLbl = { Txt.s(R.string.modes_fox_pill_bearings), Txt.s(R.string.modes_fox_pill_heat), Txt.s(R.string.modes_fox_pill_terrain) };
		int[] pCol = { 0xFF19D3FF, 0xFFFFB020, 0xFF2BEA7A };
		L.addView(Neo.sheetSection(ctx, Txt.s(R.string.modes_fox_prediction)));
		LinearLayout prow = new LinearLayout(ctx);
		for(int i = 0; i < 3; i++) {
			pill[i] = Neo.label(ctx, pLbl[i], pCol[i], 14f, true);
			pill[i].setGravity(Gravity.CENTER);
			pill[i].setPadding((int)(12*DP), (int)(8*DP), (int)(12*DP), (int)(8*DP));
			// Picks the stored flag that matches pill index i, so each pill starts in its saved on
			// or off style.
			Neo.pillStyle(pill[i], (i==0)?useB[0]:(i==1)?useH[0]:useT[0], pCol[i]);
			// Zero width with weight 1 splits the row into equal thirds; -2 is wrap-content
			// height.
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1f);
			p.setMargins((int)(3*DP), 0, (int)(3*DP), 0);
			prow.addView(pill[i], p);
		}
		L.addView(prow);

		// Terrain row: shown only with the terrain pill. AGL = how far above the ground the fox is, per preset.
		double[] aglM = { 1.5, 10, 30 };
		String[] aglLbl = { Txt.s(R.string.modes_fox_agl_ground), Txt.s(R.string.modes_fox_agl_roof), Txt.s(R.string.modes_fox_agl_tower) };
		// Clamps the stored index to 0..2, so an out-of-range preference cannot index past aglM; a
		// stored 5 becomes 2 and -1 becomes 0.
		int[] aglI = { Math.max(0, Math.min(2, fp.getInt("foxAgl", 0))) };
		LinearLayout trow = new LinearLayout(ctx);
		trow.setBaselineAligned(false);
		TextView aglBtn = Neo.button(ctx, aglLbl[aglI[0]], null, 0xFF2BEA7A);
		TextView dlBtn = Neo.button(ctx, Txt.s(R.string.modes_fox_download_terrain), "globe", 0xFF2BEA7A);
		for(TextView b : new TextView[] { aglBtn, dlBtn }) {
			b.setTextSize(13.5f); Neo.fit(b);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1f);
			p.setMargins((int)(3*DP), (int)(8*DP), (int)(3*DP), 0);
			trow.addView(b, p);
		}
		// The download button stays hidden until a redraw finds terrain tiles missing for the
		// marks' area.
		dlBtn.setVisibility(View.GONE);
		// The AGL and download row appears only while the terrain pill is on; the pill listener
		// toggles it again.
		trow.setVisibility(useT[0]? View.VISIBLE : View.GONE);
		L.addView(trow);
		TextView dlStatus = Neo.label(ctx, "", 0xFF6F849A, 12.5f, false);
		dlStatus.setPadding(0, py, 0, py);
		L.addView(dlStatus);

		// Map and plot share one frame and exactly one of them is visible at a time; the chip in
		// the top-left corner switches between them.
		FrameLayout mapWrap = new FrameLayout(ctx);
		MapView map = new MapView(ctx);
		PlotView plot = new PlotView(ctx, svc.fox());
		HuntLayer layer = new HuntLayer(ctx);
		map.setOverlay(layer);
		mapWrap.addView(map);
		mapWrap.addView(plot);
		plot.setVisibility(View.GONE);
		TextView mode = Neo.chip(ctx, Txt.s(R.string.modes_fox_chip_plot), 0xFF19D3FF);
		FrameLayout.LayoutParams mlp = new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.TOP);
		mlp.setMargins((int)(8 * DP), (int)(8 * DP), 0, 0);
		mapWrap.addView(mode, mlp);
		L.addView(mapWrap, new LinearLayout.LayoutParams(-1, (int)(300 * DP)));
		mode.setOnClickListener(v -> {
			// The chip's text names the view a tap would switch to, so after a switch to the plot
			// it offers the map.
			boolean toPlot = plot.getVisibility() != View.VISIBLE;
			plot.setVisibility(toPlot? View.VISIBLE : View.GONE);
			map.setVisibility(toPlot? View.GONE : View.VISIBLE);
			mode.setText(toPlot? Txt.s(R.string.modes_fox_chip_map_caps) : Txt.s(R.string.modes_fox_chip_plot_caps));
		});
		L.addView(Neo.sheetHint(ctx, Txt.s(R.string.modes_fox_rough_hint)));

		LinearLayout row = new LinearLayout(ctx);
		row.setBaselineAligned(false);
		TextView mark = Neo.button(ctx, Txt.s(R.string.modes_fox_mark), "locate", 0xFF2BEA7A);
		TextView tone = Neo.button(ctx, Txt.s(R.string.modes_fox_beeper_off), "volume", 0xFF19D3FF);
		TextView off = Neo.button(ctx, Txt.s(R.string.modes_fox_off_freq), "vfo", 0xFFFFB020);
		for(TextView b : new TextView[] { mark, tone, off }) {
			b.setTextSize(14f); Neo.fit(b);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1f);
			p.setMargins((int)(3 * DP), (int)(8 * DP), (int)(3 * DP), 0);
			row.addView(b, p);
		}
		L.addView(row);

		LinearLayout row2 = new LinearLayout(ctx);
		row2.setBaselineAligned(false);
		TextView spin = Neo.button(ctx, Txt.s(R.string.modes_fox_spin), "spin", 0xFFB08CFF);
		TextView maps = Neo.button(ctx, Txt.s(R.string.modes_fox_open_maps), "map", 0xFF19D3FF);
		TextView clr = Neo.button(ctx, Txt.s(R.string.modes_fox_clear_marks), "close", 0xFFFF5468);
		for(TextView b : new TextView[] { spin, maps, clr }) {
			b.setTextSize(14f); Neo.fit(b);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1f);
			p.setMargins((int)(3 * DP), py, (int)(3 * DP), 0);
			row2.addView(b, p);
		}
		L.addView(row2);

		// What counts as the fox. Default "any signal"; otherwise the gate only samples while this fox's
		// tone/ID/CC is decoded.
		final FoxSignalGate gate = new FoxSignalGate();
		boolean[] only = { fp.getBoolean("foxOnly", false) };
		// -1 means use the current channel's receive tone; a positive value is a tone in Hz picked
		// by hand and kept across channels.
		double[] foxTone = { fp.getFloat("foxTone", -1f) }; // -1 = this channel's, >0 = fixed Hz
		// An ID of 0 means no ID has been set, and a CC of -1 means no colour code; the save
		// handler enforces both conventions.
		int[] foxId = { fp.getInt("foxId", 0) }, foxCc = { fp.getInt("foxCc", -1) };
		// Metres to walk between automatic marks; 0 turns auto-marking off.
		int[] autoM = { fp.getInt("autoMarkM", 0) };

		L.addView(Neo.sheetSection(ctx, Txt.s(R.string.modes_fox_signal_section)));
		LinearLayout mrow = new LinearLayout(ctx);
		TextView any = Neo.label(ctx, Txt.s(R.string.modes_fox_any_signal), 0xFF19D3FF, 14f, true);
		TextView fox = Neo.label(ctx, Txt.s(R.string.modes_fox_only_fox), 0xFFB08CFF, 14f, true);
		for(TextView p : new TextView[] { any, fox }) { p.setGravity(Gravity.CENTER); p.setPadding((int)(12*DP), (int)(8*DP), (int)(12*DP), (int)(8*DP)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f); lp.setMargins((int)(3*DP), 0, (int)(3*DP), 0); mrow.addView(p, lp); }
		L.addView(mrow);

		LinearLayout trg = new LinearLayout(ctx);
		trg.setBaselineAligned(false);
		TextView setFox = Neo.button(ctx, Txt.s(R.string.modes_fox_set_fox), "radio", 0xFFB08CFF);
		TextView auto = Neo.button(ctx, Txt.s(R.string.modes_fox_auto_off), "locate", 0xFF2BEA7A);
		for(TextView b : new TextView[] { setFox, auto }) { b.setTextSize(13.5f); Neo.fit(b); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f); lp.setMargins((int)(3*DP), (int)(8*DP), (int)(3*DP), 0); trg.addView(b, lp); }
		L.addView(trg);
		TextView gstate = Neo.label(ctx, "", 0xFF8DA2B8, 12.5f, false);
		gstate.setPadding(0, py, 0, 0);
		L.addView(gstate);

		// Refresh the gate's view of the radio: its fox, and how the radio says it hears it.
		Runnable applyFox = () -> {
			FoxSignalGate.Fox f = new FoxSignalGate.Fox();
			f.only = only[0];
			ChannelStore.Channel c = svc.current();
			if(c != null && c.isDigital()) { f.digital = true; f.id = foxId[0]; f.cc = foxCc[0]; }
			else if(foxTone[0] > 0) f.toneHz = foxTone[0];               // a fox picked by hand
			else if(c != null && c.rxType == 1) f.toneHz = ToneTable.ctcssHz(c.rxSubCode);
			else if(c != null && (c.rxType == 2 || c.rxType == 3)) f.dcs = true;
			gate.setFox(f);
			Neo.pillStyle(any, !only[0], 0xFF19D3FF);
			Neo.pillStyle(fox, only[0], 0xFFB08CFF);
			// INVISIBLE rather than GONE keeps the button row's layout fixed when switching
			// between modes.
			setFox.setVisibility(only[0]? View.VISIBLE : View.INVISIBLE);
			setFox.setText(Txt.s(R.string.modes_fox_fox_is, f.describe()));
			auto.setText((autoM[0] == 0)? Txt.s(R.string.modes_fox_auto_off) : Txt.s(R.string.modes_fox_auto_every, GeoUtil.alt(autoM[0])));
		};
		// Running it once here configures the gate before the first tick reads from it.
		applyFox.run();

		any.setOnClickListener(v -> { only[0] = false; fp.edit().putBoolean("foxOnly", false).apply(); applyFox.run(); });
		fox.setOnClickListener(v -> { only[0] = true; fp.edit().putBoolean("foxOnly", true).apply(); applyFox.run(); });

		auto.setOnClickListener(v -> {
			// Cycles 0, 50, 100, 200, 25 and back to 0; for example, 200 steps to 25. A stored
			// value not in the list leaves i at 0, so the next tap gives 50.
			int[] steps = { 0, 50, 100, 200, 25 };
			int i = 0; for(int k = 0; k < steps.length; k++) if(steps[k] == autoM[0]) i = k;
			autoM[0] = steps[(i+1) % steps.length];
			fp.edit().putInt("autoMarkM", autoM[0]).apply();
			applyFox.run();
		});

		// Pick the fox: a DMR ID and colour code on digital channels, a tone otherwise.
		setFox.setOnClickListener(v -> {
			ChannelStore.Channel c = svc.current();
			// Digital channels get a two-field dialog for ID and colour code; analogue channels
			// fall through to the tone picker below.
			if(c != null && c.isDigital()) {
				LinearLayout d = new LinearLayout(ctx);
				d.setOrientation(LinearLayout.VERTICAL);
				int pad = (int)(20 * DP);
				d.setPadding(pad, (int)(8*DP), pad, 0);
				EditText idIn = new EditText(ctx), ccIn = new EditText(ctx);
				idIn.setHint(Txt.s(R.string.modes_fox_dmr_id_hint));
				ccIn.setHint(Txt.s(R.string.modes_fox_dmr_cc_hint));
				for(EditText e : new EditText[] { idIn, ccIn }) { e.setInputType(InputType.TYPE_CLASS_NUMBER); e.setSingleLine(true); e.setTextColor(0xFFE2EDF7); e.setTypeface(Neo.uiSemi(ctx)); d.addView(e); }
				if(foxId[0] > 0) idIn.setText(String.valueOf(foxId[0]));
				if(foxCc[0] >= 0) ccIn.setText(String.valueOf(foxCc[0]));
				int heard = svc.lastCallerId();
				AlertDialog.Builder ab = new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.modes_fox_dmr_title))
					.setView(d)
					.setPositiveButton(Txt.s(R.string.common_save), (i, w) -> {
						// Empty or non-numeric input falls back to ID 0 and CC -1 instead of
						// throwing.
						int id = 0, cc = -1;
						try { id = Integer.parseInt(idIn.getText().toString().trim()); } catch(RuntimeException ignored) {}
						try { cc = Integer.parseInt(ccIn.getText().toString().trim()); } catch(RuntimeException ignored) {}
						// Clamps the ID to 0..16777215, so 20000000 is stored as 16777215 and -5
						// as 0. Any CC outside 0..15 is stored as -1.
						foxId[0] = Math.max(0, Math.min(16777215, id)); // 24-bit
						foxCc[0] = (cc < 0 || cc > 15)? -1 : cc;
						fp.edit().putInt("foxId", foxId[0]).putInt("foxCc", foxCc[0]).apply();
						applyFox.run();
					}).setNegativeButton(Txt.s(R.string.common_cancel), null);
				// Offered only when the service reports a last caller ID above 0. It sets only the
				// ID and leaves the colour code unchanged.
				if(heard > 0) ab.setNeutralButton(Txt.s(R.string.modes_fox_last_caller, String.valueOf(heard)), (i, w) -> { foxId[0] = heard; fp.edit().putInt("foxId", heard).apply(); applyFox.run(); });
				ab.show();
				return;
			}
			// Tone choices: the channel's own, the one heard right now, or one picked from the CTCSS list.
			List<String> names = new ArrayList<>();
			List<Double> vals = new ArrayList<>();
			String name = (c != null)? ToneTable.toneLabel(c.rxType, c.rxSubCode) : null;
			// A null label or the "—" label is treated as "channel has no tone"; the entry still
			// maps to -1.
			names.add((name == null || name.equals("—"))? Txt.s(R.string.modes_fox_tone_channel_none) : Txt.s(R.string.modes_fox_tone_channel, name)); vals.add(-1.0);
			double heard = svc.heardToneHz();
			// The heard-tone entry appears only when the service currently reports a positive tone
			// frequency.
			if(heard > 0) { names.add(Txt.s(R.string.modes_fox_tone_heard, Txt.decimal(heard, 1))); vals.add(heard); }
			names.add(Txt.s(R.string.modes_fox_tone_pick)); vals.add(0.0);
			new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.modes_fox_tone_title))
				.setItems(names.toArray(new String[0]), (i, w) -> {
					double t = vals.get(w);
					// A value of 0 is a sentinel for "pick from the list", not a tone; the second
					// list's row index ww is turned back into Hz by ToneConverter.
					if(t == 0) {
						int n = ToneConverter.ctcssCount();
						String[] all = new String[n];
						for(int k = 0; k < n; k++) all[k] = ToneConverter.ctcssLabelAt(k) + " Hz";
						new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.modes_fox_ctcss_title)).setItems(all, (j, ww) -> { foxTone[0] = ToneConverter.ctcssHz(ww); fp.edit().putFloat("foxTone", (float)foxTone[0]).apply(); applyFox.run(); }).show();
					} else { foxTone[0] = t; fp.edit().putFloat("foxTone", (float)t).apply(); applyFox.run(); }
				}).show();
		});

		// Without RSSI support there is nothing to hunt with: keep only the title and say so.
		if(!svc.profile().rssi) {
			for(int i = L.getChildCount() - 1; i >= 1; i--) L.removeViewAt(i);
			L.addView(Neo.sheetHint(ctx, Txt.s(R.string.modes_fox_no_rssi)));
		}

		// Be the fox: a manual beacon toggle.
		L.addView(Neo.sheetSection(ctx, Txt.s(R.string.modes_fox_be_fox)));
		// The label is read from the service's current beacon state, so reopening the sheet while
		// the beacon is on offers Stop.
		TextView beacon = Neo.button(ctx, Txt.s(svc.foxTxOn()? R.string.modes_fox_beacon_stop : R.string.modes_fox_beacon_start), "bolt", 0xFFB08CFF);
		L.addView(beacon, new LinearLayout.LayoutParams(-1, -2));
		L.addView(Neo.sheetHint(ctx, Txt.s(R.string.modes_fox_beacon_hint)));

		// Peak dBm since opening, since the last offset change or since a clear; -999 means no
		// reading yet, the same sentinel lastRssi uses.
		int[] max = { -999 };
		boolean[] beeping = { false };
		int[] offHz = { 0 };
		// The heading stays NaN until the rotation sensor reports; the tick, spin and mark code
		// treat NaN as "no compass".
		double[] heading = { Double.NaN };
		// Starts from the service's last known fix; the GPS listener below replaces it.
		Location[] me = { svc.lastKnownLocation() };
		Handler ui = new Handler(Looper.getMainLooper());

		// The tone generator is created on the first beep and released on dismiss.
		ToneGenerator[] tg = { null };
		long[] nextBeep = { 0 };
		// MIN_VALUE cannot match any channel key, so the first tick always re-applies the fox.
		int[] chSeen = { Integer.MIN_VALUE };
		// The slot is shared with showSpin. It is non-null only while the spin sheet is open, and
		// the tick feeds samples into it.
		SpinBearing[] spinNow = { null };
		// Timestamp of the last RSSI reading fed to the spin in any-signal mode, so each reading
		// is added once.
		long[] spinAt = { 0 };
		// Ring of the last six headings; hp counts ticks and is taken modulo the length, so at 250
		// ms per tick it covers about 1.5 s.
		double[] hring = new double[6]; Arrays.fill(hring, Double.NaN); // recent headings
		int[] hp = { 0 };
		FoxPredictor.Result[] pred = { null };
		// scans numbers each redraw so only the newest result reaches the UI. lastMarks starts at
		// -1 so the first tick always triggers a prediction.
		int[] scans = { 0 };
		int[] lastMarks = { -1 };
		// One background thread runs predictions and terrain downloads strictly one after another.
		ExecutorService bg = Executors.newSingleThreadExecutor();
		Terrain terrain = new Terrain(ctx);
		FoxPredictor.TerrainCache tcache = new FoxPredictor.TerrainCache();
		double[][] tileNeed = { null }; // bbox the predictor wants, for the download offer
		String[] terrainArg = { "" };
		// Captures the marks and options on the UI thread, sends the heavy prediction to bg, and
		// posts the result back. Every result is tagged with its scan number, so an older, slower
		// compute cannot overwrite a newer one.
		Runnable redraw = () -> {
			final int scan = ++scans[0]; // only the latest compute may write the UI
			List<FoxHunt.Mark> ms = svc.fox().marks();
			lastMarks[0] = ms.size();
			FoxPredictor.Options o = new FoxPredictor.Options();
			o.bearings = useB[0];
			o.heat = useH[0];
			o.terrain = useT[0];
			SensorManager sm = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
			// The predictor is told when no rotation-vector sensor exists, so headings recorded as
			// NaN are expected.
			o.noCompass = (sm == null || sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) == null);
			o.foxAgl = aglM[aglI[0]];
			o.cache = tcache;
			ChannelStore.Channel cc = svc.current();
			// Passes the receive frequency only when a channel with a positive frequency is
			// selected.
			if(cc != null && cc.rxFreq > 0) o.hz = cc.rxFreq;
			dlBtn.setVisibility(View.GONE);
			// Terrain alone cannot predict, so with bearings and heat both off the prediction and
			// its overlay are cleared synchronously and no task is queued.
			if(!o.bearings && !o.heat) { pred[0] = null; layer.set(null, ms); plot.setEstimate(null); map.invalidate(); dlStatus.setText(Txt.s(R.string.modes_fox_pred_off)); return; }
			double[] bb = null;
			if(!ms.isEmpty()) {
				// The bounds start inverted so the first mark sets all four edges.
				double s = 90, n = -90, w = 180, e = -180;
				for(FoxHunt.Mark m : ms) { s = Math.min(s, m.lat); n = Math.max(n, m.lat); w = Math.min(w, m.lon); e = Math.max(e, m.lon); }
				// The marks' bbox plus a 3 km margin.
				double mLat = 3000 / 111320.0, mLon = 3000 / (Math.cos(Math.toRadians((s + n) / 2)) * 111320.0);
				bb = new double[]{ s - mLat, w - mLon, n + mLat, e + mLon };
			}
			tileNeed[0] = bb;
			double[] fb = bb;
			// Terrain is used only with the terrain pill on, heat on and at least one mark to
			// bound the area.
			boolean haveT = o.terrain && o.heat && fb != null;
			if(haveT) dlStatus.setText(Txt.s(R.string.modes_fox_working_terrain));
			bg.execute(() -> {
				// heavy; off the UI thread
				int need = 0;
				if(haveT) {
					// mt[1] is used as the count of missing tiles. Only when none are missing is
					// load called, and the terrain is attached as elevation only when load returns
					// no error.
					int[] mt = terrain.tiles(fb[0], fb[1], fb[2], fb[3]);
					need = mt[1];
					if(need == 0 && terrain.load(fb[0], fb[1], fb[2], fb[3], null) == null) o.elevation = terrain;
				}
				FoxPredictor.Result r = null;
				// Any failure inside the predictor leaves the result null, which the UI shows as
				// "mark to start".
				try { r = FoxPredictor.predict(ms, o); } catch(Throwable ignored) {}
				int missing = need;
				final FoxPredictor.Result res = r;
				ui.post(() -> {
					// A newer redraw has bumped scans since this one started, so this result is
					// dropped.
					if(scan != scans[0]) return; // a newer scan already owns the UI
					if(missing > 0) {
						// The size shown is 0.12 per missing tile with a floor of 0.1; for
						// example, 5 tiles show 0.6. The string is kept for the confirmation
						// dialog.
						terrainArg[0] = Txt.decimal(Math.max(0.1, 120000 * missing / 1e6), 1);
						dlBtn.setText(Txt.s(R.string.modes_fox_download_terrain_size, terrainArg[0]));
						dlBtn.setVisibility(View.VISIBLE);
					}
					pred[0] = res;
					layer.set(res, ms);
					plot.setEstimate(res);
					map.invalidate();
					// No result gives "mark to start". A result with a note shows it, using the
					// shaded wording when a map exists. Otherwise the text is "shaded" with a map,
					// or blank.
					dlStatus.setText(res == null? Txt.s(R.string.modes_fox_mark_to_start) : (res.note != null)? Txt.s(res.hasMap()?  R.string.modes_fox_not_used_shaded : R.string.modes_fox_not_used, res.note) : res.hasMap()? Txt.s(R.string.modes_fox_shaded) : "");
					// Zoom to the shaded area when there is one, else to the marks and the estimate.
					if(!ms.isEmpty()) {
						// Fits to the result's shaded box only when it has a map and bit 2 of
						// layers is set. Otherwise it fits the marks plus the estimated spot,
						// padded by 0.002°.
						if(res != null && res.hasMap() && (res.layers & 2) != 0) map.fitBox(res.south, res.west, res.north, res.east);
						else {
							double s = 90, n = -90, w = 180, e = -180;
							for(FoxHunt.Mark m : ms) { s = Math.min(s, m.lat); n = Math.max(n, m.lat); w = Math.min(w, m.lon); e = Math.max(e, m.lon); }
							if(res != null) { s = Math.min(s, res.lat); n = Math.max(n, res.lat); w = Math.min(w, res.lon); e = Math.max(e, res.lon); }
							map.fitBox(s - 0.002, w - 0.002, n + 0.002, e + 0.002);
						}
					}
				});
			});
		};
		// Each pill flips its own flag, restyles itself, saves the flag under the matching pKey,
		// shows or hides the terrain row, and re-predicts.
		for(int i = 0; i < 3; i++) { final int ix = i; pill[i].setOnClickListener(v -> { if(ix==0) useB[0]=!useB[0]; else if(ix==1) useH[0]=!useH[0]; else useT[0]=!useT[0]; Neo.pillStyle(pill[ix], ix==0?useB[0]:ix==1?useH[0]:useT[0], pCol[ix]); fp.edit().putBoolean(pKey[ix], ix==0?useB[0]:ix==1?useH[0]:useT[0]).apply(); trow.setVisibility(useT[0]? View.VISIBLE : View.GONE); redraw.run(); }); }
		// Steps ground, roof, tower and back to ground; the new height takes effect through an
		// immediate redraw.
		aglBtn.setOnClickListener(v -> { aglI[0] = (aglI[0]+1) % aglM.length; aglBtn.setText(aglLbl[aglI[0]]); fp.edit().putInt("foxAgl", aglI[0]).apply(); redraw.run(); });
		dlBtn.setOnClickListener(v -> {
			// Uses the box from the latest redraw; with no marks it is null and the tap does
			// nothing.
			double[] bb = tileNeed[0];
			if(bb == null) return;
			new AlertDialog.Builder(ctx).setTitle(Txt.s(R.string.modes_fox_download_terrain))
				.setMessage(Txt.s(R.string.modes_fox_download_message, terrainArg[0]))
				.setPositiveButton(Txt.s(R.string.modes_fox_download), (i, w) -> {
					dlBtn.setVisibility(View.GONE);
					dlStatus.setText(Txt.s(R.string.modes_fox_downloading));
					bg.execute(() -> {
						// Runs on bg, so it waits behind any prediction in progress; the progress
						// callback posts each (d, t) count to the status line.
						String err = terrain.load(bb[0], bb[1], bb[2], bb[3], (d, t) -> ui.post(() -> dlStatus.setText(Txt.s(R.string.modes_fox_downloading_n, d, t))));
						// Shows any error, then re-predicts so the newly stored tiles can be used.
						ui.post(() -> { if(err != null) Toast.makeText(ctx, err, Toast.LENGTH_LONG).show(); redraw.run(); });
					});
				}).setNegativeButton(Txt.s(R.string.common_not_now), null).show();
		});

		Location start = me[0];
		if(start != null) {
			map.setMe(start.getLatitude(), start.getLongitude(), start.getAccuracy());
			// Posted so the centring runs after the map has been laid out and has a size.
			map.post(() -> map.center(start.getLatitude(), start.getLongitude(), 16));
		}
		// Start time for the 8 s fallback from the map to the plot.
		long mapOpened = System.currentTimeMillis();
		boolean[] mapFellBack = { false };

		SensorManager sm = (SensorManager)ctx.getSystemService(Context.SENSOR_SERVICE);
		Sensor rot = (sm == null)? null : sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		// Converts rotation-vector events to a true-north heading in degrees. Inside this listener
		// the field R hides the resource class R.
		SensorEventListener senseL = new SensorEventListener() {
			final float[] R = new float[9];
			final float[] o = new float[3];

			@Override
			public void onSensorChanged(SensorEvent e) {
				SensorManager.getRotationMatrixFromVector(R, e.values);
				SensorManager.getOrientation(R, o);
				// o[0] is the azimuth in radians, from -π to π.
				double h = Math.toDegrees(o[0]);

				// The compass reads magnetic north; add the local declination for true north.
				Location l = me[0];
				// Declination is computed for each event from the latest fix; without a fix the
				// heading stays magnetic.
				if(l != null) h += new GeomagneticField((float)l.getLatitude(), (float)l.getLongitude(), (float)l.getAltitude(), System.currentTimeMillis()).getDeclination();
				// Wraps into 0..360, so -30 becomes 330 and 370 becomes 10.
				heading[0] = ((h % 360) + 360) % 360;
			}

			@Override
			public void onAccuracyChanged(Sensor s, int a) {}
		};
		// Without a rotation sensor no listener is registered and the heading stays NaN.
		if(rot != null) sm.registerListener(senseL, rot, SensorManager.SENSOR_DELAY_UI);

		LocationManager lm = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
		LocationListener ll = loc -> me[0] = loc;
		// Fixes are requested every 1000 ms with no minimum distance and delivered on the main
		// looper. Any failure is swallowed, leaving the last known location in use.
		try { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, ll, Looper.getMainLooper()); } catch(Throwable ignored) {}

		// The sheet's heartbeat. The order matters: read RSSI, update the gate and spin, take
		// marks, refresh the text, re-predict if needed, then beep and reschedule.
		Runnable tick = new Runnable() {
			@Override
			public void run() {
				// Asks the radio for a fresh measurement before reading the last one.
				svc.pollRssiMeasure();
				int rssi = svc.lastRssi();
				// The -999 sentinel never counts as a peak.
				if(rssi != -999 && rssi > max[0]) max[0] = rssi;
				big.setText((rssi == -999)? "--" : String.valueOf(rssi));
				// -70 dBm and above gets the first colour, -93 up to -71 the second, and anything
				// weaker the third; so -80 is in the middle band. The plot and map use the same
				// thresholds.
				big.setTextColor((rssi >= -70)? 0xFFFF5468 : (rssi >= -93)? 0xFFFFB020 : 0xFF19D3FF);
				List<String> l1 = new ArrayList<>();
				if(rssi == -999) l1.add(Txt.s(R.string.modes_fox_no_reading));
				else { l1.add("dBm"); l1.add(SMeterView.sUnits(rssi)); }
				if(max[0] != -999) l1.add(Txt.s(R.string.modes_fox_peak, max[0]));
				// Integer division shows the offset in whole kHz; 20000 Hz shows as 20.
				if(offHz[0] != 0) l1.add(Txt.s(R.string.modes_fox_tuned_off, offHz[0]/1000));
				sub.setText(String.join(Txt.s(R.string.modes_dot_separator), l1));
				meter.setDbm(rssi);

				long tnow = System.currentTimeMillis();
				ChannelStore.Channel ch = svc.current();
				FoxSignalGate.Now gn = new FoxSignalGate.Now();
				gn.t = tnow;
				gn.rx = svc.rxActive();
				gn.mcuRx = svc.mcuReceiving();
				gn.softSq = svc.softSqOn();
				gn.tx = svc.isTransmitting();
				gn.toneHz = svc.heardToneHz();
				gn.caller = svc.currentCallerId();
				gn.cc = svc.currentCallerCc();
				gn.channelCc = (ch == null || !ch.isDigital())? -1 : ch.cc;
				// The heading goes into the ring before the gate runs, so auto marks can use a
				// steady heading from the last few ticks.
				hring[hp[0]++ % hring.length] = heading[0];
				// Passes the radio state to the gate, which reports whether the fox is heard now;
				// then the latest reading is stamped with the heading and retune time, and the
				// accepted readings are drained.
				boolean foxHeard = gate.update(gn);
				// Every reading goes through the gate, stamped with the current heading.
				gate.reading(svc.lastRssiAt(), rssi, heading[0], svc.lastTunedAt());
				List<FoxSignalGate.Reading> gr = gate.drain();
				SpinBearing sp = spinNow[0];
				if(sp != null) {
					sp.heading(tnow, heading[0]); // the spin tracks the heading every tick
					// In fox-only mode the spin receives exactly the readings the gate accepted,
					// each with its own time and heading.
					if(gate.fox().only) { for(FoxSignalGate.Reading g : gr) sp.add(g.at, g.heading, g.dbm); }
					else {
						long ra = svc.lastRssiAt();
						// One sample per new reading, settled after a retune, never while transmitting.
						if(ra > spinAt[0] && ra >= svc.lastTunedAt() + 700 && !gn.tx) { spinAt[0] = ra; sp.add(ra, heading[0], rssi); }
					}
				}
				Location here = me[0];
				if(here != null) {
					// -999 means the gate has no fox mark ready; a pending manual request takes
					// priority over auto-marking.
					int fm = gate.takeIfReady();
					if(fm != -999) addMark(ctx, svc, here, fm, heading[0], Double.NaN, Txt.s(R.string.modes_fox_how_fox));
					else if(autoM[0] > 0) {
						// Auto marks are spaced by distance walked since the last mark.
						List<FoxHunt.Mark> ms = svc.fox().marks();
						FoxHunt.Mark last = ms.isEmpty()? null : ms.get(ms.size()-1);
						// The distance since the last mark is NaN when there are no marks yet, and
						// is passed to the gate with the spacing.
						int am = gate.autoTake(true, (last == null)? Double.NaN : FoxPredictor.metres(last.lat, last.lon, here.getLatitude(), here.getLongitude()), autoM[0]);
						if(am != -999) addMark(ctx, svc, here, am, FoxSignalGate.steadyHeading(hring, 12), Double.NaN, Txt.s(R.string.modes_fox_how_auto));
					}
				}
				// The mark button shows whether a fox-only mark is still waiting.
				String want = gate.waiting() ? Txt.s(R.string.modes_fox_mark_waiting) : Txt.s(R.string.modes_fox_mark);
				// Changes the text only when it differs, to avoid a relayout every 250 ms.
				if(!want.contentEquals(mark.getText())) mark.setText(want);
				FoxSignalGate.Fox gf = gate.fox();
				List<String> gs = new ArrayList<>();
				if(!gf.only) gs.add((autoM[0] > 0)? Txt.s(R.string.modes_fox_state_auto, GeoUtil.alt(autoM[0])) : Txt.s(R.string.modes_fox_state_any));
				else {
					// Notes the soft squelch when a fox-only DCS fox is set and soft squelch is
					// on.
					if(!gf.digital && gf.dcs && gn.softSq) gs.add(Txt.s(R.string.modes_fox_state_softsq));
					gs.add(gate.waiting()? Txt.s(R.string.modes_fox_state_waiting) : foxHeard? Txt.s(R.string.modes_fox_state_on) : Txt.s(R.string.modes_fox_state_off));
					if(autoM[0] > 0) gs.add(Txt.s(R.string.modes_fox_state_auto_every, GeoUtil.alt(autoM[0])));
				}
				gstate.setText(String.join(Txt.s(R.string.modes_sentence_separator), gs));

				StringBuilder txt = new StringBuilder();
				// The heading is shown with three digits, so 7.4 shows as 007.
				txt.append(Double.isNaN(heading[0])? Txt.s(R.string.modes_fox_no_compass) : Txt.s(R.string.modes_fox_pointing, String.format(Locale.US, "%03.0f", heading[0]), compass(heading[0])));
				// Re-predict whenever the mark count changes, whoever added or removed the marks.
				if(svc.fox().marks().size() != lastMarks[0]) redraw.run();
				// Re-apply the fox only when the channel changes.
				ChannelStore.Channel fc = svc.current();
				// Combines channel number, digital flag, rx type and sub-code into one key;
				// channel 3, analogue, rxType 1, sub-code 5 gives 12 + 0 + 8 + 320 = 340.
				int fk = (fc == null)? 0 : fc.number * 4 + (fc.isDigital()? 1 : 0) + fc.rxType * 8 + fc.rxSubCode * 64;
				if(fk != chSeen[0]) { chSeen[0] = fk; applyFox.run(); }
				FoxHunt.Estimate est = svc.fox().estimate();
				Location loc = me[0];
				FoxPredictor.Result pr = pred[0];
				// Without an estimate or a fix, text is added only when there are no marks at all.
				if(est == null || loc == null) { if(svc.fox().marks().isEmpty()) txt.append("\n").append(Txt.s(R.string.modes_fox_no_marks)); }
				else {
					float[] out = new float[2];
					// Distance and bearing follow the prediction when there is one.
					double tLat = (pr != null)? pr.lat : est.lat, tLon = (pr != null)? pr.lon : est.lon;
					// out[0] receives the distance in metres and out[1] the initial bearing, from
					// -180 to 180.
					Location.distanceBetween(loc.getLatitude(), loc.getLongitude(), tLat, tLon, out);
					String lbl = (pr != null)? (pr.layers == 0)? Txt.s(R.string.modes_fox_what_strongest)
							: (pr.confidence() != null)? Txt.s(R.string.modes_fox_what_estimate_conf, pr.layerNames(), pr.confidenceText())
							: Txt.s(R.string.modes_fox_what_estimate, pr.layerNames())
						: est.fromBearings? Txt.p(R.plurals.modes_fox_what_bearings, est.used, est.used)
							: Txt.s(R.string.modes_fox_what_strongest);
					// Within 10 m it reports the target as here; otherwise it gives distance, a
					// compass point and the bearing wrapped to 0..360, so -45 shows as 315.
					if(out[0] < 10) txt.append("\n").append(Txt.s(R.string.modes_fox_here, lbl));
					else txt.append(String.format(Locale.US, "\n%s: %s %s (%03.0f°)", lbl, Region.km()? GeoUtil.dist(out[0], true) : Txt.decimal(out[0]/1609.344, 2) + " mi", compass(out[1]), (out[1] + 360) % 360));
				}
				info.setText(txt.toString());

				plot.update(loc, heading[0]);
				if(loc != null) map.setMe(loc.getLatitude(), loc.getLongitude(), loc.getAccuracy());
				// Fires at most once: if no map tile has arrived 8 s after opening, it switches to
				// the plot, but only when the plot is not already showing.
				if(!mapFellBack[0] && !map.anyTile() && System.currentTimeMillis() - mapOpened > 8000) {
					// No map tile within 8 s: switch once to the plot, which needs no network.
					mapFellBack[0] = true;
					if(plot.getVisibility() != View.VISIBLE) mode.performClick();
				}

				// Beeper: shorter gaps and a different tone as the reading climbs.
				if(beeping[0] && rssi != -999 && System.currentTimeMillis() >= nextBeep[0]) {
					double f = Math.max(0, Math.min(1, (rssi + 125) / 70.0));
					try {
						// A failed beep is skipped, but the next beep time is still set.
						if(tg[0] == null) tg[0] = new ToneGenerator(AudioManager.STREAM_MUSIC, 60);
						tg[0].startTone((f > 0.66)? ToneGenerator.TONE_DTMF_D : (f > 0.33)? ToneGenerator.TONE_DTMF_9 : ToneGenerator.TONE_DTMF_1, 40);
					} catch(Throwable ignored) {}
					nextBeep[0] = System.currentTimeMillis() + (long)(900 - f * 800);
				}
				// Reschedules itself; removing the callback on dismiss ends the chain.
				ui.postDelayed(this, 250);
			}
		};
		// Posted rather than run, so the first tick happens after the sheet is shown.
		ui.post(tick);

		mark.setOnClickListener(v -> {
			// No marks while transmitting: the reading would be this radio's own carrier.
			if(svc.isTransmitting()) { Toast.makeText(ctx, Txt.s(R.string.modes_fox_not_while_tx), Toast.LENGTH_SHORT).show(); return; }
			Location l = me[0];
			int measured = svc.lastRssi();
			if(l == null) { Toast.makeText(ctx, Txt.s(R.string.modes_fox_no_position), Toast.LENGTH_LONG).show(); return; }
			// Fox-only: the first tap registers a request. If the gate already has a fox reading,
			// the mark is taken now; otherwise the tick takes it later.
			if(gate.fox().only) {
				// Fox-only: a second tap cancels; otherwise the mark is taken from the next reading of the fox.
				if(gate.waiting()) { gate.cancel(); Toast.makeText(ctx, Txt.s(R.string.modes_fox_mark_cancelled), Toast.LENGTH_SHORT).show(); return; }
				gate.requestMark();
				int fm = gate.takeIfReady();
				if(fm != -999) addMark(ctx, svc, l, fm, heading[0], Double.NaN, Txt.s(R.string.modes_fox_how_fox));
				else Toast.makeText(ctx, Txt.s(R.string.modes_fox_mark_wait_toast), Toast.LENGTH_LONG).show();
				return;
			}
			// In any-signal mode the mark uses the latest reading directly and is refused when
			// there is none.
			if(measured == -999) { Toast.makeText(ctx, Txt.s(R.string.modes_fox_no_signal), Toast.LENGTH_SHORT).show(); return; }
			addMark(ctx, svc, l, measured, heading[0], Double.NaN, Txt.s(R.string.modes_fox_how_marked));
		});

		// Spin for a bearing: needs a compass, a position and no transmission.
		spin.setOnClickListener(v -> {
			if(svc.isTransmitting()) { Toast.makeText(ctx, Txt.s(R.string.modes_fox_not_while_tx), Toast.LENGTH_SHORT).show(); return; }
			if(Double.isNaN(heading[0])) { Toast.makeText(ctx, Txt.s(R.string.modes_fox_spin_compass), Toast.LENGTH_LONG).show(); return; }
			if(me[0] == null) { Toast.makeText(ctx, Txt.s(R.string.modes_fox_no_position), Toast.LENGTH_LONG).show(); return; }
			// Readings from before the spin started are not counted.
			spinAt[0] = svc.lastRssiAt(); // start counting only samples measured from now
			showSpin(ctx, svc, spinNow, me, gate);
		});

		tone.setOnClickListener(v -> { beeping[0] = !beeping[0]; tone.setText(Txt.s(beeping[0] ? R.string.modes_fox_beeper_on : R.string.modes_fox_beeper_off)); });
		// Step the receive offset; it is reset on close.
		off.setOnClickListener(v -> {
			if(svc.current() == null) return;
			// Cycles 0, 10, 20 and 30 kHz. A step the service rejects drops back to no offset, so
			// the button and the radio stay in agreement.
			int[] steps = { 0, 10000, 20000, 30000 };
			int i = 0;
			for(int k = 0; k < steps.length; k++) if(steps[k] == offHz[0]) i = k;
			int next = steps[(i+1) % steps.length];
			String err = svc.foxOffset(next);
			if(err != null) {
				Toast.makeText(ctx, err, Toast.LENGTH_LONG).show();
				if(offHz[0] != 0) { svc.foxOffset(0); offHz[0] = 0; off.setText(Txt.s(R.string.modes_fox_off_freq)); }
				return;
			}
			offHz[0] = next;
			// Resets the peak, because readings from different offsets cannot be compared.
			max[0] = -999; // the peak from another offset does not compare
			off.setText((next == 0)? Txt.s(R.string.modes_fox_off_freq) : Txt.s(R.string.modes_fox_offset, next/1000));
		});
		// Hand the predicted spot (or the raw estimate) to a maps app.
		maps.setOnClickListener(v -> {
			FoxHunt.Estimate est = svc.fox().estimate();
			FoxPredictor.Result pr = pred[0];
			if(est == null) { Toast.makeText(ctx, Txt.s(R.string.modes_fox_mark_first), Toast.LENGTH_SHORT).show(); return; }
			double lat = (pr != null)? pr.lat : est.lat, lon = (pr != null)? pr.lon : est.lon;
			// Locale.US keeps a dot as the decimal separator in the geo URI; the same point is
			// used as the centre and as a labelled query.
			try { ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(Locale.US, "geo:%f,%f?q=%f,%f(Fox)", lat, lon, lat, lon)))); }
			catch(Throwable t) { Toast.makeText(ctx, Txt.s(R.string.modes_fox_no_map_app), Toast.LENGTH_SHORT).show(); }
		});
		ClearConfirm.gate(clr, svc, "fox");
		clr.setOnClickListener(v -> ClearConfirm.ask(ctx, svc, "fox", Txt.s(R.string.modes_fox_clear_confirm),
				Txt.s(R.string.modes_fox_clear_message),
				Txt.s(R.string.common_clear), true, () -> { svc.fox().clear(); max[0] = -999; redraw.run(); }));

		beacon.setOnClickListener(v -> {
			String err = svc.setFoxTx(!svc.foxTxOn());
			Toast.makeText(ctx, err, Toast.LENGTH_LONG).show();
			// Reads the state back from the service after the toggle, so the label shows what
			// actually happened.
			beacon.setText(Txt.s(svc.foxTxOn() ? R.string.modes_fox_beacon_stop : R.string.modes_fox_beacon_start));
		});

		AlertDialog dlg = Neo.showSheet(ctx, L);
		dlg.setOnDismissListener(d -> {
			// Stops everything the sheet started; the tick would otherwise keep polling after
			// close.
			ui.removeCallbacks(tick);
			bg.shutdownNow();
			map.shutdown();
			if(sm != null) sm.unregisterListener(senseL);
			try { lm.removeUpdates(ll); } catch(Throwable ignored) {}
			if(tg[0] != null) tg[0].release();
			// Turns any receive offset back off as the sheet closes.
			if(offHz[0] != 0) svc.foxOffset(0); // never leave the offset on after the hunt
		});
	}

	/**
	 * The spin instrument: turn a full circle while SpinBearing samples the signal with the heading, then fit a
	 * bearing and optionally save it as a mark.
	 */
	static void showSpin(Context ctx, RadioService svc, SpinBearing[] spin, Location[] me, FoxSignalGate gate) {
		// Opens a second sheet over the hunt. Placing a new SpinBearing in the shared slot makes
		// the main tick start feeding it samples. A 250 ms loop shows progress and fits
		// automatically once the spin is complete; saving records a mark with the fitted bearing
		// and its sigma.
		float DP = Theme.dp(ctx);
		LinearLayout L = Neo.sheetBody(ctx, Txt.s(R.string.modes_fox_spin_title), "radio");
		L.addView(Neo.sheetHint(ctx, Txt.s(R.string.modes_fox_spin_hint)));

		SpinView view = new SpinView(ctx);
		L.addView(view, new LinearLayout.LayoutParams(-1, (int)(260 * DP)));

		TextView live = Neo.text(ctx, Txt.s(R.string.modes_fox_spin_start), 0xFF8FE9FF, 24f, Neo.ui(ctx));
		live.setGravity(Gravity.CENTER);
		L.addView(live);
		TextView detail = Neo.label(ctx, "", 0xFF8DA2B8, 13f, false);
		detail.setGravity(Gravity.CENTER);
		detail.setPadding(0, (int)(4*DP), 0, (int)(4*DP));
		L.addView(detail);

		LinearLayout row = new LinearLayout(ctx);
		row.setBaselineAligned(false);
		TextView fitBt = Neo.button(ctx, Txt.s(R.string.modes_fox_spin_fit), "check", 0xFFFFB020);
		TextView save = Neo.button(ctx, Txt.s(R.string.modes_fox_spin_save), "locate", 0xFF2BEA7A);
		for(TextView b : new TextView[] { fitBt, save }) {
			b.setTextSize(14f); Neo.fit(b);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -1, 1f);
			p.setMargins((int)(3*DP), (int)(8*DP), (int)(3*DP), 0);
			row.addView(b, p);
		}
		save.setVisibility(View.GONE);
		L.addView(row);

		// Null while samples are still being collected; set once a fit exists, which freezes the
		// progress display.
		SpinBearing.Result[] res = { null };
		Handler ui = new Handler(Looper.getMainLooper());
		// From here on, the main tick's sp.heading and sp.add calls go into this instance.
		spin[0] = new SpinBearing();

		// Fits the current samples and shows either the bearing or the retry reason; Save appears
		// only for a good fit.
		Runnable done = () -> {
			SpinBearing sp = spin[0];
			if(sp == null) return;
			SpinBearing.Result r = sp.fit();
			res[0] = r;
			view.set(sp, r);
			live.setText(r.ok? Txt.s(R.string.modes_fox_spin_toward, String.format(Locale.US, "%03.0f", r.bearing), compass(r.bearing)) : Txt.s(R.string.modes_fox_spin_retry));
			live.setTextColor(r.ok? 0xFF7CF5AE : 0xFFFFCB6B);
			// The detail line uses different wording depending on whether the fit came from the
			// signal's null or its peak.
			detail.setText(r.ok? Txt.p(r.fromNull? R.plurals.modes_fox_spin_within_null : R.plurals.modes_fox_spin_within_peak, r.samples, String.format(Locale.US, "%.0f", r.sigma), String.format(Locale.US, "%.0f", r.depth), r.samples) : r.retry);
			fitBt.setText(Txt.s(R.string.modes_fox_spin_again));
			save.setVisibility(r.ok? View.VISIBLE : View.GONE);
		};

		// Live progress until a fit exists; while a fox-only gate is not hearing the fox, say so.
		Runnable loop = new Runnable() {
			@Override public void run() {
				SpinBearing sp = spin[0];
				if(sp == null) return;
				if(res[0] == null) {
					view.set(sp, null);
					// Paused while in fox-only mode and the gate reports it is not active, because
					// no samples are added then.
					boolean pausedByGate = gate.fox().only && !gate.active();
					String guide = pausedByGate? Txt.s(R.string.modes_fox_spin_waiting) : sp.guide();
					live.setText(guide);
					live.setTextColor(pausedByGate? 0xFF8DA2B8 : sp.tooFast()? 0xFFFFCB6B : 0xFF8FE9FF);
					String coverageText = String.format(Locale.US, "%.0f", sp.covered()*100);
					String turnedText = String.format(Locale.US, "%.0f", sp.turned());
					detail.setText((pausedByGate)
						? Txt.p(R.plurals.modes_fox_spin_progress_wait, sp.samples(), coverageText, sp.samples(), turnedText)
						: Txt.p(R.plurals.modes_fox_spin_progress, sp.samples(), coverageText, sp.samples(), turnedText));
					// Fits automatically as soon as the spin reports it is complete.
					if(sp.complete()) done.run();
				}
				// The loop keeps running after a fit but does nothing until a restart clears res.
				ui.postDelayed(this, 250);
			}
		};

		// Before a fit, a tap forces an early fit. After a fit, it discards the samples and starts
		// a fresh spin in the shared slot.
		fitBt.setOnClickListener(v -> {
			if(res[0] == null) { done.run(); return; }
			res[0] = null;
			spin[0] = new SpinBearing();
			fitBt.setText(Txt.s(R.string.modes_fox_spin_fit));
			save.setVisibility(View.GONE);
			live.setText(Txt.s(R.string.modes_fox_spin_start));
		});

		// The dialog is created before Save is wired because Save dismisses it.
		AlertDialog dlg = Neo.showSheet(ctx, L);
		save.setOnClickListener(v -> {
			SpinBearing.Result r = res[0];
			Location l = me[0];
			if(r == null || !r.ok) return;
			if(l == null) { Toast.makeText(ctx, Txt.s(R.string.modes_fox_no_position), Toast.LENGTH_LONG).show(); return; }
			// The mark's dBm is the fitted peak rounded to a whole number.
			addMark(ctx, svc, l, (int)Math.round(r.peakDb), r.bearing, r.sigma, Txt.s(R.string.modes_fox_how_spin));
			dlg.dismiss();
		});
		// Clearing the slot stops the main tick feeding samples, and removing the callback stops
		// the loop.
		dlg.setOnDismissListener(d -> { ui.removeCallbacks(loop); spin[0] = null; });
		ui.post(loop);
	}

	/** Records a mark and confirms it with a toast. */
	static void addMark(Context ctx, RadioService svc, Location l, int dbm, double hdg, double sigma, String how) {
		// Stores the current fix, level, heading, time and sigma; a NaN heading or sigma chooses
		// the shorter toast.
		svc.fox().add(new FoxHunt.Mark(l.getLatitude(), l.getLongitude(), dbm, hdg, System.currentTimeMillis(), sigma));
		Toast.makeText(ctx, Double.isNaN(hdg)? Txt.s(R.string.modes_fox_marked, how, dbm)
			: Double.isNaN(sigma)? Txt.s(R.string.modes_fox_marked_toward, how, dbm, String.format(Locale.US, "%03.0f", hdg))
			: Txt.s(R.string.modes_fox_marked_toward_sigma, how, dbm, String.format(Locale.US, "%03.0f", hdg), String.format(Locale.US, "%.0f", sigma)),
			Toast.LENGTH_SHORT).show();
	}

	static String compass(double d) {
		String[] c = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };
		// Wraps to 0..360 and rounds to the nearest 45° point: 350 gives 7.78, rounded to 8, which
		// wraps to N; 100 gives E; -30 becomes 330 and gives NW.
		return c[(int)Math.round((((d % 360) + 360) % 360) / 45.0) % 8];
	}

	/**
	 * Draws the spin as a ring of sector arcs coloured by mean level, the fitted pattern and
	 * bearing, and the phone's current heading.
	 */
	static final class SpinView extends View {
		private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		private SpinBearing.Result result;
		private double[] means = new double[0];
		private double heading = Double.NaN;
		private double turned;

		SpinView(Context ctx) { super(ctx); }

		void set(SpinBearing sp, SpinBearing.Result r) {
			// Copies a snapshot of the spin's state so drawing does not depend on later changes.
			means = sp.sectorMeans();
			heading = sp.lastHeading();
			turned = sp.turned();
			result = r;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas c) {
			float D = Theme.dp(getContext());
			float cx = getWidth()/2f, cy = getHeight()/2f, r = Math.min(cx, cy)-16*D;
			// The colour ramp spans the lowest to the highest sector mean.
			double min = 0, max = 0;
			boolean any = false;
			for(double v : means) {
				if(Double.isNaN(v)) continue;
				if(!any) { min = v; max = v; any = true; }
				min = Math.min(min, v);
				max = Math.max(max, v);
			}
			RectF bx = new RectF(cx-r, cy-r, cx+r, cy+r);
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(16*D);
			p.setStrokeCap(Paint.Cap.BUTT);
			for(int s = 0; s < means.length; s++) {
				double v = means[s];
				// With no data, or all sectors equal, every arc gets the middle of the ramp.
				float f = (any && max > min)? (float)((v-min)/(max-min)) : 0.5f;
				p.setColor(Double.isNaN(v)? 0xFF16263A : HuntLayer.ramp(f)); // dark where nothing was heard
				// Sector s covers 10°, starting at -90 so sector 0 is at the top. Each arc is 8.4°
				// long and starts 0.8° in, which leaves a small gap between arcs.
				c.drawArc(bx, -90 + s*10 + 0.8f, 8.4f, false, p);
			}
			p.setStrokeWidth(1.2f*D);
			p.setColor(0xFF1A2C3E);
			c.drawCircle(cx, cy, r*0.62f, p);
			c.drawCircle(cx, cy, r*0.31f, p);

			p.setStyle(Paint.Style.FILL);
			p.setColor(0xFF6F849A);
			p.setTextSize(12*D);
			p.setTextAlign(Paint.Align.CENTER);
			c.drawText("N", cx, cy-r+8*D+18*D, p);
			if(result != null && result.curve != null) {
				Path path = new Path();
				// Keeps at least 1 dB of range so the radius maths never divides by zero.
				double span = Math.max(1, result.peakDb - result.nullDb);
				// Runs to curve.length inclusive so the last point wraps to the first and closes
				// the loop.
				for(int i = 0; i <= result.curve.length; i++) { // close the loop
					double v = result.curve[i%result.curve.length];
					double deg = i*360.0/result.curve.length;
					double rad = Math.toRadians(deg);
					// The null level sits at 0.25 r and the peak at 0.85 r; for a sample halfway
					// between them, the radius is 0.55 r.
					float rr = (float)(r*((v-result.nullDb)*0.6/span + 0.25));
					// sin for x and minus cos for y put 0° at the top and make angles increase
					// clockwise, matching compass bearings.
					float x = cx + (float)Math.sin(rad)*rr, y = cy - (float)Math.cos(rad)*rr;
					if(i == 0) path.moveTo(x, y); else path.lineTo(x, y);
				}
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(2*D);
				p.setColor(Neo.alpha(0xFF19D3FF, 192));
				c.drawPath(path, p);
				if(result.ok) { // the answer, drawn as a line from centre
					double rad = Math.toRadians(result.bearing);
					p.setStrokeWidth(3*D);
					p.setColor(0xFF2BEA7A);
					c.drawLine(cx, cy, cx + (float)Math.sin(rad)*r, cy - (float)Math.cos(rad)*r, p);
				}
			} else {
				// No fit yet: show how far you have turned.
				p.setStyle(Paint.Style.FILL);
				p.setColor(0xFFE2EDF7);
				p.setTextSize(30*D);
				p.setTypeface(Neo.display(getContext()));
				// Turning more than a full circle still shows 360°.
				c.drawText(String.format(Locale.US, "%.0f°", Math.min(360, turned)), cx, cy+10*D, p);
				p.setTypeface(null);
			}
			if(!Double.isNaN(heading)) { // where the phone points right now, across the ring
				double rad = Math.toRadians(heading);
				// The heading tick runs from 16 dp inside the ring to 8 dp outside it.
				float r0 = r - 16*D, r1 = r + 8*D;
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(3*D);
				p.setColor(0xFFFFFFFF);
				c.drawLine(cx+(float)Math.sin(rad)*r0, cy-(float)Math.cos(rad)*r0, cx+(float)Math.sin(rad)*r1, cy-(float)Math.cos(rad)*r1, p);
			}
		}
	}

	/**
	 * The local plot: user at centre, north up, the estimate as the target, and every mark as a dot coloured by
	 * strength. It needs no map tiles.
	 */
	static final class PlotView extends View {
		private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final FoxHunt fox;
        private Location me;
        private double heading = Double.NaN;
        private FoxPredictor.Result pred;

        PlotView(Context ctx, FoxHunt f) { super(ctx); fox = f; }

        /**
         * Called every tick with the latest fix and heading.
         */
        void update(Location l, double h) { me = l; heading = h; invalidate(); }
		void setEstimate(FoxPredictor.Result r) { pred = r; invalidate(); }

		@Override
		protected void onDraw(Canvas c) {
			float D = Theme.dp(getContext());
			float w = getWidth(), h = getHeight(), cx = w/2, cy = h/2;

			p.setStyle(Paint.Style.FILL);
			p.setColor(0xFF0A1622);
			c.drawRoundRect(0, 0, w, h, 14*D, 14*D, p);

			// Range rings.
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(D);
			p.setColor(0xFF1A2C3E);
			for(int i = 1; i <= 3; i++) c.drawCircle(cx, cy, Math.min(cx, cy)*i/3.2f, p);

			List<FoxHunt.Mark> ms = fox.marks();
			FoxHunt.Estimate raw = fox.estimate();
			// A prediction, when there is one, replaces the raw estimate.
			FoxHunt.Estimate est = (raw != null && pred != null)? new FoxHunt.Estimate(pred.lat, pred.lon, true, 0) : raw;
			// With no fix and no marks there is nothing to place, so only a hint is drawn.
			if(me == null && ms.isEmpty()) {
				p.setStyle(Paint.Style.FILL);
				p.setColor(0xFF6F849A);
				p.setTextSize(13*D);
				p.setTextAlign(Paint.Align.CENTER);
				c.drawText(Txt.s(R.string.modes_fox_plot_empty), cx, cy, p);
				return;
			}

			// Scale so you, every mark and the estimate fit inside the plot.
			double refLat = (me != null)? me.getLatitude() : ms.get(0).lat;
			double refLon = (me != null)? me.getLongitude() : ms.get(0).lon;
			double cosLat = Math.cos(Math.toRadians(refLat));
			// A 50 m floor keeps a tight cluster from filling the plot and keeps the scale finite.
			double maxM = 50;
			for(FoxHunt.Mark m : ms) maxM = Math.max(maxM, dist(m.lat, m.lon, refLat, refLon, cosLat));
			if(est != null) maxM = Math.max(maxM, dist(est.lat, est.lon, refLat, refLon, cosLat));
			// The farthest point lands at 90% of the half-size; with a 300 px half-size and 500 m,
			// the scale is 0.54 px per metre.
			float scale = (float)(Math.min(cx, cy)*0.9 / maxM);

			int max = -999;
			for(FoxHunt.Mark m : ms) { max = Math.max(max, m.dbm); }

			for(FoxHunt.Mark m : ms) {
				// Flat projection using a 6.371e6 m Earth radius; x grows east and y is negated so
				// north is up.
				float x = cx + (float)(Math.toRadians(m.lon - refLon)*6.371e6*cosLat)*scale;
				float y = cy - (float)(Math.toRadians(m.lat - refLat)*6.371e6)*scale;
				int col = (m.dbm >= -70)? 0xFFFF5468 : (m.dbm >= -93)? 0xFFFFB020 : 0xFF19D3FF;
				// The bearing as a line from where the mark was taken.
				if(m.hasBearing()) {
					// Bearing lines have a fixed screen length regardless of scale.
					float len = Math.min(cx, cy) * 0.8f;
					double rad = Math.toRadians(m.bearing);
					p.setStyle(Paint.Style.STROKE);
					p.setStrokeWidth(1.5f*D);
					// Marks tied for the strongest level all get the brighter line and the larger
					// dot.
					p.setColor(Neo.alpha(col, (m.dbm == max)? 0xCC : 0x66));
					c.drawLine(x, y, x + (float)Math.sin(rad)*len, y - (float)Math.cos(rad)*len, p);
				}
				p.setStyle(Paint.Style.FILL);
				p.setColor(col);
				c.drawCircle(x, y, ((m.dbm == max)? 6 : 4)*D, p);
			}

			if(est != null) {
				float x = cx + (float)(Math.toRadians(est.lon - refLon)*6.371e6*cosLat)*scale;
				float y = cy - (float)(Math.toRadians(est.lat - refLat)*6.371e6)*scale;
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(2.5f*D);
				p.setColor(0xFF2BEA7A);
				c.drawCircle(x, y, 11*D, p);
				c.drawCircle(x, y, 3*D, p);
			}
			if(me != null) {
				p.setStyle(Paint.Style.FILL);
				p.setColor(0xFFFFFFFF);
				// With no heading the pointer faces north.
				double rad = Double.isNaN(heading)? 0 : Math.toRadians(heading);
				Path tri = new Path();
				tri.moveTo(cx + (float)Math.sin(rad)*12*D, cy - (float)Math.cos(rad)*12*D);
				// The triangle's tip is 12 dp out along the heading, and its two rear corners are
				// 8 dp out at ±2.5 radians.
				tri.lineTo(cx + (float)Math.sin(rad+2.5)*8*D, cy - (float)Math.cos(rad+2.5)*8*D);
				tri.lineTo(cx + (float)Math.sin(rad-2.5)*8*D, cy - (float)Math.cos(rad-2.5)*8*D);
				tri.close();
				c.drawPath(tri, p);
			}

			p.setStyle(Paint.Style.FILL);
			p.setColor(0xFF6F849A);
			p.setTextSize(11*D);
			p.setTextAlign(Paint.Align.LEFT);
			// Rings are drawn at half-size × i / 3.2 and maxM maps to half-size × 0.9, so ring
			// spacing is maxM / 2.88; 500 m gives rings about 174 m apart.
			double ringM = maxM/(0.9*3.2); // metres between rings
			// Switches to km from 1000 m in metric, and to miles from 1609 m otherwise.
			String scaleTxt = Region.km()? ((ringM >= 1000)? Txt.s(R.string.modes_fox_rings_km, Txt.decimal(ringM/1000, 1)) : Txt.s(R.string.modes_fox_rings_m, String.format(Locale.US, "%.0f", ringM))) : ((ringM >= 1609)? Txt.s(R.string.modes_fox_rings_mi, Txt.decimal(ringM/1609.344, 1)) : Txt.s(R.string.modes_fox_rings_m, String.format(Locale.US, "%.0f", ringM)));
			c.drawText(scaleTxt, 10*D, h-10*D, p);
			c.drawText("N ↑", w-34*D, 18*D, p);
        }

		private static double dist(double lat1, double lon1, double lat2, double lon2, double cosLat) {
			// Uses the same flat approximation as the drawing, so the scale matches the plotted
			// positions.
			double dx = Math.toRadians(lon1 - lon2)*6.371e6*cosLat, dy = Math.toRadians(lat1 - lat2)*6.371e6;
			return Math.sqrt(dx*dx + dy*dy);
		}
	}

	/**
	 * Map overlay: colour-ramped probability wash plus the 50% and 90% region edges (the 90% one fainter), and
	 * the same bearings and dots as the plot, positioned on the map.
	 */
	static final class HuntLayer implements MapView.Overlay {
		/**
		 * Bitmap filtering smooths the small probability grid when it is stretched over the map.
		 */
		private final Paint bmp = new Paint(Paint.FILTER_BITMAP_FLAG);
		private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final float density;
        private List<FoxHunt.Mark> marks = new ArrayList<>();
        private FoxPredictor.Result r;
        private Bitmap heat;
		/**
		 * Edges are kept in cell units and converted to screen pixels in each draw, so they follow
		 * map pans and zooms.
		 */
		private float[] edge50 = new float[0], edge90 = new float[0]; // cell-space segments

		HuntLayer(Context ctx) { density = Theme.dp(ctx); }

		/**
		 * Rebuilt on every prediction. Heat and edges are cleared first, so a result without a map
		 * leaves only the marks.
		 */
		void set(FoxPredictor.Result res, List<FoxHunt.Mark> ms) {
			r = res;
			marks = ms;
			heat = null;
			edge50 = edge90 = new float[0];
			if(r == null || !r.hasMap()) return;
			// Normalised to its own peak.
			int nx = r.nx, ny = r.ny;
			float max = 0;
			// Each cell is normalised to the grid's peak; an all-zero grid gives t = 0 everywhere.
			for(float v : r.p) max = Math.max(max, v);
			int[] px = new int[nx*ny];
			// Grid row 0 goes to the bottom bitmap row, so the last grid row is drawn at the top
			// (north).
			for(int y = 0; y < ny; y++) // rows are flipped so north is up
					for(int x = 0; x < nx; x++) {
						float v = r.p[y*nx + x];
						float t = (max > 0)? v/max : 0;
						// Alpha climbs sharply across the 90% line so the region reads as a shape.
						int a = (int)(v >= r.thr90? 56 + 112*Math.sqrt(t) : 48*Math.sqrt(t));
						px[(ny-1-y)*nx + x] = Neo.alpha(ramp(t), Math.min(176, a));
					}
			heat = Bitmap.createBitmap(px, nx, ny, Bitmap.Config.ARGB_8888);
			edge50 = edges(r.thr50);
			edge90 = edges(r.thr90);
		}

		// Cyan through green and amber to red.
		static int ramp(float t) {
			int[] c = { 0xFF19D3FF, 0xFF2BEA7A, 0xFFFFB020, 0xFFFF5468 };
			// Clamps t below 1 so i stays at most 2 and i+1 stays in range; t=0.5 gives x=1.5,
			// halfway between the second and third colours.
			float x = Math.max(0, Math.min(0.999f, t)) * (c.length-1);
			int i = (int)x;
			float f = x - i;
			int a = c[i], b = c[i+1];
			int r0 = (int)(((a>>16)&255)*(1-f) + ((b>>16)&255)*f);
			int g0 = (int)(((a>>8)&255)*(1-f) + ((b>>8)&255)*f);
			int b0 = (int)((a&255)*(1-f) + (b&255)*f);
			return 0xFF000000 | (r0<<16) | (g0<<8) | b0;
		}

		// Outline of the cells at or above thr, as line segments along cell edges in bitmap space.
		private float[] edges(float thr) {
			int nx = r.nx, ny = r.ny;
			ArrayList<Float> out = new ArrayList<>();
			for(int y = 0; y < ny; y++)
				for(int x = 0; x < nx; x++) {
					// Every cell at or above thr adds a side wherever its neighbour is below thr
					// or the grid ends, which traces the region's outline.
					if(r.p[y*nx + x] < thr) continue;
					float sx = x, sy = (ny-1 - y); // screen rows flip the bitmap's
					// Neighbour y+1 is drawn one row higher, so its shared side is the cell's top
					// at sy; neighbour y-1 shares the bottom side at sy+1.
					if(y == ny-1 || r.p[(y+1)*nx + x] < thr) { out.add(sx); out.add(sy); out.add(sx+1); out.add(sy); }
					if(y == 0 || r.p[(y-1)*nx + x] < thr) { out.add(sx); out.add(sy+1); out.add(sx+1); out.add(sy+1); }
					if(x == 0 || r.p[y*nx + x-1] < thr) { out.add(sx); out.add(sy); out.add(sx); out.add(sy+1); }
					if(x == nx-1 || r.p[y*nx + x+1] < thr) { out.add(sx+1); out.add(sy); out.add(sx+1); out.add(sy+1); }
				}
			float[] seg = new float[out.size()];
			for(int i = 0; i < seg.length; i++) seg[i] = out.get(i);
			return seg;
		}

		@Override
		public void draw(Canvas c, MapView map) {
			if(r != null && heat != null) {
				// The bitmap is stretched to the screen rectangle of the result's south, west,
				// north and east bounds.
				float l = map.screenX(r.west), t = map.screenY(r.north);
				float ri = map.screenX(r.east), bo = map.screenY(r.south);
				c.drawBitmap(heat, null, new RectF(l, t, ri, bo), bmp);
				// cw and ch are the on-screen size of one cell, so a cell-space x becomes l +
				// x·cw.
				float cw = (ri-l)/r.nx, ch = (bo-t)/r.ny;
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeCap(Paint.Cap.ROUND);
				// The fainter 90% outline is drawn first so the 50% outline sits on top.
				for (int L2 = 0; L2 < 2; L2++) { // 90% first (underneath), then 50% on top
					float[] e = (L2 == 0)? edge90 : edge50;
					if(e.length == 0) continue;
					float[] sc = new float[e.length];
					for(int i = 0; i < e.length; i += 2) {
						sc[i] = l + e[i]*cw;
						sc[i+1] = t + e[i+1]*ch;
					}
					p.setStrokeWidth((L2 == 0 ? 1.2f : 2f)*density);
					p.setColor((L2 == 0) ? Neo.alpha(0xFFFFCB6B, 128) : 0xFFFFFFFF);
					c.drawLines(sc, p);
				}
			}
			// Bearing lines fade when the prediction left the bearings layer out.
			int max = -999;
			for(FoxHunt.Mark m : marks) max = Math.max(max, m.dbm);
			// Bearing lines are shown at full strength when there is no prediction or when bit 1
			// of its layers is set; otherwise they fade to a low alpha.
			boolean trust = r == null || (r.layers & 1) != 0;
			for(FoxHunt.Mark m : marks) { // sight lines under the dots
				if(!m.hasBearing()) continue;
				// A 3 km line along the bearing.
				double rad = Math.toRadians(m.bearing);
				double metres = 3000;
				// Finds the end of a 3 km line with a flat approximation: north offset over the
				// Earth radius in degrees, east offset additionally divided by the cosine of the
				// latitude.
				double lat2 = m.lat + Math.toDegrees(metres*Math.cos(rad)/6371000.0);
				double lon2 = m.lon + Math.toDegrees(metres*Math.sin(rad)/(6371000.0*Math.cos(Math.toRadians(m.lat))));
				int col = (m.dbm >= -70)? 0xFFFF5468 : (m.dbm >= -93)? 0xFFFFB020 : 0xFF19D3FF;
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(1.5f*density);
				p.setColor(Neo.alpha(col, trust? ((m.dbm == max)? 0xD0 : 0x80) : 0x40));
				c.drawLine(map.screenX(m.lon), map.screenY(m.lat), map.screenX(lon2), map.screenY(lat2), p);
			}
			for(FoxHunt.Mark m : marks) {
				float x = map.screenX(m.lon), y = map.screenY(m.lat);
				int col = (m.dbm >= -70)? 0xFFFF5468 : (m.dbm >= -93)? 0xFFFFB020 : 0xFF19D3FF;
				p.setColor(0xFF07101A);
				p.setStyle(Paint.Style.FILL);
				c.drawCircle(x, y, ((m.dbm == max)? 7 : 5.5f)*density, p);
				p.setColor(col);
				// Readings at the floor are drawn as rings.
				if(m.dbm <= -118.0) {
					p.setStyle(Paint.Style.STROKE);
					p.setStrokeWidth(2*density);
					c.drawCircle(x, y, 4*density, p);
				} else c.drawCircle(x, y, ((m.dbm == max)? 5.5f : 4)*density, p);
			}
			// A prediction with any layer draws its spot; otherwise the raw estimate is drawn only
			// when it came from bearings.
			if(r != null && r.layers != 0) {
				// The prediction's spot replaces the raw estimate.
				double lat = r.lat, lon = r.lon;
				float x = map.screenX(lon), y = map.screenY(lat);
				p.setStyle(Paint.Style.STROKE);
				p.setStrokeWidth(2.5f*density);
				p.setColor(0xFF2BEA7A);
				c.drawCircle(x, y, 12*density, p);
				c.drawCircle(x, y, 3*density, p);
			} else if(!marks.isEmpty()) {
				FoxHunt.Estimate est = FoxHunt.estimate(marks);
				if(est != null && est.fromBearings) {
					float x = map.screenX(est.lon), y = map.screenY(est.lat);
					p.setStyle(Paint.Style.STROKE);
					p.setStrokeWidth(2.5f*density);
					p.setColor(0xFF2BEA7A);
					c.drawCircle(x, y, 12*density, p);
					c.drawCircle(x, y, 3*density, p);
				}
			}
		}
    }
}
