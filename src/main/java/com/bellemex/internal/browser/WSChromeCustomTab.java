/*
 * Opens URLs in a Chrome Custom Tab through a bound Custom Tabs service. If building or launching
 * the tab throws, it falls back to a plain view intent. Setting the state listener starts the
 * bind, and the service connection then hands back a client, which is warmed up and triggers
 * onReady. A session is created lazily from that client with NavigationCallback attached, so
 * navigation and tab shown/hidden events reach the listeners inherited from WSInternalBrowser.
 * Client, session and connection are shared state cleared together on destroy, while a disconnect
 * clears only the client.
 */
package com.bellemex.internal.browser;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsIntent;
import android.support.customtabs.CustomTabsServiceConnection;
import android.support.customtabs.CustomTabsSession;
import android.text.TextUtils;

import java.util.List;

public class WSChromeCustomTab extends WSInternalBrowser implements Prefetchable,
        WSServiceConnectionCallback {

    private static final String TAG = "WSChromeCustomTab";

    /**
     * Set by onServiceConnected and cleared on disconnect or unbind; while it is null no session
     * can be made and bindCustomTabsService will try to bind.
     */
    private CustomTabsClient customTabsClient;
    /**
     * Cached session built from customTabsClient; getSession discards it whenever the client is
     * null.
     */
    private CustomTabsSession customTabsSession;
    private Context context;
    private CustomTabsServiceConnection customTabsServiceConnection;
    /**
     * Looked up only while empty, so once a package is found it is reused on later binds.
     */
    private String packageNameToBind;
    private NavigationCallback navigationCallback;

    public WSChromeCustomTab(Context context) {
        this.context = context;
        this.navigationCallback = new NavigationCallback();
    }

    private void bindCustomTabsService() {
        // Does nothing once a client is held.
        if (customTabsClient == null) {
            if (TextUtils.isEmpty(packageNameToBind))
                packageNameToBind = WSCustomTabsHelper.getPackageNameToUse(context);
            // When no package can be resolved, nothing is bound and no error is reported, so
            // onReady is never raised.
            if (!TextUtils.isEmpty(packageNameToBind)) {
                customTabsServiceConnection = new WSServiceConnection(this);
                // A false return means the bind did not start; the failure goes to the state
                // listener as INITIALIZATION_ERROR, which is why setStateEventListener stores the
                // listener before calling here.
                if (!CustomTabsClient.bindCustomTabsService(context,
                        packageNameToBind,
                        customTabsServiceConnection)) {
                    WSInternalBrowserException e =
                            new WSInternalBrowserException(
                                    WSInternalBrowserException.ErrorCode.INITIALIZATION_ERROR);
                    e.setDetailMessage("Unable to connect to Chrome Custom Tab service");
                    stateEventListener.onError(e);
                }
            }
        }
    }

    private CustomTabsSession getSession() {
        // With no client, any cached session is dropped and null is returned; otherwise one
        // session is created on first use and then reused, registering navigationCallback for its
        // events.
        if (customTabsClient == null)
            customTabsSession = null;
        else if (customTabsSession == null)
            customTabsSession = customTabsClient.newSession(navigationCallback);
        return customTabsSession;
    }

    /**
     * Unbinds whenever a connection was bound, whether or not the service is currently connected.
     */
    private void unbindCustomTabService() {
        if (customTabsServiceConnection != null) {
            context.unbindService(customTabsServiceConnection);
            customTabsServiceConnection = null;
            customTabsClient = null;
            customTabsSession = null;
        }
    }

    @Override
    public void destroy() {
        unbindCustomTabService();
    }

    public CustomTabsCallback getNavigationCallback() {
        return navigationCallback;
    }

    @Override
    public void launchUrl(String url) {
        // Stored before launching, so it is kept even when the fallback intent is used.
        this.url = url;
        try {
            // The session passed here is null while no client is connected; any exception from
            // building or launching the tab sends the URL to a plain ACTION_VIEW intent instead.
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder(getSession())
                    .build();
            customTabsIntent.launchUrl(context, Uri.parse(url));
        } catch (Exception e) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(intent);
        }
    }

    @Override
    public boolean mayLaunchUrl(Uri url, Bundle args, List<Bundle> otherLikelyBundles) {
        // Returns false without prefetching when no client is connected or no session can be made;
        // otherwise returns the session's own answer.
        if (customTabsClient != null) {
            CustomTabsSession session = getSession();
            if (session != null) {
                return session.mayLaunchUrl(url, args, otherLikelyBundles);
            }
        }
        return false;
    }

    @Override
    public void onServiceConnected(CustomTabsClient customTabsClient) {
        this.customTabsClient = customTabsClient;
        // Warms the browser before announcing readiness, so onReady always follows a live client
        // and a prefetch made from the listener can obtain a session.
        this.customTabsClient.warmup(0);
        stateEventListener.onReady();
    }

    @Override
    public void onServiceDisconnected() {
        // Only the client is cleared; the stale session is dropped by the next getSession call,
        // and the connection stays set so destroy still unbinds it.
        customTabsClient = null;
    }

    @Override
    public void setStateEventListener(StateEventListener listener) {
        // The listener must be stored before binding, because a failed bind reports through it
        // synchronously.
        super.setStateEventListener(listener);

        bindCustomTabsService();
    }

    /**
     * Created once in the constructor and attached to each session getSession creates, so the same
     * listeners keep receiving events after a reconnect.
     */
    private class NavigationCallback extends CustomTabsCallback {
        /**
         * Each event is dropped when its target listener is null, and event codes other than these
         * six are ignored.
         */
        @Override
        public void onNavigationEvent(int navigationEvent, Bundle extras) {
            // Forwards Custom Tab navigation events to the navigation and state listeners.
            if (navigationEventListener != null && navigationEvent
                    == CustomTabsCallback.NAVIGATION_STARTED) {
                navigationEventListener.onPageLoadStarted();

            } else if (navigationEventListener != null && navigationEvent
                    == CustomTabsCallback.NAVIGATION_FINISHED) {
                navigationEventListener.onPageLoadFinished();

            } else if (navigationEventListener != null && navigationEvent
                    == CustomTabsCallback.NAVIGATION_FAILED) {
                navigationEventListener.onPageLoadFailed();

            } else if (navigationEventListener != null && navigationEvent
                    == CustomTabsCallback.NAVIGATION_ABORTED) {
                navigationEventListener.onPageLoadAborted();

            } else if (stateEventListener != null && navigationEvent
                    == CustomTabsCallback.TAB_SHOWN) {
                stateEventListener.onShown();

            } else if (stateEventListener != null && navigationEvent
                    == CustomTabsCallback.TAB_HIDDEN) {
                stateEventListener.onDismissed();

            }
        }
    }
}
