package com.lorririo.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import com.lorririo.fliqnotes.ui.RatingActivity;
import com.lorririo.test.Config;

/**
 * Manage criteria determining when to ask user for a rating
 */
public class RatingReminder {

	private static final String TAG = "RatingReminder";
	
	// minimum number of launches before having a chance to show the reminder
	// (even if the number of days requirement has been achieved already)
	public static final int REMINDER_LAUNCHES_UNTIL_PROMPT = 30;
	
	// minimum number of days since first launch before the time to remind
	public static final int REMINDER_DAYS_UNTIL_PROMPT = 30;
	
	// preferences key used in the good old Shared Prefs
	public static final String PREF_KEY_DAYS_UNTIL_PROMPT = "remind_wait_days";
	public static final String PREF_KEY_FIRST_LAUNCH_DATE = "first_launch_date";
	public static final String PREF_KEY_LAUNCH_COUNT = "launch_count";
	public static final String PREF_KEY_DONT_REMIND = "dont_remind";
	
	/**
	 * Called at app startup to record the number of launches. 
	 * If it's above the threshold to prompt the user, call
	 * the RatingActivity.
	 */
	public static void onAppStartup(final Context c) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		if (prefs.getBoolean(PREF_KEY_DONT_REMIND, false)) {
			if (Config.D) Log.d(TAG, ".onAppStartup: don't remind set, skipping");
			return;
		}

        // don't do this on Nook color
        if(("NOOKcolor".equals(Build.PRODUCT) || ("BarnesAndNoble".equals(Build.MANUFACTURER)))) {
            Log.i(TAG,"skipping rating reminder for non-Market device.");
            return;
        }

		final SharedPreferences.Editor editor = prefs.edit();
        int daysUntilPrompt = prefs.getInt(PREF_KEY_DAYS_UNTIL_PROMPT, REMINDER_DAYS_UNTIL_PROMPT);
        if (Config.D) Log.d(TAG, ".onAppStartup: days until prompt is " + daysUntilPrompt);
		long launchCount = prefs.getLong(PREF_KEY_LAUNCH_COUNT, 0) + 1; 
	    editor.putLong(PREF_KEY_LAUNCH_COUNT, launchCount);
        if (Config.D) Log.d(TAG, ".onAppStartup: launch count is " + launchCount);

        long firstLaunchDate = prefs.getLong(PREF_KEY_FIRST_LAUNCH_DATE, 0);
        if (firstLaunchDate == 0) {
            if (Config.D) Log.d(TAG, ".onAppStartup: initializing first launch");
            firstLaunchDate = System.currentTimeMillis();
            editor.putLong(PREF_KEY_FIRST_LAUNCH_DATE, firstLaunchDate);
        }

        if (launchCount >= REMINDER_LAUNCHES_UNTIL_PROMPT) {
            long dateThresh = firstLaunchDate + daysUntilPrompt * 24L * 60L * 60L * 1000L;

            if (Config.D) Log.d(TAG, ".onAppStartup: number of launches met");
            if (Config.D) Log.d(TAG, ".onAppStartup: date thresh is " + mToS(dateThresh));

            if (System.currentTimeMillis() >= dateThresh) {
                if (Config.D) Log.d(TAG, ".onAppStartup: number of days met");
                Intent ratIntent = new Intent(c, RatingActivity.class);
                c.startActivity(ratIntent);
            }
        }

        editor.commit();
	}

    private static String mToS(long ms) {
        Time t = new Time();
        t.set(ms);
        return t.format("%Y-%m-%d %H:%M:%S");
    }

}
