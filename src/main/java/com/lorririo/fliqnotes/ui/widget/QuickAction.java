package com.lorririo.fliqnotes.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorririo.util.ActionItem;

/**
 * Popup list of action items (title and icon) shown below an anchor view. A tap reports the
 * item's position (in order of addition) to the listener and closes the popup.
 */
public class QuickAction {
	private final Context mContext;
	private final LinearLayout mList;
	private final PopupWindow mWindow;
	private OnActionItemClickListener mListener;

	public interface OnActionItemClickListener {
		void onItemClick(int pos);
	}

	public QuickAction(Context context) {
		mContext = context;
		mList = new LinearLayout(context);
		mList.setOrientation(LinearLayout.VERTICAL);
		ScrollView scroll = new ScrollView(context);
		scroll.addView(mList);
		mWindow = new PopupWindow(scroll, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		// A background lets a touch outside the popup dismiss it.
		mWindow.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
	}

	public void addActionItem(ActionItem item) {
		final int pos = mList.getChildCount();
		final int pad = (int) (12 * mContext.getResources().getDisplayMetrics().density);
		TextView text = new TextView(mContext);
		text.setText(item.getTitle());
		text.setTextColor(Color.WHITE);
		text.setPadding(pad, pad, pad, pad);
		text.setCompoundDrawablePadding(pad);
		Drawable icon = item.getIcon();
		if (icon != null) {
			// Colour chips have no intrinsic size; they get a square of the text height.
			int size = (int) text.getTextSize();
			icon.setBounds(0, 0, icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : size,
					icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : size);
		}
		text.setCompoundDrawables(icon, null, null, null);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onItemClick(pos);
				}
				mWindow.dismiss();
			}
		});
		mList.addView(text);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mListener = listener;
	}

	public void show(View anchor) {
		mWindow.showAsDropDown(anchor);
	}
}
