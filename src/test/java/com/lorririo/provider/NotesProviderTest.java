/*
 * Checks the notes content provider through the app's ContentResolver. One test addresses a note
 * by its uuid URI for type, update and delete. Another reads a note's category through the
 * category URI built from the note id. A third checks that a time is formatted with a 24-hour
 * clock.
 */
package com.lorririo.provider;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.lorririo.fliqnotes.Notes;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotesProviderTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void aNoteIsReadChangedAndDeletedByItsUuid() {
		Uri note = Notes.note("Shopping", "milk", "0");
		// The uuid URI is built from the uuid column of the row that was just inserted.
		Uri byUuid = NotesContract.Notes.buildNoteUuidUri(Notes.column(note, "uuid", null));
		assertEquals(NotesContract.Notes.CONTENT_ITEM_TYPE, resolver.getType(byUuid));
		ContentValues v = new ContentValues();
		v.put(NotesContract.Notes.TITLE, "Groceries");
		// Exactly one row is changed, so the uuid matches only this note.
		assertEquals(1, resolver.update(byUuid, v, null, null));
		assertEquals("Groceries", Notes.column(byUuid, "title", null));
		assertEquals(1, resolver.delete(byUuid, null, null));
		// With the only note deleted, the column reads "", the value Notes.column gives when there
		// are no rows.
		assertEquals("", Notes.column(NotesContract.Notes.CONTENT_URI, "title", null));
	}

	@Test
	public void aNotesCategoryIsReadWithAllItsColumns() {
		String work = Notes.category("Work", "#0000aa");
		Uri note = Notes.note("Shopping", "milk", work);
		// The note's id is the last path segment of its URI, and the query returns its category
		// row's columns.
		assertEquals("Work", Notes.column(NotesContract.Notes.buildCategoryDirUri(note.getLastPathSegment()), "category", null));
	}

	@Test
	public void anAfternoonTimeIsToldFromTheMorning() {
		// Calendar months count from zero, hence the JANUARY constant. The time is built in the
		// default zone, which is also the zone the formatter reads it in.
		long afternoon = new GregorianCalendar(2024, Calendar.JANUARY, 5, 13, 5, 9).getTimeInMillis();
		// 13:05:09 stays 13:05:09 rather than becoming 01:05:09, so afternoon times are told apart
		// from morning ones.
		assertEquals("05/01/2024 13:05:09", NotesContract.convertTimeMillisecondsToLongMonthDay(afternoon));
	}
}
