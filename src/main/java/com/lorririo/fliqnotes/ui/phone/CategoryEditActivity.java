/*
 * Hosts the category editor as the single pane of a phone screen, supplied by onCreatePane as a
 * new CategoryEditFragment, with the saved theme applied before the base class's onCreate.
 */
package com.lorririo.fliqnotes.ui.phone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.lorririo.fliqnotes.ui.BaseSinglePaneActivity;
import com.lorririo.fliqnotes.ui.CategoryEditFragment;
import com.lorririo.fliqnotes.ui.SettingsActivity;
import com.lorririo.test.Config;

public class CategoryEditActivity extends BaseSinglePaneActivity {
	private static final String TAG = "CategoryEditActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (Config.V) {
			Log.v(TAG, ".onCreate");
		}

		SettingsActivity.setThemeFromPreferences(this);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Fragment onCreatePane() {
		if (Config.V) {
			Log.v(TAG, ".onCreatePane");
		}
		return new CategoryEditFragment();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		if (Config.V) {
			Log.v(TAG, ".onPostCreate");
		}

		super.onPostCreate(savedInstanceState);
		
		// Unlike the category list, sub-activity setup runs here, after super.onPostCreate has
		// finished.
		getActivityHelper().setupSubActivity();
	}
}
