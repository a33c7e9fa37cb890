/*
 * Builds ACTION_VIEW intents for Facebook, Google+ and Twitter pages and Google Play market pages,
 * and starts them. Page ids are appended unencoded to fixed URI prefixes. Facebook tries the
 * native fb scheme first and, when no activity handles it, retries with the mobile web address.
 * Google+ and Twitter failures are only logged, while the market methods let
 * ActivityNotFoundException reach the caller.
 */
package com.brilevan.sevenartlib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/** Provides a set of static method to quickly open various pages from apps like
 *  facebook, google plus, twitter, google play */
@SuppressWarnings("unused")
public class ExternalAppLauncher {


    // note: pageId can be both the numeric id or a nickname
    public static final String FACEBOOK_PAGE_7ART_ID = "100000000001";
    /**
     * Page ids used with the open methods below.
     */
    public static final String GOOGLE_PLUS_PAGE_7ART_ID = "100000000000000000001";
    public static final String TWITTER_PAGE_7ART_ID = "examplestudio";

    private static final String TAG = "ExternalAppLauncher";

    /* facebook */
    private static final String NATIVE_FB_PAGE_URI = "fb://page/";
    /**
     * Web fallback used when the native Facebook scheme cannot be handled.
     */
    private static final String MOBILE_FB_PAGE_URI = "http://touch.facebook.com/pages/x/";

    private static final String GOOGLE_PLUS_PAGE_URI = "https://plus.google.com/";
    private static final String TWITTER_PAGE_URI = "https://twitter.com/";

    /**
     * market URIs are handled by the Google Play app; the package name is appended after id=.
     */
    private static final String MARKET_APP_PAGE_URI = "market://details?id=";
    /**
     * Market search by publisher name.
     */
    private static final String ALL_7ART_APPS_URI = "market://search?q=pub:Example Studio";


    public static Intent createFacebookPageIntent(String pageId, boolean useNative) {

        String uri = useNative? NATIVE_FB_PAGE_URI : MOBILE_FB_PAGE_URI;
        uri += pageId;
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    public static Intent createGooglePlusPageIntent(String pageId) {

        String uri = GOOGLE_PLUS_PAGE_URI + pageId;
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    public static Intent createMarketAppPageIntent(String packageName) {

        String uri = MARKET_APP_PAGE_URI + packageName;
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    public static Intent createTwitterPageIntent(String pageId) {
        String uri = TWITTER_PAGE_URI + pageId;
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    public static void openAllSevenArtAppsMarketPage(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ALL_7ART_APPS_URI));
        context.startActivity(intent);
    }

    public static void openAppMarketPage(Context context) {
        // Opens the calling app's own store page.
        Intent intent = createMarketAppPageIntent(context.getPackageName());
        context.startActivity(intent);
    }

    public static void openAppMarketPage(Context context, String packageName) {
        Intent intent = createMarketAppPageIntent(packageName);
        context.startActivity(intent);
    }

    public static void openFacebookPage(Context context, String pageNickname) {

        Intent intent;
        try {
            intent = createFacebookPageIntent(pageNickname, true);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No activity handles the fb scheme, so the browser address is tried; a failure there
            // is not caught.
            Log.d(TAG, "failed to open page in facebook app, opening in browser...");
            intent = createFacebookPageIntent(pageNickname, false);
            context.startActivity(intent);
        }
    }

    public static void openGooglePlusPage(Context context, String pageId) {
        try {
            Intent intent = createGooglePlusPageIntent(pageId);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The failure is only logged; the caller is not told.
            Log.d(TAG, "failed to open google+ page!");
        }
    }

    public static void openTwitterPage(Context context, String pageId) {
        try {
            Intent intent = createTwitterPageIntent(pageId);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "failed to open twitter page!");
        }
    }

}
