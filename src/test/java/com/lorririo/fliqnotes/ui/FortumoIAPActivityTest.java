package com.lorririo.fliqnotes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.fortumo.android.Fortumo;
import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.phone.NotesActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class FortumoIAPActivityTest {
	private HttpServer server;
	private final List<String> posts = new ArrayList<String>();

	/** An account service on loopback that refuses every entitlement update. */
	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			posts.add(new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
			byte[] b = "{\"messages\":{\"errors\":\"Entitlement refused\"}}".getBytes("UTF-8");
			ex.sendResponseHeaders(403, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		FileWriter w = new FileWriter(Environment.getExternalStorageDirectory() + "/servconfig.json");
		w.write("{\"ssl\":false,\"host\":\"127.0.0.1\",\"port\":" + server.getAddress().getPort() + "}");
		w.close();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("couchdbemail", "ann@mail.example").commit();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void unpaidRenewalTellsUserAndSendsNothing() {
		Activity a = Robolectric.buildActivity(IAPNoUIActivity.class).create().get();
		assertEquals(a.getString(R.string.payment_not_completed), ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		assertEquals(0, posts.size());
		assertNull(ModalAlertActivityTest.started(CloudLoginActivity.class));
	}

	@Test
	public void paidSignUpIsSentToAccountServiceWhichRefuses() {
		NotesActivity notes = Robolectric.buildActivity(NotesActivity.class).setup().get();
		notes.onOptionsItemSelected(new ActionMenuItem(notes, 0, R.id.menu_cloud_services, 0, 0, "cloud"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		Intent signUp = ModalAlertActivityTest.started(FortumoIAPActivity.class);
		Fortumo.sTestPaid = true;
		try {
			assertTrue(Robolectric.buildActivity(FortumoIAPActivity.class, signUp).create().get().isFinishing());
		} finally {
			Fortumo.sTestPaid = false;
		}
		assertEquals(1, posts.size());
		assertTrue(posts.get(0), posts.get(0).startsWith("{\"email\":\"ann@mail.example\",\"duration\":\"1Y\""));
		assertEquals("Entitlement refused", ShadowToast.getTextOfLatestToast());
		assertNull(ModalAlertActivityTest.started(CloudLoginActivity.class));
	}
}
