/*
 * Tests the jungle settings screen against a running wallpaper. Each test turns the network off,
 * starts the service and an engine, builds the activity, and waits for its settings through
 * Screens.awaitSettings. Clicks and value changes are checked against default shared preferences,
 * the static mix modes on JungleTheme, the wallpaper's ThemeGroup and started intents. Teardown
 * destroys the activity, engine and service. It then resets the fast mode durations and the
 * real-time mode, because those static objects outlive each test.
 */
package com.brilevan.forestlakewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.widget.SeekBar;

import com.brilevan.clockwallpaperlib.AboutActivity;
import com.brilevan.clockwallpaperlib.Launcher_ShortCut_LW_Setter;
import com.brilevan.clockwallpaperlib.SelectThemeActivity;
import com.brilevan.clockwallpaperlib.ThemeGroup;
import com.brilevan.host.Screens;
import com.brilevan.host.ShadowWallpaperEngine;
import com.brilevan.host.WallpaperHost;
import com.brilevan.sevenartlib.AnalogClockTheme;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
public class JunglePreferencesActivityTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
	private ForestLakeWallpaper mService;
	private WallpaperService.Engine mEngine;
	private ActivityController<JunglePreferencesActivity> mController;
	private JunglePreferencesActivity mActivity;

	@Before
	public void start() throws InterruptedException {
		Screens.noNetwork();
		mService = Robolectric.setupService(ForestLakeWallpaper.class);
		mEngine = WallpaperHost.start(mService, false);
		mController = Robolectric.buildActivity(JunglePreferencesActivity.class).setup();
		mActivity = mController.get();
		Screens.awaitSettings(mActivity);
	}

	@After
	public void stop() {
		mController.destroy();
		WallpaperHost.stop(mEngine);
		mService.onDestroy();
		// The mix modes are statics shared by every test in the process, so values a test writes
		// would otherwise leak into the next one.
		FastSwitchMixMode fast = (FastSwitchMixMode) JungleTheme.FAST_SWITCH_MIX_MODE;
		fast.setDaytimeDuration(FastSwitchMixMode.DEFAULT_DAYTIME_DURATION);
		fast.setSwitchDuration(FastSwitchMixMode.DEFAULT_SWITCH_ANIM_DURATION);
		((RealTimeMixMode) JungleTheme.REAL_TIME_MIX_MODE).reset();
	}

	private PreferenceCategory modeCategory() {
		// The switch mode list and the entries for the chosen mode share one category, so its size
		// shows which entries were rebuilt.
		return (PreferenceCategory) mActivity.findPreference(JunglePreferencesExtender.KEY_SWITCH_MODE).getParent();
	}

	/**
	 * The looper is idled after setValue so the change handling rebuilds the entries and updates
	 * the wallpaper before assertions.
	 */
	private void setMode(String mode) {
		((ListPreference) mActivity.findPreference(JunglePreferencesExtender.KEY_SWITCH_MODE)).setValue(mode);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private JungleTheme jungle() {
		return (JungleTheme) mService.getThemeGroup().getActiveTheme(0);
	}

	@Test
	public void listsEverySetting() {
		String[] keys = { "rock_clock_pack", "dragon_clock_pack", "lizard_clock_pack", "mystic_clock_pack",
				JunglePreferencesExtender.KEY_SWITCH_MODE, "key_switch_durations", "active_pack_visible",
				"pref_key_double_tap_prefs", "pref_key_smooth_secs", "pref_key_push_notifications",
				"pref_key_rate_app_link", "pref_key_facebook_link", "pref_key_about" };
		for (String key : keys) {
			assertNotNull(key, mActivity.findPreference(key));
		}
		// The jungle pack has no picker entry of its own, unlike the four clock packs.
		assertNull(mActivity.findPreference("jungle_themes"));
		PreferenceGroup recommended = (PreferenceGroup) mActivity.findPreference("RecommendedCategory");
		// The recommended category starts empty and is filled by delayed main-looper work. After
		// two seconds it has two entries, and clicking the first opens its market link.
		assertEquals(0, recommended.getPreferenceCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(2, recommended.getPreferenceCount());
		assertEquals("River Clock", recommended.getPreference(0).getTitle());
		Screens.click(mActivity, recommended.getPreference(0));
		assertEquals("market://details?id=com.example.riverclock", shadowOf(mApp).getNextStartedActivity().getDataString());
	}

	@Test
	public void switchModeRebuildsTheModeEntriesAndTheWallpaperFollows() {
		setMode(JunglePreferencesExtender.REALTIME_MODE_VALUE);
		// Real-time mode shows the mode list plus two time pickers at positions 1 and 2. Single
		// mode shows the mode list and the daytime choice. Fast mode shows the durations entry.
		assertEquals(3, modeCategory().getPreferenceCount());
		assertTrue(modeCategory().getPreference(1) instanceof SetTimePreference);
		assertTrue(modeCategory().getPreference(2) instanceof SetTimePreference);
		assertSame(JungleTheme.REAL_TIME_MIX_MODE, jungle().getMainBitmapSwitcher().getMixMode());

		setMode(JunglePreferencesExtender.SINGLE_MODE_VALUE);
		assertEquals(2, modeCategory().getPreferenceCount());
		assertNotNull(mActivity.findPreference(SingleDaytimeMixMode.KEY_SELECTED_DAYTIME));
		assertSame(JungleTheme.SINGLE_DAYTIME_MIX_MODE, jungle().getMainBitmapSwitcher().getMixMode());

		setMode(JunglePreferencesExtender.FAST_MODE_VALUE);
		assertNotNull(mActivity.findPreference("key_switch_durations"));
		assertSame(JungleTheme.FAST_SWITCH_MIX_MODE, jungle().getMainBitmapSwitcher().getMixMode());
	}

	@Test
	public void durationsDialogWritesWhatTheFastModeReads() {
		Screens.click(mActivity, "key_switch_durations");
		Dialog dialog = ShadowDialog.getLatestDialog();
		((SeekBar) dialog.findViewById(R.id.idleTimeDurationSeekBar)).setProgress(50);
		((SeekBar) dialog.findViewById(R.id.timeRotationSeekBar)).setProgress(100);
		// With progress 50 and 100, OK stores 15500 and 1000. It closes the dialog and applies
		// both values to the static fast mode at once.
		dialog.findViewById(R.id.button_ok).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(15500, mPrefs.getInt(FastSwitchMixMode.KEY_DAYTIME_DURATION, 0));
		assertEquals(1000, mPrefs.getInt(FastSwitchMixMode.KEY_SWITCH_DURATION, 0));
		FastSwitchMixMode fast = (FastSwitchMixMode) JungleTheme.FAST_SWITCH_MIX_MODE;
		assertEquals(15500, fast.getDaytimeDuration());
		assertEquals(1000, fast.getSwitchDuration());
	}

	@Test
	public void sunrisePickerRefusesTimesOutOfBounds() {
		setMode(JunglePreferencesExtender.REALTIME_MODE_VALUE);
		SetTimePreference sunrise = (SetTimePreference) modeCategory().getPreference(1);
		Screens.click(mActivity, sunrise);
		TimePickerDialog dialog = sunrise.getDialog();
		// 01:00 is out of bounds, so OK is disabled and a toast gives the allowed range.
		dialog.updateTime(1, 0);
		assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		assertEquals("Choose a time between 02:00 and 16:59", ShadowToast.getTextOfLatestToast());

		dialog.updateTime(6, 0);
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The stored value ends in T060000, the HHmmss part of a compact date-time string. A 06:00
		// middle gives a start hour of 4, and the summary shows the new time.
		assertTrue(mPrefs.getString(RealTimeMixMode.KEY_SUNRISE_MIDDLE_TIME, "").endsWith("T060000"));
		assertEquals(4, ((RealTimeMixMode) JungleTheme.REAL_TIME_MIX_MODE).getSunriseStartTime().hour);
		assertTrue(modeCategory().getPreference(1).getSummary().toString().endsWith("06:00"));

		// a stored time out of bounds opens with OK on: OK stores nothing
		mPrefs.edit().putString(RealTimeMixMode.KEY_SUNRISE_MIDDLE_TIME, "20000101T010000").commit();
		// The preference is fetched again after the stored value changes, and the dialog is
		// reopened with it.
		sunrise = (SetTimePreference) modeCategory().getPreference(1);
		Screens.click(mActivity, sunrise);
		// With a stored out-of-bounds time the dialog opens with OK enabled, but pressing it
		// leaves the raw stored string unchanged.
		sunrise.getDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("20000101T010000", mPrefs.getString(RealTimeMixMode.KEY_SUNRISE_MIDDLE_TIME, ""));
	}

	@Test
	public void displaySettingsReachTheWallpaper() {
		// Child 1 is the rock pack, the active clock group by default. Its visibility entry is on
		// until clicked.
		assertTrue(mService.getThemeGroup().isChildVisible(1));
		Screens.click(mActivity, "active_pack_visible");
		assertFalse(mService.getThemeGroup().isChildVisible(1));

		// Each click toggles the static smooth-seconds flag on AnalogClockTheme, so two clicks
		// return it to off.
		Screens.click(mActivity, "pref_key_smooth_secs");
		assertTrue(AnalogClockTheme.isSmoothSecondsEnabled());
		Screens.click(mActivity, "pref_key_smooth_secs");
		assertFalse(AnalogClockTheme.isSmoothSecondsEnabled());

		Screens.click(mActivity, "pref_key_double_tap_prefs");
		// The double-tap setting reaches the wallpaper through a static field on ThemeGroup.
		assertFalse(ThemeGroup.mDoubleTapOpensSettings);

		// Opens the system notification settings for this package.
		Screens.click(mActivity, "pref_key_push_notifications");
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
		assertEquals(mApp.getPackageName(), intent.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE));
	}

	@Test
	public void rateThemeAndAboutEntriesOpenTheirScreens() {
		// Following the rate link stores a visited marker and removes the entry from the screen.
		Screens.click(mActivity, "pref_key_rate_app_link");
		assertEquals("market://details?id=" + mApp.getPackageName(), shadowOf(mApp).getNextStartedActivity().getDataString());
		assertTrue(mPrefs.contains("pref_key_rate_app_visited"));
		assertNull(mActivity.findPreference("pref_key_rate_app_link"));

		// A pack entry starts the theme picker for a result, with the pack's key as pack_id.
		Screens.click(mActivity, "dragon_clock_pack");
		Intent select = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(SelectThemeActivity.class.getName(), select.getComponent().getClassName());
		assertEquals("dragon_clock_pack", select.getStringExtra("pack_id"));

		Screens.click(mActivity, "pref_key_about");
		assertEquals(AboutActivity.class.getName(), shadowOf(mActivity).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void withoutTheWallpaperTheScreenHandsOverToTheLauncher() {
		// With the service destroyed, a newly built settings screen starts the launcher shortcut
		// activity within 40 ms and finishes itself.
		mService.onDestroy();
		ActivityController<JunglePreferencesActivity> controller = Robolectric.buildActivity(JunglePreferencesActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
		Intent intent = shadowOf(mApp).getNextStartedActivity();
		assertEquals(Launcher_ShortCut_LW_Setter.class.getName(), intent.getComponent().getClassName());
		assertTrue(controller.get().isFinishing());
		// Teardown calls mService.onDestroy(), so a fresh service is set up for it.
		mService = Robolectric.setupService(ForestLakeWallpaper.class);
	}

	@Test
	public void durationsScreenStoresWhatTheDialogStores() {
		// The standalone durations screen maps progress to the same stored values as the dialog,
		// but its OK button has a different id.
		PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		((SeekBar) screen.findViewById(R.id.idleTimeDurationSeekBar)).setProgress(50);
		((SeekBar) screen.findViewById(R.id.timeRotationSeekBar)).setProgress(100);
		screen.findViewById(R.id.ok).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(15500, mPrefs.getInt(FastSwitchMixMode.KEY_DAYTIME_DURATION, 0));
		assertEquals(1000, mPrefs.getInt(FastSwitchMixMode.KEY_SWITCH_DURATION, 0));
		// A new FastSwitchMixMode reading the preferences proves that the stored values alone
		// carry the durations.
		FastSwitchMixMode fast = new FastSwitchMixMode();
		fast.readPreferences(mPrefs);
		assertEquals(15500, fast.getDaytimeDuration());
		assertEquals(1000, fast.getSwitchDuration());

		// A reopened screen shows the stored durations on its seek bars again.
		screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		assertEquals(50, ((SeekBar) screen.findViewById(R.id.idleTimeDurationSeekBar)).getProgress());
		assertEquals(100, ((SeekBar) screen.findViewById(R.id.timeRotationSeekBar)).getProgress());
	}
}
