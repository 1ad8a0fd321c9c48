/*
 * Home screen that lists notes, turns a search intent into a search URI for the notes pane, and
 * drives periodic cloud replication. onPostCreate and onResume get the shared CouchDatabase, start
 * it on a background AsyncTask and post mDoReplication on a main-thread Handler. Each replication
 * run pushes or pulls in the background and reposts itself after the configured interval. onPause
 * and onDestroy cancel the pending run, and the exit flag set by other screens is cleared here.
 */
package com.lorririo.fliqnotes.ui.phone;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorririo.fliqnotes.FliqNotesApp;
import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.BaseSinglePaneActivity;
import com.lorririo.fliqnotes.ui.ModalAlertActivity;
import com.lorririo.fliqnotes.ui.NotesFragment;
import com.lorririo.fliqnotes.ui.PasswordActivity;
import com.lorririo.fliqnotes.ui.SettingsActivity;
import com.lorririo.provider.CouchDatabase;
import com.lorririo.provider.NotesContract;
import com.lorririo.test.Config;
import com.lorririo.util.RatingReminder;
import com.lorririo.util.Utilities;

public class NotesActivity extends BaseSinglePaneActivity {
	private static final String TAG = "NotesActivity";
	
	private static final int PASSWORD_VALIDATION_REQUEST = 1;
	/**
	 * A RESULT_OK answer to this request deletes the local Couch store through
	 * FliqNotesApp.deleteCouch.
	 */
	private static final int CLOUD_SYNC_REQUEST = 2;
	
	/**
	 * Set before super.onCreate so that getContext already returns this activity while the pane is
	 * created; cleared when this activity is destroyed.
	 */
	private static NotesActivity instance;

	private CouchDatabase m_couchdb = null;
	/**
	 * Created in onPostCreate, so it is bound to the main thread and is null before then, which is
	 * why onDestroy, onPause and the timer methods check it.
	 */
	private Handler m_Handler = null;
	private String strLoginError = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Config.V) {
			Log.v(TAG, ".onCreate");
		}

		SettingsActivity.setThemeFromPreferences(this);
		getActivityHelper().setupHomeActivity();

		instance = this;
		// The search UI hands the typed query on; the notes pane lists it as a search URI.
		if (Intent.ACTION_SEARCH.equals(getIntent().getAction())) {
			getIntent().setData(NotesContract.Notes.buildSearchUri(getIntent().getStringExtra(SearchManager.QUERY)));
		}
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Returns the most recently created NotesActivity, or null once it is destroyed; the
	 * background startup task in onResume uses it to reach the Couch store.
	 */
	public static Context getContext() 
	{
        return instance;
    }
	
	@Override 
    protected void onDestroy() { 
        if (Config.V) {
			Log.v(TAG, "onDestroy");
		}	
        super.onDestroy();
        if (m_Handler != null) {
        	m_Handler.removeCallbacks(mDoReplication);
    	}
        // Cleared only if no newer NotesActivity has replaced this one, since a new instance's
        // onCreate can run before the old one's onDestroy.
        if (instance == this) {
        	instance = null;
        }
    }
	
	@Override
	protected Fragment onCreatePane() {
		if (Config.V) {
			Log.v(TAG, ".onCreatePane");
		}
		
		// show whatsnew if needed
		Utilities.showWhatsNew(this);
		
		return new NotesFragment();
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (savedInstanceState != null) {
			if (savedInstanceState.getBoolean("IsSplashScreenShowing")) {
				FliqNotesApp.showSplashScreen(this);
			} else {
				savedInstanceState.getBoolean("IsProgressDialogShowing");
			}
		}	
		
		m_couchdb = FliqNotesApp.getsCouchdb(this);
		FliqNotesApp.setCouchdbContext(this);
		
		m_Handler = new Handler();
		// The interval setting is in seconds, so a value of 60 posts the first run 60000 ms later.
		if (FliqNotesApp.isCloudSyncEnabled(this)) {
			m_Handler.postDelayed(mDoReplication,
					Integer.valueOf(SettingsActivity.getCloudSyncInterval(this)) * 1000);
		}
		
		RatingReminder.onAppStartup(this);
		
		// Subscription status 1 is treated as expired and, with sync on, opens the expired alert.
		// Otherwise the days-left check runs once, because its flag is cleared first.
		if ((SettingsActivity.getSubscriptionStatus(this) == 1) && (FliqNotesApp.isCloudSyncEnabled(this))) {
			Intent alertIntent = new Intent(this, ModalAlertActivity.class);
			alertIntent.putExtra("alertAction", "subscriptionExpired");
			startActivity(alertIntent);
		} else if (SettingsActivity.getShowDayLeft(this) && (FliqNotesApp.isCloudSyncEnabled(this))) {
			
			SettingsActivity.setShowDayLeft(this,false);
			FliqNotesApp.checkDaysLeft(this);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (Config.V) {
			Log.v(TAG, ".onCreateOptionsMenu " + menu.size());
		}
		// The cloud services entry is offered only while sync is off; the null checks cover a menu
		// without that item.
		MenuItem mi = menu.findItem(R.id.menu_cloud_services);
		if (FliqNotesApp.isCloudSyncEnabled(this)) {
			if (mi != null) {
				mi.setVisible(false);
			}
		} else {
			if (mi != null) {
				mi.setVisible(true);
			}
		}
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean("IsSplashScreenShowing",
				FliqNotesApp.IsSplashScreenShowing());
		savedInstanceState.putBoolean("IsProgressDialogShowing",
				FliqNotesApp.IsProgressDlgShowing());
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (Config.V) {
			Log.v(TAG, ".onResume");
		}

		// Other screens only finish on this flag, so they keep closing on resume until this screen
		// clears it.
		if (FliqNotesApp.isExitAppSet()) { 
			FliqNotesApp.setExitApp(false);
			finish();
		} else {
		
			if (FliqNotesApp.isPasswordLockRequired(this)) {
				if (Config.D) {
					Log.d(TAG, ".onResume - we need to check password");
				}
				
				// we need to ask for password
				startActivityForResult(new Intent().setClass(this, PasswordActivity.class)
						.putExtra("passwordAction", "validatePassword"),
						PASSWORD_VALIDATION_REQUEST);
			}
	
			if (FliqNotesApp.isCloudSyncEnabled(this) && Utilities.isNetworkAvailable(this)) {
				if (Config.D) {
					Log.d(TAG, ".onResume - Cloud Sync Enabled");
				}
				
				// Do Couch Startup
				m_couchdb = FliqNotesApp.getsCouchdb(this);
				FliqNotesApp.setCouchdbContext(this);
	
				if (m_couchdb != null) {
					if (!m_couchdb.IsCouchStarted()) {
						// Inform the user about syncing with cloud
						Toast.makeText(this, R.string.syncing_with_cloud, Toast.LENGTH_SHORT).show();
					}
				}
	
				// The store is started off the main thread, but the repost goes through m_Handler,
				// so the replication run still executes on the main thread.
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... v) {
						try {								
							m_couchdb = FliqNotesApp.getsCouchdb(getContext());
							if (m_couchdb != null) {
								if (!m_couchdb.IsCouchStarted()) {
									m_couchdb.startTouchDB();
								}					
									
								// The first run after startup pushes local data, because run
								// checks this flag to choose push or pull.
								FliqNotesApp.setPushDataToCouch(true);
								// Build.PRODUCT "nookcolor" waits 10 s before the first run, and
								// every other device waits 5 s.
								if(Build.PRODUCT.equalsIgnoreCase("nookcolor")){
									m_Handler.postDelayed(mDoReplication, 10000); // 10 sec
								}else{
									m_Handler.postDelayed(mDoReplication, 5000); // 5 sec
								}
								
							} else {
								m_Handler.removeCallbacks(mDoReplication);
							}
							
							strLoginError = "";
							return true;
						} catch (Exception e) {
							if (e.getMessage() != null) {
								Log.e(TAG, e.getMessage());
							}
						}
						return false;
					}
	
					@Override
					protected void onPostExecute(Boolean result) {
						if (Config.D) {
							Log.d(TAG, ".onPostExecute - result=" + result);
						}
					}
				}.execute();
			} else {
				m_Handler.removeCallbacks(mDoReplication);
			}
		}
	}

	/**
	 * Each run needs sync on and a network. If either is missing it returns without reposting, so
	 * the chain stops until onResume or startCloudSyncTimer posts it again.
	 */
	private Runnable mDoReplication = new Runnable() {
		@Override
		public void run() {
			// Cancels any other pending copy first, so the two posts from onPostCreate and
			// onResume collapse into a single chain.
			m_Handler.removeCallbacks(mDoReplication);

			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... v) {
					try {
						if ((FliqNotesApp.isCloudSyncEnabled(NotesActivity.this))
								&& (Utilities.isNetworkAvailable(NotesActivity.this))) {
							
							// An expired token or subscription status 1 stops the chain and shows
							// an alert instead of reposting.
							if ((!SettingsActivity.getTokenExpired(NotesActivity.this))
							&& (SettingsActivity.getSubscriptionStatus(NotesActivity.this) != 1)) {
								if (Config.D) {
									Log.d(TAG, ".mDoReplication");
								}
								// Whether or not the store has started, the next run is posted
								// after the interval; replication is only tried once it has
								// started.
								if (m_couchdb.IsCouchStarted()) {
									// Push or pull the replication
									if (FliqNotesApp.pushDataToCouch()) {
										m_couchdb.pushReplication();
									} else {
										m_couchdb.pullReplication();
									}
									m_Handler
											.postDelayed(
													mDoReplication,
													Integer.valueOf(SettingsActivity.getCloudSyncInterval(NotesActivity.this)) * 1000);
								} else {
									m_Handler
											.postDelayed(
													mDoReplication,
													Integer.valueOf(SettingsActivity.getCloudSyncInterval(NotesActivity.this)) * 1000);
								}
							}
							else {
								showErrorDialog();
							}
						}
					}  catch (Exception e) {
						if (e.getMessage() != null) {
							Log.e(TAG, e.getMessage());
						}
						// A failed run is tried again after the interval, so the cycle goes on.
						m_Handler.postDelayed(mDoReplication,
								Integer.valueOf(SettingsActivity.getCloudSyncInterval(NotesActivity.this)) * 1000);
					}
					return false;
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (Config.D) {
						Log.d(TAG, ".onPostExecute - result=" + result);
					}
				}
			}.execute();
		}
	};
	
	/**
	 * An expired subscription with sync on only shows its alert. Any other case clears the
	 * token-expired flag and turns cloud sync off, so later runs stop, then shows the
	 * session-expired alert.
	 */
	private void showErrorDialog() {
		
		int subStatus = SettingsActivity.getSubscriptionStatus(this);
				
		if ( (subStatus == 1) && (FliqNotesApp.isCloudSyncEnabled(this)))  { 
			Intent alertIntent = new Intent(this, ModalAlertActivity.class);
			alertIntent.putExtra("alertAction", "subscriptionExpired");
			startActivity(alertIntent);
		} else {
			SettingsActivity.setTokenExpired(this,false);
			SettingsActivity.setEnableCloudSync(this, false);
			startActivity(new Intent(this, ModalAlertActivity.class).putExtra("alertAction", "sessionExpired"));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (Config.V) {
			Log.v(TAG, ".onPause");
		}
		// Pending replication is cancelled while hidden; onResume schedules it again.
		if (m_Handler != null)
			m_Handler.removeCallbacks(mDoReplication);
	}

	public void stopCloudSyncTimer() {
		if (m_Handler != null)
			m_Handler.removeCallbacks(mDoReplication);
	}

	public void startCloudSyncTimer() {
		// if the timer was stopped, start it again.
		if (m_Handler != null) {
			if (FliqNotesApp.isCloudSyncEnabled(this)) {
				m_Handler.postDelayed(mDoReplication,
					Integer.valueOf(SettingsActivity.getCloudSyncInterval(this)) * 1000);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Config.V) {
			Log.v(TAG, ".onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
		}

		// A passed password check returns early; a failed or cancelled one falls through to
		// finish, without setting the exit flag.
		if (requestCode == PASSWORD_VALIDATION_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				if (Config.D) {
					Log.d(TAG, ".onActivityResult password protect passed");
				}
	
				FliqNotesApp.resetPasswordLockRequired();
				return;
			}
		} else if (requestCode == CLOUD_SYNC_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				FliqNotesApp.deleteCouch();
			}				
			// Returns whatever the result, so this request never finishes the activity; an unknown
			// request code does reach finish.
			return;
		}

		finish();
	}
}
