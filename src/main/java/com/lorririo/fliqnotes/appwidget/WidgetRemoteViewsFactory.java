/*
 * Supplies the rows of one widget's note collection for WidgetService. The constructor takes the
 * widget id from the service intent, and onCreate loads that widget's saved category and queries
 * its notes once. The framework then calls getCount and getViewAt for each row, and calls
 * onDataSetChanged to rerun the query. Each row's layout follows the widget's saved style, its
 * header is tinted with the category color, and its fill-in intent tells WidgetListProvider which
 * note was tapped. onDestroy closes the cursor.
 */
package com.lorririo.fliqnotes.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.SettingsActivity;
import com.lorririo.provider.NotesContract;
import com.lorririo.test.Config;
import com.lorririo.util.UIUtils;

class WidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
	static final String TAG = "WidgetRemoteViewsFactory";
	private Context mContext;
	private Cursor mCursor;
	private int mAppWidgetId;
	/**
	 * Read once in onCreate; a category saved later is picked up only when a new factory is
	 * created.
	 */
	private String mCategoryId; // Constant for the widget lifetime

	public WidgetRemoteViewsFactory(Context context, Intent intent) {
		mContext = context;
		mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}

	@Override
	public void onCreate() {
		if (Config.V)
			Log.v(TAG, ".onCreate " + mAppWidgetId);
		// The category is stored per widget id
		mCategoryId = WidgetListConfig.loadWidgetPreferenceCategory(mContext, mAppWidgetId);
		if (Config.V)
			Log.v(TAG, ".onCreate " + mAppWidgetId + ", categoryId=" + mCategoryId);
		// A null cursor is tolerated: getCount then reports 0 rows and the widget shows its empty
		// view.
		mCursor = mContext.getContentResolver().query(NotesContract.Categories.buildNotesUri(mCategoryId), NotesQuery.PROJECTION, null,
				null, null);
		if (mCursor == null)
			Log.w(TAG, "NULL cursor in note list query for widget " + mAppWidgetId);
	}

	@Override
	public void onDestroy() {
		if (Config.V)
			Log.e(TAG, ".onDestroy " + mAppWidgetId);
		if (mCursor != null)
			mCursor.close();
		// The widget's saved category and style stay; its provider's onDeleted removes them.
	}

	@Override
	public int getCount() {
		return mCursor != null ? mCursor.getCount() : 0;
	}

	@Override
	public RemoteViews getViewAt(int position) {
		if (Config.V)
			Log.v(TAG, ".getViewAt " + mAppWidgetId + ", position=" + position);
		int layout = R.layout.widget_stack_item;
		// The style is read from preferences on each row, so every row follows the currently saved
		// style.
		String style = WidgetListConfig.loadWidgetPreferenceStyle(mContext, mAppWidgetId);
		if (style.equals(WidgetConfig.WIDGET_LIST))
			layout = R.layout.widget_list_item;
		RemoteViews rv = new RemoteViews(mContext.getPackageName(), layout);
		if (mCursor != null) {
			// moveToPosition returns false for a position outside the cursor; the row is then
			// returned with its layout's default content.
			if (mCursor.moveToPosition(position)) {
				Resources res = mContext.getResources();
				Bundle extras = new Bundle();
				extras.putLong(WidgetListProvider.NOTE_ID, mCursor.getLong(NotesQuery._ID)); // fill-in intent must say WHICH note was clicked
				extras.putString(WidgetListProvider.CATEGORY_ID, mCursor.getString(NotesQuery.CATEGORY));
				Intent intent = new Intent();
				intent.putExtras(extras);
				rv.setOnClickFillInIntent(R.id.widget_note, intent);

				String date = UIUtils.noteDateToString(mContext, mCursor.getString(NotesQuery.MODIFICATION_DATE));
				String title = mCursor.getString(NotesQuery.TITLE);
				String categoryName = mCursor.getString(NotesQuery.CATEGORY_NAME);
				// Notes without a category name are labeled with the "unfiled" string in
				// parentheses.
				if (categoryName == null || categoryName.length() == 0)
					categoryName = "(" + res.getString(R.string.unfiled) + ")";
				rv.setTextViewText(R.id.widget_title, title);
				rv.setTextViewText(R.id.widget_category, categoryName);
				rv.setTextViewText(R.id.widget_date, date);
				rv.setTextViewText(R.id.widget_body, mCursor.getString(NotesQuery.BODY));
				
				String c = mCursor.getString(NotesQuery.CATEGORY_COLOR);
				// A missing category color falls back to the unfiled color from settings;
				// Color.parseColor throws on an unparseable string.
				if (c == null || c.length() == 0)
					c = SettingsActivity.getUnfiledColor(mContext);
				int categoryColor = Color.parseColor(c);
				boolean isDark = UIUtils.isColorDark(categoryColor); // use inverse colors if its a dark color
				
				int starred = mCursor.getInt(NotesQuery.STARRED);
				// INVISIBLE rather than GONE keeps the star's space, so titles line up across
				// starred and unstarred notes.
				if (starred > 0)
					rv.setViewVisibility(R.id.widget_star, View.VISIBLE);
				else
					rv.setViewVisibility(R.id.widget_star, View.INVISIBLE);

				// setInt calls setBackgroundColor on the title box by name, since RemoteViews can
				// only invoke view methods remotely.
				rv.setInt(R.id.widget_title_box, "setBackgroundColor", categoryColor);
				if (isDark) {
					rv.setTextColor(R.id.widget_title, res.getColor(R.color.body_text_1_inverse));
					rv.setTextColor(R.id.widget_category, res.getColor(R.color.body_text_2_inverse));
					rv.setTextColor(R.id.widget_date, res.getColor(R.color.body_text_2_inverse));
				} else {
					rv.setTextColor(R.id.widget_title, res.getColor(R.color.body_text_1));
					rv.setTextColor(R.id.widget_category, res.getColor(R.color.body_text_2));
					rv.setTextColor(R.id.widget_date, res.getColor(R.color.body_text_2));
				}
			} else
				Log.w(TAG, "failed to move cursor to load widget data at position " + position);
		}
		return rv;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the framework show its default loading view.
		return null;
	}

	@Override
	public int getViewTypeCount() {
		return 1; // We treat all items as the same type
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}

	@Override
	public boolean hasStableIds() {
		return false; // the ids are positions, which shift when a note is added or deleted
	}

	@Override
	public void onDataSetChanged() {
		if (Config.V)
			Log.v(TAG, ".onDataSetChanged " + mAppWidgetId);
		// requery reruns the original query on the same cursor, so the category from onCreate
		// still applies.
		if (mCursor != null)
			mCursor.requery();
	}
	
	/**
	 * Each index constant must match the column order in PROJECTION; for example, BODY = 6 reads
	 * "noteBody" and STARRED = 7 reads "starred".
	 */
	private interface NotesQuery {
		String[] PROJECTION = { 
				"_id", 
				"category", 
				"title", 
				"modificationDate",
				"category_name",
				"category_color",
				"noteBody",
				"starred"
		};
		int _ID = 0;
		int CATEGORY = 1;
		int TITLE = 2;
		int MODIFICATION_DATE = 3;
		int CATEGORY_NAME = 4;
		int CATEGORY_COLOR = 5;
		int BODY = 6;
		int STARRED = 7;
	};
}
