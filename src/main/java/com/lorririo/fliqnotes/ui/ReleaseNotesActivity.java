package com.lorririo.fliqnotes.ui;

import com.lorririo.fliqnotes.R;

/**
 * Shows the release notes, with an OK button that closes it.
 */
public class ReleaseNotesActivity extends WhatsNewActivity {

    public ReleaseNotesActivity() {
        mTextId = R.string.release_notes_text;
    }
}
