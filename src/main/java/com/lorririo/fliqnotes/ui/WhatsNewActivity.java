package com.lorririo.fliqnotes.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lorririo.fliqnotes.R;

/**
 * Shows what is new in this version, with an OK button that closes it.
 */
public class WhatsNewActivity extends Activity implements View.OnClickListener {
    /** The text shown; ReleaseNotesActivity sets its own. */
    protected int mTextId = R.string.whats_new_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.info_text);
        ((TextView) findViewById(R.id.info_text)).setText(mTextId);
        findViewById(R.id.info_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
