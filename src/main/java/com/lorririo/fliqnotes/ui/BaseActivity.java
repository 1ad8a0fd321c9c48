/*
 * Base for the app's ActionBarSherlock fragment activities. Key, options-item and post-create
 * handling go first to an ActivityHelper, which is created once, in onCreate or in
 * getActivityHelper, whichever runs first. The theme and cloud sync setting are noted at creation,
 * and onResume restarts the activity if either has changed since then. Two static helpers turn an
 * intent into a fragment argument bundle and back, using the "_uri" and "act" keys, so a fragment
 * can receive the intent that launched its activity.
 */
package com.lorririo.fliqnotes.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lorririo.fliqnotes.R;
import com.lorririo.test.Config;
import com.lorririo.util.ActivityHelper;
import com.lorririo.util.UIUtils;

//======================================================================================
//LIFECYCLE onCreate creates the ActivityHelper
//LIFECYCLE onPostCreate calls onPostCreate of ActivityHelper
//LIFECYCLE onkeyDown calls onKeyDown of ActivityHelper
//LIFECYCLE onKeyLongPress calls onKeyLongPress
//LIFECYCLE onCreateOptionsMenu uses the support menu inflater to process menu items
//LIFECYCLE onOptionsItemSelected calls onOptionsItemSelected of ActivityHelper
//LIFECYCLE onPrepareOptionsMenu
//LIFECYCLE intentToFragmentArguments
//LIFECYCLE fragmentArgumentsToIntent
//===================================================================================
public abstract class BaseActivity extends SherlockFragmentActivity 
		{
	private static final String TAG = "BaseActivity";	

	//===================================================================================
    // ActivityHelper
    //===================================================================================
    public  ActivityHelper mActivityHelper = null;


    /**
     * Cloud sync setting as read in onCreate; onResume compares the stored setting against it.
     */
    private boolean mOriginalCloudSyncSetting;

    /**
     * Theme setting as read in onCreate; onResume compares the stored theme against it.
     */
    public String mOriginalTheme;
 
	//===================================================================================
    // LIFECYCLE onCreate
    //===================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	if (Config.V) {
    		Log.v( TAG, ".onCreate "+getIntent().toString() );
    	}
	
		// The null check keeps a single helper per activity, shared with getActivityHelper.
		if (mActivityHelper == null) {
			mActivityHelper = ActivityHelper.createInstance(this, getApplicationContext());
    	}
    	
        // These snapshots are taken before super.onCreate, so they exist before any onResume can
        // compare against them.
        mOriginalTheme = SettingsActivity.getTheme(this);
        mOriginalCloudSyncSetting = SettingsActivity.getCloudSyncEnabled(this);

		setTitle(" ");
		
		super.onCreate(savedInstanceState);
    }

    //===================================================================================
    // LIFECYCLE onResume
    //===================================================================================
    @Override
    protected void onResume() {
        if (Config.V) {
            Log.v(TAG, ".onResume " + this.getIntent().toString());
        }
        // Restart the activity if the user has changed the theme
        if(!this.mOriginalTheme.equals(SettingsActivity.getTheme(this))) {
        	mOriginalTheme = SettingsActivity.getTheme(this);
            UIUtils.restartActivity(this);
        }

        // Restart the activity if cloud sync has been switched on or off
        if(mOriginalCloudSyncSetting != SettingsActivity.getCloudSyncEnabled(this)) {
            mOriginalCloudSyncSetting = SettingsActivity.getCloudSyncEnabled(this);
            UIUtils.restartActivity(this);
        }

        super.onResume();
    }
    
    //===================================================================================
    // LIFECYCLE onPostCreate
    //===================================================================================
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
		// The activity's own post-create work runs first, then the helper's.
		mActivityHelper.onPostCreate(savedInstanceState);
	}
    
    //===================================================================================
    // LISTENER onKeyLongPress
    //===================================================================================
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // The helper gets the long press first; the framework default runs only if the helper
        // returns false.
        return mActivityHelper.onKeyLongPress(keyCode, event) || super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same order as for long presses: the helper first, then the framework default.
		return mActivityHelper.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		// The support inflater is required because these Menu and MenuInflater types come from
		// ActionBarSherlock, not android.view.
		MenuInflater inflater = getSupportMenuInflater();
		
        inflater.inflate(R.menu.common_menu_items_light, menu);

        return false;
    }

    //===================================================================================
    // LISTENER onOptionsItemSelected
    //===================================================================================
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // The helper handles shared menu items; anything it does not consume falls back to the
        // default handling.
        return mActivityHelper.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}

    //===================================================================================
    // LISTENER onPrepareOptionsMenu
    //===================================================================================
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        
        if (UIUtils.isHoneycomb()) {
        }

        return true;
    }
    
    //====================================================================================
    // swapFragment does nothing by default
    //====================================================================================
	public void swapFragment(Intent intent) {
		// Do nothing
	}

    /**
     * Creates the helper on first use, so code running before onCreate's check still gets one;
     * later calls return the same instance.
     */
    protected ActivityHelper getActivityHelper() {
    	if (mActivityHelper == null) {
    		mActivityHelper = ActivityHelper.createInstance(this, getApplicationContext());
    	}
        return mActivityHelper;
    }

	/**
	 * The base version always starts a new activity; subclasses may override it to show the
	 * content another way.
	 */
	public void openActivityOrFragment(Intent intent) {
		if (Config.V) {
			Log.v(TAG,".openActivityOrFragment "+intent.toString());
		}
		// Default implementation simply opens a new activity
		startActivity(intent);
	}

	//====================================================================================
	// Closes this activity
	//====================================================================================
	public void closeActivityOrFragment(Intent intent) {
		if (Config.V) {
			Log.v(TAG,".closeActivityOrFragment");
		}
        finish();
	}

	
	/**
	 * Packs an intent into fragment arguments: the data URI under "_uri", every extra as-is, and
	 * the action under "act". A null intent gives an empty bundle. For example, ACTION_EDIT on a
	 * note URI with EXTRA_TITLE becomes a bundle with the keys _uri, EXTRA_TITLE and act.
	 */
	public static Bundle intentToFragmentArguments(Intent intent) {
		if (Config.V) {
			Log.v(TAG,".intentToFragmentArguments");
		}
		Bundle arguments = new Bundle();
		if (intent == null) {
			return arguments;
		}

		if (Config.D) {
			Log.d( TAG, ".intentToFragmentArguments "+intent.toString() );
		}
		
		final Uri data = intent.getData();
		if (data != null) {
			if (Config.D) {				
				Log.d( TAG, ".intentToFragmentArguments adding data:"+data.toString() );
			}
			arguments.putParcelable("_uri", data);
		}

		final Bundle extras = intent.getExtras();
		if (extras != null) {
			if (Config.D) {				
				Log.d( TAG, ".intentToFragmentArguments adding extras:"+extras.toString() );
			}
			// The extras are added after "_uri" but before "act", so an extra named "_uri"
			// replaces the data URI, while the real action always wins over an extra named "act".
			arguments.putAll(intent.getExtras());
		}

		final String action = intent.getAction();
		if (action != null) {
			if (Config.D) {				
				Log.d( TAG, ".intentToFragmentArguments adding action:"+action );
			}
			arguments.putString( "act", action);
		}
		return arguments;
	}
	
	/**
	 * Reverses intentToFragmentArguments; a null bundle gives an empty intent with no action, data
	 * or extras.
	 */
	public static Intent fragmentArgumentsToIntent(Bundle arguments) {
		if (Config.V) {
			Log.v(TAG,".fragmentArgumentsToIntent");
		}
		Intent intent = new Intent();
		if (arguments == null) {
			return intent;
		}

		String action = arguments.getString( "act" );
		if (action != null) {
			if (Config.D) {
				Log .d(TAG, "act="+action);
			}
			intent.setAction( action );
		}

		Uri data = arguments.getParcelable("_uri");
		if (data != null) {
			if (Config.D) {
				Log .d(TAG, "_uri="+data);
			}
			intent.setData(data);
		}

		// Every argument becomes an extra, including "act"; only "_uri" is removed next, so the
		// rebuilt intent still carries an "act" extra alongside its action.
		intent.putExtras(arguments);
		intent.removeExtra("_uri");
		return intent;
	}
}
