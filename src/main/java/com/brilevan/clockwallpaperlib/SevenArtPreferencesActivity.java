/*
 * Builds a wallpaper settings screen entirely in code and closes itself whenever the user leaves
 * it. onCreate first checks that the wallpaper process is alive; if it is not, it only schedules a
 * hand-off to the shortcut setter activity. Otherwise it posts a delayed load of recommended apps
 * and runs FinalPartOfCreate, which adds, in this order, theme pack entries, extender-built
 * preferences, a recommended apps category, social links and an about item. Extenders are kept in
 * a SparseArray keyed by where their items start, and every shared preference change is passed on
 * to each of them. Subclasses supply the AppConfig and may add extenders or reorder packs.
 */
package com.brilevan.clockwallpaperlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.branevel.Propaganda;
import com.brilevan.recommendedappslib.RecommendedAppsProvider;
import com.brilevan.sevenartlib.ExternalAppLauncher;
import com.brilevan.sevenartlib.PreferenceActivityExtender;
import com.brilevan.sevenartlib.ThemePack;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses must implement getApplicationConfig; the class is also its own listener for
 * preference changes, online sync results and social item clicks.
 */
public abstract class SevenArtPreferencesActivity extends PreferenceActivity 
implements SharedPreferences.OnSharedPreferenceChangeListener, RecommendedAppsProvider.OnlineSyncFinishedListener, Preference.OnPreferenceClickListener {
	protected static final String TAG = "WallpaperSettings";
	public static final String KEY_DOUBLE_TAP_OPENS_PREFS = "pref_key_double_tap_prefs";        
	public static final String KEY_FIRST_START = "pref_key_first_start";
	public static final String KEY_BILLING_FIRST_START = "pref_key_billing_first_start";
	public static final String KEY_SMOOTH_SECONDS = "pref_key_smooth_secs";
	public static final String KEY_RATE_APP_LINK_VISITED = "pref_key_rate_app_visited";
	/**
	 * Static and mutable: every build that gets past the service helper check overwrites it with
	 * AppConfig.keySignature64.
	 */
	public static String KEY_Signature64 = "EMPTY";
	
	/**
	 * onActivityResult finishes this activity when either child activity returns RESULT_OK.
	 */
	protected static final int SELECT_THEME_REQUEST = 27;
	protected static final int SELECT_ABOUT_REQUEST = 123;

	/**
	 * Static, so it is shared by all instances: cleared in onCreate when the process is alive and
	 * set again at the end of onPostCreate.
	 */
	public static boolean bOnPostCreate = true;
	/**
	 * Set only just before the theme or about item starts a child activity, so that
	 * onUserLeaveHint does not finish this screen in that case.
	 */
	private boolean bOnClick = false;
	
    private PreferenceCategory mRecommendedCategory;
    private RecommendedAppsProvider mRecAppsProvider;
    private SparseArray<PreferenceActivityExtender> mExtenders;
    private PreferenceScreen mAdvancedSettingsScreen;
    private ServiceBasedActivityHelper mServiceActivityHelper;
    
    private static final String PREF_KEY_SOCIAL = "pref_key_social";
    
    private static final int RATE_US_ITEM_ORDER = 0;
    private static final int FACEBOOK_ITEM_ORDER = 1;
    private static final int GPLUS_ITEM_ORDER = 2;
    
	/**
	 * Each postActionN call creates a new Handler on the calling thread, and the matching runnable
	 * nulls it once it has run; onDestroy cancels only action2.
	 */
	private Handler mHandler1 = null;
	private Handler mHandler2 = null;
	private Handler mHandler3 = null;
	
	/**
	 * Removes its own pending callback and clears mHandler1, and does nothing else.
	 */
	private Runnable action1 = new Runnable() {
		public void run() {
			try {
				mHandler1.removeCallbacks(action1);
				mHandler1 = null;
			} catch (Exception e) {
			}
		}
	};
	
    private Runnable action2 = new Runnable() {
		public void run() {
			try {
				mHandler2.removeCallbacks(action2);
				mHandler2 = null;
				
	            // Runs 2 s after onCreate and relies on the built screen having set
	            // mRecAppsProvider and mRecommendedCategory by then. The bundled list is shown
	            // first, then the online sync may replace it through onOnlineSyncFinished. Any
	            // exception is swallowed.
	            mRecAppsProvider.loadApps(defaultXmlResId);
	            updateRecommendedApps();
	            mRecAppsProvider.startOnlineSync();
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Runs when the process was not alive at onCreate: it starts the shortcut setter, then
	 * finishes this activity. Any exception is swallowed.
	 */
	private Runnable action3 = new Runnable() {
		public void run() {
			try {
				mHandler3.removeCallbacks(action3);
				mHandler3 = null;

	            startLauncherShortcutSetter();
				finish();
			} catch (Exception e) {
			}
		}
	};
	
	private void startLauncherShortcutSetter() {					
		Intent intent = new Intent(this, Launcher_ShortCut_LW_Setter.class);
		// NEW_TASK together with CLEAR_TASK makes the setter the root of a cleared task instead of
		// stacking it on this screen.
		intent.setFlags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP
				| 	Intent.FLAG_ACTIVITY_CLEAR_TASK
				| 	Intent.FLAG_ACTIVITY_NEW_TASK
				| 	Intent.FLAG_ACTIVITY_SINGLE_TOP  
					);
		startActivity(intent);
	}
	
	/**
	 * Handler() binds to the looper of the calling thread; here the call comes from the UI thread.
	 */
	private void postAction1(int delay) {
		mHandler1 = new Handler();
		mHandler1.postDelayed(action1, delay);
	}
	
	private void postAction2(int delay) {
		mHandler2 = new Handler();
		mHandler2.postDelayed(action2, delay);
	}
	
	private void postAction3(int delay) {
		mHandler3 = new Handler();
		mHandler3.postDelayed(action3, delay);
	}
    /**
     * Options read by FinalPartOfCreate, setupExtenders and the default extender factories. A null
     * recommendedAppsDescriptor leaves out the recommended category entirely, and a
     * recommendedAppsDefaultResId of zero or less falls back to R.raw.default_rec_apps.
     */
    public static class AppConfig {
        public String keySignature64 = "EMPTY";
        public int    recommendedAppsDefaultResId = 0;
        public String recommendedAppsDescriptor = null;
        public boolean isClockWallpaper = false;
        public boolean usesDoubleTapToOpenSettings = true;
        public boolean forceNoAdvancedCategory = false;
        public boolean supportsPushNotifications = false;
        private boolean showSocialItemsEnabled = true; 
        public boolean showImagePicker = false;
    }
    
	private class CreateTask implements Runnable {
		public void run() {
			FinalPartOfCreate();
		}
	}	
    
	PreferenceScreen mScreen = null;
	PreferenceCategory themeCategory = null;
    /**
     * Stays -100 until a recommended apps descriptor is configured; action2 passes it to loadApps.
     */
    int defaultXmlResId = -100;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When the process is not alive, nothing is built and no listener is registered, and
		// onPostCreate returns early on the same check.
		if (!SevenArtWallpaper.bProcessAlive) {
			postAction3(40);
			return;
		}
		
		bOnClick = false;
		bOnPostCreate = false;
		
		// recommended apps are loaded after a delay, the screen itself is built on the UI thread
		runOnUiThread(new Runnable() {
            public void run() {
            	postAction2(2000);
            }
        });

		runOnUiThread(new CreateTask());
	}	
	
	private void FinalPartOfCreate() {
		
		mScreen = getPreferenceManager().createPreferenceScreen(this);
		// Items therefore appear in the order they are added, which is what makes the section
		// order described above hold.
		mScreen.setOrderingAsAdded(true);
		mScreen.setKey("tightly");
		
        mServiceActivityHelper = ServiceBasedActivityHelper.create(SevenArtPreferencesActivity.this, isExpectingServiceWithNoRegisteredPacks());
        // With no helper the screen is never set and no change listener is registered, but
        // onPostCreate still runs.
        if (mServiceActivityHelper == null) {
            return;
        }
        
        mServiceActivityHelper.trackAnalyticsPageView("/settingsScreen");
        
        List<ThemePack> packList = mServiceActivityHelper.getPackList();
        final int size = packList.size();
        
        // Returned indexes must match the pack count exactly and each must be a valid index into
        // packList. For example, three packs with {2, 0, 1} list pack 2 first; an out-of-range
        // index throws from get, and duplicates are not checked.
        int[] order = getCustomPackOrderIndexes();

        // sanity check the indexes
        if (order != null && order.length != size) {
            throw new RuntimeException("pack order indexes count must be equal to registered pack count: " + size);
        }
        
        for (int i = 0; i < size; ++i) {
            final ThemePack pack = packList.get(order != null ? order[i] : i);
            // Packs with zero or one theme get no entry, so the theme category exists only if some
            // pack has at least two.
            if (pack.getCount() <= 1) {
                // at most one theme in this pack -- skip it
                continue;
            }

            // several themes in this pack, so it gets a preference that opens the theme selection
            
            if (themeCategory == null) {
                // first theme category
                themeCategory = new PreferenceCategory(this);
                themeCategory.setTitle(R.string.theme_category_pref_title);
                // The category is created once and keyed with the id of the first pack that
                // qualifies.
                themeCategory.setKey("themeCategory" + pack.getId());
                mScreen.addPreference(themeCategory);
            }
            Preference pref = new Preference(this) {{
                setKey(pack.getId());
                setTitle(pack.getPrefsTitle());
                setSummary(pack.getPrefsDescription());
            }
            
            @Override
            protected void onClick() {
            	// Marks the departure as intentional so that onUserLeaveHint keeps this screen
            	// alive while SelectThemeActivity is shown.
            	bOnClick = true;
                Intent intent = new Intent(SevenArtPreferencesActivity.this, SelectThemeActivity.class);
                intent.putExtra("pack_id", pack.getId());
                startActivityForResult(intent, SELECT_THEME_REQUEST);
            }};
            
            themeCategory.addPreference(pref);
            
        }

        // The config is read after the theme entries are added, so setupExtenders counts the theme
        // category when it decides on the advanced screen.
        AppConfig appConfig = getApplicationConfig();
        KEY_Signature64 = appConfig.keySignature64;
        
        setupExtenders(mScreen, appConfig);
        
        if (appConfig.recommendedAppsDescriptor != null) {
	        defaultXmlResId = appConfig.recommendedAppsDefaultResId;
	        if (defaultXmlResId <= 0) {
	        	// Example: a recommendedAppsDefaultResId of 0 makes action2 load the bundled
	        	// R.raw.default_rec_apps list.
	        	defaultXmlResId = R.raw.default_rec_apps;
	        }
            
        	mRecAppsProvider = new RecommendedAppsProvider(this, appConfig.recommendedAppsDescriptor);
            mRecAppsProvider.setOnlineSyncFinishedListener(this);
            
            mRecommendedCategory = new PreferenceCategory(this);
            // Only an empty category is added here; action2 fills it about 2 s later through
            // updateRecommendedApps.
            mScreen.addPreference(mRecommendedCategory);
            mRecommendedCategory.setTitle(R.string.recommended_category_pref_title);
            mRecommendedCategory.setKey("RecommendedCategory");
        }
 	
        if (appConfig.showSocialItemsEnabled) {
            // add social items
            PreferenceCategory category = new PreferenceCategory(this);
            category.setKey(PREF_KEY_SOCIAL);
            category.setTitle(R.string.social_category_title);
            mScreen.addPreference(category);
            
            appendSocialItems(category);
        }

        // untitled category holding the 'about' item
        PreferenceCategory pref_category_hint = new PreferenceCategory(this);
        mScreen.addPreference(pref_category_hint);
        
        Preference pref_about = new Preference(this) {{
        	setKey("pref_key_about");            
            setTitle(R.string.about_pref_title);
        }

        @Override
        protected void onClick() {
        	// Same guard as the theme items: prevents the finish in onUserLeaveHint while
        	// AboutActivity is open.
        	bOnClick = true;
            Intent intent = new Intent(SevenArtPreferencesActivity.this, AboutActivity.class);                
            startActivityForResult(intent, SELECT_ABOUT_REQUEST);
        }};
        
        pref_category_hint.addPreference(pref_about);
        
        // The screen is attached only after every item has been added.
        setPreferenceScreen(mScreen);
        
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Any value other than "hide", including none, is replaced with "show". Because the
        // listener is already registered, the first such write reaches onSharedPreferenceChanged
        // and so every extender.
        if (!prefs.getString("settings_hint", "").equals("hide")) {
            prefs.edit().putString("settings_hint", "show").apply();
        }
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        
        if (!SevenArtWallpaper.bProcessAlive) return;
        
        // Paired with Propaganda.start in onDestroy, so it is stopped only while this screen
        // exists.
        Propaganda.stop(this);
        onContentChanged();
		
		new Handler().postDelayed(new Runnable() {
            public void run() {
            	getListView().setSelection(1);
            }
        }, 100);
		  
		// Runs 66 ms after the first post, so the list ends with position 0 selected after briefly
		// selecting position 1.
		new Handler().postDelayed(new Runnable() {
            public void run() {
            	getListView().setSelection(0);
            }
        }, 100 + 66);

		bOnPostCreate = true;
		
	}

	private void appendSocialItems(PreferenceCategory category) {
	    // Items are sorted by their setOrder values rather than insertion order, so rate (0) comes
	    // before facebook (1) whatever order they are added in.
	    category.setOrderingAsAdded(false);
	    
	    Preference ratePref = null;
	    // The rate item is built only while the visited flag is absent; once clicked it never
	    // reappears on later builds.
	    if (!isRateAppLinkVisited(this)) {
	    	ratePref =  new IconPreferenceScreen(this, getResources().getDrawable(R.drawable.android_market_icon)) {{
	            setKey("pref_key_rate_app_link");
	            // The "APP" placeholder in the title string is replaced with the app name. For
	            // example, a template "Rate APP" with app_name "Clock" gives "Rate Clock".
	            setTitle(getResources().getString(R.string.rate_app_item_title).replace(
	                    "APP", getResources().getString(R.string.app_name)));
	            setSummary(R.string.rate_app_item_summary);
	            setOrder(RATE_US_ITEM_ORDER);
	        }
	    };
	    }

	    Preference facebookPref =  new IconPreferenceScreen(this, getResources().getDrawable(R.drawable.facebook_icon)) {{
	            setKey("pref_key_facebook_link");
	            setTitle(R.string.facebook_item_title);
	            setSummary(R.string.facebook_item_summary);
	            setOrder(FACEBOOK_ITEM_ORDER);
	        }
	    };

	    
	    facebookPref.setOnPreferenceClickListener(this);
	    
	    if (ratePref != null) {
	        ratePref.setOnPreferenceClickListener(this);
	        category.addPreference(ratePref);
	    }
	    category.addPreference(facebookPref);
	    
	}

	/**
	 * Removes the item from the live screen only; persistent hiding comes from the flag that
	 * markRateUsLinkClicked stores.
	 */
	private void hideRateUsPreference(Preference pref) {
	    PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().findPreference(PREF_KEY_SOCIAL);
	    if (category == null) {
	        Log.d(TAG, "failed to remove rate preference, social category not found");
	        return;
	    }
	    category.removePreference(pref);
	}
	
	/**
	 * Tests only whether the key is present, so any stored value counts as visited.
	 */
	public static boolean isRateAppLinkVisited(Context context) {
	    return PreferenceManager.getDefaultSharedPreferences(context)
	            .contains(KEY_RATE_APP_LINK_VISITED);
	}
	
	public static void markRateUsLinkClicked(Context context) {
	    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
	    editor.putBoolean(KEY_RATE_APP_LINK_VISITED, true);
	    editor.apply();
	}
	
    /**
     * Extenders run in this order: defaults, then the subclass's, then the bottom defaults. The
     * lists are joined in place with addAll, so the first non-null list must be mutable.
     */
    private void setupExtenders(PreferenceScreen screen, AppConfig appConfig) {
        List<PreferenceActivityExtender> exts = createDefaultExtenders(appConfig);
        List<PreferenceActivityExtender> customExts = createExtenders();
        if (customExts != null) {
            if (exts != null) {
                exts.addAll(customExts);
            } else {
                exts = customExts;
            }
        }
        
        List<PreferenceActivityExtender> defaultExtsBottom = createDefaultExtendersBottom(appConfig);
        if (defaultExtsBottom != null) {
            if (exts == null) {
                exts = defaultExtsBottom;
            } else {
                exts.addAll(defaultExtsBottom);
            }
        }
        
        if (exts == null) {
            return;
        }
        
        PreferenceScreen prefscreen = screen;
        mAdvancedSettingsScreen = null;
        
        // If nothing has been added yet, which here means no theme category, advanced extenders
        // stay on the main screen, so no sub-screen is created that would hold all the settings.
        boolean noBasePrefs = prefscreen.getPreferenceCount() == 0;
        
        for (PreferenceActivityExtender pa : exts) {
            if (pa == null) {
                continue;
            }
            
            if (pa.isAdvancedSetting() && !noBasePrefs && !appConfig.forceNoAdvancedCategory) {
                if (mAdvancedSettingsScreen == null) {
                    mAdvancedSettingsScreen = getPreferenceManager().createPreferenceScreen(this);
                    mAdvancedSettingsScreen.setTitle(R.string.advanced_settings_pref_title);
                }
                // All advanced extenders share one sub-screen, created on first need and titled
                // from advanced_settings_pref_title.
                prefscreen = mAdvancedSettingsScreen;
            } else {
                prefscreen = screen;
            }
            
            // n is measured before buildPreferenceList, so it is the index of this extender's
            // first item on its target screen.
            int n = prefscreen.getPreferenceCount();
            pa.buildPreferenceList(prefscreen);
            if (mExtenders == null) {
                mExtenders = new SparseArray<PreferenceActivityExtender>(exts.size());
            }
            // Key is the preference count of the target screen before this extender added its
            // items, i.e. the index of its first item there. With 3 items already on the screen,
            // the extender's items start at 3 and 3 is passed back to it in
            // onSharedPreferenceChanged. On the advanced screen the key is -1 - n, so it cannot
            // collide with a main screen extender's.
            mExtenders.append(prefscreen == screen ? n : -1 - n, pa);
        }

        // Added after the loop, so the advanced entry sits below the main screen extender items
        // and above the recommended category.
        if (mAdvancedSettingsScreen != null) {
            screen.addPreference(mAdvancedSettingsScreen);
        }
    }

	/**
	 * Hook passed to ServiceBasedActivityHelper.create; the default is false.
	 */
	protected boolean isExpectingServiceWithNoRegisteredPacks() {
	    return false;
	}
	
	protected RecommendedAppsProvider getRecommendedAppsProvider() {
	    return mRecAppsProvider;
	}
	
	/**
	 * Hook for extra extenders placed between the default and bottom ones; null adds none.
	 */
	protected List<PreferenceActivityExtender> createExtenders() {
	    return null;
	}
	
	/**
	 * Always returns a mutable list, possibly empty, which setupExtenders then extends with
	 * addAll.
	 */
	protected List<PreferenceActivityExtender> createDefaultExtenders(AppConfig appConfig) {
	    ArrayList<PreferenceActivityExtender> extenders = new ArrayList<PreferenceActivityExtender>();

	    
	    if (appConfig.usesDoubleTapToOpenSettings) {
	        extenders.add(new OpenPreferencesConfigExtender());
	    }
	    
	    if (appConfig.isClockWallpaper) {
	        extenders.add(new SmoothSecondsExtender());
	    }
	    
        return extenders;
    }
	
	/**
	 * Returns null unless push notifications are supported, in which case the list holds only the
	 * push notifications extender.
	 */
	protected List<PreferenceActivityExtender> createDefaultExtendersBottom(AppConfig appConfig) {
        List<PreferenceActivityExtender> extenders = null;
        
        if (appConfig.supportsPushNotifications) {
            extenders = new ArrayList<PreferenceActivityExtender>();
            extenders.add(new PushNotificationsExtender());
        }
        
        
        
        return extenders;
	}
	
	/**
	 * Hook for reordering the pack list; null keeps the helper's order. A non-null result must
	 * satisfy the length check in FinalPartOfCreate.
	 */
	protected int[] getCustomPackOrderIndexes() {
	    return null;
	}
	
	protected abstract AppConfig getApplicationConfig();
	
	@Override
	protected void onDestroy() {
        
        // Cancels the pending recommended apps load, stops any online sync and sends analytics
        // before the listener is unregistered.
        Propaganda.start(this);

        mScreen = null;
        themeCategory = null;
        if (mHandler2 != null) {
            mHandler2.removeCallbacks(action2);
        }
        
        if (mRecAppsProvider != null) {
            mRecAppsProvider.stopOnlineSync();
        }
        
        if (mServiceActivityHelper != null) {
            mServiceActivityHelper.dispatchAnalytics();
            mServiceActivityHelper = null;
        }
        
        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        
        super.onDestroy();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A theme selection or about screen that returns RESULT_OK closes the settings as well.
        if (requestCode == SELECT_THEME_REQUEST && resultCode == Activity.RESULT_OK) {
            finish();
        }
        if (requestCode == SELECT_ABOUT_REQUEST && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }
    
	@Override
	public void onOnlineSyncFinished(RecommendedAppsProvider.SyncResult result) {
	    // Other sync results keep the list that was already shown.
	    if (result == RecommendedAppsProvider.SyncResult.SYNC_OK_NEW_APPS_AVAILABLE) {
	        updateRecommendedApps();
	    }
	}
	
	/**
	 * Rebuilds the category from scratch on each call. It needs both mRecommendedCategory and
	 * mRecAppsProvider, which are set only when a descriptor is configured.
	 */
	private void updateRecommendedApps() {
	    mRecommendedCategory.removeAll();
	    int size = mRecAppsProvider.getAppsCount();
	    for (int i = 0; i < size; ++i) {
            RecommendedAppPreference pref = new RecommendedAppPreference(this, mRecAppsProvider.getApp(i));
            mRecommendedCategory.addPreference(pref);
        }
	}
	
    /**
     * Dispatches on the item key, opens the matching external page and records an analytics page
     * view. Keys that match no branch do nothing, and the method always reports the click as
     * handled.
     */
    public boolean onPreferenceClick(Preference preference) {
        String pageToTrack = null;
        
        if (preference.getKey().equals("pref_key_facebook_link")) {	
        	ExternalAppLauncher.openFacebookPage(this, "YOUR_FACEBOOK_PAGE_ID");
            pageToTrack = "/facebookLinkInSettings";
        } else if (preference.getKey().equals("pref_key_googleplus_link")) {
            ExternalAppLauncher.openGooglePlusPage(this, "YOUR_GOOGLE_PLUS_PAGE_ID");
            pageToTrack = "/googlePlusLinkInSettings";
        } else if (preference.getKey().equals("pref_key_twitter_link")) {
            ExternalAppLauncher.openTwitterPage(this, "examplestudio");
            pageToTrack = "/twitterLinkInSettings";
        } else if (preference.getKey().equals("pref_key_rate_app_link")) {
            ExternalAppLauncher.openAppMarketPage(this);
            markRateUsLinkClicked(this);
            // The flag is stored before the item is removed, so the item stays hidden when the
            // screen is rebuilt.
            hideRateUsPreference(preference);
            
            pageToTrack = "/rateThisAppLinkInSettings";
       } else if (preference.getKey().equals("pref_key_all_apps_link")) {
           ExternalAppLauncher.openAllSevenArtAppsMarketPage(this);
           pageToTrack = "/allOurAppsLinkInSettings";
       }
        
        if (pageToTrack != null) {
            mServiceActivityHelper.trackAnalyticsPageView(pageToTrack);
        }
        
        return true;
    }
	
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // Calls super first so that the nested screen's dialog exists. The activity background is
        // then copied into that dialog through a new drawable from its constant state, giving the
        // sub-screen, for example advanced settings, the same background.
        super.onPreferenceTreeClick(preferenceScreen, preference);

        if (preference != null) {
            if (preference instanceof PreferenceScreen) {
                if (((PreferenceScreen) preference).getDialog() != null) {

                    ((PreferenceScreen) preference).getDialog().getWindow().
                            getDecorView().setBackgroundDrawable(this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());
                }

            }
        }
        return false;
    }
    
    /**
     * Every extender is told of every change; each one decides for itself whether the key concerns
     * it.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (mExtenders != null) {
            for (int i = 0; i < mExtenders.size(); ++i) {
                PreferenceActivityExtender pa = mExtenders.valueAt(i);
                // Extenders on the advanced screen (negative keys) receive mAdvancedSettingsScreen,
                // so the index from setupExtenders is read against the same screen it was counted on.
                int index = mExtenders.keyAt(i);
                PreferenceScreen target = index < 0 ? mAdvancedSettingsScreen : getPreferenceScreen();
                // A negative key is decoded back to the start index. For example, an extender that
                // began at index 2 of the advanced screen is stored as -3 and receives 2 together
                // with mAdvancedSettingsScreen.
                pa.onPreferenceChanged(target, index < 0 ? -1 - index : index, sharedPreferences, key);
            }
        }
    }
    
	@Override
	protected void onUserLeaveHint(){
		super.onUserLeaveHint();
		
		// Leaving by Home or a similar action closes the settings unless a theme or about item
		// opened a child activity.
		if (!bOnClick) {
			finish();
		}
	}

	/**
	 * Opens the wallpaper's settings on a double tap, while double-tap-opens-settings is on.
	 */
	public static class GestureListener extends GestureDetector.SimpleOnGestureListener {

		private final Context mContext;

		/**
		 * @param context the wallpaper service
		 */
		public GestureListener(Context context) {
			// The context must be a SevenArtWallpaper, because onDoubleTap casts it.
			mContext = context;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Reads the static flag at tap time, so changing the setting takes effect without
			// rebuilding the listener; returning false leaves the tap unhandled.
			if (!ThemeGroup.mDoubleTapOpensSettings) {
				return false;
			}
			Intent intent = ((SevenArtWallpaper) mContext).createOpenPrefsIntent();
			// NEW_TASK is needed because the settings are started from a context that is not an
			// activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
			return true;
		}
	}
}
