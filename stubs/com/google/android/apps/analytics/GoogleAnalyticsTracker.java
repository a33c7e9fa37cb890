package com.google.android.apps.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics service's tracker, which is not rebuilt here: it takes the calls the
 * app makes and sends nothing anywhere.
 */
public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, Context context) {
	}

	public void trackPageView(String page) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public void dispatch() {
	}

	public void stopSession() {
	}
}
