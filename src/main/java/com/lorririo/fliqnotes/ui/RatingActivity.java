package com.lorririo.fliqnotes.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.lorririo.fliqnotes.R;
import com.lorririo.util.RatingReminder;

/**
 * Asks for a rating in the store. "Rate now" opens the app's store page and "No, thanks" ends the
 * reminders; "Later" starts the launch count and waiting days over. Back leaves all as it was.
 */
public class RatingActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rating);
        findViewById(R.id.rating_now).setOnClickListener(this);
        findViewById(R.id.rating_later).setOnClickListener(this);
        findViewById(R.id.rating_never).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        if (v.getId() == R.id.rating_later) {
            editor.putLong(RatingReminder.PREF_KEY_LAUNCH_COUNT, 0);
            editor.putLong(RatingReminder.PREF_KEY_FIRST_LAUNCH_DATE, System.currentTimeMillis());
        } else {
            editor.putBoolean(RatingReminder.PREF_KEY_DONT_REMIND, true);
        }
        editor.commit();
        if (v.getId() == R.id.rating_now) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } catch (ActivityNotFoundException e) {
                // no store app on this device
            }
        }
        finish();
    }
}
