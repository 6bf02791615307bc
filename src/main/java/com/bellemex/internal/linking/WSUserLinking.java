/*
 * Decides whether the device should be linked and, if so, requests a link URL and prepares a
 * custom tab to prefetch it. link gathers package, build and user-agent data into a RequestObject
 * and runs LinkWeb, and the reply arrives in ServiceResponseImpl on the UI thread. On an ok status
 * with a url, the identifier, a linked flag and a timestamp are stored in private shared
 * preferences, which shouldTryToLink reads on later calls. cleanUp destroys the browser created by
 * the latest successful reply.
 */
package com.bellemex.internal.linking;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebSettings;

import com.bellemex.internal.browser.NavigationEventListener;
import com.bellemex.internal.browser.Prefetchable;
import com.bellemex.internal.browser.StateEventListener;
import com.bellemex.internal.browser.WSChromeCustomTab;
import com.bellemex.internal.browser.WSInternalBrowser;
import com.bellemex.internal.browser.WSInternalBrowserException;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WSUserLinking {
    /**
     * Preference keys for the linked flag, the identifier sent on the last successful link, and
     * the timestamp, which is the reply time plus the ttl hours.
     */
    private static final String KEY_PREF_LINK_FLAG = "HAS_LINKED";
    private static final String KEY_PREF_IDFA = "ANDROID_IDFA";
    private static final String KEY_PREF_TIMESTAMP = "TIMESTAMP";
    private Context mContext;
    private String androidIdfa;
    private AdvertisingIdTask advertisingIdTask;
    private SharedPreferences mSharedPreferences;
    private WSInternalBrowser wsInternalBrowser;

    /**
     * The id may be null, which switches shouldTryToLink to the timestamp rule.
     */
    public WSUserLinking(Context context, String id) {
        androidIdfa = null;
        this.mContext = context;
        this.androidIdfa = id;
        mSharedPreferences = context.getSharedPreferences("WS_ANDROID_LINKING_PREFS",
                Context.MODE_PRIVATE);
    }

    public void cleanUp() {
        if (wsInternalBrowser != null) {
            wsInternalBrowser.destroy();
        }
    }

    public void link() {
        attemptLinking();
    }

    private void attemptLinking() {
        boolean shouldLink = shouldTryToLink();

        PackageInfo packageInfo;
        try {
            if (shouldLink) {
                // A NameNotFoundException here is only logged, and no request is sent.
                packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);

                RequestObject rObj = new RequestObject();

                rObj.setAppId(packageInfo.packageName);
                rObj.setAppVersion(packageInfo.versionName);
                rObj.setClientId("linker_android");
                rObj.setClientVersion("1.0.0");
                rObj.setAndroidIdfa(androidIdfa);
                // Null Build values become empty strings.
                rObj.setDeviceManufacturer(Build.MANUFACTURER != null ? Build.MANUFACTURER : "");
                rObj.setDeviceModel(Build.MODEL != null ? Build.MODEL : "");
                rObj.setDeviceOSPlatform("Android");
                rObj.setDeviceOSVersion(Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "");

                // The device's default WebView user agent, sent as the request's User-Agent
                // header.
                String useragent = NewApiWrapper.getDefaultUserAgent(mContext);
                rObj.setUserAgent(useragent);

                LinkWeb service = new LinkWeb();
                service.setResponseListener(new ServiceResponseImpl());

                // Asynchronous, so link returns at once, and preferences change only when
                // ServiceResponseImpl gets an ok reply.
                service.execute(rObj);

            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * True when never linked. Otherwise, with an identifier, it is true only when the identifier
     * differs from the stored one. Without an identifier, it is true only when a stored timestamp
     * is at least 8 whole days past. Example: a link at time T with ttl 24 stores T plus 1 day, so
     * toDays(diff) first exceeds 7 at T plus 9 days.
     */
    private boolean shouldTryToLink() {
        boolean shouldLink = false;
        boolean hasLinked = hasLinked();

        if (!hasLinked) {
            shouldLink = true;
            return shouldLink;
        } else {

            if (androidIdfa != null) {
                String lastAndroidIdfa = getLastAndroidIdfa();
                // A null stored value compares unequal, so an identifier with none stored triggers
                // linking.
                if (!androidIdfa.equals(lastAndroidIdfa)) {
                    shouldLink = true;
                }
            } else {
                //fallback to time logic.
                long currentTimestamp = System.currentTimeMillis();
                long lastTimestamp = getLastTimestamp();
                long diff = currentTimestamp - lastTimestamp;
                long time = TimeUnit.MILLISECONDS.toDays(diff);
                // A lastTimestamp of 0 means none was stored, and then this rule never retries.
                shouldLink = lastTimestamp != 0 && time > 7;
            }
        }

        return shouldLink;
    }

    private long getLastTimestamp() {
        long timestamp = 0;
        if (mSharedPreferences != null) {
            timestamp = mSharedPreferences.getLong(KEY_PREF_TIMESTAMP, 0);
        }
        return timestamp;
    }

    private String getLastAndroidIdfa() {
        String lastAndroidIdfa = null;
        if (mSharedPreferences != null) {
            lastAndroidIdfa = mSharedPreferences.getString(KEY_PREF_IDFA, null);
        }
        return lastAndroidIdfa;
    }


    private boolean hasLinked() {
        boolean hasLinked = false;
        if (mSharedPreferences != null) {
            hasLinked = mSharedPreferences.getBoolean(KEY_PREF_LINK_FLAG, false);
        }
        return hasLinked;
    }

    /**
     * All three values go in one editor; apply updates memory at once and disk asynchronously, and
     * a null identifier removes the stored key.
     */
    private void writeIntoSharedPreferences(String androidIdfa, boolean hasLinked, long timestamp) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(KEY_PREF_LINK_FLAG, hasLinked);
        editor.putString(KEY_PREF_IDFA, androidIdfa);
        editor.putLong(KEY_PREF_TIMESTAMP, timestamp);
        editor.apply();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    static class NewApiWrapper
    {
        static String getDefaultUserAgent(Context input)
        {
            return WebSettings.getDefaultUserAgent(input);
        }
    }

    /**
     * When the custom tab reports ready, casts the browser to Prefetchable and hints it to
     * prefetch the link URL; other state events are ignored.
     */
    class WsInternalBrowserStateEventListener implements StateEventListener {
        private String url;

        WsInternalBrowserStateEventListener(String url) {
            this.url = url;
        }

        @Override
        public void onReady() {
            ((Prefetchable) wsInternalBrowser).mayLaunchUrl(Uri.parse(url), null, null);
        }


        @Override
        public void onShown() {
        }

        @Override
        public void onDismissed() {
        }

        @Override
        public void onError(WSInternalBrowserException e) {
        }
    }

    private class WSInternalBrowserNavigationEventListener implements NavigationEventListener {

        @Override
        public void onPageLoadStarted() {

        }

        @Override
        public void onPageLoadFinished() {

        }

        @Override
        public void onPageLoadFailed() {

        }

        @Override
        public void onPageLoadAborted() {

        }
    }

    /**
     * Handles the LinkWeb reply on the UI thread. A null response does nothing, and a missing
     * status key throws a JSONException that is swallowed, so nothing is stored.
     */
    class ServiceResponseImpl implements ServiceResponseListener {
        @Override
        public void onResponse(JSONObject response) {
            try {
                if (response != null) {
                    String status = response.getString("status");
                    String url = null;
                    if (response.has("url")){
                        url = response.getString("url");
                    }
                    if (response.has("error")) {
                        response.getString("error");
                    }

                    String ttl = null;
                    if (response.has("ttl")) {
                        ttl = response.getString("ttl");
                    }

                    if (status.equals("ok") && url != null) {
                        long currentTimestamp;

                        if (ttl != null) {
                            currentTimestamp = System.currentTimeMillis();
                            // Non-integer ttl text throws NumberFormatException, which the
                            // JSONException catch does not handle.
                            int ttlInt = Integer.parseInt(ttl);
                            // ttl counts hours, so a ttl of 48 adds 172,800,000 ms to the current
                            // time.
                            long ttlInMillis = TimeUnit.MILLISECONDS.convert(ttlInt, TimeUnit.HOURS);
                            currentTimestamp = currentTimestamp + ttlInMillis;
                        } else {
                            currentTimestamp = System.currentTimeMillis();
                        }

                        // Stores the identifier this instance was built with, not anything from
                        // the reply.
                        writeIntoSharedPreferences(androidIdfa, true, currentTimestamp);

                        // Each ok reply makes a new browser and replaces the field, so cleanUp
                        // destroys only the latest one.
                        wsInternalBrowser = new WSChromeCustomTab(mContext);
                        wsInternalBrowser.setStateEventListener(new WsInternalBrowserStateEventListener(url));
                        wsInternalBrowser.setNavigationEventListener(
                                new WSInternalBrowserNavigationEventListener());
                    }
                }

            } catch (JSONException ignored) {
            }
        }
    }
}
