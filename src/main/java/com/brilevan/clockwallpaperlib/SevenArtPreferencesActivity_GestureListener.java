package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Opens the wallpaper's settings on a double tap, while double-tap-opens-settings is on.
 */
public class SevenArtPreferencesActivity_GestureListener extends GestureDetector.SimpleOnGestureListener {

	private final Context mContext;

	/**
	 * @param context the wallpaper service
	 */
	public SevenArtPreferencesActivity_GestureListener(Context context) {
		mContext = context;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (!ThemeGroup.mDoubleTapOpensSettings) {
			return false;
		}
		Intent intent = ((SevenArtWallpaper) mContext).createOpenPrefsIntent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
		return true;
	}
}
