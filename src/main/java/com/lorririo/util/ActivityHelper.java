/*
 * Routes the app's shared options-menu actions, long-press Back and "home" navigation, and on
 * screens without a platform action bar builds a compatibility action bar out of plain views.
 * createInstance returns ActivityHelperHoneycomb on Honeycomb tablets and this class everywhere
 * else. Every method works on the single host activity held in mActivity, which several paths cast
 * to BaseActivity. setupHomeActivity or setupSubActivity sets mIsSubActivity, and goHome reads
 * that flag to choose between finishing the activity and returning to HomeActivity. setupActionBar
 * fills the compat bar and then colors the strip below it.
 */
package com.lorririo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorririo.fliqnotes.FliqNotesApp;
import com.lorririo.fliqnotes.R;
import com.lorririo.fliqnotes.ui.AboutActivity;
import com.lorririo.fliqnotes.ui.BaseActivity;
import com.lorririo.fliqnotes.ui.BaseMultiPaneActivity;
import com.lorririo.fliqnotes.ui.HomeActivity;
import com.lorririo.fliqnotes.ui.OtherAppsActivity;
import com.lorririo.fliqnotes.ui.SettingsActivity;
import com.lorririo.fliqnotes.ui.phone.NotesActivity;
import com.lorririo.fliqnotes.ui.tablet.CategoriesMultiPaneActivity;
import com.lorririo.fliqnotes.ui.tablet.NotesMultiPaneActivity;
import com.lorririo.provider.NotesContract;
import com.lorririo.test.Config;

/**
 * ActionBar-related methods for phones and prior SDK versions.
 */
public class ActivityHelper {
	private static final String TAG = "ActivityHelper";
	/**
	 * Host activity against which all views, resources and intents are resolved; the menu and
	 * action bar code casts it to BaseActivity, so those paths expect that type.
	 */
	protected Activity mActivity;
	/**
	 * When true, goHome finishes the activity; when false (the default), it restarts HomeActivity.
	 */
	protected boolean mIsSubActivity;
	private boolean mSkipMoreMenu = false;

	/**
	 * Protected so that callers get instances through createInstance, which chooses the subclass.
	 */
	protected ActivityHelper(Activity activity) {
		mActivity = activity;
	}

	/**
	 * The context is used only for the tablet check; the returned helper keeps only the activity.
	 */
	public static ActivityHelper createInstance(Activity activity, Context con) {
		return UIUtils.isHoneycombTablet(con) ? new ActivityHelperHoneycomb(activity)
				: new ActivityHelper(activity);
	}

	/**
	 * Empty hook that subclasses may override.
	 */
	public void onPostCreate(Bundle savedInstanceState) {
	}

	// -----------------
	// Menu
	// -----------------

	/**
	 * Inflate menu (called from onCreateOptionsMenu).
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		// mOriginalTheme must be non-null here, since equals is called on it.
		if (((BaseActivity) mActivity).mOriginalTheme.equals("light"))
			((BaseActivity) mActivity).getSupportMenuInflater().inflate(
					R.menu.common_menu_items_light, (com.actionbarsherlock.view.Menu) menu);
		else
			((BaseActivity) mActivity).getSupportMenuInflater().inflate(
					R.menu.common_menu_items_light, (com.actionbarsherlock.view.Menu) menu);
		// if cloud sync service is enabled, hide the cloud services menu
		MenuItem mi = menu.findItem(R.id.menu_cloud_services);
		// The cloud services item is visible only while cloud sync is off; the null checks cover
		// menus that lack the item.
		if (FliqNotesApp.isCloudSyncEnabled(mActivity)) {
			if (mi != null)
				mi.setVisible(false);
		} else {
			if (mi != null)
				mi.setVisible(true);
		}
		return false;
	}

	/**
	 * Returns false if it didn't handle the event.
	 */
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		if (Config.V)
			Log.v(TAG, ".onOptionsItemSelected " + item.getTitle());
		// Stays false for ids this switch does not list, so the caller can fall through to its own
		// handling.
		boolean handled = false;

		switch (item.getItemId()) {
		// The insert intent is resolved by whichever activity registers for ACTION_INSERT on the
		// categories content type.
		case R.id.menu_add_category: {
			if (Config.V)
				Log.v(TAG, ".onOptionsItemSelected ADD CATEGORY");
			// Starts the new category activity.
			Intent newCategoryIntent = new Intent(Intent.ACTION_INSERT, NotesContract.Categories.CONTENT_URI);
			((BaseActivity) mActivity).startActivity(newCategoryIntent);
			handled = true;
		}
			break;
		case R.id.menu_add_note: {
			if (Config.V)
				Log.v(TAG, ".onOptionsItemSelected ADD NOTE");
			// Starts the new note activity.
			SettingsActivity.setNoteEditID(mActivity, ""); // Clear previous notes edit state.
			Intent newNoteIntent = new Intent(Intent.ACTION_INSERT, NotesContract.Notes.CONTENT_URI);
			// Both stored values are reset to empty before the insert intent starts, so the next
			// editor does not read a previous note's state.
			SettingsActivity.setWhoHasFocus(mActivity, "");
			((BaseActivity) mActivity).startActivity(newNoteIntent);
			handled = true;
		}
			break;
		case R.id.menu_search:
			if (Config.V)
				Log.v(TAG, ".onOptionsItemSelected SEARCH");
			// Arguments mean no initial query, no preselected text, empty app data and a local
			// rather than global search.
			mActivity.startSearch(null, false, Bundle.EMPTY, false);
			handled = true;
			break;
		case R.id.menu_categories:
			if (Config.V)
				Log.v(TAG, ".onOptionsItemSelected CATEGORIES");
			// Multi-pane activities open the tablet categories screen explicitly; other activities
			// pass an edit intent to BaseActivity.openActivityOrFragment.
			if (mActivity instanceof BaseMultiPaneActivity) {
				mActivity.startActivity(new Intent(mActivity, CategoriesMultiPaneActivity.class));
			} else {
				Intent categoriesIntent = new Intent(Intent.ACTION_EDIT, NotesContract.Categories.CONTENT_URI);
				((BaseActivity) mActivity).openActivityOrFragment(categoriesIntent);
			}
			handled = true;
			break;
		case R.id.menu_preferences:
			if (Config.V)
				Log.v(TAG, ".onOptionsItemSelected PREFS");
			mActivity.startActivity(new Intent(mActivity, SettingsActivity.class));
			handled = true;
			break;
		case R.id.menu_cloud_services:
			if (Config.V)
				Log.v(TAG, ".onOptionsItemSelected CLOUD SERVICES");
			// With sync off, the setup screen opens; with sync on, a dialog only reports that the
			// service is already enabled.
			if (!FliqNotesApp.isCloudSyncEnabled(mActivity)) {
				UIUtils.displayCloudSyncInitScreen((BaseActivity) mActivity);
			} else {
				new AlertDialog.Builder(mActivity).setMessage(R.string.fliqCloud_service_is_enabled)
						.setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Do nothing, will dismiss the dialog
							}
						}).show();
			}
			handled = true;
			break;
		case R.id.menu_other_apps: {
			if (Config.V)
				Log.v(TAG, ".onOptionsItemSelected OTHER APPS");
			// Attempt to go directly to the market
			Intent marketIntent = null;
			// The store comes from FliqNotesApp.getMarket() and is compared case-insensitively, so
			// "AMAZON" takes the second branch; any unmatched value takes the final search URI.
			if (FliqNotesApp.getMarket().equalsIgnoreCase("goobn")) {
				if (Utilities.isNookDevice()) {
					marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://bn.com"));
				} else {
					marketIntent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://search?q=pub:" + "\"" + "Sample Software Co." + "\""));
				}
			} else if (FliqNotesApp.getMarket().equalsIgnoreCase("amazon")) {
				marketIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.lorririo.fliqnotes&showAll=1"));
			} else {
				marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:"
						+ "\"" + "Sample Software Co." + "\""));
			}
			// If no installed app handles the store URI, the in-app OtherAppsActivity is shown
			// instead.
			try {
				mActivity.startActivity(marketIntent);
			} catch (ActivityNotFoundException e) {
				mActivity.startActivity(new Intent(mActivity, OtherAppsActivity.class));
			}

			handled = true;
			break;
		}
		case R.id.menu_help: {
			// Attempt to go directly to the help page
			Intent helpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mActivity.getResources()
					.getString(R.string.help_url)));
			// With no app to open the help URL, the tap does nothing but is still reported as
			// handled.
			try {
				mActivity.startActivity(helpIntent);
			} catch (ActivityNotFoundException e) {
			}
			handled = true;
			break;
		}
		case R.id.menu_about:
			if (Config.V)
				Log.v(TAG, ".onOptionsItemSelected ABOUT");
			mActivity.startActivity(new Intent(mActivity, AboutActivity.class));
			handled = true;
			break;
		}
		return handled;
	}

	/**
	 * Returning false leaves every key press to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		if (Config.V)
			Log.v(TAG, ".onKeyLongPress keyCode=" + keyCode);
		boolean handled = false;

		// Only a long press of Back is consumed, and it calls goHome; every other key returns
		// false.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			goHome();
			handled = true;
			break;
		default:
			break;
		}

		return handled;
	}

	public void setSkipMoreMenu(boolean value) {
		mSkipMoreMenu = value;
	}

	// -----------------
	// Navigation
	// -----------------
	public void setupHomeActivity() {
		mIsSubActivity = false;
	}

	public void setupSubActivity() {
		mIsSubActivity = true;
	}

	public void goHome() {
		if (Config.V)
			Log.v(TAG, ".goHome mIsSubActivity=" + mIsSubActivity);
		// On either notes screen goHome does nothing, so the home button and long-press Back have
		// no effect there.
		if ((mActivity instanceof NotesActivity) || (mActivity instanceof NotesMultiPaneActivity)) {
			// No-op
		} else {
			// A sub-activity simply finishes back to the activity beneath it on the stack.
			if (mIsSubActivity) {
				mActivity.finish();
			} else {
				// A top-level screen resets the last used category to "all"; CLEAR_TOP then
				// removes any activities above an existing HomeActivity instead of stacking a new
				// one.
				UIUtils.setLastUsedCategoryID(mActivity, "all");
				Intent intent = new Intent(mActivity, HomeActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.startActivity(intent);
				// The custom transition must be set right after startActivity to apply to that
				// launch.
				mActivity.overridePendingTransition(R.anim.home_enter, R.anim.home_exit);
			}
		}
	}

	// -----------------
	// Action Bar
	// -----------------
	public void setupActionBar(CharSequence title, int color) {
		if (Config.V)
			Log.e(TAG, ".setupActionBar title:" + title);
		// This is null when the layout has no actionbar_compat view; the whole setup, the color
		// strip included, is then skipped.
		ViewGroup actionBarCompat = getActionBarCompat();
		if (actionBarCompat == null) {
			return;
		}

		// Zero width with weight 1 makes the view absorb all leftover width, pushing later
		// children to the right edge.
		LinearLayout.LayoutParams springLayoutParams = new LinearLayout.LayoutParams(0, // width
				ViewGroup.LayoutParams.FILL_PARENT // height
				);
		springLayoutParams.weight = 1;

		// Add Home button
		View.OnClickListener homeClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				goHome();
			}

		};
		// A non-null title means a detail page with a title box; null means a list page with a
		// clickable logo and an empty spring.
		if (title != null) {
			// The back button is added before the title so that it sits leftmost, with its
			// separator placed after it.
			if (UIUtils.isNookColor(mActivity) && mIsSubActivity) {
				int homeIconId;
				if (((BaseActivity) mActivity).mOriginalTheme.equals("light"))
					homeIconId = R.drawable.ic_menu_back_light;
				else
					homeIconId = R.drawable.ic_menu_back_dark;
				addActionButtonCompat(homeIconId, R.string.description_home, homeClickListener, true);
			}

			// Add title text (for detail pages)
			FrameLayout titleBox = (FrameLayout) ((LayoutInflater) mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.actionbar_titlebox, null);
			// The title box reuses the spring parameters so that the title fills the remaining
			// width; only one branch uses them.
			titleBox.setLayoutParams(springLayoutParams);
			TextView titleText = (TextView) titleBox.findViewById(R.id.actionbar_compat_text);
			titleText.setText(title);
			actionBarCompat.addView(titleBox);
		} else {
			// Add logo (for list pages)
			ImageButton logo = new ImageButton(mActivity, null, R.attr.actionbarCompatLogoStyle);
			logo.setOnClickListener(homeClickListener);
			actionBarCompat.addView(logo);

			// Add spring (for list pages)
			View spring = new View(mActivity);
			spring.setLayoutParams(springLayoutParams);
			actionBarCompat.addView(spring);
		}

		// Set color strip under action bar
		setActionBarColor(color);
	}

	public void setActionBarColor(int color) {
		if (Config.V)
			Log.v(TAG, ".setActionBarColor " + color);
		// Zero means "leave unchanged", so a fully transparent color cannot be applied through
		// this method.
		if (color != 0) {
			View colorstrip = mActivity.findViewById(R.id.colorstrip);
			// Layouts without a colorstrip keep their default color.
			if (colorstrip != null)
				colorstrip.setBackgroundColor(color);
		}
	}

	public void setActionBarTitle(CharSequence title) {
		if (Config.V)
			Log.v(TAG, ".setActionBarTitle " + title);
		ViewGroup actionBar = getActionBarCompat();
		if (actionBar != null) {
			// The lookup finds the title only on pages built with a title; on list pages the text
			// view is absent and nothing changes.
			TextView titleText = (TextView) actionBar.findViewById(R.id.actionbar_compat_text);
			if (titleText != null)
				titleText.setText(title);
		}
	}

	/**
	 * resId must name an existing string, or Resources throws before delegation; the Honeycomb
	 * subclass overrides both overloads as no-ops.
	 */
	public void setActionBarTitle(int resId) {
		if (Config.V)
			Log.v(TAG, ".setActionBarTitle " + resId);
		String title = mActivity.getResources().getString(resId);
		setActionBarTitle(title);
	}

	/**
	 * Returns a {@link ViewGroup} for the action bar on phones (compatibility action bar). Can
	 * return null.
	 */
	public ViewGroup getActionBarCompat() {
		// Looked up on every call rather than cached, so it always reflects the current content
		// view.
		return (ViewGroup) mActivity.findViewById(R.id.actionbar_compat);
	}

	private View addActionButtonCompat(int iconResId, int textResId,
			View.OnClickListener clickListener, boolean separatorAfter) {
		ViewGroup actionBar = getActionBarCompat();
		if (actionBar == null) {
			// Returns null when there is no compat bar, so no separator or button is created.
			return null;
		}

		// Create separator
		ImageView separator = new ImageView(mActivity, null, R.attr.actionbarCompatSeparatorStyle);
		// The separator is fixed at 2 px wide; the button's width equals actionbar_compat_height,
		// which makes it square.
		separator.setLayoutParams(new ViewGroup.LayoutParams(2, ViewGroup.LayoutParams.FILL_PARENT));
		ImageButton actionButton = new ImageButton(mActivity, null, R.attr.actionbarCompatButtonStyle);
		actionButton.setLayoutParams(new ViewGroup.LayoutParams((int) mActivity.getResources()
				.getDimension(R.dimen.actionbar_compat_height), ViewGroup.LayoutParams.FILL_PARENT));
		actionButton.setImageResource(iconResId);
		actionButton.setScaleType(ImageView.ScaleType.CENTER);
		actionButton.setContentDescription(mActivity.getResources().getString(textResId));
		actionButton.setOnClickListener(clickListener);

		// Add button into container
		if (!separatorAfter) {
			actionBar.addView(separator);
		}
		actionBar.addView(actionButton);
		if (separatorAfter) {
			actionBar.addView(separator);
		}
		return actionButton;
	}
}
