/*
 * Supplies a list of note categories from a cursor, with fixed entries placed ahead of the cursor
 * rows according to the mode given at construction. Filter mode adds All, Starred and Unfiled as
 * the first three rows; editor and selector modes add Unfiled only. The position-based overrides
 * subtract mPositionDisplacement before delegating to CursorAdapter, so cursor row i appears at
 * list position i plus that displacement. Each label carries a note count taken from a separate
 * query to the notes provider each time a row is drawn. The color icon is sized from the list
 * text-size setting and the screen density.
 */
package com.lorririo.fliqnotes.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorririo.fliqnotes.R;
import com.lorririo.provider.NotesContract.Notes;
import com.lorririo.test.Config;

public class CategoriesAdapter extends CursorAdapter {
    private static final String TAG = "CategoriesAdapter";

	/**
	 * Mode values chosen by the caller; they decide how many fixed rows are inserted. Any other
	 * value leaves mPositionDisplacement at 0, so no fixed rows are added and list positions map
	 * straight onto cursor rows.
	 */
	public static final int MODE_CATEGORY_FILTER = 1;
	public static final int MODE_CATEGORY_EDITOR = 2;
	public static final int MODE_CATEGORY_SELECTOR = 3;

	/**
	 * List positions of the fixed rows in filter mode only. Editor and selector modes place their
	 * single Unfiled row at position 0 instead.
	 */
	public static final int ALL_ITEM_POSITION = 0;
	public static final int STARRED_ITEM_POSITION = 1;
	public static final int UNFILED_ITEM_POSITION = 2;

	/**
	 * Ids that getItemId returns for the fixed rows. All and Starred take the two largest int
	 * values. Unfiled gets 0, the same value its count queries match in the category column.
	 */
	private static final int ALL_ITEM_ID = Integer.MAX_VALUE;
	private static final int STARRED_ITEM_ID = Integer.MAX_VALUE-1;
	private static final int UNFILED_ITEM_ID = Integer.parseInt("0");

	private Activity mActivity;
	private int mCategoryMode;
	/**
	 * Number of fixed rows ahead of the cursor rows: 3 in filter mode, 1 in editor and selector
	 * modes. Every position-based override subtracts it before asking the cursor.
	 */
	private int mPositionDisplacement;
	
    /**
     * Column order in PROJECTION must match the index constants below, because bindView reads
     * columns by index and not by name.
     */
    public interface CategoriesQuery {
        String[] PROJECTION = {
    		BaseColumns._ID,
            "category",
            "uuid",
            "color",
            "notes_count"
        };

        int _ID = 0;
        int _TOKEN = 1;
        int CATEGORY_NAME = 1;
        int CATEGORY_UUID = 2;
        int CATEGORY_COLOR = 3;
        int CATEGORY_NOTES_COUNT = 4;
    }


    public CategoriesAdapter(Activity activity, int categoryMode) {
        // Starts with no cursor. Until the caller supplies one through CursorAdapter's
        // cursor-swapping methods, the base count is 0 and only the fixed rows are shown.
        super(activity, null);
        
        mActivity = activity;
        mCategoryMode = categoryMode;
        if (Config.V) Log.v(TAG, ".init mode=" + mCategoryMode);
        
        // Set position displacement based on the category mode.
        switch (mCategoryMode) {
        case MODE_CATEGORY_FILTER:
        	mPositionDisplacement = 3;
        	break;
        case MODE_CATEGORY_EDITOR:
        	mPositionDisplacement = 1;
        	break;
        case MODE_CATEGORY_SELECTOR:
        	mPositionDisplacement = 1;
        	break;
        }
    }

    
    /**
     * Appends the special categories items.
     * @see android.widget.CursorAdapter#getCount()
     */
    @Override
    public int getCount() {
        // With a four-row cursor in filter mode, the list has 4 + 3 = 7 rows.
        return super.getCount() +mPositionDisplacement;
    }

    
    
    /**
     * Adds the special categories to the top of the list.
     * @see android.widget.CursorAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	// Read once per call and reused for both the label size and the icon size.
    	float textSize = SettingsActivity.getTextSizeList(mActivity);

    	if (mCategoryMode == MODE_CATEGORY_FILTER) {
    		// Handle the special "All" category item.
            if (position == ALL_ITEM_POSITION) {
            	
            	// Create the view if necessary.
                if (convertView == null) {
                    convertView = mActivity.getLayoutInflater().inflate(
                            R.layout.list_item_category, parent, false);
                }

                // Set the font size.
                TextView name = (TextView) convertView.findViewById(android.R.id.text1);
                name.setTextSize(textSize);
                
                // Set the number of items in the category.
                ContentResolver cr = mActivity.getContentResolver();
                // The count is the number of rows in this unfiltered query over all notes. If the
                // provider returns no cursor, the label shows (0).
                Cursor count = cr.query(
                		Notes.CONTENT_URI, 
                		new String[] {"uuid"}, 
                		null, null, null);	// All notes, no arguments
                if(count != null) {
                	TextView tv = (TextView) convertView.findViewById(android.R.id.text1);  
                	tv.setText(mActivity.getResources().getString(R.string.all_notes_title) + " (" + Integer.toString(count.getCount()) + ")");
                    // Closed right after counting, because a new query is opened on every redraw
                    // of this row.
                    count.close();
                }
                else {
                	TextView tv = (TextView) convertView.findViewById(android.R.id.text1);  
                	tv.setText(mActivity.getResources().getString(R.string.all_notes_title) + " (0)");
                }
                
                // Set category color.  The special item has no color.
                convertView.findViewById(android.R.id.icon1).setVisibility(View.INVISIBLE);

                return convertView;
            
            // Handle the special "Starred" category item.
            } else if (position == STARRED_ITEM_POSITION) {
            	// Create the view if necessary.
                if (convertView == null) {
                    convertView = mActivity.getLayoutInflater().inflate(
                            R.layout.list_item_category, parent, false);
                }

                // Set the font size.
                TextView name = (TextView) convertView.findViewById(android.R.id.text1);
                name.setTextSize(textSize);
                
                // Set the number of items in the category.
                ContentResolver cr = mActivity.getContentResolver();
                // Counts only notes whose starred column equals 1.
                Cursor count = cr.query(
                		Notes.CONTENT_URI, 
                		new String[] {"starred"}, 
                		"notes.starred = 1", null, null);
                if(count != null) {
                	TextView tv = (TextView) convertView.findViewById(android.R.id.text1);  
                	tv.setText(mActivity.getResources().getString(R.string.starred_notes_title) + " (" + Integer.toString(count.getCount()) + ")");
                    count.close();
                }
                else {
                	TextView tv = (TextView) convertView.findViewById(android.R.id.text1);  
                	tv.setText(mActivity.getResources().getString(R.string.starred_notes_title) + " (0)");
                }
                
                // Set the size of the icon.
                int size = (int) (mActivity.getResources().getDisplayMetrics().density * textSize * 1.5);
                ImageView image = (ImageView) convertView.findViewById(android.R.id.icon1);
                image.getLayoutParams().height = size;
                image.getLayoutParams().width = size;

                // Show the icon.
                image.setImageResource(R.drawable.btn_star_on_normal);
                image.setVisibility(View.VISIBLE);

                return convertView;
                
            // Handle the special "Unfiled" category item.
            } else if (position == UNFILED_ITEM_POSITION){
            	// Create the view if necessary.
                if (convertView == null) {
                    convertView = mActivity.getLayoutInflater().inflate(
                            R.layout.list_item_category, parent, false);
                }

                // Set the font size.
                TextView name = (TextView) convertView.findViewById(android.R.id.text1);
                name.setTextSize(textSize);
                
                // Set the number of items in the category.
                ContentResolver cr = mActivity.getContentResolver();
                // Unfiled notes are those whose category column holds the string "0".
                Cursor count = cr.query(
                		Notes.CONTENT_URI, 
                		new String[] {"category"}, 
                		"notes.category = \"0\"", null, null);
                if(count != null) {
                	TextView tv = (TextView) convertView.findViewById(android.R.id.text1);  
                	tv.setText(mActivity.getResources().getString(R.string.unfiled) + " (" + Integer.toString(count.getCount()) + ")");
                    count.close();
                }
                else {
                	TextView tv = (TextView) convertView.findViewById(android.R.id.text1);  
                	tv.setText(mActivity.getResources().getString(R.string.unfiled) + " (0)");
                }

                // Set category color.
                int size = (int) (mActivity.getResources().getDisplayMetrics().density * textSize * 1.5);
                ImageView image = (ImageView) convertView.findViewById(android.R.id.icon1);
                // Color.parseColor throws IllegalArgumentException on text it cannot parse, so the
                // stored unfiled color must be a valid color string or this row fails to draw.
                int categoryColor = Color.parseColor(SettingsActivity.getUnfiledColor(mActivity));
                image.getLayoutParams().height = size;
                image.getLayoutParams().width = size;
                image.setImageDrawable(new ColorDrawable(categoryColor));
                image.setVisibility(View.VISIBLE);

                return convertView;
            }
    	} else if ((mCategoryMode == MODE_CATEGORY_EDITOR) || (mCategoryMode == MODE_CATEGORY_SELECTOR)) {
    		// Handle the special "Unfiled" category item.
            if (position == 0) {
            	// Create the view if necessary.
                if (convertView == null) {
                    convertView = mActivity.getLayoutInflater().inflate(
                            R.layout.list_item_category, parent, false);
                }

                // Set the font size.
                TextView name = (TextView) convertView.findViewById(android.R.id.text1);
                name.setTextSize(textSize);
                
                // Set the number of items in the category.
                ContentResolver cr = mActivity.getContentResolver();
                Cursor count = cr.query(
                		Notes.CONTENT_URI, 
                		new String[] {"category"}, 
                		"notes.category = \"0\"", null, null);
                if(count != null) {
                	TextView tv = (TextView) convertView.findViewById(android.R.id.text1);  
                	tv.setText(mActivity.getResources().getString(R.string.unfiled) + " (" + Integer.toString(count.getCount()) + ")");
                    count.close();
                }
                else {
                	TextView tv = (TextView) convertView.findViewById(android.R.id.text1);  
                	tv.setText(mActivity.getResources().getString(R.string.unfiled) + " (0)");
                }

                // Set category color.
                int size = (int) (mActivity.getResources().getDisplayMetrics().density * textSize * 1.5);
                ImageView image = (ImageView) convertView.findViewById(android.R.id.icon1);
                int categoryColor = Color.parseColor(SettingsActivity.getUnfiledColor(mActivity));
                image.getLayoutParams().height = size;
                image.getLayoutParams().width = size;
                image.setImageDrawable(new ColorDrawable(categoryColor));
                image.setVisibility(View.VISIBLE);
                return convertView;
            }
    	}
    	
    	// Regular category item, shifted past the special items.
		return super.getView(position - mPositionDisplacement, convertView, parent);
    }
    

    /**
     * @see android.widget.CursorAdapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
    	// Filter mode maps its three fixed rows, and editor mode its Unfiled row, to the fixed
    	// ids. Every other case asks the cursor for the shifted row.
    	if (mCategoryMode == MODE_CATEGORY_FILTER) {
	        if (position == ALL_ITEM_POSITION) {
	            return ALL_ITEM_ID;
	        }
	        if (position == STARRED_ITEM_POSITION) {
	            return STARRED_ITEM_ID;
	        }
	        if (position == UNFILED_ITEM_POSITION) {
	        	return UNFILED_ITEM_ID;
	        }
    	} else if (mCategoryMode == MODE_CATEGORY_EDITOR) {
	        if (position == 0) {
	        	return UNFILED_ITEM_ID;
	        }
    	}
        return super.getItemId(position - mPositionDisplacement );
    }

    /**
     * @see android.widget.CursorAdapter#isEnabled(int)
     */
    @Override
    public boolean isEnabled(int position) {
        // Fixed rows are always enabled; cursor rows defer to CursorAdapter at their shifted
        // index.
        return position < mPositionDisplacement || super.isEnabled(position - mPositionDisplacement);
    }

    /**
     * @see android.widget.CursorAdapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        if (Config.V) Log.v(TAG, ".getItem position=" + position);
        // Returns null for fixed rows, since they have no cursor row behind them, so callers must
        // check for null before using the result.
        return position < mPositionDisplacement ? null : super.getItem(position -  mPositionDisplacement);
    }

    /**
     * @see android.widget.CursorAdapter#getViewTypeCount()
     */
    @Override
    public int getViewTypeCount() {
        // Reserves one extra view-type slot per fixed row on top of the base adapter's types.
        return super.getViewTypeCount() + mPositionDisplacement;
    }

    /**
     * @see android.widget.CursorAdapter#getItemViewType(int)
     */
    @Override
    public int getItemViewType(int position) {
        // Delegates with the shifted position, as the other overrides do.
        return super.getItemViewType(position - mPositionDisplacement);
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflates the shared row layout and sets its size. The icon stays invisible until
        // bindView colors it and shows it.
        final View view = mActivity.getLayoutInflater().inflate(R.layout.list_item_category, parent, false);

        // Set the font size
        float textSize = SettingsActivity.getTextSizeList(mActivity);
        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        tv.setTextSize(textSize);

        // Set the size of the category color icon
        int size = (int) (mActivity.getResources().getDisplayMetrics().density * textSize * 1.5);
        ImageView circle = (ImageView) view.findViewById(android.R.id.icon1);
        circle.getLayoutParams().height = size;
        circle.getLayoutParams().width = size;

        circle.setVisibility(View.INVISIBLE);
        return view;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        
        // Set the font size
        float textSize = SettingsActivity.getTextSizeList(mActivity);
        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        tv.setTextSize(textSize);

        // Set the category name with the number of notes in it
        ContentResolver cr = mActivity.getContentResolver();
        // Counts the notes whose category column equals this row's uuid, passed as a bound
        // selection argument. The query runs again each time the row is bound.
        Cursor count = cr.query(
        		Notes.CONTENT_URI, 
        		new String[] {"category"}, 
        		"notes.category = ?",
        		new String[] {String.valueOf(cursor.getString(CategoriesQuery.CATEGORY_UUID))}, null);
        if(count != null) {
        	tv.setText(cursor.getString(CategoriesQuery.CATEGORY_NAME) + " (" + Integer.toString(count.getCount()) + ")");
            count.close();
        }
        else {
        	tv.setText(cursor.getString(CategoriesQuery.CATEGORY_NAME) + " (0)");
        }

        // Set the size of the category color icon
        int size = (int) (mActivity.getResources().getDisplayMetrics().density * textSize * 1.5);
        ImageView circle = (ImageView) view.findViewById(android.R.id.icon1);
        String color = cursor.getString(CategoriesQuery.CATEGORY_COLOR);
        int categoryColor;
        // A null or empty color falls back to dark gray. Any other value goes through
        // Color.parseColor, which throws on text it cannot parse.
        if (color == null || color.length() == 0) {
        	categoryColor = Color.DKGRAY;
        } else {
        	categoryColor = Color.parseColor(color);
        }
        circle.getLayoutParams().height = size;
        circle.getLayoutParams().width = size;

        circle.setImageDrawable(new ColorDrawable(categoryColor));
        circle.setVisibility(View.VISIBLE);
    }
}
