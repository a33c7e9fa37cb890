/*
 * Builds a settings screen in code when the activity is created, then keeps it in sync with
 * preference changes. The root screen is filled in a fixed order: extender entries (default top,
 * subclass, default bottom), an optional recommended apps category, an optional social category,
 * and an About item. A RecommendedAppsProvider loads a local list first and later reports an
 * online sync through onOnlineSyncFinished, which rebuilds the recommended category. The activity
 * listens to shared preference changes from creation until onDestroy and forwards each change to
 * every extender with the screen and start position it was given. It finishes itself when a theme
 * or About activity returns RESULT_OK, and when the user leaves unless About was opened.
 */
package com.brilevan.clockwallpaperlib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.util.SparseArray;

import com.brilevan.recommendedappslib.RecommendedAppsProvider;
import com.brilevan.sevenartlib.ExternalAppLauncher;
import com.brilevan.sevenartlib.PreferenceActivityExtender;

import java.util.ArrayList;
import java.util.List;

/*
 * Abstract preference activity with the common preference features.
 * Subclasses need to provide application config.
 */
public abstract class SevenArtPreferencesActivity_ION extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener,
        RecommendedAppsProvider.OnlineSyncFinishedListener, Preference.OnPreferenceClickListener {

    public static final String KEY_FIRST_START = "pref_key_first_start";
    public static final String KEY_BILLING_FIRST_START = "pref_key_billing_first_start";
    public static final String KEY_SMOOTH_SECONDS = "pref_key_smooth_secs";
    public static final String KEY_DOUBLE_TAP_OPENS_PREFS = "pref_key_double_tap_prefs";
    /**
     * isRateAppLinkVisited tests only whether this key is present, so any stored value, even
     * false, counts as visited.
     */
    public static final String KEY_RATE_APP_LINK_VISITED = "pref_key_rate_app_visited";
    private static final String PREF_KEY_SOCIAL = "pref_key_social";
    private static final int FACEBOOK_ITEM_ORDER = 1;
    private static final int GPLUS_ITEM_ORDER = 2;
    private static final int RATE_US_ITEM_ORDER = 0;
    public static String KEY_Signature64 = "EMPTY";
	/**
	 * Static, so it is shared by every instance: onCreate sets it to false and the end of
	 * onPostCreate sets it back to true.
	 */
	public static boolean bOnPostCreate = true;	

    /**
     * Set when the About item is clicked; onUserLeaveHint finishes the activity only while this is
     * false, and only onCreate resets it.
     */
    private boolean bOnClick = false;

    /**
     * Results for either request code with RESULT_OK finish this activity in onActivityResult.
     */
    protected static final int SELECT_THEME_REQUEST = 27;
    protected static final int SELECT_ABOUT_REQUEST = 123;
    protected static final String TAG = "WallpaperSettings";

    private RecommendedAppsProvider mRecAppsProvider;
    private PreferenceCategory mRecommendedCategory;
    private ServiceBasedActivityHelper mServiceActivityHelper;
    private PreferenceScreen mAdvancedSettingsScreen;
    /**
     * Maps an encoded position to each extender: a key of zero or more is a start index on the
     * root screen, and a negative key k stands for start index -1 - k on the advanced screen.
     */
    private SparseArray<PreferenceActivityExtender> mExtenders;

    private Handler mHandle_1 = null;
    private Handler mHandle_2 = null;
    
    /**
     * Each Launch_ACTION_n posts its runnable on a new Handler for the calling thread; when it
     * runs, it removes its own pending callbacks and clears the field, and any exception, such as
     * a null field, is swallowed.
     */
    private Runnable rACTION_1 = new Runnable() {
        public void run() {
            try {
            	mHandle_1.removeCallbacks(rACTION_1);
            	mHandle_1 = null;
            } catch (Exception e) { }
        }
    };

    private Runnable rACTION_2 = new Runnable() {
        public void run() {
            try {
                mHandle_2.removeCallbacks(rACTION_2);
                mHandle_2 = null;
            } catch (Exception e) { }
        }
    };    
    
    private void Launch_ACTION_1(int interval) {
        mHandle_1 = new Handler();
        mHandle_1.postDelayed(rACTION_1, interval);
    }

    private void Launch_ACTION_2(int interval) {
        mHandle_2 = new Handler();
        mHandle_2.postDelayed(rACTION_2, interval);
    }
    
    
    /**
     * Called from onCreate. The shared preference listener is registered only after
     * setPreferenceScreen, so onSharedPreferenceChanged always finds a root screen to pass to
     * extenders.
     */
    private void FinalPartOfCreate() {
    	
        PreferenceScreen rootScreen = getPreferenceManager().createPreferenceScreen(this);
        // Keeps entries in insertion order, which is why extenders are set up first and the About
        // category is added last.
        rootScreen.setOrderingAsAdded(true);
        AppConfig config = getApplicationConfig();

        setupExtenders(rootScreen, config);
		
        if (config.recommendedAppsDescriptor != null) {
            // A resource id of zero or less falls back to the bundled default list.
            int resourceId = config.recommendedAppsDefaultResId;
            if (resourceId <= 0) {
                resourceId = R.raw.default_rec_apps;
            }

            // The local list is loaded and shown at once; the online sync starts only after the
            // category exists, because its callback rebuilds that category.
            mRecAppsProvider = new RecommendedAppsProvider(this, config.recommendedAppsDescriptor);
            mRecAppsProvider.setOnlineSyncFinishedListener(this);
            mRecAppsProvider.loadApps(resourceId);

            // The category has to be created and assigned before updateRecommendedApps, which
            // dereferences mRecommendedCategory.
            mRecommendedCategory = new PreferenceCategory(this);
            rootScreen.addPreference(mRecommendedCategory);
            mRecommendedCategory.setTitle(R.string.recommended_category_pref_title);
            updateRecommendedApps();

            mRecAppsProvider.startOnlineSync();
        }

        if (config.showSocialItemsEnabled) {
            PreferenceCategory socialCategory = new PreferenceCategory(this);
            socialCategory.setKey(PREF_KEY_SOCIAL);
            socialCategory.setTitle(R.string.social_category_title);
            rootScreen.addPreference(socialCategory);
            appendSocialItems(socialCategory);
        }

        PreferenceCategory aboutCategory = new PreferenceCategory(this);
        rootScreen.addPreference(aboutCategory);

        // The instance initializer sets the key and title; onClick marks bOnClick before launching
        // About, so the resulting user leave hint does not finish this activity.
        Preference aboutPref = new Preference(this) {
            {
                setKey("pref_key_about");
                setTitle(R.string.about_pref_title);
            }

            @Override
            protected void onClick() {
				bOnClick = true;	
                Intent aboutActivityIntent = new Intent(SevenArtPreferencesActivity_ION.this,
                        AboutActivity.class);
                startActivityForResult(aboutActivityIntent, SELECT_ABOUT_REQUEST);
            }
        };

        aboutCategory.addPreference(aboutPref);

        setPreferenceScreen(rootScreen);

        SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
		preferences.registerOnSharedPreferenceChangeListener(this);
    }

    private void appendSocialItems(PreferenceCategory category) {
        // order by the items' order weights instead of insertion order
        category.setOrderingAsAdded(false);

        // Stays null once the rate link has been visited, so the item is left out of later builds.
        Preference rateUsLinkPref = null; 
        if (!isRateAppLinkVisited(this)) {
            rateUsLinkPref = new IconPreferenceScreen(this, getResources().getDrawable(
                    R.drawable.android_market_icon)) {
                {
                    setKey("pref_key_rate_app_link");
                    // Replaces the "APP" placeholder in the title with the app name string.
                    setTitle(
                            getResources().getString(R.string.rate_app_item_title).replace("APP",
                                    getResources().getString(R.string.app_name)));
                    setSummary(R.string.rate_app_item_summary);
                    // Order 0 places the rate item before the Facebook item, which has order 1.
                    setOrder(RATE_US_ITEM_ORDER);
                }
            };
        }

        Preference facebookLinkPref = new IconPreferenceScreen(this, 
                getResources().getDrawable(R.drawable.facebook_icon)) {
                {
                    setKey("pref_key_facebook_link");
                    setTitle(R.string.facebook_item_title);
                    setSummary(R.string.facebook_item_summary);
                    setOrder(FACEBOOK_ITEM_ORDER);
                }
            };

        // Clicks go to onPreferenceClick, which tells items apart by key.
        facebookLinkPref.setOnPreferenceClickListener(this);

        if (rateUsLinkPref != null) {
            rateUsLinkPref.setOnPreferenceClickListener(this);
            category.addPreference(rateUsLinkPref);
        }
        category.addPreference(facebookLinkPref);
    }

    /**
     * Looks up the social category by its key and removes the given item from it; if the category
     * cannot be found it only logs.
     */
    private void hideRateUsPreference(Preference rateUsLinkPref) {
        PreferenceCategory socialCategory = (PreferenceCategory) getPreferenceScreen()
                .findPreference(PREF_KEY_SOCIAL);
        if (socialCategory == null) {
            Log.d(TAG, "failed to remove rate preference, social category not found");
            return;
        }

        socialCategory.removePreference(rateUsLinkPref);
    }

    public static boolean isRateAppLinkVisited(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.contains(KEY_RATE_APP_LINK_VISITED);
    }

    /**
     * commit writes synchronously, so isRateAppLinkVisited sees the key as soon as this returns.
     */
    public static void markRateUsLinkClicked(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_RATE_APP_LINK_VISITED, true);
        editor.commit();
    }

    protected int[] getCustomPackOrderIndexes() {
        return null;
    }

    protected RecommendedAppsProvider getRecommendedAppsProvider() {
        return mRecAppsProvider;
    }

    /**
     * Subclass hook; null means no custom extenders. Those returned are placed after the default
     * top extenders.
     */
    protected List<PreferenceActivityExtender> createExtenders() {
        return null;
    }

	protected abstract AppConfig getApplicationConfig();

    /**
     * Always returns a list, which may be empty, so custom and bottom extenders are normally
     * appended into this same list.
     */
    protected List<PreferenceActivityExtender> createDefaultExtenders(AppConfig config) {
        ArrayList<PreferenceActivityExtender> defaultExtenders = new ArrayList<PreferenceActivityExtender>();
        if (config.usesDoubleTapToOpenSettings) {
            defaultExtenders.add(new OpenPreferencesConfigExtender());
        }

        if (config.isClockWallpaper) {
            defaultExtenders.add(new SmoothSecondsExtender());
        }

        return defaultExtenders;
    }

    /**
     * Returns null, not an empty list, when push notifications are not supported; setupExtenders
     * checks for null.
     */
    protected List<PreferenceActivityExtender> createDefaultExtendersBottom(AppConfig config) {
        ArrayList<PreferenceActivityExtender> defaultExtenders = null;
		
		if (config.supportsPushNotifications) {
            defaultExtenders = new ArrayList<PreferenceActivityExtender>();
            defaultExtenders.add(new PushNotificationsExtender());
        }
		
        return defaultExtenders;
    }

    /**
     * Merges the extenders in the order default top, custom, default bottom, using addAll on
     * whichever list came first, then lets each one add its entries and records where they start.
     */
    private void setupExtenders(PreferenceScreen rootScreen, AppConfig config) {
        List<PreferenceActivityExtender> defaultExtenders = createDefaultExtenders(config);

        List<PreferenceActivityExtender> customExtenders = createExtenders();
        if (customExtenders != null) {
            if (defaultExtenders != null) {
                defaultExtenders.addAll(customExtenders);
            } else {
                defaultExtenders = customExtenders;
            }
        }
        // Appending extenders to the bottom
        List<PreferenceActivityExtender> BottomExtenders = null;
        BottomExtenders= createDefaultExtendersBottom(config);
        if (BottomExtenders != null) {
            if (defaultExtenders != null) {
                defaultExtenders.addAll(BottomExtenders);
            } else {
                defaultExtenders = BottomExtenders;
            }
        }
		
		if (defaultExtenders != null) {
            int index;
            mAdvancedSettingsScreen = null;
            PreferenceScreen target;
            // Taken once, before any extender adds entries; with the new screen passed from
            // FinalPartOfCreate the count is 0, so isEmpty is true and the advanced branch below
            // is not taken for that call.
            boolean isEmpty = (rootScreen.getPreferenceCount() == 0);
            for (PreferenceActivityExtender extender : defaultExtenders) {
                // Null entries in a returned list are skipped and get no slot in mExtenders.
                if (extender == null) {
                    continue;
                }

                // place advanced settings inside a dedicated screen
                if (extender.isAdvancedSetting() && !isEmpty && !config.forceNoAdvancedCategory) {
                    if (mAdvancedSettingsScreen == null) {
                        mAdvancedSettingsScreen = getPreferenceManager().
                                createPreferenceScreen(this);
                        mAdvancedSettingsScreen.setTitle(R.string.advanced_settings_pref_title);
                    }
                    target = mAdvancedSettingsScreen;
                } else {
                    target = rootScreen;
                }

                // Read before buildPreferenceList, so it is the position of the extender's first
                // entry.
                index = target.getPreferenceCount();
                extender.buildPreferenceList(target);
                // Created only on the first non-null extender, so mExtenders stays null if there
                // are none.
                if (mExtenders == null) {
                    mExtenders = new SparseArray<PreferenceActivityExtender>(defaultExtenders.size());
                }
                // The key is the target screen's preference count before the extender adds its
                // entries, so it is the position of the extender's first entry. For example, if
                // the target already holds 3 preferences, the extender's entries start at index 3
                // and it is stored under key 3. On the advanced screen the key is -1 - index, so it
                // cannot collide with a root screen extender's.
                mExtenders.append(target == rootScreen ? index : -1 - index, extender);
            }
            // Added after every extender has built its entries, so the advanced screen follows
            // them on the root screen.
            if (mAdvancedSettingsScreen != null) {
                rootScreen.addPreference(mAdvancedSettingsScreen);
            }
        }
    }

    /**
     * The two checks are independent; a RESULT_OK from either request finishes the activity, and
     * other results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SELECT_THEME_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
        }
        if (requestCode == SELECT_ABOUT_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                finish();
            }
        }		
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Both flags are reset before building the screen; bOnPostCreate stays false until
        // onPostCreate completes.
        super.onCreate(savedInstanceState);	
		bOnClick = false;
		bOnPostCreate = false;
        FinalPartOfCreate();		
    }

    @Override
    protected void onDestroy() {
		
		// Stops the provider's online sync, so no sync callback should arrive after the activity
		// has gone.
		if (mRecAppsProvider != null) {
			mRecAppsProvider.stopOnlineSync();
		}
		
        if (mServiceActivityHelper != null) {
            mServiceActivityHelper.dispatchAnalytics();
            mServiceActivityHelper = null;
        }		
		
		// Pairs with the registration in FinalPartOfCreate and runs before super.onDestroy.
		SharedPreferences preferences = getPreferenceManager().getSharedPreferences();
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		
        super.onDestroy();
    }

    /**
     * Only a sync that reports new apps rebuilds the category; every other result leaves the
     * locally loaded list in place.
     */
    public void onOnlineSyncFinished(RecommendedAppsProvider.SyncResult mResult) {
        if (mResult == RecommendedAppsProvider.SyncResult.SYNC_OK_NEW_APPS_AVAILABLE) {
            updateRecommendedApps();
        }
    }

    /**
     * After the standard post-create work, posts two list selections on the main thread: item 1
     * after 100 ms, then item 0 after 166 ms, so the list ends up on its first item. The static
     * flag is set to true before either selection has run.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
		onContentChanged();
		
        Handler handler = new Handler();
		
        handler.postDelayed(new Runnable() {
            public void run() {
                getListView().setSelection(1);
            }
        }, 100);
		
        handler.postDelayed(new Runnable() {
            public void run() {
                getListView().setSelection(0);
            }
        }, 166); 

		bOnPostCreate = true;	
    }

    /**
     * Matches the clicked item's key to an external page launch and an analytics action name. The
     * page view is tracked only when a key matched and a service helper is present. It returns
     * true in every case, so the click counts as handled.
     */
    public boolean onPreferenceClick(Preference preference) {
        String action = null;
		
        if (preference.getKey().equals("pref_key_facebook_link")) {
            ExternalAppLauncher.openFacebookPage(this, "100000000000");
            action = "/facebookLinkInSettings";
        } else if (preference.getKey().equals("pref_key_googleplus_link")) {
            ExternalAppLauncher.openGooglePlusPage(this, "100000000000000000000");
            action = "/googlePlusLinkInSettings";
        } else if (preference.getKey().equals("pref_key_twitter_link")) {
            ExternalAppLauncher.openTwitterPage(this, "examplestudio");
            action = "/twitterLinkInSettings";
        } else if (preference.getKey().equals("pref_key_rate_app_link")) {
            ExternalAppLauncher.openAppMarketPage(this);
            markRateUsLinkClicked(this);
            hideRateUsPreference(preference);
            action = "/rateThisAppLinkInSettings";
        } else if (preference.getKey().equals("pref_key_all_apps_link")) {
            ExternalAppLauncher.openAllSevenArtAppsMarketPage(this);
            action = "/allOurAppsLinkInSettings";
        }

        if (action != null && mServiceActivityHelper != null) {
            mServiceActivityHelper.trackAnalyticsPageView(action);
        }

        return true;
    }

    /**
     * Lets the superclass handle the click first. If the item is a nested screen with an open
     * dialog, the dialog gets a new drawable from the activity background's constant state, so the
     * two windows do not share one drawable instance. It returns false whatever happens.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        super.onPreferenceTreeClick(preferenceScreen, preference);

        if (preference != null) {
            if (preference instanceof PreferenceScreen) {
                if (((PreferenceScreen) preference).getDialog() != null) {
                    Dialog mDialog = ((PreferenceScreen) preference).getDialog();
                    Drawable mBackGround = getWindow().getDecorView().getBackground();
                    mDialog.getWindow().getDecorView().setBackgroundDrawable(mBackGround
                            .getConstantState().newDrawable());
                }
            }
        }
        return false;
    }

    /**
     * Decodes each key recorded in setupExtenders. For example, key 3 passes the root screen and
     * index 3, while key -3 passes the advanced screen and index 2. Every extender is called for
     * every change, whatever the key.
     */
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if (mExtenders != null) {
            for (int i = 0; i < mExtenders.size(); i++) {
                PreferenceActivityExtender extender = mExtenders.valueAt(i);
                // Each extender gets back the start position recorded in setupExtenders, together
                // with the screen it was placed on (negative keys: the advanced screen).
                int index = mExtenders.keyAt(i);
                extender.onPreferenceChanged(index < 0 ? mAdvancedSettingsScreen
                        : getPreferenceScreen(), index < 0 ? -1 - index : index, preferences, key);
            }
        }
    }
	
	/**
	 * Finishes the activity when the user leaves it, unless About was opened during this
	 * instance's lifetime.
	 */
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		if (bOnClick == false) { finish(); }
	}

    /**
     * Clears the category and adds one item for each app the provider currently holds, in provider
     * order; a count of zero leaves the category empty.
     */
    private void updateRecommendedApps() {
        mRecommendedCategory.removeAll();
        int count = mRecAppsProvider.getAppsCount();
        for (int i = 0; i < count; i++) {
            RecommendedAppPreference app = new RecommendedAppPreference(this,
                    mRecAppsProvider.getApp(i));
            mRecommendedCategory.addPreference(app);
        }
    }

    protected boolean isExpectingServiceWithNoRegisteredPacks() {
        return false;
    }

    /**
     * Simple object with the basic application configuration used when building the
     * preferences.
     */
    public static class AppConfig {
        /**
         * Default configuration values; subclasses return an instance from getApplicationConfig,
         * and FinalPartOfCreate and the extender factories read its fields.
         */
        public String keySignature64 = "EMPTY";		
        
        /**
         * Optional raw resource id with the default recommended apps; R.raw.default_rec_apps
         * is used when not positive.
         */
        public int recommendedAppsDefaultResId = 0;

        /**
         * Optional descriptor of the recommended apps. When null no recommended apps category
         * is shown.
         */
        public String recommendedAppsDescriptor = null;

        /**
         * Whether the app is a clock wallpaper and thus has a smooth seconds preference entry
         */
        public boolean isClockWallpaper = false;

        /**
         * Whether the preference for opening the settings with a double tap is shown
         */
        public boolean usesDoubleTapToOpenSettings = true;

        /**
         * If true then the app does not create a dedicated advanced settings category
         */
        public boolean forceNoAdvancedCategory = false;

        /**
         * Whether the app supports push notifications.
         */
        public boolean supportsPushNotifications = false;

        /**
         * Defines whether the social items are shown in the preferences list.
         */
        public boolean showSocialItemsEnabled = true;
		
        /**
         * Whether the image picker is enabled.
         */
        public boolean showImagePicker = false;
    }
}
