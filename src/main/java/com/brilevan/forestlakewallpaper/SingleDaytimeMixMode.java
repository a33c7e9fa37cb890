/*
 * Shows exactly one of the wallpaper's bitmaps at full weight, chosen by the user as day, evening
 * or night. buildPreferenceList adds a list preference, and readPreferences maps its stored value
 * to a bitmap type. setCurrentType then rewrites the mix array that getProportions hands out.
 * onPreferenceChanged reruns readPreferences when that key changes, so the mix follows the setting
 * without a restart.
 */
package com.brilevan.forestlakewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceGroup;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.brilevan.sevenartlib.PreferenceActivityExtender;

public class SingleDaytimeMixMode implements BitmapMixMode, PreferenceActivityExtender {
	
    public static final String NIGHT_DAYTIME_VALUE = "night_daytime";
    public static final String DAY_DAYTIME_VALUE = "day_daytime";
    public static final String EVENING_DAYTIME_VALUE = "evening_daytime";
    public static final String DEFAULT_DAYTIME_VALUE = DAY_DAYTIME_VALUE;
	public static final String KEY_SELECTED_DAYTIME = "key_selected_daytime";
	
	/**
	 * One weight per BitmapType, indexed by ordinal. Callers of getProportions get this same
	 * array, so later setCurrentType calls change an array they already hold.
	 */
	private final int[] mBitmapMix = new int[BitmapSwitcher.BitmapType.values().length];
	
	public SingleDaytimeMixMode() {
		setCurrentType(BitmapSwitcher.BitmapType.DAY);
	}
	
	public void setCurrentType(BitmapSwitcher.BitmapType t)
	{
		// Clearing every slot first keeps exactly one entry nonzero: for EVENING the array is 0
		// everywhere except 255 at EVENING's ordinal.
		for (int i=0; i<mBitmapMix.length; i++) {
			mBitmapMix[i] = 0;
		}
		mBitmapMix[ t.ordinal() ] = 255;
	}

	/**
	 * The argument is not read, so the mix depends only on the last selected type.
	 */
	public int[] getProportions(long dayThrash) {
		return mBitmapMix;
	}

	public boolean isAdvancedSetting() {
		return false;
	}
	
	public void buildPreferenceList(PreferenceGroup category) {
		final Context context = category.getContext();
		
		category.addPreference(new ListPreference(context) {
			{
				setTitle(R.string.single_switch_select_daytime_title);
				setSummary(R.string.single_switch_select_daytime_summary);
				setKey(KEY_SELECTED_DAYTIME);
				// Labels and values are paired by index, so the day label stores
				// DAY_DAYTIME_VALUE; keep both arrays in the same order.
				String[] entries = {
						context.getResources().getString(R.string.day_daytime_title),
						context.getResources().getString(R.string.evening_daytime_title),
						context.getResources().getString(R.string.night_daytime_title)
				};
				String[] entryValues = {
						DAY_DAYTIME_VALUE,
						EVENING_DAYTIME_VALUE,
						NIGHT_DAYTIME_VALUE
				};
				setEntries(entries);
				setEntryValues(entryValues);
				setDefaultValue(DEFAULT_DAYTIME_VALUE);
			}
		});
	}

	public void onPreferenceChanged(PreferenceGroup prefGroup, int prefId,
			SharedPreferences prefs, String key) {
		if (key.equals(KEY_SELECTED_DAYTIME)) {
			readPreferences(prefs);
			// Records the newly stored value, or unknown_daytime if nothing is stored.
			GoogleAnalyticsTracker.getInstance().trackEvent("ModeSettings", "CertainTimePrefsChanged", prefs.getString(key, "unknown_daytime"), 0);
		}
	}

	public void readPreferences(SharedPreferences sharedPrefs) {
		String selDaytime = sharedPrefs.getString(KEY_SELECTED_DAYTIME, DEFAULT_DAYTIME_VALUE);
		// A stored value that matches none of the three leaves the previous mix in place.
		if (selDaytime.equals(DAY_DAYTIME_VALUE)) {
			setCurrentType(BitmapSwitcher.BitmapType.DAY);
		} else if (selDaytime.equals(EVENING_DAYTIME_VALUE)) {
			setCurrentType(BitmapSwitcher.BitmapType.EVENING);
		} else if (selDaytime.equals(NIGHT_DAYTIME_VALUE)) {
			setCurrentType(BitmapSwitcher.BitmapType.NIGHT);
		}
		
	}

}
