package com.bellemex.adframework.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bellemex.wisper.classrepresentation.WisperClassModel;
import com.bellemex.wisper.classrepresentation.WisperInstanceModel;
import com.bellemex.wisper.classrepresentation.WisperMethod;
import com.bellemex.wisper.classrepresentation.WisperParameterType;
import com.bellemex.wisper.classrepresentation.WisperProperty;
import com.bellemex.wisper.classrepresentation.WisperPropertyAccess;
import com.bellemex.wisper.controller.RemoteObjectController;
import com.bellemex.wisper.messagetype.Event;
import com.bellemex.wisper.messagetype.RPCEventBuilder;

/**
 * Wisper wrapper for a WebView
 *
 */
public class WisperWebView extends WisperView {
	/**
	 * May be null. Every use below checks for null first.
	 */
	private WisperWebViewCallback callback;

	/**
	 * Holds the last value passed to setUrl, assigned on the main looper. getUrl can return the
	 * old value until that runnable has run.
	 */
	private String url;
	/**
	 * Defaults to false, so no Wisper events are sent until eventsEnabled is written.
	 */
	private boolean wisperEventsEnabled;

	/** Creates a WisperClassModel that represents this class. This is used by Wisper
	 * when creating this view. It contains all messages that can be sent across Wisper.
	 */
	public static WisperClassModel registerRpcClass() {
		// Registers the class under the name "wisp.ui.WebView". Each property names the setter
		// that a remote write calls, so renaming a setter here or in the class breaks that
		// property.
		WisperClassModel wisperClassModel = new WisperClassModel(WisperWebView.class, "wisp.ui.WebView");

		wisperClassModel.addProperty(new WisperProperty("url", WisperPropertyAccess.READ_WRITE, "setUrl", WisperParameterType.STRING));
		wisperClassModel.addInstanceMethod(new WisperMethod("evaluate", "evaluateJavaScriptString", WisperParameterType.STRING));
		wisperClassModel.addInstanceMethod(new WisperMethod("setContent", "setContent", WisperParameterType.STRING, WisperParameterType.STRING));
		wisperClassModel.addProperty(new WisperProperty("frame", WisperPropertyAccess.READ_WRITE, "setFrame", WisperParameterType.HASHMAP));
		wisperClassModel.addProperty(new WisperProperty("parent", WisperPropertyAccess.READ_ONLY, "setSuperView", WisperParameterType.INSTANCE));
		wisperClassModel.addProperty(new WisperProperty("children", WisperPropertyAccess.READ_WRITE, "setSubViewReferences", WisperParameterType.ARRAY));
		wisperClassModel.addProperty(new WisperProperty("opacity", WisperPropertyAccess.READ_WRITE, "setOpacity", WisperParameterType.NUMBER));
		wisperClassModel.addProperty(new WisperProperty("userInteractionEnabled", WisperPropertyAccess.READ_WRITE, "setUserInteractionEnabled", WisperParameterType.BOOLEAN));
		wisperClassModel.addProperty(new WisperProperty("eventsEnabled", WisperPropertyAccess.READ_WRITE, "setWisperEventsEnabled", WisperParameterType.BOOLEAN));
		wisperClassModel.addProperty(new WisperProperty("color", WisperPropertyAccess.READ_WRITE, "setColor", WisperParameterType.HASHMAP));
		wisperClassModel.addInstanceMethod(new WisperMethod("getAbsolutePosition", "getAbsolutePosition"));
		wisperClassModel.addInstanceMethod(new WisperMethod("screenshot", "captureScreenShot", WisperParameterType.NUMBER, WisperParameterType.NUMBER));
		return wisperClassModel;
	}

	/**
	 * The script is appended unchanged to a "javascript:" URL and runs in the current page. No
	 * result is returned to the caller.
	 */
	public void evaluateJavaScriptString(final String javascriptString) {
		runOnMainLooper(new Runnable() {
			@Override
			public void run() {
				((WebView)view).loadUrl("javascript:" + javascriptString);
			}
		});
	}

	/**
	 * @return The callback to which WisperWebView events being sent.
	 */
	public WisperWebViewCallback getCallback() {
		return this.callback;
	}

	/**
	 * @return The URL from the URL request passed to the WebView or null.
	 */
	public String getUrl() {
		return this.url;
	}

	/** @return true if sending events to Wisper is enabled, false otherwise */
	public Boolean getWisperEventsEnabled() {
		return wisperEventsEnabled;
	}

	/** Sets the callback to which WisperWebView events will be send to.
	 * @param callback The callback for events.
	 */
	public void setCallback(WisperWebViewCallback callback) {
		this.callback = callback;
	}

	/** Sets the HTML content displayed in this WebView.
	 *
	 * @param htmlString  HTML content to display in the WebView.
	 * @param baseUrl If the <code>htmlString</code> includes relative links to images, scripts, etc., this is the base URL used to resolve those links.
	 */
	public void setContent(final String htmlString, final String baseUrl) {
		// "about:blank" is the history URL for this content, not the base URL. Loading happens on
		// the main looper.
		runOnMainLooper(new Runnable() {
			@Override
			public void run() {
				((WebView)view).loadDataWithBaseURL(baseUrl, htmlString, "text/html", "utf-8", "about:blank");
			}
		});
	}

	@Override
	public void setRemoteObjectController(RemoteObjectController remoteObjectController) {
		super.setRemoteObjectController(remoteObjectController);
		// The WebView is created only after the controller is set, because sendEvent reads
		// remoteObjectController.
		runOnMainLooper(new WebViewCreationRunnable());
	}

	/** Sets the URL for this WebView and loads it on the main looper.
	 * A null or empty URL loads a blank page.
	 *
	 * @param urlString The URL to load.
	 */
	public void setUrl(final String urlString) {
		runOnMainLooper(new Runnable() {
			@Override
			public void run() {
				// A null or empty string still replaces url, so getUrl then returns null or "",
				// while about:blank is shown.
				if(urlString != null && !urlString.equals("")) {
					url = urlString;
					((WebView)view).loadUrl(urlString);
				} else {
					url = urlString;
					((WebView)view).loadUrl("about:blank");
				}
			}
		});
	}

	/** Can be used to enable or disable events sent over Wisper.
	 *
	 * @param wisperEventsEnabled Pass true to enable Wisper events or false to disable
	 */
	public void setWisperEventsEnabled(Boolean wisperEventsEnabled) {
		// Unboxing a null Boolean throws a NullPointerException here.
		this.wisperEventsEnabled = wisperEventsEnabled;
	}
	private class WebViewCreationRunnable implements Runnable {

		private void sendEvent(String name, Object value) {
			// Requires this instance to be registered with the controller. The class map name is
			// sent as the event's method name.
			if(wisperEventsEnabled) {
				WisperInstanceModel wisperInstanceModel = remoteObjectController.getWisperClassInstance(WisperWebView.this);
				String instanceIdentifier = wisperInstanceModel.getInstanceIdentifier();

				Event event = new RPCEventBuilder().
						withInstanceIdentifier(instanceIdentifier).
						withMethodName(wisperInstanceModel.getWisperClassModel().getMapName()).
						withName(name).
						withValue(value).
						buildInstanceEvent();
				remoteObjectController.sendMessage(event);
			}
		}

		/**
		 * Page scripts reach this method as native.message(...) through the "native" interface. It
		 * runs on a WebView thread, not the main thread.
		 */
		@JavascriptInterface
		public void message(String scriptMessage) {
			sendEvent("scriptMessage", scriptMessage);
			if(callback != null) {
				callback.webViewGeneratedScriptMessage(WisperWebView.this, scriptMessage);
			}
		}

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public void run() {
			// Must run on the main thread, since a WebView is created and configured here.
			view = new WebView(context);
			((WebView)view).addJavascriptInterface(WebViewCreationRunnable.this, "native");
			WebSettings webSettings = ((WebView)view).getSettings();
			// JavaScript must stay on for the "native" bridge and evaluate to work. File URLs
			// cannot read other files or other origins.
			webSettings.setJavaScriptEnabled(true);
			webSettings.setAllowFileAccessFromFileURLs(false);
			webSettings.setAllowUniversalAccessFromFileURLs(false);
			((WebView)view).getSettings().setMediaPlaybackRequiresUserGesture(false);
			((WebView)view).getSettings().setDomStorageEnabled(true);
			((WebView)view).setBackgroundColor(Color.TRANSPARENT);
			((WebView)view).setWebViewClient(new WebViewClient() {
				/* (non-Javadoc)
				 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
				 */
				@Override
				public void onPageFinished(WebView webView, String urlString) {
					super.onPageFinished(webView, urlString);
					// loadFinished carries a null value. The URL goes only to the callback.
					sendEvent("loadFinished", null);
					if(callback != null) {
						callback.webViewFinishedLoading(WisperWebView.this, urlString);
					}
				}

				/* (non-Javadoc)
				 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
				 */
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					if(callback != null) {
						callback.webViewStartedLoading(WisperWebView.this, url);
					}
				}

				/* (non-Javadoc)
				 * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
				 */
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
					if(callback != null) {
						callback.webViewFailedLoading(WisperWebView.this, errorCode, description, failingUrl);
					}
				}

				/* (non-Javadoc)
				 * @see android.webkit.WebViewClient#onReceivedSslError(android.webkit.WebView, android.webkit.SslErrorHandler, android.net.http.SslError)
				 */
				@Override
				public void onReceivedSslError(WebView webView,
						SslErrorHandler handler, SslError error) {
					// The default handling cancels the load on certificate errors
					super.onReceivedSslError(webView, handler, error);
				}

				/* (non-Javadoc)
				 * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
				 */
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// The event is sent before the callback is asked. With no callback this
					// returns false, so the WebView loads the URL itself.
					sendEvent("shouldLoadRequest", url);
					return callback != null ? callback.webViewShouldLoadUrlRequest(WisperWebView.this, url) : false;
				}
			});
		}
	}
}
