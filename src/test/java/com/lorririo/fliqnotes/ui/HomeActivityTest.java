/*
 * Checks, under Robolectric, that opening the launcher screen hands off to the notes list and
 * finishes itself, and that the list then shows the notes already stored. Two notes are inserted
 * through the Notes helper before launch. The intent the launcher started is replayed into a
 * NotesActivity, and the main looper is idled so the list's data arrives before the adapter is
 * read.
 */
package com.lorririo.fliqnotes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.lorririo.fliqnotes.Notes;
import com.lorririo.fliqnotes.ui.phone.NotesActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	@Test
	public void launcherLandsOnNotesList() {
		Notes.note("Shopping", "milk", "0");
		Notes.note("Ideas", "a notes app", "0");
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Intent next = Shadows.shadowOf(home).getNextStartedActivity();
		assertEquals(NotesActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(home.isFinishing());
		// The intent HomeActivity started is passed on unchanged, so the list sees whatever the
		// launcher put on it.
		NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, next).setup().visible().get();
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) notes.findViewById(android.R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		Cursor row = (Cursor) list.getAdapter().getItem(0);
		// Ideas was inserted second but comes first, so the list is not in insertion order.
		assertEquals("Ideas", row.getString(row.getColumnIndexOrThrow("title")));
		row = (Cursor) list.getAdapter().getItem(1);
		assertEquals("Shopping", row.getString(row.getColumnIndexOrThrow("title")));
	}
}
