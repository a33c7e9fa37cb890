package com.brilevan.sevenartlib;

import android.content.SharedPreferences;
import android.preference.PreferenceGroup;

/**
 * Adds its own entries to a settings screen and follows the changes of their preferences.
 */
public interface PreferenceActivityExtender {

	void buildPreferenceList(PreferenceGroup group);

	boolean isAdvancedSetting();

	/**
	 * @param group the screen the entries were added to
	 * @param index the position of the first entry added by this extender
	 */
	void onPreferenceChanged(PreferenceGroup group, int index, SharedPreferences prefs, String key);
}
