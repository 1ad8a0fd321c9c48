/*
 * Drives the modal alert screen for each alert action and checks, per button, which preferences it
 * changes and which screen it starts next. Two further checks show that starting the notes list
 * raises the subscription alerts. The helpers share one default preferences object. press() sets
 * three flags to true, opens the alert with an action and a message, clicks a button and asserts
 * that the screen finishes. assertPrefs() reads the flags back, and started() drains the
 * application's started-activity queue looking for one class. tearDown calls
 * FliqNotesApp.deleteCouch() after every test.
 */
package com.lorririo.fliqnotes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.lorririo.fliqnotes.FliqNotesApp;
import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.phone.NotesActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ModalAlertActivityTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

	@After
	public void tearDown() {
		FliqNotesApp.deleteCouch();
	}

	/** Next started activity of class c (others skipped), or null. */
	static Intent started(Class<?> c) {
		Intent i;
		// Each poll removes an intent from the queue, so starts of other classes are discarded and
		// a later call cannot see them. A null return also means the queue is now empty.
		while ((i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			if (i.getComponent().getClassName().equals(c.getName())) return i;
		return null;
	}

	private ModalAlertActivity press(String action, int button) {
		// All three flags start true so each test can see which ones the alert cleared. commit()
		// writes synchronously before the activity is built.
		prefs.edit().putBoolean("enable_cloudsync", true).putBoolean("tokenexpired", true).putBoolean("showdayleft", true).commit();
		Intent i = new Intent(ctx, ModalAlertActivity.class).putExtra(ModalAlertActivity.ACTION_KEY, action)
				.putExtra(ModalAlertActivity.MESSAGE_KEY, "3 days left");
		ModalAlertActivity a = Robolectric.buildActivity(ModalAlertActivity.class, i).setup().get();
		a.findViewById(button).performClick();
		assertTrue(a.isFinishing());
		return a;
	}

	private void assertPrefs(boolean sync, boolean tokenExpired, boolean showDayLeft) {
		assertEquals(sync, prefs.getBoolean("enable_cloudsync", false));
		assertEquals(tokenExpired, prefs.getBoolean("tokenexpired", false));
		assertEquals(showDayLeft, prefs.getBoolean("showdayleft", false));
	}

	@Test
	public void sessionExpiredAndLearnFliqCloud() {
		// For each action both buttons leave the same preferences; only the yes button starts the
		// login screen.
		for (int b : new int[] {R.id.yes_button, R.id.no_button}) {
			press(ModalAlertActivity.SESSION_EXPIRED, b);
			assertPrefs(false, false, true);
			Intent login = started(CloudLoginActivity.class);
			assertEquals(b == R.id.yes_button, login != null);
			// press() sets the flags back to true, so the all-true check shows that
			// LEARN_FLIQ_CLOUD leaves them as they are.
			press(ModalAlertActivity.LEARN_FLIQ_CLOUD, b);
			assertPrefs(true, true, true);
			login = started(CloudLoginActivity.class);
			if (b == R.id.yes_button) assertEquals("loginAccount", login.getStringExtra("passwordAction"));
			else assertNull(login);
		}
	}

	@Test
	public void titleIsReadableOnTheWindow() {
		ModalAlertActivity a = press(ModalAlertActivity.DELETE_NOTE, R.id.no_button);
		// The title is looked up on the decor view because android.R.id.title belongs to the
		// window's title, not to the alert's content layout.
		TextView title = a.getWindow().getDecorView().findViewById(android.R.id.title);
		assertEquals(ctx.getString(R.string.menu_delete_note), title.getText().toString());
		// The title has no background of its own: it is drawn on the window's.
		assertNull(((View) title.getParent()).getBackground());
		int window = ((ColorDrawable) a.getWindow().getDecorView().getBackground()).getColor();
		// Luminance runs from 0 to 1, so a gap over 0.5 means, for example, that a white window
		// (1.0) needs text below 0.5.
		assertTrue(Math.abs(Color.luminance(window) - Color.luminance(title.getCurrentTextColor())) > 0.5f);
	}

	@Test
	public void deleteAllDataAnswersOkOnYesOnly() {
		// getResultCode reads what the alert passed to setResult before finishing: RESULT_OK for
		// yes, RESULT_CANCELED for no.
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(press(ModalAlertActivity.DELETE_ALL_DATA, R.id.yes_button)).getResultCode());
		assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(press(ModalAlertActivity.DELETE_ALL_DATA, R.id.no_button)).getResultCode());
		assertPrefs(true, true, true);
	}

	@Test
	public void expiredOrPurchaseTurnsSyncOffAndYesGoesToPayment() {
		// Both actions behave alike: either button turns sync off and clears the token flag, and
		// only yes opens the payment screen with FLAG_ACTIVITY_CLEAR_TOP set.
		for (String action : new String[] {ModalAlertActivity.SUBSCRIPTION_EXPIRED, ModalAlertActivity.PURCHASE_SUBSCRIPTION}) {
			for (int b : new int[] {R.id.yes_button, R.id.no_button}) {
				press(action, b);
				assertPrefs(false, false, true);
				Intent pay = started(IAPNoUIActivity.class);
				if (b == R.id.yes_button) assertTrue((pay.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
				else assertNull(pay);
			}
		}
	}

	@Test
	public void expiringShowsDaysAndHidesTheNotice() {
		ModalAlertActivity a = press(ModalAlertActivity.SUBSCRIPTION_EXPIRING, R.id.yes_button);
		// The MESSAGE_KEY text from press() is shown as is, and the yes button carries the renew
		// label.
		assertEquals("3 days left", ((TextView) a.findViewById(R.id.message)).getText().toString());
		assertEquals(ctx.getString(R.string.renew), ((TextView) a.findViewById(R.id.yes_button)).getText().toString());
		// Either button clears only showdayleft here; only yes opens the payment screen.
		assertPrefs(true, true, false);
		assertTrue(started(IAPNoUIActivity.class) != null);
		press(ModalAlertActivity.SUBSCRIPTION_EXPIRING, R.id.no_button);
		assertPrefs(true, true, false);
		assertNull(started(IAPNoUIActivity.class));
	}

	private void startNotes() {
		// With no active network the list starts offline, and the alert checks below run under
		// that condition.
		Shadows.shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(NotesActivity.class).setup();
	}

	@Test
	public void notesStartRaisesExpired() {
		// With sync on and subscriptionstatus set to 1, starting the list raises the expired
		// alert, named in the alertAction extra as a plain string.
		prefs.edit().putBoolean("enable_cloudsync", true).putInt("subscriptionstatus", 1).commit();
		startNotes();
		assertEquals("subscriptionExpired", started(ModalAlertActivity.class).getStringExtra("alertAction"));
	}

	@Test
	public void notesStartRaisesExpiringOncePerStart() {
		// couchdayleft 4 is formatted into the days_left_warning_iap string, so the alert message
		// carries the number 4.
		prefs.edit().putBoolean("enable_cloudsync", true).putInt("couchdayleft", 4).commit();
		startNotes();
		Intent alert = started(ModalAlertActivity.class);
		assertEquals("subscriptionExpiring", alert.getStringExtra("alertAction"));
		assertEquals(ctx.getString(R.string.days_left_warning_iap, 4), alert.getStringExtra("message"));
		// A second start raises no alert. showdayleft now reads false even though true is passed
		// as the default, so the first start wrote it.
		startNotes();
		assertNull(started(ModalAlertActivity.class));
		assertFalse(prefs.getBoolean("showdayleft", true));
	}
}
