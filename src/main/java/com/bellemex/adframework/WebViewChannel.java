/*
 * Routes Wisper gateway traffic through a WisperWebView: outgoing messages become wisp.rpc.message
 * calls evaluated in that view, and script messages the view reports are handed to the gateway.
 * The view is assigned over RPC through setWebView, which also makes this channel the view's
 * callback. Until then, outgoing messages are dropped.
 */
package com.bellemex.adframework;

import com.bellemex.adframework.ui.WisperWebView;
import com.bellemex.adframework.ui.WisperWebViewCallback;
import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.route.Channel;
import org.apache.commons.lang.StringEscapeUtils;

import java.util.Locale;

public class WebViewChannel extends Channel implements WisperWebViewCallback {
    private final static Object RPC_MESSAGE_ENDPOINT = "wisp.rpc.message";
    private WisperWebView webView;

    /**
     * Exposes the class as wisper.WebViewChannel with one instance method, whose parameter is
     * resolved as an RPC instance reference.
     */
    public static WisperClassModel registerRpcClass() {
        WisperClassModel wcm = new WisperClassModel(
                WebViewChannel.class, "wisper.WebViewChannel");
        wcm.addInstanceMethod(new WisperMethod("setWebView", "setWebView", WisperParameterType.INSTANCE));
        return wcm;
    }

    public WisperWebView getWebView() {
        return webView;
    }

    @Override
    protected void receiveMessage(String message) {
        // Incoming messages are discarded while no gateway is attached.
        if (getGateway() != null) {
            getGateway().handleMessage(message);
        }
    }

    /**
     * Escapes the message for a single-quoted JavaScript literal as FrameworkController does, but
     * adds the javascript: prefix for evaluateJavaScriptString.
     */
    @Override
    protected void sendMessage(String message) {
        if (webView != null) {
            String parameter = StringEscapeUtils.escapeJavaScript(message);
            String javascriptMessageCall = String.format(Locale.US, "%s(%s)",
                    RPC_MESSAGE_ENDPOINT, "'" + parameter + "'");
            this.webView.evaluateJavaScriptString("javascript:" + javascriptMessageCall);
        }
    }

    public void setWebView(WisperWebView wisperWebView) {
        webView = wisperWebView;
        webView.setCallback(this);
    }

    @Override
    public void webViewFailedLoading(WisperWebView wisperWebView, int errorCode, String description, String failingUrl) {

    }

    @Override
    public void webViewFinishedLoading(WisperWebView wisperWebView, String url) {

    }

    @Override
    public void webViewGeneratedScriptMessage(WisperWebView wisperWebView, String message) {
        receiveMessage(message);
    }

    /**
     * Answers false for every URL the view asks about.
     */
    @Override
    public boolean webViewShouldLoadUrlRequest(WisperWebView webView, String url) {
        return false;
    }

    @Override
    public void webViewStartedLoading(WisperWebView wisperWebView, String url) {

    }

}
