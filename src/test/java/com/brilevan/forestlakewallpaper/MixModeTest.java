/*
 * Checks the day, evening and night shares that each mix mode gives for a time in milliseconds.
 * FastSwitchMixMode counts from a start time using settable lengths, while RealTimeMixMode uses
 * the clock time through its sunrise and sunset windows.
 */
package com.brilevan.forestlakewallpaper;

import static org.junit.Assert.assertArrayEquals;

import android.text.format.Time;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MixModeTest {

	@Test
	public void fastSwitchShowsEachDaytimeThenFadesToTheNext() {
		FastSwitchMixMode mode = new FastSwitchMixMode();
		mode.setStartTime(100000);
		// The expectations imply 6000 ms of pure day, then the switch, so each daytime spans 13000
		// ms.
		assertArrayEquals(new int[] { 255, 0, 0 }, mode.getProportions(100000 + 5999).clone());
		// half way through the 7 s switch from day to evening
		assertArrayEquals(new int[] { 128, 127, 0 }, mode.getProportions(100000 + 6000 + 3500).clone());
		// With these lengths, night runs from 26000 ms, so 33000 ms is 1000 ms into its 7000 ms
		// switch: 255/7 ≈ 36 to day, 219 to night.
		assertArrayEquals(new int[] { 0, 255, 0 }, mode.getProportions(100000 + 13000).clone());
		// night fades back into day
		assertArrayEquals(new int[] { 36, 0, 219 }, mode.getProportions(100000 + 3 * 13000 - 6000).clone());
		// a time before the start restarts the cycle there
		assertArrayEquals(new int[] { 255, 0, 0 }, mode.getProportions(50000).clone());
		assertArrayEquals(new int[] { 255, 0, 0 }, mode.getProportions(50000 + 5999).clone());

		mode.setDaytimeDuration(1000);
		mode.setSwitchDuration(1000);
		// With 1000 ms each, the switch ends at 52000, still counted from the restart at 50000.
		assertArrayEquals(new int[] { 0, 255, 0 }, mode.getProportions(50000 + 2000).clone());
	}

	@Test
	public void realTimeFollowsTheDefaultSunriseAndSunset() {
		RealTimeMixMode mode = new RealTimeMixMode();
		// sunrise 03:30 to 07:30, sunset 19:00 to 23:00
		assertArrayEquals(new int[] { 0, 0, 255 }, mode.getProportions(at(1, 0)).clone());
		assertArrayEquals(new int[] { 127, 0, 128 }, mode.getProportions(at(5, 30)).clone());
		assertArrayEquals(new int[] { 255, 0, 0 }, mode.getProportions(at(12, 0)).clone());
		// Sunset splits into day→evening (19:00–21:00) and evening→night (21:00–23:00), so 20:00
		// and 22:00 each sit half way.
		assertArrayEquals(new int[] { 128, 127, 0 }, mode.getProportions(at(20, 0)).clone());
		assertArrayEquals(new int[] { 0, 128, 127 }, mode.getProportions(at(22, 0)).clone());
		assertArrayEquals(new int[] { 0, 0, 255 }, mode.getProportions(at(23, 30)).clone());

		mode.setSunriseTime(8, 0);
		// One hour into a four-hour sunrise from 8:00: 255/4 gives 63 to day.
		assertArrayEquals(new int[] { 63, 0, 192 }, mode.getProportions(at(9, 0)).clone());
	}

	/**
	 * Returns millis for the given hour and minute on one fixed day in the default zone.
	 */
	private static long at(int hour, int minute) {
		Time time = new Time();
		time.set(0, minute, hour, 17, 11, 2026);
		return time.toMillis(false);
	}
}
