/*
 * Sweeps from..to in fixed steps on a dedicated thread: at each point it tunes through Hooks,
 * waits the settle time, then queries and waits on a queue that onRssi fills. Completed sweeps are
 * kept as last, a capped history and a per-point running peak, all guarded by the history deque's
 * lock, while the in-progress array and index are published through volatile fields. start
 * validates and resets state; stop clears the thread field, which the loop checks at every point.
 * Static helpers choose fitting presets, format durations and find peaks.
 */
package com.zalbemex;

import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.region.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sweeps a frequency range by tuning the radio step by step and reading its
 * signal strength at each point.
 */
public final class BandScope {

	/**
	 * A preset is a named range from..to in Hz, measured every step Hz.
	 */
	public static final class Preset {
		/** Untranslated fallback, shown when {@link #nameId} is 0. */
		public final String name;
		/** Translation key, 0 for names that are never translated. */
		final int nameId;
		public final int from, to, step;

		Preset(String n, int f, int t, int s) {
			this(n, 0, f, t, s);
		}

		Preset(String n, int id, int f, int t, int s) {
			name = n;
			nameId = id;
			from = f;
			to = t;
			step = s;
		}

		/** The name shown to the user, translated where a key exists. */
		public String label() {
			return nameId == 0 ? name : Txt.s(nameId);
		}
	}

	/**
	 * For example, 2 m gives (148,000,000 - 144,000,000) / 25,000 + 1 = 161 points.
	 */
	public static final Preset[] PRESETS = {
			new Preset("2 m", 144_000_000, 148_000_000, 25_000),
			new Preset("2 m FM simplex", R.string.modes_scope_preset_2m_simplex, 146_400_000, 147_600_000, 15_000),
			new Preset("70 cm", 420_000_000, 450_000_000, 100_000),
			new Preset("70 cm FM", 440_000_000, 450_000_000, 25_000),
			new Preset("GMRS / FRS", 462_500_000, 467_750_000, 12_500),
			new Preset("Marine VHF", R.string.modes_scope_preset_marine, 156_000_000, 162_025_000, 25_000),
			new Preset("NOAA weather", R.string.modes_scope_preset_noaa, 162_400_000, 162_550_000, 25_000),
	};

	/**
	 * Indexes of the presets to offer: the weather preset only where the region
	 * has weather radio, unless all presets are asked for.
	 */
	public static List<Integer> offered(Region region, boolean includeAll) {
		List<Integer> out = new ArrayList<>();
		for (int i = 0; i < PRESETS.length; i++) {
			// A preset is skipped only when all three hold: not all presets were asked for, it is
			// the weather preset, and the region lacks weather radio.
			if (!includeAll && weatherPreset(PRESETS[i]) && !region.weatherRadio) continue;
			out.add(i);
		}
		return out;
	}

	static boolean weatherPreset(Preset preset) {
		// In PRESETS only the NOAA entry lies wholly inside 162.4..162.55 MHz; Marine VHF ends at
		// 162.025 MHz and does not count.
		return preset.from >= 162_400_000 && preset.to <= 162_550_000;
	}

	/** Upper limit on points per sweep. */
	public static final int MAX_STEPS = 1200;

	/** Default wait after tuning before the reading is taken. */
	public static final int DEFAULT_SETTLE_MS = 700;

	public static boolean tunable(int hz) {
		return DeviceProfile.inBands(hz);
	}

	/** Readings at or above this level are not taken as a measurement. */
	private static final int SCALE_CEILING = -20;

	/** Same as {@link #dbm(int, double, double)} with 0.5 dB per step and no offset. */
	public static float dbm(int rssi) {
		return dbm(rssi, 0.5, 0.0);
	}

	/**
	 * Converts a raw signal-strength reading to dBm; NaN when the reading is
	 * 0 or less or the level is at or above the scale ceiling.
	 */
	public static float dbm(int rssi, double stepDb, double offsetDb) {
		if (rssi <= 0) return Float.NaN;
		float value = (float) RadioEngine.rssiDbm(rssi, stepDb, offsetDb);
		// A converted level of, for example, -15 dBm is at or above the -20 ceiling and becomes
		// NaN, so it is never plotted as a measurement.
		return value < SCALE_CEILING ? value : Float.NaN;
	}

	static boolean oneBand(DeviceProfile profile, long from, long to) {
		// bandsHz is read as [low, high] pairs, and the range must fit inside a single pair, so a
		// range spanning two adjacent bands is rejected even when both ends are tunable.
		for (int i = 0; i + 1 < profile.bandsHz.length; i += 2) {
			if (from >= profile.bandsHz[i] && to <= profile.bandsHz[i + 1]) return true;
		}
		return false;
	}

	/** Whether the preset's whole range lies within one band of the given device. */
	public static boolean fits(DeviceProfile profile, Preset preset) {
		return profile.tunable(preset.from) && profile.tunable(preset.to)
				&& oneBand(profile, preset.from, preset.to);
	}

	public static boolean fits(Preset preset) {
		return fits(DeviceProfile.detect(), preset);
	}

	/** The first preset that fits this phone, {@link #PRESETS}.length if none does. */
	public static int firstFitting() {
		for (int i = 0; i < PRESETS.length; i++) if (fits(PRESETS[i])) return i;
		return PRESETS.length;
	}

	/** Why a range cannot be swept, or null when it can. */
	public static String problem(int from, int to, int step) {
		// The checks run in a fixed order, and the first failing one picks the message; for
		// example, a step of 1000 reports the step error even when to is below from.
		if (from <= 0 || to <= 0 || step <= 0) return Txt.s(R.string.modes_scope_err_enter);
		if (step < 2_500) return Txt.s(R.string.modes_scope_err_step);
		if (to <= from) return Txt.s(R.string.modes_scope_err_order);
		DeviceProfile profile = DeviceProfile.detect();
		if (!tunable(from) || !tunable(to) || !oneBand(profile, from, to)) {
			return Txt.s(R.string.modes_scope_err_band, profile.bandsText());
		}
		// For example, 146.4..147.6 MHz at 15 kHz gives 1,200,000 / 15,000 + 1 = 81 points.
		int steps = steps(from, to, step);
		if (steps < 2) return Txt.s(R.string.modes_scope_err_few);
		if (steps > MAX_STEPS) return Txt.s(R.string.modes_scope_err_many, steps, MAX_STEPS);
		return null;
	}

	public static int steps(int from, int to, int step) {
		// Integer division drops a partial last step, so the final point can fall short of to; for
		// example, 100..250 with step 100 gives 2 points, 100 and 200.
		return step <= 0 || to < from ? 0 : (to - from) / step + 1;
	}

	/** The scope's connection to the radio. */
	public interface Hooks {
		/** Asks the radio for one measurement. */
		void query() throws Exception;
		/** How long the radio takes to answer a query, in ms. */
		default int readMs() {
			return 300;
		}

		/** Tunes the radio to {@code hz}. */
		void tune(int hz) throws Exception;
		/** Puts the radio's tuning back after the sweep stops. */
		void restore();

		/** Reports the scope's state. */
		void state(String text);

		/** Delivers a completed sweep; called on the sweep thread. */
		void sweep(int from, int step, float[] dbm, int points);

		/** What one signal-strength step is worth in dB. */
		default double stepDb() {
			return 0.5;
		}

		/** Offset in dB applied when converting a reading to dBm. */
		default double offsetDb() {
			return 0;
		}
	}

	/** How many completed sweeps to keep. */
	public static final int HISTORY = 120;

	/**
	 * Readings pass from onRssi, on the caller's thread, to the sweep thread through this queue.
	 */
	private final LinkedBlockingQueue<Integer> replies = new LinkedBlockingQueue<>();
	private volatile int settleMs = DEFAULT_SETTLE_MS;
	private volatile int step, from, to;
	private volatile Thread thread;
	private volatile long sweepStart, sweepMs;
	private volatile float[] partial;
	private volatile int partialIdx = -1;
	private volatile int currentHz;
	// The last completed sweep, its running maximum and the recent ones.
	private float[] last, peak;
	private final java.util.ArrayDeque<float[]> history = new java.util.ArrayDeque<>();
	// How long to wait for a reading at each point.
	private volatile int timeoutMs = 1200;
	/**
	 * The whole array is replaced at the end of a sweep, so a reader sees the times of a single
	 * sweep.
	 */
	private volatile int[] latency = new int[0];

	/** Per-point reply times of the last completed sweep in ms, -1 where nothing answered. */
	public int[] latency() {
		return latency.clone();
	}

	/** Per-point wait for a reading, clamped to 150..2000 ms. */
	public void setTimeoutMs(int ms) {
		timeoutMs = Math.max(150, Math.min(2000, ms));
	}

	/** True while a sweep thread is active. */
	public boolean running() {
		return thread != null;
	}

	public int from() {
		return from;
	}

	public int to() {
		return to;
	}

	public int step() {
		return step;
	}

	public int settleMs() {
		return settleMs;
	}

	/** Frequency of the measurement in progress, 0 when idle. */
	public int currentHz() {
		return thread == null ? 0 : currentHz;
	}

	/** Wall-clock time of the last completed sweep; 0 until the first one finishes. */
	public long sweepMs() {
		return sweepMs;
	}

	/** Best available estimate for a sweep that has not finished yet. */
	public long estimateMs() {
		// After the first completed sweep its measured time is returned. Before that, the estimate
		// extrapolates; for example, 3 of 161 points taking 3000 ms gives 3000 * 161 / 3 = 161000
		// ms.
		if (sweepMs > 0) return sweepMs;
		int steps = steps(from, to, step);
		int seen = partialIdx + 1;
		if (thread != null && seen >= 3) {
			long elapsed = System.currentTimeMillis() - sweepStart;
			return elapsed * steps / seen;
		}
		// Before enough points have arrived to extrapolate, charge the settle
		// time and a full radio read to every step.
		return (long) steps * (settleMs + hooks.readMs());
	}

	/** Formats a duration in ms as seconds, minutes or hours. */
	public static String duration(long millis) {
		// For example, 89,499 ms rounds to 89 s; 90,000 ms becomes 1.5 min, which rounds to 2 min;
		// and 5,400,000 ms is 1.5 h.
		long seconds = Math.round(millis / 1000.0);
		if (seconds < 90) return seconds + " s";
		if (seconds >= 90 * 60) return String.format(Locale.US, "%.1f h", seconds / 3600.0);
		return Math.round(seconds / 60.0) + " min";
	}

	private final Hooks hooks;

	public BandScope(Hooks hooks) {
		this.hooks = hooks;
	}

	/** Live points in index order, NaN where nothing has been measured yet. */
	public float[] partial() {
		float[] p = partial;
		return p == null ? null : p.clone();
	}

	/** Index of the last measured point in the partial sweep, -1 when none. */
	public int partialIndex() {
		return partialIdx;
	}

	public void onRssi(int rssi) {
		// Readings that arrive while no sweep runs are dropped; awaitReading also clears the queue
		// before each query.
		if (thread != null) replies.offer(rssi);
	}

	/**
	 * Starts a sweep on its own thread, stopping a running one first. Returns
	 * the rejection reason, or null when it started.
	 */
	public synchronized String start(int from, int to, int step, int settle) {
		if (thread != null) stop();
		String problem = problem(from, to, step);
		if (problem != null) return problem;
		this.from = from;
		this.to = to;
		this.step = step;
		// The settle time is clamped to 10..3000 ms.
		settleMs = Math.max(10, Math.min(3000, settle));
		// Stored results are reset because the new range may have a different number of points.
		synchronized (history) {
			history.clear();
			last = null;
			peak = null;
		}
		sweepMs = 0;
		partialIdx = -1;
		currentHz = from;
		replies.clear();

		Thread worker = new Thread(this::loop, "band-scope");
		// thread is set before the worker starts, so the loop's identity check already passes on
		// its first pass.
		thread = worker;
		worker.setPriority(Thread.NORM_PRIORITY + 1);
		worker.start();
		hooks.state("sweeping");
		return null;
	}

	public void stop() {
		Thread running;
		// Taking the field under the lock means that when stop is called concurrently, only one
		// caller gets the thread and runs restore and the stopped state.
		synchronized (this) {
			running = thread;
			thread = null;
		}
		if (running == null) return;
		running.interrupt();
		try {
			// interrupt wakes the worker from sleep or poll with InterruptedException; restore
			// comes after the join, so a worker that ends within 3 s no longer tunes afterwards.
			running.join(3000);
		} catch (InterruptedException ignored) {
		}
		hooks.restore();
		hooks.state("stopped");
	}

	private void loop() {
		// The point count is fixed once from the range that start stored before launching this
		// worker.
		int points = steps(from, to, step);
		float[] values = new float[points];
		int[] waits = new int[points];
		// Sweeps repeat back to back until stop or a new start replaces the thread field.
		while (thread == Thread.currentThread()) {
			try {
				long began = System.currentTimeMillis();
				sweepStart = began;
				Arrays.fill(values, Float.NaN);
				// partial refers to the array being filled in place; partial() hands out clones of
				// it.
				partial = values;
				partialIdx = -1;
				for (int i = 0; i < points; i++) {
					if (thread != Thread.currentThread()) return;
					currentHz = from + i * step;
					hooks.tune(currentHz);
					Thread.sleep(settleMs);
					long asked = System.currentTimeMillis();
					Integer reply = awaitReading(hooks, replies, timeoutMs);
					float dbm = Float.NaN;
					if (reply != null) dbm = dbm(reply, hooks.stepDb(), hooks.offsetDb());
					// NaN keeps "never measured" apart from a measured floor.
					values[i] = dbm;
					// -1 marks a point without a reply; the wait is measured from the query and
					// excludes the settle time.
					waits[i] = reply == null ? -1 : (int) (System.currentTimeMillis() - asked);
					partialIdx = i;
				}
				if (thread != Thread.currentThread()) return;
				sweepMs = System.currentTimeMillis() - began;
				latency = waits.clone();
				// The clone keeps the stored copy from being overwritten when the next sweep
				// refills values.
				float[] completed = values.clone();
				partialIdx = -1;
				synchronized (history) {
					last = completed;
					history.addLast(completed);
					while (history.size() > HISTORY) history.removeFirst();
					// The first completed sweep seeds the running maximum with its own copy.
					if (peak == null) peak = completed.clone();
					else for (int i = 0; i < completed.length; i++) {
						if (!Float.isNaN(completed[i]) && !(completed[i] <= peak[i])) {
							peak[i] = Float.isNaN(peak[i]) ? completed[i] : Math.max(peak[i], completed[i]);
						}
					}
				}
				// The hook is called after the history lock is released.
				hooks.sweep(from, step, completed, points);
			} catch (InterruptedException ignored) {
				return;
			} catch (Throwable t) {
				// A failing worker that still owns the thread field clears it and puts the tuning back
				// itself; when stop already took the field, stop does both.
				boolean owned = false;
				if (thread == Thread.currentThread()) {
					synchronized (this) {
						if (thread == Thread.currentThread()) {
							thread = null;
							owned = true;
						}
					}
				}
				if (owned) hooks.restore();
				hooks.state(Txt.s(R.string.modes_scope_state_failed, String.valueOf(t.getMessage())));
				return;
			}
		}
	}

	/**
	 * Queries the radio and waits up to {@code timeoutMs} for a reading that
	 * maps to a level. A silence or a reading without a level is followed by a
	 * fresh query; null when nothing usable arrived in time.
	 */
	static Integer awaitReading(Hooks hooks, BlockingQueue<Integer> replies,
	                            int timeoutMs) throws Exception {
		// One deadline covers every re-query; for example, a timeout of 1200 ms with readMs 300
		// polls in 600 ms slices, so at most two silent waits fit.
		long deadline = System.currentTimeMillis() + timeoutMs;
		// Clearing before each query drops a late reply to an earlier query, so it cannot be taken
		// as this point's reading.
		replies.clear();
		hooks.query();
		for (; ; ) {
			long remaining = deadline - System.currentTimeMillis();
			if (remaining <= 0) return null;
			Integer reply = replies.poll(Math.min(remaining, 2L * hooks.readMs()),
					TimeUnit.MILLISECONDS);
			if (reply == null) {
				// No answer within two read times: ask again while time is left.
				if (deadline - System.currentTimeMillis() <= 0) return null;
				replies.clear();
				hooks.query();
				continue;
			}
			// A reply whose conversion is NaN, because it is 0 or less or at or above the ceiling,
			// is not accepted.
			if (!Float.isNaN(dbm(reply, hooks.stepDb(), hooks.offsetDb()))) return reply;
			// No level in this reading: wait one read time, then ask again.
			long wait = Math.min(hooks.readMs(), deadline - System.currentTimeMillis());
			if (wait <= 0) return null;
			Thread.sleep(wait);
			replies.clear();
			hooks.query();
		}
	}

	public float[] last() {
		synchronized (history) {
			float[] l = last;
			return l == null ? null : l.clone();
		}
	}

	public float[] peak() {
		synchronized (history) {
			float[] p = peak;
			return p == null ? null : p.clone();
		}
	}

	public List<float[]> history() {
		synchronized (history) {
			return new ArrayList<>(history);
		}
	}

	/** Resets the running maximum to the last completed sweep. */
	public void clearPeak() {
		synchronized (history) {
			float[] l = last;
			peak = l == null ? null : l.clone();
		}
	}

	/**
	 * Each result is an {Hz, rounded dBm} pair.
	 */
	public static List<int[]> peaks(float[] dbm, int fromHz, int step, float floor) {
		List<int[]> out = new ArrayList<>();
		if (dbm == null) return out;
		// A peak stands at least floor dB above the median of the measured points.
		float[] sorted = dbm.clone();
		// Arrays.sort orders NaN after all numbers, so tail counts the unmeasured points at the
		// end.
		Arrays.sort(sorted);
		int tail = 0;
		while (tail < sorted.length && Float.isNaN(sorted[sorted.length - 1 - tail])) tail++;
		// For example, sorted [-110, -100, -90, NaN] gives tail 1 and index 3 / 2 = 1, so the
		// median is -100; with floor 10, only points at -90 or above qualify.
		float median = sorted.length - tail > 0 ? sorted[(sorted.length - tail) / 2] : Float.NaN;
		if (Float.isNaN(median)) return out;
		for (int i = 0; i < dbm.length; i++) {
			float v = dbm[i];
			if (Float.isNaN(v) || v < median + floor) continue;
			// Only the last bin of a flat top.
			if (i > 0 && dbm[i - 1] > v) continue;
			if (i + 1 < dbm.length && dbm[i + 1] >= v) continue;
			out.add(new int[]{fromHz + i * step, Math.round(v)});
		}
		return out;
	}
}
