/*
 * Builds a titled category holding one check box that is on by default. Its key is the pack group
 * key followed by SevenArtWallpaper.PREF_KEY_VISIBILITY_POSTFIX. The three resource ids and the
 * group key come in through the constructor and are kept unchanged.
 */
package com.brilevan.clockwallpaperlib;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;

import com.brilevan.sevenartlib.PreferenceActivityExtender;

/**
 * Adds a category with a check box that shows or hides a pack group on the wallpaper; the service
 * reads groupKey + PREF_KEY_VISIBILITY_POSTFIX.
 */
public class SetPackVisibleExtender implements PreferenceActivityExtender {

	private final int mCategoryTitleRes;
	private final int mTitleRes;
	private final int mSummaryRes;
	private final String mGroupKey;

	public SetPackVisibleExtender(int categoryTitleRes, int titleRes, int summaryRes, String groupKey) {
		mCategoryTitleRes = categoryTitleRes;
		mTitleRes = titleRes;
		mSummaryRes = summaryRes;
		mGroupKey = groupKey;
	}

	@Override
	public void buildPreferenceList(PreferenceGroup group) {
		PreferenceCategory category = new PreferenceCategory(group.getContext());
		// The category joins the group before its check box is added, because a PreferenceGroup
		// hands its preference manager to each child it adds, and a category that is not attached
		// has none to hand.
		group.addPreference(category);
		category.setTitle(mCategoryTitleRes);

		CheckBoxPreference pref = new CheckBoxPreference(group.getContext());
		pref.setKey(mGroupKey + SevenArtWallpaper.PREF_KEY_VISIBILITY_POSTFIX);
		pref.setTitle(mTitleRes);
		pref.setSummary(mSummaryRes);
		pref.setDefaultValue(true);
		category.addPreference(pref);
	}

	@Override
	public boolean isAdvancedSetting() {
		return false;
	}

	@Override
	public void onPreferenceChanged(PreferenceGroup group, int index, SharedPreferences prefs, String key) {
	}
}
