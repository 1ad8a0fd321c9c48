/*
 * Checks the voice-note screen. It asks the recogniser with ACTION_RECOGNIZE_SPEECH, and answer()
 * feeds a result back. A recognised text opens the editor with an insert intent, while a cancel
 * starts nothing and leaves no note.
 */
package com.lorririo.fliqnotes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

import com.lorririo.fliqnotes.Notes;
import com.lorririo.fliqnotes.ui.phone.NoteEditActivity;
import com.lorririo.provider.NotesContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SpeechActivityTest {
	@Test
	public void recognisedTextBecomesNewNote() {
		Intent insert = answer(Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("buy milk", "by milk"))));
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		// Building the editor and destroying it without typing saves the passed text as both body
		// and title.
		Robolectric.buildActivity(NoteEditActivity.class, insert).setup().pause().stop().destroy(); // open the note, leave it
		assertEquals("buy milk", Notes.column(NotesContract.Notes.CONTENT_URI, "noteBody", null));
		assertEquals("buy milk", Notes.column(NotesContract.Notes.CONTENT_URI, "title", null));
	}

	@Test
	public void cancelledRecogniserMakesNoNote() {
		assertNull(answer(Activity.RESULT_CANCELED, null));
		// An empty string here means no note row was found.
		assertEquals("", Notes.column(NotesContract.Notes.CONTENT_URI, "noteBody", null));
	}

	/** Starts the voice note, answers the recogniser (the device's, here the test) and returns what it started next. */
	private static Intent answer(int resultCode, Intent result) {
		SpeechActivity speech = Robolectric.buildActivity(SpeechActivity.class).setup().get();
		Intent ask = shadowOf(speech).getNextStartedActivity();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, ask.getAction());
		// The result is delivered under the same intent the screen started, as the system would
		// deliver it to onActivityResult.
		shadowOf(speech).receiveResult(ask, resultCode, result);
		assertTrue(speech.isFinishing());
		return shadowOf(speech).getNextStartedActivity();
	}
}
