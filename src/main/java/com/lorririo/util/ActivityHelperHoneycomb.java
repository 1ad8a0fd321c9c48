package com.lorririo.util;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;

/**
 * An extension of {@link ActivityHelper} that simplifies some navigation and the ActionBar on
 * Honeycomb and higher versions of Android.
 */
public class ActivityHelperHoneycomb extends ActivityHelper {

	protected ActivityHelperHoneycomb(Activity activity) {
		super(activity);
	}

	public void onPostCreate(Bundle savedInstanceState) {
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	public void setupHomeActivity() {
		super.setupHomeActivity();
		// setDisplayOptions changes only the bits in the mask. Logo and home icon are turned on,
		// and other options keep their values.
		if (mActivity != null) {
			ActionBar ab = mActivity.getActionBar();
			if (ab != null) {
				ab.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME,
						ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME);
			}
		}
	}

	public void setupSubActivity() {
		super.setupSubActivity();
		ActionBar ab = mActivity.getActionBar();
		if (ab != null) {
			// This adds the up affordance. DISPLAY_SHOW_HOME is outside the mask, so it stays as
			// it was.
			ab.setDisplayOptions(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP,
					ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_HOME_AS_UP);
		}
	}

	public void setActionBarTitle(CharSequence title) {
		// No-op on Honeycomb+
	}

	public void setActionBarTitle(int resId) {
		// No-op on Honeycomb+
	}

	@Override
	public void setActionBarColor(int color) {
		// No-op, color stripe not used on Honeycomb+
	}

}
