/*
 * Adds one plain entry to a settings group; a click on it opens the system's notification settings
 * page for this app. It stores no value of its own and ignores preference changes.
 */
package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.provider.Settings;

import com.brilevan.sevenartlib.PreferenceActivityExtender;

/**
 * Push notices are posted on a notification channel, so this entry opens the system's
 * notification settings of the app.
 */
public class PushNotificationsExtender implements PreferenceActivityExtender {

	@Override
	public void buildPreferenceList(PreferenceGroup group) {
		Context context = group.getContext();
		Preference pref = new Preference(context);
		pref.setKey("pref_key_push_notifications");
		pref.setTitle(R.string.push_notifications_pref_title);
		pref.setSummary(R.string.push_notifications_pref_summary);
		// ACTION_APP_NOTIFICATION_SETTINGS needs EXTRA_APP_PACKAGE to know which app's page to
		// open, and the context's own package name picks this app.
		pref.setIntent(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
				.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName()));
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
