package com.lorririo.fliqnotes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lorririo.fliqnotes.FliqNotesApp;
import com.lorririo.fliqnotes.R;
import com.lorririo.util.HTTPClient;
import com.lorririo.util.Utilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import standin.SyncStandIn;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS on both ends of the stand-in's HTTPS
public class CloudLoginActivityTest {
	private static SyncStandIn standIn;
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

	@BeforeClass
	public static void start() throws Exception {
		trust();
		standIn = new SyncStandIn(0, 3600);
	}

	@AfterClass
	public static void stop() {
		standIn.stop();
	}

	/** Gives the stand-in's certificate to the JVM's default trust, which the app reads when it starts. */
	public static void trust() throws Exception {
		// javax.net.ssl.trustStore and its password are the standard JSSE system properties for
		// the default trust manager's keystore; the password must match the one the keystore was
		// written with.
		System.setProperty("javax.net.ssl.trustStore", SyncStandIn.trustStore().getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "standin");
	}

	/** Points the app at the stand-in through its servconfig.json override. */
	public static void serve(SyncStandIn s) throws IOException {
		FileWriter w = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "servconfig.json"));
		// Sets SSL, host and port, plus the paths for the login, create and time endpoints;
		// getServerURL picks one of these by key, as account does with "create".
		w.write("{\"ssl\":true,\"host\":\"127.0.0.1\",\"port\":" + s.getPort()
				+ ",\"uri_login\":\"/api/login\",\"uri_create\":\"/api/users\",\"uri_gmt_time\":\"/api/time\"}");
		w.close();
	}

	/** Creates an account at the create endpoint; returns the reply. */
	public static String account(Context c, String email, String password) {
		return new HTTPClient().urlPost(Utilities.getServerURL(c, "create"), "{\"metadata\":{\"first_name\":\"A\",\"last_name\":\"B\"},\"email\":\""
				+ email + "\",\"password\":\"" + password + "\"}");
	}

	@Before
	public void setUp() throws IOException {
		serve(standIn);
	}

	private CloudLoginActivity screen(String action) {
		return Robolectric.buildActivity(CloudLoginActivity.class,
				new Intent(ctx, CloudLoginActivity.class).putExtra("passwordAction", action)).setup().get();
	}

	/** Types the given (field id, text) pairs, taps OK and returns the screen's message. */
	private static String submit(Activity a, Object... fields) {
		// fields alternates a view id (Integer) and its text. Text stays in the fields between
		// calls on the same activity, so later submits can change one field and keep the rest.
		for (int i = 0; i < fields.length; i += 2)
			((EditText) a.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		a.findViewById(R.id.login_ok).performClick();
		return ((TextView) a.findViewById(R.id.ui_message)).getText().toString();
	}

	/** The login ended at the subscription check: cancelled, purchase alert, account settings stored. */
	private void assertSubscriptionRequired(Activity a, String email) {
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
		Intent alert = ModalAlertActivityTest.started(ModalAlertActivity.class);
		assertEquals(ModalAlertActivity.PURCHASE_SUBSCRIPTION, alert.getStringExtra(ModalAlertActivity.ACTION_KEY));
		assertEquals(2, prefs.getInt("subscriptionstatus", -1));
		assertEquals(email, prefs.getString("couchdbemail", ""));
		assertEquals("127.0.0.1:" + standIn.getPort(), prefs.getString("cdbserver", "") + ":" + prefs.getString("cdbport", ""));
		assertTrue(prefs.getString("cuserid", "").startsWith("userdb-"));
		assertEquals(40, prefs.getString("oauthtoken", "").length());
		assertFalse(prefs.getBoolean("enable_cloudsync", false));
	}

	@Test
	public void signInFromSettingsEndsAtSubscriptionCheck() {
		account(ctx, "ann@example.com", "secret");
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		CheckBoxPreference sync = (CheckBoxPreference) s.findPreference("enable_cloudsync");
		sync.performClick(s.getPreferenceScreen());
		// Ticking cloud sync in settings opens the login screen for a result; that same intent is
		// used to build it.
		ShadowActivity.IntentForResult login = shadowOf(s).getNextStartedActivityForResult();
		CloudLoginActivity a = Robolectric.buildActivity(CloudLoginActivity.class, login.intent).setup().get();

		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network the screen reports no internet before sending anything; the saved
		// network is put back right after.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(ctx.getString(R.string.no_internet), submit(a, R.id.email, "ann@example.com", R.id.password, "secret"));
		shadowOf(cm).setActiveNetworkInfo(network);
		// An email made only of spaces counts as empty.
		assertEquals(ctx.getString(R.string.email_empty), submit(a, R.id.email, " "));
		assertEquals(ctx.getString(R.string.password_empty), submit(a, R.id.email, "ann@example.com", R.id.password, ""));
		assertEquals("Invalid email or password", submit(a, R.id.password, "wrong"));
		submit(a, R.id.password, "secret");
		assertSubscriptionRequired(a, "ann@example.com");
		// Handing the cancelled result back to settings leaves the sync box unticked.
		shadowOf(s).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		assertFalse(sync.isChecked());
	}

	@Test
	public void createAccountChecksFieldsThenSignsIn() {
		CloudLoginActivity a = screen(CloudLoginActivity.ACCOUNT_CREATE);
		// Each submit supplies one more field, so the messages show the order of the checks: first
		// name, last name, email, email format, email match, password, password match.
		assertEquals(ctx.getString(R.string.firstname_empty), submit(a));
		assertEquals(ctx.getString(R.string.lastname_empty), submit(a, R.id.firstname, "Bo"));
		// email_empty still appears here because the confirmation field is blank, even though the
		// email itself is filled in.
		assertEquals(ctx.getString(R.string.email_empty), submit(a, R.id.lastname, "Lee", R.id.email, "bo@example.com"));
		assertEquals(ctx.getString(R.string.email_invalid), submit(a, R.id.email, "bo", R.id.email_confirm, "bo"));
		assertEquals(ctx.getString(R.string.email_no_match), submit(a, R.id.email, "bo@example.com"));
		assertEquals(ctx.getString(R.string.password_empty), submit(a, R.id.email_confirm, "bo@example.com"));
		assertEquals(ctx.getString(R.string.password_no_match), submit(a, R.id.password, "pw1", R.id.password_confirm, "pw2"));
		submit(a, R.id.password_confirm, "pw1");
		assertSubscriptionRequired(a, "bo@example.com");
		a = screen(CloudLoginActivity.ACCOUNT_CREATE);
		assertEquals("A user with this email already exists", submit(a, R.id.firstname, "Bo", R.id.lastname, "Lee",
				R.id.email, "bo@example.com", R.id.email_confirm, "bo@example.com", R.id.password, "x", R.id.password_confirm, "x"));
	}

	@Test
	public void signInRefusesCertificateTheDeviceDoesNotTrust() throws Exception {
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		try {
			((FliqNotesApp) ctx).onCreate(); // the app starts without the stand-in's certificate in its trust
			assertTrue(submit(screen(CloudLoginActivity.ACCOUNT_LOGIN), R.id.email, "ann@example.com", R.id.password, "secret")
					.startsWith("ERROR: I/O exception"));
		} finally {
			trust();
		}
	}

	@Test
	public void createAccountShowsThatTheServiceIsDown() throws Exception {
		SyncStandIn down = new SyncStandIn(0, 3600);
		serve(down);
		down.stop();
		assertTrue(submit(screen(CloudLoginActivity.ACCOUNT_CREATE), R.id.firstname, "Cy", R.id.lastname, "Lee", R.id.email,
				"cy@example.com", R.id.email_confirm, "cy@example.com", R.id.password, "x", R.id.password_confirm, "x")
				.startsWith("ERROR: I/O exception"));
	}

	@Test
	public void serverFileOnSharedStorageIsNotRead() {
		File shared = new File(Environment.getExternalStorageDirectory(), "servconfig.json");
		assertTrue(new File(ctx.getFilesDir(), "servconfig.json").renameTo(shared));
		assertEquals(ctx.getString(R.string.host, "https://", ctx.getString(R.string.uri_login)), Utilities.getServerURL(ctx, "login"));
	}

	@Test
	public void forgottenPasswordOpensResetPage() {
		CloudLoginActivity a = screen(CloudLoginActivity.ACCOUNT_LOGIN);
		// Forgot password opens the reset page as a view intent and leaves the login screen open.
		a.findViewById(R.id.forgot_password).performClick();
		Intent page = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://notes.vendor.example/reset_password", page.getDataString());
		assertFalse(a.isFinishing());
	}
}
