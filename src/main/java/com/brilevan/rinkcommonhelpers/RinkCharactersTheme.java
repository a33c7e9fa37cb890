/*
 * Scene theme whose element durations follow the stored "speed_factor" and whose tap boost follows
 * "boost_enabled". mCurrentFactor holds the factor already applied to the elements, so each change
 * multiplies them only by the ratio to the new factor.
 */
package com.brilevan.rinkcommonhelpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;

import com.brilevan.sevenartlib.ScaleRules;
import com.brilevan.sevenartlib.inscene.InteractiveSceneTheme;
import com.brilevan.sevenartlib.inscene.SceneElement;

public class RinkCharactersTheme extends InteractiveSceneTheme {

	private float mCurrentFactor;

	public RinkCharactersTheme(int themeRawId) {
		super(themeRawId);
		mCurrentFactor = 1;
	}

	public synchronized void changeDurations(float dc) {
		// This is the ratio to the factor already applied. For example, going from 1.2 to 0.6
		// gives f = 0.5, so the elements end at 0.6 of their base instead of compounding.
		float f = dc / mCurrentFactor;

		SceneElement[] elems = getSceneElements();
		if (elems != null) {
			for (SceneElement e : elems)
				e.applyDurationsFactor(f);
		}

		mCurrentFactor = dc;
	}

	@Override
	protected Rect performResourceLoading(Context context, ScaleRules scaleRules) {
		Rect r = super.performResourceLoading(context, scaleRules);
		// AbstractTheme.loadResources aborts on a null rect, so in that case the preferences are
		// never applied.
		if (r == null)
			return null;

		// reset the factor, then apply the stored speed factor and boost setting
		mCurrentFactor = 1;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean boost = prefs.getBoolean("boost_enabled", true);
		float dc = prefs.getFloat("speed_factor", 1);
		if (dc != 1)
			changeDurations(dc);

		toggleBoost(boost);

		return r;
	}

	public synchronized void toggleBoost(boolean enabled) {
		if (enabled)
			setApplyBoostOnTap(2.7f, 2700);
		else
			setApplyBoostOnTap(0f, 0);
	}
}
