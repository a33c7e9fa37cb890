/*
 * Robolectric tests of the daily push feed. HTTPS requests go to a loopback server serving a JSON
 * feed, the wallpaper service is started so it begins asking, and the main looper's clock is
 * advanced to reach each retry. A notice with id 101 is expected only for an entry dated today
 * whose apk fields name this app. Otherwise the next request comes a day later, or an hour later
 * when there was no network or no feed.
 */
package com.brilevan.clockwallpaperlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.brilevan.forestlakewallpaper.ForestLakeWallpaper;
import com.brilevan.host.HttpsToLoopback;
import com.brilevan.host.LoopbackServer;
import com.brilevan.host.ShadowWallpaperEngine;
import com.brilevan.host.WallpaperHost;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
public class CloudMessagingBridgeTest {

	private static final String FEED = "/recommended-apps/list.json";

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final NotificationManager mNotifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
	private LoopbackServer mServer;
	private ForestLakeWallpaper mService;
	private WallpaperService.Engine mEngine;

	@Before
	public void start() throws Exception {
		// The route is set before the service starts, so its first request already reaches the
		// loopback server.
		mServer = new LoopbackServer();
		HttpsToLoopback.route(mServer);
		mService = Robolectric.setupService(ForestLakeWallpaper.class);
		mEngine = WallpaperHost.start(mService, false);
	}

	@After
	public void stop() {
		WallpaperHost.stop(mEngine);
		mService.onDestroy();
		mServer.close();
	}

	/**
	 * Builds one push7art entry with the fields apk1 to apk29. All of them are empty except apk7,
	 * which carries the given package.
	 */
	private static String feed(String date, String apk) {
		StringBuilder entry = new StringBuilder("{\"date\":\"" + date + "\",\"url\":\"market://details?id=com.example.lakeboats\","
				+ "\"txt1\":\"Lake Boats\",\"txt2\":\"Boats on the lake\",\"txt3\":\"Tap to see\"");
		for (int i = 1; i <= 29; i++) {
			entry.append(",\"apk").append(i).append("\":\"").append(i == 7 ? apk : "").append('"');
		}
		return "{\"push7art\":[" + entry + "}]}";
	}

	private static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	private static void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/** Lets the feed's answer come back to the bridge: until a notice is posted, or 2 s. */
	private void awaitAnswer(int requests) throws InterruptedException {
		// The request count is awaited first. Real 10 ms sleeps then alternate with idling the
		// main looper, which runs anything the answer has queued there.
		mServer.awaitRequests(requests);
		for (int i = 0; i < 200 && shadowOf(mNotifications).getNotification(101) == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void aFeedForTodayNamingThisAppPostsTheNotice() throws Exception {
		mServer.serve(FEED, feed(today(), mApp.getPackageName()));
		// The first request is expected within 3 s of looper time after the service starts.
		idle(Duration.ofSeconds(3));
		awaitAnswer(1);
		Notification notice = shadowOf(mNotifications).getNotification(101);
		assertEquals("Lake Boats", notice.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Boats on the lake", notice.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Tap to see", notice.extras.getString(Notification.EXTRA_SUB_TEXT));
		// The notice must be posted on the channel brilevan_channel, and a tap on it must open the
		// entry's url.
		assertEquals("brilevan_channel", notice.getChannelId());
		assertEquals("market://details?id=com.example.lakeboats", shadowOf(notice.contentIntent).getSavedIntent().getDataString());

		// and asks again a day later
		idle(Duration.ofHours(24).minusMinutes(1));
		// A real pause gives any request started during that idle time a chance to reach the
		// server before the count is checked.
		Thread.sleep(200);
		assertEquals(1, mServer.requests.size());
		idle(Duration.ofMinutes(1));
		mServer.awaitRequests(2);
	}

	@Test
	public void anotherDayOrAnotherAppPostsNothing() throws Exception {
		// An entry with an old date is fetched but posts nothing. The next fetch, a day later,
		// gets an entry that names another app.
		mServer.serve(FEED, feed("2001-01-01", mApp.getPackageName()));
		idle(Duration.ofSeconds(3));
		awaitAnswer(1);
		assertNull(shadowOf(mNotifications).getNotification(101));

		mServer.serve(FEED, feed(today(), "com.example.other"));
		idle(Duration.ofHours(24));
		awaitAnswer(2);
		assertNull(shadowOf(mNotifications).getNotification(101));
	}

	@Test
	public void withoutANetworkItTriesAgainAnHourLater() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network at the first attempt, no request is made. The network comes back
		// at once, but the retry still waits the full hour.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		mServer.serve(FEED, feed(today(), mApp.getPackageName()));
		idle(Duration.ofSeconds(3));
		shadowOf(connectivity).setActiveNetworkInfo(network);
		idle(Duration.ofMinutes(59));
		Thread.sleep(200);
		assertEquals(0, mServer.requests.size());
		idle(Duration.ofMinutes(1));
		awaitAnswer(1);
		assertEquals("Lake Boats", shadowOf(mNotifications).getNotification(101).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void aFailedOrIncompleteAnswerIsAskedForAgain() throws Exception {
		// no feed yet: asked again an hour later
		idle(Duration.ofSeconds(3));
		awaitAnswer(1);
		// a feed without the apps' fields: asked again a day later
		mServer.serve(FEED, "{\"push7art\":[{\"date\":\"" + today() + "\",\"url\":\"\",\"txt1\":\"\",\"txt2\":\"\",\"txt3\":\"\"}]}");
		idle(Duration.ofHours(1));
		awaitAnswer(2);
		idle(Duration.ofHours(24));
		mServer.awaitRequests(3);
	}
}
