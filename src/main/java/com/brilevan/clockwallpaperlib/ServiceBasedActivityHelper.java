/*
 * Wraps an activity that depends on registered theme packs, refusing to build a helper when none
 * exist and falling back to the live wallpaper chooser. Pack lookup and the pack list come from
 * SevenArtWallpaper's registered list, and the analytics methods forward to the shared tracker
 * instance.
 */
package com.brilevan.clockwallpaperlib;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.brilevan.sevenartlib.ThemePack;

import java.util.List;

public class ServiceBasedActivityHelper {
	private static final String TAG = "ActivityHelper";
	public static final String PACK_ID_EXTRA = "pack_id";

	private final Activity mActivity;

	private ServiceBasedActivityHelper(Activity activity) {
		mActivity = activity;
	}

	public static ServiceBasedActivityHelper create(Activity activity) {
		return create(activity, false);
	}

	/**
	 * Returns null, after finishing the activity and opening the chooser, when the pack list is
	 * null or empty, so callers must check for null unless skipThemePackCheck is true; a null
	 * activity throws.
	 */
	public static ServiceBasedActivityHelper create(Activity activity,
			boolean skipThemePackCheck) {
		if (activity == null) {
			throw new RuntimeException("activity is null!");
		}

		if (!skipThemePackCheck) {
			List<ThemePack> packList = SevenArtWallpaper
					.getRegisteredThemePackList();
			if (packList == null || packList.isEmpty()) {
				Log.d(TAG,
						"WARNING: no registered theme packs found, finishing activity");
				processLaunchError(activity);
				return null;
			}
		}

		return new ServiceBasedActivityHelper(activity);
	}

	/**
	 * Finishes the activity first, then starts the chooser from the application context, which
	 * needs FLAG_ACTIVITY_NEW_TASK because it is not an activity; a missing chooser is only
	 * logged.
	 */
	private static void processLaunchError(Activity activity) {
		activity.finish();

		final Context context = activity.getApplicationContext();

		Intent backupLaunchIntent = new Intent();
		backupLaunchIntent
				.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
		backupLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(backupLaunchIntent);
		} catch (ActivityNotFoundException e) {
			Log.d(TAG, "Failed to display LivePicker activity");
		}
	}

	public void dispatchAnalytics() {
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		tracker.dispatch();
	}

	/**
	 * Compares the pack_id extra with each registered pack's id in list order and returns the
	 * first hit; a null intent, an absent extra or no match gives null.
	 */
	public ThemePack findThemePack(Intent intent) {
		String packId = null;

		if (intent != null) {
			packId = intent.getStringExtra(PACK_ID_EXTRA);
		}

		if (packId == null) {
			Log.d(TAG, "pack id is null, pass correct intent extras!");
			return null;
		}

		List<ThemePack> packList = SevenArtWallpaper
				.getRegisteredThemePackList();

		for (ThemePack pack : packList) {
			if (packId.equals(pack.getId())) {
				return pack;
			}
		}

		Log.d(TAG, "no registered pack with id=" + packId);
		return null;
	}

	/**
	 * Takes the same path as a failed launch, so it also opens the chooser.
	 */
	public void finish() {
		processLaunchError(mActivity);
	}

	public List<ThemePack> getPackList() {
		return SevenArtWallpaper.getRegisteredThemePackList();
	}

	public void trackAnalyticsEvent(String category, String action,
			String label, int value) {
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		tracker.trackEvent(category, action, label, value);
	}

	public void trackAnalyticsPageView(String viewPath) {
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		tracker.trackPageView(viewPath);
	}
}
