/*
 * Finishes a pull replication in the background. For each view query it reads the view through the
 * CouchDatabase connector and hands every row whose doctype is note_t or category_t, in any letter
 * case, to onDataTypeMatch. It then calls onBgCleanup and, unless the sync token is marked
 * expired, stores the current time as the last sync. TouchPullReplicator supplies the callbacks
 * and the database; onFinally runs on every exit, and onPoster receives the result on the UI
 * thread.
 */
package com.lorririo.provider;

import android.os.AsyncTask;
import android.util.Log;

import com.lorririo.fliqnotes.ui.SettingsActivity;
import com.lorririo.test.Config;

import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.ektorp.ViewQuery;
import org.ektorp.ViewResult;

final class PullRepoSuccessAT extends AsyncTask<Void, Void, Boolean> {
	private final TouchPullReplicator pullRepoAT;
	private final List<ViewQuery> viewQueries;

	public PullRepoSuccessAT(final TouchPullReplicator pullRepoAT,
			final List<ViewQuery> viewQueries) {
		this.pullRepoAT = pullRepoAT;
		this.viewQueries = viewQueries;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Boolean doInBackground(Void... params) {
		// Stays false if any query, callback or settings call throws; the exception is logged only
		// when it has a message.
		Boolean ret = false;
		try {
			if (Config.D) Log.d("CouchDatabase", ".doInBackground - pullReplication - onSuccess");
			
			if(  viewQueries != null ) {
				for(int j=0;j<viewQueries.size();j++) {
					ViewResult result = pullRepoAT.getCdb().couchDbConnector.queryView(viewQueries.get(j));
					final List<ViewResult.Row> rows = result.getRows();
					Iterator<ViewResult.Row> itr = rows.iterator();
					while( itr.hasNext() ) {
						ViewResult.Row row = itr.next();
						JsonNode item = row.getValueAsNode();
						// Protect against unknown Server Data Types...only handle note_t, category_t
						JsonNode itemType = item.get("doctype"); 
						// Rows whose value has no doctype field are skipped.
						if( itemType != null &&  
							( itemType.getTextValue().equalsIgnoreCase("note_t") ||
							  itemType.getTextValue().equalsIgnoreCase("category_t") )
						) {
							pullRepoAT.onDataTypeMatch(item);
						}
					}
				}
			}
			
			pullRepoAT.onBgCleanup();
			
			if( SettingsActivity.getTokenExpired(pullRepoAT.getCdb().m_context) == false ) {
				// database was successfully syncd, update the last sync date
				SettingsActivity.setLastSync(pullRepoAT.getCdb().m_context, System.currentTimeMillis());
			}

            ret = true;
			
		} catch(Exception e) {
			// m_bIsPulling is cleared here only on failure; onFinally runs after either path.
			pullRepoAT.getCdb().m_bIsPulling = false;
			if (e.getMessage() != null) {
				pullRepoAT.getCdb().cdblog("CouchDatabase","e", "cloud sync exception: " + e.getMessage());
				Log.e("CouchDatabase",e.getMessage());
			}
		} finally {
			pullRepoAT.onFinally();
		}
		return ret;
	}

	@Override
	protected void onPostExecute(final Boolean ret) {
		pullRepoAT.onPoster(ret);
	}
}
