/*
 * Checks when the note editor writes to the provider. A note created from the list menu takes its
 * title from the first body line and its category from the last used one. An empty new note is
 * removed on leaving, an insert intent without a URI saves nothing, and an edit opened by tapping
 * the detail body is saved on pause. count() queries every note row through the content resolver.
 */
package com.lorririo.fliqnotes.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import com.lorririo.fliqnotes.Notes;
import com.lorririo.fliqnotes.R;
import com.lorririo.provider.NotesContract;
import com.lorririo.util.UIUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class NoteEditActivityTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	static int count() {
		return RuntimeEnvironment.getApplication().getContentResolver()
				.query(NotesContract.Notes.CONTENT_URI, null, null, null, null).getCount();
	}

	@Test
	public void createFromMenuTakesTitleFromBodyAndFilterCategory() {
		String work = Notes.category("Work", "#0000aa");
		// The new note gets the last used category set here.
		UIUtils.setLastUsedCategoryID(ctx, work);
		NotesActivity list = NotesActivityTest.list();
		shadowOf(list).clickMenuItem(R.id.menu_add_note);
		Intent insert = shadowOf(list).getNextStartedActivity();
		assertEquals(NoteEditActivity.class.getName(),
				NotesActivityTest.target(insert));
		ActivityController<NoteEditActivity> edit = Robolectric.buildActivity(NoteEditActivity.class, insert).setup();
		((TextView) edit.get().findViewById(R.id.note_edit_body)).setText("Buy milk\nand eggs");
		// Leaving the editor saves the note; the first body line, Buy milk, becomes the title.
		edit.pause().stop().destroy();
		assertEquals("Buy milk", Notes.column(NotesContract.Notes.CONTENT_URI, "title", null));
		assertEquals("Buy milk\nand eggs", Notes.column(NotesContract.Notes.CONTENT_URI, "noteBody", null));
		assertEquals(work, Notes.column(NotesContract.Notes.CONTENT_URI, "category", null));
	}

	@Test
	public void emptyNoteIsNotKept() {
		ActivityController<NoteEditActivity> edit = Robolectric.buildActivity(NoteEditActivity.class,
				new Intent(Intent.ACTION_INSERT, NotesContract.Notes.CONTENT_URI)).setup();
		// An insert intent with a URI creates a row as soon as the editor starts, so the count is
		// 1 before leaving and 0 after the empty row is removed.
		assertEquals(1, count());
		edit.pause().stop().destroy();
		assertEquals(0, count());
	}

	@Test
	public void editorWithNoNoteOpensAndLeavesNothing() {
		ActivityController<NoteEditActivity> edit = Robolectric.buildActivity(NoteEditActivity.class,
				new Intent(Intent.ACTION_INSERT).setType(NotesContract.Notes.CONTENT_TYPE)).setup();
		((TextView) edit.get().findViewById(R.id.note_edit_body)).setText("Buy milk");
		edit.pause().stop().destroy();
		assertEquals(0, count());
	}

	@Test
	public void editFromDetailSavesOnLeaving() {
		Uri note = Notes.note("Report", "write it", "0");
		NoteDetailActivity detail = NoteDetailActivityTest.detail(note);
		// A single ACTION_UP on the body, followed by 200 ms of looper time, makes the detail
		// screen start the editor.
		detail.findViewById(R.id.note_body).dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		Intent editIntent = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, editIntent.getAction());
		ActivityController<NoteEditActivity> edit = Robolectric.buildActivity(NoteEditActivity.class, editIntent).setup();
		assertEquals("write it", ((TextView) edit.get().findViewById(R.id.note_edit_body)).getText().toString());
		// The body field has focus when the editor opens.
		assertTrue(edit.get().findViewById(R.id.note_edit_body).isFocused());
		((TextView) edit.get().findViewById(R.id.note_edit_title)).setText("Report v2");
		((TextView) edit.get().findViewById(R.id.note_edit_body)).setText("write it today");
		// Pausing alone writes both the title and the body.
		edit.pause();
		assertEquals("Report v2", Notes.column(note, "title", null));
		assertEquals("write it today", Notes.column(note, "noteBody", null));
	}
}
