package com.lorririo.fliqnotes.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.HomeActivity;
import com.lorririo.fliqnotes.ui.SpeechActivity;
import com.lorririo.provider.NotesContract;
import com.lorririo.test.Config;

/**
 * Home-screen widget with three buttons: open the app, add a typed note, and add a voice note.
 */
public class QuickBar extends AppWidgetProvider {
	private static final String TAG = "QuickBar";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        final int count = appWidgetIds.length;
		if (Config.V)
			Log.v(TAG, ".onUpdate quick bar count=" + count);
        // Every widget instance gets the same three click targets; only the id being updated
        // differs.
        for (int i = 0; i < count; i++) {
            int appWidgetId = appWidgetIds[i];

            // Create an intent to just launch the app
            Intent intent = new Intent(context, HomeActivity.class);
            PendingIntent launchPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            // Create an intent to launch the app directly into add new note mode
            intent = new Intent(Intent.ACTION_INSERT, NotesContract.Notes.CONTENT_URI);
            // All three share request code 0, but the intents differ in component or action, so
            // each one yields its own PendingIntent.
            PendingIntent addNotePendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

            // Create an intent to launch speech activity directly
            intent = new Intent(context, SpeechActivity.class);
            PendingIntent addVoicePendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            
            // Get the layout for the App Widget and attach an on-click listener
            // to the button
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_quick_bar);
			if (Config.V)
				Log.v(TAG, ".onUpdate got views " + views.describeContents());
            views.setOnClickPendingIntent(R.id.quick_bar_launch, launchPendingIntent);
            views.setOnClickPendingIntent(R.id.quick_add_note, addNotePendingIntent);
            views.setOnClickPendingIntent(R.id.quick_add_voice, addVoicePendingIntent);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
