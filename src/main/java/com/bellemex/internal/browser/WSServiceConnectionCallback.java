package com.bellemex.internal.browser;

import android.support.customtabs.CustomTabsClient;

/**
 * Told when the Custom Tabs service connects (with its client) or disconnects.
 */
public interface WSServiceConnectionCallback {

    void onServiceConnected(CustomTabsClient client);

    void onServiceDisconnected();
}
