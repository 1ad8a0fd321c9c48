package com.lorririo.fliqnotes.appwidget;

import android.content.Intent;
import android.widget.RemoteViewsService;

//=====================================================================================
// LIFECYCLE method onGetViewFactory returns a WidgetRemoteViewsFactory
//======================================================================================
/**
 * The service the widget binds to. For list views, this service will return a
 * WidgetRemoteViewsFactory for the list view.
 *
 */
public class WidgetService extends RemoteViewsService {
    static final String TAG = "WidgetService";
    //
    //=====================================================================================
    // LIFECYCLE METHOD onGetViewFactory
    //======================================================================================
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // A new factory is built for every bind request; it gets the application context, which
        // outlives this service, and the binding intent that carries the widget id.
        return new WidgetRemoteViewsFactory(this.getApplicationContext(), intent);
    }

}
