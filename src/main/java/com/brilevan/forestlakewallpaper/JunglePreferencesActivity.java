/*
 * Preferences screen for the wallpaper that supplies two preference extenders, returns the app
 * configuration and shows its own layout.
 */
package com.brilevan.forestlakewallpaper;

import android.os.Bundle;

import com.brilevan.clockwallpaperlib.SetPackVisibleExtender;
import com.brilevan.clockwallpaperlib.SevenArtPreferencesActivity;
import com.brilevan.sevenartlib.PreferenceActivityExtender;

import java.util.ArrayList;
import java.util.List;

public class JunglePreferencesActivity extends SevenArtPreferencesActivity {
	private static final String TAG = "JunglePreferences";

	@Override
	protected List<PreferenceActivityExtender> createExtenders() {
		ArrayList<PreferenceActivityExtender> preferenceExtenderList = 
				new ArrayList<PreferenceActivityExtender>();
		// Extenders are returned in list order; the second one gets
		// ForestLakeWallpaper.KEY_CLOCK_GROUP, the same key the wallpaper builds its visibility
		// flag key from.
		preferenceExtenderList.add(new JunglePreferencesExtender());
		preferenceExtenderList.add(new SetPackVisibleExtender(R.string.display_settings_pref_title, 
	              R.string.show_clock_pref_title, R.string.show_clock_pref_summary, ForestLakeWallpaper.KEY_CLOCK_GROUP));
		return preferenceExtenderList;
	}

	@Override
	public AppConfig getApplicationConfig() {
		// A new config is built on each call; its descriptor equals the project id returned by
		// ForestLakeWallpaper.
		AppConfig config = new AppConfig();
		config.recommendedAppsDescriptor = "luminescent_jungle";
		config.recommendedAppsDefaultResId = R.raw.jungle_rec_apps;
		config.isClockWallpaper = true;
		config.supportsPushNotifications = true;
		config.keySignature64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAo2nezueMlVlnT/nUBxon1ptGL0N2Xx9bZ3rAYKLbDIlJ/UXiTKfpmZOcHNHGyjC37CBYxvQLf3yumfiYkjmoTdmoQ0v98Rnq8jQq+hW/W4hPWeQwE3jp9JhENp+WSheQ4v6h1QwgXxswO9hgWCBXUTm6M4CG+rWHuyHw5UkLN5cVQe2YtrX32a4Q6Jx6vU6D7aAxwEVvslnFaFdnYxmqI61Up39xgNQDQmAmOOFCxwM/l/W7ZCR768HdqrJuiCBLxWSlUDWB4hY48yAv5xYLGu7sAzWtInYsYkL/yGMzb9c8l0Rc2xaxg4fobtrCzppA96JvlUjSSNuhI4wKNyOlgQIDAQAB";
		return config;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, so the preferences layout replaces any content view set
		// before it.
		setContentView(R.layout.preferences);
	}
	
	
	
}
