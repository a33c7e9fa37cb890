/*
 * Robolectric tests of the launcher shortcut, its license dialogs, and the about, info and
 * wallpaper list screens. Each test builds an activity or starts the wallpaper service, advances
 * the main looper's clock by set delays, and checks the intents started, the dialogs shown and the
 * texts placed in views. The static flags of Launcher_ShortCut_LW_Setter and the ad runner are
 * reset before each test, since they carry over between tests.
 */
package com.brilevan.clockwallpaperlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.branevel.Propaganda;
import com.brilevan.forestlakewallpaper.ForestLakeWallpaper;
import com.brilevan.host.ShadowWallpaperEngine;
import com.brilevan.host.WallpaperHost;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
public class LauncherAndAboutTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private ForestLakeWallpaper mService;

	@Before
	public void noDialogSeenYet() {
		Launcher_ShortCut_LW_Setter.bFreeze_AlertDialog = false;
		Launcher_ShortCut_LW_Setter.bIsInitMauDone = false;
		Propaganda.stop(mApp);
	}

	@After
	public void stopService() {
		if (mService != null) {
			mService.onDestroy();
		}
	}

	/**
	 * Advances the main looper's clock, running the delayed posts that fall due, without any real
	 * waiting.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void launcherOpensTheLiveWallpaperSetterAndFinishes() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity launcher = Robolectric.buildActivity(Launcher_ShortCut_LW_Setter.class, launch).setup().get();
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		// The launcher asks the system to set a live wallpaper and names the wallpaper service's
		// component as the one to show.
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
		assertEquals(new ComponentName("com.brilevan.forestlakewallpaper", "com.brilevan.forestlakewallpaper.ForestLakeWallpaper"),
				intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		// The launcher does not finish at once, only after the looper moves on, within 500 ms.
		assertFalse(launcher.isFinishing());
		idle(500);
		assertTrue(launcher.isFinishing());
	}

	/** Opens the launcher the way the wallpaper preview does and returns its license dialog. */
	private AlertDialog eulaFromPreview() {
		// The service is started so that its preview engine opens the launcher. After 1333 ms it
		// must have done so with bShowThisLauncherFromGLSurfaceView set, and the launcher built
		// from that intent shows the short license text 333 ms later.
		mService = Robolectric.setupService(ForestLakeWallpaper.class);
		android.service.wallpaper.WallpaperService.Engine engine = WallpaperHost.start(mService, true);
		idle(1333);
		Intent fromPreview = shadowOf(mApp).getNextStartedActivity();
		WallpaperHost.stop(engine);
		assertTrue(fromPreview.getBooleanExtra("bShowThisLauncherFromGLSurfaceView", false));
		Robolectric.buildActivity(Launcher_ShortCut_LW_Setter.class, fromPreview).setup();
		idle(333);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(mApp.getString(R.string.eula_small), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	/**
	 * idle(0) runs the callbacks posted by the click without moving the clock.
	 */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle(0);
	}

	@Test
	public void eulaAcceptStartsTheAds() throws InterruptedException {
		// Accepting sets bFreeze_AlertDialog. The ads are expected after 2 s of looper time, with
		// up to 1 s of real polling (100 × 10 ms) for a start that may take real time.
		press(eulaFromPreview(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(Launcher_ShortCut_LW_Setter.bFreeze_AlertDialog);
		idle(2000);
		for (int i = 0; i < 100 && !Propaganda.isRunning(mApp); i++) {
			Thread.sleep(10);
		}
		assertTrue(Propaganda.isRunning(mApp));
	}

	@Test
	public void eulaLaterOnlyFreezesTheDialog() {
		// Choosing later also sets bFreeze_AlertDialog, but no ads start within the same 2 s.
		press(eulaFromPreview(), DialogInterface.BUTTON_NEGATIVE);
		assertTrue(Launcher_ShortCut_LW_Setter.bFreeze_AlertDialog);
		idle(2000);
		assertFalse(Propaganda.isRunning(mApp));
	}

	@Test
	public void eulaReadMoreShowsTheWholeTextWithLinks() {
		AlertDialog small = eulaFromPreview();
		// Read more opens a second dialog with the full text, whose first link span points to the
		// privacy policy page.
		press(small, DialogInterface.BUTTON_NEUTRAL);
		AlertDialog big = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(big != small && big.isShowing());
		TextView message = big.findViewById(android.R.id.message);
		assertEquals(mApp.getString(R.string.eula_big), message.getText().toString());
		URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
		assertEquals("http://site.example/privacy-policy.html", links[0].getURL());
	}

	@Test
	public void aboutRowsAndMenuOpenMailAndPages() {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The email row wraps its ACTION_SENDTO intent in a chooser, so the mail intent is read
		// from the chooser's EXTRA_INTENT; the subject starts the mailto query.
		about.findViewById(R.id.email_us).performClick();
		Intent chooser = shadowOf(mApp).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getDataString().startsWith("mailto:feedback@studio.example?subject="));
		about.findViewById(R.id.visit_website).performClick();
		assertEquals("http://www.studio.example", shadowOf(mApp).getNextStartedActivity().getDataString());
		about.findViewById(R.id.view_privacy).performClick();
		assertEquals("http://site.example/privacy-policy.html", shadowOf(mApp).getNextStartedActivity().getDataString());

		RoboMenu menu = new RoboMenu(about);
		about.onCreateOptionsMenu(menu);
		assertEquals(mApp.getString(R.string.report_error_title), menu.findItem(R.id.action_report_error).getTitle());
		// The report error item also goes through a chooser. Its decoded data holds a subject
		// ending in error report and a body that begins with the error report header.
		about.onOptionsItemSelected(new RoboMenuItem(R.id.action_report_error));
		Intent report = shadowOf(mApp).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(Uri.decode(report.getDataString()).contains("error report&body=\n\n-=== Error Report Info ===-\n"));

		// Finishing the about screen leaves RESULT_OK as its result.
		about.finish();
		assertEquals(Activity.RESULT_OK, shadowOf(about).getResultCode());
	}

	@Test
	public void aboutThemePackShowsThePackTexts() {
		// Starting the service registers the packs that AboutThemePackActivity looks up by the
		// pack_id extra.
		mService = Robolectric.setupService(ForestLakeWallpaper.class);
		Activity rock = Robolectric.buildActivity(AboutThemePackActivity.class,
				new Intent().putExtra("pack_id", "rock_clock_pack")).setup().get();
		assertEquals("Rock clocks", ((TextView) rock.findViewById(R.id.pack_title)).getText().toString());
		assertEquals("Stone clocks with turning rolls.", ((TextView) rock.findViewById(R.id.pack_description_text)).getText().toString());
		assertEquals("Rocks carved by the forest studio.", ((TextView) rock.findViewById(R.id.author_description_text)).getText().toString());
		assertEquals(View.VISIBLE, rock.findViewById(R.id.author_info_section).getVisibility());

		Activity lizard = Robolectric.buildActivity(AboutThemePackActivity.class,
				new Intent().putExtra("pack_id", "lizard_clock_pack")).setup().get();
		// A pack without author info hides that section as INVISIBLE rather than GONE, so the
		// section keeps its space.
		assertEquals(View.INVISIBLE, lizard.findViewById(R.id.author_info_section).getVisibility());

		// An unknown pack id and a missing extra each make setup throw a RuntimeException with
		// these exact messages.
		RuntimeException unknown = assertThrows(RuntimeException.class, () -> Robolectric.buildActivity(
				AboutThemePackActivity.class, new Intent().putExtra("pack_id", "no_pack")).setup());
		assertEquals("no registered pack with id=no_pack", unknown.getMessage());
		RuntimeException missing = assertThrows(RuntimeException.class,
				() -> Robolectric.buildActivity(AboutThemePackActivity.class).setup());
		assertEquals("pack id is null, pass correct intent extras!", missing.getMessage());
	}

	@Test
	public void infoShowsTheFullOrTheShortText() {
		Activity full = Robolectric.buildActivity(Info.class).setup().get();
		assertEquals(mApp.getString(R.string.install_info_text), ((TextView) full.findViewById(R.id.text_hint)).getText().toString());
		assertEquals(mApp.getString(R.string.info_title), full.getTitle().toString());
		// With show_short_version set, the screen swaps both the text and the title for the short
		// ones.
		Activity small = Robolectric.buildActivity(Info.class, new Intent().putExtra("show_short_version", true)).setup().get();
		assertEquals(mApp.getString(R.string.info_text_short), ((TextView) small.findViewById(R.id.text_hint)).getText().toString());
		assertEquals(mApp.getString(R.string.about_title), small.getTitle().toString());
	}

	@Test
	public void wallpaperListOpensTheChooserAndFinishesWhenItReturns() {
		OpenWallpaperListActivity list = Robolectric.buildActivity(OpenWallpaperListActivity.class).setup().get();
		assertEquals(mApp.getString(R.string.open_wallpaper_list_toast), ShadowToast.getTextOfLatestToast());
		// The chooser is started for a result, and the activity finishes only when that result
		// arrives.
		Intent chooser = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER, chooser.getAction());
		assertFalse(list.isFinishing());
		shadowOf(list).receiveResult(chooser, Activity.RESULT_OK, null);
		assertTrue(list.isFinishing());
	}

	@Test
	public void wallpaperListWithdrawsTheToastWithoutAChooser() {
		// checkActivities(true) makes starting an activity that nothing resolves fail. No chooser
		// opens, and the toast shown first must end up cancelled.
		shadowOf(mApp).checkActivities(true);
		Robolectric.buildActivity(OpenWallpaperListActivity.class).setup();
		assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
	}
}
