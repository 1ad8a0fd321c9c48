/*
 * Drives the phone notes list under Robolectric. Each test builds the list activity, adds
 * categories and notes through the Notes helpers, and switches the shown set through the popup
 * that opens from the action-bar title. It then reads the rows, the bar title and the colour strip
 * back as plain strings and ints. The static helpers are shared: shown is reused by the tablet
 * tests. Search is checked both ways: the manifest must route an ACTION_SEARCH intent to this
 * activity, and UIUtils must bold each braced match in a snippet.
 */
package com.lorririo.fliqnotes.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.ViewGroup;
import android.widget.ListView;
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

@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {
	/**
	 * Application context shared by the tests for string resources, preferences and the content
	 * resolver.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	/**
	 * Takes the activity through setup and visible, so the list view is attached and laid out
	 * before shown reads its rows.
	 */
	static NotesActivity list() {
		return Robolectric.buildActivity(NotesActivity.class,
				new Intent(Intent.ACTION_VIEW, NotesContract.Notes.CONTENT_URI)).setup().visible().get();
	}

	/** The titles of the listed rows, or the empty text when there is none. */
	public static String shown(Activity a) {
		ListView l = a.findViewById(android.R.id.list);
		// With no rows the empty view's text is returned. An empty list is therefore compared
		// against a string resource, never against "".
		if (l.getCount() == 0) return ((TextView) l.getEmptyView()).getText().toString();
		String s = "";
		for (int i = 0; i < l.getCount(); i++) {
			// Each row view is built fresh through the adapter, with no recycled view, and each
			// title ends with "|". Three rows therefore read as "Bills|Zoo|Agenda|".
			s += ((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.note_list_title)).getText() + "|";
		}
		return s;
	}

	/** Taps the compat action-bar title, then item pos of the QuickAction popup it opens. */
	static void pick(Activity a, int pos) {
		a.findViewById(R.id.actionbar_compat_text).performClick();
		// The popup is the latest popup window the application shadow has recorded, so it must be
		// read after the click above. Its items are the children of the content view's first
		// child.
		ViewGroup popup = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((ViewGroup) popup.getChildAt(0)).getChildAt(pos).performClick();
	}

	/** The activity that startActivity would open for the intent (content type resolved as it does). */
	static String target(Intent i) {
		Context c = RuntimeEnvironment.getApplication();
		// The intent is copied with its resolved MIME type set, so a content: URI matches manifest
		// filters by type. MATCH_DEFAULT_ONLY keeps only filters with the DEFAULT category, as
		// startActivity requires.
		return c.getPackageManager().resolveActivity(new Intent(i).setDataAndType(i.getData(), i.resolveType(c)),
				PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
	}

	static String barTitle(Activity a) {
		return ((TextView) a.findViewById(R.id.actionbar_compat_text)).getText().toString();
	}

	static int barColor(Activity a) {
		// For category colour "#0000aa" the test expects 0xff0000aa, that is, with an opaque alpha
		// byte added.
		return ((ColorDrawable) a.findViewById(R.id.colorstrip).getBackground()).getColor();
	}

	@Test
	public void browseFiltersByTitlePopupInSortOrder() {
		// The sort order is committed before the activity is built, so the list loads with it. The
		// expected row order further down is the one produced by value "2".
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("sort_order", "2").commit();
		NotesActivity a = list();
		// Before any note exists the empty view shows no_notes_at_all, which is a different text
		// from the empty_notes shown for an empty category.
		assertEquals(ctx.getString(R.string.no_notes_at_all), shown(a));
		Notes.category("Home", "#00aa00");
		String work = Notes.category("Work", "#0000aa");
		Notes.note("Agenda", "meet", work);
		// Category "0" stands for a note with no category row; such notes make up the Unfiled set.
		Uri bills = Notes.note("Bills", "pay", "0");
		Notes.note("Zoo", "visit", "0");
		ContentValues star = new ContentValues();
		star.put("starred", 1);
		// The note is starred through the item URI that Notes.note returned, so only Bills matches
		// the Starred choice.
		ctx.getContentResolver().update(bills, star, null, null);

		pick(a, 0);
		// Sorted by category: Unfiled (no category row) first, then Work; titles within.
		assertEquals("Bills|Zoo|Agenda|", shown(a));
		assertEquals("All notes", barTitle(a));
		pick(a, 1);
		assertEquals("Bills|", shown(a));
		assertEquals("Starred", barTitle(a));
		// Popup positions run All, Starred, Unfiled, then the categories by name: 3 is Home and 4
		// is Work.
		pick(a, 2);
		assertEquals("Bills|Zoo|", shown(a));
		// Home holds no note, so the empty view now shows empty_notes instead of no_notes_at_all.
		pick(a, 3);
		assertEquals(ctx.getString(R.string.empty_notes), shown(a));
		pick(a, 4);
		assertEquals("Agenda|", shown(a));
		assertEquals("Work", barTitle(a));
		assertEquals(0xff0000aa, barColor(a));
	}

	@Test
	public void searchListsMatchingNotes() {
		Notes.note("Shopping", "milk and bread", "0");
		Notes.note("Report", "write it", "0");
		// clickMenuItem returns true only when the activity handled the search item.
		assertTrue(shadowOf(list()).clickMenuItem(R.id.menu_search));
		// The search UI sends the typed query to the searchable activity of the manifest.
		Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(ctx.getPackageName())
				.putExtra(SearchManager.QUERY, "milk");
		// The package is set on the intent so resolution stays within this app's manifest.
		assertEquals(NotesActivity.class.getName(),
				ctx.getPackageManager().resolveActivity(search, 0).activityInfo.name);
		// The activity is built straight from the search intent, which is the intent the system
		// would deliver to the searchable activity.
		NotesActivity found = Robolectric.buildActivity(NotesActivity.class, search).setup().visible().get();
		assertEquals("Shopping|", shown(found));
	}

	@Test
	public void searchSnippetBoldsEveryMatch() {
		// The braces mark the matches: they are removed from the text, and each enclosed run gets
		// a StyleSpan.
		Spannable s = UIUtils.buildStyledSnippet("{milk} and {bread}");
		String bold = "";
		for (StyleSpan b : s.getSpans(0, s.length(), StyleSpan.class))
			bold += s.subSequence(s.getSpanStart(b), s.getSpanEnd(b)) + "|";
		assertEquals("milk and bread", s.toString());
		assertEquals("milk|bread|", bold);
	}
}
