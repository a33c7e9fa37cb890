package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brilevan.sevenartlib.AbstractTheme;
import com.brilevan.sevenartlib.ScaleRules;
import com.brilevan.sevenartlib.Theme;
import com.brilevan.sevenartlib.ThemePack;

/**
 * Combines one sub-theme per theme pack; render stack position i always pairs with pack i and with
 * visibility flag i.
 */
public class ThemeGroup extends AbstractTheme {
	private static final String TAG                   = "ThemeGroup";
	public static final int     DOUBLE_CLICK_TIME     = 500;

	public static ThemeGroup mThemeGroup = null;

	private ThemePack[] mPackList;
	private Theme[] mRenderStack;
	private boolean[] mIsThemeVisible;
	private Context mCachedContext;
	private GestureListener mGestureListener;
	private long mLastTouchTime;
	private final RectF mAcceptDoubleClickArea = new RectF();
	private int mAreaClickCount;
	private boolean mPreviewModeActive;
	/**
	 * Static, so the setting is shared by every ThemeGroup; each constructor call resets it to
	 * true for all of them.
	 */
	public static boolean mDoubleTapOpensSettings = true;
	private SettingsHintTheme mSettingsHint;
	private boolean mRenderSettingsHint;
	private Intent mSettingsIntent;
	private boolean mKeepOnlyVisibleLoaded = true;

	public ThemeGroup() {
		mDoubleTapOpensSettings = true;
	}

	/**
	 * @return The active sub-theme at index, or null if there is none
	 */
	public synchronized Theme getActiveTheme(int index) {
		if (mRenderStack == null) return null;
		if (index >= mRenderStack.length) return null;
		if (mRenderStack.length < 0) return null;
		
		// index must be non-negative; only a null stack and too-large indexes are turned into
		// null.
		return mRenderStack[index];
	}
	
	/** @return number of internal themes */
	public synchronized int getChildCount() {
		if (mPackList == null) return 0;
		return mPackList.length;
	}
	
	/** @return The theme pack used at index  */
	public synchronized ThemePack getPackAt(int i) {
		// No checks: throws if setPackList has not been called or i is out of range.
		return mPackList[i];
	}
	
	public Theme getSettingsHint() {
		return mSettingsHint;
	}
	
	@Override
	public String getThemeId() {
		return "theme_group" + hashCode();
	}
	
	/** 
	 * @return Tells if sub-theme at index is visible or not. 
	 */
	public synchronized boolean isChildVisible(int index) {
		if (mIsThemeVisible == null) return false;
		if (index >= mIsThemeVisible.length) return false;
		if (mIsThemeVisible.length < 0) return false;
		
		return mIsThemeVisible[index];
	}
	
	public boolean isDoubleTapOpensSettingsEnabled() {
		return mDoubleTapOpensSettings;
	}
	
	/**
	 * @return true if preview mode has been activated with setPreviewModeActive
	 */
	public boolean isInPreviewMode() {
		return mPreviewModeActive;
	}
	
	/**
	 * When enabled, only the resources of visible sub-themes (see setChildVisible) are kept
	 * loaded; invisible ones are released.
	 * 
	 * @return The flag if automatic resource management is enabled
	 */
	public boolean isKeepResourcesLoadedOnlyForVisibleThemesEnabled() {
		return mKeepOnlyVisibleLoaded;
	}
	
	/** @inheritDoc */
	@Override
	public synchronized boolean isResourcesUpdateNeeded(Context c) {	
		if (super.isResourcesUpdateNeeded(c)) return true;

		// Check if the resources need update unless marked as not to be loaded
		int i = 0;
		// Requires setPackList to have run; i only advances when filtering by visibility, the only
		// case where it is read.
		for (Theme t : mRenderStack) {
			if (mKeepOnlyVisibleLoaded) {
				// The increment sits in the condition so i stays aligned with the stack position
				// even for skipped entries.
				if (mIsThemeVisible[i++]) {
					// visible element, check it below
				} else {
					// not loaded, it can't need update
					continue;
				}
			}
			if (t.isResourcesUpdateNeeded(c)) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isSettingsHintVisible() {
		if (mDoubleTapOpensSettings && mSettingsHint != null) {
			if (mRenderSettingsHint) return true;
		}
		return false;
	}

	/** @inheritDoc */
	@Override
	public synchronized void onBackgroundOffsetsChanged(float xOffset, float yOffset, 
			float xOffsetStep, float yOffsetStep) {
		for (Theme t : mRenderStack) {
			t.onBackgroundOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep);
		}
	}

	/** @inheritDoc */
	@Override
	public synchronized void onScreenSizeChanged(int w, int h) {
		super.onScreenSizeChanged(w, h, true); 

		// Inform themes
		for (Theme t : mRenderStack) {
			t.onScreenSizeChanged(w, h);
		}
		// Inform settings hint
		if (mSettingsHint != null) {
			mSettingsHint.onScreenSizeChanged(w, h);
		}
	}

	/** @inheritDoc */
	@Override
	public void onTouchDown(float x, float y) {
		for (Theme t : mRenderStack) {
			t.onTouchDown(x, y);
		}
	}

	/** @inheritDoc */
	@Override
	public void onTouchMove(float x, float y) {
		for (Theme t : mRenderStack) {
			t.onTouchMove(x, y);
		}
	}

	/** @inheritDoc */
	@Override
	public void onTouchUp(float x, float y) {
		for (Theme t : mRenderStack) {
			t.onTouchUp(x, y);
		}
		
		// the settings hint gets the touch as well
		if (mSettingsHint != null) {
			mSettingsHint.onTouchUp(x, y);
		}
	}

	@Override
	protected Rect performResourceLoading(Context c, ScaleRules rules) {
		if (mRenderStack == null) {
			// problem - ignore
			Log.d(TAG, "theme list is empty, nothing to load");
			return null;
		}
		// load all the themes now
		int i = 0;
		Theme firstLoaded = null;
		// the group canvas width is taken from the first loaded theme
		int minimumWidth = 0;
		for (Theme t : mRenderStack) {
			if (mKeepOnlyVisibleLoaded) {
				// i must advance before continue, or pack i would no longer match stack position
				// i.
				if (!mIsThemeVisible[i]) {
					// ok, it's not visible so we don't load though
					i++;
					continue;
				} // otherwise needs to be loaded
			}
			
			String id = t.getThemeId();
			// The first failure aborts the whole load with null; themes loaded earlier in this
			// loop are not released here.
			if (mPackList[i].loadTheme(c, id) == null) { // load by same id that's in render stack pos
				Log.d(TAG, "failed to load theme resources! id: " + id);
				return null;
			}
			else if (firstLoaded == null) {
				firstLoaded = t;
			}
			i++;
		}
		
		// Load settings hint but don't mind about failure if it happens
		if (mSettingsHint != null) {
			// A hint that fails to load is dropped, so rendering and visibility checks skip it
			// from now on.
			if (!mSettingsHint.loadResources(c, rules)) {
				Log.d(TAG, "Warning! Failed to load resources of settings hint, not showing it");
				mSettingsHint = null;
			}
		}
		
		// do the minimum width layout
		if (firstLoaded != null) {
			// The width comes from the first visible theme; with none visible it stays 0.
			minimumWidth = firstLoaded.getCanvasWidth();
		} else {
			Log.d(TAG, "unable to set theme group canvas rect: no visible themes");
		}
		
		// always calculate double click box 
		mCachedContext = c;
		float density = c.getResources().getDisplayMetrics().density;
		// start with (0,0)->(c, c)
		mAcceptDoubleClickArea.set(0, 0, 60 * density, 60 * density);
		
		// Must follow caching the context, because the update does nothing without one.
		updateSettingsHintVisibility();
		
		// Null when nothing visible was loaded; otherwise a rect of the first theme's width and a
		// fixed height of 10.
		if (minimumWidth == 0) return null;
		else return new Rect(0, 0, minimumWidth, 10);
	}

	@Override
	protected void performResourceReleasing() {
		if (mRenderStack != null) {
			int i = 0;
			for (Theme t : mRenderStack) {
				// Releases every position, visible or not, by the id currently in the stack.
				mPackList[i].releaseTheme(t.getThemeId()); // release by same id that's in render stack pos
				i++;
			}
			
			mCachedContext = null;
		}
		
		if (mSettingsHint != null) {
			mSettingsHint.releaseResources();
		}
	}

	@Override
	public boolean readBasicProperties(Context c) {
		/*	Nothing to read for a group */
		return true;
	}

	/** @inheritDoc */
	@Override
	public synchronized void renderBackground(Canvas c, int timediff) {
		int i = 0;
		for (Theme t : mRenderStack) {
			if (mIsThemeVisible[i++]) t.renderBackground(c, timediff);
		}
		
		// settings hint is rendered in the background pass
		if (isSettingsHintVisible()) {
			// Drawn after all sub-theme backgrounds, and so under every sub-theme foreground.
			mSettingsHint.renderBackground(c, timediff);
			
			// once the hint has gone, remember it in preferences
			if (!mSettingsHint.isHintVisible()) {
				// Once the hint reports itself gone, it is dropped and "hide" is stored so
				// setupSettingsHint skips it next time.
				mSettingsHint = null;
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCachedContext);
				SharedPreferences.Editor editor = prefs.edit();
				final String SETTING_KEY = "settings_hint";
				String ACTION_HIDE = "hide";
				editor.putString(SETTING_KEY, ACTION_HIDE);
				editor.commit();
			}
		}
	}

	/** @inheritDoc */
	@Override
	public synchronized void renderForeground(Canvas c, int timediff) {
		int i = 0;
		for (Theme t : mRenderStack) {
			if (mIsThemeVisible[i++]) t.renderForeground(c, timediff);
		}
	}

	/** Sets the shown theme 
	 * 
	 * @param id 	The theme identifier - get this from ThemePack::getThemeId
	 * @return 		Tells if the operation succeeded 
	 */
	public synchronized boolean setActiveTheme(Context c, int pos, String id) {
		return setActiveTheme(c, pos, id, true);
	}
	
	/** 
	 * Sets the theme for given package id, either loaded or as lightweight version
	 * of theme 
	 * 
	 * @param id 	The theme identifier - get this from ThemePack::getThemeId()
	 * @param pos 			The id of the theme package to replace
	 * @param prepare 	If resources loading is not intended and just getting for
	 * 		something where only configuration properties is needed, set this to false;
	 * 		the theme is then taken with ThemePack::getThemeById
	 * @return 				Returns true if selection succeeded 
	 * @throws IndexOutOfBoundsException If theme pack set missing with setPackList
	 */
	public synchronized boolean setActiveTheme(Context c, int pos, String id, boolean prepare) {
		if (mPackList == null) throw new IndexOutOfBoundsException();
		
		if (id == null) {
			// ignore request where id is null
			Log.d(TAG, "notice: null themeId passed");
			return false;
		}
		
		Theme t = null;
		
		// optimize no load returns, else load
		if (prepare) {
			Theme currentTheme = mRenderStack[pos];
			String currentThemeId = currentTheme.getThemeId();
			// Reselecting a loaded theme also returns false, so false means "no change", not only
			// failure.
			if (currentThemeId != null 
					&& id.equals(currentThemeId) 
					&& currentTheme.resourcesAreLoaded()) {
				// skip loading
				Log.d(TAG, "Ignoring attempt to set the same theme: " + currentThemeId);
				return false;
			}
			
			// release old id
			mPackList[pos].releaseTheme(currentThemeId);
			
			// load new
			t = mPackList[pos].loadTheme(c, id);
			if (t == null) {
				Log.d(TAG, "Theme '" + id + "' not found, reloading resources of current one");
				// reload old resources and ignore the rest
				mPackList[pos].loadTheme(c, currentThemeId);
				return false;
			} else {
				// The new theme missed earlier size events, so it gets the group's current screen
				// size.
				t.onScreenSizeChanged(getScreenWidth(), getScreenHeight());
			}
		} else {
			// almost like above, but not loading the actual bitmaps
			t = mPackList[pos].getThemeById(id);
		}
		mRenderStack[pos] = t;
		return true;
	}
	
	/** Sets whether the sub-theme at index is visible; with automatic resource
	 * management its resources are loaded or released accordingly.
	 * 
	 */
	public synchronized void setChildVisible(int index, boolean visible) {
		if (mIsThemeVisible == null) throw new IndexOutOfBoundsException();

		// Load and release happen only on an actual change of visibility.
		if (mIsThemeVisible[index] == visible) {
			return;
		} else {
			mIsThemeVisible[index] = visible;
		}
		
		if (mKeepOnlyVisibleLoaded) {
			if (visible) {
				// Without a cached context (before loading or after release) nothing is loaded
				// here; a later performResourceLoading does it.
				if (mCachedContext != null && !mRenderStack[index].resourcesAreLoaded()) {
					Theme t = mPackList[index].loadTheme(mCachedContext, mRenderStack[index].getThemeId());
					if (t != null) {
						t.onScreenSizeChanged(getScreenWidth(), getScreenHeight());
					}
				}
			}
			
			if (!visible && mRenderStack[index].resourcesAreLoaded()) {
				mPackList[index].releaseTheme(mRenderStack[index].getThemeId());
			}
		}
	}
	
	public void setDoubleTapOpensSettingsEnabled(boolean doublePress) {
		// Writes the static flag, so every ThemeGroup is affected.
		ThemeGroup.mDoubleTapOpensSettings = doublePress;
	}
	
	public void setGestureListener(GestureListener l) {
		mGestureListener = l;
	}
	
	/**
	 * When enabled (the default), only the resources of visible sub-themes (see setChildVisible)
	 * are kept loaded. When disabled, resources of invisible sub-themes are loaded too
	 * and stay loaded until releaseResources().
	 * 
	 * @param keepLoaded   Enable to keep only the resources of visible sub-themes loaded.  
	 */
	public void setKeepResourcesLoadedOnlyForVisibleThemesEnabled(boolean keepLoaded) {
		this.mKeepOnlyVisibleLoaded = keepLoaded;
	}
	
	/** Sets the theme pack containing the layout list 
	 * 
	 * @param packs   The pack list to assign to theme group
	 * @throws  IllegalArgumentException if packs is null
	 */
	public synchronized void setPackList(ThemePack[] packs) {
		if (packs == null) throw new IllegalArgumentException("null list passed");
		mPackList = packs;
		
		// create render stack 
		mRenderStack = new Theme[packs.length];
		mIsThemeVisible = new boolean[packs.length];
		int i = 0;
		for (ThemePack p : packs) {
			// do quick load action
			mRenderStack[i] = p.getThemeAt(0);
			mIsThemeVisible[i] = true;
			i++;
		}
	}
	
	/** Creates the settings hint unless the preferences say it has been hidden.
	 * 
	 * @param preferences   Preferences holding the "settings_hint" state, may be null
	 */
	public void setupSettingsHint(SharedPreferences preferences) {
		// Check if preview is actually asked to be visible
	    boolean hideSettings = false;
	    if (preferences != null) {
		    final String SETTING_KEY = "settings_hint";
		    String ACTION_HIDE = "hide";
		    String ACTION_SHOW = "show";
		    // A missing key gives "", so only a stored "hide" suppresses the hint.
		    String status = preferences.getString(SETTING_KEY, "");
		    if (status.equals(ACTION_HIDE)) {
		    	hideSettings = true;
		    }
		    
		    if (status.equals(ACTION_SHOW)) {
		    	hideSettings = false;
		    }
	    }
	    
	    if (!hideSettings) {
	    	// Only created here; its resources load in performResourceLoading.
	    	mSettingsHint = new SettingsHintTheme(R.xml.settings_hint); 
	    }
	}
	
	/** Sets whether the group is shown in preview mode and refreshes
	 * the settings hint visibility.
	 * 
	 * @param state   true when in preview mode
	 */
	public synchronized void setPreviewModeActive(boolean state) {
		mPreviewModeActive = state;
		updateSettingsHintVisibility();
	}
	
	/** Toggles the visibility of settings hint. True activates, but requires
	 * both settings hint (from setupSettingsHint) and the preview mode (from
	 * setPreviewModeActive) to be enabled 
	 * 
	 * @param show   Render or do't render.
	 */
	public void setSettingsHintVisible(boolean show) {
		mRenderSettingsHint = show;
	}
	
	/** Stores the intent of the settings activity.
	 * 
	 * @param intent Intent that triggers the wpc activity
	 */
	public void setSettingsIntent(Intent intent) {
		mSettingsIntent = intent;
		
		// If not from activity, we need the NEW_ACTIVITY property
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}
	
	/** 
	 * Updates the internal flags reviewing if the settings hint needs on/off
	 * toggling. 
	 */
	public void updateSettingsHintVisibility() {
		// Needs a hint, a cached context and preview mode; if the preference is not "show", the
		// current flag is left as it is.
		if (mSettingsHint != null && mCachedContext != null && mPreviewModeActive) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mCachedContext);
			String SETTING_KEY = "settings_hint";
			String ACTION_SHOW = "show";
			String status = prefs.getString(SETTING_KEY, null);
			if (ACTION_SHOW.equals(status)) {
				setSettingsHintVisible(true);
			}
			return;
		}
		
		// Update visibility
		setSettingsHintVisible(false);
	}
	
	public interface GestureListener {
		/** Called if the user double clicks the wallpaper
		 * 
		 * @param x X position of the click
		 * @param y Y position of the click
		 */
		void onDoubleTap(float x, float y);
	}
}
