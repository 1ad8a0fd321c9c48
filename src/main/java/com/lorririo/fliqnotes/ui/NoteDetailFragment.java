/*
 * Shows one stored note and lets the user star it, move it to another category, share it, delete
 * it or open it for editing. onCreate turns the fragment arguments back into an intent and reads
 * the note URI and flags from it. onActivityCreated builds the async query handler and the editor
 * handler, but only when a note URI exists. Each onResume starts a chain of queries: the note
 * query, when it completes, starts a query for the note's category. That completion colors the
 * action bar and starts a query for all categories, whose completion builds the category picker.
 * The star toggle and the picker write changes back through async updates on the same handler.
 */
package com.lorririo.fliqnotes.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lorririo.fliqnotes.FliqNotesApp;
import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.tablet.CategoriesDropdownFragment;
import com.lorririo.fliqnotes.ui.tablet.CategoryIndicatorFragment;
import com.lorririo.fliqnotes.ui.tablet.NotesMultiPaneActivity;
import com.lorririo.fliqnotes.ui.widget.QuickAction;
import com.lorririo.provider.NotesContract;
import com.lorririo.test.Config;
import com.lorririo.util.ActionItem;
import com.lorririo.util.ActivityHelper;
import com.lorririo.util.FractionalTouchDelegate;
import com.lorririo.util.NotifyingAsyncQueryHandler;
import com.lorririo.util.UIUtils;

/**
 * Displays notes details
 */
public class NoteDetailFragment extends SherlockFragment implements
		NotifyingAsyncQueryHandler.AsyncQueryListener, CompoundButton.OnCheckedChangeListener {

	/**
	 * Intent extra holding a category Uri; resolveCategoryUri uses it in preference to the
	 * category directory built from the note id.
	 */
	public static final String EXTRA_CATEGORY = "com.lorririo.fliqnotes.extra.CATEGORY";

	private Uri mNoteUri;
	private String mNoteId;

	private TextView mTitle;
	private TextView mSubtitle;
	private TextView mNoteBody;
	private CompoundButton mStarred;
	private ViewGroup mRootView;

	private NotifyingAsyncQueryHandler mHandler;

	private Uri mCategoryUri;
	/**
	 * Rows of the all-categories query, kept open so the picker's click handler can read the row
	 * for the chosen position; closed and nulled in onPause, and set again when the query chain
	 * finishes after the next onResume.
	 */
	private Cursor mCategoryCursor;

	/**
	 * Picker rebuilt on each all-categories result: position 0 adds a category, position 1 is
	 * unfiled, and positions 2 and up follow the rows of mCategoryCursor in order.
	 */
	private QuickAction mCategoryAction;

	// Whether to finish the hosting activity when this fragment is destroyed.
	private boolean mCloseWhenDone = false;

	private String mTitleString;

	private static final String TAG = "NoteDetailFragment";

    /**
     * Opening the editor is delayed and any other pending request is removed
     * when it runs, so a double tap brings up only one note edit activity.
     */
    private Handler mNoteEditorHandler = null;
    private Runnable mOpenNoteEditor = new Runnable() {
    	public void run() {
            // For example, taps at 0 ms and 100 ms queue runs at 200 ms and 300 ms; the run at 200
            // ms removes the one at 300 ms.
            mNoteEditorHandler.removeCallbacks(mOpenNoteEditor);
            if (Config.D) Log.d(TAG, ".mOpenNoteEditor");
     	    Intent noteDetailIntent = new Intent(Intent.ACTION_EDIT, mNoteUri);

     	    getActivity().startActivity(noteDetailIntent);
    	}
    };

	/**
	 * Column indices match the PROJECTION order; the two tokens let onQueryComplete tell the
	 * single-category lookup from the all-categories lookup.
	 */
	private interface CategoryQuery {
		String[] PROJECTION = { "category", "color", "uuid" };

		int CATEGORY_NAME = 0;
		int CATEGORY_COLOR = 1;
		int CATEGORY_UUID = 2;

		int _NOTE_TOKEN = 0x2;
		int _ALL_TOKEN = 0x3;
	}

	/**
	 * Indices start at 1 because creationDate sits at column 0 and is fetched but never read.
	 */
	private interface NotesQuery {
		String[] PROJECTION = { "creationDate", "modificationDate",
				"title", "noteBody", "starred", "category" };

		/**
		 * Kept distinct from the category tokens 0x2 and 0x3 so onQueryComplete can route each
		 * result.
		 */
		int _TOKEN = 0x1;

		int MODIFICATION_DATE = 0x1;
		int TITLE = 0x2;
		int BODY = 0x3;
		int STARRED = 0x4;
		int CATEGORY = 0x5;
	}

	public NoteDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (Config.V) Log.v(TAG, ".onCreate");
		super.onCreate(savedInstanceState);

		// Handle argument from starting this fragment
		Bundle arguments = getArguments();
		// The arguments are turned back into an intent, so the note URI is its data and the flags
		// are its extras.
		Intent intent = BaseActivity.fragmentArgumentsToIntent(arguments);
		mNoteUri = intent.getData();
		mNoteId = NotesContract.Notes.getNoteId(mNoteUri);
		mCategoryUri = resolveCategoryUri(intent);

		if (Config.D) Log.d(TAG, ".onCreate note: "+mNoteUri);
		if (Config.D) Log.d(TAG, ".onCreate category: "+mCategoryUri);

		// When true, onDestroy finishes the hosting activity.
		mCloseWhenDone = intent.getBooleanExtra(
				"com.lorririo.fliqnotes.extra.CLOSE_WHEN_DONE", false);

		// The options menu and instance retention are only set up when there is a note to show.
		if (mNoteUri != null) {
			setHasOptionsMenu(true);
			// A retained instance keeps its fields when the activity is recreated, and onCreate
			// and onDestroy are not called again for it.
			setRetainInstance(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
        setTextSizes();
		// Re-querying on every resume makes the view match the stored note each time the fragment
		// returns to the foreground.
		mHandler.startQuery(NotesQuery._TOKEN, mNoteUri, NotesQuery.PROJECTION);
		mStarred.requestFocus();
	}

	/**
	 * Cancel a pending editor launch and release the category cursor
	 */
	@Override
	public void onPause() {
		super.onPause();

		// The handler is null when no note URI was given, since onActivityCreated only creates it
		// then.
		if (mNoteEditorHandler != null) {
			mNoteEditorHandler.removeCallbacks(mOpenNoteEditor);
		}

		// The next onResume rebuilds the cursor through the query chain, so the picker gets fresh
		// rows.
		if (mCategoryCursor != null) {
			mCategoryCursor.close();
			mCategoryCursor = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Because the instance may be retained, this runs only when the fragment is finally
		// destroyed, not on a configuration change.
		if (mCloseWhenDone)
			getActivity().finish();

	}

	/**
	 * Create the query handler and the note editor handler
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (mNoteUri != null) {
			// Both handlers are created here rather than in onCreate because the content resolver
			// is taken from the attached activity.
			mHandler = new NotifyingAsyncQueryHandler(getActivity()
					.getContentResolver(), this);
            mNoteEditorHandler = new Handler();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (Config.V) Log.v(TAG, ".onCreateView");
		mRootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_note_detail, null);

		mTitle = (TextView) mRootView.findViewById(R.id.note_title);
		mTitle.setClickable(true);
		mTitle.setFocusable(true);
		// Returning false lets the normal click and focus handling run as well. The editor is only
		// queued on ACTION_UP and only while the activity is not finishing.
		mTitle.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (!getActivity().isFinishing()) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						// Clear previous note and open new note
                        SettingsActivity.setNoteEditID(NoteDetailFragment.this.getActivity(), "");
                        mNoteEditorHandler.postDelayed(mOpenNoteEditor, 200);
						break;
					}
				}
				return false;
			}
		});

		mSubtitle = (TextView) mRootView.findViewById(R.id.note_subtitle);

		mStarred = (CompoundButton) mRootView.findViewById(R.id.star_button);
		mStarred.setFocusable(true);
		mStarred.setClickable(true);

		// Expand the star hot spot area
		View header = mRootView.findViewById(R.id.header_note);
		FractionalTouchDelegate.setupDelegate(header, mStarred, new RectF(0.6f,
				0f, 1f, 0.8f));

		mNoteBody = (TextView) mRootView.findViewById(R.id.note_body);
		mNoteBody.setClickable(true);
		mNoteBody.setFocusable(true);
		// Same behaviour as the title: a tap on the body also queues the editor.
		mNoteBody.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (!getActivity().isFinishing()) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						// Clear previous note and open new note
						SettingsActivity.setNoteEditID(NoteDetailFragment.this.getActivity(), "");
						mNoteEditorHandler.postDelayed(mOpenNoteEditor, 200);
						break;
					}
				}
				return false;
			}
		});

		return mRootView;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (Config.V) Log.e(TAG, ".onCreateContextMenu");
		// An empty title falls back to the untitled string for the menu header.
		String name = mTitle.getText().toString();
		if (name != null && name.length() > 0) {
			menu.setHeaderTitle(name);
		} else {
			menu.setHeaderTitle(R.string.note_title_untitled);
		}
		// Ids 1 to 3 are declared at the end of the class; onContextItemSelected acts only on the
		// share id and returns false for the others.
		menu.add(0, MENU_ITEM_EDIT, 0, R.string.description_edit);
		menu.add(0, MENU_ITEM_DELETE, 0, R.string.description_delete);
		menu.add(0, MENU_ITEM_SHARE, 0, R.string.description_share);

		// These items are hidden only if they happen to be in this menu.
		MenuItem addItem = (MenuItem) menu.findItem(R.id.menu_add_note);
		if (addItem != null) {
			addItem.setVisible(false);
		}

		MenuItem editItem = (MenuItem) menu.findItem(R.id.menu_edit);
		if (editItem != null) {
			editItem.setVisible(false);
		}

		MenuItem searchItem = (MenuItem) menu.findItem(R.id.menu_search);
		if (searchItem != null) {
			searchItem.setVisible(false);
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		if (Config.V) Log.e(TAG, ".onContextItemSelected");
		boolean retValue = false;

		switch (item.getItemId()) {
		case MENU_ITEM_SHARE: {
			if (Config.V) Log.v(TAG, ".onOptionsItemSelected SHARE");
			String name = mTitle.getText().toString();
			if (name == null || name.length() == 0) {
				name = getActivity().getResources().getString(
						R.string.note_title_untitled);
			}

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					getResources().getString(R.string.fliq_note) + name);
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, mNoteBody
					.getText().toString());
			startActivity(Intent.createChooser(shareIntent, getResources()
					.getString(R.string.send_note)));
			return true;
		}
		}
		return retValue;
	}

	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// A query can come back after the fragment has been detached; its cursor is closed.
		if (getActivity() == null) {
			cursor.close();
			return;
		}

		if (Config.V) Log.v(TAG, ".onQueryComplete");
		// Results are routed by the token passed to startQuery; a result with any other token only
		// has its cursor closed.
		if (token == NotesQuery._TOKEN) {
			onNoteQueryComplete(cursor);
		} else if (token == CategoryQuery._NOTE_TOKEN) {
			onCategoryQueryComplete(cursor);
		} else if (token == CategoryQuery._ALL_TOKEN) {
			onAllCategoriesQueryComplete(cursor);
		} else {
			cursor.close();
		}
	}

    /**
     * Sizes derive from the note text-size setting. For example, with a setting of 16, the title
     * is 24 on a Honeycomb tablet or Nook Color and 16 elsewhere, and the subtitle is 12.8.
     */
    private void setTextSizes() {
        float ns = SettingsActivity.getTextSizeNote(getActivity());
        mNoteBody.setTextSize(ns);
        if (UIUtils.isHoneycombTablet(getActivity())
                || UIUtils.isNookColor(getActivity()) ) {
            mTitle.setTextSize((float)(ns * 1.5));
        }
        else {
            mTitle.setTextSize(ns);
        }
        mSubtitle.setTextSize((float)(ns * 0.8));
    }

	/**
	 * Resolve the category {@link Uri} from the launching {@link Intent},
	 * falling back to the category directory of the note.
	 *
	 * @param intent
	 *            The launching intent.
	 * @return The category {@link Uri}.
	 */
	private Uri resolveCategoryUri(Intent intent) {
		// Attempt to find attached category
		Uri categoryUri = intent.getParcelableExtra(EXTRA_CATEGORY);
		// An explicit category extra wins; otherwise the Uri is built from the note id taken from
		// mNoteUri.
		if (categoryUri != null)
			return categoryUri;

		String noteUid = NotesContract.Notes.getNoteId(mNoteUri);
		categoryUri = NotesContract.Notes.buildCategoryDirUri(noteUid);

		return categoryUri;
	}

	/**
	 * Handle the note query {@link Cursor}.
	 */
	private void onNoteQueryComplete(Cursor cursor) {
		if (Config.V) Log.v(TAG, ".onNoteQueryComplete");
		// The finally block closes the cursor on every path, including the early return for an
		// empty result.
		try {
			// With no row, the views keep whatever they showed before.
			if (cursor == null || !cursor.moveToFirst()) {
				return;
			}

			String modDate = UIUtils.noteDateToString(getActivity(),
					cursor.getString(NotesQuery.MODIFICATION_DATE));

            // This is what changes text size
            setTextSizes();

            mTitleString = cursor.getString(NotesQuery.TITLE);
            mTitle.setText(mTitleString);
			mSubtitle.setText(modDate);
			// The listener is detached while the stored value is applied, so loading the note does
			// not trigger onCheckedChanged and write the same value back.
			mStarred.setOnCheckedChangeListener(null);
			boolean starred = cursor.getInt(NotesQuery.STARRED) != 0;
			mStarred.setChecked(starred);
			mStarred.setOnCheckedChangeListener(this);

			// Update article body
			String noteBody = cursor.getString(NotesQuery.BODY);
			// An empty or null body hides the body view instead of showing a blank area.
			if (!TextUtils.isEmpty(noteBody)) {
				UIUtils.setTextMaybeHtml(mNoteBody, noteBody);
				mNoteBody.setVisibility(View.VISIBLE);
			} else {
				mNoteBody.setVisibility(View.GONE);
			}

			// Look up the category of the note for the action bar
			String noteCat = cursor.getString(NotesQuery.CATEGORY);
			// The note's category column selects the category row; this query continues the chain
			// to onCategoryQueryComplete.
			Uri noteCatUri = NotesContract.Categories.buildCategoryUri(noteCat);

			mHandler.startQuery(CategoryQuery._NOTE_TOKEN, noteCatUri,
					CategoryQuery.PROJECTION);

			UIUtils.setCurrentlyDisplayedNoteId(getActivity(), NotesContract.Notes.getNoteId(mNoteUri));

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Handle the category query {@link Cursor}.
	 */
	private void onCategoryQueryComplete(Cursor cursor) {
		// The cursor is used without a null check here, unlike in onNoteQueryComplete.
		if (Config.V) Log.v(TAG, ".onCategoryQueryComplete "+ cursor.getCount());
		try {
			// Assumes the host is a BaseActivity; the cast fails otherwise.
			ActivityHelper ac = ((BaseActivity)getActivity()).getActivityHelper();
			ViewGroup actionBar = ac.getActionBarCompat();
			// With no compat action bar, neither the title nor the all-categories query is set up,
			// so the picker is not built.
			if (actionBar != null) {
				String category = "";
				int color = Color.DKGRAY;
				try {
					// No matching row means the note has no category, so the unfiled name and the
					// color from settings are shown instead.
					if (!cursor.moveToFirst()) {
						// No category found for note, make sure we still are
						// showing a
						// title by supplying the unfiled category
						category = getActivity().getResources().getString(R.string.unfiled);
						color = Color.parseColor(SettingsActivity.getUnfiledColor(getActivity()));

					}
					else {
						category = cursor.getString(CategoryQuery.CATEGORY_NAME);
						String colorString = cursor.getString(CategoryQuery.CATEGORY_COLOR);
	
						// A null color leaves the default DKGRAY.
						if (colorString != null) {
							color = Color.parseColor(colorString);
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}

				setCategoryNameAndColor(category, color);
				
				// Look for all the categories and put up the dropdown in the action bar
				mHandler.startQuery(CategoryQuery._ALL_TOKEN, NotesContract.Categories.CONTENT_URI,
						CategoryQuery.PROJECTION);
			}
		} finally {
			// The cursor is not kept here, unlike the all-categories cursor.
			cursor.close();
		}
		
		// In multi pane mode, swap the category indicator in the left head
		// for the category dropdown.
		if (getActivity() instanceof NotesMultiPaneActivity) {
			Fragment fragment = getActivity().getSupportFragmentManager()
					.findFragmentById(R.id.fragment_container_left_head);
			// The swap happens only while the indicator fragment is there, so later category
			// results in the same activity do not swap again.
			if (fragment instanceof CategoryIndicatorFragment) {
				Intent switchCategoriesIntent = new Intent();
				switchCategoriesIntent.setData(NotesContract.Categories.CONTENT_URI);
				Intent headerIntent = new Intent(getActivity(),
						CategoriesDropdownFragment.class);
				headerIntent.putExtras(BaseActivity
						.intentToFragmentArguments(switchCategoriesIntent));

				((BaseActivity) getActivity()).swapFragment(headerIntent);

				UIUtils.setCurrentlyDisplayedNoteId(getActivity(), NotesContract.Notes.getNoteId(mNoteUri));
			}
		}
	}

	/**
	 * Build the category picker from all categories, with an add entry and
	 * the unfiled category first, and hook it to the action bar title.
	 *
	 * @param cursor
	 */
	private void onAllCategoriesQueryComplete(Cursor cursor) {
		if (Config.V) Log.v(TAG, ".onAllCategoriesQueryComplete "+ cursor.getCount());
		// Each result builds a new picker, replacing the previous one and its click handler.
		mCategoryAction = new QuickAction(getActivity());

		ActionItem addCategory = new ActionItem();
		addCategory.setTitle(getActivity().getResources().getString(R.string.title_add_category));
		addCategory.setIcon(null);

		mCategoryAction.addActionItem(addCategory);

		// add unfiled category to the dropdown list 
		ActionItem categoryItem = new ActionItem();

		int count = 0;
		// This count query runs synchronously on the calling thread. Notes whose category is "0"
		// are counted as unfiled, matching the uuid written when position 1 is picked.
		Cursor findCursor = getActivity().getContentResolver().query(NotesContract.Notes.CONTENT_URI,
			new String[] { "category" }, "notes.category = \"0\"", null,
			null);
		if (findCursor != null)
			count = findCursor.getCount();

		if (findCursor != null) {
			// The title carries the count, for example the unfiled string followed by " (3)" when
			// three notes match.
			categoryItem.setTitle((getActivity().getResources().getString(R.string.unfiled) + " ("
				+ Integer.toString(count) + ")"));
			findCursor.close();
		}
		else {
			categoryItem.setTitle((getActivity().getResources().getString(R.string.unfiled) + " (0)"));
		}
		categoryItem.setIcon(new ColorDrawable(Color.parseColor(SettingsActivity.getUnfiledColor(getActivity()))));
		mCategoryAction.addActionItem(categoryItem);

		// Keep the cursor for the item click handler
		if (cursor != null && cursor.moveToFirst()) {

			// The cursor stays open here because the click handler reads it later; onPause is
			// responsible for closing it.
			mCategoryCursor = cursor;
			// Add a QuickAction item for each category
				do {
					categoryItem = new ActionItem();
					count = 0;

					// Notes are counted per category by matching its uuid; each of these queries
					// also runs on the calling thread.
					findCursor = getActivity().getContentResolver().query(NotesContract.Notes.CONTENT_URI,
						new String[] { "category" }, "notes.category = ?",
						new String[] { cursor.getString(CategoryQuery.CATEGORY_UUID) }, null);
					if (findCursor != null) {
						count = findCursor.getCount();
					}

					if (findCursor != null) {
						categoryItem.setTitle((cursor
									.getString(CategoryQuery.CATEGORY_NAME) + " (" + Integer.toString(count) + ")"));
						findCursor.close();
					}
					else
						categoryItem.setTitle(cursor.getString(CategoryQuery.CATEGORY_NAME) + " (0)");

					int color = Color.DKGRAY;
					String colorString = cursor.getString(CategoryQuery.CATEGORY_COLOR);
					// A null or empty color string keeps DKGRAY for the icon.
					if (colorString != null && colorString.length() != 0) {
						color = Color.parseColor(colorString);
					}

					categoryItem.setIcon(new ColorDrawable(color));
					mCategoryAction.addActionItem(categoryItem);

				} while (cursor.moveToNext());

		} else if (cursor != null) {
			// When the cursor has no rows it is closed right away, and mCategoryCursor is not
			// assigned.
			cursor.close();
		}

		// Move the note to the selected category
		mCategoryAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(int pos) {
				Log.e(TAG, "click in POSITION=" + pos);
				// Positions follow the order in which items were added: 0 is add category, 1 is
				// unfiled, and 2 and up are category rows.
				if (pos == 0) {
					if (Config.V) Log.v(TAG, ".onOptionsItemSelected ADD CATEGORY");
					// Add category
					Intent detailIntent = new Intent(Intent.ACTION_INSERT, NotesContract.Categories.CONTENT_URI);
					((BaseActivity)getActivity()).openActivityOrFragment(detailIntent);
				} else {
					String categoryUuid;
					String categoryName;
					int categoryColor;

					if(pos == 1){
						categoryUuid = "0";
						categoryName = getActivity().getResources().getString(R.string.unfiled);
						categoryColor = Color.parseColor(SettingsActivity.getUnfiledColor(getActivity()));
					} else {
						// The two fixed entries are skipped; for example, position 2 reads row 0.
						mCategoryCursor.moveToPosition(pos - 2);
						categoryUuid = mCategoryCursor.getString(CategoryQuery.CATEGORY_UUID);
						categoryName = mCategoryCursor.getString(CategoryQuery.CATEGORY_NAME);
						String colorString = mCategoryCursor.getString(CategoryQuery.CATEGORY_COLOR);

						categoryColor = Color.DKGRAY;
						if (colorString != null && colorString.length() != 0) {
							categoryColor = Color.parseColor(colorString);
						}
					}

					// Set category

					if (Config.D) Log.d(TAG, "setting category to " + categoryUuid);
					ContentValues values = new ContentValues();
					values.put("category", categoryUuid);
					// The update runs asynchronously while the action bar is changed at once,
					// without waiting for the write to finish.
					mHandler.startUpdate(mNoteUri, values);
					setCategoryNameAndColor(categoryName, categoryColor);
				}
			}
		});

		ActivityHelper activityHelper = ((BaseActivity) getActivity())
				.getActivityHelper();
		ViewGroup actionBar = activityHelper.getActionBarCompat();
		if (actionBar != null) {
			View actionText = actionBar
					.findViewById(R.id.actionbar_compat_text);
			if (actionText != null) {
				// Tapping the action bar title opens the picker built above.
				actionText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mCategoryAction.show(v);
					}
				});
			}

			// The dropdown arrow is shown only after the picker exists.
			actionBar.findViewById(R.id.actionbar_compat_text_arrow)
					.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu resource follows the activity's original theme: the light menu for "light", the
		// dark menu for any other value.
		if (((BaseActivity)getActivity()).mOriginalTheme.equals("light")) {
			((BaseActivity) getActivity()).getSupportMenuInflater().inflate(R.menu.note_detail_menu_items_light, menu);
		}
		else {
			((BaseActivity) getActivity()).getSupportMenuInflater().inflate(R.menu.note_detail_menu_items_dark, menu);
		}

		MenuItem addItem = menu.findItem(R.id.menu_add_note);
		// The add-note item stays visible only in the multi-pane activity.
		if (!(getActivity() instanceof NotesMultiPaneActivity)) {
			if (addItem != null) {
				addItem.setVisible(false);
			}
		}
		
		MenuItem editItem = menu.findItem(R.id.menu_edit);
		if (editItem != null) {
			editItem.setVisible(false);
		}

		MenuItem searchItem = menu.findItem(R.id.menu_search);
		if (searchItem != null) {
			searchItem.setVisible(false);
		}

		// The cloud services item is shown only while cloud sync is disabled.
		if (FliqNotesApp.isCloudSyncEnabled(getActivity())) {
			MenuItem commingSoon = menu.findItem(R.id.menu_cloud_services);
			if (commingSoon != null) {
				commingSoon.setVisible(false);
			}
		}
		else {
			MenuItem commingSoon = menu.findItem(R.id.menu_cloud_services);
			if (commingSoon != null) {
				commingSoon.setVisible(true);
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (Config.V) Log.v(TAG, ".onOptionsItemSelected");
		boolean retValue = false;

		switch (item.getItemId()) {
		case R.id.menu_delete: {
			if (Config.V) Log.v(TAG, ".onOptionsItemSelected DELETE");
			String name = mTitle.getText().toString();
			// An empty title is replaced by a title derived from the body text, so the delete
			// prompt has a name to show.
			if (name == null || name.length() <= 0) {
				name = NotesContract.titleFromNoteBody(mNoteBody.getText()
						.toString());
			}
			UIUtils.deleteNote((BaseActivity) getActivity(),
					NotesContract.Notes.buildNoteUri(mNoteId), name, true);
			retValue = true;
			break;
		}
		
		case R.id.menu_edit: {
			if (Config.V) Log.v(TAG, ".onOptionsItemSelected EDIT");
			Intent detailIntent = new Intent(Intent.ACTION_EDIT,
					NotesContract.Notes.buildNoteUri(mNoteId));
			((BaseActivity) getActivity()).openActivityOrFragment(detailIntent);
			retValue = true;
			break;
		}

		case R.id.menu_share: {
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					getResources().getString(R.string.fliq_note) + mTitle.getText());
			shareIntent
					.putExtra(android.content.Intent.EXTRA_TEXT, mNoteBody.getText());
			startActivity(Intent.createChooser(shareIntent, getResources()
					.getString(R.string.send_note)));
			retValue = true;
			break;
		}

		default:
			// Any other item falls through to the default handling.
			retValue = super.onOptionsItemSelected(item);
		}

		return retValue;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Stores 1 for starred and 0 otherwise. Only user toggles reach here, because
		// onNoteQueryComplete detaches the listener while it loads the value.
		ContentValues values = new ContentValues();
		values.put("starred", Integer.valueOf(isChecked ? 1 : 0));
		mHandler.startUpdate(mNoteUri, values);
	}

	/**
	 * Update actionbar color and title.
	 */
	private void setCategoryNameAndColor(String name, int color) {
		ActivityHelper activityHelper = ((BaseActivity) getActivity())
				.getActivityHelper();
		// The title and color are only changed when the activity provides a helper.
		if (activityHelper != null) {
			activityHelper.setActionBarTitle(name);
			activityHelper.setActionBarColor(color);
		}
	}
	
	/**
	 * Item ids used by the context menu built in onCreateContextMenu.
	 */
	private static final int MENU_ITEM_EDIT = 1;
	private static final int MENU_ITEM_DELETE = 2;
	private static final int MENU_ITEM_SHARE = 3;
}
