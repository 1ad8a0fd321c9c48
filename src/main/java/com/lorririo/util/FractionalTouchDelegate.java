package com.lorririo.util;

import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;

/**
 * Sends touches in a fraction of a root view's bounds to a delegate view (e.g. widens the hit area
 * of a small button). The area is worked out from the root's size at each touch, so it can be set
 * up before layout.
 */
public class FractionalTouchDelegate extends TouchDelegate {
	private final View mRoot;
	private final View mDelegateView;
	private final RectF mFractionalRect;
	private final Rect mBounds = new Rect();
	private TouchDelegate mDelegate;

	private FractionalTouchDelegate(View root, View delegate, RectF fractionalRect) {
		super(new Rect(), delegate);
		mRoot = root;
		mDelegateView = delegate;
		mFractionalRect = fractionalRect;
	}

	/**
	 * Installs the delegate on root; fractionalRect holds fractions (0..1) of root's width and height.
	 */
	public static void setupDelegate(View root, View delegate, RectF fractionalRect) {
		root.setTouchDelegate(new FractionalTouchDelegate(root, delegate, fractionalRect));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int width = mRoot.getWidth();
		final int height = mRoot.getHeight();
		final Rect bounds = new Rect((int) (mFractionalRect.left * width), (int) (mFractionalRect.top * height),
				(int) (mFractionalRect.right * width), (int) (mFractionalRect.bottom * height));
		// TouchDelegate keeps the bounds it was built with, so a new one is made only when they
		// change (it also tracks the gesture between events).
		if (mDelegate == null || !bounds.equals(mBounds)) {
			mBounds.set(bounds);
			mDelegate = new TouchDelegate(bounds, mDelegateView);
		}
		return mDelegate.onTouchEvent(event);
	}
}
