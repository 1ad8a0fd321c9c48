/*
 * Robolectric tests of the category list and the category editor on the phone layout and on the
 * xlarge tablet layout. Each test works through menus, row taps, long presses and touches, then
 * checks the result in the content provider or in the default preferences. start looks up the
 * activity the manifest maps to an intent's data type and builds it from that intent. next applies
 * start to the last intent an activity sent, and settle drains every looper so query results
 * arrive. Edits are checked only after leave pauses, stops and destroys the editor, the point
 * where a name and colour get stored or a blank placeholder row is removed. Notes.column results
 * are read as "" for no rows and as "|"-separated values otherwise.
 */
package com.lorririo.fliqnotes.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorririo.fliqnotes.Notes;
import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.phone.CategoryEditActivity;
import com.lorririo.fliqnotes.ui.phone.NoteDetailActivity;
import com.lorririo.fliqnotes.ui.phone.NotesActivity;
import com.lorririo.fliqnotes.ui.tablet.CategoriesMultiPaneActivity;
import com.lorririo.fliqnotes.ui.tablet.NotesMultiPaneActivity;
import com.lorririo.provider.NotesContract.Categories;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest {
	/** Runs the AsyncQueryHandler worker and the main looper until both are idle. */
	static void settle() {
		// Several rounds are needed because work run on one looper can post to another, such as a
		// worker's query result posted to the main looper; a single pass could leave that second
		// message queued.
		for (int i = 0; i < 4; i++) {
			for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
		}
	}

	/** Starts the activity the manifest picks for an intent the app sent. */
	static ActivityController<? extends Activity> start(Activity from, Intent sent) throws Exception {
		// The sent intent may carry only a content URI; resolveType asks the provider for its MIME
		// type so the lookup can match the manifest's intent filters, while the activity is still
		// built from the intent exactly as it was sent.
		Intent typed = new Intent(sent).setDataAndType(sent.getData(), sent.resolveType(from));
		ResolveInfo ri = from.getPackageManager().resolveActivity(typed, 0);
		// If no manifest entry matches, ri is null and the test fails here.
		Class<? extends Activity> c = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
		// visible() attaches the window so the lists lay out their children and views get sizes,
		// which getChildAt and touch depend on.
		ActivityController<? extends Activity> ac = Robolectric.buildActivity(c, sent).setup().visible();
		settle();
		return ac;
	}

	static ActivityController<? extends Activity> next(Activity from) throws Exception {
		// Takes the oldest started intent not yet read, so each call moves on to the next screen
		// the activity opened.
		return start(from, shadowOf(from).getNextStartedActivity());
	}

	static Activity categoryList() throws Exception {
		// Made visible and settled so the category query has finished before the menu is used.
		Activity notes = Robolectric.buildActivity(NotesActivity.class).setup().visible().get();
		settle();
		shadowOf(notes).clickMenuItem(R.id.menu_categories);
		return next(notes).get();
	}

	static String row(ListView list, int pos) {
		// Builds a fresh row view from the adapter instead of reading a laid-out child, so any
		// position can be read whether or not it is on screen.
		View v = list.getAdapter().getView(pos, null, list);
		return ((TextView) v.findViewById(android.R.id.text1)).getText().toString();
	}

	/** Pauses, stops and destroys the editor, as leaving it does. */
	static void leave(ActivityController<? extends Activity> ac) {
		ac.pause().stop().destroy();
		settle();
	}

	static void touch(View v, float fx, float fy) {
		long t = SystemClock.uptimeMillis();
		// fx and fy are fractions of the view's size; for example, 0.95 on a view 200 pixels wide
		// gives x = 190. Down and up share one timestamp and point, so together they form a tap
		// there.
		float x = v.getWidth() * fx, y = v.getHeight() * fy;
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
			v.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	static String col(String uuid, String column) {
		// The uuid is pasted into the selection between single quotes.
		return Notes.column(Categories.CONTENT_URI, column, "uuid='" + uuid + "'");
	}

	/** From the category list's menu: a new category with this name and swatch, then leave. */
	static void create(String name, int swatch) throws Exception {
		Activity list = categoryList();
		shadowOf(list).clickMenuItem(R.id.menu_add_category);
		ActivityController<? extends Activity> ac = next(list);
		((EditText) ac.get().findViewById(R.id.category_edit_name)).setText(name);
		ListView swatches = (ListView) ac.get().findViewById(R.id.category_color_list);
		// The swatch index is passed as child, position and id; the test that creates "Travel"
		// with swatch 2 expects #aa0000, and the one using swatch 0 expects #0000aa.
		swatches.performItemClick(swatches.getChildAt(swatch), swatch, swatch);
		leave(ac);
	}

	/** Taps row pos of the category list and returns the editor it opens. */
	static ActivityController<? extends Activity> openRow(int pos) throws Exception {
		Activity list = categoryList();
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		// Position 0 is the Unfiled row and categories follow by name, as
		// listShowsCategoriesWithNoteCounts shows.
		rows.performItemClick(rows.getChildAt(pos), pos, pos);
		return next(list);
	}

	@Test
	public void listShowsCategoriesWithNoteCounts() throws Exception {
		// Notes.category returns the new category's uuid, which notes take as their category; "0"
		// files a note under Unfiled.
		String work = Notes.category("Work", "#00aa00");
		Notes.category("Home", "#aa0000");
		Notes.note("a", "b", work);
		Notes.note("c", "d", work);
		Notes.note("e", "f", "0");
		ListView list = (ListView) categoryList().findViewById(android.R.id.list);
		assertEquals(3, list.getAdapter().getCount());
		// Unfiled comes first, then categories in name order (Home before Work), each with its
		// note count in brackets: one unfiled note, none for Home, two for Work.
		assertEquals("Unfiled (1)", row(list, 0));
		assertEquals("Home (0)", row(list, 1));
		assertEquals("Work (2)", row(list, 2));
	}

	@Test
	public void listKeepsEditorTitleWhenRotated() throws Exception {
		Activity notes = Robolectric.buildActivity(NotesActivity.class).setup().visible().get();
		settle();
		shadowOf(notes).clickMenuItem(R.id.menu_categories);
		ActivityController<? extends Activity> ac = next(notes);
		// recreate tears down and rebuilds the list activity as a rotation would; the title must
		// survive it.
		ac.recreate();
		settle();
		assertEquals(notes.getString(R.string.category_editor),
				((TextView) ac.get().findViewById(R.id.actionbar_compat_text)).getText().toString());
	}

	@Test
	public void unfiledColourChangedAfterAPauseIsSaved() throws Exception {
		ActivityController<? extends Activity> ac = openRow(0);
		// A pause and resume before the edit checks that a change made after the editor returns
		// from a pause is still stored on leave.
		ac.pause().resume();
		touch(ac.get().findViewById(R.id.category_color), 0.95f, 0.5f);
		leave(ac);
		assertEquals("#ff0000", PreferenceManager.getDefaultSharedPreferences(ac.get()).getString("unfiled_color", null));
	}

	@Test
	public void editorWithNoCategoryOpensAndLeavesNothing() throws Exception {
		// An insert intent with only the category type and no category URI.
		ActivityController<CategoryEditActivity> ac = Robolectric.buildActivity(CategoryEditActivity.class,
				new Intent(Intent.ACTION_INSERT).setType(Categories.CONTENT_TYPE)).setup();
		((EditText) ac.get().findViewById(R.id.category_edit_name)).setText("Trips");
		leave(ac);
		// "" here means the categories table is still empty.
		assertEquals("", Notes.column(Categories.CONTENT_URI, "uuid", null));
	}

	@Test
	public void createFromMenuSavesNameAndSwatchColourOnLeave() throws Exception {
		create("Travel", 2);
		assertEquals("Travel", Notes.column(Categories.CONTENT_URI, "category", null));
		assertEquals("#aa0000", Notes.column(Categories.CONTENT_URI, "color", null));
	}

	@Test
	public void createFromNoteQuickActionFirstItem() throws Exception {
		Uri note = Notes.note("Trip", "pack", "0");
		Activity detail = Robolectric.buildActivity(NoteDetailActivity.class, new Intent(Intent.ACTION_VIEW, note))
				.setup().visible().get();
		settle();
		detail.findViewById(R.id.actionbar_compat_text).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		((ViewGroup) ((ViewGroup) popup.getContentView()).getChildAt(0)).getChildAt(0).performClick();
		ActivityController<? extends Activity> ac = next(detail);
		((EditText) ac.get().findViewById(R.id.category_edit_name)).setText("Trips");
		leave(ac);
		assertEquals("Trips", Notes.column(Categories.CONTENT_URI, "category", null));
	}

	@Test
	public void emptyNameIsNotSavedAndLeavingDeletesPlaceholder() throws Exception {
		Activity list = categoryList();
		shadowOf(list).clickMenuItem(R.id.menu_add_category);
		ActivityController<? extends Activity> ac = next(list);
		// Opening the editor from the menu inserts one placeholder row straight away, before
		// anything is typed.
		assertEquals(1, Notes.column(Categories.CONTENT_URI, "uuid", null).split("\\|").length);
		// Saving with the name still blank shows a toast and keeps the editor open; leaving then
		// deletes the placeholder.
		shadowOf(ac.get()).clickMenuItem(R.id.menu_save);
		assertEquals(list.getString(R.string.empty_category_no_save), ShadowToast.getTextOfLatestToast());
		assertFalse(ac.get().isFinishing());
		leave(ac);
		assertEquals("", Notes.column(Categories.CONTENT_URI, "uuid", null));
	}

	@Test
	public void existingNameUpdatesThatCategory() throws Exception {
		String work = Notes.category("Work", "#00aa00");
		create("Work", 0);
		// Only the existing uuid remains, so creating a name that already exists updates that
		// category instead of adding a second one; here it takes swatch 0's colour.
		assertEquals(work, Notes.column(Categories.CONTENT_URI, "uuid", null));
		assertEquals("#0000aa", col(work, "color"));
	}

	@Test
	public void editNameAndColourWithCircleAndSliders() throws Exception {
		String work = Notes.category("Work", "#00aa00");
		ActivityController<? extends Activity> ac = openRow(1);
		Activity edit = ac.get();
		assertEquals("Work", ((EditText) edit.findViewById(R.id.category_edit_name)).getText().toString());
		((EditText) edit.findViewById(R.id.category_edit_name)).setText("Office");
		touch(edit.findViewById(R.id.category_color), 0.95f, 0.5f);      // hue 0: red
		touch(edit.findViewById(R.id.category_color_sat), 0.5f, 0.5f);   // half way to black
		touch(edit.findViewById(R.id.category_color_value), 0.5f, 0.5f); // half way from white
		leave(ac);
		assertEquals("Office", col(work, "category"));
		// The three touches together give #c08080.
		assertEquals("#c08080", col(work, "color"));
	}

	@Test
	public void unfiledColourGoesToPreferences() throws Exception {
		ActivityController<? extends Activity> ac = openRow(0);
		// The Unfiled row's editor hides the name field, since only its colour can change.
		assertEquals(View.GONE, ac.get().findViewById(R.id.category_edit_name).getVisibility());
		touch(ac.get().findViewById(R.id.category_color), 0.95f, 0.5f);
		leave(ac);
		assertEquals("#ff0000", PreferenceManager.getDefaultSharedPreferences(ac.get()).getString("unfiled_color", null));
		// Unfiled's colour is stored in preferences under unfiled_color, and no category row is
		// created for it.
		assertEquals("", Notes.column(Categories.CONTENT_URI, "uuid", null));
	}

	@Test
	public void deleteFromEditorMenuMakesNotesUnfiled() throws Exception {
		String work = Notes.category("Work", "#00aa00");
		Uri note = Notes.note("a", "b", work);
		ActivityController<? extends Activity> ac = openRow(1);
		shadowOf(ac.get()).clickMenuItem(R.id.menu_delete);
		// Confirms the delete in the editor's alert dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertTrue(ac.get().isFinishing());
		leave(ac);
		assertEquals("", Notes.column(Categories.CONTENT_URI, "uuid", null));
		// Notes in a deleted category fall back to "0", meaning Unfiled.
		assertEquals("0", Notes.column(note, "category", null));
	}

	@Test
	public void deleteFromListContextMenuThroughModalAlert() throws Exception {
		String work = Notes.category("Work", "#00aa00");
		Uri note = Notes.note("a", "b", work);
		Activity list = categoryList();
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		// A long press opens the context menu as an alert dialog; its item 1 is delete, which asks
		// for confirmation through a separate activity, not a dialog.
		rows.getChildAt(1).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		menu.getListView().performItemClick(null, 1, 1);
		ActivityController<? extends Activity> alert = next(list);
		// The yes button removes the category at once, so the check follows with no settle.
		alert.get().findViewById(R.id.yes_button).performClick();
		assertEquals("", Notes.column(Categories.CONTENT_URI, "uuid", null));
		assertEquals("0", Notes.column(note, "category", null));
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void tabletListEditsCategoryInDetailPane() throws Exception {
		String work = Notes.category("Work", "#00aa00");
		Notes.note("a", "b", work);
		Activity notes = Robolectric.buildActivity(NotesMultiPaneActivity.class).setup().visible().get();
		settle();
		shadowOf(notes).clickMenuItem(R.id.menu_categories);
		ActivityController<? extends Activity> ac = next(notes);
		assertTrue(ac.get() instanceof CategoriesMultiPaneActivity);
		ListView rows = (ListView) ac.get().findViewById(android.R.id.list);
		assertEquals("Work (1)", row(rows, 1));
		rows.getChildAt(1).performLongClick();
		// Context-menu item 0 opens the editor in the detail pane of the same activity, so the
		// name field is looked up in ac itself.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		settle();
		((EditText) ac.get().findViewById(R.id.category_edit_name)).setText("Job");
		leave(ac);
		assertEquals("Job", col(work, "category"));
	}
}
