/*
 * Runs the recommended-apps sync end to end against a local loopback server that serves a
 * descriptor with versionCode 2 and one icon. The settings screen's provider is pointed at that
 * server, and the test waits until the provider reports version 2. It then checks the recommended
 * category's single entry and the icon file saved in the app's files directory. Finally it checks
 * that a fresh provider loading the bundled raw list gets the synced app instead. The wallpaper
 * service is set up before the screen and destroyed in the finally block even if an assertion
 * fails.
 */
package com.brilevan.clockwallpaperlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceGroup;

import com.brilevan.forestlakewallpaper.ForestLakeWallpaper;
import com.brilevan.forestlakewallpaper.JunglePreferencesActivity;
import com.brilevan.host.LoopbackServer;
import com.brilevan.host.Screens;
import com.brilevan.recommendedappslib.RecommendedAppsProvider;

import java.io.File;
import java.io.InputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RecommendedAppsSyncTest {

	@Test
	public void aNewerDescriptorReplacesTheRecommendedApps() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ForestLakeWallpaper service = Robolectric.setupService(ForestLakeWallpaper.class);
		try (LoopbackServer server = new LoopbackServer(); InputStream icon = app.getResources().openRawResource(R.drawable.rec_app_1)) {
			server.serve("/apps/luminescent_jungle.xml", "<recommended-apps versionCode='2'><app name='Lake Boats' "
					+ "description='Boats on the lake' link='market://details?id=com.example.lakeboats' iconFile='lakeboats.png'/></recommended-apps>");
			// The icon bytes are copied from a bundled drawable, so the download yields a
			// decodable image and the preference's icon can be non-null.
			server.serve("/apps/lakeboats.png", 200, icon.readAllBytes());
			ActivityController<JunglePreferencesActivity> controller = Robolectric.buildActivity(JunglePreferencesActivity.class).setup();
			JunglePreferencesActivity settings = controller.get();
			Screens.awaitSettings(settings);
			RecommendedAppsProvider provider = settings.getRecommendedAppsProvider();
			// Only the directory is set: both the descriptor and the iconFile it names are served
			// under /apps.
			provider.setSyncDirectoryUrl(server.url("/apps"));

			// Two seconds of main-looper time let delayed startup work run before polling starts.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			PreferenceGroup category = (PreferenceGroup) settings.findPreference("RecommendedCategory");
			// The sync finishes off the main thread, so this polls up to 1000 rounds of 10 ms,
			// about ten seconds. Each round idles the main looper so posted results reach the
			// preference screen.
			for (int i = 0; i < 1000 && provider.getCurrentAppsVersionCode() != 2; i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(1, category.getPreferenceCount());
			assertEquals("Lake Boats", category.getPreference(0).getTitle());
			assertNotNull(category.getPreference(0).getIcon());
			assertTrue(new File(app.getFilesDir(), "lakeboats.png").exists());
			controller.destroy();

			// the synced list is the one loaded next time
			RecommendedAppsProvider next = new RecommendedAppsProvider(app, "luminescent_jungle");
			// Although the bundled raw list is requested, the name comes from the synced
			// descriptor, so the stored sync takes precedence.
			next.loadApps(R.raw.jungle_rec_apps);
			assertEquals("Lake Boats", next.getApp(0).name);
		} finally {
			service.onDestroy();
		}
	}
}
