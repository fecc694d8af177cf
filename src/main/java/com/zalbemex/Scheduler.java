/*
 * Keeps a list of scheduled radio actions as a JSON array in the "schedules" SharedPreferences
 * file, and drives them with a single alarm. Every change goes through put or remove into save,
 * which writes the list and then calls arm. arm works out each entry's next start with nextStart,
 * compares it with the stored end of the running schedule, and points one broadcast PendingIntent
 * at whichever comes sooner. When that alarm fires, Receiver passes the id to the live
 * RadioService as a start or an end, disables a one-shot that has just started, and re-arms, so
 * only one alarm is ever pending.
 */
package com.zalbemex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.zalbemex.radio.i18n.Msg;
import com.zalbemex.radio.i18n.Txt;
import com.zalbemex.radio.region.Region;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The scheduler: a list of "at this time, do this" rules kept in SharedPreferences and fired by alarms.
 *
 * <p>The UI reaches this through static calls ({@link #list}, {@link #put}, {@link #remove}, {@link #json}); firing comes from
 * {@link Receiver}.
 */
public final class Scheduler {

	/** What a slot does when it fires. */
	public static final String LISTEN = "listen", SCAN = "scan", APRS = "aprs", SSTV = "sstv",
			BEACON = "beacon", WINLINK = "winlink", WINLINK_NET = "winlinknet", FINDER = "finder";
	/**
	 * The stored action strings. Their order must match ACTION_NAME_IDS, because name lookups
	 * share the index, and actionNames overwrites index 2 on the basis that it is APRS.
	 */
	public static final String[] ACTIONS = {LISTEN, SCAN, APRS, SSTV, BEACON, WINLINK, WINLINK_NET, FINDER};

	/** Language-neutral string-id form ({@link #ACTIONS} order), for {@link Msg}/{@link Txt}. */
	static final int[] ACTION_NAME_IDS = {
			R.string.service_sched_listen, R.string.service_sched_scan,
			R.string.service_sched_aprs, R.string.service_sched_sstv,
			R.string.service_sched_beacon, R.string.service_sched_winlink_radio,
			R.string.service_sched_winlink_net, R.string.service_sched_finder};
	/**
	 * Resolved once when the class loads, so it keeps the text of that moment; actionName and
	 * actionNames look the text up again on every call.
	 */
	public static final String[] ACTION_NAMES = names();
	private static String[] names() {
		String[] n = new String[ACTION_NAME_IDS.length];
		for (int i = 0; i < n.length; i++) n[i] = Txt.s(ACTION_NAME_IDS[i]);
		return n;
	}

	/** Whether an action acts on a tuned channel, and so is checked against the radio's bands ({@link #bandProblem}). */
	public static boolean usesChannel(String action) {
		// Only these three tune a stored channel; every other action passes the channel check in
		// bandProblem whatever its channel field holds.
		return LISTEN.equals(action) || SSTV.equals(action) || WINLINK.equals(action);
	}

	/** Whether the profile can run {@code action}: APRS needs the APRS frequency (144.39 MHz by default) to be tunable;
	 *  every other action is always available. */
	public static boolean available(DeviceProfile profile, String action) {
		return available(profile, action, 144390000);
	}

	/**
	 * Only APRS is ever refused, and only when the profile cannot tune the given APRS frequency.
	 */
	public static boolean available(DeviceProfile profile, String action, int aprsFrequencyHz) {
		return !APRS.equals(action) || profile.tunable(aprsFrequencyHz);
	}

	/** Why {@code entry} cannot run on this profile (with {@code chan} as its resolved channel, or null) - null when it may
	 *  run. */
	public static String bandProblem(DeviceProfile profile, Entry entry, ChannelStore.Channel chan) {
		return bandProblem(profile, entry, chan, 144390000);
	}

	/**
	 * The APRS check comes first, so an APRS entry reports that problem. The channel check runs
	 * only when the caller resolved a channel, so a null chan never produces a message.
	 */
	public static String bandProblem(DeviceProfile profile, Entry entry, ChannelStore.Channel chan, int aprsFrequencyHz) {
		if (!available(profile, entry.action, aprsFrequencyHz))
			return Txt.s(R.string.service_sched_no_aprs, profile.bandsText(),
					Region.mhzShown(aprsFrequencyHz));
		if (usesChannel(entry.action) && chan != null && !ChannelStore.tunable(profile, chan))
			return Txt.s(R.string.service_sched_channel_outside, chan.name, profile.bandsText());
		return null;
	}

	/** One schedule rule. {@code days} is a bitmask (bit 0 = Monday), or 0 = a one-shot on a specific {@code date}. */
	public static final class Entry {
		/**
		 * An id of 0 or less marks an entry that has not been stored yet; put assigns it an id.
		 */
		public int id;
		/** @see #ACTIONS */
		public String action = LISTEN;
		public String label = "";
		public int hour = 19, minute = 0;
		/**
		 * Bit d stands for day d counting from Monday, so 0x7F is every day, 0x1F is Monday to
		 * Friday and 0x60 is Saturday and Sunday.
		 */
		public int days;
		/** One-shot only: "yyyy-MM-dd". */
		public String date = "";
		/** Minutes the action runs, for actions with a duration. */
		public int minutes = 60;
		/** The stored-channel slot. */
		public int channel = -1;
		/** Whether to record while the slot runs. */
		public boolean record;
		public boolean enabled = true;

		/**
		 * Writes every field under its own key; Entry.of reads the same keys back.
		 */
		JSONObject json() throws Exception {
			return new JSONObject().put("id", id).put("action", action).put("label", label)
					.put("hour", hour).put("minute", minute).put("days", days).put("date", date)
					.put("minutes", minutes).put("channel", channel).put("record", record)
					.put("enabled", enabled);
		}

		/**
		 * Missing keys fall back to the same defaults as a new Entry, except id, which becomes 0
		 * so that put would give it a fresh id.
		 */
		static Entry of(JSONObject o) {
			Entry e = new Entry();
			e.id = o.optInt("id");
			e.action = o.optString("action", LISTEN);
			e.label = o.optString("label", "");
			e.hour = o.optInt("hour", 19);
			e.minute = o.optInt("minute");
			e.days = o.optInt("days");
			e.date = o.optString("date", "");
			e.minutes = o.optInt("minutes", 60);
			e.channel = o.optInt("channel", -1);
			e.record = o.optBoolean("record");
			e.enabled = o.optBoolean("enabled", true);
			return e;
		}

		/**
		 * Any entry whose day mask is 0 counts as a one-shot, even with an empty date; nextStart
		 * then returns -1 for it.
		 */
		public boolean oneShot() { return days == 0; }

		/** Whether this action holds the radio for a duration (and signals its END). Beacon and winlink don't. */
		public boolean hasDuration() {
			return !BEACON.equals(action) && !WINLINK.equals(action) && !WINLINK_NET.equals(action);
		}

		/** {@link #ACTION_NAMES} with the APRS row naming its frequency. */
		public static String[] actionNames(int aprsFrequencyHz) {
			// Built fresh rather than taken from ACTION_NAMES, so replacing index 2, the APRS slot
			// in ACTIONS order, leaves the shared array unchanged.
			String[] names = names();
			names[2] = Txt.s(R.string.service_sched_aprs_freq, Region.mhzShown(aprsFrequencyHz));
			return names;
		}

		public String actionName() {
			// An unknown action string is shown as it stands.
			for (int i = 0; i < ACTIONS.length; i++) if (ACTIONS[i].equals(action)) return Txt.s(ACTION_NAME_IDS[i]);
			return action;
		}

		/** Language-neutral form of {@link #actionName}. */
		public Object actionMsg() {
			for (int i = 0; i < ACTIONS.length; i++)
				if (ACTIONS[i].equals(action)) return Msg.of(ACTION_NAME_IDS[i]);
			return action;
		}

		/** The days, time and (for actions with a duration) minutes, as display text. */
		public String when() {
			StringBuilder days;
			// A one-shot with no date is shown with the generic "once" text.
			if (oneShot()) days = new StringBuilder(date.isEmpty() ? Txt.s(R.string.service_sched_once) : date);
			else if (this.days == 0x7F) days = new StringBuilder(Txt.s(R.string.service_sched_every_day));
			else if (this.days == 0x1F) days = new StringBuilder(Txt.s(R.string.service_sched_weekdays));
			else if (this.days == 0x60) days = new StringBuilder(Txt.s(R.string.service_sched_weekends));
			else {
				int[] day = {R.string.service_sched_mon, R.string.service_sched_tue,
						R.string.service_sched_wed, R.string.service_sched_thu,
						R.string.service_sched_fri, R.string.service_sched_sat,
						R.string.service_sched_sun};
				days = new StringBuilder();
				// Any other mask lists its days Monday first. For example, 0x05 has bits 0 and 2
				// set and yields Monday and Wednesday, joined by the separator.
				for (int d = 0; d < 7; d++)
					if ((this.days & (1 << d)) != 0)
						days.append(days.length() > 0 ? Txt.s(R.string.service_sched_day_sep) : "")
								.append(Txt.s(day[d]));
			}
			// Locale.US keeps the digits ASCII whatever the device language.
			String at = String.format(Locale.US, "%02d:%02d", hour, minute);
			return hasDuration()
					? Txt.s(R.string.service_sched_when_for, days.toString(), at, minutes)
					: Txt.s(R.string.service_sched_when, days.toString(), at);
		}
	}

	/**
	 * The entry list and the running-state keys all live in this one private preferences file.
	 */
	private static SharedPreferences prefs(Context c) {
		return c.getSharedPreferences("schedules", Context.MODE_PRIVATE);
	}

	/**
	 * A parse failure is swallowed: the entries read before the bad one are returned, and a
	 * missing or unreadable list gives an empty result.
	 */
	public static List<Entry> list(Context c) {
		List<Entry> out = new ArrayList<>();
		try {
			JSONArray a = new JSONArray(prefs(c).getString("list", "[]"));
			for (int i = 0; i < a.length(); i++) out.add(Entry.of(a.getJSONObject(i)));
		} catch (Throwable ignored) {}
		return out;
	}

	/**
	 * Synchronized together with put and remove so that their read-modify-write cycles don't
	 * interleave.
	 */
	public static synchronized void save(Context c, List<Entry> list) {
		try {
			JSONArray a = new JSONArray();
			for (Entry e : list) a.put(e.json());
			prefs(c).edit().putString("list", a.toString()).apply();
		} catch (Throwable ignored) {}
		// Runs even when serialising failed. apply updates the in-memory preferences at once, so
		// arm reads the new list.
		arm(c);
	}

	/** Insert or replace (by id; a new id is assigned when 0 or less). */
	public static synchronized Entry put(Context c, Entry e) {
		List<Entry> all = list(c);
		// A new id is one more than the largest stored id: with ids 1 and 4 stored, it becomes 5.
		if (e.id <= 0) {
			int max = 0;
			for (Entry x : all) max = Math.max(max, x.id);
			e.id = max + 1;
			all.add(e);
		} else {
			boolean found = false;
			// There is no break, so every row with this id is replaced. A positive id that isn't
			// stored is appended and keeps that id.
			for (int i = 0; i < all.size(); i++) if (all.get(i).id == e.id) { all.set(i, e); found = true; }
			if (!found) all.add(e);
		}
		save(c, all);
		return e;
	}

	public static synchronized void remove(Context c, int id) {
		List<Entry> all = list(c);
		// Removing an id that isn't stored still saves and re-arms.
		all.removeIf(e -> e.id == id);
		save(c, all);
	}

	/**
	 * Reads the whole list from storage on each call; returns null when no entry has the id.
	 */
	public static Entry byId(Context c, int id) {
		for (Entry e : list(c)) if (e.id == id) return e;
		return null;
	}

	/** The list as JSON, each row carrying a human {@code when()} and {@code actionName} and a {@code next} fire time. */
	public static JSONArray json(Context c) {
		JSONArray out = new JSONArray();
		// Rows that fail to serialise are skipped silently; next is -1 for entries that are
		// disabled or in the past.
		long now = System.currentTimeMillis();
		for (Entry e : list(c)) {
			try {
				out.put(e.json().put("when", e.when()).put("actionName", e.actionName())
						.put("next", nextStart(e, now, TimeZone.getDefault())));
			} catch (Throwable ignored) {}
		}
		return out;
	}

	// --- running state (the schedule currently being run and when it ends) ---

	public static long runningEnd(Context c) { return prefs(c).getLong("runningEnd", 0); }
	public static int runningId(Context c) { return prefs(c).getInt("runningId", 0); }

	/**
	 * Stores the running id and end time for arm, which aims the alarm at that end when it comes
	 * before the next start.
	 */
	static void setRunning(Context c, int id, long end) {
		prefs(c).edit().putInt("runningId", id).putLong("runningEnd", end).apply();
	}

	// ---- next occurrence --------------------------------------------------

	/**
	 * When an entry next starts, on or after {@code now} (less a second), in {@code zone}; -1 when disabled, or a one-shot
	 * already in the past or with an unreadable date. A weekly entry scans ahead up to a week for the next matching day.
	 */
	public static long nextStart(Entry e, long now, TimeZone zone) {
		if (!e.enabled) return -1;
		Calendar cal = Calendar.getInstance(zone, Locale.US);
		if (e.oneShot()) {
			try {
				String[] d = e.date.split("-");
				// Clearing zeroes the milliseconds field, which the six-argument set below doesn't
				// touch.
				cal.clear();
				// Calendar months count from 0, hence the minus one. A date with a missing part or
				// a non-number throws, and the method returns -1.
				cal.set(Integer.parseInt(d[0]), Integer.parseInt(d[1]) - 1, Integer.parseInt(d[2]), e.hour, e.minute, 0);
				long t = cal.getTimeInMillis();
				// The one-second slack lets a start that has only just been reached still count.
				// arm passes now plus a second, so there the start must fall at or after the real
				// now.
				return t >= now - 1000 ? t : -1;
			} catch (Throwable ignored) { return -1; }
		}
		cal.setTimeInMillis(now);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Eight days, today plus seven, so a slot whose time has already passed today is found
		// again on the same weekday next week.
		for (int plus = 0; plus < 8; plus++) {
			Calendar day = (Calendar) cal.clone();
			day.add(Calendar.DAY_OF_MONTH, plus);
			day.set(Calendar.HOUR_OF_DAY, e.hour);
			day.set(Calendar.MINUTE, e.minute);
			int bit = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7;   // bit 0 = Monday (Calendar's Mon=2 .. Sun=1)
			// Example: a Monday-only 19:00 entry checked on Monday at 20:00 fails at plus 0
			// because the time has passed, and matches at plus 7.
			if ((e.days & (1 << bit)) != 0 && day.getTimeInMillis() >= now - 1000)
				return day.getTimeInMillis();
		}
		return -1;
	}

	// ---- alarm arming -----------------------------------------------------

	static final String ACTION_FIRE = "com.zalbemex.radio.SCHEDULE";

	/** Point the alarm at the soonest upcoming start - or the running schedule's END, whichever comes first. */
	public static void arm(Context c) {
		try {
			android.app.AlarmManager am = (android.app.AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
			if (am == null) return;
			long now = System.currentTimeMillis();
			long best = Long.MAX_VALUE;
			int bestId = 0;
			for (Entry e : list(c)) {
				// Adding a second makes the threshold inside nextStart equal to the real now, so a
				// start that is firing right now isn't chosen again.
				long t = nextStart(e, now + 1000, TimeZone.getDefault());
				if (t > 0 && t < best) { best = t; bestId = e.id; }
			}
			long running = runningEnd(c);
			boolean end = false;
			// A stored end that comes before the next start wins, and the alarm carries end=true.
			// An end already in the past is moved to one second from now so that it still fires.
			if (running > 0 && running < best) { best = Math.max(running, now + 1000); bestId = runningId(c); end = true; }

			// The request code and intent are the same each time, so this PendingIntent matches
			// the one armed earlier, and FLAG_UPDATE_CURRENT replaces its extras. FLAG_IMMUTABLE
			// is required from Android 12.
			PendingIntent pi = PendingIntent.getBroadcast(c, 4711,
					new Intent(c, Receiver.class).setAction(ACTION_FIRE)
							.putExtra("id", bestId).putExtra("end", end),
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			// Cancelled before the empty check, so a list that is empty or fully disabled leaves
			// no alarm behind.
			am.cancel(pi);
			if (best == Long.MAX_VALUE) return;   // nothing scheduled

			// Before API 31, exact alarms need no permission. canScheduleExactAlarms exists only
			// from 31, and the short-circuit keeps it from being called earlier.
			boolean exact = Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms();
			// Not granted yet: with root, grant the exact-alarm permission and check again.
			if (!exact && RootSetup.haveRoot()) {
				RootSetup.quick("appops set " + c.getPackageName() + " SCHEDULE_EXACT_ALARM allow");
				exact = am.canScheduleExactAlarms();
			}
			// Without the exact-alarm permission the system may defer the alarm, so it can fire
			// late.
			if (exact) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, best, pi);
			else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, best, pi);
		} catch (Throwable t) { Log.w("Scheduler", "arm: " + t); }
	}

	/** Fires when the alarm goes off: hands the start or end to the running service, then re-arms. */
	public static final class Receiver extends BroadcastReceiver {
		@Override public void onReceive(Context c, Intent intent) {
			int id = intent.getIntExtra("id", 0);
			boolean end = intent.getBooleanExtra("end", false);
			// The schedule runs only through a live service instance; when there is none, the
			// firing is logged and a stored end is cleared.
			RadioService svc = RadioService.running;
			if (svc != null) {
				if (end) svc.endSchedule(id);
				else svc.runSchedule(id);
			} else {
				Log.w("Scheduler", "schedule " + id + ": SignalDeck does not own the radio right now");
				if (end) setRunning(c, 0, 0);
			}
			// A fired one-shot is disabled; put() saves and so re-arms.
			if (!end) {
				Entry e = byId(c, id);
				if (e != null && e.oneShot()) {
					e.enabled = false;
					put(c, e);
					return;
				}
			}
			// Reached for ends and for repeating entries: re-arming picks the next start or end
			// now that this alarm has been used up.
			arm(c);
		}
	}
}
