/*
 * Tablet screen for editing categories. onCreate builds one EDIT intent on the categories URI and
 * uses it to place the categories list and, with added extras, a category indicator header.
 * onSubstituteFragmentForActivityLaunch maps three class names to a fragment class, tag and
 * container, so a launch of the phone category editor activity opens CategoryEditFragment in the
 * detail pane. Each resume shows the password screen when a lock is required, and onActivityResult
 * clears the lock on success or finishes this activity.
 */
package com.lorririo.fliqnotes.ui.tablet;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lorririo.fliqnotes.FliqNotesApp;
import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.BaseMultiPaneActivity;
import com.lorririo.fliqnotes.ui.CategoriesFragment;
import com.lorririo.fliqnotes.ui.CategoryEditFragment;
import com.lorririo.fliqnotes.ui.PasswordActivity;
import com.lorririo.fliqnotes.ui.SettingsActivity;
import com.lorririo.fliqnotes.ui.phone.CategoryEditActivity;
import com.lorririo.provider.NotesContract;
import com.lorririo.test.Config;
import com.lorririo.util.UIUtils;

public class CategoriesMultiPaneActivity extends BaseMultiPaneActivity
{
    private static final String TAG = "NotesMultiPaneActivity";

    /**
     * Request code for the password screen, checked again in onActivityResult.
     */
    private static final int PASSWORD_VALIDATION_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (Config.V) Log.v(TAG, ".onCreate");
        super.onCreate(savedInstanceState);
        // Applies the saved theme before setContentView so the inflated layout uses it.
        SettingsActivity.setThemeFromPreferences(this);
        setContentView(R.layout.activity_notes);

        // Load the categories list and the category editor indicator from the same intent.
        Intent intent = new Intent();
        intent.setData(NotesContract.Categories.CONTENT_URI);
        intent.setAction(Intent.ACTION_EDIT);
        // The target fragment class goes in an intent whose extras carry the fragment arguments.
        Intent headIntent = new Intent(this, CategoriesFragment.class);
        headIntent.putExtras(intentToFragmentArguments(intent));
        swapFragment(headIntent);                                                 // CategoriesFragment - list side

        // These extras are added after the list's arguments were copied, so only the indicator
        // gets them; this name equals the category_editor string, which makes the indicator show
        // the editor instructions.
        intent.putExtra("category", getResources().getString(R.string.category_editor));
        intent.putExtra("color", "#464646");
        Intent bodyIntent =new Intent(this, CategoryIndicatorFragment.class);
        bodyIntent.putExtras(intentToFragmentArguments(intent));
        swapFragment(bodyIntent);     // CategoryIndicatorFragment - left head
    }

    @Override
    protected void onPause()
    {
        if (Config.V) Log.v(TAG, ".onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Config.V) Log.v(TAG, ".onResume");

        // Checked on every resume, so returning to the activity can ask for the password again.
        if (FliqNotesApp.isPasswordLockRequired(this)) {
            if (Config.D) Log.d(TAG, ".onResume - we need to check password");
            startActivityForResult(new Intent().setClass(this, PasswordActivity.class)
                    .putExtra("passwordAction", "validatePassword"), PASSWORD_VALIDATION_REQUEST);
        }

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        if (Config.V) Log.v(TAG, ".onPostCreate");

        super.onPostCreate(savedInstanceState);

        getActivityHelper().setupSubActivity();

        UIUtils.setNoteDetailBackground(this,false);
    }

    @Override
    public FragmentReplaceInfo onSubstituteFragmentForActivityLaunch(String className)
    {
        if (Config.V) Log.v(TAG, ".onSubstituteFragmentForActivityLaunch " + className);

        FragmentReplaceInfo fri = null;
        // Any other class name yields null.
        if (CategoriesFragment.class.getName().equals(className))            // com.lorririo.fliqnotes.ui.CategoriesFragment
            fri = new FragmentReplaceInfo(CategoriesFragment.class, "notes", R.id.fragment_container_notes);
        else if (CategoryIndicatorFragment.class.getName().equals(className)) // com.lorririo.fliqnotes.ui.tablet.CategoryIndicatorFragment
            fri = new FragmentReplaceInfo(CategoryIndicatorFragment.class, "notes_head", R.id.fragment_container_left_head);
        else if (CategoryEditActivity.class.getName().equals(className)) {            // com.lorririo.fliqnotes.ui.phone.CategoryEditActivity
            // Resets the detail background before the editor fragment is placed in the detail
            // container.
            UIUtils.setNoteDetailBackground(this,false);
            fri = new FragmentReplaceInfo(CategoryEditFragment.class, "note_detail", R.id.fragment_container_note_detail);
        }

        return fri;

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Config.V) Log.v(TAG, ".onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);

        // Only a successful password check keeps the activity; a cancel, a failure or any other
        // request code finishes it.
        if (requestCode == PASSWORD_VALIDATION_REQUEST && resultCode == RESULT_OK) {
            if (Config.D) Log.d(TAG, ".onActivityResult password protect passed");
            FliqNotesApp.resetPasswordLockRequired();
        } else {
            finish();
        }
    }
}
