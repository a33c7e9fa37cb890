package com.brilevan.forestlakewallpaper;

import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.brilevan.sevenartlib.PreferenceActivityExtender;

/**
 * Cycles DAY, EVENING, NIGHT: each is shown alone for the daytime duration, then cross-fades into
 * the next over the switch duration.
 */
public class FastSwitchMixMode implements BitmapMixMode, PreferenceActivityExtender {
	private final static String TAG = "FastSwitchMode";
	
	public static final int MIN_SWITCH_ANIM_DURATION = 1000;
	public static final int MAX_SWITCH_ANIM_DURATION = 30000;
	public static final int DEFAULT_SWITCH_ANIM_DURATION = 7000;
	public static final int MIN_DAYTIME_DURATION = 1000;
	public static final int MAX_DAYTIME_DURATION = 30000;
	public static final int DEFAULT_DAYTIME_DURATION = 6000;

	public static final String KEY_DAYTIME_DURATION = "key_daytime_duration";
	public static final String KEY_SWITCH_DURATION = "key_switch_duration";
	
	private static final String KEY_SWITCH_DURATIONS = "key_switch_durations";

	private int mDaytimeDuration;
	private int mFullPeriodDuration;
	private int mInitialDaytimeIdx;
	/**
	 * The same array is returned from every getProportions call and overwritten by the next one.
	 */
	private final int[] mBitmapMix = new int[BitmapSwitcher.BitmapType.values().length];

	private final int mDaytimesCount = mBitmapMix.length;

	/** The time when the transition started */
	private long mStartTime;
	private int mSwitchDuration;

	/**
	 * Both setters recompute mFullPeriodDuration from the two fields, so the period is right only
	 * after both have run; the defaults give 13000 ms.
	 */
	public FastSwitchMixMode() {
		setDaytimeDuration(DEFAULT_DAYTIME_DURATION);
		setSwitchDuration(DEFAULT_SWITCH_ANIM_DURATION);
		setInitialDaytime(BitmapSwitcher.BitmapType.DAY);
		setStartTime(System.currentTimeMillis());
	}

	@Override
	public void buildPreferenceList(PreferenceGroup prefsHost) {
		Preference prefEditDurations = new EditDurationsPreference(prefsHost.getContext());
		prefEditDurations.setTitle(R.string.fast_switch_configure_durations_title);
		prefEditDurations.setSummary(R.string.fast_switch_configure_durations_summary);
		prefEditDurations.setKey(KEY_SWITCH_DURATIONS);
		prefsHost.addPreference(prefEditDurations);
	}

	/**
	 * Returns the daytime duration in ms at the current animated transition.  
	 * @return daytime duration in ms
	 */
	public int getDaytimeDuration() {
		return mDaytimeDuration;
	}

	
	public BitmapSwitcher.BitmapType getInitialDaytime() {
		return BitmapSwitcher.BitmapType.values()[mInitialDaytimeIdx];
	}

	/**
	 * Returns byte percentage of the Bitmap of the corresponding type
	 * that is visible at the provided time
	 * @param currentTime time for the estimation
	 */
	@Override
	public int[] getProportions(long currentTime) {
		long timePassedMs = currentTime - mStartTime;
		if (timePassedMs < 0) {
			// the given time is before the start time,
			// restart counting from the given time
			Log.d(TAG, "note: unexpected error timeSinceStart=" + timePassedMs);
			mStartTime = currentTime;
			timePassedMs = 0;
		}
		// The two durations must not sum to zero, or this division throws ArithmeticException.
		// With defaults, 20000 ms after start gives period 1, so EVENING is current.
		int periodNum = (int)(timePassedMs / mFullPeriodDuration);
		int currentDaytimeIdx = (mInitialDaytimeIdx + periodNum) % mDaytimesCount;
		// Negative while one bitmap is shown alone, then the ms into the cross-fade: 20000 - 13000
		// - 6000 = 1000 in the example.
		int timePassed = (int)(timePassedMs - periodNum * mFullPeriodDuration) - mDaytimeDuration;

		// set all the mixing bitmaps invisible 
		for (int i = 0; i < mBitmapMix.length; ++i) {
			mBitmapMix[i] = 0;
		}
		if (timePassed < 0) {
			// we are at the current phase of the switch, use it's bitmap
			mBitmapMix[currentDaytimeIdx] = 255;
		} else {
			// in transition from current phase to the next one
			int nextIdx = currentDaytimeIdx + 1;
			if (nextIdx >= mDaytimesCount) {
				// skip back to the beginning (cycle) 
				nextIdx = 0;
			}
			// timePassed stays below mSwitchDuration, so this is 0..254 and the two weights sum to
			// 255; the example gives NIGHT 255 * 1000 / 7000 = 36 and EVENING 219.
			mBitmapMix[nextIdx] = (255 * timePassed) / mSwitchDuration;
			mBitmapMix[currentDaytimeIdx] = 255 - mBitmapMix[nextIdx]; 
		}
		return mBitmapMix;
	}

	/**
	 * Returns the switch duration in ms at the current animated transition. 
	 * @return switch duration in ms
	 */
	public int getSwitchDuration() {
		return mSwitchDuration;
	}
	
	/**
	 * Returns the time difference between the time parameter and the internal start time
	 * @param now time to be differentiated with the internal start time
	 * @return same as {@code now - startTime}
	 */
	public long getTimeSinceStart(long now) {
		return now - mStartTime;
	}

	@Override
	public boolean isAdvancedSetting() {
		return false;
	}

	@Override
	public void onPreferenceChanged(PreferenceGroup root, int preferenceSetId, 
			                        SharedPreferences prefs, String prefKey) {
		// Only the two duration keys are handled; prefKey must not be null.
		if (prefKey.equals(KEY_DAYTIME_DURATION) || prefKey.equals(KEY_SWITCH_DURATION)) {
			readPreferences(prefs);
			GoogleAnalyticsTracker.getInstance().trackEvent("ModeSettings", "DemoPrefsChanged", 
					                                        prefKey, prefs.getInt(prefKey, 0));
		}
	}

	/**
	 * Reads preferences for this mode
	 */
	@Override
	public void readPreferences(SharedPreferences preferences) {
		// Current values serve as defaults, so a missing key leaves that duration unchanged.
		setDaytimeDuration(preferences.getInt(KEY_DAYTIME_DURATION, mDaytimeDuration));
		setSwitchDuration(preferences.getInt(KEY_SWITCH_DURATION, mSwitchDuration));
	}

	/**
	 * Sets the daytime duration
	 * @param daytimeDuration the daytime duration in ms
	 */
	public void setDaytimeDuration(int daytimeDuration) {
		mDaytimeDuration = daytimeDuration;
		mFullPeriodDuration = mDaytimeDuration + mSwitchDuration;
	}

	public void setInitialDaytime(BitmapSwitcher.BitmapType initialDaytime) {
		mInitialDaytimeIdx = initialDaytime.ordinal();
	}
	
	/**
	 * Sets time when this mix mode was started.
	 * @param startTime
	 */
	public void setStartTime(long startTime) {
		// Moving the start time shifts the whole cycle; getProportions also resets it when the
		// given time is before it.
		mStartTime = startTime;
	}

	/**
	 * Sets the switch duration
	 * @param switchDuration the switch duration in ms
	 */
	public void setSwitchDuration(int switchDuration) {
		mSwitchDuration = switchDuration;
		mFullPeriodDuration = mDaytimeDuration + mSwitchDuration;
	}
}
