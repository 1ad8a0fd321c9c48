/*
 * Runs on a background thread after a pull replication succeeds. It looks up the note by its UUID
 * through the fetch_by_master_id view. If the stored revision differs from the one the caller
 * held, it flags a conflict on the shared CouchDatabase and records the note's modified time as
 * text.
 */
package com.lorririo.provider;

import android.os.AsyncTask;
import android.util.Log;

import com.lorririo.test.Config;

import java.util.Iterator;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.ektorp.ViewQuery;
import org.ektorp.ViewResult;
import org.ektorp.ViewResult.Row;

final class CheckConflictPullRepSucessAT extends AsyncTask<Void, Void, Boolean> {
	private final CouchDatabase cdb;
	final String noteUUID;
	final String revision;
	
	CheckConflictPullRepSucessAT(CouchDatabase couchDatabase, String noteUUID, String revision)
	{
		cdb = couchDatabase;
		this.noteUUID = noteUUID;
		this.revision = revision;
	}
	
	@Override
	protected Boolean doInBackground(Void... voids) {
		try
		{
			if(Config.D)  Log.d("CouchDatabase", ".doInBackground - pullReplication - onSuccess");
			ViewQuery viewQuery = new ViewQuery().designDocId("_design/fliqnotes-local").viewName("fetch_by_master_id").key(noteUUID);
			ViewResult vr = cdb.couchDbConnector.queryView(viewQuery);
			List<Row> rows = vr.getRows();
			Iterator<Row> itr = rows.iterator();
			// Only the first row is examined; an empty result leaves the conflict fields
			// untouched.
			if(itr.hasNext()){
				Row row = itr.next();
				JsonNode item = row.getValueAsNode();
				JsonNode itemType = item.get("doctype");
				if(itemType!=null && itemType.getTextValue().equalsIgnoreCase("note_t")){
					
					String rev =item.get("_rev").getTextValue();
					// Revisions are compared ignoring case; a null on either side means no
					// conflict.
					if(rev != null && revision!= null && rev.compareToIgnoreCase(revision)!=0){
						cdb.m_bIsConflict = true;
						cdb.m_sConflictRecordDate = NotesContract.convertTimeMillisecondsToLongMonthDay(item.get("modified").getLongValue());
					}
				}
			}
			cdb.m_bIsPulling = false;
			cdb.m_sStatus = "done";
		 }
		 catch (Exception e)
		 {
			// Resets the same state as the success path, so a failed lookup never leaves pulling
			// set.
			cdb.m_bIsPulling = false;
			cdb.m_sStatus = "done";
			if(e.getMessage() != null)
			{
				Log.e("CouchDatabase", e.getMessage());
			}
		 }
		// The outcome is published through the cdb fields, not this return value.
		return false;
	}
}
