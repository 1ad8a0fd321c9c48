/*
 * A title-less dialog whose only content is a padded text view, replaced through
 * UpdateProgressMessage.
 */
package com.lorririo.fliqnotes.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

/**
 * Untitled dialog showing a progress message while the app starts up or syncs.
 */
public class SplashScreenDialog extends Dialog {
	private final TextView mMessage;

	public SplashScreenDialog(Context context) {
		super(context);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mMessage = new TextView(getContext());
		// 16 dp in pixels, e.g. 24 at density 1.5.
		final int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
		mMessage.setPadding(pad, pad, pad, pad);
		setContentView(mMessage);
	}

	public void UpdateProgressMessage(String message) {
		mMessage.setText(message);
	}
}
