package com.bellemex.adframework.ui;

/**
 * Interface for sending WisperWebView events to listeners
 *
 */
public interface WisperWebViewCallback {
    /**
     * @param webView The WisperWebView instance that failed
     * @param errorCode The error code
     * @param description A textual description of the error
     * @param failingUrl The URL that failed to load
     */
    void webViewFailedLoading(WisperWebView webView, int errorCode, String description, String failingUrl);

    /** Notifies when a WisperWebView instance has finished loading its content.
     *
     * @param webView The WisperWebView instance that loaded
     * @param url  The URL of the content that finished loading
     */
    void webViewFinishedLoading(WisperWebView webView, String url);

    /**
     * @param webView The WisperWebView that sent this event
     * @param message The content of the message
     */
    void webViewGeneratedScriptMessage(WisperWebView webView, String message);

    /** Called when the WebView is about to load a URL.
     *
     * @param webView The WisperWebView instance about to navigate
     * @param url The URL being loaded
     * @return the value the WisperWebView returns from shouldOverrideUrlLoading
     */
    boolean webViewShouldLoadUrlRequest(WisperWebView webView, String url);

    /** Notifies when a WisperWebView instance has begun loading its content.
     *
     * @param webView The WisperWebView instance that began load
     * @param url The URL of content that began loading
     */
    void webViewStartedLoading(WisperWebView webView, String url);
}
