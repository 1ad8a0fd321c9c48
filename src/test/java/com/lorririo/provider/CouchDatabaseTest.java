/*
 * Runs cloud sync end to end against a SyncStandIn server. signIn logs in through
 * CloudLoginActivity; the tests then fire the replication timer by advancing the main looper's
 * clock. settle, tick and await pump the main looper and the AsyncTask serial executor, so
 * background pushes and pulls finish before anything is asserted. remote and put read and write
 * the server's copy of a document directly, as another device would. The tests cover notes and
 * categories moving both ways with a conflict, access-token expiry and a failing refresh, and
 * switching sync off in settings.
 */
package com.lorririo.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.EditText;

import com.lorririo.fliqnotes.FliqNotesApp;
import com.lorririo.fliqnotes.Notes;
import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.CloudLoginActivity;
import com.lorririo.fliqnotes.ui.CloudLoginActivityTest;
import com.lorririo.fliqnotes.ui.ModalAlertActivity;
import com.lorririo.fliqnotes.ui.SettingsActivity;
import com.lorririo.fliqnotes.ui.phone.NotesActivity;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.SyncStandIn;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS on both ends of the stand-in's HTTPS
public class CouchDatabaseTest {
	/**
	 * Jackson mapper used to read and write JSON bodies exchanged with the server's route method.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	/**
	 * Set by signIn and stopped in tearDown. Every test must call signIn first, or tearDown fails.
	 */
	private SyncStandIn standIn;
	/**
	 * Path prefix "/<cuserid>/" of the user's database on the server, to which a document id is
	 * appended.
	 */
	private String db;

	@BeforeClass
	public static void trust() throws Exception {
		// Runs once before the class, delegating to the login test so both classes connect to the
		// server the same way.
		CloudLoginActivityTest.trust();
	}

	/** Signs in at a new stand-in, then sets what a good login leaves (the stand-in grants no subscription). */
	private void signIn(long tokenSeconds) throws Exception {
		// The token test passes 10 seconds, so its first sync already outlasts the access token;
		// the other tests pass 3600.
		standIn = new SyncStandIn(0, tokenSeconds);
		CloudLoginActivityTest.serve(standIn);
		CloudLoginActivityTest.account(ctx, "sync@example.com", "pw");
		CloudLoginActivity login = Robolectric.buildActivity(CloudLoginActivity.class,
				new Intent(ctx, CloudLoginActivity.class).putExtra("passwordAction", "loginAccount")).setup().get();
		((EditText) login.findViewById(R.id.email)).setText("sync@example.com");
		((EditText) login.findViewById(R.id.password)).setText("pw");
		login.findViewById(R.id.login_ok).performClick();
		prefs.edit().putInt("subscriptionstatus", 0).putBoolean("couchaccountenabled", true).putBoolean("enable_cloudsync", true).commit();
		// cuserid is read only after the login click, because the login stores it.
		db = "/" + prefs.getString("cuserid", "") + "/";
	}

	@After
	public void tearDown() throws Exception {
		// Background work is let finish first, so nothing writes to the local database while it is
		// deleted and the server is stopped.
		settle();
		FliqNotesApp.deleteCouch();
		standIn.stop();
	}

	/** Runs the main looper and the queued background tasks until both are quiet. */
	private static void settle() throws Exception {
		// Two passes in a row must find the main looper idle. A background task may post to the
		// main thread, and that work may queue more background work, so quiet resets to 0 whenever
		// messages remain.
		for (int quiet = 0; quiet < 2;) {
			shadowOf(Looper.getMainLooper()).idle();
			FutureTask<Void> mark = new FutureTask<Void>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(mark);
			// The marker runs only after every task queued before it on the serial executor, so
			// get waits for them. It throws a TimeoutException after 150 seconds.
			mark.get(150, TimeUnit.SECONDS);
			quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
		}
	}

	/** Lets the replication timer fire once (a push or a pull) and waits until its work is done. */
	private static void tick() throws Exception {
		// Advancing the clock 30 seconds runs the delayed messages that come due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		settle();
	}

	private static void await(Callable<Boolean> done) throws Exception {
		// Polls every 100 ms for up to 150 seconds and fails the assertion when time runs out.
		// Each pass idles the main looper so main-thread callbacks can progress.
		for (long end = System.currentTimeMillis() + 150000; !done.call(); Thread.sleep(100)) {
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private JsonNode remote(String id) throws Exception {
		// The server's response body is decoded as UTF-8 JSON.
		return JSON.readTree(new String(standIn.getCouch().route("GET", db + id, null).body, "UTF-8"));
	}

	/** Writes a document to the remote database, as another device's sync would. */
	private void put(String id, Object... fields) throws Exception {
		// An existing document is loaded first, so its _rev goes back with the PUT as an update; a
		// missing one starts from an empty object. Fields are name/value pairs, for example
		// ("body", "bread").
		ObjectNode doc = standIn.getCouch().route("GET", db + id, null).status == 200 ? (ObjectNode) remote(id) : JSON.createObjectNode();
		for (int i = 0; i < fields.length; i += 2)
			doc.put((String) fields[i], JSON.valueToTree(fields[i + 1]));
		// Any status other than 201 Created fails the test, so a rejected write is caught here.
		assertEquals(201, standIn.getCouch().route("PUT", db + id, JSON.writeValueAsBytes(doc)).status);
	}

	private void edit(Uri note, Object... fields) {
		ContentValues v = new ContentValues();
		for (int i = 0; i < fields.length; i += 2)
			v.put((String) fields[i], String.valueOf(fields[i + 1]));
		ctx.getContentResolver().update(note, v, null, null);
	}

	/** The last started activity of class c (others skipped), or null. */
	private Intent started(Class<?> c) {
		Intent last = null;
		// Drains every started intent, so each call consumes all earlier starts, including those
		// of other classes.
		for (Intent i; (i = shadowOf((Application) ctx).getNextStartedActivity()) != null;)
			if (i.getComponent().getClassName().equals(c.getName()))
				last = i;
		return last;
	}

	private String alert() {
		Intent i = started(ModalAlertActivity.class);
		// Returns null when no alert has been started since the last drain.
		return i == null ? null : i.getStringExtra(ModalAlertActivity.ACTION_KEY);
	}

	private static boolean cloudServicesShown(Activity a) {
		RoboMenu menu = new RoboMenu(a);
		// The menu is built as the framework would build it: created first, then prepared, where
		// the item's visibility is decided.
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu.findItem(R.id.menu_cloud_services).isVisible();
	}

	private static String uuid(Uri note) {
		return Notes.column(note, "uuid", null);
	}

	@Test
	public void notesAndCategoriesSyncBothWays() throws Exception {
		signIn(3600);
		Robolectric.buildActivity(NotesActivity.class).setup();
		// The first pull is over once last_cloud_sync is set, so local writes after this point are
		// pushed by the timer.
		await(() -> prefs.getLong("last_cloud_sync", 0) > 0); // TouchDB started and its first pull done
		String work = Notes.category("Work", "#0000aa");
		Uri shop = Notes.note("Shopping", "milk", work), old = Notes.note("Old", "bin", "0"), keep = Notes.note("Keep", "me", "0");
		settle();
		edit(shop, "noteBody", "milk, eggs", "starred", 1);
		String oldId = uuid(old);
		ctx.getContentResolver().delete(old, null, null);
		// The delete and the edit are flushed before the push, so both are in its batch.
		settle();
		tick(); // push
		JsonNode s = remote(uuid(shop));
		assertEquals("Shopping milk, eggs 1 " + work, s.get("summary").getTextValue() + " " + s.get("body").getTextValue() + " "
				+ s.get("starred") + " " + s.get("category").getTextValue());
		assertEquals("Work", remote(work).get("category").getTextValue());
		// A deleted note stays on the server as a document with isdeleted set to true.
		assertTrue(remote(oldId).get("isdeleted").getBooleanValue());

		// Another device: a new category with a new note, a changed note, a deleted note.
		put("c-home", "doctype", "category_t", "category", "Home", "categorycolor", "#00aa00", "isdeleted", false,
				"applications", new String[] {"notes"}, "device_id", "tablet", "created", 1700000000000L, "sys_modified", 1700000000000L);
		put("n-call", "doctype", "note_t", "summary", "Call", "body", "mum", "category", "c-home", "starred", 0, "isdeleted", false,
				"device_id", "tablet", "created", 1700000000000L, "modified", 1700000000000L);
		// Only isdeleted changes; put keeps the note's other fields and its revision.
		put(uuid(keep), "isdeleted", true);
		// Changed on both sides: the remote's two edits (generation 4) beat the local one (generation 3).
		edit(shop, "noteBody", "milk, eggs, jam");
		put(uuid(shop), "body", "bread");
		put(uuid(shop), "body", "milk, tea");
		settle();
		tick(); // push
		tick(); // pull
		// Values are joined with "|". The pulled Home category sits beside the local Work.
		assertEquals("Home|Work", Notes.column(NotesContract.Categories.CONTENT_URI, "category", null));
		// Old was deleted locally and Keep remotely, so only Call and Shopping remain.
		assertEquals("Call|Shopping", Notes.column(NotesContract.Notes.CONTENT_URI, "title", null));
		assertEquals("Call", Notes.column(NotesContract.Categories.buildNotesUri("c-home"), "title", null));
		assertEquals("mum|milk, tea", Notes.column(NotesContract.Notes.CONTENT_URI, "noteBody", null));
		// The push did not overwrite the remote's winning body.
		assertEquals("milk, tea", remote(uuid(shop)).get("body").getTextValue());
	}

	@Test
	public void expiredTokenIsRefreshedAndAFailedRefreshEndsTheSession() throws Exception {
		signIn(10);
		// The token from the login, kept to check that the failed refresh leaves it unchanged.
		String token = prefs.getString("oauthtoken", "");
		Robolectric.buildActivity(NotesActivity.class).setup();
		await(() -> prefs.getLong("last_cloud_sync", 0) > 0); // over 30 s: the access token has expired
		// Drains the alerts started so far, so the next call sees only those raised by the ticks
		// below.
		alert();
		tick(); // push
		tick(); // pull: the token check fails, the refresh finds no subscription, so the app keeps its token
		assertEquals(ModalAlertActivity.PURCHASE_SUBSCRIPTION, alert());
		assertEquals(token, prefs.getString("oauthtoken", ""));
		assertTrue(prefs.getBoolean("enable_cloudsync", false));
		tick(); // pull: that refresh token was used up, so the refresh fails
		// The flag is set on the failed refresh, one tick before the session-expired alert and the
		// switch-off are checked.
		assertTrue(prefs.getBoolean("tokenexpired", false));
		tick();
		assertEquals(ModalAlertActivity.SESSION_EXPIRED, alert());
		assertFalse(prefs.getBoolean("enable_cloudsync", true));
	}

	@Test
	public void syncOffInSettingsStopsTheTimerAndShowsCloudServices() throws Exception {
		signIn(3600);
		ActivityController<NotesActivity> notes = Robolectric.buildActivity(NotesActivity.class).setup();
		// While sync is on, the cloud services item is hidden.
		assertFalse(cloudServicesShown(notes.get()));
		await(() -> prefs.getLong("last_cloud_sync", 0) > 0);
		// Pausing before settings and resuming afterwards lets the list activity react to the
		// changed preference on resume.
		notes.pause();
		SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// performClick toggles the preference, and the new value is committed, as the assertion
		// below shows.
		s.findPreference("enable_cloudsync").performClick(s.getPreferenceScreen());
		assertFalse(prefs.getBoolean("enable_cloudsync", true));
		notes.resume();
		long synced = prefs.getLong("last_cloud_sync", 0);
		for (int i = 0; i < 4; i++)
			tick();
		// Four timer windows pass without a sync, so the timer no longer runs.
		assertEquals(synced, prefs.getLong("last_cloud_sync", 0));
		assertTrue(cloudServicesShown(notes.get()));
		shadowOf(notes.get()).clickMenuItem(R.id.menu_cloud_services);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Sign in
		// Idling runs what the button click posted to the main thread before the started intents
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("loginAccount", started(CloudLoginActivity.class).getStringExtra("passwordAction"));
	}
}
