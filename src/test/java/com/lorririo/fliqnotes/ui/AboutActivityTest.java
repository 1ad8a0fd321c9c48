/*
 * Robolectric tests that drive the notes screen's menu and the info screens it leads to, checking
 * which activity or page each choice starts and that each screen's button closes it. menu builds
 * the notes screen with What's new already marked as seen, picks a menu item and hands back the
 * intent that item started. click builds a screen from an intent, taps one button and asserts the
 * screen is finishing. text and started then read a label or the class of the next started
 * activity. whatsNewShowsOncePerVersion instead starts from an empty preference store, so the
 * notes screen opens What's new on its own.
 */
package com.lorririo.fliqnotes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.phone.NotesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** About, What's new, Release notes, Help, Other apps and the no-missing-sync screen. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	/** The notes screen with What's new already seen, the menu item chosen; returns the started intent. */
	private static Intent menu(int id) {
		// Storing 300 under build_version marks What's new as seen; without it, the notes screen's
		// own What's new intent would be queued first and getNextStartedActivity would return that
		// instead of the menu's intent.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("build_version", 300).commit();
		NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
		shadowOf(notes).clickMenuItem(id);
		// Null when the menu item started nothing, which the fallback test expects for Help.
		return shadowOf(notes).getNextStartedActivity();
	}

	/**
	 * Every caller relies on the finishing assert, so each use also checks that the button closes
	 * its screen; the activity is returned so its views and started intents can still be read
	 * afterwards.
	 */
	private static <T extends Activity> T click(Class<T> c, Intent i, int button) {
		T a = Robolectric.buildActivity(c, i).setup().get();
		a.findViewById(button).performClick();
		assertTrue(a.isFinishing());
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void aboutShowsVersionAndOpensWhatsNewAndReleaseNotes() {
		Intent about = menu(R.id.menu_about);
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
		AboutActivity a = click(AboutActivity.class, about, R.id.whats_new_button);
		assertTrue(text(a, R.id.about_text_copyright).startsWith("3.0.0\n"));
		assertEquals(WhatsNewActivity.class.getName(), started(a));
		assertEquals(ReleaseNotesActivity.class.getName(), started(click(AboutActivity.class, about, R.id.release_notes_button)));
		// OK only finishes About and starts nothing else.
		assertNull(shadowOf(click(AboutActivity.class, about, R.id.about_ok_button)).getNextStartedActivity());
	}

	@Test
	public void whatsNewShowsOncePerVersion() {
		NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
		// With no stored build_version, the notes screen starts What's new by itself and records
		// 300.
		Intent i = shadowOf(notes).getNextStartedActivity();
		assertEquals(300, PreferenceManager.getDefaultSharedPreferences(notes).getInt("build_version", 0));
		assertEquals(notes.getString(R.string.whats_new_text), text(click(WhatsNewActivity.class, i, R.id.info_ok), R.id.info_text));
		// A second launch finds 300 already stored and starts nothing.
		assertNull(shadowOf(Robolectric.buildActivity(NotesActivity.class).setup().get()).getNextStartedActivity());
	}

	@Test
	public void releaseNotesShowAndClose() {
		// A null intent is enough here: Release notes needs no extras or data.
		Activity a = click(ReleaseNotesActivity.class, null, R.id.info_ok);
		assertEquals(a.getString(R.string.release_notes_text), text(a, R.id.info_text));
	}

	@Test
	public void helpAndOtherAppsOpenTheirPages() {
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.help_url), menu(R.id.menu_help).getDataString());
		assertEquals("market://search?q=pub:\"Sample Software Co.\"", menu(R.id.menu_other_apps).getDataString());
	}

	@Test
	public void otherAppsFallsBackToItsScreenWhenNothingOpensTheStore() {
		// From here on Robolectric starts only intents an installed activity resolves, so neither
		// the help page nor the store can open: Help then starts nothing, while Other apps falls
		// back to its own screen.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		assertNull(menu(R.id.menu_help));
		Intent other = menu(R.id.menu_other_apps);
		assertEquals(OtherAppsActivity.class.getName(), other.getComponent().getClassName());
		click(OtherAppsActivity.class, other, R.id.other_apps_ok);
	}

	@Test
	public void noMissingSyncShowsAndOkCloses() {
		Activity a = click(NoMissingSyncActivity.class, null, R.id.no_missing_sync_ok);
		assertEquals(a.getString(R.string.no_missing_sync_text_2), text(a, R.id.noMissingSync_text2));
	}
}
