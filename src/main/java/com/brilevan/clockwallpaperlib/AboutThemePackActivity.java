/*
 * Shows the title, description and author text of one registered theme pack, chosen by the pack id
 * in the start intent. onCreate resolves the pack, fills the layout with HTML-formatted text and
 * records a page view, and onDestroy dispatches the tracker before the activity goes.
 */
package com.brilevan.clockwallpaperlib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.brilevan.sevenartlib.ThemePack;

import java.util.List;

/**
 * Displays information about theme pack
 * 
 */
public class AboutThemePackActivity extends Activity {

	/**
	 * Reads the "pack_id" extra and returns the first registered pack whose id equals it; a null
	 * intent, a missing extra or an id with no matching pack all throw a RuntimeException instead
	 * of returning null.
	 */
	private ThemePack findPackFromIntent(Intent startIntent) {
		String themePackId = null;
		ThemePack resultPack = null;

		if (startIntent != null)
			themePackId = startIntent.getStringExtra("pack_id");
		if (themePackId == null)
			throw new RuntimeException("pack id is null, pass correct intent extras!");

		final List<ThemePack> packs = SevenArtWallpaper.getRegisteredThemePackList();
		for (ThemePack pack : packs) {
			if (themePackId.equals(pack.getId())) {
				resultPack = pack;
				break;
			}
		}

		if (resultPack == null)
			throw new RuntimeException("no registered pack with id=" + themePackId);

		return resultPack;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, because window features cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_theme_pack);

		final ThemePack pack = findPackFromIntent(this.getIntent());
		((TextView)findViewById(R.id.pack_title)).setText(Html.fromHtml(pack.getTitle()));
		((TextView)findViewById(R.id.pack_description_text)).setText(Html.fromHtml(pack.getDescription()));
		if (pack.getAuthorInfo() != null) {
			((TextView)findViewById(R.id.author_description_text)).setText(Html.fromHtml(pack.getAuthorInfo()));
		} else {
			// INVISIBLE hides the author section but keeps its space in the layout.
			findViewById(R.id.author_info_section).setVisibility(View.INVISIBLE);
		}
		final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		tracker.trackPageView("/aboutThemePackScreen-" + pack.getId());
	}
	
	@Override
	protected void onDestroy() {
		final GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		tracker.dispatch();
		
		super.onDestroy();
	}
}
