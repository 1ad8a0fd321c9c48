/*
 * A header that shows a fixed title and an instruction line on a solid background, using the
 * "category" and "color" arguments read once in onCreate. The title text decides which instruction
 * string is shown, and the text colors switch to their inverse forms on a dark background. The
 * fragment is retained across configuration changes, so the parsed color and name are kept.
 */
package com.lorririo.fliqnotes.ui.tablet;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorririo.fliqnotes.R;
import com.lorririo.test.Config;
import com.lorririo.util.UIUtils;

public class CategoryIndicatorFragment extends Fragment {
    private static final String TAG = "CategoryIndicatorFragment";

    private int mCategoryColor;
    private String mCategoryName;

    private TextView mTitle;
    private TextView mAbstract;

    private ViewGroup mRootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (Config.V) Log.v(TAG, ".onCreate");
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();

        // A missing or empty color gives dark gray; any other value must parse, or
        // Color.parseColor throws.
        String colorString = args.getString("color");
        if( colorString != null && colorString.length() > 0 )
            mCategoryColor = Color.parseColor(colorString);
        else
            mCategoryColor = Color.DKGRAY;

        // Must not be null: onCreateView calls equals on it.
        mCategoryName = args.getString("category");

        // Retained, so onCreate does not run again on recreation and the parsed values stay as
        // they are.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (Config.V) Log.v(TAG, ".onCreateView");


        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_category_indicator, null);

        mTitle = (TextView) mRootView.findViewById(R.id.category_title);
        mAbstract = (TextView) mRootView.findViewById(R.id.category_abstract);

        Resources res = getResources();

        mTitle.setText(mCategoryName);
        // Only a title equal to the category_editor string, as CategoriesMultiPaneActivity passes,
        // gets the editor instructions.
        if( mCategoryName.equals(res.getString(R.string.category_editor)) )
            mAbstract.setText(R.string.category_editor_instructions);
        else
            mAbstract.setText(R.string.category_indicator_instructions);

        // A dark background gets inverse text colors so the title and instructions stay readable.
        boolean isDarkColor = UIUtils.isColorDark(mCategoryColor);

        mRootView.setBackgroundColor(mCategoryColor);

        if( isDarkColor ) {
            mTitle.setTextColor(res.getColor(R.color.body_text_1_inverse));
            mAbstract.setTextColor(res.getColor(R.color.body_text_2_inverse));

        }
        else {
            mTitle.setTextColor(res.getColor(R.color.body_text_1));
            mAbstract.setTextColor(res.getColor(R.color.body_text_2));
        }

        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

}
