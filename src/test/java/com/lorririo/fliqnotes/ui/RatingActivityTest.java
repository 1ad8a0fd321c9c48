/*
 * Checks the rating prompt's three choices. Each test sets the reminder's launch count and
 * first-launch date so that building the notes list starts the prompt. It then clicks one button
 * and reads back the reminder's preferences and what the prompt started.
 */
package com.lorririo.fliqnotes.ui;

import static com.lorririo.util.RatingReminder.PREF_KEY_DONT_REMIND;
import static com.lorririo.util.RatingReminder.PREF_KEY_FIRST_LAUNCH_DATE;
import static com.lorririo.util.RatingReminder.PREF_KEY_LAUNCH_COUNT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.phone.NotesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RatingActivityTest {
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/**
	 * Returns the first activity a freshly built list started, or null if it started none.
	 */
	private Intent launch() {
		return shadowOf(Robolectric.buildActivity(NotesActivity.class).setup().get()).getNextStartedActivity();
	}

	/** The 30th launch, 31 days after the first, brings the prompt; the choice is clicked. */
	private RatingActivity choose(int button) {
		// A count of 29 plus this launch makes 30. 31 × 86400000 ms puts the first launch 31 days
		// back. build_version is stored as 300 as well.
		prefs.edit().putInt("build_version", 300).putLong(PREF_KEY_LAUNCH_COUNT, 29)
				.putLong(PREF_KEY_FIRST_LAUNCH_DATE, System.currentTimeMillis() - 31 * 86400000L).commit();
		Intent i = launch();
		assertEquals(RatingActivity.class.getName(), i.getComponent().getClassName());
		RatingActivity r = Robolectric.buildActivity(RatingActivity.class, i).setup().get();
		r.findViewById(button).performClick();
		assertTrue(r.isFinishing());
		return r;
	}

	@Test
	public void rateNowOpensStorePageAndStopsReminding() {
		Intent store = shadowOf(choose(R.id.rating_now)).getNextStartedActivity();
		// The store link is a market: URI carrying the app's package name.
		assertEquals("market://details?id=com.lorririo.fliqnotes", store.getDataString());
		assertTrue(prefs.getBoolean(PREF_KEY_DONT_REMIND, false));
	}

	@Test
	public void laterWaitsAgain() {
		assertNull(shadowOf(choose(R.id.rating_later)).getNextStartedActivity());
		// Later resets the launch count to 0 and leaves reminding on, so an immediate launch does
		// not prompt.
		assertEquals(0, prefs.getLong(PREF_KEY_LAUNCH_COUNT, -1));
		assertFalse(prefs.getBoolean(PREF_KEY_DONT_REMIND, false));
		assertNull(launch());
	}

	@Test
	public void neverStopsReminding() {
		assertNull(shadowOf(choose(R.id.rating_never)).getNextStartedActivity());
		assertTrue(prefs.getBoolean(PREF_KEY_DONT_REMIND, false));
		// Even with 100 launches recorded, the dont-remind flag keeps the prompt away.
		prefs.edit().putLong(PREF_KEY_LAUNCH_COUNT, 100).commit();
		assertNull(launch());
	}
}
