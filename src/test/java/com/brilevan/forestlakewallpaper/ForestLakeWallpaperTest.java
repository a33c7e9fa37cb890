/*
 * Renders wallpaper frames through WallpaperHost on the shadowed engine and checks exact pixel
 * colors: the sky at corners, the dial at one sample point, and the number of hand pixels.
 * Preferences written to default shared preferences change what the next frame shows or which
 * packs the ThemeGroup marks visible. Each rendering test starts the service and an engine with
 * start(preview), and teardown stops the engine before destroying the service.
 */
package com.brilevan.forestlakewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;

import com.brilevan.clockwallpaperlib.SevenArtWallpaper;
import com.brilevan.clockwallpaperlib.ThemeGroup;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWallpaperEngine.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForestLakeWallpaperTest {

	/**
	 * Exact ARGB values compared with getPixel results, so any change in a theme's drawn color
	 * breaks these tests.
	 */
	static final int EVENING = 0xffe08a3c;
	static final int NIGHT = 0xff1c2a5a;
	static final int ROCK_DIAL = 0xff8a8580;
	static final int ROCK_HANDS = 0xfff2f2f2;
	static final int DRAGON_DIAL = 0xffb02020;

	private final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private ForestLakeWallpaper mService;
	private WallpaperService.Engine mEngine;

	/**
	 * The fast switch mix mode is a static on JungleTheme, so its start time is reset to now
	 * before every test. This gives first frames in the EVENING color whatever earlier tests did.
	 */
	@Before
	public void startFastModeInTheEvening() {
		((FastSwitchMixMode) JungleTheme.FAST_SWITCH_MIX_MODE).setStartTime(System.currentTimeMillis());
	}

	@After
	public void stop() {
		if (mEngine != null) {
			WallpaperHost.stop(mEngine);
		}
		if (mService != null) {
			mService.onDestroy();
		}
	}

	private void start(boolean preview) {
		mService = Robolectric.setupService(ForestLakeWallpaper.class);
		mEngine = WallpaperHost.start(mService, preview);
	}

	private Bitmap frame() {
		// Each call renders and returns a new frame from the engine's holder.
		return WallpaperHost.holder(mEngine).nextFrame();
	}

	/** A point on the dial, away from the hands. */
	private static int dialPixel(Bitmap frame) {
		// The sample sits r/2 left of and r/2 below the centre, with r being 35% of the width. For
		// a 1000-pixel-wide frame, r is 350 and the point is (325, height/2 + 175).
		int r = Math.round(frame.getWidth() * 0.35f);
		return frame.getPixel(frame.getWidth() / 2 - r / 2, frame.getHeight() / 2 + r / 2);
	}

	/**
	 * Counts exact color matches over every pixel.
	 */
	private static int count(Bitmap frame, int color) {
		int n = 0;
		for (int y = 0; y < frame.getHeight(); y++) {
			for (int x = 0; x < frame.getWidth(); x++) {
				n += frame.getPixel(x, y) == color ? 1 : 0;
			}
		}
		return n;
	}

	@Test
	public void drawsTheJungleAndTheVisibleClock() {
		start(false);
		// Five packs are registered: the jungle pack and the four clock packs named in
		// assertVisible.
		assertEquals(5, SevenArtWallpaper.getRegisteredThemePackList().size());
		Bitmap frame = frame();
		assertEquals(EVENING, frame.getPixel(1, frame.getHeight() - 1));
		assertEquals(EVENING, frame.getPixel(1, 1));
		assertEquals(ROCK_DIAL, dialPixel(frame));
		assertTrue(count(frame, ROCK_HANDS) > 100);
	}

	@Test
	public void chosenThemeBecomesTheVisibleOneOfItsGroup() {
		start(false);
		mPrefs.edit().putString("dragon_clock_pack", "dragon_clock_1").commit();
		// Writing a pack's theme key also stores that pack as the active clock group.
		assertEquals("dragon_clock_pack", mPrefs.getString(ForestLakeWallpaper.KEY_CLOCK_GROUP, null));
		assertEquals(DRAGON_DIAL, dialPixel(frame()));

		// Hiding the active pack leaves only the jungle, so the dial sample shows sky.
		mPrefs.edit().putBoolean("active_pack_visible", false).commit();
		assertEquals(EVENING, dialPixel(frame()));
	}

	@Test
	public void switchModeChangesTheMix() {
		start(false);
		JungleTheme jungle = (JungleTheme) mService.getThemeGroup().getActiveTheme(0);
		// The night daytime is stored before the switch to single mode, so the mode picks it up
		// when selected and more than half the frame is NIGHT.
		mPrefs.edit().putString(SingleDaytimeMixMode.KEY_SELECTED_DAYTIME, SingleDaytimeMixMode.NIGHT_DAYTIME_VALUE).commit();
		mPrefs.edit().putString(JunglePreferencesExtender.KEY_SWITCH_MODE, JunglePreferencesExtender.SINGLE_MODE_VALUE).commit();
		Bitmap frame = frame();
		assertTrue(count(frame, NIGHT) > frame.getWidth() * frame.getHeight() / 2);

		mPrefs.edit().putString(JunglePreferencesExtender.KEY_SWITCH_MODE, JunglePreferencesExtender.REALTIME_MODE_VALUE).commit();
		assertSame(JungleTheme.REAL_TIME_MIX_MODE, jungle.getMainBitmapSwitcher().getMixMode());

		mPrefs.edit().putString(JunglePreferencesExtender.KEY_SWITCH_MODE, JunglePreferencesExtender.FAST_MODE_VALUE).commit();
		// Returning to fast mode restores the evening sky set up before the test.
		assertEquals(EVENING, frame().getPixel(1, 1));
	}

	@Test
	public void doubleTapOpensSettingsWhenEnabled() {
		start(false);
		doubleTap();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(JunglePreferencesActivity.class.getName(), intent.getComponent().getClassName());
		// The settings screen is started from the service, outside any activity, which requires
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		mPrefs.edit().putBoolean("pref_key_double_tap_prefs", false).commit();
		doubleTap();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	private void doubleTap() {
		WallpaperHost.tap(mEngine, 100, 100);
		// The two taps are 100 ms apart. The 500 ms wait afterwards separates this pair from any
		// later taps.
		ShadowSystemClock.advanceBy(Duration.ofMillis(100));
		WallpaperHost.tap(mEngine, 100, 100);
		ShadowSystemClock.advanceBy(Duration.ofMillis(500));
	}

	@Test
	public void previewShowsTheSettingsHintUntilTapped() {
		mPrefs.edit().putString(SevenArtWallpaper.KEY_SETTINGS_HINT_STATE, SevenArtWallpaper.HINT_SHOW_VALUE).commit();
		start(true);
		// The hint is drawn near the top centre, so this point shows it while the hint preference
		// is on show.
		int x = ShadowWallpaperEngine.width() / 2;
		int y = 100;
		assertNotEquals(EVENING, frame().getPixel(x, y));

		WallpaperHost.tap(mEngine, x, y);
		// Hiding completes across frames, so up to ten frames are rendered until the hint
		// preference reads hide.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		for (int i = 0; i < 10 && !"hide".equals(mPrefs.getString("settings_hint", null)); i++) {
			frame();
		}
		assertEquals(SevenArtWallpaper.HINT_HIDDEN_VALUE, mPrefs.getString("settings_hint", null));
		assertEquals(EVENING, frame().getPixel(x, y));
	}

	@Test
	public void groupVisibilityRules() {
		// no active pack stored: the group's first pack
		assertVisible("jungle, rock");
		mPrefs.edit().putString("active_pack", "lizard_clock_pack").commit();
		assertVisible("jungle, lizard");
		// a pack's own setting adds to the group's choice
		mPrefs.edit().putBoolean("active_pack_visible", true).putBoolean("mystic_clock_pack_visible", true).commit();
		assertVisible("jungle, lizard, mystic");
		// a hidden group hides its packs; a pack setting contradicting it is ignored
		mPrefs.edit().putBoolean("active_pack_visible", false).commit();
		assertVisible("jungle");
		// a pack without a group follows its own setting
		mPrefs.edit().putBoolean("jungle_themes_visible", false).commit();
		assertVisible("");
	}

	private void assertVisible(String expected) {
		ForestLakeWallpaper service = Robolectric.setupService(ForestLakeWallpaper.class);
		ThemeGroup group = service.getThemeGroup();
		StringBuilder visible = new StringBuilder();
		// Child indices 0 to 4 map to these names, so the group must not have more than five
		// children.
		String[] names = { "jungle", "rock", "dragon", "lizard", "mystic" };
		for (int i = 0; i < group.getChildCount(); i++) {
			if (group.isChildVisible(i)) {
				visible.append(visible.length() > 0 ? ", " : "").append(names[i]);
			}
		}
		// The service is destroyed before asserting so a failed assertion does not leave it
		// running.
		service.onDestroy();
		assertEquals(expected, visible.toString());
	}
}
