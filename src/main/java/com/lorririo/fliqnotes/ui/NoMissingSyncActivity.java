/*
 * Shows a notice screen with no title bar, makes the web addresses in its second text view
 * tappable, and closes when OK is pressed.
 */
package com.lorririo.fliqnotes.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorririo.fliqnotes.R;

public class NoMissingSyncActivity extends Activity implements
        View.OnClickListener {

	public NoMissingSyncActivity() {
		super();
	}

	/**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.no_missing_sync);

        TextView t2 = (TextView)findViewById(R.id.noMissingSync_text2);
        // Linkify scans the text the layout already holds.
        Linkify.addLinks(t2, Linkify.WEB_URLS);

        Button yesButton = (Button) findViewById(R.id.no_missing_sync_ok);
        yesButton.setOnClickListener(this);
        
    }

	@Override
	public void onClick(View v) {
		// Only the OK button is registered, so any click here just finishes the activity.
		finish();
	}
}
