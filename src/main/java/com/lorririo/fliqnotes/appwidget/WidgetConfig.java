/*
 * A configuration screen that lets the user pick a note category for one home-screen widget, then
 * builds and pushes that widget's first RemoteViews. The widget style is fixed by the constructor,
 * and the category list is loaded asynchronously on each resume. Tapping a row saves the choice to
 * shared preferences under a key suffixed with the widget id. Pressing OK saves the style, binds
 * the widget's collection view to WidgetService, sets the click template and empty text, and
 * returns RESULT_OK. The static load and delete helpers let the providers and the row factory read
 * or drop these per-widget settings later.
 */
package com.lorririo.fliqnotes.appwidget;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.CategoriesAdapter;
import com.lorririo.fliqnotes.ui.SettingsActivity;
import com.lorririo.provider.NotesContract;
import com.lorririo.test.Config;
import com.lorririo.util.NotifyingAsyncQueryHandler;

@SuppressWarnings("deprecation")
public class WidgetConfig extends PreferenceActivity implements NotifyingAsyncQueryHandler.AsyncQueryListener {
	static final String TAG = "WidgetConfig";
	/**
	 * Stored under the style key for each widget; the row factory picks the list item layout only
	 * for this value and the stack item layout for anything else.
	 */
	public static final String WIDGET_STACK = "stack";
	public static final String WIDGET_LIST = "list";
	/**
	 * One preferences file holds the settings of every widget; each key is a prefix plus the
	 * widget id, so widget 42 stores its category under "widget_category42".
	 */
	private static final String PREF_NAME = "com.lorririo.fliqnotes.appwidget.QuickList";
	private static final String PREF_CATEGORY = "widget_category";
	private static final String PREF_STYLE = "widget_style";
	/**
	 * Returned when no category has been saved, for example when OK is pressed before any row is
	 * tapped.
	 */
	private static final String PREF_CATEGORY_DEFAULT = "all";
	private static final String PREF_STYLE_DEFAULT = WIDGET_STACK;

	/**
	 * Stays invalid unless the launching intent carries a widget id extra; every saved key and the
	 * final update use this id.
	 */
	private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	private QuickCategoriesAdapter mAdapter;
	/**
	 * The activity closes this cursor whenever it is replaced and on pause, so a fresh one is
	 * queried on each resume.
	 */
	private Cursor mCursor;
	private NotifyingAsyncQueryHandler mHandler;

	/**
	 * Set once by the constructor; it decides which layout, collection view and provider class
	 * configureWidgetInstance uses.
	 */
	private String mStyle;
	
	
	/**
	 * The framework creates activities through a no-argument constructor, so this class is started
	 * through subclasses such as WidgetListConfig that pass a fixed style here.
	 */
	public WidgetConfig(String style) {
		super();
		if (Config.V)
			Log.e(TAG, "WidgetConfig: "+style);
		this.mStyle = style;
	}

	
	@Override
	public void onCreate(Bundle icicle) {
		if (Config.V)
			Log.e(TAG, ".onCreate");
		super.onCreate(icicle);
        // The canceled result is set first, so backing out of the screen tells the host not to add
        // the widget; only configureWidgetInstance replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.widget_config);
        findViewById(R.id.list_ok).setOnClickListener(mOnClickListener);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Without a widget id there is nothing to configure, so the activity closes with the
        // canceled result set above.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
		if (Config.D)
			Log.d(TAG, ".onCreate appWidgetId=" + mAppWidgetId);
        // The adapter starts without a cursor; rows appear once onQueryComplete hands it the query
        // result.
        mAdapter = new QuickCategoriesAdapter(this, CategoriesAdapter.MODE_CATEGORY_FILTER);
        setListAdapter(mAdapter);
        ListView lv = getListView();
        // Single choice mode lets configureWidgetInstance read the tapped row back through
        // getCheckedItemPosition.
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
	}

    @Override
    public void onResume() {
		if (Config.V)
			Log.v(TAG, ".onResume");
        super.onResume();
        // The query reruns on every resume because onPause closes the previous cursor; categories
        // come back sorted by name, ascending.
        mHandler.startQuery(NotesContract.Categories.CONTENT_URI, CategoriesAdapter.CategoriesQuery.PROJECTION, null, null, "category ASC");
    }

    public void onPause() {
		if (Config.V)
			Log.v(TAG, ".onPause");
        super.onPause();
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		if (Config.V)
			Log.v(TAG, ".onQueryComplete");
        // The old cursor is closed before the new one is adopted, so a query that completes twice
        // leaves only one cursor open.
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
        mCursor = cursor;
        mAdapter.changeCursor(mCursor);
	}
	
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
	        configureWidgetInstance();
		}
	};
	

	/*
	 * Create a widget instance based on the current settings.
	 * Respect various parameters such as style and category.
	 */
	
	void configureWidgetInstance() {
		// The style is saved here as well as on row taps, so a widget configured without tapping
		// any row still has its style stored.
		saveWidgetPreferenceStyle(this, mAppWidgetId, mStyle);
		if (mStyle.equals(WIDGET_STACK)) {
			if (Config.V)
				Log.e(TAG, ".configureWidgetInstance STACK "+mAppWidgetId);
			configureWidgetInstance(R.layout.widget_stack, R.id.widget_stack_view, R.id.empty_stack_view, WidgetStackProvider.class);
		} else {
			if (Config.V)
				Log.e(TAG, ".configureWidgetInstance LIST "+mAppWidgetId);
			configureWidgetInstance(R.layout.widget_list, R.id.widget_list_view, R.id.empty_list_view, WidgetListProvider.class);
		}
        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
	}
	
	/**
	 * Builds the widget's RemoteViews from the given layout, collection view, empty view and
	 * provider class, then pushes them for mAppWidgetId.
	 */
	void configureWidgetInstance(int layout, int listViewId, int emptyViewId, Class<?> widgetClass) {
		if (Config.V)
			Log.e(TAG, ".onUpdate configureWidgetInstance "+layout);

		// Here we setup the a pending intent template. Individuals items of a collection 
        // cannot set up their own pending intents. Instead, the collection as a whole can 
        // set up a pending intent template, and the individual items can set a fillInIntent
        // to create unique behavior on an item to item basis.

        Intent svcIntent = new Intent(this, WidgetService.class);
        svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // Intent extras are ignored when the system compares intents, so the intent's own URI form
        // is set as its data to make each widget's service intent distinct and give it its own row
        // factory.
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        RemoteViews rv = new RemoteViews(getPackageName(), layout);

        rv.setRemoteAdapter(mAppWidgetId, listViewId, svcIntent);

		// When a view is empty this view is shown. We can make it a bit more specific as
		// needed.
		
		if (Config.V)
			Log.e(TAG, ".onUpdate setting empty view "+mAppWidgetId);
        rv.setEmptyView(listViewId, emptyViewId);

        // The checked row decides the empty-view text: the All, Starred and Unfiled positions use
        // fixed titles, and any other row reads the category name from the adapter's cursor.
        int pos = getListView().getCheckedItemPosition();
        if (pos == CategoriesAdapter.ALL_ITEM_POSITION)
        		rv.setTextViewText(emptyViewId, getString(R.string.widget_empty_with_category, getString(R.string.all_notes_title)));
        else if (pos == CategoriesAdapter.STARRED_ITEM_POSITION)
        		rv.setTextViewText(emptyViewId, getString(R.string.widget_empty_with_category, getString(R.string.starred_notes_title)));
        else if (pos == CategoriesAdapter.UNFILED_ITEM_POSITION)
        		rv.setTextViewText(emptyViewId, getString(R.string.widget_empty_with_category, getString(R.string.unfiled)));
        else {
			// If the adapter returns no cursor for the row, the layout's own empty text is left in
			// place.
			Cursor c = (Cursor)mAdapter.getItem(pos);
			if (c != null) {
				String categoryName = c.getString(CategoriesAdapter.CategoriesQuery.CATEGORY_NAME);
				rv.setTextViewText(emptyViewId, getString(R.string.widget_empty_with_category, categoryName));
			}
        }
        // Taps on list items are broadcast to the provider class as ACTION_VIEW; the fill-in
        // intent of each row adds the note and category extras.
        Intent viewIntent = new Intent(this, widgetClass);
        viewIntent.setAction(Intent.ACTION_VIEW);
        viewIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // With FLAG_UPDATE_CURRENT, an existing matching PendingIntent is kept but takes the
        // extras of this new intent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
				this, 
				0, 
				viewIntent, 
				PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setPendingIntentTemplate(listViewId, pendingIntent);

		if (Config.V)
			Log.e(TAG, ".onUpdate calling manager for update="+mAppWidgetId);
        AppWidgetManager.getInstance(this).updateAppWidget(mAppWidgetId, rv);
	}
	
	
	/**
	 * Category list adapter that draws a color swatch beside each category name, sized to follow
	 * the list text size.
	 */
	private class QuickCategoriesAdapter extends CategoriesAdapter {
		private Activity mActivity;
		
		public QuickCategoriesAdapter(Activity activity, int categoryMode) {
			super(activity, categoryMode);
			mActivity = activity;
		}
		
		/*
		 * Here we customized our categories list to include the category's color next to the name
		 */
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			float textSize = SettingsActivity.getTextSizeList(mActivity);
			
			TextView textView = (TextView)view.findViewById(android.R.id.text1);
			textView.setTextSize(textSize);
			// Shown text size comes from settings, and the icon below scales from the same value.
			textView.setText(cursor.getString(CategoriesAdapter.CategoriesQuery.CATEGORY_NAME));
			
			// Scale the icon view based on the text size
			
			int pixels = (int)(mActivity.getResources().getDisplayMetrics().density * textSize * 1.5);
			
			// With a density of 2.0 and a text size of 16, the swatch is 2.0 * 16 * 1.5 = 48
			// pixels square.
			ImageView imageView = (ImageView)view.findViewById(android.R.id.icon1);
			int color = Color.DKGRAY;
			// A null or empty color falls back to dark gray; Color.parseColor throws
			// IllegalArgumentException on a string it cannot parse.
			String c = cursor.getString(CategoriesAdapter.CategoriesQuery.CATEGORY_COLOR);
			if (c != null && c.length() != 0) {
				color = Color.parseColor(c);
			}
			// The layout params are changed in place, so the new size applies on the next layout
			// pass of the row.
			imageView.getLayoutParams().height = pixels;
			imageView.getLayoutParams().width = pixels;
			imageView.setImageDrawable(new ColorDrawable(color));
			imageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Maps the tapped row to a category id: "all", "starred" or "0" for the three fixed rows, or
	 * the category's UUID for other rows. The id is saved at once, and the row factory later uses
	 * it to build its notes query.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (Config.V)
			Log.v(TAG, ".onItemClick position="+position);
		String categoryId = PREF_CATEGORY_DEFAULT;
		if (position == CategoriesAdapter.ALL_ITEM_POSITION)
			categoryId = "all";
		else if (position == CategoriesAdapter.STARRED_ITEM_POSITION)
			categoryId = "starred";
		else if (position == CategoriesAdapter.UNFILED_ITEM_POSITION)
			categoryId = "0";
		else {
			Cursor c = (Cursor)mAdapter.getItem(position);
			if (c != null) {
				categoryId = c.getString(CategoriesAdapter.CategoriesQuery.CATEGORY_UUID);
			}
		}
		if (Config.D)
			Log.d(TAG, ".onListItemClick widget category="+categoryId);
		saveWidgetPreferenceCategory(this, mAppWidgetId, categoryId);
		saveWidgetPreferenceStyle(this, mAppWidgetId, mStyle);
		// Checking the row is what configureWidgetInstance reads to choose the empty-view text.
		getListView().setItemChecked(position, true);
		
        // Only visible rows exist as child views, so getChildAt returns null past them; each row
        // is cleared before the tapped one is highlighted.
        for (int i=0; i < l.getCount(); i++) {
        		View row = l.getChildAt(i);
        		if (row != null)
        			row.setBackgroundColor(Color.TRANSPARENT);
        }
        
        int color = Color.rgb(0, 0x99, 0xcc); // Holo blue
        v.setBackgroundColor(color);
	}
	
	/**
	 * commit writes synchronously before returning; its success flag is not checked.
	 */
	void saveWidgetPreferenceCategory(Context c, int appWidgetId, String categoryId) {
		if (Config.V)
			Log.v(TAG, ".saveWidgetPreferenceCategory "+appWidgetId+","+categoryId);
		SharedPreferences.Editor ed = c.getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
		ed.putString(PREF_CATEGORY+appWidgetId, categoryId);
		ed.commit();
	}
	
	/**
	 * Returns "all" when this widget has no saved category.
	 */
	public static String loadWidgetPreferenceCategory(Context c, int appWidgetId) {
		if (Config.V)
			Log.v(TAG, ".loadWidgetPreferenceCategory "+appWidgetId);
		SharedPreferences prefs = c.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		String result = prefs.getString(PREF_CATEGORY+appWidgetId, null);
		if (result == null)
			result = PREF_CATEGORY_DEFAULT;
		return result;
	}
	
	void saveWidgetPreferenceStyle(Context c, int appWidgetId, String style) {
		if (Config.V)
			Log.v(TAG, ".saveNoteListPreference "+appWidgetId+","+style);
		SharedPreferences.Editor ed = c.getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
		ed.putString(PREF_STYLE+appWidgetId, style);
		ed.commit();
		if (Config.V)
			Log.v(TAG, ".saveWidgetPreferenceStyle "+appWidgetId+","+style);
	}
	
	/**
	 * Returns the stack style when none is saved, so the row factory then uses the stack item
	 * layout.
	 */
	public static String loadWidgetPreferenceStyle(Context c, int appWidgetId) {
		SharedPreferences prefs = c.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		String result = prefs.getString(PREF_STYLE+appWidgetId, null);
		if (result != null) {
			if (Config.V)
				Log.v(TAG, ".loadWidgetPreferenceStyle "+appWidgetId+","+result);
		} else
			result = PREF_STYLE_DEFAULT;
		return result;
	}
	
	/**
	 * Both keys are removed together; WidgetListProvider.onDeleted calls this for each removed
	 * widget.
	 */
	static void deleteWidgetPreferences(Context c, int appWidgetId) {
		if (Config.V)
			Log.v(TAG, ".deleteNoteListPreference "+appWidgetId);
		SharedPreferences.Editor ed = c.getSharedPreferences(PREF_NAME, MODE_PRIVATE).edit();
		ed.remove(PREF_CATEGORY+appWidgetId);
		ed.remove(PREF_STYLE+appWidgetId);
		ed.commit();
	}
}
