package com.brilevan.clockwallpaperlib;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceGroup;

import com.brilevan.sevenartlib.PreferenceActivityExtender;

/**
 * Adds the check box that lets a double tap on the wallpaper open its settings; the wallpaper
 * service reads the same key.
 */
public class OpenPreferencesConfigExtender implements PreferenceActivityExtender {

	@Override
	public void buildPreferenceList(PreferenceGroup group) {
		CheckBoxPreference pref = new CheckBoxPreference(group.getContext());
		pref.setKey(SevenArtPreferencesActivity.KEY_DOUBLE_TAP_OPENS_PREFS);
		pref.setTitle(R.string.double_tap_pref_title);
		pref.setSummary(R.string.double_tap_pref_summary);
		pref.setDefaultValue(true);
		group.addPreference(pref);
	}

	@Override
	public boolean isAdvancedSetting() {
		return false;
	}

	@Override
	public void onPreferenceChanged(PreferenceGroup group, int index, SharedPreferences prefs, String key) {
	}
}
