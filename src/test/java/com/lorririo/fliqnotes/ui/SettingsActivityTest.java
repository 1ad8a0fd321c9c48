/*
 * Drives the Settings screen as a user would, opening it from the notes list menu. It checks that
 * list and checkbox choices are stored and summarised, that the lock checkbox follows the password
 * screen, and that backup and restore carry notes through a file on external storage. The static
 * helpers settle, openSettings, notes, tap, pref and confirm are shared with PasswordActivityTest.
 * Rows are tapped by preference key; for list rows an item is then picked in the latest
 * AlertDialog. settle() runs after each step so posted work finishes before any assertion.
 */
package com.lorririo.fliqnotes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.lorririo.fliqnotes.Notes;
import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.phone.NotesActivity;
import com.lorririo.provider.NotesContract;
import com.lorririo.util.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	/** Runs the posted work (Robolectric's AsyncQueryHandler queries at once, replies by the main looper). */
	static void settle() {
		ShadowLooper.idleMainLooper();
	}

	/** Opens Settings from the notes list menu, as the user does. */
	static SettingsActivity openSettings(Activity notes) {
		// clickMenuItem runs the menu handler directly, and the intent it started is replayed into
		// a new SettingsActivity.
		shadowOf(notes).clickMenuItem(R.id.menu_preferences);
		Intent i = shadowOf(notes).getNextStartedActivity();
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
		settle();
		return s;
	}

	/** The notes list, reached from the launcher. */
	static ActivityController<NotesActivity> notes() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The list is started with the exact intent HomeActivity produced. Clearing afterwards
		// drops anything the list itself started during setup.
		ActivityController<NotesActivity> n = Robolectric.buildActivity(NotesActivity.class, shadowOf(home).getNextStartedActivity()).setup();
		settle();
		shadowOf(n.get()).clearNextStartedActivities();
		return n;
	}

	/** Taps a row; for a list row also picks entry {@code index} in its dialog. */
	static void tap(SettingsActivity s, String key, int index) {
		s.findPreference(key).performClick(s.getPreferenceScreen());
		if (index >= 0) {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// The item view is passed as null, and the row id is the same as the index.
			d.getListView().performItemClick(null, index, index);
			// The tap closes the dialog on a posted runnable that the host never runs.
			d.dismiss();
		}
		settle();
	}

	static String pref(String key) {
		// String.valueOf turns a missing key into "null" and values of any type into text, so
		// floats read as 22.0 and booleans as true.
		return String.valueOf(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getAll().get(key));
	}

	@Test
	public void choicesAreStoredAndShown() {
		String work = Notes.category("Work", "#336699");
		ActivityController<NotesActivity> notes = notes();
		SettingsActivity s = openSettings(notes.get());
		tap(s, "textsize_note", 2);
		tap(s, "textsize_list", 0);
		tap(s, "sort_order", 2);
		// Entry 1 is Work, because entry 0 is Unfiled, as checked below.
		tap(s, "default_category", 1);
		tap(s, "direct_edit", -1);
		assertEquals("Unfiled", ((ListPreference) s.findPreference("default_category")).getEntries()[0]);
		// Text sizes are stored as floats (22.0, 14.0), sort_order entry 2 as 3, and
		// default_category as the id string that Notes.category returned.
		assertEquals("22.0 14.0 3 " + work + " true", pref("textsize_note") + " " + pref("textsize_list") + " "
				+ pref("sort_order") + " " + pref("default_category") + " " + pref("direct_edit"));
		assertEquals("Large Small Last change Work", s.findPreference("textsize_note").getSummary() + " "
				+ s.findPreference("textsize_list").getSummary() + " " + s.findPreference("sort_order").getSummary() + " "
				+ s.findPreference("default_category").getSummary());

		// Changing the theme finishes Settings and starts it again, and the list restarts on its
		// next resume.
		tap(s, "display_theme", 1);
		assertEquals("dark", pref("display_theme"));
		assertEquals("Dark", s.findPreference("display_theme").getSummary());
		assertTrue(s.isFinishing());
		assertEquals(SettingsActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		// Back on the list: it restarts in the new theme.
		notes.pause().resume();
		assertTrue(notes.get().isFinishing());
		assertEquals(NotesActivity.class.getName(), shadowOf(notes.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void lockIsOnOnlyAfterAPasswordIsSet() {
		SettingsActivity s = openSettings(notes().get());
		CheckBoxPreference lock = (CheckBoxPreference) s.findPreference("requirepassword");
		tap(s, "requirepassword", -1);
		// A single space counts as an empty password and a mismatched confirmation is refused;
		// after either, the box stays unchecked.
		assertEquals(s.getString(R.string.password_empty), PasswordActivityTest.answer(s, "setPassword", " ", ""));
		tap(s, "requirepassword", -1);
		assertEquals(s.getString(R.string.password_no_match), PasswordActivityTest.answer(s, "setPassword", "1234", "1243"));
		assertFalse(lock.isChecked());
		tap(s, "requirepassword", -1);
		assertEquals("", PasswordActivityTest.answer(s, "setPassword", "1234", "1234"));
		assertEquals("true", pref("requirepassword"));
		// Unticking the lock first asks for the current password with validatePassword, and only
		// then does requirepassword become false.
		tap(s, "requirepassword", -1);
		assertEquals("", PasswordActivityTest.answer(s, "validatePassword", "1234", null));
		assertEquals("false", pref("requirepassword"));
	}

	/**
	 * Presses the positive button of the latest dialog, then lets posted work run.
	 */
	static void confirm() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
	}

	@Test
	public void backupAndRestoreBringBackTheBackedUpNotes() throws Exception {
		// The marker file markspacelocalbackup must exist on external storage; without it the
		// system group is absent, as restoreWithoutBackupFails shows.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "markspacelocalbackup").createNewFile());
		Notes.note("Kept", "from the backup", "0");
		SettingsActivity s = openSettings(notes().get());
		tap(s, "system_backup", -1);
		confirm();
		assertEquals(s.getString(R.string.backup_successful), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(Environment.getExternalStorageDirectory(), "LorriRio/backup/notes.sqlite").length() > 0);

		// This note is written after the backup, so restore removes it and only Kept remains.
		Notes.note("Written later", "lost", "0");
		tap(s, "system_restore", -1);
		confirm();
		assertEquals(s.getString(R.string.restore_successful), ShadowToast.getTextOfLatestToast());
		// A fresh list built through notes() shows the restored rows.
		ListView list = (ListView) notes().get().findViewById(android.R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Kept", Notes.column(NotesContract.Notes.CONTENT_URI, "title", null));
	}

	@Test
	public void aBackupOfDatabaseVersion8IsRestored() throws Exception {
		assertTrue(new File(Environment.getExternalStorageDirectory(), "markspacelocalbackup").createNewFile());
		// The backup is written directly at Utilities.getBackupFile(): notes and categories
		// tables, one category row, and schema version 8.
		File backup = Utilities.getBackupFile();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(backup, null);
		old.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, title TEXT, noteBody TEXT,"
				+ " creationDate TEXT, modificationDate TEXT, type TEXT, category TEXT, starred INTEGER NOT NULL DEFAULT 0, revision TEXT)");
		old.execSQL("CREATE TABLE categories (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, category TEXT, color TEXT, userOrder INTEGER)");
		old.execSQL("INSERT INTO categories (uuid, category, color, userOrder) VALUES ('c-work', 'Work', '#0000aa', 1)");
		old.setVersion(8);
		old.close();
		SettingsActivity s = openSettings(notes().get());
		tap(s, "system_restore", -1);
		confirm();
		assertEquals(s.getString(R.string.restore_successful), ShadowToast.getTextOfLatestToast());
		// Restoring the version 8 file still yields the Work category in the current provider.
		assertEquals("Work", Notes.column(NotesContract.Categories.CONTENT_URI, "category", null));
	}

	@Test
	public void restoreWithoutBackupFails() throws Exception {
		// Without the marker file the system preference group is not shown at all.
		assertNull(openSettings(notes().get()).findPreference("system"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "markspacelocalbackup").createNewFile());
		// With the marker present but no backup file, restore reports failure.
		SettingsActivity s = openSettings(notes().get());
		tap(s, "system_restore", -1);
		confirm();
		assertEquals(s.getString(R.string.restore_failed), ShadowToast.getTextOfLatestToast());
	}
}
