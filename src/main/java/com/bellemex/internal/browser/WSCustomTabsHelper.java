package com.bellemex.internal.browser;

import android.content.Context;
import android.support.customtabs.CustomTabsClient;

/**
 * Finds the browser that can show Custom Tabs.
 */
public final class WSCustomTabsHelper {

    private WSCustomTabsHelper() {
    }

    /**
     * The package of the browser (the default one first) that offers the Custom Tabs service, or
     * "" when none does.
     */
    public static String getPackageNameToUse(Context context) {
        String packageName = CustomTabsClient.getPackageName(context, null);
        return packageName == null ? "" : packageName;
    }
}
