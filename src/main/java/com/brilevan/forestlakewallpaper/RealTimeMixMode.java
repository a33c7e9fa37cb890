/*
 * Turns a clock time into blend weights from 0 to 255 for three bitmaps, following a daily
 * schedule with a four-hour sunrise transition and a four-hour sunset transition. The transition
 * boundaries live in shared Time fields dated to a single day. getProportions re-dates them to the
 * day of each queried time, then picks the matching segment of the schedule. Settings store the
 * middle of each transition as a date-time string, and readPreferences turns these back into start
 * times by subtracting two hours before calling updateStartTimes. The validators used by the time
 * pickers bound each middle time against the other transition; they and their error text exist
 * only after createTimeValidators has run.
 */
package com.brilevan.forestlakewallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.util.Pair;
import android.util.TimeFormatException;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.brilevan.sevenartlib.PreferenceActivityExtender;

public class RealTimeMixMode implements BitmapMixMode, PreferenceActivityExtender {
	private static final String TAG = "RealTimeMode";

	/**
	 * Preference keys whose stored values are transition midpoints, not start times, in the RFC
	 * 2445 form that Time.format2445 produces.
	 */
	public static final String KEY_SUNRISE_MIDDLE_TIME = "key_sunrise_time";
	public static final String KEY_SUNSET_MIDDLE_TIME = "key_sunset_time";

	public static final int DEFAULT_SUNRISE_START_HOUR = 3;
	public static final int DEFAULT_SUNRISE_START_MINUTE = 30;

	public static final int DEFAULT_SUNSET_START_HOUR = 19;
	public static final int DEFAULT_SUNSET_START_MINUTE = 0;
	/**
	 * Each transition lasts 4 hours, 14,400,000 ms, which fits in an int. Half of it, two hours,
	 * is the offset used throughout between a start time and a middle time.
	 */
	public static final int DEFAULT_SWITCH_DURATION_MILLIS = (int) (1000L * 60L * 60L * 4L);


	private SunriseSunsetTimeValidator mSunriseTimeValidator;
	private SunriseSunsetTimeValidator mSunsetTimeValidator;

	/**
	 * Start and end of each transition; each end is the start plus DEFAULT_SWITCH_DURATION_MILLIS,
	 * and updateStartTimes recomputes them together. The defaults are sunrise 03:30 to 07:30 and
	 * sunset 19:00 to 23:00.
	 */
	final private Time mSunriseStartTime = new Time();
	final private Time mSunriseEndTime = new Time();
	final private Time mSunsetStartTime = new Time();
	final private Time mSunsetEndTime = new Time();

	/* middle of the sunset transition, half the transition duration
	 * after mSunsetStartTime
	 */
	final private Time mSunsetMiddleTime = new Time();
	/**
	 * Localized message with T1 and T2 placeholders; createTimeValidators loads it, and it stays
	 * null until then.
	 */
	private String mValidateErrorTemplate;

	/* have a cache to reuse and prevent generating a lot of garbage */
	final private int[] mBitmapMix = new int[BitmapSwitcher.BitmapType.values().length];
	/**
	 * Scratch Time reused by getProportions to split the queried instant into date fields without
	 * allocating.
	 */
	final private Time mTime = new Time();

	/**
	 * Starts with the default schedule, dated today.
	 */
	public RealTimeMixMode() {
		updateStartTimes(
				DEFAULT_SUNRISE_START_HOUR, DEFAULT_SUNRISE_START_MINUTE,
				DEFAULT_SUNSET_START_HOUR, DEFAULT_SUNSET_START_MINUTE,
				null);
	}

	/**
	 * Converts an hour and minute of the day into milliseconds since midnight, e.g. 07:30 gives
	 * 27,000,000. Values outside 0-23 and 0-59 throw a RuntimeException.
	 */
	private static long hourMinToMillis(int hour, int minute) {
		if (hour < 0 || hour > 23) {
			throw new RuntimeException("hour " + hour + " is out of range");
		}

		if (minute < 0 || minute > 59) {
			throw new RuntimeException("minute " + minute + " is out of range");
		}

		final int millisPerHour = 1000 * 60 * 60;
		final int millisPerMin = 1000 * 60;

		return millisPerHour * hour + millisPerMin * minute;
	}

	/**
	 * Formats as zero-padded HH:MM, e.g. (5, 7) gives "05:07", with the same range checks as
	 * hourMinToMillis.
	 */
	private static String hourMinToString(int hour, int minute) {
		if (hour < 0 || hour > 23) {
			throw new RuntimeException("hour " + hour + " is out of range");
		}

		if (minute < 0 || minute > 59) {
			throw new RuntimeException("minute " + minute + " is out of range");
		}

		String hourStr = ((hour < 10) ? ("0" + hour) : Integer.toString(hour));
		String minStr = ((minute < 10) ? ("0" + minute) : Integer.toString(minute));
		return hourStr + ":" + minStr;
	}

	/**
	 * Formats milliseconds since midnight; an input of 24 hours or more fails the hour range check
	 * and throws.
	 */
	private static String hourMinToString(long millis) {
		Pair<Integer, Integer> hourMin = millisToHourMin(millis);
		return hourMinToString(hourMin.first, hourMin.second);
	}

	/**
	 * Splits milliseconds into whole hours and the leftover whole minutes, dropping seconds; for
	 * 9,000,000 ms the hour is 2 and the minute is 150 - 120 = 30.
	 */
	private static Pair<Integer, Integer> millisToHourMin(long millis) {
		final int millisPerHour = 1000 * 60 * 60;
		final int millisPerMin = 1000 * 60;

		int hour = (int) (millis / millisPerHour);
		int minute = (int) ((millis / millisPerMin) - (hour * 60));

		return Pair.create(hour, minute);
	}

	/**
	 * Dates both start times to timeNow's day, or to today when timeNow is null, and overwrites
	 * their hour and minute with seconds cleared. It then derives both end times and the sunset
	 * middle, which is two hours after the sunset start (21:00 for the default 19:00).
	 */
	private void updateStartTimes(int sunriseHour, int sunriseMinute, int sunsetHour, int sunsetMinute, Time timeNow) {
		Log.d(TAG, "updating start times");

		if (timeNow != null) {
			mSunriseStartTime.set(timeNow);
			mSunsetStartTime.set(timeNow);
		} else {
			mSunriseStartTime.setToNow();
			mSunsetStartTime.setToNow();
		}

		mSunriseStartTime.hour = sunriseHour;
		mSunriseStartTime.minute = sunriseMinute;
		mSunriseStartTime.second = 0;

		mSunsetStartTime.hour = sunsetHour;
		mSunsetStartTime.minute = sunsetMinute;
		mSunsetStartTime.second = 0;

		/* each transition lasts DEFAULT_SWITCH_DURATION_MILLIS */
		mSunriseEndTime.set(mSunriseStartTime.toMillis(false) + DEFAULT_SWITCH_DURATION_MILLIS);
		// Going through toMillis and set(long) normalizes the sum, so an end past midnight lands
		// on the next date; a 21:00 sunset start ends at 01:00 the following day.
		mSunsetEndTime.set(mSunsetStartTime.toMillis(false) + DEFAULT_SWITCH_DURATION_MILLIS);

		/* set in the middle */
		mSunsetMiddleTime.set(mSunsetStartTime.toMillis(false) + (1000L * 60L * 60L * 4L) / 2L);
	}

	/**
	 * Moves the sunrise and sunset start times to the day of the given
	 * time, retaining their hour and minute.
	 * @param timeNow
	 */
	private void updateStartTimes(Time timeNow) {
		updateStartTimes(
				mSunriseStartTime.hour, mSunriseStartTime.minute, 
				mSunsetStartTime.hour, mSunsetStartTime.minute,
				timeNow);
	}



	/**
	 * Checks a picked middle time against the other transition; mSunrise selects which pair of
	 * bounds applies.
	 */
	private final class SunriseSunsetTimeValidator implements SetTimePreference.TimeValidator {
		private final boolean mSunrise;

		public SunriseSunsetTimeValidator(boolean sunrise) {
			mSunrise = sunrise;
		}

		/**
		 * With the default schedule, a sunrise middle must lie in 02:00-16:59 and a sunset middle
		 * in 09:30-21:59. The bounds are read from the current start and end fields at each call,
		 * so they follow later changes to the settings.
		 */
		@Override
		public void validateTime(int hour, int minute) throws Exception {
			//sunrise middle must leave room for the first half of the transition,
			//sunset middle must leave room after the end of sunrise
			final long minValidTimeMillis = mSunrise ?
					(DEFAULT_SWITCH_DURATION_MILLIS / 2L) :
					hourMinToMillis(mSunriseEndTime.hour, mSunriseEndTime.minute) + (DEFAULT_SWITCH_DURATION_MILLIS / 2L);

			//sunrise must be before time of sunset
			//sunset must end before the end of the day
			final long maxValidTimeMillis = 
					( mSunrise ?
						hourMinToMillis(mSunsetStartTime.hour, mSunsetStartTime.minute) - 1000L * 60L :
						hourMinToMillis(23, 59)) - (DEFAULT_SWITCH_DURATION_MILLIS / 2L);

			boolean result = false;
			if (hourMinToMillis(hour, minute) >= minValidTimeMillis &&
					hourMinToMillis(hour, minute) <= maxValidTimeMillis) {
				result = true;
			}

			if (!result) {
				// T1 and T2 are replaced by the lower and upper bound, e.g. "02:00" and "16:59";
				// SetTimePreference shows the thrown message to the user.
				String errorStr = mValidateErrorTemplate.replace("T1", hourMinToString(minValidTimeMillis)).replace("T2", hourMinToString(maxValidTimeMillis));
				Log.d(TAG, "error: " + errorStr);
				throw new Exception(errorStr);
			}
		}
	}

	/**
	 * Writes the weights for slots 0, 1 and 2 into the shared mBitmapMix array, so each call
	 * overwrites the values returned by the previous one; a caller that keeps them must copy them.
	 */
	@Override
	public int[] getProportions(long timeMillis) {

		mTime.set(timeMillis);
		// Only the sunrise start's date is compared, since updateStartTimes re-dates both starts
		// together.
		if (mTime.monthDay != mSunriseStartTime.monthDay || 
				mTime.month != mSunriseStartTime.month ||
				mTime.year != mSunriseStartTime.year) {
			/* the day has changed, move the start times
			 * to the current day
			 */
			updateStartTimes(mTime);
		}


		// During sunrise the weight moves linearly from slot 2 to slot 0. At 05:30 with the
		// defaults, two of the four hours have passed, so progress is 255 * 7,200,000 / 14,400,000
		// = 127 and the mix is 127, 0, 128.
		if (mTime.after(mSunriseStartTime) &&  mTime.before(mSunriseEndTime)) {
			int progressQuant = (int) ((255L * (timeMillis - mSunriseStartTime.toMillis(false)))  / DEFAULT_SWITCH_DURATION_MILLIS);
			mBitmapMix[0] = progressQuant;
			mBitmapMix[1] = 0;
			mBitmapMix[2] = 255 - progressQuant;

		} else if (mTime.after(mSunriseEndTime) && mTime.before(mSunsetStartTime)) {
			// Between the sunrise end and the sunset start only slot 0 is shown.
			mBitmapMix[0] = 255;
			mBitmapMix[1] = 0;
			mBitmapMix[2] = 0;
			
		} else if (mTime.after(mSunsetStartTime) && mTime.before(mSunsetMiddleTime)) {
			// In the first half of sunset, slot 0 hands over to slot 1 within two hours. At 20:00
			// with the defaults, progress is 255 * 3,600,000 / 7,200,000 = 127, giving 128, 127,
			// 0.
			int progressQuant = (int) ((255L   * (timeMillis - mSunsetStartTime.toMillis(false)))  / (DEFAULT_SWITCH_DURATION_MILLIS / 2L));
			mBitmapMix[0] = 255 - progressQuant;
			mBitmapMix[1] = progressQuant;
			mBitmapMix[2] = 0;
			
		} else if (mTime.after(mSunsetMiddleTime) && mTime.before(mSunsetEndTime)) {
			// In the second half, slot 1 hands over to slot 2, with progress measured from the
			// middle time.
			int progressQuant = (int) ((255L   * (timeMillis - mSunsetMiddleTime.toMillis(false)))  / (DEFAULT_SWITCH_DURATION_MILLIS / 2L));
			mBitmapMix[0] = 0;
			mBitmapMix[1] = 255 - progressQuant;
			mBitmapMix[2] = progressQuant;

		} else if (mTime.after(mSunsetEndTime) || mTime.before(mSunriseStartTime)) {
			// After the sunset end, or before the sunrise start, only slot 2 is shown.
			mBitmapMix[0] = 0;
			mBitmapMix[1] = 0;
			mBitmapMix[2] = 255;
		}

		return mBitmapMix;

	}

	@Override
	public void buildPreferenceList(PreferenceGroup prefGroup) {
		Context context = prefGroup.getContext();
		// The sunrise middle is built by adding two hours to the start's clock fields, so a 03:30
		// start gives the picker a default of 05:30.
		Time sunriseMiddle = new Time(mSunriseStartTime);
		{
			Pair<Integer, Integer> hourMin = millisToHourMin(DEFAULT_SWITCH_DURATION_MILLIS / 2L);
			sunriseMiddle.hour += hourMin.first;
			sunriseMiddle.minute += hourMin.second;
			sunriseMiddle.second = 0;
		}

		// The validators must exist before the preferences are built, because each
		// SetTimePreference keeps the validator it is given.
		createTimeValidators(context);

		prefGroup.addPreference(new SetTimePreference(
				context, KEY_SUNRISE_MIDDLE_TIME, sunriseMiddle.format2445(), mSunriseTimeValidator) {{
					setTitle(context.getResources().getString(R.string.realtime_set_sunrise_time_title));
				}});

		prefGroup.addPreference(new SetTimePreference(
				context, KEY_SUNSET_MIDDLE_TIME, mSunsetMiddleTime.format2445(), mSunsetTimeValidator) {{
					setTitle(context.getResources().getString(R.string.realtime_set_sunset_time_title));
				}});

		// Stored values then replace the schedule, so the summaries show the saved times instead
		// of the defaults.
		readPreferences(PreferenceManager.getDefaultSharedPreferences(context));

		updateSummaries(prefGroup);

	}

	private void updateSummaries(PreferenceGroup prefGroup) {
		// Positions 1 and 2 must hold the two time preferences appended above, which needs exactly
		// one entry ahead of them in the group.
		Preference sunrisePref = prefGroup.getPreference(1);
		Preference sunsetPref = prefGroup.getPreference(2);

		Resources res = prefGroup.getContext().getResources();
		String strTemplate = res.getString(R.string.realtime_set_sunrise_sunset_time_summary);

		Time sunriseMiddle = new Time(mSunriseStartTime);
		{
			Pair<Integer, Integer> hourMin = millisToHourMin(DEFAULT_SWITCH_DURATION_MILLIS / 2L);
			sunriseMiddle.hour += hourMin.first;
			sunriseMiddle.minute += hourMin.second;
			sunriseMiddle.second = 0;
		}

		// Each summary is the localized template followed by the middle time as HH:MM, e.g. 05:30.
		sunrisePref.setSummary(strTemplate + " " + sunriseMiddle.format("%H:%M"));
		sunsetPref.setSummary(strTemplate + " " + mSunsetMiddleTime.format("%H:%M"));
	}

	/**
	 * Creates each validator and the error template only once; later calls keep the existing
	 * objects, so preferences built earlier still share them.
	 */
	public void createTimeValidators(Context context) {
		if (mSunriseTimeValidator == null) {
			mSunriseTimeValidator = new SunriseSunsetTimeValidator(true);
		}
		if (mSunsetTimeValidator == null) {
			mSunsetTimeValidator = new SunriseSunsetTimeValidator(false);
		}
		if (mValidateErrorTemplate == null) {
			mValidateErrorTemplate = context.getResources().getString(R.string.validate_error_template);
		}
	}

	/**
	 * Takes a start time, not a middle time, keeps the other transition's start and re-dates both
	 * to today.
	 */
	public void  setSunriseTime(int hour, int minute) {
		updateStartTimes(hour, minute, mSunsetStartTime.hour, mSunsetStartTime.minute, null);
	}

	public void  setSunsetTime(int hour, int minute) {
		updateStartTimes(mSunriseStartTime.hour, mSunriseStartTime.minute, hour, minute, null);
	}

	@Override
	public void onPreferenceChanged(PreferenceGroup prefGroup, int changedPrefIndex,
			SharedPreferences prefsReadonly, String key) {
		// Changes to any other key are ignored.
		if ( !(key.equals(KEY_SUNRISE_MIDDLE_TIME) || key.equals(KEY_SUNSET_MIDDLE_TIME))) {
			return;
		}

		// Re-reading both keys rebuilds the whole schedule, dated today.
		readPreferences(prefsReadonly);

		if (prefGroup != null) {
			updateSummaries(prefGroup);
		}

		// report the event to Google
		GoogleAnalyticsTracker gaTracker = GoogleAnalyticsTracker.getInstance();

		/* report only the hour part of the time, measured from
		 * midnight of the current day */
		Time hourOnly = new Time();
		// hourOnly becomes today's midnight.
		hourOnly.setToNow();
		hourOnly.second = 0;
		hourOnly.minute = 0;
		hourOnly.hour = 0;

		// Picks the start of the transition whose key changed.
		Time sunriseNew =  new Time(key.equals(KEY_SUNRISE_MIDDLE_TIME) ? mSunriseStartTime : mSunsetStartTime);

		// add half the transition duration, because start time refers to the time when the
		// transition starts, not the middle
		sunriseNew.set(sunriseNew.toMillis(false) + ((DEFAULT_SWITCH_DURATION_MILLIS) / 2L));

		// Because readPreferences has just dated the starts to today, the difference from midnight
		// is the middle time of day; a 19:00 sunset start gives 21:00, so the hour is 21.
		long hourLong = sunriseNew.toMillis(false) - hourOnly.toMillis(false);
		int hour = millisToHourMin(hourLong).first;

		// Only the hour goes into the label, e.g. "key_sunset_time[hour=21]".
		gaTracker.trackEvent(
				"ModeSettings", 
				"RealTimePrefsChanged", 
				key + "[hour=" + hour + "]", 
				0);

	}

	@Override
	public void readPreferences(SharedPreferences prefsReadonly) {
		// A missing key gives null, and that transition keeps its current start hour and minute.
		String prefSunriseNew = prefsReadonly.getString(KEY_SUNRISE_MIDDLE_TIME, null);
		String prefSunsetNew = prefsReadonly.getString(KEY_SUNSET_MIDDLE_TIME, null);

		Time sunriseMiddle = null;
		Time sunsetMiddle = null;

		if (prefSunriseNew != null) {
			sunriseMiddle = new Time();
			try {
				// A string that fails to parse is treated as missing.
				sunriseMiddle.parse(prefSunriseNew);
			} catch (TimeFormatException e) {
				sunriseMiddle = null;
				Log.e(TAG, "warning! ignoring badly formatted sunrise time string: " + prefSunriseNew);
			}
		}

		if (prefSunsetNew != null) {
			sunsetMiddle = new Time();
			try {
				sunsetMiddle.parse(prefSunsetNew);
			} catch (TimeFormatException e) {
				sunsetMiddle = null;
				Log.e(TAG, "warning! ignoring badly formatted sunset time string: " + prefSunsetNew);
			}
		}

		/* The stored preference values are the middle of the
		 * transitions; subtract half the transition duration
		 * to get the transition start times.
		 */
		Pair<Integer, Integer> hourMin = millisToHourMin(DEFAULT_SWITCH_DURATION_MILLIS / 2L);

		// The two-hour offset is subtracted from the clock fields, so a stored sunrise middle of
		// 05:30 gives a 03:30 start.
		int sunrise_hour = (sunriseMiddle != null ? sunriseMiddle.hour - hourMin.first : mSunriseStartTime.hour);
		int sunrise_min = (sunriseMiddle != null ? sunriseMiddle.minute - hourMin.second : mSunriseStartTime.minute);

		int sunset_hour = (sunsetMiddle != null ? sunsetMiddle.hour - hourMin.first : mSunsetStartTime.hour);
		int sunset_min = (sunsetMiddle != null ? sunsetMiddle.minute - hourMin.second : mSunsetStartTime.minute);

		// Passing null dates the new schedule to today.
		updateStartTimes(sunrise_hour, sunrise_min, sunset_hour, sunset_min, null);

	}

	@Override
	public boolean isAdvancedSetting() {
		return false;
	}

	/**
	 * Restores the default 03:30 and 19:00 starts dated today, the same schedule the constructor
	 * sets.
	 */
	public void reset() {
		updateStartTimes(
				DEFAULT_SUNRISE_START_HOUR, DEFAULT_SUNRISE_START_MINUTE,
				DEFAULT_SUNSET_START_HOUR, DEFAULT_SUNSET_START_MINUTE,
				null);
	}

	/**
	 * Returns the live field, so changing the returned Time changes the schedule.
	 */
	public Time getSunriseStartTime() {
		return mSunriseStartTime;
	}

	public Time getSunsetStartTime() {
		return mSunsetStartTime;
	}

	/**
	 * Null until createTimeValidators has run.
	 */
	public SetTimePreference.TimeValidator getSunriseValidator() {
		return mSunriseTimeValidator;
	}

	public SetTimePreference.TimeValidator getSunsetValidator() {
		return mSunsetTimeValidator;
	}
}
