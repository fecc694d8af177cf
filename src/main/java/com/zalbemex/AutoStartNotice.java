/*
 * Reads this app's auto-start flag by copying the system manager's database into the cache
 * directory through a root shell. It opens the copy read-only, queries the newest matching row,
 * and always deletes the copy afterwards. parse maps the stored text to ON, OFF or UNKNOWN, and
 * any failure along the way gives UNKNOWN. open launches the manager's auto-start screen or its
 * launcher, and clearsShown and shouldNotify turn a flag value into notice decisions.
 */
package com.zalbemex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Reads and opens the system manager's auto-start switch for this app. The
 * flag lives in the system manager's own database, which is read through root.
 */
public final class AutoStartNotice {

	public static final int ON = 1;
	public static final int OFF = 0;
	public static final int UNKNOWN = -1;

	static final String SYSTEM_MANAGER = "com.blackview.systemmanager";
	static final String AUTO_START_SCREEN =
			"com.freeme.freemanager.autoboot.AutoStartMainActivity";
	static final String DB = "/data/data/" + SYSTEM_MANAGER + "/databases/startupmgr.db";

	private AutoStartNotice() {}

	/** Reads the flag through a private copy, so the live database is never touched. */
	static int read(Context context) {
		File copy = new File(context.getCacheDir(), "autostart_check.db");
		try {
			// The command chain prints ok only when both cp and chmod succeed; chmod 644 makes the
			// copy readable after it was written by root.
			String copied = RootSetup.run("cp " + DB + " " + copy.getAbsolutePath()
					+ " && chmod 644 " + copy.getAbsolutePath() + " && echo ok");
			if (!copied.contains("ok")) return UNKNOWN;
			try (SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getAbsolutePath(),
					null, SQLiteDatabase.OPEN_READONLY);
					Cursor c = db.rawQuery("SELECT featureValue FROM StartupMgr_GFEATURE_TABLE"
							+ " WHERE packageName = ? AND featureName = 'n_s'"
							+ " ORDER BY _id DESC LIMIT 1", new String[]{context.getPackageName()})) {
				// ORDER BY _id DESC LIMIT 1 takes the newest row when several exist; no row at all
				// means UNKNOWN.
				return c.moveToFirst() ? parse(c.getString(0)) : UNKNOWN;
			}
		} catch (Throwable ignored) {
			return UNKNOWN;
		} finally {
			// This runs on every exit path, including the early UNKNOWN return, and also removes
			// any journal file left beside the copy.
			RootSetup.run("rm -f " + copy.getAbsolutePath()
					+ " " + copy.getAbsolutePath() + "-journal");
		}
	}

	static int parse(String value) {
		if (value == null) return UNKNOWN;
		// Whitespace is trimmed, so "1" followed by a newline still counts as ON; any other text,
		// such as "2" or "true", is UNKNOWN.
		value = value.trim();
		if ("1".equals(value)) return ON;
		if ("0".equals(value)) return OFF;
		return UNKNOWN;
	}

	/**
	 * Opens the system manager's auto-start screen, falling back to its launcher
	 * screen; false if neither can be started.
	 */
	public static boolean open(Context context) {
		Intent intent = new Intent().setComponent(
				new ComponentName(SYSTEM_MANAGER, AUTO_START_SCREEN)).addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
			return true;
		} catch (Throwable ignored) {
			// This fallback covers an auto-start activity that is missing or cannot be started; a
			// manager package that is not installed returns false.
			Intent launch = context.getPackageManager().getLaunchIntentForPackage(SYSTEM_MANAGER);
			if (launch == null) return false;
			try {
				context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				return true;
			} catch (Throwable ignoredToo) {
				return false;
			}
		}
	}

	/** A switch that is on has nothing left to complain about. */
	static boolean clearsShown(int flag) {
		return flag == ON;
	}

	/** Notify only when enabled, the switch is off and no notice was shown yet. */
	static boolean shouldNotify(boolean expertMode, int flag, boolean alreadyShown) {
		// An UNKNOWN flag never triggers a notice; only a confirmed OFF does.
		return expertMode && flag == OFF && !alreadyShown;
	}
}
