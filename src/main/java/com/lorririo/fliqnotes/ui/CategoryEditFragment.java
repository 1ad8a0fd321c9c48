/*
 * Edits one note category's name and color, or only the color of the unfiled category, whose uuid
 * is "0". For a new category, onCreate inserts a blank row first. mAction stays ACTION_INSERT
 * until a save, so discardInsertedRecord removes that row on discard or destroy. An existing row
 * is read by an async query into the name field and into the color circle and two sliders, which
 * onColorChanged and the preset list keep in step. Edits reach the content provider from onPause
 * or from the save item, and mStartingName and mStartingColor hold the last loaded or saved values
 * so unchanged data is skipped.
 */
package com.lorririo.fliqnotes.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lorririo.fliqnotes.FliqNotesApp;
import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.tablet.CategoriesMultiPaneActivity;
import com.lorririo.provider.CouchDatabase;
import com.lorririo.provider.NotesContract;
import com.lorririo.test.Config;
import com.lorririo.util.NotifyingAsyncQueryHandler;
import com.lorririo.util.UIUtils;
import com.lorririo.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.openintents.widget.ColorCircle;
import org.openintents.widget.ColorSlider;
import org.openintents.widget.OnColorChangedListener;

/**
 * Acts as its own async query listener, color widget listener and preset-list click listener, so
 * all callbacks land on the fields below.
 */
public class CategoryEditFragment extends SherlockFragment 
                                  implements NotifyingAsyncQueryHandler.AsyncQueryListener, OnColorChangedListener,
                                  AdapterView.OnItemClickListener {
    private static final String TAG = "CategoryEditFragment";

    public static final String EXTRA_CATEGORY = "com.lorririo.fliqnotes.extra.CATEGORY";

    /**
     * Starts as the intent action; set to ACTION_EDIT once the row is kept, which disarms the
     * delete in discardInsertedRecord.
     */
    private String mAction;
    
    private Uri mCategoryUri;
    /**
     * Taken from mCategoryUri in onCreate; the value "0" marks the unfiled category, whose color
     * lives in settings, and it is tested in many places below.
     */
    private String mCategoryUuid;
    private ViewGroup mRootView;
    private EditText mCategoryName;
    private TextView mCategoryDesc;
    private TextView mCategoryColorDesc;
    
    /**
     * Baseline for change detection in onPause; null until the query completes, and the empty-name
     * test in onPause relies on that.
     */
    private String mStartingName;
    private int mStartingColor;
    private NotifyingAsyncQueryHandler mHandler;
    private Intent mIntent;

    private ListView mColorList;
    
    ColorCircle mColorCircle;
    ColorSlider mColorSaturation;
    ColorSlider mColorValue;
    
    private SimpleAdapter mAdapter;
    /**
     * Map keys shared by every preset row and by the SimpleAdapter from-array, mapping to the
     * color_chip and color_name views.
     */
    private static final String ITEM_COLOR_HEX = "color_chip";
    private static final String ITEM_COLOR_NAME = "color_name";
    
    /**
     * Each preset row is built while the class loads and reads its label through
     * FliqNotesApp.getContext(), so that context must exist before this class is first used.
     */
    private final static HashMap<String, String> sRedRowMap = new HashMap<String, String>();
    static {
        sRedRowMap.put(ITEM_COLOR_HEX, "#aa0000");
        sRedRowMap.put(ITEM_COLOR_NAME, FliqNotesApp.getContext().getResources().getString(R.string.color_name_red));
    }
    
    private final static HashMap<String, String> sGreenRowMap = new HashMap<String, String>();
    static {
        sGreenRowMap.put(ITEM_COLOR_HEX, "#00aa00");
        sGreenRowMap.put(ITEM_COLOR_NAME, FliqNotesApp.getContext().getResources().getString(R.string.color_name_green));
    }
    
    private final static HashMap<String, String> sBlueRowMap = new HashMap<String, String>();
    static {
        sBlueRowMap.put(ITEM_COLOR_HEX, "#0000aa");
        sBlueRowMap.put(ITEM_COLOR_NAME, FliqNotesApp.getContext().getResources().getString(R.string.color_name_blue));
    }
    
    private final static HashMap<String, String> sOrangeRowMap = new HashMap<String, String>();
    static {
        sOrangeRowMap.put(ITEM_COLOR_HEX, "#ffa500");
        sOrangeRowMap.put(ITEM_COLOR_NAME, FliqNotesApp.getContext().getResources().getString(R.string.color_name_orange));
    }
    
    private final static HashMap<String, String> sPurpleRowMap = new HashMap<String, String>();
    static {
        sPurpleRowMap.put(ITEM_COLOR_HEX, "#800080");
        sPurpleRowMap.put(ITEM_COLOR_NAME, FliqNotesApp.getContext().getResources().getString(R.string.color_name_purple));
    }
    
    private final static HashMap<String, String> sPinkRowMap = new HashMap<String, String>();
    static {
        sPinkRowMap.put(ITEM_COLOR_HEX, "#d02090");
        sPinkRowMap.put(ITEM_COLOR_NAME, FliqNotesApp.getContext().getResources().getString(R.string.color_name_pink));
    }
    
    private final static HashMap<String, String> sYellowRowMap = new HashMap<String, String>();
    static {
        sYellowRowMap.put(ITEM_COLOR_HEX, "#ffe700");
        sYellowRowMap.put(ITEM_COLOR_NAME, FliqNotesApp.getContext().getResources().getString(R.string.color_name_yellow));
    }
    
    private final static HashMap<String, String> sTealRowMap = new HashMap<String, String>();
    static {
        sTealRowMap.put(ITEM_COLOR_HEX, "#009090");
        sTealRowMap.put(ITEM_COLOR_NAME, FliqNotesApp.getContext().getResources().getString(R.string.color_name_teal));
    }

    /**
     * Row order here is the on-screen order, and onItemClick indexes this list by the clicked
     * position, so both stay aligned without extra mapping.
     */
    private static ArrayList<HashMap<String, String>> sColorList;
    static {
        sColorList = new ArrayList<HashMap<String,String>>();
        sColorList.add(sBlueRowMap);
        sColorList.add(sGreenRowMap);
        sColorList.add(sRedRowMap);
        sColorList.add(sOrangeRowMap);
        sColorList.add(sPinkRowMap);
        sColorList.add(sPurpleRowMap);
        sColorList.add(sYellowRowMap);
        sColorList.add(sTealRowMap);
    }
    
    /**
     * Draws each preset row itself: a solid square chip sized from the user's text size, plus the
     * color name at that text size.
     */
    private class ColorListViewBinder implements SimpleAdapter.ViewBinder {

    	/**
    	 * Runs when the binder is built, so it needs the fragment to be attached; it is only built
    	 * in onCreateView.
    	 */
    	private final float mTextSize = SettingsActivity.getTextSizeList(getActivity());
    	private final int mImageSize;

    	public ColorListViewBinder(Context context) {
    		// Chip edge in pixels is 1.5 times the text size scaled by density; for example, a
    		// text size of 16 at density 2.0 gives 16 * 2.0 * 1.5 = 48 px.
    		mImageSize = (int)(mTextSize * context.getResources().getDisplayMetrics().density * 1.5);
    	}

    	/**
    	 * textRepresentation is the map value: the hex string for the chip and the label for the
    	 * name, which Color.parseColor and setText use directly.
    	 */
    	public boolean setViewValue(View view, Object data, String textRepresentation) {
    		switch (view.getId()) {
    		case R.id.color_chip:
    			view.getLayoutParams().height = mImageSize;
    			view.getLayoutParams().width = mImageSize;
    			// Set the image to the solid color specified
    			((ImageView) view).setImageDrawable(new ColorDrawable(Color.parseColor(textRepresentation)));
    			break;
    		case R.id.color_name:
    			((TextView) view).setTextSize(mTextSize);
    			((TextView) view).setText(textRepresentation);
    			break;
    		}
    		// Returning true for every view tells SimpleAdapter the binding is done, so it never
    		// applies its own default binding.
    		return true;
    	}
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (Config.V) Log.v(TAG, ".onCreate " + getArguments().toString());
                
        super.onCreate(savedInstanceState);

        // The fragment arguments are turned back into the launching intent; its data URI names the
        // category, and the whole intent is later handed to closeActivityOrFragment.
        mIntent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        mCategoryUri = mIntent.getData();
        
        // Without a URI nothing is set up (no uuid, no handler, no menu); onActivityCreated and
        // onPause check mCategoryUri for this case.
        if (mCategoryUri == null) {
            return;
        }
        
        if (Config.D) Log.d(TAG, ".onCreate category: " + mCategoryUri);
        if (Config.D) Log.d(TAG, ".onCreate action: " + mIntent.getAction());
        
        mAction = mIntent.getAction();

        // For brand new categories we create a new row with the minimum data
        // (uuid, category, color and order).
        if (mAction.equals(Intent.ACTION_INSERT)) {
        	// A new category gets a random UUID and a row with empty fields right away, so later
        	// code can update it by URI like an existing one.
        	String newCategoryUuid = UUID.randomUUID().toString();
            ContentValues values = new ContentValues();
            values.put("uuid", newCategoryUuid);
            values.put("category", "");
            values.put("color", "");
            values.put("userOrder", "");
            getActivity().getContentResolver().insert(NotesContract.Categories.CONTENT_URI, values);
            // From here on, a new category is edited through its own URI, so the rest of the
            // fragment handles insert and edit the same way.
            mCategoryUri = NotesContract.Categories.buildCategoryUri(newCategoryUuid);
        }

        if (Config.D) Log.d(TAG, ".onCreate category URI " + mCategoryUri);
        
        mCategoryUuid = NotesContract.Categories.getCategoryId(mCategoryUri);
        
        // Skip the inherited "more" menu.
        ((BaseActivity) getActivity()).getActivityHelper().setSkipMoreMenu(true);
        
        mHandler = new NotifyingAsyncQueryHandler(getActivity().getContentResolver(), this);
        setHasOptionsMenu(true);
        
        // A retained instance is kept across configuration changes without running onCreate or
        // onDestroy again, so a new category is not inserted twice or discarded on rotation.
        setRetainInstance(true);
    }
    
    private static final String NAME_KEY = "currentName";
    private static final String COLOR_KEY = "currentColor";
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the current name and color under NAME_KEY and COLOR_KEY.
        outState.putString(NAME_KEY, mCategoryName.getText().toString());
        outState.putInt(COLOR_KEY, mColorCircle.getColor());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        if (Config.V) Log.v(TAG, ".onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        if (mCategoryUri != null) {
            // The unfiled category is not queried; onCreateView fills it from settings through
            // onUnfiledCategoryEdit.
            if (!mCategoryUuid.equals("0")) mHandler.startQuery(CategoriesQuery._TOKEN, mCategoryUri, CategoriesQuery.PROJECTION);
        } 
    }

    @Override
    public void onPause() {
        if (Config.V) Log.v(TAG, ".onPause");
        super.onPause();
        // Trimmed, so a name made only of spaces counts as empty.
        final String finalName = mCategoryName.getText().toString().trim();
        final int finalColor = mColorCircle.getColor();

        // Short-circuit if no category, no changes, or if empty name (but the unfiled name is hidden
        // and always empty), or if this is an empty, new title.
        if (	mCategoryUri == null || (finalName.length() <= 0 && (mStartingName != null) && !mCategoryUuid.equals("0") ||
                finalName.equals(mStartingName) && (finalColor == mStartingColor))) {
            // Leaves without writing when there is no URI, or when an ordinary category loaded by
            // the query now has an empty name, or when the name equals mStartingName and the color
            // is unchanged. For a new category the query loads "" as mStartingName, so an
            // untouched blank name also lands here.
            return;
        }

        // The unfiled color is stored in settings and, with cloud sync on and a database
        // available, pushed to the couch database; this branch writes nothing through the content
        // provider.
        if (mCategoryUuid.equals("0") )	{ // UNFILED CATEGORY
        	SettingsActivity.setUnfiledColor(getActivity(), colorIntToString(finalColor));
            CouchDatabase couchdb = FliqNotesApp.getsCouchdb(getActivity());
            // add category creation on couchdb
            if (FliqNotesApp.isCloudSyncEnabled(getActivity()) && couchdb != null) {
    			Long GMTTimeStamp = Utilities.getServerGMTTime(getActivity(), true);
    			// Uses the device clock when the server time comes back as 0, so the creation and
    			// modification dates are never zero.
    			if (GMTTimeStamp == 0) {
    				GMTTimeStamp = System.currentTimeMillis();
    			}
    			ContentValues categoryValues = new ContentValues();
    			categoryValues.put("uuid", "0");
    	        categoryValues.put("category",getActivity().getResources().getString(R.string.unfiled));
    	        categoryValues.put("color", colorIntToString(finalColor));
    	        categoryValues.put("catcreationDate", NotesContract.convertTimeMillisecondsToProtocolString(GMTTimeStamp));
    	        categoryValues.put("catmodificationDate", NotesContract.convertTimeMillisecondsToProtocolString(GMTTimeStamp));
    	        categoryValues.put("isdeleted", false);
                // The same record shape and push flag are used by the save menu path for the
                // unfiled category.
                boolean push = false;
                couchdb.CompateNoteCategoryFromDeviceToCloud(categoryValues, push);
            }
        	// UUID of unfiled will always be "0".
        	// Change the action.
        	mAction = Intent.ACTION_EDIT;
        }
        else if  (finalName != null && finalName.length() > 0) {
            // A non-empty name is written together with the color as a "#rrggbb" string.
            ContentValues values = new ContentValues();
            values.put("category", finalName);
            values.put("color", colorIntToString(finalColor));
            // Look for the same name in the existing list, don't save an empty title
        	Cursor cat = getActivity().getContentResolver().query(NotesContract.Categories.CONTENT_URI, 
        			new String[] { "uuid", "color" }, 
        			"category=?", new String[] { finalName }, null);
            // If a category with this exact name already exists, that row is updated instead of
            // this one. mAction is then left as it was, so a row inserted for a new category is
            // still removed later by discardInsertedRecord.
            if (cat != null && cat.getCount() != 0) {
            	if (cat.moveToFirst()) {
            		// The row is addressed by its own uuid, which for an unchanged name is this
            		// same category.
            		Uri existingCatUri = NotesContract.Categories.buildCategoryUri(cat.getString(cat.getColumnIndex("uuid")));
            		getActivity().getContentResolver().update(existingCatUri, values, null, null);
            	}	
            	else {
                    getActivity().getContentResolver().update(mCategoryUri, values, null, null);
                    // Change the action.
                    mAction = Intent.ACTION_EDIT;
            	}
            	
            } 
            else { // list was empty
                // No category has this name yet, so this category's row is renamed and marked as
                // kept.
                getActivity().getContentResolver().update(mCategoryUri, values, null, null);
                // Change the action.
                mAction = Intent.ACTION_EDIT;
            }
            // The cursor is closed on every path once the update is done.
            if (cat != null) {
            	cat.close();
            }
        }

        // Remember the saved state so unchanged values are not written again.
        mStartingName = finalName;
        // The next onPause then compares against what was just written; for an empty name this
        // also records the empty name.
        mStartingColor = finalColor;
    }


    @Override
    public void onDestroy() {
    	if (Config.V) Log.v(TAG, ".onDestroy");
        // Runs only when the fragment is really destroyed, because the instance is retained; it
        // removes a new row that was never saved.
        discardInsertedRecord();
        super.onDestroy();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Config.V) Log.v(TAG, ".onCreateView");
        
        // Inflated without a parent; the caller attaches the returned root view.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_category_edit, null);
        mCategoryDesc = (TextView) mRootView.findViewById(R.id.category_edit_name_desc);
        mCategoryName = (EditText) mRootView.findViewById(R.id.category_edit_name);
        mCategoryColorDesc = (TextView) mRootView.findViewById(R.id.category_edit_color_desc);

        // always set the category name to be focusable until a touch event occurs
    	mCategoryName.setFocusable(true);
        // on touch, make the name editable and show the soft keyboard
    	mCategoryName.setOnTouchListener(new View.OnTouchListener() {
    		@Override
            public boolean onTouch(View view, MotionEvent event) {
                  // Turning on focusable-in-touch-mode also makes the view focusable again after
                  // onCategoryQueryComplete may have turned focus off.
                  mCategoryName.setFocusableInTouchMode(true);
                  InputMethodManager imm = (InputMethodManager)getActivity().
                  getSystemService(Context.INPUT_METHOD_SERVICE);
                  imm.showSoftInput(mCategoryName, InputMethodManager.SHOW_IMPLICIT);
                  // Returning false lets the EditText handle the touch as usual, so it still takes
                  // focus and places the cursor.
                  return false;
                 }
    	});      
       
        mColorList = (ListView) mRootView.findViewById(R.id.category_color_list);
    	
        mColorCircle = (ColorCircle) mRootView.findViewById(R.id.category_color);
        mColorSaturation = (ColorSlider) mRootView.findViewById(R.id.category_color_sat);
        mColorValue = (ColorSlider) mRootView.findViewById(R.id.category_color_value);
        
        // One row per map in sColorList, with the hex and name values routed to the chip and label
        // views by the binder.
        mAdapter = new SimpleAdapter(getActivity(), sColorList, R.layout.color_list_item, 
                                           new String[] { ITEM_COLOR_HEX, ITEM_COLOR_NAME }, 
                                           new int[] { R.id.color_chip, R.id.color_name });   
        mAdapter.setViewBinder(new ColorListViewBinder(getActivity()));
        mColorList.setAdapter(mAdapter);
        mColorList.setOnItemClickListener(this);
        
        // The unfiled category gets its UI here instead of from a query, since onActivityCreated
        // skips the query for "0".
        if ("0".equals(mCategoryUuid)) {
        	onUnfiledCategoryEdit();
        }
        
        if (SettingsActivity.getTheme(getActivity()).equals("dark")) {
            mCategoryName.setBackgroundColor(Color.BLACK);
            mCategoryName.setTextColor(Color.WHITE);
        }

        return mRootView;
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (Config.V) Log.v(TAG, ".onItemClick color=" + sColorList.get(position).get(ITEM_COLOR_HEX));
        // The clicked preset is applied to all three widgets, the same way as a circle change in
        // onColorChanged.
        final int newColor = Color.parseColor(sColorList.get(position).get(ITEM_COLOR_HEX));
   		mColorValue.setColors(Color.WHITE, newColor);
		mColorSaturation.setColors(newColor, Color.BLACK);
		mColorCircle.setColor(newColor);
    }

    @Override
    public void onColorChanged(View view, int newColor) {
        if (Config.V) Log.v(TAG, ".onColorChanged");
        // Each widget updates only the others: the circle sets the gradients of both sliders,
        // saturation sets the circle and the value slider, and value sets only the circle.
        if (view == mColorCircle) {
        	mColorValue.setColors(Color.WHITE, newColor);
        	mColorSaturation.setColors(newColor, Color.BLACK);
        } else if (view == mColorSaturation) {
            mColorCircle.setColor(newColor);
            mColorValue.setColors(Color.WHITE, newColor);
        } else if (view == mColorValue) {
            mColorCircle.setColor(newColor);
        }
    }

    @Override
    public void onColorPicked(View view, int newColor) {
    }
    
    /**
     * Column indexes below must match the PROJECTION order, because onCategoryQueryComplete reads
     * the columns by position.
     */
    private interface CategoriesQuery {
        int _TOKEN = 0x1;

        String[] PROJECTION = {
        		"_id",
                "category", 
                "color", 
        };
        
        int _ID = 0;
        int NAME = 1;
        int COLOR = 2;
    }
    
    @Override
    public void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (Config.V) Log.v(TAG, ".onQueryComplete");

        // Guard against late query; only expect query on existing record.
        final Activity activity = getActivity();
        // A query can finish after the fragment is detached. In that case the cursor is only closed.
        if (activity == null) {
            // A query can finish after detach; the cursor is closed so it does not leak, and no
            // view is touched.
            cursor.close();
            return;
        }

        // Only the category query token is handled; any other token's cursor is just closed.
        if (token == CategoriesQuery._TOKEN) {
        	onCategoryQueryComplete(cursor);
        } else {
        	cursor.close();
        }
    }

    private void onCategoryQueryComplete(Cursor cursor) {
    	if (Config.V) Log.v(TAG, ".onCategoryQueryComplete");
        // An empty cursor leaves the fields as they are, but the cursor is still closed below.
        if (cursor.moveToFirst()) {
            // Read title and category data from first row.
            String categoryName;
            String categoryColor;
            int categoryId;
	            categoryName = cursor.getString(CategoriesQuery.NAME);
	        // The loaded name becomes the baseline even when it is empty or null, which onPause
	        // uses to tell untouched new categories apart.
	        mStartingName = categoryName;
	        if (categoryName != null && categoryName.length() > 0) {
	            mCategoryName.setText("");
	            mCategoryName.append(categoryName);
	        }
	        
	        // With the direct-edit setting the name field takes focus at once; otherwise it stays
	        // unfocusable until the touch listener from onCreateView runs.
	        if (SettingsActivity.getDirectEdit(getActivity())) {
	        	// requesting focus opens up the soft keyboard
	            mCategoryName.requestFocus();
	        }
	        else {
	        	// no focus means that only when the user touches the widget will it get the focus and keyboard.
	        	mCategoryName.setFocusable(false);
	        }

	        // The row's _id is used only to pick a default color when the stored color is empty,
	        // as it is for a freshly inserted row.
	        categoryId = cursor.getInt(CategoriesQuery._ID);
        	
	        	categoryColor = cursor.getString(CategoriesQuery.COLOR);
        	if (Config.D) Log.d(TAG, ".onCategoryQueryComplete categoryColor=" + categoryColor);
        	// Assign the default category color if none is found in the database
        	if (categoryColor == null || categoryColor.length() == 0) {
        		categoryColor = NotesContract.Categories.getDefaultCategoryColor(categoryId);
        	}
        	
	        // Any stored color must parse with Color.parseColor; colorIntToString writes the same
	        // "#rrggbb" form.
	        mStartingColor = Color.parseColor(categoryColor);
	        
	        // Reset the location of the color circle to match the current category color
	        
	        mColorCircle.setOnColorChangedListener(this);
	        // Listeners are set before the colors, and the starting color is pushed to all three
	        // widgets so the circle and both gradients match the loaded value.
	        mColorCircle.setColor(mStartingColor);
			
	        mColorSaturation.setOnColorChangedListener(this);
	        mColorSaturation.setColors(mStartingColor, Color.BLACK);

	        mColorValue.setOnColorChangedListener(this);
	        mColorValue.setColors(Color.WHITE, mStartingColor);

        }
        cursor.close();
    }
    
    private void onUnfiledCategoryEdit() { // UUID == "0"
    	if (Config.V) Log.v(TAG, ".onCategoryQueryComplete");
    	// Unfiled category is special: the name is hidden and the color is taken from settings.
        mCategoryName.setVisibility(View.GONE);
        mCategoryDesc.setVisibility(View.GONE);
    	
        mCategoryColorDesc.setText(R.string.category_edit_color_desc_unfiled);

        // The unfiled color comes from settings, not from the provider, matching where onPause and
        // the save item store it.
        int categoryColor = Color.parseColor(SettingsActivity.getUnfiledColor(getActivity()));
    	
    	mColorCircle.setOnColorChangedListener(this);
        mColorCircle.setColor(categoryColor);
        
        mColorSaturation.setOnColorChangedListener(this);
        mColorSaturation.setColors(categoryColor, Color.BLACK);

        mColorValue.setOnColorChangedListener(this);
        mColorValue.setColors(Color.WHITE, categoryColor);
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	if (Config.V) Log.v(TAG, ".onCreateOptionsMenu");
        // The menu resource follows the theme the activity started with, light or dark.
        if (((BaseActivity) getActivity()).mOriginalTheme.equals("light")) {
            ((BaseActivity) getActivity()).getSupportMenuInflater().inflate(R.menu.category_edit_menu_items_light,
                    menu);
        } else {
            ((BaseActivity) getActivity()).getSupportMenuInflater().inflate(R.menu.category_edit_menu_items_dark, menu);
        }
        // Option items visible and enabled state based on conditions.
        MenuItem mi; 
        
        // Hides add, search, new note, categories, discard and save items when the inflated menu
        // has them.
        mi = menu.findItem(R.id.menu_add_category);
        if (mi != null) {
        	mi.setVisible(false);
        }
        
        mi = menu.findItem(R.id.menu_search);
        if (mi != null) {
        	mi.setVisible(false);
        }
        
        mi = menu.findItem(R.id.menu_add_note);
        if (mi != null) {
        	mi.setVisible(false);
        }
        
        mi = menu.findItem(R.id.menu_categories);
        if (mi != null) {
        	mi.setVisible(false);
        }

        mi = menu.findItem(R.id.menu_discard);
        mi.setVisible(false);

        mi = menu.findItem(R.id.menu_save);
        if (mi != null) {
        	mi.setVisible(false);
        }
        // The cloud services item is shown only while cloud sync is off.
        mi = menu.findItem(R.id.menu_cloud_services);
        if (FliqNotesApp.isCloudSyncEnabled(getActivity())) {
			if (mi != null)
				mi.setVisible(false);
		} else {
			if (mi != null)
				mi.setVisible(true);
		}
        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        InputMethodManager imm;
    	switch (item.getItemId()) {
            case R.id.menu_discard:
                if (Config.V) Log.v(TAG, ".onOptionsItemSelected DISCARD");
                // hide the soft keyboard
                imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before closing, since the edit field goes away with the
                // editor.
                imm.hideSoftInputFromWindow(mCategoryName.getApplicationWindowToken(), 0);
                // Removes the row only for a new, unsaved category; for an existing one, pending
                // edits are dropped only if onPause later finds them unchanged.
                discardInsertedRecord();
                closeAndClearCategoryEditActivityOrFragment();
                break;
            case R.id.menu_save:
            	if (Config.V) Log.v(TAG, ".onOptionsItemSelected SAVE");
            	// The unfiled color goes to settings, to the couch database when sync is on and it
            	// is started, and then to the provider row as well.
            	if (mCategoryUuid.equals("0")) { // unfiled category
            		SettingsActivity.setUnfiledColor(getActivity(), colorIntToString(mColorCircle.getColor()));
            	    	CouchDatabase couchdb = FliqNotesApp.getsCouchdb(getActivity());
            	        // add category creation on couchdb
            	        if (FliqNotesApp.isCloudSyncEnabled(getActivity()) && couchdb != null) {
            	        	if (couchdb.IsCouchStarted()) {
	            	        	// this code mimics the onPause() method in this file
	                			ContentValues categoryValues = new ContentValues();
	        	    	        categoryValues.put("uuid", "0");
	        	    	        categoryValues.put("category",getActivity().getResources().getString(R.string.unfiled));
	        	    	        categoryValues.put("color", colorIntToString(mColorCircle.getColor()));
	        	    	        // Get the GMT Time from the time server
	        	    			Long GMTTimeStamp = Utilities.getServerGMTTime(getActivity(), true);
	        	    			if (GMTTimeStamp == 0) {
	        	    				GMTTimeStamp = System.currentTimeMillis();
	        	    			}
	        	    	        categoryValues.put("catcreationDate", NotesContract.convertTimeMillisecondsToProtocolString(GMTTimeStamp));
	        	    	        categoryValues.put("catmodificationDate", NotesContract.convertTimeMillisecondsToProtocolString(GMTTimeStamp));
	        	    	        categoryValues.put("isdeleted", false);
	        	                boolean push = false;
	        	                couchdb.CompateNoteCategoryFromDeviceToCloud(categoryValues, push);
            	        	}
            	        }
            			// The new color becomes mStartingColor, so the onPause run while closing
            			// sees no change.
            			ContentValues values = new ContentValues();
            			mStartingColor = mColorCircle.getColor();
            			values.put("color", colorIntToString(mStartingColor));
            			getActivity().getContentResolver().update(mCategoryUri, values, null, null); 
            	} // end of unfiled category
            	else {
	            	// hide the soft keyboard
	                imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	                imm.hideSoftInputFromWindow(mCategoryName.getApplicationWindowToken(), 0);
	            	// The name is read fresh from the field, untrimmed, so it also matches the
	            	// baseline onPause compares against.
	            	mStartingName = mCategoryName.getText().toString(); // always update the name to be what is displayed as category name when user touches Save as it might be stale
		        	// Validate that name is not empty, if it is an empty string do not save
		            if (mStartingName == null || mStartingName.length() == 0) {
		            	// empty category name, do not save
             		   	Toast toast = Toast.makeText(getActivity(), R.string.empty_category_no_save, Toast.LENGTH_SHORT);
	       				toast.show();
             		   	// An empty name shows a toast and breaks out of the switch; the editor
             		   	// stays open and the item is still reported as handled.
             		   	break;
	            	} 
		            
		            mStartingColor = mColorCircle.getColor();
		        	ContentValues values = new ContentValues();
		            values.put("category", mStartingName);
		            values.put("color", colorIntToString(mStartingColor));
		            // Updating the baselines first makes the onPause run while closing
		            // short-circuit instead of writing the same values again.
		            getActivity().getContentResolver().update(mCategoryUri, values, null, null); 
		            
            	}
            	// Make sure the saved record is not discarded as a new insert.
                mAction = Intent.ACTION_EDIT;
                // Setting ACTION_EDIT just above keeps onDestroy from deleting the row that was
                // just saved.
                closeAndClearCategoryEditActivityOrFragment();
                break;
            case R.id.menu_delete:
                if (Config.V) Log.v(TAG, ".onOptionsItemSelected DELETE");
                // The title from the field is used only in the confirmation message; the delete
                // itself goes by uuid.
                String titleString = mCategoryName.getText().toString();
            	deleteCategory(mCategoryUuid, titleString);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void closeAndClearCategoryEditActivityOrFragment() {
        ((BaseActivity) getActivity()).closeActivityOrFragment(mIntent);
        // In the multi-pane layout the detail pane background is reset once the editor closes.
        if (getActivity() instanceof CategoriesMultiPaneActivity) {
            UIUtils.setNoteDetailBackground(getActivity(), true);
        }
    }
    
    /** Links action for a user pressing discard or closing the editor
     * If the category was brand new (ACTION_INSERT), remove it!
     * Otherwise, no-op.
     */
    
    private void discardInsertedRecord() {
        if (Config.V) Log.v(TAG, ".discardInsertedRecord");
        // If the user discards a newly created category, then back-out
    	// the provider by removing the corresponding record from
    	// the database.
        if (Intent.ACTION_INSERT.equals(mAction) ) {
	       // Called from both the discard item and onDestroy; resetting mAction afterwards makes
	       // the second call do nothing.
	       getActivity().getContentResolver().delete(mCategoryUri, null, null);
	    }    
        // Change the action so the record is not deleted again.
        mAction = Intent.ACTION_EDIT;
    }
    
    private void deleteCategory(String id, String title) {
    	if (Config.V) Log.v(TAG, ".deleteCategory " + id);

    	// The message is the quoted title followed by the localized delete text, for example
    	// "'Work' " plus that string.
    	String buffer  = "'" + title + "' " + getResources().getString(R.string.dialog_delete);
    	
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.delete_category) 
                .setMessage(buffer)
                .setCancelable(true)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int which) {
                	}
                })
                .setPositiveButton(R.string.description_delete, new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int which) {
                		// Removes every category row with this uuid, then closes the editor;
                		// Cancel only dismisses the dialog.
                		getActivity().getContentResolver().delete(NotesContract.Categories.CONTENT_URI, 
               	            "uuid=?", new String[] { id });  
                		closeAndClearCategoryEditActivityOrFragment();
                	}
                })
                .show();
    }
    
    /**
     * Keeps the low 24 bits as six lowercase hex digits and drops alpha; for example, 0xFFFFA500
     * becomes "#ffa500", which parses back as opaque.
     */
    private String colorIntToString(int color) {
    	Log.w(TAG, ".colorIntToString --> #" + String.format("%06x", (0xFFFFFF & color)));
    	return "#" + String.format("%06x", (0xFFFFFF & color));
    }


}
