package com.lorririo.fliqnotes.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lorririo.fliqnotes.FliqNotesApp;
import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.tablet.CategoryIndicatorFragment;
import com.lorririo.fliqnotes.ui.tablet.NotesMultiPaneActivity;
import com.lorririo.provider.NotesContract;
import com.lorririo.test.Config;
import com.lorririo.util.ActivityHelper;
import com.lorririo.util.NotifyingAsyncQueryHandler;
import com.lorririo.util.UIUtils;

// This is essentially a list of spinner objects, except that edit mode objects are not spinners

public class CategoriesFragment extends SherlockListFragment implements NotifyingAsyncQueryHandler.AsyncQueryListener {

	private static final String TAG = "CategoriesFragment";

	private NotifyingAsyncQueryHandler mHandler;

	private CategoriesAdapter mAdapter;

	private Cursor mCursor = null;
	
	private int mCategoryMode;
	
	private static final int MENU_ITEM_EDIT = 1;
	private static final int MENU_ITEM_DELETE = 2;
	
	// Intent information from the activity that created us, that tells us 
	// whether we're in category view, edit category, or set note category.
	private String mIntentAction;
	private String mEditedNoteId;
	private String mEditedNoteCategory;
	private Uri mUri = null;
	
	private ContentObserver mCategoryChangesObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			if (mCursor != null) {
				mCursor.requery();

			}
		}
	};
	
	public CategoriesFragment() {
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Config.V) Log.v(TAG, ".onCreate");

		super.onCreate(savedInstanceState);
		
		Intent intent =
				BaseActivity.fragmentArgumentsToIntent(getArguments());
		
		mUri = intent.getData();
		
		if (Config.D) Log.d(TAG, ".onCreate intent " + intent.toString());
		
		// Default to category view
		mCategoryMode = CategoriesAdapter.MODE_CATEGORY_FILTER;
		// The arguments must carry an action, because it is compared with equals() here and in
		// onCreateOptionsMenu and onQueryComplete.
		mIntentAction = intent.getAction();
		
		// If PICK then we're getting a request to set the category of a note, in effect like a spinner
		// So show the note's current category highlighted in the list.
		
		// Find the action and set the category mode
		if (mIntentAction.equals(Intent.ACTION_PICK)) {
			// Mode 3 is PICK, setting one note's category. The note id and its current category
			// come from the "_id" and "category" extras; the id is used later in the update URI.
			mCategoryMode = CategoriesAdapter.MODE_CATEGORY_SELECTOR;
			mEditedNoteId = intent.getStringExtra("_id");
			mEditedNoteCategory = intent.getStringExtra("category");
		}
		// If EDIT then we're being asked to edit the category list
		else if (mIntentAction.equals(Intent.ACTION_EDIT)) {
			// show category modify layout
			ActivityHelper activityHelper = ((BaseActivity) getActivity())
					.getActivityHelper();
			activityHelper.setActionBarTitle(getResources().getString(
					R.string.category_editor));
			
			mCategoryMode = CategoriesAdapter.MODE_CATEGORY_EDITOR;
		}

		// Configure the adaptor with the view mode
		mAdapter = new CategoriesAdapter(getActivity(),mCategoryMode);

		setListAdapter(mAdapter);

		mHandler = new NotifyingAsyncQueryHandler(getActivity()
				.getContentResolver(), this);

		// Indicate that we provide a menu of our own options
		setHasOptionsMenu(true);
		
		// The adapter and handler above belong to this activity, so the fragment is not retained:
		// a configuration change creates it again for the new activity.
		setRetainInstance(false);
	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListFragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (Config.V) Log.v(TAG, ".onCreateView");
		// The root is inflated without a parent, so it gets no layout params from a container and
		// needs the full-size params set below.
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_list_with_spinner, null);

		// The root is inflated without a parent, so give it full-size layout params
		root.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return root;
	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListFragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		if (Config.V) Log.v(TAG, ".onActivityCreated");

		super.onActivityCreated(savedInstanceState);

		// TODO: move this to the layout file as
		// android:choiceMode="singleChoice"
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// The context menu exists only in edit mode (2), so the positions in onCreateContextMenu
		// and onContextItemSelected follow the edit-mode layout, with row 0 as Unfiled.
		if (mCategoryMode == CategoriesAdapter.MODE_CATEGORY_EDITOR) {
			// The action bar of a recreated activity exists only now
			((BaseActivity) getActivity()).getActivityHelper().setActionBarTitle(R.string.category_editor);
			// Register to receive the context menu erase category option
			registerForContextMenu(getListView());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListFragment#onResume()
	 */
	@Override
	public void onResume() {
		if (Config.V) Log.v(TAG, ".onResume");

		super.onResume();

		// The observer watches the whole notes URI tree, including descendants, so any note or
		// category change requeries the list. It is registered here and unregistered in onPause,
		// so it only fires while the fragment is resumed.
		getActivity().getContentResolver().registerContentObserver(
				NotesContract.Notes.CONTENT_URI, true, mCategoryChangesObserver);

		mHandler.startQuery(mUri,
				CategoriesAdapter.CategoriesQuery.PROJECTION, null, null,
				"category ASC");
	}

	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListFragment#onPause()
	 */
	@Override
	public void onPause() {
		if (Config.V) Log.v(TAG, ".onPause");
		super.onPause();

		// The cursor is closed on pause and set to null, so the observer's requery does nothing
		// until onResume starts a fresh query and onQueryComplete installs its result.
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}

		getActivity().getContentResolver().unregisterContentObserver(
				mCategoryChangesObserver);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if (Config.V) Log.v(TAG, ".onCreateOptionsMenu");

		// Menu items are added only in edit mode; the other modes add no options of their own.
		if (mIntentAction.equals(Intent.ACTION_EDIT)) {
			int menuLayout;
			// Set different layouts for dark or light menus.
			if (((BaseActivity) getActivity()).mOriginalTheme.equals("light"))
				menuLayout = R.menu.category_menu_items_light;
			else
				// default to dark
				menuLayout = R.menu.category_menu_items_dark;
			
			((BaseActivity) getActivity()).getSupportMenuInflater().inflate(menuLayout, menu);

			MenuItem mi;
			
			// Hide the categories and add new notes options from the action bar
			mi = menu.findItem(R.id.menu_categories);
			if (mi != null) { mi.setVisible(false); }
			mi = menu.findItem(R.id.menu_add_note);
			if (mi != null) { mi.setVisible(false); }
			
			mi = menu.findItem(R.id.menu_cloud_services);
			// Cloud services stays visible only while cloud sync is off.
			if (FliqNotesApp.isCloudSyncEnabled(getActivity())) {
				// Cloud sync is enabled so hide the cloud services option from the Action Bar
				if (mi != null) { mi.setVisible(false); }
			} else {
				if (mi != null) { mi.setVisible(true); }
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (Config.V) Log.v(TAG, ".onOptionsItemSelected " + item.getTitle());

		// Forward on to the main activity
		return super.onOptionsItemSelected(item);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lorririo.util.NotifyingAsyncQueryHandler.AsyncQueryListener#onQueryComplete(int,
	 * java.lang.Object, android.database.Cursor)
	 */
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		
		if (Config.V) Log.v(TAG, ".onQueryComplete");

		// A query can finish after the fragment has been detached; without an activity there is no
		// list to update, and the cursor is closed.
		if (getActivity() == null) {
			cursor.close();
			return;
		}

		// A new query result replaces the old cursor, so the old one is closed here. Otherwise
		// every resume or requery would leave an open cursor behind.
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}

		// Create a cursor local to this class.
		mCursor = cursor;
		// The adapter is handed the cursor already moved to the first row; the PICK loop below
		// moves this same cursor and leaves it on the matched row or past the end.
		mCursor.moveToFirst();

		mAdapter.changeCursor(mCursor);
		
		// In PICK mode the note's current category is found by comparing column 2 with the
		// "category" extra, then checked and scrolled to. Only the first match is used.
		if (mIntentAction.equals(Intent.ACTION_PICK)) {
			if (Config.V) Log.v(TAG, ".onQueryComplete - setting category");
			
			if (cursor.moveToFirst()) {
				do {
					// Compare the categories corresponding to the note we got called with,
					// so we can pre check and highlight the right category.
					if (cursor.getString(CategoriesAdapter.CategoriesQuery.CATEGORY_UUID).equals(
							mEditedNoteCategory)) {
						if (Config.V) Log.v(TAG, ".onQueryComplete: " + cursor.getPosition());
						// The list shows Unfiled above the cursor rows.
						getListView().setItemChecked(cursor.getPosition() + 1, true);
						getListView().setSelection(cursor.getPosition() + 1);
						break;
					}
				} while (cursor.moveToNext());
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.actionbarsherlock.app.SherlockListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	public void onListItemClick(ListView listview, View view, int position,
			long id) {
		if (Config.V) Log.v(TAG, ".onItemClick position=" + position);

		// Modes: 1 filters notes by category, 2 edits the category list, 3 sets the edited note's
		// category. Any other value ignores the click.
		switch (mCategoryMode) {
		case CategoriesAdapter.MODE_CATEGORY_FILTER:
			listItemClickAsCategoryFilter(position);
			break;
		case CategoriesAdapter.MODE_CATEGORY_EDITOR:
			listItemClickAsEditCategory(position);
			break;
		case CategoriesAdapter.MODE_CATEGORY_SELECTOR:
			listItemClickAsSetNoteCategory(position);
			break;
		}
	}

	//
	// User touched an item in the list when we're in category view mode
	//
	// Send out a new VIEW intent with the appropriate category.
	//
	private void listItemClickAsCategoryFilter(int position) {

		if (Config.V) Log.v(TAG, ".listItemClickAsCategoryFilter position=" + position);

		// Determine category ID for clicked item.
		
		String categoryId;
		
		Cursor cursor = (Cursor) mAdapter.getItem(position);
		
		// In view mode the first three rows are fixed entries: 0 is all notes, 1 is starred, 2 is
		// unfiled ("0"). Real categories start at row 3 and take their id from column 2.
		if (position == CategoriesAdapter.ALL_ITEM_POSITION) {
			categoryId = "all";
		} else if (position == CategoriesAdapter.STARRED_ITEM_POSITION) {
			categoryId = "starred";
		} else if (position == CategoriesAdapter.UNFILED_ITEM_POSITION) {
			categoryId = "0";
		} else {
			// Not "All Notes", "Starred Notes", or "Unfiled Notes", must be a category.
			categoryId = (cursor != null) ? cursor.getString(CategoriesAdapter.CategoriesQuery.CATEGORY_UUID)
					: "all";
		}

		// Remember last used ID from this list
		UIUtils.setLastUsedCategoryID(getActivity(), categoryId);

		if (Config.D) Log.d(TAG, ".listItemClickAsCategoryFilter categoryId="
				+ categoryId);

		// Now build the URI for the chosen category.
		Uri categoryUri = NotesContract.Categories.buildCategoryUri(categoryId);
		
		if (Config.D) Log.d(TAG, ".listItemClickAsCategoryFilter categoryUri="
				+ categoryUri);
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		
		// Pass both the category URI as an extra and the category's notes URI as data
		intent.putExtra("com.lorririo.fliqnotes.extra.CATEGORY", categoryUri);
		
		if (Config.D) Log.d(TAG, ".listItemClickAsCategoryFilter notesUri="
				+ NotesContract.Categories.buildNotesUri(categoryId));

		intent.setData(NotesContract.Categories.buildNotesUri(categoryId));

		// Notify the containing activity that we have a new Intent to go with
		((BaseActivity) getActivity()).openActivityOrFragment(intent);
	}

	//
	// User touched an item in the list when we're in edit category mode
	//
	// Send out an EDIT intent for the appropriate category.
	//
	private void listItemClickAsEditCategory(int position) {

		if (Config.V) Log.v(TAG, ".listItemClickAsEditCategory position=" + position);

		// Determine category ID for clicked item.
		
		String categoryId;
		
		// In edit and pick modes only row 0 is fixed, the unfiled category with id "0". Every
		// other row reads its id from column 2, its name from column 1 and its color from column
		// 3.
		if (position == 0) {
			// Position 0 is the "Unfiled" category
			categoryId = "0";
		} else {
			Cursor cursor = (Cursor) mAdapter.getItem(position);
			categoryId = cursor.getString(CategoriesAdapter.CategoriesQuery.CATEGORY_UUID);
		}

		if (Config.D) Log.d(TAG, ".listItemClickAsEditCategory categoryId="
				+ categoryId);

		// Make the selected category view highlighted
		getListView().setItemChecked(position, true);
		getListView().setSelection(position);

		// Now build the URI for the chosen category.
		Uri categoryUri = NotesContract.Categories.buildCategoryUri(categoryId);
		
		Intent intent = new Intent(Intent.ACTION_EDIT).setData(categoryUri);

		((BaseActivity) getActivity()).startActivity(intent);
	}

	//
	// User touched an item in the list when we're in set note category mode
	//
	// Swap out CategoriesFragment for CategoryIndicatorFragment in the NotesMultiPaneActivity
	//
	// Update the note's row in the database with the new category.
	//
	private void listItemClickAsSetNoteCategory(int position) {

		if (Config.V) Log.v(TAG, ".listItemClickAsSetNoteCategory position=" + position);

		// Determine category ID for clicked item.
		
		String categoryId;
		String categoryName;
		String categoryColor;
		
		if (position == 0) {
			categoryId = "0";
			categoryName = getActivity().getResources().getString(R.string.unfiled);
			categoryColor = SettingsActivity.getUnfiledColor(getActivity());
		} else {
			Cursor cursor = (Cursor) mAdapter.getItem(position);
			categoryId = cursor.getString(CategoriesAdapter.CategoriesQuery.CATEGORY_UUID);
			categoryName = cursor.getString(CategoriesAdapter.CategoriesQuery.CATEGORY_NAME);
			categoryColor = cursor.getString(CategoriesAdapter.CategoriesQuery.CATEGORY_COLOR);
		}

		if (Config.D) Log.d(TAG, ".listItemClickAsSetNoteCategory categoryId="
				+ categoryId);

		// The indicator swap happens only in the multi-pane activity. The database update below
		// runs in every case.
		if (getActivity() instanceof NotesMultiPaneActivity) {
			
			Intent intent;
			
			// Replace the CategoryFragment with the CategoryIndicatorFragment
			intent = new Intent(getActivity(),CategoryIndicatorFragment.class);
			intent.putExtra("category", categoryName);
			intent.putExtra("color", categoryColor);
			
			((BaseActivity) getActivity()).swapFragment(intent);
		}

		ContentValues values = new ContentValues();
		values.put("category", categoryId);
		// The update runs asynchronously and writes only the category column of the note picked in
		// onCreate.
		mHandler.startUpdate(NotesContract.Notes.buildNoteUri(mEditedNoteId), values);
		
		// Make the selected category view highlighted
		getListView().setItemChecked(position, true);
		getListView().setSelection(position);
	}

	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (Config.V) Log.e(TAG, ".onCreateContextMenu");

		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}
		
		// ContextMenu.add(int groupId, int itemId, int order, int titleRes)
		
		// Position 0 is the "Unfiled" category, which can only be edited.
		// Everything else is a category from the DB that can also be deleted.
		
		if (info.position == 0) {
			menu.setHeaderTitle(R.string.unfiled);
			menu.add(0, MENU_ITEM_EDIT, 0, R.string.description_edit);
		} else {
			Cursor cursor = (Cursor) mAdapter.getItem(info.position);
			menu.setHeaderTitle(cursor.getString(CategoriesAdapter.CategoriesQuery.CATEGORY_NAME));
			// Not an "Unfiled" category so show the options
			menu.add(0, MENU_ITEM_EDIT, 0, R.string.description_edit);
			menu.add(0, MENU_ITEM_DELETE, 0, R.string.description_delete);
		}
	}
	/*
	 * (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		if (Config.V) Log.e(TAG, ".onContextItemSelected");

		Intent intent;
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return false;
		}

		Cursor cursor; 
		
		switch (item.getItemId()) {
		case MENU_ITEM_EDIT:
			if (Config.V) Log.v(TAG, ".onContextItemSelected EDIT "
					+ info.id);
			
			Uri categoryUri;
			
			// Row 0 edits the unfiled category "0"; other rows edit the category in column 2 of
			// their row.
			if (info.position == 0) {
				categoryUri = NotesContract.Categories
						.buildCategoryUri("0");
			} else {
				cursor = (Cursor) mAdapter.getItem(info.position);
				categoryUri = NotesContract.Categories
						.buildCategoryUri(cursor
								.getString(CategoriesAdapter.CategoriesQuery.CATEGORY_UUID));
			}
			
			intent = new Intent(Intent.ACTION_EDIT, categoryUri);

			((BaseActivity) getActivity()).openActivityOrFragment(intent);
			return true;
			
		case MENU_ITEM_DELETE:
			if (Config.V) Log.v(TAG, ".onOptionsItemSelected DELETE "
					+ info.id);

			// Delete is only offered for rows after 0, so this row always comes from the database
			// cursor.
			cursor = (Cursor) mAdapter.getItem(info.position);

			UIUtils.deleteCategory((BaseActivity) getActivity(),
							NotesContract.Categories.buildCategoryUri(cursor
									.getString(CategoriesAdapter.CategoriesQuery.CATEGORY_UUID)),
							cursor.getString(CategoriesAdapter.CategoriesQuery.CATEGORY_NAME),
							false);
			return true;
		}

		return false;
	}
}
