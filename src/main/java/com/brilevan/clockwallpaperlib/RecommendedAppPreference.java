package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.Preference;

import com.brilevan.recommendedappslib.RecommendedApp;

/**
 * A recommended app in the settings: its name, description and icon; a click opens its link.
 */
public class RecommendedAppPreference extends Preference {

	public RecommendedAppPreference(Context context, RecommendedApp app) {
		super(context);
		setTitle(app.name);
		setSummary(app.description);
		if (app.iconBitmap != null) {
			setIcon(new BitmapDrawable(context.getResources(), app.iconBitmap));
		}
		setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(app.link)));
	}
}
