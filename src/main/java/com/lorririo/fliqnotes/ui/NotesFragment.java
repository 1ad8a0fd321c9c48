/*
 * Shows the notes from the notes content provider as a list, either a normal directory or search
 * results, and keeps the action bar title and colour, the checked row and the scroll position in
 * step with it. reloadFromArguments tears down earlier queries, resolves which notes URI to show,
 * picks an adapter and starts asynchronous queries whose results return through onQueryComplete,
 * routed by token. In single-pane activities a finished category query chains into an
 * all-categories query, which builds a popup of categories with note counts; picking one reloads
 * the list. onResume reloads and registers a content observer that requeries the shown cursor, and
 * onPause closes the cursors, saves the scroll position to settings and unregisters the observer.
 * mCursor, mCategoryCursor and mCheckedPosition are shared by these callbacks.
 */
package com.lorririo.fliqnotes.ui;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.lorririo.fliqnotes.FliqNotesApp;
import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.phone.NotesActivity;
import com.lorririo.fliqnotes.ui.tablet.CategoriesDropdownFragment;
import com.lorririo.fliqnotes.ui.tablet.CategoryIndicatorFragment;
import com.lorririo.fliqnotes.ui.tablet.NotesMultiPaneActivity;
import com.lorririo.fliqnotes.ui.widget.QuickAction;
import com.lorririo.provider.NotesContract;
import com.lorririo.test.Config;
import com.lorririo.util.ActionItem;
import com.lorririo.util.ActivityHelper;
import com.lorririo.util.NotifyingAsyncQueryHandler;
import com.lorririo.util.UIUtils;
import com.lorririo.util.Utilities;

/**
 * A {@link ListFragment} showing a list of notes that reflects the current state of the {@link com.lorririo.provider.NotesContract.Notes} content provider.
 */

public class NotesFragment extends SherlockListFragment implements View.OnCreateContextMenuListener,
		NotifyingAsyncQueryHandler.AsyncQueryListener {
	private static final String TAG = "NotesFragment";

	/**
	 * Bundle key for the checked row; written in onSaveInstanceState and read back in
	 * onActivityCreated.
	 */
	private static final String STATE_CHECKED_POSITION = "checkedPosition";

	/**
	 * URI the list is queried from; reloadFromArguments may rewrite the plain notes URI to a
	 * category's notes URI, and the result picks the action bar title.
	 */
	private Uri mNotesUri;
	/**
	 * Category URI taken from the intent extra; it drives the category detail query and the
	 * empty-list text, and is passed along when a note is opened.
	 */
	private Uri mCategoryUri;

	/**
	 * Category popup, rebuilt from scratch each time the all-categories query completes.
	 */
	private QuickAction mCategoryAction;
	/**
	 * Kept open after the popup is built so the click listener can read a category UUID by
	 * position; closed in onPause or when a newer result replaces it.
	 */
	private Cursor mCategoryCursor;

	/**
	 * Delivers each asynchronous query result to onQueryComplete; the token passed to startQuery
	 * tells the results apart.
	 */
	private NotifyingAsyncQueryHandler mHandler;

	/**
	 * Either a NotesAdapter or a SearchAdapter, chosen per reload by the kind of URI.
	 */
	private CursorAdapter mAdapter;

	/**
	 * Cursor currently shown in the list; closed on reload and pause and requeried by
	 * mNoteChangesObserver while open.
	 */
	private Cursor mCursor = null;

	/**
	 * Position of the checked row, or -1 when no row is checked.
	 */
	private int mCheckedPosition = -1;
	
	/**
	 * Pixel offset of the first visible row's top, paired with mSavedPosition and persisted
	 * through SettingsActivity so scrolling survives a pause.
	 */
	private int mSavedListTop = -1;
	private int mSavedPosition = -1;

	/**
	 * Column indexes below must match the order of PROJECTION; uuid at index 1 has no constant.
	 */
	private interface NotesQuery {

		/**
		 * Tokens 1 to 4 across the query interfaces are distinct, which the switch in
		 * onQueryComplete relies on.
		 */
		int _TOKEN = 0x1;

		String[] PROJECTION = {

		"_id",
				"uuid",
				"title",
				"starred",
				"modificationDate",
				"creationDate",
				"category_name",
				"category_color",
				"category" };

		int _ID = 0;
		int TITLE = 2;
		int STARRED = 3;
		int MODIFICATION_DATE = 4;
		int CREATION_DATE = 5;
		int CATEGORY_NAME = 6;
		int CATEGORY_COLOR = 7;
		int CATEGORY_UUID = 8;
	}

	/**
	 * Two tokens share this projection: _TOKEN for the details of one category, _ALL_TOKEN for the
	 * full category list behind the popup.
	 */
	private interface CategoriesQuery {
		
		int _TOKEN = 0x2; 
		
		int _ALL_TOKEN = 0x4;
		
		String[] PROJECTION = { "category",
				                "color",
								"uuid",
		};
		
		int CATEGORY_NAME     = 0;
		int CATEGORY_COLOR = 1;
		int CATEGORY_UUID = 2;
	}

	/**
	 * Search rows carry a search_snippet column instead of dates and category data, so they need
	 * their own adapter.
	 */
	private interface SearchQuery {
		int _TOKEN = 0x3;

		String[] PROJECTION = {
				"_id",
				"uuid",
				"title",
			        "search_snippet",
				"starred", };

		int TITLE = 2;
		int SEARCH_SNIPPET = 3;
	};

	/**
	 * Creates the query handler here so it exists before onResume calls reloadFromArguments.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Config.V)
			Log.v(TAG, ".onCreate");

		super.onCreate(savedInstanceState);

		mHandler = new NotifyingAsyncQueryHandler(getActivity()
				.getContentResolver(), this);

		// these items are affected by menu
		setHasOptionsMenu(true);
		
		// Scroll state comes from persisted settings rather than the bundle, so it is restored
		// even after the process restarts.
		mSavedListTop = SettingsActivity.getSavedListTop(getActivity());
		mSavedPosition = SettingsActivity.getSavedPosition(getActivity());
		// Must exist before reloadFromArguments posts mDoCheckNoteDetail to it.
		mNDHandler = new Handler();
	}
	
	/**
	 * The sort setting is read before reloading because getSortString and NotesAdapter.bindView
	 * both read mCurrentSortSetting.
	 */
	@Override
    public void onResume() {
    	if (Config.V)
    		Log.v(TAG, ".onResume");
	    super.onResume();
	    
	    	// restore sort order in case it has changed
		    mCurrentSortSetting = SettingsActivity.getSortOrder(getActivity()); 
		    reloadFromArguments(getArguments());
		
		// Registered with descendant notification on, so a change to any URI under the notes URI
		// triggers a requery; paired with the unregister in onPause.
		getActivity().getContentResolver().registerContentObserver(
		        NotesContract.Notes.CONTENT_URI, true, mNoteChangesObserver);
    }
	
	/**
	 * Both cursors are nulled after closing so the observer's check and the next reload skip them.
	 */
	@Override
	public void onPause() {
    	if (Config.V)
    		Log.v(TAG, ".onPause");
		super.onPause();
		
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		
		if (mCategoryCursor != null) {
			mCategoryCursor.close();
			mCategoryCursor = null;			
		}
		
		// Captures the first visible row and its top offset for onNoteOrSearchQueryComplete to
		// restore after the next load.
		mSavedPosition = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// With no row on screen the offset is stored as 0.
		mSavedListTop = (v == null) ? 0 : v.getTop();

		SettingsActivity.setSavedListTop(getActivity(), mSavedListTop);
		SettingsActivity.setSavedPosition(getActivity(), mSavedPosition);
		
		getActivity().getContentResolver().unregisterContentObserver(mNoteChangesObserver);

	}

	/**
	 * Single choice mode lets setItemChecked highlight exactly one row; the context menu is
	 * registered on the list itself.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
    	if (Config.V)
    		Log.v(TAG, ".onActivityCreated");

		super.onActivityCreated(savedInstanceState);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		registerForContextMenu(getListView());
		if (savedInstanceState != null) {
			mCheckedPosition = savedInstanceState.getInt(STATE_CHECKED_POSITION,
					-1);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
    	if (Config.V)
    		Log.v(TAG, ".onSaveInstanceState");
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_CHECKED_POSITION, mCheckedPosition);
	}

	/**
	 * Switches the list to the URI in the given arguments, and runs on every resume and whenever a
	 * popup category is picked.
	 */
	public void reloadFromArguments(Bundle arguments) {
		if (Config.V) Log.v(TAG, ".reloadFromArguments");

		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}

		mCheckedPosition = -1;
		// Detaching the adapter keeps the list from binding the cursor just closed while the new
		// query runs.
		setListAdapter(null);

		// Teardown from previous arguments
		mHandler.cancelOperation(SearchQuery._TOKEN);
		// Cancels any pending result from earlier arguments so it cannot land in the new adapter.
		mHandler.cancelOperation(NotesQuery._TOKEN);
		mHandler.cancelOperation(CategoriesQuery._TOKEN);

		// Load new arguments
		final Intent intent = BaseActivity.fragmentArgumentsToIntent(arguments);

		// Split between searching vs. loading normal directory
		int token;
		String[] projection;
		boolean queryingForSearch;
		// Without a data URI nothing below runs and the list stays without an adapter.
		mNotesUri = intent.getData();
		if (mNotesUri != null) {
		    if (Config.D)
			Log.d(TAG, ".reloadFromArguments notesUri=" + mNotesUri);
			
		    if (!NotesContract.Notes.isSearchUri(mNotesUri)) {
				// The plain notes URI is replaced by the last used category; for example a stored
				// "starred" gives buildNotesUri("starred") and a category extra of
				// buildCategoryUri("starred").
				if (mNotesUri.equals(NotesContract.Notes.CONTENT_URI)) {
					String dbUUID = UIUtils.getLastUsedCategoryID(getActivity());
					// These values are taken without a lookup; any other stored ID is first
					// checked against the categories table.
					if ((dbUUID == null) || "all".equals(dbUUID) || "0".equals(dbUUID) || "starred".equals(dbUUID)) {
						mNotesUri = NotesContract.Categories.buildNotesUri(dbUUID);
						intent.putExtra("com.lorririo.fliqnotes.extra.CATEGORY", NotesContract.Categories.buildCategoryUri(dbUUID));
					} else {
						// If no category row has that UUID, the fallback is "all", and that is
						// also stored as the last used category.
						Cursor ccursor = getActivity().getContentResolver().query(NotesContract.Categories.CONTENT_URI, new String[] { "category" }, 
								                                                  "categories.UUID = \"" + dbUUID + "\"", null, null);
				    
						if ((ccursor != null) && (ccursor.getCount() > 0)) {
							mNotesUri = NotesContract.Categories.buildNotesUri(dbUUID);
							intent.putExtra("com.lorririo.fliqnotes.extra.CATEGORY", NotesContract.Categories.buildCategoryUri(dbUUID));
						} else {
							UIUtils.setLastUsedCategoryID(getActivity(), "all");
							mNotesUri = NotesContract.Categories.buildNotesUri("all");
							intent.putExtra("com.lorririo.fliqnotes.extra.CATEGORY", NotesContract.Categories.buildCategoryUri("all"));				
						}
						// Closed on both branches, since only the row count was needed.
						if (ccursor != null) ccursor.close();
					}
				}

				// Non-search URIs get the notes adapter and token; search URIs get the search
				// ones.
				mAdapter = new NotesAdapter(getActivity());
				token = NotesQuery._TOKEN;
				projection = NotesQuery.PROJECTION;
				queryingForSearch = false;
			} else {
				mAdapter = new SearchAdapter(getActivity());
				token = SearchQuery._TOKEN;
				projection = SearchQuery.PROJECTION;
				queryingForSearch = true;
			}
			// The adapter is in place before the query starts, so the completion handler has a
			// target for changeCursor.
			setListAdapter(mAdapter);
			// Set before the query, whose result may arrive at once and picks the empty text by it.
			mCategoryUri = intent
					.getParcelableExtra("com.lorririo.fliqnotes.extra.CATEGORY");
			// No selection is passed: the URI alone decides which notes return, and getSortString
			// supplies the order.
			mHandler.startQuery(token, null, mNotesUri, projection, null, null,
					getSortString(queryingForSearch));

			if (Config.D)
				Log.d(TAG, ".reloadFromArguments catgoryUri=" + mCategoryUri);

			// Special lists get a fixed title and colour here; other categories are titled once
			// onCategoryQueryComplete returns.
			if (mNotesUri.equals(NotesContract.Notes.CONTENT_URI)) {
                                // display all notes title
                                ActivityHelper activityHelper = ((BaseActivity) getActivity()).getActivityHelper();
			        activityHelper.setActionBarTitle(getResources().getText(R.string.all_notes_title));
				int colorResource = 0;
				// A "dark" theme setting picks the dark variant of the all-notes colour; every
				// other value gets the light one.
				if (SettingsActivity.getTheme(getActivity()).equals("dark")) 
				    colorResource = R.color.all_notes_color_dark;
				else
				    colorResource = R.color.all_notes_color_light;
				activityHelper.setActionBarColor(getResources().getColor(colorResource));
			} else if (mNotesUri
					.equals(NotesContract.Notes.CONTENT_URI.buildUpon()
							.appendPath("starred").build())) {
				ActivityHelper activityHelper = ((BaseActivity) getActivity())
						.getActivityHelper();
				activityHelper.setActionBarTitle(getResources().getText(
				        R.string.starred_notes_title));
				activityHelper.setActionBarColor(getResources().getColor(
						R.color.starred_notes_color));
			} else if (mNotesUri.equals(NotesContract.Categories.buildNotesUri("0"))) {
				ActivityHelper activityHelper = ((BaseActivity) getActivity())
						.getActivityHelper();
				activityHelper.setActionBarTitle(getResources().getText(
				        R.string.unfiled_notes_title));
				// The unfiled colour is a colour string kept in settings and parsed at each use.
				activityHelper.setActionBarColor(Color.parseColor(SettingsActivity.getUnfiledColor(getActivity())));
			}

			// Start background query to load category details
			if (mCategoryUri != null) {
				// The result is routed to onCategoryQueryComplete.
				mHandler.startQuery(CategoriesQuery._TOKEN, mCategoryUri,
				        CategoriesQuery.PROJECTION);
			}			

			// display cloud services tip if needed
			try {
			    // A non-empty saved note-edit ID means a note was open; on Honeycomb tablets it is
			    // reopened in the detail pane, recorded as displayed, and rechecked by
			    // mDoCheckNoteDetail two seconds later.
			    if (getActivity() != null) {
				String uriStr = SettingsActivity.getNoteEditID(getActivity());
				if (UIUtils.isHoneycombTablet(getActivity())) {
				    if (!uriStr.equals("")) {
					FliqNotesApp.DisplayCloudServicesFeature((BaseActivity)getActivity());
					mNDHandler.postDelayed(mDoCheckNoteDetail, 2000);
					UIUtils.setCurrentlyDisplayedNoteId(getActivity(), NotesContract.Notes.getNoteId(Uri.parse(uriStr)));
								
					Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(uriStr));
					((BaseActivity)getActivity()).openActivityOrFragment(in);
				    } else {
					// With no saved note, a note still shown in the pane is closed and the record
					// cleared; the value "all" is skipped.
					String currID = UIUtils.getCurrentlyDisplayedNoteId(getActivity());
					if ((currID != null) && (!currID.equalsIgnoreCase("all"))) {
					    ((BaseActivity)getActivity()).closeActivityOrFragment(new Intent(Intent.ACTION_VIEW, NotesContract.Notes.buildNoteUri(currID)));
					    UIUtils.setCurrentlyDisplayedNoteId(getActivity(), null);
					}
				    }
				} else {
				    // On other devices only the cloud services tip is shown, and any exception in
				    // this block is dropped.
				    if (!uriStr.equals(""))
					FliqNotesApp.DisplayCloudServicesFeature((BaseActivity)getActivity());
				}
			    }
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		if (Config.V)
			Log.v(TAG, ".onQueryComplete");

		// Results that arrive after the fragment has left its activity are dropped, since every
		// handler needs the activity; their cursors are closed.
		if (getActivity() == null) {
			cursor.close();
			return;
		}

		// Notes and search results share one handler; cursors with unknown tokens are closed here.
		switch (token) {
		case NotesQuery._TOKEN:
		case SearchQuery._TOKEN:
			onNoteOrSearchQueryComplete(cursor);
			break;
		case CategoriesQuery._TOKEN:
			onCategoryQueryComplete(cursor);
			break;
		case CategoriesQuery._ALL_TOKEN:
			onAllCategoriesQueryComplete(cursor);
			break;
		default:
			if (Config.D)
				Log.d(TAG, ".onQueryComplete not actionable: " + token);
			cursor.close();
			break;
		}
	}

	/**
	 * Multi-pane activities swap a CategoryIndicatorFragment in the left header for a
	 * CategoriesDropdownFragment pointed at the categories URI before the list is filled.
	 */
	private void onNoteOrSearchQueryComplete(Cursor cursor) {
		if (Config.V)
			Log.v(TAG, ".onNoteOrSearchQueryComplete");

		if (cursor != null) {
			if (getActivity() instanceof NotesMultiPaneActivity) {
				Fragment f = getActivity().getSupportFragmentManager()
						.findFragmentById(R.id.fragment_container_left_head);

				if (f instanceof CategoryIndicatorFragment) {
					Intent intent = new Intent();
					intent.setData(NotesContract.Categories.CONTENT_URI);

					Intent categoryIndicatorIntent = new Intent(getActivity(),
							CategoriesDropdownFragment.class);
					categoryIndicatorIntent.putExtras(BaseActivity
							.intentToFragmentArguments(intent));
					((BaseActivity) getActivity()).swapFragment(
							categoryIndicatorIntent);
				}
			}

			// From here the fragment owns the cursor and closes it on reload or pause.
			mCursor = cursor;

			mCursor.moveToFirst();
			// CursorAdapter.changeCursor also closes any cursor the adapter held before.
			mAdapter.changeCursor(mCursor);
			
			// The empty text tells the "all" category, meaning no notes at all, apart from a
			// category or search with no matches.
			if (mCursor.getCount() == 0) {
				if ((mCategoryUri != null) && 
				    (mCategoryUri.equals(NotesContract.Categories.buildCategoryUri("all"))))
					setEmptyText(getString(R.string.no_notes_at_all));
				else
					setEmptyText(getString(R.string.empty_notes));
			} else {
				if (Config.V) Log.v(TAG, ".onNoteOrSearchQueryComplete cursor size "+mCursor.getCount());
				// A known checked row is reapplied; otherwise, in multi-pane activities only, the
				// row of the note shown in the detail pane is looked for.
				if (mCheckedPosition >= 0) {
					getListView().setItemChecked(mCheckedPosition, true);
					getListView().setSelection(mCheckedPosition);
				} else if ((mCheckedPosition == -1) && (cursor.getCount() > 0) && (getActivity() instanceof NotesMultiPaneActivity)) {
					String lastNoteId = UIUtils.getCurrentlyDisplayedNoteId(getActivity());
					Log.e(TAG, ".onNoteOrSearchQueryComplete lastNoteId "+lastNoteId);
					if (lastNoteId != null) {
						if (Config.D)
							Log.d(TAG, ".onNoteOrSearchQueryComplete noteId=" + lastNoteId);
						// Scans rows in order, counting from 0; if the displayed note's _id is
						// found in the third row, index 2 becomes checked. No match leaves
						// mCheckedPosition at -1.
						cursor.moveToFirst();
						int index = 0;
						do {
							String noteId = cursor.getString(NotesQuery._ID);
							if (noteId.equals(lastNoteId)) {
								mCheckedPosition = index;
								getListView().setItemChecked(index, true);
								getListView().setSelection(index);
								break;
							}
							index++;
						} while (cursor.moveToNext());
					}
				}
				// Applied after any selection, so the saved scroll position wins over the one
				// setSelection set.
				if (mSavedPosition >= 0) {
					getListView().setSelectionFromTop(mSavedPosition, mSavedListTop);
				}
			}
		}
	}

	/**
	 * The first row's name goes to the action bar title and its colour to the bar, with DKGRAY
	 * when the colour string is null or empty.
	 */
	private void onCategoryQueryComplete(Cursor cursor) {
		if (Config.V)
			Log.v(TAG, ".onCategoryQueryComplete");

		try {
			if ((cursor != null) && (cursor.moveToFirst())) {
				int color = Color.DKGRAY;
				String colorString = cursor.getString(CategoriesQuery.CATEGORY_COLOR);
				
				if ((colorString != null) && (colorString.length() > 0)) {
					color = Color.parseColor(colorString);
				}
				
				ActivityHelper activityHelper = ((BaseActivity) getActivity()).getActivityHelper();

				String categoryName = cursor.getString(CategoriesQuery.CATEGORY_NAME);
				activityHelper.setActionBarTitle(categoryName);

				activityHelper.setActionBarColor(color);
			} else {
				// The finally block still runs on this return, so the cursor is closed and the
				// follow-up query still starts for an empty result.
				return;
			}
		} finally {
			if (cursor != null)
				cursor.close();

			// Chains the all-categories query after each category detail result, but only in
			// single-pane activities, which are the only ones that get the popup.
			if (getActivity() instanceof BaseSinglePaneActivity) {
				mHandler.startQuery(CategoriesQuery._ALL_TOKEN, NotesContract.Categories.CONTENT_URI, CategoriesQuery.PROJECTION);
			}			
		}
		
		// Reached only when the category row was present.
		getListView().setSelection(2);
	}
	
	/**
	 * Builds the popup: three fixed items (all, starred, unfiled) and then one item per category
	 * row, each titled with a count from a synchronous query, e.g. 12 returned rows give "<title>
	 * (12)".
	 */
	private void onAllCategoriesQueryComplete(Cursor cursor) {
		if (Config.V) Log.v(TAG, ".onAllCategoriesQueryComplete "+cursor.getCount());
		
		mCategoryAction = new QuickAction(getActivity());
		
		ActionItem allNotesAction = new ActionItem();
		
		Cursor countCursor = getActivity().getContentResolver().
				query(NotesContract.Notes.CONTENT_URI, 
						new String[] { "uuid" }, 
						null, null, null);
		// A null cursor is shown as a count of 0 instead of failing.
		if (countCursor != null) {
			allNotesAction.setTitle(getActivity().getResources().getString(R.string.all_notes_title)+" ("+Integer.toString(countCursor.getCount())+")");
			countCursor.close();
		} else {
			allNotesAction.setTitle(getActivity().getResources().getString(R.string.all_notes_title)+" (0)");
		}
		
		allNotesAction.setIcon(null);
		mCategoryAction.addActionItem(allNotesAction);
		
		ActionItem starredAction = new ActionItem();
		countCursor = getActivity().getContentResolver().
				query(NotesContract.Notes.CONTENT_URI, 
						new String[] { "starred" }, 
						"notes.starred = 1", null, null);
		if (countCursor != null) {
			starredAction.setTitle(getActivity().getResources().getString(R.string.starred_notes_title)+" ("+Integer.toString(countCursor.getCount())+")");
			countCursor.close();
		} else {
			starredAction.setTitle(getActivity().getResources().getString(R.string.starred_notes_title)+" (0)");			
		}
		
		starredAction.setIcon(getActivity().getResources().getDrawable(R.drawable.btn_star_on_normal));
		mCategoryAction.addActionItem(starredAction);

		ActionItem unfiledAction = new ActionItem();
		countCursor = getActivity().getContentResolver().
				query(NotesContract.Notes.CONTENT_URI, 
						               new String[] { "category" }, 
						               "notes.category = \"0\"", null, null);
		if (countCursor != null) {
			unfiledAction.setTitle(getActivity().getResources().getString(R.string.unfiled)+" ("+Integer.toString(countCursor.getCount())+")");
			countCursor.close();
		} else {
			unfiledAction.setTitle(getActivity().getResources().getString(R.string.unfiled)+" (0)");			
		}

		// Unfiled notes use the colour from settings, falling back to DKGRAY when it is empty.
		int color = Color.DKGRAY;
		String colorString = SettingsActivity.getUnfiledColor(getActivity());
				
		if ((colorString != null) && (colorString.length() != 0))
		    color = Color.parseColor(colorString);
				
		unfiledAction.setIcon(new ColorDrawable(color));

		mCategoryAction.addActionItem(unfiledAction);
		
		// The category cursor is kept as mCategoryCursor, not closed, because the click listener
		// maps popup positions back to its rows; an earlier one is closed first.
		if ((cursor != null) && (cursor.moveToFirst())) {
			if (mCategoryCursor != null) {
				mCategoryCursor.close();
				mCategoryCursor = null;
			}
			
			mCategoryCursor = cursor;
			
			do {				
				ActionItem action = new ActionItem();
				// Counts the notes whose category column equals this row's UUID.
				countCursor = getActivity().getContentResolver().
						query(NotesContract.Notes.CONTENT_URI, 
								new String[] { "category" }, 
								"notes.category = \""+cursor.getString(CategoriesQuery.CATEGORY_UUID)+"\"", null, null);
				if (countCursor != null) {
					action.setTitle(cursor.getString(CategoriesQuery.CATEGORY_NAME)+" ("+Integer.toString(countCursor.getCount())+")");
					countCursor.close();
				} else {
					action.setTitle(cursor.getString(CategoriesQuery.CATEGORY_NAME)+" (0)");
				}
				
				// Reset for each row so a category without a colour gets DKGRAY, not the previous
				// row's colour.
				color = Color.DKGRAY;
				colorString = cursor.getString(CategoriesQuery.CATEGORY_COLOR);
				
				if ((colorString != null) && (colorString.length() != 0))
				    color = Color.parseColor(colorString);
				
				action.setIcon(new ColorDrawable(color));
				mCategoryAction.addActionItem(action);
			} while (cursor.moveToNext());
		} else if (cursor != null) {
			cursor.close();
		}
		
		// Maps popup positions to UUIDs: 0 is "all", 1 "starred", 2 "0" (unfiled), and from 3 on a
		// category row, so position 4 reads row 1. The UUID is stored as last used, then the list
		// reloads from a bundle holding the notes URI and category URI.
		mCategoryAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {					
			@Override
			public void onItemClick(int pos) {
				String uuid = "";
				
				if (pos == 0)
				    uuid = "all";
				else if (pos == 1)
				    uuid = "starred";
				else if (pos == 2)
				    uuid = "0";
				else {
					// the first three items are all, starred and unfiled
					mCategoryCursor.moveToPosition(pos-3);
					uuid = mCategoryCursor.getString(CategoriesQuery.CATEGORY_UUID);
				}

				UIUtils.setLastUsedCategoryID(getActivity(), uuid);

				Bundle b = new Bundle();		
				b.putParcelable("_uri", NotesContract.Categories.buildNotesUri(uuid));
				b.putParcelable("com.lorririo.fliqnotes.extra.CATEGORY",
						NotesContract.Categories.buildCategoryUri(uuid));	   							
				reloadFromArguments(b);				
			}
		});

		// Tapping the compat action bar title opens the popup, and the arrow is made visible to
		// mark it; nothing is wired when that container is absent.
		ViewGroup mCustomViewContainer = ((BaseActivity) getActivity()).getActivityHelper().getActionBarCompat();
		if (mCustomViewContainer != null) {
			View titleText = mCustomViewContainer.findViewById(R.id.actionbar_compat_text);
			if (titleText != null) {
				titleText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCategoryAction.show(v);						
					}
				});
			}
			
			View arrow = mCustomViewContainer
					.findViewById(R.id.actionbar_compat_text_arrow);
			arrow.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens the clicked note and records it in settings (edit ID, focus cleared, cursor position
	 * 0) so reloadFromArguments can reopen it later.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (Config.V)
			Log.v(TAG, ".onListItemClick position=" + position + " id=" + id);

		// The adapter returns its cursor already moved to the clicked row.
		Cursor cursor = (Cursor) mAdapter.getItem(position);
		// get the noteId
		String noteId = cursor.getString(NotesQuery._ID);
		if (Config.D)
			Log.d(TAG, ".onListItemClick noteId=" + noteId);

		Uri noteUri = NotesContract.Notes.buildNoteUri(noteId);

	        if (getActivity() != null) {
		    SettingsActivity.setWhoHasFocus(getActivity(), "");
		    SettingsActivity.setLastCursorPos(getActivity(), 0);
		    SettingsActivity.setNoteEditID(getActivity(), noteUri.toString());
	        }
		
		Intent intent = new Intent(Intent.ACTION_VIEW, noteUri);
		// Passes the current category along with the note, so the opened note knows the list it
		// came from.
		intent.putExtra("com.lorririo.fliqnotes.extra.CATEGORY", mCategoryUri);
			((BaseActivity) getActivity()).openActivityOrFragment(intent);
			
	    getListView().setItemChecked(position, true);
	    getListView().setSelection(position);
	    mCheckedPosition = position;
	}
	
	/**
	 * Unchecks the current row and resets to -1; does nothing when no row is checked.
	 */
	public void clearCheckedPosition() {
		if (Config.V) Log.e(TAG, ".clearCheckedPosition "+mCheckedPosition);

		if (mCheckedPosition >= 0) {
			getListView().setItemChecked(mCheckedPosition, false);		    
			mCheckedPosition = -1;
		}
	}

	/**
	 * Stops the activity's cloud sync timer while the menu is open; onContextItemSelected restarts
	 * it on the share path and when menuInfo has the wrong type.
	 */
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		if (Config.V) Log.v(TAG, ".onCreateContextMenu");
		
		
		if (getActivity() instanceof NotesActivity) {
			((NotesActivity)getActivity()).stopCloudSyncTimer();
		} else if (getActivity() instanceof NotesMultiPaneActivity) {
			((NotesMultiPaneActivity)getActivity()).stopCloudSyncTimer();
		}

		
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}

		// NotesQuery.TITLE and SearchQuery.TITLE are both index 2, so the title reads correctly
		// from either adapter's cursor.
		Cursor cursor = (Cursor) getListAdapter().getItem(info.position);
		if (cursor != null) {
			String titleString = cursor.getString(NotesQuery.TITLE);
			if ((titleString == null) || (titleString.length() <= 0))
				titleString = getString(R.string.note_title_untitled);

			if ((titleString != null) && (titleString.length() > 0))
				menu.setHeaderTitle(titleString);
			else
				menu.setHeaderTitle(R.string.note_title_untitled);

			// The three items share group 0 and order 0 and are told apart by the MENU_ITEM
			// constants.
			menu.add(0, MENU_ITEM_EDIT, 0, R.string.description_edit);
			menu.add(0, MENU_ITEM_DELETE, 0, R.string.description_delete);
			menu.add(0, MENU_ITEM_SHARE, 0, R.string.description_share);

		}
	}

	/**
	 * info.id is the row's _id as CursorAdapter reports it, and each action builds the note URI
	 * from it. Edit and a share with a cursor return true; delete breaks out and returns false.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		if (Config.V)
			Log.v(TAG, ".onContextItemSelected");

		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			if (getActivity() instanceof NotesActivity) {
				((NotesActivity)getActivity()).startCloudSyncTimer();
			} else if (getActivity() instanceof NotesMultiPaneActivity) {
				((NotesMultiPaneActivity)getActivity()).startCloudSyncTimer();
			}
			
			return false;
		}
		switch (item.getItemId()) {
		case MENU_ITEM_EDIT: {
			Intent editNoteIntent;
			
			if (Config.V)
				Log.v(TAG, ".onContextItemSelected EDIT " + info.id);		    

			editNoteIntent = new Intent(Intent.ACTION_EDIT,
					NotesContract.Notes.buildNoteUri(Long.toString(info.id)));

			getActivity().startActivity(editNoteIntent);
			return true;
		}
		case MENU_ITEM_DELETE: {
			if (Config.V)
				Log.v(TAG, ".onOptionsItemSelected DELETE");

			// The title is read from the list row and passed to UIUtils.deleteNote with the note
			// URI.
			Cursor cursor = (Cursor) mAdapter.getItem(info.position);
			UIUtils.deleteNote((BaseActivity) getActivity(),
					NotesContract.Notes.buildNoteUri(Long.toString(info.id)),
					cursor.getString(NotesQuery.TITLE), false);
			break;

		}
		case MENU_ITEM_SHARE: {

			// managedQuery gives the cursor to the activity to manage, so it is not closed here.
			Cursor cursor = getActivity().managedQuery(NotesContract.Notes
					        .buildNoteUri(Long.toString(info.id)),
			new String[] { "title",
				       "noteBody" }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					// The subject is the fliq_note string followed by the title, and the text is
					// the note body (column 1).
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.fliq_note)+cursor.getString(0));
					emailIntent.putExtra(Intent.EXTRA_TEXT, cursor.getString(1));
					
					startActivity(Intent.createChooser(emailIntent,
							getResources().getString(R.string.send_note)));
				}
				if (getActivity() instanceof NotesActivity) {
					((NotesActivity)getActivity()).startCloudSyncTimer();
				} else if (getActivity() instanceof NotesMultiPaneActivity) {
					((NotesMultiPaneActivity)getActivity()).startCloudSyncTimer();
				}
				return true;
			}
		}
		}

		return false;
	}

	/**
	 * Context menu item IDs checked by onContextItemSelected.
	 */
	private static final int MENU_ITEM_EDIT = 1;
	private static final int MENU_ITEM_DELETE = 2;
	private static final int MENU_ITEM_SHARE = 3;
	/**
	 * Sort setting read in onResume; it picks both the query order and the subtitle each note row
	 * shows.
	 */
	private int mCurrentSortSetting;

	/**
	 * Builds the ORDER BY text. Every order ends with a title key: the title, or when it is empty
	 * (NULLIF turns '' into NULL) a prefix of the body, compared case-insensitively. Searches
	 * always put modificationDate DESC first, whatever the setting; the category order sorts by
	 * category name ascending.
	 */
	private String getSortString(boolean isQueryingForSearch) {
		String sortString = "";

		if (isQueryingForSearch) {
			sortString += "modificationDate DESC,";
			sortString += "COALESCE(NULLIF(notes.title,''),substr(notes.noteBody,0,40)) COLLATE NOCASE ASC";
		} else {
			switch (mCurrentSortSetting) {
			case SettingsActivity.SORT_BY_CATEGORY:
				sortString += "categories.category,";
				sortString += "COALESCE(NULLIF(notes.title,''),substr(notes.noteBody,0,40)) COLLATE NOCASE ASC";
				break;
			case SettingsActivity.SORT_BY_MODIFICATION_DATE:
				sortString += "modificationDate DESC,";
				sortString += "COALESCE(NULLIF(notes.title,''),substr(notes.noteBody,0,40)) COLLATE NOCASE ASC";
				break;
			case SettingsActivity.SORT_BY_CREATION_DATE:
				sortString += "creationDate DESC,";
				sortString += "COALESCE(NULLIF(notes.title,''),substr(notes.noteBody,0,40)) COLLATE NOCASE ASC";
				break;
			default:
				sortString += "COALESCE(NULLIF(notes.title,''),substr(notes.noteBody,0,40)) COLLATE NOCASE ASC";
				break;
			}
		}
		return sortString;
	}

	/**
	 * {@link android.widget.CursorAdapter} that renders a {@link NotesQuery}.
	 */
	private class NotesAdapter extends CursorAdapter {
		public NotesAdapter(Context context) {
			super(context, null);
		}

		/** {@inheritDoc} */
		public View newView(Context context, Cursor cursor, ViewGroup parent) {			
			// Inflated without attaching to parent, since the list adds the row itself.
			return getActivity().getLayoutInflater().inflate(R.layout.list_item_note,
					parent, false);
		}

		/** {@inheritDoc} */
		public void bindView(View view, Context context, Cursor cursor) {
			TextView titleView = (TextView) view.findViewById(R.id.note_list_title);
			TextView subtitleView = (TextView) view.findViewById(R.id.note_list_subtitle);
			
			// Text size comes from settings at each bind; the subtitle is three quarters of it, so
			// 16 gives 12.
			float textSize = SettingsActivity.getTextSizeList(getActivity());
			titleView.setTextSize(textSize);
			subtitleView.setTextSize((float)(textSize*.75));
		
			titleView.setText(cursor.getString(NotesQuery.TITLE));

			String createString = cursor.getString(NotesQuery.CREATION_DATE);
			String modString = cursor.getString(NotesQuery.MODIFICATION_DATE);
			String categoryString = cursor.getString(NotesQuery.CATEGORY_NAME);
			String subtitleString = "";

			// The subtitle follows the sort: creation date, category name, or by default
			// modification date.
			if (mCurrentSortSetting == SettingsActivity.SORT_BY_CREATION_DATE) {
				subtitleString =UIUtils.noteDateToString(getActivity(), createString);
			} else if (mCurrentSortSetting == SettingsActivity.SORT_BY_CATEGORY) {
				if ((categoryString == null) || (categoryString.length() == 0)) {
					subtitleString = "("+getActivity().getText(R.string.unfiled)+")";
					// Typeface is set in both branches because rows are recycled and would keep
					// the previous row's style.
					subtitleView.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
				} else {
					subtitleString = categoryString;
					subtitleView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				}
			} else {
				subtitleString = UIUtils.noteDateToString(getActivity(), modString);
			}

			if (subtitleView != null)
				subtitleView.setText(subtitleString);

			boolean isStarred;
			if (cursor.getInt(NotesQuery.STARRED) != 0) {
				isStarred = true;
			} else {
				isStarred = false;
			}

			// display star indicator if starred
			View statusIndicator = view.findViewById(R.id.star_button);
			// INVISIBLE keeps the star's space so titles stay aligned whether or not a note is
			// starred.
			statusIndicator.setVisibility(isStarred ? View.VISIBLE
					: View.INVISIBLE);

			String categoryUuid = cursor.getString(NotesQuery.CATEGORY_UUID);
			String colorStr = cursor.getString(NotesQuery.CATEGORY_COLOR);
			
			View colorView = view.findViewById(R.id.category_chip);
			
			try {
				// Category "0" (unfiled) uses the settings colour, others their own colour, and
				// DKGRAY otherwise; any exception, such as a null UUID or an unparseable colour,
				// also falls back to DKGRAY.
				if (categoryUuid.matches("0")) {
				    colorView.setBackgroundDrawable(Utilities.getColorChip(Color.parseColor(SettingsActivity.getUnfiledColor(getActivity()))));
				} else if ((colorStr != null) && (colorStr.length() > 0)) {
					colorView.setBackgroundDrawable(Utilities.getColorChip(Color.parseColor(colorStr)));
				} else {
					colorView.setBackgroundDrawable(Utilities.getColorChip(Color.DKGRAY));
				}
			} catch(Exception e) {
				colorView.setBackgroundDrawable(Utilities.getColorChip(Color.DKGRAY));
			}
		}
	}

	/**
	 * {@link android.widget.CursorAdapter} that renders a {@link SearchQuery}.
	 */
	private class SearchAdapter extends CursorAdapter {
		/**
		 * Search rows show a styled snippet as subtitle and hide the category chip, since the
		 * search projection has no category data.
		 */
		public SearchAdapter(Context context) {
			super(context, null);
		}

		/** {@inheritDoc} */
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return getActivity().getLayoutInflater().inflate(R.layout.list_item_search,
					parent, false);
		}

		/** {@inheritDoc} */
		public void bindView(View view, Context context, Cursor cursor) {
			TextView titleView = (TextView) view.findViewById(R.id.note_list_title);
			TextView subtitleView = (TextView) view.findViewById(R.id.note_list_subtitle);

			float textSize = SettingsActivity.getTextSizeList(getActivity());
			titleView.setTextSize(textSize);
			subtitleView.setTextSize((float)(textSize*.75));
			
			titleView.setText(cursor.getString(SearchQuery.TITLE));
			String subtitleString = cursor.getString(SearchQuery.SEARCH_SNIPPET);

			// The snippet goes through UIUtils.buildStyledSnippet before display.
			Spannable str = UIUtils.buildStyledSnippet(subtitleString);
			if (subtitleView != null)
				subtitleView.setText(str);

			View colorView = view.findViewById(R.id.category_chip);
			colorView.setVisibility(View.INVISIBLE);
		}
	}

	
	/**
	 * Runs mDoCheckNoteDetail after a delay; created in onCreate.
	 */
	private Handler mNDHandler = null;
    	/**
    	 * Removes any further pending copy of itself, then in multi-pane activities closes the
    	 * displayed note if no note-edit ID is saved any more and clears the record. Any exception
    	 * is dropped.
    	 */
    	private Runnable mDoCheckNoteDetail = new Runnable() {
	    public void run() {
		mNDHandler.removeCallbacks(mDoCheckNoteDetail);

		try {
		    if (getActivity() != null) {
			String uriStr = SettingsActivity.getNoteEditID(getActivity());

			if (getActivity() instanceof BaseMultiPaneActivity) {
			    if (uriStr.equals("")) {
				String currID = UIUtils.getCurrentlyDisplayedNoteId(getActivity());
				if ((currID != null) && (!currID.equalsIgnoreCase("all"))) {
				    ((BaseActivity)getActivity()).closeActivityOrFragment(new Intent(Intent.ACTION_VIEW, NotesContract.Notes.buildNoteUri(currID)));
				    UIUtils.setCurrentlyDisplayedNoteId(getActivity(), null);
				}
			    }
			}
		    }
		} catch (Exception e) {
		}
	    }
	};

	/**
	 * The Handler is built when the fragment is created, so onChange runs on that thread's looper;
	 * it requeries the shown cursor only while it is still open.
	 */
	private ContentObserver mNoteChangesObserver = new ContentObserver(new Handler()) {
	    public void onChange(boolean selfChanged) {
		if (Config.V)
		    Log.v(TAG, ".onChange selfChange="+selfChanged);

		if (mCursor != null && !mCursor.isClosed()) {
		    mCursor.requery();
		} 
	    }
	};
	
}
