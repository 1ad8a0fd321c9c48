/*
 * Owns the notes SQLite file: it builds the schema on first open, migrates older versions step by
 * step, and copies the file to and from a backup location. onCreate makes the notes, categories,
 * modifies and deletes tables, then the fts3 search table, then the triggers, and finally fills
 * the search table from existing notes. The triggers keep modifies and deletes in step with note
 * changes, and keep each note pointing at its category's current uuid. onUpgrade reuses the search
 * and trigger builders for the steps that add them. The import and export methods share the
 * mDbFile path, and import closes the helper before it overwrites that file.
 */
package com.lorririo.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import com.lorririo.test.Config;
import com.lorririo.util.Utilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Helper to manage the {@link SQLiteDatabase} that stores notes and categories.
 */
public class NotesDatabase extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "notes.sqlite";
	/**
	 * SQLiteOpenHelper stores this number in the file; a file that opens with a lower number runs
	 * onUpgrade from that number up to 11.
	 */
	private static final int DATABASE_VERSION = 11;
	private static final String TAG = "NotesDatabase";

    /** Expression that builds the searchable text of a note. */
    private interface Subquery {
        /**
         * Subquery used to build the {@link NotesSearchColumns#BODY} string used
         * for indexing note content.
         */
        String SEARCH_BODY = "(" + "title"
                + "||': '||" + "noteBody"
                + ")";
    }

    /** Columns of the full-text search table. */
    public interface NotesSearchColumns {
        /** Unique string identifying this data element.*/
        String UUID = "uuid";

    	/**
    	 * All searchable text associated with a note,
    	 * such as note titles and body.
    	 */
    	String BODY = "body";
    }

    /**
     * Table names, plus two join expressions meant for use as a FROM clause. NOTES_CATEGORIES is
     * an outer join, so notes with no matching category, such as category '0', are still returned,
     * with null category columns.
     */
    public interface Tables {
    	String NOTES = "notes";
    	String CATEGORIES = "categories";
    	String MODIFIES = "modifies";
    	String DELETES = "deletes";
    	/**
    	 * SEARCH_QUERY matches rows here to notes by uuid; initializeNotesSearch also sets each
    	 * row's docid to the note's _id.
    	 */
    	String NOTES_SEARCH = "notes_search_fts";

    	/** Joined notes and category details LEFT OUTER JOINed for foreign keys. */
    	String NOTES_CATEGORIES = "notes"
                + " LEFT OUTER JOIN "
    			+ "categories" + " ON " + NOTES + "."
                + "category" + "=" + CATEGORIES + "."
    			+ "uuid";

    	/** Full-text search table INNER JOINed with notes. */
    	String SEARCH_QUERY = "notes_search_fts" + " INNER JOIN " + NOTES
    	                + " ON " + NOTES_SEARCH + "." + NotesSearchColumns.UUID
    	                + "=" + NOTES + "." + "uuid";
    }
    
    /**
     * Every statement that uses these names is CREATE TRIGGER IF NOT EXISTS, so running
     * createNotesTriggers again on a file that already has them leaves them unchanged.
     */
    private interface Triggers {
    	String NOTES_MODIFY = "notes_update";
    	String NOTES_INSERT = "notes_insert";
    	String NOTES_DELETE = "notes_delete";
    	String CATEGORIES_MODIFY = "categories_update";
    	String CATEGORIES_DELETE = "categories_delete";
    }
    
    /**
     * The absolute path SQLiteOpenHelper uses for DATABASE_NAME in this context; import overwrites
     * this file and export reads it.
     */
    private final File mDbFile;

    public NotesDatabase(Context context) {
        super(context, DATABASE_NAME, null, NotesDatabase.DATABASE_VERSION);
        mDbFile = context.getDatabasePath(DATABASE_NAME);
    }
    
	/**
	 * Replaces the live database file with the backup file. Returns false and changes nothing when
	 * external storage is shared (MEDIA_SHARED) or when no backup file exists; an IOException from
	 * the copy reaches the caller.
	 */
	public boolean importDatabase()
			throws IOException {
		boolean fReturn = false;

		String db_state = Environment.getExternalStorageState();

		if (Environment.MEDIA_SHARED.equals(db_state)) {
			Log.w(TAG, "database cannot be restored up while storage is mounted.");
		} else {
		
			// The open connection is closed first so the file is not overwritten under it; this
			// also happens when no backup exists, and later get*Database calls reopen the file.
			this.close();
			// The file where SQLiteOpenHelper keeps DATABASE_NAME for this context.
			File db_file = mDbFile;
			File backup = Utilities.getBackupFile();
			if (backup.exists()) {
				Utilities.copyFile(new FileInputStream(backup),new FileOutputStream(db_file));
				// Opening runs SQLiteOpenHelper's version check on the restored file, so a backup
				// from an older version is migrated through onUpgrade here; closing again returns
				// the helper to the closed state it had before the copy.
				this.getWritableDatabase().close(); // open and close the DB
				fReturn = true;
			}
		}
		return (fReturn);
	}
	
	/**
	 * Copies the database to the backup file.
	 */
	public boolean exportDatabase()
			throws IOException {
		// Returns false when storage is shared. Otherwise the backup is always recreated empty
		// first and filled only if the database file exists, so a missing database leaves an empty
		// backup and a false result.
		boolean fReturn = false;

		String db_state = Environment.getExternalStorageState();

		if (Environment.MEDIA_SHARED.equals(db_state)) {
			Log.w(TAG, "database cannot be backed up while storage is mounted.");
		} else {
			
			File backup = Utilities.getBackupFile();
			if (backup.exists()) {
				backup.delete();
			}
			backup.createNewFile();
			
			
			File db_file = mDbFile;
			if (db_file.exists()) {
				Utilities.copyFile(new FileInputStream(db_file),new FileOutputStream(backup));
				fReturn = true;
			}
		}

		return (fReturn);
	}

	/**
	 * SQLiteOpenHelper calls this when the file has no stored version. The search table must exist
	 * before initializeNotesSearch fills it, so the order of the calls at the end matters.
	 */
	@Override
    public void onCreate(SQLiteDatabase db) {
		if (Config.V) Log.v(TAG, ".onCreate");
		final String UUID_TYPE = "TEXT";
		final String TEXT_TYPE = "TEXT";
		final String DATE_TYPE = "TEXT";
		final String INT_TYPE = "INTEGER";
		
        // Dates are TEXT strings, except sys_moddate, which is BIGINT; starred defaults to 0, so
        // inserts may leave it out.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.NOTES + " ("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid" + " " + UUID_TYPE + ","
                + "title" + " " + TEXT_TYPE + ","
                + "noteBody" + " " + TEXT_TYPE + ","
                + "creationDate" + " " + DATE_TYPE + ","
                + "modificationDate" + " " + DATE_TYPE + ","
                + "type" + " " + TEXT_TYPE + ","
                + "category" + " " + UUID_TYPE + ","
                + "starred" + " " + INT_TYPE + " NOT NULL DEFAULT 0,"
                + "revision" + " " + TEXT_TYPE + ","
                + "sys_moddate" + " BIGINT"
                + ");");
        
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.CATEGORIES + " ("
                + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "uuid" + " " + UUID_TYPE + ","
                + "category" + " " + TEXT_TYPE + ","
                + "color" + " " + TEXT_TYPE + ","
                + "userOrder" + " " + INT_TYPE + ","
                + "revision" + " " + TEXT_TYPE + ","
                + "catcreationDate" + " " + TEXT_TYPE + ","
                + "catmodificationDate" + " " + TEXT_TYPE
                + ");");

        // modifies and deletes hold one row per uuid; the UNIQUE constraint is what lets the
        // triggers' REPLACE INTO collapse repeated changes to the same note into one row.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.MODIFIES + " ("
                + "uuid" + " " + UUID_TYPE + " UNIQUE"
                + ");");
        
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.DELETES + " ("
                + "uuid" + " " + UUID_TYPE + " UNIQUE"
                + ");");
        
        // create the search virtual table
        createNotesSearch(db);

        createNotesTriggers(db);
        
        // Copies any notes rows that already exist into the index; the CREATE statements above use
        // IF NOT EXISTS, so such rows may be present.
        initializeNotesSearch(db);
    }
    
    /**
     * Drops and recreates the fts3 table, which loses every indexed row, so initializeNotesSearch
     * must run afterwards. tokenize=porter applies Porter stemming, so a search for "running" also
     * matches "run".
     */
    private void createNotesSearch(SQLiteDatabase db) {
		if (Config.V) Log.v(TAG, ".createNotesSearch");
		final String TEXT_TYPE = "TEXT";
		final String NOT_NULL = TEXT_TYPE + " NOT NULL";
		
        db.execSQL("DROP TABLE IF EXISTS " + Tables.NOTES_SEARCH);
		db.execSQL("CREATE VIRTUAL TABLE " + Tables.NOTES_SEARCH + " USING fts3("
                + NotesSearchColumns.UUID + " " + NOT_NULL + ","
                + NotesSearchColumns.BODY + " " + NOT_NULL + ","
                + "tokenize=porter"
                + ")");
		
	}
    
    /**
     * Rebuilds the whole index from notes. It clears the table, then inserts one row per note,
     * with docid set to the note's _id and body set to title, then ': ', then noteBody. For title
     * "Groceries" and body "milk" the indexed text is "Groceries: milk"; if either column is NULL,
     * the SQL || result is NULL.
     */
    private void initializeNotesSearch(SQLiteDatabase db) {

        db.execSQL("DELETE FROM " + Tables.NOTES_SEARCH);
        
        String sql = "INSERT INTO " + Tables.NOTES_SEARCH + " "
                + " (docid,"
                + NotesSearchColumns.UUID + ","
                + NotesSearchColumns.BODY
                + ")" 
                + " SELECT "
                + "_id" + ","
                + "uuid" + ","
                + Subquery.SEARCH_BODY
                + " FROM " + Tables.NOTES
                + ";";
        db.execSQL(sql);		
	}
	
	/**
	 * Inserting or updating a note records its uuid in modifies. Deleting a note removes it from
	 * modifies and records it in deletes. Changing a category's uuid moves its notes to the new
	 * uuid, and deleting a category sets its notes' category to '0'.
	 */
	private void createNotesTriggers(SQLiteDatabase db) {
		if (Config.V) Log.v(TAG, ".createNotesTriggers");
        String sql = "CREATE TRIGGER IF NOT EXISTS " + Triggers.NOTES_INSERT
        + " AFTER INSERT ON " + Tables.NOTES
        + " BEGIN"
        + " REPLACE INTO " + NotesDatabase.Tables.MODIFIES 
		+ "  VALUES("+ "new." + "uuid" + ");"
        + " END;";
        db.execSQL(sql);
        // The pending modify is removed first, so a note that is changed and then deleted before
        // the tables are read appears only in deletes.
        sql = "CREATE TRIGGER IF NOT EXISTS " + Triggers.NOTES_DELETE
        + " AFTER DELETE ON " + Tables.NOTES
        + " BEGIN"
        + " DELETE FROM " + NotesDatabase.Tables.MODIFIES 
		+ " WHERE uuid=old."+ "uuid" + ";"
        + "REPLACE INTO " + NotesDatabase.Tables.DELETES
		+ " VALUES(old."+ "uuid" + ");"
        + " END;";
        db.execSQL(sql);
        
        sql = "CREATE TRIGGER IF NOT EXISTS " + Triggers.NOTES_MODIFY
        + " AFTER UPDATE ON " + Tables.NOTES
        + " BEGIN"
        + " REPLACE INTO " + NotesDatabase.Tables.MODIFIES 
		+ "  VALUES(new."+ "uuid" + ");"
        + " END;";
        db.execSQL(sql);
        
        // Fires on any category update, not only on a uuid change. Its UPDATE of notes then fires
        // the notes update trigger, so every note in that category is recorded in modifies.
        sql = "CREATE TRIGGER IF NOT EXISTS " + Triggers.CATEGORIES_MODIFY
        + " AFTER UPDATE ON " + Tables.CATEGORIES
        + " BEGIN"
        + " UPDATE " + NotesDatabase.Tables.NOTES + " "
        + " SET " + "category" + "=new." + "uuid" + " "
        + "WHERE " + "category" + "=old." + "uuid" + ";"
        + " END;";
        db.execSQL(sql);
        
        // '0' is the same category value insertDefaultRecords gives its notes.
        sql = "CREATE TRIGGER IF NOT EXISTS " + Triggers.CATEGORIES_DELETE
        + " AFTER DELETE ON " + Tables.CATEGORIES
        + " BEGIN"
        + " UPDATE " + NotesDatabase.Tables.NOTES + " "
        + " SET " + "category" + "=" + "'0' "
        + "WHERE " + "category" + "=old." + "uuid" + ";"
        + " END;";
        db.execSQL(sql);      
    }
    
    /**
     * Seeds two notes and three categories: Work, Home and School, with userOrder 1 to 3. The
     * timestamp is read once, so every seeded creation and modification date is the same; the note
     * inserts fire the insert trigger, so their uuids land in modifies.
     */
    private void insertDefaultRecords(SQLiteDatabase db) {
		if (Config.V) Log.v(TAG, ".insertDefaultRecords");
		
        // insert init notes
		
		Long curr_folder_time = System.currentTimeMillis();
		ContentValues values = new ContentValues();
    	
		values.clear();
		values.put("uuid", UUID.randomUUID().toString());
		values.put("creationDate",
				NotesContract.convertTimeMillisecondsToProtocolString(curr_folder_time));
		values.put("modificationDate",
				NotesContract.convertTimeMillisecondsToProtocolString(curr_folder_time));
		values.put("type", "plain text");
		values.put("title", "More Fliq software");
		values.put("noteBody", "There are more products available in the Fliq family from Example Software for your Android device.\n\n- Fliq Tasks\n- Fliq Calendar\n- Fliq Bookmarks\n\nAll of these applications are free to download and use and they all work hand in hand with our desktop synchronization product, The Missing Sync for Android.\n\nLearn more at http://www.notesvendor.example/android");
		values.put("category", "0");
        db.insert(NotesDatabase.Tables.NOTES, null, values);

		values.clear();
		values.put("uuid", UUID.randomUUID().toString());
		values.put("creationDate",
				NotesContract.convertTimeMillisecondsToProtocolString(curr_folder_time));
		values.put("modificationDate",
				NotesContract.convertTimeMillisecondsToProtocolString(curr_folder_time));
		values.put("type", "plain text");
		values.put("title", "Fliq Cloud Services!!");
		values.put("noteBody", "Fliq Cloud can back up all data in the Fliq Notes app on your device.  The data is stored on a secure server to an account you create.\n\nGoto https://cloud.notesvendor.example/register to create a Fliq Cloud account.\n\nYour new Fliq Cloud account also has the ability to share data with other Android OS devices, goto https://cloud.notesvendor.example/about for more info.");
		values.put("category", "0");
        db.insert(NotesDatabase.Tables.NOTES, null, values);
 
		// add some basic default categories 
		
		values.clear();
		values.put("uuid", UUID.randomUUID().toString());
		values.put("category", "Work");
		values.put("color", "#0000aa");
		values.put("userOrder", 1);
		values.put("catcreationDate",
				NotesContract.convertTimeMillisecondsToProtocolString(curr_folder_time));
		values.put("catmodificationDate",
				NotesContract.convertTimeMillisecondsToProtocolString(curr_folder_time));
        db.insert(NotesDatabase.Tables.CATEGORIES, null, values);

		values.clear();
		values.put("uuid", UUID.randomUUID().toString());
		values.put("category", "Home");
		values.put("color", "#00aa00");
		values.put("userOrder", 2);
		values.put("catcreationDate",
				NotesContract.convertTimeMillisecondsToProtocolString(curr_folder_time));
		values.put("catmodificationDate",
				NotesContract.convertTimeMillisecondsToProtocolString(curr_folder_time));
        db.insert(NotesDatabase.Tables.CATEGORIES, null, values);
        
		values.clear();
		values.put("uuid", UUID.randomUUID().toString());
		values.put("category", "School");
		values.put("color", "#aa0000");
		values.put("userOrder", 3);
		values.put("catcreationDate",
				NotesContract.convertTimeMillisecondsToProtocolString(curr_folder_time));
		values.put("catmodificationDate",
				NotesContract.convertTimeMillisecondsToProtocolString(curr_folder_time));
        db.insert(NotesDatabase.Tables.CATEGORIES, null, values);
        
	}

	/**
	 * Each step checks the current oldVersion and then raises it, so one call runs every step from
	 * the stored version upward, in order. For example, a file at version 5 runs steps 5, 6 and 7;
	 * step 7 raises the value to 11, so steps 8, 9 and 10 do not run.
	 */
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(TAG, "Upgrading database to version " + newVersion);
        
        // Sets each category's color to getDefaultCategoryColor of its _id, with one update per
        // row keyed by _id.
        if (oldVersion == 1) {
        	// version 1 of the database: reset category colors to the defaults
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
         
            Cursor cCategories = db.query(true, 
            		Tables.CATEGORIES,
        			new String[] { 
        				"_id",
            			"color",
                		"category"
                		},
        			null, null, null, null, null, null);
            
            ContentValues values = new ContentValues();
         
            // On an empty table moveToFirst returns false, so no update runs and only the cursor
            // is closed.
            if (cCategories.moveToFirst()) {
    			do {
    				Log.w(TAG, "coverting color  " 
    						+ cCategories.getString(2) + " from "
    						+ cCategories.getString(1) + " to "
    						+ NotesContract.Categories.getDefaultCategoryColor(cCategories.getInt(0))
    						);
    				values.clear();
    				values.put("color", 
    						NotesContract.Categories.getDefaultCategoryColor(cCategories.getInt(0)));
    				db.update(Tables.CATEGORIES, 
    						values,
    						"_id" + "=?", 
    						new String[] {cCategories.getString(0)});
    				
    			} while (cCategories.moveToNext());
    		}
        	oldVersion++;
        	cCategories.close();
        }
        
        // Rebuilds notes to add starred. The copy lists every old column except starred, so each
        // copied note gets the default 0; _id is copied too, so existing ids are kept.
        if (oldVersion == 2) {
            // upgrade database from version 2 to version 3
        	// rebuild the notes table with an integer field for starred
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
            final String TEXT_TYPE = "TEXT";
            final String UUID_TYPE = "TEXT";
            final String DATE_TYPE = "TEXT";
            final String INT_TYPE = "INTEGER";
            
    		// The rows are moved by rename, create, copy and drop: the new table takes the old
    		// name while the rows are read from tmp_notes.
    		db.execSQL("ALTER TABLE " + Tables.NOTES + " RENAME TO tmp_" + Tables.NOTES);
    		db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.NOTES + " ("
                    + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid" + " " + UUID_TYPE + ","
                    + "title" + " " + TEXT_TYPE + ","
                    + "noteBody" + " " + TEXT_TYPE + ","
                    + "creationDate" + " " + DATE_TYPE + ","
                    + "modificationDate" + " " + DATE_TYPE + ","
                    + "type" + " " + TEXT_TYPE + ","
                    + "category" + " " + UUID_TYPE + ","
                    + "starred" + " " + INT_TYPE + " NOT NULL DEFAULT 0" 
                    + ")");

    		db.execSQL("INSERT INTO " + Tables.NOTES + " ("
    				+ "_id" + ","
                    + "uuid" + ","
                    + "title" + ","
                    + "noteBody" + ","
                    + "creationDate" + ","
                    + "modificationDate" + ","
                    + "type" + ","
                    + "category" 
    				+ ") "
    				+ "SELECT "
    				+ "_id" + ","
                    + "uuid" + ","
                    + "title" + ","
                    + "noteBody" + ","
                    + "creationDate" + ","
                    + "modificationDate" + ","
                    + "type" + ","
                    + "category" 
    				+ " FROM tmp_" + Tables.NOTES
    				);
    		
    		db.execSQL("DROP TABLE tmp_" + Tables.NOTES);
        	oldVersion++;
        }
 
        // Drops the versioning and adds tables and rebuilds modifies and deletes with a UNIQUE
        // uuid. If either old table holds the same uuid twice, the copying INSERT fails on the
        // UNIQUE constraint and throws.
        if (oldVersion == 3) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
			final String TEXT_TYPE = "TEXT";

			// drop obsolete tables
			db.execSQL("DROP TABLE IF EXISTS " + "versioning");
			db.execSQL("DROP TABLE IF EXISTS " + "adds");
            
			// rebuild modifies and deletes with a unique uuid column
			db.execSQL("ALTER TABLE " + Tables.MODIFIES + " RENAME TO tmp_" + Tables.MODIFIES);
			db.execSQL("CREATE TABLE " + Tables.MODIFIES + " ("
					+ "uuid" + " " + TEXT_TYPE + " UNIQUE"
					+ ");");
			db.execSQL("INSERT INTO " + Tables.MODIFIES + " (uuid) SELECT uuid FROM tmp_"+ Tables.MODIFIES);
			db.execSQL("DROP TABLE tmp_" + Tables.MODIFIES);

			db.execSQL("ALTER TABLE " + Tables.DELETES + " RENAME TO tmp_" + Tables.DELETES);
			db.execSQL("CREATE TABLE " + Tables.DELETES + " ("
					+ "uuid" + " " + TEXT_TYPE + " UNIQUE"
					+ ");");
			db.execSQL("INSERT INTO " + Tables.DELETES + " (uuid) SELECT uuid FROM tmp_"+ Tables.DELETES);
			db.execSQL("DROP TABLE tmp_" + Tables.DELETES);

        	oldVersion++;
        }

        // Adds all five triggers, including the category delete trigger.
        if (oldVersion == 4) {
        	// This version is adding the TRIGGERS to database so inserts, updates and deletes can trigger changes
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
			createNotesTriggers(db);
			
        	oldVersion++;
        }

        if (oldVersion == 5) {
        	// This version is adding the NOTES_SEARCH table to database so search can be done.
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
			createNotesSearch(db);
			initializeNotesSearch(db);
        	oldVersion++;
        }

        // When step 4 ran in this same call, the trigger already exists and IF NOT EXISTS makes
        // this statement a no-op.
        if (oldVersion == 6) {
        	db.execSQL("CREATE TRIGGER IF NOT EXISTS " + Triggers.CATEGORIES_DELETE
        	        + " AFTER DELETE ON " + Tables.CATEGORIES
        	        + " BEGIN"
        	        + " UPDATE " + NotesDatabase.Tables.NOTES + " "
        	        + " SET " + "category" + "="
        	        	+ "'0' "
        	        + "WHERE " + "category" + "=old." + "uuid" + ";"
        	        + " END;");
        	oldVersion++;
        }
        
        
        // Existing rows get NULL in every added column. The four increments take oldVersion from 7
        // to 11, so steps 8, 9 and 10 are skipped in this call.
        if (oldVersion == 7) {
        	// Upgrading to add revision and system mod date fields for notes and categories
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
			final String TEXT_TYPE = "TEXT";

            Long currentDate = System.currentTimeMillis();

			// add the revision and modification dates to notes table
			db.execSQL("ALTER TABLE " + Tables.NOTES + " ADD COLUMN " + "revision" + " " + TEXT_TYPE);
			db.execSQL("ALTER TABLE " + Tables.NOTES + " ADD COLUMN " + "sys_moddate" + " BIGINT");

			// add the revision and date fields to categories table
			db.execSQL("ALTER TABLE " + Tables.CATEGORIES + " ADD COLUMN " + "revision" + " " + TEXT_TYPE);
			db.execSQL("ALTER TABLE " + Tables.CATEGORIES + " ADD COLUMN " + "catcreationDate" + " " + TEXT_TYPE);
			db.execSQL("ALTER TABLE " + Tables.CATEGORIES + " ADD COLUMN " + "catmodificationDate" + " " + TEXT_TYPE);

			// the schema is now current, so the remaining steps are skipped
			oldVersion++;
        	oldVersion++;
        	oldVersion++;
        	oldVersion++;
        }

        // A file starting at 8 runs this step and then steps 9 and 10 in the same call.
        if (oldVersion == 8) {
        	// Upgrading to add the system mod date field for notes
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

			// add the system mod date field to notes table
			db.execSQL("ALTER TABLE " + Tables.NOTES + " ADD COLUMN " + "sys_moddate" + " BIGINT");
			
			oldVersion++;
        }

        // Adds creationDate and modificationDate to categories; step 10 then copies them into
        // catcreationDate and catmodificationDate, and they are dropped with the old table.
        if (oldVersion == 9) {
        	// Upgrading to add the new date fields around revisions
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
			final String TEXT_TYPE = "TEXT";

			// add the revision and date fields to categories table
			db.execSQL("ALTER TABLE " + Tables.CATEGORIES + " ADD COLUMN " + "revision" + " " + TEXT_TYPE);
			db.execSQL("ALTER TABLE " + Tables.CATEGORIES + " ADD COLUMN " + "creationDate" + " " + TEXT_TYPE);
			db.execSQL("ALTER TABLE " + Tables.CATEGORIES + " ADD COLUMN " + "modificationDate" + " " + TEXT_TYPE);

			oldVersion++;
        }

        // Rebuilds categories so the date columns carry the cat prefix. The copy maps columns by
        // their position in the two lists, so creationDate lands in catcreationDate and _id values
        // are kept. The SELECT needs creationDate and modificationDate on the old table, as added
        // by step 9, or it fails.
        if (oldVersion == 10) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

			// rebuild categories, moving creationDate and modificationDate
			// into catcreationDate and catmodificationDate
            final String TEXT_TYPE = "TEXT";
            final String UUID_TYPE = "TEXT";
            final String INT_TYPE = "INTEGER";
            
    		db.execSQL("ALTER TABLE " + Tables.CATEGORIES + " RENAME TO tmp_" + Tables.CATEGORIES);
    		db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.CATEGORIES + " ("
                    + "_id" + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "uuid" + " " + UUID_TYPE + ","
                    + "category" + " " + TEXT_TYPE + ","
                    + "color" + " " + TEXT_TYPE + ","
                    + "userOrder" + " " + INT_TYPE + ","
                    + "revision" + " " + TEXT_TYPE + ","
                    + "catcreationDate" + " " + TEXT_TYPE + ","
                    + "catmodificationDate" + " " + TEXT_TYPE
                    + ");");

    		db.execSQL("INSERT INTO " + Tables.CATEGORIES + " ("
    				+ "_id" + ","
    				+ "uuid" + ","
    				+ "category" + ","
    				+ "color" + ","
    				+ "userOrder" + ","
    				+ "revision" + ","
    				+ "catcreationDate" + ","
    				+ "catmodificationDate"
    				+ ") "
    				+ "SELECT "
    				+ "_id" + ","
    				+ "uuid" + ","
    				+ "category" + ","
    				+ "color" + ","
    				+ "userOrder" + ","
    				+ "revision" + ","
    				+ "creationDate"  + ","
    				+ "modificationDate"
    				+ " FROM tmp_" + Tables.CATEGORIES
    				);
    		
    		db.execSQL("DROP TABLE tmp_" + Tables.CATEGORIES);
    		
    		oldVersion++;
        }

    }
}
