/*
 * Tests how RecommendedAppsProvider syncs its recommended-apps list against a LoopbackServer, and
 * the exact messages RecommendedAppsXmlFileParser throws. Before each test the list is loaded from
 * the bundled raw resource, the provider is pointed at the server's "/apps" directory, and a
 * listener stores the reported SyncResult in mResult. sync() and awaitResult() start a sync and
 * then poll until the listener fires, idling the main looper so that a result posted to the main
 * thread is delivered. The failing cases expect the bundled version-1 list to be kept and no file
 * to be left behind.
 */
package com.brilevan.recommendedappslib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.brilevan.forestlakewallpaper.R;
import com.brilevan.host.LoopbackServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecommendedAppsProviderTest {

	/**
	 * The only path the provider is expected to request: "/apps" from the sync URL, plus the id
	 * passed to the constructor, plus ".xml" (iconsMustBePlainFileNames checks that the request
	 * list holds exactly this).
	 */
	private static final String DESCRIPTOR = "/apps/luminescent_jungle.xml";

	private final Application mApp = RuntimeEnvironment.getApplication();
	private LoopbackServer mServer;
	private RecommendedAppsProvider mProvider;
	/**
	 * Written by the finished listener; null means no result has come yet, so a test that syncs
	 * more than once clears it before each later sync.
	 */
	private RecommendedAppsProvider.SyncResult mResult;

	@Before
	public void start() throws Exception {
		mServer = new LoopbackServer();
		mProvider = new RecommendedAppsProvider(mApp, "luminescent_jungle");
		mProvider.setSyncDirectoryUrl(mServer.url("/apps"));
		mProvider.setOnlineSyncFinishedListener(result -> mResult = result);
		// Every test starts from this bundled list: version 1 with "River Clock" first, the state
		// assertListKept checks.
		mProvider.loadApps(R.raw.jungle_rec_apps);
	}

	@After
	public void stop() {
		mServer.close();
	}

	private RecommendedAppsProvider.SyncResult sync() throws InterruptedException {
		mProvider.startOnlineSync();
		return awaitResult();
	}

	private RecommendedAppsProvider.SyncResult awaitResult() throws InterruptedException {
		// Polls up to 1000 times at 10 ms, about 10 s in all, and idles the main looper on each
		// pass; returns null if no result came in that time.
		for (int i = 0; i < 1000 && mResult == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return mResult;
	}

	private void assertListKept() {
		assertEquals(1, mProvider.getCurrentAppsVersionCode());
		assertEquals("River Clock", mProvider.getApp(0).name);
		// A kept list also means the provider saved no copy of a descriptor into the app's files
		// directory.
		assertFalse(new File(mApp.getFilesDir(), "luminescent_jungle.xml").exists());
	}

	@Test
	public void sameVersionHasNoNewApps() throws Exception {
		// Version 1 is not newer than the loaded list, so the different app in this descriptor
		// must not replace "River Clock".
		mServer.serve(DESCRIPTOR, "<recommended-apps versionCode='1'><app name='Other' link='market://x'/></recommended-apps>");
		assertEquals(RecommendedAppsProvider.SyncResult.SYNC_OK_NO_NEW_APPS, sync());
		assertListKept();
	}

	@Test
	public void aBadDescriptorOrAServerErrorKeepsTheList() throws Exception {
		mServer.serve(DESCRIPTOR, "<html><body>moved</body></html>");
		assertEquals(RecommendedAppsProvider.SyncResult.SYNC_FAILED_APPS_FILE_BAD_FORMAT, sync());
		assertListKept();

		mResult = null;
		// An HTTP 500 is expected to count as no connection, even though its body is a well-formed
		// and newer descriptor.
		mServer.serve(DESCRIPTOR, 500, "<recommended-apps versionCode='3'/>".getBytes());
		assertEquals(RecommendedAppsProvider.SyncResult.SYNC_FAILED_NO_CONNECTION, sync());
		assertListKept();

		// a newer version without apps
		mResult = null;
		mServer.serve(DESCRIPTOR, "<recommended-apps versionCode='3'/>");
		assertEquals(RecommendedAppsProvider.SyncResult.SYNC_FAILED_APPS_FILE_BAD_FORMAT, sync());
		assertListKept();
		// The rejected download must not leave its temporary "-new" file behind either.
		assertFalse(new File(mApp.getFilesDir(), "luminescent_jungle-new.xml").exists());
	}

	@Test
	public void iconsMustBePlainFileNames() throws Exception {
		mServer.serve(DESCRIPTOR, "<recommended-apps versionCode='2'>"
				+ "<app name='Evil' link='market://x' iconFile='../evil.png'/></recommended-apps>");
		// A relative path in iconFile makes the whole descriptor bad, and no icon is requested, so
		// the server sees only the descriptor request.
		assertEquals(RecommendedAppsProvider.SyncResult.SYNC_FAILED_APPS_FILE_BAD_FORMAT, sync());
		assertEquals("[" + DESCRIPTOR + "]", mServer.requests.toString());
		assertListKept();
	}

	@Test
	public void stoppingEndsTheSync() throws Exception {
		mServer.serve(DESCRIPTOR, "<recommended-apps versionCode='2'><app name='New' link='market://x'/></recommended-apps>");
		mServer.gate = new CountDownLatch(1);
		mProvider.startOnlineSync();
		mServer.awaitRequests(1);
		// The latch is counted down only after stopOnlineSync, so the answer arrives after the
		// stop, and the stopped sync must report SYNC_FAILED_STOPPED instead of the new list.
		mProvider.stopOnlineSync();
		mServer.gate.countDown();
		assertEquals(RecommendedAppsProvider.SyncResult.SYNC_FAILED_STOPPED, awaitResult());
		assertListKept();
	}

	@Test
	public void aSyncAskedForAgainWhileOneRunsLeavesItRunning() throws Exception {
		mServer.serve(DESCRIPTOR, "<recommended-apps versionCode='2'><app name='New' link='market://x'/></recommended-apps>");
		CountDownLatch gate = new CountDownLatch(1);
		mServer.gate = gate;
		mProvider.startOnlineSync();
		mServer.awaitRequests(1);
		// the connection drops; the answer comes within 2 s in any case
		shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		new Thread(() -> {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}
			gate.countDown();
		}).start();
		mProvider.startOnlineSync();
		// The second start must neither report anything nor disturb the running sync, which then
		// finishes with version 2 once the gate opens.
		assertNull(mResult);
		gate.countDown();
		assertEquals(RecommendedAppsProvider.SyncResult.SYNC_OK_NEW_APPS_AVAILABLE, awaitResult());
		assertEquals("New", mProvider.getApp(0).name);
	}

	@Test
	public void parserRejectsBadDescriptors() {
		// One case per message: no versionCode, a non-numeric versionCode, an app without a name,
		// and an app without a link.
		assertParseError("<recommended-apps/>", "no versionCode specified");
		assertParseError("<recommended-apps versionCode='two'/>", "Failed to convert version code to integer");
		assertParseError("<recommended-apps versionCode='2'><app link='market://x'/></recommended-apps>", "app name can't be null");
		assertParseError("<recommended-apps versionCode='2'><app name='A'/></recommended-apps>", "app link can't be null");
	}

	private static void assertParseError(String xml, String message) {
		// assertThrows returns the thrown exception, so its message can be compared exactly.
		RecommendedAppsXmlFileParser.RecommendedAppsParseException e = assertThrows(
				RecommendedAppsXmlFileParser.RecommendedAppsParseException.class,
				() -> RecommendedAppsXmlFileParser.parse(new ByteArrayInputStream(xml.getBytes())));
		assertEquals(message, e.getMessage());
	}
}
