/*
 * Keeps the notes and categories held by the app's content provider in step with a local TouchDB
 * database that replicates one-shot to and from a remote CouchDB at a URL built from settings.
 * startTouchDB creates the static server, installs the HTTP client factory and registers the map
 * views; startEktorp and InitTouchDbAT then open the connector, and startReplications runs the
 * first pull. Pulled note_t and category_t documents are merged into local rows by the
 * CompareFrmCloudToDevice methods. The device-to-cloud methods build JSON documents and write them
 * through small async tasks, and the insert and update tasks then start UpdateRevAT. The flags
 * m_bIsPulling, m_bIsPushing and m_bIsLocked gate new pulls, pushes and starts, and only
 * InitTouchDbAT assigns the connector, so queries made before it has run throw and are swallowed
 * by the callers' catch blocks.
 */
package com.lorririo.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.couchbase.touchdb.TDDatabase;
import com.couchbase.touchdb.TDServer;
import com.couchbase.touchdb.TDView;
import com.couchbase.touchdb.TDViewMapBlock;
import com.couchbase.touchdb.TDViewMapEmitBlock;
import com.couchbase.touchdb.ektorp.TouchDBHttpClient;
import com.couchbase.touchdb.router.TDURLStreamHandlerFactory;
import com.couchbase.touchdb.support.HttpClientFactory;
import com.lorririo.fliqnotes.FliqNotesApp;
import com.lorririo.fliqnotes.ui.BaseActivity;
import com.lorririo.fliqnotes.ui.SettingsActivity;
import com.lorririo.test.Config;
import com.lorririo.util.HTTPClient;
import com.lorririo.util.NotesSyncEktorpAsyncTask;
import com.lorririo.util.OAuthHelper;
import com.lorririo.util.UIUtils;
import com.lorririo.util.Utilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;
import org.ektorp.CouchDbConnector;
import org.ektorp.CouchDbInstance;
import org.ektorp.DbAccessException;
import org.ektorp.ReplicationCommand;
import org.ektorp.UpdateConflictException;
import org.ektorp.ViewQuery;
import org.ektorp.ViewResult;
import org.ektorp.http.HttpClient;
import org.ektorp.impl.StdCouchDbInstance;

/**
 * Instance fields hold the context, connector, replication commands and sync flags. server,
 * httpClient and mMSHttpClient are static, so every instance shares one TouchDB server and each
 * new instance replaces the token-check client.
 */
public class CouchDatabase {
	/**
	 * Soft-delete key: a deletion is sent as an ordinary update that sets this boolean to true,
	 * and a pulled document with it set makes the matching local row be deleted; only
	 * removeNotesItem really deletes a document.
	 */
	public static final String ISDELETED = "isdeleted";
	/**
	 * Local TouchDB database name; startReplications pairs it with mCDBURL as source and target,
	 * and DeleteDbAT deletes or clears it.
	 */
	public static final String DATABASE_NAME = "fliqnotes-sync";
	/**
	 * Every ViewQuery names this design document id, while startTouchDB registers the views under
	 * dDocName plus the view name, e.g. fliqnotes-local/fetch_by_master_id, which is what queries
	 * on this id reach.
	 */
	public static final String dDocId = "_design/fliqnotes-local";
	public static final String dDocName = "fliqnotes-local";
	
	static final String TAG = "CouchDatabase";
	
	/**
	 * Static TouchDB server, created afresh by each startTouchDB and closed by Stop;
	 * setDefaultHTTPClient and the clear command of DeleteDbAT need it non-null.
	 */
	protected static TDServer server;
	/**
	 * Ektorp client routed through the TouchDB server; startEktorp shuts down the previous one
	 * before replacing it, and Stop shuts it down.
	 */
	protected static HttpClient httpClient = null;
	/**
	 * Client for the token check in pullReplication; it is static, yet every constructor call
	 * reassigns it.
	 */
	protected static HTTPClient mMSHttpClient = null;
	
	/**
	 * Context for content-provider calls and settings; the pull and delete paths cast it to
	 * BaseActivity for UI refreshes, so it must be such an activity when they run. setContext
	 * swaps it.
	 */
	protected Context m_context;
	/**
	 * Assigned only by InitTouchDbAT, so it stays null until startTouchDB has gone through
	 * startEktorp.
	 */
	protected CouchDbConnector couchDbConnector;
	protected CouchDbInstance dbInstance;
	/**
	 * Read by status(): checkConflict resets it to an empty string, and CheckConflictAT sets it to
	 * done when its pull fails.
	 */
	protected String m_sStatus = "";

	/**
	 * Built by startReplications as one-shot, non-continuous commands: push copies the local
	 * database to mCDBURL and pull copies the other way. Both are null until then.
	 */
	protected ReplicationCommand pushReplicationCommand;
	protected ReplicationCommand pullReplicationCommand;
	/**
	 * Set at the start of startTouchDB so a second call is refused, cleared on an IOException
	 * there and by Stop; cdblog writes nothing while it is false.
	 */
	protected boolean m_CouchStarted;
	/**
	 * Guards pushReplication against overlapping pushes; PushReplicationAT clears it on success
	 * and on failure.
	 */
	protected boolean m_bIsPushing;
	/**
	 * True while a pull runs: startReplications, pullReplication and checkConflict set it, and the
	 * pull tasks clear it when they finish or fail, so a second pull is refused in between.
	 */
	protected boolean m_bIsPulling;
	/**
	 * Raised by startTouchDB and cleared by its finally block and by startReplications.
	 */
	protected boolean m_bIsStartingDB;
	/**
	 * Blocks startTouchDB and pullReplication while set; it is raised during a push, a database
	 * delete or clear, a category upload and the doc-type migration.
	 */
	protected boolean m_bIsLocked = false;
	/**
	 * Cleared by each checkConflict call.
	 */
	protected boolean m_bIsConflict;
	protected String m_sConflictRecordDate;
	/**
	 * Remote database URL: the scheme from checkSSL, then host:port/userId from settings. It is
	 * empty until startTouchDB builds it, and serves as push target and pull source.
	 */
	protected String mCDBURL = "";
	/**
	 * Cached device log document; null until InitLogNodeAT finds one, after which cdblog adds
	 * entries to this node and writes it back.
	 */
	protected JsonNode mLogNode = null;
	/**
	 * Apache client handed to TouchDB by the factory from setDefaultHTTPClient; setting it to null
	 * makes the next factory call build and validate a new one.
	 */
	protected DefaultHttpClient mHttpClient = null;
	
	private static final int CLOUD_SYNC_REQUEST = 2;

	/**
	 * Created in the constructor, so it posts to the Looper of the constructing thread; it runs
	 * SyncLocalDataToCloud five minutes after the first pull.
	 */
	private Handler mSyncLocalDataHandler = null;
	/**
	 * Schedules mDoResetCookie 180 s after each new mHttpClient is built.
	 */
	private Handler mResetCookieHandler = null;
	private Runnable mDoResetCookie;
	
	/**
	 * View names, some with JavaScript map bodies. startTouchDB registers Java map blocks for
	 * seven of the names, and there fetch_note_categories and fetch_notes emit device_id only for
	 * category_t and note_t documents.
	 */
	public static final String fetchAllRecords = "fetch_all_records";
	public static final String fetchAllRecordsFunction = "function(doc) { emit( doc.doctype, doc ); }";
	public static final String fetchByNoteSummary = "fetch_by_summary";
	public static final String fetchByNoteSummaryFunction = "function(doc) { emit( doc.summary, doc ); }";
	public static final String fetchByCategoryName = "fetch_by_category_name";
	public static final String fetchByCategoryNameFunction = "function(doc) { emit( doc.category, doc ); }";
	public static final String fetchNoteCategories = "fetch_note_categories";
	public static final String fetchNotes = "fetch_notes";
	public static final String fetchKVPairs = "fetch_kvpairs";
	public static final String fetchKVPairsFunction = "function(doc) { if (doc.doctype =='dictionary') { emit( doc.name, doc.Id ); }}";
	public static final String fetchByMasterID = "fetch_by_master_id";
	public static final String fetchByMasterIDFunction = "function(doc) { emit( doc._id, doc ); }";
	public static final String fetchByDocType = "fetch_by_doctype";
	public static final String fetchByDocTypeFunction = "function(doc) { emit( doc.doctype, doc ); }";
	public static final String fetchByDeviceID = "fetch_by_deviceid";
	public static final String fetchByDeviceIDFunction = "function(doc) { emit( doc.device_id, doc ); }";
	
	/**
	 * Must run on a thread with a Looper, because both Handlers bind to the calling thread;
	 * TouchDB itself is not started here but waits for startTouchDB.
	 */
	public CouchDatabase(Context c) {
		// Register TouchDB with the default URL handling mechanism
		TDURLStreamHandlerFactory.registerSelfIgnoreError();

		// Drops mHttpClient so that the next request through the TouchDB factory builds a fresh
		// client and repeats the token check; the shutdown runs in an AsyncTask, off the thread
		// that posted the runnable.
		mDoResetCookie = new Runnable() 
		{
			public void run() 
			{
				// Clears any other pending post of this runnable, so several postings yield one
				// reset.
				CouchDatabase.this.mResetCookieHandler.removeCallbacks(CouchDatabase.this.mDoResetCookie);  // Remove from queue
				new AsyncTask<Void, Void, Boolean>()
				{
					protected Boolean doInBackground(Void...params)
					{
						Boolean bRetVal = false;
						
						try
						{
							// mHttpClient may already be null after a failed token refresh in
							// pullReplication or in the factory has shut it down.
							if (CouchDatabase.this.mHttpClient != null)
							{
								CouchDatabase.this.mHttpClient.getConnectionManager().shutdown();
								CouchDatabase.this.mHttpClient = null;
							}
							
							bRetVal = true;
						}
						catch (Exception ex)
						{
							if(ex.getMessage() != null)
								Log.e(TAG, ex.getMessage());
						}
						
						return bRetVal;
					}

					@Override
					protected void onPostExecute(Boolean result) 
					{
						if (Config.D) Log.d(TAG, ".onPostExecute - result=" + result);
						
					}
					
				}.execute();
				
			}
		}; 

		m_context = c;
		m_CouchStarted = false;
		m_bIsPulling = false;
		m_bIsStartingDB = false;
		m_bIsLocked = false;
		mMSHttpClient = new HTTPClient();
		mSyncLocalDataHandler = new Handler();
		mResetCookieHandler = new Handler();
	}

	/**
	 * Returns m_sStatus as last set by checkConflict or CheckConflictAT.
	 */
	public String status()
	{
		return m_sStatus;
	}
	
	/**
	 * Returns the conflict date field, which checkConflict resets to an empty string on every
	 * call.
	 */
	public String conflictRecordModDate()
	{
		return m_sConflictRecordDate;
	}
	  
	/**
	 * Pushes a local category edit or deletion into the cloud copy. It first looks the document up
	 * by uuid, then falls back to the category name, and it inserts a new category_t document if
	 * neither lookup finds one that lists notes in its applications. Any failure is logged, and
	 * the push request flag is raised either way.
	 */
	public void CompateNoteCategoryFromDeviceToCloud(ContentValues values, boolean bDeleteCategory)
	{
		try
		{
			// Held while the cloud documents are read and rewritten; the catch block lowers it.
			m_bIsLocked = true;
			if (Config.D) Log.d(TAG,".updateCategory - "+values.toString());
			
			String uuid = values.getAsString("uuid");
			String categoryName = values.getAsString("category");
			boolean bCategoryFound = false;
			ViewQuery viewQuery;
			ViewResult vr;
			Iterator<ViewResult.Row> itr;
			
			// An update with an empty or missing name is skipped entirely, while a deletion goes
			// ahead even without a name.
			if(bDeleteCategory || (categoryName != null && categoryName.length() > 0))
			{
				// fetch_by_master_id emits each document under its _id, so this key finds at most
				// the one document with that uuid, and only the first row is read.
				viewQuery = new ViewQuery().designDocId(dDocId).viewName(fetchByMasterID).key(uuid);
				vr = couchDbConnector.queryView(viewQuery);
	
				List<ViewResult.Row> rows = vr.getRows();
				itr = rows.iterator();
	            
				if (itr.hasNext()) 
				{
					ViewResult.Row row = itr.next();
					JsonNode item = row.getValueAsNode();

					JsonNode itemType = item.get("doctype");
					if(itemType != null)
					{
	                    if(itemType.getTextValue().equalsIgnoreCase("category_t"))
	                    {
    						// Only documents whose applications array lists notes, compared
    						// ignoring case, count as this app's categories; others under the same
    						// id are left alone.
    						JsonNode apps = item.get("applications");
	                        if(apps != null && apps.isArray())
	                        {
		                        Iterator<JsonNode> jn = apps.getElements();
		    					
		                        while(jn.hasNext())
		                        {
		        
		                        	String tx = jn.next().getTextValue();
		            
		                            if(tx.compareToIgnoreCase("notes") == 0)
		                            {
		                                // Edits the row's JSON in place, keeping its _id and _rev,
		                                // so the update goes against the revision just read.
		                                ObjectNode itemObject = (ObjectNode)item;
		            					if(values.containsKey("catmodificationDate"))
		            						itemObject.put("sys_modified", NotesContract.convertProtocolStringToTimeMilliseconds(values.getAsString("catmodificationDate")));
		            					if(values.containsKey("category"))
		            						itemObject.put("category", values.getAsString("category"));
		            					if(values.containsKey("color"))
		            						itemObject.put("categorycolor", values.getAsString("color"));
		            					// Written every time, so a false value also revives a
		            					// category that was marked deleted.
		            					itemObject.put(ISDELETED, bDeleteCategory);
		                                
		            					updateNotesItem(item, "");
		                                bCategoryFound = true;
		                            }
		                         }
	                        }
	                    }	
					}
				}					

				// No notes category exists under that uuid, for example one created on another
				// device with its own uuid, so the name is matched instead.
				if(!bCategoryFound)
				{
					viewQuery = new ViewQuery().designDocId(dDocId).viewName(fetchByCategoryName).key(categoryName);
					
			        vr = couchDbConnector.queryView(viewQuery); 
			        
					rows = vr.getRows();
					itr = rows.iterator(); 	
					
					// Every row with that name is visited: the first notes category takes the
					// local values and each later notes category is removed outright. So three
					// cloud categories named Work end as one updated document and two deletions.
					while (itr.hasNext()) 
					{
						ViewResult.Row row = itr.next();
						JsonNode item = row.getValueAsNode();
						
						JsonNode itemType = item.get("doctype");
						if(itemType != null)
						{
		                    if(itemType.getTextValue().equalsIgnoreCase("category_t"))
		                    {
        						JsonNode apps = item.get("applications");
		                        if(apps != null && apps.isArray())
		                        {
				                    Iterator<JsonNode> jn = apps.getElements();
				                    
				                    while(jn.hasNext())
				                    {
				    					String tx = jn.next().getTextValue();
				                            
				                        if(tx.compareToIgnoreCase("notes") == 0)
				                        {
				                        	if(!bCategoryFound)
				                        	{
					                            ObjectNode itemObject = (ObjectNode)item;
		    					        		if(values.containsKey("catmodificationDate"))
		    							        	itemObject.put("sys_modified", NotesContract.convertProtocolStringToTimeMilliseconds(values.getAsString("catmodificationDate")));
		    					        		if(values.containsKey("category"))
		    							        	itemObject.put("category", values.getAsString("category"));
		    								    if(values.containsKey("color"))
		    							    	    itemObject.put("categorycolor", values.getAsString("color"));
		    								    itemObject.put(ISDELETED, bDeleteCategory);
		                        	
	                                    updateNotesItem(item, "");
	                                    bCategoryFound = true;
				                        }
				                        else
				                        	removeNotesItem(item);
				                        
				                      }
				                    }
		                        }
		                    }	
						}
					}
				}
				
				// Nothing matched either way, so the local category becomes a new document;
				// ISDELETED goes into values because createNoteCategoryNode reads it from there.
				if(!bCategoryFound)
				{
					values.put(ISDELETED, bDeleteCategory);
					insertNotesItem(createNoteCategoryNode(values), "");
				}
				
			}

		}
		catch (Exception ex)
		{
			// Releases the lock taken above when a lookup or cast throws.
			m_bIsLocked = false;
			if(ex.getMessage() != null)
				Log.e(TAG, ex.getMessage());
		}
		finally
		{
			// Runs after success, failure and the empty-name skip alike.
			FliqNotesApp.setPushDataToCouch(true);
		}

	}

	/**
	 * Only swaps the context; handlers and flags keep their state.
	 */
	public void setContext(Context c)
	{
		m_context = c;
	}

	/**
	 * Pushes one local note to the cloud. It finds the document by uuid and overwrites its fields
	 * when it is a note_t, or inserts a new one when none exists. The local row id held in values
	 * under _id goes to the write task as its localNodeID.
	 */
	public void CompareNoteFrmDeviceToCloud(ContentValues values)
	{
		try
		{
			// Rows without a modification date are ignored altogether.
			String modDate = values.getAsString("modificationDate");
			if(modDate != null)
			{
				String uuid = values.getAsString("uuid");
				
				ViewQuery viewQuery = new ViewQuery().designDocId(dDocId).viewName(fetchByMasterID).key(uuid);
				ViewResult vr = couchDbConnector.queryView(viewQuery);

				List<ViewResult.Row> rows = vr.getRows();
				Iterator<ViewResult.Row> itr = rows.iterator();
				
				// A document under this uuid that is not a note_t, such as a category, leaves
				// everything unchanged, and no insert happens.
				if(itr.hasNext()) 
				{
					ViewResult.Row row = itr.next();
					JsonNode item = row.getValueAsNode();

					JsonNode itemType = item.get("doctype");
					if(itemType != null)
					{
	                    if(itemType.getTextValue().equalsIgnoreCase("note_t"))
	                    {
	                        ObjectNode itemObject = (ObjectNode)item;
	                        // Dates are converted from the provider's string form to epoch
	                        // milliseconds; starred is written as an integer.
	                        itemObject.put("created", NotesContract.convertProtocolStringToTimeMilliseconds(values.getAsString("creationDate")));
	                        itemObject.put("modified", NotesContract.convertProtocolStringToTimeMilliseconds(values.getAsString("modificationDate")));
	                        itemObject.put("summary", values.getAsString("title"));
	                        itemObject.put("body", values.getAsString("noteBody"));
	                        itemObject.put("starred", values.getAsInteger("starred"));
	                        itemObject.put("category", values.getAsString("category"));
	                        updateNotesItem(item, values.getAsString("_id"));
	                    }
					}
				}
				else if(!values.getAsString("title").equalsIgnoreCase("") || !values.getAsString("noteBody").equalsIgnoreCase(""))
				{
					insertNotesItem(createNoteNode(values), values.getAsString("_id"));
				}
			}
		}
		catch (Exception ex)
		{
			if(ex.getMessage() != null)
				Log.e(TAG, ex.getMessage());
		}
	}

	/**
	 * Applies one pulled category document to the local categories table. A row with the same uuid
	 * and revision is left alone. Otherwise the cloud values win on a deletion, a missing local
	 * revision, a non-empty localNodeID or a newer cloud generation; a newer local generation
	 * sends the local name and color back up; and an equal generation with a different name splits
	 * into two categories. With no row under that uuid, a local category with the same name is
	 * updated or deleted, and failing that a new row is inserted.
	 */
	void CompareNoteCategoryFrmCloudToDevice(JsonNode jNote, String localNodeID)
	{
		if (Config.D) Log.d(TAG, ".CompareNoteCategoryFrmCloudToDevice - category=" + jNote.toString() + " localNodeID=" + localNodeID);
		
		Cursor c = null;
		
		try {
			// Looks up the local row by the document's _id, which local rows keep in their uuid
			// column.
			c = m_context.getContentResolver().query(
					NotesContract.Categories.CONTENT_URI,
					new String[] { 
							"uuid", 
							"revision",
							"catmodificationDate", 
							"_id", 
							"category", 
							"color" },

					"categories.uuid=?",

					new String[] { jNote.get("_id").getTextValue() },

					null);

			// The return below still runs the finally block, which closes c.
			if (c != null && c.getCount() > 0 && c.moveToFirst()) 
			{
				String cloudRev = jNote.get("_rev").getTextValue();
				String localRev = c.getString(c.getColumnIndex("revision"));
				// same revision on both ends, nothing to do
				if (cloudRev.equalsIgnoreCase(localRev)) 
					return;
			}

			JsonNode deletedNode = jNote.get(ISDELETED);

			ContentValues values = new ContentValues();

			// Id 0 is the category value notes get when they have none (see
			// CompareNoteFrmCloudToDevice), so this document only carries the unfiled color into
			// settings and never becomes a row.
			if(jNote.get("_id").getTextValue().compareToIgnoreCase("0") == 0)
			{
				SettingsActivity.setUnfiledColor(m_context, jNote.get("categorycolor").getTextValue());
			}
			else
			{
				// Dates go from epoch milliseconds back to the provider's string form, and every
				// cloud write resets userOrder to an empty string.
				values.put("uuid", jNote.get("_id").getTextValue());
				values.put("revision", jNote.get("_rev").getTextValue());
				values.put("category", jNote.get("category").getTextValue());
				values.put("color", jNote.get("categorycolor").getTextValue());
				values.put("catcreationDate", NotesContract.convertTimeMillisecondsToProtocolString(jNote.get("created").getLongValue()));
				values.put("catmodificationDate", NotesContract.convertTimeMillisecondsToProtocolString(jNote.get("sys_modified").getLongValue()));
				values.put("userOrder", "");

				if (c != null && c.getCount() > 0) 
				{
					if (c.moveToFirst()) 
					{
						// A deleted cloud category removes the local row found by uuid.
						if (deletedNode != null && deletedNode.getBooleanValue()) 
						{
							m_context.getContentResolver().delete(
									NotesContract.Categories.buildCategoryUri(c
											.getString(c
													.getColumnIndex("_id"))),
									"localupdate", null);
						} 
						else 
						{
							String localRev = c.getString(c.getColumnIndex("revision"));

							// A row that never got a revision has not been synced yet, so the
							// cloud values overwrite it.
							if (localRev == null) 
							{
								values.put("localupdate", true);

								m_context
										.getContentResolver()
										.update(NotesContract.Categories
												.buildCategoryUri(c
														.getString(c
																.getColumnIndex("_id"))),
												values, null, null);
							} 
							else 
							{
								if (localRev.compareToIgnoreCase(values
										.get("revision")
										.toString()) != 0) 
								{
									// updateRevision passes a local row id here, while the pull
									// handlers pass an empty string; a non-empty id takes the
									// cloud values without comparing generations.
									if (!localNodeID.equals("")) 
									{
										values.put("localupdate", true);

										m_context
												.getContentResolver()
												.update(
														NotesContract.Categories
																.buildCategoryUri(c
																		.getString(c
																				.getColumnIndex("_id"))),
														values, null,null);

									} 
									else 
									{
										// CouchDB revisions start with a generation number. Local
										// 4-... against cloud 5-... gives 4 < 5, so the cloud copy
										// wins; 6-... against 5-... sends the local fields up
										// instead.
										long lLocalRev = getRevisionNumber(localRev);

										long lCloudRev = getRevisionNumber(values.getAsString("revision").toString());

										if (lLocalRev < lCloudRev) 
										{
											values.put("localupdate", true);

											m_context.getContentResolver().update(
															NotesContract.Categories.buildCategoryUri(c.getString(c.getColumnIndex("_id"))),
															values,null, null);

										} else if (lCloudRev < lLocalRev) 
										{
											// save local changes to cloud

											ObjectNode itemObject = (ObjectNode)jNote;

											// Copies the local name and color onto the pulled
											// document and writes it back under the pulled
											// revision.
											itemObject.put("sys_modified",
													NotesContract.convertProtocolStringToTimeMilliseconds(values
															.getAsString("catmodificationDate")));
											itemObject.put("category",
													c.getString(c
															.getColumnIndex("category")));
											itemObject.put("categorycolor",
													c.getString(c
															.getColumnIndex("color")));

											updateNotesItem(jNote, localNodeID);
										} else 
										{

											// Same generation but different revision strings. If
											// the names match, nothing happens; if they differ,
											// both survive. For example, with local Work and cloud
											// Job at generation 3, Job is added locally and in the
											// cloud under a fresh uuid, and the original uuid is
											// rewritten to Work.
											if (!values.getAsString("category").equals(
													c.getString(c.getColumnIndex("category")))) 
											{
												// The fresh uuid keeps the copied cloud category
												// from colliding with the existing row.
												values.put("uuid", UUID.randomUUID().toString());
												Uri categoryUri = m_context.getContentResolver().insert(
														NotesContract.Categories.CONTENT_URI, values);

												values.put(ISDELETED, false);
												// The new local row id, read from the insert URI,
												// goes to the insert task as its localNodeID.
												insertNotesItem(createNoteCategoryNode(values),	NotesContract.Categories.getCategoryId(categoryUri));

												ObjectNode itemObject = (ObjectNode)jNote;
												itemObject.put("sys_modified",
														NotesContract.convertProtocolStringToTimeMilliseconds(values
																.getAsString("catmodificationDate")));
												itemObject.put("category",
														c.getString(c
																.getColumnIndex("category")));
												itemObject.put("categorycolor",
														c.getString(c
																.getColumnIndex("color")));

												updateNotesItem(jNote, localNodeID);

												FliqNotesApp.setPushDataToCouch(true);
											}
										}
									}
								}
							}
						}
					}
				} 
				else 
				{
					// No row has this uuid, so the exact name is tried, so that a category created
					// separately on two devices is merged rather than duplicated.
					boolean bRecordFound = false;
					
					// try to find the exact same category on the device
					// and update the ids

					Cursor localc = m_context.getContentResolver().query(NotesContract.Categories.CONTENT_URI,
							new String[] { "color", "_id" },
							"categories.category=?",
							new String[] { values.get("category").toString() }	, null);

					// A name match takes the cloud uuid and revision through values, or is deleted
					// when the cloud copy is.
					if (localc != null && localc.getCount() > 0 && localc.moveToFirst()) 
					{
						bRecordFound = true;
						
						if (deletedNode != null&& deletedNode.getBooleanValue()) 
						{
							m_context.getContentResolver()
									.delete(NotesContract.Categories
											.buildCategoryUri(localc.getString(localc.getColumnIndex("_id"))),
											"localupdate",null);
						} 
						else 
						{
							values.put("localupdate",true);

							m_context.getContentResolver().update(NotesContract.Categories.buildCategoryUri(localc.getString(localc.getColumnIndex("_id"))),
										values, null, null);
						}
					}
					
					if(localc != null)
						localc.close();
					
					// Inserts only when nothing matched and the cloud copy is not a deletion, so
					// deleted categories never reappear locally.
					if(!bRecordFound && (deletedNode == null || !deletedNode.getBooleanValue()))
					{
						values.put("localupdate",true);
						m_context.getContentResolver().insert(NotesContract.Categories.CONTENT_URI, values);
					}
				}
			}
		} 
		catch (Exception ex) 
		{
			if (ex.getMessage() != null)
				Log.e(TAG, ex.getMessage());
		} 
		finally 
		{
			if (c != null) 
			{
				c.close();
			}
		}
  }

	/**
	 * Applies one pulled note to the local notes table. Documents with both body and summary empty
	 * are skipped, as are notes whose category is missing locally. Otherwise the local row with
	 * the same uuid is deleted, overwritten, pushed back or split, depending on the deletion flag,
	 * the revision generations and the contents. With no such row, a local note with the same
	 * title, body, category and starred value adopts the cloud values; failing that, a new row is
	 * inserted.
	 */
	void CompareNoteFrmCloudToDevice(JsonNode jNote, String localNodeID)
	{
		if (Config.D) Log.d(TAG, ".CompareNoteFrmCloudToDevice - note=" + jNote.toString() + " localNodeID=" + localNodeID);
		
		Cursor c = null;
		
		try
		{
			// Empty cloud notes are ignored, which matches the device side never inserting empty
			// notes.
			if (!jNote.get("body").getTextValue().equalsIgnoreCase("") || !jNote.get("summary").getTextValue().equalsIgnoreCase(""))
			{
				c = m_context.getContentResolver().query(
						NotesContract.Notes.CONTENT_URI,
						new String[] 
						{ 
							"uuid", 
							"revision", 
							"modificationDate",
							"_id",
							"sys_moddate",
							"category",
							"title",
							"noteBody",							
							"starred",
							"creationDate" 
						}, 
						"notes.uuid=?", 
						new String[] { jNote.get("_id").getTextValue() }, 
						null
				);
				   
				if (c != null && c.getCount() > 0 && c.moveToFirst()) 
				{
					String cloudRev = jNote.get("_rev").getTextValue();
					String localRev = c.getString(c.getColumnIndex("revision"));
					// same revision on both ends, nothing to do
					if(cloudRev.equalsIgnoreCase(localRev))
						return;
				}
						
				JsonNode deletedNode = jNote.get(ISDELETED);
				
				ContentValues values = new ContentValues();
				
				// values carries the cloud state under provider column names, with defaults for
				// missing fields: empty body and title, starred 0 and category 0.
				values.put("uuid", jNote.get("_id").getTextValue());
				values.put("revision",jNote.get("_rev").getTextValue());
				values.put("type","text/plain");
				
				if (jNote.has("body"))
					values.put("noteBody", jNote.get("body").getTextValue());
				else
					values.put("noteBody", "");
				
				if (jNote.has("summary"))
					values.put("title", jNote.get("summary").getTextValue());
				else
					values.put("title", "");
				
				if (jNote.has("starred"))
					values.put("starred", jNote.get("starred").getIntValue());
				else
					values.put("starred", 0);
				
				// Dates are set only when present, so an updated row otherwise keeps its own
				// dates.
				if (jNote.has("created"))
					values.put("creationDate", NotesContract.convertTimeMillisecondsToProtocolString(jNote.get("created").getLongValue()));
				
				if (jNote.has("modified"))
					values.put("modificationDate", NotesContract.convertTimeMillisecondsToProtocolString(jNote.get("modified").getLongValue()));
				
				if (jNote.has("category") && jNote.get("category").getTextValue() != null){
					// A real category id must already exist locally; the pull tasks put the
					// category query ahead of the note query in the list they hand on.
					if (jNote.get("category").getTextValue().compareToIgnoreCase("0") != 0) {
						Cursor cat = m_context.getContentResolver().query(NotesContract.Categories.CONTENT_URI,new String[] {"category"},
								"uuid=?", new String[] { jNote.get("category").getTextValue() }, null);

						if (cat != null && cat.getCount() > 0) {
							if (cat.moveToFirst()) {

								values.put("category", jNote.get("category").getTextValue());

							}

							if (cat != null) {
								cat.close();
							}
						} else {
							// category is missing locally, skip this note

							if (cat != null) {
								cat.close();
							}
							if (c != null) {
								c.close();
							}

							// The note is dropped for this pull; the return still runs the finally
							// block.
							return;
						}
					} else {
						// Category 0 stands for no category and needs no lookup.
						values.put("category", "0");
					}
				}
				else
					values.put("category", "0");
				
				if (c != null && c.getCount() > 0) 
				{
					if (c.moveToFirst()) 
					{
						// A cloud deletion removes the local row and clears the note from the
						// detail UI, which casts m_context to BaseActivity.
						if (deletedNode != null && deletedNode.getBooleanValue()) 
						{
							m_context.getContentResolver().delete(
									NotesContract.Notes.buildNoteUri(c.getString(c.getColumnIndex("_id"))),
									"localupdate", null);

							UIUtils.clearNoteDetailsUI((BaseActivity) m_context, NotesContract.Notes.buildNoteUri(c.getString(c.getColumnIndex("_id"))));

						} 
						else 
						{
							if (!values.containsKey("category")) 
							{
								
									values.put("category", "0");

							}

							String localRev = c.getString(c.getColumnIndex("revision"));

							// A row that never got a revision takes the cloud values outright.
							if (localRev == null) 
							{
								values.put("localupdate", true);

								m_context.getContentResolver().update(
										NotesContract.Notes.buildNoteUri(c.getString(c.getColumnIndex("_id"))),
										values, null, null);

							} 
							else 
							{
								if (localRev.compareToIgnoreCase(values.get("revision").toString()) != 0) 
								{
									// A non-empty localNodeID, passed only by updateRevision,
									// takes the cloud values without comparing generations.
									if (!localNodeID.equals("")) 
									{
										values.put("localupdate", true);
										
										m_context.getContentResolver().update(
												NotesContract.Notes.buildNoteUri(c.getString(c.getColumnIndex("_id"))),
												values, null,	null);

									} 
									else 
									{
										
										// The same generation rule as for categories applies: the
										// higher number before the dash wins, so local 2-...
										// against cloud 3-... takes the cloud values.
										long lLocalRev = getRevisionNumber(localRev);
										
										long lCloudRev = getRevisionNumber(values.getAsString("revision").toString());
										
										if (lLocalRev < lCloudRev) 
										{
											values.put("localupdate",true);
											
											m_context.getContentResolver().update(
													NotesContract.Notes.buildNoteUri(c.getString(c.getColumnIndex("_id"))),
													values,	null, null);

										}
										else if (lCloudRev < lLocalRev) 
										{

											// save local changes to cloud
											ObjectNode itemObject = (ObjectNode)jNote;
											
											// The local fields are copied onto the pulled
											// document, which keeps its _id and _rev, and the
											// document is written back.
											itemObject.put("modified",NotesContract.convertProtocolStringToTimeMilliseconds(c.getString(c.getColumnIndex("modificationDate"))));

											itemObject.put("summary", c.getString(c.getColumnIndex("title")));
											itemObject.put("body", c.getString(c.getColumnIndex("noteBody")));
											itemObject.put("starred", c.getInt(c.getColumnIndex("starred")));
											itemObject.put("category", c.getString(c.getColumnIndex("category")));

											updateNotesItem(jNote, localNodeID);

										}
										else 
										{

											// same revision number on both ends

											if (values.getAsString("noteBody").equals(c.getString(c.getColumnIndex("noteBody"))) && 
													values.getAsString("title").equals(c.getString(c.getColumnIndex("title"))) && 
															values.getAsString("category").equals(c.getString(c.getColumnIndex("category"))) && 
																	values.getAsInteger("starred").equals(c.getInt(c.getColumnIndex("starred")))) 

											{
												// The contents agree, so only the cloud revision and
												// dates are taken.
												values.put("localupdate",true);
												
												m_context.getContentResolver().update(
														NotesContract.Notes.buildNoteUri(c.getString(c.getColumnIndex("_id"))),
														values,null, null);

											}
											else
											{

										
												// The contents differ, so the code looks for another
												// local note that already holds the cloud content
												// under the cloud title.
												boolean bLocalRecFound = false;

												Cursor localRec = m_context.getContentResolver().query(
														NotesContract.Notes.CONTENT_URI,
														new String[] { "noteBody", "_id", "category", "starred", "uuid"	}, 
														"notes.title=?",
														new String[] { values.get("title").toString() }, null);
											
												if (localRec != null && localRec.getCount() > 0 && localRec.moveToFirst()) 
												{
													do 
													{
														// A row matching body, category and starred means
														// the cloud content is already on the device, so the
														// cloud document is overwritten with row c's content
														// instead.
														if (values.get("noteBody").toString().equals(localRec.getString(localRec.getColumnIndex("noteBody"))) && 
																values.get("category").toString().equals(localRec.getString(localRec.getColumnIndex("category"))) && 
																		values.getAsInteger("starred").equals(localRec.getInt(localRec.getColumnIndex("starred")))) 
														{
															bLocalRecFound = true;
															// data is the exact same but has different UUIDs
															// save local changes to cloud
															ObjectNode itemObject = (ObjectNode)jNote;
															
															itemObject.put("modified",NotesContract.convertProtocolStringToTimeMilliseconds(c.getString(c.getColumnIndex("modificationDate"))));
				
															itemObject.put("summary", c.getString(c.getColumnIndex("title")));
															itemObject.put("body", c.getString(c.getColumnIndex("noteBody")));
															itemObject.put("starred", c.getInt(c.getColumnIndex("starred")));
															itemObject.put("category", c.getString(c.getColumnIndex("category")));
															
															updateNotesItem(jNote, localNodeID);

															FliqNotesApp.setPushDataToCouch(true);

															break;
														}

													} 
													while (localRec.moveToNext());

												}

												if (localRec != null) 
												{
													localRec.close();
												}

												// The cloud content is not on the device. Row c's
												// content is copied into a new note with a fresh
												// uuid, which is also inserted in the cloud, and
												// then c takes the cloud values, so neither edit is
												// lost. For example, body milk locally and bread in
												// the cloud at an equal generation end up as two
												// notes.
												if (!bLocalRecFound) 
												{
													// this is a completely different note with the same
													// title

													ContentValues localRecValues = new ContentValues();

													localRecValues.put("uuid", UUID.randomUUID().toString());

													localRecValues.put("noteBody", c.getString(c.getColumnIndex("noteBody")));
													localRecValues.put("title", c.getString(c.getColumnIndex("title")));
													localRecValues.put("category", c.getString(c.getColumnIndex("category")));
													localRecValues.put("starred", c.getString(c.getColumnIndex("starred")));

													localRecValues.put("modificationDate", c.getString(c.getColumnIndex("modificationDate")));
												
													localRecValues.put("creationDate", c.getString(c.getColumnIndex("creationDate")));

													localRecValues.put("type", "text/plain");

													// The new row id, read from the insert URI, goes to
													// the insert task as its localNodeID.
													Uri noteUri = m_context.getContentResolver().insert(	NotesContract.Notes.CONTENT_URI, localRecValues);

													insertNotesItem(createNoteNode(localRecValues),NotesContract.Notes.getNoteId(noteUri));

													// apply the cloud values to the existing record

													values.put("localupdate", true);

													m_context.getContentResolver().update(
															NotesContract.Notes.buildNoteUri(c.getString(c.getColumnIndex("_id"))),
															values, null, null);

													FliqNotesApp.setPushDataToCouch(true);
												}
											}
										}
									}
								}
							}
						}
					}
				} 
				else 
				{
					// No local row has this uuid and the document is not a deletion. First the
					// code tries to adopt a local note with identical title, body, category and
					// starred, such as the same note typed on two devices.
					if (deletedNode == null || !deletedNode.getBooleanValue()) 
					{
						boolean bRecordFound = false;
						
						Cursor localc = m_context.getContentResolver().query(NotesContract.Notes.CONTENT_URI,
							new String[] { "noteBody", "_id", "category", "starred" }, 
							"notes.title=?",	new String[] { values.get("title").toString() }, null);
						if (localc != null && localc.getCount() > 0 && localc.moveToFirst()) 
						{
							do 
							{
								if (values.get("noteBody").toString().equals(localc.getString(localc.getColumnIndex("noteBody"))) && 
										values.get("category").toString().equals(localc.getString(localc.getColumnIndex("category"))) && 
												values.getAsInteger("starred").equals(localc.getInt(localc.getColumnIndex("starred")))) 
								{
									// The matched row takes the cloud uuid and revision, linking
									// it to the cloud document instead of creating a duplicate.
									bRecordFound = true;
									values.put("localupdate", true);
									m_context.getContentResolver().update(
											NotesContract.Notes.buildNoteUri(localc.getString(localc.getColumnIndex("_id"))),
											values, null, null);

									break;

								}

							} 
							while (localc	.moveToNext());
						}
						
						if(localc != null)
							localc.close();
						
						if (!bRecordFound) 
						{
							
							String sBody = values.getAsString("noteBody");
							String sTitle = values.getAsString("title");

							// Still no match, so the note is inserted unless its title and body
							// are both empty.
							if(!sBody.equalsIgnoreCase("") || !sTitle.equalsIgnoreCase(""))
							{
								values.put("localupdate",true);
								m_context.getContentResolver().insert(NotesContract.Notes.CONTENT_URI, values);
							}
							
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			if(ex.getMessage() != null)
				Log.e(TAG, ex.getMessage());
		}
		finally
		{
			if(c != null)
				c.close();
		}
	}

	/**
	 * Soft-deletes the cloud note with this uuid by setting isdeleted and updating it, so the
	 * deletion replicates like any edit; documents of other types under that id are left alone.
	 */
	public void DeleteFromCloud(String uuid)
	{
		try
		{
			ViewQuery viewQuery = new ViewQuery().designDocId(dDocId).viewName(fetchByMasterID).key(uuid);
	        ViewResult vr = couchDbConnector.queryView(viewQuery); 
	        
			List<ViewResult.Row> rows = vr.getRows();
			Iterator<ViewResult.Row> itr = rows.iterator();
	        
			if(itr.hasNext()) 
			{
				ViewResult.Row row = itr.next();
				JsonNode item = row.getValueAsNode();

				JsonNode itemType = item.get("doctype");

				if(itemType != null && itemType.getTextValue().equalsIgnoreCase("note_t"))
				{
					ObjectNode itemObject = (ObjectNode)item;
					itemObject.put(ISDELETED, true);
					
					deleteNotesItem(item);
				
				}					
			}
		}
		catch (Exception ex)
		{
			if(ex.getMessage() != null)
				Log.e(TAG, ex.getMessage());
		}
	}

	/**
	 * Soft-deletes every note in the database. The master-id view queried without a key returns
	 * every document with an _id. note_t documents get isdeleted, notes_truth documents also get
	 * doctype task_t, and all other types are untouched.
	 */
	public void DeleteAllFromCloud()
	{
		try
		{
			ViewQuery viewQuery = new ViewQuery().designDocId(dDocId).viewName(fetchByMasterID);
	        ViewResult vr = couchDbConnector.queryView(viewQuery); 
	        
			List<ViewResult.Row> rows = vr.getRows();
			Iterator<ViewResult.Row> itr = rows.iterator();
	        
			while(itr.hasNext()) 
			{
				ViewResult.Row row = itr.next();
				JsonNode item = row.getValueAsNode();

				JsonNode itemType = item.get("doctype");
				if(itemType != null)
				{
					if(itemType.getTextValue().equalsIgnoreCase("note_t"))
					{
						ObjectNode itemObject = (ObjectNode)item;
						itemObject.put(ISDELETED, true);
						
						deleteNotesItem(item);
					
					}
					else if(itemType.getTextValue().equalsIgnoreCase("notes_truth"))
					{
						ObjectNode itemObject = (ObjectNode)item;
						itemObject.put("doctype", "task_t");
						itemObject.put(ISDELETED, true);

						deleteNotesItem(item);
					}
				}
			}
		}
		catch (Exception ex)
		{
			if(ex.getMessage() != null)
				Log.e(TAG, ex.getMessage());
		}
	}

	/**
	 * Returns at once: the task creates the document and then starts UpdateRevAT with localNodeID.
	 */
	private void insertNotesItem(JsonNode item, String localNodeID)
	{
		new InsertNotesItemAT(this, localNodeID, item).execute();
	}

	/**
	 * A null item is ignored, and errors while starting the task are swallowed.
	 */
	private void updateNotesItem(JsonNode item, String localNodeID)
	{
		if(item != null)
		{
			try
			{
				if (Config.D) Log.d(TAG, ".updateNotesItem - note=" + item.toString() + " - localNodeID=" + localNodeID);
				
				new UpdateNotesItemAT(this, localNodeID, item).execute();
			}
			catch (Exception ex)
			{}
		}
	}
	
	/**
	 * Despite its name, this writes an update; callers set isdeleted first.
	 */
	private void deleteNotesItem(JsonNode item)
	{
		if (Config.D) Log.d(TAG, ".deleteNotesItem - note=" + item.toString());
		
		new DeleteNotesItemAT(item).execute();
	}
	
	/**
	 * Actually deletes the document; it is called only to drop duplicate categories.
	 */
	private void removeNotesItem(JsonNode item)
	{
		if (Config.D) Log.d(TAG, ".removeNotesItem - note=" + item.toString());
		
		new RemoveNotesItemAT(item).execute();
	}
	
	/**
	 * Copies the current cloud revision back to the local side after a write. The document is
	 * re-read by _id from the master-id view. For a note, the revision goes into the note row
	 * named by localNodeID, unless that id is empty or log, the id cdblog uses for the device log
	 * document. For a category, the whole category comparison runs with localNodeID, which then
	 * takes the cloud values when revisions differ.
	 */
	void updateRevision(JsonNode jNote, String localNodeID)
	{	
		if (Config.D) Log.d(TAG, ".updateRevision - note=" + jNote.toString() + " - localNodeID=" + localNodeID);
		
		try
		{
			String uuid = jNote.get("_id").getTextValue();
	
			ViewQuery viewQuery = new ViewQuery().designDocId(dDocId).viewName(fetchByMasterID).key(uuid);
	        ViewResult vr = couchDbConnector.queryView(viewQuery); 
	        
			List<ViewResult.Row> rows = vr.getRows();
			Iterator<ViewResult.Row> itr = rows.iterator();
	        
			if(itr.hasNext()) 
			{
				ViewResult.Row row = itr.next();
				JsonNode item = row.getValueAsNode();
	
				JsonNode itemType = item.get("doctype");
				if(itemType != null)
				{
					ContentValues values = new ContentValues();

                    if(itemType.getTextValue().equalsIgnoreCase("note_t"))
                    {
                    	values.put("revision", item.get("_rev").getTextValue());
						values.put("localupdate", true);

						if(localNodeID != null && !localNodeID.equalsIgnoreCase("") && !localNodeID.equalsIgnoreCase("log"))
						{
							m_context.getContentResolver().update(NotesContract.Notes.buildNoteUri(localNodeID),values,null, null);
						}
                    }
                    else if(itemType.getTextValue().equalsIgnoreCase("category_t"))
                    {
                    	CompareNoteCategoryFrmCloudToDevice(item, localNodeID);
                    }
                    
				}					
			}
		}
		catch (Exception ex)
		{
			if(ex.getMessage() != null)
				Log.e(TAG, ex.getMessage());
		}
	}	

	/**
	 * Builds a note_t document from provider values. created falls back from creationDate to
	 * modificationDate and then to the current time, so values holding only modificationDate give
	 * equal created and modified; modified falls back to the current time. On an exception the
	 * partly filled node is still returned.
	 */
	public JsonNode createNoteNode (ContentValues values)
	{
		if (Config.D) Log.d(TAG, ".createNoteNode - values=" + values.toString());
		
		ObjectNode item = JsonNodeFactory.instance.objectNode();
		
		try
		{
			item.put("type", "plain text");
			item.put("doctype", "note_t");
			item.put(ISDELETED, false);
			// device_id is the key the fetch_notes view emits, so notes are filtered by their
			// creating device when account sync is off.
			item.put("device_id", FliqNotesApp.sDeviceUniqueId);
			item.put("server_id", "");
			// The local uuid becomes the document _id, which is how later lookups by uuid find the
			// document.
			item.put("_id", values.getAsString("uuid"));
			
			if(values.containsKey("noteBody"))
				item.put("body", values.getAsString("noteBody"));
			else
				item.put("body", "");
			
			if(values.containsKey("title"))
				item.put("summary", values.getAsString("title"));
			else
				item.put("summary", "");
			
			if(values.containsKey("creationDate") && !"".equals(values.getAsString("creationDate")))
				item.put("created", NotesContract.convertProtocolStringToTimeMilliseconds(values.getAsString("creationDate")));
			else if(values.containsKey("modificationDate") && !"".equals(values.getAsString("modificationDate")))
				item.put("created", NotesContract.convertProtocolStringToTimeMilliseconds(values.getAsString("modificationDate")));
			else
				item.put("created", System.currentTimeMillis());
	
			if(values.containsKey("modificationDate") && !"".equals(values.getAsString("modificationDate")))
				item.put("modified", NotesContract.convertProtocolStringToTimeMilliseconds(values.getAsString("modificationDate")));
			else
				item.put("modified", System.currentTimeMillis());
	
			if(values.containsKey("starred"))
				item.put("starred", values.getAsInteger("starred"));
			else
				item.put("starred", 0);
			
			if(values.containsKey("category"))
				item.put("category", values.getAsString("category"));
			else
				item.put("category", "0");
		}
		catch (Exception ex)
		{
            if(ex.getMessage() != null)
            {
				// Logged to the device log document as well as to logcat.
				cdblog(TAG, "e", "createNoteNode - exception: " + ex.getMessage() + " item: " + values.toString());
                Log.e(TAG, ex.getMessage());
            }
		}
		
		return item;
	}
	
	/**
	 * Builds a category_t document. Callers put ISDELETED into values first, since it is read from
	 * there. One timestamp serves both missing dates, so a category without dates gets equal
	 * created and sys_modified.
	 */
	public JsonNode createNoteCategoryNode (ContentValues values)
	{
		if (Config.D) Log.d(TAG, ".createNoteCategoryNode - values=" + values.toString());
		
		ObjectNode item = JsonNodeFactory.instance.objectNode();
		
		try
		{
			Long now = System.currentTimeMillis();
	
			item.put("_id", values.getAsString("uuid"));
			item.put("category", values.getAsString("category"));
			item.put("categorycolor", values.getAsString("color"));
			
			if(values.containsKey("catcreationDate") && values.getAsString("catcreationDate") != null)
				item.put("created", NotesContract.convertProtocolStringToTimeMilliseconds(values.getAsString("catcreationDate")));
			else
				item.put("created", now);
	
			if(values.containsKey("catmodificationDate") && values.getAsString("catmodificationDate") != null)
				item.put("sys_modified", NotesContract.convertProtocolStringToTimeMilliseconds(values.getAsString("catmodificationDate")));
			else
				item.put("sys_modified", now);
	
			item.put("type", "plain text");
			item.put("doctype", "category_t");
			item.put(ISDELETED, values.getAsBoolean(ISDELETED));
			item.put("device_id", FliqNotesApp.sDeviceUniqueId);
			item.put("type_version", "1");
			// Every category lookup in the sync code checks for this applications array listing
			// notes.
			item.putArray("applications").add("notes");
		}
		catch (Exception ex)
		{
            if(ex.getMessage() != null)
            {
				cdblog(TAG, "e", "createNoteCategoryNode - exception: " + ex.getMessage() + " item: " + values.toString());
                Log.e(TAG, ex.getMessage());
            }
		}
		
		return item;
	}
	
	/**
	 * Builds the per-device log document; its _id is the device id, which is the key InitLogNodeAT
	 * uses to find it.
	 */
	public JsonNode createLogNode ()
	{
		if (Config.D) Log.d(TAG, ".createLogNode");
		
		ObjectNode item = JsonNodeFactory.instance.objectNode();
		
		try
		{
			item.put("_id", FliqNotesApp.sDeviceUniqueId);
			item.put("device_model", Build.MODEL);
			item.put("device_manufacturer", Build.MANUFACTURER);
			item.put("device_version", Build.VERSION.SDK_INT);
			item.put("type", "plain text");
			item.put("doctype", "device_info");

		}
		catch (Exception ex)
		{
            if(ex.getMessage() != null)
                Log.e(TAG, ex.getMessage());
		}
		
		return item;
	}
	
	/**
	 * Opens the connector in the background, creating the database if it is missing, and only then
	 * starts the replications, because everything after that needs the connector.
	 */
	private final class InitTouchDbAT extends NotesSyncEktorpAsyncTask 
	{

		@Override
		protected void doInBackground() 
		{
			couchDbConnector = dbInstance.createConnector(DATABASE_NAME, true);
		}

		@Override
		protected void onSuccess() 
		{
			startReplications();
		}
	}

	/**
	 * Task for the first pull after start. The pull runs in doInBackground, and onSuccess chooses
	 * the view queries and hands them, together with this task as the TouchPullReplicator, to
	 * PullRepoSuccessAT. The cleanup hook waits 30 s, refreshes the category count, ends the pull
	 * and schedules the first device-to-cloud sync five minutes later.
	 */
	final class StartReplicationAT extends NotesSyncEktorpAsyncTask implements TouchPullReplicator
	{
		public final CouchDatabase cdb;
		StartReplicationAT(CouchDatabase cdb)
		{		
			super();
			this.cdb = cdb;
		}

		@Override
		protected void doInBackground()
		{
			cdb.dbInstance.replicate(cdb.pullReplicationCommand);
		}

		@Override
		protected void onSuccess() {
			List<ViewQuery> viewQueries = new ArrayList<ViewQuery>();
			ViewQuery cVQ;
			ViewQuery nVQ;

			// With account sync on, every category and note is read; otherwise the key limits them
			// to documents whose device_id is this device's.
			if (SettingsActivity.getSyncAccountEnable(cdb.m_context)) {
				cVQ = new ViewQuery().designDocId(dDocId).viewName(fetchNoteCategories);
				nVQ = new ViewQuery().designDocId(dDocId).viewName(fetchNotes);
			} else {
				cVQ = new ViewQuery().designDocId(dDocId).viewName(fetchNoteCategories).key(FliqNotesApp.sDeviceUniqueId);
				nVQ = new ViewQuery().designDocId(dDocId).viewName(fetchNotes).key(FliqNotesApp.sDeviceUniqueId);
			}

			viewQueries.add(cVQ);
			viewQueries.add(nVQ);

			new PullRepoSuccessAT(this, viewQueries).execute();

		}

		/**
		 * A failure ends the pull state and removes the progress dialog.
		 */
		@Override
		protected void onDbAccessException(
				DbAccessException dbAccessException) {
			Log.e(TAG, dbAccessException.toString());
			cdb.m_bIsPulling = false;

			FliqNotesApp.removeProgressDialog();
		}

		@Override
		public void onBgCleanup() throws InterruptedException {
			// Blocks the calling thread for 30 000 ms before the category count is refreshed.
			Thread.sleep(30 * 1000);
			cdblog(TAG, "i", "DB started!");
			UIUtils.updateCategoryNumber((BaseActivity) m_context);
			
			cdb.m_bIsPulling = false;

			// 5 * 60 * 1000 ms is five minutes.
			cdb.mSyncLocalDataHandler.postDelayed(mDoSyncLocalData, 5 * 60 * 1000);
		}

		/**
		 * Removes its own pending posts, then runs the full device-to-cloud sync on the handler's
		 * thread.
		 */
		private Runnable mDoSyncLocalData = new Runnable() {
			public void run() {
				cdb.mSyncLocalDataHandler
						.removeCallbacks(mDoSyncLocalData);

				SyncLocalDataToCloud();
			}
		};

		@Override
		public void onFinally()
		{}

		@Override
		public void onPoster(Boolean result)
		{
			if (Config.D) Log.d(TAG, ".onPostExecute - result=" + result);

			// A false result only removes the progress dialog; onBgCleanup clears the pull state.
			if(!result)
				FliqNotesApp.removeProgressDialog();
		}

		/**
		 * Routes each pulled document: notes go straight to the note comparison, and categories go
		 * only when their applications list notes, with a break so that each category is compared
		 * once. The empty localNodeID selects the generation comparison.
		 */
		@Override
		public void onDataTypeMatch(JsonNode item) {
			if (item.get("doctype").getTextValue().equalsIgnoreCase("note_t")) {
				cdb.CompareNoteFrmCloudToDevice(item, "");
			} else if (item.get("doctype").getTextValue().equalsIgnoreCase("category_t")) {
				JsonNode apps = item.get("applications");
				if (apps != null && apps.isArray()) {
					Iterator<JsonNode> jn = apps.getElements();

					while (jn.hasNext()) {
						String tx = jn.next().getTextValue();
						if (tx.compareToIgnoreCase("notes") == 0) {
							cdb.CompareNoteCategoryFrmCloudToDevice(item, "");
							break;
						}
					}
				}
			}

		}

		@Override
		public CouchDatabase getCdb()
		{
			return cdb;
		}
	}

	/**
	 * Builds both one-shot replication commands and starts the first pull; m_bIsPulling is set
	 * first, so pullReplication and checkConflict refuse to start another pull until this one
	 * ends.
	 */
	protected void startReplications() {

		pushReplicationCommand = new ReplicationCommand.Builder().source(
				DATABASE_NAME).target(mCDBURL).continuous(false).build();
		pullReplicationCommand = new ReplicationCommand.Builder().source(
				mCDBURL).target(DATABASE_NAME).continuous(false).build();

		m_bIsPulling = true;
		m_CouchStarted = true;
		m_bIsStartingDB = false;
		
		 new StartReplicationAT(this).execute();
	}
	
	/**
	 * Pulls once and then hands the note uuid and revision to CheckConflictPullRepSucessAT; a
	 * failed pull sets the status to done and ends the pull state.
	 */
	final class CheckConflictAT extends NotesSyncEktorpAsyncTask {
        final String noteUUID;
        final String revision;
        CouchDatabase couchDatabase;
        private CheckConflictAT(CouchDatabase couchDatabase, String noteUUID, String revision)
        {
        	this.noteUUID = noteUUID;
        	this.revision = revision;
        	this.couchDatabase = couchDatabase;
        }		 
 
		@Override
		protected void doInBackground() 
		{
			dbInstance.replicate(pullReplicationCommand);
		}

		@Override
		protected void onSuccess() 
		{
			 new CheckConflictPullRepSucessAT(couchDatabase,noteUUID, revision).execute();
		}

		@Override
		protected void onDbAccessException(DbAccessException dbAccessException) 
		{
			Log.e(TAG, dbAccessException.toString());
			cdblog(TAG, "e", "check conflict exception: " + dbAccessException.toString());
			m_sStatus = "done";
			m_bIsPulling = false;
		}
	}	

	/**
	 * Starts a conflict check unless a pull is already running. Returns checking when a check was
	 * started, and an empty string when a pull was running or starting failed; the later state is
	 * read through status().
	 */
	public String checkConflict(ContentValues values, String noteID, String noteUUID, String revision)
	{
		String sRetVal = "";
		
		m_sConflictRecordDate = "";

		try 
		{
			if (!this.m_bIsPulling) 
			{
				m_bIsConflict = false;
				this.m_bIsPulling = true;
				m_sStatus = "";

				new CheckConflictAT(this, noteUUID, revision).execute();

				sRetVal = "checking";
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return sRetVal;
	}
	
	/**
	 * Creates a document in the local database and, on success, starts UpdateRevAT with the local
	 * row id and this class's own TAG. A conflict, such as an _id that already exists, is logged
	 * only in debug builds.
	 */
	final class InsertNotesItemAT extends NotesSyncEktorpAsyncTask
	{
        /**
         * Shadows the outer TAG, so logs from this task carry this name.
         */
        public static final String TAG = "InsertNotesItemAT";  
        private final String localNodeID;
        private final CouchDatabase cdb;
        private JsonNode item;

        private InsertNotesItemAT(CouchDatabase cdb, String localNodeID, JsonNode item)
        {
        	this.cdb = cdb;
        	this.localNodeID = localNodeID;
        	this.item = item;
        }
        
		@Override
		protected void doInBackground() 
		{
			couchDbConnector.create(item);
	        
		}

		@Override
		protected void onSuccess() 
		{
            Log.d(TAG, "insertNotesItem - note inserted successfully");
            
    		// update the local record's revision
        	new UpdateRevAT(cdb, localNodeID, TAG, item).execute();
        	
		}

		@Override
		protected void onUpdateConflict(UpdateConflictException updateConflictException) 
		{
			try
			{
		        if(Config.D && item != null) Log.d(TAG, "insertNotesItem - got an update conflict for: " + item.toString());
			}
			catch (Exception ex)
			{}
		}
	}
	
	/**
	 * Writes an existing document back. Ektorp sends its _rev, so a stale copy raises
	 * UpdateConflictException instead of overwriting.
	 */
	private final class UpdateNotesItemAT extends NotesSyncEktorpAsyncTask
	{
        public static final String TAG = "UpdateNotesItemAT";  
        private final String localNodeID;
        private final CouchDatabase cdb;
        private final JsonNode item;

        private UpdateNotesItemAT(CouchDatabase cdb, String localNodeID, JsonNode item)
        {
        	this.cdb = cdb;
        	this.localNodeID = localNodeID;
        	this.item = item;
        }
        
		@Override
		protected void doInBackground() 
		{
			couchDbConnector.update(item);
		}

		@Override
		protected void onSuccess() 
		{
			if (Config.D) Log.d(TAG, "updateNotesItem - note updated successfully");
            
    		// update the local record's revision
        	new UpdateRevAT(cdb, localNodeID, TAG, item).execute();
		}

		@Override
		protected void onUpdateConflict(UpdateConflictException updateConflictException) 
		{
			try
			{
		        if(Config.D && item != null) Log.d(TAG, "updateNotesItem - got an update conflict for: " + item.toString());
		        
		        // Conflicts on the log document, whose localNodeID is log, are not logged through
		        // cdblog, because that would write the log document again and could conflict once
		        // more.
		        if(updateConflictException != null && updateConflictException.getMessage() != null && item != null && item.toString() != null && !"log".equalsIgnoreCase(localNodeID))
		        	cdblog(TAG, "e", "updateNotesItem - updateConflictException: " + updateConflictException.getMessage() + " item: " + item.toString());
			}
			catch (Exception ex)
			{}
		}
	}
	
	/**
	 * Writes a soft-deleted document; no revision is copied back afterwards.
	 */
	private final class DeleteNotesItemAT extends NotesSyncEktorpAsyncTask
	{
        private final JsonNode item;

        private DeleteNotesItemAT(JsonNode item)
        {
        	this.item = item;
        }
        
		@Override
		protected void doInBackground() 
		{
			couchDbConnector.update(item);
	        
		}

		@Override
		protected void onSuccess() 
		{
			if (Config.D) Log.d(TAG, "deleteNotesItem - note updated successfully");
		}

		@Override
		protected void onUpdateConflict(UpdateConflictException updateConflictException) 
		{
			try
			{
		        if(Config.D && item != null) Log.d(TAG, "deleteNotesItem - got an update conflict for: " + item.toString());
		        
		        if(updateConflictException != null && updateConflictException.getMessage() != null && item != null && item.toString() != null)
		        	cdblog(TAG, "e", "deleteNotesItem - updateConflictException: " + updateConflictException.getMessage() + " item: " + item.toString());        
			}
			catch (Exception ex)
			{}
			
		}
	}

	/**
	 * Deletes the document by its _id and _rev through Ektorp.
	 */
	private final class RemoveNotesItemAT extends NotesSyncEktorpAsyncTask
	{
        private final JsonNode item;

        private RemoveNotesItemAT(JsonNode item)
        {
        	this.item = item;
        }
        
		@Override
		protected void doInBackground() 
		{
			couchDbConnector.delete(item);
		}

		@Override
		protected void onSuccess() 
		{
			if (Config.D) Log.d(TAG, "removeNotesItem - note removed successfully");
		}

		@Override
		protected void onUpdateConflict(UpdateConflictException updateConflictException) 
		{
			try
			{
		        if(Config.D && item != null) Log.d(TAG, "removeNotesItem - got an update conflict for: " + item.toString());
		        
		        if(updateConflictException != null && updateConflictException.getMessage() != null && item != null && item.toString() != null)
		        	cdblog(TAG, "e", "removeNotesItem - updateConflictException: " + updateConflictException.getMessage() + " item: " + item.toString());        
			}
			catch (Exception ex)
			{}
		}
	}

	/**
	 * Runs delete, which drops the whole database through Ektorp, or clear, which empties the
	 * TouchDB database through the server; other commands change nothing. The lock is held from
	 * the start of the background work until success or a DbAccessException.
	 */
	private final class DeleteDbAT extends NotesSyncEktorpAsyncTask 
	{
		private final String cmd;
		
		private DeleteDbAT(String cmd)
	    {
	    	this.cmd = cmd;
	    }
		
		@Override
		protected void doInBackground() 
		{
			m_bIsLocked = true;
			
			if(cmd.contentEquals("delete"))
			{
				if(dbInstance != null)
					dbInstance.deleteDatabase(DATABASE_NAME);
			}
			else if(cmd.contentEquals("clear"))
			{
				if(server != null)
				{
					TDDatabase db = server.getDatabaseNamed(DATABASE_NAME);
					db.clearDatabase();
				}
			}
		}

		@Override
		protected void onSuccess() 
		{ 
			m_bIsLocked = false;
		}

		@Override
		protected void onDbAccessException(DbAccessException dbAccessException) 
		{
			Log.e(TAG, dbAccessException.toString());
			m_bIsLocked = false;
		}
	}

	/**
	 * Drops the local database asynchronously; the lock blocks starts and pulls meanwhile.
	 */
	public void deleteDatabase()
	{
		new DeleteDbAT("delete").execute();
	}
	

	/**
	 * Empties the local database without removing it.
	 */
	public void clearDatabase()
	{
		new DeleteDbAT("clear").execute();
	}
	
	/**
	 * Reads the generation number before the first dash of a CouchDB revision. 12-abc gives 12,
	 * and a string without a dash gives 0; null or a non-numeric prefix also gives 0 once the
	 * exception is caught. Two unreadable revisions therefore compare as equal generations.
	 */
	protected long getRevisionNumber(String revision)
	{
		long lRetVal = 0;
		
		try
		{
			int dashIndex = revision.indexOf("-");
			if(dashIndex != -1)
			{
				lRetVal = Long.parseLong(revision.substring(0, dashIndex));
			}
		}
		catch (Exception ex)
		{
			if(ex.getMessage() != null)
				Log.e(TAG, ex.getMessage());
		}
		
		return lRetVal;
	}
	
	/**
	 * Task for later pulls started by pullReplication. It matches StartReplicationAT, except that
	 * it starts the doc-type migration before querying, clears the pull state in onPoster and
	 * schedules no follow-up sync.
	 */
	final class PullReplicationAT extends NotesSyncEktorpAsyncTask implements TouchPullReplicator
	{
		private final CouchDatabase cdb;
		
		public PullReplicationAT(CouchDatabase cdb)
		{
			this.cdb = cdb;
		}
		
        @Override
		protected void doInBackground() 
		{
        	dbInstance.replicate(pullReplicationCommand);		
		}

		@Override
		protected void onSuccess() 
		{
			// Starts the one-time notes_truth migration before the view queries are built.
			updateNoteDocType();

			if (Config.D) Log.d(TAG, ".doInBackground - pullReplication - onSuccess");
        
			List<ViewQuery> viewQueries = new ArrayList<ViewQuery>();
			ViewQuery cVQ;
			ViewQuery nVQ;
			
			if(SettingsActivity.getSyncAccountEnable(cdb.m_context))
			{
				cVQ = new ViewQuery().designDocId(dDocId).viewName(fetchNoteCategories);
		        nVQ = new ViewQuery().designDocId(dDocId).viewName(fetchNotes);
			}
			else
			{
				cVQ = new ViewQuery().designDocId(dDocId).viewName(fetchNoteCategories).key(FliqNotesApp.sDeviceUniqueId);
				nVQ = new ViewQuery().designDocId(dDocId).viewName(fetchNotes).key(FliqNotesApp.sDeviceUniqueId);
		    }
			viewQueries.add(cVQ);
			viewQueries.add(nVQ);

			new PullRepoSuccessAT(this, viewQueries).execute();
					
		}

		@Override
		protected void onDbAccessException(DbAccessException dbAccessException) 
		{
			cdblog(TAG, "e", "cloud sync exception: " + dbAccessException.toString());
			Log.e(TAG, dbAccessException.toString());
			cdb.m_bIsPulling = false;

			FliqNotesApp.removeProgressDialog();
		}

		@Override
		public void onFinally()
		{
		}

		@Override
		public void onPoster(Boolean result)
		{
			// Only a true result refreshes the category count and ends the pull state.
			if (result)
			{		
				UIUtils.updateCategoryNumber((BaseActivity) m_context);
				cdb.m_bIsPulling = false;
			}
		}

		/**
		 * Routes documents the same way as StartReplicationAT.
		 */
		@Override
		public void onDataTypeMatch(JsonNode item)
		{
			if (item.get("doctype").getTextValue().equalsIgnoreCase("note_t"))
			{
				cdb.CompareNoteFrmCloudToDevice(item, "");
			}
			else if (item.get("doctype").getTextValue().equalsIgnoreCase("category_t"))
			{
				JsonNode apps = item.get("applications");
				if (apps != null && apps.isArray()) 
				{
					Iterator<JsonNode> jn = apps.getElements();

					while (jn.hasNext())
					{
						String tx = jn.next().getTextValue();
						if (tx.compareToIgnoreCase("notes") == 0)
						{
							cdb.CompareNoteCategoryFrmCloudToDevice(item, "");
							break;
						}
					}
				}
			}
		}

		@Override
		public void onBgCleanup() throws InterruptedException
		{}

		@Override
		public CouchDatabase getCdb()
		{
			return cdb;
		}
	}	
	
	/**
	 * Starts a pull unless one is running or the lock is held. It first checks the OAuth token
	 * against the useraccess endpoint. An expired or failing answer triggers a refresh, and
	 * depending on the outcome the HTTP client is shut down and the token marked expired, or the
	 * client factory is reinstalled. The pull then starts on every path that gets past the guard
	 * without an exception.
	 */
	public void pullReplication()
	{
		try
		{
			if (!m_bIsPulling && !m_bIsLocked) 
			{
				String res = mMSHttpClient.urlPost(Utilities.getServerURL(m_context,"useraccess"), "{\"access_token\":"+ '"'+SettingsActivity.getOauthToken(m_context)+'"'+ "}");
															
				// Any answer containing one of these phrases counts as a rejected token, and that
				// includes the plain word error anywhere.
				if(res.contains("The access token provided has expired") || res.contains("Non 200") || res.contains("Token does not exist") || res.contains("error"))
				{
					
					Log.i(CouchDatabase.TAG, "AT expired: " + res);
					
					String newAT = OAuthHelper.getNewAccessToken(m_context, false);
					// Subscription answers are only logged; the old client is kept.
					if (newAT.equalsIgnoreCase("Subscription expired")||newAT.equalsIgnoreCase("Subscription required")) {
						Log.i(CouchDatabase.TAG, newAT);
						
					} else {
						
						// A refresh answer that mentions an error, or an empty one, drops the
						// client so the next TouchDB request must build a new one, and it flags
						// the token as expired in settings.
						if (newAT.contains("errors") || newAT.contains("ERROR") || newAT.contains("error") ||
								newAT.equalsIgnoreCase("")) 
						{
							if(mHttpClient != null)
							{
								mHttpClient.getConnectionManager().shutdown();
								mHttpClient = null;
							}
							
							Log.i(CouchDatabase.TAG,"Failed to get new: " + newAT);
							SettingsActivity.setTokenExpired(m_context, true);
							
						}
						else
						{
							Log.i(CouchDatabase.TAG,"Got new AT");
							// Re-checks using the token read again from settings.
							res = mMSHttpClient.urlPost(Utilities.getServerURL(m_context,"useraccess"), "{\"access_token\":"+ '"'+SettingsActivity.getOauthToken(m_context)+'"'+ "}");
							
							if(res.contains("The access token provided has expired") || res.contains("Non 200") || res.contains("Token does not exist") || res.contains("error"))
							{
								Log.i(CouchDatabase.TAG,"New AT check failed: " + res);
								
								if(mHttpClient != null)
								{
									mHttpClient.getConnectionManager().shutdown();
									mHttpClient = null;
								}
								SettingsActivity.setTokenExpired(m_context, true);
							}
							else
							{
								
								if(mHttpClient != null)
								{
									mHttpClient.getConnectionManager().shutdown();
									mHttpClient = null;
								}
								// A valid new token drops the old client and reinstalls the
								// factory, so the next TouchDB request builds a client that checks
								// the new token.
								setDefaultHTTPClient();
							}
						}
					}
				}
				else
				{
					// An accepted token sends the answer on to the entitlement check.
					Utilities.checkEntitlement(m_context, res);
				}
				
				this.m_bIsPulling = true;
				new PullReplicationAT(this).execute();
			}
						
		}
		catch (Exception ex)
		{
			if(ex.getMessage() != null)
				Log.e(TAG, ex.getMessage());
		}
	}

	/**
	 * Starts a push unless one is running. The lock is also raised, so startTouchDB and
	 * pullReplication are refused until PushReplicationAT ends.
	 */
	public void pushReplication()
	{
		if(!m_bIsPushing)
		{
			m_bIsPushing = true;
			m_bIsLocked = true;
			new PushReplicationAT().execute();
		}
	}

	/**
	 * Runs the one-shot push; every outcome clears both flags and lowers the app-level push
	 * request flag.
	 */
	private final class PushReplicationAT extends NotesSyncEktorpAsyncTask
	{
		@Override
		protected void doInBackground() 
		{
			try
			{
				dbInstance.replicate(pushReplicationCommand);
			}
			catch (Exception ex)
			{
				m_bIsPushing = false;
				m_bIsLocked = false;
				FliqNotesApp.setPushDataToCouch(false);
				if(ex.getMessage() != null)
					Log.e(TAG, ex.getMessage());
			}
		}

		@Override
		protected void onSuccess() 
		{
			m_bIsPushing = false;
			m_bIsLocked = false;
			FliqNotesApp.setPushDataToCouch(false);
		}

		@Override
		protected void onDbAccessException(DbAccessException dbAccessException) 
		{
			Log.e(TAG, dbAccessException.toString());
			m_bIsPushing = false;
			m_bIsLocked = false;
			FliqNotesApp.setPushDataToCouch(false);
		}
	}

	public boolean IsCouchStarted()
	{
		return m_CouchStarted;
	}
	
	/**
	 * Shuts down the Ektorp client and closes the TouchDB server, then allows startTouchDB to run
	 * again; the static fields keep their old objects until that restart replaces them.
	 */
	public void Stop()
	{
		if(httpClient != null) {
			httpClient.shutdown();
		}
		if (server != null) {
			server.close();	        	
		}
		m_CouchStarted = false;
	}

	
	/**
	 * Uploads local notes that are newer in, or missing from, the cloud. Each row is looked up by
	 * uuid, and a cloud note_t is overwritten only when the local modification time is later.
	 * Without one, a cloud note with the same title and identical body lends its uuid and revision
	 * to the row; failing that, non-empty notes are inserted. All queries run synchronously on the
	 * calling thread.
	 */
	private void SyncLocalNotesToCloud()
	{
		Cursor c = null;
		
		try
		{
			c = m_context.getContentResolver().query(
					NotesContract.Notes.CONTENT_URI,
					new String[] 
					{ 
						"uuid", 
						"revision",
						"starred",
						"title", 
						"noteBody", 
						"_id",
						"modificationDate",
						"creationDate",
						"category"
					}, 
					null, 
					null, 
					null);

			if (c != null && c.getCount() > 0 && c.moveToFirst()) 
			{
				do 
				{
					boolean bRecordFound = false;
					
					String uuid = c.getString(c.getColumnIndex("uuid"));
					String title = c.getString(c.getColumnIndex("title"));
					String body = c.getString(c.getColumnIndex("noteBody"));
					
					if(uuid != null && uuid.length() > 0)
					{
						ViewQuery viewQuery = new ViewQuery().designDocId(dDocId).viewName(fetchByMasterID).key(uuid);
				        ViewResult vr = couchDbConnector.queryView(viewQuery); 
				        
						List<ViewResult.Row> rows = vr.getRows();
						Iterator<ViewResult.Row> itr = rows.iterator();
				        
						if(itr.hasNext()) 
						{
							ViewResult.Row row = itr.next();
							JsonNode item = row.getValueAsNode();
							
							JsonNode itemType = item.get("doctype");
							if(itemType != null)
							{
			                    if(itemType.getTextValue().equalsIgnoreCase("note_t"))
			                    {
			                    	bRecordFound = true;
			
									// Both times are epoch milliseconds. Local 1000 against cloud
									// 900 sends the local fields up, while an equal or later cloud
									// time leaves the cloud copy for the pull to apply.
									long lLocalModDate = NotesContract.convertProtocolStringToTimeMilliseconds(c.getString(c.getColumnIndex("modificationDate")));
									long lCloudModDate = item.get("modified").getLongValue();		
			
									if(lLocalModDate > lCloudModDate)
				                    {
										ObjectNode itemObject = (ObjectNode)item;
										itemObject.put("modified", NotesContract.convertProtocolStringToTimeMilliseconds(c.getString(c.getColumnIndex("modificationDate"))));
										itemObject.put("summary", title);
										itemObject.put("body", body);
										itemObject.put("starred", c.getInt(c.getColumnIndex("starred")));
										itemObject.put("category", c.getString(c.getColumnIndex("category")));
										updateNotesItem(item, c.getString(c.getColumnIndex("_id")));
				                    }
			                    }
							}					
						}
					}
					
					// No note exists under this uuid, so the summary is matched instead, for
					// example for the same note made on two devices.
					if(!bRecordFound)
					{
						ViewQuery viewQuery = new ViewQuery().designDocId(dDocId).viewName(fetchByNoteSummary).key(title);
				        ViewResult vr = couchDbConnector.queryView(viewQuery); 
				        
						List<ViewResult.Row> rows = vr.getRows();
						Iterator<ViewResult.Row> itr = rows.iterator();
				        
						while(itr.hasNext()) 
						{
							ViewResult.Row row = itr.next();
							JsonNode item = row.getValueAsNode();
							
							JsonNode itemType = item.get("doctype");
							if(itemType != null)
							{
			                    if(itemType.getTextValue().equalsIgnoreCase("note_t"))
			                    {
			                		if(item.has("body"))
			                		{
				    					// Only an identical body counts. The row then adopts the
				    					// cloud uuid and revision, and nothing is uploaded.
				    					if(item.get("body").getTextValue().equals(body))
				                    	{
				                          	bRecordFound = true;
				                            
				                            // update local data with cloud ids
				    						
			                            	ContentValues values = new ContentValues();
											values.put("localupdate", true);
											values.put("uuid", item.get("_id").getTextValue());
											values.put("revision", item.get("_rev").getTextValue());
											m_context.getContentResolver().update(NotesContract.Notes.buildNoteUri(c.getString(c.getColumnIndex("_id"))), values, null, null);
							                    	
	                            	break;
				                    	}
			                		}
			                    }
							}			
						}
					}
			

					if(!bRecordFound)
					{
						// Empty notes, with title and body both empty strings, are never uploaded.
						if(!c.getString(c.getColumnIndex("title")).equalsIgnoreCase("") || !c.getString(c.getColumnIndex("noteBody")).equalsIgnoreCase(""))
						{
							// Note is not in cloud add it to it
							ContentValues values = new ContentValues();
							
							// No creationDate is passed, so createNoteNode sets created from
							// modificationDate.
							values.put("uuid", uuid);
							values.put("starred", c.getInt(c.getColumnIndex("starred")));
							values.put("title", c.getString(c.getColumnIndex("title")));
							values.put("noteBody", c.getString(c.getColumnIndex("noteBody")));
							values.put("modificationDate", c.getString(c.getColumnIndex("modificationDate")));
							values.put("category", c.getString(c.getColumnIndex("category")));
							
							insertNotesItem(createNoteNode(values), c.getString(c.getColumnIndex("_id")));
						}
					}
                    
				} 
				while (c.moveToNext());		
			}
		}
		catch (Exception ex)
		{
			if(ex.getMessage() != null)
				Log.e(TAG, ex.getMessage());
		}
		finally
		{
			if(c != null)
				c.close();
		}
	}
	
	/**
	 * Links local categories to cloud ones and uploads the rest. A row whose uuid already names a
	 * notes category in the cloud is done, without comparing fields. Otherwise a cloud notes
	 * category with the same name is adopted: if its id is not yet a local uuid, the local row
	 * takes the cloud uuid, name and color, and the notes pointing at the old uuid move to the
	 * cloud id. A category with no match at all is inserted as a new document.
	 */
	private void SyncLocalCategoriesToCloud()
	{
		Cursor c = null;
		
		try
		{
			c = m_context.getContentResolver().query(
					NotesContract.Categories.CONTENT_URI, 
					new String[] 
					{ 
						"color", 
						"category", 
						"uuid",
						"catmodificationDate",
						"catcreationDate"
					}, 
					null, 
					null, 
					null);

			if (c != null && c.getCount() > 0 && c.moveToFirst()) 
			{
				do 
				{
					boolean bRecordFound = false;
					
					String uuid = c.getString(c.getColumnIndex("uuid"));
					String categoryName = c.getString(c.getColumnIndex("category"));
					
					if(uuid != null && uuid.length() > 0)
					{
						ViewQuery viewQuery = new ViewQuery().designDocId(dDocId).viewName(fetchByMasterID).key(uuid);
				        ViewResult vr = couchDbConnector.queryView(viewQuery); 
				        
						List<ViewResult.Row> rows = vr.getRows();
						Iterator<ViewResult.Row> itr = rows.iterator();
				        
						if(itr.hasNext()) 
						{
							ViewResult.Row row = itr.next();
							JsonNode item = row.getValueAsNode();

							JsonNode itemType = item.get("doctype");
							if(itemType != null)
							{
			                    if(itemType.getTextValue().equalsIgnoreCase("category_t"))
			                    {
	        						JsonNode apps = item.get("applications");
			                        if(apps != null && apps.isArray())
			                        {
					                    Iterator<JsonNode> jn = apps.getElements();
					                    
					                    while(jn.hasNext())
					                    {
					    					String tx = jn.next().getTextValue();
					                            
					                        if(tx.compareToIgnoreCase("notes") == 0)
					                        {
					                        	bRecordFound = true;
					                        	break;
					                        }
					                    }
			                        }
			                    }
							}					
						}
					}
					
					if(!bRecordFound)
					{
						ViewQuery viewQuery = new ViewQuery().designDocId(dDocId).viewName(fetchByCategoryName).key(categoryName);
				        ViewResult vr = couchDbConnector.queryView(viewQuery); 
				        
						List<ViewResult.Row> rows = vr.getRows();
						Iterator<ViewResult.Row> itr = rows.iterator();
						
						boolean bNeedLocalIDUpdate = false;
						
						while(itr.hasNext()) 
						{
							ViewResult.Row row = itr.next();
							JsonNode item = row.getValueAsNode();
														
							JsonNode itemType = item.get("doctype");
							if(itemType != null)
							{
			                    if(itemType.getTextValue().equalsIgnoreCase("category_t"))
			                    {
	        						JsonNode apps = item.get("applications");
			                        if(apps != null && apps.isArray())
			                        {
					                    Iterator<JsonNode> jn = apps.getElements();
					                    
					                    while(jn.hasNext())
					                    {
					    					String tx = jn.next().getTextValue();
					                            
					                        if(tx.compareToIgnoreCase("notes") == 0)
					                        {
					                            bRecordFound = true;
					                            
					                            // Checks whether the cloud id is already used by
					                            // some local category; if it is not, the local row
					                            // must take it.
					                            Cursor cat = m_context.getContentResolver().query(
					                            		NotesContract.Categories.CONTENT_URI, 
					                            		new String[] { 
					                            				"uuid", 
					                            				"revision",  
					                            				"catmodificationDate", 
					                            				"_id", 
					                            				"category",
					                            				"color"}, 
					                            				"categories.uuid=?",
					                            				new String[] { item.get("_id").getTextValue()}, 
					                            				null);
					            			
					            			if (cat != null && cat.getCount() > 0) 
					            			{
					            				cat.close();
					            			}
					            			else
					            			{
					            				bNeedLocalIDUpdate = true;
					            				if (cat != null)
					            					cat.close();
					            			}
					                            
					                        	// Finds the local category carrying the cloud name,
					                        	// whose uuid the notes still reference.
					                        	cat = m_context.getContentResolver().query(
					                            		NotesContract.Categories.CONTENT_URI, 
					                            		new String[] { 
					                            				"uuid", 
					                            				"revision",  
					                            				"catmodificationDate", 
					                            				"_id", 
					                            				"category",
					                            				"color"}, 
					                            				"categories.category=?",
					                            				new String[] { item.get("category").getTextValue()}, 
					                            				null);
					            			
					            			if (cat != null && cat.getCount() > 0 && cat.moveToFirst()) 
					            			{
					            				String oldCategoryUUID = cat.getString(cat.getColumnIndex("uuid"));
					            				
					            				Cursor cnote = m_context.getContentResolver().query(
					            						NotesContract.Notes.CONTENT_URI,
					            						new String[]{"category", "_id"}, 
					            						"notes.category = ?", 
					            						new String[] { String.valueOf(oldCategoryUUID) }, null);
					            				
					            				// The category row and its notes are rewritten
					            				// inside this check, so both happen only when at
					            				// least one note still uses the old uuid.
					            				if (cnote != null && cnote.getCount() > 0) 
					            				{
					            					ContentValues values = new ContentValues();
					            					if(bNeedLocalIDUpdate)
					            					{
					            						values.put("uuid", item.get("_id").getTextValue());
						                        		values.put("category", item.get("category").getTextValue());
						                        		values.put("color", item.get("categorycolor").getTextValue());
						                            	values.put("localupdate", true);
						                            	
						                            	m_context.getContentResolver().update(NotesContract.Categories.buildCategoryUri(cat.getString(cat.getColumnIndex("_id"))), values, null, null);
						                            	values.clear();
					            					}

					                            	if (cnote.moveToFirst()) 
					            					{
					            						do 
					            						{
					            							values.clear();
					            							values.put("localupdate", true);
					            							// Notes store the category's uuid in their category
					            							// column, so each one is re-pointed to the cloud
					            							// _id.
					            							values.put("category", item.get("_id").getTextValue());
					            							m_context.getContentResolver().update(NotesContract.Notes.buildNoteUri(cnote.getString(cnote.getColumnIndex("_id"))),	values, null, null);
					            						}
					            						while(cnote.moveToNext());
					            					}
					            				}
					            				
					            				if(cnote != null)
					            					cnote.close();
					            				cat.close();

					            				break;
					            			}
					            			else
					            			{
					            				if (cat != null) 
					            				{
					            					cat.close();
					            				}
					            			}
					                        
					                    	
					                    }
					                 }
			                    }
			                }		
						}
					}
					
					}
					// A brand-new category, uploaded with isdeleted false and an empty
					// localNodeID.
					if(!bRecordFound)	
					{
						ContentValues values = new ContentValues();
						
						values.put("uuid", uuid);
						values.put("catcreationDate", c.getString(c.getColumnIndex("catcreationDate")));
						values.put("catmodificationDate", c.getString(c.getColumnIndex("catmodificationDate")));
						values.put("category", c.getString(c.getColumnIndex("category")));
						values.put("color", c.getString(c.getColumnIndex("color")));
						values.put(ISDELETED, false);
						
						insertNotesItem(createNoteCategoryNode(values), "");
					}
					
				} 
				while (c.moveToNext());		
			}
		}
		catch (Exception ex)
		{
			if(ex.getMessage() != null)
				Log.e(TAG, ex.getMessage());
		}
		finally
		{
			if(c != null)
				c.close();
		}
	}
	
	/**
	 * Categories go first, so notes re-pointed to cloud category ids are uploaded with the new
	 * ids; the push request flag is raised even if a step throws.
	 */
	public void SyncLocalDataToCloud()
	{
		try
		{
			SyncLocalCategoriesToCloud();
			SyncLocalNotesToCloud();
		}
		catch (Exception ex)
		{
			if(ex.getMessage() != null)
				Log.e(TAG, ex.getMessage());
		}
		finally
		{
			FliqNotesApp.setPushDataToCouch(true);
		}
	}
	/**
	 * Installs an HTTP client factory on the TouchDB server, so server must already exist. The
	 * factory returns the cached mHttpClient, or else builds one: it schedules a reset in 180 000
	 * ms (three minutes), sets HTTP 1.1 with UTF-8, and checks the token with a GET on the user's
	 * database. An expired token is refreshed once and retried, and a failed refresh or retry
	 * shuts the client down, marks the token expired and makes the factory return null.
	 */
	public void setDefaultHTTPClient() {
		
		server.setDefaultHttpClientFactory(new HttpClientFactory() {

			@Override
			public org.apache.http.client.HttpClient getHttpClient() {

				if(mHttpClient == null)
				{

					try {

						mResetCookieHandler.postDelayed(mDoResetCookie, 180000);

						SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

						HttpParams params = new BasicHttpParams();
						HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
						HttpProtocolParams.setContentCharset(params, "UTF-8");

						SchemeRegistry registry = new SchemeRegistry();
						registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
						// Scheme defaults for URLs without a port are 80 for http and 6984 for
						// https; the URLs here always carry the port from settings.
						registry.register(new Scheme("https", sf, 6984));

						// ThreadSafeClientConnManager pools connections, so one client can serve
						// concurrent requests.
						ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

						mHttpClient = new DefaultHttpClient(ccm, params);

					} catch (Exception e) {
						// On any setup error, a plain default client is used instead.
						mHttpClient = new DefaultHttpClient();
					}
					String cURL = checkSSL()+SettingsActivity.getCouchServer(m_context)+":"+SettingsActivity.getCouchServerPort(m_context)+"/"+SettingsActivity.getCouchUserID(m_context) +"/?access_token="+ SettingsActivity.getOauthToken(m_context);
					HttpGet httpget = new HttpGet(cURL);
					try {

						HttpResponse v = mHttpClient.execute(httpget);
						HttpEntity entityResp = v.getEntity();
						String res = convertStreamToString(entityResp.getContent());
						// Unlike pullReplication, this check does not treat the plain word error
						// as expiry.
						if(res.contains("The access token provided has expired") || res.contains("Non 200") || res.contains("Token does not exist"))
						{

							Log.i("HTTPClient", "AT expired:" + res);

							String newAT = OAuthHelper.getNewAccessToken(m_context, false);
							if(newAT.equalsIgnoreCase("Subscription expired")||newAT.equalsIgnoreCase("Subscription required")) {

								Log.i(CouchDatabase.TAG, newAT);

							} else {
								if (newAT.contains("errors") || newAT.contains("ERROR") || newAT.contains("error") ||
										newAT.equalsIgnoreCase("")) {
									if(mHttpClient != null)
									{
										mHttpClient.getConnectionManager().shutdown();
										mHttpClient = null;
									}
									Log.i("HTTPClient", "couldn't get new AT:" + newAT);
									SettingsActivity.setTokenExpired(m_context, true);
								}
								else {


									Log.i("HTTPClient", "Got new AT");
									// The retry uses the returned token directly.
									cURL = checkSSL()+SettingsActivity.getCouchServer(m_context)+":"+SettingsActivity.getCouchServerPort(m_context)+"/"+SettingsActivity.getCouchUserID(m_context) +"/?access_token="+ newAT;

									httpget = new HttpGet(cURL);

									v = mHttpClient.execute(httpget);
									entityResp = v.getEntity();
									res = convertStreamToString(entityResp.getContent());
									if(res.contains("The access token provided has expired") || res.contains("Non 200") || res.contains("Token does not exist"))
									{
										Log.i("HTTPClient", "AT check failed:" + res);
										if(mHttpClient != null)
										{
											mHttpClient.getConnectionManager().shutdown();
											mHttpClient = null;
										}
										SettingsActivity.setTokenExpired(m_context, true);
									}
								}
							}	
						}
					} catch (ClientProtocolException e) {
						// Network errors are only printed; the client built above is still
						// returned.
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// Null only after a failed refresh or a failed retry.
				return mHttpClient;
			}
		});
	}


	/**
	 * Reads the whole stream line by line with the platform default charset and ends every line
	 * with \n, so a\r\nb becomes a\nb\n. The stream is closed, and on a read error the text read
	 * so far is returned.
	 */
	private static String convertStreamToString(InputStream is)
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String  line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally { 
			try {
				is.close(); 
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	/**
	 * Chooses the scheme from the configured port: 5984 gives http, while 6984 and any other port
	 * give https.
	 */
	private String checkSSL() 
	{
		String retVal = "https://";
		
		String serverPort = SettingsActivity.getCouchServerPort(m_context);
		if (serverPort.compareToIgnoreCase("5984") == 0) 
		{
			retVal = "http://";
		}
		else if (serverPort.compareToIgnoreCase("6984") == 0) 
		{
			retVal = "https://";
		}
		
		return retVal;
	}
	
	/**
	 * Starts TouchDB once. It marks TouchDB as started, builds mCDBURL, creates the server in the
	 * app files directory, installs the HTTP client factory, registers the seven map views and
	 * calls startEktorp. An IOException undoes the started flag and removes the progress dialog;
	 * any other exception is only logged.
	 */
	public void startTouchDB()
	{	
		try 
		{
			if (!this.m_CouchStarted && !this.m_bIsLocked) 
			{
				// Set before the slow setup, so a second call returns at once.
				this.m_CouchStarted = true;
				this.m_bIsStartingDB = true;

				mCDBURL = checkSSL()+SettingsActivity.getCouchServer(m_context)+":"+SettingsActivity.getCouchServerPort(m_context)+"/"+SettingsActivity.getCouchUserID(m_context);
				
				if (Config.D) Log.d(TAG, ".mCDBURL= " + mCDBURL);
				
				String filesDir = m_context.getFilesDir().getPath();
				try 
				{
					
					server = new TDServer(filesDir);
					
					setDefaultHTTPClient();
				
					TDDatabase db = server.getDatabaseNamed(DATABASE_NAME);
					TDView view;

					// Each view is named with the design-document name plus the view name, e.g.
					// fliqnotes-local/fetch_by_master_id. Documents lacking the emitted field are
					// skipped, and each row's value is the whole document.
					view = db.getViewNamed(String.format("%s/%s", dDocName, fetchByMasterID));
					view.setMapReduceBlocks(new TDViewMapBlock() {
						@Override
						public void map(Map<String, Object> document,
								TDViewMapEmitBlock emitter) {
							Object id = document.get("_id");
							if (id != null) {
								emitter.emit(id.toString(), document);
							}
						}
					}, null, "1.0");

					view = db.getViewNamed(String.format("%s/%s", dDocName, fetchByNoteSummary));
					view.setMapReduceBlocks(new TDViewMapBlock() {
						@Override
						public void map(Map<String, Object> document,
								TDViewMapEmitBlock emitter) {
							Object id = document.get("summary");
							if (id != null) {
								emitter.emit(id.toString(), document);
							}
						}
					}, null, "1.0");

					view = db.getViewNamed(String.format("%s/%s", dDocName, fetchByDocType));
					view.setMapReduceBlocks(new TDViewMapBlock() {
						@Override
						public void map(Map<String, Object> document,
								TDViewMapEmitBlock emitter) {
							Object id = document.get("doctype");
							if (id != null) {
								emitter.emit(id.toString(), document);
							}
						}
					}, null, "1.0");

					view = db.getViewNamed(String.format("%s/%s", dDocName, fetchByDeviceID));
					view.setMapReduceBlocks(new TDViewMapBlock() {
						@Override
						public void map(Map<String, Object> document,
								TDViewMapEmitBlock emitter) {
							Object id = document.get("device_id");
							if (id != null) {
								emitter.emit(id.toString(), document);
							}
						}
					}, null, "1.0");

					view = db.getViewNamed(String.format("%s/%s", dDocName, fetchByCategoryName));
					view.setMapReduceBlocks(new TDViewMapBlock() {
						@Override
						public void map(Map<String, Object> document,
								TDViewMapEmitBlock emitter) {
							Object id = document.get("category");
							if (id != null) {
								emitter.emit(id.toString(), document);
							}
						}
					}, null, "1.0");

					view = db.getViewNamed(String.format("%s/%s", dDocName, fetchNoteCategories));
					view.setMapReduceBlocks(new TDViewMapBlock() {
						@Override
						public void map(Map<String, Object> document,
								TDViewMapEmitBlock emitter) {
							// Only category_t documents are emitted, keyed by device_id, so a key
							// query returns one device's categories.
							if (document.containsKey("doctype")
									&& document.get("doctype").equals("category_t")) {
								Object id = document.get("device_id");
								if (id != null) {
									emitter.emit(id.toString(), document);
								}
							}
						}
					}, null, "1.0");

					// Does the same for note_t documents.
					view = db.getViewNamed(String.format("%s/%s", dDocName, fetchNotes));
					view.setMapReduceBlocks(new TDViewMapBlock() {
						@Override
						public void map(Map<String, Object> document,
								TDViewMapEmitBlock emitter) {
							if (document.containsKey("doctype")
									&& document.get("doctype").equals("note_t")) {
								Object id = document.get("device_id");
								if (id != null) {
									emitter.emit(id.toString(), document);
								}
							}
						}
					}, null, "1.0");

					startEktorp();

				} catch (IOException e) {
					this.m_CouchStarted = false;
					FliqNotesApp.removeProgressDialog();
					Log.e(TAG, "Error starting TDServer", e);
				}
			}

		}
		catch (Exception ex)
		{
			if(ex.getMessage() != null)
				Log.e(TAG, ex.getMessage());
		}
		finally
		{
			// Clears the starting flag on every path.
			m_bIsStartingDB = false;
		}

	}

	/**
	 * Replaces the static Ektorp client with one routed through the TouchDB server, builds the
	 * instance, then opens the connector in the background.
	 */
	protected void startEktorp()
	{
		if(httpClient != null) {
			httpClient.shutdown();
		}
 
		httpClient = new TouchDBHttpClient(server);
		
		dbInstance = new StdCouchDbInstance(httpClient);	
		
		new InitTouchDbAT().execute();
	}
	  
	/**
	 * Appends a line to the device log document while TouchDB is started. Without a cached
	 * document, InitLogNodeAT finds or creates one and calls back here. Otherwise the message goes
	 * into a field named by the formatted time, and the document is written with localNodeID log.
	 * A second message with the same formatted key replaces the first.
	 */
	public void cdblog(String tag, String type, String message)
	{
		try
		{
			if(m_CouchStarted)
			{
				if(mLogNode == null)
					addOrAssignLogNode(tag, type, message);
				else
				{
					ObjectNode itemObject = (ObjectNode)mLogNode;
					Long now = System.currentTimeMillis();
					String formattedMSG = "tag=\""+tag+"\" level=\""+type+"\" message=\""+message+"\"";
					itemObject.put(NotesContract.convertTimeMillisecondsToLongMonthDay(now), formattedMSG);
					
					updateNotesItem(mLogNode, "log");
				}
			}
		}
		catch (Exception ex)
		{
            if(ex.getMessage() != null)
                Log.e(TAG, ex.getMessage());
		}
		
		return;
	}
	
	/**
	 * Starts the background lookup of the log document and keeps the message to be logged
	 * afterwards.
	 */
	protected void addOrAssignLogNode(String tag, String type, String message)
	{
		try
		{
			new InitLogNodeAT(tag, message, type).execute();
		}
		catch (Exception ex)
		{
            if(ex.getMessage() != null)
                Log.e(TAG, ex.getMessage());
		}
	}
	 
	/**
	 * Looks up the log document by device id in the background; onPostExecute runs on the UI
	 * thread and calls cdblog again. When no document exists it starts an insert and calls cdblog
	 * at once, which, with mLogNode still null, starts another lookup.
	 */
	private final class InitLogNodeAT extends AsyncTask<Void, Void, Boolean>
	{
		private final String tag;
		private final String message;
		private final String type;
			
		private InitLogNodeAT(String tag, String message, String type)
		{
			this.tag = tag;
			this.message = message;
			this.type = type;
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			Boolean retVal = false;
			
			try
			{
				if(Config.D) Log.d(TAG,".doInBackground - log");
				
				ViewQuery viewQuery = new ViewQuery().designDocId(dDocId).viewName(fetchByMasterID).key(FliqNotesApp.sDeviceUniqueId);
		        ViewResult vr = couchDbConnector.queryView(viewQuery); 
		        
				List<ViewResult.Row> rows = vr.getRows();
				Iterator<ViewResult.Row> itr = rows.iterator();
				
				if(itr.hasNext()) 
				{
					ViewResult.Row row = itr.next();
					mLogNode = row.getValueAsNode();
					
					retVal = true;
				}
			}
			catch (Exception ex)
			{
	            if(ex.getMessage() != null)
	                Log.e(TAG, ex.getMessage());
			}
			
			return retVal;
		}
		
		protected void onPostExecute(Boolean result) 
		{
			if (Config.D) Log.d(TAG, ".onPostExecute - result=" + result);
			
			if(result == true)
			{
				cdblog(tag, type, message);
			}
			else
			{
				insertNotesItem(createLogNode(), "log");
				cdblog(tag, type, message);
			}
		}
	}
	
	/**
	 * Runs only while the stored app version is below the threshold. It records the installed
	 * versionCode, then renames every notes_truth document to note_t. The lock is held meanwhile
	 * and is restored to its earlier value on both the normal path and the exception path.
	 */
	protected void updateNoteDocType()
	{
		boolean bWasLocked = m_bIsLocked;
		try
		{
			m_bIsLocked = true;
			
			int vCode = SettingsActivity.getAppVersion(m_context);
			if(vCode < 262) // migrate old "notes_truth" documents once
			{
				PackageInfo pInfo = m_context.getPackageManager().getPackageInfo("com.lorririo.fliqnotes", 0);
				int versionCode = pInfo.versionCode;
			    
			    // Stored before the query runs, so the stored version changes even if the
			    // migration then fails.
			    SettingsActivity.setAppVersion(m_context, versionCode);
				
				ViewQuery viewQuery = new ViewQuery().designDocId(dDocId).viewName(fetchByDocType).key("notes_truth");
		        ViewResult vr = couchDbConnector.queryView(viewQuery); 
		        
				List<ViewResult.Row> rows = vr.getRows();
				Iterator<ViewResult.Row> itr = rows.iterator();
				
				while(itr.hasNext()) 
				{
					ViewResult.Row row = itr.next();
					JsonNode item = row.getValueAsNode();
					if(item != null)
					{
						ObjectNode itemObject = (ObjectNode)item;
						itemObject.put("doctype", "note_t");
						
						updateNotesItem(item, "");
					}
				}
			}
		}
		catch (Exception ex)
		{
			m_bIsLocked = bWasLocked;
		}
		
		m_bIsLocked = bWasLocked;
	}
}
