package com.branevel;

import android.content.Context;

/**
 * Stand-in for the ad service, which is not rebuilt here: a plain running flag, no ads.
 */
public class Propaganda {

	private static boolean sRunning;

	public static void start(Context context) {
		sRunning = true;
	}

	public static void stop(Context context) {
		sRunning = false;
	}

	public static boolean isRunning(Context context) {
		return sRunning;
	}
}
