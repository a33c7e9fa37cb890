/*
 * Reports one analytics page view, shows a toast and opens the system live wallpaper chooser, then
 * closes itself when the chooser returns or when no chooser exists.
 */
package com.brilevan.clockwallpaperlib;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 *  Opens the live wallpapers list (chooser).
 *
 */
public class OpenWallpaperListActivity extends Activity {
    /**
     * Request code that marks the chooser's result in onActivityResult.
     */
    private static final int REQUEST_CODE = 2;
    private static final String LOG_TAG = "FlowerParadeWallpaper";

    public String getAnalitycsId() {
		return getResources().getString(R.string.google_analytics_id);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Upon return from the live wallpaper picker, we just quit.
        if (requestCode == REQUEST_CODE) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A whole analytics session is opened, used for one page view, dispatched and stopped
        // here, before the chooser starts.
        GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
  		tracker.startNewSession(getAnalitycsId(), this);
  		tracker.trackPageView("/openLiveWallpaperList");
  		tracker.dispatch();
  		tracker.stopSession();
        
        Toast toast = Toast.makeText(this, R.string.open_wallpaper_list_toast, Toast.LENGTH_LONG);
        Intent intent = new Intent();
        intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
        // The toast is shown before launching so it can be cancelled below when there is nothing
        // to launch.
        toast.show();
        try {
        	startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            // If live picker is not available on the device exit
            Log.d(LOG_TAG, "Failed to display LivePicker activity");
            toast.cancel();
            finish();
        }
    }
}
