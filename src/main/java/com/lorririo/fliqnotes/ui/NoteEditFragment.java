/*
 * Loads one note from the notes content provider, shows its title, body, star and category, and
 * writes edits back. onCreate turns the fragment arguments into an intent and fixes the note URI;
 * for an insert action it either reuses a remembered note id or inserts a blank record that stays
 * temporary until something saves it. onActivityCreated starts an async note query, and
 * onQueryComplete sends each result by token to a handler that starts the next query: note, then
 * its category, then all categories for the category popup. onPause saves the text only when it
 * differs from the starting title and body captured at load or last save. onDestroy deletes a
 * temporary record unless mAction or mDoNotDelete show it was kept.
 */
package com.lorririo.fliqnotes.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lorririo.fliqnotes.FliqNotesApp;
import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.tablet.CategoryIndicatorFragment;
import com.lorririo.fliqnotes.ui.tablet.NotesMultiPaneActivity;
import com.lorririo.fliqnotes.ui.widget.QuickAction;
import com.lorririo.provider.NotesContract;
import com.lorririo.provider.NotesContract.Categories;
import com.lorririo.provider.NotesContract.Notes;
import com.lorririo.test.Config;
import com.lorririo.util.ActionItem;
import com.lorririo.util.ActivityHelper;
import com.lorririo.util.FractionalTouchDelegate;
import com.lorririo.util.NotifyingAsyncQueryHandler;
import com.lorririo.util.UIUtils;

import java.util.UUID;

/**
 * Shows a single note, with options to edit.
 */
public class NoteEditFragment extends SherlockFragment implements
        NotifyingAsyncQueryHandler.AsyncQueryListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Boolean extra read in onCreate; when true, onDestroy finishes the host activity after the
     * fragment is destroyed.
     */
    public static final String EXTRA_CLOSE_WHEN_DONE = "com.lorririo.fliqnotes.extra.CLOSE_WHEN_DONE";
    public static final String EXTRA_NOTE_TEXT = "com.lorririo.fliqnotes.extra.NOTE_TEXT";
    private static final String TAG = "NoteEditFragment";

    /**
     * Content URI of the shown note, taken from the starting intent or from the insert in
     * onCreate; when the intent has no data it stays null and onCreate sets up nothing else.
     */
    private Uri mNoteUri;
    /**
     * Id taken from mNoteUri, used to rebuild note URIs for the view and delete actions and passed
     * to the multi-pane category picker.
     */
    private String mNoteId;
    private ViewGroup mRootView;
    private EditText mTitle;
    private TextView mSubtitle;
    private EditText mNoteBody;
    /**
     * The starting intent's action; ACTION_INSERT marks the record as temporary, and it switches
     * to ACTION_EDIT once a remembered id is reused, the note is saved, or discardInsertedRecord
     * runs.
     */
    private String mAction;
    private boolean mCloseWhenDone = false;
    /**
     * Set by saveOnChange so that discardInsertedRecord keeps an inserted record that now holds
     * content.
     */
    private boolean mDoNotDelete = false;

    private Activity mActivity;
    /**
     * Title and body as last loaded from the provider or last saved; onPause compares the UI text
     * with them to skip writes when nothing changed.
     */
    private String mStartingTitle;
    private String mStartingBody;
    /**
     * All-categories cursor kept open so the popup's click listener can read row pos - 2; replaced
     * by each new all-categories result and closed in onPause.
     */
    private Cursor mCategoryCursor;

    /**
     * Category popup; item 0 adds a category, item 1 is Unfiled, and each later item maps to one
     * row of mCategoryCursor, in that fixed order.
     */
    private QuickAction mCategoryAction;

    private CompoundButton mStarred;
    /**
     * Created in onActivityCreated only when mNoteUri is non-null, so callers before that point or
     * without a note must expect null.
     */
    private NotifyingAsyncQueryHandler mHandler;

    /**
     * Fragment arguments as an intent; its action is read again when counting unfiled notes, and
     * it is passed to closeActivityOrFragment on discard and save.
     */
    private Intent mStartingIntent;

    //text watcher builds the title under certain scenarios (e.g. if the user types into the note without touching the title first)
    private TextWatcher mBodyWatcher = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the starting intent and, for an insert, creates or reuses the note record before
        // any view exists.
        if (Config.V) Log.v(TAG, ".onCreate");
        super.onCreate(savedInstanceState);
        mActivity = getActivity();

        mStartingIntent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        mNoteUri = mStartingIntent.getData();
        if (mNoteUri != null) {
            if (Config.D) Log.d(TAG, ".onCreate data: " + mNoteUri);
            if (Config.D) Log.d(TAG, ".onCreate action: " + mStartingIntent.getAction());
            mCloseWhenDone = mStartingIntent.getBooleanExtra(EXTRA_CLOSE_WHEN_DONE, false);
            if (Config.D) Log.v(TAG, ".onCreate mCloseWhenDone: " + mCloseWhenDone);
            mAction = mStartingIntent.getAction();
            // Insert path: either reuse the note already being edited or create a fresh record
            // now, so the rest of the fragment always works on a real row.
            if (mAction.equals(Intent.ACTION_INSERT)) {
                //we are going to work on a temp note
                String uriStr = SettingsActivity.getNoteEditID(getActivity());
                // A non-empty remembered id is reused unless the host is a BaseSinglePaneActivity;
                // switching mAction to ACTION_EDIT means that reused note is never deleted as
                // temporary.
                if (!uriStr.equals("") && !(getActivity() instanceof BaseSinglePaneActivity)) { //get the uuid of the note we are currently editing
                    mNoteUri = Uri.parse(uriStr);
                    mAction = Intent.ACTION_EDIT;
                } else { //create a temp note which may be discarded
                    // create a new note and set the default category
                    ContentValues values = new ContentValues();
                    // A random UUID gives the new row its own uuid value.
                    values.put("uuid", UUID.randomUUID().toString());
                    values.put("type", "text/plain");
                    if (mStartingIntent.hasExtra(RecognizerIntent.EXTRA_RESULTS)) {
                        // use the first voice recognition result as the note body
                        values.put("noteBody",
                                mStartingIntent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS).get(0));
                    } else {
                        values.put("noteBody", "");
                    }
                    values.put("title", "");
                    // The last-used filter picks the category: "all" gives the default category,
                    // "starred" gives the default category plus starred = 1, and any other value
                    // is stored as the category itself; for example the filter "starred" yields
                    // the default category with the star set.
                    String categoryFilter = UIUtils.getLastUsedCategoryID(getActivity());
                    if (categoryFilter.equals("all"))
                        values.put("category", SettingsActivity.getDefaultCategory(getActivity()));
                    else if (categoryFilter.equals("starred")) {
                        values.put("category", SettingsActivity.getDefaultCategory(getActivity()));
                        values.put("starred", 1);
                    } else values.put("category", categoryFilter);
                    // The insert's returned URI becomes mNoteUri; this row exists even if the user
                    // never types, which is why discardInsertedRecord runs in onDestroy.
                    mNoteUri = getActivity().getContentResolver().insert(Notes.CONTENT_URI, values);
                }
            }
            if (Config.D) Log.d(TAG, ".onCreate note: " + mNoteUri);
            mNoteId = Notes.getNoteId(mNoteUri);

            // Remember this note so we can restore the master-detail view
            // state.
            SettingsActivity.setNoteEditID(getActivity(), mNoteUri.toString());

            // The options menu is only requested when there is a note to act on.
            setHasOptionsMenu(true);
            //the following makes sure we don't reload when device configuration changes.
            setRetainInstance(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Runs after onCreateView has set mTitle and mNoteBody; stores the current text under the
        // keys currentTitle and currentBody.
        outState.putString("currentTitle", mTitle.getText().toString());
        outState.putString("currentBody", mNoteBody.getText().toString());

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        // The note is queried again on every resume so the fields show what the provider holds
        // after the pause.
        super.onResume();

        setTextSizes();
        // mHandler is null when there is no note URI, and on the first resume it was already
        // queried from onActivityCreated.
        if (mHandler != null) mHandler.startQuery(NotesQuery._TOKEN, mNoteUri, NotesQuery.PROJECTION);

        // The value "title" or "body" written by onPause decides which field gets focus; an empty
        // value leaves focus where it is.
        String who = SettingsActivity.getWhoHasFocus(getActivity());
        if (who.equalsIgnoreCase("title")) {
            mTitle.requestFocus();
        } else if (who.equalsIgnoreCase("body")) {
            mNoteBody.requestFocus();
        }

    }

    @Override
    public void onPause() {
        // Order matters: the category cursor is closed, the text is saved if changed, and then the
        // focused field and caret position are stored for the next resume.
        if (Config.V) Log.v(TAG, ".onPause");

        // After this close the popup ignores clicks on real categories until a new all-categories
        // result arrives.
        if (mCategoryCursor != null) {
            mCategoryCursor.close();
            mCategoryCursor = null;
        }

        // An empty title field yields the title derived from the body, so the comparison below
        // uses the same title a save would store.
        String finalTitle = getNoteTitleFromUI();
        String finalBody = mNoteBody.getText().toString();

        if (Config.D) Log.d(TAG, ".onPause - Attempting to save - Title: " + finalTitle + " Body: " + finalBody);
        // && binds tighter than ||, so nothing is written when there is no URI, or when both title
        // and body equal their starting values.
        if (mNoteUri == null || finalTitle.equals(mStartingTitle) && finalBody.equals(mStartingBody)) {
            if (Config.D) Log.d(TAG, ".onPause - Nothing to save ");
        } else {
            saveOnChange(finalTitle, finalBody);
        }
        // The caret position stored here is restored in onNoteQueryComplete only when it lies
        // strictly inside the field's text.
        if (mTitle.hasFocus()) {
            SettingsActivity.setWhoHasFocus(getActivity(), "title");
            SettingsActivity.setLastCursorPos(getActivity(), mTitle.getSelectionEnd());
        } else if (mNoteBody.hasFocus()) {
            SettingsActivity.setWhoHasFocus(getActivity(), "body");
            SettingsActivity.setLastCursorPos(getActivity(), mNoteBody.getSelectionEnd());
        } else {
            SettingsActivity.setWhoHasFocus(getActivity(), "");
        }
        super.onPause();
    }

    /**
     * Writes title and body only when at least one is non-empty; it first looks for a row with
     * exactly this title and body and updates that row if found, otherwise updates the current
     * note and marks it as kept.
     */
    private void saveOnChange(String finalTitle, String finalBody) {
        if ((finalBody != null && finalBody.length() > 0) || (finalTitle != null && finalTitle.length() > 0)) {
            ContentValues values = new ContentValues();
            values.put("title", finalTitle);
            values.put("noteBody", finalBody);
            Cursor cnote = null;

            // The lookup uses copies, so the padding below changes only the selection arguments
            // and never the stored values.
            String title = finalTitle;
            String body = finalBody;

            // a title or body equal to "category" is looked up with a trailing space
            if (title.equalsIgnoreCase("category"))
                title += " ";
            if (body.equalsIgnoreCase("category"))
                body += " ";

            // The selection matches title and body exactly; any row found gets the same values
            // written back.
            try {
                cnote = getActivity().getContentResolver().query(Notes.CONTENT_URI,
                        new String[]{"_id"}, "title=? AND noteBody=?", new String[]{title, body}, null);
                if (Config.D) Log.d(TAG, ".saveOnChange - set cursor ");
                if (cnote != null && cnote.getCount() > 0) {
                    if (cnote.moveToFirst()) {
                        Uri existingNoteUri = Notes.buildNoteUri(cnote.getString(cnote.getColumnIndex("_id")));
                        getActivity().getContentResolver().update(existingNoteUri, values, null, null);
                        if (Config.D) Log.d(TAG, ".saveOnChange - first occurance ");
                    } else {
                        // Updating the current note makes it a real note, so it becomes an edit
                        // and discardInsertedRecord must not delete it.
                        mAction = Intent.ACTION_EDIT;
                        mDoNotDelete = true;
                        getActivity().getContentResolver().update(mNoteUri, values, null, null);
                        if (Config.D) Log.d(TAG, ".saveOnChange - nomatch insert ");
                    }
                } else {
                    mAction = Intent.ACTION_EDIT;
                    mDoNotDelete = true;
                    getActivity().getContentResolver().update(mNoteUri, values, null, null);
                    if (Config.D) Log.d(TAG, ".saveOnChange - no note insert ");
                }
                if (cnote != null) cnote.close();
            } catch (Exception ex) {
                mAction = Intent.ACTION_EDIT;
                mDoNotDelete = true;
                getActivity().getContentResolver().update(mNoteUri, values, null, null);
                if (Config.D) Log.d(TAG, ".saveOnChange - no note insert ");
            }
            // The new baseline lets the next onPause skip the write when nothing else changes.
            mStartingTitle = finalTitle;
            mStartingBody = finalBody;
        }

    }

    @Override
    public void onDestroy() {
        // Removes a temporary insert that was never kept, then closes the host when the
        // close-when-done extra was set.
        super.onDestroy();
        discardInsertedRecord();
        if (mCloseWhenDone) {
            getActivity().finish();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Starts the first note query; its result returns to onQueryComplete with
        // NotesQuery._TOKEN.
        if (Config.V) Log.v(TAG, ".onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity(); // a retained fragment gets a new activity after a rotation
        if (mNoteUri != null) {
            // The handler is bound to the current activity's resolver and reports to this
            // fragment.
            mHandler = new NotifyingAsyncQueryHandler(getActivity().getContentResolver(), this);
            mHandler.startQuery(NotesQuery._TOKEN, mNoteUri, NotesQuery.PROJECTION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Config.V) Log.v(TAG, ".onCreateView");
        // Inflated with a null parent; the fragment keeps references to its fields for the save
        // and load paths.
        mRootView =
                (ViewGroup) inflater.inflate(R.layout.fragment_note_edit, null);
        mTitle = (EditText) mRootView.findViewById(R.id.note_edit_title);
        mSubtitle = (TextView) mRootView.findViewById(R.id.note_edit_subtitle);

        mStarred = (CompoundButton) mRootView.findViewById(R.id.star_button);
        mStarred.setClickable(true);
        // make touch/click area larger than just the asset
        View v = mRootView.findViewById(R.id.header_note_edit);
        // Routes touches on part of the header to the star button, with the region given as
        // fractions between 0 and 1.
        FractionalTouchDelegate.setupDelegate(v, mStarred, new RectF(0.6f, 0.0f, 1.0f, 0.8f));
        mNoteBody = (EditText) mRootView.findViewById(R.id.note_edit_body);

        // New notes and the note remembered as being edited get body focus and a visible soft
        // keyboard; other notes give focus to the top layout so no edit field grabs it.
        if (Intent.ACTION_INSERT.equals(mAction)) {
            mNoteBody.requestFocus();
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } else {
            // String.valueOf turns a null URI into "null" instead of throwing.
            if (SettingsActivity.getNoteEditID(getActivity()).equals(String.valueOf(mNoteUri))) {
                mNoteBody.requestFocus();
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            } else {
                View top = mRootView.findViewById(R.id.top_layout);
                top.requestFocus();
            }
        }
        // The dark theme sets black backgrounds and white text on both edit fields.
        if (SettingsActivity.getTheme(mActivity).equals("dark")) {
            mTitle.setBackgroundColor(Color.BLACK);
            mTitle.setTextColor(Color.WHITE);
            mNoteBody.setBackgroundColor(Color.BLACK);
            mNoteBody.setTextColor(Color.WHITE);
        }
        return mRootView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // Results chain by token: the note result starts the category query, which starts the
        // all-categories query; an unknown token's cursor is closed here.
        if (Config.V) Log.v(TAG, ".onQueryComplete");
        if (token == NotesQuery._TOKEN) {
            onNoteQueryComplete(cursor);
        } else if (token == CategoryQuery._NOTE_TOKEN) {
            onCategoryQueryComplete(cursor);
        } else if (token == CategoryQuery._ALL_TOKEN) {
            onAllCategoriesQueryComplete(cursor);
        } else {
            // Discard all unknown token.
            cursor.close();
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        String sSavedEditNoteId = SettingsActivity.getNoteEditID(getActivity());

        //the activity has a different menu than the fragment.
        //here we're deciding which menu to use. if the note is new or is the one being edited
        //then use the edit menu o/w use the regular note menu

        if (((BaseActivity) getActivity()).mOriginalTheme.equals("light")) {
            // The edit menu is used while inserting or when this note is the remembered one; both
            // themes use the light edit menu, and only the detail menu differs by theme.
            if (mAction.equals(Intent.ACTION_INSERT) || sSavedEditNoteId.equals(mNoteUri.toString())) {
                ((BaseActivity) getActivity()).getSupportMenuInflater().inflate(R.menu.note_edit_menu_items_light, menu);
            } else {
                ((BaseActivity) getActivity()).getSupportMenuInflater().inflate(R.menu.note_detail_menu_items_light, menu);
            }
        } else {
            if (mAction.equals(Intent.ACTION_INSERT) || sSavedEditNoteId.equals(mNoteUri.toString())) {
                ((BaseActivity) getActivity()).getSupportMenuInflater().inflate(R.menu.note_edit_menu_items_light, menu);
            } else {
                ((BaseActivity) getActivity()).getSupportMenuInflater().inflate(R.menu.note_detail_menu_items_dark, menu);
            }
        }
        // Each findItem result is checked for null because the chosen menu resource may lack that
        // item.
        MenuItem mi = menu.findItem(R.id.menu_add_note);
        if (mi != null)
            mi.setVisible(false);
        mi = menu.findItem(R.id.menu_search);
        if (mi != null)
            mi.setVisible(false);
        mi = menu.findItem(R.id.menu_delete);
        if (mi != null)
            mi.setVisible(false);

        // The cloud services item is shown only when cloud sync is off.
        if (FliqNotesApp.isCloudSyncEnabled(getActivity())) {
            mi = menu.findItem(R.id.menu_cloud_services);
            if (mi != null)
                mi.setVisible(false);
        } else {
            mi = menu.findItem(R.id.menu_cloud_services);
            if (mi != null)
                mi.setVisible(true);
        }

        mi = menu.findItem(R.id.menu_discard);
        if (mi != null)
            mi.setVisible(false);
        mi = menu.findItem(R.id.menu_save);
        if (mi != null)
            mi.setVisible(false);
        mi = menu.findItem(R.id.menu_edit);
        if (mi != null)
            mi.setVisible(false);

        mi = menu.findItem(R.id.menu_delete);
        if (mi != null)
            mi.setVisible(false);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isConsumed = true;
        // Built before the switch so discard and save can reopen the note in view mode on the
        // multi-pane activity.
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Notes.buildNoteUri(mNoteId));
        InputMethodManager imm;
        switch (item.getItemId()) {
            // The soft keyboard is hidden before the fragment or activity closes.
            case R.id.menu_discard:
                if (Config.V) Log.v(TAG, ".onOptionsItemSelected DISCARD");
                // hide softkb
                imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mNoteBody.getApplicationWindowToken(), 0);

                // An insert finishes the activity in both branches, which leads to onDestroy and
                // discardInsertedRecord.
                if (mAction.equals(Intent.ACTION_INSERT)) {
                    if (getActivity() instanceof BaseMultiPaneActivity) {
                        getActivity().finish();
                    } else
                        getActivity().finish();
                } else {
                    ((BaseActivity) getActivity()).closeActivityOrFragment(mStartingIntent);
                    if (getActivity() instanceof NotesMultiPaneActivity) {
                        ((BaseActivity) getActivity()).openActivityOrFragment(viewIntent);
                    }
                }
                break;

            case R.id.menu_save:
                if (Config.V) Log.v(TAG, ".onOptionsItemSelected SAVE");

                // hide softkb
                imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mNoteBody.getApplicationWindowToken(), 0);

                // The baselines are set to the current text first, so the onPause that follows
                // finds nothing changed and does not write a second time.
                mStartingBody = mNoteBody.getText().toString();
                mStartingTitle = getNoteTitleFromUI();

                // an empty note is not saved
                if ((mStartingBody == null || mStartingBody.length() == 0) && (mStartingTitle == null || mStartingTitle.length() == 0)) {
                    Toast.makeText(getActivity(), R.string.empty_note_no_save, Toast.LENGTH_SHORT).show();
                } else {
                    //save the note contents.
                    ContentValues values = new ContentValues();
                    values.put("title", mStartingTitle);
                    values.put("noteBody", mStartingBody);
                    // After this direct update mAction becomes ACTION_EDIT, so
                    // discardInsertedRecord will not delete the record.
                    getActivity().getContentResolver().update(mNoteUri, values, null, null);
                    // we are now editing the note
                    mAction = Intent.ACTION_EDIT;

                    // On the multi-pane activity the view is opened before the edit fragment is
                    // closed.
                    if (getActivity() instanceof NotesMultiPaneActivity) {
                        ((BaseActivity) getActivity()).openActivityOrFragment(viewIntent);
                    }
                    ((BaseActivity) getActivity()).closeActivityOrFragment(mStartingIntent);
                }
                break;

            case R.id.menu_share:
                // Shares as plain text; the subject is the app's note label followed by the title
                // field, and the body field is the text.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                emailIntent
                        .putExtra(
                                Intent.EXTRA_SUBJECT,
                                getResources().getString(R.string.fliq_note)
                                        + mTitle.getText());
                emailIntent.putExtra(Intent.EXTRA_TEXT, mNoteBody.getText());
                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_note)));
                break;
            case R.id.menu_edit:
                if (Config.V) Log.v(TAG, ".onOptionsItemSelected EDIT");
                // Restarts the activity.
                UIUtils.restartActivity(mActivity);
                break;

            case R.id.menu_delete:
                if (Config.V) Log.v(TAG, ".onOptionsItemSelected DELETE");
                String titleString = mTitle.getText().toString();

                // Same fallback as getNoteTitleFromUI: an empty title field uses a title derived
                // from the body for the confirmation.
                if (titleString == null || titleString.length() <= 0) {
                    titleString = NotesContract.titleFromNoteBody(mNoteBody.getText().toString());
                }
                //displays a delete confirmation and does the delete, or does nothing on cancel.
                UIUtils.deleteNote((BaseActivity) getActivity(), Notes.buildNoteUri(mNoteId), titleString, true);

                break;

            default:
                // Items not handled here go to the superclass, and its result is returned.
                isConsumed = super.onOptionsItemSelected(item);
                break;
        }
        return isConsumed;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Writes starred as 1 or 0 through the async handler; onNoteQueryComplete detaches this
        // listener while it sets the box, so loading never triggers a write.
        ContentValues values = new ContentValues();
        values.put("starred", isChecked ? 1 : 0);
        mHandler.startUpdate(mNoteUri, values);
    }


    /**
     * Token and projection for the note query; the index constants below match the projection
     * order, where creationDate at index 0 has no constant.
     */
    private interface NotesQuery {
        int _TOKEN = 0x1;
        String[] PROJECTION = {
                "creationDate",
                "modificationDate",
                "title",
                "noteBody",
                "starred",
                "category",
                "revision"
        };

        /**
         * Index of "modificationDate" in PROJECTION; the next four follow the same order.
         */
        int MODIFICATION_DATE = 1;
        int TITLE = 2;
        int BODY = 3;
        int STARRED = 4;
        int CATEGORY = 5;

    }

    /**
     * Two tokens share one projection: _NOTE_TOKEN for the note's own category and _ALL_TOKEN for
     * every category.
     */
    private interface CategoryQuery {
        int _NOTE_TOKEN = 0x2;
        int _ALL_TOKEN = 0x3;
        String[] PROJECTION = {
                "category",
                "color",
                "uuid",
        };

        /**
         * Indices match the order of PROJECTION above.
         */
        int CATEGORY_NAME = 0;
        int CATEGORY_COLOR = 1;
        int CATEGORY_UUID = 2;
    }

    private void setCategoryNameAndColor(String category, int color) {

        // Sets the action bar title and color only when the activity helper is present; otherwise
        // nothing changes.
        ActivityHelper ah = ((BaseActivity) getActivity()).getActivityHelper();

        if (ah != null) {
            //setup actionBar title and color based on category

            ah.setActionBarTitle(category);
            ah.setActionBarColor(color);
        }
    }

    private void setTextSizes() {
        // The body uses the stored size, the title 1.5 times it on the device types UIUtils checks
        // for and the same size otherwise, and the subtitle 0.8 times it; for a size of 20 that
        // gives a title of 30 or 20 and a subtitle of 16.
        float textSize = SettingsActivity.getTextSizeNote(getActivity());
        mNoteBody.setTextSize(textSize);
        if (UIUtils.isHoneycombTablet(getActivity()) || UIUtils.isNookColor(getActivity()))
            mTitle.setTextSize((float) (1.5 * textSize));
        else
            mTitle.setTextSize(textSize);

        mSubtitle.setTextSize((float) (0.8 * textSize));

    }

    /**
     * Fills the fields from the note row, wires the keyboard and auto-title listeners, and starts
     * the category query; an empty cursor returns at once.
     */
    private void onNoteQueryComplete(Cursor cursor) {
        if (Config.V) Log.v(TAG, ".onNoteQueryComplete getCount() " + cursor.getCount());
        try {
            if (!cursor.moveToFirst()) {
                return;
            }

            // The modification date becomes the subtitle text through UIUtils.noteDateToString.
            String modificationString = cursor.getString(NotesQuery.MODIFICATION_DATE);

            String subtitle = UIUtils.noteDateToString(getActivity(), modificationString);

            setTextSizes();
            mStartingTitle = cursor.getString(NotesQuery.TITLE);

            //populate the note title
            if (mStartingTitle != null && mStartingTitle.length() > 0) {
                // Only a non-empty stored title replaces the field's contents, so an empty stored
                // title leaves whatever the field already holds.
                mTitle.setText("");
                mTitle.append(mStartingTitle);
                if (mTitle.hasFocus() && getActivity() != null) {
                    int position = SettingsActivity.getLastCursorPos(getActivity());
                    // The saved position is used only when strictly between 0 and the text length;
                    // for a 12-character title, 5 is restored, while 0 or 12 are ignored.
                    if (mTitle != null && position < mTitle.getText().length() && position > 0) {
                        mTitle.setSelection(position);
                    }
                }

            }
            mSubtitle.setText(subtitle);

            // Detaching the listener around setChecked keeps the load from starting a starred
            // update.
            mStarred.setOnCheckedChangeListener(null);
            mStarred.setChecked(cursor.getInt(NotesQuery.STARRED) != 0);
            mStarred.setOnCheckedChangeListener(this);


            // Stored body becomes the new baseline and, when non-empty, replaces the field text,
            // with the same caret rule as the title.
            mStartingBody = cursor.getString(NotesQuery.BODY);

            if (mStartingBody != null && mStartingBody.length() > 0) {
                mNoteBody.setText("");
                mNoteBody.append(mStartingBody);
                if (mNoteBody.hasFocus() && getActivity() != null) {
                    int position = SettingsActivity.getLastCursorPos(getActivity());
                    if (mNoteBody != null && position < mNoteBody.getText().length() && position > 0) {
                        mNoteBody.setSelection(position);
                    }
                }

            }

            //display keyboard onclick
            InputMethodManager imm = (InputMethodManager) mNoteBody.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Asks for the soft keyboard for the body at once.
            imm.showSoftInput(mNoteBody, 0);

            mNoteBody.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean isFocused) {
                    if (isFocused) {
                        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        //this hack to force the softkb to be visible.
                        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
            });

            mNoteBody.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {

                    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    //this hack to force the softkb to be visible.
                    imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);

                    // Returning false lets the EditText still handle the touch as usual.
                    return false;
                }
            });

            // Only a new note gets the auto-title behaviour; the null check on mBodyWatcher keeps
            // repeated query results, such as those from onResume, from adding more listeners.
            if (mAction.equals(Intent.ACTION_INSERT)) {
                //we need to fire the title from note body action
                if (mBodyWatcher == null) {
                    if (Config.V) Log.v(TAG, ".onNoteQueryComplete - adding autoTitle text watcher");
                    mBodyWatcher = new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Every body change rewrites the whole title from the body text.
                            mTitle.setText(NotesContract.titleFromNoteBody(mNoteBody.getText().toString()));
                        }
                    };

                    mNoteBody.addTextChangedListener(mBodyWatcher);

                    //if the title is edited by the user, stop generating it and remove both text change listeners
                    mTitle.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Only title changes made while the title has focus count as user
                            // edits; the body watcher's setText runs while the body has focus, so
                            // it does not remove the listeners.
                            if (mTitle.isFocused()) {
                                mNoteBody.removeTextChangedListener(mBodyWatcher);
                                mTitle.removeTextChangedListener(this);
                            }
                        }
                    });
                }
            }

            // pick the category based on our note's category
            if (getActivity() instanceof NotesMultiPaneActivity) {
                // On the multi-pane activity a category picker is opened with the note id and the
                // note's category, so the picker can mark the selected category.
                Intent startingIntent = new Intent(Intent.ACTION_PICK, Categories.CONTENT_URI);
                //pass the note uuid and category so we know if the cat is selected
                startingIntent.putExtra("_id", mNoteId);
                startingIntent.putExtra("category", cursor.getString(NotesQuery.CATEGORY));
                ((BaseActivity) getActivity()).openActivityOrFragment(startingIntent);
            }

            //query the category uuid to get the name and color
            mHandler.startQuery(
                    CategoryQuery._NOTE_TOKEN, Categories.buildCategoryUri(cursor.getString(NotesQuery.CATEGORY)),
                    CategoryQuery.PROJECTION);
        } finally {
            // The category query's URI is built from this cursor before it is closed here; the
            // close also runs on the early return for an empty result.
            cursor.close();
        }
    }

    private void onCategoryQueryComplete(Cursor cursor) {
        // Shows the category name and color in the action bar; on the multi-pane activity it also
        // swaps in the category indicator fragment.
        if (Config.V) Log.v(TAG, ".onCategoryQueryComplete " + cursor.getCount());
        try {
            String categoryName;
            String color;
            try {
                // An empty result means no matching category row, shown as Unfiled with a fixed
                // gray.
                if (!cursor.moveToFirst()) {
                    //Unfiled
                    if (getActivity() != null) {
                        categoryName = getActivity().getResources().getString(R.string.unfiled);
                    } else {
                        categoryName = "Unfiled";
                    }
                    color = "#cccccc";
                } else {
                    categoryName = cursor.getString(CategoryQuery.CATEGORY_NAME);
                    color = cursor.getString(CategoryQuery.CATEGORY_COLOR);
                }
                ViewGroup header = ((BaseActivity) getActivity()).getActivityHelper().getActionBarCompat();
                // The all-categories query, and so the popup, is only started when the compat
                // action bar header exists.
                if (header != null) {
                    int nColor;
                    if (color != null) {
                        // A null color falls back to the stored Unfiled color; Color.parseColor
                        // throws on a malformed string, which the catch below turns into a silent
                        // return.
                        nColor = Color.parseColor(color);
                    } else {
                        nColor = Color.parseColor(SettingsActivity.getUnfiledColor(getActivity()));
                    }
                    setCategoryNameAndColor(categoryName, nColor);

                    //get the all categories cursor
                    mHandler.startQuery(
                            CategoryQuery._ALL_TOKEN, Categories.CONTENT_URI,
                            CategoryQuery.PROJECTION);
                }
                if (getActivity() instanceof NotesMultiPaneActivity) {
                    //set in the category so we can relate notes to categories
                    Intent startingIntent = new Intent(getActivity(), CategoryIndicatorFragment.class);
                    startingIntent.putExtra("category", categoryName);
                    startingIntent.putExtra("color", color);
                    ((BaseActivity) getActivity()).swapFragment(startingIntent);
                }
            } catch (Exception ex) {
                // Any failure stops the rest of this handler; the finally block still closes the
                // cursor.
                return;
            }
        } finally {
            cursor.close();
        }
    }

    private void onAllCategoriesQueryComplete(Cursor cursor) {
        if (Config.V) Log.v(TAG, ".onAllCategoriesQueryComplete " + cursor.getCount());
        // Builds a new popup each time; item order must stay add, Unfiled, then categories,
        // because the click listener maps positions by that order.
        mCategoryAction = new QuickAction(getActivity());

        ActionItem categoryItem = null;
        ActionItem unfiledItem = new ActionItem();
        ActionItem aiAddCategory = new ActionItem();
        aiAddCategory.setTitle(getActivity().getResources().getString(R.string.title_add_category));
        aiAddCategory.setIcon(null);
        mCategoryAction.addActionItem(aiAddCategory);

        //count the number of unfiled items
        Cursor c = mActivity.getContentResolver().query(Notes.CONTENT_URI, new String[]{"category"}, "notes.category = \"0\"", null, null);
        if (c != null && c.getCount() > 0) {
            String startingAction = mStartingIntent.getAction();
            // When the starting action was an insert, one is subtracted from the count: four
            // matching rows give "(3)".
            if (startingAction.equals(Intent.ACTION_INSERT)) {
                unfiledItem.setTitle(getResources().getString(R.string.unfiled) + " (" + Integer.toString(c.getCount() - 1) + ")");
            } else {
                unfiledItem.setTitle(getResources().getString(R.string.unfiled) + " (" + Integer.toString(c.getCount()) + ")");
            }
            c.close();
        } else {
            if (c != null) c.close();
            unfiledItem.setTitle(getResources().getString(R.string.unfiled) + " (0)");
        }

        unfiledItem.setIcon(new ColorDrawable(Color.parseColor(SettingsActivity.getUnfiledColor(getActivity()))));
        mCategoryAction.addActionItem(unfiledItem);

        // A non-empty cursor is kept as mCategoryCursor, closing the one before it; an empty
        // cursor is closed here instead.
        if (cursor != null && cursor.moveToFirst()) {

            if (mCategoryCursor != null) {
                mCategoryCursor.close();
                mCategoryCursor = null;
            }

            mCategoryCursor = cursor;

            do {
                categoryItem = new ActionItem();
                // Each category's note count comes from a separate query that puts the category
                // uuid inside a quoted selection.
                c = mActivity.getContentResolver().query(Notes.CONTENT_URI, new String[]{"category"}, "notes.category = \"" + cursor.getString(CategoryQuery.CATEGORY_UUID) + "\"", null, null);
                if (c != null) {
                    categoryItem.setTitle(cursor.getString(CategoryQuery.CATEGORY_NAME) + " (" + Integer.toString(c.getCount()) + ")");
                    c.close();
                } else {
                    categoryItem.setTitle(cursor.getString(CategoryQuery.CATEGORY_NAME) + " (0)");
                }

                String color = cursor.getString(CategoryQuery.CATEGORY_COLOR);
                int nColor;
                // A null or empty color gives dark gray, both here and in the click listener.
                if (color != null && color.length() != 0) {
                    nColor = Color.parseColor(color);
                } else {
                    nColor = Color.DKGRAY;
                }
                categoryItem.setIcon(new ColorDrawable(nColor));
                mCategoryAction.addActionItem(categoryItem);
            } while (cursor.moveToNext());
        } else if (cursor != null) {
            cursor.close();
        }

        mCategoryAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                String uuid, name, color;
                // Position 0 opens the add-category screen, position 1 is Unfiled with uuid "0",
                // and position 2 or more reads row pos - 2 of mCategoryCursor; position 3 reads
                // row 1.
                if (pos == 0) {
                    if (Config.V) Log.v(TAG, ".onOptionsItemSelected ADD CATEGORY");

                    Intent startingIntent = new Intent(Intent.ACTION_INSERT, Categories.CONTENT_URI);
                    ((BaseActivity) getActivity()).openActivityOrFragment(startingIntent);
                } else {
                    int nColor;
                    if (pos == 1) {
                        uuid = "0";
                        name = getActivity().getResources().getString(R.string.unfiled);
                        nColor = Color.parseColor(SettingsActivity.getUnfiledColor(getActivity()));
                    } else {
                        // The cursor is null after onPause closed it, and then the click is
                        // ignored.
                        if (mCategoryCursor == null)
                            return;

                        mCategoryCursor.moveToPosition(pos - 2);
                        uuid = mCategoryCursor.getString(CategoryQuery.CATEGORY_UUID);
                        name = mCategoryCursor.getString(CategoryQuery.CATEGORY_NAME);
                        color = mCategoryCursor.getString(CategoryQuery.CATEGORY_COLOR);
                        if (color != null && color.length() != 0) {
                            nColor = Color.parseColor(color);
                        } else {
                            nColor = Color.DKGRAY;
                        }
                    }

                    if (Config.D) Log.d(TAG, "setting category to " + uuid);
                    ContentValues values = new ContentValues();
                    values.put("category", uuid);
                    // The update runs asynchronously while the action bar shows the new category
                    // at once.
                    mHandler.startUpdate(mNoteUri, values);
                    setCategoryNameAndColor(name, nColor);
                }
            }
        });

        // make the actionbar fancy clickable
        ViewGroup header = ((BaseActivity) getActivity()).getActivityHelper().getActionBarCompat();
        // Tapping the action bar title opens the popup, and the arrow next to it is made visible.
        if (header != null) {
            View textView = header.findViewById(R.id.actionbar_compat_text);
            if (textView != null) {
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCategoryAction.show(view);
                    }
                });
            }
            View arrow = header.findViewById(R.id.actionbar_compat_text_arrow);
            arrow.setVisibility(View.VISIBLE);
        }
    }

    private void discardInsertedRecord() {
        // attempt to clean up a note record that was inserted
        if (Config.V) Log.v(TAG, ".discardInsertedRecord");
        // Deletes only a record still in insert mode and not marked as kept, and clears the
        // remembered edit id so onCreate will not reuse it.
        if ((Intent.ACTION_INSERT.equals(mAction)) && (!mDoNotDelete)) {
            getActivity().getContentResolver().delete(mNoteUri, null, null);
            SettingsActivity.setNoteEditID(getActivity(), "");
            mDoNotDelete = false;
        }
        // Always ends in edit mode, so a second call never deletes again.
        mAction = Intent.ACTION_EDIT;
    }

    private String getNoteTitleFromUI() {
        // An empty title field falls back to a title derived from the body text.
        String titleString = mTitle.getText().toString();

        if (titleString == null || titleString.length() <= 0) {
            titleString = NotesContract.titleFromNoteBody(mNoteBody.getText().toString());
        }

        return titleString;
    }

}
