/*
 * Places list and stack widgets as a launcher would and checks each flow: the config screen, the
 * empty text it leaves, the one row the factory shows and the intent a tap starts. Other tests
 * check that a widget's saved settings outlive an unbind but not a delete, and that a config
 * screen with no widget id cancels. place is the shared path; the tests differ only in the data,
 * the row picked and the expected texts, colour and action.
 */
package com.lorririo.fliqnotes.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.lorririo.fliqnotes.Notes;
import com.lorririo.fliqnotes.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Robolectric's widget manager shadow, used to bind ids and read the views each widget shows.
	 */
	private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));

	@Test
	public void listWidgetShowsCategoryAndTapViewsNote() throws Exception {
		// The expected title colour below is this value with full alpha, 0xff336699.
		String work = Notes.category("Work", "#336699");
		Uri plan = Notes.note("Plan", "ship it", work);
		// Starred through the raw column name; every row the widgets show is checked for its star.
		app.getContentResolver().update(plan, star(), null, null);
		// Category "0" is unfiled and stays out of the Work widget, so it must show one row only.
		Notes.note("Other", "elsewhere", "0");
		// Row 3 of the config list is the pick, which the "No notes in Work" empty text confirms
		// as Work.
		Intent open = place(WidgetListConfig.class, WidgetListProvider.class, R.id.widget_list_view, R.id.empty_list_view, 3,
				"No notes in Work", "Plan", "Work", "ship it", 0xff336699);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(plan, open.getData());
	}

	@Test
	public void listWidgetOkAloneShowsAllNotesAsList() throws Exception {
		Uri plan = Notes.note("Plan", "ship it", "0");
		app.getContentResolver().update(plan, star(), null, null);
		// Row -1 clicks nothing; with OK alone all notes show, an unfiled note listed as
		// "(Unfiled)" in gray 0xff888888.
		Intent open = place(WidgetListConfig.class, WidgetListProvider.class, R.id.widget_list_view, R.id.empty_list_view, -1,
				"No notes", "Plan", "(Unfiled)", "ship it", 0xff888888);
		assertEquals(plan, open.getData());
	}

	@Test
	public void stackWidgetShowsStarredAndTapEditsNote() throws Exception {
		// With direct_edit on, a tap opens the note for editing, hence ACTION_EDIT below instead
		// of ACTION_VIEW.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("direct_edit", true).commit();
		Uri idea = Notes.note("Idea", "a stack", "0");
		app.getContentResolver().update(idea, star(), null, null);
		Notes.note("Plain", "not starred", "0");
		// The unstarred note must not show, so the count stays 1.
		Intent open = place(WidgetStackConfig.class, WidgetStackProvider.class, R.id.widget_stack_view, R.id.empty_stack_view, 1,
				"No notes in Starred", "Idea", "(Unfiled)", "a stack", 0xff888888);
		assertEquals(Intent.ACTION_EDIT, open.getAction());
		assertEquals(idea, open.getData());
	}

	@Test
	public void settingsStayOverUnbindAndGoWithTheWidget() {
		// Settings live in one preferences file, keyed by the widget id suffix, here 7.
		app.getSharedPreferences("com.lorririo.fliqnotes.appwidget.QuickList", Context.MODE_PRIVATE).edit()
				.putString("widget_category7", "starred").putString("widget_style7", WidgetConfig.WIDGET_LIST).commit();
		Intent bind = new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
		RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class).onGetViewFactory(bind);
		factory.onCreate();
		factory.onDestroy(); // the launcher unbinds, the widget stays
		assertEquals("starred", WidgetConfig.loadWidgetPreferenceCategory(app, 7));
		assertEquals(WidgetConfig.WIDGET_LIST, WidgetConfig.loadWidgetPreferenceStyle(app, 7));
		// After the delete broadcast the category reads back as the default "all".
		new WidgetListProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7));
		assertEquals("all", WidgetConfig.loadWidgetPreferenceCategory(app, 7));
	}

	@Test
	public void noWidgetIdCancels() {
		// Without EXTRA_APPWIDGET_ID the config screen finishes with RESULT_CANCELED at once.
		WidgetListConfig config = Robolectric.buildActivity(WidgetListConfig.class).setup().get();
		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(config).getResultCode());
	}

	/** As a launcher: bind an id, configure it (pick a row unless row is -1, OK), update it, show the factory's one row, tap it. */
	private Intent place(Class<? extends WidgetConfig> config, Class<? extends AppWidgetProvider> provider, int listId,
			int emptyId, int row, String empty, String title, String category, String body, int color) throws Exception {
		int id = 7;
		host.bindAppWidgetId(id, new ComponentName(app, provider));
		ActivityController<? extends WidgetConfig> c = Robolectric.buildActivity(config,
				new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
				.setup().visible();
		ListView list = c.get().getListView();
		// The cursor loads off the main thread; this polls at most 200 times, 10 ms apart, idling
		// the main looper so its delivery can run.
		for (int i = 0; i < 200 && ((CursorAdapter) list.getAdapter()).getCursor() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Creates the list's child views so getChildAt(row) has a view to click.
		shadowOf(list).populateItems();
		if (row >= 0) list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		c.get().findViewById(R.id.list_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
		assertEquals(id, shadowOf(c.get()).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
		// OK has already updated the widget; its empty text names the chosen category.
		assertEquals(empty, ((TextView) host.getViewFor(id).findViewById(emptyId)).getText().toString());

		// onUpdate attaches the remote adapter the widget's rows come from.
		provider.newInstance().onUpdate(app, AppWidgetManager.getInstance(app), new int[] { id });
		// the host (Robolectric's stand-in adapter) runs WidgetService's factory and shows its rows
		AdapterView<?> widget = (AdapterView<?>) host.getViewFor(id).findViewById(listId);
		// Measuring and laying out makes the AdapterView build its row views.
		widget.measure(480, 800);
		widget.layout(0, 0, 480, 800);
		assertEquals(1, widget.getCount());
		View item = widget.findViewById(R.id.widget_note);
		assertEquals(title, text(item, R.id.widget_title));
		assertEquals(category, text(item, R.id.widget_category));
		assertEquals(body, text(item, R.id.widget_body));
		assertTrue(text(item, R.id.widget_date).length() > 0);
		assertEquals(View.VISIBLE, item.findViewById(R.id.widget_star).getVisibility());
		assertEquals(color, ((ColorDrawable) item.findViewById(R.id.widget_title_box).getBackground()).getColor());
		// a launcher marks its rows as collection items, which lets their fill-in intents work
		RemoteViews rv = (RemoteViews) widget.getItemAtPosition(0);
		assertEquals(listId == R.id.widget_list_view ? R.layout.widget_list_item : R.layout.widget_stack_item, rv.getLayoutId());
		rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
		// Reapplying with the flag set lets the row's fill-in intent reach the click.
		rv.reapply(app, item);
		View tap = item;
		while (tap.getParent() != widget) tap = (View) tap.getParent();
		widget.performItemClick(tap, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The intent the tapped row started.
		return shadowOf(app).getNextStartedActivity();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static ContentValues star() {
		ContentValues v = new ContentValues();
		v.put("starred", 1);
		return v;
	}
}
