package com.lorririo.fliqnotes.ui;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.lorririo.test.Config;

/**
 * Base for activities that show several panes. Intents aimed at activities (or, for swapFragment,
 * at fragments) are turned into fragments in this activity's panes when the subclass maps the
 * class name in onSubstituteFragmentForActivityLaunch.
 */
public abstract class BaseMultiPaneActivity extends BaseActivity {
	private static final String TAG = "BaseMultiPaneActivity";

	/**
	 * The fragment class, tag and container that replace a launched class.
	 */
	public static class FragmentReplaceInfo {
		private final Class<? extends Fragment> mFragmentClass;
		private final String mFragmentTag;
		private final int mFragmentContainerId;

		public FragmentReplaceInfo(Class<? extends Fragment> fragmentClass, String fragmentTag, int fragmentContainerId) {
			mFragmentClass = fragmentClass;
			mFragmentTag = fragmentTag;
			mFragmentContainerId = fragmentContainerId;
		}
	}

	/**
	 * Returns where the given activity (or fragment) class is shown in this activity, or null to
	 * launch it normally.
	 */
	public FragmentReplaceInfo onSubstituteFragmentForActivityLaunch(String activityClassName) {
		return null;
	}

	@Override
	public void openActivityOrFragment(Intent intent) {
		if (Config.V) {
			Log.v(TAG, ".openActivityOrFragment " + intent);
		}
		FragmentReplaceInfo fri = findReplaceInfo(intent);
		if (fri == null) {
			startActivity(intent);
		} else {
			replaceFragment(fri, intentToFragmentArguments(intent));
		}
	}

	@Override
	public void swapFragment(Intent intent) {
		if (Config.V) {
			Log.v(TAG, ".swapFragment " + intent);
		}
		FragmentReplaceInfo fri = onSubstituteFragmentForActivityLaunch(intent.getComponent().getClassName());
		if (fri != null) {
			replaceFragment(fri, intent.getExtras());
		}
	}

	/**
	 * Removes the fragment that stands for the intent's activity. The activity itself stays open.
	 * May run after onSaveInstanceState, so state loss is allowed.
	 */
	@Override
	public void closeActivityOrFragment(Intent intent) {
		if (Config.V) {
			Log.v(TAG, ".closeActivityOrFragment " + intent);
		}
		FragmentReplaceInfo fri = findReplaceInfo(intent);
		Fragment fragment = fri == null ? null : getSupportFragmentManager().findFragmentByTag(fri.mFragmentTag);
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
		}
	}

	/**
	 * The mapping of the first activity that handles the intent and has one, else null.
	 */
	private FragmentReplaceInfo findReplaceInfo(Intent intent) {
		// The MIME type of content data is resolved here, as the platform does when starting it.
		Intent query = new Intent(intent).setDataAndType(intent.getData(), intent.resolveType(this));
		for (ResolveInfo ri : getPackageManager().queryIntentActivities(query, PackageManager.MATCH_DEFAULT_ONLY)) {
			FragmentReplaceInfo fri = onSubstituteFragmentForActivityLaunch(ri.activityInfo.name);
			if (fri != null) {
				return fri;
			}
		}
		return null;
	}

	private void replaceFragment(FragmentReplaceInfo fri, Bundle arguments) {
		Fragment fragment = Fragment.instantiate(this, fri.mFragmentClass.getName(), arguments);
		getSupportFragmentManager().beginTransaction()
				.replace(fri.mFragmentContainerId, fragment, fri.mFragmentTag).commitAllowingStateLoss();
	}
}
