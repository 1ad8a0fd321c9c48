/*
 * Shows the other_apps layout without a title bar, turns web addresses in the second text view
 * into links, and closes when the OK button is pressed.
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

/**
 * Shows the "Other apps" text with an OK button
 */

public class OtherAppsActivity extends Activity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.other_apps);
		
		TextView linkTextView;
		linkTextView = (TextView) findViewById(R.id.other_apps_text_2);
		Linkify.addLinks(linkTextView, Linkify.WEB_URLS);
		
		Button okButton = (Button) findViewById(R.id.other_apps_ok);
		okButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Only the OK button registers this listener, so any click here closes the screen.
		finish();
	}
}
