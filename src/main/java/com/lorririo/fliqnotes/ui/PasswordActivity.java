/*
 * Stores and checks the app lock password as a hash in the default shared preferences, on the
 * cloud login layout with its account rows hidden. onCreate reads the action extra into mAction,
 * sets the label and hides fields for that mode; onClick then reads mAction again, either to save
 * the hash of a confirmed new password or to compare the hash of the typed text with the saved
 * one. Any other action ends the screen at once with RESULT_CANCELED.
 */
package com.lorririo.fliqnotes.ui;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lorririo.fliqnotes.R;
import com.lorririo.test.Config;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * App lock password screen, on the cloud_login layout. "setPassword" asks for a new password twice
 * and stores it; "validatePassword" checks the typed password against the stored one. Only OK with
 * a valid password returns RESULT_OK; Cancel and Back return RESULT_CANCELED.
 */
public class PasswordActivity extends Activity implements View.OnClickListener {
    private static final String TAG = "PasswordActivity";

    public static final String ACTION_KEY = "passwordAction";
    public static final String SET_PASSWORD = "setPassword";
    public static final String VALIDATE_PASSWORD = "validatePassword";
    /** Base64 of the SHA-256 of the app lock password; the password itself is not stored. */
    private static final String PREF_PASSWORD_HASH = "app_password_hash";

    private String mAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_login);
        // With no extra mAction is null, which matches neither action and so takes the cancel
        // branch below.
        mAction = getIntent().getStringExtra(ACTION_KEY);
        if (Config.V) Log.v(TAG, ".onCreate action=" + mAction);

        TextView label = (TextView) findViewById(R.id.password_label);
        if (SET_PASSWORD.equals(mAction)) {
            label.setText(R.string.password_set);
        } else if (VALIDATE_PASSWORD.equals(mAction)) {
            label.setText(R.string.password_validate);
            // Validation needs one field only; onClick reads password_confirm only in set mode.
            findViewById(R.id.password_confirm).setVisibility(View.GONE);
            findViewById(R.id.password_confirm_label).setVisibility(View.GONE);
        } else {
            Log.w(TAG, "Invalid action set for this activity, activity canceled");
            // The return skips the rest of setup, so the buttons never get listeners.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // The cloud account rows of the shared layout are not used here.
        for (int id : new int[] { R.id.email, R.id.email_confirm, R.id.email_confirm_label, R.id.firstname,
                R.id.firstname_label, R.id.lastname, R.id.lastname_label, R.id.forgot_password, R.id.privacy_policy }) {
            findViewById(id).setVisibility(View.GONE);
        }
        findViewById(R.id.login_ok).setOnClickListener(this);
        findViewById(R.id.login_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.login_ok) {
            String password = ((EditText) findViewById(R.id.password)).getText().toString();
            // 0 means no error, since no resource id is 0; any other value is the string shown in
            // ui_message.
            int error = 0;
            // A password of spaces only counts as empty, but a non-blank one is hashed as typed,
            // spaces kept.
            if (password.trim().length() == 0) {
                error = R.string.password_empty;
            } else if (SET_PASSWORD.equals(mAction)) {
                if (password.equals(((EditText) findViewById(R.id.password_confirm)).getText().toString())) {
                    // commit writes before finish, and replaces any hash saved earlier.
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putString(PREF_PASSWORD_HASH, hash(password)).commit();
                } else {
                    error = R.string.password_no_match;
                }
            } else if (!hash(password).equals(PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(PREF_PASSWORD_HASH, null))) {
                error = R.string.password_wrong;
            }
            if (error != 0) {
                ((TextView) findViewById(R.id.ui_message)).setText(error);
                // The screen stays open with the message and no result set.
                return;
            }
            setResult(RESULT_OK);
        } else {
            // Cancel, and any other view that reaches this listener.
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private static String hash(String password) {
        try {
            // getBytes uses the platform default charset; the 32-byte digest encodes to one
            // 44-character line.
            return Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(password.getBytes()), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is wrapped as an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }
}
