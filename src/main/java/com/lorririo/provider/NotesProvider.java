/*
 * Serves the notes app's SQLite data through a ContentProvider: the notes and categories tables,
 * the modifies and deletes tables, and a full-text table, notes_search_fts, that mirrors each
 * note's title and body. sUriMatcher turns each incoming Uri into a match code, and query, insert,
 * delete, update and getType switch on that code to pick a table or join, a projection map and a
 * WHERE clause. Note writes also keep notes_search_fts in step, then notify content observers and
 * the list and stack home-screen widgets. Unless the caller adds a "localupdate" marker, changes
 * are also pushed to the CouchDatabase cloud store when cloud sync is enabled. The static helpers
 * share mOpenHelper, which only onCreate sets, so the provider must be created before they are
 * called.
 */
package com.lorririo.provider;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lorririo.fliqnotes.FliqNotesApp;
import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.appwidget.WidgetListProvider;
import com.lorririo.fliqnotes.appwidget.WidgetStackProvider;
import com.lorririo.fliqnotes.ui.SettingsActivity;
import com.lorririo.test.Config;

import java.io.IOException;
import java.util.HashMap;

public class NotesProvider extends ContentProvider {
	private static final String TAG = "NotesProvider";

	/**
	 * Match codes returned by sUriMatcher. The hundreds digit groups notes (1xx), categories (2xx)
	 * and the sync and maintenance tables, and each code only has to be distinct so the switch
	 * statements can tell the routes apart.
	 */
	private static final int NOTES = 100;
	private static final int NOTES_STARRED = 101;
	private static final int NOTES_SEARCH = 102;
	private static final int NOTES_ID = 103;
	private static final int NOTES_UUID = 104;
	private static final int NOTES_ID_CATEGORIES = 105;
	
	private static final int CATEGORIES = 200;
	private static final int CATEGORIES_ID = 201;
	private static final int CATEGORIES_UUID = 202;
	private static final int CATEGORIES_UUID_NOTES = 203;
	
	private static final int MODIFIES = 300;
	private static final int DELETES = 400;
	private static final int ADDS = 999;
	
	private static final int SEARCH_SUGGEST = 600;
	private static final int SQL_BACKUP_DB = 700;
	private static final int SQL_RESTORE_DB = 701;
	
    /**
     * Static so that dropDatabase, categoryNameForUUID and categoryColorForUUID can reach the
     * database without a provider instance. It stays null until onCreate runs, and a helper called
     * before then fails with a NullPointerException.
     */
    private static NotesDatabase mOpenHelper;

    /**
     * SQLiteQueryBuilder uses these maps to turn each column name a caller asks for into the SQL
     * expression actually selected. With a map set, a requested name that is not a key makes the
     * query throw, and a null projection selects every value in the map.
     */
    private static HashMap<String, String> sNotesProjectionMap;
    private static HashMap<String, String> sCategoriesProjectionMap;

    /**
     * Columns in notes/*\/categories
     */
    private static HashMap<String, String> sCategoriesNotesProjectionMap;

    /**
     * Columns of the full-text search table joined with the notes table.
     */
    private static HashMap<String, String> sSearchProjectionMap;
    /**
     * The modifies and deletes tables are read only for their uuid column, so the map has that one
     * key.
     */
    private static HashMap<String, String> sModifiesProjectionMap;
    private static HashMap<String, String> sDeletesProjectionMap;

    /**
     * Qualified column references for any columns that match in both the
     * notes and categories tables, used to customize the full projection list.
     */
    private interface Qualified {
        /**
         * notes.category holds the uuid of the note's category, and categories.uuid is the other
         * side of that link, so every notes/categories join and the count subquery compare these
         * two columns.
         */
        String NOTES_CATEGORY_ID = "notes.category";

        String CATEGORIES_CATEGORY_ID = "categories.uuid";
    }

    /**
     * Other columns that are available for use within WHERE clauses.
     */
    private interface Subquery {
        /**
         * Count of the notes filed in a category.
         */
        String CATEGORY_NOTES_COUNT = "(SELECT COUNT(" + Qualified.NOTES_CATEGORY_ID
                + ") FROM notes"
                + " WHERE " + Qualified.NOTES_CATEGORY_ID + "="
                + Qualified.CATEGORIES_CATEGORY_ID + ")";

        /**
         * Text stored in the full-text search table for a note.
         */
        String SEARCH_BODY = "(title||': '||noteBody)";

        /**
         * Calculate the note snippet. Example:
         * <pre><code>
         * SELECT ...,snippet(...) AS search_snippet,...
         * </code></pre>
         */
        String NOTES_SNIPPET = "snippet(notes_search_fts,'{','}','\u2026') AS search_snippet";
    }

    static {
        //
        // NOTES Table
        //
        sNotesProjectionMap = new HashMap<String, String>();
        // Every value is qualified with its table because the notes queries join categories, which
        // also has _id, uuid and revision columns. A bare "_id" would be ambiguous in that join.
        sNotesProjectionMap.put("_id", "notes._id");
        sNotesProjectionMap.put("uuid", "notes.uuid");
        sNotesProjectionMap.put("title", "notes.title");
        sNotesProjectionMap.put("noteBody", "notes.noteBody");
        sNotesProjectionMap.put("creationDate", "notes.creationDate");
        sNotesProjectionMap.put("modificationDate", "notes.modificationDate");
        sNotesProjectionMap.put("type", "notes.type");
        sNotesProjectionMap.put("category", "notes.category");
        sNotesProjectionMap.put("starred", "notes.starred");
        sNotesProjectionMap.put("revision", "notes.revision");
        sNotesProjectionMap.put("sys_moddate", "notes.sys_moddate");

        // These two keys come from the joined categories row. Because the join is a LEFT OUTER
        // JOIN, they are null for a note whose category matches no categories.uuid, for example an
        // unfiled note.
        sNotesProjectionMap.put("category_name", "categories.category");

        sNotesProjectionMap.put("category_color", "categories.color");

        //
        // CATEGORIES Table
        //
        sCategoriesProjectionMap = new HashMap<String, String>();
        // Categories queries read a single table, so the bare column names are unambiguous.
        sCategoriesProjectionMap.put("_id", "_id");
        sCategoriesProjectionMap.put("uuid", "uuid");
        sCategoriesProjectionMap.put("category", "category");
        sCategoriesProjectionMap.put("color", "color");
        sCategoriesProjectionMap.put("userOrder", "userOrder");
        sCategoriesProjectionMap.put("catcreationDate", "catcreationDate");
        sCategoriesProjectionMap.put("catmodificationDate", "catmodificationDate");
        sCategoriesProjectionMap.put("revision", "revision");

        // notes_count is a correlated subquery run once per categories row. It counts the notes
        // whose category equals that row's uuid, so a category with three notes gets 3 and an
        // empty one gets 0.
        sCategoriesProjectionMap.put("notes_count", Subquery.CATEGORY_NOTES_COUNT);

        //
        // CATEGORIES Join Query
        //
        sCategoriesNotesProjectionMap = new HashMap<String, String>();
        // In this join, "category" and "color" are taken from the categories table. _id and uuid
        // still identify the note.
        sCategoriesNotesProjectionMap.put("_id", "notes._id");
        sCategoriesNotesProjectionMap.put("uuid", "notes.uuid");
        sCategoriesNotesProjectionMap.put("category", "categories.category");
        sCategoriesNotesProjectionMap.put("color", "categories.color");


        //
        // SEARCH Table
        //
        sSearchProjectionMap = new HashMap<String, String>();
        // search_snippet maps to a whole expression that already carries its own AS alias. The
        // other keys come from the notes side of the FTS join.
        sSearchProjectionMap.put("_id", "notes._id");
        sSearchProjectionMap.put("uuid", "notes.uuid");
        sSearchProjectionMap.put("title", "notes.title");
        sSearchProjectionMap.put("starred", "notes.starred");
        sSearchProjectionMap.put("search_snippet", Subquery.NOTES_SNIPPET);

        //
        // MODIFIES Table
        //
        sModifiesProjectionMap = new HashMap<String, String>();
        sModifiesProjectionMap.put("uuid", "uuid");

        //
        // DELETES Tables
        //
        sDeletesProjectionMap = new HashMap<String, String>();
        sDeletesProjectionMap.put("uuid", "uuid");
    }

    /**
     * Built once when the class loads and shared by all instances. It is only read after that.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * Build and return a {@link UriMatcher} that catches all {@link Uri}
     * variations supported by this {@link android.content.ContentProvider}.
     */
    private static UriMatcher buildUriMatcher() {
        // The root code is NO_MATCH (-1), so an unregistered path falls through to the default
        // branch of each switch, which throws.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "com.lorririo.provider.fliqnotes";

        matcher.addURI(authority, "notes", NOTES);
        matcher.addURI(authority, "notes/starred", NOTES_STARRED);
        matcher.addURI(authority, "notes/search/*", NOTES_SEARCH);
        matcher.addURI(authority, "notes/uuid/*", NOTES_UUID);
        matcher.addURI(authority, "notes/*", NOTES_ID);
        matcher.addURI(authority, "notes/*/categories", NOTES_ID_CATEGORIES);

        matcher.addURI(authority, "categories", CATEGORIES);
        // "#" is added before "*", so categories/12 gives CATEGORIES_ID and categories/ab-12 gives
        // CATEGORIES_UUID. Reversing these two lines would send numeric ids to the uuid branch.
        matcher.addURI(authority, "categories/#", CATEGORIES_ID);
        matcher.addURI(authority, "categories/*", CATEGORIES_UUID);
        // Both forms share one code. query reads the category segment with
        // NotesContract.Categories.getCategoryId and compares it with notes.category.
        matcher.addURI(authority, "categories/*/notes", CATEGORIES_UUID_NOTES);
        matcher.addURI(authority, "categories/#/notes", CATEGORIES_UUID_NOTES);
        
        // The modifies and deletes routes expose the tables of those names. adds is matched but
        // produces no cursor, no insert and a zero count.
        matcher.addURI(authority, "modifies", MODIFIES);
        matcher.addURI(authority, "deletes", DELETES);
        matcher.addURI(authority, "adds", ADDS);

        // Search
        matcher.addURI(authority, "search_suggest_query", SEARCH_SUGGEST);
        // The suggestion routes are matched so that they do not throw, but query returns null for
        // them.
        matcher.addURI(authority, "search_suggest_query/*", SEARCH_SUGGEST);
        
        // These routes hold no rows. delete runs the database export or import when it is called
        // on them.
        matcher.addURI(authority, "backup", SQL_BACKUP_DB);
        matcher.addURI(authority, "restore", SQL_RESTORE_DB);
        
        return matcher;
    }
	
	@Override
	public boolean onCreate() {
		if (Config.V) { Log.v(TAG, ".onCreate"); }
        mOpenHelper = new NotesDatabase(getContext());
		return true;
	}

	/**
	 * Empties all five tables, including the full-text copy, but keeps their schema. It sends no
	 * change notification, so open cursors and widgets are not told to reload.
	 */
	public static void dropDatabase() {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.delete("notes", null, null);
		db.delete("categories", null, null);
		db.delete("modifies", null, null);
		db.delete("deletes", null, null);
		db.delete("notes_search_fts", null, null);
	}

	@Override
	public String getType(Uri uri) {
		if (Config.V) { Log.v(TAG, ".getType uri=" + uri.toString() + " match=" + sUriMatcher.match(uri)); }
        switch (sUriMatcher.match(uri)) {
            case NOTES:
                return "vnd.android.cursor.dir/vnd.lorririo.note";
            case NOTES_ID:
            case NOTES_UUID:
                return "vnd.android.cursor.item/vnd.lorririo.note";
            case NOTES_STARRED:
                return "vnd.android.cursor.dir/vnd.lorririo.note";
            case NOTES_SEARCH:
                return "vnd.android.cursor.dir/vnd.lorririo.note";
            case NOTES_ID_CATEGORIES:
                return "vnd.android.cursor.dir/vnd.lorririo.note.category";
            case CATEGORIES:
                return "vnd.android.cursor.dir/vnd.lorririo.note.category";
            case CATEGORIES_ID:
                return "vnd.android.cursor.item/vnd.lorririo.note.category";
            case CATEGORIES_UUID:
                return "vnd.android.cursor.item/vnd.lorririo.note.category";
            case CATEGORIES_UUID_NOTES:
                return "vnd.android.cursor.dir/vnd.lorririo.note";
            case MODIFIES:
                return "vnd.android.cursor.dir/vnd.lorririo.modify";
            case DELETES:
                return "vnd.android.cursor.dir/vnd.lorririo.delete";
            case SEARCH_SUGGEST:
                return "vnd.android.cursor.dir/vnd.android.search.suggest";
            // The backup and restore routes reuse the note directory type because they return no
            // rows of their own.
            case SQL_BACKUP_DB: 
            case SQL_RESTORE_DB: 
        		return "vnd.android.cursor.dir/vnd.lorririo.note";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if (Config.V) { Log.v(TAG, ".query uri=" + uri.toString() + " match=" + sUriMatcher.match(uri)); }
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String orderBy = sortOrder;
        switch (sUriMatcher.match(uri)) {
            case NOTES:
                qb.setTables("notes LEFT OUTER JOIN categories ON notes.category=categories.uuid");
                qb.setProjectionMap(sNotesProjectionMap);
                // Both joined tables have a uuid column, so a caller's plain "uuid=?" would be
                // ambiguous. Only that exact string is qualified; any other form is passed through
                // unchanged.
                if (selection != null && selection.equals("uuid=?")) {
                	selection = "notes.uuid=?";
                }
                if (TextUtils.isEmpty(orderBy)) {
                    orderBy = "title";
                }
                break;
            case NOTES_UUID:
                // For notes/uuid/abc the segments are [notes, uuid, abc], so index 2 is the note's
                // uuid. appendWhereEscapeString quotes it as a SQL string literal.
                String noteUUId = uri.getPathSegments().get(2);
                qb.setTables("notes LEFT OUTER JOIN categories ON notes.category=categories.uuid");
                qb.setProjectionMap(sNotesProjectionMap);
                qb.appendWhere("notes.uuid=");
                qb.appendWhereEscapeString(noteUUId);
                if (TextUtils.isEmpty(orderBy)) {
                    orderBy = "title";
                }
                break;
            case NOTES_STARRED:
                qb.setTables("notes LEFT OUTER JOIN categories ON notes.category=categories.uuid");
                qb.setProjectionMap(sNotesProjectionMap);
                // No default order is set for starred notes, so rows come back in whatever order
                // SQLite produces unless the caller gives one.
                qb.appendWhere("starred=1");
                break;
            case NOTES_SEARCH:
            	// The caller's selection and arguments are replaced here, so only the search text
            	// taken from the uri filters the rows.
            	String search = NotesContract.Notes.getSearchQuery(uri);
                qb.setTables("notes_search_fts INNER JOIN notes ON notes_search_fts.uuid=notes.uuid");
                qb.setProjectionMap(sSearchProjectionMap);
                // Above API level 10 the body column is searched with LIKE and a search term
                // wrapped in "%", so "milk" becomes "%milk%" and matches "Shop: buy milk" anywhere
                // in the text. On older releases the full-text MATCH operator is used with the raw
                // term.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                	selection = "body LIKE ?";
                	selectionArgs = new String[] { "%" + search + "%" };
                } else {
                	selection = "body MATCH ?";
                	selectionArgs = new String[] { search };
                }
                break;
            case NOTES_ID:
            	String noteId = NotesContract.Notes.getNoteId(uri);
                qb.setTables("notes LEFT OUTER JOIN categories ON notes.category=categories.uuid");
                qb.setProjectionMap(sNotesProjectionMap);
                qb.appendWhere("notes._id=");
                qb.appendWhereEscapeString(noteId);
                if (TextUtils.isEmpty(orderBy)) {
                    orderBy = "title";
                }
                break;
            case NOTES_ID_CATEGORIES:
            	// The path id is read with NotesContract.Categories.getCategoryId and bound as
            	// notes._id. The caller's selection is replaced, so the result is the category
            	// columns of that one note.
            	String noteIdCat = NotesContract.Categories.getCategoryId(uri);
                qb.setTables("notes LEFT OUTER JOIN categories ON notes.category=categories.uuid");
                qb.setProjectionMap(sCategoriesNotesProjectionMap);
                selection = "notes._id=?";
        		selectionArgs = new String[] {noteIdCat};
                break;
            case CATEGORIES_UUID_NOTES:
            	// Lists the notes filed under the category named in the path. The path value is
            	// compared with notes.category, and no default order is applied.
            	String categoryUuid = NotesContract.Categories.getCategoryId(uri);
                qb.setTables("notes LEFT OUTER JOIN categories ON notes.category=categories.uuid");
                qb.setProjectionMap(sNotesProjectionMap);
                qb.appendWhere("notes.category=");
                qb.appendWhereEscapeString(categoryUuid);
                break;
            case CATEGORIES:
                // Category lists default to alphabetical order by name.
                qb.setTables("categories");
                qb.setProjectionMap(sCategoriesProjectionMap);
                if (TextUtils.isEmpty(orderBy)) {
                    orderBy = "category ASC";
                }
                break;
            case CATEGORIES_ID:
            	String catId = NotesContract.Categories.getCategoryId(uri);
            	qb.setTables("categories");
                qb.setProjectionMap(sCategoriesProjectionMap);
                qb.appendWhere("_id=");
                qb.appendWhereEscapeString(catId);
                if (TextUtils.isEmpty(orderBy)) {
                    orderBy = "category ASC";
                }
                break;
            case CATEGORIES_UUID:
            	String catUuid = NotesContract.Categories.getCategoryId(uri);
            	qb.setTables("categories");
                qb.setProjectionMap(sCategoriesProjectionMap);
                qb.appendWhere("uuid=");
                qb.appendWhereEscapeString(catUuid);
                if (TextUtils.isEmpty(orderBy)) {
                    orderBy = "category ASC";
                }
                break;
            // The sync tables default to descending uuid order when the caller gives none.
            case MODIFIES:
            	qb.setTables("modifies");
                qb.setProjectionMap(sModifiesProjectionMap);
                if (TextUtils.isEmpty(orderBy)) {
                    orderBy = "uuid DESC";
                }
                break;
            case DELETES:
            	qb.setTables("deletes");
                qb.setProjectionMap(sDeletesProjectionMap);
                if (TextUtils.isEmpty(orderBy)) {
                    orderBy = "uuid DESC";
                }
                break;
            // Neither route has a backing table, so the caller receives null and no notification
            // uri is set.
            case SEARCH_SUGGEST:
                return null;            	
            case ADDS:
                return null;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
	    // Runs the same way for every route that reached here. setNotificationUri ties the cursor
	    // to the request uri, so a later notifyChange on that uri or on a parent uri makes
	    // observers requery.
	    SQLiteDatabase db = mOpenHelper.getReadableDatabase();
	    Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);
	    c.setNotificationUri(getContext().getContentResolver(), uri);
	    if (Config.V) { Log.v(TAG, ".query rows=" + c.getCount()); }
	    return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (Config.V) { Log.v(TAG, ".insert uri=" + uri.toString()); }
		Uri resultUri = null;
		boolean bLocalUpdate = false;
		// Read once, so a new note that lacks both dates gets the same creationDate and
		// modificationDate string.
		Long now = Long.valueOf(System.currentTimeMillis());
	    CouchDatabase couchdb = FliqNotesApp.getsCouchdb(getContext());
        switch (sUriMatcher.match(uri)) {
            case NOTES: {
                final ContentValues values;
                // Works on a copy so that removing the marker or adding dates does not alter the
                // caller's ContentValues.
                if (initialValues != null) {
                    values = new ContentValues(initialValues);
                } else {
                    values = new ContentValues();
                }
                // a "localupdate" marker keeps the change from being synced to the cloud
                if (values.containsKey("localupdate")) {
                	bLocalUpdate = true;
                	values.remove("localupdate");
                }
                // The required-key checks throw IllegalArgumentException before the database is
                // touched, so a rejected insert leaves no partial row and no full-text row.
                if (values.containsKey("uuid") == false) {
                    throw new IllegalArgumentException("UUID value not specified uuid");
                }
                if (values.containsKey("creationDate") == false) {
                	values.put("creationDate", NotesContract.convertTimeMillisecondsToProtocolString(now));
                }
                if (values.containsKey("modificationDate") == false) {
                	values.put("modificationDate", NotesContract.convertTimeMillisecondsToProtocolString(now));
                }
                if (values.containsKey("type") == false) {
                    throw new IllegalArgumentException("TYPE value not specified type");
                }
                if (values.containsKey("title") == false) {
                    throw new IllegalArgumentException("TITLE value not specified title");
                }
                if (values.containsKey("noteBody") == false) {
                    throw new IllegalArgumentException("BODY value not specified noteBody");
                }
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                // insertOrThrow raises SQLException on a failed insert. The full-text insert must
                // come after it, because it copies the new row out of notes by its _id.
                long id = db.insertOrThrow("notes", null, values);
                if (id > 0) {
                	this.insertIntoFullTextSearchFromId(id);
                	resultUri = NotesContract.Notes.buildNoteUri(Long.toString(id));
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                // Observers are notified before the cloud push starts, so the local UI does not
                // wait on network work.
                notifyListenersAndWidgetsOfChange(uri);
                // The push needs sync enabled, a CouchDatabase instance and no localupdate marker,
                // so rows written while applying cloud data are not sent back up.
                if ( (FliqNotesApp.isCloudSyncEnabled(this.getContext())) && (couchdb != null) && (!bLocalUpdate) ) {
	            	String title = values.getAsString("title");
	            	String body = values.getAsString("noteBody");
	            	// The test skips the push only when both title and body are exactly the empty
	            	// string. A null value is not equal to "" and so counts as content.
	            	if (!"".equals(title) || !"".equals(body))
	        			new AsyncTask<Void, Void, Boolean>() {
	        			    @Override
	        			    protected Boolean doInBackground(Void... params) {
	        			        Boolean success = false;
	        			        try {
	        			        	if (Config.D) { Log.d(TAG, ".doInBackground - TasksProvider - .update case NOTES_ID"); }
	        						// Runs on the AsyncTask worker thread with the validated
	        						// values, including the filled-in dates but not the new _id.
	        						// Any exception is logged and the task returns false.
	        						FliqNotesApp.getsCouchdb(getContext()).CompareNoteFrmDeviceToCloud(values);
								    FliqNotesApp.setPushDataToCouch(true);
	        			            success = true;
	        			        } catch (Exception e) {
	        			        	if (e.getMessage() != null) {
		        			        	Log.e(TAG, e.getMessage());
	        			        	}
	        			        }
	        			        return success;
	        			    }
	        			 
	        			    @Override
	        			    protected void onPostExecute(Boolean result) {
	        			        if (Config.D) { Log.d(TAG, ".onPostExecute - result=" + result); }
	        			        if (result.booleanValue()) {
	        			        }
	        			    }
	        			}.execute();
                }
                break;
            }
            // A category needs uuid, category, color and userOrder, and only catcreationDate gets
            // a default.
            case CATEGORIES: {
                ContentValues values;
                if (initialValues != null) {
                    values = new ContentValues(initialValues);
                } else {
                    values = new ContentValues();
                }
                if (values.containsKey("localupdate")) {
                	bLocalUpdate = true;
                	values.remove("localupdate");
                }
                if (values.containsKey("uuid") == false) {
                    throw new IllegalArgumentException("value not specified uuid");
                }
                if (values.containsKey("category") == false) {
                    throw new IllegalArgumentException("value not specified category");
                }
                if (values.containsKey("color") == false) {
                	throw new IllegalArgumentException("value not specified color");
                }
                if (values.containsKey("userOrder") == false) {
                	throw new IllegalArgumentException("value not specified userOrder");
                }
                if (values.containsKey("catcreationDate") == false) {
                	values.put("catcreationDate", NotesContract.convertTimeMillisecondsToProtocolString(now));
                }
                SQLiteDatabase db = mOpenHelper.getWritableDatabase();
                // db.insert returns -1 on failure instead of throwing, so the catRow > 0 check
                // turns that into a SQLException here.
                long catRow = db.insert("categories", null, values);
                if (catRow > 0) {
                	resultUri = ContentUris.withAppendedId(NotesContract.Categories.CONTENT_URI, catRow);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                notifyListenersAndWidgetsOfChange(uri);
                if ( (FliqNotesApp.isCloudSyncEnabled(this.getContext())) && (couchdb != null) && (!bLocalUpdate) ) {
                	// Unlike the note push, this call runs on the calling thread, so it finishes
                	// before insert returns. The false flag is the one also used by the category
                	// update path, while the delete paths pass true.
                	couchdb.CompateNoteCategoryFromDeviceToCloud(values, false);
                }
                break;
            }
            default: {
                // Item uris and every other route are rejected for inserts.
                throw new SQLException("Failed to insert row into " + uri);
            }
        }
		return resultUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (Config.V) { Log.v(TAG, ".delete uri=" + uri.toString()); }
		int count = 0;
		String guid = "";
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		boolean bLocalUpdate = false;
	    CouchDatabase couchdb = FliqNotesApp.getsCouchdb(this.getContext());
		// The marker travels inside the selection string because delete takes no ContentValues.
		// For example, "uuid=?localupdate" becomes "uuid=?", and a selection of just "localupdate"
		// becomes null, which deletes every row of the table.
		if (selection != null && selection.contains("localupdate")) {
	    	bLocalUpdate = true;
	    	selection = selection.replace("localupdate", "");
	    	if (selection.equalsIgnoreCase("")) {
	    		selection = null;
	    	}
	    }
        switch (sUriMatcher.match(uri)) {
            case NOTES: {
                // Full-text cleanup and the cloud push depend on the exact form of the selection.
                // "uuid=?" removes one note's search row and cloud copy, while a null selection
                // with null arguments sends a delete-all to the cloud.
                count = db.delete("notes", selection, selectionArgs);
                if (count > 0) {
					if (selection != null && selection.equals("uuid=?")) {
						this.deleteFullTextSearchFromUuid(selectionArgs[0]);
	                	if ( (FliqNotesApp.isCloudSyncEnabled(this.getContext())) && (couchdb != null)  && (!bLocalUpdate) ) {
							final String uuid = selectionArgs[0];
							new AsyncTask<Void, Void, Boolean>() {
							    @Override
							    protected Boolean doInBackground(Void... params) {
							        try {
										FliqNotesApp.getsCouchdb(getContext()).DeleteFromCloud(uuid);
									    FliqNotesApp.setPushDataToCouch(true);
							        } catch (Exception e) {
							        	if (e.getMessage() != null) {
								        	Log.e(TAG, e.getMessage());
							        	}
							        }
							        return true;
							    }
							}.execute();
						}
					} else if (selection == null && selectionArgs == null) {
	                	if ( (FliqNotesApp.isCloudSyncEnabled(this.getContext())) && (couchdb != null) && (!bLocalUpdate) ) {
							new AsyncTask<Void, Void, Boolean>() {
							    @Override
							    protected Boolean doInBackground(Void... params) {
							        try {
										FliqNotesApp.getsCouchdb(getContext()).DeleteAllFromCloud();
									    FliqNotesApp.setPushDataToCouch(true);
							        } catch (Exception e) {
							        	if (e.getMessage() != null) {
								        	Log.e(TAG, e.getMessage());
							        	}
							        }
							        return true;
							    }
							}.execute();
	                	}
					}
				}
                break;
            }
            case NOTES_UUID: {
            	// The uuid is escaped into the clause and any caller selection is ANDed on, so
            	// uuid "abc" with "starred=1" deletes where uuid='abc' AND (starred=1). This route
            	// does no cloud push.
            	String uuId = uri.getPathSegments().get(2);
                count = db.delete("notes",
                		"uuid=" + DatabaseUtils.sqlEscapeString(uuId) +
                        (!TextUtils.isEmpty(selection) ? " AND (" +
                        selection + ')' : ""), selectionArgs);
                if (count > 0) {
					this.deleteFullTextSearchFromUuid(uuId);
				}
                break;
            }
            case NOTES_ID: {
            	String noteId = NotesContract.Notes.getNoteId(uri);
            	// The note's uuid is read before the delete because the row, and with it the uuid,
            	// is gone afterwards, and the cloud identifies notes by uuid.
            	if ( (FliqNotesApp.isCloudSyncEnabled(this.getContext())) && (couchdb != null)  && (!bLocalUpdate) ) {
					Cursor ndwCloudAll = db.query(true, "notes",
							new String[] { "uuid" },
							"_id=?", new String[] { noteId },
		                    null, null, null, null);
		        	if (ndwCloudAll != null && ndwCloudAll.getCount() > 0) {
						if (ndwCloudAll.moveToFirst()) {
							final String uuid = ndwCloudAll.getString(ndwCloudAll.getColumnIndex("uuid"));
							new AsyncTask<Void, Void, Boolean>() {
							    @Override
							    protected Boolean doInBackground(Void... params) {
							        Boolean success = false;
							        try {
							        	if (Config.D) { Log.d(TAG, ".doInBackground - NotesProvider - .delete case NOTES_ID"); }
										FliqNotesApp.getsCouchdb(getContext()).DeleteFromCloud(uuid);
									    FliqNotesApp.setPushDataToCouch(true);
							            success = true;
							        } catch (Exception e) {
							        	if (e.getMessage() != null) {
								        	Log.e(TAG, e.getMessage());
							        	}
							        }
							        return success;
							    }
							 
							    @Override
							    protected void onPostExecute(Boolean result) {
							        if (Config.D) { Log.d(TAG, ".onPostExecute - result=" + result); }
							        if (result.booleanValue()) {
							        }
							    }
							}.execute();
						}
                    }
		        	if (ndwCloudAll != null) {
		        		ndwCloudAll.close();
		        	}
				}
                count = db.delete("notes", "_id="
                        + DatabaseUtils.sqlEscapeString(noteId) + (!TextUtils.isEmpty(selection) ? " AND ("
                        + selection + ')' : ""), selectionArgs);
                if (count > 0) {
					// The full-text row is removed by docid, which insertIntoFullTextSearchFromId
					// set equal to the note's _id.
					this.deleteFullTextSearchFromId(Long.parseLong(noteId));
				}
                break;
            }
        	case CATEGORIES: {
    			// The first selection argument is taken as the category's uuid for the cloud push,
    			// so callers are expected to select by uuid with that value first.
    			if ((selectionArgs != null) && (selectionArgs.length > 0)) {
    				guid = selectionArgs[0];
    	        }
            	count = db.delete("categories", selection, selectionArgs);
            	// Notes show category names and colours through the join, so observers of the
            	// notes uri are told to reload even though only categories changed.
            	this.notifyListenersAndWidgetsOfChange(NotesContract.Notes.CONTENT_URI); //refreshes UI showing Notes
    			if (count > 0 && (FliqNotesApp.isCloudSyncEnabled(this.getContext())) && (couchdb != null) && (!bLocalUpdate)) {
		        	ContentValues values = new ContentValues();
		        	values.put("uuid", guid);
		        	couchdb.CompateNoteCategoryFromDeviceToCloud(values, true);
    			}
                break;
            }
            case CATEGORIES_ID: {
            	// Deletes by numeric id with no cloud push and no extra notes notification.
            	String catId = NotesContract.Categories.getCategoryId(uri);
                count = db.delete("categories",
                		"_id=" + DatabaseUtils.sqlEscapeString(catId) +
                        (!TextUtils.isEmpty(selection) ? " AND (" +selection + ')' : ""), selectionArgs);
                break;
            }
            case CATEGORIES_UUID: {
            	// The uuid comes from the path here, so the cloud push does not depend on the
            	// selection arguments.
            	guid = NotesContract.Categories.getCategoryId(uri);
            	count = db.delete("categories",
            			"uuid=" + DatabaseUtils.sqlEscapeString(guid) +
            			(!TextUtils.isEmpty(selection) ? " AND (" +selection + ')' : ""), selectionArgs);
            	this.notifyListenersAndWidgetsOfChange(NotesContract.Notes.CONTENT_URI); //refreshes UI showing Notes
            	if (count > 0 && (FliqNotesApp.isCloudSyncEnabled(this.getContext())) && (couchdb != null) && (!bLocalUpdate)) {
		        	ContentValues values = new ContentValues();
		        	values.put("uuid", guid);
		        	couchdb.CompateNoteCategoryFromDeviceToCloud(values, true);
    			}
                break;
            }
            case MODIFIES: {
                count = db.delete("modifies", selection, selectionArgs);
                break;
            }
            case DELETES: {
                count = db.delete("deletes", selection, selectionArgs);
                break;
            }
            // Export is reached through delete and returns 1 on success and 0 on failure. Both
            // outcomes return early, so the general notify below is skipped, and only a successful
            // run notifies the notes uri.
            case SQL_BACKUP_DB: {
                if (Config.D) { Log.d(TAG, ".query EXPORTING DATABASE"); }            	
                try {
					boolean rc = mOpenHelper.exportDatabase();
					if (rc) {
			            this.notifyListenersAndWidgetsOfChange(NotesContract.Notes.CONTENT_URI); //refreshes UI showing Notes
						return 1;
					} else {
						return 0;
					}
				} catch (IOException e) {
					Log.e(TAG, "database export failed: " + e.getMessage());
					e.printStackTrace();
					return 0;
				}
            }
            case SQL_RESTORE_DB: {
                if (Config.D) { Log.d(TAG, ".query RESTORING DATABASE"); }            		            	
                try {
					// Import follows the same pattern as export. After a successful run the notes
					// uri is notified so that lists reload from the restored data.
					boolean rc = mOpenHelper.importDatabase();
					if (rc) {
			            this.notifyListenersAndWidgetsOfChange(NotesContract.Notes.CONTENT_URI); //refreshes UI showing Notes
						return 1;
					} else {
						return 0;
					}
				} catch (IOException e) {
					Log.e(TAG, "database import failed: " + e.getMessage());
					e.printStackTrace();
					return 0;
				}
            }
            // Nothing is deleted, but the shared notify below still runs.
            case ADDS:
                count = 0;
                break;
            
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
        // Reached by every route except backup and restore, whose cases return directly.
        notifyListenersAndWidgetsOfChange(uri);
		return count;

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		if (Config.V) { Log.v(TAG, ".update uri=" + uri.toString() ); }
	    SQLiteDatabase db = mOpenHelper.getWritableDatabase();
	    boolean bLocalUpdate = false;
	    CouchDatabase couchdb = FliqNotesApp.getsCouchdb(this.getContext());
	    int count = 0;
	    Long now = Long.valueOf(System.currentTimeMillis());
		// The marker is removed from the caller's own ContentValues object, because the provider
		// works on that object directly for the rest of the update.
		if (values.containsKey("localupdate")) {
			bLocalUpdate = true;
			values.remove("localupdate");
		}
        switch (sUriMatcher.match(uri)) {
	        case NOTES:
              // The timestamp is added only when title or body change and the caller gave none. A
              // change that only stars a note leaves modificationDate unchanged.
              if (values.containsKey("modificationDate") == false &&
              (values.containsKey("noteBody") || values.containsKey("title"))) {
            	  values.put("modificationDate", NotesContract.convertTimeMillisecondsToProtocolString(now));
              }
              count = db.update("notes", values, selection, selectionArgs);
              // Only the exact "uuid=?" selection refreshes the full-text row and starts the cloud
              // push. Other selections update the notes rows alone.
              if (count > 0 && selection != null) {
					if (selection.equals("uuid=?")) {
						this.updateFullTextSearchFromUuid(selectionArgs[0]);
						if ( (FliqNotesApp.isCloudSyncEnabled(this.getContext())) && (couchdb != null)  && (!bLocalUpdate) ) {
							// The row is reread after the update because values may hold only the
							// changed columns, while the cloud needs the full note.
							Cursor ndwCloudAll = db.query(true, "notes",
									new String[] { "_id",
														"revision",
														"starred",
														"title",
														"noteBody",
														"category",
														"modificationDate",
														"creationDate" },
									"uuid=?", new String[] { selectionArgs[0] },
			                        null, null, null, null);
				        	if (ndwCloudAll != null && ndwCloudAll.getCount() > 0) {
								if (ndwCloudAll.moveToFirst()) {
									// only push to cloud if title or body is not blank
				        			String uuid = selectionArgs[0];
									String title = ndwCloudAll.getString(ndwCloudAll.getColumnIndex("title"));
				        			String body = ndwCloudAll.getString(ndwCloudAll.getColumnIndex("noteBody"));
			        				// The push is skipped when both title and body are null or
			        				// empty. For example, title "" with body "x" still pushes.
			        				if ((title != null && title.length() > 0) || (body != null && body.length() > 0)) {
					        			final ContentValues updatedNoteValues = new ContentValues();
					        			updatedNoteValues.put("uuid", uuid);
					        			updatedNoteValues.put("_id", ndwCloudAll.getString(ndwCloudAll.getColumnIndex("_id")));
					        			updatedNoteValues.put("revision", ndwCloudAll.getString(ndwCloudAll.getColumnIndex("revision")));
					        			updatedNoteValues.put("starred", Integer.valueOf(ndwCloudAll.getInt(ndwCloudAll.getColumnIndex("starred"))));
				        			
					        			updatedNoteValues.put("title", title);
					        			updatedNoteValues.put("noteBody", body);
					        			// Values just written take priority over the reread
					        			// columns. A missing or empty stored date is replaced by
					        			// the current time, so the snapshot always carries both
					        			// dates.
					        			if (values.containsKey("category")){
					        				updatedNoteValues.put("category", values.getAsString("category"));
					        			} else {
					        				updatedNoteValues.put("category", ndwCloudAll.getString(ndwCloudAll.getColumnIndex("category")));
					        			}
					        			if (values.containsKey("modificationDate")){
					        				updatedNoteValues.put("modificationDate", values.getAsString("modificationDate"));
					        			} else {
					        				String moddate = ndwCloudAll.getString(ndwCloudAll.getColumnIndex("modificationDate"));
					        				if (moddate != null && !moddate.equals("")) {
						        				updatedNoteValues.put("modificationDate", moddate);
					        				} else {
					        					updatedNoteValues.put("modificationDate", NotesContract.convertTimeMillisecondsToProtocolString(now));
					        				}
					        			}
					        			if (values.containsKey("creationDate")){
					        				updatedNoteValues.put("creationDate", values.getAsString("creationDate"));
					        			} else {
					        				String creationdate = ndwCloudAll.getString(ndwCloudAll.getColumnIndex("creationDate"));
					        				if (creationdate != null && !creationdate.equals("")) {
						        				updatedNoteValues.put("creationDate", creationdate);
					        				} else {
					        					updatedNoteValues.put("creationDate", NotesContract.convertTimeMillisecondsToProtocolString(now));
					        				}
					        			}
					        			// The snapshot is final and is built before the task
					        			// starts, so the worker thread does not touch the cursor.
					        			// Any failure is logged and the task returns false.
					        			new AsyncTask<Void, Void, Boolean>() {
					        			    @Override
					        			    protected Boolean doInBackground(Void... params) {
					        			        Boolean success = false;
					        			        try {
					        			        	if (Config.D) { Log.d(TAG, ".doInBackground - NotesProvider - .update case NOTES_ID"); }
					        			            FliqNotesApp.getsCouchdb(getContext()).CompareNoteFrmDeviceToCloud(updatedNoteValues);
												    FliqNotesApp.setPushDataToCouch(true);
					        			            success = true;
					        			        } catch (Exception e) {
					        			        	if (e.getMessage() != null) {
						        			        	Log.e(TAG, e.getMessage());
					        			        	}
					        			        }
					        			        return success;
					        			    }
					 
					        			    @Override
					        			    protected void onPostExecute(Boolean result) {
					        			        if (Config.D) { Log.d(TAG, ".onPostExecute - result=" + result); }
					        			    }
					        			}.execute();
				        			}
						        	if (ndwCloudAll != null) {
						        		ndwCloudAll.close();
						        	}
				        		}
				        	}
						}
					}
				}
			break;
            case NOTES_ID:
                {
                	String noteId = NotesContract.Notes.getNoteId(uri);
                  // Same timestamp rule as the NOTES route, with the note's _id read from the uri.
                  if (values.containsKey("modificationDate") == false &&
                  (values.containsKey("noteBody") || values.containsKey("title"))) {
                	  values.put("modificationDate", NotesContract.convertTimeMillisecondsToProtocolString(now));
                  }
				  // When the caller did not change the category, the stored one is copied into
				  // values. The write then keeps it, and the snapshot below reads it from values.
				  if (values.containsKey("category") == false) {
					 // keep the note's current category
                	  Cursor ncat = db.query(true, "notes",
								new String[] { "category" },
								"_id=?", new String[] { noteId },
			                    null, null, null, null);
						if (ncat != null && ncat.getCount() > 0) {
							if (ncat.moveToFirst()) {
								values.put("category", ncat.getString(ncat.getColumnIndex("category")));
							}
						}
						if (ncat != null) {
							ncat.close();
						}						
				  }
                  // The _id is escaped as a string literal, so note 42 gives _id='42' plus any
                  // ANDed caller selection.
                  count = db.update("notes", values, "_id="
                      + DatabaseUtils.sqlEscapeString(noteId) + (!TextUtils.isEmpty(selection) ? " AND ("
                      + selection + ')' : ""), selectionArgs);
                  if (count > 0) {
					// The search body is rebuilt from the updated row, which keeps search results
					// in step with title and body edits.
					this.updateFullTextSearchFromId(Long.parseLong(noteId));
					if ( (FliqNotesApp.isCloudSyncEnabled(this.getContext())) && (couchdb != null)  && (!bLocalUpdate) ) {
						Cursor ndwCloudAll = db.query(true, "notes",
								new String[] { "uuid",
													"revision",
													"starred",
													"title",
													"noteBody",
													"category",
													"modificationDate",
													"creationDate" },
								"_id=?", new String[] { noteId },
		                        null, null, null, null);
			        	if (ndwCloudAll != null && ndwCloudAll.getCount() > 0) {
							if (ndwCloudAll.moveToFirst()) {
								// only push to cloud if title or body is not blank
			        			String uuid = ndwCloudAll.getString(ndwCloudAll.getColumnIndex("uuid"));
								String title = ndwCloudAll.getString(ndwCloudAll.getColumnIndex("title"));
			        			String body = ndwCloudAll.getString(ndwCloudAll.getColumnIndex("noteBody"));
		        				if ((title != null && title.length() > 0) || (body != null && body.length() > 0)) {
				        			final ContentValues updatedNoteValues = new ContentValues();
				        			updatedNoteValues.put("uuid", uuid);
				        			updatedNoteValues.put("_id", noteId);
				        			updatedNoteValues.put("revision", ndwCloudAll.getString(ndwCloudAll.getColumnIndex("revision")));
				        			updatedNoteValues.put("starred", Integer.valueOf(ndwCloudAll.getInt(ndwCloudAll.getColumnIndex("starred"))));
			        			
				        			updatedNoteValues.put("title", title);
				        			updatedNoteValues.put("noteBody", body);
				        			if (values.containsKey("category")){
				        				updatedNoteValues.put("category", values.getAsString("category"));
				        			} else {
				        				updatedNoteValues.put("category", ndwCloudAll.getString(ndwCloudAll.getColumnIndex("category")));
				        			}
				        			if (values.containsKey("modificationDate")){
				        				updatedNoteValues.put("modificationDate", values.getAsString("modificationDate"));
				        			} else {
				        				String moddate = ndwCloudAll.getString(ndwCloudAll.getColumnIndex("modificationDate"));
				        				if (moddate != null && !moddate.equals("")) {
					        				updatedNoteValues.put("modificationDate", moddate);
				        				} else {
				        					updatedNoteValues.put("modificationDate", NotesContract.convertTimeMillisecondsToProtocolString(now));
				        				}
				        			}
				        			if (values.containsKey("creationDate")){
				        				updatedNoteValues.put("creationDate", values.getAsString("creationDate"));
				        			} else {
				        				String creationdate = ndwCloudAll.getString(ndwCloudAll.getColumnIndex("creationDate"));
				        				if (creationdate != null && !creationdate.equals("")) {
					        				updatedNoteValues.put("creationDate", creationdate);
				        				} else {
				        					updatedNoteValues.put("creationDate", NotesContract.convertTimeMillisecondsToProtocolString(now));
				        				}
				        			}
				        			new AsyncTask<Void, Void, Boolean>() {
				        			    @Override
				        			    protected Boolean doInBackground(Void... params) {
				        			        Boolean success = false;
				        			        try {
				        			        	if (Config.D) { Log.d(TAG, ".doInBackground - NotesProvider - .update case NOTES_ID"); }
				        			            FliqNotesApp.getsCouchdb(getContext()).CompareNoteFrmDeviceToCloud(updatedNoteValues);
											    FliqNotesApp.setPushDataToCouch(true);
				        			            success = true;
				        			        } catch (Exception e) {
				        			        	if (e.getMessage() != null) {
					        			        	Log.e(TAG, e.getMessage());
				        			        	}
				        			        }
				        			        return success;
				        			    }
				 
				        			    @Override
				        			    protected void onPostExecute(Boolean result) {
				        			        if (Config.D) { Log.d(TAG, ".onPostExecute - result=" + result); }
				        			    }
				        			}.execute();
			        			}
					        	if (ndwCloudAll != null) {
					        		ndwCloudAll.close();
					        	}
			        		}
			        	}
					}
				}
                break;
              }
	          case NOTES_UUID: {
	              // Segment 2 is the uuid, as in query. This route refreshes the full-text row but
	              // does no cloud push.
	              String noteId = uri.getPathSegments().get(2);
	              if (values.containsKey("modificationDate") == false &&
	              (values.containsKey("noteBody") || values.containsKey("title"))) {
	            	  values.put("modificationDate", NotesContract.convertTimeMillisecondsToProtocolString(System.currentTimeMillis()));
	              }
	              count = db.update("notes", values, "uuid="
	                      + DatabaseUtils.sqlEscapeString(noteId) +(!TextUtils.isEmpty(selection) ? " AND ("
	                      + selection + ')' : ""), selectionArgs);
					if (count > 0) {
						this.updateFullTextSearchFromUuid(noteId);
					}
	              break;
	          }
              case CATEGORIES:
              {
                  // Category collection updates pass straight through with no timestamp and no
                  // cloud push.
                  count = db.update("categories", values, selection,
                          selectionArgs);
                  break;
              }
              case CATEGORIES_ID:
              {
              // For categories/12 the segments are [categories, 12], so index 1 is the id.
              String catId = uri.getPathSegments().get(1);
              count = db.update("categories", values, "_id="
                      + DatabaseUtils.sqlEscapeString(catId) + (!TextUtils.isEmpty(selection) ? " AND ("
                      + selection + ')' : ""), selectionArgs);
              break;
              }
              case CATEGORIES_UUID:
              {
              String catId = uri.getPathSegments().get(1);
              // Each uuid-addressed category update gets a fresh catmodificationDate unless the
              // caller supplied one.
              if (values.containsKey("catmodificationDate") == false) {
              	  values.put("catmodificationDate", NotesContract.convertTimeMillisecondsToProtocolString(now));
              }
              count = db.update("categories", values, "uuid="
                      + DatabaseUtils.sqlEscapeString(catId) +(!TextUtils.isEmpty(selection) 
                      ? " AND (" + selection + ')' : ""), selectionArgs);
              this.notifyListenersAndWidgetsOfChange(NotesContract.Notes.CONTENT_URI); //refreshes UI showing Notes
              if (count > 0 && (FliqNotesApp.isCloudSyncEnabled(this.getContext())) && (couchdb != null)  && (!bLocalUpdate) ) {
              	// These keys are added only after the database write, so they reach the cloud copy
              	// and not the categories row.
              	values.put("catcreationDate", NotesContract.convertTimeMillisecondsToProtocolString(now));
              	values.put("uuid", catId);
	        	couchdb.CompateNoteCategoryFromDeviceToCloud(values, false);
              }
              break;
              }
              case MODIFIES: {
                  count = db.update("modifies", values, selection, selectionArgs);
                  break;
              }
              case DELETES: {
                  count = db.update("deletes", values, selection, selectionArgs);
                  break;
              }
	          // Nothing is written, but observers of the uri are still notified.
	          case ADDS: {
	              count = 0;
	              break;
	            }
        default: {
            throw new IllegalArgumentException("Unknown URI " + uri);
        	}
        }
        // Every update route except the default reaches this notify, including routes that changed
        // no rows.
        notifyListenersAndWidgetsOfChange(uri);
		return count;
	}
	
	/**
	 * The new search row's docid is the note's _id, and its body is title, ": " and noteBody
	 * joined. Title "Shop" with body "milk" gives "Shop: milk". In SQLite, || yields null if
	 * either part is null. The id is a long, so it is concatenated into the SQL directly.
	 */
	private void insertIntoFullTextSearchFromId(long id) {
		if (Config.V) { Log.v(TAG, ".insertIntoFullTextSearchFromId " + id); }
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String sql = 
			"INSERT INTO notes_search_fts" +
			"  (docid,uuid,body" +
		    ") SELECT _id,uuid," +
			Subquery.SEARCH_BODY +
			" FROM notes" +
			" WHERE _id=" + id;
		db.execSQL(sql);
	}

	/**
	 * Rebuilds body from the notes row with the same _id, relying on docid equalling _id as set at
	 * insert time.
	 */
	private void updateFullTextSearchFromId(long id) {
		if (Config.V) { Log.v(TAG, ".updateFullTextSearchFromId " + id); }
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String sql = 
			"UPDATE notes_search_fts" +
			" SET body=" +
			"( SELECT " + Subquery.SEARCH_BODY +
				" FROM notes" +
				" WHERE _id=" + id +
			") WHERE docid=" + id;		    
		db.execSQL(sql);
	}

	/**
	 * The same uuid is bound twice, once to pick the source note and once to pick the search row.
	 */
	private void updateFullTextSearchFromUuid(String uuid) {
		if (Config.V) { Log.v(TAG, ".updateFullTextSearchFromUuid " + uuid); }
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		String sql = 
			"UPDATE notes_search_fts" +
			" SET body=" +
			"( SELECT " + Subquery.SEARCH_BODY +
				" FROM notes" +
				" WHERE uuid=?" +
			") WHERE uuid=?";	    
		db.execSQL(sql, new Object[] { uuid, uuid });
	}

	/**
	 * Removes the search row whose docid equals the deleted note's _id.
	 */
	private void deleteFullTextSearchFromId(long id) {
		if (Config.V) { Log.v(TAG, ".deleteFullTextSearchFromId " + id); }
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.execSQL("DELETE FROM notes_search_fts WHERE docid=" + id);
	}

	/**
	 * Removes by uuid, for deletes where the caller knows the uuid but not the _id.
	 */
	private void deleteFullTextSearchFromUuid(String uuid) {
		if (Config.V) { Log.v(TAG, ".deleteFullTextSearchFromUuid " + uuid); }
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.execSQL("DELETE FROM notes_search_fts WHERE uuid=?", new Object[] { uuid });
	}

	/**
	 * Returns the category name for a uuid, or the localised "unfiled" string when the uuid is
	 * null, is "0", matches no row or has a null name. It uses the static helper, so the provider
	 * must already have been created.
	 */
	public static String categoryNameForUUID(Context context, String inUUID) {
		if (Config.V) { Log.v(TAG, ".categoryNameForUUID " + inUUID); }
	    String result = null;
	    // matches("0") tests the whole string, so only exactly "0" counts as unfiled and "10" does
	    // not.
	    if ( (inUUID == null) || (inUUID.matches("0")) ) {
	       	result= context.getResources().getString(R.string.unfiled);
	       	return result;
	    }
	    SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Cursor ndwColumns = db.query(true, "categories",
        		new String[] {"category"},
        		"uuid=?", new String[] { inUUID }, null, null, null, null);
        if ((ndwColumns.moveToFirst()) && (ndwColumns.getCount() > 0) ) {
            result = ndwColumns.getString(0);
           }
        ndwColumns.close();
        result = (result != null) ? result : context.getResources().getString(R.string.unfiled);
        return result;
	}


	/**
	 * First notifies content observers of the uri. Then it asks every list and stack widget
	 * instance to reload its collection view, so that home-screen widgets show the change as well.
	 */
	private void notifyListenersAndWidgetsOfChange(Uri uri) {
		if (Config.V) { Log.v(TAG, ".notifyListenersAndWidgetsOfChange"); }
	  Context context = this.getContext();
	  context.getContentResolver().notifyChange(uri, null);
	  AppWidgetManager mgr = AppWidgetManager.getInstance(context);
	
	  int[] lists  = mgr.getAppWidgetIds(new ComponentName(context, WidgetListProvider.class));
	  int[] stacks = mgr.getAppWidgetIds(new ComponentName(context, WidgetStackProvider.class));
	
	  // The calls are made only when at least one widget of that kind exists.
	  if (lists.length > 0) {
	    if (Config.D) { Log.d(TAG, ".notifyListenersAndWidgetsOfChange " + lists.length + " lists"); }
		mgr.notifyAppWidgetViewDataChanged(lists, R.id.widget_list_view);
	  }
	
	  if (stacks.length > 0) {
	    if (Config.D) { Log.d(TAG, ".notifyListenersAndWidgetsOfChange " + stacks.length + " stacks"); }
		mgr.notifyAppWidgetViewDataChanged(stacks, R.id.widget_stack_view);
	  }
	}

	/**
	 * Returns the category colour string for a uuid. An unfiled uuid, null or "0", uses the colour
	 * from SettingsActivity.getUnfiledColor.
	 */
	public static String categoryColorForUUID(Context context, String inUUID) {
		if (Config.V) { Log.v(TAG, ".categoryColorForUUID for: " + inUUID); }
	    String result = null;
	    if ( (inUUID == null) || (inUUID.matches("0")) ) {
	    	result = SettingsActivity.getUnfiledColor(context);
	        return result;
	    }
	    SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Cursor c = db.query(true, "categories",
        		new String[] {"color"},
        		"uuid=?", new String[] { inUUID }, null, null, null, null);
        if (c.moveToFirst() && c.getCount() != 0) {
            result = c.getString(0);
        	if (Config.V) { Log.v(TAG, ".categoryColorForUUID color: " + result); }
         }
        c.close();
        // A missing row, or a null or empty colour, falls back to the grey "#aaaaaa", so callers
        // always get a colour string.
        result = ((result!=null) && (result.length()!=0)) ? result : "#aaaaaa";
        return result;
	}

}
