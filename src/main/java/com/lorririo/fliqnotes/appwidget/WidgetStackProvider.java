/*
 * Drives the stack-style home-screen widget. onUpdate builds one RemoteViews per widget id, fills
 * its stack view through WidgetService and gives every item a shared broadcast template that
 * points back at this provider. When an item is clicked, that broadcast comes back to onReceive
 * with ACTION_VIEW. onReceive turns the note id and category extras into content URIs and starts
 * an activity to view or edit the note, depending on the direct-edit setting. onDeleted clears the
 * preferences saved for each removed widget through WidgetStackConfig.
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

//====================================================================================
// LIFECYCLE onReceive opens the clicked note in view or edit mode
// LIFECYCLE onUpdate binds each widget to WidgetService and sets the click template
//======================================================================================
public class WidgetStackProvider extends AppWidgetProvider {
	static final String TAG = "WidgetStackProvider";

    /**
     * Extra key for the clicked note's row id, read as a long; onReceive uses 0 when the extra is
     * absent.
     */
    public static final String NOTE_ID = "com.lorririo.fliqnotes.appwidget.NOTE_ID";

    /**
     * Extra key for the clicked note's category, read as a string and passed to buildCategoryUri.
     */
    public static final String CATEGORY_ID = "com.lorririo.fliqnotes.appwidget.CATEGORY_ID";
	
	//===================================================================================
    // LIFECYCLE METHOD onReceive is called when a broadcast is recieved
    //===================================================================================
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Config.V) {
			Log.e(TAG,".onReceive "+intent.toString());
		}
		
		String action = intent.getAction();
		// Only the click template's ACTION_VIEW is handled here; the standard widget broadcasts
		// fall through to super.onReceive, which sends them on to onUpdate, onDeleted and the
		// other callbacks.
		if (action.equals(Intent.ACTION_VIEW) == true) {
            long noteId = intent.getLongExtra(NOTE_ID,0);
            String category = intent.getStringExtra(CATEGORY_ID);

			Uri     noteUri = NotesContract.Notes.buildNoteUri(Long.toString(noteId));
			Uri		catUri = NotesContract.Categories.buildCategoryUri( category );
            Intent    viewIntent;
            // The same note URI opens editable with ACTION_EDIT or read-only with ACTION_VIEW,
            // chosen by the direct-edit setting.
            if(SettingsActivity.getDirectEdit(context)) {
                viewIntent = new Intent(Intent.ACTION_EDIT, noteUri);
            } else {
                viewIntent = new Intent(Intent.ACTION_VIEW, noteUri);
            }
	        // A broadcast receiver has no task of its own, so NEW_TASK is required for
	        // startActivity from this context; CLEAR_TASK also drops any activities already in
	        // that task, so the note screen starts fresh.
	        viewIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
	        // The category goes to the opened screen as a parcelable URI under an app-specific
	        // extra key.
	        viewIntent.putExtra( "com.lorririo.fliqnotes.extra.CATEGORY", catUri );
            context.startActivity(viewIntent);
		}
		super.onReceive(context, intent);
	}

	//===================================================================================
    // LIFECYCLE
    //===================================================================================
	@Override
	public void onUpdate( Context context, AppWidgetManager manager, int[] widgetIds ) {
		if (Config.V) {
			Log.e(TAG,".onUpdate length="+widgetIds.length);
		}
		// Each widget id gets its own RemoteViews and its own adapter intent.
		for (int i=0; i<widgetIds.length;i++) {
			if (Config.V) {
				Log.e(TAG,".onUpdate updating="+widgetIds[i]);
			}
            Intent widgetFactoryIntent = new Intent(context, WidgetService.class);
            widgetFactoryIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetIds[i]);
            // Intent.filterEquals ignores extras, so storing the whole intent as its data URI
            // makes the adapter intent differ per widget id; otherwise the system could serve
            // every widget from one factory.
            widgetFactoryIntent.setData(Uri.parse(widgetFactoryIntent.toUri(Intent.URI_INTENT_SCHEME)));
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_stack);
            // Binds the stack view to WidgetService, which builds a WidgetRemoteViewsFactory from
            // this intent to supply the items.
            views.setRemoteAdapter(widgetIds[i], R.id.widget_stack_view, widgetFactoryIntent);
            if (Config.V) {
                Log.e(TAG, ".onUpdate setting empty view " + widgetIds[i]);
	        }

			// empty_stack_view is shown in place of the stack while the adapter reports no items.
			views.setEmptyView(R.id.widget_stack_view, R.id.empty_stack_view);

            // Here we setup the pending intents for if a list item on the
            // widget is clicked
            Intent viewIntent = new Intent(context, WidgetStackProvider.class);
            viewIntent.setAction(Intent.ACTION_VIEW);
            viewIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetIds[i]);
            widgetFactoryIntent.setData(Uri.parse(widgetFactoryIntent.toUri(Intent.URI_INTENT_SCHEME)));
            // The broadcast's identity does not depend on the widget id, so with request code 0
            // every widget shares one PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras
            // on each pass.
            PendingIntent viewPendingIntent = PendingIntent.getBroadcast(context, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Item views supply fill-in intents that are merged into this template on click, which
            // is how NOTE_ID and CATEGORY_ID reach onReceive.
            views.setPendingIntentTemplate(R.id.widget_stack_view, viewPendingIntent);
			if (Config.V) {
				Log.e(TAG,".onUpdate calling manager for update="+widgetIds[i]);
			}
            // Nothing built above reaches the home screen until this call pushes the views for
            // this id.
            manager.updateAppWidget( widgetIds[i], views );
		}
		super.onUpdate(context, manager, widgetIds);
	}

	//===================================================================================
    // LIFECYCLE
    //===================================================================================
	@Override
	public void onEnabled( Context context) {
		super.onEnabled(context);
	}
	
	//===================================================================================
    // LIFECYCLE
    //===================================================================================
	@Override
	public void onDisabled( Context context) {
		super.onDisabled(context);
	}
	
	//===================================================================================
    // LIFECYCLE
    //===================================================================================
	@Override
	public void onDeleted(Context context, int[] widgetIds) {
		// The widgets are gone from the home screen, so their saved category and style go too.
		for (int i=0; i<widgetIds.length;i++)
			WidgetStackConfig.deleteWidgetPreferences(context, widgetIds[i]);
		super.onDeleted(context, widgetIds);
	}
	
	
}
