/*
 * Drives the app through Robolectric with the wallpaper engine shadowed and https routed to a
 * local server, and writes a PNG of each screen it reaches. The wallpaper renders a frame and
 * fetches a feed that should raise notification 101. Next come the about screen, the launcher's
 * dialog, settings with recommended apps synced from the server, and theme selection with a Buy
 * handed to BillingHost. The snow scene runs last, after the server is closed.
 */
package com.brilevan.forestlakewallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.viewpager.widget.ViewPager;

import com.brilevan.animatedscenelib.AnimatedSceneWallpaper;
import com.brilevan.clockwallpaperlib.AboutActivity;
import com.brilevan.clockwallpaperlib.BillingProductStateManager;
import com.brilevan.clockwallpaperlib.Launcher_ShortCut_LW_Setter;
import com.brilevan.clockwallpaperlib.SelectThemeActivity;
import com.brilevan.host.BillingHost;
import com.brilevan.host.HttpsToLoopback;
import com.brilevan.host.LoopbackServer;
import com.brilevan.host.Screens;
import com.brilevan.host.ShadowWallpaperEngine;
import com.brilevan.host.WallpaperHost;
import com.brilevan.recommendedappslib.RecommendedAppsProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app in its host (Robolectric), as the system would, and writes what each part shows
 * to target/start: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Relative to the working directory; save() overwrites files of the same name.
	 */
	private final File mOut = new File("target/start");

	@Test
	public void start() throws Exception {
		mOut.mkdirs();
		try (LoopbackServer server = new LoopbackServer()) {
			// the wallpaper: service, engine, a frame; it asks the studio's feed for a push notice
			HttpsToLoopback.route(server);
			// The single feed entry carries today's date in the yyyy-MM-dd form the feed uses.
			server.serve("/recommended-apps/list.json", feed(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
			ForestLakeWallpaper wallpaper = Robolectric.setupService(ForestLakeWallpaper.class);
			WallpaperService.Engine engine = WallpaperHost.start(wallpaper, false);
			// Blocks until a frame is drawn wholly after this call, or fails after 10 s.
			save("wallpaper", WallpaperHost.holder(engine).nextFrame());
			// Advances the main looper clock by 3 s so delayed work posted by the engine runs.
			idle(Duration.ofSeconds(3));
			server.awaitRequests(1);
			// Polls for up to about 5 s of real time, idling the main looper each time so the
			// posting of the notification can run.
			for (int i = 0; i < 500 && notice() == null; i++) {
				Thread.sleep(10);
				idle(Duration.ZERO);
			}
			Notification notice = notice();
			System.out.println("push notice: " + notice.extras.getString(Notification.EXTRA_TITLE) + " / "
					+ notice.extras.getString(Notification.EXTRA_TEXT) + " -> " + shadowOf(notice.contentIntent).getSavedIntent().getData());

			// the launcher's license dialog, as the wallpaper preview opens it, and about
			ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();
			save("about", about.get());
			about.destroy();
			Robolectric.buildActivity(Launcher_ShortCut_LW_Setter.class,
					new Intent().putExtra("bShowThisLauncherFromGLSurfaceView", true)).setup();
			// Lets delayed posts run before the newest dialog is read.
			idle(Duration.ofMillis(333));
			AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
			save("launcher", eula.getWindow().getDecorView());

			// the settings screen, its recommended apps synced from the loopback server
			try (InputStream icon = mApp.getResources().openRawResource(R.drawable.rec_app_2)) {
				// Served before the settings screen starts, so the files are there whenever the
				// provider syncs.
				server.serve("/apps/luminescent_jungle.xml", 200, ("<recommended-apps versionCode='2'><app name='Lake Boats' "
						+ "description='Boats on the lake' link='market://details?id=com.example.lakeboats' iconFile='lakeboats.png'/>"
						+ "</recommended-apps>").getBytes());
				server.serve("/apps/lakeboats.png", 200, icon.readAllBytes());
			}
			ActivityController<JunglePreferencesActivity> settings = Robolectric.buildActivity(JunglePreferencesActivity.class).setup();
			Screens.awaitSettings(settings.get());
			// getDeclaredMethod sees only methods declared directly on the superclass, so the
			// provider getter must live there.
			Method provider = settings.get().getClass().getSuperclass().getDeclaredMethod("getRecommendedAppsProvider");
			provider.setAccessible(true);
			RecommendedAppsProvider apps = (RecommendedAppsProvider) provider.invoke(settings.get());
			// Points the sync at the loopback server's /apps, where the XML and its icon file are
			// served.
			apps.setSyncDirectoryUrl(server.url("/apps"));
			idle(Duration.ofSeconds(2));
			// Version 2 matches the versionCode in the served XML, so the loop ends once that list
			// is taken in.
			for (int i = 0; i < 500 && apps.getCurrentAppsVersionCode() != 2; i++) {
				Thread.sleep(10);
				idle(Duration.ZERO);
			}
			System.out.println("recommended apps synced, version " + apps.getCurrentAppsVersionCode() + ": " + apps.getApp(0).name);
			save("settings", settings.get());
			// Scrolls to the last row; the idle lets the list lay out before the second capture.
			settings.get().getListView().setSelection(settings.get().getListView().getCount() - 1);
			idle(Duration.ZERO);
			save("settings-end", settings.get());
			settings.destroy();

			// theme selection for the rock clocks: the paid theme and its Buy button, then Buy
			ActivityController<SelectThemeActivity> select = Robolectric.buildActivity(SelectThemeActivity.class,
					new Intent().putExtra("pack_id", "rock_clock_pack")).setup();
			BillingHost billing = new BillingHost();
			billing.run();
			((ViewPager) select.get().findViewById(R.id.theme_pager)).setCurrentItem(1);
			idle(Duration.ZERO);
			save("select", select.get());
			select.get().findViewById(R.id.action_select_theme).performClick();
			// The click starts billing service intents; this delivers them to the one service
			// instance.
			billing.run();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("billing_service")) {
				System.out.println("billing: " + item.msg);
			}
			System.out.println("rock_clock_2 purchased: " + new BillingProductStateManager(mApp).isPurchased("rock_clock_2")
					+ ", button: " + select.get().<ActionMenuItemView>findViewById(R.id.action_select_theme).getItemData().getTitle());
			select.destroy();
			billing.stop();

			// The engine is stopped before the service's onDestroy.
			WallpaperHost.stop(engine);
			wallpaper.onDestroy();
		}

		// the snow scene wallpaper
		WallpaperService.Engine snow = WallpaperHost.start(Robolectric.setupService(AnimatedSceneWallpaper.class), false);
		Bitmap frame = WallpaperHost.holder(snow).nextFrame();
		// Skips up to 100 frames while the top-left pixel is still opaque black.
		for (int i = 0; i < 100 && frame.getPixel(0, 0) == 0xff000000; i++) {
			frame = WallpaperHost.holder(snow).nextFrame();
		}
		save("snow", frame);
		WallpaperHost.stop(snow);
	}

	/**
	 * Builds the feed JSON with one entry under "push7art", with keys apk1 to apk29. Only apk1
	 * names this app; for example, the entry ends with
	 * ,"apk1":"com.brilevan.forestlakewallpaper","apk2":"",…,"apk29":"".
	 */
	private static String feed(String date) {
		StringBuilder entry = new StringBuilder("{\"date\":\"" + date + "\",\"url\":\"market://details?id=com.example.lakeboats\","
				+ "\"txt1\":\"Lake Boats\",\"txt2\":\"Boats on the lake\",\"txt3\":\"Tap to see\"");
		for (int i = 1; i <= 29; i++) {
			entry.append(",\"apk").append(i).append("\":\"").append(i == 1 ? "com.brilevan.forestlakewallpaper" : "").append('"');
		}
		// The extra brace closes the entry object left open by the builder.
		return "{\"push7art\":[" + entry + "}]}";
	}

	private Notification notice() {
		// Null until a notification with id 101 has been posted.
		return shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(101);
	}

	private static void idle(Duration duration) {
		// Runs tasks due within the duration; with Duration.ZERO, only those already due.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	private void save(String name, Activity activity) throws IOException {
		save(name, activity.getWindow().getDecorView());
	}

	private void save(String name, View view) throws IOException {
		// The view must already have a nonzero size, or createBitmap throws.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		save(name, bitmap);
	}

	private void save(String name, Bitmap bitmap) throws IOException {
		File file = new File(mOut, name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + file);
	}
}
