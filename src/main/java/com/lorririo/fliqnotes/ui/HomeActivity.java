package com.lorririo.fliqnotes.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lorririo.fliqnotes.ui.phone.NotesActivity;
import com.lorririo.fliqnotes.ui.tablet.NotesMultiPaneActivity;
import com.lorririo.provider.NotesContract;
import com.lorririo.test.Config;
import com.lorririo.util.UIUtils;

/**
 * Launcher. Forwards to the notes screen for this device (multi-pane on Honeycomb tablets) and
 * closes itself, so the notes screen is the bottom of the task.
 */
public class HomeActivity extends Activity {
	private static final String TAG = "HomeActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Config.V) {
			Log.v(TAG, ".onCreate");
		}
		// CLEAR_TOP brings an existing notes screen forward and removes the activities above it.
		// The phone list shows the notes directory; the multi-pane screen builds its own panes.
		Intent intent = UIUtils.isHoneycombTablet(this) ? new Intent(this, NotesMultiPaneActivity.class)
				: new Intent(Intent.ACTION_VIEW, NotesContract.Notes.CONTENT_URI, this, NotesActivity.class);
		startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		finish();
	}
}
