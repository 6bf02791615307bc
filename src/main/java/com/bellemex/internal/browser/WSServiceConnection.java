/*
 * Relays Custom Tabs service connect and disconnect events to a callback held through a weak
 * reference, so the bound connection does not keep that callback reachable. Once the callback has
 * been garbage-collected, both events are silently dropped.
 */
package com.bellemex.internal.browser;

import android.content.ComponentName;
import android.support.customtabs.CustomTabsClient;
import android.support.customtabs.CustomTabsServiceConnection;

import java.lang.ref.WeakReference;

public class WSServiceConnection extends CustomTabsServiceConnection {

    private WeakReference<WSServiceConnectionCallback> wsServiceConnectionCallbackWeakReference;

    public WSServiceConnection(WSServiceConnectionCallback wsServiceConnectionCallback) {
        this.wsServiceConnectionCallbackWeakReference = new WeakReference<>(wsServiceConnectionCallback);
    }

    @Override
    public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {

        // The client handed over here is the one the callback stores and warms up.
        WSServiceConnectionCallback wsServiceConnectionCallback =
                wsServiceConnectionCallbackWeakReference.get();
        if (wsServiceConnectionCallback != null) {
            wsServiceConnectionCallback.onServiceConnected(client);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        WSServiceConnectionCallback wsServiceConnectionCallback =
                wsServiceConnectionCallbackWeakReference.get();
        if (wsServiceConnectionCallback != null) {
            wsServiceConnectionCallback.onServiceDisconnected();
        }
    }
}
