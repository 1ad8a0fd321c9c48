/*
 * Background task that asks CouchDatabase to update the revision of one item, keyed by a node ID.
 * An ID equal to "log" in any letter case is skipped, while a null ID still runs the update.
 */
package com.lorririo.provider;

import android.os.AsyncTask;
import android.util.Log;

import com.lorririo.test.Config;

import org.codehaus.jackson.JsonNode;

final class UpdateRevAT extends AsyncTask<Void, Void, Boolean> {
	private final CouchDatabase localTouchDb;
	private final String localNodeID;
	private final String localTag;
	final JsonNode localItem;

	UpdateRevAT(final CouchDatabase tDb, final String nodeID, final String tag, final JsonNode item) {
		localTouchDb = tDb;
		localNodeID = nodeID;
		localTag = tag;
		localItem = item;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		Boolean ret = false;
		try {
			// the "log" node is not revised
			if( localNodeID != null ) {
				if( localNodeID.compareToIgnoreCase("log") != 0 ) {
					if (Config.D) Log.d(localTag, ".doInBackground - updateRevision");
					localTouchDb.updateRevision(localItem,localNodeID);
				}
			} else {
				if (Config.D) Log.d(localTag, ".doInBackground - updateRevision");
				localTouchDb.updateRevision(localItem,localNodeID);
			}
			// The result is true even when the "log" node is skipped; it is false only if
			// updateRevision throws.
			ret = true;
		} catch (Exception e) {
			if (e.getMessage() != null) {
				Log.e("InsertNotesItemAT",e.getMessage());
			}
		}
		return ret;
	}
}
