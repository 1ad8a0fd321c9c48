/*
 * Shows the note editor pane on phones, while on Honeycomb tablets it relaunches the same request
 * in the multi-pane notes screen and finishes. Each resume finishes the screen when the shared
 * exit flag is set, or asks PasswordActivity to validate the password when the lock is required. A
 * good result clears the lock; any other result sets the exit flag and finishes.
 */
package com.lorririo.fliqnotes.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.lorririo.fliqnotes.FliqNotesApp;
import com.lorririo.fliqnotes.ui.BaseSinglePaneActivity;
import com.lorririo.fliqnotes.ui.NoteEditFragment;
import com.lorririo.fliqnotes.ui.PasswordActivity;
import com.lorririo.fliqnotes.ui.SettingsActivity;
import com.lorririo.fliqnotes.ui.tablet.NotesMultiPaneActivity;
import com.lorririo.test.Config;
import com.lorririo.util.UIUtils;

public class NoteEditActivity extends BaseSinglePaneActivity {
	private static final String TAG = "NoteEditActivity";
	private static final int PASSWORD_VALIDATION_REQUEST = 1;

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

		// Returned as null on tablets because finish has already been called and the multi-pane
		// screen takes over.
		NoteEditFragment fragment = null;
		if (UIUtils.isHoneycombTablet(this)) {
			final Intent parentIntent = new Intent(this, NotesMultiPaneActivity.class);

			// Action, data and extras are each forwarded only when present, e.g. an intent with
			// data but no extras forwards just the data.
			if(getIntent().getAction() != null)
				parentIntent.setAction(getIntent().getAction());
			if(getIntent().getData() != null)
				parentIntent.setData(getIntent().getData());
			if(getIntent().getExtras() != null)
				parentIntent.putExtras(getIntent().getExtras());
			startActivity(parentIntent);
			finish();
		} else
			fragment = new NoteEditFragment();

		return fragment;
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		if (Config.V) {
			Log.v(TAG, ".onPostCreate");
		}

		super.onPostCreate(savedInstanceState);
		
		getActivityHelper().setupSubActivity();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (Config.V) {
			Log.v(TAG, ".onResume");
		}

		// Checked before the password lock so a screen already told to exit does not prompt again.
		if (FliqNotesApp.isExitAppSet()) {
			finish();
		} else if (FliqNotesApp.isPasswordLockRequired(this)) {
			if (Config.D) {
				Log.d(TAG, ".onResume - we need to check password");
			}

			// we need to ask for password
			startActivityForResult(new Intent().setClass(this, PasswordActivity.class).putExtra("passwordAction",
					"validatePassword"), PASSWORD_VALIDATION_REQUEST);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Config.V) {
			Log.v(TAG, ".onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
		}

		// Only a validation request that returned RESULT_OK passes; a cancel or any other code
		// exits.
		if (requestCode == PASSWORD_VALIDATION_REQUEST && resultCode == Activity.RESULT_OK) {
			if (Config.D) {
				Log.d(TAG, ".onActivityResult password protect passed");
			}

			FliqNotesApp.resetPasswordLockRequired();
		} else {
			FliqNotesApp.setExitApp(true);

			finish();
		}
	}
}
