/*
 * Live wallpaper built on SevenArtWallpaper that names its preferences activity and project id,
 * sets the clock pack's visibility flag to true after each theme change, and registers its theme
 * packs as a map from XML resource id to theme factory.
 */
package com.brilevan.forestlakewallpaper;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brilevan.clockwallpaperlib.SevenArtWallpaper;
import com.brilevan.sevenartlib.AnalogClockTheme;
import com.brilevan.sevenartlib.EmptyTheme;
import com.brilevan.sevenartlib.MappingThemeFactory;
import com.brilevan.sevenartlib.ScaleRules;
import com.brilevan.sevenartlib.ThemeFactory;

import java.util.LinkedHashMap;

/**
 * Live wallpaper that registers the jungle themes and the clock packs.
 *
 */
public class ForestLakeWallpaper extends SevenArtWallpaper {
	public static final String KEY_CLOCK_GROUP = "active_pack";

	/**
	 * Resolves to "active_pack_visible".
	 */
	private static final String VISIBILITY_KEY = KEY_CLOCK_GROUP+"_visible";

	@Override
	protected Intent createOpenPrefsIntent() {
		return new Intent(this, JunglePreferencesActivity.class);
	}

	@Override
	protected String getProjectId() {
		return "luminescent_jungle";
	}

	@Override
	protected String getPushWooshAppId() {
		return "YOUR_PUSHWOOSH_APP_ID";
	}

	@Override
	public void onAfterThemeChanged(String oldValue, String newValue) {
		super.onAfterThemeChanged(oldValue, newValue);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		// Writes only when the flag is false; a missing flag counts as true. commit runs either
		// way and returns only once the write is done.
		if (!prefs.getBoolean(VISIBILITY_KEY, true)) {
			editor.putBoolean(VISIBILITY_KEY, true);
		}
		editor.commit();
	}

	@Override
	protected LinkedHashMap<Integer, ThemeFactory> registerThemePacks() {
		// This one ScaleRules, loaded from scaling_rules, is given to every factory below.
		ScaleRules scaleRules = new ScaleRules();
		scaleRules.add(getResources(), R.xml.scaling_rules);
		// LinkedHashMap keeps insertion order: jungle themes, rock pack, then the dragon, lizard
		// and mystic packs.
		LinkedHashMap<Integer, ThemeFactory> result = 
				new LinkedHashMap<Integer, ThemeFactory>();
		result.put(R.xml.jungle_themes, MappingThemeFactory.newInstance(JungleTheme.class, scaleRules));
		MappingThemeFactory factory = MappingThemeFactory.newInstance(RockClockTheme.class, scaleRules);
		// The listed resource ids are registered to EmptyTheme on this factory.
		factory.addResourceMapping(R.xml.all_all, EmptyTheme.class);
		factory.addResourceMapping(R.xml.rock_clock_pack_all, EmptyTheme.class);
		result.put(R.xml.rock_clock_pack, factory);
		factory = MappingThemeFactory.newInstance(AnalogClockTheme.class, scaleRules);
		factory.addResourceMapping(R.xml.all_all, EmptyTheme.class);
		factory.addResourceMapping(R.xml.dragon_clock_pack_all, EmptyTheme.class);
		factory.addResourceMapping(R.xml.lizard_clock_pack_all, EmptyTheme.class);
		factory.addResourceMapping(R.xml.mystic_clock_pack_all, EmptyTheme.class);
		// The three packs share this one factory object, so they also share its resource mappings.
		result.put(R.xml.dragon_clock_pack, factory);
		result.put(R.xml.lizard_clock_pack, factory);
		result.put(R.xml.mystic_clock_pack, factory);
		return result;
	}
}
