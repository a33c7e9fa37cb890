package com.brilevan.clockwallpaperlib;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceGroup;

import com.brilevan.sevenartlib.PreferenceActivityExtender;

/**
 * Adds the check box for a smoothly moving second hand; the wallpaper service hands the same key
 * to AnalogClockTheme.
 */
public class SmoothSecondsExtender implements PreferenceActivityExtender {

	@Override
	public void buildPreferenceList(PreferenceGroup group) {
		CheckBoxPreference pref = new CheckBoxPreference(group.getContext());
		pref.setKey(SevenArtPreferencesActivity.KEY_SMOOTH_SECONDS);
		pref.setTitle(R.string.smooth_seconds_pref_title);
		pref.setSummary(R.string.smooth_seconds_pref_summary);
		pref.setDefaultValue(false);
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
