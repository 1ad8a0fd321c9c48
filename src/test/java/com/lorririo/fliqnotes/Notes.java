/*
 * Inserts notes and categories through the app's content resolver with random UUIDs, and reads one
 * column of a query back as one string, for tests to set up and check data.
 */
package com.lorririo.fliqnotes;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lorririo.provider.NotesContract;

import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/** Test data through the app's own provider. */
public final class Notes {
	private Notes() {}

	public static Uri note(String title, String body, String category) {
		ContentValues v = new ContentValues();
		v.put(NotesContract.Notes.UUID, UUID.randomUUID().toString());
		v.put(NotesContract.Notes.TYPE, "text/plain");
		v.put(NotesContract.Notes.TITLE, title);
		v.put(NotesContract.Notes.BODY, body);
		v.put(NotesContract.Notes.CATEGORY, category);
		// Returns the new row's URI, which tests use to update the note and compare against opened
		// intents.
		return RuntimeEnvironment.getApplication().getContentResolver().insert(NotesContract.Notes.CONTENT_URI, v);
	}

	public static String category(String name, String color) {
		ContentValues v = new ContentValues();
		String uuid = UUID.randomUUID().toString();
		v.put(NotesContract.Categories.UUID, uuid);
		v.put(NotesContract.Categories.NAME, name);
		v.put(NotesContract.Categories.COLOR, color);
		// Every category gets an empty USERORDER.
		v.put(NotesContract.Categories.USERORDER, "");
		RuntimeEnvironment.getApplication().getContentResolver().insert(NotesContract.Categories.CONTENT_URI, v);
		// The UUID is returned so tests can pass it to note as the note's category.
		return uuid;
	}

	/** One column of every row of a query, joined by "|". */
	public static String column(Uri uri, String column, String selection) {
		// A null selection returns all rows; the selection is used as given, with no arguments.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, null, null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext()) sb.append(sb.length() > 0 ? "|" : "").append(c.getString(c.getColumnIndexOrThrow(column)));
		c.close();
		return sb.toString();
	}
}
