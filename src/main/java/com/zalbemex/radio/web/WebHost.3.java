/*
 * Turns the live state of the radio service into JSON for a browser client and reads that client's
 * request bodies back into values. Snapshot builders for satellite tracking, ground tracks, SSTV
 * reception, scope rows and settings all read RadioService through `svc`. Settings are `Setting`
 * records that each pair a getter with a setter. `settingsJson` renders their getters, and a write
 * hands the setter the request body, which carries the new value under "value". `onMain` lets
 * callers on other threads run code on the main looper through the shared `ui` handler. The path
 * helpers refuse names that could point outside the backup or audio roots.
 */
package com.zalbemex.radio.web;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import com.zalbemex.Backup;
import com.zalbemex.ChannelStore;
import com.zalbemex.CustomPttKey;
import com.zalbemex.PacketEngine;
import com.zalbemex.R;
import com.zalbemex.RadioService;
import com.zalbemex.TxLimit;
import com.solravio.NetStore;
import com.solravio.Sgp4;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.region.Region;
import com.zalbemex.radio.repeaters.GeoUtil;
import com.zalbemex.radio.repeaters.RepeaterService;
import com.zalbemex.radio.ui.MediaDialogs;
import com.zalbemex.radio.ui.OrbitGlobeView;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebHost {
	/**
	 * Sent to the client as "version" in settingsJson.
	 */
	private static final String APP_VERSION = "1.0.0-beta.39";
	/**
	 * One entry in the settings list, where kind is "int", "bool", "choice" or "text". For
	 * "choice" entries the value read and written is an index into choices.
	 */
	private static final class Setting {
		final String key, group, label, sub, kind;
		final String[] choices; // choice options, null for other kinds
		/**
		 * Left unfinal so warn() can attach it after construction; each index matches the same
		 * index in choices.
		 */
		String[] warn; // parallel to choices: null, or the warning shown before applying
		final Get get; final Set set;
		Setting(String key, String group, String label, String sub, String kind,
				String[] choices, Get get, Set set) {
			this.key = key; this.group = group; this.label = label; this.sub = sub;
			this.kind = kind; this.choices = choices; this.get = get; this.set = set;
		}
		/**
		 * Returns this so a constructor call can be chained straight into the list, as
		 * txLimitSetting does.
		 */
		Setting warn(String[] w) { this.warn = w; return this; }
	}

	private final RadioService svc;
	/**
	 * Bound to the main looper; onMain posts its tasks here.
	 */
	private final Handler ui = new Handler(Looper.getMainLooper());
	/**
	 * Created lazily by repeaters(); never touch it directly.
	 */
	private RepeaterService repeaterService;

	/**
	 * Builds one satellite snapshot: the current sub-point, the sub-solar point, and a track from
	 * 45 minutes back to 95 minutes ahead. The track uses OrbitGlobeView.subPoint, whose array
	 * gives lat, lon, altitude in km and speed in km/s, in the order of the keys written below.
	 */
	static JSONObject groundJson(Sgp4 s, String name, long now) throws JSONException {
		double[] sub = OrbitGlobeView.subPoint(s, now);
		double[] sun = OrbitGlobeView.subSolar(now);
		JSONArray past = new JSONArray(), next = new JSONArray();
		// One sample per minute; m == 0 goes into past, so past holds 46 points and next holds 95.
		for (int m = -45; m <= 95; m++) {
			double[] p = OrbitGlobeView.subPoint(s, now + m * 60000L);
			// Rounds to two decimals to keep the payload small, e.g. 51.23789 becomes 51.24.
			JSONArray ll = new JSONArray().put(Math.round(p[0] * 100) / 100.0)
					.put(Math.round(p[1] * 100) / 100.0);
			(m <= 0 ? past : next).put(ll);
		}
		// footprintDeg is the Earth-central angle to the horizon, acos(R/(R+h)) with R = 6371 km;
		// at 400 km altitude that is acos(6371/6771), about 19.8°.
		return new JSONObject()
				.put("name", name).put("ts", now)
				.put("lat", sub[0]).put("lon", sub[1]).put("altKm", sub[2]).put("speedKmS", sub[3])
				.put("altText", GeoUtil.dist(sub[2] * 1000))
				.put("speedText", perSecond(sub[3]))
				.put("footprintDeg", Math.toDegrees(Math.acos(
						6371.0 / (6371.0 + sub[2]))))
				.put("past", past).put("next", next)
				.put("sun", new JSONArray().put(sun[0]).put(sun[1]));
	}

	/** A speed given in km/s, written in the region's unit (km/s or mi/s). */
	static String perSecond(double kmPerSecond) {
		// For example, 7.66 km/s prints as "7.66 km/s" in km regions and as 7.66 × 0.621371 =
		// "4.76 mi/s" otherwise; Locale.US keeps the decimal point a dot.
		return Region.km()
				? String.format(Locale.US, "%.2f km/s", kmPerSecond)
				: String.format(Locale.US, "%.2f mi/s", kmPerSecond * 0.621371);
	}

	/** Adds elevation, azimuth, range and compass direction to an object.
	 *  Writes nothing when the position is not shared, so the client hides the row. */
	static void satLook(JSONObject o, double el, double az, double rangeKm,
					    boolean shareFix) throws JSONException {
		if (!shareFix) return;
		// Azimuth is rounded to a whole degree before being mapped to one of eight compass points.
		o.put("el", el).put("az", az)
				.put("rangeKm", rangeKm).put("rangeText", GeoUtil.dist(rangeKm * 1000))
				.put("compass", compass8((int)Math.round(az)));
	}

	/** Adds a repeater's distance to an object. Writes nothing when the distance is unknown,
	 *  or when it is measured for the laptop and the position is not shared there. */
	static void repeaterDistance(JSONObject o, double distanceM, boolean onLaptop,
						  boolean shareFixHere) throws JSONException {
		if (Double.isNaN(distanceM)) return;
		if (onLaptop && !shareFixHere) return;
		// distanceKm is the raw value divided down, e.g. 12345 m gives 12.345; distText is the
		// region-formatted string.
		o.put("distanceKm", distanceM / 1000)
				.put("distText", GeoUtil.dist(distanceM));
	}

	/**
	 * With no satellite state, only "tracking": false and "repeat" are sent, and the client must
	 * treat every other key as absent.
	 */
	private JSONObject satJson() throws Exception {
		JSONObject o = new JSONObject();
		RadioService.SatState s = svc.satState();
		o.put("tracking", s != null).put("repeat", svc.issRepeat());
		// Everything after this reads fields of s, so this return is what keeps a null state from
		// being dereferenced.
		if (s == null) return o;
		o.put("name", s.name).put("mode", s.mode)
				.put("rxHz", s.rxHz).put("txHz", s.txHz).put("nominalHz", s.nominalHz)
				.put("aos", s.aos).put("los", s.los).put("maxEl", s.maxEl)
				.put("waiting", s.waiting)
				.put("listenOnly", s.listenOnly);
		// Look angles are only given when the position is shared.
		if (s.look != null) satLook(o, s.look.el, s.look.az, s.look.rangeKm, sharedPosition() != null);
		// So the client greys the rows rather than printing zeros for them.
		o.put("lookShared", s.look != null && sharedPosition() != null);
		return o;
	}

	private JSONObject sstvJson() throws Exception {
		PacketEngine pe = svc.packet();
		JSONObject o = new JSONObject();
		if (pe == null) return o;
		Bitmap bmp = pe.sstvLast();
		// Nothing but an empty object is sent when the packet engine is absent (see the early
		// return above).
		o.put("on", pe.sstvRx())
				.put("status", pe.sstvStatusText())
				.put("picture", bmp != null)
				// Changes whenever a new picture lands, even if the status text does not.
				.put("stamp", bmp == null ? "" : System.identityHashCode(bmp) + "_" + bmp.getGenerationId());
		// listFiles can return null; guarded below.
		java.io.File[] files = sstvDir().listFiles(
				(d, n) -> n.endsWith(".png") || n.endsWith(".jpg"));
		// Stays 0 for an empty or unreadable folder, so "gallery" reads "0_0" in both cases.
		long newest = 0;
		if (files != null) for (java.io.File f : files) newest = Math.max(newest, f.lastModified());
		// Count and newest modification time together identify the gallery's state.
		o.put("gallery", (files == null ? 0 : files.length) + "_" + newest)
				.put("count", files == null ? 0 : files.length);
		// Index 0 is lines received, 1 is the total, and 2 is a done flag that counts only when it
		// equals 1.
		int[] prog = pe.sstvProgress();
		// When svc.satMode() is 2, "continuous" is forced to true whatever the engine reports.
		boolean iss = svc.satMode() == 2;
		ChannelStore.Channel cur = svc.current();
		// Whether the current channel is parked on 144.500 MHz.
		boolean parked = cur != null && cur.rxFreq == 144500000;
		// can144 is also true when already parked, so the control stays usable even if the profile
		// says the frequency is not tunable.
		o.put("lines", prog[0]).put("total", prog[1]).put("done", prog[2] == 1)
				.put("continuous", pe.sstvUsingContinuous() || iss)
				.put("continuousPref", pe.sstvContinuousMode())
				.put("iss", iss)
				.put("parked", parked)
				.put("can144", svc.profile().tunable(144500000L) || parked)
				.put("since", svc.modeSince());
		return o;
	}

	/** Runs on the main thread, inline when already there; otherwise waits up to 5 s. */
	private <T> T onMain(Callable<T> c) throws Exception {
		// Runs inline on the main thread, because posting there and then blocking on get would
		// wait on itself until the timeout.
		if (Looper.myLooper() == Looper.getMainLooper()) return c.call();
		FutureTask<T> f = new FutureTask<>(c);
		ui.post(f);
		// If the task takes longer than 5 s, this throws TimeoutException, and the task may still
		// run later. An exception thrown inside c comes back wrapped in ExecutionException.
		return f.get(5, java.util.concurrent.TimeUnit.SECONDS);
	}

	/** dB values → JSONArray, rounded to half a dB, NaN → null. */
	private static JSONArray arr(float[] v) throws Exception {
		JSONArray a = new JSONArray();
		// f × 2 is rounded then halved, so -87.3 gives round(-174.6) = -175 and then -87.5. NaN
		// becomes JSON null, so the client can leave a gap.
		for (float f : v) a.put(Float.isNaN(f) ? JSONObject.NULL : Math.round(f * 2) / 2.0);
		return a;
	}

	/** One scope row: start frequency, step, levels and sweep time. */
	private JSONObject scopeRow(int from, int step, float[] bins) throws Exception {
		// sweepMs is read from the scope at call time, not passed in, so every row of one reply
		// reports the current sweep.
		return new JSONObject()
				.put("from", from).put("step", step)
				.put("dbm", arr(bins))
				.put("sweepMs", svc.scope().sweepMs());
	}

	/** Name of the first analog channel within tol/2 of hz, else {@code ""}. */
	private String channelNameAt(int hz, int tol) {
		// Digital channels are skipped. With integer halving, tol = 12500 accepts channels up to
		// 6250 Hz away, and the first match in store order wins.
		for (ChannelStore.Channel c : svc.store().all())
			if (!c.isDigital() && Math.abs(c.rxFreq - hz) <= tol / 2) return c.name;
		return "";
	}

	/**
	 * Both ok overloads answer 200. This one sends the object as given; the next one wraps a
	 * message in {"ok":true,"message":…} with the text quoted by WebServer.quote.
	 */
	private static WebServer.Response ok(JSONObject o) {
		return WebServer.Response.json(200, o.toString());
	}
	private static WebServer.Response ok(String message) {
		return WebServer.Response.json(200, "{\"ok\":true,\"message\":" + WebServer.quote(message) + "}");
	}

	/**
	 * Replaces every use of the operator's own callsign in the text with "(you)".
	 * {@code (?<![A-Z0-9/])…(?![A-Z0-9])} keeps it from matching inside a longer call or word;
	 * an optional /suffix and surrounding angle brackets are taken along.
	 */
	static String hideCall(String text, String callsign) {
		// Null or empty inputs return the text unchanged, since an empty callsign would match
		// between characters.
		if (text == null || callsign == null || callsign.isEmpty()) return text;
		// Matching is case-sensitive and only uppercase letters and digits count as part of a
		// call. With callsign "CALL", "de <CALL/P> k" becomes "de (you) k", but "CALLX" and
		// "X/CALL" are left alone.
		return text.replaceAll("(?<![A-Z0-9/])<?" + Pattern.quote(callsign) + "(/[A-Z0-9]+)?>?(?![A-Z0-9])",
				"(you)");
	}

	private static JSONObject body(WebServer.Request req) {
		try {
			// An empty body or one that does not parse gives an empty object, so handlers see
			// every key as missing instead of failing.
			return req.body.length == 0 ? new JSONObject() : new JSONObject(req.bodyText());
		} catch (Exception e) { return new JSONObject(); }
	}

	/** Quick replies from the "radio" preferences, one per line, blanks skipped. */
	private List<String> quickReplies() {
		ArrayList<String> out = new ArrayList<>();
		SharedPreferences qp = svc.getSharedPreferences("radio", 0);
		// The built-in list is used only when the preference is absent. A stored value like "a\n\n
		// b " gives ["a", "b"], because each line is trimmed and blank lines are dropped.
		for (String s : qp.getString("quickReplies",
				"QSL\nCopy, I will call you back\nOn my way\nWhere are you?\nSwitch to the other channel\nAll OK here").split("\n"))
			if (!s.trim().isEmpty()) out.add(s.trim());
		return out;
	}

	private static double parseD(String s, double d) {
		// Null, empty or unparseable text all give the default d.
		try { return s == null || s.isEmpty() ? d : Double.parseDouble(s); } catch (Exception e) { return d; }
	}
	private static long parseLong(String s, long d) {
		// An empty string throws inside parseLong and so also falls back to d.
		try { return s == null ? d : Long.parseLong(s); } catch (Exception e) { return d; }
	}

	private static int parse(String s, int d) {
		// Same fallback as parseLong, including for "" and for values outside the int range.
		try { return s == null ? d : Integer.parseInt(s); } catch (Exception e) { return d; }
	}

	/** A numeric field out of a request body, or null when the key is absent, null or blank.
	 *  Text is parsed with {@link Txt#parseDecimal}; a non-finite number throws. */
	public static Double number(JSONObject body, String key) {
		// opt returns null for a missing key; a JSON null is the JSONObject.NULL sentinel, so both
		// checks are needed.
		Object v = body.opt(key);
		if (v == null || v == JSONObject.NULL) return null;
		if (v instanceof Number) {
			double d = ((Number) v).doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d))
				throw new NumberFormatException(key + ": " + v);
			return d;
		}
		String s = String.valueOf(v).trim();
		// Blank text counts as absent rather than as zero; any other text goes to
		// Txt.parseDecimal.
		return s.isEmpty() ? null : Txt.parseDecimal(s);
	}

	/** The same parse, for a field that must hold a whole number; a fraction or a magnitude
	 *  above 9e15 throws. */
	public static Long whole(JSONObject body, String key) {
		Double v = number(body, key);
		if (v == null) return null;
		// 9e15 keeps the value below 2^53, where every whole number is exact in a double. So 3.0
		// gives 3, while 2.5 throws.
		if (v != Math.rint(v) || Math.abs(v) > 9e15)
			throw new NumberFormatException(key + ": not a whole number (" + v + ")");
		return Math.round(v);
	}

	/** 400 with the offending field named. */
	private static WebServer.Response badNumber(NumberFormatException e) {
		// The exception message names the field, e.g. "dmrId: not a whole number (2.5)";
		// String.valueOf guards a null message.
		return WebServer.Response.error(400, Txt.s(R.string.web_check_numbers_detail,
				String.valueOf(e.getMessage())));
	}

	private static JSONObject checkInJson(NetStore.CheckIn c) throws Exception {
		return new JSONObject()
				.put("id", c.id).put("ts", c.ts)
				.put("call", c.call).put("name", c.name).put("notes", c.notes)
				.put("traffic", c.traffic).put("late", c.late).put("out", c.out);
	}

	/**
	 * Synchronized, so two requests arriving together build only one RepeaterService and then
	 * share it.
	 */
	private synchronized RepeaterService repeaters() {
		if (repeaterService == null) repeaterService = new RepeaterService(svc, svc.store());
		return repeaterService;
	}

	/** Bare 8 kHz mono 16-bit WAV around raw PCM. */
	static byte[] wav(short[] pcm) {
		// The 44-byte header plus two bytes per sample; 8000 samples give a 16044-byte array, one
		// second of audio.
		ByteBuffer b = ByteBuffer.allocate(44 + pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
		// RIFF size is the file length minus 8. The fmt fields are PCM format 1, one channel, 8000
		// Hz, a byte rate of 8000 × 2 = 16000, a block align of 2 and 16 bits per sample, all
		// little-endian.
		b.put("RIFF".getBytes()).putInt(36 + pcm.length * 2).put("WAVEfmt ".getBytes())
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
				.putShort((short) 2).putShort((short) 16).put("data".getBytes())
				.putInt(pcm.length * 2);
		for (short s : pcm) b.putShort(s);
		return b.array();
	}

	/** A backup folder by name, without letting the name walk out of the backup root. */
	private static java.io.File backupDir(String name) {
		// Any separator or ".." anywhere, even inside a name like "a..b", is rejected, so the name
		// can only be a direct child of the backup root.
		if (name == null || name.isEmpty() || name.contains("/") || name.contains("\\")
				|| name.contains("..")) return null;
		java.io.File d = new java.io.File(Backup.backupRoot(), name);
		// A name that is not an existing directory also gives null, so callers get one answer for
		// both cases.
		return d.isDirectory() ? d : null;
	}

	private static void deleteTree(java.io.File f) {
		// Children are removed before their parent, because deleting a directory fails while it
		// still has contents. Failed deletes are ignored.
		java.io.File[] ch = f.listFiles();
		if (ch != null) for (java.io.File c : ch) deleteTree(c);
		f.delete();
	}

	/** A recording by "folder/file", without letting the name walk out of the audio root. */
	private static java.io.File recording(String name) {
		if (name == null) return null;
		// Only "folder/file.wav" passes: "a/b/c.wav" has three parts and "a/" splits into one, so
		// both are rejected.
		String[] parts = name.split("/");
		if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()
				|| name.contains("..") || name.contains("\\") || !parts[1].endsWith(".wav"))
			return null;
		java.io.File f = new java.io.File(new java.io.File(MediaDialogs.audioRoot(), parts[0]), parts[1]);
		return f.isFile() ? f : null;
	}

	/** Where decoded SSTV images are saved. */
	private java.io.File sstvDir() {
		// The folder is not created here; listFiles on a missing folder returns null, which
		// sstvJson allows for.
		return new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(
				android.os.Environment.DIRECTORY_DOWNLOADS), "DMR/SSTV");
	}

	/** The TX time limit as a choice of presets, plus the current value when it is none of them. */
	private Setting txLimitSetting() {
		// With k presets and a current value that is not one of them, choices has k + 1 entries
		// and the getter reports index k, the custom entry.
		final int[] presets = TxLimit.PRESETS_S;
		final int cur = svc.txLimitSetting();
		final int idx = TxLimit.presetIndex(cur);
		// A custom value gets an extra entry so the control can show it.
		final String[] choices = new String[presets.length + (idx < 0 ? 1 : 0)];
		final String[] warn = new String[choices.length];
		for (int i = 0; i < presets.length; i++) {
			choices[i] = TxLimit.name(presets[i]);
			if (presets[i] == 120)
				choices[i] = Txt.s(R.string.web_set_txlimit_default, choices[i]);
			if (TxLimit.needsWarning(presets[i])) warn[i] = TxLimit.heatWarning();
		}
		if (idx < 0) {
			choices[presets.length] = Txt.s(R.string.web_set_txlimit_custom, TxLimit.name(cur));
			warn[presets.length] = null;
		}
		// The 120 s preset is labelled as the default, and presets that need it carry the heat
		// warning in the matching warn slot.
		return new Setting("txLimit", Txt.s(R.string.web_set_group_radio),
				Txt.s(R.string.web_set_txlimit_label),
				Txt.s(R.string.web_set_txlimit_sub),
				"choice", choices, () -> idx >= 0 ? idx : presets.length,
				b -> {
					// Picking the custom entry or an out-of-range index does nothing. An error
					// text from setTxLimit becomes an IllegalArgumentException for the caller to
					// report.
					int i = b.getInt("value");
					if (i < 0 || i >= presets.length) return; // the custom entry is display only
					String err = svc.setTxLimit(presets[i]);
					if (err != null) throw new IllegalArgumentException(err);
				}).warn(warn);
	}

	/**
	 * The list is rebuilt on each call, so choices, current values and the DMR-only entries follow
	 * the profile that is active at that moment.
	 */
	private List<Setting> settings() {
		List<Setting> s = new ArrayList<>();
		final SharedPreferences qp = svc.getSharedPreferences("radio", 0);
		if (svc.profile().dmr()) s.add(new Setting("dmrId", Txt.s(R.string.web_set_group_identity), Txt.s(R.string.web_set_dmrid_label),
				Txt.s(R.string.web_set_dmrid_sub), "int", null,
				svc::localId, b -> {
			// Values outside 1 to 16776415 are refused before anything is stored.
			int id = b.getInt("value");
			if (id < 1 || id > 16776415) throw new IllegalArgumentException(Txt.s(R.string.web_set_dmrid_range));
			svc.setLocalId(id);
		}));
		s.add(new Setting("hwPtt", Txt.s(R.string.web_set_group_radio), Txt.s(R.string.web_set_hwptt_label),
				Txt.s(R.string.web_set_hwptt_sub), "bool", null,
				svc::hwPtt, b -> svc.setHwPtt(b.getBoolean("value"))));
		s.add(new Setting("volPtt", Txt.s(R.string.web_set_group_radio), Txt.s(R.string.web_set_volptt_label),
				Txt.s(R.string.web_set_volptt_sub), "bool", null,
				() -> qp.getBoolean("volPtt", false),
				b -> qp.edit().putBoolean("volPtt", b.getBoolean("value")).apply()));
		// Only takes effect once a custom PTT key has been saved.
		s.add(new Setting("customPtt", Txt.s(R.string.web_set_group_radio), Txt.s(R.string.web_set_customptt_label),
				Txt.s(R.string.web_set_customptt_sub), "bool", null,
				() -> CustomPttKey.enabled(svc),
				b -> { if (CustomPttKey.saved(svc) != null) {
					CustomPttKey.setEnabled(svc, b.getBoolean("value"));
					svc.customPttChanged(); } }));
		s.add(new Setting("scanSoftSq", Txt.s(R.string.web_set_group_radio), Txt.s(R.string.web_set_scansoftsq_label),
				Txt.s(R.string.web_set_scansoftsq_sub), "bool", null,
				svc::scanSoftSq, b -> svc.setScanSoftSq(b.getBoolean("value"))));
		s.add(txLimitSetting());
		// Choice writes are clamped instead of refused; with three roger names, a value of 99
		// becomes 2 and -1 becomes 0.
		s.add(new Setting("roger", Txt.s(R.string.web_set_group_radio), Txt.s(R.string.web_set_roger_label),
				Txt.s(R.string.web_set_roger_sub), "choice", RadioService.rogerNames(),
				svc::rogerStyle, b -> svc.setRogerStyle(Math.max(0,
				Math.min(RadioService.rogerNames().length - 1, b.getInt("value"))))));
		s.add(new Setting("voice", Txt.s(R.string.web_set_group_radio), Txt.s(R.string.web_set_voice_label),
				Txt.s(R.string.web_set_voice_sub), "bool", null,
				svc::voiceOn, b -> svc.setVoiceOn(b.getBoolean("value"))));
		s.add(new Setting("keywords", Txt.s(R.string.web_set_group_radio), Txt.s(R.string.web_set_keywords_label),
				Txt.s(R.string.web_set_keywords_sub), "text", null,
				svc::keywords, b -> svc.setKeywords(b.getString("value"))));
		s.add(new Setting("logHeard", Txt.s(R.string.web_set_group_logbook), Txt.s(R.string.web_set_logheard_label),
				Txt.s(R.string.web_set_logheard_sub), "bool", null,
				svc::logHeard, b -> svc.setLogHeard(b.getBoolean("value"))));
		s.add(new Setting("lookupOnline", Txt.s(R.string.web_set_group_logbook), Txt.s(R.string.web_set_lookup_label),
				Txt.s(R.string.web_set_lookup_sub), "bool", null,
				svc::lookupOnline, b -> svc.setLookupOnline(b.getBoolean("value"))));
		// Roaming is only offered on DMR profiles.
		if (svc.profile().dmr()) s.add(new Setting("roaming", Txt.s(R.string.web_set_group_radio), Txt.s(R.string.web_set_roaming_label),
				Txt.s(R.string.web_set_roaming_sub), "bool", null,
				svc::roaming, b -> svc.setRoaming(b.getBoolean("value"))));
		s.add(new Setting("coverage", Txt.s(R.string.web_set_group_coverage), Txt.s(R.string.web_set_coverage_label),
				Txt.s(R.string.web_set_coverage_sub), "bool", null,
				() -> svc.coverage().enabled(),
				b -> svc.setCoverageLogging(b.getBoolean("value"))));
		s.add(new Setting("covInCar", Txt.s(R.string.web_set_group_coverage), Txt.s(R.string.web_set_covincar_label),
				Txt.s(R.string.web_set_covincar_sub), "bool", null,
				svc::coverageInCar, b -> svc.setCoverageInCar(b.getBoolean("value"))));
		s.add(new Setting("carMic", Txt.s(R.string.web_set_group_car), Txt.s(R.string.web_set_carmic_label),
				Txt.s(R.string.web_set_carmic_sub), "bool", null,
				svc::carMic, b -> svc.setCarMic(b.getBoolean("value"))));
		s.add(new Setting("wheelTalk", Txt.s(R.string.web_set_group_car), Txt.s(R.string.web_set_wheeltalk_label),
				Txt.s(R.string.web_set_wheeltalk_sub), "bool", null,
				svc::wheelTalk, b -> svc.setWheelTalk(b.getBoolean("value"))));
		s.add(new Setting("nextTalk", Txt.s(R.string.web_set_group_car), Txt.s(R.string.web_set_nexttalk_label),
				Txt.s(R.string.web_set_nexttalk_sub), "choice", RadioService.nextTalkNames(),
				svc::nextTalkMode, b -> svc.setNextTalkMode(Math.max(0,
				Math.min(RadioService.nextTalkNames().length - 1, b.getInt("value"))))));
		// Clamped to 0 or 1, whatever the length of wheelMicNames().
		s.add(new Setting("wheelMic", Txt.s(R.string.web_set_group_car), Txt.s(R.string.web_set_wheelmic_label),
				Txt.s(R.string.web_set_wheelmic_sub), "choice", RadioService.wheelMicNames(),
				svc::wheelMic, b -> svc.setWheelMic(Math.max(0, Math.min(1, b.getInt("value"))))));
		s.add(new Setting("voxStop", Txt.s(R.string.web_set_group_car), Txt.s(R.string.web_set_voxstop_label),
				Txt.s(R.string.web_set_voxstop_sub), "choice", RadioService.voxNames(),
				svc::voxStop, b -> svc.setVoxStop(Math.max(0,
				Math.min(RadioService.voxNames().length - 1, b.getInt("value"))))));
		s.add(new Setting("carScreen", Txt.s(R.string.web_set_group_car), Txt.s(R.string.web_set_carscreen_label),
				Txt.s(R.string.web_set_carscreen_sub), "bool", null,
				svc::carControlsScreen, b -> svc.setCarControlsScreen(b.getBoolean("value"))));
		return s;
	}

	private JSONObject settingsJson() throws Exception {
		JSONArray a = new JSONArray();
		// Each getter is called once per render, so a value is read at the moment of the request.
		for (Setting se : settings()) {
			JSONObject o = new JSONObject().put("key", se.key).put("group", se.group)
					.put("label", se.label).put("sub", se.sub).put("kind", se.kind)
					.put("value", se.get.get());
			if (se.choices != null) o.put("choices", new JSONArray(java.util.Arrays.asList(se.choices)));
			if (se.warn != null) {
				JSONArray w = new JSONArray();
				// A null warning is written as JSON null, not skipped, so warn stays the same
				// length as choices and their indices line up.
				for (String x : se.warn) w.put(x == null ? JSONObject.NULL : x);
				o.put("warn", w);
			}
			a.put(o);
		}
		// Settings go out together with link, readiness, profile, firmware, version and client
		// state, so one reply is enough to fill the settings page.
		return new JSONObject().put("settings", a)
				.put("link", svc.link()).put("ready", svc.isReady())
				.put("profile", svc.profile() == null ? "" : svc.profile().name)
				.put("firmware", svc.moduleVersion().trim())
				.put("firmwareStock", svc.stockFirmware())
				.put("version", APP_VERSION)
				.put("webTx", allowTx())
				.put("browsers", clients()).put("listeners", listeners())
				.put("region", regionJson(Region.current(svc)));
	}

}
