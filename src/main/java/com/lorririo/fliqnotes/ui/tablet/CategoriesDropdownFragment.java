/*
 * Shows the current note category as a colored header bar on tablets and lets the user pick
 * another category from a popup list. Each resume cancels any pending categories query and starts
 * a new async query on the categories URI from the fragment arguments. onQueryComplete finds the
 * last used category ID in the result, restyles the header through loadCategory and hands the
 * cursor to the adapter that fills the popup. A pick from the popup saves the ID, restyles the
 * header and asks the activity to open that category's notes list; in a multi-pane activity it
 * also closes the note editor. mCursor is shared by the query callback, reloadFromArguments and
 * onPause, and the last two close it.
 */
package com.lorririo.fliqnotes.ui.tablet;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.BaseActivity;
import com.lorririo.fliqnotes.ui.BaseMultiPaneActivity;
import com.lorririo.fliqnotes.ui.CategoriesAdapter;
import com.lorririo.fliqnotes.ui.SettingsActivity;
import com.lorririo.provider.NotesContract;
import com.lorririo.test.Config;
import com.lorririo.util.NotifyingAsyncQueryHandler;
import com.lorririo.util.UIUtils;

public class CategoriesDropdownFragment extends Fragment implements
        NotifyingAsyncQueryHandler.AsyncQueryListener, AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {
    private static final String TAG = "CategoriesDropdownFragment";

    /**
     * Runs in category-filter mode; its rows come from the cursor set in onQueryComplete, and both
     * the popup and onItemClick read it.
     */
    private CategoriesAdapter mAdapter;
    /**
     * Sends each finished async query back to this fragment's onQueryComplete.
     */
    private NotifyingAsyncQueryHandler mHandler;

    private TextView mTitle;
    private TextView mAbstract;
    private TextView mNoteCount;

    /**
     * Set only while a popup is built or showing: the header click creates it and onDismiss sets
     * it back to null.
     */
    private ListPopupWindow mListPopupWindow;
    /**
     * Latest categories cursor, the one the adapter also shows; it is closed before each new query
     * and in onPause.
     */
    private Cursor mCursor;

    /**
     * The whole header: it takes the category color as its background and opens the popup when
     * clicked.
     */
    private ViewGroup mRootView;
    /**
     * True only until the first query result on first creation. Later results, and those after a
     * state restore, restyle the header but do not call openActivityOrFragment again, unless the
     * shown category was deleted.
     */
    private boolean                mAutoloadTarget  = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (Config.V) Log.v(TAG, ".onCreate");
        super.onCreate(savedInstanceState);

        // This fragment is the listener, so query results arrive in onQueryComplete.
        mHandler = new NotifyingAsyncQueryHandler(getActivity().getContentResolver(), this);

        mAdapter = new CategoriesAdapter(getActivity(),CategoriesAdapter.MODE_CATEGORY_FILTER);

        if (savedInstanceState != null) {
            mAutoloadTarget = false;
        }
    }

    @Override
    public void onResume() {
        if (Config.V) Log.v(TAG, ".onResume");
        super.onResume();
        // Queries again on every resume, so categories changed while the fragment was paused show
        // up when it returns.
        reloadFromArguments(getArguments());
    }


    @Override
    public void onPause() {

        if (Config.V) Log.v(TAG, ".onPause");
        super.onPause();

        // Closes the categories cursor while paused; the next onResume queries for a new one.
        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    /**
     * Recounts notes for the last used category by querying only the uuid column and taking the
     * row count: "all" counts every note, "starred" filters on starred=1, and any other ID, "0"
     * for unfiled included, filters on notes.category. Needs the views from onCreateView. If the
     * ID is null or a query fails, the exception is logged and the shown count stays as it was.
     */
    public void updateCategoryCount() {

        String category = UIUtils.getLastUsedCategoryID(getActivity());

        try {
            if( category.equals("all") ) {
                Cursor cursor = getActivity().getContentResolver().query(NotesContract.Notes.CONTENT_URI,
                        new String[]{"uuid"}, null, null, null);
                if (cursor != null) {
                    mNoteCount.setText(getResources().getString(R.string.category_note_count, cursor.getCount()));
                    cursor.close();
                }
            } else if( category.equals("starred") ) {
                Cursor cursor = getActivity().getContentResolver().query(NotesContract.Notes.CONTENT_URI,
                        new String[]{"uuid"}, "starred=1", null, null);
                if (cursor != null) {
                    mNoteCount.setText(getResources().getString(R.string.category_note_count, cursor.getCount()));
                    cursor.close();
                }
            } else if( category.equals("0") ) {
                Cursor cursor = getActivity().getContentResolver().query(NotesContract.Notes.CONTENT_URI,
                            new String[]{"uuid"}, "notes.category=?", new String[] {"0"}, null);
                    if (cursor != null) {
                        mNoteCount.setText(getResources().getString(
                                R.string.category_note_count, cursor.getCount()));
                        cursor.close();
                    }
            }
            else {
                Cursor cursor = getActivity().getContentResolver().query(NotesContract.Notes.CONTENT_URI,
                    new String[]{"uuid"}, "notes.category=?", new String[] {category}, null);
                if (cursor != null) {
                    mNoteCount.setText(getResources().getString(
                            R.string.category_note_count, cursor.getCount()));
                    cursor.close();
                }
            }
        } catch( Exception e ) {
            Log.e(TAG, ".loadCategory caught exception");
            e.printStackTrace();
        }
    }

    /**
     * Drops the current result and starts a new categories query. The popup is detached from the
     * adapter and the old cursor closed before the new query starts; a pending query with the same
     * token is cancelled first. With no data URI in the arguments nothing is queried, and the
     * header keeps its last look.
     */
    public void reloadFromArguments(Bundle arguments) {
        if (Config.V) Log.v(TAG, ".reloadFromArguments args=" + arguments);

        if( mListPopupWindow != null ) {
            // Detaches the popup from the adapter before the adapter's cursor is closed below.
            mListPopupWindow.setAdapter(null);
        }

        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }

        mHandler.cancelOperation(CategoriesAdapter.CategoriesQuery._TOKEN);

        // Turns the argument bundle back into the launching intent; its data URI is the categories
        // URI to query.
        Intent intent = BaseActivity.fragmentArgumentsToIntent(arguments);

        if (Config.V) Log.v(TAG, ".reloadFromArguments intent=" + arguments);

        final Uri categoriesUri = intent.getData();

        if (categoriesUri != null) {
            //load from all categories, find the one we actually picked
            mHandler.startQuery(CategoriesAdapter.CategoriesQuery._TOKEN, null, categoriesUri, CategoriesAdapter.CategoriesQuery.PROJECTION, null, null,
                    "category ASC");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Config.V) Log.v(TAG, ".onCreateView");

        // The inflated root is the only view that gets a click listener, so a tap anywhere on the
        // header opens the popup.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_categories_dropdown, null);

        mTitle = (TextView) mRootView.findViewById(R.id.category_title);
        mAbstract = (TextView) mRootView.findViewById(R.id.category_abstract);
        mNoteCount = (TextView) mRootView.findViewById(R.id.category_note_counter);

        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Config.V) Log.v(TAG, ".onClick - create categories drop down");

                // Each click builds a new popup on the shared adapter; onDismiss drops it again.
                mListPopupWindow = new ListPopupWindow(getActivity());
                mListPopupWindow.setAdapter(mAdapter);
                mListPopupWindow.setModal(true);
                // setContentWidth takes pixels; the popup is 400 wide and shifted 48 in landscape
                // or 13 in portrait.
                mListPopupWindow.setContentWidth(400);
                if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    mListPopupWindow.setHorizontalOffset(48);
                else
                    mListPopupWindow.setHorizontalOffset(13);

                mListPopupWindow.setAnchorView(mRootView);

                // Sends a selection to onItemClick, which saves it and restyles the header.
                mListPopupWindow.setOnItemClickListener(CategoriesDropdownFragment.this);

                mListPopupWindow.show();

                // Set after show; onDismiss unregisters the list's context menu and clears
                // mListPopupWindow.
                mListPopupWindow.setOnDismissListener(CategoriesDropdownFragment.this);
            }
        });

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * {@link NotifyingAsyncQueryHandler.AsyncQueryListener} callback for the categories cursor;
     * moves to the last used category and loads it.
     */
    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {

        // A result can arrive after the fragment has detached; the cursor is then closed, since
        // nothing will adopt it.
        if (getActivity() == null) {
            if (cursor != null)
                cursor.close();
            return;
        }
        // No cursor leaves the header and adapter as they were.
        if (cursor == null) {
            return;
        }

        if (Config.V) Log.v(TAG, ".onQueryComplete cursorSize=" + cursor.getCount());

        // Advances to the row whose column 2 (category ID) equals the last used ID. If nothing
        // matches, the cursor ends after the last row. "all", "starred" and "0" never read the
        // cursor, so they still work. Any other unmatched ID (a deleted category) falls back to
        // "all", and that fallback is saved, as on the phone.
        cursor.moveToFirst();
        String category = UIUtils.getLastUsedCategoryID(getActivity());
        while( !cursor.isAfterLast() && !category.equals(cursor.getString(CategoriesAdapter.CategoriesQuery.CATEGORY_UUID)) )
        {
            cursor.moveToNext();
        }
        if( cursor.isAfterLast() && !category.equals("starred") && !category.equals("0") ) {
            // The notes pane leaves a deleted category's list for all notes, even after the first load.
            mAutoloadTarget |= !category.equals("all");
            category = "all";
            UIUtils.setLastUsedCategoryID(getActivity(), category);
        }
        // loadCategory reads the matched row only for real category IDs; for "starred" the cursor
        // is after the last row, but that branch never reads it.
        loadCategory(cursor,mAutoloadTarget,category);
        // Cleared here, so later results only restyle the header unless the deleted-category
        // fallback above sets it again.
        mAutoloadTarget = false;

        // Kept so reloadFromArguments and onPause can close it later.
        mCursor = cursor;
        mAdapter.changeCursor(mCursor);
    }

    /**
     * Maps the popup position to a category ID: fixed positions give "all", "starred" and "0"
     * (unfiled), and any other row gives the UUID column of the row the adapter returns. Saves
     * that ID as last used, restyles the header and always opens the notes list, then closes the
     * popup.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        if (Config.V) Log.v(TAG, ".onItemClick position=" + position + " id=" + id);

        // Cast to a Cursor and passed to loadCategory, which reads it only for real categories.
        Cursor clickedCursor = (Cursor) mAdapter.getItem(position);
        // Stays "all" when a category row returns no cursor.
        String category = "all";

        if( position == CategoriesAdapter.ALL_ITEM_POSITION ) {
            category = "all";
        } else if( position == CategoriesAdapter.STARRED_ITEM_POSITION ) {
            category = "starred";
        } else if( position == CategoriesAdapter.UNFILED_ITEM_POSITION ) {
            category = "0";            //Unfiled
        } else {
            if( clickedCursor != null )
                category = clickedCursor.getString(CategoriesAdapter.CategoriesQuery.CATEGORY_UUID);
        }
        UIUtils.setLastUsedCategoryID(getActivity(), category);

        loadCategory( clickedCursor , true, category );

        if( mListPopupWindow != null )
            mListPopupWindow.dismiss();

        //scrub back to main note list and scrap editor when switching categories
        if( getActivity() instanceof BaseMultiPaneActivity ) {

            // The editor pane is closed with a view intent for note ID "0", and the detail
            // background is reset.
            Uri noteUri = NotesContract.Notes.buildNoteUri("0");
            Intent intent = new Intent(Intent.ACTION_VIEW, noteUri);

            ((BaseActivity)getActivity()).closeActivityOrFragment(intent);

            UIUtils.setNoteDetailBackground(getActivity(),true);
        }
    }

    @Override
    public void onDismiss() {


        // Unregisters the popup list's context menu, then drops the popup so the next click builds
        // a new one.
        if( mListPopupWindow != null && mListPopupWindow.getListView() != null )
            unregisterForContextMenu(mListPopupWindow.getListView());

        mListPopupWindow = null;

    }

    /**
     * Sets title, subtitle, note count and colors for one category ID. The three pseudo IDs get a
     * fixed title, a fixed color and a fresh count query; any other ID reads name, color, UUID and
     * note count from the current row of clickedCursor. When loadTargetFragment is true it also
     * asks the activity to open that category's notes. Any exception is logged, and the header can
     * be left half updated.
     */
    private void loadCategory( Cursor clickedCursor , boolean loadTargetFragment, String category ) {

        if (Config.V) Log.v(TAG, ".loadCategory loadTargetFragment=" + loadTargetFragment);

        if (Config.D) Log.d(TAG, ".loadCategory lastCategoryId="+category);

        Resources res = getResources();

        try {
            final int categoryColor;
            final String categoryId;

            if( category.equals("all") ) {
                int resColor = R.color.all_notes_color_light;
                // With the "light" theme the all-notes color uses its dark resource.
                if( SettingsActivity.getTheme(getActivity()).equals("light") )
                    resColor = R.color.all_notes_color_dark;
                categoryColor = res.getColor(resColor);
                categoryId = "all";
                mTitle.setText(R.string.all_notes_title);
                mAbstract.setText(R.string.all_notes_subtitle);
                Cursor cursor = getActivity().getContentResolver().query(NotesContract.Notes.CONTENT_URI,
                        new String[]{"uuid"}, null, null, null);
                if (cursor != null) {
                    mNoteCount.setText(getResources().getString(R.string.category_note_count, cursor.getCount()));
                    cursor.close();
                }
            } else if( category.equals("starred") ) {
                categoryColor = res.getColor(R.color.starred_notes_color);
                categoryId = "starred";
                mTitle.setText(R.string.starred_notes_title);
                mAbstract.setText(R.string.all_notes_subtitle);
                Cursor cursor = getActivity().getContentResolver().query(NotesContract.Notes.CONTENT_URI,
                        new String[]{"uuid"}, "starred=1", null, null);
                if (cursor != null) {
                    mNoteCount.setText(getResources().getString(R.string.category_note_count, cursor.getCount()));
                    cursor.close();
                }
            } else if( category.equals("0") ) {
                // Uses the unfiled color from settings; Color.parseColor throws on a malformed
                // string, and the catch then ends the update.
                categoryColor = Color.parseColor(SettingsActivity.getUnfiledColor(getActivity()));
                categoryId = "0";
                mTitle.setText(R.string.unfiled);
                mAbstract.setText(R.string.all_notes_subtitle);
                Cursor cursor = getActivity().getContentResolver().query(NotesContract.Notes.CONTENT_URI,
                            new String[]{"uuid"}, "notes.category=?", new String[] {"0"}, null);
                if (cursor != null) {
                    mNoteCount.setText(getResources().getString(
                            R.string.category_note_count, cursor.getCount()));
                    cursor.close();
                }
            }
            else {

                String colorString = clickedCursor.getString(CategoriesAdapter.CategoriesQuery.CATEGORY_COLOR);
                // A null or empty color gives dark gray; otherwise the string must parse as a
                // color.
                if( colorString == null || colorString.length() <= 0 )
                    categoryColor = Color.DKGRAY;
                else
                    categoryColor = Color.parseColor(colorString);
                categoryId = clickedCursor.getString(CategoriesAdapter.CategoriesQuery.CATEGORY_UUID);

                mTitle.setText(clickedCursor.getString(CategoriesAdapter.CategoriesQuery.CATEGORY_NAME));
                mAbstract.setText(R.string.all_notes_subtitle);
                //we can pick this out of the cursor rather than run a second query
                mNoteCount.setText(getResources().getString(R.string.category_note_count,clickedCursor.getInt(CategoriesAdapter.CategoriesQuery.CATEGORY_NOTES_COUNT)));
            }
            // A dark background gets inverse text colors and the light arrow; a light one gets
            // normal text and the dark arrow, so text stays readable.
            boolean isDarkColor = UIUtils.isColorDark(categoryColor);

            mRootView.setBackgroundColor(categoryColor);

            if( isDarkColor ) {
                // Update text colors
                mTitle.setTextColor(res.getColor(R.color.body_text_1_inverse));
                mAbstract.setTextColor(res.getColor(R.color.body_text_2_inverse));
                mNoteCount.setTextColor(res.getColor(R.color.body_text_2_inverse));
                // Update category arrow
                mRootView.findViewById(R.id.category_dropdown_arrow).setBackgroundResource(R.drawable.category_dropdown_arrow_light);
            }
            else {
                // Update text colors
                mTitle.setTextColor(res.getColor(R.color.body_text_1));
                mAbstract.setTextColor(res.getColor(R.color.body_text_2));
                mNoteCount.setTextColor(res.getColor(R.color.body_text_2));
                // Update category arrow
                mRootView.findViewById(R.id.category_dropdown_arrow).setBackgroundResource(R.drawable.category_dropdown_arrow_dark);
            }

            if( loadTargetFragment ) {
                // The notes URI is the intent data and the category URI goes in the extra;
                // openActivityOrFragment handles the intent.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (Config.D) Log.d(TAG, ".loadCategory categoryId="+categoryId);
                Uri categoryuri = NotesContract.Categories.buildCategoryUri(categoryId);
                if (Config.D) Log.d(TAG, ".loadCategory categoryUri="+categoryuri);
                intent.putExtra("com.lorririo.fliqnotes.extra.CATEGORY", categoryuri);
                if (Config.D) Log.d(TAG, ".loadCategory notesUri="+NotesContract.Categories.buildNotesUri(categoryId));
                intent.setData(NotesContract.Categories.buildNotesUri(categoryId));

                ((BaseActivity)getActivity()).openActivityOrFragment(intent);
            }
        } catch( Exception e ) {
            Log.e(TAG, ".loadCategory caught exception");
            e.printStackTrace();
        }
    }

}
