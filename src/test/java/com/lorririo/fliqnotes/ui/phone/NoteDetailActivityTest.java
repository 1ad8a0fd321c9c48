/*
 * Checks the note detail screen: opening it from a tap in the list, showing the title, body,
 * category bar and colour, keeping links in an HTML body, starring, moving a note to a category
 * from the title popup, asking before delete, and sharing. detail() builds the screen for a note
 * URI with an ACTION_VIEW intent and makes it visible, and text() reads a TextView by id. The
 * NotesActivityTest helpers list, target, barTitle, barColor and pick read the list and the action
 * bar.
 */
package com.lorririo.fliqnotes.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririo.fliqnotes.Notes;
import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.ModalAlertActivity;
import com.lorririo.provider.NotesContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NoteDetailActivityTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	static NoteDetailActivity detail(Uri note) {
		return Robolectric.buildActivity(NoteDetailActivity.class, new Intent(Intent.ACTION_VIEW, note)).setup().visible().get();
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void viewShowsTheNoteTappedInTheList() {
		String work = Notes.category("Work", "#0000aa");
		Notes.note("Report", "write it\nby Friday", work);
		NotesActivity list = NotesActivityTest.list();
		ListView l = (ListView) list.findViewById(android.R.id.list);
		// Clicks the first row with its own view and id, as a real tap would.
		l.performItemClick(l.getChildAt(0), 0, l.getItemIdAtPosition(0));
		Intent view = shadowOf(list).getNextStartedActivity();
		assertEquals(NoteDetailActivity.class.getName(),
				NotesActivityTest.target(view));
		NoteDetailActivity a = Robolectric.buildActivity(NoteDetailActivity.class, view).setup().visible().get();
		assertEquals("Report", text(a, R.id.note_title));
		assertEquals("write it\nby Friday", text(a, R.id.note_body));
		assertTrue(text(a, R.id.note_subtitle).length() > 0);
		assertEquals("Work", NotesActivityTest.barTitle(a));
		// The category colour #0000aa shows on the bar as the opaque colour 0xff0000aa.
		assertEquals(0xff0000aa, NotesActivityTest.barColor(a));
	}

	@Test
	public void htmlBodyKeepsItsLinks() {
		Spanned body = (Spanned) ((TextView) detail(Notes.note("Links", "See <a href=\"http://example.com/guide\">the guide</a>"
				+ " or ann@example.com", "0")).findViewById(R.id.note_body)).getText();
		String links = "";
		for (URLSpan l : body.getSpans(0, body.length(), URLSpan.class))
			links += l.getURL() + "|";
		assertEquals("See the guide or ann@example.com", body.toString());
		// The anchor text loses its markup and the bare address gets a mailto: span. The spans
		// come back with the mailto one first.
		assertEquals("mailto:ann@example.com|http://example.com/guide|", links);
	}

	@Test
	public void starAndUnstar() {
		Uri note = Notes.note("Report", "write it", "0");
		// Starring in the detail screen is saved at once. The editor then shows the star checked,
		// and unchecking it there stores 0.
		detail(note).findViewById(R.id.star_button).performClick();
		assertEquals("1", Notes.column(note, "starred", null));
		NoteEditActivity edit = Robolectric.buildActivity(NoteEditActivity.class, new Intent(Intent.ACTION_EDIT, note)).setup().get();
		CompoundButton star = (CompoundButton) edit.findViewById(R.id.star_button);
		assertTrue(star.isChecked());
		star.performClick();
		assertEquals("0", Notes.column(note, "starred", null));
	}

	@Test
	public void moveToCategoryFromTitlePopup() {
		String work = Notes.category("Work", "#0000aa");
		Uri note = Notes.note("Report", "write it", "0");
		NoteDetailActivity a = detail(note);
		// A note in category 0 shows as Unfiled.
		assertEquals("Unfiled", NotesActivityTest.barTitle(a));
		// Popup: New category, Unfiled, then the categories.
		NotesActivityTest.pick(a, 2);
		assertEquals(work, Notes.column(note, "category", null));
		assertEquals("Work", NotesActivityTest.barTitle(a));
	}

	@Test
	public void deleteAsksFirst() {
		Uri note = Notes.note("Report", "write it", "0");
		NoteDetailActivity a = detail(note);
		shadowOf(a).clickMenuItem(R.id.menu_delete);
		// Delete finishes the detail screen and starts the modal alert, which quotes the note's
		// title.
		assertTrue(a.isFinishing());
		Intent ask = shadowOf(a).getNextStartedActivity();
		ModalAlertActivity alert = Robolectric.buildActivity(ModalAlertActivity.class, ask).setup().get();
		assertEquals("'Report' will be deleted.", text(alert, R.id.message));
		alert.findViewById(R.id.no_button).performClick();
		assertEquals("Report", Notes.column(note, "title", null));
		// The same intent is replayed into a new alert to try yes, after no kept the note.
		alert = Robolectric.buildActivity(ModalAlertActivity.class, ask).setup().get();
		alert.findViewById(R.id.yes_button).performClick();
		assertEquals("", Notes.column(NotesContract.Notes.CONTENT_URI, "title", null));
	}

	@Test
	public void shareSendsTitleAndBody() {
		NoteDetailActivity a = detail(Notes.note("Report", "write it", "0"));
		shadowOf(a).clickMenuItem(R.id.menu_share);
		// The started intent wraps the ACTION_SEND intent in its EXTRA_INTENT.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		// The subject puts "Note: " ahead of the title.
		assertEquals("Note: Report", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("write it", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}
}
