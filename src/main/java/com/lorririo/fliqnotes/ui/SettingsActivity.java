/*
 * Shows the app's settings screen and serves as the shared store for app-wide values kept in the
 * default SharedPreferences. onCreate applies the saved theme, loads the preference XML, wires
 * change and click listeners, and starts an async category query; onQueryComplete then fills the
 * default-category list, and onResume refreshes each list summary and the note count. Changes to
 * password protection and enabling cloud sync are held in pending fields and applied in
 * onActivityResult only after the password or login activity returns RESULT_OK. Backup and restore
 * are confirmed by dialog and run through content-provider delete calls. The static getters and
 * setters let other classes use the same keys without an instance.
 */
package com.lorririo.fliqnotes.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.lorririo.fliqnotes.FliqNotesApp;
import com.lorririo.fliqnotes.R;
import com.lorririo.provider.NotesContract;
import com.lorririo.provider.NotesProvider;
import com.lorririo.test.Config;
import com.lorririo.util.ActivityHelper;
import com.lorririo.util.NotifyingAsyncQueryHandler;
import com.lorririo.util.UIUtils;
import com.lorririo.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.sql.Date;

public class SettingsActivity extends PreferenceActivity  implements Preference.OnPreferenceChangeListener, 
Preference.OnPreferenceClickListener, NotifyingAsyncQueryHandler.AsyncQueryListener {
	
	private static final String TAG = "SettingsActivity";
	
	/**
	 * Sort codes that getSortOrder returns after parsing the stored "sort_order" string, so "1"
	 * maps to SORT_BY_TITLE and "4" to SORT_BY_CREATION_DATE.
	 */
	public static final int SORT_BY_TITLE = 1;
	public static final int SORT_BY_CATEGORY = 2;
	public static final int SORT_BY_MODIFICATION_DATE = 3;
	public static final int SORT_BY_CREATION_DATE = 4;
	
	private static final String LAST_CURSOR_POS			= "lastcursorpos";
	private static final String OAUTH_TOKEN				= "oauthtoken";
	private static final String OAUTH_REFRESH_TOKEN 	= "oauthrefreshtoken";
	
	private static final String WHO_HAS_FOCUS	 		= "whohasfocus";
	
	private static final String CDB_DAYLEFT				= "couchdayleft";
	
	/**
	 * Stored values of the display_theme preference, compared in setThemeFromPreferences to choose
	 * a style.
	 */
	public static final String THEME_DARK     = "dark";
	public static final String THEME_LIGHT    = "light";

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult to tell the
	 * returning activity apart; they must stay distinct.
	 */
	private static final int PICK_CATEGORY_REQUEST      = 1;
	private static final int PASSWORD_PROTECTION_REQUEST = 2;
	private static final int CLOUD_SYNC_REQUEST 		 = 3;
	
	static final String LAST_CLOUD_SYNC					= "last_cloud_sync";
	
	/**
	 * Default category value "0" is the same value onQueryComplete gives the "unfiled" entry, so
	 * an unset default resolves to unfiled.
	 */
	private static final String OPT_DEFAULT_CATEGORY    = "default_category";
	private static final String OPT_DEFAULT_CATEGORY_DEFAULT    = "0";

	private static final String OPT_PASSWORD_REQ    	= "requirepassword";
	private static final boolean OPT_PASSWORD_REQ_DEFAULT    = false;

	private static final String OPT_THEME				= "display_theme";
	
	/* Default "theme" is set in onCreate: light on Honeycomb tablets, dark otherwise */
	private static String OPT_THEME_DEFAULT;
	
	/**
	 * Read through getUnfiledColor, which falls back to "#888888" when nothing is stored.
	 */
	static final String KEY_UNFILED_COLOR = "unfiled_color";
	
	private static final String OPT_TEXTSIZE_LIST       = "textsize_list";
	/**
	 * Text sizes are kept as strings because ListPreference stores its entry values as strings;
	 * getTextSizeList and getTextSizeNote parse them to float.
	 */
	private static final String OPT_TEXTSIZE_LIST_DEFAULT    = "18.0";

	private static final String OPT_TEXTSIZE_NOTE       = "textsize_note";
	private static final String OPT_TEXTSIZE_NOTE_DEFAULT    = "18.0";

	private static final String OPT_SORT_ORDER          = "sort_order";
	/**
	 * Default sort order "1" parses to SORT_BY_TITLE.
	 */
	private static final String OPT_SORT_ORDER_DEFAULT       = "1";
	
	private static final String OPT_DIRECT_EDIT			= "direct_edit";
	private static final boolean OPT_DIRECT_EDIT_DEFAULT  = false;

	private static final String OPT_ENABLE_CLOUDSYNC	= "enable_cloudsync";
	private static final boolean OPT_ENABLE_CLOUDSYNC_DEFAULT    = false;
	
	static final String KEY_BUILD_NUMBER				= "build_version";
	
	/**
	 * App version kept as an int under its own key, separate from KEY_BUILD_NUMBER; getAppVersion
	 * returns 0 when it was never set.
	 */
	private static final String OPT_APP_VERSION			= "fliqnotes_version";
	private static final int	OPT_APP_VERSION_DEFAULT	= 0;
	
	/**
	 * Key of the preference whose summary checkForBackupsAndSetNoteCount sets to the current note
	 * count.
	 */
	private static final String OPT_NOTE_COUNT			= "notecount";
	
	private static final String OPT_NOTE_EDIT_ID		= "note_edit_id";
	
	private static final String OPT_SYSTEM_BACKUP = "system_backup";
	private static final String OPT_SYSTEM_RESTORE = "system_restore";
		
	private static final String CDB_SYNCACCOUNTENABLED = "couchaccountenabled";
	private static final String CDB_VERIFYSTATE       = "couchverifystate";
	private static final String CDB_EMAIL             = "couchdbemail";
	private static final String CDB_PWD               = "couchdbpassword";
	
	private static final String COUCH_SERVER        	= "cdbserver";
	private static final String COUCH_SERVER_PORT		= "cdbport";
	private static final String COUCH_USER_ID  			= "cuserid";
	
	private static final String CLEAR_DB				= "cleardatabase";
	private static final String REMEMBER_LOGIN			= "rememberlogin";
	
	// UI
	static final String IS_EDIT_MODE 			= "is_edit_mode";
	/**
	 * Saved list top and position both read back as -1 when nothing has been stored, which lets
	 * callers tell "none saved" from row 0.
	 */
	private static final String SAVED_LIST_TOP 			= "savedListTop";
	private static final String SAVED_POSITION	 		= "savedPosition";
	
	// Track when clear note details is set.
	private static final String CLEAR_NOTE_DETAILS = "clearnotedetails";
	
	private static final String TOKEN_EXPIRED = "tokenexpired";
	
	// Subscription status
	private static final String SUBSCRIPTION_STATUS = "subscriptionstatus";
	
	private static final String SHOW_DAY_LEFT = "showdayleft";
	
	/**
	 * Preference objects looked up by key in onCreate; their summaries are rewritten whenever the
	 * stored values change.
	 */
	ListPreference mDefaultCategory;
	CheckBoxPreference mRequirePassword;
	CheckBoxPreference mDirectEdit;
	CheckBoxPreference mEnableCloudSync;
	Preference mBackup;
	Preference mRestore;
	ListPreference mTextSizeList;
	ListPreference mTextSizeNote;
	ListPreference mSortOrder;
	ListPreference mTheme;
	
	/**
	 * Value the user asked for, held while PasswordActivity runs; onPreferenceChange vetoes the
	 * change, and onActivityResult applies this value only on RESULT_OK.
	 */
	boolean mPendingNewPasswordSetting;
	/**
	 * Set only when the user turns cloud sync on, so it holds true while CloudLoginActivity runs
	 * and is applied in onActivityResult on success.
	 */
	boolean mPendingCloudSyncSetting;
	
	/**
	 * Runs the category query; since this activity is passed as the listener, the result arrives
	 * in onQueryComplete.
	 */
	private NotifyingAsyncQueryHandler mHandler;
	public ActivityHelper mActivityHelper = null;
	
	/**
	 * Query description for the category list; CATEGORY_NAME and CATEGORY_UUID are column indices
	 * that must follow the order of PROJECTION.
	 */
	private interface CategoryQuery {
		int _TOKEN = 0;
		String[] PROJECTION = {"category", "uuid"};
        int CATEGORY_NAME = 0;
        int CATEGORY_UUID = 1;
	}
	
    @Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		// Verbose logging is gated by Config.V so it can be switched off for release builds.
		if (Config.V) Log.v(TAG, ".onCreate");

		// The theme has to be set before super.onCreate builds any views, or the new style would
		// not apply to this screen.
		setThemeFromPreferences(this);
		
        if (mActivityHelper == null){
        	mActivityHelper = ActivityHelper.createInstance(this, this.getApplicationContext());
        }
        mActivityHelper.setSkipMoreMenu(true);
        
        // setupSubActivity runs here before super.onCreate on pre-Honeycomb builds and at the end
        // of onCreate on Honeycomb and later, so it runs exactly once on any version.
        if (!UIUtils.isHoneycomb()) {
        	mActivityHelper.setupSubActivity();
        }
        
		super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);

        // OPT_THEME_DEFAULT is static, so the value picked here is what getTheme and
        // setThemeFromPreferences use as the fallback from then on.
        if (UIUtils.isHoneycombTablet(this)) {
            OPT_THEME_DEFAULT  = THEME_LIGHT;
            
        } else {
            OPT_THEME_DEFAULT  = THEME_DARK;
            
        }
        
        mDefaultCategory = (ListPreference) findPreference(OPT_DEFAULT_CATEGORY);
        mRequirePassword = (CheckBoxPreference) findPreference(OPT_PASSWORD_REQ);
        mDirectEdit = (CheckBoxPreference) findPreference(OPT_DIRECT_EDIT);
        mEnableCloudSync = (CheckBoxPreference) findPreference(OPT_ENABLE_CLOUDSYNC);
        mTextSizeNote = (ListPreference) findPreference(OPT_TEXTSIZE_NOTE);
        mTextSizeList = (ListPreference) findPreference(OPT_TEXTSIZE_LIST);
		mSortOrder = (ListPreference) findPreference(OPT_SORT_ORDER);
		mTheme = (ListPreference) findPreference(OPT_THEME);

		// Only these two preferences are checked before the change listeners are registered;
		// registering them routes every later change of these keys through onPreferenceChange.
		if(   mDefaultCategory == null
				|| mRequirePassword == null       
				) {
			Log.e(TAG, ".onCreate failed to find required preference resources");
		} else {
			mDefaultCategory.setOnPreferenceChangeListener(this);
			mRequirePassword.setOnPreferenceChangeListener(this);
			mTextSizeNote.setOnPreferenceChangeListener(this);
			mTextSizeList.setOnPreferenceChangeListener(this);
			mSortOrder.setOnPreferenceChangeListener(this);
			mTheme.setOnPreferenceChangeListener(this);
			mEnableCloudSync.setOnPreferenceChangeListener(this);
		}

		// Backup and restore take click listeners instead of change listeners, because they start
		// an action rather than store a value.
		mBackup = findPreference(OPT_SYSTEM_BACKUP);
		mRestore = findPreference(OPT_SYSTEM_RESTORE);
		mBackup.setOnPreferenceClickListener(this);
		mRestore.setOnPreferenceClickListener(this);
		
		// When local backup/restore is not offered, the whole "system" category is removed from
		// the screen, which hides both entries together.
		if (!Utilities.showLocalBackupRestore(this)) {
			PreferenceScreen screen = this.getPreferenceScreen();
			PreferenceCategory category = (PreferenceCategory)findPreference("system");
			screen.removePreference(category);
		}
		
		try {
			
		    // The build-version summary shows the installed package's versionName; if the package
		    // cannot be found, it shows "?" instead.
		    PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
		    if (Config.V) Log.v(TAG, ".onCreate - package info: "+info.versionName);
		    findPreference(KEY_BUILD_NUMBER).setSummary(info.versionName);
		
		} catch(PackageManager.NameNotFoundException e) {
	    	findPreference(KEY_BUILD_NUMBER).setSummary("?");
	    }

		// Load the categories for the default category list.
		mHandler = new NotifyingAsyncQueryHandler(getContentResolver(), this);
		mHandler.startQuery(CategoryQuery._TOKEN, NotesContract.Categories.CONTENT_URI, CategoryQuery.PROJECTION);
		
		// The last-sync summary appears only when sync is checked and a sync time has been
		// recorded, because getLastSync returns 0 for "never synced".
		if (mEnableCloudSync.isChecked()) {
			long lSyncTime = getLastSync(this);
			if (lSyncTime != 0) {
				try {
					// The stored millisecond time is converted to the provider's protocol string
					// and then formatted for display; any failure along the way is swallowed so
					// that a bad timestamp leaves the summary empty rather than crashing onCreate.
					mEnableCloudSync.setSummary(getString(R.string.last_sync, UIUtils.noteDateToString(this, NotesContract.convertTimeMillisecondsToProtocolString(lSyncTime))));
				} catch (Exception e) {
					// just leave the summary line blank
				}
			}
		}

		if (UIUtils.isHoneycomb()) {
			mActivityHelper.setupSubActivity();
		}
		
	}
	
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// An empty cursor leaves the list's entries as they are; in either case the cursor is
		// closed at the end.
		if (cursor.moveToFirst()) {
			// Each array has one more slot than the row count, to hold the fixed "unfiled" entry
			// at index 0; for example, 3 category rows give arrays of length 4, with rows written
			// to indices 1 to 3.
			CharSequence[] entries = new CharSequence[cursor.getCount()+1];
			CharSequence[] entry_values = new CharSequence[cursor.getCount()+1];
			entries[0] = this.getResources().getString(R.string.unfiled);
			// "0" matches OPT_DEFAULT_CATEGORY_DEFAULT, so a default category that was never
			// chosen shows as unfiled.
			entry_values[0] = "0";
			int i = 1;
			do {
				entries[i] = cursor.getString(CategoryQuery.CATEGORY_NAME);
				entry_values[i] = cursor.getString(CategoryQuery.CATEGORY_UUID);
				i++;
			} while (cursor.moveToNext());
			
			// Entries hold the display names and entry values hold the UUIDs that get stored, so
			// the saved default category is a UUID, not a name.
			mDefaultCategory.setEntries(entries);
			mDefaultCategory.setEntryValues(entry_values);
		}
		cursor.close();
	}
    
	
	@Override
	protected void onPostCreate(Bundle state) {
		if (Config.V) Log.v(TAG, ".onPostCreate");
		super.onPostCreate(state);
	}
	
	@Override
	public void onResume() {
        if (Config.V) Log.v(TAG, ".onResume");
		// The stored default category is a UUID, so it is turned back into a display name through
		// the provider before it is shown.
		mDefaultCategory.setSummary(NotesProvider.categoryNameForUUID(this, getDefaultCategory(this)));

		try {
			CharSequence[] list_items;
			// Summaries are found by value: the stored value is formatted back to a string and
			// looked up in the entry values. Float.toString(18.0f) gives "18.0", so the XML entry
			// values must use that exact form; a value with no match gives index -1 and throws.
			String sTextSize = Float.toString(getTextSizeNote(this));
			list_items = mTextSizeNote.getEntries();
			mTextSizeNote.setSummary(list_items[mTextSizeNote.findIndexOfValue(sTextSize)]);

			sTextSize = Float.toString(getTextSizeList(this));
			list_items = mTextSizeList.getEntries();
			mTextSizeList.setSummary(list_items[mTextSizeList.findIndexOfValue(sTextSize)]);

			// The sort order goes through the same lookup, so a stored 3 becomes "3", and that
			// string must be one of the entry values.
			sTextSize = Integer.toString(getSortOrder(this));
			list_items = mSortOrder.getEntries();
			mSortOrder.setSummary(list_items[mSortOrder.findIndexOfValue(sTextSize)]);

			sTextSize = getTheme(this);
			list_items = mTheme.getEntries();
			mTheme.setSummary(list_items[mTheme.findIndexOfValue(sTextSize)]);
			
		} catch (ArrayIndexOutOfBoundsException e ) {
			// value not in the list, leave the remaining summaries unset
		}
		
		// Refreshed on every resume, so the note count and backup date reflect changes made while
		// the user was on another screen.
		checkForBackupsAndSetNoteCount();

		super.onResume();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (Config.V) Log.v(TAG, ".onPreferenceChange");
		// Returning false from this listener rejects the change, so the checkbox keeps its old
		// state until onActivityResult sets it after PasswordActivity succeeds.
		if (preference.getKey().equals(OPT_PASSWORD_REQ)) {
			String action;
			mPendingNewPasswordSetting = (Boolean) newValue;
			if (Config.V) Log.v(TAG, ".onPreferenceChange - password request for: "+newValue+" which is a "+String.valueOf(newValue.getClass()));
			// Turning protection on asks for a new password ("setPassword"), and turning it off
			// asks to confirm the current one ("validatePassword").
			if (mPendingNewPasswordSetting) {
				action = "setPassword";
			} else {
				action = "validatePassword";
			}
			startActivityForResult(
				(new Intent()).setClass(this, PasswordActivity.class).putExtra("passwordAction", action),
				PASSWORD_PROTECTION_REQUEST
			);
			return false;
			
		} else if (preference.getKey().equals(OPT_TEXTSIZE_NOTE)) {
			CharSequence[] list_items;
			ListPreference lp = (ListPreference) preference;
			list_items = lp.getEntries();
			// newValue is the entry value being chosen, and its index picks the matching display
			// label for the summary.
			mTextSizeNote.setSummary(list_items[lp.findIndexOfValue((String)newValue)]);

		} else if (preference.getKey().equals(OPT_TEXTSIZE_LIST)) {
			CharSequence[] list_items;
			list_items = mTextSizeList.getEntries();
			mTextSizeList.setSummary(list_items[mTextSizeList.findIndexOfValue((String)newValue)]);
			
		} else if (preference.getKey().equals(OPT_DEFAULT_CATEGORY)) {
			CharSequence[] list_items;
			list_items = mDefaultCategory.getEntries();
			// Works only after onQueryComplete has replaced the entries, since the UUID newValue
			// is looked up among the loaded entry values.
			mDefaultCategory.setSummary(list_items[mDefaultCategory.findIndexOfValue((String)newValue)]);

		} else if (preference.getKey().equals(OPT_SORT_ORDER)) {
			CharSequence[] list_items;
			list_items = mSortOrder.getEntries();
			mSortOrder.setSummary(list_items[mSortOrder.findIndexOfValue((String)newValue)]);

		} else if (preference.getKey().equals(OPT_THEME)) {
			CharSequence[] list_items;
			list_items = mTheme.getEntries();
			mTheme.setSummary(list_items[mTheme.findIndexOfValue((String)newValue)]);
			
			// The activity is restarted so that onCreate runs again and setThemeFromPreferences
			// applies the new theme; the listener still returns true so the choice is stored.
			UIUtils.restartActivity(this);			
			
		} else if (preference.getKey().equals(OPT_ENABLE_CLOUDSYNC)) {
			// Only enabling is vetoed and routed through CloudLoginActivity; disabling falls
			// through, clears the last-sync summary and is stored at once.
			if (((Boolean) newValue).booleanValue() == true) {
				mPendingCloudSyncSetting = (Boolean) newValue;
				startActivityForResult(
						(new Intent()).setClass(this, CloudLoginActivity.class).putExtra("passwordAction", "loginAccount"),
						CLOUD_SYNC_REQUEST
					);
				return false;
			}
			
			mEnableCloudSync.setSummary("");
		}
		// True lets the preference framework persist newValue for every key not vetoed above.
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (Config.V) Log.v(TAG, ".onPreferenceClick");
		// Returning true at the end tells the framework the click was handled; the actual work
		// happens only in the dialogs' positive buttons.
		if (preference.getKey().equals(OPT_SYSTEM_BACKUP)) {
			if (Config.D) Log.d(TAG, ".onPreferenceClick backup");
			//Do nothing if shared storage is being accessed and not all backup operations are permitted.
		      if(Environment.MEDIA_SHARED.equals(Environment.getExternalStorageState())){
		        Log.w(TAG, "Shared storage is not available - database cannot be backed up while storage is mounted.");
		        new AlertDialog.Builder(this).setMessage(
		            this.getResources().getText(R.string.backup_no_shared_storage).toString()).show();
		        return false;
		      }
		      
		      new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.settings_system_backup_title)
		      .setMessage(R.string.backup_confirm).setCancelable(true)
		      .setNegativeButton(android.R.string.cancel,
		          new DialogInterface.OnClickListener() {
		            @Override
		            public void onClick(DialogInterface dialog, int which) {
		              //Do nothing.
		            }
		          }).setPositiveButton(android.R.string.ok,
		              new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialogAccepted, int which) {
		            	// Backup is requested by calling delete on the provider's "backup" path; a
		            	// return of exactly 1 counts as success, and any other count counts as
		            	// failure.
		            	Uri BASE_CONTENT_URI = Uri.parse("content://com.lorririo.provider.fliqnotes");
		            	Uri backup = BASE_CONTENT_URI.buildUpon().appendPath("backup").build();
						int result = getContentResolver().delete(backup, null, null);
		        		int toastMsg;
						if (result == 1) {
							toastMsg = R.string.backup_successful;
							// A successful backup refreshes the summaries so the restore entry
							// shows the new backup file's date right away.
							checkForBackupsAndSetNoteCount();
						} else {
							toastMsg = R.string.backup_failed;
						}

		                Toast.makeText(SettingsActivity.this, toastMsg, Toast.LENGTH_LONG).show();
					  }
		      }).show();
			
			
		} else if (preference.getKey().equals(OPT_SYSTEM_RESTORE)) {
			if (Config.D) Log.d(TAG, ".onPreferenceClick restore");

			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.settings_system_restore_title)
		      .setMessage(R.string.restore_confirm).setCancelable(true)
		      .setNegativeButton(android.R.string.cancel,
		          new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		              //Do nothing.
			    	  
		            }
		          }).setPositiveButton(android.R.string.ok,
		              new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialogAccepted, int which) {
		            	Uri BASE_CONTENT_URI = Uri.parse("content://com.lorririo.provider.fliqnotes");
		            	Uri restore = BASE_CONTENT_URI.buildUpon().appendPath("restore").build();
						// The restore uses the same delete convention on the "restore" path. After
						// a successful restore the note count and backup date are refreshed first,
						// then the CLEAR_COOKIES broadcast is sent, addressed with a package URI
						// for com.lorririo.fliqnotes.
						int result = getContentResolver().delete(restore, null, null);
						
		        		int toastMsg;
						// A result of exactly 1 counts as a successful restore, the same
						// convention the backup uses.
						if (result == 1) {
							toastMsg = R.string.restore_successful;
							checkForBackupsAndSetNoteCount();
							
							Uri packageUri = Uri.fromParts("package", "com.lorririo.fliqnotes", null);
							final Intent clearCookieIntent = new Intent("com.lorririo.action.CLEAR_COOKIES", packageUri);
							Log.e(TAG, "sending broadcast with intent: "+clearCookieIntent.toString());
							
							sendBroadcast(clearCookieIntent);
							
						} else {
							toastMsg = R.string.restore_failed;
						}

		                // SettingsActivity.this is needed because plain "this" here refers to the
		                // anonymous click listener, not to a Context.
		                Toast.makeText(SettingsActivity.this, toastMsg, Toast.LENGTH_LONG).show();
					  }
		      }).show();
		}
		return true;
	}
	
	/**
	 * Like most getters below, returns "" when the key was never written, so callers must treat
	 * the empty string as "not set".
	 */
	public static String getCouchUserID(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(COUCH_USER_ID, "");
	}
	
	/**
	 * Each setter writes one key with commit(), which writes synchronously and returns a success
	 * flag that these helpers ignore.
	 */
	public static void setCouchUserID(Context context, String cid) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString(COUCH_USER_ID, cid);
        spe.commit();
	}
	
	/**
	 * Returns 0 when no sync has been recorded; onCreate uses that 0 to skip the last-sync
	 * summary.
	 */
	public static long getLastSync(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getLong(LAST_CLOUD_SYNC, 0);
	}
	
	public static void setLastSync(Context context, long lLastSync) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putLong(LAST_CLOUD_SYNC, lLastSync);
        spe.commit();
	}
	
	public static String getCouchServer(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(COUCH_SERVER, "");
	}
	
	public static void setCouchServer(Context context, String cServer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString(COUCH_SERVER, cServer);
        spe.commit();
	}
	
	public static String getCouchServerPort(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(COUCH_SERVER_PORT, "");
	}
	
	public static void setCouchServerPort(Context context, String cServerPort) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString(COUCH_SERVER_PORT, cServerPort);
        spe.commit();
	}

	/**
	 * Returns the stored category UUID, or "0" (unfiled) when none was chosen.
	 */
	public static String getDefaultCategory(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(OPT_DEFAULT_CATEGORY, OPT_DEFAULT_CATEGORY_DEFAULT);
	}

	public static boolean getClearDB(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(CLEAR_DB, false);
	}
	
	public static void setClearDB(Context context, boolean bClearDB) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean(CLEAR_DB, bClearDB);
        spe.commit();
	}
	
	public static boolean getRememberLogin(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(REMEMBER_LOGIN, false);
	}
	
	public static void setRememberLogin(Context context, boolean bRememberMe) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean(REMEMBER_LOGIN, bRememberMe);
        spe.commit();
	}
	
	public static boolean getIsEditMode(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(IS_EDIT_MODE, false);
	}
	
	public static void setIsEditMode(Context context, boolean bIsEdit) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean(IS_EDIT_MODE, bIsEdit);
        spe.commit();
	}
    
	public static void setCouchEmail(Context context, String cdbEmail) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString( CDB_EMAIL,cdbEmail);
        spe.commit();
    }
	public static String getCouchEmail(Context context) {
       SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(CDB_EMAIL, "");
    }
    public static void setCouchPwd(Context context, String cdbPwd) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString(CDB_PWD,cdbPwd);
        spe.commit();
    }
    public static String getCouchPwd(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(CDB_PWD, "");
    }
    public static void setSyncAccountEnable(Context context, boolean bSyncAccountEnable) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean( CDB_SYNCACCOUNTENABLED, bSyncAccountEnable);
        spe.commit();
    }
    public static boolean getSyncAccountEnable(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(CDB_SYNCACCOUNTENABLED, false);
    }
    public static void setVerifyState(Context context, boolean bVerifyState) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean( CDB_VERIFYSTATE, bVerifyState);
        spe.commit();
    }
    public static boolean getVerifyState(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(CDB_VERIFYSTATE, false);
    }
    public static void setDayLeft(Context context, int cdbDayLeft) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt( CDB_DAYLEFT, cdbDayLeft);
        spe.commit();
    }
    /**
     * Returns -1 when no day count has been stored, which sets it apart from a real count of zero.
     */
    public static int getDayLeft(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(CDB_DAYLEFT, -1);
    }
    
	public static void setDefaultCategory(Context context, String defaultCategory) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString(OPT_DEFAULT_CATEGORY, defaultCategory);
        spe.commit();
	}

	/**
	 * Always returns "30", whatever the context and whatever is stored.
	 */
	public static String getCloudSyncInterval(Context context) {
		return "30";
	}

	/**
	 * Falls back to the 18.0 default in three cases: a null context, null preferences, or stored
	 * text that does not parse; for example, a stored "abc" gives 18.0.
	 */
	public static float getTextSizeNote(Context context) {
		float fTextSize;
		try {
			if (context != null) {
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
				if (sp != null) {
					fTextSize = Float.parseFloat(sp.getString(OPT_TEXTSIZE_NOTE, OPT_TEXTSIZE_NOTE_DEFAULT));
				} else {
					fTextSize = Float.parseFloat(OPT_TEXTSIZE_NOTE_DEFAULT);
				}
			} else {
				fTextSize = Float.parseFloat(OPT_TEXTSIZE_NOTE_DEFAULT);
			}
		} catch (NumberFormatException e) {
			fTextSize = Float.parseFloat(OPT_TEXTSIZE_NOTE_DEFAULT);
		}
		return fTextSize;
	}

	/**
	 * Unlike getTextSizeNote, there is no null-context check here; only a parse failure falls back
	 * to the 18.0 default.
	 */
	public static float getTextSizeList(Context context) {
		float fTextSize;
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			fTextSize = Float.parseFloat(sp.getString(OPT_TEXTSIZE_LIST, OPT_TEXTSIZE_LIST_DEFAULT));
		} catch (NumberFormatException e) {
			fTextSize = Float.parseFloat(OPT_TEXTSIZE_LIST_DEFAULT);
		}
		return fTextSize;
	}

	/**
	 * A stored value that does not parse as an int falls back to "1", so callers get
	 * SORT_BY_TITLE.
	 */
	public static int getSortOrder(Context context) {
		int sortOrder;
		try {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			sortOrder = Integer.parseInt(sp.getString(OPT_SORT_ORDER, OPT_SORT_ORDER_DEFAULT));
		} catch (NumberFormatException e) {
			sortOrder = Integer.parseInt(OPT_SORT_ORDER_DEFAULT);
		}
		return sortOrder;
	}

	/**
	 * The fallback is the static OPT_THEME_DEFAULT, which onCreate sets based on the device type.
	 */
	public static String getTheme(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(OPT_THEME, OPT_THEME_DEFAULT);
	}
	
	public static boolean getPasswordRequired(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(OPT_PASSWORD_REQ, OPT_PASSWORD_REQ_DEFAULT);
	}
	
	/**
	 * Reads the same key with the same false default as getEnableCloudSync, so the two always
	 * agree.
	 */
	public static boolean getCloudSyncEnabled(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(OPT_ENABLE_CLOUDSYNC, OPT_ENABLE_CLOUDSYNC_DEFAULT);
	}
	
	public static boolean getDirectEdit(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(OPT_DIRECT_EDIT, OPT_DIRECT_EDIT_DEFAULT);
	}

	/**
	 * Reads KEY_BUILD_NUMBER as an int, returning 0 when it is unset.
	 */
	public static int getBuildNumber(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getInt(KEY_BUILD_NUMBER, 0);
	}

	public static void setBuildNumber(Context context, int buildNumber) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(KEY_BUILD_NUMBER, buildNumber);
        spe.commit();
	}

	public static String getUnfiledColor(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(KEY_UNFILED_COLOR, "#888888");
	}

	public static void setUnfiledColor(Context context, String unfiledColor) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString(KEY_UNFILED_COLOR, unfiledColor);
        spe.commit();
	}

	/**
	 * Writes the password flag directly, with no PasswordActivity round trip as in
	 * onPreferenceChange.
	 */
	public static void setRequirePassword(Context context, boolean requirePassword) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean(OPT_PASSWORD_REQ, requirePassword);
        spe.commit();
	}

	public static void setEnableCloudSync(Context context, boolean enableCloudSync) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean(OPT_ENABLE_CLOUDSYNC, enableCloudSync);
        spe.commit();
	}
	
	public static boolean getEnableCloudSync(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(OPT_ENABLE_CLOUDSYNC, false);
	}
	
	public static boolean getTokenExpired(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(TOKEN_EXPIRED, false);
	}
	
	public static void setTokenExpired(Context context, boolean bExpired) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean(TOKEN_EXPIRED, bExpired);
        spe.commit();
	}
	
	public static int getSubscriptionStatus(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getInt(SUBSCRIPTION_STATUS, 0);
	}
	
	public static void setSubscriptionStatus(Context context, int nStatus) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(SUBSCRIPTION_STATUS, nStatus);
        spe.commit();
	}
	
	public static boolean getShowDayLeft(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(SHOW_DAY_LEFT, false);
	}
	
	public static void setShowDayLeft(Context context, boolean bShow) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean(SHOW_DAY_LEFT, bShow);
        spe.commit();
	}
        
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Config.V) Log.v(TAG, ".onActivityResult requestCode="+requestCode+" resultCode="+resultCode);
		// On a result other than RESULT_OK, the current default is checked against the provider;
		// if its category no longer resolves to a name, the default is reset to "0" (unfiled) so
		// the list lookup in onResume still finds a match.
		if (requestCode == PICK_CATEGORY_REQUEST) { 
			if (resultCode == RESULT_OK) {
				setDefaultCategory(this, data.getStringExtra("uuid"));
			} else {
				// It is possible that the category that was default could have been removed, which causes the index to be -1, 
				// which further causes an exception on load if not handled - and it does. set it to no category id = "0"
				if (NotesProvider.categoryNameForUUID(this, getDefaultCategory(this)) == null) {
					setDefaultCategory(this, "0");
				}
			}
			
		} else if (requestCode == PASSWORD_PROTECTION_REQUEST) {
			if (resultCode == RESULT_OK) {
				if (Config.D) Log.d(TAG, ".onActivityResult password protect passed setting protection to "+mPendingNewPasswordSetting);
				// finally, do the actual setting
				mRequirePassword.setChecked(mPendingNewPasswordSetting);
			}
		} else if (requestCode == CLOUD_SYNC_REQUEST) {
			if (resultCode == RESULT_OK) {
				if (Config.D) Log.d(TAG, ".onActivityResult enable cloud sync setting to "+mPendingCloudSyncSetting);
				// On a successful login, sync is switched on and FliqNotesApp.deleteCouch() is
				// called.
				mEnableCloudSync.setChecked(mPendingCloudSyncSetting);
				FliqNotesApp.deleteCouch();
			}
		}
	}
	
	public static void setAppVersion(Context context, int appVersion) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(OPT_APP_VERSION, appVersion);
        spe.commit();
	}
        
	/**
	 * Returns 0 when no version has ever been saved.
	 */
	public static int getAppVersion(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getInt(OPT_APP_VERSION, OPT_APP_VERSION_DEFAULT);
	}
    
	public static void setNoteEditID(Context context, String sEditNoteID) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putString(OPT_NOTE_EDIT_ID, sEditNoteID);
        spe.commit();
	}
	
	public static String getNoteEditID(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getString(OPT_NOTE_EDIT_ID, "");
	}	
	
    public static void setSavedListTop(Context context, int sSavedListTop) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(SAVED_LIST_TOP, sSavedListTop);
        spe.commit();
    }
 
    /**
     * Returns -1 when no list top has been saved.
     */
    public static int getSavedListTop(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(SAVED_LIST_TOP, -1);
    }   
    
    public static void setSavedPosition(Context context, int sSavedPosition) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(SAVED_POSITION, sSavedPosition);
        spe.commit();
    }
 
    /**
     * Returns -1 when no position has been saved.
     */
    public static int getSavedPosition(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(SAVED_POSITION, -1);
    }   
    
    public static void setOauthToken(Context c, String sOauthToken) {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
    	SharedPreferences.Editor spe = sp.edit();
    	spe.putString( OAUTH_TOKEN, sOauthToken);
    	spe.commit();
    }
     
    public static String getOauthToken(Context c) {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
    	return sp.getString(OAUTH_TOKEN, "");
    }
    
    public static void setOauthRefreshToken(Context c, String sOauthRefreshToken) {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
    	SharedPreferences.Editor spe = sp.edit();
    	spe.putString( OAUTH_REFRESH_TOKEN, sOauthRefreshToken);
    	spe.commit();
    }
     
    public static String getOauthRefreshToken(Context c) {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
    	return sp.getString(OAUTH_REFRESH_TOKEN, "");
    }
    
    public static void setWhoHasFocus(Context c, String sWho) {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
    	SharedPreferences.Editor spe = sp.edit();
    	spe.putString(WHO_HAS_FOCUS, sWho);
    	spe.commit();
    }
     
    public static String getWhoHasFocus(Context c) {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
    	return sp.getString(WHO_HAS_FOCUS, "");
    }

    public static void setLastCursorPos(Context c, int pos) {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
    	SharedPreferences.Editor spe = sp.edit();
    	spe.putInt( LAST_CURSOR_POS, pos);
    	spe.commit();
    }
     
    /**
     * Unlike the saved list position, this defaults to 0, not -1, when unset.
     */
    public static int getLastCursorPos(Context c) {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
    	return sp.getInt(LAST_CURSOR_POS, 0);
    }	

	public static void setClearNoteDetails(Context context, boolean clear) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean(CLEAR_NOTE_DETAILS, clear);
        spe.commit();
	}
	
	public static boolean getClearNoteDetails(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		return sp.getBoolean(CLEAR_NOTE_DETAILS, false);
	}

	/**
	 * Called before views are created by this screen and by any other activity that passes itself
	 * as the context; it must run before that activity's content is inflated to have effect.
	 */
	public static void setThemeFromPreferences(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String theme = sp.getString(SettingsActivity.OPT_THEME, OPT_THEME_DEFAULT);
		
		// The light setting maps to the dark-action-bar variant on Honeycomb tablets and on the
		// listed product and model names, and to the plain light style everywhere else.
		if (theme.equals(SettingsActivity.THEME_LIGHT)) {
			
			if(UIUtils.isHoneycombTablet(context)
			    || Build.PRODUCT.equalsIgnoreCase("nookcolor")
			    || Build.PRODUCT.equalsIgnoreCase("nooktablet")
			    || Build.MODEL.equalsIgnoreCase("BNTV400")
			    || Build.MODEL.equalsIgnoreCase("BNTV600"))
			{
			   context.setTheme(R.style.Sherlock___Theme_DarkActionBar);
			}
			else {
			   context.setTheme(R.style.Sherlock___Theme_Light);
			}
			
		} else if (theme.equals(SettingsActivity.THEME_DARK)) {
			context.setTheme(R.style.Sherlock___Theme);
			
		}
	}
	
	/**
	 * Counts notes by querying only the uuid column and taking the cursor's row count; a null
	 * cursor shows "0". It then resets the restore summary to "none" and replaces it with the
	 * backup file's date when one can be read.
	 */
	private void checkForBackupsAndSetNoteCount() {
        Cursor c = getContentResolver().query(NotesContract.Notes.CONTENT_URI, new String[] { "uuid" }, null, null, null);
        if (c != null) {
			findPreference(OPT_NOTE_COUNT).setSummary(Integer.toString(c.getCount()));
			c.close();
        } else {
			findPreference(OPT_NOTE_COUNT).setSummary("0");
        }
		
		if (Utilities.showLocalBackupRestore(this)) {
			mRestore.setSummary(R.string.restore_none);
			
			// The backup file's date is not checked while external storage is shared, so the
			// summary stays at "none" in that state.
			if (!Environment.MEDIA_SHARED.equals(Environment.getExternalStorageState())) {
				try {
					File f = Utilities.getBackupFile();
					if (f.exists()) {
						// java.sql.Date wraps the file's last-modified milliseconds, and
						// DateFormat.getDateFormat formats it using the device's date settings.
						Date d = new Date(f.lastModified());
						java.text.DateFormat dateFormat = DateFormat.getDateFormat(this);
						String s = dateFormat.format(d);
						mRestore.setSummary(getString(R.string.restore_desc, s));
					}
				} catch (IOException e) {
					// An IOException from locating the backup file is only logged, leaving the
					// summary at "none".
					Log.e(TAG, "unable to check for backup: "+e.getMessage());
				}
			}
		}
		
	}
	
}
