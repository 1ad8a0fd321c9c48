package com.lorririo.fliqnotes.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;

import com.lorririo.provider.NotesContract;

import java.util.ArrayList;

/**
 * Voice note from the quick bar widget: asks the device's speech recognizer for text and opens a
 * new note with it (NoteEditFragment uses the first result as the body). A cancelled recognizer,
 * no result or no recognizer at all makes no note.
 */
public class SpeechActivity extends Activity {
    private static final String TAG = "SpeechActivity";
    private static final int SPEECH_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a recreation the recognizer started before is still running.
        if (savedInstanceState != null) return;
        try {
            startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM), SPEECH_REQUEST);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no speech recognizer");
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ArrayList<String> results = data == null ? null : data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (resultCode == RESULT_OK && results != null && !results.isEmpty()) {
            SettingsActivity.setNoteEditID(this, ""); // a new note, not the one edited before
            startActivity(new Intent(Intent.ACTION_INSERT, NotesContract.Notes.CONTENT_URI)
                    .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        }
        finish();
    }
}
