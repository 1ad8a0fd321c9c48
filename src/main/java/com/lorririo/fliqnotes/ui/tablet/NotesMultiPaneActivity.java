/*
 * Runs the tablet screen that shows categories, a note list and a note detail or editor side by
 * side, and keeps a timed cloud replication loop going while it is in front. Launches of the phone
 * activities are turned into fragments by onSubstituteFragmentForActivityLaunch, so opening a note
 * fills the detail pane instead of starting a new screen. onPostCreate creates the Handler that
 * onResume, onPause, the timer methods and the replication runnable all use, so it must run before
 * them, as the activity lifecycle ensures. The runnable mDoReplication reposts itself after each
 * run until sync is off, the network is down, or the session or subscription has ended. onResume
 * asks for the password when a lock is due, and onActivityResult finishes the activity unless that
 * check succeeds.
 */
package com.lorririo.fliqnotes.ui.tablet;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorririo.fliqnotes.FliqNotesApp;
import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.BaseMultiPaneActivity;
import com.lorririo.fliqnotes.ui.CategoriesFragment;
import com.lorririo.fliqnotes.ui.ModalAlertActivity;
import com.lorririo.fliqnotes.ui.NoteDetailFragment;
import com.lorririo.fliqnotes.ui.NoteEditFragment;
import com.lorririo.fliqnotes.ui.NotesFragment;
import com.lorririo.fliqnotes.ui.PasswordActivity;
import com.lorririo.fliqnotes.ui.SettingsActivity;
import com.lorririo.fliqnotes.ui.phone.CategoriesActivity;
import com.lorririo.fliqnotes.ui.phone.NoteDetailActivity;
import com.lorririo.fliqnotes.ui.phone.NoteEditActivity;
import com.lorririo.fliqnotes.ui.phone.NotesActivity;
import com.lorririo.provider.CouchDatabase;
import com.lorririo.provider.NotesContract;
import com.lorririo.test.Config;
import com.lorririo.util.RatingReminder;
import com.lorririo.util.UIUtils;
import com.lorririo.util.Utilities;

public class NotesMultiPaneActivity extends BaseMultiPaneActivity {
    private static final String TAG = "NotesMultiPaneActivity";
    /**
     * Request code sent with the password check in onResume and matched in onActivityResult.
     */
    private static final int PASSWORD_VALIDATION_REQUEST = 1;
    /**
     * Set in onPostCreate and onResume; the replication runnable reads it without a null check, so
     * a null database throws inside its try and the run is simply rescheduled.
     */
    private CouchDatabase m_couchdb = null;
    /**
     * Created on the main thread in onPostCreate, so every post of mDoReplication, even from a
     * background thread, runs the runnable on the main thread.
     */
    private Handler m_Handler = null;
    /**
     * Static so getContext can hand the live activity to code that has no reference to it, such as
     * the background task in onResume.
     */
    private static NotesMultiPaneActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Config.V) Log.v(TAG, ".onCreate");
        super.onCreate(savedInstanceState);
        SettingsActivity.setThemeFromPreferences(this);
        setContentView(R.layout.activity_notes);
        instance = this;
        //See if we have to show the What's New screen
        Utilities.showWhatsNew(this);
    }

	/**
	 * Returns the most recently created instance of this activity; it is replaced on every
	 * onCreate, and null once that instance is destroyed.
	 */
	public static Context getContext(){
		return instance;
	}

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // The clear flag is reset before acting, so the detail pane is closed only once for each
        // time the flag is set; an id of null or "all" means no single note is open.
        if (SettingsActivity.getClearNoteDetails(this)) {
            SettingsActivity.setClearNoteDetails(this, false);
            String id = UIUtils.getCurrentlyDisplayedNoteId(this);
            if (id != null && !(id.equalsIgnoreCase("all"))) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, NotesContract.Notes.buildNoteUri(id));
                closeActivityOrFragment(intent);
            }
        }
        // These two flags are read back in onPostCreate when the activity is recreated.
        state.putBoolean("IsSplashScreenShowing", FliqNotesApp.IsSplashScreenShowing());
        state.putBoolean("IsProgressDialogShowing", FliqNotesApp.IsProgressDlgShowing());
    }

    @Override
    protected void onDestroy() {
        if (Config.V) Log.v(TAG, "onDestroy");
        super.onDestroy();
        if (m_Handler != null)
            m_Handler.removeCallbacks(mDoReplication);
        // During recreation a new instance can run onCreate before the old one is destroyed, so
        // the field is cleared only if it still points here.
        if (instance == this)
            instance = null;
     }

    /**
     * Called from the replication task when the token has expired or the subscription status is 1.
     * With status 1 and sync on it only shows the subscription alert; otherwise it clears the
     * token flag and turns cloud sync off, so the next replication run stops the loop.
     */
    private void showErrorDialog() {
        if (SettingsActivity.getSubscriptionStatus(this) == 1 && FliqNotesApp.isCloudSyncEnabled(this)) {
            Intent intent = new Intent(this, ModalAlertActivity.class);
            intent.putExtra("alertAction", "subscriptionExpired");
            startActivity(intent);
        } else {
            SettingsActivity.setTokenExpired(this, false);
            SettingsActivity.setEnableCloudSync(this, false);
            startActivity(new Intent(this, ModalAlertActivity.class).putExtra("alertAction", "sessionExpired"));
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (Config.V) Log.v(TAG, ".onPause");
        // Stops the loop while the activity is hidden; onResume starts it again.
        if (m_Handler != null)
            m_Handler.removeCallbacks(mDoReplication);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        if (Config.V) Log.v(TAG, ".onCreateOptionsMenu " + menu.size());
		// The cloud services entry is offered only while cloud sync is off; the null checks cover
		// menus that do not contain it.
		MenuItem mi = menu.findItem(R.id.menu_cloud_services);
		if (FliqNotesApp.isCloudSyncEnabled(this))
		{
			if (mi != null)
				mi.setVisible(false);
		}
		else
		{
			if (mi != null) 
				mi.setVisible(true);
		}
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Config.V) Log.v(TAG, ".onResume");
        if (FliqNotesApp.isPasswordLockRequired(this))
        {
            if (Config.D) Log.d(TAG, ".onResume - we need to check password");
            Intent intent = new Intent().setClass(this, PasswordActivity.class);
            intent.putExtra("passwordAction", "validatePassword");
            // The rest of onResume still runs while the password screen opens; the result is
            // handled in onActivityResult.
            startActivityForResult(intent,PASSWORD_VALIDATION_REQUEST);
        }

        if ( FliqNotesApp.isCloudSyncEnabled(this) && Utilities.isNetworkAvailable(this)) {
            if (Config.D) Log.d(TAG, ".onResume - Cloud Sync Enabled");

            m_couchdb = FliqNotesApp.getsCouchdb(this);
            FliqNotesApp.setCouchdbContext(this);
            // The toast is shown only when the database has not started yet, because the
            // background task below starts it.
            if (m_couchdb != null && !m_couchdb.IsCouchStarted()) {
                Toast toast = Toast.makeText(this, R.string.syncing_with_cloud, Toast.LENGTH_SHORT);
                toast.show();
            }
            // Replication stays paused while a note is being created or edited in the detail pane.
            final boolean editing = getSupportFragmentManager().findFragmentById(R.id.fragment_container_note_detail) instanceof NoteEditFragment;
            // Starting the database may be slow, so it runs off the main thread; the editing flag
            // was read beforehand on the main thread.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    Boolean bRet = false;
                    try {
                        m_couchdb = FliqNotesApp.getsCouchdb(getContext());
                        if (m_couchdb != null) {
                            if (!m_couchdb.IsCouchStarted())
                                m_couchdb.startTouchDB();
                            // Setting the push flag means the first replication run after resuming
                            // pushes local changes instead of pulling.
                            FliqNotesApp.setPushDataToCouch(true);
                            // The first run after resuming comes after 5000 ms, not after the
                            // user's sync interval.
                            if (!editing)
                                m_Handler.postDelayed(mDoReplication, 5000);
                        } else {
                            m_Handler.removeCallbacks(mDoReplication);
                        }
                        bRet = true;
                    } catch (Exception ex) {
                        if (ex.getMessage() != null)
                            Log.e(TAG, ex.getMessage());
                    }
                    return bRet;
                }
                @Override
                protected void onPostExecute(Boolean result) {
                    if (Config.D) Log.d(TAG, ".onPostExecute - result=" + result);
                }
            }.execute();
        } else {
            // Relies on onPostCreate having already created the Handler.
            m_Handler.removeCallbacks(mDoReplication);
        }
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        if (Config.V) Log.v(TAG, ".onPostCreate");
        super.onPostCreate(savedInstanceState);

        getActivityHelper().setupHomeActivity();

        if (null != savedInstanceState && !savedInstanceState.getBoolean("IsSplashScreenShowing"))
        {
            savedInstanceState.getBoolean("IsProgressDialogShowing");
        }
        m_couchdb = FliqNotesApp.getsCouchdb(this);
        m_Handler = new Handler();
        if (FliqNotesApp.isCloudSyncEnabled(this))
        {
           // The interval setting is a count of seconds kept as text; for example "60" gives 60 *
           // 1000 = 60000 ms. It must parse as an integer.
           m_Handler.postDelayed(mDoReplication, Integer.valueOf(SettingsActivity.getCloudSyncInterval(this))*1000);
        }

        UIUtils.setNoteDetailBackground(this,false);

        //Request a rating on startup.
        RatingReminder.onAppStartup(this);

        // A status of 1 with sync on shows the expiry alert; otherwise the days-left check runs
        // once, because its flag is cleared first.
        if (SettingsActivity.getSubscriptionStatus(this) == 1 && FliqNotesApp.isCloudSyncEnabled(this)) {
        	Intent intent = new Intent(this, ModalAlertActivity.class);
        	intent.putExtra("alertAction", "subscriptionExpired");
        	startActivity(intent);
        } else if (SettingsActivity.getShowDayLeft(this) && FliqNotesApp.isCloudSyncEnabled(this)) {
            SettingsActivity.setShowDayLeft(this,false);
	        FliqNotesApp.checkDaysLeft(this);
        }

        Intent intent = getIntent();
        String action = intent.getAction();
        if (Config.D) Log.d(TAG, ".onCreate intent "+intent);
        if (Config.D) Log.d(TAG, ".onCreate action "+ action);
        // With no action and no saved state this is a fresh start, so only the categories dropdown
        // is placed; on recreation the fragment manager restores the panes itself.
        if (action == null) {
            if (savedInstanceState == null) {
                Intent catFragment = new Intent(this, CategoriesDropdownFragment.class);
                catFragment.putExtra("_uri", NotesContract.Categories.CONTENT_URI);
                swapFragment(catFragment);
            }
        } else if (action.equals(Intent.ACTION_INSERT)) {
            // Replication is stopped before the editor opens, matching the editing check in
            // onResume.
            if (m_Handler != null)
                m_Handler.removeCallbacks(mDoReplication);
            Intent noteEditIntent = new Intent(Intent.ACTION_INSERT, NotesContract.Notes.CONTENT_URI); 
            // Incoming extras are copied after this default, so an incoming CLOSE_WHEN_DONE value
            // overrides false.
            noteEditIntent.putExtra("com.lorririo.fliqnotes.extra.CLOSE_WHEN_DONE", false);
            if (intent.getExtras() != null) 
                noteEditIntent.putExtras(intent.getExtras());
            openActivityOrFragment(noteEditIntent);
        } else if (action.equals(Intent.ACTION_VIEW)) {
            Uri categoryUri = intent.getParcelableExtra("com.lorririo.fliqnotes.extra.CATEGORY");
            if (categoryUri != null) // a search result hands on no category
                UIUtils.setLastUsedCategoryID(this,NotesContract.Categories.getCategoryId(categoryUri));
            // Unlike a plain launch, the dropdown is placed again here even when state was saved.
            Intent catFragment = new Intent(this, CategoriesDropdownFragment.class);
            catFragment.putExtra("_uri", NotesContract.Categories.CONTENT_URI);
            swapFragment(catFragment);

            Intent noteViewIntent = new Intent(Intent.ACTION_VIEW, intent.getData());
            noteViewIntent.putExtra("com.lorririo.fliqnotes.extra.CLOSE_WHEN_DONE", false);
            if (intent.getExtras() != null) 
                noteViewIntent.putExtras(intent.getExtras());
            openActivityOrFragment(noteViewIntent);
        } else if (action.equals(Intent.ACTION_EDIT)) {
            if (m_Handler != null)
                m_Handler.removeCallbacks(mDoReplication);
            Intent noteEditIntent = new Intent(Intent.ACTION_EDIT, intent.getData());
            noteEditIntent.putExtra("com.lorririo.fliqnotes.extra.CLOSE_WHEN_DONE", false);
            if (intent.getExtras() != null) 
                noteEditIntent.putExtras(intent.getExtras());
            openActivityOrFragment(noteEditIntent);
        }
    }

    @Override
    public FragmentReplaceInfo onSubstituteFragmentForActivityLaunch(String activityClassName) {
        if (Config.V) Log.v(TAG, ".onSubstituteFragmentForActivityLaunch " + activityClassName);
        // Stays null for any class name not listed below. Notes and categories share the "notes"
        // tag and container, detail and editor share "note_detail", and dropdown and indicator
        // share "notes_head", so each pair replaces its partner in the same pane.
        FragmentReplaceInfo fri = null;
        if (NotesActivity.class.getName().equals(activityClassName)) {
            fri = new FragmentReplaceInfo(
                NotesFragment.class,
                "notes",
                R.id.fragment_container_notes);
        } else if (NoteDetailActivity.class.getName().equals(activityClassName)) {
            UIUtils.setNoteDetailBackground(this, false);
            fri = new FragmentReplaceInfo(
                NoteDetailFragment.class,
                "note_detail",
                R.id.fragment_container_note_detail);
        } else if (NoteEditActivity.class.getName().equals(activityClassName)) {
            UIUtils.setNoteDetailBackground(this, false);
            fri = new FragmentReplaceInfo(
                NoteEditFragment.class,
                "note_detail",
                R.id.fragment_container_note_detail);
			} else if (CategoriesActivity.class.getName().equals(activityClassName)) {
			  fri = new FragmentReplaceInfo(
		      CategoriesFragment.class,
		      "notes",
		      R.id.fragment_container_notes);
			} else if (CategoriesDropdownFragment.class.getName().equals(activityClassName)) {
				fri = new FragmentReplaceInfo(
						CategoriesDropdownFragment.class,
				        "notes_head",
				        R.id.fragment_container_left_head);
			} else if (CategoryIndicatorFragment.class.getName().equals(activityClassName)) {
					fri = new FragmentReplaceInfo(
					CategoryIndicatorFragment.class,
					"notes_head",
					R.id.fragment_container_left_head);
			}
        return fri;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int result, final Intent data) {
        if (Config.V) Log.v(TAG, ".onActivityResult requestCode=" + requestCode + " resultCode=" + result);
        // Every other case finishes the activity: a password check that did not return RESULT_OK,
        // or a result for any other request code.
        if (requestCode == PASSWORD_VALIDATION_REQUEST && result == RESULT_OK)
        {
            if (Config.D) Log.d(TAG, ".onActivityResult password protect passed");
            FliqNotesApp.resetPasswordLockRequired();
        } else {
            finish();
        }
     }

    public void stopCloudSyncTimer(){
    	if (m_Handler != null)
   		 		m_Handler.removeCallbacks(mDoReplication);
    }

    public void startCloudSyncTimer(){
    	
    	// Nothing is posted while sync is off, so after stopCloudSyncTimer the loop stays stopped
    	// until sync is enabled and this is called again.
    	if (m_Handler != null && FliqNotesApp.isCloudSyncEnabled(this))
    	 {
    			 m_Handler.postDelayed(mDoReplication, Integer.valueOf(SettingsActivity.getCloudSyncInterval(this))*1000);
    	 }
    }
    
    private Runnable mDoReplication = new Runnable() {
        public void run() {
            // Removing pending copies first leaves at most one run queued; for example the posts
            // made by onPostCreate and onResume at start-up merge into one.
            m_Handler.removeCallbacks(mDoReplication);
        
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    Boolean bRet = false;
                    try {
                        // Returning here without reposting ends the loop; it starts again only
                        // through onResume, onPostCreate or startCloudSyncTimer.
                        if (!FliqNotesApp.isCloudSyncEnabled(NotesMultiPaneActivity.this) || !Utilities.isNetworkAvailable(NotesMultiPaneActivity.this )) {
        					return false;
        				}

                        // The error dialog is started from this background thread, and the loop
                        // ends here too.
                        if (SettingsActivity.getTokenExpired(NotesMultiPaneActivity.this) || SettingsActivity.getSubscriptionStatus(NotesMultiPaneActivity.this) == 1) {
                            showErrorDialog();
                            return false;
        				}

                        if (Config.D) Log.d(TAG,".mDoReplication");
                        if (m_couchdb.IsCouchStarted()) {
                            // The shared push flag picks the direction: a push when local data is
                            // waiting, otherwise a pull from the server.
                            if (FliqNotesApp.pushDataToCouch())
                                m_couchdb.pushReplication();
                            else
                                m_couchdb.pullReplication();
                            m_Handler.postDelayed(mDoReplication, Integer.valueOf(SettingsActivity.getCloudSyncInterval(NotesMultiPaneActivity.this))*1000);
                       } else {
                           // While the database is not yet started the run only waits one more
                           // interval and tries again.
                           m_Handler.postDelayed(mDoReplication, Integer.valueOf(SettingsActivity.getCloudSyncInterval(NotesMultiPaneActivity.this))*1000);
                       }
                    } catch (Exception me)
                    {
                        if (me.getMessage() != null)
                            Log.e(TAG,me.getMessage());
                        // A failed run is tried again after the interval, so the loop goes on.
                        m_Handler.postDelayed(mDoReplication, Integer.valueOf(SettingsActivity.getCloudSyncInterval(NotesMultiPaneActivity.this))*1000);
                    }
                    return bRet;
                }
                @Override
                protected void onPostExecute(Boolean result) {
                    if (Config.D) Log.d(TAG,".onPostExecute - result="+result);
                }
            }.execute();

        }
    };
    
    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        try {         
	    	switch(keycode) {
		        case KeyEvent.KEYCODE_BACK:
		        	// Back is handled here only when this activity is the task root and a single
		        	// note is open. It closes the detail pane, clears the current note id and the
		        	// note-edit id, and returns false without calling super, so the activity stays
		        	// open; a second press finds no note and reaches the default handling.
		        	if (isTaskRoot()) {
		        		Log.d(this.getClass().getName(), "back button pressed");
		        		String id = UIUtils.getCurrentlyDisplayedNoteId(this);
		        		if (id != null && !(id.equalsIgnoreCase("all"))) {
		        	        final Intent intent = new Intent(Intent.ACTION_VIEW, NotesContract.Notes.buildNoteUri(id));
		        	        closeActivityOrFragment(intent);
		        			UIUtils.setCurrentlyDisplayedNoteId(this,null);
		        			SettingsActivity.setNoteEditID(this,"");	        			
		        	    	return false;
		        		} 
		        	}
		        // The back case falls through to here when no note is open or the activity is not
		        // the task root.
		        default:
		
		        	break;
	    	}
        } catch(Exception e2) {
        	// Ignore
        }
        // Exceptions in the handling above are swallowed, so the key press still reaches the
        // default handling.
        return super.onKeyDown(keycode, e);    }
}
