/*
 * Checks the app lock. Once a password is set through Settings and the screen turns off, coming
 * back to a screen asks for it: the right password lets the user back in, and a wrong one followed
 * by cancel closes the screens that ask. answer() plays the password screen a caller opened and
 * feeds its result back into that caller. locked() builds a screen, sets the password 1234 with
 * SettingsActivityTest's helpers and sends a screen-off broadcast. Each test then pauses and
 * resumes a screen to trigger the check.
 */
package com.lorririo.fliqnotes.ui;

import static com.lorririo.fliqnotes.ui.SettingsActivityTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.lorririo.fliqnotes.FliqNotesApp;
import com.lorririo.fliqnotes.Notes;
import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.phone.NoteDetailActivity;
import com.lorririo.fliqnotes.ui.phone.NoteEditActivity;
import com.lorririo.fliqnotes.ui.phone.NotesActivity;
import com.lorririo.fliqnotes.ui.tablet.CategoriesMultiPaneActivity;
import com.lorririo.fliqnotes.ui.tablet.NotesMultiPaneActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PasswordActivityTest {
	/**
	 * Answers the password screen that {@code caller} opened: types the password (and confirmation),
	 * taps OK; if the screen stays open, or the password is null, taps Cancel. Hands the result back
	 * to the caller and returns the message the screen showed.
	 */
	static String answer(Activity caller, String action, String password, String confirm) {
		// Reads the next start in the caller's queue, so any earlier unread start by that caller
		// would be taken instead and fail the class check.
		Intent i = shadowOf(caller).getNextStartedActivity();
		assertEquals(PasswordActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(action, i.getStringExtra("passwordAction"));
		PasswordActivity p = Robolectric.buildActivity(PasswordActivity.class, i).setup().get();
		if (password != null) {
			((TextView) p.findViewById(R.id.password)).setText(password);
			((TextView) p.findViewById(R.id.password_confirm)).setText(confirm);
			p.findViewById(R.id.login_ok).performClick();
		}
		// Cancel is tapped when OK left the screen open, as after a wrong or empty password, or
		// when no password was typed, so the screen finishes with a result code.
		if (!p.isFinishing()) p.findViewById(R.id.login_cancel).performClick();
		// receiveResult hands the password screen's result code to the caller's onActivityResult
		// under the same intent, with no data intent.
		shadowOf(caller).receiveResult(i, shadowOf(p).getResultCode(), null);
		return ((TextView) p.findViewById(R.id.ui_message)).getText().toString();
	}

	/** Starts {@code cls}, turns the lock on through Settings with password 1234, then the screen goes off. */
	static <T extends Activity> ActivityController<T> locked(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		settle();
		// Drops anything the screen started during setup, so later reads see only starts made
		// after the lock is on.
		shadowOf(c.get()).clearNextStartedActivities();
		SettingsActivity s = SettingsActivityTest.openSettings(c.get());
		SettingsActivityTest.tap(s, "requirepassword", -1);
		// An empty message means the password was accepted.
		assertEquals("", answer(s, "setPassword", "1234", "1234"));
		// settle() lets the screen-off broadcast's posted work run before the controller is
		// returned.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		settle();
		return c;
	}

	@Test
	public void rightPasswordLetsTheUserBackIn() {
		ActivityController<NotesActivity> c = locked(NotesActivity.class, null);
		// Pausing and resuming after screen off makes the list open the password screen.
		c.pause().resume();
		assertEquals("", answer(c.get(), "validatePassword", "1234", null));
		// A second resume after the right answer starts nothing further.
		c.pause().resume();
		assertFalse(c.get().isFinishing());
		assertNull(shadowOf(c.get()).getNextStartedActivity());
	}

	@Test
	public void wrongPasswordThenCancelClosesEveryScreen() {
		ActivityController<NotesActivity> c = locked(NotesActivity.class, null);
		// A detail screen opened while locked also asks for the password.
		Intent view = new Intent(Intent.ACTION_VIEW, Notes.note("Secret", "body", "0"));
		NoteDetailActivity d = Robolectric.buildActivity(NoteDetailActivity.class, view).setup().get();
		assertEquals(d.getString(R.string.password_wrong), answer(d, "validatePassword", "4321", null));
		assertTrue(d.isFinishing());
		Intent edit = new Intent(Intent.ACTION_EDIT, view.getData());
		// After the cancel, an editor opened later finishes at once, and so does the list on its
		// next resume; isExitAppSet() still reads false.
		assertTrue(Robolectric.buildActivity(NoteEditActivity.class, edit).setup().get().isFinishing());
		c.pause().resume();
		assertTrue(c.get().isFinishing());
		assertFalse(FliqNotesApp.isExitAppSet());
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void tabletScreensAskToo() {
		ActivityController<NotesMultiPaneActivity> c = locked(NotesMultiPaneActivity.class, null);
		c.pause().resume();
		assertEquals("", answer(c.get(), "validatePassword", "1234", null));
		assertFalse(c.get().isFinishing());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		settle();
		CategoriesMultiPaneActivity cats = Robolectric.buildActivity(CategoriesMultiPaneActivity.class).setup().get();
		// A null password makes answer() tap Cancel straight away, which finishes the categories
		// screen.
		answer(cats, "validatePassword", null, null);
		assertTrue(cats.isFinishing());
	}
}
