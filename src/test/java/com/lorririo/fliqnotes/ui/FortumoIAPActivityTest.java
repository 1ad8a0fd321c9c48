package com.lorririo.fliqnotes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.fortumo.android.Fortumo;
import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.phone.NotesActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SyncStandIn;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS on both ends of the stand-in's HTTPS
public class FortumoIAPActivityTest {
	/**
	 * A new instance per test, unlike the class-wide one in CloudLoginActivityTest; tearDown stops
	 * it.
	 */
	private SyncStandIn standIn;

	@BeforeClass
	public static void trust() throws Exception {
		CloudLoginActivityTest.trust();
	}

	/** The account stand-in, which refuses every entitlement update. */
	@Before
	public void setUp() throws Exception {
		standIn = new SyncStandIn(0, 3600);
		CloudLoginActivityTest.serve(standIn);
		// Gives the payment screens an account email, as a signed-in user would have.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("couchdbemail", "ann@mail.example").commit();
	}

	@After
	public void tearDown() {
		standIn.stop();
	}

	@Test
	public void unpaidRenewalTellsUserAndSendsNothing() {
		// Only created: with nothing paid, the screen shows its toast and finishes during
		// onCreate.
		Activity a = Robolectric.buildActivity(IAPNoUIActivity.class).create().get();
		assertEquals(a.getString(R.string.payment_not_completed), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		assertNull(ModalAlertActivityTest.started(CloudLoginActivity.class));
	}

	@Test
	public void paidSignUpIsSentToAccountServiceWhichRefuses() {
		NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
		// The menu choice is delivered by calling onOptionsItemSelected directly with an
		// ActionMenuItem carrying the cloud services id.
		notes.onOptionsItemSelected(new ActionMenuItem(notes, 0, R.id.menu_cloud_services, 0, 0, "cloud"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the dialog's button posted, so the sign-up activity is
		// started before it is looked up.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Intent signUp = ModalAlertActivityTest.started(FortumoIAPActivity.class);
		// sTestPaid is a static flag, so it is reset in finally to keep later tests unpaid even if
		// the assert fails.
		Fortumo.sTestPaid = true;
		try {
			assertTrue(Robolectric.buildActivity(FortumoIAPActivity.class, signUp).create().get().isFinishing());
		} finally {
			Fortumo.sTestPaid = false;
		}
		assertEquals("Entitlements cannot be set through this service", ShadowToast.getTextOfLatestToast());
		assertNull(ModalAlertActivityTest.started(CloudLoginActivity.class));
	}
}
