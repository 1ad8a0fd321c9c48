package com.lorririo.fliqnotes.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.lorririo.fliqnotes.R;
import com.lorririo.test.Config;

/**
 * A base single-pane activity that consists primarily of a {@link Fragment}. Subclasses
 * supply the {@link Fragment} to be added to the activity by implementing
 * {@link #onCreatePane()}. The action bar title is taken from the intent's
 * {@link Intent#EXTRA_TITLE}, falling back to the activity title.
 *
 */
public abstract class BaseSinglePaneActivity extends BaseActivity {
	private static final String TAG = "BaseSinglePaneActivity";
    /**
     * Assigned only on first creation. After recreation it stays null, because the fragment
     * manager restores the fragment itself.
     */
    private Fragment mFragment;
    
    //====================================================================================
    // LIFECYCLE onCreate
    //====================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	if (Config.V) {
    		Log.v( TAG, ".onCreate "+getIntent().toString() );
    	}
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singlepane_empty);
        // Runs after super.onCreate, which has created the helper.
        getActivityHelper().setupActionBar(getTitle(), 0);
        
        String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
        // The intent's EXTRA_TITLE wins; the activity title is used only when it is absent.
        getActivityHelper().setActionBarTitle(title == null ? getTitle() : title );

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            mFragment = onCreatePane();
            // A subclass may return null, and then no pane is added.
            if (mFragment != null) {
                // Arguments must be set before the commit. The fragment gets the intent's data and
                // action under the "_uri" and "act" keys.
                mFragment.setArguments( intentToFragmentArguments(getIntent()) );
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.root_container, mFragment)
                        .commit();
            }
        }
    }

    /**
     * Called in onCreate when the fragment constituting this activity is needed.
     * The returned fragment's arguments will be set to the intent used to invoke this activity.
     */
    protected abstract Fragment onCreatePane();
}
