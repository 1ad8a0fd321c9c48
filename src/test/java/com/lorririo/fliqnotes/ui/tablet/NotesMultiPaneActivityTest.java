/*
 * Runs the tablet layout of the notes screen, chosen by the xlarge qualifier. The tests cover
 * browsing through the category dropdown, falling back when the remembered category is gone,
 * showing a note in the detail pane, and creating, editing, moving and deleting notes.
 * NoteEditActivity and NoteDetailActivity pass their intent on to NotesMultiPaneActivity, so
 * several tests build the next started activity as the following screen. pane idles the main
 * looper before looking up a fragment, because fragment transactions run there. Results are read
 * from views, from the UIUtils preferences and through Notes.column on the provider.
 */
package com.lorririo.fliqnotes.ui.tablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririo.fliqnotes.Notes;
import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.CategoriesFragment;
import com.lorririo.fliqnotes.ui.ModalAlertActivity;
import com.lorririo.fliqnotes.ui.NoteDetailFragment;
import com.lorririo.fliqnotes.ui.NoteEditFragment;
import com.lorririo.fliqnotes.ui.phone.NoteDetailActivity;
import com.lorririo.fliqnotes.ui.phone.NoteEditActivity;
import com.lorririo.fliqnotes.ui.phone.NotesActivity;
import com.lorririo.fliqnotes.ui.phone.NotesActivityTest;
import com.lorririo.provider.NotesContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge")
public class NotesMultiPaneActivityTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Built with no intent, as a launcher start would do.
	 */
	static NotesMultiPaneActivity home() {
		return Robolectric.buildActivity(NotesMultiPaneActivity.class).setup().visible().get();
	}

	static Object pane(NotesMultiPaneActivity a, int id) {
		// Pending fragment transactions and list loads run on the main looper. Idling it first
		// lets findFragmentById see the latest commit, and some tests call pane for this effect
		// alone.
		shadowOf(Looper.getMainLooper()).idle();
		return a.getSupportFragmentManager().findFragmentById(id);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int row) {
		ListView l = (ListView) a.findViewById(android.R.id.list);
		// getChildAt counts only attached children, so row must be on screen. The item id passed
		// is the adapter's id for that row.
		l.performItemClick(l.getChildAt(row), row, l.getItemIdAtPosition(row));
	}

	/** The editor as a tap on a shown note opens it: NoteEditActivity hands it to a multi-pane screen. */
	static ActivityController<NotesMultiPaneActivity> editor(Uri note) {
		// The editor is expected to finish at once here instead of showing its own screen.
		NoteEditActivity edit = Robolectric.buildActivity(NoteEditActivity.class, new Intent(Intent.ACTION_EDIT, note)).setup().get();
		assertTrue(edit.isFinishing());
		// The intent it started is replayed into the multi-pane activity, as the system would.
		return Robolectric.buildActivity(NotesMultiPaneActivity.class, shadowOf(edit).getNextStartedActivity()).setup().visible();
	}

	@Test
	public void browseWithCategoryDropdown() {
		String work = Notes.category("Work", "#0000aa");
		Notes.note("Agenda", "meet", work);
		Notes.note("Bills", "pay", "0");
		NotesMultiPaneActivity a = home();
		assertEquals("All notes", text(a, R.id.category_title));
		// The counter covers both notes of the All set, filed or not.
		assertEquals("2 notes", text(a, R.id.category_note_counter));
		assertEquals("Agenda|Bills|", NotesActivityTest.shown(a));
		// The dropdown: All, Starred, Unfiled, then the categories.
		((View) a.findViewById(R.id.category_dropdown_arrow).getParent()).performClick();
		// Index 3 is the first category after All, Starred and Unfiled, here Work.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(3);
		// Called only to idle the looper, so the notes pane reloads for the new category.
		pane(a, R.id.fragment_container_notes);
		assertEquals("Work", text(a, R.id.category_title));
		assertEquals("Agenda|", NotesActivityTest.shown(a));
		// The choice is stored as the last used category id, and a later start reads it back.
		assertEquals(work, com.lorririo.util.UIUtils.getLastUsedCategoryID(a));
	}

	@Test
	public void startAfterShownCategoryWasDeletedShowsAllNotes() {
		String work = Notes.category("Work", "#0000aa");
		Notes.note("Bills", "pay", "0");
		// The remembered category is deleted before the activity starts, so the id stored in
		// preferences points at no row.
		com.lorririo.util.UIUtils.setLastUsedCategoryID(ctx, work);
		ctx.getContentResolver().delete(NotesContract.Categories.buildCategoryUri(work), null, null);
		NotesMultiPaneActivity a = home();
		assertEquals("All notes", text(a, R.id.category_title));
		assertEquals("Bills|", NotesActivityTest.shown(a));
		// The fallback is written back as "all", so the next start does not look up the deleted id
		// again.
		assertEquals("all", com.lorririo.util.UIUtils.getLastUsedCategoryID(a));
	}

	@Test
	public void resumeKeepsTheShownNotesList() {
		Notes.note("Bills", "pay", "0");
		ActivityController<NotesMultiPaneActivity> c = Robolectric.buildActivity(NotesMultiPaneActivity.class).setup().visible();
		Object list = pane(c.get(), R.id.fragment_container_notes);
		c.pause().resume();
		// assertSame checks that pause and resume reuse the same fragment instance instead of
		// replacing the list.
		assertSame(list, pane(c.get(), R.id.fragment_container_notes));
	}

	@Test
	public void viewInDetailPane() {
		Uri note = Notes.note("Report", "write it", "0");
		NotesMultiPaneActivity a = home();
		click(a, 0);
		assertTrue(pane(a, R.id.fragment_container_note_detail) instanceof NoteDetailFragment);
		assertEquals("Report", text(a, R.id.note_title));
		assertEquals("write it", text(a, R.id.note_body));
		// The clicked note's id is recorded as the note being displayed.
		assertEquals(NotesContract.Notes.getNoteId(note), com.lorririo.util.UIUtils.getCurrentlyDisplayedNoteId(a));
	}

	@Test
	public void openSearchResultInDetailPane() {
		Notes.note("Milk run", "to the shop", "0");
		Notes.note("Shopping", "bread", "0");
		// No package is set; the intent goes straight to the activity built below.
		Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "milk");
		NotesActivity found = Robolectric.buildActivity(NotesActivity.class, search).setup().visible().get();
		click(found, 0);
		// Tapping a search result starts NoteDetailActivity, which on this layout starts the
		// multi-pane screen with the note.
		NoteDetailActivity forward = Robolectric.buildActivity(NoteDetailActivity.class, shadowOf(found).getNextStartedActivity()).setup().get();
		NotesMultiPaneActivity a = Robolectric.buildActivity(NotesMultiPaneActivity.class, shadowOf(forward).getNextStartedActivity()).setup().visible().get();
		assertTrue(pane(a, R.id.fragment_container_note_detail) instanceof NoteDetailFragment);
		assertEquals("Milk run", text(a, R.id.note_title));
	}

	@Test
	public void createInDetailPaneInDefaultCategory() {
		String work = Notes.category("Work", "#0000aa");
		// default_category is committed before the activity is built, so a new note is filed under
		// Work.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("default_category", work).commit();
		NotesMultiPaneActivity a = home();
		shadowOf(a).clickMenuItem(R.id.menu_add_note);
		NoteEditActivity forward = Robolectric.buildActivity(NoteEditActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		ActivityController<NotesMultiPaneActivity> c =
				Robolectric.buildActivity(NotesMultiPaneActivity.class, shadowOf(forward).getNextStartedActivity()).setup().visible();
		assertTrue(pane(c.get(), R.id.fragment_container_note_detail) instanceof NoteEditFragment);
		((TextView) c.get().findViewById(R.id.note_edit_body)).setText("Call Bob\nabout lunch");
		// Leaving the screen completely is what triggers the save of the new note.
		c.pause().stop().destroy();
		// Notes.column returns "" when there are no rows and joins several values with "|"; here
		// exactly one note exists.
		assertEquals("Call Bob", Notes.column(NotesContract.Notes.CONTENT_URI, "title", null));
		assertEquals(work, Notes.column(NotesContract.Notes.CONTENT_URI, "category", null));
	}

	@Test
	public void editInDetailPaneSavesOnLeaving() {
		Uri note = Notes.note("Report", "write it", "0");
		ActivityController<NotesMultiPaneActivity> c = editor(note);
		assertTrue(pane(c.get(), R.id.fragment_container_note_detail) instanceof NoteEditFragment);
		((TextView) c.get().findViewById(R.id.note_edit_body)).setText("write it today");
		// Pausing alone is enough to save the edit to the provider.
		c.pause();
		assertEquals("write it today", Notes.column(note, "noteBody", null));
	}

	@Test
	public void moveWithPickList() {
		String home = Notes.category("Home", "#00aa00");
		String work = Notes.category("Work", "#0000aa");
		Uri note = Notes.note("Report", "write it", work);
		NotesMultiPaneActivity a = editor(note).get();
		// In edit mode the left pane holds the category pick list instead of the notes list.
		assertTrue(pane(a, R.id.fragment_container_notes) instanceof CategoriesFragment);
		assertEquals("Work", text(a, R.id.category_title));
		// The PICK list: Unfiled, then the categories, with the note's own category checked.
		assertEquals(2, ((CategoriesFragment) pane(a, R.id.fragment_container_notes)).getListView().getCheckedItemPosition());
		// Row 1 picks Home, which refiles the note at once.
		click(a, 1);
		assertEquals(home, Notes.column(note, "category", null));
		assertTrue(pane(a, R.id.fragment_container_left_head) instanceof CategoryIndicatorFragment);
		assertEquals("Home", text(a, R.id.category_title));
	}

	@Test
	public void deleteClosesDetailPane() {
		Notes.note("Report", "write it", "0");
		NotesMultiPaneActivity a = home();
		click(a, 0);
		pane(a, R.id.fragment_container_note_detail);
		// The detail pane is removed as soon as delete is chosen, before the user confirms, and
		// the activity stays open.
		shadowOf(a).clickMenuItem(R.id.menu_delete);
		assertNull(pane(a, R.id.fragment_container_note_detail));
		assertFalse(a.isFinishing());
		ModalAlertActivity alert = Robolectric.buildActivity(ModalAlertActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		alert.findViewById(R.id.yes_button).performClick();
		// After the yes button no note rows remain, so the title column reads "".
		assertEquals("", Notes.column(NotesContract.Notes.CONTENT_URI, "title", null));
	}
}
