/*
 * Reads and updates ad settings kept in the app's default SharedPreferences, deciding which
 * providers and formats to use and when an ad may be shown. Country and format lists are stored as
 * colon-separated strings, which getStringArray splits into arrays, and country checks compare the
 * stored "locale" value against those arrays. Many methods also write: getBellemexFormats rotates
 * the stored format order, getCurrentAdFormats moves a provider index through 1 to 10, and the
 * timing checks write timestamps or counters back, so each call changes what the next call
 * returns. isTimeToShowFullscreen combines the splash interval, a minutes-based force display and
 * a frequency counter into one decision.
 */
package com.ralnovio.battleshipsworld.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ralnovio.battleshipsworld.AppConstants;
import com.ralnovio.battleshipsworld.R;
import com.ralnovio.battleshipsworld.utils.DateHandler;
import com.ralnovio.battleshipsworld.utils.UiUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * All members are static and no mutable fields exist, so every counter and timestamp lives in the
 * default SharedPreferences, and calls from any screen read and advance the same values.
 */
public class AdManagerConfig {

    /**
     * Provider names are compared, ignoring case, against the test_adprovider preference, and are
     * also the entries returned by getAllAdBannerFormatList.
     */
    public static final String BELLEMEX_PROVIDER = "bellemex";
    public static final String GOOGLE_PROVIDER = "google";
    public static final String FACEBOOK_PROVIDER = "facebook";

    /**
     * Format ids are the tokens of the stored colon lists; getFormatSid maps five of the Bellemex
     * ones to string resources.
     */
    public static final String BELLEMEX_PANORAMA_FORMAT = "bellemex_p";
    public static final String BELLEMEX_TAKEOVER_FORMAT = "bellemex_t";
    public static final String BELLEMEX_INTERSTITIAL_FORMAT = "bellemex_i";
    public static final String BELLEMEX_TAB_FORMAT = "bellemex_tl";
    public static final String BELLEMEX_TAB_INTERSTITIAL_FORMAT = "bellemex_ti";
    public static final String BELLEMEX_TAB_HALFSCREEN_FORMAT = "bellemex_th";

    public static final String FACEBOOK_INTERSTITIAL_FORMAT = "facebook_i";
    public static final String GOOGLE_INTERSTITIAL_FORMAT = "google_i";
    public static final String GOOGLE_MREC_FORMAT = "google_mr";

    /**
     * Seed order used only when neither ws_formats nor ws_formats_phone is stored.
     */
    private static final String DEFAULT_BELLEMEX_FORMATS = BELLEMEX_INTERSTITIAL_FORMAT + ":" + BELLEMEX_TAKEOVER_FORMAT;
    public enum AdProvider { BELLEMEX, GOOGLE };
    /**
     * Bellemex country list used when ws_country is unset; isWsCountry matches entries exactly and
     * with case, so "se" would not match "SE".
     */
    private static final String DEFAULT_WS_COUNTRIES = "SE:DK:FI:FR:NO:GB:UK:DE:IS";

    private static final String DEFAULT_PROVIDER = GOOGLE_PROVIDER;
    private static final String LOG_TAG = "AdManagerConfig";

    /**
     * Both default mix countries are also in the default Bellemex list, so with defaults every mix
     * country is also a Bellemex country.
     */
    private static final String DEFAULT_MIX_COUNTRIES = "FR:IS";

    /**
     * Returns null for any format that has no sid here, including bellemex_tl and all Google and
     * Facebook formats. ws_test_mode selects the test sid for each format.
     */
    public static String getFormatSid(final Activity activity, String format) {
        String sid = null;

        // The flag defaults to false, so the production sid for each format is returned unless
        // ws_test_mode is stored as true.
        boolean wsTestMode = PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext()).getBoolean("ws_test_mode", false);
        if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "testmode: "+wsTestMode+" format: "+format);
        // format must not be null, since equals is called on it, and this match is case-sensitive,
        // unlike isFullscreenFormat.
        if (format.equals(BELLEMEX_PANORAMA_FORMAT)) {
            sid = wsTestMode ? activity.getString(R.string.ws_panorama_test_sid) : activity.getString(R.string.ws_panorama_sid);
        } else if (format.equals(BELLEMEX_TAKEOVER_FORMAT)) {
            sid = wsTestMode ? activity.getString(R.string.ws_takeover_test_sid) : activity.getString(R.string.ws_takeover_sid);
        } else if (format.equals(BELLEMEX_INTERSTITIAL_FORMAT)) {
            sid = wsTestMode ? activity.getString(R.string.ws_interstitial_test_sid) : activity.getString(R.string.ws_interstitial_sid);
        } else if (format.equals(BELLEMEX_TAB_INTERSTITIAL_FORMAT)) {
            sid = wsTestMode ? activity.getString(R.string.ws_tab_interstitial_test_sid) : activity.getString(R.string.ws_tab_interstitial_sid);
        } else if (format.equals(BELLEMEX_TAB_HALFSCREEN_FORMAT)) {
            sid = wsTestMode ? activity.getString(R.string.ws_tab_halfscreen_test_sid) : activity.getString(R.string.ws_tab_halfscreen_sid);
        }

        return sid;
    }

    /**
     * Resets the counter that needToRemoveBanner, updateBannerCounter and isBannerLimitReached all
     * share; commit writes synchronously before returning.
     */
    public static void resetBannerCounter(final Context context) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("adbanner_display_counter", 0);
        editor.commit();
    }

    /**
     * Besides the counter, stamps last_force_display with the current time, so each call,
     * including the reset to 0 after a fullscreen is allowed, restarts the force-display minutes
     * window that isTimeToShowFullscreen checks.
     */
    public static void saveFrequencyCounter(final Context context, int counter) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("ad_frequency_counter", counter);
        editor.putLong("last_force_display", System.currentTimeMillis());
        editor.commit();
    }

    // Stores the formats rotated by one, so the first format moves to the end
    private static void saveBellemexFormats(Context context, String[] formats) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        final StringBuilder sbFormats = new StringBuilder();

        // Example: ["a","b","c"] appends "b:" and "c:" and then "a", storing "b:c:a". With a
        // single format the loop body never runs and that format is stored unchanged.
        for (int i=1; i < formats.length; i++) sbFormats.append(formats[i]).append(":");
        sbFormats.append(formats[0]);

        editor.putString("ws_formats", sbFormats.toString());
        editor.commit();

        if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "getBellemexFormatPhone "+sbFormats);
    }

    /**
     * key names a per-banner timestamp and a missing key reads as 0L. When
     * DateHandler.hasSecondsElapsed(lastTime, banner_fetch_sec) is true, the current time is
     * stored under key and true is returned, so the next true needs another full interval; a false
     * result writes nothing.
     */
    public static boolean isTimeToRefetchBanner(Context context, final String key) {
        final long lastTime = PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0L);
        final int timeToFetch = PreferenceManager.getDefaultSharedPreferences(context).getInt("banner_fetch_sec", 60);

        if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "isTimeToRefetchAdBanner "+key+": "+lastTime+" "+timeToFetch);

        if (DateHandler.hasSecondsElapsed(lastTime, timeToFetch)) {
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putLong(key, System.currentTimeMillis());
            editor.commit();
            if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "it is Time To Refetch AdBanner");
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks run in order. firstCall must be true, then isTimeToRefetchSplash must pass, and that
     * call stores a new adSplashRefresh time when it passes. So a call that gets past the splash
     * check but ends false below has still used up the splash interval.
     */
    public static boolean isTimeToShowFullscreen(Context context, boolean firstCall) {
        if (firstCall==false) return false;
        if (isTimeToRefetchSplash(context)==false) {
            if (AppConstants.DEBUG_ENABLED) UiUtils.showMessage(context, "not isTimeToRefetchAdFullscreen");
            return false;
        }

        if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "firsttime call "+firstCall);

        if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "isTimeToShowFullscreenAd");
        // When the force-display minutes have passed since last_force_display, the time is
        // restamped and true is returned without touching ad_frequency_counter.
        long lastForceDisplay = PreferenceManager.getDefaultSharedPreferences(context).getLong("last_force_display", 0);
        int timeInMinutesToUpdate = getForceDisplayMinutes(context);

        if (DateHandler.hasMinutesElapsed(lastForceDisplay, timeInMinutesToUpdate)) {
            if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "timeInMinutesToUpdate: "+timeInMinutesToUpdate);
            updateLastForceDisplay(context);
            return true;
        } else {
            // Otherwise the stored counter plus one is compared with the frequency. With frequency
            // 2: stored 0 becomes 1, is saved and the result is false; on the next call 2 >= 2, so
            // 0 is saved and the result is true. Both saves go through saveFrequencyCounter, which
            // also restamps last_force_display, so on this path the minutes window restarts on
            // every counted call.
            int counter = PreferenceManager.getDefaultSharedPreferences(context).getInt("ad_frequency_counter", 0)+1;
            if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "counter: "+counter);
            int fullscreenFrequency = getFullscreenFrequency(context);
            if (counter >= fullscreenFrequency) {
                if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "refresh counter: "+counter+", limit:"+fullscreenFrequency);
                saveFrequencyCounter(context, 0);
                return true;
            } else {
                saveFrequencyCounter(context, counter);
            }
        }

        return false;
    }

    /**
     * Only the Bellemex interstitial and takeover formats count as fullscreen, and the match
     * ignores case.
     */
    private static boolean isFullscreenFormat(String format) {
        if (format.equalsIgnoreCase(BELLEMEX_INTERSTITIAL_FORMAT) ||
                format.equalsIgnoreCase(BELLEMEX_TAKEOVER_FORMAT)
                ) return true;
        return false;
    }

    /**
     * Splits on ':' (escaped for the regex). Java's split drops trailing empty strings, so "a:b:"
     * gives [a, b], while an empty string gives one element [""], which matches no country code in
     * the contains checks.
     */
    private static String[] getStringArray(Context context, final String key, final String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue).split("\\:");
    }

    /**
     * index must lie within the split list. With the default "google" only index 0 exists, and a
     * larger index throws ArrayIndexOutOfBoundsException.
     */
    public static String getBannerProvider(Context context, int index) {
        return getStringArray(context, "android_other_banner_providers", GOOGLE_PROVIDER)[index];
    }

    /**
     * Uses its own timestamp key adSplashRefresh and fullscreen_fetch_sec, which defaults to 60.
     * The current time is written only when the interval has elapsed, so repeated calls inside the
     * interval all return false.
     */
    public static boolean isTimeToRefetchSplash(Context context) {
        final long lastTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("adSplashRefresh", 0);
        final int timeToFetch = PreferenceManager.getDefaultSharedPreferences(context).getInt("fullscreen_fetch_sec", 60);

        if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "lastTime "+lastTime);
        if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "time "+timeToFetch);

        if (DateHandler.hasSecondsElapsed(lastTime, timeToFetch)) {
            final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            editor.putLong("adSplashRefresh", System.currentTimeMillis());
            editor.commit();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads ws_country on each call, so a changed stored list takes effect on the next check.
     */
    public static boolean isWsCountry(Context context, String country) {
        return Arrays.asList(getWsCountries(context)).contains(country);
    }

    /**
     * Does nothing and returns false while removedelay is true. Otherwise each call counts one
     * step toward delay_frequency, which defaults to 3.
     */
    public static boolean isTimeToShowDelay(Context context) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("removedelay", false)==false) {
            int lastTime = PreferenceManager.getDefaultSharedPreferences(context).getInt("delay_frequency_last", 0);
            int interval = PreferenceManager.getDefaultSharedPreferences(context).getInt("delay_frequency", 3);
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

            if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "isTimeToShowDelay");
            if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "lastTime "+lastTime);

            // The incremented count is committed before the comparison, so every call advances it,
            // including calls that return false. With the default 3 the results run false, false,
            // true, and then the cycle repeats.
            editor.putInt("delay_frequency_last", ++lastTime);
            editor.commit();

            // On a match the count is stored as 0 so the next cycle starts again from one.
            if (lastTime==interval) {
                editor.putInt("delay_frequency_last", 0);
                editor.commit();
                return true;
            }
        }

        return false;
    }

    /**
     * Reads ws_mix_country on each call; the match is exact and case-sensitive.
     */
    public static boolean isMixCountry(Context context, String country) {
        return Arrays.asList(getMixCountries(context)).contains(country);
    }

    /**
     * Handles indexes 1 to 10, the range getAllAdFormatList loops over. Each index reads
     * android_ad_formats_N, and an unset key defaults to "", which splits to [""].
     */
    public static String[] getAdFormatsByIndex(Context context, int current_index) {
        String providerFormats = null;

        switch(current_index) {
            case 10:
                providerFormats = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_10", "");
                break;

            case 9:
                providerFormats = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_9", "");
                break;

            case 8:
                providerFormats = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_8", "");
                break;

            case 7:
                providerFormats = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_7", "");
                break;

            case 6:
                providerFormats = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_6", "");
                break;

            case 5:
                providerFormats = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_5", "");
                break;

            case 4:
                providerFormats = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_4", "");
                break;

            case 3:
                providerFormats = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_3", "");
                break;

            case 2:
                providerFormats = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_2", "");
                break;

            case 1:
                providerFormats = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_1", "");
                break;
        }

        return providerFormats.split("\\:");
    }

    public static int getFullscreenFrequency(Context context) {
        // locale falls back to "XX", which is not in the default Bellemex list, so an unset
        // locale uses the other-country value.
        final String country = PreferenceManager.getDefaultSharedPreferences(context).getString("locale", "XX");
        boolean isWsCountry = isWsCountry(context, country);

        if (isWsCountry) {
            // Both branches default to 2, so with nothing stored the country makes no difference;
            // only stored values set a different frequency for each group.
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("ws_country_ad_frequency", 2);
        } else {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("other_country_ad_frequency", 2);
        }
    }

    /**
     * The stored list ws_mix_country_banner defaults to "", so no country is a mix-banner country
     * until that key is stored.
     */
    public static boolean isMixCountryBanner(Context context, String country) {
        return Arrays.asList(getMixCountryBannerList(context)).contains(country);
    }

    /**
     * Chooses between two stored minute values by the same locale check as getFullscreenFrequency;
     * both default to 5.
     */
    public static int getForceDisplayMinutes(Context context) {
        final String country = PreferenceManager.getDefaultSharedPreferences(context).getString("locale", "XX");
        boolean isWsCountry = isWsCountry(context, country);

        if (isWsCountry) {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("ws_country_force_display_min", 5);
        } else {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt("other_country_force_display_min", 5);
        }
    }

    /**
     * Restamps last_force_display without touching ad_frequency_counter; isTimeToShowFullscreen
     * calls it on the minutes path.
     */
    public static void updateLastForceDisplay(Context context) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong("last_force_display", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Counts one display per call against banner_display_count, which defaults to 3 here. Stored 0
     * becomes 1 and returns false, then 2 and false, then 3 >= 3, so 0 is stored and true is
     * returned. A single commit at the end writes whichever value was chosen.
     */
    public static boolean needToRemoveBanner(Context context) {
        boolean needToRemove = false;
        int counter = PreferenceManager.getDefaultSharedPreferences(context).getInt("adbanner_display_counter", 0);
        int total = PreferenceManager.getDefaultSharedPreferences(context).getInt("banner_display_count", 3);
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        if (++counter>=total) {
            if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "needToRemoveBanner reset"+counter+", max_counter: "+total);
            editor.putInt("adbanner_display_counter", 0);
            needToRemove = true;
        } else {
            editor.putInt("adbanner_display_counter", counter);
            if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "needToRemoveBanner counter: "+counter+", max_counter: "+total);
        }

        editor.commit();

        return needToRemove;
    }

    /**
     * Same counting as needToRemoveBanner without a result, but here banner_display_count defaults
     * to 0. When that key is unset, ++counter >= 0 holds for any non-negative count, so 0 is
     * written on every call.
     */
    public static void updateBannerCounter(Context context) {
        int counter = PreferenceManager.getDefaultSharedPreferences(context).getInt("adbanner_display_counter", 0);
        int total = PreferenceManager.getDefaultSharedPreferences(context).getInt("banner_display_count", 0);
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        if (++counter>=total) {
            if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "needToRemoveBanner reset"+counter+", max_counter: "+total);
            editor.putInt("adbanner_display_counter", 0);
        } else {
            editor.putInt("adbanner_display_counter", counter);

            if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "needToRemoveBanner counter: "+counter+", max_counter: "+total);
        }

        editor.commit();
    }

    /**
     * Read-only. When banner_display_count is unset, total is 0, so any non-negative counter makes
     * this true.
     */
    public static boolean isBannerLimitReached(Context context) {
        final int counter = PreferenceManager.getDefaultSharedPreferences(context).getInt("adbanner_display_counter", 0);
        final int total = PreferenceManager.getDefaultSharedPreferences(context).getInt("banner_display_count", 0);

        return counter >= total;
    }

    public static String[] getBellemexFormats(Context context) {
        // Each call returns the stored order and then saves it rotated by one, so successive calls
        // cycle which format comes first. With "bellemex_i:bellemex_t" the first call returns
        // [bellemex_i, bellemex_t] and stores "bellemex_t:bellemex_i", which the next call
        // returns. Until ws_formats exists, ws_formats_phone and then DEFAULT_BELLEMEX_FORMATS
        // seed it.
        String[] formats =  getStringArray(context, "ws_formats", PreferenceManager.getDefaultSharedPreferences(context).getString("ws_formats_phone", DEFAULT_BELLEMEX_FORMATS));
        saveBellemexFormats(context, formats);
        return formats;
    }

    /**
     * Bellemex country list, read from ws_country or DEFAULT_WS_COUNTRIES.
     */
    public static String[] getWsCountries(Context context) {
        return getStringArray(context, "ws_country", DEFAULT_WS_COUNTRIES);
    }

    public static String[] getMixCountries(Context context) {
        return getStringArray(context, "ws_mix_country", DEFAULT_MIX_COUNTRIES);
    }

    /**
     * Defaults to "", giving [""], so the list matches no country until the key is stored.
     */
    public static String[] getMixCountryBannerList(Context context) {
        return getStringArray(context, "ws_mix_country_banner", "");
    }

    /**
     * Provider names added after Bellemex for countries in both the Bellemex and mix-banner lists;
     * defaults to [""].
     */
    public static String[] getMixCountryBannerProviders(Context context) {
        return getStringArray(context, "android_ws_mix_country_banner_providers", "");
    }

    /**
     * Same key as getBannerProvider, and DEFAULT_PROVIDER is GOOGLE_PROVIDER, so both default to
     * ["google"].
     */
    public static String[] getOtherBannerProviders(Context context) {
        return getStringArray(context, "android_other_banner_providers", DEFAULT_PROVIDER);
    }

    /**
     * Has the same three test-provider branches as getAllAdFormatList. The default branch differs:
     * it takes formats from only the current provider index through getCurrentAdFormats, which
     * advances other_formats_counter, so successive calls step through android_ad_formats_1 to 10.
     */
    public static String[] getTestAdFormatList(Context context) {
        List<String> list = new ArrayList<String>();

        final String testAdProvider = PreferenceManager.getDefaultSharedPreferences(context).getString("test_adprovider", "");

        if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "getAllAdFormatListBuild testAdProvider: "+testAdProvider);
        // This branch calls getBellemexFormats, so choosing the Bellemex test provider also
        // rotates the stored ws_formats order on each call.
        if (testAdProvider.equalsIgnoreCase(AdManagerConfig.BELLEMEX_PROVIDER)) {
            String[] formats = getBellemexFormats(context);

            for (String format: formats) {
                if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "ws add: "+format);
                list.add(format);
            }
            if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "getAllAdFormatListBuild testAdProvider: bellemex");
            if (AppConstants.DEBUG_ENABLED) UiUtils.showMessage(context, "Ad: " + testAdProvider);
        } else if (testAdProvider.equalsIgnoreCase(AdManagerConfig.GOOGLE_PROVIDER)) {
            // Tablets get the Google MREC format and phones get the Google interstitial, judged by
            // UiUtils.isTablet.
            if (UiUtils.isTablet(context)) list.add(GOOGLE_MREC_FORMAT); else list.add(GOOGLE_INTERSTITIAL_FORMAT);
            if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "getAllAdFormatListBuild testAdProvider: google");
            if (AppConstants.DEBUG_ENABLED) UiUtils.showMessage(context, "Ad: " + testAdProvider);
        } else if (testAdProvider.equalsIgnoreCase(AdManagerConfig.FACEBOOK_PROVIDER)) {
            list.add(FACEBOOK_INTERSTITIAL_FORMAT);
            if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "getAllAdFormatListBuild testAdProvider: facebook");
            if (AppConstants.DEBUG_ENABLED) UiUtils.showMessage(context, "Ad: " + testAdProvider);
        } else{
            // The locale is read once and both country checks use it for every format in the loop.
            String country = PreferenceManager.getDefaultSharedPreferences(context).getString("locale", "XX");
            boolean isWsCountry = isWsCountry(context, country);
            boolean isMixCountry = isMixCountry(context, country);

            String[] formatsFromServer = AdManagerConfig.getCurrentAdFormats(context);
            for (String format: formatsFromServer) {
                // A format repeated within the one stored list is considered only once.
                if (list.contains(format)==false) {
                    if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "getAllAdFormatList add: " + format);

                    // Fullscreen formats are kept only for Bellemex countries. All other formats
                    // are kept only outside Bellemex countries or in a mix country. With the
                    // default lists, SE keeps only fullscreen formats, FR keeps both kinds, and a
                    // country in neither list keeps only non-fullscreen ones.
                    if (isFullscreenFormat(format) && isWsCountry) {
                        list.add(format);
                    } else if (isFullscreenFormat(format)==false && (isWsCountry==false || isMixCountry)) {
                        list.add(format);
                    }
                }
            }
        }

        final String[] finalArray = list.toArray(new String[list.size()]);

        return finalArray;
    }

    /**
     * Unlike getTestAdFormatList, the default branch merges all ten indexes in order 1 to 10,
     * keeping the first place of each format, and it leaves other_formats_counter unchanged.
     */
    public static String[] getAllAdFormatList(Context context) {
        List<String> list = new ArrayList<String>();

        final String testAdProvider = PreferenceManager.getDefaultSharedPreferences(context).getString("test_adprovider", "");

        if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "getAllAdFormatListBuild testAdProvider: "+testAdProvider);
        if (testAdProvider.equalsIgnoreCase(AdManagerConfig.BELLEMEX_PROVIDER)) {
            String[] formats = getBellemexFormats(context);

            for (String format: formats) {
                if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "ws add: "+format);
                list.add(format);
            }
            if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "getAllAdFormatListBuild testAdProvider: bellemex");
            if (AppConstants.DEBUG_ENABLED) UiUtils.showMessage(context, "Ad: " + testAdProvider);
        } else if (testAdProvider.equalsIgnoreCase(AdManagerConfig.GOOGLE_PROVIDER)) {
            if (UiUtils.isTablet(context)) list.add(GOOGLE_MREC_FORMAT); else list.add(GOOGLE_INTERSTITIAL_FORMAT);
            if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "getAllAdFormatListBuild testAdProvider: google");
            if (AppConstants.DEBUG_ENABLED) UiUtils.showMessage(context, "Ad: " + testAdProvider);
        } else if (testAdProvider.equalsIgnoreCase(AdManagerConfig.FACEBOOK_PROVIDER)) {
            list.add(FACEBOOK_INTERSTITIAL_FORMAT);
            if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "getAllAdFormatListBuild testAdProvider: facebook");
            if (AppConstants.DEBUG_ENABLED) UiUtils.showMessage(context, "Ad: " + testAdProvider);
        } else{
            if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "getAllAdFormatListBuild default");

            String country = PreferenceManager.getDefaultSharedPreferences(context).getString("locale", "XX");
            boolean isWsCountry = isWsCountry(context, country);
            boolean isMixCountry = isMixCountry(context, country);

            // Indexes are read in ascending order, so a format listed under several indexes keeps
            // the place of its lowest index.
            for (int i=1;i<=10;i++) { /* 10 is max */
                String[] formatsFromServer = AdManagerConfig.getAdFormatsByIndex(context, i);
                for (String format: formatsFromServer) {
                    if (list.contains(format)==false) {
                        if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "getAllAdFormatList add: " + format);

                        // With the default lists, a DK locale keeps bellemex_i but drops google_i,
                        // while IS, which is in both lists, keeps both.
                        if (isFullscreenFormat(format) && isWsCountry) {
                            list.add(format);
                        } else if (isFullscreenFormat(format)==false && (isWsCountry==false || isMixCountry)) {
                            list.add(format);
                        }
                    }
                }
            }
        }

        final String[] finalArray = list.toArray(new String[list.size()]);

        return finalArray;
    }

    /**
     * Returns provider names rather than format ids. test_adprovider values other than bellemex
     * and google, facebook included, fall through to the country-based branch.
     */
    public static String[] getAllAdBannerFormatList(Context context) {
        final List<String> list = new ArrayList<String>();

        final String testAdProvider = PreferenceManager.getDefaultSharedPreferences(context).getString("test_adprovider", "");

        if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "getAllAdBannerFormatList testAdProvider: "+testAdProvider);
        if (testAdProvider.equalsIgnoreCase(AdManagerConfig.BELLEMEX_PROVIDER)) {
            list.add(AdManagerConfig.BELLEMEX_PROVIDER);
            if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "getAllAdBannerFormatList add: "+AdManagerConfig.BELLEMEX_PROVIDER);
        } else if (testAdProvider.equalsIgnoreCase(AdManagerConfig.GOOGLE_PROVIDER)) {
            list.add(AdManagerConfig.GOOGLE_PROVIDER);
            if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "getAllAdBannerFormatList add: "+AdManagerConfig.GOOGLE_PROVIDER);
        } else {
            if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "getAllAdBannerFormatList us default");

            String country = PreferenceManager.getDefaultSharedPreferences(context).getString("locale", "XX");

            if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "getBellemexMixCountryBannerProvidersList country: "+country);

            boolean isWsCountry = isWsCountry(context, country);
            boolean isMixCountryBanner = isMixCountryBanner(context, country);

            if (isWsCountry) {
                // Bellemex is added first, so it stays at the head of the list after the providers
                // below are merged in.
                list.add(AdManagerConfig.BELLEMEX_PROVIDER);
            }

            // A Bellemex country outside the mix-banner list gets only the Bellemex provider. A
            // mix country gets Bellemex first, then its configured providers. Any other country
            // gets the other-provider list, which defaults to google.
            if (isWsCountry && !isMixCountryBanner) {
                // Returns early with the single Bellemex entry.
                final String[] finalArray = list.toArray(new String[list.size()]);

                return finalArray;

            } else if (isWsCountry && isMixCountryBanner) {
                // The providers are appended after Bellemex, skipping duplicates, so a stored
                // "bellemex" entry is not added twice.
                String[] formatsFromServer = AdManagerConfig.getMixCountryBannerProviders(context);
                for (String format : formatsFromServer) {
                    if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "getBellemexMixCountryBannerProvidersList add: " + format);
                    if (!list.contains(format)) list.add(format);
                }
            } else if (!isWsCountry || isMixCountryBanner) {
                // Reached for countries outside the Bellemex list. The list is still empty here,
                // so the result is the deduplicated other-provider list, ["google"] by default.
                String[] formatsFromServer = AdManagerConfig.getOtherBannerProviders(context);
                for (String format : formatsFromServer) {
                    if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "getOtherProvidersList add: " + format);
                    if (!list.contains(format)) list.add(format);
                }
            }
        }

        final String[] finalArray = list.toArray(new String[list.size()]);

        return finalArray;
    }

    /**
     * Reads the slot at the stored index, then advances the index before returning. Example: at
     * index 10 it reads android_ad_formats_10 and stores 1, so the next call reads slot 1.
     */
    public static String[] getCurrentAdFormats(Context context) {
        String providerFormats = null;
        int currentProviderIndex = getCurrentProviderIndex(context);

        switch(currentProviderIndex) {
            case 1:
                providerFormats = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_1", "");
                break;
            case 2:
                providerFormats = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_2", "");
                break;
            case 3:
                providerFormats = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_3", "");
                break;
            case 4:
                providerFormats = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_4", "");
                break;
            case 5:
                providerFormats = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_5", "");
                break;
            case 6:
                providerFormats = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_6", "");
                break;
            case 7:
                providerFormats = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_7", "");
                break;
            case 8:
                providerFormats = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_8", "");
                break;
            case 9:
                providerFormats = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_9", "");
                break;
            case 10:
                providerFormats = PreferenceManager.getDefaultSharedPreferences(context).getString("android_ad_formats_10", "");
                break;
        }

        //move to next index
        incCurrentAdProviderIndex(context);

        return providerFormats.split("\\:");
    }

    /**
     * Returns the stored other_formats_counter as is, 1 when unset. The 1 to 10 range is applied
     * only in incCurrentAdProviderIndex.
     */
    public static int getCurrentProviderIndex(Context context) {
        final int currentProviderIndex = PreferenceManager.getDefaultSharedPreferences(context).getInt("other_formats_counter", 1);

        if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "currentProviderIndex: "+currentProviderIndex);

        return currentProviderIndex;
    }

    public static int incCurrentAdProviderIndex(Context context) {
        int currentProviderIndex = getCurrentProviderIndex(context)+1;

        if (AppConstants.DEBUG_ENABLED) Log.d(LOG_TAG, "incCurrentAdProviderIndex::newProviderIndex: "+currentProviderIndex);

        // Wraps past the end: stored 10 gives 11, which becomes 1. A stored value below 0 also
        // gives a result below 1 and becomes 1.
        if (currentProviderIndex>10 || currentProviderIndex<1) currentProviderIndex = 1;

        // The wrapped index is committed and also returned, so callers get the same index the next
        // read will see.
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("other_formats_counter", currentProviderIndex);
        editor.commit();
        return currentProviderIndex;
    }
}
