package com.lorririo.fliqnotes.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.lorririo.fliqnotes.R;
import com.lorririo.test.Config;

import java.util.Locale;

public class AboutActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "AboutActivity";

    //===================================================================================
    // LIFECYCLE onCreate
    //===================================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Config.V) {
            Log.v(TAG, ".onCreate");
        }
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.about);
        final TextView        aboutText = (TextView )findViewById(R.id.about_text);
        aboutText.setText(R.string.about_text_1);

        String aboutTextCopyright = null;
        try
        {
            PackageInfo info =
                    getPackageManager().getPackageInfo(getPackageName(),
                            0);
            aboutTextCopyright = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // leave as null
        }
        aboutTextCopyright = aboutTextCopyright.concat(getResources().getString(R.string.about_text_2));
        final TextView        aboutTextCopyrightTextView = (TextView )findViewById(R.id.about_text_copyright);
        aboutTextCopyrightTextView.setText(aboutTextCopyright);

        final Button          whats_new_button = (Button )findViewById(R.id.whats_new_button);
        // All three buttons use this activity as their listener, so onClick tells them apart by
        // view id.
        whats_new_button.setOnClickListener(this);

        final Button          release_notes_button = (Button )findViewById(R.id.release_notes_button);
        release_notes_button.setOnClickListener(this);

        final Button          okay_button = (Button )findViewById(R.id.about_ok_button);
        okay_button.setOnClickListener(this);
        
        final TextView       text = (TextView )findViewById(R.id.privacy_policy);
        
        // getDisplayLanguage gives the language name in the default locale's own language, so a
        // Russian, German or Korean device matches these native names; every branch links to the
        // same page, and only the label changes.
        if( Locale.getDefault().getDisplayLanguage().equalsIgnoreCase( "русский" ) ) {
        	text.setText(Html.fromHtml("<a href=\"https://app.example/privacy\">с политикой конфиденциальности</a>"));
        } else if( Locale.getDefault().getDisplayLanguage().equalsIgnoreCase( "Deutsch" ) ) {
        	text.setText(Html.fromHtml("<a href=\"https://app.example/privacy\">Geschäftsbedingungen</a>"));
        } else if( Locale.getDefault().getDisplayLanguage().equalsIgnoreCase( "한국어" ) ) {
        	text.setText(Html.fromHtml("<a href=\"https://app.example/privacy\">개인 정보 보호 정책</a>"));
        } else {
        	text.setText(Html.fromHtml("<a href=\"https://app.example/privacy\">Privacy Policy</a>"));
        }
   		// Without LinkMovementMethod the anchor built by Html.fromHtml would show but not respond
   		// to taps.
   		text.setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    //===================================================================================
    // LISTENER onClick
    //===================================================================================
    @Override
    public void onClick(View v) {
        if (Config.V) {
            Log.v(TAG, ".onClick");
        }
        // The OK button matches neither branch and only reaches finish.
        if (v.getId() == R.id.whats_new_button) {
        	Intent intent = new Intent(AboutActivity.this, WhatsNewActivity.class);
    		startActivity(intent);
        } else if (v.getId() == R.id.release_notes_button) {
        	Intent intent = new Intent(AboutActivity.this, ReleaseNotesActivity.class);
    		startActivity(intent);
        }
    	// finish runs after every button, so opening what's new or the release notes also removes
    	// About from the back stack.
    	finish();
    }
}
