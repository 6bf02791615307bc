package com.bellemex.internal;

import android.webkit.JavascriptInterface;

import com.bellemex.wisper.controller.RemoteObjectController;

/**
 * The "sdk" object of an ad's page: the page's Wisper messages go to the ad view's remote object
 * controller.
 */
public class JavascriptRpcBridge {

    private final RemoteObjectController remoteObjectController;

    public JavascriptRpcBridge(RemoteObjectController remoteObjectController) {
        this.remoteObjectController = remoteObjectController;
    }

    @JavascriptInterface
    public void message(String message) {
        remoteObjectController.handleMessage(message);
    }
}
