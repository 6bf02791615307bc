/*
 * Picks a Chrome Custom Tab when the helper finds a Custom Tabs package name, otherwise a modal
 * web view dialog. The package name is not passed on, because WSChromeCustomTab looks it up again
 * when binding.
 */
package com.bellemex.internal.browser;

import android.content.Context;

public class WSInternalBrowserFactory {
    private WSInternalBrowserFactory() {

    }
    public static WSInternalBrowser getWSInternalBrowser(Context context) {
        WSInternalBrowser wSInternalBrowser;
        String packageName = WSCustomTabsHelper.getPackageNameToUse(context);
        if (!packageName.isEmpty())
            wSInternalBrowser = new WSChromeCustomTab(context);
        else
            wSInternalBrowser = new WSModalDialogInternalBrowser(context);

        return wSInternalBrowser;
    }
}
