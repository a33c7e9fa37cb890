/*
 * Shows an about screen whose three tappable rows open a website, a privacy page and a feedback
 * email, and logs each tap as an analytics page view. onCreate inflates the layout and fills in
 * each row's icon from whichever app would handle that row's intent. It then wires the rows to
 * onClick, which starts the same intents that setActionIcons built, so setActionIcons must run
 * before any click. An options menu item composes an error-report email, and the screen finishes
 * itself when the user leaves it.
 */
package com.brilevan.clockwallpaperlib;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {
	/*
	 * class variables
	 */
	private static final String TAG = "AboutActivity";



	/*
	 * instance variables
	 */
	private Intent mBrowserIntent;
	private Intent mEmailIntent;
	private Intent mPrivacyIntent;



	/*
	 * instance methods
	 */
	private void setActionIcons() {
		// These intent fields are shared with onClick, which starts them unchanged.
		mBrowserIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://www.studio.example"));

		mPrivacyIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("http://site.example/privacy-policy.html"));

		mEmailIntent = new Intent(Intent.ACTION_SENDTO);
		// The subject is the app name from resources followed by the word feedback.
		mEmailIntent.setData(Uri.parse("mailto:feedback@studio.example" +
				"?subject=" + getResources().getString(R.string.app_name) +
				" feedback"));

		// after intents init
		PackageManager pm = getPackageManager();
		Drawable icon;
		// Each lookup is guarded on its own, so a missing handler for one intent only leaves that
		// row's layout icon in place while the other two are still set.
		try {
			icon = pm.getActivityIcon(mPrivacyIntent);
			((ImageView) findViewById(R.id.view_privacy_icon)).setImageDrawable(icon);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "failed to find component for privacy icon");
		}
		try {
			icon = pm.getActivityIcon(mBrowserIntent);
			((ImageView) findViewById(R.id.visit_website_icon)).setImageDrawable(icon);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "failed to find component for browser icon");
		}
		try {
			icon = pm.getActivityIcon(mEmailIntent);
			((ImageView) findViewById(R.id.email_us_icon)).setImageDrawable(icon);
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "failed to find component for email icon");
		}
	}






	/*
	 * interface methods
	 */
	@Override public void onClick(View v) {
		int id = v.getId();
		String gaPage = null;

		if (id == R.id.email_us) {
			// The chooser lets the user pick among the apps that handle the mailto intent; it is
			// given an empty title string.
			startActivity(Intent.createChooser(mEmailIntent, ""));
			gaPage = "/emailUsLinkAboutStudio";
		} else
		if (id == R.id.visit_website) {
			startActivity(mBrowserIntent);
			gaPage = "/visitWebsiteLinkAboutStudio";
		} else
		if (id == R.id.view_privacy) {
			startActivity(mPrivacyIntent);
			gaPage = "/viewPrivacyLinkAboutStudio";
		}
		
		// A click on any other view leaves gaPage null, so nothing is tracked.
		if (gaPage != null) {
			GoogleAnalyticsTracker.getInstance().trackPageView(gaPage);
		}
	}




	/*
	 * superclass methods
	 */
	@Override                                  
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		// This must come before setActionIcons and the findViewById calls, which look up views
		// inside this layout.
		setContentView(R.layout.about_studio);
		// set before leaving: the result goes back when the activity finishes
		setResult(RESULT_OK);

		setActionIcons();

		findViewById(R.id.email_us).setOnClickListener(this);
		findViewById(R.id.visit_website).setOnClickListener(this);
		findViewById(R.id.view_privacy).setOnClickListener(this);

		/*
		 * analytics
		 */
		if (!getPackageName().equals("com.brilevan.andamanwallpaper")) {
			GoogleAnalyticsTracker.getInstance().trackPageView("/about7artStudioScreen");
		}
	}





	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.about_menu, menu);

		return true;
	}





	@Override protected void onDestroy() {
		// Sends the tracked page views, under the same package check as onCreate.
		if (!getPackageName().equals("com.brilevan.andamanwallpaper")) {
			GoogleAnalyticsTracker.getInstance().dispatch();
		}
		// super class
		super.onDestroy();
	}






	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_report_error) {
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			// The body is URL-encoded so its newlines and spaces survive inside the mailto query.
			intent.setData(Uri.parse("mailto:feedback@studio.example" +
					"?subject=" + getResources().getString(R.string.app_name) +
					" error report" + 
					"&body=" + Uri.encode("\n\n-=== Error Report Info ===-\n" +
							"DeviceId: " + "no_tp" + " ")));
			startActivity(Intent.createChooser(
					intent, "Email:"));
		}

		// The report item also falls through to the superclass result.
		return super.onOptionsItemSelected(item);
	}




	@Override protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// Finishing when the user leaves, for example by pressing Home, means returning to the app
		// does not reopen this screen; the caller gets the RESULT_OK set in onCreate.
		finish();
	}

}
