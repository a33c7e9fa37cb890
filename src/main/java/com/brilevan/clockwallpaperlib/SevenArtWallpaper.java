package com.brilevan.clockwallpaperlib;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.brilevan.sevenartlib.AnalogClockTheme;
import com.brilevan.sevenartlib.Theme;
import com.brilevan.sevenartlib.ThemeFactory;
import com.brilevan.sevenartlib.ThemePack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The service is also the preference listener. Pref keys are the pack id (active theme id), the
 * group name (active pack id), and either of those plus PREF_KEY_VISIBILITY_POSTFIX (visibility).
 */
public abstract class SevenArtWallpaper extends WallpaperService implements SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String TAG = "SevenArtWallpaper";
	
	public static final boolean ENABLE_GCM = true;
	public static final boolean ANALYTICS_TRACKING_ENABLED = true;
	
	public static final String KEY_SETTINGS_HINT_STATE = "settings_hint";
	public static final String PREF_KEY_VISIBILITY_POSTFIX = "_visible";
	
	/**
	 * shared prefs setting value for showing the 'tap to open settings' hint text
	 */
	public static final String HINT_SHOW_VALUE = "show";
	
	/**
	 * shared prefs setting value for hiding the 'tap to open settings' hint text
	 */
	public static final String HINT_HIDDEN_VALUE = "hide";
	
	public static boolean bFAD_isRunning = false;
	
	/**
	 * Set true in onCreate and false in onDestroy, so it reflects whether a service instance is
	 * live.
	 */
	public static boolean bProcessAlive = false;
	
	/**
	 * This is static, so it is shared by every instance. onDestroy sets it to null, and the
	 * accessors that index it throw until packs are loaded again.
	 */
	private static ThemePack[] mThemePacks;
	private static Application mAppl;
	private ThemeGroup mTheme;
	private static Handler mHandle_4 = null;
	private Handler mHandle_3 = null;
	private boolean mEnableTouchEvents = true;
	
	public static List<ThemePack> getRegisteredThemePackList() {
		// This returns a fixed-size view over the array, or an empty list before any packs are
		// loaded.
		return mThemePacks != null ? Arrays.asList(mThemePacks) : new ArrayList<ThemePack>();
	}
	
	public static void setThemePackList(ThemePack[] packs) {
		SevenArtWallpaper.mThemePacks = packs;
	}
	
	public ThemeGroup getThemeGroup() {
		return mTheme;
	}
    
    public ThemePack getThemePackAt(int themeIndex) {
		return mThemePacks[themeIndex];
	}
	
	public int getThemePackCount() {
		return mThemePacks.length;
	}
	
	/**
	 * The returned position matches the index ThemeGroup uses, because setPackList receives this
	 * same array. It returns -1 when no pack has that id.
	 */
	public int getThemePackIndexInGroup(String packId) {
		final ThemePack[] packs = mThemePacks;
		int packIndexInGroup = 0;
		for (ThemePack pack : packs) {
			if (pack.getId().equals(packId)) {
				return packIndexInGroup;
			}
			packIndexInGroup++;
		}
		
		return -1;
	}
	
	protected String getPushWooshAppId() {
		return null;
	};
	
	protected abstract String getProjectId();
	
	public String getAnalitycsId() {
		return getResources().getString(R.string.google_analytics_id);
	}
	
	/**
	 * override if your wallpaper changes default 'open settings on double tap'
	 * setting.
	 * 
	 * @return default is true
	 */
	protected boolean getDoubleTapOpensSettingsEnabled() {
		return true;
	}
	
	protected abstract LinkedHashMap<Integer, ThemeFactory> registerThemePacks();
	
	protected abstract Intent createOpenPrefsIntent();
	
	protected void onAfterThemePacksRegistered() {
	}
	
	@Override
	public WallpaperService.Engine onCreateEngine() {
		return new SevenArtWallpaperEngine();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		bProcessAlive = true;
		
		mAppl = getApplication();
		
		// The session must start before processFirstStartPreference, which tracks a page view on
		// it.
		GoogleAnalyticsTracker.getInstance().startNewSession(getAnalitycsId(), this);

		// initialize preferences (if first launch)
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		processFirstStartPreference(prefs);

		mTheme = new ThemeGroup();
		mTheme.setSettingsIntent(createOpenPrefsIntent());
		
		// Packs must be loaded before setPackList, and before the hook that subclasses use to
		// inspect them.
		loadThemePacks(registerThemePacks());
		mTheme.setPackList(mThemePacks);
		onAfterThemePacksRegistered();
		
		// prepare listeners to preference changes
		prefs.registerOnSharedPreferenceChangeListener(this);
		
		// initial hint text state
		mTheme.setupSettingsHint(prefs);
		
		// load initial shared settings values
		loadDefaultThemeSettings(prefs);
	}
	
	/**
	 * A stored value of 0 or no value means first launch. The launch time in millis is then saved,
	 * so the block runs only once per install.
	 */
	private void processFirstStartPreference(SharedPreferences prefs) {
		long pref_first_start;
		try {
		// A value stored under this key with a non-long type throws ClassCastException.
		pref_first_start = prefs.getLong("pref_key_first_start", 0);
		} catch (ClassCastException e) {
			
			// stored value is in an older format, drop it and set a new one below
			Log.d(TAG, "found old first_start value in prefs, converting to new format");
			prefs.edit().remove("pref_key_first_start").apply();
			pref_first_start = 0;
		}
		if (pref_first_start == 0) {
			
			// that's first launch initialization, set initial values
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("pref_key_first_start", System.currentTimeMillis());
			editor.apply();
			
			// track first app start event
			GoogleAnalyticsTracker analytics = GoogleAnalyticsTracker.getInstance();
			if (SevenArtWallpaper.ANALYTICS_TRACKING_ENABLED) {
				analytics.trackPageView("/firstStart-v" + getResources().getString(R.string.app_version));
			}
			analytics.dispatch();
		}
	}
	
	/**
	 * A null factory, or a loaded pack with zero themes, throws. A pack whose load fails is only
	 * logged and skipped. If no pack is left at all, it throws.
	 */
	private void loadThemePacks(Map<Integer, ThemeFactory> theme_packs_id_factory) {

		List<ThemePack> packList = new ArrayList<ThemePack>();
		for (Map.Entry<Integer, ThemeFactory> entry : theme_packs_id_factory.entrySet()) {
			int themePackId = entry.getKey();
			ThemeFactory factory = entry.getValue();
			if (factory == null) {
				throw new IllegalArgumentException("factory is null");
			}
			ThemePack pack = new ThemePack(factory);
			
			if (pack.load(this, themePackId)) {
				
				if (pack.getCount() == 0) {
					throw new RuntimeException("pack [" + pack.getId() + "] contains no themes");
				}
				packList.add(pack);
			} else {
				Log.d(TAG, "failed to load theme pack with id " + themePackId);
			}
			
			mThemePacks = new ThemePack[packList.size()];
			packList.toArray(mThemePacks);
		}
		
		if (mThemePacks.length == 0) {
			throw new RuntimeException("no theme packs registered");
		}
	}
	
	/**
	 * A pack with no stored theme id, or with an id the pack does not know, is not activated here.
	 */
	private void loadDefaultThemeSettings(SharedPreferences prefs) {
		int packIdx = 0;
		for (ThemePack pack : mThemePacks) {
			boolean needToLoadDefaultTheme = true;
			// active theme id stored for this pack, if any
			String packActiveThemeId = prefs.getString(pack.getId(), null);
			
			try {
				if (packActiveThemeId != null) {
					Log.d(TAG, "loading [" + pack.getId() + "], active theme: " + packActiveThemeId);
					
					Theme selectedTheme = pack.getThemeById(packActiveThemeId);
					if (selectedTheme != null) {
						mTheme.setActiveTheme(this, packIdx, selectedTheme.getThemeId(), false);
						needToLoadDefaultTheme = false;
					}
				}
				
				if (needToLoadDefaultTheme) {
					Log.d(TAG, "using default theme for [" + pack.getId() + "]");
				}
			} catch (IllegalArgumentException e) {
				Log.d(TAG, "Failed to load theme with id: " + packActiveThemeId);
			} catch (IndexOutOfBoundsException e) {
				Log.d(TAG, "Failed to load theme with id: " + packActiveThemeId);
				Log.d(TAG, "Also no default theme was found => not using any [" + pack.getId() + "[ theme");
			}
			
			// The index advances even after a caught exception, so packIdx stays aligned with the
			// mThemePacks positions.
			packIdx++;
		}
		updateThemeVisibilityForPackGroups(false);
		
		// load initial double-tap behavior, see preferences
		boolean doubleTapOpensSettings = prefs.getBoolean("pref_key_double_tap_prefs", getDoubleTapOpensSettingsEnabled());
		mTheme.setDoubleTapOpensSettingsEnabled(doubleTapOpensSettings);
		
		boolean smoothSecondsEnabled = prefs.getBoolean("pref_key_smooth_secs", false);
		AnalogClockTheme.setSmoothSecondsEnabled(smoothSecondsEnabled);
	}
	
	@Override
	public void onDestroy() {
		bProcessAlive = false;
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		
		if (mTheme != null) {
			mTheme.releaseResources();
		}
		
		mThemePacks = null;
		
		GoogleAnalyticsTracker analytics = GoogleAnalyticsTracker.getInstance();
		analytics.dispatch();
		analytics.stopSession();
		
		super.onDestroy();
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Fixed keys are checked first. Any other key is matched against each pack, and the loop
		// stops at the first pack it matches.
		if (key.equals(KEY_SETTINGS_HINT_STATE)) {
			mTheme.updateSettingsHintVisibility();
			return;
		}
		
		if (key.equals("pref_key_double_tap_prefs")) {
			boolean doubleTapEnabled = prefs.getBoolean(key, true);
			mTheme.setDoubleTapOpensSettingsEnabled(doubleTapEnabled);
			GoogleAnalyticsTracker.getInstance().trackEvent("Themes", "DoubleTapOpenSettingsEnabled", Boolean.toString(doubleTapEnabled), 0);
			return;
		}
		
		if (key.equals("pref_key_smooth_secs")) {
			boolean smoothSecondsEnabled = prefs.getBoolean(key, false);
			AnalogClockTheme.setSmoothSecondsEnabled(smoothSecondsEnabled);
			GoogleAnalyticsTracker.getInstance().trackEvent("Themes", "SmoothSecondsEnabled", Boolean.toString(smoothSecondsEnabled), 0);
			return;
		}
		
		// Preference events can still arrive after onDestroy has cleared the packs, and they are
		// ignored then.
		final ThemePack[] packs = mThemePacks;
		if (packs == null) {
			return;
		}
		
		int packIndexInGroup = 0;
		for (ThemePack pack : packs) {
			if (key.equals(pack.getId())) {
				String themeId = prefs.getString(key, null);
				// A removed theme key reads as null and changes nothing.
				if (themeId == null) {
					return;
				}
				Log.d(TAG, "New [" + key + "] theme selected, changing to \"" + themeId + "\"");
				changeCurrentTheme(packIndexInGroup, themeId);
				break;
			} else if (key.equals(pack.getId() + PREF_KEY_VISIBILITY_POSTFIX)) {
				updatePackVisibilityFromPrefs(prefs, pack, packIndexInGroup, true);
				break;
			} else if (pack.getGroup() != null && key.equals(pack.getGroup() + PREF_KEY_VISIBILITY_POSTFIX)) {
				updateThemeVisibilityForPackGroups(true);
				break;
			}
			
			packIndexInGroup++;
		}
	}
	
	/**
	 * Sets the theme for given themeGroupIndex
	 * from prefs and activates it
	 * 
	 * @param packIndex theme group index
	 * 
	 * @param themeId String with theme id, must be available in theme factory
	 */
	private void changeCurrentTheme(int packIndex, String themeId) {
		ThemePack pack = mThemePacks[packIndex];
		
		// activate the selected theme, tracking it if it has changed
		if (mTheme.setActiveTheme(this, packIndex, themeId)) {
			GoogleAnalyticsTracker analytics = GoogleAnalyticsTracker.getInstance();
			analytics.trackEvent("Themes", "SetTheme-" + pack.getId(), themeId, 0);
			analytics.dispatch();
		}
		
		// a theme has been changed, that means we need to
		// enable this theme pack in its category
		// (so only one pack in a category can be visible).
		setPackActiveInItsGroup(pack);
		
		onAfterThemeChanged(pack.getId(), themeId);
	}
	
	/**
	 * a theme has changed, and is already activated in its group,
	 * override to load more default settings for the new theme,
	 * or just perform some after-theme-changed actions
	 * 
	 * @param packId pack id
	 * @param newThemeId new selected theme in pack
	 */
	public void onAfterThemeChanged(String packId, String newThemeId) {
		
	}
	
	/**
	 * makes the theme pack given by packId active in its pack group.
	 * (so only one pack in a group can be active at a time).
	 * if pack has no group, do nothing.
	 * 
	 * @param pack the pack to activate
	 */
	private void setPackActiveInItsGroup(ThemePack pack) {
		if (pack.getGroup() == null) {
			// pack without group
			return;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		// The group name key holds the id of its active pack. It is written before the visibility
		// pass below reads it.
		edit.putString(pack.getGroup(), pack.getId());
		edit.commit();
		
		updateThemeVisibilityForPackGroups(true);
	}
	
	/**
	 * updates visibility of given pack based on its visibility in shared prefs.
	 * since group visibility has higher priority than pack visibility,
	 * pack visibility can be set only if group is visible,
	 * otherwise just ignore.
	 * 
	 * @param prefs shared prefs to get visibility info
	 * 
	 * @param pack pack which visibility should be updated
	 * 
	 * @param packIndex pack index (in a group)
	 * 
	 * @param trackChange do GA tracking or not
	 */
	private void updatePackVisibilityFromPrefs(SharedPreferences prefs, ThemePack pack, int packIndex, boolean trackChange) {
		String packVisibilityPrefKey = pack.getId() + PREF_KEY_VISIBILITY_POSTFIX;
		if (!prefs.contains(packVisibilityPrefKey)) {
			// nothing to do, theme visibility setting doesn't exist
			return;
		}
		
		// A pack without a group has no group setting that could contradict it.
		String groupVisibilityPrefKey = pack.getGroup() != null ? pack.getGroup() + PREF_KEY_VISIBILITY_POSTFIX : null;
		boolean packVisible = prefs.getBoolean(packVisibilityPrefKey, true);
		if (groupVisibilityPrefKey != null &&
				prefs.contains(groupVisibilityPrefKey) &&
				prefs.getBoolean(groupVisibilityPrefKey, true) != packVisible) {
			// contradicts group visibility setting
			
			String message = "tried to " +
					(packVisible ? "show [" : "hide [") +
					pack.getId() +
					"], but it contradicts group visibility, so ignored!";
			Log.d(TAG, message);
			return;
		}
		
		// Because this runs after the group pass, a pack's own setting overrides it. Example:
		// group g with packs A and B, A active, g_visible true and B_visible true leaves both
		// visible.
		mTheme.setChildVisible(packIndex, packVisible);
		
		if (trackChange) {
			// track theme visibility change in google analytics
			GoogleAnalyticsTracker analytics = GoogleAnalyticsTracker.getInstance();
			analytics.trackEvent(
					"Themes", "SetVisibility-" + pack.getId(), packVisible ? "visible" : "hidden",
					0
			);
			analytics.dispatch();
		}
	}
	
	/**
	 * for each pack group:
	 * 1) if group has an active pack, then only it is visible in this group <br />
	 * 2) if group has no active pack, the first seen pack is visible, the others are not <br />
	 * 3) also note that if group is not visible, then all child packs inside are not visible too.
	 * 
	 * @param trackChanges track theme and visibility changes in GA 
	 */
	private void updateThemeVisibilityForPackGroups(boolean trackChanges) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final int packCount = mThemePacks.length;
		final HashSet<String> groupNames = new HashSet<String>();
		for (int i = 0; i < packCount; ++i) {
			final ThemePack pack = mThemePacks[i];
			final String groupName = pack.getGroup();
			if (groupName == null) {
				// packs without a group only need
				// their own visibility updated
				updatePackVisibilityFromPrefs(prefs, pack, i, trackChanges);
				continue;
			}
			
			// Example for group g with packs A and B in that order. If g is unset, A is visible
			// and B is hidden. If g is "B", only B is visible. If g_visible is false, both are
			// hidden.
			final boolean activeFound = prefs.contains(groupName),
					isActiveTheme,
					isActiveFirstInGroup;
			if (activeFound) {
				final String activePackId = prefs.getString(groupName, null);
				isActiveTheme = pack.getId().equals(activePackId);
				isActiveFirstInGroup = false;
			} else {
				// Only when no active pack is stored does the first pack of the group, in array
				// order, win.
				isActiveFirstInGroup = !groupNames.contains(groupName);
				isActiveTheme = isActiveFirstInGroup;
				
				if (isActiveFirstInGroup) {
					groupNames.add(groupName);
				}
			}
			
			// visible only if the group is visible and this is its active pack
			final boolean isVisible = prefs.getBoolean(groupName +
					PREF_KEY_VISIBILITY_POSTFIX, true) && isActiveTheme;
			
			mTheme.setChildVisible(i, isVisible);
			
			// update visibility for theme
			updatePackVisibilityFromPrefs(prefs, pack, i, trackChanges);
		}
	}
	
	public boolean isEngineTouchEventsEnabled() {
		return mEnableTouchEvents;
	}
	
	public void setEngineTouchEventsEnabled(boolean enabled) {
		mEnableTouchEvents = enabled;
	}
	
	/**
	 * Each call replaces mHandle_3 without cancelling an earlier post.
	 */
	private void Launch_ACTION_3(int timeout)
	{
		mHandle_3 = new Handler();
		mHandle_3.postDelayed(rACTION_3, timeout);
	}
	
	private Runnable rACTION_3 = new Runnable()
	{
		public void run()
		{
			try
			{
				mHandle_3.removeCallbacks(rACTION_3);
				mHandle_3 = null;
			}
			catch (Exception e) {}
		}
	};
	
	private static void Launch_Ninja_Ones(int timeout)
	{
		mHandle_4 = new Handler();
		mHandle_4.postDelayed(rNinja_Ones, timeout);
	}
	
	private static Runnable rNinja_Ones = new Runnable()
	{
		public void run()
		{
			try
			{
				mHandle_4.removeCallbacks(rNinja_Ones);
				mHandle_4 = null;
			}
			catch (Exception e) {}
		}
	};
	
	public class SevenArtWallpaperEngine extends WallpaperService.Engine
	{
		private ThemeRenderer mRenderer;
		private int mWidth;
		private int mHeight;
		private int my_create = 1;
		private Handler mHandle_1 = null;
		private Handler mHandle_2 = null;
		
		private GestureDetector GSD = null;
		
		/**
		 * The handler is created on the calling thread and posts back to its looper.
		 */
		private void Launch_ACTION_1(int timeout)
		{
			mHandle_1 = new Handler();
			mHandle_1.postDelayed(rACTION_1, timeout);
		}
		
		private Runnable rACTION_1 = new Runnable()
		{
			public void run()
			{
				try
				{
					mHandle_1.removeCallbacks(rACTION_1);
					mHandle_1 = null;
					// In the callback, the activity is started from the service context. That
					// requires FLAG_ACTIVITY_NEW_TASK. Launch_ACTION_Freeze is then scheduled
					// 99000 ms later.
					if (Launcher_ShortCut_LW_Setter.GetMauInitStatusBool() == false)
					{
						
						Intent intent0 = new Intent(SevenArtWallpaper.this, Launcher_ShortCut_LW_Setter.class);
						intent0.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent0.putExtra("bShowThisLauncherFromGLSurfaceView", true);
						SevenArtWallpaper.this.startActivity(intent0);
					}
					Launch_ACTION_Freeze(99000);
				}
				catch (Exception e) {}
			}
		};
		
		/**
		 * Any pending post is cancelled first, so at most one reset of bFreeze_AlertDialog is ever
		 * pending.
		 */
		private void Launch_ACTION_Freeze(int timeout)
		{
			if (mHandle_2 != null)
			{
				mHandle_2.removeCallbacks(rACTION_2);
				mHandle_2 = null;
			}
			mHandle_2 = new Handler();
			mHandle_2.postDelayed(rACTION_2, timeout);
		}
		
		private Runnable rACTION_2 = new Runnable()
		{
			public void run()
			{
				try
				{
					mHandle_2.removeCallbacks(rACTION_2);
					mHandle_2 = null;
					Launcher_ShortCut_LW_Setter.bFreeze_AlertDialog = false;
				}
				catch (Exception e) {}
			}
		};
		
		
		SevenArtWallpaperEngine()
		{
			// The service-level flag is read once, at construction. Later calls to
			// setEngineTouchEventsEnabled do not reach existing engines.
			setTouchEventsEnabled(mEnableTouchEvents);
		}
		private void SetGestureDetector(Context context)
		{
			GSD = new GestureDetector(context, new SevenArtPreferencesActivity.GestureListener(context));
		}
		@Override
		public boolean isPreview()
		{
			boolean result;
			try
			{
				result = super.isPreview();
			}
			catch (NullPointerException e)
			{
				// A NullPointerException from the base call is treated as not being a preview.
				result = false;
			}
			return result;
		}
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			// The delayed action is scheduled only for a preview engine, and only on its first
			// onCreate.
			if (  (isPreview() == true ) && (my_create == 1) ) { Launch_ACTION_1(1333); }
			// my_create starts at 1, so this block runs for at most the first two onCreate calls
			// of this engine. The gesture detector and CMB are set up only outside preview.
			if (my_create <=2)
			{
				my_create = my_create + 1;
				if (  isPreview() == false ) { SetGestureDetector(SevenArtWallpaper.this); }
				if (ENABLE_GCM) {
					if (  isPreview() == false ) { CMB.Create(SevenArtWallpaper.this); };
				}
			}
		}
		
		@Override
		public void onDestroy() {
			if (mHandle_1 != null)
			{
				mHandle_1.removeCallbacks(rACTION_1);
				mHandle_1 = null;
			}
			if (mHandle_2 != null)
			{
				mHandle_2.removeCallbacks(rACTION_2);
				mHandle_2 = null;
			}
			if (ENABLE_GCM) {
				if (isPreview() == false) {
					// This mirrors onCreate, where CMB.Create runs only for non-preview engines.
					CMB.ReleaseAll();
				}
			}
			
			GoogleAnalyticsTracker analytics = GoogleAnalyticsTracker.getInstance();
			if (SevenArtWallpaper.ANALYTICS_TRACKING_ENABLED) {
				if (!isPreview()) {
					analytics.trackPageView("/wallpaperWasUnset");
				}
			}
			
			analytics.dispatch();
			
			super.onDestroy();
		}
		
		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
				float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			// Only the fractional offsets and steps are passed on. The pixel offsets are dropped.
			mTheme.onBackgroundOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep);
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);

			mWidth = width;
			mHeight = height;
			
			// reload wallpaper resources
			mTheme.loadResources(SevenArtWallpaper.this, null);
			
			// adapt the theme to the new screen size
			mTheme.onScreenSizeChanged(mWidth, mHeight);
			
			if (isPreview()) {
				// In preview, this pins the background to offset 0 with a step of 1.0 in both
				// directions.
				onOffsetsChanged(0.0f, 0.0f, 1.0f, 1.0f, 1, 1);
			}
		}
		
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
			
			if (isPreview()) {
				mTheme.setPreviewModeActive(true);
			}
			
			mRenderer = new ThemeRenderer(getSurfaceHolder());
			mRenderer.setTheme(mTheme);
			
			// start running render thread
			mRenderer.start();
			
			GoogleAnalyticsTracker analytics = GoogleAnalyticsTracker.getInstance();
			if (SevenArtWallpaper.ANALYTICS_TRACKING_ENABLED) {
				if (isPreview()) {
					analytics.trackPageView("/previewScreen");
				} else {
					analytics.trackPageView("/wallpaperOnHomeScreen");
				}
			}

			analytics.dispatch();
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			
			if (isPreview()) {
				mTheme.setPreviewModeActive(false);
			}
			// stop renderer
			mRenderer.stopPainting();
			// wait for render thread to finish
			boolean retry = true;
			// The thread must be joined before this returns, because the surface goes away
			// afterwards. An interrupt is swallowed, and the join is retried.
			while (retry) {
				try {
					mRenderer.join();
					retry = false;
				} catch (InterruptedException e) {
					retry = true;
					Log.d(TAG, "catched interrupt exception!");
				}
			}
			Log.d(TAG, "render thread successfully stopped.");
		}
		
		@Override
		public void onTouchEvent(MotionEvent event) 
		{
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				mTheme.onTouchDown(event.getX(), event.getY());
			} else if (action == MotionEvent.ACTION_MOVE) {
				mTheme.onTouchMove(event.getX(), event.getY());
			} else if (action == MotionEvent.ACTION_UP) {
				mTheme.onTouchUp(event.getX(), event.getY());
			}
			// The theme receives every touch, including in preview. The gesture detector exists
			// only for non-preview engines created through onCreate.
			if (isPreview() == false)
			{
				if (GSD != null)
				{	
					GSD.onTouchEvent(event);
				}
			}
		}
		
		@Override
		public void onVisibilityChanged(boolean visible) {
			// the renderer exists only after the surface has been created
			if (mRenderer == null) {
				Log.d(TAG, "warning! visibility change event arrived before surface creation. ignoring it.");
				return;
			}
			
			if (visible) {
				// resources may be obsolete since the last load
				if (mTheme.isResourcesUpdateNeeded(SevenArtWallpaper.this)) {
					Log.d(TAG, "warning! need to update resources, they are obsolete since last load");
					mTheme.loadResources(SevenArtWallpaper.this, null);
					mTheme.onScreenSizeChanged(mWidth, mHeight);
				}
				
				// normally on resuming, continue rendering
				mRenderer.resumePainting();
			} else {
				// pause rendering while hidden
				mRenderer.pausePainting();
			}
		}
	}
	
	/**
	 * This is an instance field initializer, so CMB exists before any engine's onCreate uses it.
	 */
	private final CloudMessagingBridge CMB = new CloudMessagingBridge();
	
}
