/*
 * Adds a mode category to a preference screen: a list of three switching modes, followed by
 * whatever preferences the extender for the selected mode contributes. The mode extenders are the
 * mix-mode singletons held as statics on JungleTheme, cast to PreferenceActivityExtender and
 * looked up from the stored mode string on each call. A change of the mode key strips the category
 * back to the list and rebuilds it for the new mode, and any other key is forwarded to the active
 * mode's extender. buildPreferenceList must run before onPreferenceChanged, since rebuilding
 * expects the list at index 0 of the category.
 */
package com.brilevan.forestlakewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.brilevan.sevenartlib.PreferenceActivityExtender;

public class JunglePreferencesExtender implements PreferenceActivityExtender {
	
	public static final String KEY_SWITCH_MODE = "key_switch_mode";
	public static final String FAST_MODE_VALUE = "fast_mode";
	public static final String SINGLE_MODE_VALUE = "single_mode";
	public static final String REALTIME_MODE_VALUE = "realtime_mode";
	public static final String DEFAULT_MODE_VALUE = FAST_MODE_VALUE;
	
	public JunglePreferencesExtender() {
	}
	
	private void updateSummaryText(ListPreference lp) {
		Context c = lp.getContext();
		// getEntry gives the label matching the stored value, so the summary names the selected
		// mode after the shared prefix text.
		String summary = c.getResources().getString(R.string.switch_mode_summary) + " " + lp.getEntry();
		lp.setSummary(summary);
	}
	
	@Override
	public void buildPreferenceList(PreferenceGroup group) {		 		
		PreferenceCategory settings = new PreferenceCategory(group.getContext());
		group.addPreference(settings);
		settings.setTitle(R.string.mode_category_title);
		
		Context context = settings.getContext();
		ListPreference list = new ListPreference(context);

		list.setKey(KEY_SWITCH_MODE);
		list.setTitle(R.string.switch_mode_title);

		String entries[] = {
				context.getResources().getString(R.string.fast_switch_mode_title),
				context.getResources().getString(R.string.realtime_switch_mode_title),
				context.getResources().getString(R.string.single_switch_mode_title)};
		// Values pair with entries by index, so the second label maps to the realtime value and
		// the third to the single value.
		String values[] = { FAST_MODE_VALUE, REALTIME_MODE_VALUE, SINGLE_MODE_VALUE};
		list.setEntries(entries);
		list.setEntryValues(values);
		// Fast is also the fallback used by activeModeExtender and JungleTheme when nothing is
		// stored.
		list.setDefaultValue(DEFAULT_MODE_VALUE);
		settings.addPreference(list);	
		
		// The stored mode decides which extender's preferences are appended after the list.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(settings.getContext());
		rebuildModeSpecificPreferences(settings, sp);
	}
	
	// removes everything except the mode list at index 0
	private void cleanupCategory(PreferenceCategory sb) {		
		// Removes from the end, re-reading the count after each removal; a category holding one
		// item or none is left as it is.
		int totalNodes = sb.getPreferenceCount();
		while(totalNodes > 1) {
			Preference p = sb.getPreference(totalNodes - 1);
			if(p != null) sb.removePreference(p);
			totalNodes = sb.getPreferenceCount();	
		}		
	}
	
	private void rebuildModeSpecificPreferences(PreferenceCategory sb, SharedPreferences sp) {
		PreferenceActivityExtender pae = activeModeExtender(sp);
		cleanupCategory(sb);		
		// The cast relies on buildPreferenceList having added the list first, and refreshing here
		// keeps the summary current after every mode change.
		updateSummaryText((ListPreference)sb.getPreference(0));	
		// An unknown mode string yields null, leaving only the list in the category.
		if(pae != null) pae.buildPreferenceList(sb);				
	}


	private static PreferenceActivityExtender activeModeExtender(SharedPreferences sp) {
		// A missing key reads as "fast_mode", giving FAST_SWITCH_MIX_MODE; "single_mode" gives
		// SINGLE_DAYTIME_MIX_MODE.
		String mode = sp.getString(KEY_SWITCH_MODE, DEFAULT_MODE_VALUE);		
		if(SINGLE_MODE_VALUE.equals(mode)) {
			// Each cast throws ClassCastException unless that mix-mode object also implements
			// PreferenceActivityExtender.
			return (PreferenceActivityExtender) JungleTheme.SINGLE_DAYTIME_MIX_MODE;
		} else if(FAST_MODE_VALUE.equals(mode)) {				
			return (PreferenceActivityExtender) JungleTheme.FAST_SWITCH_MIX_MODE;			
		} else if(REALTIME_MODE_VALUE.equals(mode)) {			
			return (PreferenceActivityExtender) JungleTheme.REAL_TIME_MIX_MODE;			
		} 

		return null;
	}
	
	@Override
	public boolean isAdvancedSetting() {
		return false;
	}

	@Override
	public void onPreferenceChanged(PreferenceGroup pg, int index,
			SharedPreferences sp, String key) {
		
		PreferenceCategory pc = null;
		// index selects the category this extender built inside the group; with a null group, pc
		// stays null and is passed on as null.
		if(pg != null) pc = (PreferenceCategory)pg.getPreference(index);
		
		// key must be non-null, because equals is called on it.
		if(key.equals(KEY_SWITCH_MODE)) {
			rebuildModeSpecificPreferences(pc, sp);
			// Records the newly stored mode value, or "unknown_mode" if the key has no value.
			GoogleAnalyticsTracker.getInstance().trackEvent(
					"ModeSettings",
					"TimeOfDayModeChanged", sp.getString(key, "unknown_mode"), 0);
		} else {
			PreferenceActivityExtender pae = activeModeExtender(sp);
			// The mode extender receives the category as its group, with index 0.
			if(pae != null) pae.onPreferenceChanged(pc, 0, sp, key);
		}
	}
}
