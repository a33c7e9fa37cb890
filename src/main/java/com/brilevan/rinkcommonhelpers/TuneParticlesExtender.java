/*
 * Shows the particles-factor preference in a preference group only while "enable_snow" is true,
 * which is also its default. buildPreferenceList either adds a TuneParticlesPreference or removes
 * the entry found by its key. onPreferenceChanged runs buildPreferenceList again whenever the
 * "enable_snow" key changes.
 */
package com.brilevan.rinkcommonhelpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import com.brilevan.sevenartlib.PreferenceActivityExtender;

public class TuneParticlesExtender implements PreferenceActivityExtender {

	public static final String KEY_TUNE_PARTICLES_FACTOR = "particles_factor";

	private void addPreference(PreferenceGroup cat) {
		// The instance initializer sets the key to "particles_factor", the same name the
		// preference writes, and that key lets findPreference locate the entry for removal.
		TuneParticlesPreference p = new TuneParticlesPreference(cat.getContext()) {{
			setTitle(R.string.tune_particles_factor_title);
			setSummary(R.string.tune_particles_factor_summary);
			setKey(KEY_TUNE_PARTICLES_FACTOR);
		}};
		cat.addPreference(p);
	}

	private boolean preferenceShouldBeShown(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		return prefs.getBoolean("enable_snow", true);
	}

	public void buildPreferenceList(PreferenceGroup parent) {
		if (preferenceShouldBeShown(parent.getContext()))
			addPreference(parent);
		else {
			Preference p = parent.findPreference(KEY_TUNE_PARTICLES_FACTOR);
			if (p != null)
				parent.removePreference(p);
		}
	}

	public boolean isAdvancedSetting() {
		return false;
	}

	public void onPreferenceChanged(PreferenceGroup parent, int widgetId, SharedPreferences prefs, String key) {
		if (key.equals("enable_snow")) {
			buildPreferenceList(parent);
		}
	}
}
