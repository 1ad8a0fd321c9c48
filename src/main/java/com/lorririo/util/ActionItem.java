package com.lorririo.util;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction popup: a title and an optional icon.
 */
public class ActionItem {
	private String mTitle;
	private Drawable mIcon;

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setIcon(Drawable icon) {
		mIcon = icon;
	}

	public Drawable getIcon() {
		return mIcon;
	}
}
