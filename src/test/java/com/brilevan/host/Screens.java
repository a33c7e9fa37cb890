package com.brilevan.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

/**
 * What a user does on the screens: the settings screen is waited for, and a preference is clicked
 * through its row in the list.
 */
public final class Screens {

	private Screens() {
	}

	/** Leaves the device without a network, so nothing tries to reach a server. */
	public static void noNetwork() {
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Waits until the settings screen has been built and bound to its list. */
	public static void awaitSettings(PreferenceActivity activity) throws InterruptedException {
		for (int i = 0; i < 1000 && !PreferenceManager.getDefaultSharedPreferences(activity).contains("settings_hint"); i++) {
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void click(PreferenceActivity activity, String key) {
		click(activity, activity.findPreference(key));
	}

	public static void click(PreferenceActivity activity, Preference pref) {
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == pref) {
				list.performItemClick(null, i, adapter.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(pref + " is not in the list");
	}
}
