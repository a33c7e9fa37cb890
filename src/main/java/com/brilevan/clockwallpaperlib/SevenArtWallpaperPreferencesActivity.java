/*
 * Builds the settings screen in code and keeps it in step with shared preferences. onCreate adds
 * sections in a fixed order: theme packs with more than one theme, extension categories from
 * subclasses, social links, recommended apps and an about entry. Clicks on link preferences open
 * external pages and report a path to analytics, and shared-preference changes are forwarded to
 * each extension together with the category it filled. Subclasses choose the recommended-apps key
 * and count and may add extra categories or hide the social links.
 */
package com.brilevan.clockwallpaperlib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.brilevan.recommendedapps.RecommendedAppsListener;
import com.brilevan.recommendedapps.RecommendedAppsManager;
import com.brilevan.recommendedapps.SyncResult;
import com.brilevan.sevenartlib.ExternalLinks;
import com.brilevan.sevenartlib.PreferencesExtension;
import com.brilevan.sevenartlib.ThemePack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class SevenArtWallpaperPreferencesActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener,
        RecommendedAppsListener {

    /**
     * Maps each PreferencesExtension to the category it populated; it stays null when no extension
     * categories exist, which onSharedPreferenceChanged checks for.
     */
    private Map categoryMap;

    /**
     * Created only when getRecommendedAppsKey returns non-null, so this field and
     * recommendedCategory may stay null.
     */
    private RecommendedAppsManager recommendedApps;
    
    private PreferenceCategory recommendedCategory;
    
    /**
     * Stores the flag that isRateAppVisited checks; commit writes it synchronously.
     */
    public static void markRateAppVisited(Context context) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context)
        .edit();
        editor.putBoolean("pref_key_rate_app_visited", true);
        editor.commit();
    }
    
    /**
     * Once the rate link has been visited, turns the given preference into the all-apps link by
     * giving it the key onPreferenceClick handles for that, with a matching title and summary;
     * before that the preference is left as built.
     */
    private void setupAllAppsLink(Preference item) {
        if (!isRateAppVisited(this)) return;
        item.setKey("pref_key_all_apps_link");
        item.setTitle(R.string.android_market_apps_item_title);
        item.setSummary(R.string.android_market_apps_item_summary);
    }
    
    private void addSocialLinks(PreferenceCategory socialCategory) {
        // The market preference goes through setupAllAppsLink, so a user who already visited the
        // rate link sees the all-apps link in its place.
        final Preference androidMarketPref = new MarketLinkPreference(this, this, getResources().getDrawable(R.drawable.android_market_icon));
        setupAllAppsLink(androidMarketPref);
        final Preference facebookPref = new FacebookLinkPreference(this, this,
                getResources().getDrawable(R.drawable.facebook_icon));
        final Preference twitterPref = new TwitterLinkPreference(this, this,
                getResources().getDrawable(R.drawable.twitter_icon));
        final Preference googlePlusPref = new GooglePlusLinkPreference(this, this,
                getResources().getDrawable(R.drawable.google_plus_icon));
        
        // This activity handles all four clicks and tells them apart by key in onPreferenceClick.
        androidMarketPref.setOnPreferenceClickListener(this);
        facebookPref.setOnPreferenceClickListener(this);
        twitterPref.setOnPreferenceClickListener(this);
        googlePlusPref.setOnPreferenceClickListener(this);

        socialCategory.addPreference(androidMarketPref);
        socialCategory.addPreference(facebookPref);
        socialCategory.addPreference(twitterPref);
        socialCategory.addPreference(googlePlusPref);
    }
    
    public static boolean isRateAppVisited(Context context) {
        final SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Only checks that the key exists, so any stored value, not just true, counts as visited.
        return appPreferences.contains("pref_key_rate_app_visited");
    }
    
    private void populateRecommendedApps() {
        // Clears the category first, so repeated calls after a sync replace the list instead of
        // appending duplicates.
        recommendedCategory.removeAll();
        final int appsCount = recommendedApps.getAppCount();
        for (int i = 0; i< appsCount; i++) {
            final RecommendedAppPreference appPref = new RecommendedAppPreference(this, recommendedApps.getApp(i));
            recommendedCategory.addPreference(appPref); 
        }
    }
    
    /**
     * @see com.brilevan.recommendedapps.RecommendedAppsListener#onSyncFinished(com.brilevan.recommendedapps.SyncResult)
     */
    @Override
    public void onSyncFinished(SyncResult syncResult) {
        // Other sync results leave the list as it is.
        if (syncResult == SyncResult.SYNC_OK_NEW_APPS_AVAILABLE) {
            populateRecommendedApps();
        }
    }

    /**
     * Returning null leaves out the recommended-apps section entirely.
     */
    protected abstract String getRecommendedAppsKey();
    
    protected abstract int getRecommendedAppsCount();
    
    public boolean shouldShowSocialLinks() {
        return true;
    }
    
    /**
     * The default null adds no extension categories; null entries in a returned list are skipped.
     */
    protected List getExtraCategories() {
        return null;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored.
        if (requestCode == 27) {
            // finish if activity was successful (finished "Ok"),
            // if cancelled (pressed Back) continue
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        final com.google.android.apps.analytics.i tracker = com.google.android.apps.analytics.i.a();
        // reports the settings screen to analytics
        tracker.a("/settingsScreen");
        
        final PreferenceScreen prefScr = getPreferenceManager().createPreferenceScreen(this);
        // Keeps the sections in the order they are added below rather than sorting them.
        prefScr.setOrderingAsAdded(true);
        
        final List<ThemePack> packs = SevenArtWallpaper.getThemePacks();
        if (packs != null && !packs.isEmpty()) {
            PreferenceCategory packsCategory = null;
            for (ThemePack pack : packs) {
                // Packs with one theme or none get no entry, and the category is created lazily so
                // it appears only if at least one pack qualifies.
                if (pack.getThemeCount() <= 1) continue;
                if (packsCategory == null) {
                    packsCategory = new PreferenceCategory(this);
                    packsCategory.setTitle(R.string.theme_category_pref_title);
                    prefScr.addPreference(packsCategory);
                }
                final ThemePackPreference packPref = new ThemePackPreference(this, this, pack);
                packsCategory.addPreference(packPref);
            }
        }
        
        final List<PreferencesExtension> categories = getExtraCategories();
        if (categories != null) {
            for (PreferencesExtension category : categories) {
                if (category == null) continue;
                final PreferenceCategory prefCategory = new PreferenceCategory(this);
                // The category is put on the screen before populate runs, so the preferences the
                // extension adds join a category that is already in the hierarchy.
                prefScr.addPreference(prefCategory);
                category.populate(prefCategory);
                if (categoryMap ==null) {
                    categoryMap = new HashMap();
                }
                categoryMap.put(category, prefCategory); 
            }
        }

        if (shouldShowSocialLinks()) {
            final PreferenceCategory socialCategory = new PreferenceCategory(this);
            socialCategory.setTitle(R.string.social_category_title);
            prefScr.addPreference(socialCategory);
            addSocialLinks(socialCategory);
        }

        final String recommendedAppsKey = getRecommendedAppsKey();
        if (recommendedAppsKey != null) {
            int appsCount = getRecommendedAppsCount();
            if (appsCount <= 0) appsCount = R.raw.default_rec_apps;  
            // The listener is set before startSync so that onSyncFinished can receive the result.
            recommendedApps = new RecommendedAppsManager(this, recommendedAppsKey);
            recommendedApps.setListener(this);
            recommendedApps.setDefaultApps(appsCount);
            recommendedCategory = new PreferenceCategory(this);
            prefScr.addPreference(recommendedCategory);
            recommendedCategory.setTitle(R.string.recommended_category_pref_title);
            // Fills the section from the manager's current apps before the sync starts;
            // onSyncFinished refills it if new apps arrive.
            populateRecommendedApps();
            recommendedApps.startSync();
        }
        
        final PreferenceCategory debugCategory = new PreferenceCategory(this);
        prefScr.addPreference(debugCategory);
        // The last category has no title and holds only the about entry.
        debugCategory.addPreference(new AboutPreference(this, this));
        
        setPreferenceScreen(prefScr);
        
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Paired with the unregister call in onDestroy.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPrefs.unregisterOnSharedPreferenceChangeListener(this);
        
        if (recommendedApps != null) {
            recommendedApps.release();
        }
        
        final com.google.android.apps.analytics.i tracker = com.google.android.apps.analytics.i.a();
        tracker.b();
        
        super.onDestroy();
    }

    /**
     * @see android.preference.Preference.OnPreferenceClickListener#onPreferenceClick(android.preference.Preference)
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String analyticsPath = null;
        // Dispatch is by key: a preference with an unmatched key opens nothing and is not tracked,
        // and the method returns true in every branch.
        if (preference.getKey().equals("pref_key_facebook_link")) {
            ExternalLinks.openFacebookPage(this, "100000000001");
            analyticsPath = "/facebookLinkInSettings";
        } else if (preference.getKey().equals("pref_key_googleplus_link")) {
            ExternalLinks.openGooglePlusPage(this, "100000000000000000001");
            analyticsPath = "/googlePlusLinkInSettings";
        } else if (preference.getKey().equals("pref_key_twitter_link")) {
            ExternalLinks.openTwitterPage(this, "examplestudio");
            analyticsPath = "/twitterLinkInSettings";
        } else if (preference.getKey().equals("pref_key_rate_app_link")) {
            ExternalLinks.openRateApp(this);
            analyticsPath = "/rateThisAppLinkInSettings";
            // After the rate page opens, the flag is stored and the same preference is switched to
            // the all-apps link at once, so its next click takes the last branch.
            markRateAppVisited(this);
            setupAllAppsLink(preference);
        } else if (preference.getKey().equals("pref_key_all_apps_link")) {
            ExternalLinks.openAllApps(this);
            analyticsPath = "/allOurAppsLinkInSettings";
        }
        if (analyticsPath != null) {
            final com.google.android.apps.analytics.i tracker = com.google.android.apps.analytics.i.a();
            tracker.a(analyticsPath);
        }
        return true;
    }

    /**
     * @see android.content.SharedPreferences.
     * OnSharedPreferenceChangeListener#onSharedPreferenceChanged
     * (android.content.SharedPreferences, java.lang.String)
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (categoryMap != null) {
            // Every registered extension hears every key change and must filter keys itself; each
            // receives the category it populated.
            Set entrySet = categoryMap.entrySet();
            for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
                Map.Entry category = (Map.Entry) iterator.next();
                PreferencesExtension listener = (PreferencesExtension) category.getKey();
                listener.onPreferenceChanged((PreferenceCategory) category.getValue(),
                        sharedPreferences, key);
            }
        }
    }
}
