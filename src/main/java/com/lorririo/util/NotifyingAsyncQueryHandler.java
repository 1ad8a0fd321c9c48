package com.lorririo.util;

import java.lang.ref.WeakReference;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * AsyncQueryHandler that hands finished query cursors to an {@link AsyncQueryListener}. The
 * listener is held weakly; a result that arrives after it is gone is closed.
 */
public class NotifyingAsyncQueryHandler extends AsyncQueryHandler {
	private WeakReference<AsyncQueryListener> mListener;

	/**
	 * Receives the cursor of each finished query and owns it from then on.
	 */
	public interface AsyncQueryListener {
		void onQueryComplete(int token, Object cookie, Cursor cursor);
	}

	public NotifyingAsyncQueryHandler(ContentResolver resolver, AsyncQueryListener listener) {
		super(resolver);
		mListener = new WeakReference<AsyncQueryListener>(listener);
	}

	public void startQuery(int token, Uri uri, String[] projection) {
		startQuery(token, null, uri, projection, null, null, null);
	}

	/**
	 * Query for callers that do not tell results apart; the token is -1.
	 */
	public void startQuery(Uri uri, String[] projection, String selection, String[] selectionArgs, String orderBy) {
		startQuery(-1, null, uri, projection, selection, selectionArgs, orderBy);
	}

	public void startUpdate(Uri uri, ContentValues values) {
		startUpdate(-1, null, uri, values, null, null);
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		final AsyncQueryListener listener = mListener.get();
		if (listener != null) {
			listener.onQueryComplete(token, cookie, cursor);
		} else if (cursor != null) {
			cursor.close();
		}
	}
}
