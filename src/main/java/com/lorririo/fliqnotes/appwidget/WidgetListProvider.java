/*
 * Home-screen provider for the list-style note widget. onUpdate binds each widget's list to
 * WidgetService and sets a broadcast template aimed back at this class. When a note row is tapped,
 * the template is merged with the row's fill-in extras and returns to onReceive as ACTION_VIEW,
 * which opens that note. onDeleted removes each removed widget's saved category and style.
 */
package com.lorririo.fliqnotes.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.SettingsActivity;
import com.lorririo.provider.NotesContract;
import com.lorririo.test.Config;

public class WidgetListProvider extends AppWidgetProvider {
	static final String TAG = "WidgetListProvider";

	/**
	 * Extra keys that the row factory puts in each row's fill-in intent and that onReceive reads
	 * back.
	 */
	public static final String NOTE_ID = "com.lorririo.fliqnotes.appwidget.NOTE_ID";
	public static final String CATEGORY_ID = "com.lorririo.fliqnotes.appwidget.CATEGORY_ID";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Config.V)
			Log.e(TAG, ".onReceive " + intent.toString());
		// Only note taps are handled here; every intent, this one included, still goes to
		// super.onReceive, which dispatches the widget update, delete, enable and disable
		// broadcasts to the methods below.
		if (intent.getAction().equals(Intent.ACTION_VIEW)) {
			// A missing note id reads as 0, which still builds a note URI.
			long noteId = intent.getLongExtra(NOTE_ID, 0);
			String categoryId = intent.getStringExtra(CATEGORY_ID);
			Uri uri = NotesContract.Notes.buildNoteUri(Long.toString(noteId));
			Uri categoryUri = NotesContract.Categories.buildCategoryUri(categoryId);
			Intent viewIntent;
			// The user's direct-edit setting decides whether the note opens for editing or for
			// viewing.
			if (SettingsActivity.getDirectEdit(context))
				viewIntent = new Intent(Intent.ACTION_EDIT, uri);
			else
				viewIntent = new Intent(Intent.ACTION_VIEW, uri);
			// A receiver has no activity task of its own, so NEW_TASK is needed; CLEAR_TASK clears
			// any existing task so the note opens on a fresh one.
			viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			viewIntent.putExtra("com.lorririo.fliqnotes.extra.CATEGORY", categoryUri);
			context.startActivity(viewIntent);
		}
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		if (Config.V)
			Log.e(TAG, ".onUpdate length=" + appWidgetIds.length);
		for (int i = 0; i < appWidgetIds.length; i++) {
			int layout = R.layout.widget_list;
			if (Config.V)
				Log.e(TAG, ".onUpdate updating=" + appWidgetIds[i]);

			Intent svcIntent = new Intent(context, WidgetService.class);
			svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
			// Intent extras are ignored when the system compares intents, so the data URI built
			// from the whole intent keeps each widget's service intent distinct.
			svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
			RemoteViews rv = new RemoteViews(context.getPackageName(), layout);
			rv.setRemoteAdapter(appWidgetIds[i], R.id.widget_list_view, svcIntent);

			// When a view is empty this view is shown. We can make it a bit more specific as
			// needed.
			
			if (Config.V)
				Log.e(TAG, ".onUpdate setting empty view "+appWidgetIds[i]);
            // Unlike the configuration screen, this update leaves the empty view with its layout's
            // default text.
            rv.setEmptyView(R.id.widget_list_view, R.id.empty_list_view);

	        // The pending intent template lets us add a new intent for each list item

	        Intent viewIntent = new Intent(context, WidgetListProvider.class);
	        viewIntent.setAction(Intent.ACTION_VIEW);
	        viewIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);
	        svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
	        PendingIntent pendingIntent = PendingIntent.getBroadcast(
					context, 
					0, 
					viewIntent, 
					PendingIntent.FLAG_UPDATE_CURRENT);
	        rv.setPendingIntentTemplate(R.id.widget_list_view, pendingIntent);

			if (Config.V)
				Log.e(TAG, ".onUpdate calling manager for update="+appWidgetIds[i]);
			appWidgetManager.updateAppWidget(appWidgetIds[i], rv);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// The widgets are gone from the home screen, so their saved category and style go too.
		for (int i = 0; i < appWidgetIds.length; i++)
			WidgetListConfig.deleteWidgetPreferences(context, appWidgetIds[i]);
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}
}
